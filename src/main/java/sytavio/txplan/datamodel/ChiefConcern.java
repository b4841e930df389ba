/*
 * Node subtype with no state of its own; both constructors pass note, name and optional parent to
 * Node.
 */
package sytavio.txplan.datamodel;

import sytavio.notes.ADentalNote;

public class ChiefConcern extends Node
{
	public ChiefConcern(ADentalNote note, String name)
	{
		super(note, name);
	}
	public ChiefConcern(ADentalNote note, String name, Node parent)
	{
		super(note, name, parent);
	}
}
