/*
 * Shows the controller's surgery planes as one list of toggleable, deletable rows keyed by plane
 * ID and keeps each plane's selected flag in step with the rows. The plane map starts empty and is
 * refilled from the controller when a model change with ID 45 arrives or after a delete. Each
 * refill or toggle rebuilds every row through updateSurgicalPlanes, which also asks the parent UI
 * to resize its plane panel.
 */
package torrotor.surgery;

import java.awt.Color;
import java.util.HashMap;
import java.util.Vector;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;

import torrotor.panoramic.ActionController;
import torrotor.ui.ObjectSelectionElement;
import torrotor.ui.ObjectSelectionGroup;

public class SurgicalPlaneObjectBrowserGroup extends ObjectSelectionGroup implements ModelChangeListener
{
	private SurgeryUI  m_ParentUI;
	private ActionController m_Controller;
	private HashMap<Integer, SurgeryPlane> m_SurgicalPlanes = new HashMap<Integer, SurgeryPlane>();
	
	private SurgeryPlane m_CurrentPlane = null;
	private Integer m_CurrentID = null;
	
	public SurgicalPlaneObjectBrowserGroup(ActionController controller, SurgeryUI ui, String uiKey, int maxWidth, boolean isDark)
	{
		super(ui.getDialogOwner(), uiKey, maxWidth, Color.WHITE, isDark);
		
		this.setSelectColor(Color.LIGHT_GRAY);
		
		m_Controller = controller;
		m_ParentUI = ui;
	}

	@Override
	protected void createToolPanels()
	{
		m_ToolElement = new ObjectSelectionElement(this, m_MaxWidth);
		m_ToolElement.showColorButton(false);
		m_ToolElement.showCheckBox(false);
		m_ToolElement.createToolPanel("Osteotomy Planes");		
		m_ToolPanel.add(m_ToolElement.getBasePanel());
    
		m_BasePanel.add(m_ToolPanel);
	}	
	
	public void updateSurgicalPlanes()
	{
		if(m_SurgicalPlanes == null)
			return;
		
		// A fresh map drops rows of planes that no longer exist; with no planes the group is left
		// out entirely.
		m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();
	
		ObjectSelectionElement element;
		String groupKey = "SurgicalPlanes";
		Vector<ObjectSelectionElement> elements = new Vector<ObjectSelectionElement>();
		for (Integer key : m_SurgicalPlanes.keySet())
		{
			SurgeryPlane plane = m_SurgicalPlanes.get(key);
			
			element = new ObjectSelectionElement(this, m_MaxWidth);
			element.allowPanelSelecting(true);
			element.showDeleteButton(true);
			element.showColorButton(false);
			element.setToggleMode(true);
			element.showCheckBox(false);
			// The map key becomes the row's element ID, which elementToggled and deleteElement
			// match against.
			element.createBasicElementPanel(key, "Plane " + key, null);
			// The row's toggle state comes from the plane, so each rebuild shows the current
			// selection.
			element.setToggled(plane.isSelected());
			elements.add(element); 
		}
		if(!elements.isEmpty())
			m_ElementGroups.put(groupKey, elements);
				
		// Update
		updateElements(false, true);
		m_ParentUI.updateSurgeryPlanePanelSize();
	}
			
	@Override
	protected void elementColorChanged(int elementId, Color newColor, int objectType)
	{
		// TODO implement
	}

	@Override
	protected void elementToggled(int elementId, boolean toggled)
	{
			
		if (m_SurgicalPlanes == null || m_SurgicalPlanes.size() <= 0)
		{
			return;
		}  

		// Clearing every plane first leaves at most one selected: toggling row 2 on deselects
		// plane 1, and toggling it off leaves none selected.
		for (Integer key : m_SurgicalPlanes.keySet())
		{
			m_SurgicalPlanes.get(key).setSelected(false);
		}
		for (Integer key : m_SurgicalPlanes.keySet())
		{
			if (key == elementId)
				m_SurgicalPlanes.get(key).setSelected(toggled);
		}
		
		updateSurgicalPlanes();
	}

	@Override
	protected void colorOfSelectedChanged(Color newColor)
	{
		// TODO implement
	}

	@Override
	protected void deleteElement(int elementId, int elementType)
	{
		if (m_SurgicalPlanes == null || m_SurgicalPlanes.size() <= 0)
		{
			return;
		}  

		SurgeryPlane plane = null;
		for (Integer key : m_SurgicalPlanes.keySet())
		{
			if (key == elementId)
				plane = m_SurgicalPlanes.get(key);
		}
		m_Controller.removeSurgicalPlane(plane);
		// The map is re-read from the controller, not edited locally, so it matches the controller
		// after removal.
		m_SurgicalPlanes = m_Controller.getSurgicalPlanes();
		
		updateSurgicalPlanes();
	}
	
	
	@Override
	public void modelChangePerformed(ModelChangeEvent event)
	{
		int id = event.getID();
		
		// surgery planes changed
		if (id == 45)
		{
			m_SurgicalPlanes = m_Controller.getSurgicalPlanes();
			updateSurgicalPlanes();			
		}
	}
	
}
