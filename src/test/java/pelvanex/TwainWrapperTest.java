package pelvanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;

import renvitec.ui.twainloader.TwainLoader;

/**
 * TWAIN capture: the loader scans through the scanner library wrapper (the stand-in scanner
 * of stubs/pelvanex/native on the library path) and leaves the scanned files' list for the
 * program.
 */
public class TwainWrapperTest {

	@Test
	public void scanLeavesTheScannedFileList() throws Exception {
		File dir = Files.createTempDirectory("twain").toFile();
		String old = System.getProperty("java.io.tmpdir");
		// TwainLoader writes twainfiles.txt under java.io.tmpdir, so pointing the property at a
		// new folder keeps the list to this test. It is restored in finally.
		System.setProperty("java.io.tmpdir", dir.getPath() + File.separator);
		try {
			new TwainLoader();
		} finally {
			System.setProperty("java.io.tmpdir", old);
		}
		// "folder;file;"
		String[] list = new String(Files.readAllBytes(new File(dir, "twainfiles.txt").toPath())).split(";");
		// split drops the trailing empty string after the last ';', so folder and file give
		// exactly 2 parts.
		assertEquals(2, list.length);
		assertNotNull(ImageIO.read(new File(list[0], list[1])));
	}
}
