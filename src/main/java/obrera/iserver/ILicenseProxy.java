package obrera.iserver;

import java.rmi.RemoteException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import obrera.tools.LicenseManagerVersion;
import obrera.types.CLicUser;
import obrera.types.CLicense;
import obrera.typesg.LicUser;
import obrera.typesg.License;
import obrera.typesg.OrderNumber;

import zendania.iserver.IRomexisProxy;

/**
 * Remote access to license and license-user records. Over RMI, non-remote arguments reach the
 * server as copies, so the server's changes to them never reach the caller. Read results from
 * return values instead: the new index from the insert methods, the object from updateCLicUser.
 * The Javadoc rule to pass copies rather than originals keeps the caller's old object unchanged,
 * because update calls need the old and the new state side by side. selectCLicense is overloaded
 * for License, OrderNumber and a filtered form. A bare null argument to the one-argument form does
 * not compile, because License and OrderNumber are both candidates; cast it to pick one. In the
 * filtered form, a null License means all CLicense records. Null and empty include or exclude
 * lists both mean no restriction. Some methods return LinkedList and others List, so callers
 * should not assume one list class.
 */
public interface ILicenseProxy
	extends IRomexisProxy
{
	/**
	 * Four distinct int codes that say which date a search refers to. They are plain ints shared
	 * by client and server, so the values must stay unique and unchanged on both sides.
	 */
	public static final int KEY_SEARCH_LICENSE_CREATION_DATE = 1;
	public static final int KEY_SEARCH_LICENSE_EXPIRY_DATE = 2;
	public static final int KEY_SEARCH_LICENSE_MODIFICATION_DATE = 3;
	public static final int KEY_SEARCH_MODULE_EXPIRY_DATE = 4;

	/**
	 * Returns the version info of the remotely connected License Manager.
	 *
	 * @return LicenseManagerVersion object
	 * @throws RemoteException
	 * @throws Exception
	 */
	public LicenseManagerVersion getServerVersion()
		throws RemoteException, Exception;

	/**
	 * Retrieves the current time of the server.
	 *
	 * @return Current time
	 * @throws RemoteException
	 * @throws Exception
	 */
	public Object getServerTime()
		throws RemoteException, Exception;

	//------------------------------------------------------------------------------------
	// LicUser
	//------------------------------------------------------------------------------------

	/**
	 * Finds the LicUser settings on the basis of a LicUser index.
	 *
	 * @param xLicUser LicUser data object provided with an index ! - for fulltext search
	 * @return LinkedList of LicUser data objects
	 * @throws RemoteException
	 * @throws Exception
	 */
	public LinkedList<LicUser> selectLicUser(LicUser xLicUser)
		throws RemoteException, Exception;

	//------------------------------------------------------------------------------------
	// CLicense
	//------------------------------------------------------------------------------------

	/**
	 * Finds the CLicense settings on the basis of a License index.
	 *
	 * @param xLicense License data object provided with an index ! - for fulltext search
	 * @return LinkedList of CLicense data objects
	 * @throws RemoteException
	 * @throws Exception
	 */
	public LinkedList<CLicense> selectCLicense(License xLicense)
		throws RemoteException, Exception;

	/**
	 * Creates a CLicense settings object.
	 *
	 * @param xCLicense CLicense data object to insert ! - do not insert original
	 * @return Index of CLicense data object created in the database
	 * @throws RemoteException
	 * @throws Exception
	 */
	public int insertCLicense(CLicense xCLicense)
		throws RemoteException, Exception;

	/**
	 * Updates a CLicense settings object.
	 *
	 * @param xCLicenseOld CLicense data object of data to change ! - never update original data objects
	 * @param xCLicenseNew CLicense data object containing new settings
	 * @throws RemoteException
	 * @throws Exception
	 */
	public void updateCLicense(CLicense xCLicenseOld, CLicense xCLicenseNew)
		throws RemoteException, Exception;

	/**
	 * Deletes a CLicense settings object.
	 *
	 * @param xCLicense CLicense data object to delete ! - never delete original data objects
	 * @param xCLicUser CLicUser data object associated to the CLicense
	 * @throws RemoteException
	 * @throws Exception
	 */
	public boolean deleteCLicense(CLicense xCLicense, CLicUser xCLicUser)
		throws RemoteException, Exception;

	/**
	 * Retrieves the CLicense data objects for a CLicUser list of keys.
	 *
	 * @param xLicense Indexed License associated to the CLicUser keys, null for all CLicense
	 * @param mapFilters Filters containing the keys and values - optional, to filter out objects before comparing them for update
	 * @param listIncludeIds List of CLicense IDs to include in the resultset - optional, for filter, use null or empty list for none
	 * @param listExcludeIds List of CLicense IDs to exclude from resultset - optional, for update, use null or empty list for none
	 * @return List of CLicense data objects
	 * @throws RemoteException
	 * @throws Exception
	 */
	public List<CLicense> selectCLicense(License xLicense, Map<Integer, ?> mapFilters, List<Integer> listIncludeIds, List<Integer> listExcludeIds)
		throws RemoteException, Exception;

	/**
	 * Finds the current CLicense settings on the basis of a License index.
	 *
	 * @param xLicense License data object provided with an index ! - for fulltext search
	 * @return List of CLicense objects valid at the current server time, fulltext search
	 * @throws RemoteException
	 * @throws Exception
	 */
	public List<CLicense> selectCurrentCLicense(License xLicense)
		throws RemoteException, Exception;

	/**
	 * Retrieves the single history of a CLicense settings object.
	 *
	 * @param xCLicense CLicense data object to read ! - always write data objects to the database
	 * @return LinkedList of CLicense data objects
	 * @throws RemoteException
	 * @throws Exception
	 */
	public LinkedList<CLicense> selectCLicenseHistory(License xCLicense)
		throws RemoteException, Exception;

	/**
	 * Finds the CLicense settings on the basis of a OrderNumber index.
	 *
	 * @param xOrderNumber OrderNumber data object provided with an index ! - for fulltext search
	 * @return LinkedList of CLicense data objects
	 * @throws RemoteException
	 * @throws Exception
	 */
	public LinkedList<CLicense> selectCLicense(OrderNumber xOrderNumber)
		throws RemoteException, Exception;

	//------------------------------------------------------------------------------------
	// CLicUser
	//------------------------------------------------------------------------------------

	/**
	 * Retrieves the CLicUser settings to store User translations
	 *
	 * @return LinkedList of CLicUser data objects
	 * @throws RemoteException
	 * @throws Exception
	 */
	public LinkedList<CLicUser> selectCLicUser()
		throws RemoteException, Exception;

	/**
	 * Finds the CLicUser settings on the basis of a LicUser index.
	 *
	 * @param xLicUser LicUser data object provided with an index ! - for fulltext search
	 * @return CLicUser data object
	 * @throws RemoteException
	 * @throws Exception
	 */
	public CLicUser selectCLicUser(LicUser xLicUser)
		throws RemoteException, Exception;

	/**
	 * Creates a CLicUser settings object.
	 *
	 * @param xCLicUser CLicUser data object to insert ! - do not insert original
	 * @return Index of CLicUser data object created in the database
	 * @throws RemoteException
	 * @throws Exception
	 */
	public int insertCLicUser(CLicUser xCLicUser)
		throws RemoteException, Exception;

	/**
	 * Updates a CLicUser settings object.
	 *
	 * @param xCLicUserOld CLicUser data object of data to change ! - never update original data objects
	 * @param xCLicUserNew CLicUser data object containing new settings
	 * @return CLicUser data object to be used for further processing
	 * @throws RemoteException
	 * @throws Exception
	 */
	public CLicUser updateCLicUser(CLicUser xCLicUserOld, CLicUser xCLicUserNew)
		throws RemoteException, Exception;
}
