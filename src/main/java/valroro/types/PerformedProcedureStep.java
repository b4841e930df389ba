/*
 * Holds one performed procedure step record as a serializable set of int and String fields, each
 * with a getter and one or two setters, plus a dirty flag. Every setter, whether it takes int,
 * Integer or String, assigns the value and marks the object dirty, even when the new value equals
 * the old one. Only setClean clears the flag, so isDirty reports whether any setter ran since
 * construction or the last setClean. The copy constructor and isEqual cover the same 22 data
 * fields and both leave the dirty flag out. Nothing in this class reads the IDX_ or LEN_
 * constants.
 */
package valroro.types;

import java.io.Serializable;

public class PerformedProcedureStep implements Serializable {

	/**
	 * Fixed so that the serialized form stays readable across builds; changing it makes Java
	 * serialization reject previously written instances with InvalidClassException. The dirty flag
	 * is not transient, so it is written and restored with the data.
	 */
	static final long serialVersionUID = 1234881538046L;

	
	// members
	private boolean m_bIsDirty = false;
	protected int			m_nPpsID;
	protected int			m_nHistoryID;
	protected int			m_nPatientID;
	/**
	 * Starts at 1 rather than 0, so a freshly constructed step and one copied from it both report
	 * status 1 until setStatus is called.
	 */
	protected int			m_nStatus = 1;
	protected int			m_nUpdatedBy;
	protected int			m_nUpdatedDate;
	protected int			m_nUpdatedTime;
	protected int			m_nWiID;
	protected String		m_strPpsInstanceUID;
	protected String		m_strPerformedStationAeTitle;
	protected String		m_strPerformedStationName;
	protected String		m_strPerformedLocation;
	protected int			m_nStartDate;
	protected int			m_nStartTime;
	protected int			m_nEndDate;
	protected int			m_nEndTime;
	protected String		m_strStepStatus;			// CM
	protected String		m_strStepID;
	protected String		m_strStepDescription;		// O
	protected String		m_strTypeDescription;		// O
	protected String		m_strDiscontinuationReason;	// CM
	protected int			m_nEntranceDose;

	/**
	 * Nothing in this class checks string lengths against these values, and the setters store
	 * strings of any length as given.
	 */
	public static final short LEN_PpsInstanceUID = 64;
	public static final short LEN_PerformedStationAeTitle = 16;
	public static final short LEN_PerformedStationName = 16;
	public static final short LEN_PerformedLocation = 16;
	public static final short LEN_StepStatus = 16;
	public static final short LEN_StepID = 16;
	public static final short LEN_StepDescription = 64;
	public static final short LEN_TypeDescription = 64;
	public static final short LEN_DiscontinuationReason = 16;

	// index of attributes
	public static final short IDX_PpsID = 0;
	/**
	 * The indices run from 0 to 21 in the same order as the field declarations above, with no
	 * gaps, so IDX_x equals the position of field x.
	 */
	public static final short IDX_HistoryID = 1;
	public static final short IDX_PatientID = 2;
	public static final short IDX_Status = 3;
	public static final short IDX_UpdatedBy = 4;
	public static final short IDX_UpdatedDate = 5;
	public static final short IDX_UpdatedTime = 6;
	public static final short IDX_WiID = 7;
	public static final short IDX_PpsInstanceUID = 8;
	public static final short IDX_PerformedStationAeTitle = 9;
	public static final short IDX_PerformedStationName = 10;
	public static final short IDX_PerformedLocation = 11;
	public static final short IDX_StartDate = 12;
	public static final short IDX_StartTime = 13;
	public static final short IDX_EndDate = 14;
	public static final short IDX_EndTime = 15;
	public static final short IDX_StepStatus = 16;			// CM
	public static final short IDX_StepID = 17;
	public static final short IDX_StepDescription = 18;
	public static final short IDX_TypeDescription = 19;
	public static final short IDX_DiscontinuationReason = 20;
	public static final short IDX_EntranceDose = 21;

	/**
	 * Equals the number of data fields, 22, which is one more than the highest IDX_ value of 21.
	 * The dirty flag is not counted.
	 */
	public static final short NUM_FIELDS = 22;

	// constructor
	public PerformedProcedureStep() {
	}

	// copy constructor
	public PerformedProcedureStep(PerformedProcedureStep m) {
		// The dirty flag is not copied, so the new object starts clean whatever the source's state
		// was. A null source throws NullPointerException on this first access.
		this.m_nPpsID = m.m_nPpsID;
		this.m_nHistoryID = m.m_nHistoryID;
		this.m_nPatientID = m.m_nPatientID;
		this.m_nStatus = m.m_nStatus;
		this.m_nUpdatedBy = m.m_nUpdatedBy;
		this.m_nUpdatedDate = m.m_nUpdatedDate;
		this.m_nUpdatedTime = m.m_nUpdatedTime;
		this.m_nWiID = m.m_nWiID;
		// Each string field is copied only when non-null, so null stays null in the copy. Wrapping
		// the value in new String gives the copy its own String instance with equal content.
		if (m.m_strPpsInstanceUID != null)
			this.m_strPpsInstanceUID = new String(m.m_strPpsInstanceUID);
		if (m.m_strPerformedStationAeTitle != null)
			this.m_strPerformedStationAeTitle = new String(m.m_strPerformedStationAeTitle);
		if (m.m_strPerformedStationName != null)
			this.m_strPerformedStationName = new String(m.m_strPerformedStationName);
		if (m.m_strPerformedLocation != null)
			this.m_strPerformedLocation = new String(m.m_strPerformedLocation);
		this.m_nStartDate = m.m_nStartDate;
		this.m_nStartTime = m.m_nStartTime;
		this.m_nEndDate = m.m_nEndDate;
		this.m_nEndTime = m.m_nEndTime;
		if (m.m_strStepStatus != null)
			this.m_strStepStatus = new String(m.m_strStepStatus);
		if (m.m_strStepID != null)
			this.m_strStepID = new String(m.m_strStepID);
		if (m.m_strStepDescription != null)
			this.m_strStepDescription = new String(m.m_strStepDescription);
		if (m.m_strTypeDescription != null)
			this.m_strTypeDescription = new String(m.m_strTypeDescription);
		if (m.m_strDiscontinuationReason != null)
			this.m_strDiscontinuationReason = new String(m.m_strDiscontinuationReason);
		this.m_nEntranceDose = m.m_nEntranceDose;
	}

	/**
	 * Compares all 22 data fields and returns false at the first difference. The dirty flag is
	 * ignored, so a clean object and a dirty one with the same values are equal. Passing null
	 * throws NullPointerException.
	 */
	public boolean isEqual(PerformedProcedureStep m) {
		if (m.m_nPpsID != this.m_nPpsID) return false;
		if (m.m_nHistoryID != this.m_nHistoryID) return false;
		if (m.m_nPatientID != this.m_nPatientID) return false;
		if (m.m_nStatus != this.m_nStatus) return false;
		if (m.m_nUpdatedBy != this.m_nUpdatedBy) return false;
		if (m.m_nUpdatedDate != this.m_nUpdatedDate) return false;
		if (m.m_nUpdatedTime != this.m_nUpdatedTime) return false;
		if (m.m_nWiID != this.m_nWiID) return false;
		// Rejects the case where exactly one side is null. When both are null, this check and the
		// equals on the next line both fall through, so two nulls count as equal. The same
		// two-step pattern repeats for every string field below.
		if ((m.m_strPpsInstanceUID != null && this.m_strPpsInstanceUID == null) || (m.m_strPpsInstanceUID == null && this.m_strPpsInstanceUID != null)) return false;
		if (m.m_strPpsInstanceUID != null && !m.m_strPpsInstanceUID.equals(this.m_strPpsInstanceUID)) return false;
		if ((m.m_strPerformedStationAeTitle != null && this.m_strPerformedStationAeTitle == null) || (m.m_strPerformedStationAeTitle == null && this.m_strPerformedStationAeTitle != null)) return false;
		if (m.m_strPerformedStationAeTitle != null && !m.m_strPerformedStationAeTitle.equals(this.m_strPerformedStationAeTitle)) return false;
		if ((m.m_strPerformedStationName != null && this.m_strPerformedStationName == null) || (m.m_strPerformedStationName == null && this.m_strPerformedStationName != null)) return false;
		if (m.m_strPerformedStationName != null && !m.m_strPerformedStationName.equals(this.m_strPerformedStationName)) return false;
		if ((m.m_strPerformedLocation != null && this.m_strPerformedLocation == null) || (m.m_strPerformedLocation == null && this.m_strPerformedLocation != null)) return false;
		if (m.m_strPerformedLocation != null && !m.m_strPerformedLocation.equals(this.m_strPerformedLocation)) return false;
		if (m.m_nStartDate != this.m_nStartDate) return false;
		if (m.m_nStartTime != this.m_nStartTime) return false;
		if (m.m_nEndDate != this.m_nEndDate) return false;
		if (m.m_nEndTime != this.m_nEndTime) return false;
		if ((m.m_strStepStatus != null && this.m_strStepStatus == null) || (m.m_strStepStatus == null && this.m_strStepStatus != null)) return false;
		if (m.m_strStepStatus != null && !m.m_strStepStatus.equals(this.m_strStepStatus)) return false;
		if ((m.m_strStepID != null && this.m_strStepID == null) || (m.m_strStepID == null && this.m_strStepID != null)) return false;
		if (m.m_strStepID != null && !m.m_strStepID.equals(this.m_strStepID)) return false;
		if ((m.m_strStepDescription != null && this.m_strStepDescription == null) || (m.m_strStepDescription == null && this.m_strStepDescription != null)) return false;
		if (m.m_strStepDescription != null && !m.m_strStepDescription.equals(this.m_strStepDescription)) return false;
		if ((m.m_strTypeDescription != null && this.m_strTypeDescription == null) || (m.m_strTypeDescription == null && this.m_strTypeDescription != null)) return false;
		if (m.m_strTypeDescription != null && !m.m_strTypeDescription.equals(this.m_strTypeDescription)) return false;
		if ((m.m_strDiscontinuationReason != null && this.m_strDiscontinuationReason == null) || (m.m_strDiscontinuationReason == null && this.m_strDiscontinuationReason != null)) return false;
		if (m.m_strDiscontinuationReason != null && !m.m_strDiscontinuationReason.equals(this.m_strDiscontinuationReason)) return false;
		if (m.m_nEntranceDose != this.m_nEntranceDose) return false;
		return true;
	}

	/**
	 * Returns true once any setter has run since construction or since the last setClean.
	 */
	public boolean isDirty() {
		return m_bIsDirty;
	}

	/**
	 * Clears only the flag; field values are left unchanged.
	 */
	public void setClean() {
		m_bIsDirty = false;
	}

	public int getPpsID() {
		return m_nPpsID;
	}

	/**
	 * Marks the object dirty even if nPpsID equals the current value. The same holds for every
	 * setter in this class.
	 */
	public void setPpsID(int nPpsID) {
		m_nPpsID = nPpsID;
		m_bIsDirty = true;
	}

	/**
	 * The Integer overload auto-unboxes its argument, so passing null throws NullPointerException
	 * before either field is changed. All Integer setters below behave the same way.
	 */
	public void setPpsID(Integer nPpsID) {
		m_nPpsID = nPpsID;
		m_bIsDirty = true;
	}

	public int getHistoryID() {
		return m_nHistoryID;
	}

	public void setHistoryID(int nHistoryID) {
		m_nHistoryID = nHistoryID;
		m_bIsDirty = true;
	}

	public void setHistoryID(Integer nHistoryID) {
		m_nHistoryID = nHistoryID;
		m_bIsDirty = true;
	}

	public int getPatientID() {
		return m_nPatientID;
	}

	public void setPatientID(int nPatientID) {
		m_nPatientID = nPatientID;
		m_bIsDirty = true;
	}

	public void setPatientID(Integer nPatientID) {
		m_nPatientID = nPatientID;
		m_bIsDirty = true;
	}

	public int getStatus() {
		return m_nStatus;
	}

	public void setStatus(int nStatus) {
		m_nStatus = nStatus;
		m_bIsDirty = true;
	}

	public void setStatus(Integer nStatus) {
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

	public void setUpdatedBy(Integer nUpdatedBy) {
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

	public void setUpdatedDate(Integer nUpdatedDate) {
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

	public void setUpdatedTime(Integer nUpdatedTime) {
		m_nUpdatedTime = nUpdatedTime;
		m_bIsDirty = true;
	}

	public int getWiID() {
		return m_nWiID;
	}

	public void setWiID(int nWiID) {
		m_nWiID = nWiID;
		m_bIsDirty = true;
	}

	public void setWiID(Integer nWiID) {
		m_nWiID = nWiID;
		m_bIsDirty = true;
	}

	public String getPpsInstanceUID() {
		return m_strPpsInstanceUID;
	}

	/**
	 * Stores the caller's reference as is, with no copy, trimming or length check. Null is
	 * accepted and later compares equal to null in isEqual.
	 */
	public void setPpsInstanceUID(String strPpsInstanceUID) {
		m_strPpsInstanceUID = strPpsInstanceUID;
		m_bIsDirty = true;
	}

	public String getPerformedStationAeTitle() {
		return m_strPerformedStationAeTitle;
	}

	public void setPerformedStationAeTitle(String strPerformedStationAeTitle) {
		m_strPerformedStationAeTitle = strPerformedStationAeTitle;
		m_bIsDirty = true;
	}

	public String getPerformedStationName() {
		return m_strPerformedStationName;
	}

	public void setPerformedStationName(String strPerformedStationName) {
		m_strPerformedStationName = strPerformedStationName;
		m_bIsDirty = true;
	}

	public String getPerformedLocation() {
		return m_strPerformedLocation;
	}

	public void setPerformedLocation(String strPerformedLocation) {
		m_strPerformedLocation = strPerformedLocation;
		m_bIsDirty = true;
	}

	public int getStartDate() {
		return m_nStartDate;
	}

	public void setStartDate(int nStartDate) {
		m_nStartDate = nStartDate;
		m_bIsDirty = true;
	}

	public void setStartDate(Integer nStartDate) {
		m_nStartDate = nStartDate;
		m_bIsDirty = true;
	}

	public int getStartTime() {
		return m_nStartTime;
	}

	public void setStartTime(int nStartTime) {
		m_nStartTime = nStartTime;
		m_bIsDirty = true;
	}

	public void setStartTime(Integer nStartTime) {
		m_nStartTime = nStartTime;
		m_bIsDirty = true;
	}

	public int getEndDate() {
		return m_nEndDate;
	}

	public void setEndDate(int nEndDate) {
		m_nEndDate = nEndDate;
		m_bIsDirty = true;
	}

	public void setEndDate(Integer nEndDate) {
		m_nEndDate = nEndDate;
		m_bIsDirty = true;
	}

	public int getEndTime() {
		return m_nEndTime;
	}

	public void setEndTime(int nEndTime) {
		m_nEndTime = nEndTime;
		m_bIsDirty = true;
	}

	public void setEndTime(Integer nEndTime) {
		m_nEndTime = nEndTime;
		m_bIsDirty = true;
	}

	public String getStepStatus() {
		return m_strStepStatus;
	}

	public void setStepStatus(String strStepStatus) {
		m_strStepStatus = strStepStatus;
		m_bIsDirty = true;
	}

	public String getStepID() {
		return m_strStepID;
	}

	public void setStepID(String strStepID) {
		m_strStepID = strStepID;
		m_bIsDirty = true;
	}

	public String getStepDescription() {
		return m_strStepDescription;
	}

	public void setStepDescription(String strStepDescription) {
		m_strStepDescription = strStepDescription;
		m_bIsDirty = true;
	}

	public String getTypeDescription() {
		return m_strTypeDescription;
	}

	public void setTypeDescription(String strTypeDescription) {
		m_strTypeDescription = strTypeDescription;
		m_bIsDirty = true;
	}

	public String getDiscontinuationReason() {
		return m_strDiscontinuationReason;
	}

	public void setDiscontinuationReason(String strDiscontinuationReason) {
		m_strDiscontinuationReason = strDiscontinuationReason;
		m_bIsDirty = true;
	}

	public int getEntranceDose() {
		return m_nEntranceDose;
	}

	public void setEntranceDose(int nEntranceDose) {
		m_nEntranceDose = nEntranceDose;
		m_bIsDirty = true;
	}

	/**
	 * Like the other Integer setters, a null argument throws during unboxing, and the dirty flag
	 * stays as it was.
	 */
	public void setEntranceDose(Integer nEntranceDose) {
		m_nEntranceDose = nEntranceDose;
		m_bIsDirty = true;
	}

}
