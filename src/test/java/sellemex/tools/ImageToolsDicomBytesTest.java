package sellemex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ralradex.tools.FileTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;
import solmetra.types.CPatient;
import solmetra.typesg.Address;
import solmetra.typesg.Person;
import telravex.model.ViewerData;
import telravex.proxy.ImagingProxyAdapter;
import valroro.service.DcmImage;

/**
 * In the viewer, a DICOM file the program wrote from a png image names "png" in its image info;
 * the DICOM import hands on the file's bytes with that format, and the viewer stores the image.
 */
public class ImageToolsDicomBytesTest {

	@Rule
	public TemporaryFolder m_Tmp = new TemporaryFolder();

	@Test
	public void dicomFileOfAPngImageIsStoredFromItsBytes() throws Exception {
		ImageInfo info = new ImageInfo();
		info.setImageType(2);
		info.setImageFormat("png");
		// The format named in the image info is what the DICOM file must carry back.
		CDecodedImage cdimage = new CDecodedImage(new CImage(info, null));
		// The 60-pixel width is what the stored image is checked against at the end.
		cdimage.setImage(new BufferedImage(60, 40, BufferedImage.TYPE_BYTE_GRAY));
		Person person = new Person();
		person.setFirstName("Anna");
		person.setLastName("Tester");
		CPatient patient = new CPatient(person, new Address());
		File file = new File(m_Tmp.getRoot(), "img.DCM");
		// as the 2D DICOM export writes it
		DcmImage.saveImage("TEST", patient, cdimage, false, false, null, file.getPath(), null, false, false, false, 1,
				false, false, null, null, null, 0, null);

		// as the viewer's DICOM import dialog reads and hands it on
		DcmImage dcm = new DcmImage(true);
		dcm.loadFile(file);
		CImage cimage = dcm.getCDImage().getCImage();
		// The format written from the image info comes back when the file is loaded.
		assertEquals("png", cimage.getImageInfo().getImageFormat());
		byte[] bytes = FileTools.readAsBytes(file);
		// The whole DICOM file's bytes, not PNG bytes, become the image data, as in the import.
		// Storing must still decode the picture from them.
		cimage.setImageArr(bytes);
		person.setPersonID(3);
		CImage stored = ImageTools.insertImage(new ImagingProxyAdapter(new ViewerData()), patient, null, cimage, bytes, 0,
				false);

		// The stored image must decode to the original width of 60.
		assertNotNull(stored.getTransferImage());
		assertEquals(60, stored.getTransferImage().getAsBufferedImage().getWidth());
	}
}
