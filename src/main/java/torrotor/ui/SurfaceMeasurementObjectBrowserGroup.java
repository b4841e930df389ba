/*
 * Shows the surface annotations of a SurfaceController as a selectable list and writes user edits
 * back into them. Each model change event with ID 26 from a SurfaceController replaces both
 * m_Measurements and m_ElementGroups, and every element is keyed by its annotation's number. The
 * color, delete and rename handlers use that number to find the matching CAnnotation and then ask
 * the ActionController to refresh or delete. The eye button turns the measurement display on or
 * off for the whole group.
 */
package torrotor.ui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.JOptionPane;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;

import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceController;
import torrotor.surfacescan.SurfaceScanUI;

import sellemex.types.CAnnotation;

public class SurfaceMeasurementObjectBrowserGroup

extends ObjectSelectionGroup implements ModelChangeListener {
	
	private SurfaceScanUI m_ParentUI;
	private ActionController m_Controller;
	
	/**
	 * Holds the controller's annotation list as received, not a copy; color and text edits change
	 * these CAnnotation objects in place before the controller refresh.
	 */
	private ArrayList<CAnnotation> m_Measurements;
	
	private Integer m_CurrentId = null;
	
	public SurfaceMeasurementObjectBrowserGroup(ActionController actionController, SurfaceScanUI ui, String uiKey, int maxWidth) {
		super(ui.getDialogOwner(), maxWidth, Color.WHITE);
		m_ParentUI = ui;
		m_UIKey = uiKey;
		m_Controller = actionController;
		// Registering here is what lets measurement updates arrive through modelChangePerformed.
		m_Controller.addSurfaceModelChangeListener(this);

	}
	
	@Override
	protected void createToolPanels() {		
		m_ToolElement = new ObjectSelectionElement(this, m_MaxWidth);
		m_ToolElement.showDeleteButton(true);
		m_ToolElement.showEyeButton(true);
		m_ToolElement.showColorButton(true);
		m_ToolElement.showCheckBox(true);
		m_ToolElement.createToolPanel(ResImg.L_ANNOTATIONS);
		m_ToolPanel.add(m_ToolElement.getBasePanel());
		m_BasePanel.add(m_ToolPanel);
	}
		
	/**
	 * Rebuilds the element map from scratch under one group key, ordered first by the type list
	 * and then by list order. For example, [type 63 "A", type 61 "B"] displays "B" and then "A".
	 * Annotations of other types get no element, and a null list leaves the map empty.
	 */
	private void updateMeasurements(ArrayList<CAnnotation> measurements) {

		m_Measurements = measurements;
		m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();
		
		
        String groupKey = "Annotations";
        Vector<ObjectSelectionElement> elements = new Vector<ObjectSelectionElement>();		
		
		// Annotation types in display order
		Integer[] types = { 61, 62, 66, 63 };
		for (Integer type : types) {
			if (m_Measurements != null) {
			    for (CAnnotation anno : m_Measurements) {
					if (anno.getType() == type) {
						ObjectSelectionElement elem = new ObjectSelectionElement(this, m_MaxWidth);
						elem.showPropertiesButton(true);
						elem.allowPanelSelecting(false);
						elem.showCheckBox(true);
						elem.showColorButton(true);
						elem.setToggleMode(false);
						String name = "";
						// Type 61 shows only its text. Every other listed type appends the value
						// computed by the parent UI, giving a label such as "text: value".
						if (anno.getType() == 61) {
							name = anno.getText();
						} else {
							name = anno.getText() + ": " + m_ParentUI.getMeasurementValue(anno);
						}
						// The annotation number becomes the element id, which all the handlers
						// below use to find the annotation again.
						elem.createBasicElementPanel(anno.getAnnotationNumber(), name, anno.getColor());
						elem.setSelected(false);
						elements.add(elem);
					}
				}
			}
		}
		// An empty group is not stored, so the map can end up with no entries at all.
		if (!elements.isEmpty()) {
			m_ElementGroups.put(groupKey, elements);				
		}
		updateElements(false, false);
	}

	@Override
	public void modelChangePerformed(ModelChangeEvent event) {
		int id = event.getID();
		// Any other event ID or event source is ignored.
		if (id == 26 && event.getSource() instanceof SurfaceController) {
			SurfaceController cont = (SurfaceController)event.getSource();
			updateMeasurements(cont.getMeasurements());
		}
		
	}

	@Override
	protected void eyeSelected(boolean value) {
		
		m_ParentUI.setShowMeasurements(value);
	}

	@Override
	protected void elementCheckboxSelected(int elementId, boolean selected) {
		
	}

	/**
	 * Changes the first annotation whose number matches. The controller refresh runs even when no
	 * annotation matches.
	 */
	@Override
	protected void elementColorChanged(int elementId, Color newColor, int objectType) {
		CAnnotation newAnnotation = null;
		for (CAnnotation anno : m_Measurements) {
			if (elementId == anno.getAnnotationNumber()) {
				anno.setColor(newColor);
				break;
			}
		}
		m_Controller.updateSurfaceMeasurements();
	}
	
	@Override
	public void toolDoubleClicked() {
		super.toolDoubleClicked();
	}
	
	/**
	 * Recolors every element whose checkbox is checked, using -1 as the object type, and then
	 * unchecks both these elements and the group header.
	 */
	@Override
	protected void colorOfSelectedChanged(Color newColor) {
		
		for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) {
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

	/**
	 * Collects the ids of all checked elements and hands them to the controller in a single call,
	 * even when no element is checked.
	 */
	@Override
	protected void deleteSelected() {
		Vector<Integer> ids = new Vector<Integer>();
		for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) {
			Vector<ObjectSelectionElement> elements = entry.getValue();
			for (ObjectSelectionElement obe : elements) {
				if (obe.isCheckboxSelected()) {
					if (obe.isCheckboxSelected()) {
						ids.add(new Integer(obe.getId()));
					}
				}
			}
		}
		m_Controller.deleteSurfaceMeasurements(ids);
		m_ToolElement.setSelected(false);		
	}

	@Override
	protected void elementSelected(int elementId) {
	}

	@Override
	protected void onElementProperties(int elementId, int type) {
		
		onSurfaceMeasurementProperties(elementId, false);
	}

	/**
	 * Looks up the element and the annotation by the same id and does nothing unless both are
	 * found. A new label is rejected when any other annotation already has exactly the same text,
	 * using a case-sensitive comparison. Cancelling the dialog returns null, which leaves the text
	 * unchanged. The controller refresh runs in every case where both objects were found.
	 */
	private void onSurfaceMeasurementProperties(int elementId, boolean offerDefault) {
		ObjectSelectionElement element = null;
		CAnnotation anno = null;
		
		for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) {
			Vector<ObjectSelectionElement> elements = entry.getValue();
			for (ObjectSelectionElement obe : elements) {
				if (obe.getId() == elementId) {
					element = obe;
					break;
				}
			}
		}
		
		for (CAnnotation measurement : m_Measurements) {
			if (measurement.getAnnotationNumber() == elementId) {
				anno = measurement;
				break;
			}
		}
		
		if (element != null && anno != null) {
			String[] vals = null;
			String currentText = new String(anno.getText());
			String newText = (String)JOptionPane.showInputDialog(null, null, ResImg3D.L_ANNOTATION_LABEL, JOptionPane.PLAIN_MESSAGE, null, vals, currentText);
	        boolean alreadyExists = false;
			for (CAnnotation measurement : m_Measurements) {
				if (measurement != anno && newText != null && newText.equals(measurement.getText())) {
					alreadyExists = true;
					break;	
				}
	     	}
			if (alreadyExists) {
		         JOptionPane.showMessageDialog(null, ResImg3D.MSG_MEASUREMENT_TEXT_ALREADY_EXISTS, ResImg3D.MSG_ERROR, JOptionPane.INFORMATION_MESSAGE);
			} else {
		          if (newText != null && !newText.equals(element.getText())) {
			          anno.setText(newText);
		        }
			}

			m_Controller.updateSurfaceMeasurements();
			return;
		}
	}	
}
