/*
 * Maps one account element of the DDX response onto plain string fields using Simple XML. Each
 * field is bound to the child element named in its annotation. Values stay as the raw text of the
 * response: ids, dates and statuses are neither parsed nor checked here.
 */
package belsatec.ddx;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One account (a lab or practice connected to this practice) in the DDX
 * "accounts_get" response. Unknown child elements are ignored; absent ones read as "".
 */
@Root(strict = false)
public class AccountXML {
	/**
	 * The annotations sit on the fields, so Simple XML writes the values straight into the fields
	 * by reflection and needs no setter to do it.
	 */
	@Element(name = "id", required = false)
	private String id = "";
	@Element(name = "role", required = false)
	private String role = "";
	@Element(name = "subdomain", required = false)
	private String subdomain = "";
	@Element(name = "name", required = false)
	private String name = "";
	@Element(name = "address", required = false)
	private String address = "";
	/**
	 * Underscored names such as address_2 follow the response's element names. The name attribute
	 * alone decides the binding, so a field can be renamed as long as that attribute stays the
	 * same.
	 */
	@Element(name = "address_2", required = false)
	private String address_2 = "";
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
	@Element(name = "telephone_2", required = false)
	private String telephone_2 = "";
	@Element(name = "fax", required = false)
	private String fax = "";
	@Element(name = "email", required = false)
	private String email = "";
	@Element(name = "timezone", required = false)
	private String timezone = "";
	/**
	 * add_date and update_date hold the text exactly as the service sent it, with no date parsing,
	 * so any comparison or sorting by date has to parse them first.
	 */
	@Element(name = "add_date", required = false)
	private String add_date = "";
	@Element(name = "update_date", required = false)
	private String update_date = "";
	@Element(name = "api", required = false)
	private String api = "";
	@Element(name = "remote", required = false)
	private String remote = "";
	@Element(name = "version", required = false)
	private String version = "";
	@Element(name = "practice_status", required = false)
	private String practice_status = "";

	/**
	 * Getters return the stored strings unchanged; the class holds no other state and does no
	 * conversion.
	 */
	public String getId() { return id; }
	public String getRole() { return role; }
	public String getSubdomain() { return subdomain; }
	public String getName() { return name; }
	public String getAddress() { return address; }
	public String getAddress_2() { return address_2; }
	public String getCity() { return city; }
	public String getState() { return state; }
	public String getZipcode() { return zipcode; }
	public String getCountry() { return country; }
	public String getTelephone() { return telephone; }
	public String getTelephone_2() { return telephone_2; }
	public String getFax() { return fax; }
	public String getEmail() { return email; }
	public String getTimezone() { return timezone; }
	public String getAdd_date() { return add_date; }
	public String getUpdate_date() { return update_date; }
	public String getApi() { return api; }
	public String getRemote() { return remote; }
	public String getVersion() { return version; }
	public String getPractice_status() { return practice_status; }
	/**
	 * Not every field has a setter: address_2, telephone_2, fax, api and remote change only
	 * through deserialization. A setter stores its argument as given, so passing null makes the
	 * matching getter return null instead of "".
	 */
	public void setId(String value) { id = value; }
	public void setRole(String value) { role = value; }
	public void setSubdomain(String value) { subdomain = value; }
	public void setName(String value) { name = value; }
	public void setAddress(String value) { address = value; }
	public void setCity(String value) { city = value; }
	public void setState(String value) { state = value; }
	public void setZipcode(String value) { zipcode = value; }
	public void setCountry(String value) { country = value; }
	public void setTelephone(String value) { telephone = value; }
	public void setEmail(String value) { email = value; }
	public void setTimezone(String value) { timezone = value; }
	public void setAdd_date(String value) { add_date = value; }
	public void setUpdate_date(String value) { update_date = value; }
	public void setVersion(String value) { version = value; }
	public void setPractice_status(String value) { practice_status = value; }
}
