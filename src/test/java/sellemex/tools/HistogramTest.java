package sellemex.tools;

import static org.junit.Assert.assertEquals;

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

		// The cumulative count is 1e6 after bin 1000 and 2e6 after bin 3000. That first passes
		// half of the 3e6 total.
		assertEquals(3000, Histogram.getHistogramMassPoint(hist));
	}
}
