/*
 * Shows a checkbox that turns storage commitment on or off and three radio options, each bound to
 * an integer global setting key, and writes changed values back on OK. loadSettings treats a key
 * as selected when its stored value is above 0. The checkbox also enables or disables the three
 * options, both at load time and, through its action listener, on later clicks. saveSettings
 * writes 1 or 0 through DbTools only for keys whose value changed. onOK logs any failure and
 * closes the dialog either way.
 */
package renvitec.admin;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;

import belsatec.res.AdmText;
import belsatec.tools.DbTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

/**
 * Dialog for setting storage commitment settings.
 *
 */
public class StorageCommitmentConfigDlg extends RxDialog
{
    private static final long serialVersionUID = -1407898237208389487L;
    private static final String DIALOG_TITLE = AdmText.L_SCCD_TITLE;

    IBaseProxy m_BaseProxy;

    JCheckBox m_EnableStorageCommitment;
    JRadioButton m_EnableDefaultAe;
    JRadioButton m_UseSameAssociation;
    JRadioButton m_UseReceivedConnection;

    /**
     * Creates the dialog.
     */
    public StorageCommitmentConfigDlg(Frame owner, IBaseProxy baseProxy)
    {
        super(owner, DIALOG_TITLE, true, true);

        m_BaseProxy = baseProxy;

        // create UI
        initDlg();
    }

    /**
     * Creates Dialog UI.
     */
    private void initDlg()
    {
        setTitle(DIALOG_TITLE);

        // create panel with input fields for storage commitment options
        JPanel settingsPanel = PanelFactory.createEmptyPanel(1);

        m_EnableStorageCommitment = new JCheckBox(AdmText.L_SCCD_ENABLE_COMMITMENT);
        m_EnableStorageCommitment.setToolTipText(AdmText.L_SCCD_ENABLE_COMMITMENT_INFO);
        // Calling add on the dialog places the component in its content pane, since JDialog
        // forwards add calls there by default.
        add(m_EnableStorageCommitment);

        m_EnableDefaultAe = new JRadioButton(AdmText.L_SCCD_USE_DEFAULT_AE_COMMITMENT);
        m_UseSameAssociation = new JRadioButton(AdmText.L_SCCD_USE_SAME_ASSOCIATION_FOR_COMMITMENT);
        m_UseReceivedConnection = new JRadioButton(AdmText.L_SCCD_USE_RECEIVED_INFO_COMMITMENT);

        JRadioButton[] rbuttons = {
                m_EnableDefaultAe,
                m_UseSameAssociation,
                m_UseReceivedConnection };

        JPanel rpanel = PanelFactory.createRadioButtonPanel("", rbuttons);
        settingsPanel.add(rpanel);
        add(settingsPanel);

        initActions();
        // setSelected fires no action events, so loadSettings sets the options' enabled state
        // itself instead of relying on the listener installed just before.
        loadSettings();
        addOkPanel(getContentPane());

        pack();
    }

    /**
     * Initializes action listeners for UI.
     */
    private void initActions()
    {
        m_EnableStorageCommitment.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                boolean enabled = m_EnableStorageCommitment.isSelected();
                m_EnableDefaultAe.setEnabled(enabled);
                m_UseSameAssociation.setEnabled(enabled);
                m_UseReceivedConnection.setEnabled(enabled);
            }
        });
    }

    /**
     * Loads inital settings from config.
     */
    private void loadSettings()
    {
        // Load and save must use the same key for each control, or a saved value would not come
        // back on the next load.
        boolean sc = load(m_EnableStorageCommitment, 10176);
        m_EnableDefaultAe.setEnabled(sc);
        m_UseSameAssociation.setEnabled(sc);
        m_UseReceivedConnection.setEnabled(sc);

        load(m_EnableDefaultAe, 10021);
        load(m_UseSameAssociation, 10022);
        load(m_UseReceivedConnection, 10023);
    }

    /**
     * Saves settings back to config.
     */
    private void saveSettings() throws Exception
    {
        save(m_EnableStorageCommitment, 10176);
        save(m_EnableDefaultAe, 10021);
        save(m_UseSameAssociation, 10022);
        save(m_UseReceivedConnection, 10023);
    }

    @Override
    protected void onOK()
    {
        try
        {
            saveSettings();
        }
        catch (Exception e)
        {
            // The failure is only logged, and the dialog still closes below without telling the
            // user.
            RxLogWriter.LOG.catching(e);
        }

        dispose();
    }

    @Override
    protected int getHelpCode()
    {
        return 0;
    }

    private boolean load(JToggleButton toggle, int gnKey)
    {
        // An unset key falls back to 0 and loads as unselected, while any positive stored value
        // counts as selected.
        boolean value = RxSettings.getGN(gnKey, 0) > 0;
        toggle.setSelected(value);
        return value;
    }

    private void save(JToggleButton field, int gnKey) throws Exception
    {
        int newValue = field.isSelected() ? 1 : 0;
        // Comparing with the stored value skips writes for unchanged keys: a stored 0 with the box
        // checked gives 1 and exactly one write.
        int savedValue = RxSettings.getGN(gnKey, 0);

        if (newValue != savedValue)
        {
            // A failed write throws, which stops saveSettings, so keys later in its sequence are
            // not saved.
            if (!DbTools.replaceGlobalSettingN(m_BaseProxy, gnKey, newValue, null))
                throw new Exception("Failed to save settings.");
        }

    }

}
