// Stands in for the cloud portal that the outside server host's cloud services talk to: the
// accounts' public keys, the cases sent through it (their records, package files and content XML)
// and the files the clients moved to the server for sending. Kept in memory for the server's run.
package serverstub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.WeakHashMap;

import ralradex.tools.CloudFileXML;

/**
 * One portal per server (its Store). A case is known by its package file name; it lists for its
 * sender and for each of its receivers.
 */
public class CloudPortal {

	private static final WeakHashMap<Store, CloudPortal> PORTALS = new WeakHashMap<>();

	final HashMap<String, String> m_PublicKeys = new HashMap<>();
	final LinkedHashMap<String, CloudFileXML> m_Cases = new LinkedHashMap<>();
	/** Package bytes by case file name, once uploaded. */
	final HashMap<String, byte[]> m_Packages = new HashMap<>();
	/** Content XML bytes by case file name. */
	final HashMap<String, byte[]> m_Xml = new HashMap<>();
	/** The encryption parameters each case was created with. */
	final HashMap<String, ralradex.tools.CloudCaseParams> m_CaseParams = new HashMap<>();
	/** The signed-in users' cloud services (to tell them of their cases' changes). */
	final HashMap<String, CloudServicesStub> m_Services = new HashMap<>();
	/** Files moved from a client to the server, by their name on the server. */
	final HashMap<String, byte[]> m_ServerFiles = new HashMap<>();

	public static synchronized CloudPortal of(Store store) {
		return PORTALS.computeIfAbsent(store, s -> new CloudPortal());
	}

	/** The cases the user sent or receives. */
	synchronized List<CloudFileXML> casesOf(String user) {
		ArrayList<CloudFileXML> list = new ArrayList<>();
		for (CloudFileXML c : m_Cases.values())
			if (user != null && (user.equalsIgnoreCase(c.getSenderEmail()) || isReceiver(c, user)))
				list.add(c);
		return list;
	}

	static boolean isReceiver(CloudFileXML c, String user) {
		if (user.equalsIgnoreCase(c.getReceiverEmail()))
			return true;
		if (c.getCaseReceivers() != null)
			for (String r : c.getCaseReceivers().keySet())
				if (user.equalsIgnoreCase(r))
					return true;
		return false;
	}
}
