/*
 * Holds the result of a license check as a serializable bean: a status code from the constants
 * below, the licensee name and email, activation date, time and count, and activated and demo
 * flags. Every field has a default (empty strings, zeros, false, STATUS_UNKNOWN), so a new
 * instance reads as an unchecked license until setters fill it.
 */
package obrera.types;

import java.io.Serializable;

public class LicenseInfo implements Serializable {

	private static final long serialVersionUID = -4537757154239899316L;
	
	public LicenseInfo() { };
	
	// license check status codes
	public static final int STATUS_UNKNOWN = 0;
	public static final int STATUS_OK = 1;
	public static final int STATUS_NETWORK_ERROR = 2;
	public static final int STATUS_LICENSE_NOT_FOUND = 3;
	public static final int STATUS_LICENSE_DISABLED = 4;
	
	private String m_Name = "";
	private String m_Email = "";
	
	/**
	 * Date and time are plain ints with no format enforced here, and both stay 0 until set.
	 */
	private int m_ActivationDate = 0;
    private int m_ActivationTime = 0;
    private int m_ActivationCounter = 0; // count of activations
    
    private boolean m_bIsActivated = false;
	private boolean m_bIsDemoLicense = false;
	
	
	/**
	 * setStatus does not check its argument, so it stores any int, not only the five codes above.
	 */
	private int m_Status = STATUS_UNKNOWN;
	
	public int getActivationCounter()
	{
	    return m_ActivationCounter;
	}
	
	
	public int getActivationDate()
	{
	    return m_ActivationDate;
	}
	
	
	public int getActivationTime()
	{
	    return m_ActivationTime;
	}
	
	
	public String getEmail()
	{
		return m_Email;
	}
	
	
	public String getName()
	{
		return m_Name;
	}
	
	
	public int getStatus()
	{
	    return m_Status;
	}
	
	
	public boolean isActivated()
	{
	    return m_bIsActivated;
	}
	
	
	public boolean isDemoLicense()
	{
		return m_bIsDemoLicense;
	}
	
	
	public void setActivated(boolean activated)
	{
		m_bIsActivated = activated;
	}
	
	
	public void setActivationCounter(int counter)
	{
		m_ActivationCounter = counter;
	}
	
	
	public void setActivationDate(int date)
	{
		m_ActivationDate = date;
	}
	
	
	public void setActivationTime(int time)
	{
		m_ActivationTime = time;
	}
	
	
	public void setDemoLicense(boolean bool)
	{
		m_bIsDemoLicense = bool;
	}
	
	
	public void setEmail(String email)
	{
		m_Email = email;
	}
	
	
	public void setName(String name)
	{
		m_Name = name;
	}
	
	
	public void setStatus(int val)
	{
		m_Status = val;
	}
}
