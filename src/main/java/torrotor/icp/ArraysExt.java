package torrotor.icp;

import java.util.Arrays;

/**
 * Array helpers used by the point matching.
 */
public final class ArraysExt
{
	private ArraysExt()
	{
	}

	/**
	 * Sorts the elements in their natural order, splitting the work over the processors.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static void parallel_sort(Comparable[] a)
	{
		// Stable sort; a null element or elements that cannot compare to each other make it throw.
		Arrays.parallelSort(a);
	}
}
