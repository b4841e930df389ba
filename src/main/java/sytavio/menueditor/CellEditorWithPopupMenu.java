/*
 * Edits a table cell by showing a label with the cell's current text and, once Swing has placed
 * that label, popping up a menu that a subclass builds for that cell. Picking a condition entry
 * stores its text as the editor value and stops editing, while nested categories become submenus.
 * The editor value starts as the cell's old value, so that value comes back unchanged if no entry
 * is picked.
 */
package sytavio.menueditor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

public abstract class CellEditorWithPopupMenu extends AbstractCellEditor implements TableCellEditor
{
	private JLabel	 m_Component = new JLabel("?");
	protected String m_EditorValue;
	/**
	 * Menu built for the most recent edit; null until the first popup has been created.
	 */
	private JPopupMenu m_LastMenu;

	public CellEditorWithPopupMenu() {
		super();
	}

	@Override
	public Object getCellEditorValue()
	{
		return m_EditorValue;
	}
	
	public JPopupMenu getMenu()
	{
		return m_LastMenu;
	}
	
	abstract protected JPopupMenu createMenu(JTable table, int row, int col);

	@Override
	public Component getTableCellEditorComponent(final JTable table, Object value, boolean selected,
			final int row, final int col)
	{
		m_Component.setText((String) value);
		m_EditorValue = (String) value;
		// Deferred so the label is first installed in the table, which gives the popup a displayed
		// component to anchor at its top-left corner.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				m_LastMenu = createMenu(table, row, col);
				m_LastMenu.show(m_Component, 0, 0);
			}
		});
		return m_Component;
	}

	public void addSubMenu(JMenu menu, ClinicalConditionCategory gry)
	{
		for (Object ob : gry)
		{
			if (ob instanceof ClinicalConditionDesc)
			{
				final ClinicalConditionDesc cc = (ClinicalConditionDesc) ob;
				final String text = cc.getNodeText();
				JMenuItem item = new JMenuItem(text);
				menu.add(item);
				item.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent ae)
					{
						m_EditorValue = text;
						fireEditingStopped();
					}
				});
			}
			if (ob instanceof ClinicalConditionCategory)
			{
				ClinicalConditionCategory ca = (ClinicalConditionCategory) ob;
				JMenu nmenu = new JMenu(ca.getNodeText());
				menu.add(nmenu);
				addSubMenu(nmenu, ca);
			}
		}
	}
}
