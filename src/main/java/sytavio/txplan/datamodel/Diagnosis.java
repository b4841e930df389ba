/*
 * Plain Node subtype; constructors hand note, name and optional parent straight to Node.
 */
package sytavio.txplan.datamodel;

import sytavio.notes.ADentalNote;

public class Diagnosis extends Node
{
	public Diagnosis(ADentalNote note, String name)
	{
		super(note, name);
	}
	public Diagnosis(ADentalNote note, String name, Node parent)
	{
		super(note, name, parent);
	}
}
