/*
 * Shows one axial plan view in a panel, with a vertical slice scroll bar and buttons for
 * quickshot, viewport grid and maximize/restore. Moving the scroll bar sends the value to the
 * ActionController as a slice change. Slice events coming back from the controller carry a
 * SliceModelReslice, and sliceChangePerformed reads the current slice, data range and rotated
 * sections from it to reset the scroll bar. updatePanel then chooses the scroll range from the
 * orientation labels of the middle rotated section. The constructor stores its collaborators and
 * registers listeners before createGUI builds the components.
 */
package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.RootPaneContainer;

import belsatec.res.img.ResImg;
import belsatec.res.ui.ResUI;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.GridSelectionDlg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.implant.AxialPlanPanel;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.PrintOptions;
import torrotor.panoramic.SliceEditor;
import torrotor.res.ResImg3D;

import sellemex.math.RxVector3;
import sellemex.types_3d.Constant3D;

/** 
 * Helper to display an axial planview with a scroll bar and a quickshot button.
 */
public class AxialScrollPanelReslice extends JPanel implements ActionModeChangeListener, SliceChangeListener {
	/**
	 * The single slice panel; getVisiblePanels hands it out for quickshots and mirrorWidthDir
	 * delegates to it.
	 */
	private AxialPlanPanel m_AxialPanel;
	
	/**
	 * Its value is the slice index, and updatePanel resets its range on each accepted slice event.
	 */
	JScrollBar m_ScrollBar = null;

	private JButton m_GridButton;
	private JButton m_QuickshotButton;
	private JButton m_MaximizeButton;
	private JButton m_RestoreButton;
		
	JPanel m_EastPanel; // Contains the quickshot button and the scroll bar
	
	GridSelectionDlg m_Dialog;
	
	private int m_Focus = 1;
	
	private int m_PanelCnt = 1;
	
	LinkedList <BufferedImage> m_ImageCache = null;

	private CubeOrientation m_Orientation;
	
	private int m_CurrentRowCnt = 0;	
	
	private ImageController m_ImageController;	
	
	private ActionController m_Controller;
	
	/** removed while the scroll bar values are set programmatically, so those changes are not notified */
	private AdjustmentListener m_AdjustmentListener;
	
	private AbstractUI m_CubeContainer; 
	
	private String m_ModuleKey;
	
	/**
	 * Copied from the SliceModelReslice on slice events and compared with the scroll bar value to
	 * skip redundant updates.
	 */
	private int m_CurrentSlice; // current slice number
	
	/**
	 * Set by action mode events with id 31.
	 */
	protected boolean m_GenerationState = false;
	
	protected JPanel m_GlassPanel;
	
	protected Window m_ParentWindow;
	
	/**
	 * Filled from getRotatedSections(true) just before each updatePanel call; checkSwapState reads
	 * its middle entry, so it must be non-empty by then.
	 */
	protected ArrayList <RxVector3[]> m_RotSections;
	
	/**
	 * Passed as the first PrintOptions argument when a quickshot is taken.
	 */
	private boolean m_ColorQuickShot = false;

	/**
	 * Constructor.
	 * 
	 * @param orient the orientation
	 * @param container the container
	 * @param imageController the image controller
	 * @param controller Action selection and status (move, zoom, windowing, etc.)
	 * @param moduleKey the module key.
	 * @param parentWindow the parent window
	 */	
	public AxialScrollPanelReslice(CubeOrientation orient, AbstractUI container, ImageController imageController, ActionController controller, String moduleKey, Window parentWindow) {
		m_Orientation = orient;
		m_ImageController = imageController;
		m_CubeContainer = container;
		m_Controller = controller;
		m_ModuleKey = moduleKey;
		// Both listeners are keyed by Constant3D.getUIKey(moduleKey), the same key used later for
		// maximize and resize notifications.
		m_Controller.addSliceChangeListener(Constant3D.getUIKey(m_ModuleKey), this);
		m_Controller.addModeChangeListener(Constant3D.getUIKey(m_ModuleKey), this);
		// The casts need the main frame to be a RootPaneContainer whose glass pane is a JPanel;
		// otherwise a ClassCastException is thrown here.
		m_GlassPanel = (JPanel) ((RootPaneContainer) m_CubeContainer.getMainFrame()).getGlassPane();
		m_ParentWindow = parentWindow;
		createGUI();
		
		//Remove all highlights on mouse exited event
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseExited(MouseEvent me) {
				// An index of -1 is passed when the mouse leaves, meaning no item stays
				// highlighted.
				m_Controller.setHighlightedIndex(-1, m_ModuleKey);
			}
		});
	}	

	/**
	 * Create the UI.
	 */
	private void createGUI() {
		
		//scrollbar
        m_ScrollBar = new JScrollBar(JScrollBar.VERTICAL);
        // set default block increment
        m_ScrollBar.setBlockIncrement(1);
        // scroll bar should be of predefined with 
        m_ScrollBar.setMaximumSize(new Dimension(15, 9999));
        // Maximum and preferred size both pin the width to 15 pixels; the 9999 height is only a
        // large bound.
        m_ScrollBar.setPreferredSize(new Dimension(15, 9999));
        m_ScrollBar.putClientProperty("Romexis.ScrollBarBlack", Boolean.TRUE);
        
        m_AdjustmentListener = new AdjustmentListener() {
	        public void adjustmentValueChanged(final AdjustmentEvent adjustmentEvent) {
	          int index = adjustmentEvent.getValue();
	          // getValueIsAdjusting is true while the thumb is being dragged, so the controller
	          // can tell intermediate drag values from the final one.
	          m_Controller.sliceChange(m_ModuleKey, index, m_ScrollBar.getValueIsAdjusting());
	        }
	    };

        // This is the only listener that updatePanel removes and re-adds, so the field must keep
        // referring to this same instance.
        m_ScrollBar.addAdjustmentListener(m_AdjustmentListener);
        
        // add event handler for the slice editor
        SliceEditor sliceEditor = new SliceEditor(m_Controller, m_ModuleKey);
        // The SliceEditor receives the same slice events as this panel, under the same UI key.
        m_Controller.addSliceChangeListener(Constant3D.getUIKey(m_ModuleKey), sliceEditor);

        Action action = new AbstractAction() {
        	public void actionPerformed(ActionEvent e) {
        		// The glass pane is made visible before the grid dialog opens at the button's
        		// screen position; removeGlassPanel hides it again.
        		m_GlassPanel.setVisible(true);
        		m_Dialog.setLocation(m_GridButton.getLocationOnScreen());
        		m_Dialog.setVisible(true);
        	}
        };
        m_GridButton = UITools.createButton(action, ResImg.loadIcon("i_show_ip_toolbar_shadow_16.png"), ResImg.loadIcon("i_show_ip_toolbar_16_h.png"), ResImg.loadIcon("i_show_ip_toolbar_16_s.png"), ResImg3D.TIP_SHOW_VIEWPORT_SETTINGS, "ResImg3D.TIP_SHOW_VIEWPORT_SETTINGS", true);
        m_GridButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        UsageTrackingTools.register(m_GridButton, "ResImg3D.TIP_SHOW_VIEWPORT_SETTINGS", "AxialScrollPanel");
        
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onQuickshot();
			}
		};
		m_QuickshotButton = UITools.createButton(action, ResUI.loadIcon("i_camera_primary.png"), ResUI.loadIcon("i_camera_selected.png"), ResUI.loadIcon("i_camera_selected.png"), ResImg3D.TIP_QUICKSHOT, "ResImg3D.TIP_QUICKSHOT", true);
		m_QuickshotButton.setOpaque(false);
		UsageTrackingTools.register(m_QuickshotButton, "ResImg3D.TIP_QUICKSHOT", "AxialScrollPanel");
		
        action = new AbstractAction() {
        	public void actionPerformed(ActionEvent e) {
        		// Only one of the maximize and restore buttons is visible at a time;
        		// setButtonState applies the same pairing when the state changes from outside.
        		m_Controller.maximize(true, Constant3D.getUIKey(m_ModuleKey)); //set boolean to true
        		m_MaximizeButton.setVisible(false);
        		m_RestoreButton.setVisible(true);
        	}
        };
		m_MaximizeButton = UITools.createButton(action, ResImg.loadIcon("i_image_maximize_black_16.png"), ResImg.loadIcon("i_image_maximize_black_16_h.png"), ResImg.loadIcon("i_image_maximize_black_16_s.png"), ResImg.TIP_IMAGE_MAXIMIZE, "ResImg.TIP_IMAGE_MAXIMIZE", true);
		UsageTrackingTools.register(m_MaximizeButton, "ResImg.TIP_IMAGE_MAXIMIZE", "AxialScrollPanel");
		
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				m_Controller.maximize(false, Constant3D.getUIKey(m_ModuleKey)); //set boolean to false
				m_RestoreButton.setVisible(false);
				m_MaximizeButton.setVisible(true);
			}
		};
		m_RestoreButton = UITools.createButton(action, ResImg.loadIcon("i_image_restore_black_16.png"), ResImg.loadIcon("i_image_restore_black_16_h.png"), ResImg.loadIcon("i_image_restore_black_16_s.png"), ResImg.TIP_IMAGE_RESTORE, "ResImg.TIP_IMAGE_RESTORE", true);
		UsageTrackingTools.register(m_RestoreButton, "ResImg.TIP_IMAGE_RESTORE", "AxialScrollPanel");
		
		m_MaximizeButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_RestoreButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_RestoreButton.setVisible(false); //only want maximize button visible initially
	
        //east region
        m_EastPanel = PanelFactory.createEmptyPanel(0);
        // The inner column stacks the quickshot button, a 4-pixel gap and the scroll bar; a
        // 1-pixel strut follows it in the east panel.
        JPanel innerEast = PanelFactory.createEmptyPanel(1);
        innerEast.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_EastPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        innerEast.add(m_QuickshotButton);
        m_QuickshotButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        innerEast.add(Box.createVerticalStrut(4));
        innerEast.add(m_ScrollBar);
        m_EastPanel.add(innerEast);
        m_EastPanel.add(Box.createHorizontalStrut(1));
        m_GridButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        m_MaximizeButton.setAlignmentX(Component.CENTER_ALIGNMENT);

        // add the axial panel to be displayed
        m_AxialPanel = new AxialPlanPanel(m_Orientation, m_CubeContainer, m_ImageController, m_Controller, 0, m_ModuleKey, CubeOrientation.AXIAL);
        m_AxialPanel.setSelected(true, false);
        
        AbstractSlicePanel[] panelArray = new AbstractSlicePanel[]{m_AxialPanel};
		// The painter is given a one-element array, so the axial panel is the only slice panel it
		// paints in the center region.
		SlicePanelPainter painter = new SlicePanelPainter(panelArray);
		
		//add model and mode change listeners for axialPanel
		m_Controller.addSliceChangeListener(Constant3D.getUIKey(m_ModuleKey), m_AxialPanel);
		// The axial panel listens to the same slice and mode events as this panel, keyed the same
		// way.
		m_Controller.addModeChangeListener(Constant3D.getUIKey(m_ModuleKey), m_AxialPanel);
		
		setLayout(new BorderLayout());
		add(painter, BorderLayout.CENTER);
		add(m_EastPanel, BorderLayout.EAST);
		innerEast.setOpaque(false);
        m_EastPanel.setOpaque(false);

        //panel resized
        this.addComponentListener(new ComponentAdapter() {
        	public void componentResized(ComponentEvent event) {
        		// Each resize is forwarded to the controller under the UI key.
        		m_Controller.panelResized(Constant3D.getUIKey(m_ModuleKey));
        	}
        });

	}
	
	public void removeGlassPanel(){
		m_GlassPanel.setVisible(false);
	}

	public void colorQuickShot(boolean colorQS){
		m_ColorQuickShot = colorQS;
	}

	/**
	 * The quickshot is captured on the calling thread first; after that, a background thread calls
	 * quickshot(true), waits 200 ms and calls quickshot(false). Any exception in that thread,
	 * including an interrupt during the sleep, is silently dropped.
	 */
	private void onQuickshot() {
		final Thread invertThread = new Thread(new Runnable() {
			public void run() {
				try {
					m_Controller.quickshot(m_ModuleKey, true);
					Thread.sleep(200);
					m_Controller.quickshot(m_ModuleKey, false);
				} catch (Exception e) {
				}
			}
		});

		//Making quickshot
		IPrintablePanel[] panels = getVisiblePanels();
		PrintOptions options = new PrintOptions(m_ColorQuickShot, false, false, false);
		// The one-element panel array is passed with a count of 1.
		m_CubeContainer.onQuickshot(panels, 1, false, false, false, false, options);
		invertThread.start();
	}
	
	
	public void setButtonState(boolean maximized) {
		m_MaximizeButton.setVisible(!maximized);
		m_RestoreButton.setVisible(maximized);
	}

	/**
	 * Gets the visible planview panel, should be used for quickshots 
	 * 
	 * @return An array holding the axial planview panel
	 */
	public IPrintablePanel [] getVisiblePanels() {
		// A new array is built on each call, so callers may change it without affecting this
		// panel.
		IPrintablePanel[] panel = new IPrintablePanel[1];
		panel[0] = m_AxialPanel;
		return panel;
	}
	
	
	/**
	 * Gets the current slice.
	 * 
	 * @return Current slice
	 */
	public int getSlice() {
		return m_CurrentSlice;
	}
	
	/**
	 * Gets the module key
	 * 
	 * @return The module key
	 */
	public String getModuleKey() {
		return m_ModuleKey;
	}
	
	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent event) {
		// Only id 31 is handled; every other mode change is ignored.
		int id = event.getID();
		boolean on = event.on();
		switch(id) {
		case 31:
			m_GenerationState = on;
			break;
		}
	}

	
	@Override
	public void sliceChangePerformed(SliceChangeEvent event) {
		int id = event.getID();
		boolean changeOn = event.getChangeState();
		
		switch(id) {
		// Ids 17, 18 and 19 always refresh the slice, the rotated sections and the scroll bar
		// range, whichever module key the event carries.
		case 17:
		case 18:
		case 19: {
			// update boundaries
			SliceModelReslice sc = (SliceModelReslice) event.getSource();
			m_CurrentSlice = (int) sc.getCurrentSlice(m_ModuleKey);
			m_RotSections = sc.getRotatedSections(true);
			updatePanel(m_CurrentSlice, sc.getDataRangeMin(), sc.getDataRangeMax());
			break;
		}
		case 2: {		
			String moduleKey = event.getKey();
			// Id 2 is applied only when the change has finished and belongs to this module. The
			// scroll bar is reset only if its value differs from the new slice: after the user
			// drags to 40, the final event reports 40 and nothing is reset.
			if (!changeOn && moduleKey.equals(m_ModuleKey)) {
				SliceModelReslice sc = (SliceModelReslice) event.getSource();	
				m_CurrentSlice = (int) sc.getCurrentSlice(m_ModuleKey);
				m_RotSections = sc.getRotatedSections(true);
				if (m_CurrentSlice != m_ScrollBar.getValue()) {
					updatePanel(m_CurrentSlice, sc.getDataRangeMin(), sc.getDataRangeMax());
				}
			}
			break;
		}
		}
	}
	
	/**
	 * The adjustment listener is detached while the values are set, so a programmatic change is
	 * not sent back to the controller as a new slice change and cannot loop. The extent is 0 in
	 * both branches, and JScrollBar clamps the value into the range; for example, with an X size
	 * of 512 and a current slice of 600, the value becomes 512.
	 */
	public void updatePanel(int current, int min, int max) {
		boolean swapState = checkSwapState();
		m_ScrollBar.removeAdjustmentListener(m_AdjustmentListener);
		
		if(swapState){
			m_ScrollBar.setValues(current, 0, 0, m_Orientation.getSize(CubeOrientation.DIR_X));
		}else{
			m_ScrollBar.setValues(current, 0, min, max);
		}
		m_ScrollBar.addAdjustmentListener(m_AdjustmentListener);
	}

	/**
	 * Checks from the middle rotated section's labels whether the scroll range runs along the X direction.
	 */
	private boolean checkSwapState() {
		// Uses the middle section, so 5 sections give index 2. Points 0, 1 and 2 are the corner,
		// the end of the width edge and the end of the height edge; each edge is scaled by the
		// inverse of its length to get unit direction vectors.
		RxVector3[] pntVec = m_RotSections.get(m_RotSections.size()/2);
		RxVector3 corner = pntVec[0];
		RxVector3 rotUnitWidth = pntVec[1];
		rotUnitWidth = rotUnitWidth.sub(corner);
		rotUnitWidth = rotUnitWidth.scale(1.0/rotUnitWidth.len());
		RxVector3 rotUnitHeight = pntVec[2];
		rotUnitHeight = rotUnitHeight.sub(corner);
		rotUnitHeight = rotUnitHeight.scale(1.0/rotUnitHeight.len());
		String[] labels = m_Orientation.getLabels(rotUnitWidth, rotUnitHeight);
		String up = labels[0];
		String right = labels[1];
		// Returns true when the up label is R or L, or when there is an up label but no right
		// label. A null up label always gives false, and updatePanel then uses the model's min and
		// max instead of 0 to the X size.
		if(up != null){
			if(up.equals("R") || up.equals("L")){
				return true;
			}else if(right == null){
				return true;
			}
		}
		return false;
	}

	
	public void mirrorWidthDir(boolean on) {
		m_AxialPanel.mirrorWidthDir(on);
	}
}
