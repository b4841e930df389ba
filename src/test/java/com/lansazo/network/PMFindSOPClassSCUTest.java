/*
 * Two tests run the find SCU against local peers. The first checks that the static licence flag is
 * off, starts the dispatcher on a free port with a generator that answers with one patient, and
 * expects the SCU's constructor to throw. The second starts a worklist peer that serves a file
 * from a temporary folder and collects what the handler receives. The whole exchange runs inside
 * the PMFindSOPClassSCU constructor, so results are complete once it returns.
 */
package com.lansazo.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;

import com.lansazo.dicom.TagFromName;
import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTagAttribute;
import com.pixelmed.dicom.CodeStringAttribute;
import com.pixelmed.dicom.LongStringAttribute;
import com.pixelmed.dicom.PersonNameAttribute;
import com.pixelmed.network.DicomNetworkException;
import com.pixelmed.network.IdentifierHandler;
import com.pixelmed.query.QueryResponseGenerator;

import dicompeer.DicomPeerStub;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomAe;
import sellemex.typesg.DicomAe;
import sellemex.typesg.DicomAeAttrib;

/**
 * A patient root C-FIND sent with PMFindSOPClassSCU to the project's own SCP (PMStorageSOPClassSCP)
 * on this machine: the SCP offers query/retrieve only with its Q/R licence, so without it the
 * association carries no query context and the find fails.
 */
public class PMFindSOPClassSCUTest {

	/**
	 * The standard DICOM UID of the Patient Root Query/Retrieve Information Model FIND SOP class.
	 */
	private static final String PATIENT_ROOT_FIND = "1.2.840.10008.5.1.4.1.2.1.1";

	/** Answers every query with one patient. */
	private static class OnePatient implements QueryResponseGenerator {
		/**
		 * Lets next() hand out one list and then null, and null ends the matches for the query.
		 */
		private boolean m_Done = false;
		public void performQuery(String sopClass, AttributeList filter, boolean relational) { }
		public AttributeList next() {
			if (m_Done)
				return null;
			m_Done = true;
			try {
				AttributeList list = new AttributeList();
				put(list, new CodeStringAttribute(TagFromName.QueryRetrieveLevel), "PATIENT");
				put(list, new PersonNameAttribute(TagFromName.PatientName), "Doe^Jane");
				put(list, new LongStringAttribute(TagFromName.PatientID), "P1");
				return list;
			} catch (Exception e) {
				// A failure while building the attributes returns null, which reads as no match
				// rather than as an error.
				return null;
			}
		}
		/**
		 * Always reports 0xFF00, the DICOM pending status that goes with a match, whatever next()
		 * has returned.
		 */
		public int getStatus() { return 0xff00; }
		public AttributeTagAttribute getOffendingElement() { return null; }
		public String getErrorComment() { return null; }
		public void close() { }
		public boolean allOptionalKeysSuppliedWereSupported() { return true; }
	}

	@Test(expected = DicomNetworkException.class)
	public void findIsRefusedWithoutQueryRetrieveLicence() throws Exception {
		// This test holds only while the static flag is false; with the licence on, the query
		// context would be accepted and no exception would come.
		assertFalse(valroro.pmnetwork.PMPresentationContextSelectionPolicy.isQrScpLicensed);
		int port;
		// Binding port 0 lets the system pick a free port; the socket is closed again so that the
		// dispatcher can bind the same number.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File folder = Files.createTempDirectory("qr").toFile();
		// Answers insertCDicomActivity with its first argument, int methods with 0, boolean
		// methods with false and every other method with null.
		IImagingProxy store = (IImagingProxy) java.lang.reflect.Proxy.newProxyInstance(
				IImagingProxy.class.getClassLoader(), new Class<?>[] { IImagingProxy.class },
				(proxy, method, args) -> method.getName().equals("insertCDicomActivity") ? args[0]
						: method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null);
		// The supplier gives each query its own OnePatient, so every query starts with m_Done
		// false.
		PMStorageSOPClassSCPDispatcher scp = new PMStorageSOPClassSCPDispatcher(port, "QRSCP", null, null, folder,
				null, () -> new OnePatient(), null, null, false, null, 0, store, null);
		Thread t = new Thread(scp);
		t.setDaemon(true);
		t.start();
		// The pause gives the dispatcher's thread time to start listening before the association
		// is opened.
		Thread.sleep(500);

		DicomAe ae = new DicomAe();
		ae.setHostName("localhost");
		ae.setPortNumber(port);
		ae.setAeTitle("QRSCP");
		CDicomAe cae = new CDicomAe(ae, new LinkedList<DicomAeAttrib>(), null);

		AttributeList filter = new AttributeList();
		// The level is set to PATIENT, and the name and ID are added empty so that they act as
		// return keys.
		put(filter, new CodeStringAttribute(TagFromName.QueryRetrieveLevel), "PATIENT");
		filter.put(new PersonNameAttribute(TagFromName.PatientName));
		filter.put(new LongStringAttribute(TagFromName.PatientID));

		final List<String> names = new ArrayList<String>();
		// The expected DicomNetworkException is raised here, while the association is negotiated.
		new PMFindSOPClassSCU(cae, "TEST", PATIENT_ROOT_FIND, filter, new IdentifierHandler() {
			@Override
			public void doSomethingWithIdentifier(AttributeList list) {
				String name = Attribute.getSingleStringValueOrNull(list, TagFromName.PatientName);
				if (name != null)
					names.add(name);
			}
		}, 0, null);
	}

	/** A worklist C-FIND to the worklist peer hands the handler its one match and no response command. */
	@Test
	public void handlerGetsOnlyTheMatches() throws Exception {
		File folder = Files.createTempDirectory("wl").toFile();
		// The worklist file holds key=value lines, one patient with ID P1.
		Files.write(new File(folder, "doe.wl").toPath(), "PatientName=Doe^Jane\nPatientID=P1\n".getBytes());
		// Port 0 lets the peer choose its port, which is read back with getPort.
		DicomPeerStub peer = new DicomPeerStub(0, "PEER", folder);
		Thread t = new Thread(peer);
		t.setDaemon(true);
		t.start();
		DicomAe ae = new DicomAe();
		ae.setHostName("127.0.0.1");
		ae.setPortNumber(peer.getPort());
		ae.setAeTitle("PEER");
		AttributeList filter = new AttributeList();
		filter.put(new PersonNameAttribute(TagFromName.PatientName));
		filter.put(new LongStringAttribute(TagFromName.PatientID));
		final List<AttributeList> found = new ArrayList<AttributeList>();
		try {
			new PMFindSOPClassSCU(new CDicomAe(ae, new LinkedList<DicomAeAttrib>(), null), "TEST", DicomPeerStub.WORKLIST_FIND, filter,
					new IdentifierHandler() {
						@Override
						public void doSomethingWithIdentifier(AttributeList list) {
							found.add(list);
						}
					}, 0, null);
		} finally {
			// Runs even when the find throws, so the peer's thread is not left serving.
			peer.shutdown();
		}
		// Exactly one list means the handler received the match but not the final response.
		assertEquals(1, found.size());
		assertEquals("P1", Attribute.getSingleStringValueOrNull(found.get(0), TagFromName.PatientID));
	}

	/**
	 * The value is added before the attribute goes into the list.
	 */
	private static void put(AttributeList list, Attribute a, String value) throws Exception {
		a.addValue(value);
		list.put(a);
	}
}
