package romexis_lib_hl7.iserver;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedList;

import ralradex.types.CCertificate;

import types.CIdentifierDomain;
import typesg.IdentifierDomain;

import zendania.iserver.IRomexisProxy;

/**
 * The server's HL7 (IHE PIX/PDQ) services: the identifier domains (assigning authorities) patient
 * IDs are issued in, and the certificates of the secured HL7 connections.
 */
public interface IHL7Proxy extends IRomexisProxy {

	/**
	 * All identifier domains; may be null when there are none.
	 */
	public ArrayList<CIdentifierDomain> getIdentifierDomains() throws RemoteException, Exception;

	/**
	 * Stores a new identifier domain. False when it was not stored.
	 */
	public boolean insertIdentifierDomain(IdentifierDomain identifierDomain) throws RemoteException, Exception;

	/**
	 * Replaces the stored domain oldDomain (matched by identifier ID) with newDomain. False when
	 * nothing was updated.
	 */
	public boolean updateIdentifierDomain(IdentifierDomain oldDomain, IdentifierDomain newDomain)
			throws RemoteException, Exception;

	/**
	 * Deletes the domain (matched by identifier ID). False when nothing was deleted.
	 */
	public boolean deleteIdentifierDomain(IdentifierDomain identifierDomain) throws RemoteException, Exception;

	/**
	 * The certificates stored for the HL7 connections.
	 */
	public LinkedList<CCertificate> getCertificates() throws RemoteException, Exception;
}
