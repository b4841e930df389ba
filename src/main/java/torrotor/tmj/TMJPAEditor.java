/*
 * Builds a small button panel with right-draw, left-draw and lock toggles, and keeps its
 * drawing-mode flags in step with an ActionController. Pressing a draw button sends
 * setPADrawingMode to the controller with the side. Mode changes from elsewhere arrive through
 * actionModeChangePerformed, which only updates button states and flags. Slice events refresh the
 * pixel size, and conclude switches off whichever drawing mode is still on.
 */
package torrotor.tmj;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.text.DecimalFormat;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeListener;

import belsatec.tools.UsageTrackingTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;

import cyrerex.LAFConstants;

import ralradex.types.RxProperties;

public class TMJPAEditor implements SliceChangeListener,
		ActionModeChangeListener {

	Border border = BorderFactory.createLineBorder(Color.WHITE, 1);

	/**
	 * The title depends on the medical-mode property.
	 */
	Border m_Border = new TitledBorder(border,
			RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL)
					.booleanValue() ? ResImg3D.L_CURVED_REFORMAT
					: ResImg3D.L_PANORAMIC);

	private JToggleButton m_RightDrawButton;

	private JToggleButton m_LeftDrawButton;

	private JToggleButton m_LockButton;

	private javax.swing.event.ChangeListener m_ThicknessSliderListener;

	private boolean m_InitialContourState = false;

	/**
	 * Default until a slice event with id 18 supplies the model's pixel size.
	 */
	private double m_PixelSize = 0.16;

	private DecimalFormat m_ValueFormat;

	ActionController m_Controller;

	/**
	 * Every button created with isModeButton true is added here; deselectButtons clears all but
	 * one of them.
	 */
	private LinkedList<AbstractButton> m_ModeButtons = new LinkedList<AbstractButton>();

	private final JPanel m_ButtonPanel = PanelFactory.createEmptyPanel(1);

	/**
	 * The right and left flags mirror the toggle buttons and the mode last sent to the controller;
	 * conclude reads them to switch off the active one.
	 */
	private boolean m_RightDrawingMode = false;

	private boolean m_LeftDrawingMode = false;

	private boolean m_EditMode = false;

	/**
	 * Set by getPanel or by selecting a draw button, and cleared by conclude; conclude does
	 * nothing while it is false.
	 */
	private boolean m_Activated = false;

	public TMJPAEditor(ActionController controller) {
		m_Controller = controller;
		// Registers for slice changes under key "T" so the pixel size stays current.
		m_Controller.addSliceChangeListener("T", this);
		m_ValueFormat = new DecimalFormat("00.0");
		createPanel();
	}

	/**
	 * Syncs the buttons with a mode change from elsewhere; setSelected does not fire the buttons'
	 * actions, so the controller is not called back from here.
	 */
	public void actionModeChangePerformed(ActionModeChangeEvent event) {
		int id = event.getID();
		boolean on = event.on();
		// For id 49 the left button takes the event's state and the right one is cleared; id 50
		// does the reverse.
		if (id == 49) {
			m_RightDrawButton.setSelected(false);
			m_RightDrawingMode = false;
			m_LeftDrawButton.setSelected(on);
			m_LeftDrawingMode = on;
		}
		else if (id == 50) {
			m_LeftDrawButton.setSelected(false);
			m_LeftDrawingMode = false;
			m_RightDrawButton.setSelected(on);
			m_RightDrawingMode = on;
		}
		else if (id == 32) {
			m_RightDrawButton.setSelected(false);
			m_RightDrawingMode = false;
			m_LeftDrawButton.setSelected(false);
			m_LeftDrawingMode = false;
		}
		else if (id == 27) {
			m_RightDrawButton.setSelected(false);
			m_RightDrawingMode = false;
			m_LeftDrawButton.setSelected(false);
			m_LeftDrawingMode = false;
			conclude();
		}
		else if (id == 24
				|| id == 23) {
			m_RightDrawButton.setSelected(false);
			m_RightDrawingMode = false;
			m_LeftDrawButton.setSelected(false);
			m_LeftDrawingMode = false;
		}
		else if (id == 51) {
			// This id only updates the lock button's state.
			m_LockButton.setSelected(on);
		}
	}

	public void sliceChangePerformed(SliceChangeEvent event) {
		int id = event.getID();
		if (id == 18) {
			// Assumes the event source is a SliceModelTMJ for this id.
			SliceModelTMJ sc = (SliceModelTMJ)event.getSource();
			m_PixelSize = sc.getPixelSize();
		}
	}

	LinkedList<AbstractButton> m_ButtonList = new LinkedList<AbstractButton>();

	private void createPanel() {
		Action action = null;
		boolean isModeButton = true;
		boolean toggleButton = true;

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				JToggleButton button = (JToggleButton)e.getSource();
				if (button.isSelected()) {
					m_Activated = true;
					// The second argument selects the side: true from the right button, false from
					// the left.
					m_Controller.setPADrawingMode(true, true);
					m_RightDrawingMode = true;
				}
				else {
					m_Controller.setPADrawingMode(false, true);
					m_RightDrawingMode = false;
				}
			}
		};

		m_RightDrawButton = (JToggleButton)createButton(action,
				ResImg3D.loadIcon("i_draw_tmj-r.png"), ResImg3D
						.loadIcon("i_draw_tmj-r_s.png"), null,
				ResImg3D.L_DRAW_RIGHT_PA, "ResImg3D.L_DRAW_RIGHT_PA",
				isModeButton, toggleButton);
		m_ButtonList.add(m_RightDrawButton);
		UsageTrackingTools.register(m_RightDrawButton,
				"ResImg3D.L_DRAW_RIGHT_PA");

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				JToggleButton button = (JToggleButton)e.getSource();
				if (button.isSelected()) {
					m_Activated = true;
					m_Controller.setPADrawingMode(true, false);
					m_LeftDrawingMode = true;
				}
				else {
					m_Controller.setPADrawingMode(false, false);
					m_LeftDrawingMode = false;
				}
			}
		};

		m_LeftDrawButton = (JToggleButton)createButton(action,
				ResImg3D.loadIcon("i_draw_tmj-l.png"), ResImg3D
						.loadIcon("i_draw_tmj-l_s.png"), null,
				ResImg3D.L_DRAW_LEFT_PA, "ResImg3D.L_DRAW_LEFT_PA",
				isModeButton, toggleButton);
		m_ButtonList.add(m_LeftDrawButton);
		UsageTrackingTools.register(m_LeftDrawButton, "ResImg3D.L_DRAW_LEFT_PA");

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				JToggleButton button = (JToggleButton)e.getSource();
				m_Controller.setTMJLockMode(button.isSelected(), true);
			}
		};

		m_LockButton = (JToggleButton)createButton(action, ResImg3D
				.loadIcon("i_lock.png"), ResImg3D.loadIcon("i_lock_s.png"),
				null, ResImg3D.L_SYNCHRONISE, " ResImg3D.L_SYNCHRONISE",
				isModeButton, toggleButton);
		// The lock starts selected; setSelected fires no action, so the controller is not told at
		// creation.
		m_LockButton.setSelected(true);
		m_ButtonList.add(m_LockButton);
		UsageTrackingTools.register(m_LockButton, "ResImg3D.L_SYNCHRONISE");

		final int buttonsPerRow = 6;
		JPanel buttons = PanelFactory.createEmptyPanel(1);
		UITools.addButtonsToPanel(buttons, m_ButtonList,
				UITools.DEFAULT_BUTTONS_PER_ROW);
		buttons.setAlignmentX(JPanel.CENTER_ALIGNMENT);

		// The panel that getPanel returns lays the three buttons out at six per row.
		UITools.addButtonsToPanel(m_ButtonPanel, m_ButtonList, buttonsPerRow);
		m_ButtonPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		m_ButtonPanel.setOpaque(false);
		m_ButtonPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
	}

	/**
	 * Returning the panel marks the editor active, so a later conclude will switch off a running
	 * drawing mode.
	 */
	public JPanel getPanel() {
		m_Activated = true;
		return m_ButtonPanel;
	}

	public LinkedList<AbstractButton> getTMJButtons() {
		return m_ButtonList;
	}

	public boolean getLockMode() {
		return m_LockButton.isSelected();
	}

	/**
	 * Switches off at most one drawing mode per call, with right taking precedence if both flags
	 * are set, and tells the controller which side.
	 */
	public void conclude() {
		if (m_Activated) {
			m_Activated = false;
			if (m_RightDrawingMode) {
				m_Controller.setPADrawingMode(false, true);
				m_RightDrawingMode = false;
			}
			else if (m_LeftDrawingMode) {
				m_Controller.setPADrawingMode(false, false);
				m_LeftDrawingMode = false;
			}
		}
	}

	private void deselectButtons(AbstractButton excluded) {
		for (AbstractButton button : m_ModeButtons) {
			if (button != excluded) {
				button.setSelected(false);
			}
		}
	}

	private AbstractButton createButton(Action action, ImageIcon icon,
			ImageIcon selectedIcon, ImageIcon rolloverIcon, String toolTip,
			String textForTracking, boolean isModeButton, boolean toggleButton) {
		// Builds a toggle or plain button around the action, with the tooltip as its short
		// description; the selected icon also serves as the pressed icon.
		action.putValue(Action.SHORT_DESCRIPTION, toolTip);

		AbstractButton button = null;
		if (toggleButton)
			button = new JToggleButton(action);
		else
			button = new JButton(action);

		button.setIcon(icon);
		button.setSelectedIcon(selectedIcon);
		button.setPressedIcon(selectedIcon);
		button.setRolloverIcon(rolloverIcon);
		button.setRolloverSelectedIcon(rolloverIcon);

		button.putClientProperty("CYREREX_PLAIN_BUTTON", true);
		// The tracking name falls back to the tooltip when none is given.
		if (textForTracking != null)
			button.putClientProperty("trackName", textForTracking);
		else
			button.putClientProperty("trackName", toolTip);

		if (isModeButton) {
			m_ModeButtons.add(button);
		}

		// Minimum, preferred and maximum sizes are all fixed to the icon image size, so layouts
		// cannot stretch the button.
		Image image = icon.getImage();
		int w = image.getWidth(null);
		int h = image.getHeight(null);
		button.setMinimumSize(new Dimension(w, h));
		button.setPreferredSize(new Dimension(w, h));
		button.setMaximumSize(new Dimension(w, h));

		return button;
	}
}
