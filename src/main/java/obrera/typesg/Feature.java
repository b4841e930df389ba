/*
 * Holds one feature record as nine int values plus one nullable string, and tracks edits through a
 * dirty flag that every setter raises and only setClean lowers. The copy constructor and isEqual
 * walk the same ten fields and leave out the flag, so a copy of a dirty record starts clean. The
 * string field needs null-aware handling in both places, which the int fields do not.
 */
package obrera.typesg;

import java.io.Serializable;

/**
 * Without an equals or hashCode override, hash-based collections compare Feature objects by
 * identity; isEqual is the field-by-field test. The dirty flag is a plain field, so serialization
 * keeps it.
 */
public class Feature implements Serializable
{

    /**
     * False on construction and after setClean, true after any setter call.
     */
    private boolean m_bIsDirty = false;

    protected int m_nFeatureID;
    protected int m_nHistoryID;
    /**
     * Starts at 1, unlike the other ints, which start at 0.
     */
    protected int m_nStatus = 1;
    protected int m_nUpdatedBy;
    protected int m_nUpdatedDate;
    protected int m_nUpdatedTime;
    protected int m_nModuleID;
    protected int m_nFeatureCode;
    protected int m_nFeatureParam;
    /**
     * Null until set. A null value and an empty string count as different in isEqual.
     */
    protected String m_strCloudCouponCode;
    /**
     * Only declared here; setCloudCouponCode stores a string of any length without checking it
     * against this limit.
     */
    public static final short LEN_CloudCouponCode = 10;

    /**
     * Indexes 0 through 9 follow declaration order, and NUM_FIELDS is one past the last index.
     */
    public static final short IDX_FeatureID = 0;
    public static final short IDX_HistoryID = 1;
    public static final short IDX_Status = 2;
    public static final short IDX_UpdatedBy = 3;
    public static final short IDX_UpdatedDate = 4;
    public static final short IDX_UpdatedTime = 5;
    public static final short IDX_ModuleID = 6;
    public static final short IDX_FeatureCode = 7;
    public static final short IDX_FeatureParam = 8;
    public static final short IDX_CloudCouponCode = 9;

    public static final short NUM_FIELDS = 10;

    public Feature()
    {
    }

    // Special constructors:
    // ---------------------

    public Feature(final Feature objFeature)
    {
        // The dirty flag is not copied, so the new object always starts clean.
        m_nFeatureID = objFeature.m_nFeatureID;
        m_nHistoryID = objFeature.m_nHistoryID;
        m_nStatus = objFeature.m_nStatus;
        m_nUpdatedBy = objFeature.m_nUpdatedBy;
        m_nUpdatedDate = objFeature.m_nUpdatedDate;
        m_nUpdatedTime = objFeature.m_nUpdatedTime;
        m_nModuleID = objFeature.m_nModuleID;
        m_nFeatureCode = objFeature.m_nFeatureCode;
        m_nFeatureParam = objFeature.m_nFeatureParam;
        // A null source leaves this field null; otherwise the copy gets a new String with the same
        // characters.
        if(objFeature.m_strCloudCouponCode != null)
        {
            m_strCloudCouponCode = new String(objFeature.m_strCloudCouponCode);
        }
    }

    // isEqual:
    // --------

    public boolean isEqual(final Feature objFeature)
    {
        // Checks the int fields first and returns false at the first difference. The argument must
        // be non-null, since reading its fields would throw NullPointerException.
        if(objFeature.m_nFeatureID != m_nFeatureID)
        {
            return false;
        }
        if(objFeature.m_nHistoryID != m_nHistoryID)
        {
            return false;
        }
        if(objFeature.m_nStatus != m_nStatus)
        {
            return false;
        }
        if(objFeature.m_nUpdatedBy != m_nUpdatedBy)
        {
            return false;
        }
        if(objFeature.m_nUpdatedDate != m_nUpdatedDate)
        {
            return false;
        }
        if(objFeature.m_nUpdatedTime != m_nUpdatedTime)
        {
            return false;
        }
        if(objFeature.m_nModuleID != m_nModuleID)
        {
            return false;
        }
        if(objFeature.m_nFeatureCode != m_nFeatureCode)
        {
            return false;
        }
        if(objFeature.m_nFeatureParam != m_nFeatureParam)
        {
            return false;
        }
        // Exactly one side null means unequal; both null passes on as equal for this field.
        if((objFeature.m_strCloudCouponCode != null && m_strCloudCouponCode == null) ||
            (objFeature.m_strCloudCouponCode == null && m_strCloudCouponCode != null))
        {
            return false;
        }
        // Reached with both sides non-null or both null. String.equals is case-sensitive, so
        // coupon codes "ab" and "AB" make isEqual return false.
        if(objFeature.m_strCloudCouponCode != null && !objFeature.m_strCloudCouponCode.equals(m_strCloudCouponCode))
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

    public int getFeatureID() { return m_nFeatureID; }
    public void setFeatureID(final int nFeatureID)
    {
        m_nFeatureID = nFeatureID;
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

    public int getModuleID() { return m_nModuleID; }
    public void setModuleID(final int nModuleID)
    {
        m_nModuleID = nModuleID;
        m_bIsDirty = true;
    }

    public int getFeatureCode() { return m_nFeatureCode; }
    public void setFeatureCode(final int nFeatureCode)
    {
        m_nFeatureCode = nFeatureCode;
        m_bIsDirty = true;
    }

    public int getFeatureParam() { return m_nFeatureParam; }
    public void setFeatureParam(final int nFeatureParam)
    {
        m_nFeatureParam = nFeatureParam;
        m_bIsDirty = true;
    }

    public String getCloudCouponCode() { return m_strCloudCouponCode; }
    /**
     * Stores the reference as given, null included, and marks the record dirty even when the value
     * is unchanged.
     */
    public void setCloudCouponCode(final String strCloudCouponCode)
    {
        m_strCloudCouponCode = strCloudCouponCode;
        m_bIsDirty = true;
    }
}
