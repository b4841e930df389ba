package torrotor.ui;

import java.awt.Desktop;
import java.io.File;
import java.net.URL;

import ralradex.tools.RxLogWriter;

/**
 * Wrapper for desktop operations (browser and documents)
 */
public class DesktopWrapper {
	public DesktopWrapper() throws Error {
	}

	/**
	 * Open an URL (using browser)
	 * @param URLStr		Address of the page to be opened
	 */
	public void browse(String URLStr) {
		
		// Any failure, such as an invalid URL or no desktop support, is only logged at info level;
		// the caller gets no signal.
		try {
			URL myUrl = new URL(URLStr);
			Desktop desktop = Desktop.getDesktop();
			desktop.browse(myUrl.toURI());
		} catch (Exception e) {
			RxLogWriter.LOG.info("DesktopWrapper:browse() - Failed to open browser: " + e.getMessage());
		}
	}

	/**
	 * Open a file
	 * @param document		File to be opened
	 */
	public void open(File document) {
		// Errors opening the file are logged and swallowed in the same way.
		try {
			Desktop desktop = Desktop.getDesktop();
			desktop.open(document);
		} catch (Exception e) {
			RxLogWriter.LOG.info("DesktopWrapper:open() - Failed to open document: " + e.getMessage());
		}
	}
}
