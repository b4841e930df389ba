package zendania.iserver;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Config Server is responsible for providing all common configuration parameters, which can be used by all
 * (private & public sessions).
 */
public interface IRomexisConfigServer extends Remote {
    /**
     * Registry name and default port are distinct from RomexisServer's 1099, so both servers can
     * be bound side by side.
     */
    public static final String RX_CONFIG_SERVER_NAME = "RomexisConfigServer";
    public static final int RX_CONFIG_SERVER_DEFAULT_RMI_PORT = 2099;

    public Object getSSLStatus() throws RemoteException;

    public Object getServerConstantsServerSideNotificationsEnabled() throws RemoteException;

    public byte[] getClientInfoData1() throws RemoteException;

    public byte[] getClientInfoData2() throws RemoteException;
}
