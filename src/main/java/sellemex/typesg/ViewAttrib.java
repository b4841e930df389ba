/*
 * Serializable SyncObject record holding a module key, an attribute type, an int, string and
 * double value and a view position, plus ID, history, audit and change-tracking fields. Setters
 * raise a dirty flag that isDirty reports and setClean clears. isContentEqual compares only the
 * payload fields, while isEqual compares every stored field. The IDX_ constants number the fields
 * in declaration order.
 */
package sellemex.typesg;

import java.io.Serializable;

import ralradex.types.SyncObject;

public class ViewAttrib
	extends SyncObject
	implements Serializable
{
	/**
	 * Starts false and is not copied by the copy constructor, so a copy reports clean even when
	 * its source was dirty.
	 */
	private boolean m_bIsDirty = false;

	protected int m_nAttribID;
	protected int m_nHistoryID;
	protected int m_nViewID;
	/**
	 * New instances start with status 1 rather than 0; the copy constructor overwrites it with the
	 * source's status.
	 */
	protected int m_nStatus = 1;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected String m_strModuleKey;
	protected int m_nAttribType;
	protected int m_nIntValue;
	protected String m_strStringValue;
	protected double m_dDoubleValue;
	protected int m_nViewPosition;
	protected int m_nLocalChangeID;
	protected int m_nMasterChangeID;
	protected int m_nOriginalLocalID;

	/**
	 * Length limits for the module key and string value; the setters in this class do not check
	 * them.
	 */
	public static final short LEN_ModuleKey = 100;
	public static final short LEN_StringValue = 260;

	/**
	 * Field indexes follow declaration order, from 0 for the attribute ID to 15 for the original
	 * local ID.
	 */
	public static final short IDX_AttribID = 0;
	public static final short IDX_HistoryID = 1;
	public static final short IDX_ViewID = 2;
	public static final short IDX_Status = 3;
	public static final short IDX_UpdatedBy = 4;
	public static final short IDX_UpdatedDate = 5;
	public static final short IDX_UpdatedTime = 6;
	public static final short IDX_ModuleKey = 7;
	public static final short IDX_AttribType = 8;
	public static final short IDX_IntValue = 9;
	public static final short IDX_StringValue = 10;
	public static final short IDX_DoubleValue = 11;
	public static final short IDX_ViewPosition = 12;
	public static final short IDX_LocalChangeID = 13;
	public static final short IDX_MasterChangeID = 14;
	public static final short IDX_OriginalLocalID = 15;

	/**
	 * IDX_OriginalLocalID is 15, so NUM_FIELDS is 16, one per indexed field.
	 */
	public static final short NUM_FIELDS = IDX_OriginalLocalID + 1;

	public ViewAttrib()
	{
	}

	// Copy Constructor
	public ViewAttrib(ViewAttrib data)
	{
		// Copies every data field; a null argument throws NullPointerException on this first
		// access.
		m_nAttribID = data.m_nAttribID;
		m_nHistoryID = data.m_nHistoryID;
		m_nViewID = data.m_nViewID;
		m_nStatus = data.m_nStatus;
		m_nUpdatedBy = data.m_nUpdatedBy;
		m_nUpdatedDate = data.m_nUpdatedDate;
		m_nUpdatedTime = data.m_nUpdatedTime;
		// Strings are duplicated into new instances only when non-null, so a null key or value
		// stays null in the copy.
		if (data.m_strModuleKey != null) m_strModuleKey = new String(data.m_strModuleKey);
		m_nAttribType = data.m_nAttribType;
		m_nIntValue = data.m_nIntValue;
		if (data.m_strStringValue != null) m_strStringValue = new String(data.m_strStringValue);
		m_dDoubleValue = data.m_dDoubleValue;
		m_nViewPosition = data.m_nViewPosition;
		m_nLocalChangeID = data.m_nLocalChangeID;
		m_nMasterChangeID = data.m_nMasterChangeID;
		m_nOriginalLocalID = data.m_nOriginalLocalID;
	}

	@Override
	public boolean isContentEqual(SyncObject obj)
	{
		// Also returns false for a null argument, since instanceof is false for null.
		if (!(obj instanceof ViewAttrib)) return false;

		ViewAttrib objCmp = (ViewAttrib)obj;

		// The attribute, history and view IDs, the updated-by, date and time fields and the change
		// IDs are not compared, so two records differing only in those count as content-equal.
		if (objCmp.m_nStatus != m_nStatus) return false;
		// Rejects a null/non-null mismatch first; the next line then only needs to null-check
		// objCmp's key, because this key is known to be non-null whenever objCmp's is. Two null
		// keys count as equal.
		if (objCmp.m_strModuleKey != null && this.m_strModuleKey == null || objCmp.m_strModuleKey == null && this.m_strModuleKey != null) return false;
		if (objCmp.m_strModuleKey != null && !objCmp.m_strModuleKey.equals(this.m_strModuleKey)) return false;
		if (objCmp.m_nAttribType != m_nAttribType) return false;
		if (objCmp.m_nIntValue != m_nIntValue) return false;
		if (objCmp.m_strStringValue != null && this.m_strStringValue == null || objCmp.m_strStringValue == null && this.m_strStringValue != null) return false;
		if (objCmp.m_strStringValue != null && !objCmp.m_strStringValue.equals(this.m_strStringValue)) return false;
		// Plain double comparison: 0.0 and -0.0 match, while NaN never matches, not even itself.
		if (objCmp.m_dDoubleValue != m_dDoubleValue) return false;
		if (objCmp.m_nViewPosition != m_nViewPosition) return false;

		return true;
	}

	public boolean isEqual(ViewAttrib obj)
	{
		// Unlike isContentEqual there is no type or null check here, so a null argument throws
		// NullPointerException; the dirty flag is the only field not compared.
		if (obj.m_nAttribID != m_nAttribID) return false;
		if (obj.m_nHistoryID != m_nHistoryID) return false;
		if (obj.m_nViewID != m_nViewID) return false;
		if (obj.m_nStatus != m_nStatus) return false;
		if (obj.m_nUpdatedBy != m_nUpdatedBy) return false;
		if (obj.m_nUpdatedDate != m_nUpdatedDate) return false;
		if (obj.m_nUpdatedTime != m_nUpdatedTime) return false;
		if (obj.m_strModuleKey != null && this.m_strModuleKey == null || obj.m_strModuleKey == null && this.m_strModuleKey != null) return false;
		if (obj.m_strModuleKey != null && !obj.m_strModuleKey.equals(this.m_strModuleKey)) return false;
		if (obj.m_nAttribType != m_nAttribType) return false;
		if (obj.m_nIntValue != m_nIntValue) return false;
		if (obj.m_strStringValue != null && this.m_strStringValue == null || obj.m_strStringValue == null && this.m_strStringValue != null) return false;
		if (obj.m_strStringValue != null && !obj.m_strStringValue.equals(this.m_strStringValue)) return false;
		if (obj.m_dDoubleValue != m_dDoubleValue) return false;
		if (obj.m_nViewPosition != m_nViewPosition) return false;
		if (obj.m_nLocalChangeID != m_nLocalChangeID) return false;
		if (obj.m_nMasterChangeID != m_nMasterChangeID) return false;
		if (obj.m_nOriginalLocalID != m_nOriginalLocalID) return false;

		return true;
	}

	@Override
	public boolean isDirty()
	{
		return m_bIsDirty;
	}

	@Override
	public void setClean()
	{
		m_bIsDirty = false;
	}

	public int getAttribID()
	{
		return m_nAttribID;
	}

	public void setAttribID(int nAttribID)
	{
		m_nAttribID = nAttribID;
		// The flag is raised even when the value does not change, e.g. setAttribID(5) on an ID
		// already 5 still makes isDirty return true.
		m_bIsDirty = true;
	}

	@Override
	public int getHistoryID()
	{
		return m_nHistoryID;
	}

	@Override
	public void setHistoryID(int nHistoryID)
	{
		m_nHistoryID = nHistoryID;
		m_bIsDirty = true;
	}

	public int getViewID()
	{
		return m_nViewID;
	}

	public void setViewID(int nViewID)
	{
		m_nViewID = nViewID;
		m_bIsDirty = true;
	}

	@Override
	public int getStatus()
	{
		return m_nStatus;
	}

	@Override
	public void setStatus(int nStatus)
	{
		m_nStatus = nStatus;
		m_bIsDirty = true;
	}

	public int getUpdatedBy()
	{
		return m_nUpdatedBy;
	}

	public void setUpdatedBy(int nUpdatedBy)
	{
		m_nUpdatedBy = nUpdatedBy;
		m_bIsDirty = true;
	}

	public int getUpdatedDate()
	{
		return m_nUpdatedDate;
	}

	public void setUpdatedDate(int nUpdatedDate)
	{
		m_nUpdatedDate = nUpdatedDate;
		m_bIsDirty = true;
	}

	public int getUpdatedTime()
	{
		return m_nUpdatedTime;
	}

	public void setUpdatedTime(int nUpdatedTime)
	{
		m_nUpdatedTime = nUpdatedTime;
		m_bIsDirty = true;
	}

	public String getModuleKey()
	{
		return m_strModuleKey;
	}

	public void setModuleKey(String strModuleKey)
	{
		m_strModuleKey = strModuleKey;
		m_bIsDirty = true;
	}

	public int getAttribType()
	{
		return m_nAttribType;
	}

	public void setAttribType(int nAttribType)
	{
		m_nAttribType = nAttribType;
		m_bIsDirty = true;
	}

	public int getIntValue()
	{
		return m_nIntValue;
	}

	public void setIntValue(int nIntValue)
	{
		m_nIntValue = nIntValue;
		m_bIsDirty = true;
	}

	public String getStringValue()
	{
		return m_strStringValue;
	}

	public void setStringValue(String strStringValue)
	{
		m_strStringValue = strStringValue;
		m_bIsDirty = true;
	}

	public double getDoubleValue()
	{
		return m_dDoubleValue;
	}

	public void setDoubleValue(double dDoubleValue)
	{
		m_dDoubleValue = dDoubleValue;
		m_bIsDirty = true;
	}

	public int getViewPosition()
	{
		return m_nViewPosition;
	}

	public void setViewPosition(int nViewPosition)
	{
		m_nViewPosition = nViewPosition;
		m_bIsDirty = true;
	}

	@Override
	public int getLocalChangeID()
	{
		return m_nLocalChangeID;
	}

	@Override
	public void setLocalChangeID(int nLocalChangeID)
	{
		m_nLocalChangeID = nLocalChangeID;
		m_bIsDirty = true;
	}

	@Override
	public int getMasterChangeID()
	{
		return m_nMasterChangeID;
	}

	@Override
	public void setMasterChangeID(int nMasterChangeID)
	{
		m_nMasterChangeID = nMasterChangeID;
		m_bIsDirty = true;
	}

	@Override
	public int getOriginalLocalID()
	{
		return m_nOriginalLocalID;
	}

	@Override
	public void setOriginalLocalID(int id)
	{
		// Unlike the other setters, this leaves the dirty flag unchanged.
		m_nOriginalLocalID = id;
	}

	@Override
	public int getPrimaryKey()
	{
		// The attribute ID serves as primary key, so getAttribID and getPrimaryKey always return
		// the same value.
		return m_nAttribID;
	}

	@Override
	public void setPrimaryKey(int id)
	{
		// Writes the same field as setAttribID but without marking the object dirty.
		m_nAttribID = id;
	}
}
