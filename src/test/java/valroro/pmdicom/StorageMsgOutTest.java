package valroro.pmdicom;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.SpecificCharacterSet;
import com.pixelmed.dicom.TagFromName;

import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Study;
import solmetra.types.CPatient;
import solmetra.typesg.Address;
import solmetra.typesg.Person;

import valroro.tools.QRCFindAttributeUtil;

/**
 * Building the tags of a DICOM storage message.
 */
public class StorageMsgOutTest {

	/** An image taken later than its study keeps the study's own time as Study Time. */
	@Test
	public void studyTimeIsTheStudysTime() throws Exception {
		ImageInfo info = new ImageInfo();
		info.setImageDate(20240102);
		info.setImageTime(143015000);
		CImage cimage = new CImage(info, null);
		cimage.replaceAttribute(CImage.AT_STUDY_DESCRIPTION, "Study");
		Study study = new Study();
		study.setStudyDate(20240101);
		study.setStudyTime(91500000);
		AttributeList list = new AttributeList();

		StorageMsgOut.setGroup08Tags(cimage, false, false, false, false, 0, false, true, new CStudy(study, null),
				new SpecificCharacterSet((String[]) null), list);

		assertEquals("091500", Attribute.getSingleStringValueOrEmptyString(list, TagFromName.StudyTime));
	}

	/** A patient with a first name and no last name gets an empty family name, not "null". */
	@Test
	public void patientWithoutLastNameHasEmptyFamilyName() throws Exception {
		Person person = new Person();
		person.setFirstName("Jane");
		AttributeList list = new AttributeList();

		StorageMsgOut.setPatientTags(new CPatient(person, new Address()), list, false, 0, false);

		assertEquals("^Jane^^^", Attribute.getSingleStringValueOrEmptyString(list, TagFromName.PatientName));
	}

	/** A patient with neither last nor first name is sent with an empty name, also in a query answer. */
	@Test
	public void patientWithoutNamesHasEmptyName() throws Exception {
		AttributeList list = new AttributeList();
		CPatient patient = new CPatient(new Person(), new Address());

		StorageMsgOut.setPatientTags(patient, list, false, 0, false);

		assertEquals("", Attribute.getSingleStringValueOrEmptyString(list, TagFromName.PatientName));
		assertEquals("", QRCFindAttributeUtil.generatePatientAttrib(TagFromName.PatientName, patient, null).getSingleStringValueOrEmptyString());
	}
}
