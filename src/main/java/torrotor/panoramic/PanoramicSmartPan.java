package torrotor.panoramic;

/**
 * Focus selection over a stack of panoramic layers (curves at increasing depth through the jaw):
 * for every pixel the layer where the image is sharpest (largest local grey value variance) is
 * found, refined to a fractional layer by a parabola through its neighbours and smoothed over
 * the neighbourhood; the result image takes each pixel from that depth.
 */
public class PanoramicSmartPan
{
	private final int m_Layers;
	private final short[][] m_Data;
	private int m_Width, m_Height;
	private double m_PixelSize = 0.2;
	private double[] m_LayerValues;
	private short[] m_Img;

	public PanoramicSmartPan(int nlayers)
	{
		m_Layers = nlayers;
		m_Data = new short[nlayers][];
	}

	/** The image of one layer, width x height, row-major. */
	public void setLayerData(short[] data, int layer, int width, int height)
	{
		m_Data[layer] = data;
		m_Width = width;
		m_Height = height;
	}

	/** Pixel size in mm; the sharpness window is about 1 mm wide. */
	public void setPixelSize(double pixelSize)
	{
		if (pixelSize > 0)
			m_PixelSize = pixelSize;
	}

	/**
	 * Computes the layer value and the result image of every pixel.
	 */
	public void findOptimalLayer()
	{
		int n = m_Width * m_Height;
		m_LayerValues = new double[n];
		m_Img = new short[n];
		if (n == 0 || m_Layers == 0)
			return;
		// Half window in pixels, clamped to 2..8. Example: 0.2 mm pixels give round(2.5)=3, so the
		// window is 7 px, or 1.4 mm.
		int r = Math.max(2, Math.min(8, (int) Math.round(0.5 / m_PixelSize)));
		double[][] focus = new double[m_Layers][];
		for (int l = 0; l < m_Layers; l++)
			focus[l] = m_Data[l] == null ? new double[n] : localVariance(m_Data[l], m_Width, m_Height, r);
		double[] best = new double[n];
		for (int i = 0; i < n; i++)
		{
			int bl = 0;
			// The comparison is strict, so on a tie the lower layer is kept.
			for (int l = 1; l < m_Layers; l++)
				if (focus[l][i] > focus[bl][i])
					bl = l;
			double v = bl;
			if (bl > 0 && bl < m_Layers - 1)
			{
				double a = focus[bl - 1][i], b = focus[bl][i], c = focus[bl + 1][i];
				double d = a - 2 * b + c;
				if (d < 0)
					v = bl + Math.max(-0.5, Math.min(0.5, 0.5 * (a - c) / d));
			}
			best[i] = v;
		}
		// smooth the depth map so neighbouring pixels come from neighbouring depths
		m_LayerValues = boxMean(best, m_Width, m_Height, 2 * r);
		for (int i = 0; i < n; i++)
		{
			double v = Math.max(0, Math.min(m_Layers - 1, m_LayerValues[i]));
			m_LayerValues[i] = v;
			// At the top layer lo and hi coincide and t is 0, so no index past the stack is read.
			int lo = (int) Math.floor(v), hi = Math.min(m_Layers - 1, lo + 1);
			double t = v - lo;
			short[] dl = m_Data[lo], dh = m_Data[hi];
			double g = (dl == null ? 0 : dl[i]) * (1 - t) + (dh == null ? 0 : dh[i]) * t;
			// A blend of two shorts stays between them, so the cast cannot overflow. A missing
			// layer counts as 0.
			m_Img[i] = (short) Math.round(g);
		}
	}

	private static double[] localVariance(short[] img, int w, int h, int r)
	{
		double[] f = new double[w * h];
		double[] g = new double[w * h];
		for (int i = 0; i < f.length && i < img.length; i++)
		{
			f[i] = img[i];
			g[i] = (double) img[i] * img[i];
		}
		double[] m = boxMean(f, w, h, r), m2 = boxMean(g, w, h, r);
		for (int i = 0; i < m.length; i++)
			m[i] = Math.max(0, m2[i] - m[i] * m[i]);
		return m;
	}

	/** Mean over the (2r+1) square around each pixel (cut at the borders), by summed tables. */
	private static double[] boxMean(double[] v, int w, int h, int r)
	{
		// The summed table has a leading zero row and column, so windows at the top or left border
		// need no special case.
		double[] s = new double[(w + 1) * (h + 1)];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				s[(y + 1) * (w + 1) + x + 1] = v[y * w + x] + s[y * (w + 1) + x + 1] + s[(y + 1) * (w + 1) + x] - s[y * (w + 1) + x];
		double[] out = new double[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
			{
				int x0 = Math.max(0, x - r), x1 = Math.min(w, x + r + 1), y0 = Math.max(0, y - r), y1 = Math.min(h, y + r + 1);
				double sum = s[y1 * (w + 1) + x1] - s[y0 * (w + 1) + x1] - s[y1 * (w + 1) + x0] + s[y0 * (w + 1) + x0];
				// Divides by the clipped window area. With r=3 a corner pixel averages 4x4=16
				// values, not 49.
				out[y * w + x] = sum / ((x1 - x0) * (y1 - y0));
			}
		return out;
	}

	public int getImgWidth()
	{
		return m_Width;
	}

	public int getImgHeigth()
	{
		return m_Height;
	}

	/** Per pixel the fractional layer index it was taken from. */
	public double[] getLayerValues()
	{
		return m_LayerValues;
	}

	/** The composed image. */
	public short[] getImg()
	{
		return m_Img;
	}

	/**
	 * Mean of the image (width x height) over the window of half sizes wx, wy around (x, y),
	 * cut at the image borders; 0 when the window is empty.
	 */
	public static double getMean(short[] img, int width, int height, int x, int y, int wx, int wy)
	{
		double sum = 0;
		int n = 0;
		for (int j = Math.max(0, y - wy); j <= Math.min(height - 1, y + wy); j++)
			for (int i = Math.max(0, x - wx); i <= Math.min(width - 1, x + wx); i++)
			{
				sum += img[j * width + i];
				n++;
			}
		return n == 0 ? 0 : sum / n;
	}

	/**
	 * Copies the (w+1) x (w+1) square of the image (height x width) centred on (x, y) into arr,
	 * row by row; places outside the image stay as they are in arr.
	 */
	public static void getNeighboursSquare(short[] img, short[] arr, int y, int x, int w, int height, int width)
	{
		int half = w / 2;
		for (int j = 0; j <= w; j++)
			for (int i = 0; i <= w; i++)
			{
				int sx = x - half + i, sy = y - half + j;
				int k = j * (w + 1) + i;
				if (sx >= 0 && sy >= 0 && sx < width && sy < height && k < arr.length)
					arr[k] = img[sy * width + sx];
			}
	}
}
