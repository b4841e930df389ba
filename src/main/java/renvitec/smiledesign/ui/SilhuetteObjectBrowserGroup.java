/*
 * Builds the object-browser group that controls the teeth silhouette: a header element with delete
 * and eye buttons, above a column of 0–100 sliders and an optional colour stripe. The sliders
 * exist only while m_UI reports a teeth holder, and updateContent rebuilds them from m_UI's
 * current values each time it runs. Slider moves go to m_UI through sliderValueChanged. The public
 * set…SliderValue methods go the other way, pushing a value from m_UI into the slider widget.
 * Delete and eye actions call into m_UI, and deletes then rebuild the group.
 */
package renvitec.smiledesign.ui;

import java.awt.Color;
import java.awt.Frame;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import belsatec.res.img.ResImg;

import renvitec.smiledesign.SmileDesignUI;
import renvitec.ui.ColorSelectionStripe;
import renvitec.ui.ObjectSelectionElement;
import renvitec.ui.ObjectSelectionGroup;

import cyrerex.LAFConstants;

import ralradex.tools.RxLogWriter;

public class SilhuetteObjectBrowserGroup extends ObjectSelectionGroup {
	private Integer m_CurrentId = null;
	private DecimalFormat m_TreeDigitFormat = new DecimalFormat("0.000");
	private Frame m_Parent;
	/**
	 * Left null by the (Frame, int) constructor; every method here that reads it checks for null
	 * first, and updateContent then hides the group.
	 */
	SmileDesignUI m_UI;
	
	/**
	 * Returned by getColumnBackgroudColor and getHeaderBackgroudColor.
	 */
	Color m_Color = LAFConstants.GREY1;
	Color m_HeaderColor = LAFConstants.GREY0;
	
	/**
	 * Kept so the public setters can move an existing slider; replaced on each rebuild and null
	 * until the first rebuild that finds a teeth holder, in which case the setters do nothing.
	 */
	private ObjectSelectionElement m_ElementTransparencySlider;
	private ObjectSelectionElement m_ElementSimTransparencySlider;
	private ObjectSelectionElement m_ElementSimTempSlider;
	private ObjectSelectionElement  m_ElementHighlightsSlider;
	private ObjectSelectionElement  m_ElementBrightnessSlider;
	
	/**
	 * updateContent declares a local groupKey of "default" that hides this field, so its elements
	 * are filed under "default".
	 */
	static final String groupKey = "SmileDesignSilhuetteObjectBrowserGroup";
	
	/**
	 * Each slider id is passed to createImageSliderElementPanel and comes back as the id argument
	 * of sliderValueChanged, so the ids must stay distinct within this group.
	 */
	static final int ID_TEETHHOLDER_TRANSPARENCY_SLIDER = 0;
	static final int ID_SIM_TRANSPARENCY_SLIDER = 1;
	static final int ID_SIM_TEMP_SLIDER =2;
	static final int ID_SMILE = 3;
	static final int ID_SHADES = 4;
	static final int ID_SHADES2 = 5;
	
	static final int ID_WHITENING_SLIDER = 6;
	static final int ID_HIGHLIGHTS_SLIDER = 7;
	static final int ID_BRIGHTNESS_SLIDER = 8;
	static final int ID_BACK_TEETH_SHADOW_SLIDER = 9;
	
	public SilhuetteObjectBrowserGroup
	(Frame parent, int maxWidth){
		// Passes GREY0 as the background colour to the superclass; m_UI stays null on this path.
		super(parent, maxWidth, LAFConstants.GREY0, false);
		m_Parent = parent;
		setId("SilhuetteObjectBrowserGroup");
	}	
	
	public SilhuetteObjectBrowserGroup(SmileDesignUI smileDesignUI){
		// Width comes from the tools holder panel, and a null colour is passed to the superclass.
		super(smileDesignUI.getMainImageFrame().getMainFrame(),smileDesignUI.getMainImageFrame().getToolsHolderPanelWidth(), null, false);
		m_Parent = smileDesignUI.getMainImageFrame().getMainFrame();
		m_UI = smileDesignUI;
		setId("SilhuetteObjectBrowserGroup");
	}
	
	@Override
	protected void createToolPanels(){
		RxLogWriter.LOG.debug("SilhuetteObjectBrowserGroup::createToolPanels()");
		String name = ResImg.L_SILHOUETTES;
		
		// Header element: delete button with a confirmation text, eye toggle, no colour button and
		// no checkbox; its base panel goes into m_ToolPanel, which goes into the transparent
		// m_BasePanel.
		m_ToolElement = new ObjectSelectionElement(this, m_MaxWidth, false);
		m_ToolElement.setHeaderGradient(false);
		m_ToolElement.showDeleteButton(true);
		m_ToolElement.showEyeButton(true);
		m_ToolElement.showColorButton(false);
		m_ToolElement.showCheckBox(false);
		m_ToolElement.createToolPanel(name);
		m_ToolElement.setAskDeleteConfirmationContent(ResImg.L_DELETE_SELECTED_SILHOUETTE);
		m_ToolPanel.add(m_ToolElement.getBasePanel());
		m_BasePanel.add(m_ToolPanel);
		m_BasePanel.setOpaque(false);

	}
	
	@Override
	public void elementSelected(int elementId, int clickCount) {
		RxLogWriter.LOG.debug("SilhuetteObjectBrowserGroup elementSelected() elementId: " + elementId);
	}
	@Override
	public void deleteSelected() {
		if(m_UI!=null && m_UI.getShell()!=null ){
			m_UI.deleteTeeth();
			m_UI.updateUI();
			this.updateContent();
		}
	}

	@Override
	public void deleteElement(int elementId, int elementType) {
		RxLogWriter.LOG.debug("SilhuetteObjectBrowserGroup deleteElement : " + elementId + " type:"+elementType);
		if(m_UI!=null && m_UI.getShell()!=null ){
			m_UI.deleteTeeth();
			m_UI.updateUI();
			this.updateContent();
		}
		
	}

	@Override
	public void elementColorChanged(int elementId, Color newColor, int objectType) {
		RxLogWriter.LOG.debug("SilhuetteObjectBrowserGroup elementColorChanged : " + elementId + " type:"+objectType);
	}

	@Override
	public void eyeSelected(boolean selected) {
		RxLogWriter.LOG.debug("SilhuetteObjectBrowserGroup::eyeSelected");
		// Guarded on the teeth holder rather than the shell. When hiding, edit mode is switched
		// off before onShowHideTeeth receives 0; showing sends 1.
		if(m_UI!=null && m_UI.getTeethHolder()!=null ){
			if(!selected)
				m_UI.setTeethEditModeOff();
			m_UI.onShowHideTeeth(selected?1:0);
		}
	}

	@Override
	public void colorOfSelectedChanged(Color newColor) {
		RxLogWriter.LOG.debug("SilhuetteObjectBrowserGroup colorOfSelectedChanged");
		// The new colour is ignored; only the header's selection is cleared.
		m_ToolElement.setSelected(false);
	}

	@Override
	public void onElementProperties(int elementId, int type) {
		RxLogWriter.LOG.debug("SilhuetteObjectBrowserGroup onElementProperties : " + elementId + " type:"+type);
	}

	@Override
	public void onUpButton(int elementId) {
		RxLogWriter.LOG.debug("onUpButton : " + elementId);
	}
	@Override
	public void onDownButton(int elementId) {
		RxLogWriter.LOG.debug("onDownButton : " + elementId);	
	}
	
	@Override
	public void toolDoubleClicked() {
		super.toolDoubleClicked();
		RxLogWriter.LOG.debug("toolDoubleClicked");
	}
	
	public void createObjectBrowserGroup(){
				
		updateContent();
	}
	
	public void updateContent(){
		RxLogWriter.LOG.debug("SilhuetteObjectBrowserGroup::updateContent()");
			
		// Starts from an empty map, so elements from a previous call are dropped before anything
		// is added.
		m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();

		boolean show = false;
		
		String groupKey = "default";
				
		
		// With no UI or no teeth holder, both panels are hidden and the empty map is passed to
		// updateElements before returning.
		if(m_UI==null || m_UI.getTeethHolder()==null){
			if(m_ToolPanel!=null)
				m_ToolPanel.setVisible(false);
			if(m_BasePanel!=null){
				m_BasePanel.setVisible(false);
				m_BasePanel.revalidate();
				m_BasePanel.repaint();
			}		
			updateElements(show, false);
			return;
		}

		if(m_ToolPanel!=null)
			m_ToolPanel.setVisible(true);
		if(m_BasePanel!=null){
			m_BasePanel.setVisible(true);
			m_BasePanel.revalidate();
		}
		

		RxLogWriter.LOG.debug("SilhuetteObjectBrowserGroup::updateContent()");
		m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();

		if(m_ToolPanel!=null)
			m_ToolPanel.setVisible(true);
		if(m_BasePanel!=null){
			m_BasePanel.setVisible(true);
			m_BasePanel.revalidate();
		}
		

		if(m_UI==null || m_UI.getTeethHolder()==null){
			
			if(m_ToolPanel!=null)
				m_ToolPanel.setVisible(false);
			if(m_BasePanel!=null){
				m_BasePanel.setVisible(false);
				m_BasePanel.revalidate();
				m_BasePanel.repaint();
			}
			
			
		}else{
			ImageIcon sliderTeethIcon = ResImg.loadIcon("i_slider_teeth.png", false);
			ImageIcon sliderSimIcon = ResImg.loadIcon("i_slider_teeth_sim.png", false);
			ImageIcon sliderTempIcon = ResImg.loadIcon("i_slider_teeth_tem.png", false);
		
			ImageIcon sliderBrightnessIcon = ResImg.loadIcon("i_sd_brightness.png", false);
			ImageIcon sliderHighlightsIcon = ResImg.loadIcon("i_sd_highlights.png", false);
			ImageIcon sliderBackTeethShadowIcon = ResImg.loadIcon("i_sd_shadow_sides.png", false);
			
			
			//slider
			ObjectSelectionElement element = new ObjectSelectionElement(this, m_MaxWidth, false);
			// The first slider gets 16 px top padding, and the following ones get 2 px, so the
			// column starts with a gap below the header.
			element.setPadding(16, 16, 2, 16);
			// Range 0–100, starting from the value m_UI holds now, so a rebuild restores each
			// slider to the stored setting.
			element.createImageSliderElementPanel(ID_TEETHHOLDER_TRANSPARENCY_SLIDER, sliderTeethIcon, 0, 100, m_UI.getTransparencySliderValue(), 3, ResImg.L_TEETH_TRANSPARENCY, "ResImg.L_TEETH_TRANSPARENCY", null,1.0);
			element.setSelected(true);
			addElement(groupKey, element);
			m_ElementTransparencySlider = element;
			//slider
			element = new ObjectSelectionElement(this, m_MaxWidth, false);
			element.setPadding(2, 16, 2, 16);
			element.createImageSliderElementPanel(ID_SIM_TRANSPARENCY_SLIDER, sliderSimIcon, 0, 100, m_UI.getSimTransparencySliderValue(), 3, ResImg.L_SIMULATION_TRANSPARENCY, "ResImg.L_SIMULATION_TRANSPARENCY", null,1.0);
			element.setSelected(true);
			addElement(groupKey, element);
			m_ElementSimTransparencySlider = element;
			
			//slider
			element = new ObjectSelectionElement(this, m_MaxWidth, false);
			element.setPadding(2, 16, 2, 16);
			element.createImageSliderElementPanel(ID_SIM_TEMP_SLIDER, sliderTempIcon, 0, 100, m_UI.getSimTempSliderValue(), 3, ResImg.L_SIMULATION_COLOR, "ResImg.L_SIMULATION_COLOR", null,1.0);
			element.setSelected(true);
			addElement(groupKey, element);
			m_ElementSimTempSlider = element;
			
			
			//slider
			element = new ObjectSelectionElement(this, m_MaxWidth, false);
			element.setPadding(2, 16, 2, 16);
			element.createImageSliderElementPanel(ID_HIGHLIGHTS_SLIDER, sliderHighlightsIcon, 0, 100, m_UI.getHighlightsSliderValue(), 3, ResImg.L_HIGHLIGHTS, "ResImg.L_HIGHLIGHTS", null,1.0);
			element.setSelected(true);
			addElement(groupKey, element);
			m_ElementHighlightsSlider = element;
			
			
			element = new ObjectSelectionElement(this, m_MaxWidth, false);
			element.setPadding(2, 16, 2, 16);
			element.createImageSliderElementPanel(ID_BRIGHTNESS_SLIDER, sliderBrightnessIcon, 0, 100, m_UI.getBrightnessSliderValue(), 3, ResImg.L_BRIGHTNESS, "ResImg.L_BRIGHTNESS", null,1.0);
			
			element.setSelected(true);
			addElement(groupKey, element);
			m_ElementBrightnessSlider = element;
			
			//slider
			element = new ObjectSelectionElement(this, m_MaxWidth, false);
			element.setPadding(2, 16, 2, 16);
			// No field keeps this element, so this class has no setter for it; its position comes
			// only from getBackTeethShadowSliderValue at rebuild time.
			element.createImageSliderElementPanel(ID_BACK_TEETH_SHADOW_SLIDER, sliderBackTeethShadowIcon, 0, 100, m_UI.getBackTeethShadowSliderValue(), 3, ResImg.L_OPACITY_SHADOW, "ResImg.L_OPACITY_SHADOW", null,1.0);
			element.setSelected(true);
			addElement(groupKey, element);
			
			// The colour stripe's panel is embedded as element ID_SHADES2 only when the main image
			// frame supplies one, and it is made transparent to match the column.
			ColorSelectionStripe stripe = m_UI.getMainImageFrame().getColorSelectionStripe();
			
			if(stripe!=null){
				JPanel panel = stripe.getMainPanel();
				panel.setOpaque(false);
				element = new ObjectSelectionElement(this, m_MaxWidth, false);
				element.setPadding(8, 16, 8, 8);
				element.createBasicElementPanel(ID_SHADES2, panel);
				element.setSelected(true);
				addElement(groupKey, element);
			}

			// show is still false here, as on the early-return path.
			updateElements(show, false);
		}	
		
	}

		
	@Override
	public Color getHeaderBackgroudColor() {
		return m_HeaderColor;
	}
	
	@Override
	public Color getColumnBackgroudColor() {
		return m_Color;
	}
	
	@Override
	public void sliderValueChanged(int id, int val) {
		if(m_UI==null)
			return;
			
		switch(id){
		case ID_TEETHHOLDER_TRANSPARENCY_SLIDER:
			m_UI.setTransparencySliderValue(val);
			break;
		case ID_SIM_TRANSPARENCY_SLIDER:
			m_UI.setSimTransparencySliderValue(val);
			break;
		
		case ID_SIM_TEMP_SLIDER:
			m_UI.setSimTempSliderValue(val);
			break;

		case ID_WHITENING_SLIDER:
			m_UI.setWhiteningSliderValue(val);
			break;
			
		case ID_HIGHLIGHTS_SLIDER:
			m_UI.setHighlightsSliderValue(val);
			break;

		case ID_BACK_TEETH_SHADOW_SLIDER:
			m_UI.setBackTeethShadowSliderValue(val);
			break;
			
		case ID_BRIGHTNESS_SLIDER:
			m_UI.setBrightnessSliderValue(val);
			break;

			
		default:
			break;
		}
	}

	
	@Override
	public Frame getDialogOwner() {
		// Prefers the main image frame's dialog parent and falls back to the superclass owner when
		// there is no UI or frame.
		if(m_UI!=null && m_UI.getMainImageFrame()!=null){
			return m_UI.getMainImageFrame().getDialogParent();
		}
		return super.getDialogOwner();
	}
	
	
	/**
	 * Moves the slider widget only; nothing is written to m_UI here.
	 */
	public void setTransparencySliderValue(int value){
		if(m_ElementTransparencySlider!=null)
			m_ElementTransparencySlider.setSliderValue(value);
	}
	
	public void setSimTransparencySliderValue(int value){
		if(m_ElementSimTransparencySlider!=null)
			m_ElementSimTransparencySlider.setSliderValue(value);
	}
	
	
	public void setSimTempSliderValue(int value){
		if(m_ElementSimTempSlider!=null)
			m_ElementSimTempSlider.setSliderValue(value);
	}
	
	public void setHighlightsSliderValue(int value){
		if(m_ElementHighlightsSlider!=null)
			m_ElementHighlightsSlider.setSliderValue(value);
	}
	
	public void setBrightnessSliderValue(int value){
		if(m_ElementBrightnessSlider!=null)
			m_ElementBrightnessSlider.setSliderValue(value);
	}

	
	/**
	 * m_ToolElement is used without a null check, so createToolPanels must have run first.
	 */
	public void setEyeButtonSelected(boolean on) {		
		m_ToolElement.setEyeButtonSelected(on);
	}


}
