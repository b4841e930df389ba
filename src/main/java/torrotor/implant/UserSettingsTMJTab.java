/*
 * Builds a settings tab with two areas: checkboxes that show or hide overlay elements, and two
 * slice editor panels for the "PAR" and "CR" keys, each with a button that sets its grid size.
 * Each checkbox change updates the bitmask m_OverlayPrefValues and is passed on to the
 * ActionController; setOverlayPrefValues does the reverse, setting every checkbox and controller
 * state from a stored mask. A grid button opens a GridSelectionDlg, which calls back setGridSize;
 * the size is then applied to a pair of keys and saved as the default. Slider callbacks scale
 * their integer value by 0.1 and apply it to the given key and its first synchronized key.
 */
package torrotor.implant;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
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
import torrotor.ui.ObjectSelectionElement;
import torrotor.ui.ObjectSelectionGroup;

import ralradex.tools.RxLogWriter;

import sellemex.types_3d.Constant3D;

public class UserSettingsTMJTab extends ObjectSelectionGroup implements IGridSizeReceiver,
		IComponentValueReceiver {

	protected JPanel m_TabPanel;
	/**
	 * Bit n belongs to element id n. For ids 0 to 6 and 8 a set bit means shown; for id 7 a set
	 * bit means unchecked.
	 */
	private int m_OverlayPrefValues = 0;

	private ActionController m_Controller;
	private String m_UIKey;

	private Frame m_FrameParent;
	private UserSettingsDlg m_UserSettingsDlg;

	private GridSelectionDlg m_GridDlg;
	/**
	 * Set by whichever grid button opened the dialog, before the dialog is shown. setGridSize
	 * reads it to pick the button label and key pair to update.
	 */
	private String m_CurrentModule = null;

	private JButton m_GridButtonC;
	private JButton m_GridButtonPA;

	public UserSettingsTMJTab(UserSettingsDlg userSettingsDlg,
			Frame frameParent, ActionController controller, String uiKey) {
		super(frameParent, 275, null);
		m_UserSettingsDlg = userSettingsDlg;
		m_Controller = controller;
		m_UIKey = uiKey;
		m_FrameParent = frameParent;
		// Runs after the fields are assigned, because building the panels calls into
		// m_UserSettingsDlg.
		createGUI();
	}

	protected int getHelpCode() {
		return 0;
	}

	@Override
	protected void createToolPanels() {
	}

	@Override
	public Color getColumnBackgroudColor() {
		return UIManager.getColor("Panel.background");
	}

	@Override
	protected void elementSelected(int elementId) {
	}

	@Override
	protected void elementColorChanged(int elementId, Color newColor,
			int objectType) {
	}

	@Override
	protected void colorOfSelectedChanged(Color newColor) {
	}

	public void createGUI() {
		m_TabPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

		JPanel showHidePanel = createShowHideSettings(true);
		showHidePanel.setBorder(BorderFactory
				.createTitledBorder(ResImg3D.L_OVERLAY_PREFERENCES));
		showHidePanel.add(Box.createVerticalGlue());
		m_TabPanel.add(showHidePanel);

		JPanel paPanel = m_UserSettingsDlg.createPlaneSliceEditorPanel(this,
				ResImg3D.L_CROSS_SECTION,
				"PAR");

		// PA Right
		m_GridDlg = new GridSelectionDlg(m_UserSettingsDlg, this, null, 11, 5, 16);
		// This dialog is replaced below by a second instance. Both button listeners read the field
		// m_GridDlg when clicked, so both end up using the later instance.
		JPanel gridPanelPA = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		// The button label is the stored default for this key, written as first element x second
		// element.
		int[] grid = m_UserSettingsDlg.getDefaultGridSize("PAR");
		m_GridButtonPA = new JButton(grid[0] + " x " + grid[1]);
		m_GridButtonPA.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Acts as a toggle. A second click while the dialog is open closes it and removes
				// the glass panel. Otherwise the click records which key is being edited, then
				// shows the dialog at the button's top-left corner on screen.
				if (m_GridDlg.isVisible()) {
					m_GridDlg.dispose();
					m_UserSettingsDlg.setGlassPanelVisible(false);
				} else {
					m_CurrentModule = "PAR";

					m_UserSettingsDlg.setGlassPanelVisible(true);
					m_GridDlg.setLocation(((JButton) e.getSource()).getLocationOnScreen());
					m_GridDlg.setVisible(true);

				}
			}
		});
		gridPanelPA.add(m_GridButtonPA);

		paPanel.add(PanelFactory.createFillerY(10));
		paPanel.add(gridPanelPA);

		gridPanelPA.setAlignmentX(0.5f);
		paPanel.setAlignmentX(0.5f);
		// Fixed size so the two slice panels sit side by side at the same width.
		LayoutTools.setComponentSize(paPanel, 120, 190);

		// Cross section

		JPanel crossSecPanel = m_UserSettingsDlg.createPlaneSliceEditorPanel(this,
				ResImg3D.L_CROSS_SECTION,
				"CR");

		// C-right

		m_GridDlg = new GridSelectionDlg(m_UserSettingsDlg, this, null, 11, 5, 16);
		// Both listeners refer to this dialog instance, since it is the last value assigned to
		// m_GridDlg.
		JPanel gridPanelC = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		grid = m_UserSettingsDlg.getDefaultGridSize("CR");
		m_GridButtonC = new JButton(grid[0] + " x " + grid[1]);
		m_GridButtonC.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (m_GridDlg.isVisible()) {
					m_GridDlg.dispose();
					m_UserSettingsDlg.setGlassPanelVisible(false);
				} else {
					m_CurrentModule = "CR";

					m_UserSettingsDlg.setGlassPanelVisible(true);
					m_GridDlg.setLocation(((JButton) e.getSource()).getLocationOnScreen());
					m_GridDlg.setVisible(true);

				}
			}
		});
		gridPanelC.add(m_GridButtonC);

		crossSecPanel.add(PanelFactory.createFillerY(10));
		crossSecPanel.add(gridPanelC);

		gridPanelC.setAlignmentX(0.5f);
		crossSecPanel.setAlignmentX(0.5f);
		LayoutTools.setComponentSize(crossSecPanel, 120, 190);

		// Wraps the two slice panels in a horizontal row under a titled border. The trailing glue
		// pushes them to the left and to the top.
		JPanel slicePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		slicePanel.setBorder(BorderFactory.createTitledBorder(ResImg3D.L_SLICE_SETTINGS));
		JPanel xPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		xPanel.add(paPanel);
		xPanel.add(crossSecPanel);

		xPanel.add(Box.createHorizontalGlue());
		xPanel.setAlignmentX(0.5f);
		slicePanel.add(xPanel);

		slicePanel.add(Box.createVerticalGlue());
		m_TabPanel.add(slicePanel);
	}

	public JPanel getPanel() {
		return m_TabPanel;
	}

	/**
	 * setGridSize calls this after a size is chosen. The visibility check makes the call do
	 * nothing when the dialog is already closed.
	 */
	public void disposeGridDialog() {
		if (m_GridDlg.isVisible())
			m_GridDlg.dispose();
	}

	/**
	 * Creates nine checkbox-only elements with ids 0 to 8. They are shown in the order 0, 8, 1, 2,
	 * 3, 4, 5, 6, 7, so the millimetre-ruler option sits right after the rulers. The ids are what
	 * elementCheckboxSelected and setValue switch on.
	 */
	private JPanel createShowHideSettings(boolean implantIncluded) {
		Vector<ObjectSelectionElement> elements = new Vector<ObjectSelectionElement>();

		ObjectSelectionElement element = new ObjectSelectionElement(this, m_MaxWidth);
		element.showColorButton(false);
		element.setCheckBoxFirst(true);
		element.allowPanelSelecting(false);
		element.createBasicElementPanel(0, ResImg3D.L_RULERS, Color.BLACK);
		elements.add(element);

		element = new ObjectSelectionElement(this, m_MaxWidth);
		element.showColorButton(false);
		element.setCheckBoxFirst(true);
		element.allowPanelSelecting(false);
		element.createBasicElementPanel(8, ResImg3D.L_RULER_IN_MILLIMETERS, Color.BLACK);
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
		element.createBasicElementPanel(3, ResImg3D.L_PA_LINES, Color.BLACK);
		elements.add(element);

		element = new ObjectSelectionElement(this, m_MaxWidth);
		element.showColorButton(false);
		element.setCheckBoxFirst(true);
		element.allowPanelSelecting(false);
		element.createBasicElementPanel(4, ResImg3D.L_SECONDARY_PA_LINES, Color.BLACK);
		elements.add(element);

		element = new ObjectSelectionElement(this, m_MaxWidth);
		element.showColorButton(false);
		element.setCheckBoxFirst(true);
		element.allowPanelSelecting(false);
		element.createBasicElementPanel(5, ResImg3D.L_CROSS_SECTION_LINES, Color.BLACK);
		elements.add(element);

		element = new ObjectSelectionElement(this, m_MaxWidth);
		element.showColorButton(false);
		element.setCheckBoxFirst(true);
		element.allowPanelSelecting(false);
		element.createBasicElementPanel(6, ResImg3D.L_SECONDARY_CROSS_SECTION_LINES, Color.BLACK);
		elements.add(element);

		element = new ObjectSelectionElement(this, m_MaxWidth);
		element.showColorButton(false);
		element.setCheckBoxFirst(true);
		element.allowPanelSelecting(false);
		element.createBasicElementPanel(7, ResImg3D.L_CROSS_SECTION_LABELS_TMJ, Color.BLACK);
		elements.add(element);

		// Replaces the group map with a single group under the key "". setOverlayPrefValues
		// therefore walks exactly these nine elements.
		m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();
		m_ElementGroups.put("", elements);

		updateElements(false, false);
		return getElementPanel();
	}

	/**
	 * Keeps the mask in step with the checkbox. For example, checking id 3 ORs in 8, and checking
	 * id 7 clears bit 128. Clearing works by ANDing with 0xfffff with the one bit removed, which
	 * also clears any bit above bit 19.
	 */
	@Override
	protected void elementCheckboxSelected(int elementId, boolean selected) {
		// For element 7 and ids above 8 a set bit means "not selected"
		if (!(elementId == 7) && !(elementId > 8)) {
			if (selected) {
				m_OverlayPrefValues = m_OverlayPrefValues | (1 << elementId);
			} else {
				m_OverlayPrefValues = m_OverlayPrefValues & (0xfffff ^ (1 << elementId));
			}
		} else {
			if (selected) {
				m_OverlayPrefValues = m_OverlayPrefValues & (0xfffff ^ (1 << elementId));
			} else {
				m_OverlayPrefValues = m_OverlayPrefValues | (1 << elementId);
			}
		}

		setValue(elementId, selected);
	}

	/**
	 * Maps an element id to one controller call. Ids 3 and 4 act without the UI key. Id 7 passes
	 * the inverse of the checkbox, so checking it turns ordinal section labels off. Any other id
	 * does nothing.
	 */
	private void setValue(int id, boolean selected) {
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
			m_Controller.showPA(selected);
			break;
		case 4:
			m_Controller.showAllPA(selected);
			break;
		case 5:
			m_Controller.showSections(m_UIKey, selected);
			break;
		case 6:
			m_Controller.showAllSections(m_UIKey, selected);
			break;
		case 7:
			m_Controller.showOrdinalSectionLabels(m_UIKey, !selected);
			break;
		case 8:
			m_Controller.showRulersInMillimeters(m_UIKey, selected);
			break;
		}
	}

	public int getOverlayPrefValues() {
		return m_OverlayPrefValues;
	}

	/**
	 * Reads each element's state back from the mask and pushes it to the controller, so the whole
	 * overlay state is reapplied. For example, values 0x81 checks id 0 and unchecks id 7. It also
	 * leaves ids 1 to 6 and 8 unchecked, because their bits are clear.
	 */
	public void setOverlayPrefValues(int values) {
		boolean selected;
		m_OverlayPrefValues = values;
		for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) {
			Vector<ObjectSelectionElement> elements = entry.getValue();
			for (ObjectSelectionElement obe : elements) {
				int id = obe.getId();
				if (id == 7 || id > 8) {
					selected = (values & (1 << id)) != (1 << id);
					obe.setSelected(selected);
				} else {
					selected = (values & (1 << id)) == (1 << id);
					obe.setSelected(selected);
				}
				setValue(id, selected);
			}
		}
	}

	@Override
	public void setGridSize(int x, int y, boolean store) {
		if (x > 0) {
			int fx = 0, fy;
			if (y % 2 == 0) {
				fy = (int) ((1.0 * y) / 2.0) - 1;
			} else {
				fy = (int) ((1.0 * y) / 2.0);
			}

			fx = (int) ((1.0 * x) / 2.0);

			int focus = (fy * x) + fx;

			int[] dimensions = { x, y };

			// A size chosen from the "PAR" button is applied and stored for both "PAR" and "PAL".
			// The "CR" button does the same for "CR" and "CL". The label is written y x x.
			if (m_CurrentModule.equals("PAR")) {
				m_GridButtonPA.setText(y + " x " + x);
				m_Controller.setGridSize(x, y, "PAR");

				m_Controller.setGridSize(x, y, "PAL");

				m_UserSettingsDlg.setDefaultGridSize("PAR", x, y);
				m_UserSettingsDlg.setDefaultGridSize("PAL", x, y);
			} else if (m_CurrentModule.equals("CR")) {
				m_GridButtonC.setText(y + " x " + x);
				m_Controller.setGridSize(x, y, "CR");
				m_Controller.setGridSize(x, y, "CL");
				m_UserSettingsDlg.setDefaultGridSize("CR", x, y);
				m_UserSettingsDlg.setDefaultGridSize("CL", x, y);
			}

			// The dialog is closed and the glass panel removed only after the new size has been
			// applied.
			disposeGridDialog();
			m_UserSettingsDlg.setGlassPanelVisible(false);
			RxLogWriter.LOG.debug("Grid size " + x + " " + y + " fx " + fx + " fy " + fy + " focus " + focus + " ModuleKey: " + m_CurrentModule);
		} else
			RxLogWriter.LOG.debug("Cancelled");
	}

	/**
	 * Hides the dialog's glass panel whatever value of visible is passed.
	 */
	@Override
	public void setGlassPanelVisible(boolean visible) {
		m_UserSettingsDlg.setGlassPanelVisible(false);
	}

	@Override
	public void sliderValueChanged(int sliderId, int value, boolean adjusting,
			String moduleKey) {
		// Slider values are in tenths, so 25 becomes 2.5. Ids 9, 10 and 11 set distance, thickness
		// and section width for moduleKey and its first synchronized key; any other id is ignored.
		double dvalue = 0.1 * (double) value;

		if (sliderId == 9) {
			m_Controller.adjustDistance(dvalue, adjusting, moduleKey);
			m_Controller.adjustDistance(dvalue, adjusting, Constant3D.getSynchronizedKeys(moduleKey)[0]);

			if (!adjusting) {
				// The raw integer is stored as the default only once the slider is no longer
				// adjusting, so a drag stores just its final value.
				m_UserSettingsDlg.setDefaultDistance(value, moduleKey);
			}
		} else if (sliderId == 10) {
			m_Controller.adjustThickness(dvalue, adjusting, moduleKey);
			m_Controller.adjustThickness(dvalue, adjusting, Constant3D.getSynchronizedKeys(moduleKey)[0]);
			if (!adjusting) {
				m_UserSettingsDlg.setDefaultThickness(value, moduleKey);
			}
		} else if (sliderId == 11) {
			// Width is converted by dividing by the pixel size. For example, value 50 gives 5.0,
			// and with a pixel size of 0.25 that becomes 20.
			dvalue = dvalue / m_UserSettingsDlg.getPixelSize();
			m_Controller.adjustSectionWidth(moduleKey, dvalue, adjusting);
			m_Controller.adjustSectionWidth(Constant3D.getSynchronizedKeys(moduleKey)[0],
					dvalue, adjusting);
			if (!adjusting) {
				m_UserSettingsDlg.setDefaultWidth(value, moduleKey);
			}
		}
	}
}
