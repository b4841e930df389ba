/*
 * Edits a list of SelectionSpecifier rows in a five-column table (group, item, attribute, values,
 * logic operation), with Add and Del buttons beside it. AttributeTableModel holds the list and
 * swaps in a shallow clone before each change, then notifies the FieldProxy, whose fetch returns
 * the current list and whose put installs a new one. Group, item and logic cells use combo boxes
 * built from enumerated types. The attribute cell offers the attributes allowed for the row's item
 * type, and choosing one runs updateValues, which refills m_Combo with the allowed values. The
 * values cell turns m_Combo into a check-box popup, reusing the last menu through shared m_Last
 * fields.
 */
package sytavio.menueditor;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.MenuElement;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import sytavio.auxs.AuxStuff;
import sytavio.enums.AbutmentType;
import sytavio.enums.AreaType;
import sytavio.enums.AttributeValueType;
import sytavio.enums.CariesType;
import sytavio.enums.CrownKindType;
import sytavio.enums.CrownType;
import sytavio.enums.DefectType;
import sytavio.enums.EnumeratedType;
import sytavio.enums.FillingType;
import sytavio.enums.LogicOperationType;
import sytavio.enums.OverhangType;
import sytavio.enums.PonticType;
import sytavio.enums.RootFillingType;
import sytavio.enums.SelectionGroupType;
import sytavio.enums.SelectionItemType;
import sytavio.enums.SensitivityType;
import sytavio.enums.XrayImageType;

import cyrerex.datatips.DataTipManager;

import ralradex.tools.RxLogWriter;

public class SelectionLogicEditor extends FieldEditor
{
    /**
     * Assigned at the end of createControl; addRow, delRow and setValueAt call fireAction on it
     * after changing the list.
     */
    FieldProxy m_Proxy;
    JTable m_Table;
    /**
     * Holds the values allowed for the attribute being edited; updateValues clears and refills it,
     * and the values popup builds one entry per item. It starts out holding AttributeValueType
     * names.
     */
    JComboBox m_Combo;
    JComboBox m_GroupBox;
    JComboBox m_LogicBox;
    JComboBox m_ItemBox;
    
    public SelectionLogicEditor ( DragableTree tree, String name, Class clss, String field )
    {
        super ( tree, name, clss, field );
    }
 
    class AttributeTableModel extends AbstractTableModel
    {
        /**
         * The mutators below never change this list in place: each first swaps in a clone, so a
         * list handed out earlier by getTarget keeps its old rows (the clone is shallow, so the
         * specifiers are shared).
         */
        public LinkedList<SelectionSpecifier> m_Selections;
        
        public LinkedList<SelectionSpecifier> getTarget()
        { return m_Selections; }

        /**
         * x is cast to a LinkedList of SelectionSpecifier; a null x gives an empty table because
         * getRowCount then returns 0.
         */
        public void targetChanged ( Object x )
        {
            m_Selections = (LinkedList<SelectionSpecifier>) x;
            fireTableStructureChanged();
            fireTableDataChanged();
            // fireTableStructureChanged makes a JTable with auto-created columns rebuild its
            // TableColumns, dropping the cell editors set on the old ones, so they are installed
            // again here.
            setEditors();
        }
        
        public void addRow()
        {
            m_Selections = (LinkedList<SelectionSpecifier>) m_Selections.clone();
            int r = m_Selections.size();
            // A new row is a TOOTH entry in group ANY with an empty clinical condition, no
            // attribute or values and ENTER as logic; r is the old size, so with 3 rows the new
            // one is row 3.
            m_Selections.add(new SelectionSpecifier ( "", SelectionItemType.TOOTH, 
                    SelectionGroupType.ANY, null, null, LogicOperationType.ENTER));
            fireTableRowsInserted( r, r );
            m_Proxy.fireAction();            
        }
        
        public void delRow ( int r )
        {
            // Del passes getSelectedRow, which is -1 when nothing is selected; the range check
            // turns that case into a no-op.
            if ( r >= 0 && r < m_Selections.size() )
            {
                m_Selections = (LinkedList<SelectionSpecifier>) m_Selections.clone();
                m_Selections.remove ( r );
                fireTableRowsDeleted( r, r );
                m_Proxy.fireAction();
            }
        }
         
        public int getRowCount()
        {
            if ( m_Selections == null ) return 0;
            return m_Selections.size();
        }
        
        public int getColumnCount()
        { return 5; }
        
        public Object getValueAt(int row, int column )
        {
            // Null group, item, attribute or values show as empty cells; a null logic operation
            // throws inside case 4 and is caught below, so the cell shows "?" after logging.
            try
            {
                SelectionSpecifier t = m_Selections.get ( row );
                String s;
                switch ( column )
                {
                    case 0: // GROUP
                        if ( t.getSelectionGroupType() == null ) return "";
                        return t.getSelectionGroupType().asString();
                    case 1: // ITEM
                        if ( t.getSelectionItemType() == null ) return "";
                        return t.getSelectionItemType().asString();
                    case 2: // ATTRIBUTE
                        return t.getAttribute() != null ? t.getAttribute() : "";
                    case 3: // VALUES
                        return t.getAttributeValues() != null ? t.getAttributeValues() : "";
                    case 4: // LOGIC OP
                        s = t.getLogicOperation().asString();
                        break;
                    default:
                        return "?";
                }
                return s;
            }
            catch ( NullPointerException e )
            {
                RxLogWriter.LOG.debug ( "Oops!" + e.getMessage() );
                RxLogWriter.LOG.catching ( e );
                return "?";
            }
        }
        
        public String getColumnName(int column) 
        {
            // Indexed directly by column; the five names match getColumnCount.
            String columnames[] = { "Group", "Item", "Attribute", "Values", "Logic Op" };
            return columnames[column];
        }
       
        public void setValueAt(Object value, int row, int column )
        {
            // The clone is taken before the range check, so an out-of-range row still replaces the
            // list with an equal copy but fires nothing.
            m_Selections = (LinkedList<SelectionSpecifier>) m_Selections.clone();
            if ( row >= m_Selections.size() )
                return;
            // Specifiers are rebuilt rather than changed: all six fields are read, the one for the
            // edited column is replaced, and a new SelectionSpecifier goes into the cloned list.
            SelectionSpecifier old = m_Selections.get ( row );            
            String cc = old.getClinicalCondition();
            SelectionItemType it = old.getSelectionItemType();
            SelectionGroupType gt = old.getSelectionGroupType();
            String at = old.getAttribute();
            String av = old.getAttributeValues();
            LogicOperationType op = old.getLogicOperation();
            
            switch ( column )
            {
                case 0:
                    // If fromString returns null here, getValueAt later shows this cell as empty.
                    gt = SelectionGroupType.fromString( (String) value );
                    break;
                case 1:
                    it = SelectionItemType.fromString( (String) value );
                    break;
                case 2:
                    at = (String) value;
                    break;
                case 3:
                    av = (String) value;
                    break;
                case 4:
                    op = LogicOperationType.fromString( (String) value );
                    // Unlike group and item, unrecognised logic text falls back to ENTER, so
                    // column 4 holds no null after an edit.
                    if ( op == null ) op = LogicOperationType.ENTER;
                    break;
            }
            m_Selections.set( row, new SelectionSpecifier ( cc, it, gt, at, av, op ) );
            m_Proxy.fireAction();
        }
       
        public boolean isCellEditable(int row, int col)
        { return true; }
    };
    
    /**
     * Gives the attribute column a freshly built popup editor; putValutToControl calls this before
     * installing the new list.
     */
    private void refreshConditions( JComboBox conditions, JComboBox attributes )
    {
        TableColumn attributeColumn = m_Table.getColumnModel().getColumn(2);
        attributeColumn.setCellEditor( createAttributePopup() );
    }
    
    protected JComponent createControl()
    {
        JPanel buttons = AuxStuff.createVerticalBox();
        final JPanel adddel = AuxStuff.createHorizontalBox();
        final JPanel all = AuxStuff.createHorizontalBox();
        final AttributeTableModel model = new AttributeTableModel();
        m_Table = new JTable( model );
        DataTipManager.get().register( m_Table );
        m_Table.setAlignmentY( 0 );
        
        m_GroupBox = new JComboBox();
        // Each enumerated type is walked from FIRST through next() until END, which is not added;
        // the same loop fills all four boxes.
        for ( SelectionGroupType at = SelectionGroupType.FIRST; at != SelectionGroupType.END; at = (SelectionGroupType) at.next() )
            m_GroupBox.addItem ( at.asString() );
        
        m_Combo = new JComboBox();
        for ( AttributeValueType at = AttributeValueType.FIRST; at != AttributeValueType.END; at = (AttributeValueType) at.next() )
            m_Combo.addItem ( at.asString() );
        
        m_LogicBox = new JComboBox();
        for ( LogicOperationType at = LogicOperationType.FIRST; at != LogicOperationType.END; at = (LogicOperationType) at.next() )
            m_LogicBox.addItem ( at.asString() );
        
        m_ItemBox = new JComboBox();
        for ( SelectionItemType at = SelectionItemType.FIRST; at != SelectionItemType.END; at = (SelectionItemType) at.next() )
            m_ItemBox.addItem ( at.asString() );
        
        // Needs m_Table and the combo boxes created above; the model has no list yet, so the table
        // starts empty.
        setEditors();
        
        final JButton addButton = new JButton( "Add" );
        final JButton delButton = new JButton( "Del" );
        
        addButton.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent ae )
			{
                model.addRow();
			}
		});
        
        delButton.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent ae )
			{
                model.delRow ( m_Table.getSelectedRow() );
			}
		});
        
        // The table's scroll pane sits on the left and the buttons on the right, with glue below
        // pushing Add and Del to the top; Y alignment 0 lines up the tops.
        JScrollPane scrollpane = new JScrollPane ( m_Table );
        all.add ( scrollpane );
        all.add ( buttons );
        buttons.add ( adddel );
        buttons.add ( Box.createVerticalGlue() );
        adddel.add ( addButton );
        adddel.add ( delButton );
        addButton.setAlignmentY( 0 );
        delButton.setAlignmentY( 0 );
        
        // Fetch returns the model's current list; since edits replace that list instead of
        // mutating it, a list fetched earlier keeps its contents.
        m_Proxy = new FieldProxy()
        {
            protected Object fetchValueFromControl(Object old)
            {
                return model.getTarget();
            }
            
            protected void putValutToControl(Object nw, boolean available)
            {
                refreshConditions( m_GroupBox, null );
                model.targetChanged( nw );
            }
        };
        
        m_Table.setPreferredScrollableViewportSize( new Dimension(500, 100) );
        scrollpane.setAlignmentY( 0 );
        
        return all;
    }
        
    /**
     * Binds editors to the current TableColumns; columns 0, 1 and 4 reuse the combo boxes held in
     * fields, each wrapped in a new DefaultCellEditor on every call.
     */
    private void setEditors()
    {
        TableColumn groupColumn = m_Table.getColumnModel().getColumn(0);
        groupColumn.setCellEditor( new DefaultCellEditor ( m_GroupBox ) );
        TableColumn itemColumn = m_Table.getColumnModel().getColumn(1);
        itemColumn.setCellEditor( new DefaultCellEditor ( m_ItemBox ) );
        TableColumn attributeColumn = m_Table.getColumnModel().getColumn(2);
        attributeColumn.setCellEditor( createAttributePopup() );
        TableColumn valuesColumn = m_Table.getColumnModel().getColumn(3);
        valuesColumn.setCellEditor( getValueEditor() );
        TableColumn logicColumn = m_Table.getColumnModel().getColumn(4);
        logicColumn.setCellEditor( new DefaultCellEditor ( m_LogicBox ) );
        logicColumn.setPreferredWidth( 50 );
    }
    
    /**
     * The menu is built on each click from the row's item cell: the displayed item text is turned
     * back into a SelectionItemType and each name from getAttributes becomes an entry.
     */
    private CellEditorWithPopupMenu createAttributePopup()
    {
        return new CellEditorWithPopupMenu()
        {
            protected JPopupMenu createMenu( JTable table, int row, int col )
            {
                JPopupMenu menu = new JPopupMenu(); 
                final SelectionItemType sit = SelectionItemType.fromString
                    ( (String) table.getModel().getValueAt( row, 1 ) );
                // Passed to updateValues so the values cache records which specifier the chosen
                // attribute belongs to.
                final SelectionSpecifier ss = ((AttributeTableModel)table.getModel()).m_Selections.get(row);
                if ( sit != null )
                    for ( String at : getAttributes( sit ) )
                    {
                        final String text = at;
                        JMenuItem item = new JMenuItem ( text );
                        menu.add ( item );
                        item.addActionListener ( new ActionListener()
                        {
                            public void actionPerformed( ActionEvent ae )
                            {
                                // Value choices for the new attribute are computed before editing
                                // stops, so the next click on the values cell offers values that
                                // fit it.
                                m_EditorValue = text;
                                updateValues( ss, sit, text );
                                fireEditingStopped();
                            }
                        });
                    }
                else
                {
                    // With no recognised item there is nothing to choose: the editor value is
                    // cleared and only a disabled N/A entry is shown.
                    m_EditorValue = "";
                    JMenuItem item = new JMenuItem ( "N/A" );
                    item.setEnabled ( false );
                    menu.add ( item );
                }
                    
                return menu;
            }
        };
    }
    
    /**
     * Cache shared by updateValues and the values popup: m_LastRow and m_LastSpecifier name the
     * row the menu was last built for, m_LastMenu holds that menu, and m_RedoMenu says whether
     * m_Combo was refilled for a new selection since.
     */
    private boolean m_RedoMenu = true;
    private int m_LastRow = -1;
        
    private SelectionSpecifier m_LastSpecifier;
    private JPopupMenu m_LastMenu;
    
    /**
     * Fills m_Combo with the values allowed for attr on the given item type; an attribute with no
     * matching branch leaves it empty. For example TOOTH with "Number of Roots" gives 0, 1, 2, 3,
     * while "No of Items" gives ">0" followed by 0 to 9 for any item.
     */
    private void updateValues ( SelectionSpecifier spe, SelectionItemType item, String attr )
    {
        m_Combo.removeAllItems();
        // A row with no attribute chosen yet gets no values.
        if ( attr == null ) attr = "";
        
        if ( attr.equals( "No of Items" ) )
        {
            m_Combo.addItem( ">0" );
            addNumericValues ( m_Combo, 0, 9 );
        }
        if ( item == SelectionItemType.TOOTH )
        {
            if ( attr.equals( "Fissure Sealing" )  ||
                 attr.equals( "Erupting" )  ||
                 attr.equals( "Impacted" ) ||
                 attr.equals( "Primary" ) ||
                 attr.equals( "Root Tip" ) ||
                 attr.equals( "Mesial Drift" ) ||
                 attr.equals( "Root Fracture" ) ||
                 attr.equals( "Crown Fracture" ) )
                addBooleanValues ( m_Combo );
            if ( attr.equals( "Sensitivity" ) )
                addEnumeratedValues( m_Combo, SensitivityType.FIRST, SensitivityType.END );
            if ( attr.equals( "Number of Roots" ) )
                addNumericValues ( m_Combo, 0, 3 );
        }
        
        if ( item == SelectionItemType.PERIO )
        {
            if ( attr.equals( "Sub Gingeval" )  ||
                 attr.equals( "Supra Gingeval" ) )
                addBooleanValues ( m_Combo );
            if ( attr.equals( "Mobility" ) )
                addNumericValues ( m_Combo, 0, 3 );
        }
        
        if ( item == SelectionItemType.CROWN )
        {
            if ( attr.equals( "Type" ) )
                addEnumeratedValues( m_Combo, CrownType.FIRST, CrownType.END ) ;
            if ( attr.equals( "Kind" ) )
                addEnumeratedValues( m_Combo, CrownKindType.FIRST, CrownKindType.END ) ;
            if ( attr.equals( "Abutment" ) )
                addEnumeratedValues( m_Combo, AbutmentType.FIRST, AbutmentType.END ) ;
            if ( attr.equals( "Pontic" ) )
                addEnumeratedValues( m_Combo, PonticType.FIRST, PonticType.END ) ;
            if ( attr.equals( "Missing" ) ||
                 attr.equals( "Defect" ) )
                addBooleanValues ( m_Combo );
        }
        
        if ( item == SelectionItemType.CROWN_SURFACE )
        {
            // Location on a crown surface lists only these five crown areas rather than a FIRST to
            // END range.
            if ( attr.equals( "Location" ) )
                addEnumeratedValues( m_Combo, new AreaType[] { AreaType.CROWN_MESIAL, AreaType.CROWN_BUCCAL,
                    AreaType.CROWN_DISTAL, AreaType.CROWN_LINGUAL, AreaType.CROWN_OCCLUSAL } );
        }
        
        if ( item == SelectionItemType.ROOT_CARIES_SURFACE )
        {
            if ( attr.equals( "Location" ) )
                addEnumeratedValues( m_Combo, new AreaType[] { AreaType.ROOT_SURFACE_BUCCAL, AreaType.ROOT_SURFACE_DISTAL, 
                    AreaType.ROOT_SURFACE_LINGUAL, AreaType.ROOT_SURFACE_MESIAL } );
        }
        
        if ( item == SelectionItemType.SOFT_TISSUE )
        {   
            if ( attr.equals( "Location" ) )
                addEnumeratedValues( m_Combo, new AreaType[] { AreaType.SOFT_TISSUE_BUCCAL, AreaType.SOFT_TISSUE_DISTAL, 
                    AreaType.SOFT_TISSUE_LINGUAL, AreaType.SOFT_TISSUE_MESIAL } );
        }
        
        if ( item == SelectionItemType.CROWN_SURFACE || item == SelectionItemType.ROOT_CARIES_SURFACE )
        {
            if ( attr.equals( "Filling" ) )
                addEnumeratedValues( m_Combo, FillingType.FIRST, FillingType.END ) ;
            if ( attr.equals( "Defect" ) )
                addEnumeratedValues( m_Combo, DefectType.FIRST, DefectType.END ) ;
            if ( attr.equals( "Overhang" ) )
                addEnumeratedValues( m_Combo, OverhangType.FIRST, OverhangType.END ) ;
            if ( attr.equals( "Caries" ) )
                addEnumeratedValues( m_Combo, CariesType.FIRST, CariesType.END ) ;
            if ( attr.equals( "Spot" ) || attr.equals( "Recurring" ) )
                addBooleanValues ( m_Combo );
        }
        
        if ( item == SelectionItemType.ROOT )
        {
            if ( attr.equals( "Pulpitis" ) ||
                 attr.equals( "Pulp Necrosis" ) ||
                 attr.equals( "Missing" ) ||
                 attr.equals( "Post And Core" ) ||
                 attr.equals( "Implant" ) )
                addBooleanValues ( m_Combo );
        }
           
        if ( item == SelectionItemType.ROOT_CANAL )
        {
            // Root canal locations use the AreaType range from ROOT_FIRST up to, but not
            // including, ROOT_END.
            if ( attr.equals( "Location" ) )
                addEnumeratedValues( m_Combo, AreaType.ROOT_FIRST , AreaType.ROOT_END );
            if ( attr.equals( "Resected" ) || attr.equals( "Acute Apic" ) || attr.equals( "Chronic Apic" ) )
                addBooleanValues ( m_Combo );
            if ( attr.equals( "Filling" ) )
                addEnumeratedValues( m_Combo, RootFillingType.FIRST, RootFillingType.END ) ;                
        }
        
        if ( item == SelectionItemType.IMAGE )
        {
            if ( attr.equals( "Type" ) )
                addEnumeratedValues( m_Combo, XrayImageType.FIRST, XrayImageType.END ) ;
            if ( attr.equals( "Evaluated" ) || attr.equals( "Adequate" ) || attr.equals( "Approved" ) )
                addBooleanValues ( m_Combo );
        }
        
        // m_Combo has been refilled either way; when attribute, item and specifier all equal the
        // last call (by equals), only m_RedoMenu is cleared, so the cached values menu stays
        // usable.
        if ( attr.equals( m_LastAttr ) && item.equals( m_LastItem ) && spe.equals( m_LastSpecifier ) )
        {
            m_RedoMenu = false;
            return;
        }
        
        m_LastAttr = attr;
        m_LastItem = item;
        m_LastSpecifier = spe;
        m_RedoMenu = true;
        // A new selection also gets a fresh values editor on column 3, so the editor built for the
        // previous attribute is not kept.
        TableColumn valuesColumn = m_Table.getColumnModel().getColumn(3);
        valuesColumn.setCellEditor( getValueEditor() );
    }
    
    /**
     * Editor for the values cell: one check box per entry in m_Combo, with the entries named in
     * the cell's ";"-separated value ticked.
     */
    private CellEditorWithPopupMenu getValueEditor()
    {
        return new CellEditorWithPopupMenu()
        {
            protected JPopupMenu createMenu( JTable table, int row, int col )
            {
                SelectionSpecifier ss = ((AttributeTableModel)m_Table.getModel()).m_Selections.get(row);
                m_EditorValue = ss.getAttributeValues();                
                
                // The same row and the same specifier object reuse the last menu unless a rebuild
                // is pending; any other row or specifier first refills m_Combo from that row's
                // item and attribute.
                if ( row == m_LastRow && ss == m_LastSpecifier )
                {
                    if ( !m_RedoMenu )
                        if ( m_LastMenu != null )
                            return m_LastMenu;
                }
                else
                {
                    m_LastRow = row;
                    updateValues ( ss, ss.getSelectionItemType(), ss.getAttribute() );
                }
                m_RedoMenu = false;
                
                final JPopupMenu menu = new JPopupMenu(); 
                // Entries come from m_Combo as last filled by updateValues.
                int m = m_Combo.getItemCount();
                for ( int j=0; j<m; j++ )
                {
                    final String items = (String) m_Combo.getItemAt( j );
                    JMenuItem it = new JCheckBoxMenuItem ( items );
                    it.addActionListener ( new ActionListener()
                    {
                        public void actionPerformed( ActionEvent ae )
                        {
                            // Joins the ticked entries in menu order with ";" and drops the
                            // trailing separator: ticking TRUE and FALSE gives "TRUE;FALSE", and
                            // ticking none gives an empty string.
                            String text = "";
                            for ( MenuElement me : menu.getSubElements() )
                                if ( me instanceof JMenuItem )
                                {
                                    JMenuItem mi = (JMenuItem) me.getComponent();
                                    if ( mi.isSelected() )
                                        text += mi.getText() + ";";
                                }
                            if ( text.length() > 0 )
                                text = text.substring( 0, text.length() - 1);
                            m_EditorValue = text;
                            fireEditingStopped();
                        }
                    });
                    // An entry starts ticked when it exactly equals one part of the current value
                    // split on ";"; with "1;3", entries 1 and 3 are ticked.
                    if ( m_EditorValue != null )
                    {
                        String[] vals = m_EditorValue.split( ";" );
                        boolean found = false;
                        for ( String ind : vals )
                            if ( ind.equals( items ) )
                            {
                                found = true;
                                break;
                            }
                        if ( found ) it.setSelected(true);
                    }
                    
                    menu.add ( it );
                }
                // Kept so a later click on the same row can return this menu while m_RedoMenu
                // stays false.
                m_LastMenu = menu;
                    
                return menu;
            }
        };
    }
    
    private void addBooleanValues ( JComboBox combo )
    {
        combo.addItem ( "TRUE" );
        combo.addItem ( "FALSE" );
    }
    
    /**
     * Both bounds are included: 0 to 3 adds four entries, "0" through "3".
     */
    private void addNumericValues ( JComboBox combo, int low, int high )
    {
        for ( int i=low; i<=high; i++ )
            combo.addItem ( "" + i );
    }
    
    /**
     * Walks from low through next() and stops before high, which is not added.
     */
    private void addEnumeratedValues ( JComboBox combo, EnumeratedType low, EnumeratedType high )
    {
        for ( EnumeratedType at=low; at!=high; at=at.next() )
            combo.addItem ( at.asString() );
    }
    
    private void addEnumeratedValues ( JComboBox combo, EnumeratedType[] vals )
    {
        for ( EnumeratedType at : vals )
            combo.addItem ( at.asString() );
    }
    
    /**
     * Together with m_LastSpecifier, these record the attribute and item that updateValues last
     * filled m_Combo for.
     */
    private String m_LastAttr;
    private SelectionItemType m_LastItem;
    
    /**
     * Every item type gets "No of Items" first; INTRAORAL and EXTRAORAL get only that. A name must
     * match a string updateValues tests, or the values popup for it stays empty.
     */
    private LinkedList<String> getAttributes( SelectionItemType item )
    {
        LinkedList<String> attrs = new LinkedList<String>();
        
        attrs.add ( "No of Items" );
                
        if ( item == SelectionItemType.TOOTH )
        {
            attrs.add ( "Fissure Sealing" );
            attrs.add ( "Erupting" );
            attrs.add ( "Impacted" );
            attrs.add ( "Primary" );
            attrs.add ( "Root Tip" );
            attrs.add ( "Mesial Drift" );
            attrs.add ( "Sensitivity" );
            attrs.add ( "Root Fracture" );
            attrs.add ( "Crown Fracture" );
            attrs.add ( "Number of Roots" );
        }
        
        if ( item == SelectionItemType.PERIO )
        {
            attrs.add ( "Sub Gingeval" );
            attrs.add ( "Supra Gingeval" );
            attrs.add ( "Mobility" );
        }
        
        if ( item == SelectionItemType.CROWN )
        {
            attrs.add ( "Type" );
            attrs.add ( "Kind" );
            attrs.add ( "Abutment" );
            attrs.add ( "Pontic" );
            attrs.add ( "Missing" );
            attrs.add ( "Defect" );
        }
        
        if ( item == SelectionItemType.CROWN_SURFACE || item == SelectionItemType.ROOT_CARIES_SURFACE )
        {
            attrs.add ( "Location" );
            attrs.add ( "Filling" );
            attrs.add ( "Defect" );
            attrs.add ( "Overhang" );
            attrs.add ( "Caries" );
            attrs.add ( "Spot" );
        }
        
        if ( item == SelectionItemType.ROOT )
        {
            attrs.add ( "Post And Core" );
            attrs.add ( "Pulpitis" );
            attrs.add ( "Pulp Necrosis" );
            attrs.add ( "Missing" );
            attrs.add ( "Implant" );
        }
           
        if ( item == SelectionItemType.ROOT_CANAL )
        {
            attrs.add ( "Location" );
            attrs.add ( "Filling" );
            attrs.add ( "Resected" );
            attrs.add ( "Acute Apic" );
            attrs.add ( "Chronic Apic" );
        }
        
        if ( item == SelectionItemType.IMAGE )
        {
            attrs.add ( "Type" );
            attrs.add ( "Evaluated" );
            attrs.add ( "Adequate" );
            attrs.add ( "Approved" );
        }
        
        if ( item == SelectionItemType.INTRAORAL )
        {
        }
        
        if ( item == SelectionItemType.EXTRAORAL )
        {
        }
          
        return attrs;
    }
}
