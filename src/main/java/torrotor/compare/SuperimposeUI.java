/*
 * Drives the superimposition screen, which shows a master volume (cube 0) and a second volume
 * (cube 1) either overlaid in one set of slice panels or side by side, with an optional 3D
 * renderer. create_GUI builds the two center panels and a column of collapsible control groups
 * registered by index in a panel FIFO, and wires the sliders so they rebuild the image
 * controller's lookup table. Events from the action and image controllers then arrive in the
 * change handlers, which switch layouts, enable controls and store or restore views. A master view
 * of type 11 with an overlay sub-view of type 12 is saved per superimpose group and later fed back
 * through setView. Generation state is switched off around bulk updates and set back to m_Selected
 * afterwards, and m_OverlayViewEnabled decides which center panel receives restore, maximize and
 * print calls.
 */
package torrotor.compare;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import org.apache.log4j.Logger;

import belsatec.res.img.ResImg;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.PanelFiFo;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.UITools;

import torrotor.capture.IArtefactCtrl;
import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.ImageChangeEvent;
import torrotor.event.ModuleChangeEvent;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.SliceModel;
import torrotor.panoramic.SliceModelPanoramic;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.renderer.RayTracingPanel;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.AnnotationObjectBrowserGroup;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.SlicePanel;
import torrotor.ui.SliceViewOptions;
import torrotor.ui.SurfaceModelObjectBrowserGroup;
import torrotor.ui.ViewObjectBrowserGroup;
import torrotor.ui.VolumesObjectBrowserGroup;
import torrotor.ui.VoxelCubeUI;

import cyrerex.LAFConstants;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import sellemex.tools.PseudoColors;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageGroup;
import sellemex.types.CView3d;
import sellemex.types_3d.Constant3D;
import sellemex.types_3d.Model2D;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.View3d;
import sellemex.typesg.ViewAttrib;

/**
 * Listens for module, slice and action-mode events from the action controller and acts as the
 * artefact control for this screen; the key returned by getUIKey is used for its listener
 * registrations, its generation-state switches and its lookup-table notifications.
 */
public class SuperimposeUI extends AbstractUI implements IArtefactCtrl, ModuleChangeListener, SliceChangeListener, ActionModeChangeListener {

    private static final long serialVersionUID = 1L;
    /**
     * Last center size given to componentResized; the restore and maximize layouts derive their
     * full and half sizes from these two values, so they stay zero until the first resize arrives.
     */
    int m_CenterPanelWidth = 0;
    int m_CenterPanelHeight = 0;

    /**
     * Only one of these two panels is visible at a time; onModuleChange swaps them and
     * m_OverlayViewEnabled records which one is shown.
     */
    private OverlayPanel m_OverlayPanel;
    private SideBySidePanel m_SideBySidePanel;
    /**
     * Gate for restoreOverlayPanel: a call with stillNeeded false clears it, and later restores
     * are skipped until maximizeR, a module switch or componentResized sets it again.
     */
    private boolean m_RestoringNeeded = true;


    private AbstractButton m_SoftResetButton;
    private AbstractButton m_3DFilterButton;
    private JToggleButton m_ResliceDlgButton;

    private JToggleButton m_OverlayViewButton;
    private JToggleButton m_SideBySideViewButton;

    private JToggleButton m_SagittalViewButton;
    private JToggleButton m_CoronalViewButton;
    private JToggleButton m_AxialViewButton;

    private JToggleButton m_EditDataButton;

    private static int m_MinThresholdDefault = 1;
    /**
     * The transparency slider runs from 0 to 255 and its label shows an integer percentage, so
     * this default reads 123 * 100 / 255 = 48.
     */
    private static int m_OverlayTransparencyDefault = 123; // 48%
    /**
     * The threshold slider spans 1 to 4095; its listener writes the value to the image
     * controller's minimum threshold.
     */
    protected final JSlider m_MinThresholdSlider = new JSlider(SwingConstants.HORIZONTAL, 1, 4095, m_MinThresholdDefault);
    protected final JLabel m_MinThresholdLabel = new JLabel(Integer.toString(m_MinThresholdDefault));
    protected ChangeListener m_MinThresholdSliderChangeListener;
    protected final JSlider m_OverlayTransparencySlider = new JSlider(SwingConstants.HORIZONTAL, 0, 255, m_OverlayTransparencyDefault);
    protected final JLabel m_OverlayTransparencyLabel = new JLabel(Integer.toString(m_OverlayTransparencyDefault * 100 / 255) + "%");
    protected ChangeListener m_OverlayTransparencySliderChangeListener;
	private VolumesObjectBrowserGroup m_VolumesObjBGrp;

	private JPanel m_GeneralPanel;
	private JPanel m_GeneralLabelPanel;
	
	/**
	 * Returned unchanged by reReconstruct and useHUCorrection.
	 */
	public boolean m_ReReconstruct;
	public boolean m_HUCorrection;

    /**
     * True while the overlay layout is shown; restore, maximize, printing and renderer attachment
     * all branch on it.
     */
    private boolean m_OverlayViewEnabled = true;
    static Logger logger = Logger.getLogger(VoxelCubeUI.class); //NO18N
    protected static final String REND_HARD_TISSUE_1 = "3D Rend: Hard Tissue Vol 1";
    protected static final String REND_HARD_TISSUE_2 = "3D Rend: Hard Tissue Vol 2";
    protected static final String REND_SOFT_TISSUE_1 = "3D Rend: Soft Tissue Vol 1";
    protected static final String REND_SOFT_TISSUE_2 = "3D Rend: Soft Tissue Vol 2";

	public SuperimposeUI(final Frame owner, boolean rendereringEnabled, RendererPanelRT rendererPanel, Img3DModule module, 
			ImageController imgCont, ActionController actCont) {
		// The compare orientations of the image controller become this UI's orientations, and the
		// FIFO must exist before create_GUI because create_GUI registers every collapsible group
		// in it.
		super(owner, imgCont.getCompareOrientations(), rendereringEnabled, rendererPanel, module, imgCont, actCont);
		m_PanelFiFo = new PanelFiFo(true);
		create_GUI();
		// Links the master and overlay orientations to each other in both directions once the
		// panels that use them exist.
		m_Orientations[0].setLinkedCubeOrientation(m_Orientations[1]);
        m_Orientations[1].setLinkedCubeOrientation(m_Orientations[0]);
		
	}// func

	/////////////////////////////////////////////////////////////////
	//
	// Public Methods

	public String getUIKey() {
		// Key under which this UI registers with the action controller and the module; setView and
		// updateViews also accept it as a view-name key next to the per-axis keys.
		return "M";
	}// func

	public void addAnnotationListener(AnnotationChangeListener listener) {
		m_Controller.addAnnotationChangeListener(getUIKey(), listener);
	}// func

	/////////////////////////////////////////////////////////////////
	//
	// Private Methods
	private void create_GUI() {
		// Builds everything in a fixed order: restore and maximize actions, controller listeners,
		// optional renderer wiring, the two center panels, the collapsible groups at FIFO indexes
		// 0 to 4, then the slider listeners and the initial slider values.
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		// Create actions
		m_ActionRestore = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
            	// In overlay mode the restore is forced through; in side-by-side mode the divider
            	// goes to the middle of the center width less a 4-pixel margin, e.g. 1004 gives
            	// 500, and the panel re-lays out only the orientations whose buttons are selected.
            	if (m_OverlayViewEnabled)
            		restoreOverlayPanel(true);
            	else {
            		int w = m_CenterPanelWidth - 4;
            		m_SideBySidePanel.setDividerLocation(w / 2);
            		m_SideBySidePanel.restore(m_AxialViewButton.isSelected(), m_CoronalViewButton.isSelected(), 
            				m_SagittalViewButton.isSelected());
            	}
            }
        };
		
		m_ActionMaxR = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
            	maximizeR();
            }
        };

		// Registers for slice and action-mode events under this UI's key before any renderer
		// wiring is attempted.
		m_Controller.addSliceChangeListener(getUIKey(), this);
		m_Controller.addModeChangeListener(getUIKey(), this);

		if (m_RendereringEnabled) {
			try {
				 // Probes for the Java3D canvas class; if it cannot be loaded, or any later step
				 // in this block fails, the Throwable is logged and the remaining renderer
				 // registrations are skipped.
				 Class.forName("javax.media.j3d.Canvas3D");
				m_RendererPanel.addMaximizeButton(m_ActionMaxR, m_ActionRestore);
				m_Controller.addSliceChangeListener(getUIKey(), m_RendererPanel);
				m_Controller.addModeChangeListener(getUIKey(), m_RendererPanel);
				m_Controller.addAnnotationChangeListener(getUIKey(), m_RendererPanel);
				m_ImageController.addImageChangeListener(m_RendererPanel);
			} catch (Throwable t) {
				RxLogWriter.LOG.debug("Java3D Init Error");
				RxLogWriter.LOG.error(t);
			}

		}
		
		// The fourth argument tells each center panel whether the renderer panel is absent.
		m_OverlayPanel = new OverlayPanel(this, m_ImageController, m_Controller, m_RendererPanel == null, m_RendereringEnabled);
		m_SideBySidePanel = new SideBySidePanel(this, m_ImageController, m_Controller, m_RendererPanel == null, m_RendereringEnabled, m_RendererPanel);

		// The renderer starts in the overlay panel because the overlay layout is the one shown
		// first.
		if (m_RendererPanel != null) {
			m_OverlayPanel.addRendererPanel(m_RendererPanel);
		}

		add(m_OverlayPanel);
		add(m_SideBySidePanel);

		m_OverlayPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_OverlayPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		m_SideBySidePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_SideBySidePanel.setAlignmentY(Component.TOP_ALIGNMENT);

		// Overlay layout visible at start, matching the overlay button that createGeneralButtons
		// selects.
		m_OverlayPanel.setVisible(true);
		m_SideBySidePanel.setVisible(false);

		setBackground(Color.BLACK);

		// The control column is handed to the module under this UI's key and registered with the
		// main toolbar registry.
		m_ControlPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_ControlPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		m_ControlPanel.setOpaque(false);
		Border inner = new RoundedBorder(10, 1.5f, LAFConstants.TOOLBAR_BORDER_DARK);
		Border outer = BorderFactory.createEmptyBorder(0, 3, 0, 2);
		m_ControlPanel.setBorder(BorderFactory.createCompoundBorder(outer, inner));
		m_Img3DModule.setControlPanel(getUIKey(), m_ControlPanel);

		RomexisToolBar.registerMainToolBar(m_ControlPanel, RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_SUPERIMPOSE, "3D Superimpose");

		// GENERAL OPERATIONS
		m_GeneralPanel = createGeneralPanel();
		m_GeneralPanel = UITools.wrapInStrutPanel(m_GeneralPanel);
		m_GeneralLabelPanel = getExpandLabelPanel(ResImg3D.L_SUPERIMPOSE, true);
		// Clicking the label closes the group when it is open; opening is refused while no image
		// is loaded, so the groups stay collapsed on an empty screen.
		m_GeneralLabelPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				if (m_GeneralPanel.isVisible()) {
					m_PanelFiFo.close(0);
				} else {
					if (m_ImageController.imageAvailable())
						m_PanelFiFo.open(0);
				}// if
			}// method
		});
		// FIFO index 0; openDefaultPanels and the label listener address this group by the same
		// number, so the indexes here and there must stay in step.
		m_PanelFiFo.addElement(0, m_GeneralPanel, m_GeneralLabelPanel, 18, false);
		m_GeneralPanel.setVisible(false);
		m_ControlPanel.add(m_GeneralLabelPanel);
		m_ControlPanel.add(m_GeneralPanel);
		m_ControlPanel.add(Box.createVerticalStrut(2));

		// ADJUST OPERATIONS
		m_AdjustPanel = createAdjustPanel();
		m_AdjustPanel = UITools.wrapInStrutPanel(m_AdjustPanel);
		m_AdjustLabelPanel = getExpandLabelPanel(ResImg3D.L_ADJUST, true);
		m_AdjustLabelPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				if (m_AdjustPanel.isVisible()) {
					m_PanelFiFo.close(1);
				} else {
					if (m_ImageController.imageAvailable())
						m_PanelFiFo.open(1);
				}// if
			}// method
		});
		// FIFO index 1 holds the adjust group with the resample combo, sliders and edit buttons.
		m_PanelFiFo.addElement(1, m_AdjustPanel, m_AdjustLabelPanel, 18, false);
		m_AdjustPanel.setVisible(false);
		m_ControlPanel.add(m_AdjustLabelPanel);
		m_ControlPanel.add(m_AdjustPanel);
		m_ControlPanel.add(Box.createVerticalStrut(2));

		// ANNOTATIONS
		m_AnnotationPanel = createAnnotationToolPanel(
				RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_SUPERIMPOSE, 
				RomexisToolBar.TOOLBAR_SUB_3DIMAGING_SUPERIMPOSE_S2);
		m_AnnotationPanel = UITools.wrapInStrutPanel(m_AnnotationPanel);
		m_AnnotationLabelPanel = getExpandLabelPanel(ResImg.L_ANNOTATIONS, true);
		m_AnnotationLabelPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				if (m_AnnotationPanel.isVisible()) {
					m_PanelFiFo.close(2);
				} else {
					if (m_ImageController.imageAvailable())
						m_PanelFiFo.open(2);
				}// if
			}// method
		});

		// FIFO index 2 holds the annotation tools.
		m_PanelFiFo.addElement(2, m_AnnotationPanel, m_AnnotationLabelPanel, 18, false);
		m_AnnotationPanel.setVisible(false);
		m_ControlPanel.add(m_AnnotationLabelPanel);
		m_ControlPanel.add(m_AnnotationPanel);
		m_ControlPanel.add(Box.createVerticalStrut(2));

		// Renderer Operations
		 if (m_RendererPanel != null) {
		 	// The rendering group exists only with a renderer panel, so FIFO index 3 stays
		 	// unregistered otherwise.
		 	m_RendLabelPanel = getExpandLabelPanel(ResImg3D.L_3D_RENDERING, true);
		 	m_RendPanel = createRendCntlPanel(false);
			m_RendPanel = UITools.wrapInStrutPanel(m_RendPanel);
			m_RendSettingsSelectionPanel = createRendSettingsSelectionCombo();

			// Hides the perspective, smoothing, soft-tissue, outline, color and distance-blur
			// buttons from this screen's rendering group.
			m_PerspectiveButton.setVisible(false);
			m_SmoothingButton.setVisible(false);
			m_RendSoftTissueButton.setVisible(false);
			m_RendOutlineButton.setVisible(false);
			m_RendColorButton.setVisible(false);
			m_DistanceBlurButton.setVisible(false);
			m_RendLabelPanel.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent me) {
					if (m_RendPanel.isVisible()) {
						m_PanelFiFo.close(3);
					} else {
						if (m_ImageController.imageAvailable())
							m_PanelFiFo.open(3);
					}// if
				}
			});
			
			m_PanelFiFo.addElement(3, m_RendPanel, m_RendLabelPanel, 18, false);
			m_RendPanel.setVisible(false);
			m_ControlPanel.add(m_RendLabelPanel);
			m_ControlPanel.add(m_RendPanel);
			m_ControlPanel.add(Box.createVerticalStrut(2));
		 }

		// The object browser takes index 4 whether or not the rendering group was added.
		addObjectBrowserGroup(4);

		// Takes the window from the slider label update, keeps the controller's current level,
		// rebuilds the lookup table and notifies; the level listener below does the same with the
		// roles swapped.
		m_WindowSliderChangeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int window = SuperimposeUI.this.updateWindowLabel();
				int level = m_ImageController.getLevelValue();
				m_ImageController.updateLookupTable(window, level);
				m_ImageController.lookupTableChanged();
			}// method
		};
		m_WindowSlider.addChangeListener(m_WindowSliderChangeListener);

		m_LevelSliderChangeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int level = SuperimposeUI.this.updateLevelLabel();
				int window = m_ImageController.getWindowValue();
				m_ImageController.updateLookupTable(window, level);
				m_ImageController.lookupTableChanged();
			}// method
		};

		m_LevelSlider.addChangeListener(m_LevelSliderChangeListener);

		// Sharpen is written to the controller directly rather than through the window and level
		// table.
		m_SharpenSliderChangeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int sharpen = updateSharpenLabel();
				m_ImageController.setSharpen(sharpen);
				m_ImageController.lookupTableChanged();
			}// method
		};

		m_SharpenSlider.addChangeListener(m_SharpenSliderChangeListener);

		// Pushes the overlay minimum threshold to the controller and triggers a lookup-table
		// rebuild.
		m_MinThresholdSliderChangeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int minThreshold = SuperimposeUI.this.updateMinThresholdLabel();
				m_ImageController.setMinThreshold(minThreshold);
				m_ImageController.lookupTableChanged();
			}// method
		};

		m_MinThresholdSlider.addChangeListener(m_MinThresholdSliderChangeListener);

		// Pushes the overlay transparency, 0 to 255, to the controller and triggers a rebuild.
		m_OverlayTransparencySliderChangeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int overlayTransparency = updateOverlayTransparencyLabel();
				m_ImageController.setTransparency(overlayTransparency);
				m_ImageController.lookupTableChanged();
			}// method
		};

		m_OverlayTransparencySlider.addChangeListener(m_OverlayTransparencySliderChangeListener);

		// Sliders are seeded from the controller defaults divided by 16, e.g. a default window of
		// 4000 gives a slider value of 250; the id 6 branch of imageChangePerformed uses the same
		// scale.
		setWindow(m_ImageController.getDefaultWindow() / 16);
		setLevel(m_ImageController.getDefaultLevel() / 16);
		setSharpen(m_ImageController.getDefaultSharpen());
		// setMinThreshold and setOverlayTransparency detach their listeners while moving the
		// slider, so this seeding does not write back to the image controller.
		setMinThreshold(m_MinThresholdDefault);
		setOverlayTransparency(m_OverlayTransparencyDefault);

	}// method

	@Override
	protected void createObjectBrowserGroups(){
		// Creates the four browser groups with this UI's key and the control width;
		// addObjectBrowserGroup later stacks their base panels.
		m_VolumesObjBGrp = new VolumesObjectBrowserGroup(m_ImageController, m_Controller, this, 
				getUIKey(), m_ControlElementWidth, true);
		m_AnnotationObjBGrp = new AnnotationObjectBrowserGroup(m_ImageController, m_Controller, this, 
				getUIKey(), m_ControlElementWidth,true);
		m_ViewObjBGrp = new ViewObjectBrowserGroup(m_ImageController, this, getUIKey(), m_ControlElementWidth,true);
		m_ProfaceObjGrp = new SurfaceModelObjectBrowserGroup(m_Controller, this, getUIKey(), m_ControlElementWidth,true);
	}
	
	@Override
	protected void addObjectBrowserGroup(final int fifoIndex){
		// OBJECT BROWSER
		JPanel groupsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		groupsPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		
		groupsPanel.add(m_VolumesObjBGrp.getBasePanel());
		groupsPanel.add(m_AnnotationObjBGrp.getBasePanel());
		groupsPanel.add(m_ViewObjBGrp.getBasePanel());
		if(m_RendererPanel!=null)
			groupsPanel.add(m_ProfaceObjGrp.getBasePanel());

		m_ObjectBrowserPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_ObjectBrowserPanel.add(groupsPanel);
		m_ObjectBrowserPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		m_ObjectBrowserPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

		m_ObjectBrowserLabelPanel = getExpandLabelPanel(ResImg.L_OBJECT_BROWSER, true);
		m_ObjectBrowserLabelPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				if (m_ObjectBrowserPanel.isVisible()) {
					m_PanelFiFo.close(fifoIndex);
				} else {
					if (m_ImageController.imageAvailable())
						m_PanelFiFo.open(fifoIndex);
				}// if
			}// method
		});

		// Unlike the other groups it is registered with a height of 0 and the last flag set to
		// true; the label listener above uses the same fifoIndex.
		m_PanelFiFo.addElement(fifoIndex, m_ObjectBrowserPanel, m_ObjectBrowserLabelPanel, 0, true);
		m_ObjectBrowserPanel.setVisible(false);
		m_ControlPanel.add(m_ObjectBrowserLabelPanel);
		m_ControlPanel.add(m_ObjectBrowserPanel);
	}

	
	protected void maximizeR() {
		// Maximizes the renderer to the UI width less 7 and the center height less 8, e.g. 1207 by
		// 808 gives 1200 by 800; nothing happens without an image, and the restore gate is armed
		// so the next restore runs.
		if (!m_ImageController.imageAvailable())
			return;

		int w = getWidth();
		w -= 7;
		Dimension dim = new Dimension(w, m_CenterPanelHeight - 8);
		if (m_OverlayViewEnabled)
			m_OverlayPanel.maximizeR(dim);
		else
			m_SideBySidePanel.maximizeR();
		
		m_RendererPanel.setIsMaximized(true);
		m_RendererPanel.setCanvasSize(dim);
		m_RestoringNeeded = true;
	}// method

	protected void restoreOverlayPanel(boolean stillNeeded) {
		// With stillNeeded false the gate closes after this run; with true it stays armed so later
		// restores also run.
		if (!m_RestoringNeeded) return;
		if (stillNeeded) {
		}
		else {
			m_RestoringNeeded = false;
		}
		
		// Each pane gets half the center area less a 4-pixel margin, e.g. 1204 by 804 gives 600 by
		// 400.
		int w = m_CenterPanelWidth - 4;
		int h = m_CenterPanelHeight - 4;
		Dimension halfCenter = new Dimension(w / 2, h / 2);
		boolean restoreRenderer = (m_RendererPanel != null);
		
		// Only the overlay layout is resized here; the side-by-side panel is restored through its
		// own restore call.
		if (m_OverlayViewEnabled) {
			m_OverlayPanel.restorePanels(halfCenter, restoreRenderer);
			// The renderer container is pinned to the half size through maximum, preferred and
			// current size so the layout cannot grow it back to the maximized size.
			if (restoreRenderer) {
				m_RendererPanel.setIsMaximized(false);
				m_RendererPanel.setCanvasSize(halfCenter);
				m_RendererPanel.setVisible(true);
				m_OverlayPanel.m_ContainerR.setMaximumSize(halfCenter);
				m_OverlayPanel.m_ContainerR.setPreferredSize(halfCenter);
				m_OverlayPanel.m_ContainerR.setSize(halfCenter);
			}// if renderer
		}

	}// method

	/**
	 * Collects the slice settings stored with a view: thickness (id 4) and distance (id 5) per
	 * axis, panel count (6) and row count (7) per axis from the overlay grids, sharpen (22) when
	 * non-zero, renderer values when requested, then the sub-view attributes of the three axis
	 * keys; setView reads them back by the same ids and keys.
	 */
	public LinkedList<ViewAttrib> getViewAttributes(int viewId, boolean includeRenderer) {
		LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
		ViewAttrib viewAttr;

		// Add thickness, distance and grid parameters
		viewAttr = createViewAttrib(viewId, 4, "CZ", 
				Double.valueOf(m_DecimalFormat.format(m_Controller.getThickness("CZ"))));
		attributes.add(viewAttr);
		viewAttr = createViewAttrib(viewId, 5, "CZ", 
				Double.valueOf(m_DecimalFormat.format(m_Controller.getDistance("CZ"))));
		attributes.add(viewAttr);

		viewAttr = createViewAttrib(viewId, 4, "CX", 
				Double.valueOf(m_DecimalFormat.format(m_Controller.getThickness("CX"))));
		attributes.add(viewAttr);
		viewAttr = createViewAttrib(viewId, 5, "CX", 
				Double.valueOf(m_DecimalFormat.format(m_Controller.getDistance("CX"))));
		attributes.add(viewAttr);

		viewAttr = createViewAttrib(viewId, 4, "CY", 
				Double.valueOf(m_DecimalFormat.format(m_Controller.getThickness("CY"))));
		attributes.add(viewAttr);
		viewAttr = createViewAttrib(viewId, 5, "CY", 
				Double.valueOf(m_DecimalFormat.format(m_Controller.getDistance("CY"))));
		attributes.add(viewAttr);

		// Grid counts come from the overlay panels even while the side-by-side layout is shown.
		viewAttr = createViewAttrib(viewId, 6, "CZ", m_OverlayPanel.m_PanelZ.getPanelCnt());
		attributes.add(viewAttr);
		viewAttr = createViewAttrib(viewId, 7, "CZ", m_OverlayPanel.m_PanelZ.getRowCnt());
		attributes.add(viewAttr);

		viewAttr = createViewAttrib(viewId, 6, "CY", m_OverlayPanel.m_PanelY.getPanelCnt());
		attributes.add(viewAttr);
		viewAttr = createViewAttrib(viewId, 7, "CY", m_OverlayPanel.m_PanelY.getRowCnt());
		attributes.add(viewAttr);

		viewAttr = createViewAttrib(viewId, 6, "CX", m_OverlayPanel.m_PanelX.getPanelCnt());
		attributes.add(viewAttr);
		viewAttr = createViewAttrib(viewId, 7, "CX", m_OverlayPanel.m_PanelX.getRowCnt());
		attributes.add(viewAttr);

		// Sharpen is left out when zero; setView treats a missing sharpen attribute as zero, so
		// both cases restore the same value.
		if (m_ImageController.getSharpen() != 0) {
			viewAttr = createViewAttrib(viewId, 22, getUIKey(), m_ImageController.getSharpen());
			attributes.add(viewAttr);
		}// if

		// Rendering
		if (includeRenderer) {
			// Renderer values use ids 11 to 21 and 27 under this UI's key, with the translation
			// split over 19, 20 and 21; setView reassembles the vector from those three.
			if (m_RendererPanel != null) {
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
				viewAttr = createViewAttrib(viewId, 18, getUIKey(), m_ImageController.getRendCut());
				attributes.add(viewAttr);
				Vector3d translation = m_ImageController.getRendTranslation();
				viewAttr = createViewAttrib(viewId, 19, getUIKey(), translation.x);
				attributes.add(viewAttr);
				viewAttr = createViewAttrib(viewId, 20, getUIKey(), translation.y);
				attributes.add(viewAttr);
				viewAttr = createViewAttrib(viewId, 21, getUIKey(), translation.z);
				attributes.add(viewAttr);
			} // if
		} // if renderer

		String[] moduleKeys = new String[] { "CX", "CY", "CZ" };

	   attributes.addAll(getViewSubAttributes(viewId, moduleKeys));

		return attributes;

	}// method

	@Override
	public void setView(int cubeId, CView3d cview, boolean adjustGenerationState, boolean setsliders) {
		// Applies a saved view to one cube with generation switched off; it is turned back on to
		// m_Selected only when adjustGenerationState is true, so setStoredValues passes false for
		// the master view and true for the overlay view.
		m_Controller.setGenerationState(getUIKey(), false);
		m_Orientations[cubeId].setView(cview);
		m_Orientations[cubeId].cubeTurned(false);
		// For the overlay cube only the orientation is applied; slice settings, lookup table,
		// grids and renderer values all come from the master view.
		if (cubeId > 0) {
			m_Orientations[cubeId].dataTurned();
			if (adjustGenerationState)
				m_Controller.setGenerationState(getUIKey(), m_Selected);
			return;
		}// if

		View3d view = cview.getView3d();

		int type = Integer.valueOf(view.getViewType());
		// Views of type 4, which updateViews pairs with annotations, leave brightness, contrast
		// and sharpen untouched.
		if (type != 4) {
			
			// Set Brightness and Contrast
			double gamma = view.getViewGamma();
			// Gamma is stored only when positive, but the value from the view is passed to the
			// lookup-table update either way.
			if (gamma > 0)
				m_ImageController.setGammaValue(view.getViewGamma());
			
			int level = view.getViewLevel();
			int window = view.getViewWindow();
			ViewAttrib viewAttr = cview.getViewAttribute(22, getUIKey());
			int sharpen = 0;
			if (viewAttr != null)
				sharpen = viewAttr.getIntValue();

			// The table range is centred on the level: level 1000 with window 400 gives 800 to
			// 1200; a negative level or window is only logged.
			if (setsliders && level >= 0 && window >= 0) {
				m_ImageController.updateLookupTable(level - (window / 2), level + (window / 2), gamma);
				m_ImageController.setSharpen(sharpen);
				m_ImageController.lookupTableChanged();
			} else if (setsliders)
				RxLogWriter.LOG.debug("VoxelCubeUI:setView:View has bad level and window values");
		}// if
		
		// Set Options
		try {
			// Set zoom and grid properties
			String[] sp = view.getViewName().split(":");
			// Types 11, 1 and 7 get the full restore in the else branch; of the other types only 4
			// changes anything here.
			if (type != 11 && type != 1 && type != 7) {
				if (type == 4) {
					try {
						String key = sp[1];
						// A key ending in an axis key restores that axis only, while this UI's own
						// key restores all three.
						if (key.endsWith("CZ") || key.equals(getUIKey())) {
							ViewAttrib viewAttr = cview.getViewAttribute(5, "CZ");
							m_Controller.adjustDistance(viewAttr.getDoubleValue(), false, "CZ");
							viewAttr = cview.getViewAttribute(4, "CZ");
							m_Controller.adjustThickness(viewAttr.getDoubleValue(), false, "CZ");
							viewAttr = cview.getViewAttribute(6, "CZ");
							int panelCnt = viewAttr.getIntValue();
							viewAttr = cview.getViewAttribute(7, "CZ");
							int rowCnt = viewAttr.getIntValue();
							// The first grid argument is panel count divided by row count, e.g. 6
							// panels in 2 rows gives 3; a row count of 0 throws
							// ArithmeticException, which only the outer handler catches.
							m_OverlayPanel.m_PanelZ.setGridSize(panelCnt / rowCnt, rowCnt, true);
						}// if
						if (key.endsWith("CY") || key.equals(getUIKey())) {
							ViewAttrib viewAttr = cview.getViewAttribute(5, "CY");
							m_Controller.adjustDistance(viewAttr.getDoubleValue(), false, "CY");
							viewAttr = cview.getViewAttribute(4, "CY");
							m_Controller.adjustThickness(viewAttr.getDoubleValue(), false, "CY");
							viewAttr = cview.getViewAttribute(6, "CY");
							int panelCnt = viewAttr.getIntValue();
							viewAttr = cview.getViewAttribute(7, "CY");
							int rowCnt = viewAttr.getIntValue();
							m_OverlayPanel.m_PanelY.setGridSize(panelCnt / rowCnt, rowCnt, true);
						}// if
						if (key.endsWith("CX") || key.equals(getUIKey())) {
							ViewAttrib viewAttr = cview.getViewAttribute(5, "CX");
							m_Controller.adjustDistance(viewAttr.getDoubleValue(), false, "CX");
							viewAttr = cview.getViewAttribute(4, "CX");
							m_Controller.adjustThickness(viewAttr.getDoubleValue(), false, "CX");
							viewAttr = cview.getViewAttribute(6, "CX");
							int panelCnt = viewAttr.getIntValue();
							viewAttr = cview.getViewAttribute(7, "CX");
							int rowCnt = viewAttr.getIntValue();
							m_OverlayPanel.m_PanelX.setGridSize(panelCnt / rowCnt, rowCnt, true);
						}// if

					} catch (NullPointerException n) {
						// Any missing attribute resets all three axes to a distance of 2.0, a
						// thickness of 0.3 and a single-panel grid, even those already applied.
						RxLogWriter.LOG.error(n);
						m_Controller.adjustDistance(2.0, false, "CX");
						m_Controller.adjustThickness(0.3, false, "CX");
						m_OverlayPanel.m_PanelX.setGridSize(1, 1, true);
						m_Controller.adjustDistance(2.0, false, "CY");
						m_Controller.adjustThickness(0.3, false, "CY");
						m_OverlayPanel.m_PanelY.setGridSize(1, 1, true);
						m_Controller.adjustDistance(2.0, false, "CZ");
						m_Controller.adjustThickness(0.3, false, "CZ");
						m_OverlayPanel.m_PanelZ.setGridSize(1, 1, true);
					} // try
				}// if
			}// if
			else {
				try {
					ViewAttrib viewAttr;

					// Only the axial distance and thickness are checked for null; a missing
					// attribute elsewhere lands in the handler below, which resets distances and
					// grids but leaves thicknesses as they are.
					viewAttr = cview.getViewAttribute(5, "CZ");
					if (viewAttr != null)
						m_Controller.adjustDistance(viewAttr.getDoubleValue(), false, "CZ");
					
					viewAttr = cview.getViewAttribute(4, "CZ");
					if (viewAttr != null)
						m_Controller.adjustThickness(viewAttr.getDoubleValue(), false, "CZ");
					
					viewAttr = cview.getViewAttribute(6, "CZ");
					int panelCnt = viewAttr.getIntValue();
					viewAttr = cview.getViewAttribute(7, "CZ");
					int rowCnt = viewAttr.getIntValue();
					m_OverlayPanel.m_PanelZ.setGridSize(panelCnt / rowCnt, rowCnt, true);

					viewAttr = cview.getViewAttribute(5, "CY");
					m_Controller.adjustDistance(viewAttr.getDoubleValue(), false, "CY");
					viewAttr = cview.getViewAttribute(4, "CY");
					m_Controller.adjustThickness(viewAttr.getDoubleValue(), false, "CY");
					viewAttr = cview.getViewAttribute(6, "CY");
					panelCnt = viewAttr.getIntValue();
					viewAttr = cview.getViewAttribute(7, "CY");
					rowCnt = viewAttr.getIntValue();
					m_OverlayPanel.m_PanelY.setGridSize(panelCnt / rowCnt, rowCnt, true);

					viewAttr = cview.getViewAttribute(5, "CX");
					m_Controller.adjustDistance(viewAttr.getDoubleValue(), false, "CX");
					viewAttr = cview.getViewAttribute(4, "CX");
					m_Controller.adjustThickness(viewAttr.getDoubleValue(), false, "CX");
					viewAttr = cview.getViewAttribute(6, "CX");
					panelCnt = viewAttr.getIntValue();
					viewAttr = cview.getViewAttribute(7, "CX");
					rowCnt = viewAttr.getIntValue();
					m_OverlayPanel.m_PanelX.setGridSize(panelCnt / rowCnt, rowCnt, true);

				} catch (NullPointerException n) {
					RxLogWriter.LOG.error(n);
					m_Controller.adjustDistance(2.0, false, "CX");
					m_OverlayPanel.m_PanelX.setGridSize(1, 1, true);
					m_Controller.adjustDistance(2.0, false, "CY");
					m_OverlayPanel.m_PanelY.setGridSize(1, 1, true);
					m_Controller.adjustDistance(2.0, false, "CZ");
					m_OverlayPanel.m_PanelZ.setGridSize(1, 1, true);

				}// try

				// RENDERING
				ViewAttrib viewAttr = cview.getViewAttribute(13);

				if (m_RendererPanel != null && viewAttr != null) {
					int val = viewAttr.getIntValue();
					m_ImageController.setRendBrightness(val);
					viewAttr = cview.getViewAttribute(14);
					val = viewAttr.getIntValue();
					m_ImageController.setRendContrast(val);
					viewAttr = cview.getViewAttribute(12);
					val = viewAttr.getIntValue();
					m_ImageController.setRendThreshold(0, val);
					viewAttr = cview.getViewAttribute(11);
					val = viewAttr.getIntValue();
					m_ImageController.setRendTransparency(0, val);
					viewAttr = cview.getViewAttribute(27);
					if (viewAttr != null)
						val = viewAttr.getIntValue();
					else
						val = 2;
					m_ImageController.setRendMode(val);
					viewAttr = cview.getViewAttribute(15);
					double dval = viewAttr.getDoubleValue();
					m_ImageController.setRendRotation(dval);
					viewAttr = cview.getViewAttribute(16);
					dval = viewAttr.getDoubleValue();
					m_ImageController.setRendTilt(dval);
					viewAttr = cview.getViewAttribute(17);
					dval = viewAttr.getDoubleValue();
					m_ImageController.setRendScale(dval);
					viewAttr = cview.getViewAttribute(18);
					dval = viewAttr.getDoubleValue();
					m_ImageController.setRendCut(dval);
					Vector3d translation = new Vector3d();
					viewAttr = cview.getViewAttribute(19);
					translation.x = viewAttr.getDoubleValue();
					viewAttr = cview.getViewAttribute(20);
					translation.y = viewAttr.getDoubleValue();
					viewAttr = cview.getViewAttribute(21);
					translation.z = viewAttr.getDoubleValue();
					m_ImageController.setRendTranslation(translation);
					if (m_RendererPanel != null) {
						updateRendSliderValues();
						updateRendValues();
						m_RendererPanel.updateViewOperations();
					}// if
				}// if renderer

				// Sub-view options are restored only for the full-restore types, not for type 4.
				setViewSubAttributes(cview);
			}// else

			// A negative slice index in the view leaves that slice where it is.
			if (view.getSliceX() >= 0)
				m_Controller.sliceChange("CX", view.getSliceX(), false);
			if (view.getSliceY() >= 0)
				m_Controller.sliceChange("CY", view.getSliceY(), false);
			if (view.getSliceZ() >= 0)
				m_Controller.sliceChange("CZ", view.getSliceZ(), false);		
		}catch(Exception e){
			RxLogWriter.LOG.catching(e);
		}

		if (adjustGenerationState)
			m_Controller.setGenerationState(getUIKey(), m_Selected);
	}// method

	private void setViewSubAttributes(CView3d cview) {

		// For each slice-view option id, every stored attribute with that id goes to the
		// controller with its own module key and its view position less 1000 as the sub-panel
		// position, e.g. 1002 gives 2; an empty list adds nothing.
		int[] ViewAttrList = SliceViewOptions.SLICEVIEWOPTS;

		for (int attrId : ViewAttrList) {
			ArrayList<ViewAttrib> viewAttrList = cview.getViewAttributeList(attrId);
			for (ViewAttrib att : viewAttrList) {
				String moduleKey = att.getModuleKey();
				double subVal = att.getDoubleValue();
				int subPos = att.getViewPosition() - 1000;
				m_Controller.setStoredSubViewValue(subPos, attrId, subVal, moduleKey);

			}// for
		}// for

	}

	@Override
	public void moduleChangePerformed(ModuleChangeEvent event) {
		// Only event id 3 is handled; with rendering enabled, the branches react to entering this
		// UI (current key matches, previous did not) and to leaving it (the reverse), and ignore
		// other switches.
		int id = event.getID();
		String moduleKey = getUIKey();
		String previousModuleKey = event.getPreviousModuleKey();
		String currentModuleKey = event.getModuleKey();

		if (id == 3) {
			m_Controller.setDefaultEditState(moduleKey);
			m_CurrentModel2D = null;
			if (m_RendereringEnabled) {
				if (currentModuleKey.equals(moduleKey) && !previousModuleKey.equals(moduleKey)) {
					// Attaches the renderer to whichever center panel is visible and re-adds the
					// maximize and restore actions removed when the UI was last left.
					m_PerspectiveButton.setSelected(false);
					if (m_OverlayViewEnabled)
						m_OverlayPanel.addRendererPanel(m_RendererPanel);
					else
						m_SideBySidePanel.addRendererPanel(m_RendererPanel);
					// The first restore lays out with the current sizes and closes the gate;
					// setSizes on the first visit can change those sizes, so the gate is reopened
					// and the restore repeated at the end.
					restoreOverlayPanel(false);
					m_RendererPanel.addMaximizeButton(m_ActionMaxR, m_ActionRestore);
					m_RendLightDirButton.setSelected(m_RendererPanel.getLightDirection());
					m_Selected = true;
					// Generation state is set per cube, so the overlay cube generates only when a
					// second volume is loaded.
					m_Controller.setGenerationState(moduleKey, m_ImageController.imageAvailable(), 0);
					m_Controller.setGenerationState(moduleKey, m_ImageController.imageAvailable(1), 1);
					m_Controller.moduleVisible(moduleKey);
					if (m_FirstVisit) {
						setSizes();
						m_FirstVisit = false;
					}
					updateRendButtonStates();
					updateRendSliderValues();
					updateRenderingPlaneVisibility();
					m_RestoringNeeded = true;
					restoreOverlayPanel(true);	
				}// if this case
				else if (!currentModuleKey.equals(moduleKey) && previousModuleKey.equals(moduleKey)) {
					// On leaving, both cubes stop generating and the renderer and its maximize
					// buttons are detached so the next visit can add them again.
					m_Selected = false;
					m_Controller.setGenerationState(moduleKey, false, 0);		
					m_Controller.setGenerationState(moduleKey, false, 1);		
					m_RestoringNeeded = true;
					m_RendererPanel.removeMaximizeButton(m_ActionMaxR, m_ActionRestore);
					if (m_OverlayViewEnabled)
						m_OverlayPanel.remove(m_RendererPanel);
					else
						m_SideBySidePanel.remove(m_RendererPanel);
				}// elseif
			}// if rendering enabled
			else {
				// Without rendering, any event in which this key is not current deselects the UI,
				// whether or not it was the previous key.
				if (currentModuleKey.equals(moduleKey)) {
					m_Selected = true;
					m_Controller.setGenerationState(moduleKey, m_ImageController.imageAvailable(), 0);
					m_Controller.setGenerationState(moduleKey, m_ImageController.imageAvailable(1), 1);
				} else {
					m_Selected = false;
					m_Controller.setGenerationState(moduleKey, false, 0);		
					m_Controller.setGenerationState(moduleKey, false, 1);
				}// else
			}// else
		}// if
	}// method

	/////////////////////////////////////////////////////////////////
	//
	// IImageListener Methods
	public void imageChangePerformed(ImageChangeEvent event) {

		// Dispatches on the event id: 1 refreshes views, 4 saves the last view when an overlay is
		// loaded, 3 handles a closed cube, 2 and 8 an opened cube, 5 resets the cursor, 6 re-syncs
		// the sliders and 7 re-syncs the resample combo.
		int id = event.getID();

		if (id == 1) 
			updateViews();
		else if (id == 4) {
			if (m_ImageController.imageAvailable(1)) saveLastView();
		}//else if			
		else if (id == 3) {
			int cubeId = event.getCubeId();
			// Closing the master cube collapses every group; closing the overlay cube disables and
			// resets the overlay controls and saves the view, and in both cases the controller's
			// data for that cube is cleared.
			if (cubeId  == 0)
				closeAllPanels();
			else {
				
				m_EditDataButton.setEnabled(false);
				m_MinThresholdSlider.setEnabled(false);
				m_OverlayTransparencySlider.setEnabled(false);
				// The setters detach the slider listeners, so the controller receives the defaults
				// explicitly right after and is then told the table changed.
				setMinThreshold(m_MinThresholdDefault);
				setOverlayTransparency(m_OverlayTransparencyDefault);
				m_ImageController.setTransparency(m_OverlayTransparencyDefault);
				m_ImageController.setMinThreshold(m_MinThresholdDefault);
				m_ImageController.lookupTableChanged();
				saveLastView();
			}// else
			m_Controller.clearData(getUIKey(), cubeId);

			
		} else if (id == 2 || id == 8) {
			int cubeId = event.getCubeId();
			// A loaded overlay enables data editing, and its sliders only in the overlay layout,
			// matching what onModuleChange does on a switch.
			if (cubeId > 0) {
				m_EditDataButton.setEnabled(true);
				if(m_OverlayViewButton.isSelected()) {
					m_MinThresholdSlider.setEnabled(true);
					m_OverlayTransparencySlider.setEnabled(true);					
				}
				else {
					m_MinThresholdSlider.setEnabled(false);
					m_OverlayTransparencySlider.setEnabled(false);
				}
				setMinThreshold(m_MinThresholdDefault);
				setOverlayTransparency(m_OverlayTransparencyDefault);
				m_ImageController.setTransparency(m_OverlayTransparencyDefault);
				m_ImageController.setMinThreshold(m_MinThresholdDefault);
				m_ImageController.lookupTableChanged();
			} // if
						
			setImageVisible(cubeId);
			
			if (m_RendererPanel != null)
				updateRendButtonStates();
			// A local setting value of 1 turns rotation around the cross on; any other value turns
			// it off.
			int rotateAroundCross = m_ImageController.getLocalSettingsValue(506, 0);
			m_Controller.rotateAroundCross(rotateAroundCross == 1);
			openDefaultPanels();
						
		} else if (id == 5) {
			m_OverlayPanel.resetCursor();
		} // else if
		else if (id == 6) {
			// Controller values are divided by 16 to get slider values, as in create_GUI.
			int window = m_ImageController.getWindowValue() / 16;
			int level = m_ImageController.getLevelValue() / 16;
			setWindow(window);
			setLevel(level);
			setSharpen(m_ImageController.getSharpen());
			m_Controller.lookupTableChanged(getUIKey());
		} else if (id == 7) {
			ImageController ic = (ImageController) event.getSource();
			// Controller thickness is 1-based while combo indexes are 0-based, e.g. thickness 3
			// selects index 2; nothing changes when it already matches or equals the last index,
			// and the listener is detached so the programmatic selection does not trigger
			// resampling before the controller is set directly.
			int index = ic.getThickness() - 1;
			int comboIndex = m_ComboResample.getSelectedIndex();
			if (index != comboIndex && index != (m_ComboResample.getItemCount() - 1)) {
				m_ComboResample.removeActionListener(m_ResamplingAction);
				m_ComboResample.setSelectedIndex(index);
				m_ComboResample.addActionListener(m_ResamplingAction);
				m_Controller.setThicknessInVoxels(getUIKey(), index + 1);
			} // if
		} // else if
	} // method

	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent event) {
		// The superclass handling runs first; the ids below add this screen's own reactions.
		super.actionModeChangePerformed(event);
		int id = event.getID();
		boolean on = event.on();

		// Id 32 selects cube editing and clears the data-edit button.
		if (id == 32) {
			m_PrevCubeEditMode = true;
			m_EditCubeButton.setSelected(m_PrevCubeEditMode);
			m_EditDataButton.setSelected(false);
		} else if (id == 37) {
			// Id 37 maximizes by module key: the axis keys pick an overlay panel, while keys
			// ending in U or L hide the other two orientations and maximize the upper or lower
			// side-by-side pane, e.g. "CYL" hides axial and sagittal and maximizes the lower pane.
			String moduleKey = event.getModuleKey();
			if (moduleKey.equals("CX"))
				m_OverlayPanel.maximizeX();
			else if (moduleKey.equals("CY"))
				m_OverlayPanel.maximizeY();
			else if (moduleKey.equals("CZ"))
				m_OverlayPanel.maximizeZ();
			else if (moduleKey.equals("CXU")) {
				m_SideBySidePanel.setCoronalVisible(false);
				m_SideBySidePanel.setAxialVisible(false);
				m_SideBySidePanel.maximizeUpper();
			} else if (moduleKey.equals("CYU")) {
				m_SideBySidePanel.setSagittalVisible(false);
				m_SideBySidePanel.setAxialVisible(false);
				m_SideBySidePanel.maximizeUpper();
			} else if (moduleKey.equals("CZU")) {
				m_SideBySidePanel.setCoronalVisible(false);
				m_SideBySidePanel.setSagittalVisible(false);
				m_SideBySidePanel.maximizeUpper();
			} else if (moduleKey.equals("CXL")) {
				m_SideBySidePanel.setCoronalVisible(false);
				m_SideBySidePanel.setAxialVisible(false);
				m_SideBySidePanel.maximizeLower();
			} else if (moduleKey.equals("CYL")) {
				m_SideBySidePanel.setAxialVisible(false);
				m_SideBySidePanel.setSagittalVisible(false);
				m_SideBySidePanel.maximizeLower();
			} else if (moduleKey.equals("CZL")) {
				m_SideBySidePanel.setCoronalVisible(false);
				m_SideBySidePanel.setSagittalVisible(false);
				m_SideBySidePanel.maximizeLower();
			}// elseif
		} else if (id == 46) {
			// Id 46 restores whichever layout is shown, in side-by-side mode with the selected
			// orientations only.
			if (m_OverlayViewEnabled)	
				restoreOverlayPanel(true);
			else
				m_SideBySidePanel.restore(m_AxialViewButton.isSelected(), m_CoronalViewButton.isSelected(), 
						m_SagittalViewButton.isSelected());
		}
		else if (id == 77) {
			 // Id 77 sets rotation around the cross on both cubes from the event flag.
			 m_Orientations[0].setRotationAroundCross(on);
			 m_Orientations[1].setRotationAroundCross(on);
		}// else if

	}// method

	/////////////////////////////////////////////////////////////////
	//
	// ISliceListener Methods

	public void sliceChangePerformed(SliceChangeEvent event) {
		// Only id 12 for a superimpose key is handled, and only final changes (change state false)
		// from a non-panoramic slice model update the resample combo.
		int id = event.getID();
		if (id == 12) {
			String moduleKey = event.getKey();
			if (!Constant3D.keyOfSuperimpose( moduleKey)) return;

			if (!event.getChangeState() && event.getSource() instanceof SliceModelPanoramic == false) {
				SliceModel sc = (SliceModel) event.getSource();
				int current = m_ComboResample.getSelectedIndex();
				// Each axis is expressed as thickness over pixel size minus one, rounded to two
				// digits, e.g. thickness 0.6 over pixel size 0.2 gives 2.0, which selects combo
				// index 2.
				double axial = Double.valueOf(m_TwoDigitFormat.format(sc.getThickness("CZ") / sc.getPixelSize() - 1));
				double sagittal = Double.valueOf(m_TwoDigitFormat.format(sc.getThickness("CX") / sc.getPixelSize() - 1));
				double coronal = Double.valueOf(m_TwoDigitFormat.format(sc.getThickness("CY") / sc.getPixelSize() - 1));

				// Equal values on all three axes select that index, or the last item when the
				// value lies beyond the combo; differing axes always select the last item, and the
				// listener is detached so no resampling is triggered.
				if (axial == sagittal && axial == coronal) {
					if (current != axial) {
						m_ComboResample.removeActionListener(m_ResamplingAction);
						if ((m_ComboResample.getItemCount() - 1) < axial)
							m_ComboResample.setSelectedIndex(m_ComboResample.getItemCount() - 1);
						else
							m_ComboResample.setSelectedIndex((int) axial);
						m_ComboResample.addActionListener(m_ResamplingAction);
					}// if
				} else {
					m_ComboResample.removeActionListener(m_ResamplingAction);
					m_ComboResample.setSelectedIndex( m_ComboResample.getItemCount() - 1);
					m_ComboResample.addActionListener(m_ResamplingAction);
				}// else

			}// if

		}// if
	}// method

	/////////////////////////////////////////////////////////////////
	//
	// Public Methods

	public int m_XOffset = 0;
	public int m_YOffset = 0;
	Dimension m_ModuleSize = null;

	/**
	 * Available area is the module maximum less 10 in width and 4 in height, e.g. 1010 by 804
	 * gives 1000 by 800.
	 */
	public Dimension getAvailableSize() {
		Dimension dim = m_Img3DModule.getMaxSize();
		int height = dim.height - 4;
		int width = dim.width - 10;
		Dimension d = new Dimension(width, height);
		return d;
	}// method

	/**
	 * Re-reads the module maximum as the center size and then lets the side-by-side panel size
	 * itself.
	 */
	public void setSizes() {
		Dimension dim = m_Img3DModule.getMaxSize();
		componentResized(dim);
		m_SideBySidePanel.setSizes();
	}// method

	public void componentResized(Dimension size) {
		// Stores the size that restore and maximize derive from and caps the FIFO at that height;
		// the overlay panel is then given the full center area after its panes are laid out.
		m_CenterPanelWidth = size.width;
		m_CenterPanelHeight = size.height;
		m_PanelFiFo.setMaxSize(m_CenterPanelHeight);
		boolean oldresto = m_RestoringNeeded; // force a restore, then put the previous state back
		m_RestoringNeeded = true;
		restoreOverlayPanel(false);
		m_OverlayPanel.setSize(new Dimension(m_CenterPanelWidth, m_CenterPanelHeight));
		m_RestoringNeeded = oldresto;
		
	}// method

	int times = 0;

	CDecodedImage m_PrintImage;

	@Override
	public void openDefaultPanels() {
		// Opens the groups in the order general, annotations, adjust, rendering, then the object
		// browser at index 4.
		m_PanelFiFo.open(0);
		m_PanelFiFo.open(2);
		m_PanelFiFo.open(1);
		m_PanelFiFo.open(3);
		
		m_PanelFiFo.open(4);
		m_PanelFiFo.open(5);
		
	}// method

	@Override
	protected JPanel createRendPanel(boolean addRenderer) {
		// Holds the renderer only when addRenderer is true; otherwise an empty panel with the
		// default background is returned.
		JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		
		if (addRenderer)
			basePanel.add(m_RendererPanel, BorderLayout.CENTER);
		basePanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		return(basePanel);
	}//method

	@Override
	protected void updateRenderingPlaneVisibility() {
		// Sends the three plane toggles to the renderer and selects the combined button only when
		// all three are on.
		m_RendererPanel.onShowComparePlanes(
				m_ButtonXPlane.isSelected(), m_ButtonYPlane.isSelected(), m_ButtonZPlane.isSelected());
		m_ButtonXYZPlane.setSelected(m_ButtonXPlane.isSelected() && 
				m_ButtonYPlane.isSelected() && m_ButtonZPlane.isSelected());
	}//method

	public RendererPanelRT getRenderer(){
		if(m_RendererPanel!=null){
			return m_RendererPanel;
		}
		return null;
	}//method
	//--------------------------------------------------------------------------
	@Override
	public Model2D getCurrentModel2D() {
		return m_CurrentModel2D;
	}//method
	//--------------------------------------------------------------------------
	@Override
	public void deleteCurrentModel2D() {
		// Deletes any type 12 sub-views through deleteView with 1 before deleting the main view
		// with 0.
		if ((m_CurrentModel2D != null) && (m_CurrentModel2D.viewType())) {
			CView3d	view = m_Controller.getView(getUIKey(), m_CurrentModel2D.getAnnotationNumber());
			if (view != null) {
				// Check if this view has a subview associated.
				LinkedList<CView3d> subViews = view.getSubViews();
				for (CView3d subView : subViews) {
					int type = subView.getViewType();
					if (type == 12) {
						deleteView(1, subView);
					}
				}					
			}
			deleteView(0, view);
		}//if
	}//method
	//--------------------------------------------------------------------------
	@Override
	protected ArrayList<Integer> getVisiblePanelPositions(String moduleKey) {
		// Reads only the overlay panels; an unrecognized key returns an empty list.
		ArrayList<Integer> panelIds = new ArrayList<Integer>();
		if (moduleKey.equals("CX"))
			panelIds = m_OverlayPanel.m_PanelX.getVisiblePanelPositions();
		else if (moduleKey.equals("CY"))
			panelIds = m_OverlayPanel.m_PanelY.getVisiblePanelPositions();
		else if (moduleKey.equals("CZ"))
			panelIds = m_OverlayPanel.m_PanelZ.getVisiblePanelPositions();

		return panelIds;
	}//method
	//--------------------------------------------------------------------------
	public void setVisible(boolean aFlag){
		super.setVisible(aFlag);
		
	}//method
	//--------------------------------------------------------------------------
	@Override
	public void resetView() {
		// Resets both cubes with generation switched off and restores it to m_Selected at the end.
		m_Controller.setGenerationState(getUIKey(), false);
		m_Orientations[0].resetView(false);
		m_Orientations[0].cubeTurned(false);
		if (m_ImageController.imageAvailable(1)==true) {
			// Unlike setMinThreshold, setValue here leaves the listeners attached, so the defaults
			// also reach the image controller.
			m_OverlayTransparencySlider.setValue(m_OverlayTransparencyDefault) ;
			m_MinThresholdSlider.setValue(m_MinThresholdDefault);
			m_Controller.setGenerationState(getUIKey(), false, 1);
			m_Orientations[1].resetView(false);
			m_Orientations[1].cubeTurned(false);
			m_Orientations[1].dataTurned();
		}// if
		
		// Renderer defaults are applied to both cubes before the sliders and the renderer view are
		// refreshed.
		if (m_RendererPanel != null)  {
			m_RendererPanel.resetCropRawImage();
			m_ImageController.setDefaultRendValues(0);
			m_ImageController.setDefaultRendValues(1);
			updateRendSliderValues();
			updateRendValues();
			m_RendererPanel.updateViewOperations();
			m_RendererPanel.update();
		}// if
		
		m_ImageController.setDefaultLevels();
		// The combo returns to index 2, and every overlay grid to a single panel, with zoom and
		// overview lines switched on.
		m_ComboResample.setSelectedIndex(2);
		m_Controller.setDefaultView(getUIKey());
		m_OverlayPanel.m_PanelX.setGridSize(1, 1, true);
		m_OverlayPanel.m_PanelY.setGridSize(1, 1, true);
		m_OverlayPanel.m_PanelZ.setGridSize(1, 1, true);
		m_Controller.setZoomMode(getUIKey(), true);
		m_Controller.showOverlay(getUIKey(), true);
		m_ButtonShowOLns.setSelected(true);
		m_ButtonZoom.setSelected(true);
		m_Controller.setGenerationState(getUIKey(), m_Selected);

	}// method

	@Override
	public CImage getCurrentImage() {
		return m_ImageController.getCImage();
	}//method

	@Override
	protected void setImageVisible() {
		setImageVisible(0);
	}//method
	
	private void setImageVisible(int cubeId){
		// Does nothing while the cube has no image; otherwise runs with generation off and
		// restores it to m_Selected at the end.
		if(m_ImageController.imageAvailable(cubeId)){
			m_Controller.setGenerationState(getUIKey(), false);
			if(cubeId == 0){
				double pixelSize = m_ImageController.getCImage().getPixelSize_mm();
				if (pixelSize > 0) {
					int index = m_ImageController.getThickness() - 1;
		
					// Resampling values are recomputed with the true flag only when the master
					// pixel size differs from the stored one, which is then updated.
					if (pixelSize != m_PixelSize) {
						m_PixelSize = pixelSize;
						setResamplingValues(index, true);
					} else {
						setResamplingValues(index, false);
					}// else
				}// if
				updateViews();
                openDefaultPanels();
			}	
			setSizes();
			m_Controller.resetData(getUIKey());
			((CrossCubeOrientation)m_Orientations[cubeId]).resetResetOrientation();
			setStoredValues();
			m_Controller.setGenerationState(getUIKey(), m_Selected);
		}
	} //method

	 @Override
	public void setDefaultEditState(){
		 m_Controller.setDefaultEditState(getUIKey());
	}//method

	/**
		 * This method saves the last view of the master volume, together with the view of the overlay volume if
		 * one is loaded.
		 */
		private void saveLastView() {
			// Type 11 with the current superimpose group id is what setStoredValues searches for;
			// the name is cleared.
			CView3d view = m_Orientations[0].getView(this);
			view.setViewName("");
			view.setViewType(11);
			// The list holds this UI's slice and renderer attributes first, then the orientation's
			// own attributes.
			LinkedList<ViewAttrib> attributes = getViewAttributes(view.getViewID(), true);
			LinkedList<ViewAttrib> crossAttribs = view.getViewAttributes();
			if (crossAttribs != null)
				attributes.addAll(crossAttribs);
			view.setViewAttributes(attributes);
			view.setGroupID(m_ImageController.getCurrentSuperimposeGroupId());
			if (m_ImageController.imageAvailable(1)==true) {
				CView3d view2 = m_Orientations[1].getView(this);
				view2.setViewName("");
				view2.setViewType(12);
				// The overlay sub-view carries only its orientation's attributes and is attached
				// under sub-image index 1.
				LinkedList<ViewAttrib> attributes2 = new LinkedList<ViewAttrib>();
				LinkedList<ViewAttrib> crossAttribs2 = view2.getViewAttributes();
				if (crossAttribs2 != null)
					attributes2.addAll(crossAttribs2);
				view2.setViewAttributes(attributes2);
				view2.setGroupID(m_ImageController.getCurrentSuperimposeGroupId());
				view.setSubImageView(1, view2);

			}// if
			// Stored with the master cube as a type 11 view.
			m_ImageController.addVoxelCubeView(0, view, 11);

		}// method

	@Override
	public void updateViews() {

		// Rebuilds the annotation table and the user-view list from the active views of the
		// current image; with no image it returns at once.
		CImage image = m_ImageController.getCImage();
		if (image == null) return;
		LinkedList<CAnnotation> cAnnotations = image.getActiveCAnnotations();
		Hashtable<CView3d, CAnnotation> annotations = new Hashtable<CView3d, CAnnotation>();

		LinkedList<CView3d> views = image.getActive3DViews();
		Vector<CView3d> userViews = new Vector<CView3d>();
		
		int viewId = 0;
		boolean regions = false;
		
		for (CView3d view : views) {
			// Type 4 views whose name has at least three colon-separated parts are paired with an
			// annotation when the key is a compare-main key or this UI's key.
			if (view.getViewType() == 4) {
				if (cAnnotations == null) continue;
				viewId = view.getViewID();
				
				String[] sp = view.getViewName().split(":");
				if (sp.length > 2) {
					String moduleKey = sp[1];
					if (!Constant3D.keyOfCompareMain(moduleKey) && !moduleKey.equals(getUIKey())) continue;
					if (cAnnotations == null) continue;
					
					if (moduleKey.equals(getUIKey()))
						regions = true;
					// The first part must be numeric; Integer.parseInt throws otherwise and the
					// method stops.
					int annoNum = Integer.parseInt(sp[0]);
					CAnnotation numbered = null;

					// Find the annotation number in the 3D view that was saved with the CAnnotation.			
					if (viewId != 0) {				
						for (CAnnotation anno:cAnnotations) {
							int viewIdAnno = 0;
							viewIdAnno = anno.getAnnotation().getViewID();
							if ((viewIdAnno != 0) && (viewId == viewIdAnno)) {
								numbered = anno;
								break;
							}//if
						}//for cAnnotations			
					}//if		
					// Fallback: If the id does not find the annotation, find by the annotation number.
					if (numbered == null) {
						for (CAnnotation anno:cAnnotations) {
							if (anno.getAnnotationNumber() == annoNum && 
								anno.getStatus() != 3 && 
								anno.getAnnotation().getUpdatedDate() == view.getView3d().getUpdatedDate()) {
								numbered = anno;
								break;
							}//if
						}//for cAnnotations			
					}//if
					if (numbered != null) {
						int num = numbered.getAnnotationNumber();
						boolean add = true;
						CView3d brokenView = null;
						
						// Add annotation only if there is no annotation with the same annotation number.	
						for (CView3d cv : annotations.keySet()) {		
							CAnnotation cann = annotations.get(cv);
							if (cann.getAnnotationNumber() == num) {
								add = false;
								brokenView = cv;
								break;
							}//if
						}//for
									
						// Make sure, the same view is not added twice.
						if (add)
							annotations.put(view, numbered);
						if (brokenView != null) {
							annotations.remove(brokenView);
							brokenView.setStatus(3);
							numbered.setDeleted();
							view.setStatus(3);
						}//if
					}//if
				}//if
			}//if
			else if (view.getViewType() == 1) {
				// Type 1 views with a superimpose key are listed as user views.
				String[] sp = view.getViewName().split(":");
				if (sp.length > 1) {
					String moduleKey = sp[1];
					if (Constant3D.keyOfSuperimpose(moduleKey))
						userViews.add(view);
				} // if
			}// else
		}// for all views

		Hashtable<CView3d, CAnnotation> annos = annotations;
		// The same table goes to the action controller and to the annotation browser, and the user
		// views to the view browser.
		m_Controller.setAnnotations(getUIKey(), annos);
		m_Controller.updateProFaceOverlays();
    	m_AnnotationObjBGrp.updateAnnotations(annotations);
		m_ViewObjBGrp.updateViews(userViews);
	}// method

	public void setStoredValues() {
		// Restores the saved view pair only when both volumes are loaded; a master view of type 11
		// in the current group with an overlay sub-view is required, otherwise the orientation is
		// reset.
		boolean useDefaults = true;
		if (m_ImageController.imageAvailable(0)==true && m_ImageController.imageAvailable(1)==true) {
			LinkedList<CView3d> masterCubeViews = m_ImageController.getViews(0, true);
			int groupId = m_ImageController.getCurrentSuperimposeGroupId();
			if (masterCubeViews != null) {
				// The loop does not stop at a match, so the last matching view in the list is the
				// one left applied.
				for (CView3d view : masterCubeViews) {
					if (view.getViewType() == 11) {
						if (view.getGroupID() == groupId && view.hasSubImageViews(1)) {
							setView(0, view, false, true);
							setView(1, view.getSubImageView(1), true, false);
							useDefaults = false;
						}// if
					}// if
				}// for
			}// if
		}// if
		if (useDefaults) onResetOrientation();
		
	}// method

	/**
	 * This method returns the lookup table, set in the image controller.
	 * 
	 * @return The lookup table as an integer array
	 */
	public int[] getLookupTable() {
		return m_ImageController.getRGBLookupTable();
	}// func 

	/**
	 * Rebuilds the table from the controller's current window and level and notifies through the
	 * action controller under this UI's key.
	 */
	public void refreshLookupTable() {
		int window = m_ImageController.getWindowValue();
		int level = m_ImageController.getLevelValue();
		m_ImageController.updateLookupTable(window, level);
		m_Controller.lookupTableChanged(getUIKey());
	} // func

	@Override
	public boolean reReconstruct() {
		return m_ReReconstruct;
	}//method

	@Override
	public boolean useHUCorrection() {
		return m_HUCorrection;
	}//method

	@Override
	public ActionController getController() {
		return m_Controller;
	}// method

	@Override
	public void lookupTableChanged() {
		m_Controller.lookupTableChanged(getUIKey());
	}// method

	public SlicePanel getPanel(String key) {
		// Keys are checked for X, then Y, then Z, so "CX" maps to the X panel; a key with none of
		// them throws IllegalArgumentException.
		if (key.contains("X"))
			return (SlicePanel) m_OverlayPanel.m_PanelX.getPanel();
		else if (key.contains("Y"))
			return (SlicePanel) m_OverlayPanel.m_PanelY.getPanel();
		else if (key.contains("Z"))
			return (SlicePanel) m_OverlayPanel.m_PanelZ.getPanel();
		else
			throw new IllegalArgumentException();
	}// method

	public SlicePanel getPanel(Object dir) {
		// Directions are compared by reference with the orientation constants.
		if (dir == CubeOrientation.DIR_X)
			return (SlicePanel) m_OverlayPanel.m_PanelX.getPanel();
		else if (dir == CubeOrientation.DIR_Y)
			return (SlicePanel) m_OverlayPanel.m_PanelY.getPanel();
		else if (dir == CubeOrientation.DIR_Z)
			return (SlicePanel) m_OverlayPanel.m_PanelZ.getPanel();
		else
			throw new IllegalArgumentException();
	}// method

	public int getSlice(Object dir) {
		if (dir == CubeOrientation.DIR_X)
			return m_OverlayPanel.m_PanelX.getSlice();
		else if (dir == CubeOrientation.DIR_Y)
			return m_OverlayPanel.m_PanelY.getSlice();
		else if (dir == CubeOrientation.DIR_Z)
			return m_OverlayPanel.m_PanelZ.getSlice();
		else
			throw new IllegalArgumentException();

	}// method

	@Override
	public int getHelpCode() {
		return 540;
	}// method

	@Override
  protected int getRenderingToolbarSubID() {
		return RomexisToolBar.TOOLBAR_SUB_3DIMAGING_SUPERIMPOSE_RENDERER;
	}//method
	//--------------------------------------------------------------------------
	@Override
	public void keyPressed(int key, boolean isCtrlDown, boolean isAltDown) {
		
		// Key handling is ignored until an overlay volume is loaded.
		if (m_ImageController.imageAvailable(1)==false)	return;
		
		super.keyPressed(key, isCtrlDown, isAltDown);
	}// method
	//--------------------------------------------------------------------------
	public static AbstractButton createButton(ImageIcon icon, ImageIcon selectedIcon, ImageIcon rolloverIcon,
			String tooltip, String textForTracking, boolean toggle) {
		// Builds a plain icon button sized exactly to the icon; the selected icon doubles as
		// pressed and selected-rollover icon, and icon must be non-null because its size is read.
		AbstractButton button;
		if (toggle)
			button = new JToggleButton();
		else
			button = new JButton();
		button.setAlignmentY(Component.TOP_ALIGNMENT);
		button.setIcon(icon);
		button.setSelectedIcon(selectedIcon);
		button.setPressedIcon(selectedIcon);
		button.setRolloverIcon(rolloverIcon);
		button.setRolloverSelectedIcon(selectedIcon);
		button.putClientProperty("CYREREX_PLAIN_BUTTON", Boolean.TRUE);
		button.putClientProperty("trackName", textForTracking); // NO18N

		int w = icon.getIconWidth();
		int h = icon.getIconHeight();
		LayoutTools.setComponentSize(button, w, h);
		if (tooltip != null)
			button.setToolTipText(tooltip);
		return button;
	}// method
	
	protected JPanel createAdjustButtonPanel(int maintoolbar, int subtoolbar) {
		// Creates, in order, overview lines, zoom, histogram, cube edit, data edit and reset
		// orientation; the two edit buttons exist only with a module and are added to the
		// exclusive set.
		Action action = null;
		boolean isModeButton = true;
		boolean toggleButton = true;
		AbstractButton button;

		LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();

		// Show/Hide Overview Lines
		action = new AbstractAction() {
	        public void actionPerformed(ActionEvent e) {
	            boolean show = ((AbstractButton) e.getSource()).isSelected();
	        		onToggleOverlay(show);

	        }// actionPerformed
	    };
	    button = ButtonFactory.createButton(action,
	    		ResImg3D.loadIcon("i_show_orient_lines.png"), ResImg3D.loadIcon("i_show_orient_lines_s.png"),
	    		ResImg3D.loadIcon("i_show_orient_lines_s.png"), ResImg3D.TIP_SHOW_ANNOS, toggleButton,
	    				"ResImg3D.TIP_SHOW_ANNOS");
	    // Overview lines and zoom start selected, matching the state resetView restores.
	    m_ButtonShowOLns = (JToggleButton) button;
	    m_ButtonShowOLns.setSelected(true);
		buttonList.add(button);

		// Zoom Mode
		action = new AbstractAction() {
	        public void actionPerformed(ActionEvent e) {
	           m_Controller.setZoomMode(getUIKey(),
	                                   ((AbstractButton) e.getSource()).isSelected());
	        }// actionPerformed
	    };
	    button = ButtonFactory.createButton(action,
	    		ResImg3D.loadIcon("i_zoom.png"), ResImg3D.loadIcon("i_zoom_s.png"),
	    		ResImg3D.loadIcon("i_zoom_s.png"), ResImg3D.TIP_ZOOM_MODE, toggleButton,
	    				"ResImg3D.TIP_ZOOM_MODE");
	    m_ButtonZoom = (JToggleButton) button;
	    m_ButtonZoom.setSelected(true);
		buttonList.add(button);

		// Adjust Histogram
		isModeButton = true;
		toggleButton = true;

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onHistogramDialog();
			}// method
		};

		button = ButtonFactory.createButton(action, 
				ResImg.loadIcon("i_measure_histogram.png"),
				ResImg.loadIcon("i_measure_histogram_s.png"), 
				ResImg.loadIcon("i_measure_histogram_s.png"), 
				ResImg.L_TB_3DH_ADJUST_LEVELS, toggleButton, "ResImg.L_TB_3DH_ADJUST_LEVELS");
		button.setSelected(false);
		m_HistogramDlgButton = (JToggleButton) button;
		buttonList.add(button);

		// Cube Edit Mode
		if (m_Img3DModule != null) {
			action = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					JToggleButton button = (JToggleButton) e.getSource();
					onCubeEditMode(button.isSelected());
				}// method
			};
			isModeButton = false;
			button = ButtonFactory.createButton(action, 
					ResImg3D.loadIcon("i_edit_cube_pos.png"), 
					ResImg3D.loadIcon("i_edit_cube_pos_s.png"),
					ResImg3D.loadIcon("i_edit_cube_pos_s.png"), 
					ResImg3D.TIP_MOVE_ROTATE_VOLUME, toggleButton,
					"ResImg3D.TIP_MOVE_ROTATE_VOLUME");
			// Cube editing starts selected, while data editing stays disabled until
			// imageChangePerformed sees an overlay cube open.
			button.setSelected(true);
			buttonList.add(button);
			m_EditCubeButton = (JToggleButton) button;
			m_ExclusiveButtons.add(m_EditCubeButton);

			action = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					int cubeId = 1;
					JToggleButton button = (JToggleButton) e.getSource();
					onDataEditMode(cubeId, button.isSelected());
				}// method
			};
			isModeButton = false;
			button = ButtonFactory.createButton(action, 
					ResImg3D.loadIcon("i_edit_data_pos.png"), 
					ResImg3D.loadIcon("i_edit_data_pos_s.png"),
					ResImg3D.loadIcon("i_edit_data_pos_s.png"), 
					ResImg3D.TIP_MOVE_ROTATE_VOLUME_2, toggleButton,
					"ResImg3D.TIP_MOVE_ROTATE_VOLUME_2");
			buttonList.add(button);
			m_EditDataButton = (JToggleButton) button;
			m_EditDataButton.setEnabled(false);
			m_ExclusiveButtons.add(m_EditDataButton);
		}// if

		// Reset Orientation
		action = new AbstractAction() {
	        public void actionPerformed(ActionEvent e) {
	            onResetOrientation();
	        }// actionPerformed
	    };
	    isModeButton = false;
	    m_SoftResetButton = ButtonFactory.createButton(action,
	    ResImg3D.loadIcon("i_soft_reset.png"), ResImg3D.loadIcon("i_soft_reset_s.png"),
	    ResImg3D.loadIcon("i_soft_reset_s.png"), ResImg3D.L_RESET_ORIENTATION, false,
	    "ResImg3D.L_RESET_ORIENTATION");
	    m_SoftResetButton.setSelected(false);
		buttonList.add(m_SoftResetButton);

		int buttonsPerRow = 6;

		JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JPanel tbg0 = RomexisToolBar.createToolBarPanel(
				ResImg3D.L_ADJUST, buttonList, -buttonsPerRow, maintoolbar, subtoolbar, true, false);

		buttonPanel.add(tbg0);
		buttonPanel.setOpaque(false);
		buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

		// Store the buttons for later enabling/disabling
		m_PopupButtonList.add(new String(ResImg3D.L_ADJUST));
		m_PopupButtonList.addAll(buttonList);

		return (buttonPanel);

	}// method

	
	public void hideButtonsFromViewer() {
		// Each button is hidden only when it has been created.
		if (m_ResliceDlgButton!=null) {
			m_ResliceDlgButton.setVisible(false);
		}
	if (m_3DFilterButton!=null) {
		m_3DFilterButton.setVisible(false);
	}	
	} // func
	
	
	/**
	 * Wraps the general buttons in a toolbar panel registered under the superimpose main toolbar.
	 */
	protected JPanel createGeneralPanel() {
		 
		
		LinkedList<AbstractButton> buttonList = createGeneralButtons(); 

		JPanel generalPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		generalPanel.setOpaque(false);
		generalPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		generalPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		
		int buttonsPerRow = 6;
		JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JPanel tbg0 = RomexisToolBar.createToolBarPanel(
				ResImg3D.L_SUPERIMPOSE, buttonList, -buttonsPerRow, 
				RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_SUPERIMPOSE, RomexisToolBar.TOOLBAR_SUB_3DIMAGING_SUPERIMPOSE_S3, 
				true, false);
		buttonPanel.add(tbg0);
		buttonPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		
		generalPanel.add(buttonPanel);

		buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		return (generalPanel);

	}// method

	@Override
	protected JPanel createAdjustPanel() {
		JPanel adjustPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		adjustPanel.setBackground(LAFConstants.grey7);
		adjustPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

		// Resample Creation
		JPanel rsPanel = createThicknessComboPanel();
		adjustPanel.add(rsPanel);

		// Sliders Creation
		JPanel panel = createAdjustPanelSliders();

		// Minimum threshold slider
		JPanel minThrPanel = PanelFactory.createSliderPanel("d_threshold_up.png", 
				m_MinThresholdSlider, m_MinThresholdLabel);
		m_MinThresholdLabel.setFont(PanelFactory.m_SmallFont);
		m_MinThresholdLabel.setForeground(LAFConstants.GREY0);
		m_MinThresholdSlider.setEnabled(false);
		m_MinThresholdSlider.setOpaque(false);
		
		// Overlay Transparency slider
		JPanel overlayTransparencyPanel = PanelFactory.createSliderPanel("d_adjust_overlay.png",
				m_OverlayTransparencySlider, m_OverlayTransparencyLabel);
		m_OverlayTransparencyLabel.setFont(PanelFactory.m_SmallFont);
		m_OverlayTransparencyLabel.setForeground(LAFConstants.GREY0);
		m_OverlayTransparencySlider.setEnabled(false);
		m_OverlayTransparencySlider.setOpaque(false);
		
		// Tooltips and registration for usage tracking
		m_MinThresholdSlider.setToolTipText( ResImg3D.TIP_ADJUST_OVERLAY_THRESHOLD );
		UsageTrackingTools.registerSlider(m_MinThresholdSlider, "ResImg3D.TIP_ADJUST_OVERLAY_THRESHOLD");
		m_OverlayTransparencySlider.setToolTipText( ResImg3D.TIP_ADJUST_OVERLAY_TRANSPARENCY );
		UsageTrackingTools.registerSlider(m_OverlayTransparencySlider, "ResImg3D.TIP_ADJUST_OVERLAY_TRANSPARENCY");
		
		panel.add(Box.createRigidArea(new Dimension(0,2)));
		panel.add(minThrPanel);
		panel.add(Box.createRigidArea(new Dimension(0,2)));
		panel.add(overlayTransparencyPanel);
		adjustPanel.add(panel);

		adjustPanel.add(Box.createRigidArea(new Dimension(0,14)));
		
		// Buttons Creation
		JPanel buttonPanel = createAdjustButtonPanel(RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_SUPERIMPOSE, RomexisToolBar.TOOLBAR_SUB_3DIMAGING_SUPERIMPOSE_S1);
		adjustPanel.add(buttonPanel);

		buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		return (adjustPanel);
	}// method
	
	public void setMinThreshold(int threshold) {
		// Moves the slider with its listener detached so the controller is not updated; an equal
		// value changes nothing, including the label.
		if (m_MinThresholdSlider.getValue() != threshold) {
			m_MinThresholdSlider.removeChangeListener(m_MinThresholdSliderChangeListener);
			m_MinThresholdSlider.setValue(threshold);
			updateMinThresholdLabel();
			m_MinThresholdSlider.addChangeListener(m_MinThresholdSliderChangeListener);
		}// if 
		
	}// method
	
	public void setOverlayTransparency(int transparency) {
		// Same pattern as setMinThreshold for the transparency slider.
		if (m_OverlayTransparencySlider.getValue() != transparency) {
			m_OverlayTransparencySlider.removeChangeListener(m_OverlayTransparencySliderChangeListener);
			m_OverlayTransparencySlider.setValue(transparency);
			updateOverlayTransparencyLabel();
			m_OverlayTransparencySlider.addChangeListener(m_OverlayTransparencySliderChangeListener);
		} // if
	} // func
	
	protected int updateMinThresholdLabel() {
		int minThr = m_MinThresholdSlider.getValue();
		m_MinThresholdLabel.setText(Integer.toString(minThr));
		return minThr;
	}// func
	
	protected int updateOverlayTransparencyLabel() {
		int overlayTransparency = m_OverlayTransparencySlider.getValue();
		// The label is an integer percentage of 255, e.g. 200 gives 78%.
		m_OverlayTransparencyLabel.setText(Integer.toString(overlayTransparency*100/255) + "%");
		return overlayTransparency;
	}// func
	
	
	/**
	 * Only the buttons, without a label string, are added to the annotation popup list.
	 */
	protected JPanel createAnnotationToolPanel(int maintoolbar, int subtoolbar) {
        LinkedList<AbstractButton> buttonList = createAnnotationButtons();

	JPanel toolPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	toolPanel.setBackground(LAFConstants.grey7);
	toolPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

	// Store the buttons for later enabling/disabling

	m_PopupAnnotationButtonList.addAll(buttonList);

	JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	JPanel tbg0 = RomexisToolBar.createToolBarPanel(ResImg3D.L_ANNOTATION,
	        buttonList, -6, maintoolbar, subtoolbar, true, false);
	buttonPanel.add(tbg0);
	buttonPanel.setBackground(LAFConstants.grey7);

	toolPanel.add(buttonPanel);

	buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
	return (toolPanel);
	}// method
	
	
	/**
	 * Creates overlay, side by side, import, sagittal, coronal and axial buttons; the three
	 * orientation buttons start disabled and only axial selected, so the first side-by-side view
	 * shows axial.
	 */
	protected LinkedList<AbstractButton> createGeneralButtons() {
		Action action = null;
		boolean isModeButton = true;
		boolean toggleButton = true;
		AbstractButton button;
		
		LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();
				
		//OVERLAY VIEW
		isModeButton = true;
		toggleButton = true;

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// The two layout buttons act as a pair: selecting one switches the layout and
				// clears the other; clicking the selected one again only unselects it.
				if (((AbstractButton) e.getSource()).isSelected()) {
					onModuleChange(true);
					m_SideBySideViewButton.setSelected(false);
				}//if
			}// method
		}; 
		
		m_OverlayViewButton = (JToggleButton) ButtonFactory.createButton(action,
				ResImg3D.loadIcon("i_superimpose_switch_4.png"), ResImg3D.loadIcon("i_superimpose_switch_4_s.png"),
				ResImg3D.loadIcon("i_superimpose_switch_4_s.png"), ResImg3D.L_COMPARE_OVERLAY_VIEW,
				toggleButton, "ResImg3D.L_COMPARE_OVERLAY_VIEW");
		 m_OverlayViewButton.setSelected(true);
		 m_OverlayViewEnabled = true;

		buttonList.add(m_OverlayViewButton);
		
		// SIDE BY SIDE VIEW
		isModeButton = true;
		toggleButton = true;

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
					if (((AbstractButton) e.getSource()).isSelected()) {
						onModuleChange(false);
						m_OverlayViewButton.setSelected(false);
					}//if
			}// method
		}; 
		
		m_SideBySideViewButton = (JToggleButton) ButtonFactory.createButton(action,
				ResImg3D.loadIcon("i_superimpose_switch_3.png"), ResImg3D.loadIcon("i_superimpose_switch_3_s.png"),
				ResImg3D.loadIcon("i_superimpose_switch_3_s.png"), ResImg3D.L_COMPARE_SIDE_BY_SIDE_VIEW,
				toggleButton, "ResImg3D.L_COMPARE_SIDE_BY_SIDE_VIEW");
		 m_SideBySideViewButton.setSelected(false);

		buttonList.add(m_SideBySideViewButton);
				
		// IMPORT IMAGE
		isModeButton = false;
		toggleButton = false;

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				importVolume();
			}// method
		}; 
		
		button = ButtonFactory.createButton(action,
				ResImg3D.loadIcon("i_add_volume.png"), ResImg3D.loadIcon("i_add_volume_s.png"),
				ResImg3D.loadIcon("i_add_volume_s.png"), ResImg3D.L_COMPARE_ADD_VOLUME,
				toggleButton, "ResImg3D.L_COMPARE_ADD_VOLUME");

		buttonList.add(button);
		
		
		// Sagittal view
		isModeButton = true;
		toggleButton = true;

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
					// Sagittal on either restores the side-by-side panel with sagittal alone, when
					// neither other orientation is selected, or just shows it; off hides it and
					// maximizes the renderer when no orientation is left.
					if (((AbstractButton) e.getSource()).isSelected()) {
						if (!m_AxialViewButton.isSelected() && !m_CoronalViewButton.isSelected())
						{
							m_SideBySidePanel.restore(false, false, true);
						}
						else
						{
							m_SideBySidePanel.setSagittalVisible(true);
						}


				// Generation state for both cubes is reapplied later on the event thread, after
				// the layout change.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						m_Controller.setGenerationState(getUIKey(), 
								m_ImageController.imageAvailable(), 0);		
						m_Controller.setGenerationState(getUIKey(), 
								m_ImageController.imageAvailable(1), 1);	
					}
				});
	}
					else
					{
						m_SideBySidePanel.setSagittalVisible(false);
						if (!m_AxialViewButton.isSelected() && !m_CoronalViewButton.isSelected() && !m_SagittalViewButton.isSelected()){
							m_SideBySidePanel.maximizeR();
						}
					}//else
			}// method
		}; 
		
		
		
		m_SagittalViewButton = (JToggleButton) ButtonFactory.createButton(action,
				ResImg3D.loadIcon("i_compare_sagittal.png"), ResImg3D.loadIcon("i_compare_sagittal_s.png"),
				ResImg3D.loadIcon("i_compare_sagittal_s.png"), ResImg3D.L_COMPARE_SAGITTAL_VIEW,
				toggleButton, "ResImg3D.L_COMPARE_SAGITTAL_VIEW");
		m_SagittalViewButton.setSelected(false);
				
		// Coronal view
		isModeButton = true;
		toggleButton = true;

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
					if (((AbstractButton) e.getSource()).isSelected()) {
						if (!m_AxialViewButton.isSelected() && !m_SagittalViewButton.isSelected())
						{
							m_SideBySidePanel.restore(false, true, false);
						}
						else
						{
							m_SideBySidePanel.setCoronalVisible(true);	
						}

				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						m_Controller.setGenerationState(getUIKey(), 
								m_ImageController.imageAvailable(), 0);		
						m_Controller.setGenerationState(getUIKey(), 
								m_ImageController.imageAvailable(1), 1);	
					}
				});
					}
					else
					{
						m_SideBySidePanel.setCoronalVisible(false);
						if (!m_AxialViewButton.isSelected() && !m_CoronalViewButton.isSelected() && !m_SagittalViewButton.isSelected()){
							m_SideBySidePanel.maximizeR();
						}
					}
			}// method
		};
				
				m_CoronalViewButton = (JToggleButton) ButtonFactory.createButton(action,
						ResImg3D.loadIcon("i_compare_coronal.png"), ResImg3D.loadIcon("i_compare_coronal_s.png"),
						ResImg3D.loadIcon("i_compare_coronal_s.png"), ResImg3D.L_COMPARE_CORONAL_VIEW,
						toggleButton, "ResImg3D.L_COMPARE_CORONAL_VIEW");
						m_CoronalViewButton.setSelected(false);

				
		// Axial view
		isModeButton = true;
		toggleButton = true;

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
					if (((AbstractButton) e.getSource()).isSelected()) {
						if (!m_CoronalViewButton.isSelected() && !m_SagittalViewButton.isSelected())
						{
							m_SideBySidePanel.restore(true, false, false);
						}
						else
						{
							m_SideBySidePanel.setAxialVisible(true);
						}

				// Axial defers re-turning both cubes instead of setting generation state.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						m_Orientations[0].cubeTurned(false);
						m_Orientations[1].cubeTurned(false);
					}
				});
					}
					else
					{
						m_SideBySidePanel.setAxialVisible(false);
						if (!m_AxialViewButton.isSelected() && !m_CoronalViewButton.isSelected() && !m_SagittalViewButton.isSelected()){
							m_SideBySidePanel.maximizeR();
						}
					}
		
			
			}// method
		};
				
				m_AxialViewButton = (JToggleButton) ButtonFactory.createButton(action,
						ResImg3D.loadIcon("i_compare_axial.png"), ResImg3D.loadIcon("i_compare_axial_s.png"),
						ResImg3D.loadIcon("i_compare_axial_s.png"), ResImg3D.L_COMPARE_AXIAL_VIEW,
						toggleButton, "ResImg3D.L_COMPARE_AXIAL_VIEW");
						m_AxialViewButton.setSelected(true);

				buttonList.add(m_SagittalViewButton);
				buttonList.add(m_CoronalViewButton);
				buttonList.add(m_AxialViewButton);

				m_SagittalViewButton.setEnabled(false);
				m_CoronalViewButton.setEnabled(false);
				m_AxialViewButton.setEnabled(false);
		
		return(buttonList);
		
	}//method
	
	
	private void onModuleChange(boolean overlayModule) {
		// Moves the renderer into the chosen panel before the panels swap visibility.
		if (m_RendereringEnabled) {
			if (overlayModule) {
				m_OverlayPanel.addRendererPanel(m_RendererPanel);
				m_SideBySidePanel.setModuleSelected(false);
			}
			else {
				m_OverlayPanel.removeRendererPanel(m_RendererPanel);
				m_SideBySidePanel.setModuleSelected(true);
			}
		}//if
		
		m_OverlayViewEnabled = overlayModule;
		m_OverlayPanel.setVisible(overlayModule);
  		m_SideBySidePanel.setVisible(!overlayModule);
  		
  		// Orientation buttons work only side by side and the overlay sliders only in overlay mode.
  		m_SagittalViewButton.setEnabled(!overlayModule);
  		m_CoronalViewButton.setEnabled(!overlayModule);
  		m_AxialViewButton.setEnabled(!overlayModule);
  		
  		m_OverlayTransparencySlider.setEnabled(overlayModule);
  		m_MinThresholdSlider.setEnabled(overlayModule);
  		
  		// With rendering, the overlay layout is restored, while side by side with no orientation
  		// selected maximizes the renderer.
  		if (m_RendereringEnabled) {
  			m_RendererPanel.updateJava3D();
  			if (overlayModule) {
  				restoreOverlayPanel(true);
  			}
  			else if (!m_AxialViewButton.isSelected() 
  					&& !m_CoronalViewButton.isSelected() 
  					&& !m_SagittalViewButton.isSelected()){
				m_RendererPanel.setIsMaximized(true);
			}

  		}//if
  		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				m_Controller.setGenerationState(getUIKey(), 
						m_ImageController.imageAvailable(), 0);		
				m_Controller.setGenerationState(getUIKey(), 
						m_ImageController.imageAvailable(1), 1);	
			}
		});
	}// func
	
	public void importVolume() {
		// Needs a master image; with an overlay already loaded the user is warned before a new
		// fitting, otherwise the saved sub-images of the master's group are read and, when any
		// read succeeds, no dialog appears.
		if(!m_ImageController.imageAvailable(0))
			return;
		
		// Open previously fitted image (if available)
		if (m_ImageController.imageAvailable(1)) {
				importOptions(true); // Previous fitting will be lost
		}//if
		else if (m_ImageController.masterImageHasSuperimposeGroup()) {
			int[] subImageIds = m_ImageController.getSuperimpositionSubImageIds();
			if (subImageIds != null) {
				boolean readingSuccess = false;
				for (int i = 0; i < subImageIds.length; i++) {
					// Read each sub image of the group
					if (m_Img3DModule.readSubImageFromDB(subImageIds[i]))
						readingSuccess = true;
				} // for

			 	if (readingSuccess) return;
				importOptions(false);
			}
			else {
				importOptions(false);
			}//else
		}//else if
		else 
			importOptions(false);		

	}//method
	
	private void importOptions(boolean alreadyFitted) {
		// First check if there are any images to fit.
		Vector<ImageInfo> closedImages = m_ImageController.getClosedImagesOfThisPatient();
		// Without closed images of this patient a message is shown; the option dialog then maps 0
		// to manual fitting and 1 to the fitting tool, and anything else does nothing.
		if (closedImages.size() == 0) {
			JOptionPane.showMessageDialog(this, ResImg3D.L_NO_IMAGES_TO_FIT, ResImg3D.L_NEW_FITTING, JOptionPane.INFORMATION_MESSAGE, null);
			return;			
		}
		
		String[] ops = new String[] {ResImg3D.L_FIT_MANUALLY, ResImg3D.L_USE_FITTING_TOOL, ResImg.L_CANCEL };
		int i = JOptionPane.showOptionDialog(	this, alreadyFitted ? ResImg3D.L_PREVIOUS_FITTING_WILL_BE_LOST : null, 
									ResImg3D.L_NEW_FITTING, JOptionPane.YES_NO_CANCEL_OPTION,
									JOptionPane.QUESTION_MESSAGE, null, ops, ops[0]);
		if (i == 0) importWithoutFitting(closedImages);
		else if (i == 1) openImportVolumeDialog();					
		
	}//method
	
	private void importWithoutFitting(Vector<ImageInfo> closedImages) {
			VolumeSelectionDlg volumeSelectionDlg = 
			        new VolumeSelectionDlg(null, m_Img3DModule, closedImages);
			
			volumeSelectionDlg.setPreferredSize(new Dimension(400, 400));
			volumeSelectionDlg.setMinimumSize(new Dimension(400, 400));
			volumeSelectionDlg.setLocationRelativeTo(null);
	
			volumeSelectionDlg.setVisible(true);
			
	        // Only an OK return loads the chosen image; the progress monitor moves through 1, 50,
	        // 70 and 90.
	        if(volumeSelectionDlg.getReturnValue() == JOptionPane.OK_OPTION) {
	    		ProgressMonitor progressMonitor = new ProgressMonitor(
	    		        this, ResImg3D.MSG_READING_IMAGE, ResImg.L_PLEASE_WAIT + "..." , 0, 100);
	
				progressMonitor.setMillisToPopup(0);
				progressMonitor.setMillisToDecideToPopup(0);
				progressMonitor.setProgress(1);

	            CImage cimage = volumeSelectionDlg.getSelectedImage();
				progressMonitor.setProgress(50);
	            
	            if (cimage != null) {
            		CImageGroup commonGroup = m_ImageController.findExistingSuperimposeImageGroup(cimage.getImageID());
    				
    				// When the image already belongs to a superimpose group, the user is offered
    				// that group instead; otherwise the current overlay is removed and cleared
    				// before the new one is set.
    				if(commonGroup == null) {
	        	        // Existing comparison volume is deleted + memory freed (compression buffer!)
	            		m_ImageController.removeImageFromCurrentSuperimposeGroup(m_ImageController.getImageID(1));
	            		m_ImageController.setCImage(null, 1);
	                	m_ImageController.clearImage(1);		       		
	            		
		                // Read in the new image to the compare cube
		    			double scale = cimage.getPixelSize_mm() / m_ImageController.getCImage(0).getPixelSize_mm();
		    			m_ImageController.setCImage(cimage, 1);
	        	        // Rescale volume if necessary
		    			if (scale != 1.0) { // The new volume is not resampled same as the main volume.
		    				m_ImageController.scaleData(scale, 1);
		    				progressMonitor.setProgress(50);
		    			}//if	                	        
	            		
	                	m_ImageController.setComparePseudoColors(PseudoColors.getDefaultPseudoColors(1));
	                	m_ImageController.setComparePseudoPoints(PseudoColors.getDefaultPseudoPointsFor3D());
	     				m_ImageController.openImage(1);
	    				progressMonitor.setProgress(70);

							CrossCubeOrientation orientation = m_ImageController.getCompareOrientations()[1];

						// Reset Transformation
						Matrix4d tfx = new Matrix4d();
						tfx.setIdentity();
						orientation.setCompareTfx(tfx);						
						
						resetView();
						progressMonitor.setProgress(90);

						int cubeId = 1;
						onDataEditMode(cubeId, true);
	    				}	    				
	    			else { // Image fitting for this volume is found
	    				onAlreadyFitted(commonGroup);
	    			}// else
	            }//if cImage != null	            
				progressMonitor.close();
			}//if DialogOption.OK
	}//func
	
	public void onAlreadyFitted(CImageGroup commonGroup) {
		String[] ops = new String[] {RxText.L_OPEN, ResImg.L_CANCEL };
		int i = JOptionPane.showOptionDialog(	this, ResImg3D.L_THESE_IMAGES_ARE_ALREADY_FITTED, 
									ResImg3D.L_IMAGES_ARE_ALREADY_FITTED, JOptionPane.YES_NO_CANCEL_OPTION,
									JOptionPane.QUESTION_MESSAGE, null, ops, ops[0]);
		// Open (option 0) switches to the master image of the fitted group.
		if (i == 0) {
			// Open master volume
				int masterImageId = commonGroup.getMasterImageId();
				m_Img3DModule.setSelectedWithImage(masterImageId);		
		}//if
	}//method

	
	private void onDataEditMode(int cubeId, boolean selected) {		
		// Data editing for the given cube, with the button state synced and other exclusive
		// buttons cleared.
		m_Controller.setDataEditMode(getUIKey(), selected, cubeId);
		m_EditDataButton.setSelected(selected);
		unselectOtherExclusiveButtons(m_EditDataButton);
	}//method

	private void openImportVolumeDialog() {
		ImportCompareVolumeDialog cd = new ImportCompareVolumeDialog(m_Img3DModule, m_RendererPanel, this, m_ImageController, m_DialogOwner, ResImg3D.L_IMPORT_IMAGE, true);
		cd.setLocationRelativeTo(this);
		cd.setVisible(true);
		// Renderer switches are refreshed once the import dialog returns.
		m_RendererPanel.updateSwitches();
		cd = null;
	}//method

	@Override
	public void pressedFB() {
		// Resets the overlay transform to identity and then the whole view.
		CrossCubeOrientation orientation = m_ImageController.getCompareOrientations()[1];

		// Reset Transformation
		Matrix4d tfx = new Matrix4d();
		tfx.setIdentity();
		orientation.setCompareTfx(tfx);	
		resetView();
	}
	
	@Override
	protected LinkedList<AbstractButton> createAnnotationButtons() {
		Action action = null;
		boolean isModeButton = true;
		boolean toggleButton = true;

		LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();

	// Measure Length Mode

	action = new AbstractAction() {
	        public void actionPerformed(ActionEvent e) {
	            unselectOtherExclusiveButtons((AbstractButton) e.getSource());
	            onMeasureMode(m_ButtonMeasureLength.isSelected(), 2);
	        }// actionPerformed
	    };

	    m_ButtonMeasureLength = (JToggleButton) ButtonFactory.createButton(action,
	    		ResImg.loadIcon("i_length_32.png"), ResImg.loadIcon("i_length_32_s.png"),
	    		ResImg.loadIcon("i_length_32_s.png"), ResImg3D.TIP_MEASURE_LENGTH, toggleButton,
	    		"ResImg3D.TIP_MEASURE_LENGTH");
		buttonList.add(m_ButtonMeasureLength);
		m_ExclusiveButtons.add(m_ButtonMeasureLength);

		// Measure Angle Mode
		action = new AbstractAction() {
	        public void actionPerformed(ActionEvent e) {
	            unselectOtherExclusiveButtons((AbstractButton) e.getSource());
	            onMeasureMode(m_ButtonMeasureAngle.isSelected(), 1);
	        }// actionPerformed
	    };

	    m_ButtonMeasureAngle = (JToggleButton) ButtonFactory.createButton(action,
	    		ResImg.loadIcon("i_angle_32.png"), ResImg.loadIcon("i_angle_32_s.png"),
	    		ResImg.loadIcon("i_angle_32_s.png"), ResImg3D.TIP_MEASURE_ANGLE, toggleButton,
	    		"ResImg3D.TIP_MEASURE_ANGLE");

		buttonList.add(m_ButtonMeasureAngle);
		m_ExclusiveButtons.add(m_ButtonMeasureAngle);

		// Draw Text Mode
		action = new AbstractAction() {
	        @Override
			public void actionPerformed(ActionEvent e) {
	            unselectOtherExclusiveButtons((AbstractButton) e.getSource());
	            onMeasureMode(m_DrawTextButton.isSelected(),
	                                       4);
	        }// actionPerformed
	    };

		m_DrawTextButton = (JToggleButton) ButtonFactory.createTbButton(action,
				ResImg.loadIcon("i_draw_text.png"),
				ResImg.loadIcon("i_draw_text_h.png"),
				ResImg.loadIcon("i_draw_text_s.png"),
				ResImg.TIP_DRAW_TEXT,
				"ResImg.TIP_DRAW_TEXT",
				toggleButton);

		buttonList.add(m_DrawTextButton);
		m_ExclusiveButtons.add(m_DrawTextButton);

		// Draw Arrow Mode
		action = new AbstractAction() {
	        public void actionPerformed(ActionEvent e) {
	            unselectOtherExclusiveButtons((AbstractButton) e.getSource());
	            onMeasureMode(m_DrawArrowButton.isSelected(), 5);
	        }// actionPerformed
	    };

	    m_DrawArrowButton = (JToggleButton) ButtonFactory.createButton(action,
	    		ResImg3D.loadIcon("i_arrow_text.png"), ResImg3D.loadIcon("i_arrow_text_s.png"),
	    		ResImg3D.loadIcon("i_arrow_text_h.png"), ResImg.TIP_DRAW_ARROW, toggleButton,
	    		"ResImg.TIP_DRAW_ARROW");

		buttonList.add(m_DrawArrowButton);
		m_ExclusiveButtons.add(m_DrawArrowButton);

		// Delete Selected Annotation
	    action = new AbstractAction() {
	        public void actionPerformed(ActionEvent e) {
	            // Deletes only when the current model has a view type or is of type 2.
	            if ((m_CurrentModel2D != null) && (m_CurrentModel2D.viewType() || m_CurrentModel2D.getType()==2))
	               deleteCurrent();
	        }// actionPerformed
	    };

		m_ButtonDeleteAnno = (JButton) ButtonFactory.createButton(action,
				ResImg.loadIcon("i_delete_selected.png"), ResImg.loadIcon("i_delete_selected_s.png"),
				ResImg.loadIcon("i_delete_selected_h.png"), ResImg.L_DELETE,
				false, "ResImg.L_DELETE");

		buttonList.add(m_ButtonDeleteAnno);

		return (buttonList);
	}// method
	
	@Override
	public void onMeasureMode(boolean selected, int mode) {
		// Without an overlay volume all exclusive buttons are cleared and the import flow starts
		// instead; otherwise data editing is switched off before the superclass measure handling.
		if (m_ImageController.imageAvailable(1) == false) {
			unselectOtherExclusiveButtons(null);
			importVolume();
		}//if
		else {
			m_Controller.setDataEditMode(getUIKey(), false, 1000);
			super.onMeasureMode(selected, mode);
		}//else
	}//method
	
	@Override
	protected void onCubeEditMode(boolean mode) {
		// Data editing on cube 1 is switched off before cube editing on cube 0 is set.
		m_Controller.setDataEditMode(getUIKey(), false, 1);
		
		m_Controller.setCubeEditMode(getUIKey(), mode, 0);
		unselectOtherExclusiveButtons(m_EditCubeButton);
	}//method
	
	@Override
	public void onResetOrientation() {
		// Resets and turns both cubes, the overlay only when loaded, then centers the slices on
		// the master's sizes with integer halves, e.g. 401 gives 200.
		m_Orientations[0].resetView(false); 
		m_Orientations[0].cubeTurned(true);
		if (m_ImageController.imageAvailable(1)==true) {
			m_Orientations[1].resetView(false);
			m_Orientations[1].cubeTurned(true);
		}// if
		int sliceX = m_Orientations[0].getSize(CubeOrientation.DIR_X) / 2;
		int sliceY = m_Orientations[0].getSize(CubeOrientation.DIR_Y) / 2;
		int sliceZ = m_Orientations[0].getSize(CubeOrientation.DIR_Z) / 2;
		m_Controller.sliceChange("CX", sliceX, false);
		m_Controller.sliceChange("CY", sliceY, false);
		m_Controller.sliceChange("CZ", sliceZ, false);		
	}//method
	
	public void onToggleOverlay(boolean show) {
		// Hiding the overview lines also clears every exclusive button.
		if (!show) 
			unselectOtherExclusiveButtons(null); // also set button unselected
		
		m_Controller.showOverlay(getUIKey(), show);
	} // func
	
	protected void setPrintablePanels() {
		m_ViewSaveDlg.setActionController(m_Controller);
		// Overlay mode adds coronal, sagittal, axial and renderer in that order; when any pane is
		// maximized only that pane is added.
		if (m_OverlayViewEnabled) {
		// Add the three overlay panels and the renderer panel.
			boolean maximized = m_OverlayPanel.m_PanelX.isMaximized() || m_OverlayPanel.m_PanelY.isMaximized() 
				|| m_OverlayPanel.m_PanelZ.isMaximized();
			if (m_RendererPanel != null)
				maximized = maximized || m_RendererPanel.getIsMaximized();

			if (!maximized || (maximized && m_OverlayPanel.m_PanelY.isMaximized()) )
				m_ViewSaveDlg.addPanelGroup(m_OverlayPanel.m_PanelY.getVisiblePanels(), 
						m_OverlayPanel.m_PanelY.getRowCnt(), true, false, false, false);
	
			if (!maximized || (maximized && m_OverlayPanel.m_PanelX.isMaximized()) )
				m_ViewSaveDlg.addPanelGroup(m_OverlayPanel.m_PanelX.getVisiblePanels(), 
						m_OverlayPanel.m_PanelX.getRowCnt(), true, false, false, false);
	
			if (!maximized || (maximized && m_OverlayPanel.m_PanelZ.isMaximized()) )
				m_ViewSaveDlg.addPanelGroup(m_OverlayPanel.m_PanelZ.getVisiblePanels(), 
						m_OverlayPanel.m_PanelZ.getRowCnt(), false, false, false, false);

			if (m_RendererPanel != null && (!maximized || (maximized && m_RendererPanel.getIsMaximized())) ) {
				IPrintablePanel[] panelR = new IPrintablePanel[]{ m_RendererPanel };
				m_ViewSaveDlg.addPanelGroup(panelR, 1, false, false, true, true);
			}//if
		}
		else {
			// Side by side only the selected orientations count, each adding its upper then lower
			// pane, with the same maximized rule.
			boolean maximized = false;
			if (m_RendererPanel != null)
				maximized = maximized || m_RendererPanel.getIsMaximized();
			if (m_SagittalViewButton.isSelected())
				maximized = maximized || m_SideBySidePanel.m_PanelXUpper.isMaximized() || m_SideBySidePanel.m_PanelXLower.isMaximized();
			if (m_CoronalViewButton.isSelected())
				maximized = maximized || m_SideBySidePanel.m_PanelYUpper.isMaximized() || m_SideBySidePanel.m_PanelYLower.isMaximized();
			if (m_AxialViewButton.isSelected())
				maximized = maximized || m_SideBySidePanel.m_PanelZUpper.isMaximized() || m_SideBySidePanel.m_PanelZLower.isMaximized();

			if (m_SagittalViewButton.isSelected()) {
				if (!maximized || (maximized && m_SideBySidePanel.m_PanelXUpper.isMaximized()) )
					m_ViewSaveDlg.addPanelGroup(m_SideBySidePanel.m_PanelXUpper.getVisiblePanels(), m_SideBySidePanel.m_PanelXUpper.getRowCnt(), 
							true, false, false, false);
				if (!maximized || (maximized && m_SideBySidePanel.m_PanelXLower.isMaximized()) )
					m_ViewSaveDlg.addPanelGroup(m_SideBySidePanel.m_PanelXLower.getVisiblePanels(), m_SideBySidePanel.m_PanelXLower.getRowCnt(), 
							false, false, false, false);
			}//if 

			if (m_CoronalViewButton.isSelected()) {
				if (!maximized || (maximized && m_SideBySidePanel.m_PanelYUpper.isMaximized()) )
					m_ViewSaveDlg.addPanelGroup(m_SideBySidePanel.m_PanelYUpper.getVisiblePanels(), m_SideBySidePanel.m_PanelYUpper.getRowCnt(), 
							true, false, false, false);
				if (!maximized || (maximized && m_SideBySidePanel.m_PanelYLower.isMaximized()) )
					m_ViewSaveDlg.addPanelGroup(m_SideBySidePanel.m_PanelYLower.getVisiblePanels(), m_SideBySidePanel.m_PanelYLower.getRowCnt(), 
							false, false, false, false);
			}//if 
			
			if (m_AxialViewButton.isSelected()) {
				if (!maximized || (maximized && m_SideBySidePanel.m_PanelZUpper.isMaximized()) )
					m_ViewSaveDlg.addPanelGroup(m_SideBySidePanel.m_PanelZUpper.getVisiblePanels(), m_SideBySidePanel.m_PanelZUpper.getRowCnt(), 
							true, false, false, false);
				if (!maximized || (maximized && m_SideBySidePanel.m_PanelZLower.isMaximized()) )
					m_ViewSaveDlg.addPanelGroup(m_SideBySidePanel.m_PanelZLower.getVisiblePanels(), m_SideBySidePanel.m_PanelZLower.getRowCnt(), 
							false, false, false, false);
			}//if 

			if (m_RendererPanel != null && (!maximized || (maximized && m_RendererPanel.getIsMaximized())) ) {
				IPrintablePanel[] panelR = new IPrintablePanel[]{ m_RendererPanel };
				m_ViewSaveDlg.addPanelGroup(panelR, 1, false, false, true, true);
			}//if
		}//else		
		m_ViewSaveDlg.setupDialog();
	}//method

	public int getCenterPanelWidth() {
		if (m_OverlayPanel != null)
			return m_OverlayPanel.getWidth();
		return 0;
	}// method
	
	/**
	 * The direction string is resolved through getPanel(String).
	 */
	public void moveMPRLayer(String dir, int value) throws Exception {
		SlicePanel p = getPanel(dir); 
		p.moveLayer(value);
	}// func
	
	/**
	 * Marks all three panels not ready, which isSlicesBCSame reports, and lowers the level by the
	 * change, e.g. 1000 with 50 gives 950.
	 */
	public void adjustBrightness(int brightnessChange) {
		getPanel("X").setReadyForMPR(false);
		getPanel("Y").setReadyForMPR(false);
		getPanel("Z").setReadyForMPR(false);
		int level = m_ImageController.getLevelValue();
		int newLevel = level - brightnessChange;
		
		m_ImageController.updateLookupTable(
		        m_ImageController.getWindowValue(),
		        newLevel);
		m_ImageController.lookupTableChanged();
		}// func
	
	public void adjustContrast(int contrastChange) {
		getPanel("X").setReadyForMPR(false);
		getPanel("Y").setReadyForMPR(false);
		getPanel("Z").setReadyForMPR(false);
		int window = m_ImageController.getWindowValue();
		// Window becomes the current window minus the change.
		int newWindow = window - contrastChange;
		m_ImageController.updateLookupTable(newWindow,
		        m_ImageController.getLevelValue());
		m_ImageController.lookupTableChanged();
	}// method
	
	public byte[] getMPRRendImage(UserActionAdapter adapter, Point anchor) throws Exception {
		// Paints the ray-tracing view into a BGR image of the renderer's size after applying a tap
		// or drag; without a ray-tracing panel an empty array is returned.
		BufferedImage img = new BufferedImage(m_RendererPanel.getWidth(), m_RendererPanel.getHeight(), BufferedImage.TYPE_INT_BGR);
		Graphics2D g = img.createGraphics();
		
		// The ray tracing panel may not be available
 		if (m_RendererPanel.getRayTracingPanel() == null) {
			logger.error("Raytracing panel is null.");
			return new byte[0];
		}//if
		RayTracingPanel rayTracingPanel = m_RendererPanel.getRayTracingPanel();
		if (adapter.getBooleanExtraParam("tap")) {
			rayTracingPanel.handleMPRMousePress(adapter, false);
		}//if
		else if (adapter.getBooleanExtraParam("drag"))			
			anchor = rayTracingPanel.handleMPRMouseDrag(adapter, anchor);

		rayTracingPanel.paint(g);			
		g.dispose();
		// Drag frames are encoded as JPEG and all others as PNG.
		return bufferedImageToByteArray(img, /*doJPG*/adapter.getBooleanExtraParam("drag"));
	}// func
	
	private byte[] bufferedImageToByteArray(BufferedImage img, boolean doJPG) throws Exception {
		long startTime = System.currentTimeMillis();
		byte[] image = new byte[0];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ImageOutputStream ios = new MemoryCacheImageOutputStream(baos);
	
		if (doJPG) {
			 // Uses the first JPEG writer found with quality 1, the highest ImageIO accepts, and
			 // logs the encoding time.
			 Iterator<ImageWriter> iter = ImageIO.getImageWritersByFormatName("jpg");
			 ImageWriter writer = iter.next();
			 ImageWriteParam iwp = writer.getDefaultWriteParam();
			 iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			 iwp.setCompressionQuality(1);
			 writer.setOutput(ios);
			 writer.write(null, new IIOImage(img, null, null), iwp);
			 writer.dispose(); 
		}//if
		else {
		  ImageIO.write(img, "png", ios);
		}
		image = baos.toByteArray();
		ios.close();
		logger.debug("array " + (System.currentTimeMillis() - startTime) + "ms. Format is jpg " + doJPG);
		return image;		
	}// func

	public boolean isSlicesBCSame() {
		// True only when all three panels are ready.
		if (!getPanel("X").isReadyForMPR()) return false;
		if (!getPanel("Y").isReadyForMPR()) return false;		
		if (!getPanel("Z").isReadyForMPR()) return false;
		return true;
	}// method
	
	@Override
	public void hideSubmodule() {
	}
	
	@Override
	public void showSubmodule() {
	}

	@Override
	protected List<AbstractButton> getAdditionalRendButtons() {
		// Collections.emptyList is immutable, so this screen supplies no extra rendering buttons
		// and callers cannot add to the list.
		return Collections.emptyList();
	}

} // class
