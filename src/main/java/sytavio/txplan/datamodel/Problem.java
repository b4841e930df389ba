package sytavio.txplan.datamodel;

import sytavio.notes.ADentalNote;

/**
 * A finding of the examination that the plan treats. A copy put in a group keeps, in m_OldId,
 * the ID of the problem it was copied from.
 */
public class Problem extends Node
{
	/** ID of the problem this one was copied from (its own ID when not a copy). */
	public int m_OldId;

	public Problem(ADentalNote note, String name)
	{
		super(note, name);
		// Starts as the node's own ID, so a problem that was never copied names itself here.
		m_OldId = getID();
	}

	public Problem(ADentalNote note, String name, Node parent)
	{
		super(note, name, parent);
		m_OldId = getID();
	}
}
