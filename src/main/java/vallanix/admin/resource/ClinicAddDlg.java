/*
 * Collects an external ID and a name for a new clinic, checks the name against existing clinics
 * through ClinicPanel.clinicExists, inserts the clinic through the resource proxy and keeps it for
 * the caller to fetch with getAddedClinic once the dialog closes. The constructor builds the input
 * panel before positioning the dialog, and onOK is the only path that creates a clinic.
 */
package vallanix.admin.resource;

import java.awt.Container;
import java.awt.Frame;
import java.util.LinkedList;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import belsatec.res.AdmText;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import vallanix.res.ResourceLabels;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import solmetra.iserver.IResourceProxy;
import solmetra.typesg.Clinic;

/**
 *
 * LÃ¤gg till ny Clinic
 */
public class ClinicAddDlg extends RxDialog
{
    /**
     * Stays null until onOK gets past the empty-name and duplicate-name checks, so cancelling
     * leaves it null.
     */
    private Clinic m_newClinic;
    private LinkedList m_clinics;
    
    private IResourceProxy m_resourceProxy; 
        
    public ClinicAddDlg(Frame frameOwner, IResourceProxy resourceProxy, LinkedList clinics)
    {
        super(frameOwner, AdmText.L_ADD_CLINIC, true);

        m_resourceProxy = resourceProxy;
        m_clinics = clinics;
        
        create_GUI();
        
        setLocationRelativeTo(frameOwner);
    }
        
    public Clinic getAddedClinic()
    {
        return m_newClinic;
    }

    @Override
    protected int getHelpCode()
    {
        return 0;
    }
    
    private void create_GUI()
    {        
        m_Fields = new RxTextField[9];
        
        // Only the ID (index 0) and name (index 8) fields are used
        String[] strLabels = new String[9];
        strLabels[0] = ResourceLabels.L_ClinicID;
        strLabels[8] = ResourceLabels.L_ClinicName;
        
        m_Fields[0] = new RxTextField(21);
        m_Fields[8] = new RxTextField(33);
        
        ((RxTextField) m_Fields[0]).setMaxLength(64);
        ((RxTextField) m_Fields[8]).setMaxLength(100);
        
        Container contentPane = getContentPane();

        contentPane.add( PanelFactory.createFillerY());
                
        JPanel panel = PanelFactory.createInputPanel(strLabels, m_Fields, null);
        contentPane.add(panel);

        contentPane.add( PanelFactory.createFillerY());
        
        addOkCancelPanel();
        
        pack();
        
    }
    
    @Override
    protected void onCancel()
    {
        dispose();
    }

    @Override
    protected void onOK()
    {
        String strClinic = ((JTextField) m_Fields[8]).getText();
        
        // An empty name returns without disposing, so the dialog stays open for another try; only
        // the name is checked, and the external ID may be left empty.
        if (strClinic == null || strClinic.length() == 0) {
            return;
        }
        
        if (ClinicPanel.clinicExists(m_resourceProxy, this,  strClinic))
        	return;
                
        m_newClinic = new Clinic();
        m_newClinic.setClinicName(strClinic);
        m_newClinic.setExternalID(((RxTextField) m_Fields[0]).getText());
        
        try {
            // add new
            int nID = m_resourceProxy.insertClinic(m_newClinic);
            // The ID returned by insertClinic is stored on the clinic, so the row that ClinicPanel
            // later adds carries the database key.
            m_newClinic.setClinicID(nID);   
        }
        catch (Exception ex) {
            // A failed insert is logged and shown to the user, and the dialog still closes
            // afterwards.
            RxLogWriter.LOG.error(ex);
            JOptionPane.showMessageDialog(this, ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
        }
        
        dispose();
    }
    
}
