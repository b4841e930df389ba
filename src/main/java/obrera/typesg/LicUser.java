/*
 * Holds one user record as six int values and four nullable strings, and tracks edits through a
 * dirty flag that every setter raises and only setClean lowers. The copy constructor gives each
 * non-null string a new String and leaves nulls as null. isEqual compares every field with
 * null-aware string checks. Neither the copy nor the comparison involves the flag, so a copy
 * starts clean but still compares equal to a dirty source.
 */
package obrera.typesg;

import java.io.Serializable;

/**
 * With no equals or hashCode override, hash-based collections compare LicUser objects by identity.
 * The dirty flag is a plain field, so Java serialization writes it with the data.
 */
public class LicUser implements Serializable
{

    /**
     * False on construction and after setClean, true after any setter call.
     */
    private boolean m_bIsDirty = false;

    protected int m_nUserID;
    protected int m_nHistoryID;
    /**
     * Starts at 1, while the other ints start at 0 and the strings start null.
     */
    protected int m_nStatus = 1;
    protected int m_nUpdatedBy;
    protected int m_nUpdatedDate;
    protected int m_nUpdatedTime;
    protected String m_strFirstName;
    protected String m_strLastName;
    protected String m_strUsername;
    /**
     * Kept as the exact string passed to setPassword; this class applies no transformation to it.
     */
    protected String m_strPassword;
    /**
     * Only declared here; none of the four string setters checks lengths against these limits.
     */
    public static final short LEN_FirstName = 64;
    public static final short LEN_LastName = 64;
    public static final short LEN_Username = 256;
    public static final short LEN_Password = 30;

    /**
     * Indexes 0 through 9 follow declaration order, and NUM_FIELDS is one past the last index.
     */
    public static final short IDX_UserID = 0;
    public static final short IDX_HistoryID = 1;
    public static final short IDX_Status = 2;
    public static final short IDX_UpdatedBy = 3;
    public static final short IDX_UpdatedDate = 4;
    public static final short IDX_UpdatedTime = 5;
    public static final short IDX_FirstName = 6;
    public static final short IDX_LastName = 7;
    public static final short IDX_Username = 8;
    public static final short IDX_Password = 9;

    public static final short NUM_FIELDS = 10;

    public LicUser()
    {
    }

    // Special constructors:
    // ---------------------

    public LicUser(final LicUser objLicUser)
    {
        // The dirty flag is not copied, so new LicUser(u) reports isDirty false even when u
        // reports true.
        m_nUserID = objLicUser.m_nUserID;
        m_nHistoryID = objLicUser.m_nHistoryID;
        m_nStatus = objLicUser.m_nStatus;
        m_nUpdatedBy = objLicUser.m_nUpdatedBy;
        m_nUpdatedDate = objLicUser.m_nUpdatedDate;
        m_nUpdatedTime = objLicUser.m_nUpdatedTime;
        // Each string is copied only when non-null; a null source field stays null in the copy.
        if(objLicUser.m_strFirstName != null)
        {
            m_strFirstName = new String(objLicUser.m_strFirstName);
        }
        if(objLicUser.m_strLastName != null)
        {
            m_strLastName = new String(objLicUser.m_strLastName);
        }
        if(objLicUser.m_strUsername != null)
        {
            m_strUsername = new String(objLicUser.m_strUsername);
        }
        if(objLicUser.m_strPassword != null)
        {
            m_strPassword = new String(objLicUser.m_strPassword);
        }
    }

    // isEqual:
    // --------

    public boolean isEqual(final LicUser objLicUser)
    {
        // Returns false at the first differing field, with ints first and then the strings in
        // declaration order. The argument must be non-null, since reading its fields would throw
        // NullPointerException.
        if(objLicUser.m_nUserID != m_nUserID)
        {
            return false;
        }
        if(objLicUser.m_nHistoryID != m_nHistoryID)
        {
            return false;
        }
        if(objLicUser.m_nStatus != m_nStatus)
        {
            return false;
        }
        if(objLicUser.m_nUpdatedBy != m_nUpdatedBy)
        {
            return false;
        }
        if(objLicUser.m_nUpdatedDate != m_nUpdatedDate)
        {
            return false;
        }
        if(objLicUser.m_nUpdatedTime != m_nUpdatedTime)
        {
            return false;
        }
        // Exactly one side null means unequal; both null counts as equal for this field and passes
        // on to the next check.
        if((objLicUser.m_strFirstName != null && m_strFirstName == null) ||
            (objLicUser.m_strFirstName == null && m_strFirstName != null))
        {
            return false;
        }
        // String.equals is case-sensitive: first names "Ann" and "ann" make isEqual return false.
        if(objLicUser.m_strFirstName != null && !objLicUser.m_strFirstName.equals(m_strFirstName))
        {
            return false;
        }
        if((objLicUser.m_strLastName != null && m_strLastName == null) ||
            (objLicUser.m_strLastName == null && m_strLastName != null))
        {
            return false;
        }
        if(objLicUser.m_strLastName != null && !objLicUser.m_strLastName.equals(m_strLastName))
        {
            return false;
        }
        // Usernames are compared exactly as stored, so "User" and "user" differ here.
        if((objLicUser.m_strUsername != null && m_strUsername == null) ||
            (objLicUser.m_strUsername == null && m_strUsername != null))
        {
            return false;
        }
        if(objLicUser.m_strUsername != null && !objLicUser.m_strUsername.equals(m_strUsername))
        {
            return false;
        }
        // Passwords follow the same null-aware, case-sensitive comparison as the other three
        // strings.
        if((objLicUser.m_strPassword != null && m_strPassword == null) ||
            (objLicUser.m_strPassword == null && m_strPassword != null))
        {
            return false;
        }
        if(objLicUser.m_strPassword != null && !objLicUser.m_strPassword.equals(m_strPassword))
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

    public int getUserID() { return m_nUserID; }
    public void setUserID(final int nUserID)
    {
        m_nUserID = nUserID;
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

    public String getFirstName() { return m_strFirstName; }
    public void setFirstName(final String strFirstName)
    {
        m_strFirstName = strFirstName;
        m_bIsDirty = true;
    }

    public String getLastName() { return m_strLastName; }
    public void setLastName(final String strLastName)
    {
        m_strLastName = strLastName;
        m_bIsDirty = true;
    }

    public String getUsername() { return m_strUsername; }
    public void setUsername(final String strUsername)
    {
        m_strUsername = strUsername;
        m_bIsDirty = true;
    }

    public String getPassword() { return m_strPassword; }
    /**
     * Stores the reference as given and marks the record dirty even when the value is unchanged.
     */
    public void setPassword(final String strPassword)
    {
        m_strPassword = strPassword;
        m_bIsDirty = true;
    }
}
