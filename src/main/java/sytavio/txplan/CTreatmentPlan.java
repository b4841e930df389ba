package sytavio.txplan;

import java.util.LinkedList;

import evronia.typesg.PlanAttr;
import evronia.typesg.TreatmentPlan;

import sytavio.enums.PlanStepType;

import belsatec.tools.DbTools;
import ralradex.tools.RxTimeTools;

/**
 * A stored treatment plan (one version) with its attributes: the recorded plan steps, the plan
 * type (attribute 400), the approvals (300 + ADD_APPROVAL per treatment, 300 + SET_APPROVED for
 * the whole plan) and completions. A newer version refers to the first one, its root plan.
 */
public class CTreatmentPlan
{
	/** Who approved, and when. */
	public static class ApprovalInfo
	{
		public final int m_ApprovedBy;
		public final int m_ApprovedDate;
		public final int m_ApprovedTime;

		public ApprovalInfo(int approvedBy, int date, int time)
		{
			m_ApprovedBy = approvedBy;
			m_ApprovedDate = date;
			m_ApprovedTime = time;
		}

		@Override
		public String toString()
		{
			return DbTools.getName(m_ApprovedBy) + " " + RxTimeTools.formatDate(m_ApprovedDate) + " "
					+ RxTimeTools.formatTime(m_ApprovedTime);
		}
	}

	/** Attribute type holding the plan type in its int value. */
	public static final int ATTR_PLAN_TYPE = 400;

	public TreatmentPlan m_Plan;
	public LinkedList<PlanAttr> m_Attrs;
	/** The first version of the plan, or null for a first version. */
	public TreatmentPlan m_RootPlan;
	/** The attributes of the root plan. */
	public LinkedList<PlanAttr> m_RootAttrs;
	/** 1 general (6 steps), 2 ortho, 3 perio, 4 endo, 5 general 3 steps, 6 general 4 steps. */
	public int m_PlanType = 1;
	public boolean m_Approved;

	public LinkedList<ApprovalInfo> m_PlanApprovers = new LinkedList<ApprovalInfo>();
	public LinkedList<ApprovalInfo> m_Phase1Approvers = new LinkedList<ApprovalInfo>();
	public LinkedList<ApprovalInfo> m_Phase2Approvers = new LinkedList<ApprovalInfo>();
	public LinkedList<ApprovalInfo> m_Phase3Approvers = new LinkedList<ApprovalInfo>();
	public String m_PlanApproversS = "";
	public String m_Phase1ApproversS = "";
	public String m_Phase2ApproversS = "";
	public String m_Phase3ApproversS = "";

	/**
	 * Reads the plan type and the plan approvals from the attributes (the root plan's when the
	 * plan's own have no plan type).
	 */
	public CTreatmentPlan(TreatmentPlan plan, LinkedList<PlanAttr> attrs, TreatmentPlan rootPlan,
			LinkedList<PlanAttr> rootAttrs)
	{
		m_Plan = plan;
		// A null list becomes empty so readAttrs can iterate; rootAttrs is kept as given and may
		// be null.
		m_Attrs = attrs == null ? new LinkedList<PlanAttr>() : attrs;
		m_RootPlan = rootPlan;
		m_RootAttrs = rootAttrs;
		boolean typeFound = readAttrs(m_Attrs);
		// The root plan's type is taken only when the plan has none of its own; root approvals are
		// not read.
		if (!typeFound && rootAttrs != null)
			for (PlanAttr a : rootAttrs)
				if (a.getAttrType() == ATTR_PLAN_TYPE)
					m_PlanType = a.getIntValue();
	}

	private boolean readAttrs(LinkedList<PlanAttr> attrs)
	{
		boolean typeFound = false;
		for (PlanAttr a : attrs)
		{
			if (a.getAttrType() == ATTR_PLAN_TYPE)
			{
				// Likewise the last plan type attribute of the plan wins.
				m_PlanType = a.getIntValue();
				typeFound = true;
			}
			else if (a.getAttrType() == 300 + PlanStepType.SET_APPROVED.intValue())
			{
				int person = 0;
				try
				{
					// The approver's id is in the string value, the date in the int value, and the
					// time in the double value, truncated.
					person = Integer.parseInt(a.getStringValue().trim());
				}
				catch (RuntimeException e)
				{
					// an approval without a readable approver still approves the plan
				}
				// A null or non-numeric approver gives person 0.
				addApprover(0, person, a.getIntValue(), (int) a.getDoubleValue());
			}
		}
		return typeFound;
	}

	/**
	 * Records an approval: phase 0 approves the whole plan, 1 to 3 a phase.
	 */
	public void addApprover(int phase, int personID, int date, int time)
	{
		ApprovalInfo ai = new ApprovalInfo(personID, date, time);
		// Any phase outside 0 to 3 throws and records nothing.
		switch (phase)
		{
		case 0:
			// Only a whole-plan approval marks the plan approved; phase approvals do not.
			m_Approved = true;
			m_PlanApprovers.add(ai);
			m_PlanApproversS = append(m_PlanApproversS, ai);
			break;
		case 1:
			m_Phase1Approvers.add(ai);
			m_Phase1ApproversS = append(m_Phase1ApproversS, ai);
			break;
		case 2:
			m_Phase2Approvers.add(ai);
			m_Phase2ApproversS = append(m_Phase2ApproversS, ai);
			break;
		case 3:
			m_Phase3Approvers.add(ai);
			m_Phase3ApproversS = append(m_Phase3ApproversS, ai);
			break;
		default:
			throw new IllegalArgumentException("phase " + phase);
		}
	}

	private static String append(String s, ApprovalInfo ai)
	{
		// Builds a comma-separated list, e.g. "A" and then "A, B".
		return (s == null || s.isEmpty()) ? ai.toString() : s + ", " + ai;
	}

	/**
	 * @return whether the person approved the whole plan
	 */
	public boolean isApprovedBy(int personID)
	{
		// Phase approvals do not count here.
		for (ApprovalInfo ai : m_PlanApprovers)
			if (ai.m_ApprovedBy == personID)
				return true;
		return false;
	}
}
