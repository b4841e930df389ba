package belsatec.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import ralradex.tools.RxLogWriter;

/**
 * This class provides means to read program legal notices from an external file
 * included inside a JAR file.
 */
public class LegalNotices {

	// The legal notices read from the file
	private List<String> m_legalNotices = null;

	// Divider text separating different parts (bodies of text) in the file
	private static final String NOTICE_DIVIDER = ">--->--->--->--->--->--->--->--->--->--->--->--->--->--->--->--->--->--->--->--->--->--->--->--->--->--->--->--->--->";

	// Message returned when no notices could be read
	private static final String MSG_UNABLE_TO_READ = "(Unable to read legal notices file)";

	// The buffer size for read operations on this resource
	private static final int READ_BUF_SIZE = 16384;

	// Helper method that creates and initializes a LegalNotices object using the
	// specified resource pathname
	public static LegalNotices fromLocalJarFile(String fileName) {
		// Never returns null. If the resource is missing or unreadable, the list stays empty and
		// toString returns MSG_UNABLE_TO_READ.
		LegalNotices result = new LegalNotices();
		result.readFromResource(fileName);
		return result;
	}

	// Construct an empty LegalNotices object
	private LegalNotices() {
		m_legalNotices = new ArrayList<>();
	}

	// Open the resource specified and read its contents
	private void readFromResource(String resourceName) {
		// Resolved through the class loader, so the name is relative to the classpath root and
		// takes no leading slash.
		InputStream is = this.getClass().getClassLoader().getResourceAsStream(resourceName);

		if (is == null) {
			RxLogWriter.LOG.info("Could not open notice file resource " + resourceName);
			return;
		}

		readFromStream(is);

		try {
			is.close();
		} catch (IOException e) {
			// This really shouldn't happen
		}
	}

	// Implementation of reading from an input stream and storing the read notices
	// to memory
	private void readFromStream(InputStream is) {

		// Read the whole file in fairly large chunks

		StringBuilder sb = new StringBuilder();
		char[] readBuffer = new char[READ_BUF_SIZE];

		// Always decoded as UTF-8, independent of the platform default charset.
		InputStreamReader isr = new InputStreamReader(is, Charset.forName("UTF-8"));

		try {

			int readChars = 0;

			while ((readChars = isr.read(readBuffer)) != -1) {
				// Only readChars characters are appended, because a read can fill the buffer
				// partially.
				sb.append(new String(readBuffer, 0, readChars));
			}

		} catch (IOException e) {
		
			// If the read fails, return without populating m_legalNotices
			RxLogWriter.LOG.info("Error reading notice file resource: " + e.toString());
			// On failure the list stays empty and any partially read text is discarded.
			return;

		} finally {
			try {
				isr.close();
			} catch (IOException e) {
				// This really shouldn't happen
			}
		}

		// Convert the read string to a list of different notices
		String notices = sb.toString();

		// The divider is compiled as a regex. It contains only '>' and '-', which need no
		// escaping. Trailing empty strings are dropped from the split.
		m_legalNotices = Pattern.compile(NOTICE_DIVIDER).splitAsStream(notices).collect(Collectors.toList());
	}

	// Formats the notices to a string
	@Override
	public String toString() {

		// Handle reading errors
		if (m_legalNotices.size() == 0) {
			return MSG_UNABLE_TO_READ;
		}

		// Append every element of the list to a stringBuilder, each followed
		// by the divider
		StringBuilder sb = new StringBuilder();

		// A divider follows every notice, including the last. For example, the notices "A" and "B"
		// become "A", divider, "B", divider.
		for (String elem : m_legalNotices) {
			sb.append(elem);
			sb.append(NOTICE_DIVIDER);
		}

		return sb.toString();
	}

}
