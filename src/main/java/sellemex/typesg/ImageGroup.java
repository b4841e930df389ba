package sellemex.typesg;

import java.io.Serializable;

import ralradex.types.SyncObject;

/**
 * Image group record.<br><br>
 */
public class ImageGroup extends SyncObject implements Serializable
{
	// Change tracking
	private boolean m_bIsDirty = false;
	
	// Internal values
	protected int m_nGroupID;    // 情報グループID
	protected int m_nHistoryID;
	/**
	 * New and default-constructed groups start with status 1 rather than 0. The copy constructor
	 * overwrites it from the source.
	 */
	protected int m_nStatus = 1;
	protected int m_nUpdatedDate;    // 更新日
	protected int m_nUpdatedTime;    // 更新時
	protected int m_nGroupType;    // 情報内容種別
	protected String m_strGroupName;
	protected int m_nLocalChangeID;
	protected int m_nMasterChangeID;
	// ID of the original entry on this DB, that this entry resulted from due to a record merge.
	protected int m_nOriginalLocalID;

	/**
	 * Maximum length of the group name, which nothing in this class enforces. The IDX_ constants
	 * number the fields 0 to 9 in declaration order, and NUM_FIELDS is one past the last index.
	 */
	public static final short LEN_GroupName = (short)256;
	
	/** Field index for attribute: プライマリキー */
	public static final short IDX_GroupID			= (short)0;
	/** Field index for attribute: HistoryID */
	public static final short IDX_HistoryID		= (short)1;
	/** Field index for attribute: hxAccessConstants.STATUS_ACTIVE確認 */
	public static final short IDX_Status			= (short)2;
	/** Field index for attribute: 更新日 */
	public static final short IDX_UpdatedDate		= (short)3;
	/** Field index for attribute: 更新時間 */
	public static final short IDX_UpdatedTime		= (short)4;
	/** Field index for attribute: 情報内容種別 */
	public static final short IDX_GroupType		= (short)5;
	/** Field index for attribute: 情報内容 */
	public static final short IDX_GroupName		= (short)6;
	/** Field index for attribute: ローカルDB内変更ID */
	public static final short IDX_LocalChangeID	= (short)7;
	/** Field index for attribute: マスターDB内変更ID */
	public static final short IDX_MasterChangeID	= (short)8;
	/** Field index for attribute: 上記MasterChangeIDで対応するオリジナルエントリID */
	public static final short IDX_OriginalLocalID	= (short)9;
	/** Number of attribute fields */
	public static final short NUM_FIELDS			= (short)10;
	

	/** Default constructor */
	public ImageGroup()
	{
	}
	
	/** copy constructor */
	public ImageGroup(ImageGroup src)
	{
		// Copies every persisted field except the dirty flag, so the new group starts clean
		// whatever the state of the source.
		m_nGroupID = src.m_nGroupID;
		m_nHistoryID = src.m_nHistoryID;
		m_nStatus = src.m_nStatus;
		m_nUpdatedDate = src.m_nUpdatedDate;
		m_nUpdatedTime = src.m_nUpdatedTime;
		m_nGroupType = src.m_nGroupType;
		// A null name stays null. Otherwise the copy holds its own String object.
		if (src.m_strGroupName != null) {
			m_strGroupName = new String(src.m_strGroupName);
		}
		m_nLocalChangeID = src.m_nLocalChangeID;
		m_nMasterChangeID = src.m_nMasterChangeID;
		m_nOriginalLocalID = src.m_nOriginalLocalID;
	}
	
	/**
	 * Browsable content compare.
	 * "true" does not mean the records are exactly the same, it only means they would be indistinguishable in a browser.
	 */
	public boolean isContentEqual(SyncObject secondRecord)
	{
		// A null argument also returns false, because instanceof is false for null.
		if (!(secondRecord instanceof ImageGroup))
			return false;
		ImageGroup second = (ImageGroup)secondRecord;
		
		// Only status, group type and group name are compared. Two groups with different IDs,
		// stamps or change IDs still count as content-equal when these three match.
		if (second.m_nStatus != m_nStatus)
			return false;
		if (second.m_nGroupType != m_nGroupType)
			return false;
		// Exactly one null name fails. When both are null, the equals check is skipped and the
		// names count as equal.
		if ((second.m_strGroupName != null) && (m_strGroupName == null))
			return false;
		if ((second.m_strGroupName == null) && (m_strGroupName != null))
			return false;
		if (second.m_strGroupName != null)
		{
			if (!second.m_strGroupName.equals(m_strGroupName))
				return false;
		}
		return true;
	}

	/**
	 * Compares every persisted field, including primary key and change IDs, but not the dirty
	 * flag. Passing null throws NullPointerException.
	 */
	public boolean isEqual(ImageGroup other)
	{
		if (other.m_nGroupID != m_nGroupID)
			return false;
		if (other.m_nHistoryID != m_nHistoryID)
			return false;
		if (other.m_nStatus != m_nStatus)
			return false;
		if (other.m_nUpdatedDate != m_nUpdatedDate)
			return false;
		if (other.m_nUpdatedTime != m_nUpdatedTime)
			return false;
		if (other.m_nGroupType != m_nGroupType)
			return false;
		// Same null handling as isContentEqual.
		if ((other.m_strGroupName != null) && (m_strGroupName == null))
			return false;
		if ((other.m_strGroupName == null) && (m_strGroupName != null))
			return false;
		if (other.m_strGroupName != null)
		{
			if (!other.m_strGroupName.equals(m_strGroupName))
				return false;
		}
		if (other.m_nLocalChangeID != m_nLocalChangeID)
			return false;
		if (other.m_nMasterChangeID != m_nMasterChangeID)
			return false;
		if (other.m_nOriginalLocalID != m_nOriginalLocalID)
			return false;
		return true;
	}
	
// -------------------------------------------------------------------------------------------
// Change tracking
// -------------------------------------------------------------------------------------------
	
	/** Has one or more values been modified?
	 */
	public boolean isDirty() { return m_bIsDirty; }
	/** Resets the change-tracking flag.
	 */
	public void setClean() { m_bIsDirty = false; }
	
// -------------------------------------------------------------------------------------------
// INTERNAL: ImageGroup.GroupID
// FIELD TYPE: int
// FIELD DESCRIPTION: プライマリキー
// -------------------------------------------------------------------------------------------
	
	/** Value getter for ImageGroup.GroupID - プライマリキー */
	public int getGroupID() { return m_nGroupID; }
	/** Value setter for ImageGroup.GroupID - プライマリキー */
	public void setGroupID(int newVal) { m_nGroupID = newVal; m_bIsDirty = true; }
	
// -------------------------------------------------------------------------------------------
// INTERNAL: ImageGroup.HistoryID
// FIELD TYPE: int
// -------------------------------------------------------------------------------------------
	
	/** Value getter for ImageGroup.HistoryID  */
	public int getHistoryID() { return m_nHistoryID; }
	/** Value setter for ImageGroup.HistoryID  */
	public void setHistoryID(int newVal) { m_nHistoryID = newVal; m_bIsDirty = true; }
	
// -------------------------------------------------------------------------------------------
// INTERNAL: ImageGroup.Status
// FIELD TYPE: int
// FIELD DESCRIPTION: hxAccessConstants.STATUS_ACTIVE確認
// -------------------------------------------------------------------------------------------
	
	/** Value getter for ImageGroup.Status - hxAccessConstants.STATUS_ACTIVE確認 */
	public int getStatus() { return m_nStatus; }
	/** Value setter for ImageGroup.Status - hxAccessConstants.STATUS_ACTIVE確認 */
	public void setStatus(int newVal) { m_nStatus = newVal; m_bIsDirty = true; }
	
// -------------------------------------------------------------------------------------------
// INTERNAL: ImageGroup.UpdatedDate
// FIELD TYPE: int
// FIELD DESCRIPTION: 更新日
// -------------------------------------------------------------------------------------------
	
	/** Value getter for ImageGroup.UpdatedDate - 更新日 */
	public int getUpdatedDate() { return m_nUpdatedDate; }
	/** Value setter for ImageGroup.UpdatedDate - 更新日 */
	public void setUpdatedDate(int newVal) { m_nUpdatedDate = newVal; m_bIsDirty = true; }
	
// -------------------------------------------------------------------------------------------
// INTERNAL: ImageGroup.UpdatedTime
// FIELD TYPE: int
// FIELD DESCRIPTION: 更新時間
// -------------------------------------------------------------------------------------------
	
	/** Value getter for ImageGroup.UpdatedTime - 更新時間 */
	public int getUpdatedTime() { return m_nUpdatedTime; }
	/** Value setter for ImageGroup.UpdatedTime - 更新時間 */
	public void setUpdatedTime(int newVal) { m_nUpdatedTime = newVal; m_bIsDirty = true; }
	
// -------------------------------------------------------------------------------------------
// INTERNAL: ImageGroup.GroupType
// FIELD TYPE: int
// FIELD DESCRIPTION: 情報内容種別
// -------------------------------------------------------------------------------------------
	
	/** Value getter for ImageGroup.GroupType - 情報内容種別 */
	public int getGroupType() { return m_nGroupType; }
	/** Value setter for ImageGroup.GroupType - 情報内容種別 */
	public void setGroupType(int newVal) { m_nGroupType = newVal; m_bIsDirty = true; }
	
// -------------------------------------------------------------------------------------------
// INTERNAL: ImageGroup.GroupName
// FIELD TYPE: String
// FIELD DESCRIPTION: 情報内容
// -------------------------------------------------------------------------------------------
	
	/** Value getter for ImageGroup.GroupName - 情報内容 */
	public String getGroupName() { return m_strGroupName; }
	/** Value setter for ImageGroup.GroupName - 情報内容 */
	public void setGroupName(String newVal) { m_strGroupName = newVal; m_bIsDirty = true; }
	
// -------------------------------------------------------------------------------------------
// INTERNAL: ImageGroup.LocalChangeID
// FIELD TYPE: int
// FIELD DESCRIPTION: ローカルDB内変更ID
// -------------------------------------------------------------------------------------------
	
	/** Value getter for ImageGroup.LocalChangeID - ローカルDB内変更ID */
	public int getLocalChangeID() { return m_nLocalChangeID; }
	/** Value setter for ImageGroup.LocalChangeID - ローカルDB内変更ID */
	public void setLocalChangeID(int newVal) { m_nLocalChangeID = newVal; m_bIsDirty = true; }
	
// -------------------------------------------------------------------------------------------
// INTERNAL: ImageGroup.MasterChangeID
// FIELD TYPE: int
// FIELD DESCRIPTION: マスターDB内変更ID
// -------------------------------------------------------------------------------------------
	
	/** Value getter for ImageGroup.MasterChangeID - マスターDB内変更ID */
	public int getMasterChangeID() { return m_nMasterChangeID; }
	/** Value setter for ImageGroup.MasterChangeID - マスターDB内変更ID */
	public void setMasterChangeID(int newVal) { m_nMasterChangeID = newVal; m_bIsDirty = true; }
	
	/**
	 * setOriginalLocalID does not set the dirty flag, unlike the field setters above.
	 */
	public int getOriginalLocalID() { return m_nOriginalLocalID; }
	public void setOriginalLocalID(int id) { m_nOriginalLocalID = id; }
	
	/**
	 * Returns the group ID. setPrimaryKey writes the same field without marking the record dirty.
	 */
	public int getPrimaryKey() { return m_nGroupID; }

	/**
	 * Sets new primary key. This does not set the dirty or change state flags.
	 * @param id is the primary key to set.
	 */
	public void setPrimaryKey(int id) { m_nGroupID = id; }
}
