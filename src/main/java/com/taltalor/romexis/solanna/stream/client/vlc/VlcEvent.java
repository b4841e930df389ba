/*
 * Wraps one native libvlc event as a Runnable for a VlcEventListener. The constructor stores the
 * event and its numeric type. run matches that type against libvlc_event_e codes and calls the
 * matching listener method, and it ignores types it does not list. A scrambled-changed event is
 * split into recording started or stopped by the sign of its payload flag.
 */
package com.taltalor.romexis.solanna.stream.client.vlc;

import com.taltalor.romexis.solanna.stream.client.vlc.NativeTypes.libvlc_event_e;
import com.taltalor.romexis.solanna.stream.client.vlc.NativeTypes.libvlc_event_t;
import com.sun.jna.Pointer;

public class VlcEvent implements Runnable {
    /**
     * Copied from event.type when the object is built, so type() and run() use the value the event
     * had at that moment.
     */
    int m_eventType = 0;

    protected final VlcEventListener m_vlcEventListener;
    protected final libvlc_event_t m_event;

    @Override
    public void run() {
		// With no listener, run does nothing.
		if (m_vlcEventListener == null) return;
		// Only six event types reach the listener. Anything else, such as 0x100 + 12 for position
		// changes, falls through with no call.
		if (m_eventType == libvlc_event_e.libvlc_MediaPlayerVout.value()) {
			m_vlcEventListener.videoOutput();
		} else if (m_eventType == libvlc_event_e.libvlc_MediaPlayerPlaying.value()) {
			m_vlcEventListener.mediaPlayerPlaying();
		} else if (m_eventType == libvlc_event_e.libvlc_MediaPlayerEndReached.value()) {
			m_vlcEventListener.mediaPlayerEndReached();
		} else if (m_eventType == libvlc_event_e.libvlc_MediaPlayerStopped.value()) {
			m_vlcEventListener.mediaPlayerStopped();
		} else if (m_eventType == libvlc_event_e.libvlc_MediaPlayerSnapshotTaken.value()) {
			// A scrambled flag of 0 maps to recordingStopped and any other value maps to
			// recordingStarted.
			m_vlcEventListener.snapshotTaken();
		}else if (m_eventType == libvlc_event_e.libvlc_MediaPlayerScrambledChanged.value()) {
			// the scrambled flag signals the recording state
			if(m_event.u.media_player_scrambled_changed.new_scrambled==0) {
				m_vlcEventListener.recordingStopped();
			}else {
				m_vlcEventListener.recordingStarted();
			}
		}
    }

    public VlcEvent(VlcEventListener vlcEventListener, libvlc_event_t event, Pointer user_data) {
        m_vlcEventListener = vlcEventListener;
        m_eventType = event.type;
        m_event = event;
    }

	public int type() {
		return m_eventType;
	}

}
