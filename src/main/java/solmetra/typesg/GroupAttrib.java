/*
 * Holds one group attribute record as a mutable value object: IDs, update stamps, a type code,
 * three value slots (int, string, double) and change-tracking IDs. Setters store a value and raise
 * a private dirty flag that setClean lowers, so callers can tell whether anything changed since
 * the last clean point. isContentEqual looks only at status, type and values, while isEqual checks
 * every data field. The IDX_ constants give each field a fixed position.
 */
package solmetra.typesg;

import java.io.Serializable;

import ralradex.types.SyncObject;

public class GroupAttrib extends SyncObject implements Serializable {
	/**
	 * Starts false and is not copied by the copy constructor, so a new or copied object reports
	 * clean until a tracked setter runs.
	 */
	private boolean m_bIsDirty = false;
	protected int m_nAttribID;
	protected int m_nHistoryID;
	protected int m_nGroupID;
	/**
	 * New objects start with status 1, while the other numeric fields start at 0.
	 */
	protected int m_nStatus = 1;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nAttribType;
	protected int m_nIntValue;
	protected String m_strStringValue;
	protected double m_dDoubleValue;
	protected int m_nLocalChangeID;
	protected int m_nMasterChangeID;
	protected int m_nOriginalLocalID;
	public final static short LEN_StringValue = 260;
	/**
	 * Positions run from 0 to 13 in field declaration order, so NUM_FIELDS (14) is one past the
	 * last index.
	 */
	public final static short IDX_AttribID = 0;
	public final static short IDX_HistoryID = 1;
	public final static short IDX_GroupID = 2;
	public final static short IDX_Status = 3;
	public final static short IDX_UpdatedBy = 4;
	public final static short IDX_UpdatedDate = 5;
	public final static short IDX_UpdatedTime = 6;
	public final static short IDX_AttribType = 7;
	public final static short IDX_IntValue = 8;
	public final static short IDX_StringValue = 9;
	public final static short IDX_DoubleValue = 10;
	public final static short IDX_LocalChangeID = 11;
	public final static short IDX_MasterChangeID = 12;

	public final static short IDX_OriginalLocalID = 13;
	public final static short NUM_FIELDS = 14;

	public GroupAttrib() {
		super();
	}
	/**
	 * Copies every data field but leaves the dirty flag false. A null source throws
	 * NullPointerException at the first field read.
	 */
	public GroupAttrib(GroupAttrib groupattrib) {
		super();
		m_nAttribID = groupattrib.m_nAttribID;
		m_nHistoryID = groupattrib.m_nHistoryID;
		m_nGroupID = groupattrib.m_nGroupID;
		m_nStatus = groupattrib.m_nStatus;
		m_nUpdatedBy = groupattrib.m_nUpdatedBy;
		m_nUpdatedDate = groupattrib.m_nUpdatedDate;
		m_nUpdatedTime = groupattrib.m_nUpdatedTime;
		m_nAttribType = groupattrib.m_nAttribType;
		m_nIntValue = groupattrib.m_nIntValue;
		// A null string stays null; otherwise a new String with the same characters is stored.
		if (null != groupattrib.m_strStringValue) {
			m_strStringValue = new String(groupattrib.m_strStringValue);
		}
		m_dDoubleValue = groupattrib.m_dDoubleValue;
		m_nLocalChangeID = groupattrib.m_nLocalChangeID;
		m_nMasterChangeID = groupattrib.m_nMasterChangeID;

		m_nOriginalLocalID = groupattrib.m_nOriginalLocalID;
	}

	/**
	 * Compares only status, type and the three values, ignoring IDs, update stamps and change IDs.
	 * Two records with different AttribIDs but the same values match. An argument that is not a
	 * GroupAttrib, including null, gives false.
	 */
	public boolean isContentEqual(SyncObject syncobject) {
		if (!(syncobject instanceof GroupAttrib))
			return false;
		GroupAttrib groupattrib = (GroupAttrib) syncobject;
		boolean ret = true;
		if (ret && groupattrib.m_nStatus != m_nStatus)
			ret = false;
		if (ret && groupattrib.m_nAttribType != m_nAttribType)
			ret = false;
		if (ret && groupattrib.m_nIntValue != m_nIntValue)
			ret = false;
		// A null and a non-null string differ. Two null strings pass this check and the equals
		// test below, so they count as equal.
		if ((ret && null != groupattrib.m_strStringValue && null == m_strStringValue)
				|| (ret && null == groupattrib.m_strStringValue && null != m_strStringValue))
			ret = false;
		if (ret && null != groupattrib.m_strStringValue && null != m_strStringValue && !groupattrib.m_strStringValue.equals(m_strStringValue))
			ret = false;
		// Uses primitive !=, so 0.0 and -0.0 match, and a NaN value never matches, not even
		// itself.
		if (ret && groupattrib.m_dDoubleValue != m_dDoubleValue)
			ret = false;
		return ret;
	}

	/**
	 * Checks all fourteen data fields but not the dirty flag. Once ret turns false the remaining
	 * tests short-circuit, so the first mismatch decides the result. A null argument throws
	 * NullPointerException.
	 */
	public boolean isEqual(GroupAttrib groupattrib) {
		boolean ret = true;
		if (ret && groupattrib.m_nAttribID != m_nAttribID)
			ret = false;
		if (ret && groupattrib.m_nHistoryID != m_nHistoryID)
			ret = false;
		if (ret && groupattrib.m_nGroupID != m_nGroupID)
			ret = false;
		if (ret && groupattrib.m_nStatus != m_nStatus)
			ret = false;
		if (ret && groupattrib.m_nUpdatedBy != m_nUpdatedBy)
			ret = false;
		if (ret && groupattrib.m_nUpdatedDate != m_nUpdatedDate)
			ret = false;
		if (ret && groupattrib.m_nUpdatedTime != m_nUpdatedTime)
			ret = false;
		if (ret && groupattrib.m_nAttribType != m_nAttribType)
			ret = false;
		if (ret && groupattrib.m_nIntValue != m_nIntValue)
			ret = false;
		if ((ret && null != groupattrib.m_strStringValue && null == m_strStringValue)
				|| (ret && null == groupattrib.m_strStringValue && null != m_strStringValue))
			ret = false;
		if (ret && null != groupattrib.m_strStringValue && null != m_strStringValue && !groupattrib.m_strStringValue.equals(m_strStringValue))
			ret = false;
		if (ret && groupattrib.m_dDoubleValue != m_dDoubleValue)
			ret = false;
		if (ret && groupattrib.m_nLocalChangeID != m_nLocalChangeID)
			ret = false;
		if (ret && groupattrib.m_nMasterChangeID != m_nMasterChangeID)
			ret = false;
		if (ret && groupattrib.m_nOriginalLocalID != m_nOriginalLocalID)
			ret = false;
		return ret;
	}

	public boolean isDirty() {
		return m_bIsDirty;
	}

	public void setClean() {
		m_bIsDirty = false;
	}

	public int getAttribID() {
		return m_nAttribID;
	}

	/**
	 * Marks the record dirty even when the new value equals the old one, as the other tracked
	 * setters do.
	 */
	public void setAttribID(int nAttribID) {
		m_nAttribID = nAttribID;
		m_bIsDirty = true;
	}

	public int getHistoryID() {
		return m_nHistoryID;
	}

	public void setHistoryID(int nHistoryID) {
		m_nHistoryID = nHistoryID;
		m_bIsDirty = true;
	}

	public int getGroupID() {
		return m_nGroupID;
	}

	public void setGroupID(int nGroupID) {
		m_nGroupID = nGroupID;
		m_bIsDirty = true;
	}

	public int getStatus() {
		return m_nStatus;
	}

	public void setStatus(int nStatus) {
		m_nStatus = nStatus;
		m_bIsDirty = true;
	}

	public int getUpdatedBy() {
		return m_nUpdatedBy;
	}

	public void setUpdatedBy(int nUpdatedBy) {
		m_nUpdatedBy = nUpdatedBy;
		m_bIsDirty = true;
	}

	public int getUpdatedDate() {
		return m_nUpdatedDate;
	}

	public void setUpdatedDate(int nUpdatedDate) {
		m_nUpdatedDate = nUpdatedDate;
		m_bIsDirty = true;
	}

	public int getUpdatedTime() {
		return m_nUpdatedTime;
	}

	public void setUpdatedTime(int nUpdatedTime) {
		m_nUpdatedTime = nUpdatedTime;
		m_bIsDirty = true;
	}

	public int getAttribType() {
		return m_nAttribType;
	}

	public void setAttribType(int nAttribType) {
		m_nAttribType = nAttribType;
		m_bIsDirty = true;
	}

	public int getIntValue() {
		return m_nIntValue;
	}

	public void setIntValue(int nIntValue) {
		m_nIntValue = nIntValue;
		m_bIsDirty = true;
	}

	public String getStringValue() {
		return m_strStringValue;
	}

	public void setStringValue(String strStringValue) {
		m_strStringValue = strStringValue;
		m_bIsDirty = true;
	}

	public double getDoubleValue() {
		return m_dDoubleValue;
	}

	public void setDoubleValue(double dDoubleValue) {
		m_dDoubleValue = dDoubleValue;
		m_bIsDirty = true;
	}

	public int getLocalChangeID() {
		return m_nLocalChangeID;
	}

	public void setLocalChangeID(int nLocalChangeID) {
		m_nLocalChangeID = nLocalChangeID;
		m_bIsDirty = true;
	}

	public int getMasterChangeID() {
		return m_nMasterChangeID;
	}

	public void setMasterChangeID(int nMasterChangeID) {
		m_nMasterChangeID = nMasterChangeID;
		m_bIsDirty = true;
	}
	
	public int getOriginalLocalID() {
		return m_nOriginalLocalID;
	}
	/**
	 * Unlike most setters, this one leaves the dirty flag unchanged.
	 */
	public void setOriginalLocalID(int id) {
		m_nOriginalLocalID = id;
	}

	public int getPrimaryKey() {
		return m_nAttribID;
	}
	
	/**
	 * Writes AttribID, the same field that getPrimaryKey returns, without marking the record
	 * dirty; setAttribID does mark it.
	 */
	public void setPrimaryKey(int id) {
		m_nAttribID = id;
	}

}
