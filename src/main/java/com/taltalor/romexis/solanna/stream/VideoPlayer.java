/*
 * Operations a video player offers to its controller, most of them toggles that flip a current
 * state rather than setting a value.
 */
package com.taltalor.romexis.solanna.stream;

public interface VideoPlayer {

    void freezeToggle();

    void askPhoto();

    void selectStreamUrl(int urlIndex);

    /**
     * Start/Stop recording.
     */
    void toggleRecording();

    void toggleLowLatencyMode();

    void toggleFullScreen();

    void close();

}
