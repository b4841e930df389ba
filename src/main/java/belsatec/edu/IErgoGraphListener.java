/*
 * Callback that receives the time value of a clicked dental note.
 */
package belsatec.edu;

public interface IErgoGraphListener
{
	void dentalNoteClicked(long time);
}
