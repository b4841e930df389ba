package vallanix.patient;

import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.typesg.Person;

/**
 * Modal dialog for a worklist patient whose name and birth date match a saved patient while the
 * patient IDs differ. It shows both side by side; the user either uses the saved patient (its
 * existing ID) or creates a new patient with the worklist ID. getSolvedPatient returns the outcome.
 */
public class PatientNameConflictDlg extends RxDialog {

	/**
	 * Indices into m_SolutionButtons, in the array's order.
	 */
	private static final int SOL_USE_EXISTING_ID = 0;
	private static final int SOL_CREATE_NEW = 1;

	private IResourceProxy m_ResourceProxy;

	private Person m_SavedPatient; // currently in db
	private Person m_ConflictingPatient; // from the worklist
	private Person m_SolvedPatient; // solved

	/**
	 * There is one button per SOL_* index.
	 */
	private JRadioButton[] m_SolutionButtons = new JRadioButton [2];

	public PatientNameConflictDlg(	Frame owner,
											JComponent source,
											IResourceProxy resourceProxy,
											Person savedPatient,
											Person conflictingPatient )
	{
		super(owner, ResResource.T_PATIENT_ID_MISMATCH, true, true);
		m_ResourceProxy = resourceProxy;
		m_SavedPatient = savedPatient;
		m_ConflictingPatient = conflictingPatient;
		create_GUI();
		if (source != null)
			setLocationRelativeTo(source);
	}

	/**
	 * Null until OK succeeds, and still null after Cancel.
	 */
	public Person getSolvedPatient() {
		return m_SolvedPatient;
	}

	private void create_GUI() {
		// From top to bottom the dialog shows the saved patient, the choice, then the worklist
		// patient.
		JPanel personPanel_1 = createPersonPanel(m_SavedPatient);
		personPanel_1.setBorder(BorderFactory.createTitledBorder(ResResource.L_PATIENT_INFO_IN_DATABASE));
		add( personPanel_1 );
		add( PanelFactory.createFillerY() );

		m_SolutionButtons[SOL_USE_EXISTING_ID] = new JRadioButton(ResResource.L_USE_EXISTING_PATIENT_ID);
		m_SolutionButtons[SOL_CREATE_NEW] = new JRadioButton(ResResource.L_CREATE_NEW_PATIENT_WITH_NEW_ID);
		// The saved patient is the preselected choice.
		m_SolutionButtons[SOL_USE_EXISTING_ID].setSelected(true);
		JPanel solutionPanel = PanelFactory.createRadioButtonPanel(ResResource.L_SOLUTION, m_SolutionButtons);
		add( solutionPanel );
		add( PanelFactory.createFillerY() );

		JPanel personPanel_2 = createPersonPanel(m_ConflictingPatient);
		personPanel_2.setBorder(BorderFactory.createTitledBorder(ResResource.L_CONFLICTING_PATIENT));
		add( personPanel_2 );

		JComponent[] panels = new JComponent [] { personPanel_1, personPanel_2, solutionPanel };
		LayoutTools.makeSameSize(panels, (short) 1);

		addOkCancelPanel();
		pack();
	}

	private JPanel createPersonPanel(Person person) {
		String [] labels = {
				ResourceLabels.L_PersonID,
				ResourceLabels.L_FirstName,
				ResourceLabels.L_LastName,
				ResourceLabels.L_DateOfBirth };
		JTextField[] fields = {
				new RxTextField(20), new RxTextField(32), new RxTextField(32), new RxTextField(20) };
		// person must not be null. The ID shown is the external ID, the one that differs between
		// the two patients.
		fields[0].setText(person.getExternalID());
		fields[1].setText(person.getFirstName());
		fields[2].setText(person.getLastName());
		int dob = person.getDateOfBirth();
		// Only values above 1000 are formatted, as in PatientIdConflictDlg.
		if (dob > 1000) {
			fields[3].setText(RxTimeTools.formatDate(dob));
		}
		// Everything is read-only here; the dialog only chooses.
		for (JTextField f : fields) {
			f.setEditable(false);
			f.setFocusable(false);
		}
		return PanelFactory.createInputPanel(labels, fields, null);
	}

	@Override
	protected void onOK() {
		boolean ok;
		// Any index other than SOL_CREATE_NEW takes the saved patient as it is, with no database
		// call.
		int index = UITools.getSelectedRadioButton(m_SolutionButtons);
		if (index == SOL_CREATE_NEW) {
			ok = createNewPatient();
		}
		else {
			m_SolvedPatient = m_SavedPatient;
			ok = true;
		}
		// On failure the dialog stays open, so the user can pick the other solution.
		if (ok) dispose();
	}

	@Override
	protected int getHelpCode() {
		return  101;
	}

	/**
	 * Inserts the worklist patient, with its own ID, as a new patient.
	 * @return true, if OK
	 */
	private boolean createNewPatient() {
		// The ID is reset on a new Person, so the worklist patient passed in keeps its person ID.
		Person newPerson = new Person(m_ConflictingPatient);
		// a new record: the server gives it its person ID
		newPerson.setPersonID(0);
		if (newPerson.getLanguageID() == null) {
			// A missing language gets the configured one, with a single space as the fallback of
			// the setting.
			newPerson.setLanguageID(RxSettings.getGS(RxSettings.KEY_GS_ENV_LANGUAGE, " "));
		}
		CPatient cpatient = new CPatient(newPerson, null);
		try {
			cpatient = m_ResourceProxy.insertCPatient(cpatient);
			// The solved patient is the record the server returned, not newPerson, so it carries
			// the assigned ID.
			m_SolvedPatient = cpatient.getPerson();
			return true;
		} catch (Throwable e) {
			RxLogWriter.LOG.error(ResResource.E_INSERT_PATIENT, e);
			String strMsg = ResResource.E_INSERT_PATIENT + "\n" + e.getMessage();
			JOptionPane.showMessageDialog(this, strMsg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}
}
