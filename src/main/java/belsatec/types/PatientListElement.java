package belsatec.types;

import java.awt.Image;

import javax.swing.JPanel;

import solmetra.types.CPatient;

/**
 * One patient of the patient list: what it shows, how it sorts and which patient it stands for.
 */
public class PatientListElement {

	/** date the list sorts by, yyyymmdd */
	public int date;
	/** time of day the list sorts by on equal dates, hhmmss */
	public int time;
	/** the patient's displayed ID */
	public String id;
	/** the patient's displayed name */
	public String name;
	/** database ID of the patient */
	public int patient_id;
	/** the patient */
	public CPatient patient;
	/** the panel that shows the patient in the list */
	public JPanel display;
	/** the patient's photo as shown in the list */
	public Image image;

	@Override
	public String toString() {
		// Shows only the database ID, the displayed ID and the name; the patient, panel and image
		// are left out. Null fields print as "null".
		return "PatientListElement[" + patient_id + ":" + id + ":" + name + "]";
	}
}
