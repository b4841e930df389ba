package sytavio.txplan.datamodel;

import java.util.LinkedList;

/**
 * A visit of the schedule: the treatments to be done in it.
 */
public class Visit extends Node
{
	public LinkedList<Treatment> m_Treatments = new LinkedList<Treatment>();

	public Visit(String name)
	{
		super(name);
	}

	public LinkedList<Treatment> getTreatments()
	{
		return m_Treatments;
	}

	@Override
	public boolean isLeaf()
	{
		// A visit with no treatments shows as a leaf, with nothing to expand.
		return m_Treatments.isEmpty();
	}
}
