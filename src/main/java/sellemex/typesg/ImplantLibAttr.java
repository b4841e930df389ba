/*
 * Holds one attribute record keyed by an attribute ID, with its value in three slots (int, string
 * and double) next to history, status, update stamp and local and master change IDs. Most setters
 * mark the object dirty so callers can tell it changed since the last setClean; setOriginalLocalID
 * and setPrimaryKey write without marking it. Two comparisons are offered: isContentEqual looks
 * only at status, type and the value slots, while isEqual checks every stored field. The IDX
 * constants number the fourteen fields from 0 to 13, and NUM_FIELDS gives that count.
 */
package sellemex.typesg;

import java.io.Serializable;

import ralradex.types.SyncObject;

public class ImplantLibAttr extends SyncObject implements Serializable {
    /**
     * Starts false and is not copied by the copy constructor, so a new or copied object reports
     * clean until a marking setter runs; only setClean turns it back to false.
     */
    private boolean m_bIsDirty = false;

    protected int m_nAttribID;
    protected int m_nHistoryID;
    protected int m_nImplantLibExternalID;
    /**
     * Defaults to 1, while the other int fields start at 0.
     */
    protected int m_nStatus = 1;
    protected int m_nUpdatedBy;
    protected int m_nUpdatedDate;
    protected int m_nUpdatedTime;
    protected int m_nAttribType;
    protected int m_nIntValue;
    protected String m_strStringValue;
    protected double m_dDoubleValue;
    protected int m_nLocalChangeID;
    protected int m_nMasterChangeID;
    protected int m_nOriginalLocalID;

    /**
     * Length limit for the string value; setStringValue stores the string as given, without
     * checking it against this limit.
     */
    public static final short LEN_StringValue = 260;
    /**
     * Field positions follow declaration order from 0 to 13, so the last index is NUM_FIELDS minus
     * one.
     */
    public final static short IDX_AttribID = 0;
    public final static short IDX_HistoryID = 1;
    public final static short IDX_ImplantLibExternalID = 2;
    public final static short IDX_Status = 3;
    public final static short IDX_UpdatedBy = 4;
    public final static short IDX_UpdatedDate = 5;
    public final static short IDX_UpdatedTime = 6;
    public final static short IDX_AttribType = 7;
    public final static short IDX_IntValue = 8;
    public final static short IDX_StringValue = 9;
    public final static short IDX_DoubleValue = 10;
    public final static short IDX_LocalChangeID = 11;
    public final static short IDX_MasterChangeID = 12;
    public final static short IDX_OriginalLocalID = 13;
    public final static short NUM_FIELDS = 14;

    public ImplantLibAttr() {
    }

    /**
     * Copies all fourteen data fields but not the dirty flag. A null string stays null and a
     * non-null one is duplicated through new String. A null rObj throws NullPointerException on
     * the first read.
     */
    public ImplantLibAttr(ImplantLibAttr rObj) {
        this.m_nAttribID = rObj.m_nAttribID;
        this.m_nHistoryID = rObj.m_nHistoryID;
        this.m_nImplantLibExternalID = rObj.m_nImplantLibExternalID;
        this.m_nStatus = rObj.m_nStatus;
        this.m_nUpdatedBy = rObj.m_nUpdatedBy;
        this.m_nUpdatedDate = rObj.m_nUpdatedDate;
        this.m_nUpdatedTime = rObj.m_nUpdatedTime;
        this.m_nAttribType = rObj.m_nAttribType;
        this.m_nIntValue = rObj.m_nIntValue;
        if (rObj.m_strStringValue != null) {
            this.m_strStringValue = new String(rObj.m_strStringValue);
        }

        this.m_dDoubleValue = rObj.m_dDoubleValue;
        this.m_nLocalChangeID = rObj.m_nLocalChangeID;
        this.m_nMasterChangeID = rObj.m_nMasterChangeID;
        this.m_nOriginalLocalID = rObj.m_nOriginalLocalID;
    }

    /**
     * Returns false for any argument that is not an ImplantLibAttr, null included, since
     * instanceof is false for null. ID, history, update and change-ID fields are ignored, so two
     * records with different attribute IDs but the same status, type and values count as equal.
     */
    public boolean isContentEqual(SyncObject rObj) {

        if (!(rObj instanceof ImplantLibAttr)) {
            return false;
        }
        ImplantLibAttr tmpObj = (ImplantLibAttr) rObj;

        if (tmpObj.m_nStatus != this.m_nStatus) {
            return false;
        }

        if (tmpObj.m_nAttribType != this.m_nAttribType) {
            return false;
        }

        if (tmpObj.m_nIntValue != this.m_nIntValue) {
            return false;
        }

        // Rejects the case where exactly one side holds a string; after this both are null or both
        // are set, so the equals call below runs only when both strings exist.
        if (((tmpObj.m_strStringValue != null)
                && (this.m_strStringValue == null))
                || ((tmpObj.m_strStringValue == null)
                && (this.m_strStringValue != null))) {
            return false;
        }

        if (tmpObj.m_strStringValue != null) {
            if (!tmpObj.m_strStringValue.equals(this.m_strStringValue)) {
                return false;
            }
        }

        // Uses primitive !=, so a NaN value never matches, not even another NaN, while 0.0 and
        // -0.0 match.
        if (tmpObj.m_dDoubleValue != this.m_dDoubleValue) {
            return false;
        }

        return true;
    }

    /**
     * Compares all fourteen data fields but not the dirty flag; strings and doubles follow the
     * same rules as in isContentEqual. A null argument throws NullPointerException on the first
     * field read.
     */
    public boolean isEqual(ImplantLibAttr rObj) {
        if (rObj.m_nAttribID != this.m_nAttribID) {
            return false;
        }

        if (rObj.m_nHistoryID != this.m_nHistoryID) {
            return false;
        }

        if (rObj.m_nImplantLibExternalID != this.m_nImplantLibExternalID) {
            return false;
        }

        if (rObj.m_nStatus != this.m_nStatus) {
            return false;
        }

        if (rObj.m_nUpdatedBy != this.m_nUpdatedBy) {
            return false;
        }

        if (rObj.m_nUpdatedDate != this.m_nUpdatedDate) {
            return false;
        }

        if (rObj.m_nUpdatedTime != this.m_nUpdatedTime) {
            return false;
        }

        if (rObj.m_nAttribType != this.m_nAttribType) {
            return false;
        }

        if (rObj.m_nIntValue != this.m_nIntValue) {
            return false;
        }

        if (((rObj.m_strStringValue != null)
                && (this.m_strStringValue == null))
                || ((rObj.m_strStringValue == null)
                && (this.m_strStringValue != null))) {
            return false;
        }

        if (rObj.m_strStringValue != null) {
            if (!rObj.m_strStringValue.equals(this.m_strStringValue)) {
                return false;
            }
        }

        if (rObj.m_dDoubleValue != this.m_dDoubleValue) {
            return false;
        }

        if (rObj.m_nLocalChangeID != this.m_nLocalChangeID) {
            return false;
        }

        if (rObj.m_nMasterChangeID != this.m_nMasterChangeID) {
            return false;
        }

        if (rObj.m_nOriginalLocalID != this.m_nOriginalLocalID) {
            return false;
        }

        return true;
    }

    public boolean isDirty() {
        return m_bIsDirty;
    }

    public void setClean() {
        m_bIsDirty = false;
    }

    public int getAttribID() {
        return m_nAttribID;
    }

    public void setAttribID(int nAttribID) {
        m_nAttribID = nAttribID;
        m_bIsDirty = true;
    }

    public int getHistoryID() {
        return m_nHistoryID;
    }

    public void setHistoryID(int nHistoryID) {
        m_nHistoryID = nHistoryID;
        m_bIsDirty = true;
    }

    public int getImplantLibExternalID() {
        return m_nImplantLibExternalID;
    }

    public void setImplantLibExternalID(int nImplantLibExternalID) {
        m_nImplantLibExternalID = nImplantLibExternalID;
        m_bIsDirty = true;
    }

    public int getStatus() {
        return m_nStatus;
    }

    public void setStatus(int nStatus) {
        m_nStatus = nStatus;
        m_bIsDirty = true;
    }

    public int getUpdatedBy() {
        return m_nUpdatedBy;
    }

    public void setUpdatedBy(int nUpdatedBy) {
        m_nUpdatedBy = nUpdatedBy;
        m_bIsDirty = true;
    }

    public int getUpdatedDate() {
        return m_nUpdatedDate;
    }

    public void setUpdatedDate(int nUpdatedDate) {
        m_nUpdatedDate = nUpdatedDate;
        m_bIsDirty = true;
    }

    public int getUpdatedTime() {
        return m_nUpdatedTime;
    }

    public void setUpdatedTime(int nUpdatedTime) {
        m_nUpdatedTime = nUpdatedTime;
        m_bIsDirty = true;
    }

    public int getAttribType() {
        return m_nAttribType;
    }

    public void setAttribType(int nAttribType) {
        m_nAttribType = nAttribType;
        m_bIsDirty = true;
    }

    public int getIntValue() {
        return m_nIntValue;
    }

    public void setIntValue(int nIntValue) {
        m_nIntValue = nIntValue;
        m_bIsDirty = true;
    }

    public String getStringValue() {
        return m_strStringValue;
    }

    public void setStringValue(String strStringValue) {
        m_strStringValue = strStringValue;
        m_bIsDirty = true;
    }

    public double getDoubleValue() {
        return m_dDoubleValue;
    }

    public void setDoubleValue(double dDoubleValue) {
        m_dDoubleValue = dDoubleValue;
        m_bIsDirty = true;
    }

    public int getLocalChangeID() {
        return m_nLocalChangeID;
    }

    public void setLocalChangeID(int nLocalChangeID) {
        m_nLocalChangeID = nLocalChangeID;
        m_bIsDirty = true;
    }

    public int getMasterChangeID() {
        return m_nMasterChangeID;
    }

    public void setMasterChangeID(int nMasterChangeID) {
        m_nMasterChangeID = nMasterChangeID;
        m_bIsDirty = true;
    }

    public int getOriginalLocalID() {
        return m_nOriginalLocalID;
    }

    /**
     * Unlike the other setters, this leaves the dirty flag unchanged.
     */
    public void setOriginalLocalID(int id) {
        m_nOriginalLocalID = id;
    }

    /**
     * The primary key is the attribute ID, so this and getAttribID always return the same value.
     */
    public int getPrimaryKey() {
        return m_nAttribID;
    }

    /**
     * Writes the same field as setAttribID but, unlike it, does not mark the object dirty.
     */
    public void setPrimaryKey(int id) {
        m_nAttribID = id;
    }


}
