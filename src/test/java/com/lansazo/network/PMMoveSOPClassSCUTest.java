/*
 * Starts PixelMed's storage SCP dispatcher on a free local port as a query/retrieve peer whose
 * retrieve always offers one stored file. The move destination it knows has no listener. A
 * study-level C-MOVE is sent with PMMoveSOPClassSCU from a separate daemon thread. The test passes
 * when that thread ends within 20 seconds, whether it returns or throws, even though the store to
 * the destination fails.
 */
package com.lansazo.network;

import static org.junit.Assert.assertFalse;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.LinkedList;

import org.junit.Test;

import com.lansazo.dicom.TagFromName;
import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTagAttribute;
import com.pixelmed.dicom.CodeStringAttribute;
import com.pixelmed.dicom.FileMetaInformation;
import com.pixelmed.dicom.SetOfDicomFiles;
import com.pixelmed.dicom.UniqueIdentifierAttribute;
import com.pixelmed.network.NetworkApplicationInformation;
import com.pixelmed.network.StorageSOPClassSCPDispatcher;
import com.pixelmed.network.UnencapsulatedExplicitStoreFindMoveGetPresentationContextSelectionPolicy;
import com.pixelmed.query.RetrieveResponseGenerator;

import sellemex.types.CDicomAe;
import sellemex.typesg.DicomAe;
import sellemex.typesg.DicomAeAttrib;

/**
 * A study root C-MOVE sent with PMMoveSOPClassSCU to a query/retrieve peer on this machine.
 */
public class PMMoveSOPClassSCUTest {

	/**
	 * SOP class UID passed to PMMoveSOPClassSCU as the class of the move request.
	 */
	private static final String STUDY_ROOT_MOVE = "1.2.840.10008.5.1.4.1.2.2.2";

	@Test
	public void moveWithFailedSubOperationsEnds() throws Exception {
		AttributeList list = new AttributeList();
		put(list, new UniqueIdentifierAttribute(TagFromName.SOPClassUID), "1.2.840.10008.5.1.4.1.1.7");
		put(list, new UniqueIdentifierAttribute(TagFromName.SOPInstanceUID), "1.2.826.0.1.3680043.2.1.99.9");
		FileMetaInformation.addFileMetaInformation(list, "1.2.840.10008.1.2.1", "PEER");
		final File stored = File.createTempFile("stored", ".dcm");
		stored.deleteOnExit();
		list.write(stored, "1.2.840.10008.1.2.1", true, true);

		int port = freePort();
		// the move destination is known to the peer, but nothing listens there, so its store fails
		NetworkApplicationInformation aes = new NetworkApplicationInformation();
		// The port comes from a second freePort call, and its probe socket is already closed, so a
		// connection to DEST is refused and the peer's store sub-operation fails.
		aes.add("DEST", "DEST", "localhost", freePort(), null, null);
		Thread peer = new Thread(new StorageSOPClassSCPDispatcher(port, "QRSCP", Files.createTempDirectory("qr").toFile(),
				null, null, null, () -> new RetrieveResponseGenerator() {
					public void performRetrieve(String sopClass, AttributeList identifier, boolean relational) { }
					public SetOfDicomFiles getDicomFiles() {
						SetOfDicomFiles files = new SetOfDicomFiles();
						try {
							files.add(stored);
						} catch (Exception e) {
						}
						return files;
					}
					public int getStatus() { return 0; }
					public AttributeTagAttribute getOffendingElement() { return null; }
					public String getErrorComment() { return null; }
					public void close() { }
				}, aes, new UnencapsulatedExplicitStoreFindMoveGetPresentationContextSelectionPolicy(), false));
		peer.setDaemon(true);
		peer.start();
		// The half-second sleep gives the peer thread time to bind its port before the move
		// connects, since the dispatcher gives no readiness signal.
		Thread.sleep(500);

		DicomAe ae = new DicomAe();
		ae.setHostName("localhost");
		ae.setPortNumber(port);
		ae.setAeTitle("QRSCP");
		final CDicomAe cae = new CDicomAe(ae, new LinkedList<DicomAeAttrib>(), null);
		final AttributeList identifier = new AttributeList();
		put(identifier, new CodeStringAttribute(TagFromName.QueryRetrieveLevel), "STUDY");
		put(identifier, new UniqueIdentifierAttribute(TagFromName.StudyInstanceUID), "1.2.826.0.1.3680043.2.1.99");

		// Running the move on its own daemon thread lets join put a limit on the wait. If the move
		// hangs, the thread stays alive, isAlive fails the test, and the thread does not keep the
		// JVM running. Any exception is swallowed, so only ending counts.
		Thread move = new Thread(() -> {
			try {
				new PMMoveSOPClassSCU(cae, "TEST", "DEST", STUDY_ROOT_MOVE, identifier, null, null, 0);
			} catch (Exception e) {
			}
		});
		move.setDaemon(true);
		move.start();
		move.join(20000);
		assertFalse(move.isAlive());
	}

	/**
	 * Binds port 0 so the system picks a free port, then closes the socket and returns that port's
	 * number.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static void put(AttributeList list, Attribute a, String value) throws Exception {
		a.addValue(value);
		list.put(a);
	}
}
