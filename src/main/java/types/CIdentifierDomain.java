package types;

import java.io.Serializable;

import typesg.IdentifierDomain;

/**
 * Holds an HL7 identifier domain (assigning authority) for lists and dialogs.
 */
public class CIdentifierDomain implements Serializable
{
	private static final long serialVersionUID = 1L;

	private IdentifierDomain m_IdentifierDomain;

	public CIdentifierDomain(IdentifierDomain identifierDomain)
	{
		m_IdentifierDomain = identifierDomain;
	}

	public IdentifierDomain getIdentifierDomain() { return m_IdentifierDomain; }

	/**
	 * These getters and toString need a non-null wrapped domain.
	 */
	public String getNamespaceId() { return m_IdentifierDomain.getNamespaceID(); }

	public String getUniversalId() { return m_IdentifierDomain.getUniversalID(); }

	public String getUniversalIdType() { return m_IdentifierDomain.getUniversalIdType(); }

	/**
	 * The domain in HL7 HD form, namespace&universal ID&universal ID type; a missing part is
	 * empty.
	 */
	@Override
	public String toString()
	{
		// Example: namespace "A", no universal ID and type "ISO" give "A&&ISO".
		return nz(getNamespaceId()) + "&" + nz(getUniversalId()) + "&" + nz(getUniversalIdType());
	}

	private static String nz(String s)
	{
		return (s != null) ? s : "";
	}
}
