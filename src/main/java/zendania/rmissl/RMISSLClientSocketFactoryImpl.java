/*
 * Builds the TLS client socket factory for RMI. The keystore comes either from bytes given to
 * setData (PKCS12 data plus its password) or from a bundled resource decoded through
 * Obfustream.Dec with a fixed password. One shared instance comes from getInstance. The SSLContext
 * and SSLSocketFactory are static: createSocketFactory builds them lazily on the first
 * createSocket, or again each time setData runs. The outcome is written to m_SSLStatus, where
 * isOfficialKeysInUse reads it. Call setData before the first connection if sockets must use the
 * supplied keys.
 */
package zendania.rmissl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class RMISSLClientSocketFactoryImpl extends RMISSLClientSocketFactory {

    /**
     * Copies both arrays, switches to the supplied keystore, rebuilds the shared factory, then
     * checks both hashes and only logs the result. Null or empty input is logged first. A null
     * array then throws inside the try at Arrays.copyOf and reaches the catch, so m_useData and
     * the current factory stay as they were.
     */
    public synchronized void setData(byte[] data1, byte[] data2 ) {
        if(data1 == null || data2 == null || data1.length < 1 || data2.length <1) {
            System.out.println("RMISSLClientSocketFactoryImpl::setData corrupted data: "+
                    (data1 != null? String.valueOf(data1.length):"null")+","+
                    (data2 != null? String.valueOf(data2.length):"null"));
        }
        try {
            this.m_data1 =  Arrays.copyOf(data1, data1.length);
            this.m_data2 =  Arrays.copyOf(data2, data2.length);
            // Must be set before createSocketFactory, because both getKeyStore and the
            // key-password branch read it.
            this.m_useData = true;
            createSocketFactory();
            String h1 = Obfustream.calcHash(m_data1);
            String h2 = Obfustream.calcHash(m_data2);
            
            if(CHashData.hashpfile1.compareTo(h1) != 0) {
                System.out.println("RMISSLClientSocketFactoryImpl::setData  SSL: hash doesn't match cc1 data");
                System.out.println("cc1: "+h1 + " expected: "+ CHashData.hashpfile1);
            }
            if(CHashData.hashpfile2.compareTo(h2) != 0) {
                System.out.println("RMISSLClientSocketFactoryImpl::setData  SSL: hash doesn't match cc2 data");
                System.out.println("cc2: "+h2 + " expected: "+ CHashData.hashpfile2);
            }
        }catch(Exception e){
            System.out.println("RMISSLClientSocketFactoryImpl::setData failed, data: "+
                    (data1 != null? String.valueOf(data1.length):"null")+","+
                    (data2 != null? String.valueOf(data2.length):"null"));
        }
    }
    
    protected RMISSLClientSocketFactoryImpl() { 
    }
    
    public static synchronized RMISSLClientSocketFactoryImpl getInstance() {
        if (m_rmissf == null) {
            m_rmissf = new RMISSLClientSocketFactoryImpl();
        }
        return m_rmissf;
    } 
    /**
     * Builds the factory on first use. If building fails, m_ssf stays null and every later call
     * tries again.
     */
    private static synchronized SSLSocketFactory getSSLSocketFactory() {
        if (m_ssf == null) {
            getInstance().createSocketFactory();
        }
        return m_ssf;
    }

    /**
     * Combines the shared static factory, context and protocol list, so all instances hash alike
     * at a given moment, and the hash changes when setData rebuilds the factory.
     */
    public int hashCode() {
        return getClass().hashCode() + 
                (m_ssf == null ? 0 : m_ssf.hashCode()) +
                (ctx == null ? 0 : ctx.hashCode()) +
                (m_TLS == null ? 0 : m_TLS.hashCode());
    }

    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof RMISSLClientSocketFactoryImpl)) {
            return false;
        }
        RMISSLClientSocketFactoryImpl objF = (RMISSLClientSocketFactoryImpl) obj;

        if (m_ssf != null && !m_ssf.equals(m_ssf)) {
            return false;
        }
        if (m_rmissf != null && !m_rmissf.equals(m_rmissf)) {
            return false;
        }
        if (ctx != null && !ctx.equals(ctx)) {
            return false;
        }
        return true;
    }

    public boolean canEqual(Object obj) {
        if (obj instanceof RMISSLClientSocketFactoryImpl) {
            return true;
        }
        return false;
    }

    /**
     * One keystore serves as both trust store and key store, so peers are trusted only if their
     * certificates are in it. Any failure sets key status 1 and leaves m_ssf and ctx holding
     * whatever they held before.
     */
    private void createSocketFactory() {
        
        try {
            KeyStore ks = getKeyStore();
            if (ks == null) {
                throw new IOException("keystore not loaded");
            }

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(getAlgorithm());
            tmf.init(ks);

            KeyManagerFactory kmf = KeyManagerFactory.getInstance(getAlgorithm());
            if(m_useData ) {
                // Status 2 marks supplied keys and 1 the bundled default; isOfficialKeysInUse
                // checks for 2.
                m_SSLStatus.setSSLEnabled(true);
                m_SSLStatus.setSSLStatus(2);
                // The key password is the text of the second array, decoded with the platform
                // default charset, the same way getKeyStore decodes it.
                kmf.init(ks, new String(m_data2).toCharArray());
                System.out.println("Client SSL socket factory using specified key");
                m_SSLStatus.setSSLKeyStatus(2);
            }
            else {
                m_SSLStatus.setSSLEnabled(true);
                m_SSLStatus.setSSLStatus(1);
                kmf.init(ks, new String("test12").toCharArray());
                System.out.println("Client SSL socket factory using default key");
                 m_SSLStatus.setSSLKeyStatus(2);
            }

            ctx = SSLContext.getInstance(getProtocol());
            ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

            m_ssf = ctx.getSocketFactory();
        }
        catch (Exception e) {
            m_SSLStatus.setSSLKeyStatus(1);
           
            if(m_useData) {
               System.out.println("SSL: RMISSLClientSocketFactoryImpl failed to open official keys");
             }
            else {
                System.out
                        .println("SSL: RMISSLClientSocketFactoryImpl failed to open default keys");
            }

            System.out.println("TrustManagerFactory / KeyManagerFactory exception: " + e);
        }
    }

    /**
     * Returns null on any failure, which makes createSocketFactory throw and record the failed key
     * status.
     */
    KeyStore getKeyStore() {
       
        KeyStore ks = null;
        try {
            if(m_useData) {
               
                ks = KeyStore.getInstance("PKCS12");
                InputStream is = new ByteArrayInputStream(m_data1);
                ks.load(is, new String(m_data2).toCharArray());
            }
            else {
                // bundled default keystore is stored obfuscated
                ClassLoader cl = RMISSLClientSocketFactoryImpl.class.getClassLoader();
                InputStream is = cl.getResourceAsStream("zendania/rmissl/rx_keys.ks");
                ks = KeyStore.getInstance("JKS");
                is = new Obfustream.Dec(is);
                ks.load(is, new String("test12").toCharArray());
                System.out.println("Client socket factory using default key");
            }
        }
        catch (Exception e) {
            ks = null;
            if(m_useData) {
               System.out.println("SSL: RMISSLClientSocketFactoryImpl::getKeyStore failed to load official keys");
               
                // Recomputes the hashes to log whether the supplied bytes themselves differ from
                // the expected values. This separates altered input from a load that failed for
                // another reason.
                String h1 = Obfustream.calcHash(m_data1);
                String h2 = Obfustream.calcHash(m_data2);
            
                if(CHashData.hashpfile1.compareTo(h1) != 0) {
                    System.out.println("RMISSLClientSocketFactoryImpl::getKeyStore  SSL: hash doesn't match cc1 data");
                    System.out.println("cs1: "+h1 + " expected: "+ CHashData.hashpfile1);
                }
                else {
                     System.out.println("RMISSLClientSocketFactoryImpl::getKeyStore  SSL: hash cs1 hash is ok");

                }
                if(CHashData.hashpfile2.compareTo(h2) != 0) {
                    System.out.println("RMISSLClientSocketFactoryImpl::getKeyStore  SSL: hash doesn't match cs2 data");
                    System.out.println("ccs: "+h2 + " expected: "+ CHashData.hashpfile2);
                }
                 else {
                    System.out.println("RMISSLClientSocketFactoryImpl::getKeyStore  SSL: hash cs2 hash is ok");
                }

            } 
            else {
                System.out
                        .println("SSL: RMISSLClientSocketFactoryImpl failed to load default keys");
            }
            System.out.println("getKeyStore exception: " + e);
        }
        return ks;
    }

    /**
     * SunX509 is the key and trust manager algorithm of the JDK's built-in JSSE provider.
     */
    static String getAlgorithm() {
        return "SunX509";
    }

    static String getProtocol() {
        return "TLSv1.2";
    }

    public Socket createSocket(String host, int port) throws IOException {
        
        // Uses the shared static factory, so every instance connects with the keys from the latest
        // successful build.
        SSLSocketFactory ssf = getSSLSocketFactory();

        if (ssf == null) {
            System.out.println("RMISSLClientSocketFactoryImpl::createServerSocket, ssf is null  "+this);
            throw new IOException("SSL socket factory not available");
        }
        
        SSLSocket socket = (SSLSocket) ssf.createSocket(host, port);
        // Client mode makes this end start the TLS handshake.
        socket.setUseClientMode(true);
        // Limits the handshake to the protocol names in m_TLS.
        socket.setEnabledProtocols(m_TLS);
        return socket;
    }

    public boolean isOfficialKeysInUse() {
        return m_SSLStatus.getSSLStatus() == 2;
    }
    public RMISSLStatus getSSLStatus() { return m_SSLStatus; } 
   
   
    /**
     * Protocols offered on each client socket, even though the context itself is created for
     * TLSv1.2.
     */
    static private final String[] m_TLS =  new String[]{"TLSv1.2", "TLSv1.1"};
    static private SSLSocketFactory m_ssf;
    static private SSLContext ctx;
    private byte[] m_data1;
    private byte[] m_data2;
    private boolean m_useData = false;
    static private final boolean DEBUG = false;
    static private RMISSLClientSocketFactoryImpl m_rmissf;
    /**
     * Belongs to the instance, but getInstance hands out one shared object, so in practice one
     * status is kept.
     */
    RMISSLStatus m_SSLStatus = new RMISSLStatus();
   
    public static final long serialVersionUID = -2165682267946512433L;
}
