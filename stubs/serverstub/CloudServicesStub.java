// Stands in for the cloud portal behind the outside server host's cloud services: sign-in of a
// cloud user (checked against this server's users and their passwords) and the connection test;
// the other cloud calls are answered from the server stand-in's records (StoreProxy).
package serverstub;

import java.util.HashSet;

import org.apache.http.Header;

import belsatec.tools.RxCr;

import ralradex.cloud.CloudResponseCarrier;

import solmetra.typesg.User;

/**
 * Used by StoreProxy as the target of the cloud services interface: it serves the methods it has.
 */
public class CloudServicesStub {

	private final Store m_Store;
	private final HashSet<String> m_Authenticated = new HashSet<>();
	private CloudResponseCarrier m_LastResponse;

	public CloudServicesStub(Store store) {
		m_Store = store;
	}

	/** 200 when the name and password are a user's of this server, else 401. */
	public synchronized CloudResponseCarrier setAuthenticated(String username, String password) {
		boolean ok = false;
		for (User u : m_Store.all(User.class))
			if (u.getUsername() != null && u.getUsername().equals(username) && password != null
					&& RxCr.crypt(u.getPassword(), password).equals(u.getPassword()))
				ok = true;
		if (ok)
			m_Authenticated.add(username);
		else
			m_Authenticated.remove(username);
		m_LastResponse = ok ? new CloudResponseCarrier(200, "OK", new Header[0]) : new CloudResponseCarrier(401, "Unauthorized", new Header[0]);
		return m_LastResponse;
	}

	public synchronized boolean isAuthenticated(String username) {
		return m_Authenticated.contains(username);
	}

	public synchronized CloudResponseCarrier getAuthenticationResponse() {
		return m_LastResponse;
	}

	/** HTTP status of the portal: 200 once a user has signed in, 401 before. */
	public synchronized int testConnection() {
		return m_Authenticated.isEmpty() ? 401 : 200;
	}
}
