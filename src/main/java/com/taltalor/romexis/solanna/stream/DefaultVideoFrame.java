package com.taltalor.romexis.solanna.stream;

import com.taltalor.romexis.solanna.stream.client.StreamingClient;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Toolkit;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DefaultVideoFrame extends JFrame implements StreamingClient.MediaDimensionsListener {
	private static final long serialVersionUID = 4687704604856252510L;

	private static final Logger logger = LogManager.getLogger(DefaultVideoFrame.class);

	/** Video component */
	private Component m_videoComponent = null;

	/** Control panel width */
	private int m_controlPanelWidth;

	/** Control panel height */
	private int m_controlPanelHeight;

	private JPanel m_controlPanel = null;

	/** Defines whether full screen is on or off */
	private boolean m_fullscreen = false;

	/** Contains info from the most recent playback */
	protected StreamingClient.ProcessInfo m_processInfo = null;

	/**
	 * Creates the video frame
	 * 
	 * @param title
	 * @param gc Null or default graphics configuration
	 */
	public DefaultVideoFrame(String title, GraphicsConfiguration gc) {
		// A null gc makes the frame use the default screen.
		super(title, gc);
		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
		setResizable(true);
		setAlwaysOnTop(true);
		// Closing disposes the frame but keeps this object, so the same frame can be shown again
		// later.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		pack();
		setFocusable(true);
	}

	public void updateControlPanel(JPanel controlPanel) {
		logger.debug("updateControlPanel()");
		m_controlPanel = controlPanel;
		updateComponents();
	}

	/**
	 * Sets the video UI component to show
	 * 
	 * @param c
	 */
	public void setVideoComponent(Component c) {
		m_videoComponent = c;
		logger.debug("Add video comp");

		updateComponents();
	}

	/**
	 * Rebuilds the content pane from scratch. The video goes in first so the Y-axis box layout
	 * places it above the controls. In full screen the control panel is left out and its recorded
	 * size is zero.
	 */
	protected void updateComponents() {
		getContentPane().removeAll();

		// Add video component first
		if (m_videoComponent != null)
			add(m_videoComponent);

		// Add control panel if necessary
		if (m_controlPanel != null && !m_fullscreen) {
			m_controlPanelHeight = m_controlPanel.getPreferredSize().height;
			m_controlPanelWidth = 0;
			add(m_controlPanel);
		} else {
			m_controlPanelHeight = 0;
			m_controlPanelWidth = 0;
		}

		pack();
	}

	@Override
	public void onMediaDimensions(int width, int height, StreamingClient.ProcessInfo info) {
		m_processInfo = info;
		handleMediaDimensions(m_processInfo);
	}

	/**
	 * Outside full screen, uses the native stream size when no display limit is set (displayed width 0) or the stream
	 * fits within it. For example, 1280x720 with a 40 px control panel gives a 1280x760 content
	 * pane. Otherwise the window is maximized.
	 */
	protected void handleMediaDimensions(StreamingClient.ProcessInfo info) {
		if (info == null)
			return;

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		logger.debug("Check screen " + info.m_originalWidth + " " + screenSize.getWidth());

		if (!m_fullscreen && (info.m_displayedWidth == 0 || info.m_originalWidth <= info.m_displayedWidth)) {
			// If original stream dimensions are <= the max allowed
			// then use the original size to make pixel-to-pixel conversion

			// Set the size
			getContentPane()
					.setPreferredSize(new Dimension(info.m_originalWidth,
							info.m_originalHeight + (m_controlPanel != null ? m_controlPanel.getPreferredSize().height : 0)));
			pack();
			setExtendedState(JFrame.NORMAL);

			logger.debug("W " + info.m_originalWidth + ", H " + info.m_originalHeight);
		} else {
			// Use full screen (maximize window)
			pack();
			setExtendedState(getExtendedState() | JFrame.MAXIMIZED_BOTH);

			logger.debug("Use full screen for this");
		}
	}

	public void toggleFullScreen() {
		logger.debug("Toggling full screen");
		m_fullscreen = !m_fullscreen;
		setFullScreenState(m_fullscreen);
	}

	public void setFullScreen(boolean fullscreen) {
		// Returning early avoids the dispose and re-show below when nothing changes.
		if (m_fullscreen == fullscreen) {
			// Already in requested state
			logger.debug("Already full screen");
			return;
		}

		logger.debug("Set full screen " + fullscreen);
		m_fullscreen = fullscreen;
		setFullScreenState(m_fullscreen);
	}

	protected void setFullScreenState(boolean fullscreen) {
		// The frame must not be displayable when decorations change, so it is disposed first and
		// shown again at the end.
		dispose();
		if (fullscreen) {
			setExtendedState(JFrame.NORMAL);
			setUndecorated(m_fullscreen);

			updateComponents();

			setExtendedState(getExtendedState() | JFrame.MAXIMIZED_BOTH);
		} else {
			setUndecorated(m_fullscreen);

			updateComponents();

			// Leaving full screen restores the size from the last reported stream dimensions.
			handleMediaDimensions(m_processInfo);
		}
		setFocusable(true);
		setVisible(true);
	}

	public void close() {
		logger.debug("Close");
	}
}
