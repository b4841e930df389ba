package sytavio.txplan.datamodel;

import java.util.LinkedList;

/**
 * A treatment plan: the options chosen and, in plan order, their treatments. A short plan has two
 * phases, the other plans three; the plan type (1 general, 2 ortho, 3 perio, 4 endo, 5 and 6
 * general in 3 or 4 steps) decides the phase names.
 */
public class Plan extends Node
{
	public LinkedList<Option> m_Options = new LinkedList<Option>();
	/**
	 * The plan's own treatments, filled from copies of its options' treatments; m_TParent of a
	 * detail points within this list.
	 */
	public LinkedList<Treatment> m_Treatments = new LinkedList<Treatment>();
	/**
	 * Fixed at construction; with m_PlanType it decides how many phases there are and their
	 * titles.
	 */
	public final boolean m_IsShort;
	public final int m_PlanType;

	public Plan(String name, boolean isShort, int planType)
	{
		super(name);
		m_IsShort = isShort;
		m_PlanType = planType;
	}

	public int getOptionCount()
	{
		return m_Options.size();
	}

	public Option getOption(int i)
	{
		return m_Options.get(i);
	}

	@Override
	public boolean isLeaf()
	{
		return m_Options.isEmpty() && m_Treatments.isEmpty();
	}
}
