/*
 * Lets a text field be filled from a popup menu listing the selection conditions stored under the
 * tree's root. Each call to createMenu rebuilds the menu from the tree: a Clear entry comes first,
 * then one submenu per SelectionCategory holding its SelectionDesc entries. Every choice writes
 * the field text and then notifies the proxy.
 */
package sytavio.menueditor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class SelectionFieldEditor extends FieldEditorWithPopup
{
    public SelectionFieldEditor( DragableTree tree, String name, String field )
    {
        super ( tree, name, field );
    }
    
    /**
     * Built from the current tree on each call, so categories added to the tree since the last
     * popup show up; the root must be a RootDesc or the cast below fails.
     */
    protected JPopupMenu createMenu()
    {
        JPopupMenu menu = new JPopupMenu();
        JMenuItem item = new JMenuItem ( "Clear" );
        menu.add ( item );
		item.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent ae )
			{
				m_TextField.setText ( "" );
                // The proxy is notified only after setText, with no event object passed.
                m_Proxy.actionPerformed ( null );
			}
		});
        
        RootDesc root = (RootDesc) m_Tree.getRoot();
        SelectionRoot conditions = root.getSelectionRoot();
        for ( SelectionCategory gry : conditions )
        {
            JMenu gmenu = new JMenu ( gry.getNodeText() );
            menu.add ( gmenu );
            for ( SelectionDesc cc : gry )
            {
                // Copied to a final local so the listener can use it; the entry shows the same
                // text it writes into the field.
                final String text = cc.getNodeText();
                item = new JMenuItem ( text );
                gmenu.add ( item );
                item.addActionListener( new ActionListener()
                {
                    public void actionPerformed( ActionEvent ae )
                    {
                        m_TextField.setText ( text );
                        m_Proxy.actionPerformed ( null );
                    }
                });
            }
        }
        
        return menu;
    }
}
