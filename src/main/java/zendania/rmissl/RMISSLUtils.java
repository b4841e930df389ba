/*
 * Installs a JVM-wide RMI socket factory that sends client sockets to RMISSLClientSocketFactory
 * and server sockets to RMISSLServerSocketFactory, each fetched once through getInstance when the
 * anonymous factory is created.
 */
package zendania.rmissl;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

public class RMISSLUtils
{
	public static void initializeRMISocketFactory()
	{
		try{
			// RMISocketFactory.setSocketFactory throws IOException if a factory is already set;
			// that exception is swallowed here, so the first factory installed stays in place.
			RMISocketFactory.setSocketFactory(new RMISocketFactory() {
				   final RMISSLServerSocketFactory rmi_ssf =
			               RMISSLServerSocketFactory.getInstance();
			        final RMISSLClientSocketFactory rmi_clientsf =
			               RMISSLClientSocketFactory.getInstance();
			        @Override
					public Socket createSocket(String host, int port) throws IOException {
			           return rmi_clientsf.createSocket(host, port);
			        }

			        @Override
					public ServerSocket createServerSocket(int port) throws IOException {
			            return rmi_ssf.createServerSocket(port);
			        }
			    });
		}catch(java.io.IOException e)
		{
			
		}
	}
}
