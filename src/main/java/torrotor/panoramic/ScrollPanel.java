/*
 * Builds a Swing view that shows a window of slice panels in a grid, with a slice scroll bar and a
 * strip of tool buttons beside or above it. The constructor calls createPanels first, which
 * creates every slice panel the module can show and sets the layout and feature flags, and then
 * createGUI, which reads those flags to build the buttons, the scroll bar and the grid. Slice and
 * mode events from the ActionController update the cached slice count, distance and current slice
 * and then call updatePanel, which resets the scroll bar range. Moving the scroll bar sends
 * sliceChange back to the controller. Grid choices from the GridSelectionDlg come in through
 * setGridSize, which works out a focus cell and lets setVisiblePanels rebuild the grid.
 */
package torrotor.panoramic;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JToggleButton;

import belsatec.res.img.ResImg;
import belsatec.res.ui.ResUI;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.GridSelectionDlg;
import belsatec.ui.IGridSizeReceiver;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.implant.AxialPlanPanel;
import torrotor.implant.SectionSliceEditor;
import torrotor.implant.SectionalPlanPanel;
import torrotor.module.ImageController;
import torrotor.res.ResImg3D;
import torrotor.surgery.RotationTool2D;
import torrotor.surgery.SegmentSelectionModel;
import torrotor.surgery.SurgeryContainer;
import torrotor.surgery.SurgerySlicePanel;
import torrotor.surgery.SurgeryUI;
import torrotor.tmj.AxialTMJSlicePanel;
import torrotor.tmj.SectionalTMJPanel;
import torrotor.tmj.SliceModelTMJ;
import torrotor.tmj.TMJSliceEditor;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.SlicePanel;
import torrotor.ui.SlicePanelPainter;

import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;

import sellemex.types.CBoneSegment;
import sellemex.types_3d.Constant3D;

/**
* Panel holding a grid of slice panels together with a scroll bar and tool buttons
* 
*/
public class ScrollPanel extends JPanel implements ActionModeChangeListener, SliceChangeListener, IGridSizeReceiver {

	/**
	 * Every slice panel created by createPanels, ordered by offset so that index m_Focus holds the
	 * panel with offset 0. In the CC module an extra tangent panel is inserted right after the
	 * focus panel, at index m_Focus + 1, which is why that index is put into m_SkippedPanels at
	 * first.
	 */
	protected Vector<AbstractSlicePanel> m_Panels = new Vector<AbstractSlicePanel>();

	//Array of visible panels
	private ArrayList<Integer> m_VisiblePanels;
	//Array of skipped panels (tangent panel)
	private ArrayList<Integer> m_SkippedPanels;

	//Slice scroll bar
	JScrollBar m_ScrollBar = null;

	private JButton m_GridButton;
	private JButton m_QuickshotButton;
	private JButton m_MaximizeButton;
	private JButton m_RestoreButton;
	/**
	 * Set in createGUI only when a mirror feature applies; getMirrorMode checks m_MirrorEnabled
	 * before reading it because it may stay null.
	 */
	private JToggleButton m_MirrorButton;
	//Direction buttons for the surgery module
	private JButton m_DirXButton;
	private JButton m_DirYButton;
	private JButton m_DirZButton;
	//Mirror arch
	private JToggleButton m_MirrorArchButton;
	private JToggleButton m_FullArcButton;
	//Set the model to implant centric
	public JToggleButton m_ImplantCentricButton;
	//Show the tangent
	private JToggleButton m_ShowTangentButton;

	/**
	 * Kept as a field, unlike the other actions, which only live inside their buttons.
	 */
	private AbstractAction m_MirrorAction;

	//Contains the grid of slice panels
	public JPanel m_BasePanel;

	//Container objects for the button panel and scroll bar
	JPanel m_EastPanel;

	//Panel which contains the tool buttons; the button panel
	JPanel m_InnerEastPanel;

	//Common dialog for grid settings and selection
	GridSelectionDlg m_Dialog;

	/**
	 * Index in m_Panels of the panel with offset 0. The default is overwritten in createPanels for
	 * every module that code handles, for example 38 for CC or 0 for surgery.
	 */
	protected int m_Focus = 9;
	/**
	 * First holds the number of panels created for the module. After that it holds the number of
	 * panels last requested through setVisiblePanels. Because the first value differs from the
	 * initial requests made in createGUI, the first setVisiblePanels call always rebuilds the
	 * grid.
	 */
	protected int m_PanelCnt = 24;
	/**
	 * Slice count as reported by the model; updatePanel derives the scroll bar maximum from it as
	 * count minus one.
	 */
	private int m_SliceCnt;
	/**
	 * Slice spacing in pixels, computed as the model distance divided by its pixel size. It is
	 * truncated to an int in every branch except CC.
	 */
	private double m_SliceDistance;
	/**
	 * Unrounded current slice, only kept for CC; the full arc mode needs the fraction to snap to
	 * whole distance steps.
	 */
	private double m_CurrentDSlice;
	private double m_SliceDistance_mm;
	/**
	 * Not assigned anywhere in this class, so it stays null.
	 */
	LinkedList<BufferedImage> m_ImageCache = null;

	/**
	 * Rows of the current grid. onShowTangent divides by it, and it is at least 1 once createGUI
	 * has set the first grid.
	 */
	private int m_CurrentRowCnt = 0; //Cnt of currently visible rows

	/**
	 * When true, setVisiblePanels rebuilds the grid even if panel and row counts are unchanged, so
	 * a changed skip list still takes effect.
	 */
	private boolean m_SkippedChanged = false; //Needed in the cross sectional view to update skipped panels

	//Object to steer the model
	protected ActionController m_Controller;

	//Object to manage images
	protected ImageController m_ImageController;

	//Scrollbar listener
	private AdjustmentListener m_AdjustmentListener;

	//Parent container
	protected AbstractUI m_CubeContainer;

	/**
	 * Selects panel types, colors and buttons. It is compared against literals such as "CC", "CA",
	 * "PA", "PS" and "TA", and against the Constant3D module tests.
	 */
	protected String m_ModuleKey;

	/**
	 * Current slice rounded to the nearest integer by adding 0.5 and truncating, for example 12.6
	 * becomes 13.
	 */
	private int m_CurrentSlice;

	/**
	 * Border color of the focus panel; m_ColorSecondary is used for all other offsets. Both stay
	 * null if none of the three orientation tests in the constructor matches.
	 */
	protected Color m_Color;
	protected Color m_ColorSecondary;

	/**
	 * Changed only by the TMJ branches of sliceChangePerformed and read through panelsCleared.
	 */
	private boolean m_PanelsCleared = true;

	/**
	 * Set by mode event 31. onQuickshot does nothing while it is false, and setVisiblePanels
	 * passes it to each visible painter.
	 */
	protected boolean m_GenerationState = false;
	/**
	 * For CC it turns the scroll bar into an angle control from 0 to 180 and adds a grid slot in
	 * setVisiblePanels; for CA it only forces a 1x1 grid.
	 */
	protected boolean m_ImplantCentricMode = false;
	//Maximizing state
	private boolean m_Maximized = false;
	//Is maximizing enabled
	private boolean m_MaximizeEnabled = true;
	//Quick screen is enabled
	private boolean m_QuickshotEnabled = true;
	protected boolean m_MirrorEnabled = false;
	//Show grid select option
	private boolean m_PropertiesEnabled = true;
	//Show the arch mirror option
	private boolean m_MirrorArchEnabled = false;
	//Implant centric mode is enabled
	private boolean m_ImplantCentricEnabled = false;
	//Tangent display is enabled
	private boolean m_ShowTangentEnabled = false;
	//Full arch mode is enabled
	private boolean m_FullArchEnabled = false;
	/**
	 * Mirrors the full arc toggle. While true, the scroll bar counts whole slice-distance steps
	 * instead of single slices.
	 */
	private boolean m_FullArcSelected = false;

	/**
	 * Angle in radians as held by the slice model; updatePanel converts it to degrees for the
	 * scroll bar.
	 */
	private double m_ImplantCentricAngle = 0d;

	/**
	 * Enabled only in the surgery module, where the three direction buttons replace maximize and
	 * quickshot.
	 */
	private boolean m_DirButtonsEnabled = false;

	//Container for the operation in the surgery module
	private SurgeryContainer m_surgeryContainer;

	//Is the panel aligned vertically
	boolean m_Vertical = true;

	//Closes the grid dialog on clicks outside of it
	AWTEventListener m_EventListener;

	//Default constructor
	public ScrollPanel() {
	}

	/**
	 * The fields must be assigned before createPanels and createGUI run, because both read the
	 * controller, container and module key.
	 */
	public ScrollPanel(AbstractUI container, ImageController imageController, ActionController controller,
			String moduleKey) {
		m_ImageController = imageController;
		m_CubeContainer = container;
		m_Controller = controller;
		// Read from the controller once here and not refreshed later.
		m_surgeryContainer = m_Controller.getSurgeryContainer();
		m_ModuleKey = moduleKey;

		// The same key is passed to both arguments of each test; the first test that matches picks
		// the focus and secondary colors.
		if (Constant3D.axialOfThisModule(m_ModuleKey, m_ModuleKey)) {
			m_Color = CubeOrientation.AXIAL;
			m_ColorSecondary = CubeOrientation.SECONDARY_AXIAL;
		} else if (Constant3D.coronalOfThisModule(m_ModuleKey, m_ModuleKey)) {
			m_Color = CubeOrientation.PANORAMA;
			m_ColorSecondary = CubeOrientation.SECONDARY_PANORAMA;
		} else if (Constant3D.sagittalOfThisModule(m_ModuleKey, m_ModuleKey)) {
			m_Color = CubeOrientation.SAGITTAL;
			m_ColorSecondary = CubeOrientation.SECONDARY_SAGITTAL;
		}

		//No maximize or quickshot in the surgery module; direction buttons instead
		if (Constant3D.keyOfSurgery(m_ModuleKey)) {
			// These flags must be set before createGUI, which reads them to decide which buttons
			// to build.
			m_DirButtonsEnabled = true;
			m_MaximizeEnabled = false;
			m_QuickshotEnabled = false;
		}

		//Register for slice and mode changes
		m_Controller.addSliceChangeListener(m_CubeContainer.getUIKey(), this);
		m_Controller.addModeChangeListener(m_CubeContainer.getUIKey(), this);

		// Created before createPanels because the CC branch there adds the tangent index to
		// m_SkippedPanels.
		m_VisiblePanels = new ArrayList<Integer>();
		m_SkippedPanels = new ArrayList<Integer>();

		// createPanels must run first: it sets m_Vertical, m_MirrorEnabled, m_MirrorArchEnabled,
		// m_FullArchEnabled and m_PropertiesEnabled, which createGUI reads. createGUI in turn
		// creates m_BasePanel, which setVisiblePanels needs.
		createPanels();
		createGUI();
		// Index -1 clears the highlighted panel once the mouse leaves this panel.
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseExited(MouseEvent me) {
				m_Controller.setHighlightedIndex(-1, m_ModuleKey);
			}
		});
		setOpaque(false);
		setBackground(Color.BLACK);
	}

	/**
	 * Creates the Gui from configured functions
	 */
	protected void createGUI() {
		//Scrollbar vertical or horizontal
		//Scrollbar black
		if (m_Vertical) {
			// The block increment set here is only a start value; updatePanel replaces it with the
			// slice distance, with 1 in full arc mode or with 0 in implant-centric mode.
			m_ScrollBar = new JScrollBar(JScrollBar.VERTICAL);
			m_ScrollBar.setBlockIncrement(1);
			m_ScrollBar.setMaximumSize(new Dimension(15, 9999));
			m_ScrollBar.setPreferredSize(new Dimension(15, 9999));
		} else {
			m_ScrollBar = new JScrollBar(JScrollBar.HORIZONTAL);
			m_ScrollBar.setAlignmentX(0.0f);
			m_ScrollBar.setAlignmentY(0.0f);
			m_ScrollBar.setBlockIncrement(1);
			m_ScrollBar.setMaximumSize(new Dimension(9999, 15));
		}
		m_ScrollBar.putClientProperty("Romexis.ScrollBarBlack", Boolean.TRUE);
		m_ScrollBar.setBackground(Color.BLACK);

		setBackground(Color.BLACK);
		// Maps a scroll bar value to a controller call. In implant-centric CC mode the value is in
		// degrees: multiplying by pi/180 turns 90 into about 1.5708 radians for
		// setCentricViewAngle. In full arc mode the value counts distance steps, and the remainder
		// of the current fractional slice is kept: with m_CurrentDSlice 25 and distance 10, dratio
		// is 2.5 and min is 5, so value 3 maps to slice 35. Otherwise the value is the slice index
		// itself. getValueIsAdjusting tells the controller whether a drag is still in progress.
		m_AdjustmentListener = new AdjustmentListener() {
			@Override
			public void adjustmentValueChanged(AdjustmentEvent adjustmentEvent) {
				double index = adjustmentEvent.getValue();
				if (m_ImplantCentricMode && m_ModuleKey.equals("CC")) {
					double angle = 0.017453292519943295 * index;
					m_ImplantCentricAngle = angle;
					m_Controller.setCentricViewAngle(angle);
				} else {
					if (m_FullArcSelected) {
						double dratio = (m_CurrentDSlice / m_SliceDistance);
						int ratio = (int) dratio;
						double min = (dratio - ratio) * m_SliceDistance;
						index = (index * m_SliceDistance + min);
					}
					m_Controller.sliceChange(m_ModuleKey, index, m_ScrollBar.getValueIsAdjusting());
				}
			}
		};
		m_ScrollBar.addAdjustmentListener(m_AdjustmentListener);

		// The grid dialog embeds a slice editor that matches the module: a TMJ editor for TMJ
		// modules other than TA, a section editor for CC, and a generic one otherwise. Each editor
		// is registered as a slice change listener so it follows the model.
		if (m_PropertiesEnabled) {
			if (Constant3D.keyOfTMJ(m_ModuleKey) && !m_ModuleKey.equals("TA")) {
				TMJSliceEditor sectionEditor = new TMJSliceEditor(m_Controller, m_ModuleKey);
				m_Controller.addSliceChangeListener(m_CubeContainer.getUIKey(), sectionEditor);
				m_Dialog = new GridSelectionDlg(m_CubeContainer.getDialogOwner(), this, sectionEditor.getPanel(), 11, 5,
						20);
			} else if (m_ModuleKey.equals("CC")) {
				SectionSliceEditor sectionEditor = new SectionSliceEditor(m_Controller, m_ModuleKey);
				m_Controller.addSliceChangeListener(m_CubeContainer.getUIKey(), sectionEditor);
				m_Dialog = new GridSelectionDlg(m_CubeContainer.getDialogOwner(), this, sectionEditor.getPanel(), 11, 7,
						20);
			} else {
				SliceEditor sliceEditor = new SliceEditor(m_Controller, m_ModuleKey);
				m_Controller.addSliceChangeListener(m_CubeContainer.getUIKey(), sliceEditor);
				if (Constant3D.keyOfExplorer(m_ModuleKey)|| Constant3D.keyOfSuperimpose(m_ModuleKey)) {
					//Show a wider dialog
					m_Dialog = new GridSelectionDlg(m_CubeContainer.getDialogOwner(), this, sliceEditor.getPanel(), 6, 4,
							20);
				} else {
					m_Dialog = new GridSelectionDlg(m_CubeContainer.getDialogOwner(), this, sliceEditor.getPanel(), 4,
							4, 20);
				}
			}

			// Opens the dialog at the button's screen position and turns on the global click
			// listener, which closes the dialog again.
			Action action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					m_Dialog.setLocation(m_GridButton.getLocationOnScreen());
					m_Dialog.setVisible(true);
					setGlassPanelVisible(true);
				}
			};
			m_GridButton = UITools.createButton(action, ResUI.loadIcon("i_browser_settings_primary.png"), ResUI
					.loadIcon("i_browser_settings_selected.png"), ResUI.loadIcon("i_browser_settings_selected.png"),
					ResImg3D.TIP_SHOW_VIEWPORT_SETTINGS, "ResImg3D.TIP_SHOW_VIEWPORT_SETTINGS", true);

			m_GridButton.setBackground(Color.BLACK);
			m_GridButton.setOpaque(false);
			UsageTrackingTools.register(m_GridButton, "ResImg3D.TIP_SHOW_VIEWPORT_SETTINGS", "ScrollPanel");
		}

		if (m_QuickshotEnabled) {
			Action action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onQuickshot();
				}
			};
			m_QuickshotButton = UITools.createButton(action, ResUI.loadIcon("i_camera_primary.png"), ResUI
					.loadIcon("i_camera_selected.png"), ResUI.loadIcon("i_camera_selected.png"),
					ResImg3D.TIP_QUICKSHOT, "ResImg3D.TIP_QUICKSHOT", true);
			m_QuickshotButton.setOpaque(false);
			UsageTrackingTools.register(m_QuickshotButton, "ResImg3D.TIP_QUICKSHOT", "ScrollPanel");
		}

		// Maximize and restore share one slot. Only one of the two buttons is visible at a time,
		// and m_Maximized records which one was last pressed.
		if (m_MaximizeEnabled) {
			Action action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					m_Controller.maximize(true, m_ModuleKey);
					m_MaximizeButton.setVisible(false);
					m_RestoreButton.setVisible(true);
					m_Maximized = true;
				}
			};
			m_MaximizeButton = UITools.createButton(action, ResUI.loadIcon("i_expand_primary.png"), ResUI
					.loadIcon("i_expand_selected.png"), ResUI.loadIcon("i_expand_selected.png"),
					ResImg.TIP_IMAGE_MAXIMIZE, "ResImg.TIP_IMAGE_MAXIMIZE", true);
			UsageTrackingTools.register(m_MaximizeButton, "ResImg.TIP_IMAGE_MAXIMIZE", "ScrollPanel");

			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					m_Controller.maximize(false, m_ModuleKey);
					m_RestoreButton.setVisible(false);
					m_MaximizeButton.setVisible(true);
					m_Maximized = false;
				}
			};
			m_MaximizeButton.setBackground(Color.BLACK);
			m_MaximizeButton.setOpaque(false);

			m_RestoreButton = UITools.createButton(action, ResUI.loadIcon("i_decrease_primary.png"), ResUI
					.loadIcon("i_decrease_selected.png"), ResUI.loadIcon("i_decrease_selected.png"),
					ResImg.TIP_IMAGE_RESTORE, "ResImg.TIP_IMAGE_RESTORE", true);
			m_RestoreButton.setBackground(Color.BLACK);
			m_RestoreButton.setVisible(false);
			m_RestoreButton.setOpaque(false);
			UsageTrackingTools.register(m_RestoreButton, "ResImg.TIP_IMAGE_RESTORE", "ScrollPanel");
		}

		//Mirror button for the explorer, superimpose and surgery modules
		if (m_MirrorEnabled
				&& (Constant3D.keyOfExplorer(m_ModuleKey) || Constant3D.keyOfSuperimpose(m_ModuleKey) || Constant3D
						.keyOfSurgery(m_ModuleKey))) {
			// Passes the toggle's new selected state to the controller, which mirrors the view for
			// this module key.
			m_MirrorAction = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					m_Controller.mirrorView(m_ModuleKey, m_MirrorButton.isSelected());
				}
			};
			m_MirrorButton = UITools.createToggleButton(m_MirrorAction, ResUI
					.loadIcon(Constant3D.axialModule(m_ModuleKey) ? "i_mirror_primary.png" : "i_mirror_primary.png"),
					ResUI.loadIcon(Constant3D.axialModule(m_ModuleKey) ? "i_mirror_selected.png"
							: "i_mirror_selected.png"), ResImg.TIP_IMAGE_RESTORE, "ResImg.TIP_IMAGE_RESTORE", true);
			m_MirrorButton.setRolloverIcon(ResUI.loadIcon(Constant3D.axialModule(m_ModuleKey) ? "i_mirror_selected.png"
					: "i_mirror_selected.png"));
			m_MirrorButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
			m_MirrorButton.setBackground(Color.BLACK);

			// The tooltip is HTML with two skull images loaded from the ResImg3D resources, chosen
			// by the module's orientation. If several orientation tests matched, the last one
			// would win.
			String tip = "";
			String trackMirroring = "";

			if (Constant3D.coronalModule(m_ModuleKey)) {
				URL url1 = ResImg3D.class.getResource("images/i_skull_front_32.png");
				URL url2 = ResImg3D.class.getResource("images/i_skull_back_32.png");
				tip = new String("<html>" + "<body>" + "<b>Mirror</b>" + "<br><div style=\"text-align:left;\">" + "<img src=\""
						+ url1 + "\" align=middle>View Image Data from the front or<br>" + "<img src=\"" + url2
						+ "\" align=middle>from the back<br>" + "</div>" + "</body>" + "</html>");
				trackMirroring = "Mirror Coronal";
			}
			if (Constant3D.sagittalModule(m_ModuleKey)) {
				URL url1 = ResImg3D.class.getResource("images/i_skull_left_32.png");
				URL url2 = ResImg3D.class.getResource("images/i_skull_right_32.png");
				tip = new String("<html>" + "<body>" + "<b>Mirror</b>" + "<br><div style=\"text-align:left;\">" + "<img src=\""
						+ url1 + "\" align=middle>View Image Data from the left or<br>" + "<img src=\"" + url2
						+ "\" align=middle>from the right<br>" + "</div>" + "</body>" + "</html>");
				trackMirroring = "Mirror Sagittal";
			}
			if (Constant3D.axialModule(m_ModuleKey)) {
				URL url1 = ResImg3D.class.getResource("images/i_skull_top_32.png");
				URL url2 = ResImg3D.class.getResource("images/i_skull_bottom_32.png");
				tip = new String("<html>" + "<body>" + "<b>Mirror</b>" + "<br><div style=\"text-align:left;\">" + "<img src=\""
						+ url2 + "\" align=middle>View Image Data from above or<br>" + "<img src=\"" + url1
						+ "\" align=middle>from below<br>" + "</div>" + "</body>" + "</html>");
				trackMirroring = "Mirror Axial";
			}

			m_MirrorButton.setToolTipText(tip);
			m_MirrorButton.setOpaque(false);
			m_MirrorButton.setEnabled(true);
			UsageTrackingTools.register(m_MirrorButton, trackMirroring, "ScrollPanel");
		}

		//Directional buttons for the surgery module
		if (m_DirButtonsEnabled) {
			Action action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					SurgeryUI surgeryUI = (SurgeryUI) m_CubeContainer;
					// Each direction button shows one MPR panel through SurgeryUI, selected by the
					// keys "SX", "SY" and "SZ".
					surgeryUI.setVisibleMPRPanel("SX");
				}
			};
			m_DirXButton = UITools.createButton(action, ResImg.loadIcon("i_view_left_16.png"), ResImg
					.loadIcon("i_view_left_16_s.png"), ResImg.loadIcon("i_view_left_16_s.png"), "Sagittal", "Sagittal",
					true);
			m_DirXButton.setBackground(Color.BLACK);
			m_DirXButton.setOpaque(false);
			m_DirXButton.setAlignmentX(0.5f);
			UsageTrackingTools.register(m_DirXButton, "Sagittal", "ScrollPanel");

			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					SurgeryUI surgeryUI = (SurgeryUI) m_CubeContainer;
					surgeryUI.setVisibleMPRPanel("SY");
				}
			};
			m_DirYButton = UITools.createButton(action, ResImg.loadIcon("i_view_front_16.png"), ResImg
					.loadIcon("i_view_front_16_s.png"), ResImg.loadIcon("i_view_front_16_s.png"), "Coronal",
					"Coronal", true);
			m_DirYButton.setBackground(Color.BLACK);
			m_DirYButton.setOpaque(false);
			m_DirYButton.setAlignmentX(0.5f);
			UsageTrackingTools.register(m_DirYButton, "Coronal", "ScrollPanel");

			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					SurgeryUI surgeryUI = (SurgeryUI) m_CubeContainer;
					surgeryUI.setVisibleMPRPanel("SZ");
				}
			};
			m_DirZButton = UITools.createButton(action, ResImg.loadIcon("i_view_down_16.png"), ResImg
					.loadIcon("i_view_down_16_s.png"), ResImg.loadIcon("i_view_down_16_s.png"), "Axial", "Axial", true);
			m_DirZButton.setBackground(Color.BLACK);
			m_DirZButton.setOpaque(false);
			m_DirZButton.setAlignmentX(0.5f);

			m_DirXButton.setVisible(true);
			m_DirYButton.setVisible(true);
			m_DirZButton.setVisible(true);
			UsageTrackingTools.register(m_DirZButton, "Axial", "ScrollPanel");

		}
		// This block and the CC block below both assign m_MirrorButton; the button that is built
		// last is the one the layout adds.
		if (m_MirrorEnabled && m_ModuleKey.equals("CC")) {
			Action action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					m_Controller.mirrorView(m_ModuleKey, m_MirrorButton.isSelected());
				}
			};
			m_MirrorButton = UITools.createToggleButton(action, ResUI.loadIcon("i_mirror_primary.png"), ResUI
					.loadIcon("i_mirror_selected.png"), ResImg3D.L_MIRROR_CROSS_SECTIONS,
					"ResImg3D.L_MIRROR_CROSS_SECTIONS", true);
			m_MirrorButton.setRolloverIcon(ResUI.loadIcon("i_mirror_selected.png"));
			m_MirrorButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
			m_MirrorButton.setEnabled(true);
			UsageTrackingTools.register(m_MirrorButton, "ResImg3D.L_MIRROR_CROSS_SECTIONS", "ScrollPanel");
		}

		if (m_MirrorArchEnabled) {
			Action action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					m_Controller.archMirrorCrossSections(m_CubeContainer.getUIKey(), m_MirrorArchButton.isSelected());
				}
			};
			m_MirrorArchButton = UITools.createToggleButton(action, ResUI.loadIcon("i_mirror_arch_primary.png"), ResUI
					.loadIcon("i_mirror_arch_selected.png"), ResImg3D.L_ARCH_MIRROR_CROSS_SECTIONS,
					"ResImg3D.L_ARCH_MIRROR_CROSS_SECTIONS", true);
			m_MirrorArchButton.setRolloverIcon(ResUI.loadIcon("i_mirror_arch_selected.png"));
			m_MirrorArchButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
			m_MirrorArchButton.setEnabled(true);
			UsageTrackingTools.register(m_MirrorArchButton, "ResImg3D.L_ARCH_MIRROR_CROSS_SECTIONS", "ScrollPanel");
		}

		// Only in CC the mirror, tangent and implant-centric toggles are built.
		// m_ShowTangentEnabled is set here so that setVisiblePanels can read the tangent button.
		// Implant-centric mode gets a button in every case, but it is added to the layout only
		// when license feature 104 is reported as licensed.
		if (m_ModuleKey.equals("CC")) {
			Action action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					m_Controller.mirrorView(m_ModuleKey, m_MirrorButton.isSelected());
				}
			};
			m_MirrorButton = UITools.createToggleButton(action, ResUI.loadIcon("i_mirror_primary.png"), ResUI
					.loadIcon("i_mirror_selected.png"), ResImg3D.L_MIRROR_CROSS_SECTIONS,
					"ResImg3D.L_MIRROR_CROSS_SECTIONS", true);
			m_MirrorButton.setRolloverIcon(ResUI.loadIcon("i_mirror_selected.png"));
			m_MirrorButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
			m_MirrorButton.setEnabled(true);
			UsageTrackingTools.register(m_MirrorButton, "ResImg3D.L_MIRROR_CROSS_SECTIONS", "ScrollPanel");

			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onShowTangent();
				}
			};
			m_ShowTangentButton = UITools.createToggleButton(action,
					ResImg.loadIcon("i_tangent_cross_white_20.png"), ResImg.loadIcon("i_tangent_cross_white_20_s.png"),
					ResImg3D.L_TANGENT_CROSS_SEC, "ResImg3D.L_TANGENT_CROSS_SEC", true);
			m_ShowTangentButton.setRolloverIcon(ResImg.loadIcon("i_tangent_cross_white_20_h.png"));
			m_ShowTangentButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
			m_ShowTangentButton.setEnabled(true);
			m_ShowTangentEnabled = true;
			UsageTrackingTools.register(m_ShowTangentButton, "ResImg3D.L_TANGENT_CROSS_SEC", "ScrollPanel");

			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The mode flag is taken from the button before onCentricViewMode runs,
					// because that method reads it and may reset it.
					m_ImplantCentricMode = m_ImplantCentricButton.isSelected();
					onCentricViewMode();
				}
			};
			m_ImplantCentricButton = UITools.createToggleButton(action, ResUI.loadIcon("i_target_white_primary.png"),
					ResUI.loadIcon("i_target_white_selected.png"), ResImg3D.L_IMPLANT_CENTRIC_VIEW,
					"ResImg3D.L_IMPLANT_CENTRIC_VIEW", true);
			m_ImplantCentricButton.setRolloverIcon(ResUI.loadIcon("i_target_white_selected.png"));
			m_ImplantCentricButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
			m_ImplantCentricButton.setEnabled(true);
			m_ImplantCentricEnabled = m_ImageController.isModuleOrFeatureLicensed(104);
			UsageTrackingTools.register(m_ImplantCentricButton, "ResImg3D.L_IMPLANT_CENTRIC_VIEW", "ScrollPanel");
		}

		// Only CC sets m_FullArchEnabled, in createPanels.
		if (m_FullArchEnabled) {
			Action action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Turning full arc on first snaps the current slice to the nearest whole
					// multiple of the distance. With distance 10, slice 25 gives (int)(2.5 + 0.5)
					// = 3 and becomes 30, while 24 gives (int)2.9 = 2 and becomes 20. updatePanel
					// then switches the scroll bar to step units.
					m_FullArcSelected = m_FullArcButton.isSelected();
					if (m_FullArcSelected) {
						int step = (int) ((m_CurrentDSlice) / m_SliceDistance + 0.5);
						double evenSlice = step * m_SliceDistance;
						m_Controller.sliceChange(m_ModuleKey, evenSlice, false);
					}

					m_Controller.setFullCrossSectionMode(m_CubeContainer.getUIKey(), m_FullArcButton.isSelected());
					updatePanel();
				}
			};
			m_FullArcButton = UITools.createToggleButton(action, ResUI.loadIcon("i_locked_primary.png"), ResUI
					.loadIcon("i_locked_selected.png"), ResImg3D.L_FULL_ARC_MODE, "ResImg3D.L_FULL_ARC_MODE", true);
			m_FullArcButton.setRolloverIcon(ResUI.loadIcon("i_locked_selected.png"));
			m_FullArcButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
			m_FullArcButton.setEnabled(true);
			UsageTrackingTools.register(m_FullArcButton, "ResImg3D.L_FULL_ARC_MODE", "ScrollPanel");
		}
		//Add base panel and set layout
		m_BasePanel = new JPanel();
		m_BasePanel.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
		m_BasePanel.setOpaque(false);
		m_BasePanel.setBackground(Color.BLACK);

		setLayout(new BorderLayout());
		add(m_BasePanel, BorderLayout.CENTER);

		//Add the additional panel
		if (m_Vertical) {
			//Create empty panel with horizontal layout
			m_EastPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			m_EastPanel.setBackground(Color.BLACK);
			//Create empty panel with vertical layout. This panel will contain the buttons and the scroll bar
			m_InnerEastPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
			m_InnerEastPanel.setBackground(Color.BLACK);
			m_InnerEastPanel.add(Box.createVerticalStrut(16));

			//Maximize function disabled in the surgery module
			if (m_MaximizeEnabled) {
				m_InnerEastPanel.add(m_MaximizeButton);
				m_MaximizeButton.setAlignmentX(0.5f);
				m_InnerEastPanel.add(m_RestoreButton);
				m_RestoreButton.setAlignmentX(0.5f);
				m_InnerEastPanel.add(Box.createVerticalStrut(8));
			}
			if (m_MirrorEnabled) {
				m_InnerEastPanel.add(m_MirrorButton);
				m_MirrorButton.setAlignmentX(0.5f);
				m_InnerEastPanel.add(Box.createVerticalStrut(8));
			}
			if (m_QuickshotEnabled) {
				m_InnerEastPanel.add(m_QuickshotButton);
				m_QuickshotButton.setAlignmentX(0.5f);
				m_InnerEastPanel.add(Box.createVerticalStrut(8));
			}
			//Show grid only for select modules
			if (m_PropertiesEnabled) {
				m_InnerEastPanel.add(m_GridButton);
				m_GridButton.setAlignmentX(0.5f);
				m_InnerEastPanel.add(Box.createVerticalStrut(8));
			}
			if (m_MirrorArchEnabled) {
				m_InnerEastPanel.add(m_MirrorArchButton);
				m_MirrorArchButton.setAlignmentX(0.5f);
				m_InnerEastPanel.add(Box.createVerticalStrut(8));
			}
			if (m_FullArchEnabled) {
				m_InnerEastPanel.add(m_FullArcButton);
				m_FullArcButton.setAlignmentX(0.5f);
				m_InnerEastPanel.add(Box.createVerticalStrut(8));
			}
			//Direction buttons only for select modules
			if (m_DirButtonsEnabled) {
				m_InnerEastPanel.add(m_DirXButton);
				m_DirXButton.setAlignmentX(0.5f);
				m_InnerEastPanel.add(Box.createVerticalStrut(8));
				m_InnerEastPanel.add(m_DirYButton);
				m_DirYButton.setAlignmentX(0.5f);
				m_InnerEastPanel.add(Box.createVerticalStrut(8));
				m_InnerEastPanel.add(m_DirZButton);
				m_DirZButton.setAlignmentX(0.5f);
				m_InnerEastPanel.add(Box.createVerticalStrut(8));
			}

			m_InnerEastPanel.add(m_ScrollBar);
			m_InnerEastPanel.add(Box.createVerticalStrut(16));

			m_InnerEastPanel.setOpaque(false);
			m_EastPanel.add(m_InnerEastPanel);
			m_EastPanel.add(Box.createHorizontalStrut(1));
			m_EastPanel.setOpaque(false);
			add(m_EastPanel, BorderLayout.EAST);
		} else {
			m_EastPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
			m_EastPanel.setBackground(Color.BLACK);
			m_InnerEastPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			m_InnerEastPanel.setBackground(Color.BLACK);

			m_InnerEastPanel.add(Box.createHorizontalStrut(16));
			JPanel layout_y = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
			layout_y.setOpaque(false);
			layout_y.add(Box.createVerticalStrut(2));
			layout_y.add(m_ScrollBar);
			layout_y.add(Box.createVerticalStrut(2));
			m_InnerEastPanel.add(layout_y);
			m_InnerEastPanel.add(Box.createHorizontalStrut(4));

			if (m_FullArchEnabled) {
				m_InnerEastPanel.add(Box.createHorizontalStrut(8));
				m_InnerEastPanel.add(m_FullArcButton);
				m_FullArcButton.setAlignmentX(0.5f);
			}

			if (m_MirrorEnabled) {
				m_InnerEastPanel.add(Box.createHorizontalStrut(8));
				m_InnerEastPanel.add(m_MirrorButton);
				m_MirrorButton.setAlignmentX(0.5f);
			}

			if (m_MirrorArchEnabled) {
				m_InnerEastPanel.add(Box.createHorizontalStrut(8));
				m_InnerEastPanel.add(m_MirrorArchButton);
				m_MirrorArchButton.setAlignmentX(0.5f);
			}

			if (m_ShowTangentEnabled) {
				m_InnerEastPanel.add(m_ShowTangentButton);
				m_ShowTangentButton.setAlignmentX(0.5f);
			}

			if (m_ImplantCentricEnabled) {
				m_InnerEastPanel.add(Box.createHorizontalStrut(8));
				m_InnerEastPanel.add(m_ImplantCentricButton);
				m_ImplantCentricButton.setAlignmentX(0.5f);
			}

			if (m_PropertiesEnabled) {
				m_InnerEastPanel.add(Box.createHorizontalStrut(8));
				m_InnerEastPanel.add(m_GridButton);
				m_GridButton.setAlignmentX(0.5f);
			}

			if (m_QuickshotEnabled) {
				m_InnerEastPanel.add(Box.createHorizontalStrut(8));
				m_InnerEastPanel.add(m_QuickshotButton);
				m_QuickshotButton.setAlignmentX(0.5f);
			}

			if (m_MaximizeEnabled) {
				m_InnerEastPanel.add(Box.createHorizontalStrut(8));
				m_InnerEastPanel.add(m_MaximizeButton);
				m_MaximizeButton.setAlignmentX(0.5f);
				m_InnerEastPanel.add(m_RestoreButton);
				m_RestoreButton.setAlignmentX(0.5f);
			}

			m_InnerEastPanel.add(Box.createHorizontalStrut(16));

			m_InnerEastPanel.setOpaque(false);
			m_EastPanel.add(m_InnerEastPanel);
			m_EastPanel.setOpaque(false);
			add(m_EastPanel, BorderLayout.NORTH);
		}

		// The first grid has 5 panels in 1 row with focus cell 2, so the focus panel is the third
		// of five. For CC, min is m_Focus - 2 and max is min + 5 + 1 because one index is skipped,
		// so indices m_Focus-2 to m_Focus+3 are shown without m_Focus+1.
		if (Constant3D.keyOfTMJ(m_ModuleKey) && !m_ModuleKey.equals("TA")) {
			setVisiblePanels(5, 2, 1);
		} else if (m_ModuleKey.equals("CC")) {
			setVisiblePanels(5, 2, 1);
		} else {
			setVisiblePanels(1, 0, 1);
		}
		//Register for resize events
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent event) {
				m_ScrollBar.revalidate();
				m_Controller.panelResized(m_CubeContainer.getUIKey());
			}
		});

		//Mechanism to detect mouse clicks outside of slice mdifications window
		m_EventListener = new AWTEventListener() {
			@Override
			public void eventDispatched(AWTEvent event) {
				if (event instanceof MouseEvent) {
					MouseEvent evt = (MouseEvent) event;
					if (evt.getID() == MouseEvent.MOUSE_CLICKED) {
						if (m_Dialog != null && m_Dialog.isShowing() && m_GridButton.isShowing()) {
							Point dloc = m_Dialog.getLocationOnScreen();
							Point gloc = m_GridButton.getLocationOnScreen();
							Rectangle drec = new Rectangle(dloc.x, dloc.y, m_Dialog.getWidth(), m_Dialog
									.getHeight());
							Rectangle grec = new Rectangle(gloc.x, gloc.y, m_GridButton.getWidth(),
									m_GridButton.getHeight());

							Point mousePoint = evt.getLocationOnScreen();
							if (!drec.contains(mousePoint) && !grec.contains(mousePoint)) {
								m_Dialog.dispose();
								setGlassPanelVisible(false);
							}
						} else if (!m_GridButton.isShowing()){
							m_Dialog.dispose();
							setGlassPanelVisible(false);
						}
					}
				}
			}
		};
	}

	/**
	 * Hides the whole inner strip, so the tool buttons disappear together with the scroll bar.
	 */
	public void setScrollBarVisible(boolean visible) {
		m_InnerEastPanel.setVisible(visible);
	}

	/**
	 * Adding and removing the global listener must happen in pairs. While the dialog is open, the
	 * container's object browser keys are turned off so key presses do not reach it.
	 */
	@Override
	public void setGlassPanelVisible(boolean visible) {

		if (visible) {
			Toolkit.getDefaultToolkit().addAWTEventListener(m_EventListener,
					AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
			m_CubeContainer.setObjectBrowserKeysEnabled(false);

		} else {
			Toolkit.getDefaultToolkit().removeAWTEventListener(m_EventListener);
			m_CubeContainer.setObjectBrowserKeysEnabled(true);
		}
	}

	/**
	 * Only CC reacts. The toggle follows a single flag bit of the value, and the controller is
	 * told the resulting state either way.
	 */
	public void setMirrorValue(int value) {
		if (!m_ModuleKey.equals("CC"))
			return;
		if ((value & 0x400) == 0x400) {
			m_MirrorButton.setSelected(true);
		} else {
			m_MirrorButton.setSelected(false);
		}
		m_Controller.mirrorView(m_ModuleKey, m_MirrorButton.isSelected());
	}

	/**
	 * Each of these getters returns false when its feature is off, so a button that was never
	 * built is not touched.
	 */
	public boolean getMirrorMode() {
		if (m_MirrorEnabled)
			return m_MirrorButton.isSelected();
		else
			return false;
	}

	public boolean getArchMirrorMode() {
		if (m_MirrorArchEnabled)
			return m_MirrorArchButton.isSelected();
		else
			return false;
	}

	public boolean getFullArcMode() {
		if (m_FullArchEnabled)
			return m_FullArcButton.isSelected();
		else
			return false;

	}

	/**
	 * Returns the mode field rather than the button state, because onCentricViewMode can reset the
	 * field when the controller refuses the mode.
	 */
	public boolean getImplantCentricMode() {
		if (m_ImplantCentricEnabled)
			return m_ImplantCentricMode;
		else
			return false;
	}

	public boolean getTangentMode() {
		if (m_ShowTangentEnabled)
			return m_ShowTangentButton.isSelected();
		else
			return false;
	}

	/**
	 * A call made while another setGridSize call on this panel is still running returns at once.
	 * This breaks the loop if the controller's gridSizeChanged notification or a mode event leads
	 * back here.
	 */
	volatile boolean looper = false;

	/**
	 * Sets the visible grids from grid dialog
	 * 
	 * @param x
	 * @param y
	 * @param store
	 */
	@Override
	public void setGridSize(int x, int y, boolean store) {
		// The focus cell is the middle column of the middle row, and the upper of the two middle
		// rows when the row count is even. For 3x1: fy is 0, fx is 1, focus is 1. For 4x2: fy is 1
		// - 1 = 0, fx is 2, focus is 2. For 5x3: fy is 1, fx is 2, focus is 1 * 5 + 2 = 7, the
		// center cell. An x of 0 or less counts as a cancelled dialog.
		if (looper)
			return;
		looper = true;
		m_GridButton.setSelected(false);
		setGlassPanelVisible(false);
		if (x > 0) {
			int fx = 0;
			int fy;
			if (y % 2 == 0) {
				fy = (int) (1. * y / 2.) - 1;
			} else {
				fy = (int) (1. * y / 2.);
			}
			fx = (int) (1. * x / 2.);
			int focus = fy * x + fx;
			// The controller hears about the new grid only when setVisiblePanels actually rebuilt
			// it.
			boolean change = setVisiblePanels(x * y, focus, y);
			if (change)
				m_Controller.gridSizeChanged(x * y, y, focus, change, m_ModuleKey);
		} else
			RxLogWriter.LOG.debug("Cancelled");
		m_Dialog.dispose();

		looper = false;
	}

	/**
	 * If the controller refuses to turn the mode on, an info dialog is shown and the button and
	 * flag are reset, and the layout stays unchanged. When the mode is accepted, the orientation
	 * is aligned to the current overlay model before the grid is rearranged.
	 */
	private void onCentricViewMode() {
		if (!m_Controller.setCentricViewMode(m_CubeContainer.getUIKey(), m_ImplantCentricMode, true) && m_ImplantCentricMode) {
			JOptionPane.showMessageDialog(m_CubeContainer.getDialogOwner(), ResImg3D.L_IMPLANT_CENTRIC_VIEW_INFO, ResImg3D.L_IMPLANT_CENTRIC_VIEW,
					JOptionPane.INFORMATION_MESSAGE);
			m_ImplantCentricButton.setSelected(false);
			m_ImplantCentricMode = false;
			return;
		}
		if (m_ImplantCentricMode)
			m_Controller.setOrientationAccordingToCurrentOverlayModel(Constant3D.getUIKey(m_ModuleKey), true);
		onCentricViewChange();
	}

	/**
	 * In CC, updatePanel runs first so the scroll bar switches between the angle range and the
	 * slice range. Setting m_SkippedChanged forces the next setVisiblePanels call to rebuild.
	 * Turning the mode on empties the skip list, clears the tangent, arch mirror and full arc
	 * toggles, and shows a single panel. Turning it off skips the tangent again and restores the
	 * dialog's last grid, or 3x1 if the dialog has none.
	 */
	private void onCentricViewChange() {
		if (m_ModuleKey.equals("CC")) {
			updatePanel();
			m_SkippedChanged = true;
			if (m_ImplantCentricMode) {
				m_SkippedPanels.clear();
				m_ShowTangentButton.setSelected(false);
				m_MirrorArchButton.setSelected(false);
				m_FullArcButton.setSelected(false);
				setGridSize(1, 1, false);
			} else {
				m_SkippedPanels.clear();
				m_SkippedPanels.add(new Integer(m_Focus + 1));
				int currentX = m_Dialog.getCurrentX();
				int currentY = m_Dialog.getCurrentY();
				if (currentX > 0 && currentY > 0)
					setGridSize(currentX, currentY, true);
				else
					setGridSize(3, 1, true);
			}

			if (m_ShowTangentButton != null)
				m_ShowTangentButton.setEnabled(!m_ImplantCentricMode);
			if (m_MirrorArchButton != null)
				m_MirrorArchButton.setEnabled(!m_ImplantCentricMode);
			if (m_GridButton != null) {
				m_GridButton.setEnabled(!m_ImplantCentricMode);
			}
			// m_FullArcSelected is not cleared when the mode is turned on, so leaving the mode
			// puts the full arc toggle back to its earlier state.
			if (m_FullArcButton != null) {
				m_FullArcButton.setEnabled(!m_ImplantCentricMode);
				if (!m_ImplantCentricMode)
					m_FullArcButton.setSelected(m_FullArcSelected);
			}
		} else if (m_ModuleKey.equals("CA")) {
			if (m_ImplantCentricMode) {
				setGridSize(1, 1, false);
			} else {
				int currentX = m_Dialog.getCurrentX();
				int currentY = m_Dialog.getCurrentY();
				if (currentX > 0 && currentY > 0)
					setGridSize(currentX, currentY, true);
				else
					setGridSize(1, 1, true);
			}
			if (m_GridButton != null) {
				m_GridButton.setEnabled(!m_ImplantCentricMode);
			}
		}
	}

	/**
	 * A selected tangent button shows the tangent panel by emptying the skip list; otherwise index
	 * m_Focus + 1 is skipped again. The grid is rebuilt with the same shape: columns come from
	 * m_PanelCnt / m_CurrentRowCnt, so 6 panels in 2 rows give setGridSize(3, 2).
	 */
	private void onShowTangent() {
		if (m_ShowTangentButton.isSelected())
			m_SkippedPanels.clear();
		else {
			m_SkippedPanels.clear();
			m_SkippedPanels.add(new Integer(m_Focus + 1));
		}
		m_SkippedChanged = true;
		setGridSize(m_PanelCnt / m_CurrentRowCnt, m_CurrentRowCnt, true);
		m_Controller.showTangentCrossSection(m_CubeContainer.getUIKey(), m_ShowTangentButton.isSelected());
	}

	/**
	 * Does nothing until event 31 has turned the generation state on. The visible panels and print
	 * options go to the container. After that, a background thread sets the controller's quickshot
	 * flag, waits 200 ms and clears it again.
	 */
	private void onQuickshot() {
		if (!m_GenerationState)
			return;
		Thread invertThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					m_Controller.quickshot(m_ModuleKey, true);
					Thread.sleep(200);
					m_Controller.quickshot(m_ModuleKey, false);
				} catch (Exception e) {}
			}
		});
		IPrintablePanel[] panels = getVisiblePanels();

		// Each print option is an integer local setting read with a default value; a stored value
		// of 1 turns the option on.
		boolean colorImg = CLocalSettings.getIntVal(530, 1) == 1 ? true : false;
		boolean highRes = CLocalSettings.getIntVal(531, 0) == 1 ? true : false;
		boolean largeFonts = CLocalSettings.getIntVal(533, 0) == 1 ? true : false;
		boolean printAsShown = CLocalSettings.getIntVal(534, 0) == 1 ? true : false;

		PrintOptions options = new PrintOptions(colorImg, highRes, largeFonts, printAsShown);

		m_CubeContainer.onQuickshot(panels, m_CurrentRowCnt, false, false, false, false, options);
		invertThread.start();
	}

	/**
	 * Create the panels for the module
	 * Selectively add the viewport listeners
	 */
	private void createPanels() {
		if (Constant3D.keyOfExplorer(m_ModuleKey)) {
			CrossCubeOrientation[] orientations = m_ImageController.getExplorerOrientations();
			m_MirrorEnabled = true;
			m_Focus = 9;
			m_PanelCnt = 24;
			int max = 24 - m_Focus;
			// With m_Focus 9 and max 15, offsets -9 to 14 give 24 panels, and offset 0 lands at
			// index 9.
			for (int i = -1 * m_Focus; i < max; i++) {
				Color color;
				if (i == 0) {
					color = m_Color;
				} else {
					color = m_ColorSecondary;
				}
				SlicePanel panel = new SlicePanel(orientations[0], m_CubeContainer, m_Controller, m_ImageController, i,
						m_ModuleKey, color, false);
				m_Controller.addListeningPanel(m_CubeContainer.getUIKey(), panel);
				m_Controller.addJawTrackingModelChangeListener(panel);
				m_Controller.addToothSegmentationModelChangeListener(panel);
				m_Controller.addSurfaceModelChangeListener(panel);
				m_Controller.addAnatomicLandmarkCollectionChangeListener(panel);
				AbstractSlicePanel[] panelArray = {
					panel
				};
				new SlicePanelPainter(panelArray);
				m_Panels.add(panel);
			}
		} else if (Constant3D.keyOfSuperimpose(m_ModuleKey)) {
			CrossCubeOrientation[] orientations = m_ImageController.getCompareOrientations();
			m_MirrorEnabled = true;
			m_Focus = 9;
			m_PanelCnt = 24;
			int max = 24 - m_Focus;
			// Superimpose keys take one of three paths. CXU, CYU and CZU use the first
			// orientation. Other keys, except CX, CY and CZ, use the second orientation with cube
			// id 1. CX, CY and CZ build panels for both cubes.
			if (m_ModuleKey.equals("CXU")
					|| m_ModuleKey.equals("CYU")
					|| m_ModuleKey.equals("CZU")) {
				for (int i = -1 * m_Focus; i < max; i++) {
					Color color;
					if (i == 0) {
						color = m_Color;
					} else {
						color = m_ColorSecondary;
					}
					SlicePanel panel = new SlicePanel(orientations[0], m_CubeContainer, m_Controller, m_ImageController,
							i, m_ModuleKey, color, false);
					m_Controller.addModeChangeListener(m_CubeContainer.getUIKey(), panel);
					m_Controller.addSliceChangeListener(m_CubeContainer.getUIKey(), panel);
					m_Controller.addAnnotationChangeListener(m_CubeContainer.getUIKey(), panel);
					m_Controller.addSurfaceModelChangeListener(panel);
					AbstractSlicePanel[] panelArray = {
						panel
					};
					new SlicePanelPainter(panelArray);
					m_Panels.add(panel);
				}
			} else if (!m_ModuleKey.equals("CX")
					&& !m_ModuleKey.equals("CY")
					&& !m_ModuleKey.equals("CZ")) {
				for (int i = -1 * m_Focus; i < max; i++) {
					Color color;
					if (i == 0) {
						color = m_Color;
					} else {
						color = m_ColorSecondary;
					}
					SlicePanel panel = new SlicePanel(orientations[1], m_CubeContainer, m_Controller, m_ImageController,
							i, m_ModuleKey, color, false);
					panel.setCubeId(1);
					m_Controller.addModeChangeListener(m_CubeContainer.getUIKey(), panel);
					m_Controller.addSliceChangeListener(m_CubeContainer.getUIKey(), panel);
					m_Controller.addAnnotationChangeListener(m_CubeContainer.getUIKey(), panel);
					m_Controller.addSurfaceModelChangeListener(panel);
					AbstractSlicePanel[] panelArray = {
						panel
					};
					new SlicePanelPainter(panelArray);
					m_Panels.add(panel);
				}
			} else {
				//Both cubes are painted in one painter
				for (int i = -1 * m_Focus; i < max; i++) {
					Color color;
					if (i == 0) {
						color = m_Color;
					} else {
						color = m_ColorSecondary;
					}
					SlicePanel panel = new SlicePanel(orientations[0], m_CubeContainer, m_Controller, m_ImageController,
							i, m_ModuleKey, color, false);

					m_Controller.addModeChangeListener(m_CubeContainer.getUIKey(), panel);
					m_Controller.addSliceChangeListener(m_CubeContainer.getUIKey(), panel);
					m_Controller.addAnnotationChangeListener(m_CubeContainer.getUIKey(), panel);
					m_Controller.addSurfaceModelChangeListener(panel);

					// The second-cube panel shares the first panel's painter and is not put into
					// m_Panels, so the grid and printing only handle the first panel.
					SlicePanel cpanel = new SlicePanel(orientations[1], m_CubeContainer, m_Controller, m_ImageController,
							i, m_ModuleKey, color, false);
					cpanel.setCubeId(1);
					m_Controller.addSliceChangeListener(m_CubeContainer.getUIKey(), cpanel);
					m_Controller.addModeChangeListener(m_CubeContainer.getUIKey(), cpanel);

					AbstractSlicePanel[] panelArray = {
							panel, cpanel
					};
					new SlicePanelPainter(panelArray);
					m_Panels.add(panel);
				}
			}
		} else if (Constant3D.keyOfSurgery(m_ModuleKey)) {
			CrossCubeOrientation[] orientations = m_ImageController.getSurgeryOrientations();
			// Surgery shows one fixed panel without the grid dialog, so m_GridButton is never
			// created for this module.
			m_PropertiesEnabled = false;
			m_Focus = 0;
			m_PanelCnt = 1;
			SurgerySlicePanel panel = new SurgerySlicePanel(orientations[0], m_CubeContainer, m_Controller,
					m_ImageController, 0, m_ModuleKey, m_Color, false);
			AbstractSlicePanel[] panelArray = {
				panel
			};
			new SlicePanelPainter(panelArray);
			m_Panels.add(panel);
			m_Controller.addListeningPanel(m_CubeContainer.getUIKey(), panel);
			m_Controller.addModeChangeListener(m_CubeContainer.getUIKey(), panel);
			m_Controller.addAnatomicLandmarkCollectionChangeListener(panel);
		} else if (m_ModuleKey.equals("PA")) {
			CubeOrientation[] orientations = m_ImageController.getPanoramicOrientations();
			// PA, PS and CA each build 16 panels with offsets -6 to 9, and offset 0 at index 6.
			m_Focus = 6;
			m_PanelCnt = 16;
			int max = 16 - m_Focus;
			for (int i = -1 * m_Focus; i < max; i++) {
				Color color;
				if (i == 0)
					color = CubeOrientation.AXIAL;
				else
					color = CubeOrientation.SECONDARY_AXIAL;
				AxialSlicePanel panel = new AxialSlicePanel(orientations[0], m_CubeContainer, m_Controller,
						m_ImageController, i, m_ModuleKey, color);
				m_Controller.addListeningPanel(m_CubeContainer.getUIKey(), panel);
				AbstractSlicePanel[] panelArray = {
					panel
				};
				new SlicePanelPainter(panelArray);
				m_Panels.add(panel);
			}
		} else if (m_ModuleKey.equals("PS")) {
			CubeOrientation[] orientations = m_ImageController.getPanoramicOrientations();
			m_Focus = 6;
			m_PanelCnt = 16;
			int max = 16 - m_Focus;
			for (int i = -1 * m_Focus; i < max; i++) {
				Color color;
				if (i == 0)
					color = CubeOrientation.SAGITTAL;
				else
					color = CubeOrientation.SECONDARY_SAGITTAL;
				SagittalSlicePanel panel = new SagittalSlicePanel(orientations[0], m_CubeContainer, m_Controller,
						i, m_ModuleKey, color, m_ImageController);
				m_Controller.addListeningPanel(m_CubeContainer.getUIKey(), panel);
				AbstractSlicePanel[] panelArray = {
					panel
				};
				new SlicePanelPainter(panelArray);
				m_Panels.add(panel);
			}
		} else if (m_ModuleKey.equals("CA")) {
			CubeOrientation orientation = m_ImageController.getPanoramicOrientations()[0];
			// CA and CC build their panels on the linked orientation when one exists and fall back
			// to the panoramic orientation otherwise.
			CubeOrientation subOrientation = orientation.getLinkedOrientation();
			m_Focus = 6;
			m_PanelCnt = 16;
			int max = 16 - m_Focus;
			for (int i = -1 * m_Focus; i < max; i++) {
				Color color;
				if (i == 0)
					color = CubeOrientation.AXIAL;
				else
					color = CubeOrientation.SECONDARY_AXIAL;
				AxialPlanPanel panel = new AxialPlanPanel(subOrientation != null ? subOrientation : orientation,
						m_CubeContainer, m_ImageController, m_Controller, i, m_ModuleKey, color);
				m_Controller.addListeningPanel(m_CubeContainer.getUIKey(), panel);
				AbstractSlicePanel[] panelArray = {
					panel
				};
				new SlicePanelPainter(panelArray);
				m_Panels.add(panel);
			}
		} else if (m_ModuleKey.equals("CC")) {
			CubeOrientation orientation = m_ImageController.getPanoramicOrientations()[0];
			CubeOrientation subOrientation = orientation.getLinkedOrientation();
			// CC builds 77 cross sections with offsets -38 to 38, plus the tangent panel. That
			// gives 78 entries, with the tangent at index 39. This module uses the horizontal
			// layout and enables the mirror, arch mirror and full arc buttons.
			m_Focus = 38;
			m_PanelCnt = 77;
			m_Vertical = false;
			m_MirrorEnabled = true;
			m_MirrorArchEnabled = true;
			m_FullArchEnabled = true;
			int max = m_PanelCnt - m_Focus;
			for (int i = -1 * m_Focus; i < max; i++) {
				Color color;
				if (i == 0)
					color = CubeOrientation.SAGITTAL;
				else
					color = CubeOrientation.SECONDARY_SAGITTAL;
				SectionalPlanPanel panel = new SectionalPlanPanel(subOrientation != null ? subOrientation
						: orientation, m_CubeContainer, m_Controller, m_ImageController, color, i,
						m_ModuleKey, this);
				m_Controller.addSliceChangeListener(m_CubeContainer.getUIKey(), panel);
				m_Controller.addModeChangeListener(m_CubeContainer.getUIKey(), panel);
				m_Controller.addModelChangeListener(panel);
				m_Controller.addAnnotationChangeListener(m_CubeContainer.getUIKey(), panel);
				AbstractSlicePanel[] panelArray = {
					panel
				};
				SlicePanelPainter painter = new SlicePanelPainter(panelArray);
				m_Panels.add(panel);
				// The tangent panel has offset 0 and key "CCT" and is inserted right after the
				// focus panel, so index m_Focus + 1 refers to it from then on.
				if (i == 0) {
					//Tangent panel following the focus panel
					panel = new SectionalPlanPanel(subOrientation != null ? subOrientation : orientation, m_CubeContainer,
							m_Controller, m_ImageController, CubeOrientation.TANGENT_COLOR, i, "CCT",
							this);
					m_Controller.addSliceChangeListener(m_CubeContainer.getUIKey(), panel);
					m_Controller.addModeChangeListener(m_CubeContainer.getUIKey(), panel);
					m_Controller.addModelChangeListener(panel);
					m_Controller.addAnnotationChangeListener(m_CubeContainer.getUIKey(), panel);
					AbstractSlicePanel[] panelArrayT = {
						panel
					};
					painter = new SlicePanelPainter(panelArrayT);
					m_Panels.add(panel);
				}
			}
			// The tangent is hidden at first; onShowTangent and onCentricViewChange change this
			// entry later.
			m_SkippedPanels.add(new Integer(m_Focus + 1));
		} else if (Constant3D.keyOfTMJ(m_ModuleKey)) {
			CubeOrientation[] orientations = m_ImageController.getPanoramicOrientations();
			if (m_ModuleKey.equals("TA")) {
				m_PropertiesEnabled = false;
				m_Focus = 0;
				m_PanelCnt = 1;
				AxialTMJSlicePanel panel = new AxialTMJSlicePanel(orientations[0], m_CubeContainer, m_Controller,
						m_ImageController, "TA", CubeOrientation.AXIAL);
				AbstractSlicePanel[] panelArray = {
					panel
				};
				new SlicePanelPainter(panelArray);
				m_Panels.add(panel);
				m_Controller.addListeningPanel(m_CubeContainer.getUIKey(), panel);
			} else {
				// TMJ sections other than TA use 55 panels with offsets -27 to 27 in the
				// horizontal layout. The PAL and PAR keys use panorama colors instead of sagittal
				// ones.
				m_Vertical = false;
				m_Focus = 27;
				m_PanelCnt = 55;
				Color focusColor;
				Color color;
				if (m_ModuleKey.equals("PAL") || m_ModuleKey.equals("PAR")) {
					focusColor = CubeOrientation.PANORAMA;
					color = CubeOrientation.SECONDARY_PANORAMA;
				} else {
					focusColor = CubeOrientation.SAGITTAL;
					color = CubeOrientation.SECONDARY_SAGITTAL;
				}
				int max = m_PanelCnt - m_Focus;
				for (int i = -1 * m_Focus; i < max; i++) {
					Color currColor;
					if (i == 0) {
						currColor = focusColor;
					} else {
						currColor = color;
					}
					SectionalTMJPanel panel = new SectionalTMJPanel(orientations[0], m_CubeContainer, m_Controller,
							m_ImageController, currColor, i, m_ModuleKey);
					AbstractSlicePanel[] panelArray = {
						panel
					};
					new SlicePanelPainter(panelArray);
					m_Panels.add(panel);
					m_Controller.addListeningPanel(m_CubeContainer.getUIKey(), panel);
				}
			}
		}
	}

	/**
	 * Set maximizing button states; called from uis to adjust maximize button visibility
	 * 
	 * @param maximized
	 */
	public void setMaximizeButtonState(boolean maximized) {
		// Requires that the maximize and restore buttons exist, which createGUI ensures only when
		// maximizing is enabled, that is, outside the surgery module.
		m_MaximizeButton.setVisible(!maximized);
		m_RestoreButton.setVisible(maximized);
	}

	/**
	 * Passes on the segment selection model to the surgery slice panels; can only be called when such is added
	 * 
	 * @param sm
	 */
	public void setSegmentSelectionModel(SegmentSelectionModel sm) {
		// The surgery module has exactly one panel, at index 0, so the model is passed to that
		// panel only.
		if (Constant3D.keyOfSurgery(m_ModuleKey)) {
			m_Panels.get(0).getSlicePanelPainter();
			m_Panels.get(0).setSegmentSelectionModel(sm);
		}	
	}
	/**
	 * Passes 2D rotation tool listener to the surgery slice panel
	 */
	public void set2DRotationTool(RotationTool2D rotationTool) {
		if (Constant3D.keyOfSurgery(m_ModuleKey)) {
			m_Panels.get(0).getSlicePanelPainter();
			m_Panels.get(0).setRotationTool2D(rotationTool);
		}
	}
	/**
	 * Sets visible panels in grid according to Cnt, empty skipped panels
	 * 
	 * @param panelCnt
	 * @param focus
	 * @param rows
	 */
	public boolean setVisiblePanels(int panelCnt, int focus, int rows) {
		// The grid is rebuilt only if the panel count, the row count or the skip list changed.
		// Shown indices start at min = m_Focus - focus, and the window is widened by the skipped
		// count so skipped panels do not reduce the total. CC 3x1 with the tangent hidden: focus
		// 1, min 37, max 41; indices 37 to 40 without 39 show offsets -1, 0, +1. With the tangent
		// shown, one slot is added and the list is empty, so 37 to 40 show -1, 0, the tangent and
		// +1.
		boolean change = false;
		if (panelCnt != m_PanelCnt || rows != m_CurrentRowCnt || m_SkippedChanged) {
			m_PanelCnt = panelCnt;
			m_CurrentRowCnt = rows;
			m_SkippedChanged = false;
			change = true;
			
			//If the tangent is shown or implant centric model is active add one more panel
			//To accommodate for the missing panel from tangent skipping
			if (m_ShowTangentEnabled && m_ShowTangentButton.isSelected()
					|| m_ImplantCentricMode && m_ModuleKey.equals("CC"))
				panelCnt += 1;
			int min = m_Focus - focus;
			int max = min + panelCnt+m_SkippedPanels.size();

			m_VisiblePanels.clear();
			m_BasePanel.removeAll();
			// With a nonzero row count, GridLayout fixes the rows and derives the columns from the
			// number of added painters.
			m_BasePanel.setLayout(new GridLayout(rows, panelCnt));
			// Every panel is deselected first, so only the painters added below end up selected.
			for (AbstractSlicePanel spp : m_Panels) {
				spp.setSelected(false, false);
			}
			for (int i = min; i < max; i++) {
				if (!m_SkippedPanels.contains(i)) {
					
					AbstractSlicePanel panel = m_Panels.get(i);
					SlicePanelPainter painter = panel.getSlicePanelPainter();
					m_BasePanel.add(painter);
					painter.setSelected(true, m_GenerationState);
					m_VisiblePanels.add(i);
					if ((i == min) && Constant3D.keyOfExplorer(m_ModuleKey)
							|| Constant3D.keyOfSuperimpose(m_ModuleKey)
							|| Constant3D.keyOfSurgery(m_ModuleKey)) {
						panel.showTitle(true);
					} else {
						panel.showTitle(false);
					}
				}
			}
			m_BasePanel.validate();

		}
		// The row count is stored even when nothing changed.
		m_CurrentRowCnt = rows;
		return change;

	}

	/**
	 * In implant-centric mode the grid shown is 1x1, so these getters report the grid stored in
	 * the dialog. They fall back to the current values if the dialog has none.
	 */
	public int getRowCnt() {
		if (m_ImplantCentricMode) {
			int y = m_Dialog.getCurrentY();
			if (y > 0)
				return y;
		}
		return m_CurrentRowCnt;
	}

	public int getPanelCnt() {
		if (m_ImplantCentricMode) {
			int x = m_Dialog.getCurrentX();
			int y = m_Dialog.getCurrentY();
			int panelCnt = x * y;
			if (panelCnt > 0)
				return panelCnt;
		}
		return m_PanelCnt;
	}

	public void resetImageCaches() {
		for (AbstractSlicePanel spp : m_Panels) {
			spp.resetImageCaches();
		}
	}
	/**
	 * Sets the painter sizes of the surgery slice panels
	 * @param dim
	 */
	public void setPainterSize(Dimension dim) {
		// Casts every panel, so it relies on the surgery module holding only SurgerySlicePanel
		// instances.
		if (Constant3D.keyOfSurgery(m_ModuleKey)) {
			for (AbstractSlicePanel spp : m_Panels) {
				SurgerySlicePanel ssp = (SurgerySlicePanel) spp;
				ssp.setPainterSize(dim);
			}
		}
	}
	/**
	 * Returns the slice panel at the focus position
	 * @return
	 */
	public AbstractSlicePanel getPanel() {
		return m_Panels.get(m_Focus);
	}

	/**
	 * return all visible slice panels painters (printable)
	 * @return
	 */
	public IPrintablePanel[] getVisiblePanels() {
		// Panels are returned in grid order, the order in which setVisiblePanels recorded their
		// indices.
		IPrintablePanel[] panels = new IPrintablePanel[m_VisiblePanels.size()];
		int ind = 0;
		for (Integer i : m_VisiblePanels) {
			panels[ind] = m_Panels.get(i);
			ind++;
		}
		return panels;
	}

	/**
	 * Returns the index of the focus panel
	 * @return
	 */
	public int getFocus() {
		return m_Focus;
	}

	public int getSlice() {
		return m_CurrentSlice;
	}

	public double getDSlice() {
		return m_CurrentDSlice;
	}

	public String getModuleKey() {
		return m_ModuleKey;
	}

	public boolean isMaximized() {
		return m_Maximized;
	}

	/**
	 * get access to the scrollbar
	 * @return
	 */
	public JScrollBar getScrollBar() {
		return m_ScrollBar;
	}

	/**
	 * Restore button state is set
	 */
	public void restore() {
		m_RestoreButton.setVisible(false);
		m_MaximizeButton.setVisible(true);
		m_Maximized = false;
	}

	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent event) {
		int id = event.getID();
		boolean on = event.on();
		// Dispatches on the event id. For id 31 the generation state follows the event: for the
		// lower side-by-side compare key from any cube, for other modules only when the cube id is
		// not 1. For id 28, calling setSelected on a toggle changes its state without firing its
		// action, so the controller is not called back.
		if (id == 31) {
			int cubeId = event.getCubeId();
			if (Constant3D.keyOfCompareSideBySideLower(m_ModuleKey)) {
				m_GenerationState = on;
			} else {
				if (cubeId != 1)
					m_GenerationState = on;
			}
		} else if (id == 28) {
			String moduleKey = event.getModuleKey();
			if (moduleKey.equals(m_ModuleKey)) {
				if (m_MirrorButton != null) {
					if (m_MirrorButton.isSelected() != on)
						m_MirrorButton.setSelected(on);
				}
			}
		} else if (id == 57) {
			// Both the button and m_FullArcSelected are set, so the scroll bar mapping in the
			// adjustment listener follows the new state.
			if (m_FullArchEnabled) {
				m_FullArcButton.setSelected(on);
				m_FullArcSelected = on;
			}
		} else if (id == 71) {
			if (m_MirrorArchEnabled) {
				m_MirrorArchButton.setSelected(on);
			}
		} else if (id == 84) {
			String moduleKey = event.getModuleKey();
			if (moduleKey.equals(m_ModuleKey)) {
				// The event object is read as an int array of columns and rows. The dialog records
				// the values even in implant-centric mode, so leaving that mode restores this
				// grid.
				int[] dims = (int[]) event.getObject();
				if (!m_ImplantCentricMode) {
					setGridSize(dims[0], dims[1], true);
				}
				m_Dialog.setCurrentValues(dims[0], dims[1]);
			}
		} else if (id == 94) {
			if (m_ShowTangentButton != null) {
				if (m_ShowTangentButton.isSelected() != on) {
					m_ShowTangentButton.setSelected(on);
					onShowTangent();
				}
			}
		} else if (id == 93) {
			// Runs only when the state really changes; it goes through onCentricViewChange and not
			// onCentricViewMode, so the controller is not asked to turn the mode on again.
			if (m_ImplantCentricMode != on) {
				if (m_ImplantCentricButton != null)
					m_ImplantCentricButton.setSelected(on);
				m_ImplantCentricMode = on;
				onCentricViewChange();
			}
		}
	}

	@Override
	public void sliceChangePerformed(SliceChangeEvent event) {
		int id = event.getID();
		
		//If the gridsize was changed update the grid accordingly
		if (id == 29) {
			// Runs for every module before the module-specific branches. Columns are the grid's
			// panel count divided by its row count, for example 6 panels in 2 rows give 3x2.
			SliceModel model = (SliceModel) event.getSource();
			String moduleKey = event.getKey();
			if (m_ModuleKey.equals(moduleKey)) {
				SliceView view = model.getSliceView(moduleKey);
				int panels = view.getGridPanelCnt();
				int y = view.getGridRowCnt();
				int x = panels / y;
				setGridSize(x, y, false);
			}
		}
		
		if (Constant3D.keyOfTMJ(m_ModuleKey) && !m_ModuleKey.equals("TA")) {
			if ((id == 31) || (id == 33)) {
				SliceModelTMJ model = (SliceModelTMJ) event.getSource();
				String sideKey = event.getKey();
				// An empty side key applies the event to both sides; otherwise the module key must
				// end with the side key. The panel is refreshed only when the rounded slice, the
				// section count or the pixel distance differs from the cached value.
				if (sideKey.isEmpty() || m_ModuleKey.endsWith(sideKey)) {
					int current = (int) (model.getCurrentSlice(m_ModuleKey) + 0.5);
					int cnt = model.getSectionCnt(m_ModuleKey);
					int dist = (int) (model.getDistance(m_ModuleKey) / model.getPixelSize());
					if (current != m_CurrentSlice || cnt != m_SliceCnt || dist != m_SliceDistance) {
						m_CurrentSlice = current;
						m_SliceCnt = cnt;
						m_SliceDistance = dist;
						updatePanel();
					}
					m_PanelsCleared = !model.exist(m_ModuleKey);
				}
			} else if (id == 35) {
				String key = event.getKey();
				if (m_ModuleKey.equals(key)) {
					SliceModelTMJ model = (SliceModelTMJ) event.getSource();
					m_SliceDistance = (int) (model.getDistance(m_ModuleKey) / model.getPixelSize());
					updatePanel();
				}
			} else if (id == 20 || id == 27) {
				if (event.getCubeId() == 0)
					m_PanelsCleared = true;
			} else if (id == 36) {
				SliceModelTMJ model = (SliceModelTMJ) event.getSource();
				String moduleKey = event.getKey();
				if (m_ModuleKey.equals(moduleKey)) {
					SliceView view = model.getSliceView(moduleKey);
					int focus = view.getGridFocus();
					int cnt = view.getGridPanelCnt();
					int rows = view.getGridRowCnt();
					setVisiblePanels(cnt, focus, rows);
				}

			} else if (id == 29) {
				SliceModelTMJ model = (SliceModelTMJ) event.getSource();
				if (model.isLocked()) {
					String moduleKey = event.getKey();
					// When the pair is locked, a grid change on one side is copied to the module
					// paired with it, and the controller is told only if the grid was actually
					// rebuilt.
					if (m_ModuleKey.equals(model.getPairKey(moduleKey))) {
						SliceView view = model.getSliceView(moduleKey);
						int focus = view.getGridFocus();
						int cnt = view.getGridPanelCnt();
						int rows = view.getGridRowCnt();
						boolean change = setVisiblePanels(cnt, focus, rows);
						if (change)
							m_Controller.gridSizeChanged(cnt, rows, focus, change, m_ModuleKey);
					}
				}

			}
		} else if (m_ModuleKey.equals("CC")) {
			if (id == 1 || id == 4
					|| id == 29) {
				SliceModelPanoramic model = (SliceModelPanoramic) event.getSource();
				boolean update = false;
				boolean check = true;
				// The arch mirror toggle is turned off and disabled while the model reports no
				// peak section, -1, and enabled again otherwise.
				if (m_MirrorArchEnabled) {
					int peakPosition = model.getCurrentPeakSection();
					if (peakPosition == -1) {
						m_MirrorArchButton.setSelected(false);
						m_MirrorArchButton.setEnabled(false);
					} else {
						if (m_MirrorArchButton.isSelected())
							m_MirrorArchButton.setSelected(true);
						m_MirrorArchButton.setEnabled(true);
					}
				}

				double newCurrentSection = model.getCurrentSlice("CC");
				m_CurrentSlice = (int) (newCurrentSection + 0.5);
				int newSliceCnt = model.getSections().size();
				m_SliceDistance_mm = model.getDistance(m_ModuleKey);
				double newSliceDistance = m_SliceDistance_mm / model.getPixelSize();

				m_ImplantCentricAngle = model.getCentricViewAngle();
				// In full arc mode a slice that does not sit on a whole distance step is moved to
				// the nearest step and the cache is left unchanged; the change event for the
				// snapped slice updates the cache later. With distance 10, slice 27 gives step
				// (int)(2.7 + 0.5) = 3 and is requested as 30.
				if (m_FullArcButton.isSelected()) {
					int step = (int) ((newCurrentSection) / (newSliceDistance) + 0.5);
					double evenSlice = step * (newSliceDistance);
					if (evenSlice != newCurrentSection) {
						m_Controller.sliceChange(m_ModuleKey, evenSlice, false);
						check = false;
					}
				}

				// Each cached value is replaced only when it differs, and updatePanel runs once if
				// any of them changed.
				if (check) {
					if (newCurrentSection != m_CurrentDSlice) {
						m_CurrentDSlice = newCurrentSection;
						update = true;
					}
					if (newSliceCnt != m_SliceCnt) {
						m_SliceCnt = newSliceCnt;
						update = true;
					}
					if (newSliceDistance != m_SliceDistance) {
						m_SliceDistance = newSliceDistance;
						update = true;
					}
					if (update)
						updatePanel();
				}
			} else if (id == 45) {
				SliceModelPanoramic model = (SliceModelPanoramic) event.getSource();
				double angle = model.getCentricViewAngle();
				// Only the angle is cached; updatePanel shows it on the scroll bar while
				// implant-centric mode is active.
				if (m_ImplantCentricAngle != angle) {
					m_ImplantCentricAngle = angle;
					updatePanel();
				}
			}
		} else {
			// These ids reload the slice position, distance and data range, and clear the mirror
			// toggle.
			if ((id == 17) || (id == 18)
					|| (id == 27)) {
				SliceModel model = (SliceModel) event.getSource();
				m_CurrentSlice = (int) (model.getCurrentSlice(m_ModuleKey) + 0.5);
				m_SliceDistance = (int) ((model.getDistance(m_ModuleKey) / model.getPixelSize()));
				m_SliceCnt = model.getDataRange(m_ModuleKey);
				updatePanel();
				if (m_MirrorEnabled)
					m_MirrorButton.setSelected(false);
			} else if (id == 11) {
				String key = event.getKey();
				if (m_ModuleKey.equals(key)) {
					SliceModel model = (SliceModel) event.getSource();
					m_SliceDistance = (int) ((model.getDistance(m_ModuleKey) / model.getPixelSize()));
					updatePanel();
				}
			} else if (id == 2) {
				String moduleKey = event.getKey();
				if (moduleKey.equals(m_ModuleKey)) {
					SliceModel model = (SliceModel) event.getSource();
					m_CurrentSlice = (int) (model.getCurrentSlice(m_ModuleKey) + 0.5);
					// Skips the refresh when the scroll bar already shows the new slice, for
					// example when the change came from this panel's own scroll bar.
					if (m_CurrentSlice != m_ScrollBar.getValue())
						updatePanel();
				}
			}
		}
	}

	/**
	 * The adjustment listener is removed while the values are set, so changing them in code does
	 * not send a sliceChange back to the controller. Implant-centric CC maps radians to degrees:
	 * 1.5708 becomes 90 on a 0 to 180 range. Otherwise the range is 0 to count - 1, with a block
	 * step equal to the rounded distance, so 10.4 gives 10.
	 */
	public void updatePanel() {
		if (m_ScrollBar == null) //Scroll bar not created yet
			return;
		m_ScrollBar.removeAdjustmentListener(m_AdjustmentListener);
		if (m_ImplantCentricMode && m_ModuleKey.equals("CC")) {
			int current = (int) (m_ImplantCentricAngle * 57.29577951308232); //0..180
			m_ScrollBar.setValues(current, 0, 0, 180);
			m_ScrollBar.setBlockIncrement(0);
		} else {
			int min = 0;
			int max = m_SliceCnt - 1;
			int current = m_CurrentSlice;
			int intDist = (int) (m_SliceDistance + 0.5);
			// In full arc mode the scroll bar counts distance steps. With 101 slices, distance 10
			// and current slice 25, the value is 2, before is 2, and after is (int)(75 / 10) = 7,
			// so the maximum is 9.
			if (m_FullArchEnabled && m_FullArcSelected) {
				current = (int) (m_CurrentDSlice / m_SliceDistance); //0..dis
				int before = (int) (m_CurrentSlice / m_SliceDistance); //0..dis
				int after = (int) ((m_SliceCnt - 1 - m_CurrentSlice) / m_SliceDistance); //0..dis
				max = before + after;
			}
			m_ScrollBar.setValues(current, 0, min, max);
			m_ScrollBar.setBlockIncrement(m_FullArcSelected ? 1 : intDist);
		}
		m_ScrollBar.setUnitIncrement(1);
		m_ScrollBar.addAdjustmentListener(m_AdjustmentListener);

	}

	public boolean panelsCleared() {
		return m_PanelsCleared;
	}

	/**
	 * Returns each visible panel's own position value, not its index in m_Panels, in grid order.
	 */
	public ArrayList<Integer> getVisiblePanelPositions() {
		ArrayList<Integer> ids = new ArrayList<Integer>(m_VisiblePanels.size());
		for (Integer i : m_VisiblePanels) {
			ids.add(m_Panels.get(i).getPosition());
		}
		return ids;
	}

	//Surgery tool only
	public void addPanelToSegmentChangeListener(CBoneSegment segment) {
		// Only SurgerySlicePanel instances are passed on; other panel types are skipped.
		for (AbstractSlicePanel panel : m_Panels) {
			if (panel instanceof SurgerySlicePanel)
				segment.addListenerPanel((SurgerySlicePanel) panel);
		}
	}
	
	
}
