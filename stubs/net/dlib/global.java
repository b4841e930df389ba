package net.dlib;

import java.util.ArrayDeque;

/**
 * Plain stand-in for the native dlib face landmark detector (a JNI library, not available on this
 * machine). It answers like dlib's 5-point shape predictor: the face rectangle (x1, y1, x2, y2),
 * then the outer and inner corner of each eye and the point below the nose, found in the image
 * with simple colour rules instead of a trained model: the face is the block of skin-coloured
 * pixels, the eyes are the largest non-skin patches on either side of the face's upper half, and
 * the nose point lies below the eyes' midpoint at 0.9 of the distance between the eye centres
 * (a usual face proportion).
 * No face (too little skin, no eye on either side) gives no values, as with dlib. Only the
 * members the project calls.
 */
public final class global {

	private global() {
	}

	/**
	 * Detects the face rectangle and landmark points in an RGB image (3 shorts per pixel, row by
	 * row). The upscale flag (dlib's search for small faces) changes nothing here.
	 *
	 * @return 14 values (rectangle corners, 4 eye corners, nose point), or none when no face
	 */
	public static double[] findLandmarks(short[] rgb, int width, int height, boolean upscale) {
		if (rgb == null || rgb.length < width * height * 3) {
			throw new IllegalArgumentException("image buffer smaller than " + width + "x" + height + "x3");
		}
		boolean[] skin = new boolean[width * height];
		int[] cols = new int[width];
		int[] rows = new int[height];
		int total = 0;
		for (int i = 0; i < width * height; i++) {
			int r = rgb[i * 3], g = rgb[i * 3 + 1], b = rgb[i * 3 + 2];
			// the usual RGB skin rule: reddish, brighter red than green and blue
			if (r > 95 && g > 40 && b > 20 && r > g && r > b && r - Math.min(g, b) > 15) {
				skin[i] = true;
				cols[i % width]++;
				rows[i / width]++;
				total++;
			}
		}
		if (total < width * height / 100) {
			return new double[0];
		}
		int[] xr = span(cols);
		int[] yr = span(rows);
		int fx1 = xr[0], fx2 = xr[1], fy1 = yr[0], fy2 = yr[1];
		int fw = fx2 - fx1 + 1, fh = fy2 - fy1 + 1;
		double cx = (fx1 + fx2) / 2.0;

		// the eyes: non-skin patches inside the face, in its upper half, clear of its border
		int by1 = fy1 + fh / 5, by2 = fy1 + fh * 3 / 5;
		int[] label = new int[width * height];
		int[][] best = new int[2][];
		int next = 1;
		for (int y = by1; y <= by2; y++) {
			for (int x = fx1; x <= fx2; x++) {
				int i = y * width + x;
				if (skin[i] || label[i] != 0) {
					continue;
				}
				int[] patch = fill(skin, label, next++, x, y, width, fx1, by1, fx2, by2);
				if (patch == null) {
					continue;
				}
				int side = (patch[0] + patch[2]) / 2.0 < cx ? 0 : 1;
				if (best[side] == null || patch[4] > best[side][4]) {
					best[side] = patch;
				}
			}
		}
		int minArea = Math.max(4, fw * fh / 2000);
		if (best[0] == null || best[1] == null || best[0][4] < minArea || best[1][4] < minArea) {
			return new double[0];
		}
		double[] out = new double[14];
		out[0] = fx1;
		out[1] = fy1;
		out[2] = fx2;
		out[3] = fy2;
		for (int s = 0; s < 2; s++) {
			int[] p = best[s];
			double ey = (p[1] + p[3]) / 2.0;
			// outer corner first, then inner (towards the face's middle)
			double outer = s == 0 ? p[0] : p[2];
			double inner = s == 0 ? p[2] : p[0];
			out[4 + s * 4] = outer;
			out[5 + s * 4] = ey;
			out[6 + s * 4] = inner;
			out[7 + s * 4] = ey;
		}
		double lx = (out[4] + out[6]) / 2, ly = out[5];
		double rx = (out[8] + out[10]) / 2, ry = out[9];
		// below the eyes' midpoint, perpendicular to the eye line
		out[12] = (lx + rx) / 2 - 0.9 * (ry - ly);
		out[13] = (ly + ry) / 2 + 0.9 * (rx - lx);
		return out;
	}

	/** First and last index whose count reaches a fifth of the highest count. */
	private static int[] span(int[] counts) {
		int max = 0;
		for (int c : counts) {
			max = Math.max(max, c);
		}
		int first = -1, last = -1;
		for (int i = 0; i < counts.length; i++) {
			if (counts[i] >= max / 5) {
				if (first < 0) {
					first = i;
				}
				last = i;
			}
		}
		return new int[] { first, last };
	}

	/**
	 * Labels the non-skin patch at x, y inside the box. Returns its bounds and pixel count
	 * (x1, y1, x2, y2, count), or null when it reaches the box's border (background, hair).
	 */
	private static int[] fill(boolean[] skin, int[] label, int id, int x0, int y0, int width, int bx1, int by1, int bx2, int by2) {
		int[] p = { x0, y0, x0, y0, 0 };
		boolean border = false;
		ArrayDeque<Integer> queue = new ArrayDeque<>();
		label[y0 * width + x0] = id;
		queue.add(y0 * width + x0);
		while (!queue.isEmpty()) {
			int i = queue.poll();
			int x = i % width, y = i / width;
			p[0] = Math.min(p[0], x);
			p[1] = Math.min(p[1], y);
			p[2] = Math.max(p[2], x);
			p[3] = Math.max(p[3], y);
			p[4]++;
			if (x == bx1 || x == bx2 || y == by1 || y == by2) {
				border = true;
			}
			int[][] nb = { { x + 1, y }, { x - 1, y }, { x, y + 1 }, { x, y - 1 } };
			for (int[] n : nb) {
				if (n[0] < bx1 || n[0] > bx2 || n[1] < by1 || n[1] > by2) {
					continue;
				}
				int j = n[1] * width + n[0];
				if (!skin[j] && label[j] == 0) {
					label[j] = id;
					queue.add(j);
				}
			}
		}
		return border ? null : p;
	}
}
