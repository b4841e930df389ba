package valroro.types;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Receives the progress of a DICOM network operation that the server runs for the client
 * (verification, query/retrieve, worklist): log lines and the final status. It is a remote
 * callback, so the server calls back into the client through it.
 */
public interface IDicomResponseLogger extends Remote {

	/**
	 * Adds a line of progress text.
	 */
	public void setLogText(String text) throws RemoteException;

	/**
	 * Reports the DICOM status code of the operation, or 1 when saving the received data has
	 * finished.
	 */
	public void reportStatus(int status) throws RemoteException;
}
