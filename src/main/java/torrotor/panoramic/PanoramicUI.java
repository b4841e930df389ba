/*
 * Builds and drives the panoramic workspace of a 3D image module. A vertical split holds the PS
 * and PA scroll panels in its upper half and the PP panel in its lower half, with a 3D renderer
 * beside PP when a renderer panel exists. A side control panel holds collapsible tool sections
 * managed by a PanelFiFo. The class turns mode and slice events from the ActionController and
 * image events from the ImageController into divider moves, combo and slider updates, and
 * generation-state switches. getViewAttributes writes saved views as numbered ViewAttrib records
 * per submodule key, and setView reads them back while generation is paused. Divider locations of
 * the three split panes serve as layout state: helpers compare them with stored min and max
 * locations to decide which panel counts as maximized, which scroll bars show and which panels are
 * printable.
 */
package torrotor.panoramic;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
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

import belsatec.imodule.RxCommandExecutor;
import belsatec.imodule.RxCommandKey;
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
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.RenderMode;
import torrotor.ui.SlicePanel;
import torrotor.ui.SliceViewOptions;

import vallanix.tools.LoginDialog;

import cyrerex.LAFConstants;

import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;

import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.types.CView3d;
import sellemex.types_3d.Constant3D;
import sellemex.types_3d.Model2D;
import sellemex.typesg.View3d;
import sellemex.typesg.ViewAttrib;

/******************************************************************************
 * PanoramicUI
 * 
 * panoramic Voxel - Tracer, panoramic Interface
 * 
 *
 *****************************************************************************/
public class PanoramicUI extends AbstractUI implements ActionModeChangeListener, 
													   ModuleChangeListener, 
													   SliceChangeListener
{
	private static final long serialVersionUID = 1L;
    
    private ScrollPanel m_PanelAS; // axial scrollpanel
    private ScrollPanel m_PanelSS; // sagittal scrollpanel
    private PanoramicScrollPanel m_PanelPS; // panoramic scrollpanel

    private JPanel m_PanelR; // renderer panel
    
    /**
     * Divider listeners for the three split panes are built only when a renderer panel exists and
     * are attached in setSizes. After a divider moves, each one resyncs the maximize buttons, the
     * show-renderer button and the scroll bar visibility.
     */
    private PropertyChangeListener m_UpperPanelListener;
    private PropertyChangeListener m_LowerPanelListener;
    private PropertyChangeListener m_CenterPanelListener;

    private JPanel m_BufferPanelLeft; // left buffer panel
    private JPanel m_BufferPanelRight; // right buffer panel
    private JPanel m_PanPanel; // Panel specific to Panoramic UI

	private JPanel m_PanLabelPanel; // Panel specific to Panoramic UI

    // 3D Renderer panel states
    protected boolean bPanoramicRenderSlidersOn = false;

    /**
     * The PanelFiFo must exist before createGUI, which registers each collapsible control section
     * into it. Local settings for the secondary module are loaded only after the whole GUI and its
     * listeners are in place.
     */
    public PanoramicUI(Frame owner, boolean enableRenderer, RendererPanelRT rendererPanel,
                        Img3DModule img3DModule, ImageController imageController,
                        ActionController actionController)
    {
        super(owner, imageController.getPanoramicOrientations(), enableRenderer, rendererPanel,
                img3DModule, imageController, actionController);

        m_PanelFiFo = new PanelFiFo(true);

        this.createGUI();

        img3DModule.loadSecondaryModuleLocalSettings();
    }

    /**
     * The key "P" identifies this UI to the controllers; listener registration, generation-state
     * switches and the names of saved views all use it.
     */
    public String getUIKey() { return "P"; }

    /**
     * Collects the view state as ViewAttrib records keyed by attribute id and submodule key: 2 and
     * 3 the data range, 4 thickness, 5 distance, 6 panel count and 7 row count for PA, PS and PP,
     * 1 the current curve id, and 30 and 31 the auto-adjust and autofocus flags as 1 or 0. Sharpen
     * (22) is written only when non-zero; renderer values (11 to 21 and 27) only when
     * includeRenderer is set and a renderer exists. setView reads these same ids back, so both
     * methods must change together.
     */
    public LinkedList<ViewAttrib> getViewAttributes(int viewId, boolean includeRenderer)
    {
        LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();

        ViewAttrib viewAttr = createViewAttrib(viewId, 2, getUIKey(), m_Controller.getDataRangeMin(getUIKey()));
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 3, getUIKey(), m_Controller.getDataRangeMax(getUIKey()));
        attributes.add(viewAttr);

        // axial and sagittal thickness and distance
		viewAttr = createViewAttrib(viewId, 4, "PA", Double.valueOf(m_DecimalFormat.format(m_Controller.getThickness("PA"))).doubleValue());
        attributes.add(viewAttr);
		// Each double goes through m_DecimalFormat and back through Double.valueOf, so the stored
		// value is rounded to that format's precision rather than being the raw controller value.
		viewAttr = createViewAttrib(viewId, 5, "PA", Double.valueOf(m_DecimalFormat.format(m_Controller.getDistance("PA"))).doubleValue());
        attributes.add(viewAttr);

		viewAttr = createViewAttrib(viewId, 4, "PS", Double.valueOf(m_DecimalFormat.format(m_Controller.getThickness("PS"))).doubleValue());
        attributes.add(viewAttr);
		viewAttr = createViewAttrib(viewId, 5, "PS", Double.valueOf(m_DecimalFormat.format(m_Controller.getDistance("PS"))).doubleValue());
        attributes.add(viewAttr);

        // panoramic curve, thickness and distance
		viewAttr = createViewAttrib(viewId, 1, "PP", m_Controller.getCurrentPanoramicId(getUIKey()));
        attributes.add(viewAttr);			
		viewAttr = createViewAttrib(viewId, 4, "PP", Double.valueOf(m_DecimalFormat.format(m_Controller.getThickness("PP"))).doubleValue());
        attributes.add(viewAttr);
		viewAttr = createViewAttrib(viewId, 5, "PP", Double.valueOf(m_DecimalFormat.format(m_Controller.getDistance("PP"))).doubleValue());
        attributes.add(viewAttr);
		
        // axial, sagittal, panoramic grid sizes 
		viewAttr = createViewAttrib(viewId, 6, "PA", m_PanelAS.getPanelCnt());
        attributes.add(viewAttr);
		// Panel count and row count are stored rather than a column count; setView recovers the
		// other grid dimension as panelCnt/rowCnt.
		viewAttr = createViewAttrib(viewId, 7, "PA", m_PanelAS.getRowCnt());
        attributes.add(viewAttr);
        
   		viewAttr = createViewAttrib(viewId, 6, "PS", m_PanelSS.getPanelCnt());
        attributes.add(viewAttr);
		viewAttr = createViewAttrib(viewId, 7, "PS", m_PanelSS.getRowCnt());
        attributes.add(viewAttr);

   		viewAttr = createViewAttrib(viewId, 6, "PP", m_PanelPS.getPanelCnt());
        attributes.add(viewAttr);
		viewAttr = createViewAttrib(viewId, 7, "PP", m_PanelPS.getRowCnt());
		attributes.add(viewAttr);

		//auto adjusting
		viewAttr = createViewAttrib(viewId, 30, "PP", m_Controller.getPanoramicAutoAdjust(getUIKey()) ? 1 : 0);
        attributes.add(viewAttr);

		//autofocusing
		viewAttr = createViewAttrib(viewId, 31, "PP", m_Controller.getPanoramicAutofocus(getUIKey()) ? 1 : 0);
        attributes.add(viewAttr);
		
	    // sharpen value, only when set
        if (m_ImageController.getSharpen() != 0)
        {
            // A zero sharpen writes no record. setView treats a missing id 22 as sharpen 0, so
            // both cases restore the same value.
            viewAttr = createViewAttrib(viewId, 22, getUIKey(), m_ImageController.getSharpen());
            attributes.add(viewAttr);
        }

		// add renderer attributes
		if (includeRenderer && (m_RendererPanel != null))
		{
			// Renderer values are stored under this UI's key, and only index 0 of threshold and
			// transparency is saved.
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

			// The translation vector is split into three scalar records, 19, 20 and 21, which
			// setView reassembles into a new Vector3d in the same x, y, z order.
			Vector3d translation = m_ImageController.getRendTranslation();
			viewAttr = createViewAttrib(viewId, 19, getUIKey(), translation.x);
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 20, getUIKey(), translation.y);
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 21, getUIKey(), translation.z);
			attributes.add(viewAttr);
		}

        // add submodule specific attributes
        String moduleKeys[] = {"PP","PS","PA"};
        // Per-panel sub-view attributes of PP, PS and PA are appended after all main records.
        attributes.addAll(getViewSubAttributes(viewId, moduleKeys));

        return attributes;
    }

    /**
     * Builds the layout in a fixed order: listener registration, the PS/PA split, the PP panel,
     * optional renderer wiring, the center split, the buffer panels, then the control sections,
     * slider listeners and default values. The split panes must exist before the divider listeners
     * that read them are created. The PanelFiFo indices used here (0 adjust, 1 annotations, 2
     * panoramics, 3 rendering, 4 object browser) are the ones open and close refer to elsewhere.
     */
    private void createGUI()
    {
        this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setBackground(LAFConstants.PANEL_BACKGROUND_DARK);

        // register this UI for mode and slice changes
        m_Controller.addModeChangeListener(getUIKey(), this);
        m_Controller.addSliceChangeListener(getUIKey(), this);

        // create Scroll Panes
        m_PanelSS = new ScrollPanel(this, m_ImageController, m_Controller, "PS");
        // Each scroll panel is registered as a slice listener under the same UI key as this class,
        // so one slice event from the controller reaches this UI and all three panels.
        m_Controller.addSliceChangeListener(getUIKey(), m_PanelSS);
        m_PanelAS = new ScrollPanel(this, m_ImageController, m_Controller, "PA");
        m_Controller.addSliceChangeListener(getUIKey(), m_PanelAS);

        // m_UpperPanel puts PS on the left and PA on the right. axialIsMaximized and
        // sagittalIsMaximized depend on that order: a divider at its minimum leaves only PA
        // visible, and one at its maximum leaves only PS.
        m_UpperPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_PanelSS, m_PanelAS);
        m_UpperPanel.setOneTouchExpandable(true);
        m_UpperPanel.setDividerLocation(0.5);
        m_UpperPanel.setDividerSize(m_DividerSize);
        m_UpperPanel.setBorder(null);

        m_PanelPS = new PanoramicScrollPanel(m_ImageController, this, m_Controller, "PP");
        m_Controller.addSliceChangeListener(getUIKey(), m_PanelPS);

        // m_RendereringEnabled only controls event wiring; the renderer layout further down
        // depends only on m_RendererPanel being non-null.
        if (m_RendereringEnabled)
        {
			try 
			{
				// Loading the Canvas3D class first acts as a probe for Java3D. If it is missing,
				// the Throwable (such as ClassNotFoundException or NoClassDefFoundError) is logged
				// and the renderer gets no slice, mode, annotation or image events, while the rest
				// of the UI still builds.
				Class.forName("javax.media.j3d.Canvas3D");

				m_Controller.addSliceChangeListener(getUIKey(), m_RendererPanel);
				m_Controller.addModeChangeListener(getUIKey(), m_RendererPanel);
				m_Controller.addAnnotationChangeListener(getUIKey(), m_RendererPanel);
				m_ImageController.addImageChangeListener(m_RendererPanel);
			} 
			catch (Throwable t) 
			{
				RxLogWriter.LOG.debug("Java3D Init Error");
				RxLogWriter.LOG.error(t);
			}


        }
        
        // create the renderer panel and add the split pane for lower
        if (m_RendererPanel != null)
        {
            // Restore action for the renderer's maximize button. It puts all three dividers back
            // to their saved locations, then switches generation for "P" on through invokeLater,
            // so that happens only after the events already queued, such as those from the divider
            // moves, are processed.
            m_ActionRestore = new AbstractAction()
            {
                public void actionPerformed(ActionEvent e)
                {
                    restore();
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            m_Controller.setGenerationState("P", true);
                        }
                    });
                }
            };
            // Maximize action. It saves the current center and lower divider locations for
            // restore, then moves both dividers to their minimum so only the renderer remains,
            // which is the layout rendIsMaximized tests for. It opens section 3 and sizes the
            // canvas to a square of the center height minus 8; for example, 900 gives 892×892.
            // While m_IsMaximized is set, further clicks do nothing.
            m_ActionMaxR = new AbstractAction()
            {
                public void actionPerformed(ActionEvent e)
                {
                    if (!m_IsMaximized)
                    {
                        m_IsMaximized = true;
                        m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
                        m_PrevLowerLocation = m_LowerPanel.getDividerLocation();
                        m_CenterPanel.setDividerLocation(m_MinCenterLocation);
                        m_LowerPanel.setDividerLocation(m_MinLowerLocation);
                        m_RendererPanel.setIsMaximized(true);
                        m_PanelFiFo.open(3);
                        m_RendererPanel.setVisible(true);
                        int max = m_CenterPanel.getHeight() - 8;
                        m_RendererPanel.setCanvasSize(new Dimension(max, max));
                        m_ShowRendButton.setSelected(true);
                    }
                }
            };

            m_PanelR = createRendPanel(false);

			m_LowerPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_PanelPS, m_PanelR);
			// Zero minimum and maximum sizes on the renderer side let the lower divider travel to
			// either end, so the renderer side can collapse completely.
			m_LowerPanel.getRightComponent().setMaximumSize (new Dimension(0, 0));
			m_LowerPanel.getRightComponent().setMinimumSize (new Dimension(0, 0));
			m_LowerPanel.setOneTouchExpandable(true);
			m_LowerPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
			m_LowerPanel.setDividerLocation(0.5);
			m_LowerPanel.setDividerSize(m_DividerSize);

            // create a complete split pane
            m_CenterPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_UpperPanel, m_LowerPanel);

            // Only one of the PS and PA maximize buttons can end up set: both are cleared first,
            // then the one whose layout matches the current dividers is set again.
            m_UpperPanelListener = new PropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent event)
                {
                    m_PanelSS.setMaximizeButtonState(false);
                    m_PanelAS.setMaximizeButtonState(false);
                    if (axialIsMaximized())
                        m_PanelAS.setMaximizeButtonState(true);
                    else if (sagittalIsMaximized())
                        m_PanelSS.setMaximizeButtonState(true);

                    setScrollBarVisibleState();
                }
            };
            // Any move of the lower divider first clears the renderer maximize state. The new
            // location then decides whether the renderer side counts as collapsed or visible, and
            // the maximize state is re-derived from both dividers.
            m_LowerPanelListener = new PropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent event)
                {
                    m_PanelPS.setMaximizeButtonState(false);
                    m_RendererPanel.setIsMaximized(false);
                    m_IsMaximized = false;
                    if (m_LowerPanel.getDividerLocation() > (m_MaxLowerLocation-50)) // a divider close to the maximum is treated as collapsed
                    {
                    	// Snaps a near-collapsed divider to exactly m_MaxLowerLocation so later
                    	// equality tests match; for example, with a maximum of 900, a drop at 860
                    	// (more than 850) becomes 900. Setting a different location fires this
                    	// listener again. On that second pass the location already equals the
                    	// maximum, so the inner check stops any further recursion.
                    	if(m_LowerPanel.getDividerLocation() != m_MaxLowerLocation)
                    		m_LowerPanel.setDividerLocation(m_MaxLowerLocation);
                        m_ShowRendButton.setSelected(false);
                        if (panoramicIsMaximized())
                        {
                            m_PanelPS.setMaximizeButtonState(true);
                        }
                    }
                    else
                    {
                        // The renderer is shown again only if the center divider is not at its
                        // maximum, where the whole lower half is hidden.
                        if (m_CenterPanel.getDividerLocation() != m_MaxCenterLocation)
                        {
                            m_ShowRendButton.setSelected(true);
                            m_RendererPanel.setVisible(true);
                        }

                        if (rendIsMaximized())
                        {
                            m_RendererPanel.setIsMaximized(true);
                            m_IsMaximized = true;
                        }
                    }

                    setScrollBarVisibleState();
                }
            };
            // Does for the vertical divider what the lower listener does for the horizontal one.
            // At m_MaxCenterLocation the lower half is hidden, so the show-renderer button is
            // cleared. Otherwise the PP or renderer maximize state is recomputed from both
            // dividers.
            m_CenterPanelListener = new PropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent event)
                {
                    m_PanelPS.setMaximizeButtonState(false);
                    m_RendererPanel.setIsMaximized(false);
                    m_IsMaximized = false;
                    if (m_CenterPanel.getDividerLocation() == m_MaxCenterLocation)
                    {
                        m_ShowRendButton.setSelected(false);
                    }
                    else
                    {
                        if (m_LowerPanel.getDividerLocation() != m_MaxLowerLocation)
                        {
                            m_ShowRendButton.setSelected(true);
                        }

                        if (panoramicIsMaximized())
                        {
                            m_PanelPS.setMaximizeButtonState(true);
                        }
                        else if (rendIsMaximized())
                        {
                            m_RendererPanel.setIsMaximized(true);
                            m_IsMaximized = true;
                        }
                    }

                    setScrollBarVisibleState();
                }
            };
        }
        else
        {
            // Without a renderer, the lower half is the PP panel alone, m_LowerPanel stays null
            // and no divider listeners are created.
            m_CenterPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_UpperPanel, m_PanelPS);
        }

        m_CenterPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        m_CenterPanel.setOneTouchExpandable(true);
        m_CenterPanel.setDividerLocation(0.5);
        m_CenterPanel.setDividerSize(m_DividerSize);

		// create the two buffer panels
		m_BufferPanelLeft = PanelFactory.createEmptyPanel(0);
        m_BufferPanelLeft.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);    
        m_BufferPanelRight = PanelFactory.createEmptyPanel(0);
        m_BufferPanelRight.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        
        // add the two buffer panels and the split panel to the main window
		this.add(m_BufferPanelLeft);
        // The center split sits between the two empty buffer panels in the X-axis BoxLayout set at
        // the start of this method.
        this.add(m_CenterPanel);
		this.add(m_BufferPanelRight);
		
        // create the main control panel
        m_ControlPanel = PanelFactory.createEmptyPanel(1);
        m_ControlPanel.setBackground(LAFConstants.grey7);
        Border inner = new RoundedBorder(10, 1.5f, LAFConstants.TOOLBAR_BORDER_DARK);
        Border outer = BorderFactory.createEmptyBorder(0, 3, 0, 2);
        m_ControlPanel.setBorder(BorderFactory.createCompoundBorder(outer, inner));
        // The control panel is handed to the 3D module under this UI's key and registered as the
        // main panoramic toolbar.
        m_Img3DModule.setControlPanel(getUIKey(), m_ControlPanel);
        RomexisToolBar.registerMainToolBar(m_ControlPanel,
                                    RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_PANORAMIC,
                                    "3D Panoramic");

        // create the adjust panel
        m_AdjustPanel = createAdjustPanel();
        // The wrapped strut panel replaces the original reference, so visibility checks and
        // PanelFiFo operations act on the wrapper.
        m_AdjustPanel = UITools.wrapInStrutPanel(m_AdjustPanel);

        m_AdjustLabelPanel =
            getExpandLabelPanel(ResImg3D.L_ADJUST, true);
        // Clicking a section label toggles its PanelFiFo slot. An open section closes; a closed
        // one opens only while an image is available, so sections stay shut on an empty module.
        // Sections 1, 2 and 3 below use the same pattern with their own index.
        m_AdjustLabelPanel.addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent me)
            {
                if (m_AdjustPanel.isVisible())
                    m_PanelFiFo.close(0);
                else if (m_ImageController.imageAvailable())
                    m_PanelFiFo.open(0);
            }
        });
        m_PanelFiFo.addElement(0, m_AdjustPanel, m_AdjustLabelPanel, 18, false);
        m_AdjustPanel.setVisible(false);
        // Each section adds its label, its panel and a 2-pixel strut in that order, so the order
        // of these blocks is the top-to-bottom order of the control panel.
        m_ControlPanel.add(m_AdjustLabelPanel);
        m_ControlPanel.add(m_AdjustPanel);
        m_ControlPanel.add(Box.createVerticalStrut(2));

        // create the annotations panel
        m_AnnotationsPanel = createAnnotationToolPanel(RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_PANORAMIC, 
                                                    RomexisToolBar.TOOLBAR_SUB_3DIMAGING_PANORAMIC_S2);
        m_AnnotationsPanel = UITools.wrapInStrutPanel(m_AnnotationsPanel);

        m_ToolsLabelPanel =
            getExpandLabelPanel(ResImg.L_ANNOTATION, true);
        m_ToolsLabelPanel.addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent me)
            {
                if (m_AnnotationsPanel.isVisible())
                {
                    m_PanelFiFo.close(1);
                }
                else if (m_ImageController.imageAvailable())
                {
                    m_PanelFiFo.open(1);
                }
            }
        });
        m_PanelFiFo.addElement(1, m_AnnotationsPanel, m_ToolsLabelPanel, 18, false);
        m_AnnotationsPanel.setVisible(false);
        m_ControlPanel.add(m_ToolsLabelPanel);
        m_ControlPanel.add(m_AnnotationsPanel);
        m_ControlPanel.add(Box.createVerticalStrut(2));

        // create the panoramics panel

		m_PanLabelPanel = getExpandLabelPanel(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL) ? ResImg3D.L_CURVED_REF : ResImg3D.L_PANORAMIC, false);
		// Only the label text depends on the medical-mode property; the panel built here is the
		// same in both cases.
		m_PanPanel = createPanoramicPanel(RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_PANORAMIC, RomexisToolBar.TOOLBAR_SUB_3DIMAGING_PANORAMIC_S3);

		m_PanPanel = UITools.wrapInStrutPanel(m_PanPanel);
		m_PanPanel.setVisible(false);
		m_PanLabelPanel.addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent me)
			{
				if (m_PanPanel.isVisible())
				{
					m_PanelFiFo.close(2);
				}
				else if (m_ImageController.imageAvailable())
				{
					m_PanelFiFo.open(2);
				}
			}
		});
		m_PanelFiFo.addElement(2, m_PanPanel, m_PanLabelPanel, 18, false);
		m_ControlPanel.add(m_PanLabelPanel);
		m_ControlPanel.add(m_PanPanel);
		m_ControlPanel.add(Box.createVerticalStrut(2));
		
         // create the 3d rendering panel
        if (m_RendererPanel != null)
        {    
            // The rendering section exists only with a renderer. Its settings combo and a 2-pixel
            // strut are inserted at the top of the control panel before it is wrapped.
            m_RendLabelPanel = getExpandLabelPanel(ResImg3D.L_3D_RENDERING, true);

            m_RendPanel = createRendCntlPanel(false);

            m_RendSettingsSelectionPanel = createRendSettingsSelectionCombo();
            	
            m_RendPanel.add(m_RendSettingsSelectionPanel, 0);
            m_RendPanel.add(Box.createVerticalStrut(2), 1);

            m_RendPanel = UITools.wrapInStrutPanel(m_RendPanel);

            m_RendLabelPanel.addMouseListener(new MouseAdapter()
            {
                public void mousePressed(MouseEvent me)
                {
                    if (m_RendPanel.isVisible())
                        m_PanelFiFo.close(3);
                    else if (m_ImageController.imageAvailable())
                        m_PanelFiFo.open(3);
                }
            });
            m_PanelFiFo.addElement(3, m_RendPanel, m_RendLabelPanel, 18, false);
 
            m_ControlPanel.add(m_RendLabelPanel);
            m_ControlPanel.add(m_RendPanel);
            m_ControlPanel.add(Box.createVerticalStrut(2));
        }

        // this method does all the button/menu/checkbox setup stuff
        addObjectBrowserGroup(4);

        // add listeners for control sliders
		m_WindowSliderChangeListener = new ChangeListener(){
		    // The window and level listeners each read their own slider through its label update
		    // and take the other value from the ImageController. Each lookup-table rebuild
		    // therefore uses the newest value of the moved slider and the current value of the
		    // other.
		    public void stateChanged(ChangeEvent e) {
			    int window = updateWindowLabel();
			    int level = m_ImageController.getLevelValue();
                m_ImageController.updateLookupTable(window, level);
                m_ImageController.lookupTableChanged();
		    }
		};
		m_WindowSlider.addChangeListener(m_WindowSliderChangeListener);

        m_LevelSliderChangeListener = new ChangeListener()
        {
		    public void stateChanged(ChangeEvent e) {
			    int level = updateLevelLabel();
			    int window = m_ImageController.getWindowValue();
                m_ImageController.updateLookupTable(window, level);
                m_ImageController.lookupTableChanged();
		    }
		};
        m_LevelSlider.addChangeListener(m_LevelSliderChangeListener);

        m_SharpenSliderChangeListener = new ChangeListener()
        {
			public void stateChanged(ChangeEvent e)
			{
				int sharpen = updateSharpenLabel();
                m_ImageController.setSharpen(sharpen);
                m_ImageController.lookupTableChanged();
			}
		};
        m_SharpenSlider.addChangeListener(m_SharpenSliderChangeListener);

        // set default values
        setWindow(m_ImageController.getDefaultWindow()/16);
        // Default values reach the sliders divided by 16 with integer division; for example, 4000
        // and 4010 both give 250. imageChangePerformed applies the same scaling when values come
        // back from the ImageController.
        setLevel(m_ImageController.getDefaultLevel()/16);
        setSharpen(m_ImageController.getDefaultSharpen());

        // limit the control panels to the module height
        Dimension dim = m_Img3DModule.getMaxSize();
        int height = dim.height;
        // The PanelFiFo is capped at the module's maximum height; setSizes repeats this whenever
        // sizes are recomputed.
        m_PanelFiFo.setMaxSize(height);

        // set panoramic toolbar view zoom to true
        m_Controller.setZoomMode(getUIKey(), true);

        registerCommands();
    }
    
	/******************************************************************************
	 * openDefaultPanels
	 * 
	 *****************************************************************************/
	public void openDefaultPanels()
	{
		// Opens the sections from 4 down to 0, so section 0 is opened last. Section 3 is
		// registered only when a renderer exists.
		m_PanelFiFo.open(4);
		m_PanelFiFo.open(3);
		m_PanelFiFo.open(2);
		m_PanelFiFo.open(1);
		m_PanelFiFo.open(0);
	}

    /** resetView
    * restores the entire UI to the default view
    */
    public void resetView()
    {
        // turn off everything
        m_Controller.setGenerationState(getUIKey(), false);

        // restore the cube
        m_Orientations[0].resetView(true);
        // The cube orientation is reset and announced with cubeTurned while generation is off,
        // before the renderer, grey levels and controller data are reset.
        m_Orientations[0].cubeTurned(true);

        // restore rendering
        if (m_RendererPanel != null)
        {
			m_RendererPanel.resetCropRawImage();
            m_ImageController.setDefaultRendValues(0);
            updateRendSliderValues();
            updateRendValues();
            m_RendererPanel.updateViewOperations();
        }
        m_ImageController.setDefaultLevels();
        // By the mapping used in imageChangePerformed and sliceChangePerformed, combo index i
        // means a thickness of i+1 voxels, so index 2 selects 3.
        m_ComboResample.setSelectedIndex(2);

        // reset the data in each of the controllers
        m_Controller.setDefaultView(getUIKey());
        
        // default thickness, distance and grid size
		setDefaultThicknessValues("PA");
		setDefaultThicknessValues("PS");
		setDefaultThicknessValues("PP");
		setDefaultDistanceValues("PA");
		setDefaultDistanceValues("PS");
		setDefaultDistanceValues("PP");
			
        setDefaultGridSize("PA");
        setDefaultGridSize("PS");
        setDefaultGridSize("PP");

		// set the zoom/pan mode
		m_Controller.setZoomMode(getUIKey(), true);

        // show overlay
        m_Controller.showOverlay(getUIKey(), true);
        m_ButtonShowOLns.setSelected(true);

        // set the mouse zoom mode and the generation state
        m_ButtonZoom.setSelected(true);
        // Generation returns to m_Selected only after all defaults are set, so it stays off when
        // this UI is not the current module.
        m_Controller.setGenerationState(getUIKey(), m_Selected);
        
        // set the mouse to mode editCube
        m_EditCubeButton.setSelected(true);
        m_Controller.setCubeEditMode(getUIKey(), true, 0);
    }

    /**
     * Uses only the Z-direction cross orientation of the explorer view. Its X, Y and Z base
     * vectors and its center become cube 0's orientation, and cubeTurned(true) propagates the
     * change.
     */
    public void setViewFromExplorer(CrossCubeOrientation orient)
    {
        CrossCubeOrientation.CrossOrientation crossOrient = orient.getOrientation(CubeOrientation.DIR_Z);
        m_Orientations[0].setOrientation( 
        					crossOrient.getBaseVec(CubeOrientation.DIR_X), 
        					crossOrient.getBaseVec(CubeOrientation.DIR_Y), 
        					crossOrient.getBaseVec(CubeOrientation.DIR_Z), 
        					crossOrient.getCenter(), 
        					true 
        				); 
        m_Orientations[0].cubeTurned(true);
    }

    public Model2D getCurrentModel2D()
    {
        return m_CurrentModel2D;
    }

    /**
     * Deletes the saved view linked to the current 2D model, looked up by the model's annotation
     * number. Nothing happens when there is no current model or when its viewType() is false.
     */
    public void deleteCurrentModel2D()
    {
        if (m_CurrentModel2D != null)
        {
            if (m_CurrentModel2D.viewType() == true)
            {
                CView3d view = m_Controller.getView(getUIKey(), m_CurrentModel2D.getAnnotationNumber());
                deleteView(view);
            }
        }
    }

    /**
     * Applies a stored CView3d in a fixed order: orientation, then grey levels (except for type 4
     * views), then submodule values chosen by view type, then slice positions. Generation stays
     * off for the whole update and returns to m_Selected only when adjustGenerationState is set,
     * so callers such as setStoredValues can keep it off. An exception from a missing record is
     * logged, and for a type 4 view the user also gets an error dialog.
     */
    public void setView(int cubeId,
                        CView3d cview,
                        boolean adjustGenerationState,
                        boolean setsliders)
    {
        // views without attributes are ignored
        if (cview.getViewAttributes().size() == 0)
        {
            // A view without attributes returns before generation is touched, so the current state
            // and generation stay unchanged.
            return;
        }

        View3d view = cview.getView3d();

		// tell the generation thread to stand fast
		m_Controller.setGenerationState(getUIKey(), false);

		// set the new orientation (stored in the CView3d)
        m_Orientations[0].setView(cview);
        m_Orientations[0].cubeTurned(true);

		// first the greylevels
        int type = Integer.valueOf(view.getViewType()).intValue();
        // Type 4 views skip gamma, window, level and sharpen and keep the current grey levels.
        if (type != 4)
        {
            // set Gamma
            double gamma = view.getViewGamma();
            // A gamma of zero or below is not set here, but it is still passed to
            // updateLookupTable below.
            if (gamma > 0)
            {
                m_ImageController.setGammaValue(view.getViewGamma());
            }

            // set window, level, and sharpen value
            int level = view.getViewLevel();
            int window = view.getViewWindow();
            ViewAttrib viewAttr = cview.getViewAttribute(22, getUIKey());
            int sharpen = 0;
            if (viewAttr != null)
            {
                sharpen = viewAttr.getIntValue();
            }

            // The lookup table spans level ± window/2; for example, level 1000 and window 400 give
            // 800 to 1200, and integer division drops the half of an odd window. Negative level or
            // window values are only logged, and nothing is applied when setsliders is false.
            if (setsliders && level >= 0 && window >= 0)
            {
                m_ImageController.updateLookupTable(level - window/2, level + window/2, gamma);
                m_ImageController.setSharpen(sharpen);
                m_ImageController.lookupTableChanged();
            }
            else if (setsliders)
                RxLogWriter.LOG.debug("VoxelCubeUI:setView:View has bad level and window values");
        }
		
		
		// now the settings of the submodules
        try
        {
        	// The view name is split on ':'. Only type 4 views use the parts, taking the submodule
        	// key from sp[1].
        	String[] sp = view.getViewName().split(":");
            // Types 3, 1 and 7 restore every submodule. Except where a null check is made, each
            // record read here is required. A missing one throws a NullPointerException that the
            // outer catch logs, leaving all later values, including slice positions, unset.
            if (type == 3 || type == 1 || type == 7)
            {
				ViewAttrib viewAttrib = cview.getViewAttribute(1);
				m_Controller.setCurrentPanoramicCurve(getUIKey(), viewAttrib.getStringValue());

				viewAttrib = cview.getViewAttribute(4, "PP");
                m_Controller.adjustPanoramaThickness(viewAttrib.getDoubleValue(), false, "PP");

				// set the data range
				viewAttrib = cview.getViewAttribute(2);
				int min = viewAttrib.getIntValue();
				viewAttrib = cview.getViewAttribute(3);
				int max = viewAttrib.getIntValue();
                m_Controller.setDataRange(getUIKey(), min, max);

				// The PA distance is the only main record in this branch that may be absent
				// without aborting the restore.
				viewAttrib = cview.getViewAttribute(5, "PA");
				if (viewAttrib != null)
					m_Controller.adjustDistance(viewAttrib.getDoubleValue(), false, "PA");
				
				viewAttrib = cview.getViewAttribute(5, "PS");
                m_Controller.adjustDistance(viewAttrib.getDoubleValue(), false, "PS");
                
				viewAttrib = cview.getViewAttribute(5, "PP");
                m_Controller.adjustDistance(viewAttrib.getDoubleValue(), false, "PP");
                
				viewAttrib = cview.getViewAttribute(4, "PA");
                m_Controller.adjustThickness(viewAttrib.getDoubleValue(), false, "PA");

				viewAttrib = cview.getViewAttribute(4, "PS");
                m_Controller.adjustThickness(viewAttrib.getDoubleValue(), false, "PS");

				viewAttrib = cview.getViewAttribute(6, "PP");
				int panelCnt = viewAttrib.getIntValue();
				viewAttrib = cview.getViewAttribute(7, "PP");
				int rowCnt = viewAttrib.getIntValue();
                // Grids are restored as setGridSize(panelCnt/rowCnt, rowCnt, true); for example, 6
                // panels in 2 rows gives setGridSize(3, 2, true).
                m_PanelPS.setGridSize(panelCnt/rowCnt,rowCnt, true);
				
				// autoopt on/off
				viewAttrib = cview.getViewAttribute(30, "PP");
                // A missing auto-adjust record turns auto adjust off instead of keeping the
                // current setting.
                m_Controller.setPanoramicAutoAdjust(getUIKey(), (viewAttrib != null) && ( viewAttrib.getIntValue() != 0) );				
                // A missing PA or PS grid record ends this block with a NullPointerException. The
                // fallback then sets both PA and PS to distance 2.0 and a 1-by-1 grid, overriding
                // a PA grid that may already have been applied.
                try{
                	// views may lack the axial and sagittal grid sizes
                	viewAttrib = cview.getViewAttribute(6, "PA");
                	panelCnt = viewAttrib.getIntValue();
                	viewAttrib = cview.getViewAttribute(7, "PA");
                	rowCnt = viewAttrib.getIntValue();
                	m_PanelAS.setGridSize(panelCnt/rowCnt,rowCnt, true);

                	viewAttrib = cview.getViewAttribute(6, "PS");
                	panelCnt = viewAttrib.getIntValue();
                	viewAttrib = cview.getViewAttribute(7, "PS");
                	rowCnt = viewAttrib.getIntValue();
                	m_PanelSS.setGridSize(panelCnt/rowCnt,rowCnt, true);
                }catch(NullPointerException n){
                	m_Controller.adjustDistance(2.0, false, "PA");
                    m_PanelAS.setGridSize(1,1,true);

                	m_Controller.adjustDistance(2.0, false, "PS");
                    m_PanelSS.setGridSize(1,1,true);
                }


                // Renderer values are restored only for type 1 views with a renderer and a
                // brightness record (id 13). The other ids from 11 to 21 are then required, except
                // render mode 27, which falls back to 2.
                ViewAttrib viewAttr = cview.getViewAttribute(13);
                if (type == 1 && m_RendererPanel != null && viewAttr != null)
                {
					// rendering values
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
					    val = 2; // default render mode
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

					// The translation is rebuilt from the three scalar records that
					// getViewAttributes writes in x, y, z order.
					Vector3d translation = new Vector3d();

					viewAttr = cview.getViewAttribute(19);
					translation.x = viewAttr.getDoubleValue();
					viewAttr = cview.getViewAttribute(20);
					translation.y = viewAttr.getDoubleValue();
					viewAttr = cview.getViewAttribute(21);
					translation.z = viewAttr.getDoubleValue();

					m_ImageController.setRendTranslation(translation);
                }

				// Sliders and the renderer are refreshed for every restoring view type when a
				// renderer exists, even if no renderer values were read.
				if (m_RendererPanel != null)
				{
                    updateRendSliderValues();
					updateRendValues();
					m_RendererPanel.updateViewOperations();
				}

				// load submodule view specific data
				setViewSubAttributes(cview);

				//autofocus on/off
				viewAttrib = cview.getViewAttribute(31, "PP");
				// Autofocus is changed only when the record exists, and only the value 1 turns it
				// on.
				if (viewAttrib != null)
				{
					m_Controller.setPanoramicAutofocusMode(getUIKey(), (viewAttrib.getIntValue() == 1)? true : false);
				}
			}
            else if (type == 4)
            {
				// annotation views restore only the submodule named in the view
				String key = sp[1];
				// The key's last letter picks the records to restore. P restores curve, thickness,
				// data range, distance and grid; A or S restore only distance, thickness and grid
				// of PA or PS.
				if (key.endsWith("P"))
				{
					ViewAttrib viewAttrib = cview.getViewAttribute(1);
					m_Controller.setCurrentPanoramicCurve(getUIKey(), viewAttrib.getStringValue());

					viewAttrib = cview.getViewAttribute(4, "PP");
					m_Controller.adjustPanoramaThickness(viewAttrib.getDoubleValue(), false, "PP");

					viewAttrib = cview.getViewAttribute(2);
					int min = viewAttrib.getIntValue();
					viewAttrib = cview.getViewAttribute(3);
					int max = viewAttrib.getIntValue();
					m_Controller.setDataRange(getUIKey(), min, max);

					viewAttrib = cview.getViewAttribute(5, "PP");
					m_Controller.adjustDistance(viewAttrib.getDoubleValue(), false, "PP");

					viewAttrib = cview.getViewAttribute(6, "PP");
					int panelCnt = viewAttrib.getIntValue();
					viewAttrib = cview.getViewAttribute(7, "PP");
					int rowCnt = viewAttrib.getIntValue();
					m_PanelPS.setGridSize(panelCnt/rowCnt,rowCnt, true);
				}
				else if (key.endsWith("A"))
				{
					ViewAttrib viewAttrib = cview.getViewAttribute(5, "PA");
					m_Controller.adjustDistance(viewAttrib.getDoubleValue(), false, "PA");

					viewAttrib = cview.getViewAttribute(4, "PA");
					m_Controller.adjustThickness(viewAttrib.getDoubleValue(), false, "PA");

					viewAttrib = cview.getViewAttribute(6, "PA");
					int panelCnt = viewAttrib.getIntValue();
					viewAttrib = cview.getViewAttribute(7, "PA");
					int rowCnt = viewAttrib.getIntValue();
					m_PanelAS.setGridSize(panelCnt/rowCnt,rowCnt, true);
				}
				else if (key.endsWith("S"))
				{
					ViewAttrib viewAttrib = cview.getViewAttribute(5, "PS");
					m_Controller.adjustDistance(viewAttrib.getDoubleValue(), false, "PS");

					viewAttrib = cview.getViewAttribute(4, "PS");
					m_Controller.adjustThickness(viewAttrib.getDoubleValue(), false, "PS");

					viewAttrib = cview.getViewAttribute(6, "PS");
					int panelCnt = viewAttrib.getIntValue();
					viewAttrib = cview.getViewAttribute(7, "PS");
					int rowCnt = viewAttrib.getIntValue();
					m_PanelSS.setGridSize(panelCnt/rowCnt,rowCnt, true);
				}
            }
            // Slice positions apply to every view that got this far. A stored id 23 record for PS
            // or PA takes precedence over the view's X or Z slice, PP uses the Y slice only, and
            // negative slice coordinates are skipped.
            ViewAttrib viewAttrib = cview.getViewAttribute(23, "PS");
            if(viewAttrib != null){
                double slice = viewAttrib.getDoubleValue();
                m_Controller.sliceChange ( "PS", slice, false);
            }
            else if(view.getSliceX()>=0){
                m_Controller.sliceChange ( "PS", (double)view.getSliceX(), false);
            }
            if(view.getSliceY()>=0)
                m_Controller.sliceChange ( "PP", (double)view.getSliceY(), false);
            viewAttrib = cview.getViewAttribute(23, "PA");
            if(viewAttrib != null){
                double slice = viewAttrib.getDoubleValue();
                m_Controller.sliceChange ( "PA", slice, false);
            }
            else if(view.getSliceZ()>=0){
                m_Controller.sliceChange ( "PA", (double)view.getSliceZ(), false);
            }
        }
        catch (Exception e)
        {
            RxLogWriter.LOG.debug("VIEW " + view.getViewName() + " id " + view.getViewID());
            RxLogWriter.LOG.catching(e);
            if (type == 4)
                JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_DEPRECATED_VIEW, ResImg.MSG_INPUT_ERROR, JOptionPane.ERROR_MESSAGE);
        }

		if (adjustGenerationState)
		{
			// resume generation only after all values are set
	        m_Controller.setGenerationState(getUIKey(), m_Selected);                
		}
    }

    /**
     * For each option id in SliceViewOptions.SLICEVIEWOPTS, every matching record is passed to the
     * controller with its module key. The panel position is the record's view position minus 1000;
     * for example, 1002 becomes sub-view 2.
     */
    private void setViewSubAttributes(CView3d cview)
    {
    // set Submodule Attributes
        int[] ViewAttrList = SliceViewOptions.SLICEVIEWOPTS;
        for (int attrId:ViewAttrList)
        {
            ArrayList<ViewAttrib> viewAttrList = cview.getViewAttributeList(attrId);
            for (ViewAttrib att : viewAttrList)
            {
                String moduleKey = att.getModuleKey();
                double subVal = att.getDoubleValue();
                int subPos = att.getViewPosition() - 1000;
                m_Controller.setStoredSubViewValue(subPos, attrId, subVal, moduleKey);
            }
        }
    }

    /**
     * Returns the visible panel positions of the scroll panel for the given key; an unknown key
     * yields an empty list.
     */
    protected ArrayList<Integer> getVisiblePanelPositions(String moduleKey)
    {
        ArrayList<Integer> panelIds = new ArrayList<Integer>();
        if ( moduleKey.equals("PP") )
            panelIds = m_PanelPS.getVisiblePanelPositions();
        else if ( moduleKey.equals("PA") )
            panelIds = m_PanelAS.getVisiblePanelPositions();
        else if ( moduleKey.equals("PS") )
            panelIds = m_PanelSS.getVisiblePanelPositions();
        return panelIds;
    }

    public ActionController getController()
    {
        return m_Controller;
    }

    /**
     * A null listener is ignored; any other one receives annotation events for this UI's key.
     */
    public void addAnnotationListener(AnnotationChangeListener listener)
    {
        if (listener != null)
            m_Controller.addAnnotationChangeListener(getUIKey(), listener);
    }

    /*************************************************************************
	 * ActionModeChangeListener
     *************************************************************************/
	public void actionModeChangePerformed(ActionModeChangeEvent event)
	{
		// this does the checking for keyboard mode and cube drag mode
		super.actionModeChangePerformed(event);

		// Three event ids change this UI's layout. 32 turns cube edit on, 37 collapses dividers so
		// one submodule fills the view, and 46 brings back the divider locations saved by 37.
		int id = event.getID();
		event.on();

		
		if (id == 32)
		{
			// Id 32 always turns cube edit on, and the saved flag and the button are kept in step.
			m_PrevCubeEditMode = true;
			m_EditCubeButton.setSelected(m_PrevCubeEditMode);
		}
		else if (id == 37)
		{
			// Each branch saves the current divider locations before moving them, so id 46 can
			// restore them. PP sets center to minimum and lower to maximum (the
			// panoramicIsMaximized layout). PS sets center and upper to maximum
			// (sagittalIsMaximized). PA sets center to maximum and upper to minimum
			// (axialIsMaximized). A present renderer is collapsed and hidden in each case.
			String moduleKey = event.getModuleKey();
			if (moduleKey.equals("PP"))
			{
				m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
				m_CenterPanel.setDividerLocation(m_MinCenterLocation);
				
				// hide the renderer
				if(m_RendererPanel != null)
				{
					m_PrevLowerLocation = m_LowerPanel.getDividerLocation();
					m_LowerPanel.setDividerLocation(m_MaxLowerLocation);
					m_RendererPanel.setVisible(false);
				}

			}
			else if (moduleKey.equals("PS"))
			{
				m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
				m_CenterPanel.setDividerLocation(m_MaxCenterLocation);
				m_PrevUpperLocation = m_UpperPanel.getDividerLocation();
				
				m_UpperPanel.setDividerLocation(m_MaxUpperLocation);
				
				// hide the renderer
				if(m_RendererPanel != null)
				{
					m_PrevLowerLocation = m_LowerPanel.getDividerLocation();
					m_LowerPanel.setDividerLocation(m_MaxLowerLocation);
					m_RendererPanel.setVisible(false);
				}
			}
			else if (moduleKey.equals("PA"))
			{
				m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
				m_CenterPanel.setDividerLocation(m_MaxCenterLocation);
				m_PrevUpperLocation = m_UpperPanel.getDividerLocation();
				
				m_UpperPanel.setDividerLocation(m_MinUpperLocation);
				
				// hide the renderer
				if(m_RendererPanel != null)
				{
					m_PrevLowerLocation = m_LowerPanel.getDividerLocation();
					m_LowerPanel.setDividerLocation(m_MaxLowerLocation);
					m_RendererPanel.setVisible(false);
				}
			}
		}
		else if (id == 46)
		{
			String moduleKey = event.getModuleKey();
			// Acts only when Constant3D maps the event's module key to this UI's key; events for
			// other UIs change nothing here.
			if (Constant3D.getUIKey(moduleKey).equals(getUIKey()))
			{ // it may be restored from another submodule
				m_IsMaximized = false;
				m_PanelPS.setMaximizeButtonState(false);
				
				// if the previous value was one of the absolutes, then do not restore it just set half
				if ( (m_PrevCenterLocation == m_MaxCenterLocation) || (m_PrevCenterLocation == m_MinCenterLocation) )
					m_PrevCenterLocation = m_CenterPanel.getHeight()/2;
				// A saved upper location at either extreme becomes half the center panel's width,
				// for example 700 for a width of 1400.
				if ( (m_PrevUpperLocation == m_MaxUpperLocation) || (m_PrevUpperLocation == m_MinUpperLocation) )
					m_PrevUpperLocation = m_CenterPanel.getWidth()/2;
				m_CenterPanel.setDividerLocation(m_PrevCenterLocation);
				m_UpperPanel.setDividerLocation(m_PrevUpperLocation);

				// when the panoramic is restored the rendering panel becomes visible
				if (m_RendererPanel != null)
				{
					m_RendererPanel.setVisible(true);
					m_PanelFiFo.open(3);

					// if the previous value was one of the absolutes, then do not restore it just use a default ratio of the width
					if ( (m_PrevLowerLocation == m_MaxLowerLocation) || (m_PrevLowerLocation == m_MinLowerLocation) )
						m_PrevLowerLocation = (int)(m_CenterPanel.getWidth()/1.4);
					// For example, a center panel 1400 wide puts the lower divider at 1000
					// (1400/1.4, truncated).
					m_LowerPanel.setDividerLocation(m_PrevLowerLocation);       
				}
			}
		}
	}
	
    /*************************************************************************
	 * SliceChangeListener
     *************************************************************************/
    public void sliceChangePerformed(SliceChangeEvent event)
    {
        // Id 12 from a SliceModelPanoramic keeps the resample combo in line with the PA and PS
        // thickness. Ids 40, 38, 20, 27 and 29 refresh the render-mode popup and the renderer
        // selection combo.
        int id = event.getID();

        if (id == 12)
        {
            String moduleKey = event.getKey();
            // For id 12, events of keys other than PA or PS return at once, which also skips every
            // later id check in this method.
            if (!moduleKey.equals("PA") && !moduleKey.equals("PS"))
				return;

            if (event.getChangeState())
            { // this is a value that the renderer is storing from another module
            }

			else if (event.getSource() instanceof SliceModelPanoramic)
			{ // user input from slider set generation to on (false being passed as parameter)
                if (!event.getChangeState())
                {
                    SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
                    int current = m_ComboResample.getSelectedIndex();
                    // Thickness becomes a combo index as thickness / pixel size − 1; for example,
                    // 0.6 over 0.2 gives 2. Both results are formatted and parsed back through
                    // m_TwoDigitFormat, so they compare at that precision.
                    double ret = sc.getThickness(m_PanelAS.getModuleKey()) / sc.getPixelSize() - 1;
                    double axial = Double.valueOf(m_TwoDigitFormat.format(ret)).doubleValue();
                    ret = sc.getThickness("PS") / sc.getPixelSize() - 1;
                    double sagittal = Double.valueOf(m_TwoDigitFormat.format(ret)).doubleValue();
                    // Matching PA and PS thickness selects that index, truncated by the int cast
                    // and capped at the last item (with 5 items, 7 selects index 4). Differing
                    // thicknesses select the last item. m_ResamplingAction is removed around each
                    // change so the selection does not start a new resampling.
                    if (axial == sagittal)
                    {
                        if (current != axial)
                        {
                            m_ComboResample.removeActionListener(m_ResamplingAction);
                            if (m_ComboResample.getItemCount()-1 < axial)
                                m_ComboResample.setSelectedIndex(m_ComboResample.getItemCount()-1);
                            else
                                m_ComboResample.setSelectedIndex((int)axial);
        
                            m_ComboResample.addActionListener(m_ResamplingAction);
                        }
                    }
                    else
                    {
                        m_ComboResample.removeActionListener(m_ResamplingAction);
                        m_ComboResample.setSelectedIndex(m_ComboResample.getItemCount()-1);
                        m_ComboResample.addActionListener(m_ResamplingAction);
                    }
                }
            }
        }

    	if (id == 40  || 
				id == 38)
        {
			// Ids 40 and 38 also refresh the renderer sliders when a renderer exists. Ids 20 (for
			// cube 0 only), 27 and 29 call updateRendSelectionCombo without that check, and it
			// returns early when the combo is null.
			updateRenderModePopup();
			if (m_RendererPanel != null)
			{
				updateRendSelectionCombo();
				updateRendSliderValues(); // because the slice has changed
			}
		}
        else if (id == 20)
        {
            if (event.getCubeId() == 0)
            {
				updateRenderModePopup();
				updateRendSelectionCombo();
            }
        }
		else if (id == 27)
		{
			// Id 27 first re-enables the combo and resets it to its first item before it is
			// rebuilt.
			clearSelectedRendPanel();
			updateRenderModePopup();
			updateRendSelectionCombo();
		}
		else if (id == 29)
		{
			updateRenderModePopup();
			updateRendSelectionCombo();
		}
	}

    /*************************************************************************
     * ModuleChangeListener
     *************************************************************************/

    public void moduleChangePerformed(ModuleChangeEvent event)
    {
        // Only id 3 is handled. On every module switch, the panorama editor is concluded, the edit
        // state reset and the current 2D model dropped; generation and renderer placement then
        // follow whether this UI is being entered or left.
        int id = event.getID();
        String moduleKey = getUIKey();
        String previousModuleKey = event.getPreviousModuleKey();
        String currentModuleKey = event.getModuleKey();
        
		if (id == 3)
		{
			// reset the editor
			m_PanoramaEditor.conclude();

			// set the edit state
			m_Controller.setDefaultEditState(moduleKey);
	
			m_CurrentModel2D = null;

	        if (m_RendereringEnabled)
	        {
				// Entering this UI from another module moves the shared renderer into m_PanelR
				// (Swing removes it from any previous parent) and adds the maximize and restore
				// actions. Generation restarts only if an image is available, and setSizes runs
				// only on the first visit.
				if (currentModuleKey.equals(moduleKey) && (!previousModuleKey.equals(moduleKey)))
				{
	        		m_PanelR.add(m_RendererPanel);
	                m_RendererPanel.addMaximizeButton(m_ActionMaxR, m_ActionRestore);

					m_RendLightDirButton.setSelected(m_RendererPanel.getLightDirection());
	                // restart the generation thread

	                m_Selected = true;
					m_Controller.setGenerationState(moduleKey, m_ImageController.imageAvailable());

					m_Controller.moduleVisible(moduleKey);

					if (m_FirstVisit)
					{
						setSizes();
						m_FirstVisit = false;
					}

	                // The canvas is resized after any first-visit sizing, so it uses the divider
	                // locations placed there.
	                resetRendererSize();

					updateRendButtonStates();
					updateRendSliderValues();
					updateRenderingPlaneVisibility();
                    setFocusThresholdSlider();
				}
	            else if (!currentModuleKey.equals(moduleKey) && (previousModuleKey.equals(moduleKey)))
				{
	                // stop the generation thread
					m_Selected = false;
					// Leaving this UI stops generation first, then detaches the renderer and its
					// maximize and restore actions.
					m_Controller.setGenerationState(moduleKey, false);

	                m_RendererPanel.removeMaximizeButton(m_ActionMaxR, m_ActionRestore);
	        		m_PanelR.remove(m_RendererPanel);
				}
	        }
	        else
	        {
				// Without rendering, the previous module key is not checked, so every switch sets
				// selection and generation from whether this UI is current.
				if (currentModuleKey.equals(moduleKey))
				{
					m_Selected = true;
					m_Controller.setGenerationState(moduleKey, m_ImageController.imageAvailable());

					if (m_FirstVisit)
					{
						setSizes();
						m_FirstVisit = false;
					}
				}
				else
				{
					m_Selected = false;
					m_Controller.setGenerationState(moduleKey, false);
				}
	        }
		}
    }

    /*************************************************************************
     * ImageChangeListener
     *************************************************************************/

     public void imageChangePerformed(ImageChangeEvent event)
	{
		// Image event ids: 1 rebuilds the view lists, 4 saves the current state as a type 3 view
		// plus divider locations, 3 clears cube 0, 2 and 8 reload grey levels and re-show the
		// image, 5 resets cursors, 6 reloads grey levels only, and 7 syncs the resample combo.
		int id = event.getID();
		if (id == 1)
		{
			setCurrentModel2D(null);
			updateViews();
		}
		else if (id == 4)
		{
			CView3d view = m_Orientations[0].getView(this);
			// The saved view is named ":P" and typed 3, the type setStoredValues looks for.
			// Renderer values are left out, and the orientation's own attributes are appended
			// after this UI's records.
			view.setViewName(":" + getUIKey());
            view.setViewType(3);
			LinkedList<ViewAttrib> attributes = getViewAttributes(view.getViewID(), false /* discard renderer values */);
			LinkedList<ViewAttrib> crossAttribs = view.getViewAttributes();
			if (crossAttribs != null)
				attributes.addAll(crossAttribs);
			view.setViewAttributes(attributes);
			m_ImageController.addVoxelCubeView(0, view, 3);

            // store window splitter location
            int location = m_CenterPanel.getDividerLocation();
            // Divider locations are stored under settings 20, 21 and 22, the keys setSizes reads
            // back; a location of -1 is skipped.
            if (location > -1)
                m_ImageController.setLocalSettingValue(20, location);
            location = m_UpperPanel.getDividerLocation();
            if (location > -1)
                m_ImageController.setLocalSettingValue(21, location);
       		if (m_LowerPanel != null)
   			{
                location = m_LowerPanel.getDividerLocation();
                if (location > -1)
                	m_ImageController.setLocalSettingValue(22, location);
			}

		}
		else if (id == 3)
		{
            int cubeId = event.getCubeId();
    	    // Only cube 0 is cleared; the event for any other cube changes nothing.
    	    if (cubeId == 0) {
                closeAllPanels();
            	m_Controller.clearData(getUIKey(), cubeId);
            }
		}
		else if (id == 2 || id == 8)
		{
			// update brightness and contrast
			int window = m_ImageController.getWindowValue()/16;
			int level = m_ImageController.getLevelValue()/16;
			setWindow(window);
			setLevel(level);
			setSharpen(m_ImageController.getSharpen());

			setImageVisible();

	        if (m_RendererPanel != null)
	        {
				updateRendButtonStates();
	        }
		}
		else if (id == 5)
		{
		    resetCursor();
		}
		else if (id == 6)
		{
			int window = m_ImageController.getWindowValue()/16;
            int level = m_ImageController.getLevelValue()/16;
			setWindow(window);
            setLevel(level);
			setSharpen(m_ImageController.getSharpen());
			// Unlike ids 2 and 8, this path skips setImageVisible and only tells the controller
			// that the lookup table changed.
			m_Controller.lookupTableChanged(getUIKey());
		}
		else if (id == 7)
		{
			// The voxel thickness maps to combo index thickness − 1; for example, 3 gives 2. The
			// combo is updated only when the index differs from the current selection and is not
			// the last item, and the controller gets the new thickness without m_ResamplingAction
			// firing.
			int index = m_ImageController.getThickness()-1; // this a resample not a distance
			int comboIndex = m_ComboResample.getSelectedIndex();
			if ((index != comboIndex) && (index != m_ComboResample.getItemCount()-1))
			{
				m_ComboResample.removeActionListener(m_ResamplingAction);
				m_ComboResample.setSelectedIndex(index);
				m_ComboResample.addActionListener(m_ResamplingAction);
				m_Controller.setThicknessInVoxels(getUIKey(),index+1);
			}
		}
	}

    private void resetRendererSize()
    {
        // When maximized, the canvas is a square of the center height minus 8. Otherwise it fills
        // the area right of and below the saved dividers minus a 30-pixel margin; for example,
        // 1400×900 with dividers at 1000 and 360 gives 370×510.
        if (m_IsMaximized)
        {
            int max = m_CenterPanel.getHeight() - 8;
            m_RendererPanel.setCanvasSize(new Dimension(max, max));
            m_RendererPanel.setIsMaximized(true);
        }
        else
        {
            int w = m_CenterPanel.getWidth() - m_PrevLowerLocation - 30;
            int h = m_CenterPanel.getHeight() - m_PrevCenterLocation - 30;

            m_RendererPanel.setCanvasSize(new Dimension(w, h));
            m_RendererPanel.setVisible(true);
            m_RendererPanel.setIsMaximized(false);
        }
    }

    /**
     * Uses the dividers saved by the maximize action, or defaults when none were saved (negative
     * m_PrevCenterLocation): center at height/2.5, upper at width/2, lower at width/1.4. The
     * canvas is a square of the smaller free size; for example, width 1400 and height 900 with
     * dividers 1000 and 360 give min(370, 510) = 370.
     */
    private void restore()
    {
        // default divider locations when none were stored yet
        if (m_PrevCenterLocation < 0)
        {
            m_PrevCenterLocation = (int)(m_CenterPanel.getHeight()/2.5);
            m_PrevUpperLocation = m_CenterPanel.getWidth()/2;
            m_PrevLowerLocation = (int)(m_CenterPanel.getWidth()/1.4);
        }

        m_IsMaximized = false;
        int min = m_CenterPanel.getWidth() - m_PrevLowerLocation - 30;
        int h = m_CenterPanel.getHeight() - m_PrevCenterLocation - 30;
        if (min > h)
            min = h;
        m_RendererPanel.setCanvasSize(new Dimension(min, min));

        m_CenterPanel.setDividerLocation(m_PrevCenterLocation);
        m_UpperPanel.setDividerLocation(m_PrevUpperLocation);
        m_LowerPanel.setDividerLocation(m_PrevLowerLocation);

        m_RendererPanel.setIsMaximized(false);
    }

    /**
     * Sizes the center split to the module's maximum size. Once a real height is known, it places
     * all dividers from local settings 20 to 22 (defaults height/2.5, width/2 and width/1.4) and
     * attaches the divider listeners. It runs on the first visit and from setImageVisible; with a
     * zero height, only the sizes are set.
     */
    public void setSizes()
    {
        Dimension dim = m_Img3DModule.getMaxSize();
        int height = dim.height;

        int width = dim.width;

        Dimension d = new Dimension(width, height);

        m_CenterPanel.setPreferredSize(d);
        m_CenterPanel.setMaximumSize(d);

        if (m_PanelFiFo != null)
            m_PanelFiFo.setMaxSize(height);

        if (height > 0)
        {
            if (m_PrevCenterLocation < 0)
            {
                m_PrevCenterLocation = (int)(height/2.5);
                m_PrevUpperLocation = width/2;
                m_PrevLowerLocation = (int)(width/1.4);
            }
            setDividerLocations();

            int upper = CLocalSettings.getIntVal(21, width/2);
            m_UpperPanel.setDividerLocation(upper);
            // The saved previous locations become each pane's last divider location;
            // onShowRenderer reads that back for the lower pane through getLastDividerLocation.
            m_UpperPanel.setLastDividerLocation(m_PrevUpperLocation);
            m_UpperPanel.addPropertyChangeListener("dividerLocation", m_UpperPanelListener);

            int center = CLocalSettings.getIntVal(20, (int)(height/2.5));
            // A stored center or lower location at its maximum means the renderer side was
            // collapsed, so the show-renderer button starts cleared.
            if (center == m_MaxCenterLocation)
                m_ShowRendButton.setSelected(false);
            m_CenterPanel.setDividerLocation(center);
            m_CenterPanel.setLastDividerLocation(m_PrevCenterLocation);

            if (m_RendererPanel != null)
            {
                int lower = CLocalSettings.getIntVal(22, (int)(width/1.4));
                if (lower == m_MaxLowerLocation)
                    m_ShowRendButton.setSelected(false);
                m_LowerPanel.setDividerLocation(lower);
                m_LowerPanel.setLastDividerLocation(m_PrevLowerLocation);
                // The lower and center listeners are attached only after their dividers are
                // placed, so the initial placements do not trigger them.
                m_LowerPanel.addPropertyChangeListener(m_LowerPanelListener);

                // Maximize states start from the restored layout. Without a renderer, only a
                // center divider at its minimum marks PP as maximized.
                if (panoramicIsMaximized())
                {
                    m_PanelPS.setMaximizeButtonState(true);
                }
                else if (rendIsMaximized())
                {
                    m_IsMaximized = true;
                    m_RendererPanel.setIsMaximized(true);
                    m_ShowRendButton.setSelected(true);
                }

                m_CenterPanel.addPropertyChangeListener(m_CenterPanelListener);
                m_UpperPanel.addPropertyChangeListener(m_UpperPanelListener);
            }
            else if (center == m_MinCenterLocation)
            {
                m_PanelPS.setMaximizeButtonState(true);
            }

            this.validate();
        }
    }

    private void resetCursor()
    {
       	// A null cursor makes each component inherit its parent's cursor, so any mode cursor on
       	// this UI or on the three panels is dropped.
       	setCursor(null);
        m_PanelSS.setCursor(null);
        m_PanelPS.setCursor(null);
        m_PanelAS.setCursor(null);
    }

    /**
     * Restores the first type 3 view of the image, the type written by imageChangePerformed for id
     * 4, without touching generation or applying grey levels. With no view list or no such view,
     * the full default view is applied instead.
     */
    public void setStoredValues()
    {
        boolean useDefaults = true;
        LinkedList<CView3d> views = m_ImageController.getViews(true);
        if (views != null)
        {
            for (CView3d view : views)
            {
                if (view.getViewType() == 3)
                {
                    setView(0, view, false, false);
                    useDefaults = false;
                    break;
                }
            }
        }

        if (useDefaults)
            resetView();
    }

    public CImage getCurrentImage()
    {
        return m_ImageController.getCImage();
    }

    protected int getRenderingToolbarSubID()
    {
        return RomexisToolBar.TOOLBAR_SUB_3DIMAGING_PANORAMIC_RENDERER;
    }

    /**
     * Does nothing without an image. Otherwise, with generation off, it refreshes the resample
     * combo and tells setResamplingValues whether the pixel size changed since the last image. It
     * then sizes the layout, resets controller data, restores the stored view, rebuilds view
     * lists, opens the default sections and returns generation to m_Selected.
     */
    protected void setImageVisible()
    {
        if (m_ImageController.imageAvailable())
        {
            m_Controller.setGenerationState(getUIKey(), false);

			// update thickness combo box, if necessary
			// detect when the pixel size changed (a new image has been loaded).

            double pixelSize = m_ImageController.getCImage().getPixelSize_mm();
			// A pixel size of zero or below leaves the resample combo and m_PixelSize untouched.
			if (pixelSize > 0)
			{
				int index = m_ImageController.getThickness() - 1;
				if (pixelSize != m_PixelSize)
				{
					m_PixelSize = pixelSize;
					setResamplingValues(index, true);
				}
				else
				{
					setResamplingValues(index, false);
				}
			}
			setSizes();
            m_Controller.resetData(getUIKey());
            
            // setStoredValues passes false for adjustGenerationState, so generation stays off
            // until the last line of this method.
            setStoredValues();
            updateViews();
			openDefaultPanels();
            m_Controller.setGenerationState(getUIKey(), m_Selected);
        }
    }

    public void setDefaultEditState()
    {
        m_Controller.setDefaultEditState(getUIKey());
    }

    public void updateViews()
	{
		// this code takes the view list and selects the views that are of type curved
		// and then it finds the corresponding annotation, if any and associates the two classes
        CImage image = m_ImageController.getCImage();
        // Returns at once when no image is loaded, leaving the controller and the object browsers
        // with their previous lists.
        if (image == null)
        	return;

		// LinkedList of all the 2D Annotations for this image
		LinkedList<CAnnotation> annos = image.getActiveCAnnotations();
		// Hashtable for all the curved views that have Annotations associated with them
		Hashtable<CView3d, CAnnotation> annotations = new Hashtable<CView3d, CAnnotation>();
		// LinkedList for all the 3d views of this image
		LinkedList<CView3d> views = image.getActive3DViews();
		// new vector for the Navigator tab for view objects
		Vector<CView3d> userViews = new Vector<CView3d>();
        
        int viewId, annoNum;
        m_Controller.setViews(getUIKey(), views);
		// the image has annotations, check them against the current 3D views
        for (CView3d view : views)
        {
            if (view.getViewType() == 4)
            {
	            if (annos != null)
				{
	                viewId = view.getViewID();
	                String[] sp = view.getViewName().split(":");
	                // A type 4 view name must split into at least three ':' parts. The first is
	                // parsed as the annotation number, and a non-number throws
	                // NumberFormatException out of this method. The second must be PA, PS or PP;
	                // views with other keys are skipped.
	                if (sp.length > 2)
	                {
		                // only views of the panoramic submodules
		                String moduleKey = sp[1];
		                if (moduleKey.equals("PA") || moduleKey.equals("PS") || moduleKey.equals("PP"))
		                	; // do nothing
		                else
		                	continue;
		                	

	                    annoNum = Integer.parseInt(sp[0]);
	                    CAnnotation numbered = null;
						// A non-zero view id is matched first against annotations that carry the
						// same non-zero view id.
						if ( viewId != 0 )
						{
	                        int viewIdAnno = 0;
	                        for (CAnnotation anno : annos)
	                        {
	                            viewIdAnno = anno.getAnnotation().getViewID();
	                            if ( viewIdAnno != 0 && viewId == viewIdAnno )
	                            {
	                                numbered = anno;
	                                break;
	                            }
	                        }
						}
                        if (numbered == null)
                        {
	                        // only the first non-deleted annotation with this number is checked
	                        for (CAnnotation anno : annos)
	                        {
	                            // Without an id match, the first annotation with the same number
	                            // and a status other than 3 decides. Equal updated dates link it;
	                            // otherwise the view's status is set to 3.
	                            if (anno.getAnnotationNumber() == annoNum && anno.getStatus() != 3)
	                            {
	                                if (anno.getAnnotation().getUpdatedDate() == view.getView3d().getUpdatedDate())
	                                {
	                                    numbered = anno;
	                                }
	                                else
	                                {
	                                	view.setStatus(3); 
	                                }
	                                break;
	                            }
	                        }
                        }
                        // If another view is already linked to an annotation with the same number,
                        // neither view keeps a link: the earlier entry is removed, both views get
                        // status 3 and the annotation is marked deleted. For example, two views
                        // both numbered 5 leave no link for number 5.
                        if (numbered != null)
                        {
                            int num = numbered.getAnnotationNumber();
                            boolean add = true;
                            CView3d brokenView = null;
                            for (CView3d cv : annotations.keySet())
                            {
                                CAnnotation cann = annotations.get(cv);
                                if (cann.getAnnotationNumber() == num)
                                {
                                    add = false;
                                    brokenView = cv;
                                    break;
                                }
                            }
                            if (add)
                                annotations.put(view, numbered);
							if (brokenView != null)
							{  
								annotations.remove(brokenView);
								brokenView.setStatus(3);
								numbered.setDeleted();
                                view.setStatus(3);
							}
						}
	                }
	                else
	                {
		                RxLogWriter.LOG.debug("VoxelCubeUI:setCImage:malformed annotation view name:" + view.getViewName());
	                }
	            }
            }
            else if (view.getViewType() == 1)
            { // find the user created views
                String[] sp = view.getViewName().split(":");
                // User views (type 1) are listed for the navigator only when their name has a
                // second part that Constant3D accepts as a panoramic key.
                if ( sp.length > 1)
                {
					String moduleKey = sp[1];
					if (Constant3D.keyOfPanoramic(moduleKey))
						userViews.add(view);
                }
            }
        }

		// tell the controller which annotations go with which view IDs
        m_Controller.setAnnotations(getUIKey(), annotations);
        m_Controller.updateProFaceOverlays();

		// tell the annotations object browser which annotations are available
		m_AnnotationObjBGrp.updateAnnotations(annotations);

        // send the list of user Views
        m_ViewObjBGrp.updateViews( userViews );
	}

    public void setVisible(boolean aFlag)
    {
        super.setVisible(aFlag);
    }

    public SlicePanel getPanel(Object dir)
    {
		if (dir == CubeOrientation.DIR_X)
		    throw new IllegalArgumentException();
		if (dir == CubeOrientation.DIR_Z)
		    throw new IllegalArgumentException();
		else
			throw new IllegalArgumentException(); 
    }

    /**
     * Maps cube directions to submodules: X to PS, Y to PP and Z to PA; any other direction throws
     * IllegalArgumentException.
     */
    public int getSlice(Object dir)
    {
        if (dir == CubeOrientation.DIR_X)
        {
        	return m_PanelSS.getSlice();
        }
        else if (dir == CubeOrientation.DIR_Y)
        {
			return m_PanelPS.getSlice();
        }
        else if (dir == CubeOrientation.DIR_Z)
        {
        	return m_PanelAS.getSlice();
        }
        else 
        {
			throw new IllegalArgumentException();
        }
    }

    public int getHelpCode()
    {
		return 550;
	}

	/**
	 * Key events go to the base class first and are then re-sent to the controller as mode events
	 * 74 (press) and 75 (release) with the key code.
	 */
	public void keyPressed(int keyCode, boolean shiftDown, boolean isAltDown)
	{
        super.keyPressed(keyCode, shiftDown, isAltDown);
        m_Controller.fireModeChangeEvent(getUIKey(), 74, keyCode);
	}

	public void keyReleased(int keyCode)
	{
        super.keyReleased(keyCode);
        m_Controller.fireModeChangeEvent(getUIKey(), 75, keyCode);
	}

/*************************************************************************
 * Abstracts from AbstractUI
 *************************************************************************/
 
 
    protected JPanel createAdjustPanel()
    {
        // Stacks the resample combo, an 8-pixel gap, the slider panel, a 14-pixel gap and the
        // adjust buttons, all centred horizontally.
        JPanel adjustPanel = PanelFactory.createEmptyPanel(1);

        adjustPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);    
        adjustPanel.setOpaque(false);
        adjustPanel.setAlignmentX(0.5f);

        JPanel rsPanel = createThicknessComboPanel();
        adjustPanel.add(rsPanel);
        adjustPanel.add(Box.createRigidArea(new Dimension(0, 8)));
		JPanel panel = createAdjustPanelSliders();
        adjustPanel.add(panel);
        adjustPanel.add(Box.createRigidArea(new Dimension(0, 14)));
		JPanel buttonPanel = createAdjustButtonPanel(RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_PANORAMIC, 
                                                    RomexisToolBar.TOOLBAR_SUB_3DIMAGING_PANORAMIC_S1);
        adjustPanel.add(buttonPanel);
        buttonPanel.setAlignmentX(0.5f);

        return adjustPanel;
    }


    protected void updateRenderingPlaneVisibility()
    {
        // Passes the three plane button states to the renderer; the combined XYZ button is
        // selected only when all three are.
        m_RendererPanel.onShowPanoramicPlanes(
            m_ButtonXPlane.isSelected(),
            m_ButtonYPlane.isSelected(),
            m_ButtonZPlane.isSelected());

		m_ButtonXYZPlane.setSelected(m_ButtonXPlane.isSelected() && m_ButtonYPlane.isSelected() && m_ButtonZPlane.isSelected());
    }


    protected void onCubeDividerDialog(final ActionEvent e)
    {
	    // Waits off the event thread, polling every 50 ms, until panoramic regeneration is done,
	    // then shows the dialog on the event thread. An exception is logged and the button
	    // released.
	    Thread regenThread = new Thread(new Runnable()
	    { 
		    public void run()
            { 
				// check to make sure the thread is not actively regenerating something
				try
				{
					// An interrupt or other exception ends the wait through the catch, and the
					// dialog is still scheduled.
					while (m_PanelPS.regenInProgress())
						Thread.sleep(50);
				}
				catch (Exception e1)
				{
					RxLogWriter.LOG.catching(e1);
				}
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						try
						{
							// set the image
							m_CubeDividerDlg.setImage(
										m_PanelPS.getFullSizeFastImage(),
										null,
										m_ImageController.getSizeZ(),
										m_Controller.getDataRangeMin(getUIKey()),
										m_Controller.getDataRangeMax(getUIKey()) );

							LoginDialog.centerOnComponent(PanoramicUI.this, m_CubeDividerDlg);
							m_CubeDividerDlg.setVisible(true);
						}
						catch (Exception e1)
						{
							RxLogWriter.LOG.catching(e1);
						}
						// The dialog button is cleared even when setting up or showing the dialog
						// fails.
						m_CubeRangeDlgButton.setSelected(false);
					}
				});
		    } 
	    });

	
	    // The waiting thread runs one priority below the caller but never below 1; for example, 5
	    // gives 4, and 1 or 2 give 1.
	    int p = Thread.currentThread().getPriority() - 1;
	    regenThread.setPriority((p > 1) ? p : 1);
	    regenThread.start();
	}

	boolean cycle = false;
    public void onMeasureMode(boolean selected, int mode)
    {
		// Any curve edit in progress is concluded before the base class switches the measure mode.
		m_PanoramaEditor.conclude();
		super.onMeasureMode(selected, mode);
	}

    /**
     * Showing clears a maximized PP's button state, or reopens a fully collapsed lower half at the
     * saved center location. The lower divider then goes to its saved location, replaced by
     * width/1.4 if that was the collapsed maximum. Hiding saves the lower pane's last divider
     * location for the next show, collapses the pane and clears the renderer maximize state.
     */
    protected void onShowRenderer(boolean show)
    {
        if (show)
        {
            if (panoramicIsMaximized())
            {
                m_PanelPS.setMaximizeButtonState(false);
            }
            else if (m_CenterPanel.getDividerLocation() == m_MaxCenterLocation)
            {
                m_CenterPanel.setDividerLocation(m_PrevCenterLocation);
            }
            if (m_PrevLowerLocation == m_MaxLowerLocation)
                m_PrevLowerLocation = (int)(m_CenterPanel.getWidth()/1.4);
            m_LowerPanel.setDividerLocation(m_PrevLowerLocation);
            m_PanelFiFo.open(3);

            m_RendPanel.setVisible(true);
            m_RendererPanel.setVisible(true);

        }
        else
        {
            m_PrevLowerLocation = m_LowerPanel.getLastDividerLocation();
            m_LowerPanel.setDividerLocation(m_MaxLowerLocation);
            if (rendIsMaximized())
            {
                m_RendererPanel.setIsMaximized(false);
                m_IsMaximized = false;
            }
            m_PanelFiFo.close(3);
            m_RendPanel.setVisible(false);
        }            
    }

    private boolean axialIsMaximized()
    {
        // m_CenterPanel max location is the panoramic being minimized
        // m_UpperPanel min location is the axial being maximized
        if (m_CenterPanel.getDividerLocation() == m_MaxCenterLocation &&
            m_UpperPanel.getDividerLocation() == m_MinUpperLocation)
        {
            return true;
        }
        return false;
    }

    private boolean sagittalIsMaximized()
    {
        // m_CenterPanel max location is the panoramic being minimized
        // m_UpperPanel max location is the sagittal being maximized
        if (m_CenterPanel.getDividerLocation() == m_MaxCenterLocation &&
            m_UpperPanel.getDividerLocation() == m_MaxUpperLocation)
        {
            return true;
        }
        return false;
    }

    private boolean panoramicIsMaximized()
    {
        // m_CenterPanel min location is the panoramic being maximized
        // m_LowerPanel max location is the panoramic being maximized
        if (m_CenterPanel.getDividerLocation() == m_MinCenterLocation &&
            m_LowerPanel.getDividerLocation() == m_MaxLowerLocation)
        {
            return true;
        }
        return false;
    }

    private boolean rendIsMaximized()
    {
        // m_CenterPanel min location is the rendering being maximized
        // m_LowerPanel min location is the rendering being maximized
        if (m_CenterPanel.getDividerLocation() == m_MinCenterLocation &&
            m_LowerPanel.getDividerLocation() == m_MinLowerLocation)
        {
            return true;
        }
        return false;
    }

    private void setScrollBarVisibleState()
    {
    // Scroll Bars always visible unless maximized
        m_PanelAS.setScrollBarVisible(true);
        m_PanelPS.setScrollBarVisible(true);
        m_PanelSS.setScrollBarVisible(true);
        if(m_RendererPanel != null)
        	m_RendererPanel.setVisible(true);

        // These checks are not exclusive; each divider at an extreme hides the bars of the panels
        // it covers. For example, center and lower both at their minimum hide the PS, PA and PP
        // bars and leave only the renderer.
        if (m_CenterPanel.getDividerLocation() == m_MinCenterLocation)
        { // panoramic is maximized
            m_PanelSS.setScrollBarVisible(false);
            m_PanelAS.setScrollBarVisible(false);
        }
        if (m_CenterPanel.getDividerLocation() == m_MaxCenterLocation)
        { // axial/sagittal is maximized
            m_PanelPS.setScrollBarVisible(false);
            m_RendererPanel.setVisible(false);
        }
        if (m_UpperPanel.getDividerLocation() == m_MinUpperLocation)
        { // axial is maximized
            m_PanelSS.setScrollBarVisible(false);
        }
        if (m_UpperPanel.getDividerLocation() == m_MaxUpperLocation)
        { // sagittal is maximized
            m_PanelAS.setScrollBarVisible(false);
        }
        if (m_LowerPanel.getDividerLocation() == m_MinLowerLocation)
        { // rendering is maximized
            m_PanelPS.setScrollBarVisible(false);
        }
        if (m_LowerPanel.getDividerLocation() == m_MaxLowerLocation)
        { // panoramic is maximized
            m_RendererPanel.setVisible(false);
        }

    }
    
    /**
     * Adds a print group for each panel no divider hides. PS is added unless upper is at its
     * minimum and PA unless upper is at its maximum, both only when center is not at its minimum.
     * PP and the renderer need center not at its maximum; lower at its minimum hides PP and at its
     * maximum hides the renderer. setupDialog runs after all groups are added.
     */
    protected void setPrintablePanels()
	{
		m_ViewSaveDlg.setActionController(m_Controller);

		// add only the panel groups that are visible
        if (m_CenterPanel.getDividerLocation() != m_MinCenterLocation &&
            m_UpperPanel.getDividerLocation() != m_MinUpperLocation)
        {
            m_ViewSaveDlg.addPanelGroup(m_PanelSS.getVisiblePanels(), m_PanelSS.getRowCnt(), true, false, false, false);
        }
        if (m_CenterPanel.getDividerLocation() != m_MinCenterLocation &&
            m_UpperPanel.getDividerLocation() != m_MaxUpperLocation)
        {
            m_ViewSaveDlg.addPanelGroup(m_PanelAS.getVisiblePanels(), m_PanelAS.getRowCnt(), true, false, false, false);
        }
        if (m_RendererPanel == null)
        {
            if (m_CenterPanel.getDividerLocation() != m_MaxCenterLocation)
        	{
				m_ViewSaveDlg.addPanelGroup(m_PanelPS.getVisiblePanels(), m_PanelPS.getRowCnt(), false, true, false, false);
        	}
        }
        else
        {
            if (m_CenterPanel.getDividerLocation() != m_MaxCenterLocation &&
                m_LowerPanel.getDividerLocation() != m_MinLowerLocation)
			{
				m_ViewSaveDlg.addPanelGroup(m_PanelPS.getVisiblePanels(), m_PanelPS.getRowCnt(), false, true, false, false);
			}
            if (m_CenterPanel.getDividerLocation() != m_MaxCenterLocation &&
                m_LowerPanel.getDividerLocation() != m_MaxLowerLocation)
            {
				IPrintablePanel[] panels = { m_RendererPanel };
				m_ViewSaveDlg.addPanelGroup(panels, 1, false, false, true, false);
            }

        }

		m_ViewSaveDlg.setupDialog();
	}
    
    /**
     * Positions of the PP panels chosen in the renderer settings combo; the list is rebuilt from
     * scratch on every combo action.
     */
    private ArrayList<Integer> m_SelectedPanels = new ArrayList<Integer>();
    
    @Override
    public void onRendSettingsComboAction() 
    {
    	// Runs only while the combo is visible and has a selection. The two fixed entries toggle
    	// the brightness and contrast controls (enabled for "Hard Tissue", disabled for "Soft
    	// Tissue"). A panel title selects that PP panel, and "All Panoramics" selects every
    	// visible panel whose render mode is not REND_NOREND. Renderer sliders are refreshed
    	// afterwards.
    	String item = (String)m_RendSettingsSelectionCombo.getSelectedItem();
    	m_SelectedPanels.clear();
    	
    	if(m_RendSettingsSelectionCombo.isVisible() && (item != null) )
	    {
	    	if(item == "Hard Tissue")
	    	{
	    		m_RendBrightnessSlider.setEnabled(true);
	            m_RendBrightnessLabel.setEnabled(true);
	            
	            m_RendContrastSlider.setEnabled(true);
	            m_RendContrastLabel.setEnabled(true);

	         	System.out.println("PanoramicUI - RendSettingsSelectionCombo()  3D REND PANEL SELECTED");
	    	}
	    	else if(item == "Soft Tissue")
	    	{
	    		// not enabled
	    		m_RendBrightnessSlider.setEnabled(false);
	            m_RendBrightnessLabel.setEnabled(false);

	            // not enabled
	            m_RendContrastSlider.setEnabled(false);
	            m_RendContrastLabel.setEnabled(false);

	         	RxLogWriter.LOG.debug("PanoramicUI - RendSettingsSelectionCombo()  3D REND PANEL SOFTTISSUE SELECTED");
	    	}
	    	else if(item != "All Panoramics")
	    	{
	    		System.out.println("PanoramicUI - RendSettingsSelectionCombo()  PANEL SELECTED: " + item);
	    		// Only the first visible panel with a matching title is added, so duplicate titles
	    		// select a single panel.
	    		for(Integer i : m_PanelPS.getVisiblePanelPositions())
				{
					PanoramicPanel p = m_PanelPS.getVisiblePanelById(i);

		    		if(p.getPanelTitle().compareTo(item) == 0)
					{
						RxLogWriter.LOG.debug("PanoramicUI - RendSettingsSelectionCombo()  add id: " + p.getPosition() + " title: " + p.getPanelTitle());
			    		m_SelectedPanels.add(p.getPosition());
			    		break;
					}
				}
	    		m_RendBrightnessSlider.setEnabled(true);
	            m_RendBrightnessLabel.setEnabled(true);
	            
	            m_RendContrastSlider.setEnabled(true);
	            m_RendContrastLabel.setEnabled(true);
	    	}
	    	else
	    	{
	    		RxLogWriter.LOG.debug("PanoramicUI - RendSettingsSelectionCombo()  ALL PANEL SELECTED m_VisiblePanels: " + m_PanelPS.getVisiblePanelPositions().size());
				for(Integer i : m_PanelPS.getVisiblePanelPositions())
				{
					PanoramicPanel p = m_PanelPS.getVisiblePanelById(i);
					RenderMode m = p.getRendMode();

					RxLogWriter.LOG.debug("PanoramicUI - RendSettingsSelectionCombo() ALL: check id: " + p.getPosition() + " title: " + p.getPanelTitle() + " rendMode:" + m);
					if(m != RenderMode.REND_NOREND)
					{
						RxLogWriter.LOG.debug("PanoramicScrollPanel - RendSettingsSelectionCombo()  ALL: add id: " + p.getPosition() + " title: " + p.getPanelTitle());
						m_SelectedPanels.add(p.getPosition());
					}
				}
	    		m_RendBrightnessSlider.setEnabled(true);
	            m_RendBrightnessLabel.setEnabled(true);
	            
	            m_RendContrastSlider.setEnabled(true);
	            m_RendContrastLabel.setEnabled(true);
	    	}
	    	
	    	updateRendSliderValues();
	    }
    }
    
    /*****************************************************
    * public void updateRendSelectionCombo()
    *
    * update all rendering attributes based on existence
    * of renderer objects and their associated panels.
    *****************************************************/
    public void updateRendSelectionCombo()
    {
    	// Rebuilds the combo from the two fixed entries, then adds the title of each visible PP
    	// panel whose options have a render mode other than REND_NOREND. "All Panoramics" is added
    	// only when there are more than three entries, which means at least two rendering panels.
    	// If the previous selection's text is still present it is selected again; otherwise the
    	// first entry stays selected.
    	if(m_RendSettingsSelectionCombo != null)
    	{
			m_RendSettingsSelectionCombo.setEnabled(false); // need to clear value and selection of combobox	
    		String prevSelect = (String)m_RendSettingsSelectionCombo.getSelectedItem();
    		m_RendSettingsSelectionCombo.removeAllItems();
    		m_RendSettingsSelectionCombo.addItem("Hard Tissue");
    		m_RendSettingsSelectionCombo.addItem("Soft Tissue");
    		m_RendSettingsSelectionCombo.setSelectedIndex(0);
    		
			for(Integer i : m_PanelPS.getVisiblePanelPositions())
			{
				SliceViewOptions opts= m_Controller.getSubSliceViewOptions(i,"PP");

				if(opts!=null)
				{
					RenderMode mode= opts.getRenderMode();
					RxLogWriter.LOG.debug("updateSelectedRendPanel add: "+mode.toString());

					if(mode != RenderMode.REND_NOREND)
						m_RendSettingsSelectionCombo.addItem(m_PanelPS.getVisiblePanelById(i).getPanelTitle());
				}
			}
    		if(m_RendSettingsSelectionCombo.getItemCount()>3)
    			m_RendSettingsSelectionCombo.addItem("All Panoramics");
    		// The previous selection is found by text, and the loop does not stop at a match, so
    		// with duplicate titles the last match wins.
    		if((m_RendSettingsSelectionCombo.getItemCount()>1)&&(prevSelect!=null))
    		{
    			for(int i=0;i<m_RendSettingsSelectionCombo.getItemCount();i++)
    			{
    				String item=m_RendSettingsSelectionCombo.getItemAt(i);
    				if(item.equals(prevSelect))
    					m_RendSettingsSelectionCombo.setSelectedIndex(i);
    			}
    		}
    		if (m_RendSettingsSelectionCombo.getItemCount()>1)
    			m_RendSettingsSelectionCombo.setEnabled(true); // need to clear value and selection of combobox
			m_RendSettingsSelectionCombo.revalidate();    	
    	}
    }
    
    /**
     * Re-enables the combo and selects its first entry; a null combo is skipped.
     */
    private void clearSelectedRendPanel()
    {
		if(m_RendSettingsSelectionCombo != null)
		{
			m_RendSettingsSelectionCombo.setEnabled(true); // need to clear value and selection of combobox	
			m_RendSettingsSelectionCombo.setSelectedIndex(0);
		}
    }

    /**
     * Applies a renderer attribute to the one PP panel whose title matches the selection, passed
     * as a one-element position list; an unknown title changes nothing.
     */
    @Override
    protected void adjustRendOfSelectedPanorama(String selItem, int attribId, double value)
    {
        SliceViewOptions opts = null;
		PanoramicPanel p = m_PanelPS.getPanelWithTitle(selItem);
		if (p != null)
		{
    		ArrayList<Integer> positions = new ArrayList<Integer>();
	    	positions.add(p.getPosition());
	        m_Controller.adjustPanoramaRend("PP", attribId, value, positions);
		}
    }

    /**
     * Returns the controller's PP slice view options for the panel with this title, or null when
     * no panel has that title.
     */
    @Override
    protected SliceViewOptions getSliceViewOptionsOfSelectedPanorama(String selItem)
    {
        SliceViewOptions opts = null;
		PanoramicPanel p = m_PanelPS.getPanelWithTitle(selItem);

        if(p != null)
        {
            int position = p.getPosition();
            opts = m_Controller.getSubSliceViewOptions(position,"PP");
            return opts;
        }

		return null;
    }

    /**
     * Registers the panorama editor's autofit, autofocus and draw-curve commands under the
     * panoramic command keys so they can be run through RxCommandExecutor.
     */
    private void registerCommands()
    {
        RxCommandExecutor.register(RxCommandKey.PanoramicUI.SET_AUTO_FIT_ON, m_PanoramaEditor.getCommandAutofit());

        RxCommandExecutor.register(RxCommandKey.PanoramicUI.SET_AUTO_FOCUS_ON, m_PanoramaEditor.getCommandAutofocus());

        RxCommandExecutor.register(RxCommandKey.PanoramicUI.SET_DRAW_CURVE_TOOL_ON, m_PanoramaEditor.getCommandSetDrawToolOn());
    }

    @Override
    public void hideSubmodule() { }
    @Override
    public void showSubmodule() { }

    @Override
    protected List<AbstractButton> getAdditionalRendButtons() { return Collections.emptyList(); }
}
