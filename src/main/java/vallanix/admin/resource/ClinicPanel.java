/*
 * Lists all clinics in a table and lets the user add or rename one through ClinicAddDlg and
 * ClinicRenameDlg. The clinic list is read once from the resource proxy in the constructor, kept
 * in m_clinics and handed to the table. The dialogs write to the database, and this panel then
 * updates the matching table row. clinicExists is shared by both dialogs to reject a name that is
 * already present.
 */
package vallanix.admin.resource;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTable;

import vallanix.res.ResResource;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import solmetra.iserver.IResourceProxy;
import solmetra.typesg.Clinic;

/**
 * Denna panel listar alla kliniker
 * 
 * ... här kan man lägga till och döpa om kliniker
 */
public final class ClinicPanel extends RxPanel
{
    private RxTable m_clinicTable;  // Show all clinics
    private LinkedList m_clinics;   // Stores all clinics
    
    private IResourceProxy m_resourceProxy;
    private Frame m_parentFrame;
    
    /**
     *  Constructor
     */
    public ClinicPanel(Frame parentFrame, IResourceProxy resourceProxy){
        super(BoxLayout.Y_AXIS, null);
        
        m_resourceProxy = resourceProxy;
        m_parentFrame = parentFrame;
    
        // If the query fails the constructor returns early, so no table or buttons are built and
        // m_clinicTable stays null.
        if (!getClinics())
        {
            return;
        }
            
        create_GUI();
        m_clinicTable.setTableData(m_clinics);
        return;
    }
    
    /**
     * Builds the scrolling table, the fillers and the Add/Rename buttons; the constructor sets the
     * table's data afterwards.
     */
    void create_GUI()
    {
        TableModelClinic tableModel = new TableModelClinic();

        // Create table & set model
        m_clinicTable = new RxTable<>(tableModel);
                
        JScrollPane sp = new JScrollPane();
        sp.getViewport().setBackground(m_clinicTable.getBackground());
        sp.getViewport().add(m_clinicTable);
        add(sp);
        
        // Filler
        add(PanelFactory.createFillerY());
        add(PanelFactory.createFillerY());
        
        addButtonPanel();
        
        // Filler
        add(PanelFactory.createFillerY());
    }    
    
    /**
     * Add, Rename
     */
    private void addButtonPanel() {
        Action actionAdd = new AbstractAction(RxText.L_ADD) {
            @Override
            public void actionPerformed(ActionEvent e) {
                onAdd();
            }
        };
        Action actionRename = new AbstractAction(RxText.L_RENAME) {
            @Override
            public void actionPerformed(ActionEvent e) {
                onRename();
            }
        };

        // Same size for all buttons...
        JButton buttonAdd = new JButton(actionAdd);
        JButton buttonRename = new JButton(actionRename);

        JComponent[] components = { buttonAdd, buttonRename};
        LayoutTools.makeSameSize(components, (short) 4);
        
        JPanel buttonPanel = PanelFactory.createButtonPanel(components);
        add(buttonPanel);
    }
    
    
    /**
     * Collect all clinics
     */
    private boolean getClinics(){
        
        try {
            // A null filter is passed here to fetch every clinic, whereas clinicExists passes a
            // name to look for.
            m_clinics = m_resourceProxy.selectClinics(null);
            return true;
        }
        catch (Exception ex)
        {
            RxLogWriter.LOG.error(ex);
            JOptionPane.showMessageDialog(this, ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }
 
    @Override
    protected void onCancel(){
        // Do nothing now...
    }

    @Override
    protected void onOK(){
        // Do nothing now...
    }
    
    /**
     * Add clinic
     */
    private void onAdd() {
        ClinicAddDlg clinicAddDlg = new ClinicAddDlg(m_parentFrame, m_resourceProxy, m_clinics);
        clinicAddDlg.setVisible(true);
        // The clinic the dialog created is appended to the table only when the dialog reports
        // return value 0.
        if (clinicAddDlg.getReturnValue() == 0) {
            Clinic clinic = clinicAddDlg.getAddedClinic();
            m_clinicTable.addRow(clinic);
        }
    }
    
    /**
     * Rename clinic
     */
    private void onRename() {
        Clinic clinic = null;
        int nIndex = m_clinicTable.getSelectedRow();
        // The selected table row index is used directly as a position in m_clinics, so both must
        // list the clinics in the same order.
        if (nIndex >= 0 && m_clinics != null) {
            // get selected
            clinic = (Clinic) m_clinics.get(nIndex);
            
        } else {
            String strTitle = "Modify Clinic";
            String strMsg = "CLINIC NOT SELECTED";
            JOptionPane.showMessageDialog(this, strMsg, strTitle,
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        ClinicRenameDlg clinicRenameDlg = new ClinicRenameDlg(m_parentFrame, m_resourceProxy, clinic);
        clinicRenameDlg.setVisible(true);
        if (clinicRenameDlg.getReturnValue() == 0) {
            // OK we will rename selected clinic
            clinic = clinicRenameDlg.getRenamedClinic();
            if (clinic == null) {
                // Nothing was changed...
                return;
            }

            // The renamed clinic replaces the row at the same index, and the table is then told to
            // refresh.
            m_clinicTable.getTableModel().editDataAt(nIndex, clinic);
            m_clinicTable.onTableChanged();
        }
    }    
    
    /**
     * Looks up clinics matching strClinic and, if any come back, warns with the name-in-use
     * message and returns true, so the calling dialog returns early and stays open. If the query
     * throws, the error is logged and shown and false is returned, which lets the caller proceed.
     * Example: renaming a clinic to a name already stored gives a non-empty list, one warning and
     * true.
     */
    public static boolean clinicExists(IResourceProxy resourceProxy, Component parentComponent, String strClinic)
    {
    	LinkedList clinicList = null;
    	try {
    		clinicList = resourceProxy.selectClinics(strClinic);
    	} catch (Exception ex) {
    		RxLogWriter.LOG.error(ex);
    		JOptionPane.showMessageDialog(parentComponent, ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
    	}
    	if (clinicList != null && clinicList.size() > 0) {
    		String strMsg = ResResource.E_NAME_IN_USE;
    		JOptionPane.showMessageDialog(parentComponent, strMsg + "\n" + strClinic, "", JOptionPane.WARNING_MESSAGE);
    		return true;
    	}
    	return false;
    }

}
