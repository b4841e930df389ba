/*
 * Builds a one-row Swing editor, a label plus a control, for one field of whichever node is
 * selected in a DragableTree, and reads and writes that field by reflection. createControl picks a
 * text field, check box or combo box from the field's declared type, and wraps each control in a
 * FieldProxy. The proxy listens to tree selection to load the node's current value, and to control
 * events to push edits through the UndoManager as undoable changes. A reentrancy counter in the
 * proxy keeps values that code writes into the control (on selection, undo or redo) from being fed
 * back as new edits. Certain field names get an extra button that remaps a menu ID across the
 * tree, edits a fee rule, or offers preset prefix IDs; each editor is kept in a static list so
 * every write can be broadcast to all of them.
 */
package sytavio.menueditor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

import sytavio.enums.AcceptType;
import sytavio.enums.EnumeratedType;
import sytavio.menus.DentalMenuItem;
import sytavio.res.ResDR;

import ralradex.tools.RxLogWriter;

/**
 * Single-property value editor.
 */
public class FieldEditor extends JPanel
{

    /**
     * Every FieldEditor is appended here as the last step of its constructor, and
     * fireEditableObjectChanged walks the whole list, so each editor hears about writes made by
     * any other editor.
     */
    static LinkedList<FieldEditor> m_Editors = new LinkedList<FieldEditor>();

    /**
     * Shared width in pixels for text fields and combo boxes, so the controls of stacked editor
     * rows line up in one column.
     */
    static final int FIELD_WIDTH = 300;

    /**
     * Class whose declared field is edited; getDeclaredField looks only at fields declared
     * directly on this class, not inherited ones.
     */
    private Class m_Class;
    /**
     * Element type of list-valued fields, used to enumerate the choices of the set control and to
     * convert picked strings back; the short constructor leaves it null.
     */
    private Class m_FieldClass;
    private String m_FieldName;
    private String m_UserName;
    /**
     * Resolved once in the constructor and reused for every reflective get and set on whichever
     * node is selected.
     */
    private Field m_Field;
    protected DragableTree m_Tree;
    private UndoManager m_UndoManager;
    private JLabel m_Label;
    /**
     * When true, controls are made non-editable and no listener is attached, so nothing typed or
     * picked is written back to a node.
     */
    private boolean m_ReadOnly;
    /**
     * Set by createBooleanControl so callers can tell that this row shows a check box carrying its
     * own caption.
     */
    private boolean m_IsBoolean = false;

    /**
     * Convenience form with no element class and an editable control; suitable for int, String,
     * boolean and single enumerated fields.
     */
    public FieldEditor(DragableTree tree, String userName, Class clss, String fieldName)
    {
        this(tree, userName, clss, fieldName, null, false);
    }

    public Class getEditableObjectClass()
    {
        return m_Class;
    }

    public Class getFieldClass()
    {
        return m_FieldClass;
    }

    /**
     * Lays out label and control, then adds a button for some field names, then registers the
     * editor. A field name not declared on clss makes construction fail with a RuntimeException
     * wrapping the NoSuchFieldException.
     */
    public FieldEditor(DragableTree tree, String userName, Class clss, String fieldName, Class fieldClass,
            boolean readonly)
    {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        // Caps the row at 20 pixels high so a vertical box layout does not stretch it, while
        // leaving the width practically unbounded.
        setMaximumSize(new Dimension(10000, 20));

        m_ReadOnly = readonly;
        m_Tree = tree;
        m_UndoManager = tree.getUndoManager();
        m_Class = clss;
        m_FieldClass = fieldClass;
        m_FieldName = fieldName;
        m_UserName = userName;
        try
        {
            m_Field = m_Class.getDeclaredField(m_FieldName);
        } catch (NoSuchFieldException e)
        {
            throw new RuntimeException(e);
        }
        // The label must exist before createControl runs, because the boolean branch blanks and
        // narrows it.
        m_Label = new JLabel(m_UserName + ":  ");

        m_Label.setHorizontalAlignment(JLabel.RIGHT);
        m_Label.setAlignmentY(JComponent.TOP_ALIGNMENT);
        Dimension sz = new Dimension(150, 20);
        m_Label.setMaximumSize(sz);
        m_Label.setMinimumSize(sz);
        m_Label.setPreferredSize(sz);
        add(m_Label);
        // Final so the button actions below can cast it back to the JTextField the int and String
        // branches return.
        final JComponent control = createControl();
        control.setAlignmentY(JComponent.TOP_ALIGNMENT);
        add(control);

        // The remap button is offered only when the menu ID is shown read-only, so the ID can
        // change only through this action, which also rewrites references elsewhere in the tree.
        if (fieldName.equals("m_MenuID") && readonly)
        {
            AbstractAction remapaction = new AbstractAction("Remap")
            {

                @Override
                public void actionPerformed(ActionEvent ae)
                {
                    final JTextField tf = (JTextField) control;
                    // Reads the ID from the control's text rather than from a node, so it remaps
                    // whatever ID is currently displayed.
                    int oldid = Integer.parseInt(tf.getText());
                    // Zero and negative IDs are refused before any prompt; for example a displayed
                    // -1 ends here with an error dialog.
                    if (oldid <= 0)
                    {
                        JOptionPane.showMessageDialog(FieldEditor.this, "Can not remap internal (<0) menu IDs!",
                                "Unable To Remap", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    // The tree root's child 1 is cast to MenuRoot and child 2 to UIRoot, so the
                    // remap depends on that fixed child order.
                    MenuRoot mr = (MenuRoot) m_Tree.getRoot().getChildAt(m_Tree, 1);
                    String inputValue = "First Free ID:" + mr.getFreeID();
                    // The prompt text shows the first free ID as a hint; a cancelled dialog
                    // returns null and the action stops with nothing changed.
                    inputValue = JOptionPane.showInputDialog(FieldEditor.this, inputValue, "Enter New Menu ID",
                            JOptionPane.PLAIN_MESSAGE);
                    int newid = 0;

                    if (inputValue == null)
                        return;
                    try
                    {
                        newid = Integer.parseInt(inputValue);
                    } catch (NumberFormatException e)
                    {
                        // Non-numeric input is turned into 0 so it falls into the same rejection
                        // as zero and negative IDs.
                        newid = 0;
                    }
                    if (newid <= 0)
                    {
                        JOptionPane.showMessageDialog(FieldEditor.this, "Invalid menu ID!", "Unable To Remap",
                                JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    // Any existing menu already using the new ID aborts the remap before anything
                    // is modified, so two menus never end up sharing an ID.
                    for (DentalMenuItem dmi : mr.getMenus())
                    {
                        if (dmi.getID() == newid)
                        {
                            JOptionPane.showMessageDialog(FieldEditor.this,
                                    "Menu ID " + newid + " already in use:" + dmi.getNodeText(), "Unable To Remap",
                                    JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                    }

                    // Counter reset before the walk; remapChildren adds one per rewritten
                    // reference and the final dialog reports the total.
                    touch = 0;
                    DentalMenuItem dmtomap = null;
                    // Only the first menu carrying the old ID is renamed, and the menu root is
                    // told of the change only if such a menu was found.
                    for (DentalMenuItem dmi : mr.getMenus())
                    {
                        if (dmi.getID() == oldid)
                        {
                            dmi.setID(newid);
                            dmtomap = dmi;
                            break;
                        }
                    }
                    if (dmtomap != null)
                        mr.remapID(dmtomap, oldid, newid);
                    UIRoot ur = (UIRoot) m_Tree.getRoot().getChildAt(m_Tree, 2);
                    // Recurses from each top-level UI child so buttons at any depth have their
                    // references rewritten.
                    for (DragableNode dn : ur.m_Children)
                    {
                        remapChildren(m_Tree, dn, oldid, newid);
                    }
                    m_Tree.repaint();
                    // The read-only text field has no document listener, so this only refreshes
                    // the displayed ID and does not create an undoable change.
                    tf.setText(Integer.toString(newid));
                    JOptionPane.showMessageDialog(FieldEditor.this, "Remapped " + touch + " references.",
                            "Menu ID Remapped", JOptionPane.INFORMATION_MESSAGE);
                }
            };
            JButton remap = new JButton(remapaction);
            remap.setAlignmentY(JComponent.TOP_ALIGNMENT);
            remap.setPreferredSize(new Dimension(remap.getPreferredSize().width, 20));
            add(Box.createHorizontalStrut(2));
            add(remap);
        }

        // For the fee rule, the current text goes to FeeGuide.editRule with the enclosing window
        // as owner and the returned text replaces it. When the editor is editable, that
        // replacement passes through the document listener and becomes an ordinary undoable field
        // change.
        if (fieldName.equals("m_FeeRule"))
        {
            AbstractAction ruleaction = new AbstractAction("Edit")
            {

                @Override
                public void actionPerformed(ActionEvent ae)
                {
                    final JTextField tf = (JTextField) control;
                    String rule = tf.getText();
                    rule = FeeGuide.editRule(rule, SwingUtilities.getWindowAncestor(FieldEditor.this));
                    tf.setText(rule);
                    m_Tree.repaint();
                }
            };
            JButton remap = new JButton(ruleaction);
            remap.setAlignmentY(JComponent.TOP_ALIGNMENT);
            remap.setPreferredSize(new Dimension(remap.getPreferredSize().width, 20));
            add(Box.createHorizontalStrut(2));
            add(remap);
        }

        // The popup items below each write a preset ID into the text field. Unless the editor is
        // read-only, the document listener turns that write into an undoable change of the
        // selected node's field.
        if (fieldName.equals("m_Prefix1MenuID"))
        {
            AbstractAction ruleaction = new AbstractAction("...")
            {

                @Override
                public void actionPerformed(ActionEvent ae)
                {
                    final JPopupMenu pop = new JPopupMenu();
                    AbstractAction act = new AbstractAction("Examination")
                    {

                        @Override
                        public void actionPerformed(ActionEvent ae)
                        {
                            ((JTextField)control).setText("-1");
                            m_Tree.repaint();
                        }
                    };
                    JMenuItem mi = new JMenuItem(act);
                    pop.add(mi);

                    act = new AbstractAction("Radiography")
                    {

                        @Override
                        public void actionPerformed(ActionEvent ae)
                        {
                            ((JTextField)control).setText("-31");
                            m_Tree.repaint();
                        }
                    };
                    mi = new JMenuItem(act);
                    pop.add(mi);

                    act = new AbstractAction("Diagnosis")
                    {

                        @Override
                        public void actionPerformed(ActionEvent ae)
                        {
                            ((JTextField)control).setText("-11");
                            m_Tree.repaint();
                        }
                    };
                    mi = new JMenuItem(act);
                    pop.add(mi);

                    act = new AbstractAction("Progress Notes")
                    {

                        @Override
                        public void actionPerformed(ActionEvent ae)
                        {
                            ((JTextField)control).setText("-13");
                            m_Tree.repaint();
                        }
                    };
                    mi = new JMenuItem(act);
                    pop.add(mi);

                    // Opens the popup at the control's right edge, level with its top.
                    pop.show(control, control.getWidth(), 0);
                }

            };
            JButton remap = new JButton(ruleaction);
            remap.setAlignmentY(JComponent.TOP_ALIGNMENT);
            remap.setPreferredSize(new Dimension(remap.getPreferredSize().width, 10));
            add(Box.createHorizontalStrut(2));
            add(remap);
        }

        // Same mechanism as the first prefix, with a longer preset list split by separators into
        // exam, diagnosis, prognosis and etiological factor groups.
        if (fieldName.equals("m_Prefix2MenuID"))
        {
            AbstractAction ruleaction = new AbstractAction("...")
            {

                @Override
                public void actionPerformed(ActionEvent ae)
                {
                    final JPopupMenu pop = new JPopupMenu();
                    AbstractAction act = new AbstractAction("General Exam")
                    {

                        @Override
                        public void actionPerformed(ActionEvent ae)
                        {
                            ((JTextField)control).setText("-30");
                            m_Tree.repaint();
                        }
                    };
                    JMenuItem mi = new JMenuItem(act);
                    pop.add(mi);
                    
                    act = new AbstractAction("Orthodontic Exam")
                    {

                        @Override
                        public void actionPerformed(ActionEvent ae)
                        {
                            ((JTextField)control).setText("-32");
                            m_Tree.repaint();
                        }
                    };
                    mi = new JMenuItem(act);
                    pop.add(mi);
                    
                    act = new AbstractAction("Endodontic Exam")
                    {

                        @Override
                        public void actionPerformed(ActionEvent ae)
                        {
                            ((JTextField)control).setText("-33");
                            m_Tree.repaint();
                        }
                    };
                    mi = new JMenuItem(act);
                    pop.add(mi);
                    
                    act = new AbstractAction("Periodontic Exam")
                    {

                        @Override
                        public void actionPerformed(ActionEvent ae)
                        {
                            ((JTextField)control).setText("-34");
                            m_Tree.repaint();
                        }
                    };
                    mi = new JMenuItem(act);
                    pop.add(mi);
                    
                    act = new AbstractAction("TMJ Exam")
                    {

                        @Override
                        public void actionPerformed(ActionEvent ae)
                        {
                            ((JTextField)control).setText("-35");
                            m_Tree.repaint();
                        }
                    };
                    mi = new JMenuItem(act);
                    pop.add(mi);
                    
                    act = new AbstractAction("IntraOral Exam")
                    {

                        @Override
                        public void actionPerformed(ActionEvent ae)
                        {
                            ((JTextField)control).setText("-36");
                            m_Tree.repaint();
                        }
                    };
                    mi = new JMenuItem(act);
                    pop.add(mi);
                    
                    act = new AbstractAction("ExtraOral Exam")
                    {

                        @Override
                        public void actionPerformed(ActionEvent ae)
                        {
                            ((JTextField)control).setText("-37");
                            m_Tree.repaint();
                        }
                    };
                    mi = new JMenuItem(act);
                    pop.add(mi);
                    
                    act = new AbstractAction("Occlusion Exam")
                    {

                        @Override
                        public void actionPerformed(ActionEvent ae)
                        {
                            ((JTextField)control).setText("-38");
                            m_Tree.repaint();
                        }
                    };
                    mi = new JMenuItem(act);
                    pop.add(mi);
                    
                    pop.addSeparator();
                    
                    act = new AbstractAction("General Diagnosis")
                    {

                        @Override
                        public void actionPerformed(ActionEvent ae)
                        {
                            ((JTextField)control).setText("-50");
                            m_Tree.repaint();
                        }
                    };
                    mi = new JMenuItem(act);
                    pop.add(mi);
                    
                    act = new AbstractAction("Orthodontic Diagnosis")
                    {

                        @Override
                        public void actionPerformed(ActionEvent ae)
                        {
                            ((JTextField)control).setText("-52");
                            m_Tree.repaint();
                        }
                    };
                    mi = new JMenuItem(act);
                    pop.add(mi);
                    
                    act = new AbstractAction("Endodontic Diagnosis")
                    {

                        @Override
                        public void actionPerformed(ActionEvent ae)
                        {
                            ((JTextField)control).setText("-53");
                            m_Tree.repaint();
                        }
                    };
                    mi = new JMenuItem(act);
                    pop.add(mi);
                    
                    act = new AbstractAction("Periodontic Diagnosis")
                    {

                        @Override
                        public void actionPerformed(ActionEvent ae)
                        {
                            ((JTextField)control).setText("-54");
                            m_Tree.repaint();
                        }
                    };
                    mi = new JMenuItem(act);
                    pop.add(mi);
                    
                    pop.addSeparator();
                    
                    act = new AbstractAction("General Prognosis")
                    {

                        @Override
                        public void actionPerformed(ActionEvent ae)
                        {
                            ((JTextField)control).setText("-60");
                            m_Tree.repaint();
                        }
                    };
                    mi = new JMenuItem(act);
                    pop.add(mi);
                    
                    act = new AbstractAction("Orthodontic Prognosis")
                    {

                        @Override
                        public void actionPerformed(ActionEvent ae)
                        {
                            ((JTextField)control).setText("-62");
                            m_Tree.repaint();
                        }
                    };
                    mi = new JMenuItem(act);
                    pop.add(mi);
                    
                    act = new AbstractAction("Endodontic Prognosis")
                    {

                        @Override
                        public void actionPerformed(ActionEvent ae)
                        {
                            ((JTextField)control).setText("-63");
                            m_Tree.repaint();
                        }
                    };
                    mi = new JMenuItem(act);
                    pop.add(mi);
                    
                    act = new AbstractAction("Periodontic Prognosis")
                    {

                        @Override
                        public void actionPerformed(ActionEvent ae)
                        {
                            ((JTextField)control).setText("-64");
                            m_Tree.repaint();
                        }
                    };
                    mi = new JMenuItem(act);
                    pop.add(mi);
                    
                    pop.addSeparator();
                    
                    act = new AbstractAction("General Etiological Factors")
                    {

                        @Override
                        public void actionPerformed(ActionEvent ae)
                        {
                            ((JTextField)control).setText("-70");
                            m_Tree.repaint();
                        }
                    };
                    mi = new JMenuItem(act);
                    pop.add(mi);
                    
                    act = new AbstractAction("Orthodontic Etiological Factors")
                    {

                        @Override
                        public void actionPerformed(ActionEvent ae)
                        {
                            ((JTextField)control).setText("-72");
                            m_Tree.repaint();
                        }
                    };
                    mi = new JMenuItem(act);
                    pop.add(mi);
                    
                    act = new AbstractAction("Endodontic Etiological Factors")
                    {

                        @Override
                        public void actionPerformed(ActionEvent ae)
                        {
                            ((JTextField)control).setText("-73");
                            m_Tree.repaint();
                        }
                    };
                    mi = new JMenuItem(act);
                    pop.add(mi);
                    
                    act = new AbstractAction("Periodontic Etiological Factors")
                    {

                        @Override
                        public void actionPerformed(ActionEvent ae)
                        {
                            ((JTextField)control).setText("-74");
                            m_Tree.repaint();
                        }
                    };
                    mi = new JMenuItem(act);
                    pop.add(mi);
                    
                    pop.show(control, control.getWidth(), 0);
                }

            };
            JButton remap = new JButton(ruleaction);
            remap.setAlignmentY(JComponent.TOP_ALIGNMENT);
            remap.setPreferredSize(new Dimension(remap.getPreferredSize().width, 10));
            add(Box.createHorizontalStrut(2));
            add(remap);
        }
        
        // Registered only after the control and any button exist, so a constructor that throws
        // never leaves a half-built editor in the list.
        m_Editors.add(this);
    }

    /** Number of references changed by the last remap. */
    private int touch = 0;

    /**
     * Depth-first walk over dn and all its descendants, using the tree to fetch children; a null
     * node ends that branch. For each ButtonDesc the menu ID, prefix 1 and prefix 2 are compared
     * with oldid independently, so a single button can add up to three to touch, for example when
     * all three equal the old ID.
     */
    private void remapChildren(DragableTree tree, DragableNode dn, int oldid, int newid)
    {
        if (dn == null)
            return;
        if (dn instanceof ButtonDesc)
        {
            ButtonDesc bd = (ButtonDesc) dn;
            if (bd.getMenuID() == oldid)
            {
                bd.setMenuID(newid);
                touch++;
            }
            if(bd.getPrefix1() == oldid) {
                bd.setPrefix1(newid);
                touch++;
            }
            if(bd.getPrefix2() == oldid) {
                bd.setPrefix2(newid);
                touch++;
            }
        }
        for (int i = 0, j = dn.getChildCount(); i < j; i++)
        {
            remapChildren(tree, dn.getChildAt(tree, i), oldid, newid);
        }
    }

    /**
     * Hook called on every registered editor, including the one that made the write; the base
     * class ignores it and subclasses override it to react to a changed node.
     */
    protected void editableObjectChanged(Object object)
    {
    }

    /**
     * Called after every reflective write in doIt and unDo, passing the node whose field changed.
     */
    public static void fireEditableObjectChanged(Object object)
    {
        for (FieldEditor editor : m_Editors)
        {
            editor.editableObjectChanged(object);
        }
    }

    /**
     * Chooses a control from the field's declared type, testing int, String, boolean, LinkedList
     * and EnumeratedType in that order; any other type gets null. Class.forName loads and
     * initializes a non-primitive field type before its values are enumerated, and a failure there
     * is only logged.
     */
    protected JComponent createControl()
    {
        Class type = m_Field.getType();
        try
        {
            if (!type.isPrimitive())
                Class.forName(type.getName());
        } catch (Exception e)
        {
            RxLogWriter.LOG.catching(e);
        }
        // int.class.isAssignableFrom matches only primitive int, so an Integer field does not take
        // this branch; the boolean test below likewise matches only primitive boolean.
        if (int.class.isAssignableFrom(type))
        {
            return createIntegerControl();
        } else if (String.class.isAssignableFrom(type))
        {
            return createStringControl();
        } else if (boolean.class.isAssignableFrom(type))
        {
            return createBooleanControl();
        } else if (LinkedList.class.isAssignableFrom(type))
        {
            return createSetOfEnumeratedTypeControl();
        } else if (EnumeratedType.class.isAssignableFrom(type))
        {
            return createEnumeratedTypeControl(type);
        }
        return null;
    }

    /**
     * Hook for subclasses: returning false makes editAction skip the undoable write and put the
     * node's old value back into the control.
     */
    protected boolean validateValue(Object x)
    {
        return true;
    }

    /**
     * Bridges one control and the edited field of the selected node. The constructor subscribes
     * the proxy to tree selection for as long as the tree keeps it, control events route to
     * editAction, and selection changes route to selectionChanged; subclasses supply only the
     * conversions between control and value.
     */
    protected abstract class FieldProxy implements DragableTree.SelectionListener, java.awt.event.ActionListener,
            javax.swing.event.DocumentListener
    {
        /**
         * Greater than zero while code is writing into the control; editAction returns at once
         * then. A counter rather than a flag lets nested cases such as reDo calling doIt stay
         * balanced.
         */
        private int m_ActionPerformedInProgress;

        public FieldProxy()
        {
            m_Tree.addSelectionListener(this);
        }

        /**
         * Lets code trigger an edit as if the control had fired, running the same read, fetch,
         * validate and write sequence.
         */
        public void fireAction()
        {
            actionPerformed(new ActionEvent(this, 0, null));
        }

        /**
         * All three document callbacks call editAction, so each insertion or removal in a text
         * field becomes its own undoable change.
         */
        public void changedUpdate(javax.swing.event.DocumentEvent de)
        {
            editAction();
        }

        public void removeUpdate(javax.swing.event.DocumentEvent de)
        {
            editAction();
        }

        public void insertUpdate(javax.swing.event.DocumentEvent de)
        {
            editAction();
        }

        public void actionPerformed(ActionEvent ae)
        {
            editAction();
        }

        /**
         * Reads the old value from the selected node by reflection, builds the new one from the
         * control, and either queues an undoable write or restores the old value. Field
         * accessibility is forced on for each access and set back afterwards.
         */
        private void editAction()
        {
            if (m_ActionPerformedInProgress > 0)
                return;
            m_ActionPerformedInProgress++;
            DragableTree.Path path = m_Tree.getSelection();
            // With nothing selected there is no node to write, so the edit is dropped.
            if (path != null)
            {
                final DragableNode node = path.node;
                try
                {
                    boolean ia = m_Field.isAccessible();
                    m_Field.setAccessible(true);
                    final Object oldValue = m_Field.get(node);
                    m_Field.setAccessible(ia);
                    // The old value is passed along so the list control can toggle an item in a
                    // copy of the current list.
                    final Object newValue = fetchValueFromControl(oldValue);
                    if (validateValue(newValue))
                    {
                        // The Undoable captures node, old and new values, so undo and redo act on
                        // the node that was selected at edit time even after the selection moves.
                        m_UndoManager.doIt(new Undoable("Change Field")
                        {

                            // Writes the new value, notifies every editor of the changed node, and
                            // repaints the tree; an access failure is logged and the repaint still
                            // happens.
                            public void doIt()
                            {
                                try
                                {
                                    boolean ia = m_Field.isAccessible();
                                    m_Field.setAccessible(true);
                                    m_Field.set(node, newValue);
                                    m_Field.setAccessible(ia);
                                    fireEditableObjectChanged(node);
                                } catch (IllegalAccessException e)
                                {
                                    RxLogWriter.LOG.catching(e);
                                }
                                m_Tree.repaint();
                            }

                            // Raises the counter so writing the old value into the control does
                            // not trigger editAction through the control's listener and record a
                            // new edit.
                            public void unDo()
                            {
                                m_ActionPerformedInProgress++;
                                try
                                {
                                    boolean ia = m_Field.isAccessible();
                                    m_Field.setAccessible(true);
                                    m_Field.set(node, oldValue);
                                    m_Field.setAccessible(ia);
                                    fireEditableObjectChanged(node);
                                } catch (IllegalAccessException e)
                                {
                                    RxLogWriter.LOG.catching(e);
                                }
                                putValutToControl(oldValue, true);
                                m_ActionPerformedInProgress--;
                                m_Tree.repaint();
                            }

                            // Reapplies the write through doIt, then shows the new value in the
                            // control, all under the raised counter so the control update is not
                            // taken as a fresh edit.
                            public void reDo()
                            {
                                m_ActionPerformedInProgress++;
                                doIt();
                                putValutToControl(newValue, true);
                                m_ActionPerformedInProgress--;
                            }

                        });
                    } else
                    {
                        // Deferred with invokeLater because editAction may be running inside a
                        // document listener, and a Swing document cannot be mutated during its own
                        // change notification.
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                putValutToControl(oldValue, true);
                            }
                        });
                    }
                    m_Tree.repaint();
                } catch (IllegalArgumentException e)
                {
                    // selected node does not declare this field
                } catch (IllegalAccessException e)
                {
                    RxLogWriter.LOG.catching(e); 
                } catch (ClassCastException e)
                { 
                    RxLogWriter.LOG.catching(e); 
                }
            }
            // Balances the increment made at entry, on the no-selection path and after each caught
            // exception alike.
            m_ActionPerformedInProgress--;
        }

        protected abstract Object fetchValueFromControl(Object old);

        /**
         * Loads the newly selected node's field value into the control under the raised counter. A
         * missing selection, or a node without this field, leaves valueAvailable false, so the
         * control shows that no value is available.
         */
        public void selectionChanged(DragableTree tree)
        {
            m_ActionPerformedInProgress++;
            DragableTree.Path path = tree.getSelection();
            boolean valueAvailable = false;
            Object value = null;
            if (path != null)
            {
                try
                {
                    DragableNode node = path.node;
                    boolean ia = m_Field.isAccessible();
                    m_Field.setAccessible(true);
                    value = m_Field.get(node);
                    m_Field.setAccessible(ia);
                    valueAvailable = true;
                } catch (IllegalArgumentException e)
                { // selected node does not declare this field
                } catch (IllegalAccessException e)
                {
                    RxLogWriter.LOG.catching(e); 
                } catch (ClassCastException e)
                { 
                    RxLogWriter.LOG.catching(e); 
                }
            }
            putValutToControl(value, valueAvailable);
            m_ActionPerformedInProgress--;
        }

        protected abstract void putValutToControl(Object value, boolean valueAvailable);
    }

    /**
     * Integer text field, disabled until a selection supplies a value; the whole text is parsed
     * with Integer.parseInt on every document change.
     */
    private JComponent createIntegerControl()
    {
        final JTextField tf = new JTextField();
        tf.setEnabled(false);
        tf.setEditable(!m_ReadOnly);
        Dimension sz = new Dimension(FIELD_WIDTH, 20);
        tf.setMaximumSize(sz);
        tf.setMinimumSize(sz);
        tf.setPreferredSize(sz);
        FieldProxy proxy = new FieldProxy()
        {
            protected Object fetchValueFromControl(Object old)
            {
                return Integer.parseInt(tf.getText());
            }

            protected void putValutToControl(Object value, boolean valueAvailable)
            {
                tf.setEnabled(valueAvailable);
                // Shows "<NA>" when there is no value, otherwise the value's int form, taken
                // through Number.
                tf.setText((value == null || !valueAvailable) ? "<NA>" : Integer.toString(((Number) value).intValue()));
            }
        };
        // Without a document listener a read-only field never reaches editAction, so nothing typed
        // is written back.
        if (!m_ReadOnly)
            tf.getDocument().addDocumentListener(proxy);
        return tf;
    }

    /**
     * Plain text field whose full text becomes the field's new String value on every document
     * change.
     */
    private JComponent createStringControl()
    {
        final JTextField tf = new JTextField();
        tf.setEnabled(false);
        tf.setEditable(!m_ReadOnly);
        Dimension sz = new Dimension(FIELD_WIDTH, 20);
        tf.setMaximumSize(sz);
        tf.setMinimumSize(sz);
        tf.setPreferredSize(sz);
        FieldProxy proxy = new FieldProxy()
        {
            protected Object fetchValueFromControl(Object old)
            {
                return tf.getText();
            }

            protected void putValutToControl(Object value, boolean valueAvailable)
            {
                tf.setEnabled(valueAvailable);
                // A null String with valueAvailable true sets empty text, since JTextField.setText
                // treats null as empty.
                tf.setText(!valueAvailable ? "<NA>" : ((String) value));
            }
        };
        if (!m_ReadOnly)
            tf.getDocument().addDocumentListener(proxy);
        return tf;
    }

    /**
     * True only once createControl has built a check box for this editor.
     */
    public boolean isBooleanEditor()
    {
        return m_IsBoolean;
    }

    /**
     * The check box carries the user name as its own caption, so the separate label is blanked and
     * squeezed to 10 pixels wide.
     */
    private JComponent createBooleanControl()
    {
        m_IsBoolean = true;
        m_Label.setText("");

        m_Label.setMaximumSize(new Dimension(10, m_Label.getMaximumSize().height));

        final JCheckBox cb = new JCheckBox(m_UserName);
        cb.setEnabled(false);
        FieldProxy proxy = new FieldProxy()
        {
            protected Object fetchValueFromControl(Object old)
            {
                return cb.isSelected();
            }

            protected void putValutToControl(Object value, boolean valueAvailable)
            {
                cb.setEnabled(valueAvailable);
                // A null value changes only the enabled state and leaves the previous tick
                // visible.
                if (value != null)
                    cb.setSelected((Boolean) value);
            }
        };
        if (!m_ReadOnly)
            cb.addActionListener(proxy);
        return cb;
    }

    /**
     * Single-choice control for an EnumeratedType field. Choices are the asString text of every
     * constant reached by first and next, sorted alphabetically, and the picked text is turned
     * back into a constant with fromString.
     */
    private JComponent createEnumeratedTypeControl(final Class tpy)
    {
        Vector ch = new java.util.Vector();
        for (EnumeratedType i = EnumeratedType.first(tpy); i != null; i = i.next())
        {
            ch.add(i.asString());
        }
        Collections.sort(ch);
        final JComboBox cb = new JComboBox(ch);
        cb.setMaximumSize(new Dimension(FIELD_WIDTH, cb.getPreferredSize().height));
        cb.setPreferredSize(new Dimension(FIELD_WIDTH, cb.getPreferredSize().height));
        cb.setMaximumRowCount(30);
        cb.setEnabled(false);
        cb.setBackground(Color.LIGHT_GRAY);
        FieldProxy proxy = new FieldProxy()
        {
            protected Object fetchValueFromControl(Object old)
            {
                return EnumeratedType.fromString(tpy, (String) cb.getSelectedItem());
            }

            protected void putValutToControl(Object value, boolean valueAvailable)
            {
                cb.setEnabled(valueAvailable);
                if (value != null)
                {
                    // setSelectedItem makes JComboBox fire an ActionEvent; the counter raised by
                    // selectionChanged keeps that event from becoming an edit.
                    cb.setSelectedItem(((EnumeratedType) value).asString());
                }
            }
        };
        if (!m_ReadOnly)
            cb.addActionListener(proxy);
        return cb;
    }

    /**
     * Choices come from m_FieldClass in first and next order and, unlike the single-choice
     * control, are not sorted.
     */
    private JComponent createSetOfEnumeratedTypeControl()
    {
        java.util.Vector ch = new java.util.Vector();
        for (EnumeratedType i = EnumeratedType.first(m_FieldClass); i != null; i = i.next())
        {
            ch.add(i.asString());
        }
        return createSetOfTypeControl(ch, FIELD_WIDTH);
    }

    /**
     * Uses a combo box as a toggle list. Each pick adds or removes that item in a copy of the
     * field's list, and a HashSet of member names, shared with the renderer, drives the check
     * marks. Width is set by the caller.
     */
    public JComponent createSetOfTypeControl(Vector ch, int w)
    {
        final JComboBox cb = new JComboBox(ch);
        cb.setMaximumSize(new Dimension(w, cb.getPreferredSize().height));
        cb.setMaximumRowCount(30);
        final java.util.HashSet selected = new java.util.HashSet();

        cb.setRenderer(new ComboBoxRenderer(selected));
        cb.setBackground(Color.LIGHT_GRAY);
        cb.setEnabled(false);
        FieldProxy proxy = new FieldProxy()
        {
            protected Object fetchValueFromControl(Object old)
            {
                // The old list is cloned so the object referenced by the undo record keeps its
                // previous contents; a null old value starts from an empty list.
                LinkedList list = old == null ? new LinkedList() : (LinkedList) ((LinkedList) old).clone();
                String si = (String) cb.getSelectedItem();
                if (si != null)
                {
                    selected.clear();
                    EnumeratedType e = EnumeratedType.fromString(m_FieldClass, si);
                    // INHERITED excludes everything else. For example, picking INHERITED from [A,
                    // B] clears them and then adds INHERITED, and picking A from [INHERITED] drops
                    // INHERITED and gives [A]. Picking A again from [A] removes it, leaving [].
                    if (e == AcceptType.INHERITED)
                        list.clear();
                    else
                        list.remove(AcceptType.INHERITED);
                    if (list.contains(e))
                    {
                        list.remove(e);
                    } else
                    {
                        list.add(e);
                    }
                    // Rebuilds the renderer's name set from the resulting list, skipping null
                    // entries, so the check marks match the value about to be written.
                    Iterator i = list.iterator();
                    while (i.hasNext())
                    {
                        Object next = i.next();
                        if(next != null) selected.add(((EnumeratedType)next).asString());
                    }
                }
                cb.repaint();
                return list;
            }

            @Override
            protected void putValutToControl(Object value, boolean valueAvailable)
            {
                cb.setEnabled(valueAvailable);
                // Cleared first so a node whose list is null, or a missing selection, shows no
                // check marks.
                selected.clear();
                if (value != null)
                {
                    Iterator i = ((LinkedList) value).iterator();
                    while (i.hasNext())
                    {
                        Object next = i.next();
                        if(next != null) selected.add(((EnumeratedType)next).asString());
                    }
                    cb.repaint();
                }
            }
        };
        if (!m_ReadOnly)
            cb.addActionListener(proxy);

        return cb;
    }

    /**
     * Renders each combo row as a JMenuItem so it can show a check mark icon next to the text. It
     * reads the shared name set on every paint, so the renderer needs no update of its own.
     */
    static class ComboBoxRenderer extends JMenuItem implements ListCellRenderer
    {
        /**
         * Icons are loaded once, when the class is initialized, and shared by all renderers.
         */
        private static Icon m_MarkIcon = ResDR.loadIcon("i_me_checkmark.gif");
        private static Icon m_NullIcon = ResDR.loadIcon("i_me_nullmark.gif");

        private HashSet m_Selected;

        public ComboBoxRenderer(HashSet selected)
        {
            m_Selected = selected;
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus)
        {
            // Swing calls the renderer with index -1 for the closed combo's display area. There
            // the text is the only member when one is chosen, the current combo item plus " (etc)"
            // when several are chosen (for example members A and B with item C shows "C (etc)"),
            // and "<EMPTY>" when none are chosen.
            if (index < 0)
            {
                String text = null;
                if (m_Selected.size() > 1)
                    text = ((String) value) + " (etc)";
                if (m_Selected.size() == 1)
                    text = ((String) m_Selected.iterator().next());
                if (text == null)
                    text = "<EMPTY>";
                setText(text);
                setIcon(m_NullIcon);
            } else
            {
                // Open list rows show their own text, with the check mark only when that name is
                // in the shared set.
                setText((String) value);
                setIcon(m_Selected.contains(value) ? m_MarkIcon : m_NullIcon);
            }
            // Colors follow the list's selection state so the highlighted row looks like a normal
            // list selection.
            if (isSelected)
            {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else
            {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }
            return this;
        }

    }
}
