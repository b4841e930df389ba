/*
 * Holds the SSL state reported by the server socket factory: whether SSL is on, which key source
 * is in use and whether the keys loaded. Both codes start at zero, which means not initialized and
 * not loaded. Each message method maps a code to text, with a fallback for any value outside the
 * constants.
 */
package zendania.rmissl;

import java.io.Serializable;

public class RMISSLStatus implements Serializable
{
	private static final long serialVersionUID = 4887285314615730407L;
	public static final int SSL_STATUS_NOT_INITIALIZED = 0;
	public static final int SSL_STATUS_USE_DEFAULT_KEYS = 1;
	public static final int SSL_STATUS_USE_OFFICIAL_KEYS = 2;
	
	public static final int SSL_KEY_STATUS_NOT_LOADED = 0;
	public static final int SSL_KEY_STATUS_LOAD_FAILED = 1;
	public static final int SSL_KEY_STATUS_LOAD_OK = 2;
		
	/**
	 * Public fields, so callers can change them directly as well as through the setters.
	 */
	public int m_SSLStatus = 0;
	public int m_SSLKeyStatus = 0;
	public boolean m_SSLEnabled = false;
	
	public void setSSLEnabled(boolean val)
	{
		m_SSLEnabled = val;
	}
	
	public void setSSLStatus(int val)
	{
		m_SSLStatus = val;
	}
	
	public void setSSLKeyStatus(int val)
	{
		m_SSLKeyStatus = val;
	}
	
	public boolean isSSLEnabled()
	{
		return m_SSLEnabled;	
	}
	
	public int getSSLStatus()
	{
		return m_SSLStatus;
	}
	
	
	public int getSSLKeyStatus()
	{
		return m_SSLKeyStatus;
	}
	
	public String getSSLStatusMessage()
	{
		switch(m_SSLStatus)
		{
			case SSL_STATUS_NOT_INITIALIZED:
				return "SSL not initialized";
			case SSL_STATUS_USE_DEFAULT_KEYS:
				return "SSL using default keys";
			case SSL_STATUS_USE_OFFICIAL_KEYS:
				return "SSL using official keys";
			default:
				break;
		}
		return "SSL status unkown";
	}
		
	public String getSSLKeysStatusMessage()
	{
		switch(m_SSLKeyStatus)
		{
			case SSL_KEY_STATUS_NOT_LOADED:
				return "SSL keys not loaded";
			case SSL_KEY_STATUS_LOAD_FAILED:
				return "SSL keys load failed";
			case SSL_KEY_STATUS_LOAD_OK:
				return "SSL keys load success";
			default:
				break;
		}	
		
		return "SSL keys: status unkown";
	}
	
	public String toString()
	{
		// For example, enabled with default keys loaded gives "SSLStatus: enabled:1, keystatus:2,
		// sslstatus:1".
		String s = String.format("SSLStatus: enabled:%d, keystatus:%d, sslstatus:%d",(m_SSLEnabled ? 1 : 0),m_SSLKeyStatus,m_SSLStatus);
		return s;
	}
}
