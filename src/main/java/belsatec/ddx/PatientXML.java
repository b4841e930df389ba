/*
 * Maps a patient XML element to fields with the Simple XML framework, and strict=false lets
 * reading skip elements not mapped here. An optional element that is absent leaves its field at
 * the initializer value. The setters are package-private, so only code in this package can change
 * the fields.
 */
package belsatec.ddx;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="patient", strict=false) 
public class PatientXML { 
	
	@Element(name="id", required=false) 
	private String id	= "..."; 
	@Element(name="first_name", required=false) 
	private String first_name	= "..."; 
	/**
	 * Unlike the other elements, last_name is required, so reading a patient element without it
	 * fails.
	 */
	@Element(name="last_name") 
	private String last_name = "..."; 
	@Element(name="dob", required=false) 
	private String dob	= ""; 
	@Element(name="gender", required=false) 
	private String gender	= "U"; 
	@Element(name="external_id", required=false) 
	private String external_id	= ""; 
    @Element(name="pm_id", required=false) 
    private String pm_id	= "..."; 
    
    
    void setId(String value) { this.id = value; }
    void setFirst_name(String value) { this.first_name = value; }
    void setLast_name(String value) { this.last_name = value; }
    void setDob(String value) { this.dob = value; }
    void setGender(String value) { this.gender = value; }
    void setExternal_id(String value) { this.external_id = value; }
    void setPm_id(String value) { this.pm_id = value; }
    
    public String getId() { return this.id; }
    public String getFirst_name() { return this.first_name; }
    public String getLast_name() { return this.last_name; }
    public String getDob() { return this.dob; }
    public String getGender() { return this.gender; }
    public String getExternal_id() { return this.external_id; }
    
}
