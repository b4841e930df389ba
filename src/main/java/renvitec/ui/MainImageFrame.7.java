package renvitec.ui;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.metal.MetalToolBarUI;

import belsatec.implant.ActionStateChangeListener;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.ui.MultiImageFrame;
import belsatec.uikit.PanelFactory;
import renvitec.smiledesign.SmileDesignUI;

import cyrerex.LAFConstants;
import ralradex.tools.RxLogWriter;

/**
 * Main image frame
 *
 */
public class MainImageFrame extends MultiImageFrame implements ActionStateChangeListener {

	private AbstractButton m_OverviewButton;
	private AbstractButton m_DeleteAnnotationButton;

	public LinkedList<AbstractButton> m_DrawingButtons = new LinkedList<AbstractButton>();
	public LinkedList<AbstractButton> m_SmileDesignButtons = new LinkedList<AbstractButton>();

	JSlider m_SmileDesignSlider, m_SmileDesignSlider2, m_SmileDesignSliderSim, m_SmileDesignSliderTemp;

	public SmileDesignUI m_SmileDesignUI;

	ActionListener m_SmileDesignActionListener = null;

	/** an extra member to store the teeth holder button pressed state */
	private boolean bTeethHolderButtonState = false;
	/**
	 * Starts at 113, one of the shape values that the normalising switches leave unchanged.
	 */
	private int m_SmileDesignCurrentTeethShape = 113;
	public HashMap<Integer, AbstractButton> m_SmileDesignButtonIds = new HashMap<Integer, AbstractButton>();

	JPanel m_SmileDesignSliderPanel;
	public JPanel m_SmileDesignSimSliderPanel;
	JPanel m_SmileDesignTeethShadesPanel;
	private ColorSelectionStripe m_SmileDesignColorSelectionStripe;

	/**
	 *	Create buttons for smile design.
	 */
	public void createSmileDesignButtons(final ActionListener actionListener,
			final JSlider slider, final JSlider slider2,
			final JSlider simslider, final JSlider tempslider) {
		// Builds the smile design toolbar buttons, the two slider panels and the teeth shade
		// stripe. The sliders and listener are kept in fields because the panels and the colour
		// stripe callbacks use them later; m_SmileDesignActionListener must not be null by the
		// time the stripe fires.
		m_SmileDesignActionListener = actionListener;
		m_SmileDesignSlider = slider;
		m_SmileDesignSlider2 = slider2;
		m_SmileDesignSliderSim = simslider;
		m_SmileDesignSliderTemp = tempslider;

		Action action = null;
		boolean isModeButton = false; // no modes for smile design, all buttons
		// are merely switches
		AbstractButton btn = null;

		// create an overview/align icon button
		if (m_OverviewButton == null) {
			m_OverviewButton = new JToggleButton();
		}
		action = new AbstractAction() {

			@Override
			public void actionPerformed(final ActionEvent e) {

				onSmileAction(e, 100);
			}
		};
		btn = addToggleButton(action, ResImg.loadIcon("i_sd_aim_32.png", false),
				ResImg.loadIcon("i_sd_aim_32_s.png", false), null,
				ResImg.L_ALIGNMENT, m_SmileDesignButtons, isModeButton,
				"ResImg.L_ALIGNMENT");
		// Each button is stored under the same id its action passes to onSmileAction, so the
		// button can be looked up from that id.
		m_SmileDesignButtonIds.put(new Integer(100), btn);

		// create calibration button
		action = new AbstractAction() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				onCalibrationMode(e);
			}
		};
		btn = addToggleButton(action,
				ResImg.loadIcon("i_measure_calib.png", false),
				ResImg.loadIcon("i_measure_calib_s.png", false), null,
				ResImg.TIP_MEASURE_CALIB, m_SmileDesignButtons, isModeButton,
				"ResImg.TIP_MEASURE_CALIB");

		// The calibration button is stored under 109 but its action goes to onCalibrationMode, not
		// onSmileAction.
		m_SmileDesignButtonIds.put(new Integer(109), btn);
		m_CalibrationButton = btn;

		// create the button for the teeth shape action with parametric shapes
		final boolean SMILEDESIGN_SHAPES = true;
		if (SMILEDESIGN_SHAPES) {
			action = new AbstractAction() {

				@Override
				public void actionPerformed(final ActionEvent e) {
					// does nothing, clicks are handled by the mouse listener
				}
			};
			// This button's action is empty on purpose; all clicks reach it through the mouse
			// listener handed over below.
			final JToggleButton btnTeeth = addToggleButton(action,
					ResImg.loadIcon("i_sd_teeth_corner_32.png", false),
					ResImg.loadIcon("i_sd_teeth_corner_32_s.png", false), null,
					ResImg.L_TEETH, m_SmileDesignButtons, isModeButton,
					" ResImg.L_TEETH");

			m_SmileDesignButtonIds.put(new Integer(101), btnTeeth);

			// catch the mouseclick onto the button
			MouseListener ml = new MouseAdapter() {
				long down;

				@Override
				public void mousePressed(final MouseEvent me) {

					// Press time is kept so the release can tell a long press from a short click.
					down = me.getWhen();

					// A left press always hides the teeth library before the release decides what
					// to do.
					if (SwingUtilities.isLeftMouseButton(me)) {
						if (m_SmileDesignUI != null) {
							m_SmileDesignUI.showTeethLibraryDialog(false);
						} // end if UI is instantiated
					}
				};

				@Override
				public void mouseReleased(final MouseEvent me) {
					// A release opens or closes the teeth library when the press lasted over 500
					// ms, when it ends past 25 px right and below the button origin, or when it is
					// a right or popup click. Any other left click only toggles the button.
					if (me.getWhen() - down > 500
							|| (me.getX() > 25 && me.getY() > 25)
							|| SwingUtilities.isRightMouseButton(me)
							|| me.isPopupTrigger()) {
						if (m_SmileDesignUI != null) {
							// if dialog is visible, close it
							if (m_SmileDesignUI.isTeethLibraryVisible()) {
								m_SmileDesignUI.showTeethLibraryDialog(false);
								RxLogWriter.LOG.debug("toggling visible state to false");
							}
							else {
								// we have to make sure that we can fit it in
								// place by finding main frame
								Frame dlgParent = getDialogParent();

								// (re)create the teeth library dialog
								if (m_SmileDesignUI.getTeethLibraryDialog() == null) {
									// An existing dialog is closed and built again so it gets the
									// current parent frame.
									m_SmileDesignUI.createTeethLibraryDialog(dlgParent);
								} // end if creating the teeth library dialog
								else {
									m_SmileDesignUI.closeTeethLibrary();
									m_SmileDesignUI.createTeethLibraryDialog(dlgParent);
								}

								Point loc = new Point();
								loc = ((Component) me.getSource()).getLocationOnScreen();
								Rectangle bounds = m_SmileDesignUI.getTeethLibraryDialog().getBounds();
								Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
								// Put the dialog 40 px below the top of the button.
								loc.y += 40;

								// take half width of bounds from x
								loc.x -= bounds.getWidth() / 2;
								// must still be on screen
								// right side.
								int dx = (int) (loc.x + bounds.getWidth() - screenSize.getWidth());
								if (dx > 0) {
									// take another bit of it
									loc.x = loc.x - dx;
								}

								bTeethHolderButtonState = true;
								btnTeeth.setSelected(bTeethHolderButtonState);
								// Shapes 113 to 117 are kept as chosen; any other value is
								// replaced by 112 before it is sent.
								switch (m_SmileDesignCurrentTeethShape) {
								case 113:
								case 114:
								case 115:
								case 116:
								case 117:
									break;
								default:
									m_SmileDesignCurrentTeethShape = 112;
								}
								// generate a action event and pass the current
								// selected state
								int state = bTeethHolderButtonState ? ActionEvent.SHIFT_MASK : 0;
								RxLogWriter.LOG.debug("       set to:  btn.Selected: "
										+ btnTeeth.isSelected()
										+ " bTeethHolderButtonState: "
										+ bTeethHolderButtonState + " state: "
										+ state);

								// The selected state travels in the event id (SHIFT_MASK when
								// selected, else 0) and the shape number travels in the modifiers
								// field, so a receiver must read them from those slots rather than
								// from the usual places.
								onSmileAction(new ActionEvent(
										btnTeeth,
										state,
										btnTeeth.getActionCommand(),
										m_SmileDesignCurrentTeethShape), m_SmileDesignCurrentTeethShape);
								Dialog dlg = m_SmileDesignUI.getTeethLibraryDialog();
								if (dlg != null) {
									dlg.setLocation(loc);
								} // end if dialog is ok
								m_SmileDesignUI.showTeethLibraryDialog(true);
							}
						} // end if UI is instantiated
					}
					else if (SwingUtilities.isLeftMouseButton(me)) {
						// a short click into the corner toggles the button state
						bTeethHolderButtonState = btnTeeth.isSelected();
						bTeethHolderButtonState = !bTeethHolderButtonState;
						btnTeeth.setSelected(bTeethHolderButtonState);
						switch (m_SmileDesignCurrentTeethShape) {
						case 113:
						case 114:
						case 115:
						case 116:
						case 117:
							break;
						default:
							m_SmileDesignCurrentTeethShape = 112;
						}
						int state = bTeethHolderButtonState ? ActionEvent.SHIFT_MASK : 0;
						RxLogWriter.LOG.debug("\t\tset to:  btn.Selected: "
								+ btnTeeth.isSelected()
								+ " bTeethHolderButtonState: "
								+ bTeethHolderButtonState + " state: "
								+ state);

						onSmileAction(new ActionEvent(
								btnTeeth,
								state,
								btnTeeth.getActionCommand(),
								m_SmileDesignCurrentTeethShape), m_SmileDesignCurrentTeethShape);
					}

				};
			};
			// add mouse listener to the jbutton
			btnTeeth.putClientProperty("Romexis.cornerMenu", ml);
			btnTeeth.putClientProperty("Romexis.cornerMenu.unset",
					new Boolean(false)); // catch mouseclicks
		} // end if SMILEDESIGN_SHAPES

		action = new AbstractAction() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				onSmileAction(e, 102);
			}
		};
		btn = addToggleButton(action,
				ResImg.loadIcon("i_sd_smile_area_32.png", false),
				ResImg.loadIcon("i_sd_smile_area_32_s.png", false), null,
				ResImg.L_SMILEAREA, m_SmileDesignButtons, isModeButton,
				"ResImg.L_SMILEAREA");
		m_SmileDesignButtonIds.put(new Integer(102), btn);

		action = new AbstractAction() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				onSmileAction(e, 103);
			}
		};
		btn = addToggleButton(action,
				ResImg.loadIcon("i_sd_superimposed_image_32.png", false),
				ResImg.loadIcon("i_sd_superimposed_image_32_s.png", false), null,
				ResImg.L_IO_IMAGE_IMPORT, m_SmileDesignButtons, isModeButton,
				"ResImg.L_IO_IMAGE_IMPORT");
		m_SmileDesignButtonIds.put(new Integer(103), btn);

		action = new AbstractAction() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				onSmileAction(e, 104);
			}
		};

		// clone brush
		action = new AbstractAction() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				onSmileAction(e, 202);
			}
		};
		// The clone brush is created without a target list and appended to m_SmileDesignButtons by
		// hand on the next lines.
		btn = addToggleButton(action, ResImg.loadIcon("i_clone_brush.png", false),
				ResImg.loadIcon("i_clone_brush_s.png", false), null,
				ResImg.L_CLONE_BRUSH, null, false, "ResImg.L_CLONE_BRUSH");
		m_SmileDesignButtonIds.put(new Integer(202), btn);
		m_SmileDesignButtons.add(btn);

		// undo button for smile design
		action = new AbstractAction() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				onSmileAction(e, 204);
			}
		};
		btn = addToggleButton(action, ResImg.loadIcon("i_pf_undo.png", false),
				ResImg.loadIcon("i_pf_undo_s.png", false), null,
				ResImg.L_EDIT_UNDO, m_SmileDesignButtons, false,
				"ResImg.L_EDIT_UNDO");
		m_SmileDesignButtonIds.put(new Integer(204), btn);

		action = new AbstractAction() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				onSmileAction(e, 205);
			}
		};
		btn = addToggleButton(action,
				ResImg.loadIcon("i_pf_trim_redo.png", false),
				ResImg.loadIcon("i_pf_redo_s.png", false), null,
				ResImg.L_EDIT_REDO, m_SmileDesignButtons, false,
				" ResImg.L_EDIT_REDO");
		m_SmileDesignButtonIds.put(new Integer(205), btn);

		action = new AbstractAction() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				onSmileAction(e, 206);
			}
		};
		btn = addToggleButton(action,
				ResImg.loadIcon("i_edit_undo_list.png", false),
				ResImg.loadIcon("i_edit_undo_list_s.png", false), null,
				ResBase.L_UNDO_HISTORY, m_SmileDesignButtons, false,
				"ResBase.L_UNDO_HISTORY");
		m_SmileDesignButtonIds.put(new Integer(206), btn);

		// auto align button
		action = new AbstractAction() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				onSmileAction(e, 207);
			}
		};

		btn = addToggleButton(
				action,
				ResImg.loadIcon("i_autoalign.png", false),
				ResImg.loadIcon("i_autoalign_s.png", false),
				null,
				"Auto Align",
				m_SmileDesignButtons,
				false,
				"Auto Align");

		m_SmileDesignButtonIds.put(new Integer(207), btn);

		// make sure that we don't have the button in both groups
		m_DrawingButtons.remove(m_DeleteAnnotationButton);

		/* Create the variables for the (color) sliders */
		m_MainPanel.setOpaque(false);
		int buttonsPerRow = 5;

		Dimension d = m_MainPanel.getPreferredSize();
		// Only the height is taken from the first slider's preferred size; the width is fixed
		// below.
		d.height = (int) slider.getPreferredSize().getHeight();
		ImageIcon slider1Icon = ResImg.loadIcon("i_slider_teeth.png", false);
		ImageIcon slider2Icon = ResImg.loadIcon("i_slider_superimposed_20.png", false);
		ImageIcon sliderSimIcon = ResImg.loadIcon("i_slider_teeth_sim.png", false);
		ImageIcon sliderTempIcon = ResImg.loadIcon("i_slider_teeth_tem.png", false);

		// All four sliders get the same 150 px width for min, preferred, maximum and current size
		// so the layout can neither stretch nor shrink them.
		final Dimension max = new Dimension(150, d.height);
		slider.setMinimumSize(max);
		slider.setPreferredSize(max);
		slider.setMaximumSize(max);
		slider.setSize(max);

		slider2.setMinimumSize(max);
		slider2.setPreferredSize(max);
		slider2.setMaximumSize(max);
		slider2.setSize(max);

		simslider.setMinimumSize(max);
		simslider.setPreferredSize(max);
		simslider.setMaximumSize(max);
		simslider.setSize(max);

		tempslider.setMinimumSize(max);
		tempslider.setPreferredSize(max);
		tempslider.setMaximumSize(max);
		tempslider.setSize(max);

		/* Colors and transparency */
		m_SmileDesignSliderPanel = PanelFactory.createEmptyPanel(MetalToolBarUI.HORIZONTAL);
		m_SmileDesignSliderPanel.setAlignmentX(0.5f);
		m_SmileDesignSliderPanel.setBackground(LAFConstants.BACKGROUND);
		m_SmileDesignSliderPanel.setOpaque(false);
		
		JPanel teethAlphaSliderPanel = PanelFactory.createEmptyPanel(MetalToolBarUI.HORIZONTAL);
		teethAlphaSliderPanel.setOpaque(false);
		teethAlphaSliderPanel.setAlignmentX(0.5f);
		teethAlphaSliderPanel.setAlignmentY(0.5f);
		JLabel slider1Label = new JLabel(slider1Icon);
		slider1Label.setBackground(LAFConstants.BACKGROUND);
		slider1Label.setOpaque(false);
		teethAlphaSliderPanel.add(slider1Label);
		teethAlphaSliderPanel.add(m_SmileDesignSlider);		
		
		JPanel intraAlphaSliderPanel = PanelFactory.createEmptyPanel(MetalToolBarUI.HORIZONTAL);
		intraAlphaSliderPanel.setOpaque(false);
		intraAlphaSliderPanel.setAlignmentX(0.5f);
		intraAlphaSliderPanel.setAlignmentY(0.5f);
		JLabel slider2Label = new JLabel(slider2Icon);
		slider2Label.setBackground(LAFConstants.BACKGROUND);
		slider2Label.setOpaque(false);
		intraAlphaSliderPanel.add(slider2Label);		
		intraAlphaSliderPanel.add(m_SmileDesignSlider2);
		
		JPanel m_SmileDesignSliderPanel2 = PanelFactory.createEmptyPanel(MetalToolBarUI.VERTICAL);
		m_SmileDesignSliderPanel2.setBackground(LAFConstants.BACKGROUND);
		m_SmileDesignSliderPanel2.setOpaque(false);
		
		m_SmileDesignSliderPanel2.add(teethAlphaSliderPanel);
		m_SmileDesignSliderPanel2.add(intraAlphaSliderPanel);
		// Glue on both sides keeps the stacked slider rows centred in the horizontal panel.
		m_SmileDesignSliderPanel.add(Box.createHorizontalGlue());
		m_SmileDesignSliderPanel.add(m_SmileDesignSliderPanel2);		
		m_SmileDesignSliderPanel.add(Box.createHorizontalGlue());

		/* simulation sliders panel */
		m_SmileDesignSimSliderPanel = PanelFactory.createEmptyPanel(MetalToolBarUI.HORIZONTAL);
		m_SmileDesignSimSliderPanel.setAlignmentX(0.5f);
		m_SmileDesignSimSliderPanel.setBackground(LAFConstants.BACKGROUND);
		m_SmileDesignSimSliderPanel.setOpaque(false);
		
		JPanel simAlphaSliderPanel = PanelFactory.createEmptyPanel(MetalToolBarUI.HORIZONTAL);
		simAlphaSliderPanel.setOpaque(false);
		simAlphaSliderPanel.setAlignmentX(0.5f);
		simAlphaSliderPanel.setAlignmentY(0.5f);
		JLabel sliderSimLabel = new JLabel(sliderSimIcon);
		sliderSimLabel.setBackground(LAFConstants.BACKGROUND);
		sliderSimLabel.setOpaque(false);
		simAlphaSliderPanel.add(sliderSimLabel);
		simAlphaSliderPanel.add(m_SmileDesignSliderSim);
		
		JPanel simTempSliderPanel = PanelFactory.createEmptyPanel(MetalToolBarUI.HORIZONTAL);
		simTempSliderPanel.setOpaque(false);
		simTempSliderPanel.setAlignmentX(0.5f);
		simTempSliderPanel.setAlignmentY(0.5f);
		JLabel sliderTempLabel = new JLabel(sliderTempIcon);
		sliderTempLabel.setBackground(LAFConstants.BACKGROUND);
		sliderTempLabel.setOpaque(false);
		simTempSliderPanel.add(sliderTempLabel);
		simTempSliderPanel.add(m_SmileDesignSliderTemp);
		
		JPanel m_SmileDesignSimSliderPanel2 = PanelFactory.createEmptyPanel(MetalToolBarUI.VERTICAL);
		m_SmileDesignSimSliderPanel2.setBackground(LAFConstants.BACKGROUND);
		m_SmileDesignSimSliderPanel2.setOpaque(false);
		
		JPanel m_SmileDesignSimSliderPanel3 = PanelFactory.createEmptyPanel(MetalToolBarUI.VERTICAL);		
		m_SmileDesignSimSliderPanel3.setOpaque(false);
		m_SmileDesignSimSliderPanel3.add(Box.createRigidArea(new Dimension(4,4)));
		// btn still holds the last button created above, the auto-align button (207), so it is
		// placed next to the simulation sliders; adding or reordering button creation before this
		// line changes which button lands here.
		m_SmileDesignSimSliderPanel3.add(btn);
		
		m_SmileDesignSimSliderPanel2.add(simAlphaSliderPanel);
		m_SmileDesignSimSliderPanel2.add(simTempSliderPanel);
		m_SmileDesignSimSliderPanel.add(Box.createHorizontalGlue());
		m_SmileDesignSimSliderPanel.add(m_SmileDesignSimSliderPanel3);
		// Rigid areas keep 8 px between the button column and the slider stack, and before the
		// closing glue.
		m_SmileDesignSimSliderPanel.add(Box.createRigidArea(new Dimension(8,8)));
		m_SmileDesignSimSliderPanel.add(m_SmileDesignSimSliderPanel2);
		m_SmileDesignSimSliderPanel.add(Box.createRigidArea(new Dimension(8,8)));
		m_SmileDesignSimSliderPanel.add(Box.createHorizontalGlue());

		/* teeth shades panel */
		ColorSelectionStripe stripe = new ColorSelectionStripe();
		m_SmileDesignColorSelectionStripe = stripe;
		stripe.setListener(new ChangeListener() {
			@Override
			public void stateChanged(final ChangeEvent e) {
				final ColorSelectionStripe.ColorSelectionAction colorAction = (ColorSelectionStripe.ColorSelectionAction) e.getSource();
				// Type 1 is a chosen colour, 2 turns pick-colour mode on and 3 turns it off; other
				// types are ignored.
				switch (colorAction.actionType) {
				case 1:
					final ColorSelectionStripe.ColorItem item = (ColorSelectionStripe.ColorItem) colorAction.value;
					// An item without a colour is only logged; pick-colour mode is left unchanged
					// in that case.
					if (item != null && item.color != null) {
						// A chosen colour is sent as event id 201 with modifiers 3 and the
						// colour's title as command.
						final ActionEvent e2 = new ActionEvent(item,
								201, item.title,
								3);
						// The listener call is deferred to the event queue, so onPickColorMode
						// below runs before the listener sees the colour.
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								m_SmileDesignActionListener.actionPerformed(e2);
							}
						});
						// if we picked a color in pickColorMode, we can now
						// revert to normal edit mode
						onPickColorMode(false,
								m_SmileDesignColorSelectionStripe.getPickColorListener());
					} // end if valid item settings
					else {
						RxLogWriter.LOG.debug("MainImageFrame - new color: null");
					} // end else invalid construction of the item color object

					break;
				case 2: {
					RxLogWriter.LOG.debug("MainImageFrame got ON_PICKCOLOR_BUTTON_ON");
					// Pick mode is switched before the forwarded event is queued, so the frame is
					// already in pick mode when the listener handles it.
					onPickColorMode(true,
							m_SmileDesignColorSelectionStripe.getPickColorListener());
					// forward the button press to the panel image
					final ActionEvent e2 = new ActionEvent(this,
							118, "ON_PICKCOLOR_BUTTON_ON",
							1);
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							m_SmileDesignActionListener.actionPerformed(e2);
						}
					});
					break;
				}
				case 3: {
					RxLogWriter.LOG.debug("MainImageFrame got ON_PICKCOLOR_BUTTON_OFF");
					onPickColorMode(false,
							m_SmileDesignColorSelectionStripe.getPickColorListener());
					// forward the button release to the panel image
					final ActionEvent e2 = new ActionEvent(this,
							118,
							"ON_PICKCOLOR_BUTTON_OFF",
							2);
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							m_SmileDesignActionListener.actionPerformed(e2);
						}
					});
					break;
				}
				default:
					break;
				} // end switch

			}
		});

		JPanel teethShadesInnerPanel = stripe.getMainPanel();
		JPanel m_SmileDesignTeethShadesPanel2 = PanelFactory.createEmptyPanel(MetalToolBarUI.VERTICAL);
		m_SmileDesignTeethShadesPanel2.setBackground(LAFConstants.BACKGROUND);
		m_SmileDesignTeethShadesPanel2.setOpaque(false);
		// Vertical glue above and below centres the shade stripe inside its column.
		m_SmileDesignTeethShadesPanel2.add(Box.createVerticalGlue());
		m_SmileDesignTeethShadesPanel2.add(teethShadesInnerPanel);
		m_SmileDesignTeethShadesPanel2.add(Box.createVerticalGlue());
		m_SmileDesignTeethShadesPanel = PanelFactory.createEmptyPanel(MetalToolBarUI.HORIZONTAL);
		m_SmileDesignTeethShadesPanel.setAlignmentX(0.5f);
		m_SmileDesignTeethShadesPanel.setBackground(LAFConstants.BACKGROUND);
		m_SmileDesignTeethShadesPanel.setOpaque(false);
		m_SmileDesignTeethShadesPanel.add(m_SmileDesignTeethShadesPanel2);
	}
}
