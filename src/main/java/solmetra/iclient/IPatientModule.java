/*
 * Declares a patient module's hooks for activation, list and image refreshes, and access to its
 * selection and panels; updatePatient returns false unless an implementation overrides it.
 */
package solmetra.iclient;

import solmetra.types.CPatient;

public interface IPatientModule {

	public void activatePatientModule();
	
	public void refreshPatientList();
	
	public Object getSelectedPatientListElement();
	
	public Object getPatientPanel();
	
	public Object getPatientPanelFx();
	
	default boolean updatePatient(CPatient patient)
	{
	    return false;
	}
	
	public void refreshImageList();
}
