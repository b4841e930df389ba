/*
 * Callbacks for camera events. Stream status is optional, with an empty default, and all the
 * others must be implemented.
 */
package belsatec.ui;

import java.util.List;

public interface CameraStatusListener {
    public void snapshotTaken(List<String> fileName);
    public void videoClipTaken(String path, String modality);
    public void recordingStateChanged(int numLeft);
    public void freezeStateChanged(boolean frozen);
    public void displayChanged(int size);
    default void receivedStreamStatusChanged(int status) {}
}
