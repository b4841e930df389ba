package com.taltalor.romexis.solanna.stream.client.vlc;

/**
 * Every hook defaults to a no-op, so subclasses override only what they need. Hooks run on
 * whichever thread executes VlcEvent.run().
 */
public abstract class VlcEventListener {
    /**
     * Called when the media player reports a video output
     */
    protected void videoOutput() {}

    /**
     * Called when a snapshot has been taken
     */
    protected void snapshotTaken() {}

    /** 
     * Called when the media player starts playing
     */
    protected void mediaPlayerPlaying() {}

    /** 
     * Called when the media player has stopped
     */
    protected void mediaPlayerStopped() {}

    /** 
     * Called when the media player reaches the end of the media
     */
    protected void mediaPlayerEndReached() {}

    /** 
     * Called when recording has started
     */
    protected void recordingStarted() {
    }
    
    /** 
     * Called when recording has stopped
     */
    protected void recordingStopped() {}
}
