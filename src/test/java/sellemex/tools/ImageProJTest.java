package sellemex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The JPEG tool's job, as its main runs it for an 8-bit image: a grey image written as JPEG and read
 * back with its size and values (the native library is the stand-in in stubs/sellemex/native,
 * which has no 12-bit mode; skipped when it is not built).
 */
public class ImageProJTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void eightBitJpegComesBackWithItsSizeAndValues() {
		ImageProJ imageproj;
		// Construction loads the native library. If it is missing, assumeNoException skips the
		// test instead of failing it.
		try {
			imageproj = new ImageProJ();
		} catch (UnsatisfiedLinkError | ExceptionInInitializerError | NoClassDefFoundError e) {
			Assume.assumeNoException(e);
			// assumeNoException always throws here; the return lets the compiler see imageproj as
			// assigned.
			return;
		}
		short width = 32, height = 16;
		byte[] data = new byte[width * height];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i % width * 8);
		String fileName = new File(tmp.getRoot(), "JavaImage.jpg").getPath();
		// The dimensions array is width, height and bit depth, and 0 means the write succeeded.
		assertEquals(0, imageproj.writeJpeg8Image(fileName, data, new short[] { width, height, 8 }));

		BufferedImage back = imageproj.readJpegBuffImage(fileName);
		assertEquals(width, back.getWidth());
		assertEquals(height, back.getHeight());
		assertEquals(BufferedImage.TYPE_BYTE_GRAY, back.getType());
		byte[] pixels = ImageTools.getContiguousArray8(back);
		// Row 3, column 20 was written as 160. JPEG is lossy, so a difference under 8 is accepted.
		assertTrue(Math.abs((pixels[width * 3 + 20] & 0xFF) - 160) < 8);
	}
}
