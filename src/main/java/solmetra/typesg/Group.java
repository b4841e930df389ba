/*
 * Holds one group record for syncing through SyncObject: identity and audit stamps, a status, a
 * name and description, and three change-tracking IDs. Setters raise a private dirty flag that
 * isDirty reports and setClean clears. isContentEqual compares status, name and description, while
 * isEqual compares all eleven fields. The group ID serves as the primary key.
 */
package solmetra.typesg;

import java.io.Serializable;

import ralradex.types.SyncObject;

/**
 * Object for a Group.
 */
public class Group extends SyncObject implements Serializable {

    // ------------------------------------------------
	// Data
    // ------------------------------------------------
    private boolean m_bIsDirty = false;

	/**
	 * Identity and audit fields, skipped by isContentEqual and checked by isEqual.
	 */
	protected int m_nGroupID;
	protected int m_nHistoryID;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;

	/**
	 * Status is the one int field that isContentEqual compares.
	 */
	protected int m_nStatus;

	/**
	 * May be null, and both equality methods treat two nulls as equal.
	 */
	protected String m_strGroupName;
	protected String m_strDescription;

	/**
	 * Change-tracking IDs, left out of isContentEqual. Of their setters, only setOriginalLocalID
	 * changes a value without marking the record dirty.
	 */
	protected int m_nLocalChangeID;
	protected int m_nMasterChangeID;
	protected int m_nOriginalLocalID;

    // ------------------------------------------------
    // Internal Column Lengths
    // ------------------------------------------------
	public static final short LEN_GroupName = 100;
	/**
	 * These length limits, like LEN_GroupName above, are declared but not checked by the setters
	 * here.
	 */
	public static final short LEN_Description = 100;

    // ------------------------------------------------
	// Ordinals for field index
    // ------------------------------------------------
	public static final short IDX_GroupID = 0;
	/**
	 * Indexes 0 to 10 follow field declaration order. Status comes after the update stamps at 5,
	 * whereas Device puts it at 2, so the same IDX name maps to different numbers in each class.
	 */
	public static final short IDX_HistoryID = 1;
	public static final short IDX_UpdatedBy = 2;
	public static final short IDX_UpdatedDate = 3;
	public static final short IDX_UpdatedTime = 4;
	public static final short IDX_Status = 5;

	public static final short IDX_GroupName = 6;
	public static final short IDX_Description = 7;

	public static final short IDX_LocalChangeID = 8;
	public static final short IDX_MasterChangeID = 9;
	public static final short IDX_OriginalLocalID = 10;

	/**
	 * One past IDX_OriginalLocalID (10), matching the eleven indexed fields.
	 */
	public static final short NUM_FIELDS = 11;

    // ------------------------------------------------
	// Constructors
    // ------------------------------------------------
	public Group() {
		// Status defaults to 1. All other ints start at 0, the strings start null, and the record
		// starts clean.
		m_nStatus = 1;
	}
	
	/**
	 * Copy Constructor
	 * 
	 */
	public Group(Group righthand) {

		// Copies each field. The dirty flag is not copied, so the copy starts clean.
		this.m_nGroupID = righthand.m_nGroupID;
		this.m_nHistoryID = righthand.m_nHistoryID;
		this.m_nUpdatedBy = righthand.m_nUpdatedBy;
		this.m_nUpdatedDate = righthand.m_nUpdatedDate;
		this.m_nUpdatedTime = righthand.m_nUpdatedTime;
		this.m_nStatus = righthand.m_nStatus;

		// Null strings stay null, and non-null ones are copied into new String objects.
		if (null != righthand.m_strGroupName)
			this.m_strGroupName = new String(righthand.m_strGroupName);

		if (null != righthand.m_strDescription)
			this.m_strDescription = new String(righthand.m_strDescription);

		this.m_nLocalChangeID = righthand.m_nLocalChangeID;
		this.m_nMasterChangeID = righthand.m_nMasterChangeID;
		this.m_nOriginalLocalID = righthand.m_nOriginalLocalID;
	}

    // ------------------------------------------------
	// Equality comparison methods
    // ------------------------------------------------
	/**
	 * Is Content Equal To 
	 * 
	 *  Compare the content fields, but not the IDs or update stamps.
	 * 
	 */
	public boolean isContentEqual(SyncObject righthand)
	{
		// A null or non-Group argument returns false here rather than throwing.
		if (!(righthand instanceof Group))
			return false;
		
		Group group = (Group) righthand;
		
		if (group.m_nStatus != this.m_nStatus)
		    return false;
		
		// Checks for a one-sided null first, then compares with equals. Example: null vs null
		// passes, "X" vs null fails here, and "X" vs "Y" fails on the next check.
		if ((null != group.m_strGroupName && null == this.m_strGroupName) || 
		    (null == group.m_strGroupName && null != this.m_strGroupName))
		    return false;
		if (null != group.m_strGroupName && !group.m_strGroupName.equals(this.m_strGroupName))
		    return false;

		if ((null != group.m_strDescription && null == this.m_strDescription) || 
		    (null == group.m_strDescription && null != this.m_strDescription))
		    return false;
		if (null != group.m_strDescription && !group.m_strDescription.equals(this.m_strDescription))
		    return false;
		
		// Only status, name and description were compared, so the IDs, stamps and change IDs may
		// differ.
		return true;
	}
	/**
	 * Is Equal To 
	 * 
	 */
	public boolean isEqual(Group group)
	{
		// The argument is read without a null check, so a null group throws NullPointerException.
		if (group.m_nGroupID != this.m_nGroupID)
		    return false;
		
		if (group.m_nHistoryID != this.m_nHistoryID)
		    return false;
		
		if (group.m_nUpdatedBy != this.m_nUpdatedBy)
		    return false;
		
		if (group.m_nUpdatedDate != this.m_nUpdatedDate)
		    return false;
		
		if (group.m_nUpdatedTime != this.m_nUpdatedTime)
		    return false;
		
		if (group.m_nStatus != this.m_nStatus)
		    return false;
		
		if ((null != group.m_strGroupName && null == this.m_strGroupName) || 
		    (null == group.m_strGroupName && null != this.m_strGroupName))
		    return false;
		if (null != group.m_strGroupName && !group.m_strGroupName.equals(this.m_strGroupName))
		    return false;

		if ((null != group.m_strDescription && null == this.m_strDescription) || 
		    (null == group.m_strDescription && null != this.m_strDescription))
		    return false;
		if (null != group.m_strDescription && !group.m_strDescription.equals(this.m_strDescription))
		    return false;
		
		// Change IDs are compared too. Two records that differ only in sync bookkeeping are
		// unequal here, while isContentEqual may still return true.
		if (group.m_nLocalChangeID != this.m_nLocalChangeID)
		    return false;
		
		if (group.m_nMasterChangeID != this.m_nMasterChangeID)
		    return false;
		
		if (group.m_nOriginalLocalID != this.m_nOriginalLocalID)
		    return false;
		
		return true;
	}

    // ------------------------------------------------
	// Dirty/Clean
    // ------------------------------------------------
    public boolean isDirty () {
        return m_bIsDirty;
    }
    public void setClean() {
        m_bIsDirty = false;
    }

    // ------------------------------------------------
    // Getters and Setters
    // ------------------------------------------------
	public int getGroupID() {
		return m_nGroupID;
	}

	public void setGroupID(int groupID) {
		this.m_nGroupID = groupID;
        // Each setter except setOriginalLocalID marks the record dirty, whether or not the value
        // changed.
        m_bIsDirty = true;
	}

	public int getHistoryID() {
		return m_nHistoryID;
	}

	public void setHistoryID(int historyID) {
		this.m_nHistoryID = historyID;
        m_bIsDirty = true;
	}

	public int getUpdatedBy() {
		return m_nUpdatedBy;
	}

	public void setUpdatedBy(int updatedBy) {
		this.m_nUpdatedBy = updatedBy;
        m_bIsDirty = true;
	}

	public int getUpdatedDate() {
		return m_nUpdatedDate;
	}

	public void setUpdatedDate(int updatedDate) {
		this.m_nUpdatedDate = updatedDate;
        m_bIsDirty = true;
	}

	public int getUpdatedTime() {
		return m_nUpdatedTime;
	}

	public void setUpdatedTime(int updatedTime) {
		this.m_nUpdatedTime = updatedTime;
        m_bIsDirty = true;
	}

	public int getStatus() {
		return m_nStatus;
	}

	public void setStatus(int status) {
		this.m_nStatus = status;
        m_bIsDirty = true;
	}

	public String getGroupName() {
		return m_strGroupName;
	}

	public void setGroupName(String groupName) {
		this.m_strGroupName = groupName;
        m_bIsDirty = true;
	}

	public String getDescription() {
		return m_strDescription;
	}

	public void setDescription(String description) {
		this.m_strDescription = description;
        m_bIsDirty = true;
	}

	public int getLocalChangeID() {
		return m_nLocalChangeID;
	}

	public void setLocalChangeID(int localChangeID) {
		this.m_nLocalChangeID = localChangeID;
        m_bIsDirty = true;
	}

	public int getMasterChangeID() {
		return m_nMasterChangeID;
	}

	public void setMasterChangeID(int masterChangeID) {
		this.m_nMasterChangeID = masterChangeID;
        m_bIsDirty = true;
	}

	public int getOriginalLocalID() {
		return m_nOriginalLocalID;
	}

	public void setOriginalLocalID(int originalLocalID) {
		// Does not set the dirty flag.
		this.m_nOriginalLocalID = originalLocalID;
	}
	
	// ------------------------------------------------------------------------------------------
	// Interface Implement Methods
	// ------------------------------------------------------------------------------------------

	//------------------------------------------------------------------------------------------
	/**
	 * Get the Primary Key
	 */
	@Override
	public int getPrimaryKey() {
		// Returns the same field as getGroupID.
		return m_nGroupID;
	}
	//------------------------------------------------------------------------------------------
	/**
	 * Set the primary key
	 * @param id
	 */
	@Override
	public void setPrimaryKey(int id) {
		// Writes the same field as setGroupID, but leaves the dirty flag as it was.
		this.m_nGroupID = id;
	}

}
