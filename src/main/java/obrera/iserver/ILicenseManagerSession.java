/*
 * Remote session that hands a client the license, cloud and lean proxies, records its current user
 * and reports whether the server side has a database connection.
 */
package obrera.iserver;

import java.rmi.Remote;
import java.rmi.RemoteException;

import obrera.typesg.LicUser;

public interface ILicenseManagerSession
	extends Remote
{
	public ILicenseProxy getLicenseProxy()
		throws RemoteException, Exception;

	public ILicenseCloudProxy getLicenseCloudProxy()
		throws RemoteException, Exception;

	public ILeanProxy getLeanProxy() throws RemoteException;
	
	public void testCloudConnection()
		throws Exception;
	
	public void setCurrentUser(LicUser licUser)
		throws RemoteException;

	public boolean isConnectedToDB()
		throws RemoteException;
}
