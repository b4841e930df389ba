package ralradex.tools;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.apache.http.HttpResponse;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The cloud upload's body: a connection that drops while the file is sent fails the send, so the
 * upload is retried or reported, not taken as done. A download whose file cannot be written
 * answers with an error response, not with the server's OK.
 */
public class HttpClientToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void uploadThatBreaksOffFailsTheSend() throws Exception {
		File file = tmp.newFile("case.zip");
		Files.write(file.toPath(), new byte[100000]);
		HttpClientTools tools = new HttpClientTools();
		HttpClientTools.IOStreamEntityWithProgMonitor entity = tools.new IOStreamEntityWithProgMonitor(file, 0,
				"binary/octed-stream", null, true, null, file.length());
		OutputStream dropped = new OutputStream() {
			private int m_written;

			@Override
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				m_written += len;
				if (m_written > 10000)
					throw new IOException("connection reset");
			}
		};
		try {
			entity.writeTo(dropped);
			fail("a broken-off upload was taken as sent");
		} catch (IOException e) {
			// the send fails
		}
	}

	@Test
	public void downloadThatCannotBeSavedAnswersAnError() throws Exception {
		com.sun.net.httpserver.HttpServer server = serve("<cases/>".getBytes());
		try {
			HttpClientTools tools = new HttpClientTools("http", "127.0.0.1", server.getAddress().getPort(), null, 0,
					"user", "pw", 0, null);
			File missing = new File(tmp.getRoot(), "no such folder/cases.xml");
			HttpResponse response = tools.executeGetXMLFile("/cases", missing.getPath());
			assertNotEquals(200, response.getStatusLine().getStatusCode());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void fileDownloadThatCannotBeSavedAnswersAnError() throws Exception {
		com.sun.net.httpserver.HttpServer server = serve(new byte[5000]);
		try {
			HttpClientTools tools = new HttpClientTools("http", "127.0.0.1", server.getAddress().getPort(), null, 0,
					"user", "pw", 0, null);
			File missing = new File(tmp.getRoot(), "no such folder/case.zip");
			HttpResponse response = tools.executeGetFileFromService("/case.zip", missing.getPath(), null);
			assertNotEquals(200, response.getStatusLine().getStatusCode());
		} finally {
			server.stop(0);
		}
	}

	/** A local server that answers every request with 200 and the given body. */
	private static com.sun.net.httpserver.HttpServer serve(byte[] body) throws IOException {
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		return server;
	}
}
