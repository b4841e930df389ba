/*
 * Holds one permission record as eight int values and tracks whether any changed since the last
 * setClean call. Every setter stores its value and raises one shared dirty flag, which isDirty
 * reports and only setClean lowers. The copy constructor and isEqual cover the same eight fields
 * but not the flag, so a copy of a dirty record starts clean yet compares equal to its source.
 */
package obrera.typesg;

import java.io.Serializable;

/**
 * No equals or hashCode override appears here, so hash-based collections compare objects by
 * identity. The dirty flag is a plain field, so serialization keeps it.
 */
public class LicUserPerm implements Serializable
{

    /**
     * False under both constructors, true after any setter call, and reset only by setClean.
     */
    private boolean m_bIsDirty = false;

    protected int m_nPermissionID;
    protected int m_nHistoryID;
    /**
     * Starts at 1, while the other seven ints start at 0.
     */
    protected int m_nStatus = 1;
    protected int m_nUpdatedBy;
    protected int m_nUpdatedDate;
    protected int m_nUpdatedTime;
    protected int m_nUserID;
    protected int m_nPermissionCode;

    /**
     * Indexes 0 through 7 follow declaration order for this class's eight fields.
     */
    public static final short IDX_PermissionID = 0;
    public static final short IDX_HistoryID = 1;
    public static final short IDX_Status = 2;
    public static final short IDX_UpdatedBy = 3;
    public static final short IDX_UpdatedDate = 4;
    public static final short IDX_UpdatedTime = 5;
    public static final short IDX_UserID = 6;
    public static final short IDX_PermissionCode = 7;

    /**
     * Equals the field count here, 8, which is one past the last index; the sibling records use
     * 10.
     */
    public static final short NUM_FIELDS = 8;

    public LicUserPerm()
    {
    }

    // Special constructors:
    // ---------------------

    public LicUserPerm(final LicUserPerm objLicUserPerm)
    {
        // The dirty flag is not copied: after p.setUserID(3), new LicUserPerm(p) reports isDirty
        // false.
        m_nPermissionID = objLicUserPerm.m_nPermissionID;
        m_nHistoryID = objLicUserPerm.m_nHistoryID;
        m_nStatus = objLicUserPerm.m_nStatus;
        m_nUpdatedBy = objLicUserPerm.m_nUpdatedBy;
        m_nUpdatedDate = objLicUserPerm.m_nUpdatedDate;
        m_nUpdatedTime = objLicUserPerm.m_nUpdatedTime;
        m_nUserID = objLicUserPerm.m_nUserID;
        m_nPermissionCode = objLicUserPerm.m_nPermissionCode;
    }

    // isEqual:
    // --------

    public boolean isEqual(final LicUserPerm objLicUserPerm)
    {
        // Returns false at the first differing field in declaration order and ignores the flag.
        // The argument must be non-null, since reading its first field would throw
        // NullPointerException.
        if(objLicUserPerm.m_nPermissionID != m_nPermissionID)
        {
            return false;
        }
        if(objLicUserPerm.m_nHistoryID != m_nHistoryID)
        {
            return false;
        }
        if(objLicUserPerm.m_nStatus != m_nStatus)
        {
            return false;
        }
        if(objLicUserPerm.m_nUpdatedBy != m_nUpdatedBy)
        {
            return false;
        }
        if(objLicUserPerm.m_nUpdatedDate != m_nUpdatedDate)
        {
            return false;
        }
        if(objLicUserPerm.m_nUpdatedTime != m_nUpdatedTime)
        {
            return false;
        }
        if(objLicUserPerm.m_nUserID != m_nUserID)
        {
            return false;
        }
        if(objLicUserPerm.m_nPermissionCode != m_nPermissionCode)
        {
            return false;
        }
        return true;
    }

    // Get/Set dirty state:
    // --------------------
    public boolean isDirty() { return m_bIsDirty; }
    /**
     * Lowers the flag without checking or saving anything; any later setter call raises it again.
     */
    public void setClean() { m_bIsDirty = false; }

    // Access to simple fields:
    // ------------------------

    public int getPermissionID() { return m_nPermissionID; }
    public void setPermissionID(final int nPermissionID)
    {
        m_nPermissionID = nPermissionID;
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

    public int getUserID() { return m_nUserID; }
    public void setUserID(final int nUserID)
    {
        m_nUserID = nUserID;
        m_bIsDirty = true;
    }

    public int getPermissionCode() { return m_nPermissionCode; }
    /**
     * Like every setter here, marks the record dirty even when the new code equals the old one.
     */
    public void setPermissionCode(final int nPermissionCode)
    {
        m_nPermissionCode = nPermissionCode;
        m_bIsDirty = true;
    }
}
