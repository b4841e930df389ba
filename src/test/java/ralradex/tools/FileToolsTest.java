/*
 * Covers FileTools: writing files whose parent folders are not there yet, finding them by
 * extension with or without subfolders, folder size, copying, free-name search, deletion, line
 * reading in two charsets, and the short-array zip and MD5 checksum. Every asserted count follows
 * from the exact files each test writes.
 */
package ralradex.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.CharacterCodingException;
import java.util.LinkedList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * File operations used by imports and exports.
 */
public class FileToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writeFindCopyAndDelete() throws Exception {
		File dir = tmp.newFolder("case");
		String sep = FileTools.getFileSeparator();
		FileTools.writeByteArr(dir + sep + "a.XML", new byte[] { 1, 2 }, false);
		// No code here creates the sub folder beforehand, so writeByteArr makes it.
		FileTools.writeByteArr(dir + sep + "sub" + sep + "b.xml", new byte[] { 3 }, false);
		FileTools.writeByteArr(dir + sep + "c.stl", new byte[] { 4 }, false);
		// Only a.XML matches at the top level, so extension matching ignores case. With recursion
		// b.xml adds a second hit, and all three files count when the filter is null.
		assertEquals(1, FileTools.findFilesFromFolder(dir, "xml", false).size());
		assertEquals(2, FileTools.findFilesFromFolder(dir, ".xml", true).size());
		assertEquals(3, FileTools.findFileNamesFromFolder(dir, null, true).size());
		// The file sizes sum to 2 + 1 + 1 bytes.
		assertEquals(4L, FileTools.getFolderSizeInBytes(dir));

		File copy = new File(tmp.getRoot(), "copy");
		FileTools.copyDirectory(dir, copy);
		assertArrayEquals(new byte[] { 3 }, FileTools.readAsBytes(new File(copy, "sub" + sep + "b.xml")));
		// c.stl already exists, so the free name gets "(1)" before the extension.
		assertEquals(new File(dir, "c(1).stl"), FileTools.checkForIdenticalFilenames(dir + sep + "c", "stl"));
		assertTrue(FileTools.deleteFolderAndContents(copy));
		assertFalse(copy.exists());
	}

	/** The viewer looks for volumes exported with it in data/images/NAME/NAME.dcm from data/images. */
	@Test
	public void twoArgumentFormFindsFilesInSubFolders() throws Exception {
		File images = tmp.newFolder("data", "images");
		String sep = FileTools.getFileSeparator();
		FileTools.writeByteArr(images + sep + "vol" + sep + "vol.dcm", new byte[] { 1 }, false);
		FileTools.writeByteArr(images + sep + "vol" + sep + "vol.txt", new byte[] { 2 }, false);
		LinkedList<File> found = FileTools.findFilesFromFolder(images, ".dcm");
		assertEquals(1, found.size());
		assertEquals("vol.dcm", found.getFirst().getName());
	}

	@Test
	public void textFilesAndEncodings() throws Exception {
		File f = tmp.newFile("info.txt");
		// The CRLF, the empty line and the LF give three lines. The reading with true leaves out
		// the empty one, giving two.
		FileTools.writeByteArr(f.getPath(), "name: x\r\n\r\ndate: 1\n".getBytes("ISO-8859-1"), false);
		LinkedList<String> lines = FileTools.readTextFile(f, false, "UTF-8");
		assertEquals(3, lines.size());
		assertEquals(2, FileTools.readTextFile(f, true).size());
		// A lone 0xe4 byte is not valid UTF-8, so strict decoding throws, while the single-byte
		// reading yields U+00E4.
		FileTools.writeByteArr(f.getPath(), new byte[] { 'a', (byte) 0xe4 }, false);
		try {
			FileTools.readTextFile(f, false, "UTF-8");
			throw new AssertionError("not UTF-8");
		} catch (CharacterCodingException expected) {
			// the caller falls back to the single-byte reading
		}
		assertEquals("a\u00e4", FileTools.readTextFile(f, false).getFirst());
	}

	@Test
	public void volumeZipRoundTripAndChecksum() throws Exception {
		short[][] vol = { { 1, 2, 3, -4 }, { 5, 6, 7, 8 } };
		short[][] back = FileTools.unzipToShortArray(FileTools.zipShortArray(vol, 2));
		assertArrayEquals(vol[0], back[0]);
		assertArrayEquals(vol[1], back[1]);
		// Bytes that are not a zipped array come back as null rather than as an exception.
		assertEquals(null, FileTools.unzipToShortArray(new byte[] { 1, 2, 3 }));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", FileTools.getMD5Checksum("abc".getBytes("US-ASCII")));
	}
}
