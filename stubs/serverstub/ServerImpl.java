// Stands in for the outside server host's RMI server object: opens client
// sessions over one shared store of records (Store) and images (the viewer's ViewerData), keeps
// the PMBridge port map, passes notifications to the subscribed clients (through the code's
// ServerNotificationManager); holds no licence.
package serverstub;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Set;

import ralradex.tools.RxLogWriter;
import ralradex.types.PmBridgeDynPort;

import solmetra.types.LicenseUser;

import telravex.model.ViewerData;

import zendania.iserver.IRemoteLicense;
import zendania.iserver.IRomexisServer;
import zendania.iserver.IRomexisSession;
import zendania.iserver.ServerNotificationManager;

/**
 * The server object bound in the registry. Every object it exports listens on 127.0.0.1 only.
 */
public class ServerImpl implements IRomexisServer {

	/** Server sockets on the loopback address only. */
	static class LoopbackSocketFactory implements RMIServerSocketFactory, Serializable {
		private static final long serialVersionUID = 1L;

		@Override
		public ServerSocket createServerSocket(int port) throws IOException {
			return new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof LoopbackSocketFactory;
		}

		@Override
		public int hashCode() {
			return LoopbackSocketFactory.class.hashCode();
		}
	}

	static final LoopbackSocketFactory SOCKETS = new LoopbackSocketFactory();

	private final File m_DataFolder;
	private final Store m_Store;
	private final ViewerData m_ViewerData = new ViewerData();
	/** The image files as imported, by image ID (the images' pixels are ViewerData's). */
	private final HashMap<Integer, byte[]> m_OrigImageData = new HashMap<>();
	private final IRemoteLicense m_License;
	private final HashMap<Integer, SessionImpl> m_Sessions = new HashMap<>();
	private final LinkedHashMap<Integer, String> m_PmBridgePorts = new LinkedHashMap<>();
	private final ServerNotificationManager m_Notifications = new ServerNotificationManager();
	private int m_NextSessionID;

	public ServerImpl(File dataFolder) throws RemoteException {
		m_DataFolder = dataFolder;
		m_Store = new Store(dataFolder);
		m_License = (IRemoteLicense) export(new RefusingLicense());
	}

	Remote export(Remote object) throws RemoteException {
		UnicastRemoteObject.exportObject(object, 0, null, SOCKETS);
		return object;
	}

	File getDataFolder() {
		return m_DataFolder;
	}

	Store getStore() {
		return m_Store;
	}

	ViewerData getViewerData() {
		return m_ViewerData;
	}

	HashMap<Integer, byte[]> getOrigImageData() {
		return m_OrigImageData;
	}

	IRemoteLicense getLicense() {
		return m_License;
	}

	synchronized int getSessionCount() {
		return m_Sessions.size();
	}

	/** A new session for the client host; the caller connects it (connectDB). */
	@Override
	public synchronized IRomexisSession getSession(String hostAddress) throws RemoteException {
		SessionImpl session = new SessionImpl(this, ++m_NextSessionID);
		export(session);
		m_Sessions.put(session.getSessionID(), session);
		RxLogWriter.LOG.info("Session " + session.getSessionID() + " for " + hostAddress);
		return session;
	}

	/** The session ID, or a LicenseUser naming it. */
	@Override
	public synchronized boolean dropSession(Object sessionID) {
		int id = sessionID instanceof LicenseUser ? ((LicenseUser) sessionID).getSessionID() : (Integer) sessionID;
		SessionImpl session = m_Sessions.remove(id);
		if (session == null)
			return false;
		m_Notifications.unsubscribe(session);
		session.drop();
		try {
			UnicastRemoteObject.unexportObject(session, true);
		} catch (Exception e) {
			RxLogWriter.LOG.debug("unexport " + e);
		}
		return true;
	}

	/** No licence is installed. */
	@Override
	public Object getLicenseInformation() {
		return null;
	}

	@Override
	public void reloadLicense() {
	}

	/** The first port in the range that is neither in use nor to be avoided, now given to the host. */
	@Override
	public synchronized int getFreePmBridgePort(int portFrom, String clientHost, int portTo, Set<Integer> portsToAvoid) throws Exception {
		for (int port = portFrom; port <= portTo; port++) {
			if (!m_PmBridgePorts.containsKey(port) && (portsToAvoid == null || !portsToAvoid.contains(port))) {
				m_PmBridgePorts.put(port, clientHost);
				return port;
			}
		}
		throw new Exception("No free PMBridge port in " + portFrom + ".." + portTo);
	}

	@Override
	public synchronized Object getPortMap() {
		LinkedList<PmBridgeDynPort> list = new LinkedList<>();
		for (Integer port : m_PmBridgePorts.keySet()) {
			list.add(new PmBridgeDynPort(port, m_PmBridgePorts.get(port)));
		}
		return list;
	}

	@Override
	public synchronized void releasePmBridgePort(int portNo) {
		m_PmBridgePorts.remove(portNo);
	}

	@Override
	public synchronized void clearPmBridgePortMap() {
		m_PmBridgePorts.clear();
	}

	/** The code's own notification manager delivers the events to the sessions' listeners. */
	ServerNotificationManager getNotifications() {
		return m_Notifications;
	}
}
