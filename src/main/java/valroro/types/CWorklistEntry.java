/*
 * Serializable holder for one scheduled worklist item plus its patient. An instance is built
 * either empty and filled through setters, or copied field by field from a WorklistEntry. When
 * copied, each physician name is flattened into a single DICOM-style "Last^First" string, and the
 * source entry is kept for getWorklistEntry. After construction the fields and the kept source
 * entry are independent: setters change only this object. getDescription and getPerson derive
 * values from the stored fields, and getPerson returns null when no patient is set.
 */
package valroro.types;

import java.io.Serializable;

import solmetra.types.CPatient;
import solmetra.typesg.Person;
import solmetra.typesg.WorklistEntry;

/**
 * Entry of the worklist. <br>
 * Holds the scheduled procedure data and the patient of the entry.
 *
 */
public class CWorklistEntry implements Serializable {

    private static final long serialVersionUID = 5322553701271609164L;

    private int m_StartDate;
    private int m_StartTime;
    private String m_Modality; //=(0008,0060)
    private String m_ScheduledStationAeTitle;
    private String m_StepID;
    private String m_StepDesc;
    private String m_ProcedureID;
    private String m_ProcedureDesc;
    private String m_StudyInstanceUID;
    private String m_StudyDescription;
    private String m_AccessionNumber;
    private String m_PerformingPhysiciansName;      //Performing Physician Name
    private String m_ReferringPhysiciansName;
    private String m_RequestingPhysiciansName;      //tag = 0x00321032
    /**
     * False after both constructors; only setLocal changes it.
     */
    private boolean m_IsLocal;
    private String m_ProviderID;
    private String m_ScannerID;
    private String m_ClinicID;

    /**
     * Set only by the copy constructor, so it is null for instances made with the no-argument
     * constructor.
     */
    private WorklistEntry m_WorklistEntry;
    private CPatient m_CPatient;
    
    /**
     * Constructor
     */
    public CWorklistEntry() {
        // Same as the field default; kept explicit to match the copy constructor.
        m_IsLocal=false;
    }

    /**
     * aWorklistEntry must not be null, since it is dereferenced at once. Values are read once
     * here, so later changes to it do not reach these fields.
     */
    public CWorklistEntry(WorklistEntry aWorklistEntry){
        this.m_StartDate=aWorklistEntry.getStartDate();
        this.m_StartTime=aWorklistEntry.getStartTime();
        this.m_Modality=aWorklistEntry.getModality();
        this.m_ScheduledStationAeTitle=aWorklistEntry.getScheduledAet();
        this.m_StepID=aWorklistEntry.getStepID();
        this.m_StepDesc=aWorklistEntry.getStepDesc();
        this.m_ProcedureID=aWorklistEntry.getProcedureID();
        this.m_ProcedureDesc=aWorklistEntry.getProcedureDesc();
        this.m_StudyInstanceUID=aWorklistEntry.getStudyInstanceUID();
        this.m_StudyDescription=aWorklistEntry.getStudyDesc();
        this.m_AccessionNumber=aWorklistEntry.getAccessionNumber();
        
        // Builds the name as the last name, then "^" plus the first name when the first name is
        // non-empty. For example, "Last" and "First" give "Last^First", a null last name with
        // "First" gives "^First", and both missing give "" rather than null.
        m_PerformingPhysiciansName=aWorklistEntry.getPerformingPhysLastName()!=null && !aWorklistEntry.getPerformingPhysLastName().isEmpty()?aWorklistEntry.getPerformingPhysLastName():"";
        m_PerformingPhysiciansName=m_PerformingPhysiciansName+(aWorklistEntry.getPerformingPhysFirstName()!=null && !aWorklistEntry.getPerformingPhysFirstName().isEmpty()?("^"+aWorklistEntry.getPerformingPhysFirstName()):"");
        
        // Same Last^First rule as the performing physician, applied to the referring physician.
        m_ReferringPhysiciansName=aWorklistEntry.getReferringPhysLastName()!=null && !aWorklistEntry.getReferringPhysLastName().isEmpty()?aWorklistEntry.getReferringPhysLastName():"";
        m_ReferringPhysiciansName=m_ReferringPhysiciansName+(aWorklistEntry.getReferringPhysFirstName()!=null && !aWorklistEntry.getReferringPhysFirstName().isEmpty()?("^"+aWorklistEntry.getReferringPhysFirstName()):"");
        // Same Last^First rule, applied to the requesting physician.
        m_RequestingPhysiciansName=aWorklistEntry.getRequestingPhysLastName()!=null && !aWorklistEntry.getRequestingPhysLastName().isEmpty()?aWorklistEntry.getRequestingPhysLastName():"";
        m_RequestingPhysiciansName=m_RequestingPhysiciansName+(aWorklistEntry.getRequestingPhysFirstName()!=null && !aWorklistEntry.getRequestingPhysFirstName().isEmpty()?("^"+aWorklistEntry.getRequestingPhysFirstName()):"");
    
        // Copied as-is, so these may be null if the source has no value.
        this.m_ProviderID = aWorklistEntry.getProviderID();
        this.m_ScannerID = aWorklistEntry.getScannerID();
        this.m_ClinicID = aWorklistEntry.getClinicID();
        
        m_WorklistEntry=aWorklistEntry;
    
        m_IsLocal=false;
    }

    public void setProviderID(String aProviderID) {
        this.m_ProviderID = aProviderID;
    }

    public void setScannerID(String aScannerID) {
        this.m_ScannerID = aScannerID;
    }

    public void setClinicID(String aClinicID) {
        this.m_ClinicID = aClinicID;
    }

    public String getProviderID() {
        return this.m_ProviderID;
    }

    public String getScannerID() {
        return this.m_ScannerID;
    }

    public String getClinicID() {
        return this.m_ClinicID;
    }

    /**
     * @param aStartDate the start date to set
     */
    public void setStartDate(int aStartDate) {
        this.m_StartDate = aStartDate;
    }
    
    /**
     * @return the start date
     */
    public int getStartDate() {
        return m_StartDate;
    }
    
    /**
     * @param aStartTime the start time to set
     */
    public void setStartTime(int aStartTime) {
        this.m_StartTime = aStartTime;
    }
    
    /**
     * @return the start time
     */
    public int getStartTime() {
        return m_StartTime;
    }


    /**
     * @param aModality the modality to set
     */
    public void setModality(String aModality) {
        this.m_Modality = aModality;
    }

    public String getModality() {
        return this.m_Modality;
    }

    /**
     * @param aSSAE the scheduled station AE title to set
     */
    public void setScheduledStationAeTitle(String aSSAE) {
        this.m_ScheduledStationAeTitle = aSSAE;
    }

    public String getScheduledStationAeTitle() {
        return this.m_ScheduledStationAeTitle;
    }

    /**
     * Backed by m_StepID; the constructor fills it from getStepID.
     */
    public void setScheduledProcedureStepID(String aScheduledProcedureStepID) {
        this.m_StepID = aScheduledProcedureStepID;
    }

    public String getScheduledProcedureStepID() {
        return this.m_StepID;
    }

    public void setScheduledProcedureStepDescription(String aDesc) {
        this.m_StepDesc = aDesc;
    }

    public String getScheduledProcedureStepDescription() {
        return this.m_StepDesc;
    }

    public void setRequestedProcedureID(String aProcedureID) {
        this.m_ProcedureID = aProcedureID;
    }

    public String getRequestedProcedureID() {
        return this.m_ProcedureID;
    }

    public void setRequestedProcedureDescription(String aDesc) {
        this.m_ProcedureDesc = aDesc;
    }

    public String getRequestedProcedureDescription() {
        return this.m_ProcedureDesc;
    }

    /**
     * Returns the requested procedure description and falls back to the step description only when
     * it is null. An empty string is returned unchanged, so "" with step "Scan" yields "", while
     * null with step "Scan" yields "Scan".
     */
    public String getDescription() {
        String ret = this.m_ProcedureDesc;
        if (ret == null) {
            ret = this.m_StepDesc;
        }

        return ret;
    }

    public void setStudyInstanceUID(String aUID) {
        this.m_StudyInstanceUID = aUID;
    }

    public String getStudyInstanceUID() {
        return this.m_StudyInstanceUID;
    }

    public void setStudyDescription(String aDesc) {
        this.m_StudyDescription = aDesc;
    }

    public String getStudyDescription() {
        return this.m_StudyDescription;
    }

    public void setAccessionNumber(String aAccessionNumber) {
        this.m_AccessionNumber = aAccessionNumber;
    }

    public String getAccessionNumber() {
        return this.m_AccessionNumber;
    }

    /**
     * Stored as given. The Last^First composition happens only in the copy constructor.
     */
    public void setPerformingPhysiciansName(String aName){
        this.m_PerformingPhysiciansName=aName;
    }

    public String getPerformingPhysiciansName(){
        return this.m_PerformingPhysiciansName;
    }

    public void setReferringPhysiciansName(String aName){
        this.m_ReferringPhysiciansName=aName;
    }

    public String getReferringPhysiciansName(){
        return this.m_ReferringPhysiciansName;
    }

    public void setRequestingPhysiciansName(String aName){
        this.m_RequestingPhysiciansName=aName;
    }

    public String getRequestingPhysiciansName(){
        return this.m_RequestingPhysiciansName;
    }

    public void setLocal(boolean aLocal){
        this.m_IsLocal=aLocal;
    }

    public boolean isLocal(){
        return this.m_IsLocal;
    }

    public WorklistEntry getWorklistEntry(){
        return this.m_WorklistEntry;
    }

    public void setCPatient(CPatient aCPatient) {
        m_CPatient = aCPatient;
    }

    public CPatient getCPatient() {
        return m_CPatient;
    }

    /**
     * Returns null when no patient has been set; otherwise delegates to the patient.
     */
    public Person getPerson(){
        Person ret = null;
        if(m_CPatient != null) ret = m_CPatient.getPerson();

        return ret;
    }
    
    
}
