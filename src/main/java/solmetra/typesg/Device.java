/*
 * Holds one device record for syncing through SyncObject: identity and audit stamps, room and type
 * codes, four text fields, and three change-tracking IDs. Setters store a value and raise a
 * private dirty flag that isDirty reports; the flag stays set until setClean is called. The IDX
 * constants number the sixteen fields for index-based access, and NUM_FIELDS gives their count.
 * isContentEqual compares only the descriptive fields, while isEqual compares every field.
 * getPrimaryKey and setPrimaryKey map the key onto the device ID.
 */
package solmetra.typesg;

import java.io.Serializable;

import ralradex.types.SyncObject;

/**
 * Object for a Device.
 */
public class Device extends SyncObject implements Serializable {

    // ------------------------------------------------
	// Data
    // ------------------------------------------------
    private boolean m_bIsDirty = false;

	/**
	 * Identity and audit fields. isContentEqual ignores all of these except m_nStatus, while
	 * isEqual checks every one.
	 */
	protected int m_nDeviceID;
	protected int m_nHistoryID;
	protected int m_nStatus;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;

	/**
	 * Descriptive content compared by both equality methods. The strings may be null, and both
	 * methods treat two nulls as equal.
	 */
	protected int m_nRoomID;
	protected int m_nDeviceType;
	protected int m_nDeviceSubType;
	protected String m_strDeviceName;
	protected String m_strIpAddress;
	protected String m_strSerialNumber;
	protected String m_strFirmwareVer;

	/**
	 * Change-tracking IDs, left out of isContentEqual. setLocalChangeID and setMasterChangeID mark
	 * the record dirty, but setOriginalLocalID does not.
	 */
	protected int m_nLocalChangeID;
	protected int m_nMasterChangeID;
	protected int m_nOriginalLocalID;

    // ------------------------------------------------
    // Internal Column Lengths
    // ------------------------------------------------
	public static final short LEN_DeviceName = 100;
	/**
	 * These limits, like LEN_DeviceName above, are only declared here. The setters in this class
	 * store strings of any length without checking them.
	 */
	public static final short LEN_IpAddress = 100;
	public static final short LEN_SerialNumber = 30;
	public static final short LEN_FirmwareVer = 20;

    // ------------------------------------------------
	// Ordinals for field index
    // ------------------------------------------------
	public static final short IDX_DeviceID = 0;
	/**
	 * Indexes run from 0 (IDX_DeviceID above) to 15 in field declaration order. Another indexed
	 * field would need the next free index and a raised NUM_FIELDS.
	 */
	public static final short IDX_HistoryID = 1;
	public static final short IDX_Status = 2;
	public static final short IDX_UpdatedBy = 3;
	public static final short IDX_UpdatedDate = 4;
	public static final short IDX_UpdatedTime = 5;

	public static final short IDX_RoomID = 6;
	public static final short IDX_DeviceType = 7;
	public static final short IDX_DeviceSubType = 8;
	public static final short IDX_DeviceName = 9;
	public static final short IDX_IpAddress = 10;
	public static final short IDX_SerialNumber = 11;
	public static final short IDX_FirmwareVer = 12;

	public static final short IDX_LocalChangeID = 13;
	public static final short IDX_MasterChangeID = 14;
	public static final short IDX_OriginalLocalID = 15;

	/**
	 * Equals the count of IDX values (0 through 15), so it is one past the highest index.
	 */
	public static final short NUM_FIELDS = 16;

    // ------------------------------------------------
	// Constructors
    // ------------------------------------------------
	public Device() {
		// New records start with status 1 rather than the int default 0. The ID and change fields
		// stay 0, the strings stay null, and the dirty flag starts false.
		m_nStatus = 1;
	}
	
	/**
	 * Copy Constructor
	 * 
	 */
	public Device(Device righthand) {

		// Copies every field one by one. The dirty flag is not copied, so the copy starts clean
		// even when the source is dirty.
		this.m_nDeviceID = righthand.m_nDeviceID;
		this.m_nHistoryID = righthand.m_nHistoryID;
		this.m_nStatus = righthand.m_nStatus;
		this.m_nUpdatedBy = righthand.m_nUpdatedBy;
		this.m_nUpdatedDate = righthand.m_nUpdatedDate;
		this.m_nUpdatedTime = righthand.m_nUpdatedTime;

		this.m_nRoomID = righthand.m_nRoomID;
		this.m_nDeviceType = righthand.m_nDeviceType;
		this.m_nDeviceSubType = righthand.m_nDeviceSubType;
		
		// Null strings are left null in the copy, and each non-null one gets a new String with the
		// same characters.
		if (null != righthand.m_strDeviceName)
			this.m_strDeviceName = new String(righthand.m_strDeviceName);

		if (null != righthand.m_strIpAddress)
			this.m_strIpAddress = new String(righthand.m_strIpAddress);

		if (null != righthand.m_strSerialNumber)
			this.m_strSerialNumber = new String(righthand.m_strSerialNumber);

		if (null != righthand.m_strFirmwareVer)
			this.m_strFirmwareVer = new String(righthand.m_strFirmwareVer);

		this.m_nLocalChangeID = righthand.m_nLocalChangeID;
		this.m_nMasterChangeID = righthand.m_nMasterChangeID;
		this.m_nOriginalLocalID = righthand.m_nOriginalLocalID;
	}

    // ------------------------------------------------
	// Equality comparison methods
    // ------------------------------------------------
	/**
	 * Is Content Equal To 
	 * 
	 *  Compare the content fields, but not the IDs or update stamps.
	 * 
	 */
	public boolean isContentEqual(SyncObject righthand)
	{
		// A null argument or another SyncObject subtype fails this instanceof test, so the method
		// returns false instead of throwing.
		if (!(righthand instanceof Device))
			return false;
		
		Device device = (Device) righthand;
		
		// Status counts as content here, so two devices that differ only in status are not
		// content-equal.
		if (device.m_nStatus != this.m_nStatus)
		    return false;
		
		if (device.m_nRoomID != this.m_nRoomID)
		    return false;
		
		if (device.m_nDeviceType != this.m_nDeviceType)
		    return false;
		
		if (device.m_nDeviceSubType != this.m_nDeviceSubType)
		    return false;
		
		// Each string is checked in two steps: this one rejects a null on only one side, then the
		// next compares with equals once both are known to be non-null. Example: null vs null
		// passes both, "A" vs null fails here, and "A" vs "B" fails at equals.
		if ((null != device.m_strDeviceName && null == this.m_strDeviceName) || 
		    (null == device.m_strDeviceName && null != this.m_strDeviceName))
		    return false;
		if (null != device.m_strDeviceName && !device.m_strDeviceName.equals(this.m_strDeviceName))
		    return false;
		
		if ((null != device.m_strIpAddress && null == this.m_strIpAddress) || 
		    (null == device.m_strIpAddress && null != this.m_strIpAddress))
		    return false;
		if (null != device.m_strIpAddress && !device.m_strIpAddress.equals(this.m_strIpAddress))
		    return false;
		
		if ((null != device.m_strSerialNumber && null == this.m_strSerialNumber) || 
		    (null == device.m_strSerialNumber && null != this.m_strSerialNumber))
		    return false;
		if (null != device.m_strSerialNumber && !device.m_strSerialNumber.equals(this.m_strSerialNumber))
		    return false;
		
		if ((null != device.m_strFirmwareVer && null == this.m_strFirmwareVer) || 
		    (null == device.m_strFirmwareVer && null != this.m_strFirmwareVer))
		    return false;
		if (null != device.m_strFirmwareVer && !device.m_strFirmwareVer.equals(this.m_strFirmwareVer))
		    return false;
		
		// Reaching here means status, room, type, subtype and all four strings matched. IDs,
		// update stamps and change IDs were never looked at.
		return true;
	}
	/**
	 * Is Equal To 
	 * 
	 */
	public boolean isEqual(Device device)
	{
		// Unlike isContentEqual, this reads the argument at once, so a null device throws
		// NullPointerException.
		if (device.m_nDeviceID != this.m_nDeviceID)
		    return false;
		
		if (device.m_nHistoryID != this.m_nHistoryID)
		    return false;
		
		if (device.m_nStatus != this.m_nStatus)
		    return false;
		
		if (device.m_nUpdatedBy != this.m_nUpdatedBy)
		    return false;
		
		if (device.m_nUpdatedDate != this.m_nUpdatedDate)
		    return false;
		
		if (device.m_nUpdatedTime != this.m_nUpdatedTime)
		    return false;
		
		if (device.m_nRoomID != this.m_nRoomID)
		    return false;
		
		if (device.m_nDeviceType != this.m_nDeviceType)
		    return false;
		
		if (device.m_nDeviceSubType != this.m_nDeviceSubType)
		    return false;
		
		// Uses the same null-then-equals pattern as isContentEqual, so two null strings count as
		// equal.
		if ((null != device.m_strDeviceName && null == this.m_strDeviceName) || 
		    (null == device.m_strDeviceName && null != this.m_strDeviceName))
		    return false;
		if (null != device.m_strDeviceName && !device.m_strDeviceName.equals(this.m_strDeviceName))
		    return false;
		
		if ((null != device.m_strIpAddress && null == this.m_strIpAddress) || 
		    (null == device.m_strIpAddress && null != this.m_strIpAddress))
		    return false;
		if (null != device.m_strIpAddress && !device.m_strIpAddress.equals(this.m_strIpAddress))
		    return false;
		
		if ((null != device.m_strSerialNumber && null == this.m_strSerialNumber) || 
		    (null == device.m_strSerialNumber && null != this.m_strSerialNumber))
		    return false;
		if (null != device.m_strSerialNumber && !device.m_strSerialNumber.equals(this.m_strSerialNumber))
		    return false;
		
		if ((null != device.m_strFirmwareVer && null == this.m_strFirmwareVer) || 
		    (null == device.m_strFirmwareVer && null != this.m_strFirmwareVer))
		    return false;
		if (null != device.m_strFirmwareVer && !device.m_strFirmwareVer.equals(this.m_strFirmwareVer))
		    return false;
		
	
		// The change-tracking IDs are compared last, and the dirty flag is never compared.
		if (device.m_nLocalChangeID != this.m_nLocalChangeID)
		    return false;
		
		if (device.m_nMasterChangeID != this.m_nMasterChangeID)
		    return false;
		
		if (device.m_nOriginalLocalID != this.m_nOriginalLocalID)
		    return false;
		
		return true;
	}

    // ------------------------------------------------
	// Dirty/Clean
    // ------------------------------------------------
    public boolean isDirty () {
        // True if any dirty-marking setter has run since construction or the last setClean.
        return m_bIsDirty;
    }
    public void setClean() {
        // Only clears the flag and leaves every field value as it is.
        m_bIsDirty = false;
    }

    // ------------------------------------------------
    // Getters and Setters
    // ------------------------------------------------
	public int getDeviceID() {
		return m_nDeviceID;
	}

	public void setDeviceID(int deviceID) {
		this.m_nDeviceID = deviceID;
        // Every setter except setOriginalLocalID writes its field and marks the record dirty, even
        // when the new value equals the old one.
        m_bIsDirty = true;
	}

	public int getHistoryID() {
		return m_nHistoryID;
	}

	public void setHistoryID(int historyID) {
		this.m_nHistoryID = historyID;
        m_bIsDirty = true;
	}

	public int getStatus() {
		return m_nStatus;
	}

	public void setStatus(int status) {
		this.m_nStatus = status;
        m_bIsDirty = true;
	}

	public int getUpdatedBy() {
		return m_nUpdatedBy;
	}

	public void setUpdatedBy(int updatedBy) {
		this.m_nUpdatedBy = updatedBy;
        m_bIsDirty = true;
	}

	public int getUpdatedDate() {
		return m_nUpdatedDate;
	}

	public void setUpdatedDate(int updatedDate) {
		this.m_nUpdatedDate = updatedDate;
        m_bIsDirty = true;
	}

	public int getUpdatedTime() {
		return m_nUpdatedTime;
	}

	public void setUpdatedTime(int updatedTime) {
		this.m_nUpdatedTime = updatedTime;
        m_bIsDirty = true;
	}
	public int getRoomID() {
		return m_nRoomID;
	}

	public void setRoomID(int roomID) {
		this.m_nRoomID = roomID;
        m_bIsDirty = true;
	}

	public int getDeviceType() {
		return m_nDeviceType;
	}

	public void setDeviceType(int deviceType) {
		this.m_nDeviceType = deviceType;
        m_bIsDirty = true;
	}

	public int getDeviceSubType() {
		return m_nDeviceSubType;
	}

	public void setDeviceSubType(int deviceSubType) {
		this.m_nDeviceSubType = deviceSubType;
        m_bIsDirty = true;
	}

	public String getDeviceName() {
		return m_strDeviceName;
	}

	public void setDeviceName(String deviceName) {
		this.m_strDeviceName = deviceName;
        m_bIsDirty = true;
	}
	public String getIpAddress() {
		return m_strIpAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.m_strIpAddress = ipAddress;
        m_bIsDirty = true;
	}

	public String getSerialNumber() {
		return m_strSerialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.m_strSerialNumber = serialNumber;
        m_bIsDirty = true;
	}

	public String getFirmwareVer() {
		return m_strFirmwareVer;
	}

	public void setFirmwareVer(String firmwareVer) {
		this.m_strFirmwareVer = firmwareVer;
        m_bIsDirty = true;
	}

	public int getLocalChangeID() {
		return m_nLocalChangeID;
	}

	public void setLocalChangeID(int localChangeID) {
		this.m_nLocalChangeID = localChangeID;
        m_bIsDirty = true;
	}

	public int getMasterChangeID() {
		return m_nMasterChangeID;
	}

	public void setMasterChangeID(int masterChangeID) {
		this.m_nMasterChangeID = masterChangeID;
        m_bIsDirty = true;
	}

	public int getOriginalLocalID() {
		return m_nOriginalLocalID;
	}

	public void setOriginalLocalID(int originalLocalID) {
		// Writes the field without setting the dirty flag, so this change alone leaves isDirty as
		// it was.
		this.m_nOriginalLocalID = originalLocalID;
	}
	
	// ------------------------------------------------------------------------------------------
	// Interface Implement Methods
	// ------------------------------------------------------------------------------------------

	//------------------------------------------------------------------------------------------
	/**
	 * Get the Primary Key
	 */
	@Override
	public int getPrimaryKey() {
		// The device ID doubles as the primary key, so this returns the same value as getDeviceID.
		return m_nDeviceID;
	}
	//------------------------------------------------------------------------------------------
	/**
	 * Set the primary key
	 * @param id
	 */
	@Override
	public void setPrimaryKey(int id) {
		// Writes the same field as setDeviceID but does not mark the record dirty.
		this.m_nDeviceID = id;
	}

}
