/*
 * Plays a camera stream in one shared frame with an optional control panel, and routes the panel's
 * button callbacks and the 'F' key to the streaming client, snapshot taker and recording stopper.
 * start picks the source's first URL, shows the frame and calls startStreaming, which remembers
 * that URL so a full-screen toggle can stop, rebuild the frame and restart the same stream.
 * Full-screen state stays UNSET until the first toggle, and until then each start takes its window
 * mode and height limit from StreamSettings. Freeze, recording and monitor changes are reported to
 * the optional status listener.
 */
package com.taltalor.romexis.solanna.stream;

import com.taltalor.romexis.solanna.camera.StreamSource;
import com.taltalor.romexis.solanna.stream.client.StreamSettings;
import com.taltalor.romexis.solanna.stream.client.StreamingClient;
import com.taltalor.romexis.solanna.stream.client.StreamingClientFactory;
import com.taltalor.romexis.solanna.tools.SystemProperty;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.JFrame;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements a sample video player that plays a stream in a default video
 * frame with controls
 */
public class DefaultVideoPlayer implements SimpleControlPanel.Listener, RecordingStopper.Listener {
	private static final Logger logger = LogManager.getLogger(DefaultVideoPlayer.class);

	/**
	 * Created on the first getInstance call and reused afterwards, so all callers share one frame
	 * and one streaming client.
	 */
	private static DefaultVideoPlayer m_instance = null;

	/**
	 * Passed to the status listener's onRecording when the clip length is 0 (unlimited); a
	 * positive value passed there is the clip length instead.
	 */
	public static final int RECORDING_ON = -1;

	public static final int RECORDING_OFF = 0;

	private static final String DEFAULT_FRAME_TITLE = "Taltalor Solanna Vision";

	protected static final String PROPERTY_MONITOR = "solanna.monitor";
	protected static final String PROPERTY_CLIPLENGTH = "solanna.cliplength";
	protected static final int MONITOR_DEFAULT = 0;

	private final StreamingClient m_streamingClient;

	private DefaultVideoFrame m_videoFrame = null;

	private SimpleControlPanel m_controlPanel = null;

	private final SnapshotTaker m_snapshotTaker;

	private SnapshotTaker.Listener m_snapshotListener = null;

	/**
	 * Set by the control panel callback and cleared on each start; when null, photos fall back to
	 * the stream source.
	 */
	protected String m_selectedSnapshotUrl = null;

	protected final FullScreenKeyListener m_fullScreenKeyListener;

	private StreamSource m_streamSource = null;

	/**
	 * The URL of the last startStreaming call, reused by the 'F' key handler to restart after
	 * toggling full screen.
	 */
	private String m_streamUrl = null;

	protected boolean m_freezeActive = false;

	protected boolean m_showControls = false;

	private static final int KEYCODE_F = KeyEvent.VK_F;

	/**
	 * One-based monitor number, seeded from the monitor property, where 0 is the default and is
	 * advanced to 1 by the first switch.
	 */
	private int m_currentMonitor = 1;

	public enum FullScreenState {
		UNSET, FALSE, TRUE
	}

	/**
	 * UNSET means no toggle has happened yet; only in that state does startStreaming apply
	 * StreamSettings.
	 */
	private FullScreenState m_fullscreen = FullScreenState.UNSET;

	protected VideoPlayerStatusListener m_statusListener = null;

	/**
	 * The clip length property defaults to 0, which the recording code treats as unlimited.
	 */
	protected final RecordingStopper m_recordingStopper = new RecordingStopper(this,
			SystemProperty.getInt(PROPERTY_CLIPLENGTH, 0));

	protected class FullScreenKeyListener implements KeyListener {

		@Override
		public void keyTyped(KeyEvent e) {
			// Does nothing
		}

		@Override
		public void keyPressed(KeyEvent e) {
			// Stop, toggle and restart each catch their own errors, so a failed stop still lets
			// the frame switch mode and the stream restart.
			if (e.getKeyCode() == KEYCODE_F) {
				try {
					stopStreaming();
				} catch (Exception e1) {
					logger.catching(e1);
				}
				
				// setFullScreen disposes and redisplays the frame, so the stream is stopped first
				// and restarted afterwards.
				toggleFullScreen();
				
				try {
					startStreaming(m_streamUrl);
				} catch (Exception e1) {
					logger.catching(e1);
				}
			}
		}

		@Override
		public void keyReleased(KeyEvent e) {
			// Does nothing
		}

	}

	public static DefaultVideoPlayer getInstance() {
		if (m_instance == null) {
			m_instance = new DefaultVideoPlayer();
		}

		return m_instance;
	}

	/**
	 * Shows or hides the standard control panel
	 * 
	 * @param showControls if true, controls will be shown while player is
	 *        active. If false, controls will not be visible
	 */
	public void showControls(boolean showControls) {
		// Skips the frame rebuild when nothing changes; passing null to the frame removes the
		// panel.
		if (m_showControls == showControls)
			return;

		m_showControls = showControls;
		m_videoFrame.updateControlPanel(m_showControls ? m_controlPanel : null);
	}

	/**
	 * Creates a new video player with the default video frame and controls
	 */
	private DefaultVideoPlayer() {
		m_videoFrame = new DefaultVideoFrame(DEFAULT_FRAME_TITLE, getDefaultGraphicsConfiguration());
		m_currentMonitor = SystemProperty.getInt(PROPERTY_MONITOR, MONITOR_DEFAULT);

		m_controlPanel = new SimpleControlPanel(this);
		StreamingClientFactory f = new StreamingClientFactory();
		// The frame implements the client's media-dimensions listener and is handed to the factory
		// along with the client it creates.
		m_streamingClient = f.createStreamingClient(m_videoFrame);
		m_snapshotTaker = new SnapshotTaker();

		// Add full screen listener to respond to 'f' keypresses
		m_fullScreenKeyListener = new FullScreenKeyListener();

		// Set the video component in the frame
		Component c = m_streamingClient.getUIComponent();
		if (c != null)
			m_videoFrame.setVideoComponent(c);

		m_controlPanel.init();

		// Add window listener...
		m_videoFrame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				logger.debug("Window closing");
				// Stops streaming and hides the frame before the client is closed.
				stop();
				if (m_streamingClient != null)
					m_streamingClient.close();
			}

			@Override
			public void windowClosed(WindowEvent e) {
				logger.debug("Window closed");
			}
		});

		m_videoFrame.setFocusable(true);
		// Registered on both the frame and the client's video panel so 'F' works whichever of them
		// has keyboard focus.
		m_videoFrame.addKeyListener(m_fullScreenKeyListener);
		m_streamingClient.setVideoPanelKeyListener(m_fullScreenKeyListener);
	}

	/**
	 * Starts playing the stream specified by the stream source
	 * 
	 * @param source the stream source from which the video will be retrieved
	 */
	public void start(StreamSource source) {
		if (source == null) {
			logger.debug("Cannot play from null source");
			return;
		}

		setStreamSource(source);

		List<String> streamUrls = source.getStreamUrls();

		m_selectedSnapshotUrl = null;

		// Update the list of cameras
		m_controlPanel.setStreamSource(source);

		if (streamUrls == null || streamUrls.size() == 0) {
			// Note: can implement retry here to try
			// multiple different streams if the first
			// one fails
			logger.debug("Streaming from null url list not supported");
			return;
		}

		// Only the first URL is tried; the rest of the list is ignored.
		String streamUrl = streamUrls.get(0);

		if (streamUrl == null) {
			logger.debug("Streaming from null url not supported");
			return;
		}

		// A running stream is stopped first; stop errors are only logged, and the new stream is
		// still started.
		if (m_streamingClient.isStarted()) {
			logger.debug("Streaming is already started--stopping and restarting");
			try {
				m_streamingClient.stop();
			} catch (Exception e1) {
				logger.debug("Error stopping: " + e1.toString());
			}
		}

		// For a source named "Cam 2" the title becomes "Cam 2 - Taltalor Solanna Vision".
		m_videoFrame.setTitle(String.format("%s - %s", m_streamSource.getName(), DEFAULT_FRAME_TITLE));

		m_videoFrame.setVisible(true);

		startStreaming(streamUrl);
	}

	/**
	 * Set the stream source to be played
	 * 
	 * @param source
	 */
	public void setStreamSource(StreamSource source) {
		m_streamSource = source;
	}

	/**
	 * Stop playing and hide video player
	 */
	public void stop() {
		stopStreaming();
		m_videoFrame.setVisible(false);
	}

	public void freeze() {
		m_freezeActive = !m_freezeActive;
		m_streamingClient.freeze(m_freezeActive);

		if (m_statusListener != null)
			m_statusListener.onFreeze(m_freezeActive);
	}

	/**
	 * Switches the display for solanna video player
	 */
	public void switchDisplay() {
		// Check number of available screen devices
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] gd = ge.getScreenDevices();

		if (gd.length == 0) {
			logger.debug("No monitors detected, not switching");
			return;
		} else if (gd.length == 1) {
			logger.debug("Only one monitor, not switching");
			m_currentMonitor = 1;

			if (m_statusListener != null)
				m_statusListener.onSwitchDisplay(m_currentMonitor);
			return;
		}

		// Cycles one-based: with 3 screens, 3 wraps to 1 and 1 becomes 2; a starting value of 0
		// becomes 1.
		if (m_currentMonitor >= gd.length) {
			// Switch to first monitor
			m_currentMonitor = 1;
		} else
			m_currentMonitor++;

		logger.debug("Switching monitor to " + m_currentMonitor);
		// Moves the frame to the chosen screen's top-left corner and maximizes it there.
		Rectangle monitorBounds = gd[m_currentMonitor - 1].getDefaultConfiguration().getBounds();
		m_videoFrame.setLocation(monitorBounds.x, monitorBounds.y);
		m_videoFrame.setExtendedState(m_videoFrame.getExtendedState() | JFrame.MAXIMIZED_BOTH);

		if (m_statusListener != null)
			m_statusListener.onSwitchDisplay(m_currentMonitor);
	}

	/**
	 * Sets the listener used for snapshots
	 * 
	 * @param listener the listener is notified when the snapshot is ready and
	 *        saved to disk, or in case of error
	 */
	public void setSnapshotListener(SnapshotTaker.Listener listener) {
		m_snapshotListener = listener;
	}

	public void setVideoClipListener(VideoClipListener listener) {
		m_streamingClient.setVideoClipListener(listener);
	}

	public void setStatusListener(VideoPlayerStatusListener listener) {
		m_statusListener = listener;
	}

	public void takePhoto() {
		// Always takes one snapshot from the live client, then a second from the selected snapshot
		// URL or, when none is selected, from the stream source.
		m_snapshotTaker.takeFrom(m_streamingClient, m_snapshotListener);
		if (m_selectedSnapshotUrl != null)
			m_snapshotTaker.takeFrom(m_selectedSnapshotUrl, m_snapshotListener);
		else
			m_snapshotTaker.takeFrom(m_streamSource, m_snapshotListener);
	}

	public void setDefaultCloseOperation(int defaultCloseOperation) {
		m_videoFrame.setDefaultCloseOperation(defaultCloseOperation);
	}

	public void startRecording() {
		// The constructor always creates the panel, so the request goes through the panel's
		// recording state; the direct call serves only when no panel exists.
		if (m_controlPanel != null)
			m_controlPanel.setRecording(true);
		else
			buttonStartRecording();
	}

	public void stopRecording() {
		if (m_controlPanel != null)
			m_controlPanel.setRecording(false);
		else
			buttonStopRecording();
	}

	/**
	 * Closes solanna video player components
	 */
	public void close() {
		m_videoFrame.close();
		m_streamingClient.close();
	}

	protected void startStreaming(String streamUrl) {
		if (streamUrl == null || streamUrl.isEmpty())
			return;

		try {
			logger.debug("Start streaming " + streamUrl);

			m_streamUrl = streamUrl;

			// Only before the first full-screen toggle: the settings decide whether the frame
			// starts undecorated, and a positive max height is replaced with the screen space left
			// for video.
			if (m_fullscreen == FullScreenState.UNSET) {
				StreamSettings settings = new StreamSettings();
				if (settings.videoMaxHeight > 0 && !settings.undecorated) {
					settings.videoMaxHeight = getMaxHeightWithControlPanel();
					logger.debug("Max height: " + settings.videoMaxHeight);
				}
				m_videoFrame.setFullScreen(settings.undecorated);
				m_streamingClient.start(m_streamUrl, settings);
			} else
				m_streamingClient.start(m_streamUrl);

			// A new stream is not frozen, so a pending freeze flag is cleared and reported off.
			if (m_freezeActive)
				reportFreezeOff();
		} catch (Exception e) {
			logger.catching(e);
		}
	}

	protected void stopStreaming() {
		try {
			// If the client's stop throws, the recording stopper is not told that recording ended.
			m_streamingClient.stop();
			m_recordingStopper.stoppedRecording();
		} catch (Exception e) {
			logger.catching(e);
		}
	}

	@Override
	public void buttonStartStreaming(String streamUrl) {
		startStreaming(streamUrl);
	}

	@Override
	public void buttonStopStreaming() {
		stopStreaming();
	}

	@Override
	public void buttonTakePhoto(String snapshotUrl) {
		m_snapshotTaker.takeFrom(m_streamingClient, m_snapshotListener);
		m_snapshotTaker.takeFrom(m_selectedSnapshotUrl, m_snapshotListener);
	}

	@Override
	public void buttonFreeze() {
		freeze();
	}

	@Override
	public void buttonStartRecording() {
		// Start recording while frozen and once recording starts, turn freeze
		// off
		try {
			m_streamingClient.startRecording(null);
			m_recordingStopper.startedRecording();

			// With a 30 second clip length, onRecording(30) is sent; with 0,
			// onRecording(RECORDING_ON) is sent, meaning unlimited. Freeze is reported off only
			// when a listener exists.
			if (m_statusListener != null) {
				// A clip length of 0 means unlimited recording
				m_statusListener.onRecording(
						m_recordingStopper.getClipLength() == 0 ? RECORDING_ON
								: m_recordingStopper.getClipLength());
				reportFreezeOff();
			}
		} catch (Exception e) {
			logger.debug("Error starting recording: " + e.toString());
		}
	}

	@Override
	public void buttonStopRecording() {
		try {
			m_streamingClient.stopRecording();
			m_recordingStopper.stoppedRecording();

			if (m_statusListener != null) {
				m_statusListener.onRecording(RECORDING_OFF);
				reportFreezeOff();
			}
		} catch (Exception e) {
			logger.debug("Error stopping recording: " + e.toString());
		}
	}

	@Override
	public void selectedSnapshotUrlChanged(String snapshotUrl) {
		m_selectedSnapshotUrl = snapshotUrl;
	}

	@Override
	public void timedRecordingStop(int recordedLength) {
		logger.debug("Timed recording stop");
		// Goes through stopRecording so the control panel's recording state is updated, not only
		// the client's.
		stopRecording();
	}

	protected int getMaxHeightWithControlPanel() {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		GraphicsConfiguration config = m_videoFrame.getGraphicsConfiguration();
		int titleHeight = Toolkit.getDefaultToolkit().getScreenInsets(config).top;
		Rectangle winSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		// The space the maximum window bounds leave out of the screen height, e.g. 1080 - 1040 =
		// 40.
		int taskbarHeight = screenSize.height - winSize.height;

		// Example: 1080 screen, 60 panel, 0 top inset, 40 taskbar gives 1080 - 60 - 0 - 40 = 980
		// pixels of video height.
		return screenSize.height - m_controlPanel.getPreferredSize().height - titleHeight - taskbarHeight;
	}

	protected GraphicsConfiguration getDefaultGraphicsConfiguration() {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] gs = ge.getScreenDevices();

		if (gs.length == 1)
			return gs[0].getDefaultConfiguration();
		// With no screens the frame is created on a null configuration, which Swing treats as the
		// default screen.
		if (gs.length == 0)
			return null;

		return pickDesiredGraphicsConfiguration(gs);
	}

	/**
	 * The default implementation selects the screen given by the monitor
	 * property, or the last screen if it is not set or out of range
	 * 
	 * @param devices
	 */
	protected GraphicsConfiguration pickDesiredGraphicsConfiguration(GraphicsDevice[] devices) {
		int monitorProperty = SystemProperty.getInt(PROPERTY_MONITOR, MONITOR_DEFAULT);
		logger.debug("Detected " + devices.length + " screens, using screen " + monitorProperty);
		// The default 0 or a number above the screen count selects the last screen; otherwise the
		// one-based property indexes the array, e.g. 1 picks devices[0].
		if (monitorProperty == MONITOR_DEFAULT || monitorProperty > devices.length)
			return devices[devices.length - 1].getDefaultConfiguration();

		return devices[monitorProperty-1].getDefaultConfiguration();
	}

	protected void toggleFullScreen() {
		if (m_fullscreen == FullScreenState.UNSET) {
			StreamSettings settings = new StreamSettings();
			// The first toggle flips away from the mode the settings started in: undecorated start
			// goes to FALSE, otherwise to TRUE.
			m_fullscreen = settings.undecorated ? FullScreenState.FALSE : FullScreenState.TRUE;
		} else
			m_fullscreen = m_fullscreen == FullScreenState.FALSE ? FullScreenState.TRUE : FullScreenState.FALSE;

		m_videoFrame.setFullScreen(m_fullscreen == FullScreenState.TRUE);
	}

	protected void reportFreezeOff() {
		// Clears the flag before notifying so a later freeze call turns freeze on again.
		m_freezeActive = false;
		if (m_statusListener != null)
			m_statusListener.onFreeze(false);
	}
}
