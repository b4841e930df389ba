package com.taltalor.romexis.solanna.tools;

import java.lang.ref.WeakReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 *
 * A class for sending whisper notifications (latest value holder + background dispatch thread)
 *
 */
public class Blackboard<T> {

    private final static Logger logger = LogManager.getLogger(Blackboard.class);
    /**
     * The reporter thread is created lazily by the first setValue call, under m_valueLock, so at
     * most one is ever started per instance.
     */
    private ReporterThread m_reporterThread = null;

    private final Object m_valueLock = new Object();
    private T m_value;
    private static final long LOCK_WAIT_TIMEOUT_MS = 10000;

    private final String m_name;

    /**
     * Held weakly so the blackboard does not keep the listener alive; the reporter thread ends
     * once the listener has been collected.
     */
    private final WeakReference<Listener<T>> m_listener;

    private static final String BLACKBOARD_NAME = "Blackboard";

    /**
     * Constructor
     *
     * @param listener Listener to inform
     * @param initial Initial value
     * @param name Blackboard name (for debugging purposes)
     */
    public Blackboard(final Listener<T> listener, final T initial, String name) {

        m_name = name;

        m_listener = new WeakReference<>(listener);

        synchronized(m_valueLock) {
            // The initial value is the baseline, so it is never reported to the listener.
            m_value = initial; // Avoid calling for the first time
        }

    }

    /**
     * Set the current value
     *
     * @param newValue Value to set
     */
    public void setValue(final T newValue) {

        synchronized(m_valueLock) {

            if (null == m_reporterThread) {
                // The thread's baseline is the value from before this update, so the new value is
                // reported if it differs from that baseline.
                m_reporterThread = new ReporterThread(m_listener, m_value, BLACKBOARD_NAME + "-" + m_name);
                m_reporterThread.start();
            }

            // Only the latest value is kept, so several sets between wakeups collapse into one
            // report of the last value.
            m_value = newValue;

            // Wake up the listener thread
            m_valueLock.notify();
        }
    }

    /**
     * Listener interface
     *
     * @param <T> The value type to update
     */
    public interface Listener<T> {
        void valueUpdated(T newValue);
    }


    /**
     * Private class for the reporter thread
     */
    private class ReporterThread extends Thread {

        private final WeakReference<Listener<T>> m_listener;
        private T m_lastValue;

        /**
         * Constructor
         *
         * @param listener Listener to inform
         */
        public ReporterThread(final WeakReference<Listener<T>> listener, final T initial, String name) {
            super(name);
            m_listener = listener;
            m_lastValue = initial; // Avoid calling for the first time
        }

        @Override
        public void run() {

            boolean isDirty = false;

            try {

                while(!interrupted()) {

                    T value;

                    synchronized(m_valueLock) {

                        value = m_value;

                        // Values are compared with equals, so setting a value equal to the last
                        // reported one produces no callback.
                        if (!value.equals(m_lastValue)) {
                            isDirty = true;
                            m_lastValue = value;
                        }
                        else {
                            // The 10 s timeout lets the loop notice a collected listener even when
                            // no new value arrives.
                            m_valueLock.wait(LOCK_WAIT_TIMEOUT_MS);
                        }
                    }

                    if (m_listener.get() == null) {
                        logger.trace("Listener is gc'd--closing blackboard instance");
                        break; // We're done here
                    }

                    // Check if the lock wait has given any new values for us
                    if (isDirty) {

                        try {
                            final Listener<T> realListener = m_listener.get();

                            if (realListener == null) {
                                // Listener not here, stop the thread
                                break;
                            }

                            // Called outside m_valueLock so a slow listener does not block
                            // setValue callers; an exception from it is logged and the loop goes
                            // on.
                            realListener.valueUpdated(value);
                        } catch (final Exception e) {
                            logger.debug("Error sending blackboard value: " + e.toString(), e);
                        }

                        isDirty = false;
                    }
                }

            } catch (final InterruptedException e) {

            }

            logger.trace("Blackboard instance closed");

        }


    }

    protected boolean isAlive() {
        return m_reporterThread.isAlive();
    }
}
