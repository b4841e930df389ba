package solmetra.typesg;

import java.io.Serializable;

import ralradex.types.SyncObject;

/**
 * Record for one assignment that takes part in sync through SyncObject. Every public setter raises
 * the dirty flag except setOriginalLocalID and setPrimaryKey. Only setClean lowers it.
 */
public class Assignment extends SyncObject implements Serializable {
	/**
	 * Starts false, and the copy constructor does not copy it, so a new or copied object is clean
	 * until a setter runs. Neither isEqual nor isContentEqual looks at it.
	 */
	private boolean		m_bIsDirty = false;

	protected	int 	m_nAssignmentID ;
	protected	int 	m_nHistoryID ;
	protected	String	m_strExternalID;
	protected	String	m_strSystemID;
	protected	int 	m_nPatientID ;
	protected	int 	m_nProviderID ;
	/**
	 * A new object starts with status 1, not 0. Every other int starts at 0 and every String at
	 * null.
	 */
	protected	int 	m_nStatus = 1;
	protected	int 	m_nUpdatedBy ;
	protected	int 	m_nUpdatedDate ;
	protected	int 	m_nUpdatedTime ;
	protected	int 	m_nStartDate ;
	protected	int 	m_nEndDate ;
	protected	int 	m_nAssignmentType ;
	protected	int 	m_nIsPrimary ;
	protected	String	m_strComments;
	protected	int 	m_nLocalChangeID ;
	protected	int 	m_nMasterChangeID ;
	protected	int 	m_nOriginalLocalID ;

	/**
	 * Maximum lengths for the String fields. The setters here store any length, so callers must
	 * keep values within these limits.
	 */
	public static final short LEN_ExternalID = 64;	// String
	public static final short LEN_SystemID = 32;	// String
	public static final short LEN_Comments = 2000;	// String

	/**
	 * Field positions 0 to 17, in declaration order. Adding or removing a field means updating
	 * these, NUM_FIELDS, the copy constructor and isEqual together.
	 */
	public static final short IDX_AssignmentID = 0 ;
	public static final short IDX_HistoryID = 1 ;
	public static final short IDX_ExternalID = 2 ;
	public static final short IDX_SystemID = 3 ;
	public static final short IDX_PatientID = 4 ;
	public static final short IDX_ProviderID = 5 ;
	public static final short IDX_Status = 6 ;
	public static final short IDX_UpdatedBy = 7 ;
	public static final short IDX_UpdatedDate = 8 ;
	public static final short IDX_UpdatedTime = 9 ;
	public static final short IDX_StartDate = 10 ;
	public static final short IDX_EndDate = 11 ;
	public static final short IDX_AssignmentType = 12 ;
	public static final short IDX_IsPrimary = 13 ;
	public static final short IDX_Comments = 14 ;
	public static final short IDX_LocalChangeID = 15 ;
	public static final short IDX_MasterChangeID = 16 ;
	public static final short IDX_OriginalLocalID = 17 ;

	/**
	 * Must equal the count of IDX_ constants: 18, one past the last index 17.
	 */
	public static final short NUM_FIELDS = 18 ;


	/**
	 * Leaves status at 1 and the object clean.
	 */
	public Assignment () {
	}


	// ****************************************************
	// Method: Assignment
	// ****************************************************
	/**
	 * Creates a new object of class Assignment
	 */
	public Assignment (
			Assignment rObject	// rObject (Assignment)
	) {
		// Copies all 18 fields, and a null String stays null. The dirty flag is not copied, so the
		// copy is clean even when rObject is dirty. A null rObject throws NullPointerException.
		this.m_nAssignmentID = rObject.m_nAssignmentID ;
		this.m_nHistoryID = rObject.m_nHistoryID ;
		if (rObject.m_strExternalID != null) this.m_strExternalID = new String(rObject.m_strExternalID);
		if (rObject.m_strSystemID != null) this.m_strSystemID = new String(rObject.m_strSystemID);
		this.m_nPatientID = rObject.m_nPatientID ;
		this.m_nProviderID = rObject.m_nProviderID ;
		this.m_nStatus = rObject.m_nStatus ;
		this.m_nUpdatedBy = rObject.m_nUpdatedBy ;
		this.m_nUpdatedDate = rObject.m_nUpdatedDate ;
		this.m_nUpdatedTime = rObject.m_nUpdatedTime ;
		this.m_nStartDate = rObject.m_nStartDate ;
		this.m_nEndDate = rObject.m_nEndDate ;
		this.m_nAssignmentType = rObject.m_nAssignmentType ;
		this.m_nIsPrimary = rObject.m_nIsPrimary ;
		if (rObject.m_strComments != null) this.m_strComments = new String(rObject.m_strComments);
		this.m_nLocalChangeID = rObject.m_nLocalChangeID ;
		this.m_nMasterChangeID = rObject.m_nMasterChangeID ;
		this.m_nOriginalLocalID = rObject.m_nOriginalLocalID ;
	}

	/**
	 * Compares only the editable content: external and system IDs, status, start and end dates,
	 * type, primary flag and comments. Assignment and history IDs, patient, provider, update
	 * stamps and change IDs are ignored. Two records that differ only in those fields count as
	 * equal here.
	 */
	@Override
	public boolean isContentEqual(SyncObject rObject) {
		// Also returns false for null, since instanceof is false for null.
		if (!(rObject instanceof Assignment)) {
			return false;
		}
		Assignment i = (Assignment) rObject;
		// Each String is checked in two steps. Null on exactly one side means unequal, both null
		// means equal, and otherwise equals decides.
		if ((i.m_strExternalID != null && this.m_strExternalID == null) || (i.m_strExternalID == null && this.m_strExternalID != null)) return false; // one, but not both, are null
		if ((i.m_strExternalID != null) && (!i.m_strExternalID.equals(this.m_strExternalID))) return false;
		if ((i.m_strSystemID != null && this.m_strSystemID == null) || (i.m_strSystemID == null && this.m_strSystemID != null)) return false; // one, but not both, are null
		if ((i.m_strSystemID != null) && (!i.m_strSystemID.equals(this.m_strSystemID))) return false;

		if (i.m_nStatus != m_nStatus) return false ;
		if (i.m_nStartDate != m_nStartDate) return false ;
		if (i.m_nEndDate != m_nEndDate) return false ;
		if (i.m_nAssignmentType != m_nAssignmentType) return false ;
		if (i.m_nIsPrimary != m_nIsPrimary) return false ;
		if ((i.m_strComments != null && this.m_strComments == null) || (i.m_strComments == null && this.m_strComments != null)) return false; // one, but not both, are null
		if ((i.m_strComments != null) && (!i.m_strComments.equals(this.m_strComments))) return false;
		return true;
	}
	
	/**
	 * Compares all 18 fields, including IDs and update stamps, but not the dirty flag. Throws
	 * NullPointerException when i is null.
	 */
	public boolean isEqual(Assignment i) {
		if (i.m_nAssignmentID != m_nAssignmentID) return false ;
		if (i.m_nHistoryID != m_nHistoryID) return false ;
		if ((i.m_strExternalID != null && this.m_strExternalID == null) || (i.m_strExternalID == null && this.m_strExternalID != null)) return false; // one, but not both, are null
		if ((i.m_strExternalID != null) && (!i.m_strExternalID.equals(this.m_strExternalID))) return false;
		if ((i.m_strSystemID != null && this.m_strSystemID == null) || (i.m_strSystemID == null && this.m_strSystemID != null)) return false; // one, but not both, are null
		if ((i.m_strSystemID != null) && (!i.m_strSystemID.equals(this.m_strSystemID))) return false;
		if (i.m_nPatientID != m_nPatientID) return false ;
		if (i.m_nProviderID != m_nProviderID) return false ;
		if (i.m_nStatus != m_nStatus) return false ;
		if (i.m_nUpdatedBy != m_nUpdatedBy) return false ;
		if (i.m_nUpdatedDate != m_nUpdatedDate) return false ;
		if (i.m_nUpdatedTime != m_nUpdatedTime) return false ;
		if (i.m_nStartDate != m_nStartDate) return false ;
		if (i.m_nEndDate != m_nEndDate) return false ;
		if (i.m_nAssignmentType != m_nAssignmentType) return false ;
		if (i.m_nIsPrimary != m_nIsPrimary) return false ;
		if ((i.m_strComments != null && this.m_strComments == null) || (i.m_strComments == null && this.m_strComments != null)) return false; // one, but not both, are null
		if ((i.m_strComments != null) && (!i.m_strComments.equals(this.m_strComments))) return false;
		if (i.m_nLocalChangeID != m_nLocalChangeID) return false ;
		if (i.m_nMasterChangeID != m_nMasterChangeID) return false ;
		if (i.m_nOriginalLocalID != m_nOriginalLocalID) return false ;
		return true;
	}
	
	/* -------------------
	 * isDirty
	 * -------------------
	 *
	 */
	/**
	 * Returns <I>true</I> if this object is dirty, <I>false</I> if it is not dirty.
	 */
	@Override
	public boolean isDirty() {
		return m_bIsDirty;
	}

	/* -------------------
	 * setClean
	 * -------------------
	 *
	 */
	/**
	 * Sets the state of this object to be not dirty.
	 */
	@Override
	public void setClean() {
		m_bIsDirty = false;
	}


	/* ===================
	 * Assignment ID
	 * ===================
	 */
		
	/**
	* Returns the ID value 
	* @return <I>int</I> value
	*/
	public int getAssignmentID() {
		return m_nAssignmentID;
	}

	/**
	* Assigns an int value to the object	* @param <I>int</I> value
	*/
	public void setAssignmentID(int value) {
		this.m_nAssignmentID = value;
		// Marks the object dirty even when value equals the current one.
		m_bIsDirty = true ;
	}
	


	/* ===================
	 * History ID
	 * ===================
	 */
		
	/**
	* Returns a history ID value 
	* @return <I>int</I> value
	*/
	@Override
	public int getHistoryID() {
		return m_nHistoryID;
	}

	/**
	* Assigns a history ID value to the object	* @param <I>int</I> value
	*/
	@Override
	public void setHistoryID(int value) {
		this.m_nHistoryID = value;
		m_bIsDirty = true ;
	}
	


	/* ===================
	 * External ID
	 * ===================
	 */
		
	/**
	* Returns the String data value 
	 * @return String with data
	*/
	public String getExternalID() {
		return m_strExternalID;
	}


	/**
	* Assigns a String value to this object	* @param <I>String</I> value
	*/
	public void setExternalID(String value) {
		// Stores the reference as given. Null is allowed, and the length is not checked against
		// LEN_ExternalID.
		this.m_strExternalID = value ;
		m_bIsDirty = true ;
	}
	


	/* ===================
	 * System ID
	 * ===================
	 */
		
	/**
	* Returns the String data value 
	 * @return String with data
	*/
	public String getSystemID() {
		return m_strSystemID;
	}


	/**
	* Assigns a String value to this object	* @param <I>String</I> value
	*/
	public void setSystemID(String value) {
		this.m_strSystemID = value ;
		m_bIsDirty = true ;
	}
	


	/* ===================
	 * Patient ID
	 * ===================
	 */
		
	/**
	* Returns the Patient ID value 
	* @return <I>int</I> value
	*/
	public int getPatientID() {
		return m_nPatientID;
	}

	/**
	* Assigns the Patient ID value to the object	* @param <I>int</I> value
	*/
	public void setPatientID(int value) {
		this.m_nPatientID = value;
		m_bIsDirty = true ;
	}
	


	/* ===================
	 * Provider ID
	 * ===================
	 */
		
	/**
	* Returns the Provider ID value 
	* @return <I>int</I> value
	*/
	public int getProviderID() {
		return m_nProviderID;
	}

	/**
	* Assigns the Provider ID value to the object	* @param <I>int</I> value
	*/
	public void setProviderID(int value) {
		this.m_nProviderID = value;
		m_bIsDirty = true ;
	}
	


	/* ===================
	 * Status
	 * ===================
	 */
		
	/**
	* Returns a status value 
	* @return <I>int</I> value
	*/
	@Override
	public int getStatus() {
		return m_nStatus;
	}

	/**
	* Assigns a status value to the object	* @param <I>int</I> value
	*/
	@Override
	public void setStatus(int value) {
		this.m_nStatus = value;
		m_bIsDirty = true ;
	}
	


	/* ===================
	 * Updated By
	 * ===================
	 */
		
	/**
	* Returns the Updated By value 
	* @return <I>int</I> value
	*/
	public int getUpdatedBy() {
		return m_nUpdatedBy;
	}

	/**
	* Assigns the Updated By value to the object	* @param <I>int</I> value
	*/
	public void setUpdatedBy(int value) {
		this.m_nUpdatedBy = value;
		m_bIsDirty = true ;
	}
	


	/* ===================
	 * Updated Date
	 * ===================
	 */
		
	/**
	* Returns the Updated Date value 
	* @return <I>int</I> value
	*/
	public int getUpdatedDate() {
		return m_nUpdatedDate;
	}

	/**
	* Assigns the Updated Date value to the object	* @param <I>int</I> value
	*/
	public void setUpdatedDate(int value) {
		this.m_nUpdatedDate = value;
		m_bIsDirty = true ;
	}
	


	/* ===================
	 * Updated Time
	 * ===================
	 */
		
	/**
	* Returns the Updated Time value 
	* @return <I>int</I> value
	*/
	public int getUpdatedTime() {
		return m_nUpdatedTime;
	}

	/**
	* Assigns the Updated Time value to the object	* @param <I>int</I> value
	*/
	public void setUpdatedTime(int value) {
		this.m_nUpdatedTime = value;
		m_bIsDirty = true ;
	}
	


	/* ===================
	 * Start Date
	 * ===================
	 */
		
	/**
	* Returns the Start Date value 
	* @return <I>int</I> value
	*/
	public int getStartDate() {
		return m_nStartDate;
	}

	/**
	* Assigns the Start Date value to the object	* @param <I>int</I> value
	*/
	public void setStartDate(int value) {
		this.m_nStartDate = value;
		m_bIsDirty = true ;
	}
	


	/* ===================
	 * End Date
	 * ===================
	 */
		
	/**
	* Returns the End Date value 
	* @return <I>int</I> value
	*/
	public int getEndDate() {
		return m_nEndDate;
	}

	/**
	* Assigns the End Date value to the object	* @param <I>int</I> value
	*/
	public void setEndDate(int value) {
		this.m_nEndDate = value;
		m_bIsDirty = true ;
	}
	


	/* ===================
	 * Assignment Type
	 * ===================
	 */
		
	/**
	* Returns the assignment type value 
	* @return <I>int</I> value
	*/
	public int getAssignmentType() {
		return m_nAssignmentType;
	}

	/**
	* Assigns the assignment type value to the object	* @param <I>int</I> value
	*/
	public void setAssignmentType(int value) {
		this.m_nAssignmentType = value;
		m_bIsDirty = true ;
	}
	


	/* ===================
	 * Is Primary
	 * ===================
	 */
		
	/**
	* Returns the Is Primary value 
	* @return <I>int</I> value
	*/
	public int getIsPrimary() {
		return m_nIsPrimary;
	}

	/**
	* Assigns the Is Primary value to the object	* @param <I>int</I> value
	*/
	public void setIsPrimary(int value) {
		this.m_nIsPrimary = value;
		m_bIsDirty = true ;
	}
	


	/* ===================
	 * Comments
	 * ===================
	 */
		
	/**
	* Returns the String data value 
	 * @return String with data
	*/
	public String getComments() {
		return m_strComments;
	}


	/**
	* Assigns a String value to this object	* @param <I>String</I> value
	*/
	public void setComments(String value) {
		this.m_strComments = value ;
		m_bIsDirty = true ;
	}
	


	/* ===================
	 * LocalChangeID
	 * ===================
	 */
		
	/**
	* Returns the local ID value 
	* @return <I>int</I> value
	*/
	@Override
	public int getLocalChangeID() {
		return m_nLocalChangeID;
	}

	/**
	* Assigns a local ID value to the object	* @param <I>int</I> value
	*/
	@Override
	public void setLocalChangeID(int value) {
		this.m_nLocalChangeID = value;
		m_bIsDirty = true ;
	}
	


	/* ===================
	 * MasterChangeID
	 * ===================
	 */
		
	/**
	* Returns the master ID value 
	* @return <I>int</I> value
	*/
	@Override
	public int getMasterChangeID() {
		return m_nMasterChangeID;
	}

	/**
	* Assigns a master ID value	* @param <I>int</I> value
	*/
	@Override
	public void setMasterChangeID(int value) {
		this.m_nMasterChangeID = value;
		m_bIsDirty = true ;
	}
	


	/* ===================
	 * Original Local ID
	 * ===================
	 */
		
	/**
	* Returns the original local ID value 
	* @return <I>int</I> value
	*/
	@Override
	public int getOriginalLocalID() {
		return m_nOriginalLocalID;
	}

	/**
	* Assigns a original local ID value to the object without marking it dirty	* @param <I>int</I> value
	*/
	@Override
	public void setOriginalLocalID(int value) {
		this.m_nOriginalLocalID = value;
	}
	
	/**
	 * The primary key is the assignment ID, so getAssignmentID returns the same value.
	 */
	@Override
	public int getPrimaryKey() {
		return m_nAssignmentID;
	}

	@Override
	public void setPrimaryKey(int nNewNumber) {
		// Unlike setAssignmentID, this does not mark the object dirty.
		this.m_nAssignmentID = nNewNumber;		
	}


}
