/*
 * Implements IRxAppListener with empty callbacks, so a subclass can override only the patient,
 * user, module or dental unit events it needs.
 */
package belsatec.imodule;

import belsatec.localunit.LocalUnit;

import solmetra.types.CPatient;
import solmetra.types.CUser;

public class RxAppListenerAdapter implements IRxAppListener {

	@Override
	public void patientChanged(CPatient patient) {}

	@Override
	public void userChanged(CUser user) {}

	@Override
	public void moduleChanged(String moduleName) {}

	@Override
	public void dentalUnitConnected(LocalUnit unit) {}
}
