package sellemex.tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;

/**
 * A bucket k-d tree: points are kept in leaf buckets which split at the median of their widest
 * dimension when they grow beyond the bucket size. Searches walk the nearer side first and skip
 * subtrees farther than the current worst result.
 *
 * @param <T> the value stored with each point
 */
public class KdTreeImpl<T> extends KdTree<T> {

	private static final int BUCKET_SIZE = 24;

	private final int m_Dimensions;
	private final Node<T> m_Root = new Node<T>();
	private int m_Size;

	private static final class Node<T> {
		// leaf data
		ArrayList<double[]> points = new ArrayList<double[]>();
		ArrayList<T> values = new ArrayList<T>();
		// inner node data
		int splitDim = -1;
		double splitValue;
		Node<T> left;
		Node<T> right;

		boolean isLeaf() {
			return left == null;
		}
	}

	/**
	 * @param dimensions number of coordinates of each point
	 * @param sizeLimit expected number of points (null for no limit); points beyond it are
	 *        still taken
	 */
	public KdTreeImpl(int dimensions, Integer sizeLimit) {
		m_Dimensions = dimensions;
	}

	@Override
	public int size() {
		return m_Size;
	}

	@Override
	public void addPoint(double[] location, T value) {
		if (location.length != m_Dimensions) {
			throw new IllegalArgumentException("point has " + location.length + " coordinates, tree has " + m_Dimensions);
		}
		Node<T> node = m_Root;
		while (!node.isLeaf()) {
			node = location[node.splitDim] <= node.splitValue ? node.left : node.right;
		}
		// The point is cloned so later changes to the caller's array cannot move it out of its
		// bucket's region.
		node.points.add(location.clone());
		node.values.add(value);
		m_Size++;
		// a bucket of equal points does not split: one more equal point leaves it as it is
		if (node.points.size() > BUCKET_SIZE && !Arrays.equals(location, node.points.get(0))) {
			// split leaves a bucket of all-equal points unsplit, so such a bucket can grow past
			// BUCKET_SIZE.
			split(node);
		}
	}

	private void split(Node<T> node) {
		int dim = 0;
		double bestSpread = -1;
		for (int d = 0; d < m_Dimensions; d++) {
			double min = Double.MAX_VALUE;
			double max = -Double.MAX_VALUE;
			for (double[] p : node.points) {
				min = Math.min(min, p[d]);
				max = Math.max(max, p[d]);
			}
			if (max - min > bestSpread) {
				bestSpread = max - min;
				dim = d;
			}
		}
		if (bestSpread <= 0) {
			return; // all points equal: keep the bucket
		}
		ArrayList<Double> coords = new ArrayList<Double>();
		for (double[] p : node.points) {
			coords.add(p[dim]);
		}
		Collections.sort(coords);
		double median = coords.get(coords.size() / 2);
		// the points at the maximum go right: the split value is the largest value below it
		for (int i = coords.size() / 2; median >= coords.get(coords.size() - 1); i--) {
			// If the median is the maximum, every point passes <= and goes left. For example, 1,
			// 5, 5, 5 gives median 5, which steps down to 1, so 1 goes left and the 5s go right. A
			// spread above zero ensures a smaller value exists, so i stays at least 1.
			median = coords.get(i - 1);
		}
		Node<T> left = new Node<T>();
		Node<T> right = new Node<T>();
		for (int i = 0; i < node.points.size(); i++) {
			// This is the same <= rule that addPoint and search use, so a point equal to the split
			// value is always looked for on the left.
			Node<T> target = node.points.get(i)[dim] <= median ? left : right;
			target.points.add(node.points.get(i));
			target.values.add(node.values.get(i));
		}
		node.splitDim = dim;
		node.splitValue = median;
		node.left = left;
		node.right = right;
		node.points = null;
		node.values = null;
	}

	@Override
	public List<Entry<T>> nearestNeighbor(double[] location, int count, boolean sequentialSorting) {
		// max-heap of the best results so far (farthest on top)
		PriorityQueue<Entry<T>> best = new PriorityQueue<Entry<T>>(Math.max(1, count),
				(a, b) -> Double.compare(b.distance, a.distance));
		if (count > 0 && m_Size > 0) {
			search(m_Root, location, count, best);
		}
		// The heap iterates in no sorted order, so the result is sorted here.
		ArrayList<Entry<T>> result = new ArrayList<Entry<T>>(best);
		result.sort((a, b) -> Double.compare(a.distance, b.distance));
		if (sequentialSorting) {
			Collections.reverse(result);
		}
		return result;
	}

	private void search(Node<T> node, double[] q, int count, PriorityQueue<Entry<T>> best) {
		if (node.isLeaf()) {
			for (int i = 0; i < node.points.size(); i++) {
				double d = distance(node.points.get(i), q);
				if (best.size() < count) {
					best.add(new Entry<T>(d, node.values.get(i)));
				} else if (d < best.peek().distance) {
					best.poll();
					best.add(new Entry<T>(d, node.values.get(i)));
				}
			}
			return;
		}
		double diff = q[node.splitDim] - node.splitValue;
		Node<T> near = diff <= 0 ? node.left : node.right;
		Node<T> far = diff <= 0 ? node.right : node.left;
		search(near, q, count, best);
		// The far side can hold a closer point only if the squared distance to the splitting plane
		// is below the current worst. Until count results are found, it is always searched.
		if (best.size() < count || diff * diff < best.peek().distance) {
			search(far, q, count, best);
		}
	}

	private double distance(double[] a, double[] b) {
		double sum = 0;
		for (int d = 0; d < m_Dimensions; d++) {
			double diff = a[d] - b[d];
			sum += diff * diff;
		}
		return sum;
	}
}
