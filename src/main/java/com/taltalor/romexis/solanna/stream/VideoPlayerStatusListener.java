/*
 * Receives player status changes. Implementing receivedStreamStatusChanged is optional because its
 * default implementation ignores the event.
 */
package com.taltalor.romexis.solanna.stream;

public interface VideoPlayerStatusListener {

    void onFreeze(boolean on);

    void onRecording(int onRecording);

    void onSwitchDisplay(int onSwitchDisplay);

    default void receivedStreamStatusChanged(int streamStatus) {
    }

    void onAskPhoto();

}
