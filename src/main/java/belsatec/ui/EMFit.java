package belsatec.ui;

/**
 * "Fit colour range to data": fits a mixture of four Gaussians to a histogram with the EM
 * algorithm and moves the colour gradient's points to the fitted class means. The histogram is
 * copied when the fit is made, so the caller may change its array afterwards.
 */
public class EMFit
{
	private static final int COMPONENTS = 4;
	private static final int ITERATIONS = 200;
	private static final double MIN_SIGMA = 1.0;

	private final double[] m_Histo;
	private final LevelsDlg.HistoPanel m_HistoPanel;
	private final int m_MaxValue;

	/**
	 * @param width    width of the histogram panel (not used by the fit)
	 * @param height   height of the histogram panel (not used by the fit)
	 * @param maxValue highest grey value; bins above it are left out
	 */
	public EMFit(double[] histo, LevelsDlg.HistoPanel histoPanel, int width, int height, int maxValue)
	{
		m_Histo = histo.clone();
		m_HistoPanel = histoPanel;
		// Clamped to the last bin so that the loops over maxValue + 1 bins stay inside the array.
		// A negative maxValue gives no bins and a null fit.
		m_MaxValue = Math.min(maxValue, histo.length - 1);
	}

	/**
	 * Runs the fit and hands the means to the gradient panel of the histogram panel.
	 */
	public void StartEM()
	{
		double[] means = fit();
		if (means != null && m_HistoPanel != null && m_HistoPanel.getGradientPanel() != null)
		{
			m_HistoPanel.getGradientPanel().setPoints(means);
			m_HistoPanel.getGradientPanel().updateRenderer();
			m_HistoPanel.repaint();
		}
	}

	/**
	 * The means of the fitted components, in grey values; null for an empty histogram.
	 */
	public double[] fit()
	{
		int n = m_MaxValue + 1;
		double total = 0;
		for (int i = 0; i < n; i++)
			total += Math.max(0, m_Histo[i]);
		// Negative bins count as zero. A histogram with no positive count has nothing to fit.
		if (total <= 0)
			return null;

		double[] mean = new double[COMPONENTS];
		double[] sigma = new double[COMPONENTS];
		double[] weight = new double[COMPONENTS];
		// start at the 20 %, 40 %, 60 % and 80 % quantiles
		double cumulative = 0;
		int k = 0;
		for (int i = 0; i < n && k < COMPONENTS; i++)
		{
			cumulative += Math.max(0, m_Histo[i]);
			// One bin can pass several quantiles, so several means may start at the same grey
			// value. For example, 100 counts give thresholds 20, 40, 60 and 80.
			while (k < COMPONENTS && cumulative >= total * (k + 1) / (COMPONENTS + 1))
			{
				mean[k++] = i;
			}
		}
		for (int c = 0; c < COMPONENTS; c++)
		{
			// All components start equally wide. With 256 bins each sigma starts at 256 / 8 = 32.
			sigma[c] = Math.max(MIN_SIGMA, n / (2.0 * COMPONENTS));
			weight[c] = 1.0 / COMPONENTS;
		}

		double[] resp = new double[COMPONENTS];
		for (int it = 0; it < ITERATIONS; it++)
		{
			double[] sumW = new double[COMPONENTS];
			double[] sumX = new double[COMPONENTS];
			double[] sumXX = new double[COMPONENTS];
			for (int i = 0; i < n; i++)
			{
				double h = Math.max(0, m_Histo[i]);
				if (h == 0)
					continue;
				double norm = 0;
				for (int c = 0; c < COMPONENTS; c++)
				{
					double d = (i - mean[c]) / sigma[c];
					// This is the Gaussian density without the factor 1/sqrt(2π), which cancels
					// when r divides by norm.
					resp[c] = weight[c] / sigma[c] * Math.exp(-0.5 * d * d);
					norm += resp[c];
				}
				// Far from every mean the exponentials can underflow to zero. Such a bin is left
				// out of this iteration.
				if (norm <= 0)
					continue;
				for (int c = 0; c < COMPONENTS; c++)
				{
					double r = h * resp[c] / norm;
					sumW[c] += r;
					sumX[c] += r * i;
					sumXX[c] += r * i * (double) i;
				}
			}
			double change = 0;
			for (int c = 0; c < COMPONENTS; c++)
			{
				// A component that took no share of any bin keeps its mean, sigma and weight.
				if (sumW[c] <= 0)
					continue;
				double m = sumX[c] / sumW[c];
				change += Math.abs(m - mean[c]);
				mean[c] = m;
				// The variance is clamped against rounding below zero. MIN_SIGMA keeps the
				// division in d away from zero.
				sigma[c] = Math.max(MIN_SIGMA, Math.sqrt(Math.max(0, sumXX[c] / sumW[c] - m * m)));
				weight[c] = sumW[c] / total;
			}
			// Stops once the means together move less than 0.01 grey values, and after ITERATIONS
			// at most.
			if (change < 0.01)
				break;
		}
		// The means come in component order; the fit itself does not sort them.
		return mean;
	}
}
