/*
 * Describes the arguments for starting a stream process: stream URLs, snapshot URLs, port,
 * self-check port, show-window flag and language. It can be built directly from two URL lists and
 * setters, or by parsing an argument array. toCommandLine turns the current state back into a
 * flag-and-value list through the inherited addList. During parsing, each recognised flag selects
 * the list that the following plain tokens go into, and the scalar options are taken from the
 * first value collected.
 */
package ralradex.tools.process_starter;

import com.taltalor.romexis.solanna.tools.CommandLine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ralradex.tools.RxLogWriter;

public class StreamCommandLine extends CommandLine {
	protected List<String> m_streamUrls = null;
	protected List<String> m_snapshotUrls = null;
	public static final int DEFAULT_SOLANNA_SELF_CHECK_PORT = 6908;
	public static final boolean DEFAULT_SHOW_WINDOW = true;
	/**
	 * A null language makes toCommandLine leave out the --language flag entirely.
	 */
	public static final String DEFAULT_LANGUAGE = null;

	/**
	 * Stays 0 unless set or parsed, and toCommandLine emits it even then.
	 */
	protected int m_port = 0;
	protected int m_selfCheckPort = DEFAULT_SOLANNA_SELF_CHECK_PORT;
	protected boolean m_showWindow = DEFAULT_SHOW_WINDOW;
	protected String m_language = DEFAULT_LANGUAGE;

	public static final String ARGUMENT_STREAM_URLS = "--streamUrls";
	public static final String ARGUMENT_SNAPSHOT_URLS = "--snapshotUrls";
	public static final String ARGUMENT_PORT = "--port";
	public static final String ARGUMENT_SELF_CHECK_PORT = "--self-check-port";
	public static final String ARGUMENT_SHOW_WINDOW = "--showWindow";
	public static final String ARGUMENT_LANGUAGE = "--language";

	public StreamCommandLine(List<String> streamUrls, List<String> snapshotUrls) {
		m_streamUrls = streamUrls;
		m_snapshotUrls = snapshotUrls;
	}

	/**
	 * A null array leaves both URL lists null and every option at its default.
	 */
	public StreamCommandLine(String[] commandLineArguments) {
		parseArguments(commandLineArguments);
	}

	public void setPort(int port) {
		this.m_port = port;
	}

	public void setSelfCheckPort(int port) {
		this.m_selfCheckPort = port;
	}

	public int getSelfCheckPort() {
		return this.m_selfCheckPort;
	}

	public void setShowWindow(boolean showWindow) {
		this.m_showWindow = showWindow;
	}

	public void setLanguage(String language) {
		m_language = language;
	}

	@Override
	public List<String> toCommandLine() {
		// The flags are emitted in a fixed order: stream URLs, snapshot URLs, port, self-check
		// port, show window, then language if set.
		List<String> result = new ArrayList<String>(10);
		addList(result, ARGUMENT_STREAM_URLS, m_streamUrls);
		addList(result, ARGUMENT_SNAPSHOT_URLS, m_snapshotUrls);
		addList(result, ARGUMENT_PORT, Arrays.asList(new String[] { String.valueOf(m_port) }));
		addList(result, ARGUMENT_SELF_CHECK_PORT, Arrays.asList(new String[] { String.valueOf(m_selfCheckPort) }));
		addList(result, ARGUMENT_SHOW_WINDOW, Arrays.asList(new String[] { String.valueOf(m_showWindow) }));
		if(m_language != null)
			addList(result, ARGUMENT_LANGUAGE, Arrays.asList(new String[] { m_language }));
		return result;
	}

	public List<String> getStreamUrls() {
		return m_streamUrls;
	}

	public List<String> getSnapshotUrls() {
		return m_snapshotUrls;
	}

	public int getPort() {
		return m_port;
	}

	public boolean getShowWindow() {
		return m_showWindow;
	}

	public String getLanguage() {
		return m_language;
	}

	protected void parseArguments(String[] commandLineArguments) {
		if (commandLineArguments == null)
			return;
		m_streamUrls = new ArrayList<>();
		m_snapshotUrls = new ArrayList<>();
		// Receives the plain tokens that follow a flag. An unrecognised "--" token sets it to
		// null, so that token's values are dropped and each one is logged at debug level.
		List<String> currentList = null;
		List<String> ports = new ArrayList<>();
		List<String> showWindow = new ArrayList<>();
		List<String> selfCheckPorts = new ArrayList<>();
		List<String> languages = new ArrayList<>();
		for (int i = 0; i < commandLineArguments.length; ++i) {
			String arg = commandLineArguments[i];
			// Flags match by prefix, so "--port=81" selects the port list but its inline "81" is
			// never read. None of the six flags is a prefix of another, so the order of these
			// checks does not change the result.
			if (arg.startsWith(ARGUMENT_STREAM_URLS)) {
				currentList = m_streamUrls;
			} else if (arg.startsWith(ARGUMENT_SNAPSHOT_URLS)) {
				currentList = m_snapshotUrls;
			} else if (arg.startsWith(ARGUMENT_PORT)) {
				currentList = ports;
			} else if (arg.startsWith(ARGUMENT_SELF_CHECK_PORT)) {
				currentList = selfCheckPorts;
			} else if (arg.startsWith(ARGUMENT_SHOW_WINDOW)) {
				currentList = showWindow;
			} else if (arg.startsWith(ARGUMENT_LANGUAGE)) {
				currentList = languages;
			} else if (arg.startsWith("--")) {
				currentList = null;
			} else if (currentList != null) {
				currentList.add(arg);
			} else {
				RxLogWriter.LOG.debug("Unable to parse standalone command line argument: " + arg);
			}
		}
		// Only the first value counts, so "--port 80 81" gives 80. A non-numeric value makes
		// Integer.parseInt throw NumberFormatException out of the constructor.
		if (!ports.isEmpty()) {
			m_port = Integer.parseInt(ports.get(0));
		}
		if (!selfCheckPorts.isEmpty()) {
			m_selfCheckPort = Integer.parseInt(selfCheckPorts.get(0));
		}
		if (!showWindow.isEmpty()) {
			// Boolean.parseBoolean yields true only for "true" in any letter case, so a value such
			// as "yes" turns the window off.
			m_showWindow = Boolean.parseBoolean(showWindow.get(0));
		}
		if (!languages.isEmpty()) {
			m_language = languages.get(0);
		}
	}
}
