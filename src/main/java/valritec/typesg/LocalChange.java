/*
 * Holds one change record as thirteen fields with getters and setters, and each setter marks the
 * object dirty until setClean is called. RxChange's abstract ID accessors are served by these
 * fields, while the SyncObject accessors for local, master, original-local and primary-key IDs are
 * stubs that only print a message. Two comparisons exist: isContentEqual checks a subset of fields
 * against any SyncObject, and isEqual checks every field of another LocalChange. IDX_ and LEN_
 * constants give each field a position and each string field a length.
 */
package valritec.typesg;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import ralradex.types.SyncObject;

import valritec.types.RxChange;

public class LocalChange extends RxChange
	                     implements Serializable{

	/**
	 * Set to true by every setter of the thirteen fields and reset only by setClean; neither
	 * constructor sets it, so new objects start clean.
	 */
	private boolean m_bIsDirty = false;
	
	protected int m_nChangeID;
	protected int m_nHistoryID;
	/**
	 * Defaults to 1, so a change built with the no-argument constructor has status 1 while every
	 * other numeric field is 0 and the strings are null.
	 */
	protected int m_nStatus = 1;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nPatientID;
	protected int m_nImageID;
	protected String m_strSyncStatus;
	protected String m_strType;
	protected int m_nServerID;
	protected int m_nRetryCount;
	protected String m_strErrorCode;
	protected int m_nHeadObjectID;
    
    /**
     * Each of the three string fields is given a length of 255; the setters here do not check
     * values against them.
     */
    public final static short LEN_SyncStatus = 255;
    public final static short LEN_Type = 255;
    public final static short LEN_ErrorCode = 255;
    
    /**
     * Indexes follow the field declaration order from 0 to 12, one per stored field, and
     * NUM_FIELDS is their count; the dirty flag has no index.
     */
    public final static short IDX_ChangeID = 0;
	public final static short IDX_HistoryID = 1;
	public final static short IDX_Status = 2;
	public final static short IDX_UpdatedDate = 3;
	public final static short IDX_UpdatedTime = 4;
	public final static short IDX_PatientID = 5;
	public final static short IDX_ImageID = 6;
	public final static short IDX_SyncStatus = 7;
	public final static short IDX_Type = 8;
	public final static short IDX_ServerID = 9;
	public final static short IDX_RetryCount = 10;
	public final static short IDX_ErrorCode = 11;
	public final static short IDX_HeadObjectID = 12;

    public final static short NUM_FIELDS = 13;

    
    public LocalChange(){
    }
    
    /**
     * Copies all thirteen fields; non-null strings are duplicated with new String and null strings
     * stay null. Fields are assigned directly, not through setters, so the copy is not dirty. A
     * null argument throws NullPointerException.
     */
    public LocalChange(LocalChange localchange){
    	m_nChangeID      = localchange.m_nChangeID;
    	m_nHistoryID     = localchange.m_nHistoryID;
    	m_nStatus        = localchange.m_nStatus;
    	m_nUpdatedDate   = localchange.m_nUpdatedDate;
    	m_nUpdatedTime   = localchange.m_nUpdatedTime;
    	m_nPatientID     = localchange.m_nPatientID;
    	m_nImageID       = localchange.m_nImageID;
    	if(localchange.m_strSyncStatus != null) m_strSyncStatus = new String(localchange.m_strSyncStatus);
    	if(localchange.m_strType != null)       m_strType = new String(localchange.m_strType);
    	m_nServerID      = localchange.m_nServerID;
    	m_nRetryCount    = localchange.m_nRetryCount;
    	if(localchange.m_strErrorCode != null)  m_strErrorCode = new String(localchange.m_strErrorCode);
    	m_nHeadObjectID  = localchange.m_nHeadObjectID;
    }
    
    
    /**
     * Compares status, sync status, type, server ID, retry count, error code and head object ID,
     * ignoring the change, history, patient and image IDs and the update date and time. For
     * example, two changes differing only in change ID 5 versus 9 are content-equal. Anything that
     * is not a LocalChange, including null, gives false.
     */
    @Override
    public boolean isContentEqual(SyncObject s){
    	if(!(s instanceof LocalChange))return false;
    	LocalChange localchange = (LocalChange)s;
    	if(localchange.m_nStatus    != m_nStatus)return false;
    	// The three checks per string make null equal only to null: the first two reject exactly
    	// one null, and the third runs equals only when the other side is non-null, which by then
    	// means both are.
    	if((localchange.m_strSyncStatus != null)&&(m_strSyncStatus == null)) return false;
    	if((localchange.m_strSyncStatus == null)&&(m_strSyncStatus != null)) return false;
    	if((localchange.m_strSyncStatus != null)
    			&&!localchange.m_strSyncStatus.equals(m_strSyncStatus))return false;
    	if((localchange.m_strType != null)&&(m_strType == null)) return false;
    	if((localchange.m_strType == null)&&(m_strType != null)) return false;
    	if((localchange.m_strType != null)
    			&&!localchange.m_strType.equals(m_strType))return false;
    	if(localchange.m_nServerID   != m_nServerID)return false;
    	if(localchange.m_nRetryCount != m_nRetryCount)return false;
    	if((localchange.m_strErrorCode != null)&&(m_strErrorCode == null))return false;
    	if((localchange.m_strErrorCode == null)&&(m_strErrorCode != null))return false;
    	if((localchange.m_strErrorCode != null)&&!localchange.m_strErrorCode.equals(m_strErrorCode))return false;
    	if(localchange.m_nHeadObjectID != m_nHeadObjectID)return false;
    	return true;
    }
    
    
    /**
     * Like isContentEqual but also compares the change, history, patient and image IDs and the
     * update date and time, so all thirteen fields must match; the dirty flag is not compared. The
     * argument must not be null, since its fields are read directly.
     */
    public boolean isEqual(LocalChange localchange){
    	if(localchange.m_nChangeID != m_nChangeID)return false;
    	if(localchange.m_nHistoryID != m_nHistoryID)return false;
    	if(localchange.m_nStatus    != m_nStatus)return false;
    	if(localchange.m_nUpdatedDate != m_nUpdatedDate)return false;
    	if(localchange.m_nUpdatedTime != m_nUpdatedTime)return false;
    	if(localchange.m_nPatientID != m_nPatientID)return false;
    	if(localchange.m_nImageID != m_nImageID)return false;
    	if((localchange.m_strSyncStatus != null)&&(m_strSyncStatus == null)) return false;
    	if((localchange.m_strSyncStatus == null)&&(m_strSyncStatus != null)) return false;
    	if((localchange.m_strSyncStatus != null)
    			&&!localchange.m_strSyncStatus.equals(m_strSyncStatus))return false;
    	if((localchange.m_strType != null)&&(m_strType == null)) return false;
    	if((localchange.m_strType == null)&&(m_strType != null)) return false;
    	if((localchange.m_strType != null)
    			&&!localchange.m_strType.equals(m_strType))return false;
    	if(localchange.m_nServerID   != m_nServerID)return false;
    	if(localchange.m_nRetryCount != m_nRetryCount)return false;
    	if((localchange.m_strErrorCode != null)&&(m_strErrorCode == null))return false;
    	if((localchange.m_strErrorCode == null)&&(m_strErrorCode != null))return false;
    	if((localchange.m_strErrorCode != null)&&!localchange.m_strErrorCode.equals(m_strErrorCode))return false;
    	if(localchange.m_nHeadObjectID != m_nHeadObjectID)return false;
    	return true;
    }

    /**
     * Becomes true after any setter call, even one that writes the value already held.
     */
    @Override
    public boolean isDirty(){return m_bIsDirty;}

    @Override
    public void setClean(){m_bIsDirty = false;}
	
	@Override
    public int getChangeID(){return m_nChangeID;}
	/**
	 * Each setter stores the value and marks the object dirty; no ranges or lengths are checked.
	 */
	public void setChangeID(int nChangeID){m_nChangeID = nChangeID;m_bIsDirty = true;}
	@Override
    public int getHistoryID(){return m_nHistoryID;}
	@Override
    public void setHistoryID(int nHistoryID){m_nHistoryID = nHistoryID;m_bIsDirty = true;}
	@Override
    public int getStatus(){return m_nStatus;}
	@Override
    public void setStatus(int nStatus){m_nStatus = nStatus;m_bIsDirty = true;}
	public int getUpdatedDate(){return m_nUpdatedDate;}
	public void setUpdatedDate(int nUpdatedDate){m_nUpdatedDate = nUpdatedDate;m_bIsDirty = true;}
	public int getUpdatedTime(){return m_nUpdatedTime;}
	public void setUpdatedTime(int nUpdatedTime){m_nUpdatedTime = nUpdatedTime;m_bIsDirty = true;}
	@Override
    public int getPatientID(){return m_nPatientID;}
	@Override
    public void setPatientID(int nPatientID){m_nPatientID = nPatientID;m_bIsDirty = true;}
	@Override
    public int getImageID(){return m_nImageID;}
	@Override
    public void setImageID(int nImageID){m_nImageID = nImageID;m_bIsDirty = true;}
	public String getSyncStatus(){return m_strSyncStatus;}
	public void setSyncStatus(String strSyncStatus){m_strSyncStatus = strSyncStatus;m_bIsDirty = true;}
	@Override
    public String getType(){return m_strType;}
	public void setType(String strType){m_strType = strType;m_bIsDirty = true;}
	public int getServerID(){return m_nServerID;}
	public void setServerID(int nServerID){m_nServerID = nServerID;m_bIsDirty = true;}
	public int getRetryCount(){return m_nRetryCount;}
	public void setRetryCount(int nRetryCount){m_nRetryCount = nRetryCount;m_bIsDirty = true;}
	public String getErrorCode(){return m_strErrorCode;}
	public void setErrorCode(String strErrorCode){m_strErrorCode = strErrorCode;m_bIsDirty = true;}
	@Override
    public int getHeadObjectID(){return m_nHeadObjectID;}
	@Override
    public void setHeadObjectID(int nHeadObjectID){m_nHeadObjectID = nHeadObjectID;m_bIsDirty = true;}

	//not supported for local changes
	@Override
    @JsonIgnore
	public int getLocalChangeID() {
		// Prints a message to standard error and returns 0 rather than a stored value; @JsonIgnore
		// keeps this property out of Jackson serialization.
		System.err.println(getClass().getCanonicalName() + "::getLocalChangeID: should never be called...");
		return 0;
	}
	@Override
    @JsonIgnore
	public int getMasterChangeID() {
		System.err.println(getClass().getCanonicalName() + "::getMasterChangeID: should never be called...");
		return 0;
	}
	@Override
    @JsonIgnore
	public int getOriginalLocalID() {
		System.err.println(getClass().getCanonicalName() + "::getOriginalLocalID: should never be called...");
		return 0;
	}
	@Override
    @JsonIgnore
	public int getPrimaryKey() {
		System.err.println(getClass().getCanonicalName() + "::getPrimaryKey: should never be called...");
		return 0;
	}
	@Override
    @JsonIgnore
	public void setLocalChangeID(int changeID) {
		// The given ID is discarded: only a message is printed, so neither any field nor the dirty
		// flag changes, and @JsonIgnore stops Jackson from calling it when reading.
		System.err.println(getClass().getCanonicalName() + "::setLocalChangeID: should never be called...");
	}
	@Override
    @JsonIgnore
	public void setMasterChangeID(int changeID) {
		System.err.println(getClass().getCanonicalName() + "::setMasterChangeID: should never be called...");
	}
	@Override
    @JsonIgnore
	public void setOriginalLocalID(int id) {
		System.err.println(getClass().getCanonicalName() + "::setOriginalLocalID: should never be called...");
	}
	@Override
    @JsonIgnore
	public void setPrimaryKey(int id) {
		System.err.println(getClass().getCanonicalName() + "::setPrimaryKey: should never be called...");
	}
    
}
