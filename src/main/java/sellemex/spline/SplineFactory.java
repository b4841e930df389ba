package sellemex.spline;

import java.util.Vector;

import javax.vecmath.Point3d;

/**
 * Creates interpolating splines through 3D control points given as flat x, y, z triples. Each
 * segment between two control points is divided into nParts pieces, so the result holds
 * (n - 1) * nParts + 1 points, again as flat triples, and passes through every control point.
 */
public class SplineFactory {

	private SplineFactory() {
	}

	/**
	 * Catmull-Rom spline through the control points (the end points are repeated as the outer
	 * tangent points). Fewer than two points come back as a copy.
	 */
	public static double[] createCatmullRom(double[] controlPoints, int nParts) {
		int n = controlPoints.length / 3;
		if (n < 2 || nParts < 1) {
			// Fewer than two points give no segment to divide, so a copy of the input comes back.
			return controlPoints.clone();
		}
		// Example: 4 points and nParts 10 give 3 * 10 + 1 = 31 points, 93 values.
		double[] out = new double[((n - 1) * nParts + 1) * 3];
		int o = 0;
		for (int i = 0; i < n - 1; i++) {
			// Clamping repeats the first and last point as the outer tangent points.
			int i0 = Math.max(0, i - 1);
			int i1 = i;
			int i2 = i + 1;
			int i3 = Math.min(n - 1, i + 2);
			for (int k = 0; k < nParts; k++) {
				// t stays below 1: each segment's end is the next segment's start (t = 0), and the
				// very last point is appended after the loop.
				double t = (double) k / nParts;
				for (int c = 0; c < 3; c++) {
					double p0 = controlPoints[i0 * 3 + c];
					double p1 = controlPoints[i1 * 3 + c];
					double p2 = controlPoints[i2 * 3 + c];
					double p3 = controlPoints[i3 * 3 + c];
					// At t = 0 this gives p1 exactly, so the curve passes through every control
					// point.
					out[o++] = 0.5 * (2 * p1 + (-p0 + p2) * t + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t * t
							+ (-p0 + 3 * p1 - 3 * p2 + p3) * t * t * t);
				}
			}
		}
		out[o++] = controlPoints[(n - 1) * 3];
		out[o++] = controlPoints[(n - 1) * 3 + 1];
		out[o] = controlPoints[(n - 1) * 3 + 2];
		return out;
	}

	/**
	 * Catmull-Rom spline through the control points.
	 */
	public static Vector<Point3d> createCatmullRom(Vector<Point3d> controlPoints, int nParts) {
		double[] flat = new double[controlPoints.size() * 3];
		for (int i = 0; i < controlPoints.size(); i++) {
			Point3d p = controlPoints.get(i);
			flat[i * 3] = p.x;
			flat[i * 3 + 1] = p.y;
			flat[i * 3 + 2] = p.z;
		}
		double[] spline = createCatmullRom(flat, nParts);
		Vector<Point3d> out = new Vector<Point3d>();
		for (int i = 0; i + 2 < spline.length; i += 3) {
			out.add(new Point3d(spline[i], spline[i + 1], spline[i + 2]));
		}
		return out;
	}

	/**
	 * Natural cubic spline through the control points (each coordinate interpolated over the
	 * point index, second derivative zero at the ends).
	 */
	public static double[] createCubic(double[] controlPoints, int nParts) {
		int n = controlPoints.length / 3;
		if (n < 3 || nParts < 1) {
			// The natural spline needs an inner point; with only two points Catmull-Rom is used.
			return createCatmullRom(controlPoints, nParts);
		}
		double[][] m = new double[3][];
		for (int c = 0; c < 3; c++) {
			double[] y = new double[n];
			for (int i = 0; i < n; i++) {
				y[i] = controlPoints[i * 3 + c];
			}
			m[c] = secondDerivatives(y);
		}
		double[] out = new double[((n - 1) * nParts + 1) * 3];
		int o = 0;
		for (int i = 0; i < n - 1; i++) {
			for (int k = 0; k < nParts; k++) {
				double t = (double) k / nParts;
				for (int c = 0; c < 3; c++) {
					double y0 = controlPoints[i * 3 + c];
					double y1 = controlPoints[(i + 1) * 3 + c];
					double a = 1 - t;
					// Unit-spacing cubic spline: t = 0 gives y0 and t = 1 gives y1.
					out[o++] = a * y0 + t * y1 + ((a * a * a - a) * m[c][i] + (t * t * t - t) * m[c][i + 1]) / 6.0;
				}
			}
		}
		out[o++] = controlPoints[(n - 1) * 3];
		out[o++] = controlPoints[(n - 1) * 3 + 1];
		out[o] = controlPoints[(n - 1) * 3 + 2];
		return out;
	}

	/** Second derivatives of the natural cubic spline through y at unit spacing. */
	private static double[] secondDerivatives(double[] y) {
		int n = y.length;
		double[] m = new double[n];
		double[] u = new double[n];
		for (int i = 1; i < n - 1; i++) {
			double p = 0.5 * m[i - 1] + 2.0;
			m[i] = -0.5 / p;
			u[i] = (y[i + 1] - 2 * y[i] + y[i - 1]);
			u[i] = (6.0 * u[i] / 2.0 - 0.5 * u[i - 1]) / p;
		}
		// Natural end: second derivative zero. m[0] also ends at zero, since u[0] is never set.
		m[n - 1] = 0;
		for (int k = n - 2; k >= 0; k--) {
			m[k] = m[k] * m[k + 1] + u[k];
		}
		return m;
	}
}
