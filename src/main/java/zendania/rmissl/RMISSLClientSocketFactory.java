/*
 * Chooses between TLS and plain client sockets for RMI from one static flag shared by every
 * instance and both subclasses. Call setSSLEnabled before getInstance or createSocket: getInstance
 * returns the singleton of whichever subclass the flag names at that moment. An instance of this
 * base class keeps no choice of its own; each createSocket reads the flag again and delegates to
 * the matching singleton. The server factory keeps a separate flag, and both ends must be set the
 * same way for a connection to work.
 */
package zendania.rmissl;

import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;

// Used to decide, if we launch an unsecure connection or secure connection
// when using the RMI.
// The server must be launched with the same method: it only works if both
// are either unencrypted or encrypted.

public class RMISSLClientSocketFactory implements RMIClientSocketFactory, Serializable
{
  
    /**
     * Defaults to true, so TLS is used unless setSSLEnabled(false) runs first.
     */
    protected static boolean m_SSLEnabled = true;
    protected static boolean m_Initialized = false;
   
    protected static boolean m_SSLEnabledSet = false;

    protected RMISSLClientSocketFactory() {

    }
    public static synchronized void setSSLEnabled(boolean enabled) {
        // Flipping an already set value is only logged; the new value still takes effect below.
        if(m_SSLEnabledSet &&
           m_SSLEnabled != enabled) {
             System.out.println("RMIClientSocketFactory::setSSLEnabled - already set! before: "+
             m_SSLEnabled + ", now :"+enabled);
             
        }
         m_SSLEnabled = enabled;
         m_SSLEnabledSet = true;
    }
   
    public static synchronized void setInitialized(boolean val) { m_Initialized = val;}
   
    public static synchronized  RMISSLClientSocketFactory getInstance() {

        if (m_SSLEnabled){
            return RMISSLClientSocketFactoryImpl.getInstance();
        }
        else {
            return RMISSLClientSocketFactoryNoSSLImpl.getInstance();
        }
    }
  
    public Socket createSocket(String host, int port) throws IOException {

        if (m_SSLEnabled) {
            return RMISSLClientSocketFactoryImpl.getInstance().createSocket(host, port);
        } else {
            return RMISSLClientSocketFactoryNoSSLImpl.getInstance().createSocket(host, port);
        }
    }

    /**
     * Two base instances with the same flag get the same hash. For example, both give
     * Class.hashCode plus Boolean.TRUE.hashCode while TLS is on, which matches equals treating
     * them as equal.
     */
    public int hashCode() {
        return getClass().hashCode() + (m_SSLEnabled?Boolean.TRUE.hashCode():Boolean.FALSE.hashCode());
    }

    /**
     * Any two base-class instances are equal, but a base instance never equals either subclass
     * instance, even though it delegates to them.
     */
    public boolean equals(Object obj) {
        
        if (obj == null)
            return false;
        if (obj == this)
            return true;
        if (obj instanceof RMISSLClientSocketFactoryImpl)
            return false;
        if (obj instanceof RMISSLClientSocketFactoryNoSSLImpl)
            return false;
        if (!(obj instanceof RMISSLClientSocketFactory))
            return false;

        return true;
    }

    public boolean canEqual(Object obj) {
        
        if (obj instanceof RMISSLClientSocketFactoryImpl)
            return false;
        if (obj instanceof RMISSLClientSocketFactoryNoSSLImpl)
            return false;
        return obj instanceof RMISSLClientSocketFactory;
    }

    public static final long serialVersionUID = -2165682267946512433L;

    public static synchronized boolean isSSLEnabled() { return m_SSLEnabled;}
    public static synchronized boolean isInitialized() { return m_Initialized;}
    
}
