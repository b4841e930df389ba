package renvitec.ui;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import belsatec.imodule.IRxModule;
import belsatec.implant.ActionStateChangeListener;
import belsatec.implant.ImplantActionController;
import belsatec.res.img.ResImg;
import belsatec.ui.MultiImageFrame;
import belsatec.ui.RomexisToolBar;
import renvitec.module.XRayModule;

/**
 * Image frame toolbar that wires annotation drawing, measurement and implant dialog buttons to
 * their modes.
 */
public class MainImageFrame extends MultiImageFrame implements ActionStateChangeListener {

	private AbstractButton m_ButtonShowAnnotations;
	private AbstractButton m_ButtonShowMeasurements;
	public AbstractButton m_SelectAnnotationButton;

	private JToggleButton m_ImplantDlgButton;
	private JToggleButton m_ImplantPropDlgButton;

	// Measurement Buttons
	public LinkedList<AbstractButton> m_MeasurementButtons = new LinkedList<AbstractButton>();

	// A list containing all the buttons which set up a drawing mode
	public LinkedList<AbstractButton> m_DrawingButtons = new LinkedList<AbstractButton>();

	// Implant dialog buttons
	public LinkedList<AbstractButton> m_ImplantButtons = new LinkedList<AbstractButton>();

	// Whether the line button draws polylines / the length button measures polylines
	private boolean m_PolyLine = false;
	/**
	 * m_PolyLine and m_PolyMeasure remember the last popup choice for the line and length buttons.
	 * Both start false, so the buttons begin in single-segment mode.
	 */
	private boolean m_PolyMeasure = false;

	// implant central action controller
	private ImplantActionController m_ImplantActionControl;

	// Smile design toolbar layout
	public boolean		SMILEDESIGN = false;

	private JToggleButton m_GenericImplantButton;

	// Action that switches to the drawing mode of a given annotation type
	final class ButtonAction extends AbstractAction
	{
		/**
		 * Defaults to 31, the same type the horizontal line button passes, until the constructor
		 * or setType replaces it.
		 */
		public int AnnotationType = 31;

		public ButtonAction(int _annotationType)
		{
			super();
			AnnotationType = _annotationType;
		}

        public void setType(int _annotationType) { AnnotationType = _annotationType; }

		public void actionPerformed(ActionEvent e) {
			onDrawMode(e, AnnotationType);
		}
	}


	/**
	 * Builds the annotation, measurement and implant toggle buttons and sorts them into the three
	 * public lists. SMILEDESIGN is read throughout, so it must be set before this runs. In smile
	 * design, calibration, profile, histogram and show-measurements are never created.
	 */
	private void createAnnotationButtons() {
		Action action = null;
		boolean isModeButton = true;

		if (!SMILEDESIGN)
		{
		// Calibration mode
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onCalibrationMode(e);
			}
		};
		m_CalibrationButton = addToggleButton(action, ResImg.loadIcon("i_measure_calib.png"), ResImg.loadIcon("i_measure_calib_s.png"), ResImg.loadIcon("i_measure_calib_h.png"), ResImg.TIP_MEASURE_CALIB, m_MeasurementButtons, isModeButton, "ResImg.TIP_MEASURE_CALIB");
		} // end of !SMILEDESIGN

		// Generic Implant mode
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onDrawMode(e, 65);
			}
		};
		m_GenericImplantButton = addToggleButton(action, ResImg.loadIcon("i_implant_32.png"), ResImg.loadIcon("i_implant_32_s.png"), ResImg.loadIcon("i_implant_32_h.png"), "Implant", m_MeasurementButtons, isModeButton, "Implant");
		// The generic implant button is built through the shared helper but taken straight back
		// out of the measurement list. It then sits in no toolbar list unless SMILEDESIGN puts it
		// first among the drawing buttons below.
		m_MeasurementButtons.remove(m_GenericImplantButton);

		AbstractButton button;

		// Angle measurement
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onMeasureAngleMode(e);
			}
		};

		button = addToggleButton(action, ResImg.loadIcon("i_angle_32.png"), ResImg.loadIcon("i_angle_32_s.png"), ResImg.loadIcon("i_angle_32_h.png"), ResImg.TIP_MEASURE_ANGLE, m_MeasurementButtons, isModeButton, "ResImg.TIP_MEASURE_ANGLE");

		// Length measurement
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onMeasureLengthMode(e);
			}
		};

		final AbstractButton lengthButton = addToggleButton(action, ResImg.loadIcon("i_length_32.png"), ResImg.loadIcon("i_length_32_s.png"), ResImg.loadIcon("i_length_32_h.png"), ResImg.TIP_MEASURE_LENGTH, m_MeasurementButtons, isModeButton, "ResImg.TIP_MEASURE_LENGTH");

		// Pressing and holding the button or clicking outside its corner arrow opens a popup-menu with options
		MouseListener mouseListener = new MouseAdapter() {
			long down;

			public void mousePressed(MouseEvent me) {
				down = me.getWhen();
			}

			public void mouseReleased(MouseEvent me) {
				// The popup opens when the button was held longer than 500 ms, or when it is
				// released with both X and Y beyond 25 px. For example, a 300 ms click at (30,30)
				// opens it, but a 300 ms click at (10,30) does not.
				if(me.getWhen() - down > 500	// mouse button pressed and held
						|| (me.getX() > 25 && me.getY() > 25)	// not clicked on down-arrow-button
				) {
					JPopupMenu popup = new JPopupMenu();
					JMenuItem item = new JMenuItem(ResImg.TIP_MEASURE_LENGTH, RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_length_32.png")));
					item.addActionListener(new ActionListener() {
						public void actionPerformed(final ActionEvent ae) {
							// Queued on the event dispatch thread, so the button update and mode
							// switch run after the menu item's own event handling has finished.
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									lengthButton.setSelected(true);
									lengthButton.setIcon(ResImg.loadIcon("i_length_32.png"));
									lengthButton.setSelectedIcon(ResImg.loadIcon("i_length_32_s.png"));
									m_PolyMeasure = false;
									// A new event is built with the length button as source, so
									// the mode handler sees it as a press of that button rather
									// than of the menu item.
									onMeasureLengthMode(new ActionEvent(lengthButton, ae.getID(), lengthButton.getActionCommand()));
								}
							});
						}
					});

					JMenuItem item_polygon = new JMenuItem(ResImg.TIP_MEASURE_LENGTH_POLYLINE, RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_measure_length_polyline_nc.png")));
					item_polygon.addActionListener(new ActionListener() {
						public void actionPerformed(final ActionEvent ae) {
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									lengthButton.setSelected(true);
									lengthButton.setIcon(ResImg.loadIcon("i_measure_length_polyline_nc.png"));
									lengthButton.setSelectedIcon(ResImg.loadIcon("i_measure_length_polyline_nc_s.png"));
									m_PolyMeasure = true;
									onMeasureLengthMode(new ActionEvent(lengthButton, ae.getID(), lengthButton.getActionCommand()));
								}
							});
						}
					});

					popup.add(item);
					popup.add(item_polygon);

					popup.show((Component) me.getSource(), 25, 25);
				}
			}
		};
		// The listener is only stored under this client-property key and is not added with
		// addMouseListener here. Whatever reads "Romexis.cornerMenu" decides when it takes effect.
		lengthButton.putClientProperty("Romexis.cornerMenu", mouseListener);

		if (!SMILEDESIGN)
		{
		// Profile measurement
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onMeasureProfileMode(e);
			}
		};
		addToggleButton(action, ResImg.loadIcon("i_measure_profile.png"), ResImg.loadIcon("i_measure_profile_s.png"), ResImg.loadIcon("i_measure_profile_h.png"), ResImg.TIP_MEASURE_PROFILE, m_MeasurementButtons, isModeButton, "ResImg.TIP_MEASURE_PROFILE");

		// Histogram calculation
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onShowHistogramMode(e);
			}
		};
		button = addToggleButton(action, ResImg.loadIcon("i_measure_histogram.png"), ResImg.loadIcon("i_measure_histogram_s.png"), ResImg.loadIcon("i_measure_histogram_h.png"), ResImg.TIP_MEASURE_HISTOGRAM, m_MeasurementButtons, isModeButton, "ResImg.TIP_MEASURE_HISTOGRAM");
		} // end of !SMILEDESIGN

		// Line / polyline
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// A plain click repeats whichever shape was last chosen from the popup: type 3
				// when polyline was picked, otherwise type 1.
				onDrawMode(e, (m_PolyLine ? 3 : 1));
			}
		};

		final AbstractButton drawLineButton = addToggleButton(action, ResImg.loadIcon("i_draw_line.png"), ResImg.loadIcon("i_draw_line_s.png"), ResImg.loadIcon("i_draw_line_h.png"), ResImg.TIP_DRAW_LINE, m_DrawingButtons, isModeButton, "ResImg.TIP_DRAW_LINE");

		// Pressing and holding the button or clicking outside its corner arrow opens a popup-menu with options
		mouseListener = new MouseAdapter() {
			long down;

			public void mousePressed(MouseEvent me) {
				down = me.getWhen();
			}

			public void mouseReleased(MouseEvent me) {
				if(me.getWhen() - down > 500 || me.getX() > 25 && me.getY() > 25) {
					JPopupMenu popup = new JPopupMenu();
					JMenuItem item = new JMenuItem(ResImg.TIP_DRAW_LINE, RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_draw_line.png")));
					item.addActionListener(new ActionListener() {
						public void actionPerformed(final ActionEvent ae) {
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									drawLineButton.setSelected(true);
									drawLineButton.setIcon(ResImg.loadIcon("i_draw_line.png"));
									drawLineButton.setSelectedIcon(ResImg.loadIcon("i_draw_line_s.png"));
									// The type is passed explicitly here, so setting m_PolyLine
									// afterwards only affects later plain clicks on the button.
									onDrawMode(new ActionEvent(drawLineButton, ae.getID(), drawLineButton.getActionCommand()), 1);
									m_PolyLine = false;
								}
							});
						}
					});

					JMenuItem item_polygon = new JMenuItem(ResImg.TIP_DRAW_POLYLINE, RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_draw_polyline.png")));
					item_polygon.addActionListener(new ActionListener() {
						public void actionPerformed(final ActionEvent ae) {
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									drawLineButton.setSelected(true);
									drawLineButton.setIcon(ResImg.loadIcon("i_draw_polyline.png"));
									drawLineButton.setSelectedIcon(ResImg.loadIcon("i_draw_polyline_s.png"));
									onDrawMode(new ActionEvent(drawLineButton, ae.getID(), drawLineButton.getActionCommand()), 3);
									m_PolyLine = true;
								}
							});
						}
					});

					popup.add(item);
					popup.add(item_polygon);

					popup.show((Component) me.getSource(), 25, 25);
				}
			}
		};
		drawLineButton.putClientProperty("Romexis.cornerMenu", mouseListener);

		// Horizontal line
		action = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			onDrawMode(e, 31);
		}
		};
		button = addToggleButton(action, ResImg.loadIcon("i_draw_horiz_line.png"), ResImg.loadIcon("i_draw_horiz_line_s.png"), ResImg.loadIcon("i_draw_horiz_line_h.png"), ResImg.TIP_DRAW_HORIZ_LINE, m_DrawingButtons, isModeButton, "ResImg.TIP_DRAW_HORIZ_LINE");

		// Vertical line
		action = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			onDrawMode(e, 41);
		}
		};
		button = addToggleButton(action, ResImg.loadIcon("i_draw_vert_line.png"), ResImg.loadIcon("i_draw_vert_line_s.png"), ResImg.loadIcon("i_draw_vert_line_h.png"), ResImg.TIP_DRAW_VERT_LINE, m_DrawingButtons, isModeButton, "ResImg.TIP_DRAW_VERT_LINE");


		// Arrow
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onDrawMode(e, 2);
			}
		};
		addToggleButton(action, ResImg.loadIcon("i_draw_arrow.png"), ResImg.loadIcon("i_draw_arrow_s.png"), ResImg.loadIcon("i_draw_arrow_h.png"), ResImg.TIP_DRAW_ARROW, m_DrawingButtons, isModeButton, "ResImg.TIP_DRAW_ARROW");

		// Polyline action, replaced before any button uses it
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onDrawMode(e, 3);
			}
		};

		// Spline
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onDrawMode(e, 5);
			}
		};
		button = addToggleButton(action, ResImg.loadIcon("i_draw_spline.png"), ResImg.loadIcon("i_draw_spline_s.png"), ResImg.loadIcon("i_draw_spline_h.png"), ResImg.TIP_DRAW_SPLINE, m_DrawingButtons, isModeButton, "ResImg.TIP_DRAW_SPLINE");

		// Rectangle
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onDrawMode(e, 8);
			}
		};
		button = addToggleButton(action, ResImg.loadIcon("i_draw_rectangle.png"), ResImg.loadIcon("i_draw_rectangle_s.png"), ResImg.loadIcon("i_draw_rectangle_h.png"), ResImg.TIP_DRAW_RECT, m_DrawingButtons, isModeButton, "ResImg.TIP_DRAW_RECT");

		// Ellipse
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onDrawMode(e, 6);
			}
		};
		button = addToggleButton(action, ResImg.loadIcon("i_draw_ellipse.png"), ResImg.loadIcon("i_draw_ellipse_s.png"), ResImg.loadIcon("i_draw_ellipse_h.png"), ResImg.TIP_DRAW_ELLIPSE, m_DrawingButtons, isModeButton, "ResImg.TIP_DRAW_ELLIPSE");

		// Text
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onDrawMode(e, 11);
			}
		};
		button = addToggleButton(action, ResImg.loadIcon("i_draw_text.png"), ResImg.loadIcon("i_draw_text_s.png"), ResImg.loadIcon("i_draw_text_h.png"), ResImg.TIP_DRAW_TEXT, m_DrawingButtons, isModeButton, "ResImg.TIP_DRAW_TEXT");

		// Select Mode Button
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onSelectAnnotationMode(e);
			}
		};
		m_SelectAnnotationButton = addToggleButton(action, ResImg.loadIcon("i_select_object.png"), ResImg.loadIcon("i_select_object_s.png"), ResImg.loadIcon("i_select_object_h.png"), ResImg.TIP_SELECT_ANNOTATION, m_DrawingButtons, isModeButton, "ResImg.TIP_SELECT_ANNOTATION");

		// Delete selected Annotations
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onDeleteSelected(e);
			}
		};
		button = addToggleButton(action, ResImg.loadIcon("i_delete_selected.png"), ResImg.loadIcon("i_delete_selected_s.png"), ResImg.loadIcon("i_delete_selected_h.png"), ResImg.L_DELETE_SELECTED_ANNOTATIONS, m_DrawingButtons, isModeButton, "ResImg.L_DELETE_SELECTED_ANNOTATIONS");

		// Show/Hide Annotations
		isModeButton = false;
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onShowAnnotationsMode(e);
			}
		};
		m_ButtonShowAnnotations = addToggleButton(action, ResImg.loadIcon("i_show_annotations.png"), ResImg.loadIcon("i_show_annotations_s.png"), ResImg.loadIcon("i_show_annotations_h.png"), ResImg.TIP_SHOW_ANNOTATIONS, m_DrawingButtons, isModeButton, "ResImg.TIP_SHOW_ANNOTATIONS");
		// Both visibility toggles start selected, and each takes its state from m_ShowAnnotations.
		m_ShowAnnotations = true;
		m_ButtonShowAnnotations.setSelected(m_ShowAnnotations);

		// Show/Hide Measurements
		if (!SMILEDESIGN)
		{
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onShowMeasurementsMode(e);
			}
		};
		m_ButtonShowMeasurements = addToggleButton(action, ResImg.loadIcon("i_show_measurements.png"), ResImg.loadIcon("i_show_measurements_s.png"), ResImg.loadIcon("i_show_measurements_h.png"), ResImg.TIP_SHOW_MEASUREMENTS, m_MeasurementButtons, isModeButton, "ResImg.TIP_SHOW_MEASUREMENTS");
		m_ButtonShowMeasurements.setSelected(m_ShowAnnotations);
		} // end of !SMILEDESIGN

		// Sketch / freehand drawing
		isModeButton = true;
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onSketchMode(e);
			}
		};
		button = addToggleButton(action, ResImg.loadIcon("i_draw_free_line.png"), ResImg.loadIcon("i_draw_free_line_s.png"), ResImg.loadIcon("i_draw_free_line_h.png"), ResImg.TIP_DRAW_FREE_LINE, m_DrawingButtons, isModeButton, "ResImg.TIP_DRAW_FREE_LINE");

		// implant dialogs
		if(m_App.isFeatureLicensed(126) || m_App.isFeatureLicensed(104)) {
			action = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					XRayModule xrayMod = null;
					Cursor restoreCursor0 = null;
					Cursor restoreCursor1 = null;

					// Only an XRayModule may open the library; while it opens, its main
					// panel and the selected image show a wait cursor, restored afterwards.
					if(m_App != null) {
						IRxModule module = m_App.getCurrentModule();
						if (module != null) {
							if (module instanceof XRayModule) {
								xrayMod = (XRayModule) module;
							} else {
								// When the current module is not an XRayModule, the library dialog
								// is left untouched. With no application or no current module, it
								// proceeds but skips the cursor change.
								return;
							}
						}
					}

					if(xrayMod != null) {
						restoreCursor0 = xrayMod.getMainPanel().getCursor();
						restoreCursor1 = getSelectedImageControl().getCursor();
						xrayMod.getMainPanel().setCursor(
							Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						getSelectedImageControl().setCursor(
							Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					}
					// The source button is registered before the visibility change, so the
					// controller knows which toggle drives the library dialog.
					m_ImplantActionControl.setImplantLibSource(m_ImplantDlgButton);
					m_ImplantActionControl.setImplantLibDlgVisible(m_ImplantDlgButton.isSelected());
					if(xrayMod != null) {
						// Only cursors actually read before the wait cursor was set are put back.
						if(restoreCursor0 != null) {
							xrayMod.getMainPanel().setCursor(restoreCursor0);
						}
						if(restoreCursor1 != null) {
							getSelectedImageControl().setCursor(restoreCursor1);
						}
					}
				}
			};
			m_ImplantDlgButton = addToggleButton(action, ResImg.loadIcon("i_implant_library.png"), ResImg.loadIcon("i_implant_library_s.png"), ResImg.loadIcon("i_implant_library_h.png"), ResImg.L_IMPLANT_LIBRARY, m_ImplantButtons, isModeButton, "ResImg.L_IMPLANT_LIBRARY");
			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					m_ImplantActionControl.setImplantPropSource(m_ImplantPropDlgButton);
					// When the controller refuses to show the properties dialog, the toggle is
					// cleared so it does not stay selected with no dialog open.
					if(!m_ImplantActionControl.setImplantPropDlgVisible(m_ImplantPropDlgButton.isSelected())) {
						m_ImplantPropDlgButton.setSelected(false);
					}
				}
			};
			m_ImplantPropDlgButton = addToggleButton(action, ResImg.loadIcon("i_implant_properties_dlg.png"), ResImg.loadIcon("i_implant_properties_dlg_s.png"), ResImg.loadIcon("i_implant_properties_dlg_h.png"), ResImg.L_IMPLANT_PROPERTIES, m_ImplantButtons, isModeButton, "ResImg.L_IMPLANT_PROPERTIES");
		}

		// END implant dialogs

		// Smile design: all measurement buttons go to the drawing buttons
		if (SMILEDESIGN)
		{
			// In smile design the generic implant button goes first, followed by the remaining
			// measurement buttons (angle and length) in creation order.
			m_DrawingButtons.add(0, m_GenericImplantButton);

			for (AbstractButton btn : m_MeasurementButtons)
			{
				m_DrawingButtons.add(btn);
			}
			// Emptied so the measurement buttons are not listed twice.
			m_MeasurementButtons.clear();
		}
	}

}
