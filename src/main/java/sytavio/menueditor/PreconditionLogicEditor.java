/*
 * Edits a precondition rule's clause list as a four-column table of condition, attribute, value
 * type and logic operation, with Add and Del buttons beside it. The field proxy created in
 * createControl links the table model to the edited field. putValutToControl hands the model the
 * current list, and each edit calls fireAction so fetchValueFromControl can return the model's
 * updated list. The model never changes a list in place; each edit clones it first and works on
 * the copy. createControl must run before any edit, because the model reaches the proxy through
 * the m_Proxy field it sets.
 */
package sytavio.menueditor;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import sytavio.auxs.AuxStuff;
import sytavio.enums.AttributeType;
import sytavio.enums.AttributeValueType;
import sytavio.enums.LogicOperationType;

import cyrerex.datatips.DataTipManager;

import ralradex.tools.RxLogWriter;

public class PreconditionLogicEditor extends FieldEditor
{
  /**
   * Assigned in createControl; null until then.
   */
  FieldEditor.FieldProxy m_Proxy;
  
  public PreconditionLogicEditor(DragableTree tree, String name, Class clss, String field)
  {
    super(tree, name, clss, field);    
  }
  
  class AttributeTableModel extends AbstractTableModel
  {
    private LinkedList<PreconditionSpecifier> m_Preconditions;
    
    public LinkedList<PreconditionSpecifier> getTarget()
    {
      return(m_Preconditions);
    }
    
    /**
     * Takes the given list as is, without copying; later edits replace it with a modified clone.
     */
    public void targetChanged(Object x)
    {
      m_Preconditions  = (LinkedList<PreconditionSpecifier>) x;
      fireTableDataChanged();
    }
    
    public void addRow()
    {
      // Copy before changing, so the list that came in through targetChanged stays as it was.
      m_Preconditions = (LinkedList<PreconditionSpecifier>) m_Preconditions.clone();
      int r = m_Preconditions.size();
      // New rows start with an empty condition, no attribute, SET and ENTER; with three rows the
      // new one lands at index 3.
      m_Preconditions.add(new PreconditionSpecifier("", null, AttributeValueType.SET, LogicOperationType.ENTER));
      fireTableRowsInserted(r, r);
      m_Proxy.fireAction();
    }
    
    public void delRow(int r)
    {
      // Also covers an empty selection: getSelectedRow returns -1 when no row is selected, so Del
      // then does nothing.
      if(r < 0 || r >= m_Preconditions.size())
        return;
      
      m_Preconditions = (LinkedList<PreconditionSpecifier>) m_Preconditions.clone();
      m_Preconditions.remove(r);
      fireTableRowsDeleted(r, r);
      m_Proxy.fireAction();
    }

    public int getRowCount()
    {
      if(m_Preconditions == null)
        return(0);
      
      return(m_Preconditions.size());
    }

    public int getColumnCount()
    {
      return(4);
    }

    public Object getValueAt(int row, int column)
    {
      try
      {
        PreconditionSpecifier t = m_Preconditions.get(row);

        String s;

        switch (column)
        {
          case 0:
            return (t.getClinicalCondition());
          case 1:
            // A clause with no attribute shows an empty cell.
            return (t.getAttribute() != null ? t.getAttribute().asString() : "");
          case 2:
            return (t.getAttributeValueType().asString());
          case 3:
            s = t.getLogicOperation().asString();
            return s;
          default:
            return ("?");
        }
      } catch (NullPointerException e)
      {
        // A clause lacking its value type or logic operation lands here; the cell shows ? and the
        // exception is logged instead of breaking the table.
        RxLogWriter.LOG.debug("Oops!" + e.getMessage());
        RxLogWriter.LOG.catching(e);
        return "?";
      }
    }
    
    public String getColumnName(int column)
    {
      // Indices match getColumnCount, 0 to 3.
      String[] columnames = {"Condition", "Attribute", "Equals", "Logic Op"};
      
      return(columnames[column]);
    }

    public void setValueAt(Object value, int row, int column)
    {
      m_Preconditions = (LinkedList<PreconditionSpecifier>) m_Preconditions.clone();
      
      // The clause is rebuilt from the old one with only the edited column replaced; the clone is
      // shallow, but a new specifier is set rather than the old one changed, so the earlier list's
      // entries stay intact.
      PreconditionSpecifier old = m_Preconditions.get(row);
      String cc = old.getClinicalCondition();
      AttributeType at = old.getAttribute();
      AttributeValueType av = old.getAttributeValueType();
      LogicOperationType op = old.getLogicOperation();
      
      switch(column)
      {
        case 0:
          cc = (String) value;
          break;
        case 1:
          at = AttributeType.fromString((String) value);
          break;
        case 2:
          av = AttributeValueType.fromString((String) value);
          break;
        case 3:
          op = LogicOperationType.fromString((String) value);
          // Only the logic operation has a fallback: an unrecognised string becomes ENTER, while
          // the other columns keep whatever fromString returns.
          if(op == null)
            op = LogicOperationType.ENTER;
          break;
      }
      
      m_Preconditions.set(row, new PreconditionSpecifier(cc, at, av, op));
      m_Proxy.fireAction();
    }

    public boolean isCellEditable(int row, int col)
    {
      return(true);
    }    
  }
  
  private void refreshConditions(JComboBox conditions, JComboBox attributes)
  {
    attributes.removeAll();
    // Adds the text of each AttributeType from FIRST up to, but not including, END, stepping with
    // next().
    for(AttributeType at = AttributeType.FIRST; at != AttributeType.END; at = (AttributeType) at.next())
    {
      attributes.addItem(at.asString());
    }
  }
  
  protected JComponent createControl()
  {
    JPanel buttons = AuxStuff.createVerticalBox();
    JPanel adddel = AuxStuff.createHorizontalBox();
    JPanel all = AuxStuff.createHorizontalBox();
    
    final AttributeTableModel model = new AttributeTableModel();
    final JTable table = new JTable(model);
    DataTipManager.get().register(table);
    table.setAlignmentY(0);
        
    JComboBox cb0 = new JComboBox();
    TableColumn c0 = table.getColumnModel().getColumn(0);
    c0.setCellEditor(new CellEditorWithPopupMenu()
    {
      protected JPopupMenu createMenu(JTable table, int row, int col)
      {
        JPopupMenu menu = new JPopupMenu();
        
        RootDesc root = (RootDesc) m_Tree.getRoot();
        ClinicalConditionRoot conditions = root.getClinicalConditionRoot();
               
        // One submenu per clinical condition category, filled by addSubMenu and rebuilt from the
        // tree on each call.
        for(ClinicalConditionCategory gry : conditions)
        {
          JMenu gmenu = new JMenu(gry.getNodeText());
          menu.add(gmenu);
          
          addSubMenu(gmenu, gry);
        }
        
        return(menu);
      }      
    });
    
    JComboBox cb1 = new JComboBox();
    TableColumn c1 = table.getColumnModel().getColumn(1);
    c1.setCellEditor(new CellEditorWithPopupMenu()
    {
      protected JPopupMenu createMenu(JTable table, int row, int col)
      {
        JPopupMenu menu = new JPopupMenu();
        
        // The attribute choices depend on the condition in column 0 of the same row; an unknown
        // name gives an empty menu.
        String ccn = (String) table.getModel().getValueAt(row, 0);
        ClinicalConditionRoot root = ((RootDesc) m_Tree.getRoot()).getClinicalConditionRoot();
        ClinicalConditionDesc cc = root.getClinicalCondition(ccn);
               
        if(cc != null)
        {
          for (AttributeType at : cc.getAttributes())
          {
            final String text = at.asString();
            
            JMenuItem item = new JMenuItem(text);
            menu.add(item);
            item.addActionListener(new ActionListener()
            {         
              public void actionPerformed(ActionEvent ae)
              {
                m_EditorValue = text;
                fireEditingStopped();
              }
            });
          }          
        }
                
        return(menu);
      }      
    });
    
    JComboBox cb2 = new JComboBox();
    // Value types and logic operations are offered as their strings, FIRST up to but excluding
    // END; setValueAt parses the chosen string back into the enum.
    for(AttributeValueType at = AttributeValueType.FIRST; at != AttributeValueType.END; at = (AttributeValueType) at.next())
      cb2.addItem(at.asString());
    
    TableColumn c2 = table.getColumnModel().getColumn(2);
    c2.setCellEditor(new DefaultCellEditor(cb2));
    
    JComboBox cb3 = new JComboBox();
    for(LogicOperationType at = LogicOperationType.FIRST; at != LogicOperationType.END; at = (LogicOperationType) at.next())
      cb3.addItem(at.asString());
    
    TableColumn c3 = table.getColumnModel().getColumn(3);
    c3.setCellEditor(new DefaultCellEditor(cb3));
    
    JButton addButton = new JButton("Add");
    JButton delButton = new JButton("Del");
    
    addButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        model.addRow();
      }
    });
    
    delButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        model.delRow(table.getSelectedRow());
      }
    });
    
    JScrollPane scrollpane = new JScrollPane(table);
    
    all.add(scrollpane);
    // Scroll pane on the left, buttons on the right; the vertical glue under the Add/Del row keeps
    // the buttons at the top.
    all.add(buttons);
    buttons.add(adddel);
    buttons.add(Box.createVerticalGlue());
    adddel.add(addButton);
    adddel.add(delButton);
    
    addButton.setAlignmentY(0); // trebalo bi pocetkom
    delButton.setAlignmentY(0); // trebalo bi pocetkom
            
    m_Proxy = new FieldEditor.FieldProxy()
    {
      protected Object fetchValueFromControl(Object old)
      {
        return model.getTarget();
      }
      
      protected void putValutToControl(Object nw, boolean available)
      {
        // Each new value first refills the combo boxes, then replaces the model's list, which
        // reloads the whole table.
        refreshConditions(cb0, cb1);
        
        model.targetChanged(nw);        
      }
    };
    
    // Asks for a 300 by 100 pixel view; further rows scroll.
    table.setPreferredScrollableViewportSize(new Dimension(300, 100));
    scrollpane.setAlignmentY(0);
    
    return(all);
  }
  
}
