/*
 * Builds the side panel for periodontal charting as a CardLayout with two cards. The start card
 * holds measurement-type radio buttons, start/restart buttons, and view-previous and compare
 * toggles with combos of session dates. The measurement card holds keypads that write values into
 * the active Perio of the shared Mouth model. Each keypad is a PerioButtonGroup driven by an
 * anonymous PerioButtonInterface: configureText sets the label, configureState mirrors the model,
 * and buttonClicked writes the edit and commits provisionally. Leaving the measurement card
 * commits for good and regroups stored perio notes into sessions in the static m_PerioNoteGroups
 * table, which feeds the combos and getLatestPerioMeasurements.
 */
package sytavio.ui;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import belsatec.uikit.PanelFactory;

import sytavio.auxs.AuxStuff;
import sytavio.auxs.BetterBoxLayout;
import sytavio.enums.MeasurementType;
import sytavio.enums.PerioKindType;
import sytavio.enums.PerioLocType;
import sytavio.enums.ToothSiteType;
import sytavio.model.Mouth;
import sytavio.model.Perio;
import sytavio.notes.ADentalNote;
import sytavio.res.ResDR;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

/**
 * A JPanel whose own layout is the CardLayout. Much of its state is static, so every instance
 * shares the same note table, skip/clear buttons and mode flags.
 */
public class PerioButtonsPanel extends JPanel
	{
	/**
	 * Record passed to the constructor. The panel gets the Mouth model, the dental notes manager
	 * used for committing and reading notes, and the menu panel whose close button text it changes
	 * from here.
	 */
	private DentalRecord m_DR;
	private Mouth			   m_Model;
	/**
	 * Beep request carried from one nextPerioEntry call to the next. A walk stores the first
	 * nonzero m_BlipType it meets. The following call beeps and resets it to 0 before walking
	 * again, so the beep sounds one step late.
	 */
	private int					   m_blipType;
	/**
	 * Gives nextPerioEntry the next (tooth, location) step for a measurement type. A null result
	 * means there is no further step.
	 */
	private PerioOrders perioOrders = new PerioOrders();
	
	/**
	 * Restart clears all measurements of the chosen type before entry begins. Start keeps existing
	 * values and resumes on the current tooth.
	 */
	private JButton btnRestartRegistration = new JButton(ResDR.L_RESTART_REGISTRATION); 
	private JButton btnStartRegistration = new JButton(ResDR.L_START_REGISTRATION); 
	
	/**
	 * The listeners keep these two toggles mutually exclusive: selecting one deselects the other
	 * and switches its mode off first.
	 */
	private JToggleButton btnCompareDeltas = new JToggleButton(ResDR.L_COMPARE);
	private JToggleButton btnViewOlder = new JToggleButton(ResDR.L_VIEW_PREVIOUS);
	
	private JComboBox m_DeltaStartTime = new JComboBox();  // all measurement session dates/times sorted from oldest to newest
	private JComboBox m_DeltaEndTime = new JComboBox();  // all measurement session dates/times sorted from oldest to newest
	private JComboBox m_PrevRegistrationTime = new JComboBox();  // all measurement session date/time view previous 

	
	// Keeps grouped lists of perio-chart notes
	private static Hashtable<ADentalNote, LinkedList<ADentalNote>> m_PerioNoteGroups = new Hashtable<ADentalNote, LinkedList<ADentalNote>> ();
	
	/**
	 * The two cards, added under START_BUTTONS and PERIO_BUTTONS. getButtonPanel hands out only
	 * the start card.
	 */
	private JPanel m_startButtonsPanel;
	private JPanel m_measurementButtonsPanel;
	private JButton m_DoneButton;
	
	/**
	 * Card keys passed to add and CardLayout.show. They only need to differ from each other.
	 */
	private static final String START_BUTTONS = "START_BUTTONS";
	private static final String PERIO_BUTTONS = "PERIOS_BUTTONS";
	
	/**
	 * Static buttons shared by all instances. Each construction resizes them and swaps in its own
	 * listener through m_SkipperListener and m_ClearerListener, so only the most recently built
	 * panel reacts to clicks.
	 */
	public static  JButton skipper = new JButton("S");
	public static  JButton clearer = new JButton("C");
	private static ActionListener m_SkipperListener;
	private static ActionListener m_ClearerListener;
	
	public static boolean m_UBC = true;
	/**
	 * True after showStartButtons and false after showPerioButtons, so it follows which card is
	 * visible.
	 */
	public static boolean m_StartButtons = true;
	/**
	 * Set true when an older session is loaded for viewing, and false when the latest session is
	 * loaded back.
	 */
	public static boolean m_MeasurementsDirty = false;
	

	/**
	 * Title row for each section: a label inside a horizontal box.
	 */
	private JPanel newTitle(String txt)
		{
		JPanel panel = BetterBoxLayout.createHorizontalBox();
		panel.add(new JLabel(txt));
		panel.add(BetterBoxLayout.createVerticalGlue());
		return panel;
		}

	/**
	 * Listener that showPerioButtons attaches to the measurement card. Any hierarchy change of
	 * that card ends the entry session the same way Done does, then removes itself.
	 */
	HierarchyListener m_Committer;

	/**
	 * Builds a keypad of value buttons for one measurement kind. advance makes a click move to the
	 * next site. When stick is false, a click that leaves its button unselected resets the value
	 * just written to 0, so clicking a set value turns it off.
	 */
	private JPanel createDepthPads(final PerioKindType kind, final boolean advance, final boolean stick)
		{
		final JPanel panel = BetterBoxLayout.createVerticalBox();
		// GridLayout with 0 rows and 3 columns adds rows as needed: 15 buttons give 5 rows, 12
		// give 4.
		final JPanel grid = new JPanel(new GridLayout(0, 3));
		grid.setOpaque(false);
		// The glue sits above the grid and pushes the keypad to the bottom of its column.
		panel.add(BetterBoxLayout.createVerticalGlue());
		panel.add(grid);

		PerioButtonInterface perioAction = new PerioButtonInterface()
			{
			@Override
			public void configureText(AbstractButton button, PerioLocType loc, int value)
				{
				button.setText(Integer.toString(value));
				}

			@Override
			public void configureState(Mouth model, AbstractButton button, PerioLocType loc, int value)
				{
				// Attached gingiva is one value per tooth, so it needs only an active Perio. The
				// other kinds also need an active location; without one, the button is unselected
				// and disabled.
				Perio m = model.getActivePerio();
				if (kind == PerioKindType.ATTACHED_GINGIVA && m != null)
					{
					button.setEnabled(true);
					button.setSelected(m.getAttachedGingiva() == value);
					}
				else
					{
					PerioLocType activeLoc = model.getActivePerioLocation();
					if (activeLoc != null)
						{
						button.setEnabled(true);
						button.setSelected((m.getMeasurement(kind, activeLoc) == value));
						}
					else
						{
						button.setSelected(false);
						button.setEnabled(false);
						}
					}
				}

			@Override
			public void buttonClicked(Mouth model, AbstractButton button, PerioLocType loc, int value)
				{
				// Reads the active Perio and location before writing, because advancing may change
				// the model's active entry afterwards.
				Perio m = model.getActivePerio();
				PerioLocType activeLoc = model.getActivePerioLocation();
				// Writes the clicked value first, then checks whether a non-sticky pad should undo
				// it. Example: recession is 3 and 3 is clicked again; if the button ends
				// unselected, the value goes back to 0.
				if (kind == PerioKindType.ATTACHED_GINGIVA && m != null)
					{
					m.setAttachedGingiva(value);
					if (!stick && m.getAttachedGingiva() == value && m.getAttachedGingiva() != 0 && !button.isSelected())
						m.setAttachedGingiva(0);
					}
				else
					{
					if (activeLoc != null)
						{
						m.setMeasurement(kind, activeLoc, value);
						// Only the pocket depth pad passes advance as true, so depth entry moves
						// on automatically and recession and gingiva stay on the same site.
						if (advance)
							nextPerioEntry();
						}
				if (!stick && m.getMeasurement(kind, activeLoc) == value && (m.getMeasurement(kind, activeLoc) != 0) && !button.isSelected())
					m.setMeasurement(kind, activeLoc, 0);
					}
				// Every click ends with a provisional commit, whichever branch ran.
				setProvisionalNotes();
				}
			};

		// Buttons are created with a null location, so the callbacks take the location from the
		// model's active entry.
		PerioButtonGroup conf = new PerioButtonGroup(m_Model, PerioKindType.POCKET_DEPTH, perioAction);
		// Upper bound of the pad: 15 for depth and recession, 12 for attached gingiva.
		int max = 15;
		if (kind == PerioKindType.ATTACHED_GINGIVA)
			max = 12;
		for (int i = 1; i <= max; i++)
			grid.add(conf.newButton(null, i, true));

		return panel;
		}

	/**
	 * Moves the active entry to the next site in perioOrders' sequence for the active tooth's
	 * measurement type. Steps whose tooth has no perio are skipped. Returns without change when no
	 * tooth, location or Perio is active.
	 */
	public void nextPerioEntry()
		{
		ToothSiteType t = m_Model.getActivePerioTootNo();
		m_Model.getActivePerioTootNo();
		// NONE marks that no tooth is active. This is set by Done, closeAndCommit and the
		// committer listener.
		if (t == ToothSiteType.NONE)
			return;
		PerioLocType l = m_Model.getActivePerioLocation();
		if (l == null)
			return;
		Perio m = m_Model.getActivePerio();
		if (m == null)
			return;
		// Sounds the beep requested by the previous walk, then clears it so the new walk can
		// record a fresh one.
		if (m_blipType != 0)
			{
			Toolkit.getDefaultToolkit().beep();
			m_blipType = 0;
			}
		MeasurementLocator order;
		// Each step's result is fed back into next, so a run of teeth without perio is passed
		// over. The loop stops at the first tooth with perio, or at null, in which case the entry
		// stays where it is.
		while ((order = perioOrders.next(m_Model.getActivePerio(t).getMeasurementType(), t, l)) != null)
			{
			// Keeps the first nonzero blip type of this walk; later steps cannot overwrite it.
			if (m_blipType == 0)
				m_blipType = order.m_BlipType;
			t = order.m_Tooth;
			l = order.m_Location;
			if (m_Model.getTooth(order.m_Tooth).hasPerio())
				break;
			}

		if (order != null)
			{
			final ToothSiteType to = order.m_Tooth;
			final PerioLocType po = order.m_Location;
			// The move is posted to run after the current event, such as a keypad click or skip,
			// has finished with the present entry.
			SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
						{
						m_Model.setActivePerioEntry(to, po);
						}
				});
			}
		}

	/**
	 * Pocket depth title plus a sticky, auto-advancing pad. Also sets up the shared skip and clear
	 * buttons for this instance's model.
	 */
	private JPanel createDepthPanel()
		{
		JPanel box = BetterBoxLayout.createHorizontalBox();
		JPanel gingivaPanel = BetterBoxLayout.createVerticalBox();
		JPanel panel = BetterBoxLayout.createVerticalBox();
		panel.add(newTitle(ResDR.L_POCKET_DEPTH));
		panel.add(createDepthPads(PerioKindType.POCKET_DEPTH, true, true));

		// Setting minimum, preferred and maximum to 25x21 stops the box layout from stretching the
		// small buttons.
		Dimension sz = new Dimension(25, 21);
		skipper.setMinimumSize(sz);
		skipper.setPreferredSize(sz);
		skipper.setMaximumSize(sz);
		skipper.setSize(sz);
		skipper.setToolTipText(ResDR.TT_SKIP);
		final Mouth model = m_Model;
		// Removes the listener of an earlier construction so listeners do not pile up on the
		// static button.
		if (m_SkipperListener != null)
			skipper.removeActionListener(m_SkipperListener);
		skipper.addActionListener(m_SkipperListener = new ActionListener()
			{

				@Override
				public void actionPerformed(java.awt.event.ActionEvent e)
					{
					PerioLocType loc;
					loc = model.getActivePerioLocation();
					// Skip only advances when a location is active; nothing is written.
					if (loc != null)
						nextPerioEntry();
					}
			});

		clearer.setMinimumSize(sz);
		clearer.setPreferredSize(sz);
		clearer.setMaximumSize(sz);
		clearer.setSize(sz);
		clearer.setToolTipText(ResDR.TT_CLEAR_POCKET_DEPTH);

		
		if (m_ClearerListener != null)
			clearer.removeActionListener(m_ClearerListener);
		clearer.addActionListener(m_ClearerListener = new ActionListener()
			{

				@Override
				public void actionPerformed(java.awt.event.ActionEvent e)
					{
					PerioLocType loc;
					loc = model.getActivePerioLocation();
					Perio m = model.getActivePerio();
					// Clear sets pocket depth at the active site to 0, commits provisionally, then
					// moves to the next site as a normal entry would.
					if (loc != null && m != null)
						{
						m.setMeasurement(PerioKindType.POCKET_DEPTH, loc, 0);
						setProvisionalNotes();
						nextPerioEntry();
						}
					}
			});
		
		return panel;
		}

	/**
	 * Site selector. A click makes its site the active location on the current tooth, and a button
	 * shows selected while its site is active.
	 */
	private JPanel createLocationPanel()
		{
		JPanel panel = BetterBoxLayout.createVerticalBox();
		panel.setAlignmentY(JComponent.BOTTOM_ALIGNMENT);
		final JPanel grid = new JPanel(new GridLayout(0, 3));
		grid.setOpaque(false);
		panel.add(BetterBoxLayout.createVerticalGlue());
		panel.add(grid);
		// The measurement type is read once here, from the FIRST_Q1 tooth, when the panel is
		// built.
		Perio perio = m_Model.getTooth(ToothSiteType.FIRST_Q1).getPerio();
		boolean sixpoint = false;
		if (perio.getMeasurementType() == MeasurementType.SIX_POINT)
			{
			sixpoint = true;
			}
		PerioButtonInterface perioAction = new PerioButtonInterface()
				{
					@Override
					public void configureText(AbstractButton button, PerioLocType loc, int value)
						{
						button.setText(Perio.locToString(loc));
						}

					@Override
					public void configureState(Mouth model, AbstractButton button, PerioLocType loc, int value)
						{
						button.setSelected(model.getActivePerioLocation() == loc);
						}

					@Override
					public void buttonClicked(Mouth model, AbstractButton button, PerioLocType loc, int value)
						{
						model.setActivePerioEntry(model.getActivePerioTootNo(), loc);
						}
				};

		PerioButtonGroup conf = new PerioButtonGroup(m_Model, PerioKindType.POCKET_DEPTH, perioAction);
		grid.add(conf.newButton(PerioLocType.PERIO_DB, 0, true));
		grid.add(conf.newButton(PerioLocType.PERIO_B, 0, true));
		grid.add(conf.newButton(PerioLocType.PERIO_MB, 0, true));
		// Rows are DB B MB, D blank M, and DL L ML. For six-point charts the middle row is left
		// out, giving a 3x2 grid.
		if (!sixpoint)
			{
			grid.add(conf.newButton(PerioLocType.PERIO_D, 0, true));
			// Empty label fills the centre cell, so D and M land in the outer columns.
			grid.add(new JLabel());
			grid.add(conf.newButton(PerioLocType.PERIO_M, 0, true));
			}
		grid.add(conf.newButton(PerioLocType.PERIO_DL, 0, true));
		grid.add(conf.newButton(PerioLocType.PERIO_L, 0, true));
		grid.add(conf.newButton(PerioLocType.PERIO_ML, 0, true));

		return panel;
		}

	/**
	 * Recession uses a pad that neither advances nor sticks.
	 */
	private JPanel createRecessionPanel()
		{
		JPanel panel = BetterBoxLayout.createVerticalBox();
		panel.add(newTitle(ResDR.L_RECESSION));
		panel.add(createDepthPads(PerioKindType.RECESSION, false, false));
		return panel;
		}

	/**
	 * Attached gingiva uses a 1 to 12 pad that neither advances nor sticks, and stores a single
	 * value per tooth.
	 */
	private JPanel createGingivaPanel()
		{
		JPanel panel = BetterBoxLayout.createVerticalBox();
		panel.add(newTitle(ResDR.L_ATTACHED_GINGIVA));
		panel.add(createDepthPads(PerioKindType.ATTACHED_GINGIVA, false, false));
		return panel;
		}

	/**
	 * Left to right: recession pad, then skip/clear above the site grid, then the depth pad. Glue
	 * on both ends centres the row.
	 */
	private JPanel createPocketsPanel()
		{
		JPanel panel = BetterBoxLayout.createHorizontalBox();
		panel.add(BetterBoxLayout.createHorizontalGlue());
		panel.add(createRecessionPanel());
		panel.add(BetterBoxLayout.createHorizontalStrut(8));
		JPanel locationPanel = createLocationPanel();

		JPanel skiplocPanel = BetterBoxLayout.createVerticalBox();
		JPanel skipPanel = BetterBoxLayout.createHorizontalBox();
		skipPanel.add(skipper);
		skipPanel.add(Box.createHorizontalStrut(25));
		skipPanel.add(clearer);
		skiplocPanel.add(skipPanel);
		skiplocPanel.add(locationPanel);
		skiplocPanel.add(Box.createVerticalGlue());
		panel.add(skiplocPanel);

		panel.add(BetterBoxLayout.createHorizontalStrut(8));
		panel.add(createDepthPanel());

		panel.add(BetterBoxLayout.createHorizontalGlue());

		return panel;
		}

	private JComponent newCheckBox(String text)
		{
		JPanel panel = BetterBoxLayout.createHorizontalBox();
		JCheckBox button = new JCheckBox(text);
		button.setOpaque(false);
		panel.add(button);
		panel.add(BetterBoxLayout.createHorizontalGlue());
		return panel;
		}

	/**
	 * Two independent toggle buttons, one for supragingival and one for subgingival calculus. Each
	 * flips its own flag on the active Perio and commits provisionally. Both are fixed at 50x21.
	 */
	private JPanel createCalculusPanel()
		{
		final Dimension SUBSUPRA_BUTTON_SIZE = new Dimension(50, 21);
		JPanel panel = BetterBoxLayout.createVerticalBox();
		panel.add(newTitle(ResDR.L_CALCULUS));

		PerioButtonInterface supraAction = new PerioButtonInterface()
			{
				@Override
				public void configureText(AbstractButton button, PerioLocType loc, int value)
					{
					button.setText(ResDR.L_SUPRA_GINGEVAL);
					button.setMaximumSize(SUBSUPRA_BUTTON_SIZE);
					button.setPreferredSize(SUBSUPRA_BUTTON_SIZE);
					button.setSize(SUBSUPRA_BUTTON_SIZE);
					}

				@Override
				public void configureState(Mouth model, AbstractButton button, PerioLocType loc, int value)
					{
					Perio m = model.getActivePerio();
					button.setSelected(m.hasSupraGingeval());
					}

				@Override
				public void buttonClicked(Mouth model, AbstractButton button, PerioLocType loc, int value)
					{
					Perio m = model.getActivePerio();
					// Toggles the flag, whatever the button's state was, so the model and not the
					// button decides the result.
					m.setSupraGingeval(!m.hasSupraGingeval());
					setProvisionalNotes();
					}
			};

		PerioButtonGroup supra = new PerioButtonGroup(m_Model, PerioKindType.POCKET_DEPTH, supraAction);

		PerioButtonInterface subAction = new PerioButtonInterface()
			{
				@Override
				public void configureText(AbstractButton button, PerioLocType loc, int value)
					{
					button.setText(ResDR.L_SUB_GINGEVAL);
					button.setMaximumSize(SUBSUPRA_BUTTON_SIZE);
					button.setPreferredSize(SUBSUPRA_BUTTON_SIZE);
					button.setSize(SUBSUPRA_BUTTON_SIZE);
					}

				@Override
				public void configureState(Mouth model, AbstractButton button, PerioLocType loc, int value)
					{
					Perio m = model.getActivePerio();
					button.setSelected(m.hasSubGingeval());
					}

				@Override
				public void buttonClicked(Mouth model, AbstractButton button, PerioLocType loc, int value)
					{
					Perio m = model.getActivePerio();
					m.setSubGingeval(!m.hasSubGingeval());
					setProvisionalNotes();
					}
			};

		PerioButtonGroup sub = new PerioButtonGroup(m_Model, PerioKindType.POCKET_DEPTH, subAction);

		panel.add(supra.newButton(null, 0, true));
		panel.add(sub.newButton(null, 0, true));
		panel.add(BetterBoxLayout.createVerticalGlue());
		return panel;
		}

	/**
	 * Bleeding per site, stored as a measurement of 0 or 1. The grid follows the same six-point
	 * rule as the site selector.
	 */
	private JPanel createBleedingPanel()
		{
		JPanel panel = BetterBoxLayout.createVerticalBox();
		panel.add(newTitle(ResDR.L_BLEEDING));
		Perio perio = m_Model.getTooth(ToothSiteType.FIRST_Q1).getPerio();
		boolean sixpoint = false;
		if (perio.getMeasurementType() == MeasurementType.SIX_POINT)
			{
			sixpoint = true;
			}
		final JPanel grid = new JPanel(new GridLayout(0, 3));
		grid.setOpaque(false);
		panel.add(grid);

		PerioButtonInterface perioAction = new PerioButtonInterface()
			{
				@Override
				public void configureText(AbstractButton button, PerioLocType loc, int value)
					{
					button.setText(Perio.locToString(loc));
					}

				@Override
				public void configureState(Mouth model, AbstractButton button, PerioLocType loc, int value)
					{
					Perio m = model.getActivePerio();
					// Any value above 0 counts as bleeding.
					button.setSelected(m.getMeasurement(PerioKindType.BLEEDING, loc) > 0);
					}

				@Override
				public void buttonClicked(Mouth model, AbstractButton button, PerioLocType loc, int value)
					{
					Perio m = model.getActivePerio();
					// Flips the site: a stored 0 becomes 1, and any positive value, such as 1 or
					// 3, becomes 0.
					m.setMeasurement(PerioKindType.BLEEDING, loc, m.getMeasurement(PerioKindType.BLEEDING, loc) > 0 ? 0 : 1);
					setProvisionalNotes();
					}
			};

		PerioButtonGroup conf = new PerioButtonGroup(m_Model, PerioKindType.BLEEDING, perioAction);
		grid.add(conf.newButton(PerioLocType.PERIO_DB, 0, true));
		grid.add(conf.newButton(PerioLocType.PERIO_B, 0, true));
		grid.add(conf.newButton(PerioLocType.PERIO_MB, 0, true));
		if (!sixpoint)
			{
			grid.add(conf.newButton(PerioLocType.PERIO_D, 0, true));
			grid.add(new JLabel());	// BLANK
			grid.add(conf.newButton(PerioLocType.PERIO_M, 0, true));
			}
		grid.add(conf.newButton(PerioLocType.PERIO_DL, 0, true));
		grid.add(conf.newButton(PerioLocType.PERIO_L, 0, true));
		grid.add(conf.newButton(PerioLocType.PERIO_ML, 0, true));

		panel.add(BetterBoxLayout.createVerticalGlue());
		return panel;
		}

	/**
	 * Suppuration per site, stored and toggled the same way as bleeding, with the same grid
	 * layout.
	 */
	private JPanel createSuppurationPanel()
		{
		JPanel panel = BetterBoxLayout.createVerticalBox();
		panel.add(newTitle(ResDR.L_SUPPURATION));
		Perio perio = m_Model.getTooth(ToothSiteType.FIRST_Q1).getPerio();
		boolean sixpoint = false;
		if (perio.getMeasurementType() == MeasurementType.SIX_POINT)
			{
			sixpoint = true;
			}
		final JPanel grid = new JPanel(new GridLayout(0, 3));
		grid.setOpaque(false);
		panel.add(grid);

		PerioButtonInterface perioAction = new PerioButtonInterface()
			{
				@Override
				public void configureText(AbstractButton button, PerioLocType loc, int value)
					{
					button.setText(Perio.locToString(loc));
					}

				@Override
				public void configureState(Mouth model, AbstractButton button, PerioLocType loc, int value)
					{
					Perio m = model.getActivePerio();
					button.setSelected(m.getMeasurement(PerioKindType.SUPPURATION, loc) > 0);
					}

				@Override
				public void buttonClicked(Mouth model, AbstractButton button, PerioLocType loc, int value)
					{
					Perio m = model.getActivePerio();
					// A stored value above 0 becomes 0, and a 0 becomes 1.
					m.setMeasurement(PerioKindType.SUPPURATION, loc, m.getMeasurement(PerioKindType.SUPPURATION, loc) > 0 ? 0 : 1);
					setProvisionalNotes();
					}
			};

		PerioButtonGroup conf = new PerioButtonGroup(m_Model, PerioKindType.SUPPURATION, perioAction);
		grid.add(conf.newButton(PerioLocType.PERIO_DB, 0, true));
		grid.add(conf.newButton(PerioLocType.PERIO_B, 0, true));
		grid.add(conf.newButton(PerioLocType.PERIO_MB, 0, true));
		if (!sixpoint)
			{
			grid.add(conf.newButton(PerioLocType.PERIO_D, 0, true));
			grid.add(new JLabel());	// BLANK
			grid.add(conf.newButton(PerioLocType.PERIO_M, 0, true));
			}
		grid.add(conf.newButton(PerioLocType.PERIO_DL, 0, true));
		grid.add(conf.newButton(PerioLocType.PERIO_L, 0, true));
		grid.add(conf.newButton(PerioLocType.PERIO_ML, 0, true));

		panel.add(BetterBoxLayout.createVerticalGlue());
		return panel;
		}

	/**
	 * Mobility pad with buttons for values 1 to 3, plus a button for value 4 when m_UBC is true.
	 */
	private JPanel createMobilityPanel()
		{
		JPanel panel = BetterBoxLayout.createVerticalBox();
		panel.add(newTitle(ResDR.L_MOBILITY));

		PerioButtonInterface perioAction = new PerioButtonInterface()
				{
					@Override
					public void configureText(AbstractButton button, PerioLocType loc, int value)
						{
						// Value 4 is labelled 0 because "III".substring(0, 4) would run past the
						// three-character string. Values 1 to 3 give I, II and III; for example, 2
						// gives "II".
						if (value == 4)
							button.setText("0");
						else
							button.setText("III".substring(0, value));
						}

					@Override
					public void configureState(Mouth model, AbstractButton button, PerioLocType loc, int value)
						{
						Perio m = model.getActivePerio();
						button.setSelected(m.getMobility() == value);
						}

					@Override
					public void buttonClicked(Mouth model, AbstractButton button, PerioLocType loc, int value)
						{
						Perio m = model.getActivePerio();
						int v = m.getMobility();
						// Clicking the stored value clears it. Example: mobility is 2 and 2 is
						// clicked, so 0 is stored; clicking 3 instead stores 3.
						if (v == value)
							value = 0;
						m.setMobility(value);
						setProvisionalNotes();
						}
				};

		PerioButtonGroup conf = new PerioButtonGroup(m_Model, PerioKindType.POCKET_DEPTH, perioAction);
		JPanel bpanel = BetterBoxLayout.createHorizontalBox();
		if (m_UBC)
		  bpanel.add(conf.newButton(null, 4, true));
		bpanel.add(conf.newButton(null, 1, true));
		bpanel.add(conf.newButton(null, 2, true));
		bpanel.add(conf.newButton(null, 3, true));
		
		panel.add(bpanel);
		panel.add(BetterBoxLayout.createVerticalGlue());
		return panel;
		}

	/**
	 * Every keypad edit comes here and commits with true. Done, closeAndCommit and the committer
	 * listener commit with false instead.
	 */
	private void setProvisionalNotes()
		{
		m_DR.getDentalNotesMgr().commitPerioMeasurements(true);
		}

	/**
	 * Places the bleeding and suppuration panels side by side.
	 */
	private JPanel createCalculusBleedinPanel()
		{
		JPanel panel = BetterBoxLayout.createHorizontalBox();
		panel.add(createBleedingPanel());
		panel.add(BetterBoxLayout.createHorizontalStrut(16));
		panel.add(createSuppurationPanel());
		return panel;
		}

	private JPanel createFurcationButtons(final PerioLocType loc)
		{
		PerioButtonInterface perioAction = new PerioButtonInterface()
			{
				@Override
				public void configureText(AbstractButton button, PerioLocType loc, int value)
					{
					String t = null;
					if (m_UBC)
						{
						switch (value)
							{
						case 1:
							t = "I";
							break;
						case 2:
							t = "II";
							break;
						case 3:
							t = "III";
							break;
							}
						}
					else
						t = Integer.toString(value);
					button.setText(t);
					}

				@Override
				public void configureState(Mouth model, AbstractButton button, PerioLocType loc, int value)
					{
					Perio m = model.getActivePerio();
					// The callback's loc parameter hides the method's loc. It is the value passed
					// to newButton below, so it is never null for these buttons.
					if (loc != null)
						button.setSelected(m.getMeasurement(PerioKindType.FURCATION, loc) == value);
					else
						button.setSelected(false);
					}

				@Override
				public void buttonClicked(Mouth model, AbstractButton button, PerioLocType loc, int value)
					{
					Perio m = model.getActivePerio();
					if (m == null)
						return;
					if (loc != null)
						{
						int v = m.getMeasurement(PerioKindType.FURCATION, loc);
						// Clicking the stored grade clears it to 0, as on the mobility pad.
						// Example: grade II is stored and II is clicked, so 0 is stored.
						if (v == value)
							value = 0;
						m.setMeasurement(PerioKindType.FURCATION, loc, value);
						setProvisionalNotes();
						}
					}
			};

		PerioButtonGroup conf = new PerioButtonGroup(m_Model, PerioKindType.FURCATION, perioAction);
		JPanel panel = BetterBoxLayout.createHorizontalBox();
		int furcationbuttons = 4;
		if (m_UBC)
			furcationbuttons = 3;
		for (int i = 1; i <= furcationbuttons; i++)
			{
			panel.add(conf.newButton(loc, i, false));
			}
		return panel;
		}

	/**
	 * Row with attached gingiva, plaque and calculus.
	 */
	private JPanel createGingivalPlaqueMobilityPanel()
		{
		JPanel panel = BetterBoxLayout.createHorizontalBox();
		panel.add(createGingivaPanel());
		panel.add(BetterBoxLayout.createHorizontalStrut(8));
		panel.add(createPlaquePanel());
		panel.add(BetterBoxLayout.createHorizontalStrut(8));
		panel.add(createCalculusPanel());
		return panel;
		}

	/**
	 * Row with mobility and furcation.
	 */
	private JPanel createMobilityFurcationPanel()
		{
		JPanel panel = BetterBoxLayout.createHorizontalBox();
		panel.add(createMobilityPanel());
		panel.add(BetterBoxLayout.createHorizontalStrut(8));
		panel.add(createFurcationPanel());
		return panel;
		}

	/**
	 * Lays the furcation rows out as a cross: b centred on top, d and m to the left and right in
	 * the middle, l centred at the bottom.
	 */
	private JPanel createFurcationPanel()
		{
		JPanel panel = BetterBoxLayout.createVerticalBox();
		JPanel row1 = BetterBoxLayout.createHorizontalBox();
		JPanel row2 = BetterBoxLayout.createHorizontalBox();
		JPanel row3 = BetterBoxLayout.createHorizontalBox();
		panel.add(newTitle(ResDR.L_FURCATION));
		panel.add(row1);
		panel.add(BetterBoxLayout.createVerticalStrut(2));
		panel.add(row2);
		panel.add(BetterBoxLayout.createVerticalStrut(2));
		panel.add(row3);
		row1.add(BetterBoxLayout.createHorizontalGlue());
		row1.add(new JLabel("b"));
		row1.add(createFurcationButtons(PerioLocType.PERIO_B));
		row1.add(BetterBoxLayout.createHorizontalGlue());
		row2.add(new JLabel("d"));
		row2.add(createFurcationButtons(PerioLocType.PERIO_D));
		row2.add(BetterBoxLayout.createHorizontalStrut(16));
		row2.add(new JLabel("m"));
		row2.add(createFurcationButtons(PerioLocType.PERIO_M));

		row3.add(BetterBoxLayout.createHorizontalGlue());
		row3.add(new JLabel("l"));
		row3.add(createFurcationButtons(PerioLocType.PERIO_L));
		row3.add(BetterBoxLayout.createHorizontalGlue());

		return panel;
		}

	/**
	 * Plaque per site, toggled between 0 and 1 like bleeding. It always shows the full 3x3 grid
	 * with D and M, whatever the measurement type.
	 */
	private JPanel createPlaquePanel()
		{
		JPanel panel = BetterBoxLayout.createVerticalBox();
		JPanel panel2 = BetterBoxLayout.createHorizontalBox();
		panel.add(newTitle(ResDR.L_PLAQUE));
		panel.add(panel2);

		final JPanel grid = new JPanel(new GridLayout(0, 3));
		grid.setOpaque(false);
		panel2.add(BetterBoxLayout.createHorizontalGlue());
		panel2.add(grid);
		panel2.add(BetterBoxLayout.createHorizontalGlue());

		PerioButtonInterface perioAction = new PerioButtonInterface()
			{
				@Override
				public void configureText(AbstractButton button, PerioLocType loc, int value)
					{
					button.setText(Perio.locToString(loc));
					}

				@Override
				public void configureState(Mouth model, AbstractButton button, PerioLocType loc, int value)
					{
					Perio m = model.getActivePerio();
					button.setSelected(m.getMeasurement(PerioKindType.PLAQUE, loc) > 0);
					}

				@Override
				public void buttonClicked(Mouth model, AbstractButton button, PerioLocType loc, int value)
					{
					Perio m = model.getActivePerio();
					m.setMeasurement(PerioKindType.PLAQUE, loc, m.getMeasurement(PerioKindType.PLAQUE, loc) > 0 ? 0 : 1);
					setProvisionalNotes();
					}
			};

		PerioButtonGroup conf = new PerioButtonGroup(m_Model, PerioKindType.PLAQUE, perioAction);
		grid.add(conf.newButton(PerioLocType.PERIO_DB, 0, true));
		grid.add(conf.newButton(PerioLocType.PERIO_B, 0, true));
		grid.add(conf.newButton(PerioLocType.PERIO_MB, 0, true));
		grid.add(conf.newButton(PerioLocType.PERIO_D, 0, true));
		grid.add(new JLabel());	// BLANK
		grid.add(conf.newButton(PerioLocType.PERIO_M, 0, true));
		grid.add(conf.newButton(PerioLocType.PERIO_DL, 0, true));
		grid.add(conf.newButton(PerioLocType.PERIO_L, 0, true));
		grid.add(conf.newButton(PerioLocType.PERIO_ML, 0, true));

		panel.add(BetterBoxLayout.createVerticalGlue());
		return panel;
		}

	public JPanel getButtonPanel()
		{
		return m_startButtonsPanel;
		}


	
	// display ADentalNote entries in the register measurements lists
	class ADentalNoteListRenderer extends JLabel implements ListCellRenderer
	{

		/**
		 * A JLabel is not opaque by default; without setOpaque(true), the backgrounds set in the
		 * renderer would not be painted.
		 */
		public ADentalNoteListRenderer() {
				super();
				setOpaque(true);
		    }

		    public Component getListCellRendererComponent(
		                                      JList list,
		                                      Object value,       
		                                      int index,          
		                                      boolean isSelected, // cell selected?
		                                      boolean cellHasFocus)   // a list may have focus
		    {
		        // Selected rows use the list selection colours. Unselected rows use the panel
		        // background rather than the list background.
		        if (isSelected) {
		            setBackground(UIManager.getColor("List.selectionBackground"));
		            setForeground(UIManager.getColor("List.selectionForeground"));
		        }
		        else 
		        {
		            setBackground(UIManager.getColor("Panel.background"));
		            setForeground(UIManager.getColor("List.foreground"));
		        }

		        // A value that is not an ADentalNote, such as null when nothing is selected,
		        // renders as empty text.
		        if (value instanceof ADentalNote) {
		            ADentalNote note = (ADentalNote)value;
		            String dateTime = RxTimeTools.formatDateTime(note.getRecordedDateTime(), "  ");
		            setText(dateTime);
		        }
		        else {
		            setText("");
		        }

		        return this;
		    }

		}
	
	
	/**
	 * Builds the view-previous combo. A change reloads the model only while btnViewOlder is
	 * selected. Its items are set later by updatePerioSessionDateTimes.
	 */
	public JPanel createDateComboPanel()
	{
	  String[] names = { ResDR.L_MEASUREMENT_TIME };
	  // Fixes the width at 200 and keeps the combo's natural height.
	  Dimension prefD = new Dimension(200, m_PrevRegistrationTime.getPreferredSize().height);
	  m_PrevRegistrationTime.setEditable(false);
	  m_PrevRegistrationTime.setPreferredSize(prefD);
	  m_PrevRegistrationTime.setRenderer(new ADentalNoteListRenderer());
		
	  ActionListener comboListener = new ActionListener ()  {
			   public void actionPerformed(ActionEvent e) {
				if (btnViewOlder.isSelected())
				  updateMeasurementDataToModel();	   
			   }
		} ;
		
		m_PrevRegistrationTime.addActionListener(comboListener);
		
		JComponent[] combos = { m_PrevRegistrationTime};
	    boolean[] separators = { false};
	    JPanel panel = PanelFactory.createInputPanel(names, combos, separators);
		
	    return panel;
	    
	}
	
	/**
	 * Builds the start and end combos for compare mode. A change is checked with
	 * checkDeltaComboSelections. If the order is invalid, a message is shown and the changed combo
	 * is set to the other combo's note, so both point at the same session.
	 */
	public JPanel createDeltaPanel()
	{
		
		String[] names = { ResDR.L_START_TIME, ResDR.L_END_TIME};
		Dimension prefD = new Dimension(200, m_DeltaStartTime.getPreferredSize().height);
		m_DeltaStartTime.setEditable(false);
		m_DeltaStartTime.setPreferredSize(prefD);
		m_DeltaStartTime.setRenderer(new ADentalNoteListRenderer());
		
		m_DeltaEndTime.setEditable(false);
		m_DeltaEndTime.setPreferredSize(prefD);
		m_DeltaEndTime.setRenderer(new ADentalNoteListRenderer());
		
		ActionListener startComboListener = new ActionListener ()  {
		   public void actionPerformed(ActionEvent e) {
			if (btnCompareDeltas.isSelected())
			  {
		       // update start date
			   ADentalNote startNote = (ADentalNote) m_DeltaStartTime.getSelectedItem();
			   if (startNote != null)
			   {
                 if (checkDeltaComboSelections())
                   updateDeltaStartDataToModel(startNote); 
                 else {
                    // revert back start combo box
                    JOptionPane.showMessageDialog(PerioButtonsPanel.this,
            		                          ResDR.MSG_INVALID_DATES,
            		                          ResDR.T_INVALID_DATES,
            		                          JOptionPane.OK_OPTION);
            	  // OK, now change start combo box to match end combo
                  ADentalNote endNote = (ADentalNote) m_DeltaEndTime.getSelectedItem();
                  if (endNote != null) {
                     // setSelectedItem fires this listener again. The dates are now equal, so the
                     // check passes and the nested call also loads the start data.
                     m_DeltaStartTime.setSelectedItem(endNote);
                     updateDeltaStartDataToModel(endNote); 
                  }
                }	 
			   }			   
			  }
		   }
		 } ;
		
		m_DeltaStartTime.addActionListener(startComboListener);
		
		ActionListener endComboListener = new ActionListener ()  {
			   public void actionPerformed(ActionEvent e) {
				if (btnCompareDeltas.isSelected())
				  {
			       // update end date	
				   ADentalNote endNote = (ADentalNote) m_DeltaEndTime.getSelectedItem();
				   if (endNote != null) {
                    if (checkDeltaComboSelections())
                       updateDeltaEndDataToModel(endNote);
                    else {
                       // revert back end combo box
                       JOptionPane.showMessageDialog(PerioButtonsPanel.this,
                		                          ResDR.MSG_INVALID_DATES,
                		                          ResDR.T_INVALID_DATES,
                		                          JOptionPane.OK_OPTION);
                       // OK, now change end combo box to match start combo
                       ADentalNote startNote = (ADentalNote) m_DeltaStartTime.getSelectedItem();
                       if (startNote != null) {
                            // Same correction on the end side: the end snaps to the start note,
                            // and the nested listener call passes the check.
                            m_DeltaEndTime.setSelectedItem(startNote);
                            updateDeltaEndDataToModel(startNote);
                       }
                    }	   
				   }
				  }
			   }
			} ;
			
			m_DeltaEndTime.addActionListener(endComboListener);
			
		JComponent[] combos = { m_DeltaStartTime, m_DeltaEndTime};
	    boolean[] separators = { false, false};
	    JPanel panel = PanelFactory.createInputPanel(names, combos, separators);
		
		return panel;
	}

	/**
	 * Returns true when the start note's recorded date-time is not after the end's; equal times
	 * pass. Both combos need a selection, since both selected notes are dereferenced.
	 */
	private boolean checkDeltaComboSelections() 
	{
		// check that start date <= end date
		boolean earlier = true;
	    ADentalNote startNote = (ADentalNote)m_DeltaStartTime.getSelectedItem();
	    ADentalNote endNote = (ADentalNote)m_DeltaEndTime.getSelectedItem();
	    if (startNote.getRecordedDateTime() > endNote.getRecordedDateTime())
	    	earlier = false;
	    
		return earlier;
	}

	/**
	 * Looks up the full note group stored under the session's first note and gives it to the model
	 * as delta start values (true).
	 */
	private void updateDeltaStartDataToModel(ADentalNote startNote)
	{
		if (startNote != null)
		  {
		    LinkedList<ADentalNote> startNotes = m_PerioNoteGroups.get(startNote);
		    // update values to be used as delta start values
		    m_Model.setPerioDeltaMeasurements(startNotes, true);
          
		  }
	}
	
	/**
	 * Same lookup as the start side, but gives the group to the model as delta end values (false).
	 */
	private void updateDeltaEndDataToModel(ADentalNote endNote)
	{
		if (endNote != null)
		  {
		    LinkedList<ADentalNote> endNotes = m_PerioNoteGroups.get(endNote);
		    // update values to be used as delta end values
		    m_Model.setPerioDeltaMeasurements(endNotes, false);
          
		  }
	}
	
	/**
	 * In view-previous mode, loads the selected session and marks measurements dirty. Otherwise
	 * loads the session whose key has the latest recorded date-time and clears the flag.
	 * Exceptions are logged and not rethrown.
	 */
	private void updateMeasurementDataToModel()
	{
		try {
			   if (btnViewOlder.isSelected())
			   {
				 ADentalNote startNote = (ADentalNote)m_PrevRegistrationTime.getSelectedItem();
				 if (startNote == null)
				   return;
				 
				 LinkedList<ADentalNote> measureNotes = m_PerioNoteGroups.get(startNote);
				 // show the values of the selected session
				 m_Model.setPerioMeasurements(measureNotes);
				 m_MeasurementsDirty = true;
			  }
			  else
			  {
				// find the measurement session with latest date and time
			    LinkedList<ADentalNote> measureStartNotes = new LinkedList<ADentalNote> ();
			    // Keys are the first notes of each session, so they stand for the sessions.
			    measureStartNotes.addAll(m_PerioNoteGroups.keySet());
			    
			    ADentalNote latest = null;
			    
			    for (ADentalNote note : measureStartNotes) 
			    {
			    	if (latest == null)
			    	  latest = note;
			    	else {
			    		// Uses a strict greater-than, so when times are equal the note met first
			    		// in the table's iteration order is kept.
			    		if(note.getRecordedDateTime() > latest.getRecordedDateTime())
			    		  latest = note;
			    	}
			    }
			    
			    // now latest contains the latest measurements in perio-chart
			    if (latest != null)
			    {
			     LinkedList<ADentalNote> measureNotes = m_PerioNoteGroups.get(latest);
				 m_Model.setPerioMeasurements(measureNotes);
				 m_MeasurementsDirty = false;	 
				}
			  }
			
		} catch (Exception e) {
			RxLogWriter.LOG.error("PerioButtonsPanel: updateMeasurementDataToModel: ", e);
		}
	}
	
	/**
	 * Static version of the latest-session search. It works without an instance, since the table
	 * is static. Returns the table's own group list, or an empty list when there are no sessions
	 * or an exception occurs.
	 */
	public static LinkedList<ADentalNote> getLatestPerioMeasurements()
	{
		LinkedList<ADentalNote> measureNotes = new LinkedList<ADentalNote> ();
		
		try {
			 // find the measurement session with latest date and time
		    LinkedList<ADentalNote> measureStartNotes = new LinkedList<ADentalNote> ();
		    measureStartNotes.addAll(m_PerioNoteGroups.keySet());
		    
		    ADentalNote latest = null;
		    
		    for (ADentalNote note : measureStartNotes) 
		    {
		    	if (latest == null)
		    	  latest = note;
		    	else {
		    		if(note.getRecordedDateTime() > latest.getRecordedDateTime())
		    		  latest = note;
		    	}
		    }
		    
		    // now latest contains the latest measurements in perio-chart
		    if (latest != null)
		    {
		    	measureNotes = m_PerioNoteGroups.get(latest);
			}
			
		} catch (Exception e) {
			RxLogWriter.LOG.error("PerioButtonsPanel: getLatestPerioMeasurements: ", e);
		}
		
		return measureNotes;
	}
	
	/**
	 * Regroups the notes, then installs three new combo models holding the same session notes,
	 * oldest first.
	 */
	private void updatePerioSessionDateTimes(boolean resetSelection)
	{
		try {
			 LinkedList<ADentalNote> sessions = groupPerioSessionNotes();
			 
			 DefaultComboBoxModel deltaStartModel = new DefaultComboBoxModel();
		     DefaultComboBoxModel deltaEndModel = new DefaultComboBoxModel();
		     DefaultComboBoxModel viewOldModel = new DefaultComboBoxModel();
		     
		     for (ADentalNote note : sessions) 
		     {
		       // DefaultComboBoxModel selects the first element added, so without a reset every
		       // combo starts on the oldest session.
		       deltaStartModel.addElement(note);
		       deltaEndModel.addElement(note);
		       viewOldModel.addElement(note);
		     }
		     
		     // add combo box models
		     m_DeltaStartTime.setModel(deltaStartModel);
		     m_DeltaEndTime.setModel(deltaEndModel);
		     m_PrevRegistrationTime.setModel(viewOldModel);
		     
		     // With a reset, start defaults to the oldest session, and end and view-previous to
		     // the newest. The combo listeners act only while their toggles are selected.
		     if (resetSelection && sessions.size() > 0)
		     {
		       // set combos with initial default values (oldest and latest measurement session)
		       m_DeltaStartTime.setSelectedItem(sessions.getFirst());
		       m_DeltaEndTime.setSelectedItem(sessions.getLast());
		       m_PrevRegistrationTime.setSelectedItem(sessions.getLast());
		     }
		     
		} catch (Exception e) {
			RxLogWriter.LOG.error("PerioButtonsPanel: updatePerioSessionDateTimes: ", e);
		}
	}
	
	/**
	 * Splits the perio notes, sorted by group, into runs of equal getGroup(). Each run is stored
	 * in m_PerioNoteGroups under its first note, and those first notes are returned sorted by
	 * recorded date-time. Example: groups 3, 3, 5 give two runs, keyed by the first 3-note and by
	 * the 5-note.
	 */
	private LinkedList<ADentalNote> groupPerioSessionNotes()
	  {
		LinkedList<ADentalNote> perioNotes = getPerioDentalNotes();
		
		// The table is static, so clearing it drops stale sessions for every instance before
		// regrouping.
		m_PerioNoteGroups.clear();
		
		LinkedList<ADentalNote> group = new LinkedList<ADentalNote> ();   // beginning of each session group
		
		// group perio notes
		if (perioNotes != null)
		{
			// Sentinel so that the first note normally opens a new run.
			int prevGroupId = -1;
			for (ADentalNote note : perioNotes) 
			 {
				if (prevGroupId != note.getGroup())  // beginning of session group
				{
					// A run is stored only when the next group begins; the final run is stored
					// after the loop.
					if (group.size() > 0)
					  m_PerioNoteGroups.put(group.getFirst(), group);   // store last group to data structure
					
					group = new LinkedList<ADentalNote> ();
					prevGroupId = note.getGroup();
				}
				
				group.add(note);
			 }
			
			if (group.size() > 0)
			  m_PerioNoteGroups.put(group.getFirst(), group);   // store last group to data structure
		}
		
		
		LinkedList<ADentalNote> startNotes = new LinkedList<ADentalNote> ();
		startNotes.addAll(m_PerioNoteGroups.keySet());
		
	    Collections.sort(startNotes, new Comparator() 
				 {
				   public int compare(Object o1, Object o2) 
				   {
					   // sort by recorded date-time
					   ADentalNote note1 = (ADentalNote) o1;
					   ADentalNote note2 = (ADentalNote) o2;
					   // Compares by the sign of the long difference instead of casting it to int,
					   // which could overflow for large gaps.
					   long diff = note1.getRecordedDateTime() - note2.getRecordedDateTime();
					   if (diff > 0)
						   return 1;
					   else if (diff == 0)
						   return 0;
					   else
						   return -1;
				   }
				 } );
	     
		return startNotes;
	 }
	
	 /**
	  * Keeps only the notes CaseHistoryTreeModel.hasPerio accepts, sorted by group, then recorded
	  * date, then recorded time. This makes each group contiguous, with its earliest note first.
	  */
	 private LinkedList<ADentalNote> getPerioDentalNotes()
	 {
		LinkedList<ADentalNote> allNotes = m_DR.getDentalNotesMgr().getDentalNotes();
		LinkedList<ADentalNote> perioNotes = new LinkedList<ADentalNote> ();
		
		if (allNotes != null)
		{
			for (ADentalNote note : allNotes) 
			 {
				// check validity of perio notes for us
				if (CaseHistoryTreeModel.hasPerio(note))
				  perioNotes.add(note);
			 }
		}
		
		// order notes in proper group order
		if (perioNotes.size()>0)
		{
		   Collections.sort(perioNotes, new Comparator() 
				 {
				   public int compare(Object o1, Object o2) 
				   {
					   int res = 0;
					   // group
					   ADentalNote note1 = (ADentalNote) o1;
					   ADentalNote note2 = (ADentalNote) o2;
					   // Subtraction gives the ordering of the int group ids directly: negative,
					   // zero or positive.
					   res = (note1.getGroup() - note2.getGroup());
					   if (res == 0)
					   {
						   // order by measurement date
						   res = (note1.getRecordedDate() - note2.getRecordedDate());
						   if (res == 0)
						   {
							   // order by measurement time
							   res = (note1.getRecordedTime() - note2.getRecordedTime());
						   }
					   }
					   return res;
				   }
				 } );
		}
		
		return perioNotes;
	 }
	
	/**
	 * Builds both cards, fills the combos, shows the start card and wires the mode listeners.
	 * m_UBC is set before any pads are built, because the mobility and furcation pads read it
	 * while being created.
	 */
	public PerioButtonsPanel(DentalRecord dri)
	  {
		super(new CardLayout());

		m_DR = dri;
		m_UBC = DentalRecord.m_ShowLargePerio;
		m_Model = m_DR.getModel();
		m_startButtonsPanel = BetterBoxLayout.createVerticalBox();
		
		ButtonGroup buttonGroup = new ButtonGroup();
		JRadioButton two_point = new JRadioButton(ResDR.L_TWO_POINT);
		JRadioButton four_point = new JRadioButton(ResDR.L_FOUR_POINT);
		JRadioButton six_point = new JRadioButton(ResDR.L_SIX_POINT);
		buttonGroup.add(two_point);
		buttonGroup.add(four_point);
		buttonGroup.add(six_point);
		// Six-point is preselected. It stays selected when no type, or only six-point, is enabled.
		six_point.setSelected(true);

		// show the measurement type choice unless exactly one type is enabled
		if ((!DentalRecord.m_2PointEnabled || DentalRecord.m_4PointEnabled || DentalRecord.m_6PointEnabled) && 
		    (DentalRecord.m_2PointEnabled || !DentalRecord.m_4PointEnabled || DentalRecord.m_6PointEnabled) &&
		    (DentalRecord.m_2PointEnabled || DentalRecord.m_4PointEnabled || !DentalRecord.m_6PointEnabled))
		{
		 // Reached unless exactly one type is enabled: each enabled type is offered as a choice,
		 // and with none enabled, nothing is shown. With exactly one enabled, the else branches
		 // preselect it without showing a choice.
		 if (DentalRecord.m_2PointEnabled)
		   m_startButtonsPanel.add(two_point);
		 if (DentalRecord.m_4PointEnabled)
		   m_startButtonsPanel.add(four_point);
		 if (DentalRecord.m_6PointEnabled)
		   m_startButtonsPanel.add(six_point);
		}
		else if (DentalRecord.m_2PointEnabled)
		  two_point.setSelected(true);
		else if (DentalRecord.m_4PointEnabled)
		  four_point.setSelected(true);
		
		// Each radio button sets its type on every tooth, then invalidates the model.
		two_point.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) 
			  {
				// Walks teeth with next() from FIRST until the END sentinel.
				for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i = (ToothSiteType) i.next()) 
				  {
					Perio perio = dri.getModel().getTooth(i).getPerio();
					perio.MeasurementType(MeasurementType.TWO_POINT);
				  }
				dri.getModel().invalidate();
			  }
		});

		four_point.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) 
			  {
				for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i = (ToothSiteType) i.next()) 
				  {
					Perio perio = dri.getModel().getTooth(i).getPerio();
					perio.MeasurementType(MeasurementType.FOUR_POINT);
				  }
				dri.getModel().invalidate();
			  }
		});

		six_point.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) 
			 {
				for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i = (ToothSiteType) i.next()) 
				  {
					Perio perio = dri.getModel().getTooth(i).getPerio();
					perio.MeasurementType(MeasurementType.SIX_POINT);
				  }
				dri.getModel().invalidate();
			 }
		});

		m_startButtonsPanel.add(Box.createVerticalStrut(4));
		m_startButtonsPanel.add(btnStartRegistration);	
		btnStartRegistration.setToolTipText(ResDR.TT_CONTINUE_MEASURE);
		m_startButtonsPanel.add(Box.createVerticalStrut(4));
		m_startButtonsPanel.add(btnRestartRegistration);	
		m_startButtonsPanel.add(Box.createVerticalStrut(20));
		m_startButtonsPanel.add(btnViewOlder);	
		m_startButtonsPanel.add(Box.createVerticalStrut(4));
		m_startButtonsPanel.add(createDateComboPanel());
		m_startButtonsPanel.add(Box.createVerticalStrut(12));
		m_startButtonsPanel.add(btnCompareDeltas);	
		m_startButtonsPanel.add(Box.createVerticalStrut(4));
		m_startButtonsPanel.add(createDeltaPanel());
		
		// The combo listeners are already attached here, but do nothing while their toggles are
		// off.
		updatePerioSessionDateTimes(true);
	  
		btnRestartRegistration.setToolTipText(ResDR.TT_RESTART_MEASURE);
		// Restart, compare and view-previous take the size of the start button so the column lines
		// up.
		btnRestartRegistration.setMinimumSize(btnStartRegistration.getMinimumSize());
		btnRestartRegistration.setPreferredSize(btnStartRegistration.getPreferredSize());
		btnRestartRegistration.setMaximumSize(btnStartRegistration.getMaximumSize());
		
		btnCompareDeltas.setToolTipText(ResDR.TT_COMPARE_DELTAS);
		btnCompareDeltas.setMinimumSize(btnStartRegistration.getMinimumSize());
		btnCompareDeltas.setPreferredSize(btnStartRegistration.getPreferredSize());
		btnCompareDeltas.setMaximumSize(btnStartRegistration.getMaximumSize());
		
		btnViewOlder.setToolTipText(ResDR.TT_VIEW_PREVIOUS);
		btnViewOlder.setMinimumSize(btnStartRegistration.getMinimumSize());
		btnViewOlder.setPreferredSize(btnStartRegistration.getPreferredSize());
		btnViewOlder.setMaximumSize(btnStartRegistration.getMaximumSize());
		
		m_startButtonsPanel.setOpaque(true);
		m_startButtonsPanel.add(Box.createVerticalGlue());
		
		// Measurement card: Done, then the pocket row, the bleeding/suppuration row, the
		// mobility/furcation row and the gingiva/plaque/calculus row.
		m_measurementButtonsPanel = BetterBoxLayout.createVerticalBox();
		JPanel donebox = AuxStuff.createHorizontalBox();
		JButton donebutton = new JButton(ResDR.L_DONE);
		donebutton.setToolTipText(ResDR.TT_COMMIT_MEASUREMENTS);
		// Ends entry with the same steps as closeAndCommit.
		donebutton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(java.awt.event.ActionEvent e)
					{
					showStartButtons();
					m_Model.setPerioEditMode(false);
					m_Model.setActivePerioEntry(ToothSiteType.NONE, null);
					m_DR.getDentalNotesMgr().commitPerioMeasurements(false);
					updatePerioSessionDateTimes(true);
					}
			});
		m_DoneButton = donebutton;
		donebox.add(donebutton);

		m_measurementButtonsPanel.add(donebox);
		m_measurementButtonsPanel.add(createPocketsPanel());
		m_measurementButtonsPanel.add(createCalculusBleedinPanel());
		m_measurementButtonsPanel.add(createMobilityFurcationPanel());
		m_measurementButtonsPanel.add(createGingivalPlaqueMobilityPanel());
		m_measurementButtonsPanel.setOpaque(true);
		m_measurementButtonsPanel.add(Box.createVerticalGlue());

		// CardLayout first shows the first card added; showStartButtons then switches to the start
		// card.
		add(m_measurementButtonsPanel, PERIO_BUTTONS);
		add(m_startButtonsPanel, START_BUTTONS);

		showStartButtons();

		// Switches off the other modes, shows the measurement card and clears all measurements for
		// the chosen type. Entry then starts at the first tooth that is not missing, walking from
		// TOOTH_18 with nextSite.
		btnRestartRegistration.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			  {
				// turn off delta and view older modes
				if (btnCompareDeltas.isSelected())
				  {
				    btnCompareDeltas.setSelected(false);
				    setDeltaModeEnabled(false);
				  }
				if (btnViewOlder.isSelected())
				  {
				    btnViewOlder.setSelected(false);
				    setViewOldModeEnabled(false, true);  // update measurements
				  }
				
				m_DR.getMenuPanel().getCloseButton().setText(ResDR.L_BTN_SAVE_CLOSE);
				showPerioButtons();
				// Six-point entry starts at site DB; two- and four-point entry starts at D.
				MeasurementType type = MeasurementType.FOUR_POINT;
				PerioLocType pocket = PerioLocType.PERIO_D;
				if (two_point.isSelected()) 
				 {
					type = MeasurementType.TWO_POINT;
					pocket = PerioLocType.PERIO_D;
				 }
				if (four_point.isSelected()) 
				  {
					type = MeasurementType.FOUR_POINT;
					pocket = PerioLocType.PERIO_D;
				  }
				  if (six_point.isSelected()) 
				  {
					type = MeasurementType.SIX_POINT;
					pocket = PerioLocType.PERIO_DB;
				  }
				  
				m_Model.clearPerioMeasurements(type);
				
				// If every tooth is missing, the walk reaches NONE and entry starts at TOOTH_18.
				ToothSiteType startSite = ToothSiteType.TOOTH_18;
			    for (ToothSiteType i = startSite; i != ToothSiteType.NONE; i = ToothSiteType.nextSite(i)) 
			    {
			       if (!m_Model.getTooth(i).isMissing()) {
					 startSite = i;
					 break;   
			       }
			    }
				m_Model.setActivePerioEntry(startSite, pocket);
				m_Model.setShowRecession(true);
				m_Model.setPerioEditMode(true);
			  } 
		} );
		
		// Keeps existing values. Resumes on the active tooth if there is one, otherwise on
		// TOOTH_18, at the first site of the chosen type.
		btnStartRegistration.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			  {
			    // turn off delta and view older modes
				if (btnCompareDeltas.isSelected())
				  {
				    btnCompareDeltas.setSelected(false);
				    setDeltaModeEnabled(false);
				  }
				if (btnViewOlder.isSelected())
				  {
				    btnViewOlder.setSelected(false);
				    setViewOldModeEnabled(false, true);   // update measurements
				  }
				m_Model.setShowRecession(false);
				m_DR.getMenuPanel().getCloseButton().setText(ResDR.L_BTN_SAVE_CLOSE);
				showPerioButtons();
				MeasurementType type = MeasurementType.FOUR_POINT;
				PerioLocType pocket = PerioLocType.PERIO_D;
				if (two_point.isSelected()) 
				  {
					type = MeasurementType.TWO_POINT;
					pocket = PerioLocType.PERIO_D;
				  }
				if (four_point.isSelected()) 
				  {
					type = MeasurementType.FOUR_POINT;
					pocket = PerioLocType.PERIO_D;
				  }
				  if (six_point.isSelected()) 
				     {
					type = MeasurementType.SIX_POINT;
					pocket = PerioLocType.PERIO_DB;
				     }
				  if(m_Model.getActivePerioTootNo() != null &&  m_Model.getActivePerioTootNo() != ToothSiteType.NONE)
					  m_Model.setActivePerioEntry(m_Model.getActivePerioTootNo(), pocket);
				  else
					  m_Model.setActivePerioEntry(ToothSiteType.TOOTH_18, pocket);
				  
				  m_Model.setShowRecession(true);
				  m_Model.setPerioEditMode(true);
			    }	
		} );
		
		// Turns view-previous off first, which reloads the latest session, then applies the
		// compare state.
		btnCompareDeltas.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			  {
				if (btnViewOlder.isSelected())
				  {
				    btnViewOlder.setSelected(false);
				    setViewOldModeEnabled(false, true);  // update measurements
				  }
				
			    setDeltaModeEnabled(btnCompareDeltas.isSelected());
			  } 
		} );
		
		// The toggle starts unselected, so this disables both delta combos and switches model
		// delta mode off.
		setDeltaModeEnabled(btnCompareDeltas.isSelected());
		
		// Turns compare off first, then switches view-previous to the toggle's state and reloads
		// data.
		btnViewOlder.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			  {
				if (btnCompareDeltas.isSelected())
				  {
				    btnCompareDeltas.setSelected(false);
				    setDeltaModeEnabled(false);
				  }
				setViewOldModeEnabled(btnViewOlder.isSelected(), true); // update measurements
			  } 
		} );
		
		// Disables the view-previous combo at start without loading any measurements.
		setViewOldModeEnabled(btnViewOlder.isSelected(), false);  // no measurement update at start
		
	  }
	
	/**
	 * Enables the combos and the model's delta mode. When turned on, it pushes the current start
	 * and end sessions to the model, shows recession and locks editing. Turning it off only
	 * disables the combos and delta mode.
	 */
	public void setDeltaModeEnabled(boolean enabled)
	{
		m_DeltaStartTime.setEnabled(enabled);
		m_DeltaEndTime.setEnabled(enabled);
		
		m_Model.setPerioDeltaMode(enabled);
		
		if (enabled)
		{
		m_DR.getMenuPanel().getCloseButton().setText(ResDR.L_BTN_CLOSE);
		
		  // check initial values for delta display
		  ADentalNote startNote = (ADentalNote) m_DeltaStartTime.getSelectedItem();
		  if (startNote != null)
              updateDeltaStartDataToModel(startNote);  // update to model delta start values
		  // OK, now check initial values as delta end values
		  ADentalNote endNote = (ADentalNote) m_DeltaEndTime.getSelectedItem();
		  if (endNote != null) {
	           updateDeltaEndDataToModel(endNote);
		  }
		 
		m_Model.setShowRecession(true);
				
		m_Model.setPerioEditMode(false);
		}
	}
	
	/**
	 * Enables the view-previous combo; when on, editing is locked. With updateData, reloads either
	 * the selected older session or, when off, the latest one.
	 */
	public void setViewOldModeEnabled(boolean enabled, boolean updateData)
	{
		m_PrevRegistrationTime.setEnabled(enabled);		
		if (enabled) {
		  m_DR.getMenuPanel().getCloseButton().setText(ResDR.L_BTN_CLOSE);
		  
		  // enforce that user cannot change old model data
		  m_Model.setPerioEditMode(false);
		}
		
		if (updateData)
		  updateMeasurementDataToModel();	
	}
	
	/**
	 * Hides the Done button; the other ways to end entry still commit.
	 */
	public void hideDone()
	  {
		m_DoneButton.setVisible(false);
	  }

	/**
	 * Same sequence as Done: start card, edit mode off, no active entry, final commit, then
	 * regroup with reset.
	 */
	public void closeAndCommit()
	  {
		showStartButtons();
		m_Model.setPerioEditMode(false);
		m_Model.setActivePerioEntry(ToothSiteType.NONE, null);
		m_DR.getDentalNotesMgr().commitPerioMeasurements(false);
		updatePerioSessionDateTimes(true);
	  }

	/**
	 * The card is shown before the committer is attached, so the show itself does not trigger it.
	 * From then on, any hierarchy change of the measurement card commits and ends entry.
	 */
	private void showPerioButtons()
	  {
		CardLayout cl = (CardLayout) getLayout();

		cl.show(this, PERIO_BUTTONS);
		m_StartButtons = false;

		m_Committer = new HierarchyListener()
			{
				@Override
				public void hierarchyChanged(HierarchyEvent he)
					{
					// showStartButtons detaches this listener before changing cards, so hiding the
					// card cannot fire it a second time.
					showStartButtons();
					m_Model.setPerioEditMode(false);
					m_Model.setActivePerioEntry(ToothSiteType.NONE, null);
					m_DR.getDentalNotesMgr().commitPerioMeasurements(false);
					updatePerioSessionDateTimes(true);
					// self-cancel
					m_measurementButtonsPanel.removeHierarchyListener(m_Committer);
					m_Committer = null;
					}
			};
		m_measurementButtonsPanel.addHierarchyListener(m_Committer);
	  }

	/**
	 * Detaches the committer before cl.show. Hiding the measurement card changes whether it is
	 * showing, which would otherwise fire hierarchyChanged and commit again.
	 */
	private void showStartButtons()
	  {
		if (m_Committer != null)
			m_measurementButtonsPanel.removeHierarchyListener(m_Committer);
		m_Committer = null;

		CardLayout cl = (CardLayout) getLayout();
		cl.show(this, START_BUTTONS);
		m_StartButtons = true;
	  }

	}
