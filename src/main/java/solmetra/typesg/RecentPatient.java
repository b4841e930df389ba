/*
 * Holds one recent-patient row as a sync-capable record of six int columns (person ID, view date,
 * clinic ID and three change-tracking values), with a getter and setter for each and a dirty flag.
 * Every column setter except setOriginalLocalID sets the flag, and setClean clears it. The person
 * ID column serves as the primary key. isContentEqual looks only at the clinic ID, while isEqual
 * compares all six columns. IDX_ constants number the columns 0 to 5, and NUM_FIELDS is 6.
 */
package solmetra.typesg;

import ralradex.types.SyncObject;

public class RecentPatient extends SyncObject implements java.io.Serializable
{
    //---------------------------------------------------------------------------------------------
    // Database column members
    //---------------------------------------------------------------------------------------------

    protected int m_nPersonID;

    protected int m_nViewDate;

    protected int m_nClinicID;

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

    // Field indices

    public static final short IDX_PersonID = 0;

    public static final short IDX_ViewDate = 1;

    public static final short IDX_ClinicID = 2;

    public static final short IDX_LocalChangeID = 3;

    public static final short IDX_MasterChangeID = 4;

    public static final short IDX_OriginalLocalID = 5;

    // Number of fields

    public static final short NUM_FIELDS = 6;

    //---------------------------------------------------------------------------------------------
    // Constructor RecentPatient
    //---------------------------------------------------------------------------------------------

    public RecentPatient()
    {
    }

    //---------------------------------------------------------------------------------------------
    // Copy constructor RecentPatient
    //---------------------------------------------------------------------------------------------

    public RecentPatient(RecentPatient recentpatient)
    {
        // Copy the db field member variables
        m_nPersonID = recentpatient.m_nPersonID;
        // All columns are ints, so plain assignment copies them fully. m_bIsDirty is not copied,
        // so the copy starts clean, and a null source throws NullPointerException.
        m_nViewDate = recentpatient.m_nViewDate;
        m_nClinicID = recentpatient.m_nClinicID;
        m_nLocalChangeID = recentpatient.m_nLocalChangeID;
        m_nMasterChangeID = recentpatient.m_nMasterChangeID;
        m_nOriginalLocalID = recentpatient.m_nOriginalLocalID;
    }

    //---------------------------------------------------------------------------------------------
    // Public method isContentEqual (overridden)
    //---------------------------------------------------------------------------------------------

    @Override
    public boolean isContentEqual(SyncObject other)
    {
        // Null and other SyncObject types fail instanceof and give false rather than throwing.
        if (!(other instanceof RecentPatient))
        {
            return false;
        }

        RecentPatient recentpatient = (RecentPatient)other;
        // The clinic ID is the only column treated as content. For example, persons 7 and 8 with
        // different view dates but both at clinic 3 are content-equal, while clinic 3 against
        // clinic 4 is not.
        if (recentpatient.m_nClinicID != m_nClinicID)
        {
            return false;
        }

        return true;
    }

    //---------------------------------------------------------------------------------------------
    // Public method isEqual
    //---------------------------------------------------------------------------------------------

    public boolean isEqual(RecentPatient recentpatient)
    {

        // Compares every column, including person, view date and change IDs, and returns false at
        // the first mismatch. The dirty flag is ignored, and a null argument throws
        // NullPointerException.
        if (recentpatient.m_nPersonID != m_nPersonID)
        {
            return false;
        }

        if (recentpatient.m_nViewDate != m_nViewDate)
        {
            return false;
        }

        if (recentpatient.m_nClinicID != m_nClinicID)
        {
            return false;
        }

        if (recentpatient.m_nLocalChangeID != m_nLocalChangeID)
        {
            return false;
        }

        if (recentpatient.m_nMasterChangeID != m_nMasterChangeID)
        {
            return false;
        }

        if (recentpatient.m_nOriginalLocalID != m_nOriginalLocalID)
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

    public int getPersonID()
    {
        return m_nPersonID;
    }

    public void setPersonID(int nPersonID)
    {
        m_nPersonID = nPersonID;
        // The flag is set on every call, even when the value is unchanged, since no comparison is
        // made.
        m_bIsDirty = true;
    }

    public int getViewDate()
    {
        return m_nViewDate;
    }

    public void setViewDate(int nViewDate)
    {
        m_nViewDate = nViewDate;
        m_bIsDirty = true;
    }

    public int getClinicID()
    {
        return m_nClinicID;
    }

    public void setClinicID(int nClinicID)
    {
        m_nClinicID = nClinicID;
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
        // The person ID column is the primary key, so getPersonID and getPrimaryKey return the
        // same value.
        return m_nPersonID;
    }

    //---------------------------------------------------------------------------------------------
    // Setter for primary key (overridden)
    //---------------------------------------------------------------------------------------------

    @Override
    public void setPrimaryKey(int id)
    {
        // Writes m_nPersonID like setPersonID, but without setting the dirty flag.
        m_nPersonID = id;
    }
}
