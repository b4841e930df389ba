/*
 * Holds one numeric measurement for a patient: an ID, patient ID, update date, time and updater, a
 * measurement type code and a double value. Setters raise a private dirty flag that the
 * constructors and setClean clear, and the copy constructor and isEqual both cover all seven data
 * fields but not the flag.
 */
package evronia.typesg;

public class MedMeasurement implements java.io.Serializable {

  /**
   * Set by every setter and cleared by both constructors and setClean; it is never copied or
   * compared.
   */
  private boolean m_bIsDirty;  
  protected int m_nMmID;
  protected int m_nPatientID;
  protected int m_nUpdatedDate;
  protected int m_nUpdatedTime;
  protected int m_nUpdatedBy;
  protected int m_nMeasurementType;
  protected double m_dMeasurementValue;
  /**
   * Positions 0 to 6 follow the declaration order of the data fields, with NUM_FIELDS equal to
   * their count.
   */
  public static final short IDX_MmID = 0;
  public static final short IDX_PatientID = 1;
  public static final short IDX_UpdatedDate = 2;
  public static final short IDX_UpdatedTime = 3;
  public static final short IDX_UpdatedBy = 4;
  public static final short IDX_MeasurementType = 5;
  public static final short IDX_MeasurementValue = 6;
  public static final short NUM_FIELDS = 7;


  public MedMeasurement() {
    m_bIsDirty = false;  
  }

  /**
   * Copies all seven fields, so the copy is isEqual to the source while starting clean; a null
   * source throws NullPointerException.
   */
  public MedMeasurement(MedMeasurement medmeasurement)  {
	m_bIsDirty = false;	
	m_nMmID = medmeasurement.m_nMmID;
	m_nPatientID = medmeasurement.m_nPatientID;
	m_nUpdatedDate = medmeasurement.m_nUpdatedDate;
	m_nUpdatedTime = medmeasurement.m_nUpdatedTime;
	m_nUpdatedBy = medmeasurement.m_nUpdatedBy;
	m_nMeasurementType = medmeasurement.m_nMeasurementType;
	m_dMeasurementValue = medmeasurement.m_dMeasurementValue;
  }
  
  /**
   * The value is compared with !=, so 0.0 equals -0.0 and a NaN measurement never matches, even
   * against its own copy.
   */
  public boolean isEqual(MedMeasurement medmeasurement) {
	if(medmeasurement.m_nMmID != m_nMmID) {
	  return false;
	} else if(medmeasurement.m_nPatientID != m_nPatientID) {
	  return false;
	} else if(medmeasurement.m_nUpdatedDate != m_nUpdatedDate) {
	  return false;
	} else if(medmeasurement.m_nUpdatedTime != m_nUpdatedTime) {
	  return false;
	} else if(medmeasurement.m_nUpdatedBy != m_nUpdatedBy) {
	  return false;
	} else if(medmeasurement.m_nMeasurementType != m_nMeasurementType) {
	  return false;
	} else if(medmeasurement.m_dMeasurementValue != m_dMeasurementValue) {
	  return false;
	}    
	return true;
  }
  
  public boolean isDirty() {
    return m_bIsDirty;
  }

  public void setClean() {
    m_bIsDirty = false;
  }
  
  public int getMmID() {
    return m_nMmID;
  }

  public void setMmID(int nMmID) {
	m_nMmID = nMmID;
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

  public int getMeasurementType() {
    return m_nMeasurementType;
  }

  public void setMeasurementType(int nMeasurementType) {
	m_nMeasurementType = nMeasurementType;
    m_bIsDirty = true;  
  }

  public double getMeasurementValue() {
    return m_dMeasurementValue;
  }

  /**
   * Marks dirty even when the value is unchanged, like the other setters.
   */
  public void setMeasurementValue(double dMeasurementValue) {
	m_dMeasurementValue = dMeasurementValue;
    m_bIsDirty = true;  
  }

}
