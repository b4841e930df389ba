/*
 * Sends one generated DICOM file with DcmStorageScu.storeSetOfImages to a PixelMed storage SCP on
 * the loopback interface and checks both the transfer counts reported to the status handler and
 * the file the peer stored. makeImage writes a minimal two-by-two monochrome image with fresh
 * UIDs, and the peer is shut down in a finally block whatever the outcome.
 */
package valroro.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.Optional;

import org.junit.Test;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.CodeStringAttribute;
import com.pixelmed.dicom.FileMetaInformation;
import com.pixelmed.dicom.OtherByteAttribute;
import com.pixelmed.dicom.PersonNameAttribute;
import com.pixelmed.dicom.SOPClass;
import com.pixelmed.dicom.SetOfDicomFiles;
import com.pixelmed.dicom.StoredFilePathStrategy;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TransferSyntax;
import com.pixelmed.dicom.UIDGenerator;
import com.pixelmed.dicom.UniqueIdentifierAttribute;
import com.pixelmed.dicom.UnsignedShortAttribute;
import com.pixelmed.network.MultipleInstanceTransferStatusHandler;
import com.pixelmed.network.ReceivedObjectHandler;
import com.pixelmed.network.StorageSOPClassSCPDispatcher;

import sellemex.types.CDicomAe;
import sellemex.typesg.DicomAe;

/**
 * Sending images with C-STORE to a storage peer on this machine (PixelMed's storage SCP).
 */
public class DcmStorageScuTest {

	/**
	 * Builds a 2x2, 8-bit, single-sample secondary capture image; the four pixel bytes equal Rows
	 * 2 x Columns 2 x 1 sample x 1 byte. New UIDs on each call keep every stored instance
	 * distinct.
	 */
	private static File makeImage(File dir) throws Exception {
		UIDGenerator uids = new UIDGenerator();
		AttributeList list = new AttributeList();
		put(list, new UniqueIdentifierAttribute(TagFromName.SOPClassUID), SOPClass.SecondaryCaptureImageStorage);
		put(list, new UniqueIdentifierAttribute(TagFromName.SOPInstanceUID), uids.getAnotherNewUID());
		put(list, new UniqueIdentifierAttribute(TagFromName.StudyInstanceUID), uids.getAnotherNewUID());
		put(list, new UniqueIdentifierAttribute(TagFromName.SeriesInstanceUID), uids.getAnotherNewUID());
		put(list, new PersonNameAttribute(TagFromName.PatientName), "Test^Patient");
		put(list, new CodeStringAttribute(TagFromName.Modality), "OT");
		put(list, new CodeStringAttribute(TagFromName.PhotometricInterpretation), "MONOCHROME2");
		for (Object[] us : new Object[][] { { TagFromName.Rows, 2 }, { TagFromName.Columns, 2 }, { TagFromName.BitsAllocated, 8 },
				{ TagFromName.BitsStored, 8 }, { TagFromName.HighBit, 7 }, { TagFromName.SamplesPerPixel, 1 },
				{ TagFromName.PixelRepresentation, 0 } }) {
			Attribute a = new UnsignedShortAttribute((com.pixelmed.dicom.AttributeTag) us[0]);
			a.addValue((Integer) us[1]);
			list.put(a);
		}
		OtherByteAttribute pixels = new OtherByteAttribute(TagFromName.PixelData);
		pixels.setValues(new byte[] { 0, 64, (byte) 128, (byte) 255 });
		list.put(pixels);
		// The file meta information has to be in the list before write, which emits it ahead of
		// the data set in explicit VR little endian.
		FileMetaInformation.addFileMetaInformation(list, TransferSyntax.ExplicitVRLittleEndian, "CLIENT");
		File f = new File(dir, "image.dcm");
		list.write(f, TransferSyntax.ExplicitVRLittleEndian, true, true);
		return f;
	}

	/**
	 * Adds one string value to a fresh attribute and puts it in the list, replacing any attribute
	 * with the same tag.
	 */
	private static void put(AttributeList list, Attribute a, String value) throws Exception {
		a.addValue(value);
		list.put(a);
	}

	@Test
	public void storeSetOfImagesToPeerOnThisMachine() throws Throwable {
		int port;
		// The port is found by binding port 0 and released before the peer binds it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File storeDir = Files.createTempDirectory("peer").toFile();
		// Files land in one folder named by SOP instance UID, so one sent image gives exactly one
		// stored file.
		StorageSOPClassSCPDispatcher peer = new StorageSOPClassSCPDispatcher(port, "PEER", storeDir,
				StoredFilePathStrategy.BYSOPINSTANCEUIDINSINGLEFOLDER, new ReceivedObjectHandler() {
					@Override
					public void sendReceivedObjectIndication(String fileName, String transferSyntax, String callingAETitle) {
						// the peer keeps the file where it stored it
					}
				});
		new Thread(peer).start();
		Thread.sleep(500);
		try {
			SetOfDicomFiles files = new SetOfDicomFiles();
			files.add(makeImage(Files.createTempDirectory("client").toFile()));

			DicomAe ae = new DicomAe();
			ae.setAeTitle("PEER");
			ae.setHostName("127.0.0.1");
			ae.setPortNumber(port);
			CDicomAe cae = new CDicomAe(ae, new LinkedList<>(), null);

			final int[] result = new int[2];
			// The handler keeps only the latest counts; the assertions after the call read the
			// last update, expecting one completed and none failed.
			DcmStorageScu.storeSetOfImages(files, cae, "CLIENT", false, Optional.of(new MultipleInstanceTransferStatusHandler() {
				@Override
				public void updateStatus(int nRemaining, int nCompleted, int nFailed, int nWarning, String sopInstanceUID) {
					result[0] = nCompleted;
					result[1] = nFailed;
				}
			}));
			assertEquals(1, result[0]);
			assertEquals(0, result[1]);
			// Gives the peer time to finish writing the received file before its folder is listed.
			Thread.sleep(500);
			String[] stored = storeDir.list();
			assertTrue(stored != null && stored.length == 1);
		} finally {
			peer.shutdown();
		}
	}
}
