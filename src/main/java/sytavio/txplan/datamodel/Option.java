package sytavio.txplan.datamodel;

import java.util.LinkedList;

/**
 * A treatment option for a group of problems: the treatments that would solve them. Treatments
 * with a parent treatment (m_TParent) are its details; the others are the high level treatments.
 */
public class Option extends Node
{
	public LinkedList<Treatment> m_Treatments = new LinkedList<Treatment>();
	/**
	 * Set only by the two-argument constructor, when the parent is a Group, or by setGroup;
	 * otherwise null.
	 */
	private Group m_Group;

	public Option(String name)
	{
		super(name);
	}

	public Option(String name, Node parent)
	{
		super(null, name, parent);
		if (parent instanceof Group)
			m_Group = (Group) parent;
	}

	public Group getGroup()
	{
		return m_Group;
	}

	public void setGroup(Group group)
	{
		m_Group = group;
	}

	public int getHighTreatmentCount()
	{
		int n = 0;
		for (Treatment t : m_Treatments)
			if (t.m_TParent == null)
				n++;
		return n;
	}

	/**
	 * @return the i-th treatment without a parent treatment
	 */
	public Treatment getHighTreatment(int i)
	{
		// i counts down only on treatments without a parent, so the one met when it reaches zero
		// is the i-th of them.
		for (Treatment t : m_Treatments)
			if (t.m_TParent == null && i-- == 0)
				return t;
		throw new IndexOutOfBoundsException("high treatment " + i);
	}

	@Override
	public boolean isLeaf()
	{
		return m_Treatments.isEmpty();
	}

	/**
	 * @return a copy holding copies of the treatments
	 */
	@Override
	public Object clone()
	{
		Option o = (Option) super.clone();
		// The copy gets its own list of cloned treatments; their m_TParent links are not touched
		// here (relink in TreatmentPlanDataModel does that).
		o.m_Treatments = new LinkedList<Treatment>();
		for (Treatment t : m_Treatments)
			o.m_Treatments.add((Treatment) t.clone());
		return o;
	}
}
