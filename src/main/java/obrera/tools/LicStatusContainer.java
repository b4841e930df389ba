/*
 * Serializable holder for the result of a license check: an int status from the STATUS_ constants,
 * a separate SUBSTATUS_ code, a message, and license counters, flags and file data, each reached
 * through a plain getter and setter. No setter checks its value, so any int can be stored as a
 * status or counter.
 */
package obrera.tools;

import java.io.Serializable;

public class LicStatusContainer
	implements Serializable
{
	/**
	 * Kept fixed so serialized instances stay readable after compatible field changes; changing it
	 * makes previously serialized data fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	public static final int STATUS_UNKNOWN = 0;
	public static final int STATUS_OK = 1;
	public static final int STATUS_LICENSE_ERROR = 2;
	public static final int STATUS_PRIVILEGE_ERROR = 3;
	public static final int STATUS_LICENSE_IN_USE_ERROR = 4;
	public static final int STATUS_CHECKSUM_ERROR = 5;
	public static final int STATUS_CONNECTION_ERROR = 6;
	public static final int STATUS_DEACTIVATION_ERROR = 7;
	public static final int STATUS_REACTIVATION_COUNT_ZERO = 8;
	public static final int STATUS_LICENSE_INFO_DID_NOT_MATCH_ON_SERVER = 9;
	public static final int STATUS_LICENSE_NOT_FOUND_ON_SERVER = 10;
	public static final int STATUS_LICENSE_EXPIRED = 11;
	public static final int STATUS_OLD_LICENSE_VERSION = 12;
	public static final int STATUS_UNAUTHORIZED_CONNECTION_ERROR = 13;
	public static final int STATUS_LICENSE_ORDER_PERIOD_ENDED = 14;
	public static final int STATUS_LICENSE_GRACE_PERIOD_ENDED = 15;
	public static final int STATUS_LOGIN_REQUIRED = 16;
	public static final int STATUS_LOGIN_OK = 17;
	public static final int STATUS_LOGIN_SKIPPED = 18;
	public static final int STATUS_DEVICE_IDENTIFIER_ERROR = 19;
	public static final int STATUS_NUMBER_OF_ALLOWED_DEVICES_EXCEEDED = 20;
	public static final int STATUS_NO_ACTIVE_ORDERS = 21;
	public static final int STATUS_ROMEXIS_VERSION_NO_LONGER_SUPPORTED = 22;
	public static final int STATUS_ONLINE_LICENSE_UNKNOWN_ERROR = 23;
	public static final int STATUS_ONLINE_LICENSE_TRIAL_ALREADY_ACTIVE = 24;
	/**
	 * Substatus codes form their own set alongside the status codes and reuse the same numbers, so
	 * 1 means SUBSTATUS_OK in one field and STATUS_OK in the other.
	 */
	public static final int SUBSTATUS_UNKNOWN = 0;
	public static final int SUBSTATUS_OK = 1;
	public static final int SUBSTATUS_CHANGED = 2;
	public static final int SUBSTATUS_UPDATED = 3;
	private byte[] m_licenseFileByteArray;
	private String m_licenseFileMD5Hash = "";
	private String m_workstationName;
	private boolean m_bIsActivated;
	private int m_nBindingsLeft;
	private int m_nTrialDaysLeft;
	/**
	 * The two grace-period counters get -1 here rather than in the constructor, matching the -1
	 * start of the other day and binding counters.
	 */
	private int m_nTotalGracePeriod = -1;

	private int m_nGraceDaysLeft = -1;

	private int m_nDaysToExpire;
	private int m_nDaysToExpirePlanCAD;
	private int m_nDaysToExpirePlanScan;
	private boolean m_bIsDefaultRomexisLicense = false;
	private boolean m_bIsDefaultSmileDesignLicense = false;
	private boolean m_bIsOnlineLicense = false;
	private boolean m_bFreshInstallation = false;
	private int m_LicenseVersion;
	private int m_status;
	private int m_subStatus;
	private String m_sMsg;

	/**
	 * Starts with status 0 (STATUS_UNKNOWN) and substatus 1 (SUBSTATUS_OK), empty strings, not
	 * activated, and -1 for the binding, trial and expiry counters. Version and the remaining
	 * flags keep Java's defaults of 0 and false.
	 */
	public LicStatusContainer()
	{
		this.m_bIsActivated = false;
		this.m_nBindingsLeft = -1;
		this.m_nTrialDaysLeft = -1;
		this.m_workstationName = "";
		this.m_nDaysToExpire = -1;
		this.m_nDaysToExpirePlanCAD = -1;
		this.m_nDaysToExpirePlanScan = -1;
		this.m_status = 0;
		this.m_subStatus = 1;
		this.m_sMsg = "";
	}

	public int getBindingsLeft()
	{
		return this.m_nBindingsLeft;
	}

	public int getDaysToExpire()
	{
		return this.m_nDaysToExpire;
	}

	public int getDaysToExpirePlanCAD()
	{
		return this.m_nDaysToExpirePlanCAD;
	}

	public int getDaysToExpirePlanScan()
	{
		return this.m_nDaysToExpirePlanScan;
	}

	public int getGracePeriodDaysLeft()
	{
		return this.m_nGraceDaysLeft;
	}

	/**
	 * Never returns null: an unset or reset array yields a new empty array; otherwise the stored
	 * array itself is returned, so changes the caller makes to it reach this object.
	 */
	public byte[] getLicenseFileByteArray()
	{
		if (this.m_licenseFileByteArray == null)
			{
				return new byte[0];
			}
		return this.m_licenseFileByteArray;
	}

	public String getMsg()
	{
		// A null passed to setMsg reads back as an empty string.
		return this.m_sMsg != null ? this.m_sMsg : "";
	}

	public int getStatus()
	{
		return this.m_status;
	}

	public int getSubStatus()
	{
		return this.m_subStatus;
	}

	public int getTrialDaysLeft()
	{
		return this.m_nTrialDaysLeft;
	}

	public int getTotalGracePeriod()
	{
		return this.m_nTotalGracePeriod;
	}

	public String getWorkstationName()
	{
		// Unlike getMsg and getLicenseFileMD5Hash, this returns null if setWorkstationName was
		// given null.
		return this.m_workstationName;
	}

	public String getLicenseFileMD5Hash()
	{
		return this.m_licenseFileMD5Hash != null ? this.m_licenseFileMD5Hash : "";
	}

	public boolean isActivated()
	{
		return this.m_bIsActivated;
	}

	public boolean isFreshInstallation()
	{
		return this.m_bFreshInstallation;
	}

	public int getLicenseVersion()
	{
		return this.m_LicenseVersion;
	}

	public boolean isDefaultLicense()
	{
		// True when either of the two default-license flags is set; each flag has its own setter.
		boolean isDefault = this.isRomexisDefaultLicense() || this.isSmileDesignDefaultLicense();
		return isDefault;
	}

	public boolean isOnlineLicense()
	{
		return this.m_bIsOnlineLicense;
	}

	public boolean isRomexisDefaultLicense()
	{
		return this.m_bIsDefaultRomexisLicense;
	}

	public boolean isSmileDesignDefaultLicense()
	{
		return this.m_bIsDefaultSmileDesignLicense;
	}

	/**
	 * Clears the file array and its hash together; afterwards their getters return an empty array
	 * and an empty string.
	 */
	public void resetLicenseFileInfo()
	{
		this.m_licenseFileByteArray = null;
		this.m_licenseFileMD5Hash = "";
	}

	public void setActivated(boolean activated)
	{
		this.m_bIsActivated = activated;
	}

	public void setBindingsLeft(int bindLeft)
	{
		this.m_nBindingsLeft = bindLeft;
	}

	public void setDaysToExpire(int val)
	{
		this.m_nDaysToExpire = val;
	}

	public void setFreshInstallation(boolean val)
	{
		this.m_bFreshInstallation = val;
	}

	/**
	 * Sets the value that getGracePeriodDaysLeft returns.
	 */
	public void setGraceDaysLeft(int val)
	{
		this.m_nGraceDaysLeft = val;
	}

	public void setLicenseFileByteArray(byte[] array)
	{
		// Stores the caller's array itself, without copying it.
		this.m_licenseFileByteArray = array;
	}

	public void setLicenseFileMD5Hash(String hash)
	{
		this.m_licenseFileMD5Hash = hash;
	}

	public void setLicenseVersion(int m_LicenseVersion)
	{
		this.m_LicenseVersion = m_LicenseVersion;
	}

	public void setMsg(String msg)
	{
		this.m_sMsg = msg;
	}

	/**
	 * Pairs with getDaysToExpirePlanCAD; the scan variant below pairs with
	 * getDaysToExpirePlanScan.
	 */
	public void setPlanCadDaysToExpire(int val)
	{
		this.m_nDaysToExpirePlanCAD = val;
	}

	public void setPlanScanDaysToExpire(int val)
	{
		this.m_nDaysToExpirePlanScan = val;
	}

	public void setTotalGracePeriod(int val)
	{
		this.m_nTotalGracePeriod = val;
	}

	/**
	 * Status and substatus are independent; setting one leaves the other unchanged.
	 */
	public void setStatus(int status)
	{
		this.m_status = status;
	}

	public void setSubStatus(int substatus)
	{
		this.m_subStatus = substatus;
	}

	public void setRomexisDefaultLicense(boolean val)
	{
		this.m_bIsDefaultRomexisLicense = val;
	}

	public void setOnlineLicense(boolean val)
	{
		this.m_bIsOnlineLicense = val;
	}

	public void setSmileDesignDefaultLicense(boolean val)
	{
		this.m_bIsDefaultSmileDesignLicense = val;
	}

	public void setTrialDaysLeft(int days)
	{
		this.m_nTrialDaysLeft = days;
	}

	public void setWorkstationName(String workstation)
	{
		this.m_workstationName = workstation;
	}
}
