/*
 * Offers a popup menu for a text field that holds a precondition rule name: a Clear entry, then
 * one submenu per category listing its rules. Choosing an entry writes its text into the field and
 * calls the proxy's actionPerformed, so the new value is passed on.
 */
package sytavio.menueditor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class PreconditionFieldEditor extends FieldEditorWithPopup
{
  public PreconditionFieldEditor(DragableTree tree, String name, String field)
  {
    super(tree, name, field);
  }
  
  protected JPopupMenu createMenu()
  {
    JPopupMenu menu = new JPopupMenu();
    
    JMenuItem item = new JMenuItem("Clear");
    menu.add(item);
    item.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        m_TextField.setText("");
        m_Proxy.actionPerformed(null);
      }
    });
    
    // The menu is rebuilt from the tree's current precondition categories on every call, so newly
    // added or renamed rules appear.
    RootDesc root = (RootDesc) m_Tree.getRoot();
    PrecondtionRoot conditions = root.getPreconditionRoot();
    
    for(PreconditionCategory gry : conditions)
    {
      JMenu gmenu = new JMenu(gry.getNodeText());
      menu.add(gmenu);
      
      for(PreconditionDesc cc : gry)
      {
        final String text = cc.getNodeText();
        item = new JMenuItem(text);
        gmenu.add(item);
        item.addActionListener(new ActionListener()
        {         
          public void actionPerformed(ActionEvent ae)
          {
            m_TextField.setText(text);
            m_Proxy.actionPerformed(null);
          }
        });
      }
    }
    
    return(menu);
  }

}
