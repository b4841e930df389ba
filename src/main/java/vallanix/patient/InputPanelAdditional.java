/*
 * Builds one input panel of seventeen text fields: the physician and the family dentist with their
 * phones, two parents with home, work and mobile phones, and an alternate contact with a
 * relationship and phones. setAttributeTexts loads the fields from a person's attributes and marks
 * the panel clean. getAttributes turns the fields that hold text back into new PersonAttrib
 * objects and appends them to the caller's list. A field is tied to its attribute type only by the
 * index it shares with ATTRIB_TYPES and the labels.
 */
package vallanix.patient;

import java.util.LinkedList;

import javax.swing.BoxLayout;
import javax.swing.JComponent;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;

import ralradex.types.RxProperties;

import solmetra.types.CPerson;
import solmetra.typesg.PersonAttrib;

/**
 * Additional information of a patient: physician and family dentist, parents or guardians and an
 * alternate contact. Each field is stored as a person attribute; field i holds attribute type
 * ATTRIB_TYPES[i].
 */
public class InputPanelAdditional extends RxPanel
{
	/**
	 * The order must match the label indices 0 to 16 set in create_GUI; adding a type means adding
	 * its label at the same index.
	 */
	private final static int[] ATTRIB_TYPES = {
		CPerson.AT_PATIENTS_PHYSICIAN, CPerson.AT_PATIENTS_PHYSICIAN_PHONE,
		CPerson.AT_PATIENTS_DENTIST, CPerson.AT_PATIENTS_DENTIST_PHONE,
		CPerson.AT_MOTHER_NAME, CPerson.AT_MOTHER_PHONE_HOME, CPerson.AT_MOTHER_PHONE_WORK, CPerson.AT_MOTHER_PHONE_MOBILE,
		CPerson.AT_OTHER_NAME, CPerson.AT_OTHER_PHONE_HOME, CPerson.AT_OTHER_PHONE_WORK, CPerson.AT_OTHER_PHONE_MOBILE,
		CPerson.AT_ALTERNATE_NAME, CPerson.AT_ALTERNATE_RELATIONSHIP,
		CPerson.AT_ALTERNATE_PHONE_HOME, CPerson.AT_ALTERNATE_PHONE_WORK, CPerson.AT_ALTERNATE_PHONE_MOBILE };

	public InputPanelAdditional() {
		super(BoxLayout.X_AXIS, null);
		create_GUI();
	}

	private void create_GUI() {
		// Fields are 32 columns wide, or 21 in small-Y mode.
		int text_field_cols = 32;
		if (UITools.isInSmallYMode())
			text_field_cols = 21;

		// Both arrays are sized from ATTRIB_TYPES, so all three arrays share index i.
		m_LabelStrings = new String[ATTRIB_TYPES.length];
		m_Fields = new JComponent[ATTRIB_TYPES.length];
		m_LabelStrings[0] = ResResource.L_PHYSICIANS_NAME;
		m_LabelStrings[1] = ResResource.L_PHYSICIANS_WORK_PHONE;
		m_LabelStrings[2] = ResResource.L_FAMILY_DENTIST;
		m_LabelStrings[3] = ResResource.L_FAMILY_DENTISTS_WORK_PHONE;
		m_LabelStrings[4] = ResResource.L_MOTHER;
		m_LabelStrings[5] = ResResource.L_PHONE_HOME;
		m_LabelStrings[6] = ResResource.L_PHONE_WORK;
		m_LabelStrings[7] = ResResource.L_PHONE_MOBILE;
		m_LabelStrings[8] = ResResource.L_OTHER_PARENT;
		m_LabelStrings[9] = ResResource.L_PHONE_HOME;
		m_LabelStrings[10] = ResResource.L_PHONE_WORK;
		m_LabelStrings[11] = ResResource.L_PHONE_MOBILE;
		m_LabelStrings[12] = ResResource.L_CONTACT_NAME;
		m_LabelStrings[13] = ResResource.L_RELATIONSHIP_TO_PATIENT;
		m_LabelStrings[14] = ResResource.L_PHONE_HOME;
		m_LabelStrings[15] = ResResource.L_PHONE_WORK;
		m_LabelStrings[16] = ResResource.L_PHONE_MOBILE;
		// a separator before the parents and before the alternate contact
		boolean[] separatorIdx = new boolean[ATTRIB_TYPES.length];
		// Index 4 is the first parent and index 12 the alternate contact's name, so each group
		// starts after a separator.
		separatorIdx[4] = true;
		separatorIdx[12] = true;
		for (int i = 0; i < ATTRIB_TYPES.length; i++) {
			RxTextField field = new RxTextField(text_field_cols);
			field.setMaxLength(64);
			m_Fields[i] = field;
		}
		// The new-look setting picks the other addInputPanel overload and makes this panel
		// non-opaque.
		if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
			PanelFactory.addInputPanel(this, m_LabelStrings, m_Fields, separatorIdx);
		}
		else {
			PanelFactory.addInputPanel(this, m_LabelStrings, m_Fields, separatorIdx, true, null, false, false, true, 0);
			setOpaque(false);
		}
	}

	/**
	 * Fills the fields from the person's attributes; null clears them.
	 */
	public void setAttributeTexts(CPerson cperson) {
		// With a null person the attribute list is null, so no match is ever found and every field
		// is set to null.
		LinkedList<PersonAttrib> attributes = cperson != null ? cperson.getAttributes() : null;
		for (int i = 0; i < ATTRIB_TYPES.length; i++) {
			if (m_Fields[i] == null)
				continue;
			String str = null;
			if (attributes != null) {
				for (PersonAttrib attr : attributes) {
					// Only the first attribute of a matching type is used; later duplicates of
					// that type are ignored.
					if (attr.getAttribType() == ATTRIB_TYPES[i]) {
						str = attr.getStringValue();
						break;
					}
				}
			}
			// Every field is written, even when no attribute matched, so no text from the person
			// shown before is left behind.
			setFieldText(i, str);
		}
		// The loaded texts become the clean state, so only later edits count as changes.
		setClean();
	}

	/**
	 * Adds an attribute for each field that holds text.
	 */
	public void getAttributes(LinkedList<PersonAttrib> attributes) {
		for (int i = 0; i < ATTRIB_TYPES.length; i++) {
			if (m_Fields[i] == null)
				continue;
			String str = getFieldText(i);
			// An empty field adds no attribute; with only the physician field filled, exactly one
			// attribute of type AT_PATIENTS_PHYSICIAN is appended. Entries already in the list
			// stay.
			if (str != null && str.length() > 0) {
				PersonAttrib attrib = new PersonAttrib();
				attrib.setAttribType(ATTRIB_TYPES[i]);
				attrib.setStringValue(str);
				attributes.add(attrib);
			}
		}
	}
}
