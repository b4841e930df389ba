/*
 * Lays out five slice scroll panels and an optional 3D renderer in nested split panes, with a
 * collapsible control column on the side. It saves its state as view attributes in
 * getViewAttributes and restores it in setView. It reacts to action-mode, module-change and
 * image-change events by resizing dividers, switching generation on and off, and reloading views.
 * setDividerLocations computes divider limits from the center panel's current size. The
 * *IsMaximized helpers compare live divider positions against those limits, and the split-pane
 * listeners use the helpers to drive maximize buttons and scroll-bar visibility. Those listeners
 * are built in createGUI but attached only in setSizes, after the limits exist. Before leaving
 * full-panel mode or maximizing the renderer, the code saves the previous divider positions and
 * later sets them back.
 */
package torrotor.tmj;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Vector3d;

import belsatec.res.img.ResImg;
import belsatec.ui.PanelFiFo;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.ImageChangeEvent;
import torrotor.event.ModuleChangeEvent;
import torrotor.event.ModuleChangeListener;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.ScrollPanel;
import torrotor.panoramic.SliceView;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.SlicePanel;
import torrotor.ui.SliceViewOptions;

import vallanix.tools.LoginDialog;

import cyrerex.LAFConstants;

import ralradex.tools.RxLogWriter;

import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.types.CView3d;
import sellemex.types_3d.Constant3D;
import sellemex.types_3d.Model2D;
import sellemex.typesg.View3d;
import sellemex.typesg.ViewAttrib;

/**
 * createGUI registers this instance with m_Controller under the UI key, which routes action-mode
 * events to actionModeChangePerformed. Module switches arrive through moduleChangePerformed, and
 * image changes from the image controller arrive through imageChangePerformed.
 */
public class TMJUI extends AbstractUI implements ActionModeChangeListener, ModuleChangeListener {
	
	private static final long serialVersionUID = 1L;
	
	// JSplitPane main subpanels
	private JSplitPane m_LeftPanel;
	/**
	 * Vertical split with the axial panel above the renderer container. It is created only when a
	 * renderer panel was passed in and stays null otherwise, so code that touches it first checks
	 * the renderer or the split itself.
	 */
	private JSplitPane m_MiddlePanel;
	/**
	 * Vertical split with the PAR panel on top and the CR panel below. It forms the left side of
	 * m_LeftPanel.
	 */
	private JSplitPane m_LeftCrossPanel;
	/**
	 * Vertical split with the PAL panel on top and the CL panel below. It forms the right side of
	 * m_CenterPanel.
	 */
	private JSplitPane m_RightCrossPanel;
	
	// slice panels and renderer container
	private ScrollPanel m_PanelAS;
	/**
	 * Each scroll panel is built with the module key it shows. That key routes its calls through
	 * the shared controllers, and getVisiblePanelPositions and setView pick panels by the same
	 * keys.
	 */
	private ScrollPanel m_PanelSSPAL;
	private ScrollPanel m_PanelSSL;
	private ScrollPanel m_PanelSSPAR;
	private ScrollPanel m_PanelSSR;
	/**
	 * Container for the renderer panel. moduleChangePerformed adds the renderer when this UI's key
	 * is selected and removes it again when another key is selected.
	 */
	private JPanel m_PanelR;
	
	// JSplitPane property change listeners
	private PropertyChangeListener m_MiddlePanelListener;
	/**
	 * Built in createGUI but added to their split panes only in setSizes, once the divider limits
	 * are known; until then divider moves trigger none of them.
	 */
	private PropertyChangeListener m_LeftPanelListener; 
	private PropertyChangeListener m_CenterPanelListener;
	private PropertyChangeListener m_LeftCrossPanelListener;
	private PropertyChangeListener m_RightCrossPanelListener;
	
	// JSplitPane dimensions
	private int m_MinLeftLocation;
	/**
	 * Limits written by setDividerLocations: every minimum is 0 and each maximum is the panel
	 * extent minus the divider size, or twice that for the left split. For example, a width of
	 * 1200 and a divider of 8 give a center maximum of 1192 and a left maximum of 1184. The middle
	 * limits are set only when rendering is enabled.
	 */
	private int m_MaxLeftLocation;
	private int m_MinMiddleLocation;
	private int m_MaxMiddleLocation;
	private int m_MinLeftCrossLocation;
	private int m_MaxLeftCrossLocation;
	private int m_MinRightCrossLocation;
	private int m_MaxRightCrossLocation;
	// previous divider locations
	private int m_PrevLeftLocation;
	/**
	 * Positions saved before entering full-panel mode or maximizing the renderer. On restore, a
	 * saved value that sits on a limit is replaced by a fraction of the panel size, so the layout
	 * never comes back fully collapsed.
	 */
	private int m_PrevMiddleLocation;
	private int m_PrevLeftCrossLocation;
	private int m_PrevRightCrossLocation;
	
	/**
	 * Created in createGUI and listening for mode changes. getViewAttributes reads its lock mode,
	 * so it must exist before any view is saved.
	 */
	private TMJPAEditor m_TMJEditor;
	
	/**
	 * Empty panels on either side of the center split in the horizontal box layout.
	 */
	private JPanel m_BufferPanelLeft;
	private JPanel m_BufferPanelRight;
	
	/**
	 * Holds the editor's buttons. It starts hidden and is opened and closed through slot 2 of
	 * m_PanelFiFo.
	 */
	private JPanel m_TMJPanel;
	private JPanel m_TMJLabelPanel;
	
	// cursors for the busy states
	private static final Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	private static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

	/**
	 * m_PanelFiFo is created before createGUI because createGUI registers each control group in it
	 * by index. Local settings are loaded last, once the GUI exists.
	 */
	public TMJUI(Frame owner, boolean enableRenderer, RendererPanelRT rendererPanel,
			Img3DModule img3DModule, ImageController imageController, ActionController actionController) {
		
		super(owner, imageController.getPanoramicOrientations(), enableRenderer, rendererPanel, img3DModule, imageController, actionController);
		m_PanelFiFo = new PanelFiFo(true);
		createGUI();
		img3DModule.loadSecondaryModuleLocalSettings();
	}

	@Override
	protected int getRenderingToolbarSubID() {
		return RomexisToolBar.TOOLBAR_SUB_3DIMAGING_TMJ_RENDERER;
	}
	
	/**
	 * This key tags every controller registration and the attributes written by getViewAttributes,
	 * and setView looks several values up under it, so the two must agree.
	 */
	public String getUIKey() {
		return "T";
	}

	/**
	 * Returns, in order: the data range, the sharpen value if it is nonzero, and the lock mode.
	 * Renderer settings follow when requested, then a block for each side whose PA end points
	 * exist, then the sub-attributes of all five module keys. setView reads the same ids and keys
	 * back.
	 */
	public LinkedList<ViewAttrib> getViewAttributes(int viewId, boolean includeRenderer) {
		ViewAttrib viewAttr;
		LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
		viewAttr = createViewAttrib(viewId, 2, getUIKey(), m_Controller.getDataRangeMin(getUIKey()));
		attributes.add(viewAttr);
		viewAttr = createViewAttrib(viewId, 3, getUIKey(), m_Controller.getDataRangeMax(getUIKey()));
		attributes.add(viewAttr);
		 
		// Written only when nonzero. setView falls back to 0 when attribute 22 is missing, so
		// leaving it out still restores the same value.
		if (m_ImageController.getSharpen() != 0) {
			viewAttr = createViewAttrib(viewId, 22, getUIKey(), m_ImageController.getSharpen());
			attributes.add(viewAttr);
		}
		
		// Stored as 1 or 0. setView treats 1 as locked and a missing attribute as unlocked.
		viewAttr = createViewAttrib(viewId, 26, getUIKey(), (m_TMJEditor.getLockMode()) ? 1 : 0);
		attributes.add(viewAttr);
		
		// imageChangePerformed passes false for its automatic save, so renderer values go only
		// into views saved with includeRenderer set.
		if (includeRenderer) {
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
				double rendCut = m_ImageController.getRendCut();
				viewAttr = createViewAttrib(viewId, 18, getUIKey(), rendCut);
				attributes.add(viewAttr);
				// The translation components go under the key "CC", not the UI key. setView reads
				// ids 19 to 21 without a key.
				Vector3d translation = m_ImageController.getRendTranslation(); 
				viewAttr = createViewAttrib(viewId, 19, "CC", translation.x);
				attributes.add(viewAttr);
				viewAttr = createViewAttrib(viewId, 20, "CC",  translation.y);
				attributes.add(viewAttr);
				viewAttr = createViewAttrib(viewId, 21, "CC", translation.z);
				attributes.add(viewAttr);
			}
		}
		// Written only when PAR end points exist, so a view saved before the right PA line was
		// drawn carries no PAR or CR block. setView then treats that side as missing.
		double[] paEndPnts = m_Controller.getPAEndPoints("PAR");
		if (paEndPnts != null) {
			SliceView paGrid = m_Controller.getPanelGrid("PAR");
			SliceView secGrid = m_Controller.getPanelGrid("CR");
			// The four coordinates are joined with ':' and setView splits on ':' and parses each
			// part with Double.valueOf. If the format yields 10.5, 20, 30.25 and 40, the stored
			// string is 10.5:20:30.25:40.
			String tmjLine = m_DecimalFormat.format(paEndPnts[0]) + ":" + m_DecimalFormat.format(paEndPnts[1]) + ":" + m_DecimalFormat.format(paEndPnts[2]) + ":" + m_DecimalFormat.format(paEndPnts[3]);
			viewAttr = createViewAttrib(viewId, 10, "PAR", tmjLine);
			attributes.add(viewAttr);
			// Formatting and then parsing back keeps only the precision the decimal format prints.
			viewAttr = createViewAttrib(viewId, 4, "PAR", Double.valueOf(m_DecimalFormat.format(m_Controller.getThickness("PAR"))).doubleValue());
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 5, "PAR", Double.valueOf(m_DecimalFormat.format(m_Controller.getDistance("PAR"))).doubleValue());
			attributes.add(viewAttr);
			// Adding 0.5 and truncating rounds non-negative slices to the nearest integer: 12.6
			// becomes 13 and 12.4 becomes 12.
			viewAttr = createViewAttrib(viewId, 8, "PAR", (int) (m_Controller.getCurrentSlice("PAR") + 0.5));
			attributes.add(viewAttr);
			// The grid is stored as a total panel count and a row count. setView divides the first
			// by the second to recover the columns, so 6 panels in 2 rows gives 3 columns.
			viewAttr = createViewAttrib(viewId, 6, "PAR", paGrid.getGridPanelCnt());
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 7, "PAR", paGrid.getGridRowCnt());
			attributes.add(viewAttr);
			// CR settings live inside the PAR block, so they are saved only together with the
			// right PA line they depend on.
			viewAttr = createViewAttrib(viewId, 9, "CR", Double.valueOf(m_DecimalFormat.format(m_Controller.getSectionWidth("CR"))).doubleValue());
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 4, "CR", Double.valueOf(m_DecimalFormat.format(m_Controller.getThickness("CR"))).doubleValue());
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 5, "CR", Double.valueOf(m_DecimalFormat.format(m_Controller.getDistance("CR"))).doubleValue());
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 8, "CR", (int) (m_Controller.getCurrentSlice("CR") + 0.5));
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 6, "CR", secGrid.getGridPanelCnt());
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 7, "CR", secGrid.getGridRowCnt());
			attributes.add(viewAttr);
		}
		// Same block for the PAL line and its CL cross-sections. paEndPnts is reused for the left
		// side's end points.
		paEndPnts = m_Controller.getPAEndPoints("PAL");
		if (paEndPnts != null) {
			SliceView paGrid = m_Controller.getPanelGrid("PAL");
			SliceView secGrid = m_Controller.getPanelGrid("CL");
			String tmjLine = m_DecimalFormat.format(paEndPnts[0]) + ":" + m_DecimalFormat.format(paEndPnts[1]) + ":" + m_DecimalFormat.format(paEndPnts[2]) + ":" + m_DecimalFormat.format(paEndPnts[3]);
			viewAttr = createViewAttrib(viewId, 10, "PAL", tmjLine);
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 4, "PAL", Double.valueOf(m_DecimalFormat.format(m_Controller.getThickness("PAL"))).doubleValue());
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 5, "PAL", Double.valueOf(m_DecimalFormat.format(m_Controller.getDistance("PAL"))).doubleValue());
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 8, "PAL", (int) (m_Controller.getCurrentSlice("PAL") + 0.5));
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 6, "PAL", paGrid.getGridPanelCnt());
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 7, "PAL", paGrid.getGridRowCnt());
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 9, "CL", Double.valueOf(m_DecimalFormat.format(m_Controller.getSectionWidth("CL"))).doubleValue());
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 4, "CL", Double.valueOf(m_DecimalFormat.format(m_Controller.getThickness("CL"))).doubleValue());
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 5, "CL", Double.valueOf(m_DecimalFormat.format(m_Controller.getDistance("CL"))).doubleValue());
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 8, "CL", (int) (m_Controller.getCurrentSlice("CL") + 0.5));
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 6, "CL", secGrid.getGridPanelCnt());
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 7, "CL", secGrid.getGridRowCnt());
			attributes.add(viewAttr);
		}
		// Sub-attributes are appended for all five keys whether or not either PA line exists.
		String[] moduleKeys = new String[] {
			"PAR", "PAL", "TA", "CR", "CL"
		};
		attributes.addAll(getViewSubAttributes(viewId, moduleKeys));

		return attributes;
	}
	
	
	/**
	 * Set attributes of subviews from the given view.
	 * @param cview View of which attributes are being set.
	 */
	private void setViewSubAttributes(CView3d cview) {
		
		int[] ViewAttrList = SliceViewOptions.SLICEVIEWOPTS;
		for (int attrId: ViewAttrList) {
			ArrayList<ViewAttrib> viewAttrList = cview.getViewAttributeList(attrId);
			for (ViewAttrib att: viewAttrList) {
				String moduleKey = att.getModuleKey();
				double subVal = att.getDoubleValue();
				// Sub-view attributes carry the panel position offset by 1000, so a stored
				// position of 1003 reaches the controller as sub-panel 3, together with its
				// attribute id, value and module key.
				int subPos = att.getViewPosition() - 1000;
				m_Controller.setStoredSubViewValue(subPos, attrId, subVal, moduleKey);
			}
		}
	}
	
	// Returns the positions of the visible panels of the given module
    protected ArrayList<Integer> getVisiblePanelPositions(String moduleKey) {
    	// A key that matches no branch returns this empty list, not null.
    	ArrayList<Integer> panelIds = new ArrayList<Integer>();
   		if (moduleKey.equals("TA")) {
    			panelIds = m_PanelAS.getVisiblePanelPositions();
    	} else if (moduleKey.equals("PAR")) {
    		panelIds = m_PanelSSPAR.getVisiblePanelPositions();
    	} else if (moduleKey.equals("PAL")) {
        	panelIds = m_PanelSSPAL.getVisiblePanelPositions();
    	} else if (moduleKey.equals("CL")) {
        	panelIds = m_PanelSSL.getVisiblePanelPositions();
    	} else if (moduleKey.equals("CR")) {
        	panelIds = m_PanelSSR.getVisiblePanelPositions();
    	} 
    	return panelIds;
    }
				
	/**
	 * The order matters. The scroll panels come first, then the nested split panes and their
	 * listeners (attached later in setSizes). Next come control groups 0 to 3 in m_PanelFiFo, then
	 * the object browser at index 4, then the slider listeners. The default window, level and
	 * sharpen go last, so they pass through those listeners.
	 */
	private void createGUI() {

		this.setLayout( new BoxLayout( this, BoxLayout.X_AXIS ) );
		this.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );
		// Registers this UI for mode changes under its key, which delivers the full-panel enter
		// and leave events to actionModeChangePerformed.
		m_Controller.addModeChangeListener(getUIKey(), this);

		m_PanelSSPAL = new ScrollPanel(this, m_ImageController, m_Controller, "PAL");
		m_PanelSSL = new ScrollPanel(this, m_ImageController, m_Controller, "CL");
		m_PanelSSPAR = new ScrollPanel(this, m_ImageController, m_Controller, "PAR");
		m_PanelSSR = new ScrollPanel(this, m_ImageController, m_Controller, "CR");

		// A zero minimum size on both components lets a one-touch or dragged divider collapse
		// either side completely. The maximized checks rely on this, since they test for dividers
		// sitting exactly on 0 or the maximum.
		m_RightCrossPanel = new JSplitPane( JSplitPane.VERTICAL_SPLIT, m_PanelSSPAL, m_PanelSSL);
		m_RightCrossPanel.getLeftComponent().setMaximumSize( new Dimension( 0, 0 ) );
		m_RightCrossPanel.getLeftComponent().setMinimumSize( new Dimension( 0, 0 ) );
		m_RightCrossPanel.getRightComponent().setMaximumSize( new Dimension( 0, 0 ) );
		m_RightCrossPanel.getRightComponent().setMinimumSize( new Dimension( 0, 0 ) );
		m_RightCrossPanel.setOneTouchExpandable(true);
		m_RightCrossPanel.setDividerSize(m_DividerSize);
		
		m_LeftCrossPanel = new JSplitPane( JSplitPane.VERTICAL_SPLIT, m_PanelSSPAR, m_PanelSSR);
		m_LeftCrossPanel.getLeftComponent().setMaximumSize( new Dimension( 0, 0 ) );
		m_LeftCrossPanel.getLeftComponent().setMinimumSize( new Dimension( 0, 0 ) );
		m_LeftCrossPanel.getRightComponent().setMaximumSize( new Dimension( 0, 0 ) );
		m_LeftCrossPanel.getRightComponent().setMinimumSize( new Dimension( 0, 0 ) );
		m_LeftCrossPanel.setOneTouchExpandable(true);
		m_LeftCrossPanel.setDividerSize(m_DividerSize);
		
		m_PanelAS = new ScrollPanel(this, m_ImageController, m_Controller, "TA");
		// Only the axial panel is registered here for slice changes.
		m_Controller.addSliceChangeListener(getUIKey(), m_PanelAS);

		if (m_RendereringEnabled) {
			// Class.forName probes for Canvas3D. If it or any registration throws, the Throwable
			// is only logged and the renderer is never hooked to slice, mode, annotation or image
			// events.
			try {
				Class.forName("javax.media.j3d.Canvas3D");
				m_Controller.addSliceChangeListener(getUIKey(), m_RendererPanel);
				m_Controller.addModeChangeListener(getUIKey(), m_RendererPanel);
				m_Controller.addAnnotationChangeListener(getUIKey(), m_RendererPanel);
				m_ImageController.addImageChangeListener(m_RendererPanel);
			} catch (Throwable t) {
				// Java3D not installed
				RxLogWriter.LOG.debug("Java3D Init Error");  
				RxLogWriter.LOG.error(t);  
			}
		}
		
		if (m_RendererPanel != null) {
			// Restores the split layout, then queues the generation-state change with invokeLater
			// so it runs after events already waiting on the event thread.
			m_ActionRestore = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					restoreRenderer();
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() { m_Controller.setGenerationState("T", true); }
						
					}); 
				}
			};
			m_ActionMaxR = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {	
					maximizeRenderer();
				}
			};
			
			m_PanelR = createRendPanel(false);
			m_MiddlePanel = new JSplitPane( JSplitPane.VERTICAL_SPLIT, m_PanelAS, m_PanelR);
			m_MiddlePanel.getRightComponent().setMaximumSize( new Dimension( 0, 0 ) );
			m_MiddlePanel.getRightComponent().setMinimumSize( new Dimension( 0, 0 ) );
			m_MiddlePanel.getLeftComponent().setMaximumSize( new Dimension( 0, 0 ) );
			m_MiddlePanel.getLeftComponent().setMinimumSize( new Dimension( 0, 0 ) );
			m_MiddlePanel.setOneTouchExpandable(true);
			m_MiddlePanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
			m_MiddlePanel.setDividerSize(m_DividerSize);
		
			m_LeftPanel = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, m_LeftCrossPanel, m_MiddlePanel);
			m_LeftPanel.getLeftComponent().setMaximumSize( new Dimension( 0, 0 ) );
			m_LeftPanel.getLeftComponent().setMinimumSize( new Dimension( 0, 0 ) );
			m_LeftPanel.getRightComponent().setMaximumSize( new Dimension( 0, 0 ) );
			m_LeftPanel.getRightComponent().setMinimumSize( new Dimension( 0, 0 ) );
			m_LeftPanel.setOneTouchExpandable(true);
			m_LeftPanel.setDividerSize(m_DividerSize);
			// Runs on every property change of the middle split, not only divider moves. A divider
			// within 50 pixels of its maximum snaps to the maximum and deselects the show-renderer
			// button: with a maximum of 792, a divider at 760 snaps to 792. The snap fires this
			// listener again, but then the location equals the maximum and nothing more is set.
			m_MiddlePanelListener = new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent event) {
					m_RendererPanel.setIsMaximized(false);
					m_IsMaximized = false;
					if (m_MiddlePanel.getDividerLocation() > m_MaxMiddleLocation - 50) {
						if (m_MiddlePanel.getDividerLocation() != m_MaxMiddleLocation)
							m_MiddlePanel.setDividerLocation(m_MaxMiddleLocation);
						m_ShowRendButton.setSelected(false);
					}
					// The flags cleared above are set again only when the layout still shows the
					// renderer maximized; the axial case just updates the axial panel's button.
					if (axialIsMaximized()) {
						m_PanelAS.setMaximizeButtonState(true);
					} else if (rendIsMaximized() ){
						m_RendererPanel.setIsMaximized(true);
						m_IsMaximized = true;
					}

					setScrollBarVisibleState();
				}
			};
		} else
		{
			// Without a renderer the axial panel sits directly to the right of the PAR and CR
			// split.
			m_LeftPanel = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, m_LeftCrossPanel, m_PanelAS);
		}
		// Moving this divider to its maximum hides the PAL and CL split; moving it to 0 hides the
		// PAR, CR, axial and renderer side.
		m_CenterPanel = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, m_LeftPanel, m_RightCrossPanel);
		// Attached to m_LeftCrossPanel. It clears the PAR and CR maximize buttons, then sets the
		// PAL or CL button when rightPAIsMaximized or rightCrossIsMaximized holds.
		m_LeftCrossPanelListener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				m_PanelSSPAR.setMaximizeButtonState(false);
				m_PanelSSR.setMaximizeButtonState(false);
				if (rightPAIsMaximized()) {
					m_PanelSSPAL.setMaximizeButtonState(true);
				}	else if (rightCrossIsMaximized()) {
					m_PanelSSL.setMaximizeButtonState(true);
				}
			}
		};
		
		// Attached to m_RightCrossPanel. It clears the PAL and CL buttons, sets the PAR or CR
		// button from the left-side checks, and then refreshes scroll-bar visibility.
		m_RightCrossPanelListener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				m_PanelSSPAL.setMaximizeButtonState(false);
				m_PanelSSL.setMaximizeButtonState(false);
				if (leftPAIsMaximized()) {
					m_PanelSSPAR.setMaximizeButtonState(true);
				}	else if (leftCrossIsMaximized()) {
					m_PanelSSR.setMaximizeButtonState(true);
				}	

				setScrollBarVisibleState();
			}
		};

		// Changes button state only when the left divider sits exactly on a limit; in between, it
		// just clears the renderer's maximized flag and refreshes scroll bars.
		m_LeftPanelListener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				if (m_RendererPanel !=null) {
					m_RendererPanel.setIsMaximized(false);
				}
				if (m_LeftPanel.getDividerLocation() == m_MaxLeftLocation) {	
					if (rightPAIsMaximized()) {
						m_PanelSSPAR.setMaximizeButtonState(true);
					} else if (rightCrossIsMaximized()) {
						m_PanelSSR.setMaximizeButtonState(true);
					} 
				} else if (m_LeftPanel.getDividerLocation() == m_MinLeftLocation) {	
					if (rightPAIsMaximized()) {
						m_PanelSSPAL.setMaximizeButtonState(true);
					} else if (rightCrossIsMaximized()) {
						m_PanelSSL.setMaximizeButtonState(true);
					}
				}
				setScrollBarVisibleState();
			}
 		};
		
		// Clears all four sectional buttons and both maximized flags first, then sets at most one
		// button from the current divider positions.
		m_CenterPanelListener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {

				m_PanelSSPAL.setMaximizeButtonState(false);
				m_PanelSSL.setMaximizeButtonState(false);
				m_PanelSSPAR.setMaximizeButtonState(false);
				m_PanelSSR.setMaximizeButtonState(false);
				if (m_RendererPanel !=null) {
					m_RendererPanel.setIsMaximized(false);
				}
				m_IsMaximized = false;
				if (m_CenterPanel.getDividerLocation() == m_MinCenterLocation || m_LeftPanel.getDividerLocation() == m_MinLeftLocation) {
					if (leftPAIsMaximized()) {
						m_PanelSSPAL.setMaximizeButtonState(true);
					} else if (leftCrossIsMaximized()) {
						m_PanelSSL.setMaximizeButtonState(true);
					} 
				} else if (m_CenterPanel.getDividerLocation() == m_MaxCenterLocation || m_LeftPanel.getDividerLocation() == m_MaxLeftLocation) {	
					if (rightPAIsMaximized()) {
						m_PanelSSPAL.setMaximizeButtonState(true);
					} else if (rightCrossIsMaximized()) {
						m_PanelSSL.setMaximizeButtonState(true);
					} 
				}
				setScrollBarVisibleState();
			}
		};
		m_CenterPanel.setBackground( LAFConstants.PANEL_BACKGROUND_DARK);
		m_CenterPanel.setOneTouchExpandable(true);
		m_CenterPanel.setDividerSize(m_DividerSize);
		
		this.m_BufferPanelLeft = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		this.m_BufferPanelLeft.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
			
		this.m_BufferPanelRight = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		this.m_BufferPanelRight.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		
		this.add( this.m_BufferPanelLeft);
		this.add(this.m_CenterPanel);
		this.add( this.m_BufferPanelRight);
		
		// Control groups sit in m_PanelFiFo by index: 0 adjust, 1 annotations, 2 TMJ editor, 3
		// rendering (only with a renderer), 4 object browser. openDefaultPanels and the label
		// listeners refer to these indices.
		m_ControlPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_ControlPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		m_ControlPanel.setOpaque(false);

		Border inner = 	new RoundedBorder(10,1.5f,LAFConstants.TOOLBAR_BORDER_DARK);	
		Border outer = BorderFactory.createEmptyBorder(0, 3, 0, 2);
		m_ControlPanel.setBorder(BorderFactory.createCompoundBorder(outer, inner));
		
		
		m_Img3DModule.setControlPanel(getUIKey(), m_ControlPanel);
		RomexisToolBar.registerMainToolBar(m_ControlPanel, RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_TMJ, "3D TMJ");
		m_AdjustPanel = createAdjustPanel();
		m_AdjustPanel = UITools.wrapInStrutPanel(m_AdjustPanel);
		m_AdjustLabelPanel = getExpandLabelPanel(ResImg3D.L_ADJUST, true);
		// A click closes the group if it is visible. It opens the group only when an image is
		// available, so without an image the click does nothing.
		m_AdjustLabelPanel.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) {
				if (m_AdjustPanel.isVisible())
					m_PanelFiFo.close(0);
				else {
					if (m_ImageController.imageAvailable())
						m_PanelFiFo.open(0);
				}
			}
		});	
		m_PanelFiFo.addElement(0, m_AdjustPanel, m_AdjustLabelPanel, 18, false);
		m_ControlPanel.add(m_AdjustLabelPanel);
		m_ControlPanel.add(m_AdjustPanel);

		m_ControlPanel.add(Box.createVerticalStrut(2));
		
		m_AnnotationsPanel = createAnnotationToolPanel(RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_TMJ, RomexisToolBar.TOOLBAR_SUB_3DIMAGING_TMJ_S2);
		m_AnnotationsPanel = UITools.wrapInStrutPanel(m_AnnotationsPanel);

		m_ToolsLabelPanel = getExpandLabelPanel(ResImg.L_ANNOTATION, true);
		m_ToolsLabelPanel.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) {
				if (m_AnnotationsPanel.isVisible())
					m_PanelFiFo.close(1);
				else {
					if (m_ImageController.imageAvailable())
						m_PanelFiFo.open(1);
				}
			}
		});
		m_PanelFiFo.addElement(1, m_AnnotationsPanel, m_ToolsLabelPanel, 18, false);
		
		m_ControlPanel.add(m_ToolsLabelPanel);
		m_ControlPanel.add(m_AnnotationsPanel);
		
		m_ControlPanel.add(Box.createVerticalStrut(2));
		
		// m_TMJEditor is created here, after the adjust and annotation groups. Its buttons feed
		// the TMJ group built on the next lines.
		m_TMJEditor = new TMJPAEditor(m_Controller);
		m_Controller.addModeChangeListener(getUIKey(), m_TMJEditor);

		m_TMJPanel = createTMJPanel(m_TMJEditor.getTMJButtons(), RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_TMJ, RomexisToolBar.TOOLBAR_SUB_3DIMAGING_TMJ_S3);
		m_TMJPanel = UITools.wrapInStrutPanel(m_TMJPanel);
		m_TMJPanel.setVisible(false);
		m_TMJLabelPanel = getExpandLabelPanel(ResImg3D.L_TMJ, true);
		m_TMJLabelPanel.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) {
				if (m_TMJPanel.isVisible())
					m_PanelFiFo.close(2);
				else {
					if (m_ImageController.imageAvailable())
						m_PanelFiFo.open(2);
				}
			}
		});
		m_PanelFiFo.addElement(2, m_TMJPanel, m_TMJLabelPanel, 18, false);
		m_ControlPanel.add(m_TMJLabelPanel);
		m_ControlPanel.add(m_TMJPanel);
		m_ControlPanel.add(Box.createVerticalStrut(2));
		
		
		if (m_RendererPanel != null) {
			m_RendLabelPanel = getExpandLabelPanel(ResImg3D.L_3D_RENDERING, true);
			m_RendPanel = createRendCntlPanel(false);
		
			m_RendSettingsSelectionPanel = createRendSettingsSelectionCombo();
			// The settings combo and a strut are inserted at positions 0 and 1 before wrapping, so
			// they sit above the rendering controls.
			m_RendPanel.add(m_RendSettingsSelectionPanel, 0);
			m_RendPanel.add(Box.createVerticalStrut(2), 1);
			
			m_RendPanel = UITools.wrapInStrutPanel(m_RendPanel);
			m_RendLabelPanel.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent me) {
					if (m_RendPanel.isVisible())
						m_PanelFiFo.close(3);
					else {
						if (m_ImageController.imageAvailable())
							m_PanelFiFo.open(3);
					}
				}
			});
			m_RendPanel.setVisible(false);
			m_PanelFiFo.addElement(3, m_RendPanel, m_RendLabelPanel, 18, false);
			m_ControlPanel.add(m_RendLabelPanel);
			m_ControlPanel.add(m_RendPanel);
			m_ControlPanel.add(Box.createVerticalStrut(2));
		}
		addObjectBrowserGroup(4);
		
		// The lookup table is rebuilt from the slider's window and the controller's current level,
		// and lookupTableChanged then notifies listeners. A new window value reaches the views
		// only after both calls.
		m_WindowSlider.addChangeListener(
				m_WindowSliderChangeListener = new ChangeListener() {
					public void stateChanged(ChangeEvent e) {
						int window = updateWindowLabel();
						int level = m_ImageController.getLevelValue();
						m_ImageController.updateLookupTable(window, level);
						m_ImageController.lookupTableChanged();
					}
				}
				);
		
		m_LevelSlider.addChangeListener(
				m_LevelSliderChangeListener = new ChangeListener() {
					// Mirrors the window listener: the slider's level is combined with the
					// controller's current window.
					public void stateChanged(ChangeEvent e) {
						int level = updateLevelLabel();
						int window = m_ImageController.getWindowValue();
						m_ImageController.updateLookupTable(window, level);
						m_ImageController.lookupTableChanged();
					}
				}
				);
		
		m_SharpenSlider.addChangeListener(
				m_SharpenSliderChangeListener = new ChangeListener() {
					public void stateChanged(ChangeEvent e) {
						int sharpen = updateSharpenLabel();
						m_ImageController.setSharpen(sharpen);
						m_ImageController.lookupTableChanged();
					}
				});	

		// The sliders work in sixteenths of the controller's values, and imageChangePerformed
		// converts the same way. A default window of 4000 becomes 250, and 4015 also becomes 250
		// because integer division truncates.
		setWindow(m_ImageController.getDefaultWindow() / 16);
		setLevel(m_ImageController.getDefaultLevel() / 16);
		setSharpen(m_ImageController.getDefaultSharpen());

		// Caps the control column at the module's maximum height.
		Dimension dim = m_Img3DModule.getMaxSize();
		int height = dim.height;
		m_PanelFiFo.setMaxSize(height);
		m_Controller.setZoomMode(getUIKey(), true);
	}	
	
	/**
	 * Opens every group index from 4 down to 0.
	 */
	public void openDefaultPanels() {
		m_PanelFiFo.open(4);
		m_PanelFiFo.open(3);
		m_PanelFiFo.open(2);
		m_PanelFiFo.open(1);
		m_PanelFiFo.open(0);	
	}
	
	
	/**
	 * The settings are applied between setGenerationState(false) and
	 * setGenerationState(m_Selected), so every setter in between runs with generation off.
	 * Generation ends enabled only if this UI is selected.
	 */
	public void resetView() {
		m_Controller.setGenerationState(getUIKey(), false);
		m_Orientations[0].resetView(true);
		m_Orientations[0].cubeTurned(true);
		m_ImageController.setDefaultLevels();
		m_ComboResample.setSelectedIndex(2);
		
		if (m_RendererPanel != null) {
			m_RendererPanel.resetCropRawImage();
			m_ImageController.setDefaultRendValues(0);
			updateRendSliderValues();
			updateRendValues();
			m_RendererPanel.updateViewOperations();
		}
		m_Controller.setDefaultView(getUIKey());
		// A reset always starts with lock mode on.
		m_Controller.setTMJLockMode(true,m_Selected); 
		setDefaultThicknessValues( "TA");
		setDefaultThicknessValues( "PAR");
		setDefaultThicknessValues( "CR");
		setDefaultDistanceValues( "PAR");
		setDefaultDistanceValues( "CR");
		setDefaultGridSize("PAR");
		setDefaultGridSize("CR");
		m_Controller.setZoomMode(getUIKey(), true);
		m_Controller.showOverlay(getUIKey(), true);
		m_ButtonShowOLns.setSelected(true); 
		m_ButtonZoom.setSelected(true);
		m_Controller.setGenerationState(getUIKey(), m_Selected);
		m_EditCubeButton.setSelected(false); 
		m_Controller.setCubeEditMode(getUIKey(), false, 0);
	}
	
	/** Returns the current 2D model. */
	public Model2D getCurrentModel2D() {
		return m_CurrentModel2D;
	}

	/** Deletes the view of the current 2D model. */
	public void deleteCurrentModel2D() {
		// Does nothing when no model is current or its viewType() is false. Otherwise the view is
		// looked up by the model's annotation number under the UI key and deleted.
		if (m_CurrentModel2D != null && m_CurrentModel2D.viewType()) {
			CView3d view = m_Controller.getView(getUIKey(), m_CurrentModel2D.getAnnotationNumber());
			deleteView(view);
		}
	}
	
	/**
	 * Set ui parameters to those stored in the specified view.
	 * The view can be a default view, a user stored view, or
	 * an annotation view and the type of view currently being processed
	 * can be read from the view itself.
	 * @param cubeId
	 * @param cview The view to be displayed.
	 * @param adjustGenerationState
	 * @param setsliders whether the level, window and sharpen values are applied
	 */

	public void setView(int cubeId, CView3d cview, boolean adjustGenerationState, boolean setsliders) {

		// A view with no attributes is ignored entirely, and the generation state is left as it
		// was.
		if (cview.getViewAttributes().size() == 0)
			return;
		
		View3d view = cview.getView3d();
		m_Controller.setGenerationState(getUIKey(), false);
		m_Orientations[0].setView(cview);
		m_Orientations[0].cubeTurned(true);
		// Type 4 (annotation views) restores only its own key's settings. Types 6, 1 and 7 restore
		// the full layout; type 6 is what imageChangePerformed stores and setStoredValues looks
		// for. Any other type gets only levels and the axial slice.
		int type = Integer.valueOf(view.getViewType()).intValue();
		if (type != 4) {
			// A gamma of zero or below counts as unset and leaves the controller's gamma alone.
			double gamma = view.getViewGamma();  // <0 if not set
			if (gamma > 0)
				m_ImageController.setGammaValue(view.getViewGamma());
			int level = view.getViewLevel();
			int window = view.getViewWindow();
			ViewAttrib viewAttr = cview.getViewAttribute(22, getUIKey());
			int sharpen = 0;
			if (viewAttr != null)
				sharpen = viewAttr.getIntValue();
			
			// Level and window become an intensity range: level 1000 with window 400 gives 800 to
			// 1200. An odd window 401 also gives ±200. Negative values are only logged, and the
			// lookup table is left unchanged.
			if ((setsliders) && (level >= 0 && window >= 0)) {
				int minValue = level - window / 2; // minimum of the new intensity range
				int maxValue = level + window / 2; // maximum of the new range of intensities 
				m_ImageController.updateLookupTable(minValue, maxValue, gamma);
				m_ImageController.setSharpen(sharpen);
				m_ImageController.lookupTableChanged();
			}
			else if ((setsliders)){
				RxLogWriter.LOG.debug("VoxelCubeUI:setView:View has bad level and window values");
			}
		}
		try {
			if (type == 6 || type == 1 || type == 7) {
			// Set the renderer properties from the view
				ViewAttrib viewAttr = cview.getViewAttribute(13);
				// Renderer values are applied only for type 1 with a renderer, and only when
				// attribute 13 exists. The other renderer ids are then read as if present, except
				// attribute 27, which defaults to 2.
				if (type == 1 && m_RendererPanel !=null) {
					if (viewAttr != null) {
						int val = viewAttr.getIntValue();
						m_ImageController.setRendBrightness(val);
						viewAttr = cview.getViewAttribute(14);
						val = viewAttr.getIntValue();
						m_ImageController.setRendContrast(val);
						viewAttr = cview.getViewAttribute(12);
						val = viewAttr.getIntValue();
						m_ImageController.setRendThreshold(0,val);
						viewAttr = cview.getViewAttribute(11);
						val = viewAttr.getIntValue();
						m_ImageController.setRendTransparency(0,val);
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
					} 
				}
				// For any of the three full types, the renderer sliders and operations are
				// refreshed from the controller even when this view carried no renderer values.
				if (m_RendererPanel != null) {
					updateRendSliderValues();
					updateRendValues();
					m_RendererPanel.updateViewOperations();
				}
				
				viewAttr = cview.getViewAttribute(26);
				if (viewAttr != null) {
					m_Controller.setTMJLockMode((viewAttr.getIntValue() == 1),m_Selected);
				} else {
					m_Controller.setTMJLockMode(false,m_Selected);
				}
		
				// Stays true unless a PA line for either side is found. In that case lock mode is
				// forced on and the PAR and CR grids go back to defaults, overriding the lock
				// attribute just read.
				boolean crossSectionsMissing = true;
				
				viewAttr = cview.getViewAttribute(10, "PAR");
				if (viewAttr != null) {
					crossSectionsMissing =false;
					String[] tmj = viewAttr.getStringValue().split(":");
					// Rebuilds the right PA line from the four ':'-separated numbers written by
					// getViewAttributes.
					m_Controller.setNewPA(Double.valueOf(tmj[0]).doubleValue(), Double.valueOf(tmj[1]).doubleValue(), Double.valueOf(tmj[2]).doubleValue(), Double.valueOf(tmj[3]).doubleValue(), "R");
					// The data range is stored once without a key but applied inside each side's
					// block, so a view with both lines sets it twice with the same values.
					viewAttr = cview.getViewAttribute(2);
					int min = viewAttr.getIntValue();
					viewAttr = cview.getViewAttribute(3);
					int max = viewAttr.getIntValue();
					m_Controller.setDataRange(getUIKey(), min, max);
					viewAttr = cview.getViewAttribute(5, "PAR");
					m_Controller.adjustDistance(viewAttr.getDoubleValue(), false, "PAR");
					viewAttr = cview.getViewAttribute(4, "PAR");
					m_Controller.adjustThickness(viewAttr.getDoubleValue(), false, "PAR");
					viewAttr = cview.getViewAttribute(6,m_PanelSSPAR.getModuleKey());
					int panelCnt = viewAttr.getIntValue();
					viewAttr = cview.getViewAttribute(7, m_PanelSSPAR.getModuleKey());
					int rowCnt = viewAttr.getIntValue();
					// Columns are the panel count divided by the row count: 6 panels in 2 rows
					// gives 3 columns. A row count of 0 throws, and the catch below logs it.
					m_PanelSSPAR.setGridSize(panelCnt / rowCnt, rowCnt, true);
			
					// The cross-section width, distance and thickness are set before the slices
					// move. The slices are the rounded integers saved by getViewAttributes, with
					// CR applied before PAR.
					viewAttr = cview.getViewAttribute(9, "CR");
					m_Controller.adjustSectionWidth("CR",viewAttr.getDoubleValue(), false);
					viewAttr = cview.getViewAttribute(5, "CR");
					m_Controller.adjustDistance(viewAttr.getDoubleValue(), false, "CR");
					viewAttr = cview.getViewAttribute(4, "CR");
					m_Controller.adjustThickness(viewAttr.getDoubleValue(), false, "CR");
					viewAttr = cview.getViewAttribute(8, "CR");
					m_Controller.sliceChange("CR", viewAttr.getIntValue(), false);
					viewAttr = cview.getViewAttribute(8, "PAR");
					m_Controller.sliceChange("PAR", viewAttr.getIntValue(), false);
					viewAttr = cview.getViewAttribute(6, m_PanelSSR.getModuleKey());
					panelCnt = viewAttr.getIntValue();
					viewAttr = cview.getViewAttribute(7, m_PanelSSR.getModuleKey());
					rowCnt = viewAttr.getIntValue();
					m_PanelSSR.setGridSize(panelCnt / rowCnt, rowCnt, true);
				}
				
				viewAttr = cview.getViewAttribute(10, "PAL");
				if (viewAttr != null) {
					crossSectionsMissing =false;
					String[] tmj = viewAttr.getStringValue().split(":");
					m_Controller.setNewPA(Double.valueOf(tmj[0]).doubleValue(), Double.valueOf(tmj[1]).doubleValue(), Double.valueOf(tmj[2]).doubleValue(), Double.valueOf(tmj[3]).doubleValue(), "L");
					viewAttr = cview.getViewAttribute(2);
					int min = viewAttr.getIntValue();
					viewAttr = cview.getViewAttribute(3);
					int max = viewAttr.getIntValue();
					m_Controller.setDataRange(getUIKey(), min, max);
					viewAttr = cview.getViewAttribute(5, "PAL");
					m_Controller.adjustDistance(viewAttr.getDoubleValue(), false, "PAL");
					viewAttr = cview.getViewAttribute(4, "PAL");
					m_Controller.adjustThickness(viewAttr.getDoubleValue(), false, "PAL");
					viewAttr = cview.getViewAttribute(6, m_PanelSSPAL.getModuleKey());
					int panelCnt = viewAttr.getIntValue();
					viewAttr = cview.getViewAttribute(7, m_PanelSSPAL.getModuleKey());
					int rowCnt = viewAttr.getIntValue();
					m_PanelSSPAL.setGridSize(panelCnt / rowCnt, rowCnt, true);
					viewAttr = cview.getViewAttribute(9, "CL");
					m_Controller.adjustSectionWidth("CL",viewAttr.getDoubleValue(), false);
					viewAttr = cview.getViewAttribute(5, "CL");
					m_Controller.adjustDistance(viewAttr.getDoubleValue(), false, "CL");
					viewAttr = cview.getViewAttribute(4, "CL");
					m_Controller.adjustThickness(viewAttr.getDoubleValue(), false, "CL");
					viewAttr = cview.getViewAttribute(8, "CL");
					m_Controller.sliceChange("CL", viewAttr.getIntValue(), false);
					viewAttr = cview.getViewAttribute(8, "PAL");
					m_Controller.sliceChange("PAL", viewAttr.getIntValue(), false);	
					viewAttr = cview.getViewAttribute(6, m_PanelSSL.getModuleKey());
					panelCnt = viewAttr.getIntValue();
					viewAttr = cview.getViewAttribute(7, m_PanelSSL.getModuleKey());
					rowCnt = viewAttr.getIntValue();
					m_PanelSSL.setGridSize(panelCnt / rowCnt, rowCnt, true);
				} 
				if (crossSectionsMissing){
					m_Controller.setTMJLockMode(true,m_Selected);
					setDefaultGridSize("PAR");
					setDefaultGridSize("CR");
				}
				// Sub-view values are applied last, after both sides and their grids are in place.
				setViewSubAttributes( cview);
			} else if (type == 4) {
				// annotation view: name is "<number>:<module key>:..."
				String[] sp = view.getViewName().split(":");
				String key = sp[1];
				ViewAttrib viewAttr = cview.getViewAttribute(26);
				if (viewAttr != null) {
					m_Controller.setTMJLockMode((viewAttr.getIntValue() == 1),m_Selected);
				} else {
					m_Controller.setTMJLockMode(false,m_Selected);
				}
				// Keys ending in R or L restore their side's PA line. CR and CL reuse the PAR and
				// PAL line attribute, so showing a cross-section annotation also moves its PA
				// line. "TA" skips this block and only applies slices.
				if (key.endsWith("R") || key.endsWith("L")) {
					if (key.equals("PAR")) {
						viewAttr = cview.getViewAttribute(10, "PAR");
						String[] tmj = viewAttr.getStringValue().split(":");
						m_Controller.setNewPA(Double.valueOf(tmj[0]).doubleValue(), Double.valueOf(tmj[1]).doubleValue(), Double.valueOf(tmj[2]).doubleValue(), Double.valueOf(tmj[3]).doubleValue(), "R");
						viewAttr = cview.getViewAttribute(9, "CR");
						m_Controller.adjustSectionWidth("CR",viewAttr.getDoubleValue(), false);
						viewAttr = cview.getViewAttribute(6, m_PanelSSPAR.getModuleKey());
						int panelCnt = viewAttr.getIntValue();
						viewAttr = cview.getViewAttribute(7, m_PanelSSPAR.getModuleKey());
						int rowCnt = viewAttr.getIntValue();
						m_PanelSSPAR.setGridSize(panelCnt / rowCnt, rowCnt, true);
					} else if (key.equals("PAL")) {
						viewAttr = cview.getViewAttribute(10, "PAL");
						String[] tmj = viewAttr.getStringValue().split(":");
						m_Controller.setNewPA(Double.valueOf(tmj[0]).doubleValue(), Double.valueOf(tmj[1]).doubleValue(), Double.valueOf(tmj[2]).doubleValue(), Double.valueOf(tmj[3]).doubleValue(), "L");
						viewAttr = cview.getViewAttribute(9, "CL");
						m_Controller.adjustSectionWidth("CL",viewAttr.getDoubleValue(), false);
						viewAttr = cview.getViewAttribute(6, m_PanelSSPAL.getModuleKey());
						int panelCnt = viewAttr.getIntValue();
						viewAttr = cview.getViewAttribute(7, m_PanelSSPAL.getModuleKey());
						int rowCnt = viewAttr.getIntValue();
						m_PanelSSPAL.setGridSize(panelCnt / rowCnt, rowCnt, true);
					} else if (key.equals("CR")) {
						viewAttr = cview.getViewAttribute(10, "PAR");
						String[] tmj = viewAttr.getStringValue().split(":");
						m_Controller.setNewPA(Double.valueOf(tmj[0]).doubleValue(), Double.valueOf(tmj[1]).doubleValue(), Double.valueOf(tmj[2]).doubleValue(), Double.valueOf(tmj[3]).doubleValue(), "R");
						viewAttr = cview.getViewAttribute(9, "CR");
						m_Controller.adjustSectionWidth("CR",viewAttr.getDoubleValue(), false);
						viewAttr = cview.getViewAttribute(6, m_PanelSSR.getModuleKey());
						int panelCnt = viewAttr.getIntValue();
						viewAttr = cview.getViewAttribute(7, m_PanelSSR.getModuleKey());
						int rowCnt = viewAttr.getIntValue();
						m_PanelSSR.setGridSize(panelCnt / rowCnt, rowCnt, true);
					} else if (key.equals("CL")) {
						viewAttr = cview.getViewAttribute(10, "PAL");
						String[] tmj = viewAttr.getStringValue().split(":");
						m_Controller.setNewPA(Double.valueOf(tmj[0]).doubleValue(), Double.valueOf(tmj[1]).doubleValue(), Double.valueOf(tmj[2]).doubleValue(), Double.valueOf(tmj[3]).doubleValue(), "L");
						viewAttr = cview.getViewAttribute(9, "CL");
						m_Controller.adjustSectionWidth("CL",viewAttr.getDoubleValue(), false);
						viewAttr = cview.getViewAttribute(6, m_PanelSSL.getModuleKey());
						int panelCnt = viewAttr.getIntValue();
						viewAttr = cview.getViewAttribute(7, m_PanelSSL.getModuleKey());
						int rowCnt = viewAttr.getIntValue();
						m_PanelSSL.setGridSize(panelCnt / rowCnt, rowCnt, true);
					}
					// Distance and thickness come from the annotation's own key, and the data
					// range from the keyless attributes.
					viewAttr = cview.getViewAttribute(5, key);
					m_Controller.adjustDistance(viewAttr.getDoubleValue(), false, key);
					viewAttr = cview.getViewAttribute(4, key);
					m_Controller.adjustThickness(viewAttr.getDoubleValue(), false, key);
					viewAttr = cview.getViewAttribute(2);
					int min = viewAttr.getIntValue();
					viewAttr = cview.getViewAttribute(3);
					int max = viewAttr.getIntValue();
					m_Controller.setDataRange(getUIKey(), min, max);
				}
				// The X slice goes to the key that crosses this one, as given by
				// Constant3D.getCrossingTMJKey, and the Y slice goes to the key itself. Negative
				// values and the "TA" key are skipped.
				if (view.getSliceX() >= 0 && key != null && !key.equals("TA")) {
					m_Controller.sliceChange(Constant3D.getCrossingTMJKey(key), view.getSliceX(), false);
				}
				if (view.getSliceY() >= 0 && key != null && !key.equals("TA")) {
					m_Controller.sliceChange(key, view.getSliceY(), false);
				}
			}
			// The axial slice is applied for every view type whenever it is zero or greater.
			if (view.getSliceZ()>=0) {
				m_Controller.sliceChange("TA", view.getSliceZ(), false);
			}
		} catch (Exception e) {
			RxLogWriter.LOG.debug("VIEW " + view.getViewName() + " id " + view.getViewID());
			RxLogWriter.LOG.catching(e);
			if (type == 4)
				JOptionPane.showMessageDialog(m_DialogOwner,ResImg3D.MSG_DEPRECATED_VIEW, ResImg.MSG_INPUT_ERROR, JOptionPane.ERROR_MESSAGE);
		}

		// setStoredValues passes false here, and setImageVisible restores the generation state
		// itself after loading the stored view.
		if (adjustGenerationState)
			m_Controller.setGenerationState(getUIKey(), m_Selected);
	}
	
	public ActionController getController() {
		return m_Controller;
	}
	
	public void addAnnotationListener(AnnotationChangeListener listener) {
		if (listener != null) {
			m_Controller.addAnnotationChangeListener(getUIKey(), listener);
		}
	}

	/**
	 * The superclass handles the event first. Id 37 enters full-panel mode for the event's module,
	 * 46 leaves it, and 32 deselects the cube-edit button.
	 */
	public void actionModeChangePerformed(ActionModeChangeEvent event) {
		super.actionModeChangePerformed(event);
		int id = event.getID();
		event.on();
		
		if (id == 32) {
			m_PrevCubeEditMode = false;
			m_EditCubeButton.setSelected(m_PrevCubeEditMode);
		}
		else if (id == 37) {
			// enter full panel mode for the given module
			String moduleKey = event.getModuleKey();
			// For the axial panel: the center divider goes to its maximum (hiding PAL and CL), the
			// left divider to 0 (hiding PAR and CR), and with a renderer the middle divider to its
			// maximum. Each set is followed by validate so the next one works on the updated
			// layout.
			if (moduleKey.equals("TA")) {
				m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
				m_PrevLeftLocation = m_LeftPanel.getDividerLocation();
				if (m_MiddlePanel != null) {
					m_PrevMiddleLocation = m_MiddlePanel.getDividerLocation();
				}
				m_PanelSSPAL.setScrollBarVisible(false);
				m_PanelSSL.setScrollBarVisible(false);
				m_PanelSSPAR.setScrollBarVisible(false);
				m_PanelSSR.setScrollBarVisible(false);
				if (m_RendererPanel != null) {
					m_RendererPanel.setVisible(false);
					m_MiddlePanel.setDividerLocation(m_MaxMiddleLocation);
					m_MiddlePanel.validate();
				}
				m_CenterPanel.setDividerLocation(m_MaxCenterLocation);
				m_CenterPanel.validate();
				m_LeftPanel.setDividerLocation(m_MinLeftLocation);
				m_LeftPanel.validate();
				
			} else if (moduleKey.equals("PAR")) {
				// PAR fills the view: the center divider goes to its maximum, the left divider to
				// its maximum (pushing out axial and renderer), and the PAR/CR divider to its
				// maximum.
				m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
				m_PrevLeftLocation = m_LeftPanel.getDividerLocation();
				m_PrevLeftCrossLocation = m_LeftCrossPanel.getDividerLocation();
				m_PanelSSPAL.setScrollBarVisible(false);
				m_PanelSSL.setScrollBarVisible(false);
				m_PanelSSR.setScrollBarVisible(false);
				m_PanelAS.setScrollBarVisible(false);
				if (m_RendererPanel != null) {
					m_RendererPanel.setVisible(false);
				}
				m_CenterPanel.setDividerLocation(m_MaxCenterLocation);
				m_CenterPanel.validate();
				m_LeftPanel.setDividerLocation(m_MaxLeftLocation);
				m_LeftPanel.validate();
				m_LeftCrossPanel.setDividerLocation(m_MaxLeftCrossLocation);
				m_LeftCrossPanel.validate();
			} else if (moduleKey.equals("CR")) {
				// Same as PAR except the PAR/CR divider goes to 0, leaving CR.
				m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
				m_PrevLeftLocation = m_LeftPanel.getDividerLocation();
				m_PrevLeftCrossLocation = m_LeftCrossPanel.getDividerLocation();
				m_PanelSSPAL.setScrollBarVisible(false);
				m_PanelSSL.setScrollBarVisible(false);
				m_PanelSSPAR.setScrollBarVisible(false);
				m_PanelAS.setScrollBarVisible(false);
				if (m_RendererPanel != null) {
					m_RendererPanel.setVisible(false);
				}
				m_CenterPanel.setDividerLocation(m_MaxCenterLocation);
				m_CenterPanel.validate();
				m_LeftPanel.setDividerLocation(m_MaxLeftLocation);
				m_LeftPanel.validate();
				m_LeftCrossPanel.setDividerLocation(m_MinLeftCrossLocation);
				m_LeftCrossPanel.validate();
				
			} else if (moduleKey.equals("PAL")) {
				// PAL and CL sit right of the center divider, so only the center and right-cross
				// positions are saved and moved: the center goes to 0 and the PAL/CL divider to
				// its maximum.
				m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
				m_PrevRightCrossLocation = m_RightCrossPanel.getDividerLocation();
				m_PanelSSL.setScrollBarVisible(false);
				m_PanelSSPAR.setScrollBarVisible(false);
				m_PanelSSR.setScrollBarVisible(false);
				m_PanelAS.setScrollBarVisible(false);
				if (m_RendererPanel != null) {
					m_RendererPanel.setVisible(false);
				}
				m_CenterPanel.setDividerLocation(m_MinCenterLocation);
				m_CenterPanel.validate();
				m_RightCrossPanel.setDividerLocation(m_MaxRightCrossLocation);
				m_RightCrossPanel.validate();
				
			} else if (moduleKey.equals("CL")) {
				// Like PAL, but the PAL/CL divider goes to 0 so CL fills the view.
				m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
				m_PrevRightCrossLocation = m_RightCrossPanel.getDividerLocation();
				m_PanelSSPAL.setScrollBarVisible(false);
				m_PanelSSPAR.setScrollBarVisible(false);
				m_PanelSSR.setScrollBarVisible(false);
				m_PanelAS.setScrollBarVisible(false);
				if (m_RendererPanel != null) {
					m_RendererPanel.setVisible(false);
				}
				m_CenterPanel.setDividerLocation(m_MinCenterLocation);
 				m_CenterPanel.validate();
				m_RightCrossPanel.setDividerLocation(m_MinRightCrossLocation);
				m_RightCrossPanel.validate();
			} 
		}
		else if (id == 46) {
			// leave full panel mode
			m_IsMaximized = false;
			m_PanelSSPAR.setMaximizeButtonState(false);
			m_PanelSSR.setMaximizeButtonState(false);
			m_PanelSSPAL.setMaximizeButtonState(false);
			m_PanelSSL.setMaximizeButtonState(false);
			m_PanelAS.setMaximizeButtonState(false);
			m_PanelSSPAL.setScrollBarVisible(true);
			m_PanelSSL.setScrollBarVisible(true);
			m_PanelSSPAR.setScrollBarVisible(true);
			m_PanelSSR.setScrollBarVisible(true);
			m_PanelAS.setScrollBarVisible(true);

			// A saved position that sits on a limit falls back to a fraction of the panel: cross
			// splits to height/2.5, center to two thirds of the width, left to a third, middle to
			// half the height. At 1200 by 800 that gives 320, 800, 400 and 400.
			if (m_PrevLeftCrossLocation == m_MaxLeftCrossLocation || m_PrevLeftCrossLocation == m_MinLeftCrossLocation) {
				m_PrevLeftCrossLocation = (int) (m_CenterPanel.getHeight() / 2.5);
			}			
			m_LeftCrossPanel.setDividerLocation(m_PrevLeftCrossLocation);
			m_LeftCrossPanel.validate();
			if (m_PrevRightCrossLocation == m_MaxRightCrossLocation || m_PrevRightCrossLocation == m_MinRightCrossLocation) {
				m_PrevRightCrossLocation = (int) (m_CenterPanel.getHeight() / 2.5);
			}
			m_RightCrossPanel.setDividerLocation(m_PrevRightCrossLocation);
			m_RightCrossPanel.validate();
			if (m_PrevCenterLocation == m_MaxCenterLocation || m_PrevCenterLocation == m_MinCenterLocation) {
				m_PrevCenterLocation = 2*m_CenterPanel.getWidth()/3;
  			}
			m_CenterPanel.setDividerLocation(m_PrevCenterLocation);
			m_CenterPanel.validate();
			if (m_PrevLeftLocation == m_MaxLeftLocation || m_PrevLeftLocation == m_MinLeftLocation) {
				m_PrevLeftLocation = m_CenterPanel.getWidth()/3;
			}
			m_LeftPanel.setDividerLocation(m_PrevLeftLocation);
			m_LeftPanel.validate();
			
			if (m_RendererPanel != null) {
				m_RendererPanel.setVisible(true);
				// Leaving full-panel mode also reopens the rendering control group.
				m_PanelFiFo.open(3);
				if (m_PrevMiddleLocation == m_MaxMiddleLocation || m_PrevMiddleLocation == m_MinMiddleLocation) {
					m_PrevMiddleLocation = m_CenterPanel.getHeight() / 2;
				}
				m_MiddlePanel.setDividerLocation(m_PrevMiddleLocation);
				m_MiddlePanel.validate();
			}
		}
	}
	
	/**
	 * Id 3 is a module switch. The editor is concluded and the current model cleared for every
	 * switch, and then this UI marks itself selected or not by comparing the event's key with its
	 * own.
	 */
	public void moduleChangePerformed(ModuleChangeEvent event) {
		int id = event.getID();
		event.on();
		if (id == 3) {
			m_TMJEditor.conclude();
			m_Controller.setDefaultEditState(getUIKey());
			m_CurrentModel2D = null;
			String moduleKey = event.getModuleKey();
			if (m_RendereringEnabled) {
				if (getUIKey().equals(moduleKey)) {
					// The renderer panel and its maximize buttons are attached only while this UI
					// is selected and detached when another key arrives.
					m_PanelR.add(m_RendererPanel);
					m_RendererPanel.addMaximizeButton(m_ActionMaxR, m_ActionRestore);
					m_RendLightDirButton.setSelected(m_RendererPanel.getLightDirection());
				    m_Selected = true;
				    m_Controller.setGenerationState(getUIKey(), m_ImageController.imageAvailable());
				    m_Controller.moduleVisible(getUIKey());	
				   	// The first visit sets sizes and restores the stored dividers; later visits
				   	// keep the current layout.
				   	if (m_FirstVisit) {
				   		setSizes();
				   		m_FirstVisit = false;
				   	}
				   
				    resetRendererSize();

					updateRendButtonStates();
					updateRendSliderValues();
					updateRenderingPlaneVisibility();
					if (m_RendThresholdSlider != null)
						m_RendThresholdSlider.requestFocus();
				} else {
					m_Selected = false;
					m_Controller.setGenerationState(getUIKey(), false);
					m_RendererPanel.removeMaximizeButton(m_ActionMaxR, m_ActionRestore);
					m_PanelR.remove(m_RendererPanel);
				}
			} else { // no renderer
				if (getUIKey().equals(moduleKey)) {
					m_Selected = true;
					m_Controller.setGenerationState(getUIKey(), m_ImageController.imageAvailable());
				   	if (m_FirstVisit) {
				   		setSizes();
				   		m_FirstVisit = false;
				   	}
				} else {
					m_Selected = false;
					m_Controller.setGenerationState(getUIKey(), false);
				}
			}
		}
	}	
	
	/**
	 * Id 1 clears the model and refreshes the views. Id 4 saves the view and the dividers. Id 3
	 * clears data for cube 0. Ids 2 and 8 reload the image. Id 5 resets cursors. Id 6 syncs the
	 * sliders. Id 7 syncs the thickness combo.
	 */
	public void imageChangePerformed(ImageChangeEvent event) {
		int id = event.getID();
		if (id == 1) {
			setCurrentModel2D(null);
			updateViews();
		} else if (id == 4) {
			// store the current view and the divider locations
			CView3d view = m_Orientations[0].getView(this);
			// The name ":T" splits into an empty number and the UI key, which keeps it apart from
			// annotation names of the form number:key:… in updateViews.
			view.setViewName(":"+ getUIKey());
			view.setViewType(6);
			// Renderer values are left out, and the orientation's own attributes are appended
			// after this UI's attributes.
			LinkedList<ViewAttrib> attributes = getViewAttributes(view.getViewID(), false);
			LinkedList<ViewAttrib> crossAttribs = view.getViewAttributes();
			if (crossAttribs != null)
				attributes.addAll(crossAttribs);
			view.setViewAttributes(attributes);
			m_ImageController.addVoxelCubeView(0, view, 6);
			int location = m_CenterPanel.getDividerLocation();
			// A divider that was never set reports -1 and is not saved. The local setting keys are
			// 500 center, 501 left, 502 middle, 503 PAR/CR and 504 PAL/CL, the same keys setSizes
			// reads.
			if (location > -1)
				m_ImageController.setLocalSettingValue(500, location);
			if (m_RendererPanel != null) {
				location = m_MiddlePanel.getDividerLocation();
				if (location > -1)
					m_ImageController.setLocalSettingValue(502, location);
			}
			location = m_LeftPanel.getDividerLocation();
			if (location > -1)
				m_ImageController.setLocalSettingValue(501, location);
			location = m_RightCrossPanel.getDividerLocation();
			if (location > -1)
				m_ImageController.setLocalSettingValue(504, location);
			location = m_LeftCrossPanel.getDividerLocation();
			if (location > -1)
				m_ImageController.setLocalSettingValue(503, location);
			
		} else if (id == 3) {
			int cubeId = event.getCubeId();
			if (cubeId == 0) {
				closeAllPanels();
				m_Controller.clearData(getUIKey(), cubeId);
			}
		} else if (id == 2 || id == 8) {
			// Controller values are converted back to slider units, then setImageVisible reloads
			// sizes, stored views and panels for the new image state.
			int window = m_ImageController.getWindowValue() / 16;
			int level = m_ImageController.getLevelValue() / 16;
			setWindow(window); //slider->label
			setLevel(level); //slider->label
			setSharpen(m_ImageController.getSharpen());
			setImageVisible();
			if (m_RendererPanel != null)
				updateRendButtonStates();
		} else if (id == 5) {
			resetCursor();
		} else if (id == 6) {
			// Same slider sync as above, but only the lookup-table change is passed on instead of
			// a full reload.
			int window = m_ImageController.getWindowValue() / 16;
			int level = m_ImageController.getLevelValue() / 16;
			setWindow(window); //slider->label
			setLevel(level); //slider->label
			setSharpen(m_ImageController.getSharpen());
			m_Controller.lookupTableChanged(getUIKey());
		} else if (id == 7) {
			// The combo index is the voxel thickness minus one, so thickness 3 selects index 2.
			// The action listener is removed during the change so m_ResamplingAction does not
			// fire. Nothing changes when the index is already selected or equals the last item's
			// index.
			int index = (m_ImageController.getThickness() - 1);
			int comboIndex = m_ComboResample.getSelectedIndex();
			if (index != comboIndex && index != (m_ComboResample.getItemCount() - 1)) {
				m_ComboResample.removeActionListener(m_ResamplingAction);
				m_ComboResample.setSelectedIndex(index);
				m_ComboResample.addActionListener(m_ResamplingAction);
				m_Controller.setThicknessInVoxels(getUIKey(), index + 1);
			}
		}
	}
	
	private void resetRendererSize() {
		// When maximized, the canvas is a square of the center height minus 8. Otherwise it gets
		// the space left of the saved lower and center positions, minus 30 on each axis: width
		// 1200 with a saved lower position of 800 gives 370.
		if (m_IsMaximized) {
			int max =  m_CenterPanel.getHeight() - 8;
			m_RendererPanel.setCanvasSize(new Dimension(max, max));
			m_RendererPanel.setIsMaximized(true);
		} else {
			int w =m_CenterPanel.getWidth() - m_PrevLowerLocation - 30;
			int h= m_CenterPanel.getHeight() - m_PrevCenterLocation - 30;
			m_RendererPanel.setCanvasSize(new Dimension(w, h));
			m_RendererPanel.setVisible(true);
			m_RendererPanel.setIsMaximized(false);
		}
	}
	
	private void restoreRenderer() {
		// A negative saved center means nothing was stored. The defaults are then derived from the
		// current size: at 1200 by 800, the center becomes 320, the upper 600 and the lower 857.
		if (m_PrevCenterLocation < 0) {
			m_PrevCenterLocation = (int) (m_CenterPanel.getHeight() / 2.5);
			m_PrevUpperLocation =  m_CenterPanel.getWidth() / 2;
			m_PrevLowerLocation =  (int) (m_CenterPanel.getWidth() / 1.4);
		}
		
		m_IsMaximized = false;
		// The canvas is a square of the smaller free extent. With the defaults above, the width
		// gives 1200−857−30=313 and the height 800−320−30=450, so the side is 313.
		int min =m_CenterPanel.getWidth() - m_PrevLowerLocation - 30;
		int h =m_CenterPanel.getHeight() - m_PrevCenterLocation - 30;
		if (min > h)
			min = h;
		m_RendererPanel.setCanvasSize(new Dimension(min, min));
		m_PanelSSPAL.setScrollBarVisible(true);
		m_PanelSSL.setScrollBarVisible(true);
		m_PanelSSPAR.setScrollBarVisible(true);
		m_PanelSSR.setScrollBarVisible(true);
		m_CenterPanel.setDividerLocation(m_PrevCenterLocation);
		m_CenterPanel.validate();
		m_MiddlePanel.setDividerLocation(m_PrevMiddleLocation);
		m_MiddlePanel.validate();
		m_LeftPanel.setDividerLocation(m_PrevLeftLocation);
		m_LeftPanel.validate();
		m_LeftCrossPanel.setDividerLocation(m_PrevLeftCrossLocation);
		m_LeftCrossPanel.validate();
		m_RightCrossPanel.setDividerLocation(m_PrevRightCrossLocation);
		m_RightCrossPanel.validate();
		
		m_RendererPanel.setIsMaximized(false);
	}
	
	private void maximizeRenderer() {

		// Does nothing when already maximized, so a second call cannot overwrite the saved
		// positions with maximized ones.
		if (!m_IsMaximized) {
			m_IsMaximized = true;
			m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
			m_PrevLeftLocation  = m_LeftPanel.getDividerLocation();
			m_PrevMiddleLocation  = m_MiddlePanel.getDividerLocation();
	
			// The center divider goes to its maximum (hiding PAL and CL), the left divider to 0
			// (hiding PAR and CR), and the middle divider to 0 (collapsing axial), so the renderer
			// fills the center.
			m_CenterPanel.setDividerLocation(m_MaxCenterLocation);
			m_CenterPanel.validate();
			m_LeftPanel.setDividerLocation(m_MinLeftLocation);
			m_LeftPanel.validate();
			m_MiddlePanel.setDividerLocation(m_MinMiddleLocation);
			m_MiddlePanel.validate();
			m_RendererPanel.setIsMaximized(true);

			int max = m_CenterPanel.getHeight() - 8;
			m_RendererPanel.setCanvasSize(new Dimension(max, max));

			m_ShowRendButton.setSelected(true); 
		}
	}

	/**
	 * Sizes the center panel from the module's maximum size. When the height is positive, it fills
	 * any unset saved positions, recomputes the limits, and sets each divider from local settings
	 * with a size-based default. Each split pane then gets its listener. The limits use the
	 * panel's current width and height, not dim.
	 */
	public void setSizes() {
		Dimension dim = m_Img3DModule.getMaxSize();
		int height = dim.height;
		int width = dim.width;
		Dimension d = new Dimension(width, height);
		m_CenterPanel.setPreferredSize(d);
		m_CenterPanel.setMaximumSize(d);
		if (m_PanelFiFo != null)
			m_PanelFiFo.setMaxSize(height);
		
		if (height > 0) {
			// Only when no center position has been saved yet. At 1200 by 800 this gives center
			// 800, left 400, middle 600 and both cross splits 320.
			if (m_PrevCenterLocation < 0) {
				m_PrevCenterLocation = 2 * width / 3;
				m_PrevLeftLocation = width / 3;
				m_PrevMiddleLocation = width / 2;
				m_PrevLeftCrossLocation =(int) (height/2.5);
				m_PrevRightCrossLocation =(int) (height/2.5);
			}
	  				
			setDividerLocations();
	
			int leftC = m_ImageController.getLocalSettingsValue(503, (int) (height/2.5));
			m_LeftCrossPanel.setDividerLocation(leftC);
			m_LeftCrossPanel.setLastDividerLocation(m_PrevLeftCrossLocation);
			m_LeftCrossPanel.addPropertyChangeListener(m_LeftCrossPanelListener);
			int rightC = m_ImageController.getLocalSettingsValue(504, (int) (height/2.5));
			m_RightCrossPanel.setDividerLocation(rightC);
			m_RightCrossPanel.setLastDividerLocation(m_PrevRightCrossLocation);
			m_RightCrossPanel.addPropertyChangeListener(m_RightCrossPanelListener);
	
			int left = m_ImageController.getLocalSettingsValue(501, width / 3);
			m_LeftPanel.setDividerLocation(left);
			m_LeftPanel.setLastDividerLocation(m_PrevLeftLocation);
			m_LeftPanel.addPropertyChangeListener(m_LeftPanelListener);
			
			int center = m_ImageController.getLocalSettingsValue(500, 2 * width / 3);
			// A center stored at its maximum means the right-hand panels were collapsed when
			// saved, and the show-renderer button is deselected.
			if (center == m_MaxCenterLocation) {
				m_ShowRendButton.setSelected(false);
			} 
			m_CenterPanel.setDividerLocation(center);
			m_CenterPanel.setLastDividerLocation(m_PrevCenterLocation);
			m_CenterPanel.addPropertyChangeListener(m_CenterPanelListener);
			
			if (m_RendererPanel != null) {
				
				int right = m_ImageController.getLocalSettingsValue(502, height / 2);
				if (right == m_MaxMiddleLocation) {
					m_ShowRendButton.setSelected(false);
				} 
				m_MiddlePanel.setDividerLocation(right);
				m_MiddlePanel.setLastDividerLocation(m_PrevMiddleLocation);
				m_MiddlePanel.addPropertyChangeListener(m_MiddlePanelListener);
				
				// A restored layout that already has left and middle at 0 is treated as a
				// maximized renderer.
				if (rendIsMaximized()) {
					m_IsMaximized = true;
					m_RendererPanel.setIsMaximized(true);
					m_ShowRendButton.setSelected(true);
				}
			} else {
				if (center == m_MinCenterLocation) {
				}
			}
		validate();
		}
	}
				
	private void resetCursor() {
		// A null cursor makes each component use its parent's cursor.
		setCursor(null);
		m_PanelSSPAR.setCursor(null);
		m_PanelSSPAL.setCursor(null);
		m_PanelAS.setCursor(null);
		m_PanelSSR.setCursor(null);
		m_PanelSSL.setCursor(null);
	}
	
	/**
	 * The first type 6 view wins and is applied without sliders or a generation change. Without
	 * such a view, resetView applies the defaults.
	 */
	public void setStoredValues() {
		boolean useDefaults = true;
		LinkedList<CView3d> views = m_ImageController.getViews(true);
		if (views != null) {
			for (CView3d view : views) {
				if (view.getViewType() == 6) {
					setView(0, view, false, false);
					useDefaults = false;
					break;
				}
			}
		}
		if (useDefaults) {
			resetView();
		}
	}

	public CImage getCurrentImage() {
		return m_ImageController.getCImage();
	}
	
	protected void setImageVisible() {
		if (m_ImageController.imageAvailable()) {
			// Generation stays off from here until the last line, so the reload steps in between
			// run without it.
			m_Controller.setGenerationState(getUIKey(), false);
			double pixelSize = m_ImageController.getCImage().getPixelSize_mm(); 
			if (pixelSize > 0) {
				int index = (m_ImageController.getThickness() - 1);
				// A changed pixel size recomputes the resampling values with the force flag set. A
				// pixel size of zero or below skips resampling entirely.
				if (pixelSize != m_PixelSize) {
					m_PixelSize = pixelSize;
					setResamplingValues(index, true);
				} else {
					setResamplingValues(index, false);
				}
			}
			setSizes();
			m_Controller.resetData(getUIKey());
			setStoredValues();
			updateViews();
			openDefaultPanels();
			m_Controller.setGenerationState(getUIKey(), m_Selected);
		}
	}
	
	public void setDefaultEditState() {
		m_Controller.setDefaultEditState(getUIKey());
	}
	
	/**
	 * Synchronizes the list of 2D views viewable in this tmj component with the list of 2D views contained in the specified CImage.
	 * Annotation numbers are obtained from CImage.
	 */
	public void updateViews() {

		CImage image = m_ImageController.getCImage();
		if (image == null)
			return;
		LinkedList<CAnnotation> annos = image.getActiveCAnnotations();
		Hashtable<CView3d, CAnnotation> annotations = new Hashtable<CView3d, CAnnotation>();
		LinkedList<CView3d> views = image.getActive3DViews();
		Vector<CView3d> userViews = new Vector<CView3d>();	
		
		int viewId = 0;
		for (CView3d view : views) {			
			if (view.getViewType() == 4) {
				if (annos != null) {
					viewId = view.getViewID();
					String sp[] = view.getViewName().split(":");
					// An annotation view name needs at least three ':'-separated parts. The key
					// must start with T or end with R or L.
					if (sp.length > 2) {
						String moduleKey = sp[1];
						if (moduleKey.startsWith("T") || moduleKey.endsWith("R") || moduleKey.endsWith("L")) {
							int annoNum = Integer.parseInt(sp[0]);
							CAnnotation numbered = null;
							// The first match is by view id. A view id of 0, or an annotation
							// whose view id is 0, never matches this way.
							if (viewId != 0) {
								int viewIdAnno = 0;
								for (CAnnotation anno : annos) {
									viewIdAnno = anno.getAnnotation().getViewID();
									if (viewIdAnno != 0 && viewId == viewIdAnno) {
										numbered = anno;
										break;
									}
								}
							}
							// if viewid does not match delete view3d, but find anno with number for backward compatibility
							if (numbered == null) {
								// The fallback takes the first annotation with the same number
								// whose status is not 3. Equal updated dates accept it; otherwise
								// the view is marked with status 3. The search stops at that first
								// number match either way.
								for (CAnnotation anno : annos) {
									if (anno.getAnnotationNumber() == annoNum && anno.getStatus() != 3) {
										if (anno.getAnnotation().getUpdatedDate() == view.getView3d().getUpdatedDate()) {
											numbered = anno; 
										}
										else {
											view.setStatus(3);
										}
										break;
									}
								}
							}
							if (numbered != null) {
								int num = numbered.getAnnotationNumber();
								boolean add = true;
								CView3d brokenView = null;
								// Only one view may map to an annotation number. On a clash, the
								// earlier view is removed and both views get status 3, the
								// annotation is marked deleted, and neither view is kept.
								for (CView3d cv : annotations.keySet()) {
									CAnnotation cann = annotations.get(cv);
									if (cann.getAnnotationNumber() == num) {
										// cannot have 2 views for the same anntation !
										// set the last processed annotation view to deleted (probably has old viewid)
										add = false;
										brokenView = cv;
										break;
									}
								}
								if (add)
									annotations.put(view, numbered);
								if (brokenView != null) {
									annotations.remove(brokenView);
									brokenView.setStatus(3);						
									numbered.setDeleted();
									view.setStatus(3);						
								}
							}
						}
					} else {
						RxLogWriter.LOG.debug("VoxelCubeUI:setCImage:malformed annotation view name:"+view.getViewName());
					}
				}
			} else if (view.getViewType() == 1) {
				// A user view is kept only when its second name field is a TMJ key according to
				// Constant3D.keyOfTMJ.
				String sp[] = view.getViewName().split(":");
				if (sp.length > 1) {
					String moduleKey = sp[1];
					if (Constant3D.keyOfTMJ(moduleKey)) {
						userViews.add(view);
					}
				}
			}
		}
		m_Controller.setAnnotations(getUIKey(), annotations);
		m_Controller.updateProFaceOverlays();
		m_AnnotationObjBGrp.updateAnnotations(annotations);
		m_ViewObjBGrp.updateViews(userViews);
	}

	public void setVisible(boolean aFlag) {
		super.setVisible(aFlag);
	}

	public SlicePanel getPanel(Object dir) {
		// Returns null for every direction.
		return null;
	}
	
	/**
	 * Returns the axial slice; the other directions have no slice here.
	 */
	public int getSlice(Object dir) {
		
		// Directions are compared by reference, so only the CubeOrientation constants match. Any
		// other object, null included, reaches the IllegalArgumentException.
		if (dir == CubeOrientation.DIR_X) {	
			return 0;
		} else if (dir == CubeOrientation.DIR_Y) { 
			return 0;
		} else if (dir == CubeOrientation.DIR_Z) { 
			return m_PanelAS.getSlice();
		} 
		else throw new IllegalArgumentException();
	}
	
	public int getHelpCode() { 
		return 580;
	}
	
	protected JPanel createAdjustPanel() {
		
		// Stacks the thickness combo, an 8-pixel gap, the sliders, a 14-pixel gap and the button
		// row.
		JPanel adjustPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		adjustPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		adjustPanel.setOpaque(false);
		adjustPanel.setAlignmentX(0.5f);
		
		JPanel rsPanel = createThicknessComboPanel();
		adjustPanel.add(rsPanel);
		
		adjustPanel.add(Box.createRigidArea(new Dimension(0, 8))); // space between combo and sliders
		JPanel panel = createAdjustPanelSliders();
		adjustPanel.add(panel);
		adjustPanel.add(Box.createRigidArea(new Dimension(0, 14))); // space between sliders and buttons
		
		JPanel buttonPanel = createAdjustButtonPanel(RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_TMJ, 
				RomexisToolBar.TOOLBAR_SUB_3DIMAGING_TMJ_S1);  
		adjustPanel.add(buttonPanel);
		buttonPanel.setAlignmentX(0.5f);
		
		return adjustPanel;
	}
	
	@Override
	protected void updateRenderingPlaneVisibility() {
		// The all-planes button is selected only when all three single-plane buttons are selected.
		m_RendererPanel.onShowTMJPlanes(
			m_ButtonXPlane.isSelected(), m_ButtonYPlane.isSelected(), m_ButtonZPlane.isSelected());
		m_ButtonXYZPlane.setSelected(
			m_ButtonXPlane.isSelected() && m_ButtonYPlane.isSelected() && m_ButtonZPlane.isSelected());
	}
	
	boolean cycle = false;
	@Override
	protected void onCubeDividerDialog(final ActionEvent e) {

		// Each side's first panel is cast to SectionalTMJPanel. If neither has an image, the user
		// is told to draw PA lines first and the toggle button is released.
		AbstractSlicePanel focusPAR = m_PanelSSPAR.getPanel();
		AbstractSlicePanel focusPAL = m_PanelSSPAL.getPanel();
		
		boolean parAvailable = ((SectionalTMJPanel) focusPAR).imageAvailable();
		boolean palAvailable = ((SectionalTMJPanel) focusPAL).imageAvailable();
		
		if (!parAvailable && !palAvailable) {
			JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_CREATE_PA_LINES_FIRST, null,
					JOptionPane.INFORMATION_MESSAGE);
			((JToggleButton) e.getSource()).setSelected(false);
			return;
		}
		
		// The images are taken before invokeLater, and a side without an image passes null to the
		// dialog.
		final BufferedImage fullSizeImgPAR = (parAvailable) ? ((SectionalTMJPanel) focusPAR).getFullSizeImage() : null;
		final BufferedImage fullSizeImgPAL = (palAvailable) ? ((SectionalTMJPanel) focusPAL).getFullSizeImage() : null;
		
		// The dialog is opened later on the event thread. An exception is logged and the button
		// released.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					// Pass the PA images to the cube divider dialog
					m_CubeDividerDlg.setImage(
							fullSizeImgPAR, fullSizeImgPAL, 
							m_ImageController.getSizeZ(),
							m_Controller.getDataRangeMin(getUIKey()),
							m_Controller.getDataRangeMax(getUIKey()));
					LoginDialog.centerOnComponent(TMJUI.this, m_CubeDividerDlg);
					m_CubeDividerDlg.setVisible(true);
				} catch (Exception e1) {
					RxLogWriter.LOG.catching(e1);
				}
				// The toggle is deselected after setVisible returns or after an exception is
				// logged.
				m_CubeRangeDlgButton.setSelected(false);
			}
		});
	}
	
	@Override
	protected void onShowRenderer(boolean show) {
		
		// Showing the renderer restores a center divider stuck at its maximum. The middle divider
		// takes its saved position, or half the height if that was its maximum, and the rendering
		// group reopens.
		if (show) {

			if (m_CenterPanel.getDividerLocation() == m_MaxCenterLocation)
				m_CenterPanel.setDividerLocation(m_PrevCenterLocation);
			
			if (m_PrevMiddleLocation == m_MaxMiddleLocation)
				m_PrevMiddleLocation = m_CenterPanel.getHeight() / 2;
			
			m_MiddlePanel.setDividerLocation(m_PrevMiddleLocation);
			m_PanelFiFo.open(3);
			m_RendPanel.setVisible(true);
			m_RendererPanel.setVisible(true);
			
		} else {
			// Hiding saves the middle position before pushing the divider to its maximum, clears
			// any renderer maximization, and closes group 3.
			m_PrevMiddleLocation = m_MiddlePanel.getDividerLocation();
			m_MiddlePanel.setDividerLocation(m_MaxMiddleLocation);

			if (rendIsMaximized()) {
				m_RendererPanel.setIsMaximized(false);
				m_IsMaximized = false;
			}
			m_PanelFiFo.close(3);
			m_RendPanel.setVisible(false);
		}
	}
	
	@Override
	protected void setDividerLocations() {
		
		m_MinCenterLocation = 0;
		m_MaxCenterLocation = m_CenterPanel.getWidth() - m_DividerSize;
		m_MinLeftLocation = 0;
		m_MaxLeftLocation = m_CenterPanel.getWidth() - 2 * m_DividerSize;
		m_MinLeftCrossLocation = 0;
		m_MaxLeftCrossLocation = m_CenterPanel.getHeight() - m_DividerSize;
		m_MinRightCrossLocation = 0;
		m_MaxRightCrossLocation =m_CenterPanel.getHeight() - m_DividerSize;
		
		// The middle limits are updated only with rendering enabled. Otherwise they keep their old
		// values, 0 unless set before.
		if (m_RendereringEnabled) {
			m_MinMiddleLocation = 0;
			m_MaxMiddleLocation = m_CenterPanel.getHeight() - m_DividerSize;
		} 
	}
	
	private boolean axialIsMaximized() {
		// ALL DIVIDER LOCATIONS MUST BE SET
		boolean maximized = false;
		// Axial counts as maximized when left is at 0 and center at its maximum, and also the
		// middle at its maximum when rendering is enabled. All limits must be current for these
		// exact comparisons to work.
		if (m_LeftPanel.getDividerLocation() == m_MinLeftLocation &&
				m_CenterPanel.getDividerLocation() == m_MaxCenterLocation ) {
			if (m_RendereringEnabled) {
				if (m_MiddlePanel.getDividerLocation() == m_MaxMiddleLocation ) {
					maximized = true;
					RxLogWriter.LOG.debug("axialIsMaximized()");
				}
			} else {
				maximized = true;
			}
		}
		return maximized;
	}
	
	private boolean rendIsMaximized() {
		boolean maximized = false;
		// True when left and middle are both at 0, which is the layout maximizeRenderer produces.
		if (m_LeftPanel.getDividerLocation() == m_MinLeftLocation &&
				m_MiddlePanel.getDividerLocation() == m_MinMiddleLocation) {
				maximized = true;
				RxLogWriter.LOG.debug("rendIsMaximized()");
		}
		return maximized;
	}
	
	private boolean rightPAIsMaximized() {
		boolean maximized = false;
		// True when the left divider and the PAR/CR divider are both at their maximum.
		if (
				m_LeftPanel.getDividerLocation() == m_MaxLeftLocation &&
				m_LeftCrossPanel.getDividerLocation() == m_MaxLeftCrossLocation ) {
			maximized = true;
			RxLogWriter.LOG.debug("rightPAIsMaximized()");
		}
		return maximized;
	}
	
	private boolean rightCrossIsMaximized() {
		boolean maximized = false;
		// True when the left divider is at its maximum and the PAR/CR divider is at 0.
		if (
				m_LeftPanel.getDividerLocation() == m_MaxLeftLocation &&
				m_LeftCrossPanel.getDividerLocation() == m_MinLeftCrossLocation ){
			maximized = true;
			RxLogWriter.LOG.debug("rightCrossIsMaximized()");
		}
		return maximized;
	}
	
	private boolean leftPAIsMaximized() {
		boolean maximized = false;
		// True when the center divider is at 0 and the PAL/CL divider at its maximum.
		if (m_CenterPanel.getDividerLocation() == m_MinCenterLocation &&
				m_RightCrossPanel.getDividerLocation() == m_MaxRightCrossLocation) {
			maximized = true;
				RxLogWriter.LOG.debug("leftPAIsMaximized()");
		}
		return maximized;
	}
	
	private boolean leftCrossIsMaximized() {
		boolean maximized = false;
		// True when the center divider and the PAL/CL divider are both at 0.
		if (m_CenterPanel.getDividerLocation() == m_MinCenterLocation &&
				m_RightCrossPanel.getDividerLocation() == m_MinRightCrossLocation) {
			maximized = true;
			RxLogWriter.LOG.debug("leftCrossIsMaximized()");
		}
		return maximized;
	}
	
	private void setScrollBarVisibleState() {
		// make scroll bars visible by default
		m_PanelSSPAL.setScrollBarVisible(true);
		m_PanelSSL.setScrollBarVisible(true);
		m_PanelSSPAR.setScrollBarVisible(true);
		m_PanelSSR.setScrollBarVisible(true);
		m_PanelAS.setScrollBarVisible(true);
		if (m_RendererPanel != null)
			m_RendererPanel.setVisible(true);
		
		// center divider at minimum: PAR, CR, axial and renderer are hidden
		if (m_CenterPanel.getDividerLocation() == m_MinCenterLocation) {
			m_PanelSSPAR.setScrollBarVisible(false);
			m_PanelSSR.setScrollBarVisible(false);
			m_PanelAS.setScrollBarVisible(false);
			if (m_RendererPanel != null)
				m_RendererPanel.setVisible(false);
		}
		
		// left divider at minimum: PAR and CR are hidden
		if (m_LeftPanel.getDividerLocation() == m_MinLeftLocation) {
			m_PanelSSPAR.setScrollBarVisible(false);
			m_PanelSSR.setScrollBarVisible(false);
		}
		
		// center divider at maximum: PAL and CL are hidden
		if (m_CenterPanel.getDividerLocation() == m_MaxCenterLocation) {
			m_PanelSSPAL.setScrollBarVisible(false);
			m_PanelSSL.setScrollBarVisible(false);
		}
			
		// cross divider at minimum: upper PA panel is hidden
		if (m_RightCrossPanel.getDividerLocation() == m_MinRightCrossLocation) {
			m_PanelSSPAL.setScrollBarVisible(false);
		}
		if (m_LeftCrossPanel.getDividerLocation() == m_MinLeftCrossLocation) {
			m_PanelSSPAR.setScrollBarVisible(false);
		}
				
		// cross divider at maximum: lower cross panel is hidden
		if (m_RightCrossPanel.getDividerLocation() == m_MaxRightCrossLocation) {
			m_PanelSSL.setScrollBarVisible(false);
		}
		if (m_LeftCrossPanel.getDividerLocation() == m_MaxLeftCrossLocation) {
			m_PanelSSR.setScrollBarVisible(false);
		}
	}
	
	@Override
	protected void setPrintablePanels() {
		
		// A group is added only for a region that is not collapsed, and setupDialog runs only
		// after all groups are in.
		m_ViewSaveDlg.setActionController(m_Controller);
		
		if (!m_PanelSSPAR.panelsCleared() && m_LeftPanel.getDividerLocation() != m_MinLeftLocation) {			
			if (m_LeftCrossPanel.getDividerLocation() != m_MinLeftCrossLocation) {
				m_ViewSaveDlg.addPanelGroup(m_PanelSSPAR.getVisiblePanels(), m_PanelSSPAR.getRowCnt(), true, false, false, false);
			}
			if (m_LeftCrossPanel.getDividerLocation() != m_MaxLeftCrossLocation) {
				m_ViewSaveDlg.addPanelGroup(m_PanelSSR.getVisiblePanels(), m_PanelSSR.getRowCnt(), false, false, false, false);
			}
		}
		
		// The PAL and CL groups also need more than the divider size plus 2 pixels between the
		// center and left dividers. With a divider of 8, center 800 and left 795 leave a gap of 5,
		// so they are skipped.
		if (!m_PanelSSPAL.panelsCleared() && m_LeftPanel.getDividerLocation() != m_MaxLeftLocation &&
				m_CenterPanel.getDividerLocation() != m_MinCenterLocation &&
				(m_CenterPanel.getDividerLocation() - m_LeftPanel.getDividerLocation() > m_DividerSize + 2)) {
			if (m_RightCrossPanel.getDividerLocation() != m_MinRightCrossLocation) {
				m_ViewSaveDlg.addPanelGroup(m_PanelSSPAL.getVisiblePanels(), m_PanelSSPAL.getRowCnt(), true, false, false, false);
			}
			if (m_RightCrossPanel.getDividerLocation() != m_MaxRightCrossLocation) {
				m_ViewSaveDlg.addPanelGroup(m_PanelSSL.getVisiblePanels(), m_PanelSSL.getRowCnt(), false, false, false, false);
			}
		}
		
		if (m_CenterPanel.getDividerLocation() != m_MaxCenterLocation) {
			// Axial is printable unless the renderer has collapsed it with the middle divider at
			// 0. The renderer is printable unless the middle divider is at its maximum.
			if (m_RendererPanel == null || (m_RendererPanel != null && m_MiddlePanel.getDividerLocation() != m_MinMiddleLocation)) {
				m_ViewSaveDlg.addPanelGroup(m_PanelAS.getVisiblePanels(), 1, true, false, false, false);
			}
			if (m_RendererPanel != null &&  m_MiddlePanel.getDividerLocation() != m_MaxMiddleLocation) {
				IPrintablePanel[] rendpanel = { m_RendererPanel };
				m_ViewSaveDlg.addPanelGroup(rendpanel, 1, false, false, true, false);
			}
		}
		
		m_ViewSaveDlg.setupDialog();
	}
	
	public void hideSubmodule() {
		
	}
	
	public void showSubmodule() {
		
	}

	@Override
	protected List<AbstractButton> getAdditionalRendButtons() {
		
		// Collections.emptyList is immutable, so callers cannot add buttons to the returned list.
		return Collections.emptyList();
	}
}
