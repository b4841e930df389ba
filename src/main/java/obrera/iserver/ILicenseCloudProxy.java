package obrera.iserver;

import java.rmi.RemoteException;

import obrera.types.CLicense;
import obrera.types.LicenseInfo;

import zendania.iserver.IRomexisProxy;

/**
 * Remote operations on the cloud license service. Over RMI, arguments such as the license byte
 * array go to the server as copies.
 */
public interface ILicenseCloudProxy
	extends IRomexisProxy
{
	/**
	 * Enumeration for license manager instance
	 *
	 */
	public static enum LicenseManagerInstance
	{
		/**
		 * Fixed codes 1 to 3 read through intValue(). Use intValue(), not ordinal():
		 * LICENSE_MANAGER_CLIENT has ordinal 0 but code 1. Reordering the constants keeps the
		 * codes.
		 */
		LICENSE_MANAGER_CLIENT(1),
		LICENSE_MANAGER_WEB_CLIENT(2),
		LICENSE_MANAGER_LEAN_INTEGRATOR(3);

		/**
		 * Set only by the constructor. It is package-visible and not final, so the code lives in
		 * each constant and is not fixed by position.
		 */
		int intValue;

		private LicenseManagerInstance(int value)
		{
			intValue = value;
		}

		public int intValue()
		{
			return intValue;
		}
	}

	/**
	 * Tests the connection to the cloud-based license service.
	 * @return true if the connection was established successfully.
	 * @throws RemoteException
	 */
	public boolean testConnection()
		throws RemoteException, RemoteException;

	/**
	 * Returns a license to the cloud pool.
	 * @param strLicenseKey License key
	 * @param strUserKey User key
	 * @return true if successful
	 * @throws RemoteException
	 */
	public boolean releaseLicense(String strLicenseKey, String strUserKey)
		throws RemoteException, RemoteException;

	/**
	 * Disables the given online license.
	 * @param strLicenseKey License key
	 * @return true if successful
	 */
	public boolean disableOnlineLicense(String strLicenseKey)
		throws RemoteException, Exception;

	/**
	 * Resets all fingerprint and MAC bindings of a license in the cloud.
	 * @param strLicenseKey License key
	 * @param strUserKey User key
	 * @return true if successful
	 * @throws RemoteException
	 */
	public boolean resetLicenseBindings(String strLicenseKey, String strUserKey)
		throws RemoteException, RemoteException;

	/**
	 * Inserts a local license into the cloud-based license service.
	 * @param clicense CLicense object, must not be null
	 * @param abLicenseData License file as byte array
	 * @param instance @see LicenseManagerInstance
	 * @param bAutoDisable If the cloud-based CLicense data object will be disabled automatically upon success.
	 * @throws RemoteException
	 * @throws Exception
	 */
	public void insertLicenseToCloud(CLicense clicense, byte[] abLicenseData, LicenseManagerInstance instance, boolean bAutoDisable)
		throws RemoteException, Exception;

	/**
	 * Retrieves license info from a license key.
	 * @param clicense CLicense object, must not be null
	 * @return LicenseInfo object
	 * @throws RemoteException
	 * @throws Exception
	 */
	public LicenseInfo getLicenseInfo(CLicense clicense)
		throws RemoteException, Exception;

	/**
	 * Retrieves a coupon code.
	 * @param numLicenses Number of licenses
	 * @param strMail eMail or WebLogin of the user requesting the coupon code
	 * @param nValidDays Offset of days
	 * @param strOrderNumber Order number
	 * @param strProductId Product Id
	 * @return Coupon code
	 * @throws RemoteException
	 * @throws Exception
	 */
	public String getCouponCode(int numLicenses, String strMail, int nValidDays, String strOrderNumber, String strProductId)
		throws RemoteException, Exception;
}
