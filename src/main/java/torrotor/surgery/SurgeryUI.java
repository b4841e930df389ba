/*
 * Builds and drives the surgery-planning screen: a Swing panel whose center area holds three slice
 * viewers, a surface panel and an optional renderer, beside a control panel of collapsible
 * sections that a PanelFiFo opens and closes by index. The constructor wires listeners on the
 * action controller and image controller, then create_GUI builds the viewers, the control panel
 * and a global Ctrl-key dispatcher. Image events drive the data: setImageVisible loads the root
 * bone segment from the SurgeryContainer and builds the segment tree, and moduleChangePerformed
 * sets up renderer state on entering the module and saves and clears it on leaving. The surgical
 * mode toggles stay mutually exclusive through resetSurgeryModeButtons, and the in-progress flags
 * let isReadyToShowModule refuse a module switch while loading is still running.
 */
package torrotor.surgery;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import belsatec.imodule.IRxApplication;
import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.PanelFiFo;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.RxProgressMonitor;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.ImageChangeEvent;
import torrotor.event.ModuleChangeEvent;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.ScrollPanel;
import torrotor.renderer.MouseListenerRenderingSurgery;
import torrotor.renderer.RayTracingPanel;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.ObjectSelectionGroup;
import torrotor.ui.SlicePanel;

import cyrerex.LAFConstants;
import cyrerex.WindowGlue;
import belsatec.uikit.RoundedBorder;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;

import sellemex.iserver.IImagingProxy;
import sellemex.surgery.SegmentRotationEntity;
import sellemex.tools.SurgeryOperators;
import sellemex.tools.TriangleModelCollisionDetector;
import sellemex.types.AnatomicLandmark;
import sellemex.types.CAnnotation;
import sellemex.types.CBoneSegment;
import sellemex.types.CImage;
import sellemex.types.CRxMatrix4d;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.CView3d;
import sellemex.types.ISegmentTreeElem;
import sellemex.types_3d.Model2D;
import sellemex.typesg.View3d;
import sellemex.typesg.ViewAttrib;

public class SurgeryUI extends AbstractUI implements ModuleChangeListener, SliceChangeListener, ActionModeChangeListener, ModelChangeListener {

    private static final long serialVersionUID = 1L;
    private SurgeryCenterPanel m_SurgeryCenterPanel;
    /**
     * Three slice viewers keyed "SX", "SY" and "SZ". Only one is visible at a time, chosen through
     * setVisibleMPRPanel, and getPanel and getSlice map the CubeOrientation direction constants
     * onto them.
     */
    private ScrollPanel m_PanelX;
    private ScrollPanel m_PanelY;
    private ScrollPanel m_PanelZ;
    /**
     * Embedded in the center panel and glued to a separate window by m_windowGlue. Its canvas is
     * initialized on the first entry into the module and re-added on later entries.
     */
    private SurgerySurfacePanel m_SurfacePanel = null;
    private JPanel m_SurgeryToolsPanel;
    private JPanel m_SurgeryToolsLabelPanel;
    private JPanel m_CephMeasPanel;
    private JPanel m_SurfaceMeasPanel = null;
    private JPanel m_PostPlanningPanel;
    private JPanel m_PostPlanningLabelPanel;
    private JPanel m_SurgicalPlanePanel;
    private JToggleButton m_SetOrientationButton;
    private JButton m_ProModelOrderButton;
    private JButton m_ExportToPromodelButton;
    private JButton m_ImportFromProModelButton;
    private JButton m_GenerateReportButton;
    private JToggleButton m_FittingDialogButton;
    private JToggleButton m_AddCephPointButton;
    private JToggleButton m_AutocutButton;
    private JButton selectPlaneSideButton_;
    private JToggleButton m_AddScrewButton;
    JToggleButton m_MoveModeButton;
    JToggleButton m_DrawPlaneButton;
    JToggleButton m_SplintDialogButton;
    private JToggleButton m_ShowOrientationPlanesButton;
    private JToggleButton m_ShowRotationAxisButton;
    private JToggleButton m_ShowGridButton;
    private JToggleButton m_ShowAnalysisButton;
    private JToggleButton m_ShowSegmentTreeButton;
    private JToggleButton m_ShowSegnentsAsSurfaceModelsButton;
    private JToggleButton m_ShowRefCoordinateSystemButton;
    private AbstractButton m_SoftResetButton;
    /**
     * Default overlay transparency on the slider's 0–255 scale. The label shows it as a percentage
     * using integer division, so 123 gives 123*100/255 = 48%.
     */
    private static int m_OverlayTransparencyDefault = 123;
    protected final JSlider m_OverlayTransparencySlider = new JSlider(JSlider.HORIZONTAL, 0, 255, m_OverlayTransparencyDefault);
    protected final JLabel m_OverlayTransparencyLabel = new JLabel(Integer.toString(m_OverlayTransparencyDefault * 100 / 255) + "%");
    protected ChangeListener m_OverlayTransparencySliderChangeListener;
    private SurgerySpinnerPanel m_SpinnerPanel;
    private AutoCutPanel m_AutoCutPanel;
    private JPanel m_ManualCutPanel;
    int m_CenterPanelWidth = 0;
    int m_CenterPanelHeight = 0;
    /** Restoring of the image panels is needed */
    private boolean m_RestoringNeeded = true;

    /**
     * Root of the bone segment tree, loaded by setImageVisible from the SurgeryContainer. It stays
     * null until an image with surgery data has been loaded, and isReadyToShowModule and
     * reloadSegmentListeners check for that.
     */
    private CBoneSegment m_RootSegment;

    HashMap<Integer, SurfaceOverlayModel> m_SurfaceOverlayModels = new HashMap<Integer, SurfaceOverlayModel>();
    ArrayList<Integer> m_AddedSurfaces = new ArrayList<Integer>();
    private SurgeryContainer m_surgeryContainer;
    private IRxApplication m_App;
    
    /**
     * Created by updateSurgeryPlanePanelSize on its first call and reused afterwards; it is shown
     * only while a surgical plane is selected.
     */
    private SurgeryPlaneControlDialog planeControlDialog_ = null;
    /**
     * Built from the container in the constructor and rebuilt from the landmark list on image
     * events 21 and 23 and on model event 40.
     */
    private RotationAxis mandibleRotationAxis_;
    /**
     * Holds the renderer's nerve display state, saved on entering the module because entry
     * switches nerves off, and written back to the renderer on leaving.
     */
    private boolean showNervesInRendering_ = false;
    private SurgeryObjectBrowsers surgeryObjectBrowsers_;
    /**
     * Each of these three flags lets its show toggle be switched on automatically only the first
     * time its object becomes available: orientation planes on image event 21, reference
     * coordinate on 22, rotation axis on 23. After that the user's choice is kept.
     */
    private boolean showOrientationPlanesFirstTime_ = true;
    private boolean showReferenceCoordinateFirstTime_ = true;
    private boolean showMandibleRotationAxisFirstTime_ = true;  
    /**
     * Gate for the splint design button, set through enableSplintButton. While it is false,
     * pressing the button only shows a message asking the user to save and select an operation
     * step.
     */
    private boolean splintDialogEnabled_ = false;
    
    /**
     * Render scale forced on entering the module, and by resetView while this UI is selected. The
     * previous scale is saved in tempRendScale and restored on leaving.
     */
    private static double DEFAULT_SURGERY_REND_SCALE = 0.5d;
    
    /////////////////////////////////////////////////////
    private AnalysisDialog analysisDialog_ = null;
    /**
     * The analysis panel is created once in setImageVisible, and the dialog around it is rebuilt
     * on every module entry. Move mode and the show toggles therefore need a loaded image and at
     * least one module entry before they can use either.
     */
    private AnalysisPanel analysisPanel_ = null;    
    private SegmentTreeDialog segmentTreeDialog_ = null;
    /**
     * The segment tree follows the same lifecycle: the panel is created in setImageVisible, and
     * the dialog is re-created on each module entry.
     */
    private SegmentTreePanel segmentTreePanel_ = null;
    /////////////////////////////////////////////////////
    
    boolean setImageInProgress = false;
    /**
     * These flags, together with setImageInProgress, stay set while image data is loaded, opened
     * or cleared, each inside try/finally. isReadyToShowModule refuses a module switch while any
     * of them is true.
     */
    boolean openImageInProgress = false;
    boolean clearImageInProgress = false;
    
    /** Holds value of property segmentTree. */
    public SegmentTreePanel.SegmentTree m_SegmentTree;
    protected TreeTransferHandler	m_TreeTransferHandler;	
    private WindowGlue m_windowGlue;
    private JButton m_SoftTissueSimulationButton;
    /**
     * Read once from the properties in the constructor. When true, move mode skips the
     * initialization check, and module entry asks for a landmark file instead of checking
     * initialization.
     */
    private boolean isAccuracyMode_ = false;
    
    /**
     * Progress monitor handed in by the module. The first module-change event with id 3 sets it to
     * 100 and drops the reference, so it is completed only once.
     */
    RxProgressMonitor m_initializationProgressMonitor;

    public SurgeryUI(Frame owner, boolean enableRenderer, RendererPanelRT rendererPanel, Img3DModule module, ImageController imageController, ActionController actionController, IImagingProxy imagingProxy, IRxApplication app, RxProgressMonitor initializationProgressMonitor) {
        super(owner, imageController.getSurgeryOrientations(), enableRenderer, rendererPanel, module, imageController, actionController);
        m_App = app;
        m_initializationProgressMonitor = initializationProgressMonitor;
        
        isAccuracyMode_ = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_ACCURACY_TEST_MODE);
        
        // The container comes from the action controller and is given a back reference to this UI.
        m_surgeryContainer = m_Controller.getSurgeryContainer();
        m_surgeryContainer.setSurgeryUI(this);
        
        m_Controller.addModelChangeListener(m_SurfacePanel);     
        mandibleRotationAxis_ = new RotationAxis(m_surgeryContainer);
        m_Controller.addAnatomicLandmarkCollectionChangeListener(this);  
        // m_PanelFiFo, the object browsers and the surface panel have to exist before create_GUI
        // runs. The control panel sections register in the FiFo by index, and the ceph, surface
        // and plane panels are built from the browsers.
        m_PanelFiFo = new PanelFiFo(true);
        surgeryObjectBrowsers_ = new SurgeryObjectBrowsers(this, m_surgeryContainer, m_Img3DModule, m_Controller);
        m_SurfacePanel = new SurgerySurfacePanel(this, m_Controller);
        create_GUI();
        // m_SpinnerPanel and the plane browser only come into existence inside create_GUI, so they
        // can be registered as landmark listeners only after it returns.
        m_Controller.addAnatomicLandmarkCollectionChangeListener(m_SpinnerPanel);
        m_Controller.addAnatomicLandmarkCollectionChangeListener(surgeryObjectBrowsers_.getSurgicalPlaneObjectBrowser());
        updateLocalSettingsState();
        // m_Selected starts false. It turns true only when a module-change event reports entry
        // into this UI's key.
        m_Selected = false;
        RayTracingPanel rayTrackingPanel = module.getRayTracingPanel();
        rayTrackingPanel.setSurgeryUI(this);
    }

    public Img3DModule getModule() {
        return m_Img3DModule;
    }

    @Override
    public String getUIKey() {
        // The key "SU" identifies this UI in every listener registration and controller call; the
        // slice viewers use "SX", "SY" and "SZ".
        return "SU";
    }  

    public RotationAxis getMandibleRotationAxis() {
        return mandibleRotationAxis_;
    }

    public boolean isMandibleRotationAxisEnabled() {
        return mandibleRotationAxis_.isEnabled();
    }

    /**
     * Only message type 1 is handled. If both condylion landmarks exist and are defined, it warns
     * that a saved position must be active before the slider moves; otherwise it reports the
     * rotation axis as undefined. Any other type does nothing.
     */
    public void launchMessageDialog(int messageType) {
        // Check if cephalometric points are set
        AnatomicLandmark condylion_left = m_Controller.getLandmarkOfType(AnatomicLandmark.Type.LEFT_CONDYLION);
        AnatomicLandmark condylion_right = m_Controller.getLandmarkOfType(AnatomicLandmark.Type.RIGHT_CONDYLION);
  
        if (messageType == 1) {
            if (condylion_left != null && condylion_right != null
                    && !condylion_left.isUndefined() && !condylion_right.isUndefined()) {
                String message = "The saved position must be selected active before adjusting the slider.";
                JOptionPane.showMessageDialog(m_DialogOwner, message, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);                
            } else {
                String message =
                        "Mandible rotation axis is undefined.\nPlease define the axis by adding \nCondylion Left (CoL) and Condylion Right (CoR) cephalometric points.";
                JOptionPane.showMessageDialog(m_DialogOwner, message, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }

    public SurgeryObjectBrowsers getSurgeryObjectBrowsers() {
        return surgeryObjectBrowsers_;
    }
    
    /**
     * Adds an annotation change listener.
     */
    public void  addAnnotationListener(AnnotationChangeListener listener)  {
        m_Controller.addAnnotationChangeListener(getUIKey(), listener);
    }
    
    /**
     * Lays the UI out horizontally, creates the maximize and restore actions handed to the
     * renderer, registers listeners, and builds the three slice viewers, the center panel and the
     * control panel, in that order.
     */
    private void create_GUI() {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));        
        setBackground(Color.BLACK);
        // The restore action passes stillNeeded as true, so restoring leaves m_RestoringNeeded set
        // and later restores keep running.
        m_ActionRestore =  new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                restorePanels(false, true);
            }
        };
        
        m_ActionMaxR =  new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                maximizeR();
            }
        };

        // This UI listens to slice and mode changes under its own key. sliceChangePerformed
        // ignores slice events, while mode events with id 46 restore the panels.
        m_Controller.addSliceChangeListener(getUIKey(), this);
        m_Controller.addModeChangeListener(getUIKey(), this);
        
        if (m_RendereringEnabled) {
            // Check for Java3D. Wrap the code in try/catch. If Java3D
            // is not present, switchable renderer should not be included.            
            try {
                // Class.forName throws when the Java3D class is absent, so the renderer's listener
                // wiring is skipped and only logged. Catching Throwable also covers linkage errors
                // raised during loading.
                Class.forName("javax.media.j3d.Canvas3D");                
                m_RendererPanel.addMaximizeButton(m_ActionMaxR, m_ActionRestore);                
                m_Controller.addSliceChangeListener(getUIKey(), m_RendererPanel);
                m_Controller.addModeChangeListener(getUIKey(), m_RendererPanel);
                m_Controller.addAnnotationChangeListener(getUIKey(), m_RendererPanel);
                m_ImageController.addImageChangeListener(m_RendererPanel);
                m_Controller.addAnatomicLandmarkCollectionChangeListener(m_RendererPanel);
            } catch (Throwable t) {
                RxLogWriter.LOG.debug("Java3D Init Error");
                RxLogWriter.LOG.error(t);                
            }
        }
        
        // Only the X viewer starts visible, which matches the initial currentMPRPanel_ value "SX".
        m_PanelX = new ScrollPanel(this, m_ImageController, m_Controller, "SX");
        m_PanelX.setBackground(Color.BLACK);
        m_PanelX.resetImageCaches();
        m_PanelX.setVisible(true);
        
        m_PanelY = new ScrollPanel(this, m_ImageController, m_Controller, "SY");
        m_PanelY.setBackground(Color.BLACK);
        m_PanelY.resetImageCaches();
        m_PanelY.setVisible(false);
        
        m_PanelZ = new ScrollPanel(this, m_ImageController, m_Controller, "SZ");
        m_PanelZ.setBackground(Color.BLACK);
        m_PanelZ.resetImageCaches();
        m_PanelZ.setVisible(false);
        
        m_SurgeryCenterPanel = new SurgeryCenterPanel(this);
        m_SurgeryCenterPanel.setVisible(true);
        
        createControlPanel();

        // Registered on the application-wide focus manager, so it sees key events for every
        // window. Each shortcut fires only on the press of Ctrl plus its key, with no modal dialog
        // open and this UI on screen. Returning true consumes the event so the focused component
        // never gets it; every other key returns false and passes on.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
                @Override
                public boolean dispatchKeyEvent(KeyEvent ke) {
                    if (ke.getKeyCode() == KeyEvent.VK_S && ke.isControlDown() && ke.getID() == KeyEvent.KEY_PRESSED && !UITools.isModalDialogShowing() && SurgeryUI.this.isShowing()) {
                        RxLogWriter.LOG.debug("SAVE clicked in surgeryUI");
                        prepareSave();
                        return true;
                     }
                    if (ke.getKeyCode()==KeyEvent.VK_R && ke.isControlDown() && ke.getID()==KeyEvent.KEY_PRESSED && !UITools.isModalDialogShowing() && SurgeryUI.this.isShowing()) {
                        RxLogWriter.LOG.debug("REFRESH clicked in surgeryUI");
                        refreshTreeNow();
                        return true;
                     }
                    if (ke.getKeyCode()==KeyEvent.VK_X && ke.isControlDown() && ke.getID()==KeyEvent.KEY_PRESSED && !UITools.isModalDialogShowing() && SurgeryUI.this.isShowing()) {
                        RxLogWriter.LOG.debug("CLEAR TREE SELECTIONS clicked in surgeryUI");
                        clearTreeSelection();
                        return true;
                     }
                    if (ke.getKeyCode()==KeyEvent.VK_Q && ke.isControlDown() && ke.getID()==KeyEvent.KEY_PRESSED && !UITools.isModalDialogShowing() && SurgeryUI.this.isShowing()) {
                        RxLogWriter.LOG.debug("REMOVE / DELETE ANNOTATIONS clicked in surgeryUI");
                        removeAnnotations();
                        return true;
                     }
                    
                    return false;
                }
            });
        
        add(m_SurgeryCenterPanel);
        setBackground(Color.BLACK);
    }
    
    /**
     * Builds the side panel in a fixed order: adjust at FiFo index 0, rendering at 1 (only when a
     * renderer panel exists), surgical tools at 2, post planning at 3, and the object browser at
     * 4. The mode buttons and openObjectBrowserPanel rely on these indices.
     */
    private void createControlPanel() {        
        m_ControlPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_ControlPanel.setBackground(LAFConstants.grey7);
        Border inner = new RoundedBorder(10,1.5f,LAFConstants.TOOLBAR_BORDER_DARK);
        Border outer = BorderFactory.createEmptyBorder(0, 3,0,2);        
        m_ControlPanel.setBorder(BorderFactory.createCompoundBorder(outer, inner));

        // registration of the control panel in Img3DModule
        m_Img3DModule.setControlPanel(getUIKey(), m_ControlPanel);   
        RomexisToolBar.registerMainToolBar(m_ControlPanel, RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_SURGERY, "3D Surgery");
        
        int fifoIndex=0;
                
        m_AdjustPanel = createAdjustPanel();
        m_AdjustPanel = UITools.wrapInStrutPanel(m_AdjustPanel);
        
        m_AdjustLabelPanel = getExpandLabelPanel(ResImg3D.L_ADJUST, true);
        
        // Pressing a label closes an open section; a closed section opens only when an image is
        // available. Both paths end by reopening FiFo index 4, the object browser. The same
        // pattern repeats for every section below.
        m_AdjustLabelPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                if (m_AdjustPanel.isVisible()) {
                    m_PanelFiFo.close(0);
                } else {
                    if (m_ImageController.imageAvailable()) {
                        m_PanelFiFo.open(0);
                    }
                }
                openObjectBrowserPanel();   
            }
        });
                
        // Registered at index 0, the index that resetSurgeryModeButtons and the move mode action
        // open and close.
        m_PanelFiFo.addElement(0, m_AdjustPanel, m_AdjustLabelPanel, 10, false);
        m_AdjustPanel.setVisible(false);         
        m_ControlPanel.add(m_AdjustLabelPanel);
        m_ControlPanel.add(m_AdjustPanel);        
        m_ControlPanel.add(Box.createVerticalStrut(2));
                       
        if (m_RendererPanel != null) {
            m_RendLabelPanel = getExpandLabelPanel(ResImg3D.L_3D_RENDERING,true);
            m_RendPanel = createRendCntlPanel(true);        
            m_RendSettingsSelectionPanel = createRendSettingsSelectionCombo();
            
            m_RendPanel = UITools.wrapInStrutPanel(m_RendPanel);
            m_RendLabelPanel.addMouseListener(new MouseAdapter() {
                 @Override
                 public void mousePressed(MouseEvent me) {
                    if (m_RendPanel.isVisible()) {
                        m_PanelFiFo.close(1);
                    } else {
                        if (m_ImageController.imageAvailable()) {
                            m_PanelFiFo.open(1);
                        }
                    }
                    openObjectBrowserPanel();
                 }
            });
            m_PanelFiFo.addElement(1, m_RendPanel, m_RendLabelPanel, 10, false);
            m_RendPanel.setVisible(false);            
             m_ControlPanel.add(m_RendLabelPanel);
             m_ControlPanel.add(m_RendPanel);        
             m_ControlPanel.add(Box.createVerticalStrut(2));
        }
        
        m_SurgeryToolsPanel = createSurgicalToolsPanel();
        m_SurgeryToolsLabelPanel = getExpandLabelPanel(ResImg3D.L_SURGERY_SURGICAL_TOOLS,true);
        
        m_SurgeryToolsLabelPanel.addMouseListener(new MouseAdapter() {
             @Override
             public void mousePressed(MouseEvent me) {
                if (m_SurgeryToolsPanel.isVisible()) {
                       m_PanelFiFo.close(2);
                } else {
                    if (m_ImageController.imageAvailable()) {
                        m_PanelFiFo.open(2);   
                    }
                }
                openObjectBrowserPanel();
             }
        });
        m_PanelFiFo.addElement(2, m_SurgeryToolsPanel, m_SurgeryToolsLabelPanel, 10, false);
        // Unlike the adjust and rendering sections, this section and the post-planning section
        // start visible.
        m_SurgeryToolsPanel.setVisible(true);
        m_ControlPanel.add(m_SurgeryToolsLabelPanel);
        m_ControlPanel.add(m_SurgeryToolsPanel);
        m_ControlPanel.add(Box.createVerticalStrut(2));
        
        m_PostPlanningPanel = createPostPlanningPanel();
        m_PostPlanningPanel = UITools.wrapInStrutPanel(m_PostPlanningPanel);
        m_PostPlanningLabelPanel = getExpandLabelPanel(ResImg3D.L_SURGERY_POST_PLANNING,true);
        
        m_PostPlanningLabelPanel.addMouseListener(new MouseAdapter() {
             @Override
             public void mousePressed(MouseEvent me) {
                if (m_PostPlanningPanel.isVisible()) {
                    m_PanelFiFo.close(3);
                } else {
                    if (m_ImageController.imageAvailable()) {
                        m_PanelFiFo.open(3);
                    }
                }
                openObjectBrowserPanel();
             }
        });
        m_PanelFiFo.addElement(3, m_PostPlanningPanel, m_PostPlanningLabelPanel, 10, false);
        m_PostPlanningPanel.setVisible(true);
        m_ControlPanel.add(m_PostPlanningLabelPanel);
        m_ControlPanel.add(m_PostPlanningPanel);
        m_ControlPanel.add(Box.createVerticalStrut(2));
        
        addObjectBrowserGroup(4);  
    }

    @Override
    protected JPanel createAdjustPanel() {
        // Builds the window, level, sharpen and overlay transparency sliders plus the adjust
        // buttons, then installs the change listeners. The initial values are set only after the
        // listeners are attached; setOverlayTransparency detaches its own listener while setting,
        // so its initial value does not reach the container.
        JPanel adjustPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        adjustPanel.setOpaque(false);
        adjustPanel.setBackground(LAFConstants.grey7);
        adjustPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);        
        
        //PARENT PANEL FOR SLIDER RELATED ELEMENTS
        JPanel panel = createAdjustPanelSliders();
        
        // return a SliderPanelWithLabel
        JPanel overlayTransparencyPanel = PanelFactory.createSliderPanel("d_adjust_overlay.png", m_OverlayTransparencySlider, m_OverlayTransparencyLabel);
                
        m_OverlayTransparencyLabel.setFont(PanelFactory.m_SmallFont);
        m_OverlayTransparencyLabel.setForeground(LAFConstants.GREY0);
        m_OverlayTransparencyLabel.setOpaque(false);
        
        m_OverlayTransparencySlider.setEnabled(true);
        m_OverlayTransparencySlider.setToolTipText(ResImg3D.TIP_ADJUST_OVERLAY_TRANSPARENCY);
        m_OverlayTransparencySlider.setOpaque(false);
        UsageTrackingTools.registerSlider(m_OverlayTransparencySlider, "ResImg3D.TIP_ADJUST_OVERLAY_TRANSPARENCY");
                
        JPanel buttonPanel = createAdjustButtonPanel(RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_SURGERY, RomexisToolBar.TOOLBAR_SUB_3DIMAGING_SURGERY_S1);
              
        buttonPanel.setAlignmentX( JPanel.CENTER_ALIGNMENT );
        panel.add(Box.createRigidArea(new Dimension(0,2)));
        panel.add(overlayTransparencyPanel);
        adjustPanel.add(panel);
        adjustPanel.add(Box.createRigidArea(new Dimension(0,14)));        
        adjustPanel.add(buttonPanel);
        
        // Window change: takes the window from the label update, keeps the controller's current
        // level, rebuilds the lookup table and announces the change. The level listener below does
        // the same with the roles swapped.
        m_WindowSliderChangeListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                int window = updateWindowLabel();
                int level = m_ImageController.getLevelValue();                
                m_ImageController.updateLookupTable(window, level);
                m_ImageController.lookupTableChanged();
            }
        };
        m_WindowSlider.addChangeListener(m_WindowSliderChangeListener);
                
        m_LevelSliderChangeListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                int level = updateLevelLabel();
                int window = m_ImageController.getWindowValue();
                m_ImageController.updateLookupTable(window, level);
                m_ImageController.lookupTableChanged();
            }
        };
        m_LevelSlider.addChangeListener(m_LevelSliderChangeListener);
                
        m_SharpenSliderChangeListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                int sharpen = updateSharpenLabel();
                m_ImageController.setSharpen(sharpen);
                m_ImageController.lookupTableChanged();                
            }
        };
        m_SharpenSlider.addChangeListener(m_SharpenSliderChangeListener);

        // Overlay transparency goes to the SurgeryContainer rather than the image controller;
        // after that the lookup-table change is announced.
        m_OverlayTransparencySliderChangeListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                int overlayTransparency = updateOverlayTransparencyLabel();
                m_surgeryContainer.setTransparency(overlayTransparency);
                m_ImageController.lookupTableChanged();
            }
        };
        m_OverlayTransparencySlider.addChangeListener(m_OverlayTransparencySliderChangeListener);
        
        // Defaults are divided by 16 before they reach the sliders, the same scaling the id 6
        // image event uses, so a default window of 4000 becomes 250.
        setWindow(m_ImageController.getDefaultWindow()/16);
        setLevel(m_ImageController.getDefaultLevel()/16);
        setSharpen(m_ImageController.getDefaultSharpen());
        setOverlayTransparency(m_OverlayTransparencyDefault);
        return adjustPanel;
    }
    
    @Override
    protected JPanel createAdjustButtonPanel(int a, int b) {
        // The toolbar IDs passed to the toolbar factory are fixed constants, not the two int
        // parameters.
        Action action = null;        
        boolean isModeButton = true;
        boolean toggleButton = true;
        
        LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();
        
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Zoom mode follows the toggle. The button starts selected, and
                // resetSurgeryModeButtons and resetView both switch zoom mode back on.
                m_Controller.setZoomMode(getUIKey(), ((AbstractButton)e.getSource()).isSelected());
            }
        };
        AbstractButton button = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_zoom.png"), ResImg3D.loadIcon("i_zoom_s.png"), null, ResImg3D.TIP_ZOOM_MODE, toggleButton, "ResImg3D.TIP_ZOOM_MODE");
        m_ButtonZoom = (JToggleButton)button;
        m_ButtonZoom.setSelected(true); // selected by default
        buttonList.add(button);
                
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onResetOrientation();
            }
        };
        isModeButton = false;
        m_SoftResetButton = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_soft_reset.png"), ResImg3D.loadIcon("i_soft_reset_s.png"), null, ResImg3D.L_RESET_ORIENTATION, false, "ResImg3D.L_RESET_ORIENTATION");
        m_SoftResetButton.setSelected(false);
        
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onHistogramDialog();
            }
        };
        button = ButtonFactory.createButton(action, ResImg.loadIcon("i_measure_histogram.png"), ResImg.loadIcon("i_measure_histogram_s.png"), null, ResImg.L_TB_3DH_ADJUST_LEVELS, toggleButton, "ResImg.L_TB_3DH_ADJUST_LEVELS");
        button.setSelected(false);
        m_HistogramDlgButton = (JToggleButton) button;
        buttonList.add(button);
         
        int buttonsPerRow = 6;
        JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);        
        buttonPanel.setOpaque(false); 
        
        // SELECT PANEL BACKGROUND COLOR
        buttonPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        buttonPanel.setAlignmentX( JPanel.CENTER_ALIGNMENT );
        // The section title string is appended to the inherited m_PopupButtonList, followed by the
        // section's buttons.
        m_PopupButtonList.add(new String(ResImg3D.L_ADJUST));
        m_PopupButtonList.addAll(buttonList);
        JPanel tbg0 = RomexisToolBar.createToolBarPanel(ResImg3D.L_ADJUST, buttonList, -buttonsPerRow, RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_SURGERY, RomexisToolBar.TOOLBAR_SUB_3DIMAGING_SURGERY_S1, true, false);
        buttonPanel.add(tbg0);        
        return buttonPanel;
    }
    
    /**
     * The combo index is stored as the ray-tracing panel's m_RendQual, so the four labels map to 0
     * through 3 and the current value preselects the entry.
     */
    protected JPanel createRendResolutionPanel() {
        String[] quality_vals = new String[] { "Low quality", "Normal quality", "High quality", "Very high quality" };        
        final JComboBox quality = new JComboBox(quality_vals);        
        quality.setSelectedIndex(m_RendererPanel.getRayTracingPanel().m_RendQual);
        quality.setEditable(false);
        quality.setEnabled(true);
        LayoutTools.setComponentSize(quality, m_ControlPanelWidth-30, 22);
        quality.setVisible(true);
        quality.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Index 0 turns preview off and renders with divisor 1. Every other index sets
                // divisor 2 and leaves the preview flag as it was; the raytrace is then redone.
                m_RendererPanel.getRayTracingPanel().m_RendQual = quality.getSelectedIndex();                
                if (m_RendererPanel.getRayTracingPanel().m_RendQual == 0) {
                    m_RendererPanel.getRayTracingPanel().m_DoPreview = false;
                    m_RendererPanel.getRayTracingPanel().m_Divisor = 1;
                } else {
                    m_RendererPanel.getRayTracingPanel().m_Divisor = 2;
                }                
                m_RendererPanel.updateRaytracing();
            }
        });
        
        JPanel wrapper = new JPanel();
        wrapper.setLayout( new BoxLayout(wrapper, BoxLayout.X_AXIS));
        wrapper.setOpaque(false);        
        Border outer = BorderFactory.createEmptyBorder(4,8,4,8);
        
        wrapper.setBorder(BorderFactory.createCompoundBorder(outer, RoundedBorder.createRoundedBorder(8,4.0f,Color.WHITE,null)));
        quality.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
        wrapper.add(quality);
        return wrapper;
    }
    
    /**
     * Each slice viewer is registered as a listener of the given segment, so all three follow
     * changes to it.
     */
    public void addSlicePanelsToSegmentChangeListener(CBoneSegment segment) {
        m_PanelX.addPanelToSegmentChangeListener(segment);
        m_PanelY.addPanelToSegmentChangeListener(segment); 
        m_PanelZ.addPanelToSegmentChangeListener(segment);
    }
    
    /**
     * Creates the ceph, surface and plane browser panels, the manual cut panel, the spinner panel
     * and the auto-cut panel, all hidden and stacked under the tools toolbar. The mode buttons
     * later choose which one shows.
     */
    protected JPanel createSurgicalToolsPanel() {
        m_CephMeasPanel = createCephPanel();
        m_SurfaceMeasPanel = createSurfacePanel(); 
        m_SurgicalPlanePanel = createSurgeryPlanePanel();
        
        // Switches the controller into plane-side selection. updateSurgeryPlanePanelSize later
        // checks this button's selection to switch draw-plane mode back on.
        AbstractAction action = new AbstractAction("Select plane side to cut", null) {
            @Override
            public void actionPerformed(ActionEvent e) {
                m_Controller.setSelectPlaneSideMode(getUIKey(), true);
            }
        };
        selectPlaneSideButton_ = new JButton(action);
        selectPlaneSideButton_.setAlignmentX(JButton.CENTER_ALIGNMENT);
        selectPlaneSideButton_.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        selectPlaneSideButton_.setOpaque(false);
        
        m_ManualCutPanel = new JPanel();
        m_ManualCutPanel.setLayout(new BoxLayout(m_ManualCutPanel, BoxLayout.Y_AXIS));
        m_ManualCutPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        m_ManualCutPanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
        m_ManualCutPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_ManualCutPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
        m_ManualCutPanel.add(Box.createVerticalStrut(8));
        m_ManualCutPanel.add(selectPlaneSideButton_);
        m_ManualCutPanel.add(Box.createVerticalStrut(8));
        
        m_SpinnerPanel = new SurgerySpinnerPanel(this, new Dimension(m_ControlPanelWidth, 100), m_ImageController);
        // m_RendererPanel has to be non-null at this point; the renderer is handed the spinner
        // panel here.
        m_RendererPanel.setSurgerySpinnerPanel(m_SpinnerPanel);
        
        //PANEL WHICH HOLDS THE SURGICAL TOOLS M_SURGERYTOOLSPANEL
        JPanel toolsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);  
        toolsPanel.setOpaque(false);
        toolsPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        toolsPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
        // The wrapped panel replaces the local one, so the later adds go into whatever
        // wrapInStrutPanel returned, and that panel is also the return value.
        toolsPanel = UITools.wrapInStrutPanel(toolsPanel);
        
        //PARENT PANEL FOR THE SURGICAL TOOLS RELATED BUTTONS
        JPanel buttonPanel = createSurgicalToolsButtonPanel();    
        
        m_AutoCutPanel = new AutoCutPanel(m_RendererPanel, m_Controller, this, new Dimension(m_ControlPanelWidth, 100));
        
        //ADJUST THE SIZES OF THE NESTED PANELS FOR LATER VISIBILITY ADJUSTMENTS
        m_CephMeasPanel.setVisible(false);
        m_SurfaceMeasPanel.setVisible(false);
        m_AutoCutPanel.setVisible(false);
        m_SpinnerPanel.setVisible(false);
        m_ManualCutPanel.setVisible(false);
        m_SurgicalPlanePanel.setVisible(false);
        
        //ADD CONTROL ELEMENTS TO THE TOOL PANEL
        toolsPanel.add(Box.createVerticalStrut(8)); 
        toolsPanel.add(buttonPanel);        
        toolsPanel.add(Box.createVerticalStrut(4));
        toolsPanel.add(m_AutoCutPanel);
        toolsPanel.add(m_SurgicalPlanePanel);
        toolsPanel.add(m_ManualCutPanel);
        toolsPanel.add(m_SpinnerPanel);
        toolsPanel.add(m_CephMeasPanel);
        toolsPanel.add(m_SurfaceMeasPanel);
        buttonPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
        return toolsPanel;
    }
    
    /**
     * Builds the mutually exclusive mode toggles. Each action calls resetSurgeryModeButtons with
     * the button and its new state. The state is read before the call, so clearing every mode
     * inside that method does not lose the click, and the button is set back to that state at the
     * end.
     */
    protected JPanel createSurgicalToolsButtonPanel() {        
        Action action = null;        
        boolean isModeButton = true;
        boolean toggleButton = true;
        
        LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();
        JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);        
        
        isModeButton = false;
        toggleButton = true;
        
        //BUTTON: ADD LANDMARK POINT
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                AbstractButton b = (AbstractButton) e.getSource();
                resetSurgeryModeButtons(b, b.isSelected());
                m_Controller.setCephPointMeasureMode(getUIKey(), b.isSelected());
                // Landmark adding and point measurement follow the toggle. On selection the ceph
                // points, measurements and surface points are shown, and both browser panels
                // appear.
                m_Controller.setUserDefinedLandmarkAddingEnabled(b.isSelected());
                    
                if (b.isSelected()) {
                    m_Controller.setShowCephPoints(true, true);
                    m_Controller.setShowLandmarkPointMeasurements(true, true);
                    m_Controller.setShowSurfacePoints(true, false);
                    m_CephMeasPanel.setVisible(true);
                    m_SurfaceMeasPanel.setVisible(true);
                    // When nothing is selected in either landmark list, the next undefined
                    // landmark is picked and the view turned toward it; otherwise the two browsers
                    // only refresh.
                    if (m_Controller.getSelectedLandmark(0)==null && m_Controller.getSelectedLandmark(1)==null) {
                        trySelectNextUndefinedLandmark();
                    } else {
                        surgeryObjectBrowsers_.updateCephPointObjectBrowser();
                        surgeryObjectBrowsers_.updateSurfacePointObjectBrowser();
                    }
                }
            }
        };
        m_AddCephPointButton = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_measurements_point.png"), ResImg3D.loadIcon("i_measurements_point_s.png"), null, ResImg3D.TIP_ADD_CEPH_POINT, toggleButton, "ResImg3D.TIP_ADD_CEPH_POINT");
        m_AddCephPointButton.setSelected(false);
        buttonList.add(m_AddCephPointButton);

        // BUTTON: DEFINE NATURAL HEAD ORIENTATION
        isModeButton = false;
        toggleButton = true;
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                AbstractButton b = (AbstractButton) e.getSource();
                resetSurgeryModeButtons(b, b.isSelected());
                if (b.isSelected()) {
                    // The orientation dialog runs on its own thread, and that thread clears this
                    // toggle once the dialog returns.
                    launchHeadOrientationDialog();
                }                    
            }
        };
        m_SetOrientationButton = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_orientation_dialog_32.png"), ResImg3D.loadIcon("i_orientation_dialog_32_s.png"), null, ResImg3D.TIP_SET_ORIENTATION, toggleButton, "ResImg3D.TIP_SET_ORIENTATION");
        m_SetOrientationButton.setSelected(false); // untoggled by default
        buttonList.add(m_SetOrientationButton);
        
        // Button: INITIALIZE AUTOMATIC CUTTING TEMPLATES
        isModeButton = false;
        toggleButton = true;
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                AbstractButton b = (AbstractButton) e.getSource();
                resetSurgeryModeButtons(b, b.isSelected());

                //IF NOT INITIALIZATION DONE, NOTIFY USER AND STOP HERE
                if (!checkIfInitIsDone("initialize automatic cutting templates")) {
                    b.setSelected(false);
                    return;
                }
          
                if (b.isSelected()) {
                    // checkIfEnabled receives every landmark (list index -1). A result of -1 or 0
                    // means the landmarks are insufficient: a warning shows, the toggle clears,
                    // and nothing is initialized.
                    int enable = -1;
                    m_AutoCutPanel.resetOsteotomies();
                    enable = m_AutoCutPanel.checkIfEnabled(m_Controller.getAnatomicLandmarks(-1));
                    if (enable == -1 || enable == 0) {
                        JOptionPane.showMessageDialog(m_DialogOwner, "Anatomical landmarks must be set to initialize automatic cutting templates.", ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
                        m_AutocutButton.setSelected(false);
                        return;
                    }
                    // segmentTreePanel_ has to exist here, which is the case once setImageVisible
                    // has run with a loaded root segment.
                    m_AutoCutPanel.init(m_surgeryContainer, segmentTreePanel_.getTreeTransferHandler());
                    // Orientation planes, reference coordinate, rotation axis and the XYZ planes
                    // are hidden and their toggles cleared, so only the cutting templates remain
                    // in view.
                    m_RendererPanel.setShowHeadOrientationPlanes(false, false);
                    m_ShowOrientationPlanesButton.setSelected(false);
                    m_RendererPanel.setShowSurgeryReferenceCoordinate(null, false, false);
                    m_ShowRefCoordinateSystemButton.setSelected(false);
                    m_RendererPanel.setShowRotationAxis(false, false);
                    m_ShowRotationAxisButton.setSelected(false);
                    m_ButtonXYZPlane.setSelected(false);
                    updateRenderingPlaneVisibility();
        
                    // show the initial position
                    CImage initialPositionOpStepCImage = m_surgeryContainer.getOpStepCImage(6);
                    // The op step stored under 6 is selected and loaded if it exists; without it
                    // the current data stays as it is.
                    if (initialPositionOpStepCImage != null) {
                        m_surgeryContainer.setSelectedOpStepCImage(initialPositionOpStepCImage);
                        loadOperationStepStateToCurrentData(initialPositionOpStepCImage);
                    }
                    m_AutoCutPanel.setVisible(b.isSelected());
                    m_Controller.setShowRootPoints(true, true);
                    m_RendererPanel.setMode(1);
                    m_Controller.setModifyCuttingPlanesMode(getUIKey(), true);            
                    m_AutoCutPanel.attachPlanes();
                } else {
                    // Deselecting closes auto-cut mode; resetSurgeryModeButtons also closes it
                    // when another mode takes over.
                    m_AutoCutPanel.closeAutoCutMode();
                }
            }
        };
        m_AutocutButton = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_auto_cut.png"), ResImg3D.loadIcon("i_auto_cut_s.png"), null, "Automatic cutting", toggleButton, "Automatic cutting");
        m_AutocutButton.setSelected(false);
        buttonList.add(m_AutocutButton);
        
        // DRAW CUTTING PLANE BUTTON
        isModeButton = false;
        toggleButton = true;
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                AbstractButton b = (AbstractButton) e.getSource();
                resetSurgeryModeButtons(b, b.isSelected());
                
                m_Controller.setDrawPlaneMode(getUIKey(), b.isSelected());
            }
        };
        m_DrawPlaneButton = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_man_cut.png"), ResImg3D.loadIcon("i_man_cut_s.png"), 
                                                                       null, ResImg3D.TIP_DRAW_PLANE, toggleButton, "ResImg3D.TIP_DRAW_PLANE");
        m_DrawPlaneButton.setSelected(false);
                
        //BUTTON: IMPORT TARGET OCCLUSION (FITTING)
        action = new AbstractAction() {         
            @Override
            public void actionPerformed(ActionEvent e) {
                AbstractButton b = (AbstractButton)e.getSource();
                resetSurgeryModeButtons(b, b.isSelected());
                                
                //IF NOT INITIALIZATION DONE, NOTIFY USER AND STOP HERE
                if (!checkIfInitIsDone("import target occlusion")) {
                    b.setSelected(false);
                    return;
                }
                                
                if (b.isSelected()) {
                    launchFittingDialog();                    
                }
                // The fitting toggle acts as a momentary button: it is cleared after the dialog
                // call, whether or not the dialog opened.
                b.setSelected(false);
            }
        };
        m_FittingDialogButton = (JToggleButton) ButtonFactory.createButton(action, 
                                                                           ResImg3D.loadIcon("i_imp_planscan.png"), 
                                                                           ResImg3D.loadIcon("i_imp_planscan_s.png"), 
                                                                           null, 
                                                                           "Import Target Occlusion", 
                                                                           true, 
                                                                           "Import Target Occlusion");
        
        buttonList.add(m_FittingDialogButton);
        
        // BUTTON: MOVE BONE SEGMENTS
        isModeButton = false;
        toggleButton = true;
        
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                AbstractButton b = (AbstractButton) e.getSource();
                resetSurgeryModeButtons(b , b.isSelected());

                // IF NOT INITIALIZATION DONE, NOTIFY USER AND STOP HERE
                if (!(isAccuracyMode_) && !checkIfInitIsDone("move bone segments")) {
                    b.setSelected(false);
                    return;
                }
                
                m_Controller.setMoveMode(getUIKey(), b.isSelected());
                // Entering move mode hides the orientation planes, rotation axis and reference
                // coordinate, prepares the spinner panel, and shows the analysis dialog for the
                // selected rotation entity. analysisPanel_ and analysisDialog_ must already exist
                // at this point.
                if (b.isSelected()) {
                    m_RendererPanel.setShowHeadOrientationPlanes(false, false);
                    m_ShowOrientationPlanesButton.setSelected(false);
                    m_RendererPanel.setShowRotationAxis(false, false);
                    m_ShowRotationAxisButton.setSelected(false);
                    m_RendererPanel.setShowSurgeryReferenceCoordinate(m_RootSegment, false, false);
                    m_ShowRefCoordinateSystemButton.setSelected(false);
                    m_SpinnerPanel.initMoveModePanel();
                    analysisPanel_.updateLandmarkMovementDialog();
                    analysisDialog_.setDialogVisible(m_SpinnerPanel.getSelectedSegmentRotationEntity(), true);
                    m_ShowAnalysisButton.setSelected(true);
                    m_SpinnerPanel.setVisible(true);
                } else { 
                    // Leaving move mode hides the analysis dialog, the spinner panel and the
                    // measurement grid, and clears their toggles.
                    analysisDialog_.setDialogVisible(null, false); // hide dialog
                    m_ShowAnalysisButton.setSelected(false);
                    m_SpinnerPanel.setVisible(false);
                    m_ShowGridButton.setSelected(false);
                    m_RendererPanel.setShowMeasurementGrid(m_ShowGridButton.isSelected());
                }
                
                // The adjust section at FiFo index 0 closes while the spinner panel is visible.
                // Otherwise it reopens, but only if an image is loaded.
                if (m_SpinnerPanel.isVisible()) {
                    m_PanelFiFo.close(0);
                } else {
                    if (m_ImageController.imageAvailable()) {
                        m_PanelFiFo.open(0);
                    }
                }

                // Both ray-tracing flags are set before update() is called, so that update sees
                // the new mode.
                m_RendererPanel.m_RayTracingPanel.m_NeedToUpdateJava3D = true;
                m_RendererPanel.m_RayTracingPanel.m_NeedToTrace = true;

                m_RendererPanel.update();
            }
        };
        m_MoveModeButton = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_gimball_32.png"), ResImg3D.loadIcon("i_gimball_32_s.png"), null, ResImg3D.TIP_SET_MOVE_MODE, toggleButton, "ResImg3D.TIP_SET_MOVE_MODE");
        m_MoveModeButton.setSelected(false);
        
        buttonList.add(m_MoveModeButton);

        int buttonsPerRow = 6;
        JPanel tbg0 = RomexisToolBar.createToolBarPanel(ResImg3D.L_SURGERY_SURGICAL_TOOLS, buttonList, -buttonsPerRow, RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_SURGERY, RomexisToolBar.TOOLBAR_SUB_3DIMAGING_SURGERY_S3, true, false);
        buttonPanel.add(tbg0);
        buttonPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        buttonPanel.setOpaque(false);       
        return buttonPanel;
    }

    /**
     * Sets the slider without firing its listener: the listener is removed, the value and label
     * are updated, then the listener is added back, so programmatic changes never reach the
     * container. An equal value is skipped entirely, label included.
     */
    public void setOverlayTransparency(int transparency) {
       if (m_OverlayTransparencySlider.getValue() != transparency) {
            m_OverlayTransparencySlider.removeChangeListener(m_OverlayTransparencySliderChangeListener);
            m_OverlayTransparencySlider.setValue(transparency);
            updateOverlayTransparencyLabel();
            m_OverlayTransparencySlider.addChangeListener(m_OverlayTransparencySliderChangeListener);
       }
    }
   
    /**
     * Returns the raw 0–255 value and shows it as a percentage, so 200 is shown as 200*100/255 =
     * 78%.
     */
    protected int updateOverlayTransparencyLabel() {
        int overlayTransparency = m_OverlayTransparencySlider.getValue();
        m_OverlayTransparencyLabel.setText( Integer.toString( overlayTransparency * 100 / 255 )   +"%"  );
        return overlayTransparency;
    }
    
    /**
     * Any earlier dialog is disposed, then a new one is built around the existing analysisPanel_
     * and owned by m_windowGlue's frame, so m_windowGlue must exist. Both position coordinates
     * come from the owner's width: a width of 1920 places the dialog at (240, 160).
     */
    private void initAnalysisDialog() {
        if ( analysisDialog_ != null ) {
            analysisDialog_.dispose();            
        }        
        analysisDialog_ = new AnalysisDialog(m_windowGlue.getJFrame(), this, analysisPanel_);        
        Dimension ss = m_DialogOwner.getSize();
        analysisDialog_.setLocation((int) ( ss.width / 8.0 ), (int) ( ss.width / 12.0 ));
    }
    
    /**
     * Same rebuild and placement as the analysis dialog, built around segmentTreePanel_.
     */
    private void initSegmentTreeDialog() {        
        if ( segmentTreeDialog_ != null ) {
            segmentTreeDialog_.dispose();
        }
        segmentTreeDialog_ = new SegmentTreeDialog(m_windowGlue.getJFrame(), this, segmentTreePanel_);
        Dimension ss = m_DialogOwner.getSize();
        segmentTreeDialog_.setLocation((int) ( ss.width / 8.0 ), (int) ( ss.width / 12.0 ));        
    }

    /**
     * Returns Clear, Refresh and Save buttons that call the same methods as Ctrl+X, Ctrl+R and
     * Ctrl+S. Clear does nothing until a segment tree exists.
     */
    protected LinkedList<AbstractButton> createTreeButtons() {
        LinkedList<AbstractButton> list = new LinkedList<AbstractButton>();
        JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        buttonPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        buttonPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
        JButton clearBtn = new JButton("Clear");
        clearBtn.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e) {
                if (m_SegmentTree!=null) clearTreeSelection();
            }});
        JButton refreshBtn = new JButton("Refresh");
        refreshBtn.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e) {
                refreshTreeNow();
            }});
        JButton prepareSaveBtn = new JButton("Save");
        prepareSaveBtn.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e) {
                prepareSave();
            }});
        list.add(clearBtn);
        list.add(refreshBtn);
        list.add(prepareSaveBtn);
        return list;
    }
    
    /**
     * Saves the surgery data through the container, then sets the image controller's image to the
     * root segment with 0. The wait cursor is set and the thread pauses 200 ms before saving. Any
     * exception is only logged, and the duration is logged in every case.
     */
    protected void prepareSave() {
        long startTime = System.currentTimeMillis();
        try {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));     
            Thread.sleep(200);
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            RxLogWriter.LOG.debug("DEBUG: Surg tree save initiating...");
            m_surgeryContainer.saveDataAndUpdateReferences();
            RxLogWriter.LOG.debug("DEBUG: Surg tree saving done.");
            setCursor(Cursor.getDefaultCursor());
            m_ImageController.setCImage(m_RootSegment, 0);
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        }
        long endTime = System.currentTimeMillis();
        long duration = endTime - startTime;
        RxLogWriter.LOG.debug("DEBUG: SurgeryUI.prepareSave() duration: " + duration + "ms");
    }
    
    /**
     * Called when pressing Ctrl+Q.
     */
    public void removeAnnotations() {
        // All landmarks (list index -1) are deleted through the controller, then the annotations
        // down the segment tree. The tree is refreshed last so it shows the result.
        m_Controller.deleteAnatomicLandmarks(m_Controller.getAnatomicLandmarks(-1));
        deleteCAnnotationsRecursively(m_RootSegment);
        refreshTreeNow();
    }
    
    /**
     * Annotations with a positive ID are only flagged as deleted and stay in the list. Those with
     * an ID of 0 or below are removed through the iterator, which avoids a
     * ConcurrentModificationException. Children from getChildSegments(true) are visited depth
     * first, and a null or empty child list ends the branch.
     */
    private void deleteCAnnotationsRecursively(CBoneSegment segment) {
        LinkedList<CAnnotation> cannos = segment.getActiveCAnnotations();
        if (cannos!=null && !cannos.isEmpty()) {
            Iterator<CAnnotation> cannoIter = cannos.iterator();
            while(cannoIter.hasNext()) {
                CAnnotation canno = cannoIter.next();
                if (canno.getAnnotationID()>0) canno.setDeleted();
                else cannoIter.remove();
            }
        }

        ArrayList<CBoneSegment> childSegments = segment.getChildSegments(true);
        if (childSegments==null || childSegments.isEmpty()) {
            return;
        } else {
            for (CBoneSegment elem : childSegments) {
                deleteCAnnotationsRecursively(elem);
            }
        }
    }
    
    /**
     * Needs m_SegmentTree and segmentTreePanel_, both of which exist after setImageVisible. After
     * clearing the selection it recolors every segment, passes the now empty selection to the
     * spinner panel, and feeds the resulting rotation entity to the renderer and the analysis
     * panel, as selectedSegmentsChanged does.
     */
    public void clearTreeSelection() {
                    
        m_SegmentTree.getSelectionModel().clearSelection();
        segmentTreePanel_.setSegmentSelectedRecursively(m_RootSegment, false);
        setSegmentColorRecursively(m_RootSegment);
        SegmentRotationEntity selectedSegmentsRotationEntity = m_SpinnerPanel.setSelectedSegment(segmentTreePanel_.getSelectedSegments());
        m_RendererPanel.setSelectedSegmentRotationEntity(selectedSegmentsRotationEntity);
        analysisPanel_.updateLandmarkMovementDialog();
        analysisPanel_.setSelectedRows(selectedSegmentsRotationEntity);
        segmentTreePanel_.refreshTreePanels();
    }
    
    /**
     * The tree is refreshed only when it exists. The operation step browser is always updated with
     * the current rotation axis state.
     */
    public void refreshTreeNow() {
        if (m_SegmentTree!=null) {
            segmentTreePanel_.refreshTreeNow();
        }
        surgeryObjectBrowsers_.updateOperationStepObjectBrowser(isMandibleRotationAxisEnabled());
    }
    
    
    /**
     * The spinner panel turns the tree's selected segments into a rotation entity, which the
     * renderer and the analysis table then use. Generation state is set from image availability
     * afterwards.
     */
    public void selectedSegmentsChanged() {
        SegmentRotationEntity selectedSegmentsRotationEntity = m_SpinnerPanel.setSelectedSegment(segmentTreePanel_.getSelectedSegments());
        m_RendererPanel.setSelectedSegmentRotationEntity(selectedSegmentsRotationEntity);
        analysisPanel_.updateLandmarkMovementDialog();
        analysisPanel_.setSelectedRows(selectedSegmentsRotationEntity);
        m_Controller.setGenerationState(getUIKey(), m_ImageController.imageAvailable(), 0);
    }
    
    /**
     * Selects the given segments in the segment tree.
     * @param selectedSegments
     */
    public void setSegmentSelectionManually(ArrayList<CBoneSegment> selectedSegments) {
        segmentTreePanel_.setSegmentSelectionManually(selectedSegments);
    }
    
    public SegmentTreePanel getSegmentTreePanel() {
        return segmentTreePanel_;
    }        
    
    /** Creates the rotation tool buttons.
     * @return*/
    protected LinkedList<AbstractButton> createRotationToolsButtons() {
        // Assigns the same m_MoveModeButton field as the surgical tools panel, so calling this
        // replaces the button that resetSurgeryModeButtons and setSurgeryModule read. Its action
        // only switches move mode, without the panel handling of the tools version.
        Action action = null;        
        boolean isModeButton = true;
        boolean toggleButton = true;
        
        LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();
        
        isModeButton = false;
        toggleButton = true;
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                AbstractButton b = (AbstractButton) e.getSource();
                m_Controller.setMoveMode(getUIKey(), b.isSelected());
            }
        };
        m_MoveModeButton = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_gimball_32.png"), ResImg3D.loadIcon("i_gimball_32_s.png"), null, ResImg3D.TIP_SET_MOVE_MODE, toggleButton, "ResImg3D.TIP_SET_MOVE_MODE");
        m_MoveModeButton.setSelected(false);

        buttonList.add(m_MoveModeButton);

        return buttonList;
    }
    
    /*********************************************
     *  POST PLANNING RELATED PANELS AND BUTTONS *
     *********************************************/
    
    protected JPanel createPostPlanningPanel() {
        // Wraps the post-planning buttons in a toolbar. Which buttons exist depends on the
        // property flags read in createPostWorkButtons.
        LinkedList<AbstractButton> buttonList = createPostWorkButtons();
        
        JPanel toolsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        toolsPanel.setOpaque(false);
        toolsPanel.setBackground(LAFConstants.grey7);
        toolsPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
        
        JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        buttonPanel.setBackground(LAFConstants.grey7);
        
        toolsPanel.add(Box.createVerticalStrut(8));
        toolsPanel.add(buttonPanel);
        buttonPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
        int buttonsPerRow = 6;
        JPanel tbg0 = RomexisToolBar.createToolBarPanel(ResImg3D.L_SURGERY_POST_PLANNING, buttonList, -buttonsPerRow, RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_SURGERY, RomexisToolBar.TOOLBAR_SUB_3DIMAGING_SURGERY_S4, true, false);
        buttonPanel.add(tbg0);
        return toolsPanel;
    }
    
    /**
     * Builds the post-planning buttons. The implant screw, export and import buttons and the soft
     * tissue simulation button exist only when their property flags are true at the time this
     * runs.
     */
    protected LinkedList<AbstractButton> createPostWorkButtons() {        
        Action action = null;        
        boolean isModeButton = true;
        boolean toggleButton = true;
        
        LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();     
        
        //BUTTON: SPLINT DESIGN
        isModeButton = false;
        toggleButton = true;
        
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                AbstractButton b = (AbstractButton) e.getSource();
                // The splint dialog opens only after an operation step has enabled it through
                // enableSplintButton; otherwise a message explains what to do. In both cases the
                // toggle is cleared at the end.
                if (splintDialogEnabled_) {
                    resetSurgeryModeButtons(b, b.isSelected());
                    if (b.isSelected()) {
                        launchSplintGenerationDialog();
                    } 
                } else {
                    String message = "Please save and select the operation step \nto which you want to design the splint.";
                    JOptionPane.showMessageDialog(m_DialogOwner, message, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
                }
                b.setSelected(false);
            }
        };
        if (!m_App.isFeatureLicensed(198)) {
            m_SplintDialogButton = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_splint.png"), ResImg3D.loadIcon("i_splint_s.png"), null, ResImg3D.TIP_SPLINT_DESIGN, toggleButton, "ResImg3D.TIP_SPLINT_DESIGN");
            m_SplintDialogButton.setSelected(false);
            buttonList.add(m_SplintDialogButton);
        }

        // BUTTON: CREATE REPORT
        isModeButton=false; toggleButton=false;
        action = new AbstractAction() {
            private static final long serialVersionUID = 1L;
            @Override
            public void actionPerformed(ActionEvent e) {
                RxLogWriter.LOG.error("SurgeryUI: Generate Report");
                if (!m_Img3DModule.m_App.getPermissionService().authorizedForPrinting()) {
                    return;
                }
            }
        };
        m_GenerateReportButton = (JButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_generate_pdf.png"), ResImg3D.loadIcon("i_generate_pdf_s.png"), ResImg3D.loadIcon("i_generate_pdf_h.png"), ResImg3D.L_GENERATE_REPORT, toggleButton, "ResImg3D.L_GENERATE_REPORT");        
        
        // Button: ORDER IMPLANTS AND PLATES
        action = new AbstractAction() { 
            @Override
            public void actionPerformed(ActionEvent e) { 
                // The module creates the order from the current root segment.
                m_Img3DModule.onCreateProModelOrder(m_RootSegment); 
            }
        };   
        isModeButton = false; 
        toggleButton = false; 
        m_ProModelOrderButton = (JButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_order_pro_model_32.png"), ResImg3D.loadIcon("i_order_pro_model_32_s.png"),  null, ResImg3D.TIP_ORDER_IMPLANTS_AND_GUIDES, toggleButton, "ResImg3D.TIP_ORDER_IMPLANTS_AND_GUIDES");
        
        /**************************************************************************************
         * Following buttons are only visible if ProModel is enabled.
         *************************************************************************************/
        boolean isPromodelMode = RxProperties.getBoolProperty(RxProperties.KEY_B_PROMODEL_ENABLED);
        if (isPromodelMode) {
           // Panel : Add Screw to Surgical Plan
           isModeButton = false;
           toggleButton = true;
           action = new AbstractAction() {
               @Override
               public void actionPerformed(ActionEvent e) {
                   AbstractButton b = (AbstractButton) e.getSource();
                   resetSurgeryModeButtons(b, b.isSelected());
                   // Screw adding follows the toggle and is kept exclusive with the other modes
                   // through resetSurgeryModeButtons.
                   m_Controller.setSurgeryScrewAdding(getUIKey(), b.isSelected());
               }
           };
           toggleButton = true;
           m_AddScrewButton = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_screw_OnDark_TEMP.png"), ResImg3D.loadIcon("i_screw_S_TEMP.png"), null, "Add ProModel implant screw", toggleButton, "m_AddScrewButton");
           m_AddScrewButton.setSelected(false);
           buttonList.add(m_AddScrewButton);

           // Panel: Export Surgical plan for Promodel implant
           action = new AbstractAction() {
               @Override
               public void actionPerformed(ActionEvent e) {
                   // Segment surface overlay models are removed before the container exports the
                   // plan.
                   m_surgeryContainer.removeSegmentSurfaceOverlayModels();
                   m_surgeryContainer.exportSurgeryPlanForProModel();
               }
           };
           toggleButton = false;
           m_ExportToPromodelButton = (JButton) ButtonFactory.createButton(action, 
                   ResImg3D.loadIcon("i_export_pro_model_32_OnDark_TEMP.png"), 
                   ResImg3D.loadIcon("i_export_pro_model_32_S_TEMP.png"), 
                   null, "Export selected saved position as STLs", toggleButton, 
                   "Export selected saved position as STLs");
           buttonList.add(m_ExportToPromodelButton);
           
           // Panel : Import/Load exported Promodel implant plan for Romexis Surgery 
           action = new AbstractAction() {
               @Override
               public void actionPerformed(ActionEvent e) {
                   CImage selectedOpStepCImage = m_surgeryContainer.getSelectedOpStepCImage();
                   // Import needs a selected saved operation step; without one, only a message is
                   // shown.
                   if (selectedOpStepCImage != null) {
                       m_surgeryContainer.importProModelDataToSurgeryPlan();
                   } else {
                       JOptionPane.showMessageDialog(m_DialogOwner, "Please first select a Saved Position from the list for the ProModel implant plan", "ProModel Implant", JOptionPane.INFORMATION_MESSAGE);
                   }     
               }
           };  
           toggleButton = false;
           m_ImportFromProModelButton = (JButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_import_pro_model_TEMP.png"),  ResImg3D.loadIcon("i_import_pro_model_S_TEMP.png"), null, "Import ProModel implant plan to Romexis Surgery plan", toggleButton, "Import ProModel implant plan to Romexis Surgery plan");
           buttonList.add(m_ImportFromProModelButton);           
        } // End of Promodel Panel
        
        // Panel : Perform Soft Tissue Simulation
        boolean softTissueSimulation_enabled = RxProperties.getBoolProperty(RxProperties.KEY_B_SOFT_TISSUE_SIMULATION_ENABLED);
        
        if (softTissueSimulation_enabled){
		action = new AbstractAction() {                                        
		        @Override
		        public void actionPerformed(ActionEvent e) {
		            // A new simulation controller is built on each press. A false start result is
		            // reported as a missing installation.
		            CImage selectedOpStepCImage = m_surgeryContainer.
		                                          getSelectedOpStepCImage();
		            if (selectedOpStepCImage != null) {
		                SoftTissueSimulationCtrl simulationCtrl = 
		                    new SoftTissueSimulationCtrl(SurgeryUI.this, 
		                                                 m_surgeryContainer, 
		                                                 m_ImageController, 
		                                                 m_Img3DModule, 
		                                                 m_Controller);    
		                boolean started = simulationCtrl.startSoftTissueSimulation();
		                if (!started){
		                    JOptionPane.showMessageDialog(m_DialogOwner,
		                        "Please complete the installation process to continue",
		                        "No Soft Tissue Simulation Installation Found",
		                        JOptionPane.INFORMATION_MESSAGE);
		                }                
		            } else {
		                JOptionPane.showMessageDialog(m_DialogOwner,
		                "Please first select a Saved Position from the list for the simulation",
		                           "Soft Tissue Simulation",
		                           JOptionPane.INFORMATION_MESSAGE);
		            }     
		        }
		    };
            toggleButton = false;
            m_SoftTissueSimulationButton = (JButton) ButtonFactory.createButton(action, 
                    ResImg3D.loadIcon("i_softtissue_sim_S_TEMP.png"), ResImg3D.loadIcon("i_softtissue_sim_TEMP.png"), 
                    null, "Perform soft tissue simulation", toggleButton, 
                    "Perform soft tissue simulation");
            buttonList.add(m_SoftTissueSimulationButton);
        }
        
        return buttonList;
    }

    /**
     * Extracts the current state as a named operation step in the container, then refreshes the
     * step browser so the new entry appears.
     */
    public void generateOperationState(String name, int type, ProgressMonitor progressMonitor) {
        m_surgeryContainer.extractOperationStep(name, type, progressMonitor);
        surgeryObjectBrowsers_.updateOperationStepObjectBrowser(isMandibleRotationAxisEnabled());
    }

    /**
     * Runs on a new thread, so the button action returns at once. It scans all landmarks for
     * orbitale, both porions, nasal spine and sella, with a later duplicate of a type replacing an
     * earlier one. The container computes an orientation from them, and identity is used when it
     * returns null. After setVisible returns, the toggle is cleared.
     */
    private void launchHeadOrientationDialog() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {                  
                AnatomicLandmark orL = null;
                AnatomicLandmark poL = null;
                AnatomicLandmark poR = null;
                AnatomicLandmark ans = null;
                AnatomicLandmark sella = null;
                for (AnatomicLandmark landmark : m_Controller.getAnatomicLandmarks(-1)) {
                    if (landmark.getType() == AnatomicLandmark.Type.LEFT_ORBITALE) orL = landmark;
                    else if (landmark.getType() == AnatomicLandmark.Type.LEFT_PORION) poL = landmark;
                    else if (landmark.getType() == AnatomicLandmark.Type.RIGHT_PORION) poR = landmark;
                    else if (landmark.getType() == AnatomicLandmark.Type.ANTERIOR_NASAL_SPINE) ans = landmark;
                    else if (landmark.getType() == AnatomicLandmark.Type.SELLA) sella = landmark;                    
                }

                ProgressMonitor progressMonitor = new ProgressMonitor(SurgeryUI.this, "Initializing head orientation dialog", ResImg.L_PLEASE_WAIT+"...", 0, 100);
                // Both delays are zero, so the progress monitor pops up immediately instead of
                // waiting to judge the task length.
                progressMonitor.setMillisToPopup(0);
                progressMonitor.setMillisToDecideToPopup(0);
                progressMonitor.setProgress(1);
                Matrix4d resetOrientation = m_surgeryContainer.getHeadOrientationUsingCephPoints(orL, poL, poR, ans, sella);
                if (resetOrientation==null) {
                    resetOrientation = new Matrix4d();
                    resetOrientation.setIdentity();
                }

                HeadOrientationDialog headOrientationDialog = new HeadOrientationDialog(m_Img3DModule, m_surgeryContainer, resetOrientation, m_App.getMainFrame(), ResImg3D.L_DEFINE_NATURAL_HEAD_ORIENTATION, true, progressMonitor);
                headOrientationDialog.setAlwaysOnTop(true);
                headOrientationDialog.setLocationRelativeTo(SurgeryUI.this);
                headOrientationDialog.setVisible(true);
                m_SetOrientationButton.setSelected(false);                
                // Only a YES result applies the new head orientation and announces the reference
                // coordinate change; CANCEL and any other result leave both unchanged.
                if (headOrientationDialog.getReturnValue()==JOptionPane.YES_OPTION) {
                    headOrientationDialog = null;
                    m_ImageController.headOrientationChanged(m_RootSegment, true, true);
                    m_ImageController.referenceCoordinateChanged();
                } else if (headOrientationDialog.getReturnValue()==JOptionPane.CANCEL_OPTION) {
                    headOrientationDialog = null;
                }
            }
        });
        thread.start();
    }

    /**
     * Also runs on its own thread. Surface overlay models of type 4 that do not belong to the root
     * and are not post-op dental models are split by data position: 1 goes to the upper list, and
     * any other position goes to the lower list. A missing lower model is reported before a
     * missing upper one, and either ends the thread without a dialog.
     */
    private void launchSplintGenerationDialog() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {                                
                SplintCreationDialog surgerySplintDialog = null;
                ProgressMonitor progressMonitor = new ProgressMonitor(SurgeryUI.this, ResImg.L_PLEASE_WAIT+"...", "Initializing surgical splint dialog", 0, 100); 
                progressMonitor.setMillisToPopup(0);
                progressMonitor.setMillisToDecideToPopup(0);
                progressMonitor.setProgress(1);
                ArrayList<SurfaceOverlayModel> upperModels = new ArrayList<SurfaceOverlayModel>();
                ArrayList<SurfaceOverlayModel> lowerModels = new ArrayList<SurfaceOverlayModel>();
                
                HashMap<Integer, SurfaceOverlayModel> soms = m_Controller.getSurfaceOverlayModels();
                if (soms != null && soms.size() > 0) {
                    for (SurfaceOverlayModel som : soms.values()) {
                        if (som.getSurfaceOverlay().getType() == 4
                            && !som.getSurfaceOverlay().belongsToRoot() 
                            && !som.getSurfaceOverlay().isPostOpDentalModel()) {
                            if (som.getSurfaceOverlay().getDataPosition() == 1) {
                                upperModels.add(som);
                            } else {
                                lowerModels.add(som);
                            }
                        }
                    }
                }
                if (lowerModels.size() <= 0){
                    JOptionPane.showMessageDialog(m_DialogOwner,
                        "Lower dental model is missing.",
                        ResImg3D.MSG_WARNING,
                        JOptionPane.INFORMATION_MESSAGE);
                    return; 
                }
                if (upperModels.size() <= 0){
                    JOptionPane.showMessageDialog(m_DialogOwner,
                        "Upper dental model is missing.",
                        ResImg3D.MSG_WARNING,
                        JOptionPane.INFORMATION_MESSAGE);
                    return; 
                }
                
                Frame owner = m_DialogOwner;
                surgerySplintDialog = new SplintCreationDialog(owner, 
                                            ResImg3D.L_DESIGN_SURGICAL_SPLINT, 
                                            true, 
                                            m_surgeryContainer, 
                                            SurgeryUI.this,
                                            upperModels, 
                                            lowerModels);
                surgerySplintDialog.setAlwaysOnTop(true);                                          
                // init receives the progress monitor created at the start, which has been showing
                // since setProgress(1).
                surgerySplintDialog.init(progressMonitor);        
                surgerySplintDialog.setLocationRelativeTo(SurgeryUI.this);                   
                surgerySplintDialog.setVisible(true);
            }
        });
        thread.start();
    }
    

    /**
     * Before the dialog opens, any segment not yet stored in the database triggers a full save. A
     * save failure is logged and the dialog still proceeds; the wait cursor is reset in finally.
     */
    private void launchFittingDialog() {
        // Save the original data in DB before opening the fitting dialog
        try {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            boolean areAllSegmentsInDB = m_surgeryContainer.areAllSegmentsInDB(m_RootSegment, true);
            if (!areAllSegmentsInDB) {
                RxLogWriter.LOG.debug("DEBUG: Save original data in DB before Fitting Dialog launch... ");
                m_surgeryContainer.saveDataAndUpdateReferences();
                RxLogWriter.LOG.debug("DEBUG: Save original data in DB before Fitting Dialog launch... DONE");
            }
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }

        LinkedList<CSurfaceOverlay> upperModels = new LinkedList<CSurfaceOverlay>();
        LinkedList<CSurfaceOverlay> lowerModels = new LinkedList<CSurfaceOverlay>();               
        
        // Overlays are gathered recursively from the root. Unlike the splint dialog, only data
        // positions 1 and 2 are kept, so an overlay with any other position is ignored.
        HashMap<CSurfaceOverlay,CBoneSegment> surfaceOverlays = m_ImageController.fetchCSurfaceOverlaysRecursively(m_RootSegment, true);

        if ((surfaceOverlays.keySet() != null) &&
            (surfaceOverlays.keySet().size() > 0)) {
            for (CSurfaceOverlay cso : surfaceOverlays.keySet()) {
                if (cso.getType() == 4
                    && !cso.belongsToRoot() && !cso.isPostOpDentalModel()){
                    if (cso.getDataPosition() == 1){
                        upperModels.add(cso);
                    } else if (cso.getDataPosition() == 2){
                        lowerModels.add(cso);
                    }
                }
            }
        }
        Frame owner = m_DialogOwner;
        String title = "Import Target Occlusion";

        boolean upperJawOperated = false;
        boolean lowerJawOperated = false;

        // The presence of segment 4 marks the upper jaw as operated, and segment 8 the lower jaw.
        if (m_surgeryContainer.getSpecificSegment(4)!=null) {
            upperJawOperated = true;
        }
        if (m_surgeryContainer.getSpecificSegment(8)!=null) {
            lowerJawOperated = true;        
        }
        
        // Operation type: both jaws give 1, upper only gives 2, lower only gives 3. With neither
        // it stays 0, only a warning is shown, and the toggle is cleared.
        int operationType = 0;
        
        if (lowerJawOperated && upperJawOperated) {
            operationType = 1;
        } else if (lowerJawOperated && !upperJawOperated) {
            operationType = 3;                        
        } else if (!lowerJawOperated && upperJawOperated) {
            operationType = 2;
        }
        if (operationType != 0) {
            SurgeryFittingDialog fittingDialog = new SurgeryFittingDialog(m_Img3DModule, this, owner, title, operationType, m_surgeryContainer, 
                                                                          m_Controller, upperModels, lowerModels);
            fittingDialog.setAlwaysOnTop(true);
            fittingDialog.setLocationRelativeTo(this);
            fittingDialog.setVisible(true);
            
        } else {
            JOptionPane.showMessageDialog(m_DialogOwner,
                    "No osteotomies exists. Perform the osteotomies in order to proceed to target model fitting." , ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
            m_FittingDialogButton.setSelected(false);
        }
    }
    
    /**
     * Which slice viewer ("SX", "SY" or "SZ") the center shows. It is reset to "SX" when an image
     * is cleared and reapplied on every module entry.
     */
    String currentMPRPanel_ = "SX";
    /**
     * Any string is stored, but only the three keys change the visible viewer. The renderer's
     * plane visibility is updated afterwards in every case.
     */
    public void setVisibleMPRPanel(String direction) {
        currentMPRPanel_ = direction;
        if (direction.equals("SX")) {
            m_SurgeryCenterPanel.setMPRPanelVisible("SX");
        }
        if (direction.equals("SY")) {
            m_SurgeryCenterPanel.setMPRPanelVisible("SY");
        }
        if (direction.equals("SZ")) {
            m_SurgeryCenterPanel.setMPRPanelVisible("SZ");
        }       
        updateRenderingPlaneVisibility();
    }
    
    /**
     * Only the auto-cut templates react, and only while the auto-cut toggle is selected.
     */
    public void updateJ3DObjectVisibility(CBoneSegment selectedSegment, boolean visibility) {
        if (m_AutocutButton.isSelected()) {
            m_AutoCutPanel.updateTemplateVisibility();
        }
    }
    
    /**
     * Sizes the plane panel to the plane browser's height, capped at 300: a browser 420 high gives
     * 300, one 180 high gives 180. The plane control dialog is then created on first use. With
     * planes present, the panels show and the dialog reappears for the selected plane; with none,
     * all three are hidden.
     */
    public void updateSurgeryPlanePanelSize() {
        if (m_SurgicalPlanePanel == null) return;
        int height = 0;
        if (m_RendererPanel != null) {
            height += surgeryObjectBrowsers_.getSurgicalPlaneObjectBrowser().getHeight();
        }
        int max=300;
        if (height > max) {
            LayoutTools.setComponentSize(m_SurgicalPlanePanel, m_ControlElementWidth, max);
        } else {
            LayoutTools.setComponentSize(m_SurgicalPlanePanel, m_ControlElementWidth, height);
        }        
        m_SurgicalPlanePanel.revalidate();

        
        if (planeControlDialog_==null) {
            Window anc = SwingUtilities.getWindowAncestor(this);
            planeControlDialog_ = new SurgeryPlaneControlDialog(anc, this, false, false, true);
        }
        HashMap<Integer, SurgeryPlane> planes = m_Controller.getSurgicalPlanes();
        if (planes.size() > 0) {
            m_SurgicalPlanePanel.setVisible(true);
            m_ManualCutPanel.setVisible(true);
            SurgeryPlane plane = m_Controller.getSelectedSurgicalPlane();
            // The dialog is hidden first, so it stays hidden when no plane is selected.
            planeControlDialog_.setVisible(false);
            if (plane!=null) {
                // The dialog keeps this UI's screen x, while y comes from the sizes alone: a UI
                // 900 high and a dialog 120 high give 900 - 240 - 5 = 655.
                Point p = getLocationOnScreen();
                Dimension ss = getSize();
                Dimension cs = planeControlDialog_.getSize();
                p.y = ss.height-2*cs.height-5;
                planeControlDialog_.setSelectedPlane(plane);
                planeControlDialog_.setLocation(p);
                planeControlDialog_.setVisible(true);                
            }
        } else {            
            m_SurgicalPlanePanel.setVisible(false);
            m_ManualCutPanel.setVisible(false);
            planeControlDialog_.setVisible(false);            
        }
        
        // A pending plane-side selection is turned back into draw-plane mode, and the button is
        // cleared.
        if (selectPlaneSideButton_.isSelected()) {
            m_Controller.setDrawPlaneMode(getUIKey(), true);
            selectPlaneSideButton_.setSelected(false);
        }

        m_RendererPanel.m_RayTracingPanel.m_NeedToUpdateJava3D = true;
        m_RendererPanel.m_RayTracingPanel.repaint();
    }
    
    /** CREATE SURGERY PLANE MANAGEMENT PANEL
     * @return */
    private JPanel createSurgeryPlanePanel() {
        return createObjectBrowserPanel(surgeryObjectBrowsers_.createSurgicalPlaneObjGroup(m_ControlElementWidth));
    }
    
    /** CREATE CEPH POINT MEASUREMENT PANEL
     * @return */    
    private JPanel createCephPanel() {
        ObjectSelectionGroup objectSelectionGroup = surgeryObjectBrowsers_.createCephPointObjectBrowser(m_ControlElementWidth);
        return createObjectBrowserPanel(objectSelectionGroup);
    }

    private JPanel createSurfacePanel() {
        ObjectSelectionGroup objectSelectionGroup = surgeryObjectBrowsers_.createSurfaceObjectBrowser(m_ControlElementWidth);
        return createObjectBrowserPanel(objectSelectionGroup);
    }
    
    /**
     * The browser's base panel is added only when a renderer panel exists; otherwise the returned
     * panel stays empty.
     */
    private JPanel createObjectBrowserPanel(ObjectSelectionGroup objGroup) {
        JPanel surfacePanel =  PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);        
        surfacePanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
        surfacePanel.setBackground(LAFConstants.grey7);
                
        if (m_RendererPanel != null) {
            surfacePanel.add( objGroup.getBasePanel() );           
        }
        surfacePanel.setVisible(true);
        return surfacePanel;
    }    
    
    /**
     * Left empty because this UI builds its single browser group in addObjectBrowserGroup.
     */
    @Override
    protected void createObjectBrowserGroups() {
    }

    @Override
    protected void addObjectBrowserGroup(int fifoIndex) {
        // Builds the object browser section around the operation step browser, which is created on
        // first use. Opening through the label calls openObjectBrowserPanel before opening
        // fifoIndex, and the section is registered with 0 and true where the other sections pass
        // 10 and false.
        if (surgeryObjectBrowsers_.getOperationStepObjectBrowser()==null) {
            surgeryObjectBrowsers_.createOperationStepObjGroup(m_ControlElementWidth);
        }
        JPanel groupsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        groupsPanel.setBackground(LAFConstants.grey7);
        if (m_RendererPanel != null) groupsPanel.add(surgeryObjectBrowsers_.getOperationStepObjectBrowser().getBasePanel());
        m_ObjectBrowserPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);        
        m_ObjectBrowserPanel.add(groupsPanel);
        m_ObjectBrowserPanel.setBackground(LAFConstants.grey7);
        m_ObjectBrowserPanel.setAlignmentX( JPanel.CENTER_ALIGNMENT );
        m_ObjectBrowserLabelPanel = getExpandLabelPanel(ResImg.L_OBJECT_BROWSER, true);
        m_ObjectBrowserLabelPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                if (m_ObjectBrowserPanel.isVisible()) {
                    m_PanelFiFo.close(fifoIndex);
                } else {
                    if (m_ImageController.imageAvailable()) {                                          
                        openObjectBrowserPanel();                        
                        m_PanelFiFo.open(fifoIndex);
                    }
                }
            }
        });
        
        m_PanelFiFo.addElement(fifoIndex, m_ObjectBrowserPanel, m_ObjectBrowserLabelPanel, 0, true);
        m_ObjectBrowserPanel.setVisible(true);
        m_ControlPanel.add(m_ObjectBrowserLabelPanel);
        m_ControlPanel.add(m_ObjectBrowserPanel);        
    }
    
    /**
     * FiFo index 4 is where createControlPanel registers the object browser. Every section label
     * and componentResized call this to keep the browser open.
     */
    public void openObjectBrowserPanel() {
        m_PanelFiFo.open(4);
    }
    
    @Override
    protected void maximizeR() {
        // Nothing happens without an image. The renderer canvas gets the UI width minus 7 and the
        // stored center height minus 8, so 1280 by 900 becomes 1273 by 892. m_RestoringNeeded is
        // set so the next restore runs.
        if (!m_ImageController.imageAvailable()) return;
        int w = getWidth();
        w -= 7;

        Dimension dim = new Dimension(w, m_CenterPanelHeight - 8);
        m_SurgeryCenterPanel.maximizeR(dim);
        m_RendererPanel.setIsMaximized(true);
        m_RendererPanel.setCanvasSize(dim);
        m_RestoringNeeded = true;
    }    
    
    @Override
    protected void restorePanels() {
        restorePanels(false, true);
    }
        
    /**
     * Does nothing unless m_RestoringNeeded is set, and stillNeeded false clears the flag so
     * repeated calls stop. The surface panel gets half the center size in each direction (1200 by
     * 800 gives 600 by 400), and the center panel lays out the renderer at the full size.
     */
    protected void restorePanels(boolean regenerate, boolean stillNeeded) {
        if (!m_RestoringNeeded) return;
        if (!stillNeeded) m_RestoringNeeded = false;
        Dimension d = new Dimension(m_CenterPanelWidth, m_CenterPanelHeight);

        if (m_SurfacePanel != null) {
            m_SurfacePanel.setSize(new Dimension(m_CenterPanelWidth/2, m_CenterPanelHeight/2));
        }
        
        if (m_SurgeryCenterPanel != null) {
            m_SurgeryCenterPanel.restorePanels(m_RendererPanel, d, true);
        }        
    }    

    @Override
    public LinkedList<ViewAttrib> getViewAttributes(int viewId, boolean includeRenderer) {
        // Builds the list that setView reads back. Attribute 5 holds each viewer's distance, 22
        // holds the sharpen value (only when it is non-zero), and with the renderer included, the
        // renderer values go under 11–21 and 27. Distances go through m_DecimalFormat and back, so
        // they are stored rounded to that format.
        LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
        ViewAttrib viewAttr;
        
        viewAttr = createViewAttrib(viewId, 5, "SZ", Double.valueOf(m_DecimalFormat.format(m_Controller.getDistance("SZ"))).doubleValue());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 5, "SX", Double.valueOf(m_DecimalFormat.format(m_Controller.getDistance("SX"))).doubleValue());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 5, "SY", Double.valueOf(m_DecimalFormat.format(m_Controller.getDistance("SY"))).doubleValue());
        attributes.add(viewAttr);

        if (m_ImageController.getSharpen() != 0) {
            viewAttr = createViewAttrib(viewId, 22, getUIKey(), m_ImageController.getSharpen());
            attributes.add(viewAttr);
        }
        
        if (includeRenderer && m_RendererPanel != null) {
            viewAttr = createViewAttrib(viewId, 13, getUIKey(), m_ImageController.getRendBrightness());
            attributes.add(viewAttr);
            viewAttr = createViewAttrib(viewId, 14, getUIKey(), m_ImageController.getRendContrast());
            attributes.add(viewAttr);

            viewAttr = createViewAttrib(viewId, 12, getUIKey(), m_ImageController.getRendThreshold(0));
            attributes.add(viewAttr);
            viewAttr = createViewAttrib(viewId, 11, getUIKey(), m_ImageController.getRendTransparency(0));
            attributes.add(viewAttr);
            viewAttr = createViewAttrib(viewId, 27, getUIKey(), m_ImageController.getRendMode());
            attributes.add(viewAttr);

            viewAttr = createViewAttrib(viewId, 15, getUIKey(), m_ImageController.getRendRotation());
            attributes.add(viewAttr);
            viewAttr = createViewAttrib(viewId, 16, getUIKey(), m_ImageController.getRendTilt());
            attributes.add(viewAttr);
            viewAttr = createViewAttrib(viewId, 17, getUIKey(), m_ImageController.getRendScale());
            attributes.add(viewAttr);
            double rendCut = m_ImageController.getRendCut();
            viewAttr = createViewAttrib(viewId, 18, getUIKey(), rendCut);
            attributes.add(viewAttr);

            Vector3d translation = m_ImageController.getRendTranslation();
            viewAttr = createViewAttrib(viewId, 19, getUIKey(), translation.x);
            attributes.add(viewAttr);
            viewAttr = createViewAttrib(viewId, 20, getUIKey(), translation.y);
            attributes.add(viewAttr);
            viewAttr = createViewAttrib(viewId, 21, getUIKey(), translation.z);
            attributes.add(viewAttr);
        }

        String[] moduleKeys = { 
            "SX",
            "SY",
            "SZ"
        };

        // Per-viewer sub attributes for the three slice keys are appended last.
        attributes.addAll(getViewSubAttributes( viewId, moduleKeys ));
        
        return attributes;
    }
    
    @Override
    public void setView( int cubeId, CView3d cview, boolean adjustGenerationState, boolean setsliders) {
    	// Generation state is off while the view is applied and is switched back on only when
    	// adjustGenerationState is set. For view types other than 4, gamma (if positive), the
    	// lookup table and sharpen come from the view: window 400 and level 1000 give a table from
    	// 1000 - 200 = 800 to 1200.
    	m_Controller.setGenerationState(getUIKey(), false);

        View3d view = cview.getView3d();
        m_Orientations[0].setView(cview);

        // if view set from View3d, all views should be informed:
        m_Orientations[0].cubeTurned(true);
        
        int type = Integer.valueOf(view.getViewType());
             
        if (type != 4) {
            double gamma = view.getViewGamma();
    		if (gamma>0) m_ImageController.setGammaValue(view.getViewGamma());
    		int level = view.getViewLevel();
    		int window = view.getViewWindow();
            ViewAttrib viewAttr = cview
                    .getViewAttribute(22, getUIKey());
            int sharpen = 0;            
            if (viewAttr != null) {
                sharpen = viewAttr.getIntValue();
            }
    		// A negative level or window counts as invalid: the sliders stay as they are, and only
    		// a debug line is logged.
    		if (setsliders && (level >= 0 && window >= 0)) {
    			m_ImageController.updateLookupTable(level - window / 2, level
                        + window / 2, gamma);
    			m_ImageController.setSharpen(sharpen);
                m_ImageController.lookupTableChanged();
            } else if (setsliders) {
                RxLogWriter.LOG.debug("SurgeryUI:setView:View has bad level and window values");
    		}
		}
    	
                try {
                    view.getViewName().split(":");                    
                    
                    // Only type 14, the type stamped by the id 4 image event, carries distances
                    // and renderer settings. A NullPointerException while reading the distances
                    // falls back to 2.0 for all three viewers.
                    if (type == 14) {
                        try {
                            ViewAttrib viewAttr = cview.getViewAttribute(5, "SZ");
                            if (viewAttr != null) m_Controller.adjustDistance(viewAttr.getDoubleValue(), false, "SZ" );
                            
                            viewAttr = cview.getViewAttribute(5, "SY");
                            if (viewAttr != null) m_Controller.adjustDistance(viewAttr.getDoubleValue(), false, "SY");
                            
                            viewAttr = cview.getViewAttribute(5, "SX");
                            if (viewAttr != null) m_Controller.adjustDistance(viewAttr.getDoubleValue(), false, "SX");
                        } catch (NullPointerException n) {
                            RxLogWriter.LOG.error(n);
                            m_Controller.adjustDistance(2.0, false, "SX");
                            m_Controller.adjustDistance(2.0, false, "SY");
                            m_Controller.adjustDistance(2.0, false, "SZ");
                        }
                        
                        if (m_RendererPanel != null) {
                            // UI must be updated before View operation (to be able to read actual value)
                            updateRendSliderValues();
                            updateRendValues();
                            m_RendererPanel.updateViewOperations();
                        }
                    }

                    // Each viewer's slice comes from attribute 23 when present, otherwise from the
                    // view's own slice index if that is 0 or more; otherwise the slice stays
                    // unchanged.
                    ViewAttrib viewAttrib = cview.getViewAttribute(23, "SX");
                    if (viewAttrib!=null){
                        double slice = viewAttrib.getDoubleValue();                    	
                        m_Controller.sliceChange("SX", slice, false);
                    }else if( view.getSliceX()>=0 ){
                    	m_Controller.sliceChange("SX", view.getSliceX(), false);
                    }
                    
                    viewAttrib = cview.getViewAttribute(23, "SY");
                    if (viewAttrib!=null){
                        double slice = viewAttrib.getDoubleValue();
                        m_Controller.sliceChange("SY", slice, false);
                    }else if ( view.getSliceY()>=0 ){
                        m_Controller.sliceChange("SY", view.getSliceY(), false);
                    }
                    
                    viewAttrib = cview.getViewAttribute(23, "SZ");
                    if (viewAttrib!=null){
                        double slice = viewAttrib.getDoubleValue();                    	
                        m_Controller.sliceChange("SZ", slice, false);
                    }else if ( view.getSliceZ()>=0 ){
                        m_Controller.sliceChange("SZ", view.getSliceZ(), false);
                    }
                    
                } catch (Exception e) {
                	// Any failure while applying distances or slices is logged, and the generation
                	// state step below still runs.
                	RxLogWriter.LOG.catching(e);
                }
    	
    	if (adjustGenerationState) {
    		m_Controller.setGenerationState(getUIKey(), m_Selected && m_ImageController.imageAvailable());
        }
    }
    
    /**
     * Blocks entry into the module until every load has finished and both this UI and the
     * container hold a root segment. In that case the flags are logged, the user is asked to
     * retry, and false is returned.
     */
    public boolean isReadyToShowModule() {
        if (setImageInProgress || openImageInProgress || clearImageInProgress || m_RootSegment == null || m_surgeryContainer.getRootSegment() == null) {
            RxLogWriter.LOG.info("Requested module change to surgery but init still in progress - setImage:" + setImageInProgress + " segSet:" + (m_RootSegment != null) + " contSegSet:" + (m_surgeryContainer.getRootSegment() != null) + " openImage:" + openImageInProgress + " clearImage:" + clearImageInProgress );
            String message = "Surgery Module initialization still in progress. Please try again in a moment...";
            JOptionPane.showMessageDialog(m_DialogOwner, message, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        RxLogWriter.LOG.info("Requested module change to surgery -> all OK");
        return true;
    }

    @Override
    public void moduleChangePerformed(ModuleChangeEvent event) {
        // Handles only event id 3. With rendering enabled, it tells entering this module (current
        // key is this UI's, previous is not) apart from leaving it (the reverse); a change between
        // two other modules does nothing there. Without rendering, it only hides the glued window
        // and toggles m_Selected and generation state.
        int id = event.getID();
        String moduleKey = getUIKey();
        String previousModuleKey = event.getPreviousModuleKey();
        String currentModuleKey = event.getModuleKey();
        
        if (id == 3) {
            // The initialization monitor is completed and released on the first such event.
            if (m_initializationProgressMonitor != null) {
                m_initializationProgressMonitor.setProgress(100);
                m_initializationProgressMonitor = null;
            }
            
            m_Controller.setDefaultEditState(moduleKey);
            
            if (m_RendereringEnabled) {
                // enter Surgery Module
                if (currentModuleKey.equals(moduleKey) && !previousModuleKey.equals(moduleKey)) {                    
                    // The surface canvas is initialized on the first entry and re-added on later
                    // entries.
                    if ( !m_SurfacePanel.isInitialized() ) {
                        m_SurfacePanel.initCanvas();
                        m_Controller.addModelChangeListener(m_SurfacePanel);
                    } else {
                        recreateCanvasPanel();
                    }

                    m_SurgeryCenterPanel.addPanels(m_RendererPanel, m_PanelX, m_PanelY, m_PanelZ, m_SurfacePanel);                    
                    // The WindowGlue is created only once. Its helper thread sleeps 100 ms at a
                    // time while this UI is not yet showing, queueing a resize on the event thread
                    // after each sleep; if the UI is already showing, nothing is queued. An
                    // interrupt is only logged.
                    if(m_windowGlue == null) {
                        m_windowGlue = new WindowGlue(m_SurgeryCenterPanel.getContainerLower(), m_SurfacePanel);                        
                        Thread waiter = new Thread(() -> {
                            while(!isShowing()) {
                                try {
                                    Thread.sleep(100);
                                    RxLogWriter.LOG.debug("SLEEP");
                                } catch (InterruptedException e) {
                                    RxLogWriter.LOG.catching(e);           
                                }
                                SwingUtilities.invokeLater( () -> m_windowGlue.ancestorResized(null));            
                            }
                        });                        
                        waiter.start();                        
                    } 
                    
                    if (m_windowGlue != null) {
                        m_windowGlue.getJFrame().setVisible(true);
                    }
                    // The dialogs are rebuilt only after the WindowGlue exists, because their
                    // owner is its frame.
                    initSegmentTreeDialog();
                    initAnalysisDialog();                    
                    m_RendererPanel.addMaximizeButton(m_ActionMaxR, m_ActionRestore);
                    
                    m_Controller.setGenerationState(moduleKey, m_ImageController.imageAvailable());

                    m_Selected = true;
                    surgeryObjectBrowsers_.updateCephPointObjectBrowser();
                    surgeryObjectBrowsers_.updateSurfacePointObjectBrowser();
                    setSizes();
                    
                    // The renderer is loaded with the image controller's rendering values.
                    // Transparency is divided by 10 on the way, so a stored 20 becomes 2.0.
                    m_RendererPanel.setThreshold(m_ImageController.getRendThreshold(0), false);
                    m_RendererPanel.setRendBrightness(m_ImageController.getRendBrightness());
                    m_RendererPanel.setRendContrast(m_ImageController.getRendContrast());
                    m_RendererPanel.setRendGamma(m_ImageController.getRendGamma());
                    m_RendererPanel.setTransparency(m_ImageController.getRendTransparency(0) / 10d, false);
                    m_RendererPanel.setLookupTable(m_ImageController.getRendLookupTable());
                    m_RendererPanel.setMode( m_ImageController.getRendMode());
                    // The nerve display state is saved and nerves are hidden while in this module;
                    // leaving the module writes the saved state back.
                    showNervesInRendering_ = m_RendererPanel.getCubeRenderer().getShowNerveInRendering();
                    m_RendererPanel.getCubeRenderer().onShowNerves(false);
                    
                    m_RestoringNeeded = true;// just in case the flags is messed up
                    
                    openDefaultPanels();
                    // All three viewers share the segment tree's selection model, so
                    // segmentTreePanel_ must exist at this point.
                    m_PanelX.setSegmentSelectionModel(segmentTreePanel_.getSegmentSelectionModel());
                    m_PanelY.setSegmentSelectionModel(segmentTreePanel_.getSegmentSelectionModel());
                    m_PanelZ.setSegmentSelectionModel(segmentTreePanel_.getSegmentSelectionModel());
                    
                    updateRendSliderValues();
                    updateRendValues();
                    m_RendererPanel.showRendButtons(false);
                    m_RendererPanel.updateViewOperations();
                    
                    // Listener panels are attached to every child segment, then the segment
                    // matrices are checked and the root's listeners refreshed. This happens before
                    // the module is marked visible and the saved display flags are applied.
                    getSurgeryContainer().addListenerPanelsForAllChildSegments(m_RootSegment);
                    reloadSegmentListeners(true);
                    m_Controller.moduleVisible(moduleKey);
                    setSurgeryModule();
                    
                    m_surgeryContainer.getRootSegment().refreshListeners();

                    ArrayList<AnatomicLandmark> landmarks = m_Controller.getAnatomicLandmarks(0); 
                    m_surgeryContainer.initializeCephPointRelatedObjects(landmarks);        
                    if ( analysisDialog_==null ) initAnalysisDialog();
                    // Reapplies the viewer that was visible before the module was left.
                    setVisibleMPRPanel(currentMPRPanel_);
                    
                    // Queued on the event thread, so it runs after all the entry steps above have
                    // finished.
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            // In accuracy mode a text file of test landmarks is read. The chain
                            // below maps each numeric type to a landmark type and an owning
                            // segment from getSpecificSegment; an unmatched number leaves both
                            // null.
                            if (isAccuracyMode_) {
                                RxFileFilter ff = new RxFileFilter(new String[]{"txt"});
                                File importDir = null;
                                String title = "Select accuracy test input file"; 

                                File[] files = UITools.openFileChooser(SurgeryUI.this, ff, importDir, title,
                                        RxText.L_OPEN, false, true, false, false, true);
                                    
                                if (files != null && files.length > 0) {
                                    ArrayList<SurgeryTestVolumeGenerator.TestLandmark> points = SurgeryTestVolumeGenerator.readAccuracyTestLandmarksFromFile(files[0].getAbsolutePath());

                                    for(SurgeryTestVolumeGenerator.TestLandmark p : points) {
                                        AnatomicLandmark.Type type = null;
                                        CBoneSegment segment = null;
                                        
                                        RxLogWriter.LOG.error("TYPE: " + p.getType() + ": " + p.getPoint());
                                        if(p.getType() == 3) {
                                            type = AnatomicLandmark.Type.LEFT_ORBITALE;
                                            segment = m_surgeryContainer.getSpecificSegment(2);
                                        }
                                        if(p.getType() == 4) {
                                            type = AnatomicLandmark.Type.LEFT_PORION;
                                            segment = m_surgeryContainer.getSpecificSegment(2);
                                        }
                                        if(p.getType() == 5) {
                                            type = AnatomicLandmark.Type.RIGHT_PORION;
                                            segment = m_surgeryContainer.getSpecificSegment(2);
                                        }
                                        if(p.getType() == 10) {
                                            type = AnatomicLandmark.Type.ANTERIOR_NASAL_SPINE;
                                            segment = m_surgeryContainer.getSpecificSegment(2);
                                        }
                                        if(p.getType() == 6) {
                                            type = AnatomicLandmark.Type.SELLA;
                                            segment = m_surgeryContainer.getSpecificSegment(2);
                                        }
                                        if(p.getType() == 2) {
                                            type = AnatomicLandmark.Type.NASION;
                                            segment = m_surgeryContainer.getSpecificSegment(2);
                                        }
                                        if(p.getType() == 7) {
                                            type = AnatomicLandmark.Type.A;
                                            segment = m_surgeryContainer.getSpecificSegment(2);
                                        }
                                        if(p.getType() == 8) {
                                            type = AnatomicLandmark.Type.B;
                                            segment = m_surgeryContainer.getSpecificSegment(7);
                                        }
                                        if(p.getType() == 9) {
                                            type = AnatomicLandmark.Type.CENTER_OF_UPPER_INCISIVES;
                                            segment = m_surgeryContainer.getSpecificSegment(2);
                                        }
                                        if(p.getType() == 20) {
                                            type = AnatomicLandmark.Type.OCCLUSION_POINT_RIGHT;
                                            segment = m_surgeryContainer.getSpecificSegment(1);
                                        }
                                        if(p.getType() == 19) {
                                            type = AnatomicLandmark.Type.OCCLUSION_POINT_FRONT;
                                            segment = m_surgeryContainer.getSpecificSegment(1);
                                        }
                                        if(p.getType() == 18) {
                                            type = AnatomicLandmark.Type.OCCLUSION_POINT_LEFT;
                                            segment = m_surgeryContainer.getSpecificSegment(1);
                                        }
                                        if(p.getType() == 11) {
                                            type = AnatomicLandmark.Type.LEFT_CONDYLION;
                                            segment = m_surgeryContainer.getSpecificSegment(7);
                                        }
                                        if(p.getType() == 12) {
                                            type = AnatomicLandmark.Type.RIGHT_CONDYLION;
                                            segment = m_surgeryContainer.getSpecificSegment(7);
                                        }
                                        if(p.getType() == 21) {
                                            type = AnatomicLandmark.Type.POGONION;
                                            segment = m_surgeryContainer.getSpecificSegment(7);
                                        }
                                        
                                        // The type is selected in landmark list 0 before the
                                        // landmark is added with the file's point and the chosen
                                        // segment.
                                        m_Controller.setSelectedLandmark(0, type);
                                        AnatomicLandmark landmark = m_Controller.addAnatomicLandmark(moduleKey, p.getPoint(), -1, segment);
                                        RxLogWriter.LOG.error("Added landmark: " + landmark.getType() + " " + landmark.getName());
                                    }
                                }
                            } else {
                                // Outside accuracy mode the check only warns about missing jaws or
                                // models; entry into the module still completes.
                                checkIfInitIsDone("use surgical tools");
                            }
                            m_Controller.setGenerationState(getUIKey(), m_ImageController.imageAvailable());
                        }
                    });
                } else if (!currentModuleKey.equals(moduleKey) && previousModuleKey.equals(moduleKey)) { // leave Surgery Module
                    // Leaving hides the glued window, restores the nerve display, removes the
                    // renderer from the center panel, hands back the saved display settings
                    // through leaveSurgeryModule, and closes both dialogs.
                    if (m_windowGlue != null) {
                        m_windowGlue.getJFrame().setVisible(false);
                    }
                    m_Selected = false;
                    m_Controller.setGenerationState(moduleKey, false, 0);
                    m_RestoringNeeded = true;// just in case the flags is messed up
                    
                    m_RendererPanel.getCubeRenderer().onShowNerves(showNervesInRendering_);
                    m_RendererPanel.removeMaximizeButton(m_ActionMaxR, m_ActionRestore);
                    m_SurgeryCenterPanel.removeRendererPanel(m_RendererPanel);
                    m_RendererPanel.showRendButtons(true);

                    leaveSurgeryModule();
                    setShowAnalysisPanel(false);
                    setShowSegmentTreePanel(false);
                }
            } else { // all other module changes
                if (m_windowGlue!=null) m_windowGlue.getJFrame().setVisible(false);
                if (currentModuleKey.equals(moduleKey)) {
                    m_Selected = true;
                    m_Controller.setGenerationState(moduleKey, m_ImageController.imageAvailable(), 0);
                } else {
                    m_Selected = false;
                    m_Controller.setGenerationState(moduleKey, false,0);
                }
            }
        }
    }
    
    /**
     * Point display flags are saved by leaveSurgeryModule and reapplied by setSurgeryModule, so
     * each entry restores what was shown on leaving. tempRendScale and tempRendMode instead hold
     * the values from before entry.
     */
    private boolean tempShowLandmarkPointMeasurements = false;
    private boolean tempShowCephPoints = false;
    private boolean tempShowRootPoints = false;
    private boolean tempShowSurfacePoints = false;
    private double tempRendScale = 1.0d;
    private int tempRendMode = 2;
    
    public void recreateCanvasPanel() {        
        m_SurfacePanel.addCanvas();
    }
    
    /**
     * Removal of the canvas is queued on the event thread.
     */
    public void closeCanvases(){
    	SwingUtilities.invokeLater( new Runnable () {
	         @Override
	        public void run() {        	
	        	m_SurfacePanel.removeCanvas();  
	        	}
         });
    
    }    
    /**
     * Resets the display settings that are specific to the planning module.
     */
    private void resetSurgeryModule() {
        // Sets the saved flags to their defaults (measurements, ceph and surface points on, root
        // points off) and applies them. This runs for image event 2, before leaveSurgeryModule
        // stores the flags again.
        tempShowLandmarkPointMeasurements = true;
        tempShowCephPoints = true;
        tempShowRootPoints = false;
        tempShowSurfacePoints = true;
        
        m_Controller.setShowLandmarkPointMeasurements(tempShowLandmarkPointMeasurements, false);
        m_Controller.setShowCephPoints(tempShowCephPoints, false);
        m_Controller.setShowRootPoints(tempShowRootPoints, false); 
        m_Controller.setShowSurfacePoints(tempShowSurfacePoints, false);
    }

    /**
     * Saves the current render scale and mode, then forces the surgery scale of 0.5. It applies
     * the saved point flags and makes each renderer overlay follow its toggle: rotation axis,
     * orientation planes, surgical planes (auto-cut), rotation center (move mode), reference
     * coordinate and grid.
     */
    private void setSurgeryModule() {
        tempRendScale = m_ImageController.getRendScale();
        tempRendMode = m_ImageController.getRendMode();
        m_ImageController.setRendScale( DEFAULT_SURGERY_REND_SCALE );    
        updateRendValues();
        m_RendererPanel.updateViewOperations();
        
        m_Controller.setShowLandmarkPointMeasurements(tempShowLandmarkPointMeasurements, false);
        m_Controller.setShowCephPoints(tempShowCephPoints, false);
        m_Controller.setShowRootPoints(tempShowRootPoints, false); 
        m_Controller.setShowSurfacePoints(tempShowSurfacePoints, false);
        m_RendererPanel.hideProfaces(true);
        m_RendererPanel.setShowRotationAxis(m_ShowRotationAxisButton.isSelected(), false);
        m_RendererPanel.setShowHeadOrientationPlanes(m_ShowOrientationPlanesButton.isSelected(), false);
        m_RendererPanel.setShowSurgicalPlanes(m_AutocutButton.isSelected(), false);
        m_RendererPanel.setShowSurgicalRotationCenter(m_MoveModeButton.isSelected(), false);
        m_RendererPanel.setShowSurgeryReferenceCoordinate(m_RootSegment, m_ShowRefCoordinateSystemButton.isSelected(), true);
        m_RendererPanel.setShowMeasurementGrid(m_ShowGridButton.isSelected());
        m_Controller.getSurfaceController().updateSurfaceModels();
        m_Controller.fireModelChanges();
    }
        
    /**
     * The inverse of setSurgeryModule: it stores the four point flags, restores the scale and mode
     * saved on entry, and switches every surgery overlay off without touching the toggles, so
     * setSurgeryModule can bring them back on the next entry.
     */
    private void leaveSurgeryModule() {
        tempShowLandmarkPointMeasurements = m_Controller.getShowLandmarkPointMeasurements();
        tempShowCephPoints = m_Controller.getShowCephPoints();
        tempShowRootPoints = m_Controller.getShowRootPoints(); 
        tempShowSurfacePoints = m_Controller.getShowSurfacePoints();        
        
        m_ImageController.setRendScale( tempRendScale );
        m_ImageController.setRendMode( tempRendMode );
        updateRendSliderValues();
        updateRendValues();
        m_RendererPanel.updateViewOperations();

        m_Controller.setShowLandmarkPointMeasurements(false, false);
        m_Controller.setShowCephPoints(false, false);
        m_Controller.setShowRootPoints(false, false); 
        m_Controller.setShowSurfacePoints(false, false);        
        m_RendererPanel.hideProfaces(false);
        m_RendererPanel.setShowRotationAxis(false, false);
        m_RendererPanel.setShowHeadOrientationPlanes(false, false);
        m_RendererPanel.setShowSurgicalPlanes(false, false);
        m_RendererPanel.setShowSurgicalRotationCenter(false, false);
        m_RendererPanel.setShowSurgeryReferenceCoordinate(m_RootSegment, false, true);
        m_RendererPanel.setShowMeasurementGrid(false);        
        m_Controller.getSurfaceController().updateSurfaceModels();
		m_Controller.fireModelChanges();
    }
    
    /** Resets all surgical tool modes and sets the given button to the given state.
     * @param button*/    
    private void resetSurgeryModeButtons(AbstractButton button, boolean value) {
        // Auto-cut is closed while its toggle is still set, before the toggles are cleared.
        if (m_AutocutButton.isSelected()) {
            m_AutoCutPanel.closeAutoCutMode();
        }
        
        // Clears every exclusive mode: the four toggles, the subpanels they show, and the
        // controller's measure, landmark, root-landmark and rotation-center adding modes.
        m_DrawPlaneButton.setSelected(false);
        m_AddCephPointButton.setSelected(false);
        m_MoveModeButton.setSelected(false);
        m_AutocutButton.setSelected(false);
        m_CephMeasPanel.setVisible(false);
        m_SurfaceMeasPanel.setVisible(false);
        m_AutoCutPanel.setVisible(false);
        m_SpinnerPanel.setVisible(false);
        
        m_Controller.setCephPointMeasureMode(getUIKey(), false);
        m_Controller.setUserDefinedLandmarkAddingEnabled(false);
        m_Controller.setRootLandmarkAddingEnabled(false);
        m_Controller.setRotationCenterAddingEnabled(false);     
        m_Controller.setShowRootPoints(false,true);
        
        m_Controller.resetGUIMode(getUIKey());
      
        // A null button just resets everything; otherwise the given button gets the value the
        // caller read before the reset.
        if (button!=null) {
            button.setSelected(value);
        }
        // Unless move mode ends up selected, the adjust section reopens. The post-planning and
        // object browser sections close only while landmark adding is on.
        if (!m_MoveModeButton.isSelected()) {            
            m_PanelFiFo.open(0);
        }
        
        if (m_AddCephPointButton.isSelected()) {            
            m_PanelFiFo.close(3);
            m_PanelFiFo.close(4);
        } else {
            m_PanelFiFo.open(3);
            m_PanelFiFo.open(4);
        }
        // Zoom mode is switched back on at the end of every reset.
        m_Controller.setZoomMode(getUIKey(), true);
    }
    
    /**
     * Needs analysisDialog_, which exists after the first entry into the module.
     */
    public void setShowAnalysisPanel(boolean value) {                
        analysisDialog_.setDialogVisible(m_SpinnerPanel.getSelectedSegmentRotationEntity(), value);
        m_ShowAnalysisButton.setSelected(value);
    }
    
    public void setShowSegmentTreePanel(boolean value) {
        segmentTreeDialog_.setDialogVisible(value);
        m_ShowSegmentTreeButton.setSelected(value);
    }
    
    public AnalysisPanel getAnalysisPanel() {
        return analysisPanel_;
    }
    
    //CHECK IF INITIALIZATION OF TREE AND UPPER+LOWER MODELS DONE
    //RETURNS TRUE IF DONE
    //RETURNS FALSE IF NOT DONE
    private boolean checkIfInitIsDone(String tool) {
        
        // Both checks run first so the message can mark each required object as EXISTS or MISSING;
        // the tool text is placed into the sentence.
        boolean upperAndLowerModelsExists = checkIfUpperAndLowerModelsExists();
        boolean upperAndLowerJawsExists = checkIfUpperAndLowerJawsSegmented();
        
        if (upperAndLowerModelsExists && upperAndLowerJawsExists) {
            return true;
        } else {
            String segmentedJaws = (upperAndLowerJawsExists) ? "EXISTS" : "MISSING";
            String upperAndLowerModels = (upperAndLowerModelsExists) ? "EXISTS" : "MISSING";
            
            String message = 
                    "In order to " + tool+ " your current surgical case have to has the following objects: \n" + 
                    "        - Segmented upper and lower jaws: " + segmentedJaws + '\n' +
                    "        - One of the fitted models is set to be owned by the upper jaw and another by the lower jaw: " + upperAndLowerModels + '\n' + '\n' +
                    "Please return to Explorer module to generate the missing objects.";
            
            JOptionPane.showMessageDialog(m_DialogOwner, message, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);            
            
            return false;
        }
    }
    
    
    /**
     * True only when, among the overlays gathered recursively from the root, a type 4 overlay that
     * neither belongs to the root nor is a post-op dental model has data position 1, and another
     * has position 2. launchFittingDialog filters with the same rules.
     */
    private boolean checkIfUpperAndLowerModelsExists() {        
        boolean upperModelExists = false;
        boolean lowerModelExists = false;

        HashMap<CSurfaceOverlay,CBoneSegment> surfaceOverlays = m_ImageController.fetchCSurfaceOverlaysRecursively(m_RootSegment, true);

        if ((surfaceOverlays.keySet() != null) &&
            (surfaceOverlays.keySet().size() > 0)) {
            for (CSurfaceOverlay cso : surfaceOverlays.keySet()) {
                if (cso.getType() == 4
                    && !cso.belongsToRoot() && !cso.isPostOpDentalModel()) {
                    if (cso.getDataPosition() == 1){
                        upperModelExists = true;
                    } else if (cso.getDataPosition() == 2){
                        lowerModelExists = true;
                    }
                }
            }               
        }
        return (upperModelExists && lowerModelExists);
    }
    
    /**
     * Segments 2 and 7 both have to exist; accuracy mode also uses these two as landmark owners.
     */
    private boolean checkIfUpperAndLowerJawsSegmented() {
        CBoneSegment upperJaw = m_surgeryContainer.getSpecificSegment(2);
        CBoneSegment lowerJaw = m_surgeryContainer.getSpecificSegment(7);
        if (upperJaw != null && lowerJaw != null) {
            return true;
        }
        return false;
    }
        
    /**
     * Sets an identity matrix for child segments without matrices and refreshes the segment listeners.
     */       
    private void reloadSegmentListeners(boolean refreshRoot) {
        if (m_RootSegment==null) { // Could still be null if initialization is still in progress
            RxLogWriter.LOG.error("Could not reload listeners, main segment missing (initialization in progress?)");
            return;
        }
        // Each child from getChildSegments(true) is checked for stored matrices, and a child with
        // none gets an identity segment matrix. A child that has matrices refreshes its own
        // listeners only when refreshRoot is false; with true, only the root is refreshed at the
        // end.
        ArrayList<CBoneSegment> childSegments = m_RootSegment.getChildSegments(true);
        if (childSegments!=null) {
            for (CBoneSegment segment : m_RootSegment.getChildSegments(true)) {
                // The inner loop only sets this flag, so any element in the matrix list counts as
                // found, and an empty list counts as none.
                boolean segmentMatrixFound = false;
                if (segment.getCRxMatrices()!=null) {
                    for (CRxMatrix4d mat : segment.getCRxMatrices()) {
                        segmentMatrixFound = true;
                    }
                    
                }
                if (!segmentMatrixFound) {
                    Matrix4d matInJ3D = new Matrix4d();
                    matInJ3D.setIdentity();
                    segment.setSegmentMatrix(matInJ3D);                    
                } else {
                    if (!refreshRoot) {
                        segment.refreshListeners();
                    }
                }
            }
        }
        if (refreshRoot) m_RootSegment.refreshListeners();
    }
    
    public void updateHeadOrientationPlanes() {
        m_RendererPanel.updateHeadOrientationPlanes();
    }
    
    /**
     * Called when the image data changes.
     */
    @Override
    public void imageChangePerformed(ImageChangeEvent event) {
        // Dispatches on the event id. 1 refreshes the browsers, 4 records the current view, 3
        // clears, 2 and 8 load data, 6 resyncs the sliders, 21 to 23 update head orientation,
        // reference coordinate and rotation axis, and 5 resets the cursor. Other ids are ignored.
        int id = event.getID();
        if (id==1) {
            updateViews();
        } else if (id==4) {
            // The current view is stamped as type 14 with this UI's attributes plus any existing
            // cross attributes, which is the type setStoredValues looks for later.
            CView3d view = m_Orientations[0].getView(this);
            view.setViewName("");
            view.setViewType(14);
            
            LinkedList<ViewAttrib> attributes = getViewAttributes( view.getViewID(), true );
            
            LinkedList<ViewAttrib> crossAttribs = view.getViewAttributes();
            if ( crossAttribs != null ) {
                attributes.addAll( crossAttribs );                
            }
            
            view.setViewAttributes(attributes);

            // voxel cube created; add it
            m_ImageController.addVoxelCubeView(0, view, 14);
        } else if (id == 3) {
            try {
                // The clearing flag stays set until finally, so isReadyToShowModule refuses the
                // module during the clear even if one of the steps throws.
                clearImageInProgress = true;
                if (m_SurfacePanel != null) {
                    m_SurfacePanel.resetImage();
                }
                int cubeId = event.getCubeId();
                closeAllPanels();
                m_Controller.clearData(getUIKey(), cubeId);
                m_surgeryContainer.resetData();
                m_Controller.resetAnatomicLandmarkAnnotationMeasurements();
                // The viewer choice goes back to "SX", and the renderer drops its planes,
                // reference coordinate and rotation axis.
                currentMPRPanel_ = "SX";
                m_RendererPanel.removeHorizontalPlane();
                m_RendererPanel.removeVerticalPlane();
                m_RendererPanel.removeSurgeryReferenceCoordinate();
                m_RendererPanel.removeRotationAxis();
            } finally {
                clearImageInProgress = false;
            }

            
        } else if ( id==2 || id==8 ) {
            try {
                // Loads the data for the cube. Id 2 additionally resets the saved display flags
                // and every mode and then runs leaveSurgeryModule, so the renderer starts clean
                // and the defaults apply on the next entry; id 8 skips this.
                openImageInProgress = true;
                int cubeId = event.getCubeId();
                setImageVisible(cubeId);
                
                // A local setting value of 1 (read with a default of 0) turns rotate-around-cross
                // on; any other value turns it off.
                int rotateAroundCross = m_ImageController.getLocalSettingsValue(506, 0);
                m_Controller.rotateAroundCross(rotateAroundCross == 1);

                openDefaultPanels();
                if (id==2) {
                    resetSurgeryModule();
                    resetSurgeryModeButtons(null, false);
                    leaveSurgeryModule();
                }
            } finally {
                openImageInProgress = false;
            }
        } else if ( id==6 ) {
            // Window and level from the controller are divided by 16 for the sliders, so a window
            // of 3200 becomes 200.
            int window = m_ImageController.getWindowValue() / 16;
            int level = m_ImageController.getLevelValue() / 16;
            setWindow(window);
            setLevel(level);
            setSharpen(m_ImageController.getSharpen());
            m_Controller.lookupTableChanged(getUIKey());
        } else if (id==21) {
            // Ignored while the orientation dialog toggle is selected. Otherwise the planes are
            // updated, the toggle is turned on the first time, and the planes show only while this
            // UI is selected.
            if (!m_SetOrientationButton.isSelected()) {
                updateHeadOrientationPlanes(); 
                
                if (showOrientationPlanesFirstTime_) {
                    m_ShowOrientationPlanesButton.setSelected(true);
                    showOrientationPlanesFirstTime_ = false;
                }
                
                if ( m_SurfacePanel.isInitialized() ) {
                    m_SurfacePanel.updateSurfaceOverlays(m_Controller.getImplantPlanModel().getTeethBranches_SurgerySurfaceView(), m_Controller.getImplantPlanModel().getSurfaceOverlayBranches_SurgerySurfaceView());
                    m_SurfacePanel.initCameraPosition();
                    m_SurfacePanel.setView(2);          
                }

                m_RendererPanel.setShowHeadOrientationPlanes(m_ShowOrientationPlanesButton.isSelected() && m_Selected, true);
                m_RendererPanel.updateSurgerySlicePlanesTransform(m_RootSegment);
                
                mandibleRotationAxis_.updateRotationAxis(m_Controller.getAnatomicLandmarks(-1));
                
                m_ImageController.referenceCoordinateChanged();
            } 
            
        } else if (id==22) {
            // The reference center moves to the upper incisive landmark as transformed by its
            // owner segment. If that yields null, the old center stays, but the renderer still
            // refreshes the coordinate.
            AnatomicLandmark landmarkIncisive = m_RootSegment.getAnatomicLandmarkCollection().getLandmarkOfType(AnatomicLandmark.Type.CENTER_OF_UPPER_INCISIVES);
            Point3d p = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(landmarkIncisive, m_surgeryContainer.getOwnerSegmentOfAnatomicLandmark(landmarkIncisive), true, false);
            if (p!=null) {
                m_RootSegment.setCenterOfReferenceCoordinate(p);
                if (showReferenceCoordinateFirstTime_) {
                    m_ShowRefCoordinateSystemButton.setSelected(true);
                    showReferenceCoordinateFirstTime_ = false;
                }
            }
            m_RendererPanel.updateSurgeryReferenceCoordinate(m_RootSegment);
            m_RendererPanel.setShowSurgeryReferenceCoordinate(m_RootSegment, m_ShowRefCoordinateSystemButton.isSelected() && m_Selected, true);
        } else if (id==23) {
        	AnatomicLandmark left_condyle = m_Controller.getLandmarkOfType(AnatomicLandmark.Type.LEFT_CONDYLION);
        	AnatomicLandmark right_condyle = m_Controller.getLandmarkOfType(AnatomicLandmark.Type.RIGHT_CONDYLION);
        	
        	// With both condylion landmarks present, the axis branch is rebuilt and replaces the
        	// old one; its toggle is turned on only the first time.
        	if ( !(left_condyle == null || right_condyle == null) ) { // If both points are set, show rotation axis by default
                mandibleRotationAxis_.updateRotationAxis(m_Controller.getAnatomicLandmarks(-1));
                m_RendererPanel.removeRotationAxis();
                m_RendererPanel.addRotationAxis(mandibleRotationAxis_.getBranchGroup());
                
                if (showMandibleRotationAxisFirstTime_) {
                    m_ShowRotationAxisButton.setSelected(true);
                    showMandibleRotationAxisFirstTime_ = false;                    
                }
        	}
        	
        	m_RendererPanel.setShowRotationAxis(m_ShowRotationAxisButton.isSelected() && m_Selected, true);
        	
        } else if (id==5) {
            m_SurgeryCenterPanel.resetCursor();
        }
    }

    @Override
    public void actionModeChangePerformed(ActionModeChangeEvent event) {
        super.actionModeChangePerformed(event);
        // After the parent class has handled the event, id 46 restores the panels.
        int id = event.getID();
        event.on();
        if (id==46)	{
            restorePanels(false, true);
        }
    }
        
    /** sets the size for the panels */
    @Override
    public void setSizes() {
        // The module's maximum size is used as the center size.
        Dimension dim = m_Img3DModule.getMaxSize();
        componentResized(dim);
    }

    /**
     * Stores the center size, then forces one restore with stillNeeded false and puts the old
     * m_RestoringNeeded back, so an old false stays false and an old true stays true. The FiFo's
     * maximum becomes the center height, and the object browser is reopened.
     */
    public void componentResized(Dimension size) {
        m_CenterPanelWidth = size.width;
        m_CenterPanelHeight = size.height;
        
        boolean oldresto = m_RestoringNeeded;
        m_RestoringNeeded = true;
        Dimension d = new Dimension(size.width, size.height);
        
        restorePanels(false, false);
        m_RestoringNeeded = oldresto;

        if (m_PanelFiFo != null) {
            m_PanelFiFo.setMaxSize(m_CenterPanelHeight);
            openObjectBrowserPanel();
        }
    }

    @Override
    public void openDefaultPanels() {
        // Opens FiFo indices 0 through 5 in order. It is called on every entry into the module and
        // whenever image data is loaded.
        m_PanelFiFo.open(0);
        m_PanelFiFo.open(1);
        m_PanelFiFo.open(2);
        m_PanelFiFo.open(3);
        m_PanelFiFo.open(4);
        m_PanelFiFo.open(5);
    }
    
    /** Surgery has no panel positions to be kept visible */
    @Override
    protected ArrayList<Integer> getVisiblePanelPositions(String moduleKey) {
        ArrayList<Integer> panelIds = new ArrayList<Integer>();
        return panelIds;
    }
    
    @Override
    public void setVisible(boolean aFlag) {
    	super.setVisible(aFlag);
    }
    
    @Override
    public void resetView() {
    	// Mirrors setView with default values: generation state off, orientation reset and
    	// broadcast, renderer defaults (scale 0.5 while selected), default levels, thickness and
    	// distance per viewer, and zoom back on. Then generation state is restored and the
    	// ceph-related objects are rebuilt from landmark list 0.
    	m_Controller.setGenerationState(getUIKey(), false);

        m_Orientations[0].resetView(true);

        // if view set from View3d, all views should be informed:
        m_Orientations[0].cubeTurned(true);

        if (m_RendererPanel != null) {            
            m_RendererPanel.resetCropRawImage(); // else image stays cropped in renderer
            m_ImageController.setDefaultRendValues(0);

            if (m_Selected) {
                m_ImageController.setRendScale( DEFAULT_SURGERY_REND_SCALE );               
            }
            
            updateRendSliderValues();
            updateRendValues();
            
            m_RendererPanel.updateViewOperations();
        }
        m_ImageController.setDefaultLevels();

        m_Controller.setDefaultView(getUIKey());

        setDefaultThicknessValues("SX");
        setDefaultThicknessValues("SY");
        setDefaultThicknessValues("SZ");

        setDefaultDistanceValues("SX");
        setDefaultDistanceValues("SY");
        setDefaultDistanceValues("SZ");        
        
        m_Controller.setZoomMode(getUIKey(), true);
        m_ButtonZoom.setSelected(true);

        m_Controller.setGenerationState(getUIKey(), m_Selected && m_ImageController.imageAvailable());
        
        ArrayList<AnatomicLandmark> landmarks = m_Controller.getAnatomicLandmarks(0); 
        m_surgeryContainer.initializeCephPointRelatedObjects(landmarks);                
        if ( m_SurfacePanel.isInitialized() ) {
            m_SurfacePanel.setView(2);
        }
    }
    
    public void updatePlaneColors(SurgeryPlane selectedPlane) {
        m_AutoCutPanel.updatePlaneColors(selectedPlane);
    }
    @Override
    public CImage getCurrentImage() {
        return m_ImageController.getCImage();
    }

    @Override
    protected void setImageVisible(){
        setImageVisible(0);
    }
    
    /**
     * Loads surgery data for cube 0 only: a positive cube id or an unavailable image returns
     * early. finally clears setImageInProgress on every path. If the container returns no root
     * segment, only a debug line is logged.
     */
    private void setImageVisible(int cubeId) {
        setImageInProgress = true;
        try { 
            if (cubeId>0) {
                return; // This ImageChangeEvent is meant for updating a model, not for loading a completely new case
            }
            if (!m_ImageController.imageAvailable(cubeId)) {
                return;
            }

            if (cubeId>0) {
                return; // This ImageChangeEvent is meant for updating a model, not for loading a completely new case
            }
            // The analysis panel is created once and registered for landmark changes.
            if ( analysisPanel_==null ) {
                analysisPanel_ = new AnalysisPanel(SurgeryUI.this, m_surgeryContainer);
                m_Controller.addAnatomicLandmarkCollectionChangeListener(analysisPanel_);
            }
            m_RootSegment = m_surgeryContainer.loadSurgeryData(cubeId);

            if (m_RootSegment!=null) {
                double pixelSize = m_ImageController.getCImage().getPixelSize_mm();
                if (pixelSize > 0) {
                    int index = m_ImageController.getThickness() - 1;
                    // A positive pixel size replaces m_PixelSize when it differs.
                    if (pixelSize != m_PixelSize) {
                        m_PixelSize = pixelSize;
                    }
                }
                m_Controller.setGenerationState(getUIKey(), false);
                restorePanels(false, true);
                
                // if no segmentation exists
                // or (some) segments are missing
                boolean isNewData = false;
                // Data counts as new when the root has no stored image ID (below 1), or when it
                // has children but no image group of type 2. New data is saved at once, and the
                // segment matrices are checked.
                if (m_RootSegment.getImageID()<1) {
                    isNewData = true;
                } else if (m_RootSegment.hasSegmentChilds() && m_RootSegment.getFirstImageGroupByType(2)==null) {
                    isNewData = true;
                }
                
                // The tree panel is created once; initSegmentTree rebuilds the tree for the new
                // root, and m_SegmentTree is taken from it.
                if ( segmentTreePanel_ == null ) {
                    segmentTreePanel_ = new SegmentTreePanel(this, m_surgeryContainer, m_Controller, m_RendererPanel);
                }
                segmentTreePanel_.initSegmentTree();
                m_SegmentTree = segmentTreePanel_.getSegmentTree();
                
                if ( m_SurfacePanel.isInitialized() ) {
                    m_SurfacePanel.updateSurfaceOverlays(m_Controller.getImplantPlanModel().getTeethBranches_SurgerySurfaceView(), m_Controller.getImplantPlanModel().getSurfaceOverlayBranches_SurgerySurfaceView());
                    m_SurfacePanel.updateImplants(m_Controller.getImplantPlanModel().getImplantBranches_SurgerySurfaceView());
                }
    
                segmentTreePanel_.loadSubSegmentsToRenderingRecursively(m_RootSegment);
    
                m_RendererPanel.updateRaytracing();
                m_Controller.resetData(getUIKey());
                // Applies the first stored type 14 view, or resets to defaults, before generation
                // state is restored.
                setStoredValues();
                m_Controller.setGenerationState(getUIKey(), m_Selected && m_ImageController.imageAvailable());
                if ( isNewData ) {
                    prepareSave(); //Save the root segment when new segments are loaded for the first time
                    reloadSegmentListeners(true);
                }
            } else {
                RxLogWriter.LOG.debug("No surgery data to init");
            }
        } finally {
            setImageInProgress = false;
        }
    }
    
    /**
     * Sets the color of a segment recursively to all children of a segment.
     * @param segment
     */
    public void setSegmentColorRecursively(CBoneSegment segment) {
        // Colors each segment according to its selected flag, then visits only those children that
        // are CBoneSegment; a null segment ends the call.
        if (segment==null) return;            

        m_RendererPanel.changeSegmentColor(segment, segment.isSelected());
        
        if (segment.getChildren()!=null && !segment.getChildren().isEmpty()) {
            for (ISegmentTreeElem childSegment : segment.getChildren()) {        
                if (childSegment instanceof CBoneSegment) {
                    setSegmentColorRecursively((CBoneSegment)childSegment);
                }
            }
        } else {
            return;
        }
    }

    @Override
    public void setDefaultEditState() {
        m_Controller.setDefaultEditState(getUIKey());
    }

    @Override
    public void updateViews() {        
        surgeryObjectBrowsers_.updateCephPointObjectBrowser();
        surgeryObjectBrowsers_.updateSurfacePointObjectBrowser();
    }

    /** Applies the first stored renderer view, or resets the view if there is none. */
    public void setStoredValues() {
        // Only the first type 14 view is used. It sets the sliders but leaves generation state to
        // the caller.
        boolean useDefaults = true;
        LinkedList<CView3d> views = m_ImageController.getViews(true);
        if (views != null) {
            for (CView3d view : views) {
                if (view.getViewType() == 14) {
                    setView(0, view, false, true);
                    useDefaults = false;
                    break;
                }
            }
        }

        if ( useDefaults ) {
            resetView();
        }
    }

    @Override
    public ActionController getController() {
        return m_Controller;
    }

    public void lookupTableChanged() {
        m_Controller.lookupTableChanged(getUIKey());
    }
    
    @Override    
    public int getHelpCode() {
        return 500;
    }

    @Override
    public void onResetOrientation() {
    }

    @Override
    protected void setPrintablePanels() {
        m_ViewSaveDlg.setActionController(m_Controller);
        if (m_RendererPanel != null) {
            IPrintablePanel panelR[] = new IPrintablePanel[1];
            panelR[0] = m_RendererPanel;
            m_ViewSaveDlg.addPanelGroup(panelR, 1, false, false, true, true);
        }
        m_ViewSaveDlg.setupDialog();
    }

    /**
     * Returns null for every key; the Object overload is the one that maps directions to viewers.
     */
    public SlicePanel getPanel(String key) {
        return null;
    }

    /** Returns the Panel X, Y or Z */
    @Override
    public SlicePanel getPanel(Object dir) {
        // Directions are compared by identity with the CubeOrientation constants; any other value
        // throws IllegalArgumentException.
        if (dir == CubeOrientation.DIR_X) {
            return (SlicePanel) m_PanelX.getPanel();
        } else if (dir == CubeOrientation.DIR_Y) {
            return (SlicePanel) m_PanelY.getPanel();
        } else if (dir == CubeOrientation.DIR_Z) {
            return (SlicePanel) m_PanelZ.getPanel();
        } else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public int getSlice(Object dir) {
        if (dir == CubeOrientation.DIR_X) {
            return m_PanelX.getSlice();
        } else if (dir == CubeOrientation.DIR_Y) {
            return m_PanelY.getSlice();
        } else if (dir == CubeOrientation.DIR_Z) {
            return m_PanelZ.getSlice();
        } else {
            throw new IllegalArgumentException();
        }
    }

    public void setViews(LinkedList<CView3d> views, JPopupMenu viewmenu,
            boolean deleteMenu) {
        // nothing to do here
    }
    
    public SurgeryContainer getSurgeryContainer() {
        return m_surgeryContainer;
    }    

    @Override
    public Model2D getCurrentModel2D() {
        return null;
    }

    @Override
    public void deleteCurrentModel2D() {
    }

    @Override
    public void sliceChangePerformed(SliceChangeEvent event) {
        // ignored
    }    

    /**
     * A selected landmark in list 0 that is still undefined is kept; otherwise the next undefined
     * landmark in list 0 is selected. If none is left, list 1 goes through the same steps. The
     * result, possibly null, turns the view and becomes the browsers' selection.
     */
    private void trySelectNextUndefinedLandmark() {
        AnatomicLandmark nextLandmark = m_Controller.getSelectedLandmark(0);
        if (nextLandmark!=null && !nextLandmark.isUndefined()) {
            nextLandmark = null;
        }
        if (nextLandmark==null) {
            m_Controller.selectNextUndefinedLandmark(0);
            nextLandmark = m_Controller.getSelectedLandmark(0);
            if (nextLandmark==null) {
                nextLandmark = m_Controller.getSelectedLandmark(1);
                if (nextLandmark!=null && !nextLandmark.isUndefined()) {
                    nextLandmark = null;
                }
                if (nextLandmark==null) {
                    m_Controller.selectNextUndefinedLandmark(1);
                    nextLandmark = m_Controller.getSelectedLandmark(1);
                }
            }
        }
        setViewAccordingToLandmark(nextLandmark);
        surgeryObjectBrowsers_.setSelectedLandmark(nextLandmark);        
    }
    
    /**
     * Two if chains. The first sets renderer angles or the slice viewer for orbitale, porions,
     * nasal spine and the "SX" landmarks; the second handles occlusion points, incisives,
     * condylions and molars. Each type matches at most one branch, and null or unlisted types
     * change nothing.
     */
    private void setViewAccordingToLandmark(AnatomicLandmark landmark) {
        if (landmark!=null) {
            if (landmark.getType()==AnatomicLandmark.Type.LEFT_ORBITALE) {
                m_RendererPanel.setView(-90.0, 0.0, -1.0);                
            } else if (landmark.getType()==AnatomicLandmark.Type.LEFT_PORION) {
                m_RendererPanel.setView(0.0, 0.0, -1.0);                
            } else if (landmark.getType()==AnatomicLandmark.Type.RIGHT_PORION) {
                m_RendererPanel.setView(-180.0, 0.0, -1.0);                
            } else if (landmark.getType()==AnatomicLandmark.Type.ANTERIOR_NASAL_SPINE) {
                // The nasal spine also turns the XYZ plane toggle on and shows the plane of the
                // current viewer.
                m_ButtonXYZPlane.setSelected(true);
                m_RendererPanel.onShowSurgeryPlanes(currentMPRPanel_ == "SX", currentMPRPanel_ == "SY", currentMPRPanel_ == "SZ");
                m_RendererPanel.setView(-90.0, 0.0, -1.0);                
            } else if (landmark.getType()==AnatomicLandmark.Type.SELLA) {
                setVisibleMPRPanel("SX");                
            } else if (landmark.getType()==AnatomicLandmark.Type.NASION) {
                setVisibleMPRPanel("SX");
            } else if (landmark.getType()==AnatomicLandmark.Type.A) {
                setVisibleMPRPanel("SX");
            } else if (landmark.getType()==AnatomicLandmark.Type.B) {
                setVisibleMPRPanel("SX");
            } else if (landmark.getType()==AnatomicLandmark.Type.POGONION) {
                setVisibleMPRPanel("SX");
                m_RendererPanel.m_RayTracingPanel.setView(-90.0, 0.0, -1.0);
            }
            if (landmark.getType()==AnatomicLandmark.Type.OCCLUSION_POINT_RIGHT) {
                m_RendererPanel.m_RayTracingPanel.setView(-180.0, 0.0, -1.0);      
            } else if (landmark.getType()==AnatomicLandmark.Type.OCCLUSION_POINT_FRONT) {
                m_RendererPanel.m_RayTracingPanel.setView(-90.0, 0.0, -1.0);              
            } else if (landmark.getType()==AnatomicLandmark.Type.OCCLUSION_POINT_LEFT) {
                m_RendererPanel.m_RayTracingPanel.setView(0.0, 0.0, -1.0);    
            } else if (landmark.getType()==AnatomicLandmark.Type.CENTER_OF_UPPER_INCISIVES) {
                m_SurfacePanel.setView(1);
            } else if (landmark.getType()==AnatomicLandmark.Type.LEFT_CONDYLION) {
                // The left condylion clears the XYZ toggle and hides every surgery plane before
                // switching to the Y viewer.
                m_ButtonXYZPlane.setSelected(false);
                m_RendererPanel.onShowSurgeryPlanes(false, false, false);
                setVisibleMPRPanel("SY");
            } else if (landmark.getType()==AnatomicLandmark.Type.RIGHT_CONDYLION) {
                setVisibleMPRPanel("SY");
            } else if (landmark.getType()==AnatomicLandmark.Type.MOLAR1_LOWER_LEFT) {
                m_SurfacePanel.setView(3);
            } else if (landmark.getType()==AnatomicLandmark.Type.MOLAR2_LOWER_LEFT) {
                m_SurfacePanel.setView(3);
            } else if (landmark.getType()==AnatomicLandmark.Type.MOLAR1_LOWER_RIGHT) {
                m_SurfacePanel.setView(3);
            } else if (landmark.getType()==AnatomicLandmark.Type.MOLAR2_LOWER_RIGHT) {
                m_SurfacePanel.setView(3);
            }
        }
    }    
    
    @Override
    public void modelChangePerformed(ModelChangeEvent event) {        
        // Only event 40 acts, and only once the container has a root segment and this UI is
        // selected. It refreshes the surface panel and renderer, moves to the next undefined
        // landmark, updates annotations and the rotation axis from all landmarks, then refreshes
        // the step browser and the tree.
        if (event.getID()==40) {
            if ((m_surgeryContainer.getRootSegment() == null)||(!m_Selected)) {
                return; // most likely this is called during and before init
            }
            if (m_SurfacePanel != null) {
                m_SurfacePanel.updatePanel();
            }   
            if (m_RendererPanel != null) m_RendererPanel.updateRaytracing();
            
            trySelectNextUndefinedLandmark();        
            
            m_Controller.updateAnatomicLandmarkAnnotations();

            mandibleRotationAxis_.updateRotationAxis(m_Controller.getAnatomicLandmarks(-1));
            surgeryObjectBrowsers_.updateOperationStepObjectBrowser(isMandibleRotationAxisEnabled());
            refreshTreeNow();           
        }
    }

    /**
     * Builds the renderer toggles in toolbar order: segment tree, orientation planes, reference
     * coordinate, rotation axis, grid, analysis and XYZ planes, five per row.
     */
    protected JPanel createRendButtonPanel() {
        LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();
        JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        boolean toggleButton = true;
                
        Action action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                AbstractButton b = (AbstractButton) e.getSource();
                segmentTreeDialog_.setDialogVisible(b.isSelected());
            }
        };
        m_ShowSegmentTreeButton = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_segment_tree.png"), ResImg3D.loadIcon("i_segment_tree_s.png"), null, "Show Segment Tree", toggleButton, "Show Segment Tree");
        m_ShowSegmentTreeButton.setSelected(false);
        buttonList.add(m_ShowSegmentTreeButton);

        toggleButton = true;
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                AbstractButton b = (AbstractButton) e.getSource();
                // The horizontal and vertical planes are added to the renderer only when their
                // switches are empty, so repeated toggling never adds them twice.
                if (m_RendererPanel.getHorizontalPlaneSwitch().numChildren() < 1) {
                    m_RendererPanel.addHorizontalPlane(m_surgeryContainer.getHorizontalPlane());
                }

                if (m_RendererPanel.getVerticalPlaneSwitch().numChildren() < 1) {
                    m_RendererPanel.addVerticalPlane(m_surgeryContainer.getVerticalPlane());
                }
                m_RendererPanel.setShowHeadOrientationPlanes(b.isSelected(), true);
            }
        };
        m_ShowOrientationPlanesButton = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_planes.png"), ResImg3D.loadIcon("i_planes_s.png"), null, ResImg3D.TIP_SHOW_ORIENTATION_PLANES, toggleButton, "ResImg3D.TIP_SHOW_ORIENTATION_PLANES");
        m_ShowOrientationPlanesButton.setSelected(false);
                
        buttonList.add(m_ShowOrientationPlanesButton);

        // BUTTON: SHOW REFERENCE COORDINATE SYSTEM
        toggleButton = true;
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                AbstractButton b  = (AbstractButton) e.getSource();
                m_RendererPanel.setShowSurgeryReferenceCoordinate(m_RootSegment, b.isSelected(), true);
            }
        };
        m_ShowRefCoordinateSystemButton = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_ref_coord_32.png"), ResImg3D.loadIcon("i_ref_coord_32_s.png"), null, ResImg3D.TIP_SHOW_REFERENCE_COORDINATE, toggleButton, "ResImg3D.TIP_SHOW_REFERENCE_COORDINATE");
        m_ShowRefCoordinateSystemButton.setSelected(false);

        buttonList.add(m_ShowRefCoordinateSystemButton);        
        
        toggleButton = true;
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                AbstractButton b  = (AbstractButton) e.getSource();
                
                if (b.isSelected()) {
                	// Turning the axis on needs both condylion landmarks; otherwise a warning
                	// shows and the toggle is cleared.
                	AnatomicLandmark left_condyle = m_Controller.getLandmarkOfType(AnatomicLandmark.Type.LEFT_CONDYLION);
                	AnatomicLandmark right_condyle = m_Controller.getLandmarkOfType(AnatomicLandmark.Type.RIGHT_CONDYLION);
                	
                	if (left_condyle == null || right_condyle == null) {                		
                		JOptionPane.showMessageDialog(m_DialogOwner, "The left and right condyle cephalometric points must be set.", ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
                		m_ShowRotationAxisButton.setSelected(false);
                		return;
                	}
                }
                                
                m_RendererPanel.setShowRotationAxis(b.isSelected(), true);
            }
        };
        m_ShowRotationAxisButton = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_rotate_mand.png"), ResImg3D.loadIcon("i_rotate_mand_s.png"), null, "Show mandible rotation axis", toggleButton, "Show mandible rotation axis");
        m_ShowRotationAxisButton.setSelected(false);
        
        buttonList.add(m_ShowRotationAxisButton);

        toggleButton = true;
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                AbstractButton b = (AbstractButton) e.getSource();
                m_RendererPanel.setShowMeasurementGrid(b.isSelected());
            }
        };
        m_ShowGridButton = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_floating_net_32.png"), ResImg3D.loadIcon("i_floating_net_32_s.png"), null, "Show Measurement Grid", toggleButton, "Show Measurement Grid");
        m_ShowGridButton.setSelected(false);
        
        buttonList.add(m_ShowGridButton);
        
        toggleButton = true;
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                AbstractButton b = (AbstractButton) e.getSource();
                // The landmark movement table is refreshed before the dialog is shown for the
                // current rotation entity.
                analysisPanel_.updateLandmarkMovementDialog();
                analysisDialog_.setDialogVisible(m_SpinnerPanel.getSelectedSegmentRotationEntity(), b.isSelected());
            }
        };
        m_ShowAnalysisButton = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_table.png"), ResImg3D.loadIcon("i_table_s.png"), null, "Show Analysis", toggleButton, "Show Analysis");
        m_ShowAnalysisButton.setSelected(false);
        
        buttonList.add(m_ShowAnalysisButton);

        
        toggleButton = false;
        action = new AbstractAction() {                        
                @Override
                public void actionPerformed(ActionEvent e) {
                    //upper surface overlays
                    ArrayList<SurfaceOverlayModel> upperModels = 
                        new ArrayList<SurfaceOverlayModel>();
                    //lower surface overlays
                    ArrayList<SurfaceOverlayModel> lowerModels = 
                        new ArrayList<SurfaceOverlayModel>();
                    // Collects upper and lower models with the same filter as the splint dialog;
                    // the first model of each list is used.
                    HashMap<Integer, SurfaceOverlayModel> soms = 
                        m_Controller.getSurfaceOverlayModels();
                    if (soms != null && soms.size() > 0) {
                        for (SurfaceOverlayModel som : soms.values()) {
                            if (som.getSurfaceOverlay().getType() == 4
                                && !som.getSurfaceOverlay().belongsToRoot() 
                                && !som.getSurfaceOverlay().isPostOpDentalModel()) {
                                if (som.getSurfaceOverlay().getDataPosition() == 1) {
                                    upperModels.add(som);
                                } else {
                                    lowerModels.add(som);
                                }
                            }
                        }
                    }
                    SurfaceOverlayModel mandible = lowerModels.get(0);
                    SurfaceOverlayModel maxilla = upperModels.get(0);
                    
                    // MANDIBLE
                    float[] mandible_verticesf = mandible.getSurfaceOverlay().getVerticesF();
                    Point3f[] mandible_vertices3f = new Point3f[mandible_verticesf.length / 3];
                    Matrix4d mandible_transform = mandible.getSurgeryTransform();
                    
                    ArrayList<Point3f> verts_new = new ArrayList<Point3f>();
                    
                    // Indices come in triples, one triangle each, and index k addresses floats 3k
                    // to 3k+2 of the flat vertex array, so index 5 reads floats 15, 16 and 17.
                    int[] indices = mandible.getSurfaceOverlay().getAllIndices();
                    
                    for (int i = 0; i < indices.length; i += 3) {
                        int i1 = indices[i];
                        int i2 = indices[i + 1];
                        int i3 = indices[i + 2];
                        
                        Point3d p1 = new Point3d(mandible_verticesf[3 * i1], mandible_verticesf[3 * i1 + 1], mandible_verticesf[3 * i1 + 2]);
                        Point3d p2 = new Point3d(mandible_verticesf[3 * i2], mandible_verticesf[3 * i2 + 1], mandible_verticesf[3 * i2 + 2]);
                        Point3d p3 = new Point3d(mandible_verticesf[3 * i3], mandible_verticesf[3 * i3 + 1], mandible_verticesf[3 * i3 + 2]);
                        
                        SurgeryOperators.addPointsToVerticesArray(0.0f,1.0f,verts_new, p1, p2, p3);
                    }
                    RxLogWriter.LOG.debug("mandible verts_new: " + verts_new.size());
                    // A non-empty result from addPointsToVerticesArray replaces the per-vertex
                    // array, and the list is renewed for the maxilla.
                    if (verts_new != null) {
                        if (!verts_new.isEmpty()) {                            
                            mandible_vertices3f = verts_new.toArray(new Point3f[0]);
                            verts_new = new ArrayList<Point3f>();
                        }
                    } 
                    // Each point is moved in place by the model's surgery transform, so the test
                    // runs on the planned positions.
                    for (int i = 0; i < mandible_vertices3f.length; i++) {
                        mandible_transform.transform(mandible_vertices3f[i]);
                    }
                    
                    // MAXILLA
                    float[] maxilla_verticesf = maxilla.getSurfaceOverlay().getVerticesF();
                    Point3f[] maxilla_vertices3f = new Point3f[maxilla_verticesf.length / 3];
                    Matrix4d maxilla_transform = maxilla.getSurgeryTransform();
                    
                    verts_new = new ArrayList<Point3f>();
                    
                    indices = maxilla.getSurfaceOverlay().getAllIndices();
                    
                    for (int i = 0; i < indices.length; i += 3) {
                        int i1 = indices[i];
                        int i2 = indices[i + 1];
                        int i3 = indices[i + 2];
                        
                        Point3d p1 = new Point3d(maxilla_verticesf[3 * i1], maxilla_verticesf[3 * i1 + 1], maxilla_verticesf[3 * i1 + 2]);
                        Point3d p2 = new Point3d(maxilla_verticesf[3 * i2], maxilla_verticesf[3 * i2 + 1], maxilla_verticesf[3 * i2 + 2]);
                        Point3d p3 = new Point3d(maxilla_verticesf[3 * i3], maxilla_verticesf[3 * i3 + 1], maxilla_verticesf[3 * i3 + 2]);
                        
                        SurgeryOperators.addPointsToVerticesArray(0.0f,1.0f,verts_new, p1, p2, p3);
                    }
                    RxLogWriter.LOG.debug("maxilla verts_new: " + verts_new.size());
                    if (verts_new != null) {
                        if (!verts_new.isEmpty()) {                            
                            maxilla_vertices3f = verts_new.toArray(new Point3f[0]);
                            verts_new = new ArrayList<Point3f>();
                        }
                    }                    
                    for (int i = 0; i < maxilla_vertices3f.length; i++) {
                        maxilla_transform.transform(maxilla_vertices3f[i]);
                    }
                    
                    // COLLISION DETECTION
                    TriangleModelCollisionDetector detector = null;
                    try {
                        // The maxilla is model 1 and the mandible model 2; the colliding triangle
                        // indices reported for model 2 are used to color the mandible.
                        detector = new TriangleModelCollisionDetector(maxilla_vertices3f, mandible_vertices3f);
                        
                        boolean isCollision = detector.isCollisionDetected();
                        ArrayList<Integer> collisionIndexes = detector.getCollisionTriangleIndexesInModel2();
                        int triangleInds = isCollision ? collisionIndexes.size() : 0;
                        RxLogWriter.LOG.debug("+++++ Collision result: ''" + isCollision + "'' with triangles marked in model 2: " + triangleInds);
                        
                        if (isCollision) {
                            // Coloring runs on a separate thread while the warning dialog is open,
                            // and the action waits for it with join before returning.
                            Thread paintWithColors = new Thread() {
                                    @Override
                                    public void run() {
                                        mandible.setColorByFaceIndexes(collisionIndexes);
                                    }
                                };
                            paintWithColors.start();
                            JOptionPane.showMessageDialog(m_DialogOwner, "Model collision detected", ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
                            paintWithColors.join();
                        }        
                    } catch ( Exception e1) {
                        RxLogWriter.LOG.error( e1);
                    } finally {
                        detector = null;
                    }
                }
                
            };
        
        JButton collisionDetectionButton = (JButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_rotate_mand.png"), 
                ResImg3D.loadIcon("i_rotate_mand_s.png"), null, 
                "Collision detection demo", toggleButton, 
                "Collision detection demo");
        collisionDetectionButton.setSelected(false);
        
        // The XYZ toggle shows only the plane of the visible viewer, then the renderer updates.
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                 updateRenderingPlaneVisibility();
                 m_RendererPanel.update();
            }
         }; 
        
        AbstractButton button = ButtonFactory.createTbButton(action, ResImg3D.loadIcon("i_plane_xyz.png"), ResImg3D.loadIcon("i_plane_xyz_s.png"), null, ResImg3D.L_SHOW_ALL_PLANES, "ResImg3D.L_SHOW_ALL_PLANES",true);
        m_ButtonXYZPlane = (JToggleButton) button;
        m_ButtonXYZPlane.setSelected(false);
        buttonList.add(m_ButtonXYZPlane);

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                AbstractButton b  = (AbstractButton) e.getSource();
                
                // Surface mode rebuilds the segment surface overlay models before switching the
                // volume mode. In both directions, listeners receive a models-changed event.
                if (b.isSelected()) {
                    m_surgeryContainer.removeSegmentSurfaceOverlayModels();
                    m_surgeryContainer.regenerateSegmentSurfaceOverlayModels();
                    m_RendererPanel.setVolumeRendMode(RendererPanelRT.VolumeRendMode.SURFACE);
                } else {
                    m_RendererPanel.setVolumeRendMode(RendererPanelRT.VolumeRendMode.VOXEL);
                }
                m_Controller.fireModelsChangedEvent();
            }
        };
        m_ShowSegnentsAsSurfaceModelsButton = (JToggleButton) ButtonFactory.createButton(action, 
                ResImg3D.loadIcon("i_plane_xyz.png"), 
                ResImg3D.loadIcon("i_plane_xyz_s.png"), 
                null, 
                "Show segments as surface models", 
                true, 
                "Show segments as surface models");
        m_ShowSegnentsAsSurfaceModelsButton.setSelected(false);
        
        int buttonsPerRow = 5;
        JPanel tbg0 = RomexisToolBar.createToolBarPanel(ResImg3D.L_3D_RENDERING,
                buttonList,
                - buttonsPerRow,
                RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_SURGERY,
                RomexisToolBar.TOOLBAR_SUB_3DIMAGING_SURGERY_S2, 
                true,
                false);
        buttonPanel.add(tbg0);        
        buttonPanel.setBackground(LAFConstants.grey7);

        return buttonPanel;
    }    
    
    
    /** Shows the plane of the visible MPR panel in the renderer if the XYZ plane button is selected */
    @Override
    protected void updateRenderingPlaneVisibility() {        
        if (m_ButtonXYZPlane.isSelected()) {
            m_RendererPanel.onShowSurgeryPlanes(currentMPRPanel_ == "SX", currentMPRPanel_ == "SY", currentMPRPanel_ == "SZ");
        } else {
            m_RendererPanel.onShowSurgeryPlanes(false, false, false);
        }
    }
    
    @Override
    protected JPanel createRendCntlPanel(boolean updateRendValues) {
        double transparency = 5d;
        if (m_Img3DModule != null) { 
            transparency = 2d;
        }  
         
        // Builds the brightness and threshold sliders and the renderer button panel. When
        // updateRendValues is true, renderer and sliders are synced after the listeners are
        // attached.
        JPanel wpanel = PanelFactory.createSliderPanel("d_threshold_up.png", m_RendThresholdSlider, m_RendThresholdLabel);
        JPanel lpanel = PanelFactory.createSliderPanel("d_brightness.png",   m_RendBrightnessSlider,   m_RendBrightnessLabel);

        m_RendBrightnessSlider.setOpaque(false);
        m_RendThresholdSlider.setOpaque(false);
        
        // INVERT THIS SLIDER TO ADJUST TO WINDOW
        m_RendBrightnessSlider.setInverted(true);
        
        m_RendBrightnessLabel.setPreferredSize(new Dimension(m_RendBrightnessLabel.getMinimumSize()));
        m_RendBrightnessLabel.setMaximumSize(new Dimension(m_RendBrightnessLabel.getMinimumSize()));                
        
        m_RendThresholdLabel.setPreferredSize(new Dimension(m_RendThresholdLabel.getMinimumSize()));
        m_RendThresholdLabel.setMaximumSize(new Dimension(m_RendThresholdLabel.getMinimumSize()));                

        m_RendBrightnessSlider.setToolTipText(ResImg3D.TIP_ADJUST_3D_REND_BRIGHTNESS);
        UsageTrackingTools.registerSlider(m_RendBrightnessSlider, "ResImg3D.TIP_ADJUST_3D_REND_BRIGHTNESS");
        m_RendThresholdSlider.setToolTipText(ResImg3D.TIP_SET_3D_REND_CUTOFF);
        UsageTrackingTools.registerSlider(m_RendThresholdSlider, "ResImg3D.TIP_SET_3D_REND_CUTOFF");
    
        m_RendBrightnessLabel.setFont(PanelFactory.m_SmallFont);
        m_RendThresholdLabel.setFont(PanelFactory.m_SmallFont);
        m_RendBrightnessLabel.setForeground(LAFConstants.GREY0);
        m_RendThresholdLabel.setForeground(LAFConstants.GREY0);
        
        // SUBPANEL FOR THE SLIDERS
        JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        panel.setOpaque(false);
        panel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
        panel.add(lpanel);
        panel.add(Box.createRigidArea(new Dimension(6,0)));
        panel.add(wpanel);			
        
        JPanel rendcontrols = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);        
        rendcontrols.setAlignmentX(JPanel.CENTER_ALIGNMENT);
        rendcontrols.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        rendcontrols.setOpaque(false);
        rendcontrols.add(panel);
        
        rendcontrols.add(Box.createVerticalStrut(8));
        rendcontrols.add(panel);        
        
        m_RendThresholdLabel.setText("4095");
        // The threshold label shows the raw slider value, which is passed on unchanged.
        m_RendThresholdSliderChangeListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                int thress = m_RendThresholdSlider.getValue();                                
                m_RendThresholdLabel.setText(Integer.toString(thress));
                setRendThreshold(thress);
            }
        };        
        m_RendThresholdSlider.addChangeListener(m_RendThresholdSliderChangeListener);
                
        m_RendBrightnessSliderChangeListener = new ChangeListener() {
             @Override
             public void stateChanged(ChangeEvent e) {               
                // Brightness is scaled by 16, and the label shows the distance from the top. With
                // a maximum of 256, a value of 64 gives level 1024 and the label 4096 - 1024 =
                // 3072; the slider is inverted to match.
                int rendLevel = 16 * m_RendBrightnessSlider.getValue();                
                m_RendBrightnessLabel.setText(Integer.toString(16 * m_RendBrightnessSlider.getMaximum() - rendLevel));
                setRendBrightness(rendLevel);
            }
        };
        m_RendBrightnessSlider.addChangeListener(m_RendBrightnessSliderChangeListener);
        
        if (updateRendValues) {
            updateRendValues();
            updateRendSliderValues();
        }
        
        JPanel rendButtonPanel = createRendButtonPanel();
        rendcontrols.add(Box.createVerticalStrut(8));
        rendcontrols.add(rendButtonPanel);
        rendButtonPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
        
        return rendcontrols;
    }
    
    @Override
    public int getRendThreshold() {
        return m_RendThresholdSlider.getValue();
     }
    
    /**
     * The container loads the step, then the annotations and spinner values follow. Errors are
     * logged, and the cursor is reset in finally.
     */
    public void loadOperationStepStateToCurrentData(CImage cim) {
        try {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            m_surgeryContainer.loadOperationStepStateToCurrentData(cim);               
            m_Controller.updateAnatomicLandmarkAnnotations();                    

            m_SpinnerPanel.updateValues();
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);            
        } finally {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    public void enableSplintButton(boolean value) {
        splintDialogEnabled_ = value;
    }
    
    /**
     * Clears the step selection in the browsers and disables the splint button until a step is
     * selected again.
     */
    public void untoggleOperationStepElements() {
        surgeryObjectBrowsers_.untoggleOperationStepElements();
        enableSplintButton(false);
    }

    public void updateOperationStepObjectBrowser() {
        surgeryObjectBrowsers_.updateOperationStepObjectBrowser(isMandibleRotationAxisEnabled());
    }

    @Override
    public void keyPressed(int keyCode, boolean shiftDown, boolean isAltDown) {
        // Holding Alt swaps the picked point pair only in cutting-plane selection or measure mode;
        // releasing Alt in those modes sets it back.
        if (isAltDown) {
            if (m_RendererPanel.getGUIMode()==MouseListenerRenderingSurgery.SurgeryGUIMode.CUTTING_PLANE_SELECTION_MODE || m_RendererPanel.getGUIMode()==MouseListenerRenderingSurgery.SurgeryGUIMode.MEASURE) {
                m_RendererPanel.changePickedPointPair(isAltDown);
            }
        }
    }

    @Override
    public void keyReleased(int keyCode) {
        if (keyCode==KeyEvent.VK_ALT) {
            if (m_RendererPanel.getGUIMode()==MouseListenerRenderingSurgery.SurgeryGUIMode.CUTTING_PLANE_SELECTION_MODE || m_RendererPanel.getGUIMode()==MouseListenerRenderingSurgery.SurgeryGUIMode.MEASURE) {
                m_RendererPanel.changePickedPointPair(false);
            } 
        }
    }

    public TreeTransferHandler getTreeTransferHandler() {
        return m_TreeTransferHandler;
    }

    public JPanel getSurgeryToolsPanel() {
        return m_SurgeryToolsPanel;
    }

    @Override
    protected int getRenderingToolbarSubID() {
        return RomexisToolBar.TOOLBAR_SUB_3DIMAGING_SURGERY_RENDERER;
    }

    @Override
    public void hideSubmodule() {
        // Needs m_windowGlue, which is created on the first entry into the module.
        m_windowGlue.getJFrame().setVisible(false);
    }

    @Override
    public void showSubmodule() {
        m_windowGlue.getJFrame().setVisible(true);
    }

    @Override
    protected List<AbstractButton> getAdditionalRendButtons() {
        return Collections.emptyList();
    }
}
