/*
 * Callback interface notified when the selected patient or the current user changes.
 */
package solmetra.iserver;

public interface ISessionChangeListener {

    public void patientSelectionChanged();
	public void userSelectionChanged();
	
}
