package torrotor.surfacescan;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.LinkedList;

import javax.media.j3d.Appearance;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.imodule.IModuleLifeCycle;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;

import cyrerex.LAFConstants;
import sellemex.types.SurfaceModel;

/**
 * Panel for a surface model: sliders adjust the texture of the selected model, and a toolbar
 * drives the ShapeTool. Slider changes and tool actions only act on models or the tool while they
 * are set.
 */
@SuppressWarnings("serial")
public class SurfaceScanUI extends AbstractUI implements ActionModeChangeListener, ModuleChangeListener, ModelChangeListener, ShapeToolListener, IModuleLifeCycle {
	
	private SurfaceAndRendererPanel m_SurfaceAndRendererPanel;
	
	/**
	 * Brightness and contrast run from -50 to 50 and start at 0. Sharpen runs from -30 to 0, so it
	 * can only be lowered from its neutral value.
	 */
	private final JSlider m_BrightnessSlider = new JSlider(JSlider.HORIZONTAL, -50, 50, 0);
	private final JSlider m_ContrastSlider = new JSlider(JSlider.HORIZONTAL, -50, 50, 0);
	private final JSlider m_SharpenSlider = new JSlider(JSlider.HORIZONTAL, -30, 0, 0);
	
	private final JLabel m_BrightnessLabel = new JLabel("0");
	private final JLabel m_ContrastLabel = new JLabel("0");
	private final JLabel m_SharpenLabel = new JLabel("0");
	
	private ChangeListener m_ContrastSliderChangeListener;
	private ChangeListener m_BrightnessSliderChangeListener;
	private ChangeListener m_SharpenSliderChangeListener;
	
	protected LinkedList<Object> m_ButtonList = new LinkedList<Object>();
	
	private SurfaceModel m_SelectedSurfaceModel = null;	
	
	public ShapeTool m_ShapeTool;
	
	private JToggleButton m_ShapeToolButton;
	private AbstractButton m_ShapeToolUndoButton;
	private AbstractButton m_ShapeToolRedoButton;
	private AbstractButton m_ShapeToolRevertButton;
	private AbstractButton m_ShapeToolBeforeAfterButton;	
	
	@Override
	protected JPanel createAdjustPanelSliders() {
		JPanel contrastPanel = PanelFactory.createSliderPanel("d_contrast.png", m_ContrastSlider, m_ContrastLabel);
		JPanel brightnessPanel = PanelFactory.createSliderPanel("d_brightness.png", m_BrightnessSlider, m_BrightnessLabel);
		JPanel sharpenPanel = PanelFactory.createSliderPanel("d_transparency.png", m_SharpenSlider , m_SharpenLabel);
		
		// Inverted horizontal sliders put their maximum on the left, so the left end means more
		// contrast and brightness.
		m_ContrastSlider.setInverted(true);
		m_BrightnessSlider.setInverted(true);
		
		m_ContrastLabel.setFont(PanelFactory.m_SmallFont);
		m_BrightnessLabel.setFont(PanelFactory.m_SmallFont);
		m_SharpenLabel.setFont(PanelFactory.m_SmallFont);
		m_TransparencyLabel.setFont(PanelFactory.m_SmallFont);

		m_ContrastLabel.setForeground(Color.WHITE);
		m_BrightnessLabel.setForeground(Color.WHITE);
		m_SharpenLabel.setForeground(Color.WHITE);
		m_TransparencyLabel.setForeground(Color.WHITE);
		
		m_ContrastSlider.setToolTipText(ResImg3D.TIP_ADJUST_CONTRAST);
		m_BrightnessSlider.setToolTipText(ResImg3D.TIP_ADJUST_BRIGHTNESS);
		m_SharpenSlider.setToolTipText(ResImg3D.TIP_ADJUST_SHARPEN);
		UsageTrackingTools.registerSlider(m_ContrastSlider, "ResImg.L_CONTRAST");
		UsageTrackingTools.registerSlider(m_BrightnessSlider, "ResImg.L_BRIGHTNESS");
		UsageTrackingTools.registerSlider(m_SharpenSlider, "ResImg.L_SHARPEN");
		
		
		m_ContrastSliderChangeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {				
				// Slider moves before a model is selected are ignored. The slider keeps its new
				// position, and the model does not get that value later.
				if (m_SelectedSurfaceModel != null) { 
					// The label and the model get the same value, read once from the slider.
					int contrast = updateContrastLabel();
					m_SelectedSurfaceModel.setContrast(contrast);				    

					ControllableShape3D cs = getSelectedOrOnlyShape();					
				    // The texture on the shape's current Appearance is rebuilt after each change,
				    // so every drag step updates the rendering.
				    Appearance app = cs.getShape3D().getAppearance();    		    	
				    m_SelectedSurfaceModel.updateTexture(app);
				}
			}
		};		
		m_ContrastSlider.addChangeListener(m_ContrastSliderChangeListener);		
		
		m_BrightnessSliderChangeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				
				if (m_SelectedSurfaceModel != null) {
					int brightness = updateBrightnessLabel();
					m_SelectedSurfaceModel.setBrightness(brightness);
					
					ControllableShape3D cs = getSelectedOrOnlyShape();				
				    Appearance app = cs.getShape3D().getAppearance();	
				    m_SelectedSurfaceModel.updateTexture(app);
				}	
			}
		}; 
		m_BrightnessSlider.addChangeListener(m_BrightnessSliderChangeListener);
		
		m_SharpenSliderChangeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				
				if (m_SelectedSurfaceModel != null) {
					int sharpen = updateSharpenLabel();
					m_SelectedSurfaceModel.setSharpen(sharpen);
					
					ControllableShape3D cs = getSelectedOrOnlyShape();				
				    Appearance app = cs.getShape3D().getAppearance();	
				    m_SelectedSurfaceModel.updateTexture(app);
				}	
			}
		}; 
		m_SharpenSlider.addChangeListener(m_SharpenSliderChangeListener);
		
		// The sliders are built at 0, so these calls find the value unchanged and do nothing. The
		// labels keep the "0" they were created with.
		setContrast(0);
		setBrightness(0);
		setSharpen(0);
	
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);		
		contrastPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);		
		brightnessPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		sharpenPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		
		panel.setAlignmentX(0.5f);
		
		panel.add(contrastPanel);
		panel.add(Box.createRigidArea(new Dimension(0, 2)));
		panel.add(brightnessPanel);
		panel.add(Box.createRigidArea(new Dimension(0, 2)));
		panel.add(sharpenPanel);
		panel.setOpaque(false);
		
		return panel;
	}	
	
	// The listener is detached while setting the value so no model update is triggered.
	public void setContrast(int contrast) {
		// When the value is already equal, the label is not refreshed and the listener is left as
		// it is.
		if (m_ContrastSlider.getValue() != contrast) {
			m_ContrastSlider.removeChangeListener(m_ContrastSliderChangeListener);
			m_ContrastSlider.setValue(contrast);
			updateContrastLabel();
			m_ContrastSlider.addChangeListener(m_ContrastSliderChangeListener);
		}
	}

	/**
	 * Same as setContrast: the slider and label change without pushing a value into the model.
	 */
	public void setBrightness(int brightness) {
		if (m_BrightnessSlider.getValue() != brightness) {
			m_BrightnessSlider.removeChangeListener(m_BrightnessSliderChangeListener);
			m_BrightnessSlider.setValue(brightness);
			updateBrightnessLabel();
			m_BrightnessSlider.addChangeListener(m_BrightnessSliderChangeListener);
		}
	}

	@Override
	public void setSharpen(int sharpen) {
		if (m_SharpenSlider.getValue() != sharpen) {
			m_SharpenSlider.removeChangeListener(m_SharpenSliderChangeListener);
			m_SharpenSlider.setValue(sharpen);
			updateSharpenLabel();
			
			m_SharpenSlider.addChangeListener(m_SharpenSliderChangeListener);
		}
	}		

	/**
	 * Returns the value shown, so the caller uses exactly what the label displays.
	 */
	private int updateContrastLabel() {
		int contrast = m_ContrastSlider.getValue();
		m_ContrastLabel.setText(Integer.toString(contrast));
		return contrast;
	}
	
	private int updateBrightnessLabel() {
		int brightness = m_BrightnessSlider.getValue();
		m_BrightnessLabel.setText(Integer.toString(brightness));
		return brightness;
	}	
	
	@Override
	protected int updateSharpenLabel() {
		int sharpen = m_SharpenSlider.getValue();
		m_SharpenLabel.setText(Integer.toString(sharpen));
		return sharpen;
	}

	/**
	 * Does nothing without a renderer panel or while rendering is disabled. The flag only decides
	 * whether overlays are refreshed before the Java3D update.
	 */
	public void updateVolumeRendering(boolean needToUpdateSurfaceModels) {
		if (m_RendererPanel != null && m_RendereringEnabled) {
			if (needToUpdateSurfaceModels) {
				m_Controller.updateProFaceOverlays();
			}
			m_RendererPanel.updateJava3D();
		}
	}	
	
	protected JPanel createSimulationButtonPanel(int maintoolbar, int subtoolbar) {
		LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();
		AbstractAction action;
		
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// The active state is set again below from the button's selection, so that
				// selection decides the final state.
				m_ShapeTool.setActive(!m_ShapeTool.isActive(), true);
				if (m_ShapeToolButton.isSelected()) {
					m_ShapeTool.setActive(true, true);
					untoggleModeButtons(m_ShapeToolButton);
					
					// The tool takes whichever model is selected each time it is switched on.
					m_ShapeTool.setSurfaceModel(m_SelectedSurfaceModel);
					m_ShapeTool.ensureModificationsHaveBeenApplied();
					
					// Undo and redo follow the tool's own history. Revert needs only an active
					// tool.
					m_ShapeToolUndoButton.setEnabled(m_ShapeTool.isActive() && m_ShapeTool.canUndo());
					m_ShapeToolRedoButton.setEnabled(m_ShapeTool.isActive() && m_ShapeTool.canRedo());
					m_ShapeToolRevertButton.setEnabled(m_ShapeTool.isActive());
					m_ShapeToolBeforeAfterButton.setSelected(m_ShapeTool.isShowingModified());
				} else {
					m_ShapeTool.setActive(false, true);
				}
				
				updateVolumeRendering(false);
			}
		};
		m_ShapeToolButton = (JToggleButton)ButtonFactory.createButton(action, ResImg3D.loadIcon("i_surface_meshtool_32.png"), ResImg3D.loadIcon("i_surface_meshtool_32_s.png"),
				ResImg3D.loadIcon("i_surface_meshtool_32_h.png"), ResImg3D.L_SHAPER_TOOL_NAME, true, "ResImg3D.L_SHAPER_TOOL_NAME");
		
		buttonList.add(m_ShapeToolButton);

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				toggleShapeToolBeforeAfter();
			}
		};
		m_ShapeToolBeforeAfterButton = ButtonFactory.createButton(action, ResImg.loadIcon("i_beforeafter.png", true), ResImg.loadIcon("i_beforeafter_s.png", true),
			null, ResImg3D.L_SHAPER_BEFORE_AFTER, true, "ResImg3D.L_SHAPER_BEFORE_AFTER");
		buttonList.add(m_ShapeToolBeforeAfterButton);
		
		
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Undo, redo and revert do nothing while the original is shown. The before/after
				// toggle has to be back on the modified view first.
				if (m_ShapeTool.isShowingModified()) {
					m_ShapeTool.undo();
					m_ShapeToolUndoButton.setEnabled(m_ShapeTool.isShowingModified() && m_ShapeTool.canUndo());
					m_ShapeToolRedoButton.setEnabled(m_ShapeTool.isShowingModified() && m_ShapeTool.canRedo());
					
					updateVolumeRendering(false);
				}
			}
		};
		m_ShapeToolUndoButton = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_pf_undo.png"), ResImg3D.loadIcon("i_pf_undo_s.png"),
				ResImg3D.loadIcon("i_pf_undo_h.png"), ResImg3D.L_SHAPER_UNDO, false, "ResImg3D.L_SHAPER_UNDO");
		buttonList.add(m_ShapeToolUndoButton);		
		
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (m_ShapeTool.isShowingModified()) {
					m_ShapeTool.redo();
					m_ShapeToolUndoButton.setEnabled(m_ShapeTool.isShowingModified() && m_ShapeTool.canUndo());
					m_ShapeToolRedoButton.setEnabled(m_ShapeTool.isShowingModified() && m_ShapeTool.canRedo());
					
					updateVolumeRendering(false);
				}
			}
		};
		m_ShapeToolRedoButton = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_pf_redo.png"), ResImg3D.loadIcon("i_pf_redo_s.png"),
				ResImg3D.loadIcon("i_pf_redo_h.png"), ResImg3D.L_SHAPER_REDO, false, "ResImg3D.L_SHAPER_REDO");
		buttonList.add(m_ShapeToolRedoButton);
		
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (m_ShapeTool.isShowingModified()) {
					// Removing every modification asks first. Any answer other than Yes, including
					// closing the dialog, leaves the model unchanged.
					int choice = JOptionPane.showConfirmDialog(m_SurfaceAndRendererPanel.getTopmostFrame(),
										ResImg3D.L_SHAPER_REMOVE_ALL_CONFIRMATION,
										ResImg3D.L_SHAPER_REMOVE_ALL_TITLE,
										JOptionPane.YES_NO_OPTION);
					if (choice == JOptionPane.YES_OPTION) {
						m_ShapeTool.resetAllModifications();
						m_ShapeToolUndoButton.setEnabled(m_ShapeTool.isShowingModified() && m_ShapeTool.canUndo());
						m_ShapeToolRedoButton.setEnabled(m_ShapeTool.isShowingModified() && m_ShapeTool.canRedo());
						
						updateVolumeRendering(false);						
					}
				}
			}
		};
		m_ShapeToolRevertButton = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_trim_reset.png"), ResImg3D.loadIcon("i_trim_reset_s.png"),
				null, ResImg3D.L_SHAPER_REVERT, false, "ResImg3D.L_SHAPER_REVERT");
		buttonList.add(m_ShapeToolRevertButton);
		
		// These stay disabled until the ShapeTool button activates the tool.
		m_ShapeToolUndoButton.setEnabled(false);
		m_ShapeToolRedoButton.setEnabled(false);
		m_ShapeToolRevertButton.setEnabled(false);
		
		
		JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		buttonPanel.setOpaque(false);
		JPanel toolBarPanel = RomexisToolBar.createToolBarPanel(ResImg3D.L_IMAGE_PROCESSING, buttonList, -6, maintoolbar, subtoolbar, true, false);
		buttonPanel.add(toolBarPanel);
		
		// m_ButtonList mixes Strings with buttons. The title String goes in before the buttons of
		// its group.
		m_ButtonList.add(new String(ResImg3D.L_IMAGE_PROCESSING));
		m_ButtonList.addAll(buttonList);
		return buttonPanel;		
	}


	
	/**
	 * Keeps every tool button in step with the tool after the view switches between the original
	 * and the modified model. Without a tool it does nothing.
	 */
	private void toggleShapeToolBeforeAfter() {		
		if (m_ShapeTool != null) {
			m_ShapeTool.toggleBetweenOriginalAndModified();
			m_ShapeToolBeforeAfterButton.setSelected(m_ShapeTool.isShowingModified());
			updateVolumeRendering(false);
			m_ShapeToolButton.setSelected(m_ShapeTool.isActive());
			m_ShapeToolUndoButton.setEnabled(m_ShapeTool.isShowingModified() && m_ShapeTool.canUndo());
			m_ShapeToolRedoButton.setEnabled(m_ShapeTool.isShowingModified() && m_ShapeTool.canRedo());
			// Revert is offered only while the modified view is shown, matching the guard in its
			// action.
			m_ShapeToolRevertButton.setEnabled(m_ShapeTool.isShowingModified());
			
			m_ShapeTool.ensureModificationsHaveBeenApplied();
		}
	}	
	
	
	@Override
	protected JPanel createAdjustButtonPanel(int mainToolbar, int subToolbar) {
		LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();
		JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		// This list is empty when it is laid out, so only the title entry reaches m_ButtonList.
		UITools.addButtonsToPanel(buttonPanel, buttonList, UITools.DEFAULT_BUTTONS_PER_ROW);
		buttonPanel.setOpaque(false);
		m_ButtonList.add(new String(ResImg3D.L_IMAGE_PROCESSING));
		m_ButtonList.addAll(buttonList);
		return buttonPanel;
	}
}
