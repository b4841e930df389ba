package com.taltalor.romexis.solanna.stream.client.vlc;

import com.taltalor.romexis.solanna.stream.SnapshotTaker;
import com.taltalor.romexis.solanna.stream.VideoClipListener;
import com.taltalor.romexis.solanna.stream.client.StreamSettings;
import com.taltalor.romexis.solanna.stream.client.StreamingClient;
import com.taltalor.romexis.solanna.tools.SystemProperty;
import com.sun.jna.NativeLibrary;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Streaming client backed by libvlc. VLC events arrive through the VlcEventListener overrides, and
 * recordings are first written under a fixed raw file name, then moved to a per-clip file when
 * recording stops.
 */
public class VlcStreamingClient extends VlcEventListener implements StreamingClient {

    /** Logger */
    private static final Logger logger = LogManager.getLogger(VlcStreamingClient.class);

    /** VLC plugin path environment variable */
    public static final String VLC_PLUGIN_PATH = "VLC_PLUGIN_PATH";

    /** Default libvlc location in case nothing else is defined */
    private static final String DEFAULT_LIBVLC_PATH_WIN = "libvlc";

    /** Default libvlc location in case nothing else is defined */
    private static final String DEFAULT_LIBVLC_PATH_MAC_OS = "libvlc/lib";

    /** Development time libvlc location */
    private static final String DEV_ENV_LIBVLC_PATH_WIN = "../../../native_lib/libvlc_win";

    /** Development time libvlc location */
    private static final String DEV_ENV_LIBVLC_PATH_MAC_OS = "../../../native_lib/libvlc_mac_os/lib";

    /** Library */
    public static final String LIBVLC = "libvlc";

    /** Logo for recording info */
    public static final String LOGO_RECORD = "x-taltalor-record.png";

    /** Logo for freeze info */
    public static final String LOGO_FREEZE = "x-taltalor-freeze.png";

    /** Property: Caching in MS */
    public static final String PROPERTY_NETWORK_CACHING = "solanna.caching";

    /** Property: Debug */
    public static final String PROPERTY_DEBUG = "solanna.debug";

    /** Legacy supplemental LibVLC parameters for low latency mode */
    public static final String PROPERTY_VLC_PARAMS = "solanna.vlc.params";

    /** Supplemental LibVLC parameters for low latency mode */
    public static final String PROPERTY_VLC_LOWLATENCY_PARAMS = "solanna.vlc.lowlatency.params";

    /** Default supplemental LibVLC parameters */
    public static final String PROPERTY_VLC_DEFAULT_PARAMS = "solanna.vlc.default.params";

    /** Property: Logo feature on / off */
    public static final String PROPERTY_LOGO = "solanna.logo";

    /** Fine tuning: Stream client mode */
    public static final String PROPERTY_MODE = "solanna.mode";

    /** Toggle sound on */
    public static final String PROPERTY_SOUND = "solanna.sound";

    /** Fine tuning: mode = lowlatency */
    public static final String MODE_LOWLATENCY = "lowlatency";

    /** Fine tuning: When the media starts playing, time before trying to get resolution (ms) */
    public static final String PROPERTY_RESOLUTION_WAIT = "solanna.resolution.wait";

    /** Fine tuning: When the media starts playing, how many times to try getting the resolution */
    public static final String PROPERTY_RESOLUTION_TRIES = "solanna.resolution.tries";

    /** Default mode: Default parameters */
    public static final String DEFAULT_DEFAULT_PARAMS = "";

    /** Default LibVLC parameters for low latency mode */
    public static final String DEFAULT_LOWLATENCY_PARAMS = "rtsp-tcp;"
        + "rtsp-rtp-reorder-threshold=0;"
        + "rtsp-frame-buffer-size=400000;"
        + "clock-jitter=60;"
        + "rtsp-pcr-offset=60;"
        + "avcodec-hw=none;"
        + "avcodec-options={flags=low_delay,framedrop,strict=experimental}";

    /** Avcodec hardware parameter prefix */
    public static final String PARAMETER_AVCODEC_HW = "avcodec-hw=";

    /** Listener for callbacks */
    protected final MediaDimensionsListener m_listener;

    /** Process information */
    protected ProcessInfo m_processInfo = new ProcessInfo();

    /** Stream settings */
    protected StreamSettings m_streamSettings = null;

    /** Stream url */
    protected String m_streamUrl = null;

    /** Temp dir */
    protected final String m_tempDir;

    /** VLC library */
    protected VlcLibrary m_vlcLibrary;

    /** Video panel */
    protected VlcVideoPanel m_vlcVideoPanel = null;

    /** Started flag. False if not yet started or explicitly stopped. */
    protected boolean m_started = false;

    /** Current recording */
    protected String m_recordingFile = null;

    /** Current recording flag */
    protected boolean m_recordingFlag = false;

    /** End reached flag */
    protected boolean m_endReachedFlag = false;

    /** Current recording patient */
    private String m_recordingPatient = null;

    /** Caching */
    protected final int m_networkCachingMs;

    /** Hardware flag */
    protected String m_avcodecHw = null;

    /** Raw video file */
    protected final String m_rawVideoFileName;

    /** Raw video extension */
    protected static final String RAW_VIDEO_FILE_EXTENSION = ".mp4";

    /** Video clip listener */
    protected VideoClipListener m_videoClipListener = null;

    /**
     * Constructor
     *
     * @param listener the listener for callbacks
     */
    public VlcStreamingClient(MediaDimensionsListener listener) {
        logger.debug("VLC streaming client");

        // Logo images are extracted to this directory and later passed to VLC by their full path
        // here.
        m_tempDir = System.getProperty("java.io.tmpdir");
        m_listener = listener;
        // Base name VLC records into. recordingStopped expects the finished recording at this name
        // plus RAW_VIDEO_FILE_EXTENSION.
        m_rawVideoFileName = SnapshotTaker.defaultFilename("rawvideo", "");

        // Log VLC_PLUGIN_PATH if it is set
        String vlcPluginPath = System.getenv(VLC_PLUGIN_PATH);
        if (vlcPluginPath != null && !vlcPluginPath.isEmpty()) {
            logger.debug(VLC_PLUGIN_PATH + ": " + vlcPluginPath);
        } else {
            // On Windows a missing VLC_PLUGIN_PATH is not logged.
            if (!VlcLibrary.isWindows()) {
                logger.debug(VLC_PLUGIN_PATH + " system variable is not set");
            }
        }

        // Try to find nativelib from default location
        String libVlcLocation = null;
        String defaultPath = null;
        if (VlcLibrary.isWindows()) {
            defaultPath = DEFAULT_LIBVLC_PATH_WIN;
        } else {
            defaultPath = DEFAULT_LIBVLC_PATH_MAC_OS;
        }

        // The relative path resolves against the process working directory. Only an existing
        // directory is accepted, otherwise the development path is tried.
        File libVlcDir = new File(defaultPath);
        if (libVlcDir.exists() && libVlcDir.isDirectory()) {
            // Default libvlc path
            libVlcLocation = defaultPath;
        } else {
            logger.debug("libvlc folder does not exist or is not a directory: " + defaultPath.toString());

            // Use development time path
            String libVlcNative = null;
            if (VlcLibrary.isWindows()) {
                libVlcNative = DEV_ENV_LIBVLC_PATH_WIN;
            } else {
                libVlcNative = DEV_ENV_LIBVLC_PATH_MAC_OS;
            }

            libVlcDir = new File(libVlcNative);
            if (libVlcDir.exists() && libVlcDir.isDirectory()) {
                logger.debug("Using libvlc from path " + libVlcNative);
                libVlcLocation = libVlcNative;
            } else {
                logger.debug("libvlc directory not found!");
            }
        }

        // The libvlc directory goes first so it comes before the java.library.path entries in
        // jna.library.path.
        List<String> paths = new ArrayList<String>();
        if (libVlcLocation != null) {
            paths.add(libVlcLocation);
        }

        // Collect the java.library.path entries as search paths as well
        String latestPath = null;
        String existingPath = System.getProperty("java.library.path");

        if (existingPath != null && !existingPath.isEmpty()) {
            for (String path : existingPath.split(File.pathSeparator)) {
                String cleanPath = path.trim();
                if (!cleanPath.isEmpty()) {
                    paths.add(cleanPath);
                }
            }
        }

        latestPath = System.getProperty("jna.library.path");
        if (latestPath == null) {
            latestPath = "";
        }

        // Any existing jna.library.path value is kept in front and ends with a separator, so the
        // new entries join as separate items. On Windows, "C:\a" becomes "C:\a;libvlc;" followed
        // by each java.library.path entry and ";".
        if (!latestPath.isEmpty()) {
            if (!latestPath.endsWith(File.pathSeparator)) {
                latestPath += File.pathSeparator;
            }
        }

        // Append all paths to jna.library.path
        for (String path : paths) {
            logger.debug("Adding path to jna.library.path path: " + path.toString());
            latestPath = latestPath + path + File.pathSeparator;
        }

        System.setProperty("jna.library.path", latestPath);

        // Get the paths from the system properties
        String javaLibraryPath = System.getProperty("java.library.path");
        String jnaLibraryPath = System.getProperty("jna.library.path");

        logger.debug("java.library.path: " + javaLibraryPath);
        logger.debug("jna.library.path: " + jnaLibraryPath);

        // Initialize nativelib from this location
        if (libVlcLocation != null) {

            logger.debug("Setting libvlc path to native lib search path: " + libVlcLocation.toString());
            // Registers the directory with JNA for the "libvlc" name in addition to the
            // jna.library.path change above.
            NativeLibrary.addSearchPath("libvlc", libVlcLocation.toString());

            m_vlcLibrary = new VlcLibrary(new String[] { libVlcLocation.toString() });
        } else {
            // Initialize nativelib without search path
            m_vlcLibrary = new VlcLibrary(new String[] {});
        }

        m_vlcLibrary.setListener(this);

        // Initialize VLC
        List<String> args = new ArrayList<String>();
        args.add("--no-video-title-show");

        // Disable sound if so defined
        if (!SystemProperty.getBoolean(PROPERTY_SOUND, true)) {
            args.add("--no-audio");
        }

        // With the base name "rawvideo…", recordingStopped looks for "rawvideo….mp4".
        String mrl = String.format("--input-record-path=%s", m_rawVideoFileName);
        args.add(mrl);
        if (SystemProperty.getBoolean(PROPERTY_DEBUG, false)) {
            args.add("-vvvv");
        }

        // Exact, case-sensitive match. Any other value, including unset, selects the default mode.
        if (SystemProperty.getString(PROPERTY_MODE, "").equals(MODE_LOWLATENCY)) {
            // Add the low latency parameters
            m_networkCachingMs = 0;
            // The new property takes precedence, then the legacy solanna.vlc.params. With neither
            // set, DEFAULT_LOWLATENCY_PARAMS is used.
            if (SystemProperty.getString(PROPERTY_VLC_LOWLATENCY_PARAMS, null) != null) {
                args.addAll(getVlcParametersFromProperty(PROPERTY_VLC_LOWLATENCY_PARAMS, DEFAULT_LOWLATENCY_PARAMS));
            } else {
                if (SystemProperty.getString(PROPERTY_VLC_PARAMS, null) != null) {
                    // Fall back to the legacy property
                    args.addAll(getVlcParametersFromProperty(PROPERTY_VLC_PARAMS, DEFAULT_LOWLATENCY_PARAMS));
                } else {
                    args.addAll(getVlcParametersFromProperty(PROPERTY_VLC_LOWLATENCY_PARAMS, DEFAULT_LOWLATENCY_PARAMS));
                }
            }
        } else {
            // The defaults: rtsp over tcp, with caching and advanced user level params
            args.add("--rtsp-tcp");
            args.addAll(getVlcParametersFromProperty(PROPERTY_VLC_DEFAULT_PARAMS, DEFAULT_DEFAULT_PARAMS));
            // Network caching defaults to 500 ms. It is applied per media in defaultMediaOptions,
            // not as a global argument.
            m_networkCachingMs = SystemProperty.getInt(PROPERTY_NETWORK_CACHING, 500);
        }

        // Store the interesting hardware flag parameter
        m_avcodecHw = findAvcodecHwParameter(args);

        // Initialize Vlc
        try {
            // If init throws, the error is logged, the library is dropped so the no-op API is used,
            // and m_vlcVideoPanel stays null, so getUIComponent returns null.
            m_vlcLibrary.init(args.toArray(new String[args.size()]));
            m_vlcVideoPanel = new VlcVideoPanel(m_vlcLibrary.getVideoSurface());

            // Resize the video surface to match the video panel
            m_vlcVideoPanel.addComponentListener(new ComponentAdapter() {
                // Keeps the native video surface component the same size as the panel on every
                // resize.
                public void componentResized(ComponentEvent e) {

                    m_vlcVideoPanel.getVideoSurface().component().setSize(e.getComponent().getSize());

                }
            });

        } catch (VlcException e) {
            logger.catching(e);
            m_vlcLibrary = null;
        }

        // Try using the logo feature
        if (isLogoFeatureEnabled()) {
            try {
                // Extraction failure is only logged. Later enableLogoFile calls still pass the
                // temp path to VLC.
                extractLogoFiles();
            } catch (IOException e) {
                logger.warn("Could not extract logo files, ignoring: " + e.toString());
            }
        }
    }

    /**
     * Stores the media dimensions and notifies the listener
     *
     * @param width media width
     * @param height media height
     */
    public void onMediaDimensions(int width, int height) {
        logger.debug("On media dim " + width + "x" + height);

        m_processInfo.m_originalWidth = width;
        m_processInfo.m_originalHeight = height;
        // Width and height are clamped independently, so aspect ratio is not kept. For example,
        // 1920x1080 with a 1280x720 maximum gives 1280x720, and 800x1080 gives 800x720. The
        // listener still receives the unclamped size.
        m_processInfo.m_displayedWidth = Math.min(width, m_streamSettings.videoMaxWidth);
        m_processInfo.m_displayedHeight = Math.min(height, m_streamSettings.videoMaxHeight);

        if (m_listener != null) {
            m_listener.onMediaDimensions(width, height, m_processInfo);
        }
    }

    /**
     * @see com.taltalor.romexis.solanna.stream.client.StreamingClient#start(java.lang.String, com.taltalor.romexis.solanna.stream.client.StreamSettings)
     */
    @Override
    public void start(String streamUrl, StreamSettings settings) throws Exception {

        m_streamUrl = streamUrl;
        m_streamSettings = settings;

        // m_started is set only after playMedia returns without throwing.
        playMedia();

        m_started = true;
    }

    /**
     * @see com.taltalor.romexis.solanna.stream.client.StreamingClient#start(java.lang.String)
     */
    @Override
    public void start(String streamUrl) throws Exception {
        // Reuses the settings from the previous start. On the first call, default StreamSettings
        // are used.
        if (m_streamSettings != null) {
            start(streamUrl, m_streamSettings);
        } else {
            start(streamUrl, new StreamSettings());
        }
    }

    /**
     * Starts playing media
     */
    protected void playMedia() {
        vlcJavaApi().playMedia(m_streamUrl, defaultMediaOptions());
    }

    /**
     * @see com.taltalor.romexis.solanna.stream.client.StreamingClient#restart()
     */
    public void restart() {
        // Uses the URL and options from the last start, so start must have run first.
        vlcJavaApi().restart(m_streamUrl, defaultMediaOptions());
    }

    /**
     * Returns the default media options
     *
     * @return the media options
     */
    protected String[] defaultMediaOptions() {
        // In default mode with no extra parameters, this is just ":network-caching=500". In low
        // latency mode it is ":network-caching=0" plus ":avcodec-hw=none".
        List<String> options = new ArrayList<String>();
        options.add(":network-caching=" + m_networkCachingMs);
        if (m_avcodecHw != null) {
            options.add(":" + m_avcodecHw);
        }

        for (String elem : options) {
            logger.debug("Video option: " + elem);
        }

        return options.toArray(new String[0]);
    }

    /**
     * @see com.taltalor.romexis.solanna.stream.client.StreamingClient#freeze(boolean)
     */
    @Override
    public void freeze(boolean frozen) {
        // Send the media stats to the log
        logger.debug(vlcJavaApi().getMediaStats());

        // The freeze logo is shown before pausing, and removed before resuming.
        if (frozen) {
            enableLogoFile(LOGO_FREEZE);
        } else {
            disableLogoFile();
        }

        vlcJavaApi().pause(frozen);
    }

    /**
     * @see com.taltalor.romexis.solanna.stream.client.StreamingClient#stop()
     */
    @Override
    public void stop() throws Exception {

        vlcJavaApi().stop();
        m_started = false;
    }

    /**
     * @see com.taltalor.romexis.solanna.stream.client.StreamingClient#isStarted()
     */
    @Override
    public boolean isStarted() {
        return m_started;
    }

    /**
     * @see com.taltalor.romexis.solanna.stream.client.StreamingClient#isPlaying()
     */
    @Override
    public boolean isPlaying() {
        return vlcJavaApi().isPlaying();
    }

    /**
     * @see com.taltalor.romexis.solanna.stream.client.StreamingClient#startRecording(java.lang.String)
     */
    @Override
    public void startRecording(String patient) throws Exception {

        // Patient and target file are kept until recordingStopped hands them to the clip listener.
        m_recordingPatient = patient;

        m_recordingFile = SnapshotTaker.defaultFilename("video", "mp4");
        enableLogoFile(LOGO_RECORD);
        // m_recordingFlag becomes true only when the recordingStarted event arrives, not here.
        vlcJavaApi().startRecording(m_recordingFile);
    }

    /**
     * @see com.taltalor.romexis.solanna.stream.client.StreamingClient#stopRecording()
     */
    @Override
    public void stopRecording() throws Exception {
        disableLogoFile();
        vlcJavaApi().stopRecording();

        // If the stream ended while recording, recordingStopped is run from here. It does nothing
        // if an earlier recordingStopped call has already cleared m_recordingFlag, so the clip is
        // reported at most once.
        if (m_endReachedFlag) {
            m_endReachedFlag = false;
            recordingStopped();
        }
    }

    /**
     * @see com.taltalor.romexis.solanna.stream.client.StreamingClient#isRecording()
     */
    @Override
    public boolean isRecording() {
        return m_recordingFlag;
    }

    /**
     * @see com.taltalor.romexis.solanna.stream.client.StreamingClient#setVideoClipListener(com.taltalor.romexis.solanna.stream.VideoClipListener)
     */
    @Override
    public void setVideoClipListener(VideoClipListener listener) {
        m_videoClipListener = listener;
    }

    /**
     * @see StreamingClient#setVideoPanelKeyListener()
     */
    @Override
    public void setVideoPanelKeyListener(KeyListener listener) {
        if (m_vlcVideoPanel == null) {
            return;
        }
        // The surface must be focusable to receive key events.
        m_vlcVideoPanel.getVideoSurface().component().setFocusable(true);
        m_vlcVideoPanel.getVideoSurface().component().addKeyListener(listener);
    }

    /**
     * @see com.taltalor.romexis.solanna.stream.client.StreamingClient#getUIComponent()
     */
    @Override
    public Component getUIComponent() {
        return m_vlcVideoPanel;
    }

    /**
     * @see com.taltalor.romexis.solanna.stream.client.StreamingClient#close()
     */
    @Override
    public void close() {
        try {
            // Stop failures are logged so the native close still runs.
            stop();
        } catch (Exception e) {
            logger.catching(e);
        }
        vlcJavaApi().close();
    }

    /**
     * @see com.taltalor.romexis.solanna.stream.SnapshotProvider#provide()
     */
    public RenderedImage provide() {
        return vlcJavaApi().getSnapshot();
    }

    /**
     * Extracts the logo files
     *
     * @throws IOException
     */
    protected void extractLogoFiles() throws IOException {
        extractLogoFile(LOGO_RECORD);
        extractLogoFile(LOGO_FREEZE);
    }

    /**
     * Extracts a logo file
     *
     * @param fileName logo file name
     * @throws IOException
     */
    protected void extractLogoFile(String fileName) throws IOException {
        // An existing file in the temp directory is kept as is, and is not refreshed from the
        // resource.
        Path p = Paths.get(m_tempDir, fileName);
        if (p.toFile().exists()) {
            // Already extracted
            return;
        } else {
            // The name has no leading slash, so it resolves relative to the package of the runtime
            // class.
            try (InputStream is = getClass().getResourceAsStream(fileName)) {
                if (is == null) {
                    throw new IOException("Resource not found!");
                }

                // Write the logo image to temp directory to enable enabling the logo image
                Files.copy(is, p, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Enables a logo
     */
    protected void enableLogoFile(String fileName) {
        // Try using the logo
        if (!isLogoFeatureEnabled()) {
            return;
        }

        Path p = Paths.get(m_tempDir, fileName);
        vlcJavaApi().enableLogo(p.toString(), true);
    }

    /**
     * Disables any logo
     */
    protected void disableLogoFile() {
        // Try using the logo
        if (!isLogoFeatureEnabled()) {
            return;
        }

        // Always passes the freeze logo path with false, whichever logo was enabled. This clears
        // the record logo too.
        Path p = Paths.get(m_tempDir, LOGO_FREEZE);
        vlcJavaApi().enableLogo(p.toString(), false);
    }

    /**
     * Returns the VLC API, or a no-op implementation if the library is not available
     *
     * @return the VLC API
     */
    protected VlcJavaApi vlcJavaApi() {
        // The fallback does nothing and returns null, false or an empty string, so callers need no
        // null checks on the library.
        if (m_vlcLibrary != null) {
            return m_vlcLibrary;
        } else {
            return new VlcJavaApi() {
                @Override
                public String getVersion() {
                    return null;
                }

                @Override
                public void enableLogo(String logoFile, boolean enable) {
                }

                @Override
                public boolean playMedia(String mrl, String[] mediaOptions) {
                    return false;
                }

                @Override
                public void pause(boolean paused) {
                }

                @Override
                public void stop() {
                }

                @Override
                public boolean isPlaying() {
                    return false;
                }

                @Override
                public BufferedImage getSnapshot() {
                    return null;
                }

                @Override
                public Dimension getVideoDimensions() {
                    return null;
                }

                @Override
                public String getMediaStats() {
                    return "";
                }

                @Override
                public void close() {
                }

                @Override
                public void startRecording(String filename) {
                }

                @Override
                public void stopRecording() {
                }

                @Override
                public boolean restart(String mediaUrl, String[] mediaOptions) {
                    return false;
                }
            };
        }
    }

    /* (non-Javadoc)
     * @see com.taltalor.romexis.solanna.stream.client.vlc.VlcEventListener#videoOutput()
     */
    @Override
    protected void videoOutput() {

        // Obtain the screen size in a separate thread
        final int resolutionWait = SystemProperty.getInt(PROPERTY_RESOLUTION_WAIT, 300);
        final int resolutionTries = SystemProperty.getInt(PROPERTY_RESOLUTION_TRIES, 3);

        logger.debug("Playing now, resolution fetch in " + resolutionWait + " ms for " + resolutionTries + " times");

        // Polls on its own thread so the VLC event callback is not blocked by the sleeps.
        Thread t = new Thread() {
            public void run() {
                for (int i = 0; i < resolutionTries; i++) {

                    // Each try sleeps first. An interrupt only shortens that wait, and the loop
                    // continues.
                    try {
                        Thread.sleep(resolutionWait);
                    } catch (InterruptedException e) {
                        // Ignore
                    }

                    logger.debug("Getting dimensions now, try #" + i);
                    if (m_vlcLibrary == null) {
                        // Already closed?
                        return;
                    }

                    Dimension d = m_vlcLibrary.getVideoDimensions();
                    // A null dimension counts as a failed try without a log line. Zero-sized
                    // dimensions are logged and retried.
                    if (d != null) {
                        // Zero dimensions may be reported; try again
                        if (d.width != 0 && d.height != 0) {
                            onMediaDimensions(d.width, d.height);
                            return;
                        } else {
                            logger.debug("Zero dimensions reported, ignoring");
                            if (i == resolutionTries - 1) {
                                logger.debug("Giving up trying to get the resolution");
                            }
                        }
                    }
                }
            }
        };

        t.start();
    }

    /* (non-Javadoc)
     * @see com.taltalor.romexis.solanna.stream.client.vlc.VlcEventListener#mediaPlayerPlaying()
     */
    @Override
    protected void mediaPlayerPlaying() {
    }

    /* (non-Javadoc)
     * @see com.taltalor.romexis.solanna.stream.client.vlc.VlcEventListener#mediaPlayerStopped()
     */
    @Override
    protected void mediaPlayerStopped() {
    }

    /* (non-Javadoc)
     * @see com.taltalor.romexis.solanna.stream.client.vlc.VlcEventListener#mediaPlayerEndReached()
     */
    @Override
    protected void mediaPlayerEndReached() {
        logger.debug("Media player end reached!");

        // This is an interesting situation in which the recording should be automatically stopped from our end
        // Remember this as soon as recording stops
        if (m_recordingFlag) {
            m_endReachedFlag = true;
        }
    }

    /* (non-Javadoc)
     * @see com.taltalor.romexis.solanna.stream.client.vlc.VlcEventListener#recordingStarted()
     */
    @Override
    protected void recordingStarted() {
        logger.debug("Recording started");

        // A recording-started event with no pending target file does not mark recording as active.
        if (m_recordingFile != null) {
            m_recordingFlag = true;
        }
    }

    /* (non-Javadoc)
     * @see com.taltalor.romexis.solanna.stream.client.vlc.VlcEventListener#recordingStopped()
     */
    @Override
    protected void recordingStopped() {
        logger.debug("Recording stopped");

        if (m_recordingFlag) {
            // The flag and the pending file and patient are cleared before the slow move, so a
            // repeated call finds nothing to do.
            m_recordingFlag = false;

            if (m_recordingFile != null) {
                String file = m_recordingFile;
                m_recordingFile = null;
                String patient = m_recordingPatient;
                m_recordingPatient = null;

                try {
                    // We have to move the file from its initial location to the recording file path
                    Path p1 = Paths.get(m_rawVideoFileName + RAW_VIDEO_FILE_EXTENSION);
                    Path p2 = Paths.get(file);

                    // Retries the move for up to 3000 ms while the raw file is not yet movable.
                    waitAndMoveFile(p1, p2, 3000);

                    if (m_videoClipListener != null) {
                        m_videoClipListener.videoClipTaken(m_streamUrl, file, patient);
                    }
                } catch (IOException e) {
                    if (m_videoClipListener != null) {
                        // On failure the listener gets the target file name, even though nothing
                        // was written there.
                        m_videoClipListener.videoClipFailed(m_streamUrl, file, patient, 1400, e.toString());
                    }
                }
            }
        }
    }

    /**
     * Moves a file, retrying until the move succeeds or the given time has elapsed
     *
     * @param p1 source path
     * @param p2 target path
     * @param milliseconds maximum time to keep retrying
     * @throws IOException if the file could not be moved
     */
    private void waitAndMoveFile(Path p1, Path p2, int milliseconds) throws IOException {
        // 3000 ms gives 15 attempts, 200 ms apart. The sleep after the last failed attempt adds
        // one more interval.
        int checkInterval = 200;
        int rounds = milliseconds / checkInterval;

        IOException lastException = null;
        boolean success = false;

        try {
            for (int i = 0; i < rounds; i++) {
                try {
                    Files.move(p1, p2);
                    success = true;
                    break;
                } catch (IOException e) {
                    lastException = e;
                    logger.debug("Wait round #" + i);
                    Thread.sleep(checkInterval);
                }
            }
        } catch (InterruptedException e) {
            // We just quit
        }

        if (!success) {
            throw lastException;
        }
    }

    /**
     * Returns the VLC parameters defined in the given property
     * Property value is expected to follow semicolon -notation
     *
     * @param propertyName property name
     * @param defaultValue default value, if property name is not given
     * @return the parameters in double minus format
     */
    private List<String> getVlcParametersFromProperty(String propertyName, String defaultValue) {
        List<String> result = new ArrayList<String>();

        String propertyValue = SystemProperty.getString(propertyName, defaultValue);

        // "rtsp-tcp;clock-jitter=60" becomes "--rtsp-tcp" and "--clock-jitter=60". Empty segments,
        // such as those from a trailing ";", are skipped.
        String[] values = propertyValue.split(";");
        for (int i=0; i < values.length; i++) {
            if (values[i] != null && !values[i].isEmpty()) {
                // Make sure all params are in double minus format
                result.add("--" + values[i].trim());
                logger.debug("LibVLC parameter: --" + values[i].trim());
            }
        }

        return result;
    }

    /**
     * Find avcodec hardware parameter, if applicable
     *
     * @param parameters the LibVLC parameters
     * @return the last avcodec hardware parameter without leading dashes, or null
     */
    private String findAvcodecHwParameter(List<String> parameters) {
        String result = null;

        // Cut the first two characters from each value
        for (String elem : parameters) {
            // Every parameter is expected to start with "--". For "-vvvv" this leaves "vvv", which
            // never matches.
            String plainElem = elem.substring(2);
            if (plainElem.startsWith(PARAMETER_AVCODEC_HW)) {
                result = plainElem;
            }
        }

        return result;
    }

    /**
     * Returns true, if logo feature is enabled
     *
     * @return true if the logo feature is enabled
     */
    private static boolean isLogoFeatureEnabled() {
        // Read on every call, so changing the property at runtime affects later logo calls.
        return SystemProperty.getBoolean(PROPERTY_LOGO, true);
    }
}
