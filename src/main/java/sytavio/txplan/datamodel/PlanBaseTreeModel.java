package sytavio.txplan.datamodel;

import java.util.LinkedList;
import java.util.List;

/**
 * Tree-table model over a list of plans: each plan holds its options, each option its high level
 * treatments, and each treatment the treatments that detail it (shown while details are on). The
 * model is its own root, so its children are the plans of the list, which the model reads live.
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
	private boolean m_ShowDetail = true;

	public PlanBaseTreeModel(String name, List<Plan> plans)
	{
		super(name, COLUMN_NAMES);
		m_PlanList = plans;
	}

	/**
	 * Shows or hides the detailing treatments below their treatment.
	 */
	public void setShowDetail(boolean show)
	{
		m_ShowDetail = show;
	}

	public boolean isShowDetail()
	{
		return m_ShowDetail;
	}

	/**
	 * @return the children of a node of this tree: plans at the root, options of a plan, high
	 *         level treatments of an option, detailing treatments of a treatment
	 */
	protected List<?> getChildren(Object node)
	{
		if (node == this)
			return m_PlanList;
		if (node instanceof Plan)
			return ((Plan) node).m_Options;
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
