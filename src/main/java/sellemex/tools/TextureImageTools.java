package sellemex.tools;

/**
 * Edge preserving smoothing of textures and slices (sigma filter: each pixel becomes the mean of
 * the neighbours whose value differs from it by at most a threshold).
 */
public class TextureImageTools {

	/** Threshold of the skin smoothing (per colour channel, 0..255). */
	private static final int SKIN_THRESHOLD = 20;
	/** Radius of the skin smoothing. */
	private static final int SKIN_RADIUS = 2;

	private TextureImageTools() {
	}

	/**
	 * Smooths a colour texture, keeping edges, into an ABGR destination (4 bytes per pixel,
	 * opaque).
	 *
	 * @param src the source bytes
	 * @param dst the destination bytes (A, B, G, R per pixel)
	 * @param h image height
	 * @param w image width
	 * @param redChannel index of red in a source pixel: 0 for R, G, B; 2 for B, G, R; 3 for
	 *        A, B, G, R
	 * @param bytesPerPixel bytes per source pixel (3 or 4)
	 */
	public static void skinSmoothing(byte[] src, byte[] dst, int h, int w, int redChannel, int bytesPerPixel) {
		int rIdx = redChannel;
		int gIdx = bytesPerPixel == 4 ? 2 : 1;
		// Channel indices: RGB (red 0, 3 bytes) gives r0 g1 b2; BGR (red 2, 3 bytes) gives r2 g1
		// b0; ABGR (red 3, 4 bytes) gives r3 g2 b1.
		int bIdx = redChannel == 0 ? 2 : (bytesPerPixel == 4 ? 1 : 0);
		int n = w * h;
		int[][] channels = new int[3][n];
		int[] idx = { rIdx, gIdx, bIdx };
		for (int c = 0; c < 3; c++) {
			for (int i = 0; i < n; i++) {
				// The & 0xff reads the bytes as unsigned 0..255.
				channels[c][i] = src[i * bytesPerPixel + idx[c]] & 0xff;
			}
		}
		int[][] out = new int[3][];
		for (int c = 0; c < 3; c++) {
			out[c] = sigmaFilter(channels[c], w, h, SKIN_THRESHOLD, SKIN_RADIUS);
		}
		for (int i = 0; i < n; i++) {
			// dst is always A, B, G, R with alpha 255, whatever the source layout.
			dst[i * 4] = (byte) 255;
			dst[i * 4 + 1] = (byte) out[2][i];
			dst[i * 4 + 2] = (byte) out[1][i];
			dst[i * 4 + 3] = (byte) out[0][i];
		}
	}

	/**
	 * Removes noise from a 16 bit slice, keeping edges: steps passes of the sigma filter with the
	 * threshold and radius. The result goes to dst; src is not changed.
	 */
	public static void noiseFilterShort(short[] src, short[] dst, int w, int h, int threshold, int steps, int radius) {
		int n = w * h;
		int[] data = new int[n];
		for (int i = 0; i < n; i++) {
			// The & 0xffff reads the values as unsigned 16 bit.
			data[i] = src[i] & 0xffff;
		}
		// steps below 1 still run one pass, and each pass filters the output of the one before.
		for (int s = 0; s < Math.max(1, steps); s++) {
			data = sigmaFilter(data, w, h, threshold, radius);
		}
		for (int i = 0; i < n; i++) {
			dst[i] = (short) data[i];
		}
	}

	private static int[] sigmaFilter(int[] in, int w, int h, int threshold, int radius) {
		// Writing to a new array means every pixel of a pass sees unfiltered neighbours.
		int[] out = new int[in.length];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int center = in[y * w + x];
				long sum = 0;
				int count = 0;
				for (int dy = -radius; dy <= radius; dy++) {
					int yy = y + dy;
					if (yy < 0 || yy >= h) {
						continue;
					}
					for (int dx = -radius; dx <= radius; dx++) {
						int xx = x + dx;
						if (xx < 0 || xx >= w) {
							continue;
						}
						int v = in[yy * w + xx];
						// The centre always qualifies when threshold >= 0, so count is at least 1
						// below.
						if (Math.abs(v - center) <= threshold) {
							sum += v;
							count++;
						}
					}
				}
				// Integer division truncates the mean.
				out[y * w + x] = (int) (sum / count);
			}
		}
		return out;
	}
}
