/*
 * Shows the current clinic name read-only above a field for the new name. On OK it checks the new
 * name, writes a renamed copy of the clinic through the resource proxy and closes. The caller
 * reads getRenamedClinic afterwards to update its table; the result stays null unless onOK got
 * past its checks.
 */
package vallanix.admin.resource;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;

import javax.swing.JOptionPane;

import belsatec.res.AdmText;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import solmetra.iserver.IResourceProxy;
import solmetra.typesg.Clinic;

/**
 *
 * DÃ¶p om Clinic
 */
public class ClinicRenameDlg extends RxDialog
{
    private RxTextField m_clinicOldNameField;
    private RxTextField m_clinicNewNameField;    
    
    private Clinic m_oldClinic;
    private Clinic m_newClinic; 
    
    private IResourceProxy m_resourceProxy; 
    
    
    public ClinicRenameDlg(Frame frameOwner, IResourceProxy resourceProxy, Clinic clinic)
    {
        super(frameOwner, AdmText.L_RENAME_CLINIC, true);

        m_resourceProxy = resourceProxy;
        m_oldClinic = clinic;
                
        // The clinic must be non-null, because its name is read here to fill the read-only field.
        create_GUI(clinic.getClinicName());
        
        setLocationRelativeTo(frameOwner);
    }
    
    /**
     *  Only get new Clinic if changes has beed made
     */
    public Clinic getRenamedClinic()
    {
        return m_newClinic;
    }
    
    private void create_GUI(String strOldName)
    {        
        m_clinicOldNameField = new RxTextField(50);        
        m_clinicOldNameField.setMaxLength(100);
        m_clinicOldNameField.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The old name is for display only: it is not editable and is skipped by focus, so typing
        // goes to the new-name field.
        m_clinicOldNameField.setEditable(false);
        m_clinicOldNameField.setFocusable(false);
        m_clinicOldNameField.setText(strOldName);
        
        m_clinicNewNameField = new RxTextField(50);        
        m_clinicNewNameField.setMaxLength(100);
        m_clinicNewNameField.setAlignmentX(Component.LEFT_ALIGNMENT);
        
        Container contentPane = getContentPane();
        
        // Filler
        contentPane.add(PanelFactory.createFillerY());
        
        // Current clinic name
        contentPane.add(m_clinicOldNameField);
        
        // Filler
        contentPane.add(PanelFactory.createFillerY());
        
        // Enter new clinic name
        contentPane.add(m_clinicNewNameField);
        
        // Filler
        contentPane.add(PanelFactory.createFillerY());
        
        addOkCancelPanel();
        
        pack();
        
    }
    
    @Override
    protected void onCancel()
    {
        dispose();
    }

    @Override
    protected int getHelpCode() {
        return 0;
    }
    
    @Override
    protected void onOK()
    {
        String strClinic = m_clinicNewNameField.getText();        
        
        // Returning without dispose keeps the dialog open so the user can correct the entry.
        if (strClinic == null || strClinic.length() == 0) {
            // Can't save empty string
            return;
        }
        
        // This is the same name lookup that ClinicAddDlg uses; a match shows a warning and keeps
        // the dialog open.
        if (ClinicPanel.clinicExists(m_resourceProxy, this,  strClinic))
        	return;
        
        // The new clinic is built from the old one, and only its name is changed here;
        // updateClinic receives both the old and the new version.
        m_newClinic = new Clinic(m_oldClinic);
        m_newClinic.setClinicName(strClinic);
        
        // Database update
        try {
            m_resourceProxy.updateClinic(m_oldClinic, m_newClinic);
        }
        catch (Exception ex) {
            RxLogWriter.LOG.error(ex);
            // A failed update is logged and shown, and the dialog still closes.
            JOptionPane.showMessageDialog(this, ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
        }
        
        dispose();
    }
    
}
