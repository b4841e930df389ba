/*
 * Shows surface scans as Java 3D shapes and offers tools to move, trim, select, measure, fit and
 * export them. A control panel of collapsible tool groups drives a canvas, and a virtual universe
 * holds one switch of surface shapes and another for the rotation gizmo. Model events from a
 * SurfaceController reach updateSurfaceModels, which adds or drops shapes and refreshes
 * visibility, selection and gizmo placement. Image events either load a scan's shapes and saved
 * camera, or write camera, slider values and shape transforms back into the scan before clearing.
 * Mode buttons stay mutually exclusive through untoggleModeButtons, and dirty cuts are saved by a
 * background Task when the module is left.
 */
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
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.Iterator;
import javax.media.j3d.Appearance;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.swing.AbstractAction;
import javax.vecmath.Matrix4d;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.border.Border;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.UITools;
import torrotor.res.ResImg3D;
import javax.swing.JOptionPane;
import javax.vecmath.Vector3d;
import ralradex.tools.RxLogWriter;
import javax.swing.event.ChangeEvent;
import belsatec.res.img.ResImg;
import belsatec.tools.UsageTrackingTools;
import java.awt.Component;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.HashMap;
import javax.vecmath.Point3f;
import belsatec.tools.ImportTools;
import renvitec.tools.CardinalSpline;
import sellemex.math.RxMatrixUtils;
import sellemex.types.CSurfaceOverlay;
import sellemex.types_3d.SurfaceModification3d;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageParam;
import sellemex.typesg.Overlay;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.DicomOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.UUID;
import ralradex.tools.FileTools;
import sellemex.model_3d_export.ObjFileWriter;
import sellemex.model_3d_export.ProFaceImageWriter;
import sellemex.model_3d_export.StlFileWriter;
import sellemex.tools.FileAttributes;
import sellemex.tools.PLYObjectJ3D;
import sellemex.tools.RxMeshTools;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.SurfOverlayAttr;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ModuleChangeEvent;
import sellemex.types.CDecodedImage;
import sellemex.types.CView3d;
import sellemex.types_3d.Model2D;
import sellemex.typesg.ViewAttrib;
import javafx.concurrent.Task;
import belsatec.implant.ModelChangeEvent;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.SlicePanel;
import sellemex.typesg.AnnotationVertex;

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

    /**
     * Container for the 3D canvas and, when shown, the volume renderer; maximizeS, maximizeR and
     * restorePanels on it decide how the module's full size is split between the two.
     */
    private SurfaceAndRendererPanel m_SurfaceAndRendererPanel;

    /**
     * Supplies the current scan and its surface models; the user data of every shape on
     * m_ModelSwitch is one of its SurfaceModel objects, and model-change events whose source is a
     * SurfaceController trigger updateSurfaceModels.
     */
    private SurfaceController       m_SurfaceController;

    /**
     * Renderer tool group; created only when a renderer panel exists and rendering is enabled, so
     * it may be null and every use checks it. changeModulePanel shows it only while the renderer
     * toggle is selected.
     */
    protected JPanel                m_SurfaceRenderingToolsPanel;
    /**
     * Contrast, brightness and sharpen group; updateSurfaceModels and resetButtons make it visible
     * only when at least one surface model reports texture support.
     */
    protected JPanel                m_SurfaceAdjustPanel;
    /**
     * Wrapper around the tissue simulation label and panel, which hold the shape tool buttons.
     */
    protected JPanel                m_SurfaceTissueSimulationPanel;

    /**
     * Each tool group pairs a content panel with a clickable label panel, registered in
     * m_PanelFiFo under a fixed index: 0 surface, 1 adjust, 2 trim, 3 fitting, 4 ROI selection, 5
     * ROI tools, 6 tissue simulation, 7 measurement, 8 renderer, 9 object browser. Label clicks
     * and the open/close helpers use these indices.
     */
    private JPanel                  m_SurfaceControlsPanel;
    private JPanel                  m_SurfaceControlsLabelPanel;

    /**
     * The adjust label and panel are placed inside m_SurfaceAdjustPanel instead of directly in the
     * control panel, so hiding that wrapper hides the whole group.
     */
    private JPanel                  m_AdjustPanel;
    private JPanel                  m_AdjustLabelPanel;
    /**
     * The ROI selection and ROI tools groups are built only when the UI is not a viewer; in viewer
     * mode these fields stay null.
     */
    private JPanel                  m_ROIControlsPanel;
    private JPanel                  m_ROIToolsPanel;
    private JPanel                  m_TissueSimulationPanel;
    private JPanel                  m_TissueSimulationlLabelPanel;

    private JPanel                  m_MeasurementControlsPanel;
    private JPanel                  m_MeasurementControlsLabelPanel;

    /**
     * Holds the fitting buttons and, below them, m_DeviationMapPanel; null in viewer mode.
     */
    private JPanel                  m_FittingControlsPanel;

    private JPanel                  m_TrimControlsPanel;
    private JPanel                  m_TrimControlsLabelPanel;

    /**
     * Created together with the fitting panel and hidden until the deviation toggle is on; it
     * supplies both deviation calculators handed to the canvas. Null in viewer mode.
     */
    private DeviationMapAdjustmentPanel m_DeviationMapPanel;

    /**
     * Values loaded from the selected textured model by resetSliders, or 0 otherwise; slider
     * listeners write into the model instead, and imageChangePerformed stores these three fields
     * into the scan attributes.
     */
    private int                     m_Contrast               = 0;
    private int                     m_Brightness             = 0;
    private int                     m_Sharpen                = 0;

    /**
     * Tool toggles, created inside the create...Panel methods called from createControlPanel.
     * m_2SurfaceMeasureButton, the three ROI toggles and m_DeviationButton are not created for
     * viewers and stay null there, which is why several methods null-check them.
     */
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

    /**
     * Contrast and brightness range from -50 to 50, sharpen from -30 to 0, all starting at 0;
     * createAdjustPanelSliders sets contrast and brightness to inverted orientation.
     */
    private final JSlider           m_BrightnessSlider       = new JSlider(JSlider.HORIZONTAL, -50, 50, 0);
    private final JSlider           m_ContrastSlider         = new JSlider(JSlider.HORIZONTAL, -50, 50, 0);
    private final JSlider           m_SharpenSlider          = new JSlider(JSlider.HORIZONTAL, -30, 0, 0);
    /**
     * Show each slider's integer value; the update...Label helpers keep them in sync with the
     * sliders.
     */
    private final JLabel            m_BrightnessLabel        = new JLabel("0");
    private final JLabel            m_ContrastLabel          = new JLabel("0");
    private final JLabel            m_SharpenLabel           = new JLabel("0");

    /**
     * Kept in fields so the setters can detach a listener, change the slider value
     * programmatically and reattach it without writing into the selected model.
     */
    private ChangeListener          m_ContrastSliderChangeListener;
    private ChangeListener          m_BrightnessSliderChangeListener;
    private ChangeListener          m_SharpenSliderChangeListener;

    /**
     * Flat list returned by getPopupButtonList: every tool group appends a String heading followed
     * by its buttons, in the order the groups are built.
     */
    protected LinkedList<Object>    m_ButtonList             = new LinkedList<>();

    /**
     * Created in createVirtualWorld; m_Locale, built on it, carries both the camera branch and
     * m_Scene.
     */
    private VirtualUniverse         m_Universe               = null;

    private Locale                  m_Locale;

    /**
     * Canvas obtained from m_MainCamera. Most methods use it without a null check, so
     * createVirtualWorld, which the constructor reaches through createGUI, has to run before them.
     */
    SurfaceCanvas3D                 m_Canvas;
    private View                    m_View;
    /**
     * Nothing in this class changes m_Translation, so the m_T3d built from it in createSceneGraph,
     * and with it the root transform, starts as identity.
     */
    private Transform3D             m_T3d;
    private Transform3D             m_Translation            = new Transform3D();

    /**
     * Parent of m_ModelSwitch and m_RotationToolSwitch, so both model shapes and the gizmo share
     * this transform.
     */
    private TransformGroup          m_RootTG;
    /**
     * Light returned by addStandardLightingForSurfaceModels and passed to the canvas in
     * setUniverse.
     */
    private PointLight              m_Light;

    /**
     * Content branch built and compiled by createSceneGraph, then attached to m_Locale.
     */
    BranchGroup                     m_Scene;

    /**
     * Shows m_GradientBackground normally; snapshot code swaps in m_BlackBackground for the
     * capture and then swaps back.
     */
    private Background              m_Background;

    /**
     * Holds one ControllableShape3D per displayed model; the child-mask bit at each shape's index
     * mirrors that model's isVisible, so hidden models keep their shape but are not drawn.
     */
    private Switch                  m_ModelSwitch;

    /**
     * Its single child is m_RotationToolTransformGroup; the mask bit for that child shows or hides
     * the gizmo.
     */
    private Switch                  m_RotationToolSwitch;

    /**
     * Assigned at the end of createGUI. untoggleModeButtons walks it and skips null entries (the
     * viewer-only ROI buttons). The measurement toggles are not in it, so switching modes never
     * clears them through this array.
     */
    JToggleButton[]                 m_ModeButtons            = null;

    /**
     * One fractional digit for the ROI area dialog, e.g. 12.34 is shown as 12.3.
     */
    DecimalFormat                   m_AreaDecFormat          = new DecimalFormat("0.0");

    /**
     * View platform transform group from m_MainCamera; handed to the canvas and to every rotation
     * tool.
     */
    private TransformGroup          m_VpTG;

    private SurfaceCameraView       m_MainCamera             = null;

    /**
     * Two 200 by 200 ARGB images built once in createSceneGraph; the black one replaces the
     * gradient only while snapshots are taken.
     */
    private ImageComponent2D        m_BlackBackground;
    private ImageComponent2D        m_GradientBackground;

    /**
     * Created in createObjectBrowserGroups; addObjectBrowserGroup reads both, so they must exist
     * by the time createControlPanel reaches index 9.
     */
    protected SurfaceMeasurementObjectBrowserGroup m_MeasurementObjBGrp;
    protected SurfaceModelObjectBrowserGroup       m_SurfaceModelObjBGrp;

    /**
     * Annotation under construction while a measure toggle is on; addMeasurementVertex appends to
     * it. It is set to null on every image change, when a measure toggle is turned off and after a
     * finished measurement is handed to the controller.
     */
    private CAnnotation             m_CurrentMeasurement;

    /**
     * Created on first use by selectROI and reused afterwards; it keeps the last selected
     * triangles and the model they belong to, which cutROIFromData relies on.
     */
    private TriangleSelection       m_TriangleAreaSelection;

    private SurfaceFitting          m_SurfaceFitting;

    /**
     * Set only through setSelectedSurfaceModel and may be null; the slider listeners and the
     * orientation button act on it.
     */
    private SurfaceModel            m_SelectedSurfaceModel   = null;

    /**
     * Gizmo of the shape most recently placed into move mode; updateShapeOrientation reads its
     * shape-in-world transform.
     */
    private RotationTool3D          m_RotationTool           = null;
    /**
     * Receives the gizmo branch of the selected shape; each placement empties it first and
     * positions it at the shape transform multiplied by a translation to the shape centre.
     */
    private TransformGroup          m_RotationToolTransformGroup;

    /**
     * Replaced by createShapeTool whenever module controls are reset; setSelectedSurfaceModel
     * binds it to a model.
     */
    public ShapeTool                m_ShapeTool;
    /**
     * Undo, redo and revert are enabled only from the shape tool's state: isActive after selection
     * and modification events, isShowingModified after undo, redo, revert and before/after
     * toggling.
     */
    private JToggleButton           m_ShapeToolButton;
    private AbstractButton          m_ShapeToolUndoButton;
    private AbstractButton          m_ShapeToolRedoButton;
    private AbstractButton          m_ShapeToolRevertButton;
    private AbstractButton          m_ShapeToolBeforeAfterButton;

    /**
     * Created only when a renderer panel exists, rendering is enabled and the UI is not a viewer,
     * so both may be null.
     */
    private JButton                 m_ButtonSaveOverlayOffset;
    private JButton                 m_ButtonCreateRenderingSnapshot;

    /**
     * Extra renderer buttons (snapshot and overlay offset) handed out by getAdditionalRendButtons;
     * empty when those buttons are not created.
     */
    private List<AbstractButton>    m_SurfaceScanUiRendButtons = new LinkedList<>();

    /**
     * Allocated empty right before snapshots are requested from the canvas and read afterwards; an
     * empty list means no capture arrived and the caller stops.
     */
    public ArrayList<BufferedImage> m_Print2DSnapshots = null;

    /**
     * m_SurfaceFitting is built before createGUI because createFittingControlsPanel passes it to
     * the DeviationMapAdjustmentPanel; the shape tool is created last, after all its buttons
     * exist.
     */
    public SurfaceScanUI(Frame aOwner,
                         boolean aRendereringEnabled,
                         RendererPanelRT aRendererPanel,
                         Img3DModule aImg3DModule,
                         ImageController aImageController,
                         SurfaceController aSurfaceController,
                         ActionController aActionController)
    {
        super(aOwner, aImageController.getPanoramicOrientations(), aRendereringEnabled, aRendererPanel, aImg3DModule, aImageController, aActionController);

        // A fresh PanelFiFo, set before createGUI, receives every tool group that
        // createControlPanel registers.
        m_PanelFiFo = new PanelFiFo(true);

        m_RendererPanel = aRendererPanel;
        // Subscribes this view to surface-model events of the action controller;
        // modelChangePerformed filters them by id and source.
        m_Controller.addSurfaceModelChangeListener(this);

        m_SurfaceController = aSurfaceController;
        m_SurfaceFitting = new SurfaceFitting(WindowGlue.getAlwaysOnTopFrame(), this, m_SurfaceController, m_Controller);

        createGUI();
        createShapeTool();
    } // end of constructor

    /**
     * Fits the canvas's near and far clip distances around all visible shapes. Each shape's
     * bounding box is treated as a sphere with half the box diagonal as radius, and the nearest
     * front and farthest back over all shapes are kept.
     */
    public void updateClipPlanesForCanvas(RxCanvas3D aCanvas)
    {
        ArrayList<ControllableShape3D> shapes = getAllShapes();

        // Front starts very large and back small, so the first shape processed replaces both.
        double frontDist = 99999.9;
        double backDist = 1.0;

        // Kameraposition in Weltkoordinaten
        Point3d camCenter = new Point3d(0,0,0);
        aCanvas.getCameraInWorldTfx().transform(camCenter);

        for (ControllableShape3D cs: shapes)
        {
            // Shapes without a model are still measured; only models that report themselves hidden
            // are skipped.
            SurfaceModel sm = (SurfaceModel)cs.getUserData();
            if (sm != null && !sm.isVisible())
                continue;

            BoundingBox bb = new BoundingBox(cs.getBounds());
            Point3d lower = new Point3d();
            Point3d upper = new Point3d();
            bb.getLower(lower);
            bb.getUpper(upper);
            // E.g. a box from (0,0,0) to (30,40,0) has diagonal 50, radius 25 and centre
            // (15,20,0); with the camera 100 away from that centre, front is 75 and back 125.
            double rad = lower.distance(upper) / 2.0;
            Point3d c = new Point3d((lower.x + upper.x) * 0.5, (lower.y + upper.y) * 0.5, (lower.z + upper.z) * 0.5);
            double front = camCenter.distance(c) - rad;
            double back = camCenter.distance(c) + rad;
            if (front < frontDist)
                frontDist = front;
            if (back > backDist)
                backDist = back;
        }

        // Clamped to at least 10 for the front and 20 for the back, which also covers a camera
        // inside a shape where front becomes negative.
        aCanvas.setFrontClipDistance(Math.max(10.0, frontDist));
        aCanvas.setBackClipDistance(Math.max(20.0, backDist));
    }

    /**
     * Replaces the shape tool; the old instance stops notifying this view so only the new tool's
     * surfaceModified callbacks arrive.
     */
    private void createShapeTool()
    {
        if (m_ShapeTool != null)
        {
            m_ShapeTool.removeShapeToolListener(this);
        } // end of if (m_ShapeTool != null)

        m_ShapeTool = new ShapeTool();
        m_ShapeTool.addShapeToolListener(this);
    } // end of method createShapeTool()

    /**
     * Order matters: the control panel creates the buttons, createGUIPanel creates the container
     * whose frame supplies the graphics device, and only then can createVirtualWorld build the
     * canvas. The mode-button array is filled last because it reads buttons made earlier.
     */
    private void createGUI()
    {
        createControlPanel();
        createGUIPanel();

        createVirtualWorld();
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        setAlignmentX(java.awt.Component.LEFT_ALIGNMENT);
        setAlignmentY(java.awt.Component.TOP_ALIGNMENT);

        add(m_SurfaceAndRendererPanel);

        JToggleButton[] modeButtons = {
        m_MoveButton,
        m_ROIButton, m_TrimPaintbrush, m_ROIPaintbrush,
        m_ROIEraserPaintbrush, m_ShapeToolButton, m_PrecisionCutKnife };
        m_ModeButtons = modeButtons;
    }

    /**
     * Builds the static content under objRoot: root transform, model switch, gizmo switch,
     * lighting and background, then compiles the branch. Capabilities are granted before compile
     * because Java 3D only permits later reads and writes on live or compiled nodes for
     * capabilities set in advance.
     */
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

        // Starts with an empty child mask, so every shape added later has to set its own bit to
        // become visible.
        m_ModelSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
        m_ModelSwitch.setCapability(18);
        m_ModelSwitch.setCapability(17);
        m_ModelSwitch.setCapability(13);
        m_ModelSwitch.setCapability(14);

        m_ModelSwitch.setCapability(14);
        m_ModelSwitch.setCapability(14);
        m_ModelSwitch.setCapability(12);
        m_RootTG.addChild(m_ModelSwitch);

        // Separate switch so the gizmo can be shown or hidden without touching model visibility.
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

        // The returned light is kept because setUniverse hands it to the canvas.
        m_Light = addStandardLightingForSurfaceModels(objRoot);

        objRoot.setCapability(14);

        // Plain black image used instead of the gradient while snapshots are captured.
        BufferedImage bi = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, 200, 200);
        g.dispose();
        bi.flush();
        m_BlackBackground = new ImageComponent2D(2, bi);

        BufferedImage bi2 = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
        g = bi2.createGraphics();
        // Vertical gradient over the 200 pixel height, from a near-black top to a lighter
        // grey-blue bottom.
        GradientPaint grad = new GradientPaint(0, 0, new Color(22, 23, 25), 0, 200, new Color(103, 116, 131));
        g.setPaint(grad);
        g.fill(new Rectangle2D.Double(0, 0, 200, 200));
        g.dispose();
        bi2.flush();
        m_GradientBackground = new ImageComponent2D(2, bi2);

        m_Background = new Background(m_GradientBackground);
        // The background applies inside a sphere of radius 100000 around the origin.
        BoundingSphere bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 100000.0);
        m_Background.setApplicationBounds(bounds);
        m_Background.setImageScaleMode(3);
        m_Background.setCapability(14);
        m_Background.setCapability(15);
        m_Background.setCapability(16);
        m_Background.setCapability(17);
        objRoot.addChild(m_Background);

        // Compiling freezes the branch; only properties covered by the capabilities above can
        // change afterwards.
        objRoot.compile();

        return objRoot;
    }

    /**
     * Creates universe, locale and camera, builds the scene, and hands light, background, view,
     * locale and platform transform to the canvas. The camera branch and the scene are attached to
     * the locale last, so the scene is assembled on nodes that are not yet live.
     */
    private void createVirtualWorld()
    {
        m_Universe = new VirtualUniverse();
        m_Locale = new Locale(m_Universe);
        // The graphics device comes from the frame of m_SurfaceAndRendererPanel, so createGUIPanel
        // must have run before this.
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
        m_Locale.addBranchGraph(m_Scene);
    }

    /**
     * True only when rendering is enabled, an image is available and the renderer toggle is both
     * enabled and selected; restorePanels and componentResized use it to decide whether the
     * renderer gets space in the split.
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

    /**
     * Handles two event ids: 19 loads the current scan into the view, 20 stores view state into
     * the scan and empties the view. Every other id only drops the measurement being built.
     */
    @Override
    public void imageChangePerformed(ImageChangeEvent event)
    {
        int id = event.getID();

        m_CurrentMeasurement = null;

        if (id == 19)
        {
            // Nothing happens unless the controller has an image. The virtual world is created on
            // demand if no canvas exists; then camera reset, shape loading, measurement loading
            // and control reset run before the default panels open.
            if (m_SurfaceController.imageAvailable())
            {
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
            // Before the shapes are removed, each shape's world transform is pushed into its
            // model's SurfaceParams; those params, plus camera pan, tilt, distance, field of view,
            // zoom, centre of interest and slider values, go into the scan and are sent through
            // updateCImage.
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
                        updateSurfaceParams(cs);
                        SurfaceModel sm = (SurfaceModel) cs.getUserData();
                        sps.add(sm.getSurfaceParams());
                    }
                }

                CImage cimage = m_SurfaceController.getCurrentScan();
                if (cimage != null)
                {
                    if (m_Canvas != null)
                    {
                        cimage.replaceAttribute(CImage.AT_PF_CAM_PAN,
                                                m_Canvas.getCamPan());
                        cimage.replaceAttribute(CImage.AT_PF_CAM_TILT,
                                                m_Canvas.getCamTilt());
                        cimage.replaceAttribute(CImage.AT_PF_CAM_DIST,
                                                m_Canvas.getCamDist());
                        cimage.replaceAttribute(CImage.AT_PF_CAM_FOV,
                                                m_Canvas.getCamFOV());
                        cimage.replaceAttribute(CImage.AT_PF_CAM_ZOOM,
                                                m_Canvas.getCamZoom());
                        cimage.replaceAttribute(CImage.AT_PF_COI_X,
                                                m_Canvas.getCOI_X());
                        cimage.replaceAttribute(CImage.AT_PF_COI_Y,
                                                m_Canvas.getCOI_Y());
                        cimage.replaceAttribute(CImage.AT_PF_COI_Z,
                                                m_Canvas.getCOI_Z());
                        cimage.replaceAttribute(CImage.AT_CONTRAST, m_Contrast);
                        cimage.replaceAttribute(CImage.AT_BRIGHTNESS, m_Brightness);
                        cimage.replaceAttribute(CImage.AT_SHARPNESS, m_Sharpen);
                    }
                    cimage.setSurfaceParamsList(sps);

                    m_SurfaceController.updateCImage(cimage, null);
                }
                if (m_ModelSwitch != null)
                {
                    m_ModelSwitch.removeAllChildren();
                }
            }
            // The controller's models are cleared even when there is no current scan.
            m_SurfaceController.clearSurfaceModels();
        }
    }

    /**
     * Adds shapes only while the switch is empty, so repeated calls never duplicate them. The
     * model with the scan's image id goes first and sets the reset camera: pan 180, tilt -90 and
     * eye distance 400 around its centre. The remaining models are added only if such a main model
     * was found.
     */
    @Override
    protected void setImageVisible()
    {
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

            // Once all shapes exist, the controller is asked to update its surface models.
            m_SurfaceController.updateSurfaceModels();
        } // end of if (getAllShapes().isEmpty())

    } // end of method setImageVisible()

    /**
     * Images that are not surface scans are ignored and give null. The first surface image becomes
     * the current scan: its models are loaded, colours recreated and an open event fired,
     * returning null. Later images are added as extra models, and the new model is returned.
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



	// -------------------- methods for 3D model --------------------

	public ControllableShape3D addSurfaceShape(SurfaceModel sm) {
		// Imported models, and models of the other listed type whose grid height is 1, open the
		// orientation dialog first when they have no orientation yet. The && binds tighter than
		// ||, so the grid-height test applies only to that second type.
		if (sm.getOrientation() == null && (sm.getType().equals(SurfaceModel.SurfaceType.IMPORT_MODEL)
				|| sm.getType().equals(SurfaceModel.SurfaceType.PROFACE) && sm.getGridHeight() == 1)) {
			setSurfaceModelOrientation(sm);
		}

		ControllableShape3D cs = new ControllableShape3D(sm, null);
		// Texture is shown only when the canvas is not in surface mode.
		sm.setShowTexture(!m_Canvas.getSurfaceMode(), cs.getAppearance());
		// The reset offset is set before the SurfaceParams branch because a model without params
		// starts at exactly this offset.
		sm.setResetOffset(getResetOffset(sm));
		sm.setCenter(cs.getShapeCenter());

		// if scan has no surface params yet, init them
		if (sm.getSurfaceParams() == null) {
			// New params are built, added to the current scan, persisted with updateCImage and
			// then matched back by image id; if several params share the id, the last one wins.
			SurfaceParams surfaceParams = m_SurfaceController.initSurfaceParams(m_SurfaceController.getCurrentScan(),
					sm.getOwnerCImage(), sm.getType());
			m_SurfaceController.getCurrentScan().addSurfaceParams(surfaceParams);
			m_SurfaceController.updateCImage(m_SurfaceController.getCurrentScan(), null);

			LinkedList<SurfaceParams> surfaceParamsList = m_SurfaceController.getCurrentScan().getSurfaceParamsList();
			for (SurfaceParams sp : surfaceParamsList) {
				if (sp.getImageID() == sm.getImageId()) {
					sm.setSurfaceParams(sp);
				}
			}
			// The shape starts at its reset offset, and updateSurfaceParams records that world
			// transform in the new params.
			Transform3D resetTfx = new Transform3D(sm.getResetOffset());
			cs.setTransform(resetTfx);
			updateSurfaceParams(cs);

		} else {
			// Models that already have params are placed at the offset saved in them.
			Matrix4d offset = sm.getOffsetFromSurfaceParams();
			Transform3D offsetTfx = new Transform3D(offset);
			cs.setTransform(offsetTfx);
		}

		// generate rotation tool
		Appearance app = sm.getAppearance();
		// The model's appearance is read before the gizmo is built and then set on the shape, so
		// the shape shows the model's own appearance.
		RotationTool3D rotationTool = createRotationTool3D(cs);

		cs.setAppearance(app);
		cs.setRotationTool3D(rotationTool);

		m_ModelSwitch.addChild(cs);
		// The child index is looked up after addChild, so the mask bit lines up with the new
		// shape.
		BitSet mask = m_ModelSwitch.getChildMask();
		mask.set(m_ModelSwitch.indexOfChild(cs), sm.isVisible());
		m_ModelSwitch.setChildMask(mask);

		return cs;
	}


	/**
	 * Sizes the gizmo from the shape's local bounding box: radius is half the largest extent and
	 * the axis lines are 1.3 times that radius. E.g. extents 40, 60 and 20 give radius 30 and line
	 * length 39. Every gizmo is parented to the shared m_RotationToolTransformGroup.
	 */
	private RotationTool3D createRotationTool3D(ControllableShape3D cs) {
		Shape3D shape = cs.getShape3D();
		// create rotation tool
		BoundingBox bb = new BoundingBox(shape.getBounds());
		Point3d lower = new Point3d();
		Point3d upper = new Point3d();
		bb.getLower(lower);
		bb.getUpper(upper);

		// size the tool by the largest bounding box dimension
		double maxDimX = upper.x - lower.x;
		double maxDimY = upper.y - lower.y;
		double maxDimZ = upper.z - lower.z;
		double maxDim = maxDimX;
		if (maxDimY > maxDim)
			maxDim = maxDimY;
		if (maxDimZ > maxDim)
			maxDim = maxDimZ;

		double lineLength = maxDim / 2 * 1.3;
		double radius = maxDim / 2.0;
		boolean showOnlyAxis = false;
		boolean useThickerToruses = false;
		boolean drawOnTop = true;

		RotationTool3D rotationTool = new RotationTool3D(m_RotationToolTransformGroup, m_View, m_Canvas, m_VpTG,
				lineLength, radius, showOnlyAxis, useThickerToruses, drawOnTop);
		return rotationTool;

	}


	/**
	 * Identity for every model type except imported models. For an imported model the offset is
	 * the main model's orientation times the inverse of this model's orientation, where the main
	 * model carries the current scan's image id; a missing orientation counts as identity, and
	 * when no main model is found the identity is returned.
	 */
	private Matrix4d getResetOffset(SurfaceModel sm) {
		Matrix4d resetOffset = new Matrix4d();
		resetOffset.setIdentity();

		// only for 3D models
		if (sm.getType().equals(SurfaceModel.SurfaceType.IMPORT_MODEL)) {
			// find 3D model of current scan and only use that to applying orientation matrix
			ArrayList<SurfaceModel> surfaceModels = m_SurfaceController.getSurfaceModels();
			for (SurfaceModel mainSm : surfaceModels) {
				if (mainSm.getImageId() == m_SurfaceController.getCurrentScan().getImageID()) {
					if (mainSm.getOrientation() != null) {
						resetOffset = new Matrix4d(mainSm.getOrientation());
					}

					// combine with the inverse of this model's own orientation
					Matrix4d orientation = new Matrix4d();
					orientation.setIdentity();
					if (sm.getOrientation() != null) {
						orientation = new Matrix4d(sm.getOrientation());
					}

					orientation.invert();
					resetOffset.mul(orientation);
					break;
				}
			}
		}
		return resetOffset;
	}


	public void updateMeasurements() {
		m_Controller.updateSurfaceMeasurements();

	}


	/**
	 * Reads the shape's local-to-world transform into a matrix, stores it in the model's
	 * SurfaceParams and copies those params into the current scan, which therefore must exist.
	 */
	public void updateSurfaceParams(ControllableShape3D cs) {
		SurfaceModel sm = (SurfaceModel) cs.getUserData();
		Transform3D tfx = cs.getLocalToVirtualWorld();
		Matrix4d mat = new Matrix4d();
		mat.setIdentity();
		tfx.get(mat);
		sm.updateSurfaceParams(mat);
		m_SurfaceController.getCurrentScan().updateSurfaceParams(sm.getSurfaceParams());
	}


	/**
	 * Returns the first shape whose model is selected. When none is selected it returns a shape
	 * only if exactly one exists; e.g. two unselected shapes give null, while a single unselected
	 * shape is returned.
	 */
	public ControllableShape3D getSelectedOrOnlyShape() {
		ControllableShape3D cs = null;
		Enumeration<Node> e = m_ModelSwitch.getAllChildren();
		int models = 0;
		while (e.hasMoreElements()) {
			Object o = e.nextElement();
			if (o == null || !(o instanceof ControllableShape3D))
				continue;

			models++;

			cs = (ControllableShape3D) o;
			SurfaceModel sm = (SurfaceModel) cs.getUserData();
			if (sm.isSelected()) {
				return cs;
			}
		}

		if (models == 1) {
			return cs;
		} else {
			return null;
		}
	}


	/**
	 * Fresh list of the switch children that are ControllableShape3D, in child order; never null,
	 * possibly empty, and changing it does not change the switch.
	 */
	public ArrayList<ControllableShape3D> getAllShapes() {
		ArrayList<ControllableShape3D> cs = new ArrayList<ControllableShape3D>();
		Enumeration<Node> e = m_ModelSwitch.getAllChildren();
		while (e.hasMoreElements()) {
			Object o = e.nextElement();
			if (o == null || !(o instanceof ControllableShape3D))
				continue;

			cs.add((ControllableShape3D) o);
		}
		return cs;
	}


	/**
	 * Reconciles the switch with the controller's models: drops a shape whose model left the list,
	 * adds shapes for models not yet shown, refreshes mask bits, selection flags and gizmo, then
	 * updates the selected model, panel visibility and clip planes. An empty or null model list
	 * clears all shapes and gizmo branches instead.
	 */
	private void updateSurfaceModels() {
		ArrayList<SurfaceModel> surfaceModels = m_SurfaceController.getSurfaceModels();

		// if list is empty, remove any shapes
		if (surfaceModels == null || surfaceModels.isEmpty()) {
			if (m_ModelSwitch != null) {
				m_ModelSwitch.removeAllChildren();
			}
			if (m_RotationToolTransformGroup != null)
				m_RotationToolTransformGroup.removeAllChildren();
			return;
		}

		if (m_ModelSwitch == null)
			return;

		// remove surface shapes which are no longer in model list
		Enumeration<Node> e = m_ModelSwitch.getAllChildren();
		// A shape is kept when its model is still contained in the list, so the model's equals
		// decides.
		while (e.hasMoreElements()) {
			Object bg = e.nextElement();
			if (bg == null || !(bg instanceof ControllableShape3D))
				continue;

			ControllableShape3D cs = (ControllableShape3D) bg;
			if (cs == null || cs.getUserData() == null || !(cs.getUserData() instanceof SurfaceModel))
				continue;

			SurfaceModel currentSurfaceModel = (SurfaceModel) cs.getUserData();
			if (!surfaceModels.contains(currentSurfaceModel)) {
				m_ModelSwitch.removeChild(cs);
				break;
			}
		}

		// add surface shapes which are not yet displayed
		for (SurfaceModel sm : surfaceModels) {
			// A model counts as already shown when any shape carries a model with the same image
			// id, so models sharing an id end up with a single shape.
			boolean newShape = true;
			e = m_ModelSwitch.getAllChildren();
			while (e.hasMoreElements()) {
				Object o = e.nextElement();
				if (o == null || !(o instanceof BranchGroup))
					continue;

				BranchGroup bg = (BranchGroup) o;
				ControllableShape3D cs = (ControllableShape3D) bg;
				if (cs == null || cs.getUserData() == null || !(cs.getUserData() instanceof SurfaceModel))
					continue;
				SurfaceModel currentSurfaceModel = (SurfaceModel) cs.getUserData();
				if (currentSurfaceModel.getImageId() == sm.getImageId()) {
					newShape = false;
					break;
				}
			}
			if (newShape && sm != null) {
				addSurfaceShape(sm);
			}
		}

		// refresh BitSet for visible surface shapes
		m_RotationToolTransformGroup.removeAllChildren();
		// The gizmo group was emptied just before, so after this loop it holds a branch only for a
		// selected shape while the canvas is in move mode.
		e = m_ModelSwitch.getAllChildren();
		while (e.hasMoreElements()) {
			Object o = e.nextElement();
			if (o == null || !(o instanceof BranchGroup))
				continue;

			BranchGroup bg = (BranchGroup) o;
			ControllableShape3D cs = (ControllableShape3D) bg;
			if (cs == null || cs.getUserData() == null || !(cs.getUserData() instanceof SurfaceModel))
				continue;
			SurfaceModel sm = (SurfaceModel) cs.getUserData();
			int indexOfChild = m_ModelSwitch.indexOfChild(bg);
			BitSet mask = m_ModelSwitch.getChildMask();
			mask.set(indexOfChild, sm.isVisible());
			m_ModelSwitch.setChildMask(mask);

			// refresh selected state
			cs.setSelected(sm.isSelected());
			// show rotation tool on top of selected shape
			if (sm.isSelected() && m_Canvas.getGUIMode().equals(RxCanvas3D.GUIMode.MOVE)) {
				m_RotationTool = cs.getRotationTool3D();
				m_RotationToolTransformGroup.addChild(cs.getRotationToolBranchGroup());

				// The gizmo sits at the shape transform times a translation to the shape centre;
				// e.g. centre (5,0,0) with the shape translated by (0,10,0) puts it at (5,10,0).
				Transform3D center = new Transform3D();
				center.setTranslation(cs.getShapeCenter());
				Transform3D shapeTfx = cs.getTransform();
				shapeTfx.mul(center);
				m_RotationToolTransformGroup.setTransform(shapeTfx);

				// show rotation tool
				mask = m_RotationToolSwitch.getChildMask();
				mask.set(m_RotationToolSwitch.indexOfChild(m_RotationToolTransformGroup), true);
				m_RotationToolSwitch.setChildMask(mask);
			}

		}

		// find the selected model (the only one, or the last selected one)
		SurfaceModel selectedSurfaceModel = null;
		// With one model it is chosen even when unselected; with several, the last selected one in
		// list order wins, and none selected gives null.
		if (surfaceModels.size() == 1) {
			selectedSurfaceModel = surfaceModels.get(0);
		} else {
			for (SurfaceModel sm : surfaceModels) {
				if (sm.isSelected()) {
					selectedSurfaceModel = sm;
				}
			}
		}

		// set selected state
		setSelectedSurfaceModel(selectedSurfaceModel);

		// show adjust panel only for textured models, enable overlay offset saving only with a ProFace model
		boolean profaceExists = false;
		boolean hasTexturedModels = false;
		// Every model's overlay type and texture flag are checked, so a single qualifying model is
		// enough to enable the button or show the panel.
		if (m_SurfaceController.hasSurfaceModels()) {
			for (SurfaceModel sm : m_SurfaceController.getSurfaceModels()) {
				if (sm.getCSurfaceOverlay().getType() == 8) {
					profaceExists = true;
				}
				if (sm.getTextureSupport()) {
					hasTexturedModels = true;
				}
			}
		}

		m_SurfaceAdjustPanel.setVisible(hasTexturedModels);

		if (m_ButtonSaveOverlayOffset != null) {
			m_ButtonSaveOverlayOffset.setEnabled(profaceExists);
		}

		// Clip planes are recomputed last because shapes and visibility may have changed above.
		m_Canvas.updateViewAndClipPlanes();

	}


	/**
	 * Called when a surface shape has been picked; selects / deselects the shape
	 */
	public void selectControllableShape(Node node) {

		// reset selected state of ALL models
		if (node != null) {
			// All models are deselected first, then only the model whose Shape3D equals the picked
			// node is selected; a null node skips both steps and only triggers the refresh below.
			ArrayList<ControllableShape3D> shapes = getAllShapes();

			for (SurfaceModel sm : m_SurfaceController.getSurfaceModels()) {
				sm.setSelected(false);
			}

			for (ControllableShape3D pickedShape : shapes) {
				if (!node.equals(pickedShape.getShape3D()))
					continue;

				SurfaceModel sm = (SurfaceModel) pickedShape.getUserData();
				sm.setSelected(true);

				// if move mode is selected, display apply rotation tool and put it in correct
				// position
				if (m_Canvas.getGUIMode().equals(RxCanvas3D.GUIMode.MOVE)) {
					// Same gizmo placement as in updateSurfaceModels, done immediately so the
					// gizmo jumps to the newly picked shape in move mode.
					m_RotationToolTransformGroup.removeAllChildren();
					m_RotationTool = pickedShape.getRotationTool3D();
					m_RotationToolTransformGroup.addChild(pickedShape.getRotationToolBranchGroup());

					Transform3D center = new Transform3D();
					center.setTranslation(pickedShape.getShapeCenter());
					Transform3D shapeTfx = pickedShape.getTransform();
					shapeTfx.mul(center);
					m_RotationToolTransformGroup.setTransform(shapeTfx);

					// show rotation tool
					BitSet mask = m_RotationToolSwitch.getChildMask();
					mask.set(m_RotationToolSwitch.indexOfChild(m_RotationToolTransformGroup), true);
					m_RotationToolSwitch.setChildMask(mask);
				}
			}
		}

		// Runs for null nodes too, so a pick on empty space still refreshes the models.
		m_Controller.updateSurfaceModels();
	}


	/**
	 * Set surface model for optional shape tool
	 */
	private void setSelectedSurfaceModel(SurfaceModel sm) {
		// Only a different, non-null model rebinds the shape tool: the old indicator goes, buttons
		// follow the tool's state, and the before/after view follows the model's modified-mesh
		// flag only when another model was bound before.
		if (sm != null && m_ShapeTool.getSurfaceModel() != sm) {
			boolean hadPreviousSurface = m_ShapeTool.getSurfaceModel() != null;
			m_ShapeTool.removeIndicator(true);
			m_ShapeTool.setSurfaceModel(sm);
			m_ShapeToolUndoButton.setEnabled(m_ShapeTool.isActive() && m_ShapeTool.canUndo());
			m_ShapeToolRedoButton.setEnabled(m_ShapeTool.isActive() && m_ShapeTool.canRedo());
			m_ShapeToolRevertButton.setEnabled(m_ShapeTool.isActive());
			if (hadPreviousSurface) {
				m_ShapeTool.setShowingModified(sm.isUsingModifiedMesh());
			}
			m_ShapeToolBeforeAfterButton.setSelected(m_ShapeTool.isShowingModified());
		}

		// The orientation button is enabled exactly when a model is selected.
		m_SelectedSurfaceModel = sm;
		if (m_SelectedSurfaceModel != null) {
			m_OrientationButton.setEnabled(true);
		} else {
			m_OrientationButton.setEnabled(false);
		}

		// refresh slider
		resetSliders();

	}


	//
	// Private methods
	//

	private void initCameraPosition() {
		// The camera is reset first, then overridden with pan, tilt, distance, field of view, zoom
		// and centre of interest stored in the scan. The pan attribute alone decides whether
		// stored values are used; without it the reset view stays.
		resetView();

		// restore camera position stored in the scan's attributes
		CImage cimage = m_SurfaceController.getCurrentScan();
		if (cimage == null || cimage.getAttrib(CImage.AT_PF_CAM_PAN) == null)
			return;

		double pan = cimage.getDoubleAttrib(CImage.AT_PF_CAM_PAN);
		double tilt = cimage.getDoubleAttrib(CImage.AT_PF_CAM_TILT);
		double dist = cimage.getDoubleAttrib(CImage.AT_PF_CAM_DIST);
		double fov = cimage.getDoubleAttrib(CImage.AT_PF_CAM_FOV);
		double zoom = cimage.getDoubleAttrib(CImage.AT_PF_CAM_ZOOM);
		double coiX = cimage.getDoubleAttrib(CImage.AT_PF_COI_X);
		double coiY = cimage.getDoubleAttrib(CImage.AT_PF_COI_Y);
		double coiZ = cimage.getDoubleAttrib(CImage.AT_PF_COI_Z);

		if (m_Canvas != null)
			m_Canvas.setCameraPos(pan, tilt, dist, fov, zoom, coiX, coiY, coiZ);
	}


	// Actions
	private void createGUIPanel() {

		// Restore and maximize actions are kept in fields so moduleChangePerformed can add them
		// to, and remove them from, the renderer's maximize button.
		m_ActionRestore = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				restorePanels(false, true);
			}
		};

		m_ActionMaxR = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				maximizeR();
			}
		};

		m_SurfaceAndRendererPanel = new SurfaceAndRendererPanel(m_RendereringEnabled);
		m_SurfaceAndRendererPanel.setVisible(true);

		// The canvas side starts maximized at the module size minus the control panel width; e.g.
		// a 1600 wide module with a 300 wide control panel leaves 1300.
		Dimension size = m_Img3DModule.getMaxSize();
		int w = size.width - m_ControlPanelWidth;
		int h = size.height;

		m_SurfaceAndRendererPanel.maximizeS(new Dimension(w, h));
	}

    
	/** The ControlPanel contains all assigned UI Control Panels for dicom processing and 3D surface scan.
	 * 
	 * <p>The completed ControlPanel is assigned to the module
	 */
	private void createControlPanel()
	{	
		// Create a new controlPanel for this ui		
		m_ControlPanel = PanelFactory.createEmptyPanel(1);
		//Set rounded border
		m_ControlPanel.setBackground(LAFConstants.grey7);
		// A 10 pixel rounded border inside a 3 and 2 pixel left and right margin.
		Border inner = new RoundedBorder(10, 1.5f, LAFConstants.TOOLBAR_BORDER_DARK);
		Border outer = BorderFactory.createEmptyBorder(0, 3, 0, 2);
        m_ControlPanel.setBorder(BorderFactory.createCompoundBorder(outer, inner));
		// assign the controlPanel to this ui
		m_Img3DModule.setControlPanel(getUIKey(),m_ControlPanel);
		// register the part ControlPanels of this ModuleUI
		RomexisToolBar.registerMainToolBar(m_ControlPanel, belsatec.ui.RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_SURFACE,"3D Surface");

		// Every group follows one pattern: build, wrap in a strut panel, make a label that opens
		// or closes its FiFo index on click, register both, and add them to the control panel.
		m_SurfaceControlsPanel = createSurfaceControlsPanel();
		m_SurfaceControlsPanel = UITools.wrapInStrutPanel(m_SurfaceControlsPanel);
		
		m_SurfaceControlsLabelPanel = getExpandLabelPanel(ResImg3D.L_SURFACE,true);
		m_SurfaceControlsLabelPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(final MouseEvent me) {
				if(m_SurfaceControlsPanel.isVisible())
					m_PanelFiFo.close(0);
				else
					m_PanelFiFo.open(0);
			}		
		});

		m_PanelFiFo.addElement(0, m_SurfaceControlsPanel, m_SurfaceControlsLabelPanel, 18, false);
		m_SurfaceControlsPanel.setVisible(true);
		
		m_ControlPanel.add(m_SurfaceControlsLabelPanel);
		m_ControlPanel.add(m_SurfaceControlsPanel);
		m_ControlPanel.add(Box.createVerticalStrut(2));
		
		// The adjust group goes into m_SurfaceAdjustPanel, which starts hidden;
		// updateSurfaceModels and resetButtons show it only when a textured model exists.
		m_AdjustPanel = createAdjustPanel();
		m_AdjustPanel = UITools.wrapInStrutPanel(m_AdjustPanel);
		
		m_AdjustLabelPanel = getExpandLabelPanel(ResImg3D.L_IMAGE_PROCESSING, true);
		m_AdjustLabelPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(final MouseEvent me) {
				if(m_AdjustPanel.isVisible())
					m_PanelFiFo.close(1);
				else
					m_PanelFiFo.open(1);
			}		
			
		});
		
		m_PanelFiFo.addElement(1, m_AdjustPanel, m_AdjustLabelPanel, 18, false);
		m_AdjustPanel.setVisible(true);
		m_AdjustLabelPanel.setVisible(true);
		
		// image processing group panel, hidden initially
		m_SurfaceAdjustPanel = PanelFactory.createEmptyPanel(1);
		m_SurfaceAdjustPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		m_SurfaceAdjustPanel.setAlignmentX(0.5f);
		m_SurfaceAdjustPanel.add(m_AdjustLabelPanel);
		m_SurfaceAdjustPanel.add(m_AdjustPanel);
		m_SurfaceAdjustPanel.add(Box.createVerticalStrut(2));	
		m_SurfaceAdjustPanel.setVisible(false);
		m_ControlPanel.add(m_SurfaceAdjustPanel);

		
		m_TrimControlsPanel = createTrimControlsPanel(
		        belsatec.ui.RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_SURFACE,
		        belsatec.ui.RomexisToolBar.TOOLBAR_SUB_3DIMAGING_SURFACE_S2);
		m_TrimControlsPanel = UITools.wrapInStrutPanel(m_TrimControlsPanel);
		
		m_TrimControlsLabelPanel = getExpandLabelPanel(ResImg3D.L_TRIM, true);
		m_TrimControlsLabelPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(final MouseEvent me) {
				if(m_TrimControlsPanel.isVisible())
					m_PanelFiFo.close(2);
				else
					m_PanelFiFo.open(2);
			}		
		});

		m_PanelFiFo.addElement(2, m_TrimControlsPanel, m_TrimControlsLabelPanel, 18, false);
		m_TrimControlsPanel.setVisible(true);
		
		m_ControlPanel.add(m_TrimControlsLabelPanel);
		m_ControlPanel.add(m_TrimControlsPanel);
		m_ControlPanel.add(Box.createVerticalStrut(2));	
				
		// Fitting and ROI groups are skipped for viewers, so indices 3, 4 and 5 are never
		// registered in that mode.
		if (!m_IsViewer){
			createFittingControls();
		}
		
		if (!m_IsViewer){
			createRoiControls();
		}
		if (!m_IsViewer){
			createRoiTools();
		}

		// Unlike the adjust group, the tissue simulation wrapper is not hidden here.
		m_TissueSimulationPanel = createTissueSimulationControlsPanel();
		m_TissueSimulationPanel = UITools.wrapInStrutPanel(m_TissueSimulationPanel);
		
		m_TissueSimulationlLabelPanel = getExpandLabelPanel("Tissue Simulation", true);
		m_TissueSimulationlLabelPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(final MouseEvent me) {
				if(m_TissueSimulationPanel.isVisible())
					m_PanelFiFo.close(6);
				else
					m_PanelFiFo.open(6);
			}		
			
		});
		
		m_PanelFiFo.addElement(6, m_TissueSimulationPanel, m_TissueSimulationlLabelPanel, 18, false);
		m_TissueSimulationlLabelPanel.setVisible(true);
		m_TissueSimulationPanel.setVisible(true);
		
		// tissue simulation extra panel
		m_SurfaceTissueSimulationPanel = PanelFactory.createEmptyPanel(1);
		m_SurfaceTissueSimulationPanel.setBackground(LAFConstants.grey7);
		m_SurfaceTissueSimulationPanel.setAlignmentX(0.5f);
		m_SurfaceTissueSimulationPanel.add(m_TissueSimulationlLabelPanel);
		m_SurfaceTissueSimulationPanel.add(m_TissueSimulationPanel);
		m_SurfaceTissueSimulationPanel.add(Box.createVerticalStrut(2));	
		m_ControlPanel.add(m_SurfaceTissueSimulationPanel);
		
		m_MeasurementControlsPanel = createMeasurementControlsPanel(
		        belsatec.ui.RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_SURFACE,
		        belsatec.ui.RomexisToolBar.TOOLBAR_SUB_3DIMAGING_SURFACE_S7);
		m_MeasurementControlsPanel = UITools.wrapInStrutPanel(m_MeasurementControlsPanel);
		m_MeasurementControlsLabelPanel = getExpandLabelPanel(ResImg3D.L_ANNOTATION, true);
		m_MeasurementControlsLabelPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(final MouseEvent me) {
				if(m_MeasurementControlsPanel.isVisible())
					m_PanelFiFo.close(7);
				else
					m_PanelFiFo.open(7);
			}		
		});

		m_PanelFiFo.addElement(7, m_MeasurementControlsPanel, m_MeasurementControlsLabelPanel, 18, false);
		m_MeasurementControlsPanel.setVisible(true);
		m_ControlPanel.add(m_MeasurementControlsLabelPanel);
		m_ControlPanel.add(m_MeasurementControlsPanel);
		m_ControlPanel.add(Box.createVerticalStrut(2));	

		// Snapshot and overlay-offset buttons are made only for non-viewers, and the whole
		// renderer group only when a renderer panel exists and rendering is enabled; the group
		// starts hidden until changeModulePanel shows it.
		if (m_RendererPanel != null && m_RendereringEnabled) {
			if (!m_IsViewer) {
				m_ButtonCreateRenderingSnapshot = createButtonSaveRenderingSnapshot();
				m_SurfaceScanUiRendButtons.add(m_ButtonCreateRenderingSnapshot);
				m_ButtonSaveOverlayOffset = createButtonSaveOverlayOffset();
				m_SurfaceScanUiRendButtons.add(m_ButtonSaveOverlayOffset);
			}
			
			//Control Panel for rendering from volume renderer
			m_RendLabelPanel = getExpandLabelPanel(ResImg3D.L_CBVT_REND, false);
			m_RendPanel = createRendCntlPanel(false);
			m_RendPanel.setOpaque(false);
			
			m_RendSettingsSelectionPanel =  createRendSettingsSelectionCombo();
			m_RendSettingsSelectionPanel.setOpaque(false);
		
			m_RendPanel.add(m_RendSettingsSelectionPanel,0);
			m_RendPanel.add(Box.createVerticalStrut(2), 1);

			m_RendPanel = UITools.wrapInStrutPanel(m_RendPanel);
			
			// This label tracks its own isVisible flag instead of asking the panel, and opens only
			// when an image is available; the flag flips on every press, also when opening was
			// refused.
			m_RendLabelPanel.addMouseListener(new MouseAdapter() {
				boolean isVisible = false;
				@Override
				public void mousePressed(final MouseEvent me) {
					if (isVisible) {
						m_PanelFiFo.close(8);							
					} else {
						if (m_ImageController.imageAvailable()){
							m_PanelFiFo.open(8);
						}
					}
					isVisible = !isVisible;
				}			
			});
			
			m_PanelFiFo.addElement(8, m_RendPanel,m_RendLabelPanel, 18,false);
			
			m_RendPanel.setVisible(true);
			m_RendLabelPanel.setVisible(true);
		
			// rendering group panel, hidden initially
			m_SurfaceRenderingToolsPanel = PanelFactory.createEmptyPanel(1);		
			m_SurfaceRenderingToolsPanel.setBackground(LAFConstants.grey7);
			m_SurfaceRenderingToolsPanel.setAlignmentX(0.5f);
			m_SurfaceRenderingToolsPanel.add(m_RendLabelPanel);
			m_SurfaceRenderingToolsPanel.add(m_RendPanel);
			m_SurfaceRenderingToolsPanel.add(Box.createVerticalStrut(2));
			m_SurfaceRenderingToolsPanel.setVisible(false);
			m_ControlPanel.add(m_SurfaceRenderingToolsPanel);		
		}
    
		// The object browser takes the last index, 9.
		addObjectBrowserGroup(9);
        
		// Adjust the Maximum-Size of the FiFo-Panel correctly
		m_PanelFiFo.setMaxSize(m_Img3DModule.getMaxSize().height);
	}

	
    
	/**
	 * Starts disabled; updateRenderingSnapshotButtonEnabledState enables it only when an image
	 * exists and the renderer toggle is selected.
	 */
	private JButton createButtonSaveRenderingSnapshot() {
		Action action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e) {
				onSaveRenderingSnapshot();
			}
		};	
		
		JButton buttonCreateRenderingSnapshot = (JButton)ButtonFactory.createButton(
				action,
				ResImg3D.loadIcon("i_pprof_snapshot.png"),
				ResImg3D.loadIcon("i_pprof_snapshot_s.png"),
				null,
				ResImg3D.TIP_CREATE_RENDERING_SNAPSHOT,
				false,
				"ResImg3D.TIP_CREATE_RENDERING_SNAPSHOT");
		buttonCreateRenderingSnapshot.setEnabled(false);
		return buttonCreateRenderingSnapshot;
	}


	/**
	 * Starts disabled; updateSurfaceModels and resetButtons enable it when any model's overlay
	 * type is 8.
	 */
	private JButton createButtonSaveOverlayOffset()
	{
		Action action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e) {
				saveOverlayOffset();
			}
		};	
		
		JButton buttonSaveOverlayOffset = (JButton)ButtonFactory.createButton(
				action,
				ResImg3D.loadIcon("i_overlay_offset.png"),
				ResImg3D.loadIcon("i_overlay_offset_s.png"),
				null,
				ResImg3D.TIP_SAVE_OVERLAY_OFFSET,
				false,
				"ResImg3D.TIP_SAVE_OVERLAY_OFFSET");
		buttonSaveOverlayOffset.setEnabled(false);
		return buttonSaveOverlayOffset;
	}

	
	
	/** Creates the fitting controls panel for this ui 
	 */
	private void createFittingControls()
	{
		// Registers the fitting group at FiFo index 3, with its label as a local variable.
		m_FittingControlsPanel = createFittingControlsPanel(
		        belsatec.ui.RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_SURFACE,
		        belsatec.ui.RomexisToolBar.TOOLBAR_SUB_3DIMAGING_SURFACE_S3);		
		m_FittingControlsPanel = UITools.wrapInStrutPanel(m_FittingControlsPanel);
		JPanel m_FittingControlsLabelPanel = getExpandLabelPanel(ResImg3D.L_FITTING, true);
		m_FittingControlsLabelPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(final MouseEvent me) {
				if(m_FittingControlsPanel.isVisible())
					m_PanelFiFo.close(3);
				else
					m_PanelFiFo.open(3);
			}		
		});

		m_PanelFiFo.addElement(3, m_FittingControlsPanel, m_FittingControlsLabelPanel, 18, false);
		m_FittingControlsPanel.setVisible(true);
		m_ControlPanel.add(m_FittingControlsLabelPanel);
		m_ControlPanel.add(m_FittingControlsPanel);
		m_ControlPanel.add(Box.createVerticalStrut(2));	
	}


	/**
	 * creates the roi tools panel that holds buttons for roi editing
	 */
	private void createRoiTools() {
		// Registers the ROI tools group at FiFo index 5.
		m_ROIToolsPanel = createROIToolsPanel(
		        belsatec.ui.RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_SURFACE,
		        belsatec.ui.RomexisToolBar.TOOLBAR_SUB_3DIMAGING_SURFACE_S5);
		m_ROIToolsPanel = UITools.wrapInStrutPanel(m_ROIToolsPanel);
		
		JPanel m_ROIToolsLabelPanel = getExpandLabelPanel(ResImg3D.L_ROI_TOOLS, true);
		m_ROIToolsLabelPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(final MouseEvent me) {
				if(m_ROIToolsPanel.isVisible())
					m_PanelFiFo.close(5);
				else
					m_PanelFiFo.open(5);
			}		
		});
		m_PanelFiFo.addElement(5, m_ROIToolsPanel, m_ROIToolsLabelPanel, 18, false);
		m_ROIToolsPanel.setVisible(true);
		m_ControlPanel.add(m_ROIToolsLabelPanel);
		m_ControlPanel.add(m_ROIToolsPanel);
		m_ControlPanel.add(Box.createVerticalStrut(2));	
	}


	/**
	 * creates the roi panel which offers buttons for new roi, delete roi etc.
	 */
	private void createRoiControls() {
		// Registers the ROI selection group at FiFo index 4.
		m_ROIControlsPanel = createROIPanel(
		        belsatec.ui.RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_SURFACE,
		        belsatec.ui.RomexisToolBar.TOOLBAR_SUB_3DIMAGING_SURFACE_S4);
		m_ROIControlsPanel = UITools.wrapInStrutPanel(m_ROIControlsPanel);
		
		JPanel m_ROIControlsLabelPanel = getExpandLabelPanel(ResImg3D.L_ROI_SELECTION, true);
		m_ROIControlsLabelPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(final MouseEvent me) {
				if(m_ROIControlsPanel.isVisible())
					m_PanelFiFo.close(4);
				else
					m_PanelFiFo.open(4);
			}		
		});

		m_PanelFiFo.addElement(4, m_ROIControlsPanel, m_ROIControlsLabelPanel, 18, false);
		m_ROIControlsPanel.setVisible(true);
		m_ControlPanel.add(m_ROIControlsLabelPanel);
		m_ControlPanel.add(m_ROIControlsPanel);
		m_ControlPanel.add(Box.createVerticalStrut(2));	
	}


    
	/** Creates a panel containing the UI controls used for surface scan.
	 * 
	 *@return A JPanel containing the general surface button panel
	 */
	protected JPanel createSurfaceControlsPanel()
	{
		// Transparent vertical panel holding only the general surface toolbar.
		JPanel panel = PanelFactory.createEmptyPanel(1);
		panel.setAlignmentX(0.5f);
		panel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		panel.setOpaque(false);
		// general Buttons
		JPanel generalButtonPanel = createSurfaceButtonPanel(
		        belsatec.ui.RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_SURFACE,
		        belsatec.ui.RomexisToolBar.TOOLBAR_SUB_3DIMAGING_SURFACE_S1);
		panel.add(generalButtonPanel);
		generalButtonPanel.setAlignmentX(0.5f);
		return panel;
	}


    /**
     * Builds the general group: move toggle, reset offset, centre all, add model, orientation
     * toggle and, with rendering enabled, the renderer toggle. The renderer toggle is always
     * created because other methods read it even when it is not shown.
     */
    private JPanel createSurfaceButtonPanel(int maintoolbar, int subtoolbar) {
        Action action = null;
        boolean toggleButton = true;

        LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();

        // edit 3D-models via 3D gimball
        action = new AbstractAction() {
            // Turning move on needs a selected or single shape, otherwise a warning appears and
            // the toggle is cleared. The gizmo is placed at shape transform times shape centre,
            // shown, other modes cleared and the canvas set to move mode; turning it off hides the
            // gizmo and returns to view mode.
            @Override
            public void actionPerformed(ActionEvent e) {
                // toggle button was clicked
                if (m_MoveButton.isSelected()) {
                    m_RotationToolTransformGroup.removeAllChildren();
                    // get selected shape or the only one in shapes list
                    ControllableShape3D cs = getSelectedOrOnlyShape();
                    if (cs == null) {
                        JOptionPane.showMessageDialog(m_SurfaceAndRendererPanel.getTopmostFrame(),
                                "No selected object.", ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
                        m_MoveButton.setSelected(false);
                        return;
                    }

                    m_RotationTool = cs.getRotationTool3D();
                    m_RotationToolTransformGroup.addChild(cs.getRotationToolBranchGroup());
                    // position rotation tool center
                    Transform3D center = new Transform3D();
                    // set position of rotation tool to shape center
                    center.setTranslation(cs.getShapeCenter());

                    Transform3D shapeTfx = cs.getTransform();
                    // apply shape transform
                    shapeTfx.mul(center);

                    m_RotationToolTransformGroup.setTransform(shapeTfx);
                    BitSet mask = m_RotationToolSwitch.getChildMask();
                    mask.set(m_RotationToolSwitch.indexOfChild(m_RotationToolTransformGroup), true);
                    m_RotationToolSwitch.setChildMask(mask);
                    // untoggleModeButtons clicks the other selected mode buttons, whose handlers
                    // may set the canvas to view mode; setting move mode afterwards keeps it in
                    // effect.
                    untoggleModeButtons(m_MoveButton);
                    m_Canvas.setGUIMode(RxCanvas3D.GUIMode.MOVE);
                } else {
                    // untoggle button was clicked
                    BitSet mask = m_RotationToolSwitch.getChildMask();
                    mask.set(m_RotationToolSwitch.indexOfChild(m_RotationToolTransformGroup), false);
                    m_RotationToolSwitch.setChildMask(mask);
                    m_Canvas.setGUIMode(RxCanvas3D.GUIMode.VIEW);
                }
            }

        };

        m_MoveButton = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_gimball_32.png"),
                ResImg3D.loadIcon("i_gimball_32_s.png"), null, ResImg3D.TIP_SET_MOVE_MODE, toggleButton,
                "ResImg3D.TIP_SET_MOVE_MODE");

        buttonList.add(m_MoveButton);
        // The same flag is reused, so the next plain buttons are not toggles.
        toggleButton = false;

        // reset
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onResetImageOffset();
            }
        };

        AbstractButton button = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_trim_reset.png"),
                ResImg3D.loadIcon("i_trim_reset_s.png"), null, ResImg3D.TIP_RESET_OFFSET, toggleButton,
                "ResImg3D.TIP_RESET_OFFSET");
        buttonList.add(button);

        // center all
        action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                onCenterAll();
            }
        };

        button = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_centerall90A_32-12.png"),
                ResImg3D.loadIcon("i_centerall90A_32-12_s.png"), ResImg3D.loadIcon("i_centerall90A_32-12_h.png"),
                ResImg3D.TIP_CENTER_ALL, toggleButton, "ResImg3D.TIP_CENTER_ALL");
        buttonList.add(button);

        // add surface model button
        action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // A return value of 0 from the dialog is taken as confirmation; anything else
                // leaves the view unchanged.
                SurfaceScanSelectionDlg sssd = new SurfaceScanSelectionDlg(null, m_SurfaceController,
                        m_Img3DModule.m_ImagingProxy, m_Img3DModule.m_CPatient);
                sssd.setPreferredSize(new Dimension(400, 400));
                sssd.setMinimumSize(new Dimension(400, 400));
                sssd.setLocationRelativeTo(SurfaceScanUI.this);
                sssd.setVisible(true);

                // ok pressed - get selected image id
                if (sssd.getReturnValue() == 0) {
                    CImage cimage = sssd.getSelectedImage();

                    // Rejects an image whose id already belongs to one of the controller's models,
                    // with a warning.
                    boolean imageAlreadyExists = false;

                    // go through all scans
                    for (SurfaceModel sm : m_SurfaceController.getSurfaceModels()) {
                        // if images id match then break
                        if (sm.getImageId() == cimage.getImageID()) {
                            imageAlreadyExists = true;
                            break;
                        }
                    }
                    // if surface model for this image already exists then return
                    if (imageAlreadyExists) {
                        JOptionPane.showMessageDialog(m_SurfaceAndRendererPanel.getTopmostFrame(),
                                ResImg3D.MSG_THIS_IMAGE_ALREADY_EXISTS, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
                        return;
                    }

                    // get CImage and add it to shape list
                    try {
                        boolean getPixels = true;
                        boolean getThumbnail = false;
                        // The image is fetched again with pixels and without thumbnail. On failure
                        // the error is logged and the image from the dialog is kept, so addCImage
                        // still runs with it.
                        cimage = m_Img3DModule.m_ImagingProxy.getCImage(cimage.getImageInfo(), getPixels, getThumbnail);
                    } catch (Exception ex) {
                        RxLogWriter.LOG.info("SurfaceScanUI:addCImage() - Failed to add image (id = " + cimage.getImageID() + ") - "
                                + ex.getMessage(), true);
                    }
                    if (cimage != null) {
                        addCImage(cimage); // add shape to shape list
                    }

                }
            }

        };

        button = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_prof_addface.png"),
                ResImg3D.loadIcon("i_prof_addface_s.png"), ResImg3D.loadIcon("i_prof_addface_h.png"),
                ResImg3D.TIP_ADD_SURFACE_MODEL, toggleButton, "ResImg3D.TIP_ADD_SURFACE_MODEL");
        buttonList.add(button);

        // show OrientationDialog()
        action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (m_SelectedSurfaceModel != null) {
                    setSurfaceModelOrientation(m_SelectedSurfaceModel);
                }
            }
        };
        toggleButton = true;

        m_OrientationButton = (JToggleButton) ButtonFactory.createButton(action,
                ResImg3D.loadIcon("i_orientation_dialog_32.png"), ResImg3D.loadIcon("i_orientation_dialog_32_s.png"),
                ResImg3D.loadIcon("i_orientation_dialog_32_h.png"), ResImg3D.L_DEFINE_ORIENTATION, toggleButton,
                "ResImg3D.L_DEFINE_ORIENTATION");
        buttonList.add(m_OrientationButton);
        m_OrientationButton.setEnabled(false);

        // hide renderer
        action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                changeModulePanel();
            }
        };
        toggleButton = true;
        m_ShowRendButton = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_3D_view.png"),
                ResImg3D.loadIcon("i_3D_view_s.png"), null, ResImg3D.L_SHOW_HIDE_RENDERER, toggleButton,
                "ResImg3D.L_SHOW_HIDE_RENDERER");

        if (m_RendereringEnabled) {
            buttonList.add(m_ShowRendButton);
        }
        // Starts unselected; resetButtons later selects and enables it whenever an image is
        // available.
        m_ShowRendButton.setSelected(false);

        JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        buttonPanel.setOpaque(false);

        JPanel toolBarPanel = RomexisToolBar.createToolBarPanel(ResImg3D.L_GENERAL, buttonList, -6, maintoolbar,
                subtoolbar, true, false);

        buttonPanel.add(toolBarPanel);
        // A heading string precedes this group's buttons in m_ButtonList.
        m_ButtonList.add(new String(ResImg3D.L_GENERAL));
        m_ButtonList.addAll(buttonList);

        return buttonPanel;
    }


    /**
     * Opens the orientation dialog for one model with m_DialogOwner as owner; afterwards the
     * orientation toggle is cleared whatever the dialog did. addSurfaceShape also calls this for
     * unoriented models before their shape exists.
     */
    private void setSurfaceModelOrientation(SurfaceModel sm) {
        Frame owner = m_DialogOwner;
        SurfaceModelOrientationDialog orientationDialog = new SurfaceModelOrientationDialog(this, m_SurfaceController,
                sm, owner, ResImg3D.L_DEFINE_ORIENTATION, true);
        orientationDialog.setPreferredSize(new Dimension(700, 700));
        orientationDialog.setMinimumSize(new Dimension(700, 700));
        orientationDialog.setLocationRelativeTo(this);
        orientationDialog.setVisible(true);
        // toggle orientation button off
        m_OrientationButton.setSelected(false);
    }


    /**
     * Every shape's reset offset is recomputed because an imported model's offset depends on the
     * main model's orientation. Only the shape with sm's image id gets the new orientation, and
     * then all world transforms are written back into SurfaceParams.
     */
    public void updateShapeOrientation(SurfaceModel sm) {
        ArrayList<ControllableShape3D> shapes = getAllShapes();
        for (ControllableShape3D shape : shapes) {
            SurfaceModel surfaceModel = (SurfaceModel) shape.getUserData();
            surfaceModel.setResetOffset(getResetOffset(surfaceModel));
            if (surfaceModel.getImageId() == sm.getImageId()) {
                shape.updateOrientation(sm.getOrientation());
            }
        }

        ArrayList<ControllableShape3D> allShapes = getAllShapes();
        if (allShapes != null && allShapes.size() > 0) {
            for (ControllableShape3D cs : allShapes) {
                updateSurfaceParams(cs);
            }
        }
    }


    /**
     * Resets every surface model shape to its reset offset.
     */
    public void onResetImageOffset() {
        // Each shape returns to its reset offset, then the camera resets and measurements refresh,
        // since measurement values depend on shape transforms.
        ArrayList<ControllableShape3D> controlledShapes = getAllShapes();

        for (ControllableShape3D cs : controlledShapes) {
            if (cs != null) {
                if (cs.getUserData() instanceof SurfaceModel) {
                    SurfaceModel sm = (SurfaceModel) cs.getUserData();

                    Transform3D resetTfx = new Transform3D(sm.getResetOffset());
                    cs.setTransform(resetTfx);
                }
            }
        }
        resetView();
        m_Controller.updateSurfaceMeasurements();
    }


    /**
     * On Center all -button.
     */
    private void onCenterAll() {
        // Moves every shape so its stored centre lands on the main model's centre, where the main
        // model has the current scan's id; each transform becomes a pure translation, dropping any
        // rotation. E.g. main centre (10,0,0) and another centre (4,2,0) give translation
        // (6,-2,0), while the main shape gets (0,0,0).
        ArrayList<ControllableShape3D> controlledShapes = getAllShapes();

        Vector3d mainCenter = null;
        for (ControllableShape3D cs : controlledShapes) {
            if (cs == null || !(cs.getUserData() instanceof SurfaceModel)) {
                continue;
            }
            SurfaceModel sm = (SurfaceModel) cs.getUserData();
            if (sm.getImageId() == m_SurfaceController.getCurrentScan().getImageID()) {
                mainCenter = sm.getCenter();
                break;
            }
        }
        // If no shape belongs to the current scan nothing moves, but the view is still reset and
        // measurements refresh.
        if (mainCenter != null) {
            for (ControllableShape3D cs : controlledShapes) {
                if (cs == null || !(cs.getUserData() instanceof SurfaceModel)) {
                    continue;
                }
                SurfaceModel sm = (SurfaceModel) cs.getUserData();
                Vector3d center = sm.getCenter();
                // if shape is rendering screenshot
                if (sm.getType().equals(SurfaceModel.SurfaceType.RENDERING_SNAPSHOT)
                        && sm.getOrientation() != null) {
                    // Transforming a Vector3d applies only the rotation part of the matrix, so a
                    // snapshot's centre is rotated, not translated, before the difference is
                    // taken.
                    Matrix4d orientation = new Matrix4d(sm.getOrientation());
                    orientation.transform(center);
                }
                Vector3d diff = new Vector3d();
                diff.sub(mainCenter, center);
                Matrix4d translation = new Matrix4d();
                translation.setIdentity();
                translation.setTranslation(diff);
                Transform3D tfx = new Transform3D(translation);
                cs.setTransform(tfx);
            }

        }

        resetView();
        // update measurements
        m_Controller.updateSurfaceMeasurements();
    }


    /**
     * Wraps the shape tool toolbar in a centred vertical panel.
     */
    protected JPanel createTissueSimulationControlsPanel() {
        JPanel simulationPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        simulationPanel.setBackground(LAFConstants.grey7);
        simulationPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);

        JPanel buttonPanel = createSimulationButtonPanel(RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_SURFACE,
                RomexisToolBar.TOOLBAR_SUB_3DIMAGING_SURFACE_S6);
        buttonPanel.setBackground(LAFConstants.grey7);
        simulationPanel.add(buttonPanel);

        buttonPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
        buttonPanel.setOpaque(false);
        return simulationPanel;
    }


    /**
     * Create adjust/surface tools control panel.
     */
    @Override
    protected JPanel createAdjustPanel() {
        // Sliders on top, a 14 pixel gap, then the adjust button group, which has no buttons here.
        JPanel adjustPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        adjustPanel.setOpaque(false);
        adjustPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        adjustPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);

        JPanel panel = createAdjustPanelSliders();
        adjustPanel.add(panel);
        adjustPanel.add(Box.createRigidArea(new Dimension(0, 14)));

        JPanel buttonPanel = createAdjustButtonPanel(RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_SURFACE,
                RomexisToolBar.TOOLBAR_SUB_3DIMAGING_SURFACE_S1);

        adjustPanel.add(buttonPanel);
        buttonPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
        buttonPanel.setOpaque(false);

        return adjustPanel;
    }

	
	/**
	 * Creates the three slider rows and their listeners. Each listener acts only when a model is
	 * selected: it stores the new value in the model and reapplies the texture on the appearance
	 * of the selected or only shape.
	 */
	@Override
	protected JPanel createAdjustPanelSliders() {
		JPanel contrastPanel = PanelFactory.createSliderPanel("d_contrast.png", m_ContrastSlider, m_ContrastLabel);
		JPanel brightnessPanel = PanelFactory.createSliderPanel("d_brightness.png", m_BrightnessSlider, m_BrightnessLabel);
		JPanel sharpenPanel = PanelFactory.createSliderPanel("d_transparency.png", m_SharpenSlider , m_SharpenLabel);
		
		m_ContrastSlider.setInverted(true);
		m_BrightnessSlider.setInverted(true);
		
		m_ContrastLabel.setFont(PanelFactory.m_SmallFont);
		m_BrightnessLabel.setFont(PanelFactory.m_SmallFont);
		m_SharpenLabel.setFont(PanelFactory.m_SmallFont);
		m_TransparencyLabel.setFont(PanelFactory.m_SmallFont);

		m_ContrastLabel.setForeground(Color.WHITE);
		m_BrightnessLabel.setForeground(Color.WHITE);
		m_SharpenLabel.setForeground(Color.WHITE);
		m_TransparencyLabel.setForeground(Color.WHITE);
		
		m_ContrastSlider.setToolTipText(ResImg3D.TIP_ADJUST_CONTRAST);
		m_BrightnessSlider.setToolTipText(ResImg3D.TIP_ADJUST_BRIGHTNESS);
		m_SharpenSlider.setToolTipText(ResImg3D.TIP_ADJUST_SHARPEN);
		UsageTrackingTools.registerSlider(m_ContrastSlider, "ResImg.L_CONTRAST");
		UsageTrackingTools.registerSlider(m_BrightnessSlider, "ResImg.L_BRIGHTNESS");
		UsageTrackingTools.registerSlider(m_SharpenSlider, "ResImg.L_SHARPEN");
		
		
		m_ContrastSliderChangeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {				
				if (m_SelectedSurfaceModel != null) { 
					int contrast = updateContrastLabel();
					m_SelectedSurfaceModel.setContrast(contrast);				    

					ControllableShape3D cs = getSelectedOrOnlyShape();					
				    Appearance app = cs.getShape3D().getAppearance();    		    	
				    m_SelectedSurfaceModel.updateTexture(app);
				}
			}
		};		
		m_ContrastSlider.addChangeListener(m_ContrastSliderChangeListener);		
		
		m_BrightnessSliderChangeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				
				if (m_SelectedSurfaceModel != null) {
					int brightness = updateBrightnessLabel();
					m_SelectedSurfaceModel.setBrightness(brightness);
					
					ControllableShape3D cs = getSelectedOrOnlyShape();				
				    Appearance app = cs.getShape3D().getAppearance();	
				    m_SelectedSurfaceModel.updateTexture(app);
				}	
			}
		}; 
		m_BrightnessSlider.addChangeListener(m_BrightnessSliderChangeListener);
		
		m_SharpenSliderChangeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				
				if (m_SelectedSurfaceModel != null) {
					int sharpen = updateSharpenLabel();
					m_SelectedSurfaceModel.setSharpen(sharpen);
					
					ControllableShape3D cs = getSelectedOrOnlyShape();				
				    Appearance app = cs.getShape3D().getAppearance();	
				    m_SelectedSurfaceModel.updateTexture(app);
				}	
			}
		}; 
		m_SharpenSlider.addChangeListener(m_SharpenSliderChangeListener);
		
		// The sliders already start at 0, so these setters change nothing now; they only matter
		// when values differ.
		setContrast(0);
		setBrightness(0);
		setSharpen(0);
	
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);		
		contrastPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);		
		brightnessPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		sharpenPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		
		panel.setAlignmentX(0.5f);
		
		panel.add(contrastPanel);
		panel.add(Box.createRigidArea(new Dimension(0, 2)));
		panel.add(brightnessPanel);
		panel.add(Box.createRigidArea(new Dimension(0, 2)));
		panel.add(sharpenPanel);
		panel.setOpaque(false);
		
		return panel;
	}

	
	// The listener is detached while setting the value so no model update is triggered.
	public void setContrast(int contrast) {
		// Equal values are skipped entirely and the label is not rewritten then, which is why
		// resetSliders also sets the labels itself.
		if (m_ContrastSlider.getValue() != contrast) {
			m_ContrastSlider.removeChangeListener(m_ContrastSliderChangeListener);
			m_ContrastSlider.setValue(contrast);
			updateContrastLabel();
			m_ContrastSlider.addChangeListener(m_ContrastSliderChangeListener);
		}
	}


	/**
	 * Same detach, set, reattach pattern as setContrast, so programmatic changes never write into
	 * the selected model.
	 */
	public void setBrightness(int brightness) {
		if (m_BrightnessSlider.getValue() != brightness) {
			m_BrightnessSlider.removeChangeListener(m_BrightnessSliderChangeListener);
			m_BrightnessSlider.setValue(brightness);
			updateBrightnessLabel();
			m_BrightnessSlider.addChangeListener(m_BrightnessSliderChangeListener);
		}
	}


	/**
	 * Same pattern for sharpen; equal values are skipped.
	 */
	@Override
	public void setSharpen(int sharpen) {
		if (m_SharpenSlider.getValue() != sharpen) {
			m_SharpenSlider.removeChangeListener(m_SharpenSliderChangeListener);
			m_SharpenSlider.setValue(sharpen);
			updateSharpenLabel();
			
			m_SharpenSlider.addChangeListener(m_SharpenSliderChangeListener);
		}
	}


	/**
	 * Copies the slider value into its label and returns it, giving listeners the value and a
	 * synced label in one call.
	 */
	private int updateContrastLabel() {
		int contrast = m_ContrastSlider.getValue();
		m_ContrastLabel.setText(Integer.toString(contrast));
		return contrast;
	}

	
	/**
	 * Brightness counterpart of updateContrastLabel.
	 */
	private int updateBrightnessLabel() {
		int brightness = m_BrightnessSlider.getValue();
		m_BrightnessLabel.setText(Integer.toString(brightness));
		return brightness;
	}

	
	/**
	 * Sharpen counterpart of updateContrastLabel.
	 */
	@Override
	protected int updateSharpenLabel() {
		int sharpen = m_SharpenSlider.getValue();
		m_SharpenLabel.setText(Integer.toString(sharpen));
		return sharpen;
	}


	/**
	 * Does nothing without a renderer or with rendering disabled; otherwise it refreshes overlays
	 * through the action controller when requested, then updates the renderer's Java 3D content.
	 */
	public void updateVolumeRendering(boolean needToUpdateSurfaceModels) {
		if (m_RendererPanel != null && m_RendereringEnabled) {
			if (needToUpdateSurfaceModels) {
				m_Controller.updateProFaceOverlays();
			}
			m_RendererPanel.updateJava3D();
		}
	}

	
	/**
	 * Builds shape tool toggle, before/after toggle, undo, redo and revert. Undo, redo and revert
	 * start disabled and are re-enabled from the tool's state after each action.
	 */
	protected JPanel createSimulationButtonPanel(int maintoolbar, int subtoolbar) {
		LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();
		AbstractAction action;
		
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// The tool is flipped first, then forced on or off again from the button state, so
				// the button decides the final state.
				m_ShapeTool.setActive(!m_ShapeTool.isActive(), true);
				if (m_ShapeToolButton.isSelected()) {
					m_ShapeTool.setActive(true, true);
					untoggleModeButtons(m_ShapeToolButton);
					
					// The tool is bound to the selected model and pending modifications are
					// applied before the buttons read its undo and redo state.
					m_ShapeTool.setSurfaceModel(m_SelectedSurfaceModel);
					m_ShapeTool.ensureModificationsHaveBeenApplied();
					
					m_ShapeToolUndoButton.setEnabled(m_ShapeTool.isActive() && m_ShapeTool.canUndo());
					m_ShapeToolRedoButton.setEnabled(m_ShapeTool.isActive() && m_ShapeTool.canRedo());
					m_ShapeToolRevertButton.setEnabled(m_ShapeTool.isActive());
					m_ShapeToolBeforeAfterButton.setSelected(m_ShapeTool.isShowingModified());
				} else {
					m_ShapeTool.setActive(false, true);
				}
				
				updateVolumeRendering(false);
			}
		};
		m_ShapeToolButton = (JToggleButton)ButtonFactory.createButton(action, ResImg3D.loadIcon("i_surface_meshtool_32.png"), ResImg3D.loadIcon("i_surface_meshtool_32_s.png"),
				ResImg3D.loadIcon("i_surface_meshtool_32_h.png"), ResImg3D.L_SHAPER_TOOL_NAME, true, "ResImg3D.L_SHAPER_TOOL_NAME");
		
		buttonList.add(m_ShapeToolButton);

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				toggleShapeToolBeforeAfter();
			}
		};
		m_ShapeToolBeforeAfterButton = ButtonFactory.createButton(action, ResImg.loadIcon("i_beforeafter.png", true), ResImg.loadIcon("i_beforeafter_s.png", true),
			null, ResImg3D.L_SHAPER_BEFORE_AFTER, true, "ResImg3D.L_SHAPER_BEFORE_AFTER");
		buttonList.add(m_ShapeToolBeforeAfterButton);
		
		
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Undo, redo and revert act only while the modified mesh is shown; afterwards
				// their enabled state follows isShowingModified rather than isActive.
				if (m_ShapeTool.isShowingModified()) {
					m_ShapeTool.undo();
					m_ShapeToolUndoButton.setEnabled(m_ShapeTool.isShowingModified() && m_ShapeTool.canUndo());
					m_ShapeToolRedoButton.setEnabled(m_ShapeTool.isShowingModified() && m_ShapeTool.canRedo());
					
					updateVolumeRendering(false);
				}
			}
		};
		m_ShapeToolUndoButton = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_pf_undo.png"), ResImg3D.loadIcon("i_pf_undo_s.png"),
				ResImg3D.loadIcon("i_pf_undo_h.png"), ResImg3D.L_SHAPER_UNDO, false, "ResImg3D.L_SHAPER_UNDO");
		buttonList.add(m_ShapeToolUndoButton);		
		
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (m_ShapeTool.isShowingModified()) {
					m_ShapeTool.redo();
					m_ShapeToolUndoButton.setEnabled(m_ShapeTool.isShowingModified() && m_ShapeTool.canUndo());
					m_ShapeToolRedoButton.setEnabled(m_ShapeTool.isShowingModified() && m_ShapeTool.canRedo());
					
					updateVolumeRendering(false);
				}
			}
		};
		m_ShapeToolRedoButton = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_pf_redo.png"), ResImg3D.loadIcon("i_pf_redo_s.png"),
				ResImg3D.loadIcon("i_pf_redo_h.png"), ResImg3D.L_SHAPER_REDO, false, "ResImg3D.L_SHAPER_REDO");
		buttonList.add(m_ShapeToolRedoButton);
		
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (m_ShapeTool.isShowingModified()) {
					// Revert asks first; only a yes answer resets all modifications and updates
					// the buttons.
					int choice = JOptionPane.showConfirmDialog(m_SurfaceAndRendererPanel.getTopmostFrame(),
										ResImg3D.L_SHAPER_REMOVE_ALL_CONFIRMATION,
										ResImg3D.L_SHAPER_REMOVE_ALL_TITLE,
										JOptionPane.YES_NO_OPTION);
					if (choice == JOptionPane.YES_OPTION) {
						m_ShapeTool.resetAllModifications();
						m_ShapeToolUndoButton.setEnabled(m_ShapeTool.isShowingModified() && m_ShapeTool.canUndo());
						m_ShapeToolRedoButton.setEnabled(m_ShapeTool.isShowingModified() && m_ShapeTool.canRedo());
						
						updateVolumeRendering(false);						
					}
				}
			}
		};
		m_ShapeToolRevertButton = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_trim_reset.png"), ResImg3D.loadIcon("i_trim_reset_s.png"),
				null, ResImg3D.L_SHAPER_REVERT, false, "ResImg3D.L_SHAPER_REVERT");
		buttonList.add(m_ShapeToolRevertButton);
		
		m_ShapeToolUndoButton.setEnabled(false);
		m_ShapeToolRedoButton.setEnabled(false);
		m_ShapeToolRevertButton.setEnabled(false);
		
		
		JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		buttonPanel.setOpaque(false);
		JPanel toolBarPanel = RomexisToolBar.createToolBarPanel(ResImg3D.L_IMAGE_PROCESSING, buttonList, -6, maintoolbar, subtoolbar, true, false);
		buttonPanel.add(toolBarPanel);
		
		m_ButtonList.add(new String(ResImg3D.L_IMAGE_PROCESSING));
		m_ButtonList.addAll(buttonList);
		return buttonPanel;		
	}



	
	/**
	 * Switches between original and modified mesh, syncs all shape tool buttons to the new state
	 * and redraws the renderer, then makes sure modifications are applied. The precision cut knife
	 * calls it to leave the modified view.
	 */
	private void toggleShapeToolBeforeAfter() {		
		if (m_ShapeTool != null) {
			m_ShapeTool.toggleBetweenOriginalAndModified();
			m_ShapeToolBeforeAfterButton.setSelected(m_ShapeTool.isShowingModified());
			updateVolumeRendering(false);
			m_ShapeToolButton.setSelected(m_ShapeTool.isActive());
			m_ShapeToolUndoButton.setEnabled(m_ShapeTool.isShowingModified() && m_ShapeTool.canUndo());
			m_ShapeToolRedoButton.setEnabled(m_ShapeTool.isShowingModified() && m_ShapeTool.canRedo());
			m_ShapeToolRevertButton.setEnabled(m_ShapeTool.isShowingModified());
			
			m_ShapeTool.ensureModificationsHaveBeenApplied();
		}
	}

	
	
	/**
	 * Uses an empty button list, so this group shows no buttons but still appends its heading to
	 * m_ButtonList.
	 */
	@Override
	protected JPanel createAdjustButtonPanel(int mainToolbar, int subToolbar) {
		LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();
		JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		UITools.addButtonsToPanel(buttonPanel, buttonList, UITools.DEFAULT_BUTTONS_PER_ROW);
		buttonPanel.setOpaque(false);
		m_ButtonList.add(new String(ResImg3D.L_IMAGE_PROCESSING));
		m_ButtonList.addAll(buttonList);
		return buttonPanel;
	}


//ROI
    protected JPanel createROIPanel(int maintoolbar, int subtoolbar)
    {
        // Builds the ROI selection group: add whole model, paintbrush, drawn path, eraser and
        // clear. Paint, draw and eraser clear each other with setSelected(false) and other modes
        // through untoggleModeButtons; each installs a canvas action that selects triangles of the
        // selected or only shape.
        JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        panel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        panel.setAlignmentX(Component.CENTER_ALIGNMENT);
        panel.setOpaque(false);

        LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();

        // Add model to selection
        Action action = null;
        action = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Adding the whole model first turns the three ROI drawing toggles off, then marks
                // every triangle through the select_all flag.
                m_ROIButton.setSelected(false);
                m_ROIPaintbrush.setSelected(false);
                m_ROIEraserPaintbrush.setSelected(false);

                final ControllableShape3D selectedCS = getSelectedOrOnlyShape();
                if (selectedCS != null && selectedCS.getUserData() != null && selectedCS.getUserData() instanceof SurfaceModel)
                {
                    addROIToSelection(selectedCS, null, true);
                }
            }
        };
        boolean toggleButton=false;
        AbstractButton button = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_roi_selectmodel_32.png"),
                        ResImg3D.loadIcon("i_roi_selectmodel_32_s.png"), ResImg3D.loadIcon("i_roi_selectmodel_32_h.png"),
                        ResImg3D.TIP_ADD_MODEL_TO_ROI, toggleButton, "ResImg3D.TIP_ADD_MODEL_TO_ROI");
        buttonList.add(button);

        // Paintbrush
        action = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                m_ROIButton.setSelected(false);
                m_ROIEraserPaintbrush.setSelected(false);
                // Any pending ROI on the canvas is cleared on each press, whether the toggle turns
                // on or off.
                m_Canvas.clearROI();

                if (m_ROIPaintbrush.isSelected())
                {
                    untoggleModeButtons(m_ROIPaintbrush);
                    m_Canvas.setGUIMode(RxCanvas3D.GUIMode.ROI);
                    m_Canvas.setROIType(RxCanvas3D.ROIType.PAINTBRUSH);
                    // Red is the adding colour; the eraser uses dark grey.
                    m_Canvas.setSelectionColor(Color.RED);
                    final Action ROIAction = new AbstractAction()
                    {
                        public void actionPerformed(ActionEvent ae)
                        {
                            // selectROI(true, false) runs the visible-only selection without
                            // precision cut, and the stored selection is then added to the ROI.
                            final ControllableShape3D selectedCS = selectROI(true, false);
                            if (selectedCS != null)
                            {
                                addROIToSelection(selectedCS, m_TriangleAreaSelection.getSelectedTriangles(), false);
                            }
                        }
                    };
                    m_Canvas.setROIAction(ROIAction);
                }
                else
                {
                    m_Canvas.setGUIMode(RxCanvas3D.GUIMode.VIEW);
                }

            }
        };
        toggleButton=true;
        m_ROIPaintbrush = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_roi_paint_32.png"),
                ResImg3D.loadIcon("i_roi_paint_32_s.png"), null,
                ResImg3D.TIP_PAINT_ROI, toggleButton, "ResImg3D.TIP_PAINT_ROI");
        buttonList.add(m_ROIPaintbrush);

        // Draw ROI
        action = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                m_ROIEraserPaintbrush.setSelected(false);
                m_ROIPaintbrush.setSelected(false);
                m_Canvas.clearROI();

                if (m_ROIButton.isSelected())
                {
                    untoggleModeButtons(m_ROIButton);
                    m_Canvas.setGUIMode(RxCanvas3D.GUIMode.ROI);
                    m_Canvas.setROIType(RxCanvas3D.ROIType.GENERAL_PATH);
                    Action ROIAction = new AbstractAction()
                    {
                        public void actionPerformed(ActionEvent ae)
                        {
                            ControllableShape3D selectedCS = selectROI(true, false);
                            if (selectedCS != null)
                            {
                                addROIToSelection(selectedCS, m_TriangleAreaSelection.getSelectedTriangles(), false);
                                // The drawn path is cleared after each use, so every stroke starts
                                // from an empty ROI.
                                m_Canvas.clearROI();
                            }
                        }
                    };
                    m_Canvas.setROIAction(ROIAction);
                    m_Canvas.clearROI();
                }
                else
                {
                    m_Canvas.setGUIMode(RxCanvas3D.GUIMode.VIEW);
                }
            }
        };
        toggleButton=true;
        m_ROIButton = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_roi_path_32.png"),
                ResImg3D.loadIcon("i_roi_path_32_s.png"), ResImg3D.loadIcon("i_roi_path_32_h.png"),
                ResImg3D.TIP_DRAW_ROI, toggleButton, "ResImg3D.TIP_DRAW_ROI");
        buttonList.add(m_ROIButton);

        // Eraser paintbrush
        action = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                m_ROIPaintbrush.setSelected(false);
                m_ROIButton.setSelected(false);
                m_Canvas.clearROI();

                if (m_ROIEraserPaintbrush.isSelected())
                {
                    untoggleModeButtons(m_ROIEraserPaintbrush);
                    m_Canvas.setGUIMode(RxCanvas3D.GUIMode.ROI);
                    m_Canvas.setROIType(RxCanvas3D.ROIType.PAINTBRUSH);
                    m_Canvas.setSelectionColor(Color.DARK_GRAY);
                    Action ROIAction = new AbstractAction()
                    {
                        public void actionPerformed(ActionEvent ae)
                        {
                            ControllableShape3D selectedCS = selectROI(true, false);
                            if (selectedCS != null)
                            {
                                removeROIFromSelection(selectedCS, m_TriangleAreaSelection.getSelectedTriangles());
                            }
                        }
                    };
                    m_Canvas.setROIAction(ROIAction);
                }
                else
                {
                    m_Canvas.setGUIMode(RxCanvas3D.GUIMode.VIEW);
                }
            }
        };
        toggleButton=true;
        m_ROIEraserPaintbrush = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_roi_erase_32.png"),
                ResImg3D.loadIcon("i_roi_erase_32_s.png"), null,
                ResImg3D.TIP_ERASER_PAINTBRUSH, toggleButton, "ResImg3D.TIP_ERASER_PAINTBRUSH");
        buttonList.add(m_ROIEraserPaintbrush);

        // Clear ROI
        action = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                m_ROIPaintbrush.setSelected(false);
                m_ROIButton.setSelected(false);
                m_ROIEraserPaintbrush.setSelected(false);

                // Clears the ROI of the selected or only shape, refreshes overlays, and puts the
                // canvas back into view mode with the path ROI type.
                ControllableShape3D selectedCS = getSelectedOrOnlyShape();
                if (selectedCS != null && selectedCS.getUserData() != null && selectedCS.getUserData() instanceof SurfaceModel)
                {
                    SurfaceModel sm = (SurfaceModel) selectedCS.getUserData();
                    sm.clearROI(selectedCS.getAppearance());
                }
                
                m_Controller.updateProFaceOverlays();
                m_Canvas.clearROI();
                m_Canvas.setGUIMode(RxCanvas3D.GUIMode.VIEW);
                m_Canvas.setROIType(RxCanvas3D.ROIType.GENERAL_PATH);
            }
        };
        toggleButton=false;
        button = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_roi_deselect_32.png"),
                ResImg3D.loadIcon("i_roi_deselect_32_s.png"), ResImg3D.loadIcon("i_roi_deselect_32_h.png"),
                ResImg3D.TIP_CLEAR_ROI, toggleButton, "ResImg3D.TIP_CLEAR_ROI");
        buttonList.add(button);

        JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        buttonPanel.setOpaque(false);

        JPanel tbg0 = RomexisToolBar.createToolBarPanel(ResImg3D.L_TRIM, buttonList, -6, 
                        maintoolbar, subtoolbar,true,false);
                    buttonPanel.add(tbg0);
                    
        m_ButtonList.add(new String(ResImg3D.L_ROI));
        m_ButtonList.addAll(buttonList);
        panel.add(buttonPanel);
        buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

        return panel;
    }

    
    /**
     * Builds area, cut, add to before group (blue), add to after group (green) and remove
     * groupings; the two group buttons act on the selected or only shape and do nothing without
     * one.
     */
    protected JPanel createROIToolsPanel(int maintoolbar, int subtoolbar)
    {
        JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        panel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        panel.setAlignmentX(Component.CENTER_ALIGNMENT);
        panel.setOpaque(false);

        Action action = null;
        boolean toggleButton=false;
        LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();
        
        // Calc area
        action = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                calculateROIArea();
            }
        };
        AbstractButton button = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_roitools_calc_area_32.png"),
                ResImg3D.loadIcon("i_roitools_calc_area_32_s.png"), ResImg3D.loadIcon("i_roitools_calc_area_32_h.png"),
                ResImg3D.TIP_CALCULATE_AREA, toggleButton, "ResImg3D.TIP_CALCULATE_AREA");
        buttonList.add(button);

        // Cut data
        action = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                cutROIFromData(true);
            }
        };
        toggleButton=false;
        button = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_roitools_delete_32.png"),
                ResImg3D.loadIcon("i_roitools_delete_32_s.png"), ResImg3D.loadIcon("i_roitools_delete_32_h.png"),
                ResImg3D.TIP_REMOVE_ROI_AREA, toggleButton, "ResImg3D.TIP_REMOVE_ROI_AREA");
        buttonList.add(button);

        // Add before grouping
        action = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                ControllableShape3D selectedCS = getSelectedOrOnlyShape();
                if (selectedCS != null)
                {
                    m_SurfaceFitting.addROIToGroup(selectedCS, Color.BLUE, SurfaceFitting.FITGroup.BEFORE);
                    m_Controller.updateProFaceOverlays();
                }
            }
        };
        toggleButton=false;
        button = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_roitools_addto_beforegroup_32.png"),
                ResImg3D.loadIcon("i_roitools_addto_beforegroup_32_s.png"), null,
                ResImg3D.TIP_ADD_ROI_TO_BEFORE_GROUP, toggleButton, "ResImg3D.TIP_ADD_ROI_TO_BEFORE_GROUP");
        buttonList.add(button);

        // Add after grouping
        action = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                ControllableShape3D selectedCS = getSelectedOrOnlyShape();
                if (selectedCS != null)
                {
                    m_SurfaceFitting.addROIToGroup(selectedCS, Color.GREEN, SurfaceFitting.FITGroup.AFTER);
                    m_Controller.updateProFaceOverlays();
                }
            }
        };
        button = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_roitools_addto_aftergroup_32.png"),
                ResImg3D.loadIcon("i_roitools_addto_aftergroup_32_s.png"), null,
                ResImg3D.TIP_ADD_ROI_TO_AFTER_GROUP, toggleButton, "ResImg3D.TIP_ADD_ROI_TO_AFTER_GROUP");
        buttonList.add(button);

        // Remove all groupings
        action = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                m_SurfaceFitting.onRemoveAllGroupings();
            }
        };
        button = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_roitools_delete_groupings_32.png"),
                ResImg3D.loadIcon("i_roitools_delete_groupings_32_s.png"), ResImg3D.loadIcon("i_roitools_delete_groupings_32_h.png"),
                ResImg3D.TIP_REMOVE_ALL_GROUPINGS, toggleButton, "ResImg3D.TIP_REMOVE_ALL_GROUPINGS");
        buttonList.add(button);
        
        JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        buttonPanel.setOpaque(false);

        JPanel tbg0 = RomexisToolBar.createToolBarPanel(ResImg3D.L_TRIM, buttonList, -6, 
                                maintoolbar, subtoolbar,true,false);
        buttonPanel.add(tbg0);

        m_ButtonList.add(new String(ResImg3D.L_TRIM));
        m_ButtonList.addAll(buttonList);
        panel.add(buttonPanel);
        buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

        return panel;
    }


 /////////////////////////////////////////////////
    // object browser
    @Override
    protected void createObjectBrowserGroups()
    {
        // Create Object Browser contents
        m_SurfaceModelObjBGrp = new SurfaceModelObjectBrowserGroup(m_Controller, this,
                getUIKey(), m_ControlElementWidth, true);
        m_MeasurementObjBGrp = new SurfaceMeasurementObjectBrowserGroup(m_Controller, this,
                        getUIKey(), m_ControlElementWidth);
    }


    /**
     * Stacks the model and measurement browser panels and registers them at fifoIndex. Unlike the
     * other groups, the panel starts hidden and the label opens it only when an image or a current
     * scan exists.
     */
    @Override
    protected void addObjectBrowserGroup(final int fifoIndex)
    {
        JPanel groupsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        groupsPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        groupsPanel.add(m_SurfaceModelObjBGrp.getBasePanel());
        groupsPanel.add(m_MeasurementObjBGrp.getBasePanel());

        m_ObjectBrowserPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_ObjectBrowserPanel.add(groupsPanel);
        m_ObjectBrowserPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        m_ObjectBrowserPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

        // always display Object Browser label
        m_ObjectBrowserLabelPanel = getExpandLabelPanel(ResImg.L_OBJECT_BROWSER, true);

        m_ObjectBrowserLabelPanel.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent me)
            {
                if(m_ObjectBrowserPanel.isVisible())
                    m_PanelFiFo.close(fifoIndex);
                else if (m_ImageController.imageAvailable() || m_SurfaceController.getCurrentScan() != null)
                    m_PanelFiFo.open(fifoIndex);
            }
        });
        m_PanelFiFo.addElement(fifoIndex, m_ObjectBrowserPanel, m_ObjectBrowserLabelPanel, 0, true);
        m_ObjectBrowserPanel.setVisible(false);
        
        m_ControlPanel.add(m_ObjectBrowserLabelPanel);
        m_ControlPanel.add(m_ObjectBrowserPanel);
    }



/////////////////////////////////////////////////
    // panel management
    @Override
    public void closeAllPanels()
    {
        // Closes indices 0 to 9 in order; an exception is logged and skips the closes that follow
        // it.
        try
        {
            m_PanelFiFo.close(0);
            m_PanelFiFo.close(1);
            m_PanelFiFo.close(2);
            m_PanelFiFo.close(3);
            m_PanelFiFo.close(4);
            m_PanelFiFo.close(5);
            m_PanelFiFo.close(6);
            m_PanelFiFo.close(7);
            m_PanelFiFo.close(8);
            m_PanelFiFo.close(9);
        }
        catch(Exception e)
        {
            RxLogWriter.LOG.catching(e);
        }
    }


    /**
     * Opens from 9 down to 0; index 8 opens only when image 0 is available and is closed
     * otherwise. An exception is logged and skips the remaining steps.
     */
    @Override
    public void openDefaultPanels()
    {
        // open default panels
        try
        {
            m_PanelFiFo.open(9);
            if (m_ImageController.imageAvailable(0))
                m_PanelFiFo.open(8);
            else
                m_PanelFiFo.close(8);
           
            m_PanelFiFo.open(7);
            m_PanelFiFo.open(6);
            m_PanelFiFo.open(5);
            m_PanelFiFo.open(4);
            m_PanelFiFo.open(3);
            m_PanelFiFo.open(2);
            m_PanelFiFo.open(1);
            m_PanelFiFo.open(0);
        }
        catch(Exception e)
        {
            RxLogWriter.LOG.catching(e);
        }
    }


    ///helper


    protected void untoggleModeButtons(JToggleButton activeButton)
    {
        // doClick fires each deselected button's own action, so its mode-exit code runs; buttons
        // not in m_ModeButtons keep their state.
        for (JToggleButton button : m_ModeButtons)
            if (button != null && !button.equals(activeButton) && button.isSelected())
                button.doClick();
    }


    /**
     * Cuts the ROI (Region Of Interest) triangles (marked for cutting) from the surface model's mesh triangles
     *
     * @see SurfaceModel#cutSelection(javax.media.j3d.Appearance, boolean)
     */
    public void cutROIFromData(boolean isUserAction) {
        // Find where the data is
        SurfaceModel sm = null;
        // The model comes from the last triangle selection when it has one; otherwise the first
        // shape whose model has an ROI is used.
        if (m_TriangleAreaSelection == null || (m_TriangleAreaSelection != null && m_TriangleAreaSelection.getSurfaceModel() == null)) {
            ArrayList<ControllableShape3D> allShapes = getAllShapes();
            for (ControllableShape3D cs : allShapes) {
                if (cs != null && (cs.getUserData() instanceof SurfaceModel)) {
                    SurfaceModel surfaceModel = (SurfaceModel) cs.getUserData();
                    if (surfaceModel.isROISelected()) {
                        sm = surfaceModel;
                        break;
                    }
                }
            }
        } else {
            sm = m_TriangleAreaSelection.getSurfaceModel();
        }
        // Proceed with the cut of already selected ROI
        if (sm != null && sm.isROISelected()) {
            // The appearance is found by image id, so the cut lands on the shape that shows this
            // model.
            ArrayList<ControllableShape3D> controlledShapes = getAllShapes();
            Appearance appearance = null;
            for (ControllableShape3D cs : controlledShapes) {
                SurfaceModel surfaceModel = (SurfaceModel) cs.getUserData();
                if (surfaceModel.getImageId() == sm.getImageId()) {
                    appearance = cs.getAppearance();
                    break;
                }
            }
            if (appearance != null) {
                sm.cutSelection(appearance, isUserAction);
                updateVolumeRendering(false);
            }
        } else {
            // Warns when no model with an ROI exists.
            JOptionPane.showMessageDialog(
                    m_SurfaceAndRendererPanel.getTopmostFrame(),
                    ResImg3D.MSG_NO_TRIANGLES_SELECTED,
                    ResImg3D.MSG_WARNING,
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }


    /**
     * Resets the list of removed data.
     */
    private void resetCut() {
        // Drops all recorded cut operations of the selected or only model, then calls resetCut on
        // it with the shape's appearance and redraws the renderer.
        ControllableShape3D selectedCS = getSelectedOrOnlyShape();// the selected shape, or the only one
        if (selectedCS != null && selectedCS.getUserData() != null && selectedCS.getUserData() instanceof SurfaceModel) {
            SurfaceModel sm = (SurfaceModel) selectedCS.getUserData();
            sm.removeAllCutOperations();//Reset the list of removed data
            sm.resetCut(selectedCS.getAppearance());
            updateVolumeRendering(false);
        }
    }


    /**
     * Calculates the area of the region of interest
     */
    private void calculateROIArea() {
        //First get the surface model for which it will function
        ControllableShape3D selectedCS = getSelectedOrOnlyShape();// the selected shape, or the only one
        // Needs a selected or only shape whose model has an ROI, otherwise a warning appears. The
        // area comes from TriangleAreaCalculator over the ROI indices without copying mesh data;
        // an empty index list shows nothing.
        if (selectedCS != null && selectedCS.getUserData() != null && selectedCS.getUserData() instanceof SurfaceModel) {
            SurfaceModel sm = (SurfaceModel) selectedCS.getUserData();

            if (!sm.isROISelected()) {
                JOptionPane.showMessageDialog(
                        m_SurfaceAndRendererPanel.getTopmostFrame(),
                        ResImg3D.MSG_NO_TRIANGLES_SELECTED,
                        ResImg3D.MSG_WARNING,
                        JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            if (sm != null) {

                int selectedIndices[] = sm.getIndicesInROI();
                boolean copyData = false;

                if (selectedIndices != null && selectedIndices.length > 0) {
                    TriangleAreaCalculator tac = new TriangleAreaCalculator(sm.getMesh(), selectedIndices, copyData);
                    double area = tac.calculateArea();

                    // E.g. an area of 12.34 is shown as 12.3 with the unit appended.
                    JOptionPane.showMessageDialog(
                            m_SurfaceAndRendererPanel.getTopmostFrame(),
                            "Area within ROI: " + m_AreaDecFormat.format(area) + " mm\u00b2", // this is a space, and then UNICODE superscript 2 character
                            "Area Measurement",
                            JOptionPane.INFORMATION_MESSAGE);
                }
            }
        }
    }


    /**
     * Builds point, angle, polyline and, for non-viewers, two-surface measurement toggles. Turning
     * one on without a current scan just unselects it; otherwise other mode buttons are cleared,
     * the canvas enters measure mode and a new named annotation of the button's type (61, 63, 62
     * or 66) starts in m_CurrentMeasurement.
     */
    protected JPanel createMeasurementControlsPanel(int maintoolbar, int subtoolbar) {
        JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        panel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        panel.setAlignmentX(0.5f);
        panel.setOpaque(false);

        Action action = null;
        boolean toggleButton = true;
        LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();

        /**
         * Point of Interest Measurement
         */
        action = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (m_POIMeasureButton.isSelected()) {
                    if (m_SurfaceController.getCurrentScan() == null) {
                        m_POIMeasureButton.setSelected(false);
                        return;
                    }

                    // Untoggle the other mode buttons.
                    untoggleModeButtons(m_POIMeasureButton);

                    m_Canvas.setGUIMode(RxCanvas3D.GUIMode.MEASURE);
                    
                    setShowMeasurements(true);
                    
                    // Point of Interest measurement
                    m_CurrentMeasurement = new CAnnotation(m_SurfaceController.getCurrentScan().getImageID(), 61);
                    m_CurrentMeasurement.setColor(Color.RED);
                    m_CurrentMeasurement.setVisible(true);
                    m_CurrentMeasurement.setText(m_SurfaceController.generateMeasurementName(61));
                } else {
                    m_Canvas.setGUIMode(RxCanvas3D.GUIMode.VIEW);
                    m_CurrentMeasurement = null;
                }
            }
        };
        m_POIMeasureButton = (JToggleButton) ButtonFactory.createButton(action,
                ResImg3D.loadIcon("i_measurements_point.png"),
                ResImg3D.loadIcon("i_measurements_point_s.png"),
                ResImg3D.loadIcon("i_measurements_point_h.png"),
                ResImg3D.TIP_POINT_OF_INTEREST,
                toggleButton, "ResImg3D.TIP_POINT_OF_INTEREST");
        buttonList.add(m_POIMeasureButton);

        /**
         * Angle Measurement
         */
        action = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (m_AngleMeasureButton.isSelected()) {
                    if (m_SurfaceController.getCurrentScan() == null) {
                        m_AngleMeasureButton.setSelected(false);
                        return;
                    }

                    // Untoggle the other mode buttons.
                    untoggleModeButtons(m_AngleMeasureButton);

                    m_Canvas.setGUIMode(RxCanvas3D.GUIMode.MEASURE);
                    
                    setShowMeasurements(true);

                    // Angle measurement
                    m_CurrentMeasurement = new CAnnotation(m_SurfaceController.getCurrentScan().getImageID(), 63);
                    m_CurrentMeasurement.setColor(Color.RED);
                    m_CurrentMeasurement.setVisible(true);
                    m_CurrentMeasurement.setText(m_SurfaceController.generateMeasurementName(63));
                } else {
                    m_Canvas.setGUIMode(RxCanvas3D.GUIMode.VIEW);
                    m_CurrentMeasurement = null;
                }
            }
        };
        m_AngleMeasureButton = (JToggleButton) ButtonFactory.createButton(action,
                ResImg.loadIcon("i_angle_32.png"),
                ResImg.loadIcon("i_angle_32_s.png"),
                null,
                ResImg3D.TIP_ANGLE_MEASUREMENT,
                toggleButton, "ResImg3D.TIP_ANGLE_MEASUREMENT");
        buttonList.add(m_AngleMeasureButton);

        /**
         * Polyline Measurement
         */
        action = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (m_PolylineMeasureButton.isSelected()) {
                    if (m_SurfaceController.getCurrentScan() == null) {
                        m_PolylineMeasureButton.setSelected(false);
                        return;
                    }

                    // Untoggle the other mode buttons.
                    untoggleModeButtons(m_PolylineMeasureButton);

                    m_Canvas.setGUIMode(RxCanvas3D.GUIMode.MEASURE);
                    setShowMeasurements(true);
                    
                    // Polyline measurement
                    m_CurrentMeasurement = new CAnnotation(m_SurfaceController.getCurrentScan().getImageID(), 62);
                    m_CurrentMeasurement.setColor(Color.GREEN);
                    m_CurrentMeasurement.setVisible(true);
                    m_CurrentMeasurement.setText(m_SurfaceController.generateMeasurementName(62));

                } else {
                    m_Canvas.setGUIMode(RxCanvas3D.GUIMode.VIEW);
                    m_CurrentMeasurement = null;
                }
            }
        };
        m_PolylineMeasureButton = (JToggleButton) ButtonFactory.createButton(action,
                ResImg3D.loadIcon("i_measurements_line.png"),
                ResImg3D.loadIcon("i_measurements_line_s.png"),
                ResImg3D.loadIcon("i_measurements_line_h.png"),
                ResImg3D.TIP_POLYLINE_MEASUREMENT,
                toggleButton, "ResImg3D.TIP_POLYLINE_MEASUREMENT");
        buttonList.add(m_PolylineMeasureButton);

        /**
         * Two Surface Measurement
         */
        action = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {

                // The visibility check runs before the selection test, so both turning on and
                // turning off warn and unselect when fewer than two shapes are visible.
                ArrayList<ControllableShape3D> controlledShapes = getAllShapes();
                int visibleCount = 0;
                for (ControllableShape3D cs : controlledShapes) {
                    SurfaceModel sm = (SurfaceModel) cs.getUserData();
                    if (sm.isVisible()) {
                        visibleCount++;
                    }
                }
                if (visibleCount < 2) {
                    JOptionPane.showMessageDialog(
                            m_SurfaceAndRendererPanel.getTopmostFrame(),
                            ResImg3D.MSG_MUST_HAVE_2_VISIBLE_IMAGES,
                            ResImg3D.MSG_WARNING,
                            JOptionPane.INFORMATION_MESSAGE);
                    m_2SurfaceMeasureButton.setSelected(false);
                    return;
                }

                if (m_2SurfaceMeasureButton.isSelected()) {

                    // Untoggle the other mode buttons.
                    untoggleModeButtons(m_2SurfaceMeasureButton);

                    m_Canvas.setGUIMode(RxCanvas3D.GUIMode.MEASURE);
                    setShowMeasurements(true);
                    
                    // Two Surface measurement
                    m_CurrentMeasurement = new CAnnotation(m_SurfaceController.getCurrentScan().getImageID(), 66);
                    m_CurrentMeasurement.setColor(Color.BLUE);
                    m_CurrentMeasurement.setVisible(true);
                    m_CurrentMeasurement.setText(m_SurfaceController.generateMeasurementName(66));
                } else {
                    m_Canvas.setGUIMode(RxCanvas3D.GUIMode.VIEW);
                    m_CurrentMeasurement = null;
                }
            }
        };
        if (!m_IsViewer) {
            m_2SurfaceMeasureButton = (JToggleButton) ButtonFactory.createButton(action,
                    ResImg3D.loadIcon("i_prof_measure2face.png"),
                    ResImg3D.loadIcon("i_prof_measure2face_s.png"),
                    ResImg3D.loadIcon("i_prof_measure2face_h.png"),
                    ResImg3D.TIP_TWO_SURFACE_MEASUREMENT,
                    toggleButton, "ResImg3D.TIP_TWO_SURFACE_MEASUREMENT");
            buttonList.add(m_2SurfaceMeasureButton);
        }


        //###################################################################
        //      MEASUREMENT PANEL
        //###################################################################

        toggleButton = false;
        JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        buttonPanel.setOpaque(false);
        JPanel tbg0 = RomexisToolBar.createToolBarPanel(ResImg3D.L_MEAS, buttonList, -6,
                maintoolbar, subtoolbar, true, false);
        buttonPanel.add(tbg0);

        m_ButtonList.add(new String(ResImg3D.L_MEAS));
        m_ButtonList.addAll(buttonList);

        panel.add(buttonPanel);

        // Center buttons in panel
        buttonPanel.setAlignmentX(0.5f);

        return panel;
    }


    /**
     * Shows or hides the measurements in the 3D view
     * @param value true to show the measurements
     */
    public void setShowMeasurements(boolean value) {
        m_Canvas.setShowMeasurements(value);
        m_Canvas.updateView();
    }


    // ========================================================================
    //      Fitting
    // ========================================================================
    protected JPanel createFittingControlsPanel(int maintoolbar, int subtoolbar) {
        // Builds wizard, fit-after-to-before, settings and deviation buttons, then the hidden
        // deviation adjustment panel below them.
        JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        panel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        panel.setAlignmentX(0.5f);
        panel.setOpaque(false);

        Action action = null;
        AbstractButton button;
        boolean toggleButton = false;
        LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();

        /**
         * Launch the fitting wizard
         */
        action = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Surface colours and overlays are reset before the wizard opens, so it starts
                // from the original colouring.
                resetSurfaceColors();
                FittingDialog fittingDialog = new FittingDialog(m_Img3DModule, m_SurfaceController, m_DialogOwner, m_SurfaceFitting, ResImg3D.L_FITTING_DIALOG, true);
                fittingDialog.setPreferredSize(new Dimension(700, 700));
                fittingDialog.setMinimumSize(new Dimension(700, 700));
                fittingDialog.setLocationRelativeTo(SurfaceScanUI.this);
                fittingDialog.setVisible(true);
            }
        };

        button = ButtonFactory.createButton(action,
                ResImg3D.loadIcon("i_prof_fitting_wizard.png"),
                ResImg3D.loadIcon("i_prof_fitting_wizard_s.png"),
                ResImg3D.loadIcon("i_prof_fitting_wizard_h.png"),
                ResImg3D.TIP_LAUNCH_FITTING_WIZARD,
                toggleButton, "ResImg3D.TIP_LAUNCH_FITTING_WIZARD");
        buttonList.add(button);

        /**
         * Fit after scan to before scan
         */
        action = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                m_SurfaceFitting.onFitAfterToBefore(true);
            }
        };

        button = ButtonFactory.createButton(action,
                ResImg3D.loadIcon("i_prof_fitgreento.png"),
                ResImg3D.loadIcon("i_prof_fitgreento_s.png"),
                ResImg3D.loadIcon("i_prof_fitgreento_h.png"),
                ResImg3D.TIP_FIT_AFTER_TO_BEFORE,
                toggleButton, "ResImg3D.TIP_FIT_AFTER_TO_BEFORE");
        buttonList.add(button);

        toggleButton = false;
        /**
         * Show Fitting Settings Dialog
         */
        action = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                m_SurfaceFitting.showFittingSettingsDlg();
            }
        };

        button = ButtonFactory.createButton(action,
                ResImg3D.loadIcon("i_prof_fittingset.png"),
                ResImg3D.loadIcon("i_prof_fittingset_s.png"),
                ResImg3D.loadIcon("i_prof_fittingset_h.png"),
                ResImg3D.TIP_SHOW_FITTING_SETTINGS_DIALOG,
                toggleButton, "ResImg3D.TIP_SHOW_FITTING_SETTINGS_DIALOG");
        buttonList.add(button);

        //******************************************
        //      DEVIATION
        //******************************************
        toggleButton = true;
        /**
         * Show or hide the deviation map
         */
        action = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Turning the map on passes the fitted after group and both deviation calculators
                // to the canvas; turning it off also removes all fitting groupings.
                if (m_DeviationButton.isSelected()) {
                    m_DeviationMapPanel.setVisible(true);
                    m_SurfaceFitting.showDeviationMap(true);

                    m_Canvas.setShowDistance(true,
                            m_SurfaceFitting.getGroupAfter(), // Fitted after
                            m_DeviationMapPanel.getSurfaceDeviationCalculatorF(),
                            m_DeviationMapPanel.getSurfaceDeviationCalculator());
                } else {
                    m_DeviationMapPanel.setVisible(false);
                    m_SurfaceFitting.onRemoveAllGroupings();

                    m_SurfaceFitting.showDeviationMap(false);
                    m_Canvas.setShowDistance(false, null, null, null);
                }
            }
        };
        m_DeviationButton = (JToggleButton) ButtonFactory.createButton(action,
                ResImg3D.loadIcon("i_prof_deviation.png"),
                ResImg3D.loadIcon("i_prof_deviation_s.png"),
                ResImg3D.loadIcon("i_prof_deviation_h.png"),
                ResImg3D.TIP_SHOW_DEVIATION_MAP,
                toggleButton, "ResImg3D.TIP_SHOW_DEVIATION_MAP");
        buttonList.add(m_DeviationButton);

        //###################################################################
        //      GENERAL PANEL
        //###################################################################

        JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        buttonPanel.setOpaque(false);
        JPanel tbg0 = RomexisToolBar.createToolBarPanel(ResImg3D.L_GENERAL, buttonList, -6,
                maintoolbar, subtoolbar, true, false);
        buttonPanel.add(tbg0);

        m_ButtonList.add(new String(ResImg3D.L_FITTING));
        m_ButtonList.addAll(buttonList);

        panel.add(buttonPanel);

        //********************************************************
        //     ADD DEVIATION ADJUST CONTROL
        //********************************************************
        m_DeviationMapPanel = new DeviationMapAdjustmentPanel(new Dimension(m_ControlPanelWidth, 9999), m_SurfaceFitting);
        // The adjustment panel is as wide as the control panel with a 9999 height bound and stays
        // hidden until the deviation toggle is on.
        panel.add(m_DeviationMapPanel);
        m_DeviationMapPanel.setVisible(false);

        // Center buttons in panel
        buttonPanel.setAlignmentX(0.5f);
        PanelFactory.setDockedLookAndFeel(panel);
        return panel;
    }


    /**
     * enable sets the button's enabled state; when enabled, value drives button, panel, fitting
     * display and canvas distance display, and when disabled everything is switched off whatever
     * value says. Requires the fitting panel, which viewers lack.
     */
    public void setShowDeviationMap(boolean enable, boolean value) {
        m_DeviationButton.setEnabled(enable);
        if (m_DeviationButton.isEnabled()) {
            m_DeviationButton.setSelected(value);
            m_DeviationMapPanel.setVisible(value);
            m_SurfaceFitting.showDeviationMap(value);
            m_Canvas.setShowDistance(value, m_SurfaceFitting.getGroupAfter(),
                    m_DeviationMapPanel.getSurfaceDeviationCalculatorF(),
                    m_DeviationMapPanel.getSurfaceDeviationCalculator());
        } else {
            m_DeviationButton.setSelected(false);
            m_DeviationMapPanel.setVisible(false);
            m_SurfaceFitting.showDeviationMap(false);
            m_Canvas.setShowDistance(false, null, null, null);
        }
    }


    /**
     * Only shapes currently on the switch are affected; shapes without a model are skipped.
     */
    public void recreateSurfaceColors() {
        ArrayList<ControllableShape3D> controlledShapes = getAllShapes();
        for (ControllableShape3D cs : controlledShapes) {
            SurfaceModel sm = (SurfaceModel) cs.getUserData();
            if (sm != null) {
                // recreate the colors for the original data
                sm.setSurfaceColors(null, cs.getAppearance());
                // clear the just-so-created data of any ROI colors
                sm.clearROI(cs.getAppearance());
            }
        }
    }


    public void resetSurfaceColors() {
        // recreate with brand new colors
        recreateSurfaceColors();

        // ...and finally, enforce all overlays to apply again
        m_Controller.updateProFaceOverlays();
    }


    /**
     * Builds trim paintbrush, precision cut knife and reset trim. Trim paint removes picked
     * triangles straight from the data; the knife first leaves the modified shape tool view, then
     * cuts along a splined contour of each drawn path.
     */
    protected JPanel createTrimControlsPanel(int maintoolbar, int subtoolbar) {
        JPanel trimControlsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        trimControlsPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        trimControlsPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        trimControlsPanel.setOpaque(false);
        Action action = null;
        boolean toggleButton = false;
        LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();

        // i_trim_erase_32.png
        action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // The ROI toggles are null-checked because viewers do not have them.
                if (m_ROIButton != null) m_ROIButton.setSelected(false);
                if (m_ROIEraserPaintbrush != null) m_ROIEraserPaintbrush.setSelected(false);
                if (m_ROIPaintbrush != null) m_ROIPaintbrush.setSelected(false);
                m_Canvas.clearROI();
                if (m_TrimPaintbrush.isSelected()) {
                    untoggleModeButtons(m_TrimPaintbrush);
                    m_Canvas.setGUIMode(RxCanvas3D.GUIMode.ROI);
                    m_Canvas.setROIType(RxCanvas3D.ROIType.TRIM_PAINTBRUSH);
                    m_Canvas.setSelectionColor(Color.DARK_GRAY);
                    Action TrimAction = new AbstractAction() {
                        public void actionPerformed(ActionEvent e) {
                            // selectROI(false, false) uses the plain selection without the
                            // visible-only step.
                            ControllableShape3D selectedCS = selectROI(false, false);
                            if (selectedCS != null) {
                                // the selected triangles include things to be erased out
                                SurfaceModel sm = (SurfaceModel) selectedCS.getUserData();
                                // remove the selected triangles from data
                                sm.cutData(m_TriangleAreaSelection.getSelectedTriangles(), true);
                                updateVolumeRendering(false);
                            }
                        }
                    };
                    // Installed through setTrimAction rather than setROIAction, so trim strokes
                    // have their own canvas callback.
                    m_Canvas.setTrimAction(TrimAction);
                } else {
                    m_Canvas.setGUIMode(RxCanvas3D.GUIMode.VIEW);
                }
            }
        };
        toggleButton = true;
        m_TrimPaintbrush = (JToggleButton) ButtonFactory.createButton(action,
            ResImg3D.loadIcon("i_trim_erase_32.png"), ResImg3D.loadIcon("i_trim_erase_32_s.png"), ResImg3D.loadIcon("i_trim_erase_32_h.png"),
            ResImg3D.TIP_TRIM_PAINTBRUSH, toggleButton, "ResImg3D.TIP_TRIM_PAINTBRUSH");
        buttonList.add(m_TrimPaintbrush);

        // icon_precision_cut.png
        action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                m_Canvas.clearROI();
                if (m_PrecisionCutKnife.isSelected()) {
                    // The knife works on the original mesh: if the shape tool shows the modified
                    // mesh, the view is toggled back first.
                    if (m_ShapeTool != null && m_ShapeTool.isShowingModified()) {
                        toggleShapeToolBeforeAfter();
                    }
                    untoggleModeButtons(m_PrecisionCutKnife);
                    m_Canvas.setGUIMode(RxCanvas3D.GUIMode.PRECISION_CUT);
                    m_Canvas.setROIType(RxCanvas3D.ROIType.GENERAL_PATH);
                    Action ROIAction = new AbstractAction() {
                        public void actionPerformed(ActionEvent e) {
                            // get the selected (or the only) shape
                            ControllableShape3D selectedCS = selectROI(true, true);
                            if (selectedCS != null) {
                                // apply selection
                               addROIToSelection(selectedCS, null, false);
                               m_Canvas.clearROI();
                               m_Controller.updateSurfaceModels();
                            }
                        }
                    };
                    m_Canvas.setROIAction(ROIAction);
                    m_Canvas.clearROI();
                } else {
                    m_Canvas.setGUIMode(RxCanvas3D.GUIMode.VIEW);
                }
            }
        };
        toggleButton = true;
        m_PrecisionCutKnife = (JToggleButton) ButtonFactory.createButton(action,
            ResImg3D.loadIcon("icon_precision_cut.png"), ResImg3D.loadIcon("icon_precision_cut_s.png"), ResImg3D.loadIcon("icon_precision_cut_h.png"),
            ResImg3D.TIP_PRECISION_CUT_KNIFE, toggleButton, "ResImg3D.TIP_PRECISION_CUT_KNIFE");
        buttonList.add(m_PrecisionCutKnife);

       action = new AbstractAction() {
          public void actionPerformed(ActionEvent e) {
              resetCut();
          }
      };
      toggleButton = false;
      AbstractButton button = ButtonFactory.createButton(action,
          ResImg3D.loadIcon("i_trim_reset.png"), ResImg3D.loadIcon("i_trim_reset_s.png"), null,
          ResImg3D.TIP_RESET_TRIM, toggleButton, "ResImg3D.TIP_RESET_TRIM");
      buttonList.add(button);

        JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        buttonPanel.setOpaque(false);
        JPanel tbg0 = RomexisToolBar.createToolBarPanel(ResImg3D.L_GENERAL, buttonList, -6, maintoolbar, subtoolbar, true, false);
        buttonPanel.add(tbg0);
        m_ButtonList.add(new String(ResImg3D.L_TRIM));
        m_ButtonList.addAll(buttonList);
        trimControlsPanel.add(buttonPanel);
        buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        return trimControlsPanel;

    }


    public DeviationMapAdjustmentPanel getDeviationMapAdjustmentPanel() {
        return m_DeviationMapPanel;
    }


    /**
     * With a renderer snapshot, imports it as a 3D model of the current patient, with no image
     * params and attributes holding the inverted overlay offset, and adds the result as a surface
     * image. Without one a warning appears: rendering type 1 with mode 2 or higher gets the second
     * message, every other case the rendering-mode message.
     */
    @Override
    protected void onSaveRenderingSnapshot() {
        SurfaceModel pfiSnapshot = m_RendererPanel.getRenderingSnapshot();
        if (pfiSnapshot != null) {
            // there is a snapshot available
            CImage cimage = ImportTools.import3dModel(m_Img3DModule.m_App, m_Img3DModule.m_App.getCurrentPatient(),
                pfiSnapshot.getOwnerCImage(), 9,
                createImageParamsForRenderingSnapshot(),
                createImageAttribsForRenderingSnapshot()
                );
            if (cimage != null) {
                addCImage(cimage);
            }
        } else {
            if (m_RendererPanel != null && m_RendererPanel.getRenderingType() == 1) {
                if (m_RendererPanel.getMode() < 2) {
                    JOptionPane.showMessageDialog(
                        m_SurfaceAndRendererPanel.getTopmostFrame(),
                        ResImg3D.MSG_SNAPSHOT_CANT_BE_MADE_IN_THIS_RENDERING_MODE,
                        ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
                } else {
                    JOptionPane.showMessageDialog(
                        m_SurfaceAndRendererPanel.getTopmostFrame(),
                        ResImg3D.MSG_SNAPSHOT_CANT_BE_MADE_WITHOUT_CBVT,
                        ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
                }
            } else {
                JOptionPane.showMessageDialog(
                    m_SurfaceAndRendererPanel.getTopmostFrame(),
                    ResImg3D.MSG_SNAPSHOT_CANT_BE_MADE_IN_THIS_RENDERING_MODE,
                    ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
            }

        }
    }


    /**
     * Returns null, so the snapshot import gets no image params.
     */
    private LinkedList<ImageParam> createImageParamsForRenderingSnapshot() {
        LinkedList<ImageParam> ret = null;
        return ret;
    }


    /**
     * Returns null when no active overlay has type 1; otherwise the last such overlay becomes six
     * attributes, types 301 to 306, holding the translation column and Euler angles of the
     * inverted overlay transform.
     */
    private LinkedList<ImageAttrib> createImageAttribsForRenderingSnapshot() {
        LinkedList<ImageAttrib> ret = null;
        // uses the last active overlay of type 1
        LinkedList<Overlay> overlays = m_ImageController.getActiveOverlays();
        Overlay overlay = null;
        if (overlays != null) {
            for (Overlay o : overlays) {
                if (o.getType() == 1) {
                    overlay = o;
                }
            }
        }
        if (overlay == null) {
            return ret;
        }


        // invert the overlay transform and get its euler angles
        Matrix4d offset = new Matrix4d();
        offset.setIdentity();
        Vector3d eulerAngles = new Vector3d();
        Transform3D tfxOffset = new Transform3D();
        // setEuler builds the rotation and setTranslation then only replaces the translation, so
        // the matrix combines both.
        tfxOffset.setEuler(new Vector3d(overlay.getRotX(), overlay.getRotY(), overlay.getRotZ()));
        tfxOffset.setTranslation(new Vector3d(overlay.getX(), overlay.getY(), overlay.getZ()));
        tfxOffset.get(offset);
        // Inverting gives the reverse mapping; e.g. a pure translation (5,0,0) yields m03 = -5
        // with m13 and m23 at 0.
        offset.invert();
        RxMatrixUtils.getEulerAngles(offset, eulerAngles);

        // translation and rotation attribs
        ret = new LinkedList<ImageAttrib>();
        ImageAttrib attrib = new ImageAttrib();
        attrib.setAttribType(301);
        attrib.setDoubleValue(offset.m03);
        ret.add(attrib);

        attrib = new ImageAttrib();
        attrib.setAttribType(302);
        attrib.setDoubleValue(offset.m13);
        ret.add(attrib);

        attrib = new ImageAttrib();
        attrib.setAttribType(303);
        attrib.setDoubleValue(offset.m23);
        ret.add(attrib);

        attrib = new ImageAttrib();
        attrib.setAttribType(304);
        attrib.setDoubleValue(eulerAngles.x);
        ret.add(attrib);

        attrib = new ImageAttrib();
        attrib.setAttribType(305);
        attrib.setDoubleValue(eulerAngles.y);
        ret.add(attrib);

        attrib = new ImageAttrib();
        attrib.setAttribType(306);
        attrib.setDoubleValue(eulerAngles.z);
        ret.add(attrib);
        return ret;
    }


    /**
     * Smooths a drawn ROI: collects move-to and line-to points, fits a cardinal spline with
     * parameter 0.5 through them, turns it into a contour with step 0.1 and writes that closed
     * polygon into roiOut. Returns null, leaving roiOut untouched, when the path has no points or
     * a spline step fails.
     */
    private Point2D[] generateSplinedPathFromROI(GeneralPath roiIn, GeneralPath roiOut) {
        Point2D[] ret = null;
        PathIterator pi = roiIn.getPathIterator(null);
        List<Point3f> allPts = new ArrayList<Point3f>();
        float[] pts = new float[6];
        while (!pi.isDone()) {
            int rv = pi.currentSegment(pts);
            if (rv == PathIterator.SEG_MOVETO || rv == PathIterator.SEG_LINETO) {
                // Only x and y of each collected point are used below.
                allPts.add(new Point3f(pts[0], pts[1], pts[2]));
            }
            pi.next();
        }
        if (allPts.size() <= 0) {
            return ret;
        }

        Point2D.Float orig[] = new Point2D.Float[allPts.size()];
        for (int i = 0; i < allPts.size(); i++) {
            orig[i] = new Point2D.Float(allPts.get(i).x, allPts.get(i).y);
        }
        Point2D ret0[] = CardinalSpline.cardinalSpline(orig, null, 0.5, false);
        if (ret0 == null) {
            return ret;
        }
        ret = CardinalSpline.createContour(ret0, 0.1, true);
        if (ret == null) {
            return ret;
        }

        // The contour's first point is repeated at the end, closing the polygon.
        roiOut.moveTo(ret[0].getX(), ret[0].getY());
        for (int i = 1; i < ret.length; i++) {
            roiOut.lineTo(ret[i].getX(), ret[i].getY());
        }
        roiOut.lineTo(ret[0].getX(), ret[0].getY());
        return ret;
    }


    /**
     * Runs a triangle selection on the selected or only shape and returns it, or null. With
     * selectOnlyVisible the canvas ROI and the disabled-triangle array are used; with precisionCut
     * the ROI is splined first and a successful precise selection is cut from the data at once.
     * Otherwise a simpler overload runs.
     */
    private ControllableShape3D selectROI(boolean selectOnlyVisible, boolean precisionCut) {
        // select the last clicked (or the only) shape
        ControllableShape3D selectedCS = getSelectedOrOnlyShape();
        if (selectedCS != null) {
            if (selectedCS.getUserData() != null && selectedCS.getUserData() instanceof SurfaceModel) {
                SurfaceModel sm = (SurfaceModel) selectedCS.getUserData();
                Transform3D localToVirtualWorld = new Transform3D();
                localToVirtualWorld = selectedCS.getLocalToVirtualWorld();
                if (m_TriangleAreaSelection == null) {
                    // Created on first use and reused, so it keeps the last model and triangles
                    // for cutROIFromData.
                    m_TriangleAreaSelection = new TriangleSelection(m_Canvas);
                }
                if (selectOnlyVisible) {
                    if (precisionCut) {
                        GeneralPath roi2 = new GeneralPath();
                        Point2D[] splined = generateSplinedPathFromROI((GeneralPath) m_Canvas.getROI(), roi2);
                        if (splined != null) {
                            m_TriangleAreaSelection.doSelection(sm, sm.getAllIndices(), sm.getMesh(), sm.getDisabledTriangleArray(), localToVirtualWorld, true, roi2);
                            // A cut operation starts before the precise selection and is added as
                            // a modification only when that selection returns true.
                            sm.startCutOperation();
                            if (m_TriangleAreaSelection.doPreciseSelection(sm, sm.getAllIndices(), sm.getMesh(), sm.getDisabledTriangleArray(), sm.getColors(), localToVirtualWorld, true, selectedCS, roi2)) {
                                sm.addModification(sm.getCurrentCutOperation());
                                // Passed false as a non-user cut; cutROIFromData finds the model
                                // through m_TriangleAreaSelection.
                                cutROIFromData(false);
                                m_Canvas.clearROI();
                                recreateSurfaceColors();
                            }
                        }
                    } else {
                        m_TriangleAreaSelection.doSelection(sm, sm.getAllIndices(), sm.getMesh(), sm.getDisabledTriangleArray(), localToVirtualWorld, true, null);
                    }
                } else {
                    m_TriangleAreaSelection.doSelection(sm, sm.getAllIndices(), sm.getMesh(), localToVirtualWorld);
                }
            }
        }
        return selectedCS;
    }


    /**
     * Saves the owner image without resending mesh data: the first surface overlay's binary data
     * is detached, the image updated, and the data attached to the first overlay of the returned
     * image. On failure the data goes back to the original overlay and false is returned.
     */
    private boolean saveImageWithoutSendingBinaryData(SurfaceModel sm) {
        long startTime = System.currentTimeMillis();

        CImage cimage = sm.getOwnerCImage();
        if (cimage == null) {
            return false;
        }

        // Store the current surface overlay (with binary data) in a variable for
        // later use. This is to prevent the binary data from being sent again.
        CSurfaceOverlay surfaceOverlay = cimage.getCSurfaceOverlays().getFirst();
        CSurfaceOverlay.SurfaceOverlayDataHolder sodh = surfaceOverlay.detachBinaryData();

        // A map of the modifications by annotation number, so they can be
        // updated from the annotations returned by the server.
        HashMap<Integer, SurfaceModification3d> map = new HashMap<Integer, SurfaceModification3d>();
        for (SurfaceModification3d mod : sm.getModifications()) {
            map.put(mod.getAsCAnnotation().getAnnotationNumber(), mod);
        }

        // Save the image to server without binary data (they have been detached).
        CImage updatedCImage = null;
        // Any exception from updateImage is swallowed and treated like a null result.
        try {
            updatedCImage = this.m_Img3DModule.m_ImagingProxy.updateImage(cimage);
        } catch (Exception e) {
        }

        if (updatedCImage == null) {
            surfaceOverlay.attachBinaryData(sodh);
            return false;
        }

        // update the modifications with the annotations returned by the server
        updatedCImage.getCAnnotations().forEach(cAnnotation -> {
            SurfaceModification3d mod = map.get(cAnnotation.getAnnotationNumber());
            if (mod != null) {
                mod.updateCAnnotation(cAnnotation);
            }
        });

        // attach the binary data again to the current surface overlay, so the
        // CImage can be kept in sync with persisted data
        surfaceOverlay = updatedCImage.getCSurfaceOverlays().getFirst();
        surfaceOverlay.attachBinaryData(sodh);

        cimage.updateContents(updatedCImage);
        // Measurements are reloaded only when the saved image is the current scan.
        if (this.m_SurfaceController.getCurrentScan() == cimage) {
            this.m_SurfaceController.refreshMeasurements();
        }

        RxLogWriter.LOG.debug("saveImageWithoutSendingBinaryData took " + (System.currentTimeMillis() - startTime) + " ms");

        return true;
    }


	/**
	 * Stores the overlay's excluded-triangle flags as a .bin file linked through overlay attribute
	 * type 3. A missing or empty array counts as success. An existing attribute's file name is
	 * parsed for its UUID so the same file id is reused; otherwise a random UUID is made. Returns
	 * false when the file save or overlay upsert fails.
	 */
	private boolean saveDisabledTriangleArray(SurfaceModel sm)
	{

		CSurfaceOverlay surfaceOverlay = sm.getCSurfaceOverlay();
		// Save the disabled triangles array 
		boolean[] excludedTriangles = surfaceOverlay.getExcludedTriangles();
		if (excludedTriangles == null || excludedTriangles.length == 0)
			return true;
		
		byte[] booleansAsBytes = RxMeshTools.convertBooleanArrayToBytes(excludedTriangles, false);		
		String fileID = null;
		SurfOverlayAttr soa = surfaceOverlay.getSurfaceOverlayAttrib(3);
		RxLogWriter.LOG.info("SurfaceScanUI.saveDisabledTriangleArray: insert / update disabled triangle array");
		// A new attribute is attached to the overlay right away, so it is included in the upsert
		// below.
		if (soa == null)
		{
			soa = new SurfOverlayAttr();
			soa.setAttribType(3);
			surfaceOverlay.setSurfaceOverlayAttrib(soa);
		}
		else
		{
			// Reuse the ID of the already saved file.
			try
			{
				String fileName = new File(soa.getStringValue()).getName();
				FileAttributes fa = FileAttributes.parseFileAttributes(fileName);
				fileID = fa.getUUID();								
			} catch (IllegalArgumentException e)
			{
				RxLogWriter.LOG.info("Could not parse filename from SurfOverlayAttr value: " +
						soa.getStringValue());				
			}
		}

		if (fileID == null) // generate a new file ID
		{
			fileID = UUID.randomUUID().toString();
		}
		       
		// A temporary CImage built from a copy of the owner's info identifies the image for
		// saveBinaryFile.
		ImageInfo tmpImageInfo = new ImageInfo(sm.getOwnerCImage().getImageInfo());
		CImage tmpImage = new CImage(tmpImageInfo, null);
		String filePath = null;
		try
		{
			filePath = m_SurfaceController.getImageController().getImagingProxy().
						saveBinaryFile(tmpImage, fileID, booleansAsBytes, ".bin");
		} catch (Exception e)
		{
			RxLogWriter.LOG.info("SurfaceScanUI.saveDisabledTriangleArray: failed saving binary file");
			RxLogWriter.LOG.catching(e);
		}
		
		// If file saving failed, quit and return false
		if (filePath == null)
			return false;			
		
		soa.setStringValue(filePath);
		// detach binary data before the db upsert
		CSurfaceOverlay.SurfaceOverlayDataHolder sodh = surfaceOverlay.detachBinaryData();	
		try
		{
			CSurfaceOverlay updatedSurfaceOverlay = 
					m_SurfaceController.getImageController().getImagingProxy().upsertCSurfaceOverlay(surfaceOverlay, false);
			SurfOverlayAttr updatedSoa = updatedSurfaceOverlay.getSurfaceOverlayAttrib(3);
			// Copy the updated soa to the surface overlay
			surfaceOverlay.getSurfaceOverlayAttribs().remove(soa);				
			surfaceOverlay.getSurfaceOverlayAttribs().add(updatedSoa);
		} catch (Exception e)
		{
			RxLogWriter.LOG.info("SurfaceScanUI.saveDisabledTriangleArray: failed updating database object");
			// The finally block reattaches the binary data on both paths, this early return
			// included.
			return false;
		} finally
		{
			// re-attach binary data
			surfaceOverlay.attachBinaryData(sodh);
		}

		return true;
	}

	
	/**
	 * Add the surface scan selection to Region Of Interest
	 * @param cs
	 * @param selectedTriangles array of triangles selected
	 * @param select_all
	 */
	private void addROIToSelection(ControllableShape3D cs, boolean[] selectedTriangles, boolean select_all)
	{
		// Ignores shapes without a model. The shape first gets the model's appearance, so
		// addPointsToROI works on the appearance the shape shows.
		if (cs.getUserData() == null || !(cs.getUserData() instanceof SurfaceModel))
			return;
		
		SurfaceModel sm = (SurfaceModel) cs.getUserData();
		cs.setAppearance(sm.getAppearance());
		sm.addPointsToROI(cs.getAppearance(), selectedTriangles, select_all, null);
		m_Controller.updateProFaceOverlays();		
	}


	/**
	 * Remove the surface scan triangles from Region Of Interest
	 * @param cs
	 * @param selectedTriangles
	 */
	private void removeROIFromSelection(ControllableShape3D cs, boolean[] selectedTriangles)
	{
		// Same guard as addROIToSelection, but the shape's current appearance is used without
		// resetting it to the model's appearance first.
		if (cs.getUserData() == null || !(cs.getUserData() instanceof SurfaceModel))
			return;
		SurfaceModel sm = (SurfaceModel) cs.getUserData();
		sm.removePointsFromROI(cs.getAppearance(), selectedTriangles);
		m_Controller.updateProFaceOverlays();
	}

    
	// Input matrices is transformation from given objects coordinate system to
	// world coordinate system; i.e. objects model coordinates are multiplied by 
	// matrix to get positions in coordinate system of the world (i.e. CT image)
	// calculates the absolute transfrom that will transfrom 3D ProFace ojects from 
	// coorinate system of ProductlImage entity to CBVT coordinate system
	public Matrix4d getProFaceInCBVTTransform(Matrix4d ProFaceInWorld, 
			Matrix4d STLproInWorld, 
			Matrix4d CBVTInWorld,
			Matrix4d STLcbvtInWorld)
	{
		// Computes inverse(inverse(STLcbvtInWorld) times CBVTInWorld) times inverse(STLproInWorld)
		// times the first argument; when both STL matrices are identity this reduces to
		// inverse(CBVTInWorld) times the first argument.
		Matrix4d WorldInSTLcbvt = new Matrix4d(STLcbvtInWorld);
		WorldInSTLcbvt.invert();
		Matrix4d CBVTInSTL =  new Matrix4d();
		CBVTInSTL.mul(WorldInSTLcbvt, CBVTInWorld);
		Matrix4d WorldInSTLpro = new Matrix4d(STLproInWorld);
		WorldInSTLpro.invert();
		Matrix4d ProFaceInSTL = new Matrix4d();
		ProFaceInSTL.mul(WorldInSTLpro, ProFaceInWorld);
		Matrix4d STLinCBVT = new Matrix4d(CBVTInSTL);
		STLinCBVT.invert();
		Matrix4d ProFaceInCBVT = new Matrix4d();
		ProFaceInCBVT.mul(STLinCBVT, ProFaceInSTL);
		return ProFaceInCBVT;
	}


	/**
	 * -1 when there is no selected or only shape.
	 */
	public int getCImageIDForSelected()
	{
		ControllableShape3D shape = getSelectedOrOnlyShape();
		if (shape != null)
		{
			SurfaceModel sm = (SurfaceModel)shape.getUserData();
			return sm.getImageId();
		}
		
		return -1;
	}

	/**
	 * Selects the model only when the controller holds exactly one; with none or several nothing
	 * changes.
	 */
	public void setSelected()
	{
		ArrayList<SurfaceModel> surfaceModels = m_SurfaceController.getSurfaceModels();
			int nums = surfaceModels.size();
			if(nums  == 1)
			{
				SurfaceModel sm = surfaceModels.get(0);	
					if(!sm.isSelected())
					{
						sm.setSelected(true);
					}
				
			}
	}

	
	/**
	 * 0 for null shapes or shapes without a model; getSurfaceScansImageIDs drops ids not above 0.
	 */
	private int getCImageIDForControllableShape(ControllableShape3D selectedCS)
	{
		if (selectedCS==null)
			return 0;
		
		SurfaceModel sm = null;
		if (selectedCS.getUserData() != null && selectedCS.getUserData() instanceof SurfaceModel)
		{
			sm = (SurfaceModel) selectedCS.getUserData();
			return sm.getImageId();
		}
		return 0;
	}


	private CImage getCImageForControllableShape(ControllableShape3D selectedCS)
	{
		if (selectedCS==null)
			return null;
		
		SurfaceModel sm = null;
		if (selectedCS.getUserData() != null && selectedCS.getUserData() instanceof SurfaceModel)
		{
			sm = (SurfaceModel) selectedCS.getUserData();
			return sm.getOwnerCImage();
		}
		return null;
	}


	/**
	 * Image ids in switch order, optionally skipping hidden models; ids of 0 or below are left
	 * out.
	 */
	public ArrayList<Integer> getSurfaceScansImageIDs(boolean onlyVisibleOnes)
	{
		ArrayList<Integer> idArray = new ArrayList<Integer>();
		ArrayList<ControllableShape3D> csList = getAllShapes();
		for (ControllableShape3D shape : csList)
		{
			// skip hidden ones if requested
			SurfaceModel sm = (SurfaceModel) shape.getUserData();
			if (onlyVisibleOnes && !sm.isVisible())
				continue;
			
			int id = getCImageIDForControllableShape(shape);
			if (id > 0)
				idArray.add(id);
		}
		
		return idArray;
	}


	/**
	 * Owner images in switch order, optionally skipping hidden models; shapes without an owner
	 * image are left out.
	 */
	public ArrayList<CImage> getSurfaceScansImages(boolean onlyVisibleOnes)
	{
		ArrayList<CImage> cimArray = new ArrayList<CImage>();
		ArrayList<ControllableShape3D> csList = getAllShapes();
		for (ControllableShape3D shape : csList)
		{
			// skip hidden ones if requested
			SurfaceModel sm = (SurfaceModel) shape.getUserData();
			if (onlyVisibleOnes && !sm.isVisible())
				continue;
			
			CImage cim = getCImageForControllableShape(shape);
			if (cim != null)
				cimArray.add(cim);
		}
		
		return cimArray;
	}

	
	/**
	 * First shape whose model has the given image id, or null.
	 */
	public ControllableShape3D getControllableShapeWithImageId(int imageId)
	{
		ArrayList<ControllableShape3D> controllableShapes = getAllShapes();
		
		for (ControllableShape3D cs : controllableShapes)
		{
			SurfaceModel sm = (SurfaceModel) cs.getUserData();

			if (sm.getImageId() == imageId)
				return cs;
		}

		return null;
	}

	
	/**
	 * Also true when nothing is selected but exactly one shape exists.
	 */
	public boolean isShapeSelected()
	{
		ControllableShape3D selectedCS = getSelectedOrOnlyShape();
		return selectedCS != null;
	}


	// exportable when a single shape is selected or there is only one shape
	public boolean isShapeExportable()
	{
		// The shape must also carry a model.
		ControllableShape3D selectedCS = getSelectedOrOnlyShape();
		SurfaceModel sm = selectedCS != null ? (SurfaceModel) selectedCS.getUserData() : null;

		if (selectedCS != null && sm != null)
			return true;
			
		return false;
	}

		
	/**
	 * Throws NullPointerException with a message when there is no selected or only shape, instead
	 * of returning null.
	 */
	public SurfaceModel.SurfaceType getSurfaceType() throws NullPointerException 
	{
    	ControllableShape3D selectedCS = getSelectedOrOnlyShape();
		if (selectedCS == null)
			throw new NullPointerException(getClass().getSimpleName() + "::getSurfaceType: selectedCD == null");
		
		SurfaceModel sm = ((SurfaceModel)selectedCS.getUserData());
		return sm.getType();
		
	}


	/**
	 * Same rule as getSurfaceType: no selected or only shape throws.
	 */
	public SurfaceModel getSurfaceModel() throws NullPointerException 
	{
    	ControllableShape3D selectedCS = getSelectedOrOnlyShape();
		if (selectedCS == null)
			throw new NullPointerException(getClass().getSimpleName() + "::getSurfaceModel: selectedCD == null");
		
		SurfaceModel sm = ((SurfaceModel)selectedCS.getUserData());
		return sm;
		
	}


	@Override
	protected int getRenderingToolbarSubID() {return RomexisToolBar.TOOLBAR_SUB_3DIMAGING_SURFACE_RENDERER;}

	
	/**
	 * 
	 * @param path where to export the model
	 * @param filenameWithoutExt
	 * @param type export type
	 * @param useActiveOverlayOffset
	 * @param useCloudExport
	 * @param includeModifications apply the shape tool modifications
	 * @return full name of output file, or an empty string on failure
	 */
	public String exportSurfaceScan(String path, String filenameWithoutExt, int type,
			boolean useActiveOverlayOffset, boolean useCloudExport, boolean includeModifications, AttributeList[] lists)
	{
		// Exports the selected or only shape; without one the result is an empty string.
		ControllableShape3D selectedCS = getSelectedOrOnlyShape();
		return exportSurfaceScan(
				path, 
				filenameWithoutExt, 
				type, 
				useActiveOverlayOffset, 
				useCloudExport, 
				includeModifications,
				selectedCS,lists);
		
	}

	
	/**
	 * Export every shape to its own numbered file
	 * @param path
	 * @param filenameWithoutExt
	 * @param type
	 * @param useActiveOverlayOffset
	 * @param useCloudExport
	 * @return names of the exported files
	 */
	public LinkedList<String> exportAllVisibleSurfaceScans(String path, String filenameWithoutExt, int type,
			boolean useActiveOverlayOffset, boolean useCloudExport)
	{
		// Exports every shape on the switch, hidden ones included, as filenameWithoutExt_1, _2 and
		// so on in switch order, without modifications and without attribute lists; empty results
		// are logged and left out of the returned list.
		ArrayList<ControllableShape3D> csList = getAllShapes();
		int i=1;
		LinkedList<String> exported_files = new LinkedList<String>();
		for(ControllableShape3D cs : csList)
		{
			String fn = filenameWithoutExt+"_"+i;
			String ret = exportSurfaceScan(path, fn, type, useActiveOverlayOffset, useCloudExport, false, cs, null);
    		RxLogWriter.LOG.debug("SurfaceScanUI:exportAllVisibleSurfaceScans:exported:"+ret);
    		if(ret.length() > 0)exported_files.add(ret);
			
			i++;
		}
		return exported_files;
	}

	
	/**
	 * 
	 * @param path where to export the model
	 * @param filenameWithoutExt
	 * @param type export type
	 * @param useActiveOverlayOffset
	 * @param useCloudExport
	 * @param includeModifications apply the shape tool modifications
	 * @return full name of output file, or an empty string on failure
	 */
	public String exportSurfaceScan(String path, String filenameWithoutExt, int type,
			boolean useActiveOverlayOffset, boolean useCloudExport, boolean includeModifications, ControllableShape3D selectedCS, AttributeList[] lists)
	{
		// Writes one shape in the format picked by type: 0 a .pro file, 1 OBJ, 100 or 101 DICOM, 2
		// STL, 3 PLY; returns the written file name or an empty string. A null shape, or a CAD/CAM
		// STL shape while feature 51 is licensed, is refused.
		boolean exportALLasOne = false; 
		if(selectedCS == null)
		{
			return "";
		}

		// Ei sallita Cad-Cam stl:n exportointia
		boolean isPlanCADfile= isCadCamSTL(selectedCS);
		if(m_Img3DModule.m_App.isFeatureLicensed(51) && isPlanCADfile)
		{
			JOptionPane.showMessageDialog(m_SurfaceAndRendererPanel.getTopmostFrame(), 
					ResImg3D.MSG_NO_PLANCAD_STL_EXPORT, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
			return "";
		}
		
		SurfaceModel sm = null;
		if ((selectedCS.getUserData() != null && selectedCS.getUserData() instanceof SurfaceModel) || useCloudExport)
		{
			sm = (SurfaceModel) selectedCS.getUserData();
			boolean success = false;
			String exportFileName = "";
                
			// With modifications on and any type but 0, a separate ShapeTool rebuilds the model's
			// modified mesh from its modifications before writing.
			if (includeModifications && type != 0)
			{
				ShapeTool st = new ShapeTool();
				st.setSurfaceModel(sm);
				st.updateModifiedMeshWithModifications(-1);
			}
		
			if (type == 0)
			{
				ProFaceImageWriter pfiw = new ProFaceImageWriter();
				// Path and name are joined with exactly one separator whether or not path already
				// ends with one; e.g. with separator / both /out and /out/ plus jaw give
				// /out/jaw.pro.
				if (path.endsWith(FileTools.getFileSeparator()))
				{
					exportFileName = path + filenameWithoutExt + "." + "pro";
				} else
				{
					exportFileName = path + FileTools.getFileSeparator() + filenameWithoutExt + "." + "pro";
				}

				// With the active overlay offset, the type 1 overlay of this image supplies
				// translation and rotation; a missing overlay is replaced by a new default
				// Overlay.
				if (useActiveOverlayOffset && m_ImageController != null)
				{
					Overlay overlay = m_ImageController.getOverlay(1, sm.getImageId());
					if (overlay == null)
					{
						overlay = new Overlay();
					}
					success = pfiw.writeFile(exportFileName, sm, overlay.getX(), overlay.getY(), overlay.getZ(), 
							overlay.getRotX(), overlay.getRotY(), overlay.getRotZ());
				} else
				{
					success = pfiw.writeFile(exportFileName, sm);
				}
			} else if (type == 1)
			{
				ObjFileWriter objFileWriter = new ObjFileWriter();
				// The first returned file name is reported.
				String[] objFiles = objFileWriter.writeSurfaceModelAsOBJ(sm, null, path, filenameWithoutExt, includeModifications);
				if (objFiles != null)
				{
					exportFileName = objFiles[0];
					success = true;
				}
			} else if (type == 100 || type == 101)
			{
				if (path.endsWith(FileTools.getFileSeparator()))
				{
					exportFileName = path + filenameWithoutExt + "." + "dcm";
				} else
				{
					exportFileName = path + FileTools.getFileSeparator() + filenameWithoutExt + "." + "dcm";
				}
				

				// The first attribute list, if given, is written into the DICOM stream; a
				// DicomException is logged and shown, and success then stays false.
				try
				{
				    FileOutputStream f = new FileOutputStream(exportFileName);
	    		    DicomOutputStream dos = new DicomOutputStream(f,null,"1.2.840.10008.5.1.4.1.1.104.3");
				    
				    try{
				    	if(lists != null)
				    		lists[0].write(dos,false);
				    	success = true;
				    }catch(DicomException e)
				    {
				    	RxLogWriter.LOG.catching(e);
						JOptionPane.showMessageDialog(m_SurfaceAndRendererPanel.getTopmostFrame(),
								e.getMessage(), "", JOptionPane.ERROR_MESSAGE);
				    }
				    
				    dos.close();
				    
				}catch(FileNotFoundException e)
				{
				    RxLogWriter.LOG.catching(e);
					JOptionPane.showMessageDialog(m_SurfaceAndRendererPanel.getTopmostFrame(),
							e.getMessage(), "", JOptionPane.ERROR_MESSAGE);
	
				}catch(IOException e)
				{
				    RxLogWriter.LOG.catching(e);
					JOptionPane.showMessageDialog(m_SurfaceAndRendererPanel.getTopmostFrame(),
							e.getMessage(), "", JOptionPane.ERROR_MESSAGE);

				}
	
			} else if (type == 2 && !exportALLasOne)
			{
				try
				{
	
					// STL vertices are moved into world coordinates with the shape's
					// local-to-world transform, so the file matches the on-screen placement;
					// includeModifications picks original or modified vertices, with the same
					// index array.
					Point3f[] mesh = null;
					int[] indices = null;
					if(!includeModifications)
					{
						mesh = sm.getMesh();
						indices = sm.getIndices();
					}
					else
					{
						mesh = sm.getModifiedMesh();
						indices = sm.getIndices();
					}
					
	            	Transform3D tfx = selectedCS.getLocalToVirtualWorld();
	                
					Point3f[] meshF = new Point3f[mesh.length];
					for (int i = 0; i < meshF.length; i++)
					{
						// Null vertices stay null in the copy.
						if (mesh[i] != null)
						{
							meshF[i] = new Point3f(mesh[i]);
							tfx.transform(meshF[i]);
						}
					}				
	
					if (path.endsWith(FileTools.getFileSeparator()))
					{
						exportFileName = path + filenameWithoutExt + ".stl";
					} else
					{
						exportFileName = path + FileTools.getFileSeparator() + filenameWithoutExt + ".stl";
					}
					File output = new File(exportFileName);
	
					// Missing parent folders are created before writing.
					File f = new File(exportFileName).getParentFile();
					if (f != null)
						f.mkdirs();
					StlFileWriter.writeSTL(meshF, null, indices, output);
					meshF = null; // help GC
					success = true;
	
				} catch (Exception ex)
				{
					
					// fall back to writing the untransformed mesh
					Point3f[] meshF = null;
					// The fallback writes the original mesh under an identity transform, so
					// vertices stay in model coordinates.
					int[] indices = null;
					meshF = new Point3f[sm.getMesh().length];
					indices = sm.getIndices();	
						
					Transform3D tfx = new Transform3D();
	                
					for (int i = 0; i < meshF.length; i++)
					{
						if (sm.getMesh()[i] != null)
						{
							meshF[i] = new Point3f(sm.getMesh()[i]);
							tfx.transform(meshF[i]);
						}
					}				
					exportFileName = path + FileTools.getFileSeparator() + filenameWithoutExt + ".stl";
					File output = new File(exportFileName);
	
					try
					{
						StlFileWriter.writeSTL(meshF, null, indices, output);
					} catch(Exception exx)
					{
			    		RxLogWriter.LOG.error(ex);
						JOptionPane.showMessageDialog(m_SurfaceAndRendererPanel.getTopmostFrame(),
								ex.getMessage(), ResImg3D.L_STLEXPORT_ERROR, JOptionPane.ERROR_MESSAGE);
					}
					meshF = null; // help GC
					success = true;
				}
	
			}
			else if (type == 3 && !exportALLasOne)
			{
				// PLY writes the model's surface overlay directly, without the shape transform; a
				// write error is shown to the user.
				if (path.endsWith(FileTools.getFileSeparator()))
				{
					exportFileName = path + filenameWithoutExt + ".ply";
				} else
				{
					exportFileName = path + FileTools.getFileSeparator() + filenameWithoutExt + ".ply";
				}
				File output = new File(exportFileName);
	
				File f = new File(exportFileName).getParentFile();
				if (f != null)
					f.mkdirs();
	
				try
				{
					PLYObjectJ3D.writeSurfaceScanAsPLY(sm.getCSurfaceOverlay(), output);
				} catch (Exception e)
				{
		    		RxLogWriter.LOG.catching(e);
					JOptionPane.showMessageDialog(m_SurfaceAndRendererPanel.getTopmostFrame(), 
							e.getMessage(), "PLY file export failed.", JOptionPane.ERROR_MESSAGE);
				}				
				success = true;
			}

			if (success)
				return exportFileName;
			else
				return "";
		}
		return "";
	}

	
	/**
	 * Uses the owner image when the shape has one; otherwise the image is fetched by id from the
	 * server without pixels or thumbnail.
	 */
	private boolean isCadCamSTL(ControllableShape3D selectedCS)
	{
		CImage ownerImage = getCImageForControllableShape(selectedCS);
		if (ownerImage != null)
			return ownerImage.isCadCamSTL();
		int imageId = getCImageIDForControllableShape(selectedCS);
		return isCadCamSTL(imageId);
	}

	
	
	/**
	 * A missing image or any exception yields false; exceptions are logged.
	 */
	private boolean isCadCamSTL(int imageId)
	{
		ImageInfo imInfo = new ImageInfo();
		imInfo.setImageID(imageId);
		CImage cimage = null;
		
		try {
			
		cimage = m_Img3DModule.m_App.getImagingProxy().getCImage(imInfo, false, false);
		return (cimage != null) ? cimage.isCadCamSTL() : false;
		} catch (RemoteException e) {
			RxLogWriter.LOG.catching(e);
	    } catch (Exception e) {
    		RxLogWriter.LOG.catching(e);
		}
		return false;
	}


	/**
	 * Prefers the image controller's image and falls back to the current scan.
	 */
	@Override
	public CImage getCurrentImage()
	{
		CImage cimage = m_ImageController.getCImage();
		if ((cimage == null) && (m_SurfaceController.getCurrentScan() != null))
			cimage = m_SurfaceController.getCurrentScan();
		return cimage;
	}


	/**
	 * Gives the renderer the whole module size and marks it maximized.
	 */
	@Override
	protected void maximizeR()
	{
		Dimension maxsize = m_Img3DModule.getMaxSize();
		int w = (int)maxsize.getWidth();
		int h = (int)maxsize.getHeight();

		m_SurfaceAndRendererPanel.maximizeR(new Dimension(w, h));
		m_RendererPanel.setIsMaximized(true);
	}


	/**
	 * Restores the split at module size, giving the renderer space only when needsVolumeRenderer
	 * is true.
	 */
	protected void restorePanels(boolean keepWindowOption, boolean keepMaxButton)
	{
		Dimension maxsize = m_Img3DModule.getMaxSize();
		int w = (int)maxsize.getWidth();
		int h = (int)maxsize.getHeight();

		m_SurfaceAndRendererPanel.restorePanels(new Dimension(w, h), needsVolumeRenderer());
		m_RendererPanel.setIsMaximized(false);
	}


	@Override
	public void setSizes()
	{
		Dimension size = m_Img3DModule.getMaxSize();
		componentResized(size);
	}


	// lays out m_SurfaceAndRendererPanel for the given size
	private void componentResized(Dimension size) {
		// The FiFo height follows the new size before the split is laid out again; the canvas is
		// revalidated only when it exists.
		int w = (int) size.getWidth();
		int h = (int) size.getHeight();

		if (m_PanelFiFo != null) m_PanelFiFo.setMaxSize(h);

		m_SurfaceAndRendererPanel.restorePanels(new Dimension(w, h), needsVolumeRenderer());
		revalidate();
		if (m_Canvas != null) m_Canvas.revalidate();
	}


	@Override
	public void setDefaultEditState()
	{
	}


	@Override
	public void updateViews() {
	}


	/**
	 * Resets the canvas camera, then recomputes view and clip planes.
	 */
	@Override
	public void resetView()
	{
		m_Canvas.resetCamera();
		m_Canvas.updateViewAndClipPlanes();
	}


	/**
	 * Fills viewmenu with radio items for saved views, grouped as user views, then TA, R and L,
	 * with a separator before each group that follows a non-empty one. Type 4 views named a:b:c
	 * are used when b is TA or ends with L or R; type 1 views named text:S are user views. In
	 * delete mode items delete their view, otherwise they apply it.
	 */
	public void setViews(LinkedList<CView3d> vlist, JPopupMenu viewmenu, boolean deletemode)
	{
		final SurfaceScanUI myself = this;
		AbstractAction menuaction;
		JRadioButtonMenuItem menuItem;

		String text = null;
		String key = null;
		boolean add = false;

		Hashtable <String, Vector<JRadioButtonMenuItem> > itemlisthash = new Hashtable<String, Vector<JRadioButtonMenuItem>>();
		Vector<JRadioButtonMenuItem> itemlist;

		for (CView3d aview : vlist)
		{
			final CView3d menuview = aview;
			add = false;
			if (aview.getViewType() == 4)
			{
				// E.g. Upper:TA:3 becomes Upper, the axial label and : 3 under key TA, and X:1R:2
				// becomes X Right: 2 under R.
				String[] viewattr = aview.getViewName().split(":");
				text = viewattr[1];
				if (text.equals("TA"))
				{
					key = text;
					text = viewattr[0] + " " + ResImg3D.L_AXIAL + ": " + viewattr[2];
					add = true;
				}
				else if (text.endsWith("L"))
				{
					key = "L";
					text = viewattr[0] + " Left: " + viewattr[2];
					add = true;
				}
				else if (text.endsWith("R"))
				{
					key = "R";
					text = viewattr[0] + " Right: " + viewattr[2];
					add = true;
				}

			}
			else if (aview.getViewType() == 1)
			{
				key = "user";
				String[] viewattr = aview.getViewName().split(":");
				if (viewattr.length > 1)
				{
					if (viewattr[1].equals(getUIKey()))
					{
						text = viewattr[0];
						add = true;
					}
					else
						add = false;
				}
			}

			if (add == true)
			{
				if  (deletemode)
				{
					menuaction = new AbstractAction(text)   {
						@Override
						public void actionPerformed(ActionEvent e)
						{
							myself.deleteView(menuview);
						}
					};
				}
				else
				{
					menuaction = new AbstractAction(text)   {
						@Override
						public void actionPerformed(ActionEvent e)
						{
							myself.setView(0, menuview, true, true);
						}
					};
				}

				menuItem = new JRadioButtonMenuItem(menuaction);

				if (key != null)
				{
					if (!itemlisthash.containsKey(key))
					{
						itemlist = new Vector<JRadioButtonMenuItem>();
						itemlisthash.put(key, itemlist);
					}
					else
						itemlist = itemlisthash.get(key);
					itemlist.add(menuItem);
				}
			}
		}

		boolean flag1 = true; // no group added yet, so no separator needed

		// user views
		key = "user";
		if (itemlisthash.containsKey(key))
		{
			itemlist = itemlisthash.get(key);
			for (JRadioButtonMenuItem menu_item : itemlist)
				viewmenu.add(menu_item);
			flag1 = false;
		}

		// TA views
		key = "TA";
		if (itemlisthash.containsKey(key))
		{
			// A separator is added only when an earlier group was added.
			if (flag1 == false) viewmenu.addSeparator();
			itemlist = itemlisthash.get(key);
			for (JRadioButtonMenuItem menu_item : itemlist)
				viewmenu.add(menu_item);
			flag1 = false;
		}

		// R
		key = "R";
		if (itemlisthash.containsKey(key))
		{
			if (flag1 == false) viewmenu.addSeparator();
			itemlist = itemlisthash.get(key);
			for (JRadioButtonMenuItem menu_item : itemlist)
				viewmenu.add(menu_item);
			flag1 = false;
		}

		// L
		key = "L";
		if (itemlisthash.containsKey(key))
		{
			if (flag1 == false) viewmenu.addSeparator();
			itemlist = itemlisthash.get(key);
			for (JRadioButtonMenuItem menu_item : itemlist)
				viewmenu.add(menu_item);
			flag1 = false;
		}
	}


	@Override
	public void onMeasureMode(boolean enabled, int type) {}


	/**
	 * Removes the view from cube 0; type 4 views also call updateViews, which is empty here.
	 */
	@Override
	public void deleteView(CView3d view)
	{
		m_ImageController.removeVoxelCubeView(0, view.getViewName());
		if (view.getViewType() == 4) updateViews();
	}


	@Override
	public Model2D getCurrentModel2D()
	{
		return m_CurrentModel2D;
	}


	/**
	 * Deletes only when a current 2D model exists and reports a view type; the view is looked up
	 * by this UI's key and the model's annotation number.
	 */
	@Override
	public void deleteCurrentModel2D()
	{
		if ((m_CurrentModel2D != null) && m_CurrentModel2D.viewType() == true)
		{
			CView3d view = m_Controller.getView(getUIKey(), m_CurrentModel2D.getAnnotationNumber());
			deleteView(view);
		}
	}


	public void setGenerationState(boolean state)
	{

	}


	@Override
	public LinkedList<ViewAttrib> getViewAttributes(int cube, boolean generate3DImage) {
		return null;
	}


	@Override
	public LinkedList<Object> getPopupButtonList()
	{
		return m_ButtonList;
	}


	@Override
	public ActionController getController()
	{
		return m_Controller;
	}


	@Override
	protected ArrayList<Integer> getVisiblePanelPositions(String key) 
	{
		return null;
	}


	/**
	 * The key S identifies this UI in control panel registration, module changes and saved user
	 * view names.
	 */
	@Override
	public String getUIKey()
	{
		return "S";
	}


	@Override
	public void setView(int cube, CView3d view, boolean createview, boolean setsliders)
	{

	}


	// callback for screenshot thread
	public LinkedList<CDecodedImage> onProfaceQuickshot(BufferedImage buffimage)
	{
		// A null image returns at once. Otherwise the call waits for any earlier generation
		// thread, then starts one that wraps the image in a photo-type 2D snapshot CImage with
		// pixel size from the canvas scale and passes it to process2DImage; the method itself
		// returns null.
		if (buffimage == null) 
		{
			RxLogWriter.LOG.debug("SurfaceScanUI:onProfaceQuickshot:null image");
			return null;
		}

		if ((m_GeneratePrintImages != null) &&  (m_GeneratePrintImages.isAlive())) 
		{
			try {
				// An interrupt while waiting is ignored and the new thread starts anyway.
				m_GeneratePrintImages.join();
			} catch (InterruptedException e1) {
			}
		}

		// generate a CDecodedImage from the snapshot in a background thread
		m_GeneratePrintImages = new Thread(new Runnable() {
			@Override
			public void run() {
				m_PrintedCDimages = new LinkedList<CDecodedImage>();
				CImage curimage = new CImage(new ImageInfo(), null);

				ImageInfo imageInfo = new ImageInfo(curimage.getImageInfo());
				imageInfo.setImageID(0);
				imageInfo.setImageType(CImage.TYPE_PHOTO);
				imageInfo.setImageSubType(CImage.IST_2D_SNAPHSOT);
				double dscale = m_Canvas.getScaleFor2DSnapshot();
				// The scale is truncated to an int, e.g. 2.7 becomes 2.
				imageInfo.setPixelSize((int) dscale);
				CImage cimage = new CImage(imageInfo, null);

				LinkedList<ImageAttrib> attributes = curimage.cloneAttributes();
				cimage.setAttributes(attributes);
				cimage.replaceAttribute(CImage.AT_SOURCE_IMAGE_ID, curimage.getImageInfo().getImageID());
				cimage.replaceAttribute(CImage.AT_SNAPSHOT_TYPE, 13);

				LinkedList<ImageParam> imageParams = curimage.getImageParams();
				cimage.setImageParams(imageParams);

				CDecodedImage cimage1 = new CDecodedImage(cimage);
				cimage1.setImage(buffimage);
				// An image with zero width or height clears the list and stops before processing.
				if ((buffimage.getHeight() <= 0) || (buffimage.getWidth() <= 0) || (cimage1 == null))
				{
					m_PrintedCDimages = null;
					return;
				}

				m_PrintedCDimages.add(cimage1);
				m_Img3DModule.process2DImage(m_PrintedCDimages, true, null, false, true, false);
				m_PrintedCDimages = null;
			}
		});
		m_GeneratePrintImages.start();

		// Polls every 100 ms while the generation thread runs, for at most 89 rounds as count goes
		// from 10 to 99, and then returns.
		Thread checkthread = new Thread(new Runnable() {
			@Override
			public void run() {
				int count = 10;
				try {
					while (count != 99) {
						Thread.sleep(100L);
						count++;
						if ((m_GeneratePrintImages == null) || (m_GeneratePrintImages.isAlive() == false))
							break;
					}
					if ((m_GeneratePrintImages == null) || (m_GeneratePrintImages.isAlive() == false))
						return;
				}
				catch (Exception ex) {
				}
			}
		});
		checkthread.start();

		return null;
	}


	/**
	 * After the base handling, id 70 captures one snapshot: black background, pause, canvas asked
	 * for a snapshot and redraw, pause, gradient back. The first captured image goes to the
	 * snapshot processing; nothing happens if none arrived.
	 */
	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent me) {
		super.actionModeChangePerformed(me);
		int mode = me.getID();


		if ((mode == 70))
		{
			m_Print2DSnapshots = new ArrayList<BufferedImage>();

			m_Background.setImage(m_BlackBackground);

			// Both 300 ms pauses run on the calling thread, between the background swaps and the
			// capture.
			try {
				Thread.sleep(300);
			} catch (Exception ex){};

			m_Canvas.setGenerateSnapshot(true);
			m_Canvas.updateViewAndClipPlanes();

			try {
				Thread.sleep(300);
			} catch (Exception ex){};
			m_Background.setImage(m_GradientBackground);

			if (m_Print2DSnapshots.size() <= 0) // no snapshot was created by the canvas
			{
				return; 
			}

			BufferedImage buffimage = m_Print2DSnapshots.get(0);
			onProfaceQuickshot(buffimage);
			m_Print2DSnapshots = null;
		}
	}


	/**
	 * With the renderer toggle on, shows the renderer group and relays out with the renderer; with
	 * it off, hides the group and maximizes the canvas side. The snapshot button state is updated
	 * either way.
	 */
	private void changeModulePanel()
	{
		if (m_ShowRendButton.isSelected())
		{
			if (m_SurfaceRenderingToolsPanel != null) m_SurfaceRenderingToolsPanel.setVisible(true);
			setSizes();
			if (m_RendereringEnabled)
			{
				m_RendererPanel.setIsMaximized(false);
				m_RendererPanel.updateJava3D();
			}
		}
		else if (!m_ShowRendButton.isSelected())
		{
			if (m_SurfaceRenderingToolsPanel != null) m_SurfaceRenderingToolsPanel.setVisible(false);
			Dimension maxsize = m_Img3DModule.getMaxSize();
			int w = (int)maxsize.getWidth();
			int h = (int)maxsize.getHeight();
			m_SurfaceAndRendererPanel.maximizeS(new Dimension(w, h));
		}
		updateRenderingSnapshotButtonEnabledState();
	}


	/**
	 * Enabled only when an image exists and the renderer toggle is selected.
	 */
	private void updateRenderingSnapshotButtonEnabledState()
	{
		if (m_ButtonCreateRenderingSnapshot != null)
			m_ButtonCreateRenderingSnapshot.setEnabled(m_ImageController.imageAvailable() && m_ShowRendButton.isSelected());
	}


	/**
	 * Order: buttons, sliders, shape tool, object browsers, sizes; resetButtons sets the renderer
	 * toggle that setSizes then reads for the split.
	 */
	private void resetModuleControls()
	{
		resetButtons();
		resetSliders();
		resetShapeTool();
		resetObjectBrowsers();
		setSizes();
	}


	private void resetObjectBrowsers()
	{
		m_SurfaceController.updateSurfaceModels();
		m_SurfaceController.updateMeasurements();
	}


	/**
	 * Returns the canvas to view mode with path ROI and brush size 40, and clears mode and measure
	 * toggles with setSelected, which fires no action events. The gizmo is hidden and the renderer
	 * toggle is selected exactly when an image is available.
	 */
	private void resetButtons()
	{
		m_Canvas.setPBSize(40);
		m_Canvas.clearROI();
		m_Canvas.setGUIMode(RxCanvas3D.GUIMode.VIEW);
		m_Canvas.setROIType(RxCanvas3D.ROIType.GENERAL_PATH);

		m_POIMeasureButton.setSelected(false);
		m_PolylineMeasureButton.setSelected(false);
		m_AngleMeasureButton.setSelected(false);
		if (m_2SurfaceMeasureButton != null) m_2SurfaceMeasureButton.setSelected(false);
		m_TrimPaintbrush.setSelected(false);
		if (m_ROIPaintbrush != null) m_ROIPaintbrush.setSelected(false);
		if (m_ROIEraserPaintbrush != null) m_ROIEraserPaintbrush.setSelected(false);
		if (m_ROIButton != null) m_ROIButton.setSelected(false);
		if (!m_IsViewer) setShowDeviationMap(false, false);
		m_MoveButton.setSelected(false);

		// hide the rotation tool
		BitSet mask = m_RotationToolSwitch.getChildMask();
		mask.set(m_RotationToolSwitch.indexOfChild(m_RotationToolTransformGroup), false);
		m_RotationToolSwitch.setChildMask(mask);

		boolean isAvailable = m_ImageController.imageAvailable();
		m_ShowRendButton.setEnabled(isAvailable);
		m_ShowRendButton.setSelected(isAvailable);
		if (m_SurfaceRenderingToolsPanel != null) m_SurfaceRenderingToolsPanel.setVisible(isAvailable);

		// Same adjust-panel and overlay-offset rules as in updateSurfaceModels.
		boolean profaceExists = false;
		boolean hasTexturedModels = false;
		if (m_SurfaceController.hasSurfaceModels())
		{
			for (SurfaceModel sm : m_SurfaceController.getSurfaceModels())
			{
				if (sm.getCSurfaceOverlay().getType() == 8) profaceExists = true;
				if (sm.getTextureSupport()) hasTexturedModels = true;
			}
		}
		m_SurfaceAdjustPanel.setVisible(hasTexturedModels);
		if (m_ButtonSaveOverlayOffset != null) m_ButtonSaveOverlayOffset.setEnabled(profaceExists);

		// Applies the renderer toggle just set to the panel layout.
		changeModulePanel();

		// Renderer buttons, sliders and planes are refreshed only when a renderer panel exists.
		if (m_RendererPanel != null)
		{
			updateRendButtonStates();
			updateRendSliderValues();
			updateRenderingPlaneVisibility();
			if (m_RendThresholdSlider != null) m_RendThresholdSlider.requestFocus();
		}
		m_Img3DModule.enableProFaceButtons(true);
	}


	/**
	 * Zeroes and disables all sliders unless the selected or only shape's model supports texture,
	 * in which case its contrast, brightness and sharpen are loaded and the sliders enabled.
	 * Setters run without listeners, and labels are set explicitly because setters skip unchanged
	 * values.
	 */
	private void resetSliders()
	{
		ControllableShape3D cs = getSelectedOrOnlyShape();
		m_Contrast = 0;
		m_Brightness = 0;
		m_Sharpen = 0;
		m_ContrastSlider.setEnabled(false);
		m_BrightnessSlider.setEnabled(false);
		m_SharpenSlider.setEnabled(false);
		if (cs != null)
		{
			SurfaceModel sm = (SurfaceModel) cs.getUserData();
			if (sm.getTextureSupport())
			{
				m_Contrast = sm.getContrast();
				m_Brightness = sm.getBrightness();
				m_Sharpen = sm.getSharpen();
				m_ContrastSlider.setEnabled(true);
				m_BrightnessSlider.setEnabled(true);
				m_SharpenSlider.setEnabled(true);
			}
		}
		setSharpen(m_Sharpen);
		m_SharpenLabel.setText(Integer.toString(m_Sharpen));
		setContrast(m_Contrast);
		m_ContrastLabel.setText(Integer.toString(m_Contrast));
		setBrightness(m_Brightness);
		m_BrightnessLabel.setText(Integer.toString(m_Brightness));
	}


	/**
	 * A fresh ShapeTool drops the previous model binding; all shape tool buttons return to off or
	 * disabled.
	 */
	private void resetShapeTool()
	{
		createShapeTool();
		m_ShapeToolButton.setSelected(false);
		m_ShapeToolBeforeAfterButton.setSelected(false);
		m_ShapeToolUndoButton.setEnabled(false);
		m_ShapeToolRedoButton.setEnabled(false);
		m_ShapeToolRevertButton.setEnabled(false);
	}


	/**
	 * Only id 3 is handled. savedModuleKey is empty, so equalOrigin is false and activation
	 * depends only on the changed key being S; any other key deactivates this view.
	 */
	@Override
	public void moduleChangePerformed(ModuleChangeEvent ie)
	{
		switch (ie.getID())
		{
		case 3:
			String changedModuleKey = ie.getModuleKey();
			String savedModuleKey = "";

			boolean equalDestination = getUIKey().equals(changedModuleKey);
			boolean equalOrigin = getUIKey().equals(savedModuleKey);
			if (equalDestination && !equalOrigin) {
				if (m_Canvas == null) {
					// first activation: create the virtual world
					setVisible(true);
					createVirtualWorld();
				}

				// On activation the renderer and canvas go into the split panel and the renderer
				// gets this UI's maximize and restore actions; deactivation removes those actions
				// and clears the generation state.
				m_SurfaceAndRendererPanel.addPanels(m_RendererPanel, m_Canvas);
				m_RendererPanel.addMaximizeButton(m_ActionMaxR, m_ActionRestore);

				resetModuleControls();
				m_Controller.setGenerationState(getUIKey(), m_ImageController.imageAvailable());
			}
			else if (!equalDestination) {
				RxLogWriter.LOG.debug("SurfaceScanUI moduleChangePerformed");

				setVisible(false);
				m_RendererPanel.removeMaximizeButton(m_ActionMaxR, m_ActionRestore);

				m_Controller.setGenerationState(getUIKey(), false);
			}
			break;
		}
	}


	@Override
	public void hideSubmodule() {}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void showSubmodule() {
	}


	/**
	 * Clears all renderer planes, then updates the renderer.
	 */
	@Override
	protected void updateRenderingPlaneVisibility() {
		m_RendererPanel.onClearAllPlanes();
		m_RendererPanel.update();
	}


	/**
	 * Saves pan and tilt, captures five snapshots at pan offsets 90, 45, 0, -45 and -90 from the
	 * initial pan with the initial tilt on a black background, then restores background and
	 * camera. Each capture becomes its own printable group, at most five.
	 */
	@Override
	protected void setPrintablePanels() {
		// Show printable panels with multi directions independent from user
		// controlled rendering angle
		m_Print2DSnapshots = new ArrayList<BufferedImage>();
		double pan = m_Canvas.getCamPan();
		double tilt = m_Canvas.getCamTilt();
		m_Background.setImage(m_BlackBackground);
		try {
			Thread.sleep(300);
		} catch (Exception e) {
		}
		;
		updateCamera(90.0);
		updateCamera(45.0);
		updateCamera(0.0);
		updateCamera(-45.0);
		updateCamera(-90.0);
		m_Background.setImage(m_GradientBackground);
		m_Canvas.setCamPan(pan);
		m_Canvas.setCamTilt(tilt);
		m_Canvas.updateViewAndClipPlanes();

		// Without any capture the dialog is not set up.
		if (m_Print2DSnapshots.size() <= 0) {
			return;
		}
		m_ViewSaveDlg.setActionController(m_Controller);

		// Groups are added only with a renderer panel, but the dialog is set up either way.
		if (m_RendererPanel != null) {
			IPrintablePanel[] panels1;
			if (m_Print2DSnapshots.size() > 0) {
				panels1 = new IPrintablePanel[1];
				panels1[0] = new SurfaceCanvasPrintablePanel(m_Print2DSnapshots.get(0));
				m_ViewSaveDlg.addPanelGroup(panels1, 1, true, false, true, false);
			}
			if (m_Print2DSnapshots.size() > 1) {
				panels1 = new IPrintablePanel[1];
				panels1[0] = new SurfaceCanvasPrintablePanel(m_Print2DSnapshots.get(1));
				m_ViewSaveDlg.addPanelGroup(panels1, 1, true, false, true, false);
			}
			if (m_Print2DSnapshots.size() > 2) {
				panels1 = new IPrintablePanel[1];
				panels1[0] = new SurfaceCanvasPrintablePanel(m_Print2DSnapshots.get(2));
				m_ViewSaveDlg.addPanelGroup(panels1, 1, true, false, true, false);
			}
			if (m_Print2DSnapshots.size() > 3) {
				panels1 = new IPrintablePanel[1];
				panels1[0] = new SurfaceCanvasPrintablePanel(m_Print2DSnapshots.get(3));
				m_ViewSaveDlg.addPanelGroup(panels1, 1, true, false, true, false);
			}
			if (m_Print2DSnapshots.size() > 4) {
				panels1 = new IPrintablePanel[1];
				panels1[0] = new SurfaceCanvasPrintablePanel(m_Print2DSnapshots.get(4));
				m_ViewSaveDlg.addPanelGroup(panels1, 1, true, false, true, false);
			}
		}
		m_ViewSaveDlg.setupDialog();
		m_Print2DSnapshots = null;

	}


	/**
	 * Sets pan to the initial pan plus the offset, e.g. 180 and -45 give 135, keeps the initial
	 * tilt, redraws, waits, requests a snapshot, redraws and waits again; each call takes about
	 * 600 ms on the calling thread.
	 */
	private void updateCamera(double pan) {
		m_Canvas.setCamPan(m_Canvas.getInitPan() + pan);
		m_Canvas.setCamTilt(m_Canvas.getInitTilt());
		m_Canvas.updateViewAndClipPlanes();
		try {
			Thread.sleep(300);
		} catch (Exception e) {
		}
		;
		m_Canvas.setGenerateSnapshot(true);
		m_Canvas.updateViewAndClipPlanes();
		try {
			Thread.sleep(300);
		} catch (Exception e) {
		}
		;
	}


	@Override
	public void setVisible(boolean aFlag) {
		super.setVisible(aFlag);
	}


	/**
	 * Returns the SlicePanel of the given CubeOrientation Direction.
	 * 
	 * @param dir
	 *            CubeOrientation Direction
	 * @return SlicePanel
	 */
	@Override
	public SlicePanel getPanel(final Object dir) {
		// X and Z give null; every other direction, Y included, throws IllegalArgumentException.
		if (dir == CubeOrientation.DIR_X)
			return null;
		if (dir == CubeOrientation.DIR_Z)
			return null;
		throw new IllegalArgumentException();
	}


	/**
	 * 0 for X, Y and Z; any other direction throws IllegalArgumentException.
	 */
	@Override
	public int getSlice(final Object dir) {
		if (dir == CubeOrientation.DIR_X)
			return 0;
		if (dir == CubeOrientation.DIR_Y)
			return 0;
		if (dir == CubeOrientation.DIR_Z)
			return 0;
		throw new IllegalArgumentException();
	}


	@Override
	public int getHelpCode() {
		return 0;
	}


	/**
	 * Delegates to SurfaceFitting when it exists.
	 */
	@Override
	public void saveOverlayOffset() {
		if (m_SurfaceFitting != null)
			m_SurfaceFitting.saveOverlayOffset();

	}


	/**
	 * Finds the model of the picked node (the last match wins) and adds the point to the current
	 * annotation, tagged with that model's overlay id. For two-surface measurements the first
	 * picked surface is hidden so the second can be picked, and shown again with the next vertex.
	 * A finishing pick in measure mode clears the measure toggles and hands the annotation to the
	 * controller.
	 */
	public void addMeasurementVertex(Point3d intersectionPoint, Node node,
			boolean finishMeasurement) {
		ArrayList<ControllableShape3D> shapes = getAllShapes();
		SurfaceModel sm = null;
		for (ControllableShape3D pickedShape : shapes) {
			if (node.equals(pickedShape.getShape3D())) {
				sm = (SurfaceModel) pickedShape.getUserData();
			}
		}
		// Picks on a node that belongs to no shape are ignored, even when finishing.
		if (sm != null) {
			boolean doNotAddVertex = false;
			// A polyline is finished by a pick whose point is not added.
			if (finishMeasurement && m_CurrentMeasurement != null && m_CurrentMeasurement.getType() == 62) {
				doNotAddVertex = true;
			}
			if (m_CurrentMeasurement != null && !doNotAddVertex) {
				// Coordinates are stored as ints in thousandths, truncated toward zero; e.g. x =
				// 12.3456 becomes 12345.
				m_CurrentMeasurement.addVertex((int) (intersectionPoint.x * 1000),
						(int) (intersectionPoint.y * 1000), (int) (intersectionPoint.z * 1000));
				m_CurrentMeasurement.getVertices().getLast().setSurfaceOverlayID(sm.getCSurfaceOverlay().getId());

				// Measurement between two surfaces: hide the picked surface
				// after the first vertex
				if (m_CurrentMeasurement.getType() == 66) {
					if (m_CurrentMeasurement.getVertices().size() == 1) {
						sm.setVisible(false);
					} else {
						// Later vertex, make the first surface visible again
						int id = m_CurrentMeasurement.getVertices().getFirst().getSurfaceOverlayID();
						for (SurfaceModel firstSm : m_SurfaceController.getSurfaceModels()) {
							if (firstSm.getCSurfaceOverlay().getId() == id) {
								firstSm.setVisible(true);
							}
						}

					}
				}
				m_Controller.updateSurfaceModels();
			}
			// Finishing resets all measure toggles without firing their actions, so the canvas is
			// set to view mode here directly.
			if (m_Canvas.getGUIMode() == RxCanvas3D.GUIMode.MEASURE && finishMeasurement) {
				m_POIMeasureButton.setSelected(false);
				m_PolylineMeasureButton.setSelected(false);
				m_AngleMeasureButton.setSelected(false);
				if (m_2SurfaceMeasureButton != null) {
					m_2SurfaceMeasureButton.setSelected(false);
				}
				m_Canvas.setGUIMode(RxCanvas3D.GUIMode.VIEW);
				m_SurfaceController.addMeasurement(m_CurrentMeasurement);
				m_CurrentMeasurement = null;
			}
		}
	}


	/**
	 * Builds a complete two-vertex annotation of type 66 from two points and their overlay ids and
	 * adds it, without touching m_CurrentMeasurement or the canvas mode.
	 */
	public void addMeasurementUsingColorMap(int id1, Point3f point1, int id2, Point3f point2) {
		setShowMeasurements(true);
		CAnnotation anno = new CAnnotation(m_SurfaceController.getCurrentScan().getImageID(),
				66);

		anno.setColor(Color.BLUE);
		anno.setVisible(true);

		anno.setText(m_SurfaceController.generateMeasurementName(66));
		anno.addVertex((int) (point1.x * 1000), (int) (point1.y * 1000), (int) (point1.z * 1000));
		anno.getVertices().getLast().setSurfaceOverlayID(id1);
		anno.addVertex((int) (point2.x * 1000), (int) (point2.y * 1000), (int) (point2.z * 1000));
		anno.getVertices().getLast().setSurfaceOverlayID(id2);

		m_SurfaceController.addMeasurement(anno);
	}


	public ControllableShape3D getFittingGroupShape(SurfaceFitting.FITGroup group) {
		if (group.equals(SurfaceFitting.FITGroup.BEFORE))
			return m_SurfaceFitting.getGroupBefore();
		if (group.equals(SurfaceFitting.FITGroup.AFTER))
			return m_SurfaceFitting.getGroupAfter();
		return null;
	}


	/**
	 * Types 62 and 66 give the path length, 63 the angle, other types an empty string; e.g. 12.34
	 * is shown as 12.3 mm.
	 */
	public String getMeasurementValue(CAnnotation anno) {
		DecimalFormat angleFormat = new DecimalFormat("##.# °"); // $NON-NLS-1$
		DecimalFormat distanceFormat = new DecimalFormat("##.# mm"); // $NON-NLS-1$
		String value = ""; //$NON-NLS-1$
		if (anno.getVertices() != null) {
			if (anno.getType() == 62 || anno.getType() == 66) {
				value = distanceFormat.format(getDistance(anno.getVertices()));
			} else if (anno.getType() == 63) {
				value = angleFormat.format(getAngle(anno.getVertices()));
			}
		}
		return value;
	}


	/**
	 * Angle at the second vertex between the directions to the first and third, in degrees, after
	 * moving each point into world space; e.g. (1,0,0), (0,0,0), (0,1,0) give 90. Needs at least
	 * three vertices.
	 */
	private double getAngle(LinkedList<AnnotationVertex> vertices) {
		LinkedList<Point3d> points = new LinkedList<Point3d>();
		for (AnnotationVertex vertex : vertices) {
			// Vertices are in thousandths of a millimeter, we need millimeters
			Point3d p = new Point3d(vertex.getX() / 1000.0, vertex.getY() / 1000.0, vertex.getZ() / 1000.0);
			// p is a point in model space, transform it to virtual world
			transformVertex(vertex.getSurfaceOverlayID(),p);
			points.add(p);
		}
		Vector3d vecBA = new Vector3d(points.get(0).getX() - points.get(1).getX(), points.get(0).getY() - points.get(1).getY(),
				points.get(0).getZ() - points.get(1).getZ());
		vecBA.normalize();
		Vector3d vecBC = new Vector3d(points.get(2).getX() - points.get(1).getX(), points.get(2).getY() - points.get(1).getY(),
				points.get(2).getZ() - points.get(1).getZ());
		vecBC.normalize();
		double angle = vecBA.angle(vecBC) / Math.PI * 180.0d;
		return angle;
	}


	/**
	 * Sum of segment lengths after the world transform; e.g. (0,0,0), (3,4,0), (3,4,12) give 5 +
	 * 12 = 17. Fewer than two vertices give 0.
	 */
	private double getDistance(LinkedList<AnnotationVertex> vertices) {
		LinkedList<Point3d> points = new LinkedList<Point3d>();
		for (AnnotationVertex vertex : vertices) {
			// Vertices are in thousandths of a millimeter, we need millimeters
			Point3d p = new Point3d(vertex.getX() / 1000.0, vertex.getY() / 1000.0, vertex.getZ() / 1000.0);
			// p is a point in model space, transform it to virtual world
			transformVertex(vertex.getSurfaceOverlayID(),p);
			points.add(p);
		}
		double distance = 0.0;
		if (vertices.size() > 1) {
			for (int i = 0; i < (vertices.size() - 1); i++) {
				Point3d p1 = points.get(i);
				Point3d p2 = points.get(i + 1);
				distance += p2.distance(p1);
			}
		}
		return distance;
	}


	/**
	 * Applies the local-to-world transform of each shape whose model's overlay id matches; with no
	 * match the point stays in model coordinates.
	 */
	protected void transformVertex(int surfaceOverlayId,Point3d point) {
		ArrayList<ControllableShape3D> controlledShapes = getAllShapes();
		Transform3D tfx = new Transform3D();
		for (ControllableShape3D cs : controlledShapes) {
			if (cs != null && cs.getUserData() != null && cs.getUserData() instanceof SurfaceModel) {
				SurfaceModel sm = (SurfaceModel) cs.getUserData();
				if (sm.getCSurfaceOverlay().getId() == surfaceOverlayId) {
					tfx = cs.getLocalToVirtualWorld();
					tfx.transform(point);
				}
			}
		}
	}


	public RotationTool3D getRotationTool() {
		return m_RotationTool;
	}


	/**
	 * Copies the gizmo's shape-in-world transform onto the selected or only shape, then refreshes
	 * measurements; needs both a shape and a gizmo.
	 */
	public void updateShapeOrientation() {
		getSelectedOrOnlyShape().updateShapeTransformUsingRotationTool(m_RotationTool.getShapeInWorldTransform());
		m_SurfaceController.updateMeasurements();
	}


	protected CAnnotation getCurrentMeasurement() {
		return m_CurrentMeasurement;
	}


	protected ArrayList<CAnnotation> getMeasurements() {
		return m_SurfaceController.getMeasurements();
	}


	/**
	 * Reacts only to id 35 from a SurfaceController source, by reconciling shapes with
	 * updateSurfaceModels.
	 */
	@Override
	public void modelChangePerformed(ModelChangeEvent event) {

		int id = event.getID();
		if (id == 35) {
			if (event.getSource() instanceof SurfaceController) {
				updateSurfaceModels();
			}
		}

	}


	/**
	 * Shape tool callback: undo and redo follow the tool's active state and history, and the
	 * renderer redraws.
	 */
	@Override
	public void surfaceModified() {
		m_ShapeToolUndoButton.setEnabled(m_ShapeTool.isActive() && m_ShapeTool.canUndo());
		m_ShapeToolRedoButton.setEnabled(m_ShapeTool.isActive() && m_ShapeTool.canRedo());
		updateVolumeRendering(false);
	}


	@Override
	public void keyPressed(int keyCode, boolean shiftDown, boolean isAltDown) {
		;
	}


	@Override
	public void keyReleased(int keyCode) {
		;
	}



	/**
	 * Returns null when there are no models or none has a dirty cut, so nothing runs on leaving.
	 * Otherwise the Task saves each dirty model: image first without binary data, then the
	 * disabled triangle array, clearing the dirty flag only when both succeed.
	 */
	@Override
	public Task<Void> getOnLeaveModuleTask() {
		if (!m_SurfaceController.hasSurfaceModels())
			return null;

		boolean hasDirtyModels = false;
		for (SurfaceModel sm : m_SurfaceController.getSurfaceModels()) {
			hasDirtyModels |= sm.isCutDirty();
		}

		// If there are no models with dirty flags, exit with no Task
		// to execute
		if (!hasDirtyModels)
			return null;

		return new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				if (!m_SurfaceController.hasSurfaceModels()) {
					RxLogWriter.LOG.info("SurfaceScanUI.leaveModule: NO SURFACE MODELS"); //$NON-NLS-1$ 
					return null;
				}
				RxLogWriter.LOG.info("SurfaceScanUI start running leaveModule()"); //$NON-NLS-1$
				double max = 100.0;
				updateProgress(10.0, max);
				// Integer division: three models give increment 33, so progress goes 10, 33, 66,
				// 99.
				double increment = 100 / m_SurfaceController.getSurfaceModels().size();
				int i = 1;
				for (SurfaceModel sm : m_SurfaceController.getSurfaceModels()) {
					if (sm.isCutDirty()) {
						boolean succeeded = saveImageWithoutSendingBinaryData(sm);
						if (succeeded) {
							succeeded = saveDisabledTriangleArray(sm);
							if (succeeded) {
								sm.setIsCutDirty(false);
							}
						}
					}
					updateProgress(i * increment, max);
					i++;
				}
				RxLogWriter.LOG.info("SurfaceScanUI end running leaveModule()"); //$NON-NLS-1$
				return null;
			}
		};
	}


	/**
	 * Snapshot and overlay-offset buttons; empty for viewers or without a renderer.
	 */
	@Override
	protected List<AbstractButton> getAdditionalRendButtons() {
		return m_SurfaceScanUiRendButtons;
	}
} // end of class SurfaceScanUI
