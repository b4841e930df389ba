/*
 * Shows a Swing browser panel listing an implant plan's surface overlays that are flagged as
 * surgical splint, soft tissue simulation or pro model implant, and turns the user's actions on
 * them into ActionController calls by overlay id. Model-change events from the controller reload
 * the overlay map from the plan and rebuild the list, but only while action mode 31 is switched
 * on. After each rebuild the plan's current overlay is marked as toggled. Renaming writes the new
 * text straight into the overlay and rebuilds the list at once.
 */
package torrotor.surgery;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.JOptionPane;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.implant.ImplantPlanModel;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.panoramic.ActionController;
import torrotor.ui.ObjectSelectionElement;
import torrotor.ui.ObjectSelectionGroup;

import sellemex.types.CSurfaceOverlay;

public class SurgicalSplintObjectBrowserGroup extends ObjectSelectionGroup implements ModelChangeListener, ActionModeChangeListener  {

	private SurgeryUI m_ParentUI;
	private ActionController m_Controller;
	/**
	 * Keyed by overlay id; starts empty and is replaced wholesale by the plan's map on each
	 * accepted model event.
	 */
	private HashMap<Integer, SurfaceOverlayModel> m_SurgicalSplints = new HashMap<Integer, SurfaceOverlayModel>();
	private CSurfaceOverlay m_CurrentSplint = null;
	/**
	 * Id of the plan's current overlay, or null when there is none; drives the toggle state and
	 * the click-to-deactivate behaviour.
	 */
	private Integer m_CurrentID = null;
	/**
	 * Follows action mode 31 on and off; while false, every model event is ignored and the list
	 * goes stale.
	 */
	private boolean m_GenerationState = false;

	public SurgicalSplintObjectBrowserGroup(ActionController controller, SurgeryUI ui,
			String uiKey, int maxWidth, boolean dark) {
		super(ui.getDialogOwner(), uiKey, maxWidth, Color.WHITE, dark);

		m_Controller = controller;
		m_ParentUI = ui;

		//Register listeners
		m_Controller.addModelChangeListener(this);
		m_Controller.addModeChangeListener(m_UIKey, this);
	}

	protected void createToolPanels() {

		m_ToolElement = new ObjectSelectionElement(this, m_MaxWidth);
		m_ToolElement.showDeleteButton(true);
		m_ToolElement.showEyeButton(true);
		m_ToolElement.createToolPanel("Surgical Splints");		
		m_ToolPanel.add(m_ToolElement.getBasePanel());
		m_BasePanel.add(m_ToolPanel);
	}

	/**
	 * Rebuilds m_ElementGroups from scratch, so elements and their checkbox states from the
	 * previous build are dropped. Element order follows HashMap iteration, not ascending id.
	 */
	public void updateSurgicalSplints() {
		if(m_SurgicalSplints == null) {
			return;
		}

		m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();
		boolean locked = false;
		boolean visible = false;
		//Surgical Splints
		String groupKey;
		groupKey = "SurgicalSplints";
		Vector<ObjectSelectionElement> elements = new Vector<ObjectSelectionElement>();
		for(Integer key : m_SurgicalSplints.keySet()) {
			SurfaceOverlayModel surfOverlay = m_SurgicalSplints.get(key);			
			// Overlays of any other kind are left out of the list even though they remain in the
			// map.
			if(surfOverlay.isSurgicalSplint() || surfOverlay.isSoftTissueSimulation() || surfOverlay.isProModelImplant()) {
				locked = surfOverlay.isLocked();				
				visible = surfOverlay.isVisible();
				ObjectSelectionElement element = new ObjectSelectionElement(this,m_MaxWidth);
				element.showPropertiesButton(true);
				element.showEyeButton(true);
				if(locked) {
					// A locked element cannot be panel-selected, so updateSelectState never
					// toggles it, even when it is the current overlay.
					element.allowPanelSelecting(false);
					element.setLockState(true);
				}			
				element.createBasicElementPanel(key,surfOverlay.getCommentText(), surfOverlay.getColor());
				element.setEyeButtonSelected(visible);
				elements.add(element);
			}
		}
		// If no overlay qualifies, the group key is absent and the browser shows no elements.
		if(!elements.isEmpty()) {
			m_ElementGroups.put(groupKey, elements);
		}		
		updateElements(false, true);
		m_ParentUI.openObjectBrowserPanel();
	}

	protected void updateSelectState() {
		for(Map.Entry<String, Vector<ObjectSelectionElement>> entry: m_ElementGroups.entrySet()) {
			Vector<ObjectSelectionElement> elements = entry.getValue();
			for(ObjectSelectionElement obe: elements) {		
				// The Integer and int ids are compared by value through unboxing; the null check
				// comes first to avoid unboxing a null.
				if(m_CurrentID != null && obe.panelSelectingAllowed() && obe.getId() == m_CurrentID) {
					obe.setToggled(true);								
				} else {
					obe.setToggled(false);
				}
			}
		}
	}	

	/**
	 * Clicking the already active element deactivates it; any other element turns off cube edit
	 * mode for this UI key before its overlay is activated.
	 */
	protected void elementSelected(int elementId) {		
		if(m_CurrentID != null && m_CurrentID == elementId) {
			m_Controller.deActivateObject();
		} else {
			m_Controller.setCubeEditMode(m_UIKey, false, 1000);
			m_Controller.activateSurfaceOverlay(elementId);			
		}
	}

	@Override
	protected void elementCheckboxSelected(int id, boolean selected) {

		//Check if surgicalSplint element was selected -> handle group
		if(selected) {
			if (m_SurgicalSplints.containsKey(id)) {
				for(Map.Entry<String, Vector<ObjectSelectionElement>> entry: m_ElementGroups.entrySet()) {
					Vector<ObjectSelectionElement> elements = entry.getValue();
					for(ObjectSelectionElement obe: elements) {
						if(id == obe.getId()) {
							for(ObjectSelectionElement obeGrp :  obe.getGroupedElements()) {
								obeGrp.setSelected(selected);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Only top-level elements are collected here, not grouped ones as in colorOfSelectedChanged.
	 * The tool checkbox is cleared only when something was sent for deletion.
	 */
	protected void deleteSelected() {
		Vector<Integer> ids = new Vector<Integer>();
		for(Map.Entry<String, Vector<ObjectSelectionElement>> entry: m_ElementGroups.entrySet()) {
			Vector<ObjectSelectionElement> elements = entry.getValue();
			for(ObjectSelectionElement obe: elements) {
				if(obe.isCheckboxSelected()) {
					ids.add(new Integer(obe.getId()));
				}
			}			
		}//for
		if(!ids.isEmpty()) {
			m_Controller.deleteSurfaceOverlay(ids);
			m_ToolElement.setSelected(false);
		}		
	}	

	protected void deleteElement(int elementId, int elementType) {		
		Vector<Integer> ids = new Vector<Integer>();
		ids.add(new Integer(elementId));
		m_Controller.deleteSurfaceOverlay(ids);
	}

	protected void elementColorChanged(int elementId, Color newColor, int objectType) {
		Vector<Integer> ids = new Vector<Integer>();
		ids.add(new Integer(elementId));
		m_Controller.setSurfaceOverlayColor(ids,newColor);
	}

	protected void eyeSelected(boolean selected) {
		int[] ids = {0};
		m_Controller.setSurgicalSplintVisibility(ids, selected);
	}

	@Override
	protected void eyeSelected(int elementId, boolean selected) {	
		int[] ids = {elementId};
		m_Controller.setSurgicalSplintVisibility(ids, selected);
	}

	protected void lockSelected(boolean selected) {		
		// The lock state is stored as 1 or 0 under local setting 505 before being forwarded to the
		// controller.
		m_ParentUI.setLocalSettingValue(505, selected?1:0);
		m_Controller.lockSurfaceOverlay(selected);
	}

	protected void colorOfSelectedChanged(Color newColor) {
		Vector<Integer> ids = new Vector<Integer>();
		for(Map.Entry<String, Vector<ObjectSelectionElement>> entry: m_ElementGroups.entrySet()) {
			Vector<ObjectSelectionElement> elements = entry.getValue();
			for(ObjectSelectionElement obe: elements) {
				if(obe.isCheckboxSelected()) {
					ids.add(new Integer(obe.getId()));
				}
				
				// Checked grouped elements are recoloured too, even when their parent element is
				// unchecked.
				for(ObjectSelectionElement obeGrp :  obe.getGroupedElements()) {
					if(obeGrp.isCheckboxSelected()) {
						ids.add(new Integer(obeGrp.getId()));
					}	
				}
			}
		}//for
		if(!ids.isEmpty()) {
			m_Controller.setSurfaceOverlayColor(ids, newColor);
			m_ToolElement.setSelected(false);
		}
	}

	/**
	 * Scans the map for the clicked id and applies only to the three listed overlay kinds.
	 */
	protected void onElementProperties(int elementId, int type) {
		for(Integer key : m_SurgicalSplints.keySet()) {
			if(key == elementId) {
				SurfaceOverlayModel surfOverlay = m_SurgicalSplints.get(key);				
				if(surfOverlay.isSurgicalSplint() || surfOverlay.isSoftTissueSimulation() || surfOverlay.isProModelImplant()) {
					String oldName = surfOverlay.getSurfaceOverlay().getSurfaceOverlay().getCommentText();								
					String newName = JOptionPane.showInputDialog("Specify name", oldName);
					// A null result means the dialog was cancelled; an unchanged name skips the
					// rebuild.
					if (newName != null) {
						if(!oldName.equals(newName)) {								
							// The name is written into the nested overlay's comment text, which
							// the rebuild then shows as the element label.
							surfOverlay.getSurfaceOverlay().getSurfaceOverlay().setCommentText(newName);		
							updateSurgicalSplints();
						}						
					}
				}
			}
		}
	}	

	public void modelChangePerformed(ModelChangeEvent event) {
		int id = event.getID();

		if(!m_GenerationState) {
			return;
		}

		//reload the splints from the plan and mark the current one
		if(id == 3
				|| id == 42
				) {		
			ImplantPlanModel plan = (ImplantPlanModel) event.getSource();
			m_SurgicalSplints = plan.getSurfaceOverlayModels();
			m_CurrentSplint = plan.getCurrentSurfaceOverlay();
			setSurgicalSplints(m_CurrentSplint);
		}
	}

	public void setSurgicalSplints(CSurfaceOverlay currentSplint) {
		// The list is rebuilt before the id is set, because updateSelectState walks the freshly
		// built elements.
		updateSurgicalSplints();
		if(currentSplint == null) {
			m_CurrentID = null;
		} else {
			m_CurrentID = new Integer(currentSplint.getId());
		}
		updateSelectState();
	}

	public void actionModeChangePerformed(ActionModeChangeEvent event) {		
		int id = event.getID();
		boolean on = event.on();
		// Events for other action modes do not change m_GenerationState.
		if(id == 31) {
			m_GenerationState = on;
		}
	}
	
	public void toolDoubleClicked() {
		// After the default double-click handling, the parent's object browser panel is reopened.
		super.toolDoubleClicked();
		m_ParentUI.openObjectBrowserPanel();
	}
}
