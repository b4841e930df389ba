package valroro.pmnetwork;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

import com.pixelmed.network.Association;
import com.pixelmed.network.DicomNetworkException;
import com.pixelmed.network.PresentationContext;
import com.pixelmed.network.SCUSCPRoleSelection;

/**
 * The calling side of an association, opened on a socket that is already connected (a plain
 * Socket or an SSLSocket, see {@link PMAssociationFactory}). PixelMed's own AssociationInitiator
 * opens its socket itself and is not public, so the A-ASSOCIATE request is sent and its answer read
 * here; everything after that (P-DATA, release, abort) is PixelMed's {@link Association}.
 */
public class PMAssociationInitiator extends Association {

	/**
	 * DICOM application context name.
	 */
	private static final String APPLICATION_CONTEXT = "1.2.840.10008.3.1.1.1";

	/**
	 * Sends the A-ASSOCIATE-RQ and waits for the answer.
	 *
	 * @param socket the connected socket
	 * @param calledAETitle the AE title of the peer
	 * @param callingAETitle our AE title
	 * @param implementationClassUID our implementation class UID
	 * @param implementationVersionName our implementation version name
	 * @param ourMaximumLengthReceived the largest PDU we accept
	 * @param socketReceiveBufferSize TCP receive buffer size
	 * @param socketSendBufferSize TCP send buffer size
	 * @param presentationContexts the presentation contexts proposed
	 * @param scuSCPRoleSelections the role selections proposed, may be null
	 * @param username user identity to send, null sends none
	 * @param password passcode for the user identity, may be null
	 * @throws DicomNetworkException when the peer rejects or aborts the association
	 * @throws IOException when the socket fails
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public PMAssociationInitiator(Socket socket, String calledAETitle, String callingAETitle,
			String implementationClassUID, String implementationVersionName, int ourMaximumLengthReceived,
			int socketReceiveBufferSize, int socketSendBufferSize, LinkedList presentationContexts,
			LinkedList scuSCPRoleSelections, String username, String password) throws DicomNetworkException, IOException {
		super();
		this.socket = socket;
		this.calledAETitle = calledAETitle;
		this.callingAETitle = callingAETitle;
		this.scuSCPRoleSelections = scuSCPRoleSelections;
		setSocketOptions(socket, ourMaximumLengthReceived, socketReceiveBufferSize, socketSendBufferSize);
		in = socket.getInputStream();
		out = socket.getOutputStream();
		remoteHostName = socket.getInetAddress() == null ? null : socket.getInetAddress().getHostName();
		localHostName = socket.getLocalAddress() == null ? null : socket.getLocalAddress().getHostName();

		out.write(buildAssociateRequest(calledAETitle, callingAETitle, implementationClassUID, implementationVersionName,
				ourMaximumLengthReceived, presentationContexts, scuSCPRoleSelections, username, password));
		out.flush();

		byte[] header = new byte[6];
		readInsistently(in, header, 0, 6, "PDU header");
		int pduLength = ((header[2] & 0xff) << 24) | ((header[3] & 0xff) << 16) | ((header[4] & 0xff) << 8) | (header[5] & 0xff);
		byte[] pdu = getRestOfPDU(in, header, pduLength);
		int type = header[0] & 0xff;
		if (type == 0x02) {
			this.presentationContexts = readAccept(pdu, presentationContexts);
		}
		else if (type == 0x03) {
			socket.close();
			throw new DicomNetworkException("Association rejected by " + calledAETitle + ": result " + (pdu[7] & 0xff)
					+ ", source " + (pdu[8] & 0xff) + ", reason " + (pdu[9] & 0xff));
		}
		else if (type == 0x07) {
			socket.close();
			throw new DicomNetworkException("Association aborted by " + calledAETitle + " during negotiation");
		}
		else {
			socket.close();
			throw new DicomNetworkException("Unexpected PDU type 0x" + Integer.toHexString(type) + " in answer to A-ASSOCIATE-RQ");
		}
	}

	/**
	 * Keeps the accepted presentation contexts, each with the abstract syntax we proposed for its ID
	 * and the transfer syntax the peer chose; takes the peer's maximum PDU length.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private LinkedList readAccept(byte[] pdu, LinkedList proposed) throws DicomNetworkException {
		LinkedList accepted = new LinkedList();
		int pos = 74;
		while (pos + 4 <= pdu.length) {
			int itemType = pdu[pos] & 0xff;
			int itemLength = ((pdu[pos + 2] & 0xff) << 8) | (pdu[pos + 3] & 0xff);
			int start = pos + 4;
			int end = start + itemLength;
			if (itemType == 0x21) {
				byte id = pdu[start];
				byte result = pdu[start + 2];
				String transferSyntax = null;
				int sub = start + 4;
				while (sub + 4 <= end) {
					int subLength = ((pdu[sub + 2] & 0xff) << 8) | (pdu[sub + 3] & 0xff);
					if ((pdu[sub] & 0xff) == 0x40) {
						transferSyntax = uid(pdu, sub + 4, subLength);
					}
					sub += 4 + subLength;
				}
				if (result == 0) {
					for (Object o : proposed) {
						PresentationContext pc = (PresentationContext) o;
						if (pc.getIdentifier() == id) {
							accepted.add(new PresentationContext(id, result, pc.getAbstractSyntaxUID(), transferSyntax));
						}
					}
				}
			}
			else if (itemType == 0x50) {
				int sub = start;
				while (sub + 4 <= end) {
					int subLength = ((pdu[sub + 2] & 0xff) << 8) | (pdu[sub + 3] & 0xff);
					if ((pdu[sub] & 0xff) == 0x51 && subLength == 4) {
						maximumLengthReceived = ((pdu[sub + 4] & 0xff) << 24) | ((pdu[sub + 5] & 0xff) << 16)
								| ((pdu[sub + 6] & 0xff) << 8) | (pdu[sub + 7] & 0xff);
					}
					sub += 4 + subLength;
				}
			}
			pos = end;
		}
		if (accepted.isEmpty()) {
			throw new DicomNetworkException("No presentation context was accepted by " + calledAETitle);
		}
		return accepted;
	}

	static String uid(byte[] b, int offset, int length) {
		String s = new String(b, offset, length, StandardCharsets.US_ASCII);
		return s.replace("\0", "").trim();
	}

	@SuppressWarnings("rawtypes")
	private static byte[] buildAssociateRequest(String calledAETitle, String callingAETitle, String implementationClassUID,
			String implementationVersionName, int ourMaximumLengthReceived, LinkedList presentationContexts,
			LinkedList scuSCPRoleSelections, String username, String password) throws DicomNetworkException {
		ByteArrayOutputStream items = new ByteArrayOutputStream();
		item(items, 0x10, ascii(APPLICATION_CONTEXT));
		for (Object o : presentationContexts) {
			PresentationContext pc = (PresentationContext) o;
			ByteArrayOutputStream pcItem = new ByteArrayOutputStream();
			pcItem.write(pc.getIdentifier());
			pcItem.write(0);
			pcItem.write(0);
			pcItem.write(0);
			item(pcItem, 0x30, ascii(pc.getAbstractSyntaxUID()));
			for (Object ts : pc.getTransferSyntaxUIDs()) {
				item(pcItem, 0x40, ascii((String) ts));
			}
			item(items, 0x20, pcItem.toByteArray());
		}
		ByteArrayOutputStream user = new ByteArrayOutputStream();
		item(user, 0x51, new byte[] { (byte) (ourMaximumLengthReceived >> 24), (byte) (ourMaximumLengthReceived >> 16),
				(byte) (ourMaximumLengthReceived >> 8), (byte) ourMaximumLengthReceived });
		item(user, 0x52, ascii(implementationClassUID));
		if (scuSCPRoleSelections != null) {
			for (Object o : scuSCPRoleSelections) {
				SCUSCPRoleSelection role = (SCUSCPRoleSelection) o;
				ByteArrayOutputStream r = new ByteArrayOutputStream();
				byte[] u = ascii(role.getAbstractSyntaxUID());
				r.write(u.length >> 8);
				r.write(u.length);
				r.write(u, 0, u.length);
				r.write(role.isSCURoleSupported() ? 1 : 0);
				r.write(role.isSCPRoleSupported() ? 1 : 0);
				item(user, 0x54, r.toByteArray());
			}
		}
		if (implementationVersionName != null) {
			item(user, 0x55, ascii(implementationVersionName));
		}
		if (username != null) {
			ByteArrayOutputStream id = new ByteArrayOutputStream();
			byte[] u = username.getBytes(StandardCharsets.UTF_8);
			byte[] p = password == null ? new byte[0] : password.getBytes(StandardCharsets.UTF_8);
			id.write(password == null ? 1 : 2);
			id.write(0);
			id.write(u.length >> 8);
			id.write(u.length);
			id.write(u, 0, u.length);
			id.write(p.length >> 8);
			id.write(p.length);
			id.write(p, 0, p.length);
			item(user, 0x58, id.toByteArray());
		}
		item(items, 0x50, user.toByteArray());

		byte[] body = items.toByteArray();
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		int length = 68 + body.length;
		pdu.write(0x01);
		pdu.write(0);
		pdu.write(length >> 24);
		pdu.write(length >> 16);
		pdu.write(length >> 8);
		pdu.write(length);
		pdu.write(0);
		pdu.write(1);
		pdu.write(0);
		pdu.write(0);
		pdu.write(aeTitle(calledAETitle), 0, 16);
		pdu.write(aeTitle(callingAETitle), 0, 16);
		pdu.write(new byte[32], 0, 32);
		pdu.write(body, 0, body.length);
		return pdu.toByteArray();
	}

	static void item(ByteArrayOutputStream o, int type, byte[] value) {
		o.write(type);
		o.write(0);
		o.write(value.length >> 8);
		o.write(value.length);
		o.write(value, 0, value.length);
	}

	static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	static byte[] aeTitle(String ae) throws DicomNetworkException {
		if (ae == null || ae.length() == 0 || ae.length() > 16) {
			throw new DicomNetworkException("AE title must be 1 to 16 characters: " + ae);
		}
		byte[] b = new byte[16];
		java.util.Arrays.fill(b, (byte) ' ');
		byte[] a = ascii(ae);
		System.arraycopy(a, 0, b, 0, a.length);
		return b;
	}

	@Override
	public String getCallingAEHostName() {
		return getLocalHostName();
	}

	@Override
	public String getCalledAEHostName() {
		return getRemoteHostName();
	}

	@Override
	public int getCallingAEPort() {
		return getLocalPort();
	}

	@Override
	public int getCalledAEPort() {
		return getRemotePort();
	}

	@Override
	public String toString() {
		return "PMAssociationInitiator " + callingAETitle + " -> " + calledAETitle + "@" + getRemoteHostName() + ":" + getRemotePort();
	}
}
