package ralradex.tools;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Progress callback of a file transfer: told the byte counts sent (transferred) and received
 * (downloaded) so far. A remote interface, so the server side of a transfer can report to the
 * client.
 */
public interface ITransferInfo extends Remote {

	void transferred(long bytes) throws RemoteException;

	void downloaded(long bytes) throws RemoteException;
}
