/*
 * Text field editor whose popup mirrors the clinical-condition tree: each top-level category
 * becomes a submenu, nested categories become deeper submenus, and descriptions become items.
 * Picking an item writes its name into the text field and then calls the proxy listener with a
 * null event.
 */
package sytavio.menueditor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class ClinicalConditionFieldEditor extends FieldEditorWithPopup
{
	public ClinicalConditionFieldEditor(DragableTree tree, String name, String field)
	{
		super(tree, name, field);
	}

	@Override
	protected void onValueChanged(Object value)
	{
	}

	@Override
	protected JPopupMenu createMenu()
	{
		JPopupMenu menu = new JPopupMenu();
		RootDesc root = (RootDesc) m_Tree.getRoot();
		ClinicalConditionRoot conditions = root.getClinicalConditionRoot();
		// Iterating the root yields only its top-level categories, so descriptions appear only
		// inside those submenus.
		for (ClinicalConditionCategory gry : conditions)
		{
			JMenu gmenu = new JMenu(gry.getNodeText());
			menu.add(gmenu);
			addSubMenu(gmenu, gry);
		}
		return menu;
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
					public void actionPerformed(ActionEvent ae)
					{
						m_TextField.setText(text);
						m_Proxy.actionPerformed(null);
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
