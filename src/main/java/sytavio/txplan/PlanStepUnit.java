package sytavio.txplan;

import java.lang.reflect.Field;
import java.util.LinkedList;

import evronia.typesg.PlanAttr;
import evronia.typesg.TreatmentPlan;

import sytavio.enums.EnumeratedType;
import sytavio.enums.NumericInputType;
import sytavio.enums.PlanStepType;
import sytavio.enums.ToothSiteType;
import sytavio.notes.AreaSet;
import sytavio.notes.PlainSelection;
import sytavio.notes.SelectionEntry;

/**
 * One step of building a treatment plan (add a group, put a problem in it, add an option and its
 * treatments, set a price ...), with the IDs of the nodes it concerns. A plan is stored as its
 * steps and rebuilt by replaying them, so later notes can be merged in.
 *
 * Stored as plan attributes: every field a step sets is one attribute whose type is the field's
 * number (FIELDS), whose int value is the step's place in the plan and whose text is the value;
 * texts longer than one attribute holds go on in further attributes of the same field.
 */
public class PlanStepUnit
{
	/** The fields stored, in the order of their attribute types 1, 2, 3 ... */
	private static final String[] FIELDS = { "m_StepType", "m_NodeId", "m_NoteId", "m_GroupId", "m_OptionId",
			"m_PlanId", "m_MenuId", "m_FatherId", "m_TFatherId", "m_Name", "m_NoteText", "m_Prognosis", "m_Phase",
			"m_Price", "m_Completion", "m_CompletedDate", "m_Completed", "m_InputType", "m_InputDoubleValue",
			"m_InputStringValue", "m_MaterialID", "m_MaterialLot", "m_CreatedBy", "m_CreatedDate", "m_CreatedTime",
			"m_ApprovedBy", "m_ApprovedDate", "m_ApprovedTime", "m_Selection" };

	/** Text held by one attribute. */
	private static final int CHUNK = PlanAttr.LEN_StringValue - 10;

	public PlanStepType m_StepType;
	/** The node the step acts on. */
	public int m_NodeId;
	public int m_NoteId;
	public int m_GroupId;
	public int m_OptionId;
	public int m_PlanId;
	public int m_MenuId;
	public int m_FatherId;
	/** The treatment a detailing treatment belongs to. */
	public int m_TFatherId;
	public String m_Name;
	public String m_NoteText;
	public String m_Prognosis;
	public String m_Phase;
	public String m_Price;
	/** The completion date as shown. */
	public String m_Completion;
	public int m_CompletedDate;
	/** 1 when completed. */
	public int m_Completed;
	public NumericInputType m_InputType;
	public double m_InputDoubleValue;
	public String m_InputStringValue;
	public int m_MaterialID;
	public String m_MaterialLot;
	public int m_CreatedBy;
	public int m_CreatedDate;
	public int m_CreatedTime;
	public int m_ApprovedBy;
	public int m_ApprovedDate;
	public int m_ApprovedTime;
	public PlainSelection m_Selection;

	public PlanStepUnit()
	{
	}

	/**
	 * @return the plan attributes storing the steps for the plan
	 */
	public LinkedList<PlanAttr> toAttrs(LinkedList<PlanStepUnit> steps, TreatmentPlan plan)
	{
		LinkedList<PlanAttr> l = new LinkedList<PlanAttr>();
		// Steps are numbered by their place in the list; fromAttrs groups attributes by this
		// number and replays them in its order.
		int step = 0;
		for (PlanStepUnit u : steps)
		{
			for (int f = 0; f < FIELDS.length; f++)
			{
				String v = u.valueText(FIELDS[f]);
				// Unset fields (null, 0 or 0.0) get no attribute, and fromAttrs leaves them at the
				// default.
				if (v == null)
					continue;
				int start = 0;
				// A do-while, so an empty string still gets one attribute and comes back as ""
				// rather than null.
				do
				{
					// The text is cut into CHUNK-sized pieces: with a CHUNK of 100, a
					// 250-character note text takes three attributes of 100, 100 and 50
					// characters.
					String part = v.substring(start, Math.min(v.length(), start + CHUNK));
					PlanAttr a = new PlanAttr();
					if (plan != null)
						a.setPlanID(plan.getPlanID());
					// The attribute type is the field's place in FIELDS plus one, so stored plans
					// read back correctly only while FIELDS keeps its order; new fields belong at
					// its end.
					a.setAttrType(f + 1);
					a.setIntValue(step);
					a.setStringValue(part);
					l.add(a);
					start += CHUNK;
				}
				while (start < v.length());
			}
			// the plan list finds the current plan by this attribute
			if (u.m_StepType == PlanStepType.SET_AS_CURRENT)
			{
				PlanAttr a = new PlanAttr();
				if (plan != null)
					a.setPlanID(plan.getPlanID());
				// This extra attribute carries the plan ID, not the step number, in its int value;
				// fromAttrs skips it, and the step itself is already stored through its fields.
				a.setAttrType(300 + PlanStepType.SET_AS_CURRENT.intValue());
				a.setIntValue(u.m_PlanId);
				l.add(a);
			}
			step++;
		}
		return l;
	}

	/**
	 * @return the steps stored in the attributes, in plan order
	 */
	public LinkedList<PlanStepUnit> fromAttrs(LinkedList<PlanAttr> attrs)
	{
		// Outer key is the step number, inner key the attribute type; the tree maps give plan
		// order and field order whatever order the attributes come in.
		java.util.TreeMap<Integer, java.util.TreeMap<Integer, StringBuilder>> steps =
				new java.util.TreeMap<Integer, java.util.TreeMap<Integer, StringBuilder>>();
		if (attrs != null)
			for (PlanAttr a : attrs)
			{
				// Types beyond FIELDS, such as the 300 + step type ones, are not fields and are
				// skipped here.
				if (a.getAttrType() < 1 || a.getAttrType() > FIELDS.length)
					continue;
				java.util.TreeMap<Integer, StringBuilder> fields = steps.get(a.getIntValue());
				if (fields == null)
					steps.put(a.getIntValue(), fields = new java.util.TreeMap<Integer, StringBuilder>());
				StringBuilder sb = fields.get(a.getAttrType());
				if (sb == null)
					fields.put(a.getAttrType(), sb = new StringBuilder());
				// Pieces of one field are joined in list order, so the attributes must keep the
				// order toAttrs wrote them in.
				if (a.getStringValue() != null)
					sb.append(a.getStringValue());
			}
		LinkedList<PlanStepUnit> l = new LinkedList<PlanStepUnit>();
		for (java.util.TreeMap<Integer, StringBuilder> fields : steps.values())
		{
			PlanStepUnit u = new PlanStepUnit();
			for (java.util.Map.Entry<Integer, StringBuilder> e : fields.entrySet())
				u.setValueText(FIELDS[e.getKey() - 1], e.getValue().toString());
			l.add(u);
		}
		// approvals and completions the plan panel stores later, as 300 + step type with the
		// node's ID (approvals: "date;time;person", completions: the date in the double value)
		if (attrs != null)
			for (PlanAttr a : attrs)
			{
				// These steps are appended after all the replayed ones, in attribute order, with
				// no step number of their own.
				PlanStepUnit u = new PlanStepUnit();
				u.m_NodeId = a.getIntValue();
				if (a.getAttrType() == 300 + PlanStepType.ADD_APPROVAL.intValue() && a.getStringValue() != null)
				{
					String[] v = a.getStringValue().split(";");
					if (v.length < 3)
						continue;
					u.m_StepType = PlanStepType.ADD_APPROVAL;
					// A part that is not a whole number throws NumberFormatException out of
					// fromAttrs; fewer than three parts are skipped above.
					u.m_ApprovedDate = Integer.parseInt(v[0].trim());
					u.m_ApprovedTime = Integer.parseInt(v[1].trim());
					u.m_ApprovedBy = Integer.parseInt(v[2].trim());
					l.add(u);
				}
				else if (a.getAttrType() == 300 + PlanStepType.SET_COMPLETED.intValue())
				{
					u.m_StepType = PlanStepType.SET_COMPLETED;
					// The double value is cast, so any fraction is dropped.
					u.m_CompletedDate = (int) a.getDoubleValue();
					l.add(u);
				}
			}
		return l;
	}

	/** The field's value as stored, null for a default (unset) one. */
	private String valueText(String name)
	{
		try
		{
			Field f = PlanStepUnit.class.getField(name);
			Object v = f.get(this);
			if (v == null)
				return null;
			// Enumerated values are stored by asString and read back with fromString, so the two
			// must match.
			if (v instanceof EnumeratedType)
				return ((EnumeratedType) v).asString();
			if (v instanceof PlainSelection)
				return selectionText((PlainSelection) v);
			// Zero is treated as unset, which the reader gives back as the default 0 anyway.
			if ((v instanceof Integer && (Integer) v == 0) || (v instanceof Double && (Double) v == 0.0))
				return null;
			return v.toString();
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private void setValueText(String name, String s)
	{
		try
		{
			Field f = PlanStepUnit.class.getField(name);
			Class<?> t = f.getType();
			// Fields of any other type are left unset; unparsable numbers throw
			// NumberFormatException.
			if (t == int.class)
				f.setInt(this, Integer.parseInt(s));
			else if (t == double.class)
				f.setDouble(this, Double.parseDouble(s));
			else if (t == String.class)
				f.set(this, s);
			else if (t == PlanStepType.class)
				f.set(this, PlanStepType.fromString(s));
			else if (t == NumericInputType.class)
				f.set(this, NumericInputType.fromString(s));
			else if (t == PlainSelection.class)
				f.set(this, selectionFromText(s));
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** "site.primary.areas;..." for the teeth of the selection. */
	private static String selectionText(PlainSelection s)
	{
		StringBuilder sb = new StringBuilder();
		for (SelectionEntry e : s)
		{
			// Entries without a tooth site are dropped. Example entry: site 12, not primary, areas
			// 5 gives "12.0.5;".
			if (e.getToothSite() == null)
				continue;
			sb.append(e.getToothSite().intValue()).append('.').append(e.isPrimary() ? 1 : 0).append('.')
					.append(e.getAreas() == null ? 0 : e.getAreas().asInt()).append(';');
		}
		return sb.toString();
	}

	private static PlainSelection selectionFromText(String s)
	{
		PlainSelection sel = new PlainSelection();
		for (String e : s.split(";"))
		{
			String[] p = e.split("\\.");
			// Pieces with fewer than three parts, and sites fromInt does not know, are skipped.
			if (p.length < 3)
				continue;
			ToothSiteType site = ToothSiteType.fromInt(Integer.parseInt(p[0]));
			if (site != null)
				sel.add(new SelectionEntry(p[1].equals("1"), site, new AreaSet(Integer.parseInt(p[2]))));
		}
		return sel;
	}

	@Override
	public String toString()
	{
		return m_StepType + ":" + m_NodeId + ":" + m_Name;
	}
}
