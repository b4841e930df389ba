/*
 * Holds one row of a person attribute table as a sync-capable record, with thirteen int and string
 * column values, a getter and setter for each, and a dirty flag. Every column setter except
 * setOriginalLocalID sets the flag, and setClean clears it, so a caller can tell whether any
 * column was written since the last clean point. The IDX_ constants number the columns 0 to 12 in
 * declaration order, and NUM_FIELDS gives their count. isContentEqual checks only status,
 * attribute type and the two values, while isEqual checks every column. The attribute ID column
 * also serves as the primary key.
 */
package solmetra.typesg;

import ralradex.types.SyncObject;

public class PersonAttrib extends SyncObject implements java.io.Serializable
{
    //---------------------------------------------------------------------------------------------
    // Database column members
    //---------------------------------------------------------------------------------------------

    protected int m_nAttribID;

    protected int m_nHistoryID;

    protected int m_nPersonID;

    /**
     * Status starts at 1 for a new object rather than the int default of 0. The copy constructor
     * replaces it with the source's status.
     */
    protected int m_nStatus = 1;

    protected int m_nUpdatedBy;

    protected int m_nUpdatedDate;

    protected int m_nUpdatedTime;

    protected int m_nAttribType;

    protected int m_nIntValue;

    protected String m_strStringValue;

    protected int m_nLocalChangeID;

    protected int m_nMasterChangeID;

    protected int m_nOriginalLocalID;

    //---------------------------------------------------------------------------------------------
    // Member declarations
    //---------------------------------------------------------------------------------------------

    private boolean m_bIsDirty = false;

    //---------------------------------------------------------------------------------------------
    // Public static constants
    //---------------------------------------------------------------------------------------------

    // Field lengths

    public static final short LEN_StringValue = 260;

    // Field indices

    public static final short IDX_AttribID = 0;

    /**
     * Index values follow the declaration order of the column fields above. Adding a column needs
     * a new index and a NUM_FIELDS that matches the new count.
     */
    public static final short IDX_HistoryID = 1;

    public static final short IDX_PersonID = 2;

    public static final short IDX_Status = 3;

    public static final short IDX_UpdatedBy = 4;

    public static final short IDX_UpdatedDate = 5;

    public static final short IDX_UpdatedTime = 6;

    public static final short IDX_AttribType = 7;

    public static final short IDX_IntValue = 8;

    public static final short IDX_StringValue = 9;

    public static final short IDX_LocalChangeID = 10;

    public static final short IDX_MasterChangeID = 11;

    public static final short IDX_OriginalLocalID = 12;

    // Number of fields

    public static final short NUM_FIELDS = 13;

    //---------------------------------------------------------------------------------------------
    // Constructor PersonAttrib
    //---------------------------------------------------------------------------------------------

    public PersonAttrib()
    {
    }

    //---------------------------------------------------------------------------------------------
    // Copy constructor PersonAttrib
    //---------------------------------------------------------------------------------------------

    public PersonAttrib(PersonAttrib personattrib)
    {
        // Copy the db field member variables
        m_nAttribID = personattrib.m_nAttribID;
        // Columns are copied one by one and m_bIsDirty is not among them, so the copy starts clean
        // even when the source was dirty. A null source throws NullPointerException at the first
        // read.
        m_nHistoryID = personattrib.m_nHistoryID;
        m_nPersonID = personattrib.m_nPersonID;
        m_nStatus = personattrib.m_nStatus;
        m_nUpdatedBy = personattrib.m_nUpdatedBy;
        m_nUpdatedDate = personattrib.m_nUpdatedDate;
        m_nUpdatedTime = personattrib.m_nUpdatedTime;
        m_nAttribType = personattrib.m_nAttribType;
        m_nIntValue = personattrib.m_nIntValue;
        // A null string stays null in the copy, and a non-null one is copied into a new String
        // with the same characters.
        if (personattrib.m_strStringValue != null)
        {
            m_strStringValue = new String(personattrib.m_strStringValue);
        }
        m_nLocalChangeID = personattrib.m_nLocalChangeID;
        m_nMasterChangeID = personattrib.m_nMasterChangeID;
        m_nOriginalLocalID = personattrib.m_nOriginalLocalID;
    }

    //---------------------------------------------------------------------------------------------
    // Public method isContentEqual (overridden)
    //---------------------------------------------------------------------------------------------

    @Override
    public boolean isContentEqual(SyncObject other)
    {
        // instanceof is false for null and for any other SyncObject type, so those inputs return
        // false instead of throwing.
        if (!(other instanceof PersonAttrib))
        {
            return false;
        }

        PersonAttrib personattrib = (PersonAttrib)other;
        // Only status, attribute type, int value and string value are compared, while IDs, person,
        // update stamps and change counters are ignored. For example, AttribIDs 5 and 9 with the
        // same status 1, type 3, int value 0 and string "x" are content-equal, yet isEqual returns
        // false at its first check.
        if (personattrib.m_nStatus != m_nStatus)
        {
                    return false;
        }

        if (personattrib.m_nAttribType != m_nAttribType)
        {
                    return false;
        }

        if (personattrib.m_nIntValue != m_nIntValue)
        {
                    return false;
        }

        // True when exactly one side's string is null. Two null strings pass this check and the
        // next one, so they count as equal.
        if (personattrib.m_strStringValue != null && m_strStringValue == null
            || personattrib.m_strStringValue == null && m_strStringValue != null)
        {
                    return false;
        }

        // This point is reached only when both strings are null or both are non-null, so equals
        // runs on a non-null value and compares case-sensitively, character by character.
        if (personattrib.m_strStringValue != null
            && !personattrib.m_strStringValue.equals(m_strStringValue))
        {
                    return false;
        }

        return true;
    }

    //---------------------------------------------------------------------------------------------
    // Public method isEqual
    //---------------------------------------------------------------------------------------------

    public boolean isEqual(PersonAttrib personattrib)
    {

        // Compares all thirteen columns in index order and returns false at the first mismatch.
        // The dirty flag is not compared, and a null argument throws NullPointerException here.
        if (personattrib.m_nAttribID != m_nAttribID)
        {
            return false;
        }

        if (personattrib.m_nHistoryID != m_nHistoryID)
        {
            return false;
        }

        if (personattrib.m_nPersonID != m_nPersonID)
        {
            return false;
        }

        if (personattrib.m_nStatus != m_nStatus)
        {
            return false;
        }

        if (personattrib.m_nUpdatedBy != m_nUpdatedBy)
        {
            return false;
        }

        if (personattrib.m_nUpdatedDate != m_nUpdatedDate)
        {
            return false;
        }

        if (personattrib.m_nUpdatedTime != m_nUpdatedTime)
        {
            return false;
        }

        if (personattrib.m_nAttribType != m_nAttribType)
        {
            return false;
        }

        if (personattrib.m_nIntValue != m_nIntValue)
        {
            return false;
        }

        if (personattrib.m_strStringValue != null && m_strStringValue == null
            || personattrib.m_strStringValue == null && m_strStringValue != null)
        {
            return false;
        }

        if (personattrib.m_strStringValue != null
            && !personattrib.m_strStringValue.equals(m_strStringValue))
        {
            return false;
        }

        // The change IDs and the original local ID are compared here, although isContentEqual
        // skips them.
        if (personattrib.m_nLocalChangeID != m_nLocalChangeID)
        {
            return false;
        }

        if (personattrib.m_nMasterChangeID != m_nMasterChangeID)
        {
            return false;
        }

        if (personattrib.m_nOriginalLocalID != m_nOriginalLocalID)
        {
            return false;
        }

        return true;
    }

    //---------------------------------------------------------------------------------------------
    // Public method isDirty (overridden)
    //---------------------------------------------------------------------------------------------

    @Override
    public boolean isDirty()
    {
        return m_bIsDirty;
    }

    //---------------------------------------------------------------------------------------------
    // Public method setClean (overridden)
    //---------------------------------------------------------------------------------------------

    @Override
    public void setClean()
    {
        m_bIsDirty = false;
    }

    //---------------------------------------------------------------------------------------------
    // Simplified getters and setters for database columns
    //---------------------------------------------------------------------------------------------

    public int getAttribID()
    {
        return m_nAttribID;
    }

    public void setAttribID(int nAttribID)
    {
        m_nAttribID = nAttribID;
        // Each column setter marks the object dirty even when the new value equals the old one,
        // since no comparison is made.
        m_bIsDirty = true;
    }

    @Override
    public int getHistoryID()
    {
        return m_nHistoryID;
    }

    @Override
    public void setHistoryID(int nHistoryID)
    {
        m_nHistoryID = nHistoryID;
        m_bIsDirty = true;
    }

    public int getPersonID()
    {
        return m_nPersonID;
    }

    public void setPersonID(int nPersonID)
    {
        m_nPersonID = nPersonID;
        m_bIsDirty = true;
    }

    @Override
    public int getStatus()
    {
        return m_nStatus;
    }

    @Override
    public void setStatus(int nStatus)
    {
        m_nStatus = nStatus;
        m_bIsDirty = true;
    }

    public int getUpdatedBy()
    {
        return m_nUpdatedBy;
    }

    public void setUpdatedBy(int nUpdatedBy)
    {
        m_nUpdatedBy = nUpdatedBy;
        m_bIsDirty = true;
    }

    public int getUpdatedDate()
    {
        return m_nUpdatedDate;
    }

    public void setUpdatedDate(int nUpdatedDate)
    {
        m_nUpdatedDate = nUpdatedDate;
        m_bIsDirty = true;
    }

    public int getUpdatedTime()
    {
        return m_nUpdatedTime;
    }

    public void setUpdatedTime(int nUpdatedTime)
    {
        m_nUpdatedTime = nUpdatedTime;
        m_bIsDirty = true;
    }

    public int getAttribType()
    {
        return m_nAttribType;
    }

    public void setAttribType(int nAttribType)
    {
        m_nAttribType = nAttribType;
        m_bIsDirty = true;
    }

    public int getIntValue()
    {
        return m_nIntValue;
    }

    public void setIntValue(int nIntValue)
    {
        m_nIntValue = nIntValue;
        m_bIsDirty = true;
    }

    public String getStringValue()
    {
        return m_strStringValue;
    }

    public void setStringValue(String strStringValue)
    {
        // The value is stored as given, with no length check against LEN_StringValue (260), and
        // null is accepted.
        m_strStringValue = strStringValue;
        m_bIsDirty = true;
    }

    @Override
    public int getLocalChangeID()
    {
        return m_nLocalChangeID;
    }

    @Override
    public void setLocalChangeID(int nLocalChangeID)
    {
        m_nLocalChangeID = nLocalChangeID;
        m_bIsDirty = true;
    }

    @Override
    public int getMasterChangeID()
    {
        return m_nMasterChangeID;
    }

    @Override
    public void setMasterChangeID(int nMasterChangeID)
    {
        m_nMasterChangeID = nMasterChangeID;
        m_bIsDirty = true;
    }

    @Override
    public int getOriginalLocalID()
    {
        return m_nOriginalLocalID;
    }

    @Override
    public void setOriginalLocalID(int id)
    {
        // Unlike the other column setters, this one leaves the dirty flag unchanged.
        m_nOriginalLocalID = id;
    }

    //---------------------------------------------------------------------------------------------
    // Getter for primary key (overridden)
    //---------------------------------------------------------------------------------------------

    @Override
    public int getPrimaryKey()
    {
        // The attribute ID column is the primary key, so getAttribID and getPrimaryKey return the
        // same value.
        return m_nAttribID;
    }

    //---------------------------------------------------------------------------------------------
    // Setter for primary key (overridden)
    //---------------------------------------------------------------------------------------------

    @Override
    public void setPrimaryKey(int id)
    {
        // Writes the same field as setAttribID but, unlike it, does not mark the object dirty.
        m_nAttribID = id;
    }
}
