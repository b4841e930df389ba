/*
 * Builds a family of parallel 2D curves around a middle curve given by integer control points, and
 * serves each curve as a list of per-sample coordinate frames, optionally rotated or unrotated by
 * the cube orientation. createPanoramicCurve must run first: it builds a Catmull-Rom spline,
 * resamples it at unit arc length into the middle of a 101-slot array and precomputes the
 * remaining slots. Every other slot comes from shifting the control points sideways by that slot's
 * distance from the middle, and one computation fills a slot and its mirror. Curves, their rotated
 * forms, contours and the last layer set are cached lazily and invalidated when their inputs
 * change.
 */
package torrotor.panoramic;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.vecmath.Point2d;

import torrotor.ui.CubeOrientation;

import ralradex.tools.RxDebug;
import ralradex.tools.RxLogWriter;

import sellemex.math.RxVector3;
import sellemex.spline.SplineFactory;

public class PanoramicCurve {

    /**
     * One slot per parallel curve, m_ParallelCurveCnt + 1 in all. The middle slot (50) holds the
     * middle curve, and calculatePanoramicCurve puts buccal offsets below it and lingual offsets
     * above it. Each entry is a list of three-point frames built by convertSplineToVec3Curve.
     */
    protected ArrayList[] m_Vec3CurveStorage;
    protected ArrayList<RxVector3[]> m_MiddleVec3Curve;
    /**
     * Control points per slot, matching m_Vec3CurveStorage. Offset points are truncated to int
     * here, while the splines themselves are built from the unrounded doubles.
     */
    protected LinkedList[] m_CtrlPntStorage;
    protected LinkedList<Point> m_MiddleCtrlPnts = new LinkedList<Point>();
    /**
     * Contour polygons keyed by slot index. Only setThickness and createPanoramicCurve replace
     * this table, so each contour reflects the thickness in force when it was first computed.
     */
    private Hashtable<Integer, Point2d[]> m_CurveContourStorage = new Hashtable<Integer, Point2d[]>();

    /**
     * Flat x, y, z triples of the middle Catmull-Rom spline. calculatePanoramicCurve reads
     * tangents from it by triple index, which only lines up while catmullDivision still equals the
     * value the spline was built with.
     */
    private double[] m_MiddleSpline;

    /**
     * Caches aligned slot for slot with m_Vec3CurveStorage, holding the output of rotateVecPoints
     * and unrotateVecPoints. calculatePanoramicCurve nulls both mirror slots, so a recomputed
     * curve is never served in an older rotated form.
     */
    protected ArrayList[] m_Vec3CurveStorageRotated;
    protected ArrayList[] m_Vec3CurveStorageUnrotated;

    /**
     * Set only by setThickness: the depth steps are floor(thickness / (2 * pixelSize)) and this
     * value is 2 * steps + 1. For example, thickness 2 at pixel size 0.16 gives 6 steps and 13
     * points; both values stay 0 before the first call.
     */
    private int pointsPerVoxel;
    private int m_DepthSteps = 0;
    /**
     * Overwritten by createPanoramicCurve with three times the longest gap between control points.
     */
    private int catmullDivision = 400;
    /**
     * Slots run from 0 up to and including this count, so the storage arrays hold 101 entries and
     * the middle slot is 50.
     */
    protected int m_ParallelCurveCnt = 100;
    protected double m_SplineDistance = 2;
    protected int m_Current = (int) Math.floor(m_ParallelCurveCnt / 2);
    private String m_Id;
    private boolean m_StandardSpline = false;
    private boolean m_Sharpen = false;
    private boolean m_AutoLevels = false;
    private boolean m_NoiseReduction = false;
    private double m_SectionDistance;
    private double m_SectionWidth;
    private double m_Thickness = 0;
    /**
     * Divisor that turns thickness and spline distance into curve coordinates, in which one
     * resampled step is one unit.
     */
    protected double m_PixelSize = 0.16;
    private ArrayList<ArrayList<RxVector3[]>> m_PanoramicAutofocusSlices = null;
    private ArrayList<ArrayList<RxVector3[]>> m_PanoramicAutofocusCurve = null;
    private ArrayList<ArrayList<RxVector3[]>> m_PanoramicAutofocusCurveRendRotated = null;
    private ArrayList<ArrayList<RxVector3[]>> m_PanoramicAutofocusSurface = null;
    CubeOrientation m_Orientation;

    static final boolean m_CashEnabled = true;

    /**
     * Thickness stays 0 until setThickness is called, so contours have no width before then.
     */
    public PanoramicCurve(String id, boolean standardSpline, double pixelSize, CubeOrientation orientation) {
        m_Id = id;
        m_StandardSpline = standardSpline;
        m_PixelSize = pixelSize;
        m_Orientation = orientation;
    }

    public String getId() {
        return m_Id;
    }

    public boolean isStandardSpline() {
        return m_StandardSpline;
    }

    public void setAsStandard() {
        m_StandardSpline = true;
    }

    /**
     * Values under 0.1 are raised to 0.1. The contour cache is replaced because every contour's
     * width is derived from the thickness.
     */
    public void setThickness(double thickness) {
        if (thickness < 0.1) {
            thickness = 0.1;
        }
        m_Thickness = thickness;
        m_DepthSteps = (int) Math.floor(m_Thickness / (2 * m_PixelSize));
        pointsPerVoxel = 2 * m_DepthSteps + 1;
        m_CurveContourStorage = new Hashtable<Integer, Point2d[]>();
    }

    public void setCatmullDivision(int division) {
        catmullDivision = division;
    }

    public void setSectionParameters(double distance, double width) {
        m_SectionDistance = distance;
        m_SectionWidth = width;
    }

    public void setSharpen(boolean sharpen) {
        m_Sharpen = sharpen;
    }

    public void setNoiseReduction(boolean nr) {
        m_NoiseReduction = nr;
    }

    public void setAutoLevels(boolean autoLevels) {
        m_AutoLevels = autoLevels;
    }

    /**
     * Clearing the memo makes getVec3Splines3D rebuild its layers with the new spacing.
     */
    public void setSplineDistance(double distance) {
        m_SplineDistance = distance;
        m_LastVec3Splines3D = null; // clear
    }

    /**
     * With fewer than two control points nothing is changed, so any earlier curves stay in place.
     */
    public void createPanoramicCurve(LinkedList<Point> ctrlPoints) {
        if (ctrlPoints.size() > 1) {
            double[] ctrlPnts = new double[ctrlPoints.size() * 3];
            Point prevPnt = null;

            double distance = 1;
            // Copies x and y into triples, leaving z at 0, and tracks the longest gap between
            // neighbouring points, which never drops below 1.
            for (int i = 0, j = 0; i < ctrlPoints.size(); i++, j += 3) {
                Point ctrlPnt = ctrlPoints.get(i);
                ctrlPnts[j] = ctrlPnt.x;
                ctrlPnts[j + 1] = ctrlPnt.y;
                if (i > 0 && distance < prevPnt.distance(ctrlPnt)) {
                    distance = prevPnt.distance(ctrlPnt);
                }
                prevPnt = ctrlPnt;
            }
            // Example: points (0,0), (10,0) and (10,20) have gaps 10 and 20, so the division
            // becomes 60 samples per segment.
            catmullDivision = 3 * (int) distance;

            //spline
            m_MiddleSpline = SplineFactory.createCatmullRom(ctrlPnts, catmullDivision);
            ArrayList<RxVector3[]> vec3Curve = convertSplineToVec3Curve(m_MiddleSpline);
            m_MiddleVec3Curve = vec3Curve;

            m_Current = (int) Math.floor(m_ParallelCurveCnt / 2);

            // The fresh arrays drop every previously computed parallel curve; only the middle slot
            // is filled here.
            m_Vec3CurveStorage = new ArrayList[m_ParallelCurveCnt + 1];
            m_Vec3CurveStorage[m_Current] = vec3Curve;
            m_MiddleCtrlPnts = ctrlPoints;
            m_CtrlPntStorage = new LinkedList[m_ParallelCurveCnt + 1];
            m_CtrlPntStorage[m_Current] = ctrlPoints;
            m_CurveContourStorage = new Hashtable<Integer, Point2d[]>();

            m_Vec3CurveStorageRotated = new ArrayList[m_ParallelCurveCnt + 1];
            m_Vec3CurveStorageUnrotated = new ArrayList[m_ParallelCurveCnt + 1];

            // -100 matches no slot index, so the next getVec3Splines3D call recomputes its layers.
            m_LastVec3Splines3DCurrentIndex = -100;
            // Fills all slots and their rotated forms and waits for the worker threads before
            // returning.
            precalcuateCurves(true, true);
        }
    }

    /**
     * Walks the flat triples and adds up segment lengths. Each time the running total reaches 1,
     * it emits a frame at the start of the current segment: pnt[0] is that point, pnt[1] is the
     * point plus the step direction turned by 90 degrees, and pnt[2] is the point raised to z = 1.
     * The total drops by 1 for each emitted frame, so each segment yields at most one frame.
     */
    private ArrayList<RxVector3[]> convertSplineToVec3Curve(double[] splinePnts) {
        ArrayList<RxVector3[]> spline = new ArrayList<RxVector3[]>();

        Point2d prevPoint = new Point2d(splinePnts[0], splinePnts[1]);
        Point2d currPoint = new Point2d();
        double distSum = 0;

        for (int i = 3; i < splinePnts.length; i += 3) {
            currPoint.set(splinePnts[i], splinePnts[i + 1]);
            double dist = prevPoint.distance(currPoint);
            distSum += dist;

            if (distSum >= 1) {
                Point2d newPoint = new Point2d();
                // Position where the running total reaches exactly 1. With prev (0.6,0), curr
                // (1.2,0) and a total of 1.2, the fraction is 1 - 0.2 / 0.6 ≈ 0.67, giving
                // (1.0,0). The frame then sits at (0.6,0) with normal point (0.6,0.4), and a total
                // of 0.2 carries over.
                newPoint.interpolate(prevPoint, currPoint, 1d - (distSum - 1) / dist);
                distSum -= 1;

                RxVector3[] pnt = new RxVector3[3];
                pnt[0] = new RxVector3(prevPoint.x, prevPoint.y, 0);
                pnt[1] = new RxVector3(prevPoint.x - (newPoint.y - prevPoint.y), prevPoint.y + (newPoint.x - prevPoint.x), 0);
                pnt[2] = new RxVector3(prevPoint.x, prevPoint.y, 1);

                spline.add(pnt);
            }

            // Updated whether or not a frame was emitted, so lengths are always measured between
            // neighbouring triples.
            prevPoint.set(currPoint);
        }

        return spline;
    }

    /**
     * Shifts every middle control point sideways by shift = |index - 50| units along the normal of
     * the local spline direction, then builds one spline per side from the shifted points. Because
     * index and 100 - index share the same shift, one call fills both mirror slots of
     * m_Vec3CurveStorage and m_CtrlPntStorage, with the buccal side always in the lower slot.
     */
    private void calculatePanoramicCurve(int index) {
        // Any recomputed curve can change the layers, so the getVec3Splines3D memo is invalidated.
        m_LastVec3Splines3DCurrentIndex = -100;

        double shift = Math.abs(index - (m_ParallelCurveCnt / 2));

        int i, i3;
        Point ctrlPoint;
        double x, y, dx = 0, dy = 0, length;

        //calculate control points
        double[] buccalCtrlsForSpline = new double[m_MiddleCtrlPnts.size() * 3];
        double[] lingualCtrlsForSpline = new double[m_MiddleCtrlPnts.size() * 3];
        LinkedList<Point> buccalCtrls = new LinkedList<Point>();
        LinkedList<Point> lingualCtrls = new LinkedList<Point>();

        ListIterator<Point> iter = m_MiddleCtrlPnts.listIterator();
        for (i = 0; i < m_MiddleCtrlPnts.size(); i++) {
            i3 = 3 * i;
            ctrlPoint = iter.next();
            x = ctrlPoint.x;
            y = ctrlPoint.y;

            // The first point looks forward to the spline's second triple. Later points look back
            // from the triple just before triple i * catmullDivision of m_MiddleSpline.
            if (i == 0) {
                dx = m_MiddleSpline[3] - x;
                dy = m_MiddleSpline[4] - y;
            } else {
                dx = x - m_MiddleSpline[i3 * catmullDivision - 3];
                dy = y - m_MiddleSpline[i3 * catmullDivision - 2];
            }

            // The direction is normalised and scaled to shift, so (dy, -dx) and (-dy, dx) are
            // perpendicular offsets of exactly shift units.
            length = Math.sqrt(dx * dx + dy * dy);
            dx = (dx / length) * shift;
            dy = (dy / length) * shift;

            // Example with shift 20 and direction (1, 0): control point (100, 50) gives buccal
            // (100, 30) and lingual (100, 70).
            buccalCtrlsForSpline[i3] = x + dy;
            buccalCtrlsForSpline[i3 + 1] = y - dx;
            ctrlPoint = new Point((int) (x + dy), (int) (y - dx));
            buccalCtrls.add(ctrlPoint);

            lingualCtrlsForSpline[i3] = x - dy;
            lingualCtrlsForSpline[i3 + 1] = y + dx;
            ctrlPoint = new Point((int) (x - dy), (int) (y + dx));
            lingualCtrls.add(ctrlPoint);
        }

        //generate spline
        boolean buccPos = false;
        // Example: index 30 and index 70 both have shift 20, and both end with buccal in slot 30
        // and lingual in slot 70. Index 50 has shift 0 and writes the same curve into slot 50
        // twice.
        if (m_ParallelCurveCnt / 2 > index) {
            buccPos = true;
        }

        ArrayList<RxVector3[]> parallelVec3Curve = convertSplineToVec3Curve(SplineFactory.createCatmullRom(buccalCtrlsForSpline, catmullDivision));
        if (buccPos) {
            m_Vec3CurveStorage[index] = parallelVec3Curve;
        } else {
            m_Vec3CurveStorage[m_ParallelCurveCnt - index] = parallelVec3Curve;
        }

        parallelVec3Curve = convertSplineToVec3Curve(SplineFactory.createCatmullRom(lingualCtrlsForSpline, catmullDivision));
        if (buccPos) {
            m_Vec3CurveStorage[m_ParallelCurveCnt - index] = parallelVec3Curve;
        } else {
            m_Vec3CurveStorage[index] = parallelVec3Curve;
        }

        if (buccPos) {
            m_CtrlPntStorage[index] = buccalCtrls;
            m_CtrlPntStorage[m_ParallelCurveCnt - index] = lingualCtrls;
        } else {
            m_CtrlPntStorage[m_ParallelCurveCnt - index] = buccalCtrls;
            m_CtrlPntStorage[index] = lingualCtrls;
        }

        // Rotated forms of both slots are dropped so the next lookup rebuilds them from the new
        // curve.
        m_Vec3CurveStorageRotated[index] = null;
        m_Vec3CurveStorageRotated[m_ParallelCurveCnt - index] = null;
        m_Vec3CurveStorageUnrotated[index] = null;
        m_Vec3CurveStorageUnrotated[m_ParallelCurveCnt - index] = null;
    }

    /**
     * Builds a closed outline of the band around curve index. Each frame's unit normal comes from
     * pnt[1] - pnt[0]; one edge, at -halfDepth, is written front to back and the other, at
     * +halfDepth, back to front, so three frames give [-0, -1, -2, +2, +1, +0]. Thickness 2 at
     * pixel size 0.16 gives halfDepth 6.25.
     */
    public Point2d[] calculateContourPoints(int index) {
        int k = 0;

        ArrayList<RxVector3[]> spline = getVec3Spline(index);
        double halfDepth = m_Thickness / (2 * m_PixelSize);

        Point2d[] contourPnts = new Point2d[spline.size() * 2];

        for (RxVector3[] p : spline) {
            RxVector3 corner = p[0];
            RxVector3 uw = p[1];

            uw = uw.sub(corner);
            uw = uw.scale((1d / uw.len()));

            RxVector3 tmp = corner.add(uw.scale(-halfDepth));
            Point2d pnt = new Point2d(tmp.x, tmp.y);

            contourPnts[k] = pnt;

            tmp = corner.add(uw.scale(halfDepth));
            pnt = new Point2d(tmp.x, tmp.y);

            contourPnts[contourPnts.length - k - 1] = pnt;

            k++;
        }

        return contourPnts;
    }

    /**
     * Returns one point per frame, moved by the signed halfDepth along the unit normal, so
     * negative values land on the opposite side. calcVec3Splines3D uses it to build each layer.
     */
    public Point2d[] calculateContourPoints(int index, double halfDepth) {
        int k = 0;

        ArrayList<RxVector3[]> spline = getVec3Spline(index);
        Point2d[] contourPnts = new Point2d[spline.size()];

        for (RxVector3[] p : spline) {
            RxVector3 corner = p[0];
            RxVector3 uw = p[1];

            uw = uw.sub(corner);
            uw = uw.scale((1d / uw.len()));

            RxVector3 tmp = corner.add(uw.scale(halfDepth));
            Point2d pnt = new Point2d(tmp.x, tmp.y);

            contourPnts[k] = pnt;

            k++;
        }

        return contourPnts;
    }

    /**
     * Changes the current slot only when the value differs and lies within the storage bounds, and
     * reports whether it changed; no cache is touched.
     */
    public boolean setSpline(int slice) {
        if (m_Current != slice && slice >= 0 && slice < m_Vec3CurveStorage.length) {
            m_Current = slice;
            return true;
        }

        return false;
    }

    public double getThickness() {
        return m_Thickness;
    }

    public double getSectionDistance() {
        return m_SectionDistance;
    }

    public double getSectionWidth() {
        return m_SectionWidth;
    }

    public int getCurrentSplineIndex() {
        return m_Current;
    }

    /**
     * Out-of-range indices give an empty list. A missing slot is computed directly, without the
     * threaded precalculation, and only the x and y of each frame's pnt[0] are returned.
     */
    public ArrayList<Point2d> getSplinePoints(int index) {
        if (index < 0 || m_Vec3CurveStorage.length < (index + 1)) {
            return new ArrayList<Point2d>();
        }

        if (m_Vec3CurveStorage[index] == null) {
            calculatePanoramicCurve(index);
        }
        ArrayList<RxVector3[]> spline = m_Vec3CurveStorage[index];
        ArrayList<Point2d> splinePnts = new ArrayList<Point2d>();

        for (int i = 0; i < spline.size(); i++) {
            RxVector3 tmp = spline.get(i)[0];
            splinePnts.add(new Point2d(tmp.x, tmp.y));
        }

        return splinePnts;
    }

    /**
     * The list stored by createPanoramicCurve; cleanPrecalculatedCurves leaves it in place.
     */
    public ArrayList<RxVector3[]> getMiddleVec3Spline() {
        return m_MiddleVec3Curve;
    }

    public ArrayList<RxVector3[]> getVec3Spline() {
        return getVec3Spline(m_Current, false, false);
    }

    public ArrayList<RxVector3[]> getVec3Spline(int index) {
        return getVec3Spline(index, false, false);
    }

    public ArrayList<RxVector3[]> getVec3Spline(int index, boolean rotated, boolean rotationDirection) {
        return getVec3Spline(index, rotated, rotationDirection, false);
    }

    public ArrayList<RxVector3[]> getVec3Spline(int index, boolean rotated, boolean rotationDirection, boolean calcHitMiss) {
        return getVec3Spline(index, rotated, rotationDirection, calcHitMiss, true);
    }

    /**
     * Out-of-range indices return an empty, unrotated list. A missing slot first triggers a full
     * precalculation when precalcIfMissing is set; the worker threads pass false, so they never
     * start another precalculation. rotationDirection true selects rotateVecPoints and false
     * selects unrotateVecPoints of the orientation's rotation matrix, each cached per slot. The
     * returned lists are the cached objects themselves, so a caller that changes them changes the
     * cache.
     */
    public ArrayList<RxVector3[]> getVec3Spline(int index, boolean rotated, boolean rotationDirection, boolean calcHitMiss, boolean precalcIfMissing) {
        ArrayList<RxVector3[]> spline = new ArrayList<RxVector3[]>();

        if (index < 0 || index >= m_Vec3CurveStorage.length) {
            spline = new ArrayList<RxVector3[]>();
        } else {
            if (m_Vec3CurveStorage[index] == null) {
                if (precalcIfMissing)
                    precalcuateCurves(true, true);

                // Still empty if the precalculation was skipped or its worker failed on this slot.
                if (m_Vec3CurveStorage[index] == null)
                    calculatePanoramicCurve(index);
                if (calcHitMiss) {
                    m_precalculatedCurvesMiss++;
                }
            } else {
                if (calcHitMiss) {
                    m_precalculatedCurvesHit++;
                }
            }
            spline = (ArrayList<RxVector3[]>) m_Vec3CurveStorage[index];
        }

        if (rotated) {
            if (rotationDirection == true) {
                if (index >= 0 && index < m_Vec3CurveStorageRotated.length) {
                    if (m_Vec3CurveStorageRotated[index] == null) {
                        m_Vec3CurveStorageRotated[index] = m_Orientation.getRotationMatrix().rotateVecPoints(spline); // rotieren
                        if (calcHitMiss) {
                            m_precalculatedCurvesRotatedMiss++;
                        }
                    } else {
                        if (calcHitMiss) {
                            m_precalculatedCurvesRotatedHit++;
                        }
                    }
                    spline = (ArrayList<RxVector3[]>) m_Vec3CurveStorageRotated[index];
                }
            } else {
                if (index >= 0 && index < m_Vec3CurveStorageUnrotated.length) {
                    if (m_Vec3CurveStorageUnrotated[index] == null) {
                        m_Vec3CurveStorageUnrotated[index] = m_Orientation.getRotationMatrix().unrotateVecPoints(spline); // un-rotieren

                        if (calcHitMiss) {
                            m_precalculatedCurvesUnrotatedMiss++;
                        }
                    } else {
                        if (calcHitMiss) {
                            m_precalculatedCurvesUnrotatedHit++;
                        }
                    }
                    spline = (ArrayList<RxVector3[]>) m_Vec3CurveStorageUnrotated[index];
                }
            }
        }
        // The counters only change when calcHitMiss is set, and are logged here together with the
        // slot and whether rotation was requested.
        if (calcHitMiss) {
            RxLogWriter.LOG.debug(String.format("==== getVec3Spline\u00c2\u00a0[%d][R:%d] m_precalculatedCurvesHit/Miss %d/%d, m_precalculatedCurvesRotatedHit/Miss %d/%d, m_precalculatedCurvesUnrotatedHit/Miss %d/%d ===== ",
                    index, (rotated) ? 1 : 0,
                    m_precalculatedCurvesHit, m_precalculatedCurvesMiss,
                    m_precalculatedCurvesRotatedHit, m_precalculatedCurvesRotatedMiss,
                    m_precalculatedCurvesUnrotatedHit, m_precalculatedCurvesUnrotatedMiss));
        }
        return spline;
    }

    /**
     * Shallow copy: the list is new, but the Point objects are shared with this curve.
     */
    public LinkedList<Point> getMiddleCtrlPoints() {
        return (LinkedList) m_MiddleCtrlPnts.clone();
    }

    public LinkedList<Point> getCtrlPoints() {
        return getCtrlPoints(m_Current);
    }

    /**
     * Computes the slot on demand, which also fills its mirror, and returns a shallow copy as
     * getMiddleCtrlPoints does.
     */
    public LinkedList<Point> getCtrlPoints(int index) {
        if (index < 0 || index >= m_Vec3CurveStorage.length) {
            return new LinkedList<Point>();
        }

        if (m_CtrlPntStorage[index] == null) {
            calculatePanoramicCurve(index);
        }
        return (LinkedList) m_CtrlPntStorage[index].clone();
    }

    public Point2d[] getContourPoints() {
        return getContourPoints(m_Current);
    }

    /**
     * Contours are cached per slot, and the cached array itself is returned.
     */
    public Point2d[] getContourPoints(int index) {
        Point2d[] contourPnts;
        Integer key = new Integer(index);
        if (m_CurveContourStorage.containsKey(key)) {
            return m_CurveContourStorage.get(key);
        }

        contourPnts = calculateContourPoints(index);
        m_CurveContourStorage.put(key, contourPnts);

        return contourPnts;
    }

    /**
     * Counts the unit-spaced frames of the slot, computing the slot first if needed.
     */
    public int getPanoramicWidth(int index) {
        return getVec3Spline(index).size();
    }

    /**
     * Returns 100, although the storage arrays hold slots 0 to 100.
     */
    public int getSplineCount() {
        return m_ParallelCurveCnt;
    }

    public boolean getSharpen() {
        return m_Sharpen;
    }

    public boolean getAutoLevels() {
        return m_AutoLevels;
    }

    public boolean getNoiseReduction() {
        return m_NoiseReduction;
    }

    public double getSplineDistance() {
        return m_SplineDistance;
    }

    public int getCatmullDivision() {
        return catmullDivision;
    }

    /**
     * Stays 0 until setThickness has run.
     */
    public int getPointsPerVoxel() {
        return pointsPerVoxel;
    }

    /**
     * The autofocus lists are plain holders: the reference passed in is stored and returned as is.
     */
    public void setPanoramicAutofocusSlices(ArrayList<ArrayList<RxVector3[]>> points) {
        m_PanoramicAutofocusSlices = points;
    }

    public ArrayList<ArrayList<RxVector3[]>> getPanoramicAutofocusSlices() {
        return m_PanoramicAutofocusSlices;
    }

    public void setPanoramicAutofocusCurve(ArrayList<ArrayList<RxVector3[]>> points) {
        m_PanoramicAutofocusCurve = points;
    }

    public ArrayList<ArrayList<RxVector3[]>> getPanoramicAutofocusCurve() {
        return m_PanoramicAutofocusCurve;
    }

    public void setPanoramicAutofocusSurface(ArrayList<ArrayList<RxVector3[]>> points) {
        m_PanoramicAutofocusSurface = points;
    }

    public ArrayList<ArrayList<RxVector3[]>> getPanoramicAutofocusSurface() {
        return m_PanoramicAutofocusSurface;
    }

    public void setPanoramicAutofocusCurveRendRotated(ArrayList<ArrayList<RxVector3[]>> points) {
        m_PanoramicAutofocusCurveRendRotated = points;
    }

    public ArrayList<ArrayList<RxVector3[]>> getPanoramicAutofocusCurveRendRotated() {
        return m_PanoramicAutofocusCurveRendRotated;
    }

    /**
     * Cache statistics, reset by precalcuateCurves when asked and by cleanPrecalculatedCurves;
     * only calls with calcHitMiss set change them.
     */
    private volatile long m_precalculatedCurvesHit = 0;
    private volatile long m_precalculatedCurvesMiss = 0;
    private volatile long m_precalculatedCurvesRotatedHit = 0;
    private volatile long m_precalculatedCurvesRotatedMiss = 0;
    private volatile long m_precalculatedCurvesUnrotatedHit = 0;
    private volatile long m_precalculatedCurvesUnrotatedMiss = 0;


    /**
     * Splits the slot range into one contiguous block per available processor; for example, 101
     * slots over 4 processors give [0,25), [25,50), [50,75) and [75,101). Each thread builds the
     * plain, unrotated and rotated forms of the slots in its block. Because computing a slot also
     * writes its mirror, a thread can write slots outside its own block. With waitTillFinished
     * false, the caller returns at once and a separate thread does the joining.
     */
    private void precalcuateCurves(boolean resetStats, boolean waitTillFinished) {
        if (resetStats) {
            m_precalculatedCurvesHit = 0;
            m_precalculatedCurvesMiss = 0;
            m_precalculatedCurvesRotatedHit = 0;
            m_precalculatedCurvesRotatedMiss = 0;
            m_precalculatedCurvesUnrotatedHit = 0;
            m_precalculatedCurvesUnrotatedMiss = 0;
        }
        System.currentTimeMillis();
        int cpus = Runtime.getRuntime().availableProcessors();
        final Thread[] threads = new Thread[cpus];
        for (int cc = 0; cc < cpus; cc++) {
            final int startw = (cc * m_Vec3CurveStorage.length) / cpus;
            final int endw = (cc == cpus - 1) ? m_Vec3CurveStorage.length : (((cc + 1) * m_Vec3CurveStorage.length) / cpus);
            threads[cc] = new Thread(new Runnable() {

                @Override
                public void run() {
                    for (int slice = startw; slice < endw; slice++) {

                        try {
                            getVec3Spline(slice, false, false, false, false);
                            getVec3Spline(slice, true, false, false, false);
                            getVec3Spline(slice, true, true, false, false);
                        } catch (Exception ex) {
                            RxLogWriter.LOG.debug(ex);
                        }
                    }
                }
            });
            threads[cc].start();
        }
        if (waitTillFinished) {
            for (int cc = 0; cc < cpus; cc++) {
                try {
                    threads[cc].join();
                } catch (Exception ex) {
                    RxLogWriter.LOG.debug(ex);
                }
            }
        } else {
            Thread waiter = new Thread(new Runnable() {
                @Override
                public void run() {
                    System.currentTimeMillis();
                    for (int cc = 0; cc < cpus; cc++) {
                        try {
                            threads[cc].join();
                        } catch (Exception ex) {
                            RxLogWriter.LOG.debug(ex);
                        }
                    }
                }
            });
            waiter.start();
        }

    }

    /**
     * Drops every slot of the three curve caches, including the middle one, so the next lookup
     * rebuilds them from the middle control points, with slot 50 rebuilt at zero shift. Control
     * points, contours and the middle curve list are kept.
     */
    public void cleanPrecalculatedCurves() {
        RxLogWriter.LOG.debug("PanoramicCurve " + getId() + " cleanPrecalculatedCurves()");
        for (int slice = 0; slice < m_Vec3CurveStorage.length; slice++) {
            if (m_Vec3CurveStorage != null)
                m_Vec3CurveStorage[slice] = null;
            if (m_Vec3CurveStorageRotated != null)
                m_Vec3CurveStorageRotated[slice] = null;
            if (m_Vec3CurveStorageUnrotated != null)
                m_Vec3CurveStorageUnrotated[slice] = null;
        }
        m_precalculatedCurvesHit = 0;
        m_precalculatedCurvesMiss = 0;
        m_precalculatedCurvesRotatedHit = 0;
        m_precalculatedCurvesRotatedMiss = 0;
        m_precalculatedCurvesUnrotatedHit = 0;
        m_precalculatedCurvesUnrotatedMiss = 0;
        m_LastVec3Splines3D = null;
        m_LastVec3Splines3DCurrentIndex = -100;
    }

    public void debugDump() {
        RxDebug.print("PanoramicCurve ID:"+getId());
        RxDebug.print("Thickness:"+getThickness());
        RxDebug.print("SplineCount: "+getSplineCount());
        RxDebug.print("SplineDistance: "+getSplineDistance());
        RxDebug.print("CatmullDivision: "+getCatmullDivision());
        RxDebug.print("SectionDistance: "+getSectionDistance());
        RxDebug.print("SectionWidth: "+getSectionWidth());
        RxDebug.print("DepthSteps: "+m_DepthSteps);
        RxDebug.print("pixelSize: "+m_PixelSize);

    }

    /**
     * Logs the outer size, the first inner size and the first array length. It returns silently
     * when the outer list is null or empty, or when its first element or that element's first
     * entry is null.
     */
    public static void printArraySize(String str, ArrayList<ArrayList<RxVector3[]>> array) {
        if (array==null || array.isEmpty()  ) return;
        if (array.get(0)==null) return;
        if (array.get(0).get(0)==null) return;
        RxLogWriter.LOG.debug(str + array.size() + "x" + array.get(0).size() + "x" + array.get(0).get(0).length + " points");
    }

    public static void printArraySize2(String str, ArrayList<RxVector3[]> array) {
        if (array==null || array.isEmpty()  ) return;
        if (array.get(0)==null) return;
        RxLogWriter.LOG.debug(str + array.size() + "x" + array.get(0).length + " points");
    }

    /**
     * Memo of the last getVec3Splines3D result; -100 in the index field or null in the list forces
     * a rebuild.
     */
    ArrayList<ArrayList<RxVector3[]>> m_LastVec3Splines3D = null;
    int m_LastVec3Splines3DCurrentIndex = 0;
    int m_LastVec3Splines3DCount = 0;

    /**
     * Returns the memoised layers when index and count match the last call; otherwise it rebuilds
     * and remembers them. Every matching caller receives the same list object.
     */
    public ArrayList<ArrayList<RxVector3[]>> getVec3Splines3D(int currentIndex, int count) {
        if (m_LastVec3Splines3D != null && m_LastVec3Splines3DCurrentIndex == currentIndex && m_LastVec3Splines3DCount == count) {
            return m_LastVec3Splines3D;
        } else {
            m_LastVec3Splines3D = calcVec3Splines3D(currentIndex, count);
            m_LastVec3Splines3DCurrentIndex = currentIndex;
            m_LastVec3Splines3DCount = count;
            return m_LastVec3Splines3D;
        }
    }

    public ArrayList<ArrayList<RxVector3[]>> calcVec3Splines3D(int currentIndex, int count) {

        // Layer spacing is the spline distance in curve units; with the defaults this is 2 / 0.16
        // = 12.5.
        double distance = getSplineDistance() / m_PixelSize;
        double offset = 0;
        boolean bDebug = false;

        ArrayList<ArrayList<RxVector3[]>> splines = new ArrayList<ArrayList<RxVector3[]>>();
        double[] layerDeepths = new double[count];
        // layer depths placed symmetrically around the current curve
        for (int i = 0; i < (count / 2); i++) {
            double depth = ((count / 2) - i) * distance;
            layerDeepths[i] = -depth + offset;
            layerDeepths[count - i - 1] = depth + offset;
        }

        for (int i = 0; i < layerDeepths.length; i++) {
            // Every depth is shifted by two spacings, so count 4 yields contour offsets of 0,
            // 12.5, 37.5 and 50.
            double halfdepth = layerDeepths[i] + 2 * distance;
            ArrayList<RxVector3[]> spline = new ArrayList<RxVector3[]>();
            Point2d[] points = calculateContourPoints(currentIndex, halfdepth);
            // Contours with two points or fewer give an empty layer. Otherwise each point except
            // the last yields a frame in the layout of convertSplineToVec3Curve, so a layer has
            // one frame fewer than the curve, and its normal length equals the gap to the next
            // point.
            if (points.length > 2) {
                Point2d prevPoint = points[0];
                for (int j = 1; j < points.length; j++) {
                    Point2d newPoint = points[j];
                    RxVector3[] pnt = new RxVector3[3];
                    pnt[0] = new RxVector3(prevPoint.x, prevPoint.y, 0);
                    pnt[1] = new RxVector3(prevPoint.x - (newPoint.y - prevPoint.y), prevPoint.y + (newPoint.x - prevPoint.x), 0);
                    pnt[2] = new RxVector3(prevPoint.x, prevPoint.y, 1);
                    // Copies into the array's first element, which only this loop reads; the
                    // frames themselves hold new vectors.
                    prevPoint.set(newPoint);
                    spline.add(pnt);
                }
            }
            splines.add(spline);
        }
        return splines;
    }
}
