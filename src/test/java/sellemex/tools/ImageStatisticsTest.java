package sellemex.tools;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.util.Arrays;

import org.junit.Test;

/**
 * Means of image regions.
 */
public class ImageStatisticsTest
{
	/**
	 * A bright 16-bit megapixel: the sum 6e10 exceeds the int range.
	 */
	@Test
	public void meanOfBright16BitMegapixel()
	{
		short[] image = new short[1000 * 1000];
		// 60000 does not fit a signed short and is stored as -5536, so the mean must read samples
		// as unsigned.
		Arrays.fill(image, (short) 60000);

		assertEquals(60000.0, ImageStatistics.getMeanROI16(image, new Dimension(1000, 1000), null), 1e-6);
	}
}
