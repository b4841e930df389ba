package sellemex.typesg;

import java.io.Serializable;

import ralradex.types.SyncObject;

//
// ============  ImageOperation  =========================
//
public class ImageOperation extends SyncObject implements Serializable
{

    /**
     * Synchronised record of one operation on an image. Every setter except setOriginalLocalID and
     * setPrimaryKey raises this flag, and only setClean lowers it. It is private and the copy
     * constructor does not copy it, so a copy starts clean.
     */
    private boolean		m_bIsDirty = false;

    protected int m_nOperationID;
    protected int m_nHistoryID;
    protected int m_nImageID;
    protected int m_nAnnotationNumber;
    protected int m_nStatus;
    protected int m_nUpdatedBy;
    protected int m_nUpdatedDate;
    protected int m_nUpdatedTime;
    protected int m_nOperationCode;
    protected int m_nLocalChangeID;
    protected int m_nMasterChangeID;
    protected int m_nOriginalLocalID;

    /**
     * Column positions follow the field declaration order above. NUM_FIELDS is one past the last
     * index: 12 fields give indices 0 to 11.
     */
    public static final short IDX_OperationID = 0;
    public static final short IDX_HistoryID = 1;
    public static final short IDX_ImageID = 2;
    public static final short IDX_AnnotationNumber = 3;
    public static final short IDX_Status = 4;
    public static final short IDX_UpdatedBy = 5;
    public static final short IDX_UpdatedDate = 6;
    public static final short IDX_UpdatedTime = 7;
    public static final short IDX_OperationCode = 8;
    public static final short IDX_LocalChangeID = 9;
    public static final short IDX_MasterChangeID = 10;
    public static final short IDX_OriginalLocalID = 11;
    public static final short NUM_FIELDS = 12;

    /**
     * Instantiates a new image operation.
     */
    public ImageOperation()
    {
        // A fresh operation starts with status 1 and every other field 0. The copy constructor
        // does not run this and takes the source's status instead.
        this.m_nStatus = 1;
    }

    /**
     * Instantiates a new image operation.
     *
     * @param object the object
     */
    public ImageOperation(ImageOperation object)
    {
        // Copies every data field, including the primary key and the change IDs. A null source
        // throws NullPointerException.
        this.m_nOperationID = object.m_nOperationID;
        this.m_nHistoryID = object.m_nHistoryID;
        this.m_nImageID = object.m_nImageID;
        this.m_nAnnotationNumber = object.m_nAnnotationNumber;
        this.m_nStatus = object.m_nStatus;
        this.m_nUpdatedBy = object.m_nUpdatedBy;
        this.m_nUpdatedDate = object.m_nUpdatedDate;
        this.m_nUpdatedTime = object.m_nUpdatedTime;
        this.m_nOperationCode = object.m_nOperationCode;
        this.m_nLocalChangeID = object.m_nLocalChangeID;
        this.m_nMasterChangeID = object.m_nMasterChangeID;
        this.m_nOriginalLocalID = object.m_nOriginalLocalID;
    }

    /**
     * Compares only annotation number, status and operation code. The IDs, audit fields and change
     * IDs are ignored, so rows for different images can match. A null or non-ImageOperation
     * argument gives false.
     */
    @Override
    public boolean isContentEqual(SyncObject other)
    {
        if (!(other instanceof ImageOperation))
        {
            return false;
        }

        ImageOperation otherOperation = (ImageOperation) other;

        if (otherOperation.m_nAnnotationNumber != this.m_nAnnotationNumber)
        {
            return false;
        }

        if (otherOperation.m_nStatus != this.m_nStatus)
        {
            return false;
        }

        if (otherOperation.m_nOperationCode != this.m_nOperationCode)
        {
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
    public boolean isEqual(ImageOperation data)
    {
        // Compares all twelve data fields and returns at the first difference. The dirty flag is
        // not compared. Unlike isContentEqual, a null argument throws NullPointerException.
        boolean bIsEqual = true;

        bIsEqual = data.m_nOperationID == this.m_nOperationID;
        if (!bIsEqual) return false;
        bIsEqual = data.m_nHistoryID == this.m_nHistoryID;
        if (!bIsEqual) return false;
        bIsEqual = data.m_nImageID == this.m_nImageID;
        if (!bIsEqual) return false;
        bIsEqual = data.m_nAnnotationNumber == this.m_nAnnotationNumber;
        if (!bIsEqual) return false;
        bIsEqual = data.m_nStatus == this.m_nStatus;
        if (!bIsEqual) return false;
        bIsEqual = data.m_nUpdatedBy == this.m_nUpdatedBy;
        if (!bIsEqual) return false;
        bIsEqual = data.m_nUpdatedDate == this.m_nUpdatedDate;
        if (!bIsEqual) return false;
        bIsEqual = data.m_nUpdatedTime == this.m_nUpdatedTime;
        if (!bIsEqual) return false;
        bIsEqual = data.m_nOperationCode == this.m_nOperationCode;
        if (!bIsEqual) return false;
        bIsEqual = data.m_nLocalChangeID == this.m_nLocalChangeID;
        if (!bIsEqual) return false;
        bIsEqual = data.m_nMasterChangeID == this.m_nMasterChangeID;
        if (!bIsEqual) return false;
        bIsEqual = data.m_nOriginalLocalID == this.m_nOriginalLocalID;
        if (!bIsEqual) return false;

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
        this.m_bIsDirty = false;
    }

    /**
     * Gets the operation id.
     *
     * @return the operation id
     */
    public int getOperationID()
    {
        return m_nOperationID;
    }

    /**
     * Sets the operation id.
     *
     * @param id the new operation id
     */
    public void setOperationID(int id)
    {
        this.m_nOperationID = id;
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

    public int getImageID()
    {
        return m_nImageID;
    }

    public void setImageID(int id)
    {
        this.m_nImageID = id;
        this.m_bIsDirty = true;
    }

    /**
     * Gets the annotation number.
     *
     * @return the annotation number
     */
    public int getAnnotationNumber()
    {
        return m_nAnnotationNumber;
    }

    /**
     * Sets the annotation number.
     *
     * @param by the new annotation number
     */
    public void setAnnotationNumber(int by)
    {
        this.m_nAnnotationNumber = by;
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

    /**
     * Gets the updated by.
     *
     * @return the updated by
     */
    public int getUpdatedBy()
    {
        return m_nUpdatedBy;
    }

    /**
     * Sets the updated by.
     *
     * @param by the new updated by
     */
    public void setUpdatedBy(int by)
    {
        this.m_nUpdatedBy = by;
        this.m_bIsDirty = true;
    }

    /**
     * Gets the updated date.
     *
     * @return the updated date
     */
    public int getUpdatedDate()
    {
        return m_nUpdatedDate;
    }

    /**
     * Sets the updated date.
     *
     * @param date the new updated date
     */
    public void setUpdatedDate(int date)
    {
        this.m_nUpdatedDate = date;
        this.m_bIsDirty = true;
    }

    /**
     * Gets the updated time.
     *
     * @return the updated time
     */
    public int getUpdatedTime()
    {
        return m_nUpdatedTime;
    }

    /**
     * Sets the updated time.
     *
     * @param time the new updated time
     */
    public void setUpdatedTime(int time)
    {
        this.m_nUpdatedTime = time;
        this.m_bIsDirty = true;
    }

    /**
     * Gets the operation code.
     *
     * @return the operation code
     */
    public int getOperationCode()
    {
        return m_nOperationCode;
    }

    /**
     * Sets the operation code.
     *
     * @param code the new operation code
     */
    public void setOperationCode(int code)
    {
        this.m_nOperationCode = code;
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
        // Leaves the dirty flag unchanged, unlike the other setters.
        m_nOriginalLocalID = id;
    }

    @Override
    public int getPrimaryKey() 
    {
        // The primary key is the operation ID, so this and getOperationID read the same field.
        return m_nOperationID;
    }

    @Override
    public void setPrimaryKey(int id) 
    {
        // Sets the same field as setOperationID but leaves the dirty flag unchanged.
        m_nOperationID = id;
    }


}
