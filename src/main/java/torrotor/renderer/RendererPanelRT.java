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

/*
 * Displays the rendered subject with texture renderer
 */

public class RendererPanelRT extends JPanel implements IPrintablePanel, SliceChangeListener, ActionModeChangeListener, ModuleChangeListener, AnnotationChangeListener, ImageChangeListener, ModelChangeListener {
	JPanel m_CanvasPanel;
	JButton m_ButtonMaximize, m_ButtonRestore, m_ButtonQuickshot, m_ButtonTools;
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

	public enum VolumeRendMode {
		VOXEL, SURFACE
	}

	private VolumeRendMode m_VolumeRendMode = VolumeRendMode.VOXEL;

	protected boolean m_IsMaximized;

	protected boolean m_GenerationStateExp = false;
	protected boolean m_GenerationStatePanSec = false;
	protected boolean m_GenerationStateTMJ = false;
	protected boolean m_GenerationStateCompare = false;
	protected boolean m_GenerationStateSurgery = false;
	/**
	 * Five entries, matching the view-mode constants 0 to 4.
	 */
	private boolean[] m_SliceGenerationNeeded = new boolean[5];
	private String m_SelectedModule = "E";
	protected HashMap<String, Boolean> m_AnnoGenerationNeeded = new HashMap<>();
	protected boolean m_RegionGenerationNeeded = false;

	private boolean m_JawSegmentationMode = false;

	private boolean m_ShowAnnotationOverlaySelected = true;
	private boolean m_ShowTangentCrossSec = false;

	private boolean m_ImplantCentricMode = false;

	// Orientations
	private CrossCubeOrientation m_ExpOrientation;
	private CrossCubeOrientation m_SurgeryOrientation;

	private CubeOrientation m_PanOrientation;

	private CrossCubeOrientation[] m_SuperimposeOrientations;

	// Renderers
	private CubeRenderer m_CubeRenderer;
	public RayTracingPanel m_RayTracingPanel;
	private boolean m_RayTracingPanelAdded;

	private JPanel m_BarPanel, m_QuickshotMaximizeRestorePanel, m_CropSliderPanel;
	public JProgressBar m_Progress;
	protected int m_CurrentRendMode = 2;

	private RxDialog m_OpsDialog;

	// Objects
	protected JSlider m_SmoothingSlider;
	private CImage m_CImageBinned;
	protected Img3DModule m_3DModule;
	protected ImageController m_ImageController;
	protected ActionController m_ActionController;

	// Threaded Renderers
	protected Runnable m_RendererRunnable = null;
	protected Thread m_RendererRunnableThread = null;
	protected Runnable m_RendererRunnable2 = null;
	protected Thread m_RendererRunnableThread2 = null;

	// 3D vars
	protected int m_TextureQuality = 1;
	protected int m_RendererFactor;
	protected int m_XSize = 0;
	protected int m_YSize = 0;
	protected int m_ZSize = 0;
	/**
	 * These flags are volatile so a change made on one thread is seen on others; that does not
	 * make a separate check followed by a set atomic.
	 */
	public volatile boolean m_InSetImageToRenderer, m_InSetImageToRenderer2, m_InSetCImage, m_InSelectSubModule;
	private boolean m_PausePaint = true;

	protected RawImage m_CropRawImage = null;
	protected boolean m_Left = true;
	protected boolean m_Up = true;
	protected boolean m_Front = true;
	protected double m_PixelSize = 1.0;
	protected int m_CropOriginX = 0, m_CropOriginY = 0, m_CropOriginZ = 0;
	protected int m_CropX = 0, m_CropY = 0, m_CropZ = 0;

	protected int m_CropMinX = -1, m_CropMinY = -1, m_CropMinZ = -1;
	protected int m_CropMaxX = -1, m_CropMaxY = -1, m_CropMaxZ = -1;

	private JSlider m_Crop3DviewSlider;
	private ChangeListener m_Crop3DviewSliderListener;

	protected Hashtable<String, Hashtable<CView3d, CAnnotation>> m_Annotations = new Hashtable<String, Hashtable<CView3d, CAnnotation>>();

	private SegmentRotationEntity selectedSegmentsRotationEntity = null;
	private boolean m_hideProfaces;

	public RendererPanelRT(Img3DModule img3DModule, ImageController imageCtrl, ActionController actionCtrl, CubeRenderer cubeRenderer, boolean createImplantControls) {
		// This form always shows the side bar.
		this(img3DModule, imageCtrl, actionCtrl, cubeRenderer, createImplantControls, true);
	}

	public RendererPanelRT(Img3DModule img3DModule, ImageController imageCtrl, ActionController actionCtrl, CubeRenderer cubeRenderer, boolean createImplantControls, boolean showBarPanel) {
		m_ImageController = imageCtrl;
		m_ActionController = actionCtrl;
		this.m_3DModule = img3DModule;

		// The controller must be non-null here, and each orientation array must have at least one
		// entry, because element 0 is read without a check.
		CrossCubeOrientation[] expOrientations = m_ImageController.getExplorerOrientations();
		CrossCubeOrientation[] surgeryOrientations = m_ImageController.getSurgeryOrientations();
		CubeOrientation[] panOrientations = m_ImageController.getPanoramicOrientations();

		m_SuperimposeOrientations = m_ImageController.getCompareOrientations();
		m_ExpOrientation = expOrientations[0];
		// Only the first explorer, surgery and panoramic orientation is kept; the compare
		// orientations are kept as a whole array.
		m_SurgeryOrientation = surgeryOrientations[0];
		m_PanOrientation = panOrientations[0];
		// Renderers
		m_CubeRenderer = cubeRenderer;
		// The flag passed to the ray-tracing panel is the inverse of createImplantControls.
		m_RayTracingPanel = new RayTracingPanel(imageCtrl, m_CubeRenderer, !createImplantControls, this);
		m_RayTracingPanel.setLayout(new BorderLayout());
		m_RayTracingPanel.setInstanceId("RenderPanelRT");
		// Preview renders use a divisor of 3 when Img3DModule.m_UsePreview is set, otherwise 2; a
		// quality setting of 0 below overrides both.
		m_RayTracingPanel.m_Divisor = Img3DModule.m_UsePreview ? 3 : 2;
		m_RayTracingPanel.m_RendQual = CLocalSettings.getIntVal(13);
		// Quality 0 turns preview off and forces divisor 1, so every frame renders at full
		// resolution; any other value keeps preview on with the divisor chosen above.
		if (m_RayTracingPanel.m_RendQual == 0) {
			m_RayTracingPanel.m_DoPreview = false; // always full resolution
			m_RayTracingPanel.m_Divisor = 1;
		} else {
			m_RayTracingPanel.m_DoPreview = true;
		}

		this.setLayout(new BorderLayout());
		this.setBackground(Color.BLACK);

		m_CanvasPanel = PanelFactory.createEmptyPanel(0);
		m_CanvasPanel.setBackground(Color.BLACK);
		m_CanvasPanel.setLayout(new BorderLayout());

		// bar panel
		m_BarPanel = PanelFactory.createEmptyPanel(1);
		m_BarPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_BarPanel.setOpaque(false);

		// buttons
		m_ButtonMaximize = UITools.createButton(null, ResUI.loadIcon("i_expand_primary.png"), ResUI.loadIcon("i_expand_selected.png"), ResUI.loadIcon("i_expand_selected.png"), ResImg.TIP_IMAGE_MAXIMIZE, "ResImg.TIP_IMAGE_MAXIMIZE", true);
		// Each button is registered under the same key that was passed to createButton, with this
		// class name as the context.
		UsageTrackingTools.register(m_ButtonMaximize, "ResImg.TIP_IMAGE_MAXIMIZE", "RendererPanelRT");
		m_ButtonRestore = UITools.createButton(null, ResUI.loadIcon("i_decrease_primary.png"), ResUI.loadIcon("i_decrease_selected.png"), ResUI.loadIcon("i_decrease_selected.png"), ResImg.TIP_IMAGE_RESTORE, "ResImg.TIP_IMAGE_RESTORE", true);
		UsageTrackingTools.register(m_ButtonRestore, "ResImg.TIP_IMAGE_RESTORE", "RendererPanelRT");
		m_ButtonTools = UITools.createButton(null, ResUI.loadIcon("i_browser_settings_primary.png"), ResUI.loadIcon("i_browser_settings_selected.png"), ResUI.loadIcon("i_browser_settings_selected.png"), ResImg3D.L_SET_RENDERING_OPTIONS, "ResImg3D.L_SET_RENDERING_OPTIONS", true);
		UsageTrackingTools.register(m_ButtonTools, "ResImg3D.L_SET_RENDERING_OPTIONS", "RendererPanelRT");
		m_ButtonQuickshot = UITools.createButton(null, ResUI.loadIcon("i_camera_primary.png"), ResUI.loadIcon("i_camera_selected.png"), ResUI.loadIcon("i_camera_selected.png"), ResImg3D.TIP_QUICKSHOT, "ResImg3D.TIP_QUICKSHOT", true);
		UsageTrackingTools.register(m_ButtonQuickshot, "ResImg3D.TIP_QUICKSHOT", "RendererPanelRT");

		m_ButtonControlSwing = UITools.createButton(null, ResImg.loadIcon("i_show_ip_toolbar_16.png"), ResImg.loadIcon("i_show_ip_toolbar_16_h.png"), ResImg.loadIcon("i_show_ip_toolbar_16_s.png"), "Swing Control", "Swing Control", true);
		UsageTrackingTools.register(m_ButtonControlSwing, "Swing Control", "RendererPanelRT");
		m_ButtonControlObject = UITools.createButton(null, ResImg.loadIcon("i_show_ip_toolbar_16.png"), ResImg.loadIcon("i_show_ip_toolbar_16_h.png"), ResImg.loadIcon("i_show_ip_toolbar_16_s.png"), "Object Control", "Object Control", true);
		UsageTrackingTools.register(m_ButtonControlObject, "Object Control", "RendererPanelRT");
		m_ButtonControlWorld = UITools.createButton(null, ResImg.loadIcon("i_show_ip_toolbar_16.png"), ResImg.loadIcon("i_show_ip_toolbar_16_h.png"), ResImg.loadIcon("i_show_ip_toolbar_16_s.png"), "World Control", "World Control", true);
		UsageTrackingTools.register(m_ButtonControlWorld, "World Control", "RendererPanelRT");
		m_ButtonControlCamera = UITools.createButton(null, ResImg.loadIcon("i_show_ip_toolbar_16.png"), ResImg.loadIcon("i_show_ip_toolbar_16_h.png"), ResImg.loadIcon("i_show_ip_toolbar_16_s.png"), "Camera Control", "Camera Control", true);
		UsageTrackingTools.register(m_ButtonControlCamera, "Camera Control", "RendererPanelRT");

		m_ButtonLeft = UITools.createButton(null, ResImg.loadIcon("i_view_left_16.png"), ResImg.loadIcon("i_view_left_16_s.png"), ResImg.loadIcon("i_view_left_16_s.png"), "Left View", "ResOrtho.TIP_VIEW_LEFT", true);
		UsageTrackingTools.register(m_ButtonLeft, "ResOrtho.TIP_VIEW_LEFT", "RendererPanelRT");
		m_ButtonFront = UITools.createButton(null, ResImg.loadIcon("i_view_front_16.png"), ResImg.loadIcon("i_view_front_16_s.png"), ResImg.loadIcon("i_view_front_16_s.png"), "Front View", "ResOrtho.TIP_VIEW_FRONT", true);
		UsageTrackingTools.register(m_ButtonFront, "ResOrtho.TIP_VIEW_FRONT", "RendererPanelRT");
		m_ButtonRight = UITools.createButton(null, ResImg.loadIcon("i_view_right_16.png"), ResImg.loadIcon("i_view_right_16_s.png"), ResImg.loadIcon("i_view_right_16_s.png"), "Right View", "ResOrtho.TIP_VIEW_RIGHT", true);
		UsageTrackingTools.register(m_ButtonRight, "ResOrtho.TIP_VIEW_RIGHT", "RendererPanelRT");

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

		m_QuickshotMaximizeRestorePanel = PanelFactory.createEmptyPanel(1);
		m_QuickshotMaximizeRestorePanel.add(m_ButtonRestore);
		m_QuickshotMaximizeRestorePanel.add(m_ButtonMaximize);
		// Struts keep an 8-pixel gap between the maximize or restore pair and the quickshot
		// button.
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

		setRendOptions();

		// Rendering options dialog
		Action a = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A second click while the dialog is showing does nothing. Otherwise a new dialog
				// is built on every click and the field takes the newest one.
				if (m_OpsDialog != null && m_OpsDialog.isShowing())
					return;

				m_OpsDialog = new RendOptions(m_3DModule.m_App, RendererPanelRT.this, m_ImageController, m_3DModule.getCurrentUI());
				if (m_OpsDialog != null) {
					// The dialog's right edge is placed at the button's left edge and the dialog
					// is centred vertically on this panel. Example: a panel at screen y 100, 600
					// high, with a 200-high dialog puts the dialog at y 100 + (600 - 200) / 2 =
					// 300.
					Point panelLocation = getLocationOnScreen();
					Point ptButton = m_ButtonTools.getLocationOnScreen();
					ptButton.x -= m_OpsDialog.getWidth();
					ptButton.y = panelLocation.y + (getHeight() - m_OpsDialog.getHeight()) / 2;
					m_OpsDialog.setLocation(ptButton);
					m_OpsDialog.setFocusable(false);
					m_OpsDialog.setVisible(true);
				}
			}
		};
		m_ButtonTools.addActionListener(a);

		// SHOWING_CHANGED fires when the button becomes shown or hidden, for example when this
		// panel is hidden or removed, so the options dialog never stays open over a view that has
		// gone.
		HierarchyListener hierarchyListener = new HierarchyListener() {
			@Override public void hierarchyChanged(HierarchyEvent e) {
				long flags = e.getChangeFlags();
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
				// Front view uses angle -90, left uses 0 and right uses -180; the other two
				// arguments are the same for all three buttons.
				m_RayTracingPanel.setView(-90, 0, -1);
			}
		};
		m_ButtonFront.addActionListener(a);

		a = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				m_RayTracingPanel.setView(0, 0, -1);

			}
		};
		m_ButtonLeft.addActionListener(a);
		a = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				m_RayTracingPanel.setView(-180, 0, -1);
			}
		};
		m_ButtonRight.addActionListener(a);

		// Bar panel
		m_BarPanel.add(Box.createVerticalStrut(16));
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
		// Inverted and vertical, so the slider's minimum is at the top.
		m_Crop3DviewSlider.setInverted(true);

		m_Crop3DviewSlider.setOrientation(JSlider.VERTICAL);
		m_Crop3DviewSlider.setAlignmentX(Component.CENTER_ALIGNMENT);
		m_Crop3DviewSlider.setBackground(Color.BLACK);
		m_Crop3DviewSlider.setToolTipText(ResImg3D.L_QUICK_SLICE);
		m_Crop3DviewSlider.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_Crop3DviewSlider.setAlignmentY(Component.TOP_ALIGNMENT);

		m_BarPanel.add(m_Crop3DviewSlider);
		m_BarPanel.add(Box.createVerticalStrut(8));

		m_Crop3DviewSliderListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				int value = m_Crop3DviewSlider.getValue();
				// The adjusting flag is passed through so the panel can tell a drag still in
				// progress from the value it settles on.
				m_RayTracingPanel.quickSliceVolume(value, false, m_Crop3DviewSlider.getValueIsAdjusting());
			}
		};
		m_Crop3DviewSlider.addChangeListener(m_Crop3DviewSliderListener);
		// Each wheel event moves the slider by exactly one step, whatever the rotation amount;
		// positive rotation raises the value.
		m_Crop3DviewSlider.addMouseWheelListener(new MouseWheelListener() {
			@Override public void mouseWheelMoved(MouseWheelEvent mwe) {
				int value = m_Crop3DviewSlider.getValue();
				if (mwe.getWheelRotation() > 0) value++;
				else if (mwe.getWheelRotation() < 0) value--;
				// A step past either end is dropped rather than clamped, so the slider stays put
				// at its limits. An accepted value goes through setValue and so fires the change
				// listener, which re-slices the volume.
				if (value >= m_Crop3DviewSlider.getMinimum() && value <= m_Crop3DviewSlider.getMaximum())
					m_Crop3DviewSlider.setValue(value);
			}
		});

		this.add(m_CanvasPanel, BorderLayout.CENTER);
		// When showBarPanel is false the bar and its controls are still built and wired but never
		// added, so showToolBar and showRendButtons have no visible effect.
		if (showBarPanel) add(m_BarPanel, BorderLayout.EAST);

	} // constructor

	/**
	 * This returns the live slider, so calling setValue on it fires the change listener; use
	 * setCrop3DSlider to move it without re-slicing.
	 */
	public JSlider getCrop3DSlider() {
		return m_Crop3DviewSlider;
	}

	/**
	 * Values outside the slider's range are ignored silently, with no clamping and no re-slice.
	 */
	public void setCrop3DSlider(int value) {
		if (value >= m_Crop3DviewSlider.getMinimum() && value <= m_Crop3DviewSlider.getMaximum()) {
			// Remove listener so that setting the value does not re-slice the volume
			m_Crop3DviewSlider.removeChangeListener(m_Crop3DviewSliderListener);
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

	public void showRendButtons(boolean show) {
		m_QuickshotMaximizeRestorePanel.setVisible(show);
	}

	public void showToolBar(boolean show) {
		m_BarPanel.setVisible(show);
	}

	public CubeRenderer getCubeRenderer() {
		return m_CubeRenderer;
	}

}
