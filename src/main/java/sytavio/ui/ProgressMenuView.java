package sytavio.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

import ralradex.tools.RxLogWriter;

import sellemex.types.CImage;

import sytavio.enums.NoteTypeType;
import sytavio.enums.SpecialButtonType;
import sytavio.menueditor.ButtonDesc;
import sytavio.menus.DentalMenuItem;
import sytavio.notes.ADentalNote;
import sytavio.notes.MenuPath;
import sytavio.notes.PlainSelection;
import sytavio.txplan.TreatmentPlanPanel;

/**
 * An opened menu of the clinical content in the record's menu panel: the menu's items as a tree
 * of rows. Clicking an item with sub menus opens or closes it; clicking a leaf charts it: the
 * input it needs is asked for (InputDialog), then a note with the menu path, the selected teeth
 * and the input is added to the record (in a plan tab the item becomes a treatment option of
 * the plan instead).
 */
public class ProgressMenuView extends JPanel
{
	private static final int INDENT = 14;

	private final DentalRecord m_DR;
	private final MenuPanel m_MenuPanel;
	private final NoteTypeType m_NoteType;
	private final SpecialButtonType m_ButtonType;
	private final int m_Prefix1MenuID;
	private final int m_Prefix2MenuID;
	private final int m_PlanID;
	private final boolean m_InPlanTab;
	private final boolean m_HighLevel;
	private final boolean m_InProgress;
	private final boolean m_InScheduling;
	private final boolean m_Special;

	private final MenuViewItem m_Top;
	private MenuViewItem m_Focused;
	private MenuViewItem m_UnderMouse;
	private final LinkedList<JButton> m_Rows = new LinkedList<JButton>();

	private final Action m_CloseAction;

	ProgressMenuView(DentalRecord dr, MenuPanel menuPanel, NoteTypeType noteType, SpecialButtonType buttonType,
			int prefix1, int prefix2, DentalMenuItem menu, int planID, boolean inPlanTab, boolean highLevel,
			boolean inProgress, boolean inScheduling, boolean special)
	{
		m_DR = dr;
		m_MenuPanel = menuPanel;
		// A null note type becomes NONE.
		m_NoteType = noteType == null ? NoteTypeType.NONE : noteType;
		m_ButtonType = buttonType;
		m_Prefix1MenuID = prefix1;
		m_Prefix2MenuID = prefix2;
		m_PlanID = planID;
		m_InPlanTab = inPlanTab;
		m_HighLevel = highLevel;
		m_InProgress = inProgress;
		m_InScheduling = inScheduling;
		m_Special = special;

		m_Top = new MenuViewItem(null, "", menu);
		// Set before recalcHeight, because the children made there copy it from the top item.
		m_Top.m_ClinicalContent = dr == null ? null : dr.getClinicalContent();
		m_Top.setExpanded(true);
		m_Focused = m_Top;

		m_CloseAction = new AbstractAction("Close")
		{
			public void actionPerformed(ActionEvent e)
			{
				// closeMenu ignores this view once another menu has replaced it.
				if (m_MenuPanel != null)
					m_MenuPanel.closeMenu(ProgressMenuView.this);
			}
		};

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBackground(Color.WHITE);
		setAlignmentX(Component.LEFT_ALIGNMENT);
		recalcHeight();
	}

	/** The action that closes this menu (as the close button does). */
	public Action getCloseAction()
	{
		return m_CloseAction;
	}

	/** The item of the row under the mouse, null when the mouse is elsewhere. */
	public MenuViewItem getItemUnderMouse()
	{
		return m_UnderMouse;
	}

	/** The item of the menu opened (the button's menu). */
	public MenuViewItem getTreeTopItem()
	{
		return m_Top;
	}

	/** Marks the item as the one the user works in (shown highlighted). */
	public void focusOnMenu(MenuViewItem item)
	{
		m_Focused = item == null ? m_Top : item;
		for (JButton b : m_Rows)
			b.setBackground(b.getClientProperty(MenuViewItem.class) == m_Focused ? new Color(0xCC, 0xDD, 0xFF) : Color.WHITE);
		repaint();
	}

	/** Same as focusOnMenu; called when an input dialog closes. */
	public void setFocusedMenu(MenuViewItem item)
	{
		focusOnMenu(item);
	}

	/** Lays the rows out again for the items now open. */
	public void recalcHeight()
	{
		// All rows are rebuilt on every open or close. The width is that of the widest row, and
		// the height is the sum of the row heights.
		removeAll();
		m_Rows.clear();
		addRows(m_Top, 0);
		int h = 0;
		int w = 0;
		for (JButton b : m_Rows)
		{
			Dimension d = b.getPreferredSize();
			h += d.height;
			w = Math.max(w, d.width);
		}
		setPreferredSize(new Dimension(w, h));
		// The rows are new, so the highlight is applied again.
		focusOnMenu(m_Focused);
		revalidate();
		repaint();
	}

	/** Scrolls the focused item's row into view. */
	public void scrollToInMenu()
	{
		for (JButton b : m_Rows)
		{
			// Nothing scrolls when the focused item has no row, for instance inside a closed menu.
			if (b.getClientProperty(MenuViewItem.class) == m_Focused)
			{
				Rectangle r = b.getBounds();
				scrollRectToVisible(r);
				return;
			}
		}
	}

	private void addRows(MenuViewItem item, int depth)
	{
		// An item without a menu item adds neither a row nor its children.
		if (item.getMenuItem() == null)
			return;
		// a button's menu without sub menus (free text, consultation) is itself the row charted
		if (item != m_Top || item.getChildren() == null)
			m_Rows.add(createRow(item, depth));
		if (item.isExpanded() && item.getChildren() != null)
			for (MenuViewItem child : item.getChildren())
			{
				DentalMenuItem dmi = child.getMenuItem();
				// plan tabs hide the items not used in plans, the progress tab those hidden there
				if ((m_InPlanTab && dmi.isTxHidden()) || (m_InScheduling && !dmi.m_ShowInScheduling))
					continue;
				addRows(child, item == m_Top ? 0 : depth + 1);
			}
	}

	private JButton createRow(final MenuViewItem item, int depth)
	{
		// An empty list of children still counts, so the row gets a "+" or "-" and a click toggles
		// it.
		boolean hasChildren = item.getChildren() != null;
		String text = item.getDescription(m_DR);
		text = DentalMenuItem.stripDescription(text);
		if (hasChildren)
			text = (item.isExpanded() ? "- " : "+ ") + text;
		final JButton b = new JButton(text);
		b.putClientProperty(MenuViewItem.class, item);
		b.setHorizontalAlignment(JButton.LEFT);
		b.setBorder(BorderFactory.createEmptyBorder(2, 4 + depth * INDENT, 2, 4));
		b.setMargin(new Insets(0, 0, 0, 0));
		b.setContentAreaFilled(true);
		b.setFocusPainted(false);
		b.setAlignmentX(Component.LEFT_ALIGNMENT);
		// The maximum width is unbounded, so BoxLayout stretches each row across the panel while
		// keeping its height.
		b.setMaximumSize(new Dimension(Integer.MAX_VALUE, b.getPreferredSize().height));
		b.addMouseListener(new MouseAdapter()
		{
			public void mouseEntered(MouseEvent e)
			{
				m_UnderMouse = item;
			}

			public void mouseExited(MouseEvent e)
			{
				if (m_UnderMouse == item)
					m_UnderMouse = null;
			}
		});
		b.addActionListener(e -> itemClicked(item));
		add(b);
		return b;
	}

	/**
	 * Opens or closes an item with sub menus; charts a leaf.
	 */
	void itemClicked(MenuViewItem item)
	{
		// Opening or closing rebuilds all rows before scrolling, since the old buttons are gone.
		if (item.getChildren() != null)
		{
			item.setExpanded(!item.isExpanded());
			focusOnMenu(item);
			recalcHeight();
			scrollToInMenu();
			return;
		}
		focusOnMenu(item);
		// Errors while charting are logged, not thrown, so the focus still goes back to the
		// father.
		try
		{
			chart(item);
		}
		catch (Exception ex)
		{
			RxLogWriter.LOG.catching(ex);
		}
		// For the top item the father is null, which focusOnMenu treats as the top.
		focusOnMenu(item.getFather());
	}

	/**
	 * The menu path of an item: the button's prefix menus, then the menus from the top of this
	 * menu down to the item.
	 */
	MenuPath getMenuPath(MenuViewItem item)
	{
		LinkedList<Integer> ids = new LinkedList<Integer>();
		// Goes from the top item down to the item. With prefixes 5 and 0, top 100, and item 130
		// under 120, the path is 5, 100, 120, 130.
		for (MenuViewItem i = item; i != null; i = i.getFather())
			ids.addFirst(i.getMenuItem().getID());
		MenuPath path = new MenuPath();
		if (m_Prefix1MenuID != 0)
			path.addToMenuPath(m_Prefix1MenuID);
		if (m_Prefix2MenuID != 0)
			path.addToMenuPath(m_Prefix2MenuID);
		for (Integer id : ids)
			path.addToMenuPath(id);
		return path;
	}

	private void chart(MenuViewItem item)
	{
		// Without a model or selection, an empty selection is charted.
		PlainSelection selection = m_DR.getModel() == null || m_DR.getModel().getSelection() == null
				? new PlainSelection() : m_DR.getModel().getSelection().getPlainSelection();
		DentalMenuItem dmi = item.getMenuItem();

		// In a plan tab outside progress, no input is asked and no note is made.
		if (m_InPlanTab && !m_InProgress)
		{
			TreatmentPlanPanel tpp = m_DR.getTreatmentPlanPanel();
			if (tpp != null)
			{
				ButtonDesc bd = m_DR.getClinicalContent() == null ? null
						: m_DR.getClinicalContent().getButtonDesc(m_Top.getMenuItem().getID());
				int fatherID = item.getFather() == null ? 0 : item.getFather().getMenuItem().getID();
				// A direct child of the top adds a treatment option with the button's descriptor;
				// a deeper item updates the option under its father's ID.
				if (item.getFather() == m_Top)
					tpp.addTreatmentOption(bd, this, dmi.getID(), selection);
				else
					tpp.updateTreatmentOption(this, fatherID, dmi.getID(), selection, false);
			}
			return;
		}

		// the dialog is centred on the record's window
		if (!InputDialog.getInput(m_DR, this, item, -1, -1, false))
			return;

		// charted while images are selected (radiology), the note is a finding on each of them
		LinkedList<CImage> images = new LinkedList<CImage>();
		if (m_DR.getModel() != null && m_DR.getModel().getImageSelection() != null)
			images.addAll(m_DR.getModel().getImageSelection());
		// The null entry makes the loop run once, with image ID 0 and no reference text.
		if (images.isEmpty())
			images.add(null);
		for (CImage image : images)
		{
			// One note per selected image, each with the same input.
			ADentalNote note = ADentalNote.createMenuNote(m_DR, 0, null, m_NoteType, dmi.getActionType(),
					item.getMaterial(), item.getMaterialLot(), item.getInputType(), item.getInputValue(),
					item.getInputText() == null ? "" : item.getInputText(), item.getAttributeValues(),
					selection, getMenuPath(item), image == null ? 0 : image.getImageID(),
					image == null ? null : MenuViewItem.formImageRefString(image), dmi.requiresApproval(), false, 0, null, 0);
			CaseHistoryPanel.setConsultApprover(m_DR, note);
			m_DR.getDentalNotesMgr().addNote(note);
		}
		// The database is updated once, after all notes have been added.
		m_DR.getDentalNotesMgr().updateDatabase();
		if (m_MenuPanel != null)
			m_MenuPanel.getCloseButton().setEnabled(true);
	}
}
