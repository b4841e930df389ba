/*
 * Checks the k-d tree's nearest neighbour query against a linear scan, using 500 random 3D points
 * and 20 random queries.
 */
package sellemex.tools;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Random;

import org.junit.Test;

/**
 * Nearest neighbour search of the k-d tree against a plain scan.
 */
public class KdTreeImplTest {

	@Test
	public void nearestNeighboursMatchBruteForce() {
		// The fixed seed 4 gives the same points and queries on every run.
		Random rnd = new Random(4);
		double[][] pts = new double[500][3];
		KdTree<Integer> tree = new KdTreeImpl<Integer>(3, 500);
		for (int i = 0; i < pts.length; i++) {
			pts[i] = new double[] { rnd.nextDouble() * 100, rnd.nextDouble() * 100, rnd.nextDouble() * 100 };
			tree.addPoint(pts[i], i);
		}
		for (int q = 0; q < 20; q++) {
			double[] key = { rnd.nextDouble() * 100, rnd.nextDouble() * 100, rnd.nextDouble() * 100 };
			int best = -1;
			double bestD = Double.MAX_VALUE;
			for (int i = 0; i < pts.length; i++) {
				// This is the squared Euclidean distance, with no square root, and the distance
				// the tree reports is expected to equal it.
				double d = 0;
				for (int k = 0; k < 3; k++) {
					d += (pts[i][k] - key[k]) * (pts[i][k] - key[k]);
				}
				if (d < bestD) {
					bestD = d;
					best = i;
				}
			}
			// Three neighbours are asked for, but only the first one, the closest, is compared
			// with the scan.
			List<KdTree.Entry<Integer>> res = tree.nearestNeighbor(key, 3, false);
			assertEquals(3, res.size());
			assertEquals(best, (int) res.get(0).value);
			assertEquals(bestD, res.get(0).distance, 1e-9);
		}
	}
}
