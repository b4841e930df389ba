/*
 * Holds one record made of an AE title, host name, port number and keystore entry alias, plus an
 * ID, a history ID, a status, update stamps and local and master change IDs that it exposes
 * through the SyncObject overrides. Setters store values and raise a dirty flag, which only
 * setClean lowers. isContentEqual compares just the descriptive fields, isEqual compares every
 * data field, and the copy constructor duplicates all of them.
 */
package sellemex.typesg;

import java.io.Serializable;

import ralradex.types.SyncObject;

public class DicomAe extends SyncObject implements Serializable {

	/**
	 * Set to true by every setter except setOriginalLocalID and setPrimaryKey, and reset only by
	 * setClean. The copy constructor never copies it, so a fresh copy reports clean even when its
	 * source was dirty.
	 */
	private boolean m_bIsDirty = false;
		protected int m_nAeID;
		protected int m_nHistoryID;
		/**
		 * A new record starts at status 1. Both equality methods compare this field.
		 */
		protected int m_nStatus = 1;
		protected int m_nUpdatedBy;
		protected int m_nUpdatedDate;
		protected int m_nUpdatedTime;
		protected String m_strAeTitle;
		protected String m_strHostName;
		protected int m_nPortNumber;
		protected int m_nLocalChangeID;
		protected int m_nMasterChangeID;
		protected int m_nOriginalLocalID;
		protected String m_strKeystoreEntryAlias;


	/**
	 * Length limits for the three string fields. No method in this class reads them, and the
	 * setters store strings of any length.
	 */
	public final static short LEN_AeTitle = 16;
	public final static short LEN_HostName = 64;
	public final static short LEN_KeystoreEntryAlias = 255;

	/**
	 * Zero-based positions that follow the field declaration order, from 0 for AeID to 12 for
	 * KeystoreEntryAlias. The dirty flag has no index.
	 */
	public final static short IDX_AeID = 0;
	public final static short IDX_HistoryID = 1;
	public final static short IDX_Status = 2;
	public final static short IDX_UpdatedBy = 3;
	public final static short IDX_UpdatedDate = 4;
	public final static short IDX_UpdatedTime = 5;
	public final static short IDX_AeTitle = 6;
	public final static short IDX_HostName = 7;
	public final static short IDX_PortNumber = 8;
	public final static short IDX_LocalChangeID = 9;
	public final static short IDX_MasterChangeID = 10;
	public final static short IDX_OriginalLocalID = 11;
	public final static short IDX_KeystoreEntryAlias = 12;

	/**
	 * One more than the highest index (12), so it counts the indexed data fields.
	 */
	public final static short NUM_FIELDS = 13;



	public DicomAe() {}

	/**
	 * Copies all 13 data fields from src, which must be non-null. A null string stays null, and a
	 * non-null one becomes a new String with the same characters. The dirty flag keeps its false
	 * default.
	 */
	public DicomAe(DicomAe src) {

		this.m_nAeID = src.m_nAeID;

		this.m_nHistoryID = src.m_nHistoryID;

		this.m_nStatus = src.m_nStatus;

		this.m_nUpdatedBy = src.m_nUpdatedBy;

		this.m_nUpdatedDate = src.m_nUpdatedDate;

		this.m_nUpdatedTime = src.m_nUpdatedTime;

		if (src.m_strAeTitle != null) {
			this.m_strAeTitle = new String(src.m_strAeTitle);
		}

		if (src.m_strHostName != null) {
			this.m_strHostName = new String(src.m_strHostName);
		}

		this.m_nPortNumber = src.m_nPortNumber;

		this.m_nLocalChangeID = src.m_nLocalChangeID;

		this.m_nMasterChangeID = src.m_nMasterChangeID;

		this.m_nOriginalLocalID = src.m_nOriginalLocalID;

		if (src.m_strKeystoreEntryAlias != null) {
			this.m_strKeystoreEntryAlias = new String(src.m_strKeystoreEntryAlias);
		}

	} // DicomAe

	/**
	 * Returns false for any object that is not a DicomAe, including null, because instanceof is
	 * false for null. Only status, title, host, port and alias are compared. For example, two
	 * records that share title, host, port, alias and status 1 but have AeIDs 3 and 7 still count
	 * as equal.
	 */
	@Override
	public boolean isContentEqual( SyncObject other) {

		if (!(other instanceof DicomAe)) return false;
		DicomAe dbobjr = (DicomAe)other;

		if (dbobjr.m_nStatus != this.m_nStatus) return false;

		// Rule used for every string field: both null counts as a match, exactly one null is a
		// mismatch, and otherwise String.equals decides, case-sensitively.
		if ((dbobjr.m_strAeTitle != null) && (this.m_strAeTitle == null)) return false;
		if ((dbobjr.m_strAeTitle == null) && (this.m_strAeTitle != null)) return false;
		if (dbobjr.m_strAeTitle != null) {
			if (!dbobjr.m_strAeTitle.equals(this.m_strAeTitle)) return false;
		}

		if ((dbobjr.m_strHostName != null) && (this.m_strHostName == null)) return false;
		if ((dbobjr.m_strHostName == null) && (this.m_strHostName != null)) return false;
		if (dbobjr.m_strHostName != null) {
			if (!dbobjr.m_strHostName.equals(this.m_strHostName)) return false;
		}

		if (dbobjr.m_nPortNumber != this.m_nPortNumber) return false;

		if ((dbobjr.m_strKeystoreEntryAlias != null) && (this.m_strKeystoreEntryAlias == null)) return false;
		if ((dbobjr.m_strKeystoreEntryAlias == null) && (this.m_strKeystoreEntryAlias != null)) return false;
		if (dbobjr.m_strKeystoreEntryAlias != null) {
			if (!dbobjr.m_strKeystoreEntryAlias.equals(this.m_strKeystoreEntryAlias)) return false;
		}


		return true;

	} // isContentEqual

	/**
	 * Compares all 13 data fields, IDs and update stamps included, but not the dirty flag. Reading
	 * fields of a null argument throws NullPointerException, so callers must pass a record.
	 */
	public boolean isEqual(DicomAe dbobjr) {

		if (dbobjr.m_nAeID != this.m_nAeID) return false;

		if (dbobjr.m_nHistoryID != this.m_nHistoryID) return false;

		if (dbobjr.m_nStatus != this.m_nStatus) return false;

		if (dbobjr.m_nUpdatedBy != this.m_nUpdatedBy) return false;

		if (dbobjr.m_nUpdatedDate != this.m_nUpdatedDate) return false;

		if (dbobjr.m_nUpdatedTime != this.m_nUpdatedTime) return false;

		if ((dbobjr.m_strAeTitle != null) && (this.m_strAeTitle == null)) return false;
		if ((dbobjr.m_strAeTitle == null) && (this.m_strAeTitle != null)) return false;
		if (dbobjr.m_strAeTitle != null) {
			if (!dbobjr.m_strAeTitle.equals(this.m_strAeTitle)) return false;
		}

		if ((dbobjr.m_strHostName != null) && (this.m_strHostName == null)) return false;
		if ((dbobjr.m_strHostName == null) && (this.m_strHostName != null)) return false;
		if (dbobjr.m_strHostName != null) {
			if (!dbobjr.m_strHostName.equals(this.m_strHostName)) return false;
		}

		if (dbobjr.m_nPortNumber != this.m_nPortNumber) return false;

		if (dbobjr.m_nLocalChangeID != this.m_nLocalChangeID) return false;

		if (dbobjr.m_nMasterChangeID != this.m_nMasterChangeID) return false;

		if (dbobjr.m_nOriginalLocalID != this.m_nOriginalLocalID) return false;

		if ((dbobjr.m_strKeystoreEntryAlias != null) && (this.m_strKeystoreEntryAlias == null)) return false;
		if ((dbobjr.m_strKeystoreEntryAlias == null) && (this.m_strKeystoreEntryAlias != null)) return false;
		if (dbobjr.m_strKeystoreEntryAlias != null) {
			if (!dbobjr.m_strKeystoreEntryAlias.equals(this.m_strKeystoreEntryAlias)) return false;
		}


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

	public int getAeID() {
		return m_nAeID;
	}

	/**
	 * Marks the record dirty, whereas setPrimaryKey writes the same field without doing so.
	 */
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

	public String getAeTitle() {
		return m_strAeTitle;
	}

	public void setAeTitle(String strAeTitle) {

		this.m_strAeTitle = strAeTitle;

		m_bIsDirty = true;

	}

	public String getHostName() {
		return m_strHostName;
	}

	public void setHostName(String strHostName) {

		this.m_strHostName = strHostName;

		m_bIsDirty = true;

	}

	public int getPortNumber() {
		return m_nPortNumber;
	}

	public void setPortNumber(int nPortNumber) {

		this.m_nPortNumber = nPortNumber;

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

	public String getKeystoreEntryAlias() {
		return m_strKeystoreEntryAlias;
	}

	public void setKeystoreEntryAlias(String strKeystoreEntryAlias) {

		this.m_strKeystoreEntryAlias = strKeystoreEntryAlias;

		m_bIsDirty = true;

	}

	@Override
	public int getOriginalLocalID() {

		return this.m_nOriginalLocalID;

	} // getOriginalLocalID

	/**
	 * The one field setter that leaves the dirty flag untouched.
	 */
	@Override
	public void setOriginalLocalID(int id) {

		this.m_nOriginalLocalID = id;

	} // setOriginalLocalID

	/**
	 * Reads the same field as getAeID, so the primary key and the AeID are always the same value.
	 */
	@Override
	public int getPrimaryKey() {
		return m_nAeID;
	}

	/**
	 * Writes m_nAeID without touching the dirty flag. After setClean, setAeID(5) makes isDirty
	 * return true, but setPrimaryKey(5) leaves it false.
	 */
	@Override
	public void setPrimaryKey(int id) {

		this.m_nAeID = id;

	} // setPrimaryKey

} // DicomAe
