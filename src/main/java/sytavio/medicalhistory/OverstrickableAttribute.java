package sytavio.medicalhistory;

import java.util.LinkedList;

import sytavio.notes.DentalNotesMgr;

import ralradex.tools.RxTimeTools;

import evronia.typesg.MedHistAttr;

/**
 * One medical history item as the tables show it: the attribute first stored (the original) and
 * the reference attributes later stored for it (their AttrReference is the original's ID). A
 * reference with status 0 changes the value, status 1 overstrikes the item (its text is the
 * reason) and status 16 clears it. Stored values are never overwritten; the value shown is the
 * last change.
 */
public class OverstrickableAttribute
{
	private MedHistAttr m_Original;
	private final ToolTipData m_OriginalData;
	/** The references in the order they were made. */
	private final LinkedList<ToolTipData> m_References = new LinkedList<ToolTipData>();
	private boolean m_Approved;

	/**
	 * A new item entered now.
	 */
	public OverstrickableAttribute(MedHistAttr attr)
	{
		// Person 0 means no name is shown in the tool tip.
		this(attr, RxTimeTools.getDateInt(), RxTimeTools.getTimeInt(), 0);
	}

	/**
	 * @param date the date the original was entered
	 * @param time its time
	 * @param by the person who entered it
	 */
	public OverstrickableAttribute(MedHistAttr attr, int date, int time, int by)
	{
		m_Original = attr;
		m_OriginalData = new ToolTipData(attr, date, time, by);
	}

	public MedHistAttr getOriginalAttribute()
	{
		return m_Original;
	}

	public void setOriginalAttribute(MedHistAttr attr)
	{
		m_Original = attr;
		// The tool-tip data is kept in step with the new original, for example once it is stored
		// and has its ID.
		m_OriginalData.m_attr = attr;
		m_OriginalData.m_attrId = attr.getAttrID();
	}

	public int getOriginalId()
	{
		return m_Original.getAttrID();
	}

	public int getOriginalMhId()
	{
		return m_Original.getMhID();
	}

	public int getAttrType()
	{
		return m_Original.getAttrType();
	}

	public int getAttrGroup()
	{
		return m_Original.getAttrGroup();
	}

	/**
	 * @return the medical history item (condition) the attribute belongs to
	 */
	public int getConditionCode()
	{
		return m_Original.getAttrGroup();
	}

	public int getOriginalDate()
	{
		return m_OriginalData.m_updatedDate;
	}

	public int getOriginalTime()
	{
		return m_OriginalData.m_updatedTime;
	}

	/**
	 * Adds a reference made now by the person.
	 */
	public void addReferenceAttribute(MedHistAttr ref, int personID)
	{
		addReferenceAttribute(ref, RxTimeTools.getDateInt(), RxTimeTools.getTimeInt(), personID);
	}

	/**
	 * Adds a reference made at the date and time by the person (when the history is read).
	 */
	public void addReferenceAttribute(MedHistAttr ref, int date, int time, int personID)
	{
		// References are kept in the order added, and the value and tool tip follow that order.
		m_References.add(new ToolTipData(ref, date, time, personID));
	}

	/**
	 * @return the original and the references not stored yet (ID 0 or below)
	 */
	public LinkedList<MedHistAttr> getUnsavedAttributes()
	{
		LinkedList<MedHistAttr> l = new LinkedList<MedHistAttr>();
		// An ID of 0 or below means not stored. Once an attribute is stored with an ID, it is no
		// longer returned.
		if (m_Original.getAttrID() <= 0)
			l.add(m_Original);
		for (ToolTipData d : m_References)
			if (d.m_attr.getAttrID() <= 0)
				l.add(d.m_attr);
		return l;
	}

	/**
	 * @return the value: that of the last change, else the original's
	 */
	public String getStringValue()
	{
		String s = m_Original.getStringValue();
		for (ToolTipData d : m_References)
			if (d.m_attr.getAttrStatus() == 0)
				s = d.m_attr.getStringValue();
		return s;
	}

	public boolean isOverStricken()
	{
		// A later change does not undo an overstrike. An original stored with status 1 also counts
		// as overstruck.
		for (ToolTipData d : m_References)
			if (d.isOverstrike())
				return true;
		return MedHistTools.isOverstrikeOn(m_Original);
	}

	/**
	 * @return whether the item was cleared
	 */
	public boolean isRemoved()
	{
		// Only a reference clears an item; the original's own status is not read.
		for (ToolTipData d : m_References)
			if (MedHistTools.isRemoved(d.m_attr))
				return true;
		return false;
	}

	/**
	 * An approved item can no longer be changed or cleared, only overstruck.
	 */
	public boolean isApproved()
	{
		return m_Approved;
	}

	public void setApproved(boolean approved)
	{
		m_Approved = approved;
	}

	/**
	 * @return who entered and changed the item and when, as HTML lines
	 */
	public String getToolTip(DentalNotesMgr notesMgr)
	{
		StringBuilder b = new StringBuilder("<html>");
		// This line shows the original's own value; each change gets its own line.
		b.append(line("Entered", m_OriginalData, m_Original.getStringValue()));
		for (ToolTipData d : m_References)
		{
			if (d.isOverstrike())
				b.append("<br>").append(line("Overstruck", d, d.getReason()));
			else if (MedHistTools.isRemoved(d.m_attr))
				b.append("<br>").append(line("Cleared", d, null));
			else
				b.append("<br>").append(line("Changed", d, d.m_attr.getStringValue()));
		}
		return b.append("</html>").toString();
	}

	private static String line(String what, ToolTipData d, String value)
	{
		String who = d.m_updatedBy > 0 ? DentalNotesMgr.getName(d.m_updatedBy) : null;
		String s = what + " " + RxTimeTools.formatDate(d.m_updatedDate) + " " + RxTimeTools.formatTime(d.m_updatedTime);
		// Person 0 or below, or an empty name, leaves out "by".
		if (who != null && who.length() > 0)
			s += " by " + who;
		if (value != null && value.length() > 0)
			s += ": " + value.replace("&", "&amp;").replace("<", "&lt;");
		return s;
	}
}
