/*
 * Builds a Swing settings panel for linking a user to the DDX portal. From it the user can
 * register the application in the system browser, enter an account name and a key pair, and run
 * two test queries. The constructor reads the site and proxy settings and then builds the panel.
 * setUser fills the fields from a user's person record, and the validate, compare and save methods
 * move the field values back into user objects and store them through the resource proxy. Both
 * test queries read the keys straight from the fields, send a parameter map through
 * DDXDentalTools, read the XML reply from a local file and show it in dialogs.
 */
package belsatec.ddx;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.http.HttpResponse;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.admin.ResAdmin;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPasswordField;
import belsatec.uikit.RxTextField;

import ralradex.tools.DDXDentalTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.PersonAttrib;
import solmetra.typesg.User;

/**
 * Connection to DDX Portal
 *
 */
public class DDXConnector {

	/**
	 * Source of user lookup and update calls, taken from the application once in the constructor.
	 */
	private IResourceProxy m_ResourceProxy;
	private IRxApplication m_App;

    String m_DDX_Site;
    /**
     * Proxy host and port passed to every DDXDentalTools instance. The host may be null because
     * the setting's default is null.
     */
    String m_proxy_host;
    int m_proxy_port;
    
    /**
     * Shown in a disabled field, so the register action always sends the text set in createPanel
     * rather than anything the user types.
     */
    RxTextField m_AppNameField;
    String m_AppName = "Taltalor Romexis";
    String m_oldAppName = "";

    RxTextField m_AccountField;
    String m_AccountName = "";

    /**
     * Key fields capped at 64 characters. They are the only place the test calls and the save
     * method read the keys from.
     */
    RxPasswordField m_PubKeyField;
    String m_oldPubKey = "";

    RxPasswordField m_PrvKeyField;
    String m_oldPrvKey = "";
    
    /**
     * User set by setUser. While it is null, saveOrUpdateChangedCloudValues stores nothing.
     */
    private CUser m_CUser;
    
	private JPanel m_basePanel;

	/**
	 * Keys last loaded from the user's person record by setUserValues.
	 */
	private String m_PublicKey;

	private String m_PrivateKey;
	
	
	/**
	 * Reads the settings and builds the panel here, so getPanel returns a complete panel right
	 * after construction.
	 */
	public DDXConnector( IRxApplication app )
	{
		m_App = app;
		m_ResourceProxy = m_App.getResourceProxy();
        // get App name
        RxSettings.getGS(RxSettings.KEY_GS_DDX_APP_NAME, "Taltalor Romexis");
        // get DDX Site
        m_DDX_Site = RxSettings.getGS(RxSettings.KEY_GS_DDX_SITE, "www.ddxdental.com");
        // proxy host
        m_proxy_host = RxSettings.getGS(RxSettings.KEY_GS_DDXCLIENT_PROXY, null);
        // proxy port
        String clientProxyPortDDX = RxSettings.getGS(RxSettings.KEY_GS_DDXCLIENT_PROXY_PORT, "0");
        // The port starts at 0 so that a setting that fails to parse, such as "80a", leaves 0
        // instead of aborting construction.
        m_proxy_port = 0;
        try {
        	m_proxy_port = Integer.parseInt(clientProxyPortDDX);
        } catch (Exception exx) {
        	RxLogWriter.LOG.debug("Could not parse '" + clientProxyPortDDX + "' to int");
        }
        
		// Must run after the settings are read, because the register action captures this object
		// and reads m_DDX_Site when clicked.
		createPanel();
	}
	
	/**
	 * Builds two titled groups: four labelled input rows with the register button, and two test
	 * buttons. The group panels are built by PanelFactory.createInputPanel from label and row
	 * arrays.
	 */
	private void createPanel(){
		
		//(1)
		m_basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		//(2)
		JPanel panelAppName = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		// Width of 25 columns; the 0 is passed to RxTextField as given.
		m_AppNameField = new RxTextField(25,0);
		m_AppNameField.setEnabled(false);
		m_AppNameField.setText(m_AppName);
		panelAppName.add(m_AppNameField);

		// register button
		AbstractAction clientAction = new AbstractAction(ResAdmin.L_DDX_REGISTER_BUT) {
			@Override
			public void actionPerformed(ActionEvent e) {
		
				// Stops at the first missing input and shows a warning without opening the
				// browser: an empty account, then a null site, then an empty site, then an empty
				// app name.
				if( m_AccountField.getText().isEmpty() ) {
					try {
						JOptionPane.showMessageDialog(null, "Please give DDX account name (email address) \n", "DDX Account User Registration", JOptionPane.WARNING_MESSAGE);
					} catch (Exception ee) {
						RxLogWriter.LOG.catching(ee);
					}
					return;
				}
				
				String strSite = m_DDX_Site;
				if( strSite == null ) {
					try {
						JOptionPane.showMessageDialog(null, "Please give a name for DDX host in Romexis Config\n", "DDX Account User Registration", JOptionPane.WARNING_MESSAGE);
					} catch (Exception ee) {
						RxLogWriter.LOG.catching(ee);
					}
					return;
				}
				if( strSite.length() < 1 ) {
					try {
						JOptionPane.showMessageDialog(null, "Please give a name for DDX host in Romexis Config\n", "DDX Account User Registration", JOptionPane.WARNING_MESSAGE);
					} catch (Exception ee) {
						RxLogWriter.LOG.catching(ee);
					}
					return;
				}
				if( strSite.contains( "https://" )) {
				} else {
					strSite =  "https://" + strSite;
				}
				String strRemoteApp = m_AppNameField.getText();
				if( strRemoteApp.length() < 1 ) {
					try {
						JOptionPane.showMessageDialog(null, "Please give a name for remote app\n", "DDX Account User Registration", JOptionPane.WARNING_MESSAGE);
					} catch (Exception ee) {
						RxLogWriter.LOG.catching(ee);
					}
					return;
				}

				// Only warns; registration goes on and opens the page anyway.
				if( m_oldPubKey.length() > 0 ) { /* some key already available */
					try {
						JOptionPane.showMessageDialog(null, "Warning! Keys already saved. New keys will be created!\n", "DDX Account User Registration", JOptionPane.WARNING_MESSAGE);
					} catch (Exception ee) {
						RxLogWriter.LOG.catching(ee);
					}
				}
				
				// For app name "My App", the URL is the site followed by
				// "/application_register?name=My+App&role=PRACTICE". URLEncoder turns the space
				// into "+".
				String url = strSite;
				url = url + "/application_register";
				url = url + "?name=";

				String strRemoteAppEnc = strRemoteApp;
				try {
					// If the encoding fails, the raw name is appended unencoded and the failure is
					// only logged.
					strRemoteAppEnc = URLEncoder.encode(strRemoteApp,"UTF-8");
				} catch (UnsupportedEncodingException ex) {
		            RxLogWriter.LOG.debug("URLEncoder exception");
		        }
				url = url + strRemoteAppEnc;
				url = url + "&role=PRACTICE";

				// The warning below shows only when creating or calling the wrapper throws,
				// because browse catches its own exceptions and logs them.
				boolean success = false;
				try {
					// first try desktop dependent open
					DesktopWrapper dw = new DesktopWrapper();
					dw.browse(url);
					success = true;
				} catch (Throwable t) {
					// failed!
					RxLogWriter.LOG.error(t);
					success = false;
				}

				if (!success) {
					try {
						JOptionPane.showMessageDialog( null, "Web link not found at\n" + url,
								"DDX Connection", JOptionPane.WARNING_MESSAGE);
					} catch (Exception ee) {
						RxLogWriter.LOG.catching(ee);
					}
				}
			}
		};
		JButton registerApp = new JButton(clientAction);
		panelAppName.add(registerApp);
		
		//(3)
		JPanel panelAccountName = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_AccountField = new RxTextField(40,0);
		m_AccountField.setText(m_AccountName);
		panelAccountName.add(m_AccountField);

		//(4)
		JPanel panelPubKey = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_PubKeyField = new RxPasswordField(40);
		m_PubKeyField.setEnabled(true);
		// Input beyond 64 characters is limited by RxPasswordField's setMaxLength.
		m_PubKeyField.setMaxLength(64);
		panelPubKey.add(m_PubKeyField);

		//(5)
		JPanel panelPrvKey = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_PrvKeyField = new RxPasswordField(40);
		m_PrvKeyField.setEnabled(true);
		m_PrvKeyField.setMaxLength(64);
		panelPrvKey.add(m_PrvKeyField);

		//(6)
		JPanel[] keypanels = {
				panelAppName,
				panelAccountName,
				panelPubKey,
				panelPrvKey,
		};

		// Labels pair with the rows of keypanels by index, so the two arrays must keep the same
		// length and order.
		String[] strKeyLabels = {
				ResAdmin.L_DDX_APP_NAME, 
				ResAdmin.L_DDX_ACCOUNT_NAME,
				ResAdmin.L_DDX_PUB_KEY,  
				ResAdmin.L_DDX_PRV_KEY,
		};

		// The third argument is passed as null to createInputPanel.
		JPanel panelKeys = PanelFactory.createInputPanel(strKeyLabels, keypanels, null);
		panelKeys.setBorder(BorderFactory.createTitledBorder(ResAdmin.L_DDX_REGISTER));
		m_basePanel.add(panelKeys);

		//(7)
		JPanel testPrInfoPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		// Test buttons call the query methods directly on the event thread, so the dialogs and the
		// HTTP call block the UI until they finish.
		AbstractAction testPrInfoAction = new AbstractAction("Test: Get Practice Info"){
			@Override
            public void actionPerformed(ActionEvent e) {
                onDDXGetAppInfo();
            }
        };
        JButton testPrInfoBut = new JButton(testPrInfoAction);
        testPrInfoPanel.add(testPrInfoBut);

		//(8)
		JPanel testAccInfoPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		AbstractAction testAccInfoAction = new AbstractAction("Test: Get Accounts Info"){
			@Override
            public void actionPerformed(ActionEvent e) {
                onDDXGetAccInfo();
            }
        };
        JButton testAccInfoBut = new JButton(testAccInfoAction);
        testAccInfoPanel.add(testAccInfoBut);

		//(9)
		JPanel[] testpanels = {
				testPrInfoPanel,
				testAccInfoPanel,
		};

		// Filler labels, one per test row, to match the two-panel array passed to
		// createInputPanel.
		String[] strTestLabels = {
				"..........",
				"..........",
		};
		
		JPanel panelTests = PanelFactory.createInputPanel(strTestLabels, testpanels, null);
		panelTests.setBorder(BorderFactory.createTitledBorder("Test of DDX Link"));
		m_basePanel.add(panelTests);
		
	}
	
	/**
	 * Returns the panel built in the constructor; the same instance is returned on every call.
	 */
	public JPanel getPanel(){
		
		return m_basePanel;
	}

	
	/**
	 * A null user is stored but leaves the fields showing whatever they held before.
	 */
	public void setUser( CUser user ) {
		
		this.m_CUser = user;
		if( m_CUser != null ) {
			setUserValues( m_CUser.getCPerson() );
		}
	}

	/**
	 * Loads both keys into the fields and fields, and the account attribute into the account
	 * field. cperson must be non-null.
	 */
	private void setUserValues(CPerson cperson)
	{
		m_PublicKey = cperson.getDDXPublicKey();
		m_PrivateKey = cperson.getDDXPrivateKey();

		m_PubKeyField.setText(m_PublicKey);
		m_PrvKeyField.setText(m_PrivateKey);

		m_AccountField.setText( cperson.getAttribString(CPerson.AT_DDX_USER_ACCOUNT));
	}

	/**
	 * Copies the current field texts into newUser's person. Returns false only when that person is
	 * null, in which case nothing is copied. newUser itself must be non-null.
	 */
	public boolean validateCloudValues(CUser newUser) {
		boolean valid = false;
		String newPubKey = new String(m_PubKeyField.getPassword());
		String newPrivateKey = new String(m_PrvKeyField.getPassword());
		String newAccountName = new String(m_AccountField.getText());

		CPerson newPerson = newUser.getCPerson();
		if( newPerson != null ) {
			newPerson.setDDXPublicKey( newPubKey );
			newPerson.setDDXPrivateKey( newPrivateKey );
			newPerson.setAttrib( CPerson.AT_DDX_USER_ACCOUNT, newAccountName);
			valid = true;
		}
		return valid;
	}
	
	/**
	 * Compares the account and both keys of two users' person records. Both users and both persons
	 * must be non-null, and a missing account attribute counts as "".
	 */
	public boolean cloudValuesChanged(CUser oldUser, CUser newUser) {

        CPerson cpersonOld = oldUser.getCPerson();
        CPerson cpersonNew = newUser.getCPerson();

        String newPubKey = cpersonNew.getDDXPublicKey();
        String newPrivateKey = cpersonNew.getDDXPrivateKey();
        PersonAttrib newAttr = cpersonNew.getAttrib(CPerson.AT_DDX_USER_ACCOUNT);
        String newAccountName = "";
        if( null != newAttr ) {
        	newAccountName = newAttr.getStringValue();
        }

        String oldPubKey = cpersonOld.getDDXPublicKey();
        String oldPrivateKey = cpersonOld.getDDXPrivateKey();
        PersonAttrib oldAttr = cpersonOld.getAttrib(CPerson.AT_DDX_USER_ACCOUNT);
        String oldAccountName = "";
        if( null != oldAttr ) {
        	oldAccountName = oldAttr.getStringValue();
        }

        // A null new value is skipped by the equality checks. So removing keys counts as a change
        // only when both new keys are null and both old keys were set. New null and old "k" for
        // the public key only does not count, unless another value differs.
        boolean changed = false;

        // keys and name match?
        if( newAccountName != null && !newAccountName.equals(oldAccountName) ) {
            changed = true;
        }
        if( newPubKey != null && !newPubKey.equals(oldPubKey) ) {
            changed = true;
        }
        if( newPrivateKey != null && !newPrivateKey.equals(oldPrivateKey) ) {
            changed = true;
        }

		// both keys removed
		if (( newPubKey == null ) && ( oldPubKey != null ) && ( newPrivateKey == null ) && ( oldPrivateKey != null )) {
            changed = true;
		}
		return changed;
	}

	/**
	 * Writes field values into the current user's person and updates the stored user when
	 * something differs. The private key is copied only inside the public-key branch, so it is
	 * written only when the public key text differs from the stored one.
	 */
	public void saveOrUpdateChangedCloudValues() {
		String newPubKey = new String(m_PubKeyField.getPassword());
		String newPrivateKey = new String(m_PrvKeyField.getPassword());
		String newAccountName = new String(m_AccountField.getText());
        
		if( m_CUser != null ) {
        	CPerson person = m_CUser.getCPerson();
        	String oldPubKey = person.getDDXPublicKey();
            PersonAttrib oldAttr = person.getAttrib(CPerson.AT_DDX_USER_ACCOUNT);
            String oldAccountName = "";
            if( null != oldAttr ) {
            	oldAccountName = oldAttr.getStringValue();
            }
        	boolean update = false;
        	
            if( (newPubKey != null) && !newPubKey.equals(oldPubKey) ) {
            	m_CUser.getCPerson().setDDXPublicKey(newPubKey);
            	m_CUser.getCPerson().setDDXPrivateKey(newPrivateKey);
                update = true;
            }
            
            // An account attribute that is absent compares as "", so an empty account field with
            // no attribute causes no update.
            if (!newAccountName.equals(oldAccountName)) {
            	// user can manually update account name
            	m_CUser.getCPerson().setAttrib( CPerson.AT_DDX_USER_ACCOUNT, newAccountName);
                update = true;
            }
        	
            if (update) {
            	// Looks up the stored user by the current username and converts it, so updateUser
            	// receives the stored state as the old user and m_CUser as the new one.
            	User quser = new User();
            	// user name should always exist
            	quser.setUsername(m_CUser.getUser().getUsername());
                try {
                	User saved_user = m_ResourceProxy.getUser(quser);
                	CUser oldUser = m_ResourceProxy.getCUser( saved_user );
                    m_ResourceProxy.updateUser(oldUser, m_CUser );
				} catch (Exception e) {
					// Any failure in the lookup or update shows one error dialog. The in-memory
					// person keeps the new values either way.
					JOptionPane.showMessageDialog(null, ResBase.L_FAILED_STORE_USERS_KEYS_TO_DB,
							"DDX Interface", JOptionPane.ERROR_MESSAGE);
				}
            }
        }
	}
	
    /**
     * Test query for the application's registration and practice data. It needs a non-empty site
     * and both key fields filled, and otherwise warns and returns before creating a connection.
     */
    public void onDDXGetAppInfo() {

    	// check setting for DDX host
		String strHostName = m_DDX_Site;
		if( strHostName.length() < 1 ) {
			try {
				JOptionPane.showMessageDialog(m_basePanel, "Please give a name for DDX host\n", "DDX Connection", JOptionPane.WARNING_MESSAGE);
			} catch (Exception ee) {
				RxLogWriter.LOG.catching(ee);
			}
			return;
		}

		// check availability of security keys
		String appKey = new String(m_PubKeyField.getPassword());
		String appPrvKey = new String(m_PrvKeyField.getPassword());

		if( appKey.length() < 1 || appPrvKey.length() < 1 ) {
			try {
				JOptionPane.showMessageDialog(m_basePanel, "Please register Romexis application and get the keys on browser windows (copy & paste)\n", "DDX Connection", JOptionPane.WARNING_MESSAGE);
			} catch (Exception ee) {
				RxLogWriter.LOG.catching(ee);
			}
			return;
		}

		// Built from the field keys, not from the stored user, so unsaved key edits are what get
		// tested.
		DDXDentalTools ddxTool = new DDXDentalTools(strHostName, appKey, appPrvKey, m_proxy_host,m_proxy_port);

		String servicePath = "/service/default/"; 
		String method =  "application_get_info"; // get registration info (like your name, role, company etc)
		
		// Request parameters: app key, signature method, ISO 8601 timestamp, a nonce from the
		// tool, version 1.0 and XML format. They are passed with the service path and method name.
		Map<String, String> m = new HashMap<String,String>();
		m.put( "ddx_app_key",ddxTool.getAppKey());
		m.put( "ddx_signature_method", "MD5");

		String nowAsString = RxTimeTools.getISO8601DateTime();
		m.put( "ddx_timestamp", nowAsString );

		String nonce = ddxTool.getNonce();
		m.put( "ddx_nonce", nonce );
		m.put( "ddx_version", "1.0" );
		m.put( "format", "XML" );

		// this is written to local file!
		String fileName = "Test.xml";

		// The reply body is read back from this relative path, which resolves against the
		// process's working directory.
		HttpResponse response = ddxTool.executeGetXMLFile(servicePath, m, method, fileName );
		int sc = response.getStatusLine().getStatusCode();

		// Any status other than 200, including other 2xx codes, shows the code in a dialog and
		// skips parsing.
		if (sc != 200) {
			RxLogWriter.LOG.debug("FAILED");
			try {
				JOptionPane.showMessageDialog(m_basePanel, "HTTP response code: \n" + sc, "DDX Connection", JOptionPane.WARNING_MESSAGE);
			} catch (Exception ee) {
				RxLogWriter.LOG.catching(ee);
			}
		} else {
			// parse xml file
			try {
				// Simple XML's Persister maps the file onto PracticeInfoXML. A parse failure is
				// only logged, with no dialog.
				Serializer serializer = new Persister();
				File source = new File(fileName);
				PracticeInfoXML prInfo = serializer.read(PracticeInfoXML.class, source);
				// The file is deleted right after a successful read. A failed delete is only
				// logged, and the next call writes to the same name again.
				if( !source.delete() )
				{
					RxLogWriter.LOG.debug("Failed to delete file: "+fileName);
				}

				String strInfo = "";
				strInfo += "Application Info\r\n";
				strInfo += "=================\r\n";
				strInfo += "Registration Name:...." + prInfo.getName() + "\r\n";
				strInfo += "Registered:..........." + prInfo.getRegistered() + "\r\n";
				strInfo += "Role:................." + prInfo.getRole() + "\r\n";
				strInfo += "\r\n";
				strInfo += "Practice Info\r\n";
				strInfo += "=================\r\n";
				// Without an address element, the dialog shows only the application section under
				// an empty practice heading.
				PracticeAddressXML address = prInfo.getAddress();
				if( address != null )
				{
					strInfo += "Practice Name:......" + address.getName() + "\r\n";
					strInfo += "Address:............" + address.getAddress() + "\r\n";
					strInfo += "Telephone:.........." + address.getTelephone() + "\r\n";
					strInfo += "City:..............." + address.getCity() + "\r\n";
					strInfo += "ZIP:................" + address.getZipcode() + "\r\n";
					strInfo += "State:.............." + address.getState() + "\r\n";
					strInfo += "Country:............" + address.getCountry() + "\r\n";
					strInfo += "Time Zone:.........." + address.getTimezone() + "\r\n";
				}

				try {
					JOptionPane.showMessageDialog( null, strInfo );
				} catch (Exception ee) {
					RxLogWriter.LOG.catching(ee);
				}
			} catch (Exception eXML) {
				RxLogWriter.LOG.error(eXML);
			}
		}
		// Reached on every path after the request is sent, whether it succeeds, fails or throws
		// during parsing.
		ddxTool.closeConnection();
	}

    /**
     * Same checks and parameter map as onDDXGetAppInfo, but it queries the practice portal's
     * accounts method and writes to its own file name.
     */
    public void onDDXGetAccInfo() {

    	// check setting for DDX host
		String strHostName = m_DDX_Site;
		if( strHostName.length() < 1 ) {
			try {
				JOptionPane.showMessageDialog(m_basePanel, "Please give a name for DDX host\n", "DDX Connection", JOptionPane.WARNING_MESSAGE);
			} catch (Exception ee) {
				RxLogWriter.LOG.catching(ee);
			}
			return;
		}

		// check availability of security keys
		String appKey = new String(m_PubKeyField.getPassword());
		String appPrvKey = new String(m_PrvKeyField.getPassword());

		if( appKey.length() < 1 || appPrvKey.length() < 1 ) {
			try {
				JOptionPane.showMessageDialog(m_basePanel, "Please register application and get the app keys on browser window (copy & paste)\n", "DDX Connection", JOptionPane.WARNING_MESSAGE);
			} catch (Exception ee) {
				RxLogWriter.LOG.catching(ee);
			}
			return;
		}

		DDXDentalTools ddxTool = new DDXDentalTools(strHostName, appKey, appPrvKey, m_proxy_host,m_proxy_port);

		String servicePath = "/service/practice_portal/"; 
		String method = "accounts_get"; // get practice and connected lab info, input: no params
		
		Map<String, String> m = new HashMap<String,String>();
		m.put( "ddx_app_key",ddxTool.getAppKey());
		m.put( "ddx_signature_method", "MD5");

		String nowAsString = RxTimeTools.getISO8601DateTime();
		m.put( "ddx_timestamp", nowAsString );

		String nonce = ddxTool.getNonce();
		m.put( "ddx_nonce", nonce );
		m.put( "ddx_version", "1.0" );
		m.put( "format", "XML" );

		// this is written to local file!
		String fileName = "TestAccounts.xml";

		HttpResponse response = ddxTool.executeGetXMLFile(servicePath, m, method, fileName );
		int sc = response.getStatusLine().getStatusCode();

		if (sc != 200) {
			RxLogWriter.LOG.debug("FAILED");
			try {
				JOptionPane.showMessageDialog(m_basePanel, "HTTP response code: \n" + sc, "DDX Connection", JOptionPane.WARNING_MESSAGE);
			} catch (Exception ee) {
				RxLogWriter.LOG.catching(ee);
			}
		} else {
			// parse xml file
			try {
				Serializer serializer = new Persister();
				File source = new File(fileName);
				AccountsInfoXML accountInfo = serializer.read(AccountsInfoXML.class, source);
				if( !source.delete() )
				{
					RxLogWriter.LOG.debug("Failed to delete file: "+fileName);
				}

				String strInfo = "";
				// Picks one summary message: an error for no parsed result, a "no LAB" note for a
				// missing or empty list, or one dialog per account.
				if( accountInfo != null ) {
					List<AccountXML> accountsList = accountInfo.getAccountList();
					if( accountsList != null ) {
						strInfo = "";
						int nSize = accountsList.size();
						if( nSize > 0 ) {
							AccountXML acc = null;
							// Each account gets its own dialog. strInfo is reset at the top of
							// each pass, so three accounts give three separate dialogs.
							for( int i = 0; i < nSize; i++ ) {
								strInfo = "";
								acc = accountsList.get(i);
								strInfo += "Account id:.........." + acc.getId() + "\r\n";
								strInfo += "Role:................" + acc.getRole() + "\r\n";
								strInfo += "Subdomain:..........." + acc.getSubdomain() + "\r\n";
								strInfo += "Name:................" + acc.getName() + "\r\n";
								strInfo += "Address:............." + acc.getAddress() + "\r\n";
								// Optional fields that are null print as an empty labelled line
								// instead of "null"; other fields print whatever their getters
								// return.
								if( acc.getAddress_2() != null ) {
									strInfo += "Address_2:..........." + acc.getAddress_2() + "\r\n";
								} else {
									strInfo += "Address_2:...........\r\n";
								}
								strInfo += "City:................" + acc.getCity() + "\r\n";
								strInfo += "State:..............." + acc.getState() + "\r\n";
								strInfo += "Zipcode:............." + acc.getZipcode() + "\r\n";
								strInfo += "Country:............." + acc.getCountry() + "\r\n";
								strInfo += "Telephone:..........." + acc.getTelephone() + "\r\n";
								if( acc.getTelephone_2() != null ) {
									strInfo += "Telephone_2:........." + acc.getTelephone_2() + "\r\n";
								} else {
									strInfo += "Telephone_2:.........\r\n";
								}
								if( acc.getFax() != null ) {
									strInfo += "Fax:................." + acc.getFax() + "\r\n";
								} else {
									strInfo += "Fax:.................\r\n";
								}
								strInfo += "Email:..............." + acc.getEmail() + "\r\n";
								strInfo += "Timezone:............" + acc.getTimezone() + "\r\n";
								strInfo += "Add_date:............" + acc.getAdd_date() + "\r\n";
								strInfo += "Update_date:........." + acc.getUpdate_date() + "\r\n";
								strInfo += "Api:................." + acc.getApi() + "\r\n";
								strInfo += "Remote:.............." + acc.getRemote() + "\r\n";
								strInfo += "Version:............." + acc.getVersion() + "\r\n";
								strInfo += "Status:.............." + acc.getPractice_status() + "\r\n";
								try {
									JOptionPane.showMessageDialog(m_basePanel, strInfo);
								} catch (Exception ee) {
									RxLogWriter.LOG.catching(ee);
								}
							}
							// Closes the connection and returns early after the per-account
							// dialogs, so the shared summary dialog and the closing call at the
							// end are skipped.
							ddxTool.closeConnection();
							return;
						} else {
							strInfo = "No LAB defined for this PRACTICE";
						}
					} else {
						strInfo = "Could not get account info list! No LAB yet added for this PRACTICE";
					}
				} else {
					strInfo = "( ERROR) Could not get account info!";
				}

				try {
					JOptionPane.showMessageDialog(m_basePanel, strInfo );
				} catch (Exception ee) {
					RxLogWriter.LOG.catching(ee);
				}
			} catch (Exception eXML) {
				RxLogWriter.LOG.error(eXML);
			}
		}
		// Reached after a non-200 status, an empty or missing list, or a parse error.
		ddxTool.closeConnection();
	}

	/**
	 * Inner class opening a URL in the platform's default browser through java.awt.Desktop.
	 */
	public class DesktopWrapper {

		public DesktopWrapper() throws Error{
		
		}
		
		/**
		 * Parses the string as a URL and hands its URI to Desktop.browse. A malformed URL, an
		 * unsupported desktop or a browse failure is logged at info level and not rethrown.
		 */
		public void browse( String URLStr ){
			try{
				//open link in default browser
				URL myUrl = new URL(URLStr);
				Desktop desktop = Desktop.getDesktop();
				desktop.browse(myUrl.toURI());
			}
			catch(Exception e){
				RxLogWriter.LOG.info("DesktopWrapper:browse() - Failed to open browser: " +e.getMessage());
			}
		}
	}
	    
}
