/*
 * Relays transfer progress from a remote caller over RMI to an ICloudProgressCounter. Construction
 * marks the counter as listening, and the done and failed callbacks forward the outcome and then
 * clear that flag.
 */
package belsatec.cloud;

import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import ralradex.tools.ICloudProgressCounter;
import ralradex.tools.ITransferInfo;

public class TransferInfo extends UnicastRemoteObject implements ITransferInfo {
	
	ICloudProgressCounter caseObj;

	/**
	 * Constructor
	 * @throws RemoteException 
	 */
	protected TransferInfo(ICloudProgressCounter caseObj) throws RemoteException 
	{
		// As a UnicastRemoteObject, the instance is already exported by the superclass constructor
		// before this flag is set.
		caseObj.setListeningTransfer(true);
		this.caseObj = caseObj;
	}
	
	/*
	 * Forwards download progress to the case object
	 */
	@Override
	public void downloaded(long count) throws IOException, RemoteException {
		if (caseObj != null) {
			caseObj.downloaded(count);
		}
	}

	/*
	 * Forwards upload progress to the case object
	 */
	@Override
	public void transferred(long count) throws IOException, RemoteException {
		if (caseObj != null) {
			caseObj.transferred(count);
		}
	}

	@Override
	public void cloudTransferDone () throws IOException, RemoteException {
		if (caseObj != null) {
			caseObj.cloudTransferDone();
		}
		caseObj.setListeningTransfer(false);
	}

	@Override
	public void cloudTransferFailed () throws IOException, RemoteException {
		if (caseObj != null) {
			// A failed transfer is reported to the counter as a cancel with argument true.
			caseObj.cloudCancel(true);
		}
		caseObj.setListeningTransfer(false);
	}
}
