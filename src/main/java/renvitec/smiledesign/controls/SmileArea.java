/*
 * Models a closed, spline-outlined smile region placed over a photo and renders it in two ways: a
 * blue outline while editing, or a whitened, feather-edged patch cut from the view's screen image.
 * The patch is built by createSmileAreaPhotoImage and cached until updatePoints, setImage or
 * setWhiteningValue marks it dirty; draw rebuilds it on its next pass. Other builders turn the
 * shape into padded, blurred mask images, and getSmoothUpperLipTemplate combines three such masks
 * into a cached upper-lip shade. The padding m_padX/m_padY is shared by all of them, so mask
 * pixels line up with the bounds minus that padding. createSmileAreaPhotoImage reads m_Bounds as
 * draw last stored it, so draw runs before it in the normal flow.
 */
package renvitec.smiledesign.controls;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.DataBufferInt;
import java.awt.image.Kernel;

import renvitec.smiledesign.FastBlur;
import renvitec.smiledesign.LabConverter;
import renvitec.smiledesign.abstracts.AbstractControlWithPoints;
import renvitec.smiledesign.interfaces.IControlsHolder;
import renvitec.tools.CardinalSpline;

import ralradex.tools.RxLogWriter;

import sellemex.math.RxVector2;
import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;

/**
 * Point-based control whose Points are offsets from its location; the superclass turns them into
 * m_ScreenPoints and the spline path _Path, which this class builds lazily on demand.
 */
public class SmileArea extends AbstractControlWithPoints {

	/**
	 * Where the polyline of screen points first crosses the vertical line through the location, as
	 * found by calcUpperLipPoint; it keeps its old value when no segment crosses.
	 */
	Point2D	m_UpperLipPoint;
	/**
	 * Set from outside through setFeatUpperLipPoint.
	 */
	Point2D	m_FeatUpperLipPoint;

	/**
	 * Set by clearCacheBufferes and setWhiteningValue, and cleared by draw once it has rebuilt the
	 * photo patch.
	 */
	private volatile boolean m_CachedSmileAreaPhotoImageDirty;

	/**
	 * Bounds stored at the start of every draw; the photo patch crop and the size getters read
	 * this value rather than calling getBounds2D again.
	 */
	private Rectangle2D	m_Bounds;
	/**
	 * Top-left corner of the cached patch, in zoomed screen-image pixels, i.e. (bounds origin
	 * minus padding) times the zoom factor.
	 */
	private int m_SmileAreaPhotoImageOffsetX;
	private int m_SmileAreaPhotoImageOffsetY;
	/**
	 * Whitening amount; draw shows the patch only when it is above 0, and
	 * createSmileAreaPhotoImage divides it by 200, so 100 halves each pixel's saturation and 200
	 * or more removes it.
	 */
	private int m_WhiteningSliderValue = 0;
	/**
	 * While true, draw shows the outline and skips the photo patch.
	 */
	private boolean m_EditModeOn = false;
	private ImageView m_ImageView;
	/**
	 * Draw scale at the last rebuild of the patch; any different scale forces another rebuild.
	 */
	private double m_LastScale;
	/**
	 * When true, the template builders write intermediate images to PNG files for inspection,
	 * logging any write failure.
	 */
	private static boolean T_DUMP_SHADE = false;

	/**
	 * Leaves Points unset; copy fills in the geometry itself.
	 */
	public SmileArea() {
		super(null);
	}

	/**
	 * Points are set before updatePoints runs, and m_UpperLipPoint is seeded with the center so it
	 * holds a value even if calcUpperLipPoint finds no crossing.
	 */
	public SmileArea(IControlsHolder controlsHolder) {
		super(controlsHolder);

		Points = getDefaultPoints5();
		setLocation(new Point2D.Double(400, 400));
		m_UpperLipPoint =  new Point2D.Double(m_CenterScreenX, m_CenterScreenY);
		updatePoints();
		m_Stroke = 0.1f;
		m_Color = Color.BLACK;
		m_OutlineColor = Color.BLACK;
		updateScale();
	}

	/**
	 * Five-point outline; draw2 uses it.
	 */
	public static Point2D[] getDefaultPoints() {
		Point2D[] points = { new Point2D.Float(-40f, -30f),
				new Point2D.Float(-20f, 20f), new Point2D.Float(20, 20),
				new Point2D.Float(40, -30), new Point2D.Float(0, -20), };
		return points;
	}

	public static Point2D[] getDefaultPoints2() {
		Point2D[] points = { new Point2D.Float(-62f, -25f),
				new Point2D.Float(-38f, -8f), new Point2D.Float(25, -6),
				new Point2D.Float(48, -22), new Point2D.Float(-5, -23), };
		return points;
	}

	public static Point2D[] getDefaultPoints3() {
		Point2D[] points = { new Point2D.Float(-62f, -24f),
				new Point2D.Float(-50f, -12f), new Point2D.Float(-31, -7),
				new Point2D.Float(-5, -5), new Point2D.Float(17, -6),
				new Point2D.Float(37, -10), new Point2D.Float(48, -23),
				new Point2D.Float(22, -24), new Point2D.Float(-5, -23),
				new Point2D.Float(-32, -24)	};
		return points;
	}

	/**
	 * Reads the array as x,y pairs; an odd trailing value is dropped, e.g. a length of 5 gives 2
	 * points.
	 */
	public static Point2D[] createPoints(double[] points) {
		Point2D[] points2d = new Point2D.Double[points.length / 2];
		for (int i = 0; i < points.length / 2; i++) {
			points2d[i] = new Point2D.Double(points[2 * i], points[2 * i + 1]);
		}
		return points2d;
	}

	/**
	 * Eight-point outline, nearly mirror-symmetric about x = 0, used as the constructor's default
	 * shape.
	 */
	public static Point2D[] getDefaultPoints5() {
		double[] points = { -88, -13, -50, 16, -1, 25, 53, 16, 88, -11, 41,
				-14, -1, -13, -38, -14 };
		return createPoints(points);
	}

	/**
	 * Draws the optional photo patch first and the edit outline on top of it; the two branches
	 * never both run, because the patch requires edit mode off.
	 */
	@Override
	public void draw(Graphics2D g2d, Rectangle rect, double scale) {
		setRenderingHints(g2d);
		Graphics2D g2do = g2d;
		g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

		m_Bounds = getBounds2D();

		if (!m_EditModeOn && m_WhiteningSliderValue > 0 && isVisible()) {
			// A null rect forces a rebuild on every call; otherwise the patch is rebuilt only when
			// missing, marked dirty or drawn at a new scale.
			if (rect == null || m_CachedSmileAreaPhotoImage == null || m_CachedSmileAreaPhotoImageDirty || m_LastScale != scale ) {
				createSmileAreaPhotoImage();
				m_LastScale = scale;
				m_CachedSmileAreaPhotoImageDirty = false;
			}
			if (m_CachedSmileAreaPhotoImage != null) {
				// The patch is in zoomed screen pixels, so undoing the scale places it 1:1; with
				// scale 2 an offset of 100 lands at 100 device pixels instead of 200. The scale is
				// multiplied back afterwards for callers sharing this context.
				g2do.scale(1. / scale, 1. / scale);
				g2do.drawImage(m_CachedSmileAreaPhotoImage, m_SmileAreaPhotoImageOffsetX, m_SmileAreaPhotoImageOffsetY, null);
				// restore
				g2do.scale(scale, scale);
			}
		}

		if (m_EditModeOn) {
			// Builds the path lazily if no point update has produced one yet.
			if (_Path == null) {
				updatePoints();
			}

			if (_Path != null) {
				// The outline is drawn at 0.9 alpha, then the old composite is restored and the
				// stroke reset to 1 px so the next control does not inherit them.
				Composite oldComposite = g2do.getComposite();
				float stroke = m_Stroke;
				Composite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f);
				ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.9f);
				g2do.setComposite(ac);
				g2do.setColor(Color.BLUE);
				g2do.draw(_Path);
				g2do.setComposite(oldComposite);
				g2do.setStroke(new BasicStroke(1.0f));
			}
		}
	}

	/**
	 * Logs each spline point with its coordinates truncated to int.
	 */
	public void dumpControlPoints() {
		RxLogWriter.LOG.debug("\nSmileArea::m_SplinePoints begin");
		for (Point2D p : m_SplinePoints) {
			RxLogWriter.LOG.debug("(" + (int) p.getX() + "," + (int) p.getY() + ")");
		}
		RxLogWriter.LOG.debug("\nSmileArea::m_SplinePoints end");
	}

	/**
	 * Counts a hit when the path's interior touches a 16 x 16 box centered on the point, so a
	 * click anywhere inside the closed shape also counts, not just near its outline.
	 */
	@Override
	public boolean isHitted(Point2D p0) {
		if (_Path == null) {
			updatePath(m_SplinePoints);
		}

		Point2D closestPoint = m_ScreenPoints[0];
		for (Point2D p : m_ScreenPoints) {
			if (p.distance(p0) < closestPoint.distance(p0))
				closestPoint = p;
		}

		Shape shape = createControlPointShape(p0);
		return (_Path.intersects(shape.getBounds2D()));
	}

	/**
	 * Always returns false without changing any state.
	 */
	@Override
	public boolean remove() {
		return false;
	}

	/**
	 * Circle of radius 8 centered on the point; isHitted uses only its bounding box.
	 */
	public Shape createControlPointShape(Point2D pnt) {
		Shape shape = new Ellipse2D.Double(pnt.getX() - 8.0, pnt.getY() - 8.0,
				16.0, 16.0);
		return shape;
	}

	/**
	 * Reads the spline result as a start point followed by triples (control, control, end) and
	 * offsets each by the location; the loop expects a length of 1 + 3k.
	 */
	public void draw2(Graphics2D g2d) {
		Point2D[] pnts = CardinalSpline.cardinalSpline(getDefaultPoints(), 0.5,
				true);

		if (pnts != null) {
			Path2D.Double path2 = new Path2D.Double();
			path2.moveTo(pnts[0].getX() + getLocation().getX(), pnts[0].getY()
					+ getLocation().getY());
			for (int i = 1; i < pnts.length; i += 3) {
				path2.curveTo(pnts[i].getX() + getLocation().getX(),
						pnts[i].getY() + getLocation().getY(),
						pnts[i + 1].getX() + getLocation().getX(),
						pnts[i + 1].getY() + getLocation().getY(),
						pnts[i + 2].getX() + getLocation().getX(),
						pnts[i + 2].getY() + getLocation().getY());
			}

			g2d.setStroke(new BasicStroke(2.0f));
			g2d.setColor(Color.GREEN);
			g2d.draw(path2);
		}

	}

	/**
	 * Samples t from 0 to 0.99 in steps of 0.01 and joins successive samples, giving 99 yellow
	 * segments that stop just short of the end point.
	 */
	public static void testBezier(Graphics2D g2d) {
		// Control points
		Point2D startPt = new Point(10, 100);
		Point2D controlPt = new Point(50, 30);
		Point2D endPt = new Point(90, 100);

		// To check distance
		Point2D pntPrev = null;

		// Line color
		g2d.setColor(Color.YELLOW);
		// Start drawing
		for (double t = 0; t < 100.0; t += 1.0) {
			// Compute X and Y for the percent t
			Point2D pnt = getQuadraticBezierXY(t / 100, startPt, controlPt,
					endPt);
			// If previous point exists
			if (pntPrev != null) {
				g2d.draw(new Line2D.Double(pntPrev.getX(), pntPrev.getY(), pnt
						.getX(), pnt.getY()));
			}

			// Assign current to previous for next loop
			pntPrev = pnt;
		}
	}

	/**
	 * Standard quadratic Bezier; at 0.5 with start (10,100), control (50,30) and end (90,100): x =
	 * 0.25*10 + 0.5*50 + 0.25*90 = 50 and y = 25 + 15 + 25 = 65.
	 */
	public static Point2D getQuadraticBezierXY(double percent, Point2D startPt,
			Point2D controlPt, Point2D endPt) {
		double x = Math.pow((1 - percent), 2) * startPt.getX() + 2
				* (1 - percent) * percent * controlPt.getX() + Math.pow(
				percent, 2) * endPt.getX();
		double y = Math.pow((1 - percent), 2) * startPt.getY() + 2
				* (1 - percent) * percent * controlPt.getY() + Math.pow(
				percent, 2) * endPt.getY();

		return new Point2D.Double(x, y);
	}

	/**
	 * Check whether given points are in given range (both absolute values)
	 *
	 * @param bezPt
	 *            Point on Bezier curve
	 * @param testPt
	 *            Point to differentiate
	 * @param range
	 *            Range to check
	 * @return true=Yes, false=No
	 */
	public boolean arePointsInRange(Point2D bezPt, Point2D testPt, double range) {
		// Find distance of dX and dY
		double dx = testPt.getX() - bezPt.getX();
		// Compares squared lengths to avoid a square root; dx = 3, dy = 4, range 5 gives 25 <= 25,
		// so true.
		double dy = testPt.getY() - bezPt.getY();

		// Return check values
		return (dx * dx + dy * dy) <= range * range;
	}

	/**
	 * Builds the path from the spline points on first use and returns the same instance
	 * afterwards.
	 */
	@Override
	public Shape getShape() {
		if (_Path == null)
			updatePath(m_SplinePoints);
		return _Path;
	}

	/**
	 * Delegates to the superclass's simple scaling.
	 */
	@Override
	public void scale(double val) {
		super.scaleSimple(val);
	}


	/**
	 * Multi-line text dump of transform fields followed by the point list from pointsToString.
	 */
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append("SmileArea");
		str.append(String.format("ControlPoint:%f,%f\n", ControlPoint.getX(), ControlPoint.getY()));
		str.append("Opacity:\n");
		str.append(String.format("IsVisible:%d\n", isVisible() ? 1 : 0));
		str.append(String.format("OffsetX:%f\n", getOffsetX()));
		str.append(String.format("OffsetY:%f\n", getOffsetY()));
		str.append(String.format("Scale:%f\n", getScale()));
		str.append("Area:\n");
		str.append(pointsToString());
		return str.toString();
	}

	/**
	 * Only drops the Points array; cached images and the image view are kept.
	 */
	@Override
	public void cleanup() {
		RxLogWriter.LOG.debug("SmileArea::cleanup()");
		Points = null;
	}

	/**
	 * Moves the centroid of Points to the origin, then scales so the box width becomes 50; a width
	 * of 200 gives scale 0.25, which is also recorded as the initial scale.
	 */
	public void preScale() {
		Point2D center = new Point2D.Double();
		int c = 0;
		for (Point2D p : Points) {
			center.setLocation(p.getX() + center.getX(), p.getY() + center.getY());
			c++;
		}
		if (c > 0) {
			center.setLocation(center.getX() / c, center.getY() / c);
		}

		for (Point2D p : Points) {
			p.setLocation(p.getX() - center.getX(), p.getY() - center.getY());
		}

		double width = getBoxWidth();
		double DEF_WIDTH = 50.0;
		double scale = DEF_WIDTH / width;
		scale(scale);

		width = getBoxWidth();
		setInitialScale(scale);
		updateScale();
	}


	/**
	 * Copies geometry, colors, scale, upper-lip point and whitening value; the image view, edit
	 * mode and cached images are not carried over, so the copy has no photo to crop.
	 */
	public SmileArea copy() {
		SmileArea other = new SmileArea();

		other.Points = copy(Points);
		other.setLocation(getLocation());

		other.setPoints(copy(Points));
		other.setScreenPoints(copy(m_ScreenPoints));
		other.m_Stroke = m_Stroke;
		other.m_Color = copy(m_Color);
		other.m_OutlineColor = copy(m_OutlineColor);
		other.setScale(m_Scale);
		other.setInitialScale(getInitScale());
		other.updatePoints();
		other.m_UpperLipPoint = copy(m_UpperLipPoint);
		other.m_WhiteningSliderValue = m_WhiteningSliderValue;
		return other;
	}

	/**
	 * Recomputes the points, then the upper-lip point, and marks every cache dirty so the next
	 * draw or template call rebuilds from the new geometry.
	 */
	@Override
	public void updatePoints() {
		super.updatePoints();
		calcUpperLipPoint();
		clearCacheBufferes();
		getBounds2D();
	}

	/**
	 * Tests each consecutive pair of screen points against the segment from (location x, 0) down
	 * to the location; the closing segment from the last point back to the first is not tested,
	 * and the first crossing wins.
	 */
	private void calcUpperLipPoint() {
		// update points using super class method
		super.updatePoints();
		// find the intersection point between the upper lip and midline
		double x0 = m_BoxPoint0.getX();
		double y0 = m_BoxPoint0.getY();
		double x1 = m_BoxPoint1.getX();
		double y1 = m_BoxPoint1.getY();
		double x2 = this.getLocation().getX();
		double y2 = 0;
		double x3 = this.getLocation().getX();
		double y3 = this.getLocation().getY();
		double[] pnt2 = new double[2];
		for (int i = 1; i < m_ScreenPoints.length; i++) {
			x0 = m_ScreenPoints[i - 1].getX();
			y0 = m_ScreenPoints[i - 1].getY();
			x1 = m_ScreenPoints[i].getX();
			y1 = m_ScreenPoints[i].getY();
			boolean bIntersects = get_line_intersection2((float) x0, (float) y0, (float) x1, (float) y1, (float) x2, (float) y2, (float) x3, (float) y3, pnt2);
			if (bIntersects) {
				m_UpperLipPoint = new Point2D.Double(pnt2[0], pnt2[1]);
				break;
			}
		}
	}

	/**
	 * Marks all six cached images dirty; none are freed here.
	 */
	public void clearCacheBufferes() {
		m_CachedSmileAreaPhotoImageDirty = true;
		m_CachedSmoothTemplateSmileAreaPhotoImageDirty = true;
		m_CachedSmoothTemplateSmoothUpperLipTemplate1Dirty = true;
		m_CachedSmoothTemplateSmoothUpperLipTemplate2Dirty = true;
		m_CachedSmoothTemplateSmoothUpperLipTemplate3Dirty = true;
		m_CachedSmoothTemplateDirty = true;
	}

	/**
	 * Recomputes the crossing on every call instead of returning the stored value.
	 */
	public Point2D getUpperLipPoint() {
		calcUpperLipPoint();
		return m_UpperLipPoint;
	}

	public void setFeatUpperLipPoint(Point2D upperLip) {
		m_FeatUpperLipPoint = upperLip;
	}

	/**
	 * return part of the template that will be used for whitening of the upper
	 * lip
	 */
	public Shape getUpperLipShade() {
		// Clips the shape to the top quarter of its bounding box; with a height of 40 the band is
		// the top 10 units.
		Shape shape = getShape();
		Area areaSA = new Area(shape);
		Rectangle2D shadowRect = shape.getBounds2D();
		double h;
		Point2D p = getUpperLipPoint();
		h = Math.abs(p.getY() - shadowRect.getY());
		h = shadowRect.getHeight() / 4.;
		shadowRect.setRect(shadowRect.getX(), shadowRect.getY(), shadowRect.getWidth(), h);
		areaSA.intersect(new Area(shadowRect));
		return areaSA;
	}

	/**
	 * A new image invalidates every cache because the patch is cut from this view's screen image.
	 */
	public void setImage(ImageView imageView) {
		this.m_ImageView = imageView;
		clearCacheBufferes();
	}

	/**
	 * Builds the whitened, feather-edged patch and its offsets; returns with no patch when there
	 * is no image view.
	 */
	public void createSmileAreaPhotoImage() {
		if (m_ImageView == null) {
			m_CachedSmileAreaPhotoImage = null;
			return;
		}
		double scale = m_ImageView.getZoomFactor();
		BufferedImage screenImage = m_ImageView.getScreenImage();
		int padX = m_padX;
		int padY = m_padY;
		try {
			Rectangle2D rect = m_Bounds;
			// Crop rectangle is the padded bounds times the zoom; bounds (100,200,176,39), padding
			// 50 and zoom 2 give x 100, y 300, width 552, height 278.
			int rectW = (int) ((rect.getWidth() + padX * 2) * scale);
			int rectH = (int) ((rect.getHeight() + padY * 2) * scale);
			int rectXX2 = (int) ((rect.getX() - padX) * scale);
			int rectYY2 = (int) ((rect.getY() - padY) * scale);
			// getSubimage shares its raster with the screen image, and a crop that falls outside
			// the image throws, which the catch below logs, leaving the old patch in place.
			BufferedImage crop2 = screenImage.getSubimage(rectXX2, rectYY2, rectW, rectH);
			crop2 = ImageTools.createCopy(crop2);
			adjustSaturation(crop2, m_WhiteningSliderValue / 200.f, true);
			BufferedImage smileAreaPhotoImage = new BufferedImage(crop2.getWidth(), crop2.getHeight(), BufferedImage.TYPE_INT_ARGB);
			// The result of this call is cleared right below; only its size and type carry forward
			// into the mask.
			smileAreaPhotoImage = getSmoothTemplate(smileAreaPhotoImage, 0, 0, 1.0f, 1);
			Graphics2D shadowImageCopyGC = smileAreaPhotoImage.createGraphics();
			setRenderingHints(shadowImageCopyGC);

			shadowImageCopyGC.setBackground(new Color(0, 0, 0, 0));
			shadowImageCopyGC.clearRect(0, 0, smileAreaPhotoImage.getWidth(),	smileAreaPhotoImage.getHeight());

			// Translate then scale maps a scene point p to p*zoom minus the crop origin, so the
			// white fill lines up with the cropped pixels.
			shadowImageCopyGC.translate(-rectXX2, -rectYY2);
			shadowImageCopyGC.scale(scale, scale);
			shadowImageCopyGC.setColor(Color.WHITE);
			shadowImageCopyGC.setStroke(new BasicStroke(1.0f));
			shadowImageCopyGC.fill(getShape());
			shadowImageCopyGC.dispose();

			// Blurring the white mask gives it soft alpha edges, which become the feathered border
			// of the patch.
			smileAreaPhotoImage = FastBlur.kernelBlur7(smileAreaPhotoImage, 1);

			ImageTools.createCopy(smileAreaPhotoImage);

			// keep the photo only where the blurred smile area mask is
			Graphics2D gg = smileAreaPhotoImage.createGraphics();
			// SRC_IN keeps the photo's colors only where the mask has alpha, weighted by that
			// alpha.
			gg.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_IN,	1f));
			gg.drawImage(crop2, 0, 0, crop2.getWidth(), crop2.getHeight(), null);
			gg.dispose();


			m_CachedSmileAreaPhotoImage = smileAreaPhotoImage;
			m_SmileAreaPhotoImageOffsetX = rectXX2;
			m_SmileAreaPhotoImageOffsetY = rectYY2;
		} catch (Exception e) {
			RxLogWriter.LOG.debug("Crop failed: " + e);
		}
	}

	/**
	 * Builds a padded template: an opaque red fill of the shape on a transparent background,
	 * blurred, plus a contour taken from a closed cardinal spline through the screen points.
	 */
	public SmileAreaTemplate getSmileAreaSmoothTemplateImage2(float s) {

		int padX = m_padX;
		int padY = m_padY;

		float smoothThickness = 0.5f;
		int smoothFactor = 2;

		Shape shape = getShape();
		Rectangle2D rect = getBounds2D();

		int x1 = (int) (rect.getX() - padX);
		int y1 = (int) (rect.getY() - padY);
		// These are the padded width and height, not a corner; a width of 176 with padding 50
		// gives 276.
		int x2 = (int) (rect.getWidth() + padX * 2);
		int y2 = (int) (rect.getHeight() + padY * 2);

		BufferedImage img2 = new BufferedImage(x2, y2, BufferedImage.TYPE_INT_ARGB);
		BufferedImage smileareimg = getSmoothTemplate2(shape, rect, img2, padX, padY, smoothThickness, smoothFactor, new Color(255, 0, 0, 255), new Color(0, 0, 0, 0));

		SmileAreaTemplate template = new SmileAreaTemplate(smileareimg, x1, y1, x2, y2);

		// screen points
		Point2D[] pnts = getScreenPoints();
		Point2D[] pointsSpline = CardinalSpline.cardinalSpline(pnts, null, 0.5, true);
		Point2D[] pntsContour = CardinalSpline.createContour(pointsSpline, 0.5, false);
		template.m_Contour = new RxVector2[pntsContour.length];
		for (int i = 0; i < template.m_Contour.length; i++) {
			template.m_Contour[i] = new RxVector2(pntsContour[i].getX(), pntsContour[i].getY());
		}

		if (T_DUMP_SHADE) {
			try {
				ImageTools.writeImage(smileareimg, "/projects/temp/sd/getSmileAreaSmoothTemplateImage2_smileareimg.png", "png");
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
		}

		template.m_CenterPointX = rect.getCenterX();
		template.m_CenterPointY = rect.getCenterY();
		template.m_Bounds = rect;

		// Marks the three upper-lip layers dirty so getSmoothUpperLipTemplate rebuilds them on its
		// next call.
		m_CachedSmoothTemplateSmoothUpperLipTemplate1Dirty = true;
		m_CachedSmoothTemplateSmoothUpperLipTemplate2Dirty = true;
		m_CachedSmoothTemplateSmoothUpperLipTemplate3Dirty = true;

		return template;
	}

	/**
	 * Converts the image to Lab and paints opaque red every pixel whose second Lab component is
	 * above 5, in place, splitting the pixel range across one thread per CPU.
	 */
	private BufferedImage filterOutGum(BufferedImage cropimg) {
		int[] rgbdata = ((DataBufferInt) cropimg.getRaster().getDataBuffer()).getData();
		double[][] lab = new double[cropimg.getWidth() * cropimg.getHeight()][3];
		LabConverter.convertRGBIntToLab(rgbdata, lab);

		int CPUcount = Runtime.getRuntime().availableProcessors();
		int length = rgbdata.length;
		// The last thread also takes the remainder; 1000 pixels on 3 CPUs give ranges 0-333,
		// 333-666 and 666-1000.
		int step = length / CPUcount;
		Thread[] threads = new Thread[CPUcount];

		for (int t = 0; t < CPUcount; t++) {
			final int starti = t * step;
			final int stopi = (t == CPUcount - 1) ? length : (t + 1) * step;
			threads[t] = new Thread(new Runnable() {
				@Override
				public void run() {
					for (int i = starti; i < stopi; i++) {
						if (lab[i][1] > 5)
							rgbdata[i] = new Color(255, 0, 0, 255).getRGB();
					}
				}

			}, "ImageTools.filterOutGum");
			threads[t].start();
		}
		for (int t = 0; t < CPUcount; t++) {
			try {
				threads[t].join();
			} catch (InterruptedException e) {
				;
			}
		}
		return cropimg;
	}

	/**
	 * Same as the full overload, with an opaque gray fill.
	 */
	BufferedImage getSmoothTemplate(BufferedImage shadowImageCopy, int dx, int dy, float smoothThickness, int smoothFactor) {
		return getSmoothTemplate(shadowImageCopy, dx, dy, smoothThickness, smoothFactor, new Color(100, 100, 100, 255));
	}

	/**
	 * Clears the target to transparent, fills the shape so the bounds origin lands at (dx, dy),
	 * then applies a 3x3 box blur smoothFactor times.
	 */
	BufferedImage getSmoothTemplate(BufferedImage shadowImageCopy, int dx, int dy, float smoothThickness, int smoothFactor,
			Color shadowColor) {

		Shape shape = getShape();
		Graphics2D shadowImageCopyGC = shadowImageCopy.createGraphics();
		Rectangle2D rect = getBounds2D();
		int ddx = (int) rect.getX();
		int ddy = (int) rect.getY();

		setRenderingHints(shadowImageCopyGC);

		shadowImageCopyGC.setBackground(new Color(0, 0, 0, 0));
		shadowImageCopyGC.clearRect(0, 0, shadowImageCopy.getWidth(), shadowImageCopy.getHeight());
		// With a bounds x of 100 and dx 50, the shape's left edge is drawn at column 50, leaving
		// dx pixels of margin.
		shadowImageCopyGC.translate(-ddx + dx, -ddy + dy);
		shadowImageCopyGC.setColor(shadowColor);
		shadowImageCopyGC.setStroke(new BasicStroke(smoothThickness));
		shadowImageCopyGC.fill(shape);
		shadowImageCopyGC.dispose();

		// smooth
		float ninth = 1.0f / 9.0f;
		Kernel kernel = new Kernel(3, 3, new float[] { ninth, ninth, ninth, ninth, ninth, ninth, ninth, ninth, ninth });
		BufferedImageOp op = new ConvolveOp(kernel);
		// Each pass returns a new image; ConvolveOp's default edge handling zero-fills the
		// one-pixel border on every pass.
		for (int i = 0; i < smoothFactor; i++) {
			shadowImageCopy = op.filter(shadowImageCopy, null);
		}

		return shadowImageCopy;
	}

	/**
	 * Same drawing as getSmoothTemplate, but with the shape, bounds and background passed in and a
	 * FastBlur pass instead of the box kernel.
	 */
	BufferedImage getSmoothTemplate2(Shape shape, Rectangle2D rect, BufferedImage shadowImageCopy, int dx, int dy,
			float smoothThickness, int smoothFactor, Color shadowColor, Color backgroundColor) {

		Graphics2D shadowImageCopyGC = shadowImageCopy.createGraphics();
		int ddx = (int) rect.getX();
		int ddy = (int) rect.getY();

		setRenderingHints(shadowImageCopyGC);

		shadowImageCopyGC.setBackground(backgroundColor);
		shadowImageCopyGC.clearRect(0, 0, shadowImageCopy.getWidth(), shadowImageCopy.getHeight());

		shadowImageCopyGC.translate(-ddx + dx, -ddy + dy);
		shadowImageCopyGC.setColor(shadowColor);
		shadowImageCopyGC.setStroke(new BasicStroke(smoothThickness));
		shadowImageCopyGC.fill(shape);
		shadowImageCopyGC.dispose();

		shadowImageCopy = FastBlur.kernelBlur5(shadowImageCopy, smoothFactor);

		return shadowImageCopy;
	}

	/**
	 * Margin in pixels added on each side of the bounds in every template image, so blurred edges
	 * are not clipped.
	 */
	int m_padX = 50, m_padY = 50;

	private BufferedImage m_CachedSmoothTemplateSmoothUpperLipTemplate1;

	private BufferedImage m_CachedSmoothTemplateSmoothUpperLipTemplate2;

	private BufferedImage m_CachedSmoothTemplateSmoothUpperLipTemplate3;

	/**
	 * Final composed upper-lip shade, redrawn onto callers' images while it is not dirty.
	 */
	private BufferedImage m_CachedSmoothTemplate;

	/**
	 * Whitened photo patch drawn by draw at the stored offsets.
	 */
	private BufferedImage m_CachedSmileAreaPhotoImage;

	/**
	 * Each layer has its own dirty flag, so a layer is rebuilt only when it is missing or marked
	 * dirty.
	 */
	private volatile boolean m_CachedSmoothTemplateSmoothUpperLipTemplate1Dirty = true;

	private volatile boolean m_CachedSmoothTemplateSmoothUpperLipTemplate2Dirty = true;

	private volatile boolean m_CachedSmoothTemplateSmoothUpperLipTemplate3Dirty = true;

	private volatile boolean m_CachedSmoothTemplateSmileAreaPhotoImageDirty = true;
	private volatile boolean m_CachedSmoothTemplateDirty = true;

	/**
	 * Returns the cached shade drawn onto the given image when it is valid; otherwise rebuilds the
	 * three layers, composes them onto the image and caches the result.
	 */
	BufferedImage getSmoothUpperLipTemplate(BufferedImage shadowImageCopy) {

		if (m_CachedSmoothTemplate == null || m_CachedSmoothTemplateDirty) {
			;
		} else {
			Graphics2D gg = shadowImageCopy.createGraphics();
			setRenderingHints(gg);
			gg.drawImage(m_CachedSmoothTemplate, 0, 0, m_CachedSmoothTemplate.getWidth(), m_CachedSmoothTemplate.getHeight(), null);
			gg.dispose();
			return shadowImageCopy;
		}
		m_CachedSmoothTemplateDirty = false;

		// smile area itself
		int dx = m_padX;
		int dy = m_padY;

		Color shadowColor = new Color(50, 50, 50, 255);

		if (m_CachedSmoothTemplateSmoothUpperLipTemplate1 == null || m_CachedSmoothTemplateSmoothUpperLipTemplate1Dirty) {
			m_CachedSmoothTemplateSmoothUpperLipTemplate1 = initBufferImage(m_CachedSmoothTemplateSmoothUpperLipTemplate1, shadowImageCopy.getWidth(), shadowImageCopy.getHeight());
			// Layer 1 is the area itself in dark gray, offset by the padding and blurred twice.
			m_CachedSmoothTemplateSmoothUpperLipTemplate1 = getSmoothTemplate(m_CachedSmoothTemplateSmoothUpperLipTemplate1, dx, dy, 5.0f, 2, shadowColor);
			m_CachedSmoothTemplateSmoothUpperLipTemplate1Dirty = false;
		}


		if (T_DUMP_SHADE) {
			try {
				ImageTools.writeImage(m_CachedSmoothTemplateSmoothUpperLipTemplate1, "/projects/temp/sd/getSmoothUpperLipTemplate_temlate1.png", "png");
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
		}

		// upper lip shadow
		SmileArea sa2 = copy();
		// Layers 2 and 3 come from a copy scaled by 1.1, shifted down so they cover the lower part
		// of the area.
		sa2.scale(1.1);

		Rectangle2D r2 = sa2.getBounds2D();
		Rectangle2D r1 = getBounds2D();

		// Half the shift of the bounds origin, truncated toward zero; origins 100 and 91.2 give
		// -4.
		int ddx = (int) ((r2.getX() - r1.getX()) / 2.);
		int ddy = (int) ((r2.getY() - r1.getY()) / 2.);

		Point2D p1 = getCenterScreen();
		Point2D p2 = sa2.getCenterScreen();

		double ppdx = (p2.getX() - p1.getX());
		double ppdy = (p2.getY() - p1.getY());
		// If the two centers coincide, dl is 0, the sums below become NaN and the int casts give
		// 0.
		double dl = Math.sqrt(ppdx * ppdx + ppdy * ppdy);

		int dx2 = (int) (dx + ddx + 1. * ppdx / dl);
		// Vertical shift of 30 plus the padding, half the bounds shift and 20 units along the
		// center direction; dy 50, ddy -2 and a unit direction of 1 give 98.
		int dy2 = (int) (30 + dy + ddy + 20. * ppdy / dl);

		if (m_CachedSmoothTemplateSmoothUpperLipTemplate2 == null || m_CachedSmoothTemplateSmoothUpperLipTemplate2Dirty) {
			m_CachedSmoothTemplateSmoothUpperLipTemplate2 = initBufferImage(m_CachedSmoothTemplateSmoothUpperLipTemplate2, shadowImageCopy.getWidth(), shadowImageCopy.getHeight());
			// Drawn by the scaled copy using its own bounds, with 130 blur passes, so its edge is
			// very soft.
			m_CachedSmoothTemplateSmoothUpperLipTemplate2 = sa2.getSmoothTemplate(m_CachedSmoothTemplateSmoothUpperLipTemplate2, dx2, dy2, 5.0f, 130, shadowColor);
			m_CachedSmoothTemplateSmoothUpperLipTemplate2Dirty = false;
		}

		if (T_DUMP_SHADE) {
			try {
				ImageTools.writeImage(m_CachedSmoothTemplateSmoothUpperLipTemplate2, "/projects/temp/sd/getSmoothUpperLipTemplate_temlate2.png", "png");
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
		}

		// border upper lip shadow
		dx2 = (int) (dx + ddx + 1. * ppdx / dl);
		// Layer 3 is the same copy shifted a further 30 pixels down.
		dy2 = (int) (60 + dy + ddy + 20. * ppdy / dl);

		if (m_CachedSmoothTemplateSmoothUpperLipTemplate3 == null || m_CachedSmoothTemplateSmoothUpperLipTemplate3Dirty) {
			m_CachedSmoothTemplateSmoothUpperLipTemplate3 = initBufferImage(m_CachedSmoothTemplateSmoothUpperLipTemplate3, shadowImageCopy.getWidth(), shadowImageCopy.getHeight());
			m_CachedSmoothTemplateSmoothUpperLipTemplate3 = sa2.getSmoothTemplate(m_CachedSmoothTemplateSmoothUpperLipTemplate3, dx2, dy2, 5.0f, 130, shadowColor);
			m_CachedSmoothTemplateSmoothUpperLipTemplate3Dirty = false;
		}

		if (T_DUMP_SHADE) {
			try {
				ImageTools.writeImage(m_CachedSmoothTemplateSmoothUpperLipTemplate3, "/projects/temp/sd/getSmoothUpperLipTemplate_temlate3.png", "png");
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
		}

		Graphics2D gg = shadowImageCopy.createGraphics();
		setRenderingHints(gg);
		// Layer 1 is laid down at 0.7 alpha, then DST_OUT erases wherever layers 2 and 3 have
		// alpha, leaving mostly the upper band of the area.
		gg.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f));
		gg.drawImage(m_CachedSmoothTemplateSmoothUpperLipTemplate1, 0, 0, m_CachedSmoothTemplateSmoothUpperLipTemplate1.getWidth(), m_CachedSmoothTemplateSmoothUpperLipTemplate1.getHeight(), null);
		gg.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_OUT, 1.0f));
		gg.drawImage(m_CachedSmoothTemplateSmoothUpperLipTemplate2, 0, 0, m_CachedSmoothTemplateSmoothUpperLipTemplate2.getWidth(), m_CachedSmoothTemplateSmoothUpperLipTemplate2.getHeight(), null);
		gg.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_OUT, 1.0f));
		gg.drawImage(m_CachedSmoothTemplateSmoothUpperLipTemplate3, 0, 0, m_CachedSmoothTemplateSmoothUpperLipTemplate3.getWidth(), m_CachedSmoothTemplateSmoothUpperLipTemplate3.getHeight(), null);
		gg.dispose();

		if (T_DUMP_SHADE) {
			try {
				ImageTools.writeImage(shadowImageCopy, "/projects/temp/sd/getSmoothUpperLipTemplate_final.png", "png");
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
		}

		// The composed shade is stored as m_CachedSmoothTemplate for the next call.
		m_CachedSmoothTemplate = ImageTools.createCopy(shadowImageCopy);

		return shadowImageCopy;

	}

	/**
	 * Change saturation property of the image
	 *
	 * @param img
	 * @param whitening
	 * @param useAlpha
	 */
	public static void adjustSaturation(BufferedImage img, double whitening,
			boolean useAlpha) {
		// Works in place and needs an int-backed raster, since the data buffer is cast to
		// DataBufferInt.
		final int[] data = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();

		// A whitening of 0 returns before any threads start; negative values leave saturation
		// unchanged.
		if (whitening == 0) {
			return;
		}

		final int hS = img.getHeight();
		final int wS = img.getWidth();

		int cpus = Runtime.getRuntime().availableProcessors();
		Thread[] threads = new Thread[cpus];
		// Rows are split per CPU and the last thread takes the rest; 278 rows on 4 CPUs give 69
		// rows each, with the last thread doing rows 207 to 277. With fewer rows than CPUs the
		// step is 0 and the last thread does all rows.
		int contStep = hS / cpus;

		for (int t = 0; t < cpus; t++) {
			final int contStart = t * contStep;
			final int contStop = (t == cpus - 1) ? hS : (t + 1) * contStep;
			threads[t] = new Thread(new Runnable() {
				@Override
				public void run() {
					for (int y = contStart; y < contStop; y++) {
						for (int x = 0; x < wS; x++) {
							int palpha = (data[y * wS + x] >> 24) & 0xff;
							// Fully transparent pixels are skipped when useAlpha is set.
							if (useAlpha && palpha == 0)
								continue;

							int pred = (data[y * wS + x] >> 16) & 0xff;
							int pgreen = (data[y * wS + x] >> 8) & 0xff;
							int pblue = (data[y * wS + x] >> 0) & 0xff;

							float[] hsbvalsN = new float[3];

							Color.RGBtoHSB(pred, pgreen, pblue, hsbvalsN);

							float hue = hsbvalsN[0];
							float sat = hsbvalsN[1];
							float br = hsbvalsN[2];
							float deltaS = 1.0f, deltaB = 1.0f;
							float brNew = br;
							float satOld = sat;

							if (whitening > 0) {
								// reduce saturation
								deltaS = (float) (1.0 - whitening);
								deltaB = 1f;
								// set property
								sat *= deltaS;
								br *= deltaB;
							}
							sat = sat < 0 ? 0 : sat > 1 ? 1
									: sat;
							br = br < 0 ? 0 : br > 1 ? 1
									: br;
							int nv = Color.HSBtoRGB(
									hue, sat,
									br);
							int r = (nv & 0x00FF0000) >> 16;
							int g = (nv & 0x0000FF00) >> 8;
							int b = (nv & 0x000000FF);
							// Keeps the original alpha byte and replaces only the color bytes.
							data[y * wS + x] = data[y * wS + x] & 0xFF000000 | r << 16 | g << 8 | b;
						}
					}
				}

			});
			threads[t].start();
		}

		// Waits for every worker before returning; an interruption is logged and the next thread
		// is still joined.
		for (int t = 0; t < cpus; t++) {
			try {
				threads[t].join();
			} catch (InterruptedException ex) {
				RxLogWriter.LOG.error(ex);
			}
		}
	}

	/**
	 * Only sets the modified flag.
	 */
	@Override
	public void setModified() {
		m_Modified = true;
	}

	public int getWhiteningValue() {
		return m_WhiteningSliderValue;
	}

	/**
	 * Marks only the photo patch dirty; the whitening value does not affect the template images.
	 */
	public void setWhiteningValue(int value) {
		m_WhiteningSliderValue = value;
		m_CachedSmileAreaPhotoImageDirty = true;
	}

	/**
	 * Padded width in scene units, not multiplied by the zoom factor; a bounds width of 176 gives
	 * 276. Returns 0 only when no bounds are available.
	 */
	public int getSmileAreaPhotoImageWidth() {
		if (m_Bounds == null) {
			m_Bounds = getBounds2D();
		}
		if (m_Bounds != null) {
		int width = (int) (m_Bounds.getWidth() + 2 * m_padX);
		return width;
		}
		return 0;
	}

	/**
	 * Padded height, built the same way as the width.
	 */
	public int getSmileAreaPhotoImageHeight() {
		if (m_Bounds == null) {
			m_Bounds = getBounds2D();
		}
		if (m_Bounds != null) {
		int height = (int) (m_Bounds.getHeight() + 2 * m_padY);
		return height;
		}
		return 0;
	}

	/**
	 * Only switches draw's branch; caches are untouched, so the old patch is reused after edit
	 * mode ends if nothing else changed.
	 */
	public void setEditModeOn(boolean on) {
		m_EditModeOn = on;
	}

	/**
	 * Delegates to the superclass without touching the caches.
	 */
	@Override
	public void setVisible(boolean value) {
		super.setVisible(value);
	}
}
