/*
 * Builds and drives a Swing browser that lists saved surgical operation steps. Each step is a
 * CImage keyed by image ID, and its row holds nested rows for its splint, soft-tissue simulation
 * and implant overlays, plus a rotation-angle slider for intermediate steps that have no splint.
 * updateOperationSteps replaces the shared step map and rebuilds the single element group. The
 * inherited callbacks then resolve a row ID back to a step or overlay in that map and forward the
 * change to the ActionController, the SurgeryContainer or the parent SurgeryUI. Toggling a step
 * makes it the selected step and loads its state, while renames and overlay deletions rebuild the
 * list afterwards.
 */
package torrotor.surgery;

import java.awt.Color;
import java.awt.Component;
import java.rmi.RemoteException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.uikit.PanelFactory;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.panoramic.ActionController;
import torrotor.ui.ObjectSelectionElement;
import torrotor.ui.ObjectSelectionGroup;

import ralradex.tools.RxLogWriter;

import sellemex.types.AnatomicLandmark;
import sellemex.types.CBoneSegment;
import sellemex.types.CImage;
import sellemex.types.CImageGroup;
import sellemex.types.CSurfaceOverlay;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageGroupElem;

/**
 * Listens to the controller for model and action-mode changes, and answers the superclass row
 * callbacks for step and overlay rows.
 */
public class OperationStepObjectBrowserGroup extends ObjectSelectionGroup
		implements ModelChangeListener, ActionModeChangeListener {

	private SurgeryUI m_ParentUI;
	private ActionController m_Controller;
	private SurgeryContainer surgeryContainer_;

	/**
	 * Step images keyed by image ID. updateOperationSteps stores the caller's map reference here,
	 * and every callback looks rows up in it, so step row IDs must equal these keys.
	 */
	private HashMap<Integer, CImage> m_OperationSteps = new HashMap<Integer, CImage>();
	/**
	 * Formats slider values with at most one decimal and a degree sign, so 12.34 shows as "12.3 °"
	 * and 5.0 as "5 °".
	 */
	private DecimalFormat m_ValueFormat = new DecimalFormat("##.# \u00b0");
	private Integer m_CurrentID = null;

	/**
	 * Key of the one group the rebuild fills; elementToggled reads this group by key.
	 */
	final static String groupKey = "OperationSteps";

	/**
	 * Registers with the controller for model and mode changes. The mode listener is keyed by
	 * m_UIKey, so the superclass constructor must set it first, and the controller must already
	 * supply its surgery container.
	 */
	public OperationStepObjectBrowserGroup(ActionController controller,
										   SurgeryUI ui, String uiKey, int maxWidth, boolean dark) {
		super(ui.getDialogOwner(), uiKey, maxWidth, null, dark);
		m_Controller = controller;
		surgeryContainer_ = m_Controller.getSurgeryContainer();

		m_ParentUI = ui;
		m_Controller.addModelChangeListener(this);
		m_Controller.addModeChangeListener(m_UIKey, this);
	}

	/**
	 * Builds the header row titled "Saved Positions", which has a delete button and a checkbox and
	 * no eye or color button. deleteSelected acts on the rows checked under it.
	 */
	@Override
	protected void createToolPanels() {

		m_ToolElement = new ObjectSelectionElement(this, m_MaxWidth);

		m_ToolElement.showDeleteButton(true);
		m_ToolElement.showEyeButton(false);
		m_ToolElement.showCheckBox(true);
		m_ToolElement.showColorButton(false);
		m_ToolElement.createToolPanel("Saved Positions");
		m_ToolPanel.add(m_ToolElement.getBasePanel());

		m_BasePanel.add(m_ToolPanel);
	}

	/**
	 * Orders rows so that each final step (type 1) is followed by the intermediates listed in its
	 * first type-5 image group, and intermediates that no final step references come last.
	 * Example: final 10 whose group lists 10 at position 0 and 11, 12 at positions 1 and 2, plus
	 * an unreferenced intermediate 13, yields rows 10, 11, 12, 13. Final steps follow HashMap key
	 * order.
	 */
	public void updateOperationSteps(
			HashMap<Integer, CImage> operationSteps,
			boolean rotationAxisEnabled) {
		// A null map is ignored before the rebuild, so the existing rows, panel and step map stay
		// as they were.
		if (operationSteps == null) {
			return;
		}
		this.m_OperationSteps = operationSteps;
		// The old groups are discarded rather than merged, so rows of steps no longer in the map
		// vanish.
		m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();
		// Collects IDs of intermediates already placed under a final step, so the second pass does
		// not list them twice.
		LinkedList<Integer> intermediatesWithFinal = new LinkedList<>();
		LinkedList<CImage> intermediates = new LinkedList<>();
		Vector<ObjectSelectionElement> elements = new Vector<ObjectSelectionElement>();
		for (Integer key : m_OperationSteps.keySet()) {
			CImage cim = m_OperationSteps.get(key);
			// attribute 1803 holds the operation step group type; 1 marks a final step
			int groupType = cim.getIntAttrib(CImage.AT_SURGERY_OPERATION_STEP_TYPE);
			if (groupType == 1) {
				ObjectSelectionElement element = generateOpStepElement(key, cim, rotationAxisEnabled);
				elements.add(element);
				LinkedList<CImageGroup> cgroups = cim.getImageGroupsByType(5);
				// Only the first type-5 group of a final step is read; a missing or empty list
				// yields no intermediates.
				CImageGroup cgroup = (cgroups != null && !cgroups.isEmpty()) ? cgroups.getFirst() : null;
				if (cgroup != null) {
					LinkedList<ImageGroupElem> elems = cgroup.getGroupElements();
					if (elems != null) {
						for (ImageGroupElem groupElem : elems) {
							// Members at group position 0 are skipped.
							if (groupElem.getGroupPosition() != 0) {
								int intermedOpStepImageId = groupElem.getImageID();
								CImage intermedOpStepImage = m_OperationSteps.get(intermedOpStepImageId);
								// A listed ID that is absent from the map is logged and skipped
								// instead of failing the rebuild.
								if (intermedOpStepImage == null) {
									RxLogWriter.LOG.debug("DEBUG: Could not show intermediate step with id: "
											+ intermedOpStepImageId + " -> That has probably been deleted.");
									continue;
								}
								intermediatesWithFinal.add(intermedOpStepImage.getImageID());
								ObjectSelectionElement intermedOpStepElement = generateOpStepElement(intermedOpStepImageId, intermedOpStepImage, rotationAxisEnabled);
								// Intermediate rows start with their slider disabled.
								// elementToggled enables it later, and only for the toggled step
								// and only when both condylion landmarks are defined.
								intermedOpStepElement.enableSlider(false);
								elements.add(intermedOpStepElement);
							}
						}
					}
				}
			} else {
				intermediates.add(cim);
			}
		}
		// catch seperately any intermediate steps without a final operation step.
		for (CImage intermedCim : intermediates) {
			// Intermediates shown under a final step in the first pass are skipped here; only
			// orphans get their own row.
			if (intermediatesWithFinal.contains(intermedCim.getImageID())) {
				continue;
			}
			ObjectSelectionElement intermedOpStepElement = generateOpStepElement(
					intermedCim.getImageID(), intermedCim, rotationAxisEnabled);
			elements.add(intermedOpStepElement);
			intermedOpStepElement.enableSlider(false);
		}
		// With no rows, no group is stored at all, so m_ElementGroups is left empty rather than
		// holding an empty vector.
		if (!elements.isEmpty()) {
			m_ElementGroups.put(groupKey, elements);
		}
		// Redraws from the new groups, then asks the parent UI to show the browser panel.
		updateElements(false, false);
		m_ParentUI.openObjectBrowserPanel();
	}

	/**
	 * Creates a step row that is toggled on click and shows selection as a border. The row's name
	 * comes from the name attribute, with "Operation step" when the attribute is absent. Its
	 * sub-rows are the splint row (or a slider), followed by tissue and implant rows.
	 */
	public ObjectSelectionElement generateOpStepElement(Integer key, CImage cim, boolean rotationAxisEnabled) {
		// attribute 1804 holds the operation step name
		String itemName = cim.getAttrib(CImage.AT_SURGERY_OPERATION_STEP_NAME) != null ? cim
				.getStringAttrib(CImage.AT_SURGERY_OPERATION_STEP_NAME)
				: "Operation step";
		ObjectSelectionElement element = new ObjectSelectionElement(this,
				m_MaxWidth);
		element.allowPanelSelecting(true);
		element.showCheckBox(true);
		element.showPropertiesButton(true);
		element.showDeleteButton(false);
		element.showColorButton(false);
		element.setToggleMode(true);
		element.setSelectedStateRenderingMode(
						ObjectSelectionElement.SelectedStateRenderingMode.BORDER);

		element.setBorderStyle(ObjectSelectionElement.ElementBorderStyle.VISIBLE);
		// Steps of type 5 or 6 get no checkbox, so deleteSelected never picks them up.
		if (cim.getIntAttrib(CImage.AT_SURGERY_OPERATION_STEP_TYPE) == 5
				|| cim.getIntAttrib(CImage.AT_SURGERY_OPERATION_STEP_TYPE) == 6) {
			element.showCheckBox(false);
		}
		LinkedList<CSurfaceOverlay> csos = cim.getCSurfaceOverlays();
		CSurfaceOverlay splint = null;
		if (csos != null && csos.size() > 0) {
			// When several overlays are splints, the last one in the list is used.
			for (CSurfaceOverlay cso : csos) {
				if (cso.isSurgericalSplint()) {
					splint = cso;
				}
			}
		}

		Vector<ObjectSelectionElement> groupedElements = new Vector<>();
		if (splint == null) { // there is no splint stored for the operation step

			// A slider row is added only for steps with no splint whose type is not 1, 5 or 6. Its
			// range is 0 to 100, and it starts at the stored slider position attribute truncated
			// to int, or 0 when the attribute is absent.
			if (cim.getIntAttrib(CImage.AT_SURGERY_OPERATION_STEP_TYPE) != 1
					&&
					cim.getIntAttrib(CImage.AT_SURGERY_OPERATION_STEP_TYPE) != 5
					&&
					cim.getIntAttrib(CImage.AT_SURGERY_OPERATION_STEP_TYPE) != 6
			) {
				ObjectSelectionElement sliderElem = new ObjectSelectionElement(this, m_MaxWidth);
				int originalSliderPosition = (int) cim.getDoubleAttrib(
						CImage.AT_INTERMED_SLIDER_POS, 0.0);
				sliderElem.createImageSliderElementPanel(key, null, 0, 100,
						originalSliderPosition, 40,
						"Mandible rotation angle", m_ValueFormat, 0.1);
				sliderElem.setParentElement(element);
				sliderElem.allowPanelSelecting(false);
				sliderElem.enableSlider(false);
				groupedElements.add(sliderElem);
				element.setGroupedElements(groupedElements);
			} else {
				element.setBorderStyle(
						ObjectSelectionElement.ElementBorderStyle.VISIBLE);
			}
		}
		else { // else generate visualisation row for the splint
			// The splint row is added first, so it precedes any tissue or implant rows added
			// below.
			ObjectSelectionElement splintElement = buildSplintOrTissueElementRow(key, element, splint);
			groupedElements.add(splintElement);
		}
		// generate visualisation rows for tissue models and implants (if any)
		if (csos != null && csos.size() > 0) {
			for (CSurfaceOverlay cso : csos) {
				if (cso.isSoftTissueSimulation() || cso.isProModelImplant()) {
					ObjectSelectionElement tissueSimuElement =
							buildSplintOrTissueElementRow(key, element, cso);
					groupedElements.add(tissueSimuElement);
				}
			}
		}

		element.setGroupedElements(groupedElements);

		// The row ID is the step key, which the callbacks use as a key into m_OperationSteps.
		element.createBasicElementPanel(key.intValue(), itemName, null);
		return element;
	}

	/**
	 * Builds an overlay sub-row keyed by the overlay's ID rather than the step key. Its label is
	 * the overlay's comment text, its color is the overlay color, and its eye state starts from
	 * the overlay's visibility.
	 */
	public ObjectSelectionElement buildSplintOrTissueElementRow(Integer key, ObjectSelectionElement element,
																CSurfaceOverlay splint) {
		ObjectSelectionElement splintElement = new ObjectSelectionElement(this, m_MaxWidth);
		splintElement.showPropertiesButton(false);
		splintElement.showEyeButton(true);
		splintElement.showDeleteButton(true);
		splintElement.showCheckBox(false);
		splintElement.allowPanelSelecting(false);
		splintElement.setEyeButtonSelected(splint.isVisible());
		splintElement.setParentElement(element);
		splintElement.createBasicElementPanel(splint.getId(),
				splint.getSurfaceOverlay().getCommentText(),
				splint.getColor());
		return splintElement;
	}

	/**
	 * Checking a step row also selects each of its grouped sub-rows. Unchecking, or an ID that is
	 * not a step key, changes nothing.
	 */
	@Override
	protected void elementCheckboxSelected(int id, boolean selected) {
		if (selected && m_OperationSteps.containsKey(id)) {
			for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups
					.entrySet()) {
				Vector<ObjectSelectionElement> elements = entry.getValue();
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

	/**
	 * For each checked row, removes the step's segments and its op-step group reference through
	 * the container, then has the parent rebuild the browser.
	 */
	@Override
	protected void deleteSelected() {
		Vector<Integer> ids = new Vector<Integer>();
		for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups
				.entrySet()) {
			Vector<ObjectSelectionElement> elements = entry.getValue();
			for (ObjectSelectionElement obe : elements) {
				if (obe.isCheckboxSelected()) {
					CImage cim = m_OperationSteps.get(obe.getId());
					surgeryContainer_.deleteSegmentsRecursively(cim);
					surgeryContainer_.deleteOpStepGroupReference(cim);
				}
			}
		}

		m_ParentUI.updateOperationStepObjectBrowser();
	}

	/**
	 * Searches the active splint, tissue and implant overlays of every step for the given overlay
	 * ID; if several match, the last one wins. The match is inactivated, removed from the
	 * controller's display, and its owning step is persisted. Nothing happens when no overlay
	 * matches.
	 */
	@Override
	protected void deleteElement(int elementId, int elementType) {
		CSurfaceOverlay splint = null;
		CImage cimToUpdate = null;
		for (CImage cim : m_OperationSteps.values()) {
			LinkedList<CSurfaceOverlay> csos = cim.getActiveCSurfaceOverlays();
			if (csos != null && csos.size() > 0) {
				for (CSurfaceOverlay cso : csos) {
					if (cso.isSurgericalSplint() || cso.isSoftTissueSimulation() || cso.isProModelImplant()) {
						if (cso.getId() == elementId) {
							splint = cso;
							cimToUpdate = cim;
						}
					}
				}
			}
		}
		if (splint != null) {
			try {
				splint.inactivate();
				m_Controller.removeSurfaceOverlay(splint.getId());

				// Persisting after inactivate means the saved segment is built from the step as
				// changed.
				surgeryContainer_.updateSegment(new CBoneSegment(cimToUpdate));
				m_ParentUI.updateOperationStepObjectBrowser();
			} catch (RemoteException e) {
				RxLogWriter.LOG.catching(e);
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
		}
	}

	/**
	 * Stops at the first active overlay with this ID. It sets the color on the overlay object and
	 * in the controller, then persists the owning step; a persistence failure is only logged.
	 */
	@Override
	protected void elementColorChanged(int elementId, Color newColor,
									   int objectType) {
		CImage cimToUpdate = null;
		for (CImage cim : m_OperationSteps.values()) {
			LinkedList<CSurfaceOverlay> csos = cim.getActiveCSurfaceOverlays();
			if (csos != null && csos.size() > 0) {
				for (CSurfaceOverlay cso : csos) {
					if (cso.isSurgericalSplint() || cso.isSoftTissueSimulation() || cso.isProModelImplant()) {
						if (elementId == cso.getId()) {
							cso.setColor(newColor);
							cimToUpdate = cim;
							Vector<Integer> ids = new Vector<Integer>();
							ids.add(new Integer(elementId));
							m_Controller.setSurfaceOverlayColor(ids, newColor);

							try {
								surgeryContainer_
										.updateSegment(new CBoneSegment(
												cimToUpdate));
							} catch (Exception e) {
								RxLogWriter.LOG.catching(e);
							}
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Recoloring the selected rows has no effect in this browser.
	 */
	@Override
	protected void colorOfSelectedChanged(Color newColor) {

	}

	/**
	 * Shows or hides the matching overlay through the splint visibility call, which is also used
	 * for tissue and implant overlays. The overlay's own visible flag is not changed here.
	 */
	@Override
	protected void eyeSelected(int elementId, boolean selected) {
		CSurfaceOverlay splint = null;
		for (CImage cim : m_OperationSteps.values()) {
			LinkedList<CSurfaceOverlay> csos = cim.getActiveCSurfaceOverlays();
			if (csos != null && csos.size() > 0) {
				for (CSurfaceOverlay cso : csos) {
					if (cso.isSurgericalSplint() || cso.isSoftTissueSimulation() || cso.isProModelImplant()) {
						if (cso.getId() == elementId) {
							splint = cso;
						}
					}
				}
			}
		}
		if (splint != null) {
			int[] ids = new int[] {splint.getId()};
			m_Controller.setSurgicalSplintVisibility(ids, selected);
		}
	}

	/**
	 * elementId must be a step key, since only step rows show a properties button. The dialog
	 * offers the step name and, if the step has one, the name of its first splint, tissue or
	 * implant overlay.
	 */
	@Override
	protected void onElementProperties(int elementId, int type) {
		CSurfaceOverlay splint = null;
		CImage cimToUpdate = m_OperationSteps.get(elementId);
		LinkedList<CSurfaceOverlay> csos = cimToUpdate
				.getActiveCSurfaceOverlays();
		if (csos != null && csos.size() > 0) {
			for (CSurfaceOverlay cso : csos) {
				if (cso.isSurgericalSplint() || cso.isSoftTissueSimulation() || cso.isProModelImplant()) {
					splint = cso;
					// Only the first matching overlay is offered for renaming, even if the step
					// has several.
					break;
				}
			}
		}

		String title = "Rename operation state:";
		if (splint != null) {
			title = "Rename operation state and/or splint:";
		}
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		panel.setAlignmentX(Component.LEFT_ALIGNMENT);
		JTextField operationStateName = new JTextField(
				cimToUpdate.getAttrib(CImage.AT_SURGERY_OPERATION_STEP_NAME) != null ? cimToUpdate
						.getStringAttrib(CImage.AT_SURGERY_OPERATION_STEP_NAME)
						: "Operation step");
		panel.add(Box.createVerticalStrut(5));
		panel.add(new JLabel("Operation state name"));
		panel.add(Box.createVerticalStrut(2));
		panel.add(operationStateName);
		JTextField splintName = null;
		if (splint != null) {
			splintName = new JTextField(splint.getSurfaceOverlay().getCommentText());
			panel.add(Box.createVerticalStrut(5));
			panel.add(new JLabel("Splint name"));
			panel.add(Box.createVerticalStrut(2));
			panel.add(splintName);
		}

		int result = JOptionPane.showConfirmDialog(m_ParentUI, panel,
				title, JOptionPane.OK_CANCEL_OPTION);

		// On OK, a field left empty keeps the old name, and Cancel changes nothing. Attribute type
		// 1804 is the step name attribute read in generateOpStepElement.
		if (result == JOptionPane.OK_OPTION) {
			if (operationStateName.getText().length() > 0) {
				ImageAttrib nameAttrib = new ImageAttrib();
				nameAttrib.setAttribType(1804);
				nameAttrib.setStringValue(operationStateName.getText());
				cimToUpdate.replaceAttribute(nameAttrib);
			}
			if (splint != null) {
				if (splintName != null && splintName.getText().length() > 0) {
					splint.getSurfaceOverlay().setCommentText(splintName.getText());
				}
			}
			try {
				surgeryContainer_.updateSegment(new CBoneSegment(cimToUpdate));
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
			// Rebuilds from the same map so the new names show, using the parent's current
			// rotation-axis state.
			updateOperationSteps(m_OperationSteps, m_ParentUI.isMandibleRotationAxisEnabled());
		}
	}

	protected void sliderReleased() {
	}

	/**
	 * Every slider move rotates the container by the new value. elementId is not consulted, so the
	 * rotation acts on whatever step the container currently holds.
	 */
	@Override
	protected void sliderValueChanged(int elementId, int newValue) {
		surgeryContainer_.rotateAroundAxis(newValue);
	}

	/**
	 * A press on a disabled slider shows the parent's message dialog with code 1.
	 */
	@Override
	protected void disabledSliderPressed(int elementId) {
		m_ParentUI.launchMessageDialog(1);
	}

	/**
	 * Makes toggling work like radio buttons: every other row is untoggled. Rotation is allowed
	 * only when both left and right condylion landmarks are defined. Toggling a step on makes it
	 * the container's selected step and loads its state, and toggling off clears the selection.
	 * Does nothing while the step map is empty.
	 */
	@Override
	protected void elementToggled(int elementId, boolean toggled) {
		if (m_OperationSteps != null && m_OperationSteps.size() > 0) {
			boolean rotationAxisEnabled = true;
			AnatomicLandmark condylion_left =
					m_Controller.getLandmarkOfType(AnatomicLandmark.Type.LEFT_CONDYLION);
			AnatomicLandmark condylion_right =
					m_Controller.getLandmarkOfType(AnatomicLandmark.Type.RIGHT_CONDYLION);
			if (condylion_left.isUndefined() || condylion_right.isUndefined()) {
				rotationAxisEnabled = false;
			}
			Vector<Integer> ids = new Vector<Integer>();
			for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups
					.entrySet()) {
				Vector<ObjectSelectionElement> elements = entry.getValue();
				for (ObjectSelectionElement obe : elements) {
					if (obe.getId() != elementId) {
						obe.setToggled(false);
					}
				}
			}
			if (toggled) {
				CImage selectedOperationStepCImage = m_OperationSteps.get(elementId);
				// Runs before the selection changes, so the container still holds the previously
				// selected step when it updates.
				surgeryContainer_.updateIfCurrentIsIntermedOpStep();
				surgeryContainer_.setSelectedOpStepCImage(selectedOperationStepCImage);
				m_ParentUI.loadOperationStepStateToCurrentData(selectedOperationStepCImage);

				// The slider is enabled only on the row or sub-row whose ID equals the toggled
				// step, and every other slider is disabled.
				Vector<ObjectSelectionElement> elements = m_ElementGroups.get(groupKey);
				for (ObjectSelectionElement element : elements) {
					if (element.getId() == elementId) {
						element.enableSlider(rotationAxisEnabled);
					} else {
						element.enableSlider(false);
					}
					Vector<ObjectSelectionElement> subelements = element.getGroupedElements();
					for (ObjectSelectionElement subelement : subelements) {
						if (subelement.getId() == elementId) {
							subelement.enableSlider(rotationAxisEnabled);
						} else {
							subelement.enableSlider(false);
						}
					}
				}
			} else {
				surgeryContainer_.setSelectedOpStepCImage(null);
			}
			// The parent's splint button follows the toggle state.
			m_ParentUI.enableSplintButton(toggled);
		}
	}

	/**
	 * Clears the container's selected step and untoggles every row; unlike elementToggled, it does
	 * not change the splint button.
	 */
	public void untoggleElements() {
		surgeryContainer_.setSelectedOpStepCImage(null);
		Vector<Integer> ids = new Vector<Integer>();
		for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups
				.entrySet()) {
			Vector<ObjectSelectionElement> elements = entry.getValue();
			for (ObjectSelectionElement obe : elements) {
				obe.setToggled(false);
			}
		}
	}

	@Override
	public void modelChangePerformed(ModelChangeEvent event) {
		int type = event.getID();
	}

	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent event) {
		int id = event.getID();
		boolean on = event.on();
	}

	/**
	 * After the default double-click handling, reopens the browser panel through the parent UI.
	 */
	@Override
	public void toolDoubleClicked() {

		super.toolDoubleClicked();
		m_ParentUI.openObjectBrowserPanel();
	}
}
