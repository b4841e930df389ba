// Stands in for the outside server host: starts an RMI registry on 127.0.0.1 with the server name
// bound to the server stand-in (ServerImpl), its data under a data folder.
package serverstub;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

import ralradex.tools.RxLogWriter;

import zendania.iserver.IRomexisServer;
import zendania.rmissl.RMISSLClientSocketFactory;
import zendania.rmissl.RMISSLServerSocketFactory;

/**
 * Arguments: [port (default 1099)] [data folder (default target/serverstub-data)]. SSL of the RMI link
 * stays off through the code's own switches.
 */
public class ServerMain {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : IRomexisServer.DEFAULT_RMI_PORT;
		File data = new File(args.length > 1 ? args[1] : "target/serverstub-data");
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		RMISSLServerSocketFactory.setSSLEnabled(false);
		RMISSLClientSocketFactory.setSSLEnabled(false);
		ServerImpl server = new ServerImpl(data);
		Registry registry = LocateRegistry.createRegistry(port, null, ServerImpl.SOCKETS);
		registry.rebind(IRomexisServer.RX_SERVER_NAME, server.export(server));
		RxLogWriter.LOG.info("Server stand-in on 127.0.0.1:" + port + ", data in " + data.getAbsolutePath());
		System.out.println("Server stand-in ready on 127.0.0.1:" + port + " (data: " + data.getAbsolutePath() + ")");
	}
}
