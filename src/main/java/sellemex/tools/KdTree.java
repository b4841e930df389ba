package sellemex.tools;

import java.util.List;

/**
 * A k-d tree of points with values, for nearest neighbour searches. Distances are squared
 * Euclidean distances.
 *
 * @param <T> the value stored with each point
 */
public abstract class KdTree<T> {

	/** A search result: the squared distance to the query and the value of the found point. */
	public static class Entry<T> {

		/**
		 * This distance is squared, so results sort in the same order as by Euclidean distance.
		 * Take the square root to get the distance itself.
		 */
		public final double distance;
		public final T value;

		public Entry(double distance, T value) {
			this.distance = distance;
			this.value = value;
		}
	}

	/**
	 * Adds a point (its coordinates) with its value.
	 */
	public abstract void addPoint(double[] location, T value);

	/**
	 * Returns the count nearest points to the location, nearest first when sequentialSorting is
	 * false, farthest first when it is true.
	 */
	public abstract List<Entry<T>> nearestNeighbor(double[] location, int count, boolean sequentialSorting);

	/** Number of points in the tree. */
	public abstract int size();
}
