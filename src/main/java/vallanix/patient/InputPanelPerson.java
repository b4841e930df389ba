/*
 * Builds the person (or, in veterinary mode, animal) entry panel: it creates the combos, fills the
 * inherited m_LabelStrings and m_Fields arrays by slot index, and lays them out in one of three
 * ways depending on the new-look and vet properties. setPerson and getPerson copy a Person to and
 * from those slots. setAttributeTexts and getAttributes do the same for the optional PIN field and
 * the vet species and breed values, which are kept as PersonAttrib entries. Every later method
 * relies on the slot indices fixed in createPersonEntryFields, so slot numbers must stay in step
 * across all of them.
 */
package vallanix.patient;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.Calendar;
import java.util.LinkedList;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import belsatec.res.ResLanguage;
import belsatec.uikit.DateComboBox;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;
import vallanix.tools.ResTools;

import ralradex.res.ResCountry;
import ralradex.tools.StrTools;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;

import solmetra.types.CPerson;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;

public class InputPanelPerson extends RxPanel
{
	/**
	 * Slot of the optional PIN field. It is the last slot when the arrays have 29 entries, so
	 * `m_Fields.length <= IDX_PIN` tells the code the PIN field was not created.
	 */
	private final static short IDX_PIN			= 28;

	public JComboBox m_comboMaritalStatus, m_comboNationality, m_comboLanguage, m_comboGender;
	/**
	 * Species combo and breed field exist only when the vet property is set and stay null
	 * otherwise, which is why setEditable checks them for null.
	 */
	private JComboBox m_comboSpecies;
	private RxTextField m_tfBreed;
	public DateComboBox m_comboDateOfBirth;
	private boolean m_IsProvider;
	private Component m_Parent;

	public InputPanelPerson(boolean isProvider, Component parent) {
		super(0, null);

		m_IsProvider = isProvider;
		m_Parent = parent;
		create_GUI();
	}

	/**
	 * createPersonCombos must run before createPersonEntryFields, because slots 18, 20, 21, 22 and
	 * 23 take the combo references; reversed, those slots would hold null.
	 */
	private void create_GUI() {
		createPersonCombos();
		createPersonEntryFields();

		// Always 28 entries, so in PIN mode slot 28 has no separator flag. Small-Y mode keeps only
		// the separator at index 18 to save height.
		boolean[] separatorIdx = new boolean[28];
		if (!UITools.isInSmallYMode()) {
			separatorIdx[9] = true;
			separatorIdx[18] = true;
			separatorIdx[24] = true;
		}
		else {
			separatorIdx[18] = true;
		}
		if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
			PanelFactory.addInputPanel(this, m_LabelStrings, m_Fields, separatorIdx);	
		}
		else {
			// The vet layout builds species and breed into a staging panel (hori1). It then moves
			// their rows into the main animal panel (hori2), so both sets share the same left and
			// right columns.
			if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VET)) {
				// vertical container and horizontal input panels
				JPanel vert = PanelFactory.createEmptyPanel(1);
				JPanel hori1 = PanelFactory.createEmptyPanel(0);
				JPanel hori2 = PanelFactory.createEmptyPanel(0);
				vert.setOpaque(false);
				hori1.setOpaque(false);
				hori2.setOpaque(false);
				vert.add(hori2);
				add(vert);

				// add species, breed to hori1
				String[] labels = {ResResource.L_SPECIES, ResResource.L_BREED};
				JComponent[] comps = {m_comboSpecies, m_tfBreed };
				JPanel input1 = PanelFactory.addInputPanel(hori1, labels, comps, null, true, null, false, false, true, 0);
				
				// animal specific labels
				m_LabelStrings[10] = ResResource.L_OWNER;
				m_LabelStrings[13] = ResResource.L_ANIMAL_NAME;
				m_LabelStrings[16] = ResResource.L_NAME_AFFIX;
				m_LabelStrings[2] = ResResource.L_ANIMAL_ID;

				// fields not used for animals
				m_Fields[11] = null;
				m_Fields[9] = null;
				m_Fields[24] = null;
				m_Fields[22] = null;
				m_Fields[23]  = null;

				// hori2, only animal details
				JPanel input2 = PanelFactory.addInputPanel(hori2, m_LabelStrings, m_Fields, separatorIdx, true, null, false, false, true, 0);

				// add all left to hori2 left and all right to hori2 right
				JPanel left1 = (JPanel) input1.getComponent(0);
				JPanel right1 = (JPanel) input1.getComponent(2);
				JPanel left2 = (JPanel) input2.getComponent(0);
				JPanel right2 = (JPanel) input2.getComponent(2);
				
				// The counts are captured first because adding a component to another container
				// removes it from its old parent. Walking from the last index down keeps each
				// index valid during these removals.
				int c1 = left1.getComponentCount();
				int c2 = right1.getComponentCount();
				for (int i = c1 - 1; i >= 0; i--) {
					// Each row is inserted at position 2, and going backwards keeps the original
					// order. For rows a and b, b goes in first at 2, then a at 2 pushes b to 3,
					// giving a, b.
					left2.add(left1.getComponent(i), 2);
				}
				for (int i = c2 - 1; i >= 0; i--) {
					right2.add(right1.getComponent(i), 2);
				}
				if (!UITools.isInSmallYMode()) {
					Component fy = PanelFactory.createFillerY(8);
					left2.add(fy, 2);
					fy = PanelFactory.createFillerY(8);
					right2.add(fy, 2);
				}				
			}
			else {
				PanelFactory.addInputPanel(this, m_LabelStrings, m_Fields, separatorIdx, true, null, false, false, true, 0);
			}
			
			if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VET)) {
			}
			setOpaque(false);
		}
	}

	private void createPersonCombos() {
		if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VET)) {
			m_comboGender = PanelFactory.createComboBox(ResResource.GENDER_STRINGS_VET);
			m_comboGender.setFont(new Font("Serif", Font.PLAIN, 14));
		}
		else {
			m_comboGender = PanelFactory.createComboBox(ResResource.GENDER_STRINGS);
		}
		m_comboMaritalStatus = PanelFactory.createComboBox(ResResource.MARITAL_STRINGS);

		m_comboNationality = PanelFactory.createComboBox(ResCountry.COUNTRY_STRINGS);
		UITools.setComboBoxSelection(m_comboNationality, ResCountry.COUNTRY_CODES, RxSettings.getGS(RxSettings.KEY_GS_ENV_COUNTRY, ""));
		LayoutTools.setComponentSize(m_comboNationality, 200, m_comboNationality.getPreferredSize().height);

		m_comboLanguage = PanelFactory.createComboBox(ResLanguage.LANGUAGE_STRINGS);
		UITools.setComboBoxSelection(m_comboLanguage, ResLanguage.LANGUAGE_CODES, RxSettings.getGS(RxSettings.KEY_GS_ENV_LANGUAGE, "en"));

		// Years run from 1900 to the current calendar year. The preferred size is fixed at 130 by
		// 20 regardless of content.
		m_comboDateOfBirth = new DateComboBox(1900, Calendar.getInstance().get(Calendar.YEAR), true) {
			@Override
			public Dimension getPreferredSize() {
				return new Dimension(130, 20);
			}
		};
		// A date value of 0 is the initial state until setPerson supplies a real date of birth.
		m_comboDateOfBirth.setDateInt(0);

		// create species combo for animals
		if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VET)) {
			m_comboSpecies = PanelFactory.createComboBox(ResResource.SPECIES_STRINGS);
			int text_field_cols = 32;
			if (UITools.isInSmallYMode())
				text_field_cols = 21;
			m_tfBreed = new RxTextField(text_field_cols);
			m_tfBreed.setMaxLength(64);
		}
	}

	@Override
	public void setEditable(boolean bEditable) {
		super.setEditable(bEditable);
		if (m_comboSpecies != null)
			m_comboSpecies.setEnabled(bEditable);
		if (m_tfBreed != null)
			m_tfBreed.setEditable(bEditable);
	}
	
	private void createPersonEntryFields() {
		// Narrower columns in small-Y mode; the same 32/21 rule is used for the breed field.
		int text_field_cols = 32;
		if (UITools.isInSmallYMode())
			text_field_cols = 21;
		boolean createPIN = RxSettings.getGN(RxSettings.KEY_GN_REG_SHOW_PIN, 1) == 1;
		
		// An empty or blank configured label falls back to "SSN".
		String pinLabel = RxSettings.getGS(RxSettings.KEY_GS_REG_PIN_LABEL, "");
		if (pinLabel == null || pinLabel.trim().length() < 1) {
			pinLabel = "SSN";
		}
		// The array length itself records whether the PIN slot exists: 29 with it, 28 without.
		if (createPIN) {
			m_LabelStrings = new String[29];
			m_Fields = new JComponent[29];
		}
		else  {
			m_LabelStrings = new String[28];
			m_Fields = new JComponent[28];
		}

		m_LabelStrings[9] = ResourceLabels.L_Title;
		m_LabelStrings[10] = "<html><body><b>" + ResourceLabels.L_FirstName;
		m_LabelStrings[11] = ResourceLabels.L_SecondName;
		m_LabelStrings[12] = ResourceLabels.L_ThirdName;
		m_LabelStrings[13] = "<html><body><b>" + ResourceLabels.L_LastName;
		m_LabelStrings[16] = ResourceLabels.L_NameSuffix;
		m_LabelStrings[17] = ResourceLabels.L_Initials;
		// pidUsage 1 adds an extra other-ID row in slot 4, pidUsage 2 shows the person-ID label
		// without bold, and any other value keeps the bold label only.
		int pidUsage = RxSettings.getGN(RxSettings.KEY_GN_PERSON_ID_USAGE, 0);
		if (pidUsage == 1) {
			m_LabelStrings[4] = ResourceLabels.L_OtherID;
		}
		String str = ResourceLabels.L_PersonID;
		if (pidUsage != 2) {
			// bold label unless ID usage is 2
			str = StrTools.getBoldString(ResourceLabels.L_PersonID);
		}
		m_LabelStrings[2] = str;
		m_LabelStrings[18] = ResourceLabels.L_DateOfBirth;
		m_LabelStrings[20] = ResourceLabels.L_Gender;
		m_LabelStrings[21] = ResourceLabels.L_MaritalStatus;
		m_LabelStrings[22] = ResourceLabels.L_Nationality;
		m_LabelStrings[23] = ResourceLabels.L_LanguageID;
		m_LabelStrings[24] = ResourceLabels.L_Occupation;
		if (createPIN)
			m_LabelStrings[IDX_PIN] = pinLabel;		
		
		// The name-format setting is passed only to the first, second, third and last name fields.
		// Title, suffix and the other fields use the plain constructor.
		int nNameFormat = RxSettings.getGN(RxSettings.KEY_GN_PERSON_NAME_FORMAT, 1);
		m_Fields[9] = new RxTextField(text_field_cols);
		((RxTextField) m_Fields[9]).setMaxLength(64);
		m_Fields[10] = new RxTextField(text_field_cols, nNameFormat);
		((RxTextField) m_Fields[10]).setMaxLength(64);
		m_Fields[11] = new RxTextField(text_field_cols, nNameFormat);
		((RxTextField) m_Fields[11]).setMaxLength(64);
		
		// The third name field and the marital-status combo are created only in the old look, so
		// those slots stay null in the new look.
		if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
			m_Fields[12] = new RxTextField(text_field_cols, nNameFormat);
		m_Fields[13] = new RxTextField(text_field_cols, nNameFormat);
		((RxTextField) m_Fields[13]).setMaxLength(64);
		m_Fields[16] = new RxTextField(10);
		// The initials slot exists only for providers, and getPerson and setPerson skip it when it
		// is null.
		if (m_IsProvider) {
			m_Fields[17] = new RxTextField(10);
		}
		m_Fields[2] = new RxTextField(20);
		if (pidUsage == 1) {
			m_Fields[4] = new RxTextField(20);
		}
		((RxTextField) m_Fields[2]).setMaxLength(64);
		m_Fields[18] = m_comboDateOfBirth;
		m_Fields[24] = new RxTextField(text_field_cols);
		((RxTextField) m_Fields[24]).setMaxLength(50);
		if (createPIN) {
			m_Fields[IDX_PIN] = new RxTextField(text_field_cols);
			((RxTextField) m_Fields[IDX_PIN]).setMaxLength(50);
		}
		m_Fields[20] = m_comboGender;
		if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
			m_Fields[21] = m_comboMaritalStatus;

		m_Fields[22] = m_comboNationality;
		m_Fields[23] = m_comboLanguage;
	}

	/**
	 * Returns true unless checking is enabled, the configured country is "SWE" (any case), and
	 * slot 2 holds text. Only then is the trimmed slot-2 value passed to the Swedish number check.
	 */
	public boolean isPinValid() {
		boolean valid = true;
		boolean validCheckEnabled = RxSettings.getGN(RxSettings.KEY_GN_REG_PIN_CHECK_FOR_EXT_ID, 0) > 0 ? true : false;
		if (validCheckEnabled) {
			String country = RxSettings.getGS(RxSettings.KEY_GS_REG_PIN_CHECK_COUNTRY, null);
			String pin = null;
			if (m_Fields[2] != null)
				pin = getFieldText(2);

			if (country != null && pin != null && country.equalsIgnoreCase("SWE")) {
				valid = ResTools.checkSwedishSocSecNum(pin.trim());
			}
		}
		return valid;
	}

	/**
	 * Starting from a copy of oldPerson keeps any properties this panel does not show, or whose
	 * slot is null, at their previous values. For example, a non-provider edit keeps the old
	 * initials.
	 */
	public Person getPerson(Person oldPerson) {
		Person person = null;
		if (oldPerson != null)
			person = new Person(oldPerson);
		else
			person = new Person();

		person.setTitle(getFieldText(9));
		person.setFirstName(getFieldText(10));
		person.setSecondName(getFieldText(11));
		person.setThirdName(getFieldText(12));
		person.setLastName(getFieldText(13));
		person.setNameSuffix(getFieldText(16));
		if (m_Fields[17] != null) {
			person.setInitials(getFieldText(17));
		}
		if (m_Fields[2] != null)
			person.setExternalID(getFieldText(2));
		if (m_Fields[4] != null)
			person.setOtherID(getFieldText(4));
		person.setOccupation(getFieldText(24));
		person.setDateOfBirth(m_comboDateOfBirth.getDateInt());
		// The gender code table must match the one chosen in createPersonCombos and setPerson, or
		// the combo index would map to the wrong code.
		if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VET)) {
			person.setGender(UITools.getSelectedComboBoxCode(m_comboGender, ResResource.GENDER_CODES_VET));
		}
		else {
			person.setGender(UITools.getSelectedComboBoxCode(m_comboGender, ResResource.GENDER_CODES));
		}
		person.setMaritalStatus(UITools.getSelectedComboBoxCode(m_comboMaritalStatus, ResResource.MARITAL_CODES));
		person.setNationality(UITools.getSelectedComboBoxCode(m_comboNationality, ResCountry.COUNTRY_CODES));
		person.setLanguageID(UITools.getSelectedComboBoxCode(m_comboLanguage, ResLanguage.LANGUAGE_CODES));
		return person;
	}

	public void setPerson(Person person) {
		// A null person resets the fields through clearFields, not through the setters below.
		if (person == null) {
			clearFields();
		} else {
			setFieldText(9, person.getTitle());																						
			setFieldText(10, person.getFirstName());
			setFieldText(11, person.getSecondName());
			setFieldText(12, person.getThirdName());
			setFieldText(13, person.getLastName());
			setFieldText(16, person.getNameSuffix());
			if (m_Fields[17] != null) {
				setFieldText(17, person.getInitials());
			}
			if (m_Fields[2] != null)
				setFieldText(2, person.getExternalID());
			if (m_Fields[4] != null)
				setFieldText(4, person.getOtherID());
			setFieldText(24, person.getOccupation());																						
			m_comboDateOfBirth.setDateInt(person.getDateOfBirth());
			if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VET)) {
				UITools.setComboBoxSelection(m_comboGender, ResResource.GENDER_CODES_VET, person.getGender());
			}
			else {
				UITools.setComboBoxSelection(m_comboGender, ResResource.GENDER_CODES, person.getGender());
			}
			UITools.setComboBoxSelection(m_comboMaritalStatus, ResResource.MARITAL_CODES, person.getMaritalStatus());
			UITools.setComboBoxSelection(m_comboNationality, ResCountry.COUNTRY_CODES, person.getNationality());
			UITools.setComboBoxSelection(m_comboLanguage, ResLanguage.LANGUAGE_CODES, person.getLanguageID());
		}
	}

	/**
	 * A null argument falls back to the environment settings, both defaulting to "" here (unlike
	 * the "en" used at construction).
	 */
	public void setDefaults(String strNationality, String strLanguage) {
		if (strNationality == null)
			strNationality = RxSettings.getGS(RxSettings.KEY_GS_ENV_COUNTRY, "");
		UITools.setComboBoxSelection(m_comboNationality, ResCountry.COUNTRY_CODES, strNationality);

		if (strLanguage == null)
			strLanguage = RxSettings.getGS(RxSettings.KEY_GS_ENV_LANGUAGE, "");
		UITools.setComboBoxSelection(m_comboLanguage, ResLanguage.LANGUAGE_CODES, strLanguage);
	}

	/**
	 * A null cperson leaves attributes null, so the PIN field, when present, is set from a null
	 * string, and the vet values are left untouched.
	 */
	public void setAttributeTexts(CPerson cperson) {
		LinkedList<PersonAttrib> attributes = null;
		if (cperson != null) {
			attributes = cperson.getAttributes();
		}
		
		// Attributes for animals
		if (cperson != null && RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VET)) {
			// The stored species value is used directly as the combo index, matching
			// getAttributes, which saves getSelectedIndex. A missing value selects index 0.
			int species = cperson.getAttribInt(CPerson.AT_VET_SPECIES, 0);
			m_comboSpecies.setSelectedIndex(species);
			String breed = cperson.getAttribString(CPerson.AT_VET_BREED);
			if (breed != null) {
				m_tfBreed.setText(breed);
			}
			else {
				m_tfBreed.setText("");
			}
		}
		
		// no PIN field
		if (m_Fields.length <= IDX_PIN)
			return;

		setAttributeText(attributes, IDX_PIN, 106);
	}

	/**
	 * Takes the string value of the first attribute whose type matches. If there is none, or the
	 * list is null, null is passed to setFieldText.
	 */
	private void setAttributeText(LinkedList<PersonAttrib> attributes, int fieldID, int attribType) {
		String str = null;
		if (attributes != null) {
			for (PersonAttrib attr : attributes) {
				if (attr.getAttribType() == attribType) {
					str = attr.getStringValue();
					break;
				}
			}
		}
		setFieldText(fieldID, str);
	}

	/**
	 * Appends to the caller's list without clearing it. In vet mode the two species and breed
	 * entries are always added, even when the breed text is empty.
	 */
	public void getAttributes(LinkedList<PersonAttrib> attributes) {
		if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VET)) {
			int species = m_comboSpecies.getSelectedIndex();
			PersonAttrib attrib = new PersonAttrib();
			attrib.setAttribType(400);
			attrib.setIntValue(species);
			attributes.add(attrib);
			attrib = new PersonAttrib();
			attrib.setAttribType(401);
			attrib.setStringValue(m_tfBreed.getText());
			attributes.add(attrib);
		}
		// no PIN field
		if (m_Fields.length <= IDX_PIN)
			return;
		getAttribute(attributes, IDX_PIN, 106);
	}

	/**
	 * Blank or null text adds nothing, so an empty PIN field produces no attribute.
	 */
	private void getAttribute(LinkedList<PersonAttrib> attributes, int fieldID, int attribType) {
		String str = getFieldText(fieldID);
		if (str != null && str.length() > 0) {
			PersonAttrib attrib = new PersonAttrib();
			attrib.setAttribType(attribType);
			attrib.setStringValue(str);
			attributes.add(attrib);
		}
	}
}
