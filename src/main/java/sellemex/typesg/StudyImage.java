package sellemex.typesg;

import java.io.Serializable;

import ralradex.types.SyncObject;

/**
 * Title: StudyImage of Class of database-persistent Object
 */
public class StudyImage extends SyncObject implements Serializable 
{
    /* is dirty? */
    private boolean m_bIsDirty = false;

    /* columns */
    protected int m_nStudyImageID;
    protected int m_nHistoryID;
    /**
     * New instances start with Status 1, and this is the one column isContentEqual looks at.
     */
    protected int m_nStatus = 1;
    protected int m_nUpdatedBy;
    protected int m_nUpdatedDate;
    protected int m_nUpdatedTime;
    protected int m_nStudyID;
    protected int m_nImageID;
    protected int m_nTemplateImageID;
    protected int m_nLocalChangeID;

    protected int m_nMasterChangeID;

    protected int m_nOriginalLocalID;

    public StudyImage() 
    {
    }

    /**
     * obj must not be null. Every field is a primitive int, so the copy shares no objects with
     * obj. The dirty flag is not copied, so the copy starts clean.
     */
    public StudyImage(StudyImage obj) 
    {
        m_nStudyImageID = obj.m_nStudyImageID;
        m_nHistoryID = obj.m_nHistoryID;
        m_nStatus = obj.m_nStatus;
        m_nUpdatedBy = obj.m_nUpdatedBy;
        m_nUpdatedDate = obj.m_nUpdatedDate;
        m_nUpdatedTime = obj.m_nUpdatedTime;
        m_nStudyID = obj.m_nStudyID;
        m_nImageID = obj.m_nImageID;
        m_nTemplateImageID = obj.m_nTemplateImageID;

        m_nLocalChangeID = obj.m_nLocalChangeID;

        m_nMasterChangeID = obj.m_nMasterChangeID;

        m_nOriginalLocalID = obj.m_nOriginalLocalID;
    }

    /**
     * question object, if its content is equal
     * 
     * @param obj
     *            other Objects
     * @return true, if content is equal
     */
    @Override
    public boolean isContentEqual(SyncObject obj) 
    {
        // it has to be the right class
        if (!(obj instanceof StudyImage))
            return false;

        // A null obj or a different SyncObject type has already returned false at the instanceof
        // test, so this cast cannot fail.
        StudyImage o = (StudyImage) obj;

        // Status is the only column compared. Two StudyImage objects with different StudyID,
        // ImageID, TemplateImageID or keys still count as content-equal.
        if (o.m_nStatus != m_nStatus)
            return false;
        return true;
    }

    /**
     * question object, if its contents are equal
     * 
     * @param obj
     *            other object
     * @return true, if contents are equal
     */
    public boolean isEqual(StudyImage obj) 
    {
        // Unlike isContentEqual, this compares all 12 columns, but not the dirty flag. obj must
        // not be null, because it is dereferenced without a check.
        if (obj.m_nStudyImageID != m_nStudyImageID)
            return false;
        if (obj.m_nHistoryID != m_nHistoryID)
            return false;
        if (obj.m_nStatus != m_nStatus)
            return false;
        if (obj.m_nUpdatedBy != m_nUpdatedBy)
            return false;
        if (obj.m_nUpdatedDate != m_nUpdatedDate)
            return false;
        if (obj.m_nUpdatedTime != m_nUpdatedTime)
            return false;
        if (obj.m_nStudyID != m_nStudyID)
            return false;
        if (obj.m_nImageID != m_nImageID)
            return false;
        if (obj.m_nTemplateImageID != m_nTemplateImageID)
            return false;

        if (obj.m_nLocalChangeID != m_nLocalChangeID)
            return false;

        if (obj.m_nMasterChangeID != m_nMasterChangeID)
            return false;

        if (obj.m_nOriginalLocalID != m_nOriginalLocalID)
            return false;
        return true;
    }

    /**
     * is this object dirty (changed)
     * 
     * @return true, if dirty
     */
    @Override
    public boolean isDirty() 
    {
        return m_bIsDirty;
    }

    /**
     * set the object clean ( unchanged )
     * 
     */
    @Override
    public void setClean() 
    {
        m_bIsDirty = false;
    }

    /**
     * get StudyImageID column
     * 
     * @return StudyImageID
     */
    public int getStudyImageID() 
    {
        return m_nStudyImageID;
    }

    /**
     * set StudyImageID column
     * 
     * @param nStudyImageID StudyImageID
     */
    public void setStudyImageID(int nStudyImageID) 
    {
        m_nStudyImageID = nStudyImageID;

        // Each column setter marks the object dirty unconditionally, even when the value is
        // unchanged. Only setClean clears the flag.
        m_bIsDirty = true;
    }

    /**
     * get HistoryID column
     * 
     * @return HistoryID
     */
    @Override
    public int getHistoryID() 
    {
        return m_nHistoryID;
    }

    /**
     * set HistoryID column
     * 
     * @param nHistoryID HistoryID
     */
    @Override
    public void setHistoryID(int nHistoryID) 
    {
        m_nHistoryID = nHistoryID;

        m_bIsDirty = true;
    }

    /**
     * get Status column
     * 
     * @return Status
     */
    @Override
    public int getStatus() 
    {
        return m_nStatus;
    }

    /**
     * set Status column
     * 
     * @param nStatus Status
     */
    @Override
    public void setStatus(int nStatus) 
    {
        m_nStatus = nStatus;

        m_bIsDirty = true;
    }

    /**
     * get UpdatedBy column
     * 
     * @return UpdatedBy
     */
    public int getUpdatedBy() 
    {
        return m_nUpdatedBy;
    }

    /**
     * set UpdatedBy column
     * 
     * @param nUpdatedBy UpdatedBy
     */
    public void setUpdatedBy(int nUpdatedBy) 
    {
        m_nUpdatedBy = nUpdatedBy;

        m_bIsDirty = true;
    }

    /**
     * get UpdatedDate column
     * 
     * @return UpdatedDate
     */
    public int getUpdatedDate() 
    {
        return m_nUpdatedDate;
    }

    /**
     * set UpdatedDate column
     * 
     * @param nUpdatedDate UpdatedDate
     */
    public void setUpdatedDate(int nUpdatedDate) 
    {
        m_nUpdatedDate = nUpdatedDate;

        m_bIsDirty = true;
    }

    /**
     * get UpdatedTime column
     * 
     * @return UpdatedTime
     */
    public int getUpdatedTime() 
    {
        return m_nUpdatedTime;
    }

    /**
     * set UpdatedTime column
     * 
     * @param nUpdatedTime UpdatedTime
     */
    public void setUpdatedTime(int nUpdatedTime) 
    {
        m_nUpdatedTime = nUpdatedTime;

        m_bIsDirty = true;
    }

    /**
     * get StudyID column
     * 
     * @return StudyID
     */
    public int getStudyID() 
    {
        return m_nStudyID;
    }

    /**
     * set StudyID column
     * 
     * @param nStudyID StudyID
     */
    public void setStudyID(int nStudyID) 
    {
        m_nStudyID = nStudyID;

        m_bIsDirty = true;
    }

    /**
     * get ImageID column
     * 
     * @return ImageID
     */
    public int getImageID() 
    {
        return m_nImageID;
    }

    /**
     * set ImageID column
     * 
     * @param nImageID ImageID
     */
    public void setImageID(int nImageID) 
    {
        m_nImageID = nImageID;

        m_bIsDirty = true;
    }

    /**
     * get TemplateImageID column
     * 
     * @return TemplateImageID
     */
    public int getTemplateImageID() 
    {
        return m_nTemplateImageID;
    }

    /**
     * set TemplateImageID column
     * 
     * @param nTemplateImageID TemplateImageID
     */
    public void setTemplateImageID(int nTemplateImageID) 
    {
        m_nTemplateImageID = nTemplateImageID;

        m_bIsDirty = true;
    }

    /**
     * get LocalChangeID column
     * 
     * @return LocalChangeID
     */
    @Override
    public int getLocalChangeID() 
    {
        return m_nLocalChangeID;
    }

    /**
     * set LocalChangeID column
     * 
     * @param nLocalChangeID LocalChangeID
     */
    @Override
    public void setLocalChangeID(int nLocalChangeID) 
    {
        m_nLocalChangeID = nLocalChangeID;

        m_bIsDirty = true;
    }

    /**
     * get MasterChangeID column
     * 
     * @return MasterChangeID
     */
    @Override
    public int getMasterChangeID() 
    {
        return m_nMasterChangeID;
    }

    /**
     * set MasterChangeID column
     * 
     * @param nMasterChangeID MasterChangeID
     */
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
        // Unlike the column setters, this leaves the dirty flag unchanged.
        m_nOriginalLocalID = id;
    }

    @Override
    public int getPrimaryKey() 
    {
        // The primary key is the StudyImageID column, not m_nStudyID.
        return m_nStudyImageID;
    }

    @Override
    public void setPrimaryKey(int id) 
    {
        // Writes the same field as setStudyImageID but does not mark the object dirty.
        m_nStudyImageID = id;
    }

    /**
     * the order of a particular field in methods
     */
    public static final short IDX_StudyImageID = 0;
    /**
     * Indexes run from 0 to 11 in field declaration order without gaps. NUM_FIELDS is one past
     * IDX_OriginalLocalID (11), so it is 12. Inserting a column means renumbering every later
     * index and NUM_FIELDS.
     */
    public static final short IDX_HistoryID = 1;
    public static final short IDX_Status = 2;
    public static final short IDX_UpdatedBy = 3;
    public static final short IDX_UpdatedDate = 4;
    public static final short IDX_UpdatedTime = 5;
    public static final short IDX_StudyID = 6;
    public static final short IDX_ImageID = 7;
    public static final short IDX_TemplateImageID = 8;
    public static final short IDX_LocalChangeID = 9;
    public static final short IDX_MasterChangeID = 10;
    public static final short IDX_OriginalLocalID = 11;
    public static final short NUM_FIELDS = 12;

}
