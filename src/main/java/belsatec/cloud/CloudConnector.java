/*
 * Builds a Swing panel where a cloud account's email and password are entered and its key pair is
 * imported, exported or generated, and keeps those values in step with the cloud service and the
 * stored user record. setUser loads a CUser whose CPerson holds the saved cloud name, the
 * encrypted password and the keys. The working key pair (m_PublicKey, m_PrivateKey) then changes
 * through import, generation or validation. connectCloud authenticates through the shared cloud
 * services facade, then calls checkCloudKeys, which compares the working public key with the key
 * the cloud holds for that name and may generate, import or upload keys before saving them through
 * saveOrUpdateChangedCloudValues. validateCloudValues instead writes the accepted values into a
 * CUser the caller passes in, and the generate button does its cloud and database work on a
 * separate thread.
 */
package belsatec.cloud;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.rmi.RemoteException;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;

import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.res.ui.ResUI;
import belsatec.tools.UsageTrackingTools;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.RxPasswordField;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import cyrerex.RomexisLookAndFeel;

import ralradex.cloud.CloudResponseCarrier;
import ralradex.res.RxText;
import ralradex.tools.CloudTools;
import ralradex.tools.FileTools;
import ralradex.tools.HttpClientTools;
import ralradex.tools.KeysGenerator;
import ralradex.tools.Obfuscator;
import ralradex.tools.RxLogWriter;

import sellemex.iserver.ICloudServices;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.User;

public class CloudConnector 
{
	private int m_retCode = HttpClientTools.E_HTTPCLIENT_OK;	
	
	// DATA SOURCE 
	private static final int IDXU_USERNAMEONLINE = 0;
	private static final int IDXU_PASSWORDONLINE = 1;
	
	/**
	 * Length of both field arrays built in createPanel, so it must stay one above the highest
	 * IDXU_ index or the arrays will be too short.
	 */
	private static final int NUM_U_FIELDSONLINE = 2;	
	
	/**
	 * Status codes. connectCloud returns NOT_CONNECTED, CONNECTED, LOGIN_FAILED or
	 * KEYS_AND_PW_MISSING; checkCloudKeys returns NOT_CONNECTED, KEYS_MATCH, KEYS_DONT_MATCH or
	 * CANCEL; saveOrUpdateChangedCloudValues returns NOT_CONNECTED or CONNECTED.
	 */
	public final static int NOT_CONNECTED = 3; 
	public final static int CONNECTED = 5; 
	public final static int CANCEL = 6;
	public final static int LOGIN_FAILED = 7;	
	public final static int KEYS_MATCH = 8;
	public final static int KEYS_DONT_MATCH = 9;
	public final static int KEYS_AND_PW_MISSING = 10;		
	
	//Cloud services
	private CloudServicesProxyFacade m_CloudServices;
	/**
	 * Used to look up the stored user as a before-image and to write the updated CUser back.
	 */
	private IResourceProxy m_ResourceProxy;
	private IRxApplication m_App;
	//Connect object
	private CUser m_CUser = null;
	
	/**
	 * The export button stays disabled until setUserValues finds a stored public key; the generate
	 * button needs a loaded user before it acts.
	 */
	private JButton	m_importKeys;
	private JButton	m_exportKeys;
	private JButton	m_generateKeys;
	
	// DATA DESTINATION
	private String[] m_labelStringsOnlineAccount;
	/**
	 * Indexed by IDXU_USERNAMEONLINE and IDXU_PASSWORDONLINE. The password entry is an
	 * RxPasswordField, but it is read through getText like the name field.
	 */
	private JTextField[] m_entryFieldsOnlineAccount;
	/**
	 * createOnlineSubscriptionPanel creates this check box and the subscription field below
	 * disabled.
	 */
	private JCheckBox m_CheckBoxUseOtherAccount; 
	private JTextField m_InputSubscription;
	
	// GUI ROOT PANEL
	private JPanel basePanel;

	/**
	 * The working key pair starts as the stored person's keys in setUserValues and is replaced by
	 * generateCloudKeys or by a successful import. Until saveOrUpdateChangedCloudValues or
	 * validateCloudValues copies it onto a person, it can differ from what m_CUser holds.
	 */
	private String m_PublicKey;
	private String m_PrivateKey;

	/**
	 * Cap on the characters the user name field accepts; no cap is set on the password field.
	 */
	final static int FIELD_TEXT_MAX_LENGTH = 256;
	private static final String passwE = "<CLOUD_PASSWORD_KEY>";
	/**
	 * When true, setUser leaves the fields empty and createPanel shows only the title and the two
	 * inputs, so the panel just gathers credentials for compareLoginToActiveCredentials.
	 */
	private boolean m_onlyCredentialComparison;
	/**
	 * Owner of every dialog and file chooser this class opens.
	 */
	private Component m_parent;

	/**
	 * Builds the full panel, with the key management controls.
	 */
	public CloudConnector(Component parent, IRxApplication app) {
		this(parent, app, false);
	}

	/**
	 * The application must be non-null, because the proxy and facade are read from it before the
	 * panel is built.
	 */
	public CloudConnector(Component parent, IRxApplication app, boolean onlyCredentialComparison) {
		super();
		m_App = app;
		m_onlyCredentialComparison = onlyCredentialComparison;
		m_parent = parent;
		m_ResourceProxy = m_App.getResourceProxy();
		m_CloudServices = m_App.getCloudServices();
		
        createPanel();
	}
	
	public JPanel getPanel()
	{
		return basePanel;
	}
	
	/**
	 * A null user is stored but leaves the fields and working keys as they were. In
	 * credential-only mode the fields are never filled from the user.
	 */
	public void setUser( CUser user )
	{
		m_CUser = user;

        if (!m_onlyCredentialComparison)
            setUserValues();
	}

	/**
	 * Does nothing until a user has been set, so connectCloud can call it safely after changing
	 * the record.
	 */
	private void setUserValues() {
		if( m_CUser != null )
		{
            CPerson cperson = m_CUser.getCPerson();
            setUserValues(cperson);
        }
    }

    /**
     * Fills a field only when its stored value is non-empty, so a blank stored name does not erase
     * what was typed. The working keys are always replaced by the person's keys, even when those
     * are null, and the export button follows whether a public key exists.
     */
    private void setUserValues(CPerson cperson) {
        String cloudUserName= cperson.getCloudUserName();
        String cloudPassword = CloudTools.decryptCloudUserPassword(cperson.getCloudPassword());

		if( cloudUserName != null && !cloudUserName.isEmpty())
		{
			m_entryFieldsOnlineAccount[IDXU_USERNAMEONLINE].setText(cloudUserName);
		}
		if( cloudPassword != null && !cloudPassword.isEmpty())
		{
			m_entryFieldsOnlineAccount[IDXU_PASSWORDONLINE].setText(cloudPassword);
		}
		m_PublicKey = cperson.getPublicKey();
		m_PrivateKey = cperson.getPrivateKey();
		
		if(m_PublicKey != null ) {
			m_exportKeys.setEnabled(true);
		} else { 
			m_exportKeys.setEnabled(false);
		}
	}

	public int compareLoginToActiveCredentials() {
		boolean credentialsMatch = false;

		CPerson cperson = m_CUser.getCPerson();
		String cloudUserName = cperson.getCloudUserName();
		String cloudPassword = CloudTools.decryptCloudUserPassword(cperson.getCloudPassword());

		String activeUserName = getUsernameFromField();
		String activePassword= getPasswordFromField();

		if (cloudUserName != null && !cloudUserName.isEmpty() && cloudPassword != null && !cloudPassword.isEmpty() &&
				activeUserName != null && cloudUserName.equalsIgnoreCase(activeUserName) &&
				activePassword != null && cloudPassword.equals(activePassword)) {
			credentialsMatch = true;
		}

		int result = credentialsMatch ? 0 : 1;
		return result;
	}
	
	/**
	 * Compares the stored (encrypted) cloud fields of two users. A non-null new value that differs
	 * counts as a change, and so does a cleared user name. A new password or key that is null
	 * while the old one is set does not count; for example an old key "k1" and a new null key give
	 * false.
	 */
	public boolean cloudValuesChanged( CUser  oldUser, CUser  newUser)
	{
		CPerson cpersonOld = oldUser.getCPerson(); 
		CPerson cpersonNew = newUser.getCPerson(); 
		
		String newUsername = cpersonNew.getCloudUserName();
		String newPasswd = cpersonNew.getCloudPassword();
		String newPubKey = cpersonNew.getPublicKey();
		String newPrivateKey = cpersonNew.getPrivateKey();
		
		String oldUsername = cpersonOld.getCloudUserName();
		String oldPasswd = cpersonOld.getCloudPassword();
		String oldPubKey = cpersonOld.getPublicKey();
		String oldPrivateKey = cpersonOld.getPrivateKey();
		
		boolean changed = false;

		if( newUsername != null && !newUsername.equals(oldUsername))
		{
			changed = true;
		}
		
		if( newPasswd != null && !newPasswd.equals(oldPasswd))
		{
			changed = true;
		}
		if( newPubKey != null && !newPubKey.equals(oldPubKey))
		{
			changed = true;
		}
		if( newPrivateKey != null && !newPrivateKey.equals(oldPrivateKey))
		{
			changed = true;
		}
		if( newUsername == null && oldUsername != null )
		{
			changed = true;
		}

		return changed;
	}
	
	/**
	 * Trimmed; an empty field becomes null, so callers test only for null and never see "".
	 */
	private String getUsernameFromField()
	{
		String username = m_entryFieldsOnlineAccount[IDXU_USERNAMEONLINE].getText().trim();
		if(username.isEmpty()) 
		{
			username = null;
		}
		return username;
	}
	
	/**
	 * The password is trimmed too, so leading or trailing spaces can never be part of a stored
	 * cloud password.
	 */
	private String getPasswordFromField()
	{
		String passwd = m_entryFieldsOnlineAccount[IDXU_PASSWORDONLINE].getText().trim();
		if(passwd.isEmpty()) 
		{
			passwd = null;
		}
		return passwd;
	}
	
	/**
	 * The final layout is the title, then the credential input panel, and in full mode also the
	 * privacy link, the sign-up help text, the expand toggle and the hidden key-management panel.
	 */
	private void createPanel()
	{
		basePanel = PanelFactory.createEmptyPanel(1);
		
		//--------------------------------------------------------------
		// ONLINE - INPUT FIELDS 
		//-------------------------------------------------------------- 

		m_labelStringsOnlineAccount = new String[NUM_U_FIELDSONLINE];
		// Parallel arrays that are handed together to createInputPanel, label i describing field
		// i.
		m_entryFieldsOnlineAccount = new JTextField[NUM_U_FIELDSONLINE];
		
		m_labelStringsOnlineAccount[IDXU_USERNAMEONLINE]  = RxText.L_EMAIL;
		m_labelStringsOnlineAccount[IDXU_PASSWORDONLINE]  = ResBase.L_ONLINE_USERPW;
		
        // Both fields are 40 columns wide; only the name field gets the length cap.
        final RxTextField cloudUsernameField = new RxTextField(40);
        cloudUsernameField.setMaxLength(FIELD_TEXT_MAX_LENGTH);
        m_entryFieldsOnlineAccount[IDXU_USERNAMEONLINE] = cloudUsernameField;
        
        m_entryFieldsOnlineAccount[IDXU_PASSWORDONLINE] = new RxPasswordField(40);
        
		//--------------------------------------------------------------
		// ONLINE - BUTTON PANEL 
		//--------------------------------------------------------------
        
        // Description text
		boolean[] sepIdx  = { true, false };
        
		//First static text
        JTextField onlineDescr1 = new JTextField( ResBase.L_ONLINE_DESCRIPTION1 );
        onlineDescr1.setEditable(false);
        
        //Second static text
        JTextField onlineDescr2 = new JTextField( ResBase.L_ONLINE_DESCRIPTION2 );
        onlineDescr2.setEditable(false);
        
        //connect texts
        JComponent[] comps = {onlineDescr1};
        JPanel onlineDescr = PanelFactory.createVerticalComponentPanel(comps, sepIdx);	
        
        //Link to shop
        JButton onlineShopBut = new JButton( ResBase.L_ONLINE_SHOP_LINK);
        // Registers the button for usage tracking under the resource key's name; the key buttons
        // below do the same.
        UsageTrackingTools.register(onlineShopBut, "ResBase.L_ONLINE_SHOP_LINK");
        // DesktopWrapper.browse logs and swallows ordinary exceptions itself. So success stays
        // false, and the fallback message with the address appears, only when a Throwable such as
        // an Error escapes.
        onlineShopBut.addActionListener( new ActionListener()
				{

					@Override
					public void actionPerformed(ActionEvent ae) 
					{
						String url ="http://online.vendor.example";
						boolean success = false;
						try {
							DesktopWrapper dw = new DesktopWrapper();
					        dw.browse("http://online.vendor.example");
					        success = true;
						} catch ( Throwable t ) {
							RxLogWriter.LOG.error( t );
							RxLogWriter.LOG.info( "UserAdmDlg: Failed to open browser: " + t.getMessage() );
							success = false;
						}
						
						
						if( success == false ) {
							try {
								JOptionPane.showMessageDialog(
									m_parent,
									"Web link not found at" + "\n" + url );
							} catch ( Exception e ) {
								RxLogWriter.LOG.catching(e);
							}
						}
					}					
				});
        
        
        JComponent[] onlinebutts = { onlineShopBut };
        JPanel onlineShopPanel = PanelFactory.createButtonPanel(onlinebutts); 
        
        //INPUT PANEL
        JPanel onlineAccountPanel = PanelFactory.createInputPanel(m_labelStringsOnlineAccount, 
        		m_entryFieldsOnlineAccount, null);
        
		// Subscription panel
		JPanel subscription = createOnlineSubscriptionPanel();
		
		JComponent[] onlinecomponents = 
			{ 
				onlineDescr, 
				onlineShopPanel, 
				onlineAccountPanel, 
				subscription 
			};
		
		 // IMPORT KEYS
		m_importKeys = new JButton(ResBase.L_IMPORT_KEYS);
		UsageTrackingTools.register(m_importKeys, "ResBase.L_IMPORT_KEYS");
		// Import runs without checking for a loaded user, because importKeys only changes the
		// working keys and the cloud session.
		m_importKeys.addActionListener( new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent ae) 
			{
				importKeys();
			}
		});
		
		 // EXPORT KEYS
		m_exportKeys = new JButton(ResBase.L_EXPORT_KEYS);
		UsageTrackingTools.register(m_exportKeys, "ResBase.L_EXPORT_KEYS");

		// Starts disabled; setUserValues enables it once a stored public key is present.
		m_exportKeys.setEnabled( false );
		m_exportKeys.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent ae) 
			{
				exportKeys();
			}
		});
		
		 // GENERATE KEYS
		m_generateKeys = new JButton(ResBase.L_GENERATE_NEW_KEYS);
		UsageTrackingTools.register(m_generateKeys, "ResBase.L_GENERATE_NEW_KEYS");

		m_generateKeys.setEnabled( true );
		m_generateKeys.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent ae) 
			{
				// The worker thread in generateNewKeys reads and writes m_CUser's person, so
				// generation is refused with a notice until a user exists.
				if( m_CUser == null )
				{
					JOptionPane.showMessageDialog(
							m_parent,
							ResBase.MSG_NO_NEW_KEYS_UNTIL_USER_CREATED,
							ResBase.L_TALTALOR_ONLINE,
							JOptionPane.INFORMATION_MESSAGE );	
					return;
				}
				generateNewKeys();
			}
		});		
		
		//--------------------------------------------------------------------
		//-- Basic panel
		//-------------------------------------------------------------------
		basePanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );	
		
		JPanel titlePanel = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
		JLabel titleLabel = new JLabel(ResBase.L_ACCOUNT_AND_PASSWORD);
		titlePanel.add(Box.createHorizontalGlue());
		titlePanel.add(titleLabel);
		titlePanel.add(Box.createHorizontalGlue());
		
		JPanel privacyPanel = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
		JLabel privacyPolicyUrlLabel = UITools.createURLLabel( RxText.L_PRIVACY_POLICY, "http://www.vendor.example/Privacy_policy/");
		privacyPolicyUrlLabel.setAlignmentX( Component.LEFT_ALIGNMENT );
		privacyPanel.add(Box.createHorizontalGlue());
		privacyPanel.add(privacyPolicyUrlLabel);
		
		final JEditorPane helpText = new JEditorPane();
		helpText.setContentType("text/html");
		helpText.setEditable(false);

		// Applies the look-and-feel font family and size to the HTML body, so the help text
		// matches the Swing labels. The rule is added only when the pane's document is an
		// HTMLDocument, which setContentType("text/html") is expected to provide.
		String bodyRule = "body { font-family: " + RomexisLookAndFeel.getFont().getFamily() + "; " +
				"font-size: " + RomexisLookAndFeel.getFont().getSize() + "pt; }";
		if (helpText.getDocument() != null && helpText.getDocument() instanceof HTMLDocument)
			((HTMLDocument)helpText.getDocument()).getStyleSheet().addRule(bodyRule);

		helpText.setText("<html><center>"+ResBase.MSG_SIGN_UP_ONLINE+" <a href=\"https://online.vendor.example\">online.vendor.example</a>");
		helpText.setBorder(null);
		helpText.setAlignmentX( Component.LEFT_ALIGNMENT );
		
		// Any activated link opens the same fixed address; errors from opening it are ignored.
		helpText.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent e) {
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					String url = "http://online.vendor.example";
					try {
						UITools.openUrl( url );
					} catch (Exception ex){}
				}
			}
		});
		
		JPanel advancedPanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
		//Keyhandling buttons 
		
		JPanel importPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		importPanel.add(Box.createHorizontalStrut(8));
		importPanel.add(m_importKeys );
		importPanel.add(Box.createHorizontalStrut(8));
		importPanel.add(new JLabel(ResBase.MSG_IMPORT_KEYS+". "));
		
		advancedPanel.add(importPanel);
		advancedPanel.add(Box.createVerticalStrut(4));
		
		JPanel exportPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		exportPanel.add(Box.createHorizontalStrut(8));
		exportPanel.add(m_exportKeys );
		exportPanel.add(Box.createHorizontalStrut(8));
		exportPanel.add(new JLabel(ResBase.MSG_EXPORT_KEYS+". "));

		advancedPanel.add(exportPanel);
		advancedPanel.add(Box.createVerticalStrut(4));
		
		
		JPanel generatePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		generatePanel.add(Box.createHorizontalStrut(8));
		generatePanel.add(m_generateKeys );
		generatePanel.add(Box.createHorizontalStrut(8));
		generatePanel.add(new JLabel(ResBase.MSG_GENERATE_KEYS+". "));
		
		advancedPanel.add(generatePanel);
		advancedPanel.add(Box.createVerticalStrut(4));
		
		// Gives the three key buttons the same size so their description labels line up.
		LayoutTools.makeSameSize(new JComponent[] {m_importKeys, m_exportKeys, m_generateKeys}, (short) 1);

		// The key controls start collapsed; the expand button below toggles them.
		advancedPanel.setVisible( false );
		
		Icon icon = ResUI.loadImageIcon( "i_arrow_down_primary.png", true );
		
		JPanel expPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		final JButton expand = new JButton(ResImg.L_DSD_ADVANCED_OPTIONS, icon);
		expand.setHorizontalTextPosition(SwingConstants.LEADING);
		expand.putClientProperty("CYREREX_PLAIN_BUTTON", true);
		expand.setOpaque(false);
		
		expPanel.add(expand);
		// Swaps the arrow icon and the visibility, then repacks the enclosing window when it is a
		// JDialog so it grows or shrinks to fit. In any other window the size stays as it was.
		expand.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				if( advancedPanel.isVisible() )
				{
					expand.setIcon(ResUI.loadImageIcon( "i_arrow_down_primary.png", true ));
					advancedPanel.setVisible( false );
				} else {
					expand.setIcon(ResUI.loadImageIcon( "i_arrow_up_primary.png", true ));
					advancedPanel.setVisible( true );
				}

				Window parent = SwingUtilities.getWindowAncestor( basePanel );

				if( parent instanceof JDialog )
				{
					((JDialog)parent).pack();
				}
			}
		});
		
		
		//--------------------------------------------------------------------
		//-- Compile components to basic Cloud panel
		//-------------------------------------------------------------------
		basePanel.add(titlePanel);
		basePanel.add(Box.createVerticalStrut(24));
		basePanel.add( onlineAccountPanel );
        
        basePanel.add(PanelFactory.createFillerY());
        basePanel.add(PanelFactory.createFillerY());

		// In credential-only mode the help text and the key controls are never added, so they
		// cannot be reached.
		if( !m_onlyCredentialComparison ) {
            basePanel.add(privacyPanel);
            basePanel.add(Box.createVerticalStrut(24));
            basePanel.add( helpText );
            basePanel.add(Box.createVerticalStrut(8));
            basePanel.add(expPanel);

            basePanel.add(Box.createVerticalStrut(8));

            basePanel.add(advancedPanel);
            basePanel.add(Box.createVerticalStrut(24));
        }
	}
	
	/**
	 * When importing, a TXT filter is applied and the flags ask for files; export passes no filter
	 * with the export flag set. The absolute path of the first selected file is returned, or null
	 * when the chooser gives nothing back.
	 */
	protected String browseFile( String header, boolean export )
	{
		RxFileFilter filter = null;
		String selectedPath = null;
		
		if( !export ) {

			filter = new RxFileFilter();
			filter.addExtension("TXT");
			filter.setDescription("Text file");
		}
		
        File[] files = UITools.openFileChooser( m_parent, filter, null, header, null, false, !export, false, export, false );
  
        if( files != null )
        {
        	File file = files[ 0 ];
        	if( file != null )
        	{
        		selectedPath = file.getAbsolutePath();
        	}
        }
        
        return selectedPath;
	}

	
	/**
	 * A titled group with a check box above a row of label, subscription field and verify button,
	 * all created disabled.
	 */
	private JPanel createOnlineSubscriptionPanel()
	{
		Action CBaction = new AbstractAction( ResBase.L_ONLINE_CB_OTHER_ACC ) {
			public void actionPerformed(ActionEvent e) {
				AbstractButton button = (AbstractButton)e.getSource();
				boolean selected = button.isSelected();
				if( !selected )
				{
				}
			}		};
		
		m_CheckBoxUseOtherAccount = new JCheckBox(CBaction);
		m_CheckBoxUseOtherAccount.setEnabled(false);
		
		
		Action butAction = new AbstractAction( ResBase.L_ONLINE_VERIFY ) {
			public void actionPerformed(ActionEvent e) {
				AbstractButton button = (AbstractButton)e.getSource();
				boolean selected = button.isSelected();
				if( !selected )
				{
				}
			}		};
		
		JButton butVerify = new JButton(butAction);
		butVerify.setEnabled(false);		
		
		m_CheckBoxUseOtherAccount.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_CheckBoxUseOtherAccount.setAlignmentY(Component.TOP_ALIGNMENT);
		
		m_InputSubscription  = new JTextField(40);	
		m_InputSubscription.setEnabled(false);
		
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		
		panel.setBorder(
				BorderFactory.createTitledBorder(
						ResBase.L_ONLINE_SUBSCRIPTION_GB));

		
		JPanel cpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		
		cpanel.add(PanelFactory.createFillerX());
		cpanel.add(PanelFactory.createFillerX());
		cpanel.add(new JLabel(ResBase.L_ONLINE_SUBSCR_USER));
		cpanel.add(m_InputSubscription);
		cpanel.add(butVerify);

		panel.add(m_CheckBoxUseOtherAccount);
		panel.add(cpanel);
		
		return panel;
	}
	
	/**
	 * Writes the stored person's keys, not the working pair, to "<chosen dir>/" plus a fixed
	 * prefix, the name field and ".txt". With an empty name field the name ends in "_null.txt".
	 * Returns false with no user or when writing fails, and true otherwise, including a cancelled
	 * chooser or a missing private key.
	 */
	private boolean exportKeys()
	{
		if( m_CUser == null)
		{
			return false;
		}
		
		String outputPath = browseFile(ResBase.L_EXPORT_KEYS, true );
		
		RxLogWriter.LOG.debug("KEY output "+outputPath);
		
		String prvKey = m_CUser.getCPerson().getPrivateKey();
		String pubKey = m_CUser.getCPerson().getPublicKey();
		
		if( prvKey != null && outputPath != null )
		{

			File file = new File(
					outputPath + FileTools.getFileSeparator()
					+ "Romexis_cloud_keychain_" + getUsernameFromField() + ".txt");
			
			File parentDir = file.getParentFile();

			// The chosen path is the parent directory itself; it is created when missing so the
			// stream can open the file.
			if( !( parentDir.exists() && parentDir.isDirectory() ) )
			{
				parentDir.mkdirs();
			}


			try {
				OutputStream out = new FileOutputStream(file); 
				out = new Obfuscator.Crypt(out);

				out.write(pubKey.getBytes()); 
				out.write(":".getBytes()); 
				out.write(prvKey.getBytes());
				out.flush();
				out.close();

				JOptionPane.showMessageDialog(
						m_parent,
						ResBase.L_KEY_EXPORTED_TO + ":\n" + file.getAbsolutePath(),
						ResBase.L_TALTALOR_ONLINE,
						JOptionPane.INFORMATION_MESSAGE );
			} catch ( Exception e ) {

				JOptionPane.showMessageDialog(
						m_parent,
						ResBase.E_KEY_EXPORT_FAILED,
						ResBase.L_TALTALOR_ONLINE,
						JOptionPane.ERROR_MESSAGE );

				RxLogWriter.LOG.error( e );
				return false;
			}

		}
		return true;
	}

	/**
	 * Reads a file written by exportKeys, authenticates with the typed credentials and the file's
	 * keys, and adopts the keys only when the cloud answers HTTP 200. The stored person is not
	 * changed here; callers save afterwards. A file must split into exactly two parts: "pub:"
	 * splits to one part because split drops trailing empty strings, and is rejected as invalid.
	 */
	private void importKeys()
	{
		String inputPath = browseFile(ResBase.L_IMPORT_KEYS, false );

		if( inputPath == null )
		{
			return;
		}

		try {
			byte[] stlBytes = Obfuscator.getCryptedFileAsByteArray(inputPath);
			String s = new String(stlBytes);

			String res[] = s.split(":");

			if( res.length == 2 ) 
			{

				String cloudUserName = getUsernameFromField();
				String cloudPassword = getPasswordFromField();

				String publicKey = res[0];
				String privateKey = res[1];

				ICloudServices cloudService = m_CloudServices.getAuthenticatedCloudServices(cloudUserName,
						cloudPassword, privateKey, publicKey);

				CloudResponseCarrier cloudResponse = null;

				try {
					cloudResponse = cloudService.getAuthenticationResponse();
				} catch (Exception e1) {
					RxLogWriter.LOG.error(e1);
				}

				// 0 stands for no response. That leads to cloudAuthentFailed(null), which shows
				// nothing, so a failed call ends silently apart from the log.
				int retCode = 0;
				if (cloudResponse != null){
					retCode = cloudResponse.getHttpStatusCode();
				}

				if (retCode == 200) {
					m_PublicKey = res[0];
					m_PrivateKey = res[1];
					setKeysToCloudServices(cloudService);
					JOptionPane.showMessageDialog(
							m_parent,
							ResBase.L_KEY_IMPORTED,
							ResBase.L_TALTALOR_ONLINE,
							JOptionPane.INFORMATION_MESSAGE );
				} else {
					cloudAuthentFailed(cloudResponse);
				}

			} else {
				JOptionPane.showMessageDialog(
						m_parent,
						ResBase.L_INVALID_KEY + ".",
						ResBase.L_TALTALOR_ONLINE,
						JOptionPane.ERROR_MESSAGE );
			}

		} catch ( Exception e )
		{
			JOptionPane.showMessageDialog(
					m_parent,
					ResBase.L_KEY_IMPORT_FAILED + ".",
					ResBase.L_TALTALOR_ONLINE,
					JOptionPane.ERROR_MESSAGE );

			RxLogWriter.LOG.catching(e);
		}

	}

	/**
	 * Sets the private key before the public key, then refreshes the cloud cases. Any failure is
	 * only logged, so the caller's success message still appears.
	 */
	protected void setKeysToCloudServices(ICloudServices cloudService) {
		try {
			cloudService.setPrivKey(m_PrivateKey);
			cloudService.setPubKey(m_PublicKey);
			cloudService.updateCloudCases();
		} catch (RemoteException e) {
			RxLogWriter.LOG.catching(e);
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}
	}

	/**
	 * OK_OPTION is 0, the first option ("generate"), so only that choice starts the worker. It
	 * authenticates with the typed credentials and the person's stored keys, generates a new pair,
	 * uploads the public key, and only on HTTP 200 copies the pair onto the person and saves the
	 * record.
	 */
	private void generateNewKeys() {
		int ret = generateNewPrivateKeyBtnAction(true);

		if (ret == JOptionPane.OK_OPTION) {
			Thread generateKeysThread = new Thread(new Runnable() {

				@Override
				public void run() {

					CPerson cperson = m_CUser.getCPerson();
					String cloudUserName = getUsernameFromField();
					String cloudPassword = getPasswordFromField();

					ICloudServices cloudService = m_CloudServices.getAuthenticatedCloudServices(cloudUserName,
							cloudPassword, cperson.getPrivateKey(), cperson.getPublicKey());

					CloudResponseCarrier cloudResponse = null;
					try {
						cloudResponse = cloudService.getAuthenticationResponse();
					} catch (Exception e1) {
						RxLogWriter.LOG.error(e1);
					}
					int retCode = 0;
					if (cloudResponse != null) {
						retCode = cloudResponse.getHttpStatusCode();
					}
					if (retCode == 200) {
						String oldPubKey = m_PublicKey;
						// generateCloudKeys replaces both working keys, so reading m_PrivateKey
						// right after it gives the new private key. The working pair is replaced
						// even if the upload below fails.
						String newPubKey = generateCloudKeys(null);
						String newPrivateKey = m_PrivateKey;

						boolean update = false;
						int retCodeSetPublicKey = 0;
						try {
							retCodeSetPublicKey = cloudService.setUsersPublicKey(newPubKey, cloudUserName);
						} catch (Exception e) {
							RxLogWriter.LOG.catching(e);
						}
						if (retCodeSetPublicKey != 200) {
							JOptionPane.showMessageDialog(
									m_parent,
									ResBase.L_FAILED_STORE_USERS_KEYS_TO_CLOUD
											+ "." + "\n"
											+ ResBase.L_CONNECTION_FAILED + ".",
									ResBase.L_TALTALOR_ONLINE,
									JOptionPane.WARNING_MESSAGE);
						} else {
							m_PublicKey = newPubKey;
							update = true;
						}

						if (update) {
							if (m_PublicKey != null
									&& !m_PublicKey.equals(oldPubKey)) {
								m_CUser.getCPerson().setPublicKey(m_PublicKey);
								m_CUser.getCPerson()
										.setPrivateKey(newPrivateKey);

								// When the edited account is the application's current user, that
								// user's person gets the same keys so the running session sees
								// them without reloading.
								if (m_CUser.getPersonID() == m_App
										.getCurrentUser().getPersonID()) {
									m_App.getCurrentUser().getCPerson()
											.setPublicKey(m_PublicKey);
									m_App.getCurrentUser().getCPerson()
											.setPrivateKey(newPrivateKey);
								}
								try {
									cloudService.setPrivKey(newPrivateKey);
									cloudService.setPubKey(m_PublicKey);
									cloudService.updateCloudCases();
								} catch (Exception e) {
									RxLogWriter.LOG.catching(e);
								}
							}

							// Looks up the stored user by login name so updateUser receives the
							// before-image alongside the changed m_CUser.
							User quser = new User();
							quser.setUsername(m_CUser.getUser().getUsername());
							try {

								User saved_user = m_ResourceProxy.getUser(quser);
								CUser oldUser = m_ResourceProxy.getCUser(saved_user);

								m_ResourceProxy.updateUser(oldUser, m_CUser);

								JOptionPane
										.showMessageDialog(
												m_parent,
												ResBase.L_KEYS_GENERATED,
												ResBase.L_TALTALOR_ONLINE,
												JOptionPane.INFORMATION_MESSAGE);

							} catch (Exception ex) {
								JOptionPane.showMessageDialog(
										m_parent,
										ResBase.L_FAILED_STORE_USERS_KEYS_TO_DB
												+ "." + "\n"
												+ ResBase.L_CONNECTION_FAILED
												+ ".",
										ResBase.L_TALTALOR_ONLINE,
										JOptionPane.ERROR_MESSAGE);
							}
						}

					} else {
						cloudAuthentFailed(cloudResponse);
					}
				}
			});

			generateKeysThread.start();
		}
	}

	/**
	 * Decides which cloud values newUser receives and returns whether saving may go on. With a
	 * name typed, the password is required and the credentials are checked against the cloud with
	 * the working keys. HTTP 200 reconciles the local and cloud public keys, 401 refuses, and any
	 * other result either keeps the old values or asks the user. Without a name no cloud call is
	 * made and the result is always true.
	 */
	public boolean validateCloudValues(CUser newUser)
	{
		String cloudUsername = getUsernameFromField();	
		String cloudPassword = getPasswordFromField();
		String oldCloudUsername = null;
		String oldCloudPasswd = null;
		String oldPubKey = null;
		String oldPrivateKey= null;
		if( m_CUser != null )
		{
			CPerson cperson = m_CUser.getCPerson();
			oldCloudUsername= cperson.getCloudUserName();
			oldCloudPasswd = cperson.getCloudPassword();
			oldPubKey = cperson.getPublicKey();
			oldPrivateKey = cperson.getPrivateKey();
		}
		
		// newUser must be non-null; its person is the only object the accepted values are written
		// to, apart from the working keys.
		CPerson newPerson = newUser.getCPerson();

		boolean valid = false;


		//------------------------------------------------------------------------
		// Appears to have username
		//-------------------------------------------------------------------------
		if( cloudUsername != null && !cloudUsername.isEmpty())	
		{	
			// Password validation
			if( cloudPassword == null )
			{
				JOptionPane.showMessageDialog(
						m_parent,
						ResBase.L_PW_FOR_CLOUD_IS_MISSING + ".",
						ResBase.L_TALTALOR_ONLINE,
						JOptionPane.ERROR_MESSAGE );
				
			}else {
				
				
				// Login with new credentials
				ICloudServices cloudService  = null;
				if( cloudUsername != null && !cloudUsername.isEmpty() &&
						cloudPassword != null && !cloudPassword.isEmpty() )
					if (m_CloudServices != null) {
						cloudService = m_CloudServices.getAuthenticatedCloudServices(cloudUsername, cloudPassword,
								m_PrivateKey, m_PublicKey);
					}
				CloudResponseCarrier response = null;
				try {
					if (cloudService != null) {
						response = cloudService.getAuthenticationResponse();
					}
				} catch (Exception e) {
					RxLogWriter.LOG.catching(e);
				}
				
				// 0 marks a missing response or a failed call and is handled like any other
				// non-200, non-401 code.
				int retCode = (response != null) ? response.getHttpStatusCode() : 0;
				
				if( cloudService != null && retCode == 200 )
				{
					int retCodePublicKeySetting = 0;
					String cryptedPwd = CloudTools.encryptCloudUserPassword(cloudPassword);

					// When encryption fails, the previous name, password and keys are written back
					// and saving is still allowed.
					if( cryptedPwd == null ) {
						//Password encryption failed
						// Use old values
						newPerson.setPublicKey(oldPubKey);
						newPerson.setPrivateKey(oldPrivateKey);
						newPerson.setCloudUserName(oldCloudUsername);
						newPerson.setCloudPassword(oldCloudPasswd);
						return true;
					} 
					
					String pubKeyC = null;
					try {
						pubKeyC = cloudService.getUsersPublicKey( cloudUsername );
					} catch (Exception ex) {
						RxLogWriter.LOG.info("Failed to fetch current public key: " + ex.getMessage());
						
						// Keep the old values
						newPerson.setPublicKey(oldPubKey);
						newPerson.setPrivateKey(oldPrivateKey);
						newPerson.setCloudUserName(oldCloudUsername);
						newPerson.setCloudPassword(oldCloudPasswd);
						return true;
					}
					
					// An empty key from the cloud is treated as no key, so the branches below test
					// only null.
					if(pubKeyC != null && pubKeyC.isEmpty() ) {
						pubKeyC = null;
					}
					
					// With no working keys and no key in the cloud, a pair is generated straight
					// into newUser and uploaded. The upload's return code is not checked before
					// accepting. If the cloud already has a key, the message's answer is not read
					// and valid stays false.
					if( m_PublicKey == null ) //no keys for new login
					{
						
						
						if( pubKeyC == null ) {
							//generate keys for new login
	
							m_PublicKey  = generateCloudKeys(newUser);
							
							newPerson.setPublicKey(m_PublicKey);
							newPerson.setPrivateKey(m_PrivateKey);
							newPerson.setCloudUserName(cloudUsername);
							newPerson.setCloudPassword(cryptedPwd);

							// Store key to cloud
							try {
								retCodePublicKeySetting = cloudService.setUsersPublicKey(m_PublicKey, cloudUsername);
							} catch (Exception e) {
								RxLogWriter.LOG.catching(e);
							}
							valid = true;
						} else {
							JOptionPane.showConfirmDialog(m_parent, ResBase.L_CLOUD_KEYS_ALREADY_MAPPED_TO_ANOTHER+"." + "\n" 
									+ ResBase.L_IMPORT_KEY_FOR_THIS_ACCOUNT,
									ResBase.L_TALTALOR_ONLINE,
									JOptionPane.YES_NO_OPTION,
									JOptionPane.ERROR_MESSAGE);
						}
						
					} else { // Keys exists
						// With local keys but none in the cloud, the local public key is uploaded
						// and the typed credentials are accepted.
						if( pubKeyC == null ) {
							newPerson.setPublicKey(m_PublicKey);
							newPerson.setPrivateKey(m_PrivateKey);
							newPerson.setCloudUserName(cloudUsername);
							newPerson.setCloudPassword(cryptedPwd);
							// Store key to cloud
							try {
								retCodePublicKeySetting = cloudService.setUsersPublicKey(m_PublicKey, cloudUsername);
							} catch (Exception e) {
								RxLogWriter.LOG.catching(e);
							}
							valid = true;
						} else {
							//Compare keys from cloud to keys in UI
							if(!m_PublicKey.equals(pubKeyC))
							{
								// The choice is YES=import (0), NO=generate (1) or CANCEL=ignore
								// (2). Ignore accepts but keeps the old values. Generate applies
								// the new pair and credentials only when the upload returns 200,
								// otherwise it restores the old ones with valid false. Import or a
								// closed dialog leaves newPerson untouched and valid false.
								int res = openKeyConflictOptions(true);
								if( res == JOptionPane.CANCEL_OPTION ) { //ignore
									valid = true;
									
									newPerson.setCloudUserName(oldCloudUsername);
									newPerson.setCloudPassword(oldCloudPasswd);
									newPerson.setPublicKey(oldPubKey);
									newPerson.setPrivateKey(oldPrivateKey);
									
								} else if(  res == JOptionPane.NO_OPTION ) {//generate new keys
									m_PublicKey  = generateCloudKeys(newUser);
									
									// Store key to cloud
									try {
										retCodePublicKeySetting = cloudService.setUsersPublicKey(m_PublicKey, cloudUsername);
									} catch (Exception e) {
										RxLogWriter.LOG.catching(e);
									}
									if( retCodePublicKeySetting == 200 ) {
										newPerson.setPublicKey(m_PublicKey);
										newPerson.setPrivateKey(m_PrivateKey);
										newPerson.setCloudUserName(cloudUsername);
										newPerson.setCloudPassword(cryptedPwd);
										valid = true;
									} else {
										newPerson.setCloudUserName(oldCloudUsername);
										newPerson.setCloudPassword(oldCloudPasswd);
										newPerson.setPublicKey(oldPubKey);
										newPerson.setPrivateKey(oldPrivateKey);
									}

								}
							} else {
								// The local and cloud public keys agree, so the typed name, the
								// encrypted password and the working keys are accepted.
								newPerson.setCloudUserName(cloudUsername);
								newPerson.setCloudPassword(cryptedPwd);
								newPerson.setPublicKey(m_PublicKey);
								newPerson.setPrivateKey(m_PrivateKey);
								valid = true;
							}
						}
					}

				} else if (retCode == 401){
					JOptionPane.showMessageDialog(
							m_parent,
							ResBase.L_USERNAME_OR_PW_FOR_CLOUD_IS_INCORRECT + ".",
							ResBase.L_TALTALOR_ONLINE,
							JOptionPane.ERROR_MESSAGE);
				} else {
					// Any other result gets an error dialog; a null response gives none. Saving is
					// still allowed when encryption fails, or when the encrypted password text and
					// the name equal the stored ones, in both cases with the old values kept.
					cloudAuthentFailed(response);
					
					String cryptedPwd = CloudTools.encryptCloudUserPassword(cloudPassword);
					
					//Check encryption worked
					if( cryptedPwd == null ) {
						// Use old values
						
						newPerson.setCloudUserName(oldCloudUsername);
						newPerson.setCloudPassword(oldCloudPasswd);
						newPerson.setPublicKey(oldPubKey);
						newPerson.setPrivateKey(oldPrivateKey);
						valid = true;
						
					} else if( cryptedPwd.equals(oldCloudPasswd) &&
						cloudUsername.equals(oldCloudUsername)) {
						newPerson.setCloudUserName(oldCloudUsername);
						newPerson.setCloudPassword(oldCloudPasswd);
						newPerson.setPublicKey(oldPubKey);
						newPerson.setPrivateKey(oldPrivateKey);
						valid = true;
					} else {
						//cloud connection failed - ask user if credentials are correct (only if no old user connected to cloud

						if(oldCloudUsername == null ) {
							int res = JOptionPane.showConfirmDialog(m_parent, ResBase.L_CANNOT_VALIDATE_CLOUD_LOGIN_CREDENTIALS + ".\n" 
								+ ResBase.L_DO_YOU_WANT_TO_SAVE_KEYS_ANYWAY,
								ResBase.L_TALTALOR_ONLINE,
								JOptionPane.YES_NO_OPTION,
								JOptionPane.WARNING_MESSAGE);

							if( res == JOptionPane.YES_OPTION ) {
								newPerson.setPublicKey(m_PublicKey);
								newPerson.setPrivateKey(m_PrivateKey);
								newPerson.setCloudUserName(cloudUsername);
								newPerson.setCloudPassword(cryptedPwd);
								valid = true;
							}
						}
					}
				}
			}
			
			// After acceptance for the same person as m_CUser, with a saved ID and a cloud name,
			// the fields and working keys are reloaded from newPerson. The shared facade is then
			// re-authenticated with the decrypted password. m_CUser must be set when this runs.
			if( valid && newPerson.getPersonID() > 0 && newUser.getPersonID() == m_CUser.getPersonID()
					&& newPerson.getCloudUserName() != null && !newPerson.getCloudUserName().isEmpty()) {
				RxLogWriter.LOG.debug("Updated current user, changing CS instance by cloud user...");
				setUserValues(newPerson);
                String cloudPasswordDec = CloudTools.decryptCloudUserPassword(newPerson.getCloudPassword());
				m_CloudServices.setAuthenticated(newPerson.getCloudUserName(), cloudPasswordDec,
						newPerson.getPrivateKey(), newPerson.getPublicKey() );
			}
		} else {
			// Not new cloud user - don't check anything.
			if( cloudPassword != null && !cloudPassword.isEmpty() ) {
				newPerson.setCloudUserName(oldCloudUsername);
				newPerson.setCloudPassword(oldCloudPasswd);
				newPerson.setPublicKey(oldPubKey);
				newPerson.setPrivateKey(oldPrivateKey);			
			} else {
				newPerson.setCloudUserName(cloudUsername);
				newPerson.setCloudPassword(cloudPassword);
			}
			valid = true;
		}
		return valid;
	}

	/**
	 * Returns 0 for import, 1 for generate, 2 for ignore, or CLOSED_OPTION (-1); ignore is
	 * preselected. When doubleCheck is set, choosing generate asks for confirmation, and an
	 * explicit No there shows the whole choice again. Closing that confirmation keeps generate.
	 */
	private int openKeyConflictOptions(boolean doubleCheck)
	{
		Object[] options = new Object[] { ResBase.L_IMPORT_NEW_KEY, ResBase.L_GENERATE_NEW_KEYS, ResBase.L_IGNORE };

		int res = JOptionPane.showOptionDialog(m_parent, ResBase.L_CLOUD_PUB_KEY_DOES_NOT_CORRESPOND_GIVEN_PRIVATE_KEY+".\n\n" 
				+ ResBase.L_DO_YOU_WANT_TO_IMPORT_NEW_KEY + "\n"
				+ ResBase.L_GENERATE_NEW_KEY_DATA_WILL_BE_LOST + "\n"
				+ ResBase.L_IGNORE_FOR_NOW  + "\n",
				ResBase.L_TALTALOR_ONLINE,
				JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.WARNING_MESSAGE,
				null, options, options[2]);

		if(res == JOptionPane.NO_OPTION && doubleCheck )
		{
			int resdbl = JOptionPane.showConfirmDialog(m_parent, ResBase.L_ARE_YOU_SURE_AFTER_THIS_OLD_CLOUD_PACKAGES_CANNOT_BE_OPENED,
					ResBase.L_TALTALOR_ONLINE,
					JOptionPane.YES_NO_OPTION,
					JOptionPane.INFORMATION_MESSAGE);
			if( resdbl == JOptionPane.NO_OPTION ) {
				res = openKeyConflictOptions(true); 
			}
		}
		return res;		
	}

	/**
	 * Options are 0=generate and 1=cancel, with cancel preselected. OK_OPTION equals 0, so
	 * generate triggers the confirmation, and an explicit No re-asks from the start. Closing the
	 * confirmation keeps 0, and a closed main dialog returns -1.
	 */
	private int generateNewPrivateKeyBtnAction(boolean doubleCheck)
	{
		Object[] options = new Object[] { ResBase.L_GENERATE_NEW_KEYS, ResBase.L_CANCEL };

		int res = JOptionPane.showOptionDialog(m_parent, ResBase.L_YOU_ARE_ABOUT_TO_GENERATE_NEW_KEYS_FOR_CLOUD+".\n" 
				+ ResBase.L_ARE_YOU_SURE_YOU_WANT_GENERATE_DATA_WILL_BE_LOST + "\n"
				+ ResBase.L_YOU_CAN_STILL_CANCEL_PROCESS_AT_THIS_POINT +".\n",
				ResBase.L_TALTALOR_ONLINE,
				JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.WARNING_MESSAGE,
				null, options, options[1]);

		if(res == JOptionPane.OK_OPTION && doubleCheck )
		{
			int resdbl = JOptionPane.showConfirmDialog(m_parent, ResBase.L_ARE_YOU_SURE_AFTER_THIS_OLD_CLOUD_PACKAGES_CANNOT_BE_OPENED,
					ResBase.L_TALTALOR_ONLINE,
					JOptionPane.YES_NO_OPTION,
					JOptionPane.INFORMATION_MESSAGE);
			if( resdbl == JOptionPane.NO_OPTION ) {
				res = generateNewPrivateKeyBtnAction(true);
			}
		}
		return res;
	}

	/**
	 * Without a user the result is NOT_CONNECTED. With both fields filled, the shared facade
	 * authenticates with the stored keys. HTTP 200 leads to checkCloudKeys, and only KEYS_MATCH
	 * becomes CONNECTED while every other key result, including CANCEL, becomes LOGIN_FAILED. 401
	 * gives LOGIN_FAILED, and other codes stay NOT_CONNECTED.
	 */
	public int connectCloud(boolean showLoginDlg)
	{
		int returnVal = NOT_CONNECTED;
		if( m_CUser != null )
		{
			CPerson person = m_CUser.getCPerson();
			String cloudUsername = getUsernameFromField();
			String cloudPassword = getPasswordFromField();
			
			int retCodeAuthentication = 0;
			
			CloudResponseCarrier cloudResponse = null;
			
			if( ( cloudUsername != null && cloudPassword != null ) )
			{
				cloudResponse = m_CloudServices.setAuthenticated(
						cloudUsername,
						cloudPassword,
						person.getPrivateKey(),
						person.getPublicKey() );
				
				if( cloudResponse != null ) {
					retCodeAuthentication = cloudResponse.getHttpStatusCode();
				}
				
				if( retCodeAuthentication == 200 )
				{
					int keyCheckReturnVal = checkCloudKeys(showLoginDlg);
							
					if( keyCheckReturnVal == KEYS_MATCH )
					{
						returnVal = CONNECTED; 
					} else {
						returnVal = LOGIN_FAILED;						
					}
				} else {
					if( retCodeAuthentication == 401 ) {
						returnVal = LOGIN_FAILED;
					}
					
					
					if( showLoginDlg ) 
					{
						cloudAuthentFailed(cloudResponse);
					} else {
						// Builds the log suffix from the response, for example "Not Found (404)",
						// or "unknown" when there was no response.
						String msgExt = (cloudResponse != null) ?   cloudResponse.getHttpStatusMessage() + 
								" (" + cloudResponse.getHttpStatusCode() +")"  : "unknown";
						RxLogWriter.LOG.info("Cloud connecting error. Error " + msgExt);
					}
				}
				
				// Reloads the fields and working keys from the stored person. Keys that
				// checkCloudKeys did not save are dropped here, and keys it did save are picked
				// up.
				setUserValues();					

			} else if( cloudUsername == null && cloudPassword == null ) {
				// No username and no password
				returnVal = KEYS_AND_PW_MISSING;
				
				RxLogWriter.LOG.info("Cloud connection abort. Missing username and pw");
				
			} else { //one of username or password is missing - pass error message to user
				
				returnVal = LOGIN_FAILED;
				if( showLoginDlg ) 
				{
					// A single missing field is reported with the wrong-credentials message by
					// reusing code 401.
					cloudAuthentFailed(401);
				} else {
					RxLogWriter.LOG.info("Cloud connecting error. Missing username or pw");
				}
				setUserValues();			
			} 
			
		}
		
		return returnVal;
	}
	
	/**
	 * Reads the cloud's key for the typed name through the shared facade; the password read has no
	 * effect. Without dialogs, KEYS_MATCH comes only when the working key equals both the cloud
	 * key and the stored key, and nothing is generated or uploaded. With dialogs, missing or
	 * conflicting keys are resolved by generating, importing or uploading, and a successful upload
	 * is saved to the record.
	 */
	public int checkCloudKeys(boolean showLoginDlg)
	{
		
		if( m_CUser == null )
		{
			return NOT_CONNECTED;
		}
		
		int returnVal = KEYS_DONT_MATCH;

		
		CPerson person = m_CUser.getCPerson();
		String cloudUsername = getUsernameFromField();
		getPasswordFromField();
		
		// The stored key, which can differ from the working key after an import or generation that
		// was not yet saved.
		String oldPubKey = person.getPublicKey();
		
		boolean cloudUpdate = false;
		
		String pubKeyC = null;
		try {
			pubKeyC = m_CloudServices.getUsersPublicKey( cloudUsername );
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e); 
		}
		
		if( m_PublicKey == null ) 
		{
			if( showLoginDlg ) {
				// An empty string from the cloud is not normalised here, so it counts as an
				// existing key.
				if( pubKeyC == null )
				{
					// generate keys for clean account and set to ui
					m_PublicKey = generateCloudKeys(null);
					cloudUpdate = true;
				} else {
					// YES_OPTION equals OK_OPTION (0), so a Yes imports the keys; only keys taken
					// by the import give KEYS_MATCH. A closed dialog keeps KEYS_DONT_MATCH.
					int res = JOptionPane.showConfirmDialog(m_parent, ResBase.L_CLOUD_KEYS_ALREADY_MAPPED_TO_ANOTHER+".\n" 
							+ ResBase.L_DO_YOU_WANT_TO_IMPORT_KEY_THIS_ACCOUNT,
							ResBase.L_TALTALOR_ONLINE,
							JOptionPane.YES_NO_OPTION,
							JOptionPane.ERROR_MESSAGE);

					// No ends the check as CANCEL, which connectCloud reports as LOGIN_FAILED.
					if( res == JOptionPane.NO_OPTION ) {
						returnVal = CANCEL;

					} else if( res == JOptionPane.OK_OPTION ) {
						// Import keys
						importKeys();
						// The working keys were null before the import and importKeys sets them
						// only on acceptance, so non-null here means the import succeeded.
						if( m_PublicKey != null ) {
							saveOrUpdateChangedCloudValues();
							returnVal = KEYS_MATCH;
						}
					}
				}
			} else {
				//Keys not match
				returnVal = KEYS_DONT_MATCH;
			}
		} else { 
			if( pubKeyC == null )
			{
				//no keys in cloud -- add new keys
				cloudUpdate = true;
			} else {
				
				
				// A local key that differs from the cloud's key needs a user decision; without
				// dialogs it simply reports no match.
				if(!m_PublicKey.equals(pubKeyC))
				{
					if( showLoginDlg ) {
						// 1. IMPORT 2. GENERATE 3. IGNORE
						int res = openKeyConflictOptions(true);

						if( res == JOptionPane.CANCEL_OPTION ) { //ignore

							returnVal = CANCEL;

						} else if(  res == JOptionPane.NO_OPTION ) {//generate keys
							m_PublicKey = generateCloudKeys(null);
							cloudUpdate = true;
						} else if( res == JOptionPane.OK_OPTION ) {
							// Import keys
							importKeys();
							// importKeys replaces the working keys only after the cloud accepts
							// them. The save then stores whatever working keys are held; they
							// match only when the account's keys were taken.
							saveOrUpdateChangedCloudValues();
							if( m_PublicKey.equals(pubKeyC) ) {
								returnVal = KEYS_MATCH;
							}
						}
					} else {
						returnVal = KEYS_DONT_MATCH;
					}
				} else if (oldPubKey != null && oldPubKey.equals(m_PublicKey) ) 
				{
					returnVal = KEYS_MATCH;
				} else {
					//local keys ok but update keys to cloud
					cloudUpdate = true;
				}
			}
		}
		
		// An upload returning 200 saves the working values to the record and reports KEYS_MATCH.
		// Any other code shows a warning and keeps KEYS_DONT_MATCH, which is the only value set on
		// paths that request an upload.
		if( cloudUpdate ) {
			if (showLoginDlg) {
				int retCodePublicKey = 0;

				// Store key to cloud
				try {
					retCodePublicKey = m_CloudServices.setUsersPublicKey(m_PublicKey, cloudUsername);
				} catch (Exception e) {
					RxLogWriter.LOG.catching(e);
				}

				if (retCodePublicKey != 200) {
					JOptionPane
							.showMessageDialog(
									m_parent,
									ResBase.L_FAILED_STORE_USERS_KEYS_TO_CLOUD
											+ "." + "\n"
											+ ResBase.L_CONNECTION_FAILED + ".",
									ResBase.L_TALTALOR_ONLINE,
									JOptionPane.WARNING_MESSAGE);
				} else {
					saveOrUpdateChangedCloudValues();
					returnVal = KEYS_MATCH;
				}
			} else {
				returnVal = KEYS_DONT_MATCH;
			}
		}
		return returnVal;
	}

	/**
	 * Copies the field values and working keys onto m_CUser's person where they differ, and writes
	 * the record only when something changed. Returns CONNECTED only after a successful write; no
	 * user, no change or a failed write give NOT_CONNECTED.
	 */
	public int saveOrUpdateChangedCloudValues()
	{
		int returnVal = NOT_CONNECTED;
		
		String newCloudUsername = getUsernameFromField();
		String newCloudPassword = getPasswordFromField();
		String newPubKey = m_PublicKey;
		String newPrivateKey = m_PrivateKey;
		
		if( m_CUser != null )
		{
			CPerson person = m_CUser.getCPerson();
			String oldUsername = person.getCloudUserName();
			String oldPassword = person.getCloudPassword();
			String oldPubKey = person.getPublicKey();
			boolean update = false;
			
			String cryptedPwd = CloudTools.encryptCloudUserPassword(newCloudPassword);
			
			if( newCloudUsername != null && !newCloudUsername.equals( oldUsername ) ) 
			{
				m_CUser.getCPerson().setCloudUserName(newCloudUsername);
				update = true;
			}
			
			if( newCloudPassword != null && !newCloudPassword.equals(oldPassword) ) 
			{
				m_CUser.getCPerson().setCloudPassword(cryptedPwd);
				update = true;
			}
			
			// Two empty fields clear the stored name and password, using the values derived from
			// the empty fields.
			if( newCloudUsername == null && newCloudPassword == null )
			{
				m_CUser.getCPerson().setCloudUserName(newCloudUsername);
				m_CUser.getCPerson().setCloudPassword(cryptedPwd);
				update = true;
			}
			
			
			// The keys are written as a pair and only when the public key changed, so a null
			// working key never clears the stored keys.
			if( newPubKey != null && !newPubKey.equals(oldPubKey))
			{
				m_CUser.getCPerson().setPublicKey(newPubKey);
				m_CUser.getCPerson().setPrivateKey(newPrivateKey);
				update = true;
			}
			
			if( update ) {
				
				// Fetches the stored before-image by login name, as the generate worker does, so
				// updateUser sees both versions.
				User quser = new User();
				quser.setUsername( m_CUser.getUser().getUsername() );
				try {

					User saved_user = m_ResourceProxy.getUser( quser );
					CUser oldUser = m_ResourceProxy.getCUser( saved_user );

					m_ResourceProxy.updateUser( oldUser, m_CUser );
					returnVal = CONNECTED;
				} catch ( Exception ex ) {
					JOptionPane.showMessageDialog(
							m_parent,
							ResBase.L_FAILED_STORE_USERS_KEYS_TO_DB
							+ "." + "\n"
							+ ResBase.L_CONNECTION_FAILED + ".",
							ResBase.L_TALTALOR_ONLINE,
							JOptionPane.ERROR_MESSAGE );

					returnVal = NOT_CONNECTED;
				}				
			}
		}
		return returnVal;
	}
	
	
	/**
	 * A null response shows nothing and logs nothing. Otherwise an HTML dialog adds the status
	 * text and code, for example "Unauthorized (401)", below the login-failed text.
	 */
	public void cloudAuthentFailed(CloudResponseCarrier response)
	{
		final String HTML_BEGIN = "<html>";
		final String HTML_END = "</html>";
		final String HTML_BR = "<br />";
		
		if( response != null ) {
			int retCode = response.getHttpStatusCode();
			
			String httpMessage = HTML_BEGIN + RxText.E_LOGIN_FAILED + ". " + ResBase.L_WRONG_CREDENTIALS + HTML_BR +  HTML_BR  +
					response.getHttpStatusMessage() + " (" + retCode + ")" + HTML_END;
			
			JOptionPane.showMessageDialog(
					m_parent,
					httpMessage,
					ResBase.L_TALTALOR_ONLINE,
					JOptionPane.ERROR_MESSAGE );
			
			RxLogWriter.LOG.info("Cloud error. Error code "+ response.getHttpStatusMessage() + " ("+retCode+")" );
		}
		
	}
	
	/**
	 * Chooses the message by code: 307 maintenance, 401 wrong credentials, 403 server denied, 500
	 * server error, 503 unreachable. Any other code, such as 404, gets the generic login-failed
	 * text with "(<error> 404)".
	 */
	public void cloudAuthentFailed(int retCode)
	{
		final String HTML_BEGIN = "<html>";
		final String HTML_END = "</html>";
		final String HTML_BR = "<br />";
		
		if( retCode == 307)
		{
			JOptionPane.showMessageDialog(
					m_parent,
					ResBase.L_SERVER_UNDER_MAINTENANCE + ". "  + ResBase.L_CHECK_TALTALOR_ONLINE + "." ,
					ResBase.L_TALTALOR_ONLINE,
					JOptionPane.ERROR_MESSAGE );
			
			RxLogWriter.LOG.info("Cloud: Login failed. Error code "+ retCode);
		} else if( retCode == 401) {
			
			// Unauthorized  401
			
			JOptionPane.showMessageDialog(
					m_parent,
					RxText.E_LOGIN_FAILED + ". " + ResBase.L_WRONG_CREDENTIALS,
					ResBase.L_TALTALOR_ONLINE,
					JOptionPane.ERROR_MESSAGE );

			RxLogWriter.LOG.info("Cloud: Login failed. Error code "+ retCode );

		} else if( retCode == 403) {
			
			// Forbidden  403	
			JOptionPane.showMessageDialog(
					m_parent,
					HTML_BEGIN + RxText.E_LOGIN_FAILED + ". " + ResBase.L_SERVER_DENIED+" (" +
							retCode +")." + HTML_BR +
							ResBase.L_CHECK_SERVER_AND_PORT + "." + HTML_END,
							ResBase.L_TALTALOR_ONLINE,
							JOptionPane.ERROR_MESSAGE );

			RxLogWriter.LOG.info("Cloud: Login failed. Error code "+ retCode );		
		} else if( retCode == 500) {
			
			// Internal server error 500
			
			JOptionPane.showMessageDialog(
					m_parent,
					ResBase.E_SERVER_UNABLE_TO_PROCESS + " (" +
							Integer.toString(retCode) + "). " + ResBase.L_TRY_AGAIN_LATER,
							ResBase.L_TALTALOR_ONLINE,
							JOptionPane.ERROR_MESSAGE );

			RxLogWriter.LOG.info("Cloud: Login failed. Internal server error "+ retCode );			
		} else if( retCode == 503) {
			
			// Service unavailable 503
			
			JOptionPane.showMessageDialog(
					m_parent,
					HTML_BEGIN + ResBase.E_CLOUD_SERVER_NOT_REACHED + " (" +
							RxText.E_ERROR + " " +
							Integer.toString(retCode) + ")." + HTML_BR +
							ResBase.L_CLOUD_CHECK_CABLE_CONNECTIONS + HTML_END,
							ResBase.L_TALTALOR_ONLINE,
							JOptionPane.ERROR_MESSAGE );

			RxLogWriter.LOG.info("Cloud: Login failed. Service unavailable "+ retCode );					
		
		} else  {
			JOptionPane.showMessageDialog(
					m_parent,
					RxText.E_LOGIN_FAILED + " (" +
							RxText.E_ERROR + " " +
							Integer.toString(retCode) + ")",
							ResBase.L_TALTALOR_ONLINE,
							JOptionPane.ERROR_MESSAGE );

			RxLogWriter.LOG.info("Cloud: Login failed. Error code "+ retCode );
		}
		
	}

	/**
	 * Each call creates a fresh pair, replaces both working keys, and copies the pair onto the
	 * given user's person when one is passed. Only the public key is returned; callers read the
	 * private key from m_PrivateKey.
	 */
	private String generateCloudKeys(CUser cuser )
	{
		String strpubKey = null;
		KeysGenerator kGen = new KeysGenerator();

		if( kGen != null ) {
			kGen.createKeys();

			strpubKey = kGen.getPublicKey();
			String strprvKey = kGen.getPrivateKey();
			if( cuser != null )
			{
				cuser.getCPerson().setPublicKey(strpubKey);
				cuser.getCPerson().setPrivateKey(strprvKey);
			}

			m_PublicKey = strpubKey;
			m_PrivateKey = strprvKey;
		}

		return strpubKey;		
	}

	/**
	 * Opens an address in the default browser through java.awt.Desktop. A malformed URL, an
	 * unsupported desktop or a browse failure is logged here and not rethrown, so callers cannot
	 * tell whether the browser opened.
	 */
	public class DesktopWrapper {
		public DesktopWrapper() throws java.lang.Error {}
		public void browse(String URLStr) {
			try {
				URL myUrl = new URL(URLStr);
		 
				Desktop desktop = Desktop.getDesktop();
				desktop.browse(myUrl.toURI());
		 
			} catch (Exception e) {
				RxLogWriter.LOG.info("DesktopWrapper:browse() - Failed to open browser: " + e.getMessage());
			}
		}
	}
}
