/*
 * Builds and drives a Java 3D scene for a volume cube and the shapes laid over it. Construction
 * registers display attributes on a Context, creates the Volume, then builds a fixed graph whose
 * dynamic part holds one Switch per kind of content. Callers hand in prepared branch groups
 * (implants, scans, teeth, jaws, nerves, regions, overlays); attach methods hang them under their
 * switch, and child masks copy each group's visible flag. Plane families share switches whose
 * child indices are fixed by the create methods and relied on by the show methods. The camera is
 * rebuilt in changeView from rotation, tilt, cut and scale kept by the ImageController.
 */
package torrotor.renderer;

import com.sun.j3d.utils.behaviors.mouse.MouseBehaviorCallback;
import com.sun.j3d.utils.universe.SimpleUniverse;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.Group;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.PickRay;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.View;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.renderer.attributes.ChoiceAttr;
import torrotor.renderer.attributes.Context;
import torrotor.renderer.attributes.CoordAttr;
import torrotor.renderer.attributes.CrossSecShapeAttr;
import torrotor.renderer.attributes.DoubleAttr;
import torrotor.renderer.attributes.IntAttr;
import torrotor.renderer.attributes.PanoramicShapeAttr;
import torrotor.renderer.attributes.PlanarShapeAttr;
import torrotor.renderer.attributes.StringAttr;
import torrotor.renderer.attributes.ToggleAttr;
import torrotor.surgery.SurgeryPlane;
import torrotor.tools.RotationTool3D;
import sellemex.tools.STLObjectJ3D;
import sellemex.types.RawImage;
import sellemex.types_3d.NerveShape;
import java.awt.Color;
import javax.media.j3d.Screen3D;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix3f;
import sellemex.math.RxVector3;
import java.util.BitSet;
import javax.media.j3d.Node;
import sellemex.types_3d.Constant3D;
import com.sun.j3d.utils.geometry.Cylinder;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.TriangleArray;
import javax.media.j3d.TriangleStripArray;
import torrotor.implant.ImplantModel;
import torrotor.implant.OverlayModel;
import torrotor.panoramic.RegionModel;
import ralradex.tools.RxLogWriter;
import sellemex.tools.RxMeshTools;
import sellemex.types_3d.RotationMatrix;
import torrotor.surgery.Osteotomy;
import torrotor.surgery.SurgeryMath;
import sellemex.types.SurfaceModel;
import sellemex.typesg.Overlay;
import java.text.DecimalFormat;
import javax.media.j3d.AmbientLight;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.RenderingAttributes;
import sellemex.types.CAnnotation;
import sellemex.types.CView3d;
import sellemex.typesg.AnnotationVertex;
import com.sun.j3d.utils.geometry.Box;
import com.sun.j3d.utils.geometry.Primitive;
import com.sun.j3d.utils.geometry.Sphere;
import javax.media.j3d.Material;
import sellemex.types.CBoneSegment;

/**
 * Renders a volume data cube together with its controlled shapes and overlays.
 * It operates with its own canvas and SimpleUniverse.
 */
public class CubeRenderer implements VolRendListener, MouseBehaviorCallback {

    /**
     * Plane selector values 0 to 3, with ALL_PLANES as the value for every plane; the fields are
     * static but not final, so any code can reassign them.
     */
    public static int X_PLANE = 0;
    public static int Y_PLANE = 1;
    public static int Z_PLANE = 2;
    public static int ALL_PLANES = 3;

    static final int POST_AWT_CHANGE = 4;

    boolean timing = false;
    /**
     * When set, hasNoChildrenToDraw logs its verdict at error level on every call.
     */
    boolean debug = false;

    /**
     * Chooses between the flat panoramic shape (panoramic switch child 4) and the 3D surface plus
     * its wireframe (children 5 and 6); onPanoramicTypeChange sets it and the panoramic and cross
     * section show methods read it.
     */
    boolean m_PanoramicAutofocus = false;

    /**
     * Set to true by updateAnnotations when the system property j3d.rend equals d3d, ignoring
     * case; nothing shown here sets it back.
     */
    boolean m_Direct3D = false;

    /**
     * Module key last given to setSelectedModule. onShowMeasurements shows measurement groups only
     * while it is non-null, and the splint, segment and pro-model implant attach methods attach
     * their groups only when it equals "SU".
     */
    String m_SelectedModule = null;

    /** Our 3D representation of a volumetric data */
    Volume m_Volume;

    /** Two dimensional renderer related to this cube renderer */
    Axis2DRenderer m_Axis2DRenderer;

    /** 3D View of the scene */
    View view;

    /**
     * Mouse translation behavior built in createSceneGraph that moves objectGroup;
     * updateViewOperations pushes the stored translation into it.
     */
    MyMouseTranslate m_MouseTranslate;

    /**
     * Both are created with CHILD_ALL and switched between all and none by updateSwitches from
     * coordSysAttr and voiBoxAttr; hasNoChildrenToDraw treats any voiBoxSwitch state other than
     * CHILD_NONE as drawable content.
     */
    Switch coordSwitch, voiBoxSwitch;

    /**
     * Implant groups, plus the sleeve groups built by addSleeve, hang here; attachImplants fills
     * it from m_ImplantBranches and onImplantVisibilityChange copies each attached group's visible
     * flag into its mask bit.
     */
    RxSwitch m_ImplantSwitch;
    RxSwitch m_ProModelScrewSwitch;
    /**
     * Each explorer switch holds exactly one PlanarShape at child 0, so bit 0 of its mask is that
     * plane's whole visibility.
     */
    Switch m_ExplorerPlaneSwitchX, m_ExplorerPlaneSwitchY, m_ExplorerPlaneSwitchZ;
    /**
     * Each surgery switch holds one BranchGroup with the plane shape and its border lines; all
     * three sit under m_SurgerySlicePlaneTransformGroup and turn with it.
     */
    Switch m_SurgeryPlaneSwitchX, m_SurgeryPlaneSwitchY, m_SurgeryPlaneSwitchZ;
    /**
     * Children 0, 1 and 2 are the CX, CY and CZ planes in that order, matching the mask bits
     * written by onShowComparePlanes.
     */
    Switch m_ComparePlaneSwitch;
    /**
     * Child order is fixed by createPanoramicPlaneBranchGP and used as mask bits: 0 sagittal, 1
     * axial PA, 2 axial CA, 3 cross section, 4 flat panoramic, 5 panoramic 3D surface, 6 its
     * wireframe, 7 tangent cross section, 8 implant centric, 9 implant centric tangent. Inserting
     * a child there shifts every later bit in all the methods that write this mask.
     */
    Switch m_PanoramicPlaneSwitch;
    /**
     * Children 0 to 4 are the axial, right PA, left PA, right cross and left cross TMJ planes,
     * matching the bits set in onShowTMJPlanes.
     */
    Switch m_TMJPlaneSwitch;
    /**
     * Each child is a BranchGroup of annotation lines named with the uiKey it was built for;
     * onShowMeasurements shows only those whose name equals the selected module.
     */
    RxSwitch m_MeasurementSwitch;
    /**
     * Switched between all and none by onShowNerves; attachNerves also writes its mask, which Java
     * 3D consults only while the switch is in CHILD_MASK mode.
     */
    RxSwitch m_NerveSwitch;
    /**
     * Every child is a BranchGroup whose first child is a TransformGroup whose first child is a
     * Shape3D carrying its Overlay as user data. addOverlay builds this layout, and getOverlays,
     * deleteOverlay and updateOverlay skip any child that does not follow it.
     */
    Switch m_OverlaySwitch;
    /**
     * Children are BranchGroups named with the region id as a string, one per entry in m_Regions;
     * removeRegion finds them by that name.
     */
    RxSwitch m_RegionSwitch;
    /**
     * Holds the ten marker transform groups from createSTLImportBranchGP under an empty mask, so
     * every marker stays hidden until a caller sets bits on this public switch.
     */
    public Switch m_STLImportSwitch;
    /**
     * IO scan groups attached by attachIOScans; its root branch group is marked pickable in
     * createIOScanBranchGP.
     */
    RxSwitch m_IOScanSwitch;
    RxSwitch m_SurgicalSplintSwitch;
    RxSwitch m_ProModelImplantSwitch;
    RxSwitch m_ToothSwitch;
    RxSwitch m_JawsSwitch;
    RxSwitch m_MarkerSwitch;
    /**
     * All its children share one visibility: setShowJawSegmentationLimitingShapes writes the same
     * value into every mask bit.
     */
    private Switch m_JawSegmentationLimitingShapeSwitch;
    /**
     * Each child is a BranchGroup whose child 0 is an OrderedGroup holding SurgeryPlane nodes and
     * possibly Osteotomy.ControlPoint nodes; the surgical plane lookup and pick methods rely on
     * this layout and skip children that break it.
     */
    private Switch m_SurgicalPlaneSwitch;
    /**
     * These three switches each hold a single TransformGroup that is hidden at creation; the plane
     * or the coordinate tool is added under that transform group later.
     */
    private Switch m_HorizontalPlaneSwitch;
    private Switch m_VerticalPlaneSwitch;
    private Switch m_ReferenceCoordinateSwitch;

    /**
     * Filled by addRotationAxis and emptied by removeRotationAxis; setShowRotationAxis sets all of
     * its bits together.
     */
    private Switch m_RotationAxisSwitch;
    private Switch m_CephPointSwitch;
    private Switch m_RootTipSwitch;
    private Switch m_AnatomicLandmarkAnnotationSwitch;

    private Switch m_RotationToolSwitch;
    private Switch m_SegmentSwitch;

    /**
     * Remembered show requests. The set methods apply them to all current children, and
     * hasNoChildrenToDraw counts these switches as drawable only when the flag is on and the
     * switch has children.
     */
    private boolean m_ShowSurgicalPlanes = false;
    private boolean m_ShowHorizontalPlane = false;
    private boolean m_ShowVerticalPlane = false;
    private boolean m_ShowReferenceCoordinateSystem = false;
    private boolean m_ShowRotationAxis = false;
    private boolean m_ShowRotationTool = false;
    private boolean m_ShowSegments = false;
    private boolean m_ShowAnatomicLandmarkAnnotations = false;
    protected boolean m_ShowCephPoints = false;
    protected boolean m_ShowRootTips = false;

    /** Flag for the display of the measurement grid */
    private boolean m_ShowMeasurementGrid = false;

    /**
     * Only child of m_RotationToolSwitch; the RotationTool3D is added under it on first use, and
     * updateRotationTool moves it by replacing its transform.
     */
    private TransformGroup m_RotationToolTransformGroup;
    private TransformGroup m_VerticalPlaneTransformGroup, m_HorizontalPlaneTransformGroup, m_ReferenceCoordinateTransformGroup;
    /**
     * Parent of the three surgery plane switches; updateSurgerySlicePlanesTransform sets it to the
     * root segment's head orientation, or to identity.
     */
    private TransformGroup m_SurgerySlicePlaneTransformGroup;

    /**
     * Created on the first call of setShowSurgeryRotationTool or getRotationTool and reused after
     * that.
     */
    private RotationTool3D m_RotationTool = null;
    /**
     * Created at most once, by setShowSurgeryReferenceCoordinate when it gets a non-null root
     * segment; removeRefCoordinate empties its transform group but leaves this reference set.
     */
    private RotationTool3D m_ReferenceCoordinate = null;

    /**
     * Last planes built by addHorizontalPlane and addVerticalPlane; the getters still return them
     * after removeHorizontalPlane or removeVerticalPlane empty their groups.
     */
    private SurgeryPlane m_HorizontalPlane;
    private SurgeryPlane m_VerticalPlane;

    BranchGroup m_PanoramicBranch;

    /**
     * One transform group per sphere added by addTrackingMarkerSphere, in the same order as the
     * switch children; created in createMarkerSphereBranchGP and cleared together with the switch
     * in removeTrackingMarkerSpheres.
     */
    public ArrayList<TransformGroup> m_MarkerSphereTransformGroups;

    /**
     * Each child wraps one tracking sphere; addTrackingMarkerSphere turns on every child bit after
     * each addition.
     */
    RxSwitch m_JawTrackingSphereSwitch;

    /**
     * Ten marker transform groups built in createSTLImportBranchGP; marker i takes its color from
     * m_MarkerColors[i] and its shape from m_MarkerTypes[i], so the three arrays must keep the
     * same length.
     */
    public TransformGroup[] m_MarkerGroups = new TransformGroup[10];
    /**
     * RGB triples in the 0 to 1 range, one per marker, handed to
     * ControlledShape3D.createAppearance.
     */
    public static float[][] m_MarkerColors = {{0.8f, 0.2f, 0.2f}, {0.2f, 0.6f, 0.2f}, {0.2f, 0.2f, 1.0f},
    {0.8f, 0.8f, 0.2f}, {0.0f, 0.6f, 0.8f}, {0.8f, 0.2f, 1.0f},
    {0.6f, 0.6f, 0.6f}, {1.0f, 0.6f, 0.6f}, {1.0f, 0.6f, 0.2f},
    {0.2f, 0.4f, 0.8f}};

    /**
     * Marker shape per index: 0 sphere, 1 cylinder, any other value a box; the pattern cycles
     * every three markers.
     */
    public static int[] m_MarkerTypes = {0, 1, 2, 0, 1, 2, 0, 1, 2, 0};

    Switch planeSwitch;

    /** Main directional light for the whole 3D */
    DirectionalLight m_DirectionalLight;

    /** Shape object representing VOI */
    Shape3D m_VoiBoxShape;

    /**
     * Explorer planes, refreshed from their PlanarShapeAttr values by updateExplorerPlanes; each
     * shape sits alone under its explorer switch.
     */
    PlanarShape m_XPlane, m_YPlane, m_ZPlane;
    /**
     * Surgery slice planes with border lines, refreshed by updateSurgeryPlanes.
     */
    PlanarShape m_SurgeryXPlane, m_SurgeryYPlane, m_SurgeryZPlane;
    /**
     * Compare planes, refreshed by updateComparePlanes and shown by onShowComparePlanes.
     */
    PlanarShape m_CXPlane, m_CYPlane, m_CZPlane;
    /**
     * Sagittal plane at panoramic switch child 0; updatePanoramicPlanes writes its values on every
     * call.
     */
    PlanarShape m_SagittalPlane;
    /**
     * Axial planes at panoramic switch children 1 and 2, also written on every
     * updatePanoramicPlanes call.
     */
    PlanarShape m_AxialPlanePA, m_AxialPlaneCA;

    /**
     * Both panoramic shapes read the same attribute object; the flat one is refreshed by
     * updatePanoramicPlanes and the 3D one only by updatePanoramicAutofocusPlane.
     */
    PanoramicShape m_PanoramicPlane;
    PanoramicShape3D m_PanoramicPlane3D;
    /**
     * Cross section planes, refreshed only when their attribute reports a change; the implant
     * centric pair is refreshed together, keyed on the implant centric plane's change test alone.
     */
    CrossSecShape m_CrossSecPlane, m_TangentCrossSecPlane;
    CrossSecShape m_ImplantCentricPlane, m_ImplantCentricTangentPlane;
    /**
     * TMJ planes, refreshed together by updateTMJPlanes and shown by onShowTMJPlanes.
     */
    PlanarShape m_AxialTMJPlane;
    CrossSecShape m_RightPAPlane, m_LeftPAPlane;
    CrossSecShape m_RightCrossPlane, m_LeftCrossPlane;

    /**
     * Moved by m_MouseTranslate and by setGuideOffset; everything under centerGroup, including the
     * dynamic attach group, moves with it.
     */
    TransformGroup objectGroup;

    /**
     * Child of objectGroup holding the measurement switch and the dynamic content, so overlays and
     * planes follow the object translation.
     */
    TransformGroup centerGroup;

    TransformGroup controlWidgetGroup;

    Switch m_ControlWidgetSwitch;

    TransformGroup m_ControlInWorldTfxGrp;

    // control group which includes all controls.
    OrderedGroup m_OrderedControlGroup;

    // the currently available implants.
    Vector<ControlledOverlay3D> m_ControlledImplants = new Vector<ControlledOverlay3D>();

    // direction in which drag was initiated
    ControlledShape3D.PickedAxis m_AxisDragDirection = ControlledShape3D.PickedAxis.NONE;

    // swing point where drag was initiated
    ControlledShape3D.PickedControl m_SwingDragPoint = ControlledShape3D.PickedControl.NONE;

    // anchor point for mouse
    Point m_Anchor = new Point(-1, -1);

    // true if implant control is enabled
    boolean m_Controlled = true;

    /**
     * Sits under the scale group beside objectGroup, so its children do not follow mouse
     * translation; clearAttach empties it.
     */
    Group staticAttachGroup;
    /**
     * Parent of every branch group from the create methods and of the overlay group; it lives
     * under centerGroup inside an OrderedGroup after the measurement switch.
     */
    Group m_DynamicAttachGroup;

    /** Java3D canvas object being used in this renderer */
    public Canvas3D canvas;

    /** SimpleUniverse that this renderer's canvas is attached */
    SimpleUniverse universe;

    /** Offscreen canvas used in this renderer */
    OffScreenCanvas3D offScreenCanvas3D;

    /**
     * Holds the attributes registered by initContext and the color lookup table; the Volume is
     * built on it, and setRawImage and resetImage call initialize on it.
     */
    Context m_Context;

    StringAttr dataFileAttr;

    /**
     * Requested plane visibility per plane, written by the onShow methods and read by
     * hasNoChildrenToDraw together with the switch masks.
     */
    public boolean m_ShowXPlane = false;
    public boolean m_ShowYPlane = false;
    public boolean m_ShowZPlane = false;
    public boolean m_ShowSurgeryXPlane = false;
    public boolean m_ShowSurgeryYPlane = false;
    public boolean m_ShowSurgeryZPlane = false;
    public boolean m_ShowCXPlane = false;
    public boolean m_ShowCYPlane = false;
    public boolean m_ShowCZPlane = false;
    public boolean m_ShowSagittalPlane = false;
    public boolean m_ShowAxialPAPlane = false;
    public boolean m_ShowAxialCAPlane = false;
    public boolean m_ShowPanoramicPlane = false;
    public boolean m_ShowCrossSecPlane = false;
    public boolean m_ShowJawSegmentationLimitingShapes = false;
    public boolean m_ShowTAPlane = false;
    public boolean m_ShowPARPlane = false;
    public boolean m_ShowPALPlane = false;
    public boolean m_ShowCRPlane = false;
    public boolean m_ShowCLPlane = false;

    /**
     * Toggles read by updateSwitches (coordinate system and volume box) and by createPickRay,
     * where the perspective toggle chooses between parallel and perspective picking.
     */
    ToggleAttr coordSysAttr, voiBoxAttr, perspectiveAttr;

    private boolean m_ShowMeasurements;

    private boolean m_ShowNerves;

    private boolean m_ShowImplants;

    public ToggleAttr pseudoAttr;

    public ToggleAttr showOverlaysAttr;
    public ToggleAttr showOverlayListAttr;

    DoubleAttr transparencyAttr;
    CoordAttr viewPtAttr;
    ChoiceAttr displayAxisAttr;

    /**
     * Grey thresholds registered with defaults 1024 and 2048; m_MaxGreyAttr defaults to 255 and
     * setRawImage sets it to the loaded image's maximum value.
     */
    IntAttr m_ThresholdAttr, m_Threshold2Attr, m_MaxGreyAttr;

    /** Shape position attributes */
    public PlanarShapeAttr m_XPlaneValueAttr;
    public PlanarShapeAttr m_YPlaneValueAttr;
    public PlanarShapeAttr m_ZPlaneValueAttr;
    public PlanarShapeAttr m_SurgeryXPlaneValueAttr;
    public PlanarShapeAttr m_SurgeryYPlaneValueAttr;
    public PlanarShapeAttr m_SurgeryZPlaneValueAttr;
    public PlanarShapeAttr m_CXPlaneValueAttr;
    public PlanarShapeAttr m_CYPlaneValueAttr;
    public PlanarShapeAttr m_CZPlaneValueAttr;
    public PlanarShapeAttr m_SagittalPlaneValueAttr;
    public PlanarShapeAttr m_AxialPAPlaneValueAttr;
    public PlanarShapeAttr m_AxialCAPlaneValueAttr;
    public PanoramicShapeAttr m_PanoramicPlaneValueAttr;
    public CrossSecShapeAttr m_CrossSecPlaneValueAttr;
    public CrossSecShapeAttr m_TangentCrossSecPlaneValueAttr;
    public CrossSecShapeAttr m_ImplantCentricPlaneValueAttr;
    public CrossSecShapeAttr m_ImplantCentricTangentPlaneValueAttr;
    public PlanarShapeAttr m_AxialTMJPlaneValueAttr;
    public CrossSecShapeAttr m_RightPAPlaneValueAttr;
    public CrossSecShapeAttr m_LeftPAPlaneValueAttr;
    public CrossSecShapeAttr m_RightCrossPlaneValueAttr;
    public CrossSecShapeAttr m_LeftCrossPlaneValueAttr;

    /**
     * Nerve shapes by id; removeNerve also drops the nerve switch child named with the same id,
     * and createNerveSTL exports only the first one the enumeration yields.
     */
    Hashtable<Integer, NerveShape> m_Nerves = new Hashtable<Integer, NerveShape>();
    /**
     * Implant groups by id, replaced by the caller's table in updateImplants and by an empty table
     * in resetImage; addSleeve looks up the implant's group here.
     */
    Hashtable<Integer, RxBranchGroup> m_ImplantBranches = new Hashtable<Integer, RxBranchGroup>();
    Hashtable<Integer, RxBranchGroup> m_ProModelScrewBranches = new Hashtable<Integer, RxBranchGroup>();
    /**
     * Surface overlay groups by id, each replaced by the caller's map in updateSurfaceOverlays;
     * the change visibility methods treat id 0 as every entry.
     */
    HashMap<Integer, RxBranchGroup> m_IOScanBranches = new HashMap<Integer, RxBranchGroup>();
    HashMap<Integer, RxBranchGroup> m_SurgicalSplintBranches = new HashMap<Integer, RxBranchGroup>();
    HashMap<Integer, RxBranchGroup> m_SegmentBranches = new HashMap<Integer, RxBranchGroup>();
    HashMap<Integer, RxBranchGroup> m_ProModelImplantBranches = new HashMap<Integer, RxBranchGroup>();
    HashMap<Integer, RxBranchGroup> m_ToothBranches = new HashMap<Integer, RxBranchGroup>();
    /**
     * Nerve groups by id, replaced in updateNerves and put under the nerve switch by attachNerves.
     */
    HashMap<Integer, RxBranchGroup> m_NerveBranches = new HashMap<Integer, RxBranchGroup>();
    /**
     * Region shapes by region id, kept in step with the region switch children that carry the same
     * id as their name.
     */
    HashMap<Integer, RegionShape> m_Regions = new HashMap<Integer, RegionShape>();

    /**
     * Upper then lower jaw groups, with null ones left out; updateJaws and updateJawMarkers
     * rebuild these lists.
     */
    Vector<RxBranchGroup> m_JawBranches = new Vector<RxBranchGroup>();
    Vector<RxBranchGroup> m_JawMarkerBranches = new Vector<RxBranchGroup>();
    /**
     * Point branch lists replaced by updateCephPoints and updateRootTips, whose attach helpers add
     * every entry with the current show flag.
     */
    ArrayList<BranchGroup> m_CephPointBranches = new ArrayList<BranchGroup>();
    ArrayList<BranchGroup> m_RootTipBranches = new ArrayList<BranchGroup>();

    ArrayList<BranchGroup> m_AnatomicLandmarkAnnotationBranches = new ArrayList<BranchGroup>();

    Hashtable<String, STLObjectJ3D> m_StlCache = new Hashtable<String, STLObjectJ3D>();
    Hashtable<String, Shape3D> m_Shape3DCache = new Hashtable<String, Shape3D>();

    // Group containing the overlays
    OrderedGroup m_OverlayGroup;

    /**
     * Returned by getOverlayGroup; content added here goes through m_TfxGroupRendering and so
     * picks up its transform.
     */
    BranchGroup m_BranchGroupRendering;

    /**
     * Starts as the inverse axis permutation built in setupSceneForRayTraceRendering; setRawImage
     * replaces the whole transform with a uniform scale of frame count times pixel size.
     */
    TransformGroup m_TfxGroupRendering;

    /**
     * setRawImage sets its scale to the reciprocal of the rendering scale, so content under it
     * maps back to unit volume coordinates.
     */
    TransformGroup m_TfxGroupOverlays;

    // Background used for this renderer
    Background m_Background;

    // Cube voxel size
    int m_CubeVoxelSize;

    // Cube pixel size
    double m_CubePixelSize;

    TransparencyAttributes ta;

    Point m_PreviousMousePoint = null;

    /**
     * While true, updateSwitches returns at once and leaves every switch as it is.
     */
    boolean restorePending;

    /**
     * Root of the graph from createSceneGraph, marked detachable; getScene hands it out.
     */
    BranchGroup m_Scene;

    LinkedList<Point> ctrlPnts;

    /**
     * Camera angles in radians, copied to and from the ImageController; changeView tilts the eye
     * about Y, then rotates it about Z.
     */
    double m_Rotation, m_Tilt;
    /**
     * View platform scale; changeView also shifts the eye by (100*m_Scale-90)*0.005 so the cutting
     * position stays put under zoom.
     */
    double m_Scale = 1.0;
    /**
     * Only x is used, as the cut offset that sets the eye distance in changeView; resetImage
     * restores the default of -0.8.
     */
    Vector3d m_Trans = new Vector3d(-0.8, 0.0, 0.0);

    /**
     * Offset that centers the unit texture cube on the origin, so it spans -0.5 to 0.5 on each
     * axis.
     */
    private static Vector3f m_TextureRenderingOffset = new Vector3f(-0.5f, -0.5f, -0.5f);
    /**
     * Static, so every CubeRenderer shares these corners; updateControllableVolume and setRawImage
     * overwrite them in place before handing them to ControlledShape3D. With no translation they
     * end up at -1 and 1 on every axis.
     */
    private static Point3d m_ControlVolMin = new Point3d(m_TextureRenderingOffset.x, m_TextureRenderingOffset.y, m_TextureRenderingOffset.z);
    private static Point3d m_ControlVolMax = new Point3d(1.0 + m_TextureRenderingOffset.x, 1.0 + m_TextureRenderingOffset.y, 1.0 + m_TextureRenderingOffset.z);

    MouseWheelListener m_MouseWL = null;
    MouseAdapter m_MouseListener = null;
    MouseMotionAdapter m_MouseMotionListener = null;

    /**
     * Source and store of the view state: rotation, tilt, cut, scale and translation live there,
     * and this renderer copies them in and out.
     */
    private ImageController m_ImageController;

    /** Reference to the action controller */
    private ActionController m_ActionController;

    /**
     * Type 1 permutes axes in createSceneGraph and places annotations and regions in physical
     * pixel-size units; other values use normalized cube units.
     */
    private int m_RendererType;

    /** true if implants are created with controls in this renderer */
    public boolean m_CreateImplantControls = true;

    private BoundingSphere m_Bounds;

    private boolean altIsDown_ = false;

    /**
     * Constructor - create the scene
     * @param imageController Parent image controller object
     * @param actionController Action controller of this renderer
     * @param rendererType type of the renderer
     * @param icanvas Drawing canvas of external environment
     * @param iuniverse SimpleUniverse which holds 3D environment
     */
    public CubeRenderer(ImageController imageController, ActionController actionController, int rendererType,
            Canvas3D icanvas, SimpleUniverse iuniverse) {
        // Delegates with implant controls on; the action controller is stored only afterwards, so
        // it is still null while the delegated constructor builds the scene.
        this(imageController, rendererType, icanvas, iuniverse, true);
        m_ActionController = actionController;
    }

    /**
     * Constructor - create the scene
     * @param imageController Parent image controller object
     * @param rendererType type of the renderer
     * @param icanvas Drawing canvas of external environment
     * @param iuniverse SimpleUniverse which holds 3D environment
     * @param createImplantControls true if we want to have the implants controlled at this renderer.
     */
    public CubeRenderer(ImageController imageController,
            int rendererType,
            Canvas3D icanvas,
            SimpleUniverse iuniverse, boolean createImplantControls) {
        // Plain assignments first; the overlay group and context must exist before initContext and
        // the scene building below use them.
        m_ImageController = imageController;
        m_RendererType = rendererType;
        m_OverlayGroup = new OrderedGroup();
        m_Context = new Context();

        // Without an outside canvas and universe the renderer makes its own: an offscreen canvas
        // as its drawing canvas, also published in the static RenderInitOffScreenCanvas3D, and a
        // separate onscreen canvas owned by a new SimpleUniverse.
        if (icanvas == null || iuniverse == null) {

            GraphicsConfigTemplate3D gct3d = new GraphicsConfigTemplate3D();
            GraphicsConfiguration config = GraphicsEnvironment
                    .getLocalGraphicsEnvironment().getDefaultScreenDevice()
                    .getBestConfiguration(gct3d);

            // The second Canvas3D argument true requests an offscreen canvas.
            this.canvas = new Canvas3D(config, true);
            RenderInitOffScreenCanvas3D = canvas;
            Canvas3D unicanvas = new Canvas3D(config, false);
            this.universe = new SimpleUniverse(unicanvas);
        } else {
            this.canvas = icanvas;
            this.universe = iuniverse;
        }

        m_CreateImplantControls = createImplantControls;

        // Order matters: initContext creates the attributes and the Volume that createSceneGraph
        // and the create branch methods read.
        initContext();
        setupSceneForRayTraceRendering();
    }

    /**
     * Builds a pick ray in virtual world coordinates for canvas pixel (x, y). With parallel
     * projection the origin is the pixel's offset from the canvas center, in meters on the image
     * plate, moved by the view platform transform, and the direction is the platform's negated Z
     * axis. Example: 800 pixels across a 0.4 m wide screen gives 0.0005 m per pixel, so x = 500
     * puts the origin 0.05 m right of center. With perspective the ray runs from the eye through
     * the pixel.
     */
    private PickRay createPickRay(Canvas3D canvas, int x, int y) {

        // The perspective toggle off means every ray is parallel to the view direction.
        boolean isParallelProjection = !(perspectiveAttr.getValue());

        Point3d eye_pos = new Point3d();
        Point3d mouse_pos = new Point3d();
        Vector3d direction = null;
        // Both points start in image plate coordinates: the eye from the canvas, the mouse point
        // from the pixel position.
        canvas.getCenterEyeInImagePlate(eye_pos);
        canvas.getPixelLocationInImagePlate(x, y, mouse_pos);
        if (isParallelProjection) {
            double width = canvas.getScreen3D().getPhysicalScreenWidth();
            double pixelSize = width / canvas.getSize().getWidth();
            Transform3D viewTransform = new Transform3D();
            universe.getViewingPlatform().getViewPlatformTransform().getTransform(viewTransform);
            Matrix4d matrix = new Matrix4d();
            viewTransform.get(matrix);
            // AWT y grows downward, so ypos is flipped to make up positive.
            double xpos = x - (canvas.getSize().getWidth() / 2.0);
            double ypos = (canvas.getSize().getHeight() / 2.0) - y;
            eye_pos.x = xpos * pixelSize;
            eye_pos.y = ypos * pixelSize;
            eye_pos.z = 0;
            viewTransform.transform(eye_pos);
            // get direction vector from viewTransform.
            direction = new Vector3d(-matrix.m02, -matrix.m12, -matrix.m22); // negated third column
        } else {
            // getImagePlateToVworld moves both points into the virtual world, so the difference
            // below is a world direction.
            Transform3D motion = new Transform3D();
            canvas.getImagePlateToVworld(motion);
            motion.transform(eye_pos);
            motion.transform(mouse_pos);
            direction = new Vector3d(mouse_pos);
            direction.sub(eye_pos);
        }

        // The direction is not normalized; its length is the distance between the two points.
        return new PickRay(eye_pos, direction);
    }

    /**
     * Each controlled shape redraws its own state from its model; order does not matter.
     */
    public void refreshControlledShapes() {
        for (int i = 0; i < m_ControlledImplants.size(); i++) {
            m_ControlledImplants.get(i).refresh();
        }
    }

    public void resetAxisRenderer() {
        m_Axis2DRenderer.reset();
    }

    /**
     * Renders the scene into an image through the offscreen canvas at OFF_SCREEN_SCALE times the
     * canvas size; createOffScreenCanvas must have run first. A canvas with a zero dimension gives
     * a 1x1 RGB image instead. getLocationOnScreen throws if the canvas is not showing.
     */
    public BufferedImage getCanvasImage() {
        Point loc = canvas.getLocationOnScreen();
        offScreenCanvas3D.setOffScreenLocation(loc);
        Dimension dim = canvas.getSize();
        dim.width *= OFF_SCREEN_SCALE;
        dim.height *= OFF_SCREEN_SCALE;
        if (dim.width > 0 && dim.height > 0) {
            BufferedImage bImage = offScreenCanvas3D.doRender(dim.width, dim.height);
            return bImage;
        } else {
            return new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        }
    }

    /**
     * Multiplier for the offscreen image size; 1 renders at canvas resolution.
     */
    private static final int OFF_SCREEN_SCALE = 1;
    /**
     * ARGB color table installed as the context's lookup table by initContext.
     */
    static final int[] defcolors = {-16777216, -16711423, -16645887, -16580095, -16514559, -16448766, -16383230,
            -16317693, -16251901, -16186364, -16120572, -16055036, -15989243, -15923707, -15857914, -15792378,
            -15726586, -15661049, -15595257, -15529720, -15463928, -15398392, -15332599, -15267063, -15201271,
            -15135734, -15069942, -15004405, -14938613, -14873076, -14807284, -14741748, -14675955, -14610419,
            -14544627, -14479090, -14413298, -14347761, -14281969, -14216433, -14150896, -14085104, -14019567,
            -13953775, -13888238, -13822446, -13756910, -13691117, -13625581, -13559789, -13494252, -13428460,
            -13362923, -13297131, -13231595, -13165802, -13100266, -13034473, -12968937, -12903145, -12837608,
            -12771816, -12706279, -12640487, -12574950, -12509158, -12443622, -12377829, -12312293, -12246500,
            -12180708, -12115172, -12049379, -11983843, -11918050, -11852258, -11786722, -11720929, -11655393,
            -11589600, -11524064, -11458272, -11392479, -11326943, -11261150, -11195358, -11129822, -11064029,
            -10998237, -10932700, -10866908, -10801372, -10735579, -10669787, -10604250, -10538458, -10472666,
            -10407129, -10341337, -10275544, -10210008, -10144216, -10078423, -10012887, -9947094, -9881302, -9815766,
            -9749973, -9684181, -9618388, -9552852, -9487060, -9421267, -9355731, -9289938, -9224146, -9158354,
            -9092817, -9027025, -8961232, -8895696, -8829904, -8764111, -8698319, -8632526, -8566990, -8501198,
            -8435405, -8369869, -8304076, -8238284, -8172492, -8106699, -8041163, -7975370, -7909578, -7844042,
            -7777993, -7712457, -7646664, -7580872, -7515336, -7449543, -7383751, -7317958, -7252422, -7186374,
            -7120837, -7055045, -6989252, -6923460, -6857668, -6792131, -6726339, -6660546, -6594754, -6529218,
            -6463169, -6397633, -6331840, -6266048, -6200256, -6134719, -6068671, -6003134, -5937086, -5871550,
            -5805757, -5739965, -5674172, -5608636, -5542588, -5477051, -5411259, -5345466, -5279674, -5213882,
            -5148089, -5082553, -5016504, -4950968, -4885176, -4819383, -4753591, -4687798, -4622006, -4556214,
            -4490421, -4424372, -4358577, -4292784, -4226734, -4160684, -4094889, -4028839, -3963045, -3896739,
            -3830944, -3764894, -3699100, -3633050, -3566999, -3500949, -3434899, -3369105, -3303054, -3237004,
            -3170953, -3105159, -3039108, -2973315, -2907008, -2841213, -2775163, -2709113, -2643062, -2577011,
            -2510961, -2444911, -2378859, -2313065, -2246759, -2180708, -2114913, -2048862, -1982556, -1916761,
            -1850710, -1784659, -1718609, -1652558, -1586507, -1520200, -1454150, -1388355, -1322304, -1255997,
            -1189946, -1123895, -1058101, -991793, -925742, -859691, -793385, -727333, -661282, -595487, -529180,
            -463130, -397078, -331027, -264720, -198669, -132617, -66566, -259};

    /**
     * Static and overwritten whenever a renderer builds its own offscreen canvas, so it holds the
     * most recent one.
     */
    public static Canvas3D RenderInitOffScreenCanvas3D = null;

    RawImage m_RawImage;
    /**
     * Written by setImageParameters and setRawImage and read by updateAnnotations; volatile so a
     * write on one thread is seen by readers on another.
     */
    volatile int m_RendererFactor;
    volatile int m_TexFactor;
    /**
     * Annotation scale set by setImageParameters as 1 / (floor(xDim) / m_TexFactor).
     */
    double m_SpaceVal;
    /**
     * Floor of the z size divided by the renderer factor, from setImageParameters.
     */
    int m_MaxZ;
    /**
     * Sleeve groups by implant id; null until the first addSleeve and set back to null by
     * removeSleeves.
     */
    HashMap<Integer, BranchGroup> m_Sleeves;

    /**
     * Plane collecting points through addPlanePoint; cleared once it returns its point list.
     */
    private SurgeryPlane m_CurrentSurgeryPlane;


	
	/**
	 * Registers the display attributes on m_Context and makes the Volume; the rest of the renderer
	 * reads these attributes, so this must run before any scene building.
	 */
	void initContext() 
	{
		coordSysAttr = new ToggleAttr("Coord Sys", true);
		m_Context.addAttr(coordSysAttr);
		voiBoxAttr = new ToggleAttr("Volume boundaries", false);
		m_Context.addAttr(voiBoxAttr);
		perspectiveAttr = new ToggleAttr("Perspective", false);
		m_Context.addAttr(perspectiveAttr);
		pseudoAttr = new ToggleAttr("Pseudo", false);
		m_Context.addAttr(pseudoAttr);
		
		showOverlayListAttr = new ToggleAttr("Show Overlay list", false);
		m_Context.addAttr(showOverlayListAttr);
		
		// Measurements, nerves and implants start shown; updateSwitches reapplies these flags.
		m_ShowMeasurements = true;
		m_ShowNerves = true;
		m_ShowImplants = true;
						
		transparencyAttr = new DoubleAttr("Transparency", 5.0);
		m_Context.addAttr(transparencyAttr);
		
		viewPtAttr = new CoordAttr("View Pt", new Point3d());
		m_Context.addAttr(viewPtAttr);
		
		m_ThresholdAttr = new IntAttr("Threshold", 1024);
		m_Context.addAttr(m_ThresholdAttr);
		
		m_Threshold2Attr = new IntAttr("Threshold2", 2048);
		m_Context.addAttr(m_Threshold2Attr);
		
		// Default: no blacking out			
		m_MaxGreyAttr = new IntAttr("MaxGreyValue", 255);
		m_Context.addAttr(m_MaxGreyAttr);
		
		// Explorer, surgery and compare families reuse the same vectors per axis and differ only
		// in name; colors are red for X, green for Y and blue for Z, with alpha 50 of 255 so the
		// planes stay translucent.
		m_XPlaneValueAttr = new PlanarShapeAttr("X Values", new Color(210,0,0,50), 
				new RxVector3(0.5,0.0,1.0), new RxVector3(0.0,0.0,1.0), new RxVector3(0.0,1.0,0.0));
		
		m_YPlaneValueAttr = new PlanarShapeAttr("Y Values", new Color(0,210,0,50), 
				new RxVector3(0.0,0.5,1.0), new RxVector3(0.0,0.0,1.0), new RxVector3(1.0,0.0,0.0));
		
		m_ZPlaneValueAttr = new PlanarShapeAttr("Z Values", new Color(30,60,200,50), 
				new RxVector3(0.0,0.0,0.5), new RxVector3(0.0,1.0,0.0), new RxVector3(1.0,0.0,0.0));
		
		m_SurgeryXPlaneValueAttr = new PlanarShapeAttr("SX Values", new Color(210,0,0,50), 
				new RxVector3(0.5,0.0,1.0), new RxVector3(0.0,0.0,1.0), new RxVector3(0.0,1.0,0.0));
		
		m_SurgeryYPlaneValueAttr = new PlanarShapeAttr("SY Values", new Color(0,210,0,50), 
				new RxVector3(0.0,0.5,1.0), new RxVector3(0.0,0.0,1.0), new RxVector3(1.0,0.0,0.0));
		
		m_SurgeryZPlaneValueAttr = new PlanarShapeAttr("SZ Values", new Color(30,60,200,50), 
				new RxVector3(0.0,0.0,0.5), new RxVector3(0.0,1.0,0.0), new RxVector3(1.0,0.0,0.0));

		m_CXPlaneValueAttr = new PlanarShapeAttr("CX Values", new Color(210,0,0,50), 
				new RxVector3(0.5,0.0,1.0), new RxVector3(0.0,0.0,1.0), new RxVector3(0.0,1.0,0.0));
		
		m_CYPlaneValueAttr = new PlanarShapeAttr("CY Values", new Color(0,210,0,50), 
				new RxVector3(0.0,0.5,1.0), new RxVector3(0.0,0.0,1.0), new RxVector3(1.0,0.0,0.0));
		
		m_CZPlaneValueAttr = new PlanarShapeAttr("CZ Values", new Color(30,60,200,50), 
				new RxVector3(0.0,0.0,0.5), new RxVector3(0.0,1.0,0.0), new RxVector3(1.0,0.0,0.0));
		
		m_SagittalPlaneValueAttr = new PlanarShapeAttr("Sagittal Values", new Color(210,0,0,50), 
				new RxVector3(0.5,0.0,1.0), new RxVector3(0.0,0.0,1.0), new RxVector3(0.0,1.0,0.0));
		m_AxialPAPlaneValueAttr = new PlanarShapeAttr("Axial Values PA", new Color(30,60,200,50), 
				new RxVector3(0.0,0.0,0.5), new RxVector3(0.0,1.0,0.0), new RxVector3(1.0,0.0,0.0));
		m_AxialCAPlaneValueAttr = new PlanarShapeAttr("Axial Values CA", new Color(30,60,200,50), 
				new RxVector3(0.0,0.0,0.5), new RxVector3(0.0,1.0,0.0), new RxVector3(1.0,0.0,0.0));
		
		// Panoramic, cross section and TMJ attributes start without data; callers fill them and
		// then call the matching update method.
		m_PanoramicPlaneValueAttr = new PanoramicShapeAttr("Panoramic Values", new Color(0,210,0,50), 
				null, 0, 0, 0.0);
		m_CrossSecPlaneValueAttr = new CrossSecShapeAttr("Cross Sec Values", new Color(210,0,0,50),
				null, 0.0, 0, 0, 0.0);
		m_TangentCrossSecPlaneValueAttr = new CrossSecShapeAttr("Tangent Cross Sec Values", new Color(255,0,255,50),
				null, 0.0, 0, 0, 0.0);
		m_ImplantCentricPlaneValueAttr = new CrossSecShapeAttr("Implant centric Values", new Color(210,0,0,50),
				null, 0.0, 0, 0, 0.0);
		m_ImplantCentricTangentPlaneValueAttr = new CrossSecShapeAttr("Implant centric tangent Values", new Color(0,204,255,50),
				null, 0.0, 0, 0, 0.0);

		m_AxialTMJPlaneValueAttr = new PlanarShapeAttr("Axial TMJ Values", new Color(30,60,200,50), 
				new RxVector3(0.0,0.0,0.5), new RxVector3(0.0,1.0,0.0), new RxVector3(1.0,0.0,0.0));
		
		m_RightPAPlaneValueAttr = new CrossSecShapeAttr("Right PA Values", new Color(0,210,0,50),
				null, 0.0, 0, 0, 0.0);
		m_LeftPAPlaneValueAttr = new CrossSecShapeAttr("Left PA Values", new Color(0,210,0,50),
				null, 0.0, 0, 0, 0.0);
		
		m_RightCrossPlaneValueAttr = new CrossSecShapeAttr("Right Cross Values", new Color(210,0,0,50),
				null, 0.0, 0, 0, 0.0);
		m_LeftCrossPlaneValueAttr = new CrossSecShapeAttr("Left Cross Values", new Color(210,0,0,50),
				null, 0.0, 0, 0, 0.0);


		// Standard color tables for our default cube
		m_Context.setColorLookupTable(defcolors);
		// On the first call there is no Volume yet and one is built on m_Context; on later calls
		// the existing Volume is reset.
		if (m_Volume != null) {
			if (m_Volume.hasData())
			{
			}
				m_Volume.resetData();
		} else {
			m_Volume = new Volume(m_Context);
		}
	}


	public Axis2DRenderer getAxis2DRenderer() { return m_Axis2DRenderer; }

	public Volume getVolume() { return m_Volume; }

	public Context getContext() { return m_Context; }

	
	/**
	 * Builds the whole graph: createSceneGraph makes the root and the attach groups, then one
	 * branch group per kind of content goes under m_DynamicAttachGroup. Children of that plain
	 * Group have no drawing order; the plane families go into a final OrderedGroup so later
	 * families draw over earlier ones.
	 */
	void setupSceneForRayTraceRendering() {
		// Create the scene graph
		m_Scene = createSceneGraph();
		// Capabilities have to be set before a node goes live, so detaching is allowed here while
		// the root is still unattached.
		m_Scene.setCapability(BranchGroup.ALLOW_DETACH);

		// Empties both attach groups; they are new at this point, so this only matters when the
		// method runs again.
		clearAttach();
		
		m_DynamicAttachGroup.addChild(createNerveBranchGP());
		
		m_DynamicAttachGroup.addChild(createImplantBranchGP());
		m_DynamicAttachGroup.addChild(createIOScanBranchGP());
		m_DynamicAttachGroup.addChild(createToothBranchGP());
		m_DynamicAttachGroup.addChild(createJawBranchGP());
		m_DynamicAttachGroup.addChild(createMarkerBranchGP());
		m_DynamicAttachGroup.addChild(createRegionBranchGP());

		// import 3D from file
		m_DynamicAttachGroup.addChild(createSTLImportBranchGP());
		
		// For being able to see X-ray planes
		m_DynamicAttachGroup.addChild(createOverlayBranchGP());

		m_DynamicAttachGroup.addChild(createMarkerSphereBranchGP());
		m_DynamicAttachGroup.addChild(createCephPointBranchGP());
		m_DynamicAttachGroup.addChild(createRootTipBranchGP());
		m_DynamicAttachGroup.addChild(createAnatomicLandmarkAnnotationBranchGP());
		m_DynamicAttachGroup.addChild(createRotationToolBranchGP());
		m_DynamicAttachGroup.addChild(createSegmentBranchGP());
		m_DynamicAttachGroup.addChild(createSurgicalPlaneBranchGP());
		m_DynamicAttachGroup.addChild(createJawSegmentationLimitingShapeBranchGP());
		m_DynamicAttachGroup.addChild(createHorizontalPlaneBranchGP());
		m_DynamicAttachGroup.addChild(createVerticalPlaneBranchGP());
		m_DynamicAttachGroup.addChild(createRotationAxisBranchGP());
		m_DynamicAttachGroup.addChild(createSurgeryReferenceCoordinateBranchGP());
		m_DynamicAttachGroup.addChild(createSurgicalSplintBranchGP());
		m_DynamicAttachGroup.addChild(createProModelImplantBranchGP());
		m_DynamicAttachGroup.addChild(createProModelScrewBranchGP());

		// Setup overlay group
		m_OverlayGroup.setCapability(OrderedGroup.ALLOW_CHILDREN_EXTEND);
		// Capabilities must be set before the group goes live so children can be added, read and
		// replaced afterwards.
		m_OverlayGroup.setCapability(OrderedGroup.ALLOW_CHILDREN_WRITE);
		m_OverlayGroup.setCapability(OrderedGroup.ALLOW_CHILDREN_READ);

		// First we want to miror our output, inverse Z -x y -z -x y z

		Transform3D tfx = new Transform3D();

		// Rows (0,1,0),(0,0,1),(1,0,0) map (x,y,z) to (y,z,x); inverted, the matrix maps (x,y,z)
		// to (z,x,y), so (1,2,3) becomes (3,1,2).
		Matrix3d matrix = new Matrix3d(0, 1, 0, 0, 0, 1, 1, 0, 0);

		matrix.invert();

		tfx.set(matrix);

		// This permutation holds only until setRawImage replaces the whole transform with a scale.
		m_TfxGroupRendering = new TransformGroup(tfx);


		// Branch group for root scenegraph for digital rendering

		m_BranchGroupRendering = new BranchGroup();

		// Set before going live so rendered content can be added and swapped and the group
		// detached later.
		m_BranchGroupRendering.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		m_BranchGroupRendering.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		m_BranchGroupRendering.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		m_BranchGroupRendering.setCapability(BranchGroup.ALLOW_DETACH);

		// Plug in group for rendering output
		m_TfxGroupRendering.addChild(m_BranchGroupRendering);

		// Make group that will hold both the content of the rendering and the view selection
		m_OverlayGroup.addChild(m_TfxGroupRendering);

		// Append overlay group to scene
		m_DynamicAttachGroup.addChild(m_OverlayGroup);
		
		// Order matters here - latter shapes are 'over' previously added shapes
		OrderedGroup og = new OrderedGroup();
		// Explorer planes come first, so surgery, panoramic, TMJ and compare planes draw over them
		// in that order.
		og.addChild(createExplorerPlaneBranchGP());
		og.addChild(createSurgerySlicePlaneBranchGP());
		og.addChild(createPanoramicPlaneBranchGP());
		og.addChild(createTMJPlaneBranchGP());
		og.addChild(createComparePlaneBranchGP());
		m_DynamicAttachGroup.addChild(og);

		// Sets every controlled shape to BCP swing mode; at construction the list is still empty,
		// so only shapes present when this runs are changed.
		setSwingControlMode();
	}


	public BranchGroup getScene(){ return m_Scene; }


	/**
	 * Returns the branch group under the rendering transform, not m_OverlayGroup, so children
	 * added to it get the rendering scale.
	 */
	public BranchGroup getOverlayGroup()
	{
		return m_BranchGroupRendering;
	}


	/**
	 * Creates the offscreen canvas used by getCanvasImage with a single-buffered configuration,
	 * copies the onscreen screen's pixel size and physical size so both project alike, and adds it
	 * to the universe's view so it renders the same scene.
	 */
	private OffScreenCanvas3D createOffScreenCanvas(Canvas3D onScreenCanvas3D)
	{
		GraphicsConfigTemplate3D template = new GraphicsConfigTemplate3D();
		template.setDoubleBuffer(GraphicsConfigTemplate3D.UNNECESSARY);
		GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment()
				.getDefaultScreenDevice().getBestConfiguration(template);

		offScreenCanvas3D = new OffScreenCanvas3D(gc, true);
		Screen3D sOn = onScreenCanvas3D.getScreen3D();
		Screen3D sOff = offScreenCanvas3D.getScreen3D();
		Dimension dim = sOn.getSize();
		dim.width = dim.width * 1;
		dim.height = dim.height * 1;
		sOff.setSize(dim);
		sOff.setPhysicalScreenWidth(sOn.getPhysicalScreenWidth() * 1.0);
		sOff.setPhysicalScreenHeight(sOn.getPhysicalScreenHeight() * 1.0);
		universe.getViewer().getView().addCanvas3D(offScreenCanvas3D);

		return offScreenCanvas3D;
	}



	/**
	 * Sets a preset camera rotation and tilt from the bit flags of viewKey
	 * (bit 1: side, bit 0: 30 degree offset direction, bit 2: tilt up or down).
	 * @param viewKey
	 */
	public void changeView(int viewKey)
	{
		double r = 0;
		double t = 0;
		// Bit 0 set turns the 30 degree offset toward 0 degrees, clear turns it away. Example:
		// viewKey 0 gives rotation 90 + 30 = 120 and tilt -30; viewKey 7 gives -90 + 30 = -60 and
		// tilt 30.
		if ((viewKey & 2) != 0)
		{
			r+=-90;
			if ((viewKey & 1) != 0)
			{
				r+=30;
			}
			else
			{
				r-=30;
			}
		}
		else
		{
			r+=90;
			if ((viewKey & 1) != 0)
			{
				r-=30;
			}
			else
			{
				r+=30;
			}
		}
		if ((viewKey & 4) != 0)
		{
			t+=30;
		}
		else
		{
			t-=30;
		}
		// Stored in radians and written back to the image controller, so a later
		// updateViewOperations reproduces the same view.
		m_Rotation = r*Math.PI/180;
		m_Tilt = t*Math.PI/180;

		m_ImageController.setRendRotation(m_Rotation);
		m_ImageController.setRendTilt(m_Tilt);
		
		changeView();
	}


	/**
	 * Copies the whole view state from the image controller: rotation, tilt, cut into m_Trans.x,
	 * scale and translation; then rebuilds the control volume and the camera.
	 */
	public void updateViewOperations()
	{
		m_Rotation = m_ImageController.getRendRotation();
		m_Tilt = m_ImageController.getRendTilt();
		double cut = m_ImageController.getRendCut();
		m_Trans.x = cut;
		m_Scale = m_ImageController.getRendScale();
		Vector3d translation = m_ImageController.getRendTranslation();
		m_MouseTranslate.setTranslation(translation);
		
		updateControllableVolume(translation);
		changeView();
	}


	/**
	 * Only records the translation and moves the control volume; the camera and the mouse behavior
	 * are not touched here.
	 */
	public void setTranslation(Vector3d translation)
	{
		// Tell the 3D scene-graph that the view translation has been changed
		m_ImageController.setRendTranslation(translation);
		// Update the 3D controllable volume
		updateControllableVolume(translation);
	}


	/**
	 * Recomputes the shared control volume: start from the unit cube at the texture offset, shift
	 * it by half the translation, then scale it by 2 about the origin. Example: translation x =
	 * 0.4 gives x from (-0.5+0.2)*2 = -0.6 to (0.5+0.2)*2 = 1.4.
	 */
	private void updateControllableVolume(Vector3d translation)
	{
		double ctrlVolScale = 2.0;
		// Reset the control volume
		m_ControlVolMin.set(m_TextureRenderingOffset.x,
				m_TextureRenderingOffset.y,m_TextureRenderingOffset.z);
		m_ControlVolMax.set(1.0+m_TextureRenderingOffset.x,
				1.0+m_TextureRenderingOffset.y,1.0+m_TextureRenderingOffset.z);
	
		// ..then translate it according to the translation vector passed
		m_ControlVolMin.x += translation.x/2.0;
		m_ControlVolMin.y += translation.y/2.0;
		m_ControlVolMin.z += translation.z/2.0;
		m_ControlVolMax.x += translation.x/2.0;
		m_ControlVolMax.y += translation.y/2.0;
		m_ControlVolMax.z += translation.z/2.0;
		m_ControlVolMin.scale(ctrlVolScale);
		m_ControlVolMax.scale(ctrlVolScale);
		ControlledShape3D.setControllableVolume(m_ControlVolMin,m_ControlVolMax);
	}

	
	/**
	 * White background when integration is set, black otherwise.
	 */
	public void onQuickshot(boolean integration)
	{
		if (integration)
				m_Background.setColor(new Color3f(Color.WHITE));
			else
				m_Background.setColor(new Color3f(Color.BLACK));
	}


	/**
	 * Places the camera. The eye starts on +X at distance 2 + transx, where transx is the cut plus
	 * (100*scale-90)*0.005, floored at -1.99 so the eye stays at least 0.01 from the center.
	 * Example: scale 1 and cut -0.8 give 0.05 - 0.8 = -0.75, an eye at (1.25,0,0). The eye is
	 * tilted about Y, rotated about Z, aimed at the origin with Z up, and the inverted look-at
	 * matrix becomes the view platform transform.
	 */
	public void changeView() {

		double transx = m_Trans.x;
		// Keep cutting plane position/size constant in terms of objects/voxels under scale transformation
		double help = (100*m_Scale-30-60)*0.005;
		transx += help;
		if (transx <= -1.99)
			transx = -1.99;

		Point3d eyePoint = new Point3d(2 + transx, 0, 0);
		
		// Tilt
		Transform3D tm = new Transform3D();
		tm.rotY(m_Tilt);
		tm.transform(eyePoint, eyePoint);
		
		// Rotation
		Transform3D rm = new Transform3D();
		rm.rotZ(m_Rotation);
		rm.transform(eyePoint, eyePoint);

		
		// Find the light direction from the view direction
		// in ViewPlatformTransf (=vp column, so get column idx 2 = third col)
		Transform3D viewTransform = new Transform3D();
		viewTransform.lookAt(eyePoint, new Point3d(0, 0, 0),
				new Vector3d(0, 0, 1));
		// lookAt yields a world-to-eye matrix while the view platform needs eye-to-world, hence
		// the inversion.
		viewTransform.invert();
		viewTransform.setScale(m_Scale);

		Matrix3f viewMatrix = new Matrix3f();
		Vector3f newDirection = new Vector3f();
		viewTransform.get(viewMatrix);
		viewMatrix.getColumn(2, newDirection);
		// Column 2 is the platform's Z axis, which points back toward the eye; negating it gives
		// the viewing direction, so the light shines from the camera.
		newDirection.negate();
		m_DirectionalLight.setDirection(newDirection);

		// Keep applying the viewTransform to the view even if the
		// mouse control has not been updated
		universe.getViewingPlatform().getViewPlatformTransform().setTransform(
				viewTransform);
	}

	
	/**
	 * Derives texture and space factors from the volume size. textureQuality 2 on a volume wider
	 * than 256 voxels forces texture factor 2 and renderer factor 1; otherwise the texture factor
	 * is 1. Example: 512x512x400 with rendererFactor 2 and quality 2 gives m_TexFactor 2,
	 * m_RendererFactor 1, xDim 256, m_SpaceVal 1/128 and m_MaxZ 200. A rendererFactor of 0 throws
	 * ArithmeticException in the integer divisions.
	 */
	public void setImageParameters(int xSize, int ySize, int zSize, int rendererFactor, int textureQuality, double pixelSize)
	{
		m_CubeVoxelSize = Math.max(xSize,Math.max(ySize,zSize));
		m_CubePixelSize = pixelSize;				
		m_RendererFactor = rendererFactor;

		switch (textureQuality)
		{
		case 2:
			if (xSize > 256)
			{
				m_TexFactor = 2;
				m_RendererFactor = 1;
			}
			else
			{
				m_TexFactor = 1;
			}
			break;
		default:
			m_TexFactor = 1;
		}

		// xSize / rendererFactor is integer division, so fractions are dropped before widening to
		// double; the parameter is used here, not the possibly overridden field.
		double xDim = xSize / rendererFactor;
		double yDim = ySize / rendererFactor;
		double zDim = zSize / rendererFactor;

		m_SpaceVal = xDim;
		if (yDim > m_SpaceVal)
			m_SpaceVal = yDim;
		if (zDim > m_SpaceVal)
			m_SpaceVal = zDim;

		m_SpaceVal = 1. / (Math.floor(xDim) / m_TexFactor);
		m_MaxZ = (int) Math.floor(zDim);
	}

    
	/**
	 * Loads a new volume: the 2D renderer's axis flags and textures are cleared so it reloads, the
	 * context is reinitialized, the Volume takes the 16-bit data, then the world scale, control
	 * volume, switches and explorer planes are refreshed. rawImage must not be null, since its
	 * maximum value is read unconditionally.
	 */
	public void setRawImage(RawImage rawImage, int rendererFactor, int textureQuality, double pixelSize) {

		// A non-null image pulls m_First back to 1 when it was larger.
		if (rawImage != null && m_Axis2DRenderer.m_First > 1) {
			m_Axis2DRenderer.m_First = 1;
		}
		
		m_Axis2DRenderer.m_XAxisLoaded = m_Axis2DRenderer.m_YAxisLoaded = m_Axis2DRenderer.m_ZAxisLoaded = false;
		m_Axis2DRenderer.m_TextureVolume.m_XTexLoaded =  m_Axis2DRenderer.m_TextureVolume.m_YTexLoaded =  m_Axis2DRenderer.m_TextureVolume.m_ZTexLoaded = false;
		m_Axis2DRenderer.m_TextureVolume.xTextures = m_Axis2DRenderer.m_TextureVolume.yTextures = m_Axis2DRenderer.m_TextureVolume.zTextures = null;
		
		m_MaxGreyAttr.set(rawImage.getMaxValue());
		m_Context.initialize();
		
		m_Volume.setRawData(rawImage.getData16(), rawImage.getHeight(), rawImage.getWidth(), rawImage.getNumFrames(), rendererFactor, textureQuality);
        m_RawImage = rawImage;
		m_RendererFactor =  rendererFactor;

        m_Axis2DRenderer.reloadNeeded = true;
        
		// Make world coordinate scaled by the voxel size to get rendering and overlay coords to match
		Transform3D tfxRendering = new Transform3D();
		// Rendering scale is frame count times pixel size and the overlay scale is its reciprocal.
		// Example: 400 frames at pixel size 0.2 give 80 and 1/80.
		tfxRendering.setScale(rawImage.getNumFrames() * pixelSize );
		m_TfxGroupRendering.setTransform(tfxRendering);
		Transform3D tfxOverlay = new Transform3D();
		tfxOverlay.setScale(1 / (rawImage.getNumFrames() * pixelSize ));
		m_TfxGroupOverlays.setTransform(tfxOverlay);
		
		// Volume bounding box that ShoreTool uses -- get bigger than rendering vol so shoretool can extend outside.
		double ctrlVolScale = 2;
		// Resets the shared control volume to -1 to 1 on every axis, dropping any translation
		// applied earlier by updateControllableVolume.
		m_ControlVolMin.set(m_TextureRenderingOffset.getX() , m_TextureRenderingOffset.getY(), m_TextureRenderingOffset.getZ());
		m_ControlVolMax.set(1 + m_TextureRenderingOffset.getX(), 1 + m_TextureRenderingOffset.getY(), 1 + m_TextureRenderingOffset.getZ());
		m_ControlVolMin.scale(ctrlVolScale);
		m_ControlVolMax.scale(ctrlVolScale);
		ControlledShape3D.setControllableVolume(m_ControlVolMin, m_ControlVolMax); // all controlled shapes use the same control volume
		
		// Switches and explorer planes are refreshed last, once the volume and scales are in
		// place.
		updateSwitches();
		
		updateExplorerPlanes();
	}

	
	/**
	 * Gets the region shapes keyed by region id.
	 * 
	 * @return the RegionShapes map
	 */
	public HashMap<Integer, RegionShape> getRegions(){
		// Returns the live map, not a copy; resetImage replaces it, so a caller holding the old
		// map keeps a stale one.
		return m_Regions;
	}

	
	/** Prepares the renderer for the next image and clears out all overlays */
	public void resetImage() {
		// Clears every kind of content for a new image: all measurement groups (null key), switch
		// children, branch maps (replaced by new empty ones), overlays and controlled shapes. It
		// then restores the default cut, reinitializes the context, resets the volume and
		// reapplies switch visibility.
		clearMeasurementAnnos(null);
		
		m_ImplantSwitch.removeAllChildren();
		m_IOScanSwitch.removeAllChildren();
		m_SurgicalSplintSwitch.removeAllChildren();
		m_ProModelImplantSwitch.removeAllChildren();
		m_ProModelScrewSwitch.removeAllChildren();
		m_ToothSwitch.removeAllChildren();
		m_JawsSwitch.removeAllChildren();
		m_MarkerSwitch.removeAllChildren();
		m_CephPointSwitch.removeAllChildren();
		m_RootTipSwitch.removeAllChildren();
        m_AnatomicLandmarkAnnotationSwitch.removeAllChildren();
		m_JawTrackingSphereSwitch.removeAllChildren();
		m_ImplantBranches = new Hashtable<Integer, RxBranchGroup>();
		m_ProModelScrewBranches = new Hashtable<Integer, RxBranchGroup>();
		m_IOScanBranches = new HashMap<Integer, RxBranchGroup>();
		m_SurgicalSplintBranches = new HashMap<Integer, RxBranchGroup>();
		m_SegmentBranches = new HashMap<Integer, RxBranchGroup>();
		m_ProModelImplantBranches = new HashMap<Integer, RxBranchGroup>();
		m_ToothBranches = new HashMap<Integer, RxBranchGroup>();
		m_CephPointBranches = new ArrayList<BranchGroup>();
		m_RootTipBranches = new ArrayList<BranchGroup>();
		m_NerveSwitch.removeAllChildren();
		m_Nerves = new Hashtable<Integer, NerveShape>();
		if (m_RegionSwitch != null) {
		  m_RegionSwitch.removeAllChildren();
		}
		m_Regions = new HashMap<Integer, RegionShape>();
		
		removeOverlays();
        m_ControlledImplants.clear();

        m_Regions = new HashMap<Integer, RegionShape>();

        m_JawBranches = new Vector<RxBranchGroup>();
        m_JawMarkerBranches = new Vector<RxBranchGroup>();
			// The default cut is written back to the image controller so the next
			// updateViewOperations keeps it.
			m_Trans = new Vector3d(-0.8, 0.0, 0.0);
			m_ImageController.setRendCut(m_Trans.x);
		
		m_Context.initialize();
		m_Volume.resetData();
		
		updateSwitches();
		
	}


	/** Removes all overlay shapes */
	public void removeOverlays() {
		m_OverlaySwitch.removeAllChildren();
	}

	
	/** Applies the current explorer plane values to the explorer planes */
	public void updateExplorerPlanes() {
		// Each plane takes the position and orientation kept in its attribute.
		m_XPlane.setValues(m_XPlaneValueAttr);
		m_YPlane.setValues(m_YPlaneValueAttr);
		m_ZPlane.setValues(m_ZPlaneValueAttr);
	}

	
	/** Applies the current surgery plane values to the surgery planes */
	public void updateSurgeryPlanes() {
		m_SurgeryXPlane.setValues(m_SurgeryXPlaneValueAttr);
		m_SurgeryYPlane.setValues(m_SurgeryYPlaneValueAttr);
		m_SurgeryZPlane.setValues(m_SurgeryZPlaneValueAttr);
	}

	

	/** Applies the current compare plane values to the compare planes */
	public void updateComparePlanes() {
		m_CXPlane.setValues(m_CXPlaneValueAttr);
		m_CYPlane.setValues(m_CYPlaneValueAttr);
		m_CZPlane.setValues(m_CZPlaneValueAttr);
	}

	
	/** Applies the current panoramic and cross section plane values; the cross section planes
	 * are only updated when their values changed. */
	public void updatePanoramicPlanes() {
		
		// Planar planes always take their values; cross section planes are reset only when
		// changed() reports a difference, and the implant centric tangent plane follows the
		// implant centric plane's test.
		boolean changed = false;
		m_SagittalPlane.setValues(m_SagittalPlaneValueAttr);
		m_AxialPlanePA.setValues(m_AxialPAPlaneValueAttr);
		m_AxialPlaneCA.setValues(m_AxialCAPlaneValueAttr);
		
		if (m_CrossSecPlane.changed(m_CrossSecPlaneValueAttr)) {
			m_CrossSecPlane.setValues(m_CrossSecPlaneValueAttr);
			changed = true;
		}
		
		if (m_TangentCrossSecPlane.changed(m_TangentCrossSecPlaneValueAttr)) {
			m_TangentCrossSecPlane.setValues(m_TangentCrossSecPlaneValueAttr);
			changed = true;
		}
		if (m_ImplantCentricPlane.changed(m_ImplantCentricPlaneValueAttr)) {
		    m_ImplantCentricPlane.setValues(m_ImplantCentricPlaneValueAttr);
		    m_ImplantCentricTangentPlane.setValues(m_ImplantCentricTangentPlaneValueAttr);
		    changed = true;
		}
		m_PanoramicPlane.setValues(m_PanoramicPlaneValueAttr);
	}


    public void updatePanoramicAutofocusPlane() {
        m_PanoramicPlane3D.setValues(m_PanoramicPlaneValueAttr);
    }


	
	/** Applies the current TMJ plane values to the TMJ planes */
	public void updateTMJPlanes() {
		m_AxialTMJPlane.setValues(m_AxialTMJPlaneValueAttr);
		m_RightPAPlane.setValues(m_RightPAPlaneValueAttr);
		m_LeftPAPlane.setValues(m_LeftPAPlaneValueAttr);
		m_RightCrossPlane.setValues(m_RightCrossPlaneValueAttr);
		m_LeftCrossPlane.setValues(m_LeftCrossPlaneValueAttr);
	}


	/** Sets the visibility of the explorer X, Y and Z planes. */
	public void onShowExplorerPlanes(boolean showX, boolean showY, boolean showZ) {
		// Hides the plane switches of each family whose Constant3D key check rejects "E", then
		// writes bit 0 of each explorer switch, its only child.
		clearOtherSwitches("E");

		m_ShowXPlane = showX;
		m_ShowYPlane = showY;
		m_ShowZPlane = showZ;


		// The edited mask is written back with setChildMask for the change to take effect.
		BitSet bitsetX = m_ExplorerPlaneSwitchX.getChildMask();
		bitsetX.set(0, m_ShowXPlane);
		m_ExplorerPlaneSwitchX.setChildMask(bitsetX);

		BitSet bitsetY = m_ExplorerPlaneSwitchY.getChildMask();
		bitsetY.set(0, m_ShowYPlane);
		m_ExplorerPlaneSwitchY.setChildMask(bitsetY);

		BitSet bitsetZ = m_ExplorerPlaneSwitchZ.getChildMask();
		bitsetZ.set(0, m_ShowZPlane);
		m_ExplorerPlaneSwitchZ.setChildMask(bitsetZ);

	}

	/** Sets the visibility of the surgery X, Y and Z planes. */
	public void onShowSurgeryPlanes(boolean showX, boolean showY, boolean showZ) {
		// Same pattern as the explorer version for the surgery slice planes, with key "SU".
		clearOtherSwitches("SU");
		
		m_ShowSurgeryXPlane = showX;
		m_ShowSurgeryYPlane = showY;
		m_ShowSurgeryZPlane = showZ;
		
		
		BitSet bitsetX = m_SurgeryPlaneSwitchX.getChildMask();
		bitsetX.set(0, m_ShowSurgeryXPlane);
		m_SurgeryPlaneSwitchX.setChildMask(bitsetX);
		
		BitSet bitsetY = m_SurgeryPlaneSwitchY.getChildMask();
		bitsetY.set(0, m_ShowSurgeryYPlane);
		m_SurgeryPlaneSwitchY.setChildMask(bitsetY);
		
		BitSet bitsetZ = m_SurgeryPlaneSwitchZ.getChildMask();
		bitsetZ.set(0, m_ShowSurgeryZPlane);
		m_SurgeryPlaneSwitchZ.setChildMask(bitsetZ);
		
	}


	/** Shows the sagittal, axial and panoramic planes as requested and hides the cross section planes. */
	public void onShowPanoramicPlanes(boolean showSagittal, boolean showPanoramic, boolean showAxial) {
		// Bits 2, 3 and 7 to 9 belong to the cross section view and are cleared; bit 4 shows the
		// flat panoramic, and bits 5 and 6 the 3D surface and wireframe, chosen by
		// m_PanoramicAutofocus.
		clearOtherSwitches("P");
		
		m_ShowAxialPAPlane = showAxial;
		m_ShowSagittalPlane = showSagittal;
		m_ShowPanoramicPlane = showPanoramic;

		BitSet bitsetPC = m_PanoramicPlaneSwitch.getChildMask();
		bitsetPC.set(0, m_ShowSagittalPlane);
		bitsetPC.set(1, m_ShowAxialPAPlane);
		bitsetPC.set(2, false);
		bitsetPC.set(3, false);
		bitsetPC.set(4, m_ShowPanoramicPlane && !m_PanoramicAutofocus);
		bitsetPC.set(5, m_ShowPanoramicPlane && m_PanoramicAutofocus);
		bitsetPC.set(6, m_ShowPanoramicPlane && m_PanoramicAutofocus);
		bitsetPC.set(7, false);
		bitsetPC.set(8, false);
		bitsetPC.set(9, false);
		
		m_PanoramicPlaneSwitch.setChildMask(bitsetPC);

	}


	
	/** Shows the cross section, tangent, implant centric, axial and panoramic planes as requested
	 * and hides the sagittal and panoramic axial planes. */
	public void onShowCrossSectionPlanes(boolean showCrossSec, boolean showPanoramic, boolean showAxial, boolean showTangentCrossSec, boolean implantCentric) {
		// Bits 0 and 1 belong to the panoramic view and are cleared. In implant centric mode the
		// plain and tangent cross sections are hidden and bits 8 and 9 show the implant centric
		// pair instead.
		clearOtherSwitches("C");
		
		m_ShowAxialCAPlane = showAxial;
		m_ShowCrossSecPlane = showCrossSec;
		m_ShowPanoramicPlane = showPanoramic;

		BitSet bitsetPC = m_PanoramicPlaneSwitch.getChildMask();
		bitsetPC.set(0, false);
		bitsetPC.set(1, false);
		bitsetPC.set(2, m_ShowAxialCAPlane);
		bitsetPC.set(3, m_ShowCrossSecPlane && !implantCentric);
		bitsetPC.set(4, m_ShowPanoramicPlane && !m_PanoramicAutofocus);
		bitsetPC.set(5, m_ShowPanoramicPlane && m_PanoramicAutofocus);
		bitsetPC.set(6, m_ShowPanoramicPlane && m_PanoramicAutofocus);
		bitsetPC.set(7, m_ShowCrossSecPlane && showTangentCrossSec && !implantCentric);
		bitsetPC.set(8, m_ShowCrossSecPlane && implantCentric);
		bitsetPC.set(9, m_ShowCrossSecPlane && implantCentric);
		
		m_PanoramicPlaneSwitch.setChildMask(bitsetPC);

	}


	
	/** Sets the visibility of the TMJ axial, PA and cross section planes. */
	public void onShowTMJPlanes(boolean showCrossSecs, boolean showPAs, boolean showAxial) {
		// Both PA planes share showPAs and both cross planes share showCrossSecs; bits 0 to 4
		// follow the switch child order.
		clearOtherSwitches("T");
		
		m_ShowTAPlane = showAxial;
		m_ShowPARPlane = showPAs;
		m_ShowPALPlane = showPAs;
		m_ShowCRPlane = showCrossSecs;
		m_ShowCLPlane = showCrossSecs;
		
		BitSet bitsetT = m_TMJPlaneSwitch.getChildMask();
		bitsetT.set(0, m_ShowTAPlane);
		bitsetT.set(1, m_ShowPARPlane);
		bitsetT.set(2, m_ShowPALPlane);
		bitsetT.set(3, m_ShowCRPlane);
		bitsetT.set(4, m_ShowCLPlane);

		m_TMJPlaneSwitch.setChildMask(bitsetT);

	}


    /** Replaces the jaw marker branch groups with the given ones. */
	public void updateJawMarkers(RxBranchGroup upperMarkers, RxBranchGroup lowerMarkers) {
		// Only replaces the list: groups in the old list stay attached unless detachMarkers ran
		// first, and the new ones appear after attachJawMarkers.
		m_JawMarkerBranches = new Vector<RxBranchGroup>();
		
		if (upperMarkers != null) {
			m_JawMarkerBranches.add(upperMarkers);
		}
		if (lowerMarkers != null) {
			m_JawMarkerBranches.add(lowerMarkers);
		}
	}

	
    /** Detaches the old jaw branch groups and replaces them with the given ones. */
	public void updateJaws(RxBranchGroup upperJaw, RxBranchGroup lowerJaw) {
		// Old jaw groups are detached before the list is replaced, unlike updateJawMarkers.
		if (m_JawBranches != null) {
			detachJaws();
		}
		m_JawBranches = new Vector<RxBranchGroup>();
		
		if (upperJaw != null) {
			m_JawBranches.add(upperJaw);
		}
		if (lowerJaw != null) {
			m_JawBranches.add(lowerJaw);
		}
	}


	/**
	 * Attaches each listed jaw group not yet under the switch and copies its visible flag into its
	 * mask bit; groups already attached keep their bit. Returns true when at least one group was
	 * attached.
	 */
	public boolean attachJaws() {
		boolean change = false;
		BitSet mask = m_JawsSwitch.getChildMask();
		for (RxBranchGroup bg : m_JawBranches) {
			// Attach the branch group if it isn't already attached.
			if (bg.attachToParent(m_JawsSwitch)) {
				
				change = true;
				int index = m_JawsSwitch.indexOfChild(bg);
				if (index >= 0) {
					// use just this jawbranch visible value.
					mask.set(index, bg.isVisible());
				}
			}
		}
		m_JawsSwitch.setChildMask(mask);
		return change;
	}

	
	/**
	 * Same as attachJaws for the jaw marker groups under the marker switch.
	 */
	public boolean attachJawMarkers() {
		boolean change = false;
		BitSet mask = m_MarkerSwitch.getChildMask();
		for (RxBranchGroup bg : m_JawMarkerBranches) {
			// Attach the branch group if it isn't already attached.
			if (bg.attachToParent(m_MarkerSwitch)) {
				change = true;
				int index = m_MarkerSwitch.indexOfChild(bg);
				if (index >= 0) {
					// use just this marker branch visible value.
					mask.set(index, bg.isVisible());
				}
			}
		}
		m_MarkerSwitch.setChildMask(mask);
		return change;
	}

	
	/**
	 * Both detach calls always run; the result is true when either removed anything.
	 */
	public boolean detachJawsAndMarkers() {
		boolean jawsDetached = false;
		boolean markersDetached = false;
		
		jawsDetached = detachJaws(); 
		markersDetached = detachMarkers();
		
		return jawsDetached || markersDetached;
	}


	/**
	 * Returns true when at least one marker group was detached.
	 */
	public boolean detachMarkers() {
		boolean changed = false; 
		for (RxBranchGroup bg : m_JawMarkerBranches) {
			if (bg.detachParent()) {
				changed = true;
			}
		}
		return changed;
	}


	public boolean detachJaws() {
		boolean changed = false; 
		for (RxBranchGroup bg : m_JawBranches) {
			if (bg.detachParent()) {
				changed = true;
			}
		}
		return changed;
	}

	
	
	/**
	 * Touches only bits 4 to 6, so the other panoramic and cross section bits keep their state.
	 */
	public void onPanoramicTypeChange(boolean set) {
		m_PanoramicAutofocus = set;
		
		BitSet bitsetPC = m_PanoramicPlaneSwitch.getChildMask();
		bitsetPC.set(4, m_ShowPanoramicPlane && !m_PanoramicAutofocus);
		bitsetPC.set(5, m_ShowPanoramicPlane && m_PanoramicAutofocus);
		bitsetPC.set(6, m_ShowPanoramicPlane && m_PanoramicAutofocus);
		
		m_PanoramicPlaneSwitch.setChildMask(bitsetPC);

	}

	
	/** Remove a nerve from the nerve map and the nerve switch */
	private void removeNerve(Integer nerveId) {
		m_Nerves.remove(nerveId);
		String ids = nerveId.toString();
		// Only the first child whose name equals the id string is removed.
		for(int i = 0, cnt = m_NerveSwitch.numChildren(); i < cnt; i++) {
			BranchGroup nbg = (BranchGroup) m_NerveSwitch.getChild(i);
			if (nbg.getName().equals(ids)) {
				m_NerveSwitch.removeChild(nbg);
				break;
			}
		}
	}

    
    /**
     * Hides every plane family the given module key does not own; null hides them all. Panoramic
     * and cross section keys share m_PanoramicPlaneSwitch, so either key spares it.
     */
    public void clearOtherSwitches(String selectedModule)
    {
        // clear explorer planes
        if ( (selectedModule == null) || (!Constant3D.keyOfExplorer( selectedModule) ) )
        {
            BitSet explorerPlaneMask = m_ExplorerPlaneSwitchX.getChildMask();
            explorerPlaneMask.set(0, false);
            m_ExplorerPlaneSwitchX.setChildMask( explorerPlaneMask );
            explorerPlaneMask = m_ExplorerPlaneSwitchY.getChildMask();
            explorerPlaneMask.set(0, false);
            m_ExplorerPlaneSwitchY.setChildMask( explorerPlaneMask );
            explorerPlaneMask = m_ExplorerPlaneSwitchZ.getChildMask();
            explorerPlaneMask.set(0, false);
            m_ExplorerPlaneSwitchZ.setChildMask( explorerPlaneMask );
        }
        
        // clear surgery planes
        if ( (selectedModule == null) || (!Constant3D.keyOfSurgery( selectedModule) ) )
        {
            BitSet surgeryPlaneMask = m_SurgeryPlaneSwitchX.getChildMask();
            surgeryPlaneMask.set(0, false);
            m_SurgeryPlaneSwitchX.setChildMask( surgeryPlaneMask );
            surgeryPlaneMask = m_SurgeryPlaneSwitchY.getChildMask();
            surgeryPlaneMask.set(0, false);
            m_SurgeryPlaneSwitchY.setChildMask( surgeryPlaneMask );
            surgeryPlaneMask = m_SurgeryPlaneSwitchZ.getChildMask();
            surgeryPlaneMask.set(0, false);
            m_SurgeryPlaneSwitchZ.setChildMask( surgeryPlaneMask );
        }
        
        // clear tmj planes
        if ( (selectedModule == null) || (!Constant3D.keyOfTMJ( selectedModule) ) )
        {
            BitSet tjmMask = m_TMJPlaneSwitch.getChildMask();
            tjmMask.clear();
            m_TMJPlaneSwitch.setChildMask( tjmMask );
        }
        
        // clear compare planes
        if ( (selectedModule == null) || (!Constant3D.keyOfSuperimpose( selectedModule) ) )
        {
            BitSet compareMask = m_ComparePlaneSwitch.getChildMask();
            compareMask.clear();
            m_ComparePlaneSwitch.setChildMask( compareMask );
        }
        
        // clear panoramic planes
        if ( (selectedModule == null) || ( (!Constant3D.keyOfPanoramic( selectedModule) )
                                            && (!Constant3D.keyOfCrossSec( selectedModule)) ) )
        {
            BitSet panoramicMask = m_PanoramicPlaneSwitch.getChildMask();
            panoramicMask.clear();
            m_PanoramicPlaneSwitch.setChildMask( panoramicMask );
        }
    }

    
        
    /**
     * Each of the four calls resets its own flags and clears other families through
     * clearOtherSwitches, so the compare bits 0 to 2 written afterwards are what remains shown
     * among these families.
     */
    public void onShowComparePlanes(boolean x, boolean y, boolean z)
    {   
        // clear all planes
        onShowExplorerPlanes(false, false, false);
        onShowPanoramicPlanes(false, false, false);
        onShowCrossSectionPlanes(false, false, false, false, false);
        onShowTMJPlanes(false, false, false);
        
        m_ShowCXPlane = x;
        m_ShowCYPlane = y;
        m_ShowCZPlane = z;
        
        BitSet compareMask = m_ComparePlaneSwitch.getChildMask();
        compareMask.set(0, m_ShowCXPlane );
        compareMask.set(1, m_ShowCYPlane );
        compareMask.set(2, m_ShowCZPlane );
        m_ComparePlaneSwitch.setChildMask( compareMask );
    }


    /**
     * Switches whole-switch visibility: CHILD_ALL shows every child whatever the mask, CHILD_NONE
     * hides them all.
     */
    public void onShowNerves(boolean show)
    {
        if (show)
        {
            m_NerveSwitch.setWhichChild( Switch.CHILD_ALL );
        }
        else
        {
            m_NerveSwitch.setWhichChild( Switch.CHILD_NONE );
        }
        m_ShowNerves = show;
    }

    
    public boolean getShowNerveInRendering()
    {
        return m_ShowNerves;
    }

    
    /**
     * Stores the module and reapplies the measurement filter for it.
     */
    public void setSelectedModule(String selectedModule)
    {
        m_SelectedModule = selectedModule;
        onShowMeasurements(m_ShowMeasurements, m_SelectedModule);
    }

    
    /**
     * With show on, keeps only the measurement groups whose name equals selectedModule; if the
     * field m_SelectedModule is null or no group matches, all are hidden. Example: groups named
     * "SU" and "P" with "SU" selected leave only bit 0 set. Regions are shown or hidden as a whole
     * together with the measurements.
     */
    public void onShowMeasurements(boolean show, String selectedModule)
    {
        if (show)
        {
            boolean showNone = true;
            BitSet mask = m_MeasurementSwitch.getChildMask();
            int cnt = m_MeasurementSwitch.numChildren();
            if ( m_SelectedModule != null)
            {
                for (int i = 0; i < cnt; ++i)
                {
                    Node n = m_MeasurementSwitch.getChild(i);
                    if (n instanceof BranchGroup)
                    {
                        BranchGroup bg = (BranchGroup) n;
                        if (bg.getName().equals(selectedModule))
                        {
                            mask.set(i, true);
                            showNone = false;
                        }
                        else
                        {
                            mask.set(i, false);
                        }
                    }
                }
            }
            if (showNone)
            {
                mask.clear();
            }
            m_MeasurementSwitch.setChildMask(mask);
            m_RegionSwitch.setWhichChild(Switch.CHILD_ALL);
        }
        else
        {
            BitSet mask = m_MeasurementSwitch.getChildMask();
            mask.clear();
            m_MeasurementSwitch.setChildMask(mask);
            m_RegionSwitch.setWhichChild(Switch.CHILD_NONE);
        }

        m_ShowMeasurements = show;
    }

    
    public void onShowImplants(boolean show)
    {
        if (show)
        {
            m_ImplantSwitch.setWhichChild(Switch.CHILD_ALL);
        }
        else
        {
            m_ImplantSwitch.setWhichChild(Switch.CHILD_NONE);
        }

        m_ShowImplants = show;
    }

    
    /**
     * An id of 0 addresses every scan. Only the groups' flags change; the switch mask follows on
     * the next onIOScanVisibilityChange or attachIOScans.
     */
    public void changeOScanVisibility(int oscanId, boolean visible)
    {
        for (RxBranchGroup bg : m_IOScanBranches.values())
        {
            int id = bg.getId();
            if ((oscanId == 0) || (id == oscanId))
            {
                bg.setVisible(visible);
            }
        }
    }

    
    /**
     * Same as the scan version: id 0 addresses every splint, and the mask follows on the next
     * sync.
     */
    public void changeSurgicalSplintVisibility(int surgicalSplintId, boolean visible)
    {
        for (RxBranchGroup bg : m_SurgicalSplintBranches.values())
        {
            int id = bg.getId();
            if ((surgicalSplintId == 0) || (id == surgicalSplintId))
            {
                bg.setVisible(visible);
            }
        }
    }

    
    /**
     * Id 0 addresses every segment; onSegmentVisibilityChanged copies the flags into the mask.
     */
    public void changeSegmentVisibility(int segmentId, boolean visible)
    {
        for (RxBranchGroup bg : m_SegmentBranches.values())
        {
            int id = bg.getId();
            if ((segmentId == 0) || (id == segmentId))
            {
                bg.setVisible(visible);
            }
        }
    }

    
    /**
     * Id 0 addresses every pro-model implant; onProModelImplantVisibilityChange copies the flags
     * into the mask.
     */
    public void changeProModelImplantVisibility(int proModelImplantId, boolean visible)
    {
        for (RxBranchGroup bg : m_ProModelImplantBranches.values())
        {
            int id = bg.getId();
            if ((proModelImplantId == 0) || (id == proModelImplantId))
            {
                bg.setVisible(visible);
            }
        }
    }


    
    /**
     * Each entry is matched against every tooth group, so a 0 anywhere in toothIds affects all
     * teeth.
     */
    public void changeToothVisibility(int[] toothIds, boolean visible)
    {
        for (int toothId : toothIds)
        {
            for (RxBranchGroup bg : m_ToothBranches.values())
            {
                int id = bg.getId();
                if ((toothId == 0) || (id == toothId))
                {
                    bg.setVisible(visible);
                }
            }
        }
    }


    /**
     * Copies each implant group's visible flag into the mask bit at its position; groups not under
     * the switch (index -1) are skipped and other bits keep their values.
     */
    public void onImplantVisibilityChange()
    {
        BitSet mask = m_ImplantSwitch.getChildMask();
        for (RxBranchGroup bg : m_ImplantBranches.values())
        {
            int index = m_ImplantSwitch.indexOfChild(bg);
            if (index >= 0)
            {
                mask.set(index, bg.isVisible());
            }
        }
        m_ImplantSwitch.setChildMask(mask);
    }

    
    public void onProModelScrewVisibilityChange()
    {
        BitSet mask = m_ProModelScrewSwitch.getChildMask();
        for (RxBranchGroup bg : m_ProModelScrewBranches.values())
        {
            int index = m_ProModelScrewSwitch.indexOfChild(bg);
            if (index >= 0)
            {
                mask.set(index, bg.isVisible());
            }
        }
        m_ProModelScrewSwitch.setChildMask(mask);
    }

    
    public void onIOScanVisibilityChange()
    {
        BitSet mask = m_IOScanSwitch.getChildMask();
        for (RxBranchGroup bg : m_IOScanBranches.values())
        {
            int index = m_IOScanSwitch.indexOfChild(bg);
            if (index >= 0)
            {
                mask.set(index, bg.isVisible());
            }
        }
        m_IOScanSwitch.setChildMask(mask);
    }

    
    public void onSurgicalSplintVisibilityChange()
    {
        BitSet mask = m_SurgicalSplintSwitch.getChildMask();
        for (RxBranchGroup bg : m_SurgicalSplintBranches.values())
        {
            int index = m_SurgicalSplintSwitch.indexOfChild(bg);
            if (index >= 0)
            {
                mask.set(index, bg.isVisible());
            }
        }
        m_SurgicalSplintSwitch.setChildMask(mask);
    }

    
    /**
     * Same sync for segments: only groups currently under the segment switch get a bit.
     */
    public void onSegmentVisibilityChanged()
    {
        BitSet mask = m_SegmentSwitch.getChildMask();
        for (RxBranchGroup bg : m_SegmentBranches.values())
        {
            int index = m_SegmentSwitch.indexOfChild(bg);
            if (index >= 0)
            {
                mask.set(index, bg.isVisible());
            }
        }
        m_SegmentSwitch.setChildMask(mask);
    }

    
    public void onProModelImplantVisibilityChange()
    {
        BitSet mask = m_ProModelImplantSwitch.getChildMask();
        for (RxBranchGroup bg : m_ProModelImplantBranches.values())
        {
            int index = m_ProModelImplantSwitch.indexOfChild(bg);
            if (index >= 0)
            {
                mask.set(index, bg.isVisible());
            }
        }
        m_ProModelImplantSwitch.setChildMask(mask);
    }

    
    public void onToothVisibilityChange()
    {
        BitSet mask = m_ToothSwitch.getChildMask();
        for (RxBranchGroup bg : m_ToothBranches.values())
        {
            int index = m_ToothSwitch.indexOfChild(bg);
            if (index >= 0)
            {
                mask.set(index, bg.isVisible());
            }
        }
        m_ToothSwitch.setChildMask(mask);
    }

    
    /**
     * Syncs the jaws and then the jaw markers, each against its own switch.
     */
    public void onJawSegmentationVisibilityChange()
    {
        BitSet mask = m_JawsSwitch.getChildMask();
        for (RxBranchGroup bg : m_JawBranches)
        {
            int index = m_JawsSwitch.indexOfChild(bg);
            if (index >= 0)
            {
                mask.set(index, bg.isVisible());
            }
        }
        m_JawsSwitch.setChildMask(mask);

        mask = m_MarkerSwitch.getChildMask();
        for (RxBranchGroup bg: m_JawMarkerBranches)
        {
            int index = m_MarkerSwitch.indexOfChild(bg);
            if (index >= 0)
            {
                mask.set(index, bg.isVisible());
            }
        }
        m_MarkerSwitch.setChildMask(mask);
    }

    
    /**
     * Detaches every scan first so each ends up under the switch exactly once, then reattaches all
     * of them and copies the visible flags into their fresh indices. Returns true when any attach
     * happened.
     */
    public boolean attachIOScans()
    {
        // It is possible such switches are attached few times at the same parent
        // just detach all and attach again as needed
        for (RxBranchGroup bg : m_IOScanBranches.values())
        {
            bg.detachParent();
        }
        
        BitSet mask = m_IOScanSwitch.getChildMask();
        boolean changed = false;
        for (RxBranchGroup bg : m_IOScanBranches.values())
        {
            if (bg.attachToParent(m_IOScanSwitch))
            {
                changed = true;
            }
            int index = m_IOScanSwitch.indexOfChild(bg);
            if (index >= 0)
            {
                mask.set(index, bg.isVisible());
            }
        }
        m_IOScanSwitch.setChildMask(mask);
        
        return changed;
    }

    
    /**
     * Always detaches the splints; they are put back only while module "SU" is selected. Outside
     * that module it returns true with nothing attached.
     */
    public boolean attachSurgicalSplints()
    {
        detachSurgicalSplints();
        if ((m_SelectedModule != null) && (m_SelectedModule.equals("SU")))
        {
            BitSet mask = m_SurgicalSplintSwitch.getChildMask();
            boolean changed = false;
            for (RxBranchGroup bg : m_SurgicalSplintBranches.values())
            {
                if (bg.attachToParent(m_SurgicalSplintSwitch))
                {
                    changed = true;
                }
                int index = m_SurgicalSplintSwitch.indexOfChild(bg);
                if (index >= 0)
                {
                    mask.set(index, bg.isVisible());
                }
            }
            m_SurgicalSplintSwitch.setChildMask(mask);
            return changed;
        }
        
        return true;
    }


    /**
     * Same rule as the splints: segments are attached only in module "SU", and true is returned
     * otherwise.
     */
    public boolean attachSegments()
    {
        detachSegments();
        if ((m_SelectedModule != null) && (m_SelectedModule.equals("SU")))
        {
            BitSet mask = m_SegmentSwitch.getChildMask();
            boolean changed = false;
            for (RxBranchGroup bg : m_SegmentBranches.values())
            {
                if (bg.attachToParent(m_SegmentSwitch))
                {
                    changed = true;
                }
                int index = m_SegmentSwitch.indexOfChild(bg);
                if (index >= 0)
                {
                    mask.set(index, bg.isVisible());
                }
            }
            m_SegmentSwitch.setChildMask(mask);
            return changed;
        }
        else
        {
            return true;
        }
    }

    
    /**
     * Same rule for pro-model implants: attached only in module "SU", true returned otherwise.
     */
    public boolean attachProModelImplants()
    {
        detachProModelImplants();
        if ((m_SelectedModule != null) && (m_SelectedModule.equals("SU")))
        {
            BitSet mask = m_ProModelImplantSwitch.getChildMask();
            boolean changed = false;
            for (RxBranchGroup bg : m_ProModelImplantBranches.values())
            {
                if (bg.attachToParent(m_ProModelImplantSwitch))
                {
                    changed = true;
                }
                int index = m_ProModelImplantSwitch.indexOfChild(bg);
                if (index >= 0)
                {
                    mask.set(index, bg.isVisible());
                }
            }
            m_ProModelImplantSwitch.setChildMask(mask);
            return changed;
        }
        return true;
    }

    
    /**
     * Detaches without touching the map, so a later attach can restore the same groups.
     */
    public void detachSurgicalSplints()
    {
        for (RxBranchGroup bg : m_SurgicalSplintBranches.values())
        {
            bg.detachParent();
        }
    }

    
    public void detachSegments()
    {
        for (RxBranchGroup bg : m_SegmentBranches.values())
        {
            bg.detachParent();
        }
    }

    
     public void detachProModelImplants()
    {
        for (RxBranchGroup bg : m_ProModelImplantBranches.values())
        {
            bg.detachParent();
        }
    }

    
    /**
     * Detach-then-attach pattern of attachIOScans applied to the tooth groups.
     */
    public boolean attachTeeth()
    {
        for (RxBranchGroup bg : m_ToothBranches.values())
        {
            bg.detachParent();
        }
        
        BitSet mask = m_ToothSwitch.getChildMask();
        boolean changed = false;
        for (RxBranchGroup bg : m_ToothBranches.values())
        {
            if (bg.attachToParent(m_ToothSwitch))
            {
                changed = true;
            }
            int index = m_ToothSwitch.indexOfChild(bg);
            if (index >= 0)
            {
                mask.set(index, bg.isVisible());
            }
        }
        m_ToothSwitch.setChildMask(mask);
        
        return changed;
    }

    
    /**
     * Detach-then-attach pattern applied to implants; the first loop tolerates null entries.
     */
    public boolean attachImplants()
    {
        for (RxBranchGroup bg : m_ImplantBranches.values())
        {
            if (bg != null) // null values can appear here
                bg.detachParent();
        }
        
        BitSet mask = m_ImplantSwitch.getChildMask();
        boolean changed = false;
        for (RxBranchGroup bg : m_ImplantBranches.values())
        {
            if (bg.attachToParent(m_ImplantSwitch))
            {
                changed = true;
            }
            int index = m_ImplantSwitch.indexOfChild(bg);
            if (index >= 0)
            {
                mask.set(index, bg.isVisible());
            }
        }
        m_ImplantSwitch.setChildMask(mask);
        
        return changed;
    }

    
    public boolean attachProModelScrews()
    {
        for (RxBranchGroup bg : m_ProModelScrewBranches.values())
        {
            if (bg != null) // null values can appear here
                bg.detachParent();
        }
        
        BitSet mask = m_ProModelScrewSwitch.getChildMask();
        boolean changed = false;
        for (RxBranchGroup bg : m_ProModelScrewBranches.values())
        {
            if (bg.attachToParent(m_ProModelScrewSwitch))
            {
                changed = true;
            }
            int index = m_ProModelScrewSwitch.indexOfChild(bg);
            if (index >= 0)
            {
                mask.set(index, bg.isVisible());
            }
        }
        m_ProModelScrewSwitch.setChildMask(mask);
        
        return changed;
    }

    
    /**
     * Detach-then-attach pattern applied to nerves; see the nerve switch for how the mask takes
     * effect.
     */
    public boolean attachNerves()
    {
        for (RxBranchGroup bg : m_NerveBranches.values())
        {
            bg.detachParent();
        }
        
        BitSet mask = m_NerveSwitch.getChildMask();
        boolean changed = false;
        for (RxBranchGroup bg : m_NerveBranches.values())
        {
            if (bg.attachToParent(m_NerveSwitch))
            {
                changed = true;
            }
            int index = m_NerveSwitch.indexOfChild(bg);
            if (index >= 0)
            {
                mask.set(index, bg.isVisible());
            }
        }
        m_NerveSwitch.setChildMask(mask);
        
        return changed;
    }


    /**
     * Returns the live map, not a copy.
     */
    public HashMap<Integer, RxBranchGroup> getIOScanDynamicBranchGroups()
    {
        return m_IOScanBranches;
    }


    /**
     * Sets the extension visibility on each controlled overlay in the list.
     */
    public void showImplantExtensions(boolean showExtension) 
    {
        for (ControlledShape3D shape : m_ControlledImplants)
        {
            if (shape instanceof ControlledOverlay3D)
            {
                ControlledOverlay3D imp = (ControlledOverlay3D) shape;
                imp.setExtensionVisible(showExtension);
            }
        }
    }

    
    /**
     * Sets the safety area visibility on each controlled overlay in the list.
     */
    public void showImplantSafetyArea(boolean showSafetyArea)
    {
        for (ControlledShape3D shape : m_ControlledImplants)
        {
            if (shape instanceof ControlledOverlay3D)
            {
                ControlledOverlay3D imp = (ControlledOverlay3D) shape;
                imp.setSafetyAreaVisible(showSafetyArea);
            }
        }
    }

    
    /**
     * Removes each sleeve group from the implant switch and then drops the whole map.
     */
    public void removeSleeves()
    {
        if (m_Sleeves != null)
        {
            for (BranchGroup bg : m_Sleeves.values())
            {
                m_ImplantSwitch.removeChild( bg );
            }
            m_Sleeves = null;
        }
    }



    /**
     * Builds a translucent sleeve for an implant: an outer and an inner cylinder body plus a flat
     * ring joining their top edges, with an angular gap when the sleeve has an opening, placed
     * above the implant in the implant's frame. An earlier sleeve for the same implant is removed
     * from the switch first.
     */
    public void addSleeve( ImplantModel implant, SleeveHolder sleeve ) {

        BranchGroup bg = null;

        if( m_Sleeves == null ) {
            m_Sleeves = new HashMap<Integer, BranchGroup>();

        } else {
            bg = m_Sleeves.get( implant.getId() );
            if( bg != null ) {
                m_ImplantSwitch.removeChild( bg );
            }

        }

        // The new group is registered in m_Sleeves before the implant group lookup below, so it is
        // stored even when the method returns without attaching it.
        bg = new BranchGroup();
        bg.setCapability( BranchGroup.ALLOW_DETACH );
        bg.setCapability( BranchGroup.ALLOW_CHILDREN_READ );
        bg.setCapability( BranchGroup.ALLOW_CHILDREN_WRITE );
        m_Sleeves.put( implant.getId(), bg );

        Appearance app = RxMeshTools.createImplantAppearance( implant.getColor(), true );

        TransparencyAttributes ta = new TransparencyAttributes();
        ta.setTransparency( 0.50f );
        // Screen-door transparency at 0.5 draws a stipple pattern instead of blending.
        ta.setTransparencyMode( TransparencyAttributes.SCREEN_DOOR );
        app.setTransparencyAttributes( ta );

        // Cylinder outer
        Cylinder cyl = new Cylinder( (float)(sleeve.collar_diam_outer / 2), (float)sleeve.collar_height, 1, 100, 1, app );
        // The outer cylinder has radius half the outer collar diameter, 100 segments around and 1
        // along its height. Its body is detached from the Cylinder because a Java 3D node can have
        // only one parent and it is added to another group below.
        Shape3D bod = cyl.getShape( Cylinder.BODY );
        cyl.removeAllChildren();

        TriangleStripArray tsa = (TriangleStripArray)bod.getGeometry();
        int strip_counts[] = new int[tsa.getNumStrips()];
        tsa.getStripVertexCounts( strip_counts );
        for( int sc : strip_counts ) {
            RxLogWriter.LOG.debug( "STRIP:" + sc );
        }

        // Only the first strip's coordinates are read; its vertex count also sizes the inner array
        // below, which matches because the inner cylinder uses the same division counts.
        float[] coordinates = new float[strip_counts[0] * 3];
        tsa.getCoordinates( 0, coordinates );
        RxLogWriter.LOG.debug( "GEOMETRY:" + bod.getGeometry().getClass().getName() + ":"
                + tsa.getNumStrips() + ":coords:" + coordinates.length );

        // Cylinder inner
        Appearance innerApp = RxMeshTools.createImplantAppearance( implant.getColor(), true );

        TransparencyAttributes innerTa = new TransparencyAttributes();
        innerTa.setTransparency( 0.50f );
        innerTa.setTransparencyMode( TransparencyAttributes.SCREEN_DOOR );
        innerApp.setTransparencyAttributes( innerTa );

        // The face cylinder and the plain inner cylinder differ only in their flags argument; the
        // face one supplies the drawn inner body and the plain one the coordinates for the ring.
        Cylinder innerCylFaces = new Cylinder( (float)(sleeve.collar_diam_inner / 2), (float)sleeve.collar_height, 5, 100, 1, innerApp );
        Cylinder innerCyl = new Cylinder( (float)(sleeve.collar_diam_inner / 2), (float)sleeve.collar_height, 1, 100, 1, innerApp );
        Shape3D innerShape = innerCyl.getShape( Cylinder.BODY );
        innerCyl.removeAllChildren();

        Shape3D innerBod = innerCylFaces.getShape( Cylinder.BODY );
        innerCylFaces.removeAllChildren();

        TriangleStripArray innerStrips = (TriangleStripArray)innerShape.getGeometry();

        float[] innerCoordinates = new float[strip_counts[0] * 3];
        innerStrips.getCoordinates( 0, innerCoordinates );
        RxLogWriter.LOG.debug( "GEOMETRY:" + innerShape.getGeometry().getClass().getName() );


        int maxcc = -1;
        int mincc = -1;
        boolean has_opening = false;
        // An opening exists only for a positive angle position. Angles map onto the 100 divisions
        // and are rounded down to even values. Example: position 90 and width 60 give
        // (60/360*100+0.5) = 17 and (120/360*100+0.5) = 33, so mincc 16 and maxcc 32.
        if( sleeve.open_angle_pos > 0.0 ) {
            has_opening = true;
            mincc = (int)( ( sleeve.open_angle_pos - sleeve.open_angle_width / 2 ) / 360.0 * 100.0 + 0.5 );
            maxcc = (int)( ( sleeve.open_angle_pos + sleeve.open_angle_width / 2 ) / 360.0 * 100.0 + 0.5 );
            // round down to even values
            mincc /= 2;
            mincc *= 2;
            maxcc /= 2;
            maxcc *= 2;
            RxLogWriter.LOG.debug( "sleeve:mincc:" + mincc + ":maxcc:" + maxcc );
        }

        // alternate the vertices of the outer and the inner cylinder
        float[] inner_top_coordinates = new float[coordinates.length];
        // The ring uses as many vertices as the outer strip; n ends up as that vertex count.
        int triangles = (coordinates.length / 3) - 2;

        Vector3d v0 = new Vector3d();
        Vector3d v1 = new Vector3d();
        Vector3d v2 = new Vector3d();

        int n = 0;
        // Even slots copy outer vertex j and odd slots copy inner vertex j-1, so the sequence runs
        // outer 0, inner 0, outer 2, inner 2 and so on: each pair takes the same even-indexed
        // vertex from both strips.
        for (int i = 0, j = 0; i < inner_top_coordinates.length; i +=3, j++ )
        {
            if ( (j % 2)==0 )
            {
                inner_top_coordinates[i + 0] = coordinates[i + 0] ;
                inner_top_coordinates[i + 1] = coordinates[i + 1] ;
                inner_top_coordinates[i + 2] = coordinates[i + 2] ;
            }
            else
            {
                inner_top_coordinates[i + 0] = innerCoordinates[i-3 +0] ;
                inner_top_coordinates[i + 1] = innerCoordinates[i-3 +1] ;
                inner_top_coordinates[i + 2] = innerCoordinates[i-3 +2] ;
            }
            n++;
        }
        // count the triangles outside the opening
        int count = 0;
        // Triangle k uses vertices k-2, k-1 and k; with an opening, k from mincc*2 up to maxcc*2
        // is left out. Example: mincc 16 and maxcc 32 drop k from 32 to 63.
        for( int k = 2; k < n; k++ ) {
            if( !has_opening || k < mincc * 2 || k >= maxcc * 2 ) {

                count++;
            }
        }

        RxLogWriter.LOG.debug( "TRIANGLES:" + triangles + ":NORMALS:" + n + ":V:" + strip_counts[0] + ":COUNT:" + count );
        int strip_counts2[] = new int[1];
        strip_counts2[0] =  count;

        // count triangles of three vertices each, carrying coordinates and normals.
        TriangleArray topArray = new TriangleArray( count * 3, TriangleArray.COORDINATES | TriangleArray.NORMALS );
        float[] top_coordinates_strip = new float[count * 3 * 3];

        // stripPos counts vertices and advances by 3 per triangle, so stripPos*3 addresses the
        // nine floats of each triangle.
        int stripPos = 0;
        for( int k = 2; k < n; k++ ) {
            if( !has_opening || k < mincc * 2 || k >= maxcc * 2 ) {
                top_coordinates_strip[stripPos * 3 + 0] = inner_top_coordinates[(k - 2) * 3 + 0];
                top_coordinates_strip[stripPos * 3 + 1] = inner_top_coordinates[(k - 2) * 3 + 1];
                top_coordinates_strip[stripPos * 3 + 2] = inner_top_coordinates[(k - 2) * 3 + 2];
                top_coordinates_strip[stripPos * 3 + 3] = inner_top_coordinates[(k - 1) * 3 + 0];
                top_coordinates_strip[stripPos * 3 + 4] = inner_top_coordinates[(k - 1) * 3 + 1];
                top_coordinates_strip[stripPos * 3 + 5] = inner_top_coordinates[(k - 1) * 3 + 2];
                top_coordinates_strip[stripPos * 3 + 6] = inner_top_coordinates[(k - 0) * 3 + 0];
                top_coordinates_strip[stripPos * 3 + 7] = inner_top_coordinates[(k - 0) * 3 + 1];
                top_coordinates_strip[stripPos * 3 + 8] = inner_top_coordinates[(k - 0) * 3 + 2];

                stripPos += 3;
            }
        }

        topArray.setCoordinates( 0, top_coordinates_strip );
        float[] top_normals = new float[count * 3 * 3];

        // Every ring vertex gets normal (0,1,0), so the ring is lit as a flat surface facing +Y.
        for (int i = 0; i < top_normals.length; i+=3 )
        {
            top_normals[i + 0] = 0 ;
            top_normals[i + 1] = 1 ;
            top_normals[i + 2] = 0 ;
        }

        topArray.setNormals( 0, top_normals );


        // Top outer
        Appearance topApp = RxMeshTools.createImplantAppearance( implant.getColor(), true );

        TransparencyAttributes topTa = new TransparencyAttributes();
        topTa.setTransparency( 0.50f );
        topTa.setTransparencyMode( TransparencyAttributes.SCREEN_DOOR );
        topApp.setTransparencyAttributes( topTa );

        // The ring gets its own appearance with the same translucency as the two bodies.
        Shape3D top = new Shape3D( topArray, topApp );

        // Without an implant group for this id, nothing is attached and the method ends here.
        RxBranchGroup rbg = m_ImplantBranches.get( implant.getId() );
        if( rbg == null ) {
            return;
        }
        ControlledOverlay3D ci3 = rbg.getControlledImplant3D();
        OverlayShape3D storedImplant = ci3.getImplantShape();

        RxLogWriter.LOG.debug( "IMPLANT LENGTH:" + implant.getlength_mm() );

        // Java 3D cylinders are centered on the origin along Y, so shifting by offset + half
        // height + implant length puts the sleeve's base at offset + implant length. Example:
        // length 10, offset 2 and height 4 center the sleeve at 14, spanning 12 to 16.
        Transform3D tf = new Transform3D();
        // move the sleeve upwards like the implant
        tf.setTranslation( new Vector3d( 0, sleeve.collar_offset + sleeve.collar_height/2
                + implant.getlength_mm(), 0 ) );

        TransformGroup tfxGrp2 = new TransformGroup( tf );
        tfxGrp2.setCapability( TransformGroup.ALLOW_CHILDREN_READ );
        tfxGrp2.setCapability( TransformGroup.ALLOW_CHILDREN_WRITE );
        tfxGrp2.setCapability( TransformGroup.ALLOW_CHILDREN_EXTEND );


        // Drawn in order inner body, outer body, ring, so the ring draws last.
        OrderedGroup og = new OrderedGroup();
        og.addChild( innerBod );
        og.addChild( bod );
        og.addChild( top );
        tfxGrp2.addChild( og );

        // The outer group takes the stored implant transform as it is at this moment, placing the
        // sleeve in the implant's frame.
        TransformGroup tfxGrp = new TransformGroup( storedImplant.getImplantTfx() );
        tfxGrp.setCapability( TransformGroup.ALLOW_CHILDREN_READ );
        tfxGrp.setCapability( TransformGroup.ALLOW_CHILDREN_WRITE );
        tfxGrp.setCapability( TransformGroup.ALLOW_CHILDREN_EXTEND );
        tfxGrp.addChild( tfxGrp2 );

        bg.addChild( tfxGrp );

        RxBranchGroup rxbg = m_ImplantBranches.get( implant.getId() );
        if( rxbg != null ) {
            RxLogWriter.LOG.debug( "CubeRenderer:addSleeve:adding to implant switch" );
            m_ImplantSwitch.addChild( bg );
        }

    }



    /**
     * Takes new implant and screw tables from the caller once ControlledShape3D reports adjustment
     * done; until then nothing changes. Both switches are emptied, surface overlays stay in the
     * controlled list and implants are re-added with their selection. Groups are not attached
     * here; attachImplants and attachProModelScrews do that.
     */
    public void updateImplants( int currentId, Hashtable<Integer, RxBranchGroup> implantBranches, Hashtable<Integer, RxBranchGroup> surgeryScrewBranches ) {

        if( !ControlledShape3D.getAdjustmentDone() ) {
            return;
        }

        m_ImplantSwitch.removeAllChildren();
        m_ProModelScrewSwitch.removeAllChildren();

        m_ImplantBranches = implantBranches;
        m_ProModelScrewBranches = surgeryScrewBranches;
        Vector<ControlledOverlay3D> newControlledImplants = new Vector<ControlledOverlay3D>();
        // Surface overlays stay; implant entries are dropped and re-added from the new table by
        // updateImplantSelectState.
        for( ControlledOverlay3D controlledImp : m_ControlledImplants ) {
            if( controlledImp.isSurfaceOverlay() ) {
                newControlledImplants.add( controlledImp );
            }
        }
        m_ControlledImplants = newControlledImplants;

        updateImplantSelectState( currentId );

    }



    /**
     * Adds each implant's controlled object once (Vector.contains uses equals) and selects only
     * the one whose overlay id equals currentId.
     */
    public void updateImplantSelectState( int currentId ) {

        // called from:
        // - updateImplants

        for( RxBranchGroup implantBranch : m_ImplantBranches.values() ) {
            ControlledOverlay3D controlledImplant = implantBranch.getControlledImplant3D();
            if( !m_ControlledImplants.contains( controlledImplant ) ) {
                m_ControlledImplants.addElement( controlledImplant );
            }
            controlledImplant.setSelected( currentId == controlledImplant.getOverlayID() );
        }
    }


    /**
     * Mirror of updateImplants for surface overlays: switches emptied, maps replaced, non-surface
     * shapes kept, surface shapes re-added with their selection.
     */
    public void updateSurfaceOverlays( int currentId, HashMap<Integer, RxBranchGroup> teethBranches, HashMap<Integer, RxBranchGroup> iosBranches,
            HashMap<Integer, RxBranchGroup> surgicalSplintBranches, HashMap<Integer, RxBranchGroup> promodelImplantBranches,
            HashMap<Integer, RxBranchGroup> segmentBranches ) {

        if( !ControlledShape3D.getAdjustmentDone() ) {
            return;
        }

        m_IOScanSwitch.removeAllChildren();
        m_ToothSwitch.removeAllChildren();
        m_SurgicalSplintSwitch.removeAllChildren();
        m_ProModelImplantSwitch.removeAllChildren();

        m_IOScanBranches = iosBranches;
        m_ToothBranches = teethBranches;
        m_SurgicalSplintBranches = surgicalSplintBranches;
        m_SegmentBranches = segmentBranches;
        m_ProModelImplantBranches = promodelImplantBranches;
        // make sure to get rid of those that are still in the list
        Vector <ControlledOverlay3D> newControlledImplants = new Vector <ControlledOverlay3D>(  );
        for ( ControlledOverlay3D controlledImp:m_ControlledImplants ) {
            if ( !controlledImp.isSurfaceOverlay() ) newControlledImplants.add( controlledImp );
        }
        m_ControlledImplants = newControlledImplants;

        updateSurfaceOverlaySelectState( currentId );
    }


    /**
     * Runs over IO scans, teeth, splints and segments; each controlled object is added once and
     * selected only when its overlay id equals currentId.
     */
    public void updateSurfaceOverlaySelectState( int currentId ) {
        // called from:
        // updateSurfaceOverlays

		for (RxBranchGroup implantBranch : m_IOScanBranches.values()) {
			ControlledOverlay3D controlledImplant = implantBranch
					.getControlledImplant3D();
			if (!m_ControlledImplants.contains(controlledImplant)) {
				
				m_ControlledImplants.addElement(controlledImplant);
			}
			controlledImplant.setSelected(currentId == controlledImplant
					.getOverlayID());
		}

        for( RxBranchGroup implantBranch : m_ToothBranches.values() ) {
            ControlledOverlay3D controlledImplant = implantBranch.getControlledImplant3D();
            if( !m_ControlledImplants.contains( controlledImplant ) ) {
                m_ControlledImplants.addElement( controlledImplant );
            }
            controlledImplant.setSelected( currentId == controlledImplant.getOverlayID() );
        }

        for( RxBranchGroup splintBranch : m_SurgicalSplintBranches.values() ) {
            ControlledOverlay3D controlledImplant = splintBranch.getControlledImplant3D();
            if( !m_ControlledImplants.contains( controlledImplant ) ) {
                m_ControlledImplants.addElement( controlledImplant );
            }
            controlledImplant.setSelected( currentId == controlledImplant.getOverlayID() );
        }

        for( RxBranchGroup segmentBranch : m_SegmentBranches.values() ) {
            ControlledOverlay3D controlledImplant = segmentBranch.getControlledImplant3D();
            if( !m_ControlledImplants.contains( controlledImplant ) ) {
                m_ControlledImplants.addElement( controlledImplant );
            }
            controlledImplant.setSelected( currentId == controlledImplant.getOverlayID() );
        }
    }


    /**
     * Empties the nerve switch and stores the new map; attachNerves puts the groups back.
     */
    public void updateNerves( int currentId, HashMap<Integer, RxBranchGroup> branches ) {
        m_NerveSwitch.removeAllChildren();

        m_NerveBranches = branches;

        // TODO: implement select state for nerves
    }




    /**
     * Forwards selection to the action controller; the constructor that takes none leaves it null.
     */
    public void setOverlaySelected( int id, OverlayModel.OverlayType type ) {
        m_ActionController.activateOverlay( id, type );
    }


    /**
     * Contrast, brightness and sharpening have no effect in this renderer.
     */
    @Override public void updateContrastAndBrightness( int contrast, int brightness ) {}


    @Override public void updateSharpen( int sharpen ) {}


    public void overlayMoved() {
        // notify the action controller that an overlay has been moved
        m_ActionController.notifyModelChange();
    }


    /**
     * Syncs the displayed regions with the given map in two passes. Regions missing from the map
     * or whose shape reports a change are removed first; then each map entry either gets its color
     * updated or, when not shown, is built and added. A changed region is therefore rebuilt, since
     * the first pass took it out of m_Regions. Regions without a rendering blob are skipped.
     */
    public void updateRegions( HashMap<Integer, RegionModel> regions, double pixelSize, int sizeX, int sizeY, int sizeZ, RotationMatrix rotation ) {

        // removing regions code takes care of deleted regions and regions that have been changed.
        Set<Integer> set = m_Regions.keySet();
        Iterator<Integer> i = set.iterator();

        // Ids are collected first and removed afterwards because removing from m_Regions while
        // iterating its key set would throw ConcurrentModificationException.
        Vector<Integer> removeList = new Vector<Integer>();

        while( i.hasNext() ) {
            Integer regionId = i.next();
            if( !regions.containsKey( regionId ) ) {
                removeList.add( regionId );
            } else {
                RegionShape storedRegion = m_Regions.get( regionId );
                RegionModel regionModel = regions.get( regionId );
                if( regionModel != null && storedRegion.changed( regionModel ) ) {
                    removeList.add( regionId );
                }
            }
        }

        for( Integer id : removeList ) {
            removeRegion( id );
        }

        // add the regions that are not shown yet

        set = regions.keySet();

        i = set.iterator();

        boolean create = false;

        while( i.hasNext() ) {
            Integer regionId = i.next();
            RegionModel regionModel = regions.get( regionId );
            create = false;

            if( m_Regions.containsKey( regionId ) ) {
                //region exists but colour may have changed
                RegionShape storedRegion = m_Regions.get( regionId );

                if( storedRegion.colorChanged( regionModel.getColor() ) ) {
                    storedRegion.changeColor( regionModel.getColor() );
                }

            } else {
                create = true;
            }

            if( regionModel != null && create ) {
                //it is not in the list of current regions
                //so create it and add it to the scene
                if( regionModel.getRendRegionBlob() == null ) {
                    continue;
                }
                BranchGroup bg = new BranchGroup();

                bg.setName( regionId.toString() );
                bg.setCapability( BranchGroup.ALLOW_DETACH );

                // pixel size does not take account of the scaling factors built into the panoramic, we only set the scale of the shape so only take the scaling
                // off of the region for volume renderer
                float rendScale = ( m_RendererType == 1 ) ? 1.0f : (float)( 1.0 / ( pixelSize * sizeX ) );
                // Type 1 uses the shape at physical size; other types divide by the volume width
                // in physical units. Example: pixel size 0.2 and sizeX 500 give scale 1/100.
                RegionShape regionShape = new RegionShape( m_RendererType, (float)pixelSize, regionModel );
                regionShape.createShape( regionModel, rendScale, rotation );

                m_Regions.put( regionId, regionShape );

                Transform3D transform = new Transform3D();

                RxVector3 corner = regionModel.getCorner(); // left hand corner of the region

                // Z is flipped as sizeZ - corner.z. Type 1 multiplies voxel corners by the pixel
                // size; other types divide by the size per axis. Example: corner (100,50,40) in a
                // 500x500x400 volume gives (0.2, 0.1, 0.9).
                if( m_RendererType == 1 ) {
                    transform.set( regionModel.getRendRotationMatrix() );
                    transform.setTranslation( new Vector3f( (float)( ( corner.x ) * pixelSize ), (float)( ( corner.y ) * pixelSize ),
                            (float)( ( sizeZ - corner.z ) * pixelSize ) ) );
                } else {
                    transform.set( regionModel.getRendRotationMatrix() );
                    transform.setTranslation( new Vector3f( (float)( ( corner.x ) / sizeX ), (float)( ( corner.y ) / sizeY ),
                            (float)( ( sizeZ - corner.z ) / sizeZ ) ) );

                }
                TransformGroup tfxGrp = new TransformGroup( transform );
                tfxGrp.setCapability( TransformGroup.ALLOW_CHILDREN_READ );
                tfxGrp.setCapability( TransformGroup.ALLOW_CHILDREN_WRITE );
                tfxGrp.setCapability( TransformGroup.ALLOW_CHILDREN_EXTEND );

                tfxGrp.addChild( regionShape.getShape() );

                bg.addChild( tfxGrp );
                // Compiled while still detached, then added to the region switch.
                bg.compile();
                m_RegionSwitch.addChild( bg );
            }
        }
    }


    /**
     * Drops the map entry and the first switch child named with the id.
     */
    private void removeRegion( Integer regionId ) {
        m_Regions.remove( regionId );

        String ids = regionId.toString();
        int cnt = m_RegionSwitch.numChildren();

        for( int i = 0; i < cnt; i++ ) {
            BranchGroup nbg = (BranchGroup)m_RegionSwitch.getChild( i );
            if( nbg.getName().equals( ids ) ) {
                m_RegionSwitch.removeChild( nbg );
                break;
            }
        }
    }


    /**
     * True when some controlled shape is selected, live, and an implant or generic crown;
     * visibility is not checked here, unlike the scan and tooth versions.
     */
    public boolean isAnyControlledImplantSelected() {
        // on key press commands, we want to know if the object the command is being applied to is
        // 1) an implant
        // 2) a generic crown
        // 3) that it is selected
        // 4) that it is live
        if( m_ControlledImplants != null ) {
            for( int i = 0; i < m_ControlledImplants.size(); i++ ) {
                ControlledOverlay3D ctrlShape = m_ControlledImplants.get( i );
                if( ctrlShape.isSelected() && ctrlShape.isLive() && ( ctrlShape.isImplant() || ctrlShape.isGenericCrown() ) ) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * True when a selected, visible, live dental model exists.
     */
    public boolean isAnyControlledIOScanSelected() {
        if( m_ControlledImplants != null ) {
            for( int i = 0; i < m_ControlledImplants.size(); i++ ) {
                ControlledOverlay3D ctrlShape = m_ControlledImplants.get( i );
                if( ctrlShape.isSelected() && ctrlShape.isVisible() && ctrlShape.isLive() && ctrlShape.isDentalModel() ) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * True when a selected, visible, live segmented tooth exists.
     */
    public boolean isAnyControlledToothSelected() {
        if( m_ControlledImplants != null ) {
            for( int i = 0; i < m_ControlledImplants.size(); i++ ) {
                ControlledOverlay3D ctrlShape = m_ControlledImplants.get( i );
                if( ctrlShape.isSelected() && ctrlShape.isVisible() && ctrlShape.isLive() && ctrlShape.isSegmentedTooth() ) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Returns the live vector; updateImplants and updateSurfaceOverlays replace it, so holders of
     * the old one keep a stale list.
     */
    public Vector<ControlledOverlay3D> getControlledShapes() {
        return m_ControlledImplants;
    }


    /**
     * Shape3D with geometry read and write capabilities set at construction, so its geometry can
     * be read and replaced after it is live.
     */
    private class PMShape3D extends Shape3D {
        public PMShape3D() {
            setCapability( ALLOW_GEOMETRY_READ );
            setCapability( ALLOW_GEOMETRY_WRITE );
        }

        public PMShape3D( Geometry geometry, Appearance appearance ) {
            super( geometry, appearance );
            setCapability( ALLOW_GEOMETRY_READ );
            setCapability( ALLOW_GEOMETRY_WRITE );
        }


        @Override protected void finalize() {}
    }



    /**
     * picks the plane closest to the camera that is hit by the given ray.
     *
     * @param ray
     * 		- the ray starting at the current eye_position pointing in the mouse looking direction
     *
     * @return the plane that has been hit, null if none
     */
    public SurgeryPlane getPickedSurgicalPlane( Point3d eye_pos, Vector3d ray ) {

        // Every plane in a visible group is first unmarked and tested with rayHitsPlane; children
        // masked off in the switch are skipped entirely.
        Enumeration e = m_SurgicalPlaneSwitch.getAllChildren();
        ArrayList<SurgeryPlane> hitPlanes = new ArrayList<SurgeryPlane>();

        while( e.hasMoreElements() ) {
            Object o = e.nextElement();
            if( o == null || !( o instanceof BranchGroup ) ) {continue;}
            BranchGroup bg = (BranchGroup)o;
            // we polled the children of the switch not the currently active ones so have
            // to take only those which are visible
            int index = m_SurgicalPlaneSwitch.indexOfChild( bg );
            BitSet mask = m_SurgicalPlaneSwitch.getChildMask();
            // getAllChildren returns every child whatever the mask, so the mask bit is checked
            // here.
            if( mask.get( index ) == false ) {continue;}
            if( bg.getChild( 0 ) == null || !( bg.getChild( 0 ) instanceof OrderedGroup ) ) {continue;}
            OrderedGroup og = (OrderedGroup)bg.getChild( 0 );
            Enumeration e_og = og.getAllChildren();
            while( e_og.hasMoreElements() == true ) {
                Object o_og = e_og.nextElement();
                if( o_og == null || !( o_og instanceof SurgeryPlane ) ) {continue;}
                SurgeryPlane surgeryPlane = (SurgeryPlane)o_og;
                // All tested planes lose their highlight first, so at most one plane ends up
                // marked.
                surgeryPlane.mouseIsOver( false ); // make sure they all get turned off initially
                Shape3D planeShape = surgeryPlane.getPlaneShape();
                if( planeShape != null ) {
                    // does it hit the plane?
                    if( surgeryPlane.rayHitsPlane( eye_pos, ray ) ) {
                        hitPlanes.add( surgeryPlane );
                    }
                }
            } // end while

        } // end while
        SurgeryPlane pickedPlane = null;
        // Among the hits, the one whose intersection lies nearest eye_pos wins; hits 100000 or
        // farther away are never chosen.
        if( hitPlanes.size() > 0 ) {
            // choose the one closest to camera
            double distance = 100000.0;
            int selectedIndex = -1;
            for( int i = 0; i < hitPlanes.size(); i++ ) {
                SurgeryPlane plane = hitPlanes.get( i );
                double dist = eye_pos.distance( new Point3d( plane.getIntersection() ) );
                if( dist < distance ) {
                    distance = dist;
                    selectedIndex = i;
                }
            }
            if( selectedIndex != -1 ) {
                pickedPlane = hitPlanes.get( selectedIndex );
                pickedPlane.mouseIsOver( true );
            }
        }

        return pickedPlane;
    }



	/**
	 * unpicks all control points of the visible surgical planes and returns
	 * the first one hit by the ray, marking it as picked
	 */
	public Osteotomy.ControlPoint getPickedPlanePoint(Point3d eye_pos, Vector3d ray, boolean isAltDown) {
		// Two passes over visible planes: the first unpicks every control point, the second marks
		// and returns the first point whose sphere the ray hits, in child order rather than by
		// distance. Null when none is hit.
		@SuppressWarnings("unchecked") 
		Enumeration<BranchGroup> e = m_SurgicalPlaneSwitch.getAllChildren();
		while (e.hasMoreElements()) {
			BranchGroup bg;
			Object o = e.nextElement();
			if(o != null && o instanceof BranchGroup) {
				bg = (BranchGroup) o;
			} else {
				continue;
			}
			int index = m_SurgicalPlaneSwitch.indexOfChild(bg);
			BitSet mask = m_SurgicalPlaneSwitch.getChildMask();
			if(!mask.get(index)) continue;
			if(bg.getChild(0) == null ||
					!(bg.getChild(0) instanceof OrderedGroup)) continue;
			OrderedGroup og = (OrderedGroup) bg.getChild(0);
			@SuppressWarnings("unchecked")
			Enumeration<Object> e_og = og.getAllChildren();
			while (e_og.hasMoreElements()) {
				Object o_og = e_og.nextElement();
				if(o_og != null && o_og instanceof Osteotomy.ControlPoint) {
					Osteotomy.ControlPoint controlPoint =	(Osteotomy.ControlPoint)o_og;
					controlPoint.pointPicked(false, isAltDown);
				}
			}
		}
		e = m_SurgicalPlaneSwitch.getAllChildren();
		while (e.hasMoreElements()) {
			BranchGroup bg;
			Object o = e.nextElement();
			if(o != null && o instanceof BranchGroup) {
				bg = (BranchGroup) o;
			} else {
				continue;
			}
			int index = m_SurgicalPlaneSwitch.indexOfChild(bg);
			BitSet mask = m_SurgicalPlaneSwitch.getChildMask();
			if(!mask.get(index)) continue;
			if(bg.getChild(0) == null ||
					!(bg.getChild(0) instanceof OrderedGroup)) continue;
			OrderedGroup og = (OrderedGroup) bg.getChild(0);
			@SuppressWarnings("unchecked")
			Enumeration<Object> e_og = og.getAllChildren();
			while (e_og.hasMoreElements()) {
				Object o_og = e_og.nextElement();
				if(o_og != null && o_og instanceof Osteotomy.ControlPoint) {
					Osteotomy.ControlPoint controlPoint =	(Osteotomy.ControlPoint)o_og;
					if(SurgeryMath.rayIntersectsSphere(
							controlPoint.getControlPoint(),
							controlPoint.getRadius(),
							ray, eye_pos)) {
						controlPoint.pointPicked(true, isAltDown);
						return controlPoint;
					}
				}
			}
		}
		return null;
	}


	/**
	 * returns the surgical planes that have an id, keyed by that id
	 */
	public HashMap<Integer, 
	SurgeryPlane> getManualSurgicalPlanes() {
		// Includes planes from hidden groups too; planes with id -1 are left out, and a repeated
		// id keeps the last plane found.
		@SuppressWarnings("unchecked") 
		Enumeration<BranchGroup> e = m_SurgicalPlaneSwitch.getAllChildren();
		HashMap<Integer, SurgeryPlane> planes = 
		new HashMap<Integer, SurgeryPlane>();
		while (e.hasMoreElements()) {
			BranchGroup bg;
			Object o = e.nextElement();
			if(o != null && o instanceof BranchGroup) {
				bg = (BranchGroup) o;
			} else {
				continue;
			}
			if(bg.getChild(0) == null ||
					!(bg.getChild(0) instanceof OrderedGroup)) continue;
			OrderedGroup og = (OrderedGroup) bg.getChild(0);
			@SuppressWarnings("unchecked")
			Enumeration<Object> e_og = og.getAllChildren();
			while (e_og.hasMoreElements()) {
				Object o_og = e_og.nextElement();
				if(o_og != null && o_og instanceof SurgeryPlane) {
					SurgeryPlane surgeryPlane = (SurgeryPlane)o_og;
					if(surgeryPlane.getId() != -1) {
						planes.put(surgeryPlane.getId(), surgeryPlane);
					}
				}
			}
		}
		return planes;
	}


	/**
	 * returns the selected surgical plane
	 */
	public SurgeryPlane getSelectedSurgicalPlane() {
		// First selected plane in child order, visible or not; null when none is selected.
		@SuppressWarnings("unchecked") 
		Enumeration<BranchGroup> e = m_SurgicalPlaneSwitch.getAllChildren();
		while (e.hasMoreElements()) {
			BranchGroup bg;
			Object o = e.nextElement();
			if(o != null && o instanceof BranchGroup) {
				bg = (BranchGroup) o;
			} else {
				continue;
			}
			if(bg.getChild(0) == null ||
					!(bg.getChild(0) instanceof OrderedGroup)) continue;
			OrderedGroup og = (OrderedGroup) bg.getChild(0);
			@SuppressWarnings("unchecked")
			Enumeration<Object> e_og = og.getAllChildren();
			while (e_og.hasMoreElements()) {
				Object o_og = e_og.nextElement();
				if(o_og != null && o_og instanceof SurgeryPlane) {
					SurgeryPlane surgeryPlane = (SurgeryPlane)o_og;
					if(surgeryPlane.isSelected()) {
						return surgeryPlane;
					}
				}
			}
		}
		return null;
	}


	/**
	 * removes the given surgical plane
	 */
	public void removeSurgicalPlane(SurgeryPlane plane) {
		// Removes the whole branch group holding the matching plane and returns at once, so at
		// most one group goes.
		@SuppressWarnings("unchecked") 
		Enumeration<BranchGroup> e = m_SurgicalPlaneSwitch.getAllChildren();
		while (e.hasMoreElements()) {
			BranchGroup bg;
			Object o = e.nextElement();
			if(o != null && o instanceof BranchGroup) {
				bg = (BranchGroup) o;
			} else {
				continue;
			}
			if(bg.getChild(0) == null ||
					!(bg.getChild(0) instanceof OrderedGroup)) continue;
			OrderedGroup og = (OrderedGroup) bg.getChild(0);
			@SuppressWarnings("unchecked")
			Enumeration<Object> e_og = og.getAllChildren();
			while (e_og.hasMoreElements()) {
				Object o_og = e_og.nextElement();
				if(o_og != null && o_og instanceof SurgeryPlane) {
					SurgeryPlane surgeryPlane = (SurgeryPlane)o_og;
					if(surgeryPlane.equals(plane)) {
						m_SurgicalPlaneSwitch.removeChild(bg);
						return;
					}
				}
			}
		}
	}


	/**
	 * unselect all surgical plane
	 */
	public void unselectAllSurgicalPlanes() {
		// Clears selection on every plane, hidden ones included.
		@SuppressWarnings("unchecked") 
		Enumeration<BranchGroup> e = m_SurgicalPlaneSwitch.getAllChildren();
		ArrayList<SurgeryPlane> planes = 
		new ArrayList<SurgeryPlane>();
		while (e.hasMoreElements()) {
			BranchGroup bg;
			Object o = e.nextElement();
			if(o != null && o instanceof BranchGroup) {
				bg = (BranchGroup) o;
			} else {
				continue;
			}
			if(bg.getChild(0) == null ||
					!(bg.getChild(0) instanceof OrderedGroup)) continue;
			OrderedGroup og = (OrderedGroup) bg.getChild(0);
			@SuppressWarnings("unchecked")
			Enumeration<Object> e_og = og.getAllChildren();
			while (e_og.hasMoreElements()) {
				Object o_og = e_og.nextElement();
				if(o_og != null && o_og instanceof SurgeryPlane) {
					SurgeryPlane surgeryPlane = (SurgeryPlane)o_og;
					surgeryPlane.setSelected(false);
				}
			}
		}
	}


	/**
	 * returns the overlays
	 */
	public ArrayList<Overlay> getOverlays() {
		// Collects overlays from children laid out as addOverlay builds them and skips the rest;
		// the list is new on every call.
		ArrayList<Overlay> overlays = new ArrayList<Overlay>();
		@SuppressWarnings("unchecked") 
		Enumeration<BranchGroup> e = 
		m_OverlaySwitch.getAllChildren();
		while (e.hasMoreElements()) {
			BranchGroup bg;
			Object o = e.nextElement();
			if(o != null && o instanceof BranchGroup) {
				bg = (BranchGroup) o;
			} else {
				continue;
			}
			if(bg.getChild(0) == null ||
					!(bg.getChild(0) instanceof TransformGroup)) continue;
			TransformGroup tg = (TransformGroup) bg.getChild(0);
			if(tg.getChild(0) == null ||
					!(tg.getChild(0) instanceof Shape3D)) continue;
			Shape3D shape = (Shape3D) tg.getChild(0);
			if(shape.getUserData() == null ||
					!(shape.getUserData() instanceof Overlay)) continue;
			overlays.add((Overlay)shape.getUserData());
		}
		return overlays;
	}



	/**
	 * deletes the overlay from the CubeRenderer
	 */
	public void deleteOverlay(Overlay overlay) {
		// Removes every overlay group whose proface image id equals the given one, then asks the
		// JVM to run pending finalizers.
		@SuppressWarnings("unchecked") 
		Enumeration<BranchGroup> e = 
		m_OverlaySwitch.getAllChildren();
		while (e.hasMoreElements()) {
			BranchGroup bg;
			Object o = e.nextElement();
			if(o != null && o instanceof BranchGroup) {
				bg = (BranchGroup) o;
			} else {
				continue;
			}	
			if(bg.getChild(0) == null ||
					!(bg.getChild(0) instanceof TransformGroup)) continue;
			TransformGroup tg = (TransformGroup) bg.getChild(0);
			if(tg.getChild(0) == null ||
					!(tg.getChild(0) instanceof Shape3D)) continue;
			Shape3D shape = (Shape3D) tg.getChild(0);
			if(shape.getUserData() == null ||
					!(shape.getUserData() instanceof Overlay)) continue;
			Overlay curOverlay = (Overlay)shape.getUserData();
			if(curOverlay.getPfImageID() == overlay.getPfImageID()) {
				m_OverlaySwitch.removeChild(bg);
			}
		}

		System.runFinalization();
	}


	/**
	 * adds overlay
	 */
	public void addOverlay(SurfaceModel sm) {
		// Does nothing while no image is available. The surface shape gets its Overlay as user
		// data so the lookups can find it, sits under the proface to CBCT transform, and its mask
		// bit follows the model's visible flag.
		if(m_ImageController.imageAvailable()){
			RxLogWriter.LOG.error("CubeRenderer:addOverlay()");
			Overlay overlay = sm.getOverlay();
			Shape3D overlayShape = sm.getShape3D();
			overlayShape.setUserData(overlay);

			TransformGroup tfxGrp = new TransformGroup();
			tfxGrp.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
			tfxGrp.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
			tfxGrp.addChild(overlayShape);

			Transform3D tfx = ImageController.getProfaceToCbctTransform(sm, 
					m_ImageController.getCImage());
			tfxGrp.setTransform(tfx);

			BranchGroup bg = new BranchGroup();
			bg.setCapability(BranchGroup.ALLOW_DETACH);
			bg.setCapability(15);
			bg.setCapability(19);
			bg.addChild(tfxGrp);
			bg.compile();
			m_OverlaySwitch.addChild(bg);
			int indexOfChild = 
				m_OverlaySwitch.indexOfChild(bg);
			BitSet mask = m_OverlaySwitch.getChildMask();
			mask.set(indexOfChild,sm.isVisible());
			m_OverlaySwitch.setChildMask(mask);
		}
	}


	/**
	 * updates the transform and visibility of the overlay
	 */
	public void updateOverlay(SurfaceModel sm) {
		// Updates the first group whose overlay has the same proface image id: its transform is
		// recomputed and its mask bit set from the model's visibility.
		Overlay overlay = sm.getOverlay();
		@SuppressWarnings("unchecked") 
		Enumeration<BranchGroup> e = 
		m_OverlaySwitch.getAllChildren();
		while (e.hasMoreElements()) {
			BranchGroup bg;
			Object o = e.nextElement();
			if(o != null && o instanceof BranchGroup) {
				bg = (BranchGroup) o;
			} else {
				continue;
			}
			if(bg.getChild(0) == null ||
					!(bg.getChild(0) instanceof TransformGroup)) continue;
			TransformGroup tg = (TransformGroup) bg.getChild(0);
			if(tg.getChild(0) == null ||
					!(tg.getChild(0) instanceof Shape3D)) continue;
			Shape3D shape = (Shape3D) tg.getChild(0);
			if(shape.getUserData() == null ||
					!(shape.getUserData() instanceof Overlay)) continue;
			Overlay curOverlay = (Overlay)shape.getUserData();
			if(curOverlay.getPfImageID() == overlay.getPfImageID()) {
				TransformGroup tfxGrp;
				if(shape.getParent() instanceof TransformGroup) {
					tfxGrp = (TransformGroup) shape.getParent();

					Transform3D tfx = ImageController.getProfaceToCbctTransform(sm, 
							m_ImageController.getCImage());
					tfxGrp.setTransform(tfx);
				}

				int indexOfChild = 
					m_OverlaySwitch.indexOfChild(bg);
				BitSet mask = m_OverlaySwitch.getChildMask();
				mask.set(indexOfChild,sm.isVisible());
				m_OverlaySwitch.setChildMask(mask);
				break;
			}
		}
	}



	/**
	 * makes a stl model file from the currently displayed Nerve shape 
	 */
	public void createNerveSTL() {
		// Exports only the first nerve the Hashtable enumeration yields, and Hashtable gives no
		// insertion order; exceptions are logged, not thrown.
		try {
			Enumeration<NerveShape> e = m_Nerves.elements();
			if (e.hasMoreElements()) {
				NerveShape ns = e.nextElement();
				ns.getSTL();
			}
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}
	}


	/**
	 * makes a stl model file from the currently displayed sagittal plane 
	 */
	public void createSagittalSTL() {
		// Exceptions from the export are logged, not thrown.
		try {
			m_SagittalPlane.getSTL();
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}
	}


	public void updateImage() {
		if((!m_Volume.hasData())) return;
	}


	/**
	 * returns {no java 3d objects to draw, a visible overlay exists}
	 */
	public boolean[] hasNoChildrenToDraw() {
		// Returns {nothing to draw, a visible overlay exists}. An enabled overlay (getEnabled() ==
		// 1) settles both at once; otherwise the else-if chain stops at the first drawable item.
		// Example: no overlays and the volume box shown give {false, false}; nothing shown at all
		// gives {true, false}.
		boolean nochildren      = true;
		boolean has_visible_overlays = false;
		ArrayList<Overlay> overlays = getOverlays();
		if(overlays != null) {
			for(Overlay overlay : overlays) {
				if(overlay.getEnabled() == 1) {
					nochildren = false;
					has_visible_overlays = true;
					break;
				}
			}
		}
		// a visible overlay is enough, the other nodes are not checked then
		if(!has_visible_overlays) {
		// -1 is Switch.CHILD_NONE; any other state of the box switch counts as drawable.
		if(voiBoxSwitch.getWhichChild() != -1) {
			nochildren = false;
		}
		else if(m_ShowXPlane && 
				!m_ExplorerPlaneSwitchX.getChildMask().isEmpty()) {
			nochildren = false;
		} else if(m_ShowYPlane &&
				!m_ExplorerPlaneSwitchY.getChildMask().isEmpty()) {
			nochildren = false;
		} else if(m_ShowZPlane &&
				!m_ExplorerPlaneSwitchZ.getChildMask().isEmpty()) {
			nochildren = false;
		} else if(m_ShowSurgeryXPlane &&
				!m_SurgeryPlaneSwitchX.getChildMask().isEmpty()) {
			nochildren = false;
		} else if(m_ShowSurgeryYPlane &&
				!m_SurgeryPlaneSwitchY.getChildMask().isEmpty()) {
			nochildren = false;
		} else if(m_ShowSurgeryZPlane &&
				!m_SurgeryPlaneSwitchZ.getChildMask().isEmpty()) {
			nochildren = false;
		} else if((m_ShowSagittalPlane || 
				m_ShowAxialPAPlane ||
				m_ShowAxialCAPlane ||
				m_ShowCrossSecPlane ||
				m_ShowPanoramicPlane ) && 
				!m_PanoramicPlaneSwitch.getChildMask().isEmpty()) {
			nochildren = false;
		}
		else if((m_ShowTAPlane || 
				m_ShowPARPlane ||
				m_ShowPALPlane ||
				m_ShowCRPlane ||
				m_ShowCLPlane ) && 
				!m_TMJPlaneSwitch.getChildMask().isEmpty()) {
			nochildren = false;
		} else if((m_ShowCXPlane ||
				m_ShowCYPlane ||
				m_ShowCZPlane ) &&
				!m_ComparePlaneSwitch.getChildMask().isEmpty()) {
			nochildren = false;
		}	else if(m_MeasurementSwitch.hasVisibleChildren()) { 
			nochildren = false;
		} else if(m_RegionSwitch.hasVisibleChildren()) { 
			nochildren = false;
		} else if(m_NerveSwitch.hasVisibleChildren()) { 
			nochildren = false;
		}  else if(m_ImplantSwitch.hasVisibleChildren()) { 
			nochildren = false;
		} else if(m_ProModelScrewSwitch.hasVisibleChildren()) { 
			nochildren = false;
		} else if(m_IOScanSwitch.hasVisibleChildren()) { 
			nochildren = false;
		} else if(m_SurgicalSplintSwitch.hasVisibleChildren()) { 
			nochildren = false;
		}			
		else if(m_ProModelImplantSwitch.hasVisibleChildren()) { 
			nochildren = false;
		} else if(m_ToothSwitch.hasVisibleChildren()) { 
			nochildren = false;
		}else if(m_JawsSwitch.hasVisibleChildren()) { 
			nochildren = false;
		}else if(m_JawTrackingSphereSwitch.hasVisibleChildren()) { 
			nochildren = false;
		} else if(m_MarkerSwitch.hasVisibleChildren()) { 
			nochildren = false;
		} else if(m_JawSegmentationLimitingShapeSwitch.numChildren() > 0
				&& m_ShowJawSegmentationLimitingShapes) {
			nochildren = false;
		} else if(m_CephPointSwitch.numChildren() > 0
				&& m_ShowCephPoints) {
			nochildren = false;
		} else if(m_RootTipSwitch.numChildren() > 0
				&& m_ShowRootTips) {
			nochildren = false;
		} else if(m_AnatomicLandmarkAnnotationSwitch.numChildren() > 0
				&& m_ShowAnatomicLandmarkAnnotations) {
			nochildren = false;
		} else if(m_RotationToolSwitch.numChildren() > 0
				&& m_ShowRotationTool) {
			nochildren = false;
		} else if(m_SegmentSwitch.numChildren() > 0
				&& m_ShowSegments) {
			nochildren = false;
		} else if(m_SurgicalPlaneSwitch.numChildren() > 0
				&& m_ShowSurgicalPlanes) {
			nochildren = false;
		} else if(m_HorizontalPlaneSwitch.numChildren() > 0
				&& m_ShowHorizontalPlane) {
			nochildren = false;
		} else if(m_RotationAxisSwitch.numChildren() > 0
				&& m_ShowRotationAxis) {
			nochildren = false;
		} else if(m_VerticalPlaneSwitch.numChildren() > 0
				&& m_ShowVerticalPlane) {
			nochildren = false;
		} else if(m_ReferenceCoordinateSwitch.numChildren() > 0
				&& m_ShowReferenceCoordinateSystem) {
			nochildren = false;
		}
		}
		if(debug)
			RxLogWriter.LOG.error("CubeRenderer:hasNoChildrenTodraw no java 3d objects to draw? "+
					nochildren); 
		return new boolean[]{nochildren, has_visible_overlays};
	}


	/**
	 * checks whether the Jav3D canvas has any object to render
	 */
	public boolean hasVisibleObjects() {
		// Inverts the first result of hasNoChildrenToDraw.
		final boolean visibleObj[] = hasNoChildrenToDraw();
		return !visibleObj[0];
	}


	/**
	 * updates the visiBILITY of the java 3D nodes
	 */
	public void updateSwitches() {
		// Reapplies stored visibility: coordinate system and volume box from their toggles, then
		// measurements, nerves, implants, screws, scans, teeth and jaws. Splints, segments and
		// pro-model implants are not touched here. The whole method is skipped while
		// restorePending is set.
		long stime = System.nanoTime();
		if(restorePending) return;
		if(coordSysAttr.getValue()) {
			coordSwitch.setWhichChild(Switch.CHILD_ALL);
		} else {
			coordSwitch.setWhichChild(Switch.CHILD_NONE);
		}
		if(voiBoxAttr.getValue()) {
			voiBoxSwitch.setWhichChild(Switch.CHILD_ALL);
		} else {
			voiBoxSwitch.setWhichChild(Switch.CHILD_NONE);
		}

		onShowMeasurements(m_ShowMeasurements, m_SelectedModule);
		onShowNerves(m_ShowNerves);
		onImplantVisibilityChange();
		onProModelScrewVisibilityChange();
		onIOScanVisibilityChange();
		onToothVisibilityChange();
		onJawSegmentationVisibilityChange();
		double time = System.nanoTime() - stime;
	}


	/**
	 * Builds the fixed part of the graph: a BranchGroup root with the background and an
	 * OrderedGroup holding the scale group, ambient light and behaviors. Under the scale group sit
	 * the static attach group and objectGroup, whose centerGroup holds an OrderedGroup of the
	 * measurement switch followed by a branch group with the dynamic attach group and the volume
	 * box switch. m_Volume must exist before this runs.
	 */
	BranchGroup createSceneGraph() {
		OrderedGroup objRoot = new OrderedGroup();

		objRoot.setPickable(false);

		TransformGroup scaleGroup = new TransformGroup();
		Transform3D scaleXform = new Transform3D();
		double scale = 1;
		// renderer type 1: axes are permuted
		if (m_RendererType == 1) {
			// Rows (0,1,0),(0,0,1),(1,0,0) send (x,y,z) to (y,z,x), so (1,2,3) becomes (2,3,1).
			Matrix3d m3d = new Matrix3d(0.0, 1.0, 0.0, 0.0, 0.0, 1.0, 1.0, 0.0, 0.0);
			scaleXform.set(m3d);
		}
		// setScale after set keeps the rotation part; a scale of 1 leaves sizes unchanged.
		scaleXform.setScale(scale);
		scaleGroup.setTransform(scaleXform);
		objRoot.addChild(scaleGroup);

		staticAttachGroup = new Group();
		staticAttachGroup.setCapability(Group.ALLOW_CHILDREN_READ);
		staticAttachGroup.setCapability(Group.ALLOW_CHILDREN_WRITE);
		staticAttachGroup.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		scaleGroup.addChild(staticAttachGroup);
		staticAttachGroup.setPickable(false);

		// Transform read and write are allowed so the mouse behavior and setGuideOffset can move
		// it while live.
		objectGroup = new TransformGroup();
		objectGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		objectGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		scaleGroup.addChild(objectGroup);

		centerGroup = new TransformGroup();
		centerGroup.setCapability(Group.ALLOW_CHILDREN_READ);
		centerGroup.setCapability(Group.ALLOW_CHILDREN_WRITE);
		centerGroup.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		centerGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		centerGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		objectGroup.addChild(centerGroup);

		m_MeasurementSwitch = new RxSwitch(Switch.CHILD_MASK);
		m_MeasurementSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_MeasurementSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_MeasurementSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_MeasurementSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		m_MeasurementSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_MeasurementSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_MeasurementSwitch.setCapability(Group.ALLOW_CHILDREN_READ);
		m_MeasurementSwitch.setName("m_MeasurementSwitch");
		// Ordered children: the measurement switch draws before the dynamic content.
		OrderedGroup og = new OrderedGroup();
		BranchGroup bg = new BranchGroup();
		og.setPickable(false);
		bg.setPickable(false);
		og.addChild(m_MeasurementSwitch);
		og.addChild(bg);
		centerGroup.addChild(og);

		m_DynamicAttachGroup = new Group();
		m_DynamicAttachGroup.setPickable(false);
		m_DynamicAttachGroup.setCapability(Group.ALLOW_CHILDREN_READ);
		m_DynamicAttachGroup.setCapability(Group.ALLOW_CHILDREN_WRITE);
		m_DynamicAttachGroup.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		bg.addChild(m_DynamicAttachGroup);

		coordSwitch = new Switch(Switch.CHILD_ALL);
		coordSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		coordSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		coordSwitch.addChild(new CoordSysTransformGroup(0.2, new Vector3d(-0.1, -0.1, -0.1)));

		ColoringAttributes color = new ColoringAttributes(0.5f, 0.5f, 0.5f, ColoringAttributes.SHADE_GOURAUD);
		Appearance app = new Appearance();
		app.setColoringAttributes(color);
		// The volume box geometry comes from m_Volume, which initContext must have created.
		m_VoiBoxShape = new Shape3D(m_Volume.getVoiCoordinates(), app);
		voiBoxSwitch = new Switch(Switch.CHILD_ALL);
		voiBoxSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		voiBoxSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		voiBoxSwitch.addChild(m_VoiBoxShape);
		bg.addChild(voiBoxSwitch);
		Color3f alColor = new Color3f(0.35f, 0.35f, 0.35f);
		Color3f lColor1 = new Color3f(0.4f, 0.4f, 0.4f);
		Vector3f lDir1 = new Vector3f(0, 0, -1.0f);
		// Radius 100000 so the lights and behaviors act anywhere the scene reaches.
		BoundingSphere bounds = new BoundingSphere(new Point3d(0, 0, 0), 100000);
		AmbientLight aLgt = new AmbientLight(alColor);
		aLgt.setInfluencingBounds(bounds);
		m_DirectionalLight = new DirectionalLight(lColor1, lDir1);
		m_DirectionalLight.setCapability(19);
		m_DirectionalLight.setInfluencingBounds(bounds);

		objRoot.addChild(aLgt);

		// The behavior receives this renderer and drives objectGroup.
		m_MouseTranslate = new MyMouseTranslate(this);
		m_MouseTranslate.setTransformGroup(objectGroup);
		m_MouseTranslate.setSchedulingBounds(bounds);
		// Mouse translate factors per pixel: horizontal 0.0025 and vertical 0.005.
		m_MouseTranslate.setFactor(0.0025, 0.005);
		objRoot.addChild(m_MouseTranslate);

		FirstFramesBehavior firstFBehaviour = new FirstFramesBehavior(this);
		firstFBehaviour.setSchedulingBounds(bounds);
		objRoot.addChild(firstFBehaviour);
		ExitKeyBehavior exitBehaviour = new ExitKeyBehavior();
		exitBehaviour.setSchedulingBounds(bounds);
		objRoot.addChild(exitBehaviour);

		BranchGroup bgRoot = new BranchGroup();
		bgRoot.addChild(objRoot);

		// Black by default; onQuickshot switches between white and black.
		m_Background = new Background(new Color3f(Color.BLACK));
		BoundingSphere sphere = new BoundingSphere(new Point3d(0, 0, 0), 100000);
		m_Background.setApplicationBounds(sphere);
		m_Background.setCapability(16);
		m_Background.setCapability(17);
		bgRoot.addChild(m_Background);

		return bgRoot;
	}


	/**
	 * Turns annotations into line shapes in one branch group named uiKey, replacing the previous
	 * group with that name. Vertex coordinates arrive multiplied by 1000; they are divided back, z
	 * is flipped against m_CubeVoxelSize and all is scaled by m_SpaceVal / m_RendererFactor /
	 * m_TexFactor, or by pixel size for renderer type 1. Example: m_SpaceVal 1/128 with factors 1
	 * and 2 scales by 1/256.
	 */
	public void updateAnnotations(Hashtable<CView3d, CAnnotation> annos, double pixelsize, String uiKey) {
		double openGLfactor = m_SpaceVal / m_RendererFactor / m_TexFactor;
		double java3DScaling = openGLfactor;
		int maxZ = m_CubeVoxelSize;
		if (m_RendererType == 1) {
			java3DScaling = pixelsize;
		}
		String rendt = System.getProperty("j3d.rend");
		if (rendt != null && rendt.toLowerCase().equals("d3d")) m_Direct3D = true;
		// A null table returns before the old group for uiKey is cleared.
		if (annos == null) {
			return;
		}
		double shift = 0.5;
		if (m_RendererFactor == 1) {
			shift = 0;
		}
		shift = 1.0 - 1.0 / (double) m_RendererFactor;
		BranchGroup bg = new BranchGroup();
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.setCapability(Group.ALLOW_CHILDREN_READ);
		bg.setCapability(Group.ALLOW_CHILDREN_WRITE);
		bg.setCapability(Group.ALLOW_CHILDREN_EXTEND);

		try {
			// Removes the previous group for this key; a null key removes every measurement group.
			clearMeasurementAnnos(uiKey);
		} catch (Exception ex) {
			RxLogWriter.LOG.error(ex);
		}

		DecimalFormat df = new DecimalFormat();
		df.setMinimumFractionDigits(2);
		df.setMaximumFractionDigits(2);
		int annoType = 0;

		for (Enumeration e = annos.keys(); e.hasMoreElements();) {
			CView3d view = (CView3d) e.nextElement();
			CAnnotation ca = annos.get(view);
			annoType = ca.getType();

			// Annotations with fewer than two vertices are skipped, as are types 23, 24 and 25
			// below.
			if (ca.getVertices() == null || ca.getVertices().size() <= 1) {
				continue;
			}
			if (annoType == 23 || annoType == 24 || annoType == 25) {
				continue;
			}
			RenderingAttributes rendAttr = new RenderingAttributes();

			rendAttr.setDepthBufferEnable(true);

			Color c = ca.getColor();
			// Color components 0 to 255 are scaled to 0 to 1 with flat shading.
			ColoringAttributes color = new ColoringAttributes(((float) c.getRed()) / 255f, ((float) c.getGreen()) / 255f,
					((float) c.getBlue()) / 255f, ColoringAttributes.SHADE_FLAT);

			Appearance a = new Appearance();
			// One-pixel solid lines without antialiasing.
			LineAttributes la = new LineAttributes(1f, LineAttributes.PATTERN_SOLID, false);
			a.setLineAttributes(la);

			a.setColoringAttributes(color);

			Object[] avs = ca.getVertices().toArray();
			Point3d[] pointArray;
			// --- closedpolygon ---
			if (annoType == 16) {
				// Type 16 repeats the first vertex at the end so the polygon closes.
				pointArray = new Point3d[avs.length + 1];
				for (int i = 0; i < avs.length; i++) {
					AnnotationVertex vertex = (AnnotationVertex) avs[i];
					pointArray[i] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				}
				AnnotationVertex vertex = (AnnotationVertex) avs[0];
				pointArray[avs.length] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
			} else if (annoType == 15 || annoType == 17 || annoType == 23) { // circle / ellipsoid
				// Types 15 and 17: v0 is a corner, v0 to v1 gives the width and v0 to v3 the
				// height, and the ellipse is inscribed in that rectangle. 37 points at 10 degree
				// steps close the circle. Example: v0 (0,0,0), v1 (10000,0,0) and v3 (0,6000,0)
				// give half sizes 5 and 3 and point 0 at (10000,3000,0).
				boolean ellipsoid = annoType == 17 || annoType == 23;
				if (ellipsoid) {
					pointArray = new Point3d[109];
				} else {
					pointArray = new Point3d[37];
				}

				AnnotationVertex v0 = (AnnotationVertex) avs[0];
				AnnotationVertex v1 = (AnnotationVertex) avs[1];
				AnnotationVertex v3 = (AnnotationVertex) avs[3];

				double diffx = (v1.getX() - v0.getX()) / 1000;
				double diffy = (v1.getY() - v0.getY()) / 1000;
				double diffz = (v1.getZ() - v0.getZ()) / 1000;
				double halfW = 0.5 * Math.sqrt(diffx * diffx + diffy * diffy + diffz * diffz);
				RxVector3 wdir = new RxVector3(diffx, diffy, diffz);
				// Unit edge direction; an edge of zero length divides by zero and yields NaN
				// coordinates.
				wdir = wdir.scale(1.0 / wdir.len());
				diffx = (v3.getX() - v0.getX()) / 1000;
				diffy = (v3.getY() - v0.getY()) / 1000;
				diffz = (v3.getZ() - v0.getZ()) / 1000;
				double halfH = 0.5 * Math.sqrt(diffx * diffx + diffy * diffy + diffz * diffz);
				RxVector3 hdir = new RxVector3(diffx, diffy, diffz);
				hdir = hdir.scale(1.0 / hdir.len());
				RxVector3 corner = new RxVector3(v0.getX() / 1000, v0.getY() / 1000, v0.getZ() / 1000);

				// Pi/18 radians is 10 degrees.
				double step = Math.PI / 18;
				if (!ellipsoid) {
					for (int i = 0; i < 37; i++) {
						double ellipX = halfW * Math.cos(i * step) + halfW; 
						double ellipY = halfH * Math.sin(i * step) + halfH;
						RxVector3 tmp = corner.add(wdir.scale(ellipX)).add(
								hdir.scale(ellipY));
						pointArray[i] = new Point3d(tmp.x * 1000, tmp.y * 1000, tmp.z * 1000);
					}
				} else {
					// The ellipsoid adds depth from v0 to v5 and draws three center ellipses as
					// one polyline of 109 points: width-height angles 0 to 80, the whole
					// height-depth ring, width-height 90 to 350, then the width-depth ring. Each
					// ring starts at a point the previous ring passes through, so no stray
					// segments join them.
					AnnotationVertex v5 = (AnnotationVertex) avs[5];
					diffx = (v5.getX() - v0.getX()) / 1000;
					diffy = (v5.getY() - v0.getY()) / 1000;
					diffz = (v5.getZ() - v0.getZ()) / 1000;
					double halfD = 0.5 * Math.sqrt(diffx * diffx + diffy * diffy + diffz * diffz);
					RxVector3 ddir = new RxVector3(diffx, diffy, diffz);
					ddir = ddir.scale(1.0 / ddir.len());
					RxVector3 tmpCorner = corner.add(ddir.scale(halfD));
					for (int i = 0; i < 9; i++) {
						double ellipX = halfW * Math.cos(i * step) + halfW; 
						double ellipY = halfH * Math.sin(i * step) + halfH;
						RxVector3 tmp = tmpCorner.add(wdir.scale(ellipX)).add(
								hdir.scale(ellipY));
						pointArray[i] = new Point3d(tmp.x * 1000, tmp.y * 1000, tmp.z * 1000);
					}
					int index = 9;
					tmpCorner = corner.add(wdir.scale(halfW));
					for (int i = 0; i < 36; i++) {
						double ellipX = halfH * Math.cos(i * step) + halfH; 
						double ellipY = halfD * Math.sin(i * step) + halfD;
						RxVector3 tmp = tmpCorner.add(hdir.scale(ellipX)).add(
								ddir.scale(ellipY));
						pointArray[index] = new Point3d(tmp.x * 1000, tmp.y * 1000, tmp.z * 1000);
						index++;
					}
					tmpCorner = corner.add(ddir.scale(halfD));
					for (int i = 9; i < 36; i++) {
						double ellipX = halfW * Math.cos(i * step) + halfW; 
						double ellipY = halfH * Math.sin(i * step) + halfH;
						RxVector3 tmp = tmpCorner.add(wdir.scale(ellipX)).add(
								hdir.scale(ellipY));
						pointArray[index] = new Point3d(tmp.x * 1000, tmp.y * 1000, tmp.z * 1000);
						index++;
					}
					tmpCorner = corner.add(hdir.scale(halfH));
					for (int i = 0; i < 37; i++) {
						double ellipX = halfW * Math.cos(i * step) + halfW; 
						double ellipY = halfD * Math.sin(i * step) + halfD;
						RxVector3 tmp = tmpCorner.add(wdir.scale(ellipX)).add(
								ddir.scale(ellipY));
						pointArray[index] = new Point3d(tmp.x * 1000, tmp.y * 1000, tmp.z * 1000);
						index++;
					}
				}
			} else if (annoType == 18 || annoType == 24 || annoType == 69 || annoType == 70) {
				// box: walk the edges of the 8 corners
				pointArray = new Point3d[17];
				// Box types: 17 points walk the edges of the eight corner vertices, retracing some
				// edges so a single polyline covers all twelve.
				AnnotationVertex vertex = (AnnotationVertex) avs[0];
				pointArray[0] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				vertex = (AnnotationVertex) avs[5];
				pointArray[1] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				vertex = (AnnotationVertex) avs[0];
				pointArray[2] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				vertex = (AnnotationVertex) avs[1];
				pointArray[3] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				vertex = (AnnotationVertex) avs[4];
				pointArray[4] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				vertex = (AnnotationVertex) avs[1];
				pointArray[5] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				vertex = (AnnotationVertex) avs[2];
				pointArray[6] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				vertex = (AnnotationVertex) avs[7];
				pointArray[7] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				vertex = (AnnotationVertex) avs[2];
				pointArray[8] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				vertex = (AnnotationVertex) avs[3];
				pointArray[9] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				vertex = (AnnotationVertex) avs[0];
				pointArray[10] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				vertex = (AnnotationVertex) avs[3];
				pointArray[11] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				vertex = (AnnotationVertex) avs[6];
				pointArray[12] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				vertex = (AnnotationVertex) avs[5];
				pointArray[13] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				vertex = (AnnotationVertex) avs[4];
				pointArray[14] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				vertex = (AnnotationVertex) avs[7];
				pointArray[15] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				vertex = (AnnotationVertex) avs[6];
				pointArray[16] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
			} else {
				// Any other type is drawn as an open polyline through its vertices.
				pointArray = new Point3d[avs.length];
				for (int i = 0; i < avs.length; i++) {
					AnnotationVertex vertex = (AnnotationVertex) avs[i];
					pointArray[i] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				}
			}
			// --- assign to line objects ---

			double lineCoords[] = new double[pointArray.length * 6];

			// Segment i joins point i and point i+1, six doubles per segment.
			for (int i = 0; i < pointArray.length - 1; i++) {
				Point3d av1 = pointArray[i];
				double x1 = av1.x / 1000;
				double y1 = av1.y / 1000;
				double z1 = av1.z / 1000;
				lineCoords[i * 6 + 0] = x1 * java3DScaling;
				lineCoords[i * 6 + 1] = y1 * java3DScaling;
				// Z is mirrored as maxZ - z before scaling.
				lineCoords[i * 6 + 2] = (maxZ - z1) * java3DScaling;
				Point3d av2 = pointArray[i + 1];
				double x2 = av2.x / 1000;
				double y2 = av2.y / 1000;
				double z2 = av2.z / 1000;
				lineCoords[i * 6 + 3] = x2 * java3DScaling;
				lineCoords[i * 6 + 4] = y2 * java3DScaling;
				lineCoords[i * 6 + 5] = (maxZ - z2) * java3DScaling;

			}
			LineArray lineArray = new LineArray(lineCoords.length, GeometryArray.COORDINATES);
			lineArray.setCapability(1);
			lineArray.setCoordinates(0, lineCoords);
			Shape3D annoShape = new Shape3D(lineArray, a);
			bg.addChild(annoShape);
		}
		// Compiled while still detached from the switch.
		bg.compile();

		try {
			bg.setName(uiKey);
		} catch (Throwable e) {
		}
		// Empty groups are not added; the module filter is reapplied so the new group's visibility
		// matches the selected module.
		if (bg.numChildren() > 0) {
			m_MeasurementSwitch.addChild(bg);

			onShowMeasurements(m_ShowMeasurements, m_SelectedModule);
		}

	}


	/**
	 * Collects the branch groups first and removes them afterwards, so removals do not shift the
	 * indices being walked.
	 */
	private void clearMeasurementAnnos(String uiKey) {
		int cn = m_MeasurementSwitch.numChildren();
		LinkedList<BranchGroup> bgs = new LinkedList<BranchGroup>();
		for (int i = 0; i < cn; i++) {
			Node n = m_MeasurementSwitch.getChild(i);
			if (n instanceof BranchGroup) {
				bgs.add((BranchGroup) n);
			}
		}
		// A null key removes every group; otherwise only groups named exactly uiKey go, and
		// unnamed groups stay.
		if (uiKey == null) {
			for (BranchGroup bgr : bgs) {
				m_MeasurementSwitch.removeChild(bgr);
			}
		} else {
			for (BranchGroup bgr : bgs) {
				String name = bgr.getName();
				if (name != null && name.equals(uiKey)) {
					m_MeasurementSwitch.removeChild(bgr);
				}
			}
		}
	}


	/**
	 * Each explorer switch starts with an empty mask, so its plane stays hidden until
	 * onShowExplorerPlanes sets bit 0.
	 */
	public BranchGroup createExplorerPlaneBranchGP() {
		m_ExplorerPlaneSwitchX = new Switch(Switch.CHILD_MASK, new BitSet());
		m_ExplorerPlaneSwitchX.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_ExplorerPlaneSwitchX.setCapability(Switch.ALLOW_SWITCH_READ);
		m_ExplorerPlaneSwitchY = new Switch(Switch.CHILD_MASK, new BitSet());
		m_ExplorerPlaneSwitchY.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_ExplorerPlaneSwitchY.setCapability(Switch.ALLOW_SWITCH_READ);
		m_ExplorerPlaneSwitchZ = new Switch(Switch.CHILD_MASK, new BitSet());
		m_ExplorerPlaneSwitchZ.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_ExplorerPlaneSwitchZ.setCapability(Switch.ALLOW_SWITCH_READ);

		// The OrderedGroup draws X, then Y, then Z.
		OrderedGroup posse = new OrderedGroup();

		posse.addChild(m_ExplorerPlaneSwitchX);
		posse.addChild(m_ExplorerPlaneSwitchY);
		posse.addChild(m_ExplorerPlaneSwitchZ);

		m_XPlane = new PlanarShape(m_XPlaneValueAttr);
		m_ExplorerPlaneSwitchX.addChild(m_XPlane.getShape());

		m_YPlane = new PlanarShape(m_YPlaneValueAttr);
		m_ExplorerPlaneSwitchY.addChild(m_YPlane.getShape());

		m_ZPlane = new PlanarShape(m_ZPlaneValueAttr);
		m_ExplorerPlaneSwitchZ.addChild(m_ZPlane.getShape());

		BranchGroup root = new BranchGroup();
		root.addChild(posse);
		root.compile();

		return root;
	}


    
    /**
     * creates BranchGroup from surgery slice planes, placed under a
     * TransformGroup for control of the surgery slice planes
     */
    public BranchGroup createSurgerySlicePlaneBranchGP()
    {
	m_SurgeryPlaneSwitchX =
	    new Switch(Switch.CHILD_MASK, new BitSet());
	m_SurgeryPlaneSwitchX.setCapability(Switch.ALLOW_SWITCH_WRITE);
	m_SurgeryPlaneSwitchX.setCapability(Switch.ALLOW_SWITCH_READ);

	m_SurgeryPlaneSwitchY =
	    new Switch(Switch.CHILD_MASK, new BitSet());
	m_SurgeryPlaneSwitchY.setCapability(Switch.ALLOW_SWITCH_WRITE);
	m_SurgeryPlaneSwitchY.setCapability(Switch.ALLOW_SWITCH_READ);
	
	m_SurgeryPlaneSwitchZ =
	    new Switch(Switch.CHILD_MASK, new BitSet());
	m_SurgeryPlaneSwitchZ.setCapability(Switch.ALLOW_SWITCH_WRITE);
	m_SurgeryPlaneSwitchZ.setCapability(Switch.ALLOW_SWITCH_READ);

	m_SurgeryXPlane = new PlanarShape(m_SurgeryXPlaneValueAttr);
	// createPlaneBorders must run before getLineArrayShape so the border shape exists; all three
	// switches start hidden.
	m_SurgeryXPlane.createPlaneBorders();
	BranchGroup bg = new BranchGroup();
	bg.addChild(m_SurgeryXPlane.getShape());

	bg.addChild(m_SurgeryXPlane.getLineArrayShape());
	m_SurgeryPlaneSwitchX.addChild(bg);

	m_SurgeryYPlane = new PlanarShape(m_SurgeryYPlaneValueAttr);
	m_SurgeryYPlane.createPlaneBorders();
	bg = new BranchGroup();
	bg.addChild(m_SurgeryYPlane.getShape());
	bg.addChild(m_SurgeryYPlane.getLineArrayShape());
	m_SurgeryPlaneSwitchY.addChild(bg);

	m_SurgeryZPlane = new PlanarShape(m_SurgeryZPlaneValueAttr);
	m_SurgeryZPlane.createPlaneBorders();
	bg = new BranchGroup();
	bg.addChild(m_SurgeryZPlane.getShape());
	bg.addChild(m_SurgeryZPlane.getLineArrayShape());
	m_SurgeryPlaneSwitchZ.addChild(bg);

	// Transform and child capabilities let the slice planes be turned and their children changed
	// while live.
	m_SurgerySlicePlaneTransformGroup = new TransformGroup();
	m_SurgerySlicePlaneTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
	m_SurgerySlicePlaneTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
	m_SurgerySlicePlaneTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
	m_SurgerySlicePlaneTransformGroup.setCapability
	    (TransformGroup.ALLOW_CHILDREN_READ);
	m_SurgerySlicePlaneTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);

	m_SurgerySlicePlaneTransformGroup.addChild(m_SurgeryPlaneSwitchX);
	m_SurgerySlicePlaneTransformGroup.addChild(m_SurgeryPlaneSwitchY);
	m_SurgerySlicePlaneTransformGroup.addChild(m_SurgeryPlaneSwitchZ);

	BranchGroup root = new BranchGroup();
	root.addChild(m_SurgerySlicePlaneTransformGroup);

	root.compile(); 
	return root;
    }


    public BranchGroup createComparePlaneBranchGP()
    {
	m_ComparePlaneSwitch =
	    new Switch(Switch.CHILD_MASK, new BitSet());
	m_ComparePlaneSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
	m_ComparePlaneSwitch.setCapability(Switch.ALLOW_SWITCH_READ);

	m_CXPlane = new PlanarShape(m_CXPlaneValueAttr);
	m_ComparePlaneSwitch.addChild(m_CXPlane.getShape());

	m_CYPlane = new PlanarShape(m_CYPlaneValueAttr);
	m_ComparePlaneSwitch.addChild(m_CYPlane.getShape());
	
	m_CZPlane = new PlanarShape(m_CZPlaneValueAttr);
	m_ComparePlaneSwitch.addChild(m_CZPlane.getShape());
	BranchGroup root = new BranchGroup();
	root.addChild(m_ComparePlaneSwitch);

	root.compile(); 
	return root;
    }

    
    /**
     * The add order below fixes the child indices used by every panoramic mask method; the 3D
     * panoramic contributes two children, surface then wireframe.
     */
    public BranchGroup createPanoramicPlaneBranchGP()
    {
	m_PanoramicPlaneSwitch =
	    new Switch(Switch.CHILD_MASK, new BitSet());
	m_PanoramicPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
	m_PanoramicPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
	m_PanoramicPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_PanoramicPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
	m_PanoramicPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_PanoramicPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_PanoramicPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);

	m_SagittalPlane = new PlanarShape(m_SagittalPlaneValueAttr);
	m_PanoramicPlaneSwitch.addChild(m_SagittalPlane.getShape());

	m_AxialPlanePA = new PlanarShape(m_AxialPAPlaneValueAttr);
	m_PanoramicPlaneSwitch.addChild(m_AxialPlanePA.getShape());

	m_AxialPlaneCA = new PlanarShape(m_AxialCAPlaneValueAttr);
	m_PanoramicPlaneSwitch.addChild(m_AxialPlaneCA.getShape());

	m_CrossSecPlane = new CrossSecShape(m_CrossSecPlaneValueAttr);
	m_PanoramicPlaneSwitch.addChild(m_CrossSecPlane.getShape());

	m_PanoramicPlane = new PanoramicShape(m_PanoramicPlaneValueAttr);
	m_PanoramicPlane3D = new PanoramicShape3D(m_PanoramicPlaneValueAttr);
	m_PanoramicPlaneSwitch.addChild(m_PanoramicPlane.getShape());
	m_PanoramicPlaneSwitch.addChild(m_PanoramicPlane3D.getShape());
	m_PanoramicPlaneSwitch.addChild(m_PanoramicPlane3D.getShapeWireFrame());

	m_TangentCrossSecPlane = new CrossSecShape(m_TangentCrossSecPlaneValueAttr);
	m_PanoramicPlaneSwitch.addChild(m_TangentCrossSecPlane.getShape());
	m_ImplantCentricPlane = new CrossSecShape(m_ImplantCentricPlaneValueAttr);
	m_PanoramicPlaneSwitch.addChild(m_ImplantCentricPlane.getShape());
	m_ImplantCentricTangentPlane = new CrossSecShape(m_ImplantCentricTangentPlaneValueAttr);
	m_PanoramicPlaneSwitch.addChild(m_ImplantCentricTangentPlane.getShape());
	BranchGroup root = new BranchGroup();
	root.addChild(m_PanoramicPlaneSwitch);

	root.compile(); 
	return root;
	
    }


    
    /**
     * The add order fixes TMJ bits 0 to 4.
     */
    public BranchGroup createTMJPlaneBranchGP()
    {
	m_TMJPlaneSwitch =
	    new Switch(Switch.CHILD_MASK, new BitSet());
	m_TMJPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
	m_TMJPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
	
	m_AxialTMJPlane = new PlanarShape(m_AxialTMJPlaneValueAttr);
	m_TMJPlaneSwitch.addChild(m_AxialTMJPlane.getShape());

	m_RightPAPlane = new CrossSecShape(m_RightPAPlaneValueAttr);
	m_TMJPlaneSwitch.addChild(m_RightPAPlane.getShape());

	m_LeftPAPlane = new CrossSecShape(m_LeftPAPlaneValueAttr);
	m_TMJPlaneSwitch.addChild(m_LeftPAPlane.getShape());
	
	m_RightCrossPlane = new CrossSecShape(m_RightCrossPlaneValueAttr);
	m_TMJPlaneSwitch.addChild(m_RightCrossPlane.getShape());

	m_LeftCrossPlane = new CrossSecShape(m_LeftCrossPlaneValueAttr);
	m_TMJPlaneSwitch.addChild(m_LeftCrossPlane.getShape());

	BranchGroup root = new BranchGroup();
	root.addChild(m_TMJPlaneSwitch);
	root.compile();
	return root;
    }


    public BranchGroup createNerveBranchGP()
    {
	m_NerveSwitch = 
	    new RxSwitch(Switch.CHILD_MASK, new BitSet());
	// Setting CHILD_ALL overrides the mask, so nerves start visible and masks written by
	// attachNerves only take effect once the switch is back in CHILD_MASK mode.
	m_NerveSwitch.setWhichChild(Switch.CHILD_ALL);
	m_NerveSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
	m_NerveSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
	m_NerveSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_NerveSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
	m_NerveSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_NerveSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);

	m_NerveSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);

	m_NerveSwitch.setName("CubeRenderer:"+"m_NerveSwitch");
     
	BranchGroup root = new BranchGroup();
	root.addChild(m_NerveSwitch);
	root.compile();
	return root;
    }


    /**
     * Created in mask mode with an empty mask; each overlay's bit is set when it is added.
     */
    public BranchGroup createOverlayBranchGP()
    {
	m_OverlaySwitch =
	    new Switch(Switch.CHILD_MASK);
	m_OverlaySwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
	m_OverlaySwitch.setCapability(Switch.ALLOW_SWITCH_READ);
	m_OverlaySwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
	m_OverlaySwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_OverlaySwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_OverlaySwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
	m_OverlaySwitch.setCapability(Switch.ALLOW_SWITCH_READ);
	m_OverlaySwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);

	
	// Identity transform group with read and write capabilities above the overlay switch.
	Transform3D tfx = new Transform3D();
	TransformGroup tfxGrp = new TransformGroup(tfx);
	tfxGrp.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
	tfxGrp.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
	tfxGrp.addChild(m_OverlaySwitch);
	BranchGroup root = new BranchGroup();
	root.setCapability(BranchGroup.ALLOW_DETACH);
	root.setCapability(18);
	root.addChild(tfxGrp);

	root.compile(); 
	return root;
    }



    public BranchGroup createImplantBranchGP()
    {
	m_ImplantSwitch = 
	    new RxSwitch(Switch.CHILD_MASK, new BitSet());
	m_ImplantSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
	m_ImplantSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
	m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
	m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);

	m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);

	m_ImplantSwitch.setName("CubeRenderer:"+"m_ImplantSwitch");
     
	BranchGroup root = new BranchGroup();
	root.addChild(m_ImplantSwitch); 
	root.compile();
	return root;
    }



    public BranchGroup createProModelScrewBranchGP()
    {
	m_ProModelScrewSwitch =
	    new RxSwitch(Switch.CHILD_MASK, new BitSet());
	
	m_ProModelScrewSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
	m_ProModelScrewSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
	m_ProModelScrewSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_ProModelScrewSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
	m_ProModelScrewSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_ProModelScrewSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
	
	m_ProModelScrewSwitch.setName("CubeRenderer:"+"m_ProModelScrewSwitch");
	
        BranchGroup root = new BranchGroup();

        root.setCapability(BranchGroup.ALLOW_PICKABLE_WRITE );
        root.addChild(m_ProModelScrewSwitch);
	root.compile();
        // The root is marked pickable after compile so picks can reach screw geometry.
        root.setPickable(true);
	return root;
    }


    /** create m_IOScanSwitch */
    public BranchGroup createIOScanBranchGP()
    {
	m_IOScanSwitch =
	    new RxSwitch(Switch.CHILD_MASK, new BitSet());
	
	m_IOScanSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
	m_IOScanSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
	m_IOScanSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_IOScanSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
	m_IOScanSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_IOScanSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);

	m_IOScanSwitch.setName("CubeRenderer:"+"m_IOScanSwitch");
	
        BranchGroup root = new BranchGroup();
        root.setCapability(BranchGroup.ALLOW_PICKABLE_WRITE );
        root.addChild(m_IOScanSwitch); 
	root.compile();
        root.setPickable(true);
	return root;
    }


    /** Create Surgical Template branch group, made pickable.
     */
    public BranchGroup createSurgicalSplintBranchGP()
    {
	m_SurgicalSplintSwitch =
	    new RxSwitch(Switch.CHILD_MASK, new BitSet());
	
	m_SurgicalSplintSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
	m_SurgicalSplintSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
	m_SurgicalSplintSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_SurgicalSplintSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
	m_SurgicalSplintSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_SurgicalSplintSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);

	m_SurgicalSplintSwitch.setName("CubeRenderer:"+"m_SurgicalSplintSwitch");
	
        BranchGroup root = new BranchGroup();
        root.setCapability(BranchGroup.ALLOW_PICKABLE_WRITE );
        root.addChild(m_SurgicalSplintSwitch); 
	root.compile();
        root.setPickable(true);
	return root;
    }


    /** create m_ProModelImplantSwitch
     */
    public BranchGroup createProModelImplantBranchGP()
    {
	m_ProModelImplantSwitch =
	    new RxSwitch(Switch.CHILD_MASK, new BitSet());
	
	m_ProModelImplantSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
	m_ProModelImplantSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
	m_ProModelImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_ProModelImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
	m_ProModelImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_ProModelImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
	m_ProModelImplantSwitch.setName("CubeRenderer:"+"m_ProModelImplantSwitch"); 
	BranchGroup root = new BranchGroup();
        root.setCapability(BranchGroup.ALLOW_PICKABLE_WRITE );
        root.addChild(m_ProModelImplantSwitch); 
	root.compile();
        root.setPickable(true);
	return root;
    }


    /** create m_ToothSwitch */
    public BranchGroup createToothBranchGP()
    {
	m_ToothSwitch =
	    new RxSwitch(Switch.CHILD_MASK, new BitSet());
	
	m_ToothSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
	m_ToothSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
	m_ToothSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_ToothSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
	m_ToothSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_ToothSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
	m_ToothSwitch.setName("CubeRenderer:"+"m_ToothSwitch");
     
	BranchGroup root = new BranchGroup();
	root.addChild(m_ToothSwitch);

	root.compile();
	return root;
    }

    
    
    public BranchGroup createCephPointBranchGP()
    {
	m_CephPointSwitch =
	    new RxSwitch(Switch.CHILD_MASK, new BitSet());
	
	m_CephPointSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
	m_CephPointSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
	m_CephPointSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_CephPointSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
	m_CephPointSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_CephPointSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);

	m_CephPointSwitch.setName("CubeRenderer:"+"m_CephPointSwitch");
	BranchGroup root = new BranchGroup();
	root.addChild(m_CephPointSwitch);

	root.compile();
	return root;
    }


    public BranchGroup createRootTipBranchGP()
    {
	m_RootTipSwitch =
	    new RxSwitch(Switch.CHILD_MASK, new BitSet());
	
	m_RootTipSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
	m_RootTipSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
	m_RootTipSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_RootTipSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
	m_RootTipSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_RootTipSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
	m_RootTipSwitch.setName("CubeRenderer:"+"m_RootTipSwitch");
	BranchGroup root = new BranchGroup();
	root.addChild(m_RootTipSwitch);
	root.compile();
	return root;
    }



    public BranchGroup createAnatomicLandmarkAnnotationBranchGP()
    {
	m_AnatomicLandmarkAnnotationSwitch =
	    new RxSwitch(Switch.CHILD_MASK, new BitSet());
	m_AnatomicLandmarkAnnotationSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
	m_AnatomicLandmarkAnnotationSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
	m_AnatomicLandmarkAnnotationSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_AnatomicLandmarkAnnotationSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
	m_AnatomicLandmarkAnnotationSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_AnatomicLandmarkAnnotationSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
	m_AnatomicLandmarkAnnotationSwitch.setName("CubeRenderer:"+"m_AnatomicLandmarkAnnotationSwitch");
	
	BranchGroup root = new BranchGroup();
	root.addChild(m_AnatomicLandmarkAnnotationSwitch);
	root.compile();
	return root;
    }


    /**
     * The rotation tool transform group starts masked off; setShowSurgeryRotationTool and
     * updateRotationTool turn it on.
     */
    public BranchGroup createRotationToolBranchGP()
    {
	m_RotationToolSwitch =
	    new Switch(Switch.CHILD_MASK, new BitSet());

	m_RotationToolSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
	m_RotationToolSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
	m_RotationToolSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
	m_RotationToolSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_RotationToolSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_RotationToolSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
	m_RotationToolSwitch.setName("CubeRenderer:"+"m_RotationToolSwitch");

	m_RotationToolTransformGroup = new TransformGroup();
	m_RotationToolTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
	m_RotationToolTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
	m_RotationToolTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
	m_RotationToolTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
	m_RotationToolTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);

	m_RotationToolSwitch.addChild(m_RotationToolTransformGroup);
	// the rotation tool starts hidden
	BitSet mask = m_RotationToolSwitch.getChildMask();
	// The tool group is hidden from the start.
	mask.set(m_RotationToolSwitch.indexOfChild(m_RotationToolTransformGroup),
		 false);
	m_RotationToolSwitch.setChildMask(mask);

	BranchGroup root = new BranchGroup();
	root.addChild(m_RotationToolSwitch);

	root.compile();
	return root;
    
    }


    public BranchGroup createSegmentBranchGP()
    {
	m_SegmentSwitch =
	    new Switch(Switch.CHILD_MASK, new BitSet());
	m_SegmentSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
	m_SegmentSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
	m_SegmentSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
	m_SegmentSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_SegmentSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_SegmentSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
	m_SegmentSwitch.setName("CubeRenderer:"+"m_SegmentSwitch");
	BranchGroup root = new BranchGroup();
	root.addChild(m_SegmentSwitch);
	root.compile();
	return root;
    }


        /**
         * Starts empty with an empty mask; addPlane adds planes and then shows all of them.
         */
        public BranchGroup createSurgicalPlaneBranchGP()
    {
        m_SurgicalPlaneSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
        m_SurgicalPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_SurgicalPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
        m_SurgicalPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
        m_SurgicalPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_SurgicalPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	m_SurgicalPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
	m_SurgicalPlaneSwitch.setName("CubeRenderer:"+"m_SurgicalPlaneSwitch");

        BranchGroup root = new BranchGroup();
        root.addChild(m_SurgicalPlaneSwitch);

	root.compile();
        return root;
    }


	public BranchGroup createJawSegmentationLimitingShapeBranchGP() {
		m_JawSegmentationLimitingShapeSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
		m_JawSegmentationLimitingShapeSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_JawSegmentationLimitingShapeSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_JawSegmentationLimitingShapeSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		m_JawSegmentationLimitingShapeSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_JawSegmentationLimitingShapeSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_JawSegmentationLimitingShapeSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
		m_JawSegmentationLimitingShapeSwitch.setName("CubeRenderer:m_OcclusionPlaneSwitch");

		BranchGroup root = new BranchGroup();
		root.addChild(m_JawSegmentationLimitingShapeSwitch);
		root.compile();
		return root;
	}


	/**
	 * Stores the flag and sets every current child bit to it; the flag is kept even when the
	 * switch is empty.
	 */
	public void setShowJawSegmentationLimitingShapes(boolean on) {
		m_ShowJawSegmentationLimitingShapes = on;
		if (m_JawSegmentationLimitingShapeSwitch != null && m_JawSegmentationLimitingShapeSwitch.numChildren() > 0) {
			BitSet mask = m_JawSegmentationLimitingShapeSwitch.getChildMask();
			// BitSet.set(from, to, value) covers bits 0 through numChildren-1.
			mask.set(0, m_JawSegmentationLimitingShapeSwitch.numChildren(), m_ShowJawSegmentationLimitingShapes);
			m_JawSegmentationLimitingShapeSwitch.setChildMask(mask);
		}
	}

	
	public void removeJawSegmentationLimitingShapes() {
		if (m_JawSegmentationLimitingShapeSwitch != null) {
			m_JawSegmentationLimitingShapeSwitch.removeAllChildren();
		}
	}


	public BranchGroup createRotationAxisBranchGP() {
		m_RotationAxisSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
		m_RotationAxisSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_RotationAxisSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_RotationAxisSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		m_RotationAxisSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_RotationAxisSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_RotationAxisSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
		m_RotationAxisSwitch.setName("CubeRenderer:m_RotatioAxisSwitch");

		BranchGroup root = new BranchGroup();
		root.addChild(m_RotationAxisSwitch);
		root.compile();
		return root;
	}


	/**
	 * Single transform group, hidden at creation; addHorizontalPlane fills it and
	 * setShowHorizontalOrientationPlane shows it.
	 */
	public BranchGroup createHorizontalPlaneBranchGP() {
		m_HorizontalPlaneSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
		m_HorizontalPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_HorizontalPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_HorizontalPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		m_HorizontalPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_HorizontalPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_HorizontalPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
		m_HorizontalPlaneSwitch.setName("CubeRenderer:m_HorizontalPlaneSwitch");

		m_HorizontalPlaneTransformGroup = new TransformGroup();
		m_HorizontalPlaneTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		m_HorizontalPlaneTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_HorizontalPlaneTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		m_HorizontalPlaneTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		m_HorizontalPlaneTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		m_HorizontalPlaneSwitch.addChild(m_HorizontalPlaneTransformGroup);

		BitSet mask = m_HorizontalPlaneSwitch.getChildMask();
		int index = m_HorizontalPlaneSwitch.indexOfChild(m_HorizontalPlaneTransformGroup);
		mask.set(index, false);
		m_HorizontalPlaneSwitch.setChildMask(mask);

		BranchGroup root = new BranchGroup();
		root.addChild(m_HorizontalPlaneSwitch);
		root.compile();
		return root;
	}


	public BranchGroup createVerticalPlaneBranchGP() {
		m_VerticalPlaneSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
		m_VerticalPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_VerticalPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_VerticalPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		m_VerticalPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_VerticalPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_VerticalPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
		m_VerticalPlaneSwitch.setName("CubeRenderer:m_VerticalPlaneSwitch");

		m_VerticalPlaneTransformGroup = new TransformGroup();
		m_VerticalPlaneTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		m_VerticalPlaneTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_VerticalPlaneTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		m_VerticalPlaneTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		m_VerticalPlaneTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		m_VerticalPlaneSwitch.addChild(m_VerticalPlaneTransformGroup);

		BitSet mask = m_VerticalPlaneSwitch.getChildMask();
		int index = m_VerticalPlaneSwitch.indexOfChild(m_VerticalPlaneTransformGroup);
		mask.set(index, false);
		m_VerticalPlaneSwitch.setChildMask(mask);

		BranchGroup root = new BranchGroup();
		root.addChild(m_VerticalPlaneSwitch);
		root.compile();
		return root;
	}


	public BranchGroup createSurgeryReferenceCoordinateBranchGP() {
		m_ReferenceCoordinateSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
		m_ReferenceCoordinateSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_ReferenceCoordinateSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_ReferenceCoordinateSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		m_ReferenceCoordinateSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_ReferenceCoordinateSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_ReferenceCoordinateSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
		m_ReferenceCoordinateSwitch.setName("CubeRenderer:m_ReferenceCoordinateSwitch");

		m_ReferenceCoordinateTransformGroup = new TransformGroup();
		m_ReferenceCoordinateTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		m_ReferenceCoordinateTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_ReferenceCoordinateTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		m_ReferenceCoordinateTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		m_ReferenceCoordinateTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		m_ReferenceCoordinateSwitch.addChild(m_ReferenceCoordinateTransformGroup);

		BitSet mask = m_ReferenceCoordinateSwitch.getChildMask();
		int index = m_ReferenceCoordinateSwitch.indexOfChild(m_ReferenceCoordinateTransformGroup);
		mask.set(index, false);
		m_ReferenceCoordinateSwitch.setChildMask(mask);

		BranchGroup root = new BranchGroup();
		root.addChild(m_ReferenceCoordinateSwitch);
		root.compile();
		return root;
	}


	/*
	 * collect a plane's points
	 */

	public ArrayList<Point3d> addPlanePoint(Point3d v) {
		// Feeds a point to the plane being defined. Returns null when no plane is active or it
		// still needs points; once it returns a list the plane is released, so further points are
		// ignored until another plane is set.
		if (m_CurrentSurgeryPlane == null) {
			return null;
		}
		ArrayList<Point3d> points = m_CurrentSurgeryPlane.addPlanePoint(v);
		if (points != null)
			m_CurrentSurgeryPlane = null;
		return points;
	}


	public BranchGroup createJawBranchGP() {

		m_JawsSwitch = new RxSwitch(Switch.CHILD_MASK, new BitSet());
		m_JawsSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_JawsSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_JawsSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_JawsSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		m_JawsSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_JawsSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_JawsSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
		m_JawsSwitch.setName("CubeRenderer:m_JawSwitch");

		BranchGroup root = new BranchGroup();
		root.addChild(m_JawsSwitch);
		root.compile();
		return root;
	}


	public BranchGroup createMarkerBranchGP() {

		m_MarkerSwitch = new RxSwitch(Switch.CHILD_MASK, new BitSet());
		m_MarkerSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_MarkerSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_MarkerSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_MarkerSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		m_MarkerSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_MarkerSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_MarkerSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
		m_MarkerSwitch.setName("CubeRenderer:m_MarkerSwitch");

		BranchGroup root = new BranchGroup();
		root.addChild(m_MarkerSwitch);
		root.compile();
		return root;
	}


	public BranchGroup createRegionBranchGP() {

		m_RegionSwitch = new RxSwitch(Switch.CHILD_MASK, new BitSet());
		// CHILD_ALL overrides the mask, so every region is visible until onShowMeasurements hides
		// them.
		m_RegionSwitch.setWhichChild(Switch.CHILD_ALL);

		m_RegionSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_RegionSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_RegionSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_RegionSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		m_RegionSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_RegionSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_RegionSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
		m_RegionSwitch.setName("CubeRenderer:m_RegionSwitch");

		BranchGroup root = new BranchGroup();
		root.addChild(m_RegionSwitch);
		root.compile();
		return root;
	}


	/*
	 * Markers shown with imported models
	 */
	public BranchGroup createSTLImportBranchGP() {

		// Builds ten markers, each a sphere, cylinder or box per m_MarkerTypes in its
		// m_MarkerColors color, under a transform group set to the origin and wrapped in a
		// detachable branch group. All markers start hidden because the switch mask is empty.
		for (int i = 0; i < m_MarkerGroups.length; i++) {
			m_MarkerGroups[i] = new TransformGroup();
			// Let TransformGroup allow us to change the Transform3D
			m_MarkerGroups[i].setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
			m_MarkerGroups[i].setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
			m_MarkerGroups[i].setCapability(TransformGroup.ALLOW_CHILDREN_READ);
			m_MarkerGroups[i].setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);

			Appearance appearance = ControlledShape3D.createAppearance(m_MarkerColors[i][0], m_MarkerColors[i][1],
					m_MarkerColors[i][2]);
			Primitive sp;
			if (m_MarkerTypes[i] == 0)
				sp = new Sphere(1.5f);
			else if (m_MarkerTypes[i] == 1)
				sp = new Cylinder(1.5f, 3.0f);
			else
				sp = new Box();
			sp.setAppearance(appearance);

			Transform3D tf = new Transform3D();
			tf.setTranslation(new Vector3d(0, 0, 0));
			m_MarkerGroups[i].setTransform(tf);

			BranchGroup bg = new BranchGroup();
			bg.setCapability(BranchGroup.ALLOW_DETACH);
			bg.addChild(sp);
			m_MarkerGroups[i].addChild(bg);
		}

		m_STLImportSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
		m_STLImportSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_STLImportSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_STLImportSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_STLImportSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		m_STLImportSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_STLImportSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_STLImportSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);

		BranchGroup root = new BranchGroup();
		root.addChild(m_STLImportSwitch);

		// Marker i becomes switch child i, so mask bit i shows marker i.
		for (int i = 0; i < m_MarkerGroups.length; i++) {
			m_STLImportSwitch.addChild(m_MarkerGroups[i]);
		}

		root.compile();
		return root;
	}


	/**
	 * Adds a sphere of radius 7 at the point, tinted magenta for the upper jaw and dark cyan
	 * otherwise, and records its transform group. Every tracking sphere bit is then set, so
	 * spheres a caller had hidden become visible again.
	 */
	public void addTrackingMarkerSphere(Point3d point, boolean isUpper) {
		Transform3D t = new Transform3D();
		Vector3f v = new Vector3f(point);
		t.setTranslation(v);

		TransformGroup pointTransformGroup = new TransformGroup();
		pointTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		pointTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		pointTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		pointTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);

		Color3f color = new Color3f(0f, 0.22f, 0.22f); // cyan
		if (isUpper)
			color = new Color3f(0.4f, 0f, 0.4f); // purple (magenta)

		Appearance pointAppearance = new Appearance();
		Material material = new Material();
		material.setDiffuseColor(color);
		material.setSpecularColor(color);
		material.setShininess(0.5f);
		pointAppearance.setMaterial(material);

		Primitive sp = new Sphere(7);
		sp.setAppearance(pointAppearance);
		pointTransformGroup.setTransform(t);

		BranchGroup bg = new BranchGroup();
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.addChild(sp);
		pointTransformGroup.addChild(bg);

		BranchGroup bg2 = new BranchGroup();
		bg2.setCapability(BranchGroup.ALLOW_DETACH);
		bg2.addChild(pointTransformGroup);

		m_JawTrackingSphereSwitch.addChild(bg2);
		m_MarkerSphereTransformGroups.add(pointTransformGroup);

		BitSet mask = m_JawTrackingSphereSwitch.getChildMask();
		// BitSet.set(from, to) sets bits from inclusive to to exclusive, here every child.
		mask.set(0, m_JawTrackingSphereSwitch.numChildren());
		m_JawTrackingSphereSwitch.setChildMask(mask);

	}


	/**
	 * Clears the switch and the recorded transform groups together so their indices stay aligned.
	 */
	public void removeTrackingMarkerSpheres() {
		m_JawTrackingSphereSwitch.removeAllChildren();
		m_MarkerSphereTransformGroups.clear();
	}


	public BranchGroup createMarkerSphereBranchGP() {
		m_MarkerSphereTransformGroups = new ArrayList<TransformGroup>();
		m_JawTrackingSphereSwitch = new RxSwitch(Switch.CHILD_MASK, new BitSet());
		m_JawTrackingSphereSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_JawTrackingSphereSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_JawTrackingSphereSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		m_JawTrackingSphereSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_JawTrackingSphereSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_JawTrackingSphereSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
		m_JawTrackingSphereSwitch.setName("CubeRenderer:m_MarkerSphereSwitch");

		BranchGroup root = new BranchGroup();
		root.addChild(m_JawTrackingSphereSwitch);
		root.compile();
		return root;
	}


	/**
	 * Removes children from index 0 until each group is empty.
	 */
	private void clearAttach() {
		while (staticAttachGroup.numChildren() > 0)
			staticAttachGroup.removeChild(0);
		while (m_DynamicAttachGroup.numChildren() > 0)
			m_DynamicAttachGroup.removeChild(0);
	}


	// Callback used by the MouseBehavior interface
	@Override
	public void transformChanged(int type, Transform3D xform) {
		// Any change to the mouse-driven transform makes the 2D renderer follow the new eye point;
		// skipped while no 2D renderer is set.
		if (m_Axis2DRenderer != null)
			m_Axis2DRenderer.eyePtChanged(getCurrentEyePoint());
	}


	// Callback used by the VolRend interface
	@Override
	public void eyePtChanged() {
		if (m_Axis2DRenderer != null)
			m_Axis2DRenderer.eyePtChanged(getCurrentEyePoint());
	}


	/**
	 * Transforming the origin by the view platform transform yields the platform's position, which
	 * is the eye point in virtual world coordinates.
	 */
	private Point3d getCurrentEyePoint() {
		Transform3D viewTrans = new Transform3D();

		universe.getViewingPlatform().getViewPlatformTransform().getTransform(viewTrans);
		Point3d eyePnt = new Point3d();
		viewTrans.transform(eyePnt);

		return eyePnt;
	}


	// Callback used by the VolRend interface
	@Override
	public double calcRenderSize() {
		return 0;
	}


	public Switch getCoordSwitch() {
		return this.coordSwitch;
	}


	public Switch getVOIBoxSwitch() {
		return this.voiBoxSwitch;
	}


	public Switch getImplantSwitch() {
		return m_ImplantSwitch;
	}


	public Switch getProModelScrewSwitch() {
		return m_ProModelScrewSwitch;
	}


	public Switch getRotationToolSwitch() {
		return m_RotationToolSwitch;
	}


	public Switch getSegmentSwitch() {
		return m_SegmentSwitch;
	}


	public Switch getSurgicalPlaneSwitch() {
		return m_SurgicalPlaneSwitch;
	}


	public Switch getJawSegmentationLimitingShapeSwitch() {
		return m_JawSegmentationLimitingShapeSwitch;
	}


	public Switch getCephPointSwitch() {
		return m_CephPointSwitch;
	}


	public Switch getRootTipSwitch() {
		return m_RootTipSwitch;
	}


	public Switch getAnatomicLandmarkAnnotationSwitch() {
		return m_AnatomicLandmarkAnnotationSwitch;
	}


	public Switch getHorizontalPlaneSwitch() {
		return m_HorizontalPlaneSwitch;
	}


	public Switch getVerticalPlaneSwitch() {
		return m_VerticalPlaneSwitch;
	}


	public Switch getRotationAxisSwitch() {
		return m_RotationAxisSwitch;
	}


	public Switch getRefCoordinateSwitch() {
		return m_ReferenceCoordinateSwitch;
	}


	public Switch getIOScanSwitch() {
		return m_IOScanSwitch;
	}


	public Switch getSurgicalSplintSwitch() {
		return m_SurgicalSplintSwitch;
	}


	public Switch getProModelImplantSwitch() {
		return m_ProModelImplantSwitch;
	}


	public Switch getToothSwitch() {
		return m_ToothSwitch;
	}


	public Switch getJawSwitch() {
		return m_JawsSwitch;
	}


	public Switch getMarkerSwitch() {
		return m_MarkerSwitch;
	}


	public Switch getJawTrackingSphereSwitch() {
		return m_JawTrackingSphereSwitch;
	}


	public Switch getRegionSwitch() {
		return m_RegionSwitch;
	}


	public Switch getExplorerSwitchX() {
		return this.m_ExplorerPlaneSwitchX;
	}


	public Switch getExplorerSwitchY() {
		return this.m_ExplorerPlaneSwitchY;
	}


	public Switch getExplorerSwitchZ() {
		return this.m_ExplorerPlaneSwitchZ;
	}


	public Switch getSurgerySwitchX() {
		return this.m_SurgeryPlaneSwitchX;
	}


	public Switch getSurgerySwitchY() {
		return this.m_SurgeryPlaneSwitchY;
	}


	public Switch getSurgerySwitchZ() {
		return this.m_SurgeryPlaneSwitchZ;
	}


	public Switch getCompareSwitch() {
		return this.m_ComparePlaneSwitch;
	}


	public Switch getPanoramicSwitch() {
		return this.m_PanoramicPlaneSwitch;
	}


	public Switch getMeasurementSwitch() {
		return this.m_MeasurementSwitch;
	}


	public Switch getNerveSwitch() {
		return this.m_NerveSwitch;
	}


	public Switch getOverlaySwitch() {
		return this.m_OverlaySwitch;
	}


	/**
	 * Only shapes present when this runs are switched to BCP mode.
	 */
	public void setSwingControlMode() {
		Vector<ControlledOverlay3D> controlledShapes = getControlledShapes();
		for (int i = 0; i < controlledShapes.size(); i++) {
			if (controlledShapes.get(i) != null) {
				controlledShapes.get(i).setSwingControlMode(ControlledShape3D.SwingControlMode.BCP);
			}
		}
	}


	public Hashtable<Integer, RxBranchGroup> getImplantBranches() {
		return m_ImplantBranches;
	}




	/**
	 * Last guide offset applied by setGuideOffset, read back by getGuideOffset.
	 */
	public double m_GuideOffsetX = 0;

	public double m_GuideOffsetY = 0;

	public double m_GuideOffsetZ = 0;


	/**
	 * Replaces the translation of objectGroup with (x,y,z) while keeping its rotation and scale,
	 * and records the offset for getGuideOffset.
	 */
	public void setGuideOffset(double x, double y, double z) {
		RxLogWriter.LOG
				.debug("CubeRenderer:setOffset:X:" + (float) x + ":Y:" + (float) y + ":Z:" + (float) z);
		Transform3D tfx = new Transform3D();
		objectGroup.getTransform(tfx);
		RxLogWriter.LOG.debug("CubeRenderer:setOffset:tfx:" + tfx);
		Vector3d transl = new Vector3d(x, y, z);
		tfx.setTranslation(transl);
		RxLogWriter.LOG.debug("CubeRenderer:setOffset:tfx:" + tfx);
		objectGroup.setTransform(tfx);
		m_GuideOffsetX = x;
		m_GuideOffsetY = y;
		m_GuideOffsetZ = z;
	}


	public Point3d getGuideOffset() {
		return new Point3d(m_GuideOffsetX, m_GuideOffsetY, m_GuideOffsetZ);
	}


	/**
	 * Stores the flag and sets every current child bit; nothing happens to the switch while it is
	 * empty or null.
	 */
	public void setShowRotationAxis(boolean on) {
		m_ShowRotationAxis = on;
		if (m_RotationAxisSwitch != null) {
			if (m_RotationAxisSwitch.numChildren() > 0) {
				BitSet mask = m_RotationAxisSwitch.getChildMask();
				mask.set(0, m_RotationAxisSwitch.numChildren(), m_ShowRotationAxis);
				m_RotationAxisSwitch.setChildMask(mask);
			}
		}
	}


	public void removeRotationAxis() {
		m_RotationAxisSwitch.removeAllChildren();
	}


	public void addRotationAxis(BranchGroup rotationAxis) {
		m_RotationAxisSwitch.addChild(rotationAxis);
	}


	/**
	 * The horizontal and vertical orientation planes always share one flag here.
	 */
	public void setShowHeadOrientationPlanes(boolean on) {
		m_ShowHorizontalPlane = on;
		m_ShowVerticalPlane = on;
		setShowHorizontalOrientationPlane(m_ShowHorizontalPlane);
		setShowVerticalOrientationPlane(m_ShowVerticalPlane);
	}


	/**
	 * Empties the group and resets its transform to identity.
	 */
	public void removeHorizontalPlane() {
		m_HorizontalPlaneTransformGroup.removeAllChildren();
		m_HorizontalPlaneTransformGroup.setTransform(new Transform3D());
	}


	public void removeVerticalPlane() {
		m_VerticalPlaneTransformGroup.removeAllChildren();
		m_VerticalPlaneTransformGroup.setTransform(new Transform3D());
	}


	/**
	 * The new plane is built first, then the old one is removed, which also resets the transform
	 * to identity, before the new group is added.
	 */
	public void addHorizontalPlane(Vector3d corner1, Vector3d corner2, Vector3d corner3, Vector3d corner4) {
		m_HorizontalPlane = new SurgeryPlane(corner1, corner2, corner3, corner4, false, Color.WHITE, 0.5F);
		BranchGroup bg = new BranchGroup();
		bg.setCapability(17);
		bg.setCapability(14);
		bg.setCapability(12);
		bg.setCapability(13);
		bg.addChild(m_HorizontalPlane);
		removeHorizontalPlane();
		m_HorizontalPlaneTransformGroup.addChild(bg);
	}


	/**
	 * Same sequence as addHorizontalPlane for the vertical plane.
	 */
	public void addVerticalPlane(Vector3d corner1, Vector3d corner2, Vector3d corner3, Vector3d corner4) {
		m_VerticalPlane = new SurgeryPlane(corner1, corner2, corner3, corner4, false, Color.WHITE, 0.5F);
		BranchGroup bg = new BranchGroup();
		bg.setCapability(17);
		bg.setCapability(14);
		bg.setCapability(12);
		bg.setCapability(13);
		bg.addChild(m_VerticalPlane);
		removeVerticalPlane();
		m_VerticalPlaneTransformGroup.addChild(bg);
	}


	/**
	 * No flag is stored here; hasNoChildrenToDraw reads m_ShowHorizontalPlane as last set by
	 * setShowHeadOrientationPlanes.
	 */
	public void setShowHorizontalOrientationPlane(boolean on) {
		if (m_HorizontalPlaneSwitch != null) {
			if (m_HorizontalPlaneSwitch.numChildren() > 0) {
				BitSet mask = m_HorizontalPlaneSwitch.getChildMask();
				mask.set(0, m_HorizontalPlaneSwitch.numChildren(), on);
				m_HorizontalPlaneSwitch.setChildMask(mask);
			}
		}
	}


	public void setShowVerticalOrientationPlane(boolean on) {
		if (m_VerticalPlaneSwitch != null) {
			if (m_VerticalPlaneSwitch.numChildren() > 0) {
				BitSet mask = m_VerticalPlaneSwitch.getChildMask();
				mask.set(0, m_VerticalPlaneSwitch.numChildren(), on);
				m_VerticalPlaneSwitch.setChildMask(mask);
			}
		}
	}


	public SurgeryPlane getHorizontalPlane() {
		return m_HorizontalPlane;
	}


	public SurgeryPlane getVerticalPlane() {
		return m_VerticalPlane;
	}


	/**
	 * Replaces the group's whole transform with the given matrix.
	 */
	public void updateVerticalPlaneTransform(Matrix4d tfx) {
		m_VerticalPlaneTransformGroup.setTransform(new Transform3D(tfx));
	}


	public void updateHorizontalPlaneTransform(Matrix4d tfx) {
		m_HorizontalPlaneTransformGroup.setTransform(new Transform3D(tfx));
	}


	public void setShowCephalometricPoints(boolean on) {
		m_ShowCephPoints = on;
		if (m_CephPointSwitch != null) {
			if (m_CephPointSwitch.numChildren() > 0) {
				BitSet mask = m_CephPointSwitch.getChildMask();
				mask.set(0, m_CephPointSwitch.numChildren(), m_ShowCephPoints);
				m_CephPointSwitch.setChildMask(mask);
			}
		}
	}


	/**
	 * Replaces the ceph point groups and attaches them, each bit set from m_ShowCephPoints.
	 */
	public void updateCephPoints(ArrayList<BranchGroup> branches) {
		m_CephPointSwitch.removeAllChildren();
		m_CephPointBranches = branches;
		attachCephPoints();
	}


	/**
	 * Groups are appended, so their indices follow whatever children remain; updateCephPoints has
	 * just removed them all.
	 */
	private void attachCephPoints() {
		BitSet mask = m_CephPointSwitch.getChildMask();
		for (BranchGroup bg : m_CephPointBranches) {
			m_CephPointSwitch.addChild(bg);
			int index = m_CephPointSwitch.indexOfChild(bg);
			if (index >= 0) {
				mask.set(index, m_ShowCephPoints);
			}
		}
		m_CephPointSwitch.setChildMask(mask);
	}


	public void setShowRootTips(boolean on) {
		m_ShowRootTips = on;
		if (m_RootTipSwitch != null) {
			if (m_RootTipSwitch.numChildren() > 0) {
				BitSet mask = m_RootTipSwitch.getChildMask();
				mask.set(0, m_RootTipSwitch.numChildren(), m_ShowRootTips);
				m_RootTipSwitch.setChildMask(mask);
			}
		}
	}


	/**
	 * Replaces the root tip groups and attaches them, each bit set from m_ShowRootTips.
	 */
	public void updateRootTips(ArrayList<BranchGroup> branches) {
		m_RootTipSwitch.removeAllChildren();
		m_RootTipBranches = branches;
		attachRootTips();
	}


	private void attachRootTips() {
		BitSet mask = m_RootTipSwitch.getChildMask();
		for (BranchGroup bg : m_RootTipBranches) {
			m_RootTipSwitch.addChild(bg);
			int index = m_RootTipSwitch.indexOfChild(bg);
			if (index >= 0) {
				mask.set(index, m_ShowRootTips);
			}
		}
		m_RootTipSwitch.setChildMask(mask);
	}


	public void setShowAnatomicLandmarkAnnotation(boolean on) {
		m_ShowAnatomicLandmarkAnnotations = on;
		if (m_AnatomicLandmarkAnnotationSwitch != null) {
			if (m_AnatomicLandmarkAnnotationSwitch.numChildren() > 0) {
				BitSet mask = m_AnatomicLandmarkAnnotationSwitch.getChildMask();
				mask.set(0, m_AnatomicLandmarkAnnotationSwitch.numChildren(), m_ShowAnatomicLandmarkAnnotations);
				m_AnatomicLandmarkAnnotationSwitch.setChildMask(mask);
			}
		}
	}


	/**
	 * Replaces the landmark annotation groups and attaches them, each bit set from the current
	 * show flag.
	 */
	public void updateAnatomicLandmarkAnnotations(ArrayList<BranchGroup> branches) {
		m_AnatomicLandmarkAnnotationSwitch.removeAllChildren();
		m_AnatomicLandmarkAnnotationBranches = branches;
		attachAnatomicLandmarkAnnotations();
	}


	private void attachAnatomicLandmarkAnnotations() {
		BitSet mask = m_AnatomicLandmarkAnnotationSwitch.getChildMask();
		boolean changed = false;
		for (BranchGroup bg : m_AnatomicLandmarkAnnotationBranches) {
			m_AnatomicLandmarkAnnotationSwitch.addChild(bg);
			int index = m_AnatomicLandmarkAnnotationSwitch.indexOfChild(bg);
			if (index >= 0) {
				mask.set(index, m_ShowAnatomicLandmarkAnnotations);
			}
		}
		m_AnatomicLandmarkAnnotationSwitch.setChildMask(mask);
	}


	/**
	 * Creates the tool on first use with line length 45.5 and radius 35, then sets every child bit
	 * of the rotation tool switch to the flag.
	 */
	public void setShowSurgeryRotationTool(boolean on) {
		m_ShowRotationTool = on;
		if (m_RotationTool == null) {
			float lineLength = 45.5F;
			float radius = 35F;
			m_RotationTool = new RotationTool3D(m_RotationToolTransformGroup, canvas.getView(), canvas, universe
					.getViewingPlatform().getViewPlatformTransform(), lineLength, radius, true, true, false);
			m_RotationToolTransformGroup.addChild(m_RotationTool);
		}
		if (m_RotationToolSwitch != null) {
			if (m_RotationToolSwitch.numChildren() > 0) {
				BitSet mask = m_RotationToolSwitch.getChildMask();
				mask.set(0, m_RotationToolSwitch.numChildren(), m_ShowRotationTool);
				m_RotationToolSwitch.setChildMask(mask);
			}
		}
	}


	/**
	 * Creates the tool if needed but returns it only while its transform group is visible;
	 * otherwise null.
	 */
	public RotationTool3D getRotationTool() {
		if (m_RotationTool == null) {
			float lineLength = 45.5F;
			float radius = 35F;
			m_RotationTool = new RotationTool3D(m_RotationToolTransformGroup, canvas.getView(), canvas, universe
					.getViewingPlatform().getViewPlatformTransform(), lineLength, radius, true, true, false);
			m_RotationToolTransformGroup.addChild(m_RotationTool);
		}
		int child = m_RotationToolSwitch.indexOfChild(m_RotationToolTransformGroup);
		if ((m_RotationToolSwitch.getChildMask()).get(child)) {
			return m_RotationTool;
		} else {
			return null;
		}
	}


	/**
	 * Moves the tool to the given matrix; a null matrix changes nothing. The visibility bit comes
	 * from m_ShowRotationTool.
	 */
	public void updateRotationTool(Matrix4d rotationCenter, boolean show) {
		if (rotationCenter == null)
			return;
		Transform3D tfx = new Transform3D(rotationCenter);
		m_RotationToolTransformGroup.setTransform(tfx);
		BitSet mask = m_RotationToolSwitch.getChildMask();
		mask.set(m_RotationToolSwitch.indexOfChild(m_RotationToolTransformGroup), m_ShowRotationTool);
		m_RotationToolSwitch.setChildMask(mask);
	}


	/**
	 * Stores the flag and applies it to every surgical plane group at once.
	 */
	public void setShowSurgicalPlanes(boolean on) {
		m_ShowSurgicalPlanes = on;
		if (m_SurgicalPlaneSwitch != null) {
			if (m_SurgicalPlaneSwitch.numChildren() > 0) {
				BitSet mask = m_SurgicalPlaneSwitch.getChildMask();
				mask.set(0, m_SurgicalPlaneSwitch.numChildren(), m_ShowSurgicalPlanes);
				m_SurgicalPlaneSwitch.setChildMask(mask);
			}
		}
	}


	public void removeSurgicalPlanes() {
		m_SurgicalPlaneSwitch.removeAllChildren();
	}


	/**
	 * Adds a plane with the lowest free positive id, under an OrderedGroup in its own branch group
	 * so the pick methods find it, then shows every surgical plane.
	 */
	public void addPlane(Vector3d corner1, Vector3d corner2, Vector3d corner3, Vector3d corner4) {
		SurgeryPlane plane = new SurgeryPlane(searchNextUnusedPlaneIndex(), corner1, corner2, corner3, corner4, false,
				null, 0.5F);
		OrderedGroup og = new OrderedGroup();
		og.addChild(plane);
		BranchGroup bg = new BranchGroup();
		bg.setCapability(17);
		bg.setCapability(14);
		bg.setCapability(12);
		bg.setCapability(13);
		bg.addChild(og);
		m_SurgicalPlaneSwitch.addChild(bg);
		setShowSurgicalPlanes(true);
	}


	/**
	 * Finds the smallest positive id not used by any surgical plane, rescanning after each bump.
	 * Example: ids {1, 2, 4} give 3.
	 */
	private int searchNextUnusedPlaneIndex() {
		int index = 1;
		boolean newIndexFound = false;
		do {
			boolean alreadyExists = false;
			HashMap<Integer, SurgeryPlane> planes = getManualSurgicalPlanes();
			for (Integer key : planes.keySet()) {
				if (key.intValue() == index) {
					alreadyExists = true;
					++index;
					break;
				}
			}
			if (!alreadyExists)
				newIndexFound = true;
		} while (!newIndexFound);
		return index;
	}


	/**
	 * Builds the reference coordinate once, the first time a non-null root segment arrives, after
	 * placing its group at the segment's reference center; line length 58.5, radius 45. The
	 * visibility bit is set on every call, even when nothing was built.
	 */
	public void setShowSurgeryReferenceCoordinate(CBoneSegment rootSegment, boolean show) {
		if (m_ReferenceCoordinate == null && rootSegment != null) {
			updateSurgeryReferenceCoordinate(rootSegment);// first update the transform
			float lineLength = 58.5F;
			float radius = 45F;
			m_ReferenceCoordinate = new RotationTool3D(m_ReferenceCoordinateTransformGroup, canvas.getView(), canvas,
					universe.getViewingPlatform().getViewPlatformTransform(), lineLength, radius, true, true, false);
			m_ReferenceCoordinate.setCapability(17);
			m_ReferenceCoordinateTransformGroup.addChild(m_ReferenceCoordinate);
		}
		m_ShowReferenceCoordinateSystem = show;
		BitSet mask = m_ReferenceCoordinateSwitch.getChildMask();
		mask.set(m_ReferenceCoordinateSwitch.indexOfChild(m_ReferenceCoordinateTransformGroup),
				m_ShowReferenceCoordinateSystem);
		m_ReferenceCoordinateSwitch.setChildMask(mask);
	}


	public void removeRefCoordinate() {
		m_ReferenceCoordinateTransformGroup.removeAllChildren();
	}


	/**
	 * Translation only; the rotation part stays identity.
	 */
	public void updateSurgeryReferenceCoordinate(CBoneSegment rootSegment) {
		Matrix4d mat = new Matrix4d();
		mat.setIdentity();
		mat.setTranslation(rootSegment.getCenterOfReferenceCoordinate());
		m_ReferenceCoordinateTransformGroup.setTransform(new Transform3D(mat));
	}


	/**
	 * Returns the current transform of the reference coordinate group as a new matrix.
	 */
	public Matrix4d getSurgeryReferenceCoordinateTransform() {
		Transform3D tfx = new Transform3D();
		m_ReferenceCoordinateTransformGroup.getTransform(tfx);
		Matrix4d mat = new Matrix4d();
		tfx.get(mat);
		return mat;
	}


	public void setShowMeasurementGrid(boolean value) {
		m_ShowMeasurementGrid = value;
	}


	public boolean getShowMeasurementGrid() {
		return m_ShowMeasurementGrid;
	}


	/**
	 * Uses the head orientation in world space when the segment has one and identity otherwise; a
	 * null rootSegment throws NullPointerException.
	 */
	public void updateSurgerySlicePlanesTransform(CBoneSegment rootSegment) {
		Matrix4d mat = new Matrix4d();
		mat.setIdentity();
		if (rootSegment.getHeadOrientationInWorld() != null) {
			mat.set(rootSegment.getHeadOrientationInWorld());
		}
		m_SurgerySlicePlaneTransformGroup.setTransform(new Transform3D(mat));
	}
}
