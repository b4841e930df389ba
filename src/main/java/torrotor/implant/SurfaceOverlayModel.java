/*
 * Wraps a CSurfaceOverlay mesh as an overlay model that can be drawn in Java 3D scene graphs and
 * cut into 2D slice projections. The overlay holds the persisted state: vertices, indices,
 * normals, colours, optional texture, matrices, flags and id. This model keeps the derived
 * objects: geometry arrays, the Shape3D, three lazily built branch groups with their
 * ControlledOverlay3D wrappers, and two control points in slice voxel coordinates. Movement calls
 * compose a new matrix into the overlay's movement matrix, carry the control points along, and
 * clear the 2D and 3D caches so shapes and projections are rebuilt. Projections are cached per
 * module key and slice; voxelized models are cut as a cylinder around the control points, mesh
 * models by intersecting the transformed Shape3D with the plane.
 */
package torrotor.implant;

import com.sun.j3d.utils.image.TextureLoader;

import java.awt.Color;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture2D;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.Transform3D;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import torrotor.renderer.ControlledOverlay3D;
import torrotor.renderer.OverlayShape3D;
import torrotor.renderer.RxBranchGroup;
import torrotor.ui.CubeOrientation;

import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import sellemex.cloud.ISegmentChangeListener;
import sellemex.math.RxMathUtils;
import sellemex.math.RxVector3;
import sellemex.math.Shape3DCalculationCache;
import sellemex.tools.IVoxelSource;
import sellemex.tools.MeshObject;
import sellemex.tools.RxMeshTools;
import sellemex.tools.RxNormalGenerator;
import sellemex.tools.TriangleModelVoxelizer;
import sellemex.types.CBoneSegment;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.ILockableModel;
import sellemex.types.ToothMask;
import sellemex.types_3d.Constant3D;
import sellemex.types_3d.RotationMatrix;
import sellemex.typesg.SurfaceOverlay;

/**
 * As a segment change listener it reacts to bone segment moves by refreshing its surgery
 * transforms. As a lockable model it reports surgi guides as locked whatever the stored flag says.
 */
public class SurfaceOverlayModel extends OverlayModel implements ISegmentChangeListener, ILockableModel {

    /**
     * Diameter in voxel units. setInitValues derives it as the mesh diameter in mm divided by the
     * pixel size. Projections multiply it by the larger of the first two axis scales to get the
     * cut cylinder diameter.
     */
    protected double m_DisplayDiam;
    /**
     * Length in voxel units, set in setInitValues the same way. It is the fallback for
     * getRealLength and the base that scale() multiplies by the z scale when it moves the control
     * points.
     */
    private double m_Length;
    /**
     * Persistent data behind this model; most getters delegate to it. setSurfaceOverlay swaps it
     * without rebuilding any cached geometry, shape or branch group.
     */
    private CSurfaceOverlay m_SurfaceOverlay;
    /**
     * Display flags changed only through showExtension and showSafetyArea, which also push the
     * change into cached projections.
     */
    private boolean m_ShowExtension = false;
    private boolean m_ShowSafetyArea = false;

    /**
     * Cache handed to the plane/shape intersection routine. updateSurgeryTransform replaces it,
     * flushSTLRendCache nulls it, and every intersection call recreates it first if it is null. It
     * is volatile so a replacement written by one thread is seen by another.
     */
    private volatile Shape3DCalculationCache m_Shape3DCalcCache = new Shape3DCalculationCache();
    /**
     * Fixed six-decimal format, e.g. 1.5 becomes "1.500000".
     */
    private DecimalFormat m_SixDigitFormat;
    /**
     * Indexed triangle geometry built by reference over the overlay's vertex and normal arrays, so
     * in-place edits to those arrays are what gets drawn. refreshShape3D nulls it so the next
     * createShape3D builds a new one.
     */
    private IndexedGeometryArray m_GeometryArray;
    /**
     * Same mesh filled with a single colour, used for the light grey root shape in the surface
     * view. Its colours change only through updateColorToConstantColorGeometryArray.
     */
    private IndexedGeometryArray m_ConstantColorGeometryArray;
    private Vector3d m_Center;

    /**
     * The overlay must be non-null: the constructor reads its flags, colour and rotation straight
     * away. Surgi guides are locked here once, and setLocked ignores them from then on.
     */
    public SurfaceOverlayModel(CSurfaceOverlay cSurfaceOverlay, double pixelSize) {
        super(pixelSize);

        m_SurfaceOverlay = cSurfaceOverlay;
        if (m_SurfaceOverlay.isSurgiGuide())
            m_SurfaceOverlay.setLocked(true);

        m_Color = cSurfaceOverlay.getColor();
        m_AxisRotation = m_SurfaceOverlay.getSurfaceOverlay().getRotation();
        // Setting '.' as the separator keeps the six-digit output independent of the default
        // locale.
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        m_SixDigitFormat = new DecimalFormat("0.000000", dfs);

        // Starts with empty projection caches so that nothing built before this model's state
        // existed is reused.
        emptyAll2DCache();

        initVoxelSource();
    }

    /**
     * Does not build the shape itself. It asks the plan controller, which is expected to call
     * set3DShape with this model. If the controller assigns nothing, the result is still null, and
     * callers such as removeMovementMatrix would then fail on it.
     */
    @Override
    public Shape3D get3DShape() {
        if (m_Shape3D == null) {
            m_PlanController.setSurfaceOverlayShape(this);
        }
        return m_Shape3D;
    }

    public void set3DShape(Shape3D shape) {
        m_Shape3D = shape;
    }

    /**
     * One OverlayShape3D is shared by the main branch group, the surgery volume branch group and
     * the non-root surface view group. It stays the same until refreshShape3D discards it.
     */
    @Override
    public OverlayShape3D getRenderedShape() {
        if (m_ImplantShape == null) {
            m_ImplantShape = new OverlayShape3D(this, m_PixelSize, m_PixelSize, m_ZSize);
        }

        return m_ImplantShape;
    }

    /**
     * The main ControlledOverlay3D is created only inside getBranchGroup, so that group is built
     * first when needed.
     */
    public Point3d getShapeCenter() {
        if (m_ControlledOverlay3D == null)
            getBranchGroup();
        return m_ControlledOverlay3D.getShapeCenter();
    }

    /**
     * Drops every derived 3D object so the next getters rebuild from current overlay data. The
     * geometry array has to be nulled before createShape3D runs; otherwise the new shape would
     * wrap the old array. The ControlledOverlay3D fields keep their old wrappers until the branch
     * groups are rebuilt.
     */
    public void refreshShape3D() {
        m_BranchGroup = null;
        m_BranchGroup_SurgeryVolumeRend = null;
        m_BranchGroup_SurgerySurfaceView = null;

        m_GeometryArray = null;

        m_ImplantShape = null;

        Shape3D shape = createShape3D();
        set3DShape(shape);
    }

    /**
     * Pushes the id currently stored on the overlay into whichever groups and wrappers already
     * exist, e.g. after setId. Groups built later read the id themselves.
     */
    public void resetIds() {
        int id = getId();

        if (m_BranchGroup != null) {
            m_BranchGroup.setId(id);
            m_BranchGroup.setName(String.valueOf(id));
        }
        if (m_BranchGroup_SurgeryVolumeRend != null) {
            m_BranchGroup_SurgeryVolumeRend.setId(id);
            m_BranchGroup_SurgeryVolumeRend.setName(String.valueOf(id));
        }
        if (m_BranchGroup_SurgerySurfaceView != null) {
            m_BranchGroup_SurgerySurfaceView.setId(id);
            m_BranchGroup_SurgerySurfaceView.setName(String.valueOf(id));
        }

        if (m_ControlledOverlay3D != null)
            m_ControlledOverlay3D.setOverlayID(id);

        if (m_ControlledOverlay3D_SurgeryVolumeRend != null)
            m_ControlledOverlay3D_SurgeryVolumeRend.setOverlayID(id);

        if (m_ControlledOverlay3D_SurgerySurfaceView != null)
            m_ControlledOverlay3D_SurgerySurfaceView.setOverlayID(id);
    }


    /**
     * Built once and reused. Capabilities are set before compile because Java 3D does not allow
     * capability changes on compiled or live nodes. Without ALLOW_DETACH and ALLOW_CHILDREN_EXTEND
     * the group could not be removed or extended at runtime.
     */
    public RxBranchGroup getBranchGroup() {

        if (m_BranchGroup == null) {
            m_BranchGroup = new RxBranchGroup();
            m_BranchGroup.setBelongsToRoot(m_SurfaceOverlay.belongsToRoot());
            int id = getId();
            m_BranchGroup.setName(String.valueOf(id));
            m_BranchGroup.setId(id);
            m_BranchGroup.setDataPosition(this.getDataPosition());
            m_BranchGroup.setVisible(isVisible());

            m_BranchGroup.setCapability(BranchGroup.ALLOW_DETACH);
            m_BranchGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);

            OverlayShape3D shape = getRenderedShape();
            m_ControlledOverlay3D = new ControlledOverlay3D(shape, m_ZSize);
            m_BranchGroup.setControlledImplant3D(m_ControlledOverlay3D);

            m_BranchGroup.compile();
        }

        return m_BranchGroup;
    }


    /**
     * Group for surgery volume rendering. Its wrapper is the one that receives surgery transforms,
     * and getBoneSegmentTransform and the surgery slice projections read it. Unlike the other two
     * groups it does not copy the belongs-to-root flag.
     */
    public RxBranchGroup getBranchGroup_SurgeryVolumeRend() {
        if (m_BranchGroup_SurgeryVolumeRend == null) {
            m_BranchGroup_SurgeryVolumeRend = new RxBranchGroup();
            int id = getId();
            m_BranchGroup_SurgeryVolumeRend.setName(String.valueOf(id));
            m_BranchGroup_SurgeryVolumeRend.setId(id);
            m_BranchGroup_SurgeryVolumeRend.setDataPosition(this.getDataPosition());
            m_BranchGroup_SurgeryVolumeRend.setVisible(isVisible());

            m_BranchGroup_SurgeryVolumeRend.setCapability(BranchGroup.ALLOW_DETACH);
            m_BranchGroup_SurgeryVolumeRend.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);

            OverlayShape3D shape = getRenderedShape();
            m_ControlledOverlay3D_SurgeryVolumeRend = new ControlledOverlay3D(shape, m_ZSize);
            m_BranchGroup_SurgeryVolumeRend.setControlledImplant3D(m_ControlledOverlay3D_SurgeryVolumeRend);

            m_BranchGroup_SurgeryVolumeRend.compile();
        }

        return m_BranchGroup_SurgeryVolumeRend;
    }

    /**
     * Root overlays get their own light grey constant-colour shape here. Any other overlay shares
     * the rendered shape with the other groups.
     */
    public RxBranchGroup getBranchGroup_SurgerySurfaceView() {
        if (m_BranchGroup_SurgerySurfaceView == null) {
            m_BranchGroup_SurgerySurfaceView = new RxBranchGroup();
            m_BranchGroup_SurgerySurfaceView.setBelongsToRoot(m_SurfaceOverlay.belongsToRoot());
            int id = getId();
            m_BranchGroup_SurgerySurfaceView.setName(String.valueOf(id));
            m_BranchGroup_SurgerySurfaceView.setId(id);
            m_BranchGroup_SurgerySurfaceView.setDataPosition(this.getDataPosition());
            m_BranchGroup_SurgerySurfaceView.setVisible(isVisible());

            m_BranchGroup_SurgerySurfaceView.setCapability(BranchGroup.ALLOW_DETACH);
            m_BranchGroup_SurgerySurfaceView.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);

            if (m_SurfaceOverlay.belongsToRoot()) {
                // Built from m_ConstantColorGeometryArray, which keeps the colours of its first
                // build.
                Shape3D shape = createConstantColorShape3D(Color.LIGHT_GRAY);
                OverlayShape3D rootShape = new OverlayShape3D(this, shape, Color.LIGHT_GRAY, m_PixelSize, m_PixelSize);

                m_ControlledOverlay3D_SurgerySurfaceView = new ControlledOverlay3D(rootShape, m_ZSize);
            } else {
                OverlayShape3D shape = getRenderedShape();
                m_ControlledOverlay3D_SurgerySurfaceView = new ControlledOverlay3D(shape, m_ZSize);
            }

            m_BranchGroup_SurgerySurfaceView.setControlledImplant3D(m_ControlledOverlay3D_SurgerySurfaceView);

            m_BranchGroup_SurgerySurfaceView.compile();
        }

        return m_BranchGroup_SurgerySurfaceView;
    }

    /**
     * Only wrappers that already exist are updated; a group built later starts without this
     * transform. The calculation cache is replaced so later intersection paths start from empty
     * cached data instead of data gathered under the old transform.
     */
    public void updateSurgeryTransform(CBoneSegment segment) {
        if (m_ControlledOverlay3D_SurgeryVolumeRend != null) {
            m_ControlledOverlay3D_SurgeryVolumeRend.setSurgeryTransform(segment, m_SurfaceOverlay.getMovementMatrix(), getSurfaceOverlay().getType());
        }
        if (m_ControlledOverlay3D_SurgerySurfaceView != null) {
            m_ControlledOverlay3D_SurgerySurfaceView.setSurgeryTransform(segment, m_SurfaceOverlay.getMovementMatrix(), getSurfaceOverlay().getType());
        }
        m_Shape3DCalcCache = new Shape3DCalculationCache();
    }

    /**
     * Returns the surgery volume wrapper's transform. If that wrapper has not been built, the
     * default Transform3D is copied out and the result is the identity matrix.
     */
    public Matrix4d getBoneSegmentTransform(CBoneSegment segment) {
        Transform3D tfx = new Transform3D();
        if (m_ControlledOverlay3D_SurgeryVolumeRend != null)
            m_ControlledOverlay3D_SurgeryVolumeRend.getTransform(tfx);

        Matrix4d mat = new Matrix4d();
        mat.setIdentity();
        tfx.get(mat);
        return mat;
    }

    /**
     * Same pattern for the surface view wrapper: the identity matrix until that group exists.
     */
    public Matrix4d getSurgeryTransform() {

        Transform3D tfx = new Transform3D();
        if (m_ControlledOverlay3D_SurgerySurfaceView != null)
            m_ControlledOverlay3D_SurgerySurfaceView.getTransform(tfx);

        Matrix4d mat = new Matrix4d();
        mat.setIdentity();
        tfx.get(mat);

        return mat;
    }


    /**
     * Left empty on purpose in this model: voxel data is produced on demand in updateVoxelFile
     * instead.
     */
    @Override
    protected void initVoxelSource() {

    }

    @Override
    public boolean canHaveExtension() {
        return false;
    }

    @Override
    public boolean canHaveSafetyArea() {
        return false;
    }

    /**
     * Surgi guides stay locked, so the call has no effect on them. For other models the state goes
     * to the overlay and the main wrapper. update2DCache then copies the overlay's lock flag into
     * every cached projection without recomputing cut lines.
     */
    @Override
    public void setLocked(boolean freeze) {
        if (this.isSurgiGuide())
            return;

        if (m_SurfaceOverlay != null)
            m_SurfaceOverlay.setLocked(freeze);

        if (m_ControlledOverlay3D != null)
            m_ControlledOverlay3D.setLocked(freeze);

        update2DCache();
    }

    /**
     * Order of precedence: surgi guide first, then the overlay flag, then the main wrapper. With
     * neither an overlay nor a wrapper the model counts as unlocked.
     */
    @Override
    public boolean isLocked() {
        if (this.isSurgiGuide())
            return true;

        if (m_SurfaceOverlay != null) {
            return m_SurfaceOverlay.isLocked();
        } else if (m_ControlledOverlay3D != null) {
            return m_ControlledOverlay3D.isLocked();
        } else {
            return false;
        }
    }

    @Override
    public boolean isCentricModel() {
        return this.isSegmentedTooth();
    }

    @Override
    public boolean isDentalModel() {
        return m_SurfaceOverlay.isDentalModel();
    }

    @Override
    public boolean isSurgiGuide() {
        return m_SurfaceOverlay.isSurgiGuide();
    }

    @Override
    public boolean isImportedCrown() {
        return m_SurfaceOverlay.isImportedCrown();
    }

    @Override
    public boolean isSegmentedTooth() {
        return m_SurfaceOverlay.isSegmentedTooth();
    }

    /**
     * Only segmented teeth count as voxelized. The projection methods use this test to choose a
     * cylinder cut around the control points over an intersection with the mesh.
     */
    @Override
    protected boolean isVoxelized() {
        return m_SurfaceOverlay.isSegmentedTooth();
    }

    public boolean isSurgicalSplint() {
        return m_SurfaceOverlay.isSurgericalSplint();
    }

    public boolean isSoftTissueSimulation() {
        return m_SurfaceOverlay.isSoftTissueSimulation();
    }

    public boolean isProModelImplant() {
        return m_SurfaceOverlay.isProModelImplant();
    }

    public boolean isBoneSegment() {
        return m_SurfaceOverlay.isBoneSegment();
    }

    public boolean isPostOpDentalModel() {
        return m_SurfaceOverlay.isPostOpDentalModel();
    }

    public boolean isSurgeryObject() {
        return m_SurfaceOverlay.isSurgeryObject();
    }

    /**
     * Both points are copied, so later edits to the caller's objects do not move the model.
     * m_Difference is the vector from the first to the second point: (10,10,5) and (10,10,25) give
     * (0,0,20). Projections depend on the points, so all 2D caches are cleared.
     */
    public void setCtrlPnts(Point3d pnt1, Point3d pnt2) {
        // Make copies to prevent editing original points
        Point3d ctrlPnt1 = new Point3d(pnt1);
        Point3d ctrlPnt2 = new Point3d(pnt2);

        m_Difference = new Point3d();
        m_Difference.sub(ctrlPnt2, ctrlPnt1);

        m_CtrlPoints = new LinkedList<>();
        m_CtrlPoints.add(ctrlPnt1);
        m_CtrlPoints.add(ctrlPnt2);

        emptyAll2DCache();
    }

    @Override
    public LinkedList<Point3d> getCtrlPoints() {
        return m_CtrlPoints;
    }

    /**
     * Expects two control points set by setCtrlPnts. With the example above the distance is 20
     * voxels.
     */
    @Override
    public double getControlPointDistance() {
        Point3d topCtrl = m_CtrlPoints.get(0);
        Point3d bottomCntl = m_CtrlPoints.get(1);

        return topCtrl.distance(bottomCntl);
    }

    /**
     * Works in world coordinates: both control points and the target are converted from slice
     * points first. Movement 2 and movement 1 both rotate, with the two control points swapped in
     * the call. Any other value translates the model so the first control point lands on newPnt.
     */
    public void move(Point3d newPnt, int movement) {
        Matrix4d matrix = null;

        // Get scaled control points and new point for translation
        Point3d ctrl1 = new Point3d(m_CtrlPoints.get(0));
        Point3d ctrl2 = new Point3d(m_CtrlPoints.get(1));
        ctrl1 = RxMathUtils.slicePointToWorldPoint(ctrl1, m_ZSize, m_PixelSize);
        ctrl2 = RxMathUtils.slicePointToWorldPoint(ctrl2, m_ZSize, m_PixelSize);
        newPnt = RxMathUtils.slicePointToWorldPoint(newPnt, m_ZSize, m_PixelSize);

        if (movement == 2) {     // Rotating
            matrix = RxMathUtils.getRotationAroundPointMatrix(ctrl1, ctrl2, newPnt);
        } else if (movement == 1) {     // Rotating
            matrix = RxMathUtils.getRotationAroundPointMatrix(ctrl2, ctrl1, newPnt);
        } else {
            // Translating the whole model
            matrix = new Matrix4d();
            matrix.setIdentity();
            // Translation is target minus first control point. ctrl1 at (5,5,5) and newPnt at
            // (7,5,5) give (2,0,0).
            Vector3d translation = new Vector3d(newPnt);
            translation.sub(ctrl1);

            matrix.setTranslation(translation);
        }

        if (matrix != null) {
            // updateMovementMatrix also moves the control points and stores the composed matrix,
            // so they stay in step with the mesh.
            updateMovementMatrix(matrix);
        }

        emptyAll2DCache();
        empty3DCache(false);
    }

    /**
     * Shifts both control points in slice units, then rebuilds the overlay's matrix from them
     * through RxMathUtils with index 2. That is the same index getMovementMatrix reads first. New
     * point objects replace the list entries, so points a caller obtained earlier are left
     * unchanged.
     */
    public void move(Point3d translation) {
        Point3d ctrl1 = new Point3d(m_CtrlPoints.get(0));
        Point3d ctrl2 = new Point3d(m_CtrlPoints.get(1));

        ctrl1.add(translation);
        ctrl2.add(translation);

        m_CtrlPoints.set(0, ctrl1);
        m_CtrlPoints.set(1, ctrl2);

        RxMathUtils.updateMatrixAccordingToControlPoints(m_SurfaceOverlay, 2, ctrl1, ctrl2, m_ZSize, m_PixelSize);

        empty3DCache(false);
        emptyAll2DCache();
    }

    /**
     * The pivot is the midpoint of the control points in world coordinates. The rotation about it
     * is composed into the movement matrix, which turns the control points with the mesh.
     */
    public void moveAroundCenter(Matrix4d centerRotMatrix) {
        Point3d ctrl1 = new Point3d(m_CtrlPoints.get(0));
        Point3d ctrl2 = new Point3d(m_CtrlPoints.get(1));
        Point3d middlePnt = RxMathUtils.centerPointToWorldPoint(ctrl1, ctrl2, m_ZSize, m_PixelSize);
        Matrix4d rotMat = RxMathUtils.getRotationAroundPointMatrix(middlePnt, centerRotMatrix);

        updateMovementMatrix(rotMat);
        RxLogWriter.LOG.error("SurfaceOverlayModel:moveAroundCenter ctrl1 " + ctrl1 + " ctrl2 " + ctrl2 + "\n" + "middlePnt " + middlePnt + "rotMat\n" + rotMat);
        emptyAll2DCache();
        empty3DCache(false);
    }

    /**
     * Returns the unit vector from the first to the second control point. Coincident points give a
     * zero vector, and normalizing it yields NaN components.
     */
    public Vector3d getAlignment() {
        Point3d ctrl1 = new Point3d(m_CtrlPoints.get(0));
        Point3d ctrl2 = new Point3d(m_CtrlPoints.get(1));

        Vector3d alignment = new Vector3d();
        alignment.sub(ctrl2, ctrl1);
        alignment.normalize();

        return alignment;
    }

    /**
     * Expects a unit vector: the result is scaled by the current control point distance. With
     * ctrl1 (0,0,0), ctrl2 (0,0,10) and alignment (1,0,0), the new second point is (10,0,0). A
     * vector of length 2 would double the distance.
     */
    public void setAlignment(Vector3d alignment) {
        // Keep the first control point fixed and direct the model using the given vector

        Point3d newCtrl2 = new Point3d(alignment);
        // newCtrl2 now has length 1
        newCtrl2.scale(m_CtrlPoints.get(0).distance(m_CtrlPoints.get(1)));  // scale to ctrl points distance
        newCtrl2.add(m_CtrlPoints.get(0), newCtrl2);   // Put the second point into correct position

        setCtrlPnts(m_CtrlPoints.get(0), newCtrl2);
    }

    /**
     * Additive changes that leave 0..2π wrap into that range: 6.0 + 0.5 = 6.5 exceeds 2π ≈ 6.283
     * and gives about 0.217. Absolute values are stored unchecked. The result is persisted on the
     * overlay.
     */
    public void setAxisRotation(double angle, boolean addition) {
        if (addition) {
            m_AxisRotation += angle;
            if ((m_AxisRotation > 2 * Math.PI) || (m_AxisRotation < 0)) {
                // The double modulo also handles negative sums: -0.5 % 2π is -0.5, plus 2π gives
                // about 5.783, and % 2π leaves 5.783.
                m_AxisRotation = ((m_AxisRotation % (2 * Math.PI)) + 2 * Math.PI) % (2 * Math.PI);
            }
        } else {
            m_AxisRotation = angle;
        }

        // Writes the angle back to the overlay so it persists. Cached shapes and projections are
        // cleared because both depend on the axis rotation.
        m_SurfaceOverlay.getSurfaceOverlay().setRotation(m_AxisRotation);
        empty3DCache(false);
        emptyAll2DCache();
    }

    /**
     * A model counts as fitted when the overlay holds a matrix at index 1, the slot
     * getFittingMatrix reads.
     */
    public boolean isFitted() {
        Matrix4d matrix = m_SurfaceOverlay.getMatrix(1);
        if (matrix == null)
            return false;
        return true;
    }

    public double getRealLength() {

        // isRealistic is always true here, so this branch depends only on voxel data being
        // present. With a voxelizing scale of 1.95 and 80 voxels along z, 0.975 / 1.95 = 0.5 gives
        // 40.
        if (((isRealistic() || isGenerated()) && (m_VoxelData != null))) {

            double impVoxScaleToWorldScale = 0.975 / m_VoxelizingScale;
            return m_VoxelSource.getSizeZ() * impVoxScaleToWorldScale;
        }

        return m_Length;
    }

    @Override
    public double getRealLength_mm() {
        // Converts the voxel length to mm, e.g. 40 voxels at 0.25 mm gives 10 mm.
        return (getRealLength() * m_PixelSize);
    }

    @Override
    public double getCentricViewWidth() {
        // getDisplayDiameter_mm divided by the pixel size is just m_DisplayDiam. A 40-voxel
        // diameter therefore gives an 80-voxel view width for dental models, surgi guides and
        // imported crowns, and 160 for other overlays.
        if (this.isDentalModel() || this.isSurgiGuide() || this.isImportedCrown()) {
            return (getDisplayDiameter_mm() / m_PixelSize) * 2;
        } else {
            return (getDisplayDiameter_mm() / m_PixelSize) * 4;
        }
    }

    @Override
    public double getCentricViewHeight() {
        return getRealLength() * 3;
    }

    /**
     * Squared distance avoids the square root when only comparisons are needed: (0,0,0) and
     * (1,2,2) give 9.
     */
    @Override
    protected double distPow2(Point3d p1, Point3d p2) {
        double diff_X = p1.x - p2.x;
        double diff_Y = p1.y - p2.y;
        double diff_Z = p1.z - p2.z;

        return ((diff_X * diff_X) + (diff_Y * diff_Y) + (diff_Z * diff_Z));
    }

    @Override
    protected double distPow2(double x1, double y1, double z1, double x2, double y2, double z2) {
        double diff_X = x1 - x2;
        double diff_Y = y1 - y2;
        double diff_Z = z1 - z2;

        return ((diff_X * diff_X) + (diff_Y * diff_Y) + (diff_Z * diff_Z));
    }

    /**
     * Returns the overlay's outline on one axial-style slice. The cache key is the slice number
     * alone, scoped by module key. With storeItem false the cache is neither read nor written. For
     * surgery modules the surgery cache is cleared first whenever the redraw list is null or names
     * this overlay, so those slices are recomputed.
     */
    public Implant2D get2DPlaneProjection(boolean storeItem, String moduleKey, CubeOrientation orientation, Matrix4d head_orientation, int slice, RxVector3[] rotPlane, ArrayList<Integer> idsToRedraw) {
        //storeItem: are we using the cache or not
        RxVector3[] plane = orientation.getPlane(moduleKey, slice);
        // Plane vectors come from the orientation: corner, unit step along the width, and unit
        // step along the height.
        RxVector3 corner = plane[0];
        RxVector3 unitWidth = plane[1];
        RxVector3 unitHeight = plane[2];
        int width = orientation.getWidth(CubeOrientation.moduleToDir(moduleKey));
        int height = orientation.getHeight(CubeOrientation.moduleToDir(moduleKey));

        String key = String.valueOf(slice);
        Implant2D implant2D = null;
        if ((idsToRedraw == null || idsToRedraw.contains(m_SurfaceOverlay.getSurfaceOverlay().getSurfaceOverlayID())) && Constant3D.keyOfSurgery(moduleKey))
            emptySurgeryCache();

        if (storeItem)
            implant2D = getProjection(moduleKey, key);

        boolean changed = false;
        if (implant2D == null) {
            if (isVoxelized()) {
                // Cylinder cut: the axis runs between the control points and the radius is half
                // the scaled diameter. m_DisplayDiam 20 with scales 1.2 and 0.8 gives diameter 24
                // and radius 12.
                implant2D = new Implant2D(m_Color, this.getId(), true, m_CanScale, 15, moduleKey, m_ControlledOverlay3D_SurgeryVolumeRend);
                implant2D.setDataDimensions(m_XSize, m_YSize, -1);
                implant2D.setLocked((m_SurfaceOverlay != null && m_SurfaceOverlay.isLocked()));

                Point3d rotCtrlPnt1 = m_CtrlPoints.get(0);
                Point3d rotCtrlPnt2 = m_CtrlPoints.get(1);

                double diam = m_DisplayDiam * Math.max(m_AxisScales[0], m_AxisScales[1]);

                implant2D.addPoints(RxMathUtils.intersectionOfPlaneAndCylinder(corner, unitWidth, unitHeight, width, 0, height, rotCtrlPnt1, rotCtrlPnt2, 0.5 * diam, false));

            } else { // Mesh models: cut between the given plane and the triangle array
                // Mesh models get an STLImplant2D filled from the intersection path of the
                // transformed Shape3D with the rotated plane.
                implant2D = new STLImplant2D(m_Color, this.getId(), true, false, 13, moduleKey);
                implant2D.setDataDimensions(m_XSize, m_YSize, -1);
                implant2D.setLocked((m_SurfaceOverlay != null && m_SurfaceOverlay.isLocked()));

                if (Constant3D.keyOfSurgery(moduleKey)) {
                    // Without a surgery volume wrapper no cut points are added, so the projection
                    // has no cut line and is not cached.
                    if (m_ControlledOverlay3D_SurgeryVolumeRend != null) {
                        Transform3D tf = new Transform3D();
                        m_ControlledOverlay3D_SurgeryVolumeRend.getTransform(tf);

                        // A missing head orientation is treated as identity, which leaves the
                        // surgery transform unchanged.
                        if (head_orientation == null) {
                            head_orientation = new Matrix4d();
                            head_orientation.setIdentity();
                        }
                        // Remove the head orientation from the surgery transform
                        Matrix4d head_orientation_inv = new Matrix4d(head_orientation);
                        head_orientation_inv.invert();

                        Matrix4d tf_mat = new Matrix4d();
                        tf.get(tf_mat);
                        // Premultiplying by the inverse head orientation, H⁻¹·T, removes the head
                        // orientation from the surgery transform.
                        tf_mat.mul(head_orientation_inv, tf_mat);
                        tf = new Transform3D(tf_mat);

                        if (m_Shape3DCalcCache == null)
                            m_Shape3DCalcCache = new Shape3DCalculationCache();

                        GeneralPath gp = RxMathUtils.calculateIntersectionPathOfPlaneAndShape(m_Shape3DCalcCache, this.get3DShape(), tf, m_PixelSize, rotPlane[1], rotPlane[2],
                                rotPlane[3], rotPlane[0], m_XSize, m_YSize, m_ZSize);
                        implant2D.addPoints(gp);

                    }
                } else if (m_ControlledOverlay3D != null) {
                    // Outside surgery modules the main wrapper's transform positions the mesh. If
                    // that wrapper is not built yet, no points are added.
                    Transform3D tf = new Transform3D();

                    m_ControlledOverlay3D.getTransform(tf);

                    if (m_Shape3DCalcCache == null)
                        m_Shape3DCalcCache = new Shape3DCalculationCache();

                    GeneralPath gp = RxMathUtils.calculateIntersectionPathOfPlaneAndShape(m_Shape3DCalcCache, this.get3DShape(), tf, m_PixelSize, rotPlane[1], rotPlane[2],
                            rotPlane[3], rotPlane[0], m_XSize, m_YSize, m_ZSize);

                    implant2D.addPoints(gp);
                }


            }
            changed = true;
        }

        // isRealistic is always true here, so any projection lacking a realistic shape gets one
        // added. The result may be a new object, and it replaces the reference.
        if (this.isRealistic() && !implant2D.hasRealisticShape()) {
            implant2D = get2DPlaneRealisticProjection(orientation, moduleKey, slice, implant2D, 15);
            changed = true;
        }

        // Only computed projections that have a cut line are stored. An empty result is therefore
        // recomputed on the next call instead of being served from the cache.
        if (storeItem && implant2D.hasCutLine() && changed) {
            addProjection(moduleKey, key, implant2D);
        }

        return implant2D;
    }

    /**
     * Panoramic cache keys combine position and thickness, e.g. slice 12 at thickness 3 gives
     * "12-3".
     */
    @Override
    public String makeKey(int slice, int thickness) {
        String key = String.format("%d-%d", slice, thickness);
        return key;
    }

    /**
     * Panoramic projections are always looked up and stored under index and thickness; there is no
     * flag to bypass the cache. The projection width is the number of spline points and its height
     * is the z size.
     */
    public Implant2D get2DPanoramicProjection(String moduleKey, int index, ArrayList<RxVector3[]> splinePnts, int rangeMax, int panThicknessInVoxels, CubeOrientation orientation) {
        String key = makeKey(index, panThicknessInVoxels);
        Implant2D implantSet2D = getProjection(moduleKey, key);
        double diam = m_DisplayDiam * Math.max(m_AxisScales[0], m_AxisScales[1]);

        LinkedList<Point3d> rotatedCtrlPoints = null;
        // When the view is rotated, the control points are unrotated first. Otherwise they are
        // copied, so the stored points are never changed by the cut computation.
        if (orientation.rotationSet()) {
            rotatedCtrlPoints = orientation.getRotationMatrix().unrotatePoints(m_CtrlPoints);
        } else {
            rotatedCtrlPoints = SurfaceOverlayModelTools.copy(m_CtrlPoints);
        }
        Point3d pnt1 = rotatedCtrlPoints.get(0);
        Point3d pnt2 = rotatedCtrlPoints.get(1);

        boolean changed = false;
        if (implantSet2D == null) {
            implantSet2D = new Implant2D(m_Color, this.getId(), true, m_CanScale, 15, moduleKey, m_ControlledOverlay3D);

            implantSet2D.setDataDimensions(splinePnts.size(), m_ZSize, -1);
            //Cut lines
            Vector<Vector<Point2d>> pntStrips = get2DSplineCylinderCutLines(splinePnts, panThicknessInVoxels, rangeMax, pnt1, pnt2, diam, orientation);

            // Each strip of cut points becomes its own line in the projection.
            for (Vector<Point2d> strip : pntStrips)
                implantSet2D.addPoints(strip);
            changed = true;
        }


        if (this.isRealistic() && !implantSet2D.hasRealisticShape()) {
            long time = System.currentTimeMillis();
            implantSet2D = get2DPanoramicRealisticProjection(splinePnts, rangeMax, implantSet2D, orientation, 15);
            implantSet2D.setPanoramaThickness(panThicknessInVoxels);
            changed = true;
        }
        if (implantSet2D.hasCutLine() && changed)
            addProjection(moduleKey, key, implantSet2D);
        return implantSet2D;
    }

    /**
     * Index -1 only stops the result from being stored. A cached entry with the same key is still
     * returned.
     */
    public Implant2D get2DCrossSecProjection(String moduleKey, int index, RxVector3[] plane, RxVector3[] rotPlane, int rangeMin, int rangeMax, int width, RotationMatrix rotationMatrix) {
        boolean storeItem = true;

        if (index == -1) {
            storeItem = false;
        }

        RxVector3 rotCorner = rotPlane[0];
        RxVector3 rotUnitWidth = rotPlane[1];
        RxVector3 rotUnitHeight = rotPlane[2];

        // The key is built from the rotated corner and width vector, so slices with the same
        // position and direction share one entry.
        String key = rotCorner.toString() + rotUnitWidth.toString();

        Implant2D implant2D = getProjection(moduleKey, key);

        boolean changed = false;
        if (implant2D == null) {
            if (isVoxelized()) {

                implant2D = new Implant2D(m_Color, this.getId(), true, m_CanScale, 15, moduleKey, m_ControlledOverlay3D);
                implant2D.setDataDimensions(width, m_ZSize, -1);
                implant2D.setLocked((m_SurfaceOverlay != null && m_SurfaceOverlay.isLocked()));

                double diam = m_DisplayDiam * Math.max(m_AxisScales[0], m_AxisScales[1]);

                LinkedList<Point3d> rotatedCtrlPoints = null;
                // Unlike the panoramic path, the control points are copied without unrotating.
                rotatedCtrlPoints = SurfaceOverlayModelTools.copy(m_CtrlPoints);
                Point3d pnt1 = rotatedCtrlPoints.get(0);
                Point3d pnt2 = rotatedCtrlPoints.get(1);

                implant2D.addPoints(RxMathUtils.intersectionOfPlaneAndCylinder(rotCorner, rotUnitWidth, rotUnitHeight, width, rangeMin, rangeMax, pnt1, pnt2, 0.5 * diam, false));

            } else { // Mesh models: cut between the given plane and the triangle array

                implant2D = new STLImplant2D(m_Color, this.getId(), true, false, 13, moduleKey);
                implant2D.setDataDimensions(width, m_ZSize, -1);
                implant2D.setLocked((m_SurfaceOverlay != null && m_SurfaceOverlay.isLocked()));

                // Mesh cross sections use the main wrapper's transform. If that wrapper does not
                // exist, the projection stays empty.
                if (m_ControlledOverlay3D != null) {
                    Transform3D tf = new Transform3D();
                    m_ControlledOverlay3D.getTransform(tf);

                    if (m_Shape3DCalcCache == null)
                        m_Shape3DCalcCache = new Shape3DCalculationCache();

                    GeneralPath gp = RxMathUtils.calculateIntersectionPathOfPlaneAndShape(m_Shape3DCalcCache, this.get3DShape(), tf, m_PixelSize, rotPlane[1], rotPlane[2],
                            rotPlane[3], rotPlane[0], m_XSize, m_YSize, m_ZSize);

                    implant2D.addPoints(gp);
                }
            }
            changed = true;
        }

        // Here the realistic shape is added only for voxelized models, whereas the other
        // projection methods test isRealistic.
        if (this.isVoxelized() && !implant2D.hasRealisticShape()) {
            implant2D = get2DCrossSecRealisticProjection(rotCorner, rotUnitWidth, rotUnitHeight, rangeMax, width, implant2D, rotationMatrix, 15);
            changed = true;
        }
        if (storeItem && implant2D.hasCutLine() && changed) {
            addProjection(moduleKey, key, implant2D);
        }

        return implant2D;
    }

    private void get3DShapeCutLines() {
    }

    /**
     * Resets the stored movement to identity, then derives fresh control points from the shape's
     * current bounds. get3DShape must return a shape, or the bounds call fails.
     */
    public void removeMovementMatrix() {
        Matrix4d matrix = new Matrix4d();
        matrix.setIdentity();

        // Set matrix to the SurfaceOverlay
        m_SurfaceOverlay.setMatrix(matrix, 2);     // Creates default movement matrix

        // Find actual bounds, calculate new control points
        Shape3D shape = get3DShape();
        BoundingBox bb = new BoundingBox(shape.getBounds());
        Point3d lower = new Point3d();
        Point3d upper = new Point3d();

        bb.getLower(lower);
        bb.getUpper(upper);

        double xDim = upper.x - lower.x;
        double yDim = upper.y - lower.y;
        double zDim = upper.z - lower.z;

        // Both points lie at the centre of the x/y extent. "Top" takes the lowest z and "bottom"
        // the highest.
        Point3d initTop_mm = new Point3d(0.5 * xDim + lower.x, 0.5 * yDim + lower.y, lower.z);
        Point3d initBottom_mm = new Point3d(0.5 * xDim + lower.x, 0.5 * yDim + lower.y, upper.z);

        //           Initial points converted to vox
        Point3d top_vox = new Point3d(initTop_mm);
        // mm to voxels: dividing by the pixel size, e.g. 12 mm at 0.5 mm becomes 24 voxels.
        top_vox.scale(1.0 / m_PixelSize);

        Point3d bottom_vox = new Point3d(initBottom_mm);
        bottom_vox.scale(1.0 / m_PixelSize);

        // Flips z into slice order. With m_ZSize 100, a bottom at 24 voxels gives z 75 and a top
        // at 4 voxels gives z 95. The first control point comes from the bottom.
        Point3d ctrl1 = new Point3d(bottom_vox.x, bottom_vox.y, m_ZSize - bottom_vox.z - 1);
        Point3d ctrl2 = new Point3d(top_vox.x, top_vox.y, m_ZSize - top_vox.z - 1);

        // Set the new control points here
        setCtrlPnts(ctrl1, ctrl2);

        emptyAll2DCache();
        empty3DCache(true);

    }

    /**
     * A null matrix is ignored. Otherwise the new movement is matrix × current, so the given
     * transform applies after the existing movement. The control points go through the same matrix
     * in world coordinates so they stay on the mesh. The overlay matrix is written last, after
     * setCtrlPnts has cleared the 2D caches.
     */
    @Override
    public void updateMovementMatrix(Matrix4d matrix) {

        if (matrix == null) {
            return;
        }

        Matrix4d movementMatrix = getMovementMatrix();

        //   First transformation, current matrix is still default
        if (movementMatrix == null) {
            // A missing stored movement is treated as identity on the first transformation.
            movementMatrix = new Matrix4d();
            movementMatrix.setIdentity();
        }

        Matrix4d newMovementMatrix = new Matrix4d();
        newMovementMatrix.mul(matrix, movementMatrix);

        // Transform the control points as well
        Point3d ctrl1 = new Point3d(m_CtrlPoints.get(0));
        Point3d ctrl2 = new Point3d(m_CtrlPoints.get(1));

        ctrl1 = RxMathUtils.slicePointToWorldPoint(ctrl1, m_ZSize, m_PixelSize);
        ctrl2 = RxMathUtils.slicePointToWorldPoint(ctrl2, m_ZSize, m_PixelSize);
        matrix.transform(ctrl1);
        matrix.transform(ctrl2);
        ctrl1 = RxMathUtils.worldPointToSlicePoint(ctrl1, m_ZSize, m_PixelSize);
        ctrl2 = RxMathUtils.worldPointToSlicePoint(ctrl2, m_ZSize, m_PixelSize);

        setCtrlPnts(ctrl1, ctrl2);

        m_SurfaceOverlay.setMatrix(newMovementMatrix, 2);

    }

    /**
     * Builds the transform from the overlay mesh, in mm, into slice voxel space for the given z
     * range. In order, it moves the transformed initial top point to the origin, spins it about
     * the initial axis by the axis rotation, and optionally aligns that axis with the control
     * point axis. Then it moves it to the top control point and applies the movement matrix first
     * of all.
     */
    @Override
    protected Matrix4d getOverlayInWorldTransformMatrix(int rangeMax, boolean useRotatedPoints, RotationMatrix rotationMatrix) {
        Point3d top = null;
        Point3d bottom = null;

        if (useRotatedPoints) {
            //  Get unrotated points from the calling method
            LinkedList<Point3d> rotatedCtrlPoints = null;
            if (rotationMatrix.rotationSet()) {
                rotatedCtrlPoints = rotationMatrix.unrotatePoints(m_CtrlPoints);
            } else {
                rotatedCtrlPoints = SurfaceOverlayModelTools.copy(m_CtrlPoints);
            }

            bottom = rotatedCtrlPoints.get(0);
            top = rotatedCtrlPoints.get(1);
        } else {
            bottom = new Point3d(m_CtrlPoints.get(0));
            top = new Point3d(m_CtrlPoints.get(1));
        }

        // Flips z against rangeMax, e.g. rangeMax 200 and z 50 gives 149, so the points match the
        // mm space of the mesh.
        top.z = rangeMax - top.z - 1;
        bottom.z = rangeMax - bottom.z - 1;

        Point3d top_mm = new Point3d(top);
        top_mm.scale(m_PixelSize);

        // Find actual bounds, calculate new control points
        Shape3D shape = get3DShape();
        // The initial axis runs through the centre of the bounding box, from its lowest z to its
        // highest z.
        BoundingBox bb = new BoundingBox(shape.getBounds());
        Point3d lower = new Point3d();
        Point3d upper = new Point3d();

        bb.getLower(lower);
        bb.getUpper(upper);

        double xDim = upper.x - lower.x;
        double yDim = upper.y - lower.y;
        double zDim = upper.z - lower.z;

        Point3d initTop_mm = new Point3d((0.5 * xDim) + lower.x, (0.5 * yDim) + lower.y, lower.z);
        Point3d initBottom_mm = new Point3d((0.5 * xDim) + lower.x, (0.5 * yDim) + lower.y, upper.z);

        // Impact of current transform matrix
        Matrix4d rendMatrix = getMovementMatrix();
        Matrix4d matrix = null;
        if (rendMatrix == null) {
            matrix = new Matrix4d();
            matrix.setIdentity();
        } else {
            matrix = new Matrix4d(rendMatrix);
        }

        // The initial points are moved by the current movement so the axis and pivot match where
        // the mesh actually is.
        Transform3D tempTransform = new Transform3D();
        tempTransform.set(matrix);
        tempTransform.transform(initTop_mm);
        tempTransform.transform(initBottom_mm);

        // To origo
        tempTransform = new Transform3D();
        tempTransform.setTranslation(new Vector3d(-initTop_mm.x, -initTop_mm.y, -initTop_mm.z));
        Matrix4d toOrigo = new Matrix4d();
        tempTransform.get(toOrigo);

        // Return to orig. position
        tempTransform = new Transform3D();
        tempTransform.setTranslation(new Vector3d(top_mm.x, top_mm.y, top_mm.z));
        Matrix4d backToPos = new Matrix4d();
        tempTransform.get(backToPos);

        // Rotate around z, according to the axisRotation
        Vector3d initOrientation = RxMathUtils.getDirectionVector(initTop_mm, initBottom_mm); // Base orientation, z-axis
        // The rotation axis is the moved initial direction and the angle is the stored axis
        // rotation in radians.
        AxisAngle4f rotationZ = new AxisAngle4f((float) initOrientation.x, (float) initOrientation.y, (float) initOrientation.z, (float) m_AxisRotation);
        tempTransform = new Transform3D();
        tempTransform.setRotation(rotationZ);
        Matrix4d rotZ = new Matrix4d();
        tempTransform.get(rotZ);

        // Transform to implant orientation
        Matrix4d implantRot = new Matrix4d();
        implantRot.setIdentity();

        // Alignment to the control point axis is applied only when rotated points are used.
        // Otherwise implantRot stays the identity.
        if (useRotatedPoints) {
            Vector3d implantOrientation = RxMathUtils.getDirectionVector(top, bottom); // Unrotated points
            implantRot = RxMathUtils.getTransformMatrixFromDirections(initOrientation, implantOrientation);
        }

        Matrix4d implantTfx = new Matrix4d(toOrigo); // Starting at the origo
        implantTfx.mul(rotZ, implantTfx);     // Roate to the right axis rotation
        implantTfx.mul(implantRot, implantTfx);    // Then rotate to right implant direction
        implantTfx.mul(backToPos, implantTfx); // Return to right point on the cube

        // Apply the transform that matrix has
        implantTfx.mul(implantTfx, matrix);

        // Only the translation column is converted from mm to voxels, e.g. 10 mm at 0.5 mm becomes
        // 20. The rotation part has no units and is left as it is.
        implantTfx.m03 *= 1 / m_PixelSize;
        implantTfx.m13 *= 1 / m_PixelSize;
        implantTfx.m23 *= 1 / m_PixelSize;

        return implantTfx;
    }

    @Override
    public boolean dataIsMissing() {
        // Tries to voxelize first, so a segmented tooth with a shape reports data present after
        // this call. Other models report missing data unless voxel data was set elsewhere.
        updateVoxelFile();
        if (m_VoxelData == null)
            return true;
        return false;
    }

    @Override
    public void updateVoxelFile() {
        // Voxelizes only once, and only for segmented teeth. Existing voxel data is kept.
        if (this.isSegmentedTooth() && m_VoxelData == null) {
            Shape3D shape = get3DShape();
            if (shape != null) {

                m_VoxelSource = new TriangleModelVoxelizer(shape);
                m_VoxelData = m_VoxelSource.getVoxelData();

                // Scale factor: pixel size × (1 / voxeling scale) × resolution. A 0.2 mm pixel,
                // voxeling scale 2 and resolution 0.5 give 0.05. getRealLength divides by this
                // value.
                m_VoxelizingScale = (float) (m_PixelSize * (1 / m_VoxelSource.getVoxelingScale()) * m_VoxelSource.getVoxelizingRes());
            }
        }
    }

    @Override
    public Color getColor() {
        return m_Color;
    }

    /**
     * Persists the RGB value, then updates what is drawn. The geometry gets the new colour only
     * when the overlay has no per-vertex colours; otherwise it keeps those colours. Color3f maps
     * 0..255 to 0..1, so (255,128,0) becomes about (1.0, 0.502, 0.0).
     */
    @Override
    public void setColor(Color newColor) {
        m_Color = newColor;
        m_SurfaceOverlay.getSurfaceOverlay().setColor(m_Color.getRGB());
        // Set colors also to the geometry array
        if (m_GeometryArray != null) {
            float[] surfaceColorsF = null;
            if (m_SurfaceOverlay.getSurfaceColorsF() == null) {
                surfaceColorsF = new float[m_SurfaceOverlay.getVerticesF().length];
                Color3f surfaceColor = new Color3f(m_Color);
                for (int i = 0; i < surfaceColorsF.length / 3; i++) {
                    surfaceColorsF[3 * i] = surfaceColor.x;
                    surfaceColorsF[3 * i + 1] = surfaceColor.y;
                    surfaceColorsF[3 * i + 2] = surfaceColor.z;
                }
            } else {
                surfaceColorsF = m_SurfaceOverlay.getSurfaceColorsF();
            }
            m_GeometryArray.setColorRefFloat(surfaceColorsF);
        }

        // Type 15 overlays keep their material; every other shape with an appearance gets a new
        // material in the new colour.
        if (m_Shape3D != null && m_Shape3D.getAppearance() != null && m_SurfaceOverlay.getType() != 15) {
            Appearance app = m_Shape3D.getAppearance();
            Material material = new Material(); // 	create a new Material object
            Color3f ambientColor = new Color3f(m_Color);
            Color3f diffuseColor = new Color3f(m_Color);
            Color3f specularColor = new Color3f(1.0f, 1.0f, 1.0f);
            material.setAmbientColor(ambientColor);
            material.setDiffuseColor(diffuseColor);
            material.setSpecularColor(specularColor);
            material.setShininess(5.0f);

            // Read and write capabilities let the material's colours be changed later.
            material.setCapability(Material.ALLOW_COMPONENT_WRITE);
            material.setCapability(Material.ALLOW_COMPONENT_READ);

            app.setMaterial(material);

        }
        // Cached projections take the new colour without being recomputed.
        update2DCache();
    }

    /**
     * Repaints the whole mesh in the model colour, then paints red every vertex of each listed
     * triangle. A triangle's index is its position in the index array divided by three, so entry 1
     * colours the vertices named at index positions 3 to 5. A vertex shared with an unlisted
     * triangle still ends up red.
     */
    public void setColorByFaceIndexes(ArrayList<Integer> collisionIndexes) {
        Color3f collisionColor = new Color3f(Color.RED);

        int triangleIndex = 0;
        int trianglePointCounter = 0;
        if (m_GeometryArray != null) {
            float[] surfaceColorsF = null;
            // When the overlay has per-vertex colours, that array itself is overwritten, so those
            // colours are lost after this call.
            if (m_SurfaceOverlay.getSurfaceColorsF() == null) {
                surfaceColorsF = new float[m_SurfaceOverlay.getVerticesF().length];
            } else {
                surfaceColorsF = m_SurfaceOverlay.getSurfaceColorsF();
            }
            Color3f surfaceColor = new Color3f(m_Color);
            for (int i = 0; i < surfaceColorsF.length / 3; i++) {
                surfaceColorsF[3 * i] = surfaceColor.x;
                surfaceColorsF[3 * i + 1] = surfaceColor.y;
                surfaceColorsF[3 * i + 2] = surfaceColor.z;
            }

            int[] indices = m_SurfaceOverlay.getAllIndices();
            for (int i = 0; i < indices.length; i += 3) {
                int i1 = indices[i];
                int i2 = indices[i + 1];
                int i3 = indices[i + 2];
                // contains on an ArrayList scans the list, so the cost grows with triangles ×
                // listed indices.
                if (collisionIndexes.contains(triangleIndex)) {
                    surfaceColorsF[3 * i1] = collisionColor.x;
                    surfaceColorsF[3 * i1 + 1] = collisionColor.y;
                    surfaceColorsF[3 * i1 + 2] = collisionColor.z;
                    surfaceColorsF[3 * i2] = collisionColor.x;
                    surfaceColorsF[3 * i2 + 1] = collisionColor.y;
                    surfaceColorsF[3 * i2 + 2] = collisionColor.z;
                    surfaceColorsF[3 * i3] = collisionColor.x;
                    surfaceColorsF[3 * i3 + 1] = collisionColor.y;
                    surfaceColorsF[3 * i3 + 2] = collisionColor.z;
                }
                triangleIndex++;
            }


            m_GeometryArray.setColorRefFloat(surfaceColorsF);
        }
    }

    /**
     * Calling the three getters builds any branch group that does not exist yet.
     */
    public void setDataPosition(int position) {
        m_SurfaceOverlay.getSurfaceOverlay().setDataPosition(position);
        this.getBranchGroup().setDataPosition(position);
        this.getBranchGroup_SurgerySurfaceView().setDataPosition(position);
        this.getBranchGroup_SurgeryVolumeRend().setDataPosition(position);
    }

    @Override
    public int getDataPosition() {
        int position = m_SurfaceOverlay.getDataPosition();
        // Segmented teeth ignore the stored value. Upper teeth map to 1 and all others to 2.
        if (this.isSegmentedTooth()) {
            // Segmented teeth have labels instead of positions, so the position is derived from the label
            int toothSystem = RxSettings.getGN(RxSettings.KEY_GN_REG_TOOTH_ID_SYSTEM, 0);
            String model = this.getModel();
            // With tooth system setting 1 the label is converted first, so the upper-teeth test
            // sees the form it expects.
            if (toothSystem == 1)
                model = ToothMask.convertPermanentToothLabel(model, 0);
            if (ToothMask.isUpperTeeth(model, toothSystem))
                position = 1;
            else
                position = 2;
        }
        return position;
    }

    /**
     * Sets the overlay flag first because update2DCache reads visibility from it. Groups not yet
     * built read the flag when they are created.
     */
    public void setVisibility(boolean visible) {
        m_SurfaceOverlay.setVisible(visible);
        update2DCache();

        if (m_BranchGroup != null)
            m_BranchGroup.setVisible(visible);

        if (m_BranchGroup_SurgeryVolumeRend != null)
            m_BranchGroup_SurgeryVolumeRend.setVisible(visible);

        if (m_BranchGroup_SurgerySurfaceView != null)
            m_BranchGroup_SurgerySurfaceView.setVisible(visible);
    }

    @Override
    public boolean isVisible() {
        return m_SurfaceOverlay.isVisible();
    }

    public void showExtension(boolean show) {
        m_ShowExtension = show;
        update2DCache();
    }

    @Override
    public boolean extensionVisible() {
        return m_ShowExtension;
    }

    public void showSafetyArea(boolean show) {
        m_ShowSafetyArea = show;
        update2DCache();
    }

    @Override
    public boolean safetyAreaVisible() {
        return m_ShowSafetyArea;
    }

    /**
     * Only the overlay's id changes. Existing groups and wrappers keep the old id until resetIds
     * runs.
     */
    public void setId(int id) {
        m_SurfaceOverlay.getSurfaceOverlay().setSurfaceOverlayID(id);
    }

    /**
     * Returns true only when the comment text actually changed, so callers can skip redundant
     * updates.
     */
    public boolean setName(String name) {
        if (!m_SurfaceOverlay.getSurfaceOverlay().getCommentText().equals(name)) {
            m_SurfaceOverlay.getSurfaceOverlay().setCommentText(name);
            return true;
        }
        return false;
    }

    public String getModel() {
        return m_SurfaceOverlay.getSurfaceOverlay().getModel();
    }

    @Override
    public int getId() {
        return m_SurfaceOverlay.getSurfaceOverlay().getSurfaceOverlayID();
    }

    @Override
    public OverlayModel.OverlayType getOverlayType() {
        return OverlayModel.OverlayType.SURFACE_OVERLAY;
    }

    @Override
    public String getSourceFile() {
        return m_SurfaceOverlay.getSurfaceOverlay().getOriginalFile();
    }

    /**
     * Copies only the comment text and colour from the given overlay. Calling setCtrlPnts with the
     * current points recomputes m_Difference and clears the 2D caches. The 3D cache is then
     * cleared as well.
     */
    public void update(SurfaceOverlay imp) {
        SurfaceOverlay implant = m_SurfaceOverlay.getSurfaceOverlay();

        implant.setCommentText(imp.getCommentText());
        implant.setColor(imp.getColor());

        m_Color = new Color(imp.getColor());

        if (this.isDentalModel() || this.isSurgiGuide() || this.isImportedCrown()) {
            flushSTLRendCache();
        }

        setCtrlPnts(m_CtrlPoints.get(0), m_CtrlPoints.get(1));

        empty3DCache(true);

        emptyAll2DCache();
    }

    /**
     * Returning true makes every projection method take its realistic-shape step.
     */
    @Override
    public boolean isRealistic() {
        return true;
    }

    /**
     * Counts as generated only when a voxel source is present as well.
     */
    public boolean isGenerated() {
        return m_IsGenerated && m_VoxelSource != null;
    }

    /**
     * Same scaled diameter the projections use: 20 with scales 1.2 and 0.8 gives 24.
     */
    @Override
    public double getCylinderDiameter() {
        return m_DisplayDiam * Math.max(m_AxisScales[0], m_AxisScales[1]);
    }

    @Override
    public double getDisplayDiameter_mm() {
        double diam = m_DisplayDiam * m_PixelSize;
        return diam;
    }

    @Override
    public double getlength_mm() {
        return (m_Length * m_PixelSize);
    }

    public String getCommentText() {
        return m_SurfaceOverlay.getSurfaceOverlay().getCommentText();
    }

    public CSurfaceOverlay getSurfaceOverlay() {
        return m_SurfaceOverlay;
    }

    public void setSurfaceOverlay(CSurfaceOverlay surf) {
        m_SurfaceOverlay = surf;
    }

    @Override
    public double[] getAxisScales() {
        return m_AxisScales;
    }

    /**
     * Resizes the model from a 2D drag of dx, dy pixels along the view's unit vectors. A zero drag
     * returns before any cache is flushed. The drag is rotated into model axes and turned into
     * axis scale changes. A z change moves the control points; x/y changes only clear caches.
     */
    public void scale(int dx, int dy, boolean grows, RxVector3 unitW, RxVector3 unitH, CubeOrientation orientation) {
        // check that resize does something
        if (dx == 0 && dy == 0) return;

        // clear cached shapes etc.
        this.flushSTLRendCache();

        int maxZ = orientation.getSize(CubeOrientation.DIR_Z);
        //Implant translation to 2D view means 3D rotation, so we start from unrotated position

        LinkedList<Point3d> rotatedCtrlPoints = null;
        // Works from unrotated control points, as the projection code does, so the drag maps onto
        // the model's unrotated frame.
        if (orientation.rotationSet())
            rotatedCtrlPoints = orientation.getRotationMatrix().unrotatePoints(m_CtrlPoints);
        else {
            rotatedCtrlPoints = SurfaceOverlayModelTools.copy(m_CtrlPoints);
        }

        Point3d bottom = rotatedCtrlPoints.get(0);
        Point3d top = rotatedCtrlPoints.get(1);
        RxLogWriter.LOG.debug("top.z " + top.z + " bottom.z " + bottom.z);
        // Flips z against the cube's z size so the points match the orientation's world transform.
        top.z = maxZ - top.z - 1;
        bottom.z = maxZ - bottom.z - 1;

        // get implant positioning ( global -> cube axis )

        double[] noScales = {1, 1, 1};
        // Unit scales keep the current axis scaling out of the frame used to map the drag.
        Matrix4d implantTfx = orientation.getImplantInWorldTfx2(top, bottom, m_AxisRotation, noScales);
        implantTfx.invert();
        Matrix4d cubeRotationTfx = orientation.getRotationInWorldTfx4x4();

        // Inverting, multiplying by the cube rotation and inverting back gives the transform whose
        // 3×3 part rotates view vectors into model axes.
        implantTfx.mul(implantTfx, cubeRotationTfx);
        RxLogWriter.LOG.debug("\nMATRIX\n" + implantTfx.toString());
        implantTfx.invert();

        // Get scaling vector
        RxVector3 uw = unitW.scale(dx);
        RxVector3 uh = unitH.scale(dy);
        // Drag in view space: dx × unitW + dy × unitH.
        RxVector3 scaleVec = uw.add(uh);
        RxLogWriter.LOG.debug("scaleVec before rot: " + scaleVec.toString());

        uw = uw.scale(1 / uw.len());
        uh = uh.scale(1 / uh.len());
        // Only the rotation part is applied, because a direction must not be translated.
        RxVector3 rotScaVec = new RxVector3();
        // transform
        rotScaVec.x = implantTfx.m00 * scaleVec.x + implantTfx.m01 * scaleVec.y + implantTfx.m02 * scaleVec.z;
        rotScaVec.y = implantTfx.m10 * scaleVec.x + implantTfx.m11 * scaleVec.y + implantTfx.m12 * scaleVec.z;
        rotScaVec.z = implantTfx.m20 * scaleVec.x + implantTfx.m21 * scaleVec.y + implantTfx.m22 * scaleVec.z;

        RxLogWriter.LOG.debug("scaleVec rot: " + rotScaVec.toString());

        // Convert control point distances to model axis-based vector
        double diamPortion = 2.0 / m_DisplayDiam;
        double lenPortion = 2.0 / m_Length;
        // Each axis changes by 2 / extent × |component|. m_DisplayDiam 20 and a rotated x
        // component of 5 give 0.5, so a scale of 1.0 becomes 1.5 when growing and 0.5 when
        // shrinking.
        double nx = grows ? m_AxisScales[0] + diamPortion * Math.abs(rotScaVec.x) : m_AxisScales[0] - diamPortion * Math.abs(rotScaVec.x);
        double ny = grows ? m_AxisScales[1] + diamPortion * Math.abs(rotScaVec.y) : m_AxisScales[1] - diamPortion * Math.abs(rotScaVec.y);
        double nz = grows ? m_AxisScales[2] + lenPortion * Math.abs(rotScaVec.z) : m_AxisScales[2] - lenPortion * Math.abs(rotScaVec.z);
        RxLogWriter.LOG.debug("dx " + dx + " dy " + dy + " rotScaVec " + rotScaVec.toString() + "\nunitW " + unitW.toString() + " unitH " + unitH.toString() + "\n nx " + nx + " ny "
                + ny + " nz " + nz + " m_AxisRotation " + ((m_AxisRotation) * (180 / Math.PI)));

        // Stay inside limits
        if (nx < 0.4) nx = 0.4;
        else if (nx > 5.0) nx = 5.0;
        // Each scale is clamped to 0.4..5.0, e.g. 1.0 shrunk by 0.8 would be 0.2 and becomes 0.4.
        if (ny < 0.4) ny = 0.4;
        else if (ny > 5.0) ny = 5.0;
        if (nz < 0.4) nz = 0.4;
        else if (nz > 5.0) nz = 5.0;
        // x and y are stored at once. z is stored below, and only if it changed, because that path
        // also moves the control points.
        m_AxisScales[0] = nx;
        m_AxisScales[1] = ny;

        // and setup model data accordingly

        if (m_AxisScales[2] != nz) {
            // update ctrl points using scaling along model z axis
            //setup up and down points for new model
            float halfNewDist = (float) (0.5 * m_Length * nz);
            Point3d middlePnt = new Point3d();
            top = m_CtrlPoints.get(0);
            bottom = m_CtrlPoints.get(1);
            Vector3f axisOrient = new Vector3f((float) (bottom.x - top.x), (float) (bottom.y - top.y), (float) (bottom.z - top.z));
            middlePnt.interpolate(top, bottom, 0.5);
            axisOrient.normalize();
            axisOrient.scale(halfNewDist);
            bottom.x = middlePnt.x + axisOrient.x;
            bottom.y = middlePnt.y + axisOrient.y;
            bottom.z = middlePnt.z + axisOrient.z;
            axisOrient.normalize();
            axisOrient.negate();
            axisOrient.scale(halfNewDist);
            top.x = middlePnt.x + axisOrient.x;
            top.y = middlePnt.y + axisOrient.y;
            top.z = middlePnt.z + axisOrient.z;

            m_AxisScales[2] = nz;

            this.setCtrlPnts(top, bottom);
        } else {
            // update mesh
            this.empty3DCache(false);
            this.emptyAll2DCache();
        }


    }


    @Override
    protected void getImplantLimitsForSplinePosition(RxVector3[] position, Matrix4d IvInWorld, double impVoxScaleToWorldScale, int rangeMax, double minB[], double maxB[]) {


        // Builds a local frame at the spline position. x points to position[1] and y to
        // position[2], both normalized, with z negated to match the flipped world z. The z axis is
        // their cross product.
        RxVector3 xVec = position[1];
        xVec = xVec.sub(position[0]);
        xVec = xVec.scale(1 / xVec.len());
        xVec.z = -xVec.z;

        RxVector3 yVec = position[2];
        yVec = yVec.sub(position[0]);
        yVec = yVec.scale(1 / yVec.len());
        yVec.z = -yVec.z;

        RxVector3 zVec = RxVector3.crossProduct(xVec, yVec);

        // Create the position matrix
        Matrix4d firstPntMatrix = new Matrix4d();
        firstPntMatrix.setIdentity();

        firstPntMatrix.m00 = xVec.x;
        firstPntMatrix.m10 = xVec.y;
        firstPntMatrix.m20 = xVec.z;
        firstPntMatrix.m01 = yVec.x;
        firstPntMatrix.m11 = yVec.y;
        firstPntMatrix.m21 = yVec.z;
        firstPntMatrix.m02 = zVec.x;
        firstPntMatrix.m12 = zVec.y;
        firstPntMatrix.m22 = zVec.z;
        firstPntMatrix.m03 = position[0].x;
        firstPntMatrix.m13 = position[0].y;
        // The origin's z is flipped against rangeMax in the same way as the control points.
        firstPntMatrix.m23 = rangeMax - position[0].z - 1;

        // Add transformation to the implant
        firstPntMatrix.invert();
        // Inverting the frame gives world to spline frame. Multiplying by IvInWorld then maps
        // implant voxels into that frame.
        firstPntMatrix.mul(firstPntMatrix, IvInWorld);

        // Bounding box calculations, both in the voxel data array and in the axial slice space
        calculatePanoramicBoundingBox(impVoxScaleToWorldScale, firstPntMatrix, minB, maxB);

    }

    /**
     * Transforms the eight corners of the voxel box, scaled to world units, and keeps their
     * per-axis minimum and maximum. The box has the voxel source's size times the scale.
     */
    @Override
    protected void calculatePanoramicBoundingBox(double voxScaleToWorldScale, Matrix4d OvInReference, double minB[], double maxB[]) {
        Transform3D implantInReferenceTfx = new Transform3D();
        implantInReferenceTfx.set(OvInReference);

        int voxSizeX = m_VoxelSource.getSizeX();
        int voxSizeY = m_VoxelSource.getSizeY();
        int voxSizeZ = m_VoxelSource.getSizeZ();

        // Set the bounding box corner points (at origin)
        Point3d bb000 = new Point3d(0, 0, 0);
        Point3d bb001 = new Point3d(0, 0, voxSizeZ * voxScaleToWorldScale);
        Point3d bb010 = new Point3d(0, voxSizeY * voxScaleToWorldScale, 0);
        Point3d bb011 = new Point3d(0, voxSizeY * voxScaleToWorldScale, voxSizeZ * voxScaleToWorldScale);
        Point3d bb100 = new Point3d(voxSizeX * voxScaleToWorldScale, 0, 0);
        Point3d bb101 = new Point3d(voxSizeX * voxScaleToWorldScale, 0, voxSizeZ * voxScaleToWorldScale);
        Point3d bb110 = new Point3d(voxSizeX * voxScaleToWorldScale, voxSizeY * voxScaleToWorldScale, 0);
        Point3d bb111 = new Point3d(voxSizeX * voxScaleToWorldScale, voxSizeY * voxScaleToWorldScale, voxSizeZ * voxScaleToWorldScale);

        Point3d[] points = {bb000, bb001, bb010, bb011, bb100, bb101, bb110, bb111};

        // Set the bounding box points to right position in the voxel array
        for (int i = 0; i < points.length; ++i) {
            implantInReferenceTfx.transform(points[i]);
        }

        // minB starts very high and maxB starts at 0. Each corner then lowers or raises them.
        for (int i = 0; i < 3; ++i) {
            minB[i] = 9999999.0;
            maxB[i] = 0.0;
        }

        // Calculate the new bounding box points
        for (int i = 0; i < points.length; ++i) {
            if (points[i].x < minB[0]) minB[0] = points[i].x;
            if (points[i].y < minB[1]) minB[1] = points[i].y;
            if (points[i].z < minB[2]) minB[2] = points[i].z;

            if (points[i].x > maxB[0]) maxB[0] = points[i].x;
            if (points[i].y > maxB[1]) maxB[1] = points[i].y;
            if (points[i].z > maxB[2]) maxB[2] = points[i].z;
        }
    }

    /**
     * AInIv is inverted so the corners go from implant voxels into the viewing frame. With
     * 10×10×20 voxels, scale 0.5 and the identity, the box runs from (0,0,0) to (5,5,10).
     */
    @Override
    protected void calculateBoundingBox(double impVoxScaleToWorldScale, Matrix4d AInIv, double minB[], double maxB[]) {
        Matrix4d IvInA = new Matrix4d(AInIv);
        IvInA.invert();

        // Set the vox -> axial (or viewing frame) transform to Transform3D
        Transform3D implantInAxialTfx = new Transform3D();
        implantInAxialTfx.set(IvInA);

        int impVoxSizeX = m_VoxelSource.getSizeX();
        int impVoxSizeY = m_VoxelSource.getSizeY();
        int impVoxSizeZ = m_VoxelSource.getSizeZ();

        // Set the bounding box corner points (at origin)
        Point3d bb000 = new Point3d(0, 0, 0);
        Point3d bb001 = new Point3d(0, 0, impVoxSizeZ * impVoxScaleToWorldScale);
        Point3d bb010 = new Point3d(0, impVoxSizeY * impVoxScaleToWorldScale, 0);
        Point3d bb011 = new Point3d(0, impVoxSizeY * impVoxScaleToWorldScale, impVoxSizeZ * impVoxScaleToWorldScale);
        Point3d bb100 = new Point3d(impVoxSizeX * impVoxScaleToWorldScale, 0, 0);
        Point3d bb101 = new Point3d(impVoxSizeX * impVoxScaleToWorldScale, 0, impVoxSizeZ * impVoxScaleToWorldScale);
        Point3d bb110 = new Point3d(impVoxSizeX * impVoxScaleToWorldScale, impVoxSizeY * impVoxScaleToWorldScale, 0);
        Point3d bb111 = new Point3d(impVoxSizeX * impVoxScaleToWorldScale, impVoxSizeY * impVoxScaleToWorldScale, impVoxSizeZ * impVoxScaleToWorldScale);

        Point3d[] points = {bb000, bb001, bb010, bb011, bb100, bb101, bb110, bb111};

        // Set the bounding box points to right position in the voxel array
        for (int i = 0; i < points.length; ++i) {
            implantInAxialTfx.transform(points[i]);
        }

        for (int i = 0; i < 3; ++i) {
            minB[i] = 9999999.0;
            maxB[i] = 0.0;
        }

        // Calculate the new bounding box points
        for (int i = 0; i < points.length; ++i) {
            if (points[i].x < minB[0]) minB[0] = points[i].x;
            if (points[i].y < minB[1]) minB[1] = points[i].y;
            if (points[i].z < minB[2]) minB[2] = points[i].z;

            if (points[i].x > maxB[0]) maxB[0] = points[i].x;
            if (points[i].y > maxB[1]) maxB[1] = points[i].y;
            if (points[i].z > maxB[2]) maxB[2] = points[i].z;
        }
    }

    /**
     * Sets the shape directly. With a mesh object it converts mm to voxels, e.g. 12 mm at 0.25 mm
     * gives 48. It persists the mm values on the overlay and takes the control points from the
     * mesh's top and bottom. With a null mesh object only the shape is set.
     */
    public void setInitValues(Shape3D shape, MeshObject meshobj) {
        m_Shape3D = shape;

        if (meshobj != null) {

            double length = meshobj.getLength_mm();
            double diam = meshobj.getDiameter_mm();
            m_Length = length / m_PixelSize;
            m_DisplayDiam = diam / m_PixelSize;
            m_SurfaceOverlay.setLength(length);
            m_SurfaceOverlay.setDiameter(diam);

            Point3d top = meshobj.getTopPoint(true);
            Point3d bottom = meshobj.getBottomPoint(true);
            setCtrlPnts(top, bottom);
        }
    }

    public void updateExportCoordinates(boolean uniteTeeth) {
        updateExportMeshAndCtrlPoints(uniteTeeth);
    }

    /**
     * Moves the shape's coordinates by the movement matrix, optionally adds the axis rotation, and
     * converts them to voxels with z flipped. It then stores the bounds as export control points
     * and the coordinates as export coordinates. The geometry must be a GeometryArray for the cast
     * to work.
     */
    private void updateExportMeshAndCtrlPoints(boolean uniteTeeth) {
        Shape3D shape = get3DShape();
        if (shape == null) {
            return;
        }
        GeometryArray g = (GeometryArray) shape.getGeometry();

        Point3f[] coords3f = RxMeshTools.getCoordinateArray(g);

        Matrix4d movementMatrix = getMovementMatrix();

        Matrix4d matrix = null;
        if (movementMatrix == null) {
            matrix = new Matrix4d();
            matrix.setIdentity();
        } else {
            matrix = new Matrix4d(movementMatrix);
        }

        // For united teeth the axis rotation is added as a plain z rotation about the
        // untransformed initial top point. It is applied after the movement matrix.
        if (uniteTeeth) {
            // Find actual bounds, calculate from axial to implant global coords
            BoundingBox bb = new BoundingBox(shape.getBounds());
            Point3d lower = new Point3d();
            Point3d upper = new Point3d();

            bb.getLower(lower);
            bb.getUpper(upper);

            double xDim = upper.x - lower.x;
            double yDim = upper.y - lower.y;
            double zDim = upper.z - lower.z;

            Point3d initTop_mm = new Point3d((0.5 * xDim) + lower.x, (0.5 * yDim) + lower.y, lower.z);
            Point3d initBottom_mm = new Point3d((0.5 * xDim) + lower.x, (0.5 * yDim) + lower.y, upper.z);

            // To origo
            Transform3D tempTransform = new Transform3D();
            tempTransform.setTranslation(new Vector3d(-initTop_mm.x, -initTop_mm.y, -initTop_mm.z));
            Matrix4d toOrigo = new Matrix4d();
            tempTransform.get(toOrigo);

            // Return to orig. position
            tempTransform = new Transform3D();
            tempTransform.setTranslation(new Vector3d(initTop_mm.x, initTop_mm.y, initTop_mm.z));
            Matrix4d backToPos = new Matrix4d();
            tempTransform.get(backToPos);

            Matrix4d rotZ = new Matrix4d();
            rotZ.rotZ(m_AxisRotation);

            Matrix4d implantTfx = new Matrix4d(toOrigo); // Starting at the origo
            implantTfx.mul(rotZ, implantTfx);
            implantTfx.mul(backToPos, implantTfx);

            matrix.mul(implantTfx, matrix);
        }


        float minz = 9999999;
        float maxz = -9999999;
        float miny = 9999999;
        float maxy = -9999999;
        float minx = 9999999;
        float maxx = -9999999;
        float z;
        float y;
        float x;
        int zm1 = m_ZSize - 1;
        for (Point3f pnt : coords3f) {
            matrix.transform(pnt);

            z = pnt.z / (float) m_PixelSize;
            y = pnt.y / (float) m_PixelSize;
            x = pnt.x / (float) m_PixelSize;

            // Flips z into slice order: with m_ZSize 100, 5 mm at 0.5 mm is 10 voxels and becomes
            // 89.
            z = zm1 - z;

            if (z < minz)
                minz = z;
            if (z > maxz)
                maxz = z;
            if (y < miny)
                miny = y;
            if (y > maxy)
                maxy = y;
            if (x < minx)
                minx = x;
            if (x > maxx)
                maxx = x;

        }

        // Order is min then max for x, y and z.
        float[] boundingRanges = {minx, maxx, miny, maxy, minz, maxz};

        m_SurfaceOverlay.setExportCtrlPnts(boundingRanges, m_PixelSize);
        m_SurfaceOverlay.setExportCoords(coords3f);
    }

    public Matrix4d getFittingMatrix() {
        Matrix4d tfx = m_SurfaceOverlay.getMatrix(1);

        return tfx;
    }

    /**
     * Falls back to index 4 when index 2 is empty and may still return null. The callers in this
     * model treat null as identity.
     */
    @Override
    public Matrix4d getMovementMatrix() {
        Matrix4d tfx = m_SurfaceOverlay.getMatrix(2);

        if (tfx == null)
            tfx = m_SurfaceOverlay.getMatrix(4);

        return tfx;
    }

    public Matrix4d getOrientationMatrix() {
        Matrix4d tfx = m_SurfaceOverlay.getMatrix(3);

        return tfx;
    }

    public Matrix4d getSegmentNodeMatrix() {
        Matrix4d tfx = m_SurfaceOverlay.getMatrix(5);
        return tfx;
    }

    public Matrix4d getMoveToPostOpOcclusionMatrix() {
        Matrix4d tfx = m_SurfaceOverlay.getMatrix(7);
        return tfx;
    }

    /**
     * Equal dates, including both being 0, are decided by the higher id. With different dates,
     * this model wins if its date is 0 and loses if the other's is 0. Otherwise the higher id
     * still decides, so nonzero dates serve only to detect the zero case. This date 0 with id 3
     * against date 5 with id 9 returns true.
     */
    public boolean isAddedLaterComparedTo(SurfaceOverlayModel model) {
        int thisDate = m_SurfaceOverlay.getSurfaceOverlay().getUpdatedDate();
        int date = model.getSurfaceOverlay().getSurfaceOverlay().getUpdatedDate();
        int thisId = this.getId();
        int id = model.getId();

        if (thisDate == date) {
            if (thisDate == 0) {
                //both not edited. Comparison based on id
                if (thisId > id) {
                    return true;
                } else {
                    return false;
                }
            } else {
                //both edited. Comparison based on id

                if (thisId > id) {
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            //Different date. No date means not edited
            if (thisDate == 0) {
                //This was not edited. Return true
                return true;
            } else if (date == 0) {
                return false;
            } else {
                //both are editted. Compare based on id

                if (thisId > id) {
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    @Override
    public void setShape3DCalcCache(Shape3DCalculationCache cache) {
        m_Shape3DCalcCache = cache;
    }

    @Override
    public Shape3DCalculationCache getShape3DCalcCache() {
        return m_Shape3DCalcCache;
    }

    /**
     * Nulls the cache. Intersection calls recreate it before use.
     */
    @Override
    public void flushSTLRendCache() {
        m_Shape3DCalcCache = null;
    }

    public Shape3D getAbutmentShape() {
        return null;
    }

    @Override
    public IVoxelSource getVoxelSource() {
        return m_VoxelSource;
    }


    /**
     * Computes fromPnt + extendAmount × direction: (1,1,1), (0,0,1) and 5 give (1,1,6).
     */
    @Override
    protected Point3d calculateExtentedPoint(Point3d fromPnt, Point3d toDirection, double extendAmount) {
        Point3d extendedPnt = new Point3d(toDirection);
        extendedPnt.scaleAdd(extendAmount, fromPnt);
        return extendedPnt;
    }

    /**
     * Returns the unit direction, e.g. (0,0,0) to (3,4,0) gives (0.6,0.8,0). Equal points make the
     * divisor zero.
     */
    @Override
    protected Point3d calculateDirectionVec(Point3d fromPnt, Point3d toPnt) {
        Point3d directionVec = new Point3d();
        directionVec.sub(toPnt, fromPnt);
        double ctrlDist = toPnt.distance(fromPnt);
        directionVec.scale(1 / ctrlDist);
        return directionVec;
    }

    public String getDimensionsString() {
        String str = m_ValueFormat.format(this.getDisplayDiameter_mm()) + " x " + m_ValueFormat.format(this.getlength_mm());
        return str;
    }

    public void setGenerated(boolean isGeneratedAbutment) {
    }


    /**
     * Refreshes colour, lock and visibility on every cached projection in every module without
     * recomputing cut lines.
     */
    @Override
    protected void update2DCache() {

        for (HashMap<String, Implant2D> cache : m_2DCaches.values())
            for (Implant2D imp : cache.values()) {
                imp.setColor(m_Color);
                imp.setLocked((m_SurfaceOverlay != null && m_SurfaceOverlay.isLocked()));
                imp.setVisible(isVisible());
            }
    }

    /**
     * Returns null when the overlay has no vertices. The numeric capabilities are set before the
     * shape is attached, because Java 3D accepts them only on nodes that are not yet live.
     */
    public Shape3D createShape3D() {
        if (m_SurfaceOverlay.getVerticesF() == null)
            return null;

        // create geometry
        if (m_GeometryArray == null)
            getGeometryArray();

        //Appearance
        Appearance appearance = getAppearance(m_Color);

        //Shape3D
        Shape3D shape = new Shape3D(m_GeometryArray);
        shape.setCapability(18);
        shape.setCapability(14);
        shape.setCapability(19);
        shape.setCapability(15);
        shape.setCapability(12);
        shape.setCapability(13);
        shape.setAppearance(appearance);

        return shape;
    }


    /**
     * The geometry array is built once with the first colour given. Later calls with another
     * colour reuse those vertex colours, while the appearance material uses the new colour.
     */
    public Shape3D createConstantColorShape3D(Color color) {
        if (m_SurfaceOverlay.getVerticesF() == null) {
            return null;
        }


        // create geometry
        if (m_ConstantColorGeometryArray == null) {
            getConstantColorGeometryArray(color);
        }
        //Appearance
        Appearance appearance = getAppearance(color);
        //Shape3D
        Shape3D shape = new Shape3D(m_ConstantColorGeometryArray);
        shape.setCapability(18);
        shape.setCapability(14);
        shape.setCapability(19);
        shape.setCapability(15);
        shape.setCapability(12);
        shape.setCapability(13);
        shape.setAppearance(appearance);
        return shape;
    }

    public Appearance getAppearance(Color color) {
        // Type 15 overlays get the segment appearance built from m_Color, not from the colour
        // argument.
        if (m_SurfaceOverlay.getType() == 15) {
            return getSegmentAppearance(m_Color);
        }

        // Create appearance
        Appearance ap = new Appearance();
        ap.setCapability(3);
        ap.setCapability(0);
        ap.setCapability(1);

        Material material = new Material();    //   create a new Material object
        // A texture is drawn only when both image bytes and texture coordinates exist. In that
        // case no material is set.
        boolean showTexture = m_SurfaceOverlay.getTextureImage() != null && m_SurfaceOverlay.getTexCoordsF() != null;

        RxLogWriter.LOG.debug("SurfaceOverlayModel:getAppearance:" + m_SurfaceOverlay.getTextureImage() + ":" + m_SurfaceOverlay.getTexCoordsF());
        if (!showTexture) {
            Color3f ambientColor = new Color3f(color);
            Color3f diffuseColor = new Color3f(color);
            Color3f specularColor = new Color3f(1.0f, 1.0f, 1.0f);
            material.setAmbientColor(ambientColor);
            material.setDiffuseColor(diffuseColor);
            material.setSpecularColor(specularColor);
            material.setShininess(5.0f);
            material.setCapability(Material.ALLOW_COMPONENT_WRITE);
            material.setCapability(Material.ALLOW_COMPONENT_READ);
            ap.setMaterial(material);
        }
        // Culling is off and back-face normals are flipped, so open meshes stay lit from both
        // sides.
        PolygonAttributes polygonAtt = new PolygonAttributes();      //   Display the polygon in filled mode from both sides
        polygonAtt.setCullFace(PolygonAttributes.CULL_NONE);
        polygonAtt.setBackFaceNormalFlip(true);
        polygonAtt.setPolygonMode(PolygonAttributes.POLYGON_FILL);
        ap.setPolygonAttributes(polygonAtt);
        RenderingAttributes ra = new RenderingAttributes();
        ra.setIgnoreVertexColors(false);
        // Set some shading
        ColoringAttributes coloringAtt = new ColoringAttributes();
        coloringAtt.setShadeModel(1);
        ap.setColoringAttributes(coloringAtt);

        if (showTexture) {
            // The texture is decoded from the stored image bytes. An IOException is logged and the
            // appearance is returned without a texture.
            InputStream in = new ByteArrayInputStream(m_SurfaceOverlay.getTextureImage());

            try {
                BufferedImage image = ImageIO.read(in);
                TextureLoader loader = new TextureLoader(image, 6);

                Texture2D texture2D = (Texture2D) loader.getTexture();
                texture2D.setBoundaryModeT(2);
                texture2D.setMagFilter(3);

                TextureAttributes ta = new TextureAttributes();

                ta.setTextureMode(2);

                ap.setTextureAttributes(ta);
                ap.setTexture(texture2D);

            } catch (IOException e) {
                RxLogWriter.LOG.catching(e);
            }
        }
        return ap;
    }

    /**
     * Static so it can be used without a model. Vertex colours are ignored, so the material colour
     * alone shows.
     */
    public static Appearance getSegmentAppearance(Color color) {

        Color3f ambientColor = new Color3f(color);
        Color3f diffuseColor = new Color3f(color);
        Color3f specularColor = new Color3f(Color.WHITE);

        Appearance appear = new Appearance();
        Material material = new Material();
        material.setAmbientColor(ambientColor);
        material.setDiffuseColor(diffuseColor);
        material.setSpecularColor(specularColor);
        material.setShininess(5.0f);
        material.setCapability(Material.ALLOW_COMPONENT_WRITE);
        material.setCapability(Material.ALLOW_COMPONENT_READ);
        appear.setMaterial(material);
        //set shademodel
        ColoringAttributes coloringAtt = new ColoringAttributes();
        coloringAtt.setShadeModel(1);
        appear.setColoringAttributes(coloringAtt);
        RenderingAttributes ra = new RenderingAttributes();
        ra.setIgnoreVertexColors(true);
        appear.setRenderingAttributes(ra);
        PolygonAttributes polygonAtt = new PolygonAttributes();
        //Display the polygon in filled mode from both sides
        polygonAtt.setCullFace(PolygonAttributes.CULL_NONE);
        polygonAtt.setBackFaceNormalFlip(true);
        polygonAtt.setPolygonMode(PolygonAttributes.POLYGON_FILL);
        appear.setPolygonAttributes(polygonAtt);

        return appear;

    }

    /**
     * Builds the array only on first use. The result stays null if createGeometry leaves it unset.
     */
    private IndexedGeometryArray getGeometryArray() {
        //GeometryArray is not made if exists
        if (m_GeometryArray != null)
            return m_GeometryArray;
        createGeometry();
        if (m_GeometryArray != null)
            return m_GeometryArray;
        return null;
    }

    private IndexedGeometryArray getConstantColorGeometryArray(Color color) {
        //GeometryArray is not made if exists
        if (m_ConstantColorGeometryArray != null)
            return m_ConstantColorGeometryArray;
        createConstantColorGeometryArray(color);
        if (m_ConstantColorGeometryArray != null)
            return m_ConstantColorGeometryArray;
        return null;
    }

    /**
     * The colour array is new: either a copy of the overlay's per-vertex colours or the overlay
     * colour repeated per vertex. Vertices and normals are passed by reference, so in-place
     * changes to them are drawn. One index array drives coordinates, colours, normals and texture
     * coordinates.
     */
    private void createGeometry() {


        float[] surfaceColorsF = new float[m_SurfaceOverlay.getVerticesF().length];
        if (m_SurfaceOverlay.getSurfaceColorsF() == null) {
            Color3f surfaceColor = new Color3f(m_SurfaceOverlay.getColor());

            for (int i = 0; i < surfaceColorsF.length / 3; i++) {
                surfaceColorsF[3 * i] = surfaceColor.x;
                surfaceColorsF[3 * i + 1] = surfaceColor.y;
                surfaceColorsF[3 * i + 2] = surfaceColor.z;
            }
        } else {
            float[] cols = m_SurfaceOverlay.getSurfaceColorsF();

            for (int i = 0; i < surfaceColorsF.length / 3; i++) {
                surfaceColorsF[3 * i] = cols[3 * i];
                surfaceColorsF[3 * i + 1] = cols[3 * i + 1];
                surfaceColorsF[3 * i + 2] = cols[3 * i + 2];
            }
        }

        // Vertex count is the float count / 3, so 300 floats give 100 vertices. The index count is
        // the length of the index array.
        m_GeometryArray = new IndexedTriangleArray(m_SurfaceOverlay.getVerticesF().length / 3,
                GeometryArray.COORDINATES | GeometryArray.COLOR_3 | GeometryArray.NORMALS | GeometryArray.TEXTURE_COORDINATE_2 | GeometryArray.BY_REFERENCE,
                m_SurfaceOverlay.getAllIndices().length);

        m_GeometryArray.setCapability(10);
        m_GeometryArray.setCapability(9);
        m_GeometryArray.setCapability(10);
        m_GeometryArray.setCapability(13);
        m_GeometryArray.setCapability(14);
        m_GeometryArray.setCapability(11);
        m_GeometryArray.setCapability(12);
        m_GeometryArray.setCapability(15);
        m_GeometryArray.setCapability(16);
        m_GeometryArray.setCapability(8);
        m_GeometryArray.setCapability(20);
        m_GeometryArray.setCapability(21);
        m_GeometryArray.setCapability(19);

        m_GeometryArray.setValidIndexCount(m_SurfaceOverlay.getAllIndices().length);

        //Geometry data
        m_GeometryArray.setCoordRefFloat(m_SurfaceOverlay.getVerticesF());

        m_GeometryArray.setColorRefFloat(surfaceColorsF);
        m_GeometryArray.setNormalRefFloat(m_SurfaceOverlay.getNormalsF());

        //index stuff
        m_GeometryArray.setCoordinateIndices(0, m_SurfaceOverlay.getAllIndices());
        m_GeometryArray.setColorIndices(0, m_SurfaceOverlay.getAllIndices());
        m_GeometryArray.setNormalIndices(0, m_SurfaceOverlay.getAllIndices());

        // Texture coordinates are attached only when the overlay has them.
        if (m_SurfaceOverlay.getTexCoordsF() != null) {
            m_GeometryArray.setTexCoordRefFloat(0, m_SurfaceOverlay.getTexCoordsF());
            m_GeometryArray.setTextureCoordinateIndices(0, 0, m_SurfaceOverlay.getAllIndices());
        }


    }

    /**
     * Does nothing until the constant-colour array exists. The new array replaces the old colours
     * by reference.
     */
    public void updateColorToConstantColorGeometryArray(Color color) {
        if (m_ConstantColorGeometryArray != null) {
            float[] surfaceColorsF = new float[m_SurfaceOverlay.getVerticesF().length];
            Color3f surfaceColor = new Color3f(color);
            for (int i = 0; i < surfaceColorsF.length / 3; i++) {
                surfaceColorsF[3 * i] = surfaceColor.x;
                surfaceColorsF[3 * i + 1] = surfaceColor.y;
                surfaceColorsF[3 * i + 2] = surfaceColor.z;
            }

            m_ConstantColorGeometryArray.setColorRefFloat(surfaceColorsF);
        }
    }


    /**
     * Same layout as createGeometry without texture coordinates. Every vertex gets the given
     * colour.
     */
    private void createConstantColorGeometryArray(Color color) {


        float[] surfaceColorsF = new float[m_SurfaceOverlay.getVerticesF().length];
        Color3f surfaceColor = new Color3f(color);

        for (int i = 0; i < surfaceColorsF.length / 3; i++) {
            surfaceColorsF[3 * i] = surfaceColor.x;
            surfaceColorsF[3 * i + 1] = surfaceColor.y;
            surfaceColorsF[3 * i + 2] = surfaceColor.z;
        }

        m_ConstantColorGeometryArray = new IndexedTriangleArray(m_SurfaceOverlay.getVerticesF().length / 3,
                GeometryArray.COORDINATES | GeometryArray.COLOR_3 | GeometryArray.NORMALS | GeometryArray.BY_REFERENCE,
                m_SurfaceOverlay.getAllIndices().length);

        m_ConstantColorGeometryArray.setCapability(9);
        m_ConstantColorGeometryArray.setCapability(10);
        m_ConstantColorGeometryArray.setCapability(13);
        m_ConstantColorGeometryArray.setCapability(14);
        m_ConstantColorGeometryArray.setCapability(8);
        m_ConstantColorGeometryArray.setCapability(20);
        m_ConstantColorGeometryArray.setCapability(21);
        m_ConstantColorGeometryArray.setCapability(19);

        m_ConstantColorGeometryArray.setValidIndexCount(m_SurfaceOverlay.getAllIndices().length);

        //Geometry data
        m_ConstantColorGeometryArray.setCoordRefFloat(m_SurfaceOverlay.getVerticesF());
        m_ConstantColorGeometryArray.setColorRefFloat(surfaceColorsF);
        m_ConstantColorGeometryArray.setNormalRefFloat(m_SurfaceOverlay.getNormalsF());


        //index stuff
        m_ConstantColorGeometryArray.setCoordinateIndices(0, m_SurfaceOverlay.getAllIndices());
        m_ConstantColorGeometryArray.setColorIndices(0, m_SurfaceOverlay.getAllIndices());
        m_ConstantColorGeometryArray.setNormalIndices(0, m_SurfaceOverlay.getAllIndices());
    }

    /**
     * Transforms the overlay's vertices by the fitting matrix once and then sets the overlay flag.
     * Later calls only copy the stored bounds into the mesh object, so the vertices are never
     * transformed twice.
     */
    public void convertVerticesToFittingPosition(double zSize, double pixelSize, MeshObject meshobj, boolean updateNormals, boolean turnZAxis) {
        if (!m_SurfaceOverlay.isFittingInitDone()) {


            Matrix4d matrix = getFittingMatrix();

            convertVertices(matrix, zSize, pixelSize, meshobj, updateNormals, turnZAxis);

            m_SurfaceOverlay.setFittingInitDone(true);

        } else {
            //Fitting init done. Reuse dimension data
            meshobj.setMeshDimensions(m_SurfaceOverlay.getMinx(), m_SurfaceOverlay.getMaxx(), m_SurfaceOverlay.getMiny(), m_SurfaceOverlay.getMaxy(), m_SurfaceOverlay.getMinz(), m_SurfaceOverlay.getMaxz());
        }
    }


    /**
     * Edits the overlay's vertex array in place and records the bounds on both the overlay and the
     * mesh object. Because the geometry references that array, the change also shows in any
     * geometry built from it.
     */
    public void convertVertices(Matrix4d matrix, double zSize, double pixelSize, MeshObject meshobj, boolean updateNormals, boolean turnZAxis) {

        double zSize_mm = zSize * pixelSize;

        double minz = 99999;
        double maxz = -99999;
        double miny = 99999;
        double maxy = -99999;
        double minx = 99999;
        double maxx = -99999;

        if (matrix != null) {

            // Only the top three rows are used, as an affine transform in float precision.
            float m00 = (float) matrix.m00;
            float m01 = (float) matrix.m01;
            float m02 = (float) matrix.m02;
            float m03 = (float) matrix.m03;
            float m10 = (float) matrix.m10;
            float m11 = (float) matrix.m11;
            float m12 = (float) matrix.m12;
            float m13 = (float) matrix.m13;
            float m20 = (float) matrix.m20;
            float m21 = (float) matrix.m21;
            float m22 = (float) matrix.m22;
            float m23 = (float) matrix.m23;
            float px;
            float py;
            float pz;
            float x;
            float y;
            float z;

            float[] verticesf = m_SurfaceOverlay.getVerticesF();
            Point3f p = new Point3f();
            float fSize_mm = (float) zSize_mm;

            for (int i = 0; i < verticesf.length; i += 3) {


                px = verticesf[i];
                py = verticesf[i + 1];
                pz = verticesf[i + 2];

                x = m00 * px + m01 * py + m02 * pz + m03;
                y = m10 * px + m11 * py + m12 * pz + m13;
                z = m20 * px + m21 * py + m22 * pz + m23;

                // With a matrix, bounds are taken before the z flip, so they stay in unflipped mm.
                if (x < minx) minx = x;
                if (x > maxx) maxx = x;
                if (y < miny) miny = y;
                if (y > maxy) maxy = y;
                if (z < minz) minz = z;
                if (z > maxz) maxz = z;

                // Flips z against the volume height: zSize 200 at 0.5 mm is 100 mm, so z 30
                // becomes 70.
                if (turnZAxis) {
                    z = fSize_mm - z;
                }

                verticesf[i] = x;
                verticesf[i + 1] = y;
                verticesf[i + 2] = z;
            }

            if (updateNormals) {
                // transform normals
                float[] normalsf = m_SurfaceOverlay.getNormalsF();

                Vector3f pv = new Vector3f();
                for (int i = 0; i < normalsf.length; i += 3) {
                    pv.x = normalsf[i];
                    pv.y = normalsf[i + 1];
                    pv.z = normalsf[i + 2];

                    // Transforming a Vector3f with Matrix4d ignores the translation, as a normal
                    // requires. Negating z mirrors the vertex flip, and normalizing undoes any
                    // scale.
                    matrix.transform(pv);

                    if (turnZAxis) {
                        pv.z = -pv.z;
                    }

                    pv.normalize();
                    normalsf[i] = pv.x;
                    normalsf[i + 1] = pv.y;
                    normalsf[i + 2] = pv.z;
                }
            }

        } else {
            // No matrix: calculate bounding box only
            float[] verticesf = m_SurfaceOverlay.getVerticesF();
            Point3d p = new Point3d();

            for (int i = 0; i < verticesf.length; i += 3) {

                p.x = verticesf[i];
                p.y = verticesf[i + 1];
                p.z = verticesf[i + 2];

                double px = p.x;
                double py = p.y;
                double pz = p.z;

                // Without a matrix the flip only affects the bounds. The vertex values are written
                // back as read.
                if (turnZAxis) pz = zSize_mm - p.z;
                if (px < minx) minx = px;
                if (px > maxx) maxx = px;

                if (py < miny) miny = py;
                if (py > maxy) maxy = py;

                if (pz < minz) minz = pz;
                if (pz > maxz) maxz = pz;

                verticesf[i] = (float) p.x;
                verticesf[i + 1] = (float) p.y;
                verticesf[i + 2] = (float) p.z;
            }

            // Normals are rebuilt from the vertices and indices because there is no matrix to
            // transform the old ones with.
            if (updateNormals) {
                // Regenerate normals from the vertices
                float[] rx_normals = RxNormalGenerator.generateNormals(m_SurfaceOverlay.getVerticesF(), m_SurfaceOverlay.getAllIndices());
                m_SurfaceOverlay.setNormalsF(rx_normals);
            }


        }

        m_SurfaceOverlay.setDimensions(minx, maxx, miny, maxy, minz, maxz);
        meshobj.setMeshDimensions(minx, maxx, miny, maxy, minz, maxz);

    }


    /**
     * Returns a new array and leaves the overlay's vertices as they are. Each vertex has its z
     * unflipped first and then goes through the inverse fitting matrix, or the identity when there
     * is none.
     */
    public float[] getOriginalVertices(double zSize, double pixelSize) {

        Matrix4d matrix = getFittingMatrix();

        if (matrix == null) {
            matrix = new Matrix4d();
            matrix.setIdentity();
        }
        matrix.invert();

        double zSize_mm = zSize * pixelSize;

        float[] verticesf = m_SurfaceOverlay.getVerticesF();
        float[] orig_verticesf = new float[verticesf.length];

        for (int i = 0; i < verticesf.length; i += 3) {

            Point3d p = new Point3d(verticesf[i], verticesf[i + 1], verticesf[i + 2]);

            p.z = (zSize_mm - p.z);
            matrix.transform(p);

            orig_verticesf[i] = (float) p.x;
            orig_verticesf[i + 1] = (float) p.y;
            orig_verticesf[i + 2] = (float) p.z;
        }
        return orig_verticesf;
    }

    // Recalculates vertex normals by averaging the normals of adjacent triangles
    private void updateNormalsF() {

        // Every vertex normal becomes the normalized sum of the unit normals of its triangles, so
        // each triangle counts equally regardless of area.
        int[] indices = m_SurfaceOverlay.getAllIndices();

        float[] vertices = m_SurfaceOverlay.getVerticesF();
        float[] normals = m_SurfaceOverlay.getNormalsF();


        Arrays.fill(normals, 0);
        int i;

        float succs = 0;
        float failed = 0;

        i = 0;
        while (i < indices.length) {
            int i1 = indices[i++];
            int i2 = indices[i++];
            int i3 = indices[i++];

            // Triangles that repeat a vertex index are skipped and counted as failed.
            if ((i1 == i2) || (i1 == i3) || (i2 == i3)) {
                failed++;
                continue;
            }
            succs++;

            Point3f p1 = new Point3f(vertices[3 * i1], vertices[3 * i1 + 1], vertices[3 * i1 + 2]);
            Point3f p2 = new Point3f(vertices[3 * i2], vertices[3 * i2 + 1], vertices[3 * i2 + 2]);
            Point3f p3 = new Point3f(vertices[3 * i3], vertices[3 * i3 + 1], vertices[3 * i3 + 2]);

            Vector3f n = normal(p1, p2, p3);

            normals[3 * i1] += n.x;
            normals[3 * i1 + 1] += n.y;
            normals[3 * i1 + 2] += n.z;

            normals[3 * i2] += n.x;
            normals[3 * i2 + 1] += n.y;
            normals[3 * i2 + 2] += n.z;

            normals[3 * i3] += n.x;
            normals[3 * i3 + 1] += n.y;
            normals[3 * i3 + 2] += n.z;
        }


        // Logs the share of usable triangles as a percentage, e.g. 90 good and 10 skipped give 90.
        RxLogWriter.LOG.debug("TRIANGLE QUALITY WAS: " + (100 * (succs / (succs + failed))));

        // A vertex used by no valid triangle keeps a zero sum, and normalizing it gives NaN
        // components.
        for (i = 0; i < normals.length / 3; i++) {
            Vector3f v = new Vector3f(normals[i * 3], normals[i * 3 + 1], normals[i * 3 + 2]);
            v.normalize();
            normals[i * 3 + 0] = v.x;
            normals[i * 3 + 1] = v.y;
            normals[i * 3 + 2] = v.z;
        }

    }


    //method to calculate normal from plane
    private static Vector3f normal(Point3f origin, Point3f first, Point3f second) {
        // The normal is (first − origin) × (second − origin), normalized. (0,0,0), (1,0,0) and
        // (0,1,0) give (0,0,1). Collinear points give a zero vector.
        Vector3f d1 = new Vector3f(first);
        Vector3f d2 = new Vector3f(second);
        Vector3f v = new Vector3f(origin);

        d1.sub(v);
        d2.sub(v);
        Vector3f n = new Vector3f();
        n.cross(d1, d2);
        n.normalize();
        return n;
    }

    /**
     * A segment move is handled as a surgery transform update.
     */
    @Override
    public void segmentTransformChanged(CBoneSegment segment) {
        updateSurgeryTransform(segment);
    }

    @Override
    public ISegmentChangeListener.SegmentListenerType getListenerType() {
        return ISegmentChangeListener.SegmentListenerType.Other;
    }

    /**
     * Returns the stored value unchanged, unlike getDataPosition, which replaces it for segmented
     * teeth.
     */
    @Override
    public int getSurfaceModelDataPosition() {
        return m_SurfaceOverlay.getDataPosition();
    }
}
