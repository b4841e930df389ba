/*
 * Checks that generated UIDs use only digits and dots, have even length of at most 64 and differ
 * between calls.
 */
package sellemex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

/**
 * DICOM UIDs made by DicomTools.
 */
public class DicomToolsTest {

	@Test
	public void generatedUidsAreEvenAndDistinct() {
		String a = DicomTools.generateUID(11);
		String b = DicomTools.generateUID(11);
		assertEquals(0, a.length() % 2);
		assertTrue(a.length() <= 64);
		assertTrue(a.matches("[0-9.]+"));
		assertNotEquals(a, b);
	}

	@Test
	public void constantAndInstanceUid() {
		assertEquals("1.23.5", DicomTools.addConstantToUID("1.23", 5));
		// The expected results keep the length even: "1.23.5" has 6 characters, but "1.234.5"
		// would have 7, so it ends "50".
		assertEquals("1.234.50", DicomTools.addConstantToUID("1.234", 5));
		ImageInfo info = new ImageInfo();
		info.setImageID(42);
		CImage img = new CImage(info, null);
		String uid = DicomTools.generateImageInstanceUID(img);
		// The instance UID returned is also stored on the image as string attribute 3.
		assertEquals(uid, img.getStringAttrib(3));
	}
}
