package sellemex.tools;

import java.util.ArrayList;

/**
 * K-means clustering of records with numeric attributes. The initial centres are spread evenly
 * over the records in their given order, so the returned centres keep that order (along a curve
 * when the records are ordered along it). With KEEP_ENDPOINTS the first and the last centre stay
 * on the first and the last record.
 */
public class KMeans {

	private static final int MAX_ITERATIONS = 100;

	/** Clustering options. */
	public enum Options {
		NONE, KEEP_ENDPOINTS
	}

	/** A data point, or a cluster centre. */
	public static class Record {

		private final ArrayList<Double> m_Attributes;

		public Record(ArrayList<Double> attributes) {
			m_Attributes = attributes;
		}

		public ArrayList<Double> getAttributes() {
			return m_Attributes;
		}
	}

	/**
	 * Returns the k cluster centres of the records (fewer when there are fewer records).
	 */
	public ArrayList<Record> doClustering(ArrayList<Record> records, int k, Options options) {
		ArrayList<Record> result = new ArrayList<Record>();
		int n = records.size();
		if (n == 0 || k <= 0) {
			return result;
		}
		k = Math.min(k, n);
		int dim = records.get(0).getAttributes().size();
		double[][] centers = new double[k][dim];
		for (int c = 0; c < k; c++) {
			// Initial centres are spread evenly over the record order: n = 10, k = 4 picks records
			// 0, 3, 6 and 9. The k == 1 case avoids dividing by zero.
			int idx = k == 1 ? 0 : (int) Math.round((double) c * (n - 1) / (k - 1));
			for (int d = 0; d < dim; d++) {
				centers[c][d] = records.get(idx).getAttributes().get(d);
			}
		}
		// With k == 1 the single centre is both first and last, so requiring k >= 2 lets it move
		// to the mean.
		boolean keepEnds = options == Options.KEEP_ENDPOINTS && k >= 2;
		int[] assignment = new int[n];
		for (int it = 0; it < MAX_ITERATIONS; it++) {
			boolean changed = false;
			for (int i = 0; i < n; i++) {
				int best = 0;
				double bestDist = Double.MAX_VALUE;
				for (int c = 0; c < k; c++) {
					double dist = 0;
					for (int d = 0; d < dim; d++) {
						double diff = records.get(i).getAttributes().get(d) - centers[c][d];
						dist += diff * diff;
					}
					if (dist < bestDist) {
						bestDist = dist;
						best = c;
					}
				}
				// On the first pass the assignment array is all zeros, so this forces a change.
				// Without it, records whose best centre is 0 would count as unchanged, and the
				// loop could stop before any centre update.
				if (it == 0 || assignment[i] != best) {
					changed = true;
					assignment[i] = best;
				}
			}
			if (!changed) {
				break;
			}
			double[][] sums = new double[k][dim];
			int[] counts = new int[k];
			for (int i = 0; i < n; i++) {
				counts[assignment[i]]++;
				for (int d = 0; d < dim; d++) {
					sums[assignment[i]][d] += records.get(i).getAttributes().get(d);
				}
			}
			for (int c = 0; c < k; c++) {
				if (keepEnds && (c == 0 || c == k - 1)) {
					continue;
				}
				// An empty cluster keeps its previous centre.
				if (counts[c] > 0) {
					for (int d = 0; d < dim; d++) {
						centers[c][d] = sums[c][d] / counts[c];
					}
				}
			}
		}
		for (int c = 0; c < k; c++) {
			ArrayList<Double> attrs = new ArrayList<Double>();
			for (int d = 0; d < dim; d++) {
				attrs.add(centers[c][d]);
			}
			result.add(new Record(attrs));
		}
		return result;
	}
}
