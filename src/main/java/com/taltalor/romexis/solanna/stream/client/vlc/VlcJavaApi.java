/*
 * Declares the player operations a caller uses: playback control, snapshots, video size,
 * statistics text, logo overlay, recording into a directory, and close.
 */
package com.taltalor.romexis.solanna.stream.client.vlc;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

public interface VlcJavaApi{
	String getVersion();
	void enableLogo(String file, boolean enable);
	boolean playMedia(String mediaUrl,String[] options);
	void pause(boolean resume);
	void stop();
	boolean restart(String mediaUrl,String[] options);
	boolean isPlaying();
	BufferedImage getSnapshot();
	Dimension getVideoDimensions();
	String getMediaStats();
	void close();
	void startRecording(String dir);
	void stopRecording();
}
