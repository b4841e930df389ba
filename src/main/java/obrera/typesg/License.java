/*
 * Holds one license record as a serializable bean of thirteen int and eleven String fields, with
 * accessors that mark the object dirty on every write. A caller writes fields through the setters,
 * reads isDirty to learn whether anything was written since construction or the last setClean, and
 * calls setClean once it has handled those writes. The copy constructor and isEqual walk the same
 * twenty-four fields that the IDX constants number and NUM_FIELDS counts, so a field added here
 * must be added to both methods as well as to the constants.
 */
package obrera.typesg;

import java.io.Serializable;

public class License implements Serializable {

    /**
     * Starts false and is set by every setter, whatever value it writes; only setClean clears it.
     * It is not compared by isEqual and not copied by the copy constructor, and, being neither
     * static nor transient, it is serialized along with the other fields.
     */
    private boolean m_bIsDirty = false;

    protected int m_nLicenseID;
    protected int m_nHistoryID;
    /**
     * Defaults to 1 for a new object; the copy constructor replaces it with the source's value.
     */
    protected int m_nStatus = 1;
    protected int m_nUpdatedBy;
    protected int m_nUpdatedDate;
    protected int m_nUpdatedTime;
    protected int m_nExpiryDate;
    protected int m_nNumberUsers;
    protected String m_strName;
    protected String m_strEmail;
    protected String m_strDealer;
    protected String m_strComments;
    protected String m_strSerialNumber;
    protected String m_strCountry;
    protected int m_nSoftwareID;
    protected int m_nVersion;
    protected int m_nCreationDate;
    protected int m_nCreationTime;
    protected int m_nSubscriptionPeriod;
    protected String m_strExternalID;
    protected String m_strUniqueID;
    protected String m_strCompID;
    protected String m_strFactoryCustomerID;
    protected String m_strEndCustomerID;

    /**
     * Length figures for the string fields; the setters store strings as given and never compare
     * them against these values, so any check against them is left to the caller.
     */
    public static final short LEN_Name = 100;
    public static final short LEN_Email = 100;
    public static final short LEN_Dealer = 100;
    public static final short LEN_Comments = 100;
    public static final short LEN_SerialNumber = 1024;
    public static final short LEN_Country = 3;
    public static final short LEN_ExternalID = 32;
    public static final short LEN_UniqueID = 200;
    public static final short LEN_CompID = 20;
    public static final short LEN_FactoryCustomerID = 9;
    public static final short LEN_EndCustomerID = 9;


    /**
     * Positions 0 to 23 follow the order in which the fields are declared, with no gaps, so
     * NUM_FIELDS equals the highest index plus one; keep both in step when a field is added or
     * reordered.
     */
    public static final short IDX_LicenseID = 0;
    public static final short IDX_HistoryID = 1;
    public static final short IDX_Status = 2;
    public static final short IDX_UpdatedBy = 3;
    public static final short IDX_UpdatedDate = 4;
    public static final short IDX_UpdatedTime = 5;
    public static final short IDX_ExpiryDate = 6;
    public static final short IDX_NumberUsers = 7;
    public static final short IDX_Name = 8;
    public static final short IDX_Email = 9;
    public static final short IDX_Dealer = 10;
    public static final short IDX_Comments = 11;
    public static final short IDX_SerialNumber = 12;
    public static final short IDX_Country = 13;
    public static final short IDX_SoftwareID = 14;
    public static final short IDX_Version = 15;
    public static final short IDX_CreationDate = 16;
    public static final short IDX_CreationTime = 17;
    public static final short IDX_SubscriptionPeriod = 18;
    public static final short IDX_ExternalID = 19;
    public static final short IDX_UniqueID = 20;
    public static final short IDX_CompID = 21;
    public static final short IDX_FactoryCustomerID = 22;
    public static final short IDX_EndCustomerID = 23;

    public static final short NUM_FIELDS = 24;



    /**
     * Leaves every int at zero except status, which is 1, every String null, and the object clean.
     */
    public License() {
    }

    /**
     * Makes a field-by-field copy of obj; a null obj throws NullPointerException on the first
     * read. Each non-null string gets a new String with the same characters, while null strings
     * stay null through the default. The new object starts clean even when obj is dirty, because
     * the dirty flag is not copied.
     */
    public License(License obj) {

        m_nLicenseID = obj.m_nLicenseID;
        m_nHistoryID = obj.m_nHistoryID;
        m_nStatus = obj.m_nStatus;
        m_nUpdatedBy = obj.m_nUpdatedBy;
        m_nUpdatedDate = obj.m_nUpdatedDate;
        m_nUpdatedTime = obj.m_nUpdatedTime;
        m_nExpiryDate = obj.m_nExpiryDate;
        m_nNumberUsers = obj.m_nNumberUsers;
        // The guard, repeated for every string, is needed because new String(null) throws
        // NullPointerException; skipping it leaves the copy's field null.
        if (obj.m_strName != null)
            m_strName = new String(obj.m_strName);
        if (obj.m_strEmail != null)
            m_strEmail = new String(obj.m_strEmail);
        if (obj.m_strDealer != null)
            m_strDealer = new String(obj.m_strDealer);
        if (obj.m_strComments != null)
            m_strComments = new String(obj.m_strComments);
        if (obj.m_strSerialNumber != null)
            m_strSerialNumber = new String(obj.m_strSerialNumber);
        if (obj.m_strCountry != null)
            m_strCountry = new String(obj.m_strCountry);
        m_nSoftwareID = obj.m_nSoftwareID;
        m_nVersion = obj.m_nVersion;
        m_nCreationDate = obj.m_nCreationDate;
        m_nCreationTime = obj.m_nCreationTime;
        m_nSubscriptionPeriod = obj.m_nSubscriptionPeriod;
        if (obj.m_strExternalID != null)
            m_strExternalID = new String(obj.m_strExternalID);
        if (obj.m_strUniqueID != null)
            m_strUniqueID = new String(obj.m_strUniqueID);
        if (obj.m_strCompID != null)
            m_strCompID = new String(obj.m_strCompID);
        if (obj.m_strFactoryCustomerID != null)
            m_strFactoryCustomerID = new String(obj.m_strFactoryCustomerID);
        if (obj.m_strEndCustomerID != null)
            m_strEndCustomerID = new String(obj.m_strEndCustomerID);
    }


    /**
     * Compares all twenty-four fields in declaration order and returns false at the first
     * mismatch, true only if none differs; the dirty flag is ignored, and a null obj throws
     * NullPointerException. Ints compare by value and strings by equals, where two nulls count as
     * equal and a null against a non-null counts as different. For example, a name of null here
     * against "" in obj returns false at the first name check, before equals is reached.
     */
    public boolean isEqual(License obj) {

        if (obj.m_nLicenseID != m_nLicenseID)
            return false;
        if (obj.m_nHistoryID != m_nHistoryID)
            return false;
        if (obj.m_nStatus != m_nStatus)
            return false;
        if (obj.m_nUpdatedBy != m_nUpdatedBy)
            return false;
        if (obj.m_nUpdatedDate != m_nUpdatedDate)
            return false;
        if (obj.m_nUpdatedTime != m_nUpdatedTime)
            return false;
        if (obj.m_nExpiryDate != m_nExpiryDate)
            return false;
        if (obj.m_nNumberUsers != m_nNumberUsers)
            return false;
        // This pair of checks, repeated for every string field, rejects a null on exactly one
        // side; once it passes, both are null or both are non-null, so the equals call below only
        // runs when both sides hold a string.
        if ((obj.m_strName != null && m_strName == null) || (obj.m_strName == null && m_strName != null))
            return false;
        if (obj.m_strName != null && !obj.m_strName.equals(m_strName))
            return false;
        if ((obj.m_strEmail != null && m_strEmail == null) || (obj.m_strEmail == null && m_strEmail != null))
            return false;
        if (obj.m_strEmail != null && !obj.m_strEmail.equals(m_strEmail))
            return false;
        if ((obj.m_strDealer != null && m_strDealer == null) || (obj.m_strDealer == null && m_strDealer != null))
            return false;
        if (obj.m_strDealer != null && !obj.m_strDealer.equals(m_strDealer))
            return false;
        if ((obj.m_strComments != null && m_strComments == null) || (obj.m_strComments == null && m_strComments != null))
            return false;
        if (obj.m_strComments != null && !obj.m_strComments.equals(m_strComments))
            return false;
        if ((obj.m_strSerialNumber != null && m_strSerialNumber == null) || (obj.m_strSerialNumber == null && m_strSerialNumber != null))
            return false;
        if (obj.m_strSerialNumber != null && !obj.m_strSerialNumber.equals(m_strSerialNumber))
            return false;
        if ((obj.m_strCountry != null && m_strCountry == null) || (obj.m_strCountry == null && m_strCountry != null))
            return false;
        if (obj.m_strCountry != null && !obj.m_strCountry.equals(m_strCountry))
            return false;
        if (obj.m_nSoftwareID != m_nSoftwareID)
            return false;
        if (obj.m_nVersion != m_nVersion)
            return false;
        if (obj.m_nCreationDate != m_nCreationDate)
            return false;
        if (obj.m_nCreationTime != m_nCreationTime)
            return false;
        if (obj.m_nSubscriptionPeriod != m_nSubscriptionPeriod)
            return false;
        if ((obj.m_strExternalID != null && m_strExternalID == null) || (obj.m_strExternalID == null && m_strExternalID != null))
            return false;
        if (obj.m_strExternalID != null && !obj.m_strExternalID.equals(m_strExternalID))
            return false;
        if ((obj.m_strUniqueID != null && m_strUniqueID == null) || (obj.m_strUniqueID == null && m_strUniqueID != null))
            return false;
        if (obj.m_strUniqueID != null && !obj.m_strUniqueID.equals(m_strUniqueID))
            return false;
        if ((obj.m_strCompID != null && m_strCompID == null) || (obj.m_strCompID == null && m_strCompID != null))
            return false;
        if (obj.m_strCompID != null && !obj.m_strCompID.equals(m_strCompID))
            return false;
        if ((obj.m_strFactoryCustomerID != null && m_strFactoryCustomerID == null) || (obj.m_strFactoryCustomerID == null && m_strFactoryCustomerID != null))
            return false;
        if (obj.m_strFactoryCustomerID != null && !obj.m_strFactoryCustomerID.equals(m_strFactoryCustomerID))
            return false;
        if ((obj.m_strEndCustomerID != null && m_strEndCustomerID == null) || (obj.m_strEndCustomerID == null && m_strEndCustomerID != null))
            return false;
        // Last comparison; reaching the return below means every field matched.
        if (obj.m_strEndCustomerID != null && !obj.m_strEndCustomerID.equals(m_strEndCustomerID))
            return false;


        return true;
    }


    /**
     * True when any setter has run since construction or the last setClean, even if it wrote the
     * value already held.
     */
    public boolean isDirty() {
        return m_bIsDirty;
    }


    /**
     * Clears only the flag; field values are left as they are.
     */
    public void setClean() {
        m_bIsDirty = false;
    }

    public int getLicenseID() {
        return m_nLicenseID;
    }

    /**
     * Like every setter here, stores val without checks and marks the object dirty; for example
     * setLicenseID(5) on a clean object whose ID is already 5 still makes isDirty return true.
     */
    public void setLicenseID(int val) {
        m_nLicenseID = val;
        m_bIsDirty = true;
    }

    public int getHistoryID() {
        return m_nHistoryID;
    }

    public void setHistoryID(int val) {
        m_nHistoryID = val;
        m_bIsDirty = true;
    }

    public int getStatus() {
        return m_nStatus;
    }

    public void setStatus(int val) {
        m_nStatus = val;
        m_bIsDirty = true;
    }

    public int getUpdatedBy() {
        return m_nUpdatedBy;
    }

    public void setUpdatedBy(int val) {
        m_nUpdatedBy = val;
        m_bIsDirty = true;
    }

    public int getUpdatedDate() {
        return m_nUpdatedDate;
    }

    public void setUpdatedDate(int val) {
        m_nUpdatedDate = val;
        m_bIsDirty = true;
    }

    public int getUpdatedTime() {
        return m_nUpdatedTime;
    }

    public void setUpdatedTime(int val) {
        m_nUpdatedTime = val;
        m_bIsDirty = true;
    }

    public int getExpiryDate() {
        return m_nExpiryDate;
    }

    public void setExpiryDate(int val) {
        m_nExpiryDate = val;
        m_bIsDirty = true;
    }

    public int getNumberUsers() {
        return m_nNumberUsers;
    }

    public void setNumberUsers(int val) {
        m_nNumberUsers = val;
        m_bIsDirty = true;
    }

    public String getName() {
        return m_strName;
    }

    /**
     * String setters keep the reference they are given, null included, unlike the copy
     * constructor, which builds new String objects.
     */
    public void setName(String val) {
        m_strName = val;
        m_bIsDirty = true;
    }

    public String getEmail() {
        return m_strEmail;
    }

    public void setEmail(String val) {
        m_strEmail = val;
        m_bIsDirty = true;
    }

    public String getDealer() {
        return m_strDealer;
    }

    public void setDealer(String val) {
        m_strDealer = val;
        m_bIsDirty = true;
    }

    public String getComments() {
        return m_strComments;
    }

    public void setComments(String val) {
        m_strComments = val;
        m_bIsDirty = true;
    }

    public String getSerialNumber() {
        return m_strSerialNumber;
    }

    public void setSerialNumber(String val) {
        m_strSerialNumber = val;
        m_bIsDirty = true;
    }

    public String getCountry() {
        return m_strCountry;
    }

    public void setCountry(String val) {
        m_strCountry = val;
        m_bIsDirty = true;
    }

    public int getSoftwareID() {
        return m_nSoftwareID;
    }

    public void setSoftwareID(int val) {
        m_nSoftwareID = val;
        m_bIsDirty = true;
    }

    public int getVersion() {
        return m_nVersion;
    }

    public void setVersion(int val) {
        m_nVersion = val;
        m_bIsDirty = true;
    }

    public int getCreationDate() {
        return m_nCreationDate;
    }

    public void setCreationDate(int val) {
        m_nCreationDate = val;
        m_bIsDirty = true;
    }

    public int getCreationTime() {
        return m_nCreationTime;
    }

    public void setCreationTime(int val) {
        m_nCreationTime = val;
        m_bIsDirty = true;
    }

    public int getSubscriptionPeriod() {
        return m_nSubscriptionPeriod;
    }

    public void setSubscriptionPeriod(int val) {
        m_nSubscriptionPeriod = val;
        m_bIsDirty = true;
    }

    public String getExternalID() {
        return m_strExternalID;
    }

    public void setExternalID(String val) {
        m_strExternalID = val;
        m_bIsDirty = true;
    }

    public String getUniqueID() {
        return m_strUniqueID;
    }

    public void setUniqueID(String val) {
        m_strUniqueID = val;
        m_bIsDirty = true;
    }

    public String getCompID() {
        return m_strCompID;
    }

    public void setCompID(String val) {
        m_strCompID = val;
        m_bIsDirty = true;
    }

    public String getFactoryCustomerID() {
        return m_strFactoryCustomerID;
    }

    public void setFactoryCustomerID(String val) {
        m_strFactoryCustomerID = val;
        m_bIsDirty = true;
    }

    public String getEndCustomerID() {
        return m_strEndCustomerID;
    }

    /**
     * Last of the twenty-four setters; a field added after it also needs a copy in the
     * constructor, a comparison in isEqual, and IDX and NUM_FIELDS entries.
     */
    public void setEndCustomerID(String val) {
        m_strEndCustomerID = val;
        m_bIsDirty = true;
    }


}
