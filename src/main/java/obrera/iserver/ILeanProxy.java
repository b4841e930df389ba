package obrera.iserver;

import java.rmi.Remote;
import java.rmi.RemoteException;

import obrera.types.LeanOrder;

/**
 * RMI interface. Every call can fail in transport with RemoteException, besides any failure in the
 * lookup itself.
 */
public interface ILeanProxy
	extends Remote
{

	/**
	 * Retrieves LeanOrder object by license number
	 *
	 * @param strLicNumber  LicNumber
	 * @return LeanOrder associated to LicNumber
	 * @throws Exception
	 * @throws RemoteException
	 */
	public LeanOrder getLeanOrder(String strLicNumber)
		throws RemoteException, Exception;
}
