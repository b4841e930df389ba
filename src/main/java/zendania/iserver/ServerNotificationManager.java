/*
 * Keeps per-session subscriptions of remote listeners to notification types and delivers queued
 * events to them on a background thread. Subscriptions live in a map from a WeakReference to the
 * session, to a map from notification type to EventObserver entries, each holding the template
 * event and its listener. notifyOnEvent only enqueues; the thread started in the constructor takes
 * events in arrival order and processNotifyOnEvent calls each matching listener. Entries of
 * collected or inactive sessions are pruned during delivery, and the unsubscribe methods remove
 * entries explicitly.
 */
package zendania.iserver;

import java.lang.ref.WeakReference;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Notification manager, responsible for managing observers, subscribing events where observers are interested, and the
 * notification system
 * 
 * 
 */
public class ServerNotificationManager implements IServerNotificationNotify, Runnable {
    /** notification observers map, where to store the observer's current state, and the event observers. */
    Map<WeakReference<IRomexisSession>, Map<Integer, List<EventObserver>>> m_EventNotificationObservers = Collections
            .synchronizedMap(new HashMap<WeakReference<IRomexisSession>, Map<Integer, List<EventObserver>>>());

    /** Notification event queue. */
    LinkedBlockingQueue<ServerNotificationEvent> m_EventQueue = new LinkedBlockingQueue<ServerNotificationEvent>();

    private Thread m_Thread = new Thread(this);
    
    /**
     * Default constructor.
     */
    public ServerNotificationManager() {
      // Starting here means no separate start call is needed; events queued before the thread
      // first runs wait in the queue.
      m_Thread.start();
    }

    /**
     * Subscribes an observer for a specific event.
     * 
     * @param ses
     *            session
     * @param eventType
     *            initial server notification event state when subscribing for an event. When the event will match with
     *            the eventType, then further notification procedures are executed.
     * @param observer
     *            observer
     */
    public synchronized void subscribeOnEvent(IRomexisSession ses, ServerNotificationEvent eventType,
            IServerNotificationListener observer) {
        // Subscriptions are grouped by notification type only; the patient id stays in the
        // EventObserver's template and is checked at delivery.
        Integer key = eventType.getNotificationType();
        // WeakReference does not override equals, so a fresh reference never matches a key and the
        // existing key object must be found by scanning; null means the session has no entry yet.
        WeakReference<IRomexisSession> sessionRef = getSessionRef(ses);

        Map<Integer, List<EventObserver>> eventObservers = m_EventNotificationObservers.get(sessionRef);
        if (eventObservers == null) {
            List<EventObserver> events = Collections.synchronizedList(new ArrayList<EventObserver>());
            events.add(new EventObserver(eventType, observer));

            eventObservers = Collections.synchronizedMap(new HashMap<Integer, List<EventObserver>>());

            eventObservers.put(key, events);
            // The session is held weakly, so this entry does not keep it alive; a collected
            // session's entry stays until the next delivery prunes it.
            m_EventNotificationObservers.put(new WeakReference<IRomexisSession>(ses), eventObservers);
        } else {
            List<EventObserver> events = eventObservers.get(key);

            if (events == null) {
                events = Collections.synchronizedList(new ArrayList<EventObserver>());
                events.add(new EventObserver(eventType, observer));
                eventObservers.put(key, events);
            } else {
                // No duplicate check: subscribing the same listener twice for a type adds two
                // entries, and each matching event then reaches it twice.
                events.add(new EventObserver(eventType, observer));
            }
        }
    }

    /**
     * Unsubscribes the given event for the provided observer.
     * 
     * @param ses
     *            the session
     * @param eventType
     *            the event type
     * @param observer
     *            the observer
     */
    public synchronized void unsubscribeOnEvent(IRomexisSession ses, ServerNotificationEvent eventType,
            IServerNotificationListener observer) {
        // Any exception from removal is printed and swallowed rather than passed to the remote
        // caller.
        try {      
            removeEventListeners(ses, eventType, observer);
        }
        catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Unsubscribes all event subscriptions of the given session.
     * 
     * @param session
     *            the session
     */
    public synchronized void unsubscribe(IRomexisSession session) {
        // Matching keys are collected during the scan and removed afterwards, since removing from
        // the key set while iterating it would throw ConcurrentModificationException.
        List<WeakReference<IRomexisSession>> todelete = new ArrayList<WeakReference<IRomexisSession>>();
        try {
          synchronized (m_EventNotificationObservers) {
            for(WeakReference<IRomexisSession> sessionRef : m_EventNotificationObservers.keySet()) {
              if(sessionRef == null) {
                continue;
              }
              IRomexisSession rx = sessionRef.get();
              if(rx == null) {
                continue;
              }
              // A key matches when it is the same object, or both report the same id above zero;
              // for example another proxy for session 7 clears the entry of session 7. If
              // getSessionID throws, the scan stops but keys already collected are still removed.
              if(rx == session || (rx.getSessionID() == session.getSessionID() && session.getSessionID() > 0)) {
                todelete.add(sessionRef); 
              }
            }
          }
        }
        catch (Exception e) {
          System.out.println(e);
        }
        if(todelete.size() == 0);        
        for(WeakReference<IRomexisSession> sessionRef : todelete) {
          int id = -1;
          if(sessionRef == null)
            continue;
          IRomexisSession rx = sessionRef.get(); 
          if(rx != null) {
            try {
              id = rx.getSessionID();
            } catch (RemoteException e) {
              e.printStackTrace();
            }
          }
          // Removing the key drops every type and listener of that session at once.
          m_EventNotificationObservers.remove(sessionRef);
        }
      }

    /**
     * Queues a new event for delivery to the observers.
     * 
     * @param event
     *            notification new event
     */
    @Override
    public void notifyOnEvent(ServerNotificationEvent event) throws RemoteException, Exception {
      // Returns at once: the queue's default capacity is Integer.MAX_VALUE, and delivery happens
      // later on m_Thread.
      m_EventQueue.put(event);
    }

    /**
     * Delivers one event on the calling thread while holding the top-level map lock through every
     * remote callback, so subscribe, unsubscribe and getSessionRef wait until this pass ends.
     */
    public void processNotifyOnEvent(ServerNotificationEvent event) throws RemoteException, Exception {
        List<WeakReference<IRomexisSession>> todelete = new ArrayList<WeakReference<IRomexisSession>>();
        Integer notificationType = event.getNotificationType();
        int listenerAdded = 0;
        synchronized (m_EventNotificationObservers) {
            for (WeakReference<IRomexisSession> sessionRef : m_EventNotificationObservers.keySet()) {
                if (sessionRef == null) {
                    todelete.add(sessionRef);
                    continue;
                }
                IRomexisSession rx = sessionRef.get();
                if (rx == null) {
                    todelete.add(sessionRef);
                    continue;
                }
                // isActive lies outside the try below; if it throws, this event's delivery ends
                // here, the pruning loop is skipped, and run prints the exception.
                if (rx.isActive() == false) {
                    todelete.add(sessionRef);
                    continue;
                }
                Map<Integer, List<EventObserver>> obs = m_EventNotificationObservers.get(sessionRef);
                if (obs == null)
                    continue;
                List<EventObserver> observers = obs.get(notificationType);
                if (observers == null)
                    continue;
                synchronized (observers) {
                    for (EventObserver eventObserver : observers) {
                        try {
                            // Example: a TYPE_PATIENT_IMAGES_UPDATE event for patient 42 reaches
                            // only observers subscribed with patient id 42, while a
                            // TYPE_SESSIONS_CHANGED event reaches every observer of that type.
                            if (event.isEventForObserver(eventObserver)) {
                                if (eventObserver.listener != null) {
                                    {
                                        eventObserver.listener.onEventNotification(event);
                                        listenerAdded++;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // A failing listener is logged and skipped so the remaining observers
                            // still receive the event.
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Stale sessions lose all their subscriptions here without any unsubscribe call.
            for (WeakReference<IRomexisSession> sessionRef : todelete) {
                m_EventNotificationObservers.remove(sessionRef);
            }
        }

    }

    /**
     * Compares each live referent with ses by identity, skipping cleared references; returns null
     * when none refers to ses.
     */
    private synchronized WeakReference<IRomexisSession> getSessionRef(IRomexisSession ses) {
        synchronized (m_EventNotificationObservers) {
            for (WeakReference<IRomexisSession> sessionRef : m_EventNotificationObservers.keySet()) {
                if (sessionRef == null)
                    continue;
                IRomexisSession rx = sessionRef.get();
                if (rx == null)
                    continue;
                if (rx == ses)
                    return sessionRef;
            }
        }

        return null;
    }

    /**
     * With a null eventType the observer is removed from every type of the session, otherwise only
     * from that type; listeners match by equals.
     */
    private synchronized void removeEventListeners(IRomexisSession ses, ServerNotificationEvent eventType,
            IServerNotificationListener observer) {
        WeakReference<IRomexisSession> sessionRef = getSessionRef(ses);
        // An unknown or collected session gives a null sessionRef, so get returns null and nothing
        // changes.
        Map<Integer, List<EventObserver>> eventObservers = m_EventNotificationObservers.get(sessionRef);
        if (eventObservers == null)
            return;

        List<Integer> todeleteobservers = new ArrayList<Integer>();
        synchronized (eventObservers) {
            for (Integer key : eventObservers.keySet()) {
                if ((eventType == null) || (key.intValue() == eventType.getNotificationType())) {
                    List<EventObserver> observers = eventObservers.get(key);
                    if (observers == null)
                        continue;
                    List<EventObserver> todelete = new ArrayList<EventObserver>();
                    synchronized (observers) {
                        for (EventObserver eventObserver : observers) {
                            if (eventObserver.listener != null) {
                                if (eventObserver.listener.equals(observer)) {
                                    todelete.add(eventObserver);
                                }
                            }
                        }
                    }
                    // Removal waits until the list iteration ends, since removing during the
                    // for-each would throw ConcurrentModificationException.
                    for (EventObserver eventObserver : todelete) {
                        observers.remove(eventObserver);
                    }
                    if (observers.isEmpty()) {
                        todeleteobservers.add(key);
                    }
                    todelete.clear();
                }
            }
        }
        for (Integer key : todeleteobservers) {
            eventObservers.remove(key);
        }
        // A session left with no types loses its top-level entry, so a later subscribe rebuilds it
        // from scratch.
        if (eventObservers.isEmpty()) {
            m_EventNotificationObservers.remove(sessionRef);
        }
    }
    
    public void dumpListeners() {
	}

    @Override
    public void run() {
      // The loop has no exit: an interrupt is printed and taking resumes, so interruption does not
      // stop the thread.
      while(true) {
        try {
          ServerNotificationEvent e = m_EventQueue.take();
          if(e != null) {
            try {
              // Delivery errors are printed so one bad event does not end the thread.
              processNotifyOnEvent(e);
            } catch (RemoteException e1) {
              e1.printStackTrace();
            } catch (Exception e1) {
              e1.printStackTrace();
            }
          }
          
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }
}
