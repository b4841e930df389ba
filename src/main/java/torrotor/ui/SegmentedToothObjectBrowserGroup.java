/*
 * Lists the segmented teeth from an implant plan's surface overlay models as selectable elements,
 * split into an upper-jaw group and a lower-jaw group. User actions (select, delete, lock,
 * recolor, visibility, properties) are passed on to the ActionController by overlay id. The
 * constructor registers the group for model and mode events. Mode event 31 switches
 * m_GenerationState, and every model event is ignored while it is false. Model events 3, 30 and
 * 32, and 29 when it targets this view, rebuild the lists through updateTeeth and then re-mark the
 * current implant. Events 2 and 5 only re-mark it, through m_CurrentImplantID and
 * updateSelectState.
 */
package torrotor.ui;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import belsatec.implant.ImplantPropertiesDlg;
import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.implant.ImplantPlanModel;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;

import ralradex.types.RxSettings;

import sellemex.types.CImplant;
import sellemex.types.ToothMask;
import sellemex.types_3d.Constant3D;

public class SegmentedToothObjectBrowserGroup extends ObjectSelectionGroup implements ModelChangeListener, ActionModeChangeListener {
	private AbstractUI m_ParentUI;
	private ActionController m_Controller;

	/**
	 * Maps overlay ids to overlay models. It is replaced as a whole from the plan on reload
	 * events, and the same ids become element ids.
	 */
	private HashMap<Integer, SurfaceOverlayModel> m_Implants = new HashMap<Integer, SurfaceOverlayModel>();
	private DecimalFormat m_ValueFormat = new DecimalFormat("0.0");

	private ImplantPropertiesDlg m_ImplantPropDlg;

	/**
	 * Null means no overlay is active. Otherwise it holds the implant id that updateSelectState
	 * and elementSelected compare against element ids.
	 */
	private Integer m_CurrentImplantID = null;
	
	/**
	 * Stays false until mode event 31 turns it on, so the browser shows nothing from the plan
	 * before that.
	 */
	private boolean m_GenerationState = false;
	private boolean m_CentricMode = false;
	
	/**
	 * These strings are the keys in m_ElementGroups and in the header lookup.
	 */
	String m_UpperGroup = "Upper teeth";
	String m_LowerGroup = "Lower teeth";

	public SegmentedToothObjectBrowserGroup(ActionController controller, AbstractUI ui, String uiKey, int maxWidth, boolean dark) {
		super(ui.getDialogOwner(), uiKey, maxWidth, Color.WHITE, dark);
		m_Controller = controller;
		m_ParentUI = ui;
		m_UIKey = uiKey;

		// Mode events are registered under this view's key, and case 29 of modelChangePerformed
		// filters on the same key.
		m_Controller.addModelChangeListener(this);
		m_Controller.addModeChangeListener(m_UIKey, this);
	}
	
	public void setCentricMode(boolean mode) {
		m_CentricMode = mode;
	}

	protected void createToolPanels()
	{		
		m_ToolElement = new ObjectSelectionElement(this, m_MaxWidth);
		m_ToolElement.showDeleteButton(true);		
		m_ToolElement.showEyeButton(true);		
		m_ToolElement.showLockButton(true);
		
		m_ToolElement.createToolPanel(ResImg3D.L_SEGMENTED_TEETH);		
		
		m_ToolPanel.add(m_ToolElement.getBasePanel());        
		m_BasePanel.add(m_ToolPanel);
	}

	/**
	 * Rebuilds both jaw groups from scratch. Only overlays flagged as segmented teeth get an
	 * element. Counting visible teeth per jaw sets the eye states: for example, 3 visible upper
	 * teeth and 0 visible lower teeth turn the tool eye and the upper header eye on and the lower
	 * header eye off.
	 */
	public void updateTeeth() {
		if (m_Implants == null)
			return;

		// A new map replaces the old one, so elements from the previous build are dropped rather
		// than merged.
		m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();		
		
		// if teething system is primary we need to convert labels from permanent labeling
		int toothSystem = RxSettings.getGN(RxSettings.KEY_GN_REG_TOOTH_ID_SYSTEM, 0);
		
		boolean show = false;							

		String name = null;
		boolean locked = false;
		boolean visible = false;		
		
		int upperVisibleCnt = 0;
		int lowerVisibleCnt = 0;
		
		Vector<ObjectSelectionElement> upperELements = new Vector<ObjectSelectionElement>();
		Vector<ObjectSelectionElement> lowerELements = new Vector<ObjectSelectionElement>();		

		for (Integer key : m_Implants.keySet()) 
		{
			SurfaceOverlayModel implant = m_Implants.get(key);
			
			if (implant.isSegmentedTooth())
			{			
				locked =  implant.isLocked();
				visible = implant.isVisible();
				
				ObjectSelectionElement element = new ObjectSelectionElement(this, m_MaxWidth);
				element.showPropertiesButton(true);
				element.showEyeButton(true);
							
				// A locked tooth cannot be panel-selected, so updateSelectState never toggles it,
				// even when it is the current implant.
				if (locked) {
					element.allowPanelSelecting(false);
					element.setLockState(true);
				}
				
				String text = "";
				
				// When the setting is 1, the converted label is used both for the displayed text
				// and for the jaw test below.
				String model = implant.getModel();
				if (toothSystem == 1)
					model = ToothMask.convertPermanentToothLabel(model, 0);
				
				text = implant.getCommentText() + " " + model;	
				
				// Locked teeth are shown with gray text.
				element.setTextColor(locked?Color.GRAY:m_ElementTextColor);
				element.createBasicElementPanel(key.intValue(), text, implant.getColor());
				element.setEyeButtonSelected(visible);
				
				// group teethes according to their jaw
				if (ToothMask.isUpperTeeth(model, toothSystem))
				{
					upperELements.add(element);
					if (visible)
						upperVisibleCnt++;
				}
				else
				{
					// Any tooth that the jaw test does not report as upper goes to the lower
					// group.
					lowerELements.add(element);		
					if (visible)
						lowerVisibleCnt++;
				}
			}
		}	
		
		// restore tool visibility
		if (upperVisibleCnt + lowerVisibleCnt > 0)
			m_ToolElement.setEyeButtonSelected(true);
		else
			m_ToolElement.setEyeButtonSelected(false);
		
		// An empty jaw gets no entry in the map, so its group is not listed.
		if (!upperELements.isEmpty())
			m_ElementGroups.put(m_UpperGroup, upperELements);	
		
		if (!lowerELements.isEmpty())
			m_ElementGroups.put(m_LowerGroup, lowerELements);			
		
		// Headers are looked up only when both jaw groups exist. With a single group, the elements
		// are laid out without header handling.
		if (upperELements.size() > 0 && lowerELements.size() > 0) {			
			updateElements(true, false);
			
			// restore header visibility			
			ObjectSelectionElement upperHeader = m_HeaderElements.get(m_UpperGroup);
			ObjectSelectionElement lowerHeader = m_HeaderElements.get(m_LowerGroup);			
			
			if (upperVisibleCnt > 0)
				upperHeader.setEyeButtonSelected(true);
			else
				upperHeader.setEyeButtonSelected(false);
			
			if (lowerVisibleCnt > 0)
				lowerHeader.setEyeButtonSelected(true);
			else
				lowerHeader.setEyeButtonSelected(false);				
			
		}
		else
			updateElements(false, false);
	}

	protected void updateSelectState() {
		for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) 
		{
			Vector<ObjectSelectionElement> elements = entry.getValue();
			for (ObjectSelectionElement obe : elements) 
			{
				// At most the elements whose id equals the current implant id are toggled. A null
				// id untoggles everything.
				if ((m_CurrentImplantID != null) && (obe.panelSelectingAllowed()) && (obe.getId() == m_CurrentImplantID.intValue()))
					obe.setToggled(true);	
				else
					obe.setToggled(false);	
			}
		}
	}

	protected void elementSelected(int elementId) {
		// Clicking the already active tooth deactivates it, so the element acts as a toggle.
		if ((m_CurrentImplantID != null) && (m_CurrentImplantID.intValue() == elementId))
			m_Controller.deActivateObject();
		else {
			// Cube edit mode is turned off for this view before the overlay is activated.
			m_Controller.setCubeEditMode(m_UIKey, false, 1000);
			m_Controller.activateSurfaceOverlay(elementId);
			// In centric mode, an explorer view is also turned to match the newly active overlay.
			if (m_CentricMode && Constant3D.keyOfExplorer(m_UIKey)) {
				m_Controller.setOrientationAccordingToCurrentOverlayModel(m_UIKey, true);				
			}
		}
	}
	
	protected void elementCheckboxSelected(int id, boolean selected) 
    {       
		// Only a check on a known overlay id spreads to that element's grouped elements.
		// Unchecking does not spread.
		if (selected && m_Implants != null && m_Implants.containsKey(id)) 
		{
			for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) 
			{
				Vector<ObjectSelectionElement> elements = entry.getValue();
				for (ObjectSelectionElement obe : elements) 
				{
					if (id == obe.getId()) {
						for (ObjectSelectionElement obeGrp : obe.getGroupedElements())
                            obeGrp.setSelected(selected); 
					}
				}
			}		
		}
    }	

	protected void deleteSelected() 
    {    	
    	// Ids are gathered from both jaw groups so that a single controller call deletes them all.
    	Vector<Integer> ids = new Vector<Integer>();    	
    	    	    	
    	for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) 
    	{
    		Vector<ObjectSelectionElement> elements = entry.getValue();
    		for (ObjectSelectionElement obe : elements) {
    			if (obe.isCheckboxSelected()) {
    				ids.add(new Integer(obe.getId()));    				
    			}
    		}    		
    	}    	
    	
    	// Nothing is sent and the tool selection stays as it is when no element is checked.
    	if (!ids.isEmpty()) 
    	{
    		m_Controller.deleteSurfaceOverlay(ids);    	    	
    		m_ToolElement.setSelected(false);
    	}
    }
	
	protected void deleteElement(int elementId, int elementType)
    {
		Vector<Integer> ids = new Vector<Integer>();  
		ids.add(new Integer(elementId));  

		m_Controller.deleteSurfaceOverlay(ids);    	    	
    }
	
	protected void elementColorChanged(int elementId, Color newColor, int objectType) {
		Vector<Integer> ids = new Vector<Integer>();
		ids.add(new Integer(elementId)); 
		m_Controller.setSurfaceOverlayColor(ids, newColor);
	}

	protected void eyeSelected(boolean selected) {
		// The tool-level eye sends a one-element array holding 0, not the listed element ids.
		int[] ids = new int[1];
		ids[0] = 0;
		m_Controller.setTeethVisibility(ids, selected);
	}
	
	public void headerEyeSelected(String groupKey, boolean selected) {
		// An unknown group key or an empty group changes nothing. Otherwise the ids of every tooth
		// in that jaw go in one call.
		Vector<ObjectSelectionElement> elements = m_ElementGroups.get(groupKey);		
		if (elements != null && !elements.isEmpty()) {
			int[] ids = new int[elements.size()];
			int i=0;
			for (ObjectSelectionElement elem : elements) {
				ids[i] = elem.getId();
				i++;
			}
			m_Controller.setTeethVisibility(ids, selected);			
		}			
	}	

	protected void eyeSelected(int elementId, boolean selected) {
		int[] ids = new int[1];
		ids[0] = elementId;
		m_Controller.setTeethVisibility(ids, selected);
	}
	
	protected void lockSelected(boolean selected) 
	{
		Vector<Integer> impIds = new Vector<Integer>();		
		
		for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) 
		{
		    Vector<ObjectSelectionElement> elements = entry.getValue();
			for (ObjectSelectionElement obe : elements) {
				// Only checked teeth are locked, and the tool selection is cleared only when at
				// least one was sent.
				if (obe.isCheckboxSelected()) {
					impIds.add(new Integer(obe.getId()));    					
				}
			}						
		} 
			
		if (!impIds.isEmpty()) {
			m_Controller.lockSegmentedTeethWithIds(impIds);    				    		
			m_ToolElement.setSelected(false);
		}	
	}
	
	protected void colorOfSelectedChanged(Color newColor) {		
		Vector<Integer> ids = new Vector<Integer>();   				
		
		for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) 
    	{
    		Vector<ObjectSelectionElement> elements = entry.getValue();
    		for (ObjectSelectionElement obe : elements) {
    			if (obe.isCheckboxSelected()) {
    				ids.add(new Integer(obe.getId()));
    			}
    			// Checked grouped elements are collected as well, even when their parent element
    			// is not checked.
    			for (ObjectSelectionElement obeGrp : obe.getGroupedElements())
                {
                    if (obeGrp.isCheckboxSelected())
                        ids.add(new Integer(obeGrp.getId()));
                }
    		}    		
    	}    	        

		if (!ids.isEmpty()) {
			m_Controller.setSurfaceOverlayColor(ids, newColor);		
			m_ToolElement.setSelected(false);
		}
	}

	protected void onElementProperties(int elementId, int type) {
		// The dialog is fetched from the parent UI once and then reused.
		if (m_ImplantPropDlg == null) {
			m_ImplantPropDlg = m_ParentUI.getImplantPropertiesDialog();
		}
		// The overlay is activated before the dialog is shown, so the dialog works on that tooth.
		m_Controller.activateSurfaceOverlay(elementId);
		m_ImplantPropDlg.setVisible(true);
	}

	/**
	 * Up and down requests are ignored in this browser.
	 */
	protected void onUpButton(int elementId) {
	}
	
	protected void onDownButton(int elementId) {
	}	

	public void modelChangePerformed(ModelChangeEvent event) {

		if (!m_GenerationState)
			return;

		int id = event.getID();		

		switch (id) {
		case 2:
		case 5:
			// These events are expected to come from an ImplantPlanModel. Only the current implant
			// changes, so the lists are not rebuilt.
			ImplantPlanModel plan = (ImplantPlanModel) event.getSource();
			CImplant imp = plan.getCurrentImplant();
			if (imp == null)
				m_CurrentImplantID = null;
			else
				m_CurrentImplantID = new Integer(imp.getImplantId());
			updateSelectState();
			break;
		case 3: 	
		case 30:
		case 32: 
			plan = (ImplantPlanModel) event.getSource();
			// The overlay map is reloaded and the lists rebuilt before the current id is
			// re-marked, so the highlight is applied to the new elements.
			m_Implants = plan.getSurfaceOverlayModels();
			updateTeeth();

			imp = plan.getCurrentImplant();
			if (imp == null)
				m_CurrentImplantID = null;
			else
				m_CurrentImplantID = new Integer(imp.getImplantId());
			updateSelectState();
			break;
		case 29:
			// only reload for the view this browser belongs to
			String uiKey = event.getModuleKey();
			// Case 29 reloads the lists only when the event's module key equals this browser's
			// key.
			if (uiKey.equals(m_UIKey)) {
				plan = (ImplantPlanModel) event.getSource();
				m_Implants = plan.getSurfaceOverlayModels();
				updateTeeth();

				imp = plan.getCurrentImplant();
				if (imp == null)
					m_CurrentImplantID = null;
				else
					m_CurrentImplantID = new Integer(imp.getImplantId());
				updateSelectState();
			}
			break;
		}
	}
	
	public void actionModeChangePerformed(ActionModeChangeEvent event) {
		int id = event.getID();
		boolean on = event.on();
		
		switch (id)
		{
			// Other mode ids leave both flags unchanged.
			case 31:
				m_GenerationState = on;
				break;			
			case 93:
				m_CentricMode = on;
				break;								
		}			
	}	

	public void toolDoubleClicked() {
		// Keeps the superclass behavior without changes.
		super.toolDoubleClicked();
	}
}
