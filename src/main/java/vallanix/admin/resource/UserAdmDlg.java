/*
 * Shows a dialog for adding a new user account or editing an existing one, and saves the result
 * through the resource proxy. The constructor loads the full user record by username and builds
 * the tabbed form: account, personal, contact, an optional photo tab, online, DDX and an optional
 * clinic panel. For an existing user it then fills the form from that record. On OK, onOK turns
 * the form into User, CPerson and group-membership objects, validates them, and passes them to
 * insertUser or updateUser. updateUser works out what changed and marks removed entries as deleted
 * before calling the proxy. m_CUser is the shared state: null while adding, the loaded user while
 * editing, the saved user after OK, and null again after Cancel.
 */
package vallanix.admin.resource;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.LinkedList;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import belsatec.cloud.CloudConnector;
import belsatec.ddx.DDXConnector;
import belsatec.iadmin.AdmTools;
import belsatec.iadmin.IUserAdminPanel;
import belsatec.imodule.IRxApplication;
import belsatec.res.AdmText;
import belsatec.res.ResBase;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxPasswordField;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import vallanix.module.LoginModule;
import vallanix.patient.InputPanelAddress;
import vallanix.patient.InputPanelContact;
import vallanix.patient.InputPanelPerson;
import vallanix.patient.InputPanelPhoto;
import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;
import vallanix.tools.ResTools;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CGroup;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Address;
import solmetra.typesg.Group;
import solmetra.typesg.GroupMembership;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;
import solmetra.typesg.User;

/**
 * User administrator dialog
 */
public final class UserAdmDlg extends RxDialog {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Stays null for a new user until insertUser succeeds. Its null check decides between insert
	 * and update in onOK and whether create_GUI adds the photo tab.
	 */
	private CUser m_CUser = null;
	/**
	 * setUserFields and getGroupsFromUI treat position n in this list and position n in
	 * m_groupBoxes as the same group.
	 */
	private LinkedList<CGroup> m_CGroups = null;
	private IResourceProxy m_ResourceProxy;
	private CloudConnector m_CloudConnector;
	private DDXConnector m_DDXConnector;
	private IRxApplication m_App;
	
	private String[] m_labelStringsUser;
	private JTextField[] m_entryFieldsUser;
	private JCheckBox[] m_groupBoxes;
	/**
	 * Runs parallel to m_ProviderCodes: combo index n is saved as m_ProviderCodes[n], so index 0
	 * stores 1, index 1 stores 3 and index 2 stores 2.
	 */
	private String[] m_ProviderTypes = {ResResource.L_DOCTOR,ResResource.L_STUDENT,ResResource.L_HYGIENIST};
	/**
	 * setUserFields searches this array for a stored code to find the combo index to show.
	 */
	private int[] m_ProviderCodes = {1,3,2};
	private JCheckBox m_CheckBoxIsProvider;
	private JCheckBox m_CheckBoxIsPatient;
	private JComboBox<String> m_ComboProviderType;
	private JCheckBox m_CheckBoxLockedUser;
	private InputPanelPerson m_InputPanelPerson;
	private InputPanelAddress m_InputPanelHomeAddress;
	private InputPanelContact m_InputPanelContact;
	private InputPanelPhoto m_InputPanelPhoto;
	private IUserAdminPanel m_InputPanelClinic;
	private JTabbedPane m_TabbedPane;
	private JPanel m_TabUser;
	private JPanel m_TabContact;
	private JPanel m_TabPhoto;
	private JPanel m_TabOnline;
	private JPanel m_TabDDX;
	
	/**
	 * Positions of the four account fields in m_labelStringsUser and m_entryFieldsUser.
	 * selectCloudTab and selectDDXTab also reuse the values 0 to 3 as tab positions.
	 */
	private static final int IDXU_USERNAME	    = 0;
	private static final int IDXU_PASSWORD		= 1;
	private static final int IDXU_RT_PASSWORD	= 2;
	private static final int IDXU_ADUSERNAME	= 3;
	private static final int IDX_CLOUD_TAB = 4;
	private static final int IDX_DDX_TAB = 5;
	/**
	 * Length of both user-field arrays, one more than the highest field index above.
	 */
	private static final int NUM_U_FIELDS		= 4;
	
	
	//------------------------------------------------------------------------
	/**
	 * Constructor
	 */
	public UserAdmDlg(
		Frame frameParent,
		CUser cuser,
		IResourceProxy resourceProxy,
		IRxApplication app) {
		
		super(frameParent,
			(cuser==null) ? AdmText.L_ADD_USER : AdmText.L_UPDATE_USER, true,
			true, false);
		
		m_ResourceProxy = resourceProxy;
		m_App = app;
		// The connectors are created before create_GUI because it takes their panels as the online
		// and DDX tabs.
		m_CloudConnector = new CloudConnector(this, app);
		m_DDXConnector = new DDXConnector(app);
		
		// Query for the existing user
		User quser = new User();
		
		// Only the username is copied into the query record, so the stored user is looked up by
		// username alone.
		if(cuser!=null && cuser.getUser()!=null) {
			quser.setUsername(cuser.getUser().getUsername());
		}
		
		User saved_user = null;
		// Groups must be loaded before create_GUI, since the group panel makes one check box per
		// group and only when this list is non-empty.
		m_CGroups = AdmTools.getCGroups(this,resourceProxy);
		

		// New user
		if(cuser==null) {
			m_CUser = null;
		} else {
			// On failure the error is logged and shown, and m_CUser stays null, so the dialog then
			// behaves as if a new user were being added.
			try {
				saved_user = resourceProxy.getUser(quser);
				m_CUser = resourceProxy.getCUser(saved_user);
			}
			catch(Exception e) {
				RxLogWriter.LOG.catching(e);
				
				String msg = AdmText.M_USER_WAS_NOT_FOUND+"\n" + e;
				RxLogWriter.LOG.info(msg,true);
				msg = AdmText.M_USER_WAS_NOT_FOUND+"\n\n"+e.getMessage();
				JOptionPane.showMessageDialog(this,msg,
					RxText.T_ERR_DB,JOptionPane.ERROR_MESSAGE);
			}
		}
		// The order matters: setUserFields writes into components that create_GUI builds, and the
		// connectors receive the user only after it has been loaded.
		create_GUI(frameParent);
		setLocationRelativeTo(frameParent);
		
		if(m_CUser!=null) {
			setUserFields();
		}
		
		m_CloudConnector.setUser(m_CUser);
		m_DDXConnector.setUser(m_CUser);
		pack();
	}
	
	/**
	 * Gets the user
	 * @return the user
	 */
	public CUser getCUser() {
		// Null after Cancel or before any successful insert; after a successful OK it is the saved
		// user.
		return m_CUser;
	}
	
	//------------------------------------------------------------------------
	/**
	 * Creates the dialog GUI
	 */
	private void create_GUI(Frame frameParent) {
		// The fields and labels must exist before the input panel is built from them.
		createUserFields();
		m_TabUser = PanelFactory.createEmptyPanel(1);
		JPanel userPanel = PanelFactory.createInputPanel(
			m_labelStringsUser,m_entryFieldsUser,null);
		
		userPanel.setBorder(BorderFactory.createTitledBorder(
			AdmText.L_USER));
		
		JPanel	rolePanel = createRolePanel();
		// The user tab passed in is only measured, for its maximum width, to space the group
		// columns.
		JPanel	groupPanel = createGroupPanel(m_TabUser);
		
		// A user with ID 1 is treated as the administrator: its group and role controls are
		// disabled so its memberships and roles can't be changed here. The loops disable each
		// child and each grandchild component; components nested deeper are not visited.
		if(m_CUser!=null && m_CUser.getUser()!=null
		&& m_CUser.getUser().getUserID()==1) {
			// Admin
			groupPanel.setEnabled(false);
			int comps = groupPanel.getComponentCount();
			for(int i=0;i<comps;i++) {
				Component c = groupPanel.getComponent(i);
				c.setEnabled(false);
				if(c instanceof Container) {
					int ccomps = ((Container)c).getComponentCount();
					for(int ii=0;ii<ccomps;ii++) {
						Component cc = ((Container)c).getComponent(ii);
						cc.setEnabled(false);
					}
				}
			}
			rolePanel.setEnabled(false);
			comps = rolePanel.getComponentCount();
			for(int i=0;i<comps;i++) {
				Component c = rolePanel.getComponent(i);
				c.setEnabled(false);
				if(c instanceof Container) {
					int ccomps = ((Container)c).getComponentCount();
					for(int ii=0;ii<ccomps;ii++) {
						Component cc = ((Container)c).getComponent(ii);
						cc.setEnabled(false);
					}
				}
			}
		}
		JPanel userLockingPanel = createUserLockingPanel();
		JComponent[] ucomponents = {userPanel,
								  m_InputPanelContact,
								  rolePanel,
								  groupPanel,
								  userLockingPanel};
		
		LayoutTools.makeSameSize(ucomponents,(short)1);
		
		m_TabUser.add(userPanel);
		m_TabUser.add(PanelFactory.createFillerY());
		m_TabUser.add(groupPanel);
		m_TabUser.add(PanelFactory.createFillerY());
		m_TabUser.add(rolePanel);
		m_TabUser.add(PanelFactory.createFillerY());
		m_TabUser.add(userLockingPanel);
		
		// The person panel is built in provider mode for every user, whatever the role boxes say.
		final boolean IS_PROVIDER = true;
		m_InputPanelPerson = new InputPanelPerson(IS_PROVIDER,frameParent);
		m_InputPanelPerson.setBorder(
			BorderFactory.createTitledBorder(ResResource.L_REG_PERSONAL));
		
		// Built with the value 1, the same value setUserFields passes to getAddress when filling
		// this panel.
		m_InputPanelHomeAddress = new InputPanelAddress(1);
		m_InputPanelHomeAddress.setBorder(
			BorderFactory.createTitledBorder(ResResource.L_REG_ADDRESS));
		
		m_InputPanelContact = new InputPanelContact();
		m_InputPanelContact.setBorder(
			BorderFactory.createTitledBorder(ResResource.L_REG_CONTACT));
		
		m_InputPanelPhoto = new InputPanelPhoto(m_App,null,null);
		
		m_TabContact = PanelFactory.createEmptyPanel(1);
		m_TabContact.add(m_InputPanelHomeAddress);
		m_TabContact.add(PanelFactory.createFillerY());
		m_TabContact.add(m_InputPanelContact);
		
		m_TabPhoto = PanelFactory.createEmptyPanel(0);
		m_TabPhoto.add(Box.createHorizontalGlue());
		m_TabPhoto.add(m_InputPanelPhoto);
		m_TabPhoto.add(Box.createHorizontalGlue());
		
		m_TabOnline = m_CloudConnector.getPanel();
		
		m_TabbedPane = new JTabbedPane();
		m_TabbedPane.add(AdmText.L_USER,m_TabUser);
		m_TabbedPane.add(ResResource.L_REG_PERSONAL,m_InputPanelPerson);
		m_TabbedPane.add(ResResource.L_REG_CONTACT,m_TabContact);
		// The photo tab is added only for an existing user, so later tabs shift: position 3 is the
		// photo tab when editing and the online tab when adding.
		if(m_CUser!=null) {
			m_TabbedPane.add(ResResource.L_PHOTO,m_TabPhoto);
		}
		m_TabbedPane.add(ResResource.L_ONLINE_TAB,m_TabOnline);
		m_TabDDX = m_DDXConnector.getPanel();
		m_TabbedPane.add(ResResource.L_DDX_TAB,m_TabDDX);
		m_InputPanelClinic = m_App.getUserAdminPanel("Clinic");
		
		// The clinic panel is optional. Without it, neither the tab nor the clinic steps in
		// setUserFields, onOK and updateUnitUserSettingsTimestampIfNeeded take place.
		if(m_InputPanelClinic!=null) {
			m_InputPanelClinic.createUI();
			m_TabbedPane.add(ResResource.L_CLINIC,m_InputPanelClinic);
		}
		
		getContentPane().add(m_TabbedPane);
		addOkCancelPanel();
		pack();
		m_entryFieldsUser[0].requestFocusInWindow();
	}
	
	//------------------------------------------------------------------------
	/**
	 * Creates the group panel
	 */
	private JPanel createGroupPanel(JPanel userPanel) {
		JPanel panel = PanelFactory.createEmptyPanel(0);
		
		// With no groups, no check boxes are made, m_groupBoxes stays null and the panel holds
		// only its titled border.
		if(m_CGroups!=null && !m_CGroups.isEmpty()) {
			String[] groupNames = AdmTools.getGroupNames();
			final boolean bMinMargin = true;
			m_groupBoxes = UITools.createCheckBoxes(groupNames,bMinMargin);
			
			JComponent[] comp1 = new JComponent[m_groupBoxes.length];
			JComponent[] comp2 = new JComponent[m_groupBoxes.length];
			
			// Splits the boxes into two columns, with the left column taking the extra box. Five
			// boxes give nBeg2 = 5 - 2 = 3, so boxes 0 to 2 go left and 3 to 4 go right. With
			// fewer than 4 boxes, all of them go left.
			int nBeg2 = m_groupBoxes.length - m_groupBoxes.length/2;
			
			if(m_groupBoxes.length<4) {
				nBeg2 = m_groupBoxes.length;
			}
			
			for(int n=0;n<nBeg2;n++) {
				comp1[n] = m_groupBoxes[n];
			}
			
			for(int n=nBeg2;n<m_groupBoxes.length;n++) {
				comp2[n] = m_groupBoxes[n];
			}
			JPanel panelLeft = PanelFactory.createVerticalComponentPanel(comp1, null);
			JPanel panelRight = PanelFactory.createVerticalComponentPanel(comp2, null);
			
			Dimension dLeft = panelLeft.getMaximumSize();
			Dimension dRight = panelRight.getMaximumSize();
			Dimension dU = userPanel.getMaximumSize();
			
			// The spare width is shared by three spacers: before, between and after the columns. A
			// 400-pixel tab with columns 150 and 130 wide gives (400 - 280) / 3 = 40. When the
			// columns are as wide as the tab or wider, nDelta is zero or negative and no spacers
			// are added.
			int nDelta = (dU.width - (dLeft.width + dRight.width))/3;
			
			if(nDelta>0) {
				panel.add(Box.createRigidArea(new Dimension(nDelta,0)));
			}
			
			panel.add(panelLeft);
			
			if(nDelta>0) {
				panel.add(Box.createRigidArea(new Dimension(nDelta,0)));
			}
			
			panel.add(panelRight);
			
			if(nDelta>0) {
				panel.add(Box.createRigidArea(new Dimension(nDelta,0)));
			}
		}
		panel.setBorder(BorderFactory.createTitledBorder(
			AdmText.L_MEMBER_OF_GROUPS));
		
		return panel;
	}
	
	//------------------------------------------------------------------------
	/**
	 * Creates the role panel
	 */
	private JPanel createRolePanel() {
		m_ComboProviderType = PanelFactory.createComboBox(m_ProviderTypes);
		Action action = new AbstractAction(AdmText.L_USER_IS_PROVIDER) {
			private static final long serialVersionUID = 1L;
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Unchecking the provider box clears and disables the type combo, so onOK saves no
				// provider type. Checking it enables the combo again but selects nothing.
				AbstractButton abButton = (AbstractButton) e.getSource();
				if(!abButton.isSelected()) {
					m_ComboProviderType.setSelectedIndex(-1);
					m_ComboProviderType.setEnabled(false);
				}
				else {
					m_ComboProviderType.setEnabled(true);
				}
			}
		};
		
		m_CheckBoxIsProvider = new JCheckBox(action);
		m_CheckBoxIsPatient = new JCheckBox(AdmText.L_USER_IS_PATIENT);
		m_CheckBoxIsProvider.setAlignmentX(JCheckBox.LEFT_ALIGNMENT);
		m_CheckBoxIsProvider.setAlignmentY(JCheckBox.TOP_ALIGNMENT);
		m_CheckBoxIsPatient.setAlignmentX(JCheckBox.LEFT_ALIGNMENT);
		m_CheckBoxIsPatient.setAlignmentY(JCheckBox.TOP_ALIGNMENT);
		JPanel panel = PanelFactory.createEmptyPanel(1);
		panel.setBorder(BorderFactory.createTitledBorder(AdmText.L_ROLES));
		
		JPanel cpanel = PanelFactory.createEmptyPanel(0);
		// The two fillers indent the provider-type label and combo under the provider check box.
		cpanel.add(PanelFactory.createFillerX());
		cpanel.add(PanelFactory.createFillerX());
		cpanel.add(new JLabel(AdmText.L_PROVIDER_TYPE));
		cpanel.add(m_ComboProviderType);
		panel.add(m_CheckBoxIsProvider);
		panel.add(cpanel);
		panel.add(m_CheckBoxIsPatient);
		return panel;
	}
	
	/**
	 * The box starts unchecked and is set from the stored lock attribute by setUserFields. In onOK
	 * its state decides whether the lock is reset to 0 or the stored lock attribute is marked
	 * deleted.
	 */
	JPanel createUserLockingPanel(){
		m_CheckBoxLockedUser = new JCheckBox(AdmText.L_UNLOCK_USER,false);
		m_CheckBoxLockedUser.setAlignmentX(JCheckBox.LEFT_ALIGNMENT);
		m_CheckBoxLockedUser.setAlignmentY(JCheckBox.TOP_ALIGNMENT);
		
		JPanel panel = PanelFactory.createEmptyPanel(1);
		panel.setBorder(BorderFactory.createTitledBorder(AdmText.L_USER_LOCKING));
		panel.add(m_CheckBoxLockedUser);
		
		return panel;
	}
	
	//------------------------------------------------------------------------
	/**
	 * Creates the user input fields
	 */
	private void createUserFields() {
		m_labelStringsUser = new String[NUM_U_FIELDS];
		m_entryFieldsUser = new JTextField[NUM_U_FIELDS];
		m_labelStringsUser[IDXU_USERNAME]    = ResourceLabels.L_Username;
		m_labelStringsUser[IDXU_PASSWORD]	   = ResourceLabels.L_Password;
		m_labelStringsUser[IDXU_RT_PASSWORD] = ResResource.L_RETYPE_PASSWORD;
		m_labelStringsUser[IDXU_ADUSERNAME] = ResResource.L_AD_USERNAME;
		
		m_entryFieldsUser[IDXU_USERNAME] = new RxTextField(25);
		RxTextField temp = (RxTextField)m_entryFieldsUser[IDXU_USERNAME];
		// setMaxLength limits the username to 85 characters.
		temp.setMaxLength(85);
		// The casts to JPasswordField in getUserFromUI and isInputOk rely on these two fields
		// being password fields.
		m_entryFieldsUser[IDXU_PASSWORD] = new RxPasswordField(25);
		m_entryFieldsUser[IDXU_RT_PASSWORD] = new RxPasswordField(25);
		m_entryFieldsUser[IDXU_ADUSERNAME] = new RxTextField(25);
	}
	
	//------------------------------------------------------------------------
	/**
	 * Sets user and person data to UI components
	 */
	private final void setUserFields() {
		CPerson cperson = m_CUser.getCPerson();
		
		// The person-related panels and role boxes are filled only when the user has a CPerson.
		// The account fields and group boxes below are filled either way.
		if(cperson!=null) {
			m_InputPanelPerson.setPerson(cperson.getPerson());
			m_InputPanelHomeAddress.setAddress(cperson.getAddress(1));
			m_InputPanelContact.setAttributeTexts(cperson);
			m_InputPanelPhoto.setPatientPhoto(m_App.getCurrentUser(), new CPatient(m_CUser.getCPerson()));
			//
			// Check attributes
			//
			PersonAttrib attrib = cperson.getAttrib(CPerson.AT_IS_PATIENT);
			
			// A role box is checked only when its attribute exists, has status 1 and has a
			// non-zero integer value. Otherwise the box keeps its unchecked state.
			if(attrib!=null && attrib.getStatus()==1) {
				if(attrib.getIntValue()!=0) {
					m_CheckBoxIsPatient.setSelected(true);
				}
			}

			attrib = cperson.getAttrib(CPerson.AT_IS_PROVIDER);
			
			if(attrib!=null && attrib.getStatus()==1) {
				if(attrib.getIntValue()!=0) {
					m_CheckBoxIsProvider.setSelected(true);

					attrib = cperson.getAttrib(CPerson.AT_PROVIDER_TYPE);
					
					if(attrib!=null && attrib.getStatus()==1) {
						// Maps the stored provider code back to a combo index. For example, stored
						// type 3 matches m_ProviderCodes[1], so index 1 is selected. An unknown
						// code leaves the combo as it was.
						int index = -1;
						int type = attrib.getIntValue();
						
						for(int n=0;n<m_ProviderCodes.length;n++) {
							if(type==m_ProviderCodes[n]) {
								index=n;
							}
						}
						if(index>-1) {
							m_ComboProviderType.setSelectedIndex(index);
						}
					}
				}
			}
			
			// User locked value
			attrib = cperson.getAttrib(CPerson.AT_LOCK_USER);
			if(attrib!=null && attrib.getStatus()==1) {
				int user_locked = cperson.getAttribInteger(CPerson.AT_LOCK_USER);
				// Only the value 1 checks the lock box; any other stored value clears it.
				if(user_locked == 1) m_CheckBoxLockedUser.setSelected(true);
				else m_CheckBoxLockedUser.setSelected(false);
			}
			
			// Pass CPerson to clinic panel
			if(m_InputPanelClinic!=null) {
				m_InputPanelClinic.setCPerson(cperson);
			}
			
		}
		User user = m_CUser.getUser();
		
		m_entryFieldsUser[IDXU_USERNAME].setText(user.getUsername());
		// The username of an existing user can't be changed
		m_entryFieldsUser[IDXU_USERNAME].setEditable(false);
		// Taking the field out of focus traversal makes keyboard focus skip the read-only
		// username.
		m_entryFieldsUser[IDXU_USERNAME].setFocusable(false);
		m_entryFieldsUser[IDXU_ADUSERNAME].setText(user.getAduserName());
		// Both password fields are filled with the stored password value. updateUser compares the
		// entered password with that value, so leaving the fields untouched counts as no password
		// change.
		m_entryFieldsUser[IDXU_PASSWORD].setText(user.getPassword());
		m_entryFieldsUser[IDXU_RT_PASSWORD].setText(user.getPassword());
		LinkedList<GroupMembership> groupMemberships =
			m_CUser.getGroupMemberships();
		
		if(groupMemberships!=null) {
			for(GroupMembership membership:groupMemberships) {
				// Only memberships with status 1 check a box. Each is matched to a group by ID,
				// and the box at that group's list position is selected.
				if(membership.getStatus()!=1) {
					continue;
				}
				int groupID = membership.getGroupID();
				int nGroups = m_CGroups.size();
				
				for(int n=0;n<nGroups;n++) {
					Group group = m_CGroups.get(n).getGroup();
					
					if(group.getGroupID()==groupID) {
						m_groupBoxes[n].setSelected(true);
					}
				}
			}
		}
	}

	//------------------------------------------------------------------------
	/**
	 * Checks that the user name does not contain disallowed characters
	 */	
	private final boolean checkUserName() {
		// onOK calls this only when adding a user, because the username of an existing user can't
		// be edited.
		String username = m_entryFieldsUser[IDXU_USERNAME].getText();
		
		if(disallowedUsernameString(username)) {
			String strCaption = RxText.E_INVALID_INPUT;
			String strMsg;
			// The message lists the same characters that the pattern below rejects.
			strMsg = RxText.E_NOT_ALLOWED_CHARS + " \" \\ / [ ] : ; | = , + * ? < > %";
			JOptionPane.showMessageDialog(this,strMsg,strCaption,JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}
	
	/**
	 *  Tests whether the user name contains disallowed characters
	 * @param username
	 * @return TRUE if the parameter value is an invalid user name
	 */
	protected final static boolean disallowedUsernameString(String username)
	{
		// Pattern.matches needs the whole string to match, so the leading and trailing .* let one
		// disallowed character anywhere mark the name invalid; "a;b" is rejected. An empty name
		// does not match and passes this check.
		return Pattern.matches(".*[\"\\\\/\\[\\]:;|=,+%*?<>].*", username);
	}

	//------------------------------------------------------------------------
	/**
	 * Puts the values from the UI components to an User object
	 * @return the User object
	 */
	private final User getUserFromUI(User oldUser) {
		User user = null;
		
		if(oldUser!=null) {
			// Editing starts from a copy of the loaded user, so fields not on the form keep their
			// stored values. Only the username, password and AD name are overwritten.
			user = new User(oldUser);
		} else {
			user = new User();
		}
		user.setUsername(m_entryFieldsUser[IDXU_USERNAME].getText());
		// The char array from getPassword is turned into a String.
		user.setPassword(new String(((JPasswordField)
			m_entryFieldsUser[IDXU_PASSWORD]).getPassword()));
		user.setAduserName(m_entryFieldsUser[IDXU_ADUSERNAME].getText());
		
		return user;
	}
	
	//------------------------------------------------------------------------
	/**
	 * Gets the selected groups from data from the UI
	 * @return the List of GroupMembership objects
	 */
	private LinkedList<GroupMembership> getGroupsFromUI() {
		LinkedList<GroupMembership> groupMemberships =
			new LinkedList<GroupMembership>();
		
		int size = m_CGroups.size();
		
		// Relies on m_groupBoxes holding one box per group. A checked box at position n yields a
		// new membership carrying that group's ID.
		for(int n=0;n<size;n++) {
			if(m_groupBoxes[n].isSelected()) {
				CGroup cgroup = m_CGroups.get(n);
				GroupMembership groupMembership = new GroupMembership();
				groupMembership.setGroupID(cgroup.getGroup().getGroupID());
				groupMemberships.add(groupMembership);
			}
		}
		return groupMemberships;
	}
	
	//------------------------------------------------------------------------
	/**
	 * Checks that the user input is valid
	 */
	private boolean isInputOk(User user, Person person) {
		String strMissingField = null;
		
		// The passwords are read straight from both fields, because the retyped value has no place
		// in the User.
		String pwd = new String(
			((JPasswordField)m_entryFieldsUser[IDXU_PASSWORD]).getPassword());
		String pwd_rt = new String(
			((JPasswordField)m_entryFieldsUser[IDXU_RT_PASSWORD]).getPassword());
		
		// A password mismatch is reported first and returns at once, before any missing-field
		// check.
		if(!pwd.equals(pwd_rt)) {
			String strMsg = ResResource.E_PASSWORDS_DONT_MATCH;
			String strCaption = "";
			JOptionPane.showMessageDialog(this,strMsg,strCaption,
				JOptionPane.ERROR_MESSAGE);
			m_TabbedPane.setSelectedComponent(m_TabUser);
			return false;
		}
		// Each later check overwrites strMissingField and the selected tab, so only the last
		// failing field is named. With both the first name and the username empty, the message
		// names the username and the user tab is shown.
		if(person.getFirstName().length()==0) {
			strMissingField = ResourceLabels.L_FirstName;
			m_TabbedPane.setSelectedComponent(m_InputPanelPerson);
			m_InputPanelPerson.setInitialFocus();
		}
		if(person.getLastName().length()==0) {
			strMissingField = ResourceLabels.L_LastName;
			m_TabbedPane.setSelectedComponent(m_InputPanelPerson);
			m_InputPanelPerson.setInitialFocus();
		}
		if(user.getUsername().length()==0) {
			m_entryFieldsUser[IDXU_USERNAME].requestFocus();
			strMissingField = m_labelStringsUser[IDXU_USERNAME];
			m_TabbedPane.setSelectedComponent(m_TabUser);
		}
		
		if(strMissingField!=null) {
			String strCaption = RxText.E_REQ_FIELD_MISSING;
			String strMsg = strCaption + "\n" + strMissingField;
			JOptionPane.showMessageDialog(this,strMsg,strCaption,
				JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}
	
	
	//------------------------------------------------------------------------
	/**
	 * finds a specified user from the db
	 * @return the matching users
	 */
	private LinkedList<User> findUser(User user) throws Exception {
		User quser = new User();
		quser.setUsername(user.getUsername());
		// Returns every stored user whose record matches a query holding only this username.
		return m_ResourceProxy.selectUser(quser);
	}
	
	//------------------------------------------------------------------------
	/**
	 * finds out if specified windows logon name exists already
	 * @return true if the logon name was found
	 */
	private boolean findADlogon(User user)
	{
		String strADlogon = user.getAduserName();
		
		// An empty AD name counts as not found, and no lookup is made.
		if(strADlogon.isEmpty()) {
			return false;
		}
		
		// Any exception from the lookup is taken as not found, so only a lookup that returns
		// normally counts as an existing logon.
		try {
			LoginModule.getADUser(m_ResourceProxy, strADlogon, "");
		}
		catch(Exception ex) {
			return false;
		}
		return true;
	}
	
	//------------------------------------------------------------------------
	/**
	 * Checks if the groupmemberships have changed
	 * @return "true" if the group memberships are the same
	 * @param cuser_old old
	 * @param cuser_new [in/out] new
	 */
	static public boolean areMembershipsEqual(CUser cuser_old,CUser cuser_new) {
		// equals only ever moves from true to false, but the loop still runs to the end so that
		// every unchanged membership is marked clean.
		boolean equals = true;
		
		LinkedList<GroupMembership> memberships_old =
			cuser_old.getGroupMemberships();
		LinkedList<GroupMembership> memberships_new =
			cuser_new.getGroupMemberships();
		
		// A null list counts as empty.
		int size_old = memberships_old!=null ? memberships_old.size() : 0;
		int size_new = memberships_new!=null ? memberships_new.size() : 0;
		
		if(size_old!=size_new) {
			equals = false;
		}
		
		if(memberships_old!=null) {
			for(GroupMembership mem_old:memberships_old) {
				// Example: old {A active, B active} and new {A active} give sizes 2 and 1, so the
				// result is false. A in the new user is marked clean, and B, missing from the new
				// user, also sets false. Memberships that exist only in the new user are caught
				// only by the size check.
				GroupMembership mem_new = cuser_new.getMembership(mem_old.getGroupID());
				
				if(mem_new==null
				|| mem_new.getStatus()!=mem_old.getStatus()) {
					equals = false;
				} else {
					// Unchanged membership
					mem_new.setClean();
				}
			}
		}
		return equals;
	}
	
	//------------------------------------------------------------------------
	/**
	 * Sets the changed group memberships as deleted
	 * @param cuser_old
	 * @param cuser_new [in/out]
	 */
	private void markRemovedMemberships(CUser cuser_old,CUser cuser_new) {
		LinkedList<GroupMembership> memberships_old =
			cuser_old.getGroupMemberships();
		LinkedList<GroupMembership> memberships_new =
			cuser_new.getGroupMemberships();
		
		if(memberships_old!=null) {
			for(GroupMembership mem_old:memberships_old) {
				GroupMembership mem_new = cuser_new.getMembership(mem_old.getGroupID());
				
				// Continuing the example, B has no counterpart in the new user, so a copy of B
				// with status 3 is appended to the new user's list. Status 3 is the value this
				// dialog uses for deleted entries.
				if(mem_new==null) {
					// Membership deleted
					mem_new = new GroupMembership(mem_old);
					mem_new.setStatus(3);
					memberships_new.add(mem_new);
				}
			}
		}
	}
	
	//------------------------------------------------------------------------
	/**
	 * Inserts a user
	 */
	private CUser insertUser(CUser cuser)
			throws Exception {
		CUser retval = null;
		User user = cuser.getUser();
		Person person = cuser.getCPerson().getPerson();
        // The duplicate checks run before any change is made, in this order: a stored person with
        // the same external ID, the same username, then an AD logon already in use. Each shows a
        // warning and returns null, and onOK then keeps the dialog open.
        LinkedList<Person> personRecs = ResTools.findPersonByExtID(
        		m_ResourceProxy, person.getExternalID(),null);
        Person personRec = (personRecs == null || personRecs.isEmpty()) ? null : personRecs.getFirst();

		if(personRec != null) {
			JOptionPane.showMessageDialog(this, ResResource.E_PERSON_EXISTS,
							ResResource.T_PERSON_EXISTS, JOptionPane.WARNING_MESSAGE);
			m_TabbedPane.setSelectedComponent(m_InputPanelPerson);
			m_InputPanelPerson.setInitialFocus();
			return null;
		}
		LinkedList<User> list = findUser(user);
		
		if(list!=null && list.size()>0) {
			JOptionPane.showMessageDialog(this,AdmText.M_USER_EXISTS,
				AdmText.T_USER_EXISTS,JOptionPane.WARNING_MESSAGE);
			return null;
		}
		
		if(findADlogon(user)) {
			JOptionPane.showMessageDialog(this,AdmText.M_ADUSER_EXISTS,
				AdmText.T_USER_EXISTS,JOptionPane.WARNING_MESSAGE);
			return null;
		}
		
		// Internal logon
		String pwd = LoginModule.crPwd(user.getPassword());
		// The plain password from the form is replaced by the result of LoginModule.crPwd before
		// saving.
		user.setPassword(pwd);
		
		// Set password changed timestamp
		cuser.getCPerson().setAttrib(CPerson.AT_PWD_UPDATE_DATE,RxTimeTools.getDateInt());
		// A failing cloud check also returns null. onOK rebuilds the user from the form on the
		// next OK, so the password replaced above is not carried over.
		boolean valid = m_CloudConnector.validateCloudValues(cuser);
		if(!valid)
			return null;
		retval = m_ResourceProxy.insertUser(cuser);
		return retval;
	}
	
	//------------------------------------------------------------------------
	/**
	 * Updates the user
	 */
	private boolean updateUser(
			User user, CPerson cperson,
			LinkedList<GroupMembership> groupMemberships)
	throws Exception {
		
		User old_user = m_CUser.getUser();
		boolean isDirty = false;
		Person old_person = m_CUser.getCPerson().getPerson();
		Person new_person = cperson.getPerson();
		// The new person takes the stored person ID so that the proxy updates the existing person
		// record.
		new_person.setPersonID(old_person.getPersonID());
		
		//
		// Check for duplicate Windows user name (Active Directory logon)
		//
		if(user.getAduserName()!=null) {
			// The AD duplicate search runs only when the name differs from the stored one, so
			// keeping one's own AD name is not reported as a duplicate.
			if(!user.getAduserName().equals(old_user.getAduserName())==true) {
				// Name has changed, do search
				if(findADlogon(user)) {
					JOptionPane.showMessageDialog(this,AdmText.M_ADUSER_EXISTS,
						AdmText.T_USER_EXISTS,JOptionPane.WARNING_MESSAGE);
					return false;
				}
			}
		}
		
		//
		// Fields changed from NULL mark the person modified
		//
		if(old_person.getGender()==null && new_person.getGender()!=null
		|| old_person.getInitials()==null && new_person.getInitials()!=null
		|| old_person.getMaidenName()==null && new_person.getMaidenName()!=null
		|| old_person.getMaritalStatus()==null && new_person.getMaritalStatus()!=null
		|| old_person.getNameSuffix()==null && new_person.getNameSuffix()!=null
		|| old_person.getNickName()==null && new_person.getNickName()!=null
		|| old_person.getOccupation()==null && new_person.getOccupation()!=null
		|| old_person.getSecondName()==null && new_person.getSecondName()!=null
		|| old_person.getThirdName()==null && new_person.getThirdName()!=null
		|| old_person.getTitle()==null && new_person.getTitle()!=null) {
			isDirty = true;
		} else {
			// When no field went from null to a value, isEqual decides. The person is marked clean
			// only when isEqual reports equal and the CPerson reports itself dirty.
			if(!old_person.isEqual(new_person)) {
				isDirty = true;
			} else if(!cperson.isDirty()) {
				isDirty = true;
			} else {
				new_person.setClean();
			}
		}
		
		boolean setEqClean = true;
		// Any difference between the stored and new attributes makes the update dirty.
		if(!m_CUser.getCPerson().attributesEqual(cperson,setEqClean)) {
			isDirty = true;
		}
		
		// The key IDs come from the stored user so that the update targets the same user, person,
		// external and system records.
		user.setUserID(m_CUser.getUser().getUserID());
		user.setPersonID(m_CUser.getUser().getPersonID());
		user.setExternalID(m_CUser.getUser().getExternalID());
		user.setSystemID(m_CUser.getUser().getSystemID());
		
		// An AD name that differs from the stored one, or that appears where none was stored,
		// makes the update dirty.
		if(user.getAduserName()!=null) {
			if(old_user.getAduserName()!=null) {
				if(!user.getAduserName().equals(old_user.getAduserName())) {
					isDirty = true;
				}
			} else {
				isDirty = true;
			}
		}
		
		// Both password fields were pre-filled with the stored value, so an unchanged field equals
		// old_user's password and is not passed through crPwd again. Only a newly typed password
		// is replaced, and that also resets the password age and change date.
		if(!user.getUsername().equals(old_user.getUsername())
		|| !user.getPassword().equals(old_user.getPassword())
		|| isDirty) {
			// Password has changed
			if(!user.getPassword().equals(old_user.getPassword())) {
				String pwd = LoginModule.crPwd(user.getPassword());
				user.setPassword(pwd);
				
				// Reset password expiration:
				// Reset password age
				cperson.setAttrib(108,0);
				
				// Set password changed timestamp
				cperson.setAttrib(CPerson.AT_PWD_UPDATE_DATE,RxTimeTools.getDateInt());
			}
			
			user.setUpdatedDate(0);
			user.setUpdatedTime(0);
			isDirty = true;
		} else {
			// With nothing changed, the user record is marked clean.
			user.setClean();
		}
		
		CUser cuser = new CUser(cperson, user, groupMemberships, null);
		
		// areMembershipsEqual runs before markRemovedMemberships, so the status-3 entries appended
		// by the second call do not affect its size comparison.
		if(!areMembershipsEqual(m_CUser, cuser)) {
			isDirty = true;
		}
		markRemovedMemberships(m_CUser, cuser);
		
		//validate cloud values when save is pressed
		boolean valid = m_CloudConnector.validateCloudValues(cuser);
		// A failed cloud check returns false, so onOK keeps the dialog open and nothing is saved.
		if(!valid)	return false;
		
		boolean cloudValuesChanged = false;
		cloudValuesChanged = m_CloudConnector.cloudValuesChanged(m_CUser, cuser);
		// A change in the cloud or DDX values forces an update even when the user, person and
		// memberships are unchanged.
		if(cloudValuesChanged || isDirty) {
			isDirty = true;
		}
		
		//validate ddx values before saving ddx settings
		m_DDXConnector.validateCloudValues(cuser);
		boolean ddxValuesChanged = false;
		
		ddxValuesChanged  = m_DDXConnector.cloudValuesChanged(m_CUser, cuser);
		if(ddxValuesChanged || isDirty) {
			isDirty = true;
		}
		
		if(isDirty) {
			// The proxy returns the saved user. Its contents are copied into the existing m_CUser
			// object instead of replacing it, so code holding that object sees the saved state.
			cuser = m_ResourceProxy.updateUser(m_CUser, cuser);
			
			// Update the current content
			m_CUser.updateContents(cuser);
			
			if(groupMemberships!=null) {
				// Re-get the permissions
				Set<Integer> permissions =
					m_ResourceProxy.getPermissions(m_CUser.getGroupMemberships());
				
				m_CUser.setPermissions(permissions);
			}
			
			if(cloudValuesChanged) {
				// Cloud settings take effect after a restart
				JOptionPane.showMessageDialog(null, ResBase.MSG_CLOUD_SETTINGS_REQUIRE_RESTART,
						ResBase.L_TALTALOR_ONLINE,JOptionPane.INFORMATION_MESSAGE);
			}
		}
		// Returns true both when an update was sent and when nothing had changed, so onOK closes
		// the dialog in either case.
		return true;
	}
	
	//------------------------------------------------------------------------
	/**
	 * Gets the help code for the current panel
	 * @return the help code
	 */
	@Override
	protected int getHelpCode() {
		return 913;
	}
	
	//------------------------------------------------------------------------
	/**
	 * Called when OK button is pressed
	 */
	@Override
	protected void onOK() {
		User oldUser = null;
		
		if(m_CUser!=null) {
			oldUser = m_CUser.getUser();
		}
		
		// Only a new user's name is checked, since an existing username can't be edited.
		if(oldUser==null && !checkUserName()) {
			return;
		}
		
		User user = getUserFromUI(oldUser);
		
		Person oldPerson = null;
		CPerson oldCPerson = null;
		
		if(m_CUser!=null) {
			oldPerson = m_CUser.getCPerson().getPerson();
			oldCPerson = m_CUser.getCPerson();
		}
		// When editing, the panel builds the person starting from the stored person.
		Person person = m_InputPanelPerson.getPerson(oldPerson);
		
		if(!isInputOk(user,person)) {
			return;
		}
		
		LinkedList<GroupMembership> groupMemberships = getGroupsFromUI();
		
		// With no group checked, a warning is shown and the dialog stays open without saving.
		// getGroupsFromUI never returns null, so only the empty case applies.
		if(groupMemberships==null||groupMemberships.isEmpty()) {
			JOptionPane.showMessageDialog(this,AdmText.M_GROUP_REQUIRED,getTitle(),
				JOptionPane.WARNING_MESSAGE);
		} else {
			// The contact and person panels append their attributes to one shared list, which
			// becomes the new CPerson together with the home address.
			LinkedList<PersonAttrib> attributes = new LinkedList<PersonAttrib>();
			m_InputPanelContact.getAttributes(attributes);
			m_InputPanelPerson.getAttributes(attributes);
			Address address = m_InputPanelHomeAddress.getAddress();
			LinkedList<Address> addresses = new LinkedList<Address>();
			
			if(address!=null) {
				// The address takes the person's language ID.
				address.setLanguageID(person.getLanguageID());
				addresses.add(address);
			}
			CPerson cperson = new CPerson(person, attributes, addresses);
			boolean pinOk = m_InputPanelPerson.isPinValid();
			
			// An invalid PIN asks for confirmation. Any answer other than Yes returns and keeps
			// the dialog open.
			if(pinOk == false ) {
				int res = JOptionPane.showConfirmDialog(this,
								ResResource.Q_SAVE_ANYWAY,
								ResResource.E_MSG_INVALID_SSN_NUMBER,
								JOptionPane.YES_NO_OPTION,
								JOptionPane.WARNING_MESSAGE);
				if ( res != JOptionPane.YES_OPTION )
					return;
			}
			
			//
			// Set Provider and patient status
			//
			
			if(m_CheckBoxIsPatient.isSelected()) {
				// A checked role sets its attribute to 1. An unchecked role while editing copies
				// the stored attribute with status 3 so that the update deletes it. While adding,
				// an unchecked role is simply left out.
				cperson.setAttrib(CPerson.AT_IS_PATIENT,1);
			} else if(oldCPerson!=null){
				// Mark attribute deleted
				PersonAttrib oldAttrib =
					oldCPerson.getAttrib(CPerson.AT_IS_PATIENT);
				if(oldAttrib!=null) {
					PersonAttrib newAttrib = new PersonAttrib(oldAttrib);
					newAttrib.setStatus(3);
					cperson.addAttrib(newAttrib);
				}
			}
			
			if(m_CheckBoxIsProvider.isSelected()) {
				cperson.setAttrib(CPerson.AT_IS_PROVIDER,1);
				int index = m_ComboProviderType.getSelectedIndex();
				
				// With no type selected, for example index -1 after the provider box was unchecked
				// and checked again, no provider type is stored.
				if(index>=0) {
					cperson.setAttrib(CPerson.AT_PROVIDER_TYPE,m_ProviderCodes[index]);
				}
			} else if(oldCPerson!=null){
				PersonAttrib oldAttrib =
					oldCPerson.getAttrib(CPerson.AT_IS_PROVIDER);
				
				if(oldAttrib!=null) {
					PersonAttrib newAttrib = new PersonAttrib(oldAttrib);
					newAttrib.setStatus(3);
					cperson.addAttrib(newAttrib);
				}
			}
			
			//save user locking setting either 0 or 1
			if(!m_CheckBoxLockedUser.isSelected()){
				// An unchecked box writes lock 0, resets the wrong-password count and stamps
				// today's date as the password change date. A checked box while editing marks the
				// stored lock attribute deleted with status 3.
				cperson.setAttrib(CPerson.AT_LOCK_USER, 0);
				cperson.setAttrib(CPerson.AT_WRONG_PWD_COUNT,0);
				cperson.setAttrib(CPerson.AT_PWD_UPDATE_DATE,RxTimeTools.getDateInt());
			} else {
				if(oldCPerson!=null){
					PersonAttrib oldAttrib =
						oldCPerson.getAttrib(CPerson.AT_LOCK_USER);
					
					if(oldAttrib!=null) {
						PersonAttrib newAttrib = new PersonAttrib(oldAttrib);
						newAttrib.setStatus(3);
						cperson.addAttrib(newAttrib);
					}
				}
			}

			// Every person saved here is marked as a user.
			cperson.setAttrib(CPerson.AT_IS_USER,1);
			
			// Put values of the clinic panel to the CPerson
			if(m_InputPanelClinic!=null) {
				// The clinic panel writes its values after the role and lock attributes, so they
				// go into the same insert or update.
				m_InputPanelClinic.getAttributes(cperson);
			}
			
			try {
				// A null from insertUser or false from updateUser means a warning or failed check
				// has already been shown, so the dialog stays open. Any exception from the proxy
				// is shown and logged, and the dialog also stays open.
				if(m_CUser==null) {
					CUser newCUser = new CUser(cperson, user, groupMemberships, null);
					m_CUser = insertUser(newCUser);
					if(m_CUser==null)
						return;
				} else {
					if(!updateUser(user,cperson,groupMemberships))
						return;
				}
			} catch(Exception ex) {
				JOptionPane.showMessageDialog(this,ex.getMessage(),
					RxText.T_ERR_DB,JOptionPane.ERROR_MESSAGE);
				RxLogWriter.LOG.error(ex);
				return;
			}
			
			// Update the unit user settings timestamp when needed
			updateUnitUserSettingsTimestampIfNeeded(cperson);
			dispose();
		}
	}
	
	/**
	 * Updates the unit user settings timestamp if the clinic panel exists and
	 * either the photo or the unit settings attribute has changed
	 * @param cperson
	 */
	private void updateUnitUserSettingsTimestampIfNeeded(CPerson cperson){
		if(m_InputPanelClinic != null){
			boolean updateTimestamp = false;
			// A changed photo is checked first. Otherwise the dirty flag of the clinic's
			// patient-identification attribute decides.
			if (m_InputPanelPhoto.isPatientPhotoChanged()){
				updateTimestamp = true;
			}else{
				PersonAttrib attr = cperson.getAttrib(CPerson.AT_PATIENT_IDENTIFICATION_REQUIRED);
				if (attr!=null && attr.isDirty())
					updateTimestamp = true;
			}
			if (updateTimestamp)
				m_InputPanelClinic.updateSettingsTimestamp();
		}
	}
	
	//------------------------------------------------------------------------
	/**
	 * Cancel button pressed
	 */
	@Override
	protected final void onCancel() {
		// Clearing m_CUser makes getCUser return null, so the caller can tell Cancel from a saved
		// user, even when an existing user was opened.
		m_CUser = null;
		dispose();
	}
	
	/**
     * Selects the cloud tab, or tab 3 if that fails, and optionally
     * disables the other tabs.
     */
    public void selectCloudTab(boolean disableOtherTabs) {
    	try {
    		// setSelectedComponent throws IllegalArgumentException when the component is not in
    		// the pane. The fallback then selects position 3.
    		m_TabbedPane.setSelectedComponent(m_TabOnline);
    	} catch(Exception ex) {
    		m_TabbedPane.setSelectedIndex(IDXU_ADUSERNAME);
    	}
    	
    	if(disableOtherTabs) {
    		// Disables positions 0 to 2 (user, personal and contact), position 3 unless it is the
    		// online tab itself, and the DDX tab. Position 3 is the photo tab when editing and the
    		// online tab when adding. The clinic tab, when present, stays enabled.
    		m_TabbedPane.setEnabledAt(IDXU_USERNAME, false);
    		m_TabbedPane.setEnabledAt(IDXU_PASSWORD, false);
    		m_TabbedPane.setEnabledAt(IDXU_RT_PASSWORD, false);
    		if(m_TabbedPane.getComponentAt(IDXU_ADUSERNAME)!=m_TabOnline) {
    			m_TabbedPane.setEnabledAt(IDXU_ADUSERNAME, false);
    		}
    		m_TabbedPane.setEnabledAt(m_TabbedPane.indexOfComponent(m_TabDDX), false);
    	}
    }
    
    /**
     * Works like selectCloudTab for the DDX tab: on failure it falls back to position 3. With
     * disableOtherTabs it disables positions 0 to 3 and the online tab, leaving the DDX tab and
     * any clinic tab enabled.
     */
    public void selectDDXTab(boolean disableOtherTabs) {
    	try {
    		m_TabbedPane.setSelectedComponent(m_TabDDX);
    	} catch(Exception ex) {
    		m_TabbedPane.setSelectedIndex(IDXU_ADUSERNAME);
    	}
    	
    	if(disableOtherTabs) {
    		m_TabbedPane.setEnabledAt(IDXU_USERNAME, false);
    		m_TabbedPane.setEnabledAt(IDXU_PASSWORD, false);
    		m_TabbedPane.setEnabledAt(IDXU_RT_PASSWORD, false);
    		m_TabbedPane.setEnabledAt(IDXU_ADUSERNAME, false);
    		m_TabbedPane.setEnabledAt(m_TabbedPane.indexOfComponent(m_TabOnline), false);
    	}
    }

}
