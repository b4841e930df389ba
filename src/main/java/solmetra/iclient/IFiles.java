/*
 * Declares client-side patient-file operations: handling patient selection, adding or editing
 * patients, adding template and virtual patients, setting the current patient and refreshing the
 * image list.
 */
package solmetra.iclient;

import solmetra.types.CPatient;
import solmetra.typesg.Person;

public interface IFiles {

	public void patientSelected();
	
	public void addPatient();
	
	public void editPatient(CPatient p_cpatient);

	public void addTemplatePatient();

	public void addVirtualPatient(CPatient p_cpatient);
	
	public void setPatient(CPatient p_cpatient);
		
	public CPatient addVirtualPatient(CPatient p_cpatient, Person p_person);		
		
	public void updateImageList();
}
