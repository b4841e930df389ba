package sytavio.txplan.datamodel;

import sytavio.notes.ADentalNote;

/**
 * A prognosis note, shown with the problems; Group.add(Node) copies it as a Prognosis.
 */
public class Prognosis extends Node
{
	public Prognosis(ADentalNote note, String name)
	{
		super(note, name);
	}

	/**
	 * The parent goes to Node as given; nothing else differs from the other constructor.
	 */
	public Prognosis(ADentalNote note, String name, Node parent)
	{
		super(note, name, parent);
	}
}
