/*
 * Holds one remote change record as eight fields and tracks whether any setter has touched it
 * since the last setClean. Every setter stores its value and raises the dirty flag, but the copy
 * constructor assigns fields directly, so a fresh copy starts clean. isContentEqual ignores the
 * change ID and the update time and date, while isEqual checks all eight fields. The overrides for
 * original local ID, primary key, and local and master change IDs print a message to standard
 * error and return 0 where a value is needed.
 */
package valritec.typesg;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import ralradex.types.SyncObject;

import valritec.types.RxChange;

public class RemoteChange extends RxChange implements Serializable {
    /**
     * Starts false and becomes true on any setter call, even one that stores the value already
     * held. Only setClean sets it back to false.
     */
    private boolean m_bIsDirty = false;

    protected int m_nRemoteChangeID;
    protected int m_nUpdatedTime;
    protected int m_nUpdatedDate;
    protected int m_nPatientID;
    protected int m_nImageID;
    protected String m_strSyncStatus;

    protected String m_strType;
    protected int m_nHeadObjectID;

    /**
     * Length limits for the two string fields; the setters store strings as given without checking
     * them against these values.
     */
    public static final short LEN_SyncStatus = 255;
    public static final short LEN_Type = 255;

    /**
     * Positions of the eight fields, numbered 0 to 7 in declaration order. NUM_FIELDS equals that
     * count, so adding a field means adding an index and raising NUM_FIELDS.
     */
    public static final short IDX_RemoteChangeID = 0;
    public static final short IDX_UpdatedTime = 1;
    public static final short IDX_UpdatedDate = 2;
    public static final short IDX_PatientID = 3;
    public static final short IDX_ImageID = 4;
    public static final short IDX_SyncStatus = 5;
    public static final short IDX_Type = 6;
    public static final short IDX_HeadObjectID = 7;
    public static final short NUM_FIELDS = 8;

    public RemoteChange() {
    }

    /**
     * Copies all eight fields but not the dirty flag, so the copy reports isDirty false even when
     * copyMe is dirty. Null strings stay null, and other strings become new String objects with
     * equal content, so equals still holds between original and copy.
     */
    public RemoteChange(RemoteChange copyMe) {
        this.m_nRemoteChangeID = copyMe.m_nRemoteChangeID;
        this.m_nUpdatedTime = copyMe.m_nUpdatedTime;
        this.m_nUpdatedDate = copyMe.m_nUpdatedDate;
        this.m_nPatientID = copyMe.m_nPatientID;
        this.m_nImageID = copyMe.m_nImageID;
        if (copyMe.m_strSyncStatus != null) {
            this.m_strSyncStatus = new String(copyMe.m_strSyncStatus);
        }
        if (copyMe.m_strType != null) {
            this.m_strType = new String(copyMe.m_strType);
        }
        this.m_nHeadObjectID = copyMe.m_nHeadObjectID;
    }

    /**
     * Compares patient, image, sync status, type and head object, skipping the remote change ID
     * and the update time and date. Two records that differ only in those three fields still
     * match. Any argument that is not a RemoteChange, null included, fails the instanceof test and
     * gives false.
     */
    @Override
	public boolean isContentEqual(SyncObject oThat) {
        if (!(oThat instanceof RemoteChange)) {
            return false;
        }
        final RemoteChange aThat = (RemoteChange)oThat;

        if (aThat.m_nPatientID != this.m_nPatientID) {
            return false;
        }
        if (aThat.m_nImageID != this.m_nImageID) {
            return false;
        }
        // Exactly one null side means unequal. Two null sides pass both this test and the equals
        // test below, so null matches null: null against "A" returns false here, while "A" against
        // "A" reaches equals and passes.
        if (aThat.m_strSyncStatus != null && this.m_strSyncStatus == null
            || aThat.m_strSyncStatus == null && this.m_strSyncStatus != null) {
            return false;
        }
        if (aThat.m_strSyncStatus != null && !aThat.m_strSyncStatus.equals(this.m_strSyncStatus)) {
            return false;
        }
        if (aThat.m_strType != null && this.m_strType == null
            || aThat.m_strType == null && this.m_strType != null) {
            return false;
        }
        if (aThat.m_strType != null && !aThat.m_strType.equals(this.m_strType)) {
            return false;
        }
        if (aThat.m_nHeadObjectID != this.m_nHeadObjectID) {
            return false;
        }
        return true;
    }

    /**
     * Checks all eight fields in index order and returns false at the first difference. A null
     * argument throws NullPointerException on the first field read.
     */
    public boolean isEqual(RemoteChange aThat) {
        if (aThat.m_nRemoteChangeID != this.m_nRemoteChangeID) {
            return false;
        }
        if (aThat.m_nUpdatedTime != this.m_nUpdatedTime) {
            return false;
        }
        if (aThat.m_nUpdatedDate != this.m_nUpdatedDate) {
            return false;
        }
        if (aThat.m_nPatientID != this.m_nPatientID) {
            return false;
        }
        if (aThat.m_nImageID != this.m_nImageID) {
            return false;
        }
        if (aThat.m_strSyncStatus != null && this.m_strSyncStatus == null
            || aThat.m_strSyncStatus == null && this.m_strSyncStatus != null) {
            return false;
        }
        if (aThat.m_strSyncStatus != null && !aThat.m_strSyncStatus.equals(this.m_strSyncStatus)) {
            return false;
        }
        if (aThat.m_strType != null && this.m_strType == null
            || aThat.m_strType == null && this.m_strType != null) {
            return false;
        }
        if (aThat.m_strType != null && !aThat.m_strType.equals(this.m_strType)) {
            return false;
        }
        if (aThat.m_nHeadObjectID != this.m_nHeadObjectID) {
            return false;
        }
        return true;
    }

    @Override
	public boolean isDirty() {
        return m_bIsDirty;
    }

    @Override
	public void setClean() {
        this.m_bIsDirty = false;
    }

    @Override
	public int getChangeID() {
        return this.getRemoteChangeID();
    }

    public int getRemoteChangeID() {
        return this.m_nRemoteChangeID;
    }

    public void setRemoteChangeID(int nRemoteChangeID) {
        this.m_nRemoteChangeID = nRemoteChangeID;
        this.m_bIsDirty = true;
    }

    public int getUpdatedTime() {
        return this.m_nUpdatedTime;
    }

    public void setUpdatedTime(int nUpdatedTime) {
        this.m_nUpdatedTime = nUpdatedTime;
        this.m_bIsDirty = true;
    }

    public int getUpdatedDate() {
        return this.m_nUpdatedDate;
    }

    public void setUpdatedDate(int nUpdatedDate) {
        this.m_nUpdatedDate = nUpdatedDate;
        this.m_bIsDirty = true;
    }

    @Override
	public int getPatientID() {
        return this.m_nPatientID;
    }

    @Override
	public void setPatientID(int nPatientID) {
        this.m_nPatientID = nPatientID;
        this.m_bIsDirty = true;
    }

    @Override
	public int getImageID() {
        return this.m_nImageID;
    }

    @Override
	public void setImageID(int nImageID) {
        this.m_nImageID = nImageID;
        this.m_bIsDirty = true;
    }

    public String getSyncStatus() {
        return this.m_strSyncStatus;
    }

    public void setSyncStatus(String strSyncStatus) {
        this.m_strSyncStatus = strSyncStatus;
        this.m_bIsDirty = true;
    }

    @Override
	public String getType() {
        return m_strType;
    }

    public void setType(String strType) {
        this.m_strType = strType;
        this.m_bIsDirty = true;
    }

    @Override
	public int getHeadObjectID() {
        return m_nHeadObjectID;
    }

    @Override
	public void setHeadObjectID(int nHeadObjectID) {
        this.m_nHeadObjectID = nHeadObjectID;
        this.m_bIsDirty = true;
    }

	@Override
	@JsonIgnore
	public int getOriginalLocalID() {
		System.err.println(this.getClass().getCanonicalName() + "::getOriginalLocalID: should never be called...");
		return 0;
	}

	@Override
	@JsonIgnore
	public void setOriginalLocalID(int id) {
		System.err.println(this.getClass().getCanonicalName() + "::setOriginalLocalID: should never be called...");		
	}

	@Override
	@JsonIgnore
	public int getPrimaryKey() {
		System.err.println(this.getClass().getCanonicalName() + "::getPrimaryKey: should never be called...");
		return 0;
	}

	@Override
	@JsonIgnore
	public void setPrimaryKey(int id) {
		System.err.println(this.getClass().getCanonicalName() + "::setPrimaryKey: should never be called...");		
	}

	@Override
	@JsonIgnore
	public int getLocalChangeID() {
		System.err.println(this.getClass().getCanonicalName() + "::getLocalChangeID: should never be called...");
		return 0;
	}

	@Override
	@JsonIgnore
	public int getMasterChangeID() {
		System.err.println(this.getClass().getCanonicalName() + "::getMasterChangeID: should never be called...");
		return 0;
	}
	
	@Override
	@JsonIgnore
	public void setLocalChangeID(int changeID) {
		System.err.println(this.getClass().getCanonicalName() + "::setLocalChangeID: should never be called...");
	}

	@Override
	@JsonIgnore
	public void setMasterChangeID(int changeID) {
		System.err.println(this.getClass().getCanonicalName() + "::setMasterChangeID: should never be called...");
	}

}
