/*
 * Lists the surface overlays of an implant plan in a browser panel and sends the user's actions on
 * that list to the ActionController. The constructor registers the group for model changes and for
 * mode changes under its UI key. Model events arrive only while the generation flag is on. Each
 * one either replaces the overlay map and rebuilds the rows through setSurfaceOverlays, or just
 * moves the highlighted row. The rebuild and the highlight share m_ElementGroups and m_CurrentID,
 * so the rebuild must run first, or the highlight lands on discarded elements. Toolbar and per-row
 * callbacks collect element ids and pass them to controller calls.
 */
package torrotor.ui;

import java.awt.Color;
import java.text.DecimalFormat;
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

import ralradex.types.RxSettings;

import sellemex.types.CSurfaceOverlay;
import sellemex.types_3d.Constant3D;

public class SurfaceOverlayObjectBrowserGroup extends ObjectSelectionGroup
    implements ModelChangeListener, ActionModeChangeListener
{
  private AbstractUI                        m_ParentUI;
  private ActionController                  m_Controller;
  /**
   * Overlays keyed by overlay id, replaced wholesale by the plan's map on reload events. Rows
   * within a group follow this map's iteration order.
   */
  private HashMap<Integer, SurfaceOverlayModel> m_SurfaceOverlays       = new HashMap<Integer, SurfaceOverlayModel>();
  private CSurfaceOverlay                   m_CurrentSurfaceOverlay      = null;
  private DecimalFormat                     m_ValueFormat       = new DecimalFormat("0.0");
  private ImplantPropertiesDlg              m_ImplantPropDlg;
  /**
   * Id of the plan's current overlay, or null when there is none. It drives both the row highlight
   * and the deactivate-on-second-click rule.
   */
  private Integer                           m_CurrentID        = null;
  /**
   * Starts false and is changed only by action-mode event 31. While it is false,
   * modelChangePerformed drops every model event.
   */
  private boolean                           m_GenerationState        = false;
  /**
   * Written by setCentricMode and by action-mode event 93. When true, selecting a row under an
   * explorer key also reorients the view.
   */
  private boolean                           m_CentricMode        = false;

  public SurfaceOverlayObjectBrowserGroup(ActionController controller, AbstractUI ui,  String uiKey, int maxWidth, boolean dark)
  {
    super(ui.getDialogOwner(), uiKey, maxWidth, Color.WHITE, dark);
    m_Controller = controller;
    m_ParentUI = ui;
    m_Controller.addModelChangeListener(this);
    // Mode events are registered under this group's key, while model events are registered for all
    // keys; event 29 filters on the key itself.
    m_Controller.addModeChangeListener(m_UIKey, this);
  }
  public void setCentricMode(boolean mode)
  {
    m_CentricMode  = mode;
  }
  @Override
  protected void createToolPanels()
  {
    m_ToolElement = new ObjectSelectionElement(this, m_MaxWidth, m_IsDark);
    m_ToolElement.showDeleteButton(true);
    m_ToolElement.showEyeButton(true);
    // The lock button is offered for every key except jaw-tracking ones.
    if (!Constant3D.keyOfJawTracking(m_UIKey))
      m_ToolElement.showLockButton(true);
    
    m_ToolElement.createToolPanel(ResImg.L_FITTED_MODELS);
    m_ToolPanel.add(m_ToolElement.getBasePanel());
    m_BasePanel.add(m_ToolPanel);
  }

  public void updateSurfaceOverlays()
  {
    if (m_SurfaceOverlays == null)
      return;
    //clear all ElementGroups
    m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();

    RxSettings.getGN(RxSettings.KEY_GN_REG_TOOTH_ID_SYSTEM, 0);

    SurfaceOverlayModel surfOverlay;
    ObjectSelectionElement element;

    boolean show = false;
    String text;
    String name = null;

    String dentalGroup = ResImg.L_DENTAL_MODELS;
    String guideGroup = ResImg.L_IMPLANT_GUIDES;
    String crownGroup = ResImg.L_CROWNS;

    Color textCol;
    boolean locked = false;
    boolean visible = false;

    int dentalVisibleCnt = 0;
    int guideVisibleCnt = 0;
    int crownVisibleCnt = 0;

    Vector<ObjectSelectionElement> iosElements = new Vector<ObjectSelectionElement>();
    Vector<ObjectSelectionElement> crownElements = new Vector<ObjectSelectionElement>();

    for (Integer key : m_SurfaceOverlays.keySet())
    {
      surfOverlay = m_SurfaceOverlays.get(key);

      // check if scan is marked locked
      locked = surfOverlay.isLocked();
      // Locked overlays get gray text and, further down, panel selecting is disabled for them, so
      // updateSelectState never highlights them.
      textCol = locked ? Color.GRAY : m_ElementTextColor;
      
      // ********* dental model add (locked or not)
      if (surfOverlay.isDentalModel() && surfOverlay.getSurfaceOverlay().belongsToRoot())
      {
        visible = surfOverlay.isVisible();

        element = new ObjectSelectionElement(this, m_MaxWidth, m_IsDark);
        element.showPropertiesButton(true);
        element.showEyeButton(true);
        if (visible)
          dentalVisibleCnt++;

        element.showVerticalArrowButton(true);

        if (locked)
        {
          element.allowPanelSelecting(false);
          element.setLockState(true);
        }

        text = ResImg.L_DENTAL_MODEL + " - " + surfOverlay.getCommentText();
        element.setTextColor(textCol);
        element.createBasicElementPanel(key, text, surfOverlay.getColor());
        
        int dataPosition = surfOverlay.getDataPosition();
        // The arrow shows as selected only for data position 2. verticalArrowSelected writes back
        // 2 or 1, so toggling the arrow round-trips through this check.
        boolean selected = dataPosition == 2;
        
        element.setVerticalArrowButtonSelected(selected);

        element.setEyeButtonSelected(visible);

        iosElements.add(element);
      }
      // ********* add imported crown
      else if (surfOverlay.isImportedCrown())
      {       
        visible = surfOverlay.isVisible();

        element = new ObjectSelectionElement(this, m_MaxWidth, m_IsDark);
        element.showPropertiesButton(true);
        element.showEyeButton(true);
        if (visible)
          crownVisibleCnt++;

        element.showVerticalArrowButton(true);

        if (locked)
        {
          element.allowPanelSelecting(false);
          element.setLockState(true);
        }

        text = ResImg.L_CROWN + " - " + surfOverlay.getCommentText();
        element.setTextColor(textCol);
        element.createBasicElementPanel(key, text, surfOverlay.getColor());
        
        int dataPosition = surfOverlay.getDataPosition();
        boolean selected = dataPosition == 2;
        
        element.setVerticalArrowButtonSelected(selected);

        element.setEyeButtonSelected(visible);

        crownElements.add(element);
      }
    }

    // The toolbar eye is on if at least one listed row is visible. For example, one visible crown
    // plus two hidden dental models gives a sum of 1, so the eye is on.
    if (dentalVisibleCnt + guideVisibleCnt + crownVisibleCnt > 0)
      m_ToolElement.setEyeButtonSelected(true);
    else
      m_ToolElement.setEyeButtonSelected(false);

    // An empty category gets no map entry, so the dental or crown heading is left out rather than
    // shown empty.
    if (!iosElements.isEmpty())
      m_ElementGroups.put(dentalGroup, iosElements);
    if (!crownElements.isEmpty())
      m_ElementGroups.put(crownGroup, crownElements);
    updateElements(false, false);
  }

  protected void updateSelectState()
  {
    for (Map.Entry<String, Vector<ObjectSelectionElement>> entr : m_ElementGroups.entrySet())
    {
      Vector<ObjectSelectionElement> elements = entr.getValue();
      for (ObjectSelectionElement obe2 : elements)
      {
        // A row is highlighted only when it allows panel selection and its id matches the current
        // id. Every other row is explicitly untoggled, which clears any stale highlight.
        if (m_CurrentID != null && obe2.panelSelectingAllowed() && obe2.getId() == m_CurrentID)
          obe2.setToggled(true);
        else
          obe2.setToggled(false);
      }
    }
  }

  @Override
  protected void elementSelected(int elementId)
  {
    // Clicking the row that is already current deactivates it, so a second click acts as a toggle
    // off. Otherwise cube edit mode is switched off before the overlay is activated.
    if (m_CurrentID != null && m_CurrentID == elementId)
      m_Controller.deActivateObject();
    else
    {
      m_Controller.setCubeEditMode(m_UIKey, false, 1000);
      m_Controller.activateSurfaceOverlay(elementId);
      if (m_CentricMode && Constant3D.keyOfExplorer(m_UIKey))
        m_Controller.setOrientationAccordingToCurrentOverlayModel(m_UIKey, true);
    }
  }

  @Override
  protected void elementCheckboxSelected(int id, boolean selected)
  {
    // Only checking propagates to the grouped elements of the matching row. Unchecking a row
    // leaves its grouped elements as they are.
    if (selected && m_SurfaceOverlays != null && m_SurfaceOverlays.containsKey(id))
    {
      // first get element
      for (Map.Entry<String, Vector<ObjectSelectionElement>> entr : m_ElementGroups.entrySet())
      {
        Vector<ObjectSelectionElement> elements = entr.getValue();
        for (ObjectSelectionElement obe : elements)
        {
          if (id == obe.getId())
          {
            // found scanSelectionElement, now select all groupedElements
            for (ObjectSelectionElement obeGrp : obe.getGroupedElements())
              obeGrp.setSelected(selected);
          }
        }
      }
    }
  }

  @Override
  protected void deleteSelected()
  {
    // Only checked main rows are collected here. Grouped elements are ignored, unlike in
    // colorOfSelectedChanged.
    Vector<Integer> ids = new Vector<Integer>();
    //loop through all elements
    for (Map.Entry<String, Vector<ObjectSelectionElement>> entr : m_ElementGroups.entrySet())
    {
      Vector<ObjectSelectionElement> elements = entr.getValue();
      for (ObjectSelectionElement obe : elements)
      {
        // use only main element, not including grouped elements
        if (obe.isCheckboxSelected())
          ids.add(new Integer(obe.getId()));
      }
    }
    // The controller is called, and the toolbar checkbox cleared, only if at least one row was
    // checked.
    if (!ids.isEmpty())
    {
      m_Controller.deleteSurfaceOverlay(ids);
      m_ToolElement.setSelected(false);      
    }    
  }

  @Override
  protected void deleteElement(int elementId, int elementType)
  {
    Vector<Integer> ids = new Vector<Integer>();
    ids.add(new Integer(elementId));
    m_Controller.deleteSurfaceOverlay(ids);
  }

  @Override
  protected void elementColorChanged(int elementId, Color newColor, int objectType)
  {
    Vector<Integer> ids = new Vector<Integer>();
    ids.add(new Integer(elementId));
    m_Controller.setSurfaceOverlayColor(ids, newColor);
  }

  @Override
  protected void eyeSelected(boolean selected)
  {
    // The toolbar-level toggle passes an array holding only id 0, not the listed element ids.
    int[] ids = {0};
    m_Controller.setSurfaceOverlayVisibility(ids, selected);

  }

  @Override
  protected void eyeSelected(int elementId, boolean selected)
  {
    int[] ids = {elementId};
    m_Controller.setSurfaceOverlayVisibility(ids, selected);
  }

  @Override
  protected void verticalArrowSelected(int elementId, boolean selected)
  {
    // Maps the arrow state to data position 2 when selected and 1 otherwise.
    m_Controller.setSurfaceOverlayDataPosition(elementId, selected ? 2 : 1);
  }
  
  @Override
  protected void lockSelected(boolean selected)
  {
    // Collects ids the same way deleteSelected does: checked main rows only. Nothing happens when
    // none are checked.
    Vector<Integer> ids = new Vector<Integer>();
    //loop through all elements
    for (Map.Entry<String, Vector<ObjectSelectionElement>> entr : m_ElementGroups.entrySet())
    {
      Vector<ObjectSelectionElement> elements = entr.getValue();
      for (ObjectSelectionElement obe : elements)
      {
        // use only main element, not including grouped elements
        if (obe.isCheckboxSelected())
          ids.add(new Integer(obe.getId()));
      }
    }
    if (!ids.isEmpty())
    {
      m_Controller.lockSurfaceOverlays(ids);
      m_ToolElement.setSelected(false); 
    }
  }

  @Override
  protected void colorOfSelectedChanged(Color newColor)
  {
    Vector<Integer> ids = new Vector<Integer>();
    //loop through all elements and their grouped elements
    for (Map.Entry<String, Vector<ObjectSelectionElement>> entr : m_ElementGroups.entrySet())
    {
      Vector<ObjectSelectionElement> elements = entr.getValue();
      for (ObjectSelectionElement obe : elements)
      {
        if (obe.isCheckboxSelected())
          ids.add(new Integer(obe.getId()));
        // Grouped elements are checked one by one here, so a checked grouped element gets
        // recoloured even when its main row is unchecked.
        for (ObjectSelectionElement obeGrp : obe.getGroupedElements())
        {
          if (obeGrp.isCheckboxSelected())
            ids.add(new Integer(obeGrp.getId()));
        }
      }
    }
    if (!ids.isEmpty())
    {
      m_Controller.setSurfaceOverlayColor(ids, newColor);
      m_ToolElement.setSelected(false);      
    }
  }

  @Override
  protected void onElementProperties(int elementId, int type)
  {
    // The dialog is fetched once, on first use, and kept for later calls.
    if (m_ImplantPropDlg == null)
      m_ImplantPropDlg = m_ParentUI.getImplantPropertiesDialog();

    // The overlay is activated before the dialog is made visible.
    m_Controller.activateSurfaceOverlay(elementId);
    m_ImplantPropDlg.setVisible(true);
  }

  /**
   * Reordering is not supported for overlays, so the up and down callbacks do nothing.
   */
  @Override
  protected void onUpButton(int elementId)
  {
  }

  @Override
  protected void onDownButton(int elementId)
  {
  }

  @Override
  public void modelChangePerformed(ModelChangeEvent event)
  {
    int id = event.getID();
    // The event id is read before the gate, but nothing acts on it unless the generation flag is
    // set.
    if (!m_GenerationState)
      return;
    switch (id)
    {
      // Events 3, 30 and 31 reload the full overlay map and current overlay from the plan that is
      // the event source, then rebuild.
      case 3:
      case 30:
      case 31:
      {
        ImplantPlanModel plan = (ImplantPlanModel) event.getSource();
        m_SurfaceOverlays = plan.getSurfaceOverlayModels();
        m_CurrentSurfaceOverlay = plan.getCurrentSurfaceOverlay();
        setSurfaceOverlays(m_SurfaceOverlays, m_CurrentSurfaceOverlay);
        break;
      }
      // Events 2 and 5 change only which overlay is current. The rows are kept and only the
      // highlight is recomputed.
      case 2:
      case 5:
      {
        ImplantPlanModel plan = (ImplantPlanModel) event.getSource();
        CSurfaceOverlay surf = plan.getCurrentSurfaceOverlay();
        if (surf == null)
          m_CurrentID = null;
        else
          m_CurrentID = new Integer(surf.getId());
        updateSelectState();
        break;
      }
      case 29:
      {
        String uiKey = event.getModuleKey();
        // Event 29 reloads only when its module key equals this group's key; events for other keys
        // are ignored.
        if (uiKey.equals(m_UIKey))
        {
          ImplantPlanModel plan = (ImplantPlanModel) event.getSource();
          m_SurfaceOverlays = plan.getSurfaceOverlayModels();
          m_CurrentSurfaceOverlay = plan.getCurrentSurfaceOverlay();
          setSurfaceOverlays(m_SurfaceOverlays, m_CurrentSurfaceOverlay);
        }
        break;
      }
    }
  }

  public void setSurfaceOverlays(HashMap<Integer, SurfaceOverlayModel> ioScans, CSurfaceOverlay currentIOScan)
  {
    // The rebuild reads the field m_SurfaceOverlays, which modelChangePerformed assigns just
    // before calling this method. The current id is then set, and the highlight applied to the new
    // rows.
    updateSurfaceOverlays();
    if (currentIOScan == null)
      m_CurrentID = null;
    else
      m_CurrentID = new Integer(currentIOScan.getId());
    updateSelectState();
  }

  @Override
  public void actionModeChangePerformed(ActionModeChangeEvent event)
  {
    int id = event.getID();
    boolean on = event.on();
    // Mode event 31 gates model handling and mode event 93 sets centric mode. Any other mode id is
    // ignored.
    if (id == 31)
      m_GenerationState = on;
    else if (id == 93)
    {
      m_CentricMode  = on;
    }

  }
  @Override
  public void toolDoubleClicked()
  {
    // Delegates unchanged to the base group's double-click handling.
    super.toolDoubleClicked();
  }
}
