package solmetra.iclient;

/**
 * Keeps the listeners told about patient changes (the patient module).
 */
public interface IPatientChangedListenerRegister {

	/**
	 * The listener gets patientChanged on each change of the selected patient.
	 */
	public void addPatientChangedListener(IPatientChangedListener listener);

	public void removePatientChangedListener(IPatientChangedListener listener);
}
