package torrotor.surfacescan;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.List;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Locale;
import javax.media.j3d.PointLight;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.media.j3d.VirtualUniverse;
import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeListener;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Point3d;

import belsatec.imodule.IModuleLifeCycle;
import belsatec.implant.ModelChangeListener;
import belsatec.ui.PanelFiFo;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ImageChangeEvent;
import torrotor.event.ModuleChangeListener;
import torrotor.jawtracking.RxCanvas3D;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.renderer.RendererPanelRT;
import torrotor.tools.RotationTool3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.SurfaceMeasurementObjectBrowserGroup;
import torrotor.ui.SurfaceModelObjectBrowserGroup;

import cyrerex.LAFConstants;
import cyrerex.WindowGlue;
import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.types.SurfaceModel;
import sellemex.typesg.SurfaceParams;

/**
 * Surface scan view: sets up the 3D scene, the virtual universe and the
 * camera, updates clip planes, and handles image changes and added surface
 * models.
 */
public class SurfaceScanUI extends AbstractUI implements ActionModeChangeListener,
                                                         ModuleChangeListener,
                                                         ModelChangeListener,
                                                         ShapeToolListener,
                                                         IModuleLifeCycle
{

    private SurfaceAndRendererPanel m_SurfaceAndRendererPanel;

    private SurfaceController       m_SurfaceController;

    protected JPanel                m_SurfaceRenderingToolsPanel;
    protected JPanel                m_SurfaceAdjustPanel;
    protected JPanel                m_SurfaceTissueSimulationPanel;

    private JPanel                  m_SurfaceControlsPanel;
    private JPanel                  m_SurfaceControlsLabelPanel;

    private JPanel                  m_AdjustPanel;
    private JPanel                  m_AdjustLabelPanel;
    private JPanel                  m_ROIControlsPanel;
    private JPanel                  m_ROIToolsPanel;
    private JPanel                  m_TissueSimulationPanel;
    private JPanel                  m_TissueSimulationlLabelPanel;

    private JPanel                  m_MeasurementControlsPanel;
    private JPanel                  m_MeasurementControlsLabelPanel;

    private JPanel                  m_FittingControlsPanel;

    private JPanel                  m_TrimControlsPanel;
    private JPanel                  m_TrimControlsLabelPanel;

    private DeviationMapAdjustmentPanel m_DeviationMapPanel;

    private int                     m_Contrast               = 0;
    private int                     m_Brightness             = 0;
    private int                     m_Sharpen                = 0;

    protected JToggleButton         m_POIMeasureButton;
    protected JToggleButton         m_PolylineMeasureButton;
    protected JToggleButton         m_AngleMeasureButton;
    protected JToggleButton         m_2SurfaceMeasureButton;
    protected JToggleButton         m_MoveButton;
    protected JToggleButton         m_ROIButton;
    protected JToggleButton         m_DeviationButton;
    protected JToggleButton         m_OrientationButton;
    protected JToggleButton         m_ROIPaintbrush;
    protected JToggleButton         m_ROIEraserPaintbrush;
    protected JToggleButton         m_TrimPaintbrush;
    protected JToggleButton         m_PrecisionCutKnife;

    private final JSlider           m_BrightnessSlider       = new JSlider(JSlider.HORIZONTAL, -50, 50, 0);
    private final JSlider           m_ContrastSlider         = new JSlider(JSlider.HORIZONTAL, -50, 50, 0);
    private final JSlider           m_SharpenSlider          = new JSlider(JSlider.HORIZONTAL, -30, 0, 0);
    private final JLabel            m_BrightnessLabel        = new JLabel("0");
    private final JLabel            m_ContrastLabel          = new JLabel("0");
    private final JLabel            m_SharpenLabel           = new JLabel("0");

    private ChangeListener          m_ContrastSliderChangeListener;
    private ChangeListener          m_BrightnessSliderChangeListener;
    private ChangeListener          m_SharpenSliderChangeListener;

    protected LinkedList<Object>    m_ButtonList             = new LinkedList<>();

    private VirtualUniverse         m_Universe               = null;

    private Locale                  m_Locale;

    SurfaceCanvas3D                 m_Canvas;
    private View                    m_View;
    private Transform3D             m_T3d;
    private Transform3D             m_Translation            = new Transform3D();

    private TransformGroup          m_RootTG;
    private PointLight              m_Light;

    BranchGroup                     m_Scene;

    private Background              m_Background;

    private Switch                  m_ModelSwitch;

    private Switch                  m_RotationToolSwitch;

    JToggleButton[]                 m_ModeButtons            = null;

    DecimalFormat                   m_AreaDecFormat          = new DecimalFormat("0.0");

    private TransformGroup          m_VpTG;

    private SurfaceCameraView       m_MainCamera             = null;

    private ImageComponent2D        m_BlackBackground;
    private ImageComponent2D        m_GradientBackground;

    protected SurfaceMeasurementObjectBrowserGroup m_MeasurementObjBGrp;
    protected SurfaceModelObjectBrowserGroup       m_SurfaceModelObjBGrp;

    private CAnnotation             m_CurrentMeasurement;

    private TriangleSelection       m_TriangleAreaSelection;

    private SurfaceFitting          m_SurfaceFitting;

    private SurfaceModel            m_SelectedSurfaceModel   = null;

    private RotationTool3D          m_RotationTool           = null;
    private TransformGroup          m_RotationToolTransformGroup;

    public ShapeTool                m_ShapeTool;
    private JToggleButton           m_ShapeToolButton;
    private AbstractButton          m_ShapeToolUndoButton;
    private AbstractButton          m_ShapeToolRedoButton;
    private AbstractButton          m_ShapeToolRevertButton;
    private AbstractButton          m_ShapeToolBeforeAfterButton;

    private JButton                 m_ButtonSaveOverlayOffset;
    private JButton                 m_ButtonCreateRenderingSnapshot;

    private List<AbstractButton>    m_SurfaceScanUiRendButtons = new LinkedList<>();

    public ArrayList<BufferedImage> m_Print2DSnapshots = null;

    public SurfaceScanUI(Frame aOwner,
                         boolean aRendereringEnabled,
                         RendererPanelRT aRendererPanel,
                         Img3DModule aImg3DModule,
                         ImageController aImageController,
                         SurfaceController aSurfaceController,
                         ActionController aActionController)
    {
        super(aOwner, aImageController.getPanoramicOrientations(), aRendereringEnabled, aRendererPanel, aImg3DModule, aImageController, aActionController);

        m_PanelFiFo = new PanelFiFo(true);

        m_RendererPanel = aRendererPanel;
        // The view listens for model changes from construction onwards.
        m_Controller.addSurfaceModelChangeListener(this);

        m_SurfaceController = aSurfaceController;
        m_SurfaceFitting = new SurfaceFitting(WindowGlue.getAlwaysOnTopFrame(), this, m_SurfaceController, m_Controller);

        createGUI();
        createShapeTool();
    } // end of constructor

    public void updateClipPlanesForCanvas(RxCanvas3D aCanvas)
    {
        ArrayList<ControllableShape3D> shapes = getAllShapes();

        double frontDist = 99999.9;
        double backDist = 1.0;

        // Kameraposition in Weltkoordinaten
        Point3d camCenter = new Point3d(0,0,0);
        aCanvas.getCameraInWorldTfx().transform(camCenter);

        for (ControllableShape3D cs: shapes)
        {
            SurfaceModel sm = (SurfaceModel)cs.getUserData();
            // Hidden models don't widen the clip range. Shapes with no model in their user data
            // are always counted.
            if (sm != null && !sm.isVisible())
                continue;

            BoundingBox bb = new BoundingBox(cs.getBounds());
            Point3d lower = new Point3d();
            Point3d upper = new Point3d();
            bb.getLower(lower);
            bb.getUpper(upper);
            // Each shape is treated as the sphere around its bounding box, with radius half the
            // box diagonal. Box (0,0,0)-(20,20,10) gives diagonal 30, radius 15 and centre
            // (10,10,5); a camera 100 from that centre gives front 85 and back 115.
            double rad = lower.distance(upper) / 2.0;
            Point3d c = new Point3d((lower.x + upper.x) * 0.5, (lower.y + upper.y) * 0.5, (lower.z + upper.z) * 0.5);
            double front = camCenter.distance(c) - rad;
            double back = camCenter.distance(c) + rad;
            if (front < frontDist)
                frontDist = front;
            if (back > backDist)
                backDist = back;
        }

        // Front distance can go below zero when the camera sits inside a shape's sphere, so it is
        // clamped to at least 10. With no visible shapes the loop keeps its defaults, giving front
        // 99999.9 and back 20.
        aCanvas.setFrontClipDistance(Math.max(10.0, frontDist));
        aCanvas.setBackClipDistance(Math.max(20.0, backDist));
    }

    private void createShapeTool()
    {
        // The listener is detached from the old tool so it no longer calls back into this view
        // after being replaced.
        if (m_ShapeTool != null)
        {
            m_ShapeTool.removeShapeToolListener(this);
        } // end of if (m_ShapeTool != null)

        m_ShapeTool = new ShapeTool();
        m_ShapeTool.addShapeToolListener(this);
    } // end of method createShapeTool()

    private void createGUI()
    {
        // Order matters: the panel builders create the buttons and the surface panel that
        // createVirtualWorld and the mode-button array below read.
        createControlPanel();
        createGUIPanel();

        createVirtualWorld();
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        setAlignmentX(java.awt.Component.LEFT_ALIGNMENT);
        setAlignmentY(java.awt.Component.TOP_ALIGNMENT);

        add(m_SurfaceAndRendererPanel);

        // The array stores the button references as they are now. A button field assigned after
        // this point is not reflected here and stays null in the array.
        JToggleButton[] modeButtons = {
        m_MoveButton,
        m_ROIButton, m_TrimPaintbrush, m_ROIPaintbrush,
        m_ROIEraserPaintbrush, m_ShapeToolButton, m_PrecisionCutKnife };
        m_ModeButtons = modeButtons;
    }

    public BranchGroup createSceneGraph(BranchGroup objRoot)
    {
        m_T3d = new Transform3D();
        Transform3D rot = new Transform3D();
        rot.setRotation(new AxisAngle4d(0.57, 0.57, -0.57, Math.PI*0.25));
        m_T3d.mul(m_Translation);
        m_RootTG = new TransformGroup(m_T3d);
        m_RootTG.setCapability(18);
        m_RootTG.setCapability(14);
        m_RootTG.setCapability(13);

        // An empty child mask means every model added to this switch stays hidden until its bit is
        // set.
        m_ModelSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
        m_ModelSwitch.setCapability(18);
        m_ModelSwitch.setCapability(17);
        m_ModelSwitch.setCapability(13);
        m_ModelSwitch.setCapability(14);

        m_ModelSwitch.setCapability(14);
        m_ModelSwitch.setCapability(14);
        m_ModelSwitch.setCapability(12);
        m_RootTG.addChild(m_ModelSwitch);

        m_RotationToolSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
        m_RotationToolSwitch.setCapability(18);
        m_RotationToolSwitch.setCapability(17);
        m_RotationToolSwitch.setCapability(13);
        m_RotationToolSwitch.setCapability(14);
        m_RotationToolSwitch.setCapability(14);
        m_RotationToolSwitch.setCapability(12);
        m_RotationToolTransformGroup = new TransformGroup();
        m_RotationToolTransformGroup.setCapability(17);
        m_RotationToolTransformGroup.setCapability(18);
        m_RotationToolTransformGroup.setCapability(14);
        m_RotationToolTransformGroup.setCapability(12);
        m_RotationToolTransformGroup.setCapability(13);
        m_RotationToolSwitch.addChild(m_RotationToolTransformGroup);
        // rotation tool starts hidden
        BitSet mask = m_RotationToolSwitch.getChildMask();
        mask.set(m_RotationToolSwitch.indexOfChild(m_RotationToolTransformGroup), false);
        m_RotationToolSwitch.setChildMask(mask);
        m_RootTG.addChild(m_RotationToolSwitch);

        objRoot.addChild(m_RootTG);

        m_Light = addStandardLightingForSurfaceModels(objRoot);

        objRoot.setCapability(14);

        BufferedImage bi = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, 200, 200);
        g.dispose();
        bi.flush();
        m_BlackBackground = new ImageComponent2D(2, bi);

        BufferedImage bi2 = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
        g = bi2.createGraphics();
        GradientPaint grad = new GradientPaint(0, 0, new Color(22, 23, 25), 0, 200, new Color(103, 116, 131));
        g.setPaint(grad);
        g.fill(new Rectangle2D.Double(0, 0, 200, 200));
        g.dispose();
        bi2.flush();
        m_GradientBackground = new ImageComponent2D(2, bi2);

        // The view starts on the gradient image. The black image is built alongside it so the
        // background can be swapped without rebuilding.
        m_Background = new Background(m_GradientBackground);
        BoundingSphere bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 100000.0);
        // Java 3D draws a background only while the view platform is inside its application
        // bounds. A radius of 100000 keeps it active for any camera in the scene.
        m_Background.setApplicationBounds(bounds);
        m_Background.setImageScaleMode(3);
        m_Background.setCapability(14);
        m_Background.setCapability(15);
        m_Background.setCapability(16);
        m_Background.setCapability(17);
        objRoot.addChild(m_Background);

        // Every setCapability call above must come before compile, because Java 3D rejects
        // capability changes on compiled or live nodes. Any node the code needs to change later
        // must get its capability here.
        objRoot.compile();

        return objRoot;
    }

    private void createVirtualWorld()
    {
        m_Universe = new VirtualUniverse();
        m_Locale = new Locale(m_Universe);
        // m_SurfaceAndRendererPanel must already exist, so createGUIPanel has to run before this
        // method.
        GraphicsDevice gd = m_SurfaceAndRendererPanel.m_windowGlue.getJFrame().getGraphicsConfiguration().getDevice();
        m_MainCamera = new SurfaceCameraView(gd);
        m_VpTG = m_MainCamera.getViewPlatformTransformGroup();
        m_View = m_MainCamera.getView();
        m_Canvas = m_MainCamera.getCanvas3D();
        m_Canvas.setUI(this);
        m_Scene = new BranchGroup();
        createSceneGraph(m_Scene);
        m_Canvas.addModeChangeListener(this);
        m_Canvas.setUniverse(m_Light, m_Background, m_View, m_Locale, m_VpTG);
        // globale Listener fuer Shape-Manipulationen
        m_Controller.addSurfaceModelChangeListener(m_Canvas);
        m_Locale.addBranchGraph(m_MainCamera.getRootBG());
        // The scene becomes live only here, after it is fully built and compiled and the canvas
        // has its universe parts. From this point its nodes can only be changed through the
        // capabilities set in createSceneGraph.
        m_Locale.addBranchGraph(m_Scene);
    }

    /**
     * True only when rendering is enabled, an image is loaded, and the render button is both
     * enabled and selected.
     */
    private boolean needsVolumeRenderer()
    {
        if (!m_RendereringEnabled)
            return false;

        if (!m_ImageController.imageAvailable())
            return false;

        if (!m_ShowRendButton.isEnabled())
            return false;

        if (!m_ShowRendButton.isSelected())
            return false;

        return true;
    }

    @Override
    public void imageChangePerformed(ImageChangeEvent event)
    {
        int id = event.getID();

        // Any image event drops the current measurement, whatever its id.
        m_CurrentMeasurement = null;

        if (id == 19)
        {
            if (m_SurfaceController.imageAvailable())
            {
                // The 3D world is created lazily, the first time a surface image arrives without a
                // canvas.
                if (m_Canvas == null)
                {
                    setVisible(true);
                    createVirtualWorld();
                }

                resetView();
                setImageVisible();

                m_SurfaceController.loadMeasurements();

                resetModuleControls();
                openDefaultPanels();
            }
        }
        else if (id == 20)
        {
            if (m_SurfaceController.getCurrentScan() != null)
            {
                LinkedList<SurfaceParams> sps = new LinkedList<>();

                ArrayList<ControllableShape3D> allShapes = getAllShapes();
                if (allShapes != null && allShapes.size() > 0)
                {
                    //
                    // Shape Transformationen Updaten
                    // und SurfaceParams in die SurfaceModels schreiben
                    //
                    for (ControllableShape3D cs : allShapes)
                    {
                        // Transforms are written into each model first, so the params read on the
                        // next line match the shape's current position.
                        updateSurfaceParams(cs);
                        SurfaceModel sm = (SurfaceModel) cs.getUserData();
                        sps.add(sm.getSurfaceParams());
                    }
                }

                // Camera and adjustment values are stored only while a canvas exists. The params
                // list is always stored, even when it is empty.
                CImage cimage = m_SurfaceController.getCurrentScan();
                if (cimage != null)
                {
                    if (m_Canvas != null)
                    {
                        cimage.replaceAttribute(310,
                                                m_Canvas.getCamPan());
                        cimage.replaceAttribute(311,
                                                m_Canvas.getCamTilt());
                        cimage.replaceAttribute(312,
                                                m_Canvas.getCamDist());
                        cimage.replaceAttribute(313,
                                                m_Canvas.getCamFOV());
                        cimage.replaceAttribute(314,
                                                m_Canvas.getCamZoom());
                        cimage.replaceAttribute(315,
                                                m_Canvas.getCOI_X());
                        cimage.replaceAttribute(316,
                                                m_Canvas.getCOI_Y());
                        cimage.replaceAttribute(317,
                                                m_Canvas.getCOI_Z());
                        cimage.replaceAttribute(730, m_Contrast);
                        cimage.replaceAttribute(731, m_Brightness);
                        cimage.replaceAttribute(732, m_Sharpen);
                    }
                    cimage.setSurfaceParamsList(sps);

                    m_SurfaceController.updateCImage(cimage, null);
                }
                // Shapes are removed only after their params have been saved into the image above.
                // Clearing first would lose them.
                if (m_ModelSwitch != null)
                {
                    m_ModelSwitch.removeAllChildren();
                }
            }
            // Models are cleared even when there is no current scan.
            m_SurfaceController.clearSurfaceModels();
        }
    }

    @Override
    protected void setImageVisible()
    {
        // Shapes are built only when none exist yet, so repeated calls don't add duplicates.
        if (getAllShapes().isEmpty())
        {
            ArrayList<SurfaceModel> surfaceModels = m_SurfaceController.getSurfaceModels();
            CImage cimage = m_SurfaceController.getCurrentScan();

            if (surfaceModels == null || surfaceModels.size() < 1 || cimage == null)
                return;

            ControllableShape3D mainCS = null;

            // add the main shape and set the canvas reset camera position
            for (SurfaceModel sm: surfaceModels)
            {
                // The model belonging to the current scan's image id is the main shape. It sets
                // the reset camera on its centre with pan 180, tilt -90 and eye distance 400. If
                // several models match, the last one sets the camera.
                if (sm.getImageId() == cimage.getImageID())
                {
                    mainCS = addSurfaceShape(sm);
                    Point3d cameraCenter = new Point3d(mainCS.getShapeCenter());
                    double pan = 180.0, tilt = -90.0, eyePos = 400.0;
                    m_Canvas.setResetCameraPosition(pan, tilt, cameraCenter.x, cameraCenter.y, cameraCenter.z, eyePos);
                    initCameraPosition();
                }
            }

            // supporting shapes
            if (mainCS != null)
            {
                for (SurfaceModel sm: surfaceModels)
                {
                    if (sm.getImageId() != cimage.getImageID())
                    {
                        addSurfaceShape(sm);
                    }
                }
            }

            // Reached only when at least one model and a current scan exist.
            m_SurfaceController.updateSurfaceModels();
        } // end of if (getAllShapes().isEmpty())

    } // end of method setImageVisible()

    /**
     * Returns null for images that are not surface scans and for the first scan, which becomes the
     * current image. Later scans are added as supporting models, and that model is returned.
     */
    public SurfaceModel addCImage(CImage cimage)
    {
        if (cimage.isSurfaceScanImage())
        {
            if (m_SurfaceController.getCurrentScan() == null)
            {
                // first set current image, then fill the surface models for visualization
                m_SurfaceController.setCImage(cimage);
                m_SurfaceController.loadSurfaceModels(cimage);
                // Colours are recomputed after every change to the model set so the new model is
                // covered.
                recreateSurfaceColors();
                m_ImageController.fireOpenSurfaceImageEvent();
                return null;
            }
            else
            {
                SurfaceModel sm = m_SurfaceController.addSurfaceModel(cimage, null);
                recreateSurfaceColors();
                return sm;
            }
        }
        return null;
    } // end of method addCImage()

} // end of class SurfaceScanUI
