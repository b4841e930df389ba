/*
 * Remote callback that a headless client registers to receive status codes and MPR image bytes;
 * every call crosses RMI and may throw RemoteException.
 */
package sellemex.iclient;

import java.rmi.Remote;
import java.rmi.RemoteException;

import sellemex.tools.MPREvent;

public interface IHeadlessClientListener extends Remote {

	public void updateStatus(int st) throws RemoteException;

	/**
	 * @param imageType
	 * @param ByteArrayOut
	 * @throws RemoteException
	 */
	public void receiveImage(MPREvent.MPRImageType imageType, byte[] ByteArrayOut) throws RemoteException;

}
