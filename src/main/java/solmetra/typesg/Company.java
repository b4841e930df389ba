package solmetra.typesg;

import java.io.Serializable;

/**
 * Record for one company with four name lines. It uses the same dirty-flag pattern as Clinic and,
 * like Clinic, does not extend SyncObject.
 */
public class Company  implements Serializable {
	/**
	 * Every setter sets it, and only setClean clears it. The copy constructor does not copy it.
	 */
	private boolean		m_bIsDirty = false;

	protected	int 	m_nCompanyID ;
	protected	int 	m_nHistoryID ;
	/**
	 * Status starts at 1. Other ints start at 0 and all six Strings at null.
	 */
	protected	int 	m_nStatus = 1;
	protected	int 	m_nUpdatedBy ;
	protected	int 	m_nUpdatedDate ;
	protected	int 	m_nUpdatedTime ;
	protected	String	m_strName1;
	protected	String	m_strName2;
	protected	String	m_strName3;
	protected	String	m_strName4;
	protected	String	m_strExternalID;
	protected	String	m_strSystemID;

	/**
	 * Each name line holds at most 50 characters. The setters enforce neither these limits nor the
	 * ID limits below.
	 */
	public static final short LEN_Name1 = 50;	// String
	public static final short LEN_Name2 = 50;	// String
	public static final short LEN_Name3 = 50;	// String
	public static final short LEN_Name4 = 50;	// String
	public static final short LEN_ExternalID = 64;	// String
	public static final short LEN_SystemID = 32;	// String

	/**
	 * Positions 0 to 11. External and system IDs come last here (10 and 11), while in Assignment
	 * and Clinic they are 2 and 3. Code that reads by index must use this class's constants.
	 */
	public static final short IDX_CompanyID = 0 ;
	public static final short IDX_HistoryID = 1 ;
	public static final short IDX_Status = 2 ;
	public static final short IDX_UpdatedBy = 3 ;
	public static final short IDX_UpdatedDate = 4 ;
	public static final short IDX_UpdatedTime = 5 ;
	public static final short IDX_Name1 = 6 ;
	public static final short IDX_Name2 = 7 ;
	public static final short IDX_Name3 = 8 ;
	public static final short IDX_Name4 = 9 ;
	public static final short IDX_ExternalID = 10 ;
	public static final short IDX_SystemID = 11 ;

	/**
	 * Count of IDX_ constants, one past the last index 11.
	 */
	public static final short NUM_FIELDS = 12 ;


	public Company() {
	}


	// ****************************************************
	// Method: Company
	// ****************************************************
	/**
	 * Creates a new object of class Company
	 */
	public Company (
			Company rObject	// rObject (Company)
	) {
		// Copies all twelve fields, and null Strings stay null. The copy starts clean. A null
		// rObject throws NullPointerException.
		this.m_nCompanyID = rObject.m_nCompanyID ;
		this.m_nHistoryID = rObject.m_nHistoryID ;
		this.m_nStatus = rObject.m_nStatus ;
		this.m_nUpdatedBy = rObject.m_nUpdatedBy ;
		this.m_nUpdatedDate = rObject.m_nUpdatedDate ;
		this.m_nUpdatedTime = rObject.m_nUpdatedTime ;
		if (rObject.m_strName1 != null) this.m_strName1 = new String(rObject.m_strName1);
		if (rObject.m_strName2 != null) this.m_strName2 = new String(rObject.m_strName2);
		if (rObject.m_strName3 != null) this.m_strName3 = new String(rObject.m_strName3);
		if (rObject.m_strName4 != null) this.m_strName4 = new String(rObject.m_strName4);
		if (rObject.m_strExternalID != null) this.m_strExternalID = new String(rObject.m_strExternalID);
		if (rObject.m_strSystemID != null) this.m_strSystemID = new String(rObject.m_strSystemID);
	}

	/**
	 * Compares every field except the dirty flag, name lines included. Throws NullPointerException
	 * when i is null.
	 */
	public boolean isEqual(Company i) {
		if (i.m_nCompanyID != m_nCompanyID) return false ;
		if (i.m_nHistoryID != m_nHistoryID) return false ;
		if (i.m_nStatus != m_nStatus) return false ;
		if (i.m_nUpdatedBy != m_nUpdatedBy) return false ;
		if (i.m_nUpdatedDate != m_nUpdatedDate) return false ;
		if (i.m_nUpdatedTime != m_nUpdatedTime) return false ;
		// For each String, null on exactly one side is unequal, and both null is equal. Otherwise
		// equals decides, so comparison is case-sensitive.
		if ((i.m_strName1 != null && this.m_strName1 == null) || (i.m_strName1 == null && this.m_strName1 != null)) return false; // one, but not both, are null
		if ((i.m_strName1 != null) && (!i.m_strName1.equals(this.m_strName1))) return false;
		if ((i.m_strName2 != null && this.m_strName2 == null) || (i.m_strName2 == null && this.m_strName2 != null)) return false; // one, but not both, are null
		if ((i.m_strName2 != null) && (!i.m_strName2.equals(this.m_strName2))) return false;
		if ((i.m_strName3 != null && this.m_strName3 == null) || (i.m_strName3 == null && this.m_strName3 != null)) return false; // one, but not both, are null
		if ((i.m_strName3 != null) && (!i.m_strName3.equals(this.m_strName3))) return false;
		if ((i.m_strName4 != null && this.m_strName4 == null) || (i.m_strName4 == null && this.m_strName4 != null)) return false; // one, but not both, are null
		if ((i.m_strName4 != null) && (!i.m_strName4.equals(this.m_strName4))) return false;
		if ((i.m_strExternalID != null && this.m_strExternalID == null) || (i.m_strExternalID == null && this.m_strExternalID != null)) return false; // one, but not both, are null
		if ((i.m_strExternalID != null) && (!i.m_strExternalID.equals(this.m_strExternalID))) return false;
		if ((i.m_strSystemID != null && this.m_strSystemID == null) || (i.m_strSystemID == null && this.m_strSystemID != null)) return false; // one, but not both, are null
		if ((i.m_strSystemID != null) && (!i.m_strSystemID.equals(this.m_strSystemID))) return false;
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
	 * Company ID
	 * ===================
	 */
		
	/**
	* Returns the ID value 
	* @return <I>int</I> value
	*/
	public int getCompanyID() {
		return m_nCompanyID;
	}

	/**
	* Assigns an int value to the object	* @param <I>int</I> value
	*/
	public void setCompanyID(int value) {
		this.m_nCompanyID = value;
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
	 * Name 1
	 * ===================
	 */
		
	/**
	* Returns the String data value 
	 * @return String with data
	*/
	public String getName1() {
		return m_strName1;
	}


	/**
	* Assigns a String value to this object	* @param <I>String</I> value
	*/
	public void setName1(String value) {
		// Null is accepted, and the length is not checked against LEN_Name1. The same holds for
		// the other three name setters.
		this.m_strName1 = value ;
		m_bIsDirty = true ;
	}
	


	/* ===================
	 * Name 2
	 * ===================
	 */
		
	/**
	* Returns the String data value 
	 * @return String with data
	*/
	public String getName2() {
		return m_strName2;
	}


	/**
	* Assigns a String value to this object	* @param <I>String</I> value
	*/
	public void setName2(String value) {
		this.m_strName2 = value ;
		m_bIsDirty = true ;
	}
	


	/* ===================
	 * Name 3
	 * ===================
	 */
		
	/**
	* Returns the String data value 
	 * @return String with data
	*/
	public String getName3() {
		return m_strName3;
	}


	/**
	* Assigns a String value to this object	* @param <I>String</I> value
	*/
	public void setName3(String value) {
		this.m_strName3 = value ;
		m_bIsDirty = true ;
	}
	


	/* ===================
	 * Name 4
	 * ===================
	 */
		
	/**
	* Returns the String data value 
	 * @return String with data
	*/
	public String getName4() {
		return m_strName4;
	}


	/**
	* Assigns a String value to this object	* @param <I>String</I> value
	*/
	public void setName4(String value) {
		this.m_strName4 = value ;
		m_bIsDirty = true ;
	}
	


	/* ===================
	 * External ID
	 * ===================
	 */
		
	/**
	* Returns an external ID value 
	* @return <I>String</I> value
	*/
	public String getExternalID() {
		return m_strExternalID;
	}

	/**
	* Assigns an external ID value	* @param <I>String</I> value
	*/
	public void setExternalID(String value) {
		// Stores the reference as given, with no check against LEN_ExternalID.
		this.m_strExternalID = value ;
		m_bIsDirty = true ;
	}
	


	/* ===================
	 * System ID
	 * ===================
	 */
		
	/**
	* Returns a system ID value 
	* @return <I>String</I> value
	*/
	public String getSystemID() {
		return m_strSystemID;
	}

	/**
	* Assigns a system ID value to the object	* @param <I>String</I> value
	*/
	public void setSystemID(String value) {
		this.m_strSystemID = value ;
		m_bIsDirty = true ;
	}
	


}
