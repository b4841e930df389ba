/*
 * Holds one user record as plain fields, with a getter and setter for each, and tracks whether any
 * of them has been changed since the last reset. Each setter records the new value and, for all
 * fields except OriginalLocalID and the primary key alias, sets a private dirty flag that stays on
 * until setClean is called. Two comparisons are offered: isEqual checks every stored field, while
 * isContentEqual skips the ID, audit and change-tracking fields. The IDX constants give each of
 * the 18 fields a fixed position from 0 to 17, and the LEN constants give sizes for the five
 * string fields.
 */
package solmetra.typesg;

import java.io.Serializable;

import ralradex.types.SyncObject;

/**
 * Serializable without a custom form, so the dirty flag is written out along with the data fields.
 */
public class User extends SyncObject implements Serializable
{
    /**
     * Starts false and is set only by setters. A record built by either constructor therefore
     * reports clean until its first setter call.
     */
    private boolean m_bIsDirty = false;
    protected int m_nUserID;
    protected int m_nHistoryID;
    protected int m_nUpdatedBy;
    protected int m_nUpdatedDate;
    protected int m_nUpdatedTime;
    /**
     * A new User starts with status 1 rather than 0. Both comparison methods check this field, so
     * a default-built record differs from one whose status was set to 0.
     */
    protected int m_nStatus = 1;
    protected String m_strExternalID;
    protected String m_strSystemID;
    protected int m_nActiveFrom;
    protected int m_nActiveTo;
    protected int m_nPersonID;
    protected int m_nPasswordType;
    protected String m_strUsername;
    protected String m_strPassword;
    protected String m_strAduserName;
    protected int m_nLocalChangeID;
    protected int m_nMasterChangeID;
    protected int m_nOriginalLocalID;
    /**
     * These lengths are not checked by the setters in this class, so a longer string is stored as
     * given.
     */
    public static final short LEN_ExternalID = 64;
    public static final short LEN_SystemID = 32;
    public static final short LEN_Username = 85;
    public static final short LEN_Password = 25;
    public static final short LEN_AduserName = 25;
    /**
     * The indexes run from 0 to 17 in declaration order, one per data field. The private dirty
     * flag has no index.
     */
    public static final short IDX_UserID = 0;
    public static final short IDX_HistoryID = 1;
    public static final short IDX_UpdatedBy = 2;
    public static final short IDX_UpdatedDate = 3;
    public static final short IDX_UpdatedTime = 4;
    public static final short IDX_Status = 5;
    public static final short IDX_ExternalID = 6;
    public static final short IDX_SystemID = 7;
    public static final short IDX_ActiveFrom = 8;
    public static final short IDX_ActiveTo = 9;
    public static final short IDX_PersonID = 10;
    public static final short IDX_PasswordType = 11;
    public static final short IDX_Username = 12;
    public static final short IDX_Password = 13;
    public static final short IDX_AduserName = 14;
    public static final short IDX_LocalChangeID = 15;
    public static final short IDX_MasterChangeID = 16;
    public static final short IDX_OriginalLocalID = 17;
    /**
     * The count is one past the last index, 17 + 1 = 18, so it can size an array indexed by the
     * IDX constants.
     */
    public static final short NUM_FIELDS = 18;

    public User()
    {
    }

    /**
     * Copies every data field but not the dirty flag, so the copy starts clean even when the
     * source was dirty. The source must not be null, because its fields are read directly.
     */
    public User(User other)
    {
        m_nUserID = other.m_nUserID;
        m_nHistoryID = other.m_nHistoryID;
        m_nUpdatedBy = other.m_nUpdatedBy;
        m_nUpdatedDate = other.m_nUpdatedDate;
        m_nUpdatedTime = other.m_nUpdatedTime;
        m_nStatus = other.m_nStatus;
        // A null string stays null in the copy; only a non-null value is cloned, using the String
        // copy constructor.
        if (other.m_strExternalID != null)
            m_strExternalID = new String (other.m_strExternalID);
        if (other.m_strSystemID != null)
            m_strSystemID = new String (other.m_strSystemID);
        m_nActiveFrom = other.m_nActiveFrom;
        m_nActiveTo = other.m_nActiveTo;
        m_nPersonID = other.m_nPersonID;
        m_nPasswordType = other.m_nPasswordType;
        if (other.m_strUsername != null)
            m_strUsername = new String (other.m_strUsername);
        if (other.m_strPassword != null)
            m_strPassword = new String (other.m_strPassword);
        if (other.m_strAduserName != null)
            m_strAduserName = new String (other.m_strAduserName);
        m_nLocalChangeID = other.m_nLocalChangeID;
        m_nMasterChangeID = other.m_nMasterChangeID;
        m_nOriginalLocalID = other.m_nOriginalLocalID;
    }

    /**
     * Returns false for null or for any object that is not a User, because instanceof is false in
     * both cases. Only the descriptive fields are compared: status, external and system IDs,
     * active range, password type, username, password and AD user name. UserID, HistoryID, the
     * UpdatedBy/Date/Time fields, PersonID and the three change-tracking fields are ignored. For
     * example, two records that differ only in UserID (5 vs 9) and UpdatedDate are content-equal.
     */
    public boolean isContentEqual (SyncObject object_other)
    {
        if (!(object_other instanceof User)) {
            return false;
        }

        User other = (User)object_other;

        if (other.m_nStatus != m_nStatus)
            return false;
        // The first test fails when exactly one side is null. The else-if then runs equals only
        // when both are non-null, so two nulls count as equal, while "" and null do not.
        if ((other.m_strExternalID != null && m_strExternalID == null) || (other.m_strExternalID == null && m_strExternalID != null))
            return false;
        else if (other.m_strExternalID != null && !other.m_strExternalID.equals(m_strExternalID))
            return false;
        if ((other.m_strSystemID != null && m_strSystemID == null) || (other.m_strSystemID == null && m_strSystemID != null))
            return false;
        else if (other.m_strSystemID != null && !other.m_strSystemID.equals(m_strSystemID))
            return false;
        if (other.m_nActiveFrom != m_nActiveFrom)
            return false;
        if (other.m_nActiveTo != m_nActiveTo)
            return false;
        if (other.m_nPasswordType != m_nPasswordType)
            return false;
        if ((other.m_strUsername != null && m_strUsername == null) || (other.m_strUsername == null && m_strUsername != null))
            return false;
        else if (other.m_strUsername != null && !other.m_strUsername.equals(m_strUsername))
            return false;
        if ((other.m_strPassword != null && m_strPassword == null) || (other.m_strPassword == null && m_strPassword != null))
            return false;
        else if (other.m_strPassword != null && !other.m_strPassword.equals(m_strPassword))
            return false;
        if ((other.m_strAduserName != null && m_strAduserName == null) || (other.m_strAduserName == null && m_strAduserName != null))
            return false;
        else if (other.m_strAduserName != null && !other.m_strAduserName.equals(m_strAduserName))
            return false;
        return true;
    }

    /**
     * Compares all 18 data fields, including the IDs and change-tracking values, but not the dirty
     * flag. A null argument throws NullPointerException on the first field read rather than
     * returning false.
     */
    public boolean isEqual (User other)
    {
        // Integer fields are compared with !=, so any difference, even 0 vs -1, makes the records
        // unequal.
        if (other.m_nUserID != m_nUserID)
            return false;
        if (other.m_nHistoryID != m_nHistoryID)
            return false;
        if (other.m_nUpdatedBy != m_nUpdatedBy)
            return false;
        if (other.m_nUpdatedDate != m_nUpdatedDate)
            return false;
        if (other.m_nUpdatedTime != m_nUpdatedTime)
            return false;
        if (other.m_nStatus != m_nStatus)
            return false;
        if ((other.m_strExternalID != null && m_strExternalID == null) || (other.m_strExternalID == null && m_strExternalID != null))
            return false;
        else if (other.m_strExternalID != null && !other.m_strExternalID.equals(m_strExternalID))
            return false;
        if ((other.m_strSystemID != null && m_strSystemID == null) || (other.m_strSystemID == null && m_strSystemID != null))
            return false;
        else if (other.m_strSystemID != null && !other.m_strSystemID.equals(m_strSystemID))
            return false;
        if (other.m_nActiveFrom != m_nActiveFrom)
            return false;
        if (other.m_nActiveTo != m_nActiveTo)
            return false;
        if (other.m_nPersonID != m_nPersonID)
            return false;
        if (other.m_nPasswordType != m_nPasswordType)
            return false;
        if ((other.m_strUsername != null && m_strUsername == null) || (other.m_strUsername == null && m_strUsername != null))
            return false;
        else if (other.m_strUsername != null && !other.m_strUsername.equals(m_strUsername))
            return false;
        if ((other.m_strPassword != null && m_strPassword == null) || (other.m_strPassword == null && m_strPassword != null))
            return false;
        else if (other.m_strPassword != null && !other.m_strPassword.equals(m_strPassword))
            return false;
        // Same null-aware string test as above: null matches only null, and non-null values are
        // compared with equals, which is case-sensitive.
        if ((other.m_strAduserName != null && m_strAduserName == null) || (other.m_strAduserName == null && m_strAduserName != null))
            return false;
        else if (other.m_strAduserName != null && !other.m_strAduserName.equals(m_strAduserName))
            return false;
        if (other.m_nLocalChangeID != m_nLocalChangeID)
            return false;
        if (other.m_nMasterChangeID != m_nMasterChangeID)
            return false;
        if (other.m_nOriginalLocalID != m_nOriginalLocalID)
            return false;
        return true;
    }

    /**
     * Reports whether any marking setter has run since construction or since the last setClean
     * call.
     */
    public boolean isDirty() { return m_bIsDirty; }
    /**
     * This is the only way to clear the flag. Calling it after saving lets a later setter call
     * show a new change.
     */
    public void setClean() { m_bIsDirty = false; }
    public int getUserID() { return m_nUserID; }
    /**
     * Every setter from here through setMasterChangeID marks the record dirty even when the new
     * value equals the old one.
     */
    public void setUserID (int nUserID) { m_nUserID = nUserID; m_bIsDirty = true; }
    public int getHistoryID() { return m_nHistoryID; }
    public void setHistoryID (int nHistoryID) { m_nHistoryID = nHistoryID; m_bIsDirty = true; }
    public int getUpdatedBy() { return m_nUpdatedBy; }
    public void setUpdatedBy (int nUpdatedBy) { m_nUpdatedBy = nUpdatedBy; m_bIsDirty = true; }
    public int getUpdatedDate() { return m_nUpdatedDate; }
    public void setUpdatedDate (int nUpdatedDate) { m_nUpdatedDate = nUpdatedDate; m_bIsDirty = true; }
    public int getUpdatedTime() { return m_nUpdatedTime; }
    public void setUpdatedTime (int nUpdatedTime) { m_nUpdatedTime = nUpdatedTime; m_bIsDirty = true; }
    public int getStatus() { return m_nStatus; }
    public void setStatus (int nStatus) { m_nStatus = nStatus; m_bIsDirty = true; }
    public String getExternalID() { return m_strExternalID; }
    public void setExternalID (String strExternalID) { m_strExternalID = strExternalID; m_bIsDirty = true; }
    public String getSystemID() { return m_strSystemID; }
    public void setSystemID (String strSystemID) { m_strSystemID = strSystemID; m_bIsDirty = true; }
    public int getActiveFrom() { return m_nActiveFrom; }
    public void setActiveFrom (int nActiveFrom) { m_nActiveFrom = nActiveFrom; m_bIsDirty = true; }
    public int getActiveTo() { return m_nActiveTo; }
    public void setActiveTo (int nActiveTo) { m_nActiveTo = nActiveTo; m_bIsDirty = true; }
    public int getPersonID() { return m_nPersonID; }
    public void setPersonID (int nPersonID) { m_nPersonID = nPersonID; m_bIsDirty = true; }
    public int getPasswordType() { return m_nPasswordType; }
    public void setPasswordType (int nPasswordType) { m_nPasswordType = nPasswordType; m_bIsDirty = true; }
    public String getUsername() { return m_strUsername; }
    public void setUsername (String strUsername) { m_strUsername = strUsername; m_bIsDirty = true; }
    public String getPassword() { return m_strPassword; }
    public void setPassword (String strPassword) { m_strPassword = strPassword; m_bIsDirty = true; }
    public String getAduserName() { return m_strAduserName; }
    public void setAduserName (String strAduserName) { m_strAduserName = strAduserName; m_bIsDirty = true; }
    public int getLocalChangeID() { return m_nLocalChangeID; }
    public void setLocalChangeID (int nLocalChangeID) { m_nLocalChangeID = nLocalChangeID; m_bIsDirty = true; }
    public int getMasterChangeID() { return m_nMasterChangeID; }
    public void setMasterChangeID (int nMasterChangeID) { m_nMasterChangeID = nMasterChangeID; m_bIsDirty = true; }
    public int getOriginalLocalID() { return m_nOriginalLocalID; }
    /**
     * Unlike the setters above, this does not set the dirty flag, so changing the original local
     * ID alone leaves isDirty unchanged.
     */
    public void setOriginalLocalID (int id) { m_nOriginalLocalID = id; }
    /**
     * The primary key is the UserID field itself, so getPrimaryKey and getUserID always return the
     * same value.
     */
    public int getPrimaryKey() { return m_nUserID; }
    /**
     * Writes the same field as setUserID but leaves the dirty flag untouched.
     */
    public void setPrimaryKey (int key) { m_nUserID = key; }
}
