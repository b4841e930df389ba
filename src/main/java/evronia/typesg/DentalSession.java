/*
 * Holds one session record as plain fields with getters and setters, plus a private dirty flag.
 * Most setters raise the flag and setClean lowers it, so callers can tell whether anything changed
 * since the last setClean. Two objects can be compared in two ways: isEqual checks every stored
 * field, while isContentEqual checks only a subset of them. The IDX constants number the fifteen
 * stored fields from 0 to 14, and NUM_FIELDS gives their count. A copy made with the copy
 * constructor starts clean, whatever the source's flag was.
 */
package evronia.typesg;

import java.io.Serializable;

import ralradex.types.SyncObject;

/**
 * Inherits from SyncObject; this class overrides its isContentEqual, isDirty and setClean, and its
 * history, status, change-ID and primary-key accessors.
 */
public class DentalSession extends SyncObject implements Serializable 
{
	/**
	 * Not one of the stored fields and has no IDX entry. It starts false, is set by the setters
	 * and is cleared only by setClean.
	 */
	private boolean m_bIsDirty = false;

	 /***** STORED FIELDS START ************************************************/
    /**
     * Object record 'ID.'
     */
    protected	int				m_nSessionID;
    /**
     * Session 'history.'
     */
    protected	int				m_nHistoryID;
    /**
     * Object record 'state.'
     */
    protected	int				m_nStatus = 1;
    /**
     * Object 'author.'
     */
    protected	int				m_nUpdatedBy;
    /**
     * Date of last object 'update.'
     */
    protected	int				m_nUpdatedDate;
    /**
     * Time of last object 'update.'
     */
    protected	int				m_nUpdatedTime;
    /**
     * Patient 'ID.'
     */
    protected	int				m_nPatientID;
    /**
     * Reason 'code.'
     */
    protected	int				m_nReasonForCall;
    /**
     * Clinic 'ID.'
     */
    protected	int				m_nClinicID;
    /**
     * Room 'ID.'
     */
    protected	int				m_nRoomID;
    /**
     * Chair unit 'ID.'
     */
    protected	int				m_nChairID;
    /**
     * Patient 'preferred language ID.'
     */
    protected	String			m_strLanguageID;
    /**
     * Local change 'ID.'
     */
    protected	int				m_nLocalChangeID;
    /**
     * Master change 'ID.'
     */
    protected	int				m_nMasterChangeID;
    /**
     * Original local change 'ID.' Setting it does not mark the object dirty.
     */
    protected	int				m_nOriginalLocalID;
    
	/**
	 * Length limit for the language ID; setLanguageID stores whatever string it is given without
	 * checking it against this value.
	 */
	public static final short LEN_LanguageID  = 2;
	
    /**
     * Positions follow the order of the stored field declarations above, from SessionID at 0 to
     * OriginalLocalID at 14; the dirty flag has no position.
     */
    public static final short IDX_SessionID = 0;
    public static final short IDX_HistoryID = 1;
    public static final short IDX_Status = 2;
    public static final short IDX_UpdatedBy = 3;
    public static final short IDX_UpdatedDate = 4;
    public static final short IDX_UpdatedTime = 5;
    public static final short IDX_PatientID = 6;
    public static final short IDX_ReasonForCall = 7;
    public static final short IDX_ClinicID = 8;
    public static final short IDX_RoomID = 9;
    public static final short IDX_ChairID = 10;
    public static final short IDX_LanguageID = 11;
    public static final short IDX_LocalChangeID = 12;
    public static final short IDX_MasterChangeID = 13;
    public static final short IDX_OriginalLocalID = 14;
    /**
     * Equals the highest index plus one, so it must be raised together with any new IDX constant.
     */
    public static final short NUM_FIELDS = 15;
	

    
	/**
	 * Default constructor.
	 */
	public DentalSession()
    {
		
    } 
	
	/**
	 * Copy constructor.
	 * @param other Source object whose data will be copied into the new object.
	 * */
	public DentalSession(DentalSession other)
	{
    	// Copies each stored field directly rather than through the setters, so the new object's
    	// dirty flag stays at its initial false. A null source throws NullPointerException here.
    	this.m_nSessionID = other.m_nSessionID;
    	
        this.m_nHistoryID = other.m_nHistoryID;
        
        this.m_nStatus = other.m_nStatus;
        
        this.m_nUpdatedBy = other.m_nUpdatedBy;
        
        this.m_nUpdatedDate = other.m_nUpdatedDate;
        
        this.m_nUpdatedTime = other.m_nUpdatedTime;
        
        this.m_nPatientID = other.m_nPatientID;
        
        this.m_nReasonForCall = other.m_nReasonForCall;
        
        this.m_nClinicID = other.m_nClinicID;
        
        this.m_nRoomID = other.m_nRoomID;
        
        this.m_nChairID = other.m_nChairID;
        
        // A null language ID stays null in the copy; otherwise a new String with the same
        // characters is made.
        if (other.m_strLanguageID != null)
    		this.m_strLanguageID = new String(other.m_strLanguageID);
        
        this.m_nLocalChangeID = other.m_nLocalChangeID;
        
        this.m_nMasterChangeID = other.m_nMasterChangeID;
        
        this.m_nOriginalLocalID = other.m_nOriginalLocalID;
        
	}

	//Compare only the content fields,
	//ignoring IDs and update stamps
	@Override
	public boolean isContentEqual(SyncObject obj) 
	{
		// Also returns false for a null argument, since instanceof is false for null.
		if(!(obj instanceof DentalSession))
			return false;
		
		DentalSession other = (DentalSession)obj;
		
		// Only Status, ReasonForCall, ClinicID, RoomID, ChairID and LanguageID are compared;
		// PatientID and the local, master and original change IDs take no part either.
		if(!(other.m_nStatus == this.m_nStatus))
			return false;		
		
        if(!(other.m_nReasonForCall == this.m_nReasonForCall))
			return false;
        
        if(!(other.m_nClinicID == this.m_nClinicID))
			return false;
        
        if(!(other.m_nRoomID == this.m_nRoomID))
			return false;
        
        if(!(other.m_nChairID == this.m_nChairID))
			return false;
        
        // Rejects when exactly one side is null. When both are null the language check passes and
        // the equals block below is skipped.
        if(other.m_strLanguageID == null && this.m_strLanguageID != null ||
			other.m_strLanguageID != null && this.m_strLanguageID == null)
			return false;
        
        // At this point a non-null other value implies a non-null value on this side, so equals
        // always compares two real strings.
        if(other.m_strLanguageID != null)
        {
        	if(!other.m_strLanguageID.equals(m_strLanguageID))
        		return false;
        }
        
        return true;
	}
	
	/**
	 * Are two objects equal?
	 * @param other object to compare to this object
	 * */
    public boolean isEqual(DentalSession other)
    {
    	// Compares all fifteen stored fields, identity and change stamps included, and stops at
    	// the first difference. The dirty flag is not compared, and a null argument throws
    	// NullPointerException.
    	if(!(other.m_nSessionID == this.m_nSessionID))
			return false;
        
        if(!(other.m_nHistoryID == this.m_nHistoryID))
			return false;
        
        if(!(other.m_nStatus == this.m_nStatus))
			return false;
        
        if(!(other.m_nUpdatedBy == this.m_nUpdatedBy))
			return false;
        
        if(!(other.m_nUpdatedDate == this.m_nUpdatedDate))
			return false;
        
        if(!(other.m_nUpdatedTime == this.m_nUpdatedTime))
			return false;
        
        if(!(other.m_nPatientID == this.m_nPatientID))
			return false;
        
        if(!(other.m_nReasonForCall == this.m_nReasonForCall))
			return false;
        
        if(!(other.m_nClinicID == this.m_nClinicID))
			return false;
        
        if(!(other.m_nRoomID == this.m_nRoomID))
			return false;
        
        if(!(other.m_nChairID == this.m_nChairID))
			return false;
        
        if(other.m_strLanguageID == null && this.m_strLanguageID != null ||
			other.m_strLanguageID != null && this.m_strLanguageID == null)
			return false;
        
        if(other.m_strLanguageID != null)
        {
        	if(!other.m_strLanguageID.equals(m_strLanguageID))
        		return false;
        }
        
        if(!(other.m_nLocalChangeID == this.m_nLocalChangeID))
			return false;
        
        if(!(other.m_nMasterChangeID == this.m_nMasterChangeID))
			return false;
        
        if(!(other.m_nOriginalLocalID == this.m_nOriginalLocalID))
			return false;
        
        return true;
    }
    
    /**
     * True after any setter other than setOriginalLocalID or setPrimaryKey has run since
     * construction or the last setClean.
     */
    @Override
    public boolean isDirty()
    {
    	return m_bIsDirty;
    }
    
    @Override
    public void setClean()
    {
    	m_bIsDirty = false;
    }

    public int getSessionID() {
		return m_nSessionID;
	}

	/**
	 * Writes the same field that setPrimaryKey writes, but also raises the dirty flag.
	 */
	public void setSessionID(int nSessionID) {
		m_nSessionID = nSessionID;
		m_bIsDirty = true;
	}

	@Override
	public int getHistoryID() {
		return m_nHistoryID;
	}

	@Override
	public void setHistoryID(int nHistoryID) {
		m_nHistoryID = nHistoryID;
		m_bIsDirty = true;
	}

	@Override
	public int getStatus() {
		return m_nStatus;
	}

	@Override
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

	public int getPatientID() {
		return m_nPatientID;
	}

	public void setPatientID(int nPatientID) {
		m_nPatientID = nPatientID;
		m_bIsDirty = true;
	}

	public int getReasonForCall() {
		return m_nReasonForCall;
	}

	public void setReasonForCall(int nReasonForCall) {
		m_nReasonForCall = nReasonForCall;
		m_bIsDirty = true;
	}

	public int getClinicID() {
		return m_nClinicID;
	}

	public void setClinicID(int nClinicID) {
		m_nClinicID = nClinicID;
		m_bIsDirty = true;
	}

	public int getRoomID() {
		return m_nRoomID;
	}

	public void setRoomID(int nRoomID) {
		m_nRoomID = nRoomID;
		m_bIsDirty = true;
	}

	public int getChairID() {
		return m_nChairID;
	}

	public void setChairID(int nChairID) {
		m_nChairID = nChairID;
		m_bIsDirty = true;
	}

	public String getLanguageID() {
		return m_strLanguageID;
	}

	public void setLanguageID(String strLanguageID) {
		m_strLanguageID = strLanguageID;
		m_bIsDirty = true;
	}

	@Override
	public int getLocalChangeID() {
		return m_nLocalChangeID;
	}

	@Override
	public void setLocalChangeID(int nLocalChangeID) {
		m_nLocalChangeID = nLocalChangeID;
		m_bIsDirty = true;
	}

	@Override
	public int getMasterChangeID() {
		return m_nMasterChangeID;
	}

	@Override
	public void setMasterChangeID(int nMasterChangeID) {
		m_nMasterChangeID = nMasterChangeID;
		m_bIsDirty = true;
	}

	@Override
	public int getOriginalLocalID() {
		return m_nOriginalLocalID;
	}

	@Override
	public void setOriginalLocalID(int nOriginalLocalID) {
		m_nOriginalLocalID = nOriginalLocalID;
		
	}


	/**
	 * The session ID serves as the primary key, so getPrimaryKey and getSessionID always return
	 * the same value.
	 */
	@Override
	public int getPrimaryKey() {
		return m_nSessionID;
	}


	/**
	 * Changes the session ID without raising the dirty flag. A record whose key is set only this
	 * way still reports isDirty as false.
	 */
	@Override
	public void setPrimaryKey(int nSessionID) {
		m_nSessionID = nSessionID;
		
	}

}
