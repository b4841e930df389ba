/*
 * Takes the called side of an association on an accepted socket. The constructor reads one PDU,
 * checks that it is an A-ASSOCIATE-RQ addressed to our AE title, and parses the proposed
 * presentation contexts, the peer's maximum PDU length and the SCU/SCP role items. The selection
 * policy then decides, and the constructor writes the A-ASSOCIATE-AC, encoding items and UIDs with
 * PMAssociationInitiator's uid, item and ascii helpers. A wrong called title is answered by
 * reject. The four getters at the end map calling and called onto remote and local, because this
 * side is the called one.
 */
package valroro.pmnetwork;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.LinkedList;

import com.pixelmed.network.Association;
import com.pixelmed.network.DicomNetworkException;
import com.pixelmed.network.PresentationContext;
import com.pixelmed.network.SCUSCPRoleSelection;

import com.lansazo.network.PresentationContextSelectionPolicy;

/**
 * The called side of an association on an accepted socket: reads the A-ASSOCIATE-RQ, lets the
 * selection policy choose the presentation contexts and answers with an A-ASSOCIATE-AC. PixelMed's
 * own com.pixelmed.network.AssociationAcceptor does the same but is not public in the toolkit
 * served here; after negotiation everything is PixelMed's {@link Association}.
 */
public class AssociationAcceptor extends Association {

	/**
	 * @param socket the accepted socket
	 * @param ourAETitle the AE title we answer to
	 * @param implementationClassUID our implementation class UID
	 * @param implementationVersionName our implementation version name
	 * @param ourMaximumLengthReceived the largest PDU we accept
	 * @param socketReceiveBufferSize TCP receive buffer size
	 * @param socketSendBufferSize TCP send buffer size
	 * @param presentationContextSelectionPolicy chooses the accepted presentation contexts
	 * @throws DicomNetworkException when the request cannot be read or is not for ourAETitle
	 * @throws IOException when the socket fails
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected AssociationAcceptor(Socket socket, String ourAETitle, String implementationClassUID,
			String implementationVersionName, int ourMaximumLengthReceived, int socketReceiveBufferSize,
			int socketSendBufferSize, PresentationContextSelectionPolicy presentationContextSelectionPolicy)
			throws DicomNetworkException, IOException {
		super();
		this.socket = socket;
		setSocketOptions(socket, ourMaximumLengthReceived, socketReceiveBufferSize, socketSendBufferSize);
		in = socket.getInputStream();
		out = socket.getOutputStream();
		// The host name is null when the socket reports no address.
		remoteHostName = socket.getInetAddress() == null ? null : socket.getInetAddress().getHostName();
		localHostName = socket.getLocalAddress() == null ? null : socket.getLocalAddress().getHostName();

		byte[] header = new byte[6];
		readInsistently(in, header, 0, 6, "PDU header");
		// The PDU header has a type byte, a reserved byte and a 4-byte big-endian length; bytes 00
		// 00 01 00 give 256.
		int pduLength = ((header[2] & 0xff) << 24) | ((header[3] & 0xff) << 16) | ((header[4] & 0xff) << 8) | (header[5] & 0xff);
		byte[] pdu = getRestOfPDU(in, header, pduLength);
		// Any PDU type other than 0x01 closes the socket without sending a reply.
		if ((header[0] & 0xff) != 0x01) {
			socket.close();
			throw new DicomNetworkException("Expected A-ASSOCIATE-RQ, got PDU type 0x" + Integer.toHexString(header[0] & 0xff));
		}
		// Offsets count from the start of the PDU, header included. The called title is at bytes
		// 10-25 and the calling title at 26-41, both space padded.
		calledAETitle = new String(pdu, 10, 16, "US-ASCII").trim();
		callingAETitle = new String(pdu, 26, 16, "US-ASCII").trim();
		// A null ourAETitle accepts any called title.
		if (ourAETitle != null && !ourAETitle.equals(calledAETitle)) {
			// Result 1 (rejected-permanent), source 1 (service user), reason 7 (called AE title
			// not recognised).
			reject(1, 1, 7);
			throw new DicomNetworkException("Called AE title " + calledAETitle + " is not " + ourAETitle);
		}

		LinkedList proposed = new LinkedList();
		LinkedList roles = new LinkedList();
		// Variable items start after the 6-byte header and 68 bytes of fixed fields.
		int pos = 74;
		// Each item has a type, a reserved byte and a 2-byte length. Unknown types, such as the
		// 0x10 application context, are skipped by jumping to end.
		while (pos + 4 <= pdu.length) {
			int itemType = pdu[pos] & 0xff;
			int itemLength = ((pdu[pos + 2] & 0xff) << 8) | (pdu[pos + 3] & 0xff);
			int start = pos + 4;
			int end = start + itemLength;
			if (itemType == 0x20) {
				// The context ID is followed by 3 reserved bytes, so sub-items start at start + 4.
				byte id = pdu[start];
				String abstractSyntax = null;
				LinkedList transferSyntaxes = new LinkedList();
				int sub = start + 4;
				while (sub + 4 <= end) {
					int subLength = ((pdu[sub + 2] & 0xff) << 8) | (pdu[sub + 3] & 0xff);
					// 0x30 is the abstract syntax; each 0x40 transfer syntax is kept in the order
					// proposed.
					if ((pdu[sub] & 0xff) == 0x30) {
						abstractSyntax = PMAssociationInitiator.uid(pdu, sub + 4, subLength);
					}
					else if ((pdu[sub] & 0xff) == 0x40) {
						transferSyntaxes.add(PMAssociationInitiator.uid(pdu, sub + 4, subLength));
					}
					sub += 4 + subLength;
				}
				proposed.add(new PresentationContext(id, abstractSyntax, transferSyntaxes));
			}
			else if (itemType == 0x50) {
				int sub = start;
				while (sub + 4 <= end) {
					int subType = pdu[sub] & 0xff;
					int subLength = ((pdu[sub + 2] & 0xff) << 8) | (pdu[sub + 3] & 0xff);
					if (subType == 0x51 && subLength == 4) {
						// This is the peer's largest PDU, a 4-byte big-endian value.
						maximumLengthReceived = ((pdu[sub + 4] & 0xff) << 24) | ((pdu[sub + 5] & 0xff) << 16)
								| ((pdu[sub + 6] & 0xff) << 8) | (pdu[sub + 7] & 0xff);
					}
					else if (subType == 0x54) {
						// A role item holds a 2-byte UID length, the UID, then one SCU flag byte
						// and one SCP flag byte.
						int uidLength = ((pdu[sub + 4] & 0xff) << 8) | (pdu[sub + 5] & 0xff);
						String uid = PMAssociationInitiator.uid(pdu, sub + 6, uidLength);
						roles.add(new SCUSCPRoleSelection(uid, pdu[sub + 6 + uidLength], pdu[sub + 7 + uidLength]));
					}
					sub += 4 + subLength;
				}
			}
			pos = end;
		}
		scuSCPRoleSelections = roles;

		LinkedList chosen = presentationContextSelectionPolicy.applyPresentationContextSelectionPolicy(proposed, getAssociationNumber());
		LinkedList accepted = new LinkedList();
		ByteArrayOutputStream items = new ByteArrayOutputStream();
		// The DICOM application context name goes first in the AC.
		PMAssociationInitiator.item(items, 0x10, PMAssociationInitiator.ascii("1.2.840.10008.3.1.1.1"));
		for (Object o : chosen) {
			PresentationContext pc = (PresentationContext) o;
			String ts = pc.getTransferSyntaxUID();
			ByteArrayOutputStream pcItem = new ByteArrayOutputStream();
			// Each AC context item holds the ID, a reserved byte, the result/reason, a reserved
			// byte and one transfer syntax sub-item, which is empty when none was chosen.
			pcItem.write(pc.getIdentifier());
			pcItem.write(0);
			pcItem.write(pc.getResultReason());
			pcItem.write(0);
			PMAssociationInitiator.item(pcItem, 0x40, ts == null ? new byte[0] : PMAssociationInitiator.ascii(ts));
			PMAssociationInitiator.item(items, 0x21, pcItem.toByteArray());
			// Every chosen context is answered, but only those with result 0 and a transfer syntax
			// become the association's usable contexts.
			if (pc.getResultReason() == 0 && ts != null) {
				accepted.add(new PresentationContext(pc.getIdentifier(), (byte) 0, pc.getAbstractSyntaxUID(), ts));
			}
		}
		presentationContexts = accepted;
		ByteArrayOutputStream user = new ByteArrayOutputStream();
		PMAssociationInitiator.item(user, 0x51, new byte[] { (byte) (ourMaximumLengthReceived >> 24),
				(byte) (ourMaximumLengthReceived >> 16), (byte) (ourMaximumLengthReceived >> 8), (byte) ourMaximumLengthReceived });
		PMAssociationInitiator.item(user, 0x52, PMAssociationInitiator.ascii(implementationClassUID));
		// Each proposed role selection is sent back with the same SCU and SCP flags.
		for (Object o : roles) {
			SCUSCPRoleSelection role = (SCUSCPRoleSelection) o;
			ByteArrayOutputStream r = new ByteArrayOutputStream();
			byte[] u = PMAssociationInitiator.ascii(role.getAbstractSyntaxUID());
			r.write(u.length >> 8);
			r.write(u.length);
			r.write(u, 0, u.length);
			r.write(role.isSCURoleSupported() ? 1 : 0);
			r.write(role.isSCPRoleSupported() ? 1 : 0);
			PMAssociationInitiator.item(user, 0x54, r.toByteArray());
		}
		if (implementationVersionName != null) {
			PMAssociationInitiator.item(user, 0x55, PMAssociationInitiator.ascii(implementationVersionName));
		}
		PMAssociationInitiator.item(items, 0x50, user.toByteArray());

		byte[] body = items.toByteArray();
		ByteArrayOutputStream ac = new ByteArrayOutputStream();
		// The 68 bytes are 2 bytes of protocol version, 2 reserved bytes, two 16-byte AE titles
		// and 32 reserved bytes.
		int length = 68 + body.length;
		ac.write(0x02);
		ac.write(0);
		ac.write(length >> 24);
		ac.write(length >> 16);
		ac.write(length >> 8);
		ac.write(length);
		ac.write(0);
		ac.write(1);
		ac.write(0);
		ac.write(0);
		// Both AE titles are copied unchanged from the request, bytes 10-41.
		ac.write(pdu, 10, 32);
		ac.write(new byte[32], 0, 32);
		ac.write(body, 0, body.length);
		out.write(ac.toByteArray());
		out.flush();
	}

	/**
	 * Sends an A-ASSOCIATE-RJ and closes the socket.
	 */
	private void reject(int result, int source, int reason) throws IOException {
		// An A-ASSOCIATE-RJ is type 3, with length 4 and then the reserved, result, source and
		// reason bytes.
		out.write(new byte[] { 0x03, 0, 0, 0, 0, 4, 0, (byte) result, (byte) source, (byte) reason });
		out.flush();
		socket.close();
	}

	/**
	 * On the called side the calling AE is the remote end.
	 */
	@Override
	public String getCallingAEHostName() {
		return getRemoteHostName();
	}

	@Override
	public String getCalledAEHostName() {
		return getLocalHostName();
	}

	@Override
	public int getCallingAEPort() {
		return getRemotePort();
	}

	@Override
	public int getCalledAEPort() {
		return getLocalPort();
	}
}
