/*
 * A collapsible selection group titled "Bone segments", shown on white, whose tool element hides
 * its delete, eye, color and checkbox buttons. Callers supply the element area through
 * setCustomElementPanel, which also sets the group's open and closed sizes. A color chosen for the
 * checked elements is written into the surface model whose image id matches each element, and then
 * the controller is asked to refresh its surface models.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

import javax.swing.JPanel;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;

import torrotor.panoramic.ActionController;
import torrotor.surfacescan.SurfaceController;
import torrotor.surgery.SurgeryContainer;

import sellemex.types.SurfaceModel;

public class SegmentTreeObjectBrowserGroup extends ObjectSelectionGroup implements ModelChangeListener
{
	private AbstractUI m_ParentUI;
	private ActionController m_Controller;	
	
	private ArrayList<SurfaceModel> m_SurfaceModels;
	private Integer m_CurrentId = null;

	private SurgeryContainer m_SurgeryContainer;

	public SegmentTreeObjectBrowserGroup(SurgeryContainer surgeryContainer, AbstractUI ui, int maxWidth)
	{
		super(ui.getDialogOwner(), maxWidth, Color.WHITE);		
		m_ParentUI = ui;
		
		// The tool element must already exist here, because its title is set right after the
		// superclass constructor returns.
		m_ToolElement.setText("Bone segments");
		
		m_SurgeryContainer = surgeryContainer;
		
		setSelectColor(Color.LIGHT_GRAY);
	}
	
	protected void createToolPanels()
	{
		m_ToolElement = new ObjectSelectionElement(this, m_MaxWidth);
		m_ToolElement.showDeleteButton(false);
		m_ToolElement.showEyeButton(false);
		m_ToolElement.showColorButton(false);
		m_ToolElement.showCheckBox(false);
		String groupTitle = "Bone segments";
		m_ToolElement.createToolPanel(groupTitle);
	}
	
	public void setCustomElementPanel(JPanel customElementPanel)
	{
		// Clearing first means only the latest custom panel stays in the element area.
		m_ElementPanel.removeAll();
		m_ElementPanel.setBackground(Color.WHITE);
		m_ElementPanel.add(customElementPanel);
		
		// The extra 2 pixels are a margin around the tool row. For example, a tool height of 30
		// gives 32, so the open size is 232 pixels high and the closed size is 32.
		int toolHeight = m_ToolElement.getHeight() + 2;		
		
		m_OpenDimension = new Dimension(m_MaxWidth, 200 + toolHeight);
		m_ClosedDimension = new Dimension(m_MaxWidth, toolHeight);
		
		m_ElementPanel.validate();		
	}
	
	public void modelChangePerformed(ModelChangeEvent event) {
		int id = event.getID();				
		
		if (id == 35)
		{								
			if (event.getSource() instanceof SurfaceController) {
				SurfaceController sc = (SurfaceController) event.getSource();			
			}
		}		
	}
	
	// change color of selected elements
    protected void colorOfSelectedChanged(Color newColor)
    {    	
    	// Only checked elements are recolored. Each one updates its model, then its own swatch,
    	// and then loses its selection.
    	for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) 
    	{
    		Vector<ObjectSelectionElement> elements = entry.getValue();
    		for (ObjectSelectionElement obe : elements) {
    			if (obe.isCheckboxSelected()) {
    				elementColorChanged(obe.getId(), newColor, -1);
    				obe.setElementColor(newColor);
    				obe.setSelected(false);
    			}
    		}    		
    	}    	
    	m_ToolElement.setSelected(false);
    }
    
    // change color of element
    protected void elementColorChanged(int elementId, Color newColor, int objectType) {
    	// Stops at the first model whose image id equals the element id. The controller refresh
    	// still runs when nothing matched.
    	for (SurfaceModel sm : m_SurfaceModels) {
    		if (elementId == sm.getImageId()) {
    			sm.setSurfaceColor(newColor, null);
    			break;
    		}
    	}
    	m_Controller.updateSurfaceModels();
    }	
}
