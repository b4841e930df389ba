/*
 * Holds one file record of twelve fields, with a dirty flag that every setter raises and only
 * setClean clears. The copy constructor duplicates the fields without the flag, so copies start
 * clean. isContentEqual compares only status, master file ID, file status, path, size and checksum
 * text, while isEqual compares all twelve fields. The overrides for original local ID, primary
 * key, and local and master change IDs hold no state: their getters return 0 and their setters
 * ignore the argument.
 */
package valritec.typesg;

import java.io.Serializable;

import ralradex.types.SyncObject;

public class SyncFile extends SyncObject implements Serializable {
    /**
     * Set to true by every setter, even one that stores an unchanged value, and reset only by
     * setClean.
     */
    private boolean m_bIsDirty = false;

    protected int m_nFileID;
    protected int m_nHistoryID;
    /**
     * Defaults to 1 rather than 0, so a record built with the no-argument constructor already
     * reports status 1. The copy constructor carries over whatever status the source holds.
     */
    protected int m_nStatus = 1;
    protected int m_nUpdatedDate;
    protected int m_nUpdatedTime;
    protected int m_nMasterFileID;
    protected int m_nFileStatus;
    protected int m_nPersonID;
    protected int m_nImageID;
    protected String m_strFilePath;
    /**
     * Size is kept as text and compared with String.equals, so "100" and "0100" count as different
     * sizes.
     */
    protected String m_strFileSize;
    protected String m_strMd5sum;

    /**
     * Length limits for the three string fields; the setters store values without checking them
     * against these limits.
     */
    public static final short LEN_FilePath = 2_000;
    public static final short LEN_FileSize = 32;
    public static final short LEN_Md5sum = 32;

    /**
     * Field positions 0 to 11 in declaration order, with NUM_FIELDS giving the count of twelve.
     */
    public static final short IDX_FileID = 0;
    public static final short IDX_HistoryID = 1;
    public static final short IDX_Status = 2;
    public static final short IDX_UpdatedDate = 3;
    public static final short IDX_UpdatedTime = 4;
    public static final short IDX_MasterFileID = 5;
    public static final short IDX_FileStatus = 6;
    public static final short IDX_PersonID = 7;
    public static final short IDX_ImageID = 8;
    public static final short IDX_FilePath = 9;
    public static final short IDX_FileSize = 10;
    public static final short IDX_Md5sum = 11;
    public static final short NUM_FIELDS = 12;

    public SyncFile() {
    }

    /**
     * Copies all twelve fields, including status, but not the dirty flag. Null strings stay null,
     * and other strings become new String objects with the same characters.
     */
    public SyncFile(SyncFile copyMe) {
        this.m_nFileID = copyMe.m_nFileID;
        this.m_nHistoryID = copyMe.m_nHistoryID;
        this.m_nStatus = copyMe.m_nStatus;
        this.m_nUpdatedDate = copyMe.m_nUpdatedDate;
        this.m_nUpdatedTime = copyMe.m_nUpdatedTime;
        this.m_nMasterFileID = copyMe.m_nMasterFileID;
        this.m_nFileStatus = copyMe.m_nFileStatus;
        this.m_nPersonID = copyMe.m_nPersonID;
        this.m_nImageID = copyMe.m_nImageID;
        if (copyMe.m_strFilePath != null) {
            this.m_strFilePath = new String(copyMe.m_strFilePath);
        }
        if (copyMe.m_strFileSize != null) {
            this.m_strFileSize = new String(copyMe.m_strFileSize);
        }
        if (copyMe.m_strMd5sum != null) {
            this.m_strMd5sum = new String(copyMe.m_strMd5sum);
        }
    }

    /**
     * Skips file ID, history ID, update date and time, person ID and image ID, so records that
     * differ only in those six fields match. An argument that is null or not a SyncFile gives
     * false.
     */
    @Override
    public boolean isContentEqual(SyncObject oThat) {
        if (!(oThat instanceof SyncFile)) {
            return false;
        }
        final SyncFile aThat = (SyncFile)oThat;

        if (aThat.m_nStatus != this.m_nStatus) {
            return false;
        }
        if (aThat.m_nMasterFileID != this.m_nMasterFileID) {
            return false;
        }
        if (aThat.m_nFileStatus != this.m_nFileStatus) {
            return false;
        }
        // A null on one side only is a mismatch, while null on both sides passes this test and the
        // equals test below. So paths null and null match, null and "a" do not, and "a" and "a"
        // match.
        if (aThat.m_strFilePath != null && this.m_strFilePath == null
            || aThat.m_strFilePath == null && this.m_strFilePath != null) {
            return false;
        }
        if (aThat.m_strFilePath != null && !aThat.m_strFilePath.equals(this.m_strFilePath)) {
            return false;
        }
        if (aThat.m_strFileSize != null && this.m_strFileSize == null
            || aThat.m_strFileSize == null && this.m_strFileSize != null) {
            return false;
        }
        if (aThat.m_strFileSize != null && !aThat.m_strFileSize.equals(this.m_strFileSize)) {
            return false;
        }
        if (aThat.m_strMd5sum != null && this.m_strMd5sum == null
            || aThat.m_strMd5sum == null && this.m_strMd5sum != null) {
            return false;
        }
        if (aThat.m_strMd5sum != null && !aThat.m_strMd5sum.equals(this.m_strMd5sum)) {
            return false;
        }
        return true;
    }

    /**
     * Compares all twelve fields in index order and stops at the first difference. A null argument
     * throws NullPointerException when its file ID is read.
     */
    public boolean isEqual(SyncFile aThat) {
        if (aThat.m_nFileID != this.m_nFileID) {
            return false;
        }
        if (aThat.m_nHistoryID != this.m_nHistoryID) {
            return false;
        }
        if (aThat.m_nStatus != this.m_nStatus) {
            return false;
        }
        if (aThat.m_nUpdatedDate != this.m_nUpdatedDate) {
            return false;
        }
        if (aThat.m_nUpdatedTime != this.m_nUpdatedTime) {
            return false;
        }
        if (aThat.m_nMasterFileID != this.m_nMasterFileID) {
            return false;
        }
        if (aThat.m_nFileStatus != this.m_nFileStatus) {
            return false;
        }
        if (aThat.m_nPersonID != this.m_nPersonID) {
            return false;
        }
        if (aThat.m_nImageID != this.m_nImageID) {
            return false;
        }
        if (aThat.m_strFilePath != null && this.m_strFilePath == null
            || aThat.m_strFilePath == null && this.m_strFilePath != null) {
            return false;
        }
        if (aThat.m_strFilePath != null && !aThat.m_strFilePath.equals(this.m_strFilePath)) {
            return false;
        }
        if (aThat.m_strFileSize != null && this.m_strFileSize == null
            || aThat.m_strFileSize == null && this.m_strFileSize != null) {
            return false;
        }
        if (aThat.m_strFileSize != null && !aThat.m_strFileSize.equals(this.m_strFileSize)) {
            return false;
        }
        if (aThat.m_strMd5sum != null && this.m_strMd5sum == null
            || aThat.m_strMd5sum == null && this.m_strMd5sum != null) {
            return false;
        }
        if (aThat.m_strMd5sum != null && !aThat.m_strMd5sum.equals(this.m_strMd5sum)) {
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

    public int getFileID() {
        return this.m_nFileID;
    }

    public void setFileID(int nFileID) {
        this.m_nFileID = nFileID;
        this.m_bIsDirty = true;
    }

    @Override
    public int getHistoryID() {
        return this.m_nHistoryID;
    }

    @Override
    public void setHistoryID(int nHistoryID) {
        this.m_nHistoryID = nHistoryID;
        this.m_bIsDirty = true;
    }

    @Override
    public int getStatus() {
        return this.m_nStatus;
    }

    @Override
    public void setStatus(int nStatus) {
        this.m_nStatus = nStatus;
        this.m_bIsDirty = true;
    }

    public int getUpdatedDate() {
        return this.m_nUpdatedDate;
    }

    public void setUpdatedDate(int nUpdatedDate) {
        this.m_nUpdatedDate = nUpdatedDate;
        this.m_bIsDirty = true;
    }

    public int getUpdatedTime() {
        return this.m_nUpdatedTime;
    }

    public void setUpdatedTime(int nUpdatedTime) {
        this.m_nUpdatedTime = nUpdatedTime;
        this.m_bIsDirty = true;
    }

    public int getMasterFileID() {
        return this.m_nMasterFileID;
    }

    public void setMasterFileID(int nMasterFileID) {
        this.m_nMasterFileID = nMasterFileID;
        this.m_bIsDirty = true;
    }

    public int getFileStatus() {
        return this.m_nFileStatus;
    }

    public void setFileStatus(int nFileStatus) {
        this.m_nFileStatus = nFileStatus;
        this.m_bIsDirty = true;
    }

    public int getPersonID() {
        return this.m_nPersonID;
    }

    public void setPersonID(int nPersonID) {
        this.m_nPersonID = nPersonID;
        this.m_bIsDirty = true;
    }

    public int getImageID() {
        return this.m_nImageID;
    }

    public void setImageID(int nImageID) {
        this.m_nImageID = nImageID;
        this.m_bIsDirty = true;
    }

    public String getFilePath() {
        return this.m_strFilePath;
    }

    public void setFilePath(String strFilePath) {
        this.m_strFilePath = strFilePath;
        this.m_bIsDirty = true;
    }

    public String getFileSize() {
        return this.m_strFileSize;
    }

    public void setFileSize(String strFileSize) {
        this.m_strFileSize = strFileSize;
        this.m_bIsDirty = true;
    }

    public String getMd5sum() {
        return this.m_strMd5sum;
    }

    public void setMd5sum(String strMd5sum) {
        this.m_strMd5sum = strMd5sum;
        this.m_bIsDirty = true;
    }

	/**
	 * These base-class overrides keep no state and, unlike the same overrides in RemoteChange,
	 * print nothing. Each getter returns 0 and each setter drops its argument, so calling
	 * setPrimaryKey(5) and then getPrimaryKey still yields 0.
	 */
	@Override
	public int getOriginalLocalID() {
		return 0;
	}

	@Override
	public void setOriginalLocalID(int id) {
		
	}

	@Override
	public int getPrimaryKey() {
		return 0;
	}

	@Override
	public void setPrimaryKey(int id) {
		
	}

	@Override
	public int getLocalChangeID() {
		return 0;
	}


	@Override
	public void setLocalChangeID(int changeID) { }
	

	@Override
	public int getMasterChangeID() {
		return 0;
	}


	@Override
	public void setMasterChangeID(int changeID) {
		
	}
}
