package sellemex.iserver;

import java.rmi.RemoteException;

import ralradex.cloud.CloudResponseCarrier;

import zendania.iserver.IRomexisProxy;

/**
 * Proxy for Connection.
 * 
 *
 */
public interface ICloudConnectionProxy extends IRomexisProxy {

	/**
	 * Opens a connection for the given credentials.
	 * 
	 * @param userName Username for the cloud server.
	 * @param password Password for the cloud server.
	 * @param clientId Client Id for the authentication.
	 * @param clientSecret Client Secret for the authentication.
	 * @return Response Carrier informs about success and failure.
	 * @throws RemoteException
	 * @throws Exception
	 */
	CloudResponseCarrier setAuthenticated(String userName, String password, String clientId, String clientSecret) throws RemoteException, Exception;

	/**
	 * Gets the Cloud Services impl for the given user.
	 * 
	 * @param username Username for the cloud server.
	 * @param password Password for the cloud server.
	 * @param clientId Client Id for the authentication.
	 * @param clientSecret Client Secret for the authentication.
	 * @return {@link ICloudServices} interface made for the given user.
	 * @throws RemoteException
	 * @throws Exception
	 */
	ICloudServices getCloudServicesForUser(String username, String password, String clientId, String clientSecret) throws RemoteException, Exception;

	/**
	 * Gets Cloud Services interface for current saved credentials.
	 * 
	 * @return {@link ICloudServices} interface made for the current saved authentication.
	 * @throws RemoteException
	 * @throws Exception
	 */
	ICloudServices getCloudServices() throws RemoteException, Exception;

}
