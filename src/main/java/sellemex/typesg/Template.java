/*
 * Holds one template record (identifiers, status, update stamps, layout type, description and
 * change counters) as a SyncObject. Most setters store the value and raise a private dirty flag,
 * which only setClean lowers. isContentEqual compares just the content fields, while isEqual
 * compares every stored field. getPrimaryKey and setPrimaryKey read and write the template ID, so
 * callers that work through SyncObject reach the same field as getTemplateID and setTemplateID.
 */
package sellemex.typesg;

import java.io.Serializable;

import ralradex.types.SyncObject;

public class Template extends SyncObject implements Serializable {
	
	/**
	 * Set to true by every setter except setOriginalLocalID and setPrimaryKey. The copy
	 * constructor does not copy it, so a new copy always starts clean.
	 */
	private boolean m_bIsDirty = false;
	
	protected int m_nTemplateID;
	protected int m_nHistoryID;
	/**
	 * New objects start with status 1. The copy constructor overwrites it with the source's value.
	 */
	protected int m_nStatus = 1;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nLayoutType;
	protected String m_strDescription;
	protected int m_nLocalChangeID;
	protected int m_nMasterChangeID;
	protected int m_nOriginalLocalID;
		
	/**
	 * Nothing in this class checks the description against this length; setDescription stores the
	 * string as given.
	 */
	public static final short LEN_Description = 64;
	
	/**
	 * The indexes number the fields 0 to 10 in declaration order, so NUM_FIELDS (11) equals the
	 * number of stored fields.
	 */
	public static final short IDX_TemplateID = 0;   
	public static final short IDX_HistoryID = 1;   
	public static final short IDX_Status = 2; 
	public static final short IDX_UpdatedBy = 3; 
	public static final short IDX_UpdatedDate = 4; 
	public static final short IDX_UpdatedTime = 5; 
	public static final short IDX_LayoutType = 6; 
	public static final short IDX_Description = 7; 
	public static final short IDX_LocalChangeID = 8; 
	public static final short IDX_MasterChangeID = 9; 
	public static final short IDX_OriginalLocalID = 10; 
	public static final short NUM_FIELDS = 11;

	/** empty constructor */
	public Template() { }
	
	/** copy constructor, does deep copy */
	public Template(Template Other) {
		this.m_nTemplateID = Other.m_nTemplateID;
		this.m_nHistoryID = Other.m_nHistoryID;
		this.m_nStatus = Other.m_nStatus;
		this.m_nUpdatedBy = Other.m_nUpdatedBy;
		this.m_nUpdatedDate = Other.m_nUpdatedDate;
		this.m_nUpdatedTime = Other.m_nUpdatedTime;
		this.m_nLayoutType = Other.m_nLayoutType;
		// A null description stays null in the copy; otherwise the copy gets a new String with the
		// same characters.
		if (Other.m_strDescription != null)
			m_strDescription = new String(Other.m_strDescription);
		m_nLocalChangeID = Other.m_nLocalChangeID;
		m_nMasterChangeID = Other.m_nMasterChangeID;
		m_nOriginalLocalID = Other.m_nOriginalLocalID;
	}
	
	/**
	 * Status, layout type and description are the only fields compared. For example, two templates
	 * with IDs 3 and 7 and the same description still count as equal.
	 */
	@Override
	public boolean isContentEqual(SyncObject otherObj) {
		// instanceof is false for null, so a null argument returns false rather than throwing.
		if (!(otherObj instanceof Template)) 
			return false;

		Template other = (Template)otherObj;
		if (other.m_nStatus != m_nStatus)
			return false;
		if (other.m_nLayoutType != m_nLayoutType)
			return false;
		// Returns false when exactly one description is null. After this check both are null or
		// both are non-null, so two null descriptions fall through and count as equal.
		if (other.m_strDescription == null && m_strDescription != null ||
			other.m_strDescription != null && m_strDescription == null)
			return false;
		if (other.m_strDescription != null && !other.m_strDescription.equals(m_strDescription))
			return false;
		return true;			
	}
	
	/** checks if all members of supplied object are exactly the same as those of this object */
	public boolean isEqual(Template other) {
		// Dereferences other at once, so a null argument throws NullPointerException. The dirty
		// flag is the only field left out of the comparison.
		if (other.m_nTemplateID != m_nTemplateID)
			return false;
		if (other.m_nHistoryID != m_nHistoryID)
			return false;
		if (other.m_nStatus != m_nStatus)
			return false;
		if (other.m_nUpdatedBy != m_nUpdatedBy)
			return false;
		if (other.m_nUpdatedDate != m_nUpdatedDate)
			return false;
		if (other.m_nUpdatedTime != m_nUpdatedTime)
			return false;
		if (other.m_nLayoutType != m_nLayoutType)
			return false;
		if (other.m_strDescription == null && m_strDescription != null ||
			other.m_strDescription != null && m_strDescription == null)
			return false;
		if (other.m_strDescription != null && !other.m_strDescription.equals(m_strDescription))
			return false;
		if (other.m_nLocalChangeID != m_nLocalChangeID)
			return false;
		if (other.m_nMasterChangeID != m_nMasterChangeID)
			return false;
		if (other.m_nOriginalLocalID != m_nOriginalLocalID)
			return false;
		return true;			
	}

	/**
	 * @return the isDirty
	 */
	@Override
	public boolean isDirty() {
		return m_bIsDirty;
	}

	/**
	 * sets the flag for dirty objects to "not dirty"
	 */
	@Override
	public void setClean() {
		// Only here is the flag lowered; a later setter call raises it again.
		m_bIsDirty = false;
	}

	/**
	 * @return the nTemplateID
	 */
	public int getTemplateID() {
		return m_nTemplateID;
	}

	/**
	 * @param nTemplateID the nTemplateID to set
	 */
	public void setTemplateID(int nTemplateID) {
		this.m_nTemplateID = nTemplateID;
		// The flag is raised even when the new value equals the old one.
		m_bIsDirty = true;
	}
	
	/**
	 * @return the nHistoryID
	 */
	@Override
	public int getHistoryID() {
		return m_nHistoryID;
	}

	/**
	 * @param nHistoryID the nHistoryID to set
	 */
	@Override
	public void setHistoryID(int nHistoryID) {
		this.m_nHistoryID = nHistoryID;
		m_bIsDirty = true;
	}

	/**
	 * @return the nStatus
	 */
	@Override
	public int getStatus() {
		return m_nStatus;
	}

	/**
	 * @param nStatus the nStatus to set
	 */
	@Override
	public void setStatus(int nStatus) {
		this.m_nStatus = nStatus;
		m_bIsDirty = true;
	}

	/**
	 * @return the nUpdatedBy
	 */
	public int getUpdatedBy() {
		return m_nUpdatedBy;
	}

	/**
	 * @param nUpdatedBy the nUpdatedBy to set
	 */
	public void setUpdatedBy(int nUpdatedBy) {
		this.m_nUpdatedBy = nUpdatedBy;
		m_bIsDirty = true;
	}

	/**
	 * @return the nUpdatedDate
	 */
	public int getUpdatedDate() {
		return m_nUpdatedDate;
	}

	/**
	 * @param nUpdatedDate the nUpdatedDate to set
	 */
	public void setUpdatedDate(int nUpdatedDate) {
		this.m_nUpdatedDate = nUpdatedDate;
		m_bIsDirty = true;
	}

	/**
	 * @return the nUpdatedTime
	 */
	public int getUpdatedTime() {
		return m_nUpdatedTime;
	}

	/**
	 * @param nUpdatedTime the nUpdatedTime to set
	 */
	public void setUpdatedTime(int nUpdatedTime) {
		this.m_nUpdatedTime = nUpdatedTime;
		m_bIsDirty = true;
	}

	/**
	 * @return the nLayoutType
	 */
	public int getLayoutType() {
		return m_nLayoutType;
	}

	/**
	 * @param nLayoutType the nLayoutType to set
	 */
	public void setLayoutType(int nLayoutType) {
		this.m_nLayoutType = nLayoutType;
		m_bIsDirty = true;
	}

	/**
	 * @return the strDescription
	 */
	public String getDescription() {
		return m_strDescription;
	}

	/**
	 * @param strDescription the strDescription to set
	 */
	public void setDescription(String strDescription) {
		this.m_strDescription = strDescription;
		m_bIsDirty = true;
	}

	@Override
	public int getLocalChangeID() {
		return m_nLocalChangeID;
	}

	@Override
	public void setLocalChangeID(int nLocalChangeID) {
		this.m_nLocalChangeID = nLocalChangeID;
		m_bIsDirty = true;
	}

	@Override
	public int getMasterChangeID() {
		return m_nMasterChangeID;
	}

	@Override
	public void setMasterChangeID(int nMasterChangeID) {
		this.m_nMasterChangeID = nMasterChangeID;
		m_bIsDirty = true;
	}

	@Override
	public int getOriginalLocalID() {
		return m_nOriginalLocalID;
	}

	@Override
	public void setOriginalLocalID(int id) {
		// Unlike the other setters, this one leaves the dirty flag unchanged.
		m_nOriginalLocalID = id;
	}

	@Override
	public int getPrimaryKey() {
		return m_nTemplateID;
	}

	@Override
	public void setPrimaryKey(int id) {
		// Writes the same field as setTemplateID but, unlike it, does not mark the object dirty.
		m_nTemplateID = id;
	}

}
