package solmetra.types;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.LinkedList;

import obrera.types.LicensedFeature;

/**
 * The server's answer to IRomexisServer.getLicenseInformation: the features its licence grants and
 * the users that hold a licence seat now.
 */
public class CLicenseInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Both collections are kept and returned as given, not copied, and may be null.
	 */
	protected Hashtable<Integer, LicensedFeature> m_Features;
	protected LinkedList<LicenseUser> m_Users;

	public CLicenseInfo(Hashtable<Integer, LicensedFeature> features, LinkedList<LicenseUser> users) {
		m_Features = features;
		m_Users = users;
	}

	public Hashtable<Integer, LicensedFeature> getFeatures() {
		return m_Features;
	}

	public LinkedList<LicenseUser> getUsers() {
		return m_Users;
	}
}
