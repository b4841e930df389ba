/*
 * Models a box- or ellipsoid-shaped 3D region of interest as eight world-space corners and shows
 * it in three orthogonal slice views. Clicks in a view build the corners through the matching
 * add*Point method. update2DElements then rotates the corners back into the axial, coronal and
 * sagittal frames, rebuilds each view's four handles and its label, and empties the per-slice
 * outline cache. visibleOnSlice must fill that cache for a slice before the *Contains hit tests,
 * the *Move drag handlers or drawOnImage can use it. Statistics and volumes feed updateLabel,
 * whose strings drawOnImage renders in a box beside the outline.
 */
package torrotor.panoramic;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import belsatec.res.ResBase;

import torrotor.ui.CubeOrientation;
import torrotor.ui.SlicePanel;

import ralradex.tools.RxLogWriter;

import sellemex.math.RxMathUtils;
import sellemex.math.RxVector3;
import sellemex.tools.PointProjection;
import sellemex.types_3d.RotationMatrix;

/**
 * m_Type selects the shape. Codes 9, 11, 14, 16 and 17 are cut, hit-tested and measured as boxes,
 * and every other code as an ellipsoid; codes 11, 12, 14 and 17 count as region ROIs. m_Movement
 * records what the last hit test grabbed: -1 for nothing, 0 for the whole body, 2 for a label, and
 * one of the POINT_TRANSLATION constants for a corner handle.
 */
public class ROI3D extends ROI2D {

    /**
     * Drag modes stored in m_Movement when a handle is grabbed. sagittalContains sets X,
     * coronalContains sets Y and axialContains sets Z, and each *Move method reacts only to its
     * own value or to 2.
     */
    public static final int POINT_TRANSLATION_X = 6;
    public static final int POINT_TRANSLATION_Y = 7;
    public static final int POINT_TRANSLATION_Z = 8;
    /**
     * These three also serve as m_Type codes. AXIAL (9) and CORONAL (11) are box types, toRegion
     * turns 9 into 11, and regionROI accepts 11 but not 9.
     */
    public static final int AXIAL = 9;
    public static final int SAGITTAL = 10;
    public static final int CORONAL = 11;

    // Labels
    public Label2D m_LabelS;
    /**
     * Each view has one label, created lazily by update2DElements with index 0 for sagittal, 1 for
     * coronal and 2 for axial. drawOnImage compares that index with m_AttachedIndex to colour a
     * label that is being dragged.
     */
    public Label2D m_LabelC;
    public Label2D m_LabelA;
    private AffineTransform m_ScaleTrans = new AffineTransform();
    /**
     * Volumes appear with exactly three decimals, so 0.5 prints as 0.500.
     */
    protected DecimalFormat m_VolumeFormat = new DecimalFormat("0.000");

    // Geometry dims
    protected double m_XDim;
    /**
     * These hold the world box's edge lengths in voxels, measured from corner 0 to corners 1, 3
     * and 5, and update2DElements refreshes them. They are multiplied by m_PixelSize for the label
     * sizes and the volume.
     */
    protected double m_YDim;
    protected double m_ZDim;
    /**
     * Label text built by updateLabel. The two area strings are filled only for type 17.
     */
    private String m_StrVol;
    private String m_StrMinArea;
    private String m_StrMaxArea;
    /**
     * m_ZSize bounds the third axis in pointInLimits and movementInLimits, alongside the inherited
     * X and Y sizes. m_MaxZ pairs with the inherited m_MinZ as the rounded bounding box kept by
     * updateLimits and shifted by body drags.
     */
    private int m_ZSize;
    private int m_MaxZ;
    // Projection points
    protected Vector<PointProjection> m_CtrlPntProjectionA = new Vector<PointProjection>();
    /**
     * Each view gets four screen handles, created once by update2DElements. Axial shows corners 0,
     * 1, 2, 3 as (x, y), sagittal 0, 3, 6, 5 as (y, z), and coronal 0, 1, 4, 5 as (x, z), so
     * handle index i names a different corner in each view.
     */
    protected Vector<PointProjection> m_CtrlPntProjectionC = new Vector<PointProjection>();
    protected Vector<PointProjection> m_CtrlPntProjectionS = new Vector<PointProjection>();
    protected Vector<Point3f> m_AirwaysSpline = new Vector<Point3f>();
    protected Point3d[] m_AirwaysHiResSpline = null;
    protected Vector<Point3f> m_AirwaysSpline3D = new Vector<Point3f>();
    protected Point3d[] m_AirwaysHiResSpline3D = null;
    protected Vector<Point3f> m_AirwaysSliceSpline = new Vector<Point3f>();
    protected Point3d[] m_AirwaysHiResSliceSpline = null;
    protected Point3d[] m_AirwaysHiResCSSpline = null;
    private float[] m_AirwaysAreas;
    /**
     * Holds -1 until a caller sets it; this class only stores and returns it.
     */
    private int m_FocusPositionOnAirwaysSpline = -1;
    // 3D points
    private Point3d[] m_CtrlPnts3D = new Point3d[8];
    /**
     * The same corners in the axial, coronal and sagittal frames, obtained by unrotating world
     * corners with the DIR_Z, DIR_Y and DIR_X matrices. update2DElements rewrites them, and the
     * drag handlers edit them and rotate the result back into m_CtrlPnts3D.
     */
    private Point3d[] m_CtrlPnts3DA = null;
    private Point3d[] m_CtrlPnts3DC = null;
    private Point3d[] m_CtrlPnts3DS = null;
    // Build methods variables
    private boolean m_FirstX = true;
    private boolean m_FirstY = true;
    private boolean m_FirstZ = true;
    /**
     * The first click makes a box twice this deep, 10 voxels with 5.0. On later clicks this is
     * also the smallest accepted in-plane side.
     */
    private double m_MinDepth = 5.0;
    // Extended label mode, toggled on activation
    private boolean m_BigMode = false;
    // Region
    private Point3d m_SeedPoint;
    /**
     * The seed projected into each view: axial keeps (x, y), coronal (x, z) and sagittal (y, z).
     * update2DElements recomputes them, and they stay null while no seed is set.
     */
    private Point2d m_SeedPointA;
    private Point2d m_SeedPointC;
    private Point2d m_SeedPointS;
    private Color m_RegionColor;
    private String m_StrRegionVol;
    /**
     * Voxel count of the region. updateLabel multiplies it by pixel size cubed and divides by 1000
     * for display.
     */
    private int m_RegionVol;
    private double m_MinAirwayArea;
    private double m_MaxAirwayArea;
    private int m_GlobalThreshold;
    private int m_LocalThreshold;
    private int m_FilterOptions;
    // String parameters and positions
    private double m_LabelShiftAX;
    private double m_LabelShiftSX;
    private double m_LabelShiftCX;
    // 3D Data
    private CubeOrientation m_CO;
    /**
     * Each flag is true when the box axis normal to that view lines up with the view's base
     * vector. Only then are the view's handles shown and its outline drawn solid; otherwise the
     * outline is dotted.
     */
    private boolean m_IsParallelA;
    private boolean m_IsParallelS;
    private boolean m_IsParallelC;
    /**
     * One-pixel dotted pen for outlines of a box that is tilted relative to the view.
     */
    private Stroke m_DotStroke;
    /**
     * Outline polygons in image coordinates, keyed by view letter plus slice number, e.g. "Z42".
     * Only visibleOnSlice adds entries, and only non-empty ones; every update2DElements replaces
     * the whole table with an empty one.
     */
    private Hashtable<String, Vector<Point2d>> m_CutLineCache = new Hashtable<String, Vector<Point2d>>();

    // /////////////////////////////////////////////////////////////////////
    // Constructor
    // /////////////////////////////////////////////////////////////////////
    public ROI3D(Stroke stroke, Color color, boolean limitCheck, double pixelSize, String moduleKey, int type,
            CubeOrientation orientation) {
        super(stroke, color, limitCheck, pixelSize, moduleKey, type);
        // m_CO supplies the rotation matrices, base vectors, plane and box transforms and the
        // cross position that every geometric step relies on, so it must be non-null.
        m_CO = orientation;

        m_Type = type;

        float dash[] = { 2.0f };
        // The dash array {2} gives 2 pixels on and 2 off, with round caps.
        m_DotStroke = new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL, 2.0f, dash, 2.0f);
    }

    // /////////////////////////////////////////////////////////////////////
    // Parameters set
    // /////////////////////////////////////////////////////////////////////
    // Set data dimensions
    @Override
    public void setDataDimensions(int xSize, int ySize, int zSize) {
        // Only stores the sizes, and pointInLimits rejects every point while any size is zero. It
        // must therefore run before the add*Point methods can accept clicks.
        m_XSize = xSize;
        m_YSize = ySize;
        m_ZSize = zSize;
    }

    // Set focus point on Airways spline
    public void setFocusPositionOnAirwaysSpline(int pos) {
        // Stored only; -1 means no position has been set.
        m_FocusPositionOnAirwaysSpline = pos;
    }

    public int getFocusPositionOnAirwaysSpline() {
        return m_FocusPositionOnAirwaysSpline;
    }

    public void setAirwaysAreas(float[] airwaysAreas) {
        m_AirwaysAreas = airwaysAreas;
    }

    public float[] getAirwaysAreas() {
        return m_AirwaysAreas;
    }

    // Set/reset activated mode
    @Override
    public void setActivated(boolean mode) {
        // Activating while already active still flips m_BigMode, so repeated activation alternates
        // between short and extended labels. Deactivating always returns to the short label.
        if (mode)
            m_BigMode = !m_BigMode;
        else
            m_BigMode = false;
        m_Activated = mode;
    }

    // Other 2D overrides
    @Override
    public void addPoint(Point pnt, int wDir, int hDir) {
    }

    /**
     * The inherited 2D point-adding calls are ignored here. Corners come only from addAxialPoint,
     * addSagittalPoint, addCoronalPoint, addSagittalExtremes or setCtrlPoints.
     */
    @Override
    public void addPoint(Point pnt) {
    }

    @Override
    public void addPoint(double x, double y, Label2D lp) {
    }

    /**
     * Keeps the caller's array itself, not a copy, so later edits by either side are shared. The
     * array must hold eight corners in the layout of m_CtrlPnts3D. Setting m_Done lets
     * visibleOnSlice and drawOnImage proceed without any clicks.
     */
    public void setCtrlPoints(Point3d[] points) {
        m_CtrlPnts3D = points;
        updateLimits();
        m_Done = true;
        update2DElements();
    }

    /**
     * The airway spline setters and getters below only keep references for callers; none of the
     * geometry in this class reads them.
     */
    public void setAirwaysSpline(Vector<Point3f> airwaysSpline) {
        m_AirwaysSpline = airwaysSpline;
    }

    public Vector<Point3f> getAirwaysSpline() {
        return m_AirwaysSpline;
    }

    public void setAirwaysSpline3D(Vector<Point3f> airwaysSpline3D) {
        m_AirwaysSpline3D = airwaysSpline3D;
    }

    public Vector<Point3f> getAirwaysSpline3D() {
        return m_AirwaysSpline3D;
    }

    public void setAirwaysHiResSpline3D(Point3d[] airwaysSplineHiRes3D) {
        m_AirwaysHiResSpline3D = airwaysSplineHiRes3D;
    }

    public Point3d[] getAirwaysHiResSpline3D() {
        return m_AirwaysHiResSpline3D;
    }

    public void setAirwaysHiResSpline(Point3d[] spline) {
        m_AirwaysHiResSpline = spline;
    }

    public Point3d[] getAirwaysHiResSpline() {
        return m_AirwaysHiResSpline;
    }

    public void setAirwaysHiResCSSpline(Point3d[] spline) {
        m_AirwaysHiResCSSpline = spline;
    }

    public Point3d[] getAirwaysHiResCSSpline() {
        return m_AirwaysHiResCSSpline;
    }

    public void setAirwaysSliceSpline(Vector<Point3f> airwaysSpline) {
        m_AirwaysSliceSpline = airwaysSpline;
    }

    public Vector<Point3f> getAirwaysSliceSpline() {
        return m_AirwaysSliceSpline;
    }

    public void setAirwaysHiResSliceSpline(Point3d[] spline) {
        m_AirwaysHiResSliceSpline = spline;
    }

    /**
     * The rows are the unit directions of edges 0-1, 0-3 and 0-5 in image space, so the matrix
     * maps an image vector to box-axis components, and the returned inverse maps box-axis
     * components back to image space. For a right-angled box the rows are orthonormal and the
     * inverse equals the transpose. If two edges are parallel the matrix is singular and vecmath's
     * invert throws.
     */
    public Matrix3d getRotationMatrixFromROIToImage() {
        Matrix3d mtx = new Matrix3d();

        Point3d[] pnts = this.getCtrlPoints();
        Vector3d vX = new Vector3d(pnts[1].x - pnts[0].x, pnts[1].y - pnts[0].y, pnts[1].z - pnts[0].z);
        Vector3d vY = new Vector3d(pnts[3].x - pnts[0].x, pnts[3].y - pnts[0].y, pnts[3].z - pnts[0].z);
        Vector3d vZ = new Vector3d(pnts[5].x - pnts[0].x, pnts[5].y - pnts[0].y, pnts[5].z - pnts[0].z);
        vX.normalize();
        vY.normalize();
        vZ.normalize();
        mtx.setRow(0, vX);
        mtx.setRow(1, vY);
        mtx.setRow(2, vZ);
        mtx.invert();
        return mtx;
    }

    /**
     * Rebuilds the view copies, handles and labels from unchanged world corners, so a new
     * orientation in m_CO changes only how the box is shown.
     */
    public void viewPointChanged() {
        update2DElements();
    }

    /**
     * The array is copied but the Point3d objects are shared. A caller may reorder the returned
     * array freely, but editing a returned point changes the ROI.
     */
    public Point3d[] getCtrlPoints() {
        return m_CtrlPnts3D.clone();
    }

    // /////////////////////////////////////////////////////////////////////
    // Add point data (axial)
    // /////////////////////////////////////////////////////////////////////
    public void addAxialPoint(int x, int y, int z, int wDir, int hDir, boolean symmetric) {
        // Change point in case of direction is neg
        if (wDir < 0)
            x = m_XSize - x;
        // Flipped views are mirrored first, x above and y here, so the rest works in unflipped
        // voxels; y = 30 in a flipped 512-high view becomes 482.
        if (hDir < 0)
            y = m_YSize - y;
        // Check for valid point
        if (!pointInLimits(x, y, z))
            return;
        // Initialize rotation matrix
        RotationMatrix matrix = m_CO.getRotationMatrix(CubeOrientation.DIR_Z);

        // The first accepted click makes a flat box. All eight corners get the click's x and y,
        // corners 0-3 sit at z minus m_MinDepth and corners 4-7 at z plus it, and m_First is
        // cleared. If either depth falls outside the volume, the click is dropped and m_First
        // stays set. Every later call treats the click as the opposite corner of the axial
        // rectangle.
        if (m_First) {
            // Add first axial point
            if (!pointInLimits(x, y, z - m_MinDepth) || !pointInLimits(x, y, z + m_MinDepth))
                return;
            // Create 3D points
            if (m_CtrlPnts3DA == null)
                m_CtrlPnts3DA = new Point3d[8];
            // Nonrotated points
            for (int i = 0; i < 4; i++) {
                // Each corner is stored twice: once unrotated in the axial frame and once rotated
                // into world space.
                Point3d pnt3d = new Point3d(x, y, z - m_MinDepth);
                m_CtrlPnts3DA[i] = pnt3d;
                m_CtrlPnts3D[i] = matrix.rotatePnt(pnt3d);
            }
            for (int i = 4; i < 8; i++) {
                Point3d pnt3d = new Point3d(x, y, z + m_MinDepth);
                m_CtrlPnts3DA[i] = pnt3d;
                m_CtrlPnts3D[i] = matrix.rotatePnt(pnt3d);
            }

            // m_Done stays false, so visibleOnSlice reports nothing until the box gets real size.
            m_First = false;
        } else {
            // Check for enough spatial distance
            Point3d newPnt = new Point3d(x, y, z);
            // The reference is axial corner 0 as last rebuilt by update2DElements. The click must
            // be at least 2·m_MinDepth from it in 3D, counting the z gap; with the defaults,
            // (100,100,45) to (130,120,50) is about 36.4, which is accepted.
            Point3d corner = m_CtrlPnts3DA[0];
            if (newPnt.distance(corner) < 2.0 * m_MinDepth)
                return;
            // Calculate min coords
            double cornerX = Math.min(corner.x, x);
            // The rectangle starts at the smaller coordinate, so dragging left or up from corner 0
            // still gives a positive width.
            double cornerY = Math.min(corner.y, y);
            // Calculate dimensions
            double w, h;
            // In a view flipped in width, the width is measured from corner 2 (max x, max y)
            // instead of corner 0; height follows the same rule for a vertical flip.
            if (wDir > 0)
                w = Math.abs(corner.x - x);
            else
                w = Math.abs(m_CtrlPnts3DA[2].x - x);
            if (hDir > 0)
                h = Math.abs(corner.y - y);
            else
                h = Math.abs(m_CtrlPnts3DA[2].y - y);
            // Both sides must reach m_MinDepth; a rejected click leaves the box unchanged.
            if (w < m_MinDepth || h < m_MinDepth)
                return;
            // Make projection symmetric if necessary
            double dim;
            // Symmetric mode widens the shorter side to a square and uses that side as depth.
            // Otherwise the rectangle keeps its sides and the depth equals the shorter one. For
            // w=30 and h=20, symmetric gives 30×30×30 and non-symmetric gives 30×20×20.
            if (symmetric) {
                // Make symmetric square projection
                dim = Math.max(w, h);
                w = dim;
                h = dim;
            } else {
                // Make symmetryc depth projection w/o changing original plane
                // points
                dim = Math.min(w, h);
            }
            // The depth is centred on the clicked slice, so dim 20 at z=50 spans z 40 to 60. The
            // check below tests the far rectangle corner at both depths, which bounds every corner
            // because the near corner came from points already in limits.
            double halfd = 0.5 * dim;
            // Check variable planes points are in limits
            if (!pointInLimits((cornerX + w), (cornerY + h), (z - halfd))
                    || !pointInLimits((cornerX + w), (cornerY + h), (z + halfd)))
                return;
            // Calculate point
            // Control point 0 (min X, min Y, dim)
            Point3d ctrlPnt0 = new Point3d(cornerX, cornerY, (z - halfd));
            // Corners are written straight into world space. The axial copy is refreshed from them
            // by update2DElements below.
            m_CtrlPnts3D[0] = matrix.rotatePnt(ctrlPnt0);
            // Control point 5 (min X, min Y, dim)
            Point3d ctrlPnt5 = new Point3d(cornerX, cornerY, (z + halfd));
            m_CtrlPnts3D[5] = matrix.rotatePnt(ctrlPnt5);
            // Control point 1 (max X, min Y, dim)
            Point3d ctrlPnt1 = new Point3d(cornerX + w, cornerY, (z - halfd));
            m_CtrlPnts3D[1] = matrix.rotatePnt(ctrlPnt1);
            // Control point 4 (max X, min Y, dim)
            Point3d ctrlPnt4 = new Point3d((cornerX + w), cornerY, (z + halfd));
            m_CtrlPnts3D[4] = matrix.rotatePnt(ctrlPnt4);
            // Control point 2 (max X, max Y, dim)
            Point3d ctrlPnt2 = new Point3d((cornerX + w), (cornerY + h), (z - halfd));
            m_CtrlPnts3D[2] = matrix.rotatePnt(ctrlPnt2);
            // Control point 7(max X, max Y, dim)
            Point3d ctrlPnt7 = new Point3d((cornerX + w), (cornerY + h), (z + halfd));
            m_CtrlPnts3D[7] = matrix.rotatePnt(ctrlPnt7);
            // Control point 3 (min X, max Y, dim)
            Point3d ctrlPnt3 = new Point3d(cornerX, (cornerY + h), (z - halfd));
            m_CtrlPnts3D[3] = matrix.rotatePnt(ctrlPnt3);
            // Control point 6 (min X, max Y, dim)
            Point3d ctrlPnt6 = new Point3d(cornerX, (cornerY + h), (z + halfd));
            m_CtrlPnts3D[6] = matrix.rotatePnt(ctrlPnt6);

            // Completing the box marks it done, recomputes the bounds, and rebuilds views,
            // handles, cache and label from the new world corners.
            m_Done = true;
            updateLimits();
            update2DElements();
        }
    }

    // /////////////////////////////////////////////////////////////////////
    // Add point data (sagittal)
    // /////////////////////////////////////////////////////////////////////
    // Add sagittal extremes
    public void addSagittalExtremes(Point3d vMin, Point3d vMax, int wDir, int hDir) {
        // Change point in case of direction is neg
        if (wDir < 0) {
            // Mirrors and clamps the caller's vMin and vMax in place, so the caller sees changed
            // coordinates afterwards. Sagittal views show y across and z down, so flips mirror
            // those two axes.
            vMin.y = m_YSize - vMin.y;
            vMax.y = m_YSize - vMax.y;
        }
        if (hDir < 0) {
            vMin.z = m_ZSize - vMin.z;
            vMax.z = m_ZSize - vMax.z;
        }

        // Clamp points into data limits
        // Point min
        vMin.x = Math.max(0, vMin.x);
        // Each coordinate is clamped into 0..size-1; x = -3 becomes 0, and x = 600 in a 512-wide
        // volume becomes 511. vMin and vMax are not reordered.
        vMin.x = Math.min(m_XSize - 1, vMin.x);
        vMin.y = Math.max(0, vMin.y);
        vMin.y = Math.min(m_YSize - 1, vMin.y);
        vMin.z = Math.max(0, vMin.z);
        vMin.z = Math.min(m_ZSize - 1, vMin.z);

        // Point max
        vMax.x = Math.max(0, vMax.x);
        vMax.x = Math.min(m_XSize - 1, vMax.x);
        vMax.y = Math.max(0, vMax.y);
        vMax.y = Math.min(m_YSize - 1, vMax.y);
        vMax.z = Math.max(0, vMax.z);
        vMax.z = Math.min(m_ZSize - 1, vMax.z);

        // Create 3D points
        if (m_CtrlPnts3DS == null)
            m_CtrlPnts3DS = new Point3d[8];

        // Calculate point
        // Control point 0 (min X, min Y, min Z)
        m_CtrlPnts3DS[0] = new Point3d(vMin.x, vMin.y, vMin.z);
        // Control point 1 (max X, min Y, min Z)
        m_CtrlPnts3DS[1] = new Point3d(vMax.x, vMin.y, vMin.z);
        // Control point 2 (max X, max Y, min Z)
        m_CtrlPnts3DS[2] = new Point3d(vMax.x, vMax.y, vMin.z);
        // Control point 3 (min X, max Y, min Z)
        m_CtrlPnts3DS[3] = new Point3d(vMin.x, vMax.y, vMin.z);
        // Control point 4 (max X, min Y, max Z)
        m_CtrlPnts3DS[4] = new Point3d(vMax.x, vMin.y, vMax.z);
        // Control point 5 (min X, min Y, max Z)
        m_CtrlPnts3DS[5] = new Point3d(vMin.x, vMin.y, vMax.z);
        // Control point 6 (min X, max Y, max Z)
        m_CtrlPnts3DS[6] = new Point3d(vMin.x, vMax.y, vMax.z);
        // Control point 7 (max X, max Y, max Z)
        m_CtrlPnts3DS[7] = new Point3d(vMax.x, vMax.y, vMax.z);

        // Initialize rotation matrix
        RotationMatrix matrix = m_CO.getRotationMatrix(CubeOrientation.DIR_X);

        // Rotated points
        for (int i = 0; i < 8; i++) {
            // Corners are built in the sagittal frame and rotated by the DIR_X matrix into world
            // space.
            m_CtrlPnts3D[i] = matrix.rotatePnt(m_CtrlPnts3DS[i]);
        }

        // This path sets the whole box in one call and marks it complete, so no second click is
        // expected.
        m_First = false;
        m_Done = true;
        updateLimits();
        update2DElements();
    }

    // Add point data (sagittal)
    public void addSagittalPoint(int x, int y, int z, int wDir, int hDir, boolean symmetric) {
        // Uses m_MinDepth as the half depth.
        addSagittalPoint(x, y, z, wDir, hDir, symmetric, m_MinDepth);
    }

    // Add point data (sagittal)
    public void addSagittalPoint(int x, int y, int z, int wDir, int hDir, boolean symmetric, double minDepth) {
        // Change point in case of direction is neg
        if (wDir < 0)
            y = m_YSize - y;
        // Sagittal views show y across and z down, so flips mirror y and z rather than x.
        if (hDir < 0)
            z = m_ZSize - z;

        // Check for valid point
        if (!pointInLimits(x, y, z))
            return;
        // Initialize rotation matrix
        RotationMatrix matrix = m_CO.getRotationMatrix(CubeOrientation.DIR_X);

        // First click: corners 0, 3, 5 and 6 (the min-x face) go to x minus minDepth, and 1, 2, 4
        // and 7 to x plus it, all at the clicked y and z. The click is dropped if either depth
        // lies outside the volume.
        if (m_First) {
            // Add first sagittal point
            if (!pointInLimits(x - minDepth, y, z) || !pointInLimits(x + minDepth, y, z))
                return;
            // Create 3D points
            if (m_CtrlPnts3DS == null)
                m_CtrlPnts3DS = new Point3d[8];
            // Nonrotated points
            for (int i = 0; i < 8; i++) {
                if (i == 0 || i == 3 || i == 6 || i == 5) {
                    Point3d pnt3d = new Point3d(x - minDepth, y, z);
                    m_CtrlPnts3DS[i] = pnt3d;
                    m_CtrlPnts3D[i] = matrix.rotatePnt(pnt3d);
                } else {
                    Point3d pnt3d = new Point3d(x + minDepth, y, z);
                    m_CtrlPnts3DS[i] = pnt3d;
                    m_CtrlPnts3D[i] = matrix.rotatePnt(pnt3d);
                }
            }

            m_First = false;
        } else {
            // Check for enough spatial distance
            Point3d newPnt = new Point3d(x, y, z);
            // Later clicks are measured from sagittal corner 0 and must be at least 2·minDepth
            // away. w runs along y and h along z.
            Point3d corner = m_CtrlPnts3DS[0];
            if (newPnt.distance(corner) < 2.0 * minDepth)
                return;
            // Calculate min coords
            double cornerY = Math.min(corner.y, y);
            double cornerZ = Math.min(corner.z, z);
            // Calculate dimensions
            double w, h;
            // A flipped view measures from corner 6 (min x, max y, max z), which lies opposite
            // corner 0 in the sagittal plane.
            if (wDir > 0)
                w = Math.abs(corner.y - y);
            else
                w = Math.abs(m_CtrlPnts3DS[6].y - y);
            if (hDir > 0)
                h = Math.abs(corner.z - z);
            else
                h = Math.abs(m_CtrlPnts3DS[6].z - z);
            if (w < minDepth || h < minDepth)
                return;

            // Make projection symmetric if necessary
            double dim;
            // Same rule as the axial case: symmetric mode gives a square with equal depth;
            // otherwise the depth equals the shorter side.
            if (symmetric) {
                // Make symmetric square projection
                dim = Math.max(w, h);
                w = dim;
                h = dim;
            } else
                // Make symmetryc depth projection
                dim = Math.min(w, h);

            // The depth spans x ± dim/2 around the clicked slice.
            double halfd = 0.5 * dim;
            // Check variable planes points are in limits
            if (!pointInLimits((x - halfd), (cornerY + dim), (cornerZ + dim))
                    || !pointInLimits((x + halfd), (cornerY + dim), (cornerZ + dim)))
                return;

            // Calculate point
            // Control point 0 (min X, min Y, min Z)
            Point3d ctrlPnt0 = new Point3d((x - halfd), cornerY, cornerZ);
            // Corners go straight into world space; update2DElements below refreshes the sagittal
            // copy from them.
            m_CtrlPnts3D[0] = matrix.rotatePnt(ctrlPnt0);
            // Control point 1 (max X, min Y, min Z)
            Point3d ctrlPnt1 = new Point3d((x + halfd), cornerY, cornerZ);
            m_CtrlPnts3D[1] = matrix.rotatePnt(ctrlPnt1);
            // Control point 3 (min X, max Y, min Z)
            Point3d ctrlPnt3 = new Point3d((x - halfd), cornerY + w, cornerZ);
            m_CtrlPnts3D[3] = matrix.rotatePnt(ctrlPnt3);
            // Control point 2 (max X, max Y, min Z)
            Point3d ctrlPnt2 = new Point3d(x + halfd, cornerY + w, cornerZ);
            m_CtrlPnts3D[2] = matrix.rotatePnt(ctrlPnt2);
            // Control point 6 (min X, max Y, max Z)
            Point3d ctrlPnt6 = new Point3d((x - halfd), cornerY + w, (cornerZ + h));
            m_CtrlPnts3D[6] = matrix.rotatePnt(ctrlPnt6);
            // Control point 7 (max X, max Y, max Z)
            Point3d ctrlPnt7 = new Point3d((x + halfd), (cornerY + w), (cornerZ + h));
            m_CtrlPnts3D[7] = matrix.rotatePnt(ctrlPnt7);
            // Control point 5 (min X, min Y, max Z)
            Point3d ctrlPnt5 = new Point3d(x - halfd, cornerY, (cornerZ + h));
            m_CtrlPnts3D[5] = matrix.rotatePnt(ctrlPnt5);
            // Control point 4 (max X, min Y, max Z)
            Point3d ctrlPnt4 = new Point3d(x + halfd, cornerY, cornerZ + h);
            m_CtrlPnts3D[4] = matrix.rotatePnt(ctrlPnt4);

            // Completing the box marks it done and rebuilds bounds, views, handles, cache and
            // label.
            m_Done = true;
            updateLimits();
            update2DElements();
        }
    }

    // /////////////////////////////////////////////////////////////////////
    // Add point data (coronal)
    // /////////////////////////////////////////////////////////////////////
    public void addCoronalPoint(int x, int y, int z, int wDir, int hDir, boolean symmetric) {
        // Change point in case of direction is neg
        if (wDir < 0)
            x = m_XSize - x;
        // Coronal views show x across and z down, so flips mirror x and z.
        if (hDir < 0)
            z = m_ZSize - z;

        // Check for valid point
        if (!pointInLimits(x, y, z))
            return;
        // Initialize rotation matrix
        RotationMatrix matrix = m_CO.getRotationMatrix(CubeOrientation.DIR_Y);
        // First click: corners 0, 1, 4 and 5 (the min-y face) go to y minus m_MinDepth and 2, 3, 6
        // and 7 to y plus it, at the clicked x and z.
        if (m_First) {
            // Add first coronal point
            if (!pointInLimits(x, y - m_MinDepth, z) || !pointInLimits(x, y + m_MinDepth, z))
                return;
            // Create 3D points
            if (m_CtrlPnts3DC == null)
                m_CtrlPnts3DC = new Point3d[8];
            // Nonrotated points
            for (int i = 0; i < 8; i++) {
                if (i == 0 || i == 1 || i == 5 || i == 4) {
                    Point3d pnt3d = new Point3d(x, y - m_MinDepth, z);
                    m_CtrlPnts3DC[i] = pnt3d;
                    m_CtrlPnts3D[i] = matrix.rotatePnt(pnt3d);
                } else {
                    Point3d pnt3d = new Point3d(x, y + m_MinDepth, z);
                    m_CtrlPnts3DC[i] = pnt3d;
                    m_CtrlPnts3D[i] = matrix.rotatePnt(pnt3d);
                }
            }
            m_First = false;
        } else {
            // Check for enough spatial distance
            Point3d newPnt = new Point3d(x, y, z);
            // Later clicks are measured from coronal corner 0 and must be at least 2·m_MinDepth
            // away. w runs along x and h along z.
            Point3d corner = m_CtrlPnts3DC[0];
            if (newPnt.distance(corner) < 2.0 * m_MinDepth)
                return;
            // Calculate min coords
            double cornerX = Math.min(corner.x, x);
            double cornerZ = Math.min(corner.z, z);
            // Calculate dimensions
            double w, h;
            // A flipped view measures from corner 4 (max x, min y, max z).
            if (wDir > 0)
                w = Math.abs(corner.x - x);
            else
                w = Math.abs(m_CtrlPnts3DC[4].x - x);
            if (hDir > 0)
                h = Math.abs(corner.z - z);
            else
                h = Math.abs(m_CtrlPnts3DC[4].z - z);
            if (w < m_MinDepth || h < m_MinDepth)
                return;

            // Make projection symmetric if necessary
            double dim;

            // Same square-or-shorter-side rule as the other views.
            if (symmetric) {
                // Make symmetric square projection
                dim = Math.max(w, h);
                w = dim;
                h = dim;
            } else
                // Make symmetryc depth projection
                dim = Math.min(w, h);

            // The depth spans y ± dim/2 around the clicked slice.
            double halfd = 0.5 * dim;
            // Check variable planes points are in limits
            if (!pointInLimits((cornerX + dim), (y - halfd), (cornerZ + dim))
                    || !pointInLimits((cornerX + dim), (y + halfd), (cornerZ + dim)))
                return;

            // Calculate point
            // Control point 0 (min X, min Y, min Z)
            Point3d ctrlPnt0 = new Point3d(cornerX, (y - halfd), cornerZ);
            m_CtrlPnts3D[0] = matrix.rotatePnt(ctrlPnt0);
            // Control point 3 (min X, max Y, min Z)
            Point3d ctrlPnt3 = new Point3d(cornerX, (y + halfd), cornerZ);
            m_CtrlPnts3D[3] = matrix.rotatePnt(ctrlPnt3);
            // Control point 1 (max X, min Y, min Z)
            Point3d ctrlPnt1 = new Point3d(cornerX + w, (y - halfd), cornerZ);
            m_CtrlPnts3D[1] = matrix.rotatePnt(ctrlPnt1);
            // Control point 2 (max X, max Y, min Z)
            Point3d ctrlPnt2 = new Point3d(cornerX + w, y + halfd, cornerZ);
            m_CtrlPnts3D[2] = matrix.rotatePnt(ctrlPnt2);
            // Control point 4 (max X, min Y, max Z)
            Point3d ctrlPnt4 = new Point3d((cornerX + w), (y - halfd), (cornerZ + h));
            m_CtrlPnts3D[4] = matrix.rotatePnt(ctrlPnt4);
            // Control point 7 (max X, max Y, max Z)
            Point3d ctrlPnt7 = new Point3d((cornerX + w), (y + halfd), (cornerZ + h));
            m_CtrlPnts3D[7] = matrix.rotatePnt(ctrlPnt7);
            // Control point 5 (min X, min Y, max Z)
            Point3d ctrlPnt5 = new Point3d(cornerX, y - halfd, (cornerZ + h));
            m_CtrlPnts3D[5] = matrix.rotatePnt(ctrlPnt5);
            // Control point 6 (min X, max Y, max Z)
            Point3d ctrlPnt6 = new Point3d(cornerX, y + halfd, cornerZ + h);
            m_CtrlPnts3D[6] = matrix.rotatePnt(ctrlPnt6);

            // Completing the box marks it done and rebuilds bounds, views, handles, cache and
            // label.
            m_Done = true;
            updateLimits();
            update2DElements();
        }
    }

    // /////////////////////////////////////////////////////////////////////
    // Update
    // /////////////////////////////////////////////////////////////////////
    // Update 2D projection elements
    public void update2DElements() {
        // All eight world corners must be set, since every step below dereferences them. Every
        // change to the box calls this so that view copies, seed projections, edge lengths,
        // handles and label stay in step. The integer bounds are not recomputed here.
        int i = 0;
        // Axial projection
        RotationMatrix matrixA = m_CO.getRotationMatrix(CubeOrientation.DIR_Z);
        i = 0;
        // Each view copy is the world corner unrotated by that view's matrix, the inverse of what
        // the build and drag methods do.
        if (m_CtrlPnts3DA == null)
            m_CtrlPnts3DA = new Point3d[8];
        for (Point3d pnt : m_CtrlPnts3D)
            m_CtrlPnts3DA[i++] = matrixA.unrotatePnt(pnt);
        // Coronal projection
        RotationMatrix matrixC = m_CO.getRotationMatrix(CubeOrientation.DIR_Y);
        i = 0;
        if (m_CtrlPnts3DC == null)
            m_CtrlPnts3DC = new Point3d[8];
        for (Point3d pnt : m_CtrlPnts3D)
            m_CtrlPnts3DC[i++] = matrixC.unrotatePnt(pnt);
        // Sagittal projection
        RotationMatrix matrixS = m_CO.getRotationMatrix(CubeOrientation.DIR_X);
        i = 0;
        if (m_CtrlPnts3DS == null)
            m_CtrlPnts3DS = new Point3d[8];
        for (Point3d pnt : m_CtrlPnts3D)
            m_CtrlPnts3DS[i++] = matrixS.unrotatePnt(pnt);

        // Calculate region points
        if (m_SeedPoint != null) {
            // The seed is projected the same way and reduced to the two in-plane coordinates of
            // each view.
            Point3d rotSeed = matrixA.unrotatePnt(m_SeedPoint);
            m_SeedPointA = new Point2d(rotSeed.x, rotSeed.y);
            rotSeed = matrixC.unrotatePnt(m_SeedPoint);
            m_SeedPointC = new Point2d(rotSeed.x, rotSeed.z);
            rotSeed = matrixS.unrotatePnt(m_SeedPoint);
            m_SeedPointS = new Point2d(rotSeed.y, rotSeed.z);
        }
        // Calculate dims
        m_XDim = m_CtrlPnts3D[0].distance(m_CtrlPnts3D[1]);
        m_YDim = m_CtrlPnts3D[0].distance(m_CtrlPnts3D[3]);
        m_ZDim = m_CtrlPnts3D[0].distance(m_CtrlPnts3D[5]);

        // Clear cache
        m_CutLineCache = new Hashtable<String, Vector<Point2d>>();
        // Each vector below is filled with its four handles on the first call only; testing the
        // axial vector is enough because all three are filled together. The table was just
        // replaced, so every slice must pass visibleOnSlice again before it can be hit-tested or
        // drawn.
        if (m_CtrlPntProjectionA.isEmpty()) {
            // The first argument is the handle's index 0 to 3 within its view, which hit tests
            // copy into m_AttachedIndex.
            PointProjection pp = new PointProjection(0, 10, PointProjection.RECTANGLE, 10);
            m_CtrlPntProjectionA.add(pp);
            pp = new PointProjection(1, 10, PointProjection.RECTANGLE, 10);
            m_CtrlPntProjectionA.add(pp);
            pp = new PointProjection(2, 10, PointProjection.RECTANGLE, 10);
            m_CtrlPntProjectionA.add(pp);
            pp = new PointProjection(3, 10, PointProjection.RECTANGLE, 10);
            m_CtrlPntProjectionA.add(pp);
            pp = new PointProjection(0, 10, PointProjection.RECTANGLE, 10);
            m_CtrlPntProjectionS.add(pp);
            pp = new PointProjection(1, 10, PointProjection.RECTANGLE, 10);
            m_CtrlPntProjectionS.add(pp);
            pp = new PointProjection(2, 10, PointProjection.RECTANGLE, 10);
            m_CtrlPntProjectionS.add(pp);
            pp = new PointProjection(3, 10, PointProjection.RECTANGLE, 10);
            m_CtrlPntProjectionS.add(pp);
            pp = new PointProjection(0, 10, PointProjection.RECTANGLE, 10);
            m_CtrlPntProjectionC.add(pp);
            pp = new PointProjection(1, 10, PointProjection.RECTANGLE, 10);
            m_CtrlPntProjectionC.add(pp);
            pp = new PointProjection(2, 10, PointProjection.RECTANGLE, 10);
            m_CtrlPntProjectionC.add(pp);
            pp = new PointProjection(3, 10, PointProjection.RECTANGLE, 10);
            m_CtrlPntProjectionC.add(pp);
        }

        // Update axial points
        Vector3d cubeNormal = new Vector3d();
        // Axial handles are usable only when the box's 0-5 edge is parallel to the axial base
        // vector, meaning the box is not tilted out of the axial plane.
        cubeNormal.sub(m_CtrlPnts3D[5], m_CtrlPnts3D[0]);
        Vector3d planeNormal = m_CO.getBaseVec(CubeOrientation.DIR_Z);
        m_IsParallelA = RxMathUtils.parallel(cubeNormal, planeNormal);
        // Update coordinates
        m_CtrlPntProjectionA.get(0).set(m_CtrlPnts3DA[0].x, m_CtrlPnts3DA[0].y);
        m_CtrlPntProjectionA.get(1).set(m_CtrlPnts3DA[1].x, m_CtrlPnts3DA[1].y);
        m_CtrlPntProjectionA.get(2).set(m_CtrlPnts3DA[2].x, m_CtrlPnts3DA[2].y);
        m_CtrlPntProjectionA.get(3).set(m_CtrlPnts3DA[3].x, m_CtrlPnts3DA[3].y);
        // Update points visibility
        for (PointProjection pp : m_CtrlPntProjectionA)
            pp.setVisible(m_IsParallelA);

        // Update sagittal points
        cubeNormal.sub(m_CtrlPnts3D[1], m_CtrlPnts3D[0]);
        // Sagittal alignment compares the 0-1 edge with the x base vector.
        planeNormal = m_CO.getBaseVec(CubeOrientation.DIR_X);
        m_IsParallelS = RxMathUtils.parallel(cubeNormal, planeNormal);
        // Update coordinates
        m_CtrlPntProjectionS.get(0).set(m_CtrlPnts3DS[0].y, m_CtrlPnts3DS[0].z);
        // Sagittal handles go round the min-x face as corners 0, 3, 6, 5 in (y, z). The drag code
        // maps handle indices 1 to 3 back to those corners.
        m_CtrlPntProjectionS.get(1).set(m_CtrlPnts3DS[3].y, m_CtrlPnts3DS[3].z);
        m_CtrlPntProjectionS.get(2).set(m_CtrlPnts3DS[6].y, m_CtrlPnts3DS[6].z);
        m_CtrlPntProjectionS.get(3).set(m_CtrlPnts3DS[5].y, m_CtrlPnts3DS[5].z);
        // Update points visibility
        for (PointProjection pp : m_CtrlPntProjectionS)
            pp.setVisible(m_IsParallelS);

        // Update coronal points
        cubeNormal.sub(m_CtrlPnts3D[3], m_CtrlPnts3D[0]);
        // Coronal alignment compares the 0-3 edge with the y base vector.
        planeNormal = m_CO.getBaseVec(CubeOrientation.DIR_Y);
        m_IsParallelC = RxMathUtils.parallel(cubeNormal, planeNormal);
        // Update coordinates
        m_CtrlPntProjectionC.get(0).set(m_CtrlPnts3DC[0].x, m_CtrlPnts3DC[0].z);
        // Coronal handles are corners 0, 1, 4, 5 of the min-y face in (x, z).
        m_CtrlPntProjectionC.get(1).set(m_CtrlPnts3DC[1].x, m_CtrlPnts3DC[1].z);
        m_CtrlPntProjectionC.get(2).set(m_CtrlPnts3DC[4].x, m_CtrlPnts3DC[4].z);
        m_CtrlPntProjectionC.get(3).set(m_CtrlPnts3DC[5].x, m_CtrlPnts3DC[5].z);
        // Update points visibility
        for (PointProjection pp : m_CtrlPntProjectionC)
            pp.setVisible(m_IsParallelC);

        // Labels are created only while m_LabelA is null, so labels supplied through setLabels are
        // kept. The indices 0, 1 and 2 match valueIndex in drawOnImage.
        if (m_LabelA == null) {
            m_LabelS = new Label2D(Label2D.TEXT, 0, m_ModuleKey);
            m_LabelC = new Label2D(Label2D.TEXT, 1, m_ModuleKey);
            m_LabelA = new Label2D(Label2D.TEXT, 2, m_ModuleKey);
        }

        // Set first control points
        m_LabelA.setPoint1(m_CtrlPntProjectionA.firstElement());
        m_LabelS.setPoint1(m_CtrlPntProjectionS.firstElement());
        m_LabelC.setPoint1(m_CtrlPntProjectionC.firstElement());

        // Label text depends on the new edge lengths, so it is rebuilt last.
        updateLabel();
    }

    // Intersection of cube and 3 slices
    private Vector<Point2d> createCubeCutLinePoints(String moduleKey, int slice) {
        // Returns an empty vector when moduleKey is not X, Y or Z, when that view's copy is
        // missing, or when the plane misses the box. Callers treat empty as not visible.
        Vector<Point2d> cutPoints = new Vector<Point2d>();
        if ("Z".equals(moduleKey) && m_CtrlPnts3DA != null) {
            // Intersect in A plane
            Vector3d normal = new Vector3d(0, 0, 1);
            // The cutting plane passes through the cross position with z replaced by the slice,
            // and its normal is the axial z axis in the axial frame.
            Point3d pointInCuttingPlane = new Point3d(m_CO.getCrossPosition());
            pointInCuttingPlane.z = slice;

            Vector<Point3d> interPnts = RxMathUtils.intersectionOfPlaneAndCube(pointInCuttingPlane, normal,
                    m_CtrlPnts3DA);
            // Intersection points are in the axial frame, so dropping z leaves image coordinates
            // for the axial view.
            if (interPnts != null)
                for (Point3d pnt : interPnts) {
                    cutPoints.add(new Point2d(pnt.x, pnt.y));
                }
        }
        if ("Y".equals(moduleKey) && m_CtrlPnts3DC != null) {
            // Intersect in C plane
            Vector3d normal = new Vector3d(0, 1, 0);
            Point3d pointInCuttingPlane = new Point3d(m_CO.getCrossPosition());
            pointInCuttingPlane.y = slice;

            Vector<Point3d> interPnts = RxMathUtils.intersectionOfPlaneAndCube(pointInCuttingPlane, normal,
                    m_CtrlPnts3DC);
            // Coronal cuts keep (x, z), matching the coronal handles.
            if (interPnts != null)
                for (Point3d pnt : interPnts) {
                    cutPoints.add(new Point2d(pnt.x, pnt.z));
                }
        }
        if ("X".equals(moduleKey) && m_CtrlPnts3DS != null) {
            // Intersect in S plane
            Vector3d normal = new Vector3d(1, 0, 0);
            Point3d pointInCuttingPlane = new Point3d(m_CO.getCrossPosition());
            pointInCuttingPlane.x = slice;

            Vector<Point3d> interPnts = RxMathUtils.intersectionOfPlaneAndCube(pointInCuttingPlane, normal,
                    m_CtrlPnts3DS);
            // Sagittal cuts keep (y, z), matching the sagittal handles.
            if (interPnts != null)
                for (Point3d pnt : interPnts) {
                    cutPoints.add(new Point2d(pnt.y, pnt.z));
                }
        }

        return cutPoints;
    }

    // Intersection of ellipsoid and 3 slices
    private Vector<Point2d> createEllipsoidCutLinePoints(String moduleKey, int slice) {
        // The ellipsoid cut works from world corners rather than a view copy. The slice plane's
        // pose is expressed in the box's own frame, and RxMathUtils intersects it with the
        // ellipsoid defined by those corners. moduleKey must be non-null because equals is called
        // on it.
        Vector<Point2d> cutPoints = null;

        if (moduleKey.equals("Z") && m_CtrlPnts3DA != null) {
            // Get transformation world -> box
            Matrix4d wTb = m_CO.getBoxInWorldTf(m_CtrlPnts3D);
            // bTw inverts the box pose wTb, so bTp = bTw·wTp is the slice plane's pose relative to
            // the box.
            Matrix4d bTw = new Matrix4d(wTb);
            bTw.invert();
            // Plane world transorm
            Matrix4d bTp = new Matrix4d();
            Matrix4d wTp = m_CO.getPlaneInWorldTfx(CubeOrientation.DIR_Z, slice);
            // Transformation box -> plane
            bTp.mul(bTw, wTp);
            cutPoints = RxMathUtils.intersectionOfPlaneAndEllipsoid(bTp, m_CtrlPnts3D);
        }

        if (moduleKey.equals("Y") && m_CtrlPnts3DC != null) {
            // Plane world transorm
            Matrix4d wTp = m_CO.getPlaneInWorldTfx(CubeOrientation.DIR_Y, slice);
            Matrix4d wTb = m_CO.getBoxInWorldTf(m_CtrlPnts3D);
            Matrix4d bTw = new Matrix4d(wTb);
            bTw.invert();
            // Transformation box -> plane
            Matrix4d bTp = new Matrix4d();
            bTp.mul(bTw, wTp);
            cutPoints = RxMathUtils.intersectionOfPlaneAndEllipsoid(bTp, m_CtrlPnts3D);
        }

        if (moduleKey.equals("X") && m_CtrlPnts3DS != null) {
            // Plane world transorm
            Matrix4d wTp = m_CO.getPlaneInWorldTfx(CubeOrientation.DIR_X, slice);
            Matrix4d wTb = m_CO.getBoxInWorldTf(m_CtrlPnts3D);
            Matrix4d bTw = new Matrix4d(wTb);
            bTw.invert();
            // Transformation box -> plane
            Matrix4d bTp = new Matrix4d();
            bTp.mul(bTw, wTp);
            cutPoints = RxMathUtils.intersectionOfPlaneAndEllipsoid(bTp, m_CtrlPnts3D);
        }
        // A null result becomes an empty vector so that visibleOnSlice can simply test isEmpty.
        if (cutPoints == null)
            cutPoints = new Vector<Point2d>();

        return cutPoints;
    }

    // Update limits
    protected void updateLimits() {
        // Each world corner is rounded to the nearest voxel by adding 0.5 and truncating, so 12.6
        // gives 13 and 12.4 gives 12. The result is the integer bounding box used by contains,
        // movementInLimits and getLabelPosArray.
        for (int i = 0; i < m_CtrlPnts3D.length; i++) {
            Point3d pnt = m_CtrlPnts3D[i];

            int x = (int) (pnt.x + 0.5);
            int y = (int) (pnt.y + 0.5);
            int z = (int) (pnt.z + 0.5);

            // Corner 0 seeds both the minimum and the maximum on every axis.
            if (i == 0) {
                m_MaxX = m_MinX = x;
                m_MaxY = m_MinY = y;
                m_MaxZ = m_MinZ = z;
            } else {
                if (x < m_MinX)
                    m_MinX = x;
                else if (x > m_MaxX)
                    m_MaxX = x;
                if (y < m_MinY)
                    m_MinY = y;
                else if (y > m_MaxY)
                    m_MaxY = y;
                if (z < m_MinZ)
                    m_MinZ = z;
                else if (z > m_MaxZ)
                    m_MaxZ = z;
            }
        }
    }

    // Visibility on slice check
    public boolean visibleOnSlice(String moduleKey, int slice) {
        // Computes and caches the outline of the box or ellipsoid on one slice of one view.
        // axialContains, sagittalContains, coronalContains and drawOnImage return early on a cache
        // miss, so this must run for the current slice first.
        boolean visible = false;
        // The cache key is the view letter followed by the slice, e.g. "X120".
        String cacheKey = moduleKey + slice;
        Vector<Point2d> cutline = null;
        // Before the box is complete nothing is visible.
        if (!m_Done)
            return false;

        // Check cache
        if (m_CutLineCache.containsKey(cacheKey))
            return true;

        // Find slice intersection of cube or ellipsoid
        if (m_Type == AXIAL || m_Type == CORONAL || m_Type == 14 || m_Type == 16 || m_Type == 17)
            cutline = createCubeCutLinePoints(moduleKey, slice);
        else
            cutline = createEllipsoidCutLinePoints(moduleKey, slice);

        // Types 9, 11, 14, 16 and 17 are cut as boxes and the rest as ellipsoids. Empty results
        // are not cached, so an invisible slice is recomputed on every call; a visible one is
        // answered from the cache until the next update2DElements.
        if (cutline.isEmpty())
            return false;
        // Update cache
        m_CutLineCache.put(cacheKey, cutline);
        return true;
    }

    // Get corner point (min X, min Y)
    public Point3d getCornerPoint() {
        // Returns the live world corner 0, not a copy. Editing it moves that corner without
        // refreshing limits or views.
        return m_CtrlPnts3D[0];
    }

    // Get dimensions
    public double getXDim() {
        return m_XDim;
    }

    public double getYDim() {
        return m_YDim;
    }

    public double getZDim() {
        return m_ZDim;
    }

    // Get X dimension vec
    public Vector3d getXVec() {
        // Unit direction of the 0-1 edge in world space. getYVec and getZVec use the 0-3 and 0-5
        // edges the same way.
        Vector3d vec = new Vector3d(m_CtrlPnts3D[1]);
        vec.sub(m_CtrlPnts3D[0]);
        vec.normalize();
        return vec;
    }

    // Get Y dimension vec
    public Vector3d getYVec() {
        Vector3d vec = new Vector3d(m_CtrlPnts3D[3]);
        vec.sub(m_CtrlPnts3D[0]);
        vec.normalize();
        return vec;
    }

    // Get Z dimension vec
    public Vector3d getZVec() {
        Vector3d vec = new Vector3d(m_CtrlPnts3D[5]);
        vec.sub(m_CtrlPnts3D[0]);
        vec.normalize();
        return vec;
    }

    // Point in limit
    protected boolean pointInLimits(double x, double y, double z) {
        // Valid coordinates run from 0 inclusive to the size exclusive on each axis. With a size
        // of 512, 511.9 passes and 512 fails.
        boolean inLimits = true;

        if ((x < 0) || (x >= m_XSize))
            inLimits = false;
        if ((y < 0) || (y >= m_YSize))
            inLimits = false;
        if ((z < 0) || (z >= m_ZSize))
            inLimits = false;

        return inLimits;
    }

    // Set airway statistics
    public void setAirwayStatistics(double minAirwayArea, double maxAirwayArea) {
        // Stores airway areas directly and refreshes the label without touching mean or std.
        m_MinAirwayArea = minAirwayArea;
        m_MaxAirwayArea = maxAirwayArea;
        statisticsUpdated();
    }

    @Override
    public void setStatistics(double mean, double std, int min, int max) {
        // For types 16 and 17 the mean and std arguments are stored as the minimum and maximum
        // airway areas, and m_Mean and m_Std stay as they were. min and max are stored for every
        // type.
        if (m_Type == 16 || m_Type == 17) {
            m_MinAirwayArea = mean;
            m_MaxAirwayArea = std;
        } else {
            m_Mean = mean;
            m_Std = std;
        }

        m_Min = min;
        m_Max = max;

        statisticsUpdated();
    }

    private void statisticsUpdated() {
        // Setting m_PrintStats lets drawOnImage show the statistics rows, and clearing m_Moved
        // marks them as current. Any later drag turns m_PrintStats off again until new statistics
        // arrive.
        m_PrintStats = true;
        m_Moved = false;
        updateLabel();
    }

    @Override
    public double getMean() {
        return m_Mean;
    }

    @Override
    public double getStd() {
        return m_Std;
    }

    @Override
    public int getMin() {
        return m_Min;
    }

    @Override
    public int getMax() {
        return m_Max;
    }

    // Volume calculation
    private double calculateVolume() {
        double vol;
        // A box's volume is the product of its three edge lengths; an ellipsoid's is π/6 times
        // that product, the ellipsoid volume for full axis lengths. For 20×20×20 voxels of size
        // 0.5, the box gives 1000 and the ellipsoid about 523.6, in pixel-size units cubed.
        if (m_Type == AXIAL || m_Type == CORONAL || m_Type == 14 || m_Type == 16 || m_Type == 17)
            vol = m_XDim * m_YDim * m_ZDim * m_PixelSize * m_PixelSize * m_PixelSize;
        else
            vol = (1.0 / 6.0) * m_XDim * m_YDim * m_ZDim * Math.PI * m_PixelSize * m_PixelSize * m_PixelSize;
        return vol;
    }

    @Override
    protected String getGeomValue() {
        // Returns the volume string from the last updateLabel, which drawOnImage draws as the
        // first label row.
        return m_StrVol;
    }

    // Update label
    @Override
    protected void updateLabel() {
        // Longest string
        int maxLen = 0;
        // Calculate everything
        m_StrVol = "Vol " + m_VolumeFormat.format(calculateVolume() / 1000.0) + " cm" + (char) 179;
        // m_StrLongest tracks the string with the most characters, and drawOnImage measures it to
        // size the label box. The volume string always wins first because maxLen starts at 0. The
        // volume is divided by 1000 for display, so 1000 shows as "Vol 1.000 cm³".
        int len = m_StrVol.length();
        if (len > maxLen) {
            maxLen = len;
            m_StrLongest = m_StrVol;
        }
        // w, h and d are the 0-1, 0-3 and 0-5 edges scaled by pixel size.
        m_StrWH = "w " + m_ValueFormat.format(m_XDim * m_PixelSize) + " h " + m_ValueFormat.format(m_YDim * m_PixelSize)
                + " d " + m_ValueFormat.format(m_ZDim * m_PixelSize);
        len = m_StrWH.length();
        if (len > maxLen) {
            maxLen = len;
            m_StrLongest = m_StrWH;
        }

        // Only type 17 builds the min and max area strings. These do not count towards
        // m_StrLongest, and the mean, std and range strings keep their previous values.
        if (m_Type == 17 || m_Type == 17) {
            m_StrMinArea = ResBase.L_AIRWAY_MIN_AREA + " " + m_ValueFormat.format(m_MinAirwayArea) + " mm" + (char) 178;
            m_StrMaxArea = ResBase.L_AIRWAY_MAX_AREA + " " + m_ValueFormat.format(m_MaxAirwayArea) + " mm" + (char) 178;
        } else {
            m_StrMean = ResBase.L_AVERAGE + " " + m_ValueFormat.format(m_Mean);
            len = m_StrMean.length();
            if (len > maxLen) {
                maxLen = len;
                m_StrLongest = m_StrMean;
            }
            m_StrStd = ResBase.L_STD_DEV + " " + m_ValueFormat.format(m_Std);
            len = m_StrStd.length();
            if (len > maxLen) {
                maxLen = len;
                m_StrLongest = m_StrStd;
            }
            // The range prints as R [min,max], e.g. R [-100,350].
            m_StrRange = "R [" + m_Min + "," + m_Max + "]";
            len = m_StrRange.length();
            if (len > maxLen) {
                maxLen = len;
                m_StrLongest = m_StrRange;
            }
        }
        // Region ROIs add a volume computed from the region's voxel count, labelled as airway
        // volume for type 17. 8000 voxels at size 0.5 gives 1000, shown as 1.000 cm³.
        if (regionROI()) {
            if (m_Type == 17)
                m_StrRegionVol = "Airway vol "
                        + m_VolumeFormat.format((m_RegionVol * m_PixelSize * m_PixelSize * m_PixelSize) / 1000.0)
                        + " cm" + (char) 179;
            else
                m_StrRegionVol = "Region vol "
                        + m_VolumeFormat.format((m_RegionVol * m_PixelSize * m_PixelSize * m_PixelSize) / 1000.0)
                        + " cm" + (char) 179;
            len = m_StrRegionVol.length();
            if (len > maxLen) {
                maxLen = len;
                m_StrLongest = m_StrRegionVol;
            }
        }
    }

    // Movement in limit check
    protected boolean movementInLimits(double x, double y, double z, boolean point) {
        // In point mode the absolute target is tested with pointInLimits. Otherwise the rounded
        // bounding box, shifted by the offset and widened by 2 voxels on every side, must stay
        // inside the volume. m_MinX 3 moved by -2 gives (int)1.5 - 2 = -1, so that move is
        // refused.
        boolean inLimits = true;
        if (point)
            inLimits = pointInLimits(x, y, z);
        else {
            // Get geometry extents
            int minX = ((int) (m_MinX + x + 0.5) - 2);
            int maxX = ((int) (m_MaxX + x + 0.5) + 2);
            int minY = ((int) (m_MinY + y + 0.5) - 2);
            int maxY = ((int) (m_MaxY + y + 0.5) + 2);
            int minZ = ((int) (m_MinZ + z + 0.5) - 2);
            int maxZ = ((int) (m_MaxZ + z + 0.5) + 2);
            if (minX < 0 || maxX >= m_XSize)
                return false;
            if (minY < 0 || maxY >= m_YSize)
                return false;
            if (minZ < 0 || maxZ >= m_ZSize)
                return false;
        }

        return inLimits;
    }

    // /////////////////////////////////////////////////////////////////////
    // Geometry contains check
    // /////////////////////////////////////////////////////////////////////
    // Body contains check
    private boolean bodyContains(Point pnt, double scale, Vector<Point2d> cutPnts) {
        // Closes the outline polygon and tests the point with GeneralPath.contains. cutPnts must
        // be non-empty, which holds for cached outlines because visibleOnSlice never caches an
        // empty one. Coordinates are image units, so callers divide by scale first.
        double x = pnt.x;
        double y = pnt.y;
        GeneralPath path = new GeneralPath();
        for (int i = 0; i < cutPnts.size(); i++) {
            Point2d cpnt = cutPnts.get(i);
            if (i == 0)
                path.moveTo(cpnt.x, cpnt.y);
            else
                path.lineTo(cpnt.x, cpnt.y);
        }
        Point2d cpnt = cutPnts.get(0);
        path.lineTo(cpnt.x, cpnt.y);

        if (path.contains(x, y)) {
            return true;
        }
        return false;
    }

    // Axial contains
    public boolean axialContains(Point pnt, double scale, int wDir, int hDir, int slice, boolean regionMove) {
        // Hit test for the axial view. It works only on slices already cached by visibleOnSlice.
        // It sets m_Movement to whatever was grabbed, and on any hit stores the image-space point
        // in m_PrevPnt and sets m_Attached so that axialMove can take over.
        String cacheKey = "Z" + slice;
        Vector<Point2d> cutPoints = null;
        if (!m_CutLineCache.containsKey(cacheKey))
            return false;
        else
            cutPoints = m_CutLineCache.get(cacheKey);
        boolean pntHit = false;
        // The label is tested first with the raw screen point and takes priority; handles and body
        // are tried only if it missed.
        m_Movement = -1;
        // Check point hit
        if (m_LabelA.contains(pnt, scale, 0)) {
            m_AttachedIndex = (m_LabelA.getIndex());
            pntHit = true;
            m_Movement = 2;
        }
        Point p = new Point(pnt.x, pnt.y);
        // In a flipped view the screen point is mirrored across the scaled image: width 512 at
        // scale 2 turns x = 100 into 924. This matches how convertPnt mirrors the handles.
        if (wDir < 0)
            p.x = (int) (m_XSize * scale) - pnt.x;
        if (hDir < 0)
            p.y = (int) (m_YSize * scale) - pnt.y;
        // Region ROIs offer handles only when regionMove is set, and a body hit leaves m_Movement
        // at -1. axialMove therefore ignores the drag unless the label was grabbed.
        if (this.regionROI()) {
            if (!pntHit && regionMove) {
                // The loop does not stop at the first match, so when handles overlap the last one
                // wins.
                for (PointProjection pp : m_CtrlPntProjectionA)
                    if (pp.isVisible() && pp.contains(p, scale, 0)) {
                        m_AttachedIndex = (pp.getIndex());
                        pntHit = true;
                        m_Movement = POINT_TRANSLATION_Z;
                    }
            }

            // Check body hit
            p.x = (int) (p.x / scale);
            // The point is converted to image coordinates by truncating division before the
            // polygon test.
            p.y = (int) (p.y / scale);
            if (!pntHit && this.bodyContains(p, scale, cutPoints)) {
                pntHit = true;
            }
        } else {
            // Check ctrl points hit
            if (!pntHit) {
                for (PointProjection pp : m_CtrlPntProjectionA)
                    if (pp.isVisible() && pp.contains(p, scale, 0)) {
                        m_AttachedIndex = (pp.getIndex());
                        pntHit = true;
                        m_Movement = POINT_TRANSLATION_Z;
                    }
            }
            p.x = (int) (p.x / scale);
            p.y = (int) (p.y / scale);
            // On a non-region ROI a body hit selects translation of the whole box.
            if (!pntHit && this.bodyContains(p, scale, cutPoints)) {
                pntHit = true;
                m_Movement = 0;
            }
        }

        // Geometry might be hit, mark hit point
        if (pntHit) {
            // m_PrevPnt is in image coordinates, mirrored for flipped views, so the Move methods
            // must receive points in the same space.
            m_PrevPnt = p;
            m_Attached = true;
        }
        return pntHit;
    }

    // Sagittal contains
    public boolean sagittalContains(Point pnt, double scale, int wDir, int hDir, int slice, boolean regionMove) {
        // Same flow as axialContains on the sagittal cache. y is mirrored against m_YSize and z
        // against m_ZSize, and handles select POINT_TRANSLATION_X.
        String cacheKey = "X" + slice;
        Vector<Point2d> cutPoints = null;
        if (!m_CutLineCache.containsKey(cacheKey))
            return false;
        else
            cutPoints = m_CutLineCache.get(cacheKey);
        boolean pntHit = false;
        m_Movement = -1;
        // Check point hit
        if (m_LabelS.contains(pnt, scale, 0)) {
            m_AttachedIndex = (m_LabelS.getIndex());
            pntHit = true;
            m_Movement = 2;
        }
        Point p = new Point(pnt.x, pnt.y);
        if (wDir < 0)
            p.x = (int) (m_YSize * scale) - pnt.x;
        if (hDir < 0)
            p.y = (int) (m_ZSize * scale) - pnt.y;
        if (this.regionROI()) {
            if (!pntHit && regionMove) {
                for (PointProjection pp : m_CtrlPntProjectionS)
                    if (pp.isVisible() && pp.contains(p, scale, 0)) {
                        m_AttachedIndex = (pp.getIndex());
                        pntHit = true;
                        m_Movement = POINT_TRANSLATION_X;
                    }
            }
            // Check body hit
            p.x = (int) (p.x / scale);
            p.y = (int) (p.y / scale);
            if (!pntHit && this.bodyContains(p, scale, cutPoints)) {
                pntHit = true;
            }
        } else {
            // Check ctrl points hit
            if (!pntHit) {
                for (PointProjection pp : m_CtrlPntProjectionS)
                    if (pp.isVisible() && pp.contains(p, scale, 0)) {
                        m_AttachedIndex = (pp.getIndex());
                        pntHit = true;
                        m_Movement = POINT_TRANSLATION_X;
                    }
            }
            p.x = (int) (p.x / scale);
            p.y = (int) (p.y / scale);
            if (!pntHit && this.bodyContains(p, scale, cutPoints)) {
                pntHit = true;
                m_Movement = 0;
            }
        }

        // Geometry might be hit, mark hit point
        if (pntHit) {
            m_PrevPnt = p;
            m_Attached = true;
        }
        return pntHit;
    }

    // Coronal contains
    public boolean coronalContains(Point pnt, double scale, int wDir, int hDir, int slice, boolean regionMove) {
        // Same flow as axialContains on the coronal cache. x is mirrored against m_XSize and z
        // against m_ZSize, and handles select POINT_TRANSLATION_Y.
        String cacheKey = "Y" + slice;
        Vector<Point2d> cutPoints = null;
        if (!m_CutLineCache.containsKey(cacheKey))
            return false;
        else
            cutPoints = m_CutLineCache.get(cacheKey);
        boolean pntHit = false;
        m_Movement = -1;
        // Check point hit
        if (m_LabelC.contains(pnt, scale, 0)) {
            m_AttachedIndex = (m_LabelC.getIndex());
            pntHit = true;
            m_Movement = 2;
        }
        Point p = new Point(pnt.x, pnt.y);
        if (wDir < 0)
            p.x = (int) (m_XSize * scale) - pnt.x;
        if (hDir < 0)
            p.y = (int) (m_ZSize * scale) - pnt.y;
        if (this.regionROI()) {
            if (!pntHit && regionMove) {
                for (PointProjection pp : m_CtrlPntProjectionC)
                    if (pp.isVisible() && pp.contains(p, scale, 0)) {
                        m_AttachedIndex = (pp.getIndex());
                        pntHit = true;
                        m_Movement = POINT_TRANSLATION_Y;
                    }
            }

            // Check body hit
            p.x = (int) (p.x / scale);
            p.y = (int) (p.y / scale);
            if (!pntHit && this.bodyContains(p, scale, cutPoints)) {
                pntHit = true;
            }
        } else {
            // Check ctrl points hit
            if (!pntHit) {
                for (PointProjection pp : m_CtrlPntProjectionC)
                    if (pp.isVisible() && pp.contains(p, scale, 0)) {
                        m_AttachedIndex = (pp.getIndex());
                        pntHit = true;
                        m_Movement = POINT_TRANSLATION_Y;
                    }
            }
            p.x = (int) (p.x / scale);
            p.y = (int) (p.y / scale);
            if (!pntHit && this.bodyContains(p, scale, cutPoints)) {
                pntHit = true;
                m_Movement = 0;
            }
        }

        // Geometry might be hit, mark hit point
        if (pntHit) {
            m_PrevPnt = p;
            m_Attached = true;
        }

        return pntHit;
    }

    // Point contains check
    public boolean contains(double x, double y, double z) {
        // Tests against the rounded axis-aligned bounds from updateLimits, inclusive at both ends,
        // not against the true rotated box or ellipsoid.
        if (m_MinX <= x && m_MaxX >= x && m_MinY <= y && m_MaxY >= y && m_MinZ <= z && m_MaxZ >= z)
            return true;
        else
            return false;
    }

    // /////////////////////////////////////////////////////////////////////
    // Movement methods
    // /////////////////////////////////////////////////////////////////////

    // Sagittal move
    public void sagittalMove(Point currPnt) {
        // Drag handler for the sagittal view, where screen x is image y and screen y is image z.
        // Body drags shift the whole box, handle drags resize the min-x face together with the
        // matching max-x corners, and label drags move the label. The refused size and seed checks
        // return before m_PrevPnt is updated, so the next event's offset is measured from the last
        // accepted position.
        if (m_Movement == 0) {
            if (!currPnt.equals(m_PrevPnt)) {
                double diffY = currPnt.getX() - m_PrevPnt.getX();
                double diffZ = currPnt.getY() - m_PrevPnt.getY();
                boolean move = true;
                // With limit checking on, the shifted bounding box must stay 2 voxels inside the
                // volume on y and z.
                if (m_LimitCheck)
                    move = movementInLimits(0, diffY, diffZ, false);
                if (move) {
                    m_PrintStats = false;
                    // The integer bounds are shifted here directly, because update2DElements does
                    // not recompute them.
                    m_MinY += diffY;
                    m_MaxY += diffY;
                    m_MinZ += diffZ;
                    m_MaxZ += diffZ;
                    // Update init points and screen points
                    // Get geometry rotation matrix
                    RotationMatrix matrix = m_CO.getRotationMatrix(CubeOrientation.DIR_X);
                    // Moves the sagittal copy within the plane and rotates every corner back to
                    // world space; the x extent is unchanged.
                    for (int i = 0; i < 8; i++) {
                        m_CtrlPnts3DS[i].y += diffY;
                        m_CtrlPnts3DS[i].z += diffZ;
                        m_CtrlPnts3D[i] = matrix.rotatePoint(m_CtrlPnts3DS[i]);
                    }
                    // Update 2D proejction
                    update2DElements();
                    m_Moved = true;
                }
            }
        } else if (m_Movement == POINT_TRANSLATION_X || m_Movement == 2) {
            if (!currPnt.equals(m_PrevPnt)) {
                boolean move = true;
                // Handle and label drags only check that the target point itself lies in the
                // volume, with 0 for the depth axis.
                if (m_LimitCheck)
                    move = movementInLimits(0, currPnt.getX(), currPnt.getY(), true);
                if (move) {
                    double diffY = currPnt.getX() - m_PrevPnt.getX();
                    double diffZ = currPnt.getY() - m_PrevPnt.getY();
                    if (m_Movement == POINT_TRANSLATION_X) {
                        m_PrintStats = false;

                        // Faces
                        // 0 1 // 1 2 // 2 3 // 3 0
                        double w = m_CtrlPnts3DS[0].distance(m_CtrlPnts3DS[3]);
                        // w and h are the face's y and z sizes, and any drag that would bring
                        // either below 4 voxels is refused. With w = 10, dragging handle 0 by +7
                        // in y leaves 3, so nothing moves.
                        double h = m_CtrlPnts3DS[0].distance(m_CtrlPnts3DS[5]);
                        // Check planes stay above the minimum size
                        if ((m_AttachedIndex == 0 && (w - diffY < 4.0 || h - diffZ < 4.0))
                                || (m_AttachedIndex == 1 && (w + diffY < 4.0 || h - diffZ < 4.0))
                                || (m_AttachedIndex == 2 && (w + diffY < 4.0 || h + diffZ < 4.0))
                                || (m_AttachedIndex == 3 && (w - diffY < 4.0 || h + diffZ < 4.0)))
                            return;

                        // Check region points are within new face lines
                        if (this.regionROI() && m_SeedPoint != null) {
                            // update2DElements refreshes the seed's sagittal position first, which
                            // also empties the outline cache. The dragged corner may not cross the
                            // seed; for handle 0, a new y or z beyond the seed's is refused.
                            update2DElements();
                            double sx = m_SeedPointS.x;
                            double sy = m_SeedPointS.y;
                            if (m_AttachedIndex == 0 && (m_CtrlPnts3DS[0].y + diffY > sx || m_CtrlPnts3DS[0].z
                                    + diffZ > sy))
                                return;
                            if (m_AttachedIndex == 1 && (m_CtrlPnts3DS[3].y + diffY < sx || m_CtrlPnts3DS[3].z
                                    + diffZ > sy))
                                return;
                            if (m_AttachedIndex == 2 && (m_CtrlPnts3DS[6].y + diffY < sx || m_CtrlPnts3DS[6].z
                                    + diffZ < sy))
                                return;
                            if (m_AttachedIndex == 3 && (m_CtrlPnts3DS[5].y + diffY > sx || m_CtrlPnts3DS[5].z
                                    + diffZ < sy))
                                return;
                        }

                        // Calculate control point translation vecs
                        Vector3d vecMoved = new Vector3d(0, diffY, diffZ);
                        // The dragged corner and its depth partner take the whole drag. The two
                        // neighbouring face corners, with their partners, move along the face
                        // edges, scaled by len·cos(a1) and len·cos(a2), where a2 is the complement
                        // of the clockwise angle RxMathUtils reports. The opposite corner pair
                        // stays where it is.
                        double len = vecMoved.length();
                        // Get control points vec
                        if (m_AttachedIndex == 0) {
                            Vector3d vec50 = new Vector3d(m_CtrlPnts3DS[0]);
                            vec50.sub(m_CtrlPnts3DS[5]);
                            vec50.normalize();
                            Vector3d vec30 = new Vector3d(m_CtrlPnts3DS[0]);
                            vec30.sub(m_CtrlPnts3DS[3]);
                            vec30.normalize();
                            double a1 = RxMathUtils.clockwiseAngle(new Vector2d(vec50.y, vec50.z), new Vector2d(diffY,
                                    diffZ));
                            double a2 = 0.5 * Math.PI - a1;
                            vec50.scale(len * Math.cos(a1));
                            vec30.scale(len * Math.cos(a2));
                            // Handle 0 (corner 0): corners 0 and 1 take the full drag, 5 and 4
                            // move along the 3-to-0 direction, 3 and 2 move along the 5-to-0
                            // direction, and 6 and 7 stay.
                            m_CtrlPnts3DS[0].add(vecMoved);
                            m_CtrlPnts3DS[1].add(vecMoved);
                            m_CtrlPnts3DS[5].add(vec30);
                            m_CtrlPnts3DS[4].add(vec30);
                            m_CtrlPnts3DS[3].add(vec50);
                            m_CtrlPnts3DS[2].add(vec50);
                        } else if (m_AttachedIndex == 1) {
                            Vector3d vec03 = new Vector3d(m_CtrlPnts3DS[3]);
                            vec03.sub(m_CtrlPnts3DS[0]);
                            vec03.normalize();
                            Vector3d vec63 = new Vector3d(m_CtrlPnts3DS[3]);
                            vec63.sub(m_CtrlPnts3DS[6]);
                            vec63.normalize();
                            double a1 = RxMathUtils.clockwiseAngle(new Vector2d(vec03.y, vec03.z),
                                    new Vector2d(diffY, diffZ));
                            double a2 = 0.5 * Math.PI - a1;
                            vec03.scale(len * Math.cos(a1));
                            vec63.scale(len * Math.cos(a2));
                            // Handle 1 (corner 3): corners 3 and 2 take the full drag, 0 and 1
                            // move along 6-to-3, 6 and 7 move along 0-to-3, and 5 and 4 stay.
                            m_CtrlPnts3DS[3].add(vecMoved);
                            m_CtrlPnts3DS[2].add(vecMoved);
                            m_CtrlPnts3DS[0].add(vec63);
                            m_CtrlPnts3DS[1].add(vec63);
                            m_CtrlPnts3DS[6].add(vec03);
                            m_CtrlPnts3DS[7].add(vec03);
                        } else if (m_AttachedIndex == 2) {
                            Vector3d vec36 = new Vector3d(m_CtrlPnts3DS[6]);
                            vec36.sub(m_CtrlPnts3DS[3]);
                            vec36.normalize();
                            Vector3d vec56 = new Vector3d(m_CtrlPnts3DS[6]);
                            vec56.sub(m_CtrlPnts3DS[5]);
                            vec56.normalize();
                            double a1 = RxMathUtils.clockwiseAngle(new Vector2d(diffY, diffZ), new Vector2d(vec56.y,
                                    vec56.z));
                            double a2 = 0.5 * Math.PI - a1;
                            vec56.scale(len * Math.cos(a1));
                            vec36.scale(len * Math.cos(a2));
                            // Handle 2 (corner 6): corners 6 and 7 take the full drag, 3 and 2
                            // move along 5-to-6, 5 and 4 move along 3-to-6, and 0 and 1 stay.
                            m_CtrlPnts3DS[6].add(vecMoved);
                            m_CtrlPnts3DS[7].add(vecMoved);
                            m_CtrlPnts3DS[3].add(vec56);
                            m_CtrlPnts3DS[2].add(vec56);
                            m_CtrlPnts3DS[5].add(vec36);
                            m_CtrlPnts3DS[4].add(vec36);
                        } else if (m_AttachedIndex == 3) {
                            Vector3d vec05 = new Vector3d(m_CtrlPnts3DS[5]);
                            vec05.sub(m_CtrlPnts3DS[0]);
                            vec05.normalize();
                            Vector3d vec65 = new Vector3d(m_CtrlPnts3DS[5]);
                            vec65.sub(m_CtrlPnts3DS[6]);
                            vec65.normalize();
                            double a1 = RxMathUtils.clockwiseAngle(new Vector2d(diffY, diffZ), new Vector2d(vec05.y,
                                    vec05.z));
                            double a2 = 0.5 * Math.PI - a1;
                            vec05.scale(len * Math.cos(a1));
                            vec65.scale(len * Math.cos(a2));
                            // Handle 3 (corner 5): corners 5 and 4 take the full drag, 0 and 1
                            // move along 6-to-5, 6 and 7 move along 0-to-5, and 3 and 2 stay.
                            m_CtrlPnts3DS[5].add(vecMoved);
                            m_CtrlPnts3DS[4].add(vecMoved);
                            m_CtrlPnts3DS[0].add(vec65);
                            m_CtrlPnts3DS[1].add(vec65);
                            m_CtrlPnts3DS[6].add(vec05);
                            m_CtrlPnts3DS[7].add(vec05);
                        }
                        // The edited sagittal copy is rotated back to replace all eight world
                        // corners, and views, handles and label are then rebuilt from them.
                        RotationMatrix matrix = m_CO.getRotationMatrix(CubeOrientation.DIR_X);
                        for (int i = 0; i < 8; i++) {
                            m_CtrlPnts3D[i] = matrix.rotatePoint(m_CtrlPnts3DS[i]);
                        }
                        // Update 2D projections
                        update2DElements();
                        updateLabel();
                        m_Moved = true;
                    } else {
                        // Move label point
                        double x;
                        // A pending shift from convertLabelPnt replaces this event's x offset,
                        // once. It equals (shape width + text width + 32)/scale, exactly the gap
                        // between the fallback position drawn to the right of the shape and the
                        // normal one, so the stored position jumps to where the label was drawn.
                        if (m_LabelShiftSX != 0) {
                            x = m_LabelS.m_X + m_LabelShiftSX;
                            m_LabelShiftSX = 0;
                        } else
                            x = m_LabelS.m_X + diffY;
                        double y = m_LabelS.m_Y + diffZ;
                        m_LabelS.set(x, y);
                        m_TextMove = true;
                    }
                }
            }
        }
        // Reached on every path except the refused size and seed checks.
        m_PrevPnt = currPnt;
    }

    // Coronal move
    public void coronalMove(Point currPnt) {
        // Same as sagittalMove, for the coronal view, where screen x is image x and screen y is
        // image z. It edits the coronal copy through handles on corners 0, 1, 4 and 5.
        if (m_Movement == 0) {
            if (!currPnt.equals(m_PrevPnt)) {
                double diffX = currPnt.getX() - m_PrevPnt.getX();
                double diffZ = currPnt.getY() - m_PrevPnt.getY();

                boolean move = true;
                if (m_LimitCheck)
                    move = movementInLimits(diffX, 0, diffZ, false);
                if (move) {
                    m_PrintStats = false;
                    m_MinX += diffX;
                    m_MaxX += diffX;
                    m_MinZ += diffZ;
                    m_MaxZ += diffZ;
                    // Update init points and screen points
                    // Get geometry rotation matrix
                    RotationMatrix matrix = m_CO.getRotationMatrix(CubeOrientation.DIR_Y);
                    for (int i = 0; i < 8; i++) {
                        m_CtrlPnts3DC[i].x += diffX;
                        m_CtrlPnts3DC[i].z += diffZ;
                        m_CtrlPnts3D[i] = matrix.rotatePoint(m_CtrlPnts3DC[i]);
                    }
                    // Update 2D proejction
                    update2DElements();
                    m_Moved = true;
                }
            }
        } else if (m_Movement == POINT_TRANSLATION_Y || m_Movement == 2) {
            if (!currPnt.equals(m_PrevPnt)) {
                boolean move = true;
                if (m_LimitCheck)
                    move = this.movementInLimits(currPnt.getX(), 0, currPnt.getY(), true);
                if (move) {
                    double diffX = currPnt.getX() - m_PrevPnt.getX();
                    double diffZ = currPnt.getY() - m_PrevPnt.getY();
                    if (m_Movement == POINT_TRANSLATION_Y) {
                        m_PrintStats = false;
                        // Faces
                        // 0 1 // 1 2 // 2 3 // 3 0
                        double w = m_CtrlPnts3DC[0].distance(m_CtrlPnts3DC[1]);
                        // w is the face's x size (edge 0-1) and h its z size (edge 0-5); each must
                        // stay at 4 voxels or more.
                        double h = m_CtrlPnts3DC[0].distance(m_CtrlPnts3DC[5]);
                        // Check planes stay above the minimum size
                        if ((m_AttachedIndex == 0 && (w - diffX < 4.0 || h - diffZ < 4.0))
                                || (m_AttachedIndex == 1 && (w + diffX < 4.0 || h - diffZ < 4.0))
                                || (m_AttachedIndex == 2 && (w + diffX < 4.0 || h + diffZ < 4.0))
                                || (m_AttachedIndex == 3 && (w - diffX < 4.0 || h + diffZ < 4.0)))
                            return;

                        // Check region points are within new face lines
                        if (this.regionROI() && m_SeedPoint != null) {
                            update2DElements();
                            // update2DElements refreshes the coronal seed first, and the dragged
                            // corner may not cross it in x or z.
                            double sx = m_SeedPointC.x;
                            double sy = m_SeedPointC.y;
                            if (m_AttachedIndex == 0
                                    && (m_CtrlPnts3DC[0].x + diffX > sx || m_CtrlPnts3DC[0].z + diffZ > sy))
                                return;
                            if (m_AttachedIndex == 1
                                    && (m_CtrlPnts3DC[1].x + diffX < sx || m_CtrlPnts3DC[1].z + diffZ > sy))
                                return;
                            if (m_AttachedIndex == 2
                                    && (m_CtrlPnts3DC[4].x + diffX < sx || m_CtrlPnts3DC[4].z + diffZ < sy))
                                return;
                            if (m_AttachedIndex == 3
                                    && (m_CtrlPnts3DC[5].x + diffX > sx || m_CtrlPnts3DC[5].z + diffZ < sy))
                                return;
                        }

                        // Calculate control point translation vecs
                        Vector3d vecMoved = new Vector3d(diffX, 0, diffZ);
                        double len = vecMoved.length();
                        // Get control poionts vec
                        if (m_AttachedIndex == 0) {
                            Vector3d vec50 = new Vector3d(m_CtrlPnts3DC[0]);
                            vec50.sub(m_CtrlPnts3DC[5]);
                            vec50.normalize();
                            Vector3d vec10 = new Vector3d(m_CtrlPnts3DC[0]);
                            vec10.sub(m_CtrlPnts3DC[1]);
                            vec10.normalize();
                            double a1 = RxMathUtils.clockwiseAngle(new Vector2d(vec50.x, vec50.z), new Vector2d(diffX,
                                    diffZ));
                            double a2 = 0.5 * Math.PI - a1;
                            vec50.scale(len * Math.cos(a1));
                            vec10.scale(len * Math.cos(a2));
                            // Handle 0 (corner 0): corners 0 and 3 take the full drag, 5 and 6
                            // move along 1-to-0, 1 and 2 move along 5-to-0, and 4 and 7 stay.
                            m_CtrlPnts3DC[0].add(vecMoved);
                            m_CtrlPnts3DC[3].add(vecMoved);
                            m_CtrlPnts3DC[5].add(vec10);
                            m_CtrlPnts3DC[6].add(vec10);
                            m_CtrlPnts3DC[1].add(vec50);
                            m_CtrlPnts3DC[2].add(vec50);
                        } else if (m_AttachedIndex == 1) {
                            Vector3d vec41 = new Vector3d(m_CtrlPnts3DC[1]);
                            vec41.sub(m_CtrlPnts3DC[4]);
                            vec41.normalize();
                            Vector3d vec01 = new Vector3d(m_CtrlPnts3DC[1]);
                            vec01.sub(m_CtrlPnts3DC[0]);
                            vec01.normalize();
                            double a1 = RxMathUtils.clockwiseAngle(new Vector2d(vec01.x, vec01.z), new Vector2d(diffX,
                                    diffZ));
                            double a2 = 0.5 * Math.PI - a1;
                            vec41.scale(len * Math.cos(a2));
                            vec01.scale(len * Math.cos(a1));
                            // Handle 1 (corner 1): corners 1 and 2 take the full drag, 4 and 7
                            // move along 0-to-1, 0 and 3 move along 4-to-1, and 5 and 6 stay.
                            m_CtrlPnts3DC[1].add(vecMoved);
                            m_CtrlPnts3DC[2].add(vecMoved);
                            m_CtrlPnts3DC[4].add(vec01);
                            m_CtrlPnts3DC[7].add(vec01);
                            m_CtrlPnts3DC[0].add(vec41);
                            m_CtrlPnts3DC[3].add(vec41);
                        } else if (m_AttachedIndex == 2) {
                            Vector3d vec54 = new Vector3d(m_CtrlPnts3DC[4]);
                            vec54.sub(m_CtrlPnts3DC[5]);
                            vec54.normalize();
                            Vector3d vec14 = new Vector3d(m_CtrlPnts3DC[4]);
                            vec14.sub(m_CtrlPnts3DC[1]);
                            vec14.normalize();
                            double a1 = RxMathUtils.clockwiseAngle(new Vector2d(diffX, diffZ), new Vector2d(vec54.x,
                                    vec54.z));
                            double a2 = 0.5 * Math.PI - a1;
                            vec54.scale(len * Math.cos(a1));
                            vec14.scale(len * Math.cos(a2));
                            // Handle 2 (corner 4): corners 4 and 7 take the full drag, 5 and 6
                            // move along 1-to-4, 1 and 2 move along 5-to-4, and 0 and 3 stay.
                            m_CtrlPnts3DC[4].add(vecMoved);
                            m_CtrlPnts3DC[7].add(vecMoved);
                            m_CtrlPnts3DC[5].add(vec14);
                            m_CtrlPnts3DC[6].add(vec14);
                            m_CtrlPnts3DC[1].add(vec54);
                            m_CtrlPnts3DC[2].add(vec54);
                        } else if (m_AttachedIndex == 3) {
                            Vector3d vec05 = new Vector3d(m_CtrlPnts3DC[5]);
                            vec05.sub(m_CtrlPnts3DC[0]);
                            vec05.normalize();
                            Vector3d vec45 = new Vector3d(m_CtrlPnts3DC[5]);
                            vec45.sub(m_CtrlPnts3DC[4]);
                            vec45.normalize();
                            double a1 = RxMathUtils.clockwiseAngle(new Vector2d(diffX, diffZ), new Vector2d(vec05.x,
                                    vec05.z));
                            double a2 = 0.5 * Math.PI - a1;
                            vec05.scale(len * Math.cos(a1));
                            vec45.scale(len * Math.cos(a2));
                            // Handle 3 (corner 5): corners 5 and 6 take the full drag, 0 and 3
                            // move along 4-to-5, 4 and 7 move along 0-to-5, and 1 and 2 stay.
                            m_CtrlPnts3DC[5].add(vecMoved);
                            m_CtrlPnts3DC[6].add(vecMoved);
                            m_CtrlPnts3DC[0].add(vec45);
                            m_CtrlPnts3DC[3].add(vec45);
                            m_CtrlPnts3DC[4].add(vec05);
                            m_CtrlPnts3DC[7].add(vec05);
                        }
                        RotationMatrix matrix = m_CO.getRotationMatrix(CubeOrientation.DIR_Y);
                        for (int i = 0; i < 8; i++) {
                            m_CtrlPnts3D[i] = matrix.rotatePoint(m_CtrlPnts3DC[i]);
                        }
                        // Update 2D projections
                        update2DElements();
                        updateLabel();
                        m_Moved = true;
                    } else {
                        // Move label point
                        double x;
                        // Applies the pending coronal label shift once, in place of this event's x
                        // offset, exactly as in sagittalMove.
                        if (m_LabelShiftCX != 0) {
                            x = m_LabelC.m_X + m_LabelShiftCX;
                            m_LabelShiftCX = 0;
                        } else
                            x = m_LabelC.m_X + diffX;
                        double y = m_LabelC.m_Y + diffZ;
                        m_LabelC.set(x, y);
                        m_TextMove = true;
                    }
                }
            }
        }
        m_PrevPnt = currPnt;
    }

    // Axial move
    public void axialMove(Point currPnt) {
        // Same scheme for the axial view, where screen x and y are image x and y. Body drags keep
        // z, and handle drags reshape the low-z face together with the matching high-z corners.
        if (m_Movement == 0) {
            if (!currPnt.equals(m_PrevPnt)) {
                double diffX = currPnt.getX() - m_PrevPnt.getX();
                double diffY = currPnt.getY() - m_PrevPnt.getY();
                boolean move = true;
                if (m_LimitCheck)
                    move = movementInLimits(diffX, diffY, 0, false);
                if (move) {
                    m_PrintStats = false;
                    m_MinX += diffX;
                    m_MaxX += diffX;
                    m_MinY += diffY;
                    m_MaxY += diffY;
                    // Update init points and screen points
                    // Get geometry rotation matrix
                    RotationMatrix matrix = m_CO.getRotationMatrix(CubeOrientation.DIR_Z);
                    for (int i = 0; i < 8; i++) {
                        m_CtrlPnts3DA[i].x += diffX;
                        m_CtrlPnts3DA[i].y += diffY;
                        m_CtrlPnts3D[i] = matrix.rotatePoint(m_CtrlPnts3DA[i]);
                    }
                    // Update 2D proejction
                    update2DElements();
                    m_Moved = true;
                }
            }
        } else if (m_Movement == POINT_TRANSLATION_Z || m_Movement == 2) {
            if (!currPnt.equals(m_PrevPnt)) {
                boolean move = true;
                if (m_LimitCheck)
                    move = this.movementInLimits(currPnt.getX(), currPnt.getY(), 0, true);
                if (move) {
                    double diffX = currPnt.getX() - m_PrevPnt.getX();
                    double diffY = currPnt.getY() - m_PrevPnt.getY();
                    if (m_Movement == POINT_TRANSLATION_Z) {
                        m_PrintStats = false;
                        // Faces
                        // 0 1 // 1 2 // 2 3 // 3 0
                        double w = m_CtrlPnts3DA[0].distance(m_CtrlPnts3DA[1]);
                        // w is the face's x size (edge 0-1) and h its y size (edge 0-3), each kept
                        // at 4 voxels or more.
                        double h = m_CtrlPnts3DA[0].distance(m_CtrlPnts3DA[3]);
                        // Check planes stay above the minimum size
                        if ((m_AttachedIndex == 0 && (w - diffX < 4.0 || h - diffY < 4.0))
                                || (m_AttachedIndex == 1 && (w + diffX < 4.0 || h - diffY < 4.0))
                                || (m_AttachedIndex == 2 && (w + diffX < 4.0 || h + diffY < 4.0))
                                || (m_AttachedIndex == 3 && (w - diffX < 4.0 || h + diffY < 4.0)))
                            return;

                        // Check region points are within new face lines
                        if (this.regionROI() && m_SeedPoint != null) {
                            // update2DElements refreshes the axial seed first, and the dragged
                            // corner may not cross it in x or y.
                            update2DElements();
                            double sx = m_SeedPointA.x;
                            double sy = m_SeedPointA.y;
                            if (m_AttachedIndex == 0
                                    && (m_CtrlPnts3DA[0].x + diffX > sx || m_CtrlPnts3DA[0].y + diffY > sy))
                                return;
                            if (m_AttachedIndex == 1
                                    && (m_CtrlPnts3DA[1].x + diffX < sx || m_CtrlPnts3DA[1].y + diffY > sy))
                                return;
                            if (m_AttachedIndex == 2
                                    && (m_CtrlPnts3DA[2].x + diffX < sx || m_CtrlPnts3DA[2].y + diffY < sy))
                                return;
                            if (m_AttachedIndex == 3
                                    && (m_CtrlPnts3DA[3].x + diffX > sx || m_CtrlPnts3DA[3].y + diffY < sy))
                                return;
                        }

                        // Calculate control point translation vecs
                        Vector3d vecMoved = new Vector3d(diffX, diffY, 0);
                        double len = vecMoved.length();
                        // Get control points vec
                        if (m_AttachedIndex == 0) {
                            Vector3d vec10 = new Vector3d(m_CtrlPnts3DA[0]);
                            vec10.sub(m_CtrlPnts3DA[1]);
                            vec10.normalize();
                            Vector3d vec30 = new Vector3d(m_CtrlPnts3DA[0]);
                            vec30.sub(m_CtrlPnts3DA[3]);
                            vec30.normalize();
                            double a1 = RxMathUtils.clockwiseAngle(new Vector2d(diffX, diffY), new Vector2d(vec10.x,
                                    vec10.y));
                            double a2 = 0.5 * Math.PI - a1;
                            vec30.scale(len * Math.cos(a2));
                            vec10.scale(len * Math.cos(a1));
                            // Handle 0 (corner 0): corners 0 and 5 take the full drag, 1 and 4
                            // move along 3-to-0, 3 and 6 move along 1-to-0, and 2 and 7 stay.
                            m_CtrlPnts3DA[0].add(vecMoved);
                            m_CtrlPnts3DA[5].add(vecMoved);
                            m_CtrlPnts3DA[1].add(vec30);
                            m_CtrlPnts3DA[4].add(vec30);
                            m_CtrlPnts3DA[3].add(vec10);
                            m_CtrlPnts3DA[6].add(vec10);
                        } else if (m_AttachedIndex == 1) {
                            Vector3d vec01 = new Vector3d(m_CtrlPnts3DA[1]);
                            vec01.sub(m_CtrlPnts3DA[0]);
                            vec01.normalize();
                            Vector3d vec21 = new Vector3d(m_CtrlPnts3DA[1]);
                            vec21.sub(m_CtrlPnts3DA[2]);
                            vec21.normalize();
                            double a1 = RxMathUtils.clockwiseAngle(new Vector2d(vec01.x, vec01.y), new Vector2d(diffX,
                                    diffY));
                            double a2 = 0.5 * Math.PI - a1;
                            vec21.scale(len * Math.cos(a2));
                            vec01.scale(len * Math.cos(a1));
                            // Handle 1 (corner 1): corners 1 and 4 take the full drag, 0 and 5
                            // move along 2-to-1, 2 and 7 move along 0-to-1, and 3 and 6 stay.
                            m_CtrlPnts3DA[1].add(vecMoved);
                            m_CtrlPnts3DA[4].add(vecMoved);
                            m_CtrlPnts3DA[0].add(vec21);
                            m_CtrlPnts3DA[5].add(vec21);
                            m_CtrlPnts3DA[2].add(vec01);
                            m_CtrlPnts3DA[7].add(vec01);
                        } else if (m_AttachedIndex == 2) {
                            Vector3d vec12 = new Vector3d(m_CtrlPnts3DA[2]);
                            vec12.sub(m_CtrlPnts3DA[1]);
                            vec12.normalize();
                            Vector3d vec32 = new Vector3d(m_CtrlPnts3DA[2]);
                            vec32.sub(m_CtrlPnts3DA[3]);
                            vec32.normalize();
                            double a1 = RxMathUtils.clockwiseAngle(new Vector2d(vec12.x, vec12.y), new Vector2d(diffX,
                                    diffY));
                            double a2 = 0.5 * Math.PI - a1;
                            vec12.scale(len * Math.cos(a1));
                            vec32.scale(len * Math.cos(a2));
                            // Handle 2 (corner 2): corners 2 and 7 take the full drag, 3 and 6
                            // move along 1-to-2, 1 and 4 move along 3-to-2, and 0 and 5 stay.
                            m_CtrlPnts3DA[2].add(vecMoved);
                            m_CtrlPnts3DA[7].add(vecMoved);
                            m_CtrlPnts3DA[3].add(vec12);
                            m_CtrlPnts3DA[6].add(vec12);
                            m_CtrlPnts3DA[1].add(vec32);
                            m_CtrlPnts3DA[4].add(vec32);
                        } else if (m_AttachedIndex == 3) {
                            Vector3d vec03 = new Vector3d(m_CtrlPnts3DA[3]);
                            vec03.sub(m_CtrlPnts3DA[0]);
                            vec03.normalize();
                            Vector3d vec23 = new Vector3d(m_CtrlPnts3DA[3]);
                            vec23.sub(m_CtrlPnts3DA[2]);
                            vec23.normalize();
                            double a1 = RxMathUtils.clockwiseAngle(new Vector2d(diffX, diffY), new Vector2d(vec03.x,
                                    vec03.y));
                            double a2 = 0.5 * Math.PI - a1;
                            vec23.scale(len * Math.cos(a2));
                            vec03.scale(len * Math.cos(a1));
                            // Handle 3 (corner 3): corners 3 and 6 take the full drag, 0 and 5
                            // move along 2-to-3, 2 and 7 move along 0-to-3, and 1 and 4 stay.
                            m_CtrlPnts3DA[3].add(vecMoved);
                            m_CtrlPnts3DA[6].add(vecMoved);
                            m_CtrlPnts3DA[0].add(vec23);
                            m_CtrlPnts3DA[5].add(vec23);
                            m_CtrlPnts3DA[2].add(vec03);
                            m_CtrlPnts3DA[7].add(vec03);
                        }
                        RotationMatrix matrix = m_CO.getRotationMatrix(CubeOrientation.DIR_Z);
                        for (int i = 0; i < 8; i++) {
                            m_CtrlPnts3D[i] = matrix.rotatePoint(m_CtrlPnts3DA[i]);
                        }
                        // Update 2D projections
                        update2DElements();
                        updateLabel();
                        m_Moved = true;
                    } else {
                        // Move label point
                        double x;
                        // Applies the pending axial label shift once, in place of this event's x
                        // offset, exactly as in sagittalMove.
                        if (m_LabelShiftAX != 0) {
                            x = m_LabelA.m_X + m_LabelShiftAX;
                            m_LabelShiftAX = 0;
                        } else
                            x = m_LabelA.m_X + diffX;
                        double y = m_LabelA.m_Y + diffY;
                        m_LabelA.set(x, y);
                        m_TextMove = true;
                    }
                }
            }
        }
        m_PrevPnt = currPnt;
    }

    public Point3d[] getLabelPosArray() {
        // Make 3D coord and return
        Point3d[] labelPos = new Point3d[3];
        // Returns the sagittal, coronal and axial label positions in that order. Each takes its
        // in-plane coordinates from the label, and the remaining slot is filled with the
        // bounding-box extent along that view's depth axis.
        Point3d pnt = m_LabelS.getPositionPnt();
        labelPos[0] = new Point3d((m_MaxX - m_MinX), pnt.x, pnt.y);
        pnt = m_LabelC.getPositionPnt();
        labelPos[1] = new Point3d(pnt.x, (m_MaxY - m_MinY), pnt.y);
        pnt = m_LabelA.getPositionPnt();
        labelPos[2] = new Point3d(pnt.x, pnt.y, (m_MaxZ - m_MinZ));
        return labelPos;
    }

    public void setLabels(Label2D labelS, Label2D labelC, Label2D labelA) {
        // Labels set here are kept by update2DElements, which creates new ones only while m_LabelA
        // is null.
        m_LabelA = labelA;
        m_LabelC = labelC;
        m_LabelS = labelS;
    }

    @Override
    public void updateLabelPositions() {
        // All three labels must exist, so this works only after update2DElements or setLabels.
        m_LabelA.updatePosition();
        m_LabelS.updatePosition();
        m_LabelC.updatePosition();
    }

    // /////////////////////////////////////////////////////////////////////
    // Draw methods
    // /////////////////////////////////////////////////////////////////////
    // Draw
    public void drawOnImage(Graphics2D m_G2d, int wDir, int hDir, boolean print, double scale, boolean color,
            String moduleKey, int slice, double area) {
        // Draws one view's outline, handles, seed and label box for one slice. It needs a complete
        // box and a cached outline for moduleKey plus slice; otherwise it draws nothing.
        if (!m_Done)
            return;

        // Printing uses the panel's fixed print scale instead of the screen scale.
        if (print)
            scale = SlicePanel.m_PrintScale;
        // Update affine transform
        m_ScaleTrans.setToIdentity();
        m_ScaleTrans.scale(scale, scale);
        // Get input data size
        int xSize = 0;
        int ySize = 0;
        GeneralPath roi = null;

        String cacheKey = moduleKey + slice;
        Vector<Point2d> cutPoints = null;
        if (!m_CutLineCache.containsKey(cacheKey))
            return;
        else
            cutPoints = m_CutLineCache.get(cacheKey);

        // Other parameters
        Label2D label = null;
        Vector<PointProjection> ctrlPoints = null;
        int valueIndex = 0;
        boolean colorPnt = false;
        boolean isParallel = false;
        double ellipseDepthCoeff = 1.0;
        Point2d seedPnt = null;

        // For each view this picks the image width and height in that view's axes, its label,
        // handles, label index and alignment flag. colorPnt marks whether one of this view's
        // handles is being dragged.
        if (moduleKey.equals("X")) {
            xSize = m_YSize;
            ySize = m_ZSize;
            label = m_LabelS;
            ctrlPoints = m_CtrlPntProjectionS;
            valueIndex = 0;
            isParallel = m_IsParallelS;
            if (m_Movement == POINT_TRANSLATION_X)
                colorPnt = true;
            if (m_Type == 10 || m_Type == 12) {
                ellipseDepthCoeff = Math.pow(((0.5 * m_XDim + m_MinX) - slice) / (0.5 * m_XDim), 2);
            }
            seedPnt = m_SeedPointS;
        } else if (moduleKey.equals("Y")) {
            xSize = m_XSize;
            ySize = m_ZSize;
            label = m_LabelC;
            ctrlPoints = m_CtrlPntProjectionC;
            valueIndex = 1;
            isParallel = m_IsParallelC;
            if (m_Movement == POINT_TRANSLATION_Y)
                colorPnt = true;
            if (m_Type == 10 || m_Type == 12) {
                ellipseDepthCoeff = Math.pow(((0.5 * m_YDim + m_MinY) - slice) / (0.5 * m_YDim), 2);
            }
            seedPnt = m_SeedPointC;
        } else if (moduleKey.equals("Z")) {
            xSize = m_XSize;
            ySize = m_YSize;
            label = m_LabelA;
            ctrlPoints = m_CtrlPntProjectionA;
            valueIndex = 2;
            isParallel = m_IsParallelA;
            if (m_Movement == POINT_TRANSLATION_Z)
                colorPnt = true;
            if (m_Type == 10 || m_Type == 12) {
                ellipseDepthCoeff = Math.pow(((0.5 * m_ZDim + m_MinZ) - slice) / (0.5 * m_ZDim), 2);
            }
            seedPnt = m_SeedPointA;
        }
        try {
            m_G2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            m_G2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

            Font f = m_G2d.getFont();

            m_G2d.setFont(f.deriveFont(Font.BOLD, SlicePanel.m_MeasurementLabelSize));

            // Without colour everything is white. Otherwise a finished, inactive ROI uses its own
            // colour and an active one the edit colour.
            if (!color)
                m_G2d.setColor(Color.WHITE);
            else {
                if (m_Done && !m_Activated)
                    m_G2d.setColor(m_Color);
                else
                    m_G2d.setColor(m_EditColor);
            }
            // The outline is converted to screen pixels, mirrored for flipped views.
            roi = createCutLine(cutPoints, wDir, hDir, scale, xSize, ySize, ellipseDepthCoeff);

            // A box tilted relative to this view gets a dotted outline, consistent with its hidden
            // handles.
            if (isParallel)
                m_G2d.setStroke(m_Stroke);
            else
                m_G2d.setStroke(m_DotStroke);
            m_G2d.draw(roi);
            m_G2d.setStroke(m_Stroke);

            // Draw x-y points and calculate edges for min dist calculation
            // Get size
            int pntCnt = ctrlPoints.size();
            // pA and pB collect the handle-to-handle edges used for the connector line. Edge k
            // joins handle k to handle k+1, and the last edge wraps from handle 3 back to handle
            // 0.
            Vector2d pA[] = new Vector2d[pntCnt];
            Vector2d pB[] = new Vector2d[pntCnt];
            // Initialize last point (memory only)
            Point pnt = null;
            int x1, x2;
            int y1, y2;
            x2 = y2 = 0;
            // Draw point and store edge
            for (int i = 0; i < pntCnt; i++) {
                PointProjection ctrlPnt = ctrlPoints.get(i);
                pnt = convertPnt(wDir, hDir, xSize, ySize, scale, ctrlPnt);
                x1 = pnt.x;
                y1 = pnt.y;
                // Handles are drawn only for an aligned box, while the ROI is active and not
                // printing: a black 2.5-pixel outline under a 1.5-pixel coloured one.
                if (ctrlPnt.isVisible()) {
                    pnt = convertPnt(wDir, hDir, xSize, ySize, scale, ctrlPnt);

                    if (m_Activated && !print) {
                        // Print point
                        Shape shape = ctrlPnt.getShape(pnt.x, pnt.y);
                        // Clear
                        m_G2d.setColor(Color.BLACK);
                        m_G2d.setStroke(new BasicStroke(2.5f));
                        m_G2d.draw(shape);
                        // During a body drag every handle is highlighted; during a handle drag
                        // only the dragged one is.
                        if (m_Attached) {
                            // Check point
                            if (m_Movement == 0)
                                m_G2d.setColor(m_AttachedColor);
                            else if (colorPnt && i == m_AttachedIndex)
                                m_G2d.setColor(m_AttachedColor);
                            else
                                m_G2d.setColor(m_PntColor);

                        } else
                            m_G2d.setColor(m_PntColor);
                        m_G2d.setStroke(new BasicStroke(1.5f));
                        m_G2d.draw(shape);
                    }
                }

                if (i == 0) {
                    x2 = x1;
                    y2 = y1;
                } else {
                    pA[i - 1] = new Vector2d(x1, y1);
                    pB[i - 1] = new Vector2d(x2, y2);
                    x2 = x1;
                    y2 = y1;
                }
            }
            // Draw region point
            if (m_Activated && !print && this.regionROI() && seedPnt != null) {
                // The seed appears as a 4-pixel red dot on active region ROIs.
                pnt = convertPnt(wDir, hDir, xSize, ySize, scale, seedPnt.x, seedPnt.y);

                m_G2d.setColor(Color.RED);
                m_G2d.fillOval(pnt.x - 2, pnt.y - 2, 4, 4);
                m_G2d.setColor(Color.BLACK);
            }
            // Edge from last point to first
            pA[pntCnt - 1] = new Vector2d(x2, y2);
            pB[pntCnt - 1] = pB[0];
            // Get rectangle
            Rectangle2D r = m_G2d.getFontMetrics().getStringBounds(m_StrLongest, m_G2d);
            // Nonrotated position
            Point pntL = convertLabelPnt(wDir, hDir, xSize, ySize, scale, label, (int) (r.getWidth() + 0.5),
                    (int) (2.0 * r.getHeight() + 0.5), roi.getBounds(), moduleKey);
            int fontH = m_G2d.getFontMetrics().getAscent();
            // The label box is as wide as the longest string plus 5 pixels. Its height counts text
            // rows, less small gap corrections: 7 rows for a region ROI in big mode or 3
            // otherwise, and 5 rows for a plain ROI with statistics in big mode or 2 otherwise.
            if (this.regionROI())
                r.setRect(pntL.x - 3, pntL.y + 1, r.getWidth() + 5,
                        (m_BigMode ? 7 : 3) * r.getHeight() - 9/* begin(-1) + gap(-4) + bottom(-4) */);
            else
                r.setRect(pntL.x - 3, pntL.y + 1, r.getWidth() + 5,
                        (m_PrintStats && m_BigMode ? 5 * r.getHeight() - 8/* begin(-1) + gap(-4) + bottom(-3) */
                                : 2 * r.getHeight() - 2)
                                + 3/* begin(+1) + gap(+1) + bottom(+1) */);

            m_G2d.setStroke(new BasicStroke(1));
            // The connector and box outline use the ROI colour, or white, at half opacity (alpha
            // 128).
            if (!color)
                m_G2d.setColor(new Color(255, 255, 255, 128));
            else
                m_G2d.setColor(new Color(m_Color.getRed(), m_Color.getGreen(), m_Color.getBlue(), 128));

            // Compute minimum point
            Point minPnts[] = getMinPoints(r, pA, pB, roi.getBounds(), r);
            // There is no connector when the label centre lies inside the outline's bounds, and a
            // connector is drawn only when it is longer than 10 pixels.
            if (minPnts != null) {
                Point minpnt = minPnts[0], minpnt2 = minPnts[1];

                double linelen = 0;
                if (minpnt != null)
                    linelen = Math.sqrt((minpnt.x - minpnt2.x) * (minpnt.x - minpnt2.x) +
                            (minpnt.y - minpnt2.y) * (minpnt.y - minpnt2.y));
                if (linelen > 10)
                    m_G2d.drawLine(minpnt.x, minpnt.y, minpnt2.x, minpnt2.y);
            }
            m_G2d.drawRoundRect((int) r.getX(), (int) r.getY(), (int) r.getWidth(), (int) r.getHeight(), 6, 6);

            // Update label draw rect
            label.setDrawRect(new Rectangle((int) r.getX(), (int) r.getY(), (int) r.getWidth(), (int) r.getHeight()));
            // Shift
            pntL.y += 2;
            // Left-up-shifted
            m_G2d.setColor(Color.BLACK);
            // Text is drawn twice: first in black, one pixel down and right, as a shadow, then in
            // the text colour. Volume and size rows appear always for plain ROIs and only in big
            // mode for region ROIs.
            if (this.regionROI() && m_BigMode || !this.regionROI()) {
                m_G2d.drawString(this.getGeomValue(), pntL.x + 1, pntL.y + fontH + 1);
                m_G2d.drawString(m_StrWH, pntL.x + 1, pntL.y + 2 * fontH + 1);
            }
            // Statistics rows need m_PrintStats, which any drag clears. In big mode rows 3 to 5
            // hold mean, std and range, or rows 4 and 5 the airway areas for type 17, followed by
            // region volume and area on rows 6 and 7. In short mode a region ROI puts those last
            // two on rows 1 and 2.
            if (m_PrintStats)
                if (m_BigMode) {
                    if (m_Type == 17) {
                        m_G2d.drawString(m_StrMinArea, pntL.x + 1, pntL.y + 4 * fontH + 1);
                        m_G2d.drawString(m_StrMaxArea, pntL.x + 1, pntL.y + 5 * fontH + 1);
                    } else {
                        m_G2d.drawString(m_StrMean, pntL.x + 1, pntL.y + 3 * fontH + 1);
                        m_G2d.drawString(m_StrStd, pntL.x + 1, pntL.y + 4 * fontH + 1);
                        m_G2d.drawString(m_StrRange, pntL.x + 1, pntL.y + 5 * fontH + 1);
                    }
                    if (this.regionROI() && m_StrRegionVol != null)
                        m_G2d.drawString(m_StrRegionVol, pntL.x + 1, pntL.y + 6 * fontH + 1);
                    // The area uses US number formatting and no decimals, so 12.6 prints as 13.
                    if (this.regionROI() && area > 0)
                        m_G2d.drawString(String.format(Locale.US, "Region area %.0f mm" + (char) 178, area), pntL.x + 1,
                                pntL.y + 7 * fontH + 1);
                } else {
                    if (this.regionROI() && m_StrRegionVol != null)
                        m_G2d.drawString(m_StrRegionVol, pntL.x + 1, pntL.y + 1 * fontH + 1);
                    if (this.regionROI() && area > 0)
                        m_G2d.drawString(String.format(Locale.US, "Region area %.0f mm" + (char) 178, area), pntL.x + 1,
                                pntL.y + 2 * fontH + 1);
                }
            // Left-up-text
            m_G2d.setColor(m_Attached && m_Movement == 2 && m_AttachedIndex == valueIndex ? m_AttachedColor
                    : m_TextColor);
            // The foreground text takes the attached colour only while this view's own label is
            // being dragged, matched through its label index.
            if (this.regionROI() && m_BigMode || !this.regionROI()) {
                m_G2d.drawString(this.getGeomValue(), pntL.x, pntL.y + fontH);
                m_G2d.drawString(m_StrWH, pntL.x, pntL.y + 2 * fontH);
            }
            if (m_PrintStats)
                if (m_BigMode) {
                    if (m_Type == 17) {
                        m_G2d.drawString(m_StrMinArea, pntL.x, pntL.y + 4 * fontH);
                        m_G2d.drawString(m_StrMaxArea, pntL.x, pntL.y + 5 * fontH);
                    } else {
                        m_G2d.drawString(m_StrMean, pntL.x, pntL.y + 3 * fontH);
                        m_G2d.drawString(m_StrStd, pntL.x, pntL.y + 4 * fontH);
                        m_G2d.drawString(m_StrRange, pntL.x, pntL.y + 5 * fontH);
                    }
                    if (this.regionROI() && m_StrRegionVol != null)
                        m_G2d.drawString(m_StrRegionVol, pntL.x, pntL.y + 6 * fontH);
                    if (this.regionROI() && area > 0)
                        m_G2d.drawString(String.format(Locale.US, "Region area %.0f mm" + (char) 178, area), pntL.x,
                                pntL.y + 7 * fontH);
                } else {
                    if (this.regionROI() && m_StrRegionVol != null)
                        m_G2d.drawString(m_StrRegionVol, pntL.x, pntL.y + 1 * fontH);
                    if (this.regionROI() && area > 0)
                        m_G2d.drawString(String.format(Locale.US, "Region area %.0f mm" + (char) 178, area), pntL.x,
                                pntL.y + 2 * fontH);
                }
            m_G2d.setFont(f);
        } catch (Exception e) {
            // Failures are logged and not rethrown, so the caller's painting continues.
            RxLogWriter.LOG.catching(e);
        }
    }

    protected Point[] getMinPoints(Rectangle2D r, Vector2d pA[], Vector2d pB[], Rectangle2D roi, Rectangle2D label) {
        // Finds the end points of the line joining the label box to the outline. The outcode of
        // the label centre against the outline bounds picks a side, tested in the order top, left,
        // bottom, right, so a corner position resolves to top or left. Top maps to edge 0, right
        // to 1, bottom to 2 and left to 3.
        boolean cubeShape = m_Type == AXIAL || m_Type == CORONAL || m_Type == 14 || m_Type == 16 || m_Type == 17;
        int secment = 0;
        // outcode of roi center & minimun segment point
        int outcodeR = 0;
        Point[] minPnts = null;
        if (cubeShape) {
            outcodeR = roi.outcode(label.getCenterX(), label.getCenterY());
        } else {
            Rectangle2D.Double eroi = new Rectangle2D.Double(roi.getX(), roi.getY(), roi.getWidth(), roi.getHeight());
            outcodeR = eroi.outcode(label.getCenterX(), label.getCenterY());
        }

        // Label in rectangle area
        if (outcodeR == 0)
            return minPnts;

        // A zero outcode means the label centre is inside the bounds, and null was returned above.
        // Outside the bounds the centre differs from the bounds centre, so the normalisation below
        // never divides by zero.
        double angleX = 0, angleY = 0;
        if (!cubeShape) {
            // calculation for ellipse
            double PI = Math.PI;
            // For ellipses, angleX is the angle between the centre-to-label direction and +x, and
            // angleY the angle to screen-up. When angleY exceeds π/2 the label lies below the
            // centre and angleX is replaced by 2π minus itself.
            RxVector3 pntTopnt = new RxVector3(label.getCenterX() - roi.getCenterX(), label.getCenterY() - roi.getCenterY(), 0);
            pntTopnt = pntTopnt.scale(1.0 / pntTopnt.len());
            angleX = pntTopnt.angle(new RxVector3(1, 0, 0));
            angleY = pntTopnt.angle(new RxVector3(0, -1, 0));
            if (angleY > PI / 2)
                angleX = 2 * PI - angleX;
            // Point 1 lies on the ellipse inscribed in the bounds at angleX, with y growing
            // downward. Bounds centred at (100,100), 40 wide and 20 high, with the label straight
            // above give angleX π/2 and the point (100,90).
            minPnts = new Point[2];
            // point under roi
            minPnts[1] = new Point((int) (0.5 * roi.getWidth() * Math.cos(angleX) + roi.getCenterX()), (int) (roi
                    .getCenterY() - 0.5 * roi.getHeight() * Math.sin(angleX)));
        }
        // outcode of label
        if ((outcodeR & Rectangle2D.OUT_TOP) == Rectangle2D.OUT_TOP) {// top
            // edge
            secment = 0;
            // For ellipses, point 0 is the middle of the label side facing the shape: its bottom
            // edge when the label is above.
            if (!cubeShape)
                minPnts[0] = new Point((int) label.getCenterX(), (int) label.getMaxY());
        } else if ((outcodeR & Rectangle2D.OUT_LEFT) == Rectangle2D.OUT_LEFT) {// left
            // edge
            secment = 3;
            if (!cubeShape)
                minPnts[0] = new Point((int) label.getMaxX(), (int) label.getCenterY());
        } else if ((outcodeR & Rectangle2D.OUT_BOTTOM) == Rectangle2D.OUT_BOTTOM) {// bottom
            // edge
            secment = 2;
            if (!cubeShape)
                minPnts[0] = new Point((int) label.getCenterX(), (int) label.getMinY());
        } else if ((outcodeR & Rectangle2D.OUT_RIGHT) == Rectangle2D.OUT_RIGHT) {// right
            // edge
            secment = 1;
            if (!cubeShape)
                minPnts[0] = new Point((int) label.getMinX(), (int) label.getCenterY());
        }

        // Boxes delegate to the base class with the chosen edge of pA and pB. If that edge is
        // missing, the result stays null.
        if (cubeShape && pA[secment] != null) {
            minPnts = super.getMinPoints(r, pA, pB, secment);
        }
        return minPnts;
    }

    protected Point convertLabelPnt(int wDir, int hDir, int xSize, int ySize, double scale,
            Label2D lp, int textLen, int textHeight, RectangularShape recShape, String moduleKey) {
        // The label box is placed up and left of its anchor, at x = m_X·scale − text width − 16
        // and y = m_Y·scale − text height − 4. It is then clamped to a 4-pixel margin inside the
        // scaled image.
        Point pnt = new Point();
        double x = lp.m_X;
        double y = lp.m_Y;
        // if label is out of predefined position, move to proper position
        int minX = 4;
        int maxX = (int) ((xSize * scale) + 0.5) - textLen - 4;
        int minY = 4;
        int maxY = (int) ((ySize * scale) + 0.5) - textHeight - 4;
        x = x * scale - textLen - 16;
        y = y * scale - textHeight - 4;
        // A label still at its default spot that would fall past both the left and top margins
        // goes to the right of the shape instead, and the shift that reproduces this position is
        // stored for the next label drag. With scale 2, m_X 10 and text 80 wide, x comes to −76,
        // below the margin of 4.
        if (lp.defaultPosition() && x < minX && y < minY && recShape != null) {
            x = lp.m_X * scale + recShape.getWidth() + 16;
            if (moduleKey.equals("Z"))
                m_LabelShiftAX = (recShape.getWidth() + textLen + 32) / scale;
            else if (moduleKey.equals("X"))
                m_LabelShiftSX = (recShape.getWidth() + textLen + 32) / scale;
            else if (moduleKey.equals("Y"))
                m_LabelShiftCX = (recShape.getWidth() + textLen + 32) / scale;
        }

        // Flipped views mirror the scaled position, since (size − x/scale)·scale equals size·scale
        // − x.
        if (wDir < 0)
            x = (xSize - (x / scale)) * scale;
        if (hDir < 0)
            y = (ySize - (y / scale)) * scale;

        if (x < minX)
            x = minX;
        if (x > maxX)
            x = maxX;
        if (y < minY)
            y = minY;
        if (y > maxY)
            y = maxY;

        // Rounds to the nearest pixel after clamping, so the box never starts outside the margins.
        pnt.x = (int) (x + 0.5);
        pnt.y = (int) (y + 0.5);
        return pnt;
    }

    @Override
    public int getType() {
        // Reports the current type, which toRegion below may have changed: 9 becomes 11, 10
        // becomes 12 and 16 becomes 17, each a region type, and other types are left as they are.
        return m_Type;
    }

    // Change ROI to region
    public void toRegion() {
        // Change type
        if (m_Type == AXIAL)
            m_Type = CORONAL;
        else if (m_Type == 10)
            m_Type = 12;
        else if (m_Type == 16)
            m_Type = 17;
    }

    // Region color
    public void setRegionColor(Color color) {
        // The region colour is only stored for callers.
        m_RegionColor = color;
    }

    public Color getRegionColor() {
        return m_RegionColor;
    }

    /**
     * Thresholds and filter options are only stored here for callers.
     */
    public int getGlobalThreshold() {
        return m_GlobalThreshold;
    }

    public void setGlobalThreshold(int thres) {
        m_GlobalThreshold = thres;
    }

    public int getLocalThreshold() {
        return m_LocalThreshold;
    }

    public void setLocalThreshold(int thres) {
        m_LocalThreshold = thres;
    }

    // Filter options
    public int getFilterOptions() {
        return m_FilterOptions;
    }

    public void setFilterOptions(int options) {
        m_FilterOptions = options;
    }

    // Region seed point
    // Set coordinates
    public void setSeedPoint(Point3d seedPnt) {
        // Stores the reference without projecting it. The per-view seed points appear on the next
        // update2DElements, which the seed checks in the Move methods call before reading them.
        m_SeedPoint = seedPnt;
    }

    // Get coordinates
    public Point3d getSeedPoint() {
        return m_SeedPoint;
    }

    // Region volume
    public void setRegionVolume(int vol) {
        // Refreshes the label so the region volume row changes at once.
        m_RegionVol = vol;

        updateLabel();
    }

    public int getRegionVolume() {
        return m_RegionVol;
    }

    @Override
    public void setValue(String value) {
        // Not necessary
    }

    @Override
    public String getValue() {
        // Unlike the label, this volume is not divided by 1000 and uses m_ValueFormat.
        return m_ValueFormat.format(calculateVolume());
    }

    // Get volume
    public double getVolume() {
        // Raw volume in pixel-size units cubed, with the same box or ellipsoid rule as the label.
        return this.calculateVolume();
    }

    // /////////////////////////////////////////////////////////////////////
    // Private methods
    // /////////////////////////////////////////////////////////////////////
    // Create cut line points
    private GeneralPath createCutLine(Vector<Point2d> cutPnts, int wDir, int hDir, double scale, int xSize, int ySize,
            double ellipseDepthCoeff) {
        // Turns image-space outline points into a closed screen path. Each point is mirrored for
        // flipped views, scaled and rounded to a whole pixel, so x = 10.3 at scale 2 becomes 21.
        // An empty list gives an empty path.
        GeneralPath path = new GeneralPath();
        if (cutPnts.isEmpty())
            return path;
        double x[] = new double[cutPnts.size()];
        double y[] = new double[cutPnts.size()];
        for (int i = 0; i < cutPnts.size(); i++) {
            Point2d pnt = cutPnts.get(i);
            if (wDir < 0)
                x[i] = (int) ((xSize - pnt.x) * scale + 0.5);
            else
                x[i] = (int) ((pnt.x) * scale + 0.5);
            if (hDir < 0)
                y[i] = (int) ((ySize - pnt.y) * scale + 0.5);
            else
                y[i] = (int) ((pnt.y) * scale + 0.5);
            if (i == 0)
                path.moveTo(x[i], y[i]);
            else
                path.lineTo(x[i], y[i]);
        }
        path.lineTo(x[0], y[0]);

        return path;
    }

    // Return point
    private Point convertPnt(int wDir, int hDir, int xSize, int ySize, double scale, PointProjection pp) {
        // Applies the same mirroring, scaling and rounding to one handle. m_X = 100 in a flipped
        // 512-wide view at scale 1.5 gives 412·1.5 + 0.5 = 618.5, truncated to 618.
        Point pnt = new Point();
        if (wDir < 0)
            pnt.x = (int) ((xSize - pp.m_X) * scale + 0.5);
        else
            pnt.x = (int) ((pp.m_X) * scale + 0.5);
        if (hDir < 0)
            pnt.y = (int) ((ySize - pp.m_Y) * scale + 0.5);
        else
            pnt.y = (int) ((pp.m_Y) * scale + 0.5);

        return pnt;
    }

    /**
     * Overload for raw coordinates, used for the seed point.
     */
    private Point convertPnt(int wDir, int hDir, int xSize, int ySize, double scale, double x, double y) {
        Point pnt = new Point();
        if (wDir < 0)
            pnt.x = (int) ((xSize - x) * scale + 0.5);
        else
            pnt.x = (int) ((x) * scale + 0.5);
        if (hDir < 0)
            pnt.y = (int) ((ySize - y) * scale + 0.5);
        else
            pnt.y = (int) ((y) * scale + 0.5);

        return pnt;
    }

    /**
     * Types 11, 12, 14 and 17 are region ROIs; they get region volume text, a seed dot and the
     * restricted hit testing in the Contains methods.
     */
    public boolean regionROI() {
        if (m_Type == CORONAL || m_Type == 12 || m_Type == 14 || m_Type == 17)
            return true;
        else
            return false;
    }

    @Override
    public boolean isROI3D() {
        // Lets code holding an ROI2D reference recognise this subclass.
        return true;
    }
}
