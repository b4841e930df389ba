/*
 * Checks the XML export of CImageContent by TransferTools and the two import routes of
 * importCImageValues. Content with one nested group element is written with writeContentToFile and
 * read back with XMLDecoder, and its surgery segment IDs are joined from the UID attributes. The
 * import must copy an exported file's attributes into a CImage. XML that calls a method of an
 * unrelated class must not take effect, so the marker system property stays unset whether the
 * import goes by path or by bytes.
 */
package sellemex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.LinkedList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ralradex.tools.FileTools;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

/**
 * Export of image values to XML and reading them back the way the import does.
 */
public class TransferToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds content whose only attribute is of type 3 and holds the given UID;
	 * concatSurgerySegmentIDsRecursively and getAttrib(3) read that value back.
	 */
	private static CImageContent content(String uid) {
		CImageContent c = new CImageContent();
		LinkedList<ImageAttrib> attribs = new LinkedList<ImageAttrib>();
		ImageAttrib a = new ImageAttrib();
		a.setAttribType(3);
		a.setStringValue(uid);
		attribs.add(a);
		c.setImageAttribs(attribs);
		return c;
	}

	@Test
	public void exportedContentWithSubSegmentsReadsBack() throws Exception {
		CImageContent root = content("1.2.3");
		// The nested content becomes the group element's image, and its UID supplies the second
		// segment ID.
		root.pushGroupElement(new ContentGroupElement(7, "Surgery", 2, 0, content("1.2.3.4"), null));

		File xml = new File(tmp.getRoot(), "image_1.xml");
		assertTrue(TransferTools.writeContentToFile(xml, root));

		byte[] bytes = FileTools.readAsBytes(xml);
		CImageContent read;
		try (XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(new ByteArrayInputStream(bytes)))) {
			read = (CImageContent) decoder.readObject();
		}
		assertEquals(1, read.getGroupElements().size());
		ContentGroupElement elem = read.getGroupElements().getFirst();
		assertEquals(7, elem.getGroupId());
		assertEquals("Surgery", elem.getGroupName());
		assertEquals(2, elem.getGroupType());
		assertNotNull(elem.getImage());
		assertEquals("1.2.3|1.2.3.4", TransferTools.concatSurgerySegmentIDsRecursively(read));
	}

	@Test
	public void segmentWithoutUidGetsRandomId() {
		CImageContent c = content(null);
		// A null UID is replaced by a generated ID that starts with "no_id-".
		assertTrue(TransferTools.concatSurgerySegmentIDsRecursively(c).startsWith("no_id-"));
	}

	@Test
	public void importReadsExportedContentAndRefusesCallsOnOtherClasses() throws Exception {
		File xml = new File(tmp.getRoot(), "image_2.xml");
		assertTrue(TransferTools.writeContentToFile(xml, content("1.2.5")));
		CImage image = TransferTools.importCImageValues(null, null, new CImage(new ImageInfo(), (byte[]) null),
				FileTools.readAsBytes(xml), false, null, null, false);
		assertEquals("1.2.5", image.getAttrib(3).getStringValue());

		String call = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><java class=\"java.beans.XMLDecoder\">"
				+ "<object class=\"java.lang.System\" method=\"setProperty\">"
				+ "<string>transfer.test.decoded</string><string>yes</string></object></java>";
		Files.write(new File(tmp.getRoot(), "image_3.xml").toPath(), call.getBytes("UTF-8"));
		// The import is given a .dcm path in the folder that holds the crafted image_3.xml;
		// whatever this route reads, the property must stay unset.
		TransferTools.importCImageValues(null, null, new CImage(new ImageInfo(), (byte[]) null), new File(tmp.getRoot(), "image_3.dcm").getPath(),
				false, null, null, false);
		assertNull(System.getProperty("transfer.test.decoded"));
		// The byte route may refuse the input with IllegalArgumentException; either way, the
		// property check after it must hold.
		try {
			TransferTools.importCImageValues(null, null, new CImage(new ImageInfo(), (byte[]) null), call.getBytes("UTF-8"), false, null, null, false);
		} catch (IllegalArgumentException refused) {
		}
		assertNull(System.getProperty("transfer.test.decoded"));
	}
}
