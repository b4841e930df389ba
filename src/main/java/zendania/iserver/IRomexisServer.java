package zendania.iserver;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Set;

/**
 * RMI server interface definition
 */
public interface IRomexisServer extends Remote {
    /**
     * Server names.
     */
    public static final String RX_SERVER_NAME = "RomexisServer";

    /**
     * The default rmi port on which server RX_SERVER_NAME is listening.
     */
    public static final int DEFAULT_RMI_PORT = 1099;

    /**
     * Drop session.
     */
    public boolean dropSession(Object sessionID) throws RemoteException;
    
    /**
     * get information about licenses on the server
     */
    public Object getLicenseInformation() throws RemoteException;

    /**
     * Starts a new session.
     * 
     * @param hostAddress
     *            client host address
     * @return the new session
     * @throws Exception
     */
    public IRomexisSession getSession(String hostAddress) throws RemoteException, Exception;

    /**
     * Reinitialize remote license.
     * 
     * @throws RemoteException
     */
    public void reloadLicense() throws RemoteException;

    /** Get a free pmbridge port. */
    public int getFreePmBridgePort(int bPortFrom, String clientHost, int bPortTo, Set<Integer> portsToAvoid)
            throws RemoteException, Exception;

    /** Get map of used PMbridgePortMap */
    public Object getPortMap() throws RemoteException;

    /** Release a PMbridge from usage. */
    public void releasePmBridgePort(int portNo) throws RemoteException;

    /** Clear portMap. */
    public void clearPmBridgePortMap() throws RemoteException;
}
