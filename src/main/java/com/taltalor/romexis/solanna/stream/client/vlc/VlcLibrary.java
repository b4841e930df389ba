package com.taltalor.romexis.solanna.stream.client.vlc;

import com.taltalor.romexis.solanna.stream.SnapshotTaker;
import com.taltalor.romexis.solanna.stream.client.vlc.NativeTypes.libvlc_callback_t;
import com.taltalor.romexis.solanna.stream.client.vlc.NativeTypes.libvlc_event_e;
import com.taltalor.romexis.solanna.stream.client.vlc.NativeTypes.libvlc_event_manager_t;
import com.taltalor.romexis.solanna.stream.client.vlc.NativeTypes.libvlc_event_t;
import com.taltalor.romexis.solanna.stream.client.vlc.NativeTypes.libvlc_instance_t;
import com.taltalor.romexis.solanna.stream.client.vlc.NativeTypes.libvlc_media_player_t;
import com.taltalor.romexis.solanna.stream.client.vlc.NativeTypes.libvlc_media_stats_t;
import com.taltalor.romexis.solanna.stream.client.vlc.NativeTypes.libvlc_media_t;
import com.taltalor.romexis.solanna.tools.StreamTools;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VlcLibrary implements VlcJavaApi {

	private static final Logger logger = LogManager.getLogger(VlcLibrary.class);

	public static final String LIBVLC_WIN  = "libvlc";
	public static final String LIBVLC_MAC  = "vlc";
	public static final String LIBVLCCORE_MAC  = "vlccore";
	public static final String OSNAME_WINDOWS = "win";

	/* Enum values from the C headers.
	 * TODO: The values could be parsed from the C header files automatically. */

	// Logo option values.
	protected static final int LOGO_ENABLE = 0;
	protected static final int LOGO_FILE = 1;
	protected static final int LOGO_X = 2;
	protected static final int LOGO_Y = 3;
	protected static final int LOGO_DELAY = 4;
	protected static final int LOGO_REPEAT = 5;
	protected static final int LOGO_OPACITY = 6;
	protected static final int LOGO_POSITION = 7;

	/** Timeout when waiting for snapshot taking to finish */
	protected static final int SNAPSHOT_WAIT_MAX_TIMEOUT_MS = 5000;

	/* END enum values */

	/** libvlc loaded as a native C library */
	protected ILibVlc m_libVlc = null;

	/** Native instance handle */
	protected libvlc_instance_t m_instance = null;

	/** Native handle to the media player */
	protected libvlc_media_player_t m_media_player_instance = null;

	/** Native handle to loaded/running medium in the player */
	protected libvlc_media_t m_media_instance = null;

	/** Native handle to event manager**/
	protected libvlc_event_manager_t m_media_player_event_manager = null;

	/** Callback for native libvlc events**/
	protected libvlc_callback_t m_callback = null;
	
	/** The component to wrap the OS specific video surface */
	private VideoSurface m_videoSurface;

	/** The video surface */
	protected Canvas m_canvas = null;

	/** libvlc event listener */
	protected VlcEventListener m_listener = null;

	/** Asynchronous event executor */
	private final ExecutorService m_eventExecutor =
			Executors.newSingleThreadExecutor();

	/** Snapshot latch for waiting when taking snapshot */
	private CountDownLatch m_snapshotLatch = null;

	/** Used to poll dynamic media information */
	private libvlc_media_stats_t m_media_stats = null;

	/* These variables save information of the playing media. */
	private String m_mrl = null;
	private String[] m_mediaOptions = null;
	private boolean m_paused = false;
	
	/**
	 * libvlc event callback.
	 */
	private class VlcCallback implements libvlc_callback_t {

		@Override
		public void callback(libvlc_event_t event, Pointer userData)
		{

			// The snapshot event only releases a waiting getSnapshot() and is never forwarded to
			// the listener.
			if(event.type == libvlc_event_e.libvlc_MediaPlayerSnapshotTaken.value()) {

				if(m_snapshotLatch != null)
					m_snapshotLatch.countDown();
			}
			else if (event.type == libvlc_event_e.libvlc_MediaPlayerScrambledChanged.value()) {
			
				// The union type must be set before read() so the scrambled-change payload is
				// decoded. Other events are forwarded without reading the union.
				event.u.setType(com.taltalor.romexis.solanna.stream.client.vlc.NativeStructs.media_player_scrambled_changed .class);
				event.u.read();
				VlcEvent ev = new VlcEvent(m_listener, event, userData);
				// Listener work runs on the single-thread executor, so it stays off the native
				// callback thread and events arrive in the order libvlc sent them.
				m_eventExecutor.submit(ev);	
				
			}
			else
			{
				VlcEvent ev = new VlcEvent(m_listener, event, userData);
				m_eventExecutor.submit(ev);
			}

		}
	}

	/**
	 * Creates the library wrapper, using a list of additional native library search paths
	 * @param searchPath if not null, additional search paths; if null the library will be
	 * searched from the system locations.
	 */
	public VlcLibrary(String[] searchPath)
			throws IllegalArgumentException
	{
		// Add search paths if given
		if(searchPath != null)
		{
			for(String path : searchPath) {
				// Search paths are registered under the platform library name, so they take effect
				// only if added before init() loads the library.
				NativeLibrary.addSearchPath(vlcLibraryName(), path);
			}
		};
	}

	/**
	 * Sets a listener for libvlc events.
	 * @param listener
	 */
	public void setListener(VlcEventListener listener)
	{
		m_listener = listener;
	}

	/**
	 * Initialize the libvlc instance
	 * @param args libvlc initialisation arguments
	 * @throws VlcException
	 */
	public void init(String[] args) throws VlcException
	{
		// On non-Windows, vlccore is loaded before vlc is loaded through JNA.
		if(!isWindows())
			System.loadLibrary(LIBVLCCORE_MAC);

		// Load library with jna
		this.m_libVlc = Native.load(vlcLibraryName(), ILibVlc.class);

		String nativeVersion = this.m_libVlc.libvlc_get_version();

		logger.debug("libvlc ver: " + nativeVersion);

		// args must be non-null, and its length is passed as the argument count.
		m_instance = m_libVlc.libvlc_new(args.length, args);

		if(m_instance == null)
			throw new VlcException("Could not create a libvlc instance");

		// Var init
		m_videoSurface = createVideoSurface();

		if(m_videoSurface == null)
			throw new VlcException("Could not create a video surface");

		m_media_player_instance = m_libVlc.libvlc_media_player_new(m_instance);
		m_media_player_event_manager = m_libVlc.libvlc_media_player_event_manager(m_media_player_instance);

		// Subscribe to vlc events
		subscribeNativeEvents(m_media_player_event_manager);
	}

	private void subscribeNativeEvents(libvlc_event_manager_t event_manager)
	{
		logger.debug("subscribeNativeEvents()");

		// The callback is kept in a field so JNA keeps it reachable while libvlc holds it.
		// Detaching must pass this same object.
		m_callback = new VlcCallback();

		// This relies on media player events having contiguous values from MediaChanged to
		// ChapterChanged, inclusive. Events outside that range are never attached.
		for(libvlc_event_e event : libvlc_event_e.values()) {
			
			// Only media player events get the callback
			if (event.value() >= libvlc_event_e.libvlc_MediaPlayerMediaChanged.value() &&
					event.value() <= libvlc_event_e.libvlc_MediaPlayerChapterChanged.value())
			m_libVlc.libvlc_event_attach(event_manager, event.value(), m_callback, null);
		}
	}

	private void unsubscribeNativeEvents(libvlc_event_manager_t event_manager)
	{
		logger.debug("unsubscribeNativeEvents()");
		// This does nothing if events were never subscribed. Clearing m_callback afterwards makes
		// a second close() skip the detach.
		if(m_callback != null) {
			for(libvlc_event_e event : libvlc_event_e.values()) {
				
				// Only media player events were subscribed
				if (event.value() >= libvlc_event_e.libvlc_MediaPlayerMediaChanged.value() &&
						event.value() <= libvlc_event_e.libvlc_MediaPlayerChapterChanged.value())
				
				m_libVlc.libvlc_event_detach(event_manager, event.value(), m_callback, null);
			}

			m_callback = null;
		}
	}

	/**
	 * Get the video output surface for this instance.
	 * @return
	 */
	public VideoSurface getVideoSurface()
	{
		return this.m_videoSurface;
	}

	/**
	 * Check if the operating system is windows.
	 *
	 * @return boolean value
	 */
	protected static boolean isWindows()
	{
		String osName = java.lang.System.getProperty("os.name").toLowerCase();

		// The name is lowercased first, so "Windows 10" matches "win".
		if(osName.contains(OSNAME_WINDOWS))
			return true;
		else
			return false;
	}

	/**
	 *
	 * @return
	 */
	protected String vlcLibraryName()
	{
		if(VlcLibrary.isWindows())
			return LIBVLC_WIN;
		else
			return LIBVLC_MAC;
	}

	//
	// API functions for libvlc
	//

	/* (non-Javadoc)
	 * @see com.taltalor.romexis.solanna.stream.client.vlc.VlcJavaApi#getVersion()
	 */
	@Override
	public String getVersion()
	{
		return m_libVlc.libvlc_get_version();
	}

	/* (non-Javadoc)
	 * @see com.taltalor.romexis.solanna.stream.client.vlc.VlcJavaApi#playMedia(java.lang.String, java.lang.String[])
	 */
	@Override
	public boolean playMedia(String mrl, String[] mediaOptions)
	{
		prepareMedia(mrl, mediaOptions);
		play();
		return true;
	}

	/* (non-Javadoc)
	 * @see com.taltalor.romexis.solanna.stream.client.vlc.VlcJavaApi#enableLogo(java.lang.String, boolean)
	 */
	@Override
	public void enableLogo(String logoFile, boolean enable)
	{
		// Set parameters, enable logo overlay
		m_libVlc.libvlc_video_set_logo_int(m_media_player_instance, LOGO_X, 16);
		// The logo is placed 16 pixels from the left and top edges at full opacity (255).
		m_libVlc.libvlc_video_set_logo_int(m_media_player_instance, LOGO_Y, 16);
		m_libVlc.libvlc_video_set_logo_int(m_media_player_instance, LOGO_OPACITY, 255);
		m_libVlc.libvlc_video_set_logo_string(m_media_player_instance, LOGO_FILE, logoFile);
		// Enable logo overlay
		m_libVlc.libvlc_video_set_logo_int(m_media_player_instance, LOGO_ENABLE, enable ? 1 : 0);
	}

	/* (non-Javadoc)
	 * @see com.taltalor.romexis.solanna.stream.client.vlc.VlcJavaApi#pause(boolean)
	 */
	@Override
	public void pause(boolean paused)
	{
		if(paused) {
			// m_paused is tracked because isPlaying() counts a paused player as playing.
			m_paused = true;
			m_libVlc.libvlc_media_player_set_pause(m_media_player_instance, 1);
		}
		else {
			m_paused = false;
			m_libVlc.libvlc_media_player_set_pause(m_media_player_instance, 0);
		}
	}

	/* (non-Javadoc)
	 * @see com.taltalor.romexis.solanna.stream.client.vlc.VlcJavaApi#stop()
	 */
	@Override
	public void stop()
	{
		// The paused flag is cleared even when no player exists.
		m_paused = false;
		if(m_media_player_instance == null)
			return;

		m_libVlc.libvlc_media_player_stop(m_media_player_instance);
	}

	/* (non-Javadoc)
	 * @see com.taltalor.romexis.solanna.stream.client.vlc.VlcJavaApi#restart(java.lang.String, java.lang.String[])
	 */
	@Override
	public boolean restart(String mrl, String[] mediaOptions)
	{
		stop();

		// Apply a small delay before playing the stream again
		StreamTools.graceSleep();

		return this.playMedia(mrl, mediaOptions);
	}

	/* (non-Javadoc)
	 * @see com.taltalor.romexis.solanna.stream.client.vlc.VlcJavaApi#isPlaying()
	 */
	@Override
	public boolean isPlaying()
	{
		// if paused, state is not playing.. but we do know that we are playing still.
		return ((m_libVlc.libvlc_media_player_is_playing(m_media_player_instance) == 1) || m_paused) ? true : false;
	}

	/* (non-Javadoc)
	 * @see com.taltalor.romexis.solanna.stream.client.vlc.VlcJavaApi#close()
	 */
	@Override
	public void close()
	{
		// Events are detached before the player that owns the event manager is released, and the
		// libvlc instance is released last.
		unsubscribeNativeEvents(m_media_player_event_manager);

		if(m_media_player_instance != null)
			m_libVlc.libvlc_media_player_release(m_media_player_instance);

		if(m_instance != null)
			m_libVlc.libvlc_release(m_instance);

		m_media_player_instance = null;
		m_instance = null;
	}

	/* (non-Javadoc)
	 * @see com.taltalor.romexis.solanna.stream.client.vlc.VlcJavaApi#getMediaStats()
	 */
	@Override
	public String getMediaStats()
	{
		// m_media_stats is only created by initializeCurrentMedia, so media must have been
		// prepared before stats are polled. The struct is filled in place by the native call.
		m_libVlc.libvlc_media_get_stats(m_media_instance, m_media_stats);

		String result = "Input bitrate: " +m_media_stats.f_input_bitrate +", demux bitrate " +m_media_stats.f_demux_bitrate +
				", demux corrupted " +m_media_stats.i_demux_corrupted +", lost pics "+ m_media_stats.i_lost_pictures +
				", displayed pics " +m_media_stats.i_displayed_pictures + ", read bytes " +m_media_stats.i_read_bytes +
				", demux read bytes " +m_media_stats.i_demux_read_bytes;

		return result;

	}

	/* (non-Javadoc)
	 * @see com.taltalor.romexis.solanna.stream.client.vlc.VlcJavaApi#getSnapshot()
	 */
	@Override
	public BufferedImage getSnapshot()
	{

		// Load the result image
		BufferedImage result = null;
		// Temporary file to hold snapshot
		File file = new File(SnapshotTaker.defaultFilename("vlc", "png"));

		// Only one snapshot can run at a time. A concurrent call returns null instead of waiting.
		if(m_snapshotLatch != null) {
			logger.debug("Already in progress of taking snapshot, ignoring");
			return null;
		}

		// TO take snapshot, use a CountDownLatch. VlcCallback will notify us when receiving
		// the MediaPlayerSnapshotTaken event from libvlc. Then we can proceed to get the snapshot file.
		m_snapshotLatch = new CountDownLatch(1);

		// Video output 0 is used, and width and height of 0 keep the original video size.
		m_libVlc.libvlc_video_take_snapshot(m_media_player_instance, 0, file.getAbsolutePath(), 0, 0);

		try
		{
			// Wait for the event, at most until the timeout.
			boolean ok = m_snapshotLatch.await(SNAPSHOT_WAIT_MAX_TIMEOUT_MS, TimeUnit.MILLISECONDS);

			logger.debug("Snapshot latch released: " +ok);
			result = ImageIO.read(file);
			file.delete();

		} catch (InterruptedException | IOException e)
		{
			logger.debug("Error taking snapshot: " +e.toString());
		} finally {
			// The latch is always cleared, even after an error, so the next snapshot can start.
			m_snapshotLatch = null;
		}

		return result;
	}

	/* (non-Javadoc)
	 * @see com.taltalor.romexis.solanna.stream.client.vlc.VlcJavaApi#getVideoDimensions()
	 */
	@Override
	public Dimension getVideoDimensions()
	{
		IntByReference size_x = new IntByReference();
		IntByReference size_y = new IntByReference();

		// Returns null when there is no player or when libvlc reports a nonzero result for video
		// output 0.
		if(m_media_player_instance == null)
			return null;

		int result = m_libVlc.libvlc_video_get_size(m_media_player_instance, 0, size_x, size_y);

		if(result == 0)
			return new Dimension(size_x.getValue(), size_y.getValue());
		else
			return null;
	}

	/* (non-Javadoc)
	 * @see com.taltalor.romexis.solanna.stream.client.vlc.VlcJavaApi#startRecording(java.lang.String)
	 */
	@Override
	public void startRecording(String filename)
	{
		// Change to recording
		try {
			// JNA throws UnsatisfiedLinkError at call time when the function is not exported.
			// Recording is then skipped with only a warning.
			m_libVlc.libvlc_media_player_set_record(m_media_player_instance, 1);

		}catch (UnsatisfiedLinkError e)
		{
			logger.warn("Unable to find recording start function in libvlc--maybe stock library. Cannot start recording.");
		}
	}

	/* (non-Javadoc)
	 * @see com.taltalor.romexis.solanna.stream.client.vlc.VlcJavaApi#stopRecording()
	 */
	@Override
	public void stopRecording()
	{
		try {
			// A missing record function is treated the same way as in startRecording: a warning is
			// logged and nothing else happens.
			m_libVlc.libvlc_media_player_set_record(m_media_player_instance, 0);

		}catch (UnsatisfiedLinkError e)
		{
			logger.warn("Unable to find recording start function in libvlc--maybe stock library. Cannot stop recording.");
		}
	}


	/**
	 * Play current media.
	 */
	protected void play()
	{
		// The video surface is attached before every play.
		attachVideoSurface();
		m_libVlc.libvlc_media_player_play(m_media_player_instance);
	}



	/**
	 * Attaches a video surface to the player.
	 */

	public void attachVideoSurface() {

		if(m_videoSurface != null)
		{
			// Attaching to a hidden component is refused, so play() throws IllegalStateException
			// until the canvas is visible.
			if(!m_videoSurface.component().isVisible()) throw new IllegalStateException("Video surface not visible");

			logger.debug("Reattach");
			m_videoSurface.attach(m_libVlc, m_media_player_instance);

		}
		else
			logger.debug("Unable to attach video surface, it has not been inited");
	}


	/**
	 *
	 * @param mrl
	 * @param mediaOptions
	 */
	protected void prepareMedia(String mrl, String[] mediaOptions)
	{
		m_mediaOptions = mediaOptions;
		m_mrl = mrl;
		initializeCurrentMedia();
	}

	/**
	 * Initialize a native media instance with given
	 * mrl and options
	 */
	private void initializeCurrentMedia()
	{
		// The previous media is released before a new one replaces it, so only one native media
		// handle is held at a time.
		if(m_media_instance != null)
		{
			m_libVlc.libvlc_media_release(m_media_instance);
			m_media_instance = null;
		}

		m_media_instance = createMediaInstance(m_mrl, m_mediaOptions);

		if(m_media_instance != null) {

			// mediaOptions must be non-null. An empty array adds no options.
			if(m_mediaOptions.length > 0)
				for(String mediaOption: m_mediaOptions) {
					m_libVlc.libvlc_media_add_option(m_media_instance, mediaOption);
				}

			m_libVlc.libvlc_media_player_set_media(m_media_player_instance, m_media_instance);
		} else {
			logger.error("Failed to create native media resource for " + m_mrl);
		}

		// A fresh stats struct is created even when media creation failed.
		m_media_stats = new libvlc_media_stats_t();
	}

	/**
	 * Given a mrl and a list of options, create a native media instance
	 * @param mrl
	 * @param options
	 * @return
	 */
	private libvlc_media_t createMediaInstance(String mrl, String[] options)
	{
		libvlc_media_t result;

		if (mrl.contains("://"))
			result = m_libVlc.libvlc_media_new_location(m_instance, mrl);
		else
			// Assume we are getting a file path
			result = m_libVlc.libvlc_media_new_path(m_instance, mrl);

		return result;
	}

	/**
	 * Create a native surface on a new canvas,
	 * a Windows surface on Windows, a macOS surface otherwise
	 * @return
	 */
	protected VideoSurface createVideoSurface()
	{
		VideoSurface result = null;

		Canvas canvas = new Canvas();
		// The light gray background shows while no video is drawn.
		canvas.setBackground(Color.LIGHT_GRAY);

		if(isWindows()) {
			logger.debug("Create windows video surface");
			result = new WindowsVideoSurface(canvas);
		}
		else {
			logger.debug("Create mac video surface");
			result = new MacVideoSurface(canvas);
		}

		return result;
	}
}
