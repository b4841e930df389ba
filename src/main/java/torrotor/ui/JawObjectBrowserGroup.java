/*
 * Lists the jaw tracking's upper and lower jaw surface overlays and marker annotations as up to
 * four rows, each with an eye button, and passes visibility, color and delete actions on to the
 * ActionController. A model change event from the controller makes modelChangePerformed copy the
 * four objects out of the JawTrackingController, and updateJaws then rebuilds the rows under fixed
 * ids 1 to 4. Eye and color callbacks map a row id back to the overlay id or annotation identifier
 * id. While a mode flag set by actionModeChangePerformed is on, refreshes are skipped. The up,
 * down and color-of-selected hooks do nothing.
 */
package torrotor.ui;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.implant.ImplantModel;
import torrotor.jawtracking.JawTrackingController;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;

import sellemex.types.CAnnotation;
import sellemex.types.CSurfaceOverlay;

/**
 * The four overlay and annotation fields are shared state: modelChangePerformed writes them, and
 * updateJaws and the eye and color callbacks read them, skipping any that are null.
 */
public class JawObjectBrowserGroup extends ObjectSelectionGroup implements ModelChangeListener, ActionModeChangeListener {

	private AbstractUI m_ParentUI;
	private ActionController m_Controller;
	private HashMap<Integer, ImplantModel> m_Implants = new HashMap<>();
	private DecimalFormat m_ValueFormat = new DecimalFormat("0.0");
	private Integer m_CurrentImplantID = null;
	private CSurfaceOverlay m_UpperJawOverlay;
	private CSurfaceOverlay m_LowerJawOverlay;
	private CAnnotation m_UpperMarkersAnnotation;
	private CAnnotation m_LowerMarkersAnnotation;
	private boolean m_JawSegmentationMode = false;
	int markerId = 55;

	/**
	 * m_UIKey must be assigned before the mode listener is registered, because the registration
	 * call passes it as the key.
	 */
	public JawObjectBrowserGroup(ActionController controller, AbstractUI ui, String uiKey, int maxWidth) {
		super(ui.getDialogOwner(), maxWidth, Color.WHITE);
		m_Controller = controller;
		m_ParentUI = ui;
		m_UIKey = uiKey;
		m_Controller.addJawTrackingModelChangeListener(this);
		m_Controller.addModeChangeListener(m_UIKey, this);
	}


	@Override
	protected void createPanel() {
		// Assigned before super.createPanel so the confirm text is already set while the
		// superclass builds the panel.
		m_DeleteConfirmText = ResImg3D.MSG_DELETE_ALL_SEGMENTATION_OBJECTS;
		super.createPanel();
	}


	@Override
	protected void createToolPanels() {
		// The header row gets delete and eye buttons but no checkbox or color button, so its eye
		// controls every row together through eyeSelected(boolean).
		m_ToolElement = new ObjectSelectionElement(this, m_MaxWidth);
		m_ToolElement.showDeleteButton(true);
		m_ToolElement.showEyeButton(true);
		m_ToolElement.showCheckBox(false);
		m_ToolElement.showColorButton(false);
		m_ToolElement.createToolPanel(ResImg3D.L_JAW_SEGMENTATION_OBJECTS);
		m_ToolPanel.add(m_ToolElement.getBasePanel());
		m_BasePanel.add(m_ToolPanel);
	}


	/**
	 * Rebuilds the element list. Element ids: 1 upper jaw, 2 lower jaw,
	 * 3 upper markers, 4 lower markers.
	 */
	public void updateJaws() {
		// A fresh map is made on each call, so the rows from the last refresh are dropped and only
		// the objects present now are listed.
		m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();
		String name = null;
		String groupKey = "Jaws";
		Vector<ObjectSelectionElement> elements;
		if (m_ElementGroups.containsKey(groupKey)) {
			elements = m_ElementGroups.get(groupKey);
		} else {
			elements = new Vector<ObjectSelectionElement>();
		}
		int visibleCnt = 0;
		if (m_UpperJawOverlay != null) {
			ObjectSelectionElement element = new ObjectSelectionElement(this, m_MaxWidth);
			element.showEyeButton(true);
			element.showCheckBox(false);
			element.allowPanelSelecting(false);
			String text = m_UpperJawOverlay.getSurfaceOverlay().getOverlayText();
			Color color = new Color(m_UpperJawOverlay.getSurfaceOverlay().getColor());
			element.createBasicElementPanel(1, text, color);
			boolean visible = m_UpperJawOverlay.isVisible();
			element.setEyeButtonSelected(visible);
			elements.add(element);
			if (visible) {
				visibleCnt++;
			}
		}
		if (m_LowerJawOverlay != null) {
			ObjectSelectionElement element = new ObjectSelectionElement(this, m_MaxWidth);
			element.showEyeButton(true);
			element.showCheckBox(false);
			element.allowPanelSelecting(false);
			String text = m_LowerJawOverlay.getSurfaceOverlay().getOverlayText();
			Color color = new Color(m_LowerJawOverlay.getSurfaceOverlay().getColor());
			element.createBasicElementPanel(2, text, color);
			boolean visible = m_LowerJawOverlay.isVisible();
			element.setEyeButtonSelected(visible);
			elements.add(element);
			if (visible) {
				visibleCnt++;
			}
		}
		if (m_UpperMarkersAnnotation != null) {
			ObjectSelectionElement element = new ObjectSelectionElement(this, m_MaxWidth);
			element.showEyeButton(true);
			element.showCheckBox(false);
			element.allowPanelSelecting(false);
			String text = m_UpperMarkersAnnotation.getText();
			Color color = m_UpperMarkersAnnotation.getColor();
			element.createBasicElementPanel(3, text, color);
			boolean visible = m_UpperMarkersAnnotation.isVisible();
			element.setEyeButtonSelected(visible);
			elements.add(element);
			if (visible) {
				visibleCnt++;
			}
		}
		if (m_LowerMarkersAnnotation != null) {
			ObjectSelectionElement element = new ObjectSelectionElement(this, m_MaxWidth);
			element.showEyeButton(true);
			element.showCheckBox(false);
			element.allowPanelSelecting(false);
			String text = m_LowerMarkersAnnotation.getText();
			Color color = m_LowerMarkersAnnotation.getColor();
			element.createBasicElementPanel(4, text, color);
			boolean visible = m_LowerMarkersAnnotation.isVisible();
			element.setEyeButtonSelected(visible);
			elements.add(element);
			if (visible) {
				visibleCnt++;
			}
		}
		// The header eye is selected when at least one row is visible. For example, with both
		// overlays visible and both annotations hidden, visibleCnt is 2 and the header shows as
		// selected.
		if (visibleCnt > 0) {
			m_ToolElement.setEyeButtonSelected(true);
		}
		if (visibleCnt == 0) {
			m_ToolElement.setEyeButtonSelected(false);
		}

		// The group is stored only when it has rows. With all four fields null, no "Jaws" group is
		// added, and updateElements still runs on the empty map.
		if (!elements.isEmpty()) {
			m_ElementGroups.put(groupKey, elements);
		}
		updateElements(false, false);
	}


	@Override
	protected void onUpButton(int elementId) {

	}


	@Override
	protected void onDownButton(int elementId) {

	}


	@Override
	protected void elementCheckboxSelected(int id, boolean selected) {
		// This acts only for ids held in m_Implants. Selecting that row selects every element
		// grouped under it, and deselecting does nothing here.
		if (selected && m_Implants.containsKey(id)) {
			Iterator<Map.Entry<String, Vector<ObjectSelectionElement>>> it = m_ElementGroups.entrySet().iterator();
			while (it.hasNext()) {
				Vector<ObjectSelectionElement> elements = it.next().getValue();
				for (ObjectSelectionElement obe : elements) {
					if (id == obe.getId()) {
						for (ObjectSelectionElement obeGrp : obe.getGroupedElements()) {
							obeGrp.setSelected(selected);
						}
					}
				}
			}
		}
	}


	@Override
	protected void deleteSelected() {
		m_Controller.deleteJawSegmentations();
	}


	@Override
	protected void elementColorChanged(int elementId, Color newColor, int objectType) {
		// The row ids set in updateJaws choose the controller call: 1 and 2 use the overlay id
		// with setJawSegmentationColor, and 3 and 4 use the annotation's identifier id with
		// setJawMarkerColor. An unknown id, or a row whose object has since become null, is
		// ignored.
		if (elementId == 1 && m_UpperJawOverlay != null) {
			int id = m_UpperJawOverlay.getId();
			m_Controller.setJawSegmentationColor(id, newColor);
		} else if (elementId == 2 && m_LowerJawOverlay != null) {
			int id = m_LowerJawOverlay.getId();
			m_Controller.setJawSegmentationColor(id, newColor);
		} else if (elementId == 3 && m_UpperMarkersAnnotation != null) {
			int id = m_UpperMarkersAnnotation.getIdentifierId();
			m_Controller.setJawMarkerColor(id, newColor);
		} else if (elementId == 4 && m_LowerMarkersAnnotation != null) {
			int id = m_LowerMarkersAnnotation.getIdentifierId();
			m_Controller.setJawMarkerColor(id, newColor);
		}
	}


	@Override
	protected void eyeSelected(boolean selected) {
		// Both calls get id 0 instead of the id of a single overlay or annotation, and the same
		// flag goes to segmentations and markers.
		m_Controller.setJawSegmentionVisibility(0, selected);
		m_Controller.setJawMarkerVisibility(0, selected);
	}


	@Override
	protected void eyeSelected(int elementId, boolean selected) {
		// This follows the same id mapping as elementColorChanged. Row checks do not depend on one
		// another, so an unknown id has no effect.
		if (elementId == 1 && m_UpperJawOverlay != null) {
			int id = m_UpperJawOverlay.getId();
			m_Controller.setJawSegmentionVisibility(id, selected);
		} else if (elementId == 2 && m_LowerJawOverlay != null) {
			int id = m_LowerJawOverlay.getId();
			m_Controller.setJawSegmentionVisibility(id, selected);
		} else if (elementId == 3 && m_UpperMarkersAnnotation != null) {
			int id = m_UpperMarkersAnnotation.getIdentifierId();
			m_Controller.setJawMarkerVisibility(id, selected);
		} else if (elementId == 4 && m_LowerMarkersAnnotation != null) {
			int id = m_LowerMarkersAnnotation.getIdentifierId();
			m_Controller.setJawMarkerVisibility(id, selected);
		}
	}


	@Override
	protected void colorOfSelectedChanged(Color newColor) {

	}


	@Override
	public void modelChangePerformed(ModelChangeEvent event) {
		int id = event.getID();
		// jaw tracking model events, ignored while jaw segmentation mode is on
		if ((id == 23
				|| id == 24
				|| id == 27)
				&& !m_JawSegmentationMode) {
			// The cast requires that events with these ids come from a JawTrackingController; any
			// other source would throw ClassCastException. Any of the four getters may return
			// null, and updateJaws then leaves that row out.
			JawTrackingController cont = (JawTrackingController) event.getSource();
			// All four fields are replaced together, so an object the controller no longer returns
			// disappears from the list on the next rebuild.
			m_UpperJawOverlay = cont.getUpperJawOverlay();
			m_LowerJawOverlay = cont.getLowerJawOverlay();
			m_UpperMarkersAnnotation = cont.getUpperMarkersAnnotation();
			m_LowerMarkersAnnotation = cont.getLowerMarkersAnnotation();
			updateJaws();
		}
	}


	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent event) {
		int id = event.getID();
		boolean on = event.on();
		// jaw segmentation mode
		if (id == 85) {
			// The flag follows the event's on state. Model events that arrive while it is true are
			// dropped rather than queued, so the list keeps its old contents until a qualifying
			// event comes after the mode is switched off.
			m_JawSegmentationMode = on;
		}
	}


	@Override
	public void toolDoubleClicked() {
		// This only delegates, so the superclass's double-click handling applies unchanged.
		super.toolDoubleClicked();
	}
}
