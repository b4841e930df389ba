package ralradex.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHttpResponse;

/**
 * Client of the DDX (dental data exchange) web services: builds signed requests from the
 * application key pair, downloads answers and files into local files and uploads files, with
 * progress reports to an ICloudProgressCounter. Requests go to https://host + service path +
 * method with the parameters as query; the parameter ddx_signature is the MD5 (hex) of the
 * private key followed by the method and the sorted parameters as key=value pairs joined by '&'.
 * A request that cannot be sent answers status 503 with the error as reason.
 */
public class DDXDentalTools {

	private final String m_HostName;
	private final String m_AppKey;
	private final String m_AppPrvKey;
	private final CloseableHttpClient m_Client;
	private final RequestConfig m_Config;

	public DDXDentalTools(String hostName, String appKey, String appPrvKey, String proxyHost, int proxyPort) {
		m_HostName = hostName;
		m_AppKey = appKey;
		m_AppPrvKey = appPrvKey;
		// Every request gets a 30 s connect timeout and a 120 s socket read timeout.
		RequestConfig.Builder cb = RequestConfig.custom().setConnectTimeout(30000).setSocketTimeout(120000);
		// The proxy is used only with a non-blank host and a positive port.
		if (proxyHost != null && !proxyHost.trim().isEmpty() && proxyPort > 0) {
			cb.setProxy(new HttpHost(proxyHost.trim(), proxyPort));
		}
		m_Config = cb.build();
		m_Client = HttpClients.custom().setDefaultRequestConfig(m_Config).build();
	}

	public String getAppKey() {
		return m_AppKey;
	}

	/** A random one-time value for a request (32 hex digits). */
	public String getNonce() {
		byte[] b = new byte[16];
		// 16 random bytes give 32 hex digits.
		new SecureRandom().nextBytes(b);
		return TxtEncrypter.byteToHex(b).toLowerCase();
	}

	private URI buildUri(String servicePath, Map<String, String> params, String method) throws Exception {
		// A host without a scheme gets https.
		String host = m_HostName.startsWith("http://") || m_HostName.startsWith("https://") ? m_HostName
				: "https://" + m_HostName;
		// For example, "/api/v1" with method "cases" gives the path "/api/v1/cases".
		String path = (servicePath.endsWith("/") ? servicePath : servicePath + "/") + method;
		URIBuilder b = new URIBuilder(host + path);
		// The TreeMap sorts by key so the signature does not depend on the caller's map order. For
		// example, private key K, method "get" and {b=2, a=1} give the base "Kgeta=1&b=2".
		TreeMap<String, String> sorted = new TreeMap<String, String>(params);
		StringBuilder base = new StringBuilder(m_AppPrvKey).append(method);
		boolean first = true;
		for (Map.Entry<String, String> e : sorted.entrySet()) {
			// URIBuilder encodes the query, while the signature base uses the values unencoded.
			b.addParameter(e.getKey(), e.getValue());
			base.append(first ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
			first = false;
		}
		byte[] md5 = MessageDigest.getInstance("MD5").digest(base.toString().getBytes(StandardCharsets.UTF_8));
		b.addParameter("ddx_signature", TxtEncrypter.byteToHex(md5).toLowerCase());
		return b.build();
	}

	private static HttpResponse failure(Exception e) {
		RxLogWriter.LOG.error("DDXDentalTools: request failed: " + e);
		// The response is built locally with no entity. Its reason is "null" when the exception
		// has no message.
		return new BasicHttpResponse(HttpVersion.HTTP_1_1, HttpStatus.SC_SERVICE_UNAVAILABLE, String.valueOf(e.getMessage()));
	}

	private HttpResponse execute(HttpRequestBase request, String outFile, ICloudProgressCounter listener) throws IOException {
		HttpResponse response = m_Client.execute(request);
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			// The body is always read to the end and closed, even without a target file, so the
			// client can release the connection.
			try (InputStream in = entity.getContent()) {
				if (outFile != null) {
					File f = new File(outFile);
					File parent = f.getAbsoluteFile().getParentFile();
					if (parent != null) {
						parent.mkdirs();
					}
					try (OutputStream out = new FileOutputStream(f)) {
						byte[] buf = new byte[65536];
						long total = 0;
						int n;
						// The listener gets the running total after each chunk, not the chunk
						// size.
						while ((n = in.read(buf)) > 0) {
							out.write(buf, 0, n);
							total += n;
							if (listener != null) {
								listener.downloaded(total);
							}
						}
					}
				} else {
					in.readAllBytes();
				}
			}
		}
		// The body has already been consumed, so callers find the answer in the file.
		return response;
	}

	/**
	 * GETs the method and writes the answer (XML) to the file.
	 */
	public HttpResponse executeGetXMLFile(String servicePath, Map<String, String> params, String method, String fileName) {
		try {
			return execute(new HttpGet(buildUri(servicePath, params, method)), fileName, null);
		} catch (Exception e) {
			return failure(e);
		}
	}

	/**
	 * GETs the method and writes the answer (a file) to fileNameOut, reporting the bytes received.
	 */
	public HttpResponse executeGetFile(String servicePath, Map<String, String> params, String method, String fileNameOut,
			ICloudProgressCounter listener) {
		try {
			// cloudTransferDone is not called when the request throws.
			HttpResponse r = execute(new HttpGet(buildUri(servicePath, params, method)), fileNameOut, listener);
			if (listener != null) {
				listener.cloudTransferDone();
			}
			return r;
		} catch (Exception e) {
			return failure(e);
		}
	}

	/**
	 * POSTs the file (multipart, part "file" with the mime type) to the method and writes the
	 * answer to responseFileName; the file size is reported as transferred when sent.
	 */
	public HttpResponse executePostFileExt(String servicePath, Map<String, String> params, String method,
			String fileNameWithPath, String mimeType, String responseFileName, ICloudProgressCounter listener) {
		try {
			File file = new File(fileNameWithPath);
			HttpPost post = new HttpPost(buildUri(servicePath, params, method));
			// A null mime type is sent as application/octet-stream.
			ContentType type = mimeType != null ? ContentType.create(mimeType) : ContentType.APPLICATION_OCTET_STREAM;
			post.setEntity(MultipartEntityBuilder.create().addBinaryBody("file", file, type, file.getName()).build());
			if (listener != null) {
				// Upload progress is not streamed: the size is set before sending, and the full
				// length is reported once after the answer.
				listener.setFileSize(file.length());
			}
			HttpResponse r = execute(post, responseFileName, null);
			if (listener != null) {
				listener.transferred(file.length());
				listener.cloudTransferDone();
			}
			return r;
		} catch (Exception e) {
			return failure(e);
		}
	}

	/**
	 * Closes the connections of this client.
	 */
	public void closeConnection() {
		try {
			m_Client.close();
		} catch (IOException e) {
			RxLogWriter.LOG.catching(e);
		}
	}
}
