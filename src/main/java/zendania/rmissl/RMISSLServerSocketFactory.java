/*
 * Server-side counterpart of the client factory. It chooses TLS or plain server sockets for RMI
 * from a static flag. getInstance, createServerSocket and isSSLEnabled read the flag under m_Lock,
 * and setSSLEnabled writes it under the same lock. A base instance delegates each
 * createServerSocket to the singleton of the subclass the flag names at that moment. The flag must
 * match the client side, or connections fail.
 */
package zendania.rmissl;

import java.io.IOException;
import java.io.Serializable;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;

// remote server socket factory, creates ssl/nonssl socket
public class RMISSLServerSocketFactory implements RMIServerSocketFactory, Serializable{
    
  
    /**
     * Defaults to true, so TLS is used unless setSSLEnabled(false) runs first.
     */
    protected static boolean m_SSLEnabled = true;
    protected  static boolean m_Initialized = false;
    protected static boolean m_SSLEnabledSet = false;
     /**
      * Guards the TLS flag. setInitialized and isInitialized lock the class object instead.
      */
     static Object m_Lock = new Object();
    
    protected RMISSLServerSocketFactory() {
    }
    
    public static void   setSSLEnabled(boolean enabled) {
        // This check runs outside the lock, so it only decides whether a flip is logged; the
        // assignment below always happens.
        if(m_SSLEnabledSet &&
           m_SSLEnabled != enabled) {
             System.out.println("RMISSLServerSocketFactory::setSSLEnabled - already set! before: "+
             m_SSLEnabled + ", now :"+enabled);
        }
        synchronized(m_Lock) {
            m_SSLEnabled = enabled;
            m_SSLEnabledSet = true;
        }
 
    }
    
    public static  synchronized void   setInitialized(boolean val) { 
        m_Initialized = val;
    }
    
    public static RMISSLServerSocketFactory  getInstance() { 
        
        synchronized(m_Lock) {
            if (m_SSLEnabled){
                return RMISSLServerSocketFactoryImpl.getInstance();
            }

            else {
                return RMISSLServerSocketFactoryNoSSLImpl.getInstance();
            }
        }
    }
    
    /**
     * Reads the flag again on each call, so a base instance created before setSSLEnabled still
     * follows the current setting.
     */
    public  ServerSocket createServerSocket(int port) throws IOException {
         
         synchronized(m_Lock) {
             if(m_SSLEnabled) {
                return RMISSLServerSocketFactoryImpl.getInstance().createServerSocket(port);
             } else {
                return RMISSLServerSocketFactoryNoSSLImpl.getInstance().createServerSocket(port);
             }
        }
    }
    
     /**
      * Equal base instances share their class and the current flag, so they hash alike.
      */
     public int hashCode() {
        int hashcode = getClass().hashCode() + (m_SSLEnabled?Boolean.TRUE.hashCode():Boolean.FALSE.hashCode());
        return hashcode;
      
    }

    /**
     * Any two base-class instances are equal, but a base instance never equals either subclass
     * instance it delegates to.
     */
    public boolean equals(Object obj) {
        
        if (obj == null)
            return false;
        if (obj == this)
            return true;
        if (obj instanceof RMISSLServerSocketFactoryImpl)
            return false;
        if (obj instanceof RMISSLServerSocketFactoryNoSSLImpl)
            return false;
        if (!(obj instanceof RMISSLServerSocketFactory))
            return false;
        return true;
    }
    
    public boolean canEqual(Object obj) {  
        if (obj instanceof RMISSLServerSocketFactoryImpl)
            return false;
        if (obj instanceof RMISSLServerSocketFactoryNoSSLImpl)
            return false;
        return obj instanceof RMISSLServerSocketFactory;
    }
    
    public  static boolean isSSLEnabled() { 
        synchronized(m_Lock) {
            return m_SSLEnabled;
        }
    }
    
    public  static synchronized boolean isInitialized() { return m_Initialized;}
    //Don't change serialversion
    public static final long serialVersionUID = -5165682267946513789L;
    

}
