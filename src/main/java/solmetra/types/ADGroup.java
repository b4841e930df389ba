package solmetra.types;

import java.io.Serializable;

/**
 * A directory (LDAP/Active Directory) group record: its ID, its name and the organizational unit
 * it was found in.
 */
public class ADGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Only setters are shown. The Integer ID stays null until it is set.
	 */
	protected Integer m_AdgroupID;
	protected String m_AdgroupName;
	protected String m_AgOuunit;

	public ADGroup() {
	}

	public void setAdgroupID(Integer adgroupID) {
		m_AdgroupID = adgroupID;
	}

	public void setAdgroupName(String adgroupName) {
		m_AdgroupName = adgroupName;
	}

	public void setAgOuunit(String agOuunit) {
		m_AgOuunit = agOuunit;
	}
}
