package sytavio.ui;

import solmetra.types.CPatient;

/**
 * Told by the dental record when another patient is opened (null: none), and asked before the
 * record closes.
 */
public interface IPatientChangeListener
{
	/**
	 * Called with the patient now opened, or with null when no patient is open.
	 */
	public void setPatient(CPatient patient);

	/**
	 * @return false to keep the record open (e.g. while work is unsaved)
	 */
	public boolean canClose();
}
