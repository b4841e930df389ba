/*
 * Serializable holder for a user's name, username, device and list of licensed feature numbers,
 * all given to the constructor. A session ID and a port ID are attached later through setters.
 * Serializing it also requires the Device and the feature list to be serializable, since both are
 * plain instance fields.
 */
package solmetra.types;

import java.io.Serializable;
import java.util.List;

import solmetra.typesg.Device;

public class LicenseUser implements Serializable
{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Neither ID is a constructor argument, so both read 0 until setSessionID or setPortID is
	 * called.
	 */
	private int m_sessionID;
	private String m_name;
	private String m_username;
	private Device m_device;
	List <Integer>m_licensedFeatures;
	private int m_PMBportID;
		
	public LicenseUser(String username, String name, Device pc, List <Integer>licensedFeatures)
	{
		m_username = username;
		m_name = name;
		m_device = pc;
		// The list reference is kept as passed and getLicensedFeatures returns that same
		// reference, so later changes to the list through any holder show here.
		m_licensedFeatures = licensedFeatures;
	}

	public Device getDevice() 
	{
		return m_device;
	}
	
	public List<Integer> getLicensedFeatures()
	{
		return m_licensedFeatures;
	}

	public String getName() 
	{
		return m_name;
	}

	public int getSessionID() 
	{
		return m_sessionID;
	}

	public String getUsername() 
	{
		return m_username;
	}
	
	public int getPortID()
	{
		return m_PMBportID;
		
	}
	public void setSessionID(int id)
	{
		m_sessionID = id;
	}
	
	public void setPortID(int id)
	{
		m_PMBportID = id;
	}
	
	/**
	 * The session ID and feature list are left out; a null device appears as the text null.
	 */
	@Override
	public String toString()
	{
		String str = "Name: "+m_name;
		str += "\tusername: "+m_username;
		str += "\t"+ m_device;
		str += "\tportID:" +m_PMBportID;
		return str;
		
	}

}
