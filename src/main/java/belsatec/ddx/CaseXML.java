/*
 * Binds a case element to Java fields with Simple XML. lab_id, case_id, practice_id, add_date and
 * patient_external_id must be present or reading fails, and the other annotated elements keep the
 * empty string when absent. Fields are plain strings with direct getters and setters, holding the
 * same data as CCase plus cancelled_by.
 */
package belsatec.ddx;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The root element must be named case; strict = false skips child elements this class does not
 * declare.
 */
@Root(name="case", strict = false)
public class CaseXML {
	@Element(name = "lab_id", required = true)
	private String lab_id = "";
	@Element(name = "case_id", required = true)
	private String case_id = "";
	@Element(name = "practice_id", required = true)
	private String practice_id = "";
	@Element(name = "add_date", required = true)
	private String add_date = "";
	@Element(name = "update_date", required = false)
	private String update_date = "";
	@Element(name = "cancelled_date", required = false)
	private String cancelled_date = "";
	/**
	 * Only this class keeps who cancelled the case; CCase has no matching field.
	 */
	@Element(name = "cancelled_by", required = false)
	private String cancelled_by = "";
	@Element(name = "status", required = false)
	private String status = "";
	@Element(name = "patient_external_id", required = true)
	private String patient_external_id = "";
	@Element(name = "patient_name", required = false)
	private String patient_name = "";
	/**
	 * Has no annotation, so reading XML never sets it; it stays "" until setAppName is called.
	 */
	private String appName = "";
	
	public String getLab_id()					{ return lab_id;}
	public String getCase_id()					{ return case_id;}
	public String getPractice_id()				{ return practice_id;}
	public String getAdd_date()					{ return add_date;}
	public String getUpdate_date()				{ return update_date;}
	public String getCancelled_date()			{ return cancelled_date;}
	public String getCancelled_by()				{ return cancelled_by;}
	public String getStatus()					{ return status;}
	public String getPatient_external_id()		{ return patient_external_id;}
	public String getPatient_name() 			{ return patient_name; }
	public String getAppName() 					{ return appName; }

	public void setLab_id(String id) { lab_id = id; }
	public void setCase_id(String id) { case_id = id;}
	public void setPractice_id(String id) { practice_id = id;}
	public void setAdd_date(String date) { add_date = date;}
	public void setUpdate_date(String date) { update_date = date;}
	public void setCancelled_date(String date) { cancelled_date = date;}
	public void setCancelled_by(String name) { cancelled_by = name; }
	public void setStatus(String stat) { status = stat;}
	public void setPatient_external_id(String ext_id) { patient_external_id = ext_id;}
	public void setPatient_name(String name) { patient_name=name; }
	public void setAppName(String name) { appName=name; }
}
