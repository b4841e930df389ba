package sellemex.tools;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/**
 * Similarity-weighted averaging of 2D images.
 */
public class SimFilterTest
{
	private static short[] image(int w, int h)
	{
		short[] data = new short[w * h];
		for (int i = 0; i < data.length; i++)
			data[i] = (short) (1000 + (i * 37) % 500);
		return data;
	}

	/**
	 * A filter first used on a small image without threads, then on a larger one with threads,
	 * gives the same result as a new filter.
	 */
	@Test
	public void laterLargerThreadedCallFiltersLikeNewFilter()
	{
		SimFilter used = new SimFilter();
		// Whatever state this small, unthreaded call leaves in the filter must not change the
		// later larger, threaded call.
		used.SimilarAveFilter(image(12, 12), new short[12 * 12], 12, 12, 0, 5, 0, 2, false);

		short[] src = image(30, 30);
		// The destinations start as copies of the source, so pixels the filter leaves unwritten
		// still compare equal.
		short[] expected = src.clone();
		new SimFilter().SimilarAveFilter(src, expected, 30, 30, 0, 5, 0, 2, true);
		short[] actual = src.clone();
		used.SimilarAveFilter(src, actual, 30, 30, 0, 5, 0, 2, true);

		assertArrayEquals(expected, actual);
	}
}
