/*
 * Pairs a subscription template event with the remote listener that receives matching server
 * notifications.
 */
package zendania.iserver;

final class EventObserver {
    ServerNotificationEvent eventType;
    IServerNotificationListener listener;
    
    public EventObserver(ServerNotificationEvent type, IServerNotificationListener observer) {
        eventType = type;
        listener = observer;
    }
}
