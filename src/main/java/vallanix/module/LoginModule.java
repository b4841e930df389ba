/*
 * Swing login screen module plus the static routines that authenticate users: local password
 * checks with lockout and password ageing, and directory (AD over LDAP) logon, single sign-on and
 * account provisioning. createUI embeds a LoginDialog form in this panel. The form's OK action
 * reads the typed name and password through getUser and passes them to the static login, whose
 * CUser goes to the host application through loginDone, or whose exception is shown in an error
 * dialog. login reads the user through the IResourceProxy, can authenticate against the directory
 * servers listed in global settings, syncs directory groups into group memberships, and creates
 * unknown directory users through createNewUserofAD. performADLogin is the sign-on path and
 * derives the principal from the operating-system account; the constructor reads the security
 * flags once, while the static routines read the settings they need on every call.
 */
package vallanix.module;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.PatternSyntaxException;

import javax.naming.NamingException;
import javax.naming.directory.SearchResult;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import belsatec.iadmin.AdmTools;
import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;
import belsatec.res.AdmText;
import belsatec.res.app.ResApp;
import belsatec.tools.RxCr;
import belsatec.ui.FadeBoxPanel;
import belsatec.ui.LoginAnimatedPanel;
import belsatec.uikit.PanelFactory;

import vallanix.admin.resource.ADGroupMap;
import vallanix.admin.resource.InCorrectGroupException;
import vallanix.admin.resource.UserAdmDlg;
import vallanix.res.ResResource;
import vallanix.tools.ChangePasswordDlg;
import vallanix.tools.LoginDialog;
import vallanix.tools.ResTools;

import cyrerex.LAFConstants;

import ralradex.tools.LDAPQuery;
import ralradex.tools.RxDateTime;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CGroup;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.types.ChangePasswordException;
import solmetra.types.IncorrectUserException;
import solmetra.typesg.Device;
import solmetra.typesg.GroupMembership;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;
import solmetra.typesg.User;
import solmetra.typesg.UserEvent;

public class LoginModule extends JPanel implements IRxModule
{
    private static final long serialVersionUID = 1L;
    	
    /**
     * User ID that getDefaultUser loads.
     */
    private static final int DEFAULT_UID = 1;
    
    /**
     * Read from settings in the constructor; when true the form asks for a password and local
     * logins are checked against the stored hash and the wrong-password limit.
     */
    private boolean m_bPwdRequired;
    private boolean m_bSwipeRequired;

    /**
     * Form whose fields createUI builds inside m_InnerPanel; it is null until then, so onOK,
     * onChangePassword and getUser need createUI to have run.
     */
    private LoginDialog m_LD;
    
    /**
     * Self reference set in createUI so the local form subclass can reach this module's onOK and
     * onChangePassword.
     */
    private LoginModule m_LM;
    
    /**
     * Column the login form draws its fields into; in config mode calcSize pins it to its minimum
     * size.
     */
    private JPanel m_InnerPanel;
    
    /**
     * Parent for login error dialogs, set to the application's main frame in onOK.
     */
    private Component m_parentComponent;

    /**
     * Backend gateway taken from the application in initModule; the instance methods route every
     * user lookup and update through it.
     */
    private IResourceProxy m_ResourceProxy;
    
    private JLabel m_BufferV;
    private JLabel m_BufferH;
    
    private Frame m_ParentFrame;
    
    private final static Color m_BGC = LAFConstants.BACKGROUND;

    /**
     * Host application, set in initModule; it supplies the workstation and main frame and receives
     * loginDone and logout.
     */
    private IRxApplication m_App;
    
    /**
     * Shows the current user's name, or the none text after logout; setSelected and setUser update
     * it.
     */
    private JLabel m_LoggedInUser;
    
    /**
     * Row with the current-user label and the logout button; it is added to the screen only
     * outside config mode.
     */
    private JPanel m_LogoutPanel;
    
    /**
     * Vertical column that stacks the logout row above the inner form; outside config mode the
     * fade panel branch of createUI creates it, in config mode a later step does.
     */
    private JPanel m_BufferPanel;
    
    /**
     * Set once by the constructor. Config mode builds a plain centred form with no fade panel,
     * logout row or resize listener, and turns off the AD option on the form.
     */
    private  boolean m_bIsConfig = false;
    
    /**
     * These three directory flags are passed unchanged to the static login on every OK.
     */
    private boolean m_bADLogonRequired = false;
    private boolean m_bADSSLRequired = false;
    private boolean m_bUseADNestedGroups = false;
    
    private BufferedImage mg;
    
    public static int m_SplashPosX;
    public static int m_SplashPosY;
    
    @Override
    public void paintComponent(Graphics g)
    {        
        super.paintComponent(g);
    }
    
    /**
     * Builds the normal login screen, not config mode.
     */
    public LoginModule() {
    	this(false);
    }
    
    public LoginModule(boolean isConfig){
    	m_bIsConfig = isConfig;
    	
    	// A value of 0, which is also the default, means passwords are required; each of the other
    	// flags is on only for a positive value.
    	boolean bPwdRequired = RxSettings.getGN(RxSettings.KEY_GN_SEC_UID_REQUIRED, 0) == 0;
        boolean bSwipeRequired = RxSettings.getGN(RxSettings.KEY_GN_SEC_SWIPE_REQUIRED_LOGIN, 0) > 0;
        boolean bADAuthRequired = RxSettings.getGN(RxSettings.KEY_GN_AD_AUTH_ENABLED, 0) > 0;
        boolean bADSSLRequired = RxSettings.getGN(RxSettings.KEY_GN_AD_SLL_ENABLED, 0) > 0;
        boolean bADUseNested = RxSettings.getGN(RxSettings.KEY_GN_AD_USE_NESTEDGROUPS, 0) > 0;

        setPwdRequired(bPwdRequired);
        setSwipeRequired(bSwipeRequired);
        setADLogonRequired(bADAuthRequired);
        setADSSLRequired(bADSSLRequired);
        setADUseNestedGroups(bADUseNested);
    }
        
    boolean never = false;
    Dimension m_OldParentSize = null;
    
    /**
     * Resizes this panel to fill its parent. When the parent has a positive width, its size
     * overrides newsize. When the parent's width is zero, newsize stays as passed, and if that
     * width is also 0 no size is set. The resize listener calls this method, so getParent() must
     * be non-null.
     */
    public void calcSize(Dimension newsize, boolean force)
    {
        Dimension parentSize = getParent().getSize();
        m_OldParentSize = new Dimension(parentSize);
        Dimension frame = getParent().getSize();
        if (frame.width > 0) {
            newsize.width = frame.width;
            newsize.height = frame.height;
        }
        
        // The cached image is discarded on every resize.
        mg = null;
        if (newsize.width > 0) {
            setPreferredSize(newsize);
            setSize(newsize);
        }
        // In config mode the inner form is pinned to its minimum size, so the horizontal glue on
        // both sides centres it instead of stretching it; both panels are revalidated so the new
        // sizes are laid out.
        if (m_bIsConfig) {
            Dimension d = m_InnerPanel.getMinimumSize();
            RxLogWriter.LOG.debug("INNERPANEL222:MIN:" + d);
            m_InnerPanel.setPreferredSize(d);
            m_InnerPanel.setMaximumSize(d);
            m_InnerPanel.revalidate();
            m_BufferPanel.revalidate();
        }
        repaint();
    }
    
    /**
     * These setters only store a flag. They take effect on the next createUI, which builds the
     * form with the password and swipe flags, or on the next onOK, which passes all of them to
     * login.
     */
    public void setSwipeRequired(boolean bRequired)
    {
        m_bSwipeRequired = bRequired;
    }

    public void setPwdRequired(boolean bRequired)
    {
        m_bPwdRequired = bRequired;
    }
 
    public void setADLogonRequired(boolean bRequired)
    {
        m_bADLogonRequired = bRequired;
    }
    
    public void setADSSLRequired(boolean bRequired)
    {
        m_bADSSLRequired = bRequired;
    }
    public void setADUseNestedGroups(boolean bRequired)
    {
        m_bUseADNestedGroups = bRequired;
    }
    
    

    /**
     * Must run before createUI and onOK, which both use m_App and m_ResourceProxy.
     */
    @Override
    public void initModule(IRxApplication app) throws Exception
    {
        m_App = app;
       	m_ResourceProxy = app.getResourceProxy();
    }

    @Override
    public void loadServices()
    {
    }

    @Override
    public void exitModule()
    {
    }

    @Override
    public String getName()
    {
    	return "Login";
    }

    @Override
    public int getHelpCode()
    {
        return 800;
    }

    /**
     * Updates the user label only when an application, a current user and the label all exist,
     * then schedules focus on the form.
     */
    @Override
    public void setSelected()
    {
        if (m_App != null && m_App.getCurrentUser() != null && m_LoggedInUser != null)
        	m_LoggedInUser.setText((m_App.getCurrentUser() == null ? ResResource.L_LOGGED_NONE : m_App.getCurrentUser().getName()));
    	
    	setInitialFocus();
    }
    
    public void frameMoved()
    {
    }
    	

    @Override
    public JComponent getMainPanel()
    {
    	return this;
    }

    @Override
    public IAdminModule getAdminModule()
    {
        return null;
    }

    @Override
    public boolean hasAdminModule()
    {
        return false;
    }

    @Override
    public boolean canClose()
    {
    	return true;
    }

    /**
     * Returns null, meaning no background task is reported.
     */
    @Override
    public String isBusyOnBackground() {
        return null;
    }


    @Override
    public void setPatient(CPatient patient)
    {
    }
    
    /**
     * Ignores the passed user and takes the label text from the application's current user; when
     * there is none, the label is left unchanged.
     */
    @Override
    public void setUser(CUser user)
    {
    	if (m_App != null && m_App.getCurrentUser() != null && m_LoggedInUser != null) 
    		m_LoggedInUser.setText((m_App.getCurrentUser() == null ? ResResource.L_LOGGED_NONE : m_App.getCurrentUser().getName()));
    }
    
    @Override
    public boolean needsPatient()
    {
    	return false;
    }    	

    

	/**
	 * Deferred with invokeLater so the focus request runs on the event thread after pending
	 * events. Without a password requirement the user name is cleared; otherwise only the password
	 * is cleared, which keeps the typed name for another try.
	 */
	public void setInitialFocus()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
		    @Override
		    public void run()
		    {
                LoginModule.this.requestFocusInWindow();
		        
		        if (m_LD != null) {
                    m_LD.setUsernameFocus();
                
                    if (!m_bPwdRequired)
                        m_LD.clearUsername();
                    else
                        m_LD.clearPassword();
		        }
		    }
		}
		);
	}
    	
	/**
	 * Runs after the form's own onOK. It builds a User from the fields and calls the static login
	 * with this module's flags. On success it hands the CUser to loginDone and clears both fields;
	 * on any failure it shows the exception message and returns without calling loginDone.
	 */
	protected void onOK()
    {
    	User user = getUser();
    	
    	CUser savedUser = null;
    	
    	try {
    		Device ws = m_App.getClientWorkstation();
    		// Approval mode is always off here, so a directory login always has its groups synced
    		// inside login.
    		boolean bApproval = false;
    		
            savedUser = login(m_ResourceProxy, ws, m_bPwdRequired, user, m_bADLogonRequired, bApproval, m_bADSSLRequired, m_bUseADNestedGroups);
    	} 
    	catch (Exception ex) {
            // The classes are compared exactly, so only these two types count as expected user
            // errors and skip the error log; a swiped card also has its name field cleared. Any
            // other exception is logged, subclasses of these two included.
            if (ex.getClass() == IncorrectUserException.class || ex.getClass() == ChangePasswordException.class)
            {
                if (m_LD.isSwipe())
                    m_LD.clearUsername();
                m_LD.clearPassword();
            }
            else
                RxLogWriter.LOG.error(ex);
    	    
    		String strCaption = ResResource.T_ERR_LOGIN;
            m_parentComponent = m_App.getMainFrame();    		
    		JOptionPane.showMessageDialog(m_parentComponent, ex.getMessage(), strCaption, JOptionPane.ERROR_MESSAGE);
    		
    		// A password past its maximum age opens the change-password dialog right after the
    		// error message.
    		if (ex.getClass() == ChangePasswordException.class)
    		{
    		    onChangePassword();
    		}
    		
    		return;
    	}
    	
    	m_App.loginDone(savedUser);
        m_LD.clearPassword();
        m_LD.clearUsername();
    }
	
    /**
     * Builds the user from the form fields and shows the change-password dialog. The password
     * field is cleared after setVisible returns, and any exception from building or showing the
     * dialog is shown as a login error.
     */
    protected void onChangePassword()
    {
            User user = getUser();

            try {
                ChangePasswordDlg changePasswordDlg = new ChangePasswordDlg(m_ParentFrame, user, m_ResourceProxy, m_App);
                changePasswordDlg.setVisible(true);
                m_LD.clearPassword();
            }
            catch (Exception ex) {
                String strCaption = ResResource.T_ERR_LOGIN;
                JOptionPane.showMessageDialog(LoginModule.this, ex.getMessage(), strCaption, JOptionPane.ERROR_MESSAGE);        
            }
    }

    /**
     * Reports a cancelled login to the application with a null user and clears the password.
     */
    protected void onCancel()
    {    
            m_App.loginDone(null);
            m_LD.clearPassword();
    }

    /**
     * Reported through createUIDone; only the last step of createUI sets it.
     */
    boolean m_CreateUIDone = false;
    
    @Override
    public boolean createUIDone()
    {
        return m_CreateUIDone;
    }

    /**
     * Builds the screen. Outside config mode the column m_BufferPanel is wrapped in a FadeBoxPanel
     * with a single section; in config mode the column is centred between horizontal glue. The
     * form is created last, inside m_InnerPanel, because the LoginDialogM constructor needs
     * m_InnerPanel and m_ResourceProxy to exist already.
     */
    @Override
    public void createUI()
    {
    	if(!m_bIsConfig) {
	    	m_BufferPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	    	m_BufferPanel.setOpaque(false);
	    	m_BufferPanel.add(Box.createVerticalStrut(20));
	    	
	    	JComponent[] compos = new JComponent[] { m_BufferPanel };
	        JComponent[] full_compos = new JComponent[] { null };
	        LoginAnimatedPanel logo = new LoginAnimatedPanel(1);
	        FadeBoxPanel m_FilesFadePanel = new FadeBoxPanel(m_App, ResResource.L_LOGIN, compos, full_compos, logo, null);    	
	        m_FilesFadePanel.m_LoginMode = true;
	        // 70.0f / 100.0f gives a fade of 0.7.
	        m_FilesFadePanel.m_FadePercent = 70.0f / 100.0f;
	        // Each of these arrays has exactly one entry, matching the single component in compos.
	        m_FilesFadePanel.comps = new int[] {1};
	        m_FilesFadePanel.can_maximize = new boolean[] {false};
	        m_FilesFadePanel.titles = new String[] {ResResource.L_LOGIN};
	        m_FilesFadePanel.helps = new String[] {ResResource.L_LOGIN_HELP};
	        m_FilesFadePanel.icons = new ImageIcon[] {ResResource.loadIcon("login_lock.png")};
	        
	        setBackground(LAFConstants.BACKGROUND);
	        setOpaque(false);
	        m_FilesFadePanel.setOpaque(false);
	        add(m_FilesFadePanel);
    	}

        m_InnerPanel = new JPanel();
        m_InnerPanel.setLayout(new BoxLayout(m_InnerPanel, BoxLayout.Y_AXIS));
        setOpaque(false);
       	setBackground(m_BGC);
        m_InnerPanel.setBackground(m_BGC);
        m_InnerPanel.setAlignmentX(0.5f);
        m_InnerPanel.setAlignmentY(0.5f);
        m_InnerPanel.setOpaque(false);
        // The module lays out along the X axis so that, in config mode, horizontal glue can centre
        // the column.
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        
        
        m_BufferV = new JLabel(" ");
        m_BufferV.setVisible(false);
        m_BufferH = new JLabel("");
        m_BufferH.setVisible(false);
        // Only in config mode is the column still null here; it then starts with vertical glue
        // instead of the fixed 20-pixel strut, and the glue added later below it keeps the form
        // vertically centred.
        if (m_BufferPanel  == null)
        {
	        m_BufferPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	        m_BufferPanel.setOpaque(false);
	        m_BufferPanel.add(Box.createVerticalGlue());
        }

        m_LogoutPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        m_LogoutPanel.setAlignmentX(0.5f);
        m_LogoutPanel.setAlignmentY(1.0f);
        m_LogoutPanel.setOpaque(false);
        
        JButton logout = new JButton(ResApp.T_LOGOUT);
        logout.setOpaque(false);
        // Logs out through the application and resets the label to none; the form fields keep
        // their contents.
        logout.addActionListener(new ActionListener()
        {
			@Override
			public void actionPerformed(ActionEvent ae)
			{
                m_App.logout();
                m_LoggedInUser.setText(ResResource.L_LOGGED_NONE);
			}        	
        });
        
        JLabel logged = new JLabel(ResResource.L_CURRENTLY_LOGGED_IN + ": ");
        m_LoggedInUser = new JLabel(ResResource.L_LOGGED_NONE);
        
        logged.setForeground(FadeBoxPanel.m_TextColor);
        m_LoggedInUser.setForeground(FadeBoxPanel.m_TextColor);
        
        m_LoggedInUser.setFont(m_LoggedInUser.getFont().deriveFont(Font.BOLD));
        
        m_LogoutPanel.add(Box.createHorizontalGlue());
        m_LogoutPanel.add(logged);
        m_LogoutPanel.add(m_LoggedInUser);
        m_LogoutPanel.add(Box.createHorizontalStrut(8));
        m_LogoutPanel.add(logout);
        m_LogoutPanel.add(Box.createHorizontalGlue());
        // A width of 9999 lets BoxLayout stretch the row across the column while its height stays
        // at the minimum, so the glue on each side centres the label and the button.
        Dimension pre = m_LogoutPanel.getMinimumSize();
        pre.width = 9999;
        m_LogoutPanel.setMaximumSize(pre);
        
        if (!m_bIsConfig) {
	        m_BufferPanel.add(m_LogoutPanel);
	        m_BufferPanel.add(Box.createVerticalStrut(8));
        }
        // Outside config mode the form column sits below the logout row and its 8-pixel gap; in
        // config mode it is the column's only content apart from the glue.
        m_BufferPanel.add(m_InnerPanel);

        if (m_bIsConfig) {
	        m_BufferPanel.add(Box.createVerticalGlue());
	        m_BufferPanel.setBackground(m_BGC);
	        add(Box.createHorizontalGlue());
	        add(m_BufferPanel);
	        add(Box.createHorizontalGlue());
        }
        if (!m_bIsConfig) {
	        // Outside config mode every resize refits the module to its parent through calcSize.
	        addComponentListener(new ComponentAdapter()
	        {
	            @Override
	            public void componentResized(ComponentEvent co)
	            {
	                calcSize(getParent().getSize(), false);
	            }
	        }
	        );
        }

        m_LM = this;
        
        // Local form subclass that draws its fields into m_InnerPanel and forwards OK and
        // change-password to this module after the base class has handled them.
        class LoginDialogM extends LoginDialog
        {
			private static final long serialVersionUID = 1L;

			LoginDialogM(Frame f)
			{
            	super(f);
            	setHelpText("Welcome to Taltalor Romexis");
            	// The form is built into m_InnerPanel using the password and swipe flags read in
            	// the constructor; the other arguments are constants.
            	createUI(m_InnerPanel, m_ResourceProxy, false, m_bPwdRequired, ResResource.L_LOGIN, ResResource.T_ERR_LOGIN, false, m_bSwipeRequired, true, true);
            }

            @Override
            public void onOK()
            {
            	super.onOK();
            	m_LM.onOK();
            }

            @Override
            public void onChangePassword()
            {
            	super.onChangePassword();
            	m_LM.onChangePassword();
            }
            
            /**
             * Cancel only clears both fields and refocuses; it does not reach the module's
             * onCancel, so loginDone is not called.
             */
            @Override
            public void onCancel()
            {
            	m_LD.clearUsername();
                m_LD.clearPassword();
                LoginModule.this.setInitialFocus();
            }            
        }
        
        // Creating the subclass runs its constructor, which fills m_InnerPanel with the form
        // fields.
        m_LD = new LoginDialogM(m_App.getMainFrame());
        if (m_bIsConfig) {
        	m_LD.disableADLogonRequired();
        }
    	m_InnerPanel.getPreferredSize();
    	
    	m_CreateUIDone = true;
    }
    
    /**
     * Builds a new User that carries only the form's current name and password; createUI must have
     * run first.
     */
    public User getUser()
    {
    	User user = new User();    	
    	user.setUsername(m_LD.getUsername());
    	user.setPassword(m_LD.getPassword());
    	return user;
    }
    
    /**
     * One-argument hash of a plain password; login instead uses the two-argument form together
     * with the stored hash.
     */
    public static String crPwd(String strOriginal)
    {
    	return RxCr.crypt(strOriginal);
    }
       
    /**
     * Returns false when the password is older than the allowed age. A max-age setting of 0 or
     * below, including the default -1, disables the check and returns true. The comparison is
     * strictly greater, so with a max age of 90 a date difference of 91 fails and 90 passes.
     */
    public static boolean checkPasswordAge(int nChangeDate, int nCurrentDate)
    {
    	int nDiff = 0;
    	boolean bRet = true;

    	int nPasswordMaxAge = RxSettings.getGN(RxSettings.KEY_GN_SEC_MAX_PWD_AGE, -1);
    	if (nPasswordMaxAge > 0)
    	{
        	nDiff = RxTimeTools.getDateDiff(nChangeDate, nCurrentDate);
        	if (nDiff > nPasswordMaxAge) return false;
        	
        	return true;
    	}
    	else return bRet;
    }
    
    /**
     * Stamps today's date as the person's password update date. The user is read again by name so
     * that the stored person serves as the old value in the update. Any failure, including a
     * missing user, becomes an IncorrectUserException with the update-missed message. addUserEvent
     * calls this for event type 3.
     */
    public static void updatePwdUpdateDate(CUser cuser, IResourceProxy resourceProxy) throws Exception {
        User quser = new User();
        quser.setUsername(cuser.getUser().getUsername());
        
        User saved_user = null;
        CUser saved_cuser = null;
        CPerson new_cperson = null;
       
        try {
            saved_user = resourceProxy.getUser(quser);
            saved_cuser = resourceProxy.getCUser(saved_user);
            new_cperson = saved_cuser.getCPerson().clone();
            
            
            new_cperson.setAttrib(CPerson.AT_PWD_UPDATE_DATE, RxTimeTools.getDateInt());
            resourceProxy.updateCPerson(saved_cuser.getCPerson(), new_cperson);
        } catch (Exception e) {
        	throw new IncorrectUserException(ResResource.E_PWD_UPDATE_MISSED); 
        } 
    }	
    
    
    /**
     * Single sign-on from the operating-system account. The logon name is user.name, checked by a
     * test write into the home folder rebuilt to end in that name; a failed write clears the name,
     * so no lookup by name is made. Returns the matched CUser or null. The finally block logs
     * event type 1 whenever loggedInUser is non-null at exit and a workstation is given.
     */
    public CUser performADLogin(Device clientWorkStation) {   	
    	CUser loggedInUser = null;
    	
    	try { 
			String strADlogon = "";
    		
			strADlogon = System.getProperty("user.name");

			String strHomePath = System.getProperty("user.home");
			
			// Rebuild the home path so that its last part is the logon name
			try
			{
				String[] strParts;
				
				// All parts of the home path except the last are joined with the separator and the
				// logon name is appended, so with logon y the path /home/x becomes /home/y; a path
				// that splits into a single part is kept as it is.
				if (strHomePath.contains("\\"))
					strParts = strHomePath.split(File.separator + File.separator);
				else	
					strParts = strHomePath.split(File.separator);
			
				if (strParts.length > 1) {
					strHomePath = "";
					for(int x = 0; x < (strParts.length-1); x++)
						strHomePath = strHomePath + strParts[x] + File.separator;

					strHomePath = strHomePath + strADlogon;
				}
			}
			catch (PatternSyntaxException sye)
			{
				RxLogWriter.LOG.catching(sye);
			}
			// A failing test write means the logon name does not match the home folder
			Writer testWriter=null;
			BufferedWriter bWriter=null;
			try {
				// The test file is created in the rebuilt folder and stays there after the writer
				// is closed.
				String strFile = strHomePath + File.separator + "Dummy";
				testWriter = new FileWriter(strFile);
				bWriter = new BufferedWriter(testWriter);
				bWriter.close();
			} catch (IOException ioe) {
				strADlogon = "";
				JOptionPane.showMessageDialog(null,"FAIL: Write failed into user's home folder!(USERNAME env value changed?) ","Cannot log as SSO", JOptionPane.ERROR_MESSAGE);
				RxLogWriter.LOG.debug("FAIL: Write failed into user's home folder! (USERNAME env value changed?) Cannot log as SSO-user.");
			}
			

		    // With directory authentication off, only one lookup is made, by directory name with
		    // an empty user name, and its result is returned at once; a lookup exception is
		    // swallowed and gives null.
		    boolean bADAuthenticationRequired = RxSettings.getGN(RxSettings.KEY_GN_AD_AUTH_ENABLED, 0) > 0;
		    String userDnsDomain;
		    boolean bIsADUser=false;
		    if (bADAuthenticationRequired == false) {
		    	if(strADlogon.length() != 0) {
	    			try {
	    				loggedInUser = LoginModule.getADUser(m_ResourceProxy,strADlogon,"");
					} catch (Exception e) {
					}
	    		}
		    	return loggedInUser;
	        }
		    else
		    {
		    	// A set USERDNSDOMAIN marks the session as a domain account, and its lower-cased
		    	// value becomes the principal's domain.
		    	userDnsDomain = System.getenv("USERDNSDOMAIN");
			    if(userDnsDomain != null)
			    {
			    	userDnsDomain = userDnsDomain.toLowerCase();
			    	bIsADUser=true;
			    }
			    else
		    		RxLogWriter.LOG.debug("FAIL: Cannot read env variable USERDNSDOMAIN or it's value is empty! Cannot log as SSO-user.");
			}
			
		    boolean bADSSLRequired = RxSettings.getGN(RxSettings.KEY_GN_AD_SLL_ENABLED, 0) > 0;
			// With SSL on, the certificate for the user's domain is fetched and installed before
			// any directory call.
			if(bADSSLRequired){
			    String dnsDomains = RxSettings.getGS(23,"");
			    String hostnames = RxSettings.getGS(22,"");
		
				Map<String, ArrayList<String>> map = ralradex.tools.LDAPQuery.createDomainServerMap(dnsDomains, hostnames);
		    	ralradex.tools.LDAPQuery.getAndSetSSLCertificate(userDnsDomain, map, false);
		    }
			 
		   boolean bADUseNestedGroup = RxSettings.getGN(RxSettings.KEY_GN_AD_USE_NESTEDGROUPS, 0) > 0;
		   
		   String strPrincipalName="";
		   String strUserLogon = System.getProperty("user.name");
		   if(bIsADUser && strUserLogon != null) {
			   strPrincipalName = strUserLogon +"@"+userDnsDomain;
		   }
		   
		   if(strADlogon.length() != 0) {
		   		try {
					loggedInUser = LoginModule.getADUser(m_ResourceProxy,strADlogon,strPrincipalName);
				} catch (Exception e) {
				}
		   }
		   // A domain user with no stored account is created by createNewUserofAD as an SSO user
		   // without a password and then looked up again. Result code 4, a failed insert, is shown
		   // to the user; other non-zero codes are only logged.
		   if(loggedInUser == null) {
			   if(bIsADUser) {
				   int nRet = LoginModule.createNewUserofAD(m_ResourceProxy,strPrincipalName,bADSSLRequired,null,false, bADUseNestedGroup);
				   if(nRet != 0) {
					    if(nRet == 4) {
							JOptionPane.showMessageDialog(null,"FAIL:Could not add AD user into database.\nToo long name? ","User not added ", JOptionPane.ERROR_MESSAGE);
					    }else {
					    	RxLogWriter.LOG.debug("Could not create new user using SSO principal account. (ticket = null?");
					    }
				   }else {
						try {
							loggedInUser = LoginModule.getADUser(m_ResourceProxy,strADlogon,strPrincipalName);
						} catch (Exception e) {
						}
				   }
			   }
		   }
		   // Existing and newly created domain users have their group memberships synced. A
		   // different returned object means the record changed, so permissions are reloaded from
		   // its memberships; if that reload fails, the method returns null.
		   if(loggedInUser!=null && bIsADUser)
		   {
			   CUser newcuser = LoginModule.checkAndUpdateADUserGroup(loggedInUser, m_ResourceProxy, strPrincipalName, bADSSLRequired, null,false,bADUseNestedGroup);
			   if(newcuser != null && newcuser!=loggedInUser) {
				   try {
						HashSet<Integer> permissions = m_ResourceProxy.getPermissions(newcuser.getGroupMemberships());
						newcuser.setPermissions(permissions);
						loggedInUser = newcuser;
				   } catch (Exception e) {
						RxLogWriter.LOG.error("Caught exception when updating permissions: ", e);
						RxLogWriter.LOG.catching(e);
						return null;
				   }
				}
		    }
		} finally {
			if (loggedInUser != null && clientWorkStation != null)
	        {
				try {
		        	LoginModule.addUserEvent(m_ResourceProxy, clientWorkStation, loggedInUser, 1, null);
				} catch (Exception e) {
		        	RxLogWriter.LOG.info("LoginModule.performADLogin: failed adding user event to log");
				}
	        }
    	}
		 
		return loggedInUser;
    }
    
    
    
    /**
     * Returns the result of AuthNonSignedOnUser for the given name and password.
     */
    public boolean authenticateADUser(LDAPQuery lDap, String strUserName,String strPwd) {
    	boolean bAutheticated = false;
	    bAutheticated = lDap.AuthNonSignedOnUser(strUserName,strPwd);
		return bAutheticated; 
    }
    
    
    /**
     * Resolves a principal's directory groups into local group memberships. The directory servers
     * for the principal's domain come from global settings 23 and 22 or, when those are empty,
     * from the domain and LOGONSERVER. Servers are tried in order until one authenticates and
     * opens a context. The groups read there are mapped to group IDs through ADGroupMap and
     * matched against all groups. Every failure returns null; mapped IDs that match no group give
     * an empty list.
     */
    private static LinkedList<GroupMembership> getADUserGroupMemberships(IResourceProxy resourceProxy, String strPrincipalUsername, boolean bADSSLRequired,String strPW,boolean bIsNonSSOUser,boolean bReadNestedGroups) {
	  	LinkedList<GroupMembership> groupMemberships = null;
	    String strADUser="";
	    StringTokenizer tokenizerQ= new StringTokenizer(strPrincipalUsername, "@");
	    String strUserBaseDomain="";
	    if(tokenizerQ.countTokens()>1) 
	    	strADUser = tokenizerQ.nextToken();
	    
	    // SSO mode authenticates with AuthSignedOnUserForLDAP and the principal; otherwise
	    // AuthNonSignedOnUser gets the account name and password. SSO is off when the caller asks
	    // for non-SSO or USERDNSDOMAIN is unset.
	    boolean isSSOUser=true;
	    if(bIsNonSSOUser)
	    	isSSOUser=false;
	    
	    String userDnsDomain = System.getenv("USERDNSDOMAIN");
	    if(userDnsDomain == null)
	    	isSSOUser=false;
	    
	    // The domain is always taken from the principal; the environment variable above only
	    // chooses the mode.
	    userDnsDomain = tokenizerQ.nextToken();
	    
	    if(userDnsDomain == null) {
	    	JOptionPane.showMessageDialog(null,"FAILED: Could not parse user dns domaain","LDAP Query", JOptionPane.ERROR_MESSAGE);
	    	return null;
	    }
	    userDnsDomain = userDnsDomain.toLowerCase();
	    String strDomain = userDnsDomain;

	    String dnsDomains = RxSettings.getGS(23,"");
	    String hostnames = RxSettings.getGS(22,"");
	    if(hostnames == null || dnsDomains == null || hostnames.isEmpty() || dnsDomains.isEmpty())
	    {
	    	ralradex.tools.RxLogWriter.LOG.debug("getADUserGroupMembership(): (PROBLEM) Could not find any domains or AD server names in DATABASE!? Try to use env variable value");
	    	dnsDomains = userDnsDomain;
	    	// The fallback server name is LOGONSERVER with its first two characters removed.
	    	hostnames = System.getenv("LOGONSERVER");
	    	if(hostnames != null)
	    		hostnames = hostnames.substring(2, hostnames.length());
	    
	    	if(hostnames == null || hostnames.isEmpty()) {
	      		RxLogWriter.LOG.debug("getADUserGroupMembership():(PROBLEM) LOGONSERVER env variable not set!");
	    		return null;
	    	}
	    }

	
	    Map<String, ArrayList<String>> map = ralradex.tools.LDAPQuery.getDomainServerMap(dnsDomains, hostnames);
	    if(map == null) {
	      	RxLogWriter.LOG.debug("getADUserGroupMemberships: (ERROR) Could not create map for domains/servers!");
	    	return null;  
	    }
	
	    String hostname = null;
	    
	    ArrayList<String> tempList=null;
	    // The server list is looked up under the lower-cased domain.
	    tempList = map.get(strDomain);
	    if(tempList != null) {
    		int nNames = tempList.size();
    		// nCur counts servers from 1. A failure ends the method only on the last server, where
    		// nCur equals nNames; on earlier servers a failure moves on to the next one.
    		int nCur = 1;
		    LDAPQuery lDap = null;
    		for(String value : tempList) {
    			hostname = value;
				if(hostname == null) {
			      	RxLogWriter.LOG.debug("getADUserGroupMemberships: (ERROR) Could not find server address of user's domain from map of domains vs servers!");
					return null;
				}
				if(userDnsDomain.length() > 0 ){
					// Builds the search base from the domain: a.b.c gives DC=a,DC=b,DC=c, and a
					// single label x gives DC=x.
					tokenizerQ = new StringTokenizer(userDnsDomain, ".");
				    if(tokenizerQ.countTokens()>1)
				    {
				    	strUserBaseDomain="DC="+tokenizerQ.nextToken();
					    while(tokenizerQ.hasMoreElements()) {
					    	strUserBaseDomain =strUserBaseDomain+",DC="+tokenizerQ.nextToken();
					    }
				    }else 
				    	strUserBaseDomain = "DC="+userDnsDomain;
				}
				lDap = new LDAPQuery(hostname,strPrincipalUsername,bADSSLRequired);
				boolean bAuthenticated=false;
				
		    	if(isSSOUser) {
		    		bAuthenticated = lDap.AuthSignedOnUserForLDAP(strPrincipalUsername);
		    		if(bAuthenticated==false && nCur == nNames) {
		    			RxLogWriter.LOG.debug("getADUserGroupMemberships: (Problem) SSO user NOT authenticated!");
		    			lDap.CloseContext();
		    			return groupMemberships;
		    		}
		    	}else {
		    		bAuthenticated = lDap.AuthNonSignedOnUser(strADUser,strPW);
		    		if(bAuthenticated==false && nCur == nNames) {
		    			RxLogWriter.LOG.debug("getADUserGroupMemberships: (Problem) No-Signed user NOT authenticated!");
		    			lDap.CloseContext();
		    			return groupMemberships;
		    		}
		    	}
		    	if(bAuthenticated == true) {
		    		// A context is opened only after authentication succeeds. Success on any
		    		// server ends the loop with lDap still pointing at that server; a failed
		    		// context on an earlier server moves on to the next.
		    		boolean bRet = lDap.CreateContext();
		    		if(!bRet && nCur == nNames) {
		    			RxLogWriter.LOG.debug("(Problem) Could not create LDAP context even user authentication OK!");
		    			lDap.CloseContext();
		        		return groupMemberships;
		    		}
		    		if(bRet)
		    			break;
		    	}
		    	nCur++;
			}
	    	// The account's groups are read under the search base, including nested groups when
	    	// requested.
	    	LinkedList<String> strUserADGroups = lDap.memberOfGroups(strADUser,strUserBaseDomain,bReadNestedGroups);
	    	if (strUserADGroups == null){
	      		RxLogWriter.LOG.debug("(Note) User's AD groups NULL");
	    		lDap.CloseContext();
	    		return groupMemberships;
	    	}
	    	if (strUserADGroups.size() == 0){
		    	RxLogWriter.LOG.debug("(Note) No AD groups in AD server found for User");
				lDap.CloseContext();
				return groupMemberships;
	    	 }
	
	    	LinkedHashSet<Integer> nListIDUserMapped = ADGroupMap.getMappedIDList(resourceProxy, strUserADGroups);
			if(nListIDUserMapped == null) {
		      	RxLogWriter.LOG.debug("User Group AD mapping NULL");
		    	lDap.CloseContext();
				return groupMemberships;
			}
			if(nListIDUserMapped.size()==0 || nListIDUserMapped.isEmpty())
			{
	    		RxLogWriter.LOG.debug("(Note) User Group AD mapping empty. User is not member of any mapped AD group?");
		    	lDap.CloseContext();
				return groupMemberships;
			}
		    groupMemberships = new LinkedList<GroupMembership>();
			// All groups are loaded, and a group is kept, in the order returned, when its ID is in
			// the mapped set. Since the set holds each ID once, each group is added at most once.
			LinkedList<CGroup> CGroups = AdmTools.getCGroups(null,resourceProxy);
			int size = CGroups.size();
			Iterator <Integer> it;
			CGroup cgroup;
			Integer val;
			
			// Keep the Romexis groups whose IDs the user's AD groups are mapped to
			for(int n = 0;n<size;n++) {
				cgroup = CGroups.get(n);
				for (it = nListIDUserMapped.iterator(); it.hasNext(); ) {
					val = it.next();
					int iVal = (int)val;
				    if(cgroup.getGroup().getGroupID() == iVal) {
			    		GroupMembership groupMembership = new GroupMembership();
			    		groupMembership.setGroupID(cgroup.getGroup().getGroupID());
		    			groupMemberships.add(groupMembership);
			    	}
		    	}
			}
		    RxLogWriter.LOG.debug("User AD group(s) mapped to Romexis group(s) [if any]");

	    	lDap.CloseContext();
	    	return groupMemberships;
		}
	    // Reached only when no server list exists for the domain.
	    RxLogWriter.LOG.debug("getADUserGroupMemberships:(Problem) Could not find map of domain controllers!");
		return null;
    }
  
    /**
     * Reads a person's name fields from the directory. The servers for the principal's domain come
     * only from global settings 23 and 22, with no environment fallback, and are tried in order
     * until one authenticates; a context is then opened on that server. The account's attributes,
     * plus employeeID and logonCount, are read through getUserAttributes, which also receives
     * out_Map. Returns a Person with first and last name, initials and title, or null on any
     * failure.
     */
    private static Person getADPerson(String strPrincipalUsername, boolean bUseSSL,String strPwd , boolean bIsNonSSOUser,String domain, Map<String, String> out_Map) {
    	Person person = null;
      	String strADUser="";
	    StringTokenizer tokenizer= new StringTokenizer(strPrincipalUsername, "@");
	    if(tokenizer.countTokens()>1) 
	    	strADUser = tokenizer.nextToken();
	    
	    // The mode is chosen as in getADUserGroupMemberships: non-SSO when the caller asks for it
	    // or when USERDNSDOMAIN is unset.
	    boolean isSSOUser=true;
	    if(bIsNonSSOUser)
	    	isSSOUser=false;
	    
	    String userDnsDomain = System.getenv("USERDNSDOMAIN");
	    if(userDnsDomain == null) {
	    	isSSOUser=false;
	    	userDnsDomain = domain;
	    }
	    userDnsDomain = tokenizer.nextToken();
	    if(userDnsDomain == null) {
	    	JOptionPane.showMessageDialog(null,"FAILED: Could not parse user dns domain","LDAP Query", JOptionPane.ERROR_MESSAGE);
	    	return null;
	    }
	    userDnsDomain = userDnsDomain.toLowerCase();

	    String dnsDomains = RxSettings.getGS(23,"");
	    String hostnames = RxSettings.getGS(22,"");
	    if(hostnames == null || dnsDomains == null || hostnames.isEmpty() || dnsDomains.isEmpty())
	    {
	    	JOptionPane.showMessageDialog(null,"FAILED: (getADPerson) Could not find any domains or AD server names in DATABASE","AD domains/servers", JOptionPane.ERROR_MESSAGE);
	    	return null;
	    }

	    Map<String, ArrayList<String>> map = ralradex.tools.LDAPQuery.getDomainServerMap(dnsDomains, hostnames);
	    if(map == null) {  
	    	return null;
	    }
	
	    String hostname = null;
	    
	    ArrayList<String> tempList=null;
    	tempList = map.get(userDnsDomain);
    	if(tempList != null) {
    		int nNames = tempList.size();
    		int nCur = 1;
    		LDAPQuery lDap =null;
    		// The loop stops as soon as authentication succeeds, and the context is created once
    		// afterwards on that server; a failed context is not tried on another server.
    		for(String value : tempList) {
    			hostname = value;
				if(hostname == null) {
			      	RxLogWriter.LOG.debug("getADPerson: (ERROR) Could not find server address of user's domain from map of domains vs servers!");
					return null;
				}
				
				lDap = new LDAPQuery(hostname,strPrincipalUsername,bUseSSL);
				
		    	if(isSSOUser) {
		    		boolean bAuthenticated = lDap.AuthSignedOnUserForLDAP(strPrincipalUsername);
		    		if(!bAuthenticated && nCur == nNames) {
		    			RxLogWriter.LOG.debug("(Problem) SSO user NOT authenticated!");
		    			lDap.CloseContext();
		    			return person;
		    		}
		    		if(bAuthenticated) {
		    			break;
		    		}
		    	}else {
		    		boolean bAutheticated = lDap.AuthNonSignedOnUser(strADUser,strPwd);
		    		if(!bAutheticated && nCur == nNames) {
		    			RxLogWriter.LOG.debug("(Problem) Non-Signed user NOT authenticated!");
		    			lDap.CloseContext();
		    			return person;
		    		}
		    		if(bAutheticated) {
		    			break;
		    		}
		    	}
		    	nCur++;
    		}
        	if(lDap == null){
        		RxLogWriter.LOG.debug("(Problem) AD Person not authenticated. Person inactivated  on Romexis?!");
        		return null;
        	}
          	boolean bRet = lDap.CreateContext();
          	if(!bRet) {
      			RxLogWriter.LOG.debug("(Problem) Could not create LDAP context even SSO user authenticated OK!");
    			lDap.CloseContext();
        		return person;
      		}
          	
          	String ldapAccountToLookup =strADUser;
    	  	ralradex.tools.RxLogWriter.LOG.debug("Lookup user info of given account in AD: " +strADUser);
          	String strFirstName = "";
          	String strLastName = "";
          	String strInitials = "";
          	String strTitle = "";
          	
    		try {
    			SearchResult srLdapUser = lDap.findAccountByAccountName(ldapAccountToLookup);
    			Map<String,String> optionalMap = new HashMap<String, String>();
    			
			    // Extra AD attributes to read, keyed by person attribute number
			    String ADattributeName = "employeeID";
			    // employeeID is requested under key 301 and logonCount under 311;
			    // checkAndUpdateADUserGroup reads key 301 back from out_Map.
			    int key = 301;
			    optionalMap.put(Integer.toString(key),ADattributeName);
			    ADattributeName = "logonCount";
			    key = 311;
			    optionalMap.put(Integer.toString(key), ADattributeName);
			    
    			String strADUserInfo = lDap.getUserAttributes(srLdapUser,optionalMap, out_Map);
		    	
		    	// The result is a list of KEY=value pairs separated by ';'
		    	StringTokenizer tokenizerInfos = new StringTokenizer(strADUserInfo, ";");
		    	while (tokenizerInfos.hasMoreTokens()) {
		    		String token = tokenizerInfos.nextToken();
			    	// A pair without a value leaves the key empty and is ignored. Keys are matched
			    	// with contains, so FIRSTNAME=A;LASTNAME=B sets the first name to A and the
			    	// last name to B.
			    	StringTokenizer stringValue= new StringTokenizer(token, "=");
			    	String tokenKey = "";
			    	String tokenValue = "";
			    	if(stringValue.countTokens()>1) { 
			    		tokenKey = stringValue.nextToken();
			    		tokenValue = stringValue.nextToken();
			    	}
		    		if(tokenKey.contains("FIRSTNAME")) {
		    			strFirstName = tokenValue;
		    		}else if(tokenKey.contains("LASTNAME")) 
					{
		    			strLastName = tokenValue;
		    		}else if(tokenKey.contains("INITIALS")) {
		    			strInitials = tokenValue;
		    		}else if(tokenKey.contains("TITLE")) {
		    			strTitle = tokenValue;
					}
				}
			} catch(NamingException ex) {
		    	// A lookup failure closes the context and returns null.
		    	RxLogWriter.LOG.debug("naming exception");
    			lDap.CloseContext();
	    		return person;
			}
	    	// Fields missing from the result stay empty strings.
	    	person = new Person();
	    	person.setFirstName(strFirstName);
	    	person.setLastName(strLastName);
	    	person.setInitials(strInitials);
	    	person.setTitle(strTitle);
	    	lDap.CloseContext();
	    	return person;
    	}else {
      		RxLogWriter.LOG.debug("(ERROR) Could not read list of AD servers for user domain!!");
			return null;
    	}
    }
    
    /**
     * Syncs a stored user with the directory. Memberships come from getADUserGroupMemberships, and
     * the person's RFID attribute is replaced by the directory's employeeID when that value is
     * non-empty and differs. Returns oldCUser itself when nothing changed and the CUser from
     * updateUser when something did. Returns null when no memberships are found, the SSL
     * certificate cannot be set or the update throws. Callers compare the result with the old
     * object by identity.
     */
    public static CUser checkAndUpdateADUserGroup(CUser oldCUser,	IResourceProxy resourceProxy, String strPrincipalUsername, boolean bUseSSL,String strPW, boolean bIsNonSSOUser, boolean bReadNested)
    {
    	CUser cuser = null;
	    // Without a Kerberos ticket for this principal the user is handled as non-SSO
	    if(bIsNonSSOUser ==false) {
		    String ticketPrincipal = ralradex.tools.LDAPQuery.GetTicketPrincipalName();
		    if(ticketPrincipal == null){
		    	bIsNonSSOUser=true;
		    }else {
		    	if(ticketPrincipal.contentEquals(strPrincipalUsername) == false){
		    		bIsNonSSOUser=true;
		    	}
		    }
	    }
	    LinkedList<GroupMembership> newGroupMemberships = getADUserGroupMemberships(resourceProxy, strPrincipalUsername,bUseSSL,strPW,bIsNonSSOUser,bReadNested);
    	if (newGroupMemberships == null || newGroupMemberships.isEmpty()) {
    		// For a non-SSO check without a password the warning is skipped; SSO users always see
    		// it.
    		if(bIsNonSSOUser) {
    			if(strPW != null)
    				JOptionPane.showMessageDialog(null, AdmText.M_GROUP_REQUIRED,"<html>SSO user: User Group Problem <br>1. No mapping of user AD group to any Romesis group? ...</html>", JOptionPane.WARNING_MESSAGE);
    		}else
    			JOptionPane.showMessageDialog(null, AdmText.M_GROUP_REQUIRED,"<html>SSO user: User Group Problem <br>1. No mapping of user AD group to any Romesis group? 2. SSO User is a member of Local Admin Group? ...</html>", JOptionPane.WARNING_MESSAGE);
    		return cuser;  
        }
    		  			
    	CPerson oldCPerson = oldCUser.getCPerson();
    	 StringTokenizer tokenizer= new StringTokenizer(strPrincipalUsername, "@");
    	 if(tokenizer.countTokens()>1) 
    		 tokenizer.nextToken();
	     String userDnsDomain = tokenizer.nextToken();
		 // With SSL on, the domain certificate is set before the person lookup, and a failure
		 // returns null.
		 if(bUseSSL) {
		    String dnsDomains = RxSettings.getGS(23,"");
		    String hostnames = RxSettings.getGS(22,"");

		    Map<String, ArrayList<String>> map = ralradex.tools.LDAPQuery.createDomainServerMap(dnsDomains, hostnames);
		   	boolean bSSLCertificateFound = ralradex.tools.LDAPQuery.getAndSetSSLCertificate(userDnsDomain, map, false);
		   	if(!bSSLCertificateFound) {
		   		RxLogWriter.LOG.debug("Could not get SSL certification. Unable to fecth person data from AD server");
		   		return null;
		   	}
		 }
	    String strRFIDold = oldCPerson.getAttribString(CPerson.AT_USER_RFID);
		
		// The Person that getADPerson returns is discarded; only the extra attributes it writes
		// into ADoptionMap are used.
		Map<String, String> ADoptionMap = new HashMap<String, String>();
		getADPerson(strPrincipalUsername,bUseSSL,strPW,bIsNonSSOUser,userDnsDomain,ADoptionMap);
		boolean isDirty = false;
		User olduser = oldCUser.getUser();
		CPerson newcperson = new CPerson(oldCPerson);
		boolean bUpdate=false;
		if(ADoptionMap != null){
		    for (Map.Entry<String, String> entry : ADoptionMap.entrySet()) {
		    	String key = entry.getKey();
		    	String newValue = entry.getValue();
		    	int attrib = Integer.valueOf(key).intValue();
		    	switch (attrib) {
		    	// Key 301 holds employeeID; an empty value never clears the stored RFID.
		    	case 301:
			    	if (!newValue.isEmpty()) {
			    		if(strRFIDold == null) {
			    			bUpdate = true;
			    		}else {
			    			if(newValue.contentEquals(strRFIDold) == false) {
			    				bUpdate = true;
			    			}
			    		}
			    		 if(bUpdate) {
			    			 newcperson.setAttrib(CPerson.AT_USER_RFID,newValue);
			    			 isDirty = true;
			    		 }
			    	}
				    break;
		    	default:
		    		break;	
		    	}
		    }
		}
	    // The new CUser keeps the old User and person data, and its membership list is exactly the
	    // one read from the directory.
	    CUser newCUser = new CUser(newcperson, olduser, newGroupMemberships,null);
    	// Differing memberships alone are enough to mark the record for saving.
    	if(UserAdmDlg.areMembershipsEqual(oldCUser, newCUser) == false) {
    		isDirty = true;
		}
    	if(isDirty){ 
			try {
			    	cuser = resourceProxy.updateUser(oldCUser, newCUser);
			    	RxLogWriter.LOG.debug("User group membership updated in DB");
			} catch (Exception ex) {
				RxLogWriter.LOG.debug("(DB error) Could not update user group");
			}
		}else
			cuser = oldCUser;
        
    	return cuser;
    }
    
    
    /**
     * Creates a local account for a directory principal and returns a status code: 0 when
     * insertUser does not throw, 1 when the SSL certificate or the SSO check fails, 2 when the
     * person cannot be read even after a retry, 3 when no group membership is found, 4 when the
     * insert throws. The new User's name is the full principal, and its directory name is the part
     * before '@'.
     */
    public static int createNewUserofAD(IResourceProxy resourceProxy, String strPrincipalUsername_toAdd,boolean bUseSSL, String strPwd, boolean bIsNonSSOUser,boolean bReadNested)
    {
    	
    	int nRet=0;
    	String strADUser="";
	    String userDnsDomain="";
	    StringTokenizer tokenizer= new StringTokenizer(strPrincipalUsername_toAdd, "@");
	    if(tokenizer.countTokens()>1)
	    	strADUser = tokenizer.nextToken();
    		
        // Only the SSL branch parses the domain; without SSL, userDnsDomain stays empty and
        // getADPerson takes the domain from the principal.
        if(bUseSSL) {
    		userDnsDomain = tokenizer.nextToken();

		    String dnsDomains = RxSettings.getGS(23,"");
		    String hostnames = RxSettings.getGS(22,"");
		    
		    if(dnsDomains == null || hostnames == null)
		    	ralradex.tools.RxLogWriter.LOG.debug("createNewUserofAD(): database global values of hostnames/dnsdomains is/are null (attribute keys 22 & 23");
		    
			Map<String, ArrayList<String>> map = ralradex.tools.LDAPQuery.createDomainServerMap(dnsDomains, hostnames);
			if(map == null) {
		    	ralradex.tools.RxLogWriter.LOG.debug("createNewUserofAD():SSL PROBLEM - domain vs server map is null. Cannot get and set SSL certificate!");
				return 1;
			}
	    	boolean bSSLCertificateFound = ralradex.tools.LDAPQuery.getAndSetSSLCertificate(userDnsDomain, map, false);
	    	if(!bSSLCertificateFound) {
	    		ralradex.tools.RxLogWriter.LOG.debug("createNewUserofAD(): Could not get and set SSL certification. Unable to fecth person data from AD server");
	    		return 1;
	    	}	
        }
        Map<String, String> outMap = new HashMap<String, String>();
        // For SSO, the ticket principal must exist and equal the principal exactly; otherwise the
        // method returns 1 before contacting the directory.
        if(bIsNonSSOUser ==false) {
		    String ticketPrincipal = ralradex.tools.LDAPQuery.GetTicketPrincipalName();
		    boolean bClearPrincipal=false;
		    if(ticketPrincipal == null){
		    	ralradex.tools.RxLogWriter.LOG.debug("createNewUserofAD(): SSO user - Kerberos ticket is null. Unable to fecth person data from AD server");
		    	bClearPrincipal=true;
		    }else {
		    	if(ticketPrincipal.equals(strPrincipalUsername_toAdd) == false){
		    		ralradex.tools.RxLogWriter.LOG.debug("createNewUserofAD(): SSO user - Kerberos ticket is not for this user '" + ticketPrincipal +"vs. "+strPrincipalUsername_toAdd+". Unable to fecth person data from AD server");
		    		bClearPrincipal=true;
		    	}
		    }
		    if(bClearPrincipal) return 1;
        }
    	Person person = getADPerson(strPrincipalUsername_toAdd,bUseSSL,strPwd,bIsNonSSOUser,userDnsDomain,outMap);
    	// A failed read is retried once. With SSL, the certificate is first fetched again with the
    	// renew flag set; without SSL, the same call is simply repeated.
    	if(person == null) {
    		ralradex.tools.RxLogWriter.LOG.debug("Could not get person data from AD server");
    		if(bUseSSL) {
    			ralradex.tools.RxLogWriter.LOG.debug("Use SSL encryption. Try to renew SSL file(s)");
     			String dnsDomains = RxSettings.getGS(23,"");
			    String hostnames = RxSettings.getGS(22,"");
			    
				Map<String, ArrayList<String>> map = ralradex.tools.LDAPQuery.createDomainServerMap(dnsDomains, hostnames);
		    	boolean bSSLCertificateFound = ralradex.tools.LDAPQuery.getAndSetSSLCertificate(userDnsDomain, map, true);

		    	if(!bSSLCertificateFound) {
		    		ralradex.tools.RxLogWriter.LOG.debug("Could not get and set SSL certification. Unable to fecth person data from AD server");
		    		return 1;
		    	}
   			}
        	person = getADPerson(strPrincipalUsername_toAdd,bUseSSL,strPwd,bIsNonSSOUser,userDnsDomain,outMap);
        	if(person == null) {
        		ralradex.tools.RxLogWriter.LOG.debug("Could not get person data from AD server. Try to renew SSL file(s)");
        		return 2;
        	}
    	}
        User user = new User();
        user.setUsername(strPrincipalUsername_toAdd);
        user.setAduserName(strADUser);
        
        LinkedList<PersonAttrib> attributes = new LinkedList<PersonAttrib>(); 
        // The new person starts without attributes; on first use, login fills in the
        // wrong-password count, the lock flag and the update date.
        CPerson cperson = new CPerson(person, attributes,null);
    	LinkedList<GroupMembership> groupMemberships = getADUserGroupMemberships(resourceProxy, strPrincipalUsername_toAdd,bUseSSL,strPwd,bIsNonSSOUser,bReadNested);
        if(groupMemberships == null || groupMemberships.isEmpty()) {
			JOptionPane.showMessageDialog(null, AdmText.M_GROUP_REQUIRED,"Create User", JOptionPane.WARNING_MESSAGE);
			return 3;
        }
		CUser iCUser = new CUser(cperson, user, groupMemberships,null);

    	try {
			// insertUser returns null, after showing a warning, when the person's external ID or
			// the user name already exists; that case also returns 0.
			insertUser(resourceProxy, iCUser);
	    	return nRet;
		} catch (Exception ex) {
			ralradex.tools.RxLogWriter.LOG.error(ex);
	    	return 4;
		}
    }
    
    /**
     * Convenience login for a name and a password: directory authentication, approval, SSL and
     * nested groups are all off, and the password requirement comes from settings.
     */
    public static CUser login(IResourceProxy resourceProxy, Device clientWorkstation, String uid, String pwd) throws IncorrectUserException, Exception
    {
    	boolean bPwdRequired = RxSettings.getGN(RxSettings.KEY_GN_SEC_UID_REQUIRED, 0) == 0;
    	boolean bADAuthRequired = false;
    	boolean bApproval = false;
        boolean bUseSSL = false;
        boolean bReadADNestedGroups = false;

    	User user = new User();
    	user.setUsername(uid);
    	user.setPassword(pwd);
        
    	return login(resourceProxy, clientWorkstation, bPwdRequired, user, bADAuthRequired, bApproval,bUseSSL,bReadADNestedGroups);
    }
    
    /**
     * Authenticates a user and returns the stored CUser. The name is required. Directory
     * authentication applies only when requested and the name contains '@', and a password is
     * required when bPwdRequired is set. The directory check tries each server for the domain. The
     * user is then read from the backend and either synced with directory groups or created if
     * unknown, and local accounts get the password-age, lockout and hash checks. On success the
     * wrong-password count is reset, the user is read again and, when a workstation is given,
     * event type 1 is logged.
     */
    public static CUser login(IResourceProxy resourceProxy, Device clientWorkstation, boolean bPwdRequired, User user, boolean bADAuthRequired, boolean bApproval, boolean bUseSSL,boolean bReadADNestedGroups)
    throws IncorrectUserException, Exception
    {
    	String strUsername = user.getUsername();
    	
    	if (strUsername == null || strUsername.length() == 0)
            throw new IncorrectUserException(ResResource.E_USERNAME_REQUIRED);

        // Only names of the form user@domain are authenticated against AD
        StringTokenizer token= new StringTokenizer(strUsername, "@");
        if(token.countTokens()<2)
        	bADAuthRequired = false;
        
        String strPwd = user.getPassword();
        if (bPwdRequired && (strPwd == null || strPwd.length() == 0))
            throw new IncorrectUserException(ResResource.E_PASSWORD_REQUIRED);

	    if(bADAuthRequired) {
	    	String username = strUsername;
	    	if(token.countTokens()>1)
	    		username = token.nextToken();

	    	String userDnsDomain = token.nextToken();
	    	

		    String dnsDomains = RxSettings.getGS(23,"");
		    String hostnames = RxSettings.getGS(22,"");
        	// Empty settings are only logged; getDomainServerMap then decides, and a null map
        	// rejects the login.
        	if(hostnames == null || dnsDomains == null || hostnames.isEmpty() || dnsDomains.isEmpty())
        	{
        		RxLogWriter.LOG.debug("Login: AD problem - hostname or dnsDomains values are empty in database!?");
        	}
        	
	    	Map<String, ArrayList<String>> map = ralradex.tools.LDAPQuery.getDomainServerMap(dnsDomains, hostnames);
	        if(map == null) {
	    		RxLogWriter.LOG.debug("login: (ERROR) Could not create map for domains/servers!");
	        	throw new IncorrectUserException(ResResource.E_INCORRECT_USER);
	        }
	    	String hostname = null;
	    	LDAPQuery lDap = null;
	        ArrayList<String> tempList=null;
	    	tempList = map.get(userDnsDomain);
    		
	        // A domain with no server list rejects the login with its own message.
	        if(tempList == null) {
        		RxLogWriter.LOG.debug("Could not read AD domain controller address list");
	    		throw new IncorrectUserException("Could not read AD domain controller address list");
	        }
        	int nNames = tempList.size();
        	int nCur = 1;
    		// Each server is tried in order. A failure is final only on the last one, where nCur
    		// equals nNames; success on any server ends the loop.
    		for(String value : tempList) {
    			hostname = value;
				if(hostname == null) {
			      	RxLogWriter.LOG.debug("login: (ERROR) Could not find server address of user's domain from map of domains vs servers!");
			      	throw new IncorrectUserException(ResResource.E_INCORRECT_USER);
				}		    	
			    boolean bSSLCertificationFound = false;				
				// With SSL on, the domain certificate is installed before every bind, and the
				// login fails at once if it cannot be.
				if(bUseSSL) {
			    	bSSLCertificationFound = ralradex.tools.LDAPQuery.getAndSetSSLCertificate(userDnsDomain, map, false);
			    	if(!bSSLCertificationFound) {
	    				RxLogWriter.LOG.debug("login: (ERROR) Could not get & set SSL certification");
			    		throw new IncorrectUserException(ResResource.E_AD_AUTHENTICATION_FAILED);
			    	}
				}
				
	    		// Each bind uses a new LDAPQuery built for the full name@domain.
	    		lDap = new LDAPQuery(hostname,strUsername,bUseSSL);
		    	boolean bAuthenticated = lDap.AuthNonSignedOnUser(username,strPwd);
		    	// The context is closed right after the bind, because only the bind result is
		    	// needed here.
		    	lDap.CloseContext();
	    		if(!bAuthenticated) {
		    		// Retry once with a renewed SSL certificate
		    		if(bUseSSL) {
		    			bSSLCertificationFound = ralradex.tools.LDAPQuery.getAndSetSSLCertificate(userDnsDomain, map, true);
		    			if(!bSSLCertificationFound) {
				    		RxLogWriter.LOG.debug("login: (ERROR) Could not get & set SSL certification");
				    		throw new IncorrectUserException(ResResource.E_AD_AUTHENTICATION_FAILED);
				    	}			    			
		    			lDap = new LDAPQuery(hostname,strUsername,bUseSSL);
				    	bAuthenticated = lDap.AuthNonSignedOnUser(username,strPwd);
				    	lDap.CloseContext();
		    		}
	    			if(bAuthenticated==false && nCur == nNames){
	    				throw new IncorrectUserException(ResResource.E_AD_AUTHENTICATION_FAILED);
	    			}
	    		}
	    		if(bAuthenticated==true) {
	        		RxLogWriter.LOG.debug("Non-SSO user '"+strUsername+"' authenticated");
	    			break;
	    		}
	    		nCur++;
    		}
	    }
	    
        // The query uses the user name only; for a directory user that is the full name@domain.
        User quser = new User();
        quser.setUsername(user.getUsername());
        
        User saved_user = null;
        CUser saved_cuser = null;
        CPerson new_cperson = null;
       
        try {
            saved_user = resourceProxy.getUser(quser);
            saved_cuser = resourceProxy.getCUser(saved_user);
            // The person is cloned so the checks below change a copy, while the stored person
            // stays the first argument to updateCPerson.
            new_cperson = saved_cuser.getCPerson().clone();
            
            // Directory users, outside approval mode, have their memberships synced. A changed
            // record is copied into saved_cuser and its permissions are reloaded. A null result
            // becomes InCorrectGroupException, which the catch below rethrows instead of creating
            // a user.
            if(bADAuthRequired && !bApproval) {
            	CUser newcuser = checkAndUpdateADUserGroup(saved_cuser, resourceProxy, strUsername, bUseSSL,strPwd, true,bReadADNestedGroups);
    			if(newcuser != null && newcuser!=saved_cuser) {
					saved_cuser.updateContents(newcuser);
	    			HashSet<Integer> permissions = resourceProxy.getPermissions(saved_cuser.getGroupMemberships());
	    			saved_cuser.setPermissions(permissions);
    			}else if(newcuser == null)
    				throw new InCorrectGroupException("User AD group not mapped to any Romexis Group!");
            }
        } catch (Exception e) {
        	// An authenticated AD user unknown to the database is created on the fly
        	if(bADAuthRequired && !bApproval && e.getClass() != InCorrectGroupException.class) {
        		// Result codes 1, 2 and 4 become login errors. Codes 0 and 3 fall through to the
        		// re-read below, which on failure reports the message of the original exception.
        		int nRet = createNewUserofAD(resourceProxy, strUsername,bUseSSL, strPwd, true,bReadADNestedGroups);
        		if(nRet == 1)
        			throw new IncorrectUserException(ResResource.E_AD_AUTHENTICATION_FAILED);
        		if(nRet == 2)
        			throw new IncorrectUserException("Could not read account data!");
        		if(nRet == 4)
        			throw new IncorrectUserException("Could not add user into database!");
        	}else 
        		throw new IncorrectUserException(e.getMessage()); 

    		try {
				saved_user = resourceProxy.getUser(quser);
		        saved_cuser = resourceProxy.getCUser(saved_user);
		        new_cperson = saved_cuser.getCPerson().clone();
	        } catch (Exception ex2) {
	          	throw new IncorrectUserException(e.getMessage());
	        }
        }
        
        int nMaxPwdCount = RxSettings.getGN(RxSettings.KEY_GN_SEC_MAX_PWD_WRONG, 0);
        
        // If any tracking attribute is missing, all three are reset: count 0, unlocked, and an
        // update date of today, so the password age starts counting from this login.
        if (new_cperson.getAttrib(CPerson.AT_WRONG_PWD_COUNT) == null
        	|| new_cperson.getAttrib(CPerson.AT_LOCK_USER) == null
        	|| new_cperson.getAttrib(CPerson.AT_PWD_UPDATE_DATE) == null
        )
        {
        	new_cperson.setAttrib(CPerson.AT_WRONG_PWD_COUNT, 0);
        	new_cperson.setAttrib(CPerson.AT_LOCK_USER, 0);
        	new_cperson.setAttrib(CPerson.AT_PWD_UPDATE_DATE, RxTimeTools.getDateInt());
        }
        
        int nWrongPwdCount = new_cperson.getAttribInteger(CPerson.AT_WRONG_PWD_COUNT);
        new_cperson.getAttribInteger(CPerson.AT_PWD_UPDATE_DATE);
            
        // The password-age, lockout and hash checks run only for local logins that require a
        // password; directory logins were checked above.
        if (bPwdRequired && !bADAuthRequired)
        {	
            // Holders of permission 168 skip the password-age check and never have wrong passwords
            // counted.
            if (saved_cuser.hasPermission(168, true) == false) {
            	if(checkPasswordAge(new_cperson.getAttribInteger(CPerson.AT_PWD_UPDATE_DATE), RxTimeTools.getDateInt()) == false) {
            		throw new ChangePasswordException(ResResource.E_CHANGE_PASSWORD);
            	}
            }
            
            // A limit of 0 disables lockout. With a limit of 3, a stored count of 3 is raised to
            // 4, the lock flag is set, the person is saved and event type 6 is logged before the
            // error. A count of 4 or more fails without saving. Both cases reject the login before
            // the password is compared.
            if (nWrongPwdCount >= nMaxPwdCount && nMaxPwdCount != 0)
            {
                // The first attempt after the limit is reached locks the account
                if (nWrongPwdCount == nMaxPwdCount)
                {
                    nWrongPwdCount++;
                    new_cperson.setAttrib(CPerson.AT_WRONG_PWD_COUNT, nWrongPwdCount);
                    new_cperson.setAttrib(CPerson.AT_LOCK_USER, 1);
                    resourceProxy.updateCPerson(saved_cuser.getCPerson(), new_cperson);
                    addUserEvent(resourceProxy, clientWorkstation, saved_cuser, 6, null);
                	
                    throw new IncorrectUserException(ResResource.E_TOO_MANY_WRONG_PASSWORDS);
                }
                throw new IncorrectUserException(ResResource.E_TOO_MANY_WRONG_PASSWORDS);
            }

	        // The typed password is hashed by the two-argument crypt, which receives the stored
	        // hash first, and the result is compared with the stored value below.
	        String pwd = RxCr.crypt(saved_user.getPassword(), user.getPassword());
	        
	        // Short stored hashes are compared by their first 12 characters only
	        if (saved_user.getPassword().length() < 14)
	        {
	            String spwd = pwd.substring(0,12);
	            String scmp = saved_user.getPassword().substring(0,12);
			        
	            
	            if (!spwd.equals(scmp)) 
	            {
	            	
	                // A mismatch raises the count and saves it before the error, so every wrong
	                // attempt counts toward the limit.
	                if (saved_cuser.hasPermission(168, true) == false) {
		                nWrongPwdCount++;
	                    new_cperson.setAttrib(CPerson.AT_WRONG_PWD_COUNT, nWrongPwdCount);
		                resourceProxy.updateCPerson(saved_cuser.getCPerson(), new_cperson);
                    }
	                
	                throw new IncorrectUserException(ResResource.E_INCORRECT_PASSWORD);
	            }
	        }
	        else if (!pwd.equals(saved_user.getPassword())) 
	        {
                if (saved_cuser.hasPermission(168, true) == false) {
	                nWrongPwdCount++;
	                new_cperson.setAttrib(CPerson.AT_WRONG_PWD_COUNT, nWrongPwdCount);
	                resourceProxy.updateCPerson(saved_cuser.getCPerson(), new_cperson);
                }
	            
	            throw new IncorrectUserException(ResResource.E_INCORRECT_PASSWORD);
	        }
        }
        
    	// Every successful login resets the wrong-password count here, directory logins included;
    	// the lock flag is left as stored.
    	new_cperson.setAttrib(CPerson.AT_WRONG_PWD_COUNT, 0);
    	resourceProxy.updateCPerson(saved_cuser.getCPerson(), new_cperson);

        // The user is read again so that the returned CUser reflects the saved person.
        CUser cuser = resourceProxy.getCUser(saved_user);
        
        if (clientWorkstation != null)
        {
        	addUserEvent(resourceProxy, clientWorkstation, cuser, 1, null);
        }
        
        return cuser;
    }
		    
    /**
     * Returns null after a warning when a person with the same external ID or a user with the same
     * name already exists; otherwise returns the CUser that the backend inserted.
     */
    private static CUser insertUser(IResourceProxy resourceProxy, CUser cuser) throws Exception
    {
        User user = cuser.getUser();
        Person person = cuser.getCPerson().getPerson();
        
        if (ResTools.findPersonByExtID(resourceProxy, person.getExternalID(), null) != null)
        {
            JOptionPane.showMessageDialog(null, ResResource.E_PERSON_EXISTS, ResResource.T_PERSON_EXISTS, JOptionPane.WARNING_MESSAGE);
            return null;
        }

        LinkedList<User> list = findUser(resourceProxy, user);
        if (list != null && list.size() > 0)
        {
            JOptionPane.showMessageDialog(null, AdmText.M_USER_EXISTS, AdmText.T_USER_EXISTS, JOptionPane.WARNING_MESSAGE);
            return null;
        }

        cuser = resourceProxy.insertUser(cuser);
    	
    	return cuser;

    }
            
    /**
     * Selects users by name only; the passed user's other fields are ignored.
     */
    private static LinkedList<User> findUser(IResourceProxy resourceProxy, User user) throws Exception
    {
        User quser = new User();  
        quser.setUsername(user.getUsername());
          
        return resourceProxy.selectUser(quser);
    }
    
    /**
     * Loads the user with ID DEFAULT_UID, which is 1, and returns its full CUser.
     */
    public static CUser getDefaultUser(IResourceProxy resourceProxy) throws Exception
    {
        User quser = new User();
        quser.setUserID(DEFAULT_UID);
        User user = resourceProxy.getUser(quser);
        return resourceProxy.getCUser(user);
    }

    /**
     * Looks up a user by directory name and user name together; performADLogin passes an empty
     * user name when directory authentication is off.
     */
    public static CUser getADUser(IResourceProxy resourceProxy, String strADUserName, String strUserName) throws Exception
    {
        User quser = new User();
        quser.setAduserName(strADUserName);
        quser.setUsername(strUserName);
        User user = resourceProxy.getUser(quser);
        return resourceProxy.getCUser(user);
    }

    
    /**
     * Records a user event with the current date and time, the user's ID and the workstation's
     * device ID, so clientWorkstation and cuser must be non-null. For types 4 and 5, a given
     * patient's ID and access reason are attached. Type 3 first refreshes the password update
     * date, and if that throws, the event is not inserted.
     */
    public static void addUserEvent(IResourceProxy resourceProxy, Device clientWorkstation, CUser cuser, int eventType, CPatient cpatient) throws Exception
    {
    	RxDateTime dateTime = RxTimeTools.getRxDateTime();
    	UserEvent userEvent = new UserEvent();
    	userEvent.setUserID(cuser.getUser().getUserID());
    	userEvent.setEventType(eventType);
    	userEvent.setEventDate(dateTime.m_Date);
    	userEvent.setEventTime(dateTime.m_Time);
    	userEvent.setClientWsID(clientWorkstation.getDeviceID());
    	
    	if (eventType == 4 && cpatient != null) {
    		userEvent.setPatientID(cpatient.getPersonID());
    		userEvent.setEventParam(cpatient.getAccessReason());
    	}
    	
    	if (eventType == 5 && cpatient != null) {
    		userEvent.setPatientID(cpatient.getPersonID());
    		userEvent.setEventParam(cpatient.getAccessReason());
    	}
    
    	if (eventType == 3)
    		updatePwdUpdateDate(cuser,resourceProxy);
    	
    	resourceProxy.insertUserEvent(userEvent);
    }

}
