/*
 * Holds one application row as plain strings with no XML binding. Its fields are the address
 * fields of PracticeAddressXML plus reg_name and role, each starting as "".
 */
package belsatec.ddx;


/**
 * A registered application shown in the DDX application table (built from a
 * PracticeInfoXML and its address).
 */
public class CAppInfo {
	private String id = "";
	private String reg_name = "";
	private String role = "";
	private String name = "";
	private String address = "";
	private String zipcode = "";
	private String city = "";
	private String state = "";
	private String country = "";
	private String telephone = "";
	private String timezone = "";

	/**
	 * The id getter is spelled getID while its setter is setId, so code that looks for a
	 * getId/setId pair will not find one.
	 */
	public String getID() { return id; }
	public String getReg_name() { return reg_name; }
	public String getRole() { return role; }
	public String getName() { return name; }
	public String getAddress() { return address; }
	public String getZipcode() { return zipcode; }
	public String getCity() { return city; }
	public String getState() { return state; }
	public String getCountry() { return country; }
	public String getTelephone() { return telephone; }
	public String getTimezone() { return timezone; }
	/**
	 * Values are stored as given, so a null argument is later returned by the getter in place of
	 * "".
	 */
	public void setId(String value) { id = value; }
	public void setReg_name(String value) { reg_name = value; }
	public void setRole(String value) { role = value; }
	public void setName(String value) { name = value; }
	public void setAddress(String value) { address = value; }
	public void setZipcode(String value) { zipcode = value; }
	public void setCity(String value) { city = value; }
	public void setState(String value) { state = value; }
	public void setCountry(String value) { country = value; }
	public void setTelephone(String value) { telephone = value; }
	public void setTimezone(String value) { timezone = value; }
}
