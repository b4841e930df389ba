/*
 * Holds one user event record with integer fields only, and tracks whether any of them has changed
 * since the last reset. Setters store the value and mark a private dirty flag, except for
 * OriginalLocalID and the primary key alias, which write their fields silently. isEqual compares
 * all eleven fields, while isContentEqual leaves out the event ID and the three change-tracking
 * fields. The IDX constants number the fields from 0 to 10 in declaration order.
 */
package solmetra.typesg;

import java.io.Serializable;

import ralradex.types.SyncObject;

public class UserEvent extends SyncObject implements Serializable
{
    /**
     * Starts false in both constructors and is cleared only by setClean; it is not copied by the
     * copy constructor.
     */
    private boolean m_bIsDirty = false;
    protected int m_nEventID;
    protected int m_nUserID;
    protected int m_nClientWsID;
    protected int m_nEventType;
    protected int m_nEventDate;
    protected int m_nEventTime;
    protected int m_nPatientID;
    protected int m_nEventParam;
    protected int m_nLocalChangeID;
    protected int m_nMasterChangeID;
    protected int m_nOriginalLocalID;
    public static final short IDX_EventID = 0;
    public static final short IDX_UserID = 1;
    public static final short IDX_ClientWsID = 2;
    public static final short IDX_EventType = 3;
    public static final short IDX_EventDate = 4;
    public static final short IDX_EventTime = 5;
    public static final short IDX_PatientID = 6;
    public static final short IDX_EventParam = 7;
    public static final short IDX_LocalChangeID = 8;
    public static final short IDX_MasterChangeID = 9;
    public static final short IDX_OriginalLocalID = 10;
    /**
     * One past the last index, 10 + 1 = 11, matching the number of data fields.
     */
    public static final short NUM_FIELDS = 11;

    public UserEvent()
    {
    }

    /**
     * All fields are primitive ints, so a plain assignment copy makes the two records independent.
     * The dirty flag is not copied, so the new record starts clean.
     */
    public UserEvent(UserEvent other)
    {
        m_nEventID = other.m_nEventID;
        m_nUserID = other.m_nUserID;
        m_nClientWsID = other.m_nClientWsID;
        m_nEventType = other.m_nEventType;
        m_nEventDate = other.m_nEventDate;
        m_nEventTime = other.m_nEventTime;
        m_nPatientID = other.m_nPatientID;
        m_nEventParam = other.m_nEventParam;
        m_nLocalChangeID = other.m_nLocalChangeID;
        m_nMasterChangeID = other.m_nMasterChangeID;
        m_nOriginalLocalID = other.m_nOriginalLocalID;
    }

    /**
     * Returns false for null or for any non-UserEvent object. It compares the seven descriptive
     * fields from UserID to EventParam and ignores EventID and the change-tracking fields. For
     * example, two events with EventIDs 3 and 7 but the same user, type, date, time, patient and
     * parameter are content-equal.
     */
    public boolean isContentEqual (SyncObject object_other)
    {
        if (!(object_other instanceof UserEvent)) {
            return false;
        }

        UserEvent other = (UserEvent)object_other;

        if (other.m_nUserID != m_nUserID)
            return false;
        if (other.m_nClientWsID != m_nClientWsID)
            return false;
        if (other.m_nEventType != m_nEventType)
            return false;
        if (other.m_nEventDate != m_nEventDate)
            return false;
        if (other.m_nEventTime != m_nEventTime)
            return false;
        if (other.m_nPatientID != m_nPatientID)
            return false;
        if (other.m_nEventParam != m_nEventParam)
            return false;
        return true;
    }

    /**
     * Checks every data field, including EventID and the change-tracking IDs. A null argument
     * throws NullPointerException instead of returning false.
     */
    public boolean isEqual (UserEvent other)
    {
        if (other.m_nEventID != m_nEventID)
            return false;
        if (other.m_nUserID != m_nUserID)
            return false;
        if (other.m_nClientWsID != m_nClientWsID)
            return false;
        if (other.m_nEventType != m_nEventType)
            return false;
        if (other.m_nEventDate != m_nEventDate)
            return false;
        if (other.m_nEventTime != m_nEventTime)
            return false;
        if (other.m_nPatientID != m_nPatientID)
            return false;
        if (other.m_nEventParam != m_nEventParam)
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
     * True once any marking setter has run, until setClean resets it.
     */
    public boolean isDirty() { return m_bIsDirty; }
    public void setClean() { m_bIsDirty = false; }
    public int getEventID() { return m_nEventID; }
    public void setEventID (int nEventID) { m_nEventID = nEventID; m_bIsDirty = true; }
    public int getUserID() { return m_nUserID; }
    public void setUserID (int nUserID) { m_nUserID = nUserID; m_bIsDirty = true; }
    public int getClientWsID() { return m_nClientWsID; }
    public void setClientWsID (int nClientWsID) { m_nClientWsID = nClientWsID; m_bIsDirty = true; }
    public int getEventType() { return m_nEventType; }
    public void setEventType (int nEventType) { m_nEventType = nEventType; m_bIsDirty = true; }
    public int getEventDate() { return m_nEventDate; }
    public void setEventDate (int nEventDate) { m_nEventDate = nEventDate; m_bIsDirty = true; }
    public int getEventTime() { return m_nEventTime; }
    public void setEventTime (int nEventTime) { m_nEventTime = nEventTime; m_bIsDirty = true; }
    public int getPatientID() { return m_nPatientID; }
    public void setPatientID (int nPatientID) { m_nPatientID = nPatientID; m_bIsDirty = true; }
    public int getEventParam() { return m_nEventParam; }
    public void setEventParam (int nEventParam) { m_nEventParam = nEventParam; m_bIsDirty = true; }
    public int getLocalChangeID() { return m_nLocalChangeID; }
    public void setLocalChangeID (int nLocalChangeID) { m_nLocalChangeID = nLocalChangeID; m_bIsDirty = true; }
    public int getMasterChangeID() { return m_nMasterChangeID; }
    public void setMasterChangeID (int nMasterChangeID) { m_nMasterChangeID = nMasterChangeID; m_bIsDirty = true; }
    public int getOriginalLocalID() { return m_nOriginalLocalID; }
    /**
     * Does not set the dirty flag, unlike the setters above it.
     */
    public void setOriginalLocalID (int id) { m_nOriginalLocalID = id; }
    /**
     * EventID doubles as the primary key. setPrimaryKey changes the same field as setEventID but,
     * unlike it, leaves the dirty flag as it was.
     */
    public int getPrimaryKey() { return m_nEventID; }
    public void setPrimaryKey (int key) { m_nEventID = key; }
}
