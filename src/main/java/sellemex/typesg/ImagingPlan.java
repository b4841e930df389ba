/*
 * Holds one imaging plan record as a SyncObject: fifteen stored fields, a private dirty flag, and
 * two ways of comparing records. Setters write a field and mark the object dirty, and setClean
 * clears that flag again; setOriginalLocalID and setPrimaryKey are the only writers that leave it
 * untouched. isEqual compares every stored field, while isContentEqual compares only status,
 * expiry, template and title, so records that differ only in IDs, patient, study, updater or
 * change IDs still count as equal content. The IDX_ constants give each stored field a position,
 * and NUM_FIELDS gives their count.
 */
package sellemex.typesg;

import java.io.Serializable;

import ralradex.types.SyncObject;

//
// ============  ImagingPlan  =========================
//
public class ImagingPlan extends SyncObject implements Serializable
{

	/**
	 * Declared maximum length for the plan title; nothing in this class checks it, so setPlanTitle
	 * accepts a longer string as it is.
	 */
	public static final short LEN_PlanTitle = 100;

    /**
     * Starts false and is not copied by the copy constructor, so a copy of a dirty plan starts
     * clean.
     */
    private boolean		m_bIsDirty = false;

    protected int m_nPlanID;
    protected int m_nHistoryID;
    protected int m_nStatus;
    protected int m_nUpdatedBy;
    protected int m_nUpdatedDate;
    protected int m_nUpdatedTime;
    protected int m_nPatientID;
    protected int m_nExpiryDate;
    protected int m_nExpiryTime;
    protected int m_nTemplateID;
    protected int m_nStudyID;
    protected String m_strPlanTitle;
    protected int m_nLocalChangeID;
    protected int m_nMasterChangeID;
    protected int m_nOriginalLocalID;

    /**
     * Indexes follow the field declaration order from 0 to 14, and NUM_FIELDS is 15; the dirty
     * flag has no index, so adding a stored field needs a new index and a larger NUM_FIELDS.
     */
    public static final short IDX_PlanID = 0;
    public static final short IDX_HistoryID = 1;
    public static final short IDX_Status = 2;
    public static final short IDX_UpdatedBy = 3;
    public static final short IDX_UpdatedDate = 4;
    public static final short IDX_UpdatedTime = 5;
    public static final short IDX_PatientID = 6;
    public static final short IDX_ExpiryDate = 7;
    public static final short IDX_ExpiryTime = 8;
    public static final short IDX_TemplateID = 9;
    public static final short IDX_StudyID = 10;
    public static final short IDX_PlanTitle = 11;
    public static final short IDX_LocalChangeID = 12;
    public static final short IDX_MasterChangeID = 13;
    public static final short IDX_OriginalLocalID = 14;
    public static final short NUM_FIELDS = 15;

    /**
     * Instantiates a new imaging plan.
     */
    public ImagingPlan()
    {
        // Status is assigned directly rather than through setStatus, so a new plan starts with
        // status 1, other ints 0, a null title and is not dirty.
        this.m_nStatus = 1;
    }

    /**
     * Instantiates a new imaging plan.
     *
     * @param object the object
     */
    public ImagingPlan(ImagingPlan object)
    {
        // Copies all fifteen stored fields from the source; a null source throws
        // NullPointerException here.
        this.m_nPlanID = object.m_nPlanID;
        this.m_nHistoryID = object.m_nHistoryID;
        this.m_nStatus = object.m_nStatus;
        this.m_nUpdatedBy = object.m_nUpdatedBy;
        this.m_nUpdatedDate = object.m_nUpdatedDate;
        this.m_nUpdatedTime = object.m_nUpdatedTime;
        this.m_nPatientID = object.m_nPatientID;
        this.m_nExpiryDate = object.m_nExpiryDate;
        this.m_nExpiryTime = object.m_nExpiryTime;
        this.m_nTemplateID = object.m_nTemplateID;
        this.m_nStudyID = object.m_nStudyID;
        // A null title stays null in the copy; otherwise the copy gets its own String with the
        // same characters.
        if ( object.m_strPlanTitle != null ) this.m_strPlanTitle = 
                new String(object.m_strPlanTitle);
        this.m_nLocalChangeID = object.m_nLocalChangeID;
        this.m_nMasterChangeID = object.m_nMasterChangeID;
        this.m_nOriginalLocalID = object.m_nOriginalLocalID;
    }

    /**
     * A null or non-ImagingPlan argument fails the instanceof test and returns false; the plan ID
     * and the other unchecked fields never affect the result.
     */
    @Override
    public boolean isContentEqual(SyncObject other)
    {
        if ( !(other instanceof ImagingPlan) ) return false;

        ImagingPlan otherPlan = (ImagingPlan)other;

        if ( otherPlan.m_nStatus != this.m_nStatus )
        {
            return false;
        }

        if ( otherPlan.m_nExpiryDate != this.m_nExpiryDate )
        {
            return false;
        }
        if ( otherPlan.m_nExpiryTime != this.m_nExpiryTime )
        {
            return false;
        }

        if ( otherPlan.m_nTemplateID != this.m_nTemplateID )
        {
            return false;
        }

        // Returns false when exactly one title is null; when both are null, control skips the next
        // check and the method returns true.
        if ( (otherPlan.m_strPlanTitle != null && this.m_strPlanTitle == null)
                || (otherPlan.m_strPlanTitle == null && this.m_strPlanTitle != null) )
        {
            return false;
        }

        // Reached with both titles set or both null; equals is case-sensitive, so "Plan" against
        // "plan" returns false.
        if ( otherPlan.m_strPlanTitle != null )
        {
            if ( !otherPlan.m_strPlanTitle.equals(this.m_strPlanTitle) )
                return false;
        }

        // all fields are equal
        return true;
    }

    /**
     * Checks if is equal.
     *
     * @param data the data
     * @return true, if is equal
     */
    public boolean isEqual(ImagingPlan data)
    {
        // Checks stop at the first mismatch, and the dirty flag is not compared; a null argument
        // throws NullPointerException at the first field read.
        boolean bIsEqual = true;

        bIsEqual = data.m_nPlanID == this.m_nPlanID;
        if ( !bIsEqual ) return false;
        bIsEqual = data.m_nHistoryID == this.m_nHistoryID;
        if ( !bIsEqual ) return false;
        bIsEqual = data.m_nStatus == this.m_nStatus;
        if ( !bIsEqual ) return false;
        bIsEqual = data.m_nUpdatedBy == this.m_nUpdatedBy;
        if ( !bIsEqual ) return false;
        bIsEqual = data.m_nUpdatedDate == this.m_nUpdatedDate;
        if ( !bIsEqual ) return false;
        bIsEqual = data.m_nUpdatedTime == this.m_nUpdatedTime;
        if ( !bIsEqual ) return false;
        bIsEqual = data.m_nPatientID == this.m_nPatientID;
        if ( !bIsEqual ) return false;
        bIsEqual = data.m_nExpiryDate == this.m_nExpiryDate;
        if ( !bIsEqual ) return false;
        bIsEqual = data.m_nExpiryTime == this.m_nExpiryTime;
        if ( !bIsEqual ) return false;
        bIsEqual = data.m_nTemplateID == this.m_nTemplateID;
        if ( !bIsEqual ) return false;
        bIsEqual = data.m_nStudyID == this.m_nStudyID;
        if ( !bIsEqual ) return false;

        // Same null handling as isContentEqual: one null title means not equal, two null titles
        // move on to the change IDs.
        if ( (data.m_strPlanTitle != null && this.m_strPlanTitle == null)
                || (data.m_strPlanTitle == null && this.m_strPlanTitle != null) )
        {
            return false;
        }

        if ( data.m_strPlanTitle != null )
        {
            if ( !data.m_strPlanTitle.equals(this.m_strPlanTitle) )
                return false;
        }
        // The change IDs are compared here even though isContentEqual ignores them.
        bIsEqual = data.m_nLocalChangeID == this.m_nLocalChangeID;
        if ( !bIsEqual ) return false;
        bIsEqual = data.m_nMasterChangeID == this.m_nMasterChangeID;
        if ( !bIsEqual ) return false;
        bIsEqual = data.m_nOriginalLocalID == this.m_nOriginalLocalID;
        if ( !bIsEqual ) return false;

        return true;		// all fields are equal
    }

    /**
     * Checks if is dirty.
     *
     * @return true, if is dirty
     */
    @Override
    public boolean isDirty() 
    {
        return m_bIsDirty;
    }

    /**
     * Sets the clean.
     */
    @Override
    public void setClean() 
    {
        // setClean is the only method that resets the flag.
        this.m_bIsDirty = false;
    }

    /**
     * Gets the plan id.
     *
     * @return the plan id
     */
    public int getPlanID()
    {
        return m_nPlanID;
    }

    /**
     * Sets the plan id.
     *
     * @param id the new plan id
     */
    public void setPlanID(int id)
    {
        // setPlanID marks the plan dirty, while setPrimaryKey writes the same field without doing
        // so.
        this.m_nPlanID = id;
        this.m_bIsDirty = true;
    }

    @Override
    public int getHistoryID()
    {
        return m_nHistoryID;
    }

    @Override
    public void setHistoryID(int id)
    {
        this.m_nHistoryID = id;
        this.m_bIsDirty = true;
    }

    @Override
    public int getStatus()
    {
        return m_nStatus;
    }

    @Override
    public void setStatus(int status)
    {
        this.m_nStatus = status;
        this.m_bIsDirty = true;
    }

    public int getUpdatedBy()
    {
        return m_nUpdatedBy;
    }

    public void setUpdatedBy(int by)
    {
        this.m_nUpdatedBy = by;
        this.m_bIsDirty = true;
    }

    public int getUpdatedDate()
    {
        return m_nUpdatedDate;
    }

    public void setUpdatedDate(int date)
    {
        this.m_nUpdatedDate = date;
        this.m_bIsDirty = true;
    }

    public int getUpdatedTime()
    {
        return m_nUpdatedTime;
    }

    public void setUpdatedTime(int time)
    {
        this.m_nUpdatedTime = time;
        this.m_bIsDirty = true;
    }

    public int getPatientID()
    {
        return m_nPatientID;
    }

    public void setPatientID(int id)
    {
        this.m_nPatientID = id;
        this.m_bIsDirty = true;
    }

    public int getExpiryDate()
    {
        return m_nExpiryDate;
    }

    public void setExpiryDate(int date)
    {
        this.m_nExpiryDate = date;
        this.m_bIsDirty = true;
    }

    public int getExpiryTime()
    {
        return m_nExpiryTime;
    }

    public void setExpiryTime(int time)
    {
        this.m_nExpiryTime = time;
        this.m_bIsDirty = true;
    }

    public int getTemplateID()
    {
        return m_nTemplateID;
    }

    public void setTemplateID(int id)
    {
        this.m_nTemplateID = id;
        this.m_bIsDirty = true;
    }

    public int getStudyID()
    {
        return m_nStudyID;
    }

    public void setStudyID(int id)
    {
        this.m_nStudyID = id;
        this.m_bIsDirty = true;
    }

    public String getPlanTitle()
    {
        return m_strPlanTitle;
    }

    public void setPlanTitle(String name)
    {
        // The given reference is stored as is, null included, with no length check against
        // LEN_PlanTitle.
        this.m_strPlanTitle = name;
        this.m_bIsDirty = true;
    }

    @Override
    public int getLocalChangeID() 
    {
        return m_nLocalChangeID;
    }

    @Override
    public void setLocalChangeID(int id) 
    {
        m_nLocalChangeID = id;
        this.m_bIsDirty = true;
    }

    @Override
    public int getMasterChangeID() 
    {
        return m_nMasterChangeID;
    }

    @Override
    public void setMasterChangeID(int id) 
    {
        m_nMasterChangeID = id;
        this.m_bIsDirty = true;
    }

    @Override
    public int getOriginalLocalID() 
    {
        return m_nOriginalLocalID;
    }

    @Override
    public void setOriginalLocalID(int id) 
    {
        // This setter does not mark the plan dirty, unlike the setters for the other change IDs.
        m_nOriginalLocalID = id;
    }

    @Override
    public int getPrimaryKey() 
    {
        // The primary key is the plan ID, so this returns the same value as getPlanID.
        return m_nPlanID;
    }

    @Override
    public void setPrimaryKey(int id) 
    {
        // Writes the plan ID without setting the dirty flag, so a plan that was clean stays clean
        // after its key changes.
        m_nPlanID = id;
    }


}
