package ralradex.tools.process_starter;

import com.taltalor.romexis.solanna.camera.StreamSource;
import com.taltalor.romexis.solanna.tools.SystemProperty;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxRes;
import ralradex.tools.RxTools;

/**
 * Start a new process that runs the solanna stream application.
 * The actual location of the starter application may come from
 * properties.
 */
public class StreamAppStarter extends ProcessStarter 
{
	/**
	 * Property name for using custom jar name to be executed.
	 */
	public static final String SOLANNA_STREAM_APPLICATION_JAR_PROPERTY = "solanna.jar";
	
	/**
	 * Default jar name for SOLANNA_STREAM_APPLICATION_JAR_PROPERTY
	 */
	public static final String DEFAULT_SOLANNA_JAR = "SolannaStreamApp.jar";
	
	/**
	 * Environment variable for optional manual positioning of VLC libraries
	 */
	public static final String VLC_PLUGIN_PATH = "VLC_PLUGIN_PATH";
	
	/**
	 * Path to VLC plugins on Mac OS, folder name part only. E.g. "libvlc/plugins".
	 */
	private static final String DEFAULT_VLC_PLUGIN_PATH_MAC_OS = "libvlc/plugins";
	
	/**
	 * Development environment path to VLC plugins on Mac OS, folder name part only.
	 */
	private static final String DEV_ENV_VLC_PLUGIN_PATH_MAC_OS = "../native_lib/libvlc_mac_os/plugins";

	/**
	 * Path to VLC library files for Mac OS, folder name part only. E.g. "libvlc/lib".
	 */
	private static final String DEFAULT_LIBVLC_PATH_MAC_OS = "libvlc/lib";
	
	/**
	 * Development environment path to libvlc for Mac OS.
	 */
	private static final String DEV_ENV_LIBVLC_PATH_MAC_OS = "../native_lib/libvlc_mac_os/lib";

	/**
	 * Application library location on other systems than Mac OS.
	 */
	private static final String DEFAULT_LIBVLC_PATH_WIN = "libvlc";

	/**
	 * Development environment libvlc location on other systems than Mac OS.
	 */
	private static final String DEV_ENV_LIBVLC_PATH_WIN = "../native_lib/libvlc_win";
		
	/**
	 * Configuration parameters.
	 */
	public static class Config
	{
		public ArrayList<String> vmParameters = null;
		public boolean showWindow             = true;
		/**
		 * TCP/IP port to listen to.
		 * Zero means to use default.
		 */
		public int port             = 0;
		
		/**
		 * Self check port to listen to.
		 * Zero means to disable self check service.
		 */
		public int selfCheckPort    = 0;		
	}

	/**
	 * Configuration parameters, empty for default values.
	 */
	protected Config m_config = null;
	
	/**
	 * Start the JRE with this starter.
	 * @param listener
	 */
	public StreamAppStarter(Listener listener)
	{
		super(listener);
		// The system property overrides the JAR name. A relative name is resolved against the
		// working directory when the process starts.
		String jarFile = SystemProperty.getString(SOLANNA_STREAM_APPLICATION_JAR_PROPERTY, DEFAULT_SOLANNA_JAR);
		setJarFileName(jarFile);
		
		m_config = new Config();
	}
	
	/**
	 * Optional configuration.
	 * @param config
	 */
	public void setConfig(Config config)
	{
		m_config = config;
		// config must not be null. Its vmParameters replace the current list after pruning.
		setVmParameters(config.vmParameters);
	}

	/**
	 * Start a VLC stream player.
	 * @param ss Stream source providing the stream and snapshot URLs.
	 */
	public void start(StreamSource ss)
	{
		StreamCommandLine streamCommandLine = new StreamCommandLine(ss.getStreamUrls(), ss.getSnapshotUrls());
		// The stream port is only passed when positive, so zero keeps its default. A self check
		// port of zero is passed on and leaves self check disabled, as Config describes.
		if (m_config.port > 0)
			streamCommandLine.setPort(m_config.port);
		if (m_config.selfCheckPort >= 0)
			streamCommandLine.setSelfCheckPort(m_config.selfCheckPort);
		streamCommandLine.setShowWindow(m_config.showWindow);
		streamCommandLine.setLanguage(RxRes.getLanguage());
		
		// Runs before super.start so the library path is already in m_vmParameters when the launch
		// thread builds the command.
		addLibVLCToLibraryPath();
		
		// Set environment variables
		HashMap<String, String> map = new HashMap<>();
		// A VLC_PLUGIN_PATH already set in this environment is passed on unchanged. A path is
		// searched for only on Mac OS and only when none is set.
		String pluginPath = System.getenv(VLC_PLUGIN_PATH);
		if ((pluginPath == null || pluginPath.isEmpty()) && RxTools.isMacOS())
		{
			// Only for Mac OS
			File f = new File(DEFAULT_VLC_PLUGIN_PATH_MAC_OS);
			try
			{
				// The installed location is tried first, then the development one, both relative
				// to the working directory.
				if (f.exists() && f.isDirectory())
				{
					pluginPath = f.getCanonicalPath();
				}
				else
				{
					f = new File(DEV_ENV_VLC_PLUGIN_PATH_MAC_OS);
					if (f.exists() && f.isDirectory())
						pluginPath = f.getCanonicalPath();
				}
			}
			catch (IOException e)
			{
				// If canonicalising fails, no plugin path is injected.
				RxLogWriter.LOG.error("Could not determine canonical path!", e);
				RxLogWriter.LOG.catching(e);
			}
		}
		if (pluginPath != null && !pluginPath.isEmpty())
			map.put(VLC_PLUGIN_PATH, pluginPath);
		// An empty map means no variables are injected.
		setEnvironmentVariables(map);

		super.start(streamCommandLine);
	}
	
	/*
	 * Set Java "library path" for finding the libvlc native libraries,
	 * using the installed location or, failing that, the development
	 * environment location.
	 */
	private void addLibVLCToLibraryPath()
	{
		if (m_vmParameters == null)
			m_vmParameters = new ArrayList<>();

		// Check if we are running in an installed production environment
		File f = new File(RxTools.isMacOS() ? DEFAULT_LIBVLC_PATH_MAC_OS : DEFAULT_LIBVLC_PATH_WIN);

		// If neither the installed nor the development folder exists, no library path is added.
		if (!f.exists() || !f.isDirectory())
		{
			RxLogWriter.LOG.info("Directory does not exist: " + f.getPath());
			
			// No, we're in a development environment
			f = new File(RxTools.isMacOS() ? DEV_ENV_LIBVLC_PATH_MAC_OS : DEV_ENV_LIBVLC_PATH_WIN);
			if (!f.exists() || !f.isDirectory())
				return;
		}
		
		// Finally, add to java.library.path
		String libPath;
		try
		{
			libPath = f.getCanonicalPath();
		}
		catch (IOException e)
		{
			RxLogWriter.LOG.catching(e);
			return;
		}
		
		RxLogWriter.LOG.info("addLibVLCToLibraryPath: Using library path: " + libPath);
		String prefixLibPath = "-Djava.library.path=";
		// The "-D" prefix lets this pass isAllowedVmParameter.
		addVMParameter(prefixLibPath + libPath);
	}
}
