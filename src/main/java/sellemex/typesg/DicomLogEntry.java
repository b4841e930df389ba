/*
 * Holds one log record: an ID, two int time stamps named DateTime and TimeTime, a message, a
 * severity, an activity ID and a study UID. Every setter raises a dirty flag that setClean clears.
 * isEqual compares all seven data fields, and the copy constructor duplicates them.
 */
package sellemex.typesg;

import java.io.Serializable;

/**
 * Does not extend SyncObject, so it has no isContentEqual, status or change IDs, and its isDirty
 * and setClean are plain methods rather than overrides.
 */
public class DicomLogEntry implements Serializable {
	
	/**
	 * Set to true by all seven setters and reset only by setClean. The copy constructor does not
	 * copy it.
	 */
	private boolean m_bIsDirty = false;
		protected int m_nLogID;
		protected int m_nDateTime;
		protected int m_nTimeTime;
		protected String m_strMsg;
		protected int m_nSeverity;
		protected int m_nActivityID;
		protected String m_strStudyUID;
	
	
	/**
	 * Length limits for the message and study UID. No method here reads them.
	 */
	public final static short LEN_Msg = 700;
	public final static short LEN_StudyUID = 255;
	
	/**
	 * Zero-based positions in field declaration order, 0 to 6, so NUM_FIELDS is 7.
	 */
	public final static short IDX_LogID = 0;
	public final static short IDX_DateTime = 1;
	public final static short IDX_TimeTime = 2;
	public final static short IDX_Msg = 3;
	public final static short IDX_Severity = 4;
	public final static short IDX_ActivityID = 5;
	public final static short IDX_StudyUID = 6;
	
	public final static short NUM_FIELDS = 7;

	

	public DicomLogEntry() {}
	
	/**
	 * src must be non-null. A null message or UID stays null, and the copy starts with the dirty
	 * flag false.
	 */
	public DicomLogEntry(DicomLogEntry src) {

		this.m_nLogID = src.m_nLogID;
		
		this.m_nDateTime = src.m_nDateTime;
		
		this.m_nTimeTime = src.m_nTimeTime;
		
		if (src.m_strMsg != null) {
			this.m_strMsg = new String(src.m_strMsg);
		}
		
		this.m_nSeverity = src.m_nSeverity;
		
		this.m_nActivityID = src.m_nActivityID;
		
		if (src.m_strStudyUID != null) {
			this.m_strStudyUID = new String(src.m_strStudyUID);
		}
		
	} // DicomLogEntry

	/**
	 * Compares all seven data fields but not the dirty flag. A null argument throws
	 * NullPointerException.
	 */
	public boolean isEqual(DicomLogEntry dbobjr) {

		if (dbobjr.m_nLogID != this.m_nLogID) return false;

		if (dbobjr.m_nDateTime != this.m_nDateTime) return false;

		if (dbobjr.m_nTimeTime != this.m_nTimeTime) return false;

		// Both null counts as a match, exactly one null is a mismatch, and otherwise String.equals
		// decides. The study UID uses the same rule.
		if ((dbobjr.m_strMsg != null) && (this.m_strMsg == null)) return false;
		if ((dbobjr.m_strMsg == null) && (this.m_strMsg != null)) return false;
		if (dbobjr.m_strMsg != null) {
			if (!dbobjr.m_strMsg.equals(this.m_strMsg)) return false;
		}

		if (dbobjr.m_nSeverity != this.m_nSeverity) return false;

		if (dbobjr.m_nActivityID != this.m_nActivityID) return false;

		if ((dbobjr.m_strStudyUID != null) && (this.m_strStudyUID == null)) return false;
		if ((dbobjr.m_strStudyUID == null) && (this.m_strStudyUID != null)) return false;
		if (dbobjr.m_strStudyUID != null) {
			if (!dbobjr.m_strStudyUID.equals(this.m_strStudyUID)) return false;
		}


		return true;

	} // isEqual

	public boolean isDirty() {

		return m_bIsDirty;

	} // isDirty

	public void setClean() {

		m_bIsDirty = false;

	} // setClean

	public int getLogID() { 
		return m_nLogID; 
	}

	public void setLogID(int nLogID) {
		
		this.m_nLogID = nLogID;
		
		m_bIsDirty = true;    
		
	}

	public int getDateTime() { 
		return m_nDateTime; 
	}

	public void setDateTime(int nDateTime) {
		
		this.m_nDateTime = nDateTime;
		
		m_bIsDirty = true;    
		
	}

	public int getTimeTime() { 
		return m_nTimeTime; 
	}

	public void setTimeTime(int nTimeTime) {
		
		this.m_nTimeTime = nTimeTime;
		
		m_bIsDirty = true;    
		
	}

	public String getMsg() { 
		return m_strMsg; 
	}

	public void setMsg(String strMsg) {
		
		this.m_strMsg = strMsg;
		
		m_bIsDirty = true;    
		
	}

	public int getSeverity() { 
		return m_nSeverity; 
	}

	public void setSeverity(int nSeverity) {
		
		this.m_nSeverity = nSeverity;
		
		m_bIsDirty = true;    
		
	}

	public int getActivityID() { 
		return m_nActivityID; 
	}

	public void setActivityID(int nActivityID) {
		
		this.m_nActivityID = nActivityID;
		
		m_bIsDirty = true;    
		
	}

	public String getStudyUID() { 
		return m_strStudyUID; 
	}

	public void setStudyUID(String strStudyUID) {
		
		this.m_strStudyUID = strStudyUID;
		
		m_bIsDirty = true;    
		
	}



} // DicomLogEntry
