/*
 * Shows the surface models of a SurfaceController as a list of toggleable elements and writes user
 * changes back into the SurfaceModel objects. Each model change event with ID 35 from a
 * SurfaceController rebuilds the list from the controller's models and from whether its image
 * controller reports an image. Every element is keyed by its model's image id. Most handlers find
 * the model by that id, change it, and then call updateSurfaceModels on the ActionController.
 * Deletion goes through the parent UI instead, and a slider change redraws the renderer directly.
 * With the UI key "S" every model is listed, and with any other key only models that have an
 * overlay are listed.
 */
package torrotor.ui;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;

import torrotor.event.ActionModeChangeEvent;
import torrotor.panoramic.ActionController;
import torrotor.surfacescan.SurfaceController;

import sellemex.types.SurfaceModel;

public class SurfaceModelObjectBrowserGroup

extends ObjectSelectionGroup implements ModelChangeListener {
	
	private AbstractUI m_ParentUI;
	private ActionController m_Controller;
	
	private ArrayList<SurfaceModel> m_SurfaceModels;
	
	private Integer m_CurrentId = null;
	
	public SurfaceModelObjectBrowserGroup(ActionController actionController, AbstractUI ui, String uiKey, int maxWidth, boolean dark) {
		super(ui.getDialogOwner(), maxWidth, Color.WHITE, dark);
		m_ParentUI = ui;
		m_UIKey = uiKey;
		// For any key other than "S" the group header text is replaced with "ProFaces".
		if (!(m_UIKey.equals("S") == true)) {
		    m_ToolElement.setText("ProFaces");
		}
		m_Controller = actionController;
		m_Controller.addSurfaceModelChangeListener(this);

	}
	
	@Override
	protected void createToolPanels() {		
		m_ToolElement = new ObjectSelectionElement(this, m_MaxWidth);
		m_ToolElement.showDeleteButton(true);
		m_ToolElement.showEyeButton(false);
		m_ToolElement.showColorButton(true);
		m_ToolElement.showCheckBox(true);
		String groupTitle = ResImg.L_SURFACE_MODELS;
		m_ToolElement.createToolPanel(groupTitle);
		m_ToolPanel.add(m_ToolElement.getBasePanel());
		m_BasePanel.add(m_ToolPanel);
	}
	
	private void updateSurfaceModels(ArrayList<SurfaceModel> surfaceModels, boolean cbctAvailable) {
		// The map is cleared before the null check, so a null or empty input empties the list.
		// m_SurfaceModels is only replaced by a non-empty list, so the handlers keep working on
		// the previous models.
		m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();
		
		if (surfaceModels != null && surfaceModels.size() > 0) {
			m_SurfaceModels = surfaceModels;
	        String groupKey = "SurfaceModels";
	        Vector<ObjectSelectionElement> elements = new Vector<ObjectSelectionElement>();		
			
			SurfaceModel.SurfaceType[] typeOrder = { SurfaceModel.SurfaceType.PROFACE,
					SurfaceModel.SurfaceType.RENDERING_SNAPSHOT,
					SurfaceModel.SurfaceType.IMPORT_MODEL };
			// Models are shown grouped by type in the order PROFACE, RENDERING_SNAPSHOT,
			// IMPORT_MODEL, and within each type in list order. Models of any other type get no
			// element.
			for (SurfaceModel.SurfaceType type : typeOrder) {
				for (SurfaceModel sm : m_SurfaceModels) {
					if (sm.getType().equals(type)) {
						// This condition reduces to: the key is "S", or the model has an overlay.
						if (m_UIKey.equals("S") || (!m_UIKey.equals("S") && sm.getOverlay() != null) ) {
							ObjectSelectionElement parentElem = new ObjectSelectionElement(this, m_MaxWidth);
							parentElem.showDeleteButton(false);
							parentElem.showEyeButton(true);
							parentElem.allowPanelSelecting(true);
							parentElem.showCheckBox(true);
							parentElem.showCommentField(true);
							parentElem.showColorButton(true);
							parentElem.setToggleMode(true);
							parentElem.setSelectedStateRenderingMode(ObjectSelectionElement.SelectedStateRenderingMode.BORDER);
							parentElem.setBorderStyle(ObjectSelectionElement.ElementBorderStyle.VISIBLE);
							String name = sm.getComment();
							String text = sm.getName();
							// Only the first space-separated word of the model name is displayed,
							// so "Upper jaw" becomes "Upper". A null or blank name displays as "".
							if (text != null && text.trim().length() >= 1) {
								String[] split = text.split(" ");
								text = split[0]; 
							} else {
							    text = "";
							}
							if (name == null || name.trim().length() < 1) {
								name = "";
							}
							parentElem.setCommentText(sm.getComment());
							// Models that have an overlay get a 0 to 100 transparency slider as a
							// grouped child element, but only when an image is available.
							if (cbctAvailable && sm.getOverlay() != null) {
								ObjectSelectionElement sliderElem = new ObjectSelectionElement(this, m_MaxWidth);
								DecimalFormat nf = new DecimalFormat("##0 %");
								// Setting the multiplier to 1 keeps the "%" pattern from
								// multiplying by 100, so a value of 45 displays as "45 %" rather
								// than "4500 %".
								nf.setMultiplier(1);
								sliderElem.createImageSliderElementPanel(sm.getImageId(),
										null, 0, 100,
										(int)(sm.getOverlay().getTransparency()*100.0), 40, "Transparency", nf, 1.0);
								sliderElem.setParentElement(parentElem);
								sliderElem.allowPanelSelecting(false);
								Vector<ObjectSelectionElement> groupedElements = new Vector<ObjectSelectionElement>();
								groupedElements.add(sliderElem);
								parentElem.setGroupedElements(groupedElements);
							}
							parentElem.createBasicElementPanel(sm.getImageId(), text, sm.getSurfaceColor());
							parentElem.setEyeButtonSelected(sm.isVisible());
							parentElem.setSelected(false);
							// The toggled state mirrors the model's selected flag. elementToggled
							// keeps at most one element toggled.
							parentElem.setToggled(sm.isSelected());
							elements.add(parentElem);
						}
					}
				}
			}
			if (!elements.isEmpty()) {
				m_ElementGroups.put(groupKey, elements);				
			}
		}
		updateElements(false, false);
	}

	@Override
	public void modelChangePerformed(ModelChangeEvent event) {
		int id = event.getID();
		if (id == 35 && event.getSource() instanceof SurfaceController) {
			SurfaceController cont = (SurfaceController)event.getSource();
			updateSurfaceModels(cont.getSurfaceModels(), cont.getImageController().imageAvailable());
		}
		
	}

	/**
	 * Untoggles every other element and marks only the matching model as selected, clearing the
	 * flag on all other models, and then refreshes. Nothing happens while no models have been
	 * received.
	 */
	@Override
	protected void elementToggled(int elementId, boolean toggled) {
		if (m_SurfaceModels != null && m_SurfaceModels.size() > 0) {
			Vector<ObjectSelectionElement> elements = new Vector<ObjectSelectionElement>();
			
			for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) {
				elements = entry.getValue();
				for (ObjectSelectionElement obe : elements) {
					if (obe.getId() != elementId) {
						obe.setToggled(false);
					}
				}
			}
			for (SurfaceModel sm : m_SurfaceModels) {
				if (sm.getImageId() == elementId) {
					sm.setSelected(toggled);
				} else {
					sm.setSelected(false);
				}
			}
			m_Controller.updateSurfaceModels();
			return;
		}
	}
	
	/**
	 * Uses id 0, which the per-element variant treats as matching every model, so the group eye
	 * button shows or hides all models at once.
	 */
	@Override
	public void eyeSelected(boolean selected) {
		int id = 0;
		eyeSelected(id, selected);
	}
	
	@Override
	protected void eyeSelected(int elementId, boolean selected) {
		
		if (m_SurfaceModels != null && m_SurfaceModels.size() > 0) {
			for (SurfaceModel sm : m_SurfaceModels) {
				if (elementId == sm.getImageId() || elementId == 0) {
					sm.setVisible(selected);
				}
			}
			m_Controller.updateSurfaceModels();
			return;
		}			
	}

	@Override
	protected void elementCheckboxSelected(int elementId, boolean selected) {
		
	}

	/**
	 * Recolors the first model with a matching image id, then refreshes even if no model matched.
	 */
	@Override
	protected void elementColorChanged(int elementId, Color newColor, int objectType) {
		for (SurfaceModel sm : m_SurfaceModels) {
			if (elementId == sm.getImageId()) {
				sm.setSurfaceColor(newColor, null);
				break;
			}
		}
		m_Controller.updateSurfaceModels();
		return;
	}
	
	@Override
	public void toolDoubleClicked() {
		super.toolDoubleClicked();
	}
	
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
	 * Only asks the parent UI to remove images when at least one element is checked. In either
	 * case the header is unchecked afterwards.
	 */
	@Override
	protected void deleteSelected() {
		Vector<Integer> ids = new Vector<Integer>();
		for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) {
			Vector<ObjectSelectionElement> elements = entry.getValue();
			for (ObjectSelectionElement obe : elements) {
				if (obe.isCheckboxSelected()) {
					ids.add(new Integer(obe.getId()));
				}
			}
		}
		if (!ids.isEmpty()) {
		    m_ParentUI.removeCImages(ids);
		}
		m_ToolElement.setSelected(false);		
	}
	
	/**
	 * Converts the slider value back to a fraction (45 becomes 0.45) and changes only a model that
	 * has an overlay. The Java3D view is redrawn directly, with no controller refresh.
	 */
	@Override
	protected void sliderValueChanged(int elementId, int newValue) {

		for (SurfaceModel sm : m_SurfaceModels) {
			if (elementId == sm.getImageId()) {
				if (sm.getOverlay() != null) {
				    sm.getOverlay().setTransparency(newValue/100.0);
				    m_ParentUI.m_RendererPanel.updateJava3D();
				    break;
				}
			}
		}
	}
	
	/**
	 * Stores the comment on the model and passes the model to the parent UI, then refreshes
	 * through the controller whether or not a model matched.
	 */
	@Override
	protected void commentValueChanged(int elementId, String newText) {
		for (SurfaceModel sm : m_SurfaceModels) {
			if (elementId == sm.getImageId()) {
				sm.setComment(newText);
				m_ParentUI.updateComment(sm);
				break;
			}
		}
		m_Controller.updateSurfaceModels();
	}
	
	@Override
	protected void elementSelected(int elementId) {
	}
	
	/**
	 * Only event ID 82 is handled: its on state is copied to the group header's eye button.
	 */
	public void actionModeChangePerformed(ActionModeChangeEvent event) {
		int id = event.getID();
		boolean on = event.on();
		if (id == 82) {
			m_ToolElement.setEyeButtonSelected(on);
		}
	}	
}
