/*
 * Shows each ObjectBrowserItem as one ObjectSelectionElement row in a single group stored under a
 * fixed key, plus an optional tool row that acts on all checked rows at once. init stores the list
 * and calls update, which rebuilds every row and gives each one an id equal to its position in the
 * list. The id is also the key into m_ElementIdMap, so each base-class event override can turn a
 * row id back into its item and pass the item's target object to the one listener set with
 * setListener. When no listener is set, most events are dropped. createToolPanels builds the tool
 * row from the flags and header that the constructor stores before it calls createPanel.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Frame;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Array of ObjectSelectionElements, one for each ObjectBrowserItem.
 */
public class ObjectBrowserGroupGeneric extends ObjectSelectionGroup {
	/**
	 * The list passed to init, kept by reference. Changes to it show up only when init runs again.
	 */
	private ArrayList<ObjectBrowserItem> m_Items;
	/**
	 * Maps row id to item. It is rebuilt on every update, with ids starting again at 0.
	 */
	private HashMap<Integer, ObjectBrowserItem> m_ElementIdMap;
	private ObjectBrowserGroupEventListener m_Listener;
	/**
	 * The only key used in m_ElementGroups. When there are no items, no entry is stored under it.
	 */
	private final String m_GroupKey = "KEY";
	/**
	 * True while update rebuilds rows, so elementCheckboxSelected does not pass checkbox callbacks
	 * from that time to the listener. It starts true, so such callbacks are also ignored until the
	 * first init finishes.
	 */
	private boolean m_SystemWork = true;
	private boolean m_showToolElementCheckBox;
	private boolean m_showToolElementColorPicker;
	private boolean m_showToolElementDeleteButton;
	private boolean m_showToolElementEyeButton;
	private boolean m_showToolElementMeasurementButton;
	private String m_toolElementHeader;
	/**
	 * Interface, that must be implemented and assigned to ObjectBrowserGroupGeneric via 'setListener'
	 */
	public interface ObjectBrowserGroupEventListener {
		public void onObjectToggled(Object obj);
		public void onObjectUntoggled(Object obj);
		public void onObjectPropertiesEdited(Object obj);
		public void onObjectsDeleted(ArrayList<Object> obj);
		public void onObjectChecked(Object obj);
		public void onObjectUnChecked(Object obj);
		public void onToolBarDoubleClicked();
		public void onCreateDistanceMeasurement(ArrayList<Object> obj);
		public void onObjectSetInvisible(Object obj);
		public void onObjectSetVisible(Object obj);
		public void onAllObjectsSetInvisible();
		public void onAllObjectsSetVisible();
		public void onObjectColorChanged(Object obj, Color ncolor);
		public void onSliderValueChanged(Object obj,int sliderVal);
	}
/**
 * Constructor
 * @param dialogOwner - owner frame
 * @param maxWidth - width of this element
 * @param backGroundColor - not used, the group is always created without background color
 */
	public ObjectBrowserGroupGeneric(Frame dialogOwner, String toolElementHeader,int maxWidth,Color backGroundColor,boolean isDark,boolean showToolElementCheckBox,boolean showToolElementColorPicker,boolean showToolElementDeleteButton,boolean showToolElementEyeButton,boolean showToolElementMeasurementButton) {
		super(dialogOwner, maxWidth, null, isDark);
		m_showToolElementCheckBox=showToolElementCheckBox;
		m_showToolElementColorPicker=showToolElementColorPicker;
		m_showToolElementDeleteButton=showToolElementDeleteButton;
		m_showToolElementEyeButton=showToolElementEyeButton;
		m_showToolElementMeasurementButton=showToolElementMeasurementButton;
		m_toolElementHeader=toolElementHeader;
		createPanel();
		
	}
	/**
	 * Hides only the tool panel. If the header was null, that panel was never added to the base
	 * panel.
	 */
	public void hideToolPanel()
	{
		m_ToolPanel.setVisible(false);
	}
	/**
	 * Must call this to show elements in this group
	 * @param items - list of objects and their text values that should be shown
	 */
	public void init(ArrayList<ObjectBrowserItem> items,boolean eyeSelected) {
		m_Items = items;
		// The number of checked items decides the measurement button. It is enabled only when
		// exactly two items are checked. For example, one or three checked items leave it
		// disabled.
		int numberOfSelectedItems=0;
		for (ObjectBrowserItem item : items)
		{
			if (item.parameters.isCheckBoxChecked)
			{
				numberOfSelectedItems++;
			}
		}
		if (numberOfSelectedItems==2)
		{
			m_ToolElement.setDistanceMeasurementButtonEnabled(true);
		}
		else
		{
			m_ToolElement.setDistanceMeasurementButtonEnabled(false);
		}
		// Each init clears the measurement button's selected state and sets the tool eye button
		// from the argument before the rows are rebuilt.
		m_ToolElement.setDistanceMeasurementButtonSelected(false);

		m_ToolElement.setEyeButtonSelected(eyeSelected);
		update();
	}
	public List<ObjectBrowserItem> getItems()
	{
		return m_Items;
	}
	/**
	 * Update name of a single object in items
	 * @param item - item whose text should be shown
	 */
	public void updateElement(ObjectBrowserItem item) {
		if (item == null) return;
		// If init has not yet run with a non-empty list, there are no rows and nothing changes.
		if (!m_ElementGroups.containsKey(m_GroupKey)) return;
		// ObjectBrowserItem does not override equals, so rows are matched by item identity. An
		// item that is not in the current list changes no row. The return statement leaves only
		// the lambda for this row, so the scan goes on over the rest.
		m_ElementGroups.get(m_GroupKey).forEach(elem -> {
			if (m_ElementIdMap.get(elem.getId()).equals(item)) {
				elem.setText(item.text);
				elem.setTooltipText(item.text);
				return;
			}
		});
	}
	/**
	 * Set interface for this group. Interface should be implemented outside of this class
	 * @param listener event listener which is called when object is opened,checked,deleted
	 */
	public void setListener(ObjectBrowserGroupEventListener listener) {
		m_Listener = listener;
	}
	/**
	 * Returns object assigned to interface.
	 * @return interface assigned earlier with 'setListener'
	 */
	public ObjectBrowserGroupEventListener getListener() {
		return m_Listener;
	}
	/**
	 * Hidden method for inner use.
	 */
	private void update() {
		m_SystemWork = true;
		// Rows from the earlier build are dropped, not reused.
		m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();
		m_ElementIdMap = new HashMap<Integer, ObjectBrowserItem>();
		Vector<ObjectSelectionElement> elements = new Vector<ObjectSelectionElement>();
		if (m_Items != null) {
			// The counter is both the row id and the map key. For example, the third item in
			// m_Items becomes row id 2.
			int counter = 0;
			for (ObjectBrowserItem item : m_Items) {
				ObjectSelectionElement elem = new ObjectSelectionElement(this, m_MaxWidth, m_IsDark);
				elem.showPropertiesButton(item.parameters.showPropertiesButton);
				elem.allowPanelSelecting(true);
				elem.showCheckBox(item.parameters.showCheckBox);	
				elem.showEyeButton(item.parameters.showEyeIcon);
				elem.showDeleteButton(item.parameters.showDeleteButton);
				elem.showColorButton(item.parameters.showColorPicker);
				elem.setToggleMode(true);
				elem.setSelectedStateRenderingMode(item.parameters.selectedStateRenderingMode);
				elem.setBorderStyle(item.parameters.elementBorderStyle);
				String name = item.text;
				// The slider row is attached as a grouped child of this row before the row's own
				// panel is created, and it is given the same id as its parent row.
				if (item.parameters.slider.show) {
					ObjectSelectionElement sliderElem=new ObjectSelectionElement(this, m_MaxWidth, m_IsDark);
					DecimalFormat decimalFormat=item.parameters.slider.decimalFormat;
					// This changes the item's own DecimalFormat in place. With the default "##0 %"
					// pattern, DecimalFormat would multiply by 100, so a value of 50 would show as
					// "5000 %". With a multiplier of 1 it shows "50 %".
					decimalFormat.setMultiplier(1);
					sliderElem.createImageSliderElementPanel(counter,null,item.parameters.slider.min,item.parameters.slider.max,item.parameters.slider.value,item.parameters.slider.labelWidth,item.parameters.slider.tooltip,decimalFormat,item.parameters.slider.scale);
					sliderElem.setParentElement(elem);
					sliderElem.allowPanelSelecting(false);
					Vector<ObjectSelectionElement> groupedElements=new Vector<ObjectSelectionElement>();
					groupedElements.add(sliderElem);
					elem.setGroupedElements(groupedElements);
				} 
				// Every row is created with blue. The line below replaces that color only when the
				// color picker is shown and a color is set.
				elem.createBasicElementPanel(counter, name, Color.BLUE,item.parameters.isUndefined);
				if (item.parameters.showColorPicker &&item.parameters.elementColor!=null) elem.setElementColor(item.parameters.elementColor);
				// isSelected sets the toggled (highlighted) state, and isCheckBoxChecked sets the
				// checkbox. The eye state is applied only for rows that show the eye icon.
				elem.setToggled(item.parameters.isSelected);
				if (item.parameters.showEyeIcon) elem.setEyeButtonSelected(item.parameters.setEyeButtonSelected);
				elem.setSelected(item.parameters.isCheckBoxChecked);
				elem.isCheckboxSelected();
				elements.add(elem);
				m_ElementIdMap.put(counter, item);
				counter++;
			}
		}
		// With an empty or null list, no group is stored, so updateElement returns early.
		if (!elements.isEmpty()) {
			m_ElementGroups.put(m_GroupKey, elements);
		}
		updateElements(false, false);
		// From here on, checkbox changes made by the user reach the listener.
		m_SystemWork = false;
	}
	@Override
	protected void createToolPanels()
	{
		m_ToolElement = new ObjectSelectionElement(this, m_MaxWidth, m_IsDark);
		m_ToolElement.showCheckBox(m_showToolElementCheckBox);		
		m_ToolElement.showColorButton(m_showToolElementColorPicker);
		m_ToolElement.showDistanceMeasumentButton(m_showToolElementMeasurementButton);
		m_ToolElement.showDeleteButton(m_showToolElementDeleteButton);
		m_ToolElement.showEyeButton(m_showToolElementEyeButton);
		// A null header gives the tool row empty text, and the check below then leaves the tool
		// panel off the base panel.
		m_ToolElement.createToolPanel(m_toolElementHeader==null?"":m_toolElementHeader);
		m_ToolPanel.add(m_ToolElement.getBasePanel());
		if (m_toolElementHeader!=null)m_BasePanel.add(m_ToolPanel);
	}
	@Override
	protected void elementToggled(int elementId, boolean toggled) {
		// Only one row may be toggled at a time. For example, toggling row 1 while row 3 is
		// toggled sets row 3 untoggled, then reports row 1's target to onObjectToggled.
		if (toggled) {
			//Set other elements untoggled - only one element is allowed to be in toggled state
			for (ObjectSelectionElement elem : m_ElementGroups.get(m_GroupKey)) {
				if ((elem.getId() != elementId) &&elem.isToggled()) {
					elem.setToggled(false);
				}
			}
		}
		if (m_Listener != null) {
			if (toggled) {
				m_Listener.onObjectToggled(m_ElementIdMap.get(elementId).target);
			} else {
				m_Listener.onObjectUntoggled(m_ElementIdMap.get(elementId).target);
			}
		}

	}
	@Override
	protected void onElementProperties(int elementId, int type) {
		if (m_Listener != null) {
			m_Listener.onObjectPropertiesEdited(m_ElementIdMap.get(elementId).target);
		}

	}
		/**
		 * Deleting one row wraps its target in a one-element list, so single and bulk deletion
		 * both use onObjectsDeleted.
		 */
		@Override
	protected void deleteElement(int elementId,int elementType) {
		if (m_Listener != null) {
			ArrayList<Object> objs=new ArrayList<Object>();
			objs.add(m_ElementIdMap.get(elementId).target);
			m_Listener.onObjectsDeleted(objs);
		}
	}
	/**
	 * This is the tool row's eye button. It reports a visibility change for all objects, and it
	 * updates the tool eye state only when a listener is set. The per-row eye buttons are left
	 * unchanged.
	 */
	@Override
	protected void eyeSelected(boolean selected) {
		if (m_Listener != null) {
			if (selected)
			{
				m_Listener.onAllObjectsSetVisible();
			}
			else
			{
				m_Listener.onAllObjectsSetInvisible();				
			}
			m_ToolElement.setEyeButtonSelected(selected);
		}
	}
	/**
	 * Collects the targets of checked rows in list order. The listener is called even when the
	 * list is empty. Afterwards the tool checkbox is cleared.
	 */
	@Override
	protected void deleteSelected()
	{
		if (m_Listener != null) {
			ArrayList<Object> objs=new ArrayList<Object>();
			for (ObjectSelectionElement elem : m_ElementGroups.get(m_GroupKey)) {
				if (elem.isCheckboxSelected())
				{
					objs.add(m_ElementIdMap.get(elem.getId()).target);
				}
			}
			m_Listener.onObjectsDeleted(objs);
			m_ToolElement.setSelected(false);
		}	
	}
	@Override
	public void toolDoubleClicked()
	{	
		// The base-class handling runs before the listener is told.
		super.toolDoubleClicked();
		if (m_Listener != null) m_Listener.onToolBarDoubleClicked();
	}
	/**
	 * Collects the checked targets in the same way as deleteSelected. In this class, the
	 * measurement button's enabled state is recomputed only in init, so the list size is not
	 * checked here.
	 */
	@Override
	public void createDistanceMeasurement()
	{	
		if (m_Listener != null) {
			ArrayList<Object> objs=new ArrayList<Object>();
			for (ObjectSelectionElement elem : m_ElementGroups.get(m_GroupKey)) {
				if (elem.isCheckboxSelected())
				{
					objs.add(m_ElementIdMap.get(elem.getId()).target);
				}
			}
			m_Listener.onCreateDistanceMeasurement(objs);
			m_ToolElement.setSelected(false);
		}	
	}
	@Override
	protected void elementCheckboxSelected(int elementId, boolean selected) {
		// Skips callbacks raised while update rebuilds rows.
		if (m_SystemWork) return;
		if (m_Listener != null) {
			if (selected) {
				m_Listener.onObjectChecked(m_ElementIdMap.get(elementId).target);
			} else {
				m_Listener.onObjectUnChecked(m_ElementIdMap.get(elementId).target);
			}
		}

	}

	/**
	 * This is a single row's eye button. Compare the tool-row overload above, which affects all
	 * objects.
	 */
	@Override
	protected void eyeSelected(int elementId, boolean selected) {
		if (m_Listener != null) {
			if (selected) {
				m_Listener.onObjectSetVisible(m_ElementIdMap.get(elementId).target);
			} else {
				m_Listener.onObjectSetInvisible(m_ElementIdMap.get(elementId).target);
			}
		}

	}
	@Override
	protected void elementColorChanged(int elementId, Color newColor,int objectType)
	{
		if (m_Listener != null) m_Listener.onObjectColorChanged(m_ElementIdMap.get(elementId).target,newColor);
	}
	/**
	 * Each checked row goes through elementColorChanged with object type -1, so the listener gets
	 * one onObjectColorChanged call per checked row. The tool checkbox is cleared even when no
	 * listener is set.
	 */
	@Override
	protected void colorOfSelectedChanged(Color newColor)
	{
		ArrayList<ObjectBrowserItem> objs=new ArrayList<ObjectBrowserItem>();
		for (ObjectSelectionElement elem : m_ElementGroups.get(m_GroupKey)) {
			if (elem.isCheckboxSelected())
			{
				elementColorChanged(elem.getId(), newColor,-1);
			}
		}
		m_ToolElement.setSelected(false);
	}

	@Override
	protected void sliderValueChanged(int elementId,int val)
	{
		// The slider value is passed on as the raw int from the slider.
		if (m_Listener != null) m_Listener.onSliderValueChanged(m_ElementIdMap.get(elementId).target,val);
	}

	/**
	 * Describes single object and all the parameters that define its behavior
	 */
	public class ObjectBrowserItem {
		/**
		 * Reference to data object
		 */
		public final Object target;
		/**
		 * Text that is shown for this entry in the list of objects
		 */
		public String text;
		/**
		 * Parameters that define this entry in the list
		 */
		public final ObjectBrowerItemParameters parameters = new ObjectBrowerItemParameters();

		/**
		 * 
		 * @param targetObject - reference to data object
		 * @param textToShow - Text that should be shown for this item
		 */
		public ObjectBrowserItem(Object targetObject, String textToShow) {
			// ObjectBrowserItem is an inner class and not static, so it needs an enclosing group
			// instance to create it (group.new ObjectBrowserItem(...)). The target is passed back
			// unchanged in every listener callback, and text is read by update and updateElement.
			target = targetObject;
			text = textToShow;
		}
		/**
		 * Defines if Eye-icon (visibility toggle) will be shown next to this element
		 * @param value - true to show element otherwise no
		 */
		public void showEyeIcon(boolean value) {
			parameters.showEyeIcon = value;
		}
		/**
		 * Defines if Properties-button (opens properties dialog) will be shown next to this element
		 * @param value - true to show element otherwise no
		 */
		public void showPropertiesButton(boolean value) {
			parameters.showPropertiesButton = value;
		}
	}
	/**
	 * Describes parameters that define 'ObjectBrowserItem' behavior. 
	 */
	public class ObjectBrowerItemParameters {
		public class SliderParameters {
			public boolean show=false;
			/**
			 * With the defaults, a slider runs from 0 to 100, starts at 50, and shows "50 %".
			 */
			public int max=100,min=0;
			public DecimalFormat decimalFormat=new DecimalFormat("##0 %");
			public double scale=1.0;
			public int value=50;
			public String tooltip="";
			public int labelWidth=40;
			
		}
		/**
		 * By default a row shows the eye, checkbox and properties buttons and hides the delete and
		 * color buttons. It starts neither toggled nor checked.
		 */
		public boolean showEyeIcon = true, showCheckBox = true,showDeleteButton=false,showColorPicker=false,isUndefined=false,isSelected=false,showPropertiesButton=true,isCheckBoxChecked=false;
		/**
		 * Used only when showColorPicker is true.
		 */
		public Color elementColor=Color.RED;
		public final SliderParameters slider=new SliderParameters();
		public ObjectSelectionElement.SelectedStateRenderingMode selectedStateRenderingMode=ObjectSelectionElement.SelectedStateRenderingMode.BACKGROUND;
		public ObjectSelectionElement.ElementBorderStyle elementBorderStyle=ObjectSelectionElement.ElementBorderStyle.NONE;
		
		/**
		 * Applied only when showEyeIcon is true.
		 */
		public boolean setEyeButtonSelected=true;
	}
}
