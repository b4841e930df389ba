/*
 * Builds a browser list of surgical-guide surface overlays and turns user actions on its rows into
 * calls on the ActionController. Model change events from the controller refresh the cached
 * overlay map and the current overlay id, but only while generation mode is on; mode change events
 * switch generation mode and centric mode. updateSurfaceOverlays rebuilds the rows from the cached
 * map, and updateSelectState then marks the row whose id equals m_CurrentID. Row callbacks for
 * selection, visibility, data position, color and deletion send ids to the controller rather than
 * editing the cached map.
 */
package torrotor.ui;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import belsatec.implant.ImplantPropertiesDlg;
import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.implant.ImplantPlanModel;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.panoramic.ActionController;

import sellemex.types.CSurfaceOverlay;
import sellemex.types_3d.Constant3D;

/**
 * This class distributes and manages the GUI elements for the implant guide
 * positions
 * <p>
 * 
 * 
 */
public class GuideObjectBrowserGroup extends ObjectSelectionGroup implements ModelChangeListener, ActionModeChangeListener
{
	private AbstractUI m_ParentUI;

	private ActionController m_Controller;

	/**
	 * Overlay models keyed by overlay id, replaced as a whole by model events and read by
	 * updateSurfaceOverlays, which keeps only surgi guides.
	 */
	private HashMap<Integer, SurfaceOverlayModel> m_SurfaceOverlays = new HashMap<Integer, SurfaceOverlayModel>();
	
	private CSurfaceOverlay m_CurrentSurfaceOverlay = null;

	private DecimalFormat m_ValueFormat = new DecimalFormat("0.0");

	private ImplantPropertiesDlg m_ImplantPropDlg;

	/** id of currently selected element */
	private Integer m_CurrentID = null;

	/** States of modes */
	private boolean m_GenerationState = false;

	/**
	 * Set through setCentricMode or by mode event 93; when true, selecting a row in an explorer
	 * view also reorients the view to that overlay.
	 */
	private boolean m_CentricMode = false;

	public GuideObjectBrowserGroup(ActionController controller, AbstractUI ui,
			String uiKey, int maxWidth, boolean isDarkGroup)
	{
		super(ui.getDialogOwner(), uiKey, maxWidth, Color.WHITE, isDarkGroup);
		m_Controller = controller;
		m_ParentUI = ui;
		// Registering in the constructor means events arrive from construction on; mode events are
		// registered under this group's m_UIKey.
		m_Controller.addModelChangeListener(this);
		m_Controller.addModeChangeListener(m_UIKey, this);
	}

	public void setCentricMode(boolean centric)
	{
		m_CentricMode = centric;
	}

	@Override
	protected void createToolPanels()
	{
		m_ToolElement = new ObjectSelectionElement(this, m_MaxWidth);
		m_ToolElement.showDeleteButton(true);
		m_ToolElement.showEyeButton(true);
		m_ToolElement.createToolPanel(ResImg.L_IMPLANT_GUIDES);
		m_ToolPanel.add(m_ToolElement.getBasePanel());
		m_BasePanel.add(m_ToolPanel);
	}

	public void updateSurfaceOverlays()
	{

		if (m_SurfaceOverlays == null) 
		{
			return;
		}

		m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();

		final String guideGroup = ResImg.L_IMPLANT_GUIDES;

		Vector<ObjectSelectionElement> guideElements = new Vector<ObjectSelectionElement>();

		// locked is never reset, so every guide row is built with panel selecting disabled and the
		// lock state shown.
		boolean locked = true;
		boolean bOn = false;
		int guideVisibleCnt = 0;

		for (Integer key : m_SurfaceOverlays.keySet()) 
		{

			SurfaceOverlayModel surfOverlay = m_SurfaceOverlays.get(key);

			// Overlays that are not surgi guides get no row.
			if (surfOverlay.isSurgiGuide())
			{
				
				bOn = surfOverlay.isVisible();
				
				ObjectSelectionElement element = new ObjectSelectionElement(this, m_MaxWidth);
				element.showPropertiesButton(true);
				element.showEyeButton(true);
				
				if (bOn)
					guideVisibleCnt++;

				element.showVerticalArrowButton(true);

				if (locked)
				{
					element.allowPanelSelecting(false);
					element.setLockState(true);
				}

				String text = surfOverlay.getCommentText();
				element.createBasicElementPanel(key.intValue(), text, surfOverlay.getColor());

				// data position 2 = on top of data, shown as arrow up
				int dataPos = surfOverlay.getDataPosition();
				boolean bUp = dataPos == 2;

				element.setVerticalArrowButtonSelected(bUp);

				element.setEyeButtonSelected(bOn);


				guideElements.add(element);

			}
			
			// This runs inside the loop, so the tool eye ends up set by the visible count after
			// the last key; with an empty map it is left unchanged.
			if (guideVisibleCnt > 0)
				m_ToolElement.setEyeButtonSelected(true);
			else
				m_ToolElement.setEyeButtonSelected(false);

			


			if (!guideElements.isEmpty()) 
			{
				// Rows are ordered by descending id, so ids 3, 7, 5 come out as 7, 5, 3; the same
				// vector is stored under the guide group key.
				Collections.sort(guideElements, new Comparator<ObjectSelectionElement>()
				{
					public int compare(ObjectSelectionElement o1, ObjectSelectionElement o2)
					{
						double v1 = o1.getId();
						double v2 = o2.getId();

						if (v1 < v2) 
						{
							return 1;
						} else if (v1 > v2) 
						{
							return -1;
						} else 
						{
							return 0;
						}
					}
				});
				m_ElementGroups.put(guideGroup, guideElements);
			}
		}

		updateElements(false, false);
	}

	/*
	 * updates the selected states of all shell elements according to
	 * CurrentID
	 */
	protected void updateSelectState()
	{

		for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) 
		{
			Vector<ObjectSelectionElement> elements = entry.getValue();
			for (ObjectSelectionElement obe : elements) {
				// The null check comes first so m_CurrentID is never unboxed when nothing is
				// current; a row is marked only if it allows panel selecting and its id matches.
				if (m_CurrentID != null && obe.panelSelectingAllowed() && obe.getId() == m_CurrentID.intValue() ) {
					obe.setToggled(true);
				}else{
					obe.setToggled(false);
				}
			}
		}
	}

	
	protected void elementSelected(int id)
	{
		// Clicking the row that is already current deactivates it instead of activating it again.
		if (m_CurrentID != null && m_CurrentID.intValue() == id) 
		{
			m_Controller.deActivateObject();
		} 
		else 
		{
			m_Controller.setCubeEditMode(m_UIKey, false, 1000);
			m_Controller.activateSurfaceOverlay(id);
			if (m_CentricMode && Constant3D.keyOfExplorer(m_UIKey))
				m_Controller.setOrientationAccordingToCurrentOverlayModel(m_UIKey, true);
		}
	}

	protected void elementCheckboxSelected(int id, boolean selected)
	{
		// Only checking propagates to the row's grouped elements; unchecking, or an id missing
		// from the cached map, does nothing.
		if (selected && m_SurfaceOverlays != null && m_SurfaceOverlays.containsKey(Integer.valueOf(id))) 
		{

			for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) 
			{
				Vector<ObjectSelectionElement> elements = entry.getValue();
				for (ObjectSelectionElement obe : elements)
				{
					if (id == obe.getId()) 
					{
						Vector<ObjectSelectionElement> shellElements = obe.getGroupedElements();
						for (ObjectSelectionElement obeGrp : shellElements)
						{
							obeGrp.setSelected(selected);
						}
					}
				}
			}
		}
	}

	protected void deleteSelected()
	{
		Vector<Integer> ids = new Vector<Integer>();

		for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) 
		{

			Vector<ObjectSelectionElement> elements = entry.getValue();

			for (ObjectSelectionElement obe : elements)
			{
				// Only top-level rows are collected here, unlike colorOfSelectedChanged, which
				// also collects grouped elements.
				if (obe.isCheckboxSelected())
					ids.add(Integer.valueOf(obe.getId()));
			}
		}

		// With nothing checked, no delete is sent and the tool's selection stays as it is.
		if (!ids.isEmpty()) 
		{
			m_Controller.deleteSurfaceOverlay(ids);
			m_ToolElement.setSelected(false);
		}
	}

	protected void deleteElement(int id, int objectType)
	{
		Vector<Integer> ids = new Vector<Integer>();
		ids.add(Integer.valueOf(id));
		m_Controller.deleteSurfaceOverlay(ids);
	}

	protected void elementColorChanged(int id, Color color, int objectType)
	{
		Vector<Integer> ids = new Vector<Integer>();
		ids.add(Integer.valueOf(id));
		m_Controller.setSurfaceOverlayColor(ids, color);
	}

	@Override
	protected void eyeSelected(boolean selected)
	{

		// The group-wide eye sends a single fixed id of 0 rather than the ids of the guide rows.
		int[] id = { 0 };

		m_Controller.setImplantGuideVisibility(id, selected);
	}

	protected void eyeSelected(int id, boolean selected)
	{
		int[] ids = { id };
		m_Controller.setImplantGuideVisibility(ids, selected);
	}

	protected void verticalArrowSelected(int id, boolean selected)
	{
		// Position 2 puts the overlay on top of the data, the same value updateSurfaceOverlays
		// tests to show the arrow as up; an unselected arrow sends 1.
		int pos = selected ? 2
				: 1;
		m_Controller.setSurfaceOverlayDataPosition(id, pos);
	}

	@Override
	protected void lockSelected(boolean selected)
	{

	}

	protected void colorOfSelectedChanged(Color color)
	{
		Vector<Integer> ids = new Vector<Integer>();

		for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet())
		{
			Vector<ObjectSelectionElement> elements = entry.getValue();

			for (ObjectSelectionElement obe : elements) 
			{
				if (obe.isCheckboxSelected())
					ids.add(Integer.valueOf(obe.getId()));

				Vector<ObjectSelectionElement> groupElements = obe
						.getGroupedElements();
				for (ObjectSelectionElement obeGrp : groupElements)
					if (obeGrp.isCheckboxSelected())
						ids.add(Integer.valueOf(obeGrp.getId()));
			}
		}
		if (!ids.isEmpty()) 
		{
			m_Controller.setSurfaceOverlayColor(ids, color);
			m_ToolElement.setSelected(false);
		}
	}

	/*
	 * this method is called, when the properties icon is clicked at an element
	 */
	@Override
	protected void onElementProperties(int id, int objectType)
	{

		// The dialog is fetched from the parent UI once and reused; the overlay is activated
		// before showing so it is current when the dialog opens.
		if (m_ImplantPropDlg == null)
			m_ImplantPropDlg = m_ParentUI.getImplantPropertiesDialog();

		m_Controller.activateSurfaceOverlay(id);
		m_ImplantPropDlg.setVisible(true);
	}


	protected void onUpButton(int id){}

	protected void onDownButton(int id){}

	@Override
	public void modelChangePerformed(ModelChangeEvent event)
	{

		int eventId = event.getID();

		// Events are dropped while generation mode is off, so the rows can stay stale until a
		// later event arrives with the mode on.
		if (!m_GenerationState)
			return;

		switch (eventId) 
		{
		// Full reload: the cached map and current overlay are taken from the plan, then the rows
		// are rebuilt.
		case 3:
		case 31:
			ImplantPlanModel plan = (ImplantPlanModel) event.getSource();
			m_SurfaceOverlays = plan.getSurfaceOverlayModels();
			m_CurrentSurfaceOverlay = plan.getCurrentSurfaceOverlay();
			setSurfaceOverlays(m_SurfaceOverlays, m_CurrentSurfaceOverlay);
			break;
		// Only the current overlay changed, so the rows are kept and just the selection marks are
		// redone.
		case 2:
		case 5:

			plan = (ImplantPlanModel) event.getSource();
			CSurfaceOverlay surf = plan.getCurrentSurfaceOverlay();
			if (surf == null) 
			{
				m_CurrentID = null;
			} 
			else 
			{
				m_CurrentID = new Integer(surf.getId());
			}
			updateSelectState();
			break;
		case 29:

			String key = event.getModuleKey();

			// Reloads only for events aimed at this group's module key.
			if (key.equals(m_UIKey))
			{
				plan = (ImplantPlanModel) event.getSource();
				m_SurfaceOverlays = plan.getSurfaceOverlayModels();
				m_CurrentSurfaceOverlay = plan.getCurrentSurfaceOverlay();
				setSurfaceOverlays(m_SurfaceOverlays, m_CurrentSurfaceOverlay);
			}

			break;
		}

	}

	public void setSurfaceOverlays(HashMap<Integer, SurfaceOverlayModel> ioScans, CSurfaceOverlay currentIOScan)
	{
		// The ioScans argument is not read; rows come from m_SurfaceOverlays, so callers must
		// store the map in that field first, as modelChangePerformed does.
		updateSurfaceOverlays();
		if (currentIOScan == null) 
		{
			m_CurrentID = null;
		} 
		else 
		{
			m_CurrentID = new Integer(currentIOScan.getId());
		}
		updateSelectState();
	}

	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent event)
	{

		int id = event.getID();
		boolean on = event.on();

		switch (id)
		{
		// Mode 31 gates modelChangePerformed and mode 93 sets centric mode; any other id is
		// ignored.
		case 31:
			m_GenerationState = on;
			break;
		case 93:
			m_CentricMode = on;
		}
	}

	@Override
	public void toolDoubleClicked()
	{
		super.toolDoubleClicked();

	}

}
