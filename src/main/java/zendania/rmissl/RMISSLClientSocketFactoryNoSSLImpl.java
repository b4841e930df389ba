/*
 * Creates plain, unencrypted TCP client sockets for RMI through the JVM's default SocketFactory.
 * The base factory delegates here when TLS is off. getInstance lazily creates one shared instance,
 * and the constructor fills the static m_ssf so the first createSocket finds it ready.
 * getSSLSocketFactory recreates it if it is ever null.
 */
package zendania.rmissl;

import java.io.IOException;
import java.net.Socket;

import javax.net.SocketFactory;

public class RMISSLClientSocketFactoryNoSSLImpl extends RMISSLClientSocketFactory {

    protected RMISSLClientSocketFactoryNoSSLImpl() {
        m_ssf = SocketFactory.getDefault();
    }

   
    public static synchronized RMISSLClientSocketFactoryNoSSLImpl getInstance() {

        if (m_rmiNoSslSsf == null) {
            // Constructing the instance also sets the static factory as a side effect.
            m_rmiNoSslSsf = new RMISSLClientSocketFactoryNoSSLImpl();
        }
        return m_rmiNoSslSsf;
    }

    private static synchronized SocketFactory getSSLSocketFactory() {
        if (m_ssf == null) {
            m_ssf = SocketFactory.getDefault();
        }
        return m_ssf;
    }

    public int hashCode() {
        // Adds the base class's static TLS flag, so the hash changes if setSSLEnabled flips it.
        return getClass().hashCode()+
                (m_SSLEnabled? Boolean.TRUE.hashCode() :  Boolean.FALSE.hashCode()) +
                (m_ssf == null ? 0 : m_ssf.hashCode());
    }

    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        // Only other instances of this class can be equal.
        if (!(obj instanceof RMISSLClientSocketFactoryNoSSLImpl))
            return false;
        if (obj == this)
            return true;

        RMISSLClientSocketFactoryNoSSLImpl objF = (RMISSLClientSocketFactoryNoSSLImpl) obj;
       
        if(isSSLEnabled() != m_SSLEnabled) {
            return false;
        }

        if (m_ssf != null && m_ssf != null && !m_ssf.equals(m_ssf)) {
            return false;
        }
        
        return true;
    }

    public boolean canEqual(Object obj) {

        if (obj instanceof RMISSLClientSocketFactoryNoSSLImpl)
            return true;
        return false;
    }

    /**
     * Synchronized on the instance, so calls through the shared singleton open sockets one at a
     * time.
     */
    public synchronized Socket createSocket(String host, int port) throws IOException {

        SocketFactory ssf = getSSLSocketFactory();

        if (ssf == null) {
            System.out.println("RMISSLClientSocketFactoryNoSSLImpl::createServerSocket, ssf is null " + this);
        }
        Socket socket = ssf.createSocket(host, port);
        return socket;
    }

    private static SocketFactory m_ssf;
    private static RMISSLClientSocketFactoryNoSSLImpl m_rmiNoSslSsf;

   
    public static final long serialVersionUID = -2165682267946512433L;
}
