/*
 * Holds one group membership record that links a user ID to a group ID, with a history ID, update
 * stamps, status and change-tracking IDs. Setters store the value and raise a private dirty flag
 * that setClean clears, which lets callers detect edits made since the last clean point.
 * isContentEqual treats two memberships as matching when their status agrees, while isEqual checks
 * every data field. The IDX_ constants number the fields from 0 to 10, and NUM_FIELDS holds the
 * count, 11.
 */
package solmetra.typesg;

import java.io.Serializable;

import ralradex.types.SyncObject;

public class GroupMembership extends SyncObject implements Serializable {
	/**
	 * Starts false and is not copied by the copy constructor, so new and copied objects report
	 * clean.
	 */
	private boolean m_bIsDirty = false;
	protected int m_nMembershipID;
	protected int m_nHistoryID;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	/**
	 * New memberships start with status 1, while the other numeric fields start at 0.
	 */
	protected int m_nStatus = 1;
	protected int m_nUserID;
	protected int m_nGroupID;
	protected int m_nLocalChangeID;
	protected int m_nMasterChangeID;
	
	protected int m_nOriginalLocalID;
	public final static short IDX_MembershipID = 0;
	public final static short IDX_HistoryID = 1;
	public final static short IDX_UpdatedBy = 2;
	public final static short IDX_UpdatedDate = 3;
	public final static short IDX_UpdatedTime = 4;
	public final static short IDX_Status = 5;
	public final static short IDX_UserID = 6;
	public final static short IDX_GroupID = 7;
	public final static short IDX_LocalChangeID = 8;
	public final static short IDX_MasterChangeID = 9;
	
	public final static short IDX_OriginalLocalID = 10;
	public final static short NUM_FIELDS = 11;	

	public GroupMembership() {
		super();
	}
	
	/**
	 * Copies all eleven data fields and leaves the dirty flag false. A null source throws
	 * NullPointerException.
	 */
	public GroupMembership(GroupMembership groupmembership) {
		super();
		m_nMembershipID = groupmembership.m_nMembershipID;
		m_nHistoryID = groupmembership.m_nHistoryID;
		m_nUpdatedBy = groupmembership.m_nUpdatedBy;
		m_nUpdatedDate = groupmembership.m_nUpdatedDate;
		m_nUpdatedTime = groupmembership.m_nUpdatedTime;
		m_nStatus = groupmembership.m_nStatus;
		m_nUserID = groupmembership.m_nUserID;
		m_nGroupID = groupmembership.m_nGroupID;
		m_nLocalChangeID = groupmembership.m_nLocalChangeID;
		m_nMasterChangeID = groupmembership.m_nMasterChangeID;
		
		m_nOriginalLocalID = groupmembership.m_nOriginalLocalID;
	}

	/**
	 * Compares status only, so memberships of different users or groups still match when their
	 * status agrees. An argument that is not a GroupMembership, including null, returns false.
	 */
	public boolean isContentEqual(SyncObject syncobject) {
		if (!(syncobject instanceof GroupMembership))
			return false;
		GroupMembership groupmembership = (GroupMembership) syncobject;
		boolean ret = true;
		if(ret && groupmembership.m_nStatus != m_nStatus)
			ret = false;
		return ret;
	}

	/**
	 * Checks all eleven data fields but not the dirty flag. After the first mismatch the later
	 * tests short-circuit. A null argument throws NullPointerException.
	 */
	public boolean isEqual(GroupMembership groupmembership) {
		boolean ret = true;	
		if(ret && groupmembership.m_nMembershipID != m_nMembershipID) 
			ret = false;
		if(ret && groupmembership.m_nHistoryID != m_nHistoryID) 
			ret = false;
		if(ret && groupmembership.m_nUpdatedBy != m_nUpdatedBy) 
			ret = false;
		if(ret && groupmembership.m_nUpdatedDate != m_nUpdatedDate) 
			ret = false;
		if(ret && groupmembership.m_nUpdatedTime != m_nUpdatedTime) 
			ret = false;
		if(ret && groupmembership.m_nStatus != m_nStatus) 
			ret = false;
		if(ret && groupmembership.m_nUserID != m_nUserID) 
			ret = false;
		if(ret && groupmembership.m_nGroupID != m_nGroupID) 
			ret = false;
		if(ret && groupmembership.m_nLocalChangeID != m_nLocalChangeID) 
			ret = false;
		if(ret && groupmembership.m_nMasterChangeID != m_nMasterChangeID) 
			ret = false;
		if(ret && groupmembership.m_nOriginalLocalID != m_nOriginalLocalID) 
			ret = false;
		return ret;
	}

	public boolean isDirty() {
		return m_bIsDirty;
	}

	public void setClean() {
		m_bIsDirty = false;
	}	
	
	public int getMembershipID() {
		return m_nMembershipID;
	}

	/**
	 * Marks the record dirty even when the value is unchanged, as the other tracked setters do.
	 */
	public void setMembershipID(int nMembershipID) {
		m_nMembershipID = nMembershipID;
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

	public int getUserID() {
		return m_nUserID;
	}

	public void setUserID(int nUserID) {
		m_nUserID = nUserID;
		m_bIsDirty = true;
	}

	public int getGroupID() {
		return m_nGroupID;
	}

	public void setGroupID(int nGroupID) {
		m_nGroupID = nGroupID;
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
	 * Unlike most setters, this one does not mark the record dirty.
	 */
	public void setOriginalLocalID(int id) {
		m_nOriginalLocalID = id;
	}
	
	/**
	 * Returns the same field as getMembershipID.
	 */
	public int getPrimaryKey() {
		return m_nMembershipID;
	}
	
	/**
	 * Writes MembershipID without raising the dirty flag, whereas setMembershipID raises it.
	 */
	public void setPrimaryKey(int id) {
		m_nMembershipID = id;
	}
}
