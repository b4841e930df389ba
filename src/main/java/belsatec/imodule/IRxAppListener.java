package belsatec.imodule;

import belsatec.localunit.LocalUnit;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * Listener of the application's events, added with IRxApplication.addAppListener.
 * RxAppListenerAdapter implements every event as empty.
 */
public interface IRxAppListener {

	/**
	 * The current patient changed.
	 * @param patient the new patient, or null when none is selected
	 */
	public void patientChanged(CPatient patient);

	/**
	 * Another user logged in (or the user logged out).
	 * @param user the new user, or null after a log out
	 */
	public void userChanged(CUser user);

	/**
	 * Another module became the current one.
	 * @param moduleName the name of the new current module
	 */
	public void moduleChanged(String moduleName);

	/**
	 * A dental unit connected to this workstation.
	 * @param unit the unit
	 */
	public void dentalUnitConnected(LocalUnit unit);
}
