package zendania.iserver;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Control commands for the server.
 */
public interface IServerCtrl extends Remote {

	/**
	 * Reads the version information of the given module.
	 * @param absolutePath	Full Path of the file
	 * @return				Version string of the module
	 * @throws RemoteException
	 */
	public String getModuleVersion(String absolutePath) throws RemoteException;
	
	/**
	 * Checks the status of the specified module.
	 * @param className		Class of the module whose status to check
	 * @return				Status of the module.
	 * @throws RemoteException
	 */
	public int ctrlGetModuleStatus(Class<?> className) throws RemoteException;

	/**
	 * Each control call has a Class overload and a String overload naming the same module.
	 */
	public int ctrlGetModuleStatus(String moduleName) throws RemoteException;

	/**
	 * Starts the given module
	 * @param moduleName	Full Path of the module to start
	 * @throws RemoteException
	 */
	public int ctrlStartModule(String moduleName, String[] args) throws RemoteException;

	/**
	 * A Class argument is serialized by RMI, so the server must be able to load that class for the
	 * call to succeed.
	 */
	public int ctrlStartModule(Class<?> moduleName, String[] args) throws RemoteException;

	/**
	 * Stops the given module.
	 * @param moduleName
	 * @throws RemoteException
	 */
	public void ctrlStopModule(Class<?> moduleName) throws RemoteException;


	/**
	 * Same as the Class overload, but names the module by string, so the caller does not need the
	 * class loaded.
	 */
	public void ctrlStopModule(String moduleName) throws RemoteException;


	/**
	 * Removes the module from server memory.
	 * @param moduleName	Fully qualified class name whose object is created while it was loaded
	 * @throws RemoteException
	 */
	public void ctrlUnloadModule(String moduleName) throws RemoteException;

	/**
	 * Terminates the Server.
	 * @throws RemoteException
	 */
	public void ctrlTerminate() throws RemoteException;
}
