/*
 * Holds the display values of one account row as plain strings, with no XML binding; every field
 * starts as "" and changes only through its setter.
 */
package belsatec.ddx;


/**
 * An account shown in the DDX account table (built from an AccountXML).
 */
public class CAccount {
	/**
	 * Covers a subset of AccountXML, with no field for address_2, telephone_2, fax, add_date,
	 * update_date, api, remote or version, so those values never reach this row.
	 */
	private String id = "";
	private String role = "";
	private String subdomain = "";
	private String name = "";
	private String address = "";
	private String zipcode = "";
	private String city = "";
	private String state = "";
	private String country = "";
	private String telephone = "";
	private String email = "";
	private String timezone = "";
	private String practice_status = "";

	public String getId() { return id; }
	public String getRole() { return role; }
	public String getSubdomain() { return subdomain; }
	public String getName() { return name; }
	public String getAddress() { return address; }
	public String getZipcode() { return zipcode; }
	public String getCity() { return city; }
	public String getState() { return state; }
	public String getCountry() { return country; }
	public String getTelephone() { return telephone; }
	public String getEmail() { return email; }
	public String getTimezone() { return timezone; }
	public String getPractice_status() { return practice_status; }
	/**
	 * Setters store the value as given; a null passed in replaces the "" default and is what the
	 * getter then returns.
	 */
	public void setId(String value) { id = value; }
	public void setRole(String value) { role = value; }
	public void setSubdomain(String value) { subdomain = value; }
	public void setName(String value) { name = value; }
	public void setAddress(String value) { address = value; }
	public void setZipcode(String value) { zipcode = value; }
	public void setCity(String value) { city = value; }
	public void setState(String value) { state = value; }
	public void setCountry(String value) { country = value; }
	public void setTelephone(String value) { telephone = value; }
	public void setEmail(String value) { email = value; }
	public void setTimezone(String value) { timezone = value; }
	public void setPractice_status(String value) { practice_status = value; }
}
