package solmetra.typesg;

import java.io.Serializable;

/**
 * Record for one clinic, with the same dirty-flag pattern as Assignment. It does not extend
 * SyncObject, so it has no content-only comparison and no change IDs.
 */
public class Clinic  implements Serializable {
	/**
	 * Every setter sets it, and only setClean clears it. The copy constructor does not copy it.
	 */
	private boolean		m_bIsDirty = false;

	protected	int 	m_nClinicID ;
	protected	int 	m_nHistoryID ;
	protected	String	m_strExternalID;
	protected	String	m_strSystemID;
	/**
	 * Status starts at 1. Other ints start at 0 and Strings at null.
	 */
	protected	int 	m_nStatus = 1;
	protected	int 	m_nUpdatedBy ;
	protected	int 	m_nUpdatedDate ;
	protected	int 	m_nUpdatedTime ;
	protected	String	m_strClinicName;
	
	/**
	 * Maximum String lengths. The setters do not enforce them.
	 */
	public static final short LEN_ExternalID = 64;	// String
	public static final short LEN_SystemID = 32;	// String
	public static final short LEN_ClinicName = 100;	// String

	/**
	 * Positions 0 to 8, in declaration order. Indexes are per class: status is 4 here but 6 in
	 * Assignment, so one type's constants must not be used for another.
	 */
	public static final short IDX_ClinicID = 0 ;
	public static final short IDX_HistoryID = 1 ;
	public static final short IDX_ExternalID = 2 ;
	public static final short IDX_SystemID = 3 ;
	public static final short IDX_Status = 4 ;
	public static final short IDX_UpdatedBy = 5 ;
	public static final short IDX_UpdatedDate = 6 ;
	public static final short IDX_UpdatedTime = 7 ;
	public static final short IDX_ClinicName = 8 ;

	/**
	 * Count of IDX_ constants, one past the last index 8.
	 */
	public static final short NUM_FIELDS = 9 ;

	public Clinic() {
	}


	// ****************************************************
	// Method: Clinic
	// ****************************************************
	/**
	 * Creates a new object of class Clinic
	 */
	public Clinic (
			Clinic rObject	// rObject (Clinic)
	) {
		// Copies all nine fields, and null Strings stay null. The copy starts clean. A null
		// rObject throws NullPointerException.
		this.m_nClinicID = rObject.m_nClinicID ;
		this.m_nHistoryID = rObject.m_nHistoryID ;
		if (rObject.m_strExternalID != null) this.m_strExternalID = new String(rObject.m_strExternalID);
		if (rObject.m_strSystemID != null) this.m_strSystemID = new String(rObject.m_strSystemID);
		this.m_nStatus = rObject.m_nStatus ;
		this.m_nUpdatedBy = rObject.m_nUpdatedBy ;
		this.m_nUpdatedDate = rObject.m_nUpdatedDate ;
		this.m_nUpdatedTime = rObject.m_nUpdatedTime ;
		if (rObject.m_strClinicName != null) this.m_strClinicName = new String(rObject.m_strClinicName);
	}

	/**
	 * Compares every field except the dirty flag. Throws NullPointerException when i is null.
	 */
	public boolean isEqual(Clinic i) {
		if (i.m_nClinicID != m_nClinicID) return false ;
		if (i.m_nHistoryID != m_nHistoryID) return false ;
		// Null on exactly one side is unequal, and both null is equal. Otherwise equals decides.
		if ((i.m_strExternalID != null && this.m_strExternalID == null) || (i.m_strExternalID == null && this.m_strExternalID != null)) return false; // one, but not both, are null
		if ((i.m_strExternalID != null) && (!i.m_strExternalID.equals(this.m_strExternalID))) return false;
		if ((i.m_strSystemID != null && this.m_strSystemID == null) || (i.m_strSystemID == null && this.m_strSystemID != null)) return false; // one, but not both, are null
		if ((i.m_strSystemID != null) && (!i.m_strSystemID.equals(this.m_strSystemID))) return false;
		if (i.m_nStatus != m_nStatus) return false ;
		if (i.m_nUpdatedBy != m_nUpdatedBy) return false ;
		if (i.m_nUpdatedDate != m_nUpdatedDate) return false ;
		if (i.m_nUpdatedTime != m_nUpdatedTime) return false ;
		if ((i.m_strClinicName != null && this.m_strClinicName == null) || (i.m_strClinicName == null && this.m_strClinicName != null)) return false; // one, but not both, are null
		if ((i.m_strClinicName != null) && (!i.m_strClinicName.equals(this.m_strClinicName))) return false;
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
	public void setClean() {
		m_bIsDirty = false;
	}

	/* ===================
	 * Clinic ID
	 * ===================
	 */
		
	/**
	* Returns a clinic ID 
	* @return <I>int</I> value
	*/
	public int getClinicID() {
		return m_nClinicID;
	}

	/**
	* Assigns a clinic ID value 	* @param <I>int</I> value
	*/
	public void setClinicID(int value) {
		this.m_nClinicID = value;
		// Marks the object dirty even if the value is unchanged.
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
	public int getHistoryID() {
		return m_nHistoryID;
	}

	/**
	* Assigns a history ID value to the object	* @param <I>int</I> value
	*/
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
	 * Status
	 * ===================
	 */
		
	/**
	* Returns a status value 
	* @return <I>int</I> value
	*/
	public int getStatus() {
		return m_nStatus;
	}

	/**
	* Assigns a status value to the object	* @param <I>int</I> value
	*/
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
	 * Clinic Name
	 * ===================
	 */
		
	/**
	* Returns the String data value 
	 * @return String with data
	*/
	public String getClinicName() {
		return m_strClinicName;
	}


	/**
	* Assigns a String value to this object	* @param <I>String</I> value
	*/
	public void setClinicName(String value) {
		// Null is accepted, and the length is not checked against LEN_ClinicName.
		this.m_strClinicName = value ;
		m_bIsDirty = true ;
	}
	

}
