/*
 * Schedules a one-shot callback that tells a listener to stop recording after a set number of
 * seconds. startedRecording cancels any pending timer and arms a new Timer, and stoppedRecording
 * cancels it. A clip length of zero disables the timed stop.
 */
package com.taltalor.romexis.solanna.stream;

import java.util.Timer;
import java.util.TimerTask;

public class RecordingStopper {
        
    public interface Listener {
        void timedRecordingStop(int clipLength);
    }
    
    /**
     * Length in seconds; 0 means recordings are never stopped automatically.
     */
    protected int m_clipLength = 0;
    protected final Listener m_listener;
    
    protected StopperTask m_task = null;
    protected Timer m_timer = null;
    
    public class StopperTask extends TimerTask {
        
        /**
         * Captured when the task is created, so a later setClipLength does not change the length
         * reported for a recording already running.
         */
        protected final int m_clipLength;
        
        public StopperTask(int clipLength) {
            m_clipLength = clipLength;
        }

        @Override
        public void run() {
            // Runs on the Timer's own background thread, not the thread that started recording.
            m_listener.timedRecordingStop(m_clipLength);    
        }
        
    }

    public void startedRecording() {
        if (m_timer != null) {
            stoppedRecording();
        }
        
        if (m_clipLength == 0) {
            return;
        }
        
        m_timer = new Timer();
        m_task = new StopperTask(m_clipLength);
        
        // Seconds are converted to milliseconds, e.g. a length of 30 fires after 30000 ms.
        m_timer.schedule(m_task, m_clipLength * 1000);
    }

    public void stoppedRecording() {
        try
        {
            if (m_timer != null) {
                // Cancelling discards the pending task, so the listener is not called for a
                // recording stopped early.
                m_timer.cancel();
            }
        }
        catch (IllegalStateException e)
        {
            // Ignore
        }
        
        m_timer = null;
        m_task = null;
        
    }
    
    public RecordingStopper(Listener listener, int clipLength) {
        m_listener = listener;
        m_clipLength = clipLength;
    }
    
    /**
     * Only affects the next startedRecording; a timer already armed keeps its old delay.
     */
    public void setClipLength(int clipLength) {
        m_clipLength = clipLength;
    }
    
    public int getClipLength() {
        return m_clipLength;
    }
    
}
