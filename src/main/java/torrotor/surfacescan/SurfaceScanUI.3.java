package torrotor.surfacescan;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;
import java.util.List;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.Border;

import belsatec.imodule.IModuleLifeCycle;
import belsatec.implant.ModelChangeListener;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.UITools;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;

import cyrerex.LAFConstants;

/**
 * Surface-scan variant of the 3D imaging UI. Its control panel is a vertical stack of collapsible
 * groups, each registered in m_PanelFiFo under a fixed index. The index used in each label's mouse
 * listener must match the one passed to addElement.
 */
public class SurfaceScanUI extends AbstractUI
implements ActionModeChangeListener, ModuleChangeListener, ModelChangeListener, ShapeToolListener, IModuleLifeCycle
{
	/** Group panel holding the rendering controls
	 */
	protected JPanel m_SurfaceRenderingToolsPanel;
	
	/** Group panel holding the image processing controls
	 */
	protected JPanel m_SurfaceAdjustPanel;
	
	protected JPanel m_SurfaceTissueSimulationPanel;
	
	// The controlPanels for all components. These are regular JPanel objects
	private JPanel m_SurfaceControlsPanel;
	private JPanel m_SurfaceControlsLabelPanel;
	private JPanel m_AdjustPanel;
	private JPanel m_AdjustLabelPanel;
	private JPanel m_ROIControlsPanel;
	private JPanel m_ROIToolsPanel;
	private JPanel m_TissueSimulationPanel;
	private JPanel m_TissueSimulationlLabelPanel;
	private JPanel m_MeasurementControlsPanel;
	private JPanel m_MeasurementControlsLabelPanel;
	private JPanel m_FittingControlsPanel;
	private JPanel m_TrimControlsPanel;
	private JPanel m_TrimControlsLabelPanel;
	
	// Additional buttons on rendering panel
	private JButton m_ButtonSaveOverlayOffset;
	private JButton m_ButtonCreateRenderingSnapshot;
	private List<AbstractButton> m_SurfaceScanUiRendButtons = new LinkedList<AbstractButton>();
    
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
		// The empty outer border adds 3 px on the left and 2 px on the right, outside the rounded
		// line of radius 10.
		Border inner = new RoundedBorder(10, 1.5f, LAFConstants.TOOLBAR_BORDER_DARK);
		Border outer = BorderFactory.createEmptyBorder(0, 3, 0, 2);
        m_ControlPanel.setBorder(BorderFactory.createCompoundBorder(outer, inner));
		// assign the controlPanel to this ui
		m_Img3DModule.setControlPanel(getUIKey(),m_ControlPanel);
		// register the part ControlPanels of this ModuleUI
		RomexisToolBar.registerMainToolBar(m_ControlPanel, belsatec.ui.RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_SURFACE,"3D Surface");

		// The wrapped panel replaces the field, so addElement and the label listener both use the
		// strut wrapper, not the inner panel. The listener reads the field only when pressed, so
		// it sees this final wrapper.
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

		// Index 0 in the FiFo. Indices 3 to 5 exist only outside viewer mode and 8 only with
		// rendering, so the registered indices can have gaps.
		m_PanelFiFo.addElement(0, m_SurfaceControlsPanel, m_SurfaceControlsLabelPanel, 18, false);
		m_SurfaceControlsPanel.setVisible(true);
		
		m_ControlPanel.add(m_SurfaceControlsLabelPanel);
		m_ControlPanel.add(m_SurfaceControlsPanel);
		m_ControlPanel.add(Box.createVerticalStrut(2));
		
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
		// The whole image processing group starts hidden even though its label and inner panel
		// were set visible, because the group panel's own visibility decides.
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
				
		// Fitting, ROI selection and ROI tools (indices 3, 4 and 5) are left out in viewer mode.
		// The call order here fixes their position in the stack.
		if (!m_IsViewer){
			createFittingControls();
		}
		
		if (!m_IsViewer){
			createRoiControls();
		}
		if (!m_IsViewer){
			createRoiTools();
		}

		m_TissueSimulationPanel = createTissueSimulationControlsPanel();
		m_TissueSimulationPanel = UITools.wrapInStrutPanel(m_TissueSimulationPanel);
		
		// This label takes a literal text instead of a ResImg3D constant.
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

		// The rendering group needs both a renderer panel and enabled rendering. Otherwise index 8
		// is never added and m_SurfaceRenderingToolsPanel stays null.
		if (m_RendererPanel != null && m_RendereringEnabled) {
			if (!m_IsViewer) {
				// The snapshot and overlay-offset buttons are made only outside viewer mode, so
				// m_SurfaceScanUiRendButtons stays empty in a viewer.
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
		
			// Inserting at positions 0 and 1 puts the settings selector and a 2 px gap above the
			// rendering controls. This must happen before wrapping, or they would land in the
			// wrapper instead of the inner panel.
			m_RendPanel.add(m_RendSettingsSelectionPanel,0);
			m_RendPanel.add(Box.createVerticalStrut(2), 1);

			m_RendPanel = UITools.wrapInStrutPanel(m_RendPanel);
			
			m_RendLabelPanel.addMouseListener(new MouseAdapter() {
				// Unlike the other groups, this one keeps its state in its own flag instead of
				// asking the panel. The flag flips on every press, also when open(8) was skipped
				// because no image is available.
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
			// Starts hidden like the image processing group.
			m_SurfaceRenderingToolsPanel.setVisible(false);
			m_ControlPanel.add(m_SurfaceRenderingToolsPanel);		
		}
    
		// The object browser takes index 9 whether or not index 8 was added. The FiFo maximum size
		// is set only after this last element, from the module's maximum height.
		addObjectBrowserGroup(9);
        
		// Adjust the Maximum-Size of the FiFo-Panel correctly
		m_PanelFiFo.setMaxSize(m_Img3DModule.getMaxSize().height);
	}
	
    
	private JButton createButtonSaveRenderingSnapshot() {
		Action action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e) {
				onSaveRenderingSnapshot();
			}
		};	
		
		// The cast throws ClassCastException if the factory returns an AbstractButton that is not
		// a JButton.
		JButton buttonCreateRenderingSnapshot = (JButton)ButtonFactory.createButton(
				action,
				ResImg3D.loadIcon("i_pprof_snapshot.png"),
				ResImg3D.loadIcon("i_pprof_snapshot_s.png"),
				null,
				ResImg3D.TIP_CREATE_RENDERING_SNAPSHOT,
				false,
				"ResImg3D.TIP_CREATE_RENDERING_SNAPSHOT");
		// Both rendering buttons start disabled.
		buttonCreateRenderingSnapshot.setEnabled(false);
		return buttonCreateRenderingSnapshot;
	}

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
		m_FittingControlsPanel = createFittingControlsPanel(
		        belsatec.ui.RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_SURFACE,
		        belsatec.ui.RomexisToolBar.TOOLBAR_SUB_3DIMAGING_SURFACE_S3);		
		m_FittingControlsPanel = UITools.wrapInStrutPanel(m_FittingControlsPanel);
		// The label panels in the fitting and ROI methods are local variables despite the m_
		// prefix, so no field keeps a reference to them.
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
		JPanel panel = PanelFactory.createEmptyPanel(1);
		panel.setAlignmentX(0.5f);
		panel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		// Not opaque, so the dark background set above is not painted and the parent's background
		// shows through.
		panel.setOpaque(false);
		// general Buttons
		JPanel generalButtonPanel = createSurfaceButtonPanel(
		        belsatec.ui.RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_SURFACE,
		        belsatec.ui.RomexisToolBar.TOOLBAR_SUB_3DIMAGING_SURFACE_S1);
		panel.add(generalButtonPanel);
		generalButtonPanel.setAlignmentX(0.5f);
		return panel;
	}
}
