package zendania.iserver;

import java.util.EventObject;

/**
 * RMI server side event sent to suscribers.
 */
public class ServerNotificationEvent extends EventObject {
    /**
     * Fixed because events cross RMI between client and server. Changing it breaks deserialization
     * between builds that disagree.
     */
    private static final long serialVersionUID = -4394315248467345908L;
    /** The server notification event types. */
    public static final int TYPE_UNKNOW = 0;
    public static final int TYPE_PATIENT_IMAGES_UPDATE = 1;
    public static final int TYPE_SESSIONS_CHANGED = 2;
    /**
     * Falls to the default branch of isEventForObserver, so it reaches every observer of the type.
     */
    public static final int TYPE_CDEVICE_STATUS_CHANGED = 3;
    /** The notification type. */
    public int notificationType = TYPE_UNKNOW;
    /** The patient id attached to the event. */
    public int patientId = -1;
    /** Id what can be used to mark the origin client side notification socket 
     * to prevent it receiving its own notifications**/
    public int m_NotificationSenderId = -1;
    /** Optional data**/
    private Object m_data = null;
    public ServerNotificationEvent(Object source) {		
        super(source);
    }
    
    @Override
    public ServerNotificationEvent clone() {
        // The data object is passed by reference, not copied, so the clone and the original share
        // it.
        ServerNotificationEvent e = new ServerNotificationEvent(source);
        e.setData(getData());
        e.setNotificationType(getNotificationType());
        e.setPatientId(getPatientId());
        e.setNotificationSenderId(getNotificationSenderId());
        return e;
    }
    
    @Override
    public String toString() {
        String str = "ServerNotificationEvent: type: " + notificationType + " " + "patient_id: " + patientId + " " + "notificationSenderId:" + m_NotificationSenderId;
        return str;
    }

    /**
     * @param notificationType
     *            the notificationType to set
     */
    public void setNotificationType(int notificationType) {
        this.notificationType = notificationType;
    }

    /**
     * @return the notificationType
     */
    public int getNotificationType() {
        return notificationType;
    }

    /**
     * @param patientId
     *            the patientId to set
     */
    public void setPatientId(int patientId) {
        this.patientId = patientId;
    }

    /**
     * @return the patientId
     */
    public int getPatientId() {
        return patientId;
    }

    public void setData(Object data) {
        m_data = data;
    }

    public Object getData() {
        return m_data;
    }

    /**
     * Checks if the event notification should be executed for the listener (observer)
     * @param eventObserver
     *            event data of the listener
     * @return if the event notification should be executed for the listener
     */
    public boolean isEventForObserver(EventObserver eventObserver) {
        switch (getNotificationType()) {
        case TYPE_PATIENT_IMAGES_UPDATE:
            // Image updates go only to observers whose subscription event carries the same patient
            // id. Subscribed with 42, the observer gets events for patient 42 only. A subscription
            // left at -1 gets only events that also carry -1.
            return (getPatientId() == eventObserver.eventType.getPatientId());		   
        // All other types are delivered to every observer of the type.
        case TYPE_UNKNOW:
        case TYPE_SESSIONS_CHANGED:
        default:
            return true;
        }		
    }

    /**
     *  Method used for marking the client side listener that originated this notification
     *  so she/he won't receive its own notifications.
     * @param clientWsID
     */	
    public void setNotificationSenderId(int clientWsID) {
        m_NotificationSenderId = clientWsID;	
    }

    public int getNotificationSenderId() {
        return m_NotificationSenderId;
    }
}
