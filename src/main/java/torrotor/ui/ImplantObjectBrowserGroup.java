/*
 * Builds and drives one object-browser list of implant plan entries, either regular implants or
 * fixation pins, with abutments, sleeves and crowns nested under each. Controller model events
 * replace the cached implant map, and updateImplants rebuilds the rows: header rows in
 * m_ElementGroups, each holding child rows that carry an id and a type code. Toolbar and row
 * actions collect checked child rows by type code and pass their ids to the controller. Model
 * events are ignored until an action mode event turns m_GenerationState on, and several actions
 * first pass acquire3DImplantLicense.
 */
package torrotor.ui;

import java.awt.Color;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

import javax.swing.JOptionPane;

import belsatec.implant.ImplantPropertiesDlg;
import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.implant.AbutmentModel;
import torrotor.implant.ImplantModel;
import torrotor.implant.ImplantPlanModel;
import torrotor.implant.SleeveModel;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;

import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;

import sellemex.tools.ImplantSorter;
import sellemex.types.CImplant;
import sellemex.types.CSleeve;
import sellemex.types.IImplantModel;
import sellemex.types.ToothMask;
import sellemex.types_3d.Constant3D;

/**
 * Object browser group listing the implants (or fixation pins) of the plan
 * together with their abutments, sleeves and crowns.
 */
public class ImplantObjectBrowserGroup extends ObjectSelectionGroup implements ModelChangeListener, ActionModeChangeListener {

	/**
	 * The type codes. The type code are used to identify the type of an element
	 * in the implant object browser.
	 */
	private static int IMPLANT = 1;
	/**
	 * Every row carries one of these codes as its type; crown rows also use the implant code, so
	 * crowns are deleted, recoloured, locked and grouped through the implant calls of the
	 * controller.
	 */
	private static int ABUTMENT = 2;
	private static int SLEEVE = 3;
	/**
	 * The parent component.
	 */
	private AbstractUI m_ParentUI;
	/**
	 * The controller used to deal with model change events.
	 */
	private ActionController m_Controller;
	/**
	 * The implant models.
	 */
	private HashMap<Integer, ImplantModel> m_Implants = new HashMap<Integer, ImplantModel>();
	/**
	 * The dialog for implant properties.
	 */
	private ImplantPropertiesDlg m_ImplantPropDlg;
	/**
	 * The id of the currently selected implant.
	 */
	private Integer m_CurrentImplantID = null;
	/**
	 * Flag to mark if implant planning is enabled (requires a 3D implant license).
	 */
	private boolean m_ImplantEnabled = false;
	/**
	 * A boolean to mark the centric mode
	 */
	private boolean m_CentricMode = false;
	/**
	 * The boolean to mark the current generation state.
	 */
	private boolean m_GenerationState = false;
	/**
	 * The implant element count.
	 */
	private int m_ImplantCount = 0;
	/**
	 * The crown element count.
	 */
	private int m_CrownCount = 0;
	/**
	 * The number of selected group elements.
	 */
	private int m_GroupCount = 0;
	/**
	 * A flag to mark if we show fixation pins.
	 */
	private boolean m_ShowFixationPins = false;

	/**
	 * Only acquire3DImplantLicense reads this, to ask its application for the licensed feature,
	 * and only when implant planning is enabled.
	 */
	private Img3DModule m_Img3dModule;
	
	/**
	 * Creates a new panel.
	 * 
	 * @param controller The controller used to deal with model change events.
	 * @param ui The parent user interface.
	 * @param maxWidth The maximum width in pixel of the panel.
	 * @param implantEnabled The boolean to mark that implant planning is
	 *            enabled.
	 * @param showFixationPins The boolean marking that we should show fixation
	 *            pins.
	 */
	public ImplantObjectBrowserGroup(ActionController controller, AbstractUI ui, String uiKey, int maxWidth, boolean implantEnabled, Img3DModule img3DModule, boolean showFixationPins, boolean dark) {
		super(ui.getDialogOwner(), uiKey, maxWidth, Color.WHITE, dark);

		// All configuration fields are assigned before createPanel is called; createToolPanels
		// reads m_UIKey, m_ImplantEnabled and m_ShowFixationPins when it builds the toolbar row.
		m_ShowFixationPins = showFixationPins;
		m_Controller = controller;
		m_ParentUI = ui;
		m_UIKey = uiKey;
		m_ImplantEnabled = implantEnabled;
		m_Img3dModule = img3DModule;
		
		// Model events are registered without a key, while mode events are registered under this
		// view's key.
		m_Controller.addModelChangeListener(this);
		m_Controller.addModeChangeListener(m_UIKey, this);

		createPanel();
	}

	/**
	 * Centric mode is also switched by action mode events; elementSelected reads it to decide
	 * whether to reorient the explorer view after activating an implant.
	 */
	public void setCentricMode(boolean mode) {
		m_CentricMode = mode;
	}

	/**
	 * Creates all tool panel elements.
	 */
	@Override
	protected void createToolPanels() {
		// The toolbar row acts on all checked rows; the group button exists only in cross-section
		// views, and align only when implant planning is enabled and the list shows implants
		// rather than pins.
		m_ToolElement = new ObjectSelectionElement(this, m_MaxWidth, m_IsDark);
		m_ToolElement.showDeleteButton(true);
		m_ToolElement.showEyeButton(true);
		if (Constant3D.keyOfCrossSec(m_UIKey))
			m_ToolElement.showGroupButton(true);
		m_ToolElement.showLockButton(true);
		m_ToolElement.showAlignButton(m_ImplantEnabled && !m_ShowFixationPins);
		m_ToolElement.createToolPanel(m_ShowFixationPins ? ResImg3D.L_FIXATION_PINS : ResImg3D.L_IMPLANTS);
		m_ToolPanel.add(m_ToolElement.getBasePanel());
		m_BasePanel.add(m_ToolPanel);
	}

	/**
	 * Locks each implant whose child row is checked; abutment and sleeve rows are skipped, but
	 * crown rows count because they carry the implant type code. With nothing matching, no call is
	 * made and the toolbar keeps its state. Unlike delete or group, no license is requested.
	 */
	@Override
	protected void lockSelected(boolean selected) {

		Vector<Integer> impIds;

		impIds = new Vector<Integer>();

		// Only child rows are scanned; header rows are built with their checkbox hidden.
		for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) {
			Vector<ObjectSelectionElement> elements = entry.getValue();
			for (ObjectSelectionElement obe : elements) {

				for (ObjectSelectionElement obeGrp : obe.getGroupedElements()) {
					if (obeGrp.isCheckboxSelected()) {
						int id = obeGrp.getId();
						int type = obeGrp.getType();
						if (type == IMPLANT) {
							impIds.add(new Integer(id));
						}
					}
				}
			}
		}
		if (!impIds.isEmpty()) {
			m_Controller.lockImplantsWithIds(impIds);
			m_ToolElement.setSelected(false);
		}
	}

	/**
	 * Creates the implant elements according to the current implant models.
	 */
	public void updateImplants() {
		// A fresh map replaces the old one, so rows of removed implants vanish; the selection
		// counters restart at zero because every checkbox is new.
		m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();

		m_GroupCount = 0;
		m_CrownCount = 0;
		m_ImplantCount = 0;

		if (m_Implants == null) {
			return;
		}

		ImplantModel implant;

		String comment = null;
		String model = null;
		String groupKey;

		// All header rows go into one group whose key depends on whether this list shows fixation
		// pins.
		if (m_ShowFixationPins) {
			groupKey = "FixationPins";
		} else {
			groupKey = "Implants";
		}

		// When this setting is 1, crown and generic crown model labels are passed through
		// convertPermanentToothLabel below; any other value leaves them as stored.
		int toothSystem = RxSettings.getGN(RxSettings.KEY_GN_REG_TOOTH_ID_SYSTEM, 0);
		boolean visible = false;
		int visibleCnt = 0;

		// Keeps only models of this list's kind and sorts them with ImplantSorter, so row order
		// comes from the sorter rather than from the map's hash order.
		LinkedList<IImplantModel> sortedImplants = new LinkedList<IImplantModel>();
		for (Integer implantId : m_Implants.keySet()) {
			ImplantModel implantModel = m_Implants.get(implantId);
			if (m_ShowFixationPins) {
				if (implantModel.getImplant().isFixationPin()) {
					sortedImplants.add(implantModel);
				}
			} else {
				if (!implantModel.getImplant().isFixationPin()) {
					sortedImplants.add(implantModel);
				}
			}
		}

		ImplantSorter.sortImplantModels(sortedImplants);

		for (IImplantModel sortedImplant : sortedImplants) {
			if (!(sortedImplant instanceof ImplantModel))
				continue;

			implant = (ImplantModel) sortedImplant;
			// Locked implants get gray text on their header and on the child rows that set a text
			// colour below.
			boolean locked = (implant != null && implant.isLocked());
			Color textCol = locked ? Color.GRAY : m_ElementTextColor;

			// Grouped generic crowns are listed below their implant
			if (implant.isGenericCrown() && implant.isGrouped()) {
			} else {

				// Rows collected here become the header's grouped elements; each points back to
				// the header as its parent, and the first is always the implant row itself.
				Vector<ObjectSelectionElement> groupedElements = new Vector<ObjectSelectionElement>();
				ObjectSelectionElement implantHeaderElement = new ObjectSelectionElement(this, m_MaxWidth, m_IsDark);
				implantHeaderElement.showCheckBox(false);
				implantHeaderElement.showColorButton(false);
				implantHeaderElement.showEyeButton(true);

				String implantText = "";
				String implantHeaderText = "";
				String tooltipText = null;
				String impTooltipText = null;
				// The tooth prefix is added only for non-crown models whose plan entry has a
				// nonzero tooth number and a non-null quadrant string, giving headers like
				// "<quadrant>: <product line> : <model>".
				if (!implant.isGenericCrown() && implant.getImplant() != null && implant.getImplant().getImplant() != null && implant.getImplant().getImplant().getToothNumber() != 0) {
					ToothMask tm = new ToothMask(implant.getImplant().getImplant().getToothNumber());
					String tms = tm.makeQuadString(RxSettings.getGN(RxSettings.KEY_GN_REG_TOOTH_ID_SYSTEM, 0));
					if (tms != null)
						implantHeaderText = tms + ": ";
				}

				// Realistic models, or any with a manufacturer, show product line and model in the
				// header and add the manufacturer to the tooltip; others use the generic implant
				// label for both. Row text is the dimensions string plus " - name" when the name
				// is non-empty, e.g. "4.0 x 10" and "A" give "4.0 x 10 - A".
				if (implant.isRealistic() || implant.getManufacturer() != null) {
					implantText = implantText + implant.getDimensionsString();
					comment = implant.getName();
					if ((comment != null) && !comment.isEmpty()) {
						implantText = implantText + " - " + comment;
					}
					model = implant.getModel();

					if (implant.isGenericCrown()) {

						// Generic crowns get the generic crown label between the tooth prefix and
						// the product line.
						implantHeaderText = implantHeaderText + ResImg.L_GENERIC_CROWN + " - ";
						if (toothSystem == 1) {
							model = ToothMask.convertPermanentToothLabel(model, 0);
						}
					}

					implantHeaderText = implantHeaderText + implant.getProductLine() + " : " + model;
					impTooltipText = implant.getManufacturer() + " : " + implantHeaderText;
				} else {
					implantText = implantText + implant.getDimensionsString();
					comment = implant.getName();
					if ((comment != null) && !comment.isEmpty()) {
						implantText = implantText + " - " + comment;
					}
					implantHeaderText = ResImg.L_GENERIC_IMPLANT;
					impTooltipText = implantHeaderText;
				}

				ObjectSelectionElement implantElement = new ObjectSelectionElement(this, m_MaxWidth, m_IsDark);
				implantElement.showPropertiesButton(true);

				// Header and implant row share the plan entry's implant id, which the row
				// callbacks hand to the controller and use to look up m_Implants.
				Integer implantId = new Integer(implant.getImplant().getImplant().getImplantID());
				implantElement.setTextColor(textCol);
				implantElement.createBasicElementPanel(implantId.intValue(), IMPLANT, implantText, implant.getColor());
				implantElement.setParentElement(implantHeaderElement);
				groupedElements.add(implantElement);

				// Each attachment adds two rows: a header row without checkbox or colour button
				// that shows product data and a tooltip, and a detail row with a properties
				// button. Both carry the same id and type code, and the leading two spaces indent
				// them under the implant.
				if (implant.hasAbutment()) {
					String abutmentText = "  ";
					String abutmentHeaderText = "  ";

					AbutmentModel abutment = implant.getAbutmentModel();

					int abutmentId = abutment.getId();

					if (abutment.isRealistic()) {
						abutmentText = abutmentText + abutment.getDimensionsString();

						comment = abutment.getName();
						if ((comment != null) && !comment.isEmpty()) {
							abutmentText = abutmentText + " - " + comment;
						}

						abutmentHeaderText = abutmentHeaderText + abutment.getProductLine() + " : " + abutment.getModel();
						tooltipText = abutment.getManufacturer() + " : " + abutmentHeaderText;
					} else {

						abutmentText = abutmentText + abutment.getDimensionsString();

						comment = abutment.getName();
						if ((comment != null) && !comment.isEmpty()) {
							abutmentText = abutmentText + " - " + comment;
						}

						abutmentHeaderText = abutmentHeaderText + ResImg.L_GENERIC_ABUTMENT;
						tooltipText = abutmentHeaderText;
					}

					ObjectSelectionElement abutmentHeaderElement = new ObjectSelectionElement(this, m_MaxWidth, m_IsDark);
					abutmentHeaderElement.showCheckBox(false);
					abutmentHeaderElement.showColorButton(false);
					abutmentHeaderElement.setTextColor(textCol);
					abutmentHeaderElement.createBasicElementPanel(abutmentId, ABUTMENT, abutmentHeaderText, abutment.getColor());
					abutmentHeaderElement.setTooltipText(tooltipText);
					abutmentHeaderElement.setParentElement(implantHeaderElement);
					groupedElements.add(abutmentHeaderElement);

					ObjectSelectionElement abutmentElement = new ObjectSelectionElement(this, m_MaxWidth, m_IsDark);
					abutmentElement.showPropertiesButton(true);
					abutmentElement.setTextColor(textCol);
					abutmentElement.createBasicElementPanel(abutmentId, ABUTMENT, abutmentText, abutment.getColor());
					abutmentElement.setParentElement(implantHeaderElement);

					groupedElements.add(abutmentElement);
				}
				if (implant.hasSleeve()) {

					SleeveModel sleeve = implant.getSleeveModel();
					String sleeveText = "  " + sleeve.getDimensionsString();

					comment = sleeve.getComment();
					if ((comment != null) && !comment.isEmpty()) {
						sleeveText = sleeveText + " - " + comment;
					}

					int id = sleeve.getId();
					// Sleeve headers read like "  <sleeve label> - <model>".
					String sleeveHeaderText = "  " + ResImg.L_SLEEVE + " - " + sleeve.getModel();

					tooltipText = sleeve.getTooltipText();

					ObjectSelectionElement sleeveHeaderElement = new ObjectSelectionElement(this, m_MaxWidth, m_IsDark);
					sleeveHeaderElement.showCheckBox(false);
					sleeveHeaderElement.showColorButton(false);
					sleeveHeaderElement.setTextColor(textCol);
					sleeveHeaderElement.createBasicElementPanel(id, SLEEVE, sleeveHeaderText, sleeve.getColor());
					sleeveHeaderElement.setTooltipText(tooltipText);
					sleeveHeaderElement.setParentElement(implantHeaderElement);
					groupedElements.add(sleeveHeaderElement);

					ObjectSelectionElement sleeveElement = new ObjectSelectionElement(this, m_MaxWidth, m_IsDark);
					sleeveElement.showPropertiesButton(true);
					// Up and down buttons appear only when the sleeve has offset options; each is
					// then enabled by the matching lower or upper option, and presses reach
					// adjustSleeveOffset through onUpButton and onDownButton.
					if (sleeve.hasOffsetOptions()) {
						sleeveElement.showUpButton(true);
						sleeveElement.showDownButton(true);
					}
					sleeveElement.setTextColor(textCol);
					sleeveElement.createBasicElementPanel(id, SLEEVE, sleeveText, sleeve.getColor());
					sleeveElement.setDownButtonEnabled(sleeve.hasLowerOffsetOptions());
					sleeveElement.setUpButtonEnabled(sleeve.hasUpperOffsetOptions());
					sleeveElement.setParentElement(implantHeaderElement);

					groupedElements.add(sleeveElement);
				}

				if (implant.hasCrown()) {

					ImplantModel crown = implant.getCrownModel();
					String crownText = "  " + (crown.getDimensionsString());
					comment = crown.getName();
					if ((comment != null) && !comment.isEmpty()) {
						crownText = crownText + " - " + comment;
					}

					int crownId = crown.getId();
					model = crown.getModel();
					if (toothSystem == 1) {
						model = ToothMask.convertPermanentToothLabel(model, 0);
					}

					String crownHeaderText = "  " + ResImg.L_CROWN + " : " + crown.getProductLine() + " : " + model;
					tooltipText = crown.getManufacturer() + " : " + crownHeaderText;

					ObjectSelectionElement crownHeaderElement = new ObjectSelectionElement(this, m_MaxWidth, m_IsDark);
					crownHeaderElement.showCheckBox(false);
					crownHeaderElement.showColorButton(false);
					crownHeaderElement.setTextColor(textCol);
					// Crown rows use the crown's own id with the implant type code, so every
					// action on them goes through the implant calls of the controller.
					crownHeaderElement.createBasicElementPanel(crownId, IMPLANT, crownHeaderText, crown.getColor());
					crownHeaderElement.setTooltipText(tooltipText);
					crownHeaderElement.setParentElement(implantHeaderElement);
					groupedElements.add(crownHeaderElement);

					ObjectSelectionElement crownElement = new ObjectSelectionElement(this, m_MaxWidth, m_IsDark);
					crownElement.showPropertiesButton(true);
					crownElement.createBasicElementPanel(crownId, IMPLANT, crownText, crown.getColor());
					crownElement.setParentElement(implantHeaderElement);

					groupedElements.add(crownElement);
				}

				implantHeaderElement.setGroupedElements(groupedElements);
				if (Constant3D.keyOfJawTracking(m_UIKey))
					implantHeaderElement.showVerticalArrowButton(true);

				implantHeaderElement.setTextColor(textCol);

				implantHeaderElement.createBasicElementPanel(implantId.intValue(), IMPLANT, implantHeaderText, implant.getColor());

				// Counts visible implants so the toolbar eye ends selected when at least one is
				// visible, e.g. three hidden and one shown still leaves it selected.
				visible = implant.isVisible();
				implantHeaderElement.setEyeButtonSelected(visible);
				if (visible) {
					visibleCnt++;
				}
				// In jaw-tracking views the arrow shows selected only for data position 2;
				// verticalArrowSelected writes 2 or 1 back, so both directions use the same
				// mapping.
				if (Constant3D.keyOfJawTracking(m_UIKey)) {
					int dataPosition = implant.getDataPosition();
					boolean selected = dataPosition == 2;
					implantHeaderElement.setVerticalArrowButtonSelected(selected);
				}

				implantHeaderElement.setTooltipText(impTooltipText);
				// Bolding uses m_CurrentImplantID as held when this runs; modelChangePerformed
				// calls updateImplants before refreshing that id.
				if (implantId.equals(m_CurrentImplantID)) {
					implantHeaderElement.setBoldText(true);
				}
				// Either collision kind puts the header in alert state; updateAlertState later
				// recomputes this without rebuilding rows.
				if (implant.isImplantCollisionDetected() || implant.isNerveCollisionDetected()) {
					implantHeaderElement.setAlertState(true);
				}
				Vector<ObjectSelectionElement> elements;
				if (m_ElementGroups.containsKey(groupKey)) {
					elements = m_ElementGroups.get(groupKey);
				} else {
					elements = new Vector<ObjectSelectionElement>();
					m_ElementGroups.put(groupKey, elements);
				}

				elements.add(implantHeaderElement);
			}
		}

		// With no implants of this kind visibleCnt stays 0 and the eye is deselected; the rebuilt
		// groups are then handed to updateElements.
		m_ToolElement.setEyeButtonSelected(visibleCnt > 0);
		updateElements(false, false);
	}

	/**
	 * Clicking the current implant deactivates it; clicking any other first turns off cube edit
	 * mode for this view, then activates it, and in centric mode on the explorer view also
	 * reorients to the current overlay model.
	 */
	@Override
	protected void elementSelected(int elementId) {
		int id = elementId;
		if (m_CurrentImplantID != null && m_CurrentImplantID.intValue() == id) {
			m_Controller.deActivateObject();
		} else {

			m_Controller.setCubeEditMode(m_UIKey, false, 1000);

			m_Controller.activateImplant(id);
			if (m_CentricMode && Constant3D.keyOfExplorer(m_UIKey))
				m_Controller.setOrientationAccordingToCurrentOverlayModel(m_UIKey, true);
		}
		// Runs in both branches, so the clicked model is logged whether it was activated or
		// deactivated.
		dumpElement(elementId);
	}

	/**
	 * Logs only when the id is in the cached map and the model has a plan entry; unknown ids log
	 * nothing.
	 */
	private void dumpElement(int elementId) {
		ImplantModel imp = m_Implants.get(elementId);
		if (imp != null && imp.getImplant() != null) {
			// Debug dump current element:
			RxLogWriter.LOG.debug("ImplantObjectBroser: " + imp.toStringShort());
		}
		return;
	}

	/**
	 * In cross-section views, counts checked rows of grouped models, generic crowns and plain
	 * implants, each model in the first category that fits, and sets the toolbar group button from
	 * those counts.
	 */
	@Override
	protected void elementCheckboxSelected(final int id, final boolean selected) {

		if (Constant3D.keyOfCrossSec(m_UIKey) && m_Implants != null) {
			ImplantModel model = m_Implants.get(id);
			if (model != null) {
				if (model.isGrouped()) {
					m_GroupCount = selected ? m_GroupCount + 1 : m_GroupCount - 1;
				} else if (model.isGenericCrown()) {
					m_CrownCount = selected ? m_CrownCount + 1 : m_CrownCount - 1;
				} else if (model.isImplant()) {
					m_ImplantCount = selected ? m_ImplantCount + 1 : m_ImplantCount - 1;
				}
			}
		}
		// Exactly one crown and one implant with nothing grouped enables the button unselected;
		// only grouped items, e.g. two grouped and no others, enables it selected; any other mix,
		// such as one crown and two implants, disables it.
		if (m_CrownCount == 1 && m_ImplantCount == 1 && m_GroupCount == 0) {
			m_ToolElement.setGroupButtonEnabled(true);
			m_ToolElement.setGroupButtonSelected(false);
		} else if ((m_CrownCount + m_ImplantCount == 0) && m_GroupCount > 0) {
			m_ToolElement.setGroupButtonEnabled(true);
			m_ToolElement.setGroupButtonSelected(true);
		} else {
			m_ToolElement.setGroupButtonSelected(false);
			m_ToolElement.setGroupButtonEnabled(false);
		}
		// Checking a row whose id is a cached model also checks every child of the header with
		// that id; unchecking does not cascade.
		if (selected && m_Implants.containsKey(id)) {
			for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) {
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
	 * Updates the toggle state of the elements according to the current implant.
	 */
	protected void updateSelectState() {
		// Toggles only the header whose id equals the current implant; with no current implant
		// every header is untoggled. The group button is disabled without resetting the selection
		// counters.
		for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) {
			Vector<ObjectSelectionElement> elements = entry.getValue();
			for (ObjectSelectionElement obe : elements) {

				if (m_CurrentImplantID != null && obe.getId() == m_CurrentImplantID.intValue()) {
					obe.setToggled(true);
				} else {
					obe.setToggled(false);
				}
			}
		}
		m_ToolElement.setGroupButtonEnabled(false);
	}

	/**
	 * Updates the current collision state.
	 */
	protected void updateAlertState() {
		// Recomputes each header's alert flag from the cached models; headers whose id is not in
		// the map keep their previous state.
		for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) {
			Vector<ObjectSelectionElement> elements = entry.getValue();
			for (ObjectSelectionElement obe : elements) {

				ImplantModel implant = m_Implants.get(obe.getId());
				if (implant != null) {
					if (implant.isImplantCollisionDetected() || implant.isNerveCollisionDetected()) {
						obe.setAlertState(true);
					} else {
						obe.setAlertState(false);
					}
				}
			}
		}
	}

	/**
	 * Deletes every checked child row, batching ids by type code into one controller call per
	 * kind, with crown rows going to the implant batch. Without a license nothing happens; the
	 * toolbar is deselected after each batch sent.
	 */
	@Override
	protected void deleteSelected() {

		if (!acquire3DImplantLicense())
			return;

		Vector<Integer> impIds, abutIds, sleeveIds;

		impIds = new Vector<Integer>();
		abutIds = new Vector<Integer>();
		sleeveIds = new Vector<Integer>();

		for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) {

			Vector<ObjectSelectionElement> elements = entry.getValue();

			for (ObjectSelectionElement obe : elements) {

				for (ObjectSelectionElement obeGrp : obe.getGroupedElements()) {
					if (obeGrp.isCheckboxSelected()) {
						int id = obeGrp.getId();
						int type = obeGrp.getType();
						if (type == ABUTMENT) {
							abutIds.add(new Integer(id));
						} else if (type == IMPLANT) {
							impIds.add(new Integer(id));
						} else if (type == SLEEVE) {
							sleeveIds.add(new Integer(id));
						}
					}
				}
			}
		}

		if (!impIds.isEmpty()) {
			m_Controller.deleteImplantsWithId(impIds);
			m_ToolElement.setSelected(false);
		}

		if (!abutIds.isEmpty()) {
			m_Controller.deleteAbutmentsWithId(abutIds);
			m_ToolElement.setSelected(false);
		}

		if (!sleeveIds.isEmpty()) {
			m_Controller.deleteSleevesWithId(sleeveIds);
			m_ToolElement.setSelected(false);
		}
	}

	/**
	 * Aligns implants whose header has any checked row to the current implant, taking only
	 * positive ids; e.g. checks on implants 4 and 7 with 4 current send ids 4 and 7 with current
	 * id 4. With no current implant or no checked implant an advice message is shown instead.
	 */
	@Override
	protected void alignSelected() {

		if (!acquire3DImplantLicense())
			return;

		Vector<Integer> ids;

		ids = new Vector<Integer>();

		for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) {

			Vector<ObjectSelectionElement> elements = entry.getValue();
			for (ObjectSelectionElement obe : elements) {
				if (obe.isAnyCheckboxSelected()) {
					int id = obe.getId();
					if (id > 0) {
						ids.add(new Integer(id));
					}
				}
			}
		}

		if (!ids.isEmpty() && m_CurrentImplantID != null) {
			if (!ids.isEmpty()) {
				m_Controller.alignImplants(ids, m_CurrentImplantID, false);
				m_ToolElement.setSelected(false);
			}
		} else {

			JOptionPane.showMessageDialog(m_ParentUI.getDialogOwner(), ResImg3D.MSG_IMPLANT_ALIGN_ADVICE, ResImg3D.L_IMPLANT_ALIGNMENT, JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Deletes the single row's object by its type code; a type code other than the three known
	 * ones sends nothing.
	 */
	@Override
	protected void deleteElement(int elementId, int elementType) {

		if (!acquire3DImplantLicense())
			return;

		Vector<Integer> ids = new Vector<Integer>();

		if (elementType == IMPLANT) {
			ids.add(new Integer(elementId));
			m_Controller.deleteImplantsWithId(ids);
		} else if (elementType == ABUTMENT) {
			ids.add(new Integer(elementId));
			m_Controller.deleteAbutmentsWithId(ids);
		} else if (elementType == SLEEVE) {
			ids.add(new Integer(elementId));
			m_Controller.deleteSleevesWithId(ids);
		}

	}

	/**
	 * Any code other than abutment or sleeve, crowns included, is recoloured through the implant
	 * call.
	 */
	@Override
	protected void elementColorChanged(final int elementId, final Color newColor, final int objectType) {

		Vector<Integer> ids = new Vector<Integer>();

		if (objectType == ABUTMENT) {
			ids.add(new Integer(elementId));
			m_Controller.setAbutmentsColor(ids, newColor);
		} else if (objectType == SLEEVE) {
			ids.add(new Integer(elementId));
			m_Controller.setSleeveColor(ids, newColor);
		} else {
			ids.add(new Integer(elementId));
			m_Controller.setImplantsColor(ids, newColor);
		}
	}

	/**
	 * Selected maps to data position 2 and unselected to 1, the same mapping updateImplants reads
	 * back.
	 */
	@Override
	protected void verticalArrowSelected(int elementId, boolean selected) {
		m_Controller.setImplantDataPosition(elementId, selected ? 2 : 1);
	}

	/**
	 * The toolbar eye sends a single id of 0 with a flag that is true for the implant list and
	 * false for the pin list, rather than listing the shown ids.
	 */
	@Override
	protected void eyeSelected(boolean selected) {

		int[] ids;

		ids = new int[] { 0 };

		m_Controller.setImplantVisibility(ids, selected, !m_ShowFixationPins);
	}

	/**
	 * A single row's eye uses the two-argument controller call with just that row's id.
	 */
	@Override
	protected void eyeSelected(int elementId, boolean selected) {

		int[] ids;

		ids = new int[] { elementId };

		m_Controller.setImplantVisibility(ids, selected);
	}

	/**
	 * Sends the ids of all checked implant-typed child rows, crowns included, with the selection
	 * flag to groupImplants; needs the license and sends nothing when none are checked.
	 */
	@Override
	protected void groupSelected(boolean selected) {

		if (!acquire3DImplantLicense())
			return;

		Vector<Integer> impIds;

		impIds = new Vector<Integer>();

		for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) {

			Vector<ObjectSelectionElement> elements = entry.getValue();

			for (ObjectSelectionElement obe : elements) {

				for (ObjectSelectionElement obeGrp : obe.getGroupedElements()) {
					if (obeGrp.isCheckboxSelected()) {

						int elementId = obeGrp.getId();
						if (obeGrp.getType() == IMPLANT) {
							impIds.add(new Integer(elementId));
						}
					}
				}
			}
		}

		if (!impIds.isEmpty()) {
			m_Controller.groupImplants(impIds, selected);
			m_ToolElement.setSelected(false);
		}

	}

	/**
	 * Besides child rows, this also reads each header's own checkbox; no license is requested, and
	 * the toolbar is deselected after each batch sent.
	 */
	@Override
	protected void colorOfSelectedChanged(final Color newColor) {

		Vector<Integer> impIds, abutIds, sleeveIds;

		impIds = new Vector<Integer>();
		abutIds = new Vector<Integer>();
		sleeveIds = new Vector<Integer>();

		for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) {

			Vector<ObjectSelectionElement> elements = entry.getValue();
			for (ObjectSelectionElement obe : elements) {

				if (obe.isCheckboxSelected()) {

					int elementId = obe.getId();
					int type = obe.getType();

					if (type == ABUTMENT) {
						abutIds.add(new Integer(elementId));
					} else if (type == IMPLANT) {
						impIds.add(new Integer(elementId));
					} else if (type == SLEEVE) {
						sleeveIds.add(new Integer(elementId));
					}
				}
				for (ObjectSelectionElement obeGrp : obe.getGroupedElements()) {
					if (obeGrp.isCheckboxSelected()) {

						int elementId = obeGrp.getId();
						int type = obeGrp.getType();

						if (type == ABUTMENT) {
							abutIds.add(new Integer(elementId));
						} else if (type == IMPLANT) {
							impIds.add(new Integer(elementId));
						} else if (type == SLEEVE) {
							sleeveIds.add(new Integer(elementId));
						}
					}
				}
			}
		}

		if (!impIds.isEmpty()) {
			m_Controller.setImplantsColor(impIds, newColor);
			m_ToolElement.setSelected(false);
		}

		if (!abutIds.isEmpty()) {
			m_Controller.setAbutmentsColor(abutIds, newColor);
			m_ToolElement.setSelected(false);
		}

		if (!sleeveIds.isEmpty()) {
			m_Controller.setSleeveColor(sleeveIds, newColor);
			m_ToolElement.setSelected(false);
		}

	}

	/**
	 * The properties dialog is fetched from the parent UI on first use and reused afterwards; the
	 * controller activates by abutment, sleeve or implant id before the matching tab is chosen and
	 * the dialog is shown.
	 */
	@Override
	protected void onElementProperties(int elementId, int type) {

		if (!acquire3DImplantLicense())
			return;

		if (m_ImplantPropDlg == null) {
			m_ImplantPropDlg = m_ParentUI.getImplantPropertiesDialog();
		}
		if (type == ABUTMENT) {
			m_Controller.activateImplantWithAbutment(elementId);
			m_ImplantPropDlg.setAbutmentTabSelected();
		} else if (type == SLEEVE) {
			m_Controller.activateImplantWithSleeve(elementId);
			m_ImplantPropDlg.setSleeveTabSelected();
		} else {
			m_Controller.activateImplant(elementId);
			m_ImplantPropDlg.setSelectedTab(0);
		}
		m_ImplantPropDlg.setVisible(true);

		// Debugging..
		boolean implantTesting = RxProperties.getBoolProperty(RxProperties.KEY_B_IMPLANT_TESTING);
		// With the implant testing property set, logs the plan entry's id and its sleeve details
		// for the clicked id, or that no sleeve was found.
		if (implantTesting) {
			ImplantModel im = this.m_Implants.get(elementId);
			if (im != null) {
				CImplant ci = im.getImplant();
				if (ci != null) {
					RxLogWriter.LOG.debug("\tImplant id: " + ci.getImplantId());
					CSleeve s = ci.getSleeve();
					if (s != null) {
						RxLogWriter.LOG.debug("\tSleeve: " + s.toStringShort());
						RxLogWriter.LOG.debug("\tSleeve attribs: " + s.toStringAttributes());
					} else {
						RxLogWriter.LOG.debug("\tNo sleeves found");
					}
				}
			}
		}
	}

	/**
	 * Up passes false and down passes true to adjustSleeveOffset; both need the license.
	 */
	@Override
	protected void onUpButton(int elementId) {

		if (!acquire3DImplantLicense())
			return;

		m_Controller.adjustSleeveOffset(elementId, false);
	}

	@Override
	protected void onDownButton(int elementId) {

		if (!acquire3DImplantLicense())
			return;

		m_Controller.adjustSleeveOffset(elementId, true);
	}

	/**
	 * Gets only the regular implant models.
	 * 
	 * @param plan The plan model to get the screws from.
	 * @return The models.
	 */
	private HashMap<Integer, ImplantModel> getImplantModels(ImplantPlanModel plan) {

		// Copies the plan's models except surgery screws under their original keys, so pins and
		// implants are both kept and updateImplants splits them later; an empty plan gives an
		// empty map.
		HashMap<Integer, ImplantModel> allImplants;
		HashMap<Integer, ImplantModel> implants;

		allImplants = plan.getImplantModels();
		implants = new HashMap<Integer, ImplantModel>();

		for (Integer key : plan.getImplantModels().keySet()) {
			ImplantModel model = allImplants.get(key);
			if (!model.getImplant().isSurgeryScrew()) {
				implants.put(key, model);
			}
		}
		return implants;
	}

	@Override
	public void modelChangePerformed(ModelChangeEvent event) {

		// Until an action mode event sets the generation state, model events leave the list
		// untouched.
		if (!m_GenerationState) {
			return;
		}

		int id = event.getID();
		String uiKey;
		ImplantPlanModel plan;
		CImplant imp;

		// Full refresh: replace the cache, enable align only with more than one cached model, pins
		// included (2 enables, 1 disables), rebuild rows, then read the current implant and toggle
		// its header.
		if (id == 1 || id == 37) {

			plan = (ImplantPlanModel) event.getSource();

			m_Implants = getImplantModels(plan);

			m_ToolElement.setAlignButtonEnabled(m_Implants.size() > 1);

			updateImplants();

			imp = plan.getCurrentImplant();
			if (imp == null) {
				m_CurrentImplantID = null;
			} else {
				m_CurrentImplantID = new Integer(imp.getImplantId());
			}
			updateSelectState();
		} else if (id == 2 || id == 5) {
			plan = (ImplantPlanModel) event.getSource();
			imp = plan.getCurrentImplant();
			if (imp == null) {
				m_CurrentImplantID = null;
			} else {
				m_CurrentImplantID = new Integer(imp.getImplantId());
			}
			updateSelectState();
		} else if (id == 13 || id == 14) {
			plan = (ImplantPlanModel) event.getSource();
			m_Implants = getImplantModels(plan);
			updateAlertState();
		} else if (id == 29) {
			uiKey = event.getModuleKey();
			if (uiKey.equals(m_UIKey)) {
				plan = (ImplantPlanModel) event.getSource();
				m_Implants = getImplantModels(plan);

				m_ToolElement.setAlignButtonEnabled(m_Implants.size() > 1);

				updateImplants();

				imp = plan.getCurrentImplant();
				if (imp == null) {
					m_CurrentImplantID = null;
				} else {
					m_CurrentImplantID = new Integer(imp.getImplantId());
				}
				updateSelectState();
			}
		}
	}

	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent event) {
		int id = event.getID();
		boolean on = event.on();

		// Id 31 sets the generation state that gates modelChangePerformed, id 93 sets centric
		// mode, and other ids are ignored.
		if (id == 31) {
			m_GenerationState = on;
		} else if (id == 93) {
			m_CentricMode = on;
		}

	}

	/**
	 * Adds nothing to the superclass behaviour.
	 */
	@Override
	public void toolDoubleClicked() {
		super.toolDoubleClicked();
	}

	/**
	 * Returns true without any request when planning is disabled; otherwise asks the application
	 * for feature 104 and, on refusal, warns the user and returns false so the calling action
	 * stops.
	 */
	private boolean acquire3DImplantLicense() {
		if (!m_ImplantEnabled) {
			return true; // No 3D Implant license required when implant planning is disabled
		}
		if (m_Img3dModule.m_App.acquireLicensedFeature(104)) {
			return true; // We reserved a 3D Implant license
		}
		JOptionPane.showMessageDialog(m_ParentUI, ResApp.MSG_MAX_NUM_USERS_REACHED, ResApp.T_CANT_GET_LICENSE, JOptionPane.WARNING_MESSAGE);
		return false; // We didnt reserve a 3D Implant license
	}
}
