package solmetra.types;

import java.io.Serializable;

/**
 * A directory group (ADGroup) with the names it is listed under: its AD name and the query (OU)
 * it was found with.
 */
public class CADGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	protected ADGroup m_ADGroup;
	protected String m_LDAPADName;
	protected String m_LDAPOUName;

	public CADGroup(ADGroup adgroup) {
		m_ADGroup = adgroup;
	}

	/**
	 * Each call replaces both names; the getters return null until the first call.
	 */
	public void AddLDAPnames(String adName, String ouName) {
		m_LDAPADName = adName;
		m_LDAPOUName = ouName;
	}

	public String GetLDAPADName() {
		return m_LDAPADName;
	}

	public String GetLDAPOUName() {
		return m_LDAPOUName;
	}
}
