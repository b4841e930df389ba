/*
 * Holds one patient's treatment plan as a syncable record: the plan ID, history ID, status, audit
 * stamps, patient ID, title, plan reference and three sync change counters. Most setters raise a
 * private dirty flag that only setClean clears, so callers can tell whether the record changed
 * since it was last marked clean. isContentEqual compares only status, title and plan reference,
 * while isEqual compares every field. The primary key accessors read and write the plan ID, so
 * they share state with getPlanID and setPlanID.
 */
package evronia.typesg;

import java.io.Serializable;

import ralradex.types.SyncObject;

/**
 * Treatment plan of a patient:
 * id, patient_id, plan_reference, plan_title
 *
 * Note: This class is not derived from PatientObject.
 *
 */
public class TreatmentPlan extends SyncObject implements Serializable
{

    ////////////////////////////// I. data members ////////////////////////////

    private boolean		m_bIsDirty = false; // dirty flag

    ///////////////////// the attributes themselves ///////////////////////////

    protected int		m_nPlanID;
    protected int		m_nHistoryID;
    /**
     * New plans start with status 1; the copy constructor overwrites it with the source's status.
     */
    protected int		m_nStatus = 1;
    protected int		m_nUpdatedBy;
    protected int		m_nUpdatedDate;
    protected int		m_nUpdatedTime;
    protected int		m_nPatientID;
    protected String	m_strPlanTitle;
    protected int		m_nPlanRef;

    /**
     * These sync counters are reached through the SyncObject overrides below and are checked by
     * isEqual but not by isContentEqual.
     */
    protected int		m_nLocalChangeID;
    protected int		m_nMasterChangeID;
    protected int		m_nOriginalLocalID;

    //////////////////////////////// constants /////////////////////////////////

    public static final short LEN_PlanTitle = 100;
    /**
     * The IDX values number the twelve attributes 0 to 11 in their declared order, and NUM_FIELDS
     * equals that count.
     */
    public static final short IDX_PlanID         = 0; // Plan ID
    public static final short IDX_HistoryID       = 1; // History ID
    public static final short IDX_Status          = 2; // Status
    public static final short IDX_UpdatedBy       = 3; // Updated By
    public static final short IDX_UpdatedDate     = 4; // Updated Date
    public static final short IDX_UpdatedTime     = 5; // Updated Time
    public static final short IDX_PatientID       = 6; // Patient ID
    public static final short IDX_PlanTitle       = 7; // Plan Title
    public static final short IDX_PlanRef         = 8; // Plan Reference
    public static final short IDX_LocalChangeID   = 9; // LocalChangeID
    public static final short IDX_MasterChangeID  = 10; // MasterChangeID
    public static final short IDX_OriginalLocalID = 11; // OriginalLocalID
    public static final short NUM_FIELDS          = 12;

    ////////////////// II. construction, bundling of bundles ///////////////////

    public TreatmentPlan()
    {
	super();
    }

    /**
     * Copies all twelve attributes but not the dirty flag, so the copy starts clean because of the
     * field initializer. A null title stays null, and a non-null one is placed in a new String.
     */
    public TreatmentPlan(TreatmentPlan other)
    {
	m_nPlanID  = other.m_nPlanID;
	m_nHistoryID = other.m_nHistoryID;
	m_nStatus = other.m_nStatus;
	m_nUpdatedBy = other.m_nUpdatedBy;
	m_nUpdatedDate = other.m_nUpdatedDate;
	m_nUpdatedTime = other.m_nUpdatedTime;
	m_nPatientID = other.m_nPatientID;
        if(other.m_strPlanTitle != null)
            m_strPlanTitle = new String(other.m_strPlanTitle);
	m_nPlanRef = other.m_nPlanRef;
	m_nLocalChangeID = other.m_nLocalChangeID;
	m_nMasterChangeID = other.m_nMasterChangeID;
	m_nOriginalLocalID = other.m_nOriginalLocalID;
    }

    /**
     *
     *  override for {@link SyncObject#isContentEqual}
     */
    @Override
    public boolean isContentEqual(SyncObject other)
    {

	// SYNC: if not the same object, ignore
	if (!(other instanceof TreatmentPlan))
	    return false;
	// A null argument fails the instanceof test above and returns false, so the cast only runs on
	// a real TreatmentPlan.
	TreatmentPlan tp2 = (TreatmentPlan)other;

	if (tp2.m_nStatus != m_nStatus)
	    return false;

	// Two null titles count as equal, and a null title never matches a non-null one. For example,
	// "Implant" against null returns false here, and "Implant" against "Implant" falls through to
	// equals and passes.
	if ( ( (tp2.m_strPlanTitle != null) && (m_strPlanTitle == null))
		    || ( (tp2.m_strPlanTitle == null) && (m_strPlanTitle != null)))
	    return false;
	else if (tp2.m_strPlanTitle!=null)
	{
	    if (!tp2.m_strPlanTitle.equals(m_strPlanTitle))
		return false;
	}

	// IDs, audit stamps and sync counters are deliberately left out, so two copies of the same
	// plan with different IDs or change counters still compare equal when status, title and
	// reference match.
	if (tp2.m_nPlanRef != m_nPlanRef)
	    return false;

	return true;
    }
    
    /**
     *
     *  isEqual() - field-by-field comparison of all attributes
     */
    public boolean isEqual(TreatmentPlan tp2)
    {
	// tp2 must not be null: unlike isContentEqual, there is no type or null check before the first
	// field access.
	if (tp2.m_nPlanID != m_nPlanID)
	    return false;

	if (tp2.m_nHistoryID != m_nHistoryID)
	    return false;

	if (tp2.m_nStatus != m_nStatus)
	    return false;

	if (tp2.m_nUpdatedBy != m_nUpdatedBy)
	    return false;

	if (tp2.m_nUpdatedDate != m_nUpdatedDate)
	    return false;

	if (tp2.m_nUpdatedTime != m_nUpdatedTime)
	    return false;

	if (tp2.m_nPatientID != m_nPatientID)
	    return false;

	if ( ( (tp2.m_strPlanTitle != null) && (m_strPlanTitle == null))
		    || ( (tp2.m_strPlanTitle == null) && (m_strPlanTitle != null)))
	    return false;
	else if (tp2.m_strPlanTitle!=null)
	{
	    if (!tp2.m_strPlanTitle.equals(m_strPlanTitle))
		return false;
	}

	if (tp2.m_nPlanRef != m_nPlanRef)
	    return false;

	if (tp2.m_nLocalChangeID != m_nLocalChangeID)
	    return false;

	if (tp2.m_nMasterChangeID != m_nMasterChangeID)
	    return false;

	if (tp2.m_nOriginalLocalID != m_nOriginalLocalID)
	    return false;

	return true;
    }

    /////////////////////////////// III. accessing ////////////////////////////

    /**
     *
     *  override for {@link SyncObject#isDirty}
     */
    @Override
    public boolean isDirty()
    {
        return m_bIsDirty;
    }

    /**
     *
     *  override for {@link SyncObject#setClean}
     */
    @Override
    public void setClean()
    {
        m_bIsDirty = false;
    }

    public int getPlanID()
    {
	return m_nPlanID;
    }

    public void setPlanID(int nPlanID)
    {
	m_nPlanID = nPlanID;
	// The flag is raised on every call, even when the new value equals the old one, and it stays
	// raised until setClean.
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

    /**
     *
     *  override for {@link SyncObject#getStatus}
     *
     */
    @Override
    public int getStatus()
    {
	return m_nStatus;
    }

    /**
     *
     *  override for {@link SyncObject#setStatus}
     *
     */
    @Override
    public void setStatus(int nStatus)
    {
	m_nStatus = nStatus;
	m_bIsDirty = true;
    }

    ///////////////////////// standard accessors ////////////////////////////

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

    public int getPatientID()
    {
	return m_nPatientID;
    }

    public void setPatientID(int nPatientID)
    {
	m_nPatientID = nPatientID;
	m_bIsDirty = true;
    }

    public String getPlanTitle()
    {
	return m_strPlanTitle;
    }

    public void setPlanTitle(String strPlanTitle)
    {
	m_strPlanTitle = strPlanTitle;
	m_bIsDirty = true;
    }

    public int getPlanRef()
    {
	return m_nPlanRef;
    }

    public void setPlanRef(int nPlanRef)
    {
	m_nPlanRef = nPlanRef;
	m_bIsDirty = true;
    }

    /////////////////////// SYNC-specific part ////////////////////////////////

    /////////////////////// SYNC accessors & related functions ////////////////

    /**
     * override for {@link ralradex.types.SyncObject#getLocalChangeID}
     *
     */
    @Override
    public int getLocalChangeID()
    {
        return m_nLocalChangeID;
    }

    /**
     * override for {@link ralradex.types.SyncObject#setLocalChangeID}
     *
     */
    @Override
    public void setLocalChangeID(int nLocalChangeID)
    {
	m_nLocalChangeID = nLocalChangeID;
	m_bIsDirty = true;
    }

    /**
     * override for {@link ralradex.types.SyncObject#getMasterChangeID}
     *
     */
    @Override
    public int getMasterChangeID()
    {
        return m_nMasterChangeID;
    }

    /**
     * override for {@link ralradex.types.SyncObject#setMasterChangeID}
     *
     */
    @Override
    public void setMasterChangeID(int nMasterChangeID)
    {
	m_nMasterChangeID = nMasterChangeID;
	m_bIsDirty = true;
    }

    /**
     * override for {@link ralradex.types.SyncObject#getOriginalLocalID}
     *
     */
    @Override
    public int getOriginalLocalID()
    {
        return m_nOriginalLocalID;
    }

    /**
     * override for {@link ralradex.types.SyncObject#setOriginalLocalID}
     *
     */
    @Override
    public void setOriginalLocalID(int id)
    {
        // This setter and setPrimaryKey leave the dirty flag untouched, unlike the other setters.
        m_nOriginalLocalID = id;
    }

    /**
     * override for {@link ralradex.types.SyncObject#getPrimaryKey}
     *
     */
    @Override
    public int getPrimaryKey()
    {
        // The primary key is the plan ID, so setPrimaryKey and setPlanID write the same field, but
        // only setPlanID marks the record dirty.
        return m_nPlanID;
    }

    /**
     * override for {@link ralradex.types.SyncObject#setPrimaryKey}
     *
     */
    @Override
    public void setPrimaryKey(int id)
    {
        m_nPlanID = id;
    }
}
