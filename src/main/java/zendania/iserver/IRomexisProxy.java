package zendania.iserver;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Base of every proxy a session hands out (IRomexisSession.getProxy). A proxy is a remote object,
 * so every call may fail on the link with a RemoteException.
 */
public interface IRomexisProxy extends Remote {

	/**
	 * Tells whether the proxy and the session behind it still answer.
	 */
	public boolean isAlive() throws RemoteException;
}
