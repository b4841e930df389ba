/*
 * Builds one tab of a user settings dialog. The tab has three parts: a column of overlay
 * checkboxes, three slice editor panels for the modules "CA", "CP" and "CC" (each with a grid size
 * button), and, when implants are enabled, four sliders for implant distances and extension size.
 * A checked or unchecked box updates a bit mask and is forwarded to the ActionController through
 * setValue. setOverlayPrefValues does the reverse, rebuilding every checkbox from a saved mask. A
 * grid button records its module in m_CurrentModule before opening its GridSelectionDlg, and
 * setGridSize reads that field when the dialog reports a choice. Slider values arrive as integer
 * tenths and are scaled by 0.1 before they reach the controller.
 */
package torrotor.implant;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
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

import torrotor.panoramic.ActionController;
import torrotor.panoramic.UserSettingsDlg;
import torrotor.res.ResImg3D;
import torrotor.ui.IconSlider;
import torrotor.ui.ObjectSelectionElement;
import torrotor.ui.ObjectSelectionGroup;

import ralradex.tools.RxLogWriter;

/**
 * Plays three roles: the checkbox group for the overlay elements, the grid size receiver for its
 * three grid dialogs, and the value receiver for the slider panels that UserSettingsDlg builds
 * with this object passed in.
 */
public class UserSettingsImplantsTab extends
		ObjectSelectionGroup implements
		IGridSizeReceiver,
		IComponentValueReceiver {

	protected JPanel m_TabPanel; // the tab panel
	/**
	 * One bit per element id, with ids from 0 to 18. Ids 12, 13, 17 and 18 are stored inverted, so
	 * a set bit means the box is unchecked. The mask starts at 0.
	 */
	private int m_OverlayPrefValues = 0;
	private ActionController m_Controller;

	private String m_UIKey;
	private Frame m_FrameParent;
	private DecimalFormat m_ValueFormat = new DecimalFormat("0.0");

	private IconSlider m_SafetyImpImpSlider;
	private IconSlider m_SafetyImpNerveSlider;
	private IconSlider m_ExtensionLenSlider;

	private IconSlider m_ExtensionDiamSlider;

	private UserSettingsDlg m_UserSettingsDlg;

	private GridSelectionDlg m_PlaneGridDlg;
	private GridSelectionDlg m_PanoramicGridDlg;
	private GridSelectionDlg m_CrossSecGridDlg;

	/**
	 * Holds "CA", "CP" or "CC", set just before a grid dialog is shown. setGridSize uses it to
	 * pick the button label, the controller module and the stored default to update. It stays null
	 * until a grid button is first pressed.
	 */
	private String m_CurrentModule = null;

	private JButton m_GridButtonP;
	private JButton m_GridButtonA;
	private JButton m_GridButtonC;

	/**
	 * Fixed at construction. It picks the layout in createGUI and decides whether the checkboxes
	 * for ids 17 and 18 are created.
	 */
	private boolean m_ImplantEnabled = false;

	/**
	 * Constructor
	 * 
	 * @param frameParent
	 *            the parent frame
	 * @param controller
	 *            the controller
	 * @param uiKey
	 *            the unique key to identify this UI
	 */
	public UserSettingsImplantsTab(UserSettingsDlg userSettingsDlg,
			Frame frameParent, ActionController controller, String uiKey, boolean implantEnabled) {
		super(frameParent, 320, null);

		m_UserSettingsDlg = userSettingsDlg;
		m_Controller = controller;
		m_UIKey = uiKey;
		m_FrameParent = frameParent;
		m_ImplantEnabled = implantEnabled;
		// Must run last, because createGUI reads m_UserSettingsDlg, m_ImplantEnabled and the
		// controller-bound callbacks assigned above.
		createGUI();
	}

	protected int getHelpCode() {
		return 0;
	}

	@Override
	public Color getColumnBackgroudColor() {
		// The checkbox column uses the look-and-feel panel background, so it matches the panels
		// around it.
		return UIManager.getColor("Panel.background");
	}

	/**
	 * Create the GUI
	 */
	public void createGUI() {
		// Horizontal layout: the overlay column sits on the left and the slice settings, with the
		// implant panel when enabled, sit to its right.
		m_TabPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

		// Overlay Preferences
		JPanel showHidePanel = PanelFactory
				.createEmptyPanel(BoxLayout.Y_AXIS);

		showHidePanel.add(Box.createRigidArea(new Dimension(0, 2)));
		// Besides returning the checkbox panel, this call fills m_ElementGroups, which
		// setOverlayPrefValues later iterates.
		showHidePanel.add(createShowHideSettings());
		showHidePanel.setBorder(BorderFactory
				.createTitledBorder(ResImg3D.L_OVERLAY_PREFERENCES));
		showHidePanel.add(Box.createVerticalGlue());
		m_TabPanel.add(showHidePanel);

		// Axial Plane
		JPanel axialPanel = m_UserSettingsDlg.createPlaneSliceEditorPanel(
				this, ResImg3D.L_AXIAL, "CA");

		// Each of the three grid dialogs sends its result back through this object's setGridSize.
		m_PlaneGridDlg = new GridSelectionDlg(m_UserSettingsDlg, this, null, 4,
				4, 16);

		JPanel gridPanelA = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

		// The initial label shows the stored default as first and second value; for example, {2,
		// 3} gives "2 x 3".
		int[] grid = m_UserSettingsDlg.getDefaultGridSize("CA");

		m_GridButtonA = new JButton(grid[0] + " x " + grid[1]);

		m_GridButtonA.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				// The button toggles. A click while the dialog is showing closes it and hides the
				// glass panel. Otherwise "CA" is recorded as the current module before the dialog
				// opens, so setGridSize knows which grid was chosen.
				if (m_PlaneGridDlg.isVisible()) {
					m_PlaneGridDlg.dispose();
					m_UserSettingsDlg.setGlassPanelVisible(false);
				} else {
					m_CurrentModule = "CA";
					m_UserSettingsDlg.setGlassPanelVisible(true);
					// The dialog opens at the button's on-screen position, so it appears next to
					// the control that opened it.
					m_PlaneGridDlg.setLocation(((JButton) e.getSource())
							.getLocationOnScreen());
					m_PlaneGridDlg.setVisible(true);
				}

			}
		});

		gridPanelA.add(m_GridButtonA);

		axialPanel.add(PanelFactory.createFillerY(10));
		axialPanel.add(gridPanelA);

		gridPanelA.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		axialPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);

		LayoutTools.setComponentSize(axialPanel, 120, 190);

		// Panoramic Plane

		JPanel panoramicPanel = m_UserSettingsDlg.createPlaneSliceEditorPanel(
				this, ResImg3D.L_PANORAMIC, "CP");

		m_PanoramicGridDlg = new GridSelectionDlg(m_UserSettingsDlg, this, null,
				3, 4, 16);

		JPanel gridPanelP = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

		grid = m_UserSettingsDlg.getDefaultGridSize("CP");
		m_GridButtonP = new JButton(grid[0] + " x " + grid[1]);

		m_GridButtonP.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Same toggle as the axial button, with "CP" recorded as the module.
				if (m_PanoramicGridDlg.isVisible()) {
					m_PanoramicGridDlg.dispose();
				} else {
					m_CurrentModule = "CP";
					m_UserSettingsDlg.setGlassPanelVisible(true);
					m_PanoramicGridDlg.setLocation(((JButton) e.getSource())
							.getLocationOnScreen());
					m_PanoramicGridDlg.setVisible(true);
				}

			}
		});

		gridPanelP.add(m_GridButtonP);

		panoramicPanel.add(PanelFactory.createFillerY(10));
		panoramicPanel.add(gridPanelP);

		gridPanelP.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		panoramicPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);

		LayoutTools.setComponentSize(panoramicPanel, 120, 190);

		// Cross-Section Panel

		JPanel crossSecPanel = m_UserSettingsDlg.createPlaneSliceEditorPanel(
				this, ResImg3D.L_CROSS_SECTION, "CC");

		m_CrossSecGridDlg = new GridSelectionDlg(m_UserSettingsDlg, this, null,
				11, 7, 16);

		JPanel gridPanelC = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

		grid = m_UserSettingsDlg.getDefaultGridSize("CC");
		m_GridButtonC = new JButton(grid[0] + " x " + grid[1]);

		m_GridButtonC.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				// Same toggle again, with "CC" recorded as the module.
				if (m_CrossSecGridDlg.isVisible()) {
					m_CrossSecGridDlg.dispose();
				} else {
					m_CurrentModule = "CC";
					m_UserSettingsDlg.setGlassPanelVisible(true);
					m_CrossSecGridDlg.setLocation(((JButton) e.getSource())
							.getLocationOnScreen());
					m_CrossSecGridDlg.setVisible(true);
				}

			}
		});

		gridPanelC.add(m_GridButtonC);

		crossSecPanel.add(PanelFactory.createFillerY(10));
		crossSecPanel.add(gridPanelC);

		gridPanelC.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		crossSecPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);

		// The cross-section panel gets 180 pixels of width, while the axial and panoramic panels
		// get 120.
		LayoutTools.setComponentSize(crossSecPanel, 180, 190);

		// With implants enabled, the three slice panels form a titled row stacked above the
		// implant adjustment panel. Otherwise they sit alone in a titled column with vertical glue
		// below.
		if (m_ImplantEnabled) {

			// Slice Settings
			JPanel slicePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			slicePanel.setBorder(BorderFactory
					.createTitledBorder(ResImg3D.L_SLICE_SETTINGS));

			JPanel verticalPanel = PanelFactory
					.createEmptyPanel(BoxLayout.Y_AXIS);
			slicePanel.add(axialPanel);
			slicePanel.add(panoramicPanel);
			slicePanel.add(crossSecPanel);

			verticalPanel.add(slicePanel);
			JPanel implantAdjustPanel = PanelFactory
					.createEmptyPanel(BoxLayout.X_AXIS);
			implantAdjustPanel.add(createImplantAdjustPanel());

			implantAdjustPanel.setBorder(BorderFactory
					.createTitledBorder(ResImg3D.L_IMPLANT_ADJUSTMENTS));
			implantAdjustPanel.add(Box.createHorizontalGlue());

			verticalPanel.add(implantAdjustPanel);

			m_TabPanel.add(verticalPanel);
		} else {

			JPanel slicePanel = PanelFactory
					.createEmptyPanel(BoxLayout.Y_AXIS);
			slicePanel.setBorder(BorderFactory
					.createTitledBorder(ResImg3D.L_SLICE_SETTINGS));

			JPanel xPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			xPanel.add(axialPanel);
			xPanel.add(panoramicPanel);
			xPanel.add(crossSecPanel);
			xPanel.add(Box.createHorizontalGlue());

			xPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);

			slicePanel.add(xPanel);

			slicePanel.add(xPanel);
			slicePanel.add(Box.createVerticalGlue());
			m_TabPanel.add(slicePanel);
		}// end of no implant
	}

	/**
	 * Provide the tab panel
	 * 
	 * @return the panel
	 */
	public JPanel getPanel() {
		return m_TabPanel;
	}

	/**
	 * Dispose all grid dialogs in this panel.
	 */
	public void disposeGridDialog() {

		// Only visible dialogs are disposed. setGridSize calls this after every accepted grid
		// choice.
		if (m_PlaneGridDlg.isVisible()) {
			m_PlaneGridDlg.dispose();
		}

		if (m_PanoramicGridDlg.isVisible()) {
			m_PanoramicGridDlg.dispose();
		}

		if (m_CrossSecGridDlg.isVisible()) {
			m_CrossSecGridDlg.dispose();
		}
	}

	/** Overlay preferences */
	private JPanel createShowHideSettings() {
		// The first argument to each createBasicElementPanel call is the element id. That id is
		// the bit position in m_OverlayPrefValues and the case selected in setValue. Vector order
		// is display order, not id order; for example, 16 follows 0.
		Vector<ObjectSelectionElement> elements = new Vector<ObjectSelectionElement>();

		ObjectSelectionElement element = new ObjectSelectionElement(this,
				m_MaxWidth);
		element.showColorButton(false);
		element.setCheckBoxFirst(true);
		element.allowPanelSelecting(false);
		element.createBasicElementPanel(0, ResImg3D.L_RULERS, Color.BLACK);
		elements.add(element);

		element = new ObjectSelectionElement(this, m_MaxWidth);
		element.showColorButton(false);
		element.setCheckBoxFirst(true);
		element.allowPanelSelecting(false);
		element.createBasicElementPanel(16, ResImg3D.L_RULER_IN_MILLIMETERS,
				Color.BLACK);
		elements.add(element);

		element = new ObjectSelectionElement(this, m_MaxWidth);
		element.showColorButton(false);
		element.setCheckBoxFirst(true);
		element.allowPanelSelecting(false);
		element.createBasicElementPanel(1, ResImg3D.L_VALUES, Color.BLACK);
		elements.add(element);

		element = new ObjectSelectionElement(this, m_MaxWidth);
		element.showColorButton(false);
		element.setCheckBoxFirst(true);
		element.allowPanelSelecting(false);
		element.createBasicElementPanel(2, ResImg3D.L_AXIAL_LINE, Color.BLACK);
		elements.add(element);

		element = new ObjectSelectionElement(this, m_MaxWidth);
		element.showColorButton(false);
		element.setCheckBoxFirst(true);
		element.allowPanelSelecting(false);
		element.createBasicElementPanel(12,
				ResImg3D.L_SECONDARY_AXIAL_LINES, Color.BLACK);
		elements.add(element);

		element = new ObjectSelectionElement(this, m_MaxWidth);
		element.showColorButton(false);
		element.setCheckBoxFirst(true);
		element.allowPanelSelecting(false);
		element.createBasicElementPanel(3, ResImg3D.L_PANORAMIC_LINE,
				Color.BLACK);
		elements.add(element);

		element = new ObjectSelectionElement(this, m_MaxWidth);
		element.showColorButton(false);
		element.setCheckBoxFirst(true);
		element.allowPanelSelecting(false);
		element.createBasicElementPanel(13,
				ResImg3D.L_SECONDARY_PANORAMIC_LINES, Color.BLACK);
		elements.add(element);

		element = new ObjectSelectionElement(this, m_MaxWidth);
		element.showColorButton(false);
		element.setCheckBoxFirst(true);
		element.allowPanelSelecting(false);
		element.createBasicElementPanel(4, ResImg3D.L_PANORAMIC_CONTOUR,
				Color.BLACK);
		elements.add(element);

		element = new ObjectSelectionElement(this, m_MaxWidth);
		element.showColorButton(false);
		element.setCheckBoxFirst(true);
		element.allowPanelSelecting(false);
		element.createBasicElementPanel(14, ResImg3D.L_PANORAMIC_AUTOFOCUS,
				Color.BLACK);
		elements.add(element);

		element = new ObjectSelectionElement(this, m_MaxWidth);
		element.showColorButton(false);
		element.setCheckBoxFirst(true);
		element.allowPanelSelecting(false);
		element.createBasicElementPanel(15,
				ResImg3D.L_PANORAMIC_AUTOFOCUS_LAYERS, Color.BLACK);
		elements.add(element);

		element = new ObjectSelectionElement(this, m_MaxWidth);
		element.showColorButton(false);
		element.setCheckBoxFirst(true);
		element.allowPanelSelecting(false);
		element.createBasicElementPanel(5, ResImg3D.L_CROSS_SECTION_LINES,
				Color.BLACK);
		elements.add(element);

		element = new ObjectSelectionElement(this, m_MaxWidth);
		element.showColorButton(false);
		element.setCheckBoxFirst(true);
		element.allowPanelSelecting(false);
		element.createBasicElementPanel(6,
				ResImg3D.L_SECONDARY_CROSS_SECTION_LINES, Color.BLACK);
		elements.add(element);

		element = new ObjectSelectionElement(this, m_MaxWidth);
		element.showColorButton(false);
		element.setCheckBoxFirst(true);
		element.allowPanelSelecting(false);
		element.createBasicElementPanel(11,
				ResImg3D.L_SHOW_EVERY_FIFTH_SECTION, Color.BLACK);
		elements.add(element);

		element = new ObjectSelectionElement(this, m_MaxWidth);
		element.showColorButton(false);
		element.setCheckBoxFirst(true);
		element.allowPanelSelecting(false);
		element.createBasicElementPanel(10,
				ResImg3D.L_MIRROR_CROSS_SECTIONS, Color.BLACK);
		elements.add(element);

		element = new ObjectSelectionElement(this, m_MaxWidth);
		element.showColorButton(false);
		element.setCheckBoxFirst(true);
		element.allowPanelSelecting(false);
		element.createBasicElementPanel(7, ResImg3D.L_CROSS_SECTION_LABELS,
				Color.BLACK);
		elements.add(element);

		// Ids 17 and 18 exist only when implants are enabled. Otherwise setOverlayPrefValues never
		// sets or pushes them, even if their bits are present.
		if (m_ImplantEnabled) {
			element = new ObjectSelectionElement(this, m_MaxWidth);
			element.showColorButton(false);
			element.setCheckBoxFirst(true);
			element.allowPanelSelecting(false);
			element.createBasicElementPanel(17,
					ResImg3D.L_SHOW_IMPLANT_EXTENSION, Color.BLACK);
			elements.add(element);

			element = new ObjectSelectionElement(this, m_MaxWidth);
			element.showColorButton(false);
			element.setCheckBoxFirst(true);
			element.allowPanelSelecting(false);
			element.createBasicElementPanel(18,
					ResImg3D.L_SHOW_IMPLANT_SAFETY_AREA, Color.BLACK);
			elements.add(element);

		}

		// Replaces any earlier groups with a single group holding every element built above.
		m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();
		m_ElementGroups.put("", elements);

		updateElements(false, false);

		return getElementPanel();
	}

	private JPanel createImplantAdjustPanel() {
		JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		// Shows slider values with one decimal and an "mm" suffix. A multiplier of 1 keeps them
		// unscaled.
		DecimalFormat nf = new DecimalFormat("0.0 mm");
		nf.setMultiplier(1);

		// Safety distance Imp to Imp
		basePanel
				.add(m_UserSettingsDlg
						.createLabelPanel(ResImg3D.L_SAFETY_DISTANCE_IMPLANT_TO_IMPLANT));

		// Stored millimetre values become integer tenths for the slider, and the cast truncates:
		// 2.5 gives 25, and 2.56 also gives 25. The ids 12, 15, 13 and 14 passed in these four
		// calls are the ids that sliderValueChanged matches.
		double value = m_UserSettingsDlg.getSafetyDistanceImplantToImplant();
		basePanel.add(m_UserSettingsDlg.createSliderPanel(this,
				12, null, (int) (value * 10.0), 1,
				100, nf, 0.1, true));

		// Safety distance Imp to Nerv
		basePanel
				.add(m_UserSettingsDlg
						.createLabelPanel(ResImg3D.L_SAFETY_DISTANCE_IMPLANT_TO_NERVE));

		value = m_UserSettingsDlg.getSafetyDistanceImplantToNerve();
		basePanel.add(m_UserSettingsDlg.createSliderPanel(this,
				15, null, (int) (value * 10.0), 1,
				100, nf, 0.1, true));

		// Implant Extension Length
		basePanel
				.add(m_UserSettingsDlg
						.createLabelPanel(ResImg3D.L_IMPLANT_EXTENSION_LENGTH));

		value = m_UserSettingsDlg.getImplantExtensionLength();
		basePanel.add(m_UserSettingsDlg.createSliderPanel(this,
				13, null, (int) (value * 10.0), 100,
				500, nf, 0.1, true));

		// Implant Extension Diameter
		basePanel
				.add(m_UserSettingsDlg
						.createLabelPanel(ResImg3D.L_IMPLANT_EXTENSION_DIAMETER));

		value = m_UserSettingsDlg.getImplantExtensionDiameter();
		basePanel.add(m_UserSettingsDlg.createSliderPanel(this,
				14, null, (int) (value * 10.0), 10,
				200, nf, 0.1, true));

		basePanel.add(Box.createRigidArea(new Dimension(0, 4)));
		return basePanel;
	}

	/*
	 * This method is called if a element checkbox is changed
	 */
	@Override
	protected void elementCheckboxSelected(int elementId, boolean selected) {
		// the secondary slices and implant overlays are stored inverted
		if (elementId != 12
				&& elementId != 13
				&& elementId != 17
				&& elementId != 18) {
			// Ordinary ids set their bit when checked and clear it when unchecked.
			if (selected) {
				m_OverlayPrefValues |= 1 << elementId;
			} else {
				// Shift binds tighter than XOR, so for id 3 the mask is 0xfffff ^ 8 = 0xffff7, and
				// the AND clears only bit 3 among bits 0 to 19.
				m_OverlayPrefValues &= 0xfffff ^ 1 << elementId;
			}
		} else {
			// Ids 12, 13, 17 and 18 are inverted: checking clears the bit and unchecking sets it.
			if (selected) {
				m_OverlayPrefValues &= 0xfffff ^ 1 << elementId;
			} else {
				m_OverlayPrefValues |= 1 << elementId;
			}
		}
		// The controller receives the checkbox state itself, not the stored bit, so the inversion
		// never reaches it.
		setValue(elementId, selected);
	}

	private void setValue(int id, boolean selected) {

		// Maps an element id to one controller call. Most cases pass m_UIKey, but ids 10, 12 and
		// 13 name a fixed module. Ids with no case, such as 8 or 9, do nothing.
		switch (id) {
		case 0:
			m_Controller.showScale(m_UIKey, selected);
			break;
		case 1:
			m_Controller.showNumbers(m_UIKey, selected);
			break;
		case 2:
			m_Controller.showAxialCursor(m_UIKey, selected);
			break;
		case 3:
			m_Controller.showPanoramicCursor(m_UIKey, selected);
			break;
		case 4:
			m_Controller.showPanoramicContour(m_UIKey, selected);
			break;
		case 5:
			m_Controller.showSections(m_UIKey, selected);
			break;
		case 6:
			m_Controller.showAllSections(m_UIKey, selected);
			break;
		case 7:
			// Id 7 passes the opposite of the checkbox state to the controller.
			m_Controller.showOrdinalSectionLabels(m_UIKey, !selected);
			break;
		case 10:
			m_Controller.mirrorView("CC", selected);
			break;
		case 11:
			m_Controller.showEvery5th(m_UIKey, selected);
			break;
		case 12:
			m_Controller.showAllSlices("CA", selected);
			break;
		case 13:
			m_Controller.showAllSlices("CP", selected);
			break;
		case 14:
			m_Controller.showPanoramicAutofocus(m_UIKey, selected);
			break;
		case 15:
			m_Controller.showPanoramicAutofocusLayers(m_UIKey, selected);
			break;
		case 16:
			m_Controller.showRulersInMillimeters(m_UIKey, selected);
			break;

		case 17:
			m_Controller.showImplantExtension(m_UIKey, selected);
			break;
		case 18:
			m_Controller.showImplantSafetyArea(m_UIKey, selected);
			break;
		default:
			break;
		}
	}

	/**
	 * The preference bit values. To calculate a bit value a logical OR must be
	 * used.
	 * 
	 * @return the bit value
	 */
	public int getOverlayPrefValues() {
		// Callers can store this value and later hand it to setOverlayPrefValues to restore the
		// same checkboxes.
		return m_OverlayPrefValues;
	}

	public void setOverlayPrefValues(int values) {
		// The mask is stored unchanged, even bits for ids with no checkbox, and every existing
		// checkbox is then derived from it.
		m_OverlayPrefValues = values;
		
		// now we set all checkboxes according to the bits
		Iterator<Map.Entry<String, Vector<ObjectSelectionElement>>> it = m_ElementGroups
				.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Vector<ObjectSelectionElement>> entry = it.next();
			Vector<ObjectSelectionElement> elements = entry.getValue();
			Iterator<ObjectSelectionElement> ite = elements.iterator();
			while (ite.hasNext()) {
				ObjectSelectionElement obe = ite.next();
				int id = obe.getId();
				boolean selected;
				
				if (id != 12
						&& id != 13
						&& id != 17
						&& id != 18) {
					// Normal ids are checked when their bit is set. With values 9 (binary 1001),
					// ids 0 and 3 are checked and ids 1 and 2 are not.
					selected=(values & 1 << id) == 1 << id;
					obe.setSelected(selected);
				} else {
					// Inverted ids are checked when their bit is clear, so a mask of 0 checks 12,
					// 13, 17 and 18 and unchecks all the others.
					selected=(values & 1 << id) != 1 << id;
					obe.setSelected(selected);
				}
				// Each element also pushes its state to the controller, so restoring a mask
				// reapplies every overlay, not just the changed ones.
				setValue(id, selected);
			}
		}

	}

	/**
	 * The checkboxes are built with their color buttons hidden, so the color callbacks here and
	 * below do nothing.
	 */
	@Override
	protected void colorOfSelectedChanged(Color newColor) {
		// no colors to set
	}

	@Override
	protected void elementColorChanged(int elementId, Color newColor,
			int objectType) {
		// no colors to set

	}

	/**
	 * Panel selecting is turned off on every element, so selection needs no handling.
	 */
	@Override
	protected void elementSelected(int elementId) {
		// nothing to do

	}

	@Override
	protected void createToolPanels() {

	}

	@Override
	public void setGridSize(int x, int y, boolean store) {
		// An x of 0 or less means the dialog was cancelled. That case is only logged, and the
		// dialog and glass panel are left as they are.
		if (x > 0) {
			int fx = 0;
			int fy;

			// Computes the middle cell as a row-major index. For x=4 and y=4: fy=1, fx=2, focus=6.
			// For x=3 and y=5: fy=2, fx=1, focus=7.
			if (y % 2 == 0) {
				fy = (int) (1.0 * y / 2.0) - 1;
			} else {
				fy = (int) (1.0 * y / 2.0);
			}

			fx = (int) (1.0 * x / 2.0);

			// Location of initial focus
			int focus = fy * (x) + fx;

			if (m_CurrentModule.equals("CC")) {
				// The label is built y first, so x=4 and y=3 shows "3 x 4".
				m_GridButtonC.setText(y + " x " + x);
			} else if (m_CurrentModule.equals("CA")) {
				m_GridButtonA.setText(y + " x " + x);
			} else if (m_CurrentModule.equals("CP")) {
				m_GridButtonP.setText(y + " x " + x);
			}

			// The controller applies the grid before it is saved as the module default. Only then
			// are all grid dialogs closed and the glass panel hidden.
			m_Controller.setGridSize(x, y, m_CurrentModule);
			m_UserSettingsDlg.setDefaultGridSize(m_CurrentModule, x, y);

			disposeGridDialog();
			m_UserSettingsDlg.setGlassPanelVisible(false);

		} else {
			RxLogWriter.LOG.debug("Cancelled");
		}
	}

	@Override
	public void setGlassPanelVisible(boolean visible) {
		// Ignores the argument and always passes false, so this receiver can only hide the glass
		// panel.
		m_UserSettingsDlg.setGlassPanelVisible(false);
	}

	@Override
	public void sliderValueChanged(int sliderId, int value,
			boolean adjusting, String moduleKey) {
		// Slider values are tenths, so 25 becomes 2.5 before any controller call.
		double dValue = 0.1 * value;

		// Ids 2 and 10 change slice thickness. The controller gets every value during a drag, but
		// the default is saved, as raw tenths, only once adjusting turns false.
		if (sliderId == 2
				|| sliderId == 10) {
			// thickness of slices has changed
			m_Controller.adjustThickness(dValue, adjusting, moduleKey);

			if (adjusting == false) {
				m_UserSettingsDlg.setDefaultThickness(value, moduleKey);
			}
		} else if (sliderId == 1
				|| sliderId == 9
				|| sliderId == 7) {
			// distance between slices has changed
			m_Controller.adjustDistance(dValue, adjusting, moduleKey);

			if (adjusting == false) {
				m_UserSettingsDlg.setDefaultDistance(value, moduleKey);
			}
		} else if (sliderId == 8) {
			// thickness of panoramic layer
			m_Controller.adjustPanoramaThickness(dValue, adjusting,
					moduleKey);

			if (adjusting == false) {
				m_UserSettingsDlg.setDefaultThickness(value, moduleKey);
			}
		} else if (sliderId == 11) {
			// width of the cross sections
			m_Controller.adjustSectionWidth(moduleKey, dValue,
					adjusting);

			if (adjusting == false) {
				m_UserSettingsDlg.setDefaultWidth(value, moduleKey);
			}
		} else if (sliderId == 12) {
			// The four implant sliders store their scaled value as a local setting on every
			// change, including mid-drag, and then notify the controller with the adjusting flag.
			// Slider ids with no branch here are ignored.
			m_UserSettingsDlg.setLocalSettingValue(
					507,
					dValue);
			m_Controller.setSafetyDistanceImpToImp(dValue, adjusting);
		} else if (sliderId == 15) {
			m_UserSettingsDlg.setLocalSettingValue(
					508,
					dValue);
			m_Controller.setSafetyDistanceImpToNerve(dValue, adjusting);
		} else if (sliderId == 14) {
			m_UserSettingsDlg.setLocalSettingValue(
					510, dValue);
			m_Controller.setExtensionDiameter(dValue, adjusting);
		} else if (sliderId == 13) {
			m_UserSettingsDlg.setLocalSettingValue(
					509, dValue);

			m_Controller.setExtensionLength(dValue, adjusting);
		}
	}
}
