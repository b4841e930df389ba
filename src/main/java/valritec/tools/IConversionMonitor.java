/*
 * Remote view of a conversion's progress: a client can read the main stage and set the stages,
 * step counts and message, and each call may fail with RemoteException.
 */
package valritec.tools;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IConversionMonitor extends Remote {
	
	public int getMainProgressStage() throws RemoteException;
	
	public void setMainProgressStage(int mainProgressStage) throws RemoteException;

	public void setMaxMainProgressSteps(int maxMainProgressSteps) throws RemoteException;

	public void setSubProgressStage(int subProgressStage) throws RemoteException;

	public void setMaxSubProgressSteps(int maxSubProgressSteps) throws RemoteException;

	public void setMsg(String msg) throws RemoteException;
}
