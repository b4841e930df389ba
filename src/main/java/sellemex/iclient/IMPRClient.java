package sellemex.iclient;

import java.rmi.Remote;
import java.rmi.RemoteException;

import sellemex.tools.MPREvent;

/**
 * RMI remote interface, so each call can fail with RemoteException. Listeners added with
 * addMPRClientListener are removed with removeMPRClientListener.
 */
public interface IMPRClient extends Remote {

	/**
	 * forwarding events to the MPR server which then sent to viso
	 *
	 * @param e
	 * @throws RemoteException
	 */
	public abstract void receiveEvent(MPREvent e) throws RemoteException;

	/**
	 * unregisters client as listener on the server app
	 *
	 * @param mc connection from MPR
	 *            client
	 * @throws RemoteException
	 */
	public abstract void removeMPRClientListener(IHeadlessClientListener mc) throws RemoteException;

	/**
	 * registers client as listener on the server app; after the registration is done update
	 * all registered monitors with a loading status dataSetFrame
	 *
	 * @param mc connection from MPR client
	 * @throws RemoteException
	 */
	public abstract void addMPRClientListener(IHeadlessClientListener mc) throws RemoteException;


	/**
	 * Declared remote, so the cancel request itself can fail with RemoteException.
	 */
	public 	abstract void forceImageCaptureCancel() throws RemoteException;



}
