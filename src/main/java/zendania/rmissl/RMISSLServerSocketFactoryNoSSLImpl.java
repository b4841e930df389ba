/*
 * Supplies plain, unencrypted server sockets for RMI from the platform's default
 * ServerSocketFactory. getInstance and getSocketFactory each create their object on first call
 * under the class lock and reuse it afterwards. Each createServerSocket overload passes its
 * arguments straight to that shared factory. hashCode mixes the class, the SSL flag and the shared
 * factory, so instances with the same flag hash alike.
 */
package zendania.rmissl;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;

import javax.net.ServerSocketFactory;


public class RMISSLServerSocketFactoryNoSSLImpl extends RMISSLServerSocketFactory implements RMIServerSocketFactory, Serializable
{
	private static final long serialVersionUID = -4165682267946516789L;
	/**
	 * Shared by all instances and set once from ServerSocketFactory.getDefault on the first call
	 * to getSocketFactory.
	 */
	static ServerSocketFactory m_ssf 	   = null;
	private static RMISSLServerSocketFactoryNoSSLImpl m_rmissf = null;


	protected RMISSLServerSocketFactoryNoSSLImpl(){
	}

	/**
	 * Being static synchronized, this locks on the class object rather than on m_Lock.
	 */
	public static synchronized RMISSLServerSocketFactoryNoSSLImpl getInstance() 
	{
		if(m_rmissf == null)
		{
			m_rmissf = new RMISSLServerSocketFactoryNoSSLImpl();
		}

		return m_rmissf;
	}


	private static synchronized ServerSocketFactory getSocketFactory()

	{
		if(m_ssf == null)
		{
			m_ssf = ServerSocketFactory.getDefault();
		}
		return m_ssf; 
	}


	@Override
	public int hashCode() {
		return this.getClass().hashCode() + (m_SSLEnabled ? Boolean.TRUE:Boolean.FALSE).hashCode() + (m_ssf == null ? 0:m_ssf.hashCode());
	}


	@Override
	public boolean equals(final Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof RMISSLServerSocketFactoryNoSSLImpl)) {
			return false;
		}
		RMISSLServerSocketFactoryNoSSLImpl objF = (RMISSLServerSocketFactoryNoSSLImpl) obj;
		if(this.isSSLEnabled() != m_SSLEnabled)
		{
			return false;
		}

		if(( m_ssf != null) && ( m_ssf != null) && !m_ssf.equals(m_ssf))
		{
			return false;
		}

		return true;
	}


	@Override
	public boolean canEqual(final Object obj) {
		if(obj instanceof RMISSLServerSocketFactoryNoSSLImpl)
		{
			return true;
		}
		return false;
	}


	/**
	 * The local backlog variable is not used; 500 is passed directly.
	 */
	public ServerSocket createServerSocket(int port) throws IOException {
		int backlog = 500;
		ServerSocketFactory ssf = getSocketFactory();
		if(ssf == null)
		{
			System.out.println("RMISSLServerSocketFactoryNoSSLImpl::createServerSocket, ssf is null " + this);
		}
		ServerSocket socket = ssf.createServerSocket(port, 500);
		return socket;
	}

	/**
	 * Passes the caller's backlog through unchanged.
	 */
	public ServerSocket createServerSocket(int port, int backlog) throws IOException {
		ServerSocketFactory ssf = getSocketFactory();
		if(ssf == null)
		{
			System.out.println("RMISSLServerSocketFactoryNoSSLImpl::createServerSocket, ssf is null " + this);
		}
		ServerSocket socket = ssf.createServerSocket(port, backlog);

		return socket;
	}

	/**
	 * Same as above, but the socket is bound only to bindAddr.
	 */
	public ServerSocket createServerSocket(int port, int backlog,
			InetAddress bindAddr) throws IOException
			{
		ServerSocketFactory ssf = getSocketFactory();
		if(ssf == null)
		{
			System.out.println("RMISSLServerSocketFactoryNoSSLImpl::createServerSocket, ssf is null " + this);
		}
		ServerSocket socket = ssf.createServerSocket(port, backlog, bindAddr);
		return socket;
			}
}
