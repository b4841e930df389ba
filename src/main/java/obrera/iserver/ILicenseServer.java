package obrera.iserver;

import java.rmi.Remote;
import java.rmi.RemoteException;

import obrera.types.CLicense;

public interface ILicenseServer
	extends Remote
{
	/**
	 * Opens a session for the given user key; each session carries its own proxies.
	 */
	public ILicenseManagerSession getSession(String strUserKey, boolean bTestAvailability)
		throws RemoteException, Exception;

	public String getServerStatus()
		throws RemoteException;

	/**
	 * Retrieves the current license data of the server.
	 *
	 * @return Current license data
	 * @throws RemoteException
	 * @throws Exception
	 */
	public default CLicense getCurrentLicense()
		throws RemoteException, Exception
	{
		// Default returns null, and the default setter ignores its argument. A server that
		// overrides neither reports no current license, so callers must handle null.
		return null;
	}

	/**
	 * Sets the current license data of the server.
	 *
	 * @param obj Current license data
	 * @throws RemoteException
	 * @throws Exception
	 */
	public default void setCurrentLicense(CLicense obj)
		throws RemoteException, Exception
	{
	}
}
