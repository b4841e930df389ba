/*
 * Opens DICOM associations from PMAssociationInitiator to peers on the loopback interface: a
 * PixelMed storage SCP answering a C-ECHO, and this project's AssociationAcceptor, once rejecting
 * a wrong called AE title and once accepting the proposed context. Each peer runs on its own
 * thread bound to a free port, and each test waits for or shuts down that thread so no listener
 * outlives it.
 */
package valroro.pmnetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.LinkedList;

import org.junit.Test;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.StoredFilePathStrategy;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.network.AReleaseException;
import com.pixelmed.network.Association;
import com.pixelmed.network.CEchoRequestCommandMessage;
import com.pixelmed.network.CompositeResponseHandler;
import com.pixelmed.network.DicomNetworkException;
import com.pixelmed.network.PresentationContext;
import com.pixelmed.network.StorageSOPClassSCPDispatcher;

/**
 * Association set-up of the DICOM network jobs against peers on this machine: PixelMed's own
 * storage SCP, and this project's acceptor.
 */
public class PMAssociationInitiatorTest {

	private static final String VERIFICATION = "1.2.840.10008.1.1";

	/**
	 * Proposes one presentation context, ID 1, for verification with implicit VR little endian as
	 * its only transfer syntax; PresentationContext is fed raw LinkedLists, hence the suppressed
	 * warnings.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static LinkedList verificationContext() {
		LinkedList ts = new LinkedList();
		ts.add("1.2.840.10008.1.2");
		LinkedList pcs = new LinkedList();
		pcs.add(new PresentationContext((byte) 1, VERIFICATION, ts));
		return pcs;
	}

	/**
	 * Binding port 0 lets the system choose an unused port; the socket is closed on return so the
	 * peer can bind the same number.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	public void echoAgainstPixelMedPeer() throws Exception {
		int port = freePort();
		File dir = Files.createTempDirectory("scp").toFile();
		StorageSOPClassSCPDispatcher peer = new StorageSOPClassSCPDispatcher(port, "PEER", dir,
				StoredFilePathStrategy.BYSOPINSTANCEUIDINSINGLEFOLDER, null);
		new Thread(peer).start();
		// Gives the peer thread time to bind its port before the initiator connects.
		Thread.sleep(500);
		try {
			PMAssociationInitiator a = new PMAssociationInitiator(new Socket("127.0.0.1", port), "PEER", "CLIENT",
					"1.2.3", "TEST", 16384, 65536, 65536, verificationContext(), null, null, null);
			// A one-element array lets the anonymous handler store the status, since captured
			// locals must be effectively final.
			final int[] echoStatus = { -1 };
			a.setReceivedDataHandler(new CompositeResponseHandler() {
				@Override
				protected void evaluateStatusAndSetSuccess(AttributeList list) {
					echoStatus[0] = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Status, -1);
				}
			});
			// Sends a C-ECHO on the accepted verification context; waitForCommandPDataPDUs then
			// blocks until the response command arrives and is passed to the handler above.
			a.send(a.getSuitablePresentationContextID(VERIFICATION), new CEchoRequestCommandMessage().getBytes(), null);
			a.waitForCommandPDataPDUs();
			a.release();
			// Status 0 is success; the initial -1 stays if no response was evaluated.
			assertEquals(0, echoStatus[0]);
		} finally {
			peer.shutdown();
		}
	}

	@Test
	public void wrongCalledAETitleIsRejected() throws Exception {
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread(() -> {
			try (Socket s = server.accept()) {
				// The initiator below calls "OTHER" while this acceptor answers to "ACCEPTOR", so
				// negotiation must end in a rejection; the context callback returns the proposals
				// unchanged.
				new AssociationAcceptor(s, "ACCEPTOR", "1.2.3", "TEST", 16384, 65536, 65536, (list, n) -> list) { };
			} catch (Exception e) {
				// the rejection itself throws here
			}
		});
		acceptor.start();
		try {
			new PMAssociationInitiator(new Socket("127.0.0.1", server.getLocalPort()), "OTHER", "CLIENT",
					"1.2.3", "TEST", 16384, 65536, 65536, verificationContext(), null, null, null);
			fail("association to a wrong AE title must be rejected");
		} catch (DicomNetworkException e) {
			assertTrue(e.getMessage().contains("rejected"));
		} finally {
			// The timeout keeps a stuck acceptor thread from hanging the test.
			acceptor.join(5000);
			server.close();
		}
	}

	@Test
	public void acceptorKeepsOnlyAcceptedContexts() throws Exception {
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		final Association[] accepted = new Association[1];
		Thread acceptor = new Thread(() -> {
			try (Socket s = server.accept()) {
				// The callback accepts each proposal with its first transfer syntax and result
				// reason 0, the acceptance value.
				accepted[0] = new AssociationAcceptor(s, "ACCEPTOR", "1.2.3", "TEST", 16384, 65536, 65536, (list, n) -> {
					for (Object o : list) {
						PresentationContext pc = (PresentationContext) o;
						String first = (String) pc.getTransferSyntaxUIDs().get(0);
						pc.newTransferSyntaxUIDs();
						pc.addTransferSyntaxUID(first);
						pc.setResultReason((byte) 0);
					}
					return list;
				}) { };
				// Keeps the association open until the initiator releases it, which surfaces here
				// as AReleaseException.
				accepted[0].waitForCommandPDataPDUs();
			} catch (AReleaseException e) {
				// released by the initiator
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		acceptor.start();
		PMAssociationInitiator a = new PMAssociationInitiator(new Socket("127.0.0.1", server.getLocalPort()), "ACCEPTOR",
				"CLIENT", "1.2.3", "TEST", 16384, 65536, 65536, verificationContext(), null, null, null);
		assertEquals(1, a.getSuitablePresentationContextID(VERIFICATION));
		a.release();
		acceptor.join(5000);
		server.close();
		// Read only after join, so the acceptor thread's write to the array is visible here.
		assertEquals("CLIENT", accepted[0].getCallingAETitle());
	}
}
