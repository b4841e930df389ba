package sytavio.txplan.datamodel;

/**
 * The summary row of a plan: all the plan's treatments in one list (sortable by column).
 */
public class PlanSummary extends Node
{
	public final Plan m_Plan;

	public PlanSummary(Plan plan)
	{
		// The name is copied once; later renames of the plan do not reach it.
		super(plan.getName());
		m_Plan = plan;
	}
}
