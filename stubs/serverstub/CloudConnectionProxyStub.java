// Stands in for the outside server host's cloud connection: it hands each cloud user their cloud
// services (CloudServicesStub, one per user, signed in with the given name and password) over the
// cloud portal stand-in (CloudPortal).
package serverstub;

import java.util.HashMap;

import ralradex.cloud.CloudResponseCarrier;

import sellemex.iserver.ICloudServices;

/**
 * Used by StoreProxy as the target of the cloud connection proxy interface. The client id and
 * secret are where the client passes the user's private and public key: the user's cloud services
 * read the cases with them.
 */
public class CloudConnectionProxyStub {

	private final Store m_Store;
	private final HashMap<String, ICloudServices> m_Services = new HashMap<>();
	private final HashMap<String, CloudServicesStub> m_Stubs = new HashMap<>();
	private ICloudServices m_Current;

	public CloudConnectionProxyStub(Store store) {
		m_Store = store;
	}

	private synchronized ICloudServices servicesOf(String username) throws Exception {
		ICloudServices services = m_Services.get(username);
		if (services == null) {
			CloudServicesStub stub = new CloudServicesStub(m_Store);
			services = StoreProxy.create(ICloudServices.class, stub, m_Store);
			java.rmi.server.UnicastRemoteObject.exportObject(services, 0, null, ServerImpl.SOCKETS);
			m_Services.put(username, services);
			m_Stubs.put(username, stub);
		}
		return services;
	}

	public synchronized CloudResponseCarrier setAuthenticated(String userName, String password, String clientId, String clientSecret) throws Exception {
		servicesOf(userName);
		CloudResponseCarrier response = m_Stubs.get(userName).setAuthenticated(userName, password);
		if (response.getHttpStatusCode() == 200) {
			m_Current = m_Services.get(userName);
			if (clientId != null) // the client passes the user's key pair here, once it has one
				m_Stubs.get(userName).setPrivKey(clientId);
			if (clientSecret != null)
				m_Stubs.get(userName).setPubKey(clientSecret);
		}
		return response;
	}

	/** The user's cloud services, signed in with the name and password given. */
	public synchronized ICloudServices getCloudServicesForUser(String username, String password, String clientId, String clientSecret) throws Exception {
		setAuthenticated(username, password, clientId, clientSecret);
		return m_Services.get(username);
	}

	/** The services of the user last signed in, else services no one has signed in to. */
	public synchronized ICloudServices getCloudServices() throws Exception {
		return m_Current != null ? m_Current : servicesOf("");
	}
}
