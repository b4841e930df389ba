/*
 * Holds one case as plain strings, with the same fields as CaseXML except cancelled_by. Every
 * field starts as null, and the getters and setters read and write them directly, with no checks
 * or conversion.
 */
package belsatec.ddx;

import java.io.Serializable;

public class CCase implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized instances readable after recompiling, as long as
	 * the field layout stays compatible.
	 */
	private static final long serialVersionUID = 217927401473865144L;
	private String lab_id;
	private String case_id;
	private String practice_id;
	private String add_date;
	private String update_date;
	private String cancelled_date;
	private String status;
	private String patient_external_id;
	private String patient_name;
	/**
	 * Filled only through setAppName; no other member here sets it.
	 */
	private String appName;
	public String getLab_id()					{ return lab_id;}
	public String getCase_id()					{ return case_id;}
	public String getPractice_id()				{ return practice_id;}
	public String getAdd_date()					{ return add_date;}
	public String getUpdate_date()				{ return update_date;}
	public String getCancelled_date()			{ return cancelled_date;}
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
	public void setStatus(String stat) { status = stat;}
	public void setPatient_external_id(String ext_id) { patient_external_id = ext_id;}
	public void setPatient_name(String name) { patient_name=name; }
	public void setAppName(String name) { appName=name; }
}
