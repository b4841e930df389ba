/*
 * Shows the nerves of an implant plan as a selectable list and forwards user actions to the
 * ActionController. The constructor registers for model and mode events; modelChangePerformed
 * replaces m_Nerves from the plan, updateNerves rebuilds one list element per nerve, and
 * updateSelectState toggles the element of the current nerve. Model events are ignored until mode
 * event 31 switches m_GenerationState on. Delete, colour, eye and properties actions read element
 * ids or checkbox state and pass them on to the controller.
 */
package torrotor.ui;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.implant.ImplantPlanModel;
import torrotor.implant.NervePropertiesDlg;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.SplineModel;
import torrotor.res.ResImg3D;

/**
 * Nerve object browser group
 */
public class NerveObjectBrowserGroup extends ObjectSelectionGroup
		implements ModelChangeListener, ActionModeChangeListener {

	private AbstractUI 				m_ParentUI;
	private String					m_UIKey;
	private ActionController		m_Controller;

	/**
	 * Keyed by nerve id; the whole map is replaced by the plan's map on each reload event, never
	 * edited in place.
	 */
	private HashMap<Integer, SplineModel> m_Nerves = new HashMap<Integer, SplineModel>();

	/**
	 * "00.00" pads to two integer digits, so 1.5 shows as 01.50; the compact form shows it as 1.5.
	 */
	private DecimalFormat			m_ValueFormat = new DecimalFormat("00.00");
	private DecimalFormat			m_ValueFormatCompact = new DecimalFormat("0.0");

	private NervePropertiesDlg		m_NervePropDlg;

	/**
	 * Null means no nerve is current; elementSelected and updateSelectState compare element ids
	 * against it.
	 */
	private Integer					m_CurrentNerveID = null;

	/**
	 * State inforamtion: is generation activated? If not, ignore activation events
	 */
	private boolean					m_GenerationState = false;

	/**
	 * Constructor
	 *
	 * @param controller
	 * @param ui
	 * @param uiKey
	 * @param maxWidth
	 * @param dark
	 */
	public NerveObjectBrowserGroup(ActionController controller, AbstractUI ui,
			String uiKey, int maxWidth, boolean dark) {
		super(ui.getDialogOwner(), maxWidth, Color.WHITE, dark);
		m_Controller = controller;
		m_ParentUI = ui;
		m_UIKey = uiKey;

		// Register to the model change listener
		m_Controller.addModelChangeListener(this);
		// Mode events are subscribed under this view's key, while model events are subscribed
		// globally and filtered in modelChangePerformed.
		m_Controller.addModeChangeListener(m_UIKey, this);

		// create properties dialog
		m_NervePropDlg = new NervePropertiesDlg(ui.getDialogOwner(), m_Controller);
	}

	/**
	 * Creates all tool panels
	 */
	@Override
	protected void createToolPanels() {
		// Tool Elements
		m_ToolElement = new ObjectSelectionElement(this, m_MaxWidth);
		// The header element carries the delete and eye buttons that act on checked elements or on
		// all nerves.
		m_ToolElement.showDeleteButton(true);
		m_ToolElement.showEyeButton(true);
		m_ToolElement.createToolPanel(ResImg3D.L_NERVES);
		m_ToolPanel.add(m_ToolElement.getBasePanel());
		m_BasePanel.add(m_ToolPanel);
	}

	/**
	 * Updates nerve elements
	 */
	public void updateNerves() {
		// A fresh groups map is built each time, so elements from the previous list are dropped.
		if(m_Nerves == null) return;
		m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();

		boolean show = false;
		String name = null;

		// groupKey stays null, so every nerve element is put into a single group stored under the
		// null key.
		String groupKey = null;
		for(Integer key : m_Nerves.keySet()) {
			SplineModel nerve = m_Nerves.get(key);

			// Create object selection element
			ObjectSelectionElement element = new ObjectSelectionElement(this, m_MaxWidth);
			String text = "";

			// The length is recalculated before it is formatted; a diameter of 2.0 and length of
			// 12.34 give a label like "<endo root> Ø2.0×12.3mm - name".
			if ( nerve.isEndoNerve() ) {
				nerve.calculateLength();

				// endodontic root
				text = ResImg3D.L_ENDO_ROOT + " \u00d8" + m_ValueFormatCompact.format(nerve.getDiameter_mm())
					+ "\u00d7" + m_ValueFormatCompact.format(nerve.getLength()) + "mm"
					+ " - " + nerve.getName();
			} else {
				// nerve
				text = m_ValueFormat.format(nerve.getDiameter_mm()) + " mm - " +
					nerve.getName();
			}

			element.showPropertiesButton(true);
			element.createBasicElementPanel(key.intValue(), text, nerve.getColor());

			if ( nerve.isCollisionDetected() ) {
				element.setAlertState(true);
			}

			// Add object to the list
			Vector<ObjectSelectionElement> elements;
			if (m_ElementGroups.containsKey(groupKey)) {
				elements = m_ElementGroups.get(groupKey);
			} else {
				elements = new Vector<ObjectSelectionElement>();
				m_ElementGroups.put(groupKey, elements);
			}
			elements.add(element);
		}

		// The rebuilt groups are handed to the superclass for display.
		updateElements(false, false);
	}

	/**
	 * Element selected
	 *
	 * @param objectId
	 */
	@Override
	protected void elementSelected(int objectId) {
		// Clicking the nerve that is already current deactivates it; any other click first turns
		// off cube edit mode for this view, then activates that nerve.
		if (m_CurrentNerveID != null &&
			m_CurrentNerveID.intValue() == objectId) {
			m_Controller.deActivateObject();
		} else {
			m_Controller.setCubeEditMode(m_UIKey, false, 1000);
			m_Controller.activateNerve(objectId);
		}
	}

	/**
	 * Update toggle state
	 */
	protected void updateSelectState() {
		// Each element is toggled only when its id equals the current nerve id; with a null id,
		// every element is untoggled.
		for(Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) {
			// Get group elements
			Vector<ObjectSelectionElement> elements = entry.getValue();

			// Set object selection(toggle) state from current nerve id
			for (ObjectSelectionElement obe : elements) {
				if (m_CurrentNerveID != null && obe.getId() == m_CurrentNerveID.intValue())
					obe.setToggled(true);
				else
					obe.setToggled(false);
			}
		}
	}

	/**
	 * Delete selected nerves
	 */

	@Override
	protected void deleteSelected() {
		// Get selected ids
		Vector<Integer> selectedNerves = new Vector<>();
		// Ids are collected from checked elements in all groups; when none are checked, nothing is
		// deleted and the header selection is kept.
		for(Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) {
			// Get group elements
			Vector<ObjectSelectionElement> elements = entry.getValue();
			for (ObjectSelectionElement obe : elements) {
				if (obe.isCheckboxSelected())
					selectedNerves.add(new Integer(obe.getId()));
			}
		}

		if (!selectedNerves.isEmpty()) {
			// Remove selected
			m_Controller.deleteNerves(selectedNerves);
			m_ToolElement.setSelected(false);
		}
	}

	/**
	 * Delete one spline (nerve)
	 *
	 * @param objectId
	 */
	@Override
	protected void deleteElement(int objectId, int type) {
		// The type argument is not used; nerves are deleted by id alone.
		m_Controller.deleteNerve(objectId);
	}

	/**
	 * Element color changed
	 *
	 * @param objectId
	 * @param newColor
	 * @param type
	 */
	@Override
	protected void elementColorChanged(int objectId, Color newColor, int type) {
		// A single id is wrapped in a vector so the batch colour call can be reused.
		Vector<Integer> selectedNerves = new Vector<Integer>();
		selectedNerves.add(new Integer(objectId));

		m_Controller.setNervesColor(selectedNerves, newColor);
	}

	/**
	 * Eye selected
	 *
	 * @param selected
	 */
	@Override
	protected void eyeSelected(boolean selected) {
		m_Controller.showNerves(selected);
	}

	/**
	 * Color of the selected nerves changed
	 *
	 * @param newColor
	 */
	@Override
	protected void colorOfSelectedChanged(Color newColor) {
		// Get selected ids
		Vector<Integer> selectedNerves = new Vector<>();
		// Uses the same checked-element collection as deleteSelected, and resets the header
		// selection only when something was recoloured.
		for(Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) {
			// Get group elements
			Vector<ObjectSelectionElement> elements = entry.getValue();
			for (ObjectSelectionElement obe : elements) {
				if (obe.isCheckboxSelected())
					selectedNerves.add(new Integer(obe.getId()));
			}
		}

		if (!selectedNerves.isEmpty()) {
			// Set color for all selected
			m_Controller.setNervesColor(selectedNerves, newColor);
			m_ToolElement.setSelected(false);
		}
	}

	@Override
	protected void onElementProperties(int elementId, int type) {
		// The nerve is activated before the dialog loads its values and is shown.
		m_Controller.activateNerve(elementId);
		m_NervePropDlg.setValues();
		m_NervePropDlg.setVisible(true);
	}

	/**
	 * Moving nerves up or down is not supported; both handlers do nothing.
	 */
	@Override
	protected void onUpButton(int elementId) {
	}

	@Override
	protected void onDownButton(int elementId) {
	}

	/**
	 * Model change performed
	 *
	 * @param event
	 */
	@Override
	public void modelChangePerformed(ModelChangeEvent event) {
		// All model events are dropped while generation mode is off.
		if (!m_GenerationState)
			return;

		switch (event.getID()) {
		// Event 29 reloads only when its module key matches this view's key.
		case 29:
			String uiKey = event.getModuleKey();
			if (uiKey.equals(m_UIKey)) {
				ImplantPlanModel plan  = (ImplantPlanModel)event.getSource();
				m_Nerves = plan.getNerves();
				updateNerves();

				SplineModel nerve = plan.getCurrentNerve();
				if(nerve == null) {
					m_CurrentNerveID = null;
				} else {
					m_CurrentNerveID = new Integer(nerve.getId());
				}
				updateSelectState();
			}
			break;

		// Events 10 and 14 reload the list and current id for any module key.
		case 10:
		case 14:
			ImplantPlanModel plan  = (ImplantPlanModel)event.getSource();
			m_Nerves = plan.getNerves();
			updateNerves();

			SplineModel nerve = plan.getCurrentNerve();
			if(nerve == null) {
				m_CurrentNerveID = null;
			} else {
				m_CurrentNerveID = new Integer(nerve.getId());
			}
			updateSelectState();
			break;

		// Events 11 and 5 refresh only the current id and toggle states; the list itself is not
		// rebuilt.
		case 11:
		case 5: {
			// only the current nerve changed
			ImplantPlanModel currentPlan  = (ImplantPlanModel)event.getSource();
			SplineModel currentNerve = currentPlan.getCurrentNerve();
			if(currentNerve == null) {
				m_CurrentNerveID = null;
			} else {
				m_CurrentNerveID = new Integer(currentNerve.getId());
			}
			updateSelectState();
			break;
		}
		}
	}

	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent event) {
		int id = event.getID();
		boolean on = event.on();
		// Mode 18 mirrors its on/off state into the eye button; mode 31 gates model-event
		// handling.
		if(id == 18) {
			m_ToolElement.setEyeButtonSelected(on);
		} else if(id == 31) {
			m_GenerationState = on;
		}
	}

	/**
	 * Tool group double clicked
	 */
	public void toolDoubleClicked() {
		super.toolDoubleClicked();
	}




}
