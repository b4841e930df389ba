/*
 * Holds a host name and port number pair, each readable and replaceable through plain getters and
 * setters.
 */
package ralradex.types;

import java.io.Serializable;

public class PmBridgeDynPort implements Serializable
{
	//=====================================================================
	//                             members
	//=====================================================================
	private String m_hostname;
	/**
	 * Not checked against any range; whatever int is given is stored.
	 */
	private int m_nPort;
	//=====================================================================
	//                     *** methods ***
	//=====================================================================
	//-------------------------------------------------------------------------
	//  ctor
	//-------------------------------------------------------------------------
	public PmBridgeDynPort(int port, String hostname)
	{
		// The constructor takes the port before the host name, the reverse of the field order, and
		// stores both without checks; the host name may be null.
		m_nPort = port;
		m_hostname = hostname;
	}
	//-------------------------------------------------------------------------
	//  getPortNumber
	//-------------------------------------------------------------------------
	public int getPortNumber() { return m_nPort; }
	//-------------------------------------------------------------------------
	//  getHostName
	//-------------------------------------------------------------------------
	public String getHostName() { return m_hostname; }
	//-------------------------------------------------------------------------
	//  setPortNumber
	//-------------------------------------------------------------------------
	public void setPortNumber(int nPort) { m_nPort = nPort; }
	//-------------------------------------------------------------------------
	//  setHostName
	//-------------------------------------------------------------------------
	public void setHostName(String hostname) { m_hostname = hostname; }
}
