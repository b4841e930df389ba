package com.taltalor.romexis.solanna.stream.client;

import java.awt.Component;
import java.awt.event.KeyListener;

import com.taltalor.romexis.solanna.camera.RenderedImageProvider;
import com.taltalor.romexis.solanna.stream.VideoClipListener;

/**
 * Plays a camera's video stream, records clips from it, shows it in a component and provides
 * its current picture for snapshots.
 */
public interface StreamingClient extends RenderedImageProvider {

	/**
	 * Sizes of the stream's video: as sent and as shown (limited by the stream settings).
	 */
	public static class ProcessInfo {
		/**
		 * Original sizes are those the stream sends; displayed sizes are after the StreamSettings
		 * maximums.
		 */
		public int m_originalWidth;
		public int m_originalHeight;
		public int m_displayedWidth;
		public int m_displayedHeight;
	}

	/**
	 * Told the video size once the stream's first picture is known.
	 */
	public interface MediaDimensionsListener {
		void onMediaDimensions(int width, int height, ProcessInfo info);
	}

	void start(String streamUrl, StreamSettings settings) throws Exception;

	/**
	 * Starts without StreamSettings; the other start applies their maximum size and undecorated
	 * flag.
	 */
	void start(String streamUrl) throws Exception;

	void freeze(boolean frozen);

	void stop() throws Exception;

	boolean isStarted();

	boolean isPlaying();

	void startRecording(String patient) throws Exception;

	void stopRecording() throws Exception;

	boolean isRecording();

	void setVideoClipListener(VideoClipListener listener);

	void setVideoPanelKeyListener(KeyListener listener);

	Component getUIComponent();

	void close();
}
