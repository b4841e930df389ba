/*
 * Builds a settings tab with two columns. The left column holds default colour pickers for twelve
 * drawing object types above a manual-label-placement checkbox, and the right column holds window,
 * level and sharpen sliders. Colour and checkbox callbacks inherited from the selection-group base
 * class send each change to the ActionController, which applies it, and to the owning
 * UserSettingsDlg, which stores it under a numeric settings key. Slider callbacks write only to
 * the dialog. The constructor builds the whole GUI, and getPanel then hands the finished tab to
 * the caller.
 */
package torrotor.panoramic;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.UIManager;

import belsatec.res.img.ResImg;
import belsatec.ui.IComponentValueReceiver;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;

import torrotor.res.ResImg3D;
import torrotor.ui.IconSlider;
import torrotor.ui.ObjectSelectionElement;
import torrotor.ui.ObjectSelectionGroup;

import ralradex.tools.RxLogWriter;

public class UserSettingsGeneral
    extends ObjectSelectionGroup
    implements IComponentValueReceiver
{

	
	/**
	 * Shares the value 1 with the horizontal-length colour element, but this id is only tested in
	 * elementCheckboxSelected, while colour ids are only tested in elementColorChanged.
	 */
	private static final int  ID_LABEL_MANUALLY = 1;
	protected JPanel m_TabPanel;
 	private int m_OverlayPrefValues = 0;
	private ActionController m_Controller;
	private UserSettingsDlg  m_UserSettingsDlg;
	/**
	 * Serves two purposes: it is the factor between a slider position and its stored value
	 * (position 100 is stored as 1600), and it is the window slider's id, with level using 17 and
	 * sharpen 18.
	 */
	private final int SLIDER_SCALE = 16;
	private IconSlider m_WindowSlider;
	private IconSlider m_LevelSlider;
	private Vector<ObjectSelectionElement> m_Elements;
	private ObjectSelectionElement m_ManualLabelPlacementElement;
	
	

	


	/**
	 * Both references are stored before createGUI because building the colour elements and sliders
	 * reads defaults from the dialog and binds callbacks that use the controller.
	 */
	public UserSettingsGeneral(UserSettingsDlg userSettingsDlg, Frame frameParent, ActionController controller) {
		super(frameParent, 260, null);
		m_UserSettingsDlg = userSettingsDlg;
		m_Controller = controller;
		createGUI();
	}


	@Override
	public JDialog getJDialogOwner() {
		return m_UserSettingsDlg;
	}



	@Override
	public Color getColumnBackgroudColor() {
		return UIManager.getColor("Panel.background");
	}

	protected int getHelpCode(){
		return 0;
	}
	/**
	 * The left column stacks the colour panel above the settings panel, and the image panel is
	 * fixed at 300x140. Calling this again replaces m_TabPanel and every element and slider field.
	 */
	public void createGUI(){
		m_TabPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JPanel general = createColorSelection();
		general.setBorder(BorderFactory.createTitledBorder(ResImg.L_DEFAULT_COLORS));
		general.setAlignmentX(Component.LEFT_ALIGNMENT);

		JPanel settings =  createSettingsPanel();
		
		
		JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		basePanel.add(general);
		basePanel.add(settings);
		
		JPanel imageAdjustPanel = createImageAdjustPanel();
		imageAdjustPanel
				.setBorder(BorderFactory.createTitledBorder(ResImg.L_IMAGE_ADJUSTMENTS));
		LayoutTools.setComponentSize(imageAdjustPanel, 300, 140);
		
		m_TabPanel.add(basePanel);
		m_TabPanel.add(imageAdjustPanel);
 	}
	

	 public JPanel getPanel(){
		 return m_TabPanel;
	 }
	
	private JPanel createSettingsPanel(){
		m_ManualLabelPlacementElement = new ObjectSelectionElement(this, m_MaxWidth);
		m_ManualLabelPlacementElement.showColorButton(false);
		m_ManualLabelPlacementElement.setCheckBoxFirst(true);
		m_ManualLabelPlacementElement.allowPanelSelecting(false);
		// The colour button is hidden, so this element only reports checkbox changes, under
		// ID_LABEL_MANUALLY.
		m_ManualLabelPlacementElement.createBasicElementPanel(ID_LABEL_MANUALLY,ResImg.L_PLACE_MEASUREMENT_LABEL_MANUALLY, Color.BLACK);
		
		JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		basePanel.setBorder(BorderFactory.createTitledBorder(ResImg3D.L_SETTINGS));
		basePanel.add(m_ManualLabelPlacementElement.getBasePanel());
		basePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		basePanel.add(Box.createVerticalGlue());
		
		return basePanel;
	}
	
	/**
	 * Only 1 selects the checkbox; 0 or any other value clears it, matching the 1/0 written under
	 * key 515 in elementCheckboxSelected.
	 */
	public void setSettingsValues(int labelsManually){
		m_ManualLabelPlacementElement.setSelected(labelsManually == 1);
	}
	

	private JPanel createImageAdjustPanel() {

		JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		// Format "0" shows slider labels as whole numbers.
		DecimalFormat nf = new DecimalFormat("0");
		nf.setMultiplier(1);

		// *** Window Slider ***
		int value = m_UserSettingsDlg.getDefaultWindow() / SLIDER_SCALE;
		ImageIcon icon = ResImg.loadIcon("d_contrast.png");

		JPanel wpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		wpanel.add(Box.createHorizontalStrut(20));
		// Range 0 to 255 in slider units. The start value is the default divided by 16 with
		// truncation: 2048 starts at 128, and 2050 also starts at 128.
		m_WindowSlider = m_UserSettingsDlg.createSlider(this, SLIDER_SCALE, icon, value, 0, 255, nf, 1.0, false);

		wpanel.add(m_WindowSlider.getPanel());
		LayoutTools.setComponentSize(wpanel, 270, 24);
		basePanel.add(wpanel);
		
		basePanel.add(Box.createVerticalStrut(8));

		// *** Level Slider ***
		value = m_UserSettingsDlg.getDefaultLevel() / SLIDER_SCALE;
		icon = ResImg.loadIcon("d_brightness.png");

		JPanel bpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		bpanel.add(Box.createHorizontalStrut(20));
		// The level slider gets id 17, which sliderValueChanged uses to tell it apart from the
		// window slider.
		m_LevelSlider = m_UserSettingsDlg.createSlider(this, SLIDER_SCALE+1, icon, value, 0, 255, nf, 1.0, false);


		bpanel.add(m_LevelSlider.getPanel());
		LayoutTools.setComponentSize(bpanel, 270, 24);
		basePanel.add(bpanel);
		
		basePanel.add(Box.createVerticalStrut(8));
		
		// Both sliders must exist before these updates. Each update also writes its slider-derived
		// value back to the dialog, so a default such as 2050 is already stored as 2048 here.
		m_WindowSlider.setInverted(true);
		m_LevelSlider.setInverted(true);
		updateWindowLabel();
		updateLevelLabel();
		
		
		// **** sharpen slider ****
		value = m_UserSettingsDlg.getDefaultSharpen();
		icon = ResImg.loadIcon("d_transparency.png");

		// The sharpen slider is unscaled with range -10 to 10. No reference to it is kept; its
		// changes arrive only through sliderValueChanged with id 18.
		JPanel spanel = m_UserSettingsDlg.createSliderPanel(this, SLIDER_SCALE+2, icon, value, -10, 10, nf, 1.0, true);
		LayoutTools.setComponentSize(spanel, 270, 24);
		basePanel.add(spanel);
		basePanel.add(Box.createVerticalStrut(8));
		
		

		return basePanel;
	}



	
	/**
	 * Each element's id equals its index in m_Elements, which elementColorChanged relies on when
	 * it recolours indexes 1 and 2. Each colour is read from its own settings key, falling back to
	 * red, or to blue for the implant. Keys are not in id order: square uses 527, ellipse 526,
	 * cube 529 and ellipsoid 528.
	 */
	private JPanel createColorSelection(){
		
		int red = Color.RED.getRGB();
		

		m_Elements = new Vector<>();
		
		ObjectSelectionElement element = new ObjectSelectionElement(this, m_MaxWidth);
		element.showCheckBox(false);
		Color color = new Color( m_UserSettingsDlg.getLocalSettingsValue(520, red));
		element.createBasicElementPanel(0, ResImg.L_LENGTH, color);
		m_Elements.add(element);
		

		element = new ObjectSelectionElement(this, m_MaxWidth);
		element.showCheckBox(false);
		color = new Color( m_UserSettingsDlg.getLocalSettingsValue(522,red));
		element.createBasicElementPanel(1, ResImg.L_HORIZONTAL_LENGTH, color);
		m_Elements.add(element);
		

		element = new ObjectSelectionElement(this, m_MaxWidth);
		element.showCheckBox(false);
		color = new Color( m_UserSettingsDlg.getLocalSettingsValue(521,red));
		element.createBasicElementPanel(2, ResImg.L_VERTICAL_LENGTH, color);
		m_Elements.add(element);
		
		element = new ObjectSelectionElement(this, m_MaxWidth);
		element.showCheckBox(false);
		color = new Color( m_UserSettingsDlg.getLocalSettingsValue(523,red));
		element.createBasicElementPanel(3, ResImg3D.L_ANGLE, color);
		m_Elements.add(element);
		

		element = new ObjectSelectionElement(this, m_MaxWidth);
		element.showCheckBox(false);
		color = new Color( m_UserSettingsDlg.getLocalSettingsValue(524,red));
		element.createBasicElementPanel(4, ResImg.L_TEXT, color);
		m_Elements.add(element);
		

		element = new ObjectSelectionElement(this, m_MaxWidth);
		element.showCheckBox(false);
		color = new Color( m_UserSettingsDlg.getLocalSettingsValue(525,red));
		element.createBasicElementPanel(5, ResImg.L_ARROW, color);
		m_Elements.add(element);

		element = new ObjectSelectionElement(this, m_MaxWidth);
		element.showCheckBox(false);
		color = new Color( m_UserSettingsDlg.getLocalSettingsValue(527,red));
		element.createBasicElementPanel(6, ResImg.L_SQUARE, color);
		m_Elements.add(element);
		

		element = new ObjectSelectionElement(this, m_MaxWidth);
		element.showCheckBox(false);
		color = new Color( m_UserSettingsDlg.getLocalSettingsValue(526,red));
		element.createBasicElementPanel(7, ResImg.L_ELLIPSE, color);
		m_Elements.add(element);


		element = new ObjectSelectionElement(this, m_MaxWidth);
		element.showCheckBox(false);
		color = new Color( m_UserSettingsDlg.getLocalSettingsValue(529,red));
		element.createBasicElementPanel(8, ResImg.L_CUBE, color);
		m_Elements.add(element);
		

		element = new ObjectSelectionElement(this, m_MaxWidth);
		element.showCheckBox(false);
		color = new Color( m_UserSettingsDlg.getLocalSettingsValue(528,red));
		element.createBasicElementPanel(9, ResImg.L_ELLIPSOID, color);
		m_Elements.add(element);
		
		element = new ObjectSelectionElement(this, m_MaxWidth);
		element.showCheckBox(false);
		color = new Color( m_UserSettingsDlg.getLocalSettingsValue(511,Color.RED.getRGB()));
		element.createBasicElementPanel(10, ResImg3D.L_NERVE, color);
		m_Elements.add(element);
		
		element = new ObjectSelectionElement(this, m_MaxWidth);
		element.showCheckBox(false);
		color = new Color( m_UserSettingsDlg.getLocalSettingsValue(512,Color.BLUE.getRGB()));
		element.createBasicElementPanel(11, ResImg.L_IMPLANT, color);
		m_Elements.add(element);

		
		for (ObjectSelectionElement obe : m_Elements) {
			obe.allowPanelSelecting(false);
		}

		
		// Registers the list as the only group in the base class's map, so updateElements and
		// getElementPanel lay out exactly these twelve elements.
		m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();
		m_ElementGroups.put("", m_Elements);

		updateElements(false, false);
		return getElementPanel();
		
		
	}



	@Override
	protected void createToolPanels() {

	}



	@Override
	protected void colorOfSelectedChanged(Color newColor) {
	}



	/**
	 * Each id writes the same settings key that createColorSelection read for it, so a chosen
	 * colour reappears the next time the tab is built.
	 */
	@Override
	protected void elementColorChanged(int elementId, Color newColor,int objectType) {
		// element ids follow the order of createColorSelection()
		switch (elementId) {
		// Length writes all three length keys and recolours elements 1 and 2, so a later change to
		// horizontal or vertical length overrides only its own key.
		case 0:
			// length color also applies to horizontal and vertical length
			m_Controller.setDefaultColor(newColor,3);
			m_Elements.get(1).setElementColor(newColor);
			m_Elements.get(2).setElementColor(newColor);
			m_UserSettingsDlg.setLocalSettingValue(520, newColor.getRGB());
			m_UserSettingsDlg.setLocalSettingValue(522, newColor.getRGB());
			m_UserSettingsDlg.setLocalSettingValue(521, newColor.getRGB());
			break;
		case 1:
			m_Controller.setDefaultHorizontalLengthColor(newColor);
			m_UserSettingsDlg.setLocalSettingValue(522, newColor.getRGB());
			break;
		case 2:
			m_Controller.setDefaultVerticalLengthColor(newColor);
			m_UserSettingsDlg.setLocalSettingValue(521, newColor.getRGB());
			break;
		case 3:
			m_Controller.setDefaultColor(newColor,4);
			m_UserSettingsDlg.setLocalSettingValue(523, newColor.getRGB());
			break;
		case 4:
			m_Controller.setDefaultColor(newColor,5);
			m_UserSettingsDlg.setLocalSettingValue(524, newColor.getRGB());
			break;
		case 5:
			m_Controller.setDefaultColor(newColor,6);
			m_UserSettingsDlg.setLocalSettingValue(525, newColor.getRGB());
			break;
		case 6:
			m_Controller.setDefaultColor(newColor,7);
			m_UserSettingsDlg.setLocalSettingValue(527, newColor.getRGB());
			break;
		case 7:
			m_Controller.setDefaultColor(newColor,8);
			m_UserSettingsDlg.setLocalSettingValue(526, newColor.getRGB());
			break;		
		case 8:
			m_Controller.setDefaultColor(newColor,9);
			m_UserSettingsDlg.setLocalSettingValue(529, newColor.getRGB());
			break;
		case 9:
			m_Controller.setDefaultColor(newColor,10);
			m_UserSettingsDlg.setLocalSettingValue(528, newColor.getRGB());
			break;
		case 10:
			m_Controller.setDefaultNerveColor(newColor);
			m_UserSettingsDlg.setLocalSettingValue(511, newColor.getRGB());
			break;
		case 11:
			m_Controller.setDefaultImplantColor(newColor);
			m_UserSettingsDlg.setLocalSettingValue(512, newColor.getRGB());
			break;
		}
		
	}



	@Override
	protected void elementCheckboxSelected(int elementId, boolean selected) {
		
		// Writes 1 or 0 under key 515, the same encoding setSettingsValues expects, then switches
		// the controller mode.
		if (elementId == ID_LABEL_MANUALLY){
			m_UserSettingsDlg.setLocalSettingValue(515, selected ? 1 : 0);
			m_Controller.setManualLabelPlacementMode(selected);

			RxLogWriter.LOG.debug("label manually selected " + selected);
		}

		
	}



	@Override
	protected void elementSelected(int elementId) {
		
	}



	/**
	 * Window and level store value*16 on every event, including while the slider is being dragged.
	 * Sharpen is pushed live through setSharpen, but it is stored under key 383 only when
	 * adjusting is false, that is, once the drag ends.
	 */
	@Override
	public void sliderValueChanged(int sliderId, int value, boolean adjusting, String moduleKey) {
		if (sliderId == SLIDER_SCALE) {
			updateWindowLabel();
			m_UserSettingsDlg.setLocalSettingValue(381, value*SLIDER_SCALE) ;

		} else if (sliderId == SLIDER_SCALE+1) {
			updateLevelLabel();
			m_UserSettingsDlg.setLocalSettingValue(382, value*SLIDER_SCALE) ;
		}
		else if (sliderId == SLIDER_SCALE+2) {
			m_UserSettingsDlg.setSharpen(value);
			if (adjusting) return;
			m_UserSettingsDlg.setLocalSettingValue(383, value) ;
		}
	}
	
	
	/**
	 * The window is the position times 16, and the label shows its complement from 4080. For
	 * example, position 100 gives window 1600 and label 2480, so the label runs from 4080 down to
	 * 0 as the window rises.
	 */
	protected int updateWindowLabel() {
		int window = SLIDER_SCALE * m_WindowSlider.getSliderValue();
		int level = 255 * SLIDER_SCALE - window;
		m_WindowSlider.setLabelValue(level);
		m_UserSettingsDlg.setDefaultWindow(window);
		return window;
	}

	/**
	 * Works the same way as the window label: position 200 gives level 3200, which is passed to
	 * setDefaultLevel, and label 4080 - 3200 = 880.
	 */
	protected int updateLevelLabel() {
		int level = SLIDER_SCALE * m_LevelSlider.getSliderValue();
		int window = 255 * SLIDER_SCALE - level;
		m_LevelSlider.setLabelValue(window);
		m_UserSettingsDlg.setDefaultLevel(level);
		return level;
	}


}
