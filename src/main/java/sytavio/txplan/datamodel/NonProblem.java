package sytavio.txplan.datamodel;

import sytavio.notes.ADentalNote;

/**
 * A finding set aside as needing no treatment; it remembers what kind of node it was, so it can
 * be made a problem again.
 */
public class NonProblem extends Node
{
	/** Number of teeth of a bridge the finding stands for (0 for none). */
	public int m_BridgeInt;
	/** Path of the finding in the non-graphical findings, put in front of its name. */
	public String m_NGFPath;

	/**
	 * The node class the finding had before it was set aside; it is held as given, null included.
	 */
	private Class<?> m_OldClass;

	public NonProblem(ADentalNote note, String name, Class<?> oldClass)
	{
		super(note, name);
		m_OldClass = oldClass;
	}

	/**
	 * @return the kind of node the finding was before
	 */
	public Class<?> getOldClass()
	{
		return m_OldClass;
	}
}
