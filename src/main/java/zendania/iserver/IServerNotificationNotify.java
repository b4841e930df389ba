package zendania.iserver;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * RMI listener of the client side events on the server side.
 * 
 * 
 */
public interface IServerNotificationNotify extends Remote {
	/**
	 * Callback to notify the server on a new client notification event.
	 * 
	 * @param event
	 *            server notification event
	 * @throws RemoteException
	 *             network related exception
	 * @throws Exception
	 *             server related exception
	 */
	public void notifyOnEvent(ServerNotificationEvent event)
			throws RemoteException, Exception;
}
