package torrotor.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.vecmath.Point2f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector2f;

import renvitec.tools.CardinalSpline;

import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.AnnotationModel;
import torrotor.panoramic.ROI3D;
import torrotor.res.ResImg3D;
import torrotor.tools.CoordinateSystemHelpers;

import sellemex.types.CAnnotation;
import sellemex.types.CView3d;

/**
 * Tool for extracting air ways (Nasenraum, Kehlkopfregion) in 3D Volumes from
 * control points set by the user on a slice.
 */
public class AirwaysTool {

	/**
	 * To debug times it takes to do different computations in the airways
	 * region growing implementation.
	 */
	public static double DEBUG_tool_start_time = 0;

	/** The points as set by the user clicks */
	List<Point> m_Points;

	/**
	 * Volume coordinates of each accepted click, at the same index as its screen point in
	 * m_Points.
	 */
	Vector<Point3f> m_Points3D;

	/**
	 * One entry per accepted click, holding (slice, x, y) with x and y already mirrored; this is
	 * not a volume coordinate.
	 */
	Vector<Point3f> m_SlicePoints3D;

	/**
	 * Set the cube orientation of the cube tool's VoxelCube that launched this
	 * VoxelCubeTool.
	 */
	CubeOrientation m_CubeOrientation;

	/**
	 * Slider variable for gray level threshold
	 */
	protected int m_Threshold = 500;

	/**
	 * screen width and height
	 */
	protected int m_XSize = 0, m_YSize = 0;

	/**
	 * device coordinate directions
	 */
	protected int m_wDir = 0, m_hDir = 0;

	/**
	 * Constructor. This constructor is used for calculation of the air ways
	 * region according to control points defined with this tool.
	 * 
	 * @param orient
	 *            the orientation of the source cube
	 */
	public AirwaysTool(CubeOrientation orient) {
		super();
		m_Points = new ArrayList<Point>();
		m_Points3D = new Vector<Point3f>();
		m_SlicePoints3D = new Vector<Point3f>();

		m_CubeOrientation = orient;
	}

	/** @return the slice control points that where created by this tool */
	public Vector<Point3f> getSliceControlPoints() {
		return m_SlicePoints3D;
	}

	/**
	 * @param t
	 *            for setting the global treshold
	 */
	public void setThreshold(int t) {
		m_Threshold = t;
	}

	/** @return the currently valid global treshold */
	public int getThreshold() {
		return m_Threshold;
	}

	/** @return true if there are enough control points to do the extraction */
	public boolean canCalculateAirways() {
		// Needs at least two accepted clicks; addPoint drops clicks closer than 5 pixels, so extra
		// clicks may not add points.
		return m_Points.size() > 1;
	}

	/**
	 * Calcluate the air ways region as the voxels within the spline given by
	 * the helper points.
	 * 
	 * When redoROI is null this function creates a new ROI3D and grows the
	 * region into it.
	 * 
	 * When the redoROI is set to a valid ROI3D instance the region is redone
	 * using the new global threshold parameter (this extra parameter is set
	 * via the AirwaysToolDialog - "Threshold" slider) into the given redoROI
	 * instance via AnnotationModel.redoRegion(redoROI). This re-grow case does
	 * not create any new regions/annotations.
	 * 
	 * @return false if there are too few points or all points lie outside the
	 *         volume
	 */
	public boolean calculateAirways(AnnotationModel panel, ImageController pc,
			ActionController ac, ROI3D redoROI) {
		// A redo uses the spline already stored in redoROI, so the point count and the volume
		// bounds are not checked.
		if (redoROI == null)
			if (!canCalculateAirways())
				return false;

		DEBUG_tool_start_time = System.currentTimeMillis() / 1000.0;

		if (redoROI == null) // not redoing ROI, check points against the volume
		{
			int xs = pc.getSizeX(), ys = pc.getSizeY(), zs = pc.getSizeZ();

			// check whether at least one of points is inside the volume
			boolean allOut = true;
			for (int i = 0; i < m_Points3D.size(); i++) {
				Point3d pnt = new Point3d(m_Points3D.get(i));
				// Each axis keeps a 2-voxel margin, and the cast truncates, so x = 1.9 becomes 1
				// and counts as outside. One inside point is enough.
				if ((int) pnt.x >= 2 && (int) pnt.x < xs - 2
						&& (int) pnt.y >= 2 && (int) pnt.y < ys - 2
						&& (int) pnt.z >= 2 && (int) pnt.z < zs - 2) {
					allOut = false;
					break;
				}
			}
			if (allOut)
				return false;
		}
		ROI3D roi = null;

		if (redoROI == null) // new case with new ROI data structure(s)
		{
			// Type 16 is one of the two types that the statistics update below accepts.
			panel.createNew3DROI(16);
			roi = panel.getRoi3DinTheMaking();
			roi.setAirwaysSpline(m_Points3D);
			roi.setAirwaysSliceSpline(m_SlicePoints3D);

			// Both branches set the same local threshold and filter options (3 | 0x20 = 0x23), so
			// a redo differs only in the global threshold.
			roi.setGlobalThreshold(m_Threshold);
			roi.setLocalThreshold(100);
			int filterOptions = 3;
			filterOptions |= 0x20;
			roi.setFilterOptions(filterOptions);

			// air ways is pretty much light yellow color
			roi.setRegionColor(java.awt.Color.YELLOW);

			new CubeOrientation(pc.getVoxelCube(0), 0);

			ac.growRegion(roi, null);
		} else // re-grow request (use new extra global threshold setting, do
				// not do assignment to current region)
		{
			roi = redoROI;

			roi.setGlobalThreshold(m_Threshold);
			roi.setLocalThreshold(100);
			int filterOptions = 3;
			filterOptions |= 0x20;
			roi.setFilterOptions(filterOptions);

			panel.redoRegion(roi);
		}

		// Runs after growing or regrowing, because the areas it reads come from the finished
		// region.
		updateAirwayStatisticsToViewAssociatedWithROI(roi, pc, panel);

		ac.setCurrentRegionROI("E", -1);
		ac.setRegionGrowMode(false);
		ac.deActivateAnnotation("E");

		return true;
	}

	/**
	 * Updates airway statistics to view associated with a ROI (if view's
	 * annotation and ROI annotation number match)
	 * 
	 * @param roi
	 *            the ROI to use for updating airways statistics to a view
	 * @param pc
	 *            the ImageController managing the views
	 * @param panel
	 *            the AnnotationModel model shared across all views
	 */
	private void updateAirwayStatisticsToViewAssociatedWithROI(ROI3D roi,
			ImageController pc, AnnotationModel panel) {
		// Any other ROI type returns here without changing a view.
		if (roi.getType() != 16 && roi.getType() != 17)
			return;

		Hashtable<CView3d, CAnnotation> annos = panel.getAnnotations();

		LinkedList<CView3d> views = pc.getViews(0, true);
		for (CView3d view : views) {
			if (annos.containsKey(view)) {
				CAnnotation anno = annos.get(view);
				if (roi.getAnnotationNumber() == anno.getAnnotationNumber()) {
					float[] areas = roi.getAirwaysAreas();
					// An empty areas array leaves these start values in place, and they are then
					// scaled like real areas.
					float minArea = 999999.9f, maxArea = 0.0f;
					for (int i = 0; i < areas.length; i++) {
						minArea = Math.min(areas[i], minArea);
						maxArea = Math.max(areas[i], maxArea);
					}
					// Converts pixel area to mm², e.g. 400 px² at 0.2 mm per pixel gives 400 *
					// 0.04 = 16 mm².
					minArea *= pc.getPixelSizeMM() * pc.getPixelSizeMM();
					maxArea *= pc.getPixelSizeMM() * pc.getPixelSizeMM();

					// Only fields that already exist in the colon-separated name are rewritten.
					// Field 2 gets the label with the minimum rounded half up, fields 3 and 4 get
					// the raw values, and other fields are copied.
					String[] oldVals = view.getViewName().split(":");
					String newVals = "";
					for (int i = 0; i < oldVals.length; i++) {
						if (i == 2) {
							newVals += ResImg3D.L_AIRWAYS_MIN_AREA + " "
									+ (int) (minArea + 0.5f) + " mm\u00B2";
						} else if (i == 3) {
							// plain numeric value without unit
							newVals += "" + minArea;
						} else if (i == 4) {
							newVals += "" + maxArea;
						} else {
							newVals += oldVals[i];
						}
						if (i < oldVals.length - 1) {
							newVals += ":";
						}
					}
					view.setViewName(newVals);
					pc.viewsChanged(0);
					roi.setAirwayStatistics(minArea, maxArea);
					// Only the first view whose annotation number matches is updated.
					break;
				}
			}
		}
	}

	/**
	 * @param p
	 *            the point layer devices' coordinate
	 * @param wDir
	 * @param hDir
	 * @param slice
	 */
	public void addPoint(Point p, int wDir, int hDir, double slice) {
		// Works on a copy so the caller's point is left unchanged. A negative direction mirrors
		// the point, e.g. m_XSize 512 and x 100 give 412, so setDataDimensions must be called
		// first.
		Point z = new Point();
		z.x = p.x;
		z.y = p.y;
		if (wDir < 0)
			z.x = m_XSize - z.x;
		if (hDir < 0)
			z.y = m_YSize - z.y;

		if (m_Points.size() > 0) {
			Point last = m_Points.get(m_Points.size() - 1);

			// Compares against the last accepted point in mirrored coordinates. A dropped click
			// leaves all three lists unchanged.
			if (z.distance(last) < 5.0) // ignore to closely packed points
				return;
		}

		m_Points.add(z);

		Vector<Point3d> in2D = new Vector<Point3d>();
		in2D.add(new Point3d(z.x, z.y, 0.0));

		// Converts the single mirrored point on the given slice with this tool's cube orientation.
		// Only the first result is used.
		Point3d[] out3D = CoordinateSystemHelpers
				.convertSlicePlanePointsTo3DImageCoordinates(in2D, "PS", slice,
						m_CubeOrientation);

		m_Points3D.add(new Point3f((float) out3D[0].x, (float) out3D[0].y,
				(float) out3D[0].z));
		m_wDir = wDir;
		m_hDir = hDir;

		m_SlicePoints3D.add(new Point3f((float) slice, z.x, z.y));
	}

	/**
	 * Set this before doing work
	 * 
	 * @param width
	 * @param height
	 */
	public void setDataDimensions(int width, int height) {
		// Used to mirror points whose direction is negative; while they stay 0, mirrored
		// coordinates come out as negatives of the input.
		m_XSize = width;
		m_YSize = height;
	}

	// convert the device coordinate to screen coordinate if needed
	protected Point2f convertPnt(int wDir, int hDir, double scale, float x,
			float y) {
		Point2f pnt = new Point2f();

		// Mirrors first, then scales, e.g. m_XSize 512, x 100, scale 2 gives (512 - 100) * 2 =
		// 824.
		if (wDir < 0)
			pnt.x = (m_XSize - x) * (float) scale;
		else
			pnt.x = x * (float) scale;

		if (hDir < 0)
			pnt.y = (m_YSize - y) * (float) scale;
		else
			pnt.y = y * (float) scale;

		return pnt;
	}

	public void drawOnImage(Graphics2D g2, int w, int h, boolean print,
			double scale, boolean color) {
		// With no points, the graphics state is never touched.
		if (m_Points.size() <= 0)
			return;

		Color oldColor = g2.getColor();
		Stroke oldStroke = g2.getStroke();

		BasicStroke stroke = new BasicStroke(1.5f);

		// The color, stroke and hints are saved here and restored at the end, so the caller's
		// Graphics2D comes back unchanged.
		RenderingHints oldHints = g2.getRenderingHints();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setStroke(stroke);

		if (m_Points.size() == 1) {
			g2.setColor(Color.YELLOW);
			Point2f v1 = convertPnt(m_wDir, m_hDir, scale, m_Points.get(0).x,
					m_Points.get(0).y);
			// A single point is drawn as a 10-pixel dot centred on it.
			g2.fillOval((int) v1.x - 5, (int) v1.y - 5, 10, 10);

		} else if (m_Points.size() > 1) {
			CardinalSpline cardinalSpline = new CardinalSpline();
			Point2D[] orig = new Point2D[m_Points.size()], splined;
			/**
			 * TODO: More robust code here to ignore to close points from spline
			 */
			int i = 0;
			for (Point p : m_Points) {
				orig[i] = new Point2D.Float(p.x, p.y);
				i++;
			}

			if (m_Points.size() > 2) {
				// A smoothed curve is only built from three or more points.
				splined = cardinalSpline.cardinalSpline(orig, 0.5, false);
				splined = cardinalSpline.createContour(splined, 0.1, false);
			} else {
				// create fake spline when we have two points
				splined = new Point2D[2];
				// Point is a Point2D, so the two raw clicks are used directly as a straight
				// segment.
				splined[0] = m_Points.get(0);
				splined[1] = m_Points.get(1);
			}

			if (m_Points.size() > 1) {
				// draw ruler anchors
				g2.setColor(new Color(0, 1, 0, 0.35f)); // greenish color
				for (i = 1; i < splined.length; i++) {
					Point2f v1 = convertPnt(m_wDir, m_hDir, scale,
							(float) splined[i].getX(),
							(float) splined[i].getY());
					Point2f v0 = convertPnt(m_wDir, m_hDir, scale,
							(float) splined[i - 1].getX(),
							(float) splined[i - 1].getY());

					// Normal to the segment, 40 * scale long on each side, so each tick is 80 *
					// scale across.
					Vector2f v = new Vector2f(-(v1.y - v0.y), v1.x - v0.x);
					v.normalize();
					v.scale(40.0f * (float) scale);

					// A tick is drawn at segment starts 1, 12, 23 and so on, plus one at the
					// curve's end.
					if (i % 11 == 1) {
						Shape l = new Line2D.Double(v0.x - v.x, v0.y - v.y,
								v0.x + v.x, v0.y + v.y);
						g2.draw(l);
					}
					if (i == splined.length - 1) {
						Shape l = new Line2D.Double(v1.x - v.x, v1.y - v.y,
								v1.x + v.x, v1.y + v.y);
						g2.draw(l);
					}
				}
			}

			// The curve is drawn after the ticks so the yellow line lies on top.
			g2.setColor(Color.YELLOW);

			for (i = 1; i < splined.length; i++) {
				Point2f v1 = convertPnt(m_wDir, m_hDir, scale,
						(float) splined[i].getX(), (float) splined[i].getY());
				Point2f v0 = convertPnt(m_wDir, m_hDir, scale,
						(float) splined[i - 1].getX(),
						(float) splined[i - 1].getY());

				Shape l = new Line2D.Double(v0.x, v0.y, v1.x, v1.y);
				g2.draw(l);
			}
		}

		g2.setColor(oldColor);
		g2.setStroke(oldStroke);
		g2.setRenderingHints(oldHints);

	}

}
