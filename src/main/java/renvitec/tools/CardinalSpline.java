/*
 * Turns a sequence of 2D or 3D points into a cardinal spline, expressed as cubic Bezier control
 * points, and can sample those Bezier segments into a polyline. The cardinalSpline methods output
 * a start point followed by one (control, control, end) triple per segment. createContour reads
 * that same layout, and Path2D.curveTo consumes it in the two drawing methods. Tension is t/3, and
 * each tangent runs parallel to the chord between a point's two neighbours. The two drawing
 * methods fill a five-point shape and outline a four-point shape with its spline, marking the
 * control points on the Graphics2D they are given.
 */
package renvitec.tools;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.vecmath.Point3d;

import ralradex.tools.RxLogWriter;

public class CardinalSpline {

	/**
	 * Quadrilateral that draw outlines and then smooths; draw reads it while the static methods
	 * never touch it.
	 */
	Point2D points[] = { new Point2D.Double(120, 100), new Point2D.Double(180, 100),
			new Point2D.Double(200, 200), new Point2D.Double(100, 200) };

	/**
	 * Fills a closed spline through five points and circles the first control point of each Bezier
	 * segment.
	 */
	public void draw2(Graphics2D g2d) {
		Point point=new Point(400,400);
		float SCALE=4;
		ArrayList<Point2D> points = new ArrayList<Point2D>();
		// Offsets are multiplied by SCALE 4 around (400,400), so the first point is (400-160,
		// 400-120) = (240,280).
		points.add(new Point2D.Float(point.x - 40*SCALE, point.y - 30*SCALE));
		points.add(new Point2D.Float(point.x - 20*SCALE, point.y + 20*SCALE));
		points.add(new Point2D.Float(point.x + 20*SCALE, point.y + 20*SCALE));
		points.add(new Point2D.Float(point.x + 40*SCALE, point.y - 30*SCALE));
		points.add(new Point2D.Float(point.x, point.y - 20*SCALE));
	
		Point2D[] pts2 = new Point2D[points.size()];
		points.toArray(pts2);

		// Five points in a closed spline give (5+1)*3-2 = 16 points, which is a start point plus
		// five segments.
		Point2D[] pnts2 = CardinalSpline.cardinalSpline(pts2, 0.5, true);
		if (pnts2 != null) {
			Path2D.Double path2 = new Path2D.Double();
			path2.moveTo(pnts2[0].getX(), pnts2[0].getY());
			// i takes the values 1, 4, 7, 10, 13, and each step reads one control, control, end
			// triple.
			for (int i = 1; i < pnts2.length; i += 3) {
				path2.curveTo(pnts2[i].getX(), pnts2[i].getY(), pnts2[i + 1].getX(), pnts2[i + 1].getY(),
						pnts2[i + 2].getX(), pnts2[i + 2].getY());
				// The circle is centred on the control point, with radius 4, and drawn in whatever
				// colour g2d holds at that moment.
				g2d.draw(new Ellipse2D.Double(pnts2[i].getX()-4, pnts2[i].getY()-4, 8, 8));
			}
			g2d.setStroke(new BasicStroke(2f));
			g2d.setColor(Color.GREEN);
			g2d.fill(path2);

		}
	}

	/**
	 * Turns on antialiasing, draws the filled shape from draw2 underneath, then outlines the field
	 * polygon and its closed spline on top.
	 */
	public void draw(Graphics2D g2d) {
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		Path2D.Double path = new Path2D.Double();

		draw2(g2d);
		g2d.setColor(Color.GREEN);

		for (int i = 0; i < points.length; i++) {
			Point2D p = points[i];
			if (i == 0) {
				path.moveTo(p.getX(), p.getY());
			} else {
				path.lineTo(p.getX(), p.getY());
				// Logs each polygon vertex after the first as it is added.
				RxLogWriter.LOG.debug("LineTo: "+p.getX()+","+p.getY());
			}
		}
		// Closes the polygon by returning to the first point, so the outline has four edges.
		path.lineTo(points[0].getX(), points[0].getY());
		g2d.draw(path);

		// Four points in a closed spline give 13 points, and segments start at 1, 4, 7 and 10.
		Point2D[] pnts = CardinalSpline.cardinalSpline(points, 0.5, true);

		if (pnts != null) {
			Path2D.Double path2 = new Path2D.Double();
			path2.moveTo(pnts[0].getX(), pnts[0].getY());
			g2d.setColor(Color.RED);
			// Marks the spline start with a 4x4 dot centred on pnts[0].
			g2d.fill(new Ellipse2D.Double(pnts[0].getX() - 2,
					pnts[0].getY() - 2, 4.0, 4.0));
			for (int i = 1; i < pnts.length; i += 3) {
				path2.curveTo(pnts[i].getX(), pnts[i].getY(), pnts[i + 1].getX(), pnts[i + 1].getY(), pnts[i + 2].getX(),
						pnts[i + 2].getY());

				switch (i) {
				case 1:
					g2d.setColor(Color.RED);
					break;
				case 2:
					g2d.setColor(Color.GREEN);
					break;
				case 3:
					g2d.setColor(Color.BLUE);
					break;
				case 4:
					g2d.setColor(Color.PINK);
					break;
				}
				// Dots both control points and the end point of the segment, each centred by
				// subtracting the radius 2.
				g2d.fill(new Ellipse2D.Double(pnts[i].getX() - 2,
						pnts[i].getY() - 2, 4.0, 4.0));
				g2d.fill(new Ellipse2D.Double(pnts[i + 1].getX() - 2,
						pnts[i + 1].getY() - 2, 4.0, 4.0));
				g2d.fill(new Ellipse2D.Double(pnts[i + 2].getX() - 2,
						pnts[i + 2].getY() - 2, 4.0, 4.0));
			}

			g2d.setStroke(new BasicStroke(2f));
			g2d.setColor(Color.RED);
			g2d.draw(path2);

		}

	}

	// Control points on either side of pts[1]
	private static Point2D[] CalcCurve(Point2D[] pts, double tenstion) {
		// With tension 1/6 and neighbours (120,100) and (200,200) around (180,100), the chord is
		// (80,100). The controls become (166.67,83.33) before the point and (193.33,116.67) after
		// it.
		double deltaX = (pts[2].getX() - pts[0].getX());
		double deltaY = (pts[2].getY() - pts[0].getY());

		Point2D p1 = new Point2D.Double(pts[1].getX() - ((tenstion) * deltaX),
				pts[1].getY() - ((tenstion) * deltaY));
		Point2D p2 = new Point2D.Double(pts[1].getX() + ((tenstion) * deltaX),
				pts[1].getY() + ((tenstion) * deltaY));
		return new Point2D[] { p1, p2 };
	}

	// Control point next to an end point of an open spline
	private static Point2D CalcCurveEnd(Point2D end, Point2D adj, double tension) {
		// Moves from the end point toward its neighbour by the tension fraction; for tension 1/6,
		// end (0,0) and adj (60,0), the result is (10,0).
		return new Point2D.Double(((adj.getX() - end.getX()) * tension)
				+ end.getX(), ((adj.getY() - end.getY()) * tension)
				+ end.getY());
	}

	/**
	 * Allocates a result array of exactly the required length and fills it through the
	 * four-argument overload.
	 */
	public static Point2D[] cardinalSpline(Point2D[] pts, double t,
			boolean closed) {
		// This is the number of points after conversion
		int nrRetPts = 1;
		// An open spline has n points and n-1 segments, so 3n-2 points; a closed one adds the
		// wrapping segment, so 3(n+1)-2.
		if (closed)
			nrRetPts = ((pts.length + 1) * 3) - 2;
		else
			nrRetPts = (pts.length * 3) - 2;

		Point2D[] retPnt = new Point2D[nrRetPts];
		for (int i = 0; i < nrRetPts; i++)
			retPnt[i] = new Point2D.Double();
		// The lengths match, so the overload writes into retPnt instead of allocating, which is
		// why its return value can be dropped here.
		cardinalSpline(pts, retPnt, t, closed);
		return retPnt;
	}

	/**
	 * Fills retPnt with the Bezier layout and returns it; for null input or fewer than three
	 * points it returns null. Slots are replaced with new objects rather than mutated.
	 */
	public static Point2D[] cardinalSpline(Point2D[] pts, Point2D[] retPnt,
			double t, Boolean closed) {
		if (pts == null)
			return null;
		if (pts.length < 3)
			return null;
		// t = 0.5 gives tension 1/6, and t = 0 makes each control point coincide with its anchor,
		// so the segments are straight.
		double tension = 1d / 3d * t;

		int nrRetPts = 1;
		if (closed)
			nrRetPts = ((pts.length + 1) * 3) - 2;
		else
			nrRetPts = (pts.length * 3) - 2;

		// A caller array of the wrong size is discarded, and only the returned array then holds
		// the result.
		if (retPnt == null || retPnt.length != nrRetPts) {
			retPnt = new Point2D[nrRetPts];
			for (int i = 0; i < nrRetPts; i++)
				retPnt[i] = new Point2D.Double();
		}

		// An open spline starts exactly at pts[0], and its first control point leans toward
		// pts[1].
		if (!closed) {
			retPnt[0] = (Point2D) pts[0].clone();
			retPnt[1] = CalcCurveEnd(pts[0], pts[1], tension);
		}
		// Each interior anchor pts[i+1] goes to index 3i+3, with its incoming control at 3i+2 and
		// its outgoing control at 3i+4. A closed curve runs one iteration more so that the last
		// point also gets controls.
		for (int i = 0; i < (pts.length - (closed ? 1 : 2)); i++) {
			// The modulo lets the last closed iteration use pts[0] as the next neighbour; with 4
			// points, i=2 reads pts[2], pts[3], pts[0].
			Point2D[] res = CalcCurve(new Point2D[] {  pts[i], pts[i + 1],pts[(i + 2) % pts.length] }, tension);
			retPnt[3 * i + 2] = (Point2D) res[0].clone();
			retPnt[3 * i + 3] = (Point2D) pts[i + 1].clone();
			retPnt[3 * i + 4] = (Point2D) res[1].clone();
		}

		// The anchor pts[0] of a closed curve is computed last, because its neighbours are the
		// final and second points; its controls go to index 1 and index nrRetPts-2.
		if (closed) {
			Point2D[] res = CalcCurve(new Point2D[] { pts[pts.length - 1],pts[0],pts[1] },tension);
			retPnt[nrRetPts - 2] = (Point2D) res[0].clone();
			retPnt[0] = (Point2D) pts[0].clone();
			retPnt[1] = (Point2D) res[1].clone();
			// Repeating the start point as the final end point closes the last Bezier segment;
			// with 4 points, index 12 equals index 0.
			retPnt[nrRetPts - 1] = (Point2D) retPnt[0].clone();
		} else {
			// The open end mirrors the start: a control pulled toward the second-to-last point,
			// then the exact last point.
			retPnt[nrRetPts - 2] = CalcCurveEnd(pts[pts.length - 1],pts[pts.length - 2], tension);
			retPnt[nrRetPts - 1] = (Point2D) pts[pts.length - 1].clone();
		}
		return retPnt;
	}

	// Control points on either side of the middle point
	private static float[] CalcCurve(float[] pts_x, float[] pts_y, float tenstion) {
		// Returns {p1x, p1y, p2x, p2y} in float precision, using the same chord rule as the
		// Point2D version.
		float deltaX = (pts_x[2] - pts_x[0]);
		float deltaY = (pts_y[2] - pts_y[0]);

		float p1_x = pts_x[1] - ((tenstion) * deltaX);
		float p1_y = pts_y[1] - ((tenstion) * deltaY);
		float p2_x = pts_x[1] + ((tenstion) * deltaX);
		float p2_y = pts_y[1] + ((tenstion) * deltaY);
		return new float[] { p1_x, p1_y, p2_x, p2_y };
	}

	// Control point next to an end point of an open spline
	private static float[] CalcCurveEnd(Point2D end, Point2D adj, float tension) {
		// Computes in double and narrows to float only at the end.
		float x = (float) (((adj.getX() - end.getX()) * tension) + end.getX());
		float y = (float) (((adj.getY() - end.getY()) * tension) + end.getY());
		return new float[] { x, y };
	}

	// Samples the cubic Bezier segments into a polyline
	public static Point2D[] createContour(Point2D[] pnts, double tStep,
			boolean closed) {
		// A null input yields an empty array. The first point of pnts starts the first segment,
		// and each end point starts the next one.
		if (pnts == null)
			return new Point2D[0];
		ArrayList<Point2D> points = new ArrayList<Point2D>();
		Point2D startPt = pnts[0];

		// With tStep 0.25, t takes the values 0, 0.25, 0.5, 0.75 and 1 exactly, so tcount is 5 and
		// the tables hold five samples.
		int tcount = (int) ((1.0 / tStep) + 1.0);
		double tk1[] = new double[tcount];
		double tk2[] = new double[tcount];
		double tk3[] = new double[tcount];
		double tk4[] = new double[tcount];
		int tki = 0;
		double t;
		// The Bernstein weights depend only on t, so they are computed once and reused for every
		// segment; they sum to 1 at each t.
		for (t = 0.0; t <= 1.0; t += tStep) {
			double k1 = (1.0 - t) * (1.0 - t) * (1.0 - t);
			double k2 = 3.0 * (1.0 - t) * (1.0 - t) * t;
			double k3 = 3.0 * (1.0 - t) * t * t;
			double k4 = t * t * t;
			tk1[tki] = k1;
			tk2[tki] = k2;
			tk3[tki] = k3;
			tk4[tki] = k4;
			tki++;
		}

		// Expects the 1 + 3k layout produced by cardinalSpline, and reads i+1 and i+2 for each
		// segment.
		for (int i = 1; i < pnts.length; i += 3) {
			Point2D controlPt1 = pnts[i];
			Point2D controlPt2 = pnts[i + 1];
			Point2D endPt = pnts[i + 2];
			int j = 0;
			double startPtX = startPt.getX();
			double startPtY = startPt.getY();
			double controlPt1X = controlPt1.getX();
			double controlPt1Y = controlPt1.getY();
			double controlPt2X = controlPt2.getX();
			double controlPt2Y = controlPt2.getY();
			double endPtX = endPt.getX();
			double endPtY = endPt.getY();
			// j indexes the tables, so this loop must step t exactly as the precompute loop did.
			for (t = 0.0; t <= 1.0; t += tStep) {
				double k1 = tk1[j];
				double k2 = tk2[j];
				double k3 = tk3[j];
				double k4 = tk4[j];
				double x = (k1 * startPtX) + (k2 * controlPt1X)
						+ (k3 * controlPt2X) + (k4 * endPtX);
				double y = (k1 * startPtY) + (k2 * controlPt1Y)
						+ (k3 * controlPt2Y) + (k4 * endPtY);
				Point2D pnt = new Point2D.Double(x, y);
				points.add(pnt);
				j++;
			}
			// This segment's last sample equals the next segment's first one, so the polyline
			// repeats each join point.
			startPt = endPt;
		}
		if (closed) {
			// Closing appends the same Point2D object as the first entry, not a copy.
			points.add(points.get(0));
		}
		return points.toArray(new Point2D[points.size()]);
	}

	/**
	 * Same sampling as the 2D contour with a z term added, except that a sample is skipped when it
	 * is within 1e-6 of the previous one.
	 */
	public static Point3d[] createContour(Point3d[] pnts, double tStep,
			boolean closed) {
		if (pnts == null)
			return new Point3d[0];
		ArrayList<Point3d> points = new ArrayList<Point3d>();
		Point3d startPt = pnts[0];

		int tcount = (int) ((1.0 / tStep) + 1.0);
		double tk1[] = new double[tcount];
		double tk2[] = new double[tcount];
		double tk3[] = new double[tcount];
		double tk4[] = new double[tcount];
		int tki = 0;
		double t;
		for (t = 0.0; t <= 1.0; t += tStep) {
			double k1 = (1.0 - t) * (1.0 - t) * (1.0 - t);
			double k2 = 3.0 * (1.0 - t) * (1.0 - t) * t;
			double k3 = 3.0 * (1.0 - t) * t * t;
			double k4 = t * t * t;
			tk1[tki] = k1;
			tk2[tki] = k2;
			tk3[tki] = k3;
			tk4[tki] = k4;
			tki++;
		}

		for (int i = 1; i < pnts.length; i += 3) {
			Point3d controlPt1 = pnts[i];
			Point3d controlPt2 = pnts[i + 1];
			Point3d endPt = pnts[i + 2];
			int j = 0;
			double startPtX = startPt.x;
			double startPtY = startPt.y;
			double startPtZ = startPt.z;
			double controlPt1X = controlPt1.x;
			double controlPt1Y = controlPt1.y;
			double controlPt1Z = controlPt1.z;
			double controlPt2X = controlPt2.x;
			double controlPt2Y = controlPt2.y;
			double controlPt2Z = controlPt2.z;
			double endPtX = endPt.x;
			double endPtY = endPt.y;
			double endPtZ = endPt.z;
			for (t = 0.0; t <= 1.0; t += tStep) {
				double k1 = tk1[j];
				double k2 = tk2[j];
				double k3 = tk3[j];
				double k4 = tk4[j];
				double x = (k1 * startPtX) + (k2 * controlPt1X)
						+ (k3 * controlPt2X) + (k4 * endPtX);
				double y = (k1 * startPtY) + (k2 * controlPt1Y)
						+ (k3 * controlPt2Y) + (k4 * endPtY);
				double z = (k1 * startPtZ) + (k2 * controlPt1Z)
						+ (k3 * controlPt2Z) + (k4 * endPtZ);
				Point3d pnt = new Point3d(x, y, z);
				j++;
				// Dropping near-identical samples removes the repeated point at each segment join
				// and any zero-length steps.
				if (points.size() > 0) {
					Point3d prev = points.get(points.size() - 1);
					if (prev.distance(pnt) < 0.000001) {
						continue;
					}
				}
				points.add(pnt);
			}
			startPt = endPt;
		}
		if (closed) {
			// Appends the same Point3d instance as the first entry, so changing one changes both.
			points.add(points.get(0));
		}
		return points.toArray(new Point3d[points.size()]);
	}

	// Control points on either side of pts[1]
	private static Point3d[] CalcCurve(Point3d[] pts, double tension) {
		// A 3D form of the chord rule, where the z controls follow the same offset as x and y.
		double deltaX = (pts[2].x - pts[0].x);
		double deltaY = (pts[2].y - pts[0].y);
		double deltaZ = (pts[2].z - pts[0].z);
		Point3d p1 = new Point3d(pts[1].x - ((tension) * deltaX), pts[1].y
				- ((tension) * deltaY), pts[1].z - ((tension) * deltaZ));
		Point3d p2 = new Point3d(pts[1].x + ((tension) * deltaX), pts[1].y
				+ ((tension) * deltaY), pts[1].z + ((tension) * deltaZ));
		return new Point3d[] { p1, p2 };
	}

	// Control point next to an end point of an open spline
	private static Point3d CalcCurveEnd(Point3d end, Point3d adj, double tension) {
		// Moves from end toward adj by the tension fraction, independently on each axis.
		return new Point3d(((adj.x - end.x) * tension) + end.x,
				((adj.y - end.y) * tension) + end.y, ((adj.z - end.z)
						* tension)
						+ end.z);
	}

	/**
	 * Reads the flat array as consecutive x, y, z triples; integer division drops a trailing one
	 * or two values, so a length of 10 gives three points.
	 */
	public static Point3d[] cardinalSpline(double[] double_pts, double t,
			boolean closed) {
		Point3d[] pts = new Point3d[double_pts.length / 3];
		for (int i = 0; i < pts.length; i++) {
			pts[i] = new Point3d(double_pts[3 * i], double_pts[3 * i + 1],
					double_pts[3 * i + 2]);
		}
		return CardinalSpline.cardinalSpline(pts, t, closed);
	}

	/**
	 * Preallocates an array of exactly the required size so the overload fills it in place.
	 */
	public static Point3d[] cardinalSpline(Point3d[] pts, double t,
			boolean closed) {
		// This is the number of points after conversion
		int nrRetPts = 1;
		if (closed)
			nrRetPts = ((pts.length + 1) * 3) - 2;
		else
			nrRetPts = (pts.length * 3) - 2;

		Point3d[] retPnt = new Point3d[nrRetPts];
		for (int i = 0; i < nrRetPts; i++)
			retPnt[i] = new Point3d();
		cardinalSpline(pts, retPnt, t, closed);
		return retPnt;
	}

	/**
	 * Mirrors the Point2D overload, with the same null returns, the same handling of a caller
	 * array of the wrong size, and the same index layout.
	 */
	public static Point3d[] cardinalSpline(Point3d[] pts, Point3d[] retPnt,
			double t, Boolean closed) {

		if (pts == null)
			return null;
		if (pts.length < 3)
			return null;
		double tension = 1d / 3d * t;

		int nrRetPts = 1;
		if (closed)
			nrRetPts = ((pts.length + 1) * 3) - 2;
		else
			nrRetPts = (pts.length * 3) - 2;

		if (retPnt == null || retPnt.length != nrRetPts) {
			retPnt = new Point3d[nrRetPts];
			for (int i = 0; i < nrRetPts; i++)
				retPnt[i] = new Point3d();
		}

		if (!closed) {
			retPnt[0] = (Point3d) pts[0].clone();
			retPnt[1] = CalcCurveEnd(pts[0], pts[1], tension);
		}
		for (int i = 0; i < (pts.length - (closed ? 1 : 2)); i++) {
			Point3d[] res = CalcCurve(new Point3d[] { pts[i], pts[i + 1],
					pts[(i + 2) % pts.length] }, tension);
			retPnt[3 * i + 2] = (Point3d) res[0].clone();
			retPnt[3 * i + 3] = (Point3d) pts[i + 1].clone();
			retPnt[3 * i + 4] = (Point3d) res[1].clone();
		}

		if (closed) {
			Point3d[] res = CalcCurve(new Point3d[] { pts[pts.length - 1], pts[0],
					pts[1] }, tension);
			retPnt[nrRetPts - 2] = (Point3d) res[0].clone();
			retPnt[0] = (Point3d) pts[0].clone();
			retPnt[1] = (Point3d) res[1].clone();
			retPnt[nrRetPts - 1] = (Point3d) retPnt[0].clone();
		} else {
			retPnt[nrRetPts - 2] = CalcCurveEnd(pts[pts.length - 1],
					pts[pts.length - 2], tension);
			retPnt[nrRetPts - 1] = (Point3d) pts[pts.length - 1].clone();
		}

		return retPnt;
	}

	// Control points on either side of the middle point
	private static float[] CalcCurve(float[] pts_x, float[] pts_y, float[] pts_z,
			float tension) {

		float deltaX = (pts_x[2] - pts_x[0]);
		float deltaY = (pts_y[2] - pts_y[0]);
		float deltaZ = (pts_z[2] - pts_z[0]);

		float p1_x = pts_x[1] - ((tension) * deltaX);
		float p1_y = pts_y[1] - ((tension) * deltaY);
		float p1_z = pts_z[1] - ((tension) * deltaZ);
		float p2_x = pts_x[1] + ((tension) * deltaX);
		float p2_y = pts_y[1] + ((tension) * deltaY);
		float p2_z = pts_z[1] + ((tension) * deltaZ);

		// Unlike the 2D float variant, the z values come after both xy pairs: {p1x, p1y, p2x, p2y,
		// p1z, p2z}.
		return new float[] { p1_x, p1_y, p2_x, p2_y, p1_z, p2_z };
	}

	// Control point next to an end point of an open spline
	private static float[] CalcCurveEnd(Point3d end, Point3d adj, float tension) {
		// Returns {x, y, z}, which is the point a tension fraction of the way from end toward adj.
		float x = (float) (((adj.x - end.x) * tension) + end.x);
		float y = (float) (((adj.y - end.y) * tension) + end.y);
		float z = (float) (((adj.z - end.z) * tension) + end.z);

		return new float[] { x, y, z };
	}

	/**
	 * Builds the same layout as cardinalSpline without a caller array, checking for null or too
	 * few points before any allocation.
	 */
	public static Point2D[] cardinalSplineFast(Point2D[] pts, double t, Boolean closed) {

		if (pts == null)
			return null;
		if (pts.length < 3)
			return null;
		double tension = 1d / 3d * t;

		// This is the number of points after conversion
		int nrRetPts = 1;
		if (closed)
			nrRetPts = ((pts.length + 1) * 3) - 2;
		else
			nrRetPts = (pts.length * 3) - 2;

		// Preallocated slots are all overwritten below, for both open and closed curves.
		Point2D[] retPnt = new Point2D[nrRetPts];
		for (int i = 0; i < nrRetPts; i++)
			retPnt[i] = new Point2D.Double();
		// now calc the cardinal splines
		if (!closed) {
			retPnt[0] = (Point2D) pts[0].clone();
			retPnt[1] = CalcCurveEnd(pts[0], pts[1], tension);
		}
		for (int i = 0; i < (pts.length - (closed ? 1 : 2)); i++) {
			Point2D[] res = CalcCurve(new Point2D[] { pts[i], pts[i + 1],
					pts[(i + 2) % pts.length] }, tension);
			retPnt[3 * i + 2] = (Point2D) res[0].clone();
			retPnt[3 * i + 3] = (Point2D) pts[i + 1].clone();
			retPnt[3 * i + 4] = (Point2D) res[1].clone();
		}
		if (closed) {
			Point2D[] res = CalcCurve(new Point2D[] { pts[pts.length - 1], pts[0],
					pts[1] }, tension);
			retPnt[nrRetPts - 2] = (Point2D) res[0].clone();
			retPnt[0] = (Point2D) pts[0].clone();
			retPnt[1] = (Point2D) res[1].clone();
			retPnt[nrRetPts - 1] = (Point2D) retPnt[0].clone();
		} else {
			retPnt[nrRetPts - 2] = CalcCurveEnd(pts[pts.length - 1],
					pts[pts.length - 2], tension);
			retPnt[nrRetPts - 1] = (Point2D) pts[pts.length - 1].clone();
		}
		return retPnt;
	}
}
