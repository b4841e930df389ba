/*
 * Collects the search criteria for a worklist query: patient, study, procedure, physician, station
 * and site values, a start date range, a start time range and an optional list of worklist patient
 * ids. Most members are plain get/set pairs that store the given value as is. A few setters parse
 * their input: the start date and time setters split a range on "-", and the physician name
 * setters split a caret-separated name into last and first name. Unset strings stay null and unset
 * numbers stay 0.
 */
package ralradex.types;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import ralradex.tools.RxTimeTools;

/**
 * Worklist query parameter object.
 * 
 */
public class MWLQueryIdentifierDataset implements Serializable {
	
	private static final long serialVersionUID = -8602800139634984926L;
	
	/**
	 * The fields are package-private, so classes in the same package can read and write them
	 * directly without going through the setters.
	 */
	String studyEndTime;
	String studyAccessionNumber;
	String studyInstanceUid;
    String patientFirstName;
    String patientLastName;
    String patientId;
	/**
	 * Stored as an int with no format check.
	 */
	int patientBirthDate;
	/**
	 * Filled by setStartDate and setStartTime. A part missing from the range keeps its previous
	 * value, which starts at 0.
	 */
	int startDateStart;
	int startDateEnd;
	int startTimeStart;
	int startTimeEnd;
	String modality;
	String scheduledStationAeTitle;

	/**
	 * These back the scheduled procedure step and requested procedure accessors, whose names
	 * differ from the field names.
	 */
	String stepID;
	String stepDesc;
	String procedureID;
	String procedureDesc;
	/**
	 * A separate field from studyInstanceUid above, with its own getter and setter; setting one
	 * does not change the other.
	 */
	String studyInstanceUID;
	String studyDescription;
	/**
	 * Likewise separate from studyAccessionNumber.
	 */
	String accessionNumber;
	String performingPhysiciansFirstName;
	String performingPhysiciansLastName;
	String referringPhysiciansFirstName;
	String referringPhysiciansLastName;
	String requestingPhysiciansFirstName;
	String requestingPhysiciansLastName;
	String providerID;
	String scannerID;
	String clinicID;
	/**
	 * Null until addWorklistPatientId is first called.
	 */
	LinkedList<Integer> worklistPatientIds;
	/**
	 * Adds worklist patient id; ids that are not positive are ignored.
	 */
	public void addWorklistPatientId(int worklistPatientId) {
		// The list is created even when the id is then rejected, so after addWorklistPatientId(0)
		// the getter returns an empty list rather than null.
		if (worklistPatientIds == null) {
			worklistPatientIds = new LinkedList<Integer>();
		}
		if (worklistPatientId > 0) {
			worklistPatientIds.add(worklistPatientId);
		}
	}
	
	/**
	 * Returns worklist patient ids or null.
	 */
	public List<Integer> getWorklistPatientIds() {
		// Returns the live list, not a copy, so changes made through it affect this object.
		return worklistPatientIds;
	}
	
	public String getPatientFirstName() {
		return patientFirstName;
	}
	
	public String getPatientLastName() {
		return patientLastName;
	}
	
	public void setPatientFirstName(String patientFirstName) {
		this.patientFirstName = patientFirstName;
	}
	
	public void setPatientLastName(String patientLastName) {
		this.patientLastName = patientLastName;
	}
	
	public String getPatientId() {
		return patientId;
	}
	
	public void setPatientId(String patientId) {
		this.patientId = patientId;
	}
	
	public int getPatientBirthDate() {
		return patientBirthDate;
	}
	
	public void setPatientBirthDate(int birthDate) {
		this.patientBirthDate = birthDate;
	}
	
	public String getStudyEndTime() {
		return studyEndTime;
	}
	
	public void setStudyEndTime(String studyEndTime) {
		this.studyEndTime = studyEndTime;
	}
	
	public String getStudyAccessionNumber() {
		return studyAccessionNumber;
	}

	public void setStudyAccessionNumber(String studyAccessionNumber) {
		this.studyAccessionNumber = studyAccessionNumber;
	}

	
	public String getStudyInstanceUid() {
		return studyInstanceUid;
	}

	public void setStudyInstanceUid(String studyInstanceUid) {
		this.studyInstanceUid = studyInstanceUid;
	}

	public String getModality() {
		return modality;
	}

	public void setModality(String modality) {
		this.modality = modality;
	}
	
	public String getScheduledStationAeTitle() {
		return scheduledStationAeTitle;
	}

	public void setScheduledStationAeTitle(String scheduledStationAeTitle) {
		this.scheduledStationAeTitle = scheduledStationAeTitle;
	}
	public String getScheduledProcedureStepID() {
		return stepID;
	}

	public void setScheduledProcedureStepID(String stepID) {
		this.stepID = stepID;
	}

	public String getScheduledProcedureStepDescription() {
		return stepDesc;
	}

	public void setScheduledProcedureStepDescription(String stepDesc) {
		this.stepDesc = stepDesc;
	}
	
	public String getRequestedProcedureID() {
		return procedureID;
	}

	public void setRequestedProcedureID(String procedureID) {
		this.procedureID = procedureID;
	}

	public String getRequestedProcedureDescription() {
		return procedureDesc;
	}

	public void setRequestedProcedureDescription(String procedureDesc) {
		this.procedureDesc = procedureDesc;
	}
	
	
	public String getStudyInstanceUID() {
		return studyInstanceUID;
	}

	public void setStudyInstanceUID(String studyInstanceUID) {
		this.studyInstanceUID = studyInstanceUID;
	}
	
	public String getStudyDescription() {
		return studyDescription;
	}

	public void setStudyDescription(String studyDescription) {
		this.studyDescription = studyDescription;
	}

	/**
	 * Accession number.
	 */
	public String getAccessionNumber() {
		return accessionNumber;
	}
	
	/**
	 * Accession number.
	 */
	public void setAccessionNumber(String accessionNumber) {
		this.accessionNumber = accessionNumber;
	}

    public String getPerformingPhysiciansFirstName() {
    	return performingPhysiciansFirstName;
    }

	/**
	 * Performing physician's first name
	 */
    public void setPerformingPhysiciansFirstName(
    		String performingPhysiciansFirstName) {
    	this.performingPhysiciansFirstName = performingPhysiciansFirstName;
    }
    
    /**
     * Performing physician's last name
     */
    public String getPerformingPhysiciansLastName() {
    	return performingPhysiciansLastName;
    }
    
    /**
     * Performing physician's last name
     */
    public void setPerformingPhysiciansLastName(
    		String performingPhysiciansLastName) {
    	this.performingPhysiciansLastName = performingPhysiciansLastName;
    }

	public String getReferringPhysiciansFirstName() {
		return referringPhysiciansFirstName;
	}
	
	/**
	 * Referring physician's first name
	 */
	public void setReferringPhysiciansFirstName(String peferringPhysiciansFirstName) {
		this.referringPhysiciansFirstName = peferringPhysiciansFirstName;
	}
	
	public String getReferringPhysiciansLastName() {
		return referringPhysiciansLastName;
	}
	
	/**
	 * Referring physician's last name
	 */
	public void setReferringPhysiciansLastName(String peferringPhysiciansLastName) {
		this.referringPhysiciansLastName = peferringPhysiciansLastName;
	}

	/**
	 * Requesting physician's first name
	 */
    public String getRequestingPhysiciansFirstName() {
		return requestingPhysiciansFirstName;
	}
	
	/**
	 * Requesting physician's first name
	 */
	public void setRequestingPhysiciansFirstName(String requestingPhysiciansFirstName) {
		this.requestingPhysiciansFirstName = requestingPhysiciansFirstName;
	}
	 /**
	  * Requesting physician's last name
	  */
    public String getRequestingPhysiciansLastName() {
		return requestingPhysiciansLastName;
	}
	 /**
	  * Requesting physician's last name
	  */
	public void setRequestingPhysiciansLastName(String requestingPhysiciansLastName) {
		this.requestingPhysiciansLastName = requestingPhysiciansLastName;
	}
	
	/**
	 * Provider, scanner and clinic ids are strings stored without any check.
	 */
	public String getProviderID() {
		return providerID;
	}
	public void setProviderID(String providerID) {
		this.providerID = providerID;
	}
	public String getScannerID() {
		return scannerID;
	}
	public void setScannerID(String scannerID) {
		this.scannerID = scannerID;
	}
	public String getClinicID() {
		return clinicID;
	}
	public void setClinicID(String clinicID) {
		this.clinicID = clinicID;
	}
	
	//-------------------------------------------------------------------------
	//  setStartDate
	//-------------------------------------------------------------------------
	public void setStartDate(String sDate)
	{
		// A null argument leaves both bounds unchanged.
		if(sDate == null) return;
		// The split is on "-". "100-200" sets start 100 and end 200, and "-200" sets start 0 and
		// end 200. "100" and "100-" set only the start, since split drops a trailing empty part. A
		// non-numeric part throws NumberFormatException from Integer.parseInt.
		String[] dates = sDate.split("\\-");
		if(dates.length > 0) startDateStart =  (!dates[0].isEmpty() ? Integer.parseInt(dates[0]) : 0) ;
		if(dates.length > 1) startDateEnd   =  (!dates[1].isEmpty() ? Integer.parseInt(dates[1]) : 0) ;
	}
	//-------------------------------------------------------------------------
	//  setStartTime
	//-------------------------------------------------------------------------
	public void setStartTime(String sTime)
	{
		if(sTime == null) return;
		// Uses the same range split as setStartDate, but each part is converted by
		// RxTimeTools.dicomTimeToInt; that includes the empty first part from input such as "-X".
		String[] times = sTime.split("\\-");
		if(times.length > 0) startTimeStart =  RxTimeTools.dicomTimeToInt(times[0]);
		if(times.length > 1) startTimeEnd   =  RxTimeTools.dicomTimeToInt(times[1]);
	}
	//-------------------------------------------------------------------------
	//  getStartDateStart
	//-------------------------------------------------------------------------
	public int getStartDateStart()
	{
		// Zero until set, and also zero when the first part of the range is empty.
		return startDateStart;
	}
	//-------------------------------------------------------------------------
	//  getStartDateEnd
	//-------------------------------------------------------------------------
	public int getStartDateEnd()
	{
		return startDateEnd;
	}
	//-------------------------------------------------------------------------
	//  getStartTimeStart
	//-------------------------------------------------------------------------
	public int getStartTimeStart()
	{
		// Holds the value produced by RxTimeTools.dicomTimeToInt, or 0 if never set.
		return startTimeStart;
	}
	//-------------------------------------------------------------------------
	//  getStartTimeEnd
	//-------------------------------------------------------------------------
	public int getStartTimeEnd()
	{
		return startTimeEnd;
	}
	//-------------------------------------------------------------------------
	//  setRequestingPhysiciansName
	//-------------------------------------------------------------------------
	public void setRequestingPhysiciansName(String name)
	{
		if(name == null) return;
		// The first caret-separated component becomes the last name and the second the first name.
		// For "Last^First^Middle" the third part is ignored. A name with no caret sets only the
		// last name and keeps the previous first name.
		String[] names = name.split("\\^");
		if(names.length > 0) requestingPhysiciansLastName = names[0];
		if(names.length > 1) requestingPhysiciansFirstName = names[1];
	}
	//-------------------------------------------------------------------------
	//  setReferringPhysiciansName
	//-------------------------------------------------------------------------
	public void setReferringPhysiciansName(String name)
	{
		if(name == null) return;
		// Uses the same split as setRequestingPhysiciansName, applied to the referring physician
		// fields.
		String[] names = name.split("\\^");
		if(names.length > 0) referringPhysiciansLastName = names[0];
		if(names.length > 1) referringPhysiciansFirstName = names[1];
	}
	//-------------------------------------------------------------------------
	//  setPerformingPhysiciansName
	//-------------------------------------------------------------------------
	public void setPerformingPhysiciansName(String name)
	{
		if(name == null) return;
		// The same split again, for the performing physician fields; a null name changes nothing.
		String[] names = name.split("\\^");
		if(names.length > 0) performingPhysiciansLastName = names[0];
		if(names.length > 1) performingPhysiciansFirstName = names[1];
	}
}
