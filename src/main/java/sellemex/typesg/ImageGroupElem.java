package sellemex.typesg;

import java.io.Serializable;

import ralradex.types.SyncObject;

/**
 * Group element record: one entry of an image group, holding the group ID, the image ID, the
 * annotation ID and the entry's position within the group. As with the other records here, every
 * field setter except setOriginalLocalID and setPrimaryKey marks the record dirty. The IDX_
 * constants number the fields 0 to 11 in declaration order, and NUM_FIELDS is one past the last
 * index. A new field needs a new index and a larger NUM_FIELDS.
 */
public class ImageGroupElem extends SyncObject implements Serializable
{
	// Change tracking
	private boolean m_bIsDirty = false;
	
	// Internal values
	protected int m_nElementID;    // エレメントID
	protected int m_nGroupID;    // 情報グループID
	protected int m_nHistoryID;
	/**
	 * New and default-constructed elements start with status 1 rather than 0. The copy constructor
	 * overwrites it from the source.
	 */
	protected int m_nStatus = 1;
	protected int m_nUpdatedDate;    // 更新日
	protected int m_nUpdatedTime;    // 更新時
	protected int m_nGroupPosition;    // 情報書き順
	protected int m_nImageID;    // イメージID
	protected int m_nLocalChangeID;
	protected int m_nMasterChangeID;
	// ID of the original entry on this DB, that this entry resulted from due to a record merge.
	protected int m_nOriginalLocalID;
	// Identifies the annotation that this relation refers to.
	protected int m_nAnnotationID;
	
	/** Field index for attribute: プライマリキー */
	public static final short IDX_ElementID		= (short)0;
	/** Field index for attribute: 情報グループID */
	public static final short IDX_GroupID			= (short)1;
	/** Field index for attribute: HistoryID */
	public static final short IDX_HistoryID		= (short)2;
	/** Field index for attribute: hxAccessConstants.STATUS_ACTIVE確認 */
	public static final short IDX_Status			= (short)3;
	/** Field index for attribute: 更新日 */
	public static final short IDX_UpdatedDate		= (short)4;
	/** Field index for attribute: 更新時 */
	public static final short IDX_UpdatedTime		= (short)5;
	/** Field index for attribute: 情報書き順 */
	public static final short IDX_GroupPosition	= (short)6;
	/** Field index for attribute: イメージID */
	public static final short IDX_ImageID			= (short)7;
	/** Field index for attribute: ローカルDB内変更ID */
	public static final short IDX_LocalChangeID	= (short)8;
	/** Field index for attribute: マスターDB内変更ID */
	public static final short IDX_MasterChangeID	= (short)9;
	/** Field index for attribute: 上記MasterChangeIDで対応するオリジナルエントリID */
	public static final short IDX_OriginalLocalID	= (short)10;
	/** Field index for attribute: アノテーションID */
	public static final short IDX_AnnotationID	= (short)11;
	/** Number of attribute fields */
	public static final short NUM_FIELDS			= (short)12;
	
	/** Default constructor */
	public ImageGroupElem()
	{
	}
	
	/** copy constructor */
	public ImageGroupElem(ImageGroupElem src)
	{
		// All fields are ints, so this is a full value copy. Only the dirty flag is not carried
		// over, and the copy starts clean.
		m_nElementID = src.m_nElementID;
		m_nGroupID = src.m_nGroupID;
		m_nHistoryID = src.m_nHistoryID;
		m_nStatus = src.m_nStatus;
		m_nUpdatedDate = src.m_nUpdatedDate;
		m_nUpdatedTime = src.m_nUpdatedTime;
		m_nGroupPosition = src.m_nGroupPosition;
		m_nImageID = src.m_nImageID;
		m_nLocalChangeID = src.m_nLocalChangeID;
		m_nMasterChangeID = src.m_nMasterChangeID;
		m_nOriginalLocalID = src.m_nOriginalLocalID;
		m_nAnnotationID = src.m_nAnnotationID;
	}
	
	/**
	 * Browsable content compare.
	 * "true" does not mean the records are exactly the same, it only means they would be indistinguishable in a browser.
	 */
	public boolean isContentEqual(SyncObject secondRecord)
	{
		// A null argument also returns false, because instanceof is false for null.
		if (!(secondRecord instanceof ImageGroupElem))
			return false;
		ImageGroupElem second = (ImageGroupElem)secondRecord;
		
		// Only status and group position are compared. The group, image and annotation an element
		// points to are ignored. Two active elements at the same position count as content-equal
		// even when they belong to different groups or images.
		if (second.m_nStatus != m_nStatus)
			return false;
		if (second.m_nGroupPosition != m_nGroupPosition)
			return false;
		return true;
	}
	
	/**
	 * Compares every persisted field, including the annotation ID and the primary key, but not the
	 * dirty flag. Passing null throws NullPointerException.
	 */
	public boolean isEqual(ImageGroupElem other)
	{
		if (other.m_nElementID != m_nElementID)
			return false;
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
		if (other.m_nGroupPosition != m_nGroupPosition)
			return false;
		if (other.m_nImageID != m_nImageID)
			return false;
		if (other.m_nLocalChangeID != m_nLocalChangeID)
			return false;
		if (other.m_nMasterChangeID != m_nMasterChangeID)
			return false;
		if (other.m_nOriginalLocalID != m_nOriginalLocalID)
			return false;
		if (other.m_nAnnotationID != m_nAnnotationID)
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
// INTERNAL: ImageGroupElem.ElementID
// FIELD TYPE: int
// FIELD DESCRIPTION: プライマリキー
// -------------------------------------------------------------------------------------------
	
	/** Value getter for ImageGroupElem.ElementID - プライマリキー */
	public int getElementID() { return m_nElementID; }
	/** Value setter for ImageGroupElem.ElementID - プライマリキー */
	public void setElementID(int newVal) { m_nElementID = newVal; m_bIsDirty = true; }
	
// -------------------------------------------------------------------------------------------
// INTERNAL: ImageGroupElem.GroupID
// FIELD TYPE: int
// FIELD DESCRIPTION: 情報グループID
// -------------------------------------------------------------------------------------------
	
	/** Value getter for ImageGroupElem.GroupID - 情報グループID */
	public int getGroupID() { return m_nGroupID; }
	/** Value setter for ImageGroupElem.GroupID - 情報グループID */
	public void setGroupID(int newVal) { m_nGroupID = newVal; m_bIsDirty = true; }
	
// -------------------------------------------------------------------------------------------
// INTERNAL: ImageGroupElem.HistoryID
// FIELD TYPE: int
// -------------------------------------------------------------------------------------------
	
	/** Value getter for ImageGroupElem.HistoryID  */
	public int getHistoryID() { return m_nHistoryID; }
	/** Value setter for ImageGroupElem.HistoryID  */
	public void setHistoryID(int newVal) { m_nHistoryID = newVal; m_bIsDirty = true; }
	
// -------------------------------------------------------------------------------------------
// INTERNAL: ImageGroupElem.Status
// FIELD TYPE: int
// FIELD DESCRIPTION: hxAccessConstants.STATUS_ACTIVE確認
// -------------------------------------------------------------------------------------------
	
	/** Value getter for ImageGroupElem.Status - hxAccessConstants.STATUS_ACTIVE確認 */
	public int getStatus() { return m_nStatus; }
	/** Value setter for ImageGroupElem.Status - hxAccessConstants.STATUS_ACTIVE確認 */
	public void setStatus(int newVal) { m_nStatus = newVal; m_bIsDirty = true; }
	
// -------------------------------------------------------------------------------------------
// INTERNAL: ImageGroupElem.UpdatedDate
// FIELD TYPE: int
// FIELD DESCRIPTION: 更新日
// -------------------------------------------------------------------------------------------
	
	/** Value getter for ImageGroupElem.UpdatedDate - 更新日 */
	public int getUpdatedDate() { return m_nUpdatedDate; }
	/** Value setter for ImageGroupElem.UpdatedDate - 更新日 */
	public void setUpdatedDate(int newVal) { m_nUpdatedDate = newVal; m_bIsDirty = true; }
	
// -------------------------------------------------------------------------------------------
// INTERNAL: ImageGroupElem.UpdatedTime
// FIELD TYPE: int
// FIELD DESCRIPTION: 更新時
// -------------------------------------------------------------------------------------------
	
	/** Value getter for ImageGroupElem.UpdatedTime - 更新時 */
	public int getUpdatedTime() { return m_nUpdatedTime; }
	/** Value setter for ImageGroupElem.UpdatedTime - 更新時 */
	public void setUpdatedTime(int newVal) { m_nUpdatedTime = newVal; m_bIsDirty = true; }
	
// -------------------------------------------------------------------------------------------
// INTERNAL: ImageGroupElem.GroupPosition
// FIELD TYPE: int
// FIELD DESCRIPTION: 情報書き順
// -------------------------------------------------------------------------------------------
	
	/** Value getter for ImageGroupElem.GroupPosition - 情報書き順 */
	public int getGroupPosition() { return m_nGroupPosition; }
	/** Value setter for ImageGroupElem.GroupPosition - 情報書き順 */
	public void setGroupPosition(int newVal) { m_nGroupPosition = newVal; m_bIsDirty = true; }
	
// -------------------------------------------------------------------------------------------
// INTERNAL: ImageGroupElem.ImageID
// FIELD TYPE: int
// FIELD DESCRIPTION: イメージID
// -------------------------------------------------------------------------------------------
	
	/** Value getter for ImageGroupElem.ImageID - イメージID */
	public int getImageID() { return m_nImageID; }
	/** Value setter for ImageGroupElem.ImageID - イメージID */
	public void setImageID(int newVal) { m_nImageID = newVal; m_bIsDirty = true; }
	
// -------------------------------------------------------------------------------------------
// INTERNAL: ImageGroupElem.LocalChangeID
// FIELD TYPE: int
// FIELD DESCRIPTION: ローカルDB内変更ID
// -------------------------------------------------------------------------------------------
	
	/** Value getter for ImageGroupElem.LocalChangeID - ローカルDB内変更ID */
	public int getLocalChangeID() { return m_nLocalChangeID; }
	/** Value setter for ImageGroupElem.LocalChangeID - ローカルDB内変更ID */
	public void setLocalChangeID(int newVal) { m_nLocalChangeID = newVal; m_bIsDirty = true; }
	
// -------------------------------------------------------------------------------------------
// INTERNAL: ImageGroupElem.MasterChangeID
// FIELD TYPE: int
// FIELD DESCRIPTION: マスターDB内変更ID
// -------------------------------------------------------------------------------------------
	
	/** Value getter for ImageGroupElem.MasterChangeID - マスターDB内変更ID */
	public int getMasterChangeID() { return m_nMasterChangeID; }
	/** Value setter for ImageGroupElem.MasterChangeID - マスターDB内変更ID */
	public void setMasterChangeID(int newVal) { m_nMasterChangeID = newVal; m_bIsDirty = true; }
	
// -------------------------------------------------------------------------------------------
// INTERNAL: ImageGroupElem.AnnotationID
// FIELD TYPE: int
// -------------------------------------------------------------------------------------------
	
	/** Value getter for ImageGroupElem.AnnotationID  */
	public int getAnnotationID() { return m_nAnnotationID; }
	/** Value setter for ImageGroupElem.AnnotationID  */
	public void setAnnotationID(int newVal) { m_nAnnotationID = newVal; m_bIsDirty = true; }
	
	/**
	 * setOriginalLocalID leaves the dirty flag unchanged. Changing only this field does not make
	 * isDirty return true.
	 */
	public int getOriginalLocalID() { return m_nOriginalLocalID; }
	public void setOriginalLocalID(int id) { m_nOriginalLocalID = id; }
	
	/**
	 * Returns the element ID. setPrimaryKey writes the same field without marking the record
	 * dirty, unlike setElementID.
	 */
	public int getPrimaryKey() { return m_nElementID; }

	/**
	 * Sets new primary key. This does not set the dirty or change state flags.
	 * @param id is the primary key to set.
	 */
	public void setPrimaryKey(int id) { m_nElementID = id; }
}
