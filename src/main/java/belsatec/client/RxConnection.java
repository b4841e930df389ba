/*
 * Opens an RMI connection to a server through an SSL client socket factory, keeps the remote
 * server and session proxies, and forwards license and bridge-port calls to them. The constructor
 * looks up the server in the registry, asks it for a session named after the client and connects
 * that session to its database; a failure there is rethrown as an Exception with a short message.
 * Later calls go through the two stored proxies. The license getters and the session-drop, port
 * and port-map calls log failures and return a fallback value (0, an empty string, false or null),
 * while initTrialPeriod, reloadLicense and deletePmBridgePort let exceptions reach the caller.
 */
package belsatec.client;

import java.io.IOException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.LinkedList;
import java.util.Set;

import javax.net.ssl.SSLHandshakeException;

import ralradex.tools.RxLogWriter;
import ralradex.types.PmBridgeDynPort;

import zendania.iserver.IRomexisServer;
import zendania.iserver.IRomexisSession;
import zendania.rmissl.RMISSLClientSocketFactory;

import solmetra.types.CLicenseInfo;
import solmetra.types.LicenseUser;

/**
 * 
 * Helper class to hold or fetch 
 * proxy objects
 *
 */

public class RxConnection {
	
	/**
	 * Server proxy from the registry lookup, used by the license reload and info, session-drop and
	 * bridge-port calls.
	 */
	private IRomexisServer m_Server;
	/**
	 * Session proxy the server returned for this client; null if none was returned, and set back
	 * to null after a successful close.
	 */
	private IRomexisSession m_Session;
	

	 public RxConnection(String host, String port, String clientName) throws Exception
	    {
	        String errorMsg = null;
	        Exception lastException = null;
	        
	        try
	        {
	            RxLogWriter.LOG.info("Server: " + host + "  Port: " + port);
	            
	          
	            // The port string is parsed here, so a non-numeric port raises
	            // NumberFormatException, which falls to the Throwable clause below.
	            Registry registry = LocateRegistry.getRegistry(host, Integer.valueOf(port).intValue(), RMISSLClientSocketFactory.getInstance());

	            m_Server = (IRomexisServer) registry.lookup("RomexisServer");
	            
	            m_Session = m_Server.getSession(clientName);
	           
	            // A null session is only logged, so construction still succeeds, and the
	            // session-based getters then end in their catch-all fallbacks.
	            if (m_Session != null)
	                m_Session.connectDB();
	            else
	                RxLogWriter.LOG.debug("RomexisSession::RomexisSession()  m_Session " + "is null");
	          
	        }
	        catch (SSLHandshakeException ex)
	        {
	        	
	        	RxLogWriter.writeAllStackTraces();
	            
	            // SSLHandshakeException and RemoteException both extend IOException, so their
	            // clauses must come before the IOException clause to get their own messages.
	            errorMsg = "SSLHandshakeException error\n" + ex.getMessage();
	            
	            lastException = ex;
	           
	        }
	       
	        catch (RemoteException ex)
	        {
	            RxLogWriter.writeAllStackTraces();
	         
	            
	            errorMsg = "Network error\n" + ex.getMessage();
	            
	            lastException = ex;
	       
	        }
	        
	        catch (IOException ex)
	        {
	            RxLogWriter.writeAllStackTraces();
	         
	            
	            errorMsg = "I/O Error or invalid configuration parameters\n" + ex.getMessage();
	            
	            lastException = ex;
	          
	        }
	        catch (NotBoundException ex)
	        {
	            RxLogWriter.writeAllStackTraces();
	            
	            errorMsg = "Server isn't registered\n" + ex.getMessage();
	            
	            lastException = ex;
	        }
	        catch (Throwable ex) // catch all...
	        {
	            RxLogWriter.LOG.info(ex.toString());
	            RxLogWriter.LOG.catching(ex);

	            RxLogWriter.writeAllStackTraces();
	          
	            
	            errorMsg = ex.getMessage();
	        }
	    if (errorMsg != null) // if error was encountered, make sure it is always thrown from constructor
		{
	    	// The rethrown Exception carries the caught exception's own cause rather than the
	    	// caught exception; the Throwable clause leaves lastException null, so that path
	    	// throws with no cause.
	    	if (lastException != null)
	    		throw new Exception(errorMsg, lastException.getCause());
	    	else 
	    		throw new Exception(errorMsg);
		}
	}
	
	
	public void close()
	{
		if (m_Session != null)
		{
			try {
				m_Session.closeConnection();
				
				// Cleared only after closeConnection succeeds; if it throws, the session stays set
				// and close can be called again.
				m_Session = null;
			} catch (Exception ex) {
				RxLogWriter.LOG.info("Failed to close connection\n" + ex);
			}
		}
	}

	public IRomexisSession getSession() {
		return m_Session;
	}
	
	
	/**
	 * Any failure, including a null session, is logged and gives 0, so a returned 0 may also mean
	 * the call failed.
	 */
	public int getLicenseNumber() 
	{
		try
		{
		   return m_Session.getLicenseNumber();
		}
		catch (RemoteException ex)
		{
			RxLogWriter.LOG.error(ex);
	        RxLogWriter.LOG.info("Network error\n" + ex.getMessage());
		}  
		catch (Exception ex)
		{  
			RxLogWriter.LOG.error(ex);
		}
		return 0;
	}
	
	/**
	 * Follows the same pattern as getLicenseNumber with an empty string as fallback, as do
	 * getLicenseOwnerName and getActivationKey.
	 */
	public String getLicenseOwnerEmail() 
	{
		
		try
		{
			return m_Session.getLicenseOwnerEmail();
		}
		catch (RemoteException ex)
		{
			RxLogWriter.LOG.error(ex);
	        RxLogWriter.LOG.info("Network error\n" + ex.getMessage());
		}  
		catch (Exception ex)
		{  
			RxLogWriter.LOG.error(ex);
		}
		return "";
	}

	
	public String getLicenseOwnerName() 
	{
		try
		{
			return m_Session.getLicenseOwnerName();
		}
		catch (RemoteException ex)
		{
			RxLogWriter.LOG.error(ex);
	        RxLogWriter.LOG.info("Network error\n" + ex.getMessage());
		}  
		catch (Exception ex)
		{  
			RxLogWriter.LOG.error(ex);
		}
		return "";
	}
	
	public String getActivationKey() 
	{
		try
		{
			return m_Session.getActivationKey();
		}
		catch (RemoteException ex)
		{
			RxLogWriter.LOG.error(ex);
	        RxLogWriter.LOG.info("Network error\n" + ex.getMessage());
		}  
		catch (Exception ex)
		{  
			RxLogWriter.LOG.error(ex);
		}
		return "";
	}
	
    /**
     * Unlike the getters, this and reloadLicense pass every exception, including a null-session
     * failure, on to the caller.
     */
    public void initTrialPeriod() throws Exception
    {
    	m_Session.initTrialPeriod();
    }
    
    
    public void reloadLicense() throws Exception
    {
    	m_Server.reloadLicense();
    }
    
   /**
    * Any failure, including a result that is not a CLicenseInfo, is logged and yields null.
    */
   public CLicenseInfo getLicenseInformation()
   {
	   try
		{
		  
		   return (CLicenseInfo)m_Server.getLicenseInformation();
		}
	
		catch (Exception ex)
		{  
			RxLogWriter.LOG.catching(ex);
		}
		return null;
   }
   
   /**
    * Returns false both when the server call fails and when the server itself returns false.
    */
   public boolean dropSession(LicenseUser licUser)
   {
	   try
	   {
		  
		   return m_Server.dropSession(licUser);
	   }
	   catch (Exception e)
	   {
		   RxLogWriter.LOG.catching(e);
	   }
	   return false;
   }
   
   /**
    * Failures are logged and give 0 instead of an exception, despite the throws clause; nPort
    * holds only that fallback.
    */
   public int getFreePmBridgePort(int nBasePort, String hostName, int nMaxPort, Set<Integer> notThesePorts) throws Exception
   {
	   int nPort =0;
	   try
	   {
		   
		 return m_Server.getFreePmBridgePort(nBasePort, hostName, nMaxPort, notThesePorts);
	   }
	   catch (Exception e)
	   {
		   RxLogWriter.LOG.catching(e);
	   }
	   return nPort;
   }
   
   public void deletePmBridgePort(int nPmBridgePort) throws Exception
   {
	   m_Server.releasePmBridgePort(nPmBridgePort);
   }
   
   public LinkedList<PmBridgeDynPort> getPortMap() throws Exception
   {
	   try
	   {
		   
		   // The raw cast leaves element types unchecked; on any failure null is returned.
		   return (LinkedList)m_Server.getPortMap();
	   }
	   catch (Exception e)
	   {
		   RxLogWriter.LOG.catching(e);
		   
	   }
	   return null;
   }
   
   /**
    * Exceptions are logged and swallowed, so callers get no sign that clearing failed.
    */
   public void clearPmBridgePortMap() throws Exception
   {
	   try
	   {
		   m_Server.clearPmBridgePortMap();
		   
	   }
	   catch (Exception e)
	   {
		   RxLogWriter.LOG.catching(e);
		   
	   }
   }

}
