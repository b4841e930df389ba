/*
 * Modal dialog that resolves a clash between a patient already stored and an incoming patient that
 * carries the same external ID. It shows both patients in read-only form, with only the incoming
 * ID editable, and places three radio choices between them. onOK dispatches on the chosen option:
 * insert a copy of the incoming patient under a new ID, overwrite the stored record with the
 * incoming data, or keep the stored patient. The result is left in m_SolvedPatient for the caller
 * to read through getSolvedPatient, and it stays null if no option succeeds before the dialog is
 * cancelled.
 */
package vallanix.patient;

import java.awt.Frame;
import java.util.LinkedList;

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
import vallanix.tools.ResTools;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.typesg.Person;

public class PatientIdConflictDlg extends RxDialog {

	/**
	 * Indexes into m_SolutionButtons. onOK compares the index returned by
	 * UITools.getSelectedRadioButton against these values, so createSolutionPanel must fill the
	 * array in this same order.
	 */
	private static final int SOL_NEW_ID = 0;
	private static final int SOL_UPDATE_SAVED = 1;
	private static final int SOL_USE_EXISTING = 2;

	private IResourceProxy m_ResourceProxy;
	
	/**
	 * updateExistingPatient writes the saved patient's IDs and language into m_ConflictingPatient
	 * in place, so the Person object the caller passed in is changed.
	 */
	private Person m_SavedPatient; // currently in db
	private Person m_ConflictingPatient; // which causes conflict
	private Person m_SolvedPatient; // solved

	/**
	 * Fields ending in _1 show the saved patient and fields ending in _2 show the conflicting one.
	 * Only m_PersonIdField_2 accepts input, and its text is the new ID that solveWithNewID reads.
	 */
	private RxTextField m_PersonIdField_1;
	private RxTextField m_FirstNameField_1;
	private RxTextField m_LastNameField_1;
	private RxTextField m_DateOfBirthField_1;

	private RxTextField m_PersonIdField_2;
	private RxTextField m_FirstNameField_2;
	private RxTextField m_LastNameField_2;
	private RxTextField m_DateOfBirthField_2;

	private JRadioButton[] m_SolutionButtons = new JRadioButton [3];

	public PatientIdConflictDlg(	Frame owner,
											JComponent source,
											IResourceProxy resourceProxy,
											Person savedPatient,
											Person conflictingPatient ) 
	{
		super(owner, ResResource.T_PATIENT_ID_CONFLICT, true, true);

		// Apply given references
		m_ResourceProxy = resourceProxy;
		
		m_SavedPatient = savedPatient;
		m_ConflictingPatient = conflictingPatient;

		// Create UI
		create_GUI();
		// Without a source component the dialog keeps the default placement from RxDialog.
		if (source != null)
			setLocationRelativeTo(source);
	}

	public Person getSolvedPatient() {
		return m_SolvedPatient;
	}

	private void create_GUI() {

		// Create person panels with controls
		m_PersonIdField_1 	= new RxTextField(20);	
		m_FirstNameField_1 	= new RxTextField(32);
		m_LastNameField_1 	= new RxTextField(32);
		m_DateOfBirthField_1 = new RxTextField(20);
		m_PersonIdField_2 	= new RxTextField(20);	
		m_FirstNameField_2 	= new RxTextField(32);
		m_LastNameField_2 	= new RxTextField(32);
		m_DateOfBirthField_2 = new RxTextField(20);

		boolean personIdReadOnly = true;
		JPanel personPanel_1 = createPersonPanel(	m_PersonIdField_1, m_FirstNameField_1, m_LastNameField_1, m_DateOfBirthField_1,
																m_SavedPatient, personIdReadOnly );
		personPanel_1.setBorder(BorderFactory.createTitledBorder(ResResource.L_PATIENT_INFO_IN_DATABASE));
		add( personPanel_1 );
		add( PanelFactory.createFillerY() );
		
		// Create solution (radio buttons)
		JPanel solutionPanel = createSolutionPanel();
		add( solutionPanel );
		add( PanelFactory.createFillerY() );

		personIdReadOnly = false;
		JPanel personPanel_2 = createPersonPanel(	m_PersonIdField_2, m_FirstNameField_2, m_LastNameField_2, m_DateOfBirthField_2,
																m_ConflictingPatient, personIdReadOnly );
		personPanel_2.setBorder(BorderFactory.createTitledBorder(ResResource.L_CONFLICTING_PATIENT));
		add( personPanel_2 );
		
		// Make panels to same size
		JComponent[] panels = new JComponent [] { personPanel_1, personPanel_2, solutionPanel };
		LayoutTools.makeSameSize(panels, (short) 1);
		
		// pack runs last, so the dialog is sized after every panel and the OK/Cancel row have been
		// added.
		addOkCancelPanel();
		pack();
	}

	private JPanel createPersonPanel(	JTextField personIdField, JTextField firstNameField, JTextField lastNameField, JTextField dateOfBirthField, 
														Person person, boolean personIdReadOnly ) {

		// Create panel with fields
		String [] labels = {
				ResourceLabels.L_PersonID, 
				ResourceLabels.L_FirstName,  
				ResourceLabels.L_LastName,
				ResourceLabels.L_DateOfBirth };
		JComponent [] fields = {
				personIdField, firstNameField, lastNameField, dateOfBirthField };

		// Set values of person
		personIdField.setText(person.getExternalID());
		firstNameField.setText(person.getFirstName());
		lastNameField.setText(person.getLastName());
		int dob = person.getDateOfBirth();
		// A birth date of 1000 or less counts as unknown and leaves the field empty. Only larger
		// values are formatted.
		if (dob>1000) {
			String date = RxTimeTools.formatDate(dob);
			dateOfBirthField.setText(date);
		}
		
		// Lock fields if required
		if (personIdReadOnly) {
			personIdField.setEditable(false);			
			personIdField.setFocusable(false);			
		}
		firstNameField.setEditable(false);			
		firstNameField.setFocusable(false);			
		lastNameField.setEditable(false);			
		lastNameField.setFocusable(false);			
		dateOfBirthField.setEditable(false);			
		dateOfBirthField.setFocusable(false);			
		
		JPanel panel = PanelFactory.createInputPanel(labels, fields, null);
		return panel;
	}

	private JPanel createSolutionPanel() {
		String caption = ResResource.L_SOLUTION;
		m_SolutionButtons[SOL_NEW_ID] = new JRadioButton(ResResource.L_GIVE_NEW_PATIENT_ID);
		m_SolutionButtons[SOL_UPDATE_SAVED] = new JRadioButton(ResResource.L_UPDATE_DATABASE_WITH_NEW_PATIENT_INFO);
		m_SolutionButtons[SOL_USE_EXISTING] = new JRadioButton(ResResource.L_USE_EXISTING_PATIENT);
		// Updating the stored record is preselected, so pressing OK without changing the choice
		// runs updateExistingPatient.
		m_SolutionButtons[SOL_UPDATE_SAVED].setSelected(true);
		return PanelFactory.createRadioButtonPanel(caption, m_SolutionButtons);
	}
	
	@Override
	protected void onOK() {
		boolean ok = false;
		// Any index other than the first two, including the "use existing" button, falls through
		// to the last branch. That branch reuses the saved patient without any database call.
		int index = UITools.getSelectedRadioButton(m_SolutionButtons);
		if (index == SOL_NEW_ID) { ok = solveWithNewID(); }
		else if (index == SOL_UPDATE_SAVED) { ok = updateExistingPatient(); }
		else { m_SolvedPatient = m_SavedPatient; ok = true; }
		
		// When the chosen step fails the dialog stays open, so the user can edit the ID or pick
		// another solution.
		if (ok) dispose();
	}

	@Override
	protected void onCancel() {
		dispose();
	}
	
	@Override
	protected int getHelpCode() {
		return  101;
	}

	/**
	 * Solve patient ID conflict with new patient ID.
	 * @return true, if OK
	 */
	private boolean solveWithNewID() {
		String pid_1	= m_PersonIdField_1.getText();
		String pid_2 = m_PersonIdField_2.getText();
		// The new ID is rejected if it is null, shorter than two characters, or equal to the saved
		// ID. For example, "A" or an unchanged ID both show the warning and return false.
		if (pid_2==null || pid_2.length()<2 || pid_2.equals(pid_1)) {

			// Notify user, that new ID is required
			JOptionPane.showMessageDialog(this, ResResource.MSG_NEW_PATIENT_ID_REQUIRED, null, 
					JOptionPane.WARNING_MESSAGE);		
			return false;
		}

		// Check if there's another patient with this new ID
		try {
			// Zero hits means the ID is free. More than one hit is rejected as ambiguous. Exactly
			// one hit is compared with the conflicting patient by name and birth date.
			LinkedList<Person> patients = ResTools.findPersonByExtID(m_ResourceProxy, pid_2, null);
			if (patients != null && patients.isEmpty() == false) {

				// With this new ID, patient already exists
				if (patients.size() > 1) {
					String strTitle = ResResource.T_PERSON_EXISTS;
					JOptionPane.showMessageDialog(this, ResResource.E_PERSON_EXISTS, strTitle, JOptionPane.WARNING_MESSAGE);				
					return false;
				}

				// We've found one patient matching the search
				Person savedPerson = patients.getFirst();

				// Maybe it's the same patient
				if (ResTools.matchesByNameAndBirthDate(m_ConflictingPatient, savedPerson)) {

					// First ask the user
					int ret = JOptionPane.showConfirmDialog(this, ResResource.MSG_USE_EXISTING_PERSON, null, 
							JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);				
					// If the user answers No, closes the prompt, or the single hit does not match
					// by name and birth date, execution continues to the insert below with pid_2.
					if (ret == JOptionPane.CANCEL_OPTION) return false; // cancelled
					if (ret == JOptionPane.YES_OPTION) { // OK
						m_SolvedPatient = savedPerson;
						return true;
					}
				}					
			}
			
		} catch (Throwable e) {
			// Any Throwable thrown by the lookup is logged and shown as a database error, and the
			// dialog stays open.
			RxLogWriter.LOG.error(ResResource.E_FIND_PATIENT, e);
			String strMsg = ResResource.E_FIND_PATIENT + "\n" + e.getMessage();
			JOptionPane.showMessageDialog(this, strMsg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// Everything seem to be fine. Use the conflicting patient and its data with new ID
		Person newPerson = new Person(m_ConflictingPatient);
		newPerson.setExternalID(pid_2);

		// Check language
		if (newPerson.getLanguageID() == null) {
			// A missing language is taken from the global environment-language setting, which
			// defaults to a single space when that setting is absent.
			String strLanguage = RxSettings.getGS(RxSettings.KEY_GS_ENV_LANGUAGE, " ");
			newPerson.setLanguageID(strLanguage);
		}
		
		// Insert patient
		CPatient cpatient = new CPatient(newPerson, null);
		try {
			cpatient = m_ResourceProxy.insertCPatient(cpatient);
			// The solved patient comes from the CPatient returned by the insert, not from the
			// object that was sent.
			m_SolvedPatient = cpatient.getPerson();
			return true;
			
		} catch (Throwable e) {
			RxLogWriter.LOG.error(ResResource.E_INSERT_PATIENT, e);
			String strMsg = ResResource.E_INSERT_PATIENT + "\n" + e.getMessage();
			JOptionPane.showMessageDialog(this, strMsg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	/**
	 * Update existing patient with the information of new patient.
	 * @return true, if OK
	 */
	private boolean updateExistingPatient() {

		// Keep existing patient ID
		m_ConflictingPatient.setExternalID(m_SavedPatient.getExternalID());
		m_ConflictingPatient.setPersonID(m_SavedPatient.getPersonID());
		if (m_ConflictingPatient.getLanguageID() == null) { // Keep also language if required
			m_ConflictingPatient.setLanguageID(m_SavedPatient.getLanguageID());
		}
		
		// Update patient
		CPatient oldPatient = new CPatient(m_SavedPatient, null);
		CPatient newPatient = new CPatient(m_ConflictingPatient, null);
		try {
			// The server receives both the old and the new version and returns the resulting
			// patient. If the update fails, m_ConflictingPatient keeps the IDs copied above.
			CPatient cpatient = m_ResourceProxy.updateCPatient(oldPatient, newPatient);
			m_SolvedPatient = cpatient.getPerson();
			return true;
		} catch (Throwable e) {
			RxLogWriter.LOG.error(ResResource.E_UPDATE_PATIENT, e);
			String strMsg = ResResource.E_UPDATE_PATIENT + "\n" + e.getMessage();
			JOptionPane.showMessageDialog(this, strMsg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}
}
