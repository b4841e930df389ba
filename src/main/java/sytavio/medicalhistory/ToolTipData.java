/*
 * Holds one medical-history attribute with who last updated it and when, and reports whether it is
 * an overstrike and its reason, which is the attribute's string value.
 */
package sytavio.medicalhistory;

import evronia.typesg.MedHistAttr;

class ToolTipData
{
	int m_updatedBy = 0;
	int m_updatedDate = 0;
	int m_updatedTime = 0;
	int m_attrId = 0;
	MedHistAttr m_attr = null;


	ToolTipData(MedHistAttr attr, int date, int time, int by)
	{
		m_updatedBy = by;
		m_updatedDate = date;
		m_updatedTime = time;
		m_attrId = attr.getAttrID();
		m_attr = attr;
	}

	
	protected boolean isOverstrike()
	{
		return MedHistTools.isOverstrikeOn(m_attr);
	}
	
	
	protected String getReason()
	{
		return m_attr.getStringValue();
	}
}
