/*
 * Synthesizes tooth images for an arbitrary outline by reusing colour samples taken from ten
 * reference teeth in four colour variants (neutral, warm, cool, highlights). Each reference tooth
 * is stored as a DecomposedTooth, a polar grid of RGB values indexed by angle around the outline's
 * vertex mean and by relative distance from that centre to the outline. createMapFromXY, or the
 * image-based createMap, reads the ten reference outlines, fills the four static maps through
 * createMap(image, contours, tag), and then opens the static latch m_mapLock. createTooth waits on
 * that latch, then for each pixel of the target outline's bounding box finds its angle and
 * relative distance. It looks up the matching reference samples and writes shaded neutral, warm
 * and cool images plus a highlight map and a distance map.
 */
package renvitec.smiledesign;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import belsatec.res.img.ResImg;

import renvitec.smiledesign.controls.SmileAreaTemplate;
import renvitec.smiledesign.controls.ToothPhotoData;

import ralradex.tools.RxLogWriter;

import sellemex.math.RxVector2;
import sellemex.tools.ImageTools;

/**
 * Instance state is only the create_bins flag and an image field; the reference maps and the latch
 * are static, so all instances share them.
 */
public class TeethSynthesis {
	/**
	 * Static latch with count one, shared by all instances. Both map builders call countDown when
	 * they finish, whether they succeed or not, and createTooth waits on it for at most 120
	 * seconds. Once open it stays open, so later countDown calls change nothing. The constructor
	 * also synchronizes on this object, so two constructions do not rebuild the maps at the same
	 * time.
	 */
	static CountDownLatch	m_mapLock			= new CountDownLatch(1);

	/**
	 * Angular resolution of every grid: there are 720 rows, so neighbouring rows are 0.5 degrees
	 * apart.
	 */
	final static int		nThetaSamples		= 720;
	/**
	 * Radial resolution: sample k lies at fraction k/256 of the way from the centre to the
	 * outline, so the last one is at 255/256 and the outline itself is never sampled.
	 */
	final static int		nDepthSamples		= 256;
	/**
	 * While false, createMap first tries the serialized grid resources and samples the source
	 * image only when they are absent or unreadable.
	 */
	final static boolean	CreateMaps			= false;

	/**
	 * Inner (non-static) class, because its sampling constructor uses the enclosing instance's
	 * getCOM, calculateIntersection and bilinearInterpolation. The no-argument constructor leaves
	 * the rows null until createMap assigns loaded grids.
	 */
	final class DecomposedTooth {
		public DecomposedTooth() {

		}

		/**
		 * Casts one ray per angle from the outline's vertex mean and takes the first outline
		 * segment it crosses. Along that ray it records 256 bilinearly interpolated samples of
		 * red, green and blue, each scaled from 0..255 to 0..1. The image must use an int-packed
		 * raster, as TYPE_INT_ARGB does, because its data buffer is cast to DataBufferInt.
		 */
		public DecomposedTooth(BufferedImage imageO, int xs, int ys, Vector<RxVector2> contour) {
			RxVector2 com = getCOM(contour);
			RxVector2[] contour_a = contour.toArray(new RxVector2[contour.size()]);

			int[] image_data = ((DataBufferInt) imageO.getRaster().getDataBuffer()).getData();
			int image_width = imageO.getWidth();

			for (int thetaIx = 0; thetaIx < nThetaSamples; thetaIx++) {
				// Converts the row index to radians: for example, row 180 gives 180·2π/720 = π/2,
				// a ray pointing straight up on screen (see calculateIntersection).
				float theta = (float) (((float) thetaIx * 2.0f * Math.PI) / nThetaSamples);
				RxVector2 intersectionPoint = calculateIntersection(com, theta, contour_a);
				// When the ray crosses no segment, the last outline point is used as the edge, so
				// the row is still filled.
				if (intersectionPoint == null) {
					intersectionPoint = contour.get(contour.size() - 1);
				}
				RxVector2 comToIntersectionPoint = intersectionPoint.sub(com);

				float[] samplesR = new float[nDepthSamples];
				float[] samplesG = new float[nDepthSamples];
				float[] samplesB = new float[nDepthSamples];

				double dsamples = nDepthSamples;

				// Example: depthIx 128 gives d = 0.5, the midpoint between centre and edge.
				for (int depthIx = 0; depthIx < nDepthSamples; depthIx++) {
					double d = depthIx / dsamples;
					double posx = (com.x + comToIntersectionPoint.x * d);
					double posy = (com.y + comToIntersectionPoint.y * d);

					samplesR[depthIx] = (float) (bilinearInterpolation(posx, posy, image_data, image_width, 0) / 255.0);
					samplesG[depthIx] = (float) (bilinearInterpolation(posx, posy, image_data, image_width, 1) / 255.0);
					samplesB[depthIx] = (float) (bilinearInterpolation(posx, posy, image_data, image_width, 2) / 255.0);
				}

				relativeDistanceSampledToothR[thetaIx] = samplesR;
				relativeDistanceSampledToothG[thetaIx] = samplesG;
				relativeDistanceSampledToothB[thetaIx] = samplesB;
			}
		}

		/**
		 * Grids are indexed [angle row][depth column]; createMap replaces them wholesale when it
		 * loads precomputed grids.
		 */
		float[][] relativeDistanceSampledToothR = new float[nThetaSamples][];
		float[][] relativeDistanceSampledToothG = new float[nThetaSamples][];
		float[][] relativeDistanceSampledToothB = new float[nThetaSamples][];

		/**
		 * Nearest-sample lookup with no interpolation. theta in radians becomes a row as
		 * theta/(2π)·720, truncated, and relativeDistance becomes a column as ·256, truncated;
		 * each is clamped into the grid. Example: theta π and distance 0.5 give row 360, column
		 * 128, and any distance of 1 or more lands in the last column, 255.
		 */
		public float getR(float theta, float relativeDistance) {
			int thetaIx = (int) (((theta / 2.0f) / Math.PI) * nThetaSamples);
			if (thetaIx < 0) {
				thetaIx = 0;
			}
			if (thetaIx >= nThetaSamples) {
				thetaIx = nThetaSamples - 1;
			}
			int distIx = (int) (nDepthSamples * relativeDistance);
			if (distIx < 0) {
				distIx = 0;
			}
			if (distIx >= nDepthSamples) {
				distIx = nDepthSamples - 1;
			}

			return relativeDistanceSampledToothR[thetaIx][distIx];
		}

		/**
		 * Same index mapping and clamping as getR, reading the green grid.
		 */
		float getG(float theta, float relativeDistance) {
			int thetaIx = (int) (((theta / 2.0f) / Math.PI) * nThetaSamples);
			if (thetaIx < 0) {
				thetaIx = 0;
			}
			if (thetaIx >= nThetaSamples) {
				thetaIx = nThetaSamples - 1;
			}
			int distIx = (int) (nDepthSamples * relativeDistance);
			if (distIx < 0) {
				distIx = 0;
			}
			if (distIx >= nDepthSamples) {
				distIx = nDepthSamples - 1;
			}

			return relativeDistanceSampledToothG[thetaIx][distIx];
		}

		/**
		 * Same index mapping and clamping as getR, reading the blue grid.
		 */
		float getB(float theta, float relativeDistance) {
			int thetaIx = (int) (((theta / 2.0f) / Math.PI) * nThetaSamples);
			if (thetaIx < 0) {
				thetaIx = 0;
			}
			if (thetaIx >= nThetaSamples) {
				thetaIx = nThetaSamples - 1;
			}
			int distIx = (int) (nDepthSamples * relativeDistance);
			if (distIx < 0) {
				distIx = 0;
			}
			if (distIx >= nDepthSamples) {
				distIx = nDepthSamples - 1;
			}

			return relativeDistanceSampledToothB[thetaIx][distIx];
		}

		/**
		 * Lookup used for the colour images: valueType 1, 2 or 3 selects red, green or blue, and
		 * any other value falls back to red. Indices are computed as in getR, except that a
		 * distance at or past the last column maps to column 254.
		 */
		float getSampleValue(float theta, float relativeDistance, int valueType) {
			int thetaIx = (int) (((theta / 2.0f) / Math.PI) * nThetaSamples);
			if (thetaIx < 0) {
				thetaIx = 0;
			}
			if (thetaIx >= nThetaSamples) {
				thetaIx = nThetaSamples - 1;
			}
			int distIx = (int) (nDepthSamples * relativeDistance);
			if (distIx < 0) {
				distIx = 0;
			}
			if (distIx >= nDepthSamples) {
				distIx = nDepthSamples - 2;
			}

			float[][] data = relativeDistanceSampledToothR;
			switch (valueType) {
				case 1:
					data = relativeDistanceSampledToothR;
					break;
				case 2:
					data = relativeDistanceSampledToothG;
					break;
				case 3:
					data = relativeDistanceSampledToothB;
					break;
			}

			// The column is the depth index and the row is the angle index. Both are whole
			// numbers, so the fractional weights are zero and the call returns the stored sample
			// at that row and column.
			float val = (float) bilinearInterpolation(distIx, thetaIx, data);
			return val;
		}

	}

	/**
	 * Static maps from tooth number 1..10 (the outline's position plus one) to its grid, one map
	 * per colour variant. They are shared by every instance and stay null until a builder has run.
	 */
	private static HashMap<Integer, DecomposedTooth>	m_sourceTeethNeutral	= null;
	private static HashMap<Integer, DecomposedTooth>	m_sourceTeethWarm		= null;
	private static HashMap<Integer, DecomposedTooth>	m_sourceTeethCold		= null;
	private static HashMap<Integer, DecomposedTooth>	m_sourceTeethHighlights	= null;
	private BufferedImage								m_MapImage;

	/**
	 * Every construction reloads all four static maps before returning, so createTooth on the new
	 * instance does not have to wait on the latch.
	 */
	public TeethSynthesis() {
		creatMapBlocking();
	}

	private void creatMapBlocking() {

		synchronized (m_mapLock) {
			createMapFromXY();
		}
	}

	/**
	 * Reads one point per line as two whitespace-separated numbers, parsed with the default
	 * locale's number format, then appends a copy of the first point so the outline is closed. A
	 * missing file is logged and read as empty, and an empty result makes points.get(0) throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public Vector<RxVector2> readContour(String filename) {
		File file = new File(filename);
		Scanner pointsFile = new Scanner("");
		try {
			pointsFile = new Scanner(file);
		} catch (FileNotFoundException e) {
			RxLogWriter.LOG.catching(e);
		}

		String line;
		Vector<RxVector2> points = new Vector<>();

		RxVector2 pnt = new RxVector2(0, 0);
		while (pointsFile.hasNextLine()) {
			line = pointsFile.nextLine();
			Scanner scanner = new Scanner(line);
			pnt = new RxVector2(0, 0);
			pnt.x = (float) scanner.nextDouble();
			pnt.y = (float) scanner.nextDouble();

			points.add(new RxVector2(pnt.x, pnt.y));
			scanner.close();

		}
		pointsFile.close();

		RxVector2 pntFirst = points.get(0);
		points.add(new RxVector2(pntFirst.x, pntFirst.y));
		return points;

	}

	/**
	 * Interpolates only the lowest byte (blue in packed ARGB) of the four pixels around (x, y) in
	 * a row-major array of width w; any negative coordinate yields 0. The right and lower
	 * neighbours are read directly, so x must stay below w−1 and y below the last row.
	 */
	double bilinearInterpolation2(double x, double y, int[] data, int w) {
		if ((x < 0.0) || (y < 0.0)) {
			return 0.0;
		}

		int x_int = (int) x;
		double x_frac = x - x_int;

		int y_int = (int) y;
		double y_frac = y - y_int;

		int p00 = data[y_int * w + x_int] & 0xff;
		int p01 = data[y_int * w + x_int + 1] & 0xff;
		int p10 = data[(y_int + 1) * w + x_int] & 0xff;
		int p11 = data[(y_int + 1) * w + x_int + 1] & 0xff;

		// Weights each corner by its area share: for x = 2.25 and y = 3.5 the result is
		// 0.5·(0.75·p00 + 0.25·p01) + 0.5·(0.75·p10 + 0.25·p11).
		double fret = (1.0 - y_frac) * ((1.0 - x_frac) * p00 + x_frac * p01) + y_frac * ((1.0 - x_frac) * p10 + x_frac * p11);
		return fret;
	}

	/**
	 * Rows are y and columns are x, and the width comes from the first row. At the right or bottom
	 * edge the missing neighbour copies the one before it (p01 from p00, p10 from p01, p11 from
	 * p10), so coordinates up to the last index stay in range. Negative coordinates yield 0.
	 */
	double bilinearInterpolation(double x, double y, float[][] data) {
		if ((x < 0.0) || (y < 0.0)) {
			return 0.0;
		}

		int x_int = (int) x;
		double x_frac = x - x_int;

		int y_int = (int) y;
		double y_frac = y - y_int;

		int w = data[0].length;
		int h = data.length;

		float p00 = data[y_int][x_int];
		float p01 = ((x_int + 1) < w) ? data[y_int][x_int + 1] : p00;
		float p10 = ((y_int + 1) < h) ? data[y_int + 1][x_int] : p01;
		float p11 = (((x_int + 1) < w) && ((y_int + 1) < h)) ? data[y_int + 1][x_int + 1] : p10;

		double fret = (1.0 - y_frac) * ((1.0 - x_frac) * p00 + x_frac * p01) + y_frac * ((1.0 - x_frac) * p10 + x_frac * p11);
		return fret;
	}

	/**
	 * Same edge handling as the float[][] version, for a flat row-major array of xs columns and ys
	 * rows.
	 */
	double bilinearInterpolation(double x, double y, float[] data, int xs, int ys) {
		if ((x < 0.0) || (y < 0.0)) {
			return 0.0;
		}

		int x_int = (int) x;
		double x_frac = x - x_int;

		int y_int = (int) y;
		double y_frac = y - y_int;

		int w = xs;
		int h = ys;

		float p00 = data[y_int * xs + x_int];
		float p01 = ((x_int + 1) < w) ? data[y_int * xs + x_int + 1] : p00;
		float p10 = ((y_int + 1) < h) ? data[(y_int + 1) * xs + x_int] : p01;
		float p11 = (((x_int + 1) < w) && ((y_int + 1) < h)) ? data[(y_int + 1) * xs + x_int + 1] : p10;

		double fret = (1.0 - y_frac) * ((1.0 - x_frac) * p00 + x_frac * p01) + y_frac * ((1.0 - x_frac) * p10 + x_frac * p11);
		return fret;
	}

	/**
	 * Bilinear sample of one colour channel of packed ARGB pixels, giving a value in 0..255.
	 * Channel 0 takes bits 16–23 (red), channel 1 bits 8–15 (green) and channel 2 bits 0–7 (blue).
	 * The DecomposedTooth constructor passes only 0, 1 and 2.
	 */
	double bilinearInterpolation(double x, double y, int[] data, int w, int channel) {
		if ((x < 0.0) || (y < 0.0)) {
			return 0.0;
		}

		int x_int = (int) x;
		double x_frac = x - x_int;

		int y_int = (int) y;
		double y_frac = y - y_int;

		int p00 = data[y_int * w + x_int];
		int p01 = data[y_int * w + x_int + 1];
		int p10 = data[(y_int + 1) * w + x_int];
		int p11 = data[(y_int + 1) * w + x_int + 1];

		// 1,1 and +1,+1 are not data bounds safe yet.

		if (channel == 0) {
			p00 = ((p00 >> 16) & 0xff);
			p01 = ((p01 >> 16) & 0xff);
			p10 = ((p10 >> 16) & 0xff);
			p11 = ((p11 >> 16) & 0xff);
		}
		if (channel == 1) {
			p00 = ((p00 >> 8) & 0xff);
			p01 = ((p01 >> 8) & 0xff);
			p10 = ((p10 >> 8) & 0xff);
			p11 = ((p11 >> 8) & 0xff);
		}
		if (channel == 2) {
			p00 = (p00 & 0xff);
			p01 = (p01 & 0xff);
			p10 = (p10 & 0xff);
			p11 = (p11 & 0xff);
		}

		double fret = (1.0 - y_frac) * ((1.0 - x_frac) * p00 + x_frac * p01) + y_frac * ((1.0 - x_frac) * p10 + x_frac * p11);
		return fret;
	}

	/**
	 * Intersects segment p0→p1 with segment p2→p3. With s1 and s2 as the segment directions, d0 is
	 * their 2D cross product; below 1e-5 in magnitude the segments count as parallel and null is
	 * returned. s is the position along p2→p3 and t the position along p0→p1, and the point p0 +
	 * t·s1 is returned only when both lie in [0, 1]. Java passes i_x and i_y by value, so the
	 * result reaches the caller only through the returned vector.
	 */
	public RxVector2 get_line_intersection(float p0_x, float p0_y, float p1_x, float p1_y, float p2_x, float p2_y, float p3_x, float p3_y, float i_x,
	        float i_y) {
		float s1_x, s1_y, s2_x, s2_y;
		s1_x = p1_x - p0_x;
		s1_y = p1_y - p0_y;
		s2_x = p3_x - p2_x;
		s2_y = p3_y - p2_y;

		float d0 = (-s2_x * s1_y + s1_x * s2_y);
		if (Math.abs(d0) < 1e-5f) {
			return null;
		}
		float d1 = (-s2_x * s1_y + s1_x * s2_y);
		if (Math.abs(d1) < 1e-5f) {
			return null;
		}

		float s, t;
		s = (-s1_y * (p0_x - p2_x) + s1_x * (p0_y - p2_y)) / d0;
		t = (s2_x * (p0_y - p2_y) - s2_y * (p0_x - p2_x)) / d1;

		if (s >= 0 && s <= 1 && t >= 0 && t <= 1) {
			// Collision detected
			i_x = p0_x + (t * s1_x);
			i_y = p0_y + (t * s1_y);
			return new RxVector2(i_x, i_y);
		}

		return null; // No collision
	}

	/**
	 * Allocation-free form of get_line_intersection: the crossing is written into res and true is
	 * returned, while res is left as it was when false is returned. Example: (0,0)→(2,2) against
	 * (0,2)→(2,0) gives d0 = −8, s = t = 0.5 and res = (1,1).
	 */
	public static boolean get_line_intersection2(float p0_x, float p0_y, float p1_x, float p1_y, float p2_x, float p2_y, float p3_x, float p3_y,
	        RxVector2 res) {
		float s1_x, s1_y, s2_x, s2_y;
		s1_x = p1_x - p0_x;
		s1_y = p1_y - p0_y;
		s2_x = p3_x - p2_x;
		s2_y = p3_y - p2_y;

		float d0 = (-s2_x * s1_y + s1_x * s2_y);
		if ((d0 > -1e-5f && d0 < 1e-5f)) {
			return false;
		}
		float d1 = (-s2_x * s1_y + s1_x * s2_y);
		if ((d1 > -1e-5f && d1 < 1e-5f)) {
			return false;
		}

		float s, t;
		s = (-s1_y * (p0_x - p2_x) + s1_x * (p0_y - p2_y)) / d0;
		t = (s2_x * (p0_y - p2_y) - s2_y * (p0_x - p2_x)) / d1;

		if (s >= 0 && s <= 1 && t >= 0 && t <= 1) {
			// Collision detected
			res.x = p0_x + (t * s1_x);
			res.y = p0_y + (t * s1_y);
			return true;
		}

		return false; // No collision
	}

	/**
	 * Approximates the ray from com in direction (cos θ, −sin θ) by a segment of length 1000; the
	 * minus sign makes angles turn counter-clockwise on screen, where y grows downward. Walks the
	 * consecutive point pairs in order and returns the first crossing found, which need not be the
	 * nearest. Returns null when nothing lies within 1000 units or the array has fewer than two
	 * points.
	 */
	public RxVector2 calculateIntersection(RxVector2 com, float theta, RxVector2[] contour) {
		RxVector2 dir = new RxVector2((float) Math.cos(theta), (float) -Math.sin(theta));
		RxVector2 c = new RxVector2(com.add(dir.mul(1000)));

		RxVector2 intersection = null;
		int csm1 = contour.length - 1;

		RxVector2 intersec = new RxVector2(0, 0);
		for (int i = 0; i < csm1; i++) {
			RxVector2 a = contour[i];
			RxVector2 b = contour[i + 1];
			if (get_line_intersection2(com.x, com.y, c.x, c.y, a.x, a.y, b.x, b.y, intersec)) {
				return intersec;
			}
		}
		return intersection;
	}

	/**
	 * Uses the same ray as calculateIntersection, but checks every segment and keeps the crossing
	 * farthest from com by squared distance; on equal distances the later segment wins. Returns
	 * null when no segment is crossed.
	 */
	public static RxVector2 calculateIntersection2(RxVector2 com, float theta, RxVector2[] contour) {
		RxVector2 dir = new RxVector2((float) Math.cos(theta), (float) -Math.sin(theta));
		RxVector2 c = new RxVector2(com.add(dir.mul(1000)));

		int csm1 = contour.length - 1;

		RxVector2 maxIntersectionPoint = new RxVector2(0, 0);
		double maxDist = -1;
		RxVector2 intersec = new RxVector2(0, 0);
		for (int i = 0; i < csm1; i++) {
			RxVector2 a = contour[i];
			RxVector2 b = contour[i + 1];
			if (get_line_intersection2(com.x, com.y, c.x, c.y, a.x, a.y, b.x, b.y, intersec)) {
				double dist = (intersec.x - com.x) * (intersec.x - com.x) + (intersec.y - com.y) * (intersec.y - com.y);
				if (dist >= maxDist) {
					maxIntersectionPoint.x = intersec.x;
					maxIntersectionPoint.y = intersec.y;
					maxDist = dist;
				}
			}
		}

		// farthest intersection along the ray, or null if none
		return (maxDist >= 0) ? maxIntersectionPoint : null;
	}

	/**
	 * Plain mean of the points, not the area centroid, so a closing point that repeats the first
	 * one is counted twice. An empty vector divides by zero and gives non-finite coordinates.
	 */
	public RxVector2 getCOM(Vector<RxVector2> contour) {
		RxVector2 com = new RxVector2(0, 0);
		for (RxVector2 v : contour) {
			com = com.add(v);
		}
		com = com.mul(1.0f / contour.size());
		return com;
	}

	/**
	 * Returns 100 points on a circle. Because i runs up to 99 and the divisor is 99, the first and
	 * last points both sit at angle 0, so the circle comes out closed.
	 */
	public Vector<RxVector2> createCircle(RxVector2 center, float radius) {
		Vector<RxVector2> temp = new Vector<>(100);

		int n = 100;
		for (int i = 0; i < 100; i++) {
			float theta = (float) ((i / 99.0 * Math.PI) * 2.0);

			RxVector2 pos = new RxVector2(Math.cos(theta), -Math.sin(theta));
			pos = pos.mul(radius);

			temp.add(center.add(pos));

		}
		return temp;
	}

	/**
	 * When true, createMap also writes each freshly sampled grid as three serialized files under a
	 * relative source-tree path.
	 */
	boolean	create_bins	= false;

	/**
	 * Splits the outlines into contiguous ranges, one thread per available processor, with the
	 * last thread taking the remainder: 10 outlines on 4 processors give ranges 0–1, 2–3, 4–5 and
	 * 6–9. With more processors than outlines, every range but the last is empty. Each thread
	 * stores its grids under key index+1, and once all threads are joined the result is copied
	 * into a plain HashMap.
	 */
	public HashMap<Integer, DecomposedTooth> createMap(BufferedImage imageO, Vector<Vector<RxVector2>> inputContours, String ctemp) {
		int cpus = Runtime.getRuntime().availableProcessors();
		Thread t[] = new Thread[cpus];

		int contStep = inputContours.size() / cpus;
		int lastStep = inputContours.size();

		Map<Integer, DecomposedTooth> sourceTeeth = Collections.synchronizedMap(new HashMap<>(inputContours.size()));

		for (int tnr = 0; tnr < cpus; tnr++) {

			int contStart = tnr * contStep;
			int contStop = (tnr == cpus - 1) ? lastStep : (tnr + 1) * contStep;

			int tfinal = tnr;

			t[tnr] = new Thread(new Runnable() {
				@Override
				public void run() {

					for (int i = contStart; i < contStop;) {
						DecomposedTooth dt = null;
						// The resource names are relative, so getResourceAsStream resolves them
						// against this class's package; for example,
						// decomposedbins/t_0_warm_r.float.bin holds the first outline of the warm
						// variant.
						final String name_r = "decomposedbins/t_" + i + "_" + ctemp + "_r.float.bin";
						final String name_g = "decomposedbins/t_" + i + "_" + ctemp + "_g.float.bin";
						final String name_b = "decomposedbins/t_" + i + "_" + ctemp + "_b.float.bin";

						if (!CreateMaps) {

							InputStream inputStream = getClass().getResourceAsStream(name_r);
							// Only the red resource's presence is tested. If reading the green or
							// blue resource, or any read, fails, the exception is logged, dt stays
							// null and the grid is sampled from the image instead.
							if (inputStream != null) {
								try {

									BufferedInputStream bis = new BufferedInputStream(inputStream);
									ObjectInputStream ois = new ObjectInputStream(bis);

									float[][] inputR = (float[][]) ois.readObject();
									ois.close();
									bis.close();
									inputStream.close();

									inputStream = getClass().getResourceAsStream(name_g);
									bis = new BufferedInputStream(inputStream);
									ois = new ObjectInputStream(bis);

									float[][] inputG = (float[][]) ois.readObject();
									ois.close();
									bis.close();
									inputStream.close();

									inputStream = getClass().getResourceAsStream(name_b);
									bis = new BufferedInputStream(inputStream);
									ois = new ObjectInputStream(bis);

									float[][] inputB = (float[][]) ois.readObject();
									ois.close();
									bis.close();
									inputStream.close();

									dt = new DecomposedTooth();
									dt.relativeDistanceSampledToothR = inputR;
									dt.relativeDistanceSampledToothG = inputG;
									dt.relativeDistanceSampledToothB = inputB;

								}
								catch (Exception ex1) {
									RxLogWriter.LOG.error(ex1);
								}

							}
						}
						// The sampling path needs a non-null image with an int-packed raster.
						if (dt == null) {

							RxLogWriter.LOG.debug("TeethSynthesis:createMap:creating and writing new map resources:" + ctemp + ":" + name_r);
							int xs = imageO.getWidth();
							int ys = imageO.getHeight();
							dt = new DecomposedTooth(imageO, xs, ys, inputContours.get(i));
							if (create_bins) {
								try {
									String path = "../RxClientImaging/src/renvitec/smiledesign/";
									File f = new File(path + name_r);

									FileOutputStream fos = new FileOutputStream(f);
									BufferedOutputStream bos = new BufferedOutputStream(fos);
									ObjectOutputStream oos = new ObjectOutputStream(bos);
									oos.writeObject(dt.relativeDistanceSampledToothR);
									oos.close();
									bos.close();
									fos.close();
									RxLogWriter.LOG.debug("created : " + f.getAbsolutePath());

									f = new File(path + name_g);
									fos = new FileOutputStream(f);
									bos = new BufferedOutputStream(fos);
									oos = new ObjectOutputStream(bos);
									oos.writeObject(dt.relativeDistanceSampledToothG);
									oos.close();
									bos.close();
									fos.close();
									RxLogWriter.LOG.debug("created : " + f.getAbsolutePath());

									f = new File(path + name_b);
									fos = new FileOutputStream(f);
									bos = new BufferedOutputStream(fos);
									oos = new ObjectOutputStream(bos);
									oos.writeObject(dt.relativeDistanceSampledToothB);
									oos.close();
									bos.close();
									fos.close();
								}
								catch (Exception ex) {
									RxLogWriter.LOG.error(ex);
								}
							}

						}
						// Keys start at 1: the outline at index 0 becomes tooth 1.
						int teethIndex = i + 1;
						synchronized (sourceTeeth) {
							sourceTeeth.put(teethIndex, dt);
							i++;
						}

					}
				}
			});

			t[tnr].start();
		}
		for (int tnr = 0; tnr < cpus; tnr++) {
			try {
				t[tnr].join();
			}
			catch (InterruptedException ex) {
				RxLogWriter.LOG.error(ex);
			}

		}

		// All worker threads have been joined by now, so the copy is taken from a finished map.
		HashMap<Integer, DecomposedTooth> hashMap = new HashMap<Integer, TeethSynthesis.DecomposedTooth>(sourceTeeth);

		return hashMap;
	}

	/**
	 * Convenience form with fixed settings (tooth 3, no rotation, order index 3, no padding, scale
	 * 1, shadow opacity 1, highlight cap off, no smile area) that returns only the neutral image.
	 */
	public BufferedImage createTooth(Vector<RxVector2> contour) {
		ToothPhotoData images = createTooth(contour, 3, 0, 3, 0, 0, 1, 1, 1, null);
		return images.t0;
	}

	/**
	 * Works out the outline's vertex mean and its bounding box, widened by photoPadX and photoPadY
	 * on each side, and passes them to the array form. The starting extremes 9999999 and 0 assume
	 * coordinates between 0 and 9999999; an outline whose x values are all negative keeps maxX at
	 * 0.
	 */
	public ToothPhotoData createTooth(Vector<RxVector2> contour, int toothno, double angle, int toothOrderIndex, float photoPadX, float photoPadY,
	        float scale, float opacityShadow, float highlights, SmileAreaTemplate smileArea) {
		RxVector2 com_t = getCOM(contour);

		double minX = 9999999;
		double maxX = 0;
		double minY = 9999999;
		double maxY = 0;

		for (RxVector2 v : contour) {
			if (v.x < minX)
				minX = v.x;
			if (v.x > maxX)
				maxX = v.x;

			if (v.y < minY)
				minY = v.y;
			if (v.y > maxY)
				maxY = v.y;
		}

		RxVector2[] contour_a = contour.toArray(new RxVector2[contour.size()]);

		return createTooth(contour_a, com_t, minX - photoPadX, minY - photoPadY, maxX + photoPadX, maxY + photoPadY, angle, toothno, toothOrderIndex,
		        scale, opacityShadow, highlights, smileArea);
	}

	/**
	 * Produces images sized to the given box, in which pixel (x, y) corresponds to point (minX +
	 * x, minY + y). Rows are split across one thread per processor as in createMap. Each thread
	 * writes only its own rows, so the shared pixel arrays need no locking. If the maps or the
	 * requested tooth are missing, the outputs come back blank.
	 */
	public ToothPhotoData createTooth(final RxVector2[] contour, final RxVector2 com_t, final double minX, final double minY, final double maxX,
	        final double maxY, double angle, int toothno, final int toothOrderIndex, float scale, float opacityShadow, float highlights,
	        final SmileAreaTemplate smileArea) {

		long tStart = System.currentTimeMillis();
		try {
			// Blocks until a map builder has opened the latch or 120 seconds pass; a timeout is
			// not reported and processing goes on.
			m_mapLock.await(120L, TimeUnit.SECONDS);
		}
		catch (InterruptedException e1) {
			RxLogWriter.LOG.catching(e1);
		}

		// The box size is rounded to the nearest pixel: minX 10.2 and maxX 50.9 give (int)(40.7 +
		// 0.5) = 41.
		final int w = (int) (maxX - minX + 0.5);
		final int h = (int) (maxY - minY + 0.5);

		final BufferedImage dataSyntheticTooth = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		final BufferedImage dataSyntheticToothW = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		final BufferedImage dataSyntheticToothC = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		final BufferedImage dataHighlightMap = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		final BufferedImage dataShadowMap = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);

		final int xs = dataSyntheticTooth.getWidth();
		final int ys = dataSyntheticTooth.getHeight();

		int[] data = ((DataBufferInt) dataSyntheticTooth.getRaster().getDataBuffer()).getData();
		int[] dataW = ((DataBufferInt) dataSyntheticToothW.getRaster().getDataBuffer()).getData();
		int[] dataC = ((DataBufferInt) dataSyntheticToothC.getRaster().getDataBuffer()).getData();
		int[] dataH = ((DataBufferInt) dataHighlightMap.getRaster().getDataBuffer()).getData();

		float[] dataD = new float[w * h];
		int cpus = Runtime.getRuntime().availableProcessors();

		Thread t[] = new Thread[cpus];
		int ystep = ys / cpus;

		final double tminX = minX;
		final double tminY = minY;

		if (m_sourceTeethNeutral == null) {
			createMapFromXY();
		}

		// toothno is clamped to [0, map size]. The maps use keys 1..10, so tooth 0 finds nothing
		// and blank images are returned.
		if (toothno < 0) {
			toothno = 0;
		}
		if (toothno > m_sourceTeethNeutral.size()) {
			toothno = m_sourceTeethNeutral.size();
		}

		if (m_sourceTeethNeutral == null || m_sourceTeethWarm == null || m_sourceTeethCold == null || m_sourceTeethHighlights == null) {
			return new ToothPhotoData(dataSyntheticTooth, dataSyntheticToothW, dataSyntheticToothC, dataHighlightMap, dataD);
		}

		final DecomposedTooth tooth = m_sourceTeethNeutral.get(toothno);
		final DecomposedTooth toothW = m_sourceTeethWarm.get(toothno);
		final DecomposedTooth toothC = m_sourceTeethCold.get(toothno);
		final DecomposedTooth toothH = m_sourceTeethHighlights.get(toothno);

		if (tooth == null || toothW == null || toothC == null || toothH == null) {
			return new ToothPhotoData(dataSyntheticTooth, dataSyntheticToothW, dataSyntheticToothC, dataHighlightMap, dataD);
		}

		int[] dataSA = null;
		if (smileArea != null && smileArea.m_Image != null) {
			dataSA = ((DataBufferInt) smileArea.m_Image.getRaster().getDataBuffer()).getData();
		}

		final int toothnof = toothno;
		final int[] finaldataSA = dataSA;

		for (int tnr = 0; tnr < cpus; tnr++) {
			final int ystart = tnr * ystep;
			final int ystop = (tnr == cpus - 1) ? ys : (tnr + 1) * ystep;

			t[tnr] = new Thread(new Runnable() {
				@Override
				public void run() {

					for (int y = ystart; y < ystop; y++) {
						int yoff = y * xs;
						for (int x = 0; x < xs; x++) {

							RxVector2 pos = new RxVector2(x + tminX, y + tminY);
							create_internal(x, y, pos, com_t, tooth, toothW, toothC, toothH, data, dataW, dataC, contour, dataH, dataD, finaldataSA, scale,
							        toothnof, angle, toothOrderIndex, opacityShadow, highlights, w, h, smileArea);
						}
					}
				}
			});

			t[tnr].start();

		}

		for (int tnr = 0; tnr < cpus; tnr++) {
			try {
				t[tnr].join();
			}
			catch (InterruptedException ex) {
				RxLogWriter.LOG.error(ex);
			}

		}

		long tStop = System.currentTimeMillis();
		long tt = tStop - tStart;
		return new ToothPhotoData(dataSyntheticTooth, dataSyntheticToothW, dataSyntheticToothC, dataHighlightMap, dataD);
	}

	/**
	 * Colours one output pixel. The pixel's direction from the centre becomes an angle θ, and the
	 * farthest crossing of that direction with the target outline gives the edge point. The
	 * pixel's distance divided by the edge's distance gives relativeDistance, and (θ + angle,
	 * relativeDistance) then indexes the reference grids. Pixels with no crossing, or lying beyond
	 * the edge, are left untouched and keep their zero, fully transparent value.
	 */
	private void create_internal(int x, int y, RxVector2 pos, RxVector2 com, DecomposedTooth tooth, DecomposedTooth toothW, DecomposedTooth toothC,
	        DecomposedTooth toothH, int[] data, int[] dataW, int[] dataC, RxVector2[] contour, int[] dataH, float[] dataD, int[] dataSA, float scale,
	        int toothno, double angle, int toothOrderIndex, float opacityShadow, float highlights, int wS, int hS, SmileAreaTemplate smileArea) {
		int offs = y * wS + x;

		RxVector2 posToCom = pos.sub(com);
		// At the centre itself the direction is undefined, so the fixed direction (1, 0) is used.
		if (posToCom.length() > 1e-5) {
			posToCom.normalize();
		}
		else {
			posToCom.x = 1;
			posToCom.y = 0;
		}

		// acos gives [0, π]; negating it for pixels below the centre and then adding 2π maps the
		// angle onto [0, 2π) in the same sense as calculateIntersection2's ray. Example: a pixel
		// straight below the centre has direction (0, 1); acos gives π/2, negation gives −π/2 and
		// wrapping gives 3π/2, and the ray (cos 3π/2, −sin 3π/2) = (0, 1) points back down at it.
		float theta = (float) Math.acos(posToCom.x);
		if (pos.y > com.y)
			theta *= -1;

		while (theta > 2 * Math.PI) {
			theta = (float) (theta - 2 * Math.PI);
		}
		if (theta < 0) {
			theta = (float) (theta + 2 * Math.PI);
		}

		// The rotation is wrapped the same way. It is added only to the lookup angle, so it turns
		// the reference texture inside the outline without moving the outline.
		while (angle > 2 * Math.PI) {
			angle -= 2 * Math.PI;
		}
		if (angle < 0.0f) {
			angle = angle + 2 * Math.PI;
		}

		RxVector2 intersectionPoint = calculateIntersection2(com, theta, contour);

		if (intersectionPoint != null) {

			theta = (float) (theta + angle);
			while (theta > 2 * Math.PI) {
				theta = (float) (theta - 2 * Math.PI);
			}
			if (theta < 0) {
				theta = (float) (theta + 2 * Math.PI);
			}

			// Only whether scale differs from 1 matters here. If it does, the edge point is pushed
			// outward along the pixel's direction by 0.035 times the pixel's distance from the
			// centre, but by at least 1.5. Example: for a pixel 100 units out the edge moves by
			// 3.5, which lowers its relativeDistance.
			if (scale != 1.0f) {

				// apply tooth distance scale
				RxVector2 comToPos = pos.sub(com);
				RxVector2 delta = new RxVector2(comToPos.x, comToPos.y);

				float deltaLength = delta.length();
				delta.normalize();

				float scale2 = deltaLength * 0.035f;
				scale2 = (scale2 < 1.5) ? 1.5f : scale2;
				intersectionPoint = intersectionPoint.add(delta.mul(scale2));
			}

			RxVector2 posToIntersection = intersectionPoint.sub(pos);

			float totalDistance = intersectionPoint.sub(com).length();
			posToIntersection.normalize();
			// The dot product is positive or zero when the edge point lies beyond the pixel as
			// seen from the centre, that is, when the pixel is inside the outline along this ray.
			if (RxVector2.dot(posToIntersection, posToCom) >= 0) {
				float relativeDistance = pos.sub(com).length() / totalDistance;

				float r = tooth.getSampleValue(theta, relativeDistance, 1);
				float g = tooth.getSampleValue(theta, relativeDistance, 2);
				float b = tooth.getSampleValue(theta, relativeDistance, 3);

				// Caps the HSB brightness, kept on a 0..255 scale, at 206 + 20·highlights (228 +
				// 20·highlights for order index 6 or 7), keeping hue and saturation. Example:
				// highlights 0.5 caps brightness at 216. With highlights exactly 1, no cap is
				// applied.
				if (highlights != 1.0f) {
					float[] hsbvalsN = new float[3];
					Color.RGBtoHSB((int) (r * 255.0f), (int) (g * 255.0f), (int) (b * 255.0f), hsbvalsN);

					float v = hsbvalsN[2] * 255.0f;

					int tt = (int) (206 + highlights * 20);

					if (toothOrderIndex == 6 || toothOrderIndex == 7) {
						tt = (int) (228 + highlights * 20);
					}

					if (v > tt) {
						v = tt;
						int val = Color.HSBtoRGB(hsbvalsN[0], hsbvalsN[1], v / 255.0f);
						int r2 = (val >> 16) & 0xff;
						int g2 = (val >> 8) & 0xff;
						int b2 = (val >> 0) & 0xff;
						r = r2 / 255.0f;
						g = g2 / 255.0f;
						b = b2 / 255.0f;
					}

				}

				// The pixel is opaque up to 98% of the way to the edge, then fades linearly:
				// relativeDistance 0.99 gives alpha 0.5, and anything from 1 upward gives 0.
				float alphaDist = (relativeDistance > 1.0f) ? 1.0f : relativeDistance;
				float alpha = Math.min(1.0f, (1.0f - alphaDist) * 50);

				// sf darkens the pixel according to tooth position. Orders 6 and 7 shade only the
				// outer 15% of the box, the left side for 6 and the right side for 7. Orders below
				// 6 or above 7 shade more the farther the order lies from 7 or 6 and the nearer
				// the pixel is to the left edge. Every branch clamps sf to [0.6, 1]. Example:
				// order 3, x = 0 and opacityShadow 1 give (4w + w)/7w = 5/7, so sf = 1 − 0.5·5/7 ≈
				// 0.643.
				float sf = 1.0f;

				if (toothOrderIndex == 6) {

					if (x < wS * 0.15f) {
						float opacityDist = wS * 0.15f - x;
						float maxOpacityDist = wS * 0.85f;
						sf = 1.0f - opacityShadow * 0.5f * (opacityDist / maxOpacityDist);

						sf = (sf < 0.6) ? 0.6f : (sf > 1.0f) ? 1.0f : sf;
					}
				}
				else if (toothOrderIndex == 7) {

					if (x > wS * 0.85f) {
						float opacityDist = x - wS * 0.85f;
						float maxOpacityDist = wS * 0.85f;

						sf = 1.0f - opacityShadow * 0.5f * (opacityDist / maxOpacityDist);
						sf = (sf < 0.6) ? 0.6f : (sf > 1.0f) ? 1.0f : sf;
					}
				}
				else if (toothOrderIndex < 6) {
					float opacityDist = (7 - toothOrderIndex) * wS + (wS - x);
					float maxOpacityDist = 7 * wS;
					sf = 1.0f - opacityShadow * 0.5f * (opacityDist / maxOpacityDist);
					sf = (sf < 0.6) ? 0.6f : (sf > 1.0f) ? 1.0f : sf;
				}
				else if (toothOrderIndex > 7) {
					float opacityDist = (toothOrderIndex - 6) * wS + (wS - x);
					float maxOpacityDist = 7 * wS;
					sf = 1.0f - opacityShadow * 0.5f * (opacityDist / maxOpacityDist);
					sf = (sf < 0.6) ? 0.6f : (sf > 1.0f) ? 1.0f : sf;
				}

				// Translates the pixel position into the smile-area template's own coordinates;
				// pixels outside the template rectangle become transparent.
				if (smileArea != null) {
					int sax = (int) (pos.x - smileArea.m_OffsetX);
					int say = (int) (pos.y - smileArea.m_OffsetY);
					int saw = smileArea.m_Width;
					int sah = smileArea.m_Height;
					if (sax > -1 && sax < saw && say > -1 && say < sah) {
						int saoff = say * saw + sax;
						// Mean of the template pixel's red, green and blue. A black template pixel
						// hides the tooth pixel, and without a template image every pixel counts
						// as 255, which is visible.
						int smileVal = (dataSA == null) ? 255
						        : (int) ((((dataSA[saoff] >> 16) & 0xff) + ((dataSA[saoff] >> 8) & 0xff) + (dataSA[saoff] & 0xff)) / 3.0);

						float sliderValue = smileArea.m_LipShadowValue;

						if (smileVal == 0)
							alpha = 0;
						else if (sliderValue > 0) {
							// Lip shadow: the template outline is searched upward from the pixel
							// (θ = 90° points toward lower y), and the farthest crossing gives
							// distToSA. Only pixels closer than h1, a tenth of the template
							// height, are darkened.
							RxVector2 saIntersectionPoint = calculateIntersection2(pos, (float) Math.toRadians(90.0), smileArea.m_Contour);
							float distToSA = 0;
							if (saIntersectionPoint != null) {
								RxVector2 pp = saIntersectionPoint.sub(pos);
								distToSA = pp.length();
							}

							// sah / 10 is integer division before the float conversion, so a
							// height of 95 gives h1 = 9.
							float h1 = sah / 10;
							float ff2 = Math.abs(distToSA - h1);
							if (distToSA > 0 && distToSA < h1) {
								float ff = 1.0f;
								// ff grows with distance from the outline and shrinks as the
								// slider rises. ff3, kept in [0.7, 1], blends ff with the position
								// shade sf, and within one unit of h1 the shade is cancelled.
								// After clamping ff to [0.1, 1], cos(ff·π/2 − π/2) equals
								// sin(ff·π/2), which eases values toward 1. The result multiplies
								// sf only when it lies strictly between 0.1 and 1.
								ff = (distToSA + (h1) * 0.5f) / (h1 * 0.9f);
								ff = ff * ((1.0f - sliderValue + 0.5f) / (1.5f)) + 0.1f;
								float ff3 = 1.0f - (1.0f / (1.0f + 0.1f * (ff2 - 1))) + 0.6f;
								ff3 = (ff3 > 1.0f) ? 1.0f : ff3;
								ff3 = (ff3 < 0.7) ? 0.7f : ff3;
								ff = ff * ff3 + (sf) * (1.0f - ff3);
								if (ff2 < 1) {
									ff = 1.0f;
								}
								ff = (ff > 1) ? 1.0f : ff;
								ff = (ff < 0.1) ? 0.1f : ff;

								ff = (float) Math.cos(ff * Math.PI / 2.0 - Math.PI / 2.0);
								if (ff > 0.1 && ff < 1.0) {
									sf *= ff;
								}
							}
						}

					}
					else {
						alpha = 0;
					}
				}

				// The same shade and alpha are applied to the neutral, warm and cool outputs.
				// Color's float constructor needs components in 0..1; grids sampled from an image
				// hold values in that range, and sf stays in (0, 1].
				r *= sf;
				g *= sf;
				b *= sf;

				data[offs] = new Color(r, g, b, alpha).getRGB();

				r = toothW.getSampleValue(theta, relativeDistance, 1);
				g = toothW.getSampleValue(theta, relativeDistance, 2);
				b = toothW.getSampleValue(theta, relativeDistance, 3);

				r *= sf;
				g *= sf;
				b *= sf;

				dataW[offs] = new Color(r, g, b, alpha).getRGB();

				r = toothC.getSampleValue(theta, relativeDistance, 1);
				g = toothC.getSampleValue(theta, relativeDistance, 2);
				b = toothC.getSampleValue(theta, relativeDistance, 3);

				r *= sf;
				g *= sf;
				b *= sf;

				dataC[offs] = new Color(r, g, b, alpha).getRGB();

				// shadow + highlights map
				r = toothH.getR(theta, relativeDistance);
				g = toothH.getG(theta, relativeDistance);
				b = toothH.getB(theta, relativeDistance);
				// The highlight map uses the nearest-sample getters and is stored before sf is
				// applied, so it carries alpha but no shading.
				dataH[offs] = new Color(r, g, b, alpha).getRGB();

				r *= sf;
				g *= sf;
				b *= sf;

				// distance map
				float distX = Math.min(1.0f, alphaDist * totalDistance / 90.0f);
				// Takes the distance from the centre in pixels, capped at the edge distance,
				// divides it by 90 and maps it through cos. The centre gives 1, points 90 or more
				// pixels out give 0, and 45 pixels gives cos(π/4) ≈ 0.707.
				float distMapValue = (float) Math.cos((Math.PI / 2) * distX);
				dataD[offs] = distMapValue;
			}
		}
	}

	/**
	 * Projects pt onto the line through r0 and r1. When clipToSegment is set, projections before
	 * r0 or past r1 snap to that endpoint. Example with r0 (0,0) and r1 (10,0): pt (4,3) gives
	 * (4,0), while pt (12,3), when clipped, gives r1. If r0 equals r1, d is zero and the direction
	 * becomes non-finite.
	 */
	public static RxVector2 pointOnLine(RxVector2 pt, RxVector2 r0, RxVector2 r1, boolean clipToSegment) {
		RxVector2 r01 = r1.sub(r0);
		float d = r01.length();

		RxVector2 r01u = r01.mul(1f / d);

		RxVector2 r = pt.sub(r0);

		float rid = RxVector2.dot(r, r01u);
		RxVector2 ri = r01u.mul(rid);

		RxVector2 lpt = r0.add(ri);

		if (clipToSegment) {
			if (rid > d) {
				return r1;
			}
			else if (rid < 0) {
				return r0;
			}
		}
		return lpt;
	}

	/**
	 * Image-based builder. It returns at once, without counting the latch down, if the neutral map
	 * already exists. Otherwise it traces the ten outlines from PNG resources and builds the four
	 * variant maps from the reference photos. It then opens the latch, even if an exception was
	 * logged on the way.
	 */
	public void createMap() {
		if (m_sourceTeethNeutral != null) {
			RxLogWriter.LOG.debug("TeethSyntesis:createMap:teeth map already created");
			return;
		}

		try {

			long t1 = System.nanoTime();

			Vector<Vector<RxVector2>> inputContours = new Vector<>();

			// shared contour -----------------------------------------------------
			for (int i = 1; i <= 10; i++) {
				String name = "tooth_photo_contour" + i + ".png";

				Image image = ResImg.loadImage(name);

				BufferedImage test = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
				Graphics2D g2 = test.createGraphics();

				g2.drawImage(image, 0, 0, null);
				g2.dispose();

				int data[] = ((DataBufferInt) test.getRaster().getDataBuffer()).getData();

				int w = test.getWidth();
				int h = test.getHeight();
				Vector<RxVector2> v = new Vector<>();

				int startx = 0;
				int starty = 0;
				// Scans rows top to bottom for the first pixel whose lowest byte (blue) is
				// non-zero; that pixel starts the outline and is cleared.
				search: for (int y = 0; y < h; y++) {
					for (int x = 0; x < w; x++) {
						if ((data[y * w + x] & 0xff) != 0) {
							startx = x;
							starty = y;
							v.add(new RxVector2(x, y));
							data[y * w + x] = 0;
							break search;
						}
					}
				}

				// start calculating contour
				while (true) {
					// Chain tracing: each step tries the neighbours in a fixed order (right, down,
					// left, up, then up-left, down-right, down-left, up-right). It moves to the
					// first set one and clears it, so that pixel is never visited again, and it
					// stops when no neighbour is set. Neighbours are read without bounds checks,
					// so the traced line must stay at least one pixel inside the image. The traced
					// outline is not closed by repeating its first point.
					boolean hit = false;
					int tx = startx;
					int ty = starty;

					tx = startx + 1;
					ty = starty;
					if ((data[ty * w + tx] & 0xff) != 0) {
						data[ty * w + tx] = 0;
						hit = true;
					}
					else {
						tx = startx;
						ty = starty + 1;
						if ((data[ty * w + tx] & 0xff) != 0) {
							data[ty * w + tx] = 0;
							hit = true;
						}
						else {
							tx = startx - 1;
							ty = starty;
							if ((data[ty * w + tx] & 0xff) != 0) {
								data[ty * w + tx] = 0;
								hit = true;
							}
							else {
								tx = startx;
								ty = starty - 1;
								if ((data[ty * w + tx] & 0xff) != 0) {
									data[ty * w + tx] = 0;
									hit = true;
								}
								else {

									tx = startx - 1;
									ty = starty - 1;
									if ((data[ty * w + tx] & 0xff) != 0) {
										data[ty * w + tx] = 0;
										hit = true;
									}
									else {
										tx = startx + 1;
										ty = starty + 1;
										if ((data[ty * w + tx] & 0xff) != 0) {
											data[ty * w + tx] = 0;
											hit = true;
										}
										else {
											tx = startx - 1;
											ty = starty + 1;
											if ((data[ty * w + tx] & 0xff) != 0) {
												data[ty * w + tx] = 0;
												hit = true;
											}
											else {
												tx = startx + 1;
												ty = starty - 1;
												if ((data[ty * w + tx] & 0xff) != 0) {
													data[ty * w + tx] = 0;
													hit = true;
												}
											}
										}
									}
								}
							}
						}
					}

					if (!hit) {
						break;
					}

					v.add(new RxVector2(tx, ty));
					startx = tx;
					starty = ty;
				}

				inputContours.add(v);
			}
			// end shared contour ------------------------------------------------------

			Image image_neutral = ResImg.loadImage("teeth_photo_normal_x1.png");
			Image image_warm = ResImg.loadImage("teeth_photo_warm.png");
			Image image_cold = ResImg.loadImage("teeth_photo_cold.png");
			Image image_highlights = ResImg.loadImage("teeth_photo_warm_highlights.png");

			RxLogWriter.LOG.debug("Loading photo neutral");
			// All canvases except the highlight one take the neutral photo's size, so the warm and
			// cold photos are drawn into canvases of that size.
			BufferedImage imageO = new BufferedImage(image_neutral.getWidth(null), image_neutral.getHeight(null), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = imageO.createGraphics();
			g2.drawImage(image_neutral, 0, 0, null);
			g2.dispose();
			m_sourceTeethNeutral = createMap(imageO, inputContours, "neutral");

			BufferedImage imageW = new BufferedImage(image_neutral.getWidth(null), image_neutral.getHeight(null), BufferedImage.TYPE_INT_ARGB);
			g2 = imageW.createGraphics();
			g2.drawImage(image_warm, 0, 0, null);
			g2.dispose();
			m_sourceTeethWarm = createMap(imageW, inputContours, "warm");

			BufferedImage imageC = new BufferedImage(image_neutral.getWidth(null), image_neutral.getHeight(null), BufferedImage.TYPE_INT_ARGB);
			g2 = imageC.createGraphics();
			g2.drawImage(image_cold, 0, 0, null);
			g2.dispose();
			// The cold variant uses the tag "cool", which also appears in its resource names.
			m_sourceTeethCold = createMap(imageC, inputContours, "cool");

			BufferedImage imageH = new BufferedImage(image_highlights.getWidth(null), image_highlights.getHeight(null),
			        BufferedImage.TYPE_INT_ARGB);
			g2 = imageH.createGraphics();
			g2.drawImage(image_highlights, 0, 0, null);
			g2.dispose();
			m_sourceTeethHighlights = createMap(imageH, inputContours, "highlights");
			RxLogWriter.LOG.debug("TeethSyntesis:createMap:done size: " + m_sourceTeethNeutral.size() + "  done in "
			        + (float) ((System.nanoTime() - t1) / 1E06) + " us");
		}
		catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}

		// Reached after success or after a logged failure, so waiters in createTooth are released
		// either way.
		m_mapLock.countDown();

	}

	/**
	 * Reads the ten reference outlines as whitespace-separated x y float pairs, parsed with the US
	 * number format (dot as decimal mark). Each non-empty outline is closed by repeating its first
	 * point, and the four variant maps are built from them. The latch is counted down at the end
	 * whether or not loading succeeded.
	 */
	public void createMapFromXY() {
		try {

			long t1 = System.nanoTime();

			Vector<Vector<RxVector2>> inputContours = new Vector<>();

			// shared contour -----------------------------------------------------
			for (int i = 1; i <= 10; i++) {
				String name = "contours_F1/contour" + i + ".txt";

				InputStream inputStream = getClass().getResourceAsStream(name);
				Vector<RxVector2> v = new Vector<>();

				Scanner scanner = new Scanner(inputStream);
				scanner.useLocale(Locale.US);

				float maxX = 0;
				float maxY = 0;
				float minY = 1000000;

				while (scanner.hasNext()) {
					float x = scanner.nextFloat();
					float y = scanner.nextFloat();
					v.add(new RxVector2(x, y));
					maxX = (maxX < x) ? x : maxX;
					maxY = (maxY < y) ? y : maxY;
					minY = (minY > y) ? y : minY;
				}
				// Empty outlines are logged and still added, which keeps each list position, and
				// so each tooth number, the same.
				if (!v.isEmpty()) {
					v.add(v.get(0));
				}
				else {
					RxLogWriter.LOG.debug(" empty contour!:  " + name);
				}

				inputContours.add(v);
				scanner.close();
				inputStream.close();
			}
			// end shared contour ------------------------------------------------------

			// no source images: maps are read from the precomputed bin resources
			Image image_neutral = null;
			Image image_warm = null;
			Image image_cold = null;
			Image image_highlights = null;

			BufferedImage imageO = null;

			BufferedImage imageW = null;

			BufferedImage imageC = null;

			BufferedImage imageH = null;

			m_sourceTeethNeutral = createMap(imageO, inputContours, "neutral");
			m_sourceTeethWarm = createMap(imageW, inputContours, "warm");
			m_sourceTeethCold = createMap(imageC, inputContours, "cool");
			m_sourceTeethHighlights = createMap(imageH, inputContours, "highlights");

			RxLogWriter.LOG.debug("TeethSyntesis:createMap:done size: " + m_sourceTeethNeutral.size() + "  done in "
			        + (float) ((System.nanoTime() - t1) / 1E06) + " us");
		}
		catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}

		m_mapLock.countDown();

	}

	// test cases ***************************************************************************************************************

	public void test3() {
		// Manual check: synthesizes the outline read from a text file using the default settings,
		// draws the outline over the result in pink and shows it.
		Vector<RxVector2> outputCountour = readContour("teeth_contour_0.txt");

		BufferedImage tooth = createTooth(outputCountour);

		Polygon a = new Polygon();
		for (RxVector2 v : outputCountour) {
			a.addPoint((int) v.x, (int) v.y);
		}
		Rectangle r = a.getBounds();

		Graphics2D g2d = tooth.createGraphics();
		g2d.setStroke(new BasicStroke(0.1f));
		g2d.setColor(Color.PINK);

		Point2D prev = new Point2D.Double(outputCountour.get(0).x, outputCountour.get(0).y);
		prev.setLocation(prev.getX() - r.getMinX(), prev.getY() - r.getMinY());
		for (RxVector2 v : outputCountour) {
			Point2D p = new Point2D.Double(v.x, v.y);
			p.setLocation(p.getX() - r.getMinX(), p.getY() - r.getMinY());
			g2d.draw(new Line2D.Double(prev.getX(), prev.getY(), p.getX(), p.getY()));
			prev.setLocation(p);
		}
		g2d.dispose();

		ImageTools.showImage(tooth, "Tooth synthesis");
	}

	public static void main(String[] args) {

		// Constructing the instance loads the static maps before test3 runs.
		TeethSynthesis app = new TeethSynthesis();

		app.test3();

	}

	/**
	 * Lazily created shared instance returned by getInstance.
	 */
	static TeethSynthesis m_Instance;

	/**
	 * Creates the instance on the first call, and that construction loads the static maps.
	 */
	public static TeethSynthesis getInstance() {
		if (m_Instance == null)
			m_Instance = new TeethSynthesis();
		return m_Instance;
	}
}
