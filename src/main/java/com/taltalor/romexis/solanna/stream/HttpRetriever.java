package com.taltalor.romexis.solanna.stream;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements asynchronous HTTP retrieving
 */
public class HttpRetriever {
	private static final Logger logger = LogManager.getLogger(HttpRetriever.class);

	protected boolean m_forceLocalFilename = false;
	
	protected boolean m_deleteAfterwards = false;

	protected Listener m_listener = null;

	public void setForceLocalFilename(boolean force) {
		m_forceLocalFilename = force;
	}

	public void setListener(Listener listener) {
		m_listener = listener;
	}	
	
	public void setDeleteAfterwards(boolean deleteAfterwards) {
		m_deleteAfterwards = deleteAfterwards;
	}

	/**
	 * Thread that retrieves a file in the background
	 */
	public class RetrieveThread extends Thread {
		protected final URL m_url;

		protected final String m_filename;

		protected static final int BUFFER_SIZE = 65535;

		/**
		 * Copied from the retriever when the thread is created, so later setter calls do not
		 * affect a running download.
		 */
		protected boolean m_forceLocalFilename = false;

		protected boolean m_deleteAfterwards = false;
		
		public RetrieveThread(URL url, String filename, boolean forceLocalFilename,
				boolean deleteAfterwards) {
			m_url = url;
			m_filename = filename;
			m_forceLocalFilename = forceLocalFilename;
			m_deleteAfterwards = deleteAfterwards;
		}

		@Override
		public void run() {
			HttpURLConnection conn = null;

			int responseCode = -1;
			String responseMessage = "Connection failed before completion";
			String useFilename = m_filename;
			boolean fileComplete = false;

			try {
				conn = (HttpURLConnection) m_url.openConnection();

				responseCode = conn.getResponseCode();
				responseMessage = conn.getResponseMessage();

				// always check for HTTP response code first
				if (responseCode == HttpURLConnection.HTTP_OK) {
					String contentType = conn.getContentType();
					int contentLength = conn.getContentLength();

					// A server-supplied name replaces only the file name, next to the caller's
					// path. For example, "/tmp/snap.jpg" with server name "a/b.jpg" becomes
					// "/tmp/b.jpg".
					if (!m_forceLocalFilename) {
						String serverFilename = findFilename(conn);
						if (serverFilename != null) {
							Path p = Paths.get(useFilename);
							// Keep only the name part so the server cannot choose another directory
							Path serverName = Paths.get(serverFilename).getFileName();
							if (serverName != null)
								useFilename = p.resolveSibling(serverName).toString();
						}
					}

					logger.debug("Content-Type = " + contentType);
					logger.debug("Content-Length = " + contentLength);
					logger.debug("fileName = " + useFilename);

					// opens input stream from the HTTP connection
					InputStream inputStream = conn.getInputStream();

					// opens an output stream to save into file
					FileOutputStream outputStream = new FileOutputStream(useFilename);

					int bytesRead = -1;
					byte[] buffer = new byte[BUFFER_SIZE];
					while ((bytesRead = inputStream.read(buffer)) != -1) {
						outputStream.write(buffer, 0, bytesRead);
					}

					outputStream.close();
					inputStream.close();

					logger.debug("File complete");
					fileComplete = true;

					// Shall we remove the file from the server?
					if (m_deleteAfterwards) {
						int deleteResponse = httpDeleteUrl(m_url);
						logger.debug("Delete request result was " + deleteResponse);
					}
				} else {
					logger.debug("Error downloading " + m_url.toString() + " --" + responseCode);
				}
			} catch (IOException e) {
				logger.debug(e.toString(), e);
				if (!fileComplete) {
					responseCode = -1;
					responseMessage = e.toString();
				}
			} finally {
				if (conn != null)
					conn.disconnect();

				if (m_listener != null)
					m_listener.retrieveComplete(responseCode, responseMessage, useFilename);
			}
		}

		protected int httpDeleteUrl(URL targetUrl) throws IOException {
			HttpURLConnection conn = (HttpURLConnection) targetUrl.openConnection();

			conn.setRequestMethod("DELETE");

			return conn.getResponseCode();
		}

	}

	/**
	 * Listener for retrieval thread
	 */
	public interface Listener {
		/**
		 * Called when the thread completes retrieving the file, whether or not
		 * the retrieve succeeded
		 * 
		 * @param responseCode the HTTP response code
		 * @param responseMessage the HTTP response message
		 * @param answerFilename the filename where the file was saved locally
		 */
		public void retrieveComplete(int responseCode, String responseMessage, String answerFilename);
	}

	/**
	 * Retrieves a file asynchronously and handles the response in the listener
	 * 
	 * @param url
	 * @param filename
	 * @throws IOException
	 */
	public void retrieve(String url, String filename) throws IOException {
		// A malformed URL throws here, on the caller's thread, before any thread starts.
		URL realUrl = new URL(url);
		RetrieveThread t = new RetrieveThread(realUrl, filename, m_forceLocalFilename, m_deleteAfterwards);

		// asynchronously retrieve the url
		t.start();
	}

	/**
	 * Finds the filename from the URL connection.
	 * 
	 * If the filename is included in the Content-Disposition header, that is
	 * first used. If it is not included, then the filename is taken from the
	 * URL after the last slash. If the URL ends with a slash, null is returned
	 * 
	 * @param conn
	 */
	protected static String findFilename(URLConnection conn) {
		// The Content-Disposition value is expected to be quoted and to end the header. For
		// example, attachment; filename="x.jpg" yields x.jpg because one character is dropped on
		// each side.
		String fileName;
		URL url = conn.getURL();

		// Try to find filename in content-disposition
		String disp = conn.getHeaderField("Content-Disposition");
		String fieldName = "filename=";

		logger.debug("Content-Disposition: " + disp);

		int index = -1;
		if (disp != null && (index = disp.indexOf(fieldName)) > 0) {
			fileName = disp.substring(index + fieldName.length() + 1, disp.length() - 1);
		} else {
			// Try to find filename by looking at last part of the URL by
			// skipping the last slash
			fileName = url.toString();
			// A URL ending in a slash has no name part. For example, ".../img/" gives null, while
			// ".../img/x.jpg" gives "x.jpg".
			if (fileName.lastIndexOf('/') == fileName.length() - 1)
				return null;
			fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
		}

		return fileName;
	}

}
