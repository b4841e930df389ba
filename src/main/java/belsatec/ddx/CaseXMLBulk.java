/*
 * Binds one case from a bulk response with Simple XML, including a nested PatientXML and LabXML.
 * id, add_date and patient_id are required, and the other elements may be absent. An absent string
 * element keeps its initial "", while absent patient, lab and files stay null. The setters are
 * package-private, so only classes in this package can change a parsed instance.
 */
package belsatec.ddx;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class CaseXMLBulk {
	@Element(name = "id", required = true)
	private String id = "";
	@Element(name = "provider_id", required = false)
	private String provider_id = "";
	@Element(name = "lab_id", required = false)
	private String lab_id = "";
	@Element(name = "ddx_id", required = false)
	private String ddx_id = "";
	@Element(name = "add_date", required = true)
	private String add_date = "";
	@Element(name = "update_date", required = false)
	private String update_date = "";
	@Element(name = "status", required = false)
	private String status = "";
	@Element(name = "patient_appointment_date", required = false)
	private String patient_appointment_date = "";
	/**
	 * Nested element read through PatientXML's own mapping; null when the case has none.
	 */
	@Element(name = "patient", required = false)
	private PatientXML patient;
	/**
	 * Read as one string, not as a list of file entries.
	 */
	@Element(name = "files", required = false)
	private String files;
	/**
	 * Bound to the XML element patient_id, although the Java field is named patient_external_id.
	 */
	@Element(name = "patient_id", required = true)
	private String patient_external_id = "";
	@Element(name = "lab", required = false)
	private LabXML lab;
	@Element(name = "practice_id", required = false)
	private String practice_id = "";
							
	void setId(String value) { id = value; }
	void setProvider_id(String value) { provider_id = value; }
	void setLab_id(String value) { lab_id = value; }
	void setAdd_date(String value) { add_date = value; }
	void setUpdate_date(String value) { update_date = value; }
	void setStatus(String value) { status = value; }
	void setPatient_appointment_date(String value) { patient_appointment_date = value; }
	void setPatient(PatientXML pat) { patient = pat; }
	void setLab(LabXML lab) { this.lab = lab; }
	void setPracticeId(String value) { practice_id = value; }

	public String getId() { return id; }
	public String getProvider_id()								{ return provider_id; }
	public String getLab_id() 									{ return lab_id; }
	public String getAdd_date()									{ return add_date; }
	public String getPatient_external_id() 						{ return patient_external_id; }
	public String getStatus()									{ return status; }
	public String getUpdate_date() 								{ return update_date; }
	public String getPatient_appointment_date() 				{ return patient_appointment_date; }
	public PatientXML getPatient() 								{ return patient; }
	/**
	 * Joins first and last name with one space, e.g. "Jo" and "Li" give "Jo Li". It dereferences
	 * patient, so it needs the patient element to have been present.
	 */
	public String getPatientName() 								{ return patient.getFirst_name()+" "+patient.getLast_name(); }
	public String getFiles() 									{ return files; }
	public LabXML getLab()										{ return lab; }
	public String getPracticeId() 								{ return practice_id; }
}
