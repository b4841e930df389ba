package renvitec.admin;

import java.awt.Frame;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.res.AdmText;
import belsatec.tools.RxHelp;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import ralradex.iserver.IBaseProxy;
import romexis_lib_hl7.iserver.IHL7Proxy;
import sellemex.iserver.IImagingProxy;
import solmetra.types.CUser;

/**
 * The imaging module's page in the administration panel: DICOM, HL7 and security settings and
 * the study templates, each on its own tab. Like AdminModuleRes, the tabs are built in createUI
 * and a user set before that is applied once they exist.
 */
public class AdminModuleImg implements IAdminModule
{
    /**
     * Permission to manage global settings; every tab here needs it.
     */
    private static final int PERM_GLOBAL_SETTINGS = 20;

    private IRxApplication m_App;
    private Frame m_ParentFrame;
    private IBaseProxy m_BaseProxy;
    private IImagingProxy m_ImagingProxy;
    private IHL7Proxy m_Hl7Proxy;

    private final JPanel m_MainPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    private final JTabbedPane m_TabbedPane = new JTabbedPane();

    private DicomSettingsPanel m_DicomPanel;
    private Hl7SettingsPanel m_Hl7Panel;
    private SecuritySettingsPanel m_SecurityPanel;
    private StudyTemplatePanel m_TemplatePanel;

    private volatile boolean m_UIInitDone = false;
    private CUser m_InitUser = null;

    public AdminModuleImg(Frame parentFrame, IRxApplication app, IBaseProxy baseProxy, IImagingProxy imagingProxy, IHL7Proxy hl7Proxy)
    {
        m_ParentFrame = parentFrame;
        m_App = app;
        m_BaseProxy = baseProxy;
        m_ImagingProxy = imagingProxy;
        m_Hl7Proxy = hl7Proxy;
    }

    @Override
    public String getTitle()
    {
        return AdmText.DICOM;
    }

    @Override
    public int getHelpCode()
    {
        // The help code follows the selected tab; 900 until the tabs exist.
        int code = RxHelp.ADMIN_MODULE;
        int selected = m_TabbedPane.getSelectedIndex();
        if (selected >= 0) {
            code = 920 + selected;
        }
        return code;
    }

    @Override
    public void setUser(CUser cuser)
    {
        if (!m_UIInitDone) {
            m_InitUser = cuser;
            return;
        }
        boolean hasPerm = (cuser != null) ? cuser.hasPermission(PERM_GLOBAL_SETTINGS) : false;
        for (int i = 0; i < m_TabbedPane.getTabCount(); i++) {
            m_TabbedPane.setEnabledAt(i, hasPerm);
            m_TabbedPane.getComponentAt(i).setVisible(hasPerm);
        }
        UITools.selectFirstEnabled(m_TabbedPane);
    }

    @Override
    public void createUI()
    {
        m_DicomPanel = new DicomSettingsPanel(m_ParentFrame, m_App, m_BaseProxy, m_ImagingProxy,
                m_App.getDicomProxy(), m_App.getResourceProxy(), m_App.getClientWorkstation());
        m_Hl7Panel = new Hl7SettingsPanel(m_ParentFrame, m_BaseProxy, m_Hl7Proxy);
        m_SecurityPanel = new SecuritySettingsPanel(m_ParentFrame, m_BaseProxy);
        m_TemplatePanel = new StudyTemplatePanel(m_ParentFrame, m_App, m_ImagingProxy);
        m_TemplatePanel.loadTemplates();

        m_TabbedPane.addTab(AdmText.DICOM, m_DicomPanel);
        m_TabbedPane.addTab(AdmText.HL7, m_Hl7Panel);
        m_TabbedPane.addTab(AdmText.SECURITY, m_SecurityPanel);
        m_TabbedPane.addTab(AdmText.L_TEMPLATE_EDITOR, m_TemplatePanel);

        m_MainPanel.add(m_TabbedPane);
        m_UIInitDone = true;
        if (m_InitUser != null)
            setUser(m_InitUser);
    }

    @Override
    public JComponent getMainPanel()
    {
        return m_MainPanel;
    }
}
