/*
 * Runs the client's print, MPPS, worklist, storage and storage commitment classes against one
 * DicomPeerStub started for the whole class on a free port. The peer's state is shared by all
 * tests: printed films accumulate, so print tests compare counts before and after, and worklist
 * items are files in the peer's folder, which both worklist tests overwrite under the same two
 * names. MPPS tests create a step with N_CREATE and read it back from the peer by the UID then
 * held in the PerformedProcedureStep, and the commitment test stores a file first so the peer
 * knows that instance.
 */
package valroro.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.LinkedList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.CodeStringAttribute;
import com.pixelmed.dicom.FileMetaInformation;
import com.pixelmed.dicom.OtherByteAttribute;
import com.pixelmed.dicom.SOPClass;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TransferSyntax;
import com.pixelmed.dicom.UniqueIdentifierAttribute;
import com.pixelmed.dicom.UnsignedShortAttribute;

import dicompeer.DicomPeerStub;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.typesg.DicomAe;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Study;
import solmetra.types.CPatient;
import solmetra.typesg.Person;
import valroro.pmdicom.MppsSenderThread;
import valroro.types.CSeries;
import valroro.types.CWorklistEntry;
import valroro.types.PerformedProcedureStep;
import valroro.types.Series;

/**
 * DICOM print, MPPS, worklist and storage commitment from the client's own classes to a peer on
 * this machine (the print, MPPS, worklist and commitment stand-in of stubs/dicompeer).
 */
public class DicomNServicesTest {

	/**
	 * Static so one peer serves every test; its films, steps and worklist files persist from test
	 * to test.
	 */
	private static DicomPeerStub m_Peer;
	private static File m_PeerFolder;

	@BeforeClass
	public static void startPeer() throws Exception {
		m_PeerFolder = Files.createTempDirectory("dicompeer").toFile();
		// Port 0 lets the peer pick a free port, which peerAe reads back through getPort.
		m_Peer = new DicomPeerStub(0, "PEER", m_PeerFolder);
		Thread t = new Thread(m_Peer);
		// A daemon thread cannot keep the JVM alive if shutdown fails to stop the peer.
		t.setDaemon(true);
		t.start();
	}

	@AfterClass
	public static void stopPeer() {
		m_Peer.shutdown();
	}

	/**
	 * Addresses the peer by its AE title on the loopback interface and the port it bound.
	 */
	private static CDicomAe peerAe() {
		DicomAe ae = new DicomAe();
		ae.setAeTitle("PEER");
		ae.setHostName("127.0.0.1");
		ae.setPortNumber(m_Peer.getPort());
		return new CDicomAe(ae, new LinkedList<>(), null);
	}

	/**
	 * Wraps a 40x30 gray image whose sample in column x is x*6, from 0 up to 39*6 = 234, so every
	 * value fits in a byte; the given UID is passed to replaceAttribute under key 3.
	 */
	private static CDecodedImage image(String sopInstanceUID) {
		ImageInfo info = new ImageInfo();
		info.setImageType(1);
		info.setImageSource(1);
		CImage cimage = new CImage(info, null);
		cimage.replaceAttribute(3, sopInstanceUID);
		CDecodedImage cdimage = new CDecodedImage(cimage);
		BufferedImage bi = new BufferedImage(40, 30, BufferedImage.TYPE_BYTE_GRAY);
		for (int x = 0; x < 40; x++)
			for (int y = 0; y < 30; y++)
				bi.getRaster().setSample(x, y, 0, x * 6);
		cdimage.setImage(bi);
		return cdimage;
	}

	@Test
	public void printSendsTheImageOnAFilm() throws Throwable {
		// Counts are compared with the total before this test because films from other tests stay
		// on the peer.
		int before = m_Peer.getFilms().size();
		new DcmPrint().printImage(image("1.2.3.4.5.1"), "PORTRAIT", 1.0, peerAe(), "CLIENT", null, null);
		LinkedList<File> films = m_Peer.getFilms();
		assertEquals(before + 1, films.size());
		// The newest film is read back as an image; its 40x30 size matches the printed image.
		BufferedImage film = javax.imageio.ImageIO.read(films.getLast());
		assertEquals(40, film.getWidth());
		assertEquals(30, film.getHeight());
	}

	@Test
	public void oneDcmPrintPrintsASecondJob() throws Throwable {
		int before = m_Peer.getFilms().size();
		// One DcmPrint serves both jobs, so a second printImage call on the same object must
		// produce a second film.
		DcmPrint print = new DcmPrint();
		print.printImage(image("1.2.3.4.5.2"), "PORTRAIT", 1.0, peerAe(), "CLIENT", null, null);
		print.printImage(image("1.2.3.4.5.3"), "PORTRAIT", 1.0, peerAe(), "CLIENT", null, null);
		assertEquals(before + 2, m_Peer.getFilms().size());
	}

	@Test
	public void performedProcedureStepIsCreatedThenCompleted() throws Exception {
		Person person = new Person();
		person.setPersonID(7);
		person.setExternalID("P-7");
		person.setLastName("Doe");
		person.setFirstName("Jane");
		CPatient patient = new CPatient(person, null);
		CWorklistEntry wle = new CWorklistEntry();
		wle.setCPatient(patient);
		wle.setModality("DX");
		wle.setStudyInstanceUID("1.2.3.4.9");
		Study study = new Study();
		study.setStudyInstanceUID("1.2.3.4.9");
		study.setStudyDate(20261212);
		study.setStudyTime(101500);
		CStudy cstudy = new CStudy(study, null);
		Series series = new Series();
		series.setModality("DX");
		CSeries cseries = new CSeries(series);
		// Starts empty; the N-CREATE leaves the instance UID in it, which both the peer lookup and
		// the N-SET below use.
		PerformedProcedureStep pps = new PerformedProcedureStep();

		MppsSenderThread create = new MppsSenderThread(DcmMppsScu.N_CREATE, null, pps, patient, wle, cstudy, cseries, 1, peerAe());
		create.runMppsSender(null);
		assertTrue(create.getCreateOK());
		AttributeList step = m_Peer.getPerformedProcedureStep(pps.getPpsInstanceUID());
		assertNotNull(step);
		// Patient ID carries the external ID P-7, not the numeric person ID 7.
		assertEquals("P-7", Attribute.getSingleStringValueOrNull(step, TagFromName.PatientID));

		MppsSenderThread set = new MppsSenderThread(DcmMppsScu.N_SET, null, pps, patient, wle, cstudy, cseries, 1, peerAe());
		set.runMppsSender(null);
		assertTrue(set.getSetOK());
		// The same list fetched after N-CREATE now shows COMPLETED in Performed Procedure Step
		// Status (0040,0252), so the peer changes its stored step in place.
		assertEquals("COMPLETED", Attribute.getSingleStringValueOrNull(step, new com.pixelmed.dicom.AttributeTag(0x0040, 0x0252)));
	}

	@Test
	public void performedProcedureStepCarriesTheCharacterSet() throws Exception {
		Person person = new Person();
		person.setPersonID(8);
		person.setExternalID("P-8");
		person.setLastName("Doe");
		person.setFirstName("John");
		CPatient patient = new CPatient(person, null);
		CWorklistEntry wle = new CWorklistEntry();
		wle.setCPatient(patient);
		wle.setModality("DX");
		wle.setStudyInstanceUID("1.2.3.4.10");
		Study study = new Study();
		study.setStudyInstanceUID("1.2.3.4.10");
		study.setStudyDate(20261212);
		study.setStudyTime(101500);
		Series series = new Series();
		series.setModality("DX");
		PerformedProcedureStep pps = new PerformedProcedureStep();

		MppsSenderThread create = new MppsSenderThread(DcmMppsScu.N_CREATE, null, pps, patient, wle, new CStudy(study, null), new CSeries(series), 1, peerAe());
		create.runMppsSender(null);
		assertTrue(create.getCreateOK());
		AttributeList step = m_Peer.getPerformedProcedureStep(pps.getPpsInstanceUID());
		// Only the presence of Specific Character Set is checked, not its value.
		assertNotNull(Attribute.getSingleStringValueOrNull(step, TagFromName.SpecificCharacterSet));
	}

	@Test
	public void performedProcedureStepIsCreatedWithoutAWorklistEntry() throws Exception {
		Person person = new Person();
		person.setPersonID(9);
		person.setExternalID("P-9");
		CPatient patient = new CPatient(person, null);
		Study study = new Study();
		study.setStudyInstanceUID("1.2.3.4.11");
		Series series = new Series();
		series.setModality("DX");
		PerformedProcedureStep pps = new PerformedProcedureStep();

		// The worklist entry is null here, so N-CREATE must build the step from patient, study and
		// series alone.
		MppsSenderThread create = new MppsSenderThread(DcmMppsScu.N_CREATE, null, pps, patient, null, new CStudy(study, null), new CSeries(series), 1, peerAe());
		create.runMppsSender(null);
		assertTrue(create.getCreateOK());
		assertNotNull(m_Peer.getPerformedProcedureStep(pps.getPpsInstanceUID()));
	}

	@Test
	public void worklistFindListsThePeersItemsAndANameNarrowsThem() throws Throwable {
		// Each .wl file is one worklist item of key=value lines; rewriting both names leaves the
		// peer with exactly these two items whichever worklist test runs first.
		Files.write(new File(m_PeerFolder, "doe.wl").toPath(), "PatientName=Doe^Jane\nPatientID=P100\nModality=PX\n".getBytes());
		Files.write(new File(m_PeerFolder, "roe.wl").toPath(), "PatientName=Roe^Richard\nPatientID=P200\nModality=IO\n".getBytes());
		// An empty entry as query template matches every item, hence two results.
		LinkedList<CWorklistEntry> all = new DcmWorklistScu().makeWorklistQuery(peerAe(), "CLIENT", -1, new CWorklistEntry());
		assertEquals(2, all.size());

		// as the worklist card asks for a last name: the first name is a wildcard
		Person person = new Person();
		person.setLastName("Roe");
		person.setFirstName("*");
		CWorklistEntry byName = new CWorklistEntry();
		byName.setCPatient(new CPatient(person, null));
		// Only the Roe item matches; its PatientID comes back as the patient's external ID and its
		// Modality as the entry's modality.
		LinkedList<CWorklistEntry> found = new DcmWorklistScu().makeWorklistQuery(peerAe(), "CLIENT", -1, byName);
		assertEquals(1, found.size());
		assertEquals("P200", found.getFirst().getCPatient().getExternalID());
		assertEquals("IO", found.getFirst().getModality());
	}

	@Test
	public void secondWorklistFindOnTheSameScuListsOnlyItsOwnItems() throws Throwable {
		Files.write(new File(m_PeerFolder, "doe.wl").toPath(), "PatientName=Doe^Jane\nPatientID=P100\nModality=PX\n".getBytes());
		Files.write(new File(m_PeerFolder, "roe.wl").toPath(), "PatientName=Roe^Richard\nPatientID=P200\nModality=IO\n".getBytes());
		DcmWorklistScu scu = new DcmWorklistScu();
		assertEquals(2, scu.makeWorklistQuery(peerAe(), "CLIENT", -1, new CWorklistEntry()).size());

		Person person = new Person();
		person.setLastName("Roe");
		person.setFirstName("*");
		CWorklistEntry byName = new CWorklistEntry();
		byName.setCPatient(new CPatient(person, null));
		// Reusing the SCU must not carry over the two items of the first query, so only the one
		// match is returned.
		LinkedList<CWorklistEntry> found = scu.makeWorklistQuery(peerAe(), "CLIENT", -1, byName);
		assertEquals(1, found.size());
		assertEquals("P200", found.getFirst().getCPatient().getExternalID());
	}

	@Test
	public void storedImageIsCommittedAndAnUnsentOneIsNot() throws Throwable {
		String sent = "1.2.3.4.5.100";
		// The image is stored first so the peer holds this SOP instance when commitment is asked
		// for.
		DcmStorageScu.storeImage(dicomFile(sent).getPath(), peerAe(), "CLIENT", false, null);

		// the activity log of the server stand-in records each request
		serverstub.DicomProxyStub log = new serverstub.DicomProxyStub(new serverstub.Store(Files.createTempDirectory("store").toFile()));
		CDecodedImage committed = image(sent);
		// A committed instance returns 1, and doStorageCommitment also writes that status into the
		// image's integer attribute 103.
		assertEquals(1, DcmStorageScu.doStorageCommitment(log, log, 0, peerAe(), "CLIENT", null, committed, false, false));
		assertEquals(1, committed.getCImage().getIntAttrib(103));

		CDecodedImage unsent = image("1.2.3.4.5.101");
		int status = DcmStorageScu.doStorageCommitment(log, log, 0, peerAe(), "CLIENT", null, unsent, false, false);
		// An instance the peer never received gets a status of 2 or more, stored on the image the
		// same way.
		assertTrue(status >= 2);
		assertEquals(status, unsent.getCImage().getIntAttrib(103));
		// Two commitment requests were made above, hence at least two entries.
		assertTrue(log.selectCDicomActivities(0, 0, 0, 0, 0, null, null).size() >= 2);
	}

	/** A DX image file with the given SOP instance UID, as the client writes before sending. */
	private static File dicomFile(String sopInstanceUID) throws Exception {
		// Rows 1 x Columns 2 at 8 bits gives the two pixel bytes set below; the study UID is the
		// one the first MPPS test uses.
		AttributeList list = new AttributeList();
		uid(list, TagFromName.SOPClassUID, SOPClass.DigitalXRayImageStorageForPresentation);
		uid(list, TagFromName.SOPInstanceUID, sopInstanceUID);
		uid(list, TagFromName.StudyInstanceUID, "1.2.3.4.9");
		uid(list, TagFromName.SeriesInstanceUID, "1.2.3.4.9.1");
		Attribute pi = new CodeStringAttribute(TagFromName.PhotometricInterpretation);
		pi.addValue("MONOCHROME2");
		list.put(pi);
		for (Object[] us : new Object[][] { { TagFromName.Rows, 1 }, { TagFromName.Columns, 2 }, { TagFromName.BitsAllocated, 8 },
				{ TagFromName.BitsStored, 8 }, { TagFromName.HighBit, 7 }, { TagFromName.SamplesPerPixel, 1 } }) {
			Attribute a = new UnsignedShortAttribute((com.pixelmed.dicom.AttributeTag) us[0]);
			a.addValue((Integer) us[1]);
			list.put(a);
		}
		OtherByteAttribute pixels = new OtherByteAttribute(TagFromName.PixelData);
		pixels.setValues(new byte[] { 0, (byte) 255 });
		list.put(pixels);
		FileMetaInformation.addFileMetaInformation(list, TransferSyntax.ExplicitVRLittleEndian, "CLIENT");
		File f = File.createTempFile("image", ".dcm");
		list.write(f, TransferSyntax.ExplicitVRLittleEndian, true, true);
		return f;
	}

	/**
	 * Puts one UID value under the given tag.
	 */
	private static void uid(AttributeList list, com.pixelmed.dicom.AttributeTag tag, String value) throws Exception {
		Attribute a = new UniqueIdentifierAttribute(tag);
		a.addValue(value);
		list.put(a);
	}
}
