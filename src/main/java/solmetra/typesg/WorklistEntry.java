/*
 * Holds one worklist entry as a serializable set of values: an entry ID, start date and start time
 * as ints, eighteen strings, and a patient ID as an int, plus a private dirty flag. Every setter
 * writes its field and then raises the flag, while the two constructors and setClean lower it, so
 * isDirty reports whether any setter ran since construction or the last setClean. The copy
 * constructor produces an entry that isEqual accepts against its source, but it starts clean
 * whatever the source's flag was. The LEN_ and IDX_ constants describe the string fields and the
 * field order for callers.
 */
package solmetra.typesg;

import java.io.Serializable;

public class WorklistEntry implements Serializable {
    /**
     * Raised by every setter and lowered by both constructors and setClean. Neither isEqual nor
     * the copy constructor reads it, so two entries can compare equal while only one is dirty. It
     * is not transient, so it travels with the object when serialized.
     */
    private boolean m_bIsDirty;

    /**
     * The value fields are protected, so subclasses and classes in this package can assign them
     * directly. Such writes bypass the setters and leave the dirty flag unchanged.
     */
    protected int m_nEntryID;
    /**
     * Date and time are plain ints, stored and compared exactly as given. No parsing or range
     * check happens here.
     */
    protected int m_nStartDate;
    protected int m_nStartTime;
    /**
     * Every string field starts as null under the no-arg constructor, and any setter may store
     * null again. Code reading these fields must allow for null.
     */
    protected String m_strModality;
    protected String m_strScheduledAet;
    protected String m_strStepID;
    protected String m_strStepDesc;
    protected String m_strProcedureID;
    protected String m_strProcedureDesc;
    protected String m_strStudyInstanceUID;
    protected String m_strStudyDesc;
    protected String m_strAccessionNumber;
    protected String m_strPerformingPhysFirstName;
    protected String m_strPerformingPhysLastName;
    protected String m_strReferringPhysFirstName;
    protected String m_strReferringPhysLastName;
    protected String m_strRequestingPhysFirstName;
    protected String m_strRequestingPhysLastName;
    protected String m_strProviderID;
    protected String m_strScannerID;
    protected String m_strClinicID;
    /**
     * The only int field declared after the strings. Its position matches IDX_PatientID, the last
     * index.
     */
    protected int m_nPatientID;

    /**
     * There is one length constant for each of the eighteen string fields. StepID and ProcedureID
     * allow 60 and the rest allow 255. The setters store strings without checking them against
     * these values, so a longer string is kept whole.
     */
    public static final short LEN_Modality = 255;
    public static final short LEN_ScheduledAet = 255;
    public static final short LEN_StepID = 60;
    public static final short LEN_StepDesc = 255;
    public static final short LEN_ProcedureID = 60;
    public static final short LEN_ProcedureDesc = 255;
    public static final short LEN_StudyInstanceUID = 255;
    public static final short LEN_StudyDesc = 255;
    public static final short LEN_AccessionNumber = 255;
    public static final short LEN_PerformingPhysFirstName = 255;
    public static final short LEN_PerformingPhysLastName = 255;
    public static final short LEN_ReferringPhysFirstName = 255;
    public static final short LEN_ReferringPhysLastName = 255;
    public static final short LEN_RequestingPhysFirstName = 255;
    public static final short LEN_RequestingPhysLastName = 255;
    public static final short LEN_ProviderID = 255;
    public static final short LEN_ScannerID = 255;
    public static final short LEN_ClinicID = 255;

    /**
     * The indexes follow the field declaration order, ints and strings mixed, running from 0 for
     * EntryID to 21 for PatientID. isEqual compares the fields in this same order.
     */
    public static final short IDX_EntryID = 0;
    public static final short IDX_StartDate = 1;
    public static final short IDX_StartTime  = 2;
    public static final short IDX_Modality = 3;
    public static final short IDX_ScheduledAet = 4;
    public static final short IDX_StepID = 5;
    public static final short IDX_StepDesc =  6;
    public static final short IDX_ProcedureID = 7;
    public static final short IDX_ProcedureDesc = 8;
    public static final short IDX_StudyInstanceUID = 9;
    public static final short IDX_StudyDesc = 10;
    public static final short IDX_AccessionNumber = 11;
    public static final short IDX_PerformingPhysFirstName = 12;
    public static final short IDX_PerformingPhysLastName = 13;
    public static final short IDX_ReferringPhysFirstName = 14;
    public static final short IDX_ReferringPhysLastName = 15;
    public static final short IDX_RequestingPhysFirstName = 16;
    public static final short IDX_RequestingPhysLastName = 17;
    public static final short IDX_ProviderID = 18;
    public static final short IDX_ScannerID = 19;
    public static final short IDX_ClinicID = 20;
    public static final short IDX_PatientID = 21;

    /**
     * Equals IDX_PatientID plus one, the count of value fields. Adding a field means adding an
     * IDX_ constant and raising this number to match.
     */
    public static final short NUM_FIELDS = 22;

    /**
     * Leaves the ints at 0 and the strings at null. Setting the flag to false repeats the field
     * default and makes the clean start explicit.
     */
    public WorklistEntry() {
        m_bIsDirty = false;
    }

    /**
     * Reading the first field of the argument throws NullPointerException when the argument is
     * null. The new entry is clean even when the source is dirty.
     */
    public WorklistEntry(WorklistEntry dicomwlentry) {
        m_bIsDirty = false;

        this.m_nEntryID = dicomwlentry.m_nEntryID;
        this.m_nStartDate = dicomwlentry.m_nStartDate;
        this.m_nStartTime = dicomwlentry.m_nStartTime;

        // Each string is copied through new String only when the source value is non-null, since
        // new String(null) would throw. A skipped field stays at its default null, which still
        // matches the source.
        if (dicomwlentry.m_strModality != null)
            this.m_strModality = new String(dicomwlentry.m_strModality);
        if (dicomwlentry.m_strScheduledAet != null)
            this.m_strScheduledAet = new String(dicomwlentry.m_strScheduledAet);
        if (dicomwlentry.m_strStepID != null)
            this.m_strStepID = new String(dicomwlentry.m_strStepID);
        if (dicomwlentry.m_strStepDesc != null)
            this.m_strStepDesc = new String(dicomwlentry.m_strStepDesc);

        if (dicomwlentry.m_strProcedureID != null)
            this.m_strProcedureID = new String(dicomwlentry.m_strProcedureID);
        if (dicomwlentry.m_strProcedureDesc != null)
            this.m_strProcedureDesc = new String(dicomwlentry.m_strProcedureDesc);

        if (dicomwlentry.m_strStudyInstanceUID != null)
            this.m_strStudyInstanceUID = new String(dicomwlentry.m_strStudyInstanceUID);
        if (dicomwlentry.m_strStudyDesc != null)
            this.m_strStudyDesc = new String(dicomwlentry.m_strStudyDesc);
        if (dicomwlentry.m_strAccessionNumber != null)
            this.m_strAccessionNumber = new String(dicomwlentry.m_strAccessionNumber);

        if (dicomwlentry.m_strPerformingPhysFirstName != null)
            this.m_strPerformingPhysFirstName = new String(dicomwlentry.m_strPerformingPhysFirstName);
        if (dicomwlentry.m_strPerformingPhysLastName != null)
            this.m_strPerformingPhysLastName = new String(dicomwlentry.m_strPerformingPhysLastName);

        if (dicomwlentry.m_strReferringPhysFirstName != null)
            this.m_strReferringPhysFirstName = new String(dicomwlentry.m_strReferringPhysFirstName);
        if (dicomwlentry.m_strReferringPhysLastName != null)
            this.m_strReferringPhysLastName = new String(dicomwlentry.m_strReferringPhysLastName);

        if (dicomwlentry.m_strRequestingPhysFirstName != null)
            this.m_strRequestingPhysFirstName = new String(dicomwlentry.m_strRequestingPhysFirstName);
        if (dicomwlentry.m_strRequestingPhysLastName != null)
            this.m_strRequestingPhysLastName = new String(dicomwlentry.m_strRequestingPhysLastName);

        if (dicomwlentry.m_strProviderID != null)
            this.m_strProviderID = new String(dicomwlentry.m_strProviderID);
        if (dicomwlentry.m_strScannerID != null)
            this.m_strScannerID = new String(dicomwlentry.m_strScannerID);
        if (dicomwlentry.m_strClinicID != null)
            this.m_strClinicID = new String(dicomwlentry.m_strClinicID);

        // The patient ID is copied last, so every one of the 22 value fields is carried over.
        this.m_nPatientID = dicomwlentry.m_nPatientID;
    }

    /**
     * Compares all 22 value fields in IDX order and returns false at the first difference. This is
     * a separate method, not an override of equals, so hash-based collections and List.contains do
     * not use it. A null argument throws NullPointerException on the first comparison.
     */
    public boolean isEqual(WorklistEntry dicomwlentry) {
        if (dicomwlentry.m_nEntryID != this.m_nEntryID)
            return false;
        if (dicomwlentry.m_nStartDate != this.m_nStartDate)
            return false;
        if (dicomwlentry.m_nStartTime != this.m_nStartTime)
            return false;
        // The first test catches the case where exactly one side is null. The else test runs
        // equals only when both sides are non-null, because the first test has already ruled out a
        // mixed pair. Two nulls pass both tests and count as equal. The comparison is
        // case-sensitive, so "CT" against "ct" returns false.
        if (((dicomwlentry.m_strModality != null) && (this.m_strModality == null)) || ((dicomwlentry.m_strModality == null) && (this.m_strModality != null)))
            return false;
        else if (dicomwlentry.m_strModality != null && dicomwlentry.m_strModality.equals(this.m_strModality) == false)
            return false;
        if (((dicomwlentry.m_strScheduledAet != null) && (this.m_strScheduledAet == null)) || ((dicomwlentry.m_strScheduledAet == null) && (this.m_strScheduledAet != null)))
            return false;
        else if (dicomwlentry.m_strScheduledAet != null && dicomwlentry.m_strScheduledAet.equals(this.m_strScheduledAet) == false)
            return false;
        if (((dicomwlentry.m_strStepID != null) && (this.m_strStepID == null)) || ((dicomwlentry.m_strStepID == null) && (this.m_strStepID != null)))
            return false;
        else if (dicomwlentry.m_strStepID != null && dicomwlentry.m_strStepID.equals(this.m_strStepID) == false)
            return false;
        if (((dicomwlentry.m_strStepDesc != null) && (this.m_strStepDesc == null)) || ((dicomwlentry.m_strStepDesc == null) && (this.m_strStepDesc != null)))
            return false;
        else if (dicomwlentry.m_strStepDesc != null && dicomwlentry.m_strStepDesc.equals(this.m_strStepDesc) == false)
            return false;
        if (((dicomwlentry.m_strProcedureID != null) && (this.m_strProcedureID == null)) || ((dicomwlentry.m_strProcedureID == null) && (this.m_strProcedureID != null)))
            return false;
        else if (dicomwlentry.m_strProcedureID != null && dicomwlentry.m_strProcedureID.equals(this.m_strProcedureID) == false)
            return false;
        if (((dicomwlentry.m_strProcedureDesc != null) && (this.m_strProcedureDesc == null)) || ((dicomwlentry.m_strProcedureDesc == null) && (this.m_strProcedureDesc != null)))
            return false;
        else if (dicomwlentry.m_strProcedureDesc != null && dicomwlentry.m_strProcedureDesc.equals(this.m_strProcedureDesc) == false)
            return false;
        // Study UID, description and accession number follow the same null-then-equals pattern as
        // every other string field.
        if (((dicomwlentry.m_strStudyInstanceUID != null) && (this.m_strStudyInstanceUID == null)) || ((dicomwlentry.m_strStudyInstanceUID == null) && (this.m_strStudyInstanceUID != null)))
            return false;
        else if (dicomwlentry.m_strStudyInstanceUID != null && dicomwlentry.m_strStudyInstanceUID.equals(this.m_strStudyInstanceUID) == false)
            return false;
        if (((dicomwlentry.m_strStudyDesc != null) && (this.m_strStudyDesc == null)) || ((dicomwlentry.m_strStudyDesc == null) && (this.m_strStudyDesc != null)))
            return false;
        else if (dicomwlentry.m_strStudyDesc != null && dicomwlentry.m_strStudyDesc.equals(this.m_strStudyDesc) == false)
            return false;
        if (((dicomwlentry.m_strAccessionNumber != null) && (this.m_strAccessionNumber == null)) || ((dicomwlentry.m_strAccessionNumber == null) && (this.m_strAccessionNumber != null)))
            return false;
        else if (dicomwlentry.m_strAccessionNumber != null && dicomwlentry.m_strAccessionNumber.equals(this.m_strAccessionNumber) == false)
            return false;
        if (((dicomwlentry.m_strPerformingPhysFirstName != null) && (this.m_strPerformingPhysFirstName == null)) || ((dicomwlentry.m_strPerformingPhysFirstName == null) && (this.m_strPerformingPhysFirstName != null)))
            return false;
        else if (dicomwlentry.m_strPerformingPhysFirstName != null && dicomwlentry.m_strPerformingPhysFirstName.equals(this.m_strPerformingPhysFirstName) == false)
            return false;
        if (((dicomwlentry.m_strPerformingPhysLastName != null) && (this.m_strPerformingPhysLastName == null)) || ((dicomwlentry.m_strPerformingPhysLastName == null) && (this.m_strPerformingPhysLastName != null)))
            return false;
        else if (dicomwlentry.m_strPerformingPhysLastName != null && dicomwlentry.m_strPerformingPhysLastName.equals(this.m_strPerformingPhysLastName) == false)
            return false;
        if (((dicomwlentry.m_strReferringPhysFirstName != null) && (this.m_strReferringPhysFirstName == null)) || ((dicomwlentry.m_strReferringPhysFirstName == null) && (this.m_strReferringPhysFirstName != null)))
            return false;
        else if (dicomwlentry.m_strReferringPhysFirstName != null && dicomwlentry.m_strReferringPhysFirstName.equals(this.m_strReferringPhysFirstName) == false)
            return false;
        if (((dicomwlentry.m_strReferringPhysLastName != null) && (this.m_strReferringPhysLastName == null)) || ((dicomwlentry.m_strReferringPhysLastName == null) && (this.m_strReferringPhysLastName != null)))
            return false;
        else if (dicomwlentry.m_strReferringPhysLastName != null && dicomwlentry.m_strReferringPhysLastName.equals(this.m_strReferringPhysLastName) == false)
            return false;
        if (((dicomwlentry.m_strRequestingPhysFirstName != null) && (this.m_strRequestingPhysFirstName == null)) || ((dicomwlentry.m_strRequestingPhysFirstName == null) && (this.m_strRequestingPhysFirstName != null)))
            return false;
        else if (dicomwlentry.m_strRequestingPhysFirstName != null && dicomwlentry.m_strRequestingPhysFirstName.equals(this.m_strRequestingPhysFirstName) == false)
            return false;
        if (((dicomwlentry.m_strRequestingPhysLastName != null) && (this.m_strRequestingPhysLastName == null)) || ((dicomwlentry.m_strRequestingPhysLastName == null) && (this.m_strRequestingPhysLastName != null)))
            return false;
        else if (dicomwlentry.m_strRequestingPhysLastName != null && dicomwlentry.m_strRequestingPhysLastName.equals(this.m_strRequestingPhysLastName) == false)
            return false;
        if (((dicomwlentry.m_strProviderID != null) && (this.m_strProviderID == null)) || ((dicomwlentry.m_strProviderID == null) && (this.m_strProviderID != null)))
            return false;
        else if (dicomwlentry.m_strProviderID != null && dicomwlentry.m_strProviderID.equals(this.m_strProviderID) == false)
            return false;
        if (((dicomwlentry.m_strScannerID != null) && (this.m_strScannerID == null)) || ((dicomwlentry.m_strScannerID == null) && (this.m_strScannerID != null)))
            return false;
        else if (dicomwlentry.m_strScannerID != null && dicomwlentry.m_strScannerID.equals(this.m_strScannerID) == false)
            return false;
        if (((dicomwlentry.m_strClinicID != null) && (this.m_strClinicID == null)) || ((dicomwlentry.m_strClinicID == null) && (this.m_strClinicID != null)))
            return false;
        else if (dicomwlentry.m_strClinicID != null && dicomwlentry.m_strClinicID.equals(this.m_strClinicID) == false)
            return false;
        // The patient ID is compared after all the strings. An entry that matches in every string
        // but has a different patient ID is still unequal.
        if (dicomwlentry.m_nPatientID != this.m_nPatientID)
            return false;

        // Reached only when every field matched, including entries whose string fields are all
        // null.
        return true;
    }

    /**
     * Reports whether any setter ran since construction or the last setClean.
     */
    public boolean isDirty() {
        return m_bIsDirty;
    }

    /**
     * Outside the constructors, this is the only way to lower the flag. The field values are left
     * as they are.
     */
    public void setClean() {
        m_bIsDirty = false;
    }

    public int getEntryID() {
        return m_nEntryID;
    }

    /**
     * The flag is raised unconditionally. For example, setEntryID(5) on an entry already holding 5
     * still marks it dirty.
     */
    public void setEntryID(int nEntryID) {
        m_nEntryID = nEntryID;
        this.m_bIsDirty = true;
    }

    public int getStartDate() {
        return m_nStartDate;
    }

    /**
     * Stores the int unchanged, with no range check.
     */
    public void setStartDate(int nStartDate) {
        m_nStartDate = nStartDate;
        this.m_bIsDirty = true;
    }

    public int getStartTime() {
        return m_nStartTime;
    }

    public void setStartTime(int nStartTime) {
        m_nStartTime = nStartTime;
        this.m_bIsDirty = true;
    }

    public String getModality() {
        return m_strModality;
    }

    /**
     * Stores the given reference as is, null included. No length check against LEN_Modality or
     * trimming is done.
     */
    public void setModality(String strModality) {
        m_strModality = strModality;
        this.m_bIsDirty = true;
    }

    public String getScheduledAet() {
        return m_strScheduledAet;
    }

    public void setScheduledAet(String strScheduledAet) {
        m_strScheduledAet = strScheduledAet;
        this.m_bIsDirty = true;
    }

    public String getStepID() {
        return m_strStepID;
    }

    /**
     * A step ID longer than LEN_StepID, which is 60, is still stored whole.
     */
    public void setStepID(String strStepID) {
        m_strStepID = strStepID;
        this.m_bIsDirty = true;
    }

    public String getStepDesc() {
        return m_strStepDesc;
    }

    public void setStepDesc(String strStepDesc) {
        m_strStepDesc = strStepDesc;
        this.m_bIsDirty = true;
    }

    public String getProcedureID() {
        return m_strProcedureID;
    }

    public void setProcedureID(String strProcedureID) {
        m_strProcedureID = strProcedureID;
        this.m_bIsDirty = true;
    }

    public String getProcedureDesc() {
        return m_strProcedureDesc;
    }

    public void setProcedureDesc(String strProcedureDesc) {
        m_strProcedureDesc = strProcedureDesc;
        this.m_bIsDirty = true;
    }

    public String getStudyInstanceUID() {
        return m_strStudyInstanceUID;
    }

    /**
     * Null is accepted. isEqual then treats this field as equal only to another null.
     */
    public void setStudyInstanceUID(String strStudyInstanceUID) {
        m_strStudyInstanceUID = strStudyInstanceUID;
        this.m_bIsDirty = true;
    }

    public String getStudyDesc() {
        return m_strStudyDesc;
    }

    public void setStudyDesc(String strStudyDesc) {
        m_strStudyDesc = strStudyDesc;
        this.m_bIsDirty = true;
    }

    public String getAccessionNumber() {
        return m_strAccessionNumber;
    }

    public void setAccessionNumber(String strAccessionNumber) {
        m_strAccessionNumber = strAccessionNumber;
        this.m_bIsDirty = true;
    }

    public String getPerformingPhysFirstName() {
        return m_strPerformingPhysFirstName;
    }

    public void setPerformingPhysFirstName(String strPerformingPhysFirstName) {
        m_strPerformingPhysFirstName = strPerformingPhysFirstName;
        this.m_bIsDirty = true;
    }

    public String getPerformingPhysLastName() {
        return m_strPerformingPhysLastName;
    }

    /**
     * Each name part is stored separately, so first and last names compare independently in
     * isEqual.
     */
    public void setPerformingPhysLastName(String strPerformingPhysLastName) {
        m_strPerformingPhysLastName = strPerformingPhysLastName;
        this.m_bIsDirty = true;
    }

    public String getReferringPhysFirstName() {
        return m_strReferringPhysFirstName;
    }

    public void setReferringPhysFirstName(String strReferringPhysFirstName) {
        m_strReferringPhysFirstName = strReferringPhysFirstName;
        this.m_bIsDirty = true;
    }

    public String getReferringPhysLastName() {
        return m_strReferringPhysLastName;
    }

    public void setReferringPhysLastName(String strReferringPhysLastName) {
        m_strReferringPhysLastName = strReferringPhysLastName;
        this.m_bIsDirty = true;
    }

    public String getRequestingPhysFirstName() {
        return m_strRequestingPhysFirstName;
    }

    public void setRequestingPhysFirstName(String strRequestingPhysFirstName) {
        m_strRequestingPhysFirstName = strRequestingPhysFirstName;
        this.m_bIsDirty = true;
    }

    public String getRequestingPhysLastName() {
        return m_strRequestingPhysLastName;
    }

    /**
     * Like every setter, this replaces the value and raises the flag even when the new value
     * equals the old one.
     */
    public void setRequestingPhysLastName(String strRequestingPhysLastName) {
        m_strRequestingPhysLastName = strRequestingPhysLastName;
        this.m_bIsDirty = true;
    }

    public String getProviderID() {
        return m_strProviderID;
    }

    public void setProviderID(String strProviderID) {
        m_strProviderID = strProviderID;
        this.m_bIsDirty = true;
    }

    public String getScannerID() {
        return m_strScannerID;
    }

    public void setScannerID(String strScannerID) {
        m_strScannerID = strScannerID;
        this.m_bIsDirty = true;
    }

    public String getClinicID() {
        return m_strClinicID;
    }

    /**
     * Stores the reference as given. A later setClean does not undo the value, only the flag.
     */
    public void setClinicID(String strClinicID) {
        m_strClinicID = strClinicID;
        this.m_bIsDirty = true;
    }

    public int getPatientID() {
        return m_nPatientID;
    }

    /**
     * This is the last setter. Like the others, it raises the flag that isDirty reports until
     * setClean runs.
     */
    public void setPatientID(int nPatientID) {
        m_nPatientID = nPatientID;
        this.m_bIsDirty = true;
    }
}
