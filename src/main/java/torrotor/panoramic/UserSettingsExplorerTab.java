/*
 * Builds one tab of the user settings dialog: a group of overlay checkboxes, a separate
 * rotate-around-cross checkbox, and, for the Y, X and Z planes, a slice editor panel with a button
 * that opens one shared grid-size picker. Checkbox changes are folded into the bit mask
 * m_OverlayPrefValues and forwarded to the ActionController through setValue, and
 * setOverlayPrefValues runs the same path in reverse to restore a saved mask. A grid button
 * records its plane key in m_CurrentModule before showing the picker, and the picker's callback
 * setGridSize uses that key to relabel the button and forward the size. Slider events from the
 * slice editors are scaled and sent on as distance or thickness changes.
 */
package torrotor.panoramic;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.UIManager;

import belsatec.ui.GridSelectionDlg;
import belsatec.ui.IComponentValueReceiver;
import belsatec.ui.IGridSizeReceiver;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;

import torrotor.res.ResImg3D;
import torrotor.ui.ObjectSelectionElement;
import torrotor.ui.ObjectSelectionGroup;

import ralradex.tools.RxLogWriter;

public class UserSettingsExplorerTab extends ObjectSelectionGroup implements IGridSizeReceiver, IComponentValueReceiver{
	
	protected JPanel m_TabPanel;
	/**
	 * Bit mask of overlay checkboxes, where bit n belongs to the element with id n. Bits 0 to 7
	 * are set when the element is shown, while bits 8 and 9 are inverted, so a set bit means not
	 * selected.
	 */
	private int m_OverlayPrefValues = 0;
	private ActionController m_Controller;
	private String m_UIKey;
	private Frame m_FrameParent;
	private GridSelectionDlg m_GridDlg;
	
	private UserSettingsDlg m_UserSettingsDlg;
	/**
	 * Plane key ("X", "Y" or "Z") of the grid button that last opened the picker. It stays null
	 * until a button is clicked, and setGridSize calls equals on it, so a grid size must not
	 * arrive before a button has opened the picker.
	 */
	private String m_CurrentModule = null;
	
	private ObjectSelectionElement m_RotateAroundCrossElement;
	
	private JButton m_GridButtonX;
	private JButton m_GridButtonY;
	private JButton m_GridButtonZ;

	
	public UserSettingsExplorerTab(UserSettingsDlg userSettingsDlg, Frame frameParent,ActionController controller,String uiKey){
		super(frameParent, 245,null);
		m_UserSettingsDlg = userSettingsDlg;
		m_Controller = controller;
		m_UIKey = uiKey;
		m_FrameParent = frameParent;
		// Runs last because createGUI already calls into m_UserSettingsDlg and reads m_MaxWidth.
		createGUI();
	}
	
	protected int getHelpCode() {
		return 0;
	}
	
	@Override
	public Color getColumnBackgroudColor(){
		return UIManager.getColor("Panel.background");
	}
	public void createGUI(){
		m_TabPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		
		// Must run before the rotate-around panel below, since it creates
		// m_RotateAroundCrossElement.
		JPanel helpTitlePanel = createShowHideSettings();
		helpTitlePanel.setBorder(BorderFactory.createTitledBorder(ResImg3D.L_OVERLAY_PREFERENCES));
	   
		// An 18-pixel-high spacer under the overlay checkboxes.
		helpTitlePanel.add(Box.createRigidArea(new Dimension(0,18)));
		helpTitlePanel.setAlignmentX(0f);
		
		JPanel yPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		yPanel.add(helpTitlePanel);
		

		// Add rotate around settings
		JPanel rotAroundPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);  
		rotAroundPanel.setBorder(BorderFactory.createTitledBorder(ResImg3D.L_SETTINGS));  
		rotAroundPanel.add(m_RotateAroundCrossElement.getBasePanel());	
		rotAroundPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		rotAroundPanel.add(Box.createVerticalGlue());
		yPanel.add(rotAroundPanel);
		
		m_TabPanel.add(yPanel);
		

		// Add Coronal window settings (Y)
		JPanel sliderSettingsY = this.m_UserSettingsDlg.createPlaneSliceEditorPanel(this,
										ResImg3D.L_CORONAL,
										"Y");

		// Set up grid elements
		m_GridDlg = new GridSelectionDlg(this.m_UserSettingsDlg, this, null, 6, 4, 16);
		JPanel gridPanelY = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

		// The button caption shows the two stored numbers as "[0] x [1]".
		int[]defaultGridSize = m_UserSettingsDlg.getDefaultGridSize("Y");
		m_GridButtonY = new JButton(defaultGridSize[0] + " x " + defaultGridSize[1]);
		m_GridButtonY.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent ev) {
				// Toggle: a click while the picker is open closes it and hides the glass panel;
				// otherwise the click records this plane, shows the glass panel and opens the
				// picker at the button's screen position.
				if(m_GridDlg.isVisible()) {
					m_GridDlg.dispose();
					m_UserSettingsDlg.setGlassPanelVisible(false);
				}
				else {
					m_CurrentModule = "Y";
					m_UserSettingsDlg.setGlassPanelVisible(true);
					m_GridDlg.setLocation(((JButton)ev.getSource()).getLocationOnScreen());
					m_GridDlg.setVisible(true);
				}
			}
		});
		gridPanelY.add(m_GridButtonY);
		
		sliderSettingsY.add(PanelFactory.createFillerY(10));
		sliderSettingsY.add(gridPanelY);
		gridPanelY.setAlignmentX(0.5f);
		sliderSettingsY.setAlignmentX(0.5f);
		
		// All three plane panels get the same fixed 120 by 190 size, so the columns line up.
		LayoutTools.setComponentSize(sliderSettingsY, 120, 190);
		
		// Add Sagittal window settings (X)
		JPanel sliderSettingsX = this.m_UserSettingsDlg.createPlaneSliceEditorPanel(this,
										ResImg3D.L_SAGITTAL,
										"X");
		
		JPanel gridPanelX = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

		defaultGridSize = m_UserSettingsDlg.getDefaultGridSize("X");
		m_GridButtonX = new JButton(defaultGridSize[0] + " x " + defaultGridSize[1]);
		m_GridButtonX.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent ev) {
				// Same toggle as the Y button, but it records "X" as the current plane.
				if(m_GridDlg.isVisible()) {
					m_GridDlg.dispose();
					m_UserSettingsDlg.setGlassPanelVisible(false);
				}
				else {
					m_CurrentModule = "X";
					m_UserSettingsDlg.setGlassPanelVisible(true);
					m_GridDlg.setLocation(((JButton)ev.getSource()).getLocationOnScreen());
					m_GridDlg.setVisible(true);
				}
			}
		});
		gridPanelX.add(m_GridButtonX);
		
		sliderSettingsX.add(PanelFactory.createFillerY(10));
		sliderSettingsX.add(gridPanelX);
		gridPanelX.setAlignmentX(0.5f);
		sliderSettingsX.setAlignmentX(0.5f);
		
		LayoutTools.setComponentSize(sliderSettingsX, 120, 190);

		
		
		// Add Axial window settings (Z)
		JPanel sliderSettingsZ = this.m_UserSettingsDlg.createPlaneSliceEditorPanel(this,
										ResImg3D.L_AXIAL,
										"Z");
		JPanel gridPanelZ = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

		defaultGridSize = m_UserSettingsDlg.getDefaultGridSize("Z");
		m_GridButtonZ = new JButton(defaultGridSize[0] + " x " + defaultGridSize[1]);
		m_GridButtonZ.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent ev) {
				// Same toggle as the Y button, but it records "Z" as the current plane.
				if(m_GridDlg.isVisible()) {
					m_GridDlg.dispose();
					m_UserSettingsDlg.setGlassPanelVisible(false);
				}
				else {
					m_CurrentModule = "Z";
					m_UserSettingsDlg.setGlassPanelVisible(true);
					m_GridDlg.setLocation(((JButton)ev.getSource()).getLocationOnScreen());
					m_GridDlg.setVisible(true);
				}
			}
		});
		gridPanelZ.add(m_GridButtonZ);
		
		sliderSettingsZ.add(PanelFactory.createFillerY(10));
		sliderSettingsZ.add(gridPanelZ);
		gridPanelZ.setAlignmentX(0.5f);
		sliderSettingsZ.setAlignmentX(0.5f);
		
		LayoutTools.setComponentSize(sliderSettingsZ, 120, 190);

		
		// The plane panels go left to right in the order Y, X, Z, and the trailing glue keeps them
		// packed to the left.
		JPanel xPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		
		xPanel.add(sliderSettingsY);
		
		xPanel.add(sliderSettingsX);
		
		xPanel.add(sliderSettingsZ);
		xPanel.add(Box.createHorizontalGlue());
		
		xPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		
		JPanel panelSlicePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);  
		panelSlicePanel.setBorder(BorderFactory.createTitledBorder(ResImg3D.L_SLICE_SETTINGS));  
		panelSlicePanel.add(xPanel);
		panelSlicePanel.add(Box.createVerticalGlue());
		
		m_TabPanel.add(panelSlicePanel);
	}
	
	public JPanel getPanel() {
		return m_TabPanel;
	}
	
	/**
	 * Only closes the picker. Callers that showed the glass panel hide it themselves, as
	 * setGridSize does right after this call.
	 */
	public void disposeGridDialog() {
		if(m_GridDlg.isVisible())
			m_GridDlg.dispose();
	}
	
	/**
	 * Creates eight overlay elements with ids 0 to 7, each with its checkbox first, no color
	 * button and no panel selection. Each id is also the element's bit in m_OverlayPrefValues and
	 * its case in setValue. The rotate element (id 10) gets the same style but is not put into the
	 * group, so the caller places it on its own panel and the loop in setOverlayPrefValues skips
	 * it.
	 */
	private JPanel createShowHideSettings(){
		Vector<ObjectSelectionElement> elements = new Vector<ObjectSelectionElement>();
		// Scales, ruler etc.

		ObjectSelectionElement element = new ObjectSelectionElement(this, m_MaxWidth);
		element.showColorButton(false);
		element.setCheckBoxFirst(true);
		// Drawing can't be selected.
		element.allowPanelSelecting(false);
		element.createBasicElementPanel(0, ResImg3D.L_RULERS,Color.BLACK);
		elements.add(element);
		
		element = new ObjectSelectionElement(this, m_MaxWidth);
		element.showColorButton(false);
		element.setCheckBoxFirst(true);
		// Drawing can't be selected.
		element.allowPanelSelecting(false);
		element.createBasicElementPanel(1, ResImg3D.L_VALUES,Color.BLACK);
		elements.add(element);

		element = new ObjectSelectionElement(this, m_MaxWidth);
		element.showColorButton(false);
		element.setCheckBoxFirst(true);
		// Drawing can't be selected.
		element.allowPanelSelecting(false);
		element.createBasicElementPanel(2, ResImg3D.L_AXIAL_LINE,Color.BLACK);
		elements.add(element);
		
		element = new ObjectSelectionElement(this, m_MaxWidth);
		element.showColorButton(false);
		element.setCheckBoxFirst(true);
		// Drawing can't be selected.
		element.allowPanelSelecting(false);
		element.createBasicElementPanel(3, ResImg3D.L_SECONDARY_AXIAL_LINES,Color.BLACK);
		elements.add(element);
		
		element = new ObjectSelectionElement(this, m_MaxWidth);
		element.showColorButton(false);
		element.setCheckBoxFirst(true);
		// Drawing can't be selected.
		element.allowPanelSelecting(false);
		element.createBasicElementPanel(4, ResImg3D.L_SAGITTAL_LINE,Color.BLACK);
		elements.add(element);
		
		element = new ObjectSelectionElement(this, m_MaxWidth);
		element.showColorButton(false);
		element.setCheckBoxFirst(true);
		// Drawing can't be selected.
		element.allowPanelSelecting(false);
		element.createBasicElementPanel(5, ResImg3D.L_SECONDARY_SAGITTAL_LINES,Color.BLACK);
		elements.add(element);
		
		element = new ObjectSelectionElement(this, m_MaxWidth);
		element.showColorButton(false);
		element.setCheckBoxFirst(true);
		// Drawing can't be selected.
		element.allowPanelSelecting(false);
		element.createBasicElementPanel(6, ResImg3D.L_CORONAL,Color.BLACK);
		elements.add(element);
		
		element = new ObjectSelectionElement(this, m_MaxWidth);
		element.showColorButton(false);
		element.setCheckBoxFirst(true);
		// Drawing can't be selected.
		element.allowPanelSelecting(false);
		element.createBasicElementPanel(7, ResImg3D.L_SECONDARY_CORONAL_LINES,Color.BLACK);
		elements.add(element);
		
		/// Rotate around cross setting, kept outside the overlay element group
		m_RotateAroundCrossElement = new ObjectSelectionElement(this, m_MaxWidth);
		m_RotateAroundCrossElement.showColorButton(false);
		m_RotateAroundCrossElement.setCheckBoxFirst(true);
		// Drawing can't be selected.
		m_RotateAroundCrossElement.allowPanelSelecting(false);
		m_RotateAroundCrossElement.createBasicElementPanel(10, ResImg3D.L_ROTATE_AROUND_CROSS,Color.BLACK);
		
		
		// The map holds exactly one group with the eight overlay elements, and
		// setOverlayPrefValues iterates over this map.
		m_ElementGroups = new HashMap<String,Vector<ObjectSelectionElement>>();
		m_ElementGroups.put("", elements);
    	
		updateElements(false,false);
		return getElementPanel();
	}

	@Override
	protected void elementCheckboxSelected(int elementId, boolean selected) {
		// Example: selecting id 3 on a mask of 0 sets it to 8. Deselecting it ANDs with 0xFFFFF ^
		// 8 = 0xFFFF7, which clears bit 3. Ids 8 and 9 get the opposite treatment, and id 10
		// leaves the mask unchanged because its state is read from the checkbox itself.
		if(elementId<8){
			if(selected){
				m_OverlayPrefValues|=1<<elementId;
			}else{
				m_OverlayPrefValues&=(0xFFFFF^(1<<elementId));
			}
		}else if(elementId < 10){  ///inverted bits: a set bit means the element is not selected
			if(selected){
				m_OverlayPrefValues&=(0xFFFFF^(1<<elementId));
			}else{
				m_OverlayPrefValues|=1<<elementId;
			}
		}
		
		setValue(elementId,selected);
		return;
	}
	
	/**
	 * Maps each element id to a controller call. Ids 0 and 1 act on this tab's m_UIKey. Ids 2 and
	 * 3 act on plane "Z", 4 and 5 on "X", and 6 and 7 on "Y", with the even id toggling the cursor
	 * and the odd id toggling all slices. Id 10 toggles rotate around cross, and any other id does
	 * nothing.
	 */
	private void setValue(int id, boolean selected){
		switch (id) {
			case 0:
				m_Controller.showScale(m_UIKey,selected);
				break;
			case 1:
				m_Controller.showNumbers(m_UIKey,selected);
				break;
			case 2:
				m_Controller.showCursor("Z",selected);
				break;
			case 3:
				m_Controller.showAllSlices("Z",selected);
				break;
			case 4:
				m_Controller.showCursor("X",selected);
				break;
			case 5:
				m_Controller.showAllSlices("X",selected);
				break;
			case 6:
				m_Controller.showCursor("Y",selected);
				break;
			case 7:
				m_Controller.showAllSlices("Y",selected);
				break;
			case 10: 
				m_Controller.rotateAroundCross(selected);
				break;
			default:
				break;
		}
		return;
	}

	/**
	 * These hooks stay empty because the elements hide their color buttons and do not allow panel
	 * selection.
	 */
	@Override
	protected void createToolPanels() {
		return;
	}

	@Override
	protected void elementColorChanged(int elementId, Color newColor,
			int objectType) {
		return;
	}

	@Override
	protected void elementSelected(int elementId) {
		return;
	}

	@Override
	protected void colorOfSelectedChanged(Color newColor) {
		return;
	}
	
	public int getOverlayPrefValues(){
		return m_OverlayPrefValues;
	}
	
	/**
	 * Returns 1 when checked and 0 otherwise, which is the encoding setOverlayPrefValues expects
	 * for rotAroundCross.
	 */
	public int getRotateArountCrossSetting(){
		return m_RotateAroundCrossElement.isCheckboxSelected()?1:0;
	}

	/**
	 * Restores the checkboxes from a mask and sends each value through setValue again, so the
	 * controller matches the boxes. For example, values = 5 (binary 101) checks ids 0 and 2 and
	 * unchecks ids 1 and 3 to 7.
	 */
	public void setOverlayPrefValues(int values, int rotAroundCross) {
		m_OverlayPrefValues = values;
    	
    	Iterator<Entry<String, Vector<ObjectSelectionElement>>> elementgroupsit = m_ElementGroups.entrySet().iterator();
       
        while (elementgroupsit.hasNext()) {
        	Map.Entry<String, Vector<ObjectSelectionElement>> entry = elementgroupsit.next();
        	Vector<ObjectSelectionElement> elements = entry.getValue();
			for(ObjectSelectionElement obe : elements){
				int id = obe.getId();
				if (id < 8){
					// The element counts as selected only if its own bit is set.
					boolean selected = (values & (1<<id)) == (1<<id);
				
					obe.setSelected(selected);
					setValue(id, selected);
				} else if(id < 10) {  ///inverted bits: a set bit means the element is not selected
					boolean selected = (!((values & (1<<id)) == (1<<id)));
					obe.setSelected(selected);
					setValue(id, selected);
				}
			}
        }
        
        // The rotate element is only checked or unchecked here. Unlike the loop above, nothing
        // sends it through setValue.
        m_RotateAroundCrossElement.setSelected((rotAroundCross==1));
	}

	@Override
	public void setGridSize(int x, int y, boolean store) {
		// Calculate focus
		
		if(x > 0) {
			// These values only feed the log line. fy picks the middle row, or the upper of the
			// two middle rows for an even y, and fx = x/2 rounded down. For x = 6 and y = 4: fy =
			// 1, fx = 3, focus = 1*6+3 = 9.
			int fx = 0;
			int fy = 0;
			
			// real height y
			if(y%2 == 0)
				fy = (int)(1.0*y/2.0)-1;
			else
				fy = (int)(1.0*y/2.0);
			
			fx = (int)(1.0*x/2.0);
		
			int focus = fy*x+fx;
			
			// The caption shows y before x, while the controller and the dialog receive x and y in
			// that order.
			if(m_CurrentModule.equals("X"))
				m_GridButtonX.setText(y + " x " + x);
			else if(m_CurrentModule.equals("Y"))
				m_GridButtonY.setText(y + " x " + x);
			else if(m_CurrentModule.equals("Z"))
				m_GridButtonZ.setText(y + " x " + x);
			
			m_Controller.setGridSize(x, y, m_CurrentModule);
			m_UserSettingsDlg.setDefaultGridSize(m_CurrentModule, x, y);
			// Closes the picker and removes the glass panel that the grid button showed.
			disposeGridDialog();
			m_UserSettingsDlg.setGlassPanelVisible(false);
			
			RxLogWriter.LOG.debug("Grid size " + x + " " + y 
					+ " fx " + fx + " fy " + fy + " focus " + focus
					+ " ModuleKey: " + m_CurrentModule);
		}
		else {
			RxLogWriter.LOG.debug("Cancelled");
		}
	}

	@Override
	public void setGlassPanelVisible(boolean visible) {
		// Always hides the glass panel, whatever the value of visible.
		m_UserSettingsDlg.setGlassPanelVisible(false);
	}

	@Override
	public void sliderValueChanged(int sliderId, int value,boolean adjusting, String moduleKey) {
		// Slider units are tenths, so a value of 25 becomes 2.5.
		double dvalue = 0.1 * value;
		
		// Ids 1, 3 and 5 adjust distance, ids 2, 4 and 6 adjust thickness, and any other id is
		// ignored. While the slider is still moving only the controller is updated. Once adjusting
		// is false, the raw integer value is stored as the plane's default.
		if(sliderId == 1 || sliderId == 3 || sliderId == 5) {
			m_Controller.adjustDistance(dvalue, adjusting, moduleKey);
			if(!adjusting) {
				m_UserSettingsDlg.setDefaultDistance(value, moduleKey);
			}
		}
		else if(sliderId == 2 || sliderId == 4 || sliderId == 6) {
			m_Controller.adjustThickness(dvalue, adjusting, moduleKey);
			if(!adjusting) {
				m_UserSettingsDlg.setDefaultThickness(value, moduleKey);
			}
		}
	}
}
