package sellemex.tools;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

import org.junit.Test;

/**
 * 3x3 median of gray images.
 */
public class MedianFilterTest
{
	/**
	 * Rows alternate 0 and 200, so row 2 (0) sits between rows 1 and 3 (200): six of its nine
	 * neighbours are 200.
	 */
	@Test
	public void thirdRowUsesTheRowAboveIt()
	{
		BufferedImage src = new BufferedImage(5, 5, BufferedImage.TYPE_BYTE_GRAY);
		// TYPE_BYTE_GRAY stores one byte per pixel in a DataBufferByte, so pixel (x, y) sits at
		// index y * 5 + x.
		byte[] pixels = ((DataBufferByte) src.getRaster().getDataBuffer()).getData();
		for (int y = 0; y < 5; y++)
			for (int x = 0; x < 5; x++)
				pixels[y * 5 + x] = (byte) (y % 2 == 1 ? 200 : 0);
		BufferedImage dest = new BufferedImage(5, 5, BufferedImage.TYPE_BYTE_GRAY);

		MedianFilter.filter(src, dest, 8);

		// Rows 1 and 3 give six 200s and row 2 gives three 0s, so the median of the nine is 200.
		assertEquals(200, dest.getRaster().getSample(2, 2, 0));
	}
}
