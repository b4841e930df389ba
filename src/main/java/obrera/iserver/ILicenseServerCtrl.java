/*
 * Remote call that stops the license server with an exit code and reason.
 */
package obrera.iserver;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ILicenseServerCtrl
	extends Remote
{
	public void stopLicenseServer(int nExitCode, String strReason)
		throws RemoteException;
}
