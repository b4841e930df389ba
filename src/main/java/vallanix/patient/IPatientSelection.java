package vallanix.patient;

import java.util.LinkedList;

import solmetra.types.CPatient;

/**
 * Receives the patients chosen in a PatientSelectionDlg with multiple selection. The dialog calls
 * it on a separate thread after it closes.
 */
public interface IPatientSelection {

	/**
	 * @param patients the selected patients, never empty
	 */
	void processPatientSelection(LinkedList<CPatient> patients);
}
