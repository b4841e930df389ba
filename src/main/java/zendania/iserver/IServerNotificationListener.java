package zendania.iserver;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * RMI listener of the server side events on the client side.
 * 
 */
public interface IServerNotificationListener extends Remote {

    /**
     * A value for default listener port - tells the system to generate a new port chosen by system.
     */
    public static final int DEFAULT_CLIENT_LISTENER_PORT = 0;

    /**
     * Callback handling of a new server notification event on the client side.
     * 
     * @param event
     *            server notification event
     */
    public void onEventNotification(ServerNotificationEvent event) throws RemoteException, Exception;

}
