/*
 * Builds the object-browser group for the smile area: a header with delete and eye buttons, then a
 * hidden spacer and whitening and upper-lip-shadow sliders. updateContent rebuilds these elements
 * from m_UI only while the shell reports a smile area, and hides the group otherwise. Slider moves
 * are forwarded to m_UI by sliderValueChanged, and the set…Value methods push values from m_UI
 * back into the widgets. Deleting calls m_UI.deleteSmileArea and then rebuilds.
 */
package renvitec.smiledesign.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;

import renvitec.smiledesign.SmileDesignUI;
import renvitec.ui.ObjectSelectionElement;
import renvitec.ui.ObjectSelectionGroup;

import cyrerex.LAFConstants;

import ralradex.tools.RxLogWriter;

public class SmileAreaObjectBrowserGroup extends ObjectSelectionGroup{


	/**
	 * Vertical wrapper around the base panel, created in createObjectBrowserGroup.
	 */
	JPanel m_ObjectBrowserPanel = null;
	JPanel m_ObjectBrowserLabelPanel = null;	
	
	private DecimalFormat m_TreeDigitFormat = new DecimalFormat("0.000");
	private Frame m_Parent;
	
	SmileDesignUI m_UI;
	
	Color m_Color = LAFConstants.GREY1;
	Color m_HeaderColor = LAFConstants.GREY0;


	/**
	 * Kept for the public setters; replaced on each rebuild that finds a smile area.
	 */
	private ObjectSelectionElement m_ElementWhitening;
	private ObjectSelectionElement m_ElementUpperLipShadow;
	private ObjectSelectionElement m_ElementBackTeethShadow;
	
	/**
	 * Ids come back through sliderValueChanged; ID_SMILE tags the spacer element.
	 */
	static final int ID_WHITENING_SLIDER = 5436;
	static final int ID_UPPER_LIP_SHADOW_SLIDER = 5437;
	static final int ID_BACK_TEETH_SHADOW_SLIDER = 5438;
	
	static final String groupKey = "SmileDesignSmileAreaObjectBrowser";
	static final int ID_SMILE = 12345;
	
	public SmileAreaObjectBrowserGroup(SmileDesignUI smileDesignUI){
		// Width is taken from the object browser panel registered as "ANNOS_MEAS".
		super(smileDesignUI.getMainImageFrame().getMainFrame(),smileDesignUI.getMainImageFrame().getObjectBrowserPanel("ANNOS_MEAS").getPanelWidth(), LAFConstants.GREY0, false);
		m_Parent = smileDesignUI.getMainImageFrame().getMainFrame();
		m_UI = smileDesignUI;
		setId("SmileAreaObjectBrowserGroup");
	}
	
	@Override
	protected void createToolPanels(){
		RxLogWriter.LOG.debug("SmileAreaObjectBrowserGroup::createToolPanels()");
		String name = ResImg.L_SMILEAREA;
		
		// Same header layout as the silhouette group: delete with confirmation, eye toggle, no
		// colour button, no checkbox.
		m_ToolElement = new ObjectSelectionElement(this, m_MaxWidth, false);
		m_ToolElement.showDeleteButton(true);
		m_ToolElement.setAskDeleteConfirmationContent(ResImg.L_SMILEDESIGN_DELETE_SMILEAREA);
		m_ToolElement.showEyeButton(true);
		m_ToolElement.showColorButton(false);
		m_ToolElement.showCheckBox(false);
		m_ToolElement.setHeaderGradient(false);
		m_ToolElement.createToolPanel(name);
		m_ToolPanel.add(m_ToolElement.getBasePanel());
		m_BasePanel.add(m_ToolPanel);
		m_BasePanel.setOpaque(false);

	}
	
	@Override
	public Color getColumnBackgroudColor() {
		return m_Color;
	}
	
	@Override
	public Color getHeaderBackgroudColor() {
		return m_HeaderColor;
	}

	
	@Override
	public void deleteElement(int elementId, int elementType) {
		RxLogWriter.LOG.debug("SmileAreaObjectBrowserGroup deleteElement : " + elementId + " type:"+elementType);
		if(m_UI!=null && m_UI.getShell()!=null ){
			m_UI.deleteSmileArea();
			m_UI.updateUI();
			this.updateContent();
		}
	}
	
	@Override
	public void elementColorChanged(int elementId, Color newColor,int objectType) {}

	@Override
	public void colorOfSelectedChanged(Color newColor) {}

	
	@Override
	public void deleteSelected() {
		if(m_UI!=null && m_UI.getShell()!=null ){
			m_UI.deleteSmileArea();
			m_UI.updateUI();
			this.updateContent();
		}
	}
	
	
	
	@Override
	public void eyeSelected(boolean selected) {
		RxLogWriter.LOG.debug("SmileAreaObjectBrowserGroup::eyeSelected");
		// Requires a shell and sends 1 or 0 to onSmileAreaLine; hiding triggers no extra mode
		// change.
		if(m_UI!=null && m_UI.getShell()!=null ){
			m_UI.onSmileAreaLine(selected?1:0);
		}
	}

	
	@Override
	public void toolDoubleClicked() {
		super.toolDoubleClicked();
		RxLogWriter.LOG.debug("toolDoubleClicked");
	}

	
	public void createObjectBrowserGroup(){
		// The base panel is wrapped in a centred vertical panel before the first rebuild.
		// updateElements(false, false) then runs again after updateContent.
		JPanel basePanel = getBasePanel();
		
		m_ObjectBrowserPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_ObjectBrowserPanel.add(basePanel);
		m_ObjectBrowserPanel.setOpaque(false);
		m_ObjectBrowserPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		
		updateContent();
		updateElements(false, false);
		
		m_ObjectBrowserPanel.setVisible(true);
	}
	
	public void updateContent(){
		m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();

		boolean show = false;
		
		String groupKey = "default";
		
		// The group is hidden unless UI, shell and smile area all exist.
		if(m_UI==null || m_UI.getShell()==null ||m_UI.getShell().getSmileArea()==null){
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
		
		// An invisible panel holding a 16 px rigid area becomes the first element, ahead of the
		// sliders.
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.add(Box.createRigidArea(new Dimension(0, 16)));

		panel.setOpaque(false);
		panel.setVisible(false);

		ObjectSelectionElement  element = new ObjectSelectionElement(this, m_MaxWidth, false);
		element.createBasicElementPanel(ID_SMILE, panel);
		element.setSelected(true);
		
		Vector<ObjectSelectionElement> l_Elements;
		// The map was replaced at the top of this method and nothing has been added since, so the
		// else branch creates the "default" vector here.
		if(m_ElementGroups.containsKey(groupKey)){
			l_Elements = m_ElementGroups.get(groupKey);
		}else{
			l_Elements = new Vector<ObjectSelectionElement>();
			m_ElementGroups.put(groupKey, l_Elements);
		}
		l_Elements.add(element);

		
		ImageIcon sliderWhiteningIcon = ResImg.loadIcon("i_sd_whitening.png", false);
		ImageIcon sliderUpperLipShadowIcon = ResImg.loadIcon("i_sd_shadow_up.png", false);
		ResImg.loadIcon("i_sd_shadow_sides.png", false);
		
		//slider
		element = new ObjectSelectionElement(this, m_MaxWidth, false);
		element.setPadding(2, 16, 2, 16);
		// Range 0–100, starting from m_UI's stored whitening value.
		element.createImageSliderElementPanel(ID_WHITENING_SLIDER, sliderWhiteningIcon, 0, 100, m_UI.getWhiteningSliderValue(), 3, ResImg.L_WHITENING, "ResImg.L_WHITENING", null,1.0);
		
		element.setSelected(true);
		addElement(groupKey, element);
		m_ElementWhitening = element;
		
		//slider
		element = new ObjectSelectionElement(this, m_MaxWidth, false);
		element.setPadding(2, 16, 2, 16);
		element.createImageSliderElementPanel(ID_UPPER_LIP_SHADOW_SLIDER, sliderUpperLipShadowIcon, 0, 100, m_UI.getUpperLipShadowSliderValue(), 3, ResImg.L_LIP_SHADOW, "ResImg.L_LIP_SHADOW", null,1.0);
		element.setSelected(true);
		addElement(groupKey, element);
		m_ElementUpperLipShadow = element;
		
		updateElements(false, false);
		
	}
	
	
	@Override
	public int getSelectedElementCount() {
		return 1;
	}

	@Override
	public Frame getDialogOwner() {
		if(m_UI!=null && m_UI.getMainImageFrame()!=null){
			return m_UI.getMainImageFrame().getDialogParent();
		}
		return super.getDialogOwner();
	}

	@Override
	public void sliderValueChanged(int id, int val) {
		// m_UI is set by the only constructor, which already dereferences its argument. Ids other
		// than the two sliders are ignored.
		switch(id){

		case ID_WHITENING_SLIDER:
			m_UI.setWhiteningSliderValue(val);
			break;

		case ID_UPPER_LIP_SHADOW_SLIDER:
			m_UI.setUpperLipShadowSliderValue(val);
			break;

		default:
			break;
		
		}
		
	}

	
	/**
	 * Widget-only update; does nothing before the first rebuild that creates the slider.
	 */
	public void setWhiteningValue(int val) {
		if(m_ElementWhitening!=null)
			m_ElementWhitening.setSliderValue(val);
	}

	public void setUpperLipShadowSliderValue(int value){
		if(m_ElementUpperLipShadow!=null)
			m_ElementUpperLipShadow.setSliderValue(value);
	
	}

	/**
	 * Does nothing while m_ElementBackTeethShadow is null.
	 */
	public void setBackTeethShadowSliderValue(int value){
		if(m_ElementBackTeethShadow!=null)
			m_ElementBackTeethShadow.setSliderValue(value);
	
	}
	
	
	public void deleteSmileArea() {
		// Empties the current map, then rebuilds from m_UI, which hides the group when the shell
		// no longer has a smile area.
		m_ElementGroups.clear();
		updateContent();
	}

	public void createSmileArea() {
		updateContent();
	}

	public void setEyeButtonSelected(boolean on) {		
		// m_ToolElement is used without a null check, so createToolPanels must have run first.
		m_ToolElement.setEyeButtonSelected(on);
	}

	

}
