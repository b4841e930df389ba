/*
 * Builds a Swing panel of 28 toggle buttons, one per tooth position, in two rows of 14 (upper row
 * first, then lower row), each button stacked above a number label. Labels come from one of two
 * parallel 28-entry tables, chosen from a stored setting in the constructor and switchable later
 * through setToothNumbering. Clicking a button looks up a crown in the table given to setCrowns,
 * using a fixed key string, and passes the result to the owning ImplantLibraryDlg. All buttons
 * share one ButtonGroup, so at most one stays selected. createPanel must run before
 * setToothNumbering, because it fills the label array that setToothNumbering rewrites.
 */
package belsatec.implant;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;

import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import sellemex.types.CImplantLib;

public final class ImplantCrownPanel
{
	private Integer		m_CurrentID = new Integer (-1);
	/**
	 * Checked by every button action. When false, a click still selects the button within the
	 * group but leaves m_SelectedCrown and the dialog unchanged. It has package access, so other
	 * code in this package can switch it.
	 */
	boolean				m_SingleInsert = true;
	
	/**
	 * Upper-row buttons from left to right, filled by createCrownButtons. Index i pairs with
	 * m_Labels[i] and with entry i of each numbering table.
	 */
	protected AbstractButton[] m_UpperButtons = new AbstractButton[14];
	/**
	 * Lower-row buttons from left to right. Index i pairs with m_Labels[i + 14] and with entry i +
	 * 14 of each numbering table.
	 */
	protected AbstractButton[] m_LowerButtons = new AbstractButton[14];
	
	/**
	 * Labels in display order: entries 0 to 13 belong to the upper row and entries 14 to 27 to the
	 * lower row. Entries line up one-to-one with m_ADA, so one index gives the same button's label
	 * in either table; for example index 14 gives "47" here and "31" there.
	 */
	private String[] m_FDI = {	"17", "16", "15", "14", "13", "12", "11", "21", "22", "23", "24", "25", "26", "27",
												"47", "46", "45", "44", "43", "42", "41", "31", "32", "33", "34", "35", "36", "37"};
	private String[] m_ADA = {	"2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15",
												"31", "30", "29", "28", "27", "26", "25", "24", "23", "22", "21", "20", "19", "18"};
	/**
	 * Filled by createPanel. Every entry stays null until createPanel has run past
	 * createCrownButtons.
	 */
	private JLabel[] m_Labels = new JLabel[28];
	/**
	 * Records which table the labels currently show. setToothNumbering keeps this flag in step
	 * with the label text.
	 */
	private boolean  m_FDINumberingOn = true;
	
	private ButtonGroup					m_ButtonGroup = new ButtonGroup ();
	/**
	 * Keyed by the strings hard-coded in the button actions, such as "17". It stays null until
	 * setCrowns is called, and while it is null clicks select nothing.
	 */
	private Hashtable <String, CImplantLib>	m_Crowns;
	/**
	 * Set on each accepted click. Hashtable.get returns null for a missing key, so this can be
	 * null, and that null is passed on to the dialog.
	 */
	private CImplantLib								m_SelectedCrown;
	private CImplantLib								m_CurrentCrown;
	private ImplantLibraryDlg						m_ImplantLibraryDlg;
	
	
	/**
	 * Only stores the dialog and picks the label table. No components are built until createPanel
	 * is called.
	 */
	public ImplantCrownPanel (ImplantLibraryDlg implantLibDlg)
	{
		m_ImplantLibraryDlg = implantLibDlg;
		
		// A setting of 0 selects m_FDI. Any other value, for example 1, selects m_ADA.
		final int defaultToothNumbering = RxSettings.getGN (RxSettings.KEY_GN_REG_TOOTH_ID_SYSTEM, 0);
		if (defaultToothNumbering == 0)
			m_FDINumberingOn = true;
		else
			m_FDINumberingOn = false;
	}
	
	/**
	 * Returns the argument unchanged unless it is null, in which case it returns the empty string.
	 */
	private String checkValue (String value)
	{
		if (value == null)
			value = "";
		return value;
	}
	
	/**
	 * Builds the buttons first, then lays out each row as columns of button-over-label, each
	 * column followed by a horizontal filler, and stacks the upper row, a separator and the lower
	 * row. Calling it again creates a fresh set of buttons and labels and overwrites the arrays.
	 */
	public JPanel createPanel ()
	{
		JPanel basePanel = PanelFactory.createEmptyPanel (0);
		
		JPanel buttonPanel = PanelFactory.createEmptyPanel (1);
		JPanel upperPanel = PanelFactory.createEmptyPanel (0);
		JPanel lowerPanel = PanelFactory.createEmptyPanel (0);
		
		// Any exception while creating the buttons, such as a failed icon load, is logged. The
		// empty base panel is then returned, and m_Labels keeps whatever it held before.
		try {
			createCrownButtons ();
		} catch (Exception e) {
			RxLogWriter.LOG.catching (e);
			return basePanel;
		}
		
		// The table is chosen once, here. Later switches go through setToothNumbering, which
		// rewrites the stored labels in place.
		String [] labels = m_FDINumberingOn ? m_FDI : m_ADA; 

		for (int i = 0; i < m_UpperButtons.length; ++i) 
		{
			AbstractButton b = m_UpperButtons[i];
			b.setAlignmentX(0.5f);
			
			JPanel p = PanelFactory.createEmptyPanel (1);
			p.add (b);
			
			// The table index matches the button index, so each label sits under its own button.
			JLabel label = new JLabel (labels[i]);
			m_Labels[i] = label;
			
			label.setAlignmentX (0.5f);
			p.add (label);
			
			upperPanel.add (p);
			upperPanel.add (PanelFactory.createFillerX());
		}

		// The lower row starts with a leading filler (argument 8) that the upper row lacks, which
		// shifts the lower columns sideways relative to the upper ones.
		lowerPanel.add (PanelFactory.createFillerX(8));
		
		for (int i = 0; i < m_LowerButtons.length; ++i) 
		{
			AbstractButton b = m_LowerButtons[i];
			b.setAlignmentX(0.5f);
			
			JPanel p = PanelFactory.createEmptyPanel (1);
			p.add (b);
			
			// The lower row reads the second half of the table. For example, i = 0 takes
			// labels[14] and stores the label in m_Labels[14].
			JLabel label = new JLabel (labels[i + 14]);
			m_Labels[i + 14] = label;
			
			label.setAlignmentX (0.5f);
			p.add (label);
			
			lowerPanel.add (p);
			lowerPanel.add (PanelFactory.createFillerX());
		}

		buttonPanel.add (upperPanel);
		buttonPanel.add (PanelFactory.createSeparatorY());
		buttonPanel.add (lowerPanel);
		// An X alignment of 0 left-aligns the stacked rows inside basePanel.
		buttonPanel.setAlignmentX(0);
		
		basePanel.add (buttonPanel);
		
		return basePanel;
	}
	
	/**
	 * Rewrites all 28 label texts from the requested table, or returns early when that table is
	 * already shown. It needs a completed createPanel, because it dereferences every m_Labels
	 * entry. The flag is updated only after the texts change, so an early return leaves it as it
	 * was.
	 */
	private void setToothNumbering (boolean fdi)
	{
		if (fdi) {
			if (m_FDINumberingOn)
				return;
			
			for (int i = 0; i < m_Labels.length; i++)
				m_Labels[i].setText ( m_FDI[i] );
		} else {
			if (!m_FDINumberingOn)
				return;
			
			for (int i = 0; i < m_Labels.length; i++) 
				m_Labels[i].setText ( m_ADA[i] );
		}
		
		m_FDINumberingOn = fdi;
	}
	
	/**
	 * Creates one anonymous action per tooth, each with its own hard-coded lookup key, plus a
	 * button whose plain icon and "_s" icon come from ResImg. The "_s" icon is used for both the
	 * selected and the rollover state. The order of assignment follows m_FDI, so lookup keys and
	 * m_FDI labels match index for index, whichever table is displayed.
	 */
	private void createCrownButtons () {
		
		AbstractAction action = null;
		AbstractButton button = null;

		action = new AbstractAction (){
			public void actionPerformed (ActionEvent e){

				// Both conditions are checked on every click. With m_Crowns still null, or
				// m_SingleInsert false, the click changes only which button looks selected.
				if (m_SingleInsert && m_Crowns != null)	{
					m_SelectedCrown = m_Crowns.get ("17");
					m_ImplantLibraryDlg.setSelectedCrown (m_SelectedCrown);
				}
			}
		};
		button = createButton (action, ResImg.loadIcon ("i_crown_17.png"), ResImg.loadIcon ("i_crown_17_s.png"),
																	 ResImg.loadIcon ("i_crown_17_s.png"), 17, true);
		// The slot index fixes the column position, because createPanel lays the buttons out in
		// array order.
		m_UpperButtons[0] = button;
		
		action = new AbstractAction (){
			public void actionPerformed (ActionEvent e){

				if (m_SingleInsert && m_Crowns != null)	{
					m_SelectedCrown = m_Crowns.get ("16");
					m_ImplantLibraryDlg.setSelectedCrown (m_SelectedCrown);
				}
			}
		};
		button = createButton (action, ResImg.loadIcon ("i_crown_16.png"), ResImg.loadIcon ("i_crown_16_s.png"),
																	 ResImg.loadIcon ("i_crown_16_s.png"), 16, true);
		m_UpperButtons[1] = button;
		
		action = new AbstractAction (){
			public void actionPerformed (ActionEvent e){

				if (m_SingleInsert && m_Crowns != null)	{
					m_SelectedCrown = m_Crowns.get ("15");
					m_ImplantLibraryDlg.setSelectedCrown (m_SelectedCrown);
					}
			}
		};
		button = createButton (action, ResImg.loadIcon ("i_crown_15.png"), ResImg.loadIcon ("i_crown_15_s.png"),
																	 ResImg.loadIcon ("i_crown_15_s.png"), 15, true);
		m_UpperButtons[2] = button;
		
		action = new AbstractAction (){
			public void actionPerformed (ActionEvent e){

				if (m_SingleInsert && m_Crowns != null)	{
					m_SelectedCrown = m_Crowns.get ("14");
					m_ImplantLibraryDlg.setSelectedCrown (m_SelectedCrown);
				}
			}
		};
		button = createButton (action, ResImg.loadIcon ("i_crown_14.png"), ResImg.loadIcon ("i_crown_14_s.png"),
																	 ResImg.loadIcon ("i_crown_14_s.png"), 14, true);
		m_UpperButtons[3] = button;
		
		action = new AbstractAction (){
			public void actionPerformed (ActionEvent e){

				if (m_SingleInsert && m_Crowns != null)	{
					m_SelectedCrown = m_Crowns.get ("13");
					m_ImplantLibraryDlg.setSelectedCrown (m_SelectedCrown);
				}
			}
		};
		button = createButton (action, ResImg.loadIcon ("i_crown_13.png"), ResImg.loadIcon ("i_crown_13_s.png"),
																	 ResImg.loadIcon ("i_crown_13_s.png"), 13, true);
		m_UpperButtons[4] = button;
		
		action = new AbstractAction (){
			public void actionPerformed (ActionEvent e){

				if (m_SingleInsert && m_Crowns != null)	{
					m_SelectedCrown = m_Crowns.get ("12");
					m_ImplantLibraryDlg.setSelectedCrown (m_SelectedCrown);
				}
			}
		};
		button = createButton (action, ResImg.loadIcon ("i_crown_12.png"), ResImg.loadIcon ("i_crown_12_s.png"),
																	 ResImg.loadIcon ("i_crown_12_s.png"), 12, true);
		m_UpperButtons[5] = button;
		
		action = new AbstractAction (){
			public void actionPerformed (ActionEvent e){

				if (m_SingleInsert && m_Crowns != null)	{
					m_SelectedCrown = m_Crowns.get ("11");
					m_ImplantLibraryDlg.setSelectedCrown (m_SelectedCrown);
				}
			}
		};
		button = createButton (action, ResImg.loadIcon ("i_crown_11.png"), ResImg.loadIcon ("i_crown_11_s.png"),
																	 ResImg.loadIcon ("i_crown_11_s.png"), 11, true);
		m_UpperButtons[6] = button;

		action = new AbstractAction (){
			public void actionPerformed (ActionEvent e){

				if (m_SingleInsert && m_Crowns != null)	{
					m_SelectedCrown = m_Crowns.get ("21");
					m_ImplantLibraryDlg.setSelectedCrown (m_SelectedCrown);
				}
			}
		};
		button = createButton (action, ResImg.loadIcon ("i_crown_21.png"), ResImg.loadIcon ("i_crown_21_s.png"),
																	 ResImg.loadIcon ("i_crown_21_s.png"), 21, true);
		m_UpperButtons[7] = button;

		action = new AbstractAction (){
			public void actionPerformed (ActionEvent e){

				if (m_SingleInsert && m_Crowns != null)	{
					m_SelectedCrown = m_Crowns.get ("22");
					m_ImplantLibraryDlg.setSelectedCrown (m_SelectedCrown);
				}
			}
		};
		button = createButton (action, ResImg.loadIcon ("i_crown_22.png"), ResImg.loadIcon ("i_crown_22_s.png"),
																	 ResImg.loadIcon ("i_crown_22_s.png"), 22, true);
		m_UpperButtons[8] = button;

		action = new AbstractAction (){
			public void actionPerformed (ActionEvent e){

				if (m_SingleInsert && m_Crowns != null)	{
					m_SelectedCrown = m_Crowns.get ("23");
					m_ImplantLibraryDlg.setSelectedCrown (m_SelectedCrown);
				}
			}
		};
		button = createButton (action, ResImg.loadIcon ("i_crown_23.png"), ResImg.loadIcon ("i_crown_23_s.png"),
																	 ResImg.loadIcon ("i_crown_23_s.png"), 23, true);
		m_UpperButtons[9] = button;

		action = new AbstractAction (){
			public void actionPerformed (ActionEvent e){

				if (m_SingleInsert && m_Crowns != null)	{
					m_SelectedCrown = m_Crowns.get ("24");
					m_ImplantLibraryDlg.setSelectedCrown (m_SelectedCrown);
				}
			}
		};
		button = createButton (action, ResImg.loadIcon ("i_crown_24.png"), ResImg.loadIcon ("i_crown_24_s.png"),
																	 ResImg.loadIcon ("i_crown_24_s.png"), 24, true);
		m_UpperButtons[10] = button;

		action = new AbstractAction (){
			public void actionPerformed (ActionEvent e){

				if (m_SingleInsert && m_Crowns != null)	{
					m_SelectedCrown = m_Crowns.get ("25");
					m_ImplantLibraryDlg.setSelectedCrown (m_SelectedCrown);
				}
			}
		};
		button = createButton (action, ResImg.loadIcon ("i_crown_25.png"), ResImg.loadIcon ("i_crown_25_s.png"),
																	 ResImg.loadIcon ("i_crown_25_s.png"), 25, true);
		m_UpperButtons[11] = button;

		action = new AbstractAction (){
			public void actionPerformed (ActionEvent e){

				if (m_SingleInsert && m_Crowns != null)	{
					m_SelectedCrown = m_Crowns.get ("26");
					m_ImplantLibraryDlg.setSelectedCrown (m_SelectedCrown);
				}
			}
		};
		button = createButton (action, ResImg.loadIcon ("i_crown_26.png"), ResImg.loadIcon ("i_crown_26_s.png"),
																	 ResImg.loadIcon ("i_crown_26_s.png"), 16, true);
		m_UpperButtons[12] = button;

		action = new AbstractAction (){
			public void actionPerformed (ActionEvent e){

				if (m_SingleInsert && m_Crowns != null)	{
					m_SelectedCrown = m_Crowns.get ("27");
					m_ImplantLibraryDlg.setSelectedCrown (m_SelectedCrown);
				}
			}
		};
		button = createButton (action, ResImg.loadIcon ("i_crown_27.png"), ResImg.loadIcon ("i_crown_27_s.png"),
																	 ResImg.loadIcon ("i_crown_27_s.png"), 27, true);
		m_UpperButtons[13] = button;

		action = new AbstractAction (){
			public void actionPerformed (ActionEvent e){

				// The lower row starts here, at index 0, with the same pattern of one action and
				// one button per slot.
				if (m_SingleInsert && m_Crowns != null)	{
					m_SelectedCrown = m_Crowns.get ("47");
					m_ImplantLibraryDlg.setSelectedCrown (m_SelectedCrown);
				}
			}
		};
		button = createButton (action, ResImg.loadIcon ("i_crown_47.png"), ResImg.loadIcon ("i_crown_47_s.png"),
																	 ResImg.loadIcon ("i_crown_47_s.png"), 47, true);
		m_LowerButtons[0] = button;

		action = new AbstractAction (){
			public void actionPerformed (ActionEvent e){

				if (m_SingleInsert && m_Crowns != null)	{
					m_SelectedCrown = m_Crowns.get ("46");
					m_ImplantLibraryDlg.setSelectedCrown (m_SelectedCrown);
				}
			}
		};
		button = createButton (action, ResImg.loadIcon ("i_crown_46.png"), ResImg.loadIcon ("i_crown_46_s.png"),
																	 ResImg.loadIcon ("i_crown_46_s.png"), 46, true);
		m_LowerButtons[1] = button;

		action = new AbstractAction (){
			public void actionPerformed (ActionEvent e){

				if (m_SingleInsert && m_Crowns != null)	{
					m_SelectedCrown = m_Crowns.get ("45");
					m_ImplantLibraryDlg.setSelectedCrown (m_SelectedCrown);
				}
			}
		};
		button = createButton (action, ResImg.loadIcon ("i_crown_45.png"), ResImg.loadIcon ("i_crown_45_s.png"),
																	 ResImg.loadIcon ("i_crown_45_s.png"), 45, true);
		m_LowerButtons[2] = button;

		action = new AbstractAction (){
			public void actionPerformed (ActionEvent e){

				if (m_SingleInsert && m_Crowns != null)	{
					m_SelectedCrown = m_Crowns.get ("44");
					m_ImplantLibraryDlg.setSelectedCrown (m_SelectedCrown);
				}
			}
		};
		button = createButton (action, ResImg.loadIcon ("i_crown_44.png"), ResImg.loadIcon ("i_crown_44_s.png"),
																	 ResImg.loadIcon ("i_crown_44_s.png"), 44, true);
		m_LowerButtons[3] = button;

		action = new AbstractAction (){
			public void actionPerformed (ActionEvent e){

				if (m_SingleInsert && m_Crowns != null)	{
					m_SelectedCrown = m_Crowns.get ("43");
					m_ImplantLibraryDlg.setSelectedCrown (m_SelectedCrown);
				}
			}
		};
		button = createButton (action, ResImg.loadIcon ("i_crown_43.png"), ResImg.loadIcon ("i_crown_43_s.png"),
																	 ResImg.loadIcon ("i_crown_43_s.png"), 43, true);
		m_LowerButtons[4] = button;

		action = new AbstractAction (){
			public void actionPerformed (ActionEvent e){

				if (m_SingleInsert && m_Crowns != null)	{
					m_SelectedCrown = m_Crowns.get ("42");
					m_ImplantLibraryDlg.setSelectedCrown (m_SelectedCrown);
				}
			}
		};
		button = createButton (action, ResImg.loadIcon ("i_crown_42.png"), ResImg.loadIcon ("i_crown_42_s.png"),
																	 ResImg.loadIcon ("i_crown_42_s.png"), 42, true);
		m_LowerButtons[5] = button;

		action = new AbstractAction (){
			public void actionPerformed (ActionEvent e){

				if (m_SingleInsert && m_Crowns != null)	{
					m_SelectedCrown = m_Crowns.get ("41");
					m_ImplantLibraryDlg.setSelectedCrown (m_SelectedCrown);
				}
			}
		};
		button = createButton (action, ResImg.loadIcon ("i_crown_41.png"), ResImg.loadIcon ("i_crown_41_s.png"),
																	 ResImg.loadIcon ("i_crown_41_s.png"), 41, true);
		m_LowerButtons[6] = button;

		action = new AbstractAction (){
			public void actionPerformed (ActionEvent e){

				if (m_SingleInsert && m_Crowns != null)	{
					m_SelectedCrown = m_Crowns.get ("31");
					m_ImplantLibraryDlg.setSelectedCrown (m_SelectedCrown);
				}
			}
		};
		button = createButton (action, ResImg.loadIcon ("i_crown_31.png"), ResImg.loadIcon ("i_crown_31_s.png"),
																	 ResImg.loadIcon ("i_crown_31_s.png"), 31, true);
		m_LowerButtons[7] = button;

		action = new AbstractAction (){
			public void actionPerformed (ActionEvent e){

				if (m_SingleInsert && m_Crowns != null)	{
					m_SelectedCrown = m_Crowns.get ("32");
					m_ImplantLibraryDlg.setSelectedCrown (m_SelectedCrown);
				}
			}
		};
		button = createButton (action, ResImg.loadIcon ("i_crown_32.png"), ResImg.loadIcon ("i_crown_32_s.png"),
																	 ResImg.loadIcon ("i_crown_32_s.png"), 32, true);
		m_LowerButtons[8] = button;

		action = new AbstractAction (){
			public void actionPerformed (ActionEvent e){

				if (m_SingleInsert && m_Crowns != null)	{
					m_SelectedCrown = m_Crowns.get ("33");
					m_ImplantLibraryDlg.setSelectedCrown (m_SelectedCrown);
				}
			}
		};
		button = createButton (action, ResImg.loadIcon ("i_crown_33.png"), ResImg.loadIcon ("i_crown_33_s.png"),
																	 ResImg.loadIcon ("i_crown_33_s.png"), 33, true);
		m_LowerButtons[9] = button;

		action = new AbstractAction (){
			public void actionPerformed (ActionEvent e){

				if (m_SingleInsert && m_Crowns != null)	{
					m_SelectedCrown = m_Crowns.get ("34");
					m_ImplantLibraryDlg.setSelectedCrown (m_SelectedCrown);
				}
			}
		};
		button = createButton (action, ResImg.loadIcon ("i_crown_34.png"), ResImg.loadIcon ("i_crown_34_s.png"),
																	 ResImg.loadIcon ("i_crown_34_s.png"), 34, true);
		m_LowerButtons[10] = button;

		action = new AbstractAction (){
			public void actionPerformed (ActionEvent e){

				if (m_SingleInsert && m_Crowns != null)	{
					m_SelectedCrown = m_Crowns.get ("35");
					m_ImplantLibraryDlg.setSelectedCrown (m_SelectedCrown);
				}
			}
		};
		button = createButton (action, ResImg.loadIcon ("i_crown_35.png"), ResImg.loadIcon ("i_crown_35_s.png"),
																	 ResImg.loadIcon ("i_crown_35_s.png"), 35, true);
		m_LowerButtons[11] = button;

		action = new AbstractAction (){
			public void actionPerformed (ActionEvent e){

				if (m_SingleInsert && m_Crowns != null)	{
					m_SelectedCrown = m_Crowns.get ("36");
					m_ImplantLibraryDlg.setSelectedCrown (m_SelectedCrown);
				}
			}
		};
		button = createButton (action, ResImg.loadIcon ("i_crown_36.png"), ResImg.loadIcon ("i_crown_36_s.png"),
																	 ResImg.loadIcon ("i_crown_36_s.png"), 36, true);
		m_LowerButtons[12] = button;

		action = new AbstractAction (){
			public void actionPerformed (ActionEvent e){

				if (m_SingleInsert && m_Crowns != null)	{
					m_SelectedCrown = m_Crowns.get ("37");
					m_ImplantLibraryDlg.setSelectedCrown (m_SelectedCrown);
				}
			}
		};
		button = createButton (action, ResImg.loadIcon ("i_crown_37.png"), ResImg.loadIcon ("i_crown_37_s.png"),
																	 ResImg.loadIcon ("i_crown_37_s.png"), 37, true);
		m_LowerButtons[13] = button;

		// The buttons join the shared group only after all 28 exist. Selecting any button then
		// deselects the one selected before.
		for (int i = 0; i < m_UpperButtons.length; ++i)
			m_ButtonGroup.add (m_UpperButtons[i]);

		for (int i = 0; i < m_LowerButtons.length; ++i)
			m_ButtonGroup.add (m_LowerButtons[i]);
	}

	/**
	 * Deselects every button in the group. It does not reset m_SelectedCrown and does not notify
	 * the dialog.
	 */
	public void clearSelection ()
	{
		m_ButtonGroup. clearSelection ();
	}
	
	/**
	 * Stores the given table itself, not a copy, and lookups happen only when a button is clicked.
	 * Later changes to that table therefore affect later clicks, and passing null makes clicks
	 * select nothing.
	 */
	public void setCrowns (Hashtable<String, CImplantLib> crowns)
	{
		m_Crowns = crowns;
	}
	
	/**
	 * Creates a JToggleButton or a JButton around the action, then fixes its size. The width comes
	 * from the plain icon's image and the height is 74, applied to the minimum, preferred and
	 * maximum sizes alike, so layouts cannot stretch or shrink the button.
	 */
	protected AbstractButton createButton (
		Action action, ImageIcon icon, ImageIcon selectedIcon, ImageIcon rolloverIcon,
		int toolTip, boolean toggleButton)
	{
		AbstractButton button = null;

		if (toggleButton)
			button = new JToggleButton (action);
		else
			button = new JButton (action);

		button.setIcon (icon);
		// The selected icon doubles as the pressed and rollover-selected icon, so a selected
		// button keeps the same look under the mouse.
		button.setSelectedIcon (selectedIcon);
		button.setPressedIcon (selectedIcon);
		button.setRolloverIcon (rolloverIcon);
		button.setRolloverSelectedIcon (selectedIcon);
		// Tags the button with a client property key; only code that reads that key reacts to it.
		button.putClientProperty ("CYREREX_PLAIN_BUTTON", Boolean.TRUE);
		
	  // This assumes a non-null icon, because getImage is called on it directly.
	  Image image = icon.getImage();
	  int w = image.getWidth( null );
	  int h = 74;
		
		button.setMinimumSize(new Dimension(w, h));
		button.setPreferredSize(new Dimension(w, h));
		button.setMaximumSize(new Dimension(w, h));
		// With opaque off, the parent panel's background shows around the icon.
		button.setOpaque (false);

		return button;
	}
	
}
