/*
 * Holds one typed attribute record: an attribute type with an int value and a string value, tied
 * to an AeID, plus the same history, status, update-stamp and change-ID fields that SyncObject
 * uses. Setters raise a dirty flag that setClean lowers. isContentEqual compares only status, type
 * and the two values, while isEqual compares all 13 data fields. The copy constructor duplicates
 * every data field.
 */
package sellemex.typesg;

import java.io.Serializable;

import ralradex.types.SyncObject;

public class DicomAeAttrib extends SyncObject implements Serializable {

	/**
	 * Set to true by every setter except setOriginalLocalID and setPrimaryKey, and reset only by
	 * setClean. The copy constructor does not copy it.
	 */
	private boolean m_bIsDirty = false;
		protected int m_nAttribID;
		/**
		 * Separate from the primary key, which is m_nAttribID. Only isEqual compares it.
		 */
		protected int m_nAeID;
		protected int m_nHistoryID;
		/**
		 * A new record starts at status 1. Both equality methods compare this field.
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


	/**
	 * Length limit for the string value. No method here reads it, and setStringValue stores any
	 * length.
	 */
	public final static short LEN_StringValue = 100;

	/**
	 * Zero-based positions in field declaration order, from 0 for AttribID to 12 for
	 * OriginalLocalID, which makes NUM_FIELDS 13.
	 */
	public final static short IDX_AttribID = 0;
	public final static short IDX_AeID = 1;
	public final static short IDX_HistoryID = 2;
	public final static short IDX_Status = 3;
	public final static short IDX_UpdatedBy = 4;
	public final static short IDX_UpdatedDate = 5;
	public final static short IDX_UpdatedTime = 6;
	public final static short IDX_AttribType = 7;
	public final static short IDX_IntValue = 8;
	public final static short IDX_StringValue = 9;
	public final static short IDX_LocalChangeID = 10;
	public final static short IDX_MasterChangeID = 11;
	public final static short IDX_OriginalLocalID = 12;

	public final static short NUM_FIELDS = 13;



	public DicomAeAttrib() {}

	/**
	 * Copies all 13 data fields from src, which must be non-null. A null string value stays null.
	 * The dirty flag stays false, so a copy starts clean.
	 */
	public DicomAeAttrib(DicomAeAttrib src) {

		this.m_nAttribID = src.m_nAttribID;

		this.m_nAeID = src.m_nAeID;

		this.m_nHistoryID = src.m_nHistoryID;

		this.m_nStatus = src.m_nStatus;

		this.m_nUpdatedBy = src.m_nUpdatedBy;

		this.m_nUpdatedDate = src.m_nUpdatedDate;

		this.m_nUpdatedTime = src.m_nUpdatedTime;

		this.m_nAttribType = src.m_nAttribType;

		this.m_nIntValue = src.m_nIntValue;

		if (src.m_strStringValue != null) {
			this.m_strStringValue = new String(src.m_strStringValue);
		}

		this.m_nLocalChangeID = src.m_nLocalChangeID;

		this.m_nMasterChangeID = src.m_nMasterChangeID;

		this.m_nOriginalLocalID = src.m_nOriginalLocalID;

	} // DicomAeAttrib

	/**
	 * Returns false for null or any non-DicomAeAttrib object. AttribID, AeID, history, update
	 * stamps and change IDs are ignored. For example, attributes of type 2 with int value 10 and
	 * string "a" match even if they hang off AeIDs 4 and 9.
	 */
	@Override
	public boolean isContentEqual( SyncObject other) {

		if (!(other instanceof DicomAeAttrib)) return false;
		DicomAeAttrib dbobjr = (DicomAeAttrib)other;

		if (dbobjr.m_nStatus != this.m_nStatus) return false;

		if (dbobjr.m_nAttribType != this.m_nAttribType) return false;

		if (dbobjr.m_nIntValue != this.m_nIntValue) return false;

		// Both null counts as a match, exactly one null is a mismatch, and otherwise String.equals
		// decides.
		if ((dbobjr.m_strStringValue != null) && (this.m_strStringValue == null)) return false;
		if ((dbobjr.m_strStringValue == null) && (this.m_strStringValue != null)) return false;
		if (dbobjr.m_strStringValue != null) {
			if (!dbobjr.m_strStringValue.equals(this.m_strStringValue)) return false;
		}


		return true;

	} // isContentEqual

	/**
	 * Compares every data field but not the dirty flag. A null argument throws
	 * NullPointerException on the first field read.
	 */
	public boolean isEqual(DicomAeAttrib dbobjr) {

		if (dbobjr.m_nAttribID != this.m_nAttribID) return false;

		if (dbobjr.m_nAeID != this.m_nAeID) return false;

		if (dbobjr.m_nHistoryID != this.m_nHistoryID) return false;

		if (dbobjr.m_nStatus != this.m_nStatus) return false;

		if (dbobjr.m_nUpdatedBy != this.m_nUpdatedBy) return false;

		if (dbobjr.m_nUpdatedDate != this.m_nUpdatedDate) return false;

		if (dbobjr.m_nUpdatedTime != this.m_nUpdatedTime) return false;

		if (dbobjr.m_nAttribType != this.m_nAttribType) return false;

		if (dbobjr.m_nIntValue != this.m_nIntValue) return false;

		if ((dbobjr.m_strStringValue != null) && (this.m_strStringValue == null)) return false;
		if ((dbobjr.m_strStringValue == null) && (this.m_strStringValue != null)) return false;
		if (dbobjr.m_strStringValue != null) {
			if (!dbobjr.m_strStringValue.equals(this.m_strStringValue)) return false;
		}

		if (dbobjr.m_nLocalChangeID != this.m_nLocalChangeID) return false;

		if (dbobjr.m_nMasterChangeID != this.m_nMasterChangeID) return false;

		if (dbobjr.m_nOriginalLocalID != this.m_nOriginalLocalID) return false;


		return true;

	} // isEqual

	@Override
	public boolean isDirty() {

		return m_bIsDirty;

	} // isDirty

	@Override
	public void setClean() {

		m_bIsDirty = false;

	} // setClean

	public int getAttribID() {
		return m_nAttribID;
	}

	public void setAttribID(int nAttribID) {

		this.m_nAttribID = nAttribID;

		m_bIsDirty = true;

	}

	public int getAeID() {
		return m_nAeID;
	}

	public void setAeID(int nAeID) {

		this.m_nAeID = nAeID;

		m_bIsDirty = true;

	}

	@Override
	public int getHistoryID() {
		return m_nHistoryID;
	}

	@Override
	public void setHistoryID(int nHistoryID) {

		this.m_nHistoryID = nHistoryID;

		m_bIsDirty = true;

	}

	@Override
	public int getStatus() {
		return m_nStatus;
	}

	@Override
	public void setStatus(int nStatus) {

		this.m_nStatus = nStatus;

		m_bIsDirty = true;

	}

	public int getUpdatedBy() {
		return m_nUpdatedBy;
	}

	public void setUpdatedBy(int nUpdatedBy) {

		this.m_nUpdatedBy = nUpdatedBy;

		m_bIsDirty = true;

	}

	public int getUpdatedDate() {
		return m_nUpdatedDate;
	}

	public void setUpdatedDate(int nUpdatedDate) {

		this.m_nUpdatedDate = nUpdatedDate;

		m_bIsDirty = true;

	}

	public int getUpdatedTime() {
		return m_nUpdatedTime;
	}

	public void setUpdatedTime(int nUpdatedTime) {

		this.m_nUpdatedTime = nUpdatedTime;

		m_bIsDirty = true;

	}

	public int getAttribType() {
		return m_nAttribType;
	}

	public void setAttribType(int nAttribType) {

		this.m_nAttribType = nAttribType;

		m_bIsDirty = true;

	}

	public int getIntValue() {
		return m_nIntValue;
	}

	public void setIntValue(int nIntValue) {

		this.m_nIntValue = nIntValue;

		m_bIsDirty = true;

	}

	public String getStringValue() {
		return m_strStringValue;
	}

	public void setStringValue(String strStringValue) {

		this.m_strStringValue = strStringValue;

		m_bIsDirty = true;

	}

	@Override
	public int getLocalChangeID() {
		return m_nLocalChangeID;
	}

	@Override
	public void setLocalChangeID(int nLocalChangeID) {

		this.m_nLocalChangeID = nLocalChangeID;

		m_bIsDirty = true;

	}

	@Override
	public int getMasterChangeID() {
		return m_nMasterChangeID;
	}

	@Override
	public void setMasterChangeID(int nMasterChangeID) {

		this.m_nMasterChangeID = nMasterChangeID;

		m_bIsDirty = true;

	}

	@Override
	public int getOriginalLocalID() {

		return this.m_nOriginalLocalID;

	} // getOriginalLocalID

	/**
	 * Unlike the other setters, this leaves the dirty flag as it was.
	 */
	@Override
	public void setOriginalLocalID(int id) {

		this.m_nOriginalLocalID = id;

	} // setOriginalLocalID

	/**
	 * The key is AttribID, not AeID.
	 */
	@Override
	public int getPrimaryKey() {
		return m_nAttribID;
	}

	/**
	 * Writes m_nAttribID without marking the record dirty, whereas setAttribID sets the flag.
	 */
	@Override
	public void setPrimaryKey(int id) {

		this.m_nAttribID = id;

	} // setPrimaryKey

} // DicomAeAttrib
