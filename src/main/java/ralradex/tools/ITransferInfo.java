package ralradex.tools;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Progress callback of a file transfer, possibly across RMI: told the byte counts sent
 * (transferred) and received (downloaded) so far, and the end of the transfer.
 */
public interface ITransferInfo extends Remote {

	void transferred(long bytes) throws IOException, RemoteException;

	void downloaded(long bytes) throws IOException, RemoteException;

	void cloudTransferDone() throws IOException, RemoteException;

	void cloudTransferFailed() throws IOException, RemoteException;
}
