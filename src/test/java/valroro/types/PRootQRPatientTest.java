/*
 * Checks that a patient-level query response encodes a name with umlauts in the character set the
 * response itself declares, so a peer decoding with that declared set gets the name back.
 */
package valroro.types;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.PersonNameAttribute;
import com.pixelmed.dicom.SpecificCharacterSet;
import com.pixelmed.dicom.TagFromName;

import solmetra.types.CPerson;
import solmetra.typesg.Person;

public class PRootQRPatientTest {

	@Test
	public void patientNameIsEncodedInTheDeclaredFallbackCharacterSet() throws Exception {
		AttributeList query = new AttributeList();
		// An empty Patient Name in the query asks for that attribute in the response.
		query.put(new PersonNameAttribute(TagFromName.PatientName));
		Person person = new Person();
		person.setLastName("M\u00fcller");
		person.setFirstName("J\u00f6rg");

		AttributeList response = new AttributeList();
		new PRootQRPatient(query).appendPatientLevelResponse(response, new CPerson(person, null, null));

		byte[] sent = response.get(TagFromName.PatientName).getByteValues();
		SpecificCharacterSet declared = new SpecificCharacterSet(Attribute.getStringValues(response, TagFromName.SpecificCharacterSet));
		// trim drops the space DICOM pads odd-length values with.
		assertEquals("M\u00fcller^J\u00f6rg^^^", declared.translateByteArrayToString(sent, 0, sent.length).trim());
	}
}
