/*
 * Holds one history entry for a patient as plain fields: an entry ID, patient ID, update date,
 * time and updater, condition code and status, an int alert value and four free-text strings. It
 * has no base class and tracks edits through a private dirty flag that every setter raises and
 * only the constructors and setClean clear. The copy constructor and isEqual both walk all twelve
 * data fields, so a copy made from an entry compares equal to it until either side is changed.
 */
package evronia.typesg;

public class MedHistoryEntry implements java.io.Serializable {

  /**
   * Not part of the data: the copy constructor does not copy it and isEqual does not compare it.
   * Being non-transient, it is still serialized with the object.
   */
  private boolean m_bIsDirty;  
  protected int m_nMheID;
  protected int m_nPatientID;
  protected int m_nUpdatedDate;
  protected int m_nUpdatedTime;
  protected int m_nUpdatedBy;
  protected int m_nConditionCode;
  protected int m_nConditionStatus;
  protected int m_nIsAlert;
  protected String m_strMedicationType;
  protected String m_strMedicationName;
  protected String m_strMedicationDose;
  protected String m_strComments;  
  /**
   * Declared length limits for the four strings; the setters store any length without checking
   * them.
   */
  public static final short LEN_MedicationType = 700;
  public static final short LEN_MedicationName = 700;
  public static final short LEN_MedicationDose = 700;
  public static final short LEN_Comments = 700;
  /**
   * Positions 0 to 11 follow the declaration order of the data fields, with NUM_FIELDS equal to
   * their count.
   */
  public static final short IDX_MheID = 0;
  public static final short IDX_PatientID = 1;
  public static final short IDX_UpdatedDate = 2;
  public static final short IDX_UpdatedTime = 3;
  public static final short IDX_UpdatedBy = 4;
  public static final short IDX_ConditionCode = 5;
  public static final short IDX_ConditionStatus = 6;
  public static final short IDX_IsAlert = 7;
  public static final short IDX_MedicationType = 8;
  public static final short IDX_MedicationName = 9;
  public static final short IDX_MedicationDose = 10;
  public static final short IDX_Comments = 11;
  public static final short NUM_FIELDS = 12;


  public MedHistoryEntry() {
    m_bIsDirty = false;  
  }

  /**
   * A null source throws NullPointerException on the first field read; the new entry starts clean
   * whatever the source's flag.
   */
  public MedHistoryEntry(MedHistoryEntry medhistoryentry)  {
	m_bIsDirty = false;	
	m_nMheID = medhistoryentry.m_nMheID;
	m_nPatientID = medhistoryentry.m_nPatientID;
	m_nUpdatedDate = medhistoryentry.m_nUpdatedDate;
	m_nUpdatedTime = medhistoryentry.m_nUpdatedTime;
	m_nUpdatedBy = medhistoryentry.m_nUpdatedBy;
	m_nConditionCode = medhistoryentry.m_nConditionCode;
	m_nConditionStatus = medhistoryentry.m_nConditionStatus;
	m_nIsAlert = medhistoryentry.m_nIsAlert;
    // Null strings stay null; a non-null one becomes a distinct String with the same characters.
    if(medhistoryentry.m_strMedicationType != null) {
      m_strMedicationType = new String(medhistoryentry.m_strMedicationType);
    }
    if(medhistoryentry.m_strMedicationName != null) {
      m_strMedicationName = new String(medhistoryentry.m_strMedicationName);
    }
    if(medhistoryentry.m_strMedicationDose != null) {
      m_strMedicationDose = new String(medhistoryentry.m_strMedicationDose);
    }
    if(medhistoryentry.m_strComments != null) {
      m_strComments = new String(medhistoryentry.m_strComments);
    }    
  }
  
  /**
   * Checks the eight int fields first, then each string pair in turn, returning false at the first
   * difference; the dirty flag plays no part, and a null argument throws NullPointerException.
   */
  public boolean isEqual(MedHistoryEntry medhistoryentry) {
	if(medhistoryentry.m_nMheID != m_nMheID) {
	  return false;
	} else if(medhistoryentry.m_nPatientID != m_nPatientID) {
	  return false;
	} else if(medhistoryentry.m_nUpdatedDate != m_nUpdatedDate) {
	  return false;
	} else if(medhistoryentry.m_nUpdatedTime != m_nUpdatedTime) {
	  return false;
	} else if(medhistoryentry.m_nUpdatedBy != m_nUpdatedBy) {
	  return false;
	} else if(medhistoryentry.m_nConditionCode != m_nConditionCode) {
	  return false;
	} else if(medhistoryentry.m_nConditionStatus != m_nConditionStatus) {
	  return false;
	} else if(medhistoryentry.m_nIsAlert != m_nIsAlert) {
	  return false;
    } else if(((medhistoryentry.m_strMedicationType != null) && (m_strMedicationType == null)) || ((medhistoryentry.m_strMedicationType == null) && (m_strMedicationType != null))) {      
      return false;
    } else if((medhistoryentry.m_strMedicationType != null) && (!medhistoryentry.m_strMedicationType.equals(m_strMedicationType))) {
      return false;
    } else if(((medhistoryentry.m_strMedicationName != null) && (m_strMedicationName == null)) || ((medhistoryentry.m_strMedicationName == null) && (m_strMedicationName != null))) {      
      return false;
    } else if((medhistoryentry.m_strMedicationName != null) && (!medhistoryentry.m_strMedicationName.equals(m_strMedicationName))) {
      return false;
    } else if(((medhistoryentry.m_strMedicationDose != null) && (m_strMedicationDose == null)) || ((medhistoryentry.m_strMedicationDose == null) && (m_strMedicationDose != null))) {      
      return false;
    } else if((medhistoryentry.m_strMedicationDose != null) && (!medhistoryentry.m_strMedicationDose.equals(m_strMedicationDose))) {
      return false;
    } else if(((medhistoryentry.m_strComments != null) && (m_strComments == null)) || ((medhistoryentry.m_strComments == null) && (m_strComments != null))) {      
      return false;
    } else if((medhistoryentry.m_strComments != null) && (!medhistoryentry.m_strComments.equals(m_strComments))) {
      return false;
    }    
	return true;
  }
  
  /**
   * True once any setter has run since construction or the last setClean call.
   */
  public boolean isDirty() {
    return m_bIsDirty;
  }

  public void setClean() {
    m_bIsDirty = false;
  }
  
  public int getMheID() {
    return m_nMheID;
  }

  /**
   * Every setter raises the dirty flag, even when the new value equals the old one.
   */
  public void setMheID(int nMheID) {
	m_nMheID = nMheID;
    m_bIsDirty = true;  
  }

  public int getPatientID() {
    return m_nPatientID;
  }

  public void setPatientID(int nPatientID) {
	m_nPatientID = nPatientID;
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

  public int getUpdatedBy() {
    return m_nUpdatedBy;
  }

  public void setUpdatedBy(int nUpdatedBy) {
    m_nUpdatedBy = nUpdatedBy;
    m_bIsDirty = true;  
  }

  public int getConditionCode() {
    return m_nConditionCode;
  }

  public void setConditionCode(int nConditionCode) {
	m_nConditionCode = nConditionCode;
    m_bIsDirty = true;  
  }

  public int getConditionStatus() {
    return m_nConditionStatus;
  }

  public void setConditionStatus(int nConditionStatus) {
	m_nConditionStatus = nConditionStatus;
    m_bIsDirty = true;  
  }

  public int getIsAlert() {
    return m_nIsAlert;
  }

  /**
   * Takes any int as given; nothing here limits it to particular values.
   */
  public void setIsAlert(int nIsAlert) {
	m_nIsAlert = nIsAlert;
    m_bIsDirty = true;  
  }

  public String getMedicationType() {
    return m_strMedicationType;
  }

  /**
   * Stores the reference passed in, null included, without trimming or length checks.
   */
  public void setMedicationType(String strMedicationType) {
	m_strMedicationType = strMedicationType;
    m_bIsDirty = true;  
  }

  public String getMedicationName() {
    return m_strMedicationName;
  }

  public void setMedicationName(String strMedicationName) {
	m_strMedicationName = strMedicationName;
    m_bIsDirty = true;  
  }

  public String getMedicationDose() {
    return m_strMedicationDose;
  }

  public void setMedicationDose(String strMedicationDose) {
	m_strMedicationDose = strMedicationDose;
    m_bIsDirty = true;  
  }

  public String getComments() {
    return m_strComments;
  }

  public void setComments(String strComments) {
	m_strComments = strComments;
    m_bIsDirty = true;  
  }

}
