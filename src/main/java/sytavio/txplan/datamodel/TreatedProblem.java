package sytavio.txplan.datamodel;

import sytavio.notes.ADentalNote;

/**
 * A problem already treated; it remembers what kind of node it was, so it can be made a problem
 * again.
 */
public class TreatedProblem extends Node
{
	/**
	 * Set only in the constructor, null allowed; getOldClass returns it unchanged.
	 */
	private Class<?> m_OldClass;

	public TreatedProblem(ADentalNote note, String name, Class<?> oldClass)
	{
		super(note, name);
		m_OldClass = oldClass;
	}

	/**
	 * @return the kind of node the problem was before
	 */
	public Class<?> getOldClass()
	{
		return m_OldClass;
	}
}
