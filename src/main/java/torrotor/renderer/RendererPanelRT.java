/*
 * Hosts a ray-traced 3D view of the loaded volume inside a Swing panel, with a side bar of view
 * buttons, a rendering-options button and a quick-slice slider. It listens for slice, action-mode,
 * module, annotation, image and model events and turns them into geometry and visibility changes
 * on the CubeRenderer scene and into flags on the RayTracingPanel. Handlers mostly set
 * m_NeedToTrace (re-run the ray tracer) or m_NeedToUpdateJava3D (rebuild only the overlay scene)
 * and then call update(), which repaints only when painting is not paused and no main image load
 * is running. Plane geometry for a view module is computed live only while that module's
 * generation flag is on; otherwise an entry in m_SliceGenerationNeeded is set and generate()
 * rebuilds the planes later. Volumes load on background threads started by setImageToRenderer and
 * addImageToRenderer, and painting stays paused until setInitDone or setGenerationState clears
 * m_PausePaint.
 */
package torrotor.renderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.HashMap;
import java.util.Hashtable;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.res.ui.ResUI;
import belsatec.tools.UsageTrackingTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.ImageChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeListener;
import torrotor.jawtracking.RxCanvas3D;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import ralradex.types.CLocalSettings;
import sellemex.surgery.SegmentRotationEntity;
import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.types.CView3d;
import sellemex.types.RawImage;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import javax.swing.BoxLayout;
import javax.swing.SwingConstants;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import ralradex.tools.RxLogWriter;
import sellemex.tools.ImageTools;
import sellemex.tools.Lut;
import sellemex.tools.PseudoColors;
import sellemex.types.SurfaceModel;
import sellemex.typesg.Overlay;
import java.util.LinkedList;
import java.util.Vector;
import torrotor.panoramic.SliceModelPanoramic;
import torrotor.renderer.attributes.ToggleAttr;
import sellemex.types.CBoneSegment;
import sellemex.types_3d.Constant3D;
import sellemex.typesg.View3d;
import torrotor.event.SliceChangeEvent;
import torrotor.panoramic.SliceModel;
import torrotor.tmj.SliceModelTMJ;
import sellemex.math.RxVector3;
import torrotor.renderer.attributes.PlanarShapeAttr;
import sellemex.math.RxMathUtils;
import java.util.Iterator;
import belsatec.implant.ModelChangeEvent;
import torrotor.event.ActionModeChangeEvent;
import torrotor.event.AnnotationChangeEvent;
import torrotor.event.ImageChangeEvent;
import torrotor.event.ModuleChangeEvent;
import torrotor.implant.ImplantPlanModel;
import torrotor.implant.OverlayModel;
import torrotor.jawtracking.JawTrackingController;
import torrotor.panoramic.AnnotationModel;
import torrotor.surfacescan.SurfaceController;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import ralradex.tools.RxTimeTools;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.surgery.SurgeryContainer;
import torrotor.surgery.SurgeryPlane;
import torrotor.surgery.SurgerySpinnerPanel;
import torrotor.tools.RotationTool3D;
import sellemex.surgery.SegmentAnnex;
import sellemex.tools.MeshObject;
import sellemex.tools.SurgeryOperators;
import sellemex.types.AnatomicLandmark;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.ISegmentTreeElem;

/*
 * Displays the rendered subject with texture renderer
 */

public class RendererPanelRT extends JPanel implements IPrintablePanel, SliceChangeListener, ActionModeChangeListener, ModuleChangeListener, AnnotationChangeListener, ImageChangeListener, ModelChangeListener {
	/**
	 * Center area of this panel; the ray tracing panel is not added in the constructor but on the
	 * first setCanvasSize call.
	 */
	JPanel m_CanvasPanel;
	/**
	 * The maximize and restore buttons get their actions from outside through addMaximizeButton,
	 * and setIsMaximized shows exactly one of the two.
	 */
	JButton m_ButtonMaximize, m_ButtonRestore, m_ButtonQuickshot, m_ButtonTools;
	/**
	 * Of these, the Front, Left and Right buttons receive listeners in the constructor, each
	 * calling setView with a fixed pan value.
	 */
	JButton m_ButtonControlSwing, m_ButtonControlObject, m_ButtonControlWorld, m_ButtonControlCamera, m_ButtonFront, m_ButtonLeft, m_ButtonRight;

	// Rend modes
	public static final int TEXTURE_RENDERING = 0, RAYTRACE_RENDERING = 1;
	// View modes
	private static final int EXPLORER = 0;
	private static final int PAN_CROSS_SEC = 1;
	private static final int TMJ = 2;
	private RxCanvas3D.GUIMode m_GUIMode = RxCanvas3D.GUIMode.VIEW; // Current GUI mode
	private static final int COMPARE = 3;
	private static final int SURGERY = 4;

	/**
	 * Chooses what happens to bone segments when surface overlays are refreshed in the surgery
	 * module: SURFACE attaches them as scene geometry, VOXEL detaches them.
	 */
	public enum VolumeRendMode {
		VOXEL, SURFACE
	}

	/**
	 * Starts as VOXEL, so segments stay detached until setVolumeRendMode switches to SURFACE.
	 */
	private VolumeRendMode m_VolumeRendMode = VolumeRendMode.VOXEL;

	/**
	 * Written by setIsMaximized and read by getIsMaximized.
	 */
	protected boolean m_IsMaximized;

	/**
	 * One flag per view module, switched by action-mode event 31 through setGenerationState; while
	 * a flag is false, slice events for that module only mark work as pending instead of
	 * recomputing planes.
	 */
	protected boolean m_GenerationStateExp = false;
	protected boolean m_GenerationStatePanSec = false;
	protected boolean m_GenerationStateTMJ = false;
	protected boolean m_GenerationStateCompare = false;
	protected boolean m_GenerationStateSurgery = false;
	/**
	 * Pending-regeneration flags indexed by module group: 0 explorer, 1 panoramic and
	 * cross-section, 2 TMJ, 3 compare, 4 surgery, as used by sliceChangePerformed, generationState
	 * and generationNeeded.
	 */
	private boolean[] m_SliceGenerationNeeded = new boolean[5];
	/**
	 * Key of the currently selected module, replaced on module-change event 3; starts as "E",
	 * which is also the only key for which canAttachJaws can return true.
	 */
	private String m_SelectedModule = "E";
	/**
	 * Per UI key, true when annotations changed while that module was not generating; annotation
	 * event 9 consumes the entry and resets it to false.
	 */
	protected HashMap<String, Boolean> m_AnnoGenerationNeeded = new HashMap<>();
	/**
	 * Set when region annotations arrive while the explorer is not generating, and cleared once
	 * annotation event 9 rebuilds the regions.
	 */
	protected boolean m_RegionGenerationNeeded = false;

	/**
	 * Toggled by action-mode event 85; while true, jaws are not attached and model events 15 and
	 * 17 drive the marker and segmentation display.
	 */
	private boolean m_JawSegmentationMode = false;

	/**
	 * Remembered user choice, so resetImage, doCrop and resetCropRawImage can restore overlay
	 * visibility after a rotated crop has hidden it.
	 */
	private boolean m_ShowAnnotationOverlaySelected = true;
	/**
	 * Passed through to onShowCrossSectionPlanes together with m_ImplantCentricMode; both are set
	 * by action-mode events 94 and 93.
	 */
	private boolean m_ShowTangentCrossSec = false;

	private boolean m_ImplantCentricMode = false;

	// Orientations
	private CrossCubeOrientation m_ExpOrientation;
	/**
	 * Each orientation is the first element of the matching array returned by the image controller
	 * in the constructor.
	 */
	private CrossCubeOrientation m_SurgeryOrientation;

	private CubeOrientation m_PanOrientation;

	/**
	 * Index 0 supplies the plane geometry in updateComparePlane, index 1 the compare transform
	 * handed to the ray tracer.
	 */
	private CrossCubeOrientation[] m_SuperimposeOrientations;

	// Renderers
	private CubeRenderer m_CubeRenderer;
	/**
	 * The actual ray tracing view; nearly every method here sets one of its need-to flags and asks
	 * it to repaint.
	 */
	public RayTracingPanel m_RayTracingPanel;
	/**
	 * Guards setCanvasSize so the ray tracing panel is added to the canvas panel only once.
	 */
	private boolean m_RayTracingPanelAdded;

	private JPanel m_BarPanel, m_QuickshotMaximizeRestorePanel, m_CropSliderPanel;
	/**
	 * Created and placed at the end of the bar panel by createProgressBar.
	 */
	public JProgressBar m_Progress;
	protected int m_CurrentRendMode = 2;

	/**
	 * The rendering-options dialog; a second click while it is showing does nothing, and it is
	 * hidden when the tools button's showing state changes.
	 */
	private RxDialog m_OpsDialog;

	// Objects
	protected JSlider m_SmoothingSlider;
	/**
	 * Only declared; the ray tracing setup uses the controllers below.
	 */
	private CImage m_CImageBinned;
	protected Img3DModule m_3DModule;
	protected ImageController m_ImageController;
	protected ActionController m_ActionController;

	// Threaded Renderers
	protected Runnable m_RendererRunnable = null;
	/**
	 * Background thread that loads the main volume; while it is alive, setImageToRenderer refuses
	 * to start another, and the runnable clears both references when it finishes.
	 */
	protected Thread m_RendererRunnableThread = null;
	/**
	 * Separate runnable and thread for extra volumes from addImageToRenderer, so a compare volume
	 * can load while the main one is still loading.
	 */
	protected Runnable m_RendererRunnable2 = null;
	protected Thread m_RendererRunnableThread2 = null;

	// 3D vars
	protected int m_TextureQuality = 1;
	/**
	 * Copied from the image controller by updateImageParameters and handed to setImage and
	 * addImage.
	 */
	protected int m_RendererFactor;
	/**
	 * Volume size in voxels per axis, filled by updateImageParameters; the plane setters divide
	 * corner points by these, so they must be set before any plane is computed.
	 */
	protected int m_XSize = 0;
	protected int m_YSize = 0;
	protected int m_ZSize = 0;
	/**
	 * m_InSetImageToRenderer makes update() skip repaints while the main volume loads; the flags
	 * are volatile because the loader thread writes them and the event thread reads them.
	 */
	public volatile boolean m_InSetImageToRenderer, m_InSetImageToRenderer2, m_InSetCImage, m_InSelectSubModule;
	/**
	 * Starts true so update() repaints nothing until setInitDone runs or setGenerationState turns
	 * on at least one module.
	 */
	private boolean m_PausePaint = true;

	/**
	 * Rotated copy of the image built by doCrop when the explorer orientation is not axis-aligned;
	 * null while the original image is displayed.
	 */
	protected RawImage m_CropRawImage = null;
	/**
	 * View-side choices toggled by action-mode event 28; they set the angles in changeView and the
	 * signs of the plane width and height vectors.
	 */
	protected boolean m_Left = true;
	protected boolean m_Up = true;
	protected boolean m_Front = true;
	/**
	 * Pixel size taken from the slice model on several slice events; section widths are divided by
	 * it, and it scales annotations and regions.
	 */
	protected double m_PixelSize = 1.0;
	/**
	 * Last crop origin and extent received from the slice model, compared by setCropValues to
	 * detect a real change.
	 */
	protected int m_CropOriginX = 0, m_CropOriginY = 0, m_CropOriginZ = 0;
	protected int m_CropX = 0, m_CropY = 0, m_CropZ = 0;

	/**
	 * Normalized crop box computed in doCrop; -1 on every axis means no crop has been applied.
	 */
	protected int m_CropMinX = -1, m_CropMinY = -1, m_CropMinZ = -1;
	protected int m_CropMaxX = -1, m_CropMaxY = -1, m_CropMaxZ = -1;

	/**
	 * The slider's listener is kept in a field so setCrop3DSlider can detach it while setting a
	 * value.
	 */
	private JSlider m_Crop3DviewSlider;
	private ChangeListener m_Crop3DviewSliderListener;

	/**
	 * Last annotation table per UI key, compared with incoming tables so the 3D annotations are
	 * rebuilt only when something differs.
	 */
	protected Hashtable<String, Hashtable<CView3d, CAnnotation>> m_Annotations = new Hashtable<String, Hashtable<CView3d, CAnnotation>>();

	private SegmentRotationEntity selectedSegmentsRotationEntity = null;
	/**
	 * When true, updateOverlays removes and skips overlays of type 8.
	 */
	private boolean m_hideProfaces;

	/**
	 * Same as the six-argument constructor with the side bar shown.
	 */
	public RendererPanelRT(Img3DModule img3DModule, ImageController imageCtrl, ActionController actionCtrl, CubeRenderer cubeRenderer, boolean createImplantControls) {
		this(img3DModule, imageCtrl, actionCtrl, cubeRenderer, createImplantControls, true);
	}

	/**
	 * Builds the ray tracing panel, the buttons, the bar panel and the quick-slice slider, and
	 * wires their listeners; the ray tracing panel itself enters the layout later through
	 * setCanvasSize.
	 */
	public RendererPanelRT(Img3DModule img3DModule, ImageController imageCtrl, ActionController actionCtrl, CubeRenderer cubeRenderer, boolean createImplantControls, boolean showBarPanel) {
		m_ImageController = imageCtrl;
		m_ActionController = actionCtrl;
		this.m_3DModule = img3DModule;

		// Only the first orientation of each controller array is used by this panel.
		CrossCubeOrientation[] expOrientations = m_ImageController.getExplorerOrientations();
		CrossCubeOrientation[] surgeryOrientations = m_ImageController.getSurgeryOrientations();
		CubeOrientation[] panOrientations = m_ImageController.getPanoramicOrientations();

		m_SuperimposeOrientations = m_ImageController.getCompareOrientations();
		m_ExpOrientation = expOrientations[0];
		m_SurgeryOrientation = surgeryOrientations[0];
		m_PanOrientation = panOrientations[0];
		// Renderers
		m_CubeRenderer = cubeRenderer;
		// The third argument is the negation of createImplantControls.
		m_RayTracingPanel = new RayTracingPanel(imageCtrl, m_CubeRenderer, !createImplantControls, this);
		m_RayTracingPanel.setLayout(new BorderLayout());
		m_RayTracingPanel.setInstanceId("RenderPanelRT");
		// The preview divisor is 3 when Img3DModule.m_UsePreview is set and 2 otherwise; a quality
		// setting of 0 below overrides it to 1.
		m_RayTracingPanel.m_Divisor = Img3DModule.m_UsePreview ? 3 : 2;
		// Quality is read from local setting 13: zero turns preview off and forces full
		// resolution, any other value keeps preview on with the divisor chosen above.
		m_RayTracingPanel.m_RendQual = CLocalSettings.getIntVal(13);
		if (m_RayTracingPanel.m_RendQual == 0) {
			m_RayTracingPanel.m_DoPreview = false; // always full resolution
			m_RayTracingPanel.m_Divisor = 1;
		} else {
			m_RayTracingPanel.m_DoPreview = true;
		}

		this.setLayout(new BorderLayout());
		this.setBackground(Color.BLACK);

		// Empty until setCanvasSize puts the ray tracing panel in its center.
		m_CanvasPanel = PanelFactory.createEmptyPanel(0);
		m_CanvasPanel.setBackground(Color.BLACK);
		m_CanvasPanel.setLayout(new BorderLayout());

		// bar panel
		m_BarPanel = PanelFactory.createEmptyPanel(1);
		// The bar panel stacks, top to bottom, a strut, the quickshot/maximize/restore group, the
		// tools button, the three view buttons and the quick-slice slider.
		m_BarPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_BarPanel.setOpaque(false);

		// buttons
		m_ButtonMaximize = UITools.createButton(null, ResUI.loadIcon("i_expand_primary.png"), ResUI.loadIcon("i_expand_selected.png"), ResUI.loadIcon("i_expand_selected.png"), ResImg.TIP_IMAGE_MAXIMIZE, "ResImg.TIP_IMAGE_MAXIMIZE", true);
		UsageTrackingTools.register(m_ButtonMaximize, "ResImg.TIP_IMAGE_MAXIMIZE", "RendererPanelRT");
		m_ButtonRestore = UITools.createButton(null, ResUI.loadIcon("i_decrease_primary.png"), ResUI.loadIcon("i_decrease_selected.png"), ResUI.loadIcon("i_decrease_selected.png"), ResImg.TIP_IMAGE_RESTORE, "ResImg.TIP_IMAGE_RESTORE", true);
		UsageTrackingTools.register(m_ButtonRestore, "ResImg.TIP_IMAGE_RESTORE", "RendererPanelRT");
		m_ButtonTools = UITools.createButton(null, ResUI.loadIcon("i_browser_settings_primary.png"), ResUI.loadIcon("i_browser_settings_selected.png"), ResUI.loadIcon("i_browser_settings_selected.png"), ResImg3D.L_SET_RENDERING_OPTIONS, "ResImg3D.L_SET_RENDERING_OPTIONS", true);
		UsageTrackingTools.register(m_ButtonTools, "ResImg3D.L_SET_RENDERING_OPTIONS", "RendererPanelRT");
		m_ButtonQuickshot = UITools.createButton(null, ResUI.loadIcon("i_camera_primary.png"), ResUI.loadIcon("i_camera_selected.png"), ResUI.loadIcon("i_camera_selected.png"), ResImg3D.TIP_QUICKSHOT, "ResImg3D.TIP_QUICKSHOT", true);
		UsageTrackingTools.register(m_ButtonQuickshot, "ResImg3D.TIP_QUICKSHOT", "RendererPanelRT");

		// These four control buttons share one icon set and differ only in tooltip and tracking
		// key.
		m_ButtonControlSwing = UITools.createButton(null, ResImg.loadIcon("i_show_ip_toolbar_16.png"), ResImg.loadIcon("i_show_ip_toolbar_16_h.png"), ResImg.loadIcon("i_show_ip_toolbar_16_s.png"), "Swing Control", "Swing Control", true);
		UsageTrackingTools.register(m_ButtonControlSwing, "Swing Control", "RendererPanelRT");
		m_ButtonControlObject = UITools.createButton(null, ResImg.loadIcon("i_show_ip_toolbar_16.png"), ResImg.loadIcon("i_show_ip_toolbar_16_h.png"), ResImg.loadIcon("i_show_ip_toolbar_16_s.png"), "Object Control", "Object Control", true);
		UsageTrackingTools.register(m_ButtonControlObject, "Object Control", "RendererPanelRT");
		m_ButtonControlWorld = UITools.createButton(null, ResImg.loadIcon("i_show_ip_toolbar_16.png"), ResImg.loadIcon("i_show_ip_toolbar_16_h.png"), ResImg.loadIcon("i_show_ip_toolbar_16_s.png"), "World Control", "World Control", true);
		UsageTrackingTools.register(m_ButtonControlWorld, "World Control", "RendererPanelRT");
		m_ButtonControlCamera = UITools.createButton(null, ResImg.loadIcon("i_show_ip_toolbar_16.png"), ResImg.loadIcon("i_show_ip_toolbar_16_h.png"), ResImg.loadIcon("i_show_ip_toolbar_16_s.png"), "Camera Control", "Camera Control", true);
		UsageTrackingTools.register(m_ButtonControlCamera, "Camera Control", "RendererPanelRT");

		// View buttons whose actions are attached further down in the constructor.
		m_ButtonLeft = UITools.createButton(null, ResImg.loadIcon("i_view_left_16.png"), ResImg.loadIcon("i_view_left_16_s.png"), ResImg.loadIcon("i_view_left_16_s.png"), "Left View", "ResOrtho.TIP_VIEW_LEFT", true);
		UsageTrackingTools.register(m_ButtonLeft, "ResOrtho.TIP_VIEW_LEFT", "RendererPanelRT");
		m_ButtonFront = UITools.createButton(null, ResImg.loadIcon("i_view_front_16.png"), ResImg.loadIcon("i_view_front_16_s.png"), ResImg.loadIcon("i_view_front_16_s.png"), "Front View", "ResOrtho.TIP_VIEW_FRONT", true);
		UsageTrackingTools.register(m_ButtonFront, "ResOrtho.TIP_VIEW_FRONT", "RendererPanelRT");
		m_ButtonRight = UITools.createButton(null, ResImg.loadIcon("i_view_right_16.png"), ResImg.loadIcon("i_view_right_16_s.png"), ResImg.loadIcon("i_view_right_16_s.png"), "Right View", "ResOrtho.TIP_VIEW_RIGHT", true);
		UsageTrackingTools.register(m_ButtonRight, "ResOrtho.TIP_VIEW_RIGHT", "RendererPanelRT");

		// Transparent buttons so the black bar background shows through.
		m_ButtonMaximize.setOpaque(false);
		m_ButtonRestore.setOpaque(false);
		m_ButtonQuickshot.setOpaque(false);
		m_ButtonTools.setOpaque(false);

		m_ButtonControlSwing.setOpaque(false);
		m_ButtonControlObject.setOpaque(false);
		m_ButtonControlWorld.setOpaque(false);
		m_ButtonControlCamera.setOpaque(false);

		m_ButtonFront.setOpaque(false);
		m_ButtonLeft.setOpaque(false);
		m_ButtonRight.setOpaque(false);

		// Both restore and maximize are added here, and setIsMaximized keeps only one of them
		// visible at a time.
		m_QuickshotMaximizeRestorePanel = PanelFactory.createEmptyPanel(1);
		m_QuickshotMaximizeRestorePanel.add(m_ButtonRestore);
		m_QuickshotMaximizeRestorePanel.add(m_ButtonMaximize);
		m_QuickshotMaximizeRestorePanel.add(Box.createVerticalStrut(8));
		m_QuickshotMaximizeRestorePanel.add(m_ButtonQuickshot);
		m_QuickshotMaximizeRestorePanel.add(Box.createVerticalStrut(8));
		m_QuickshotMaximizeRestorePanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		m_QuickshotMaximizeRestorePanel.setBackground(Color.BLACK);
		m_QuickshotMaximizeRestorePanel.setOpaque(false);

		m_ButtonRestore.setBackground(Color.BLACK);
		m_ButtonMaximize.setBackground(Color.BLACK);
		m_ButtonTools.setBackground(Color.BLACK);

		m_ButtonControlSwing.setBackground(Color.BLACK);
		m_ButtonControlObject.setBackground(Color.BLACK);
		m_ButtonControlWorld.setBackground(Color.BLACK);
		m_ButtonControlCamera.setBackground(Color.BLACK);

		m_ButtonLeft.setBackground(Color.BLACK);
		m_ButtonFront.setBackground(Color.BLACK);
		m_ButtonRight.setBackground(Color.BLACK);

		// setRendOptions has an empty body in this class.
		setRendOptions();

		// Rendering options dialog
		Action a = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Prevents a second dialog while one is already visible.
				if (m_OpsDialog != null && m_OpsDialog.isShowing())
					return;

				m_OpsDialog = new RendOptions(m_3DModule.m_App, RendererPanelRT.this, m_ImageController, m_3DModule.getCurrentUI());
				if (m_OpsDialog != null) {
					Point panelLocation = getLocationOnScreen();
					Point ptButton = m_ButtonTools.getLocationOnScreen();
					// Shifting by the dialog width makes the dialog's right edge meet the button's
					// left edge.
					ptButton.x -= m_OpsDialog.getWidth();
					ptButton.y = panelLocation.y + (getHeight() - m_OpsDialog.getHeight()) / 2;
					m_OpsDialog.setLocation(ptButton);
					m_OpsDialog.setFocusable(false);
					m_OpsDialog.setVisible(true);
				}
			}
		};
		m_ButtonTools.addActionListener(a);

		// Hides the options dialog whenever the tools button starts or stops showing, for example
		// when this panel is hidden or removed.
		HierarchyListener hierarchyListener = new HierarchyListener() {
			@Override public void hierarchyChanged(HierarchyEvent e) {
				long flags = e.getChangeFlags();
				// The SHOWING_CHANGED bit must be tested on its own because one hierarchy event
				// can carry several change flags.
				if ((flags & HierarchyEvent.SHOWING_CHANGED) == HierarchyEvent.SHOWING_CHANGED) {
					if (m_OpsDialog != null) m_OpsDialog.setVisible(false);
				}
			}
		};
		m_ButtonTools.addHierarchyListener(hierarchyListener);

		// Button listeners
		a = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				m_RayTracingPanel.setView(-90, 0, -1);
			}
		};
		m_ButtonFront.addActionListener(a);

		// Left view uses pan 0.
		a = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				m_RayTracingPanel.setView(0, 0, -1);

			}
		};
		m_ButtonLeft.addActionListener(a);
		// Right view uses pan -180.
		a = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				m_RayTracingPanel.setView(-180, 0, -1);
			}
		};
		m_ButtonRight.addActionListener(a);

		// Bar panel
		m_BarPanel.add(Box.createVerticalStrut(16));
		// The quickshot group is the first component after the leading strut.
		m_BarPanel.add(m_QuickshotMaximizeRestorePanel);

		JPanel layoutPanel = PanelFactory.createEmptyPanel(1);
		layoutPanel.add(m_ButtonTools);
		layoutPanel.setOpaque(false);
		m_BarPanel.add(layoutPanel);
		m_BarPanel.setBackground(Color.BLACK);

		layoutPanel = PanelFactory.createEmptyPanel(1);
		layoutPanel.add(m_ButtonLeft);
		layoutPanel.add(Box.createVerticalStrut(8));
		layoutPanel.add(m_ButtonFront);
		layoutPanel.add(Box.createVerticalStrut(8));
		layoutPanel.add(m_ButtonRight);
		layoutPanel.setOpaque(false);
		m_BarPanel.add(Box.createVerticalStrut(8));
		m_BarPanel.add(layoutPanel);
		m_BarPanel.setBackground(Color.BLACK);

		// -------------------------Crop Section---------------------------------

		// Crop 3D view Slider
		m_Crop3DviewSlider = new JSlider();
		// An inverted vertical slider puts its minimum at the top instead of the bottom.
		m_Crop3DviewSlider.setInverted(true);

		m_Crop3DviewSlider.setOrientation(JSlider.VERTICAL);
		m_Crop3DviewSlider.setAlignmentX(Component.CENTER_ALIGNMENT);
		m_Crop3DviewSlider.setBackground(Color.BLACK);
		m_Crop3DviewSlider.setToolTipText(ResImg3D.L_QUICK_SLICE);
		m_Crop3DviewSlider.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_Crop3DviewSlider.setAlignmentY(Component.TOP_ALIGNMENT);

		m_BarPanel.add(m_Crop3DviewSlider);
		m_BarPanel.add(Box.createVerticalStrut(8));

		// Every value change re-slices the volume; the adjusting flag lets the ray tracing panel
		// tell a drag in progress from the final value.
		m_Crop3DviewSliderListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				int value = m_Crop3DviewSlider.getValue();
				m_RayTracingPanel.quickSliceVolume(value, false, m_Crop3DviewSlider.getValueIsAdjusting());
			}
		};
		m_Crop3DviewSlider.addChangeListener(m_Crop3DviewSliderListener);
		// Each wheel event moves the slider by exactly one step in the direction of rotation,
		// whatever the rotation amount, and a step past either end is ignored; setValue then fires
		// the change listener above.
		m_Crop3DviewSlider.addMouseWheelListener(new MouseWheelListener() {
			@Override public void mouseWheelMoved(MouseWheelEvent mwe) {
				int value = m_Crop3DviewSlider.getValue();
				// A positive rotation increments the value; a rotation of zero leaves it
				// unchanged.
				if (mwe.getWheelRotation() > 0) value++;
				else if (mwe.getWheelRotation() < 0) value--;
				if (value >= m_Crop3DviewSlider.getMinimum() && value <= m_Crop3DviewSlider.getMaximum())
					m_Crop3DviewSlider.setValue(value);
			}
		});

		// The bar panel is built in every case but added on the east side only when showBarPanel
		// is true.
		this.add(m_CanvasPanel, BorderLayout.CENTER);
		if (showBarPanel) add(m_BarPanel, BorderLayout.EAST);

	} // constructor

	public JSlider getCrop3DSlider() {
		return m_Crop3DviewSlider;
	}

	/**
	 * Sets the slider without triggering a re-slice; a value outside the slider range is ignored
	 * and the slider stays as it was.
	 */
	public void setCrop3DSlider(int value) {
		if (value >= m_Crop3DviewSlider.getMinimum() && value <= m_Crop3DviewSlider.getMaximum()) {
			// Remove listener so that setting the value does not re-slice the volume
			m_Crop3DviewSlider.removeChangeListener(m_Crop3DviewSliderListener);
			// No listener is attached at this moment, so the volume is not sliced again.
			m_Crop3DviewSlider.setValue(value);
			// Add listener again
			m_Crop3DviewSlider.addChangeListener(m_Crop3DviewSliderListener);
		}
	}

	public void setVolumeRendMode(VolumeRendMode mode) {
		this.m_VolumeRendMode = mode;
	}

	public VolumeRendMode getVolumeRendMode() {
		return m_VolumeRendMode;
	}

	/**
	 * Hides only the quickshot/maximize/restore group; the tools button, view buttons and slider
	 * stay visible.
	 */
	public void showRendButtons(boolean show) {
		m_QuickshotMaximizeRestorePanel.setVisible(show);
	}

	/**
	 * Hides or shows the whole side bar.
	 */
	public void showToolBar(boolean show) {
		m_BarPanel.setVisible(show);
	}

	public CubeRenderer getCubeRenderer() {
		return m_CubeRenderer;
	}



   public RayTracingPanel getRayTracingPanel() {
      return m_RayTracingPanel;
   }


   public boolean getIsMaximized() {
      return m_IsMaximized;
   }


   /**
    * Stores the choice so later resets can restore it, and repaints the ray tracing panel directly
    * without the pause check in update().
    */
   public void showAnnotationOverlay(boolean value) {
      m_ShowAnnotationOverlaySelected = value;
      m_RayTracingPanel.setShowJava3D(value);
      m_RayTracingPanel.m_NeedToUpdateJava3D = true;
      m_RayTracingPanel.repaint();
   }


   /**
    * This printing hook and the ones that follow draw nothing for this panel.
    */
   public void paintScale(Graphics2D g, double factor, int zoomedWidth, boolean allPanels) {
   }


   @Override
   public void paintCursors(Graphics2D g2, double scale, int magnWidth, int magnHeight, boolean hires, boolean alpha, boolean[] disabledViews) {
   }


   @Override
   public void paintScaleX(Graphics g2, int width, int height, int zoomedWidth, int zoomedHeight, double factor, boolean fr, double mmUnit, boolean allPanels) {
   }


   @Override
   public void paintScaleY(Graphics g2, int width, int height, int zoomedWidth, int zoomedHeight, double factor, boolean fr, double mmUnit, boolean allTypes) {
   }


   @Override
   public void paintAccessories(Graphics2D g, int magnWidth, int magnHeight, boolean hires, boolean alphaOn) {
   }


   @Override
   public void paintOrientationLabels(Graphics2D g2, int currentWidth, int currentHeight) {
   }


   @Override
   public void paintOrientationLabels(Graphics2D g2, int x, int y, int currentWidth, int currentHeight, boolean stackXAxis, boolean oddStripe) {
   }


   /**
    * Puts a vertical progress bar at the end of the side bar; the remove call beforehand deletes
    * the component at index 1 when a progress bar was created before and the bar holds more than
    * one component.
    */
   private void createProgressBar() {
      if (m_Progress != null && m_BarPanel.getComponentCount() > 1) {
         m_BarPanel.remove(1);
      }
      JPanel t = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
      t.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

      // Range 0 to 100.
      m_Progress = new JProgressBar(SwingConstants.VERTICAL, 0, 100);
      m_Progress.setBackground(Color.DARK_GRAY);
      m_Progress.setForeground(Color.GRAY);
      m_Progress.setAlignmentX(Component.LEFT_ALIGNMENT);
      m_Progress.setBorderPainted(false);
      m_Progress.setPreferredSize(new Dimension(15, 9999));

      t.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
      t.add(Box.createHorizontalStrut(1));
      t.add(m_Progress);
      t.setOpaque(false);

      m_BarPanel.add(Box.createVerticalStrut(4));
      m_BarPanel.add(t);
   }


   /**
    * The wysiwyg image is the ray tracing panel's current buffer itself; otherwise a trimmed image
    * is returned, which may also be that same buffer when trimming finds no usable region.
    */
   @Override
   public BufferedImage getImage(boolean wysiwyg) {
      if (wysiwyg)
         return m_RayTracingPanel.m_BufImgDbl;
      else
         return trimEdgesOfColor(m_RayTracingPanel.m_BufImgDbl, null, 0x00000000, 0xff000000);
   }


   /**
    * Finds the bounding box of pixels that differ from both colour values and copies that box into
    * a new image of the same type, with the optional overlay drawn over the same region; when no
    * box is found, the input image itself is returned.
    */
   public static BufferedImage trimEdgesOfColor(BufferedImage ims, BufferedImage overlay, int colorValue1, int colorValue2) {
      int w = ims.getWidth();
      int h = ims.getHeight();

      int data[] = null;
      // For TYPE_4BYTE_ABGR the raster is a byte array with four bytes per pixel, so the pixels
      // are packed into ints, first byte highest, to compare them with the colour values.
      if (ims.getType() == BufferedImage.TYPE_4BYTE_ABGR) {
         byte dataB[] = ((DataBufferByte) (ims.getRaster().getDataBuffer())).getData();
         data = new int[dataB.length / 4];
         int dataBVal1;
         int dataBVal2;
         int dataBVal3;
         int dataBVal4;
         for (int i = 0; i < data.length; i++) {
            // Java bytes are signed, so the four values are read as -128..127 and corrected below.
            dataBVal1 = dataB[i * 4];
            dataBVal2 = dataB[i * 4 + 1];
            dataBVal3 = dataB[i * 4 + 2];
            dataBVal4 = dataB[i * 4 + 3];

            // Shifts negative bytes into 0..255, e.g. -1 becomes 255 and -128 becomes 128.
            if (dataBVal1 < 0)
               dataBVal1 += 256;
            if (dataBVal2 < 0)
               dataBVal2 += 256;
            if (dataBVal3 < 0)
               dataBVal3 += 256;
            if (dataBVal4 < 0)
               dataBVal4 += 256;

            // A pixel whose last three bytes are all 255 is stored as 0xffffffff whatever its
            // first byte.
            if (dataBVal2 == 255 && dataBVal3 == 255 && dataBVal4 == 255) // problem with conversion of background transparent encoded imgs
               data[i] = 0xffffffff;
            else
               data[i] = ((dataBVal1 << 24) + (dataBVal2 << 16) + (dataBVal3 << 8) + dataBVal4);
         }
      }
      else {
         // Any other image type must be backed by a DataBufferInt or this cast throws; the array
         // used is the image's own backing array.
         data = ((DataBufferInt) (ims.getRaster().getDataBuffer())).getData();
      }

      // minx starts at the right edge and only shrinks, maxx starts at 0 and only grows; miny and
      // maxy are found with yminf (content row seen) and ymaxf (blank row seen after content).
      int minx = w - 1;
      int miny = 0;
      int maxy = h - 1;
      int maxx = 0;
      boolean yminf = false;
      boolean ymaxf = false;
      // One pass over rows computes both the horizontal and the vertical bounds.
      for (int y = 0; y < h; y++) {
         int rminx = 0;
         int x;
         // Scans from the left while pixels match either colour; rminx ends one before the first
         // content pixel, e.g. three background pixels then content leaves x = 3 and rminx = 2,
         // and content at x = 0 leaves rminx = 0.
         for (x = 0; x < w && (data[y * w + x] == colorValue1 || data[y * w + x] == colorValue2); x++) {
            if (x > rminx)
               rminx = x;
         }

         // x == w means the whole row is background; before the first content row, miny follows
         // these rows, so blank rows 0 to 4 and content at row 5 give miny = 4.
         if (x == w && !yminf) {
            if (y > miny)
               miny = y;
         }
         else
            yminf = true;

         // After content appears, the first following blank row sets maxy; a later content row
         // clears ymaxf so the next blank row pushes maxy down, leaving maxy at the first blank
         // row after the last content, or at h - 1 when content reaches the bottom.
         if (yminf) {
            if (!ymaxf) {
               if (x == w) {
                  maxy = y;
                  ymaxf = true;
               }
            }
            else
            // only assure that last line is included, no more upper line below
            {
               if (x != w)
                  ymaxf = false;
            }
         }
         // An all-background row gives rminx = w - 1, which never lowers minx below its start
         // value.
         if (rminx < minx)
            minx = rminx;

         // Scans from the right; rmaxx ends one past the last content pixel, e.g. two trailing
         // background pixels in a row of width 100 give rmaxx = 98, and an all-background row
         // gives 0.
         int rmaxx = w - 1;
         for (x = w - 1; x >= 0 && (data[y * w + x] == colorValue1 || data[y * w + x] == colorValue2); x--) {
            if (x < rmaxx)
               rmaxx = x;
         }

         if (rmaxx > maxx)
            maxx = rmaxx;
      }
      // Both bounds include one background column or row on each side where available; minx = 2
      // and maxx = 50 give a width of 49.
      int neww = maxx - minx + 1;
      int newh = maxy - miny + 1;

      // asure, that some overlapping is there to avoid black boundary edges
      if (minx + neww > w - 1)
         neww = w - 1 - minx;
      // Keeps the box's far edge at most at index w - 1 and h - 1; with w = 100, minx = 0 and maxx
      // = 99 the width of 100 becomes 99.
      if (miny + newh > h - 1)
         newh = h - 1 - miny;

      // Non-positive sizes, as for an image made only of the two colours, return the input
      // unchanged rather than a copy.
      if (neww > 0 && newh > 0) {
         // The same image type keeps the byte or int layout of the source.
         BufferedImage sub2 = new BufferedImage(neww, newh, ims.getType());
         Graphics2D g2 = sub2.createGraphics();
         // Source and destination spans are both size minus one, so the block is copied 1:1
         // without scaling.
         g2.drawImage(ims, 0, 0, neww - 1, newh - 1, minx, miny, minx + neww - 1, miny + newh - 1, null);
         // for some images we have different annotation overlay, but drawn in AWT
         if (overlay != null) {
            // The overlay must have the same geometry as ims for this region to line up.
            g2.drawImage(overlay, 0, 0, neww - 1, newh - 1, minx, miny, minx + neww - 1, miny + newh - 1, null);
         }
         g2.dispose();
         return sub2;

      }
      else {
         return ims;
      }
   }


   /**
    * No orientation information is provided for printing.
    */
   @Override
   public Object[] getOrientationInfo() {
      return null;
   }


   /**
    * Turns the displayed 8-bit RGB image back into a 12-bit grayscale image by averaging the
    * channels and applying a reverse lookup table of the current gamma, window and level; on any
    * exception it logs and returns whatever image was created, possibly null.
    */
   @Override
   public BufferedImage getImage16(boolean wysiwyg) {
      BufferedImage b = null;
      try {
         BufferedImage bi = getImage(wysiwyg);
         if (bi == null)
            return bi;
         int w = bi.getWidth();
         // The 12-bit image has the same width and height as the source.
         b = ImageTools.createGrayscaleImage(w, bi.getHeight(), 12);
         short[] des = ImageTools.getArray16(b.getRaster().getDataBuffer());
         int[] src = ImageTools.getArray24(bi);
         // The table maps 4096 output values back to the input values that produced them.
         short[] lut = createReverseLUT(m_ImageController.getGammaValue(), m_ImageController.getWindowValue(), m_ImageController.getLevelValue());
         int r, g, bl;
         int xys, x, y, s, d;
         // Rows and columns are walked from the last index down to 0; the order does not change
         // the result.
         for (y = bi.getHeight(); --y >= 0;) {
            xys = y * w;
            for (x = w; --x >= 0;) {
               s = src[xys + x];
               // rebuild average gray value, as the saved three-channels are
               // equal for gray images
               r = ((s & 0xff));
               // Green and blue are masked and shifted into 0..255 like red above.
               g = ((s & 0xff00) >> 8);
               bl = ((s & 0xff0000) >> 16);
               // The 0..255 average is stretched to the 4096-entry table by multiplying by 16,
               // e.g. an average of 128 reads lut[2048] and 255 reads lut[4080].
               d = (r + g + bl) / 3;
               // undo gamma (and possible window/level setting) and save as
               // gray value
               des[xys + x] = lut[d * 16];
            }
         }
      }
      catch (Exception e) {
         RxLogWriter.LOG.catching(e);
      }
      return b;
   }


   /**
    * Builds the forward 12-bit table with Lut.calcLut16 over the window [level - width/2, level +
    * width/2] and inverts it: for each output value i it stores the input index whose forward
    * value equals i, or else the nearest one, taking the smallest such index on ties.
    */
   public static short[] createReverseLUT(double gamma, int ow, int ol) {
      // With width 1000 and level 2000 the window runs from 1500 to 2500.
      int olow = ol - ow / 2;
      int ohigh = ol + ow / 2;
      // The window is clamped to 1..4095, so width 4000 and level 1000 give 1..3000.
      if (olow < 1)
         olow = 1;
      if (ohigh > 4095)
         ohigh = 4095;
      //not very performance optimised
      int i, j;
      // oldlut receives the forward mapping, lut the inverse returned to the caller.
      short[] oldlut = new short[4096];
      short[] lut = new short[4096];
      Lut.calcLut16(oldlut, 4095, true, olow, ohigh, gamma);
      // The nested search makes up to 4096 × 4096 comparisons, which is why it is run once per
      // getImage16 call rather than per pixel.
      for (i = 0; i < 4096; i++) {
         // A large start distance so the first comparison always replaces it.
         int dist = 99999;
         int oldlutpos = 0;
         for (j = 0; j < 4096; j++) {
            int cdist = (int) oldlut[j] - i;
            if (cdist < 0)
               cdist = -cdist;
            // An exact match ends the search at once, so the first index with that forward value
            // wins.
            if (cdist == 0) {
               oldlutpos = j;
               break;
            }
            else if (cdist < dist) {
               oldlutpos = j;
               dist = cdist;
            }
         }
         // Cast is lossless because indexes stay within 0..4095.
         lut[i] = (short) oldlutpos;
      }
      return lut;
   }


   public JButton getMaximizeButton() {
      return m_ButtonMaximize;
   }


   public JButton getRestoreButton() {
      return m_ButtonRestore;
   }


   /**
    * Adds both actions unless the maximize action is already registered, compared by identity; in
    * that case the restore action is not added either, so repeated calls do not stack listeners.
    */
   public void addMaximizeButton(Action actionMaximize, Action actionRestore) {
      for (ActionListener al : m_ButtonMaximize.getActionListeners()) {
         if (al == actionMaximize) {
            return;
         }
      }
      m_ButtonMaximize.addActionListener(actionMaximize);
      m_ButtonRestore.addActionListener(actionRestore);
   }


   /**
    * Removes the two given actions; unknown actions are ignored by Swing.
    */
   public void removeMaximizeButton(Action actionMaximize, Action actionRestore) {
      if (m_ButtonRestore != null && m_ButtonMaximize != null) {
         m_ButtonMaximize.removeActionListener(actionMaximize);
         m_ButtonRestore.removeActionListener(actionRestore);
      }
   }


   /**
    * Each call adds another listener; nothing checks for duplicates here.
    */
   public void addQuickshotButton(Action actionQuickshot) {
      if (m_ButtonQuickshot != null) {
         m_ButtonQuickshot.addActionListener(actionQuickshot);
      }
   }


   /**
    * Updates the volume-box attribute and the ray tracing panel together, refreshes the scene
    * switches, then flags an overlay rebuild and repaints through update().
    */
   public void onShowVBox(boolean selected) {
      m_CubeRenderer.voiBoxAttr.set(selected);
      m_RayTracingPanel.setShowVBox(selected);
      m_CubeRenderer.updateSwitches();
      m_RayTracingPanel.m_NeedToUpdateJava3D = true;
      update();
   }


   public void onShowProfile(boolean selected) {
      // Only overlay geometry changes, so no new trace is requested.
      m_RayTracingPanel.setShowProfile(selected);
      m_CubeRenderer.updateSwitches();
      m_RayTracingPanel.m_NeedToUpdateJava3D = true;
      update();
   }


   public void onShowPerspective(boolean selected) {
      // Perspective changes the projection of the traced image itself, so unlike the other toggles
      // this one requests a full trace.
      m_CubeRenderer.perspectiveAttr.set(selected);
      m_RayTracingPanel.m_NeedToTrace = true;
      m_RayTracingPanel.showPerspective(selected);
      update();
   }


   //  SHOW SURFACE MEASURE
   public void onShowMeasurements(boolean selected) {
      // Measurements are switched for the currently selected module key.
      m_CubeRenderer.onShowMeasurements(selected, m_SelectedModule);
      m_RayTracingPanel.m_NeedToUpdateJava3D = true;
      update();
   }


   /**
    * user specific visibility: the nerves
    */
   public void onShowNerves(boolean selected) {
      // Overlay-only change followed by a gated repaint.
      m_CubeRenderer.onShowNerves(selected);
      m_RayTracingPanel.m_NeedToUpdateJava3D = true;
      update();
   }


   /**
    * User specific visibility: the implants
    */
   public void onShowImplants(boolean selected) {
      // Interactive control of scene objects is allowed only while implants are visible.
      m_CubeRenderer.onShowImplants(selected);
      m_RayTracingPanel.setAllowControlling(selected);
      m_RayTracingPanel.m_NeedToUpdateJava3D = true;
      update();
   }


   /**
    * User specific visibility: the opposite scan
    */
   public void changeOScanVisibility(int opposingStudy_ID, boolean selected) {
      // Forwards to the cube renderer without requesting a repaint.
      m_CubeRenderer.changeOScanVisibility(opposingStudy_ID, selected);
   }


   /**
    * User specific visibility: the visibility of selected Teeth
    */
   public void changeToothVisibility(int[] toothMapping, boolean selected) {
      // Forwards without a repaint; the caller decides when to redraw.
      m_CubeRenderer.changeToothVisibility(toothMapping, selected);
   }


   /**
    * turns on or of the quickshot mode
    *
    * @param activate, wether to activate (true) or deactivate (false) it
    */
   public void onQuickshot(boolean activate) {
      // Switches the ray tracing panel's quickshot mode and rebuilds the overlays.
      m_RayTracingPanel.onQuickshot(activate);
      m_RayTracingPanel.m_NeedToUpdateJava3D = true;
      update();
   }


   /**
    * if hide, the profile areal will be ommitted when showing other overlays (e.g. nerves)
    */
   public void hideProfaces(boolean hide) {
      // The flag only takes effect at the next updateOverlays call; this repaint shows the current
      // overlays unchanged.
      m_hideProfaces = hide;
      update();
   }


   /**
    * Reconciles the cube renderer's overlays with the given surface models in two passes: first
    * deletes overlays no model still owns (or hidden type-8 overlays), then adds new overlays or
    * updates existing ones; nothing happens when either the list or the renderer is null.
    */
   public void updateOverlays(ArrayList<SurfaceModel> surfaceModels) {
      if (surfaceModels != null && m_CubeRenderer != null) {
         ArrayList<Overlay> existingOverlays = m_CubeRenderer.getOverlays();
         for (Overlay overlay : existingOverlays) {
            boolean needToRemove = true;
            for (SurfaceModel vi : surfaceModels) {
               // A model flagged for update stops the search, so an overlay not matched by an
               // earlier model is deleted here and re-added in the second pass.
               if (vi.getNeedsToBeUpdatedOnRT()) {
                  break;
               }
               if (vi.getOverlay() != null) {
                  // Checks if the profaces can be shown or not(on 3D when nerves are shown)
                  if (overlay.equals(vi.getOverlay()) && !(m_hideProfaces && (vi.getCSurfaceOverlay().getOverlayType() == 8))) {
                     needToRemove = false;
                     break;
                  }
               }
            }
            if (needToRemove) {
               m_CubeRenderer.deleteOverlay(overlay);
            }
         }

         // Re-read after deletions so the second pass compares against what actually remains.
         existingOverlays = m_CubeRenderer.getOverlays();
         for (SurfaceModel vi : surfaceModels) {
            boolean needToAdd = true;

            //hide profaces if the variable is set
            if (m_hideProfaces && vi.getCSurfaceOverlay().getOverlayType() == 8) {
               needToAdd = false;
               continue;
            }
            Overlay overlay = vi.getOverlay();
            if (overlay != null) {
               // Flagged models bypass the existence check and are always added fresh; the flag is
               // cleared so the next call treats them like any other model.
               if (!vi.getNeedsToBeUpdatedOnRT()) {
                  for (Overlay o : existingOverlays) {
                     if (overlay.equals(o)) {
                        needToAdd = false;
                        break;
                     }
                  }
               }
               else {
                  vi.needsToBeUpdatedOnRT(false);
               }

               // Existing overlays are updated in place instead of being added a second time.
               if (needToAdd) {
                  m_CubeRenderer.addOverlay(vi);
               }
               else {
                  m_CubeRenderer.updateOverlay(vi);
               }
            }
         }
         // One overlay rebuild and repaint after all changes, not one per model.
         updateJava3D();
      }
   }


   /**
    * updates a soft-tissue overlay and automatically transfers the new one for
    * bone and soft-tissue, which needs have inverse threshold values
    * 
    * @param overlay
    * @return
    */
   public boolean updateSoftTissueOverlay(Overlay overlay, boolean repaint) {
      // Types 0 and 3 are rendered by the ray tracer through its second threshold, so they change
      // threshold, colour and transparency there; any other type only rebuilds the Java3D overlays
      // when repaint is true. Every path returns true.
      if (overlay.getType() == 0 || overlay.getType() == 3) {
         boolean needtotrace = false;
         // Type 3 turns faint-threshold mode on and type 0 turns it off; a change of mode requires
         // a new trace even if the threshold stays the same.
         if (overlay.getType() == 3) {
            if (!m_RayTracingPanel.getThresholdFaint()) {
               needtotrace = true;
            }
            m_RayTracingPanel.setThresholdFaint(true);
         }
         else {
            if (m_RayTracingPanel.getThresholdFaint()) {
               needtotrace = true;
            }
            m_RayTracingPanel.setThresholdFaint(false);
         }
         // Colour and transparency are passed on in every case, as only the redraw below depends
         // on whether they changed.
         m_RayTracingPanel.setThresholdColor(overlay.getColor());
         m_RayTracingPanel.setThresholdTransparency(overlay.getTransparency());
         int threshold = overlay.getThreshold();
         //signal that hiding was selected
         if (overlay.getEnabled() == 0) {
            // A threshold of 0 passed to the ray tracer stands for a hidden overlay.
            threshold = 0;
         }

         // A new threshold, say from 500 to 600, needs a fast new trace; the same threshold with
         // only a new colour just redraws the surface, tracing only when the faint mode flipped.
         if (m_RayTracingPanel.getThreshold2() != threshold) {
            m_RayTracingPanel.setThreshold2(threshold);
            m_RayTracingPanel.m_NeedToTrace = true;
            m_RayTracingPanel.m_FastRendering = true;
         }
         else //no new tracing needed (only changing components of image, e.g. color)
         {
            m_RayTracingPanel.m_NeedToTrace = needtotrace;
            m_RayTracingPanel.m_NeedToDrawSurface = true;
         }
      }
      else {
         // For non-volume overlays repaint decides whether anything is redrawn at all; geometry is
         // explicitly not rebuilt.
         if (repaint) {
            m_RayTracingPanel.m_NeedToUpdateGeometry = false;
            m_RayTracingPanel.m_NeedToUpdateJava3D = true;
            update();
         }
         return true;
      }

      update();
      return true;
   }


   /**
    * Sets a fixed oblique view from the three side flags: front/left gives pan -90 + 30 = -60
    * degrees, front/right -120, back/left 90 - 30 = 60, back/right 120, with tilt +30 when up and
    * -30 otherwise and roll 0.
    */
   public void changeView(boolean left, boolean front, boolean up) {
      double r = 0;
      double t = 0;
      if (front) {
         r += -90;
         if (left) {
            r += 30;
         }
         else {
            r += -30;
         }
      }
      else {
         r += 90;
         if (left) {
            r += -30;
         }
         else {
            r += 30;
         }
      }
      if (up) {
         t += 30;
      }
      else {
         t += -30;
      }

      // Degrees to radians, e.g. -60 degrees becomes about -1.047.
      double pan = r * Math.PI / 180.0;
      double tilt = t * Math.PI / 180.0;
      double roll = 0;

      // The angles are only applied, and a trace requested, when the ray tracing panel exists.
      if (m_RayTracingPanel != null) {
         m_RayTracingPanel.setPan(pan);
         m_RayTracingPanel.setTilt(tilt);
         m_RayTracingPanel.setRoll(roll);

         m_RayTracingPanel.m_NeedToTrace = true;
         update();
      }
   }


   /**
    * Applies pan, tilt and zoom directly without changing the side flags used by changeView.
    */
   public void panTiltZoom(double pan, double tilt, double zoom) {
      if (m_RayTracingPanel != null) {
         m_RayTracingPanel.setPan(pan);
         m_RayTracingPanel.setTilt(tilt);
         m_RayTracingPanel.setZoom(zoom);

         m_RayTracingPanel.m_NeedToTrace = true;
         update();
      }
   }


   /**
    * generic method to update the general viewing circumstances
    */
   public void updateViewOperations() {

      // Copies the controller's center, tilt, roll, rotation, scale and cut distance into the ray
      // tracing panel; it only marks a trace as needed, so the caller must repaint, as the load
      // callback in setImageToRenderer does.
      Vector3d coi = m_ImageController.getRendTranslation();
      double tilt = m_ImageController.getRendTilt();
      double roll = m_ImageController.getRendRoll();
      double rotation = m_ImageController.getRendRotation();
      double scale = m_ImageController.getRendScale();
      double cut = m_ImageController.getRendCut();
      // restrict cut distance relative to the volume diagonal
      double diac = m_ImageController.getSizeX() * m_ImageController.getPixelSizeMM();
      // Half the diagonal of a cube whose edge is the X size in mm, e.g. an edge of 200 mm gives
      // sqrt(3) × 200 / 2 ≈ 173.2.
      diac = Math.sqrt(3 * diac * diac) / 2;
      // With that diagonal, cuts between -773.2 and -426.8 are kept and any other value, such as
      // 0, is replaced by the upper limit -426.8.
      if (cut > diac - 600 || cut < -diac - 600) {
         cut = diac - 600.0;
      }

      m_RayTracingPanel.setCOI(coi);
      m_RayTracingPanel.setTilt(tilt);
      m_RayTracingPanel.setRoll(roll);
      // The controller's rotation value is used as the pan angle.
      m_RayTracingPanel.setPan(rotation);
      m_RayTracingPanel.setCutterPlaneDist(cut);
      m_RayTracingPanel.setZoom(scale);

      m_RayTracingPanel.m_NeedToTrace = true;
   }


   /**
    * sets the view of the raytraced perspective image
    */
   public void setView(double pan, double tilt, double zoom) {
      // Forwards directly; no trace flag is set here.
      m_RayTracingPanel.setView(pan, tilt, zoom);

   }


   /**
    * Loads a volume into the ray tracer with extents in mm and the image's pseudo colours, then
    * limits the controllable volume for scene objects; a null image clears the ray tracer's
    * buffers instead.
    */
   public void setImage(RawImage rawImage, int rendererFactor, int textureQuality, boolean resetCrop) {

      if (rawImage != null) {
         // The data array is compared by identity, so the same array is loaded again only when
         // resetCrop asks for it.
         if (m_RayTracingPanel.getData() != null && m_RayTracingPanel.getData() == rawImage.getData16() && !resetCrop) {
            RxLogWriter.LOG.debug("RendererPanelRT:setImage:same data set already"); // don't redo already existing ray traced volume
            return;
         }
         m_RayTracingPanel.m_NeedToTrace = true;

         Point2D[] pseudoPoints;
         Color[] pseudoColors;

         // Points and colours come from the controller's current CImage, with the default 3D
         // points and colour set 0 when the image has none.
         pseudoPoints = m_ImageController.getCImage().getPseudoPoints();
         if (pseudoPoints == null) {
            pseudoPoints = PseudoColors.getDefaultPseudoPointsFor3D();
         }
         pseudoColors = m_ImageController.getCImage().getPseudoColors();
         if (pseudoColors == null) {
            pseudoColors = PseudoColors.getDefaultPseudoColors(0);
         }
         // Physical extents are voxel counts times the controller's pixel size, e.g. 400 voxels at
         // 0.2 mm give 80 mm.
         m_RayTracingPanel.init(m_ImageController.getImageID(0), rawImage.getData16(), rawImage.getWidth(), rawImage.getHeight(), rawImage.getNumFrames(), rawImage.getWidth() * m_ImageController.getPixelSizeMM(), rawImage.getHeight() * m_ImageController.getPixelSizeMM(), rawImage.getNumFrames()
                 * m_ImageController.getPixelSizeMM(), pseudoPoints, pseudoColors, resetCrop, true);

         // Controllable objects may move within 0.5 of the volume size beyond every face.
         final double ctrlVolScale = 1.5;

         // For an 80 mm axis the lower bound is -(1.5 - 1) × 80 = -40 mm.
         final Point3d controlVolMin = new Point3d(-(ctrlVolScale-1)*(rawImage.getWidth() * m_ImageController.getPixelSizeMM()), -(ctrlVolScale-1)*(rawImage.getHeight()* m_ImageController.getPixelSizeMM()), -(ctrlVolScale-1)*(rawImage.getNumFrames()* m_ImageController.getPixelSizeMM()));
         // and the upper bound is 1.5 × 80 = 120 mm.
         final Point3d controlVolMax = new Point3d(ctrlVolScale*(rawImage.getWidth() * m_ImageController.getPixelSizeMM()), ctrlVolScale*(rawImage.getHeight()* m_ImageController.getPixelSizeMM()), ctrlVolScale*(rawImage.getNumFrames()* m_ImageController.getPixelSizeMM()));
         
         ControlledShape3D.setControllableVolume(controlVolMin, controlVolMax);
      }
      else {
         m_RayTracingPanel.clearBuffers();
      }

   }


   /**
    * Adds an extra volume with the compare pseudo colours (default colour set 1), its own pixel
    * size and the transform tfx; returns the ray tracer's data for that volume, or null for a null
    * image.
    */
   public RayTracerData addImage(RawImage rawImage, int rendererFactor, int textureQuality, double pixelSize_mm, Matrix4d tfx, int id) {
      if (rawImage != null) {
         m_RayTracingPanel.m_NeedToTrace = true;
         Point2D[] pseudoPoints;
         Color[] pseudoColors;

         pseudoPoints = m_ImageController.getComparePseudoPoints();
         if (pseudoPoints == null) {
            pseudoPoints = PseudoColors.getDefaultPseudoPointsFor3D();
         }
         pseudoColors = m_ImageController.getComparePseudoColors();
         if (pseudoColors == null) {
            pseudoColors = PseudoColors.getDefaultPseudoColors(1);
         }
         return m_RayTracingPanel.addVolume(rawImage.getData16(), rawImage.getWidth(), rawImage.getHeight(), rawImage.getNumFrames(), rawImage.getWidth() * pixelSize_mm, rawImage.getHeight() * pixelSize_mm, rawImage.getNumFrames() * pixelSize_mm, pseudoPoints, pseudoColors, tfx, id);
      }
      return null;
   }


   public RayTracerData getRayTracerData(int volNum) {
      // Returns the ray tracer's data for the given volume index.
      return m_RayTracingPanel.getData(volNum);
   }


   public void reinitSegmentList() {
      m_RayTracingPanel.reinitSegmentList();
   }

    
	/**
	 * Overwrites the segment's pseudo points and colours with the default 3D points and colour set
	 * 6 before handing it to the ray tracer; a null segment is ignored.
	 */
	public void addSegment(CBoneSegment segment) {
		if (segment == null)
			return;
		
		Point2D[] defPts = PseudoColors.getDefaultPseudoPointsFor3D();
		Color[] defColors = PseudoColors.getDefaultPseudoColors(6);
		segment.setSegmentPseudoPoints( defPts );
		segment.setSegmentPseudoColors( defColors );	
		m_RayTracingPanel.addSegment(segment);
	}

	
	public void changeSegmentColor(CBoneSegment segment, boolean addToScene) {
		// Forwards to the ray tracing panel, which also decides whether the segment is added to
		// the scene.
		m_RayTracingPanel.changeSegmentColor(segment, addToScene);	
	}

	
	public void removeSegmentFromTracing(CBoneSegment segment) {
		m_RayTracingPanel.removeSegmentFromTracing(segment);	
	}


	@Override
	public String getModuleKey() {
		// The same key "R" is returned by getUIKey.
		return "R";
	}


	public int getRenderingType() {
		// Returns 1, the same value as RAYTRACE_RENDERING.
		return 1;
	}

    
    public void resetImage ()
    {
        // Back to -1 on every axis, meaning no crop box.
        m_CropMaxX = m_CropMinX = -1;
        m_CropMaxY = m_CropMinY = -1;
        m_CropMaxZ = m_CropMinZ = -1;        
        // Dropping the rotated copy means the original image will be used again.
        m_CropRawImage = null;
        // Restores the user's overlay choice, which a rotated crop may have switched off.
        m_RayTracingPanel.setShowJava3D(m_ShowAnnotationOverlaySelected);
        m_RayTracingPanel.resetData();
        m_CubeRenderer.resetImage();
    }

    
    public void setIsMaximized (boolean isMax) {
        
        // Maximized shows the restore button and hides the maximize button, and the other way
        // round; the size change needs a new trace on the next repaint.
        m_IsMaximized = isMax;
        if ((m_ButtonRestore != null) && (m_ButtonMaximize != null)) {
            m_ButtonRestore.setVisible ( isMax );
            m_ButtonMaximize.setVisible ( !isMax );
      
            m_RayTracingPanel.m_NeedToTrace = true;
        }
    }

    
	/**
	 * The dimension argument is not read; the first call puts the ray tracing panel in the canvas
	 * center, and the flag is set before adding so a failure is logged once and not retried.
	 */
	public void setCanvasSize(Dimension dim) {
		if (!m_RayTracingPanelAdded) {
			try{
				m_RayTracingPanelAdded = true;
			    m_CanvasPanel.add ( m_RayTracingPanel, "Center" );
			}
	        catch (Exception e)
	        {
	            RxLogWriter.LOG.catching ( e );
	            RxLogWriter.LOG.debug ( "RendererPanelRT:setCanvasSize:error adding canvas3D:" + e );
	        }
		}
	}

    
    boolean m_WasAdjusting = false;

    
    /**
     * Rendering presets read once by setImageToRenderer and reused on later loads.
     */
    Vector<RendPreset> presets;

    
    /**
     * Forwards only positive thresholds that differ from the current one when cast to short; zero
     * or negative values and unchanged values do nothing.
     */
    public void updateThreshold ( final int threshold, boolean isAutoUpdate ) {
    	if (m_RayTracingPanel != null && m_RayTracingPanel.getThreshold() != (short) threshold) {
    		if(threshold > 0) {
    			m_RayTracingPanel.updateThreshold(threshold, isAutoUpdate);
    		}
    	}
    }

    
    public void setThreshold2 ( int threshold) {
    	// Same guard as updateThreshold, for the ray tracer's second threshold.
    	if (m_RayTracingPanel != null && m_RayTracingPanel.getThreshold2() != (short) threshold) {
    		if(threshold > 0) {
    			m_RayTracingPanel.setThreshold2(threshold);
    		}
    	}
    }

    
    /**
     * Same guard as updateThreshold; the call below passes false for auto update.
     */
    public void setThreshold ( int threshold, boolean isAutoUpdate ) {
        if (m_RayTracingPanel != null && m_RayTracingPanel.getThreshold() != (short) threshold) {
        	if(threshold > 0) {
        		m_RayTracingPanel.updateThreshold(threshold, false);
        	}
        }
    }

    
    public int getThreshold ()
    {
        // Reads the threshold straight from the ray tracing panel.
        return (m_RayTracingPanel.getThreshold ());
    }


    public void setMode ( int mode ) {
        // Forwards the rendering mode; the mode numbers are the ray tracing panel's.
        m_RayTracingPanel.setRendMode ( mode );

    }

    
    public int getMode ()
    {
        return ( m_RayTracingPanel.getRendMode ( ) );

    }

    
    /**
     * Forwards without marking a trace.
     */
    public void updateVolumeTransparency( float volumeTransparency ) {
        m_RayTracingPanel.updateVolumeTransparency( volumeTransparency );
    }

    
    public void setTransparency ( double transparency, boolean forceRedraw ) {

    	// Transparency is capped at 0.95 before conversion.
    	if (transparency > 0.95)
    		transparency = 0.95;
    	
    	// Transparency maps to a voxel trace count of 30 × transparency, e.g. 0.5 gives 15 and
    	// 0.95 gives 28.5, which the int cast below turns into 28.
    	double tmpTraceCount = (30.*(transparency));

	   // An unchanged count returns before a trace is requested.
	   if(m_RayTracingPanel.getVoxelTraceCount() == tmpTraceCount)
		   return;
	   
	   if(tmpTraceCount == 0)
		   m_RayTracingPanel.setVoxelTraceCount(0);
	   else
		   m_RayTracingPanel.setVoxelTraceCount( (int)tmpTraceCount);
        // Only marks the trace; the caller has to repaint.
        m_RayTracingPanel.m_NeedToTrace = true;
    }

    
    public double getTransparency () {
        double transparency;
        // Inverse of setTransparency: a count of 15 gives 0.5, and counts above 30 are capped at
        // 1.
        transparency = m_RayTracingPanel.getVoxelTraceCount ( ) / 30.;
        if (transparency > 1) {
            transparency = 1;
        }
        return (transparency);
    }

    
    public void removeVolume(int id) {
    	// Removes the volume whose id was passed to addImage.
    	m_RayTracingPanel.removeVolume(id);
    }

 
    public boolean isBusy () {
        // Always reports not busy, independent of running loader threads.
        return (false);
    }

    
    /**
     * Annotations reach the 3D view through annotationChangePerformed, not through this method.
     */
    public void updateAnnotations ( LinkedList<CAnnotation> annotations, LinkedList<View3d> view3ds, double sizePixelMM ) {
    }

        
    public int[] getResultHistogram () {
        // Returns the ray tracing panel's own histogram array, not a copy.
        return ( m_RayTracingPanel.m_RenderedHistogram );
    }

    
    public void setLookupTable ( int[] lookupTable )
    {
        // Stored for slice display; no trace or repaint is requested.
        m_RayTracingPanel.m_SliceLUT = lookupTable;
    }

    
    public void setLookupTable ( short[] lookupTable )
    {
        // A new grey lookup only changes how the traced result is shaded, so the surface is
        // redrawn without a trace, except in superimpose mode where a trace is requested.
        m_RayTracingPanel.m_LUT   = lookupTable;
        m_RayTracingPanel.m_NeedToTrace = false;
        if(m_RayTracingPanel.m_IsSuperimpose)
        	m_RayTracingPanel.m_NeedToTrace = true;
        m_RayTracingPanel.m_NeedToDrawSurface = true;
    }

    
    public void setColorLookupTable ( int [] lookupTable )
    {
        // Copies entries into the ray tracer's pseudo-colour table in place; lookupTable needs at
        // least as many entries as that table, and when no table exists nothing changes.
        int[] tempLUT = m_RayTracingPanel.getPseudoLUT();
        if ( tempLUT == null )
        {
            return;
        }

        for ( int colour = 0 ; colour < tempLUT.length ; colour++ )
        {
            tempLUT[ colour ] = lookupTable [ colour ];
        }
        // Recolouring needs only a surface redraw, which update() then triggers.
        m_RayTracingPanel.m_NeedToDrawSurface = true;
        m_RayTracingPanel.m_NeedToTrace = false;
        update();
    }


	public void updatePseudoColors(int lookUpIndex, Point2D[] pts,
			Color[] pColors) {
	       // Index 0 is used by callers for the main volume's colours and 1 for the compare
	       // volume's; no repaint is requested here.
	       m_RayTracingPanel.updatePseudoLUT ( lookUpIndex, pts, pColors);
	       m_RayTracingPanel.m_NeedToDrawSurface = true;
	       m_RayTracingPanel.m_NeedToTrace = false;
		
	}

    
    public boolean getShowAnnotationOverlays ()
    {
    	// Reads the current overlay visibility from the ray tracing panel rather than from
    	// m_ShowAnnotationOverlaySelected.
    	return m_RayTracingPanel.showAnnotationOverlay();
    }

     
    public boolean getShowVBox ()
    {
    	// Looks up the toggle attribute named "Volume boundaries" in the renderer context,
    	// returning false when the renderer, context or attribute is missing.
    	if (m_CubeRenderer != null && m_CubeRenderer.getContext() != null) {
	        ToggleAttr ta = (ToggleAttr) m_CubeRenderer.getContext().getAttr( "Volume boundaries" );
	        
	        if ( ta != null )
	        {
	            return ( ta.getValue ( ) );
	        }
    	}
        return ( false );
    }

    
    public boolean getShowPerspective ()
    {
    	// Same lookup for the attribute named "Perspective".
    	if (m_CubeRenderer != null && m_CubeRenderer.getContext() != null) {
	        ToggleAttr ta = (ToggleAttr) m_CubeRenderer.getContext().getAttr( "Perspective" );
	        if ( ta != null )
	        {
	            return ( ta.getValue ( ) );
	        }
    	}
        return ( false );
    }

    
    public boolean getShowX(String planeKey)
    {
        // Explorer keys read the explorer plane flag, surgery keys the surgery flag, and any other
        // key the compare plane flag.
        if(Constant3D.keyOfExplorer(planeKey)) {
            return ( m_CubeRenderer.m_ShowXPlane );            
        }
        else if (Constant3D.keyOfSurgery(planeKey)) {
            return ( m_CubeRenderer.m_ShowSurgeryXPlane );            
        }                    
        else {
            return ( m_CubeRenderer.m_ShowCXPlane );            
        }
    }

    
    public boolean getShowZ(String planeKey)
    {
        // Same three-way selection for the Z plane.
        if(Constant3D.keyOfExplorer(planeKey)) {
            return ( m_CubeRenderer.m_ShowZPlane );            
        }
        else if (Constant3D.keyOfSurgery(planeKey)) {
            return ( m_CubeRenderer.m_ShowSurgeryZPlane );            
        }                    
        else {
            return ( m_CubeRenderer.m_ShowCZPlane );            
        }
    }

    
    public boolean getShowY(String planeKey)
    {
        // Same three-way selection for the Y plane.
        if(Constant3D.keyOfExplorer(planeKey)) {
            return ( m_CubeRenderer.m_ShowYPlane );            
        }
        else if (Constant3D.keyOfSurgery(planeKey)) {
            return ( m_CubeRenderer.m_ShowSurgeryYPlane );            
        }                    
        else {
            return ( m_CubeRenderer.m_ShowCYPlane );            
        }        
    }


    
    public boolean getShowSagittal ()
    {
        // This and the getters below read the cube renderer's public show flags directly.
        return ( m_CubeRenderer.m_ShowSagittalPlane );
    }

    
    public boolean getShowPanAxial ()
    {
        return ( m_CubeRenderer.m_ShowAxialPAPlane );
    }

    
    public boolean getShowCrossSecAxial ()
    {
        return ( m_CubeRenderer.m_ShowAxialCAPlane );
    }

    
    public boolean getShowPanoramic ()
    {
        return ( m_CubeRenderer.m_ShowPanoramicPlane );
    }

    
    public boolean getShowCrossSection ()
    {
        return ( m_CubeRenderer.m_ShowCrossSecPlane );
    }

    
    public boolean getShowTMJAxial ()
    {
        return ( m_CubeRenderer.m_ShowTAPlane );
    }

    
    public boolean getShowRightPA ()
    {
        return ( m_CubeRenderer.m_ShowPARPlane );
    }

    
    public boolean getShowLeftPA ()
    {
        return ( m_CubeRenderer.m_ShowPALPlane );
    }

    
    public boolean getShowRightCross ()
    {
        return ( m_CubeRenderer.m_ShowCRPlane );
    }

    
    public boolean getShowLeftCross ()
    {
        return ( m_CubeRenderer.m_ShowCLPlane );
    }

    
    public boolean getShowPseudo ()
    { 
        // Pseudo colours are always reported as on, and setShowPseudo ignores its argument.
        return ( true );
    }

    
    public void updateSwitches () {
                
        // repaint only schedules painting, so when this runs on the event thread the switch update
        // below is in place before the panel paints.
        update ( );
        m_CubeRenderer.updateSwitches ( );
    }

    
    public void update ( )
    {
        // The single repaint gate: nothing is painted while painting is paused or a main image
        // load is running, and the need-to flags set by the callers stay pending until a later
        // repaint.
        if ( ! m_PausePaint )
        {
            if ( ! m_InSetImageToRenderer )
            {
                m_RayTracingPanel.repaint ( );
            }
        }
    }

    
    public void updateJava3D ( )
    { 
        // Marks only the overlay scene as stale, then goes through the repaint gate.
        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
        update ( );
    }

    
    public void updateRaytracing ( )
    { 
        // Requests a trace without an overlay rebuild and repaints directly, bypassing the gate in
        // update().
        m_RayTracingPanel.m_NeedToTrace = true;
        m_RayTracingPanel.m_NeedToUpdateJava3D = false;
        m_RayTracingPanel.repaint ( );
    }

    
    public void onShowExplorerPlanes(boolean xPlane, boolean yPlane, boolean zPlane) {
        // Marks the overlay rebuild without repainting; the caller must call update afterwards.
        m_CubeRenderer.onShowExplorerPlanes(xPlane, yPlane, zPlane);
        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
    }


    public void onShowSurgeryPlanes(boolean xPlane, boolean yPlane, boolean zPlane) {
    	// Unlike the explorer variant, surgery planes repaint immediately.
    	m_CubeRenderer.onShowSurgeryPlanes(xPlane, yPlane, zPlane);
        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
        m_RayTracingPanel.repaint ( );

    }


    public void onShowPanoramicPlanes(boolean showPalatal, boolean showPanoramic, boolean showCrossSec) {
        // Flags only; no repaint.
        m_CubeRenderer.onShowPanoramicPlanes(showPalatal, showPanoramic, showCrossSec);
        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
    }


    public void onShowCrossSectionPlanes(boolean showSagittal, boolean showLeft,
			boolean showRight) {
        // The tangent and implant-centric modes come from the fields set by action-mode events 94
        // and 93.
        m_CubeRenderer.onShowCrossSectionPlanes(showSagittal, showLeft, showRight, m_ShowTangentCrossSec, m_ImplantCentricMode);
        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
	}


	public void onShowTMJPlanes(boolean showPalatal, boolean showPanoramic, boolean showCrossSec) {
		// Flags only; no repaint.
		m_CubeRenderer.onShowTMJPlanes(showPalatal, showPanoramic, showCrossSec);
        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
	}


	public void onShowComparePlanes(boolean showX, boolean showY, boolean showZ) {
		m_CubeRenderer.onShowComparePlanes(showX, showY, showZ);
        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
	}

    
    public void onClearAllPlanes() {
        // Passing null clears the other switches without sparing any.
        m_CubeRenderer.clearOtherSwitches(null);
    }

    
    
    /**
     * Empty; getShowPseudo always returns true.
     */
    public void setShowPseudo (boolean pseudo)
    {
    }

 
    /**
     * Empty; cropping runs through sliceChangePerformed and doCrop.
     */
    public void setCrop(int sminX, int smaxX, int sminY, int smaxY, int sminZ, int smaxZ)
    {
    }


    
    //Lighting - rotates when volume rotates
    public void setLightDirection ( boolean lightDirection ) 
    {
        // Forwards the boolean choice as the ray tracer's light mode.
        m_RayTracingPanel.setLightMode(lightDirection);
    }

    //Lighting - rotates when volume rotates
    public boolean getLightDirection ()
    {
        // True only when the ray tracer's light mode is 2.
        return (m_RayTracingPanel.m_LightMode == 2);
    }

    
    
    public void setSmoothing ( boolean smooth )
    {
        m_RayTracingPanel.setSmoothing ( smooth );
    }

    
    public boolean getSmoothing ()
    {
        // Any positive smoothing level counts as on.
        return ( m_RayTracingPanel.m_Smoothing > 0 );
    }

    
    public void setDistanceBlur ( boolean distanceBlur )
    {
        m_RayTracingPanel.setDistanceBlur ( distanceBlur );
    }

    
    public boolean getDistanceBlur ()
    {
        return ( m_RayTracingPanel.m_DoDistanceBlur );
    }

    
    public void setAutoLevels ( boolean autoLevels )
    {
        m_RayTracingPanel.setAutoLevels ( autoLevels );
    }

    
    public boolean getAutoLevels ()
    {
        return ( m_RayTracingPanel.m_AutoLevels );
    }

    
    public void setRendOptions() {}

    
    public void enableRestoreButton (boolean enabled) {
        m_ButtonRestore.setEnabled(enabled);
    }

    
    public void updatePanoramicPlaneValues (Object source)
	{
    	// Ignores sources that are not panoramic slice models; the plane gets the rotated current
    	// spline, the data range and voxels per mm, e.g. 1 / 0.2 mm = 5.
    	if(source instanceof SliceModelPanoramic) {
    		SliceModelPanoramic sc = (SliceModelPanoramic)source;
    		int min = sc.getDataRangeMin();
    		int max = sc.getDataRangeMax();
    		m_CubeRenderer.m_PanoramicPlaneValueAttr.set( sc.getRendRotatedVec3Spline(sc.getCurrentVec3Spline()), min, max, 1.0/m_ImageController.getPixelSizeMM());
    	}
	}

       
    public void updatePanoramicAutofocusPlaneValues (Object source)
	{
    	// Sets the spline plane and then the autofocus curve, each followed by the volume
    	// dimensions, so the attribute has both the curve and the size it refers to.
    	if(source instanceof SliceModelPanoramic) {
    		SliceModelPanoramic sc = (SliceModelPanoramic)source;
    		int min = sc.getDataRangeMin();
    		int max = sc.getDataRangeMax();
    		m_CubeRenderer.m_PanoramicPlaneValueAttr.set( sc.getRendRotatedVec3Spline(sc.getCurrentVec3Spline()), min, max, 1.0/m_ImageController.getPixelSizeMM());
    		m_CubeRenderer.m_PanoramicPlaneValueAttr.setDimentions(m_ImageController.getSizeX()
					,m_ImageController.getSizeY()
					,m_ImageController.getSizeZ()
					,m_ImageController.getPixelSizeMM());
    		m_CubeRenderer.m_PanoramicPlaneValueAttr.setPlane3D( sc.getPanoramicAutofocusCurveRendRotated(), min, max, 1.0/m_ImageController.getPixelSizeMM());
    		m_CubeRenderer.m_PanoramicPlaneValueAttr.setDimentions(m_ImageController.getSizeX()
					,m_ImageController.getSizeY()
					,m_ImageController.getSizeZ()
					,m_ImageController.getPixelSizeMM());
    	}
	}


    /**
     * Routes slice events by id: each branch recomputes one group of plane geometries only while
     * the owning module's generation flag is on, otherwise it marks that group in
     * m_SliceGenerationNeeded; a repaint follows only when a related plane is shown. The event
     * source must be a SliceModel, and some branches further cast it to the panoramic or TMJ
     * model.
     */
    @Override
    public void sliceChangePerformed(SliceChangeEvent event) {
        int id = event.getID();
        boolean changeOn = event.getChangeState();
        SliceModel cont = (SliceModel) event.getSource();
        // The UI key selects which module's show flags getShowX/Y/Z consult.
        String uiKey = cont.getUIKey();

        // Event 41 with a false change state updates the panoramic autofocus plane.
        if (!changeOn && id == 41) { // changeOn = false
            if (m_GenerationStatePanSec) {
                SliceModelPanoramic sc = (SliceModelPanoramic) cont;
                m_PixelSize = sc.getPixelSize();
                updatePanoramicAutofocusPlaneValues(sc);
                m_CubeRenderer.updatePanoramicAutofocusPlane();
                if (getShowPanoramic()) {
                    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                    update();
                }
            } else {
                // Deferred; group 1 will be rebuilt by generate when the panoramic module is
                // active again.
                m_SliceGenerationNeeded[1] = true;
            }
        } else if (id == 40) {
            // Event 40 changes the panoramic plane type on the cube renderer.
            if (m_GenerationStatePanSec) {
                RxLogWriter.LOG.debug("RenderPanelRT::sliceChangePerformed PANORAMIC_TYPE_CHANGE - repaint");
                SliceModelPanoramic sc = (SliceModelPanoramic) cont;
                m_CubeRenderer.onPanoramicTypeChange(sc.getPanoramicAutofocus());
                if (getShowPanoramic()) {
                    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                    update();
                }
            } else {
                m_SliceGenerationNeeded[1] = true;
            }
        } else if (id == 2) { // current slice change, key tells the plane
            // The event key names the plane; X planes take their width sign from m_Left, Y from
            // m_Front, and Z from m_Front with height sign from m_Up.
            String moduleKey = event.getKey();
            if (moduleKey.equals("X")) {
                if (m_GenerationStateExp) {
                    SliceModel sc = (SliceModel) event.getSource();
                    // The current slice along X is the distance of the plane from the volume
                    // corner in normalized units.
                    updateExplorerPlane(sc.getCurrentSlice("X"), CubeOrientation.DIR_X,
                            m_Left ? 1 : -1, 1);
                    m_CubeRenderer.updateExplorerPlanes();
                    if (getShowX(uiKey)) {
                        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                        update();
                    }
                } else {
                    m_SliceGenerationNeeded[0] = true; // will be generated when needed
                }
            } else if (moduleKey.equals("Y")) {
                if (m_GenerationStateExp) {
                    SliceModel sc = (SliceModel) event.getSource();
                    updateExplorerPlane(sc.getCurrentSlice("Y"), CubeOrientation.DIR_Y,
                            m_Front ? 1 : -1, 1);
                    m_CubeRenderer.updateExplorerPlanes();
                    if (getShowY(uiKey)) {
                        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                        update();
                    }
                } else {
                    m_SliceGenerationNeeded[0] = true;
                }
            } else if (moduleKey.equals("Z")) {
                if (m_GenerationStateExp) {
                    SliceModel sc = (SliceModel) event.getSource();
                    updateExplorerPlane(sc.getCurrentSlice("Z"), CubeOrientation.DIR_Z,
                            m_Front ? 1 : -1, m_Up ? 1 : -1);
                    m_CubeRenderer.updateExplorerPlanes();
                    if (getShowZ(uiKey)) {
                        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                        update();
                    }
                } else {
                    m_SliceGenerationNeeded[0] = true;
                }
            } else if (moduleKey.equals("SX")) {
                // The surgery planes SX, SY and SZ use the same signs as the explorer planes but
                // write the surgery attributes and group 4.
                if (m_GenerationStateSurgery) {
                    SliceModel sc = (SliceModel) event.getSource();
                    updateSurgeryPlane(sc.getCurrentSlice("SX"), CubeOrientation.DIR_X,
                            m_Left ? 1 : -1, 1);
                    m_CubeRenderer.updateSurgeryPlanes();
                    if (getShowX(uiKey)) {
                        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                        update();
                    }
                } else {
                    m_SliceGenerationNeeded[4] = true;
                }
            } else if (moduleKey.equals("SY")) {
                if (m_GenerationStateSurgery) {
                    SliceModel sc = (SliceModel) event.getSource();
                    updateSurgeryPlane(sc.getCurrentSlice("SY"), CubeOrientation.DIR_Y,
                            m_Front ? 1 : -1, 1);
                    m_CubeRenderer.updateSurgeryPlanes();
                    if (getShowY(uiKey)) {
                        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                        update();
                    }
                } else {
                    m_SliceGenerationNeeded[4] = true;
                }
            } else if (moduleKey.equals("SZ")) {
                if (m_GenerationStateSurgery) {
                    SliceModel sc = (SliceModel) event.getSource();
                    updateSurgeryPlane(sc.getCurrentSlice("SZ"), CubeOrientation.DIR_Z,
                            m_Front ? 1 : -1, m_Up ? 1 : -1);
                    m_CubeRenderer.updateSurgeryPlanes();
                    if (getShowZ(uiKey)) {
                        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                        update();
                    }
                } else {
                    m_SliceGenerationNeeded[4] = true;
                }
            } else if (moduleKey.equals("CX")) {
                // Compare planes CX, CY and CZ go to group 3.
                if (m_GenerationStateCompare) {
                    SliceModel sc = (SliceModel) event.getSource();
                    updateComparePlane(sc.getCurrentSlice("CX"), CubeOrientation.DIR_X,
                            m_Left ? 1 : -1, 1);
                    m_CubeRenderer.updateComparePlanes();
                    if (getShowX(uiKey)) {
                        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                        update();
                    }
                } else {
                    m_SliceGenerationNeeded[3] = true;
                }
            } else if (moduleKey.equals("CY")) {
                if (m_GenerationStateCompare) {
                    SliceModel sc = (SliceModel) event.getSource();
                    updateComparePlane(sc.getCurrentSlice("CY"), CubeOrientation.DIR_Y,
                            m_Front ? 1 : -1, 1);
                    m_CubeRenderer.updateComparePlanes();
                    if (getShowY(uiKey)) {
                        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                        update();
                    }
                } else {
                    m_SliceGenerationNeeded[3] = true;
                }
            } else if (moduleKey.equals("CZ")) {
                if (m_GenerationStateCompare) {
                    SliceModel sc = (SliceModel) event.getSource();
                    updateComparePlane(sc.getCurrentSlice("CZ"), CubeOrientation.DIR_Z,
                            m_Front ? 1 : -1, m_Up ? 1 : -1);
                    m_CubeRenderer.updateComparePlanes();
                    if (getShowZ(uiKey)) {
                        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                        update();
                    }
                } else {
                    m_SliceGenerationNeeded[3] = true;
                }
            } else if (moduleKey.equals("PA")) {
                // Panoramic axial, cross-section axial and sagittal planes all belong to group 1.
                if (m_GenerationStatePanSec) {
                    SliceModelPanoramic sc = (SliceModelPanoramic) event.getSource();
                    updateAxialPAPlane(sc.getCurrentSlice(moduleKey));
                    m_CubeRenderer.updatePanoramicPlanes();
                    if (getShowPanAxial()) {
                        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                        update();
                    }
                } else {
                    m_SliceGenerationNeeded[1] = true;
                }
            } else if (moduleKey.equals("CA")) {
                if (m_GenerationStatePanSec) {
                    SliceModelPanoramic sc = (SliceModelPanoramic) event.getSource();
                    updateAxialCAPlane(sc.getCurrentSlice(moduleKey));
                    m_CubeRenderer.updatePanoramicPlanes();
                    if (getShowCrossSecAxial()) {
                        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                        update();
                    }
                } else {
                    m_SliceGenerationNeeded[1] = true;
                }
            } else if (moduleKey.equals("PS")) {
                if (m_GenerationStatePanSec) {
                    SliceModelPanoramic sc = (SliceModelPanoramic) event.getSource();
                    updateSagittalPlane(sc.getCurrentSlice("PS"));
                    m_CubeRenderer.updatePanoramicPlanes();
                    if (getShowSagittal()) {
                        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                        update();
                    }
                } else {
                    m_SliceGenerationNeeded[1] = true;
                }
            } else if (moduleKey.equals("TA")) {
                // The TMJ axial plane belongs to group 2.
                if (m_GenerationStateTMJ) {
                    SliceModelTMJ sc = (SliceModelTMJ) event.getSource();
                    updateTMJAxialPlane(sc.getCurrentSlice("TA"));
                    m_CubeRenderer.updateTMJPlanes();
                    if (getShowTMJAxial()) {
                        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                        update();
                    }
                } else {
                    m_SliceGenerationNeeded[2] = true;
                }
            }
        } else if (id == 26) {
            // Event 26 crops only once the crop is completed and at least one of the six values
            // differs from what was stored.
            SliceModel sc = (SliceModel) event.getSource();
            boolean cropCompleted = event.getChangeState();
            // The model's crop values are truncated to whole voxels.
            if (cropCompleted && setCropValues((int) sc.getCropOriginX(),
                    (int) sc.getCropOriginY(), (int) sc.getCropOriginZ(), (int) sc.getCropX(),
                    (int) sc.getCropY(), (int) sc.getCropZ())) {
                if (m_GenerationStateExp) {
                    // Cropping runs immediately only while the explorer is generating.
                    doCrop();
                } else {
                    m_SliceGenerationNeeded[0] = true; // generate explorer slices when needed
                }
            }
        } else if (id == 1 || id == 4) {
            // Events 1 and 4 move the cross-section plane; the section index is rounded, e.g. 3.6
            // + 0.5 gives 4, and the width is converted by dividing by m_PixelSize.
            if (m_GenerationStatePanSec) {
                SliceModelPanoramic sc = (SliceModelPanoramic) cont;
                updateCrossSectionPlane(sc.getRendRotatedSections(),
                        sc.getSectionWidth("CC") / m_PixelSize, (int) (sc.getCurrentSlice("CC") + 0.5),
                        sc.getDataRangeMin(), sc.getDataRangeMax(), sc.getCentricViewAngle());
                m_CubeRenderer.updatePanoramicPlanes();
                if (getShowCrossSection()) {
                    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                    update();
                }
            } else {
                m_SliceGenerationNeeded[1] = true;
            }
        } else if (id == 33) {
            // Event 33 updates one or both TMJ sides; a null key updates both.
            String sideKey = event.getKey(); // key "R" "L" result for right only or left only
            SliceModelTMJ sc = (SliceModelTMJ) cont;

            if (sideKey == null || sideKey.equals("R")) {
                if (m_GenerationStateTMJ) {
                    updateRightPAPlane(sc.getRendRotatedRightPASections(),
                            sc.getRightPASectionWidth(), (int) (sc.getCurrentSlice("PAR") + 0.5),
                            sc.getDataRangeMin(), sc.getDataRangeMax());
                    updateRightCrossPlane(sc.getRendRotatedRightSections(),
                            sc.getRightSectionWidth(), (int) (sc.getCurrentSlice("CR") + 0.5),
                            sc.getDataRangeMin(), sc.getDataRangeMax());
                    m_CubeRenderer.updateTMJPlanes();
                    // The right-side repaint also needs a non-null key, so with a null key only
                    // the left-side check below can repaint after both sides are set.
                    if (sideKey != null && (getShowRightPA() || getShowRightCross())) {
                        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                        update();
                    }
                } else {
                    m_SliceGenerationNeeded[2] = true;
                }
            }
            if (sideKey == null || sideKey.equals("L")) {
                if (m_GenerationStateTMJ) {
                    updateLeftPAPlane(sc.getRendRotatedLeftPASections(),
                            sc.getLeftPASectionWidth(), (int) (sc.getCurrentSlice("PAL") + 0.5),
                            sc.getDataRangeMin(), sc.getDataRangeMax());
                    updateLeftCrossPlane(sc.getRendRotatedLeftSections(),
                            sc.getLeftSectionWidth(), (int) (sc.getCurrentSlice("CL") + 0.5),
                            sc.getDataRangeMin(), sc.getDataRangeMax());
                    m_CubeRenderer.updateTMJPlanes();
                    if (getShowLeftPA() || getShowLeftCross()) {
                        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                        update();
                    }
                } else {
                    m_SliceGenerationNeeded[2] = true;
                }
            }
        } else if (id == 31) {
            // Event 31 updates all four TMJ planes together and repaints if any of them is shown.
            if (m_GenerationStateTMJ) {
                SliceModelTMJ sc = (SliceModelTMJ) cont;
                updateRightPAPlane(sc.getRendRotatedRightPASections(), sc.getRightPASectionWidth(),
                        (int) (sc.getCurrentSlice("PAR") + 0.5), sc.getDataRangeMin(),
                        sc.getDataRangeMax());
                updateLeftPAPlane(sc.getRendRotatedLeftPASections(), sc.getLeftPASectionWidth(),
                        (int) (sc.getCurrentSlice("PAL") + 0.5), sc.getDataRangeMin(),
                        sc.getDataRangeMax());
                updateRightCrossPlane(sc.getRendRotatedRightSections(), sc.getRightSectionWidth(),
                        (int) (sc.getCurrentSlice("CR") + 0.5), sc.getDataRangeMin(),
                        sc.getDataRangeMax());
                updateLeftCrossPlane(sc.getRendRotatedLeftSections(), sc.getLeftSectionWidth(),
                        (int) (sc.getCurrentSlice("CL") + 0.5), sc.getDataRangeMin(),
                        sc.getDataRangeMax());
                m_CubeRenderer.updateTMJPlanes();
                if (getShowRightPA() || getShowLeftPA() || getShowRightCross() || getShowLeftCross()) {
                    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                    update();
                }
            } else {
                m_SliceGenerationNeeded[2] = true;
            }
        } else if (id == 45) {
            // Event 45 recomputes the implant-centric plane from the centric view settings and the
            // sections.
            if (m_GenerationStatePanSec) {
                SliceModelPanoramic sc = (SliceModelPanoramic) cont;
                updateImplantCentricPlane(sc.getCentricViewWidth(),
                        sc.getCentricViewHeight(), sc.getCentricViewAngle(), sc.getSections());
                m_CubeRenderer.updatePanoramicPlanes();
                if (getShowCrossSection()) {
                    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                    update();
                }
            } else {
                m_SliceGenerationNeeded[1] = true;
            }
        } else if (id == 0 || id == 5) {
            // Events 0 and 5 refresh the panoramic curve plane.
            if (m_GenerationStatePanSec) {
                SliceModelPanoramic sc = (SliceModelPanoramic) cont;
                updatePanoramicPlaneValues(sc);
                m_CubeRenderer.updatePanoramicPlanes();
                if (getShowPanoramic()) {
                    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                    update();
                }
            } else {
                m_SliceGenerationNeeded[1] = true;
            }
        } else if (id == 17) {
            // Event 17 rebuilds every plane of the event's module when it is generating;
            // generationState marks it pending otherwise.
            if (generationState(uiKey)) {
                generate(cont, uiKey);
                update();
            }
        } else if (id == 22 || id == 19 || id == 18 || id == 27) {
            // These events first refresh the pixel size, since plane widths and annotations depend
            // on it, then rebuild like event 17.
            m_PixelSize = cont.getPixelSize();
            if (generationState(uiKey)) {
                generate(cont, uiKey);
                update();
            }
        } else if (id == 38) {
            // Event 38 rebuilds only what was marked pending earlier and does not repaint itself.
            m_PixelSize = cont.getPixelSize();
            if (generationNeeded(uiKey)) { // regenerate when needed
                this.generate(cont, uiKey);
            }
        } else if (id == 23) {
            // Event 23 passes the compare transform of the second superimpose orientation to the
            // ray tracer.
            SliceModel sc = (SliceModel) event.getSource();
            Matrix4d tfx = m_SuperimposeOrientations[1].getCompareTfx();
            m_RayTracingPanel.setCompareTransform(tfx);
        }
    }


    /**
     * Builds an explorer plane's corner and edge vectors: corner = center + (0, 0, -sizeX) -
     * w/2·uw - h/2·uh - d/2·ud, scaled by sizeX × pixel size in mm, then moved along ud by slice ×
     * that scale; for sizeX 400 and 0.2 mm the scale is 80.
     */
    private void updateExplorerPlane(double slice, Object dir, int wdir, int hdir) {
        RxVector3 uw = new RxVector3(m_ExpOrientation.getWidthVec(dir));
        // wdir and hdir are +1 or -1 and mirror the plane edges to match the current view side.
        uw = uw.scale(wdir);
        RxVector3 uh = new RxVector3(m_ExpOrientation.getHeightVec(dir));
        uh = uh.scale(hdir);
        RxVector3 ud = new RxVector3(m_ExpOrientation.getBaseVec(dir));
        int w = m_ExpOrientation.getSize(m_ExpOrientation.getWidthDir(dir));
        int h = m_ExpOrientation.getSize(m_ExpOrientation.getHeightDir(dir));
        int d = m_ExpOrientation.getSize(dir);
        RxVector3 center = new RxVector3(m_ExpOrientation.getCenter(dir));
        // The z shift by -sizeX is applied before scaling; setExplorerPlane later negates z.
        center = center.add(new RxVector3(0.0, 0.0, -m_ImageController.getSizeX()));
        RxVector3 uc = center.add(uw.scale(w * -0.5)).add(uh.scale(h * -0.5)).add(
                ud.scale(d * -0.5));
        // Edge vectors get the same scale as the corner, so the plane spans the whole cube face.
        double scaling = m_ImageController.getSizeX() * m_ImageController.getPixelSizeMM();
        uc = uc.scale(scaling);
        uc = uc.add(ud.scale(slice).scale(scaling));
        // Only the corner is later divided by the axis size in setExplorerPlane; the edge vectors
        // are passed on unchanged.
        setExplorerPlane(dir, uc, uh.scale(scaling), uw.scale(scaling));
    }


    /**
     * Same construction as updateExplorerPlane, based on the surgery orientation and writing the
     * surgery plane attributes.
     */
    private void updateSurgeryPlane(double slice, Object dir, int wdir, int hdir) {
        RxVector3 uw = new RxVector3(m_SurgeryOrientation.getWidthVec(dir));
        uw = uw.scale(wdir);
        RxVector3 uh = new RxVector3(m_SurgeryOrientation.getHeightVec(dir));
        uh = uh.scale(hdir);
        RxVector3 ud = new RxVector3(m_SurgeryOrientation.getBaseVec(dir));
        int w = m_SurgeryOrientation.getSize(m_SurgeryOrientation.getWidthDir(dir));
        int h = m_SurgeryOrientation.getSize(m_SurgeryOrientation.getHeightDir(dir));
        int d = m_SurgeryOrientation.getSize(dir);
        RxVector3 center = new RxVector3(m_SurgeryOrientation.getCenter(dir));
        center = center.add(new RxVector3(0.0, 0.0, -m_ImageController.getSizeX()));
        RxVector3 uc = center.add(uw.scale(w * -0.5)).add(uh.scale(h * -0.5)).add(
                ud.scale(d * -0.5));
        double scaling = m_ImageController.getSizeX() * m_ImageController.getPixelSizeMM();
        uc = uc.scale(scaling);
        uc = uc.add(ud.scale(slice).scale(scaling));
        setSurgeryPlane(dir, uc, uh.scale(scaling), uw.scale(scaling));
    }


    /**
     * Same construction for the compare module, but scaled by the depth d along the plane normal
     * times pixel size, and divided by 1/d afterwards instead of by m_XSize, m_YSize or m_ZSize.
     */
    private void updateComparePlane(double slice, Object dir, int wdir, int hdir) {
        CrossCubeOrientation orientation = m_SuperimposeOrientations[0];
        RxVector3 uw = new RxVector3(orientation.getWidthVec(dir));
        uw = uw.scale(wdir);
        RxVector3 uh = new RxVector3(orientation.getHeightVec(dir));
        uh = uh.scale(hdir);
        RxVector3 ud = new RxVector3(orientation.getBaseVec(dir));
        int w = orientation.getSize(orientation.getWidthDir(dir));
        int h = orientation.getSize(orientation.getHeightDir(dir));
        int d = orientation.getSize(dir);
        RxVector3 center = new RxVector3(orientation.getCenter(dir));
        center = center.add(new RxVector3(0.0, 0.0, -m_ImageController.getSizeX()));
        RxVector3 uc = center.add(uw.scale(w * -0.5)).add(uh.scale(h * -0.5)).add(
                ud.scale(d * -0.5));
        double scaling = d * m_ImageController.getPixelSizeMM();
        uc = uc.scale(scaling);
        uc = uc.add(ud.scale(slice).scale(scaling));
        setComparePlane(dir, uc, uh.scale(scaling), uw.scale(scaling), 1.0 / d);
    }


    /**
     * Normalizes the corner by the volume size along the plane's axis and flips z into the
     * renderer's frame before storing the plane; the sizes come from updateImageParameters, and
     * while they are 0 the division gives infinite coordinates.
     */
    private void setExplorerPlane(Object dir, RxVector3 uc, RxVector3 uh, RxVector3 uw) {
        RxVector3 ucs = new RxVector3(uc);
        // Directions are compared by identity with the CubeOrientation constants; any other object
        // leaves every attribute unchanged.
        if (dir == CubeOrientation.DIR_X) {
            ucs = ucs.scale(1.0 / m_XSize);
            ucs.z = -ucs.z;
            m_CubeRenderer.m_XPlaneValueAttr.set(ucs, uh, uw);
        } else if (dir == CubeOrientation.DIR_Y) {
            ucs = ucs.scale(1.0 / m_YSize);
            ucs.z = -ucs.z;
            m_CubeRenderer.m_YPlaneValueAttr.set(ucs, uh, uw);
        } else if (dir == CubeOrientation.DIR_Z) {
            ucs = ucs.scale(1.0 / m_ZSize);
            ucs.z = -ucs.z;
            m_CubeRenderer.m_ZPlaneValueAttr.set(ucs, uh, uw);
        }
    }

    
    
    /**
     * Same normalization as setExplorerPlane for the surgery plane attributes.
     */
    private void setSurgeryPlane(Object dir, RxVector3 uc, RxVector3 uh, RxVector3 uw){
        RxVector3 ucs = new RxVector3(uc);
        if(dir == CubeOrientation.DIR_X){
            ucs = ucs.scale(1/(double)m_XSize);
            ucs.z = -ucs.z;            
            m_CubeRenderer.m_SurgeryXPlaneValueAttr.set(ucs, uh, uw);
        }else if(dir == CubeOrientation.DIR_Y){
            ucs = ucs.scale(1/(double)m_YSize);
            ucs.z = -ucs.z;
            m_CubeRenderer.m_SurgeryYPlaneValueAttr.set(ucs, uh, uw);
        }else if(dir == CubeOrientation.DIR_Z){
            ucs = ucs.scale(1/(double)m_ZSize);
            ucs.z = -ucs.z;
            m_CubeRenderer.m_SurgeryZPlaneValueAttr.set(ucs, uh, uw);
        }
    }

    
    
    /**
     * Uses the caller's scale for all three axes instead of a per-axis size.
     */
    private void setComparePlane(Object dir, RxVector3 uc, RxVector3 uh, RxVector3 uw,double dimensionScale){
        RxVector3 ucs = new RxVector3(uc);
        if(dir == CubeOrientation.DIR_X){
            ucs = ucs.scale(dimensionScale);
            ucs.z = -ucs.z;
            m_CubeRenderer.m_CXPlaneValueAttr.set(ucs, uh, uw);
        }else if(dir == CubeOrientation.DIR_Y){
            ucs = ucs.scale(dimensionScale);
            ucs.z = -ucs.z;
            m_CubeRenderer.m_CYPlaneValueAttr.set(ucs, uh, uw);
        }else if(dir == CubeOrientation.DIR_Z){
            ucs = ucs.scale(dimensionScale);
            ucs.z = -ucs.z;
            m_CubeRenderer.m_CZPlaneValueAttr.set(ucs, uh, uw);
        }
    }


    /**
     * Places the panoramic axial plane with the Z-direction construction of updateExplorerPlane,
     * flipping the height vector and dividing by m_ZSize before scaling, then passes the pixel
     * size and its inverse to the attribute.
     */
    private void updateAxialPAPlane(double slice) {
        CubeOrientation orientation = m_PanOrientation;
        
        Object dir = CubeOrientation.DIR_Z;
        
        RxVector3 uw = new RxVector3 (orientation.getWidthVec(dir));
        RxVector3 uh = new RxVector3 (orientation.getHeightVec(dir));
        // The height vector is inverted for all axial planes built this way.
        uh = uh.scale(-1);

        RxVector3 ud = new RxVector3 (orientation.getBaseVec(dir));   
        
        
        int w = orientation.getSize(orientation.getWidthDir(dir));
        int h = orientation.getSize(orientation.getHeightDir(dir));            
        int d = orientation.getSize(dir);
        
        // determine the corner point P0        
        RxVector3 center = new RxVector3 (orientation.getCenter(dir));
        center = center.add(new RxVector3(0, 0, -m_ImageController.getSizeX()));
        
        RxVector3 uc = center; 
        uc = uc.add(uw.scale(w * -0.5 ));
        uc = uc.add(uh.scale(h * -0.5 ));
        uc = uc.add(ud.scale(d * -0.5 ));
        
        // apply dir
        uc = uc.add(ud.scale(slice));
        // Here the corner is normalized by m_ZSize before the mm scaling below, the reverse of the
        // explorer order.
        uc = uc.scale(1/(double)m_ZSize);
        uc.z = -uc.z;
        
        double scaling = m_ImageController.getSizeX() * m_ImageController.getPixelSizeMM();
        PlanarShapeAttr attr = m_CubeRenderer.m_AxialPAPlaneValueAttr;
        attr.set(uc.scale(scaling), uh.scale(scaling), uw.scale(scaling));    
        
        // The attribute gets mm per voxel and voxels per mm, e.g. 0.2 and 5.
        attr.setCubeValues(m_ImageController.getPixelSizeMM(), 1.0 / m_ImageController.getPixelSizeMM());
    }

    
    /**
     * Same as updateAxialPAPlane, but uses the linked orientation when the panoramic orientation
     * has one.
     */
    private void updateAxialCAPlane(double slice){

        CubeOrientation orientation;
        if(m_PanOrientation.hasLinkedOrientation())
            orientation = m_PanOrientation.getLinkedOrientation();
        else
            orientation = m_PanOrientation;
        
        Object dir = CubeOrientation.DIR_Z;
        
        RxVector3 uw = new RxVector3 (orientation.getWidthVec(dir));
        RxVector3 uh = new RxVector3 (orientation.getHeightVec(dir));
        uh = uh.scale(-1);

        RxVector3 ud = new RxVector3 (orientation.getBaseVec(dir));   
        
        
        int w = orientation.getSize(orientation.getWidthDir(dir));
        int h = orientation.getSize(orientation.getHeightDir(dir));            
        int d = orientation.getSize(dir);
        
        // determine the corner point P0
        
        RxVector3 center = new RxVector3 (orientation.getCenter(dir));
        center = center.add(new RxVector3(0, 0, -m_ImageController.getSizeX()));
        
        RxVector3 uc = center; 
        uc = uc.add(uw.scale(w * -0.5 ));
        uc = uc.add(uh.scale(h * -0.5 ));
        uc = uc.add(ud.scale(d * -0.5 ));
        
        // apply dir
        uc = uc.add(ud.scale(slice));
        uc = uc.scale(1/(double)m_ZSize);
        uc.z = -uc.z;
        
        double scaling = m_ImageController.getSizeX() * m_ImageController.getPixelSizeMM();
        PlanarShapeAttr attr = m_CubeRenderer.m_AxialCAPlaneValueAttr;
        attr.set(uc.scale(scaling), uh.scale(scaling), uw.scale(scaling));   
        
        attr.setCubeValues(m_ImageController.getPixelSizeMM(), 1.0 / m_ImageController.getPixelSizeMM());
    }

    
    /**
     * Sagittal variant along DIR_X without the height flip, normalized by m_XSize.
     */
    private void updateSagittalPlane(double slice){

        CubeOrientation orientation = m_PanOrientation;
        
        Object dir = CubeOrientation.DIR_X;
        
        RxVector3 uw = new RxVector3 (m_PanOrientation.getWidthVec(dir));
        RxVector3 uh = new RxVector3 (m_PanOrientation.getHeightVec(dir));
        RxVector3 ud = new RxVector3 (m_PanOrientation.getBaseVec(dir));
        
        
        int w = m_PanOrientation.getSize(m_PanOrientation.getWidthDir(dir));
        int h = m_PanOrientation.getSize(m_PanOrientation.getHeightDir(dir));            
        int d = m_PanOrientation.getSize(dir);
        
        
        RxVector3 center = new RxVector3 (orientation.getCenter(dir));
        center = center.add(new RxVector3(0, 0, -m_ImageController.getSizeX()));
        
        RxVector3 uc = center; 
        uc = uc.add(uw.scale(w * -0.5 ));
        uc = uc.add(uh.scale(h * -0.5 ));
        uc = uc.add(ud.scale(d * -0.5 ));
        
        // apply dir
        uc = uc.add(ud.scale(slice));

        uc = uc.scale(1/(double)m_XSize);
        uc.z = -uc.z;
        
        double scaling = m_ImageController.getSizeX() * m_ImageController.getPixelSizeMM();        
        PlanarShapeAttr attr = m_CubeRenderer.m_SagittalPlaneValueAttr;
        attr.set(uc.scale(scaling), uh.scale(scaling), uw.scale(scaling));   
        
        attr.setCubeValues(m_ImageController.getPixelSizeMM(), 1.0 / m_ImageController.getPixelSizeMM());
    }

    
    /**
     * Places the cross-section plane from the section at index (int)(current + 0.5) and derives
     * the tangent plane from unit vectors 0, 3 and 2; an index past the end leaves both planes as
     * they were.
     */
    private void updateCrossSectionPlane(ArrayList<RxVector3[]> sections, double width, double current, int min, int max, double implantCentricAngle){
                    // get from sections the current plane at current
            RxVector3[] pntVec;
            if(current + 0.5 < sections.size()){
                pntVec = sections.get((int)(current+0.5));
                // The converted set must hold at least four vectors, since index 3 is read for the
                // tangent plane.
                RxVector3[] unitVecs = RxMathUtils.convertCrossSecPointSetToUnitVec3Set(pntVec,false);
                m_CubeRenderer.m_CrossSecPlaneValueAttr.set(unitVecs,width, min, max, 1.0 / m_ImageController.getPixelSizeMM());
                
                RxVector3[] normalPlane = new RxVector3[3];
                normalPlane[0] = unitVecs[0];
                normalPlane[1] = unitVecs[3];
                normalPlane[2] = unitVecs[2];
                m_CubeRenderer.m_TangentCrossSecPlaneValueAttr.set(normalPlane,width, min, max, 1.0 / m_ImageController.getPixelSizeMM());
            }

    }

    
    /**
     * Builds a vertical plane through the volume's center at the implant-centric angle: it picks
     * the section whose first point is closest to the rotated center, adds that section's
     * horizontal direction angle to implantCentricAngle - π/2, and creates the plane from three
     * points at the center.
     */
    private void updateImplantCentricPlane(double width, double height, double implantCentricAngle, ArrayList<RxVector3[]> m_Sections){
        CubeOrientation orientation;
        if(m_PanOrientation.hasLinkedOrientation())
            orientation = m_PanOrientation.getLinkedOrientation();
        else
            orientation = m_PanOrientation;
            
            
            RxVector3[] pntVec = new RxVector3[3];

            // Volume center in voxels, e.g. 200, 200, 150 for a 400 × 400 × 300 volume.
            double x = 0.5 * m_ImageController.getSizeX();
            double y = 0.5 * m_ImageController.getSizeY();
            double z = 0.5 * m_ImageController.getSizeZ();
            
            
            // Start value larger than any distance inside the volume.
            double minDist = 9999999.0;
            RxVector3[] closestCrossSec = null;
            Point3d centerRot = null;
            
            // Without sections, no closest section is found and only the given angle minus π/2 is
            // used.
            if(m_Sections != null){
                centerRot = orientation.getRotationMatrix().rotatePnt(new Point3d(x,y,z));
                CubeOrientation mainOrient = orientation.getLinkedOrientation();
                if(mainOrient != null){
                    Point3d rotCross = null; 
                    double dist = 0.0;
                    for(RxVector3[]  vec : m_Sections){
                        // Each section's first point is lifted to the center height before
                        // rotation by the main orientation, so only its in-plane position counts.
                        rotCross = new Point3d(vec[0].x, vec[0].y, z);
                        rotCross = mainOrient.getRotationMatrix().rotatePnt(rotCross);
                        dist = RxMathUtils.distBetweenPoints(centerRot.x, centerRot.y, centerRot.z, rotCross.x, rotCross.y, rotCross.z);
                        if(minDist > dist){
                            closestCrossSec = vec;
                            minDist = dist;
                        }
                    }
                }else{
                    double dist = 0.0;
                    for(RxVector3[]  vec : m_Sections){
                        // Without a linked main orientation the z of both points is equal, giving
                        // a horizontal distance.
                        dist = RxMathUtils.distBetweenPoints(centerRot.x, centerRot.y, centerRot.z, vec[0].x, vec[0].y, centerRot.z);
                        if(minDist > dist){
                            closestCrossSec = vec;
                            minDist = dist;
                        }                        
                    }
                }
            }
            
            double crossSecAngle = implantCentricAngle - Math.PI/2.0;
            
            if(closestCrossSec != null){
                RxVector3[] unitClosest = RxMathUtils.convertCrossSecPointSetToUnitVec3Set(orientation.getRotationMatrix().unrotateVecPoint(closestCrossSec),false);
                RxVector3 surf = new RxVector3(unitClosest[1]);
                surf.z=0;
                surf = surf.normalize();
                double unitWdx = surf.x; 
                // acos returns an angle between 0 and π; a horizontal direction with x = 1 adds 0,
                // and with x = 0 adds π/2.
                double angle = Math.acos(unitWdx);
                crossSecAngle += angle;
                
                
            }
            
            // With implantCentricAngle = π/2 and no section correction the angle is 0, giving dx =
            // 1 and dy = 0.
            double dx = Math.cos(crossSecAngle);
            double dy = Math.sin(crossSecAngle);
            // The three points are the center at z 0, one unit along the angle, and one unit up,
            // defining the plane's direction and vertical axis.
            pntVec[0] = new RxVector3(x,y,0);
            pntVec[1] = new RxVector3(x+dx,y+dy,0);
            pntVec[2] = new RxVector3(x,y,1);
            
            // The plane covers the full Z range of the volume.
            int min = 0;
            int max = m_ImageController.getSizeZ();

            // rotate points for 3D visualization                                
            RxVector3[] rPntVec = orientation.getRotationMatrix().worldRotateVecPoint(pntVec);
            
            RxVector3[] unitVecs = RxMathUtils.convertCrossSecPointSetToUnitVec3Set(rPntVec,false);
            m_CubeRenderer.m_ImplantCentricPlaneValueAttr.set(unitVecs,m_ImageController.getSizeX(), min, max, 1.0 / m_ImageController.getPixelSizeMM());
            
            RxVector3[] normalPlane = new RxVector3[3];
            normalPlane[0] = unitVecs[0];
            normalPlane[1] = unitVecs[3];
            normalPlane[2] = unitVecs[2];
            
            // The tangent plane reuses unit vectors 0, 3 and 2 as in updateCrossSectionPlane.
            m_CubeRenderer.m_ImplantCentricTangentPlaneValueAttr.set(normalPlane, m_ImageController.getSizeX(), min, max, 1.0 / m_ImageController.getPixelSizeMM());

    }

    
    /**
     * Same construction as updateAxialPAPlane, writing the TMJ axial attribute.
     */
    private void updateTMJAxialPlane(double slice){

        CubeOrientation orientation = m_PanOrientation;
        
        Object dir = CubeOrientation.DIR_Z;
        
        RxVector3 uw = new RxVector3 (m_PanOrientation.getWidthVec(dir));
        RxVector3 uh = new RxVector3 (m_PanOrientation.getHeightVec(dir));
        uh = uh.scale(-1);

        RxVector3 ud = new RxVector3 (m_PanOrientation.getBaseVec(dir));   
        
        
        int w = m_PanOrientation.getSize(m_PanOrientation.getWidthDir(dir));
        int h = m_PanOrientation.getSize(m_PanOrientation.getHeightDir(dir));            
        int d = m_PanOrientation.getSize(dir);
        
        // determine the corner point P0        
        RxVector3 center = new RxVector3 (orientation.getCenter(dir));
        center = center.add(new RxVector3(0, 0, -m_ImageController.getSizeX()));
        
        RxVector3 uc = center; 
        uc = uc.add(uw.scale(w * -0.5 ));
        uc = uc.add(uh.scale(h * -0.5 ));
        uc = uc.add(ud.scale(d * -0.5 ));
        
        // apply dir
        uc = uc.add(ud.scale(slice));
        uc = uc.scale(1/(double)m_ZSize);
        uc.z = -uc.z;
        
        double scaling = m_ImageController.getSizeX() * m_ImageController.getPixelSizeMM();
        PlanarShapeAttr attr = m_CubeRenderer.m_AxialTMJPlaneValueAttr;
        attr.set(uc.scale(scaling), uh.scale(scaling), uw.scale(scaling));    
        
        attr.setCubeValues(m_ImageController.getPixelSizeMM(), 1.0 / m_ImageController.getPixelSizeMM());
    }

    
    /**
     * Uses the section at index current when it lies in range; otherwise the attribute gets three
     * zero vectors, which collapses the plane to a point.
     */
    private void updateRightPAPlane(ArrayList<RxVector3[]> sections, double width, int current, int min, int max){
                    // get from sections the current plane at current
            if(current > -1 && current < sections.size()){
                RxVector3[] pntVec = sections.get(current);
                RxVector3[] unitVecs = RxMathUtils.convertCrossSecPointSetToUnitVec3Set(pntVec,false);
                m_CubeRenderer.m_RightPAPlaneValueAttr.set(unitVecs,width, min, max, 1.0 / m_ImageController.getPixelSizeMM());
            }

            else{
                RxVector3[] pntVec = new RxVector3[3];
                pntVec[0] = new RxVector3();
                pntVec[1] = new RxVector3();
                pntVec[2] = new RxVector3();
                m_CubeRenderer.m_RightPAPlaneValueAttr.set(pntVec,width, min, max, 1.0 / m_ImageController.getPixelSizeMM());
            }
    }

    
    /**
     * Same as updateRightPAPlane for the left PA attribute.
     */
    private void updateLeftPAPlane(ArrayList<RxVector3[]> sections, double width, int current, int min, int max){
                    // get from sections the current plane at current
            if(current > -1 && current < sections.size()){
                RxVector3[] pntVec = sections.get(current);
                RxVector3[] unitVecs = RxMathUtils.convertCrossSecPointSetToUnitVec3Set(pntVec,false);
                m_CubeRenderer.m_LeftPAPlaneValueAttr.set(unitVecs,width, min, max, 1.0 / m_ImageController.getPixelSizeMM());
            }

            else{
                RxVector3[] pntVec = new RxVector3[3];
                pntVec[0] = new RxVector3();
                pntVec[1] = new RxVector3();
                pntVec[2] = new RxVector3();
                m_CubeRenderer.m_LeftPAPlaneValueAttr.set(pntVec,width, min, max, 1.0 / m_ImageController.getPixelSizeMM());
            }
    }

    
    /**
     * Same pattern for the right cross-section attribute.
     */
    private void updateRightCrossPlane(ArrayList<RxVector3[]> sections, double width, int current, int min, int max){
                    // get from sections the current plane at current
            if(current > -1 && current < sections.size()){
                RxVector3[] pntVec = sections.get(current);
                RxVector3[] unitVecs = RxMathUtils.convertCrossSecPointSetToUnitVec3Set(pntVec,false);
                m_CubeRenderer.m_RightCrossPlaneValueAttr.set(unitVecs,width, min, max, 1.0 / m_ImageController.getPixelSizeMM());
            }else{
                RxVector3[] pntVec = new RxVector3[3];
                pntVec[0] = new RxVector3();
                pntVec[1] = new RxVector3();
                pntVec[2] = new RxVector3();                
                m_CubeRenderer.m_RightCrossPlaneValueAttr.set(pntVec,width, min, max, 1.0 / m_ImageController.getPixelSizeMM());
            }
    }

    
    /**
     * Same pattern for the left cross-section attribute.
     */
    private void updateLeftCrossPlane(ArrayList<RxVector3[]> sections, double width, int current, int min, int max){
                    // get from sections the current plane at current
            if(current > -1 && current < sections.size()){
                RxVector3[] pntVec = sections.get(current);
                RxVector3[] unitVecs = RxMathUtils.convertCrossSecPointSetToUnitVec3Set(pntVec,false);
                m_CubeRenderer.m_LeftCrossPlaneValueAttr.set(unitVecs,width, min, max, 1.0 / m_ImageController.getPixelSizeMM());
            }else{
                RxVector3[] pntVec = new RxVector3[3];
                pntVec[0] = new RxVector3();
                pntVec[1] = new RxVector3();
                pntVec[2] = new RxVector3();                                
                m_CubeRenderer.m_LeftCrossPlaneValueAttr.set(pntVec,width, min, max, 1.0 / m_ImageController.getPixelSizeMM());
            }
    }

    
    public void setInitDone() {
        // Lifts the initial pause so update() starts repainting.
        m_PausePaint = false;
    }

    
     private void updateJawSegmentationMarkers(){
        // Markers are removed first so repeated calls don't accumulate spheres; upper markers are
        // added with true, lower with false.
        m_CubeRenderer.removeTrackingMarkerSpheres();
        ArrayList<Point3d> points = m_ActionController.getJawTrackingController().getUpperTrackingCenterPoints(true).getMarkers();
        for(Point3d p : points)
            m_CubeRenderer.addTrackingMarkerSphere(p, true);
        points = m_ActionController.getJawTrackingController().getLowerTrackingCenterPoints(true).getMarkers();
        for(Point3d p : points)
            m_CubeRenderer.addTrackingMarkerSphere(p, false);
        }

    
    @Override
    public void actionModeChangePerformed(ActionModeChangeEvent event) {   
        // The first if-chain handles exactly one of its ids; the surgery ids checked after it are
        // tested separately.
        int id = event.getID();        
        boolean on = event.on();
        if(id == 28) { 
            // Event 28 flips one view side, chosen by the module key, and recomputes the oblique
            // view from all three flags.
            String moduleKey = event.getModuleKey();
            if(moduleKey.equals("X")) {
                m_Left = on;
                changeView(m_Left, m_Front, m_Up);
            }else if(moduleKey.equals("Y")) {
                m_Front = on;
                changeView(m_Left, m_Front, m_Up);
            }else if (moduleKey.equals("Z")){
                m_Up = on;
                changeView(m_Left, m_Front, m_Up); 
            }            
        }else if(id == 82){
            // show or hide measurements
            onShowMeasurements(on);
        }else if(id == 18){            
            // show or hide nerves
            onShowNerves(on);
        }else if(id == 80){            
            // show or hide data set
            int cubeId = event.getCubeId();                        
            // Event 80 shows or hides one loaded volume by its cube id.
            m_RayTracingPanel.setVolumeVisibility(cubeId, on);
        }else if(id == 85){            
            // show or hide jaw segmentation view
            m_JawSegmentationMode = on;
            // Entering segmentation mode shows the jaw markers; leaving it hides the segmented
            // volume, removes markers and, in the explorer, reattaches jaws and markers.
            if(m_JawSegmentationMode){
                // show jaw markers
                updateJawSegmentationMarkers();
                m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                update();
            }else{
                m_RayTracingPanel.setShowSegmentation(false);                
                m_CubeRenderer.removeTrackingMarkerSpheres();

                if(canAttachJaws()){
                    m_CubeRenderer.attachJawMarkers();
				    m_CubeRenderer.attachJaws();
                    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                    // The repaint follows only while the selected module is generating.
                    if(generationState(m_SelectedModule)){
                        update();
                    }
                }
            }
        }else if(id == 94){            
			// show tangential cross section
			m_ShowTangentCrossSec = on;
            // update orientation
            onShowCrossSectionPlanes(getShowCrossSection(), getShowPanoramic(), getShowCrossSecAxial());
            // Events 94 and 93 store their mode and rebuild the cross-section planes with it
            // before repainting.
            update();            
        }else if(id == 93){            
			// turn implant-centric mode on/off
			m_ImplantCentricMode = on;
            // update orientation
            onShowCrossSectionPlanes(getShowCrossSection(), getShowPanoramic(), getShowCrossSecAxial());
            update();            
        }else if(id == 31){            
            // Event 31 turns a module's generation on or off and recomputes the paint pause.
            String uikey = event.getModuleKey();     
            int    cubeId = event.getCubeId();            
            setGenerationState(cubeId, uikey, on);
        }else if(id == 79){                                                
			// show or hide implant extensions
            boolean show = event.on();
            // Events 79 and 81 toggle implant extensions and safety areas, each followed by an
            // overlay rebuild.
            m_CubeRenderer.showImplantExtensions(show);
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
            update();
        }else if(id == 81){                                                
			// show or hide implant safety areas
            boolean show = event.on();
            m_CubeRenderer.showImplantSafetyArea(show);
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
            update();
        }
        // surgery GUI modes
        if(id ==97){
            // Event 97 switches measure mode on, or back to the default surgery mode when off.
            if (on){
                m_RayTracingPanel.setSurgeryGUIMode(MouseListenerRenderingSurgery.SurgeryGUIMode.MEASURE);
            }else{
                m_RayTracingPanel.resetSurgeryGUIMode();
            }
        }
        if (id == 98){
            // Event 98 also shows or hides the surgical rotation center with the move mode.
            if (on){
                m_RayTracingPanel.setSurgeryGUIMode(MouseListenerRenderingSurgery.SurgeryGUIMode.MOVE);
            }else{
                m_RayTracingPanel.resetSurgeryGUIMode();
            }
            setShowSurgicalRotationCenter(on, true);
        }
        if (id == 99){
            // Switching draw-plane mode off deletes all surgical planes and notifies the action
            // controller before the mode is reset.
            if (on){
                m_RayTracingPanel.setSurgeryGUIMode(MouseListenerRenderingSurgery.SurgeryGUIMode.DRAW_PLANE);
            }else{
                m_CubeRenderer.removeSurgicalPlanes();
                // notify action controller about the removal of cutting planes
                m_ActionController.surgicalCuttingPlanesChanged();

                m_RayTracingPanel.resetSurgeryGUIMode();
            }
            setShowSurgicalPlanes(on, true);
        }
        if (id == 110){
            // Plane selection mode shows the surgical planes while on and hides them when off.
            if (on){
                m_RayTracingPanel.setSurgeryGUIMode(MouseListenerRenderingSurgery.SurgeryGUIMode.CUTTING_PLANE_SELECTION_MODE);
            }else{
                m_RayTracingPanel.resetSurgeryGUIMode();
            }
			setShowSurgicalPlanes(on, true);
        }
        if (id == 101){
            // Event 101 toggles plane-side selection.
            if (on){
                m_RayTracingPanel.setSurgeryGUIMode(MouseListenerRenderingSurgery.SurgeryGUIMode.SELECT_PLANE_SIDE);
            }else{
                m_RayTracingPanel.resetSurgeryGUIMode();
            }
        }
		// Only the overlay scene is refreshed, without a new trace.
		if(id == 108){//repaint java3d
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
            m_RayTracingPanel.m_NeedToTrace = false;
            m_RayTracingPanel.repaint();
		}
		// Event 100 resets the surgery mode whatever the on state.
		if(id == 100){//reset surgery GUI mode
			m_RayTracingPanel.resetSurgeryGUIMode();
		}
		// Event 102 enters screw placement; there is no off case here.
		if(id == 102){//add screw mode
			m_RayTracingPanel.setSurgeryGUIMode(MouseListenerRenderingSurgery.SurgeryGUIMode.ADD_SCREW);
		}
    }


    @Override
    public void annotationChangePerformed(AnnotationChangeEvent event) {
        // The source must be an AnnotationModel.
        AnnotationModel ac = (AnnotationModel) event.getSource();
        int id = event.getID();
		// These ids rebuild the 3D annotations of the event's UI key when its module is generating
		// and the table differs from the stored one; otherwise the key is marked for a later
		// rebuild.
		if(id == 5
				|| id == 1
				|| id == 2
				|| id == 4
                   || id == 11){
			String uiKey = ac.getUIKey();			
            if(generationState(uiKey)){
                Hashtable<CView3d,CAnnotation> annos = ac.getAnnotations();					
                Hashtable<CView3d,CAnnotation> annos_old = m_Annotations.get(uiKey);
                // Tables of different size count as changed before annotationsHasChanged compares
                // entries.
                if(annos_old == null || (annos.size() != annos_old.size()) || annotationsHasChanged(annos, annos_old)){
                    m_Annotations.put(uiKey, annos);
                    m_CubeRenderer.updateAnnotations(annos, m_PixelSize, uiKey);
                    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                    update();
                }
            }else{
                m_AnnoGenerationNeeded.put(uiKey, true);
            }
        }
		// Region updates are applied only while the explorer generates, using the explorer
		// rotation and the volume size.
		if(id == 13){
            if(m_GenerationStateExp){
                m_CubeRenderer.updateRegions(ac.getAllRegions(), m_PixelSize, 
                                             m_ImageController.getSizeX(), m_ImageController.getSizeY(),m_ImageController.getSizeZ(),m_ExpOrientation.getRotationMatrix());
                m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                update();
            }else{
                m_RegionGenerationNeeded = true;
            }
        }
		// Event 9 flushes pending annotation and region rebuilds for the key; it flags the overlay
		// rebuild but leaves the repaint to a later update.
		if(id == 9){
			boolean update3dNeeded = false;
			String uiKey = ac.getUIKey();			
            if(m_AnnoGenerationNeeded.containsKey(uiKey) && m_AnnoGenerationNeeded.get(uiKey)){
                Hashtable<CView3d,CAnnotation> annos = ac.getAnnotations();					
                Hashtable<CView3d,CAnnotation> annos_old = m_Annotations.get(uiKey);
                if(annos_old == null || (annos.size() != annos_old.size()) || annotationsHasChanged(annos, annos_old)){
                    m_Annotations.put(uiKey, annos);
                    m_CubeRenderer.updateAnnotations(annos, m_PixelSize, uiKey);
                    update3dNeeded = true;
                }
				// Cleared even if the tables turned out equal, so the pending work is consumed
				// once.
				m_AnnoGenerationNeeded.put(uiKey, false);
            }
            if(m_RegionGenerationNeeded){
                m_CubeRenderer.updateRegions(ac.getAllRegions(), m_PixelSize, 
                                             m_ImageController.getSizeX(), m_ImageController.getSizeY(),m_ImageController.getSizeZ(),m_ExpOrientation.getRotationMatrix());          
                update3dNeeded = true;
                m_RegionGenerationNeeded = false;
            }
			if(update3dNeeded)
				m_RayTracingPanel.m_NeedToUpdateJava3D = true;
		}
        
    }


    @Override
    public void modelChangePerformed(ModelChangeEvent event) {
        // if current implant model is changed, update views
        int id = event.getID();
		event.getState();
        // Each id in this first chain expects a specific source type; ids 15, 17, 23 and 24 come
        // from the jaw tracking controller.
        if(id == 15){
            JawTrackingController controller = (JawTrackingController) event.getSource();                        
            if(m_JawSegmentationMode){
                updateJawSegmentationMarkers();
                m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                update();
            }
		}else if(id == 17){
			// Segmentation is shown only when both upper and lower segmentation arrays exist,
			// using fixed colours and the value 500.
			if(m_JawSegmentationMode){
				JawTrackingController controller = (JawTrackingController) event.getSource();
                short[][] segmentedDataUpper = controller.getUpperJawSegmentation();
                short[][] segmentedDataLower = controller.getLowerJawSegmentation();
				if(segmentedDataUpper != null && segmentedDataLower != null){
					m_RayTracingPanel.addSegmentedVolume(segmentedDataUpper, segmentedDataLower, 
                                                         new Color( 255, 186, 255 ), new Color( 165, 225, 194 ), 500);
					m_RayTracingPanel.setShowSegmentation(true);
				}else{
                    m_RayTracingPanel.setShowSegmentation(false);
                }
            }
        }else if(id == 24){
			// New jaw markers are stored in every module but attached only when canAttachJaws
			// allows it.
			JawTrackingController controller = (JawTrackingController) event.getSource();              
            m_CubeRenderer.updateJawMarkers(controller.getUpperMarkerBranch(), controller.getLowerMarkerBranch());    		
            m_RayTracingPanel.m_NeedToUpdateJava3D = true;
            if(canAttachJaws()){
                m_CubeRenderer.attachJawMarkers();
                if(generationState(m_SelectedModule)){
                    update();
                }
            }

        }else if(id == 23){
            // Jaw geometry is refreshed only in the explorer module.
            if(m_SelectedModule.equals("E")){
                JawTrackingController controller = (JawTrackingController) event.getSource();              
                m_CubeRenderer.updateJaws(controller.getUpperJawBranch(), controller.getLowerJawBranch());                
                m_RayTracingPanel.m_NeedToUpdateJava3D = true;
            }
            if(canAttachJaws()){
                m_CubeRenderer.attachJaws();
                if(generationState(m_SelectedModule)){
                    update();
                }
            }
        }else if(id == 3){
            // Refreshes surface overlays for the current module; in the surgery module splints and
            // pro-model implants are attached and segments follow m_VolumeRendMode, while other
            // modules detach all three.
            ImplantPlanModel controller = (ImplantPlanModel) event.getSource();              
            m_CubeRenderer.updateSurfaceOverlays(controller.getCurrentId(), controller.getTeethBranches(m_SelectedModule),
                                                 controller.getSurfaceOverlayBranches(m_SelectedModule), 
                                                 controller.getSurgicalSplintBranches_SurgeryVolumeRend(m_SelectedModule),
                                                 controller.getProModelBranches_SurgeryVolumeRend(m_SelectedModule),
                                                 controller.getBoneSegment_SurgeryVolumeRend(m_SelectedModule));

            if(canAttachOverlays()){
                m_CubeRenderer.attachIOScans();
                m_CubeRenderer.attachTeeth();
                if((m_SelectedModule != null) && m_SelectedModule.equals("SU")){
                    m_CubeRenderer.attachSurgicalSplints();
                    m_CubeRenderer.attachProModelImplants();

                    if (m_VolumeRendMode == VolumeRendMode.SURFACE) m_CubeRenderer.attachSegments();
                    else m_CubeRenderer.detachSegments();
                }else{
                    m_CubeRenderer.detachSurgicalSplints();
                    m_CubeRenderer.detachProModelImplants();
                    m_CubeRenderer.detachSegments();
                }
                
                
                m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                if(generationState(m_SelectedModule)){
                    update();
                }
            }
        }else if(id == 30){
			// Event 30 only needs an overlay rebuild.
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
            if(generationState(m_SelectedModule)){
                update();
            }
        }else if(id == 27){
            // Visibility changes for jaw segmentation are ignored while segmentation mode is on.
            if(!m_JawSegmentationMode){
                m_CubeRenderer.onJawSegmentationVisibilityChange();
                m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                if(generationState(m_SelectedModule)){
                    update();
                }
            }
        }else if(id == 37){
            // Implant and screw visibility change together.
            m_CubeRenderer.onImplantVisibilityChange();
            m_CubeRenderer.onProModelScrewVisibilityChange();
            m_RayTracingPanel.m_NeedToUpdateJava3D = true;
            if(generationState(m_SelectedModule)){
                update();
            }
        }else if(id == 31){
            // This and the next two visibility events repaint directly, without the generation
            // check.
            m_CubeRenderer.onIOScanVisibilityChange();
            m_RayTracingPanel.m_NeedToUpdateJava3D = true;
            m_RayTracingPanel.repaint();
        }else if(id == 42){
            m_CubeRenderer.onSurgicalSplintVisibilityChange();
            m_CubeRenderer.onProModelImplantVisibilityChange();
            m_RayTracingPanel.m_NeedToUpdateJava3D = true;
            m_RayTracingPanel.repaint();
        }else if(id == 49){
            m_CubeRenderer.onProModelImplantVisibilityChange();
            m_RayTracingPanel.m_NeedToUpdateJava3D = true;
            m_RayTracingPanel.repaint();
        }else if(id == 32){
            m_CubeRenderer.onToothVisibilityChange();
            m_RayTracingPanel.m_NeedToUpdateJava3D = true;
            if(generationState(m_SelectedModule)){
                update();
            }
        }else if(id == 1){
			// Implants are attached where overlays are allowed; in the surgery module screws are
			// attached and repainted regardless of the generation state.
			ImplantPlanModel controller = (ImplantPlanModel) event.getSource();              
            m_CubeRenderer.updateImplants(controller.getCurrentId(), 
			                              controller.getImplantBranches(m_SelectedModule),
			                              controller.getProModelScrewBranches_SurgeryVolumeRend(m_SelectedModule));
            if(canAttachOverlays()){
                m_CubeRenderer.attachImplants();
                m_RayTracingPanel.m_NeedToUpdateJava3D = true;
				if(generationState(m_SelectedModule)){
					update();
				}
            }
			if(m_SelectedModule.equals("SU")){
				m_CubeRenderer.attachProModelScrews();
				m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                update();
			}
        }else if(id == 10){
            // Nerve branches replace the previous ones, then are attached where overlays are
            // allowed.
            ImplantPlanModel controller = (ImplantPlanModel) event.getSource();              
            m_CubeRenderer.updateNerves(controller.getCurrentId(), controller.getNerveBrances());
            if(canAttachOverlays()){
                m_CubeRenderer.attachNerves();
                m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                if(generationState(m_SelectedModule)){
                    update();
                }
            }
        }
        // update model view
        if(id == 2  ||
           id == 5){
            
            // Events 2 and 5 update the selection highlight; -1 means nothing selected when the
            // matching current model is null.
            ImplantPlanModel controller = (ImplantPlanModel) event.getSource();            
            int currentId = controller.getCurrentId();
            OverlayModel model = controller.getCurrentImplantModel();           
            m_CubeRenderer.updateImplantSelectState(model == null? -1 : currentId);
            model = controller.getCurrentSurfaceOverlayModel();    
            m_CubeRenderer.updateSurfaceOverlaySelectState(model == null? -1 : currentId);
            m_RayTracingPanel.m_NeedToUpdateJava3D = true;
            if(generationState(m_SelectedModule)){
                update();
            }
        }else if(id == 35){
            // Only surface controllers with a non-null model list trigger an overlay
            // reconciliation.
            if(event.getSource() instanceof SurfaceController){
                SurfaceController cont = (SurfaceController) event.getSource();
                if(cont.getSurfaceModels() !=null){
                    updateOverlays(cont.getSurfaceModels());
                }
            }
        }
		// These three ids are checked independently of the chains above and pass the event state
		// as their repaint switch.
		if(event.getID() == 40){
			updateAnatomicLandmarks(event.getState());
		}
		if(event.getID() == 47){
			updateRootPoints(event.getState());
		}
		if(event.getID() == 44){
			updateAnatomicLandmarkAnnotations(event.getState());
		}
    }


    @Override
    public void imageChangePerformed(ImageChangeEvent event) {
        // Every image event first pushes the controller's current RGB lookup table to the ray
        // tracer.
        setLookupTable(m_ImageController.getRGBLookupTable());
        int id = event.getID();
        // Event 2 loads cube 0 as the main volume and any other available cube as an extra volume
        // placed with the compare transform.
        if(id == 2){
            int cubeId = event.getCubeId();
            if(cubeId == 0){
                CImage im = m_ImageController.getCImage();
                if(im != null){
                    setImageToRenderer(im.getRawImage());
                    im = null;
                }
            }else{
                if(m_ImageController.imageAvailable(cubeId)){
                    CImage im = m_ImageController.getCImage(cubeId);
                    if(im != null){
                        Matrix4d tfx = m_SuperimposeOrientations[1].getCompareTfx();
                        addImageToRenderer(im.getRawImage(), im.getPixelSize_mm(), tfx, im.getImageID());
                        im = null;
                    }
                }
            }
        }else if(id == 3){
            // Removing cube 0 clears the ray tracer, resets crop and scene, and restores the
            // default front/left/up view; other cubes are removed by id.
            int cubeId = event.getCubeId();
            // remove volume
            if(cubeId == 0){
                // remove volume data
                setImage(null, 1, 0, false);
                // reset cube view
                resetImage();
                // reset viewing orientation
                changeView(true, true, true);
            }else{
                removeVolume(cubeId);
            }            
        }else if(id == 18){            
            // Event 18 applies the compare pseudo colours to lookup index 1.
            event.getCubeId();  
            updatePseudoColors(1, m_ImageController.getComparePseudoPoints(),
                               m_ImageController.getComparePseudoColors());
            update();
        }
    }


    @Override
    public void moduleChangePerformed(ModuleChangeEvent event) {
        // Only event 3, a module switch, is handled.
        int id = event.getID();
        if(id == 3){
            m_SelectedModule = event.getModuleKey();
            m_CubeRenderer.setSelectedModule(m_SelectedModule);
			m_RayTracingPanel.setSelectedModule(m_SelectedModule);
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;           
            // update pseudo colors
            if(Constant3D.keyOfSuperimpose(m_SelectedModule) || Constant3D.keyOfSurgery(m_SelectedModule)){
                updatePseudoColors(0, PseudoColors.getDefaultPseudoPointsFor3D(), 
                                   PseudoColors.getDefaultPseudoColors(6));
            }else{
                if(m_ImageController.imageAvailable()){
                   updatePseudoColors(0, m_ImageController.getCImage().getPseudoPoints(), 
                                      m_ImageController.getCImage().getPseudoColors());
                }
            }
            // Reselecting the same module stops after the colour update, so attached objects are
            // left untouched.
            if(m_SelectedModule.equals(event.getPreviousModuleKey())){
                // if same module as before, do not change cube visibility
                return;
            }            
            // Scene objects are attached for every module except "J" and "M".
            if(canAttachOverlays()){
                // now, attach cubes
                ImplantPlanModel planModel = m_ActionController.getImplantPlanModel(); 
                m_CubeRenderer.updateSurfaceOverlays(planModel.getCurrentId(), planModel.getTeethBranches(m_SelectedModule),
                                            planModel.getSurfaceOverlayBranches(m_SelectedModule), 
                                            planModel.getSurgicalSplintBranches_SurgeryVolumeRend(m_SelectedModule),
                                            planModel.getProModelBranches_SurgeryVolumeRend(m_SelectedModule),
                                            planModel.getBoneSegment_SurgeryVolumeRend(m_SelectedModule));
                if(m_CubeRenderer.attachIOScans()){
                    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                }
                if(m_CubeRenderer.attachTeeth()){
                    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                }
                if(m_CubeRenderer.attachImplants()){
                    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                }                
                if(m_CubeRenderer.attachProModelScrews()){
                    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                }
                if(m_CubeRenderer.attachNerves()){
                    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                }
            }
            // Jaws are attached only in the explorer without segmentation mode; in the explorer
            // with segmentation mode they are detached instead.
            if(canAttachJaws()){
                m_CubeRenderer.attachJaws();
                m_CubeRenderer.attachJawMarkers();
                m_RayTracingPanel.m_NeedToUpdateJava3D = true;
            }else{
                if(m_SelectedModule.equals("E")){
                   if(m_CubeRenderer.detachJawsAndMarkers()){
                       m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                   }
                }
            }
            // The flag was set when the module was recorded, so the repaint happens whenever the
            // method gets this far.
            if(m_RayTracingPanel.m_NeedToUpdateJava3D){
                update();            
            }
        }
    }

	
	@Override
	public String getUIKey(){
		return "R";
	}

	
	/**
	 * Walks the old table's keys and returns true at the first key missing in either table or
	 * whose annotations are not isEqual; equal tables, and tables of different size, return false,
	 * so callers test the size first.
	 */
	private boolean annotationsHasChanged(Hashtable<CView3d, CAnnotation>  annos, 
												  Hashtable<CView3d, CAnnotation>  annos_old){
		boolean issame = false;
		int so = annos_old.size();
		int sn = annos.size();
		if(so == sn){
			CView3d vo;
			Iterator<CView3d> iter = annos_old.keySet().iterator();
			CAnnotation ao, an;
			for(int i=0; i<sn; i++){
				vo = iter.next();
				ao = annos_old.get(vo);
				an = annos.get(vo);        
				if(ao==null || an == null)
					return true;
				if(!ao.isEqual(an)){
					return true;
				}
			}
		}
		return issame;
	}


	/**
	 * Stores each of the six crop values and returns true when at least one differed, e.g.
	 * identical values return false and no crop follows.
	 */
	private boolean setCropValues(int cox, int coy, int coz, int cx, int cy, int cz) {
		boolean changed = false;
		if(m_CropOriginX != cox) {
			changed = true;
			m_CropOriginX = cox;
		}
		if(m_CropOriginY != coy) {
			changed = true;
			m_CropOriginY = coy;
		}
		if(m_CropOriginZ != coz) {
			changed = true;
			m_CropOriginZ = coz;
		}
		
		if(m_CropX != cx) {
			changed = true;
			m_CropX = cx;
		}
		
		if(m_CropY != cy) {
			changed = true;
			m_CropY = cy;
		}
		
		if(m_CropZ != cz) {
			changed = true;
			m_CropZ = cz;
		}
		return changed;
	}

	
	/**
	 * Normalizes the crop box so each extent is positive, e.g. origin 100 with extent -30 becomes
	 * min 70, extent 30, max 100; then crops either the original image or, for a rotated explorer
	 * orientation, a rotated copy loaded in its place.
	 */
	public void doCrop() {
		if(m_CubeRenderer == null) {
			return;
		}

		m_CropMinX = m_CropOriginX;
		if(m_CropX < 0) {
			// The stored extent is replaced by its positive value, so setCropValues compares
			// against the normalized extent next time.
			m_CropMinX += m_CropX;
			m_CropX = -m_CropX;
		}
		m_CropMaxX = m_CropMinX+m_CropX;		
		m_CropMinY = m_CropOriginY;
		if(m_CropY < 0) {
			m_CropMinY += m_CropY;
			m_CropY = -m_CropY;
		}
		m_CropMaxY = m_CropMinY+m_CropY;
		m_CropMinZ = m_CropOriginZ;
		if(m_CropZ < 0) {
			m_CropMinZ += m_CropZ;
			m_CropZ = -m_CropZ;
		}
		m_CropMaxZ = m_CropMinZ+m_CropZ;
	
		RxLogWriter.LOG.debug("RendererPanel:doCrop:" + 
				"minX:" + m_CropMinX + 
				":maxX:" + m_CropMaxX + 
				":minY:" + m_CropMinY + 
				":maxY:" + m_CropMaxY + 
				":minZ:" + m_CropMinZ + 
				":maxZ:" + m_CropMaxZ);
				
		RxVector3 baseX = new RxVector3(m_ExpOrientation.getBaseVec(CubeOrientation.DIR_X));
        RxVector3 baseY = new RxVector3(m_ExpOrientation.getBaseVec(CubeOrientation.DIR_Y));
        RxVector3 baseZ = new RxVector3(m_ExpOrientation.getBaseVec(CubeOrientation.DIR_Z));
		RxLogWriter.LOG.debug("RendererPanel:doCrop:baseX:" + baseX + ":baseY:" + baseY + ":baseZ:" + baseZ);
		
		CImage cimage = null;
		
		// Exact double comparison: only a pure identity basis counts as axis-aligned.
		if(baseX.x == 1.0d && baseX.y == 0.0d && baseX.z == 0.0d && 
		   baseY.x == 0.0d && baseY.y == 1.0d && baseY.z == 0.0d &&
		   baseZ.x == 0.0d && baseZ.y == 0.0d && baseZ.z == 1.0d) {
			// Axis-aligned orientation: the original image is used as is
			RxLogWriter.LOG.debug("RendererPanel:doCrop:no rotated instance needed");
			cimage = m_ImageController.getCImage();
			m_CropRawImage = null;
			m_RayTracingPanel.setShowJava3D(m_ShowAnnotationOverlaySelected);
		}
		else {
			// The rotated copy replaces the loaded data with the crop reset, and overlays are
			// hidden since they are placed for the unrotated volume.
			cimage = m_ImageController.getRotatedCImage(m_ExpOrientation);  // Create a rotated image for cropping
			m_CropRawImage      = cimage.getRawImage();
			m_RayTracingPanel.setShowJava3D(false);
			this.setImage(cimage.getRawImage(),
						  -1,
						  -1,
						   true
						  );
		}
		
		// The crop box is in voxels of whichever image is now loaded.
		m_RayTracingPanel.setCrop(m_CropMinX, m_CropMaxX, m_CropMinY, m_CropMaxY, m_CropMinZ, m_CropMaxZ);
		m_RayTracingPanel.m_NeedToTrace = true;  
	
		update();
	}

	
	@Override
	public double getDistance() {
		// This and the following printing values are fixed constants for this panel.
		return 0.0;
	}

	
	@Override
	public double getThickness() {
		return 0.0;
	}

	@Override
	public double getFullRangeInMM() {
		return 0;
	}

	@Override
	public void setFullRangePrintPosition(int position) {
		
	}

	@Override
	public double getPositionInMM() {
		return 0;
	}

	@Override
	public double getFocusInMM() {
		return 0;
	}

	
	@Override
	public double getScale() {
		return 1.0;
	}


	@Override
	public boolean getImplantCentricMode() {
		return false;
	}

	
	public SurfaceModel getRenderingSnapshot() {
		// A snapshot exists only when the rendering mode is not 0.
		if(m_RayTracingPanel != null && m_RayTracingPanel.getRendMode() != 0) {
			return m_RayTracingPanel.getRenderingSnapshot();
		}
		return null;
	}

	public void updateContrastAndBrightness(int contrast, int brightness) {
		// Null-safe forward to the cube renderer.
		if(m_CubeRenderer  != null) {
			m_CubeRenderer.updateContrastAndBrightness(contrast, brightness);
		}
	}

	public void updateSoftness(int softness) {
		if(m_CubeRenderer  != null) {
			m_CubeRenderer.updateSharpen(softness);
		}
	}

	public void setRendBrightness(int val) {
		// This and the following setters only store values on the ray tracing panel; no trace or
		// repaint is requested.
		m_RayTracingPanel.m_RendBrightness = val;
	}

	public int getRendBrightness() {
		return m_RayTracingPanel.m_RendBrightness;
	}

	public void setRendContrast(int val) {
		m_RayTracingPanel.m_RendContrast = val;
	}

	public int getRendContrast() {
		return m_RayTracingPanel.m_RendContrast;
	}

	public void setRendGamma(double val) {
		m_RayTracingPanel.m_RendGamma = val;
	}

	public double getRendGamma() {
		return m_RayTracingPanel.m_RendGamma;
	}

	public void updateImageParameters() {
		// Must run before any plane update, since the plane setters divide by the sizes stored
		// here.
		m_TextureQuality = m_ImageController.getTextureQuality();
		m_RendererFactor = m_ImageController.getRendererFactor();
		m_XSize = m_ImageController.getSizeX();
		m_YSize = m_ImageController.getSizeY();
		m_ZSize = m_ImageController.getSizeZ();
		
		m_CubeRenderer.setImageParameters(m_XSize, m_YSize, m_ZSize, m_RendererFactor, m_TextureQuality, m_ImageController.getPixelSizeMM());	    
	}


    public void setImageToRenderer(final RawImage rimage) {
    	// Default load: the crop box is reset and an identical data array is not loaded again.
    	setImageToRenderer(rimage, true, false);
    }

    public void setImageToRenderer(final RawImage rimage, final boolean resetCrop, final boolean forceSet) {
    
    	// An image whose data array is the loaded one or the ray tracer's backup is skipped unless
    	// forceSet; rimage must not be null.
    	if(!forceSet && (m_RayTracingPanel.getData() == rimage.getData16() || rimage.getData16() == m_RayTracingPanel.m_DataBackup)) {
    		RxLogWriter.LOG.debug("VoxelCubeUI:setImageToRenderer:trying to set the same image again, returning...");
    		return;
    	}
    	// From here update() skips repaints until the loader finishes or fails.
    	m_InSetImageToRenderer = true;
    	final RawImage rawImage = rimage;
    	
    	int width = rawImage.getWidth();
    	int height = rawImage.getHeight();
    	double maxSize = Math.max(width, height);
    	
    	// Apply the default rendering preset
    	int defpreset = 2;
    	// The default preset index comes from local setting 63, with 2 as fallback, and is applied
    	// only when it lies inside the presets list.
    	if(m_3DModule != null) {
    		defpreset = CLocalSettings.getIntVal(63, 2);
    		RendOptions.m_DefaultPreset = defpreset;
    		if(presets == null) {
    			// Presets are read on the first load and cached in the presets field.
    			presets = RendOptions.readPresets(m_3DModule.m_App);
        	}
    		if(defpreset < presets.size()) {
    			RxLogWriter.LOG.debug("AbstractRenderingPanel:setImageToRenderer:setting preset:" + defpreset);
    			RendOptions.setPreset(m_3DModule.getCurrentUI(), m_ImageController, this, presets.get(defpreset));
    		}
    	}
    	
    	// A still running loader aborts this call; a finished one leads to a 500 ms sleep on the
    	// calling thread before the new load starts.
    	if(m_RendererRunnableThread != null) {
        	try {
				if(m_RendererRunnableThread.isAlive()) {
					RxLogWriter.LOG.debug("VoxelCubeUI:setImageToRenderer:previous thread still running, returning...");
					m_InSetImageToRenderer = false;
		    		return;
				}
			} catch (Throwable e1) {
			}	
			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
			}
    	}
    	
    	m_RendererRunnable  = new Runnable() {
          	public void run() {			
    			try {
    				RendererPanelRT.this.setCursor(UITools.WAIT_CURSOR);
    				System.nanoTime();
    	        	// The crop bounds go back to -1 before the new data is loaded.
    	        	if(resetCrop) {
    	        		resetCropMinMax();
    	        	}
    				RendererPanelRT.this.setImage(rawImage, 
									m_RendererFactor, 
									m_TextureQuality,
									resetCrop);
    				// Cleared before the event-thread callback so its update() call can repaint.
    				m_InSetImageToRenderer = false;

    				RendererPanelRT.this.setCursor(null);									
    			}
    			catch(Throwable e) {
    				RendererPanelRT.this.setCursor(null);
    				RxLogWriter.LOG.catching(e);
    				m_InSetImageToRenderer = false;		
    				final Throwable ex = e;
    				// The error dialog is shown on the event thread, since this code runs on the
    				// loader thread.
    				SwingUtilities.invokeLater(new Runnable() {
    					public void run() {
    						String msg = ResImg3D.MSG_FAILED_TO_SET_IMG_TO_RENDERER + "\n\n" + ex;
    						RxLogWriter.LOG.info(msg, false);
    						JOptionPane.showMessageDialog(RendererPanelRT.this, 
    							msg, 
    							null,
    							JOptionPane.ERROR_MESSAGE);
    					}
    				});

    				// Clearing the references lets the next call start without the alive check.
    				m_RendererRunnable = null;
    				m_RendererRunnableThread = null;
    				return;
    			}
    			// After loading, the event thread refreshes slider values, copies the view
    			// settings and repaints unless painting is paused.
    			SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if(m_3DModule != null)
							m_3DModule.m_VoxelCubeUI.updateRendSliderValues();
						RendererPanelRT.this.updateViewOperations();
						if(!m_PausePaint) RendererPanelRT.this.update();
					}
				});
    			m_RendererRunnable = null;
				m_RendererRunnableThread = null;    			
    		}
          };
          try {
              // The thread is named with the current date and time.
              m_RendererRunnableThread = new Thread(m_RendererRunnable, "RendererThread " + RxTimeTools.getDateTimeString());
              m_RendererRunnableThread.start();
          }
          catch(Throwable thr) {
          	RxLogWriter.LOG.catching(thr);
          	RxLogWriter.LOG.error("Failed to create RendererThread", thr);
          	RxLogWriter.writeAllStackTraces();
          	// If the thread cannot be started, the flag is cleared so repaints are not blocked.
          	m_InSetImageToRenderer = false;
          }		
    	
          
    }

   
    /**
     * Loads an extra volume on its own thread, without the duplicate check and presets of
     * setImageToRenderer; a running second loader aborts the call.
     */
    public void addImageToRenderer(final RawImage rimage, double pixelSize_mm, Matrix4d m4d, int id) {
    	m_InSetImageToRenderer2 = true;
    	final RawImage rawImage = rimage;
    	
    	if(m_RendererRunnableThread2 != null) {
        	try {
				if(m_RendererRunnableThread2.isAlive()) {
					RxLogWriter.LOG.debug("VoxelCubeUI:setImageToRenderer:previous thread still running, returning...");
					m_InSetImageToRenderer2 = false;
		    		return;
				}
			} catch (Throwable e1) {
			}	
			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
			}
    	}
    	
    	m_RendererRunnable2  = new Runnable() {
          	public void run() {			
    			try {
    				System.nanoTime();
    	        	
    				// rendererFactor and textureQuality are passed from the fields, pixel size and
    				// transform from the arguments.
    				RendererPanelRT.this.addImage(rawImage, 
									m_RendererFactor, 
									m_TextureQuality,
									pixelSize_mm,
									m4d,
									id);
    				m_InSetImageToRenderer2 = false;

    				RendererPanelRT.this.setCursor(null);									
    			}
    			catch(Throwable e) {
    				RendererPanelRT.this.setCursor(null);
    				RxLogWriter.LOG.catching(e);
    				m_InSetImageToRenderer2 = false;		
    				final Throwable ex = e;
    				SwingUtilities.invokeLater(new Runnable() {
    					public void run() {
    						String msg = ResImg3D.MSG_FAILED_TO_SET_IMG_TO_RENDERER + "\n\n" + ex;
    						RxLogWriter.LOG.info(msg, false);
    						JOptionPane.showMessageDialog(RendererPanelRT.this, 
    							msg, 
    							null,
    							JOptionPane.ERROR_MESSAGE);
    					}
    				});

    				m_RendererRunnable2 = null;
    				m_RendererRunnableThread2 = null;
    				return;
    			}
    			SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// The repaint goes through the same gate as every other update.
						RendererPanelRT.this.update();
					}
				});
    			m_RendererRunnable2 = null;
				m_RendererRunnableThread2 = null;    			
    		}
          };
          try {
              m_RendererRunnableThread2 = new Thread(m_RendererRunnable2, "RendererThread " + RxTimeTools.getDateTimeString());
              m_RendererRunnableThread2.start();
          }
          catch(Throwable thr) {
          	RxLogWriter.LOG.catching(thr);
          	RxLogWriter.LOG.error("Failed to create RendererThread", thr);
          	RxLogWriter.writeAllStackTraces();
          	m_InSetImageToRenderer2 = false;
          }		
    	
          
    }

    
    private void resetCropMinMax() {
    	// -1 on every axis means no crop box.
    	m_CropMinX = -1;  
    	m_CropMaxX = -1;  
    	m_CropMinY = -1;  
    	m_CropMaxY = -1;
    	m_CropMinZ = -1;
    	m_CropMaxZ = -1;
    }

    
    public RawImage getCropRawImage() {
    	return m_CropRawImage;
    }

    /**
     * Forces the original image back into the ray tracer with the crop reset, even if its data
     * array is the one loaded.
     */
    public void resetCropRawImage() {
    	m_CropRawImage = null;
    	m_RayTracingPanel.setShowJava3D(m_ShowAnnotationOverlaySelected);

    	CImage im = m_ImageController.getCImage();
	  	if(im != null) {
    		this.setImageToRenderer(im.getRawImage(), true, true);
    		im = null;
    		update();
	  	}

    }

    
    private void generate(Object source, String uiKey) {
    	// Rebuilds every plane of the module that uiKey belongs to from the slice model's current
    	// state and clears the matching pending flag; the source must be the model type each
    	// branch casts to.
    	if(Constant3D.keyOfExplorer(uiKey)) {
	    	SliceModel sc = (SliceModel)source;
	        updateExplorerPlane(sc.getCurrentSlice("X"), CubeOrientation.DIR_X, (m_Left ?  1 : -1), 1);
	        updateExplorerPlane(sc.getCurrentSlice("Y"), CubeOrientation.DIR_Y, (m_Front ? 1 : -1), 1);
	        updateExplorerPlane(sc.getCurrentSlice("Z"), CubeOrientation.DIR_Z, (m_Front ? 1 : -1), (m_Up ? 1 : -1));
	        m_CubeRenderer.updateExplorerPlanes();
	        // The overlay rebuild is requested only when at least one plane of the module is
	        // visible.
	        if(getShowX(uiKey) || getShowY(uiKey) || getShowZ(uiKey)) m_RayTracingPanel.m_NeedToUpdateJava3D=true;
			m_SliceGenerationNeeded[0] = false;	        
    	} // Explorer
    	else if(Constant3D.keyOfSurgery(uiKey)) {
	    	SliceModel sc = (SliceModel)source;
	        updateSurgeryPlane(sc.getCurrentSlice("SX"), CubeOrientation.DIR_X, (m_Left ?  1 : -1), 1);
	        updateSurgeryPlane(sc.getCurrentSlice("SY"), CubeOrientation.DIR_Y, (m_Front ? 1 : -1), 1);
	        updateSurgeryPlane(sc.getCurrentSlice("SZ"), CubeOrientation.DIR_Z, (m_Front ? 1 : -1), (m_Up ? 1 : -1));
	        m_CubeRenderer.updateSurgeryPlanes();
	        if(getShowX(uiKey) || getShowY(uiKey) || getShowZ(uiKey)) m_RayTracingPanel.m_NeedToUpdateJava3D=true;
			m_SliceGenerationNeeded[0] = false;	        
    	} // Surgery
    	else if(Constant3D.keyOfPanoramic(uiKey) || Constant3D.keyOfCrossSec(uiKey)) {
    		// The panoramic rebuild covers axial, cross-section axial, sagittal, curve,
    		// cross-section and implant-centric planes plus the plane type.
    		SliceModelPanoramic sc = (SliceModelPanoramic)source;
	        updateAxialPAPlane(sc.getCurrentSlice("PA"));
	        updateAxialCAPlane(sc.getCurrentSlice("CA"));
	        updateSagittalPlane(sc.getCurrentSlice("PS"));
	        updatePanoramicPlaneValues(source);
	        updateCrossSectionPlane(sc.getRendRotatedSections(), 
	        			sc.getSectionWidth("CC")/m_PixelSize, 
	        			(int)(sc.getCurrentSlice("CC") + 0.5), 
	        			sc.getDataRangeMin(), 
	        			sc.getDataRangeMax(),
	        			sc.getCentricViewAngle());
	        updateImplantCentricPlane(sc.getCentricViewWidth(),
	        			sc.getCentricViewHeight(),
	        			sc.getCentricViewAngle(),
	        			sc.getSections());
	        m_CubeRenderer.updatePanoramicPlanes();
	        m_CubeRenderer.onPanoramicTypeChange(sc.getPanoramicAutofocus());
	        if(getShowPanAxial() || getShowCrossSecAxial() || getShowSagittal() || getShowPanoramic() || getShowCrossSection()) m_RayTracingPanel.m_NeedToUpdateJava3D=true;
	        m_SliceGenerationNeeded[1] = false;
    	} // Panoramic
    	
    	else if(Constant3D.keyOfTMJ(uiKey)) {
    		// TMJ indices are rounded with a float 0.5 added, e.g. 2.5 becomes 3.
    		SliceModelTMJ sc = (SliceModelTMJ)source;
	        updateTMJAxialPlane(sc.getCurrentSlice("TA"));
	        updateRightPAPlane(sc.getRendRotatedRightPASections(), 
	        			sc.getRightPASectionWidth(), 
	        			(int)(sc.getCurrentSlice("PAR") + 0.5f),
	        			sc.getDataRangeMin(), 
	        			sc.getDataRangeMax());
	        updateLeftPAPlane(sc.getRendRotatedLeftPASections(), 
        			sc.getLeftPASectionWidth(), 
        			(int)(sc.getCurrentSlice("PAL") + 0.5f),
        			sc.getDataRangeMin(), 
        			sc.getDataRangeMax());
	        updateRightCrossPlane(sc.getRendRotatedRightSections(), 
        			sc.getRightSectionWidth(), 
        			(int)(sc.getCurrentSlice("CR") + 0.5f),
        			sc.getDataRangeMin(), 
        			sc.getDataRangeMax());
	        updateLeftCrossPlane(sc.getRendRotatedLeftSections(), 
        			sc.getLeftSectionWidth(), 
        			(int)(sc.getCurrentSlice("CL") + 0.5f),
        			sc.getDataRangeMin(), 
        			sc.getDataRangeMax());
	        m_CubeRenderer.updateTMJPlanes();
	        if(getShowRightPA() || getShowLeftPA() || getShowRightCross() || getShowLeftCross()) m_RayTracingPanel.m_NeedToUpdateJava3D=true;
	        m_SliceGenerationNeeded[2] = false;	        
    	} // TMJ
    	
    	else if(Constant3D.keyOfSuperimpose(uiKey))  {
    		// Compare planes use the same side signs as the explorer planes.
    		SliceModel sc = (SliceModel)source;
	        updateComparePlane(sc.getCurrentSlice("CX"), CubeOrientation.DIR_X, (m_Left ?  1 : -1), 1);
	        updateComparePlane(sc.getCurrentSlice("CY"), CubeOrientation.DIR_Y, (m_Front ? 1 : -1), 1);
	        updateComparePlane(sc.getCurrentSlice("CZ"), CubeOrientation.DIR_Z, (m_Front ? 1 : -1), (m_Up ? 1 : -1));
	        m_CubeRenderer.updateComparePlanes();
	        if(getShowX(uiKey) || getShowY(uiKey) || getShowZ(uiKey)) m_RayTracingPanel.m_NeedToUpdateJava3D=true;
			m_SliceGenerationNeeded[3] = false;	        
    	} // Superimpose
    }

			
	private void setGenerationState(int cubeId, String uikey, boolean state) {
		// "E" and "S" share the explorer flag and "P" and "C" the panoramic flag; "M" counts only
		// for cube ids 0 and 1000, and other keys change no flag but still recompute the pause.
		if (uikey.equals("E") || uikey.equals("S")) {
			m_GenerationStateExp = state;
		} else if (uikey.equals("P") || uikey.equals("C")) {
			m_GenerationStatePanSec = state;
		} else if (uikey.equals("T")) {
			m_GenerationStateTMJ = state;
		} else if (uikey.equals("M") && (cubeId == 0 || cubeId == 1000)) {
			m_GenerationStateCompare = state;
		} else if (uikey.equals("SU")) {
			m_GenerationStateSurgery = state;
		}		
		// pause
		m_PausePaint = !m_GenerationStateExp && !m_GenerationStatePanSec && !m_GenerationStateTMJ && 
		!m_GenerationStateCompare && !m_GenerationStateCompare && !m_GenerationStateSurgery;
	}

	
	private boolean generationState(String uiKey) {
		// Returns true only when the key's module generates and the selected module is in the same
		// group; in every other case with a known key it also marks that group pending, which
		// later events use to regenerate.
		if ((uiKey == null) || (m_SelectedModule == null)) {
			return false;
		}
		
		if (Constant3D.keyOfExplorer(uiKey)) {
			if (m_GenerationStateExp && Constant3D.keyOfExplorer(m_SelectedModule)) {
				return true;
			} else {
				m_SliceGenerationNeeded[0] = true;
				return false;
			}			
		} else if (Constant3D.keyOfPanoramic(uiKey) || Constant3D.keyOfCrossSec(uiKey)) {
			if (m_GenerationStatePanSec && (Constant3D.keyOfPanoramic(m_SelectedModule) || Constant3D.keyOfCrossSec(m_SelectedModule))) {
				return true;
			} else {
				m_SliceGenerationNeeded[1] = true;
				return false;
			}
		} else if (Constant3D.keyOfTMJ(uiKey)) {  
			if (m_GenerationStateTMJ && Constant3D.keyOfTMJ(m_SelectedModule)) {
				return true;
			} else {
				m_SliceGenerationNeeded[2] = true;
				return false;
			}						
		}
		else if (Constant3D.keyOfSuperimpose(uiKey)) {  
			if (m_GenerationStateCompare && Constant3D.keyOfSuperimpose(m_SelectedModule)) {
				return true;
			} else {
				m_SliceGenerationNeeded[3] = true;
				return false;
			}						
		}
        else if (Constant3D.keyOfSurgery(uiKey)) {
		    if (m_GenerationStateSurgery && Constant3D.keyOfSurgery(m_SelectedModule)) {
		        return true;
		    } else {
		        m_SliceGenerationNeeded[4] = true;
				return false;
			}
		}

		return false;
	}

	
	private boolean generationNeeded(String uiKey) {
		// Reads the pending flags without clearing them; generate clears them after rebuilding.
		if (Constant3D.keyOfExplorer(uiKey) && m_SliceGenerationNeeded[0]) {
			return true;
		} else if (Constant3D.keyOfSurgery(uiKey) && m_SliceGenerationNeeded[4]) {
		    return true;
		} else if ((Constant3D.keyOfPanoramic(uiKey) || Constant3D.keyOfCrossSec(uiKey)) &&
				m_SliceGenerationNeeded[1]) {
			return true;
		} else if (Constant3D.keyOfTMJ(uiKey) && m_SliceGenerationNeeded[2]) {
			return true;
		} else if (Constant3D.keyOfSuperimpose(uiKey) && m_SliceGenerationNeeded[3]) {
			return true;
		}

		return false;
	}

	
	private boolean canAttachOverlays() {		
		// Overlays are attached in every module except "J" and "M".
		if (!m_SelectedModule.equals("J") && !m_SelectedModule.equals("M")) {
			return true;
		}
		
		return false;
	}

		
	private boolean canAttachJaws() {		
		// Jaws are attached only in the explorer and only outside segmentation mode.
		if (m_SelectedModule.equals("E") && !m_JawSegmentationMode) {
			return true;
		}
		
		return false;
	}

	
	public ArrayList<CBoneSegment> cutData(CBoneSegment selected_segment, int seed_point_x, int seed_point_y, int seed_point_z)
	{
		// Cuts the segment at the seed voxel after asking whether dental models are cut too, and
		// on a non-empty result removes the surgical planes, takes the original segment out of
		// tracing and view, and adds the result segments; returns null for a null segment.
		if (selected_segment == null) {
            RxLogWriter.LOG.error("Cut data: segment param missing.");
			return null;
		}
		// ask whether MODELS! should be cut as well
		boolean cutModel=false;
		 Object[] options = {"Yes","No"};
		String message = "Do you want to cut the dental models as well?";
		 // A modal dialog with the options Yes and No; closing it returns neither index.
		 int value =JOptionPane.showOptionDialog(m_ActionController.getSurgeryContainer().getGUI(), message, "Cut Dental Models?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null,
			    	options, null);		  
		 // Only the first option, "Yes", turns model cutting on.
		 if(value ==0) //yes
			cutModel=true;		// cut models as well
		 ArrayList<CBoneSegment>resultSegments= SurgeryOperators.cutBone(selected_segment,seed_point_x,seed_point_y,seed_point_z,cutModel);
	    // The cut result list must not be null; an empty list leaves the scene unchanged and is
	    // returned as is.
	    if (resultSegments.size()> 0) {
	    	// remove surgical planes as we have a new root
	    	 m_CubeRenderer.removeSurgicalPlanes();
	    	 m_ActionController.surgicalCuttingPlanesChanged();// Update 2D slice planes			 
			removeSegmentFromTracing(selected_segment);
			m_ActionController.getSurgeryContainer().removeSegmentModelsFromView(selected_segment, 0,true);
			// add segments now to viewing model
			addCutResultSegmentsAndModelsToView(resultSegments);
	    }
					    
	    return resultSegments;
	}

	
	public void waitUntilFinished(boolean value) {
		// Sets the ray tracer's wait-until-cut-ready flag directly.
		m_RayTracingPanel.waitUntilCutIsReady_=value;
	}

	
	
		
	public ArrayList<CBoneSegment> cutData(CBoneSegment selected_segment,boolean cutModel)
	{
		// Non-interactive variant: the caller decides on model cutting, and the result segments
		// are not added to the view here, so the caller has to add them.
		if (selected_segment == null) {
            RxLogWriter.LOG.error("Cut data: segment param missing.");
			return null;
		}
		// cut data, and the models as well if cutModel is set
		ArrayList<CBoneSegment>     resultSegments=SurgeryOperators.cutBone(selected_segment,cutModel);
	    
		 if(resultSegments.size() > 0) { 
			removeSegmentFromTracing(selected_segment);
			m_ActionController.getSurgeryContainer().removeSegmentModelsFromView(selected_segment, 0,false);
		}
	    return resultSegments;
	}

	
	public void addCutResultSegmentsAndModelsToView(ArrayList<CBoneSegment> resultSegments) {
		// Adds only segments whose image info status is 1 and that are valid, together with their
		// dental-model annexes; the models-changed event fires once after all, then every result
		// segment refreshes its listeners.
		for (CBoneSegment newSegment : resultSegments) {
			if (newSegment.getImageInfo().getStatus() == 1 && newSegment.isValid()) {
				addSegment(newSegment);
				m_ActionController.getSurgeryContainer().m_surgeryUI.addSlicePanelsToSegmentChangeListener(newSegment);
				// add the dental models attached to the new segment
				ArrayList<ISegmentTreeElem> newElements = newSegment.getChildren();
				if (newElements != null && !newElements.isEmpty()) {
					for (ISegmentTreeElem elem : newElements) {
						if (elem instanceof SegmentAnnex) {
							SegmentAnnex annex = (SegmentAnnex) elem;
							if (annex.getType().equals(SegmentAnnex.Type.DENTAL_MODEL)) {
								CSurfaceOverlay cso = annex.getSurfaceOverlay();
								// The overlay model is built and registered with the action
								// controller, then attached to the segment as a listener.
								SurfaceOverlayModel surfModel = addSurfaceOverlayModelToView(newSegment, cso, false, true);
								newSegment.addListenerObject(surfModel);
							}
						}
					}
				}
			}
		}
		m_ActionController.fireModelsChangedEvent();
		for (CBoneSegment newSegment : resultSegments) {
			newSegment.refreshListeners();
		}
	}

	
	public void moveSurfOverlaysToPreassignedTarget(CBoneSegment fromSegment, CBoneSegment newTargetSegment) {
		// Moves active, non-null overlays to the target segment, removing each through the
		// iterator from the list fromSegment returned; inactive overlays stay where they were.
		LinkedList<CSurfaceOverlay> surfs = fromSegment.getCSurfaceOverlays();
		if (surfs != null && !surfs.isEmpty()) {
			RxLogWriter.LOG.debug("After cut in autocut -> moving result model to correct segment...");
			Iterator<CSurfaceOverlay> surfIter = surfs.iterator();
			while (surfIter.hasNext()) {
				CSurfaceOverlay surf = surfIter.next();
				// move only active overlays
				if (surf != null && surf.isActive()) {
					newTargetSegment.addSurfaceOverlay(surf);
					surfIter.remove();
				}
			}
		}
	}

	
	public SurfaceOverlayModel addSurfaceOverlayModelToView(CBoneSegment selected_segment, CSurfaceOverlay cso,
			boolean refreshListeners, boolean addToView) {
		// Builds a surface overlay model for the segment: a mesh with Z extent zSize - 1 and the
		// pixel size, vertices moved into place, a 3D shape created and stored, and the root
		// segment's dimensions set; it is registered with the controller only when addToView is
		// set.
		double pixelSize = m_ImageController.getPixelSizeMM();
		int zSize = selected_segment.getSizeZ();
		SurfaceOverlayModel surfModel = new SurfaceOverlayModel(cso, pixelSize);
		surfModel.setImplantPlanModel(m_ActionController.getImplantPlanModel());
		MeshObject meshobj = new MeshObject(pixelSize, zSize - 1, surfModel.getMovementMatrix());
		surfModel.convertVerticesToFittingPosition(zSize - 1, pixelSize, meshobj, true, true);
		Shape3D shape = surfModel.createShape3D();
		surfModel.setInitValues(shape, meshobj);
		surfModel.set3DShape(shape);
		surfModel.setDataDimensions(selected_segment.getRootSizeX(), selected_segment.getRootSizeY(),
				selected_segment.getRootSizeZ());
		RxLogWriter.LOG.error("addSurfaceOverlayModelToView: belongToRoot?: "
				+ surfModel.getSurfaceOverlay().belongsToRoot());
		if (addToView) {
			m_ActionController.addSurfaceOverlay(surfModel, refreshListeners);
		}
		return surfModel;
	}

	
	public void setShowHeadOrientationPlanes(boolean value, boolean repaint) {
		// Toggles the head orientation planes; repaint decides whether the overlays are rebuilt
		// now.
		m_CubeRenderer.setShowHeadOrientationPlanes(value);
		if (repaint) {
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			m_RayTracingPanel.repaint();
		}
	}

	
	public void addHorizontalPlane(Vector3d[] corners) {
		// The array must hold four corners, passed in order.
		m_CubeRenderer.addHorizontalPlane(corners[0],corners[1],corners[2],corners[3]);
	}

	
	public void addVerticalPlane(Vector3d[] corners) {
		m_CubeRenderer.addVerticalPlane(corners[0],corners[1],corners[2],corners[3]);
	}

	
	public void setShowHorizontalOrientationPlane(boolean on) {
		m_CubeRenderer.setShowHorizontalOrientationPlane(on);
	}

	
	public void setShowVerticalOrientationPlane(boolean on) {
		m_CubeRenderer.setShowVerticalOrientationPlane(on);
	}

	
	public void updateVerticalPlaneTransform(Matrix4d tfx) {
		m_CubeRenderer.updateVerticalPlaneTransform(tfx);
	}

	
	public void updateHorizontalPlaneTransform(Matrix4d tfx) {
		m_CubeRenderer.updateHorizontalPlaneTransform(tfx);
	}

	
	public void updateHeadOrientationPlanes() {
		// Rebuilds both head orientation planes from the surgery container's current corners.
		addHorizontalPlane(m_ActionController.getSurgeryContainer().getHorizontalPlane());
		addVerticalPlane(m_ActionController.getSurgeryContainer().getVerticalPlane());		
	}

	
	public Switch getHorizontalPlaneSwitch() {
		return m_CubeRenderer.getHorizontalPlaneSwitch();
	}

	
	public Switch getVerticalPlaneSwitch() {
		return m_CubeRenderer.getVerticalPlaneSwitch();
	}

	
	public void removeHorizontalPlane() {
		m_CubeRenderer.removeHorizontalPlane();
	}

	
	public void removeVerticalPlane() {
		m_CubeRenderer.removeVerticalPlane();
	}

	
	/**
	 * Becomes true after the first updateSurgeryReferenceCoordinate call.
	 */
	boolean m_ReferenceCoordinateTransformSet = false;

	public void setShowSurgeryReferenceCoordinate(CBoneSegment rootSegment, boolean value, boolean repaint) {
		// Shows or hides the reference coordinate of the root segment, with an immediate overlay
		// repaint when requested.
		m_CubeRenderer.setShowSurgeryReferenceCoordinate(rootSegment,value);
		if (repaint) {
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			m_RayTracingPanel.repaint();
		}
	}

	
	public void updateSurgeryReferenceCoordinate(CBoneSegment rootSegment) {
		m_CubeRenderer.updateSurgeryReferenceCoordinate(rootSegment);
		m_ReferenceCoordinateTransformSet = true;
	}

	
	public void removeSurgeryReferenceCoordinate() {
		m_CubeRenderer.removeRefCoordinate();
	}

	
	public void setShowSurgicalPlanes(boolean value, boolean repaint) {
		// Shows or hides the surgical planes; repaint decides on an immediate overlay rebuild.
		m_CubeRenderer.setShowSurgicalPlanes(value);
		
		if (repaint) {
		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
		m_RayTracingPanel.repaint();
		}
	}

	
	public SurgeryPlane getSelectedSurgicalPlane() {
		return m_CubeRenderer.getSelectedSurgicalPlane();
	}

	
	public void removeSurgicalPlane(SurgeryPlane plane) {
		m_CubeRenderer.removeSurgicalPlane(plane);
	}

	
	public void addPlane(Vector3d c1, Vector3d c2, Vector3d c3, Vector3d c4) {
		// The action controller is notified so slice views can show the new cutting plane.
		m_CubeRenderer.addPlane(c1,c2,c3,c4);
		
		m_ActionController.surgicalCuttingPlanesChanged();
	}

	
	public HashMap<Integer,SurgeryPlane> getSurgicalPlanes() {
		return m_CubeRenderer.getManualSurgicalPlanes();
	}

	
	private AnatomicLandmark currentRotationCenter_ = null;

	public void setShowSurgicalRotationCenter(boolean value, boolean repaint)
	{
		// Shows or hides the rotation tool, optionally repainting at once.
		m_CubeRenderer.setShowSurgeryRotationTool(value);
		if (repaint) {
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			m_RayTracingPanel.repaint();
		}
	}

	
	public void setCurrentRotationCenter(AnatomicLandmark rotationCenter, boolean repaint)
	{
		// Ignores a null landmark or one without a point; otherwise moves the rotation tool to the
		// landmark's head-oriented position, or to the origin when no transformed position is
		// found.
		if(rotationCenter == null || rotationCenter.getPoint() == null) return;
		currentRotationCenter_ = rotationCenter;
		SurgeryContainer sc = m_ActionController.getSurgeryContainer();
		Point3d head_orientated_p = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(currentRotationCenter_, sc.getOwnerSegmentOfAnatomicLandmark(currentRotationCenter_), true, false);
		Matrix4d mat = new Matrix4d();
		mat.setIdentity();
		if(head_orientated_p!=null)
		    mat.setTranslation(new Vector3d(head_orientated_p));
		
		// The matrix holds only a translation.
		m_CubeRenderer.updateRotationTool(mat, true);
		if (repaint) {
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			m_RayTracingPanel.repaint();
		}		
	}

	
	public RotationTool3D getRotationCenter()
	{
		return m_CubeRenderer.getRotationTool();
	}

	
	public void setShowRotationAxis(boolean value, boolean needToRepaint) {
		// The repaint is always requested; needToRepaint only decides whether overlays are rebuilt
		// for it.
		m_CubeRenderer.setShowRotationAxis(value);
		
		if(needToRepaint) {
		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
		}
		m_RayTracingPanel.repaint();
	}

	
	public void addRotationAxis(BranchGroup axis) {
		m_CubeRenderer.addRotationAxis(axis);
	}

	
	public void removeRotationAxis() {
		m_CubeRenderer.removeRotationAxis();
	}

	
	public void updateAnatomicLandmarks(boolean update) {
		// Visibility follows the controller's ceph-point setting; the point branches are rebuilt
		// only for modules "E" and "SU", with different arguments for each.
		m_CubeRenderer.setShowCephalometricPoints(m_ActionController.getShowCephPoints());
		if(m_SelectedModule == "E") {
			m_CubeRenderer.updateCephPoints(m_ActionController.getSurgeryContainer().getCephPointsBranchGroups(2, false, false));
		} else if(m_SelectedModule == "SU") {			
			m_CubeRenderer.updateCephPoints(m_ActionController.getSurgeryContainer().getCephPointsBranchGroups(0, true, true));
		}
		
		if(update) {		
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			update();
		}
	}

	
	// Add a anatomical landmark to view
	public void addAnatomicalLandmark(String uiKey, Point3d intersectionPoint) {
		try {
			// Converts mm to voxels and flips z, e.g. z = 20 mm at 0.2 mm is 100 voxels, which
			// becomes 300 for a depth of 400; any exception ends the method silently.
			Point3d voxPoint = new Point3d(intersectionPoint);
			voxPoint.scale(1f/(float)m_ImageController.getPixelSizeMM()); // mm -> voxels		
			voxPoint.z = m_ImageController.getSizeZ()-voxPoint.z; // flip z
			
			SurgeryContainer sc = m_ActionController.getSurgeryContainer();
			// owner segment of anatomic landmark may be null at this point!!!
			CBoneSegment targetSegment = sc.findVoxelOwnerSegment(voxPoint);
			
			// The owner lookup uses the voxel point while the landmark is stored with the original
			// mm point.
			AnatomicLandmark landmark = 
				m_ActionController.addAnatomicLandmark(uiKey, intersectionPoint, -1, targetSegment);
			// move lms appropriately to max & mand, in case no segments given
			if (!sc.getSpecificSegment(7).hasSegmentChilds() &&
				!sc.getSpecificSegment(2).hasSegmentChilds()) {
				sc.moveLandmarkToMaxillaOrMandible(landmark);
			}
		} catch (Exception e) {}		
	}

	
	public void updateRootPoints(boolean update) {
		// Root tip visibility follows the controller; the tips themselves are rebuilt only in the
		// surgery module.
		m_CubeRenderer.setShowRootTips(m_ActionController.getShowRootPoints());
		if(m_SelectedModule == "SU") {
			m_CubeRenderer.updateRootTips(m_ActionController.getSurgeryContainer().getRootTipBranchGroups(true, true));
		}
		
		if(update) 
		{
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			update();
		}
	}

	
	public void updateAnatomicLandmarkAnnotations(boolean update) {		
		// Visibility and landmark annotation branches are refreshed in every module.
		m_CubeRenderer.setShowAnatomicLandmarkAnnotation(m_ActionController.getShowLandmarkPointMeasurements());				
		m_CubeRenderer.updateAnatomicLandmarkAnnotations(m_ActionController.getSurgeryContainer().getAnatomicLandmarkAnnotationBranchGroups());
		
		if(update) 
		{
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			update();
		}
	}

	
	// Add a surgery screw at the picked point
	public void addSurgeryScrew(String uiKey, Point3d intersectionPoint, Matrix4d screwOrientMat, CBoneSegment segment) {
		try {
			// The caller's point is changed in place to voxels with flipped z before the screw is
			// added with the fixed values 5 and 15; errors are logged.
			intersectionPoint.scale(1d/m_ImageController.getPixelSizeMM());// mm -> voxels			
			intersectionPoint.z = (float) (m_ImageController.getSizeZ()-intersectionPoint.z); // flip z
			m_ActionController.addProModelScrew(intersectionPoint, 5d, 15d, screwOrientMat, segment);
		} catch (Exception ex) {
            RxLogWriter.LOG.error(ex);
		}
	}

	
	public MouseListenerRenderingSurgery.SurgeryGUIMode getGUIMode()
	{
		// The surgery GUI mode is held by the ray tracing panel.
		return m_RayTracingPanel.getSurgeryGUIMode();
	}

	
	public void rotationTool2DUpdated()
	{
		// Forwards to the action controller.
		m_ActionController.rotationTool2DUpdated();
	}

	public void setSelectedSegmentRotationEntity(SegmentRotationEntity selectedSegmentsRotationEntity) {
		this.selectedSegmentsRotationEntity = selectedSegmentsRotationEntity;		
	}

	
	
	SurgerySpinnerPanel spinnerPanel_ = null;

	public void setSurgerySpinnerPanel(SurgerySpinnerPanel spinnerPanel)
	{
		// Stored only.
		spinnerPanel_ = spinnerPanel;
	}

	
	public void setUpdateJava3D(boolean value)
	{
		// Forwards the flag to the ray tracing panel.
		m_RayTracingPanel.setUpdateJava3D(value);
	}

	
	public SurgeryContainer getSurgeryContainer()
	{
		return m_ActionController.getSurgeryContainer();
	}

	
	public void changePickedPointPair(boolean altDown)
	{
		// The ray tracing panel reports whether the picked pair changed, and only then are
		// overlays rebuilt and repainted.
		boolean needToUpdate  = m_RayTracingPanel.changePickedPointPair(altDown);
		
		if(needToUpdate)
		{
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			update();
		}
	}

	
	public void setShowMeasurementGrid(boolean value)
	{
		// The grid is switched in the cube renderer before the repaint request below.
		m_CubeRenderer.setShowMeasurementGrid(value);
		
		// make sure there is no rendering going on when we fiddle in here
		m_RayTracingPanel.m_NeedToTrace = false;
		m_RayTracingPanel.m_NeedToUpdateJava3D = false;
		m_RayTracingPanel.repaint();
	}

	
	public boolean getShowMeasurementGrid()
	{
		return m_CubeRenderer.getShowMeasurementGrid();
	}

	
	public void updateSurgerySlicePlanesTransform(CBoneSegment rootSegment)
	{
		// Forwards the root segment so the cube renderer can move the surgery slice planes with
		// it.
		m_CubeRenderer.updateSurgerySlicePlanesTransform(rootSegment);
	}

	
	/**
	 * Get the current value of the Segmentation Mode variable
	 * @return true if jaw segmentation mode is on
	 */
	public boolean isJawSegmentationMode() {
		return m_JawSegmentationMode;
	}
}
