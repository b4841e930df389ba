package sytavio.notes;

/**
 * Told by the DentalNotesMgr about the notes of the patient as they are loaded or added.
 */
public interface DentalNoteListener
{
	/** All notes are gone (another patient, or a reload follows). */
	public void clearNotes();

	/** A note was loaded or added. */
	public void addNote(ADentalNote note);

	/** The last note of a load or an addition was handed over. */
	public void addedLastNote();

	/**
	 * @return whether the listener also wants the "no longer applies" notes
	 */
	public boolean receivesNoLongerAppliesNotes();
}
