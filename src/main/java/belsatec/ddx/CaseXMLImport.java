/*
 * Binds one imported case with Simple XML, including a nested PatientXML and wrapped lists of
 * notes and files. Only id and add_date are required. Absent optional strings keep their initial
 * value, which is "..." for most of them and null for status.
 */
package belsatec.ddx;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class CaseXMLImport {
	@Element(name = "id", required = true)
	private String id;
	@Element(name = "practice_id", required = false)
	private String practice_id = "...";
	@Element(name = "lab_id", required = false)
	private String lab_id = "...";
	@Element(name = "add_date", required = true)
	private String add_date = "...";
	@Element(name = "update_date", required = false)
	private String update_date = "...";
	@Element(name = "status", required = false)
	private String status;
	@Element(name = "provider_id", required = false)
	private String provider_id = "...";
	@Element(name = "patient_appointment_date", required = false)
	private String patient_appointment_date = "...";
	@Element(name = "patient", required = false)
	private PatientXML patient;
	@ElementList(name = "notes", required = false)
	private List<CaseNoteXMLImport> notes;
	/**
	 * getFileList returns this list as it is, which is null if the files element was absent.
	 */
	@ElementList(name = "files", required = false)
	private List<CaseFileXMLImport> files;
		
	void setId(String value) { id = value; }
	void setPractice_id(String value) { practice_id = value; }
	void setLab_id(String value) { lab_id = value; }		
	void setAdd_date(String value) { add_date = value; }
	void setUpdate_date(String value) { update_date = value; }
	void setStatus(String value) { status = value; }
	void setProvider_id(String value) { provider_id = value; }
	void setPatient_appointment_date(String value) { patient_appointment_date = value; }
	void setPatient(PatientXML pat) { patient = pat; }
	
	public String getId() { return id; }
	public String getPractice_id() { return practice_id; }
	public String getLab_id() { return lab_id; }
	public String getAdd_date() { return add_date; }
	public String getUpdate_date() { return update_date; }
	public String getPatient_appointment_date() { return patient_appointment_date; }
	public PatientXML getPatient() { return patient; }
	/**
	 * Joins first and last name with one space, as CaseXMLBulk does, and needs the patient element
	 * to have been present.
	 */
	public String getPatientName() { return patient.getFirst_name()+" "+patient.getLast_name(); }
	public List<CaseFileXMLImport> getFileList() { return files; }
}
