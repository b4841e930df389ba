/*
 * Serializable holder for one row of a bulk case listing, adding appointment date and lab name to
 * the basic case identifiers. All fields start as null, and the accessors pass values through
 * unchanged.
 */
package belsatec.ddx;

import java.io.Serializable;

	public class CCaseBulk implements Serializable {
	
		/**
		 * The version id is the constant 1L, so serialized data stays readable only while field
		 * changes remain compatible with it.
		 */
		private static final long serialVersionUID = 1L;
		private String  case_id;
		private String  patient_name;
		private String  appointment_date;
		private String  add_date;
		private String  update_date;
		private String  lab_name;
		private String  lab_id;
		private String  practice_id;
		
		public String getCase_id() { return case_id; }
		public String getAdd_date() { return add_date; }
		public String getUpdate_date() { return update_date; }
		public String getAppointment_date() { return appointment_date; }
		public String getPatient_name() { return patient_name; }
		public String getLab_name() { return lab_name; }
		public String getLab_id() { return lab_id; }
		public String getPractice_id() { return practice_id; }
		
		public void setCase_id(String id) { case_id = id; }
		public void setAdd_date(String date) { add_date = date; }
		public void setUpdate_date(String date) { update_date = date; }
		public void setAppointment_date(String date) { appointment_date = date; }
		public void setPatient_name(String name) { patient_name = name; }
		public void setLab_name(String name) { lab_name = name; }
		public void setLab_id(String id) { lab_id = id; }
		public void setPractice_id(String id) { practice_id = id; }
	}
