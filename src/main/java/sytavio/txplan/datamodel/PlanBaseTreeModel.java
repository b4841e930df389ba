package sytavio.txplan.datamodel;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Tree-table model over a list of plans: each plan holds its options (then, when it has one, the
 * group of problems it addresses as such), each option its high level treatments, and each
 * treatment the treatments that detail it (shown while details are on). The model is its own
 * root, so its children are the plans of the list, which the model reads live.
 */
public class PlanBaseTreeModel extends BaseTreeModel
{
	private static final String[] COLUMN_NAMES =
	{
		"Name",
		"Prognosis",
		"Cost Estimate",
		"Phase",
		"Completion Date",
		"Completed"
	};

	private final List<Plan> m_PlanList;
	/**
	 * Shared with the owner and read on every call; null means no plan shows a group.
	 */
	private final Map<Plan, Group> m_PlanGroups;
	/** The row closing the list of plans (a line under the last plan), null for none. */
	private OptionDivider m_Divider;
	private boolean m_ShowDetail = true;

	public PlanBaseTreeModel(String name, List<Plan> plans)
	{
		this(name, plans, null);
	}

	/**
	 * @param planGroups the problems each plan addresses as such (shown after its options), or null
	 */
	public PlanBaseTreeModel(String name, List<Plan> plans, Map<Plan, Group> planGroups)
	{
		super(name, COLUMN_NAMES);
		m_PlanList = plans;
		m_PlanGroups = planGroups;
	}

	/**
	 * Closes the list of plans with a divider row, which takes no drop and no values.
	 */
	public void setClosingDivider(boolean b)
	{
		m_Divider = b ? new OptionDivider() : null;
	}

	/**
	 * Shows or hides the detailing treatments below their treatment.
	 */
	public void setShowDetail(boolean show)
	{
		m_ShowDetail = show;
	}

	/**
	 * @return the children of a node of this tree: plans at the root, options of a plan, high
	 *         level treatments of an option, detailing treatments of a treatment
	 */
	protected List<?> getChildren(Object node)
	{
		// The model is its own root, so asking it for children yields the plans.
		if (node == this)
		{
			if (m_Divider == null)
				return m_PlanList;
			// A copy, so the divider never gets into the shared plan list.
			LinkedList<Node> l = new LinkedList<Node>(m_PlanList);
			l.add(m_Divider);
			return l;
		}
		if (node instanceof Plan)
		{
			Group g = m_PlanGroups == null ? null : m_PlanGroups.get(node);
			if (g == null)
				return ((Plan) node).m_Options;
			// Copied for the same reason: the group is appended without changing the plan's
			// options.
			LinkedList<Node> l = new LinkedList<Node>(((Plan) node).m_Options);
			l.add(g);
			return l;
		}
		if (node instanceof Group)
			return ((Group) node).m_Problems;
		// Only the option's high level treatments (no m_TParent); their details come one level at
		// a time below.
		if (node instanceof Option)
			return TreatmentPlanDataModel.getTreatmentChildren(null, ((Option) node).m_Treatments, -1);
		if (node instanceof Treatment && m_ShowDetail)
		{
			Treatment t = (Treatment) node;
			Object p = t.m_Parent;
			LinkedList<Treatment> all = null;
			if (p instanceof Option)
				all = ((Option) p).m_Treatments;
			else if (p instanceof Plan)
				all = ((Plan) p).m_Treatments;
			// A treatment owned by neither an option nor a plan, or any treatment while details
			// are off, has no children.
			if (all != null)
				return TreatmentPlanDataModel.getTreatmentChildren(t, all, t.m_Level);
		}
		return null;
	}

	@Override
	public int getChildCount(Object node)
	{
		List<?> l = getChildren(node);
		return l == null ? 0 : l.size();
	}

	@Override
	public Object getChild(Object node, int i)
	{
		List<?> l = getChildren(node);
		// Children are recomputed on every call; an index out of range gives null rather than an
		// exception.
		return (l == null || i < 0 || i >= l.size()) ? null : l.get(i);
	}

	@Override
	public boolean isLeaf(Object node)
	{
		return getChildCount(node) == 0;
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
