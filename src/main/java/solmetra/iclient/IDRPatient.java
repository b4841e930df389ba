package solmetra.iclient;

import solmetra.types.CPatient;

/**
 * The dental record's patient service, found through IRxApplication.getServiceProvider. It
 * creates virtual patients from a template patient.
 */
public interface IDRPatient {

	/**
	 * Stores cpatient as a new virtual patient made from templatePatient (the template's dental
	 * record is copied to it) and returns the stored patient.
	 */
	public CPatient insertVirtualPatient(CPatient templatePatient, CPatient cpatient) throws Exception;
}
