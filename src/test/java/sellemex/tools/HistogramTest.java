package sellemex.tools;

import static org.junit.Assert.assertEquals;

import java.awt.Point;
import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * Histogram figures.
 */
public class HistogramTest
{
	/**
	 * A million counts each in bins 1000, 3000 and 4000 of a 12 bit histogram: half of the mass
	 * is reached at bin 3000.
	 */
	@Test
	public void massPointOfLargeCountsInHighBins()
	{
		int[] hist = new int[4096];
		hist[1000] = 1000000;
		hist[3000] = 1000000;
		hist[4000] = 1000000;

		assertEquals(3000, Histogram.getHistogramMassPoint(hist));
	}

	/**
	 * A 16 bit image with samples 8000 and 16000 is brought to 12 bits (500 and 1000) before the
	 * optimisation, so the reference gray 500 moves to 2047 and 1000 to 2547.
	 */
	@Test
	public void optimizeContrastOfSamplesAbove12Bits()
	{
		BufferedImage bi = new BufferedImage(20, 20, BufferedImage.TYPE_USHORT_GRAY);
		for (int y = 0; y < 20; y++)
			for (int x = 0; x < 20; x++)
				bi.getRaster().setSample(x, y, 0, x < 10 ? 8000 : 16000);

		BufferedImage out = Histogram.getOptimizeContrastImage(bi, 16, new Point(4, 10));

		assertEquals(2047, out.getRaster().getSample(4, 10, 0));
		assertEquals(2547, out.getRaster().getSample(15, 10, 0));
	}
}
