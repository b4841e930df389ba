/*
 * Keeps an editable closed outline as control points stored relative to a movable location, and
 * turns them into a filled Bézier shape with an oriented measuring box around it. Each mutator
 * changes Points or the location and then calls updatePoints. That rebuilds, in this order, the
 * screen points, the cardinal spline and its screen copy, the centroid, the axis ends, the path,
 * the sampled contours, the projected box corners and finally the calibrated box width, height and
 * ratio. Later steps read fields written by earlier ones, so the order of that chain must be kept.
 * draw fills the path with a stroke width recomputed from the view scale, then adds outlines, the
 * box and size labels whose opacity fades as the box narrows. Hit tests use the screen control
 * points, the path interior or the box polygon, and an undo handler is created on first request.
 */
package renvitec.smiledesign.abstracts;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import renvitec.smiledesign.ThreadPoolService;
import renvitec.smiledesign.controllers.ControlWithPointsController;
import renvitec.smiledesign.controls.ACPUndo;
import renvitec.smiledesign.controls.SmileArea;
import renvitec.smiledesign.interfaces.IController;
import renvitec.smiledesign.interfaces.IControlsHolder;
import renvitec.tools.CardinalSpline;

import cyrerex.RomexisLookAndFeel;

import ralradex.interfaces.IUndoCommandExecuteNotification;
import ralradex.tools.RxLogWriter;
import ralradex.tools.UndoCommand;

import sellemex.math.RxVector2;
import sellemex.types.CAnnotation;

public abstract class AbstractControlWithPoints extends AbstractControl {

    public final static int DOT_STYLE_0 = 0;

    /**
     * Both dot style constants hold 0, so a comparison against either one matches the same style.
     */
    public final static int DOT_STYLE_1 = DOT_STYLE_0;

    /**
     * The default, minimum and maximum stroke widths are all 0.5; m_Stroke starts from the default
     * but updateScale replaces it in the constructor.
     */
    static final float STROKE_DEF = 0.5f;

    static final float STROKE_DEF_MIN = 0.5f;

    static final float STROKE_DEF_MAX = 0.5f;

    /**
     * drawBoxSize multiplies m_Stroke by this to get the label font size, e.g. a stroke of 2.5
     * gives a 20 point font.
     */
    static final float FONT_SCALE = 8f;

    /**
     * Porter-Duff rule used when filling the path in draw and drawFilledShape; the alpha comes
     * separately from the transparency.
     */
    private static int ALPHA_COMPOSITE = AlphaComposite.SRC_OVER;

    /**
     * While false, getScaleFactor returns val * 5 and getViewCalibratedScaleFactor returns val /
     * viewScale, so m_Scale, m_InitScale and the caliber have no effect on the stroke width.
     */
    private static boolean SCALE_LIMIT_ENABLED = false;

    /**
     * When true, calcBoxSize keeps the previous box width, height and ratio and only refreshes
     * m_bounds.
     */
    private boolean m_Locked = false;

    /**
     * Divisor for m_Scale in getScaleFactor, which only takes effect when the scale limit switch
     * is on.
     */
    private double m_InitScale = 1;

    protected static final boolean DEBUG = false;

    protected AbstractControlWithPoints(IControlsHolder controlsHolder) {
        super(controlsHolder);
        // Field initializers have already run at this point, so with the limit switch off m_Stroke
        // becomes 0.5 * 5 / 1.0 = 2.5 rather than STROKE_DEF.
        updateScale();
    }

    /**
     * Pivot for scale(), in screen coordinates; points are scaled toward or away from it.
     */
    public Point2D ControlPoint = new Point2D.Double(0.0d, 0.0d);

    /**
     * Control points in coordinates relative to _location. move, rotate and scale change these
     * objects in place, while setPoints, addPoint and removePoint swap in a new array.
     */
    public Point2D Points[] = new Point2D[0];

    /**
     * Points shifted by the location, rebuilt by updatePoints and used for picking points and
     * finding the edge to insert into; null until the first update.
     */
    public Point2D m_ScreenPoints[];

    /**
     * Spline output shifted by the location; updatePath builds the path, contours and box from it.
     */
    public Point2D m_SplinePoints[];

    /**
     * Spline in local coordinates; updatePoints passes the previous array back into
     * CardinalSpline.cardinalSpline together with Points.
     */
    public Point2D m_Spline[];

    /**
     * Screen offset that is added to every local point; it is returned directly by getLocation, so
     * callers that change it bypass updatePoints.
     */
    private Point2D.Double _location = new Point2D.Double(0, 0);

    /**
     * OffsetX and OffsetY are rotated together with the points in the three-argument rotate and
     * are otherwise only read and written through their accessors.
     */
    private double OffsetX = 0;

    private double OffsetY = 0;

    /**
     * Most recent rotation increment set by rotateAroundCenter or setAngle.
     */
    protected double m_Angle;

    /**
     * Accumulated rotation in radians; calcProjection, calcAxies and calcProjectionAxies orient
     * the box and axes by it.
     */
    protected double m_AngleTotal;

    /**
     * Sampled contour of the screen spline; calcProjection projects its points to size the box.
     */
    protected ContourData _contour;

    /**
     * Unrotated rectangle anchored at box corner 1 with the box edge lengths in pixels; the
     * stretch methods scale by its height or width.
     */
    private Rectangle2D m_bounds;

    /**
     * Closed Bézier path in screen coordinates, built lazily by draw, getShape and the hit tests
     * when still null.
     */
    protected Path2D.Double _Path;

    /**
     * Fill opacity in percent; draw divides it by 100, so 40 gives alpha 0.4.
     */
    public int m_Transparency = 100;

    public Color m_Color = Color.WHITE;

    public Color m_OutlineColor = Color.DARK_GRAY;

    protected int m_OutlineStyle = 0;

    protected float m_OutlineStroke = 1.0f;

    /**
     * Current line width, recomputed by updateScale on every setViewScale; it also sets the label
     * font size and the outline and box strokes.
     */
    public float m_Stroke = STROKE_DEF;

    /**
     * Enables fading of the size labels and outlines when the box becomes narrow.
     */
    protected boolean m_textFadeOut = true;

    /**
     * Exactly 1.0 makes drawBoxSize derive the label alpha from the box width in pixels; any other
     * value is used as the alpha directly.
     */
    protected double m_textFadeOutAlpha = 1.0;

    public boolean m_bShowBox = false;

    public boolean m_bShowBoxSize = false;

    /**
     * Factor from screen distances to box sizes; setCaliber falls back to this same default for
     * zero or negative input.
     */
    public double m_Caliber = 0.17142857142857143;

    /**
     * Scale factor that scale() multiplies and setScale and scaleSimple overwrite; it also sets
     * the gap of the extended box.
     */
    protected double m_Scale = 1.0;

    /**
     * Box width and height in caliber units, written by calcBoxSize from the pixel edge lengths.
     */
    protected double m_BoxWidth = 0;

    protected double m_BoxHeight = 0;

    /**
     * Width over height as a truncated integer percentage, or width divided by m_GoldenRatioRef in
     * golden ratio mode.
     */
    protected double m_BoxRatio = 0;

    /**
     * Switches the ratio label to width / m_GoldenRatioRef with one decimal instead of an integer
     * percentage.
     */
    private boolean m_GoldenRatioMode;

    /**
     * Divisor for the golden ratio value; it is set together with the mode in setTextGoldenRatio.
     */
    private double m_GoldenRatioRef = 1.0f;

    /**
     * Latest view scale passed to draw; it divides the stroke width and multiplies the millimetre
     * width used for fading.
     */
    private double m_ViewScale = 1.0;

    /**
     * Mean of the local control points, written by updateCenters; rotateAroundCenter pivots about
     * it.
     */
    public double m_CenterX = 0;

    public double m_CenterY = 0;

    /**
     * The centre moved to screen coordinates; the projection box, axes and ratio label are placed
     * around it.
     */
    public double m_CenterScreenX = 0;

    public double m_CenterScreenY = 0;

    /**
     * Corners of the oriented bounding box, replaced by calcProjection; edges 0-1 and 2-3 run
     * along the width direction and 1-2 and 3-0 along the height direction.
     */
    protected Point2D.Double m_BoxPoint0 = new Point2D.Double(0.0d, 0.0d);

    protected Point2D.Double m_BoxPoint1 = new Point2D.Double(0.0d, 0.0d);

    protected Point2D.Double m_BoxPoint2 = new Point2D.Double(0.0d, 0.0d);

    protected Point2D.Double m_BoxPoint3 = new Point2D.Double(0.0d, 0.0d);

    /**
     * The same box grown by 4 * m_Scale on every side, used by isHittedExtended.
     */
    protected Point2D.Double m_BoxExtPoint0 = new Point2D.Double(0.0d, 0.0d);

    protected Point2D.Double m_BoxExtPoint1 = new Point2D.Double(0.0d, 0.0d);

    protected Point2D.Double m_BoxExtPoint2 = new Point2D.Double(0.0d, 0.0d);

    protected Point2D.Double m_BoxExtPoint3 = new Point2D.Double(0.0d, 0.0d);

    /**
     * Ends of the rotated vertical axis through the screen centre, written by calcAxies and drawn
     * by drawAxies.
     */
    protected Point2D.Double m_AxisLeftPoint;

    protected Point2D.Double m_AxisRightPoint;

    /**
     * Set by most mutators and cleared only through clearModified.
     */
    protected boolean m_Modified = false;

    /**
     * Font metrics from the last drawBoxSize call.
     */
    private FontMetrics m_FontMetrics;

    /**
     * Text bounds of the width and height labels from the last drawBoxSize; getTextBox returns an
     * empty area while either is null.
     */
    private Rectangle2D m_rectW;

    private Rectangle2D m_rectH;

    /**
     * Random per-instance id that prefixes every debugPrint message and is returned by getUUID.
     */
    private UUID m_UUID = UUID.randomUUID();
    
    /**
     * Flat sampled contour from createContourOld2, rebuilt on every updatePath.
     */
    private Point2D _contourOld[];

    public void setModified() {
        m_Modified = true;
    }

    public void clearModified() {
        m_Modified = false;
    }

    public boolean isModified() {
        return m_Modified;
    }

    /**
     * x and y are screen coordinates. An index outside 0..length-1 is ignored without error.
     */
    public void movePoint(int index, double x, double y) {
        if (Points != null) {
            if (index > -1 && index < Points.length) {
                Point2D pnt = Points[index];
                // Subtracting the location converts to local coordinates, e.g. location (10,5) and
                // target (12,9) store (2,4).
                Point2D pnt2 = new Point2D.Double(x - getLocation().getX(), y - getLocation().getY());
                // Changes the existing Point2D in place, so other arrays that hold the same object
                // see the new value.
                pnt.setLocation(pnt2);
                updatePoints();
                setModified();
            }
        }
    }

    @Override
    public void move(double dx, double dy) {
        // Only the location changes and the local points stay as they are, so the whole shape
        // translates when updatePoints rebuilds the screen data.
        _location.setLocation(_location.getX() + dx, _location.getY() + dy);
        updatePoints();
        setModified();
    }

    /**
     * Shifts the local points in place but neither calls updatePoints nor marks the control
     * modified, so the caller must call updatePoints before drawing or hit testing.
     */
    public void movePoints(double dx, double dy) {
        if (Points != null) {
            if (Points.length > 0) {
                for (Point2D p : Points) {
                    p.setLocation(p.getX() + dx, p.getY() + dy);
                }
            }
        }
    }

    /**
     * Only stores the factor; points, stroke and derived data are left untouched.
     */
    public void setScale(double scale) {
        m_Scale = scale;
    }

    @Override
    public void scale(double scaleRaito) {
        // The factor accumulates, e.g. scaling by 2 and then by 1.5 leaves m_Scale at 3.
        m_Scale *= scaleRaito;
        for (int i = 0; i < Points.length; i++) {
            Point2D pvm = Points[i];
            // Each point is taken to screen space, scaled about ControlPoint and brought back,
            // e.g. location (10,0), pivot (0,0) and local x 5 give ((5+10)-0)*2+0-10 = 20.
            double X = ((pvm.getX() + getLocation().getX()) - ControlPoint.getX()) * scaleRaito + ControlPoint.getX() - getLocation().getX();
            double Y = ((pvm.getY() + getLocation().getY()) - ControlPoint.getY()) * scaleRaito + ControlPoint.getY() - getLocation().getY();
            pvm.setLocation(X, Y);
        }
        updatePoints();
        updateScale();
        setModified();
    }

    /**
     * Scales about the local origin, i.e. the location, and sets m_Scale to the ratio instead of
     * multiplying it, e.g. local (3,4) with ratio 2 becomes (6,8).
     */
    public void scaleSimple(double scaleRaito) {
        setScale(scaleRaito);
        for (int i = 0; i < Points.length; i++) {
            Point2D pvm = Points[i];
            double X = pvm.getX() * scaleRaito;
            double Y = pvm.getY() * scaleRaito;
            pvm.setLocation(X, Y);
        }
        updatePoints();
        updateScale();
        setModified();
    }

    /**
     * Returns the cached screen array itself rather than a copy, and null before the first
     * updatePoints.
     */
    public Point2D[] getControlPoints() {
        return m_ScreenPoints;
    }

    /**
     * Makes new Point2D objects offset by the current location, so the input is never changed; a
     * null input gives an empty array.
     */
    public Point2D[] calcScreenPoints(Point2D pnts[]) {
        if (pnts != null){
            double LocX = getLocation().getX();
            double LocY = getLocation().getY();
            Point2D points[] = new Point2D[pnts.length];
            for (int i = 0; i < pnts.length; i++) {
                points[i] = new Point2D.Double(pnts[i].getX() + LocX, pnts[i].getY() + LocY);
            }
            return points;
        }
        else {
            return new Point2D[0];
        }
    }

    /**
     * Returns the first point in array order that is strictly closer than maxDistance, not the
     * nearest one; -1 when none matches or before the first update.
     */
    public int getPointIndex(Point2D pnt, double maxDistance) {
        Point2D screenPoints[] = getControlPoints();
        if (screenPoints != null) {
            for (int i = 0; i < screenPoints.length; i++) {
                if (pnt.distance(screenPoints[i]) < maxDistance) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The result has one entry for each screen point strictly closer than maxDistance to pnt, and
     * is empty when none are or before the first update.
     */
    public Point2D[] getPointsIndex(Point2D pnt, double maxDistance) {
        ArrayList<Point2D> list = new ArrayList<>();
        Point2D screenPoints[] = getControlPoints();
        if (screenPoints != null) {
            for (int i = 0; i < screenPoints.length; i++) {
                if (pnt.distance(screenPoints[i]) < maxDistance) {
                    list.add(pnt);
                }
            }
        }
        Point2D[] list2 = new Point2D[list.size()];
        list.toArray(list2);
        return list2;
    }

    /**
     * Keeps the caller's array as Points without copying, so later in-place edits reach the
     * caller's objects. A null array throws a RuntimeException.
     */
    public void setPoints(Point2D pnts[]) {
        if (pnts == null) {
            throw new RuntimeException("setPoints null");
        }
        Points = pnts;
        updatePoints();
        setModified();
    }

    /**
     * These three setters replace a derived array without recomputing anything, and the next
     * updatePoints overwrites them again.
     */
    public void setScreenPoints(Point2D pnts[]) {
        m_ScreenPoints = pnts;
    }

    public void setSplinePoints(Point2D pnts[]) {
        m_SplinePoints = pnts;
    }

    public Point2D[] getSplinePoints2() {
        return m_SplinePoints;
    }

    public void setSpline(Point2D pnts[]) {
        m_Spline = pnts;
    }

    /**
     * Has no body, so the component argument is ignored.
     */
    public void setComponent(Component _component) {
    }

    @Override
    public void setLocation(Point2D point) {
        setLocation(point.getX(), point.getY());
        setModified();
    }

    public void setLocation(double x, double y) {
        _location.setLocation(x, y);
        updatePoints();
        setModified();
    }

    /**
     * Moves the shape without updatePoints or setModified; screen points, path and box keep their
     * old positions until the next update.
     */
    public void setLocationOnly(double x, double y) {
        _location.setLocation(x, y);
    }

    @Override
    public Point2D getLocation() {
        return _location;
    }

    /**
     * This overload has no body and leaves the points unchanged.
     */
    @Override
    public void rotate(double cosa, double sina) {
    }

    /**
     * Rotates every local point about the local origin, i.e. the location, by the given cosine and
     * sine, and leaves m_AngleTotal unchanged.
     */
    @Override
    public void rotate(double cosa, double sina, Point2D rotationPoint) {
        for (Point2D p : Points) {
            double ox = p.getX();
            double oy = p.getY();
            Point2D p2 = new Point2D.Double();
            p2.setLocation(ox * cosa - oy * sina, ox * sina + oy * cosa);
            p.setLocation(p2);
        }
        double x = rotationPoint.getX();
        double y = rotationPoint.getY();
        // The offset pair is rotated with the same matrix as the points.
        x = OffsetX * cosa - OffsetY * sina;
        y = OffsetX * sina + OffsetY * cosa;
        OffsetX = x;
        OffsetY = y;
        updatePoints();
        setModified();
    }

    /**
     * Rotates the given points in place about (0,0); an angle of exactly 0 returns at once without
     * touching them.
     */
    public static void rotatePoints(Point2D points[], double alpha) {
        if (alpha == 0) {
            return;
        }
        double cosa = Math.cos(alpha);
        double sina = Math.sin(alpha);
        for (Point2D p : points) {
            double ox = p.getX();
            double oy = p.getY();
            p.setLocation(ox * cosa - oy * sina, ox * sina + oy * cosa);
        }
    }

    /**
     * Rotates about the local centroid from the last updateCenters, adds the angle to m_AngleTotal
     * so the measuring box turns with the shape, and does not mark the control modified.
     */
    public void rotateAroundCenter(double alpha) {
        if (alpha == 0) {
            return;
        }
        m_AngleTotal += alpha;
        m_Angle = alpha;
        debugPrint("ACP::rotateAroundCenter() angle: " + Math.toDegrees(alpha) + " total: " + m_AngleTotal);
        double cosa = Math.cos(alpha);
        double sina = Math.sin(alpha);
        // The offset from the centroid is rotated and added back, e.g. alpha π/2 turns the offset
        // (1,0) into (0,1).
        for (Point2D p : Points) {
            double ox = p.getX() - m_CenterX;
            double oy = p.getY() - m_CenterY;
            double x2 = ox * cosa - oy * sina + m_CenterX;
            double y2 = ox * sina + oy * cosa + m_CenterY;
            p.setLocation(x2, y2);
        }
        updatePoints();
    }

    /**
     * Rotates about the location and, unlike rotateAroundCenter, leaves m_AngleTotal alone, so the
     * box keeps its orientation and is only refitted around the turned contour.
     */
    @Override
    public void rotate(double alpha) {
        if (alpha == 0) {
            return;
        }
        double cosa = Math.cos(alpha);
        double sina = Math.sin(alpha);
        for (Point2D p : Points) {
            double ox = p.getX();
            double oy = p.getY();
            Point2D p2 = new Point2D.Double();
            p2.setLocation(ox * cosa - oy * sina, ox * sina + oy * cosa);
            p.setLocation(p2);
        }
        setModified();
        updatePoints();
    }

    /**
     * Rebuilds all derived geometry from Points and must follow every change to Points or the
     * location. A null Points is only logged.
     */
    public void updatePoints() {
        if (Points == null) {
            debugPrint("Points is null, this: " + this + " \n");
            return;
        }
        // Each later step reads what the one before it wrote, so the order below must stay.
        m_ScreenPoints = calcScreenPoints(Points);
        // The spline's result is consumed as a start point followed by groups of three cubic
        // Bézier control points, as createPath and the contour samplers read it.
        m_Spline = CardinalSpline.cardinalSpline(Points, m_Spline, 0.5, true);
        m_SplinePoints = calcScreenPoints(m_Spline);
        // The centroid is taken from the control points, not from the spline curve.
        updateCenters();
        // calcAxies runs before updatePath, so it sizes the axes from the box width and height of
        // the previous update.
        calcAxies();
        // The path and box are built from the screen copy of the spline, so they already include
        // the location.
        updatePath(m_SplinePoints);
    }

    /**
     * An arithmetic mean, e.g. (0,0), (4,0) and (4,2) give (8/3, 2/3). An empty array gives NaN
     * from 0/0.
     */
    public double[] calcCenters(Point2D points[]) {
        double cx = 0;
        double cy = 0;
        for (int i = 0; i < points.length; i++) {
            cx += points[i].getX();
            cy += points[i].getY();
        }
        cx /= points.length;
        cy /= points.length;
        return new double[]{cx, cy};
    }

    public void updateCenters() {
        double c[] = calcCenters(Points);
        m_CenterX = c[0];
        m_CenterY = c[1];
        m_CenterScreenX = m_CenterX + getLocation().getX();
        m_CenterScreenY = m_CenterY + getLocation().getY();

    }

    public Point2D[] getSplinePoints() {
        return m_Spline;
    }

    public Point2D[] getScreenPoints() {
        return m_ScreenPoints;
    }

    /**
     * calcProjection reads _contour and the screen centre, and calcBoxSize reads the corners that
     * calcProjection writes, so these assignments must stay in this order. The last assignment to
     * _contour is the one calcProjection uses.
     */
    public void updatePath(Point2D[] pnts) {
        _Path = createPath(pnts);
        _contour = createContour(pnts);
        _contour = createContourOld(pnts);
        _contourOld = createContourOld2(pnts);
        // Recomputes the box corners, projection line points and extended box from the contour
        // just stored.
        calcProjection();
        calcBoxSize(true);
    }

    /**
     * Set to true once the shared Bernstein coefficient tables below are filled; the contour
     * builders check it before reading them.
     */
    static     volatile Boolean tk_initDone = false;
	/**
	 * Sampling step along each Bézier segment; (int)(1 / 0.1) + 1 gives 11 samples per segment.
	 */
	static final double tStep = 0.1;
	static final int tcount = (int) (1 / tStep) + 1;
	/**
	 * tk1 to tk4 hold the cubic Bernstein weights (1-t)³, 3(1-t)²t, 3(1-t)t² and t³ for each
	 * sample index.
	 */
	static      double tk1[] = new double[tcount];
	static      double tk2[] = new double[tcount];
	static      double tk3[] = new double[tcount];
	static      double tk4[] = new double[tcount];

    
    /**
     * Fills the four static tables once and then raises the flag; both contour builders call it
     * when the flag is still false.
     */
    private static void initContourPoints() {
		synchronized (tk_initDone) {
			// draw each segment with 11 points-----------------------------------------------------------------------------------------------------------

			int tki = 0;
			// The accumulated t reaches 0.9999999999999999 on the eleventh pass, which still
			// satisfies t <= 1, so exactly 11 entries are written, e.g. index 5 has t near 0.5 and
			// weights 0.125, 0.375, 0.375, 0.125.
			for (double t = 0; t <= 1.0f; t += tStep) {
				double k1 = (1 - t) * (1 - t) * (1 - t);
				double k2 = 3 * (1 - t) * (1 - t) * t;
				double k3 = 3 * (1 - t) * t * t;
				double k4 = t * t * t;
				tk1[tki] = k1; tk2[tki] = k2; tk3[tki] = k3; tk4[tki] = k4;
				tki++;
			}
			tk_initDone = true;
		}
    }
    
    /**
     * Samples every cubic segment of the screen spline at 11 parameter values, records min, max
     * and mean of the samples, and appends a copy of the first sample to close the loop. A null
     * input gives null.
     */
    public ContourData createContour(Point2D pnts[]) {

        if (pnts == null) {
            return null;
        }
        Point2D startPt = pnts[0];

        double minX = 9999999f;
        double maxX = 0;
        double minY = 9999999f;
        double maxY = 0;
        
        final double tStep = 0.1;
        final int tcount = (int) (1 / tStep) + 1;
        // One slot per sample plus one closing slot, e.g. 7 spline points form 2 segments and need
        // 2 * 11 + 1 = 23 slots.
        int pointsTotalCount = (((pnts.length - 1)/3) * tcount) + 1;
        final Point2D points[] = new Point2D[pointsTotalCount];
        
		// Lazily fills the shared coefficient tables before any task reads them.
		if(!tk_initDone) {
			initContourPoints();

		}
				
		// Sampling is submitted to the shared executor and the futures array comes from the same
		// pool service.
		ExecutorService executor  = ThreadPoolService.getExecutorService();
		
		Future[] myFuture = ThreadPoolService.createFutures();
		int Futurecount = myFuture.length;
		
		int size = pnts.length / 3;
		int ystep = size / Futurecount;
        if (ystep < 1) {
            ystep = 1;
        }
        if (ystep * Futurecount > size) {
            Futurecount = size / ystep;
            if (Futurecount <= 0) {
                Futurecount = 1;
            }
        }
        
        // Whatever the split above computed, a single task is used from here on, and that task
        // runs from segment 0 to size because it is also the last one.
        Futurecount = 1;
        
        // The futures array is replaced when its length does not match the task count, so every
        // slot is filled by a submit.
        if (myFuture.length != Futurecount) {
            myFuture = new Future[Futurecount];
        }
        
        // Shared write cursor into points; after all tasks finish, the next value is the index of
        // the closing slot.
        final AtomicInteger pointsIndex = new AtomicInteger(0);
        final double minValuesX[] = new double[Futurecount];
        final double minValuesY[] = new double[Futurecount];
        final double maxValuesX[] = new double[Futurecount];
        final double maxValuesY[] = new double[Futurecount];
        final double centerValuesX[] = new double[Futurecount];
        final double centerValuesY[] = new double[Futurecount];
        
        // Per-task extremes start from fixed sentinels, a large minimum and a maximum of 0, so the
        // reported bounds assume coordinates between 0 and 999999.
        for (int i = 0; i < minValuesX.length; i++) {
        	minValuesX[i] = 999999.0d;
        	minValuesY[i] = 999999.0d;
        	maxValuesX[i] = 0;
        	maxValuesY[i] = 0;
        	centerValuesX[i] = 0;
        	centerValuesY[i] = 0;
		}
        
        for (int futureT = 0; futureT < Futurecount; futureT++) {
            final int ystart = futureT * ystep;
            final int ystop = (futureT == Futurecount - 1) ? size : (futureT + 1) * ystep;
            
            final int futureTfinal = futureT;
            
            final Runnable exec = new Runnable() {
                
                @Override
                public void run() {

                	// Each task starts its chain at index ystart * 3 of the input.
                	Point2D startPt = pnts[ystart*3];
                	int j2 = 1;

                		for (int yIndex = ystart; yIndex < ystop; yIndex++) {
                			int i = yIndex * 3;
                        Point2D controlPt1 = pnts[i];
                        Point2D controlPt2 = pnts[i + 1];
                        Point2D endPt = pnts[i + 2];
                        int j = 0;
                        final double startPtX = startPt.getX();
                        final double startPtY = startPt.getY();
                        final double controlPt1X = controlPt1.getX();
                        final double controlPt1Y = controlPt1.getY();
                        final double controlPt2X = controlPt2.getX();
                        final double controlPt2Y = controlPt2.getY();
                        final double endPtX = endPt.getX();
                        final double endPtY = endPt.getY();
                        // j walks the precomputed tables in step with t, so it reaches 10 on the
                        // last of the 11 samples.
                        for (double t = 0.0f; t <= 1.0f; t += tStep) {
                            double k1 = tk1[j];
                            double k2 = tk2[j];
                            double k3 = tk3[j];
                            double k4 = tk4[j];
                            double x = k1 * startPtX + k2 * controlPt1X + k3 * controlPt2X + k4 * endPtX;
                            double y = k1 * startPtY + k2 * controlPt1Y + k3 * controlPt2Y + k4 * endPtY;
                            Point2D pnt = new Point2D.Double(x, y);
                            // getAndIncrement gives each sample its own slot even if several tasks
                            // were writing at once.
                            points[pointsIndex.getAndIncrement()] = pnt;
                            j++;
                            
                            centerValuesX[futureTfinal] += x;
                            centerValuesY[futureTfinal] += y;
                            
                            if (x < minValuesX[futureTfinal])
                            	minValuesX[futureTfinal] = x;
                            if (y < minValuesY[futureTfinal])
                            	minValuesY[futureTfinal] = y;
                            if (x > maxValuesX[futureTfinal])
                            	maxValuesX[futureTfinal] = x;
                            if (y > maxValuesY[futureTfinal])
                            	maxValuesY[futureTfinal] = y;
                            j2++;
                        }
                        // The end of this segment becomes the start of the next, which chains the
                        // segments into one curve.
                        startPt = endPt;
                	}
                		centerValuesX[futureTfinal] = centerValuesX[futureTfinal] / j2;
                		centerValuesY[futureTfinal] = centerValuesY[futureTfinal] / j2;
                }
            };
            
            myFuture[futureT] = executor.submit(exec);
		}
		
		// Waits for every submitted task, so the per-task arrays and points are complete before
		// they are merged below.
		ThreadPoolService.waitForComplete(myFuture);
        

        // The merge takes the smallest minimum and largest maximum over the tasks, and the mean of
        // the per-task centres.
        double centerX = 0;
        double centerY = 0;
		
        //find contour min, max, center
        for (int i = 0; i < minValuesX.length; i++) {
            if (minX > minValuesX[i])
            	minX = minValuesX[i];
            if (minY > minValuesY[i])
            	minY = minValuesY[i];
            if (maxX < maxValuesX[i])
            	maxX = maxValuesX[i];
            if (maxY < maxValuesY[i])
            	maxY = maxValuesY[i];
            
            centerX += centerValuesX[i];
            centerY += centerValuesY[i];
		}
        
        centerX = centerX / centerValuesX.length;
        centerY = centerY / centerValuesY.length;
        
        // The closing slot repeats the first sample as a new object, so the sampled polygon is
        // explicitly closed.
        points[pointsIndex.getAndIncrement()] = new Point2D.Double(points[0].getX(), points[0].getY());

        // Parallel RxVector2 copy of the samples; ContourData receives both forms through two
        // setter overloads.
        RxVector2[] contourRxVector = new RxVector2[points.length];
        for (int i = 0; i < points.length; i++) {
			contourRxVector[i] = new RxVector2(points[i]);
        }
        
        ContourData contour = new ContourData();
        contour.setContourPoints(points);
        contour.setContourPoints(contourRxVector);
        contour.setMinPoint(new Point2D.Double(minX, minY));
        contour.setMaxPoint(new Point2D.Double(maxX, maxY));
        contour.setCenterPoint(new Point2D.Double(centerX, centerY));
        return contour;
    }
    
    
    /**
     * Single-threaded sampler with the same output layout as createContour, reading segments as
     * triples from index 1. The input length must be 1 + 3k; otherwise the last triple reads past
     * the end and throws ArrayIndexOutOfBoundsException, and an empty array fails at index 0.
     */
    public ContourData createContourOld(Point2D pnts[]) {
    	
    	if (pnts == null) {
    		return null;
    	}
    	Point2D startPt = pnts[0];
    	
    	double minX = 9999999f;
    	double maxX = 0;
    	double minY = 9999999f;
    	double maxY = 0;
    	
    	final double tStep = 0.1;
    	final int tcount = (int) (1 / tStep) + 1;
    	// For 4 input points this gives 1 * 11 + 1 = 12 slots: 11 samples and the closing copy.
    	int pointsTotalCount = (((pnts.length - 1)/3) * tcount) + 1;
    	final Point2D points[] = new Point2D[pointsTotalCount];
    	
    	if(!tk_initDone) {
			initContourPoints();

		}

    	// Each sample gets its own slot in these arrays, so min and max over the slots equal min
    	// and max over the samples.
    	double minValuesX[] = new double[pointsTotalCount];
    	double minValuesY[] = new double[pointsTotalCount];
    	double maxValuesX[] = new double[pointsTotalCount];
    	double maxValuesY[] = new double[pointsTotalCount];
    	double centerValuesX[] = new double[pointsTotalCount];
    	double centerValuesY[] = new double[pointsTotalCount];
    	int j2 = 0;

    	for (int i = 0; i < minValuesX.length; i++) {
    		minValuesX[i] = 999999.0d;
    		minValuesY[i] = 999999.0d;
    		maxValuesX[i] = 0;
    		maxValuesY[i] = 0;
    		centerValuesX[i] = 0;
    		centerValuesY[i] = 0;
    	}
    	// i points at the first control point of each triple, so pnts[0] is only the start of the
    	// first segment and each later start is the previous end.
    	for (int i = 1; i < pnts.length; i += 3) {
    		Point2D controlPt1 = pnts[i];
    		Point2D controlPt2 = pnts[i + 1];
    		Point2D endPt = pnts[i + 2];
    		int j = 0;
    		final double startPtX = startPt.getX();
    		final double startPtY = startPt.getY();
    		final double controlPt1X = controlPt1.getX();
    		final double controlPt1Y = controlPt1.getY();
    		final double controlPt2X = controlPt2.getX();
    		final double controlPt2Y = controlPt2.getY();
    		final double endPtX = endPt.getX();
    		final double endPtY = endPt.getY();
    		for (double t = 0.0f; t <= 1.0f; t += tStep) {
    			double k1 = tk1[j];
    			double k2 = tk2[j];
    			double k3 = tk3[j];
    			double k4 = tk4[j];
    			double x = k1 * startPtX + k2 * controlPt1X + k3 * controlPt2X + k4 * endPtX;
    			double y = k1 * startPtY + k2 * controlPt1Y + k3 * controlPt2Y + k4 * endPtY;
    			Point2D pnt = new Point2D.Double(x, y);
    			points[j2] = pnt;
    			j++;
    			
    			centerValuesX[j2] += x;
    			centerValuesY[j2] += y;
    			
    			if (x < minValuesX[j2])
    				minValuesX[j2] = x;
    			if (y < minValuesY[j2])
    				minValuesY[j2] = y;
    			if (x > maxValuesX[j2])
    				maxValuesX[j2] = x;
    			if (y > maxValuesY[j2])
    				maxValuesY[j2] = y;
    			j2++;
    		}
    		startPt = endPt;
    	}
    	
    	// j2 now indexes the closing slot, which still holds 0, so the centre below is the sum of
    	// all samples divided by the array length, e.g. 11 samples are divided by 12.
    	centerValuesX[j2] = centerValuesX[j2] / j2;
    	centerValuesY[j2] = centerValuesY[j2] / j2;
    	
    	double centerX = 0;
    	double centerY = 0;
    	
    	//find contour min, max, center
    	for (int i = 0; i < minValuesX.length; i++) {
    		if (minX > minValuesX[i])
    			minX = minValuesX[i];
    		if (minY > minValuesY[i])
    			minY = minValuesY[i];
    		if (maxX < maxValuesX[i])
    			maxX = maxValuesX[i];
    		if (maxY < maxValuesY[i])
    			maxY = maxValuesY[i];
    		
    		centerX += centerValuesX[i];
    		centerY += centerValuesY[i];
    	}
    	
    	centerX = centerX / centerValuesX.length;
    	centerY = centerY / centerValuesY.length;
    	
    	// The closing slot gets a new copy of the first sample.
    	points[j2] = new Point2D.Double(points[0].getX(), points[0].getY());
    	
    	RxVector2[] contourRxVector = new RxVector2[points.length];
    	for (int i = 0; i < points.length; i++) {
    		contourRxVector[i] = new RxVector2(points[i]);
    	}
    	
    	ContourData contour = new ContourData();
    	contour.setContourPoints(points);
    	contour.setContourPoints(contourRxVector);
    	contour.setMinPoint(new Point2D.Double(minX, minY));
    	contour.setMaxPoint(new Point2D.Double(maxX, maxY));
    	contour.setCenterPoint(new Point2D.Double(centerX, centerY));
    	return contour;
    }
    
    
    /**
     * Same sampling as createContourOld with local coefficient tables, collecting plain points
     * into a list. The closing entry is the first sample object itself rather than a copy, and a
     * null input gives an empty array.
     */
    public Point2D[] createContourOld2(Point2D pnts[]) {
        if (pnts == null) {
            return new Point2D[0];
        }
        Point2D startPt = pnts[0];
        ArrayList<Point2D> points = new ArrayList<>();
        final double tStep = 0.1;
		final int tcount = (int) (1 / tStep) + 1;
        // Local tables of the four Bernstein weights, 11 entries each, filled by the same t loop
        // as initContourPoints.
        double tk1[] = new double[tcount];
        double tk2[] = new double[tcount];
        double tk3[] = new double[tcount];
        double tk4[] = new double[tcount];
        int tki = 0;
        for (double t = 0; t <= 1; t += tStep) {
            double k1 = (1 - t) * (1 - t) * (1 - t);
            double k2 = 3 * (1 - t) * (1 - t) * t;
            double k3 = 3 * (1 - t) * t * t;
            double k4 = t * t * t;
            tk1[tki] = k1;
            tk2[tki] = k2;
            tk3[tki] = k3;
            tk4[tki] = k4;
            tki++;
        }
        for (int i = 1; i < pnts.length; i += 3) {
            Point2D controlPt1 = pnts[i];
            Point2D controlPt2 = pnts[i + 1];
            Point2D endPt = pnts[i + 2];
            int j = 0;
            final double startPtX = startPt.getX();
            final double startPtY = startPt.getY();
            final double controlPt1X = controlPt1.getX();
            final double controlPt1Y = controlPt1.getY();
            final double controlPt2X = controlPt2.getX();
            final double controlPt2Y = controlPt2.getY();
            final double endPtX = endPt.getX();
            final double endPtY = endPt.getY();
            for (double t = 0.0f; t <= 1.0f; t += tStep) {
                double k1 = tk1[j];
                double k2 = tk2[j];
                double k3 = tk3[j];
                double k4 = tk4[j];
                double x = k1 * startPtX + k2 * controlPt1X + k3 * controlPt2X + k4 * endPtX;
                double y = k1 * startPtY + k2 * controlPt1Y + k3 * controlPt2Y + k4 * endPtY;
                Point2D pnt = new Point2D.Double(x, y);
                points.add(pnt);
                j++;

            }
            startPt = endPt;
        }
        // Adds the first sample again by reference, so changing one of the two entries changes the
        // other.
        points.add(points.get(0));
        
        return points.toArray(new Point2D[points.size()]);
    }

    /**
     * Writes one "x   y" line per point with two decimals. String.format follows the default
     * locale, so the decimal separator can be a comma. An IOException is logged and not rethrown.
     */
    public void writeContour(Point2D pnts[], String filename) {
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(filename));
            for (Point2D p : pnts) {
                writer.write(String.format("%.2f   %.2f\n", p.getX(), p.getY()));
            }
            writer.close();
        } catch (IOException e) {
            RxLogWriter.LOG.catching(e);
        }
    }

    public ContourData getContour() {
        return _contour;
    }

    public Point2D[] getContourOld2() {
        return _contourOld;
    }
    
    /**
     * Builds a closed path from a start point followed by cubic triples, e.g. 7 points give one
     * moveTo and two curveTo calls. A null input returns null, and the same 1 + 3k length rule
     * applies.
     */
    public Path2D.Double createPath(Point2D[] pnts) {
        Path2D.Double path = null;
        if (pnts != null) {
            path = new Path2D.Double();
            path.moveTo(pnts[0].getX(), pnts[0].getY());
            for (int i = 1; i < pnts.length; i += 3) {
                path.curveTo(pnts[i].getX(), pnts[i].getY(), pnts[i + 1].getX(), pnts[i + 1].getY(), pnts[i + 2].getX(), pnts[i + 2].getY());
            }
            path.closePath();
        }
        return path;
    }

    /**
     * Quadratic Bézier value (1-p)²·start + 2(1-p)p·control + p²·end, e.g. p = 0.5 gives (start +
     * 2·control + end) / 4.
     */
    public static Point2D getQuadraticBezierXY(double percent, Point2D startPt, Point2D controlPt, Point2D endPt) {
        double x = Math.pow(1 - percent, 2) * startPt.getX() + 2 * (1 - percent) * percent * controlPt.getX() + Math.pow(percent, 2) * endPt.getX();
        double y = Math.pow(1 - percent, 2) * startPt.getY() + 2 * (1 - percent) * percent * controlPt.getY() + Math.pow(percent, 2) * endPt.getY();
        return new Point2D.Double(x, y);
    }

    /**
     * Draws straight onto the graphics rather than building a path: each segment becomes 100 short
     * lines between 101 quadratic samples.
     */
    public void createPath2(Graphics2D g2d, Point2D pnts[]) {
        if (pnts != null) {
            Point2D startPt = pnts[0];
            Point2D controlPt;
            Point2D endPt;
            Point2D pnt;
            Point2D pntPrev;
            for (int i = 1; i < pnts.length; i += 3) {
                controlPt = pnts[i];
                endPt = pnts[i + 1];
                pntPrev = null;
                if (pntPrev != null) {
                    g2d.draw(new Line2D.Double(pntPrev.getX(), pntPrev.getY(), startPt.getX(), startPt.getY()));
                }
                // t runs over 0 to 100 inclusive and is divided by 100, giving 101 samples per
                // segment.
                for (double t = 0.0d; t <= 100d; t += 1.0d) {
                    pnt = getQuadraticBezierXY(t / 100d, startPt, controlPt, endPt);
                    if (pntPrev != null) {
                        g2d.draw(new Line2D.Double(pntPrev.getX(), pntPrev.getY(), pnt.getX(), pnt.getY()));
                    }
                    pntPrev = pnt;
                }
                startPt = endPt;
            }
            // Closes the outline with one more quadratic from the last end point back to pnts[0],
            // using pnts[1] as its control point.
            controlPt = pnts[1];
            endPt = pnts[0];
            pntPrev = startPt;
            for (double t = 0.0d; t <= 100d; t += 1.0d) {
                pnt = SmileArea.getQuadraticBezierXY(t / 100.0d, startPt, controlPt, endPt);
                if (pntPrev != null) {
                    g2d.draw(new Line2D.Double(pntPrev.getX(), pntPrev.getY(), pnt.getX(), pnt.getY()));
                }
                pntPrev = pnt;
            }
        }
    }

    /**
     * Returns 101 quadratic samples per segment with shared end points repeated, e.g. 4 input
     * points give 101 samples, or 202 when bConnect adds the closing curve. A null input gives an
     * empty array.
     */
    public static Point2D[] calcsBezierPOints(Point2D pnts[], boolean bConnect) {
        ArrayList<Point2D> points = new ArrayList<Point2D>();
        if (pnts != null) {
            Point2D startPt = pnts[0];
            Point2D controlPt;
            Point2D endPt;
            Point2D pnt;
            for (int i = 1; i < pnts.length; i += 3) {
                controlPt = pnts[i];
                endPt = pnts[i + 1];
                for (double t = 0.0d; t <= 100d; t += 1.0d) {
                    pnt = getQuadraticBezierXY(t / 100d, startPt, controlPt, endPt);
                    points.add(pnt);
                }
                startPt = endPt;
            }
            // The closing curve runs from the last end point back to pnts[0] with pnts[1] as
            // control.
            if (bConnect) {
                controlPt = pnts[1];
                endPt = pnts[0];
                for (double t = 0.0d; t <= 100d; t += 1.0d) {
                    pnt = SmileArea.getQuadraticBezierXY(t / 100.0d, startPt, controlPt, endPt);
                    points.add(pnt);
                }
            }
        }
        Point2D[] retPoints = new Point2D[points.size()];
        retPoints = points.toArray(retPoints);
        return retPoints;

    }

    /**
     * Indices 0 to 13 map to fixed colours, with blue, magenta and orange used twice; any other
     * index gives white.
     */
    public Color getDebugColor(int i) {
        Color c = Color.white;
        for (int k = i; k > 13; k /= 13);
        switch (i) {
            case 0:
                c = Color.BLUE;
                break;
            case 1:
                c = Color.CYAN;
                break;
            case 2:
                c = Color.DARK_GRAY;
                break;
            case 3:
                c = Color.GRAY;
                break;
            case 4:
                c = Color.GREEN;
                break;
            case 5:
                c = Color.LIGHT_GRAY;
                break;
            case 6:
                c = Color.MAGENTA;
                break;
            case 7:
                c = Color.ORANGE;
                break;
            case 8:
                c = Color.PINK;
                break;
            case 9:
                c = Color.RED;
                break;
            case 10:
                c = Color.BLUE;
                break;
            case 11:
                c = Color.YELLOW;
                break;
            case 12:
                c = Color.MAGENTA;
                break;
            case 13:
                c = Color.ORANGE;
                break;

            default:
                break;
            }
        return c;
    }
    
    /**
     * Draws the filled shape, its outline, the box and the size labels. The stroke width is
     * recomputed from the view scale on every call.
     */
    @Override
    public void draw(Graphics2D g2d, Rectangle rect, double imageViewScale) {
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // This has to come before any stroke is created, because updateScale rewrites m_Stroke
        // from the view scale.
        setViewScale(imageViewScale);
        // A path that was never built is created on first draw, which also sets the box and
        // projection points the labels need.
        if (_Path == null) {
            updatePoints();
        }
        float stroke = m_Stroke;
        if (isVisible() && _Path != null) {
            Composite oldComposite = g2d.getComposite();
            float alpha = m_Transparency / 100.0f;
            Composite ac = AlphaComposite.getInstance(ALPHA_COMPOSITE, alpha);
            g2d.setComposite(ac);

            g2d.setStroke(new BasicStroke(stroke));
            g2d.setColor(m_Color);
            g2d.fill(_Path);

            // drawOutlines changes the composite itself, which is why the saved composite is
            // restored after it.
            drawOutlines(g2d, rect);

            g2d.setComposite(oldComposite);
            // The caller's stroke is not restored; the graphics is left with a new stroke of width
            // m_Stroke.
            g2d.setStroke(new BasicStroke(stroke));

        }
        // The box is drawn even when the shape is hidden, while the size labels below also require
        // visibility.
        if (m_bShowBox) {
            drawBox(g2d, rect);
        }

        if (m_bShowBoxSize) {
            if (isVisible()) {
                drawBoxSize(g2d, rect);
            }
        }

    }

    /**
     * Unlike draw, transparency here is already an alpha in 0..1 and no outline is drawn.
     * Composite and stroke are both restored, while the colour stays at m_Color.
     */
    public void drawFilledShape(Graphics2D g2d, float transparency, Rectangle rect) {
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        if (_Path == null) {
            updatePoints();
        }
        float stroke = m_Stroke;
        if (isVisible() && _Path != null) {
            Composite oldComposite = g2d.getComposite();
            Stroke oldStroke = g2d.getStroke();
            float alpha = transparency;
            Composite ac = AlphaComposite.getInstance(ALPHA_COMPOSITE, alpha);
            g2d.setComposite(ac);
            g2d.setStroke(new BasicStroke(stroke));
            g2d.setColor(m_Color);
            g2d.fill(_Path);
            g2d.setComposite(oldComposite);
            g2d.setStroke(oldStroke);
        }
    }

    /**
     * Outlines are drawn at 0.6 of m_Stroke, e.g. 1.5 for a stroke of 2.5, and the composite is
     * left changed for the caller to restore.
     */
    public void drawOutlines(Graphics2D g2d, Rectangle rect) {
        if (_Path == null) {
            updatePoints();
        }
        float stroke = (float) (m_Stroke * 0.6d);
        // Emphasised outline: the outline colour at alpha 0.8 whenever an outline style is set,
        // the control is selected or the size labels are shown.
        if (m_OutlineStyle > 0 || isSelected() || m_bShowBoxSize) {
            float alpha = 0.8f;
            // A fade alpha below the branch default takes over, so outlines fade with the labels
            // but never become stronger than 0.8 here or 0.5 below.
            if (m_textFadeOut && m_textFadeOutAlpha < 0.8) {
                alpha = (float) m_textFadeOutAlpha;
            }
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
            g2d.setColor(m_OutlineColor);
            g2d.setStroke(new BasicStroke(stroke));
        } else {
            // Otherwise the outline uses the fill colour at alpha 0.5, which only shows the edge
            // faintly.
            float alpha = 0.5f;
            if (m_textFadeOut && m_textFadeOutAlpha < 0.5f) {
                alpha = (float) m_textFadeOutAlpha;
            }
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
            g2d.setStroke(new BasicStroke(stroke));
            g2d.setColor(m_Color);
        }
        // Draws the outline of the same cached screen path that draw fills.
        g2d.draw(_Path);
    }

    /**
     * Returns false only when fading is enabled and the box width in millimetres is under 3; in
     * every other case it returns true.
     */
    public boolean isFadeOutNeeded() {
        if (m_textFadeOut) {
            double toothWidth = m_BoxPoint0.distance(m_BoxPoint1);
            // Pixel width of box edge 0-1 times caliber times view scale, e.g. 40 px * 0.05 * 1.0
            // = 2 mm.
            double toothWidthMM = (toothWidth * m_Caliber) * m_ViewScale;
            if (toothWidthMM < 3) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps the millimetre box width to a label alpha between 0 and 0.8, or returns 0.8 when fading
     * is off.
     */
    public double getFadeOutAlpha() {
        double alpha = 0.8;
        if (!m_textFadeOut) {
            return alpha;
        }
        double toothWidth = m_BoxPoint0.distance(m_BoxPoint1);
        double toothWidthMM = (toothWidth * m_Caliber) * m_ViewScale;
        // Two linear ramps: 2.4 mm gives 2.4/12 - 0.1 = 0.1, 4.5 mm gives 4.5/9 - 0.1 = 0.4, and 6
        // mm or more keeps 0.8. The value drops from 0.15 to about 0.23 as the width crosses 3 mm.
        if (toothWidthMM < 3) {
            alpha = toothWidthMM / 12.0 - 0.1;
        } else if (toothWidthMM < 6) {
            alpha = toothWidthMM / 9.0 - 0.1;
        }
        // Clamps the result to 0..0.8, e.g. widths under 1.2 mm give a negative ramp value and
        // become 0.
        if (alpha > 0.8) {
            alpha = 0.8f;
        }
        if (alpha < 0) {
            alpha = 0;
        }
        return alpha;
    }

    /**
     * Draws the width and height labels with one decimal and the ratio label, then remembers the
     * label bounds for getTextBox. It needs the projection points from calcProjection, and it
     * restores the composite but leaves font, colour and stroke changed.
     */
    public void drawBoxSize(Graphics2D g2d, Rectangle rect) {
        if (!m_bShowBoxSize) {
            return;
        }
        if (!isVisible()) {
            return;
        }
        Composite c = g2d.getComposite();
        double w = m_BoxWidth;
        double h = m_BoxHeight;
        double r = m_BoxRatio;
        String strW = String.format("%.1f", w);
        String strH = String.format("%.1f", h);
        // The percentage is truncated toward zero, e.g. a ratio of 87.9 prints as 87%.
        String strRatio = String.format("%d", (int) r) + "%";
        if (m_GoldenRatioMode) {
            strRatio = String.format("%.1f", r);
        }
        // The font grows with the line width, which itself shrinks as the view scale grows.
        float stroke = FONT_SCALE * m_Stroke;
        Font font = RomexisLookAndFeel.getFont().deriveFont(stroke);
        FontMetrics fm = g2d.getFontMetrics(font);
        g2d.setFont(font);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The bounds are stored even when the labels end up fully faded, so getTextBox still has a
        // size to work with.
        m_rectW = fm.getStringBounds(strW, g2d);
        m_rectH = fm.getStringBounds(strH, g2d);
        Rectangle2D rectR = fm.getStringBounds(strRatio, g2d);
        float alpha = 0.8f;
        if (m_textFadeOut) {
            // The automatic fade applies only while the fade alpha is exactly 1.0, comparing the
            // box width in pixels with the measured text widths.
            if (m_textFadeOutAlpha == 1.0f) {
                double toothWidth = m_BoxPoint0.distance(m_BoxPoint1);
                // A box narrower than the width label hides all three labels.
                if (toothWidth < m_rectW.getWidth()) {
                    alpha = 0.000f;
                } else if (toothWidth < rectR.getWidth() * 1.5f) {
                    // Ramp up to 0.4 below 1.5 times the ratio label width, e.g. box 24 px and
                    // label 20 px give 0.4 * 24 / 30 = 0.32.
                    alpha = (float) (0.4f * toothWidth / (rectR.getWidth() * 1.5f));
                    if (alpha > 0.8f) {
                        alpha = 0.8f;
                    }
                    if (alpha < 0.f) {
                        alpha = 0.f;
                    }
                }
            } else {
                // Any fade alpha other than 1.0 is used as given.
                alpha = (float) m_textFadeOutAlpha;
            }

        }
        // Zero alpha skips drawing entirely but still records the metrics below.
        if (alpha > 0) {
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
            g2d.setStroke(new BasicStroke(stroke));
            g2d.setColor(Color.black);
            // The width label is centred on the top end of the height axis, 4 px above it. The
            // height label ends at the lower width-axis point, and the ratio sits centred just
            // below the screen centre.
            g2d.drawString(strW, (float) (m_ProjectionLineHTop.getX() - m_rectW.getWidth() / 2.0), (float) (m_ProjectionLineHTop.getY() - 4));
            g2d.drawString(strH, (float) (m_ProjectionLineWBottom.getX() - m_rectH.getWidth()), (float) (m_ProjectionLineWBottom.getY() - m_rectH.getHeight() / 2.0));
            g2d.drawString(strRatio, (float) (m_CenterScreenX - rectR.getWidth() / 2.0), (float) (m_CenterScreenY + rectR.getHeight()));
        }
        // Kept for later reads; it reflects the font of the most recent call.
        m_FontMetrics = fm;
        g2d.setComposite(c);
    }

    /**
     * Rough screen rectangle covering the width and height labels, with corners truncated to int;
     * it is empty until drawBoxSize has run once.
     */
    public Area getTextBox() {
        Area a = new Area();
        if (m_rectH == null || m_rectW == null) {
            return a;
        }
        // Spans from the top projection point, shifted back by the label sizes, to the lower
        // width-axis point, pushed out by the height label size.
        double x0 = m_ProjectionLineHTop.getX() - m_rectW.getWidth();
        double y0 = m_ProjectionLineHTop.getY() - m_rectH.getHeight();
        double x1 = m_ProjectionLineWBottom.getX() + m_rectH.getWidth();
        double y1 = m_ProjectionLineWBottom.getY() + m_rectH.getHeight();
        Rectangle r1 = new Rectangle((int) x0, (int) y0, (int) (x1 - x0), (int) (y1 - y0));
        a.add(new Area(r1));
        return a;
    }

    /**
     * Draws the four box edges in order 0-1-2-3-0 and restores only the composite, leaving stroke
     * and colour changed.
     */
    public void drawBox(Graphics2D g2d, Rectangle rect) {
        if (!m_bShowBox) {
            return;
        }
        Composite c = g2d.getComposite();
        // A selected control gets a blue box at 0.8 of the stroke width and alpha 0.8; otherwise
        // the box is black at 0.4 of the stroke width and alpha 0.6.
        if (isSelected()) {
            float stroke = m_Stroke * 0.8f;
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) 0.8));
            g2d.setStroke(new BasicStroke(stroke));
            g2d.setColor(Color.BLUE);
        } else {
            float stroke = m_Stroke * 0.4f;
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) 0.6));
            g2d.setStroke(new BasicStroke(stroke));
            g2d.setColor(Color.black);
        }

        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.draw(new Line2D.Double(m_BoxPoint0, m_BoxPoint1));
        g2d.draw(new Line2D.Double(m_BoxPoint1, m_BoxPoint2));
        g2d.draw(new Line2D.Double(m_BoxPoint2, m_BoxPoint3));
        g2d.draw(new Line2D.Double(m_BoxPoint3, m_BoxPoint0));
        g2d.setComposite(c);

    }
    RxVector2 maxH = new RxVector2(0, 0);
    RxVector2 maxW = new RxVector2(0, 0);
    RxVector2 minH = new RxVector2(0, 0);
    RxVector2 minW = new RxVector2(0, 0);
    float maxH2 = 0;
    float maxW2 = 0;
    /**
     * Ends of the height and width measuring lines on the box edges; they stay null until the
     * first calcProjection and are where the size labels are placed.
     */
    protected Point2D m_ProjectionLineWTop = null;
    protected Point2D m_ProjectionLineWBottom = null;
    protected Point2D m_ProjectionLineHTop = null;
    protected Point2D m_ProjectionLineHBottom = null;

    /**
     * Fits a box oriented by m_AngleTotal around the contour. The extreme projections of the
     * contour points along the rotated height and width directions give four distances from the
     * screen centre, and those distances place the box corners, label anchors and extended box. It
     * requires _contour and the screen centre to be current.
     */
    public void calcProjection() {
        double N1 = 500;
        double N2 = 500;
        // The height direction is (sin a, -cos a), which points up the screen at a = 0. The width
        // direction uses a - π/2, which points left at a = 0.
        double sina = Math.sin(m_AngleTotal);
        double cosa = Math.cos(m_AngleTotal);
        //---------
        double sina2 = Math.sin((m_AngleTotal - Math.PI / 2.0));
        // Offsetting the angle by -π/2 makes the width direction perpendicular to the height
        // direction.
        double cosa2 = Math.cos((m_AngleTotal - Math.PI / 2.0));
        //---------

        Point2D points[] = _contour.getContourPoints();
        // Projections are taken relative to the screen centre, and the 500-unit reach of pv1 and
        // pv2 only fixes the direction of V.
        double x0 = m_CenterScreenX;
        double y0 = m_CenterScreenY;
        vList.clear();
        // pv1 lies 500 units along the height direction and pv2 the same distance on the other
        // side, so V = pv1 - pv2 points along the height axis.
        RxVector2 pv1 = new RxVector2(x0 + N1 * sina, y0 - N1 * cosa);
        RxVector2 pv2 = new RxVector2(x0 - N2 * sina, y0 + N2 * cosa);
        //---------
        RxVector2 V = pv1.sub(pv2);
        RxVector2 V0 = new RxVector2(0, 0);
        RxVector2 p0 = new RxVector2(m_CenterScreenX, m_CenterScreenY);
        // prj_H holds the projected offsets with the smallest and largest signed value along the
        // height direction.
        RxVector2[] prj_H = calcProjectionAxies(V, V0, points, p0, false);
        RxVector2 HTOP = new RxVector2(m_CenterScreenX, m_CenterScreenY);
        RxVector2 HTOP1 = HTOP.add(prj_H[0]);
        RxVector2 HTOP2 = HTOP.add(prj_H[1]);
        m_ProjectionLineHTop = new Point2D.Double(HTOP1.x, HTOP1.y);
        m_ProjectionLineHBottom = new Point2D.Double(HTOP2.x, HTOP2.y);
        //---------

        pv1 = new RxVector2(x0 + N1 * sina2, y0 - N1 * cosa2);
        pv2 = new RxVector2(x0 - N2 * sina2, y0 + N2 * cosa2);
        //---------
        V = pv1.sub(pv2);
        // The width pass passes true for leftness, which flips the sign test relative to the
        // height pass.
        RxVector2[] prj_W = calcProjectionAxies(V, V0, points, p0, true);
        m_ProjectionLineWTop = new Point2D.Double(pv1.x, pv1.y);
        m_ProjectionLineWBottom = new Point2D.Double(pv2.x, pv2.y);
        // N11 and N12 are the distances from the centre to the extreme contour projections along
        // the height axis, and N21 and N22 along the width axis. Only their lengths are used, not
        // their signs.
        float N11 = prj_H[0].length();
        float N12 = prj_H[1].length();
        float N21 = prj_W[0].length();
        float N22 = prj_W[1].length();
        //---------

        pv1 = new RxVector2(m_CenterScreenX + N11 * sina, m_CenterScreenY - N11 * cosa);
        // pv1 is N11 up the height axis and pv2 is N12 down it.
        pv2 = new RxVector2(m_CenterScreenX - N12 * sina, m_CenterScreenY + N12 * cosa);
        //---------
        RxVector2 pv3 = new RxVector2(m_CenterScreenX + N22 * sina2, m_CenterScreenY - N22 * cosa2);
        RxVector2 pv4 = new RxVector2(m_CenterScreenX - N21 * sina2, m_CenterScreenY + N21 * cosa2);

        // These replace the 500-unit placeholders set above with the points where the axes meet
        // the box edges, e.g. at angle 0 the height-top point is (cx, cy - N11).
        m_ProjectionLineHTop = new Point2D.Double(pv1.x, pv1.y);
        m_ProjectionLineHBottom = new Point2D.Double(pv2.x, pv2.y);
        m_ProjectionLineWTop = new Point2D.Double(pv3.x, pv3.y);
        m_ProjectionLineWBottom = new Point2D.Double(pv4.x, pv4.y);
        //---------
        m_BoxPoint0 = new Point2D.Double(pv1.x - N21 * sina2, pv1.y + N21 * cosa2);
        m_BoxPoint1 = new Point2D.Double(pv1.x + N22 * sina2, pv1.y - N22 * cosa2);
        m_BoxPoint2 = new Point2D.Double(pv2.x + N22 * sina2, pv2.y - N22 * cosa2);
        m_BoxPoint3 = new Point2D.Double(pv2.x - N21 * sina2, pv2.y + N21 * cosa2);
        // -------------------------- CALC SHADOW BOX POINTS------------------------
        float gap = (float) (m_Scale * 4.0f);
        // The extended box pushes every side out by 4 * m_Scale, e.g. 6 px at scale 1.5.
        float D = (float) (m_Scale * 4.0f);
        pv1 = new RxVector2(m_CenterScreenX + (N11 + D) * sina, m_CenterScreenY - (N11 + D) * cosa);
        pv2 = new RxVector2(m_CenterScreenX - (N12 + D) * sina, m_CenterScreenY + (N12 + D) * cosa);

        m_BoxExtPoint0 = new Point2D.Double(pv1.x - (N21 + gap) * sina2, pv1.y + (N21 + gap) * cosa2);
        m_BoxExtPoint1 = new Point2D.Double(pv1.x + (N22 + gap) * sina2, pv1.y - (N22 + gap) * cosa2);
        m_BoxExtPoint2 = new Point2D.Double(pv2.x + (N22 + gap) * sina2, pv2.y - (N22 + gap) * cosa2);
        m_BoxExtPoint3 = new Point2D.Double(pv2.x - (N21 + gap) * sina2, pv2.y + (N21 + gap) * cosa2);
    }

    /**
     * Returns the current corner objects, not copies. At m_AngleTotal 0 they are top-right,
     * top-left, bottom-left and bottom-right in y-down screen space, so width is N21 + N22 and
     * height is N11 + N12.
     */
    public Point2D[] getBoxPoints() {
        return new Point2D[]{m_BoxPoint0, m_BoxPoint1, m_BoxPoint2, m_BoxPoint3};
    }

    /**
     * Point overload that forwards to the coordinate version.
     */
    public double[] calcLineIntersection(Point a1, Point a2, Point b1, Point b2) {
        return calcLineIntersection(a1.getX(), a1.getY(), a2.getX(), a2.getY(), b1.getX(), b1.getY(), b2.getX(), b2.getY());
    }

    /**
     * Intersects two infinite lines in slope-intercept form, e.g. through (0,0)-(1,1) and
     * (0,2)-(2,0): a0 = 1, b0 = 0, a1 = -1, b1 = 2, x = 2 / 2 = 1, y = 1. Equal slopes divide by
     * zero and give infinite or NaN coordinates.
     */
    public static double[] calcLineIntersection(double x0, double y0, double x1, double y1, double x2, double y2, double x3, double y3) {
        double intersection[] = new double[2];
        double a0 = 0, a1 = 0;
        // A segment with equal x values is given slope 0 instead of an undefined slope.
        if (x0 - x1 != 0) {
            a0 = (y0 - y1) / (x0 - x1);
        } else {
            a0 = 0;
        }
        if (x2 - x3 != 0) {
            a1 = (y2 - y3) / (x2 - x3);
        } else {
            a1 = 0;
        }
        double b0 = y0 - a0 * x0;
        double b1 = y2 - a1 * x2;
        double x = -(b0 - b1) / (a0 - a1);
        double y = a0 * x + b0;
        intersection[0] = x;
        intersection[1] = y;
        return intersection;
    }

    /**
     * Parametric segment test in floats: writes the crossing into res and returns true only when
     * both parameters lie in 0..1. For (0,0)-(2,2) against (0,2)-(2,0), s = t = 0.5 and res =
     * (1,1).
     */
    public boolean get_line_intersection2(
            float p0_x, float p0_y, float p1_x, float p1_y,
            float p2_x, float p2_y, float p3_x, float p3_y, double res[]) {
        float s1_x, s1_y, s2_x, s2_y;
        s1_x = p1_x - p0_x;
        s1_y = p1_y - p0_y;
        s2_x = p3_x - p2_x;
        s2_y = p3_y - p2_y;

        float s, t, d0, d1;
        d0 = -s2_x * s1_y + s1_x * s2_y;
        // A determinant this close to zero means the segments are parallel or degenerate, and the
        // method returns false without touching res.
        if (d0 > -0.00001f && d0 < 0.00001f) {
            return false;
        }
        d1 = -s2_x * s1_y + s1_x * s2_y;
        if (d1 > -0.00001f && d1 < 0.00001f) {
            return false;
        }
        s = (-s1_y * (p0_x - p2_x) + s1_x * (p0_y - p2_y)) / d0;
        t = (s2_x * (p0_y - p2_y) - s2_y * (p0_x - p2_x)) / d1;

        if (s >= 0 && s <= 1 && t >= 0 && t <= 1) {
            res[0] = (double) (p0_x + (t * s1_x));
            res[1] = (double) (p0_y + (t * s1_y));
            return true;
        }
        return false;
    }

    /**
     * Double version of the same test, except that res is written before the range check, so after
     * a false result it still holds the crossing of the infinite lines unless the lines were
     * parallel.
     */
    public static boolean get_line_intersection2(
            double p0_x, double p0_y, double p1_x, double p1_y,
            double p2_x, double p2_y, double p3_x, double p3_y, double res[]) {
        double s1_x, s1_y, s2_x, s2_y;
        s1_x = p1_x - p0_x;
        s1_y = p1_y - p0_y;
        s2_x = p3_x - p2_x;
        s2_y = p3_y - p2_y;

        double s, t, d0, d1;
        d0 = (-s2_x * s1_y + s1_x * s2_y);
        // Parallel lines do not intersect at any point.
        if (d0 > -0.00001f && d0 < 0.00001f) {
            return false;
        }
        d1 = (-s2_x * s1_y + s1_x * s2_y);
        if (d1 > -0.00001f && d1 < 0.00001f) {
            return false;
        }
        s = (-s1_y * (p0_x - p2_x) + s1_x * (p0_y - p2_y)) / d0;
        t = (s2_x * (p0_y - p2_y) - s2_y * (p0_x - p2_x)) / d1;
        res[0] = (p0_x + t * s1_x);
        res[1] = (p0_y + t * s1_y);
        if (s >= 0 && s <= 1 && t >= 0 && t <= 1) {
            return true;
        }
        return false;
        }

    /**
     * Each edge test measures the distance from p to one box edge segment and requires it to be
     * strictly below DIST: top is 0-1, bottom 2-3, right 3-0 and left 1-2, matching the corner
     * order at angle 0.
     */
    public boolean isHitBoxEdgeTop(Point2D p, double DIST) {
        double d = distToSegment(new RxVector2(p.getX(), p.getY()), new RxVector2(m_BoxPoint0.getX(), m_BoxPoint0.getY()), new RxVector2(m_BoxPoint1.getX(), m_BoxPoint1.getY()));
        return (d < DIST);
    }

    public boolean isHitBoxEdgeBottom(Point2D p, double DIST) {
        double d = distToSegment(new RxVector2(p.getX(), p.getY()), new RxVector2(m_BoxPoint2.getX(), m_BoxPoint2.getY()), new RxVector2(m_BoxPoint3.getX(), m_BoxPoint3.getY()));
        return (d < DIST);
    }

    public boolean isHitBoxEdgeRight(Point2D p, double DIST) {
        double d = distToSegment(new RxVector2(p.getX(), p.getY()), new RxVector2(m_BoxPoint3.getX(), m_BoxPoint3.getY()), new RxVector2(m_BoxPoint0.getX(), m_BoxPoint0.getY()));
        return (d < DIST);
    }

    public boolean isHitBoxEdgeLeft(Point2D p, double DIST) {
        double d = distToSegment(new RxVector2(p.getX(), p.getY()), new RxVector2(m_BoxPoint1.getX(), m_BoxPoint1.getY()), new RxVector2(m_BoxPoint2.getX(), m_BoxPoint2.getY()));
        return (d < DIST);
    }

// -----------------------------------
    public double sqr(double x) {
        // sqr and dist2 give squared values so comparisons need no square root.
        return x * x;
    }

    public double dist2(RxVector2 v, RxVector2 w) {
        return sqr(v.x - w.x) + sqr(v.y - w.y);
    }

    //Return minimum distance between line segment vw and point p
    public double distToSegmentSquared(RxVector2 p, RxVector2 v, RxVector2 w) {
        // When v and w coincide the segment is a point and the distance to v is returned.
        double l2 = dist2(v, w);  // i.e. |w-v|^2 -  avoid a sqrt
        if (l2 == 0) {
            return dist2(p, v);   // v == w case
        }
        // Consider the line extending the segment, parameterized as v + t (w - v).
        // We find projection of point p onto the line. 
        // It falls where t = [(p-v) . (w-v)] / |w-v|^2
        double t = ((p.x - v.x) * (w.x - v.x) + (p.y - v.y) * (w.y - v.y)) / l2;
        // t is clamped to the segment, e.g. p (1,1), v (0,0), w (2,0) gives t = 0.5, foot (1,0)
        // and squared distance 1.
        if (t < 0) {
            return dist2(p, v);       // Beyond the 'v' end of the segment
        } else if (t > 1) {
            return dist2(p, w);  // Beyond the 'w' end of the segment
        }
        double x = v.x + t * (w.x - v.x);
        double y = v.y + t * (w.y - v.y);
        return dist2(p, new RxVector2(x, y));
    }

    //Return minimum distance between line segment vw and point p
    public double distToSegment(RxVector2 p, RxVector2 v, RxVector2 w) {
        return Math.sqrt(distToSegmentSquared(p, v, w));
    }

    // ----
    public double[] calcProjectionAxies(Point2D points[], RxVector2 p0, double angle) {
        // Signed distances from each point to a 1000-unit segment through the screen centre at
        // angle m_AngleTotal + angle, returned as {min, max}; points whose foot falls beyond the
        // ends are measured to the nearest end.
        double cosa = Math.cos(m_AngleTotal + angle);
        double sina = Math.sin(m_AngleTotal + angle);
        final double N = 500;
        double N1 = N;
        double N2 = N;
        RxVector2 p1 = new RxVector2(m_CenterScreenX + N1 * sina, m_CenterScreenY - N1 * cosa);
        RxVector2 p2 = new RxVector2(m_CenterScreenX - N2 * sina, m_CenterScreenY + N2 * cosa);
        p1.sub(p2);
        double prj_len_min = Float.MAX_VALUE;
        double prj_len_max = -Float.MAX_VALUE;
        for (int i = 0; i < points.length; i++) {
            RxVector2 p = new RxVector2(points[i].getX(), points[i].getY());
            double d = distToSegment(p, p1, p2);
            // The cross product sign tells the two sides apart, and points on the positive side
            // count as negative distances.
            boolean isLeft = ((p2.x - p1.x) * (p.y - p1.y) - (p2.y - p1.y) * (p.x - p1.x)) > 0;
            if (isLeft) {
                d = -d;
            }
            if (d > prj_len_max) {
                prj_len_max = d;
            }
            if (d < prj_len_min) {
                prj_len_min = d;
            }
        }
        return new double[]{prj_len_min, prj_len_max};
    }

    protected boolean _TEST = false;
    ArrayList<RxVector2> vList = new ArrayList<RxVector2>();
    private ACPUndo m_UndoManager;
    private boolean m_UndoEnabled = true;

    /**
     * For each point relative to p0, computes its projection onto v and keeps the projected
     * vectors with the smallest and largest signed value. The sign of each value is chosen by
     * which side of the perpendicular reference line the projection falls on, compared with
     * leftness.
     */
    public RxVector2[] calcProjectionAxies(RxVector2 v, RxVector2 v0, Point2D points[], RxVector2 p0, boolean leftness) {
        float prj_len_min = 0;
        float prj_len_max = 0;
        RxVector2 vMin = new RxVector2(0f,0f);
        RxVector2 vMax = new RxVector2(0f,0f);
        // v0 is the zero vector in calcProjection, so v keeps its direction.
        v = v.sub(v0);

        RxVector2 pa21v = v;
        final RxVector2 u = new RxVector2(pa21v.x, pa21v.y);
        RxVector2 u2 = new RxVector2(pa21v.x, pa21v.y);
        double un = u2.normalize();
        un = un * un;
        double cosa = Math.cos((m_AngleTotal - Math.PI / 2.0));
        double sina = Math.sin((m_AngleTotal - Math.PI / 2.0));
        final double N = 500;
        double N1 = N;
        double N2 = N;
        RxVector2 LN1 = new RxVector2(N1 * sina, N1 * cosa);
        RxVector2 LN2 = new RxVector2(N2 * sina, N2 * cosa);

        for (int i = 0; i < points.length; i++) {
            RxVector2 pv = new RxVector2(points[i].getX() - p0.x, points[i].getY() - p0.y);
            // U=V.U*U / v.v
            final double uv2 = (u.x * pv.x + u.y * pv.y) / un;
            // The projection is a multiple of u, so every returned vector lies on the axis line
            // through p0.
            final RxVector2 pp2 = u.mul((float) uv2);
            boolean isLeft = false;
            RxVector2 p1 = LN1;
            RxVector2 p2 = LN2;
            RxVector2 p = pp2;
            float d = (float) uv2;
            // Same cross product side test as the other overload, taken against the fixed LN1-LN2
            // line.
            isLeft = ((p2.x - p1.x) * (p.y - p1.y) - (p2.y - p1.y) * (p.x - p1.x)) > 0;
            if ((isLeft == leftness)) {
                d = -d;
            }

            // The first point seeds both extremes, so no sentinel values are needed and an empty
            // array returns two zero vectors.
            if (i != 0) {
                if (d > prj_len_max) {
                    prj_len_max = d;
                    vMax = pp2;
                }
                if (d < prj_len_min) {
                    prj_len_min = d;
                    vMin = pp2;
                }
            } else {
                prj_len_min = d;
                prj_len_max = d;
                vMin = pp2;
                vMax = pp2;
            }
        }
        return new RxVector2[]{vMin,vMax};
    }

    /**
     * Plain 2D dot product of two points treated as vectors.
     */
    public double dotProduct(Point2D v1, Point2D v2) {
        return ((v1.getX() * v2.getX()) + (v1.getY() * v2.getY()));
    }

    /**
     * Foot of the perpendicular from p onto the infinite line through v1 and v2, e.g. v1 (0,0), v2
     * (2,0), p (1,3) gives (1,0). Note that v2 comes first in the arguments; coincident v1 and v2
     * give NaN.
     */
    public Point2D getProjectedPointOnLineFast(Point2D v2, Point2D v1, Point2D p) {
        Point2D e1 = new Point2D.Double(v2.getX() - v1.getX(), v2.getY() - v1.getY());
        Point2D e2 = new Point2D.Double(p.getX() - v1.getX(), p.getY() - v1.getY());
        double valDp = e1.getX() * e2.getX() + e1.getY() * e2.getY();
        double len2 = e1.getX() * e1.getX() + e1.getY() * e1.getY();
        Point2D pp = new Point2D.Double(v1.getX() + (valDp * e1.getX()) / len2,
                v1.getY() + (valDp * e1.getY()) / len2);
        return pp;
    }

    /**
     * Places the two axis ends on the rotated height direction through the screen centre, using
     * the larger box size as the reach.
     */
    public void calcAxies() {
        double cosa = Math.cos(m_AngleTotal);
        double sina = Math.sin(m_AngleTotal);
        // The reach reads m_BoxWidth and m_BoxHeight as last written by calcBoxSize, which are
        // caliber units and not pixels.
        double N = Math.max(m_BoxWidth, m_BoxHeight);
        double N1 = N;
        double N2 = N;
        m_AxisLeftPoint = new Point2D.Double(m_CenterScreenX + N1 * sina, m_CenterScreenY + -N1 * cosa);
        m_AxisRightPoint = new Point2D.Double(m_CenterScreenX + -N2 * sina, m_CenterScreenY + N2 * cosa);
    }

    /**
     * Draws a 4 px circle at the centre, a magenta line to the right axis point and a cyan line to
     * the left one; only the composite is restored.
     */
    public void drawAxies(Graphics2D g2d, Rectangle rect) {
        Composite c = g2d.getComposite();
        g2d.setStroke(new BasicStroke(m_Stroke * 2.0f));
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));
        g2d.setColor(Color.BLACK);
        g2d.drawOval((int) (m_CenterScreenX - 2), (int) (m_CenterScreenY - 2), 4, 4);
        g2d.setColor(Color.MAGENTA);
        g2d.draw(new Line2D.Double(m_CenterScreenX, m_CenterScreenY, m_AxisRightPoint.getX(), m_AxisRightPoint.getY()));
        g2d.setColor(Color.CYAN);
        g2d.draw(new Line2D.Double(m_CenterScreenX, m_CenterScreenY, m_AxisLeftPoint.getX(), m_AxisLeftPoint.getY()));
        g2d.setComposite(c);

    }

    /**
     * Returns the cached screen path and builds it first when needed, so it can be null only if
     * Points is null.
     */
    @Override
    public java.awt.Shape getShape() {
        if (_Path == null) {
            updatePoints();
        }
        return _Path;
    }

    /**
     * Refuses when fewer than 4 points exist, so at least 3 always remain, and ignores
     * out-of-range indexes. For example, 5 points with idx 2 leave [0,1,3,4].
     */
    public void removePoint(int idx) {
        if (Points.length < 4) {
            return;
        }
        if (idx < 0 || Points.length <= idx) {
            return;
        }
        // The new array holds fresh copies, so references to the old point objects no longer track
        // the shape.
        Point2D points2[] = new Point2D[Points.length - 1];
        int count = 0;
        for (int i = 0; i < Points.length; i++) {
            if (i != idx) {
                points2[count] = new Point2D.Double(Points[i].getX(), Points[i].getY());
                count++;
            }
        }
        Points = points2;
        updatePoints();
        setModified();
    }

    /**
     * Returns a copy in local coordinates, or null for an index outside 0..length-1.
     */
    public Point2D getPointWithIndex(int idx) {
        if (idx <= -1 || Points.length <= idx) {
            return null;
        }
        return new Point2D.Double(Points[idx].getX(), Points[idx].getY());
    }

    /**
     * Same as getPointWithIndex but with the location added, i.e. in screen coordinates.
     */
    public Point2D getPointLocationWithIndex(int idx) {
        if (idx <= -1 || Points.length <= idx) {
            return null;
        }
        return new Point2D.Double(Points[idx].getX() + _location.getX(), Points[idx].getY() + _location.getY());
    }

    /**
     * Inserts a screen point before the existing point at idx. idx must already exist, so this
     * overload cannot append after the last point, and out-of-range indexes are ignored.
     */
    public void addPoint(Point2D pnt, int idx) {
        if (idx > -1 && Points.length > idx) {
            // The caller's point is cloned before conversion, so it is not changed.
            pnt = (Point2D) pnt.clone();
            pnt.setLocation(pnt.getX() - getLocation().getX(), pnt.getY() - getLocation().getY());
            debugPrint("addPoint: " + pnt.getX() + "," + pnt.getY() + " index: " + idx);
            Point2D points2[] = new Point2D[Points.length + 1];
            int i;
            // Copies the points before idx; the new point then takes slot idx, and the rest shift
            // up by one, e.g. [A,B,C] with idx 1 becomes [A,P,B,C].
            for (i = 0; (i != idx && i < Points.length); i++) {
                Point2D p = Points[i];
                points2[i] = new Point2D.Double(p.getX(), p.getY());
            }
            points2[i] = new Point2D.Double(pnt.getX(), pnt.getY());
            for (; i < Points.length; i++) {
                Point2D p = Points[i];
                points2[i + 1] = new Point2D.Double(p.getX(), p.getY());
            }
            Points = points2;
            updatePoints();
            setModified();
        }
    }

    /**
     * Inserts a screen point into the edge nearest to it, including the closing edge from last to
     * first, and returns the new index. It returns -1 when there are no screen points yet and
     * needs at least one point otherwise.
     */
    public int addPoint(Point2D pnt) {
        int pointIndex = -1;
        double d1 = Double.MAX_VALUE;
        int d1_idx = 0;//index d1
        Point2D screenPoints[] = getControlPoints();
        if (screenPoints == null) {
            return pointIndex;
        }
        // Strict less-than keeps the first edge on ties; the winning edge start is d1_idx.
        for (int i = 0; i < screenPoints.length - 1; i++) {
            Line2D l = new Line2D.Double(screenPoints[i], screenPoints[i + 1]);
            double d = l.ptSegDist(pnt);
            if (d < d1) {
                d1 = d;
                d1_idx = i;
            }
        }
        // When the closing edge wins, idx becomes the point count, the copy loop takes every
        // existing point and the new point is appended at the end.
        Line2D l = new Line2D.Double(screenPoints[0], screenPoints[screenPoints.length - 1]);
        double d = l.ptSegDist(pnt);
        if (d < d1) {
            d1 = d;
            d1_idx = screenPoints.length - 1;
        }
        int idx = 0;
        // The new point goes right after the start of the nearest edge, e.g. a square clicked near
        // edge 2-3 inserts at index 3.
        idx = d1_idx + 1;
        pnt = (Point2D) pnt.clone();
        pnt.setLocation(pnt.getX() - getLocation().getX(), pnt.getY() - getLocation().getY());
        debugPrint("addPoint: " + pnt.getX() + "," + pnt.getY());
        Point2D points2[] = new Point2D[Points.length + 1];
        int i;
        for (i = 0; (i != idx && i < Points.length); i++) {
            Point2D p = Points[i];
            points2[i] = new Point2D.Double(p.getX(), p.getY());
        }
        points2[i] = new Point2D.Double(pnt.getX(), pnt.getY());
        pointIndex = i;
        for (; i < Points.length; i++) {
            Point2D p = Points[i];
            points2[i + 1] = new Point2D.Double(p.getX(), p.getY());
        }
        Points = points2;
        updatePoints();
        setModified();
        return pointIndex;
    }

    /**
     * Percentage that draw divides by 100 to get the fill alpha.
     */
    @Override
    public void setTransparency(int value) {
        m_Transparency = value;
    }

    
    //DRAW----------------------------------------
    public static void drawControlPointsSimple(Graphics2D g2d, Point2D points[],
            Color color, double size) {
        // Draws every point as a fully opaque dot of the given diameter and restores only the
        // composite.
        Composite c = g2d.getComposite();
    	g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
        g2d.setColor(color);
    	for (Point2D p : points) {
        	g2d.fill(createControlPointShape(p, size));
        }
        g2d.setComposite(c);
    }
    
    /**
     * Two overlapping passes at alpha 0.2, a core of 30% size and then the full dot, so the centre
     * looks denser than the rim.
     */
    public static void drawControlPoints(Graphics2D g2d, Point2D points[],
            Color color, double size) {
        Composite c = g2d.getComposite();
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f));
        g2d.setColor(color);
        for (Point2D p : points) {
            g2d.fill(createControlPointShape(p, size * 0.3));
        }
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f));
        g2d.setColor(color);
        for (Point2D p : points) {
        	g2d.fill(createControlPointShape(p, size));
        }

        g2d.setComposite(c);
    }

    /**
     * Two passes with per-pass alpha and size: a 0.2-size core at 0.3, then the full size at 0.2.
     */
    public static void drawControlPoints(Graphics2D g2d, Point2D points[], Point2D attachedPoint,
            Color color, double size, Color colorAttached, double sizeAttached) {
        Composite c = g2d.getComposite();
        float alphas[] = {0.3f, 0.2f};
        float scale[] = {0.2f, 1f};
        for (int i = 0; i < scale.length; i++) {
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alphas[i]));
            g2d.setColor(color);
            for (Point2D p : points) {
                // A point counts as attached when it is the same object or lies closer than size /
                // 2, and then gets the attached colour and size.
                if (attachedPoint != null && (p == attachedPoint || attachedPoint.distance(p) < size / 2.0d)) {
                    g2d.setColor(colorAttached);
                    g2d.fill(createControlPointShape(p, sizeAttached * scale[i]));
                    // Only in the final pass does an attached point also get an outline ring at
                    // full attached size.
                    if (i == scale.length - 1) {
                        g2d.draw(createControlPointShape(p, sizeAttached));
                    }
                } else {
                    g2d.setColor(color);
                    g2d.fill(createControlPointShape(p, size * scale[i]));
                }
            }
        }
        g2d.setComposite(c);
    }

    /**
     * Stores a new caliber and recomputes the stroke and the calibrated box sizes from the
     * existing corners, without projecting the box again.
     */
    public void setCaliber(double d) {
        m_Caliber = d;
        // Zero or negative input falls back to the default caliber.
        if (m_Caliber <= 0) {
            m_Caliber = 0.17142857142857143;
        }
        updateScale();
        calcBoxSize(true);
    }

    public double getCaliber() {
        return m_Caliber;
    }

    /**
     * Fills one dot at alpha 0.2 and restores the composite afterwards.
     */
    public static void drawControlPoint(Graphics2D g2d, Point2D point, Color color, double size) {
        Composite old = g2d.getComposite();
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f));
        g2d.setColor(color);
        g2d.fill(createControlPointShape(point, size));
        g2d.setComposite(old);

    }

    /**
     * A circle of diameter size centred on the point.
     */
    public static Shape createControlPointShape(Point2D pnt, double size) {
        Shape shape = new Ellipse2D.Double(pnt.getX() - size / 2.0d, pnt.getY() - size / 2.0d, size, size);
        return shape;
    }

    /**
     * Builds the outline of the path stroked at the given thickness, so the point hits when it
     * lies within about thickness / 2 of the line. A new stroked shape is created on every call.
     */
    public boolean intersects(Path2D.Double path, Point2D pnt, double thickness) {
        float stroke = (float) thickness;
        debugPrint("intersect: storoke: " + stroke);
        Shape cachedPathBoundary = new BasicStroke(stroke).createStrokedShape(path);
        return (cachedPathBoundary.contains(pnt.getX(), pnt.getY()));
    }

    public boolean isLocked() {
        return m_Locked;
    }

    public void setLocked(boolean val) {
        m_Locked = val;
    }

    /**
     * Width is edge 0-1 and height edge 1-2 in pixels, converted with the absolute caliber. For
     * example, 100 by 80 px with caliber 0.2 gives 20 by 16 and ratio (int)(125.0) = 125.
     */
    private void calcBoxSize(boolean force) {
        double w = m_BoxPoint0.distance(m_BoxPoint1);
        double h = m_BoxPoint1.distance(m_BoxPoint2);
        if (force && !m_Locked) {
            double caliber = Math.abs(m_Caliber);
            m_BoxWidth = w * caliber;
            m_BoxHeight = h * caliber;
            // A zero height gives an infinite quotient, which casts to Integer.MAX_VALUE; a zero
            // width and height give NaN, which casts to 0.
            m_BoxRatio = (int) (100.0 * m_BoxWidth / m_BoxHeight);
            if (m_GoldenRatioMode) {
                // In golden ratio mode the ratio is the width in caliber units divided by the
                // reference, e.g. 20 / 16 = 1.25.
                m_BoxRatio = m_BoxWidth / m_GoldenRatioRef;
            }

        }
        // The bounds are refreshed even when locked or not forced. The rectangle is axis-aligned
        // at corner 1, so for a rotated box it only matches the box in size.
        m_bounds = new Rectangle2D.Double(m_BoxPoint1.x, m_BoxPoint1.y, w, h);
    }

    /**
     * Height and width here are box edge lengths in pixels, unlike getBoxHeight and getBoxWidth,
     * which return caliber units.
     */
    public double getToothHeight() {
        return m_BoxPoint1.distance(m_BoxPoint2);
    }

    public double getToothWidth() {
        return m_BoxPoint0.distance(m_BoxPoint1);
    }

    /**
     * Returns whichever of corners 0 and 1 has the smaller y, i.e. is higher on screen; on a tie
     * it returns corner 1.
     */
    public Point2D getToothTopPoint() {
        if (m_BoxPoint0.getY() < m_BoxPoint1.getY()) {
            return m_BoxPoint0;
        }
        return m_BoxPoint1;
    }

    /**
     * Writes the four corners in place from the screen centre and -m_AngleTotal using fixed
     * 20-unit offsets. Box sizes and bounds are left unchanged.
     */
    public void calcRotatedBox() {
        double sina = Math.sin(-m_AngleTotal);
        double cosa = Math.cos(-m_AngleTotal);
        double N1 = 20;
        double N2 = 40;
        Point2D pa1 = new Point2D.Double((N1 * sina), (-N1 * cosa));
        Point2D pa2 = new Point2D.Double((-N1 * sina), (N1 * cosa));
        //
        Point2D p1 = new Point2D.Double(m_CenterScreenX + pa1.getX() + N1 * sina, pa1.getY() + (-N1 * cosa) + m_CenterScreenY);
        Point2D p2 = new Point2D.Double(m_CenterScreenX + pa1.getX() + (-N1 * sina), pa1.getY() + (N1 * cosa) + m_CenterScreenY);
        Point2D p3 = new Point2D.Double(m_CenterScreenX + pa2.getX() + N1 * sina, pa2.getY() + (-N1 * cosa) + m_CenterScreenY);
        Point2D p4 = new Point2D.Double(m_CenterScreenX + pa2.getX() + (-N1 * sina), pa2.getY() + (N1 * cosa) + m_CenterScreenY);
        // setLocation keeps the existing corner objects, so arrays from getBoxPoints see the new
        // values.
        m_BoxPoint0.setLocation(p1);
        m_BoxPoint1.setLocation(p2);
        m_BoxPoint2.setLocation(p3);
        m_BoxPoint3.setLocation(p4);

    }

    public double getScale() {
        return m_Scale;
    }

    /**
     * One "x,y" line per local point with six decimals in the default locale, or a marker when
     * Points is null.
     */
    public String pointsToString() {
        StringBuilder str = new StringBuilder();
        if (Points != null) {
            for (Point2D p : Points) {
                str.append(String.format("%f,%f\n", p.getX(), p.getY()));
            }
        } else {
            str.append(" POINTS_NULL ");
        }
        return str.toString();
    }

    /**
     * These three methods iterate their arrays directly, so they need updatePoints to have run
     * first, or they throw a NullPointerException.
     */
    public String screenPointsToString() {
        StringBuilder str = new StringBuilder();
        for (Point2D p : m_ScreenPoints) {
            str.append(String.format("%f,%f\n", p.getX(), p.getY()));
        }
        return str.toString();
    }

    public String splinePointsToString() {
        StringBuilder str = new StringBuilder();
        for (Point2D p : m_SplinePoints) {
            str.append(String.format("%f,%f\n", p.getX(), p.getY()));
        }
        return str.toString();
    }

    public String splineToString() {
        StringBuilder str = new StringBuilder();
        for (Point2D p : m_Spline) {
            str.append(String.format("%f,%f\n", p.getX(), p.getY()));
        }
        return str.toString();
    }

    public void setOutlineStyle(boolean set) {
        m_OutlineStyle = 1;
    }

    public void setOutlineStyle(int style) {
        m_OutlineStyle = style;
    }

    /**
     * Despite sharing the name with the style setters, this overload stores the outline stroke and
     * leaves the style as it is.
     */
    public void setOutlineStyle(float stroke) {
        m_OutlineStroke = stroke;
    }

    /**
     * Lazily computes the bounds without recalculating box sizes; the stretch methods rely on it.
     */
    public Rectangle2D getBounds2D() {
        if (m_bounds == null) {
            calcBoxSize(false);
        }
        return m_bounds;
    }

    /**
     * Interior test on the screen path, building it first when needed; false only when no path can
     * be built.
     */
    public boolean isHittedInArea(Point2D pnt) {
        if (_Path == null) {
            updatePoints();
        }
        if (_Path != null) {
            boolean hit = _Path.contains(pnt);
            return hit;
        }
        return false;
    }

    @Override
    public boolean isHitted(Point2D pnt) {
        // The first corner is repeated to close the polygon, which adds a zero-length edge that
        // never changes the crossing count.
        Point2D.Double v[] = new Point2D.Double[]{m_BoxPoint0, m_BoxPoint1, m_BoxPoint2, m_BoxPoint3, m_BoxPoint0};
        boolean hit = isHitted(v, pnt);
        return hit;
    }

    /**
     * Same test against the enlarged box, so clicks slightly outside the box still hit.
     */
    public boolean isHittedExtended(Point2D pnt) {
        Point2D.Double v[] = new Point2D.Double[]{m_BoxExtPoint0, m_BoxExtPoint1, m_BoxExtPoint2, m_BoxExtPoint3, m_BoxExtPoint0};
        boolean hit = isHitted(v, pnt);
        return hit;

    }

    /**
     * Splits the corners into float x and y arrays for the crossing test.
     */
    public boolean isHitted(Point2D.Double rect[], Point2D pnt) {
        boolean hit = false;
        float x[] = new float[rect.length];
        float y[] = new float[rect.length];
        for (int i = 0; i < x.length; i++) {
            x[i] = (float) rect[i].getX();
            y[i] = (float) rect[i].getY();
        }
        hit = PointInPoly((float) pnt.getX(), (float) pnt.getY(), x, y);
        return hit;
    }

    /**
     * Even-odd crossing test: each edge that straddles the horizontal line through the test point
     * toggles the result when the crossing lies to its right. For the square (0,0)-(2,2) and point
     * (1,1), only the right edge at x = 2 toggles, so the point is inside.
     */
    public static boolean PointInPoly(float testx, float testy, float vertx[], float verty[]) {
        int nvert = vertx.length;
        int j = 0;
        boolean c = false;
        j = nvert - 1;
        // j trails i by one vertex, starting from the last, so the edge closing back to vertex 0
        // is included.
        for (int i = 0; i < nvert; j = i++) {
            if (((verty[i] > testy) != (verty[j] > testy))
                    && (testx < (vertx[j] - vertx[i]) * (testy - verty[i]) / (verty[j] - verty[i]) + vertx[i])) {
                c = !c;
            }
        }
        return c;
    }

    public boolean isGoldenRatioOn() {
        return m_GoldenRatioMode;
    }

    /**
     * Mode and reference change together, and the ratio is recomputed at once unless the control
     * is locked.
     */
    public void setTextGoldenRatio(boolean on, double ref) {
        m_GoldenRatioMode = on;
        m_GoldenRatioRef = ref;
        calcBoxSize(true);
    }

    public double getBoxWidth() {
        return m_BoxWidth;
    }

    public double getBoxHeight() {
        return m_BoxHeight;
    }

    public double getBoxRatio() {
        return m_BoxRatio;
    }

    public double getOffsetX() {
        return OffsetX;
    }

    /**
     * Offsets are stored without updatePoints, so nothing drawn moves.
     */
    public void setOffsetX(double offsetX) {
        OffsetX = offsetX;
        setModified();
    }

    public double getOffsetY() {
        return OffsetY;
    }

    public void setOffsetY(double offsetY) {
        if (offsetY == OffsetX && offsetY > 0) {
            debugPrint("HERE2");
        }
        OffsetY = offsetY;
        setModified();
    }

    /**
     * Called by draw on every paint, so m_Stroke always follows the current view scale.
     */
    @Override
    public void setViewScale(double viewscale) {
        m_ViewScale = viewscale;
        updateScale();
    }

    /**
     * The base value 0.5 is scaled, then divided by the view, e.g. with the limit off and view
     * scale 4: 0.5 * 5 / 4 = 0.625.
     */
    public void updateScale() {
        double s1 = 0.5d;
        double ds = getScaleFactor(s1, m_Scale, m_InitScale);
        m_Stroke = (float) getViewCalibratedScaleFactor(ds, m_ViewScale, m_Caliber);

    }

    /**
     * With the limit on, the view scale is clamped to at least 1 and the value is also divided by
     * the caliber, e.g. 0.5 / 0.25 / max(0.5, 1) = 2.
     */
    public static double getViewCalibratedScaleFactor(double val, double viewScale, double calib) {
        if (!SCALE_LIMIT_ENABLED) {
            return val / viewScale;
        }
        double vscale = viewScale;
        // Zooming out below 1 no longer thickens lines when the limit is on.
        if (viewScale < 1.0) {
            vscale = 1.0d;
        } else {
            vscale = viewScale;
        }
        double s1 = val / calib;
        double s = s1 / vscale;
        return s;
    }

    /**
     * With the limit off, a fixed factor of 5 applies regardless of scale; with it on, the value
     * follows m_Scale / initScale.
     */
    public static double getScaleFactor(double val, double scale, double initScale) {
        if (!SCALE_LIMIT_ENABLED) {
            return val * (1d / 0.2d);
        }
        double ds = val * scale / initScale;
        return ds;
    }

    // ---------------    
    public static double calcAnglePositive(Point2D a, Point2D b, Point2D c, Point2D d) {
        // Unsigned angle in 0..π between a-b and c-d from the arc cosine of the normalised dot
        // product; Math.acos returns NaN if the dot falls outside -1..1.
        RxVector2 v1 = new RxVector2(a.getX() - b.getX(), a.getY() - b.getY());
        RxVector2 v2 = new RxVector2(c.getX() - d.getX(), c.getY() - d.getY());
        v1.normalize();
        v2.normalize();
        double angle = Math.acos(RxVector2.dot(v1, v2));
        return angle;
    }

    /**
     * Same unsigned angle, but between a and b taken as vectors from the origin.
     */
    public static double calcAnglePositive(Point2D a, Point2D b) {
        RxVector2 v1 = new RxVector2(a.getX(), a.getY());
        RxVector2 v2 = new RxVector2(b.getX(), b.getY());
        v1.normalize();
        v2.normalize();
        double angle = Math.acos(RxVector2.dot(v1, v2));
        return angle;
    }

    /**
     * Adds 2π once to negative angles, so results from atan2 land in 0..2π, e.g. -π/2 becomes
     * 3π/2.
     */
    public static double clampAngle(final double iAngle) {
        double a = iAngle;
        if (a < 0) {
            a += 2 * Math.PI;
        }
        return a;
    }

    /**
     * Signed angle from a-a0 to b-b0 via atan2(cross, dot), mapped to 0..2π. For directions (1,0)
     * then (0,1) it gives π/2, which is clockwise on a y-down screen; swapped, it gives 3π/2.
     */
    public static double calcAngle2D(Point2D a, Point2D a0, Point2D b, Point2D b0) {
        double x1 = a.getX() - a0.getX();
        double y1 = a.getY() - a0.getY();
        double x2 = b.getX() - b0.getX();
        double y2 = b.getY() - b0.getY();

        double anlge = Math.atan2(x1 * y2 - y1 * x2, x1 * x2 + y1 * y2);
        anlge = clampAngle(anlge);
        return anlge;
    }

    /**
     * Same angle but with a and b taken as vectors from the origin.
     */
    public static double calcAngle2D(Point2D a, Point2D b) {
        double x1 = a.getX();
        double y1 = a.getY();
        double x2 = b.getX();
        double y2 = b.getY();
        double anlge = Math.atan2(x1 * y2 - y1 * x2, x1 * x2 + y1 * y2);
        anlge = clampAngle(anlge);
        return anlge;
    }

    /**
     * RxVector2 overloads repeat the calculation of the Point2D versions above.
     */
    public static double calcAngle2D(RxVector2 a, RxVector2 b) {
        double x1 = a.x;
        double y1 = a.y;
        double x2 = b.x;
        double y2 = b.y;
        double anlge = Math.atan2(x1 * y2 - y1 * x2, x1 * x2 + y1 * y2);
        anlge = clampAngle(anlge);
        return anlge;
    }

    public static double calcAngle2D(RxVector2 a, RxVector2 a0, RxVector2 b, RxVector2 b0) {
        double x1 = a.x - a0.x;
        double y1 = a.y - a0.y;
        double x2 = b.x - b0.x;
        double y2 = b.y - b0.y;

        double anlge = Math.atan2(x1 * y2 - y1 * x2, x1 * x2 + y1 * y2);
        anlge = clampAngle(anlge);
        return anlge;
    }
    
    /**
     * Unclamped variant that keeps the atan2 range -π..π, so a clockwise quarter turn stays -π/2.
     */
    public static double calcAngle2D2(RxVector2 a, RxVector2 b) {
        double x1 = a.x;
        double y1 = a.y;
        double x2 = b.x;
        double y2 = b.y;
        return Math.atan2(x1 * y2 - y1 * x2, x1 * x2 + y1 * y2);
    }

    /**
     * A new point each call, so callers cannot move the centre through it.
     */
    public Point2D getCenterScreen() {
        return new Point2D.Double(m_CenterScreenX, m_CenterScreenY);
    }

    /**
     * Takes effect only through getScaleFactor while the scale limit switch is on.
     */
    public void setInitialScale(double scale) {
        m_InitScale = scale;
    }

    public double getInitScale() {
        return m_InitScale;
    }

    /**
     * Fading switch; the alpha itself is set separately through setTextFadeoutAlpha.
     */
    public void setTextFadeout(boolean b) {
        m_textFadeOut = b;

    }

    public void setTextFadeoutAlpha(double a) {
        m_textFadeOutAlpha = a;
    }

    public boolean isSetTextFadeout() {
        return m_textFadeOut;

    }
    // ---------------    
    private CAnnotation Annotation;

    public CAnnotation getAnnotation() {
        return Annotation;
    }

    public void setAnnotation(CAnnotation annotation) {
        Annotation = annotation;
    }

    /**
     * Only records the angle value and does not rotate any points.
     */
    public void setAngle(double a) {
        m_Angle = a;
    }

    public double getAngle() {
        return m_Angle;
    }

    public double getAngleTotal() {
        return m_AngleTotal;
    }

    /**
     * Changes no points, but the next updatePoints orients the box and axes by the new total.
     */
    public void setAngleTotal(double AngleTotal) {
        this.m_AngleTotal = AngleTotal;
    }

    /**
     * Tolerance comparisons use 0.0001 here and 0.001 in the equalsNearly overloads.
     */
    public static boolean equals(double p1, double p2) {
        if (Math.abs(p1 - p2) < 0.0001) {
            return true;
        }
        return false;
    }

    public static boolean equals(float p1, float p2) {
        if (Math.abs(p1 - p2) < 0.0001) {
            return true;
        }
        return false;
    }

    public static boolean equals(Point2D p1, Point2D p2) {
        if (p1.distance(p2) < 0.0001) {
            return true;
        }
        return false;
    }

    /**
     * Unlike the other overloads, the array version compares elements with Point2D.equals, i.e.
     * exact coordinates, and arrays of different lengths are unequal.
     */
    public static boolean equals(Point2D point1[], Point2D points2[]) {
        if (point1.length != points2.length) {
            return false;
        }
        for (int i = 0; i < point1.length; i++) {
            if (!point1[i].equals(points2[i])) {
                return false;
            }
        }
        return true;
    }

    public static boolean equalsNearly(double p1, double p2) {
        if (Math.abs(p1 - p2) < 0.001) {
            return true;
        }
        return false;
    }

    public static boolean equalsNearly(float p1, float p2) {
        if (Math.abs(p1 - p2) < 0.001) {
            return true;
        }
        return false;
    }

    public static boolean equalsNearly(Point2D p1, Point2D p2) {
        if (p1.distance(p2) < 0.001) {
            return true;
        }
        return false;
    }

    /**
     * Element-wise with a tolerance of 0.001; a distance exactly equal to 0.001 still counts as
     * equal here.
     */
    public static boolean equalsNearly(Point2D point1[], Point2D points2[]) {
        if (point1.length != points2.length) {
            return false;
        }
        for (int i = 0; i < point1.length; i++) {
            if (point1[i].distance(points2[i]) > 0.001) {
                return false;
            }
        }
        return true;
    }

    /**
     * Delegates to ContourData, so a null first argument throws a NullPointerException.
     */
    public static boolean equalsNearly(ContourData p1, ContourData p2) {
        return p1.equalsNearly(p2);
    }

    // --------------------------------------------------
    public void removePoint(Point2D pnt) {
        // Removes the first screen point within 2 px of pnt, subject to the three-point minimum in
        // removePoint.
        int idx = getPointIndex(pnt, 2.0d);
        if (idx > -1) {
            removePoint(idx);
        }
    }

    /**
     * Scales the local y values about the topmost point so the top stays put and the height grows
     * by movedy. Nothing happens when the new height would be 10 or less.
     */
    public void stretchDown(double movedy) {
        Rectangle2D r = getBounds2D();
        double minY = Double.MAX_VALUE;
        // The anchor is the smallest local y; the bounds are only a fallback when Points is empty.
        for (Point2D pvm : Points) {
            if (pvm.getY() < minY) {
                minY = pvm.getY();
            }
        }
        if (minY == Double.MAX_VALUE) {
            minY = r.getMinY();
        }
        double dy = movedy;
        // Old and new heights come from the cached box bounds in pixels, e.g. height 50 and movedy
        // 10 give a factor of 60/50 = 1.2.
        double ha = r.getHeight() + dy;
        if (ha > 10) {
            double hb = r.getHeight();
            for (Point2D pvm : Points) {
                // A point 25 below the anchor moves to 25 * 1.2 = 30 below it.
                double y = (pvm.getY() - minY);
                y = y * ha / hb + minY;
                pvm.setLocation(pvm.getX(), y);
            }
        }
        updatePoints();
    }

    /**
     * Mirror of stretchDown anchored at the largest y, the bottom on screen. movedy is negated, so
     * an upward drag of -10 on a 50 px box gives a factor of 1.2.
     */
    public void stretchTop(double movedy) {
        Rectangle2D r = getBounds2D();
        double maxY = -Double.MAX_VALUE;
        for (Point2D pvm : Points) {
            if (pvm.getY() > maxY) {
                maxY = pvm.getY();
            }
        }
        if (maxY == -Double.MAX_VALUE) {
            maxY = r.getMaxY();
        }
        // The negation means a negative movedy (upward on screen) enlarges the shape.
        double dy = -movedy;
        double ha = r.getHeight() + dy;
        if (ha > 10) {
            double hb = r.getHeight();
            for (Point2D pvm : Points) {
                double y = (pvm.getY() - maxY);
                y = y * ha / hb + maxY;
                pvm.setLocation(pvm.getX(), y);
            }
        }
        updatePoints();
    }

    /**
     * Stretches horizontally about the rightmost local x, with the factor (width + movedx) / width
     * taken from the cached bounds.
     */
    public void stretchLeft(double movedx) {
        Rectangle2D r = getBounds2D();
        double maxX = -Double.MAX_VALUE;
        for (Point2D pvm : Points) {
            if (pvm.getX() > maxX) {
                maxX = pvm.getX();
            }
        }
        if (maxX == -Double.MAX_VALUE) {
            maxX = r.getMaxX();
        }
        // movedx is not negated here, so a positive value widens the shape to the left.
        double dx = movedx;
        double ha = r.getWidth() + dx;
        if (ha > 10) {
            double hb = r.getWidth();
            for (Point2D pvm : Points) {
                double x = (pvm.getX() - maxX);
                // Same scaling as the vertical case, e.g. a point 20 left of the anchor with
                // factor 1.2 ends up 24 left of it.
                x = x * ha / hb;
                x += maxX;
                pvm.setLocation(x, pvm.getY());
            }
        }
        updatePoints();
    }

    /**
     * Stretches about the leftmost local x, so the right side moves by movedx. None of the four
     * stretch methods mark the control modified.
     */
    public void stretchRight(double movedx) {
        Rectangle2D r = getBounds2D();
        double minX = Double.MAX_VALUE;
        for (Point2D pvm : Points) {
            if (pvm.getX() < minX) {
                minX = pvm.getX();
            }
        }
        if (minX == Double.MAX_VALUE) {
            minX = r.getMinX();
        }
        double dx = movedx;
        double ha = r.getWidth() + dx;
        if (ha > 10) {
            double hb = r.getWidth();
            for (Point2D pvm : Points) {
                double x = (pvm.getX() - minX);
                x = x * ha / hb + minX;
                pvm.setLocation(x, pvm.getY());
            }
        }
        updatePoints();
    }

    /**
     * Logs at debug level with this control's UUID so messages from several controls can be told
     * apart.
     */
    public void debugPrint(String str) {
        RxLogWriter.LOG.debug(m_UUID + ": " + str);
    }

    public String getUUID() {
        return m_UUID.toString();
    }

    /**
     * Creates, enables and wires the undo handler on first call and returns the same instance
     * afterwards.
     */
    public ACPUndo getUndoHanlder() {
        if (m_UndoManager == null) {
            m_UndoManager = new ACPUndo();
            m_UndoManager.enableUndoManager();
            // Undo and redo only trigger a repaint through the controller; dispose notifications
            // are ignored.
            m_UndoManager.setExecuteListener(new IUndoCommandExecuteNotification() {
                @Override
                public void NotifyOnRedo(UndoCommand cmd) {
                    IController c = getContoller();
                    // The instanceof test already rejects null, and any controller of another type
                    // gets no repaint.
                    if (c != null && c instanceof ControlWithPointsController) {
                        
                        ControlWithPointsController cpc = (ControlWithPointsController) c;
                        cpc.componentRepaint();
                    }
                }

                @Override
                public void NotifyOnUndo(UndoCommand cmd) {
                    IController c = getContoller();
                    if (c != null && c instanceof ControlWithPointsController) {
                        ControlWithPointsController cpc = (ControlWithPointsController) c;
                        cpc.componentRepaint();
                    }
                }

                @Override
                public void NotifyOnDispose(UndoCommand cmd) {
                }

            });
        }
        return m_UndoManager;
    }

    // Evaluates a cubic bezier curve at 21 evenly spaced steps using forward differencing.
    public static double[] calcCurveFast(double p0, double p1, double p2, double p3) {
        // Twenty steps of size 1/20 fill indices 0 to 19, and the last slot is set separately.
        final int additional_points = 20;
        int steps = additional_points;
        double p[] = {p0, p1, p2, p3};
        // f, fd, fdd and fddd are the value and the first three forward differences scaled for
        // this step. For p = (0,0,0,1), fddd_per_6 is 0.000125, so entry 1 is 0.05³.
        double t = 1.0 / steps;
        double temp = t * t;

        double f = p[0];
        double fd = 3 * (p[1] - p[0]) * t;
        double fdd_per_2 = 3 * (p[0] - 2 * p[1] + p[2]) * temp;
        double fddd_per_2 = 3 * (3 * (p[1] - p[2]) + p[3] - p[0]) * temp * t;

        double fddd = fddd_per_2 + fddd_per_2;
        double fdd = fdd_per_2 + fdd_per_2;
        double fddd_per_6 = fddd_per_2 * (1.0 / 3);

        double[] bezierPoints = new double[additional_points + 1];
        // Each step adds the higher differences to the lower ones, which needs only additions
        // inside the loop.
        for (int loop = 0; loop < steps; loop++) {
            bezierPoints[loop] = f;
            f = f + fd + fdd_per_2 + fddd_per_6;
            fd = fd + fdd + fddd_per_2;
            fdd = fdd + fddd;
            fdd_per_2 = fdd_per_2 + fddd_per_2;
        }
        // The last entry is set to p3 directly instead of from the accumulated differences, so
        // rounding never moves the curve's end point.
        bezierPoints[additional_points] = p[3];
        return bezierPoints;
    }

    public void setUndoEnabled(boolean b) {
        m_UndoEnabled = b;
    }
}
