/*
 * Holds one bundle record as ten int values and tracks whether any of them changed since the last
 * setClean call. Every setter stores its value and raises one shared dirty flag, which isDirty
 * reports and only setClean lowers. A caller that saves the record would check isDirty, write it,
 * then call setClean. The copy constructor and isEqual both cover the ten data fields but leave
 * out the flag, so a fresh copy of a dirty record starts clean yet compares equal to its source.
 */
package obrera.typesg;

import java.io.Serializable;

/**
 * The dirty flag is an ordinary field, so Java serialization writes it with the data. No equals or
 * hashCode override appears here, so hash-based collections compare Bundle objects by identity,
 * while isEqual compares them field by field.
 */
public class Bundle implements Serializable
{

    /**
     * Starts false under both constructors and turns true on any setter call.
     */
    private boolean m_bIsDirty = false;

    protected int m_nBundleID;
    protected int m_nHistoryID;
    /**
     * Defaults to 1 while every other int defaults to 0, so new Bundle().getStatus() returns 1.
     */
    protected int m_nStatus = 1;
    protected int m_nUpdatedBy;
    protected int m_nUpdatedDate;
    protected int m_nUpdatedTime;
    protected int m_nLicenseID;
    protected int m_nBundleCode;
    protected int m_nAmount;
    protected int m_nExpiryDate;

    /**
     * Indexes 0 through 9 follow the field declaration order; keeping that sequence means a
     * further field would take index 10 and raise NUM_FIELDS to 11.
     */
    public static final short IDX_BundleID = 0;
    public static final short IDX_HistoryID = 1;
    public static final short IDX_Status = 2;
    public static final short IDX_UpdatedBy = 3;
    public static final short IDX_UpdatedDate = 4;
    public static final short IDX_UpdatedTime = 5;
    public static final short IDX_LicenseID = 6;
    public static final short IDX_BundleCode = 7;
    public static final short IDX_Amount = 8;
    public static final short IDX_ExpiryDate = 9;

    public static final short NUM_FIELDS = 10;

    public Bundle()
    {
    }

    // Special constructors:
    // ---------------------

    public Bundle(final Bundle objBundle)
    {
        // Copies the ten values but not the flag: after b.setAmount(5), new Bundle(b) reports
        // isDirty false while b still reports true.
        m_nBundleID = objBundle.m_nBundleID;
        m_nHistoryID = objBundle.m_nHistoryID;
        m_nStatus = objBundle.m_nStatus;
        m_nUpdatedBy = objBundle.m_nUpdatedBy;
        m_nUpdatedDate = objBundle.m_nUpdatedDate;
        m_nUpdatedTime = objBundle.m_nUpdatedTime;
        m_nLicenseID = objBundle.m_nLicenseID;
        m_nBundleCode = objBundle.m_nBundleCode;
        m_nAmount = objBundle.m_nAmount;
        m_nExpiryDate = objBundle.m_nExpiryDate;
    }

    // isEqual:
    // --------

    public boolean isEqual(final Bundle objBundle)
    {
        // Returns false at the first field that differs, in declaration order. The argument must
        // be non-null, because reading its first field would throw NullPointerException.
        if(objBundle.m_nBundleID != m_nBundleID)
        {
            return false;
        }
        if(objBundle.m_nHistoryID != m_nHistoryID)
        {
            return false;
        }
        if(objBundle.m_nStatus != m_nStatus)
        {
            return false;
        }
        if(objBundle.m_nUpdatedBy != m_nUpdatedBy)
        {
            return false;
        }
        if(objBundle.m_nUpdatedDate != m_nUpdatedDate)
        {
            return false;
        }
        if(objBundle.m_nUpdatedTime != m_nUpdatedTime)
        {
            return false;
        }
        if(objBundle.m_nLicenseID != m_nLicenseID)
        {
            return false;
        }
        if(objBundle.m_nBundleCode != m_nBundleCode)
        {
            return false;
        }
        if(objBundle.m_nAmount != m_nAmount)
        {
            return false;
        }
        if(objBundle.m_nExpiryDate != m_nExpiryDate)
        {
            return false;
        }
        return true;
    }

    // Get/Set dirty state:
    // --------------------
    public boolean isDirty() { return m_bIsDirty; }
    public void setClean() { m_bIsDirty = false; }

    // Access to simple fields:
    // ------------------------

    public int getBundleID() { return m_nBundleID; }
    /**
     * Marks the record dirty even when the value is unchanged, so setBundleID(getBundleID()) still
     * makes isDirty true.
     */
    public void setBundleID(final int nBundleID)
    {
        m_nBundleID = nBundleID;
        m_bIsDirty = true;
    }

    public int getHistoryID() { return m_nHistoryID; }
    public void setHistoryID(final int nHistoryID)
    {
        m_nHistoryID = nHistoryID;
        m_bIsDirty = true;
    }

    public int getStatus() { return m_nStatus; }
    public void setStatus(final int nStatus)
    {
        m_nStatus = nStatus;
        m_bIsDirty = true;
    }

    public int getUpdatedBy() { return m_nUpdatedBy; }
    public void setUpdatedBy(final int nUpdatedBy)
    {
        m_nUpdatedBy = nUpdatedBy;
        m_bIsDirty = true;
    }

    public int getUpdatedDate() { return m_nUpdatedDate; }
    public void setUpdatedDate(final int nUpdatedDate)
    {
        m_nUpdatedDate = nUpdatedDate;
        m_bIsDirty = true;
    }

    public int getUpdatedTime() { return m_nUpdatedTime; }
    public void setUpdatedTime(final int nUpdatedTime)
    {
        m_nUpdatedTime = nUpdatedTime;
        m_bIsDirty = true;
    }

    public int getLicenseID() { return m_nLicenseID; }
    public void setLicenseID(final int nLicenseID)
    {
        m_nLicenseID = nLicenseID;
        m_bIsDirty = true;
    }

    public int getBundleCode() { return m_nBundleCode; }
    public void setBundleCode(final int nBundleCode)
    {
        m_nBundleCode = nBundleCode;
        m_bIsDirty = true;
    }

    public int getAmount() { return m_nAmount; }
    public void setAmount(final int nAmount)
    {
        m_nAmount = nAmount;
        m_bIsDirty = true;
    }

    public int getExpiryDate() { return m_nExpiryDate; }
    public void setExpiryDate(final int nExpiryDate)
    {
        m_nExpiryDate = nExpiryDate;
        m_bIsDirty = true;
    }
}
