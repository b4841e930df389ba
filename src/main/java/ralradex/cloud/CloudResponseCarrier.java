package ralradex.cloud;

import java.io.Serializable;

import org.apache.http.Header;

/**
 * Carries the answer of a cloud web service call back from the server to the client: the HTTP
 * status code and message and the response headers.
 */
public class CloudResponseCarrier implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_HttpStatusCode;
	private String m_HttpStatusMessage;
	private Header[] m_HttpHeaders;

	public CloudResponseCarrier(int httpStatusCode, String httpStatusMessage, Header[] httpHeaders) {
		m_HttpStatusCode = httpStatusCode;
		m_HttpStatusMessage = httpStatusMessage;
		// The header array is stored as passed, not copied.
		m_HttpHeaders = httpHeaders;
	}

	public int getHttpStatusCode() {
		return m_HttpStatusCode;
	}

	public String getHttpStatusMessage() {
		return m_HttpStatusMessage;
	}

	public Header[] getHttpHeaders() {
		// Returns the stored array itself, so changes made by callers show in this carrier.
		return m_HttpHeaders;
	}
}
