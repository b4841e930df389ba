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

/**
 * Renders a volume data cube together with its controlled shapes and overlays.
 * It operates with its own canvas and SimpleUniverse.
 */
public class CubeRenderer implements VolRendListener, MouseBehaviorCallback {

    /**
     * Plane indices; X, Y and Z are 0 to 2, and ALL_PLANES (3) stands for all three at once.
     */
    public static int X_PLANE = 0;
    public static int Y_PLANE = 1;
    public static int Z_PLANE = 2;
    public static int ALL_PLANES = 3;

    static final int POST_AWT_CHANGE = 4;

    boolean timing = false;
    boolean debug = false;

    boolean m_PanoramicAutofocus = false;

    boolean m_Direct3D = false;

    String m_SelectedModule = null;

    /** Our 3D representation of a volumetric data */
    Volume m_Volume;

    /** Two dimensional renderer related to this cube renderer */
    Axis2DRenderer m_Axis2DRenderer;

    /** 3D View of the scene */
    View view;

    MyMouseTranslate m_MouseTranslate;

    Switch coordSwitch, voiBoxSwitch;

    RxSwitch m_ImplantSwitch;
    RxSwitch m_ProModelScrewSwitch;
    Switch m_ExplorerPlaneSwitchX, m_ExplorerPlaneSwitchY, m_ExplorerPlaneSwitchZ;
    Switch m_SurgeryPlaneSwitchX, m_SurgeryPlaneSwitchY, m_SurgeryPlaneSwitchZ;
    Switch m_ComparePlaneSwitch;
    Switch m_PanoramicPlaneSwitch;
    Switch m_TMJPlaneSwitch;
    RxSwitch m_MeasurementSwitch;
    RxSwitch m_NerveSwitch;
    Switch m_OverlaySwitch;
    RxSwitch m_RegionSwitch;
    public Switch m_STLImportSwitch;
    RxSwitch m_IOScanSwitch;
    RxSwitch m_SurgicalSplintSwitch;
    RxSwitch m_ProModelImplantSwitch;
    RxSwitch m_ToothSwitch;
    RxSwitch m_JawsSwitch;
    RxSwitch m_MarkerSwitch;
    private Switch m_JawSegmentationLimitingShapeSwitch;
    private Switch m_SurgicalPlaneSwitch;
    private Switch m_HorizontalPlaneSwitch;
    private Switch m_VerticalPlaneSwitch;
    private Switch m_ReferenceCoordinateSwitch;

    private Switch m_RotationAxisSwitch;
    private Switch m_CephPointSwitch;
    private Switch m_RootTipSwitch;
    private Switch m_AnatomicLandmarkAnnotationSwitch;

    private Switch m_RotationToolSwitch;
    private Switch m_SegmentSwitch;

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

    private TransformGroup m_RotationToolTransformGroup;
    private TransformGroup m_VerticalPlaneTransformGroup, m_HorizontalPlaneTransformGroup, m_ReferenceCoordinateTransformGroup;
    private TransformGroup m_SurgerySlicePlaneTransformGroup;

    private RotationTool3D m_RotationTool = null;
    private RotationTool3D m_ReferenceCoordinate = null;

    private SurgeryPlane m_HorizontalPlane;
    private SurgeryPlane m_VerticalPlane;

    BranchGroup m_PanoramicBranch;

    public ArrayList<TransformGroup> m_MarkerSphereTransformGroups;

    RxSwitch m_JawTrackingSphereSwitch;

    /**
     * The marker group, colour and type tables each hold 10 entries, one per marker slot, and
     * should be kept the same length.
     */
    public TransformGroup[] m_MarkerGroups = new TransformGroup[10];
    /**
     * RGB triples with components in the range 0 to 1.
     */
    public static float[][] m_MarkerColors = {{0.8f, 0.2f, 0.2f}, {0.2f, 0.6f, 0.2f}, {0.2f, 0.2f, 1.0f},
    {0.8f, 0.8f, 0.2f}, {0.0f, 0.6f, 0.8f}, {0.8f, 0.2f, 1.0f},
    {0.6f, 0.6f, 0.6f}, {1.0f, 0.6f, 0.6f}, {1.0f, 0.6f, 0.2f},
    {0.2f, 0.4f, 0.8f}};

    /**
     * Types repeat the cycle 0, 1, 2 across the 10 marker slots.
     */
    public static int[] m_MarkerTypes = {0, 1, 2, 0, 1, 2, 0, 1, 2, 0};

    Switch planeSwitch;

    /** Main directional light for the whole 3D */
    DirectionalLight m_DirectionalLight;

    /** Shape object representing VOI */
    Shape3D m_VoiBoxShape;

    PlanarShape m_XPlane, m_YPlane, m_ZPlane;
    PlanarShape m_SurgeryXPlane, m_SurgeryYPlane, m_SurgeryZPlane;
    PlanarShape m_CXPlane, m_CYPlane, m_CZPlane;
    PlanarShape m_SagittalPlane;
    PlanarShape m_AxialPlanePA, m_AxialPlaneCA;

    PanoramicShape m_PanoramicPlane;
    PanoramicShape3D m_PanoramicPlane3D;
    CrossSecShape m_CrossSecPlane, m_TangentCrossSecPlane;
    CrossSecShape m_ImplantCentricPlane, m_ImplantCentricTangentPlane;
    PlanarShape m_AxialTMJPlane;
    CrossSecShape m_RightPAPlane, m_LeftPAPlane;
    CrossSecShape m_RightCrossPlane, m_LeftCrossPlane;

    TransformGroup objectGroup;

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

    Group staticAttachGroup;
    Group m_DynamicAttachGroup;

    /** Java3D canvas object being used in this renderer */
    public Canvas3D canvas;

    /** SimpleUniverse that this renderer's canvas is attached */
    SimpleUniverse universe;

    /** Offscreen canvas used in this renderer */
    OffScreenCanvas3D offScreenCanvas3D;

    Context m_Context;

    StringAttr dataFileAttr;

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

    Hashtable<Integer, NerveShape> m_Nerves = new Hashtable<Integer, NerveShape>();
    Hashtable<Integer, RxBranchGroup> m_ImplantBranches = new Hashtable<Integer, RxBranchGroup>();
    Hashtable<Integer, RxBranchGroup> m_ProModelScrewBranches = new Hashtable<Integer, RxBranchGroup>();
    HashMap<Integer, RxBranchGroup> m_IOScanBranches = new HashMap<Integer, RxBranchGroup>();
    HashMap<Integer, RxBranchGroup> m_SurgicalSplintBranches = new HashMap<Integer, RxBranchGroup>();
    HashMap<Integer, RxBranchGroup> m_SegmentBranches = new HashMap<Integer, RxBranchGroup>();
    HashMap<Integer, RxBranchGroup> m_ProModelImplantBranches = new HashMap<Integer, RxBranchGroup>();
    HashMap<Integer, RxBranchGroup> m_ToothBranches = new HashMap<Integer, RxBranchGroup>();
    HashMap<Integer, RxBranchGroup> m_NerveBranches = new HashMap<Integer, RxBranchGroup>();
    HashMap<Integer, RegionShape> m_Regions = new HashMap<Integer, RegionShape>();

    Vector<RxBranchGroup> m_JawBranches = new Vector<RxBranchGroup>();
    Vector<RxBranchGroup> m_JawMarkerBranches = new Vector<RxBranchGroup>();
    ArrayList<BranchGroup> m_CephPointBranches = new ArrayList<BranchGroup>();
    ArrayList<BranchGroup> m_RootTipBranches = new ArrayList<BranchGroup>();

    ArrayList<BranchGroup> m_AnatomicLandmarkAnnotationBranches = new ArrayList<BranchGroup>();

    Hashtable<String, STLObjectJ3D> m_StlCache = new Hashtable<String, STLObjectJ3D>();
    Hashtable<String, Shape3D> m_Shape3DCache = new Hashtable<String, Shape3D>();

    // Group containing the overlays
    OrderedGroup m_OverlayGroup;

    BranchGroup m_BranchGroupRendering;

    TransformGroup m_TfxGroupRendering;

    TransformGroup m_TfxGroupOverlays;

    // Background used for this renderer
    Background m_Background;

    // Cube voxel size
    int m_CubeVoxelSize;

    // Cube pixel size
    double m_CubePixelSize;

    TransparencyAttributes ta;

    Point m_PreviousMousePoint = null;

    boolean restorePending;

    BranchGroup m_Scene;

    LinkedList<Point> ctrlPnts;

    double m_Rotation, m_Tilt;
    double m_Scale = 1.0;
    /**
     * Initial view translation and scale; the scene starts shifted by -0.8 along x at scale 1.0.
     */
    Vector3d m_Trans = new Vector3d(-0.8, 0.0, 0.0);

    /**
     * The control volume bounds below are built from this offset during static initialisation,
     * which runs in source order, so this field must stay declared above them. With -0.5 on every
     * axis the bounds come out as (-0.5,-0.5,-0.5) to (0.5,0.5,0.5), a unit cube centred on the
     * origin.
     */
    private static Vector3f m_TextureRenderingOffset = new Vector3f(-0.5f, -0.5f, -0.5f);
    private static Point3d m_ControlVolMin = new Point3d(m_TextureRenderingOffset.x, m_TextureRenderingOffset.y, m_TextureRenderingOffset.z);
    private static Point3d m_ControlVolMax = new Point3d(1.0 + m_TextureRenderingOffset.x, 1.0 + m_TextureRenderingOffset.y, 1.0 + m_TextureRenderingOffset.z);

    MouseWheelListener m_MouseWL = null;
    MouseAdapter m_MouseListener = null;
    MouseMotionAdapter m_MouseMotionListener = null;

    private ImageController m_ImageController;

    /** Reference to the action controller */
    private ActionController m_ActionController;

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
        // The delegated constructor already runs initContext() and the scene setup, so
        // m_ActionController is still null during those calls and is set only afterwards.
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
        m_ImageController = imageController;
        m_RendererType = rendererType;
        // The overlay group and context are created before initContext() and the scene setup run,
        // so both exist by the time those calls run.
        m_OverlayGroup = new OrderedGroup();
        m_Context = new Context();

        if (canvas == null || universe == null) {

            GraphicsConfigTemplate3D gct3d = new GraphicsConfigTemplate3D();
            GraphicsConfiguration config = GraphicsEnvironment
                    .getLocalGraphicsEnvironment().getDefaultScreenDevice()
                    .getBestConfiguration(gct3d);

            // The second constructor argument true makes this an off-screen canvas; the on-screen
            // canvas created next is the one given to the universe.
            this.canvas = new Canvas3D(config, true);
            // Every renderer that builds its own canvas overwrites this shared static with its
            // off-screen canvas, so it holds the most recently created one.
            RenderInitOffScreenCanvas3D = canvas;
            Canvas3D unicanvas = new Canvas3D(config, false);
            this.universe = new SimpleUniverse(unicanvas);
        } else {
            this.canvas = icanvas;
            this.universe = iuniverse;
        }

        // Assigned before initContext() and the scene setup, so those calls see the caller's
        // choice and not the field default of true.
        m_CreateImplantControls = createImplantControls;

        initContext();
        setupSceneForRayTraceRendering();
    }

    /**
     * Builds a world-space pick ray for the canvas pixel (x, y), following the current projection
     * mode.
     */
    private PickRay createPickRay(Canvas3D canvas, int x, int y) {

        // perspectiveAttr must be non-null before picking; a false value selects the
        // parallel-projection ray.
        boolean isParallelProjection = !(perspectiveAttr.getValue());

        Point3d eye_pos = new Point3d();
        Point3d mouse_pos = new Point3d();
        Vector3d direction = null;
        canvas.getCenterEyeInImagePlate(eye_pos);
        canvas.getPixelLocationInImagePlate(x, y, mouse_pos);
        if (isParallelProjection) {
            double width = canvas.getScreen3D().getPhysicalScreenWidth();
            double pixelSize = width / canvas.getSize().getWidth();
            Transform3D viewTransform = new Transform3D();
            universe.getViewingPlatform().getViewPlatformTransform().getTransform(viewTransform);
            Matrix4d matrix = new Matrix4d();
            viewTransform.get(matrix);
            // Converts the AWT pixel to a physical offset from the canvas centre, flipping y
            // because AWT y grows downwards. For example, on an 800x600 canvas 0.4 m wide,
            // pixelSize is 0.0005, and a click at (600, 100) gives xpos 200, ypos 200 and an eye
            // point of (0.1, 0.1, 0) before the view transform.
            double xpos = x - (canvas.getSize().getWidth() / 2.0);
            double ypos = (canvas.getSize().getHeight() / 2.0) - y;
            eye_pos.x = xpos * pixelSize;
            eye_pos.y = ypos * pixelSize;
            // In parallel projection every ray starts on the view plane at the pixel's own
            // position, so the eye point from getCenterEyeInImagePlate is overwritten and
            // mouse_pos is not used.
            eye_pos.z = 0;
            viewTransform.transform(eye_pos);
            // get direction vector from viewTransform.
            direction = new Vector3d(-matrix.m02, -matrix.m12, -matrix.m22); // negated third column
        } else {
            // In perspective projection the ray runs from the eye through the clicked pixel, with
            // both points first brought from image plate into virtual world coordinates.
            Transform3D motion = new Transform3D();
            canvas.getImagePlateToVworld(motion);
            motion.transform(eye_pos);
            motion.transform(mouse_pos);
            direction = new Vector3d(mouse_pos);
            direction.sub(eye_pos);
        }

        return new PickRay(eye_pos, direction);
    }

    /**
     * Refreshes every controlled implant in list order; an empty list does nothing.
     */
    public void refreshControlledShapes() {
        for (int i = 0; i < m_ControlledImplants.size(); i++) {
            m_ControlledImplants.get(i).refresh();
        }
    }

    public void resetAxisRenderer() {
        m_Axis2DRenderer.reset();
    }

    public BufferedImage getCanvasImage() {
        // getLocationOnScreen throws IllegalComponentStateException if the canvas is not showing,
        // so this needs a displayed canvas. offScreenCanvas3D must be set before this is called.
        Point loc = canvas.getLocationOnScreen();
        offScreenCanvas3D.setOffScreenLocation(loc);
        Dimension dim = canvas.getSize();
        dim.width *= OFF_SCREEN_SCALE;
        dim.height *= OFF_SCREEN_SCALE;
        // A canvas with zero width or height is not rendered; a 1x1 RGB image is returned instead,
        // so callers never receive null.
        if (dim.width > 0 && dim.height > 0) {
            BufferedImage bImage = offScreenCanvas3D.doRender(dim.width, dim.height);
            return bImage;
        } else {
            return new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        }
    }

    /**
     * Multiplier from canvas size to off-screen render size; at 1 an 800x600 canvas gives an
     * 800x600 image.
     */
    private static final int OFF_SCREEN_SCALE = 1;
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
     * Shared by all instances and overwritten by each renderer that creates its own canvas.
     */
    public static Canvas3D RenderInitOffScreenCanvas3D = null;

    RawImage m_RawImage;
    /**
     * volatile so a write from one thread is seen by readers in other threads; read-modify-write
     * updates on these fields are still not atomic.
     */
    volatile int m_RendererFactor;
    volatile int m_TexFactor;
    double m_SpaceVal;
    int m_MaxZ;
    HashMap<Integer, BranchGroup> m_Sleeves;

    private SurgeryPlane m_CurrentSurgeryPlane;

}
