package sellemex.types;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Reading raw volume files.
 */
public class RawImageTest {

	@Test
	public void clipTo12ClipsHighSamples() throws Exception {
		File file = File.createTempFile("raw", ".rec");
		file.deleteOnExit();
		// one 2x2 frame, high byte first: 0x9000 in every pixel
		Files.write(file.toPath(), new byte[] { (byte) 0x90, 0, (byte) 0x90, 0, (byte) 0x90, 0, (byte) 0x90, 0 });
		// true turns on clipping to 12 bits: 0x9000 = 36864 is above 4095 and becomes 4095.
		RawImage image = RawImage.readRawImage(file.getPath(), true, 2, 2, 1);
		assertEquals(4095, image.getData16()[0][0]);
	}

	@Test
	public void shortFileGivesOnlyTheFramesRead() throws Exception {
		File file = File.createTempFile("raw", ".rec");
		file.deleteOnExit();
		// one 2x2 frame of 258 (bytes 0x01, 0x02) where three frames are asked for
		Files.write(file.toPath(), new byte[] { 1, 2, 1, 2, 1, 2, 1, 2 });
		// The file holds only 8 bytes, one 2x2 frame of 16-bit samples. The reader returns that
		// frame instead of failing on the missing two.
		RawImage image = RawImage.readRawImage(file.getPath(), false, 2, 2, 3, false);
		assertEquals(1, image.getNumFrames());
		assertEquals(258, image.getData16()[0][0]);
	}
}
