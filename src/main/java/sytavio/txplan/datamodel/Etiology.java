/*
 * Node subtype without extra fields; constructors pass note, name and optional parent to Node.
 */
package sytavio.txplan.datamodel;

import sytavio.notes.ADentalNote;

public class Etiology extends Node
{
	public Etiology(ADentalNote note, String name)
	{
		super(note, name);
	}
	public Etiology(ADentalNote note, String name, Node parent)
	{
		super(note, name, parent);
	}
}
