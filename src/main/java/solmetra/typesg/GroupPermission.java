/*
 * Holds one group permission record that pairs a group ID with a permission code, along with a
 * history ID, update stamps, status and change-tracking IDs. Setters store the value and raise a
 * private dirty flag that setClean clears, so callers can see whether the record changed since the
 * last clean point. isContentEqual matches on status and permission code, while isEqual checks
 * every data field. The IDX_ constants number the fields from 0 to 10, and NUM_FIELDS holds the
 * count, 11.
 */
package solmetra.typesg;

import java.io.Serializable;

import ralradex.types.SyncObject;

public class GroupPermission extends SyncObject implements Serializable {
	/**
	 * Starts false and is not copied by the copy constructor, so new and copied objects report
	 * clean.
	 */
	private boolean m_bIsDirty = false;
	protected int m_nPermissionID;
	protected int m_nHistoryID;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	/**
	 * New permissions start with status 1, while the other numeric fields start at 0.
	 */
	protected int m_nStatus = 1;
	protected int m_nGroupID;
	protected int m_nPermissionCode;
	protected int m_nLocalChangeID;
	protected int m_nMasterChangeID;
	protected int m_nOriginalLocalID;
	public final static short IDX_PermissionID = 0;
	public final static short IDX_HistoryID = 1;
	public final static short IDX_UpdatedBy = 2;
	public final static short IDX_UpdatedDate = 3;
	public final static short IDX_UpdatedTime = 4;
	public final static short IDX_Status = 5;
	public final static short IDX_GroupID = 6;
	public final static short IDX_PermissionCode = 7;
	public final static short IDX_LocalChangeID = 8;
	public final static short IDX_MasterChangeID = 9;
	public final static short IDX_OriginalLocalID = 10;
	public final static short NUM_FIELDS = 11;

	/**
	 * Has no explicit super() call, but Java inserts one, so this constructor behaves like the
	 * others' no-argument constructors.
	 */
	public GroupPermission() {
	}

	/**
	 * Copies all eleven data fields and leaves the dirty flag false. A null source throws
	 * NullPointerException.
	 */
	public GroupPermission(GroupPermission grouppermission) {
		super();
		m_nPermissionID = grouppermission.m_nPermissionID;
		m_nHistoryID = grouppermission.m_nHistoryID;
		m_nUpdatedBy = grouppermission.m_nUpdatedBy;
		m_nUpdatedDate = grouppermission.m_nUpdatedDate;
		m_nUpdatedTime = grouppermission.m_nUpdatedTime;
		m_nStatus = grouppermission.m_nStatus;
		m_nGroupID = grouppermission.m_nGroupID;
		m_nPermissionCode = grouppermission.m_nPermissionCode;
		m_nLocalChangeID = grouppermission.m_nLocalChangeID;
		m_nMasterChangeID = grouppermission.m_nMasterChangeID;
		m_nOriginalLocalID = grouppermission.m_nOriginalLocalID;
	}

	/**
	 * Compares status and permission code only, ignoring the group ID, so one code held by two
	 * groups with equal status matches. An argument that is not a GroupPermission, including null,
	 * returns false.
	 */
	public boolean isContentEqual(SyncObject syncobject) {
		if (!(syncobject instanceof GroupPermission))
			return false;
		GroupPermission grouppermission = (GroupPermission) syncobject;
		boolean ret = true;
		if(ret && grouppermission.m_nStatus != m_nStatus)
			ret = false;
		if(ret && grouppermission.m_nPermissionCode != m_nPermissionCode)
			ret = false;
		return ret;
	}

	/**
	 * Checks all eleven data fields but not the dirty flag, and short-circuits after the first
	 * mismatch. A null argument throws NullPointerException.
	 */
	public boolean isEqual(GroupPermission grouppermission) {
		boolean ret = true;	
		if(ret && grouppermission.m_nPermissionID != m_nPermissionID) 
			ret = false;
		if(ret && grouppermission.m_nHistoryID != m_nHistoryID) 
			ret = false;
		if(ret && grouppermission.m_nUpdatedBy != m_nUpdatedBy) 
			ret = false;
		if(ret && grouppermission.m_nUpdatedDate != m_nUpdatedDate) 
			ret = false;
		if(ret && grouppermission.m_nUpdatedTime != m_nUpdatedTime) 
			ret = false;
		if(ret && grouppermission.m_nStatus != m_nStatus) 
			ret = false;
		if(ret && grouppermission.m_nGroupID != m_nGroupID) 
			ret = false;
		if(ret && grouppermission.m_nPermissionCode != m_nPermissionCode) 
			ret = false;
		if(ret && grouppermission.m_nLocalChangeID != m_nLocalChangeID) 
			ret = false;
		if(ret && grouppermission.m_nMasterChangeID != m_nMasterChangeID) 
			ret = false;
		if(ret && grouppermission.m_nOriginalLocalID != m_nOriginalLocalID) 
			ret = false;
		return ret;
	}

	public boolean isDirty() {
		return m_bIsDirty;
	}

	public void setClean() {
		m_bIsDirty = false;
	}

	public int getPermissionID() {
		return m_nPermissionID;
	}

	public void setPermissionID(int nPermissionID) {
		m_nPermissionID = nPermissionID;
		m_bIsDirty = true;
	}

	public int getHistoryID() {
		return m_nHistoryID;
	}

	public void setHistoryID(int nHistoryID) {
		m_nHistoryID = nHistoryID;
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

	public int getStatus() {
		return m_nStatus;
	}

	public void setStatus(int nStatus) {
		m_nStatus = nStatus;
		m_bIsDirty = true;
	}

	public int getGroupID() {
		return m_nGroupID;
	}

	public void setGroupID(int nGroupID) {
		m_nGroupID = nGroupID;
		m_bIsDirty = true;
	}

	public int getPermissionCode() {
		return m_nPermissionCode;
	}

	/**
	 * Marks the record dirty even when the code is unchanged, as the other tracked setters do.
	 */
	public void setPermissionCode(int nPermissionCode) {
		m_nPermissionCode = nPermissionCode;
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
	 * Unlike most setters, this one leaves the dirty flag untouched.
	 */
	public void setOriginalLocalID(int id) {
		m_nOriginalLocalID = id;
	}
	
	public int getPrimaryKey() {
		return m_nPermissionID;
	}
	
	/**
	 * Writes PermissionID, which getPrimaryKey returns, without raising the dirty flag;
	 * setPermissionID raises it.
	 */
	public void setPrimaryKey(int id) {
		m_nPermissionID = id;
	}
}
