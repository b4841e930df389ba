/*
 * Declares the remote operations a client runs inside one server session: database connection
 * handling, proxy lookup, session state queries, patient merging, notification subscription,
 * database conversion and sync, and license inspection and activation. ServerNotificationManager
 * relies on getSessionID and isActive to match sessions and to prune inactive ones.
 */
package zendania.iserver;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.sql.Connection;

/**
 * Represents a client RMI session opened and running on the server object.
 */
public interface IRomexisSession extends Remote {
    /**
     * Opens a database connection for the current RMI session
     * 
     * @throws Exception
     */
    public void connectDB() throws RemoteException, Exception;

    public void connectDB(Connection dbconnection) throws RemoteException, Exception;
    
    public void closeConnection() throws RemoteException, Exception;
    public IRomexisProxy getProxy(String proxyID) throws RemoteException, Exception;

    /**
     * Typed variant of getProxy where the requested class fixes the return type T, so callers need
     * no cast.
     */
    public <T extends IRomexisProxy> T getProxy(Class<T> proxyID) throws RemoteException, Exception;

    /**
     * ServerNotificationManager.unsubscribe treats two sessions with the same id above zero as
     * one; an id of 0 or below matches only by identity.
     */
    public int getSessionID() throws RemoteException;
    public boolean isDropped() throws RemoteException;
    /**
     * ServerNotificationManager drops every subscription of a session reporting false here on its
     * next event delivery.
     */
    public boolean isActive() throws RemoteException;
    public int getResourcesListSize() throws RemoteException;
    

	public void mergePatients(Object patientA, Object patientB, int gpPage) throws RemoteException, Exception;
    /**
     * The event acts as a template: ServerNotificationManager files it by notification type and,
     * for patient image updates, delivers only events with the same patient id.
     */
    public void subscribe(ServerNotificationEvent event, IServerNotificationListener observer) throws RemoteException, Exception;
    public void unsubscribe(ServerNotificationEvent event, IServerNotificationListener observer) throws RemoteException, Exception;

    public void notifyOnEvent(ServerNotificationEvent event) throws RemoteException, Exception;

	public boolean convertToSlaveDatabase(Object performedBackup) throws RemoteException,Exception;

	public void runSyncOperations() throws RemoteException, Exception;

	public IRemoteLicense getILicense() throws RemoteException;

    /**
     * Gets the server params.
     * 
     * @throws Exception 
     * @throws RemoteException 
     **/
    
	public String[] getServerParamsS() throws RemoteException, Exception; 
    
    public boolean isServerModuleInstalled(int moduleID) throws RemoteException, Exception;
    
    public int getLicenseNumber() throws RemoteException, Exception;
    
    public String getLicenseOwnerEmail() throws RemoteException, Exception;
    
    public String getLicenseOwnerName() throws RemoteException, Exception;
    
    public String getActivationKey() throws RemoteException, Exception;
    
    public Object activateLicenseAuto(String licStr, String instName, String instEmail, String country) throws RemoteException, Exception;
    public Object activateLicenseManual(String licStr) throws RemoteException, Exception;
    public Object fetchLicenseInformationFromCloud(String instName, String instEmail, String country, String invalidDateStr, boolean forceRefresh) throws RemoteException, Exception;
    public Object deactivateLicense() throws RemoteException, Exception;
    public String[] getLicenseIdentifiers() throws RemoteException, Exception;
    public void initTrialPeriod() throws RemoteException, Exception;
    public void insertLicenseFile(byte[] licenseFile) throws RemoteException, Exception;
    public Object getRegistrationStatus() throws RemoteException, Exception;
    
}
