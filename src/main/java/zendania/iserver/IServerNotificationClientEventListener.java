package zendania.iserver;

/**
 * Listener of the server events on the client side.
 * 
 */
public interface IServerNotificationClientEventListener {
    /**
     * Callback handling of a new server notification event on the client side.
     * 
     * @param event
     *            server notification event
     */
    public void onServerEvent(ServerNotificationEvent event);
}
