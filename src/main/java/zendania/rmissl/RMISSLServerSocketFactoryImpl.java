/*
 * Builds a TLS server socket factory for RMI from a key store and hands out server sockets that
 * require client certificates. getKeyStore loads either a PKCS12 store from bytes given to setData
 * or a bundled JKS resource. createSocketFactory uses that one store for both the trust and key
 * managers, builds a TLSv1.2 SSLContext and caches its server factory in static fields.
 * getSSLSocketFactory builds that factory on first use, and every createServerSocket overload
 * limits its socket to the protocols in m_TLS. setData rebuilds the shared context, and
 * m_SSLStatus records which key source was used and whether loading worked.
 */
package zendania.rmissl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;


public class RMISSLServerSocketFactoryImpl extends RMISSLServerSocketFactory 
{
	public final static long serialVersionUID = -3165682267946517854L;
	/**
	 * Protocols enabled on each socket this class returns; the context itself is requested as
	 * TLSv1.2 through getProtocol.
	 */
	private static final String m_TLS[] = { "TLSv1.2", "TLSv1.1" };
	/**
	 * Static, so the factory built through any instance is shared by all of them; it stays null
	 * until a build succeeds and keeps its previous value if a later rebuild throws.
	 */
	private static SSLServerSocketFactory m_ssf = null;
	/**
	 * Context behind m_ssf; createReverseSocketWithoutClientCert reads it directly, so a factory
	 * must have been built before that call.
	 */
	private static SSLContext ctx = null;
	/**
	 * Key store bytes and the bytes of its password, set by setData; m_useData switches
	 * getKeyStore and createSocketFactory from the bundled store to these.
	 */
	private byte[] m_data1 = null;
	private byte[] m_data2 = null;
	private boolean m_useData = false;
	private static final boolean DEBUG = false;
	
	private static RMISSLServerSocketFactoryImpl m_rmissf = null;

	/**
	 * Each instance has its own status, but getSSLSocketFactory builds through getInstance, so
	 * only the singleton's copy is updated on that path.
	 */
	RMISSLStatus m_SSLStatus = new RMISSLStatus();


	protected RMISSLServerSocketFactoryImpl() 
	{
	}

	/**
	 * The singleton is created lazily under m_Lock, so concurrent first calls still produce a
	 * single instance.
	 */
	public static RMISSLServerSocketFactoryImpl getInstance() 
	{
		synchronized (m_Lock) 
		{
			if (m_rmissf == null) 
			{
				m_rmissf = new RMISSLServerSocketFactoryImpl();
			}
			return m_rmissf;
		}
	}

	/**
	 * A failed build leaves m_ssf null, so the next call tries again; callers must handle a null
	 * return.
	 */
	private static SSLServerSocketFactory getSSLSocketFactory() {
		synchronized (m_Lock) 
		{
			if (m_ssf == null) 
			{
				getInstance().createSocketFactory();
			}
			return m_ssf;
		}
	}

	/**
	 * Sums the class, the SSL flag and the static factory, context and protocol array, so
	 * instances with the same flag hash alike, and the value changes when setData rebuilds the
	 * context.
	 */
	public int hashCode() 
	{
		return this.getClass().hashCode() + 
				(m_SSLEnabled ? Boolean.TRUE : Boolean.FALSE).hashCode() +
				(m_ssf == null ? 0 : ((Object) m_ssf).hashCode()) +
				(ctx == null ? 0 : ((Object) ctx).hashCode()) +
				(m_TLS == null ? 0 : ((Object) m_TLS).hashCode());
	}

	public final boolean equals(Object obj) {
		if (obj == null) {
			return false;
		} else if (obj == this) {
			return true;
		} else if (obj instanceof RMISSLServerSocketFactoryImpl) {
			RMISSLServerSocketFactoryImpl objF = (RMISSLServerSocketFactoryImpl) obj;
			if (this.isSSLEnabled() != m_SSLEnabled) {
				return false;
			} else if ((m_ssf != null) && (!m_ssf.equals(m_ssf))) {
				return false;
			} else if ((m_rmissf != null) && (!m_rmissf.equals(m_rmissf))) {
				return false;
			} else if ((ctx != null) && (!ctx.equals(ctx))) {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * True for this class and any subclass.
	 */
	public boolean canEqual(Object obj) {
		if (obj instanceof RMISSLServerSocketFactoryImpl) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns false and sets the key status to failed if any step throws; m_ssf is assigned only
	 * in the last step, so a failure never replaces it.
	 */
	private boolean createSocketFactory() 
	{
		boolean bok = true;
		synchronized (m_Lock) 
		{
			try {

				// One store supplies both the certificates trusted for client authentication and
				// the server's own key.
				KeyStore ks = this.getKeyStore();

				TrustManagerFactory tmf = TrustManagerFactory.getInstance(getAlgorithm());
				tmf.init(ks);

				KeyManagerFactory kmf = KeyManagerFactory.getInstance(getAlgorithm());

				// Each branch uses the same password as the matching branch of getKeyStore; SSL is
				// marked enabled here, so a failure after this point leaves enabled true with the
				// key status failed.
				if(m_useData)
				{
					m_SSLStatus.setSSLEnabled(true);
					m_SSLStatus.setSSLStatus(RMISSLStatus.SSL_STATUS_USE_OFFICIAL_KEYS);
					kmf.init(ks, new String(m_data2).toCharArray());
					System.out.println("Server SSL socket factory using specified key");
					m_SSLStatus.setSSLKeyStatus(RMISSLStatus.SSL_KEY_STATUS_LOAD_OK);
				}
				else
				{
					m_SSLStatus.setSSLEnabled(true);
					m_SSLStatus.setSSLStatus(RMISSLStatus.SSL_STATUS_USE_DEFAULT_KEYS);
					kmf.init(ks, new String("test12").toCharArray());
					System.out.println("Server SSL socket factory using default key");
					m_SSLStatus.setSSLKeyStatus(RMISSLStatus.SSL_KEY_STATUS_LOAD_OK);
				}

				ctx = SSLContext.getInstance(getProtocol());
				ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

				m_ssf = ctx.getServerSocketFactory();
			} catch (Exception e) {
				bok = false;
				m_SSLStatus.setSSLKeyStatus(RMISSLStatus.SSL_KEY_STATUS_LOAD_FAILED);
				if(m_useData)
				{
					System.out.println("SSL: RMISSLServerSocketFactoryImpl failed to open official keys ");	
				}
				else
				{
					System.out.println("SSL: RMISSLServerSocketFactoryImpl failed to open default keys");
				}
				System.out.println("TrustManagerFactory / KeyManagerFactory exception: " + e);
				e.printStackTrace();
			}
		}

		return bok;
	}

	/**
	 * Logs and returns null instead of throwing when loading fails. When supplied data fails, it
	 * also logs whether the hash of each array matches a fixed expected hash.
	 */
	KeyStore getKeyStore()
	{
		synchronized(m_Lock){
			KeyStore ks = null;
			try {
				if(m_useData)
				{
					// m_data1 holds the PKCS12 keystore, m_data2 its password
					InputStream is = new ByteArrayInputStream(m_data1);
					ks = java.security.KeyStore.getInstance("PKCS12");
					ks.load(is, new String(m_data2).toCharArray());
				}
				else
				{
					// the bundled default keystore is stored obfuscated
					ClassLoader cl = RMISSLServerSocketFactoryImpl.class.getClassLoader();
					InputStream is = cl.getResourceAsStream("zendania/rmissl/rx_keys.ks");
					is = new Obfustream.Dec(is);
					ks = java.security.KeyStore.getInstance("JKS");
					ks.load(is, new String("test12").toCharArray());
				}
			}catch(Exception e) {
				if(m_useData)
				{
					System.out.println("SSL: RMISSLServerSocketFactoryImpl failed to load official keys");

					String h1 = Obfustream.calcHash(m_data1);
					String h2 = Obfustream.calcHash(m_data2);
					if("ae5c57b1e20b866d6ccb74477d8dab56b56e6492".compareTo(h1) != 0)
					{
						System.out.println("RMISSLServerSocketFactoryImp::getKeyStore  SSL: hash doesn't match cc1 data");
						System.out.println("cs1: " + h1 + " expected: " + "ae5c57b1e20b866d6ccb74477d8dab56b56e6492");
					}
					else
					{
						System.out.println("RMISSLServerSocketFactoryImp::getKeyStore  SSL: hash cs1 hash is ok");
					}
					if("8c2f0c55c6147d47a74d0d84d38f3c5ad757bf8c".compareTo(h2) != 0)
					{
						System.out.println("RMISSLServerSocketFactoryImp::getKeyStore  SSL: hash doesn't match cs2 data");
						System.out.println("ccs: " + h2 + " expected: " + "8c2f0c55c6147d47a74d0d84d38f3c5ad757bf8c");
					}
					else
					{
						System.out.println("RMISSLServerSocketFactoryImp::getKeyStore  SSL: hash cs2 hash is ok");
					}
				}
				else
				{
					System.out.println("SSL: RMISSLServerSocketFactoryImpl failed to load default keys");	
				}
				System.out.println("getKeyStore exception: " + e);
			}
			return ks;
		}
	}

	static String getAlgorithm() 
	{
		return "SunX509";
	}

	static String getProtocol() 
	{
		return "TLSv1.2";	
	}

	/**
	 * Falls back to an empty array when the factory cannot be built, rather than throwing.
	 */
	public String[] getDefaultCipherSuites() 
	{
		SSLServerSocketFactory ssf = getSSLSocketFactory();
		if (ssf != null) {
			return ssf.getDefaultCipherSuites();
		}
		return new String[0];
	}

	public String[] getSupportedCipherSuites() 
	{
		SSLServerSocketFactory ssf = getSSLSocketFactory();
		if (ssf != null) {
			return ssf.getSupportedCipherSuites();
		}
		return new String[0];
	}


	/**
	 * Wraps an already connected socket in TLS as the server side, without asking for a client
	 * certificate. Any exception, including one from a context that has not been built yet, is
	 * printed and null is returned.
	 */
	public Socket createReverseSocketWithoutClientCert(Socket s, String host,
			int port, boolean autoClose) throws IOException
			{
		SSLSocket socket = null;
		try{
			SSLSocketFactory sf = ctx.getSocketFactory();

			socket = (SSLSocket) sf.createSocket(s, host, port , autoClose);
			socket.setEnabledProtocols(m_TLS);
			socket.setUseClientMode(false);
			socket.setNeedClientAuth(false);
		} catch (Exception e) {
			System.out.println(e.toString());
		}
		return socket;
	}

	/**
	 * Uses a fixed backlog of 500 and demands client certificates; throws IOException when the
	 * factory cannot be built.
	 */
	public ServerSocket createServerSocket(int port) throws IOException 
	{
		SSLServerSocketFactory ssf = getSSLSocketFactory();
		if(ssf == null)
		{
			System.out.println("RMISSLServerSocketFactoryImp::createServerSocket, ssf is null " + this);
			throw new IOException("SSL socket factory not available");
		}
		int backlog = 500;
		SSLServerSocket socket = 
				(SSLServerSocket) ssf.createServerSocket(port, backlog);

		socket.setNeedClientAuth(true);
		socket.setEnabledProtocols(m_TLS);


		return socket;
	}

	/**
	 * Same steps as the one-argument form, but with the caller's backlog.
	 */
	public ServerSocket createServerSocket(int port, int backlog) 
			throws IOException 
			{
		SSLServerSocketFactory ssf = getSSLSocketFactory();
		if(ssf == null)
		{
			System.out.println("RMISSLServerSocketFactoryImp::createServerSocket, ssf is null " + this);
			throw new IOException("SSL socket factory not available");
		}
		SSLServerSocket socket =
				(SSLServerSocket) ssf.createServerSocket(port, backlog);
		socket.setNeedClientAuth(true);
		socket.setEnabledProtocols(m_TLS);

		return socket;
			}

	/**
	 * Same steps again, but the socket listens only on bindAddr.
	 */
	public ServerSocket createServerSocket(int port, int backlog, 
			InetAddress bindAddr) throws IOException 
			{
		SSLServerSocketFactory ssf = getSSLSocketFactory();
		if(ssf == null)
		{
			System.out.println("RMISSLServerSocketFactoryImp::createServerSocket, ssf is null " + this);
			throw new IOException("SSL socket factory not available");
		}
		SSLServerSocket socket = 
				(SSLServerSocket) ssf.createServerSocket(port, backlog, bindAddr);
		socket.setNeedClientAuth(true);
		socket.setEnabledProtocols(m_TLS);
		return socket;
			}

	/**
	 * Copies both arrays, switches to the supplied keys and rebuilds the shared factory. Null
	 * input is logged, and the copy then throws into the catch, leaving the previous keys and mode
	 * in place. Empty arrays are only logged, then still replace the keys and trigger a rebuild.
	 */
	public void setData(byte[] data1, byte[] data2)
	{
		synchronized(m_Lock)
		{
			if((data1 == null) || (data2 == null) || (data1.length < 1) || (data2.length < 1)){
				System.out.println("RMISSLServerSocketFactoryImp::setData corrupted data: " + (data1 != null ? data1.length : "null") + "," + (data2 != null ? data2.length : "null"));
			}
			try{
				m_data1 = Arrays.copyOf(data1,data1.length);
				m_data2 = Arrays.copyOf(data2,data2.length);
				m_useData = true;
				// The outcome of the rebuild shows up in m_SSLStatus; the hash checks below only
				// log and never block the new keys.
				createSocketFactory();

				String h1 = Obfustream.calcHash(m_data1);
				String h2 = Obfustream.calcHash(m_data2);
				if("ae5c57b1e20b866d6ccb74477d8dab56b56e6492".compareTo(h1) != 0)
				{
					System.out.println("RMISSLServerSocketFactoryImp::setData  SSL: hash doesn't match cc1 data");
					System.out.println("cs1: " + h1 + " expected: " + "ae5c57b1e20b866d6ccb74477d8dab56b56e6492");
				}
				if("8c2f0c55c6147d47a74d0d84d38f3c5ad757bf8c".compareTo(h2) != 0)
				{
					System.out.println("RMISSLServerSocketFactoryImp::setData  SSL: hash doesn't match cs2 data");
					System.out.println("ccs: " + h2 + " expected: " + "8c2f0c55c6147d47a74d0d84d38f3c5ad757bf8c");
				}
			}catch(Exception e){
				System.out.println("RMISSLServerSocketFactoryImp::setData failed, data: " + (data1 != null ? data1.length : "null") + "," + (data2 != null ? data2.length : "null"));
			}
		}
	}

	/**
	 * Returns the live object, so callers see later updates.
	 */
	public RMISSLStatus getSSLStatus()
	{
		return m_SSLStatus;
	}
	
}
