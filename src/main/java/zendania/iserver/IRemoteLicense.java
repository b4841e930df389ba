package zendania.iserver;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.HashMap;

public interface IRemoteLicense extends Remote {

	public boolean isFeatureLicensed(int nFeatureID) throws RemoteException;
	/**
	 * Get the Status of a feature
	 * @param nFeatureID	Feature ID
	 * @param checkExpirationDate	Whether or not to check the Expiration Date while checking
	 * @return		True, if licensed; False otherwise
	 * @throws RemoteException
	 */
	public boolean isFeatureLicensed(int nFeatureID, boolean checkExpirationDate) throws RemoteException;
	public int getFeatureExpirationDate(int nFeatureID) throws RemoteException;

	/**
	 * The three states a feature can report in getStatusOfLicensedFeatures.
	 */
	public static enum FeatureStatus{LICENSED, NOT_LICENSED, EXPIRED};
	/**
	 * Keyed by the same feature ID used by isFeatureLicensed and the acquire and release methods.
	 */
	public HashMap<Integer, FeatureStatus> getStatusOfLicensedFeatures() throws RemoteException;
	public boolean acquireLicense() throws RemoteException, Exception;
	public boolean acquireLicensedFeature(int nFeatureID) throws RemoteException;
	/**
	 * Gets the details of to whom the server is licensed.
	 * @throws RemoteException
	 */
	public String getLicensedTo() throws RemoteException;
	public void releaseLicense() throws RemoteException, Exception ;
	
	public void releaseLicensedFeature(int nFeatureID) throws RemoteException;
	
}
