package solmetra.types;

import java.io.Serializable;

import solmetra.typesg.Device;

/**
 * What the server knows of one open client session: the logged-in user and the client
 * workstation.
 */
public class CSessionData implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The user logged in on the session; null before login.
	 */
	public CUser m_CUser;
	/**
	 * The workstation the session runs on.
	 */
	public Device m_ClientPC;

	/**
	 * Both are kept as given; cuser may be null before login.
	 */
	public CSessionData(CUser cuser, Device clientPC) {
		m_CUser = cuser;
		m_ClientPC = clientPC;
	}
}
