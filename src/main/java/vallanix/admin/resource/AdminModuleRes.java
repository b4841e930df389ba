package vallanix.admin.resource;

import java.awt.Frame;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.res.AdmText;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CUser;

/**
 * Modulbegränssnitt mot controlpanelen
 */
public class AdminModuleRes implements IAdminModule
{
    /**
     * The tabs are built in createUI, not in the constructor. Until then setUser only stores the
     * user, and getHelpCode returns the default.
     */
    private IResourceProxy m_ResourceProxy;
    private IRxApplication m_App;
    private Frame m_ParentFrame;
    
    private final JPanel m_MainPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    private final JTabbedPane m_TabbedPane = new JTabbedPane();
    
    private UserPanel m_UsersPanel;
    private GroupPanel m_GroupPanel;
    private ClinicPanel m_ClinicPanel;
    
    /**
     * These positions follow the order of the addTab calls in createUI. Reordering the tabs there
     * means changing these too.
     */
    private static final int IDX_GROUP = 0;
    private static final int IDX_USERS = 1;
    private static final int IDX_CLINICS = 2;
    
    
    public AdminModuleRes(Frame parentFrame, IRxApplication app, IResourceProxy resourceProxy)
    {
        m_ParentFrame = parentFrame;
        m_App = app;
        m_ResourceProxy = resourceProxy;
    }

    @Override
    public String getTitle()
    {
        return AdmText.T_RESOURCE;
    }

    @Override
    public int getHelpCode()
    {
        // Depends on the selected tab
        int code = 900;
        // Because we can also get this request before the UI has been created
        // we need to check the selectedIndex
        int selected = m_TabbedPane.getSelectedIndex();
        // getSelectedIndex is -1 while the pane has no tabs, so the default help code is kept
        // until createUI has added them.
        if (selected >= 0) {
            String title = m_TabbedPane.getTitleAt(selected);
            if (title.equals(AdmText.TAB_GROUPS)) {
                code = 910;
            }
            else if (title.equals(AdmText.TAB_USERS)) {
                code = 912;
            }
        }
        return code;
    }

    @Override
    public void setUser(CUser cuser)
    {
    	// setUser may be called before createUI is done.
    	// If we have not done createUI it will crash later, wait until createUI is ready.
    	if (!m_UIInitDone) {
    		// Only the latest user is kept. createUI replays it once the tabs exist, because
    		// setEnabledAt needs the tab indexes to exist.
    		m_InitUser = cuser;
    		return;
    	}
        // Figure out if user has permission.
        boolean hasPerm = (cuser != null) ? cuser.hasPermission(21) : false;

        // All tabs follow the same permission. A null user, or one without it, gets all tabs
        // disabled and all panels hidden.
        m_TabbedPane.setEnabledAt(IDX_GROUP, hasPerm);
        m_GroupPanel.setVisible(hasPerm);
        m_TabbedPane.setEnabledAt(IDX_USERS, hasPerm);
        m_UsersPanel.setVisible(hasPerm);
        m_TabbedPane.setEnabledAt(IDX_CLINICS, hasPerm);
        m_ClinicPanel.setVisible(hasPerm);
        UITools.selectFirstEnabled(m_TabbedPane);
    }

    volatile boolean m_UIInitDone = false;
    CUser m_InitUser = null;
    @Override
    public void createUI()
    {
        m_UsersPanel = new UserPanel(m_ParentFrame, m_App, m_ResourceProxy);
        m_GroupPanel = new GroupPanel(m_ParentFrame, m_ResourceProxy, m_App);
        m_ClinicPanel = new ClinicPanel(m_ParentFrame, m_ResourceProxy);
        
        m_TabbedPane.addTab(AdmText.TAB_GROUPS, m_GroupPanel);
        m_TabbedPane.addTab(AdmText.TAB_USERS, m_UsersPanel);
        m_TabbedPane.addTab(ResResource.L_CLINIC, m_ClinicPanel);
        
        m_MainPanel.add(m_TabbedPane);
        // The flag must be set before setUser is replayed. Otherwise the replay would store the
        // user again and return.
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
