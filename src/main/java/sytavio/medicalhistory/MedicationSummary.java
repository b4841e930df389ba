package sytavio.medicalhistory;

import sytavio.notes.DentalNotesMgr;

/**
 * One medication row of a medical history item: the medication type (attribute type 8), the
 * actual medication or brand (9) and the dose (10), each an overstrickable attribute. The
 * attributes of one row share the type offset and the medical history record of the row's first
 * attribute (kept in their int value).
 */
public class MedicationSummary
{
	private final int m_ConditionCode;
	private final long m_ID;
	private OverstrickableAttribute m_TypeAttr;
	private OverstrickableAttribute m_ActualAttr;
	private OverstrickableAttribute m_DoseAttr;

	/**
	 * @param id the row's key (MedHistTools.createNullMedicationSummaryId for a new row)
	 */
	public MedicationSummary(int conditionCode, long id)
	{
		m_ConditionCode = conditionCode;
		m_ID = id;
	}

	public int getConditionCode()
	{
		return m_ConditionCode;
	}

	public long getID()
	{
		return m_ID;
	}

	public OverstrickableAttribute getTypeAttr()
	{
		return m_TypeAttr;
	}

	public OverstrickableAttribute getActualAttr()
	{
		return m_ActualAttr;
	}

	public OverstrickableAttribute getDoseAttr()
	{
		return m_DoseAttr;
	}

	/**
	 * Puts the attribute in the column of its type (8, 9 or 10 after the offset).
	 */
	public void setAttr(OverstrickableAttribute attr)
	{
		switch (MedHistTools.removeOffset(attr.getAttrType()))
		{
		case 8:
			m_TypeAttr = attr;
			break;
		case 9:
			m_ActualAttr = attr;
			break;
		case 10:
			m_DoseAttr = attr;
			break;
		}
	}

	public boolean isEmpty()
	{
		return m_TypeAttr == null && m_ActualAttr == null && m_DoseAttr == null;
	}

	/**
	 * @return the attribute of the row entered first
	 */
	public OverstrickableAttribute getOldestAttr()
	{
		OverstrickableAttribute oldest = null;
		for (OverstrickableAttribute a : new OverstrickableAttribute[] { m_TypeAttr, m_ActualAttr, m_DoseAttr })
		{
			if (a == null)
				continue;
			if (oldest == null || a.getOriginalMhId() < oldest.getOriginalMhId()
					|| (a.getOriginalMhId() == oldest.getOriginalMhId() && a.getOriginalId() < oldest.getOriginalId()))
				oldest = a;
		}
		return oldest;
	}

	public String getConditionAsString()
	{
		return MedHistTools.getConditionName(m_ConditionCode);
	}

	private static String value(OverstrickableAttribute a)
	{
		if (a == null || a.getStringValue() == null)
			return "";
		return a.getStringValue();
	}

	public String getTypeAsString()
	{
		return value(m_TypeAttr);
	}

	public String getBrandAsString()
	{
		return value(m_ActualAttr);
	}

	public String getDoseAsString()
	{
		return value(m_DoseAttr);
	}

	/**
	 * @return whether an attribute of the row is overstruck
	 */
	public boolean isOverStricken()
	{
		return (m_TypeAttr != null && m_TypeAttr.isOverStricken())
				|| (m_ActualAttr != null && m_ActualAttr.isOverStricken())
				|| (m_DoseAttr != null && m_DoseAttr.isOverStricken());
	}

	/**
	 * @return whether the row has attributes and all are approved
	 */
	public boolean isApproved()
	{
		if (isEmpty())
			return false;
		return (m_TypeAttr == null || m_TypeAttr.isApproved()) && (m_ActualAttr == null || m_ActualAttr.isApproved())
				&& (m_DoseAttr == null || m_DoseAttr.isApproved());
	}

	public String getToolTip(DentalNotesMgr notesMgr)
	{
		StringBuilder b = new StringBuilder();
		for (OverstrickableAttribute a : new OverstrickableAttribute[] { m_TypeAttr, m_ActualAttr, m_DoseAttr })
		{
			if (a == null)
				continue;
			String t = a.getToolTip(notesMgr);
			t = t.substring(6, t.length() - 7);
			if (b.length() > 0)
				b.append("<br>");
			b.append(t);
		}
		return b.length() == 0 ? null : "<html>" + b + "</html>";
	}
}
