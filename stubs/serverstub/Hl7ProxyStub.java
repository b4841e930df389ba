// Stands in for the outside server host's HL7 proxy: the HL7 identifier domains, kept in the server
// stand-in's Store (certificates through StoreProxy).
package serverstub;

import java.util.ArrayList;

import types.CIdentifierDomain;
import typesg.IdentifierDomain;

/**
 * Used by StoreProxy as the target of the HL7 proxy interface: it serves the methods it has.
 */
public class Hl7ProxyStub {

	private final Store m_Store;

	public Hl7ProxyStub(Store store) {
		m_Store = store;
	}

	public ArrayList<CIdentifierDomain> getIdentifierDomains() {
		ArrayList<CIdentifierDomain> list = new ArrayList<>();
		for (IdentifierDomain d : m_Store.all(IdentifierDomain.class))
			list.add(new CIdentifierDomain(d));
		return list;
	}

	private IdentifierDomain stored(IdentifierDomain domain) {
		for (IdentifierDomain d : m_Store.all(IdentifierDomain.class))
			if (d.getIdentifierID() == domain.getIdentifierID())
				return d;
		return null;
	}

	public boolean insertIdentifierDomain(IdentifierDomain domain) {
		domain.setIdentifierID(m_Store.nextID());
		m_Store.insert(domain);
		return true;
	}

	public boolean updateIdentifierDomain(IdentifierDomain oldDomain, IdentifierDomain newDomain) {
		IdentifierDomain stored = stored(oldDomain);
		if (stored == null)
			return false;
		newDomain.setIdentifierID(stored.getIdentifierID());
		m_Store.update(stored, newDomain);
		return true;
	}

	public boolean deleteIdentifierDomain(IdentifierDomain domain) {
		IdentifierDomain stored = stored(domain);
		return stored != null && m_Store.delete(stored);
	}
}
