package com.taltalor.romexis.solanna.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helper class for filling memory buffer by reading a resource from HTTP server
 *
 */
public class HttpMemoryRetriever {

    private static final Logger logger = LogManager.getLogger(HttpMemoryRetriever.class);

    /**
     * Read in the retrieval thread's finally block; the listener set at that moment is the one
     * called.
     */
    protected Listener m_listener = null;


    /**
     * Listener interface
     *
     */
    public interface Listener {

        /**
         * Listener interface
         *
         * @param responseCode HTTP response code
         * @param responseMessage HTTP response message
         * @param responseUrl Wherever URL finally resolves to (after redirect)
         * @param content File contents as raw bytes
         * @param contentType Content type reported by the server
         */
        void retrieveComplete(int responseCode, String responseMessage, URL responseUrl,
                byte[] content, String contentType);
    }

    /**
     * Setter for the file completion listener
     *
     * @param listener
     */
    public void setListener(final Listener listener) {
        m_listener = listener;
    }

    /**
     * Thread for doing the actual reading
     *
     */
    public class RetrieveThread extends Thread {

        protected final URL m_url;

        protected static final int BUFFER_SIZE = 16384;

        public RetrieveThread(final URL url) {
            m_url = url;
        }

        @Override
        public void run() {

            HttpURLConnection conn = null;
            // Stays -1 with this message when the connection fails before a response, and is set
            // to -1 when the body breaks off, so the listener can tell that apart from an HTTP
            // error code.
            int responseCode = -1;
            String responseMessage = "Connection failed before completion";
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            String contentType = null;
            URL responseUrl = null;

            try {

                conn = (HttpURLConnection) m_url.openConnection();

                responseCode = conn.getResponseCode();
                responseMessage = conn.getResponseMessage();
                responseUrl = conn.getURL();

                // Only a 200 response has its body read; any other code reports an empty content
                // array and a null content type.
                if (HttpURLConnection.HTTP_OK == responseCode) {

                    contentType = conn.getContentType();
                    // Only logged; the body is read to end of stream regardless, and this is -1
                    // when the server gives no length.
                    int contentLength = conn.getContentLength();

                    logger.debug("Content-Type = " + contentType);
                    logger.debug("Content-Length = " + contentLength);

                    // opens input stream from the HTTP connection
                    InputStream inputStream = conn.getInputStream();
                    int bytesRead = -1;
                    byte[] buffer = new byte[BUFFER_SIZE];

                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream .write(buffer, 0, bytesRead);
                    }

                    outputStream.close();
                    inputStream.close();

                    logger.debug("Read complete");

                } else {

                    logger.debug("Error reading http: " + responseCode);
                }

            } catch(final IOException ioe) {

                logger.debug(ioe.toString());
                responseCode = -1;
                responseMessage = ioe.toString();
            }

            finally {

                if (null != conn) {
                    conn.disconnect();
                }

                // Runs on every outcome, on the retrieval thread rather than the caller's; after a
                // read failure the content holds whatever bytes arrived first.
                if (null != m_listener) {
                    m_listener.retrieveComplete(responseCode, responseMessage, responseUrl,
                            outputStream.toByteArray(), contentType);
                }

            }
        }
    }


    /**
     * Starts retrieval from HTTP
     *
     * @param url URL to get
     */
    public void retrieve(final String url) throws IOException {

        // A malformed URL throws here, in the caller; later errors reach only the listener.
        final URL realUrl = new URL(url);

        final RetrieveThread retrieveThread = new RetrieveThread(realUrl);
        retrieveThread.start();
    }

}
