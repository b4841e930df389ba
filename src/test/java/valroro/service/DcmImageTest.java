package valroro.service;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.LinkedList;

import org.junit.Test;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.TagFromName;

import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;
import solmetra.types.CPatient;
import solmetra.typesg.Address;
import solmetra.typesg.Person;

public class DcmImageTest {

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
		File path = File.createTempFile("export", ".dcm");

		LinkedList<String> files = new DcmImage().saveImageDicom("CLIENT", new CPatient(person, new Address()), cdimage, false, false,
				null, path.getPath(), null, false, true, 4, false, false, null, null, 0);
		AttributeList list = new AttributeList();
		list.read(files.getFirst());
		assertEquals("NA_ID_4", Attribute.getSingleStringValueOrNull(list, TagFromName.PatientID));
	}
}
