/*
 * Holds one module record as a serializable bean of ten int fields, one of which carries a license
 * ID, with setters that set a dirty flag on every write. Callers write through the setters, check
 * isDirty, and call setClean after handling the writes. The copy constructor and isEqual cover the
 * same ten fields that the IDX constants number 0 to 9, so all three must change together when a
 * field is added.
 */
package obrera.typesg;

import java.io.Serializable;

public class Module implements Serializable {

    /**
     * Set by every setter and cleared only by setClean; neither copied by the copy constructor nor
     * compared by isEqual.
     */
    private boolean m_bIsDirty = false;

    protected int m_nModuleID;
    protected int m_nHistoryID;
    protected int m_nStatus = 1;
    protected int m_nUpdatedBy;
    protected int m_nUpdatedDate;
    protected int m_nUpdatedTime;
    protected int m_nLicenseID;
    protected int m_nModuleCode;
    protected int m_nNumberUsers;
    protected int m_nExpiryDate;

    /**
     * Indexes follow the field declaration order without gaps, so NUM_FIELDS, 10, is one past the
     * last index.
     */
    public static final short IDX_ModuleID = 0;
    public static final short IDX_HistoryID = 1;
    public static final short IDX_Status = 2;
    public static final short IDX_UpdatedBy = 3;
    public static final short IDX_UpdatedDate = 4;
    public static final short IDX_UpdatedTime = 5;
    public static final short IDX_LicenseID = 6;
    public static final short IDX_ModuleCode = 7;
    public static final short IDX_NumberUsers = 8;
    public static final short IDX_ExpiryDate = 9;

    public static final short NUM_FIELDS = 10;



    /**
     * Leaves every int at zero except status, which is 1, and the object clean.
     */
    public Module() {
    }

    /**
     * Copies all ten ints from obj, which must not be null; with no object-typed fields, the copy
     * shares nothing with obj. The copy starts clean whatever obj's flag says.
     */
    public Module(Module obj) {

        m_nModuleID = obj.m_nModuleID;
        m_nHistoryID = obj.m_nHistoryID;
        m_nStatus = obj.m_nStatus;
        m_nUpdatedBy = obj.m_nUpdatedBy;
        m_nUpdatedDate = obj.m_nUpdatedDate;
        m_nUpdatedTime = obj.m_nUpdatedTime;
        m_nLicenseID = obj.m_nLicenseID;
        m_nModuleCode = obj.m_nModuleCode;
        m_nNumberUsers = obj.m_nNumberUsers;
        m_nExpiryDate = obj.m_nExpiryDate;
    }


    /**
     * Compares the ten ints by value in declaration order, returning false at the first difference
     * and true otherwise; the dirty flag is ignored, so a dirty copy still equals its clean
     * source, and a null obj throws NullPointerException.
     */
    public boolean isEqual(Module obj) {

        if (obj.m_nModuleID != m_nModuleID)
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
        if (obj.m_nLicenseID != m_nLicenseID)
            return false;
        if (obj.m_nModuleCode != m_nModuleCode)
            return false;
        if (obj.m_nNumberUsers != m_nNumberUsers)
            return false;
        if (obj.m_nExpiryDate != m_nExpiryDate)
            return false;

        return true;
    }


    public boolean isDirty() {
        return m_bIsDirty;
    }


    public void setClean() {
        m_bIsDirty = false;
    }

    public int getModuleID() {
        return m_nModuleID;
    }

    /**
     * Marks the object dirty even when val equals the current value, as every setter here does.
     */
    public void setModuleID(int val) {
        m_nModuleID = val;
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

    public int getLicenseID() {
        return m_nLicenseID;
    }

    public void setLicenseID(int val) {
        m_nLicenseID = val;
        m_bIsDirty = true;
    }

    public int getModuleCode() {
        return m_nModuleCode;
    }

    public void setModuleCode(int val) {
        m_nModuleCode = val;
        m_bIsDirty = true;
    }

    public int getNumberUsers() {
        return m_nNumberUsers;
    }

    public void setNumberUsers(int val) {
        m_nNumberUsers = val;
        m_bIsDirty = true;
    }

    public int getExpiryDate() {
        return m_nExpiryDate;
    }

    /**
     * Last setter; a new field needs matching lines in the copy constructor, isEqual and the IDX
     * constants.
     */
    public void setExpiryDate(int val) {
        m_nExpiryDate = val;
        m_bIsDirty = true;
    }


}
