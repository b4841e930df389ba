package torrotor.ui;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/**
 * Similarity-weighted averaging of a slice, as the 3D filter dialog runs it slice by slice.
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
	 * A filter first used on a small slice without threads, then on a larger one with threads,
	 * gives the same result as a new filter.
	 */
	@Test
	public void laterLargerThreadedCallFiltersLikeNewFilter()
	{
		SimFilter used = new SimFilter();
		// This leaves the filter in the state of a smaller, unthreaded run; the later, larger
		// threaded call must not depend on that state.
		used.SimilarAveFilter(image(12, 12), new short[12 * 12], 12, 12, 0, 5, 0, 3, false);

		short[] src = image(30, 30);
		short[] expected = new short[src.length];
		new SimFilter().SimilarAveFilter(src, expected, 30, 30, 0, 5, 0, 3, true);
		short[] actual = new short[src.length];
		used.SimilarAveFilter(src, actual, 30, 30, 0, 5, 0, 3, true);

		assertArrayEquals(expected, actual);
	}
}
