/*
 * Checks CCloudCaseBase.populateContentDataFromXml on content written by XMLEncoder: a
 * CloudContent3D followed by a CloudContent, both holding the same patient. The received case must
 * expose the 3D content's patient and the content's single image info. A second decode, of XML
 * that calls a System method, must leave the marker property unset.
 */
package sellemex.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

import sellemex.tools.CloudContent;
import sellemex.tools.CloudContent3D;
import sellemex.typesg.ImageInfo;

import solmetra.typesg.Person;

/**
 * A received case's content XML: the content written as the sending client writes it reads back,
 * and content that calls on other classes is not decoded.
 */
public class CCloudCaseBaseTest {

	@Test
	public void caseContentReadsBackAndCallsOnOtherClassesAreRefused() throws Exception {
		Person patient = new Person();
		patient.setLastName("Casey");
		CloudContent3D content3D = new CloudContent3D();
		content3D.setPatient(patient);
		CloudContent content = new CloudContent();
		content.setPatient(patient);
		content.getImageInfos().add(new ImageInfo());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Closing the encoder writes the end of the XML document before the bytes are taken from
		// the stream.
		try (XMLEncoder encoder = new XMLEncoder(out)) {
			encoder.writeObject(content3D);
			encoder.writeObject(content);
		}
		CCloudCaseBase received = new CCloudCaseBase();
		received.populateContentDataFromXml(out.toByteArray());
		assertEquals("Casey", received.getContent3D().getPatient().getLastName());
		assertEquals(1, received.getContent().getImageInfos().size());

		String call = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><java class=\"java.beans.XMLDecoder\">"
				+ "<object class=\"java.lang.System\" method=\"setProperty\">"
				+ "<string>cloud.test.decoded</string><string>yes</string></object></java>";
		// A fresh case is used, so nothing from the first decode can mask what this input does.
		new CCloudCaseBase().populateContentDataFromXml(call.getBytes("UTF-8"));
		assertNull(System.getProperty("cloud.test.decoded"));
	}
}
