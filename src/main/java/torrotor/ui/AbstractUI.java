package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.PointLight;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultSingleSelectionModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.apache.commons.collections4.CollectionUtils;

import belsatec.implant.ImplantPropertiesDlg;
import belsatec.res.img.ResImg;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.ColorChooserDlg;
import belsatec.ui.IColorReceiver;
import belsatec.ui.LineProfileDlg;
import belsatec.ui.PanelFiFo;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ImageChangeListener;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.CubeDividerDlg;
import torrotor.panoramic.PanoramaEditor;
import torrotor.panoramic.PrintOptions;
import torrotor.panoramic.UserSettingsDlg;
import torrotor.panoramic.ViewSaveDlg;
import torrotor.panoramic.ViewSaver;
import torrotor.renderer.RayTracingPanel;
import torrotor.renderer.RendOptions;
import torrotor.renderer.RendPreset;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceScanUI;

import vallanix.tools.LoginDialog;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;

import sellemex.iclient.IImagingServices;
import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.tools.Lut;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CView3d;
import sellemex.types.SurfaceModel;
import sellemex.types_3d.Constant3D;
import sellemex.types_3d.Model2D;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;
import sellemex.typesg.Overlay;
import sellemex.typesg.ViewAttrib;

/**
 * Abstract implementation of an User Interface for 3D Image manipulation.<br>
 * It provides the creation and consistent layout of the control elements.
 *
 */
public abstract class AbstractUI extends JPanel
  implements ActionModeChangeListener, ImageChangeListener, IColorReceiver {
  private static final long serialVersionUID = 1L;

  /** Reference to the Rendering Panel. */
  protected RendererPanelRT m_RendererPanel;
  /** Enable-Flag for Voxel Renderer. */
  protected boolean m_RendereringEnabled;

  /** Number of buttons per Row in the Objectbrowser. */
  public static final int BUTTONS_PER_ROW = 6;
  /** Mode Key for Angle Measurement. */
  public static final int ANGLE = 1;
  /** Mode Key for Length Measurement. */
  public static final int LENGTH = 2;
  /** Mode Key for Poly Length Measurement. */
  public static final int POLY_LENGTH = 3;
  /** Mode Key for Text Placement. */
  public static final int TEXT = 4;
  /** Mode Key for Arrow Drawing. */
  public static final int ARROW = 5;
  /** Mode Key for Rectangle Drawing. */
  public static final int RECTANGLE = 6;
  /** Mode Key for Ellipse Drawing. */
  public static final int ELLIPSE = 7;

  /**
   * Mode key for cube drawing, passed to onMeasureMode by Shift+B in the explorer.
   */
  public static final int CUBE = 8;

  /**
   * Mode key for sphere drawing, passed to onMeasureMode by Shift+L in the explorer.
   */
  public static final int SHPERE = 9;

  /** Main Container for Toolbar and Central area */
  protected JSplitPane m_CenterPanel;
  /** Upper / Left Container-Panel. */
  protected JSplitPane m_UpperPanel;
  /** Lower / Right Container-Panel. */
  protected JSplitPane m_LowerPanel;
  /** FiFo Control Object for the Expand FiFo of the SplitPanes. */
  protected PanelFiFo m_PanelFiFo;
  /** Holds the width (int Pixel) of the Divider between the SplitPanes. */
  protected int m_DividerSize = 10;

  /** Width of the Control Panel in Pixels. */
  public static int m_ControlPanelWidth = 284;
  /** Width of the Contorl Elements. */
  protected int m_ControlElementWidth = 277;
  /** 2D contrast window level. */
  protected final JSlider m_LevelSlider = new JSlider(JSlider.HORIZONTAL, 0, 255, 0);
  /** 2D contrast window width. */
  protected final JSlider m_WindowSlider = new JSlider(JSlider.HORIZONTAL, 0, 255, 0);
  /** 2D sharpen slider. */
  protected final JSlider m_SharpenSlider = new JSlider(JSlider.HORIZONTAL, -10, 10, 0);
  /** Holds information about the 2D level. */
  protected final JLabel m_LevelLabel = new JLabel("4095");
  /** Holds information about the 2D window width. */
  protected final JLabel m_WindowLabel = new JLabel("4095");
  /** Holds information about the 2D sharpening. */
  protected final JLabel m_SharpenLabel = new JLabel("0");
  /** Slider related to rendered image brightness. */
  protected final JSlider m_RendBrightnessSlider = new JSlider(JSlider.HORIZONTAL, 0, 255, 0);
  /** Slider related to rendered image contrast. */
  protected final JSlider m_RendContrastSlider = new JSlider(JSlider.HORIZONTAL, 0, 255, 0);
  /** Updated Label for rendered image brightness. */
  protected final JLabel m_RendBrightnessLabel = new JLabel("4095");
  /** Updated Label for rendered image contrast. */
  protected final JLabel m_RendContrastLabel = new JLabel("4095");
  /** Updated Label for rendered image threshold. */
  protected final JLabel m_RendThresholdLabel = new JLabel("400");
  /** Label for rendering transparency. */
  protected final JLabel m_TransparencyLabel = new JLabel("10");
  /** Slider for selecting the rendering threshold. */
  protected JSlider m_RendThresholdSlider = new JSlider(JSlider.HORIZONTAL, 1, 4095, 4095);
  /** Slider for selecting the rendering transparency. */
  protected JSlider m_RendTransparencySlider = new JSlider(JSlider.HORIZONTAL, 0, 10, 6);
  /** Slider for setting overall volume rendering transparency. */
  protected JSlider m_VolumeTransparencySlider = new JSlider(JSlider.HORIZONTAL, 1, 100, 50);
  /** Indicates the volume transparency amount, label for slider. */
  protected final JLabel m_VolumeTransparencyLabel = new JLabel("50");
  /** ComboBox for Image Resampling. */
  protected JComboBox m_ComboResample;
  /** Action to process value changes for m_ComboResample. */
  protected Action m_ResamplingAction;
  /** Listens to changing threshold value. */
  protected ChangeListener m_RendThresholdSliderChangeListener;
  /** Listens to changing rendering transparency values. */
  protected ChangeListener m_RendTransparencySliderChangeListener;
  /** Listens to changing rendering brightness values. */
  protected ChangeListener m_RendBrightnessSliderChangeListener;
  /** Listens to changing rendering contrast values. */
  protected ChangeListener m_RendContrastSliderChangeListener;
  /** Listens to changing volume rendering transparency values. */
  protected ChangeListener m_VolumeTransparencySliderChangeListener;
  /** Hold a set of ToggleButtons that are exclusive. */
  protected LinkedList<AbstractButton> m_ExclusiveButtons = new LinkedList<AbstractButton>();

  /** Navigation Control Panel. */
  protected JPanel m_ControlPanel;
  /** Button for Setting the X-Plane. */
  protected JToggleButton m_ButtonXPlane;
  /** Button for Setting the Y-Plane. */
  protected JToggleButton m_ButtonYPlane;
  /** Button for Setting the Z-Plane. */
  protected JToggleButton m_ButtonZPlane;
  /** Button for Setting all Planes. */
  protected JToggleButton m_ButtonXYZPlane;
  /** Clean rendering panel dialog. */
  protected RxDialog m_CleanModeDialog;
  /** Clean rendering panel button. */
  protected JToggleButton m_CleanModeButton;
  /** Depth emphasis button. */
  protected JToggleButton m_DistanceBlurButton;
  /** Smoothing button. */
  protected JToggleButton m_SmoothingButton;
  /** Pseudo display button. */
  protected JToggleButton m_PseudoButton;
  /** Object browser overlay display button. */
  protected JToggleButton m_RendAnnoOverlayButton;
  /** 3D Perspective display mode button. */
  protected JToggleButton m_PerspectiveButton;

  /**
   * Toggles the renderer's VBox display. Its state is synced from the renderer in
   * updateRendButtonStates.
   */
  protected JToggleButton m_ShowVBoxButton;
  /** Show/hide 3D renderer button. */
  protected JToggleButton m_ShowRendButton;
  /** User settings dialog button. */
  protected JToggleButton m_UserSettingsDlgButton;
  /** Data range cube selection dialog button. */
  protected JToggleButton m_CubeRangeDlgButton;
  /** Histogram dialog button. */
  protected JToggleButton m_HistogramDlgButton;
  /** Rendering histogram dialog button. */
  protected JToggleButton m_RendHistogramDlgButton;

  /** Toggle Button for Length Measurements. */
  protected JToggleButton m_ButtonMeasureLength;
  /** Button for Angle Measurements. */
  protected JToggleButton m_ButtonMeasureAngle;
  /** Draw text button. */
  protected JToggleButton m_DrawTextButton;
  /** Draw arrow. */
  protected JToggleButton m_DrawArrowButton;
  /** Draw rectangle. */
  protected JToggleButton m_DrawRectButton;
  /** Draw ellipse. */
  protected JToggleButton m_DrawEllipseButton;
  /** Tooth segmentation button. */
  protected JToggleButton m_ToothSegmentationButton;

  /**
   * Cube drawing toggle, also switched by Shift+B in the explorer.
   */
  protected JToggleButton m_DrawCubeButton;

  /**
   * Sphere drawing toggle, also switched by Shift+L in the explorer.
   */
  protected JToggleButton m_DrawShpereButton;

  /** Rendering light direction button. */
  protected JToggleButton m_RendLightDirButton;
  /** Toggle cube position/size edit mode for button dialog. */
  protected JToggleButton m_EditCubeButton;
  /** Show / Hide Soft Tissue Overlay. */
  protected JToggleButton m_RendSoftTissueButton;
  /** Toggle rendered soft tissue outline mode button. */
  protected JToggleButton m_RendOutlineButton;
  /** Set rendered soft tissue color button. */
  protected JToggleButton m_RendColorButton;

  /**
   * Annotation overlay toggle. onMeasureMode sets it on without calling onToggleOverlay.
   */
  protected JToggleButton m_ButtonShowOLns;
  /** Zoom Button in Navigation toolbar. */
  protected JToggleButton m_ButtonZoom;
  protected JButton m_ButtonDeleteAnno;

  /** Dialogs Owner Reference. */
  protected Frame m_DialogOwner;
  /** Image Controller Instance. */
  public ImageController m_ImageController;
  /** 3D Controller Instance. */
  public ActionController m_Controller;
  /** The 3D Module Instance. */
  protected Img3DModule m_Img3DModule;
  /** 3D Orientations for display planes. */
  protected CubeOrientation[] m_Orientations;

  /** Listens to window slider changes. */
  protected ChangeListener m_WindowSliderChangeListener;
  /** Listens to level value changes. */
  protected ChangeListener m_LevelSliderChangeListener;
  /** Listens to sharpen value changes. */
  protected ChangeListener m_SharpenSliderChangeListener;
  /** Dialog containing snapshot controls. */
  protected ViewSaveDlg m_ViewSaveDlg;
  /** Class containing standard data range slider controls. */
  protected CubeDividerDlg m_CubeDividerDlg;
  /** Histogram adjustment dialog. */
  protected Levels3dDlg m_HistogramDlg;
  /** Rendering histogram adjustment dialog. */
  protected Levels3dDlg m_RendHistogramDlg;

  /** Lowest minimum size for the center split panel. */
  protected int m_MinCenterLocation;
  /** Maximal size for the center split panel. */
  protected int m_MaxCenterLocation;
  /** Lowest minimum size for the upper side split panel. */
  protected int m_MinUpperLocation;
  /** Max size for the upper side split panel. */
  protected int m_MaxUpperLocation;
  /** Lowest minimum size for the annotation panel. */
  protected int m_MinLowerLocation;
  /** Maximum size for the annotation panel. */
  protected int m_MaxLowerLocation;

  /** Previous location of the center divider. */
  protected int m_PrevCenterLocation = -1;
  /** Previous location of the upper divider. */
  protected int m_PrevUpperLocation = -1;
  /** Previous location of the lower divider. */
  protected int m_PrevLowerLocation;

  /** Action for maximizing the 3D / Rendering Panel. */
  protected Action m_ActionMaxR;
  /** Action for restoring the Main / Annotation Panel. */
  protected Action m_ActionRestore;

  /** DecimalFormat with six decimals and '.' as separator. */
  protected DecimalFormat m_DecimalFormat;
  /** DecimalFormat with two decimals. */
  protected NumberFormat m_TwoDigitFormat;

  /** Icon for expanded control panel. */
  protected Icon m_DownIcon;
  /** Icon for non-expanded control panel. */
  protected Icon m_UpIcon;
  protected boolean m_FirstVisit = true;
  /** Keeps track of if a particular panel is maximized for the screen (true) or not false). */
  protected boolean m_IsMaximized = false;

  /** Current 2D model used to find annotation object. */
  protected Model2D m_CurrentModel2D = null;
  /** True if current 2D Model has just been selected. */
  protected boolean m_Selected = false;
  /** Line profile dialog. */
  protected LineProfileDlg m_LineProfDlg;
  /** User settings dialog. */
  protected UserSettingsDlg m_UserSettingsDlg;
  /** Panel for Adjust. */
  protected JPanel m_AdjustPanel;
  /** Header of the Adjust Panel. */
  protected JPanel m_AdjustLabelPanel;
  protected JPanel m_EToolsPanel;
  protected JPanel m_EToolsLabelPanel;
  /** Panel for Rendering settings. */
  protected JPanel m_RendPanel;
  /** Header of the Rendering Panel. */
  protected JPanel m_RendLabelPanel;
  /** Panel for Annotations. */
  protected JPanel m_AnnotationsPanel;
  /** Header of the Annotation Tools Panel. */
  protected JPanel m_ToolsLabelPanel;
  /** Panel for Annotation Control Elements. */
  protected JPanel m_AnnotationPanel;
  /** Header of the Annotation Panel. */
  protected JPanel m_AnnotationLabelPanel;
  /** Panel for the Object Browser Control Elements. */
  protected JPanel m_ObjectBrowserPanel;
  /** Header of the Object Browser Panel. */
  protected JPanel m_ObjectBrowserLabelPanel;

  /** 3D rendering mode selection drop down menu. */
  protected JPopupMenu m_RenderModePopup;
  /** Panel for rendering settings selection. */
  protected JPanel m_RendSettingsSelectionPanel;
  /** Combobox for rendering settings selection. */
  protected JComboBox<String> m_RendSettingsSelectionCombo;

  /** Names of the views to be deleted. */
  protected java.util.Vector<String> m_DeleteAllCollection = new java.util.Vector<String>();
  /** Size one 2D pixel in mm. */
  protected double m_PixelSize = 0.16;
  /** True if Viewer, false if Full 3D. */
  protected boolean m_IsViewer = false;

  /** Holding Edit Cube State. */
  protected boolean m_PrevCubeEditMode = false;
  /** Defines action to take for keys pressed. */
  protected boolean m_KeyPressAction = false;

  /** Object browser group for annotations. */
  protected AnnotationObjectBrowserGroup m_AnnotationObjBGrp;
  /** Object browser group for 3D view. */
  protected ViewObjectBrowserGroup m_ViewObjBGrp;
  /** Object browser group for surface model. */
  protected SurfaceModelObjectBrowserGroup m_ProfaceObjGrp;
  /** Object browser group for nerve model. */
  protected NerveObjectBrowserGroup m_NerveObjGrp;
  /** Object browser group for implant model. */
  protected ImplantObjectBrowserGroup m_ImplantObjGrp;
  /** Object browser group for fixation pins. */
  protected ImplantObjectBrowserGroup m_FixationPinsObjGrp;
  /** Object browser group for surface overlay model. */
  protected SurfaceOverlayObjectBrowserGroup m_SurfaceOverlayObjGrp;
  /** Object browser group for guide model. */
  protected GuideObjectBrowserGroup m_GuideObjGrp;
  /** Object browser group for segmented tooth model. */
  protected SegmentedToothObjectBrowserGroup m_SegmentedToothObjGrp;

  /** Tools for flattening and 3D curved reformating in the 3D module. */
  protected PanoramaEditor m_PanoramaEditor;

  /** True if the object browser keys are enabled. */
  protected boolean m_ObjectBrowserKeysEnabled = true;

  /** Constant string related to role of slider with same name. */
  protected static final String REND_HARD_TISSUE = "Hard Tissue";
  /** Constant string related to role of slider with same name. */
  protected static final String REND_SOFT_TISSUE = "Soft Tissue";
  /** Constant string related to role of slider with same name. */
  protected static final String PANEL_ALL = "All Panoramics";
  /** True if the length measurement button measures poly lines. */
  private boolean m_PolyMeasurement = false;

  /** Creates an instance of AbstractUI.
   *
   * @param owner   the component that owns this panel
   * @param orients 3D orientations
   * @param enableRenderer true if the renderer should be enabled
   * @param rendererPanel the rendering panel
   * @param module  the 3D module that controls the actions
   * @param imageController the image controller
   * @param actionController the action controller */
  public AbstractUI(Frame owner, CubeOrientation[] orients, boolean enableRenderer,
                    RendererPanelRT rendererPanel, Img3DModule module, ImageController imageController,
                    ActionController actionController) {
    m_DialogOwner = owner;
    m_ImageController = imageController;
    m_Controller = actionController;
    m_Orientations = orients;
    m_Img3DModule = module;
    m_RendereringEnabled = enableRenderer;
    m_RendererPanel = rendererPanel;
    // create decimal format with '.' as separator
    DecimalFormatSymbols dfs = new DecimalFormatSymbols();
    dfs.setDecimalSeparator('.');
    // '.' is forced so strings produced by these formats parse back with Double.valueOf in any
    // default locale.
    m_DecimalFormat = new DecimalFormat("0.000000", dfs);
    m_TwoDigitFormat = new DecimalFormat("0.00", dfs);
    m_DownIcon = ResImg.loadIcon("i_expand_down_white.png");
    m_UpIcon = ResImg.loadIcon("i_expand_up_white.png");
    // The viewer flag is read once, at construction.
    m_IsViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);

    // This is called from the constructor, so subclass overrides of getUIKey run before subclass
    // fields are initialised and must not depend on them.
    createObjectBrowserGroups();
  }

  /** Creates the Objectbrowsergroup Objects. */
  protected void createObjectBrowserGroups() {
    m_AnnotationObjBGrp = new AnnotationObjectBrowserGroup(m_ImageController, m_Controller, this,
        getUIKey(), m_ControlElementWidth, true);
    m_ViewObjBGrp = new ViewObjectBrowserGroup(m_ImageController, this, getUIKey(), m_ControlElementWidth, true);
    m_ProfaceObjGrp = new SurfaceModelObjectBrowserGroup(m_Controller, this, getUIKey(),
        m_ControlElementWidth, true);
    m_NerveObjGrp = new NerveObjectBrowserGroup(m_Controller, this, getUIKey(), m_ControlElementWidth,
        true);
    m_ImplantObjGrp = new ImplantObjectBrowserGroup(m_Controller, this, getUIKey(),
        m_ControlElementWidth, m_Img3DModule.getFeatureQueryHelper().isImplantEnabled(), m_Img3DModule, false, true);
    m_FixationPinsObjGrp = new ImplantObjectBrowserGroup(m_Controller, this, getUIKey(),
        m_ControlElementWidth, m_Img3DModule.getFeatureQueryHelper().isImplantEnabled(), m_Img3DModule, true, true);
    // In the explorer the implant, surface overlay and segmented tooth groups use centric mode.
    // Fixation pins are left as they are.
    if (Constant3D.keyOfExplorer(getUIKey()))
      m_ImplantObjGrp.setCentricMode(true);
    m_SurfaceOverlayObjGrp = new SurfaceOverlayObjectBrowserGroup(m_Controller, this, getUIKey(),
        m_ControlElementWidth, true);
    m_GuideObjGrp = new GuideObjectBrowserGroup(m_Controller, this, getUIKey(), m_ControlElementWidth,
        true);
    if (Constant3D.keyOfExplorer(getUIKey()))
      m_SurfaceOverlayObjGrp.setCentricMode(true);
    m_SegmentedToothObjGrp = new SegmentedToothObjectBrowserGroup(m_Controller, this, getUIKey(),
        m_ControlElementWidth, true);
    if (Constant3D.keyOfExplorer(getUIKey()))
      m_SegmentedToothObjGrp.setCentricMode(true);
  }

  /** Returns a reference to the Implant Properties Dialog.
   *
   * @return a dialog containing additional information */
  public ImplantPropertiesDlg getImplantPropertiesDialog() {
    return m_Img3DModule.getImplantPropertiesDialog();
  }

  /** Ruturns the Rendering Panel.
   * @return a reference to the Renderer Panel */
  public RendererPanelRT getRenderingPanel() {
    return m_RendererPanel;
  }

  /** Set value in local settings file.
   *
   * @param key   the lookup value
   * @param value the settings value to be recorded */
  public void setLocalSettingValue(int key, int value) {
    m_ImageController.setLocalSettingValue(key, value);
  }

  /** Get local settings value for specified key.
   *
   * @param key the lookup value
   * @param defaultValue default setting value
   *
   * @return  the current local settings value for specified key */
  public int getLocalSettingValue(int key, int defaultValue) {
    return m_ImageController.getLocalSettingsValue(key, defaultValue);
  }

  /** Override in inheriting class to set state of local settings controls. */
  public void updateLocalSettingsState() {
    // implement in subclass
  }

  /** Unselects exclusive buttons according to the changed action mode.
   *
   * @param event   the change event invoked
   * @see ActionModeChangeEvent
   * @see ActionModeChangeListener */
  @Override
  public void actionModeChangePerformed(ActionModeChangeEvent event) {
    // Event ids are compared as plain numbers. Each branch only adjusts toggle states in this
    // panel and never calls back into the ActionController.
    int id = event.getID();
    boolean on = event.on();
    if (id == 32) {
      unselectOtherExclusiveButtons(m_EditCubeButton); // not a measure button but should de-select in
                                                       // this case.
    } else if (id == 27) {
      // Id 27 records the cube edit state so the branches for ids 25, 6 and 7 can later restore
      // the edit button to it.
      m_PrevCubeEditMode = on;
      unselectOtherExclusiveButtons(m_EditCubeButton); // cube edit mode is not a measure mode, but
                                                       // should still be unselected
      if (m_EditCubeButton != null)
        m_EditCubeButton.setSelected(on);
    } else if (id == 25 && (!on)) {
      // When the volume is cropped, the overlay and all plane buttons are cleared and the overlay
      // is hidden. This matches checkRendRotationState, which refuses those toggles while a
      // cropped image exists.
      if (m_RendererPanel.getCropRawImage() != null) {
        m_RendAnnoOverlayButton.setSelected(false);
        m_ButtonXPlane.setSelected(false);
        m_ButtonYPlane.setSelected(false);
        m_ButtonZPlane.setSelected(false);
        m_ButtonXYZPlane.setSelected(false);
        m_RendererPanel.showAnnotationOverlay(false);
      }
      unselectOtherExclusiveButtons(m_EditCubeButton); // cube edit mode is not a measure mode, but
                                                       // should still be unselected
      m_EditCubeButton.setSelected(m_PrevCubeEditMode);
    } else if ((id == 61 || id == 62 || id == 64 || id == 65 || id == 66 || id == 67
        || id == 23 || id == 24)
        && (!on)) {
      unselectOtherExclusiveButtons(null);
    } else if (id == 7 || id == 6) {
      // Ids 6 and 7 clear all exclusive buttons when switched on, and restore the remembered cube
      // edit state when switched off.
      if (on)
        unselectOtherExclusiveButtons(null);
      else
        m_EditCubeButton.setSelected(m_PrevCubeEditMode);
    } else if (id == 50 || id == 49) {
      // Ids 49 and 50 act only when switched on.
      if (on) {
        unselectOtherExclusiveButtons(null);
      }
    }
  }

  /** Show line profile of given line in 2D.
   * @param image selected image
   * @param x1 first x coordinate
   * @param y1 first y coordinate
   * @param x2 second x coordinate
   * @param y2 second y coordinate */
  public void showLineProfile(BufferedImage image, int x1, int y1, int x2, int y2) {
    BufferedImage profile = ImageTools.getProfileFromImage(image, x1, y1, x2, y2);
    // No dialog appears when no profile can be computed. Otherwise a new dialog replaces
    // m_LineProfDlg on every call.
    if (profile == null)
      return;
    Component source = null;
    boolean showPseudos = false;
    ImageView imageView = new ImageView(new CDecodedImage(m_ImageController.getCImage()));
    m_LineProfDlg = new LineProfileDlg(m_DialogOwner, source, null, profile, imageView, null,
        showPseudos);

    m_LineProfDlg.setVisible(true);
  }

  /** Returns for external control the ActionController Instance.
   * @return  this panel's controller for all 3D actions
   * @see ActionController */
  public ActionController getController() {
    return m_Controller;
  }

  /** Overwritten in Subclasses.
   * Each AbstractUI is associated with one unique Key.
   * @see     Constant3D
   * @return  Value with type String */
  public abstract String getUIKey();

  /** Overwritten in Subclasses. Return the ViewAttributes for the 3D View.
   *
   * @param viewId  id for the view
   * @param includeCrossSectionAttribs    if true, cross section attribute list should also be added
   * @return  list of attributes for the specified 3d view */
  public abstract LinkedList<ViewAttrib> getViewAttributes(int viewId,
                                                           boolean includeCrossSectionAttribs);

  /** Overwritten in Subclasses. Get current slice panel.
   *
   * @param event   the mouse event
   * @return  given panel if found, otherwise null */
  public abstract SlicePanel getPanel(Object event);

  /** Overwritten in Subclasses. Get current slice number.
   *
   * @param event   the mouse event
   * @return  slice number for the event */
  public abstract int getSlice(Object event);

  /** Overwritten in Subclasses. Hot Help Topic for the given SubUI.
   * @return  0 for none, otherwise the identifying help topic code */
  public abstract int getHelpCode();

  /** Overwritten in Subclasses. Current Moment Reference of module.
   *
   * @return  reference to current model
   * @see     Model2D */
  public abstract Model2D getCurrentModel2D();

  /** Overwritten in Subclasses. Hides the submodule. */
  public abstract void hideSubmodule();

  /** Overwritten in Subclasses. Show any parts of the module that may have been previously hidden. */
  public abstract void showSubmodule();

  /** Updates the rendering sliders for the item selected in the rendering settings combobox. */
  public void onRendSettingsComboAction() {
    // Nothing happens while the combo is hidden or has no selection.
    String item = (String) m_RendSettingsSelectionCombo.getSelectedItem();
    if (!m_RendSettingsSelectionCombo.isVisible() || item == null)
      return;
    // This identity comparison matches only because createRendSettingsSelectionCombo adds these
    // very constants as items. Items added as other String instances with the same text would fall
    // through both branches. Panorama names never match and leave the sliders unchanged.
    if (item == REND_SOFT_TISSUE) {
      int threshold = m_ImageController.getSoftTissueOverlay(0).getThreshold();
      // The listener is detached while the value is set, so showing stored settings does not write
      // them back to the renderer.
      m_RendThresholdSlider.removeChangeListener(m_RendThresholdSliderChangeListener);
      m_RendThresholdSlider.setValue(threshold);
      m_RendThresholdLabel.setText(Integer.toString(threshold));
      m_RendThresholdSlider.addChangeListener(m_RendThresholdSliderChangeListener);
      m_RendTransparencySlider.removeChangeListener(m_RendTransparencySliderChangeListener);
      // Soft tissue transparency is a 0..1 fraction shown on a 0..100 slider, e.g. 0.35 appears as
      // 35. Hard tissue uses 0..10 directly.
      m_RendTransparencySlider.setMaximum(100);
      m_RendTransparencySlider.setMinimum(0);
      m_RendTransparencySlider.setValue((int) (m_ImageController.getSoftTissueOverlay(0).getTransparency() * 100));
      m_TransparencyLabel
          .setText(Integer.toString((int) (m_ImageController.getSoftTissueOverlay(0).getTransparency() * 100)));
      m_RendTransparencySlider.addChangeListener(m_RendTransparencySliderChangeListener);
      // Brightness and contrast have no soft tissue counterpart and are disabled.
      m_RendBrightnessSlider.setEnabled(false);
      m_RendBrightnessLabel.setEnabled(false);
      m_RendContrastSlider.setEnabled(false);
      m_RendContrastLabel.setEnabled(false);
    } else if (item == REND_HARD_TISSUE) {
      m_RendThresholdSlider.removeChangeListener(m_RendThresholdSliderChangeListener);
      m_RendThresholdSlider.setValue(m_ImageController.getRendThreshold(0));
      m_RendThresholdLabel.setText(Integer.toString(m_ImageController.getRendThreshold(0)));
      m_RendThresholdSlider.addChangeListener(m_RendThresholdSliderChangeListener);
      m_RendTransparencySlider.removeChangeListener(m_RendTransparencySliderChangeListener);
      m_RendTransparencySlider.setMaximum(10);
      m_RendTransparencySlider.setMinimum(0);
      m_RendTransparencySlider.setValue(m_ImageController.getRendTransparency(0));
      m_TransparencyLabel.setText(Integer.toString(m_ImageController.getRendTransparency(0)));
      m_RendTransparencySlider.addChangeListener(m_RendTransparencySliderChangeListener);
      m_RendBrightnessSlider.setEnabled(true);
      m_RendBrightnessLabel.setEnabled(true);
      m_RendContrastSlider.setEnabled(true);
      m_RendContrastLabel.setEnabled(true);
    }
  }

  /** Deletes Current 2D Annotation. current model will be set to null from delete annotation 2D */
  public void deleteCurrent() {
    if (m_CurrentModel2D != null) {
      int opt = 1;
      // Only view-type models and type 2 models ask for confirmation and get deleted. Other models
      // are left untouched.
      if (m_CurrentModel2D.viewType()) {
        opt = JOptionPane.showConfirmDialog(this, ResImg.L_DELETE_SELECTED_ANNOTATIONS + "?",
            RxText.T_CONFIRM_DELETE, JOptionPane.YES_NO_OPTION);
        if (opt == JOptionPane.YES_OPTION) {
          deleteCurrentModel2D();
          // Clearing the current model also clears the object browser selection.
          setCurrentModel2D(null);
        }
      } else if (m_CurrentModel2D.getType() == 2) {
        opt = JOptionPane.showConfirmDialog(this,
            ResImg.L_DELETE + " " + ResImg3D.L_NERVE + "?", RxText.T_CONFIRM_DELETE,
            JOptionPane.YES_NO_OPTION);
        if (opt == JOptionPane.YES_OPTION) {
          deleteCurrentModel2D();
          setCurrentModel2D(null);
        }
      }
    }
  }

  /** Shortcut key handler.
   *
   * @param keyCode the code of the typed key
   * @param shiftDown true if shift is also pressed
   * @param isAltDown true if alt button is pressed
   * @see     KeyEvent */
  public void keyPressed(int keyCode, boolean shiftDown, boolean isAltDown) {
    // Jaw tracking and surface scan UIs ignore every shortcut here and in keyReleased.
    String uiKey = getUIKey();
    if (Constant3D.keyOfJawTracking(uiKey) || Constant3D.keyOfSurfaceScan(uiKey))
      return;
    switch (keyCode) {
      case KeyEvent.VK_A:
        // m_KeyPressAction latches on the first press, so auto-repeated press events do not keep
        // flipping zoom. keyReleased clears the latch and flips zoom back, so holding A toggles
        // zoom only while the key is down.
        if (!m_KeyPressAction) {
          if (m_ButtonZoom.isSelected()) {
            m_ButtonZoom.setSelected(false);
            m_Controller.setZoomMode(getUIKey(), false);
            m_KeyPressAction = true;
          } else {
            m_ButtonZoom.setSelected(true);
            m_Controller.setZoomMode(getUIKey(), true);
            m_KeyPressAction = true;
          }
        }
        break;
      case KeyEvent.VK_D:
        // Same momentary pattern for cube edit mode: the press flips it, and the release flips it
        // back and clears the latch.
        if (!m_KeyPressAction) {
          if (m_EditCubeButton.isSelected()) {
            onCubeEditMode(false);
            m_KeyPressAction = true;
          } else {
            onCubeEditMode(true);
            m_KeyPressAction = true;
          }
        }
        break;
      case KeyEvent.VK_SPACE:
        setDefaultEditState();
        break;
      // custom 3D keyboards commands
      case KeyEvent.VK_L:
        // Shift+L draws a sphere only in the explorer. Plain L draws an ellipse everywhere except
        // superimpose.
        if (shiftDown) {
          if (Constant3D.keyOfExplorer(getUIKey())) {
            boolean select = !m_DrawShpereButton.isSelected();
            onMeasureMode(select, SHPERE);
            m_DrawShpereButton.setSelected(select);
            unselectOtherExclusiveButtons(m_DrawShpereButton);
          }
        } else if (!Constant3D.keyOfSuperimpose(getUIKey())) {
          boolean sel = !m_DrawEllipseButton.isSelected();
          onMeasureMode(sel, ELLIPSE);
          m_DrawEllipseButton.setSelected(sel);
          unselectOtherExclusiveButtons(m_DrawEllipseButton);
        }
        break;
      case KeyEvent.VK_G:
        // The mode is set from the inverted button state before the button is updated, so
        // onMeasureMode gets the new state.
        boolean sel = !m_ButtonMeasureAngle.isSelected();
        onMeasureMode(sel, ANGLE);
        m_ButtonMeasureAngle.setSelected(sel);
        unselectOtherExclusiveButtons(m_ButtonMeasureAngle);
        break;
      case KeyEvent.VK_W:
        // The poly flag must be set before doClick, because the length button's action reads
        // m_PolyMeasurement to choose plain or poly length mode. Shift+W in superimpose leaves the
        // previous flag in place.
        if (shiftDown) {
          if (!Constant3D.keyOfSuperimpose(getUIKey())) // W Should not work for superimpose with
                                                        // shift key
            m_PolyMeasurement = true;
        } else
          m_PolyMeasurement = false;
        m_ButtonMeasureLength.doClick();
        unselectOtherExclusiveButtons(m_ButtonMeasureLength);
        break;
      case KeyEvent.VK_R:
        // Shift+R resets the whole view. Plain R resets only the orientation, and only in the
        // explorer.
        if (shiftDown)
          resetView();
        else {
          if (Constant3D.keyOfExplorer(getUIKey()))
            onResetOrientation();
        }
        break;
      case KeyEvent.VK_V:
        m_Img3DModule.onSave3DView();
        break;
      case KeyEvent.VK_C:
        // The overlay is switched to the inverse of the current button state first, then the
        // button is flipped to match.
        onToggleOverlay(!m_ButtonShowOLns.isSelected());
        m_ButtonShowOLns.setSelected(!m_ButtonShowOLns.isSelected());
        break;
      case KeyEvent.VK_E:
        if (shiftDown) {
          // Text and arrow buttons may be absent. A missing button only logs a debug line.
          if (m_DrawArrowButton != null) {
            sel = !m_DrawArrowButton.isSelected();
            onMeasureMode(sel, ARROW);
            m_DrawArrowButton.setSelected(sel);
            unselectOtherExclusiveButtons(m_DrawArrowButton);
          } else {
            RxLogWriter.LOG.debug("No DrawArrowButton");
          }
        } else {
          if (m_DrawTextButton != null) {
            sel = !m_DrawTextButton.isSelected();
            onMeasureMode(sel, TEXT);
            m_DrawTextButton.setSelected(sel);
            unselectOtherExclusiveButtons(m_DrawTextButton);
          } else {
            RxLogWriter.LOG.debug("No DrawTextButton");
          }
        }
        break;
      case KeyEvent.VK_B:
        // Shift+B draws a cube only in the explorer. Plain B draws a rectangle everywhere except
        // superimpose.
        if (shiftDown) {
          if (Constant3D.keyOfExplorer(getUIKey())) {
            boolean sel1 = !m_DrawCubeButton.isSelected();
            onMeasureMode(sel1, CUBE);
            m_DrawCubeButton.setSelected(sel1);
            unselectOtherExclusiveButtons(m_DrawCubeButton);
          }
        } else if (!Constant3D.keyOfSuperimpose(getUIKey())) {
          sel = !m_DrawRectButton.isSelected();
          onMeasureMode(sel, RECTANGLE);
          m_DrawRectButton.setSelected(sel);
          unselectOtherExclusiveButtons(m_DrawRectButton);
        }
        break;
      case KeyEvent.VK_O:
        // O reaches onCropMode only in the explorer, and the base implementation does nothing.
        if (Constant3D.keyOfExplorer(getUIKey()))
          onCropMode(true);
        break;
      default:
        break;
    }
  }

  /** Key Released Event Handler.
   *
   * @param keyCode   the code of the released key
   * @see     KeyEvent */
  public void keyReleased(int keyCode) {
    String uiKey = getUIKey();
    if (Constant3D.keyOfJawTracking(uiKey) || Constant3D.keyOfSurfaceScan(uiKey))
      return;
    switch (keyCode) {
      // Releasing A inverts the zoom state set on press and clears the latch. Releasing D does the
      // same for cube edit mode. Releasing any other key has no effect.
      case KeyEvent.VK_A:
        if (!m_ButtonZoom.isSelected()) {
          m_ButtonZoom.setSelected(true);
          m_Controller.setZoomMode(getUIKey(), true);
          m_KeyPressAction = false;
        } else {
          m_ButtonZoom.setSelected(false);
          m_Controller.setZoomMode(getUIKey(), false);
          m_KeyPressAction = false;
        }
        break;
      case KeyEvent.VK_D:
        if (!m_EditCubeButton.isSelected()) {
          onCubeEditMode(true);
          m_KeyPressAction = false;
        } else {
          onCubeEditMode(false);
          m_KeyPressAction = false;
        }
        break;
    }
  }

  /** Deletes the 3D annotation across all 3D views. */
  public abstract void deleteCurrentModel2D();

  /** Returns the currently active CImage.
   * @return the image currently being viewed
   * @see     CImage */
  public abstract CImage getCurrentImage();

  /** Deletes a View from the View List and deletes Annotations.
   *
   * @param view  the view to be deleted
   * @see     CView3d */
  protected void deleteView(CView3d view) {
    // This overload always targets cube 0 and ignores null. The two-argument overload needs a
    // non-null view.
    if (view != null) {
      m_ImageController.removeVoxelCubeView(0, view.getViewName());
      m_CurrentModel2D = null;
    }
  }

  /** Remove the view with the given viewName from the view list. It also delete Annotation.
   *
   * @param cubeId  id for VoxelCube
   * @param view  the view to be deleted
   * @see     CView3d */
  protected void deleteView(int cubeId, CView3d view) {
    m_ImageController.removeVoxelCubeView(cubeId, view.getViewName());
    m_CurrentModel2D = null;
  }

  /** Adds a "delete all" item to the given view popup menu.
   *
   * @param viewmenu  3D view popup menu */
  protected void addDeleteAllMenuItem(JPopupMenu viewmenu) {
    RxLogWriter.LOG.debug("Component cnt " + viewmenu.getComponentCount());
    // The item is added only when the menu already has more than one entry. It is inserted at
    // position 1, while the separator is appended at the end.
    if (viewmenu.getComponentCount() > 1) {
      AbstractAction menuaction = new AbstractAction(ResImg.L_DELETE_ALL) {
        /** Deletes all views collected in m_DeleteAllCollection after confirmation. */
        @Override
        public void actionPerformed(ActionEvent e) {
          int opt = JOptionPane.showConfirmDialog(AbstractUI.this, ResImg.L_DELETE_ALL + "?",
              RxText.T_CONFIRM_DELETE, JOptionPane.YES_NO_OPTION);
          if (opt == JOptionPane.YES_OPTION) {
            // Deletes every name collected in m_DeleteAllCollection, then empties the collection
            // so a later delete-all starts fresh.
            deleteViews(m_DeleteAllCollection);
            m_DeleteAllCollection.removeAllElements();
          }
        }
      };
      JRadioButtonMenuItem item = new JRadioButtonMenuItem(menuaction);
      viewmenu.addSeparator();
      viewmenu.add(item, 1);
    }
  }

  /** Deletes the views with the specified names.
   * @param viewsToDelete     the collection containing the view names
   * @see     CView3d */
  public void deleteViews(java.util.Vector<String> viewsToDelete) {
    m_ImageController.removeVoxelCubeViews(viewsToDelete);
  }

  /** Shows the module popup at the given point.
   *
   * @param point the point at which to show the popup */
  public void showPopup(Point point) {
    m_Img3DModule.showPopup(point, null);
  }

  /** Shows the module popup at the given point.
   *
   * @param point the point at which to show the popup
   * @param src   source object that requested the popup */
  public void showPopup(Point point, Object src) {
    m_Img3DModule.showPopup(point, src);
  }

  /** Unselect All Exclusive Buttons.
   *
   * @param button  button to keep selected; if null all exclusive buttons are unselected */
  public void unselectOtherExclusiveButtons(AbstractButton button) {
    // setSelected changes only the look of the buttons and fires no ActionEvent, unlike doClick.
    // The modes held by ActionController are therefore not switched off here. Passing null clears
    // every registered button.
    if (button == null) {
      for (AbstractButton b : m_ExclusiveButtons) {
        b.setSelected(false);
      }
    } else {
      for (AbstractButton b : m_ExclusiveButtons) {
        // Buttons compare by identity, so only the exact instance passed in keeps its state.
        if (!b.equals(button)) {
          b.setSelected(false);
        }
      }
    }
  }

  /** Sets the current 2D model and synchronizes the annotation object browser.
   *
   * @param current the current model 2D object selected
   * @see     Model2D */
  public void setCurrentModel2D(Model2D current) {
    m_CurrentModel2D = current;
    // The browser is keyed by annotation number. Null clears its selection.
    if (m_AnnotationObjBGrp != null)
      if (m_CurrentModel2D == null) {
        m_AnnotationObjBGrp.setCurrentId(null);
      } else {
        // synchronize OOB //
        m_AnnotationObjBGrp.setCurrentId(new Integer(m_CurrentModel2D.getAnnotationNumber()));
      }
  }

  /** Creates a radiology view in 3D. This creates a clone of the current view but now
   * with all attributes for radiograph.
   *
   * @param name the name to be assigned to the view
   * @return  view for radiology, if possible */
  public CView3d createRadiologyView(String name) {
    CView3d view = null;
    try {
      // Any exception is logged and the view returned as built so far, or null if getView failed.
      view = m_Orientations[0].getView(this);
      view.setViewName(name);
      view.setViewType(7);
      // get UIKey attribute registered for view
      LinkedList<ViewAttrib> viewAttributes = getViewAttributes(view.getViewID(), true);
      LinkedList<ViewAttrib> crossAttribs = view.getViewAttributes();
      if (crossAttribs != null)
        viewAttributes.addAll(crossAttribs);

      ViewAttrib viewAttr = new ViewAttrib();
      viewAttr.setViewID(view.getViewID());
      viewAttr.setAttribType(28);
      viewAttr.setStringValue(getUIKey());
      viewAttributes.add(viewAttr);
      // set into view
      view.setViewAttributes(viewAttributes);
    } catch (Exception e) {
      RxLogWriter.LOG.error("AbstractUI: createRadiologyView: Exception: ", e);
      RxLogWriter.LOG.catching(e);
    }
    return view;
  }

  /** Creates the ViewAttrib for the int value with the given parameters.
   *
   * @param viewId    ID of view for which attribute is being created
   * @param attribType  what type of ViewAttrib is being created
   * @param moduleKey of associated view
   * @param value the new attribute value
   * @return  new attribute instance with specified parameters */
  public ViewAttrib createViewAttrib(int viewId, int attribType, String moduleKey, int value) {
    ViewAttrib viewAttr = new ViewAttrib();
    viewAttr.setViewID(viewId);
    viewAttr.setModuleKey(moduleKey);
    viewAttr.setAttribType(attribType);
    viewAttr.setIntValue(value);
    return viewAttr;
  }

  /** Creates the ViewAttrib for the double value. Sets the attribute type and value.
   *
   * @param viewId    2D view id
   * @param attribType  attribut type
   * @param moduleKey   Key for Module of the ViewAtrib.
   * @param value       ViewAttrib value.
   * @return    View Attribute. */
  public ViewAttrib createViewAttrib(int viewId, int attribType, String moduleKey, double value) {
    ViewAttrib viewAttr = new ViewAttrib();
    viewAttr.setViewID(viewId);
    viewAttr.setModuleKey(moduleKey);
    viewAttr.setAttribType(attribType);
    viewAttr.setDoubleValue(value);
    return viewAttr;
  }

  /** Creates the ViewAttrib for the position value. Sets the attribute type and value.
   *
   * @param viewId    2D view id
   * @param attribType  ViewAttrib type
   * @param moduleKey   Key for Module of the ViewAttrib.
   * @param value       ViewAttrib value.
   * @param position    position of this pp crosssectionView
   * @return    View Attribute. */
  public ViewAttrib createViewAttrib(int viewId, int attribType, String moduleKey, double value,
                                     int position) {
    ViewAttrib viewAttr = new ViewAttrib();
    viewAttr.setViewID(viewId);
    viewAttr.setModuleKey(moduleKey);
    viewAttr.setAttribType(attribType);
    viewAttr.setDoubleValue(value);
    viewAttr.setViewPosition(position);
    return viewAttr;
  }

  /** Creates the ViewAttrib for the string value. Sets the attribute type and value.
   *
   * @param viewId    view ID
   * @param attribType  ViewAttribute type
   * @param moduleKey   Key for Module of the ViewAtrib.
   * @param value       String value to be associated as View Attribute.
   * @return    View Attribute. */
  public ViewAttrib createViewAttrib(int viewId, int attribType, String moduleKey, String value) {
    ViewAttrib viewAttr = new ViewAttrib();
    viewAttr.setViewID(viewId);
    viewAttr.setModuleKey(moduleKey);
    viewAttr.setAttribType(attribType);
    viewAttr.setStringValue(value);
    return viewAttr;
  }

  /** Get the sub attributes of the visible panels of the given modules as view attributes.
   * @param viewId    View ID for sub attributes.
   * @param ModuleKeys  Array that holds the ModuleKey.
   * @return    list of the sub attributes */
  protected LinkedList<ViewAttrib> getViewSubAttributes(int viewId, String[] ModuleKeys) {
    LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
    for (String moduleKey : ModuleKeys) {
      ArrayList<Integer> panelPositions = getVisiblePanelPositions(moduleKey);
      for (int subPos : panelPositions) {
        HashMap<Integer, Double> diffList = m_Controller.getSubViewAttributes(moduleKey, subPos);
        if (diffList != null) {
          for (Map.Entry<Integer, Double> entry : diffList.entrySet()) {
            int attrId = entry.getKey();
            // The value is round-tripped through m_DecimalFormat to round it to six decimals, e.g.
            // 1.23456789 becomes 1.234568. The forced '.' separator lets Double.valueOf parse it
            // in any locale.
            double subval = Double.valueOf(m_DecimalFormat.format(entry.getValue()));
            // Sub-attribute positions are offset by 1000, so panel position 3 is stored as 1003.
            ViewAttrib viewAttr = createViewAttrib(viewId, attrId, moduleKey, subval,
                subPos + 1000);
            attributes.add(viewAttr);
          }
        }
      }
    }
    return attributes;
  } // getViewSubAttributes

  /** Gets the positions from each of the visible panorama panels in the module.
   *
   * @param moduleKey - module identifier key.
   * @return    the point position of the visible panorama panels. */
  protected abstract ArrayList<Integer> getVisiblePanelPositions(String moduleKey);

  /** Print images contained in module. */
  Vector<BufferedImage> m_PrintableImages = null;
  /**
   * Volatile because the progress thread polls it while the save worker runs. onQuickshot refuses
   * to start while the thread held here is alive.
   */
  public volatile Thread m_GeneratePrintImages = null;
  private Object m_Lock = new Object();
  /** List of images currently being printed. */
  public LinkedList<CDecodedImage> m_PrintedCDimages = null;
  /** Information for planes currently being shown. */
  public Object[][] m_PrintableImageInfos = (Object[][]) null;

  /** Writes the image get from panels to database.
   *
   * @param imagingServices   the imaging services.
   * @param printing    if true, print the images.
   * @param dicom       if true, print the images in Dicom format.
   * @return    the list of saved image
   */
  public LinkedList<CDecodedImage> onSave2D(IImagingServices imagingServices, boolean printing,
                                            boolean dicom) {
    if (m_GeneratePrintImages != null && m_GeneratePrintImages.isAlive())
      return null;
    CImage cimg = this.getCurrentImage();
    if (cimg == null) {
      javax.swing.JOptionPane.showMessageDialog(this, ResImg3D.MSG_IMAGE_NOT_AVAILABLE,
          ResImg3D.L_SAVE_2D, JOptionPane.WARNING_MESSAGE);
      return null;
    }
    final CImage image = cimg;
    boolean isSurfaceScanSnapshot = false;

    if (this instanceof SurfaceScanUI)
      isSurfaceScanSnapshot = true;

    final boolean isSurfaceScanSnapshot2 = isSurfaceScanSnapshot;

    boolean colorOption = !dicom;
    m_ViewSaveDlg = new ViewSaveDlg(m_DialogOwner, printing, colorOption, isSurfaceScanSnapshot, dicom);
    m_ViewSaveDlg.setDataParameters(image.getPixelSize_mm(), m_ImageController.getSizeX());
    // Dialog defaults come from local settings 530 to 534 (color, large image, single image, large
    // fonts, print as shown), the same keys written back when "set as default" is ticked. Color
    // defaults to on only for non-DICOM output and is forced off for DICOM.
    boolean colorImg = CLocalSettings.getIntVal(530,
        colorOption ? 1 : 0) == 1;
    if (dicom)
      colorImg = false;
    boolean largeImg = CLocalSettings.getIntVal(531, 0) == 1;
    boolean singleImg = CLocalSettings.getIntVal(532, 1) == 1;
    boolean largeFonts = CLocalSettings.getIntVal(533, 0) == 1;
    boolean defaultPrintAsShown = CLocalSettings.getIntVal(534, 0) == 1;
    m_ViewSaveDlg.setDefaultOptions(colorImg, largeImg, singleImg, largeFonts, defaultPrintAsShown);
    this.setPrintablePanels();

    LoginDialog.centerOnComponent(this, m_ViewSaveDlg);
    m_ViewSaveDlg.setVisible(true);
    // Only return value 0 starts image generation. For any other value the method falls through
    // and still stores the dialog choices as defaults when requested.
    if (m_ViewSaveDlg.getReturnValue() == 0) {
      // Zero popup delays make the monitor appear at once. It starts at 10 while
      // getPrintableImages renders the panels on the calling thread.
      final ProgressMonitor pm = new ProgressMonitor(this, "Generating Print Images...", " ", 0, 100);
      pm.setMillisToDecideToPopup(0);
      pm.setMillisToPopup(0);
      pm.setProgress(10);

      // m_PrintedCDimages and m_PrintableImages are shared fields, rewritten per run and set to
      // null by the worker when it finishes.
      m_PrintedCDimages = new LinkedList<CDecodedImage>();
      m_PrintableImages = null;
      m_PrintableImages = m_ViewSaveDlg.getPrintableImages(pm);
      pm.setNote(ResImg3D.L_SAVE2D_INSERT_TO_DATABASE);
      m_PrintableImageInfos = m_ViewSaveDlg.getPrintablePanelInfos();
      boolean scaleop = m_ViewSaveDlg.largeImage();
      final boolean colorImage = m_ViewSaveDlg.colorImage();
      final boolean singleImage = m_ViewSaveDlg.singleImage();
      largeFonts = m_ViewSaveDlg.largeFonts();
      boolean printAsShown = m_ViewSaveDlg.printAsShown();
      boolean setAsDefault = m_ViewSaveDlg.setAsDefault();
      if (setAsDefault) {
        m_ImageController.setLocalSettingValue(531, scaleop ? 1 : 0);
        m_ImageController.setLocalSettingValue(530, colorImage ? 1 : 0);
        m_ImageController.setLocalSettingValue(532, singleImage ? 1 : 0);
        m_ImageController.setLocalSettingValue(533, largeFonts ? 1 : 0);
        m_ImageController.setLocalSettingValue(534, printAsShown ? 1 : 0);
      }
      // The dialog reference is dropped before the worker starts. The worker uses only values
      // copied into final locals.
      m_ViewSaveDlg = null;

      // The images are built on a separate thread, so this method returns before they exist.
      // onSave2D therefore returns null on every path. The results are printed or passed to
      // process2DImage from inside this thread.
      m_GeneratePrintImages = new Thread(new Runnable() {
        @Override
        public void run() {
          int c = 0;
          for (BufferedImage bi : m_PrintableImages) {
            // Each snapshot starts from a copy of the source image info, with the id reset to 0
            // and the sub type set to 2, before any per-panel changes.
            ImageInfo imageInfo = new ImageInfo(image.getImageInfo());
            imageInfo.setImageID(0);
            imageInfo.setImageSubType(CImage.IST_2D_SNAPHSOT);

            // Volume images and surface scan snapshots are stored with a changed image type.
            if (imageInfo.getImageType() == 8
                || isSurfaceScanSnapshot2) {
              imageInfo.setImageType(CImage.TYPE_PHOTO);
            }

            CImage cimage = new CImage(imageInfo, null);
            LinkedList<ImageAttrib> attribs = image.cloneAttributes();
            // remove calibration attribute if present to avoid applying
            // it afterwards to the 2d snapshot
            LinkedList<ImageAttrib> remove = new LinkedList<ImageAttrib>();
            // attribs may be null. In that case nothing is removed and null is passed to
            // setAttributes.
            if (attribs != null) {
              for (ImageAttrib attr : attribs) {
                if (attr.getAttribType() == 20) {
                  remove.add(attr);
                }
                if (attr.getAttribType() == 101) {
                  remove.add(attr);
                }
              }
            }
            if (!remove.isEmpty()) {
              RxLogWriter.LOG
                  .debug("AbstractUI:onSave2D:removing calib attr from 2d snapshot:" + remove.size());
              attribs.removeAll(remove);
            }
            cimage.setAttributes(attribs);
            // Attribute 8 carries the id of the source image. It is set after setAttributes so the
            // list installed above cannot override it.
            cimage.replaceAttribute(CImage.AT_SOURCE_IMAGE_ID, image.getImageInfo().getImageID());

            double pixelsize = imageInfo.getPixelSize();
            // Set panorama attributes.
            if (c < m_PrintableImageInfos.length) {
              if (m_PrintableImageInfos[c] != null) {
                Object[] info = m_PrintableImageInfos[c];
                // info[0] must be an Integer and info[1] and info[2] Doubles. Any other type
                // throws ClassCastException inside the worker thread, which ends the run before
                // anything is printed or stored.
                int snaptype = ((Integer) info[0]).intValue();
                cimage.replaceAttribute(CImage.AT_SNAPSHOT_TYPE, snaptype);
                cimage.replaceAttribute(CImage.AT_SNAPSHOT_DISTANCE,
                    ((Double) info[1]).doubleValue());
                cimage.replaceAttribute(CImage.AT_SNAPSHOT_THICKNESS,
                    ((Double) info[2]).doubleValue());
                // Entries 3 to 6 are optional Strings copied into attributes 195 to 198 in order.
                // A shorter array leaves the later attributes unset.
                if (info.length > 3)
                  cimage.replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_ROW_AXIS, (String) info[3]);
                if (info.length > 4)
                  cimage.replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_COLUMN_AXIS,
                      (String) info[4]);
                if (info.length > 5)
                  cimage.replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_ROW_VECTOR, (String) info[5]);
                if (info.length > 6)
                  cimage.replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_COLUMN_VECTOR, (String) info[6]);
                // This branch needs at least nine entries: info[7] must be a Double scale and
                // info[8] a Boolean. It runs only when the user chose print-as-shown. An
                // incoherent scale sets the pixel size to 0 and writes 0.0 into attribute 20.
                // Otherwise the size is divided by the scale, e.g. 160 / 2.0 = 80.
                if (info.length > 7 && printAsShown && info.length > 8) {
                  boolean incoherentScale = ((Boolean) info[8]).booleanValue();
                  if (incoherentScale) {
                    pixelsize = 0;
                    cimage.replaceAttribute(CImage.AT_CALIBRATED_SCALE, 0.0);
                  } else {
                    double scale = ((Double) info[7]).doubleValue();
                    pixelsize /= scale;
                  }
                }
                // With ten or more entries, info[9] is a Boolean. When it is true the pixel size
                // is divided by info[7] again, after any print-as-shown division. So 160 with
                // scale 2.0 and both flags set gives 160 / 2 / 2 = 40.
                if (info.length > 9) {
                  boolean implant_centric = ((Boolean) info[9]).booleanValue();
                  RxLogWriter.LOG.debug("AbstractUI:onSave2D:implant centric:" + implant_centric);
                  if (implant_centric) {
                    double scale = ((Double) info[7]).doubleValue();
                    pixelsize /= scale;
                  }
                }
                // if snapshot is 3d we want to overwrite pixel size
                if (snaptype == 13) {
                  // take length of one sample from renderer
                  RayTracingPanel rayTracingPanel = m_Img3DModule.getRayTracingPanel();
                  // When the ray tracing panel exists, the pixel size is replaced outright and the
                  // divisions above are discarded. The doubling for large images is undone by the
                  // halving at the end: a step length of 0.08 gives 80, is doubled to 160, and is
                  // stored as 80. Without the panel the previous size is kept and only a debug
                  // line is logged.
                  if (rayTracingPanel != null) {
                    pixelsize = rayTracingPanel.m_TraceStepLen * 1000;
                    System.out.println("AbstractUI:onSave2D:setting rend pixel size:" + (float) pixelsize);
                    if (scaleop) {
                      pixelsize = 2 * pixelsize;
                    }
                  } else {
                    RxLogWriter.LOG.debug("AbstractUI:onSave2D:setting failed - RayTracingPanel is null");
                  }
                }
              }
            }
            // Large-image output halves the pixel size, and both paths truncate to int. For
            // example, 163.7 is stored as 81 with scaling and as 163 without.
            if (scaleop)
              imageInfo.setPixelSize((int) (pixelsize * 0.5)); // Make sure it is an integer value.
            else
              imageInfo.setPixelSize((int) pixelsize);

            LinkedList<ImageParam> params = image.getImageParams();
            cimage.setImageParams(params);

            CDecodedImage cdimage = new CDecodedImage(cimage);

            cdimage.setImage(bi);
            m_PrintedCDimages.add(cdimage);
            c++;
          }
          m_PrintableImages = null;

          // If no images were created - display a message box and exit.
          if (m_PrintedCDimages.isEmpty()) {
            pm.close();
            if (printing) {
              javax.swing.JOptionPane.showMessageDialog(AbstractUI.this,
                  ResImg3D.MSG_IMAGE_NOT_AVAILABLE, ResImg.L_DICOM_PRINT,
                  JOptionPane.WARNING_MESSAGE);
            } else {
              javax.swing.JOptionPane.showMessageDialog(AbstractUI.this,
                  ResImg3D.MSG_IMAGE_NOT_AVAILABLE, ResImg3D.L_SAVE_2D, JOptionPane.WARNING_MESSAGE);
            }
            return;
          }

          // Print?
          if (printing) {
            pm.close();
            // printed images are read only and get temporary negative image IDs
            int id = -1;
            // Ids count down -1, -2, -3 in list order, so every printed image has a distinct
            // negative id.
            for (CDecodedImage cdi : m_PrintedCDimages) {
              cdi.getCImage().setReadOnly(true);
              cdi.getCImage().getImageInfo().setImageID(id);
              cdi.getCImage().getImageInfo().setClean();
              id -= 1;
            }
            imagingServices.printCDImages(m_PrintedCDimages, dicom, "3D");
            m_PrintedCDimages = null;
          } else {
            // Save images to database.
            try {
              // A failure while storing is only logged. The monitor is closed and the shared list
              // cleared either way.
              m_Img3DModule.process2DImage(m_PrintedCDimages, colorImage, pm, true, false, false);
            } catch (Exception e) {
              RxLogWriter.LOG.error("AbstractUI: onSave2D: Exception: ", e);
            }
            pm.close();
            m_PrintedCDimages = null;
          }
        }// run
      });
      m_GeneratePrintImages.start();

      // This thread only animates the monitor. It starts at 10, adds 1 every 100 ms, and stops as
      // soon as the worker thread is no longer alive, so reaching 99 takes about 8.9 s. If it
      // reaches 99 while the worker is still running, it returns without closing the monitor and
      // the worker closes it.
      Thread progress = new Thread(new Runnable() {
        @Override
        public void run() {
          int progress = 10;
          try {
            while (true) {
              pm.setProgress(progress);
              if (progress == 99)
                break;
              Thread.sleep(100);
              progress++;
              if (m_GeneratePrintImages != null && m_GeneratePrintImages.isAlive())
                continue;
              else
                break;
            }
            if (m_GeneratePrintImages != null && m_GeneratePrintImages.isAlive())
              return;
            pm.close();
          } catch (Exception e) {
            RxLogWriter.LOG.error("AbstractUI: onSave2D: Exception: ", e);
          }
        }// run
      });
      progress.start();

      return null;
    }// if return value is ok
    boolean setAsDefault = m_ViewSaveDlg.setAsDefault();
    if (setAsDefault) {
      boolean scaleop = m_ViewSaveDlg.largeImage();
      boolean colorImage = m_ViewSaveDlg.colorImage();
      boolean singleImage = m_ViewSaveDlg.singleImage();
      largeFonts = m_ViewSaveDlg.largeFonts();
      defaultPrintAsShown = m_ViewSaveDlg.printAsShown();
      m_ImageController.setLocalSettingValue(531, scaleop ? 1 : 0);
      m_ImageController.setLocalSettingValue(530, colorImage ? 1 : 0);
      m_ImageController.setLocalSettingValue(532, singleImage ? 1 : 0);
      m_ImageController.setLocalSettingValue(533, largeFonts ? 1 : 0);
      m_ImageController.setLocalSettingValue(534, defaultPrintAsShown ? 1 : 0);
    }
    return null;
  }// onSave2D

  /** Automatically write image from panels to database.
  *
  * @param panels      the panels.
  * @param rows       the number of rows.
  * @param widthVary     the width of the image.
  * @param renderer     is it a renderer?.
  * @param scaledRenderer does the rendering scales?.
  * @param dicom       if true, print the images in Dicom format.
  * @param printOptions the options
  * @return    the list of saved image
  */
  public LinkedList<CDecodedImage> onQuickshot(IPrintablePanel[] panels, int rows,
                                               boolean widthVary, boolean renderer,
                                               boolean scaledRenderer, boolean dicom,
                                               PrintOptions printOptions) {
    // Only one generation may run at a time. A call made while a save or quickshot worker is still
    // alive does nothing and returns null.
    if (m_GeneratePrintImages != null && m_GeneratePrintImages.isAlive())
      return null;

    m_Img3DModule.getImagingServices();
    final CImage image = m_ImageController.getCImage();
    if (image == null) {
      javax.swing.JOptionPane.showMessageDialog(this, ResImg3D.MSG_IMAGE_NOT_AVAILABLE,
          ResImg3D.L_SAVE_2D, JOptionPane.WARNING_MESSAGE);
      return null;
    }
    ViewSaver viewSaver = new ViewSaver();
    viewSaver.setActionController(m_Controller);
    viewSaver.setDataParameters(image.getPixelSize_mm(), m_ImageController.getSizeX());
    viewSaver.setPrintOptions(printOptions);
    // One panel group is laid out in the given number of rows. The scale and incoherent-scale flag
    // are read from the ViewSaver after this call.
    viewSaver.addPanelGroup(panels, rows, true, widthVary, renderer, scaledRenderer);

    m_PrintedCDimages = new LinkedList<CDecodedImage>();
    m_PrintableImages = null;
    m_PrintableImages = viewSaver.getPrintableImages();
    m_PrintableImageInfos = viewSaver.getPrintablePanelInfos();
    boolean scaleop = viewSaver.m_ScaleOption;
    // Quickshots are always stored in color and are never printed.
    final boolean colorImage = true;
    final double scale = viewSaver.m_Scale;
    final boolean hasIncoherentScale = viewSaver.hasIncoherentScale();

    m_ViewSaveDlg = null;

    m_GeneratePrintImages = new Thread(new Runnable() {
      @Override
      public void run() {
        int c = 0;
        for (BufferedImage bi : m_PrintableImages) {
          ImageInfo imageInfo = new ImageInfo(image.getImageInfo());
          imageInfo.setImageID(0);
          imageInfo.setImageSubType(CImage.IST_2D_SNAPHSOT);

          CImage cimage = new CImage(imageInfo, null);
          LinkedList<ImageAttrib> attribs = image.cloneAttributes();
          // remove calibration attribute if present to avoid applying
          // it afterwards to the 2d snapshot
          LinkedList<ImageAttrib> remove = new LinkedList<ImageAttrib>();
          if (attribs != null)
            for (ImageAttrib attr : attribs) {
              if (attr.getAttribType() == 20)
                remove.add(attr);
              if (attr.getAttribType() == 101)
                remove.add(attr);
            }

          if (!remove.isEmpty()) {
            RxLogWriter.LOG.debug("AbstractUI:onQuickshot:removing calib attr from 2d snapshot:"
                + remove.size());
            attribs.removeAll(remove);
          }
          cimage.setAttributes(attribs);
          cimage.replaceAttribute(CImage.AT_SOURCE_IMAGE_ID, image.getImageInfo().getImageID());

          double pixelsize = imageInfo.getPixelSize();
          // WYSIWYG scaling is applied before the per-panel data is read, e.g. 160 with scale 2.0
          // becomes 80. A snapshot of type 13 later replaces the value entirely, so rendered
          // snapshots do not keep this division.
          if (printOptions.m_Wysiwyg) {
            if (hasIncoherentScale) {
              pixelsize = 0;
              cimage.replaceAttribute(CImage.AT_CALIBRATED_SCALE, 0.0);
            } else {
              pixelsize /= scale;
            }
          }
          // Set panorama attributes.
          if (c < m_PrintableImageInfos.length) {
            if (m_PrintableImageInfos[c] != null) {
              Object[] info = m_PrintableImageInfos[c];
              int snaptype = ((Integer) info[0]).intValue();
              cimage.replaceAttribute(CImage.AT_SNAPSHOT_TYPE, snaptype);
              cimage.replaceAttribute(CImage.AT_SNAPSHOT_DISTANCE, ((Double) info[1]).doubleValue());
              cimage.replaceAttribute(CImage.AT_SNAPSHOT_THICKNESS, ((Double) info[2]).doubleValue());

              if (info.length > 3)
                cimage.replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_ROW_AXIS, (String) info[3]);
              if (info.length > 4)
                cimage.replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_COLUMN_AXIS, (String) info[4]);
              if (info.length > 5)
                cimage.replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_ROW_VECTOR, (String) info[5]);
              if (info.length > 6)
                cimage.replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_COLUMN_VECTOR, (String) info[6]);

              // if snapshot is 3d we want to overwrite pixel size
              if (snaptype == 13) {
                // take length of one sample from renderer
                RayTracingPanel rayTracingPanel = m_Img3DModule.getRayTracingPanel();
                // The doubling for large images is cancelled by the halving applied at the end, so
                // the stored size equals the step length times 1000, truncated.
                if (rayTracingPanel != null) {
                  pixelsize = rayTracingPanel.m_TraceStepLen * 1000;
                  RxLogWriter.LOG.debug("AbstractUI:onSave2D:setting rend pixel size:"
                      + (float) pixelsize);
                  if (scaleop) {
                    pixelsize = 2 * pixelsize;
                  }
                } else {
                  RxLogWriter.LOG.debug("AbstractUI:onSave2D:setting failed - RayTracingPanel is null");
                }
              }
              // The implant-centric division uses the panel's own info[7], not the ViewSaver scale
              // captured above; the local variable inside this block hides the outer one.
              if (info.length > 9) {
                boolean implant_centric = ((Boolean) info[9]).booleanValue();
                RxLogWriter.LOG.debug("AbstractUI:onQuickshot:implant centric:" + implant_centric);
                if (implant_centric) {
                  double scale = ((Double) info[7]).doubleValue();
                  pixelsize /= scale;
                  imageInfo.setPixelSize((int) pixelsize); // Make sure it is an integer value
                }
              }
            }
          }
          // Large-image output halves the pixel size, and both paths truncate to int. For example,
          // 163.7 is stored as 81 with scaling and as 163 without.
          if (scaleop)
            imageInfo.setPixelSize((int) (pixelsize * 0.5)); // Make sure it is an integer value.
          else
            imageInfo.setPixelSize((int) pixelsize);
          LinkedList<ImageParam> params = image.getImageParams();
          cimage.setImageParams(params);

          CDecodedImage cdimage = new CDecodedImage(cimage);

          cdimage.setImage(bi);
          m_PrintedCDimages.add(cdimage);
          c++;
        }
        m_PrintableImages = null;
        // If no images were created - display a message box and exit.
        if (m_PrintedCDimages.isEmpty()) {
          javax.swing.JOptionPane.showMessageDialog(AbstractUI.this, ResImg3D.MSG_IMAGE_NOT_AVAILABLE,
              ResImg3D.L_SAVE_2D, JOptionPane.WARNING_MESSAGE);
          return;
        }
        // Save images to database.
        try {
          // No progress monitor is passed. Failures are only logged, and the shared list is
          // cleared afterwards.
          m_Img3DModule.process2DImage(m_PrintedCDimages, colorImage, null, false, false, false);
        } catch (Exception ex) {
          RxLogWriter.LOG.error(ex);
          RxLogWriter.LOG.error("AbstractUI: ionQuickshot: Exception: ", ex);
        }
        m_PrintedCDimages = null;
      }// run
    });
    m_GeneratePrintImages.start();

    return null;
  }// onQuickshot

  /** Override in the class extending AbstractUI*/
  protected abstract void setPrintablePanels();

  /** Opens the cube divider dialog. Overridden in subclasses. */
  protected void onCubeDividerDialog(ActionEvent e) {
  }

  /** Shows the renderer panel. */
  protected void onShowRenderer(boolean show) {
    //
  }

  /** Guards onMeasureMode against re-entrant calls. */
  boolean cycle = false;

  /** Sets the given measurement or drawing mode.
  *
  * @param selected if the mode is selected
  * @param mode mode of the measurement
  * @see ActionController */
  public void onMeasureMode(boolean selected, int mode) {
    // Nested calls made while a call is in progress return immediately, without changing any mode.
    if (cycle)
      return;
    cycle = true;

    if (mode == LENGTH) {
      m_Controller.setLengthMeasureMode(getUIKey(), selected);
    } else if (mode == ANGLE) {
      m_Controller.setAngleMeasureMode(getUIKey(), selected);
    } else if (mode == POLY_LENGTH) {
      m_Controller.setPolyLengthMeasureMode(getUIKey(), selected);
    } else if (mode == TEXT) {
      m_Controller.setAddTextMode(getUIKey(), selected);
    } else if (mode == ARROW) {
      m_Controller.setAddArrowMode(getUIKey(), selected);
    } else if (mode == RECTANGLE) {
      m_Controller.setAddRectangleMode(getUIKey(), selected);
    } else if (mode == ELLIPSE) {
      m_Controller.setAddEllipseMode(getUIKey(), selected);
    } else if (mode == CUBE) {
      m_Controller.setAddCubeMode(getUIKey(), selected);
    } else if (mode == SHPERE) {
      m_Controller.setAddSphereMode(getUIKey(), selected);
    }
    // Every mode change, whether selecting or deselecting, marks the annotation button on and
    // closes the last FiFo panel. Only the button state is set here; onToggleOverlay is not
    // called.
    m_ButtonShowOLns.setSelected(true);
    m_PanelFiFo.closeLast(1);
    cycle = false;
  }

  /**
   * Crop mode, called for the O key in the explorer.
   * Crop is not supported at the moment, so the method is empty.
   * @param on should we crop, true if we are in cropping mode */
  protected void onCropMode(boolean on) {
    // crop not supported at the moment
  }

  /** Resets the cube to its normal position, zoom, rotation and offset.
  *  Meant to be overridden in subclass. */
  public void onResetOrientation() {
  }

  /** When the ShowOrientationLns button is selected or its corresponding shortcut key c is pressed the
   * annotations shall be shown or hidden.
   * @param show  true if annotations are to be displayed
   * @see ActionController */
  public void onToggleOverlay(boolean show) {
    m_Controller.showOverlay(getUIKey(), show);
  }

  /** Activates Selection Mode for Cube Edit.
   *
   * @param mode  true for an edit mode, false for view mode
   * @see ActionController */
  protected void onCubeEditMode(boolean mode) {
    // Button, controller and exclusive set are updated together, always for cube 0.
    m_EditCubeButton.setSelected(mode);
    m_Controller.setCubeEditMode(getUIKey(), mode, 0);
    unselectOtherExclusiveButtons(m_EditCubeButton);
  }

  /** Show the dialog for inputting user-defined default value..
   * @param e the action event that results from this request to show the settings
   *
   * @see UserSettingsDlg */
  protected void onUserSettingsDialog(ActionEvent e) {
    // Button
    JToggleButton button = (JToggleButton) e.getSource();
    // The event source must be a JToggleButton. The hide branch expects an earlier show to have
    // set m_UserSettingsDlg.
    if (button.isSelected()) {
      m_UserSettingsDlg = m_Img3DModule.getUserSettingsDialog();
      m_UserSettingsDlg.addSourceButton(m_UserSettingsDlgButton);
      LoginDialog.centerOnComponent(this, m_UserSettingsDlg);
      m_UserSettingsDlg.setTabSelected(getUIKey());
      m_UserSettingsDlg.setVisible(true);
    } else {
      m_UserSettingsDlg.setVisible(false);
    }
  }

  /** Meant to be overridden in subclass.
   * @param cubeId - Cube id
   * @param view the view to be set
   * @param addDefaultLights whether the default lights should be added as well
   * @param limitZoomToInitialVolume if true limits the zoom factor
   * @see CView3d */
  public abstract void setView(int cubeId, CView3d view, boolean addDefaultLights,
                               boolean limitZoomToInitialVolume);

  /** Update the view considering unaccessible ViewAttribs. */
  public abstract void updateViews();

  /** This is defined in Subclass.
   * Resets the View to the initial view. */
  public abstract void resetView();

  /** Sets the visibility of the panel containing the current image. */
  protected abstract void setImageVisible();

  /** Sets the default edit state. Called for the space key. */
  public abstract void setDefaultEditState();

  /** Closes all panels of the panel FiFo. */
  public void closeAllPanels() {
    m_PanelFiFo.closeAll();
  }

  /** Open the deault panels in given module. */
  public void openDefaultPanels() {
  }

  /** Closes the clean mode dialog if it is open.
   *
   * @return always true */
  public boolean canChangeModule() {
    if (m_CleanModeDialog != null) {
      // doClick runs the clean button's action, which disposes the dialog and turns draw mode off.
      // This relies on the button being selected while the dialog exists.
      m_CleanModeButton.doClick();
    }
    return true;
  }

  /** Updates the sizes of the module. Overridden in subclasses. */
  public void setSizes() {
  }

  /** Returns the owner of the dialogs.
   * @return the dialog owner frame */
  public Frame getDialogOwner() {
    return m_DialogOwner;
  }

  /** Defines the location of the dividers between the split Details for Images in 3D mode. */
  protected void setDividerLocations() {
    // Runs only after layout. Minima are 0 and maxima are the pane size minus the divider, e.g.
    // height 700 with divider 10 gives 690. The lower pane is set only when rendering is enabled.
    if (m_CenterPanel.getHeight() > 0) {
      m_MinCenterLocation = 0;
      m_MaxCenterLocation = m_CenterPanel.getHeight() - m_CenterPanel.getDividerSize();
      m_MinUpperLocation = 0;
      m_MaxUpperLocation = m_UpperPanel.getWidth() - m_UpperPanel.getDividerSize();
      if (m_RendereringEnabled) {
        m_MinLowerLocation = 0;
        m_MaxLowerLocation = m_LowerPanel.getWidth() - m_LowerPanel.getDividerSize();
      }
    }
  }// setDividerLocations

  /** Sets the 2D contrast window slider value.
   *
   * @param window new value for the window setting */
  public void setWindow(int window) {
    // An equal value is skipped and the label left as is. Otherwise the listener is detached so
    // the programmatic change does not feed back.
    if (m_WindowSlider.getValue() != window) {
      m_WindowSlider.removeChangeListener(m_WindowSliderChangeListener);
      m_WindowSlider.setValue(window);
      updateWindowLabel();
      m_WindowSlider.addChangeListener(m_WindowSliderChangeListener);
    }
  }// setWindow

  /** Sets the 2D contrast level slider value.
   *
   * @param level   new value for the level setting */
  public void setLevel(int level) {
    // Same pattern as setWindow: an equal level is skipped, otherwise the change is made with the
    // listener detached.
    if (m_LevelSlider.getValue() != level) {
      m_LevelSlider.removeChangeListener(m_LevelSliderChangeListener);
      m_LevelSlider.setValue(level);
      updateLevelLabel();
      m_LevelSlider.addChangeListener(m_LevelSliderChangeListener);
    }
  }// setLevel

  /** Sets the 2D sharpen slider value.
   *
   * @param sharpen new sharpening value */
  public void setSharpen(int sharpen) {
    // Same pattern for sharpening, whose slider range is -10..10 with no scaling.
    if (m_SharpenSlider.getValue() != sharpen) {
      m_SharpenSlider.removeChangeListener(m_SharpenSliderChangeListener);
      m_SharpenSlider.setValue(sharpen);
      updateSharpenLabel();
      m_SharpenSlider.addChangeListener(m_SharpenSliderChangeListener);
    }
  } // setSharpen

  /** Update Window Label.
   * @return new window value */
  protected int updateWindowLabel() {
    // Slider units are 16 raw levels, and the label shows the distance from the top to match the
    // inverted slider. Value 100 returns 1600 and shows 4080 - 1600 = 2480.
    int window = 16 * m_WindowSlider.getValue();
    m_WindowLabel.setText(Integer.toString(16 * m_WindowSlider
      .getMaximum() - window));
    return window;
  }// updateWindowLabel

  /** Update Level Label.
  * @return new level value */
  protected int updateLevelLabel() {
    // Same scaling as the window label: value 20 returns 320 and shows 4080 - 320 = 3760.
    int level = 16 * m_LevelSlider.getValue();
    m_LevelLabel
      .setText(Integer.toString(16
        * m_LevelSlider.getMaximum() - level));
    return level;
  }// updateLevelLabel

  /** Update sharpen label.
  *
  * @return   new value for the sharpen setting */
  protected int updateSharpenLabel() {
    int sharpen = m_SharpenSlider.getValue();
    m_SharpenLabel.setText(Integer.toString(sharpen));
    return sharpen;
  } // updateSharpenLabel

  /** Sets the 3d model's thickness value to the default.
   * @param moduleKey the key of modules for which we are setting the default thickness values */
  protected void setDefaultThicknessValues(String moduleKey) {
    // Stored defaults are in tenths, e.g. 15 becomes 1.5.
    double thickness = 0.1 * m_ImageController.getDefaultThicknessValue(moduleKey);
    m_Controller.adjustThickness(thickness, false, moduleKey);
  }

  /** Sets the 3d model's distance value to the default.
  * @param moduleKey the key of modules for which we are setting the default distance values */
  protected void setDefaultDistanceValues(String moduleKey) {
    double distance = 0.1 * m_ImageController.getDefaultDistanceValue(moduleKey);
    m_Controller.adjustDistance(distance, false, moduleKey);
  }

  /** Sets the 3d model's cross section width value to the default.
  * @param moduleKey the key of modules for which we are setting the default cross-sec width values */
  protected void setDefaultCrossSecWidthValues(String moduleKey) {
    double width = 0.1 * m_ImageController.getDefaultWidthValue(moduleKey);
    if (Constant3D.keyOfTMJ(moduleKey)) {
      // TMJ widths are converted to pixels, e.g. 50 becomes 5.0 / 0.16 = 31.25.
      width /= m_PixelSize;
    }
    m_Controller.adjustSectionWidth(moduleKey, width, false);
  }

  /** Sets the 3d model's Grid value to the default.
  * @param moduleKey the key of modules for which we are setting the default Grid values */
  protected void setDefaultGridSize(String moduleKey) {
    int[] grid = m_ImageController.getDefaultGridSize(moduleKey);
    // Expects an array of at least two entries.
    m_Controller.setGridSize(grid[0], grid[1], moduleKey);
  }

  /** Returns the LookupTable from the Image Controller.
   *
   * @return   the lookup table
   * @see ImageController */
  public int[] getLookupTable() {
    return m_ImageController.getRGBLookupTable();
  }

  /** Returns the base Frame of the 3D Module.
   *
   * @return   the application frame of the 3D Module */
  public Frame getMainFrame() {
    return m_Img3DModule.getAppFrame();
  }

  /** Returns a reference to the 3D orientation object.
   * @return  the cube orientation for this panel
   * @see     CubeOrientation */
  public CubeOrientation getOrientation() {
    return m_Orientations[0];
  }

  /** Returns a reference to the 3D orientation object.
   * @return  the array of cube orientation for this panel
   * @see     CubeOrientation */
  public CubeOrientation[] getOrientations() {
    return m_Orientations;
  }

  /** Returns true if the renderer is busy.
   * @return true if busy, false otherwise */
  public boolean isBusy() {
    // Without a renderer panel this reports not busy.
    if (m_RendererPanel != null)
      return m_RendererPanel.isBusy();
    return false;
  }

  /** Sets smoothing on the renderer panel.
   *
   * @param on  if smoothing is to be on */
  public void setRendSmoothing(boolean on) {
    if (m_RendererPanel == null)
      return;

    m_RendererPanel.setSmoothing(on);
  }

  /** Gets smoothing value from renderer panel.
   * @return  if smoothing is on or off */
  public boolean getRendSmoothing() {
    return m_RendererPanel.getSmoothing();
  }

  /** Recalculate the values for the LookupTable with the Level /BC values.
  * @see     ImageController#getWindowValue()
  * @see     ImageController#getLevelValue() */
  public void refreshLookupTable() {
    int window = m_ImageController.getWindowValue();
    int level = m_ImageController.getLevelValue();
    m_ImageController.updateLookupTable(window, level);
  }

  /** Creates and returns the volume rendering control panel.
  *
  * @param updateRendValues - if values should be updated or not
  * @return panel containing related settings and controls */
  protected JPanel createRendCntlPanel(boolean updateRendValues) {
    // The default hard tissue transparency is 2 when a module is present and 5 otherwise. The
    // slider is rebuilt with that value.
    double transparency = 5.0;
    if (m_Img3DModule != null) {
      transparency = 2.0;
    }
    // The field gets a new slider on every call, so code that kept the earlier instance holds a
    // slider that is no longer in this panel.
    m_RendTransparencySlider = new JSlider(JSlider.HORIZONTAL, 0, 10,
        (int) (transparency));

    JPanel tpanel = PanelFactory.createSliderPanel("d_transparency.png", m_RendTransparencySlider,
        m_TransparencyLabel);
    JPanel wpanel = PanelFactory.createSliderPanel("d_contrast.png", m_RendContrastSlider,
        m_RendContrastLabel);
    JPanel lpanel = PanelFactory.createSliderPanel("d_brightness.png", m_RendBrightnessSlider,
        m_RendBrightnessLabel);
    JPanel vpanel = PanelFactory.createSliderPanel("d_transparency.png", m_VolumeTransparencySlider,
        m_VolumeTransparencyLabel);
    tpanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
    wpanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
    lpanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
    vpanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);

    tpanel.setOpaque(false);
    wpanel.setOpaque(false);
    lpanel.setOpaque(false);
    vpanel.setOpaque(false);
    m_RendContrastSlider.setInverted(true);
    m_RendBrightnessSlider.setInverted(true);
    m_RendTransparencySlider.setToolTipText(ResImg3D.TIP_ADJUST_3D_REND_TRANSPARENCY);
    m_RendBrightnessSlider.setToolTipText(ResImg3D.TIP_ADJUST_3D_REND_BRIGHTNESS);
    m_RendContrastSlider.setToolTipText(ResImg3D.TIP_ADJUST_3D_REND_CONTRAST);
    m_RendThresholdSlider.setToolTipText(ResImg3D.TIP_SET_3D_REND_CUTOFF);
    m_VolumeTransparencySlider.setToolTipText("Set Volume Transparency");
    m_TransparencyLabel.setPreferredSize(new Dimension(m_TransparencyLabel.getMinimumSize()));
    m_TransparencyLabel.setMaximumSize(new Dimension(m_TransparencyLabel.getMinimumSize()));
    m_RendContrastLabel.setPreferredSize(new Dimension(m_RendContrastLabel.getMinimumSize()));
    m_RendContrastLabel.setMaximumSize(new Dimension(m_RendContrastLabel.getMinimumSize()));
    m_RendBrightnessLabel.setPreferredSize(new Dimension(m_RendBrightnessLabel.getMinimumSize()));
    m_RendBrightnessLabel.setMaximumSize(new Dimension(m_RendBrightnessLabel.getMinimumSize()));
    m_TransparencyLabel.setText(Integer.toString((int) transparency));
    m_VolumeTransparencyLabel.setPreferredSize(new Dimension(m_VolumeTransparencyLabel.getMinimumSize()));
    m_VolumeTransparencyLabel.setMaximumSize(new Dimension(m_VolumeTransparencyLabel.getMinimumSize()));
    m_TransparencyLabel.setForeground(Color.WHITE);
    m_RendContrastLabel.setForeground(Color.WHITE);
    m_RendBrightnessLabel.setForeground(Color.WHITE);
    m_VolumeTransparencyLabel.setForeground(Color.WHITE);
    m_RendTransparencySlider.setOpaque(false);
    m_RendBrightnessSlider.setOpaque(false);
    m_RendContrastSlider.setOpaque(false);
    m_RendThresholdSlider.setOpaque(false);
    m_VolumeTransparencySlider.setOpaque(false);
    // Register slider for usage tracking purpose.
    UsageTrackingTools.registerSlider(m_RendTransparencySlider, "ResImg3D.TIP_ADJUST_3D_REND_TRANSPARENCY");
    UsageTrackingTools.registerSlider(m_RendBrightnessSlider, "ResImg3D.TIP_ADJUST_3D_REND_BRIGHTNESS");
    UsageTrackingTools.registerSlider(m_RendContrastSlider, "ResImg3D.TIP_ADJUST_3D_REND_CONTRAST");
    UsageTrackingTools.registerSlider(m_RendThresholdSlider, "ResImg3D.TIP_SET_3D_REND_CUTOFF");
    UsageTrackingTools.registerSlider(m_VolumeTransparencySlider, "Set Volume Transparency");

    JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    panel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
    panel.setOpaque(false);
    panel.setAlignmentX(0.5f);
    // This is an identity comparison with "SU". Only a key that is the same interned literal hides
    // the contrast and transparency panels; a key with equal text built at run time would not.
    // setRendBrightness compares the same key with equals.
    if (getUIKey() != "SU") {
      panel.add(wpanel);
      panel.add(Box.createRigidArea(new Dimension(0, 6)));
    }
    panel.add(lpanel);
    JPanel rendcontrols = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    rendcontrols.setAlignmentX(0.5f);
    rendcontrols.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
    rendcontrols.setOpaque(false);
    rendcontrols.add(panel);

    m_RendThresholdLabel.setText("4095");
    m_RendThresholdLabel.setForeground(Color.WHITE);
    // Updates the label and pushes the threshold to whichever combo item is selected.
    m_RendThresholdSliderChangeListener = new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        int thress = m_RendThresholdSlider.getValue();
        m_RendThresholdLabel.setText(Integer.toString(thress));
        setRendThreshold(thress);
      }
    };
    m_RendThresholdSlider.addChangeListener(m_RendThresholdSliderChangeListener);

    wpanel = PanelFactory.createSliderPanel("d_threshold_up.png", m_RendThresholdSlider,
        m_RendThresholdLabel);

    m_RendThresholdLabel.setPreferredSize(new Dimension(m_RendThresholdLabel.getMinimumSize()));
    m_RendThresholdLabel.setMaximumSize(new Dimension(m_RendThresholdLabel.getMinimumSize()));

    m_RendContrastLabel.setFont(PanelFactory.m_SmallFont);
    m_RendBrightnessLabel.setFont(PanelFactory.m_SmallFont);
    m_TransparencyLabel.setFont(PanelFactory.m_SmallFont);
    m_RendThresholdLabel.setFont(PanelFactory.m_SmallFont);
    m_VolumeTransparencyLabel.setFont(PanelFactory.m_SmallFont);
    panel.add(Box.createRigidArea(new Dimension(6, 0)));
    panel.add(wpanel);
    if (getUIKey() != "SU") {
      panel.add(Box.createRigidArea(new Dimension(6, 0)));
      panel.add(tpanel);
    }
    rendcontrols.add(javax.swing.Box.createVerticalStrut(8));
    rendcontrols.add(panel);

    m_RendTransparencySliderChangeListener = new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        int trans = m_RendTransparencySlider.getValue();
        m_TransparencyLabel.setText(Integer.toString(trans));
        setRendTransparency(trans);
      }
    };
    m_RendTransparencySlider.addChangeListener(m_RendTransparencySliderChangeListener);

    // brightness/contrast
    m_RendBrightnessSliderChangeListener = new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        // Brightness slider units are 16 raw levels. Value 50 sends 800 to the renderer and shows
        // 4080 - 800 = 3280.
        int rendLevel = 16 * m_RendBrightnessSlider.getValue();
        m_RendBrightnessLabel
          .setText(Integer.toString(16
          * m_RendBrightnessSlider.getMaximum() - rendLevel));
        setRendBrightness(rendLevel);
      }
    };
    m_RendBrightnessSlider.addChangeListener(m_RendBrightnessSliderChangeListener);

    // window
    m_RendContrastSliderChangeListener = new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        // Contrast uses the same scaling: value 10 sends 160 and shows 3920.
        int rendWindow = 16 * m_RendContrastSlider.getValue();
        m_RendContrastLabel.setText(Integer.toString(16
          * m_RendContrastSlider.getMaximum() - rendWindow));
        setRendContrast(rendWindow);
      }
    };
    m_RendContrastSlider.addChangeListener(m_RendContrastSliderChangeListener);

    // setting volume transparency. Ranges from 0-100
    m_VolumeTransparencySliderChangeListener = new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        // Volume transparency 1..100 becomes a fraction from 0.01 to 1.0, e.g. 50 gives 0.5.
        int transparency = m_VolumeTransparencySlider.getValue();
        m_VolumeTransparencyLabel.setText(Integer.toString(transparency));
        m_RendererPanel.updateVolumeTransparency((float) (transparency / (double) 100));
      }
    };
    m_VolumeTransparencySlider.addChangeListener(m_VolumeTransparencySliderChangeListener);
    // The renderer is loaded from the controller first, then the sliders are synced without firing
    // their listeners.
    if (updateRendValues) {
      updateRendValues();
      updateRendSliderValues();
    }

    // buttons
    JPanel rendButtonPanel = createRendButtonPanel(getAdditionalRendButtons());
    rendcontrols.add(javax.swing.Box.createVerticalStrut(8));
    rendButtonPanel.setOpaque(false);
    rendcontrols.add(rendButtonPanel);

    rendButtonPanel.setAlignmentX(0.5f);
    return rendcontrols;
  }

  /** Action Handler. Sets the Treshold for rendering.
   *
   * @param val should be beyween minimum value of rendering threshold(i.e., 0) and range of display bit
   * (i.e., RAWIMG_DATARANGE - 1) */
  protected void setRendThreshold(int val) {
    // Nothing happens until both the renderer and the settings combo exist.
    if (m_RendererPanel != null && m_RendSettingsSelectionCombo != null) {
      String item = (String) m_RendSettingsSelectionCombo.getSelectedItem();
      if (item.equals(REND_HARD_TISSUE)) {
        m_ImageController.setRendThreshold(0, val);
        m_RendererPanel.setThreshold(val, true);
      } else if (item.equals(REND_SOFT_TISSUE)) {
        m_ImageController.getSoftTissueOverlay(0).setThreshold(val);
        if (m_RendererPanel != null) {
          m_RendererPanel.updateSoftTissueOverlay(m_ImageController.getSoftTissueOverlay(0), true);
        }
      } else { // panoramic
        SliceViewOptions opts = null; // unused
        // Any item that is neither hard nor soft tissue is treated as a panorama name. PANEL_ALL
        // applies attribute 51 to every visible panel of the module's panoramic key. Other names
        // go to adjustRendOfSelectedPanorama, which does nothing in this class.
        String key = Constant3D.getPanoramicOfThisModule(getUIKey());
        if (item.equals(PANEL_ALL)) {
          m_Controller.adjustPanoramaRend(key, 51, val, getVisiblePanelPositions(key));
        } else {
          adjustRendOfSelectedPanorama(item, 51, val);
        }
      }
    }
  }

  /** Action Handler. Sets the Transparency for rendering.
   *
   * @param val - The value(0~10) to use to calculate the opacity, zero means nothing visible */
  protected void setRendTransparency(int val) {
    if (m_RendererPanel != null && m_RendSettingsSelectionCombo != null) {
      String item = (String) m_RendSettingsSelectionCombo.getSelectedItem();
      if (item.equals(REND_HARD_TISSUE)) {
        m_ImageController.setRendTransparency(0, val);
        // Hard tissue values 0..9 map to 0.0..0.9, e.g. 7 gives 0.7. The value 10 is capped at
        // 0.95 instead of 1.0.
        if (val >= 10) {
          m_RendererPanel.setTransparency(0.95, false);
        } else {
          m_RendererPanel.setTransparency(val / 10.0, false);
        }
        m_RendererPanel.update();
      } else if (item.equals(REND_SOFT_TISSUE)) {
        // Soft tissue values arrive on the 0..100 scale and are applied only while the soft tissue
        // button is selected, e.g. 40 becomes 0.4.
        if (m_RendSoftTissueButton.isSelected()) {
          m_ImageController.getSoftTissueOverlay(0).setTransparency(val / (double) 100);
          if (m_RendererPanel != null) {
            m_RendererPanel.updateSoftTissueOverlay(m_ImageController.getSoftTissueOverlay(0), true);
          }
        }
      } else { // panoramic
        SliceViewOptions opts = null; // unused
        String key = Constant3D.getPanoramicOfThisModule(getUIKey());
        if (item.equals(PANEL_ALL)) {
          // Panorama attribute 52 receives the raw 0..10 slider value.
          m_Controller.adjustPanoramaRend(key, 52, val, getVisiblePanelPositions(key));
        } else
          adjustRendOfSelectedPanorama(item, 52, val);
      }
    }
  }

  /** Action Handler. Sets the Brightness for rendering.
   *
   * @param val should be zero and positive integer value */
  protected void setRendBrightness(int val) {
    if (m_RendererPanel != null && m_RendSettingsSelectionCombo != null) {
      String item = (String) m_RendSettingsSelectionCombo.getSelectedItem();
      if (item.equals(REND_HARD_TISSUE)) {
        // The controller is updated before its lookup table is fetched, so the renderer gets a
        // table built from the new brightness.
        m_ImageController.setRendBrightness(val);
        m_RendererPanel.setRendBrightness(val);
        m_RendererPanel.setLookupTable(m_ImageController.getRendLookupTable());
        // need raytracing for interactive rendering during transformation
        if (getUIKey().equals("SU"))
          m_RendererPanel.updateRaytracing();
        else
          m_RendererPanel.update();
      } else if (!item.equals(REND_SOFT_TISSUE)) { // panoramic
        SliceViewOptions opts = null; // unused
        String key = Constant3D.getPanoramicOfThisModule(getUIKey());
        if (item.equals(PANEL_ALL)) {
          m_Controller.adjustPanoramaRend(key, 48, val, getVisiblePanelPositions(key));
        } else // single
          adjustRendOfSelectedPanorama(item, 48, val);
      }
    }
  }

  /** Action Handler. Sets the Gamma for rendering.
  *
  * @param val should be normal positive value */
  protected void setRendGamma(double val) {
    if (m_RendererPanel != null && m_RendSettingsSelectionCombo != null) {
      String item = (String) m_RendSettingsSelectionCombo.getSelectedItem();
      // Gamma applies only to hard tissue. Other items ignore the value.
      if (item.equals(REND_HARD_TISSUE)) {
        m_ImageController.setRendGamma(val);
        m_RendererPanel.setLookupTable(m_ImageController.getRendLookupTable());
        m_RendererPanel.setRendGamma(val);
        m_RendererPanel.update();
      }
    }
  }

  /** Action Handler. Sets the Contrast for rendering.
   *
   * @param val should be beyween 0 and range of display bit (i.e., RAWIMG_DATARANGE - 1) */
  protected void setRendContrast(int val) {
    if (m_RendererPanel != null && m_RendSettingsSelectionCombo != null) {
      String item = (String) m_RendSettingsSelectionCombo.getSelectedItem();
      if (item.equals(REND_HARD_TISSUE)) {
        m_ImageController.setRendContrast(val);
        m_RendererPanel.setRendContrast(val);
        m_RendererPanel.setLookupTable(m_ImageController.getRendLookupTable());
        m_RendererPanel.update();
      } else if (!item.equals(REND_SOFT_TISSUE)) { // panoramic
        SliceViewOptions opts = null; // unused
        String key = Constant3D.getPanoramicOfThisModule(getUIKey());
        if (item.equals(PANEL_ALL)) {
          m_Controller.adjustPanoramaRend(key, 49, val, getVisiblePanelPositions(key));
        } else { // single
          adjustRendOfSelectedPanorama(item, 49, val);
        }
      }
    }
  }

  /** Get the Thress for rendering.
  *
  * @return rendering threshold value */
  protected int getRendThreshold() {
    String item = (String) m_RendSettingsSelectionCombo.getSelectedItem();
    // -1 means there is no selection or no panorama options. Panorama items fall back to the hard
    // tissue value when attribute 51 was never set.
    if (item == null) {
      return -1;
    } else if (item.equals(REND_HARD_TISSUE)) {
      return m_ImageController.getRendThreshold(0);
    } else if (item.equals(REND_SOFT_TISSUE)) {
      return m_ImageController.getSoftTissueOverlay(0).getThreshold();
    } else { // panoramic
      SliceViewOptions opts = null;
      String key = Constant3D.getPanoramicOfThisModule(getUIKey());
      if (item.equals(PANEL_ALL)) {
        opts = m_Controller.getSubSliceViewOptions(0, key);
      } else
        opts = getSliceViewOptionsOfSelectedPanorama(item);
      if (opts != null) {
        Double val = opts.getViewAttrib(51);
        if (val != null) {
          return val.intValue();
        } else { // 3d module rendering was not touched
          return m_ImageController.getRendThreshold(0);
        }
      } else {
        return -1;
      }
    }
  }

  /** Get the transparecy for rendering.
   *
   * @return transparency of rendering */
  protected int getRendTransparency() {
    String item = (String) m_RendSettingsSelectionCombo.getSelectedItem();
    if (item == null) {
      return -1;
    } else if (item.equals(REND_HARD_TISSUE)) {
      return m_ImageController.getRendTransparency(0);
    } else if (item.equals(REND_SOFT_TISSUE)) {
      return (int) m_ImageController.getSoftTissueOverlay(0).getTransparency();
    } else { // panoramic
      SliceViewOptions opts = null;
      String key = Constant3D.getPanoramicOfThisModule(getUIKey());
      if (item.equals(PANEL_ALL)) {
        opts = m_Controller.getSubSliceViewOptions(0, key);
      } else
        opts = getSliceViewOptionsOfSelectedPanorama(item);
      if (opts != null) {
        Double val = opts.getViewAttrib(52);
        if (val != null) {
          return val.intValue();
        } else { // 3d module rendering was not touched
          return m_ImageController.getRendTransparency(0);
        }
      } else {
        return -1;
      }
    }
  }

  /** Get the brightness for rendering.
   *
   * @return brightness value of rendering */
  protected int getRendBrightness() {
    String item = (String) m_RendSettingsSelectionCombo.getSelectedItem();
    if (item == null) {
      return -1;
    } else if (item.equals(REND_HARD_TISSUE)) {
      return m_ImageController.getRendBrightness();
    } else if (item.equals(REND_SOFT_TISSUE)) {
      return 0;
    } else { // panoramic
      SliceViewOptions opts = null;
      String key = Constant3D.getPanoramicOfThisModule(getUIKey());
      if (item.equals(PANEL_ALL)) {
        opts = m_Controller.getSubSliceViewOptions(0, key);
      } else
        opts = getSliceViewOptionsOfSelectedPanorama(item);
      if (opts != null) {
        Double val = opts.getViewAttrib(48);
        if (val != null) {
          return val.intValue();
        } else { // 3d module rendering was not touched
          return m_ImageController.getRendBrightness();
        }
      } else
        return -1;
    }
  }

  /** Get the contrast for rendering.
   *
   * @return contrast value of rendering */
  protected int getRendContrast() {
    String item = (String) m_RendSettingsSelectionCombo.getSelectedItem();
    if (item == null) {
      return -1;
    } else if (item.equals(REND_HARD_TISSUE)) {
      return m_ImageController.getRendContrast();
    } else if (item.equals(REND_SOFT_TISSUE)) {
      return 0;
    } else { // panoramic
      SliceViewOptions opts = null;
      String key = Constant3D.getPanoramicOfThisModule(getUIKey());
      if (item.equals(PANEL_ALL)) {
        opts = m_Controller.getSubSliceViewOptions(0, key);
      } else
        opts = getSliceViewOptionsOfSelectedPanorama(item);
      if (opts != null) {
        Double val = opts.getViewAttrib(49);
        if (val != null) {
          return val.intValue();
        } else { // 3d module rendering was not touched
          return m_ImageController.getRendContrast();
        }
      } else
        return -1;
    }
  }

  /** Get the gamma for rendering.
  *
  * @return gamma value of rendering */
  protected double getRendGamma() {
    String item = (String) m_RendSettingsSelectionCombo.getSelectedItem();
    if (item == null) {
      // A null selection and panorama items report a neutral gamma of 1.0. Soft tissue reports 0.
      return 1.0d;
    } else if (item.equals(REND_HARD_TISSUE)) {
      return m_ImageController.getRendGamma();
    } else if (item.equals(REND_SOFT_TISSUE)) {
      return 0d;
    } else { // panoramic
      return 1.0d;
    }
  }

  /** Updates the threshold slider without notifying its listener.
  *
  * @param thress threshold on the range of 0 and display bit range */
  public void updateRendThresholdSlider(final int thress) {
    // The listener is detached so the renderer is not updated. The label is set separately because
    // labels fire nothing.
    m_RendThresholdSlider.removeChangeListener(m_RendThresholdSliderChangeListener);
    m_RendThresholdSlider.setValue(thress);
    m_RendThresholdSlider.addChangeListener(m_RendThresholdSliderChangeListener);
    m_RendThresholdLabel.setText(Integer.toString(thress));
  }

  /** Updates the transparency slider without notifying its listener.
   *
   * @param trans - The value(0~10) to use to calculate the opacity, zero means nothing visible
   * @param min minimum value of slider
   * @param max maximum value of slider */
  public void updateRendTransparencySlider(final int trans, int min, int max) {
    m_RendTransparencySlider.removeChangeListener(m_RendTransparencySliderChangeListener);
    // The range is changed before the value, so a value outside the old range is not clamped. For
    // example, 35 would not fit a 0..10 slider but is valid once the maximum is 100.
    m_RendTransparencySlider.setMaximum(max);
    m_RendTransparencySlider.setMinimum(min);
    m_RendTransparencySlider.setValue(trans);
    m_RendTransparencySlider.addChangeListener(m_RendTransparencySliderChangeListener);
    m_TransparencyLabel.setText(Integer.toString(trans));
  }

  /** Updates the brightness slider without notifying its listener.
   *
   * @param level rendering brightness level */
  public void updateRendBrightnessSlider(final int level) {
    m_RendBrightnessSlider.removeChangeListener(m_RendBrightnessSliderChangeListener);
    // The slider works in steps of 16, and the label shows the inverted value. Level 1600 sets the
    // slider to 100 and the label to 16 * 255 - 1600 = 2480. A level not divisible by 16 is
    // truncated on the slider but shown exactly in the label.
    m_RendBrightnessSlider.setValue(level / 16);
    m_RendBrightnessSlider.addChangeListener(m_RendBrightnessSliderChangeListener);
    m_RendBrightnessLabel.setText(Integer.toString(16
      * m_RendBrightnessSlider.getMaximum() - level));
  }

  /** Updates the Contrast slider without notifying its listener.
   *
   * @param window rendering contrast window */
  public void updateRendContrastSlider(final int window) {
    m_RendContrastSlider.removeChangeListener(m_RendContrastSliderChangeListener);
    // Same scaling as brightness: window 800 sets the slider to 50 and the label to 4080 - 800 =
    // 3280.
    m_RendContrastSlider.setValue(window / 16);
    m_RendContrastSlider.addChangeListener(m_RendContrastSliderChangeListener);
    m_RendContrastLabel.setText(Integer.toString(16
      * m_RendContrastSlider.getMaximum() - window));
  }

  /** Updates the rendering buttons according to current state of renderer panel. */
  protected void updateRendButtonStates() {
    if (m_RendererPanel != null) {
      m_PseudoButton.setSelected(m_RendererPanel.getShowPseudo());
      m_RendAnnoOverlayButton.setSelected(m_RendererPanel.getShowAnnotationOverlays());
      m_ShowVBoxButton.setSelected(m_RendererPanel.getShowVBox());
      m_PerspectiveButton.setSelected(m_RendererPanel.getShowPerspective());
      // Update soft tissue button states.
      if (m_ImageController.getSoftTissueOverlay(0) != null) {
        // Outline shows as selected only when the overlay is enabled and of type 3, the type the
        // outline button sets.
        m_RendSoftTissueButton.setSelected(m_ImageController.getSoftTissueOverlay(0).getEnabled() != 0);
        boolean outlineButtonState = false;
        if (m_ImageController.getSoftTissueOverlay(0).getEnabled() != 0) {
          if (m_ImageController.getSoftTissueOverlay(0).getType() == 3) {
            outlineButtonState = true;
          }
        }
        m_RendOutlineButton.setSelected(outlineButtonState);
      } else {
        m_RendSoftTissueButton.setSelected(false);
        m_RendOutlineButton.setSelected(false);
      }
    }
  }

  /** Set the rendering settings combobox selection by index.
   * @param index index of the rendering settings item */
  public void setRendSettingsComboIndex(int index) {
    if (m_RendSettingsSelectionCombo != null &&
        m_RendSettingsSelectionCombo.isEnabled()
        && index < m_RendSettingsSelectionCombo.getItemCount()) {
      m_RendSettingsSelectionCombo.setSelectedIndex(index);
      this.onRendSettingsComboAction();
    }
  }

  /** Item holding a title and a type for the rendering settings combobox.*/
  private final class RendSettingsComboBoxModel {
    public static final int REND_TYPE_HARD_TISSUE = 1;
    public static final int REND_TYPE_SOFT_TISSUE = 2;
    public static final int REND_TYPE_REND_PANORAMA = 3;
    private String m_title;
    private int m_type;

    public RendSettingsComboBoxModel(String title, int type) {
      m_title = title;
      m_type = type;
    }

    /**
     * The combo shows the title as the item text.
     */
    @Override
    public String toString() {
      return m_title;
    }
  }

  /** Create rendering settings selection combobox.
   * @return the panel with rendering settings selection combobox */
  public JPanel createRendSettingsSelectionCombo() {
    JComboBox rendSettings = new JComboBox();
    rendSettings.setAlignmentX(0.5f);
    rendSettings.setEditable(false);
    // The items must be the constants themselves, because onRendSettingsComboAction compares them
    // by identity.
    rendSettings.addItem(REND_HARD_TISSUE);
    rendSettings.addItem(REND_SOFT_TISSUE);
    // The selection is set before the listener is attached, so creating the combo fires no
    // settings update.
    rendSettings.setSelectedIndex(0);
    PanelFactory.setDockedLookAndFeel(rendSettings);
    rendSettings.addActionListener(new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        onRendSettingsComboAction();
      }
    });
    rendSettings.setEnabled(true);
    // Width is 30 px less than the control panel, 254 px with the default 284, and height is 32.
    LayoutTools.setComponentSize(rendSettings, m_ControlPanelWidth - 30, 32);
    rendSettings.setVisible(true);
    m_RendSettingsSelectionCombo = rendSettings;
    // the wrapper allow the combobox take the right size.
    JPanel wrapper = new JPanel();
    wrapper.setLayout(new BoxLayout(wrapper, BoxLayout.X_AXIS));
    wrapper.setOpaque(false);
    wrapper.add(rendSettings);
    return wrapper;
  }

  /** Update Slider values. */
  public void updateRendSliderValues() {
    if (m_RendSettingsSelectionCombo == null)
      return;
    String item = (String) m_RendSettingsSelectionCombo.getSelectedItem();
    if (item == null)
      return;
    if (item.equals(REND_HARD_TISSUE)) {
      updateRendThresholdSlider(m_ImageController.getRendThreshold(0));
      updateRendTransparencySlider(m_ImageController.getRendTransparency(0), 0, 10);
      updateRendBrightnessSlider(m_ImageController.getRendBrightness());
      updateRendContrastSlider(m_ImageController.getRendContrast());
    } else if (item.equals(REND_SOFT_TISSUE)) {
      updateRendThresholdSlider(m_ImageController.getSoftTissueOverlay(0).getThreshold());
      updateRendTransparencySlider(
          (int) (100 * m_ImageController.getSoftTissueOverlay(0).getTransparency()), 0, 100);
    } else { // panoramic
      SliceViewOptions opts = null;
      String key = Constant3D.getPanoramicOfThisModule(getUIKey());
      if (item.equals(PANEL_ALL)) {
        opts = m_Controller.getSubSliceViewOptions(0, key);
      } else
        opts = getSliceViewOptionsOfSelectedPanorama(item);
      if (opts != null) {
        // Attributes not stored on the panorama fall back to the built-in preset for its render
        // mode ordinal. Panorama transparency always uses the 0..10 range.
        int rendMode = opts.getRenderMode().ordinal();
        RendPreset preset = RendOptions.getBuildInPreset(rendMode);
        Double val = opts.getViewAttrib(51);
        if (val != null)
          updateRendThresholdSlider(val.intValue());
        else {
          updateRendThresholdSlider(preset.getThreshold());
        }
        val = opts.getViewAttrib(52);
        if (val != null) {
          updateRendTransparencySlider(val.intValue(), 0, 10);
        } else {
          updateRendTransparencySlider(preset.getTransparency(), 0, 10);
        }
        val = opts.getViewAttrib(48);
        if (val != null) {
          RxLogWriter.LOG.debug("updateRendSliderValues val " + val);
          updateRendBrightnessSlider(val.intValue());
        } else {
          updateRendBrightnessSlider(preset.getBrightness());
        }
        val = opts.getViewAttrib(49);
        if (val != null) {
          updateRendContrastSlider(val.intValue());
        } else {
          updateRendContrastSlider(preset.getContrast());
        }
      }
    }
  }

  /** Adjust rendering settings of three dimensional or panoramic curved views.
   * @param selItem   selected view.
   * @param attribId  rendering attribute type id.
   * @param value     rendering attribute value. */
  protected void adjustRendOfSelectedPanorama(String selItem, int attribId, double value) {

  }

  /** Get SliceViewOptions of selected panorama.
   * @param selItem selected panorama
   * @return  sliceviewoptions of selected view. */
  protected SliceViewOptions getSliceViewOptionsOfSelectedPanorama(String selItem) {
    return null;
  }

  /** Update rendering values. */
  public void updateRendValues() {
    if (m_RendererPanel != null) {
      m_RendererPanel.setThreshold(m_ImageController.getRendThreshold(0), false);
      m_RendererPanel.setRendBrightness(m_ImageController.getRendBrightness());
      m_RendererPanel.setRendContrast(m_ImageController.getRendContrast());
      m_RendererPanel.setRendGamma(m_ImageController.getRendGamma());
      m_RendererPanel.setTransparency(m_ImageController.getRendTransparency(0)
          / 10.0, false);
      m_RendererPanel.setLookupTable(m_ImageController.getRendLookupTable());
      m_RendererPanel.setMode(m_ImageController.getRendMode());
    }
  }

  /** Get the rednering settings.
   *
   * @return - null by default */
  public RendPreset getRendSettingsPreset() {
    return null;
  }

  /** Sets the panoramic rendering mode selected in the rendering mode popup.
   * @param rendVal value to be applied */
  public void onRendPopupAction(int rendVal) {
    if (m_RenderModePopup == null)
      return;
    String key = Constant3D.getPanoramicOfThisModule(getUIKey());
    m_Controller.setPanoramicRenderingMode(key, rendVal, getVisiblePanelPositions(key));
    updateRenderModePopup();
  }

  /** Set RendMode popupmenu item after 3D reset. */
  public void updateRenderModePopup() {
    // Menu position equals the render mode ordinal, because createPanoramicPanel adds one item per
    // RenderMode in order. Without options the first item is selected.
    int index = 0;
    SliceViewOptions opts = m_Controller.getSubSliceViewOptions(0,
        Constant3D.getPanoramicOfThisModule(getUIKey()));
    if (opts != null) {
      index = opts.getRenderMode().ordinal();
    }
    for (int i = 0; i < m_RenderModePopup.getComponentCount(); i++) {
      Component c = m_RenderModePopup.getComponent(i);
      if (c instanceof JMenuItem) {
        ((JMenuItem) c).setSelected(i == index);
      }
    }
  }

  /** Overwritten in Subclasses. This Method should be called from controlPanel.
   *
   * @return panel container */
  protected abstract JPanel createAdjustPanel();

  /** Creates a panel with sliders for contrast, brightness and sharpening.
   * @return panel container */
  protected JPanel createAdjustPanelSliders() {
    JPanel wpanel = PanelFactory.createSliderPanel("d_contrast.png", m_WindowSlider, m_WindowLabel);
    JPanel lpanel = PanelFactory.createSliderPanel("d_brightness.png", m_LevelSlider, m_LevelLabel);
    JPanel spanel = PanelFactory.createSliderPanel("d_transparency.png", m_SharpenSlider, m_SharpenLabel);
    wpanel.setOpaque(false);
    lpanel.setOpaque(false);
    spanel.setOpaque(false);
    m_WindowSlider.setOpaque(false);
    m_LevelSlider.setOpaque(false);
    m_SharpenSlider.setOpaque(false);

    m_WindowSlider.setInverted(true);
    m_LevelSlider.setInverted(true);
    m_WindowLabel.setFont(PanelFactory.m_SmallFont);
    m_LevelLabel.setFont(PanelFactory.m_SmallFont);
    m_SharpenLabel.setFont(PanelFactory.m_SmallFont);
    m_WindowLabel.setForeground(LAFConstants.GREY0);
    m_LevelLabel.setForeground(LAFConstants.GREY0);
    m_SharpenLabel.setForeground(LAFConstants.GREY0);
    m_WindowSlider.setToolTipText(ResImg3D.TIP_ADJUST_CONTRAST);
    m_LevelSlider.setToolTipText(ResImg3D.TIP_ADJUST_BRIGHTNESS);
    m_SharpenSlider.setToolTipText(ResImg3D.TIP_ADJUST_SHARPEN);
    // Register slider for usage tracking purpose.
    UsageTrackingTools.registerSlider(m_WindowSlider, "ResImg.L_CONTRAST");
    UsageTrackingTools.registerSlider(m_LevelSlider, "ResImg.L_BRIGHTNESS");
    UsageTrackingTools.registerSlider(m_SharpenSlider, "ResImg.L_SHARPEN");

    JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    panel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
    panel.setOpaque(false);
    panel.setAlignmentX(0.5f);
    panel.add(wpanel);
    panel.add(Box.createRigidArea(new Dimension(0, 2)));
    panel.add(lpanel);
    panel.add(Box.createRigidArea(new Dimension(0, 2)));
    panel.add(spanel);
    return panel;
  }

  /** Creates and retuns the panel that contains the adjust button sections.
   *
   * @param maintoolbar   main toolbar type of given panel
   * @param subtoolbar    seconday toolbar type of given panel
   * @return  panel containing the necessary buttons */
  protected JPanel createAdjustButtonPanel(int maintoolbar, int subtoolbar) {
    Action action = null;
    boolean toggleButton = true;
    LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();

    // ZOOM
    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        m_Controller.setZoomMode(getUIKey(), ((AbstractButton) e.getSource()).isSelected());
      }

    };
    AbstractButton button = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_zoom.png"),
        ResImg3D.loadIcon("i_zoom_s.png"), ResImg3D.loadIcon("i_zoom_h.png"),
        ResImg3D.TIP_ZOOM_MODE,
        toggleButton, "ResImg3D.TIP_ZOOM_MODE");
    m_ButtonZoom = (JToggleButton) button;
    // Zoom and cube edit start selected. Only the cube edit button is registered as exclusive.
    m_ButtonZoom.setSelected(true);
    buttonList.add(button);

    // Move/rotate Volume
    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        onCubeEditMode(((AbstractButton) e.getSource()).isSelected());
      }
    };
    button = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_edit_cube_pos.png"),
        ResImg3D.loadIcon("i_edit_cube_pos_s.png"), ResImg3D.loadIcon("i_edit_cube_pos_h.png"),
        ResImg3D.TIP_MOVE_ROTATE_VOLUME, toggleButton, "ResImg3D.TIP_MOVE_ROTATE_VOLUME");
    button.setSelected(true);
    buttonList.add(button);

    m_EditCubeButton = (JToggleButton) button;
    m_ExclusiveButtons.add(m_EditCubeButton);

    // Show Annotations
    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        boolean show = ((AbstractButton) e.getSource()).isSelected();
        onToggleOverlay(show);
      }
    };

    button = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_show_orient_lines.png"),
        ResImg3D.loadIcon("i_show_orient_lines_s.png"), ResImg3D.loadIcon("i_show_orient_lines_h.png"),
        ResImg3D.TIP_SHOW_ANNOS, toggleButton, "ResImg3D.TIP_SHOW_ANNOS");
    m_ButtonShowOLns = (JToggleButton) button;
    m_ButtonShowOLns.setSelected(true);
    buttonList.add(button);

    // Adjust SLevels
    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        onHistogramDialog();
      }
    };
    button = ButtonFactory.createButton(action,
        ResImg.loadIcon("i_measure_histogram.png"),
        ResImg.loadIcon("i_measure_histogram_s.png"),
        ResImg.loadIcon("i_measure_histogram_h.png"), ResImg.L_TB_3DH_ADJUST_LEVELS, toggleButton,
        "ResImg.L_TB_3DH_ADJUST_LEVELS");
    button.setSelected(false);
    m_HistogramDlgButton = (JToggleButton) button;
    buttonList.add(button);

    // cube divider dialog button
    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        onCubeDividerDialog(e);
      }
    };
    if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL)) {
      button = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_define_cube_range2.png"),
          ResImg3D.loadIcon("i_define_cube_range2_s.png"), null, ResImg3D.L_DATA_RANGE,
          toggleButton, "ResImg3D.L_DATA_RANGE");
    } else {
      button = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_define_cube_range.png"),
          ResImg3D.loadIcon("i_define_cube_range_s.png"), null, ResImg3D.L_DATA_RANGE,
          toggleButton, "ResImg3D.L_DATA_RANGE");
    }
    buttonList.add(button);
    m_CubeRangeDlgButton = (JToggleButton) button;
    // The cube divider dialog is created eagerly each time the adjust panel is built.
    m_CubeDividerDlg = new CubeDividerDlg(m_DialogOwner, m_Controller, getUIKey());

    // render panel button
    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        onShowRenderer(((AbstractButton) e.getSource()).isSelected());
      }
    };
    if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL)) {
      button = ButtonFactory.createButton(action,
          ResImg3D.loadIcon("i_3D_view2.png"),
          ResImg3D.loadIcon("i_3D_view2_s.png"),
          ResImg3D.loadIcon("i_3D_view2_h.png"), ResImg3D.L_SHOW_HIDE_RENDERER, toggleButton,
          "ResImg3D.L_SHOW_HIDE_RENDERER");
    } else {
      button = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_3D_view.png"),
          ResImg3D.loadIcon("i_3D_view_s.png"),
          ResImg3D.loadIcon("i_3D_view_h.png"), ResImg3D.L_SHOW_HIDE_RENDERER, toggleButton,
          "ResImg3D.L_SHOW_HIDE_RENDERER");
    }

    button.setSelected(true);
    // The renderer button is always created and stored, but only placed in the toolbar when
    // rendering is enabled.
    if (m_RendereringEnabled)
      buttonList.add(button);
    m_ShowRendButton = (JToggleButton) button;
    // user settings panel
    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        onUserSettingsDialog(e);
      }
    };
    button = ButtonFactory.createButton(action, ResImg.loadIcon("i_user_settings.png"),
        ResImg.loadIcon("i_user_settings_s.png"), ResImg.loadIcon("i_user_settings_h.png"),
        ResImg.L_DEFAULT_SETTINGS,
        true, "ResImg.L_DEFAULT_SETTINGS");
    buttonList.add(button);
    m_UserSettingsDlgButton = (JToggleButton) button;

    JPanel tbg0 = new JPanel();
    JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    tbg0 = RomexisToolBar.createToolBarPanel(ResImg3D.L_ADJUST, buttonList, -6, maintoolbar,
        subtoolbar, true, false);
    buttonPanel.add(tbg0);
    buttonPanel.setOpaque(false);
    // The popup list mixes a String section title with the buttons that follow it.
    m_PopupButtonList.add(new String(ResImg3D.L_ADJUST));
    m_PopupButtonList.addAll(buttonList);
    return buttonPanel;
  }

  /** The list of buttons used as palette to be shown when right clicking the ActionPanel. */
  protected LinkedList<Object> m_PopupButtonList = new LinkedList<Object>();
  /** The list of buttons used as palette to be shown when right clicking the ActionPanel. */
  protected LinkedList<Object> m_PopupAnnotationButtonList = new LinkedList<Object>();

  GuideCreation m_Guide;

  /** Return the List containing all panels / buttons which should be openend when right clicking the
   * ActionPanel.
   *
   * @return  list containing buttons and submodules */
  public LinkedList getPopupButtonList() {
    return m_PopupButtonList;
  }

  /** Return list containing annotation buttons.
   * @return the list of annotation buttons */
  public LinkedList getPopupAnnotationButtonList() {
    return m_PopupAnnotationButtonList;
  }

  /** Create the buttons for annotations.
   *
   * @return - list of annotation buttons */
  protected LinkedList<AbstractButton> createAnnotationButtons() {
    Action action = null;
    boolean toggleButton = true;
    LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();

    // Measure Length
    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        AbstractButton b = (AbstractButton) e.getSource();
        // The icons follow m_PolyMeasurement, which the W shortcut and the corner menu set before
        // the click.
        m_ButtonMeasureLength.setSelected(b.isSelected());
        if (!m_PolyMeasurement) {
          m_ButtonMeasureLength.setIcon(ResImg.loadIcon("i_length_32.png"));
          m_ButtonMeasureLength.setSelectedIcon(ResImg.loadIcon("i_length_32_s.png"));

          onMeasureMode(b.isSelected(), LENGTH);
        } else {

          m_ButtonMeasureLength.setIcon(ResImg.loadIcon("i_measure_length_polyline_nc.png"));
          m_ButtonMeasureLength.setSelectedIcon(ResImg.loadIcon("i_measure_length_polyline_nc_s.png"));
          onMeasureMode(b.isSelected(), POLY_LENGTH);
        }
        unselectOtherExclusiveButtons(m_ButtonMeasureLength);
      }
    };

    m_ButtonMeasureLength = (JToggleButton) ButtonFactory.createButton(action,
        ResImg.loadIcon("i_length_32.png"), ResImg.loadIcon("i_length_32_s.png"),
        ResImg.loadIcon("i_length_32_h.png"), ResImg3D.TIP_MEASURE_LENGTH, toggleButton,
        "ResImg3D.TIP_MEASURE_LENGTH");
    buttonList.add(m_ButtonMeasureLength);
    m_ExclusiveButtons.add(m_ButtonMeasureLength);
    MouseListener ml1 = new MouseAdapter() {
      long down;

      @Override
      public void mousePressed(MouseEvent me) {
        down = me.getWhen();
      }

      @Override
      public void mouseReleased(MouseEvent me) {
        // The corner menu opens on a press held longer than 500 ms, or on a release beyond 25 px
        // in both x and y.
        if ((me.getWhen() - down > 500) || (me.getX() > 25 && me.getY() > 25)) {
          JPopupMenu pop = new JPopupMenu();
          JMenuItem it1 = new JMenuItem(ResImg.TIP_MEASURE_LENGTH,
              RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_measure_length_lc.png")));
          it1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
              SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                  // Both menu choices force the button on, switch the mode, and close the module
                  // popup.
                  m_ButtonMeasureLength.setSelected(true);
                  m_ButtonMeasureLength.setIcon(ResImg.loadIcon("i_length_32.png"));
                  m_ButtonMeasureLength.setSelectedIcon(ResImg.loadIcon("i_length_32_s.png"));
                  m_PolyMeasurement = false;
                  onMeasureMode(m_ButtonMeasureLength.isSelected(), LENGTH);
                  unselectOtherExclusiveButtons(m_ButtonMeasureLength);
                  m_Img3DModule.closePopup();
                }
              });
            }
          });
          JMenuItem it2 = new JMenuItem(ResImg.TIP_MEASURE_LENGTH_POLYLINE,
              RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_measure_length_polyline_nc.png")));
          it2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
              SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                  m_ButtonMeasureLength.setSelected(true);
                  m_ButtonMeasureLength.setIcon(ResImg.loadIcon("i_measure_length_polyline_nc.png"));
                  m_ButtonMeasureLength
                      .setSelectedIcon(ResImg.loadIcon("i_measure_length_polyline_nc_s.png"));
                  m_PolyMeasurement = true;
                  onMeasureMode(m_ButtonMeasureLength.isSelected(), POLY_LENGTH);
                  unselectOtherExclusiveButtons(m_ButtonMeasureLength);
                  m_Img3DModule.closePopup();

                }
              });
            }
          });
          pop.add(it1);
          pop.add(it2);
          pop.show((Component) me.getSource(), 25, 25);
        }
      }
    };
    // The corner menu listener is stored as a client property on the button rather than registered
    // as a mouse listener here.
    m_ButtonMeasureLength.putClientProperty("Romexis.cornerMenu", ml1);
    m_ButtonMeasureLength.putClientProperty("Romexis.Dont.Close.Popup", Boolean.TRUE);
    // Measure Angle
    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        AbstractButton b = (AbstractButton) e.getSource();
        onMeasureMode(b.isSelected(), ANGLE);
        unselectOtherExclusiveButtons(m_ButtonMeasureAngle);
      }
    };
    m_ButtonMeasureAngle = (JToggleButton) ButtonFactory.createButton(action,
        ResImg.loadIcon("i_angle_32.png"), ResImg.loadIcon("i_angle_32_s.png"),
        ResImg.loadIcon("i_angle_32_h.png"), ResImg3D.TIP_MEASURE_ANGLE, toggleButton,
        "ResImg3D.TIP_MEASURE_ANGLE");
    buttonList.add(m_ButtonMeasureAngle);
    m_ExclusiveButtons.add(m_ButtonMeasureAngle);

    // Draw text
    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        AbstractButton b = (AbstractButton) e.getSource();
        onMeasureMode(b.isSelected(), TEXT);
        unselectOtherExclusiveButtons(m_DrawTextButton);
      }
    };
    m_DrawTextButton = (JToggleButton) ButtonFactory.createTbButton(action, ResImg.loadIcon("i_draw_text.png"),
        ResImg.loadIcon("i_draw_text_h.png"), ResImg.loadIcon("i_draw_text_s.png"),
        ResImg.TIP_DRAW_TEXT,
        "ResImg.TIP_DRAW_TEXT", toggleButton);
    // The text button is not added to m_ExclusiveButtons, so unselectOtherExclusiveButtons never
    // clears it.
    buttonList.add(m_DrawTextButton);

    // Draw Arrow Button
    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        AbstractButton b = (AbstractButton) e.getSource();
        onMeasureMode(b.isSelected(), ARROW);
        unselectOtherExclusiveButtons(m_DrawArrowButton);
      }
    };
    m_DrawArrowButton = (JToggleButton) ButtonFactory.createButton(action,
        ResImg3D.loadIcon("i_arrow_text.png"),
        ResImg3D.loadIcon("i_arrow_text_s.png"),
        ResImg3D.loadIcon("i_arrow_text_h.png"), ResImg.TIP_DRAW_ARROW, toggleButton,
        "ResImg.TIP_DRAW_ARROW");
    buttonList.add(m_DrawArrowButton);
    m_ExclusiveButtons.add(m_DrawArrowButton);

    // Draw Rect Button
    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        AbstractButton b = (AbstractButton) e.getSource();
        onMeasureMode(b.isSelected(), RECTANGLE);
        unselectOtherExclusiveButtons(m_DrawRectButton);
      }
    };
    m_DrawRectButton = (JToggleButton) ButtonFactory.createButton(action,
        ResImg.loadIcon("i_draw_rectangle.png"),
        ResImg.loadIcon("i_draw_rectangle_s.png"),
        ResImg.loadIcon("i_draw_rectangle_h.png"), ResImg.TIP_DRAW_RECT, toggleButton,
        "ResImg.TIP_DRAW_RECT");
    buttonList.add(m_DrawRectButton);
    m_ExclusiveButtons.add(m_DrawRectButton);

    // Draw Ellipse Button
    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        AbstractButton b = (AbstractButton) e.getSource();
        onMeasureMode(b.isSelected(), ELLIPSE);
        unselectOtherExclusiveButtons(m_DrawEllipseButton);
      }
    };
    m_DrawEllipseButton = (JToggleButton) ButtonFactory.createButton(action,
        ResImg.loadIcon("i_draw_ellipse.png"),
        ResImg.loadIcon("i_draw_ellipse_s.png"),
        ResImg.loadIcon("i_draw_ellipse_h.png"), ResImg.TIP_DRAW_ELLIPSE, toggleButton,
        "ResImg.TIP_DRAW_ELLIPSE");
    buttonList.add(m_DrawEllipseButton);
    m_ExclusiveButtons.add(m_DrawEllipseButton);
    m_PopupAnnotationButtonList.addAll(buttonList);
    return buttonList;
  }

  /** Create panel with slice thickness combo box.
   *
   * @return - panel with slice thickness combo box */
  protected JPanel createThicknessComboPanel() {
    m_ComboResample = new JComboBox<String>();
    setResamplingValues(2, true);
    m_ComboResample.setAlignmentX(Component.LEFT_ALIGNMENT);
    m_ComboResample.setSelectedIndex(-1);
    m_ComboResample.setEditable(false);

    JPanel rsPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    rsPanel.setAlignmentX(0.5f);
    rsPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
    rsPanel.setOpaque(false);

    m_ResamplingAction = new AbstractAction() {
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(ActionEvent e) {
        // Register slider action for usage tracking purpose.
        UsageTrackingTools.registerEventWithDetails("Thickness value change", m_ComboResample
            .getSelectedItem().toString());
        int index = m_ComboResample.getSelectedIndex();
        // Index i maps to a thickness of i + 1 voxels, e.g. index 2 is 3 voxels, 0.48 mm with 0.16
        // mm pixels. The trailing empty item sets nothing.
        if (index != m_ComboResample.getItemCount() - 1) {
          m_ImageController.setThicknessInVoxels(index + 1);
          m_Controller.setThicknessInVoxels(getUIKey(), index + 1);
        }
      }
    };

    m_ComboResample.addActionListener(m_ResamplingAction);
    JPanel wrapper = new JPanel();
    wrapper.setLayout(new BoxLayout(wrapper, BoxLayout.X_AXIS));
    wrapper.setOpaque(false);
    m_ComboResample.setOpaque(false);
    PanelFactory.setDockedLookAndFeel(m_ComboResample);

    JLabel label = new JLabel(ResImg3D.L_THICKNESS);
    label.setMaximumSize(label.getPreferredSize());
    label.setAlignmentX(Component.LEFT_ALIGNMENT);
    label.setForeground(LAFConstants.GREY0);
    label.setFont(RomexisLookAndFeel.getMediumFont());
    label.setOpaque(false);
    wrapper.add(m_ComboResample);
    rsPanel.add(label);
    rsPanel.add(Box.createHorizontalStrut(4));
    rsPanel.add(wrapper);
    LayoutTools.setComponentSize(rsPanel, rsPanel.getPreferredSize().width, rsPanel
        .getPreferredSize().height);
    return rsPanel;
  }

  /** Action Handler. Sets the combobox for Image Resampling.
   *
   * @param index to be selected in combo box
   * @param updateItems if items have to be updated */
  protected void setResamplingValues(int index, boolean updateItems) {
    try {
      // The listener is detached while items change, because removeAllItems and setSelectedIndex
      // fire action events.
      m_ComboResample.removeActionListener(m_ResamplingAction);
      // Items are rebuilt when requested or when the index would not fit the current list.
      if (updateItems || index >= m_ComboResample.getItemCount()) {
        m_ComboResample.removeAllItems();

        double depth = 0d;
        int n = 1;
        // One item is added per multiple of m_PixelSize until the depth reaches 5 mm or 40 items.
        // With 0.16 mm that gives 0.160 to 5.120 mm, 32 items. The check runs before each step, so
        // the last item can exceed 5 mm.
        while (depth < 5d) {
          depth = m_PixelSize * n;
          // String.format uses the default locale, so the decimal separator may be a comma. The
          // text is for display only.
          m_ComboResample.addItem(String.format("%.3f mm ", depth));
          if (++n > 40)
            break;
        }
        // This trailing empty item is the one the resampling action skips.
        m_ComboResample.addItem("");
      }
      // A negative index selects item 2, which is three voxels. An index past the end leaves the
      // current selection.
      if (index < 0) {
        m_ComboResample.setSelectedIndex(2);
      } else if (index < m_ComboResample.getItemCount()) {
        m_ComboResample.setSelectedIndex(index);
      }
      // One more row than items, so the whole list shows without scrolling.
      m_ComboResample.setMaximumRowCount(m_ComboResample.getItemCount() + 1);
      m_ComboResample.addActionListener(m_ResamplingAction);
    } catch (Exception e) {
      try {
        throw new Exception();
      } catch (Exception ex) {
        RxLogWriter.LOG.catching(e);
      }
    }
  } // setResamplingValues

  /** Creates and returns a panel with the annotation tool buttons.
   * @param maintoolbar   type of toolbar
   * @param subtoolbar    type of subtoolbar of the main toolbar
   * @return  panel containing the buttons
   * @see RomexisToolBar */
  protected JPanel createAnnotationToolPanel(int maintoolbar, int subtoolbar) {
    JPanel annoPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    annoPanel.setOpaque(false);
    annoPanel.setBackground(LAFConstants.grey7);
    annoPanel.setAlignmentX(0.5f);

    LinkedList<AbstractButton> buttonList = createAnnotationButtons();
    JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    JPanel tbg0 = new JPanel();
    tbg0 = RomexisToolBar.createToolBarPanel(ResImg3D.L_ADJUST, buttonList, -6, maintoolbar, subtoolbar, true,
        false);
    buttonPanel.add(tbg0);
    buttonPanel.setBackground(LAFConstants.grey7);
    buttonPanel.setOpaque(false);
    annoPanel.add(buttonPanel);
    buttonPanel.setAlignmentX(0.5f);
    return annoPanel;
  } // createAnnotationToolPanel

  /** Create panel with TMJ buttons.
   * @param buttonList the list of buttons
   * @param maintoolbar   type of toolbar
   * @param subtoolbar    type of subtoolbar of the main toolbar
   * @return - panel with TMJ buttons */
  protected JPanel createTMJPanel(LinkedList<AbstractButton> buttonList, int maintoolbar, int subtoolbar) {
    JPanel TMJPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    TMJPanel.setOpaque(false);
    TMJPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
    TMJPanel.setAlignmentX(0.5f);
    JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    JPanel tbg0 = new JPanel();
    tbg0 = RomexisToolBar.createToolBarPanel(ResImg3D.L_TMJ, buttonList, -6, maintoolbar, subtoolbar, true,
        false);
    buttonPanel.add(tbg0);
    buttonPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
    buttonPanel.setOpaque(false);
    TMJPanel.add(buttonPanel);
    return TMJPanel;
  }

  /** Creates the Objectbrowser Panel and adds it to the FiFo and to the control panel.
   *
   * @param fifoIndex   index of given panel */
  protected void addObjectBrowserGroup(final int fifoIndex) {
    // build Annotation Panel
    JPanel groupsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    groupsPanel.add(m_AnnotationObjBGrp.getBasePanel());
    groupsPanel.add(m_NerveObjGrp.getBasePanel());
    groupsPanel.add(m_ImplantObjGrp.getBasePanel());
    groupsPanel.add(m_FixationPinsObjGrp.getBasePanel());
    groupsPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
    // The surface overlay, guide, segmented tooth and surface model groups are added only when a
    // renderer panel exists.
    if (m_RendererPanel != null) {
      groupsPanel.add(m_SurfaceOverlayObjGrp.getBasePanel());
      groupsPanel.add(m_GuideObjGrp.getBasePanel());
      groupsPanel.add(m_SegmentedToothObjGrp.getBasePanel());
    }
    groupsPanel.add(m_ViewObjBGrp.getBasePanel());
    if (m_RendererPanel != null) {
      groupsPanel.add(m_ProfaceObjGrp.getBasePanel());
    }

    m_ObjectBrowserPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    m_ObjectBrowserPanel.add(groupsPanel);
    m_ObjectBrowserPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
    m_ObjectBrowserPanel.setAlignmentX(0.5f);

    m_ObjectBrowserLabelPanel = this.getExpandLabelPanel(ResImg.L_OBJECT_BROWSER, true);
    m_ObjectBrowserLabelPanel.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent me) {
        // Clicking the header toggles the browser. Opening also requires an image to be available.
        if (m_ObjectBrowserPanel.isVisible())
          m_PanelFiFo.close(fifoIndex);
        else if (m_ImageController.imageAvailable())
          m_PanelFiFo.open(fifoIndex);
      }
    });

    // Registered with the FiFo first, then hidden, so the browser starts collapsed.
    m_PanelFiFo.addElement(fifoIndex, m_ObjectBrowserPanel, m_ObjectBrowserLabelPanel, 0, true);
    m_ObjectBrowserPanel.setVisible(false);

    m_ControlPanel.add(m_ObjectBrowserLabelPanel);
    m_ControlPanel.add(m_ObjectBrowserPanel);
  } // addObjectBrowserGroup

  /** Enables or disables the object browser keys.
  *
  * @param enabled if key mapping are attached */
  public void setObjectBrowserKeysEnabled(boolean enabled) {
    m_ObjectBrowserKeysEnabled = enabled;
  }

  /** Overwritten in Subclasses. */
  public void pressedFB() {

  }

  /** Create panel with panoramic/implant plannigtools buttons.
   *
   * @param maintoolbar   type of toolbar
   * @param subtoolbar    type of subtoolbar of the main toolbar
   * @return - panel with panoramic buttons */
  protected JPanel createPanoramicPanel(int maintoolbar, int subtoolbar) {
    m_PanoramaEditor = new PanoramaEditor(this, m_Controller,
        Constant3D.keyOfPanoramic(getUIKey()) ? "PP" : "CP", false);
    m_Controller.addModeChangeListener(getUIKey(), m_PanoramaEditor);
    LinkedList<AbstractButton> panButtons = m_PanoramaEditor.getButtonList();
    m_PopupButtonList.add(new String(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL) ? ResImg3D.L_CURVED_REF : ResImg3D.L_PANORAMIC));
    m_PopupButtonList.addAll(panButtons);
    JPanel tbg0 = new JPanel();
    JPanel panPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

    // rendering mode button & popup
    m_RenderModePopup = new JPopupMenu();
    DefaultSingleSelectionModel ssm = new DefaultSingleSelectionModel();
    m_RenderModePopup.setSelectionModel(ssm);
    java.awt.event.ActionListener m_MenuListener = new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent e) {
        JMenuItem menuItem = (JMenuItem) e.getSource();
        int index = Integer.valueOf(menuItem.getActionCommand()).intValue();
        onRendPopupAction(index);
      }
    };
    Vector<ImageIcon> renderModeIcons = RenderMode.getIcons();
    String[] names = RenderMode.getStrings();
    for (int i = 0; i < renderModeIcons.size(); i++) {
      ImageIcon icon = renderModeIcons.get(i);
      // draw the icon scaled into a padded image
      BufferedImage bi = new BufferedImage(42, 42, BufferedImage.TYPE_INT_ARGB_PRE);
      Graphics2D g2d = bi.createGraphics();
      g2d.addRenderingHints(new RenderingHints(RenderingHints.KEY_RENDERING,
          RenderingHints.VALUE_RENDER_QUALITY));
      g2d.drawImage(icon.getImage(), 6, 6, 30, 30, null);
      g2d.dispose();
      ImageIcon scaledIcon = new ImageIcon(bi);
      JRadioButtonMenuItem item = new JRadioButtonMenuItem(names[i], scaledIcon);
      // The index is used as the action command. The menu listener parses it back and passes it on
      // as the rendering mode value.
      item.setActionCommand(String.valueOf(i));
      item.addActionListener(m_MenuListener);
      m_RenderModePopup.add(item);
      if (i == 0)
        item.setSelected(true);
    }

    Action action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        Component button = (Component) e.getSource();
        m_RenderModePopup.show(button, 0, button.getHeight());
      }
    };
    JButton rendButton = (JButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_3D_view2.png"),
        ResImg3D.loadIcon("i_3D_view2_s.png"), ResImg3D.loadIcon("i_3D_view2_h.png"), ResImg3D.L_REND_MODE,
        false, "ResImg3D.L_REND_MODE");
    panButtons.add(rendButton);

    tbg0 = RomexisToolBar.createToolBarPanel(ResImg3D.L_PANORAMIC, panButtons, -6, maintoolbar, subtoolbar,
        true, false);
    panPanel.add(tbg0);
    panPanel.setOpaque(false);
    panPanel.setAlignmentX(0.5f);
    panPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
    panPanel.setAlignmentX(0.5f);
    return panPanel;
  } // createPanoramicPanel

  /** Gets the rendering panel subtoolbar sub ID.
   * @return the rendering panel subtoolbar sub ID */
  protected abstract int getRenderingToolbarSubID();

  /** Create panel with buttons for rendering.
   *
   * @param additionalButtonList additional buttons for the rendering panel
   * @return - panel with rendingering buttons */
  protected JPanel createRendButtonPanel(List<AbstractButton> additionalButtonList) {
    Action action = null;
    boolean toggleButton = true;

    LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();
    AbstractButton button;
    JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    // Histogram, pseudo and light direction buttons exist only when a renderer panel is present.
    if (m_RendererPanel != null) {
      action = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
          onRendHistogramDialog();
        }
      };
      button = ButtonFactory.createTbButton(action,
          ResImg.loadIcon("i_measure_histogram.png"),
          null, ResImg.loadIcon("i_measure_histogram_s.png"), ResImg.L_ADJUST_LEVELS,
          "ResImg.L_ADJUST_LEVELS", true);
      button.setSelected(false);
      m_RendHistogramDlgButton = (JToggleButton) button;
      buttonList.add(button);

      action = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
          onShowPseudo(((AbstractButton) e.getSource()).isSelected());
        }
      };
      button = ButtonFactory.createTbButton(action, ResImg3D.loadIcon("i_show_pseudo.png"),
          null, ResImg3D.loadIcon("i_show_pseudo_s.png"), ResImg3D.L_SHOW_PSEUDO,
          "ResImg3D.L_SHOW_PSEUDO", toggleButton);
      button.setSelected(m_RendererPanel.getShowPseudo());
      // The pseudo button is stored for updateRendButtonStates but is not added to this toolbar.
      m_PseudoButton = (JToggleButton) button;

      action = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
          m_RendererPanel.setLightDirection(((AbstractButton) e.getSource()).isSelected());
        }
      };
      m_RendLightDirButton = (JToggleButton) ButtonFactory.createTbButton(action,
          ResImg3D.loadIcon("i_rend_lightdirec.png"), null,
          ResImg3D.loadIcon("i_rend_lightdirec_s.png"), ResImg3D.L_LIGHT_DIRECTION,
          "ResImg3D.L_LIGHT_DIRECTION",
          toggleButton);
      m_RendLightDirButton.setSelected(m_RendererPanel.getLightDirection());
      buttonList.add(m_RendLightDirButton);
    }
    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        AbstractButton button = ((AbstractButton) e.getSource());
        // While the volume is cropped, the toggle is reverted and a message is shown instead.
        if (!checkRendRotationState()) {
          m_RendererPanel.showAnnotationOverlay(button.isSelected());
        } else {
          button.setSelected(false);
        }
      }
    };
    button = ButtonFactory.createTbButton(action, ResImg3D.loadIcon("i_show_orient_lines.png"), null,
        ResImg3D.loadIcon("i_show_orient_lines_s.png"), ResImg3D.TIP_SHOW_ANNOS,
        "ResImg3D.TIP_SHOW_ANNOS", true);
    button.setSelected(m_RendererPanel != null && m_RendererPanel.getShowAnnotationOverlays());
    m_RendAnnoOverlayButton = (JToggleButton) button;
    buttonList.add(m_RendAnnoOverlayButton);

    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (!checkRendRotationState()) {
          updateRenderingPlaneVisibility();
          m_RendererPanel.update();
        } else {
          ((AbstractButton) e.getSource()).setSelected(false);
        }
      }
    };
    button = ButtonFactory.createTbButton(action, ResImg3D.loadIcon("i_plane_x.png"), null,
        ResImg3D.loadIcon("i_plane_x_s.png"), ResImg3D.L_SHOW_SAGITTAL, "ResImg3D.L_SHOW_SAGITTAL",
        true);
    m_ButtonXPlane = (JToggleButton) button;
    m_ButtonXPlane.setSelected(false);
    // UI key "S" leaves the plane buttons out of the toolbar. They are still created because other
    // code reads and sets their state.
    if (!getUIKey().equals("S")) {
      buttonList.add(m_ButtonXPlane);
    }

    // Show Y Slice
    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (!checkRendRotationState()) {
          updateRenderingPlaneVisibility();
          m_RendererPanel.update();
        } else {
          ((AbstractButton) e.getSource()).setSelected(false);
        }
      }
    };
    button = ButtonFactory.createTbButton(action, ResImg3D.loadIcon("i_plane_y.png"), null,
        ResImg3D.loadIcon("i_plane_y_s.png"), ResImg3D.L_SHOW_CORONAL, "ResImg3D.L_SHOW_CORONAL",
        true);
    m_ButtonYPlane = (JToggleButton) button;
    m_ButtonYPlane.setSelected(false);
    if (!getUIKey().equals("S")) {
      buttonList.add(m_ButtonYPlane);
    }

    // Show Z Slice
    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (!checkRendRotationState()) {
          updateRenderingPlaneVisibility();
          m_RendererPanel.update();
        } else {
          ((AbstractButton) e.getSource()).setSelected(false);
        }
      }
    };
    button = ButtonFactory.createTbButton(action, ResImg3D.loadIcon("i_plane_z.png"), null,
        ResImg3D.loadIcon("i_plane_z_s.png"), ResImg3D.L_SHOW_AXIAL, "ResImg3D.L_SHOW_AXIAL", true);
    m_ButtonZPlane = (JToggleButton) button;
    m_ButtonZPlane.setSelected(false);
    if (!getUIKey().equals("S")) {
      buttonList.add(m_ButtonZPlane);
    }
    // Show 3 Slices.
    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (!checkRendRotationState()) {
          // The XYZ button copies its state to all three plane buttons before visibility is
          // updated.
          m_ButtonXPlane.setSelected(m_ButtonXYZPlane.isSelected());
          m_ButtonYPlane.setSelected(m_ButtonXYZPlane.isSelected());
          m_ButtonZPlane.setSelected(m_ButtonXYZPlane.isSelected());
          updateRenderingPlaneVisibility();
          m_RendererPanel.update();
        } else {
          m_ButtonXYZPlane.setSelected(false);
        }
      }
    };
    button = ButtonFactory.createTbButton(action, ResImg3D.loadIcon("i_plane_xyz.png"), null,
        ResImg3D.loadIcon("i_plane_xyz_s.png"), ResImg3D.L_SHOW_ALL_PLANES, "ResImg3D.L_SHOW_ALL_PLANES",
        true);
    m_ButtonXYZPlane = (JToggleButton) button;
    m_ButtonXYZPlane.setSelected(false);
    if (!getUIKey().equals("S")) {
      buttonList.add(m_ButtonXYZPlane);
    }

    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        m_RendererPanel.onShowVBox(((AbstractButton) e.getSource()).isSelected());
      }
    };
    button = ButtonFactory.createTbButton(action, ResImg3D.loadIcon("i_show_vbox.png"), null,
        ResImg3D.loadIcon("i_show_vbox_s.png"), ResImg3D.L_SHOW_VBOX, "ResImg3D.L_SHOW_VBOX", true);
    button.setSelected(m_RendererPanel != null && m_RendererPanel.getShowVBox());
    m_ShowVBoxButton = (JToggleButton) button;
    buttonList.add(m_ShowVBoxButton);

    // Toggle perspective rendering mode
    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        m_RendererPanel.onShowPerspective(((AbstractButton) e.getSource()).isSelected());
      }
    };
    button = ButtonFactory.createTbButton(action, ResImg3D.loadIcon("i_show_perspective.png"),
        null, ResImg3D.loadIcon("i_show_perspective_s.png"), ResImg3D.L_SHOW_PERSPECTIVE,
        "ResImg3D.L_SHOW_PERSPECTIVE", true);
    button.setSelected(m_RendererPanel != null && m_RendererPanel.getShowPerspective());
    m_PerspectiveButton = (JToggleButton) button;
    buttonList.add(m_PerspectiveButton);

    // Show / Hide Soft Tissue
    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        Overlay overlay = m_ImageController.getSoftTissueOverlay(0);
        // Without an overlay, the click changes only the button's own state.
        if (overlay != null) {
          int softTissueVisible = 0;
          if (((AbstractButton) e.getSource()).isSelected()) {
            softTissueVisible = 1;
          }
          overlay.setEnabled(softTissueVisible);
          updateRendButtonStates();
          if (m_RendererPanel != null) {
            m_RendererPanel.updateSoftTissueOverlay(overlay, true);
          }
        }
      }
    };
    button = ButtonFactory.createTbButton(action, ResImg3D.loadIcon("i_soft_tissue.png"), null,
        ResImg3D.loadIcon("i_soft_tissue_s.png"), ResImg3D.TIP_SHOW_SOFT_TISSUE,
        "ResImg3D.TIP_SHOW_SOFT_TISSUE", true);
    button.setSelected(false);
    m_RendSoftTissueButton = (JToggleButton) button;
    buttonList.add(m_RendSoftTissueButton);

    // Soft Tissue Outline Mode
    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        Overlay overlay = m_ImageController.getSoftTissueOverlay(0);
        if (overlay != null) {
          if (((AbstractButton) e.getSource()).isSelected()) {
            // Outline mode also enables the overlay. Switching it off resets the type to 0 but
            // leaves the overlay enabled.
            overlay.setType(3);
            overlay.setEnabled(1);
          } else {
            overlay.setType(0);
          }
          updateRendButtonStates();
          if (m_RendererPanel != null) {
            m_RendererPanel.updateSoftTissueOverlay(overlay, true);
          }
        }
      }
    };
    button = ButtonFactory.createTbButton(action, ResImg3D.loadIcon("i_soft_tissue_outline.png"), null,
        ResImg3D.loadIcon("i_soft_tissue_outline_s.png"), ResImg3D.TIP_SHOW_SOFT_TISSUE_OUTLINE,
        "ResImg3D.TIP_SHOW_SOFT_TISSUE_OUTLINE", true);
    button.setSelected(false);
    m_RendOutlineButton = (JToggleButton) button;
    buttonList.add(m_RendOutlineButton);

    // Soft Tissue Color Selection
    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        ColorChooserDlg colorDlg = new ColorChooserDlg(m_DialogOwner,
            AbstractUI.this, m_RendColorButton);
        colorDlg.setVisible(true);
        ((AbstractButton) e.getSource()).setSelected(false);
      }
    };
    button = ButtonFactory.createTbButton(action, ResImg3D.loadIcon("i_choose_color.png"), null,
        ResImg3D.loadIcon("i_choose_color_s.png"), ResImg3D.TIP_SELECT_SOFT_TISSUE_COLOR,
        "ResImg3D.TIP_SELECT_SOFT_TISSUE_COLOR", true);
    button.setSelected(false);
    button.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);

    m_RendColorButton = (JToggleButton) button;
    buttonList.add(m_RendColorButton);

    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        m_RendererPanel.setSmoothing(((AbstractButton) e.getSource()).isSelected());
      }
    };
    button = ButtonFactory.createTbButton(action, ResImg3D.loadIcon("i_render_smooth.png"), null,
        ResImg3D.loadIcon("i_render_smooth_s.png"), ResImg3D.TIP_SMOOTHING, "ResImg3D.TIP_SMOOTHING",
        toggleButton);
    button.setSelected(m_RendererPanel != null && m_RendererPanel.getSmoothing());
    m_SmoothingButton = (JToggleButton) button;
    buttonList.add(m_SmoothingButton);

    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Toggling depth blur first switches soft tissue off. setSelected fires no action, so the
        // soft tissue listeners are invoked by hand to disable the overlay as well.
        m_RendSoftTissueButton.setSelected(false);
        for (ActionListener act : m_RendSoftTissueButton.getActionListeners())
          act.actionPerformed(new ActionEvent(m_RendSoftTissueButton, 0, null));
        m_RendererPanel.setDistanceBlur(((AbstractButton) e.getSource()).isSelected());
      }
    };
    button = ButtonFactory.createTbButton(action, ResImg3D.loadIcon("i_distance_blur.png"), null,
        ResImg3D.loadIcon("i_distance_blur_s.png"), ResImg3D.TIP_ENHANCED_DEPTH,
        "ResImg3D.TIP_ENHANCED_DEPTH",
        toggleButton);
    button.setSelected(m_RendererPanel != null && m_RendererPanel.getDistanceBlur());
    m_DistanceBlurButton = (JToggleButton) button;
    buttonList.add(m_DistanceBlurButton);

    // draw listener that ignores finished drawings
    final class DummyDrawListener implements IDrawListener {
      @Override
      public void drawingDone(ArrayList<Point2D.Double> points, Point3d eyepos, Vector3d ray, boolean right) {

      }
    }
    DummyDrawListener ls = new DummyDrawListener();
    action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        boolean issel = ((AbstractButton) e.getSource()).isSelected();
        RxLogWriter.LOG.debug("CleanModeButton:actionPerformed:" + issel);

        // Any open clean dialog is disposed first, so toggling off leaves none and toggling on
        // never stacks two.
        if (m_CleanModeDialog != null) {
          m_CleanModeDialog.dispose();
          m_CleanModeDialog = null;
        }
        if (issel) {
          CleanOptions co = new CleanOptions(AbstractUI.this, m_Img3DModule.m_App.getMainFrame(),
              ResImg3D.L_CLEAN_RENDERING + " ", false,
              false, true);
          m_CleanModeDialog = co;
          co.pack();
          Point p = m_RendererPanel.getLocationOnScreen();
          Dimension ss = m_RendererPanel.getSize();
          Dimension cs = co.getSize();
          // The dialog is placed at the top right of the renderer with a 30 px right and 5 px top
          // inset. With the renderer at x 100, width 800, and a dialog width of 300, x is 570.
          co.setLocation(p.x + ss.width - cs.width - 30, p.y + 5);
          co.setVisible(true);
        }
        // Drawing results go to DummyDrawListener, which discards them.
        m_RendererPanel.m_RayTracingPanel.setDrawMode(issel, false, true, false, ls, true, false);
      }
    };
    button = ButtonFactory.createTbButton(action, ResImg3D.loadIcon("i_roi_erase_32.png"), null,
        ResImg3D.loadIcon("i_roi_erase_32_s.png"), ResImg3D.L_CLEAN_RENDERING,
        "ResImg3D.L_CLEAN_RENDERING",
        toggleButton);
    button.setSelected(m_RendererPanel != null && m_RendererPanel.getDistanceBlur());
    m_CleanModeButton = (JToggleButton) button;
    buttonList.add(m_CleanModeButton);

    // now add any additional 3d buttons.
    if (!CollectionUtils.isEmpty(additionalButtonList)) {
      buttonList.addAll(additionalButtonList);
    }

    JPanel tbg0 = new JPanel();
    tbg0 =
        RomexisToolBar.createToolBarPanel(ResImg3D.L_3D_RENDERING,
            buttonList,
            -6,
            RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_EXPLORER,
            getRenderingToolbarSubID(),
            true, false);
    buttonPanel.add(tbg0);
    buttonPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
    buttonPanel.setOpaque(false);
    return buttonPanel;
  }// createRendButtonPanel

  /** Switches the arch mode. Overridden in subclasses.
   * @param on true to switch the arch mode on
   * @param isCancel true if the arch mode is cancelled
   * @return false by default */
  public boolean archMode(boolean on, boolean isCancel) {
    return false;
  }

  /** Enables or disables renderer restore button.
   *
   * @param enable the enable state to be set for restore button */
  protected void enableRestoreR(boolean enable) {
    m_RendererPanel.enableRestoreButton(enable);
  }

  /** Maximizes the rendering panel. */
  protected void maximizeR() {
    // Clicking the renderer's own maximize button runs its action exactly as a user click would.
    m_RendererPanel.getMaximizeButton().doClick();
    RxLogWriter.LOG.debug("AbstractUI:Maximize Rendering Panel, no implementation present");
  }

  /** Restores Panels. */
  protected void restorePanels() {
    // Restore likewise delegates by clicking the renderer's restore button.
    m_RendererPanel.getRestoreButton().doClick();
    RxLogWriter.LOG.debug("AbstractUI:Restore Panel, no implementation present");
  }

  /** Set soft tissue color.
   *
   * @see belsatec.ui.IColorReceiver#setColor(java.awt.Color)
   * @param color - Color to be set */
  @Override
  public void setColor(Color color) {
    final Overlay overlay = m_ImageController.getSoftTissueOverlay(0);
    if (overlay != null) {
      overlay.setColor(color.getRGB());
      if (m_RendererPanel != null) {
        m_RendererPanel.updateSoftTissueOverlay(overlay, true);
      }
    }
  }

  /**
   * @return true and shows a message if the volume is rotated and cropped.
   */
  private boolean checkRendRotationState() {
    boolean rotationState = false;
    // A cropped raw image means the volume was rotated and cropped. In that case a message is
    // shown and true returned.
    if (m_RendererPanel.getCropRawImage() != null) {
      JOptionPane
          .showMessageDialog(
              null,
              "Cannot show objects in rendering for rotated and cropped volume.\nPlease reset volume first.!",
              "", 1);
      rotationState = true;
    }
    return rotationState;
  }

  /** Create rendering panel.
   * @param addRenderer if true the renderer panel is added to the created panel
   *
   * @return panel container for rendering */
  protected JPanel createRendPanel(boolean addRenderer) {
    m_RendererPanel.setBackground(Color.BLACK);
    JPanel basePanel = new JPanel();
    basePanel.setLayout(new BorderLayout());
    basePanel.setAlignmentY(0f);
    if (addRenderer) {
      basePanel.add(m_RendererPanel, BorderLayout.CENTER);
    }
    basePanel.setBackground(Color.BLACK);
    return basePanel;
  }

  /** Updates the visibility of the rendering plane. Overridden in subclasses. */
  protected void updateRenderingPlaneVisibility() {
  }

  /** Dispose any dialogs that shouldn't be open when we leave this panel.*/
  public void concludeDialogs() {
    if (m_RendHistogramDlg != null && m_RendHistogramDlg.isVisible())
      m_RendHistogramDlg.onCancel();
    if (m_HistogramDlg != null && m_HistogramDlg.isVisible())
      m_HistogramDlg.onCancel();

  }

  /** Shows the rendering histogram dialog. */
  protected void onRendHistogramDialog() {
    if (m_RendHistogramDlg == null) {
      m_RendHistogramDlg = new Levels3dDlg(m_DialogOwner, m_ImageController, AbstractUI.this, true,
          m_RendHistogramDlgButton);
    }
    // The two level dialogs are mutually exclusive: opening one disposes the other and deselects
    // its button.
    if (m_HistogramDlg != null && m_HistogramDlg.isShowing()) {
      m_HistogramDlg.dispose();
      m_HistogramDlgButton.setSelected(false);
    }
    // A second request while the dialog is showing is ignored.
    if (m_RendHistogramDlg.isShowing())
      return;

    m_RendHistogramDlg.setInitValues(true);
    m_RendHistogramDlg.setVisible(true);
  }

  /** Shows the histogram dialog. */
  protected void onHistogramDialog() {
    if (m_HistogramDlg == null) {
      m_HistogramDlg = new Levels3dDlg(m_DialogOwner, m_ImageController, AbstractUI.this, false,
          m_HistogramDlgButton);
    }
    // Mirror of onRendHistogramDialog: the rendering dialog is closed before the 2D one opens.
    if (m_RendHistogramDlg != null && m_RendHistogramDlg.isShowing()) {
      m_RendHistogramDlg.dispose();
      m_RendHistogramDlgButton.setSelected(false);
    }
    if (m_HistogramDlg.isShowing())
      return;

    m_HistogramDlg.setInitValues(false);
    m_HistogramDlg.setVisible(true);
  }

  /** Shows pseudo colors.
   * @param show if true show pseudo colors in rendering */
  protected void onShowPseudo(boolean show) {
    if (m_ImageController.imageAvailable()) {
      Point2D[] points = m_ImageController.getCImage().getPseudoPoints();
      Color[] colors = m_ImageController.getCImage().getPseudoColors();
      // The color table is rebuilt only when pseudo colors exist. Otherwise the renderer keeps its
      // previous table.
      if (colors != null) {
        // The pseudo lookup table always has 256 entries.
        int[] lut = new int[256];
        Lut.calculatePseudoLUT(lut, points, colors);
        m_RendererPanel.setColorLookupTable(lut);
      }
    }

    m_RendererPanel.setShowPseudo(show);
    m_RendererPanel.update();
    m_RendererPanel.updateSwitches();
  }

  /** Creates the Label for a given FiFo Entry without Down/Up Button shown.
   *
   * @param label Name of the FiFo Entry to be created.
   * @return panel container for label
   * @see PanelFiFo */
  public JPanel getLabelPanel(String label) {
    return PanelFiFo.getLabelPanel(null, null, null, label, true,
        m_ControlPanelWidth, true, null, true);
  }

  /** This is called for ObjectBrowser Panel.
   *
   * @param label   Name of the FiFo Entry to be created.
   * @param open    True if LowerPanel is expanded (when right Side is not maximized).
   *            False Otherwise.
   * @return panel container for label
   * @see PanelFiFo */
  public JPanel getExpandLabelPanel(String label, boolean open) {
    JPanel labelPanel = getLabelPanel(label);
    return labelPanel;
  }

  /** Controls the resize of container elements. */
  protected class ResizeAdapter extends ComponentAdapter {

    /** Creates an instance of ResizeAdapter. */
    public ResizeAdapter() {
    }

    /** Updates the sizes when the panel is visible.
     *
     * @param e   the ComponentEvent change */
    @Override
    public void componentResized(ComponentEvent e) {
      // Resizes are ignored while the panel is hidden.
      if (isVisible())
        setSizes();
    }
  } // ResizeAdapter

  /** Requests focus for the rendering threshold slider. */
  protected void setFocusThresholdSlider() {
    if (m_RendThresholdSlider != null)
      m_RendThresholdSlider.requestFocus();
  }// setFocusThresholdSlider

  /** update Comments for Surface Models.
   *
   * @param sm  surface model to be updated
   * @see     SurfaceModel */
  public void updateComment(SurfaceModel sm) {
    m_Img3DModule.getSurfaceController().updateComment(sm);
  }

  /** Remove the Surfacemodels with the given IDs.
   *
   * @param ids     the models of the IDs to be removed */
  protected void removeCImages(Vector<Integer> ids) {
    boolean isWarning = m_Img3DModule.getSurfaceController().deleteSurfaceModels(ids);
    if (isWarning) {
      JOptionPane.showMessageDialog(m_Img3DModule.getAppFrame(),
          ResImg3D.MSG_THE_MAIN_IMAGE_CANT_BE_REMOVED, ResImg3D.MSG_WARNING,
          JOptionPane.INFORMATION_MESSAGE);
    }
  }

  /** on 3D Snapshot action event handler.
  * to save snapshot in RenderingUI. */
  protected void onSaveRenderingSnapshot() {
  }

  /** Saves the overlay offset. Overridden in subclasses. */
  protected void saveOverlayOffset() {
  }

  /** Add a standard pointlight and ambientlight for lighting scenes with surface models.
   * @param scene the branch group containing the objects to light
   * @return the point light that is created */
  public static PointLight addStandardLightingForSurfaceModels(BranchGroup scene) {
    return addStandardLightingForSurfaceModels(scene, 1f);
  }

  /** Add a standard pointlight and ambientlight for lighting scenes with surface models.
  * @param scene the branch group containing the objects to light
  * @param dimFactor the factor scaling the lighting strength (1 not dimmed)
  * @return the point light that is created */
  public static PointLight addStandardLightingForSurfaceModels(BranchGroup scene, float dimFactor) {
    // The lights affect everything within 1000 units of the origin.
    BoundingSphere bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 1000.0);
    PointLight pLight = new PointLight();
    // Constant attenuation 1 with no linear or quadratic term, so brightness does not fall off
    // with distance.
    pLight.setAttenuation(1.0f, 0.0f, 0.0f);
    // dimFactor scales both lights, e.g. 0.5 gives a point light of 0.225 and an ambient light of
    // 0.25.
    pLight.setColor(new Color3f(0.45f * dimFactor, 0.45f * dimFactor, 0.45f * dimFactor));
    pLight.setPosition(0.0f, 0.0f, 0.0f);
    pLight.setInfluencingBounds(bounds);
    pLight.setCapability(19);
    scene.addChild(pLight);

    Color3f ambientColor = new Color3f(0.5f * dimFactor, 0.5f * dimFactor, 0.5f * dimFactor);
    AmbientLight ambientLightNode = new AmbientLight(ambientColor);
    ambientLightNode.setInfluencingBounds(bounds);
    scene.addChild(ambientLightNode);
    return pLight;
  }

  /** Gets the additional rend buttons this panel uses.
   * @return a list of the buttons related to the rendering panel */
  protected abstract List<AbstractButton> getAdditionalRendButtons();
}
