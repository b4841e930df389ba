/*
 * Shows recording and streaming icons side by side in a JavaFX HBox owned by one shared instance.
 * The recording and stream callbacks swap the matching icon between its on and off image on the
 * JavaFX application thread and make the box visible. The other callbacks do nothing.
 */
package belsatec.ui;

import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import belsatec.res.ui.ResUI;
import belsatec.tools.FxTools;

public class CameraStatusPanel implements CameraStatusListener {
    /**
     * This instance is created on the first getInstance call, which is synchronized so that
     * concurrent first calls still create only one.
     */
    private static CameraStatusPanel csp;

    private HBox hBox;
    private ImageView recordView;
    private ImageView streamingView;

    private Image imStreamingOn = ResUI.loadIcon("i_solanna_streaming_on.png", false);
    private Image imStreamingOff = ResUI.loadIcon("i_solanna_streaming.png", false);
    private Image imRecordingOn = ResUI.loadIcon("i_solanna_rec_on.png", false);
    private Image imRecordingOff = ResUI.loadIcon("i_solanna_rec.png", false);

    private CameraStatusPanel() {
        recordView = FxTools.createImageView(imRecordingOff);
        streamingView = FxTools.createImageView(imStreamingOff);
        // The two icons are spaced 16 pixels apart, and both start with their off image.
        hBox = new HBox(16, new Node[]{recordView, streamingView});
        hBox.setPrefHeight(48);
        hBox.setAlignment(Pos.CENTER);
    }

    public static synchronized CameraStatusPanel getInstance(){
        if (csp == null){
            csp = new CameraStatusPanel();
        }
        return csp;
    }

    public HBox getHBox() {
        return hBox;
    }

    @Override
    public void snapshotTaken(List<String> fileName) {

    }

    @Override
    public void videoClipTaken(String path, String modality) {

    }

    @Override
    public void recordingStateChanged(int numLeft) {
        // Node changes are queued onto the JavaFX application thread with runLater, whichever
        // thread calls this method.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // Zero remaining shows the off icon, and any other value, negative included, shows
                // the on icon.
                if (numLeft == 0)
                    recordView.setImage(imRecordingOff);
                else
                    recordView.setImage(imRecordingOn);
                // Each update from either callback also makes the box visible.
                hBox.setVisible(true);
            }
        });
    }

    @Override
    public void receivedStreamStatusChanged(int status) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // Any nonzero status, positive or negative, shows the streaming-on icon.
                if (status != 0)
                    streamingView.setImage(imStreamingOn);
                else
                    streamingView.setImage(imStreamingOff);
                hBox.setVisible(true);
            }
        });
    }

    @Override
    public void freezeStateChanged(boolean frozen) {

    }

    @Override
    public void displayChanged(int size) {

    }

}
