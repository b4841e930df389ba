package vallanix.patient;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import ralradex.res.ResCountry;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;

import solmetra.typesg.Address;

/**
 * Input fields of one address of a person (address lines, postal code, city, state and
 * country). The field indices are the Address.IDX_* indices of the values they hold, so callers
 * set a field with setFieldText(Address.IDX_City, ...).
 */
public class InputPanelAddress extends RxPanel
{
	/**
	 * Country combo, at index Address.IDX_CountryCode.
	 */
	public JComboBox m_comboCountry;

	/**
	 * Address type written into the addresses this panel returns (1 home, 2 work).
	 */
	private int m_AddressType;

	/**
	 * The address last set; getAddress returns a copy of it with the fields' values, so its IDs
	 * are kept on an update.
	 */
	private Address m_Address;

	/**
	 * Country selected when the address was set, to tell a changed country from the default.
	 */
	private int m_SetCountryIndex = -1;

	public InputPanelAddress(int addressType) {
		super(BoxLayout.X_AXIS, null);
		m_AddressType = addressType;
		create_GUI();
	}

	private void create_GUI() {
		// Text fields are 32 columns wide, or 21 in small Y mode. The postal code field is always
		// 10.
		int text_field_cols = 32;
		if (UITools.isInSmallYMode())
			text_field_cols = 21;

		// Both arrays are sized by IDX_CountryCode, so it must be the highest of the indices used
		// below.
		m_LabelStrings = new String[Address.IDX_CountryCode + 1];
		m_Fields = new JComponent[Address.IDX_CountryCode + 1];

		m_LabelStrings[Address.IDX_AddressLine1] = ResourceLabels.L_AddressLine1;
		m_LabelStrings[Address.IDX_AddressLine2] = ResourceLabels.L_AddressLine2;
		m_LabelStrings[Address.IDX_PostalCode] = ResourceLabels.L_PostalCode;
		m_LabelStrings[Address.IDX_City] = ResourceLabels.L_City;
		m_LabelStrings[Address.IDX_AreaID] = ResResource.L_STATE;
		m_LabelStrings[Address.IDX_CountryCode] = ResourceLabels.L_CountryCode;

		m_Fields[Address.IDX_AddressLine1] = createField(text_field_cols, Address.LEN_AddressLine1);
		m_Fields[Address.IDX_AddressLine2] = createField(text_field_cols, Address.LEN_AddressLine2);
		m_Fields[Address.IDX_PostalCode] = createField(10, Address.LEN_PostalCode);
		m_Fields[Address.IDX_City] = createField(text_field_cols, Address.LEN_City);
		m_Fields[Address.IDX_AreaID] = createField(text_field_cols, Address.LEN_AreaID);

		m_comboCountry = PanelFactory.createComboBox(ResCountry.COUNTRY_STRINGS);
		m_Fields[Address.IDX_CountryCode] = m_comboCountry;
		// This must run after the combo exists. It also records the starting selection, so an
		// untouched combo is not dirty.
		setDefaults(null);

		if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
			PanelFactory.addInputPanel(this, m_LabelStrings, m_Fields, null);
		}
		else {
			PanelFactory.addInputPanel(this, m_LabelStrings, m_Fields, null, true, null, false, false, true, 0);
			setOpaque(false);
		}
	}

	private RxTextField createField(int cols, int maxLength) {
		RxTextField field = new RxTextField(cols);
		field.setMaxLength(maxLength);
		return field;
	}

	/**
	 * Selects the country; null takes the configured default country (setting 61).
	 */
	public void setDefaults(String strCountry) {
		if (strCountry == null)
			strCountry = RxSettings.getGS(RxSettings.KEY_GS_ENV_COUNTRY, "");
		UITools.setComboBoxSelection(m_comboCountry, ResCountry.COUNTRY_CODES, strCountry);
		// The index is taken after the selection, so isDirty and getAddress see only later
		// changes.
		m_SetCountryIndex = m_comboCountry.getSelectedIndex();
	}

	/**
	 * Shows the address; null clears the fields and selects the default country.
	 */
	public void setAddress(Address address) {
		m_Address = address;
		if (address == null) {
			clearFields();
			// The combo is reset after the text fields, so a cleared form starts on the default
			// country.
			setDefaults(null);
		}
		else {
			setFieldText(Address.IDX_AddressLine1, address.getAddressLine1());
			setFieldText(Address.IDX_AddressLine2, address.getAddressLine2());
			setFieldText(Address.IDX_PostalCode, address.getPostalCode());
			setFieldText(Address.IDX_City, address.getCity());
			setFieldText(Address.IDX_AreaID, address.getAreaID());
			setDefaults(address.getCountryCode());
		}
		// This records the country index again, so the selection just made does not count as an
		// edit.
		setClean();
	}

	/**
	 * Returns the address in the fields, or null when no field holds text and the country was not
	 * changed (nothing to store).
	 */
	public Address getAddress() {
		String line1 = getFieldText(Address.IDX_AddressLine1);
		String line2 = getFieldText(Address.IDX_AddressLine2);
		String postal = getFieldText(Address.IDX_PostalCode);
		String city = getFieldText(Address.IDX_City);
		String area = getFieldText(Address.IDX_AreaID);
		boolean empty = isEmpty(line1) && isEmpty(line2) && isEmpty(postal) && isEmpty(city) && isEmpty(area);
		// Returns null only when nothing was set, no text was typed and the country is untouched.
		// Once an address was set, an emptied form still returns an Address, so the stored one is
		// updated rather than dropped.
		if (empty && m_Address == null && m_comboCountry.getSelectedIndex() == m_SetCountryIndex) {
			return null;
		}
		// Every value this panel shows is overwritten below; the copy only carries what the panel
		// does not show.
		Address address = m_Address != null ? new Address(m_Address) : new Address();
		address.setAddressType(m_AddressType);
		address.setAddressLine1(line1);
		address.setAddressLine2(line2);
		address.setPostalCode(postal);
		address.setCity(city);
		address.setAreaID(area);
		address.setCountryCode(UITools.getSelectedComboBoxCode(m_comboCountry, ResCountry.COUNTRY_CODES));
		return address;
	}

	@Override
	public boolean isDirty() {
		// A country change alone makes the panel dirty.
		return super.isDirty() || m_comboCountry.getSelectedIndex() != m_SetCountryIndex;
	}

	@Override
	public void setClean() {
		super.setClean();
		m_SetCountryIndex = m_comboCountry.getSelectedIndex();
	}

	private static boolean isEmpty(String s) {
		// Whitespace-only text counts as empty here, though getAddress stores it untrimmed.
		return s == null || s.trim().length() == 0;
	}
}
