/*
 * Node subtype with no state of its own; unlike the sibling types here it can also be built from a
 * name alone, without a note.
 */
package sytavio.txplan.datamodel;

import sytavio.notes.ADentalNote;

public class MedicalAlert extends Node
{
	public MedicalAlert(String name)
	{
		super(name);
	}
	public MedicalAlert(ADentalNote note, String name)
	{
		super(note, name);
	}
	public MedicalAlert(ADentalNote note, String name, Node parent)
	{
		super(note, name, parent);
	}
}
