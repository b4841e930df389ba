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
 * Phone numbers and e-mail addresses of a person. Each field is stored as a person attribute;
 * field i holds attribute type ATTRIB_TYPES[i] (0 home phone, 1 work phone, 2 mobile, 3 other
 * phone, 5 home e-mail, 6 work e-mail; 4 is the clinic fax, which this panel does not show).
 */
public class InputPanelContact extends RxPanel
{
	private final static int[] ATTRIB_TYPES = {
		CPerson.AT_PHONE_HOME, CPerson.AT_PHONE_WORK, CPerson.AT_PHONE_MOBILE, CPerson.AT_PHONE_OTHER,
		CPerson.AT_FAX_CLINIC, CPerson.AT_EMAIL_HOME, CPerson.AT_EMAIL_WORK };

	public InputPanelContact() {
		super(BoxLayout.X_AXIS, null);
		create_GUI();
	}

	private void create_GUI() {
		int text_field_cols = 32;
		if (UITools.isInSmallYMode())
			text_field_cols = 21;

		m_LabelStrings = new String[ATTRIB_TYPES.length];
		m_Fields = new JComponent[ATTRIB_TYPES.length];
		m_LabelStrings[0] = ResResource.L_PHONE_HOME;
		m_LabelStrings[1] = ResResource.L_PHONE_WORK;
		m_LabelStrings[2] = ResResource.L_PHONE_MOBILE;
		m_LabelStrings[3] = ResResource.L_PHONE_NUMBER;
		// Index 4 gets no label, so the clinic fax has no field. Every loop skips null entries of
		// m_Fields.
		m_LabelStrings[5] = ResResource.L_EMAIL_HOME;
		m_LabelStrings[6] = ResResource.L_EMAIL_WORK;
		for (int i = 0; i < ATTRIB_TYPES.length; i++) {
			if (m_LabelStrings[i] != null) {
				RxTextField field = new RxTextField(text_field_cols);
				// Each phone number or e-mail address holds at most 64 characters.
				field.setMaxLength(64);
				m_Fields[i] = field;
			}
		}
		if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
			PanelFactory.addInputPanel(this, m_LabelStrings, m_Fields, null);
		}
		else {
			PanelFactory.addInputPanel(this, m_LabelStrings, m_Fields, null, true, null, false, false, true, 0);
			setOpaque(false);
		}
	}

	/**
	 * Fills the fields from the person's attributes; null clears them.
	 */
	public void setAttributeTexts(CPerson cperson) {
		LinkedList<PersonAttrib> attributes = cperson != null ? cperson.getAttributes() : null;
		for (int i = 0; i < ATTRIB_TYPES.length; i++) {
			if (m_Fields[i] == null)
				continue;
			String str = null;
			if (attributes != null) {
				for (PersonAttrib attr : attributes) {
					// The first attribute of the type wins; later ones of the same type are not
					// shown.
					if (attr.getAttribType() == ATTRIB_TYPES[i]) {
						str = attr.getStringValue();
						break;
					}
				}
			}
			// A missing attribute clears the field.
			setFieldText(i, str);
		}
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
			// Empty fields add nothing, and text is added as typed, without trimming. The list is
			// appended to, not cleared first.
			if (str != null && str.length() > 0) {
				PersonAttrib attrib = new PersonAttrib();
				attrib.setAttribType(ATTRIB_TYPES[i]);
				attrib.setStringValue(str);
				attributes.add(attrib);
			}
		}
	}
}
