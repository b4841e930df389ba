package sellemex.typesg;

import java.io.Serializable;

import ralradex.types.SyncObject;

/**
 * Title: Study of Class of database-persistent Object
 */
public class Study extends SyncObject implements Serializable 
{
    /* is dirty? */
    private boolean m_bIsDirty = false;

    /* columns */
    protected int m_nStudyID;
    protected int m_nHistoryID;
    /**
     * New instances start with Status 1, and isContentEqual compares this column.
     */
    protected int m_nStatus = 1;
    protected int m_nUpdatedBy;
    protected int m_nUpdatedDate;
    protected int m_nUpdatedTime;
    protected int m_nPatientID;
    protected int m_nTemplateID;
    protected int m_nStudyDate;
    protected int m_nStudyTime;
    protected String m_strStudyInstanceUID;
    protected String m_strAccessionNumber;
    protected String m_strStudyComment;
    protected int m_nLocalChangeID;
    protected int m_nMasterChangeID;
    protected int m_nOriginalLocalID;

    public Study() 
    {
    }

    /**
     * Field-by-field copy, and obj must not be null. The dirty flag is not copied, so the copy
     * starts clean. Status and the change IDs come across exactly as in obj.
     */
    public Study(Study obj) 
    {
        m_nStudyID = obj.m_nStudyID;
        m_nHistoryID = obj.m_nHistoryID;
        m_nStatus = obj.m_nStatus;
        m_nUpdatedBy = obj.m_nUpdatedBy;
        m_nUpdatedDate = obj.m_nUpdatedDate;
        m_nUpdatedTime = obj.m_nUpdatedTime;
        m_nPatientID = obj.m_nPatientID;
        m_nTemplateID = obj.m_nTemplateID;
        m_nStudyDate = obj.m_nStudyDate;
        m_nStudyTime = obj.m_nStudyTime;

        // Null strings stay null. Non-null ones become new String instances.
        if (obj.m_strStudyInstanceUID != null)
            m_strStudyInstanceUID = new String(obj.m_strStudyInstanceUID);
        if (obj.m_strAccessionNumber != null)
            m_strAccessionNumber = new String(obj.m_strAccessionNumber);
        if (obj.m_strStudyComment != null)
            m_strStudyComment = new String(obj.m_strStudyComment);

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
        if (!(obj instanceof Study))
            return false;

        // A null obj or any other SyncObject type has already returned false at the instanceof
        // test, so this cast cannot fail and a null argument never throws here.
        Study o = (Study) obj;

        // Only Status, StudyDate, StudyTime and the three text columns take part. StudyID,
        // HistoryID, the update stamps, PatientID, TemplateID, LocalChangeID, MasterChangeID and
        // OriginalLocalID are ignored, so two rows with different keys or patients can still count
        // as content-equal.
        if (o.m_nStatus != m_nStatus)
            return false;
        if (o.m_nStudyDate != m_nStudyDate)
            return false;
        if (o.m_nStudyTime != m_nStudyTime)
            return false;

        // In each of the three text comparisons, one side null and the other not means different.
        // Both null counts as equal.
        if (((o.m_strStudyInstanceUID != null) && (m_strStudyInstanceUID == null))
                || ((o.m_strStudyInstanceUID == null) && (m_strStudyInstanceUID != null))) {
            return false;
        } else if (o.m_strStudyInstanceUID != null) {
            if (!o.m_strStudyInstanceUID.equals(m_strStudyInstanceUID))
                return false;
        }

        if (((o.m_strAccessionNumber != null) && (m_strAccessionNumber == null))
                || ((o.m_strAccessionNumber == null) && (m_strAccessionNumber != null))) {
            return false;
        } else if (o.m_strAccessionNumber != null) {
            if (!o.m_strAccessionNumber.equals(m_strAccessionNumber))
                return false;
        }

        if (((o.m_strStudyComment != null) && (m_strStudyComment == null))
                || ((o.m_strStudyComment == null) && (m_strStudyComment != null))) {
            return false;
        } else if (o.m_strStudyComment != null) {
            if (!o.m_strStudyComment.equals(m_strStudyComment))
                return false;
        }

        return true;
    }

    /**
     * question object, if its contents are equal
     * 
     * @param obj
     *            other object
     * @return true, if contents are equal
     */
    public boolean isEqual(Study obj) 
    {
        // Unlike isContentEqual, this compares all 16 columns, including keys and change IDs, but
        // not the dirty flag. obj must not be null, because it is dereferenced without a check.
        if (obj.m_nStudyID != m_nStudyID)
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
        if (obj.m_nPatientID != m_nPatientID)
            return false;
        if (obj.m_nTemplateID != m_nTemplateID)
            return false;
        if (obj.m_nStudyDate != m_nStudyDate)
            return false;
        if (obj.m_nStudyTime != m_nStudyTime)
            return false;
        if (((obj.m_strStudyInstanceUID != null) && (m_strStudyInstanceUID == null))
                || ((obj.m_strStudyInstanceUID == null) && (m_strStudyInstanceUID != null))) {
            return false;
        } else if (obj.m_strStudyInstanceUID != null) {
            if (!obj.m_strStudyInstanceUID.equals(m_strStudyInstanceUID))
                return false;
        }

        if (((obj.m_strAccessionNumber != null) && (m_strAccessionNumber == null))
                || ((obj.m_strAccessionNumber == null) && (m_strAccessionNumber != null))) {
            return false;
        } else if (obj.m_strAccessionNumber != null) {
            if (!obj.m_strAccessionNumber.equals(m_strAccessionNumber))
                return false;
        }

        if (((obj.m_strStudyComment != null) && (m_strStudyComment == null))
                || ((obj.m_strStudyComment == null) && (m_strStudyComment != null))) {
            return false;
        } else if (obj.m_strStudyComment != null) {
            if (!obj.m_strStudyComment.equals(m_strStudyComment))
                return false;
        }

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

        // Each column setter marks the object dirty unconditionally, even when the value is
        // unchanged. setClean is the only way back to clean.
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
     * get PatientID column
     * 
     * @return PatientID
     */
    public int getPatientID() 
    {
        return m_nPatientID;
    }

    /**
     * set PatientID column
     * 
     * @param nPatientID PatientID
     */
    public void setPatientID(int nPatientID) 
    {
        m_nPatientID = nPatientID;

        m_bIsDirty = true;
    }

    /**
     * get TemplateID column
     * 
     * @return TemplateID
     */
    public int getTemplateID() 
    {
        return m_nTemplateID;
    }

    /**
     * set TemplateID column
     * 
     * @param nTemplateID TemplateID
     */
    public void setTemplateID(int nTemplateID) 
    {
        m_nTemplateID = nTemplateID;

        m_bIsDirty = true;
    }

    /**
     * get StudyDate column
     * 
     * @return StudyDate
     */
    public int getStudyDate() 
    {
        return m_nStudyDate;
    }

    /**
     * set StudyDate column
     * 
     * @param nStudyDate StudyDate
     */
    public void setStudyDate(int nStudyDate) 
    {
        m_nStudyDate = nStudyDate;

        m_bIsDirty = true;
    }

    /**
     * get StudyTime column
     * 
     * @return StudyTime
     */
    public int getStudyTime() 
    {
        return m_nStudyTime;
    }

    /**
     * set StudyTime column
     * 
     * @param nStudyTime StudyTime
     */
    public void setStudyTime(int nStudyTime) 
    {
        m_nStudyTime = nStudyTime;

        m_bIsDirty = true;
    }

    /**
     * get StudyInstanceUID column
     * 
     * @return StudyInstanceUID
     */
    public String getStudyInstanceUID() 
    {
        return m_strStudyInstanceUID;
    }

    /**
     * set StudyInstanceUID column
     * 
     * @param strStudyInstanceUID StudyInstanceUID
     */
    public void setStudyInstanceUID(String strStudyInstanceUID) 
    {
        // No length check: a value longer than LEN_StudyInstanceUID (64) is stored as given.
        m_strStudyInstanceUID = strStudyInstanceUID;

        m_bIsDirty = true;
    }

    /**
     * get AccessionNumber column
     * 
     * @return AccessionNumber
     */
    public String getAccessionNumber() 
    {
        return m_strAccessionNumber;
    }

    /**
     * set AccessionNumber column
     * 
     * @param strAccessionNumber AccessionNumber
     */
    public void setAccessionNumber(String strAccessionNumber) 
    {
        // No length check: a value longer than LEN_AccessionNumber (16) is stored as given.
        m_strAccessionNumber = strAccessionNumber;

        m_bIsDirty = true;
    }

    /**
     * get StudyComment column
     * 
     * @return StudyComment
     */
    public String getStudyComment() 
    {
        return m_strStudyComment;
    }

    /**
     * set StudyComment column
     * 
     * @param strStudyComment StudyComment
     */
    public void setStudyComment(String strStudyComment) 
    {
        // No length check: a value longer than LEN_StudyComment (64) is stored as given.
        m_strStudyComment = strStudyComment;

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
        // Unlike the column setters, this leaves the dirty flag as it was, so a clean object stays
        // clean after this call.
        m_nOriginalLocalID = id;
    }

    @Override
    public int getPrimaryKey() 
    {
        // The primary key is the StudyID column, so this always returns the same value as
        // getStudyID.
        return m_nStudyID;
    }

    @Override
    public void setPrimaryKey(int id) 
    {
        // Writes the same field as setStudyID but does not mark the object dirty.
        m_nStudyID = id;
    }

    /**
     * Length of column StudyInstanceUID
     */
    public static final short LEN_StudyInstanceUID = 64 ;
            
    /**
     * Length of column AccessionNumber
     */
    public static final short LEN_AccessionNumber = 16 ;
            
    /**
     * Length of column StudyComment
     */
    public static final short LEN_StudyComment = 64 ;
            
    /**
     * the order of a particular field in methods
     */
    public static final short IDX_StudyID = 0;
    /**
     * Indexes run from 0 to 15 in field declaration order without gaps. NUM_FIELDS is one past the
     * last index: IDX_OriginalLocalID is 15, so it is 16. Inserting a column means renumbering
     * every later index and NUM_FIELDS.
     */
    public static final short IDX_HistoryID = 1;
    public static final short IDX_Status = 2;
    public static final short IDX_UpdatedBy = 3;
    public static final short IDX_UpdatedDate = 4;
    public static final short IDX_UpdatedTime = 5;
    public static final short IDX_PatientID = 6;
    public static final short IDX_TemplateID = 7;
    public static final short IDX_StudyDate = 8;
    public static final short IDX_StudyTime = 9;
    public static final short IDX_StudyInstanceUID = 10;
    public static final short IDX_AccessionNumber = 11;
    public static final short IDX_StudyComment = 12;
    public static final short IDX_LocalChangeID = 13;
    public static final short IDX_MasterChangeID = 14;
    public static final short IDX_OriginalLocalID = 15;
    public static final short NUM_FIELDS = 16;

}
