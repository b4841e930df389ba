package sytavio.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import sytavio.enums.NoteTypeType;
import sytavio.enums.SpecialButtonType;
import sytavio.menus.DentalMenuItem;
import sytavio.res.ResDR;

/**
 * The record's menu panel: shows the menu a content button opened (a ProgressMenuView) in a
 * scroll pane, under a top panel with the menu's title and the close button.
 */
public class MenuPanel extends JPanel
{
	/**
	 * May be null; closeMenu and getPerioButtonsPanel check it before use.
	 */
	private final DentalRecord m_DR;
	private final JPanel m_TopPanel = new JPanel(new BorderLayout());
	private final JLabel m_Title = new JLabel(" ");
	private final JButton m_CloseButton = new JButton(ResDR.L_BTN_CLOSE);
	private final JScrollPane m_MenuScroll = new JScrollPane();
	private ProgressMenuView m_Active;
	private PerioButtonsPanel m_PerioButtonsPanel;

	public MenuPanel(DentalRecord dr)
	{
		super(new BorderLayout());
		m_DR = dr;
		setOpaque(false);
		m_TopPanel.setOpaque(false);
		m_TopPanel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
		m_TopPanel.add(m_Title, BorderLayout.CENTER);
		m_TopPanel.add(m_CloseButton, BorderLayout.EAST);
		m_CloseButton.setEnabled(false);
		// Closing goes through the open view's own close action, so the close button and the view
		// close a menu the same way, by closeMenu.
		m_CloseButton.addActionListener(e -> {
			if (m_Active != null)
				m_Active.getCloseAction().actionPerformed(e);
		});
		m_MenuScroll.getVerticalScrollBar().setUnitIncrement(18);
		add(m_TopPanel, BorderLayout.NORTH);
		add(m_MenuScroll, BorderLayout.CENTER);
	}

	/**
	 * Opens a menu of the clinical content in this panel, replacing the menu open before.
	 * @param noteType the type of the notes charted from it
	 * @param buttonType the kind of button that opened it
	 * @param prefix1 first menu put in front of the charted item's path (0: none)
	 * @param prefix2 second menu put in front of the path (0: none)
	 * @param menu the menu to open
	 * @param planID the treatment plan it charts into (0: the current one)
	 * @param inPlanTab whether it was opened from a plan tab
	 * @param highLevel whether it is the high level plan menu
	 * @param inProgress whether it charts progress notes
	 * @param inScheduling whether it was opened from the scheduling tab
	 * @param special whether the button is marked special
	 * @param createNotes false for the radiology menus the radiology controller opens in the imaging
	 *            modules (findings, image evaluation, indication and request), true for the others;
	 *            a charted leaf is recorded as a note either way
	 * @return the view of the opened menu
	 */
	public ProgressMenuView activateMenu(NoteTypeType noteType, SpecialButtonType buttonType, int prefix1, int prefix2,
			DentalMenuItem menu, int planID, boolean inPlanTab, boolean highLevel, boolean inProgress,
			boolean inScheduling, boolean special, boolean createNotes)
	{
		if (menu == null)
			throw new IllegalArgumentException("no menu to open");
		// Only one menu is open at a time. The replaced view's close action then does nothing,
		// since closeMenu ignores a view that is not the active one.
		deactivateAllMenus();
		m_Active = new ProgressMenuView(m_DR, this, noteType, buttonType, prefix1, prefix2, menu, planID, inPlanTab,
				highLevel, inProgress, inScheduling, special);
		m_Title.setText(DentalMenuItem.stripDescription(menu.getDescription()));
		m_MenuScroll.setViewportView(m_Active);
		m_CloseButton.setEnabled(true);
		revalidate();
		repaint();
		return m_Active;
	}

	/** Closes the menu that is open, if any. */
	public void deactivateAllMenus()
	{
		if (m_Active != null)
		{
			m_Active = null;
			m_MenuScroll.setViewportView(null);
		}
		// A single space rather than an empty text keeps the label one line high.
		m_Title.setText(" ");
		m_CloseButton.setEnabled(false);
		revalidate();
		repaint();
	}

	/** Closes the given menu when it is the one open. */
	void closeMenu(ProgressMenuView view)
	{
		// A replaced view that is closed late must not close the menu opened after it.
		if (view != m_Active)
			return;
		deactivateAllMenus();
		// The model's current menu is cleared only while it still points to this view.
		if (m_DR != null && m_DR.getModel() != null && m_DR.getModel().getCurrentMenu() == view)
			m_DR.getModel().setCurrentMenu(null);
		InputDialog.closeNonModal();
	}

	/** The scroll pane the open menu is shown in (used alone by the imaging modules). */
	public JScrollPane getMenuScroll()
	{
		return m_MenuScroll;
	}

	public void setTopPanelVisible(boolean visible)
	{
		m_TopPanel.setVisible(visible);
		// A Swing component has only one parent. If the scroll pane was added elsewhere, it is put
		// back in the centre here.
		if (m_MenuScroll.getParent() != this)
			add(m_MenuScroll, BorderLayout.CENTER);
		revalidate();
	}

	public JButton getCloseButton()
	{
		return m_CloseButton;
	}

	/**
	 * The perio entry panel of the record's perio tab; one is made when the content has no perio
	 * tab.
	 */
	public PerioButtonsPanel getPerioButtonsPanel()
	{
		// Looked up once and kept: the first perio panel found depth-first in the buttons panel.
		if (m_PerioButtonsPanel == null && m_DR != null)
			m_PerioButtonsPanel = find(m_DR.getMenuButtonsPanel());
		// The panel made here is not added to any container.
		if (m_PerioButtonsPanel == null)
			m_PerioButtonsPanel = new PerioButtonsPanel(m_DR);
		return m_PerioButtonsPanel;
	}

	/**
	 * Depth-first search in component order; the first match wins.
	 */
	private static PerioButtonsPanel find(Component c)
	{
		if (c instanceof PerioButtonsPanel)
			return (PerioButtonsPanel) c;
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
			{
				PerioButtonsPanel p = find(child);
				if (p != null)
					return p;
			}
		return null;
	}
}
