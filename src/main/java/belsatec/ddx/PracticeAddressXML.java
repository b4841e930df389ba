/*
 * Binds the address part of a practice info response using Simple XML: one string field per child
 * element of the same name, filled by reflection on the fields rather than through the setters.
 */
package belsatec.ddx;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Address of a practice (the "parent" element of a DDX practice info response).
 * Unknown child elements are ignored; absent ones read as "".
 */
@Root(strict = false)
public class PracticeAddressXML {
	/**
	 * These element names match the ones AccountXML uses for accounts, so the same fields read
	 * alike in both responses; only the name attributes decide the binding.
	 */
	@Element(name = "id", required = false)
	private String id = "";
	@Element(name = "name", required = false)
	private String name = "";
	@Element(name = "address", required = false)
	private String address = "";
	@Element(name = "city", required = false)
	private String city = "";
	@Element(name = "state", required = false)
	private String state = "";
	@Element(name = "zipcode", required = false)
	private String zipcode = "";
	@Element(name = "country", required = false)
	private String country = "";
	@Element(name = "telephone", required = false)
	private String telephone = "";
	@Element(name = "timezone", required = false)
	private String timezone = "";

	public String getId() { return id; }
	public String getName() { return name; }
	public String getAddress() { return address; }
	public String getCity() { return city; }
	public String getState() { return state; }
	public String getZipcode() { return zipcode; }
	public String getCountry() { return country; }
	public String getTelephone() { return telephone; }
	public String getTimezone() { return timezone; }
	/**
	 * Setters store values as given and do no validation, so zipcode, telephone and timezone stay
	 * free text.
	 */
	public void setId(String value) { id = value; }
	public void setName(String value) { name = value; }
	public void setAddress(String value) { address = value; }
	public void setCity(String value) { city = value; }
	public void setState(String value) { state = value; }
	public void setZipcode(String value) { zipcode = value; }
	public void setCountry(String value) { country = value; }
	public void setTelephone(String value) { telephone = value; }
	public void setTimezone(String value) { timezone = value; }
}
