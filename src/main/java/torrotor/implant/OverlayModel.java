package torrotor.implant;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Vector;

import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import torrotor.renderer.ControlledOverlay3D;
import torrotor.renderer.OverlayShape3D;
import torrotor.renderer.RxBranchGroup;
import torrotor.ui.CubeOrientation;

import ralradex.tools.RxLogWriter;

import sellemex.math.RxMathUtils;
import sellemex.math.RxVector3;
import sellemex.math.Shape3DCalculationCache;
import sellemex.tools.IVoxelSource;
import sellemex.tools.PointProjection;
import sellemex.tools.STLObjectJ3D;
import sellemex.tools.VoxelFileReader;
import sellemex.types_3d.RotationMatrix;

/**
 * This is the basic implant model class, that provides necessary operations for
 * implants calculations algorithms.
 */
public abstract class OverlayModel {

    public static enum OverlayType {
        SURFACE_OVERLAY,
        IMPLANT,
        ABUTMENT,
        SLEEVE
    };

    /**
     * One decimal place; for example, 4.56 formats as "4.6".
     */
    protected DecimalFormat m_ValueFormat = new DecimalFormat("0.0"); // 1/10
    // mm
    // accuracy
    public Point3d m_Difference;
    protected double m_AxisRotation = 0;
    protected Color m_Color;
    /**
     * Used as a divisor for the voxelizing offsets, so it must not be 0.
     */
    protected double m_PixelSize = 1; // set in constructor
    protected LinkedList<Point3d> m_CtrlPoints;

    /**
     * Contains all 2D caches. Key is module ('X','Y','Z', or any of implant
     * modules)
     */
    protected HashMap<String, HashMap<String, Implant2D>> m_2DCaches = new HashMap<String, HashMap<String, Implant2D>>();

    protected int m_XSize = 0;
    protected int m_YSize = 0;
    protected int m_ZSize = 0;

    /**
     * m_MASK[n] equals 1 << n, covering the eight bits of a byte from 1 up to 128.
     */
    static final int[] m_MASK = { 1, 2, 4, 8, 16, 32, 64, 128 };

    // for realistic 2D rendering we need to know voxel data
    protected IVoxelSource m_VoxelSource;
    /**
     * A null value here means no voxel data; the projections then fall back to geometry or return
     * early.
     */
    protected byte[] m_VoxelData;

    protected int m_CurrentLibId = 0;
    protected ImplantPlanModel m_PlanController = null;

    private boolean m_IsCrown = false;

    public STLObjectJ3D m_STLObject;

    protected double[] m_AxisScales = { 1, 1, 1 };
    protected boolean m_CanScale = false;

    /** scaling voxels */
    protected float m_VoxelizingScale;
    private Shape3DCalculationCache m_Shape3DCalcCache = new Shape3DCalculationCache();
    private DecimalFormat m_SixDigitFormat;

    // J3D representation
    protected Shape3D m_Shape3D;
    protected OverlayShape3D m_ImplantShape;

    protected RxBranchGroup m_BranchGroup; // detached when the 3D cache is emptied
    // surgery cache
    protected RxBranchGroup m_BranchGroup_SurgeryVolumeRend;
    protected RxBranchGroup m_BranchGroup_SurgerySurfaceView;

    protected ControlledOverlay3D m_ControlledOverlay3D;
    protected ControlledOverlay3D m_ControlledOverlay3D_SurgeryVolumeRend;
    protected ControlledOverlay3D m_ControlledOverlay3D_SurgerySurfaceView;

    protected boolean m_IsGenerated = false;
    protected boolean m_RealisticGeneric = false;

    // view modes
    public static final int ALL = 0;

    public static final int PANORAMIC = 1;
    public static final int SECTIONAL = 2; // in Romexis - Cross-sectional images
    public static final int SECTIONAL_TMJ = 3;
    public static final int AXIAL = 4;

    /**
     * PLANE shares the value 4 with AXIAL, so the two cannot be told apart by value.
     */
    public static final int PLANE = 4; // for 2D rendering

    public OverlayModel(double pixelSize) {
        m_PixelSize = pixelSize;
    }

    public abstract int getId();

    public abstract OverlayType getOverlayType();

    public abstract int getSurfaceModelDataPosition();

    public abstract String getSourceFile();

    public abstract Shape3D get3DShape();

    public abstract OverlayShape3D getRenderedShape();

    public abstract void setColor(Color color);

    public abstract boolean isRealistic();

    public abstract boolean isLocked();

    public abstract boolean canHaveExtension();

    public abstract boolean canHaveSafetyArea();

    public abstract double getCylinderDiameter();

    public abstract double getRealLength_mm();

    public abstract double getDisplayDiameter_mm();

    public abstract double getlength_mm();

    public abstract boolean isDentalModel();

    public boolean isSurgiGuide() {
        return false;
    }

    public abstract boolean isSegmentedTooth();

    public abstract boolean extensionVisible();

    public abstract boolean isVisible();

    public abstract boolean safetyAreaVisible();

    public abstract LinkedList<Point3d> getCtrlPoints();

    public abstract double getCentricViewWidth();

    public abstract double getCentricViewHeight();

    public abstract double getControlPointDistance();

    // ----------------------------------------------------------------

    public boolean isSleeve() {
        return false;
    }

    public boolean isCentricModel() {
        return false;
    }

    public void setImplantPlanModel(ImplantPlanModel planController) {
        m_PlanController = planController;
    }

    /**
     * With a rotation set, the points are unrotated with it. Otherwise they are copied point by
     * point, so the result can be changed without touching m_CtrlPoints.
     */
    public LinkedList<Point3d> getRotatedCtrlPoints(CubeOrientation orientation) {

        LinkedList<Point3d> rotatedCtrlPoints = null;
        if (orientation.rotationSet())
            rotatedCtrlPoints = orientation.getRotationMatrix().unrotatePoints(
                    m_CtrlPoints);
        else
            rotatedCtrlPoints = SurfaceOverlayModelTools.copy(m_CtrlPoints);

        return rotatedCtrlPoints;
    } // end of getRotatedCtrlPoints

    // ----------------------------------------------------------------

    public void setDataDimensions(int xSize, int ySize, int zSize) {
        m_XSize = xSize;
        m_YSize = ySize;
        m_ZSize = zSize;
    }

    protected void initVoxelSource() {
        RxLogWriter.LOG.debug("ImplantModel.initVoxelSource(): exists? "
                + (m_VoxelSource != null));
        // The reader is always replaced, even when one already exists; the log only reports
        // whether one did.
        m_VoxelSource = new VoxelFileReader();
    }

    // --------------------------- common methods ------------------------------------------------ //

    public double getAxisRotation() {
        return m_AxisRotation;
    }

    /**
     * Gives the squared distance between two 3D points. It's a quicker
     * alternative to the real distance and yields an equivalent result for
     * comparisons.
     */
    protected double distPow2(Point3d p1, Point3d p2) {
        final double diff_X = p1.x - p2.x;
        final double diff_Y = p1.y - p2.y;
        final double diff_Z = p1.z - p2.z;
        return (diff_X * diff_X + diff_Y * diff_Y + diff_Z * diff_Z);
    }

    /**
     * Gives the squared distance between two 3D points. It's a quicker
     * alternative to the real distance and yields an equivalent result for
     * comparisons.
     */
    protected double distPow2(final double x1, final double y1,
            final double z1, final double x2, final double y2, final double z2) {
        final double diff_X = (x1 - x2);
        final double diff_Y = (y1 - y2);
        final double diff_Z = (z1 - z2);
        return (diff_X * diff_X + diff_Y * diff_Y + diff_Z * diff_Z);
    }

    /**
     * Example: slice 12 and thickness 3 give "12-3".
     */
    public String makeKey(int slice, int thickness) {
        final String key = String.format("%d-%d", slice, thickness);
        return key;
    }

    // -----------------------------------
    // shape projection operations

    /**
     * Merges two Vectors with points in one, the upper points at the start of
     * the new set and the lower points, in reverse order, at its end.
     */
    protected Vector<Point2d> optimize(Vector<Point2d> upper,
            Vector<Point2d> lower) {

        // Null entries are dropped from both inputs, and the inputs may differ in length. Example:
        // upper (0,1),(1,1) and lower (0,5),(1,5) give (0,1),(1,1),(1,5),(0,5).
        final Vector<Point2d> tmp1 = new Vector<Point2d>();
        for (int i = 0; i < upper.size(); i++) {
            if (upper.get(i) != null)
                tmp1.add(upper.get(i));
        } // end of for i

        // The lower points are added in reverse, so the outline returns toward the starting column
        // instead of jumping back.
        for (int i = (lower.size() - 1); i >= 0; i--) {
            if (lower.get(i) != null)
                tmp1.add(lower.get(i));
        } // end of for i

        return tmp1;

    } // end of optimize

    public Implant2D get2DPlaneRealisticProjection(
            final CubeOrientation orientation, final String moduleKey,
            final int slice, Implant2D implant2D, final int type) {

        try {

            if (implant2D == null) {

                implant2D = new Implant2D(m_Color, getId(), true, m_CanScale,
                        type, moduleKey, null);
                implant2D.setDataDimensions(m_XSize, m_YSize, -1); // TODO: this needs to be adjusted to
                // module dims

            }

            // ---- register the points of implant ----
            if (m_CtrlPoints != null) {
                // for projection of the plane we always need unrotated control points!
                final Point3d rotCtrlPnt1 = orientation
                        .getRotationMatrix(moduleKey).unrotatePnt(
                                m_CtrlPoints.get(0));
                final Point3d rotCtrlPnt2 = orientation
                        .getRotationMatrix(moduleKey).unrotatePnt(
                                m_CtrlPoints.get(1));

                // projections of the control points
                final Vector<PointProjection> projections = new Vector<PointProjection>();
                final PointProjection p1 = new PointProjection(1, 8,
                        PointProjection.CIRCLE, 10);
                final PointProjection p2 = new PointProjection(1, 8,
                        PointProjection.CIRCLE, 10);
                p1.set(rotCtrlPnt1.x, rotCtrlPnt1.y, rotCtrlPnt1.z);
                p2.set(rotCtrlPnt2.x, rotCtrlPnt2.y, rotCtrlPnt2.z);
                p1.setVisible(true);
                projections.add(p1);
                p2.setVisible(true);
                projections.add(p2);

                implant2D.setCtrlPoints(projections);
            } // end of if not null

            // always make sure you have voxel data
            updateVoxelFile();
            // Without voxel data, only the control point projections, if any, are returned; no
            // realistic parameters are set.
            if (m_VoxelData == null) {
                return implant2D;
            } // end of if no data

            final Matrix4d planeTfx = orientation.getPlaneInWorldTfx(moduleKey,
                    slice);

            // cylindric/spherical implant voxel -> implant local transform
            final Matrix4d voxelOffset = new Matrix4d();
            voxelOffset.setIdentity();
            // The voxelizing offset is divided by m_PixelSize, which must therefore not be 0.
            // Example: offset 2.5 with pixel size 0.25 gives a translation of 10.
            voxelOffset.m03 = m_VoxelSource.getVoxelizingOffsetX()
                    / m_PixelSize;
            voxelOffset.m13 = m_VoxelSource.getVoxelizingOffsetY()
                    / m_PixelSize;
            voxelOffset.m23 = m_VoxelSource.getVoxelizingOffsetZ()
                    / m_PixelSize;
            final Matrix4d IbInIv = new Matrix4d(voxelOffset);
            IbInIv.invert();

            // get the transform from world to implant
            final Matrix4d implantTfx = getOverlayInWorldTransformMatrix(
                    m_ZSize, false, orientation.getRotationMatrix());
            final Matrix4d WInIb = new Matrix4d(implantTfx);
            WInIb.invert();

            // get the plane-to-implant voxel transform
            final Matrix4d AInIv = new Matrix4d();
            // The product is read right to left. A plane point goes through planeTfx to world,
            // through WInIb to implant coordinates, then through IbInIv to implant voxel
            // coordinates. Swapping the factors changes the mapping.
            AInIv.mul(IbInIv, WInIb);
            AInIv.mul(AInIv, planeTfx);

            // get the shape bounding box from the implant shape
            final double impVoxScaleToWorldScale = (1.0 / m_VoxelizingScale);

            // normally we need to calculate bb in real world coordinates
            final double[] minB = new double[3];
            final double[] maxB = new double[3];
            // calculateBoundingBox inverts the matrix itself, so the plane-to-voxel direction is
            // passed, not its inverse.
            calculateBoundingBox(impVoxScaleToWorldScale, AInIv, minB, maxB);

            implant2D.setRealisticParameters(m_VoxelSource, minB, maxB,
                    null, null, null, AInIv, m_VoxelizingScale, 4);

            implant2D.setColor(m_Color);

            return implant2D;
        } catch (final Exception e) {
            // Any failure is logged and whatever implant2D holds so far is returned. It may carry
            // control points but no realistic parameters, and it is null if creating it failed.
            RxLogWriter.LOG.catching(e);
            return implant2D; // return whatever we have
        } // end of try-catch

    } // end of get2DPlaneRealisticProjection

    public Implant2D get2DPlaneCylinderProjection(String moduleKey,
            CubeOrientation orientation, int slice, int type) {

        final RxVector3[] plane = orientation.getPlane(moduleKey, slice);
        final RxVector3 corner = plane[0];
        final RxVector3 unitWidth = plane[1];
        final RxVector3 unitHeight = plane[2];
        final int width = orientation.getWidth(CubeOrientation
                .moduleToDir(moduleKey));
        final int height = orientation.getHeight(CubeOrientation
                .moduleToDir(moduleKey));
        final String key = String.valueOf(slice);
        // The control points are used as stored here, not unrotated by the orientation as in
        // get2DHURealisticProjection.
        final Point3d rotCtrlPnt1 = m_CtrlPoints.get(0);
        final Point3d rotCtrlPnt2 = m_CtrlPoints.get(1);
        final double diam = getCylinderDiameter();

        final Implant2D implantSet2D = new Implant2D(m_Color, getId(), true,
                m_CanScale, type, moduleKey, null);
        implantSet2D.setDataDimensions(m_XSize, m_YSize, -1);

        implantSet2D.addPoints(RxMathUtils.intersectionOfPlaneAndCylinder(
                corner, unitWidth, unitHeight, width, 0, height, rotCtrlPnt1,
                rotCtrlPnt2, 0.5 * diam, false));

        return implantSet2D;

    } // end of get2DPlaneCylinderProjection

    public Implant2D get2DCrossSecRealisticProjection(RxVector3 corner,
            RxVector3 unitWidth, RxVector3 unitHeight, int rangeMax, int width,
            Implant2D implant2D, RotationMatrix rotationMatrix, int type) {
        // Returns null, not an empty Implant2D, when the model is not voxelized. This check runs
        // before any voxel data is loaded.
        if (!isVoxelized())
            return null;

        try {

            if (implant2D == null) {
                implant2D = new Implant2D(m_Color, getId(), true, m_CanScale,
                        type, "CC", null);
                // The cached projection is width columns by m_ZSize rows.
                implant2D.setDataDimensions(width, m_ZSize, -1); // TODO: this needs to be adjusted to module dims
            } // end of if no projection at this view and key

            updateVoxelFile();
            if (m_VoxelData == null)
                return implant2D;

            final Matrix4d crossSecTfx = CubeOrientation.getPlaneInWorldTfx(
                    corner, unitWidth, unitHeight, rangeMax);

            // cylindric/spherical implant voxel -> implant local transform
            final Matrix4d voxelOffset = new Matrix4d();
            voxelOffset.setIdentity();
            voxelOffset.m03 = m_VoxelSource.getVoxelizingOffsetX()
                    / m_PixelSize;
            voxelOffset.m13 = m_VoxelSource.getVoxelizingOffsetY()
                    / m_PixelSize;
            voxelOffset.m23 = m_VoxelSource.getVoxelizingOffsetZ()
                    / m_PixelSize;
            final Matrix4d IbInIv = new Matrix4d(voxelOffset);
            IbInIv.invert();

            // get the transform from world to implant
            final Matrix4d implantTfx = this.getOverlayInWorldTransformMatrix(
                    rangeMax, false, rotationMatrix);
            final Matrix4d WInIb = new Matrix4d(implantTfx);
            WInIb.invert();

            // get the cross-sectional volume to implant voxel transform
            final Matrix4d CInIv = new Matrix4d();
            CInIv.mul(IbInIv, WInIb);
            CInIv.mul(CInIv, crossSecTfx);

            // get the shape bounding box from the implant shape
            final double impVoxScaleToWorldScale = (1.0 / m_VoxelizingScale);

            final double minB[] = new double[3];
            final double maxB[] = new double[3];
            calculateBoundingBox(impVoxScaleToWorldScale, CInIv, minB, maxB);

            // specify what the projector will write to the cross-sectional voxel
            implant2D.setRealisticParameters(m_VoxelSource, minB, maxB, null,
                    null, null, CInIv, m_VoxelizingScale, 2);
            implant2D.setColor(m_Color);

            return implant2D;
        } catch (final Exception e) {
            RxLogWriter.LOG.catching(e);
            return implant2D;
        } // end of try-catch

    } // end of get2DCrossSecRealisticProjection

    protected Implant2D get2DPanoramicRealisticProjection(
            ArrayList<RxVector3[]> splinePnts, int rangeMax,
            Implant2D implantP2D, CubeOrientation orientation, int type) {

        try {

            if (implantP2D == null) {
                implantP2D = new Implant2D(m_Color, getId(), true, m_CanScale,
                        type, "CP", null);
                // One column per spline point.
                implantP2D.setDataDimensions(splinePnts.size(), m_ZSize, -1); // TODO: adjust to module dim
            }

            updateVoxelFile();
            if (m_VoxelData == null)
                return implantP2D;

            // cylindric/spherical implant voxel -> implant local transform
            final Matrix4d voxelOffset = new Matrix4d();
            voxelOffset.setIdentity();
            voxelOffset.m03 = m_VoxelSource.getVoxelizingOffsetX()
                    / m_PixelSize;
            voxelOffset.m13 = m_VoxelSource.getVoxelizingOffsetY()
                    / m_PixelSize;
            voxelOffset.m23 = m_VoxelSource.getVoxelizingOffsetZ()
                    / m_PixelSize;
            final Matrix4d IbInIv = new Matrix4d(voxelOffset);
            IbInIv.invert();

            // get the transform from world to implant
            final Matrix4d implantTfx = getOverlayInWorldTransformMatrix(
                    rangeMax, true, orientation.getRotationMatrix());
            final Matrix4d WInIb = new Matrix4d(implantTfx);
            WInIb.invert();

            // get the world to implant voxel transform
            final Matrix4d WorldInIv = new Matrix4d();
            // No plane transform is used here. Only the world-to-implant-voxel part is kept, and
            // the spline points are handed on separately.
            WorldInIv.mul(IbInIv, WInIb);

            // get also the back transform for target voxel
            final Matrix4d IvInWorld = new Matrix4d(WorldInIv);
            // The inverse is taken before the scaling below. Both bounding boxes are computed with
            // this unscaled voxel-to-world matrix.
            IvInWorld.invert();

            final Transform3D implantInWorldTfx = new Transform3D();
            implantInWorldTfx.set(IvInWorld);

            // get the shape bounding box from the implant shape
            final double impVoxScaleToWorldScale = (1.0 / m_VoxelizingScale);

            final double[] minB = new double[3];
            final double[] maxB = new double[3];
            // calculatePanoramicBoundingBox applies the matrix as given, so it receives the
            // voxel-to-world direction.
            calculatePanoramicBoundingBox(impVoxScaleToWorldScale,
                    IvInWorld, minB, maxB);

            // limits at the spline position
            final double[] minY = new double[3];
            final double[] maxY = new double[3];
            // get(1) requires the spline list to hold at least two entries.
            getImplantLimitsForSplinePosition(splinePnts.get(1), IvInWorld,
                    impVoxScaleToWorldScale, rangeMax, minY, maxY);

            // set the proper scaling to the inverse tfx
            WorldInIv.mul(m_VoxelizingScale);
            implantP2D.setRealisticParameters(m_VoxelSource, minB, maxB, minY,
                    maxY, splinePnts, WorldInIv, m_VoxelizingScale, 1);
            implantP2D.setColor(m_Color);
            return implantP2D;
        } catch (final Exception e) {
            RxLogWriter.LOG.catching(e);
            return implantP2D; // return whatever we have
        } // end of try-catch

    } // end of get2DPanoramicRealisticProjection

    public Implant2D get2DHURealisticProjection(RxVector3 corner,
            RxVector3 unitWidth, RxVector3 unitHeight, int rangeMax, int width,
            Implant2D implant2D, CubeOrientation orientation) {

        try {

            if (implant2D == null) {
                implant2D = new Implant2D(m_Color, getId(), true, m_CanScale,
                        1, "CC", null);
                implant2D.setDataDimensions(width, m_ZSize, -1);
            } // end of if no projection at this view and key

            updateVoxelFile();
            // Without voxel data, the outline is computed geometrically as a plane-cylinder
            // intersection between the unrotated end points.
            if (m_VoxelData == null) {
                // projection must be performed by calculation method

                // -------------------------------------------
                // parallel projection for cylindric object

                final double diam = getDisplayDiameter_mm()
                        / m_PixelSize
                        * Math.max(m_AxisScales[0],
                                m_AxisScales[1]);

                // unrotate control points for processing according to currently selected orientation
                LinkedList<Point3d> rotatedCtrlPoints = null;
                if (orientation.rotationSet()) {
                    rotatedCtrlPoints = orientation.getRotationMatrix()
                            .unrotatePoints(m_CtrlPoints);
                } else {
                    rotatedCtrlPoints = SurfaceOverlayModelTools
                            .copy(m_CtrlPoints);
                }
                // Indices 0 and 1 are read, so the model needs at least two control points.
                final Point3d pnt1 = rotatedCtrlPoints.get(0);
                final Point3d pnt2 = rotatedCtrlPoints.get(1);

                // The radius is half of display diameter divided by m_PixelSize, times the larger of
                // the x and y axis scales. Example: 4.0, pixel size 1 and scales 1.2 and 1.0 give
                // radius 2.4.
                implant2D.addPoints(RxMathUtils.intersectionOfPlaneAndCylinder(
                        corner, unitWidth, unitHeight, width, 0, rangeMax,
                        pnt1, pnt2, 0.5 * diam, false));
                return implant2D;
            } // end of if no data

            // get the transform from world to implant
            final Matrix4d implantTfx = getOverlayInWorldTransformMatrix(
                    rangeMax, true, orientation.getRotationMatrix());
            final Matrix4d crossSecTfx = CubeOrientation.getPlaneInWorldTfx(
                    corner, unitWidth, unitHeight, rangeMax);

            // cylindric/spherical implant voxel -> implant local transform
            final Matrix4d voxelOffset = new Matrix4d();
            voxelOffset.setIdentity();
            voxelOffset.m03 = m_VoxelSource.getVoxelizingOffsetX()
                    / m_PixelSize;
            voxelOffset.m13 = m_VoxelSource.getVoxelizingOffsetY()
                    / m_PixelSize;
            voxelOffset.m23 = m_VoxelSource.getVoxelizingOffsetZ()
                    / m_PixelSize;
            final Matrix4d IbInIv = new Matrix4d(voxelOffset);
            IbInIv.invert();

            final Matrix4d WInIb = new Matrix4d(implantTfx);
            WInIb.invert();

            // get the cross-sectional volume to implant voxel transform
            final Matrix4d CInIv = new Matrix4d();
            CInIv.mul(IbInIv, WInIb);
            CInIv.mul(CInIv, crossSecTfx);

            // get the shape bounding box from the implant shape
            final double impVoxScaleToWorldScale = (1.0 / m_VoxelizingScale);

            final double minB[] = new double[3];
            final double maxB[] = new double[3];
            calculateBoundingBox(impVoxScaleToWorldScale, CInIv, minB, maxB);

            // specify what the projector will write to the cross-sectional voxel
            implant2D.setRealisticParameters(m_VoxelSource, minB, maxB, null,
                    null, null, CInIv, m_VoxelizingScale, 2);

            return implant2D;
        } catch (final Exception e) {
            RxLogWriter.LOG.catching(e);
            return implant2D; // return whatever we have
        } // end of try-catch

    } // end of get2DHURealisticProjection

    protected abstract Matrix4d getOverlayInWorldTransformMatrix(int zRange,
            boolean panoramic, RotationMatrix rotationMatrix);

    // -------------------------------------------------------------- //
    // ---------------- low-volume operations ----------------------- //

    // to be overriden by low volume saving models
    public boolean dataIsMissing() {
        // The check also calls updateVoxelFile, so it may load voxel data as a side effect.
        updateVoxelFile();
        if (m_VoxelData == null)
            return true;
        return false;
    }

    // to be overriden by low volume saving models
    public abstract void updateVoxelFile();

    // ---------------------------------------------------------- //

    public void updateMovementMatrix(final Matrix4d matrix) {

    }

    // ---------------------------------------------------------- //

    public Color getColor() {
        return m_Color;
    }

    public int getDataPosition() {
        return 0;
    }

    public Matrix4d getMovementMatrix() {
        return null;
    }

    public boolean isImplant() {
        return false;
    }

    public boolean isGenericCrown() {
        return false;
    }

    public boolean isImportedCrown() {
        return false;
    }

    public boolean isRealisticGeneric() {
        return false;
    }

    public boolean isAbutment() {
        return false;
    }

    protected abstract boolean isVoxelized();

    /**
     * Each point is copied into a new Point3d, so changes to the copy do not reach the source
     * list.
     */
    public LinkedList<Point3d> copy(LinkedList<Point3d> points) {

        final LinkedList<Point3d> cpoints = new LinkedList<Point3d>();
        for (final Point3d p : points) {
            cpoints.add(new Point3d(p.x, p.y, p.z));
        }
        return cpoints;
    } // end of copy

    public double[] getAxisScales() {
        return m_AxisScales;
    }

    // for panoramic projection only
    protected void getImplantLimitsForSplinePosition(RxVector3[] position,
            Matrix4d IvInWorld, double impVoxScaleToWorldScale, int rangeMax,
            double[] min, double[] max) {

        // local coordinate system directed according to spline position

        RxVector3 xVec = position[1];
        // Dividing by the length makes the axis a unit vector. If position[0] and position[1]
        // coincide, the components become Infinity or NaN.
        xVec = xVec.sub(position[0]);
        xVec = xVec.scale((1.0 / xVec.len()));
        xVec.z = -xVec.z;

        RxVector3 yVec = position[2];
        yVec = yVec.sub(position[0]);
        yVec = yVec.scale((1.0 / yVec.len()));
        yVec.z = -yVec.z;

        // zVec is a unit vector, and the frame orthonormal, only when xVec and yVec are
        // perpendicular. No orthogonalization happens here.
        RxVector3 zVec = RxVector3.crossProduct(xVec, yVec);

        final Matrix4d firstPntMatrix = new Matrix4d();
        firstPntMatrix.setIdentity();
        // The axes go into the columns, so before inversion the matrix maps local coordinates to
        // world.
        firstPntMatrix.m00 = xVec.x;
        firstPntMatrix.m10 = xVec.y;
        firstPntMatrix.m20 = xVec.z;
        firstPntMatrix.m01 = yVec.x;
        firstPntMatrix.m11 = yVec.y;
        firstPntMatrix.m21 = yVec.z;
        firstPntMatrix.m02 = zVec.x;
        firstPntMatrix.m12 = zVec.y;
        firstPntMatrix.m22 = zVec.z;

        // spline coordinates are in voxels, z is flipped
        firstPntMatrix.m03 = position[0].x;
        firstPntMatrix.m13 = position[0].y;
        // Example: rangeMax 200 and spline z 50 give z 149.
        firstPntMatrix.m23 = rangeMax - position[0].z - 1;

        firstPntMatrix.invert(); // get world to local matrix

        // get IvInLpw - transform from voxels to local world positions
        firstPntMatrix.mul(firstPntMatrix, IvInWorld);

        // firstPntMatrix now maps implant voxels into the local frame at position[0]. min and max
        // therefore give the implant extent relative to that spline position.
        calculatePanoramicBoundingBox(impVoxScaleToWorldScale,
                firstPntMatrix, min, max);

    } // end of getImplantLimitsForSplinePosition

    /**
     * This works like calculateBoundingBox, except that OvInReference is used as given, without
     * being inverted.
     */
    protected void calculatePanoramicBoundingBox(
            double voxScaleToWorldScale, Matrix4d OvInReference, double minB[],
            double maxB[]) {
        final Transform3D implantInReferenceTfx = new Transform3D();
        implantInReferenceTfx.set(OvInReference);

        final int voxSizeX = m_VoxelSource.getSizeX();
        final int voxSizeY = m_VoxelSource.getSizeY();
        final int voxSizeZ = m_VoxelSource.getSizeZ();

        final Point3d bb000 = new Point3d(0, 0, 0);
        final Point3d bb001 = new Point3d(0, 0, voxSizeZ * voxScaleToWorldScale);
        final Point3d bb010 = new Point3d(0, (voxSizeY * voxScaleToWorldScale),
                0);
        final Point3d bb011 = new Point3d(0, (voxSizeY * voxScaleToWorldScale),
                (voxSizeZ * voxScaleToWorldScale));
        final Point3d bb100 = new Point3d(voxSizeX * voxScaleToWorldScale, 0, 0);
        final Point3d bb101 = new Point3d(voxSizeX * voxScaleToWorldScale, 0,
                voxSizeZ * voxScaleToWorldScale);
        final Point3d bb110 = new Point3d(voxSizeX * voxScaleToWorldScale,
                voxSizeY * voxScaleToWorldScale, 0);
        final Point3d bb111 = new Point3d(voxSizeX * voxScaleToWorldScale,
                voxSizeY * voxScaleToWorldScale, voxSizeZ
                        * voxScaleToWorldScale);

        final Point3d[] points = new Point3d[] { bb000, bb001, bb010, bb011,
                bb100, bb101, bb110, bb111 };
        for (int i = 0; i < points.length; i++)
            implantInReferenceTfx.transform(points[i]);

        for (int i = 0; i < 3; i++) {
            // The same starting values as in calculateBoundingBox apply, so maxB is never below 0.
            minB[i] = 9999999.0;
            maxB[i] = 0;
        }

        for (int i = 0; i < points.length; i++) {
            if (points[i].x < minB[0])
                minB[0] = points[i].x;
            if (points[i].y < minB[1])
                minB[1] = points[i].y;
            if (points[i].z < minB[2])
                minB[2] = points[i].z;
            if (points[i].x > maxB[0])
                maxB[0] = points[i].x;
            if (points[i].y > maxB[1])
                maxB[1] = points[i].y;
            if (points[i].z > maxB[2])
                maxB[2] = points[i].z;
        }

    } // end of calculatePanoramicBoundingBox

    /**
     * The eight corners of the implant voxel grid are scaled by voxel count times
     * impVoxScaleToWorldScale and transformed into plane coordinates. The method returns their
     * axis-aligned min and max. Example: 80 voxels with m_VoxelizingScale 2 put the far corner at
     * 40.
     */
    protected void calculateBoundingBox(double impVoxScaleToWorldScale,
            Matrix4d AInIv, double minB[], double maxB[]) {
        // AInIv maps plane to voxels, so its inverse is what carries the grid corners out to the
        // plane.
        final Matrix4d IvInA = new Matrix4d(AInIv);
        IvInA.invert();
        final Transform3D implantInAxialTfx = new Transform3D();
        implantInAxialTfx.set(IvInA);

        final int impVoxSizeX = m_VoxelSource.getSizeX();
        final int impVoxSizeY = m_VoxelSource.getSizeY();
        final int impVoxSizeZ = m_VoxelSource.getSizeZ();

        final Point3d bb000 = new Point3d(0, 0, 0);
        final Point3d bb001 = new Point3d(0, 0,
                (impVoxSizeZ * impVoxScaleToWorldScale));
        final Point3d bb010 = new Point3d(0,
                (impVoxSizeY * impVoxScaleToWorldScale), 0);
        final Point3d bb011 = new Point3d(0,
                (impVoxSizeY * impVoxScaleToWorldScale),
                (impVoxSizeZ * impVoxScaleToWorldScale));
        final Point3d bb100 = new Point3d((impVoxSizeX * impVoxScaleToWorldScale),
                0, 0);
        final Point3d bb101 = new Point3d((impVoxSizeX * impVoxScaleToWorldScale),
                0, (impVoxSizeZ * impVoxScaleToWorldScale));
        final Point3d bb110 = new Point3d((impVoxSizeX * impVoxScaleToWorldScale),
                (impVoxSizeY * impVoxScaleToWorldScale), 0);
        final Point3d bb111 = new Point3d((impVoxSizeX * impVoxScaleToWorldScale),
                (impVoxSizeY * impVoxScaleToWorldScale),
                (impVoxSizeZ * impVoxScaleToWorldScale));

        final Point3d[] points = new Point3d[] { bb000, bb001, bb010, bb011,
                bb100, bb101, bb110, bb111 };
        for (int i = 0; i < points.length; i++)
            implantInAxialTfx.transform(points[i]);

        for (int i = 0; i < 3; i++) {
            // Minima start at 9999999 and maxima at 0. No maxB entry comes out below 0, and no
            // minB entry comes out above 9999999.
            minB[i] = 9999999;
            maxB[i] = 0;
        }

        for (int i = 0; i < points.length; i++) {
            if (points[i].x < minB[0])
                minB[0] = points[i].x;
            if (points[i].y < minB[1])
                minB[1] = points[i].y;
            if (points[i].z < minB[2])
                minB[2] = points[i].z;
            if (points[i].x > maxB[0])
                maxB[0] = points[i].x;
            if (points[i].y > maxB[1])
                maxB[1] = points[i].y;
            if (points[i].z > maxB[2])
                maxB[2] = points[i].z;
        }

    }

    public void setShape3DCalcCache(
            final Shape3DCalculationCache shape3DCalcCache) {
        m_Shape3DCalcCache = shape3DCalcCache;
    }

    public Shape3DCalculationCache getShape3DCalcCache() {
        return m_Shape3DCalcCache;
    }

    public void flushSTLRendCache() {
        // After this call, getShape3DCalcCache returns null until a new cache is set.
        m_Shape3DCalcCache = null;
    }

    public IVoxelSource getVoxelSource() {
        return m_VoxelSource;
    }

    /**
     * Gets contours of the intersection between a cross sectional plane, which
     * is defined by the corner, unit width and width, and an ellipsoid which is
     * defined by the two foci and the diameter.
     */
    public Vector<Vector<Point2d>> get2DCrossSecCylinderCutLines(
            final RxVector3 corner, final RxVector3 unitWidth, final int width,
            final Point3d rotEndPnt1, final Point3d rotEndPnt2,
            final double diam, final boolean denceSearch) {

        // ------------------------------------------------------------------------
        // ellipsoid in a 3D space is defined through c1, c2 control points (foci) and diameter

        final RxVector3 v1 = new RxVector3(rotEndPnt1.x, rotEndPnt1.y,
                rotEndPnt1.z);
        final RxVector3 v2 = new RxVector3(rotEndPnt2.x, rotEndPnt2.y,
                rotEndPnt2.z);

        // n1 and n2 are the unit normals of the end planes through v1 and v2
        RxVector3 n1 = new RxVector3(v1);
        n1 = n1.sub(v2);
        n1 = n1.scale(1.0 / n1.len());
        RxVector3 n2 = new RxVector3(v2);
        n2 = n2.sub(v1);
        n2 = n2.scale(1.0 / n2.len());
        final double t1 = -n1.x * v1.x - n1.y * v1.y - n1.z * v1.z; // plane through v1 with normal n1
        final double t2 = -n2.x * v2.x - n2.y * v2.y - n2.z * v2.z; // plane through v2 with normal n2

        // End coordinates are truncated toward zero before the margin is added. Example: ends at x
        // 10.7 and 30.2 with diam 6.5 give minX 4 and maxX 36.
        final int minX = Math.min((int) rotEndPnt1.x, (int) rotEndPnt2.x)
                - (int) diam;
        final int maxX = Math.max((int) rotEndPnt1.x, (int) rotEndPnt2.x)
                + (int) diam;
        final int minY = Math.min((int) rotEndPnt1.y, (int) rotEndPnt2.y)
                - (int) diam;
        final int maxY = Math.max((int) rotEndPnt1.y, (int) rotEndPnt2.y)
                + (int) diam;
        final int minZ = Math.min((int) rotEndPnt1.z, (int) rotEndPnt2.z)
                - (int) diam;
        final int maxZ = Math.max((int) rotEndPnt1.z, (int) rotEndPnt2.z)
                + (int) diam;

        final double d1 = rotEndPnt1.distance(rotEndPnt2);
        // A is the area of the triangle formed by the two end points and a point lying exactly one
        // radius from their axis: 0.5 * d1 * (diam / 2). A sample point at distance h from the
        // axis line gives a triangle area a = 0.5 * d1 * h, so A - a = 0.5 * d1 * (radius - h).
        final double A = 0.25 * diam * d1;
        // limit works out to 0.25 * 0.999 * d1, so A - a <= limit means radius - h <= 0.4995. A
        // point counts as wall only if it lies less than half a voxel inside the radius. Example:
        // diam 6 and d1 10 give A 15 and limit 2.4975. At h 2.6, a is 13 and adiff is 2, so the
        // point is wall. At h 2.4, adiff is 3 and the point is rejected.
        final double limit = A - 0.25 * (diam - 0.999) * d1;
        final double radius = diam / 2.0;

        // ---------------------------------------------------------------------
        // search points
        // corner point of cross sectional plane

        double x = corner.x;
        double y = corner.y;
        // i and j step by 1 or 0.25 in float. Both steps are exact binary fractions, so the values
        // stay on exact quarter steps and can serve directly as 2D contour coordinates.
        float i, j;
        final Point3d surfPnt = new Point3d();
        // For a point exactly at the radius, the distance to the far end exceeds sqrt(d1^2 + r^2)
        // as soon as the point passes the near end plane. The two maxHypo checks therefore cut the
        // wall off at the end caps. Points nearer the axis can pass slightly beyond.
        final double maxHypo = (d1 * d1 + radius * radius);
        double d2, d3, s, a, adiff;
        boolean found = false;
        boolean firstAdded = false;
        int foundCnt = 0;

        // create two separate Vectors for upper and lower points
        // the upper points appear at the start of the merged set and the lower ones at the end
        // a column may not always yield contour points for upper and lower edge
        Vector<Point2d> upperStrip = new Vector<Point2d>();
        Vector<Point2d> lowerStrip = new Vector<Point2d>();
        Vector<Vector<Point2d>> pntStrips = new Vector<Vector<Point2d>>();

        RxVector3 scaledUW = new RxVector3(unitWidth);

        double heightAddition = 1.0;
        double widthAddition = 1.0;

        // increase search dence
        if (denceSearch) {
            scaledUW = scaledUW.scale(1.0 / 4.0);
            widthAddition = 1.0 / 4.0;
        }

        heightAddition = (1.0 / 4.0);

        Point2d upperPnt = null;
        Point2d lowerPnt = null;

        // i is the column position in unitWidth steps. With dense search, x and y advance by a
        // quarter of unitWidth per column. Example: width 100 then gives 400 columns, with i
        // running 0, 0.25, ... 99.75.
        for (i = 0; i < width; i += widthAddition) {

            // Columns whose x, y fall outside the box around both ends are not scanned. The box is
            // widened by the whole diameter, and a skipped column leaves foundCnt at 0.
            if (minX <= x && maxX >= x && minY <= y && maxY >= y) {

                surfPnt.x = x;
                surfPnt.y = y;

                // Scanning upward from minZ, the first wall hit is taken as the upper edge, and
                // the loop stops there.
                for (j = minZ; j < maxZ; j += heightAddition) {

                    surfPnt.z = j;
                    d2 = distPow2(rotEndPnt1, surfPnt);

                    if (d2 <= maxHypo) {
                        d3 = distPow2(rotEndPnt2, surfPnt);
                        if (d3 <= maxHypo) {

                            d2 = Math.sqrt(d2);
                            d3 = Math.sqrt(d3);

                            // check by the triangle area (Heron's formula) if the point lies on the surface
                            s = 0.5 * (d1 + d2 + d3);
                            // If rounding makes the product under the root slightly negative,
                            // Math.sqrt returns NaN and both comparisons on adiff fail. Only the
                            // end point and end plane tests below can then still mark the point.
                            a = Math.sqrt(s * (s - d1) * (s - d2) * (s - d3));
                            adiff = A - a;

                            // adiff must be strictly positive here, so the area test does not take
                            // a point exactly at the radius. The end point and end plane tests run
                            // whatever the result of this test.
                            if (adiff > 0 && adiff <= limit)
                                found = true;

                            // A sample landing exactly on an end point gives a degenerate
                            // triangle, so it is accepted directly.
                            if (d2 == 0 || d3 == 0)
                                found = true;
                            else {
                                if (d3 < radius) {
                                    // n2 is a unit vector, so pntInPlane is the signed distance
                                    // from the end plane through v2. Together with d3 < radius,
                                    // this accepts points of the end cap disk that lie within half
                                    // a voxel of that plane.
                                    final double pntInPlane = n2.x * surfPnt.x
                                            + n2.y * surfPnt.y
                                            + n2.z * surfPnt.z + t2;
                                    if (pntInPlane > -0.5 && pntInPlane < 0.5)
                                        found = true;
                                } // end of if possible cross sectional shape end plane

                                if (d2 < radius) {
                                    final double pntInPlane = n1.x * surfPnt.x
                                            + n1.y * surfPnt.y
                                            + n1.z * surfPnt.z + t1;
                                    if (pntInPlane > -0.5 && pntInPlane < 0.5)
                                        found = true;
                                } // end of if possible cross sectional shape end plane

                            } // end of if distances are not 0

                        }
                    }
                    if (found) { // upper limit found, set found to false afterwards
                        if (!firstAdded)
                            firstAdded = true;
                        upperPnt = new Point2d(i, j);
                        found = false;
                        foundCnt++;
                        break;
                    }

                } // end of for j in range minZ to maxZ

                // Scanning downward from maxZ finds the lower edge independently of the upward
                // scan. maxZ itself is included here, unlike in the upward scan.
                for (j = maxZ; j >= minZ; j -= heightAddition) {

                    surfPnt.z = j;
                    d2 = distPow2(rotEndPnt1, surfPnt);
                    if (d2 <= maxHypo) {
                        d3 = distPow2(rotEndPnt2, surfPnt);
                        if (d3 <= maxHypo) {

                            d2 = Math.sqrt(d2);
                            d3 = Math.sqrt(d3);

                            // check by the triangle area (Heron's formula) if the point lies on the surface
                            s = 0.5 * (d1 + d2 + d3);
                            a = Math.sqrt(s * (s - d1) * (s - d2) * (s - d3));
                            adiff = A - a;

                            if (adiff > 0 && adiff <= limit)
                                found = true;

                            if (d2 == 0 || d3 == 0)
                                found = true;
                            else {
                                if (d3 < radius) {
                                    final double pntInPlane = n2.x * surfPnt.x
                                            + n2.y * surfPnt.y
                                            + n2.z * surfPnt.z + t2;
                                    if (pntInPlane > -0.5 && pntInPlane < 0.5)
                                        found = true;
                                } // end of if possible cross sectional shape end plane

                                if (d2 < radius) {
                                    final double pntInPlane = n1.x * surfPnt.x
                                            + n1.y * surfPnt.y
                                            + n1.z * surfPnt.z + t1;
                                    if (pntInPlane > -0.5 && pntInPlane < 0.5)
                                        found = true;
                                } // end of if possible cross sectional shape end plane

                            } // end of if distances are not 0

                        }
                    }
                    if (found) { // lower limit found from bottom, set found to false afterwards
                        if (!firstAdded)
                            firstAdded = true;
                        lowerPnt = new Point2d(i, j);
                        found = false;
                        foundCnt++;
                        break;
                    }

                } // end of for j in range maxZ down to minZ

            } // end of if x,y within bounding box for ellipsoid

            // move the current point to the right
            x += scaledUW.x;
            y += scaledUW.y;

            // add the points only if both upper and lower were found
            if (foundCnt == 2 && !upperPnt.equals(lowerPnt)) {
                upperStrip.add(upperPnt);
                lowerStrip.add(lowerPnt);
            } // end of if found two points -> upper and lower

            // Any column without two hits ends the current strip, and that includes columns
            // outside the xy box. A contour broken by a gap therefore becomes separate strips.
            if (foundCnt != 2 && firstAdded) {
                // we can only optimize but not merge strips at this point
                pntStrips.add(optimize(upperStrip, lowerStrip));
                firstAdded = false;
                upperStrip = new Vector<Point2d>();
                lowerStrip = new Vector<Point2d>();
            } // end of if not 2 points found, and strip not empty yet

            // empty the found counter for next step
            foundCnt = 0;

        } // end of for i (x)

        // add the last strip
        if (firstAdded)
            pntStrips.add(optimize(upperStrip, lowerStrip));

        // found parts of cylinder on a cross sectional plane
        return pntStrips;

    } // end of get2DCrossSecCylinderCutLines

    /**
     * Gives projection of the cylinder cutting plane of a spline-curved cross
     * sectional volume. The cylinder (collimator shape) cuts the cross
     * sectional volume in left and right sides.
     */
    protected Vector<Vector<Point2d>> get2DSplineCylinderCutLines(
            ArrayList<RxVector3[]> splinePnts, int panThicknessVoxs,
            int rangeMax, Point3d rotEndPnt1, Point3d rotEndPnt2,
            final double diam, CubeOrientation orientation) {

        // Below 10 voxels of panoramic thickness, only the spline line itself is sampled. From 10
        // upward, a cross-sectional plane is built and scanned at every spline point.
        if (panThicknessVoxs < 10) {
            return get2DThinSplineCylinderCutLines(splinePnts, rotEndPnt1,
                    rotEndPnt2, diam);
        } else {
            return get2DThickSplineCylinderCutLines(splinePnts,
                    panThicknessVoxs, rangeMax, rotEndPnt1, rotEndPnt2, diam,
                    orientation);
        }

    } // end of get2DSplineCylinderCutLines

    /**
     * Gives projection of the cylinder cutting plane of a spline-curved cross
     * sectional volume. The cylinder (collimator shape) cuts the cross
     * sectional volume in left and right sides. This method actually creates
     * cross-sectional planes and finds intersection points using those planes.
     */
    protected Vector<Vector<Point2d>> get2DThickSplineCylinderCutLines(
            ArrayList<RxVector3[]> splinePnts, int panThicknessVoxs,
            int rangeMax, Point3d rotEndPnt1, Point3d rotEndPnt2,
            final double diam, CubeOrientation orientation) {

        double pntMinY, pntMaxY;
        float panX;

        // two specific positions with the cross section
        final Point2d c1 = new Point2d(rotEndPnt1.x, rotEndPnt1.y);
        final Point2d c2 = new Point2d(rotEndPnt2.x, rotEndPnt2.y);
        // get the points where the modified start/end points begin in the panorama grid

        // one of two control points may be closer to the spline end, so take the minimum distance
        RxVector3 panPnt = splinePnts.get(0)[0];
        final Point2d p1 = new Point2d(panPnt.x, panPnt.y);
        panPnt = splinePnts.get(splinePnts.size() - 1)[0];
        final Point2d p2 = new Point2d(panPnt.x, panPnt.y);
        // The 2D distance from the nearer end point to the first spline point is truncated and
        // reduced by the whole diameter. The result is then used directly as the number of spline
        // indices to skip. Example: end points 25.4 and 31.0 away with diam 6 give p1Dist 19, so
        // the scan starts at index 19.
        final int p1Dist = Math.min((int) c1.distance(p1), (int) c2.distance(p1))
                - (int) diam;
        final int p2Dist = Math.min((int) c1.distance(p2), (int) c2.distance(p2))
                - (int) diam;
        final int start, stop;
        // A negative distance means the implant reaches the spline start, so the scan starts at
        // index 0.
        if (p1Dist < 0) {
            start = 0;
            panX = 0;
        } else {
            start = p1Dist;
            panX = p1Dist - 1;
        }

        // The end of the spline is trimmed the same way. If start ends up at or past stop, no
        // lines are produced.
        if (p2Dist < 0)
            stop = splinePnts.size();
        else
            stop = splinePnts.size() - p2Dist;

        Vector<Point2d> panCutLine = new Vector<Point2d>();
        Vector<Vector<Point2d>> panCutLines = new Vector<Vector<Point2d>>();

        // iterate over spline values
        for (int i = start; i < stop; i++) {

            // Each spline index gets its own cross-sectional plane, panThicknessVoxs wide. Its cut
            // lines are reduced to the lowest and highest z found on that plane.
            final RxVector3[] plane = orientation.getPlane(splinePnts.get(i), 0,
                    panThicknessVoxs, false, false);
            final RxVector3 corner = plane[0];
            final RxVector3 unitWidth = plane[1];
            final RxVector3 unitHeight = plane[2];

            final Vector<Vector<Point2d>> crossSecCutLines = get2DCrossSecCylinderCutLines(
                    corner, unitWidth, panThicknessVoxs, rotEndPnt1, rotEndPnt2,
                    diam, false);

            pntMinY = 0;
            pntMaxY = 0;
            // get smallest and highest y coordinates for a strip in a panoramic curve
            boolean first = true;

            for (final Vector<Point2d> cutLine : crossSecCutLines) {

                for (final Point2d pnt : cutLine) {
                    final double y = pnt.y;

                    if (first) {
                        pntMinY = y;
                        pntMaxY = y;
                        first = false;
                    } else {
                        // else-if is enough here because pntMinY <= pntMaxY always holds after the
                        // first point.
                        if (pntMinY > y)
                            pntMinY = y;
                        else if (pntMaxY < y)
                            pntMaxY = y;
                    } // end of if-else
                } // end of for pnt

            } // end of for cutLine

            // A spline index without any hit ends the current line, so separate parts of the
            // implant give separate lines.
            if (first) {
                // there is nothing found on this plane: close the current line
                if (panCutLine.size() > 0) {
                    panCutLines.add(panCutLine);
                    panCutLine = new Vector<Point2d>();
                } // end of if line not empty
            } else {

                // add top point at the start of the line
                panCutLine.add(0, new Point2d(i, pntMinY));

                // add bottom point at the end of the line
                panCutLine.add(new Point2d(i, pntMaxY));

            } // end of if cross sectional had found pixels

        } // end of for i

        // ------------------------------------------------

        // also the last strip that is left needs to be added
        if (panCutLine.size() > 0)
            panCutLines.add(panCutLine);

        return panCutLines;

    } // end of get2DThickSplineCylinderCutLines

    /**
     * Gives projection of the cylinder cutting plane of a spline-curved cross
     * sectional volume. The cylinder (collimator shape) cuts the cross
     * sectional volume in left and right sides. This method traverses the
     * spline points and checks at each of them, if there is any intersection
     * with the cylinder surface.
     */
    protected Vector<Vector<Point2d>> get2DThinSplineCylinderCutLines(
            ArrayList<RxVector3[]> splinePnts, Point3d rotEndPnt1,
            Point3d rotEndPnt2, double diam) {

        final int minX = Math.min((int) rotEndPnt1.x, (int) rotEndPnt2.x)
                - (int) diam;
        final int maxX = Math.max((int) rotEndPnt1.x, (int) rotEndPnt2.x)
                + (int) diam;
        final int minY = Math.min((int) rotEndPnt1.y, (int) rotEndPnt2.y)
                - (int) diam;
        final int maxY = Math.max((int) rotEndPnt1.y, (int) rotEndPnt2.y)
                + (int) diam;
        final int minZ = Math.min((int) rotEndPnt1.z, (int) rotEndPnt2.z)
                - (int) diam;
        final int maxZ = Math.max((int) rotEndPnt1.z, (int) rotEndPnt2.z)
                + (int) diam;

        final double d1 = rotEndPnt1.distance(rotEndPnt2);
        final double A = 0.25 * diam * d1;
        // This is the same wall tolerance as in get2DCrossSecCylinderCutLines: less than half a
        // voxel inside the radius.
        final double limit = A - 0.25 * (diam - 0.999) * d1;
        final double radius = diam / 2.0;

        // ------------------------------------------------------------

        float panX;

        // two specific positions with the cross section
        Point2d c1, c2;
        c1 = new Point2d(rotEndPnt1.x, rotEndPnt1.y);
        c2 = new Point2d(rotEndPnt2.x, rotEndPnt2.y);

        // we define an ellipsoid to be represented by two foci and a distance
        final RxVector3 v1 = new RxVector3(rotEndPnt1.x, rotEndPnt1.y,
                rotEndPnt1.z);
        final RxVector3 v2 = new RxVector3(rotEndPnt2.x, rotEndPnt2.y,
                rotEndPnt2.z);

        // n1 and n2 are the unit normals of the end planes through v1 and v2
        RxVector3 ctrl = v1.sub(v2);
        RxVector3 n1 = new RxVector3(ctrl);
        n1 = n1.scale(1.0 / n1.len());
        RxVector3 n2 = new RxVector3(v2);
        n2 = n2.sub(v1);
        n2 = n2.scale(1.0 / n2.len());
        final double t1 = -n1.x * v1.x - n1.y * v1.y - n1.z * v1.z; // plane through v1 with normal n1
        final double t2 = -n2.x * v2.x - n2.y * v2.y - n2.z * v2.z; // plane through v2 with normal n2

        // get the points where the modified start/end points begin in the panorama grid

        // one of two control points may be closer to the spline end, so take the minimum distance
        RxVector3 panPnt = splinePnts.get(0)[0];
        final Point2d p1 = new Point2d(panPnt.x, panPnt.y);
        panPnt = splinePnts.get(splinePnts.size() - 1)[0];
        final Point2d p2 = new Point2d(panPnt.x, panPnt.y);
        final int p1Dist = Math.min((int) c1.distance(p1), (int) c2.distance(p1))
                - (int) diam;
        final int p2Dist = Math.min((int) c1.distance(p2), (int) c2.distance(p2))
                - (int) diam;
        final int start, stop;
        if (p1Dist < 0) {
            start = 0;
            panX = 0;
        } else {
            start = p1Dist;
            panX = p1Dist - 1;
        }

        if (p2Dist < 0)
            stop = splinePnts.size();
        else
            stop = splinePnts.size() - p2Dist;

        // ---------------------------------------------------------------
        // 3D ellipsoid search

        final Point3d surfPnt = new Point3d();
        double d2, d3, s, a;
        double adiff;
        double pntInPlane;
        final double maxHypo = (d1 * d1 + radius * radius);
        boolean found = false;
        boolean firstAdded = false;
        int foundCnt = 0;

        // create two separate Vectors for upper and lower points
        // the upper points appear at the start of the merged set and the lower ones at the end
        Vector<Point2d> upperStrip = new Vector<Point2d>();
        Vector<Point2d> lowerStrip = new Vector<Point2d>();
        Vector<Vector<Point2d>> pntStrips = new Vector<Vector<Point2d>>();

        // ------------------------------------------------------------------------------
        // 3D implant search for each panoramic = cross sectional point in the set

        for (float i = start; i < stop - 1; i++) { // last point cannot make any lines

            final RxVector3[] pntVec = splinePnts.get((int) i);

            // get the orientation vector of a collimator plane
            panPnt = pntVec[0];
            RxVector3 unitW = splinePnts.get((int) (i + 1))[0];
            unitW = unitW.sub(panPnt);
            unitW = unitW.scale(1.0 / unitW.len());

            panX = i;
            double x = panPnt.x;
            double y = panPnt.y;

            // Only spline points inside the xy box are scanned. Points outside the box neither
            // close the current strip nor reset foundCnt.
            if (minX <= x && maxX >= x && minY <= y && maxY >= y) {

                // search the upper limit from minZ with a fine step
                for (float j = minZ; j < maxZ; j += (1.0 / 4.0)) {

                    surfPnt.x = x;
                    surfPnt.y = y;
                    surfPnt.z = j;

                    d2 = distPow2(rotEndPnt1, surfPnt);

                    if (d2 <= maxHypo) {

                        d3 = distPow2(rotEndPnt2, surfPnt);

                        if (d3 <= maxHypo) {

                            d2 = Math.sqrt(d2);
                            d3 = Math.sqrt(d3);

                            // s - half-perimeter
                            s = 0.5 * (d1 + d2 + d3);

                            // a - area of triangle constructed with three distances
                            a = Math.sqrt(s * (s - d1) * (s - d2) * (s - d3));
                            adiff = A - a;

                            // Unlike the cross-sectional scan, adiff 0 is accepted here. The end
                            // point and end plane tests run only when the area test fails.
                            if (adiff >= 0 && adiff <= limit) {
                                found = true;
                            } else {

                                if (d2 == 0 || d3 == 0)
                                    found = true;
                                else {

                                    if (d3 <= radius) {

                                        pntInPlane = n2.x * surfPnt.x + n2.y
                                                * surfPnt.y + n2.z * surfPnt.z
                                                + t2;

                                        if (pntInPlane > -0.5
                                                && pntInPlane < 0.5)
                                            found = true;

                                    } // end of if possible cross sectional
                                    // shape end plane

                                    if (d2 <= radius) {

                                        pntInPlane = n1.x * surfPnt.x + n1.y
                                                * surfPnt.y + n1.z * surfPnt.z
                                                + t1;

                                        if (pntInPlane > -0.5
                                                && pntInPlane < 0.5)
                                            found = true;

                                    } // end of if possible cross sectional
                                    // shape end plane

                                } // end of if distances are not 0

                            }

                        }

                    }

                    if (found) {
                        if (!firstAdded)
                            firstAdded = true;
                        // Each hit is stored at once. A spline point with only one hit therefore
                        // leaves the upper and lower lists with different lengths, and optimize
                        // concatenates them as they are.
                        upperStrip.add(new Point2d(panX, j));
                        found = false;
                        foundCnt++;
                        break;
                    }

                } // end of for j upper limit

                // search the lower limit from maxZ down
                for (float j = maxZ; j >= minZ; j -= (1.0 / 4.0)) {

                    surfPnt.x = x;
                    surfPnt.y = y;
                    surfPnt.z = j;

                    d2 = distPow2(rotEndPnt1, surfPnt);

                    if (d2 <= maxHypo) {

                        d3 = distPow2(rotEndPnt2, surfPnt);

                        if (d3 <= maxHypo) {

                            d2 = Math.sqrt(d2);
                            d3 = Math.sqrt(d3);

                            // s - half-perimeter
                            s = 0.5 * (d1 + d2 + d3);

                            // a - area of triangle constructed with three
                            // distances
                            a = Math.sqrt(s * (s - d1) * (s - d2) * (s - d3));
                            adiff = A - a;

                            if (adiff >= 0 && adiff <= limit) {
                                found = true;
                            } else {

                                if (d2 == 0 || d3 == 0)
                                    found = true;
                                else {

                                    if (d3 <= radius) {

                                        pntInPlane = n2.x * surfPnt.x + n2.y
                                                * surfPnt.y + n2.z * surfPnt.z
                                                + t2;

                                        if (pntInPlane > -0.5
                                                && pntInPlane < 0.5)
                                            found = true;

                                    } // end of if possible cross sectional
                                    // shape end plane

                                    if (d2 <= radius) {

                                        pntInPlane = n1.x * surfPnt.x + n1.y
                                                * surfPnt.y + n1.z * surfPnt.z
                                                + t1;

                                        if (pntInPlane > -0.5
                                                && pntInPlane < 0.5)
                                            found = true;

                                    } // end of if possible cross sectional
                                    // shape end plane

                                } // end of if distances are not 0

                            }

                        }

                    }

                    if (found) {
                        if (!firstAdded)
                            firstAdded = true;

                        lowerStrip.add(new Point2d(panX, j));

                        found = false;
                        foundCnt++;
                        break;
                    }

                } // end of for j lower limit

                // a strip ends where not both points were found

                if (foundCnt != 2 && firstAdded) {
                    // A strip is closed at the first scanned spline point that does not give both
                    // edges.
                    pntStrips.add(optimize(upperStrip, lowerStrip));
                    firstAdded = false;
                    upperStrip = new Vector<Point2d>();
                    lowerStrip = new Vector<Point2d>();
                }

                // empty the found counter for next step
                foundCnt = 0;

            } // end of if x, y within limits

        } // end of for all spline points

        // add the last strip
        if (firstAdded) {
            pntStrips.add(optimize(upperStrip, lowerStrip));
        }

        // -----------------
        // found cylinder (collimator) edge points in a panoramic edge plane
        return pntStrips;

    } // end of get2DThinSplineCylinderCutLines

    protected Point3d calculateExtentedPoint(Point3d fromPnt,
            Point3d toDirection, double extendAmount) {
        // scaleAdd gives extendAmount * toDirection + fromPnt. Example: from (1,2,3) with
        // direction (0,0,1) and amount 2.5 gives (1,2,5.5).
        final Point3d extendedPnt = new Point3d(toDirection);
        extendedPnt.scaleAdd(extendAmount, fromPnt);
        return extendedPnt;
    }

    protected Point3d calculateDirectionVec(Point3d fromPnt, Point3d toPnt) {
        // Equal points give a zero distance, and the division then yields NaN components.
        final Point3d directionVec = new Point3d(); // unit direction vector
        directionVec.sub(toPnt, fromPnt);
        final double ctrlDist = toPnt.distance(fromPnt);
        directionVec.scale(1.0 / ctrlDist);
        return directionVec;
    }

    // ------------------------------------------------------------------------------

    protected void addProjection(String moduleKey, String key, Implant2D imp2D) {

        // The inner map for a module is created on first use. An existing entry under the same key
        // is replaced.
        if (!m_2DCaches.containsKey(moduleKey)) {
            final HashMap<String, Implant2D> cache = new HashMap<String, Implant2D>();
            cache.put(key, imp2D);
            m_2DCaches.put(moduleKey, cache);
        } else {
            m_2DCaches.get(moduleKey).put(key, imp2D);
        } // end of if-else no module type existed yet

    } // end of addProjection

    protected Implant2D getProjection(String moduleKey, String key) {

        // Returns null both when the module has no map and when the key is absent.
        if (m_2DCaches.containsKey(moduleKey))
            return m_2DCaches.get(moduleKey).get(key);
        return null;

    } // end of getProjection

    public void empty3DCache(boolean removeShape) {

        // With removeShape false, m_Shape3D is kept and only the scene graph objects are dropped.
        if (removeShape)
            m_Shape3D = null;

        m_ImplantShape = null;

        // first detach branch group, then empty it
        if (m_BranchGroup != null)
            m_BranchGroup.detachParent();
        m_BranchGroup = null;

        // surgery cache
        if (m_BranchGroup_SurgeryVolumeRend != null)
            m_BranchGroup_SurgeryVolumeRend.detachParent();
        m_BranchGroup_SurgeryVolumeRend = null;

        if (m_BranchGroup_SurgerySurfaceView != null)
            m_BranchGroup_SurgerySurfaceView.detachParent();
        m_BranchGroup_SurgerySurfaceView = null;

        m_ControlledOverlay3D = null;

        m_ControlledOverlay3D_SurgeryVolumeRend = null;

        m_ControlledOverlay3D_SurgerySurfaceView = null;

    } // end of empty3DCache

    public void emptyAll2DCache() {
        // This also sets the Shape3D calculation cache to null. getShape3DCalcCache then returns
        // null until setShape3DCalcCache is called.
        m_2DCaches.clear();
        // clear shape3D rendering cache
        flushSTLRendCache();
    } // end of emptyAll2DCache

    public void empty2DCache(String moduleKey) {
        m_2DCaches.remove(moduleKey);
    } // end of empty2DCache

    public void emptyExplorer2DCache() {
        // Removes only the explorer module keys; the surgery keys SX, SY, SZ are separate.
        m_2DCaches.remove("X");
        m_2DCaches.remove("Y");
        m_2DCaches.remove("Z");
    } // end of emptyExplorer2DCache

    public void emptySurgeryCache() {
        m_2DCaches.remove("SX");
        m_2DCaches.remove("SY");
        m_2DCaches.remove("SZ");
    } // end of emptySurgeryCache

    // empties the cache, but leaves out the explorer images
    public void emptyButExplorer2DCache() {

        // The explorer keys X, Y, Z and the surgery keys SX, SY, SZ stay in the cache.
        m_2DCaches.remove("PA");
        m_2DCaches.remove("PS");
        m_2DCaches.remove("PP");

        m_2DCaches.remove("CA");
        m_2DCaches.remove("CP");
        m_2DCaches.remove("CC");

        m_2DCaches.remove("TA");

        m_2DCaches.remove("PAR");
        m_2DCaches.remove("CR");

        m_2DCaches.remove("PAL");
        m_2DCaches.remove("CL");

    } // end of emptyButExplorer2DCache

    public void emptyTMJCrossSec2DCache() {

        // This is the subset of emptyButExplorer2DCache covering only the four TMJ keys.
        m_2DCaches.remove("PAR");
        m_2DCaches.remove("CR");

        m_2DCaches.remove("PAL");
        m_2DCaches.remove("CL");

    } // end of emptyTMJCrossSec2DCache

    protected void emptyRealisticShape2DCache() {

        // Entries stay in the cache; only their realistic shape and control points are cleared.
        for (final HashMap<String, Implant2D> cache : m_2DCaches.values()) {

            for (final Implant2D imp : cache.values()) {
                // empty realistic shape from implant caches, so that it gets re-initialized in a 2D rendering
                imp.removeRealisticShape();

                imp.setCtrlPoints(null);
            } // end of for implants

        } // end of for cache

    } // end of emptyRealisticShape2DCache

    protected void update2DCache() {
        // Pushes the current m_Color into every cached projection.
        for (final HashMap<String, Implant2D> cache : m_2DCaches.values())
            for (final Implant2D imp : cache.values())
                imp.setColor(m_Color);
    }

} // end of class
