package solmetra.iclient;

import solmetra.types.CPatient;

/**
 * Told when the selected patient changes.
 */
public interface IPatientChangedListener {

	/**
	 * The newly selected patient; null when none is selected. May be called off the event
	 * thread.
	 */
	public void patientChanged(CPatient cpatient);
}
