/*
 * Swing panel for viewing, creating and editing one patient's registration card: personal data,
 * home address, contact and additional attributes, comments, a free-access flag and a photo.
 * setPatient loads a patient read-only, onAddPatient clears the form for a new entry, and
 * onEditPatient unlocks the current one. onSavePatient validates, builds a fresh CPatient from
 * every sub-panel and either inserts it or updates the stored one through the resource proxy. New
 * patients of type 2 are inserted through the DR service instead. m_CPatient being null marks add
 * mode; m_bEdit marks an edit of an existing patient, and the parent component stays disabled
 * while a new patient is being entered.
 */
package vallanix.patient;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.tools.DbTools;
import belsatec.ui.FadeBoxPanel;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxSimpleImagePanel;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;
import vallanix.tools.ResTools;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.StrTools;
import ralradex.tools.TextTool;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;

import sellemex.iserver.IImagingProxy;

import solmetra.iclient.IDRPatient;
import solmetra.iclient.IPatientModule;
import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Address;
import solmetra.typesg.Assignment;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;

//---------------------------------------------------------------------------
public class RegistrationCardPanel extends RxPanel {

	private JButton m_ButtonEditPatient, m_ButtonSavePatient, m_ButtonCancel;
	private boolean m_bEdit;
	private JTabbedPane m_TabbedPane;
	private JTabbedPane m_GenAddTabbedPane;
	/**
	 * Disabled while a new patient is being typed in and re-enabled once a patient is shown or
	 * saved; every use is null-checked.
	 */
	private JComponent m_ParentComponent;

	private final static short IDX_PERSON = 0;
	private final static short IDX_PATIENT = 1;
	private final static short IDX_CONTACT = 2;

	private final static short MARGIN = 2;
	private final static short MARGIN_TOP = 6;
	private final static short MARGIN_LEFT = 4;

	public InputPanelPerson m_PanelPersonInput;
	public JPanel m_RightPanel;
	public InputPanelAddress m_PanelHomeAddressInput;
	public InputPanelAddress m_PanelWorkAddressInput;
	public InputPanelContact m_PanelContactInput;
	public InputPanelAdditional m_PanelAdditionalInput;
	public InputPanelPhoto m_InputPanelPhoto;
	/**
	 * Extra attributes supplied through addHiddenAttribute; onSavePatient merges them into the
	 * saved attributes and clears them afterwards, and setPatient discards them.
	 */
	private LinkedList<PersonAttrib> m_HiddenAttributes;

	public JPanel m_AssignmentPanel;
	public JPanel m_CommentsPanel;
	private JCheckBox m_AssignmentCheckBox;
	public JCheckBox m_FreeAccessCheckBox;
	public JTextArea m_CommentsField;
	private RxSimpleImagePanel m_photoPanel;
	private JLabel m_labelName;

	private IRxApplication m_App;
	private IResourceProxy m_ResourceProxy;
	private IImagingProxy m_ImagingProxy;
	private IDRPatient m_DRPatientService;
	private CPatient m_CPatient;
	/**
	 * Set only by the virtual-patient entry points and passed to insertVirtualPatient when a type
	 * 2 patient is inserted.
	 */
	private CPatient m_TemplatePatient; // used to copy dr references from
	/**
	 * 0 when no type is given; onSavePatient writes it as AT_PATIENT_TYPE only when it is above 0,
	 * and type 2 switches insertion to the DR service.
	 */
	private int m_PatientType;
	private CUser m_CUser;
	/**
	 * Users whose assignments addAssignment updates; it must be supplied through setUser before an
	 * assignment is made.
	 */
	private LinkedList<CUser> m_CUsers;

	// ---------------------------------------------------------------------------
	public RegistrationCardPanel(IRxApplication app, IResourceProxy res, IImagingProxy db, boolean bCreatePhotoPanel, JComponent parentComponent) {
		// The sub-panels and the photo panel exist once create_GUI returns, so the other methods
		// use them without null checks.
		super(1, null);

		m_App = app;
		m_ResourceProxy = res;
		m_ImagingProxy = db;
		m_CPatient = null;
		m_ParentComponent = parentComponent;

		if (m_ParentComponent != null) {
			m_ParentComponent.setEnabled(false);
		}

		m_bEdit = false;
		create_GUI(bCreatePhotoPanel);
		// create_GUI never touches this list, so creating it afterwards works; setPatient and
		// onSavePatient rely on it being non-null.
		m_HiddenAttributes = new LinkedList<PersonAttrib>();
	}

	public int getHelpCode() {
		// 200 is returned when the tab pane is missing or no tab is selected (index -1); the first
		// tab gives 210 and the second gives 211.
		int code = 200;
		if (m_GenAddTabbedPane == null) {
			return code;
		}
		int selected = m_GenAddTabbedPane.getSelectedIndex();
		if (selected == 0) {
			code = 210;
		} else if (selected == 1) {
			code = 211;
		}
		return code;
	}

	//---------------------------------------------------------------------------
	public CPatient getPatient() {
		return(m_CPatient);
	}
	//---------------------------------------------------------------------------
	public void setPatient(CPatient cpatient) {
		// When the same object is passed in again, only the photo is refreshed and the fields keep
		// their edits; onCancel sets m_CPatient to null first so that a full reload happens.
		if (m_CPatient == cpatient) {
			m_InputPanelPhoto.setPatientPhoto(m_CUser, m_CPatient);
			return;
		}

		m_HiddenAttributes.clear();
		m_PatientType = 0;
		m_TemplatePatient = null;
		m_CPatient = cpatient;

		Person person = null;
		Address address = null;
		LinkedList<PersonAttrib> attributes = null;

		if (m_CPatient != null) {
			person = m_CPatient.getPerson();
			// Address type 1 matches the home address panel, which is built with type 1.
			address = m_CPatient.getAddress(1);
			attributes = m_CPatient.getAttributes();
			m_PanelPersonInput.setPerson(m_CPatient.getPerson());
			m_PanelPersonInput.setAttributeTexts(cpatient);

			String comments = cpatient.getAttribString(CPerson.AT_PATIENT_COMMENTS);
			if (comments != null) {
				m_CommentsField.setText(comments);
			} else {
				m_CommentsField.setText("");
			}

			// -1 when the attribute is absent, which clears any type colour.
			int patientType = cpatient.getAttribInt(CPerson.AT_PATIENT_TYPE, -1);
			setBackgroundByType(patientType);

		} else {
			m_PanelPersonInput.setPerson(null);

			// With no patient the form is emptied and the photo is kept read-only.
			clearFields();
			setBackgroundByType(-1);
			m_InputPanelPhoto.setEditable(false);
		}

		m_InputPanelPhoto.setPatientPhoto(m_CUser, m_CPatient);
		m_PanelHomeAddressInput.setAddress(address);

		m_PanelContactInput.setAttributeTexts(cpatient);
		m_PanelAdditionalInput.setAttributeTexts(cpatient);

		Integer freeAccess = (m_CPatient != null) ? m_CPatient.getAttribInteger(CPerson.AT_PATIENT_FREE_ACCESS) : null;
		// A missing attribute and the value 0 both leave the box unchecked.
		m_FreeAccessCheckBox.setSelected(freeAccess != null && freeAccess != 0);

		setPanelsEditable(false);

		// button status
		boolean bAdd = cpatient == null;

		// An existing patient can be edited when no user is set, or when the user holds permission
		// 53, 55 or 1; otherwise Edit stays off, and it is always off in add mode.
		if (m_CUser != null && (m_CUser.hasPermission(53) || m_CUser.hasPermission(55) || m_CUser.hasPermission(1))) {
			m_ButtonEditPatient.setEnabled(!bAdd);
		} else if (m_CUser == null) {
			m_ButtonEditPatient.setEnabled(!bAdd);
		} else {
			m_ButtonEditPatient.setEnabled(false);
		}

		// Save is offered only in add mode, where cpatient is null.
		m_ButtonSavePatient.setEnabled(bAdd);

		if (m_ParentComponent != null) {
			m_ParentComponent.setEnabled(!bAdd);
		}

		setClean();

		// For provider
		m_AssignmentCheckBox.setVisible(false);
		m_AssignmentCheckBox.setSelected(false);
	}

	public void setUser(CUser cuser, LinkedList<CUser> cusers) {
		m_CUser = cuser;
		m_CUsers = cusers;
	}

	@Override
	public boolean isDirty() {
		// Checks the five input panels in a fixed order and stops at the first dirty one.
		boolean bDirty = false;
		if(m_PanelPersonInput!=null)
			bDirty = m_PanelPersonInput.isDirty();
		if(!bDirty && m_PanelHomeAddressInput!=null)
			bDirty = m_PanelHomeAddressInput.isDirty();
		if(!bDirty && m_PanelWorkAddressInput!=null)
			bDirty = m_PanelWorkAddressInput.isDirty();
		if(!bDirty && m_PanelContactInput!=null)
			bDirty = m_PanelContactInput.isDirty();
		if(!bDirty && m_PanelAdditionalInput!=null)
			bDirty = m_PanelAdditionalInput.isDirty();
		return bDirty;
	}

	//---------------------------------------------------------------------------
	@Override
	public void setClean() {
		if(m_PanelPersonInput!=null)
			m_PanelPersonInput.setClean();
		if(m_PanelHomeAddressInput!=null)
			m_PanelHomeAddressInput.setClean();
		if(m_PanelWorkAddressInput!=null)
			m_PanelWorkAddressInput.setClean();
		if(m_PanelContactInput!=null)
			m_PanelContactInput.setClean();
		if(m_PanelAdditionalInput!=null)
			m_PanelAdditionalInput.setClean();

		super.setClean();
	}

	//---------------------------------------------------------------------------
	public void setPanelsEditable(boolean bEditable) {
		// The work address panel is not toggled here.
		m_PanelPersonInput.setEditable(bEditable);
		m_PanelHomeAddressInput.setEditable(bEditable);
		m_PanelContactInput.setEditable(bEditable);
		m_PanelAdditionalInput.setEditable(bEditable);
		m_FreeAccessCheckBox.setEnabled(bEditable);

		// Photo editing is turned on only when a patient already exists, so it stays read-only
		// while a new one is entered.
		if (bEditable && m_CPatient == null) {
			m_InputPanelPhoto.setEditable(false);
		} else {
			m_InputPanelPhoto.setEditable(bEditable);
		}

		super.setEditable(bEditable);
	}

	public void setInitialFocus() {
		this.requestFocusInWindow();
		m_PanelPersonInput.setInitialFocus();
	}

	//---------------------------------------------------------------------------
	private void create_GUI(boolean bCreatePhotoPanel) {
		JComponent[] components;

		// Two tabs: index 0 holds the general data and index 1 the additional attributes;
		// getHelpCode depends on this order.
		m_GenAddTabbedPane = new JTabbedPane();
		JPanel generalw = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JPanel general = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JPanel additional = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		m_GenAddTabbedPane.setAlignmentX(JTabbedPane.LEFT_ALIGNMENT);
		m_GenAddTabbedPane.setAlignmentY(JTabbedPane.TOP_ALIGNMENT);

		m_GenAddTabbedPane.addTab(ResResource.L_GENERAL, generalw);
		m_GenAddTabbedPane.addTab(ResResource.L_ADDITIONAL, additional);


		boolean bEmailAddress = false;
		boolean isProvider = false;

		// When the new look is on, the person panel, comments panel and right-hand panel are built
		// but not added here; they stay reachable through the public fields.
		m_PanelPersonInput = new InputPanelPerson(false, m_ParentComponent);
		m_PanelPersonInput.setBorder(BorderFactory.createTitledBorder(ResResource.L_REG_PERSONAL));
		m_PanelHomeAddressInput = new InputPanelAddress(1);
		m_PanelWorkAddressInput = new InputPanelAddress(2);

		m_PanelContactInput = new InputPanelContact();
		if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
			m_PanelContactInput.setBorder(BorderFactory.createTitledBorder(ResResource.L_REG_CONTACT));
		} else {
			m_PanelContactInput.setOpaque(false);
		}

		m_PanelAdditionalInput = new InputPanelAdditional();
		additional.add(m_PanelAdditionalInput);

		m_AssignmentPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_AssignmentCheckBox = new JCheckBox();
		m_AssignmentPanel.add(m_AssignmentCheckBox);
		m_AssignmentPanel.setBorder(BorderFactory.createTitledBorder(ResResource.L_REG_ASSIGNMENT));

		m_FreeAccessCheckBox = new JCheckBox(ResResource.L_FREE_ACCESS);
		m_AssignmentPanel.add(m_FreeAccessCheckBox);

		if (RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
			m_AssignmentPanel.setOpaque(false);
		}

		m_TabbedPane = new JTabbedPane();

		if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
			m_PanelHomeAddressInput.setBorder(BorderFactory.createTitledBorder(ResResource.L_REG_ADDRESS));
		} else {
			m_PanelHomeAddressInput.setOpaque(false);
		}

		JPanel panelPersonal = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

		JPanel leftPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		m_CommentsPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

		if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
			m_CommentsPanel.setBorder(BorderFactory.createTitledBorder(ResResource.L_REG_COMMENTS));
		} else {
			Border outer = BorderFactory.createEmptyBorder(5, 5, 5, 5);
			m_CommentsPanel.setBorder(BorderFactory.createCompoundBorder(outer, RoundedBorder.createRoundedBorder(FadeBoxPanel.m_BoxBorderArc, 6f, Color.WHITE, null)));
		}

		m_CommentsField = new JTextArea(4, 80);
		AbstractDocument doc = (AbstractDocument) m_CommentsField.getDocument();
		// Comments are capped at 260 characters; input that would pass the cap is dropped whole.
		doc.setDocumentFilter(new DocumentSizeFilter(260));

		m_CommentsField.setLineWrap(true);
		m_CommentsField.setWrapStyleWord(true);

		JComponent fields[] = {m_CommentsField};
		m_Fields = fields;

		m_CommentsPanel.add(m_CommentsField);

		Dimension d = m_PanelPersonInput.getPreferredSize();
		Dimension dp = m_CommentsPanel.getPreferredSize();

		if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
			// The comments panel takes the person panel's width, and the text area is 10 pixels
			// narrower so it fits inside the titled border.
			LayoutTools.setComponentSize(m_CommentsPanel, d.width, dp.height);
			LayoutTools.setComponentSize(m_CommentsField, d.width - 10, dp.height);

			leftPanel.add(m_PanelPersonInput);
			leftPanel.add(m_CommentsPanel);
		}

		panelPersonal.add(leftPanel);

		m_RightPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_RightPanel.add(m_PanelHomeAddressInput);

		if (RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
			if (!UITools.isInSmallYMode()) {
				m_RightPanel.add(Box.createVerticalStrut(12));
			}
			m_RightPanel.setOpaque(false);
		}

		m_RightPanel.add(m_PanelContactInput);

		if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
			m_RightPanel.add(m_AssignmentPanel);
		}

		if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
			panelPersonal.add(m_RightPanel);
		}

		components = new JComponent[]{m_PanelHomeAddressInput, m_PanelContactInput, m_AssignmentPanel};
		// Gives the address, contact and assignment panels the same size so they line up in the
		// right-hand column.
		LayoutTools.makeSameSize(components, (short) 1);
		m_TabbedPane.setAlignmentX(JTabbedPane.LEFT_ALIGNMENT);
		general.add(panelPersonal);
		generalw.add(general);

		// Created even when it is not shown, because setPatient, onAddPatient and
		// setPanelsEditable call it without a null check; both arguments are still null at this
		// point.
		m_InputPanelPhoto = new InputPanelPhoto(m_App, m_CUser, m_CPatient);
		// The photo appears only in the classic look, when the caller asked for it and the
		// application is not in small-X mode.
		if ((!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) &&  bCreatePhotoPanel && !m_App.isInSmallXMode() && m_InputPanelPhoto != null) {
			generalw.add(Box.createHorizontalGlue());
			generalw.add(m_InputPanelPhoto);
		}
		if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
			this.add(m_GenAddTabbedPane);
			this.add(PanelFactory.createFillerY());
		}
		this.add(Box.createVerticalGlue());
		createButtonPanel();
		setPanelsEditable(false);
		setClean();
		// No tabs are added to m_TabbedPane in this class, which is why onSavePatient checks its
		// tab count before selecting IDX_PERSON.
		m_TabbedPane.setEnabled(false);
	}

	// ---------------------------------------------------------------------------
	private JPanel createButtonPanel() {
		Action actionEditPatient = new AbstractAction(ResResource.L_REG_EDIT) {
			@Override
			public void actionPerformed(ActionEvent e) {
				onEditPatient();
			}
		};

		Action actionSavePatient = new AbstractAction(ResResource.L_REG_SAVE) {
			@Override
			public void actionPerformed(ActionEvent e) {
				onSavePatient(true);
			}
		};

		Action actionCancel = new AbstractAction(RxText.L_CANCEL) {
			@Override
			public void actionPerformed(ActionEvent e) {
				onCancel();
			}
		};

		m_ButtonEditPatient = new JButton(actionEditPatient);
		m_ButtonSavePatient = new JButton(actionSavePatient);
		m_ButtonCancel = new JButton(actionCancel);

		JComponent[] buttons = {m_ButtonEditPatient, m_ButtonSavePatient, m_ButtonCancel};
		JPanel panel = PanelFactory.createButtonPanel(buttons);

		// Edit stays disabled until setPatient shows an existing patient or a save succeeds.
		m_ButtonEditPatient.setEnabled(false);

		// The button row is added last, below the vertical glue, so it sits at the bottom of the
		// panel.
		this.add(panel);
		return(panel);
	}
	//---------------------------------------------------------------------------
	private int getMissingFieldIndex(Person person) {
		// check mandatory fields
		// the field index of the first missing one is returned, -1 if none
		int nIndex = -1;

		// registration mode 2 does not require the external ID
		if ((person.getExternalID() != null && person.getExternalID().length() != 0) || RxSettings.getGN(RxSettings.KEY_GN_PERSON_ID_USAGE, 0) == 2) {
			if (person.getFirstName() != null && person.getFirstName().length() != 0) {
				if (person.getLastName() == null || person.getLastName().length() == 0) {
					nIndex = 13;
				}
			} else {
				nIndex = 10;
			}
		} else {
			nIndex = 2;
		}
		return(nIndex);
	}

	private void addAssignment() {
		// Needs m_CUser and the newly saved m_CPatient, so it is called only after a successful
		// save.
		Assignment assignment = new Assignment();

		assignment.setIsPrimary(1);
		assignment.setProviderID(m_CUser.getPersonID());
		assignment.setPatientID(m_CPatient.getPersonID());
		assignment.setUpdatedBy(m_CUser.getPersonID());


		try {
			// If the insert fails, the patient stays saved but no provider is set and no user list
			// is changed.
			assignment = m_ResourceProxy.insertAssignment(assignment);
		} catch (Exception e) {
			String msg = ResResource.E_CREATE_ASSIGNMENT + "\n" + e;
			RxLogWriter.LOG.info(msg, true);
			JOptionPane.showMessageDialog(this, msg, "Assignment", JOptionPane.ERROR_MESSAGE);
			return;
		}

		m_CPatient.setProvider(m_CUser.getCPerson());
		m_CUser.addAssignment(assignment);
		// Save assignment to the matching user in the user list.
		int id = m_CUser.getPersonID();
		// Only the first user with a matching person ID gets the copy of the assignment.
		for (CUser cuser : m_CUsers) {
			if (cuser.getPersonID() == id) {
				cuser.addAssignment(assignment);
				break;
			}
		}
	}

	private void setBackgroundByType(int patientType) {

		// Type colouring is applied only in the classic look.
		if (RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
			return;
		}

		JPanel ppanel = null;
		Component comps[] = m_PanelPersonInput.getComponents();
		// Colours the first JPanel child of the person panel; when there is none, nothing changes.
		for (int n = 0; n < comps.length; n++) {
			if (comps[n] instanceof JPanel) {
				ppanel = (JPanel) comps[n];
				break;
			}
		}

		if (ppanel == null) {
			return;
		}

		// Type 1 gives yellow, type 2 gives green, and any other value restores the default
		// background.
		if (patientType == 1) {
			ppanel.setBackground(Color.YELLOW);
		} else if (patientType == 2) {
			ppanel.setBackground(Color.GREEN);
		} else {
			ppanel.setBackground(null);
		}
	}

	public boolean isEditing() {
		return m_bEdit;
	}

	//---------------------------------------------------------------------------
	@Override
	protected void onOK() {
	}
	//---------------------------------------------------------------------------
	@Override
	public void onCancel() {
		// While editing, the patient is reloaded from the unchanged object and all edits are
		// thrown away; otherwise the patient module, if it is available, is brought to the front.
		if (m_bEdit) {
			CPatient cpatient = m_CPatient;
			// set view
			m_CPatient = null;
			m_TemplatePatient = null;
			m_PatientType = 0;
			setPatient(cpatient);
			boolean bEditable = false;

			setPanelsEditable(bEditable);
			setInitialFocus();
			setClean();
		} else {
			IPatientModule patientModule = m_App.getServiceProvider(IPatientModule.class);
			if (patientModule != null) {
				patientModule.activatePatientModule();
			}
		}
	}

	//---------------------------------------------------------------------------
	public void onAddVirtaulPatient(CPatient templatePatient, IDRPatient drPatientService) {
		m_TemplatePatient = templatePatient;
		m_DRPatientService = drPatientService;
		// Type 2 makes onSavePatient insert through the DR service using the template.
		onAddPatient(2);
	}

	//---------------------------------------------------------------------------
	public CPatient onAddVirtualPatient(CPatient templatePatient, IDRPatient drPatientService, Person person) {
		// Runs the whole add-and-save flow without user input and does not make the result the
		// active patient.
		m_TemplatePatient = templatePatient;
		m_DRPatientService = drPatientService;

		onAddPatient(2);

		// No assignment is made for a patient created this way.
		m_AssignmentCheckBox.setSelected(false);

		// work on a copy of the given person
		Person p = new Person(person);
		m_PanelPersonInput.setPerson(p);
		// Fills in the panel defaults when the given person has no language.
		if (person.getLanguageID() == null || person.getLanguageID().length() < 1) {
			m_PanelPersonInput.setDefaults(null, null);
		}

		onSavePatient(false);
		// When onSavePatient stops before storing a patient, this returns whatever m_CPatient
		// held, which onAddPatient sets to null when a user is set.
		return m_CPatient;
	}

	//---------------------------------------------------------------------------
	public void onAddPatient(int patientType) {
		// Without a logged-in user the form is left unchanged.
		if (m_CUser == null) {
			return;
		}

		m_PatientType = patientType;
		m_CPatient = null;
		m_bEdit = false;
		boolean bEditable = true;

		setPanelsEditable(bEditable);

		m_PanelAdditionalInput.clearFields();
		m_PanelContactInput.clearFields();
		m_PanelHomeAddressInput.clearFields();
		m_PanelWorkAddressInput.clearFields();

		m_PanelPersonInput.clearFields();

		m_AssignmentCheckBox.setSelected(false);
		m_FreeAccessCheckBox.setSelected(false);
		// The assignment box is shown only to providers and is labelled with the provider's name
		// in the configured display order.
		if (m_CUser.isProvider()) {
			int displayOrder = RxSettings.getGN(RxSettings.KEY_GN_PERSON_NAME_DISPLAY_ORDER, 0);
			m_AssignmentCheckBox.setVisible(true);
			m_AssignmentCheckBox.setText("Assign to " + m_CUser.getCPerson().getName(displayOrder));
		} else {
			m_AssignmentCheckBox.setVisible(false);
		}

		m_InputPanelPhoto.setPatientPhoto(m_CUser, m_CPatient);
		// Type 1 patients get no assignment or free-access section, and because onSavePatient
		// checks that this panel is visible, no assignment is created for them.
		m_AssignmentPanel.setVisible(m_PatientType != 1);

		clearFields();
		setBackgroundByType(patientType);

		m_PanelHomeAddressInput.setDefaults(null);
		m_PanelWorkAddressInput.setDefaults(null);


		m_PanelPersonInput.setDefaults(null, null);
		m_ButtonEditPatient.setEnabled(false);
		m_ButtonSavePatient.setEnabled(true);

		if (m_ParentComponent != null) {
			m_ParentComponent.setEnabled(false);
		}

		// Deferred so the focus request runs after the current event has been handled and the
		// layout changes are in place.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				setInitialFocus();
			}
		});

		setClean();
	}
	//---------------------------------------------------------------------------
	public void onEditPatient() {
		boolean bEditable = true;
		// In the new look the panels are not made editable here.
		if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
			setPanelsEditable(bEditable);
		}
		m_bEdit = true;
		m_ButtonSavePatient.setEnabled(true);

		// For provider
		m_AssignmentCheckBox.setSelected(false);
		m_AssignmentCheckBox.setVisible(false);
		setClean();
	}
	//---------------------------------------------------------------------------
	public void onEditPatient(CPatient cpatient) {
		// Loads the patient first, which resets the form to read-only, then unlocks it.
		setPatient(cpatient);
		onEditPatient();
	}

	//---------------------------------------------------------------------------
	public boolean onSavePatient(boolean setSavedPatient) {

		boolean update = false;
		Person oldPerson = null;
		if(m_CPatient!=null)
			oldPerson = m_CPatient.getPerson();
		// The panel builds the person on top of the existing one when editing; null aborts the
		// save.
		Person person = m_PanelPersonInput.getPerson(oldPerson);
		if (person == null) {
			return(false);
		}

		String strMissingFieldLabel = null;
		int nIndex;

		if ((nIndex = getMissingFieldIndex(person)) >= 0) {
			strMissingFieldLabel = m_PanelPersonInput.getFieldLabel(nIndex);
			// m_TabbedPane has no tabs here, so the guard skips the selection.
			if (m_TabbedPane.getTabCount() > 0) {
				m_TabbedPane.setSelectedIndex(IDX_PERSON);
			}
			m_PanelPersonInput.setInitialFocus();
		}

		if (strMissingFieldLabel != null) {
			String strCaption = RxText.E_REQ_FIELD_MISSING;
			String strMsg = strCaption + "\n" + strMissingFieldLabel;
			JOptionPane.showMessageDialog(this, strMsg, strCaption, JOptionPane.WARNING_MESSAGE);
			return(false);
		}

		boolean personExists = false;
		// A new patient is checked through ResTools.personExists; an existing patient is checked
		// only when its external ID or other ID has changed.
		if (m_CPatient == null && ResTools.personExists(this, m_ResourceProxy, person)) {
			personExists = true;
		} else if (m_CPatient != null) {
			String oldExtId = m_CPatient.getExternalID();
			String oldOtherId = m_CPatient.getPerson().getOtherID();

			boolean hasChanged = StrTools.safeCompare(oldExtId, person.getExternalID()) != 0;
			if (!hasChanged) {
				hasChanged = StrTools.safeCompare(oldOtherId, person.getOtherID()) != 0;
			}

			if (hasChanged) {
				try {
					LinkedList<Person> personList = ResTools.findPersonByExtID(m_ResourceProxy, person.getExternalID(), person.getOtherID());

					if (personList != null && personList.size() > 0) {
						for (Person existingPer : personList) {
							// Any match with a different person ID counts as a duplicate. Example:
							// patient 7 switches to an external ID held by person 12, so the save
							// is refused.
							if (existingPer.getPersonID() != m_CPatient.getPersonID()) {
								personExists = true;
							}
						}
					}
				} catch (Exception e) {
					RxLogWriter.LOG.error("RegistrationCardPanel: onSavePatient: findPersonByExtID:", e);
					// A failed lookup is treated as a duplicate, which blocks the save.
					personExists = true;
				}
			}

			if (personExists) {
				String strTitle = ResResource.T_PERSON_EXISTS;
				JOptionPane.showMessageDialog(this, ResResource.E_PERSON_EXISTS, strTitle, JOptionPane.WARNING_MESSAGE);
			}
		}

		if (personExists) {
			if (m_TabbedPane.getTabCount() > 0) {
				m_TabbedPane.setSelectedIndex(IDX_PERSON);
			}
			m_PanelPersonInput.setInitialFocus();
			return(false);
		}

		// show warning with an option to save anyway
		if (!m_PanelPersonInput.isPinValid()) {
			int res = JOptionPane.showConfirmDialog(this, ResResource.Q_SAVE_ANYWAY, ResResource.E_MSG_INVALID_SSN_NUMBER, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if (res != JOptionPane.YES_OPTION) {
				return(false);
			}
		}

		if (!isHiddenAttributesOK(m_CPatient)) {
			return(false);
		}

		// Disabled so the save cannot be started twice; it is re-enabled if the insert or update
		// fails.
		m_ButtonSavePatient.setEnabled(false);

		// attributes
		LinkedList<PersonAttrib> attributes = new LinkedList<PersonAttrib>();
		// Hidden attributes go first, followed by the contact, additional and person attributes.
		attributes.addAll(m_HiddenAttributes);

		m_PanelContactInput.getAttributes(attributes);
		m_PanelAdditionalInput.getAttributes(attributes);
		m_PanelPersonInput.getAttributes(attributes);

		Address address = m_PanelHomeAddressInput.getAddress();
		LinkedList<Address> addresses = new LinkedList<Address>();

		if (address != null) {
			// The address takes the person's language.
			address.setLanguageID(person.getLanguageID());
			addresses.add(address);
		}

		CPatient cpatient = new CPatient(person, attributes, addresses);

		cpatient.setAttrib(CPerson.AT_IS_PATIENT, 1);

		if (m_PatientType > 0) {
			cpatient.setAttrib(CPerson.AT_PATIENT_TYPE, m_PatientType);
		}

		String comments = m_CommentsField.getText();

		// Empty comments are not written, so clearing the field sends no comments attribute.
		if (comments != null && comments.length() > 0) {
			cpatient.setAttrib(CPerson.AT_PATIENT_COMMENTS, comments);
		}

		if (m_CUser != null) {
			cpatient.getPerson().setUpdatedBy(m_CUser.getPersonID());
		}

		int freeAccess = m_FreeAccessCheckBox.isSelected() ? 1 : 0;
		// Always written as 0 or 1, so unchecking the box is saved explicitly.
		cpatient.setAttrib(CPerson.AT_PATIENT_FREE_ACCESS, freeAccess);

		try {
			if (m_CPatient == null) {
				// New patients get access reason 1; type 2 goes through the DR service when both
				// the template and the service are set, and every other type goes through the
				// resource proxy.
				cpatient.setAccessReason(1);

				if (m_PatientType == 2) {
					if (m_TemplatePatient != null && m_DRPatientService != null) {
						cpatient = m_DRPatientService.insertVirtualPatient(m_TemplatePatient, cpatient);
					}
				} else {
					cpatient = m_ResourceProxy.insertCPatient(cpatient);
				}

				m_CPatient = cpatient;
				m_CPatient.setCDImageList(new Hashtable<>());
			} else {
				// Image data is detached before the update call and attached again to the object
				// it returns, so the displayed patient keeps its images.
				CPatient.ImageDataHolder holder = m_CPatient.detachBinaryData();

				// The freshly built patient has no ID yet, so it takes the stored patient's ID to
				// match the record.
				cpatient.setPersonID(m_CPatient.getPerson().getPersonID());
				m_CPatient = m_ResourceProxy.updateCPatient(m_CPatient, cpatient);
				update = true;
				m_CPatient.attachBinaryData(holder);
			}
		} catch (Throwable ex) {
			String strCaption;
			// On an insert m_CPatient is still null at this point, so the caption tells an insert
			// failure from an update failure.
			if (m_CPatient == null) {
				strCaption = ResResource.E_INSERT_PATIENT;
			} else {
				strCaption = ResResource.E_UPDATE_PATIENT;
			}
			RxLogWriter.LOG.error(strCaption, ex);
			String strMsg = strCaption + "\n" + ex.getMessage();
			RxLogWriter.LOG.error(ex);
			JOptionPane.showMessageDialog(this, strMsg, strCaption, JOptionPane.ERROR_MESSAGE);
			m_ButtonSavePatient.setEnabled(true);
			return(false);
		}

		setPanelsEditable(false);

		// An assignment is made only when its section is visible and the box is ticked; this runs
		// after the save because it needs the new patient's ID.
		if (m_AssignmentPanel.isVisible() && m_AssignmentCheckBox.isSelected()) {
			addAssignment();
		}

		if (m_ParentComponent != null) {
			m_ParentComponent.setEnabled(true);
		}

		m_ButtonEditPatient.setEnabled(true);
		m_bEdit = false;

		if(update)
			m_CPatient.resetDefaultPhoneNumber();

		// Cleared so the same hidden attributes are not sent again on a later save.
		m_HiddenAttributes.clear();
		setClean();

		m_AssignmentCheckBox.setVisible(false);
		// Only a save started from the button makes the patient active; the virtual-patient path
		// passes false.
		if (setSavedPatient) {
			m_App.setActivePatient(m_CPatient);
		}
		return true;
	}

	public void addHiddenAttribute(PersonAttrib attrib) {
		m_HiddenAttributes.add(attrib);
	}

// --------------------------------------------------------------------------
// This method will make sure that the RFID given is not used by some one else
// --------------------------------------------------------------------------
	private boolean isHiddenAttributesOK(CPatient patient) {		
		// Only type 303 attributes are checked, and the method returns as soon as the first of
		// them is resolved.
		int displayOrder = RxSettings.getGN(RxSettings.KEY_GN_PERSON_NAME_DISPLAY_ORDER, 0);
		for (PersonAttrib attrib : m_HiddenAttributes) {
			if (attrib.getAttribType() == 303) {
				try {

					String givenRfid = attrib.getStringValue();

					// The value is normalised first; any character still not alphanumeric
					// afterwards rejects the input rather than being stripped.
					givenRfid = TextTool.convertRFIDInCaseofHexAndWhitespace(givenRfid);

					String rfid = TextTool.removeNonAlphanumerics(givenRfid);
					if (!(givenRfid.equals(rfid))) {
						//unsupported characters are found
						String strCaption = RxText.E_INVALID_INPUT;
						String strMsg = RxText.E_ALPHA_AND_NUMERIC_ALLOWED;
						JOptionPane.showMessageDialog(this, strMsg, strCaption, JOptionPane.ERROR_MESSAGE);
						return false;
					}
					String msg = null;
					CPerson personUsingRFID = DbTools.getPersonUsingRFID(m_ResourceProxy, rfid, patient);
					if (personUsingRFID == null) {
						// RFID is free and can be used
						attrib.setStringValue(rfid);
						return true;
					} else {
						// The message names the holder as a patient when it has the AT_IS_PATIENT
						// attribute and as a user otherwise.
						PersonAttrib isPatient = personUsingRFID.getAttrib(CPerson.AT_IS_PATIENT);

						if (isPatient != null) {
							msg = ResBase.E_PLANID_ALREADY_IN_USE + ".\n" + ResBase.L_PATIENT + " : " + personUsingRFID.getName(displayOrder);
						} else {
							msg = ResBase.E_PLANID_ALREADY_IN_USE + ".\n" + ResBase.L_USER + " : " + personUsingRFID.getName(displayOrder);
						}

						String strCaption = RxText.E_ERROR;
						JOptionPane.showMessageDialog(this, msg, strCaption, JOptionPane.WARNING_MESSAGE);
						return false;
					}

				} catch (Exception e) {
					// Any error during the check blocks the save.
					RxLogWriter.LOG.info("RegistrationCardPanel checkHiddenAttributes: Failed to check if RFID of patient already in use");
					JOptionPane.showMessageDialog(this, ResBase.E_FAILED_TO_CHECK_IF_PATIENT_PLANID_IN_USE, RxText.E_ERROR, JOptionPane.ERROR_MESSAGE);
					return false;
				}
			}
		}
		return true;
	}

	// --------------------------------------------------------------------------
	private static class DocumentSizeFilter extends DocumentFilter {

		/**
		 * Upper limit on the document length; edits that would go past it are ignored whole, never
		 * cut down.
		 */
		private int maxLength;

		public DocumentSizeFilter(int maxLength) {
			this.maxLength = maxLength;
		}

		/**
		 * Example: with 250 characters present, inserting 15 gives 265, which is over 260, so
		 * nothing is inserted.
		 */
		@Override
		public void insertString(DocumentFilter.FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
			if (fb.getDocument().getLength() + string.length() > maxLength) {
				return;
			}
			super.insertString(fb, offset, string, attr);
		}

		/**
		 * The replaced length is subtracted first. Example: 258 characters with 5 selected and
		 * replaced by 7 gives 258 + 7 - 5 = 260, which is allowed.
		 */
		@Override
		public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
			if (fb.getDocument().getLength() + text.length() - length > maxLength) {
				return;
			}
			super.replace(fb, offset, length, text, attrs);
		}
	}
}
//---------------------------------------------------------------------------
