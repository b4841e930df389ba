/*
 * Modal dialog that assigns a provider to a patient. The user picks a group, the table lists the
 * providers in that group, and OK turns the selected row into an assignment record through the
 * resource proxy. Choosing a group calls providerGroupSelected, which refills m_Providers from
 * m_CUsers and loads it into the table. onOK rejects a provider already assigned in the patient
 * object or on the server; otherwise setAssignment inserts the record and updates the patient and
 * the matching users in memory. In multiselect mode, OK only checks that no person already has the
 * ID built from the seed, and it inserts nothing. getResult tells the caller whether OK or Cancel
 * closed the dialog.
 */
package vallanix.patient;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import belsatec.iadmin.AdmTools;
import belsatec.tools.UsageTrackingTools;
import belsatec.uikit.DateComboBox;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTable;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;
import vallanix.tools.ResTools;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Assignment;
import solmetra.typesg.Group;
import solmetra.typesg.GroupMembership;
import solmetra.typesg.Person;

/**
 * This component shows the providers of a group and provides possibility to
 * select end date of the assignment
 */
public final class AssignmentDlg extends RxDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * Providers of the selected group in table-row order, so a selected row index indexes this
	 * list directly.
	 */
	protected final LinkedList<CPerson> m_Providers = new LinkedList<CPerson>();
	/**
	 * The caller's user list. isAssigned and setAssignment add assignments to matching entries, so
	 * the caller sees those changes.
	 */
	private final LinkedList<CUser> m_CUsers;
	private final CUser m_CUser;
	/**
	 * Fetched once at construction and used to map the selected group name back to a group ID.
	 */
	private LinkedList<Group> m_Groups;
	private CPatient m_CPatient;
	private boolean m_IsPrimary;
	protected RxTable m_ProviderTable;
	protected DateComboBox m_ComboEndDate;
	private JComboBox<String> m_ComboGroup;
	protected JTextField m_GroupSeed;
	protected JCheckBox m_IncludeProvider;

	// return value
	private Assignment m_Assignment;
	private IResourceProxy m_ResourceProxy;
	private boolean m_MultiSelect;

	/**
	 * Starts as OK; only onCancel sets RESULT_CANCEL.
	 */
	private int m_Result = RESULT_OK;

	public static final int RESULT_CANCEL = -1;
	public static final int RESULT_OK = 0;

	public AssignmentDlg(Frame frameParent, JComponent source, IResourceProxy resourceProxy, CPatient cpatient,
			boolean isPrimary, LinkedList<CUser> cusers, CUser user, String title, boolean multiselect) {
		super(frameParent, title, true, true, false);
		m_MultiSelect = multiselect;
		m_ResourceProxy = resourceProxy;
		m_CPatient = cpatient;
		m_IsPrimary = isPrimary;
		// getGroups uses m_ResourceProxy, so this call must come after the proxy is stored.
		m_Groups = getGroups();
		m_CUsers = cusers;
		m_CUser = user;
		// create_GUI reads m_MultiSelect and m_ResourceProxy, so it must run after they are set.
		create_GUI();
		int width = 800;
		int height = getHeight();
		resizeDlg(source, width, height);
		if (frameParent != null) {
			setLocationRelativeTo(frameParent);
		}
		// JComboBox fires its action listener on setSelectedIndex, which fills the table with the
		// first group's providers when the dialog opens. This needs at least one group name in the
		// combo.
		m_ComboGroup.setSelectedIndex(0);
	}

	@Override
	protected int getHelpCode() {
		return 113;
	}

	protected void onOK() {

		m_Result = RESULT_OK;
		if (m_MultiSelect) {
			// The seed text has "000" appended to form a person ID; the default seed "0000" gives
			// "0000000". If any person already has that ID, OK is refused and the dialog stays
			// open.
			String id = m_GroupSeed.getText() + "000";
			RxLogWriter.LOG.debug("AssignmentDlg:onOK:checking existance of patient id:" + id);
			LinkedList<Person> persons = ResTools.findPersonByID(m_ResourceProxy, id);
			if (persons != null && !persons.isEmpty()) {
				JOptionPane.showMessageDialog(this, ResResource.MSG_ASSIGNMENT_PATIENT_EXISTS,
						ResResource.L_ASSIGNMENT_PATIENT_EXISTS, JOptionPane.ERROR_MESSAGE);
				return;
			}
			dispose();
			return;
		}

		int nIndex = m_ProviderTable.getSelectedRow();
		// With no row selected, OK does nothing and the dialog stays open.
		if (nIndex >= 0 && m_Providers != null) {
			CPerson provider = m_Providers.get(nIndex);
			if (provider != null) {
				String providerName = provider.getName(RxSettings.getGN(RxSettings.KEY_GN_PERSON_NAME_DISPLAY_ORDER, 0));

				// The in-memory patient is checked first, then the server through isAssigned.
				// Either kind of existing assignment blocks a new insert.
				if (m_CPatient.isAssignedTo(provider.getPersonID())) {
					JOptionPane.showMessageDialog(this, ResResource.E_ALREADY_ASSIGNED + "  " + providerName,
							getTitle(), JOptionPane.WARNING_MESSAGE);
					return;
				}
				if (isAssigned(m_CPatient.getPersonID(), provider, providerName))
					return;
				// If the write fails, the error is shown and the dialog stays open for another try
				// or a cancel.
				try {
					setAssignment(provider);
				} catch (Exception e) {
					String msg = ResResource.E_CREATE_ASSIGNMENT + "\n" + e;
					RxLogWriter.LOG.info(msg, true);
					JOptionPane.showMessageDialog(this, msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
					RxLogWriter.LOG.info(msg, true);
					return;
				}
			}
			dispose();
			return;
		}
	}

	protected void onCancel() {
		m_Result = RESULT_CANCEL;
		dispose();
	}

	public int getResult() {
		return m_Result;
	}

	/**
	 * Returns true both when an assignment already exists and when the lookup fails, so a lookup
	 * error also blocks creation. When one exists, the first result is added to the matching user,
	 * and the provider is linked to the patient as primary if the patient has none, otherwise as
	 * secondary.
	 */
	private boolean isAssigned(int patientID, CPerson provider, String providerName) {
		Assignment assignment = new Assignment();
		assignment.setPatientID(patientID);
		assignment.setProviderID(provider.getPersonID());
		LinkedList<Assignment> assignments = null;

		try {
			assignments = m_ResourceProxy.selectAssignments(assignment);
		} catch (Throwable e) {
			String msg = ResResource.E_FIND_ASSIGNMENT + "\n" + e;
			RxLogWriter.LOG.info(msg, true);
			JOptionPane.showMessageDialog(this, msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			RxLogWriter.LOG.info(msg, true);
			return true;
		}

		if (assignments != null && !assignments.isEmpty()) {

			JOptionPane.showMessageDialog(this, ResResource.E_ALREADY_ASSIGNED + "  " + providerName, getTitle(),
					JOptionPane.WARNING_MESSAGE);

			// update m_CUsers with the found assignment
			int providerID = provider.getPersonID();
			for (CUser cuser : m_CUsers) {
				if (cuser.getPersonID() == providerID) {
					cuser.addAssignment(assignments.getFirst());
					break;
				}
			}

			// update  m_CPatient with new assignment linked to provider
			if (m_CPatient.getProvider() == null) {
				m_CPatient.setProvider(provider);
			} else {
				m_CPatient.addSecondaryProvider(provider);
			}
			return true;
		}
		return false;
	}

	/**
	 * Throws on any failure, and onOK reports it. If updating the old primary fails, no new
	 * assignment is inserted.
	 */
	private void setAssignment(CPerson provider) throws Exception {

		Assignment assignment = new Assignment();

		if (m_IsPrimary) {

			// Delete the primary assignment to separate provider
			CPerson old_provider = m_CPatient.getProvider();
			if (old_provider != null) {
				try {
					Assignment ass = new Assignment();
					ass.setPatientID(m_CPatient.getPersonID());
					ass.setProviderID(old_provider.getPersonID());
					LinkedList<Assignment> assignments = m_ResourceProxy.selectAssignments(ass);

					// The old primary assignment is given status 3 only when exactly one record is
					// found. With zero or several records, nothing is changed and the insert still
					// goes ahead.
					if (assignments != null && assignments.size() == 1) {
						ass = assignments.getFirst();
						Assignment new_ass = new Assignment(ass);
						new_ass.setStatus(3);
						new_ass.setUpdatedBy(m_CUser.getPersonID());

						m_ResourceProxy.updateAssignment(ass, new_ass);
					}
				} catch (Exception e) {
					throw new Exception(ResResource.E_UPDATE_ASSIGNMENT + "\n" + e);
				}
			}
			// Create the primary assignment for new provider
			assignment.setIsPrimary(1);
		}

		// create a new assignment for new provider
		assignment.setProviderID(provider.getPersonID());
		assignment.setPatientID(m_CPatient.getPersonID());
		assignment.setEndDate(m_ComboEndDate.getDateInt());
		assignment.setUpdatedBy(m_CUser.getPersonID());

		// The object returned by the proxy is kept and linked into the patient and users, not the
		// locally built one.
		m_Assignment = m_ResourceProxy.insertAssignment(assignment);

		// update the CPatient to have the CProvider and it also has to have the
		// assignment refer to it
		if (m_IsPrimary) {
			m_CPatient.setProvider(provider);
		} else {
			m_CPatient.addSecondaryProvider(provider);
		}

		// syncronize the assignments too
		int id = provider.getPersonID();
		// Only the first user with the provider's ID receives the new assignment.
		for (CUser cuser : m_CUsers) {
			if (cuser.getPersonID() == id) {
				cuser.addAssignment(m_Assignment);
				break;
			}
		}

		// m_CUser is checked on its own, in addition to any list entry with the same person ID.
		if (m_CUser.getPersonID() == id) {
			m_CUser.addAssignment(m_Assignment);
		}
	}

	private void create_GUI() {

		// create the content pane
		Container contentPane = getContentPane();

		// do the list of groups
		AdmTools.getCGroups(this, m_ResourceProxy);

		// getGroupID later matches these names against m_Groups using exact string equality.
		m_ComboGroup = new JComboBox<String>(AdmTools.getGroupNames());
		UsageTrackingTools.setOnlyIdForRobot(m_ComboGroup, "ResResource.L_ASSIGNMENT_PROVIDERS_BY_GROUP");
		m_ComboGroup.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				providerGroupSelected();
			}
		});

		int year = RxTimeTools.getCurrentYear();
		// The end-date choices run from the current year to six years ahead.
		m_ComboEndDate = new DateComboBox(year, year + 6, true);
		UsageTrackingTools.setOnlyIdForRobot(m_ComboEndDate, "ResResource.L_ASSIGNMENT_EXPIRY_DATE");
		String[] labels = new String[] { ResResource.L_ASSIGNMENT_PROVIDERS_BY_GROUP, ResResource.L_ASSIGNMENT_EXPIRY_DATE };
		JComponent[] components = new JComponent[] { m_ComboGroup, m_ComboEndDate };

		JPanel inputPanel = PanelFactory.createInputPanel(labels, components, null);
		inputPanel.add(PanelFactory.createFillerY());

		if (m_MultiSelect) {
			JPanel optionPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

			JPanel seedPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			JLabel seedLabel = new JLabel(ResResource.L_SEED_FOR_VIRTUAL_PATIENT);
			m_GroupSeed = new JTextField("0000");
			m_GroupSeed.setMaximumSize(new Dimension(999, (int) m_ComboGroup.getPreferredSize().getHeight()));
			seedPanel.add(seedLabel);
			seedPanel.add(PanelFactory.createFillerX());
			seedPanel.add(m_GroupSeed);

			m_IncludeProvider = new JCheckBox(ResResource.L_INCLUDE_PROVIDER_NAME);
			optionPanel.add(seedPanel);
			optionPanel.add(m_IncludeProvider);
			inputPanel.add(optionPanel);
		}

		inputPanel.add(PanelFactory.createFillerY());

		m_ComboGroup.setMaximumSize(new Dimension(150, m_ComboGroup.getPreferredSize().height));

		LayoutTools.makeSameSize(components, (short) 4);
		contentPane.add(inputPanel);
		contentPane.add(Box.createVerticalStrut(4));

		// add the table with the providers
		String[] columnHeaders = new String[] { ResourceLabels.L_PersonID, ResourceLabels.L_Title, ResourceLabels.L_LastName, ResourceLabels.L_FirstName, ResResource.L_PHONE_NUMBER };

		TableModelPerson tm = new TableModelPerson(columnHeaders, m_Providers);

		m_ProviderTable = new RxTable(tm);
		if (m_MultiSelect) {
			// Multiple selection is enabled only in multiselect mode. The single-select path in
			// onOK reads only getSelectedRow.
			m_ProviderTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		}
		JScrollPane sp = new JScrollPane();
		sp.getViewport().setBackground(m_ProviderTable.getBackground());
		sp.getViewport().add(m_ProviderTable);
		sp.setAlignmentX(JScrollPane.LEFT_ALIGNMENT);
		contentPane.add(sp);

		// add the OK CANCEL panel
		addOkCancelPanel();

		pack();

	}

	private void providerGroupSelected() {

		// loop through the users finding providers
		int groupID = getGroupID();
		// The list is rebuilt on every group change, and only users marked as providers with a
		// membership in the selected group are added.
		m_Providers.clear();
		for (CUser c : m_CUsers) {
			if (c.isProvider() && c.getGroupMemberships() != null) {
				for (GroupMembership member : c.getGroupMemberships()) {
					if (member.getGroupID() == groupID) {
						m_Providers.add(c.getCPerson());
					}
				}
			}
		}
		m_ProviderTable.setTableData(m_Providers);

	}

	/**
	 * Retrieve the groupID from the combo box (which stores group names) by
	 * searching through our internal list of groups
	 */
	private int getGroupID() {

		String name = (String) m_ComboGroup.getSelectedItem();
		for (Group group : m_Groups) {
			if (group.getGroupName().equals(name)) {
				return group.getGroupID();
			}
		}
		// Returns 0 when no loaded group has the selected name.
		return 0;
	}

	/**
	 * On a server error, shows the message and returns null.
	 */
	private LinkedList<Group> getGroups() {
		LinkedList<Group> ret = null;

		try {
			ret = m_ResourceProxy.selectGroup(new Group());
		} catch (Exception e) {
			String msg = ResResource.E_GET_GROUPS + "\n" + e;
			RxLogWriter.LOG.info(msg, true);
			JOptionPane.showMessageDialog(this, msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
		}
		return ret;
	}
}
