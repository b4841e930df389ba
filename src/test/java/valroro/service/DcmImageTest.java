/*
 * Exports a generated grey image through DcmImage.saveImageDicom to a temporary file, then reads
 * the written DICOM file back with PixelMed's AttributeList. One test checks the Patient ID
 * written for a named patient. The other rewrites the file with compressed pixel data that cannot
 * be decoded and expects DcmImage.loadFile to fail with a DicomException.
 */
package valroro.service;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.LinkedList;

import org.junit.Test;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.FileMetaInformation;
import com.pixelmed.dicom.OtherByteAttributeMultipleCompressedFrames;
import com.pixelmed.dicom.TagFromName;

import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;
import solmetra.types.CPatient;
import solmetra.typesg.Address;
import solmetra.typesg.Person;

public class DcmImageTest {

	/**
	 * The person gets an internal ID, an external ID and both names, so the expected Patient ID
	 * shows that none of them is written.
	 */
	@Test
	public void anonymizedExportHidesThePatient() throws Exception {
		Person person = new Person();
		person.setPersonID(7);
		person.setExternalID("P-7");
		person.setLastName("Doe");
		person.setFirstName("Jane");
		ImageInfo info = new ImageInfo();
		info.setImageType(2);
		info.setImageFormat("png");
		CDecodedImage cdimage = new CDecodedImage(new CImage(info, null));
		cdimage.setImage(new BufferedImage(40, 30, BufferedImage.TYPE_BYTE_GRAY));
		// The export gets only this file's path; the returned list names the files written, and
		// the first one is read back.
		File path = File.createTempFile("export", ".dcm");

		LinkedList<String> files = new DcmImage().saveImageDicom("CLIENT", new CPatient(person, new Address()), cdimage, false, false,
				null, path.getPath(), null, false, true, 4, false, false, null, null, 0);
		AttributeList list = new AttributeList();
		list.read(files.getFirst());
		assertEquals("NA_ID_4", Attribute.getSingleStringValueOrNull(list, TagFromName.PatientID));
	}

	/** A JPEG 2000 file that neither PixelMed nor a converter can decode fails with a DICOM error. */
	@Test(expected = DicomException.class)
	public void undecodableCompressedFileFailsWithDicomError() throws Exception {
		ImageInfo info = new ImageInfo();
		info.setImageType(2);
		info.setImageFormat("png");
		CDecodedImage cdimage = new CDecodedImage(new CImage(info, null));
		cdimage.setImage(new BufferedImage(4, 4, BufferedImage.TYPE_BYTE_GRAY));
		File path = File.createTempFile("export", ".dcm");
		LinkedList<String> files = new DcmImage().saveImageDicom("CLIENT", new CPatient(new Person(), new Address()), cdimage, false,
				false, null, path.getPath(), null, false, true, 4, false, false, null, null, 0);
		AttributeList list = new AttributeList();
		list.read(files.getFirst());
		// Four bytes as the only compressed frame replace the exported pixel data, so no decoder
		// can get a valid image from them.
		list.put(new OtherByteAttributeMultipleCompressedFrames(TagFromName.PixelData, new byte[][] { { 1, 2, 3, 4 } }));
		FileMetaInformation.addFileMetaInformation(list, "1.2.840.10008.1.2.4.90", "TEST");
		// Overwrites the exported file with the JPEG 2000 transfer syntax, in the meta header
		// added above and for the data set.
		list.write(path, "1.2.840.10008.1.2.4.90", true, true);

		new DcmImage().loadFile(path);
	}
}
