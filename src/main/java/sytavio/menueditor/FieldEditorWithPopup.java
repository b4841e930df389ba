package sytavio.menueditor;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

import sytavio.auxs.AuxStuff;
import sytavio.menus.DentalMenuItem;

/**
 *
 * An editor which displays a text field and launches a popup at mouse click
 */
public abstract class FieldEditorWithPopup extends FieldEditor
{
 FieldProxy m_Proxy;
 
 JTextField m_TextField;

 public FieldEditorWithPopup(DragableTree tree, String name, String field)
 {
  super(tree, name, DentalMenuItem.class, field); 
 }
 
 /**
  * This method has to create the menu appropriate to an editor implementation
  */
 protected abstract JPopupMenu createMenu();

 // Called with the current text whenever the value is fetched from the control
 protected void onValueChanged(Object x) {}

 @Override
 protected JComponent createControl()
 {
  JPanel pnl=AuxStuff.createHorizontalBox();
  pnl.setAlignmentY(0.5f);
  m_TextField=new JTextField();
  // The text cannot be typed in; the value is set only through the popup menu.
  m_TextField.setEnabled(false);
  m_TextField.setEditable(false);
  m_Proxy=new FieldProxy(){
   @Override
   protected Object fetchValueFromControl(Object old)
   {
    // Called on every fetch, not only when the text actually differs.
    onValueChanged(m_TextField.getText());
    return m_TextField.getText();
   }

   @Override
   protected void putValutToControl(Object value, boolean valueAvailable)
   {
    m_TextField.setEnabled(valueAvailable);
    // While no value is available the field shows <NA>.
    m_TextField.setText((!valueAvailable)?"<NA>":(String)value);
   }
  };

  pnl.add(m_TextField);
  m_TextField.addMouseListener(new MouseAdapter(){
   @Override
   public void mousePressed(MouseEvent e)
   {
    // A new menu is built on each press so it reflects the current state; it is shown at the
    // field's top-left corner.
    JPopupMenu menu=createMenu();
    menu.show(m_TextField, 0, 0);
   }
  });
  // Fixed size keeps the field from stretching in the horizontal box.
  Dimension sz=new Dimension(300,20);
  pnl.setMaximumSize(sz);
  pnl.setMinimumSize(sz);
  pnl.setPreferredSize(sz);
  return pnl;
 }
}
