/*
 * Holds one template image record as 21 int fields, each paired with a getter, a setter and an IDX
 * constant giving its position. Nearly every setter also raises a shared dirty flag that isDirty
 * reports and setClean lowers, so callers can spot unsaved edits. Two comparisons are offered:
 * isContentEqual checks only the descriptive values, while isEqual checks every field. The copy
 * constructor duplicates all field values but leaves the copy clean. setOriginalLocalID and
 * setPrimaryKey write their fields without touching the dirty flag.
 */
package sellemex.typesg;

import java.io.Serializable;

import ralradex.types.SyncObject;

/**
 * Serialization covers the dirty flag as well as the data, because m_bIsDirty is not declared
 * transient.
 */
public class TemplateImage extends SyncObject implements Serializable {
    /**
     * Starts false in both constructors. Almost every setter sets it, and only setClean clears it.
     * The copy constructor never reads the source's flag, so a copy of an edited record still
     * reports clean.
     */
    private boolean m_bIsDirty = false;
        
    protected int m_nTemplateImageID;
    protected int m_nHistoryID;
    /**
     * Status is the only field with a non-zero default, so a record made with the no-arg
     * constructor has status 1 and every other value 0. The copy constructor overwrites this
     * default with the source's status.
     */
    protected int m_nStatus = 1;
    protected int m_nUpdatedBy;
    protected int m_nUpdatedDate;
    protected int m_nUpdatedTime;
    protected int m_nTemplateID;
    protected int m_nImageType;
    protected int m_nExposureOrder;
    protected int m_nSendOrder;
    protected int m_nOrientation;
    protected int m_nAlignmentX;
    protected int m_nAlignmentY;
    protected int m_nX;
    protected int m_nY;
    protected int m_nSeriesNumber;
    protected int m_nToothMask;
    protected int m_nIsVoid;
    protected int m_nLocalChangeID;
    protected int m_nMasterChangeID;
    protected int m_nOriginalLocalID;
    
    /**
     * Each constant is the zero-based position of the matching field in declaration order, running
     * from TemplateImageID at 0 to OriginalLocalID at 20.
     */
    public final static short IDX_TemplateImageID = 0;
    public final static short IDX_HistoryID = 1;
    public final static short IDX_Status = 2;
    public final static short IDX_UpdatedBy = 3;
    public final static short IDX_UpdatedDate = 4;
    public final static short IDX_UpdatedTime = 5;
    public final static short IDX_TemplateID = 6;
    public final static short IDX_ImageType = 7;
    public final static short IDX_ExposureOrder = 8;
    public final static short IDX_SendOrder = 9;
    public final static short IDX_Orientation = 10;
    public final static short IDX_AlignmentX = 11;
    public final static short IDX_AlignmentY = 12;
    public final static short IDX_X = 13;
    public final static short IDX_Y = 14;
    public final static short IDX_SeriesNumber = 15;
    public final static short IDX_ToothMask = 16;
    public final static short IDX_IsVoid = 17;
    public final static short IDX_LocalChangeID = 18;
    public final static short IDX_MasterChangeID = 19;
    public final static short IDX_OriginalLocalID = 20;
    /**
     * One past the last index, so a loop from 0 while below NUM_FIELDS visits all 21 positions.
     * Adding a field means adding an IDX constant and raising this count.
     */
    public final static short NUM_FIELDS = 21;
    
    /**
     * Copies all 21 field values one by one, so a new field must also be added here or copies will
     * silently keep its default. A null argument throws NullPointerException on the first
     * assignment.
     */
    public TemplateImage(TemplateImage templateimage) {
        m_nTemplateImageID = templateimage.m_nTemplateImageID;
        m_nHistoryID = templateimage.m_nHistoryID;
        m_nStatus = templateimage.m_nStatus;
        m_nUpdatedBy = templateimage.m_nUpdatedBy;
        m_nUpdatedDate = templateimage.m_nUpdatedDate;
        m_nUpdatedTime = templateimage.m_nUpdatedTime;
        m_nTemplateID = templateimage.m_nTemplateID;
        m_nImageType = templateimage.m_nImageType;
        m_nExposureOrder = templateimage.m_nExposureOrder;
        m_nSendOrder = templateimage.m_nSendOrder;
        m_nOrientation = templateimage.m_nOrientation;
        m_nAlignmentX = templateimage.m_nAlignmentX;
        m_nAlignmentY = templateimage.m_nAlignmentY;
        m_nX = templateimage.m_nX;
        m_nY = templateimage.m_nY;
        m_nSeriesNumber = templateimage.m_nSeriesNumber;
        m_nToothMask = templateimage.m_nToothMask;
        m_nIsVoid = templateimage.m_nIsVoid;
        m_nLocalChangeID = templateimage.m_nLocalChangeID;
        m_nMasterChangeID = templateimage.m_nMasterChangeID;
        m_nOriginalLocalID = templateimage.m_nOriginalLocalID;
    }

    /**
     * Leaves every field at 0 except Status, which is 1, and the record is clean.
     */
    public TemplateImage() {
    }

    // Compares only the content fields; ids, update info and change tracking are ignored.
    public boolean isContentEqual(SyncObject syncobject) {
        // instanceof is false for null, so a null argument returns false instead of throwing.
        if (!(syncobject instanceof TemplateImage))
            return false;
        TemplateImage templateimage = (TemplateImage) syncobject;
        // Checks twelve fields in turn and returns false at the first mismatch. For example, two
        // records that differ only in UpdatedTime, or only in TemplateID, still compare equal
        // here.
        if (templateimage.m_nStatus != m_nStatus)
            return false;
        if (templateimage.m_nImageType != m_nImageType)
            return false;
        if (templateimage.m_nExposureOrder != m_nExposureOrder)
            return false;
        if (templateimage.m_nSendOrder != m_nSendOrder)
            return false;
        if (templateimage.m_nOrientation != m_nOrientation)
            return false;
        if (templateimage.m_nAlignmentX != m_nAlignmentX)
            return false;
        if (templateimage.m_nAlignmentY != m_nAlignmentY)
            return false;
        if (templateimage.m_nX != m_nX)
            return false;
        if (templateimage.m_nY != m_nY)
            return false;
        if (templateimage.m_nSeriesNumber != m_nSeriesNumber)
            return false;
        if (templateimage.m_nToothMask != m_nToothMask)
            return false;
        if (templateimage.m_nIsVoid != m_nIsVoid)
            return false;
        return true;
    }

    /**
     * Compares all 21 fields, including ids and change tracking, but not the dirty flag. The
     * parameter is dereferenced without a check, so null throws NullPointerException, unlike
     * isContentEqual. The type cannot be a SyncObject here, so this does not replace
     * isContentEqual.
     */
    public boolean isEqual(TemplateImage templateimage) {
        if (templateimage.m_nTemplateImageID != m_nTemplateImageID)
            return false;
        if (templateimage.m_nHistoryID != m_nHistoryID)
            return false;
        if (templateimage.m_nStatus != m_nStatus)
            return false;
        if (templateimage.m_nUpdatedBy != m_nUpdatedBy)
            return false;
        if (templateimage.m_nUpdatedDate != m_nUpdatedDate)
            return false;
        if (templateimage.m_nUpdatedTime != m_nUpdatedTime)
            return false;
        if (templateimage.m_nTemplateID != m_nTemplateID)
            return false;
        if (templateimage.m_nImageType != m_nImageType)
            return false;
        if (templateimage.m_nExposureOrder != m_nExposureOrder)
            return false;
        if (templateimage.m_nSendOrder != m_nSendOrder)
            return false;
        if (templateimage.m_nOrientation != m_nOrientation)
            return false;
        if (templateimage.m_nAlignmentX != m_nAlignmentX)
            return false;
        if (templateimage.m_nAlignmentY != m_nAlignmentY)
            return false;
        if (templateimage.m_nX != m_nX)
            return false;
        if (templateimage.m_nY != m_nY)
            return false;
        if (templateimage.m_nSeriesNumber != m_nSeriesNumber)
            return false;
        if (templateimage.m_nToothMask != m_nToothMask)
            return false;
        if (templateimage.m_nIsVoid != m_nIsVoid)
            return false;
        if (templateimage.m_nLocalChangeID != m_nLocalChangeID)
            return false;
        if (templateimage.m_nMasterChangeID != m_nMasterChangeID)
            return false;
        if (templateimage.m_nOriginalLocalID != m_nOriginalLocalID)
            return false;
        return true;
    }

    /**
     * A setter never compares the old value with the new one, so setX(getX()) still makes this
     * return true even though nothing changed.
     */
    public boolean isDirty() {
        return m_bIsDirty;
    }

    /**
     * Nothing here compares the current values with a saved state. The flag stays false until the
     * next setter call, even if the data differs from what was stored.
     */
    public void setClean() {
        m_bIsDirty = false;
    }

    public int getTemplateImageID() {
        return m_nTemplateImageID;
    }

    /**
     * Like the other setters down to setMasterChangeID, this stores the value with no range check
     * and marks the record dirty.
     */
    public void setTemplateImageID(int nNewVal) {
        m_nTemplateImageID = nNewVal;
        m_bIsDirty = true;
    }

    public int getHistoryID() {
        return m_nHistoryID;
    }

    public void setHistoryID(int nNewVal) {
        m_nHistoryID = nNewVal;
        m_bIsDirty = true;
    }

    public int getStatus() {
        return m_nStatus;
    }

    public void setStatus(int nNewVal) {
        m_nStatus = nNewVal;
        m_bIsDirty = true;
    }

    public int getUpdatedBy() {
        return m_nUpdatedBy;
    }

    public void setUpdatedBy(int nNewVal) {
        m_nUpdatedBy = nNewVal;
        m_bIsDirty = true;
    }

    public int getUpdatedDate() {
        return m_nUpdatedDate;
    }

    public void setUpdatedDate(int nNewVal) {
        m_nUpdatedDate = nNewVal;
        m_bIsDirty = true;
    }

    public int getUpdatedTime() {
        return m_nUpdatedTime;
    }

    public void setUpdatedTime(int nNewVal) {
        m_nUpdatedTime = nNewVal;
        m_bIsDirty = true;
    }

    public int getTemplateID() {
        return m_nTemplateID;
    }

    public void setTemplateID(int nNewVal) {
        m_nTemplateID = nNewVal;
        m_bIsDirty = true;
    }

    public int getImageType() {
        return m_nImageType;
    }

    public void setImageType(int nNewVal) {
        m_nImageType = nNewVal;
        m_bIsDirty = true;
    }

    public int getExposureOrder() {
        return m_nExposureOrder;
    }

    public void setExposureOrder(int nNewVal) {
        m_nExposureOrder = nNewVal;
        m_bIsDirty = true;
    }

    public int getSendOrder() {
        return m_nSendOrder;
    }

    public void setSendOrder(int nNewVal) {
        m_nSendOrder = nNewVal;
        m_bIsDirty = true;
    }

    public int getOrientation() {
        return m_nOrientation;
    }

    public void setOrientation(int nNewVal) {
        m_nOrientation = nNewVal;
        m_bIsDirty = true;
    }

    public int getAlignmentX() {
        return m_nAlignmentX;
    }

    public void setAlignmentX(int nNewVal) {
        m_nAlignmentX = nNewVal;
        m_bIsDirty = true;
    }

    public int getAlignmentY() {
        return m_nAlignmentY;
    }

    public void setAlignmentY(int nNewVal) {
        m_nAlignmentY = nNewVal;
        m_bIsDirty = true;
    }

    public int getX() {
        return m_nX;
    }

    public void setX(int nNewVal) {
        m_nX = nNewVal;
        m_bIsDirty = true;
    }

    public int getY() {
        return m_nY;
    }

    public void setY(int nNewVal) {
        m_nY = nNewVal;
        m_bIsDirty = true;
    }

    public int getSeriesNumber() {
        return m_nSeriesNumber;
    }

    public void setSeriesNumber(int nNewVal) {
        m_nSeriesNumber = nNewVal;
        m_bIsDirty = true;
    }

    public int getToothMask() {
        return m_nToothMask;
    }

    public void setToothMask(int nNewVal) {
        m_nToothMask = nNewVal;
        m_bIsDirty = true;
    }

    /**
     * IsVoid is held as a plain int, not a boolean. Any two different numbers, such as 1 and 2,
     * count as a difference in both comparisons.
     */
    public int getIsVoid() {
        return m_nIsVoid;
    }

    public void setIsVoid(int nNewVal) {
        m_nIsVoid = nNewVal;
        m_bIsDirty = true;
    }

    public int getLocalChangeID() {
        return m_nLocalChangeID;
    }

    public void setLocalChangeID(int nNewVal) {
        m_nLocalChangeID = nNewVal;
        m_bIsDirty = true;
    }

    public int getMasterChangeID() {
        return m_nMasterChangeID;
    }

    public void setMasterChangeID(int nNewVal) {
        m_nMasterChangeID = nNewVal;
        m_bIsDirty = true;
    }

    public int getOriginalLocalID() {
        return m_nOriginalLocalID;
    }

    /**
     * Unlike the setters above, this leaves the dirty flag unchanged, so isDirty alone will not
     * show a change made through it.
     */
    public void setOriginalLocalID(int id) {
        m_nOriginalLocalID = id;
    }

    /**
     * Returns the same field as getTemplateImageID, so the primary key and the template image id
     * are always one value.
     */
    public int getPrimaryKey() {
        return m_nTemplateImageID;
    }

    /**
     * Writes the same field as setTemplateImageID but does not raise the dirty flag. After
     * setPrimaryKey, isDirty still returns false unless another setter has already run.
     */
    public void setPrimaryKey(int id) {
        m_nTemplateImageID = id;
    }
}
