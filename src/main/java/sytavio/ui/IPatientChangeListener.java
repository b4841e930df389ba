package sytavio.ui;

import solmetra.types.CPatient;

/**
 * Told by the dental record when another patient is opened (null: none).
 */
public interface IPatientChangeListener
{
	public void setPatient(CPatient patient);
}
