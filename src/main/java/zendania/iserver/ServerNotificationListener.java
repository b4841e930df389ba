package zendania.iserver;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * Exported for remote calls when constructed. The server's callbacks arrive on RMI threads, not on
 * the client's own threads.
 */
public class ServerNotificationListener extends UnicastRemoteObject implements
		IServerNotificationListener {
	private static final long serialVersionUID = -9201941223868592592L;
	IServerNotificationClientEventListener m_Listener;

	/**
	 * Creates a new server listener with the given port.
	 * 
	 * @param listener
	 *            actual client side listener interested in server notifications
	 * @param port
	 *            listening port
	 * @throws RemoteException
	 *             network related exception
	 */
	public ServerNotificationListener(
			IServerNotificationClientEventListener listener, int port)
			throws RemoteException {
		// Port 0 (DEFAULT_CLIENT_LISTENER_PORT) lets the system choose a free port.
		super(port);
		m_Listener = listener;
	}

	/**
	 * Creates a new server listener with a default network port assigned by the
	 * system.
	 * 
	 * @param listener
	 *            listener client
	 * @throws RemoteException
	 *             network related exception
	 */
	public ServerNotificationListener(
			IServerNotificationClientEventListener listener)
			throws RemoteException {
		// The implicit super() exports on a port chosen by the system.
		m_Listener = listener;
	}
	
	/** An id what can be used later to mark the origin clients while communicating with a server. */
	String m_Id = "";	
	public void setId(String id) {
		m_Id = id;
	}

	public String getId() {
		return m_Id;
	}
	
	@Override
	public void onEventNotification(ServerNotificationEvent event)
			throws RemoteException, Exception {
		// Any exception from the client listener is thrown back to the remote caller.
		m_Listener.onServerEvent(event);
	}

}
