/*
 * Shows a checkbox list of column names inside a popup menu and uses the ticked names to rebuild
 * the columns of an RxTableModel and refresh its RxTable. Rows come from the full column list,
 * ticked where a name matches the initial selection. A rebuild runs on any edit to the list's
 * model and when the popup closes. Restoring defaults or calling the public updateColumns re-ticks
 * the rows from a name array and then rebuilds.
 */
package belsatec.uikit;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.util.LinkedList;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.DefaultTableModel;

import belsatec.res.ResBase;

public class ColumnSelectionList extends JTable {
 
	private static final long serialVersionUID = 8349361783263262191L;
	
	private String[] m_allColumns = null;
	private String[] m_defaultColumns = null;
	private JMenuItem m_restoreDefaults = null;
	private JPopupMenu m_selectionMenu = null;
	private RxTable<?> m_table = null;
	private RxTableModel<?> m_tableModel = null;
	
	public ColumnSelectionList(String[] allColumns, 
			                   String[] defaultSelection, 
			                   RxTable<?> table,
			                   RxTableModel<?> tableModel) {
		// The initial ticks are the same as the defaults.
		this(allColumns, defaultSelection, defaultSelection, table, tableModel);
	}

	public ColumnSelectionList(String[] allColumns,
                               String[] initSelection,
                               String[] defaultSelection, 
			                   RxTable<?> table,
			                   RxTableModel<?> tableModel) {
		
		setName("ColumnSelectionList");
		m_allColumns = allColumns;
		m_defaultColumns = defaultSelection;
		m_table = table;
		m_tableModel = tableModel;
		
		setOpaque(false);
		init(allColumns, initSelection);
	}
	
	private void init(String[] allColumns, String[] initSelection) {

		// Rows follow the order of allColumns, and names are matched by content. For example,
		// allColumns {"A","B","C"} with initSelection {"C"} gives the rows [false,"A"],
		// [false,"B"], [true,"C"].
		Object[][] itemNames = new Object[m_allColumns.length][2];
		for (int c = 0; c<itemNames.length; c++) {
			itemNames[c][0] = Boolean.FALSE;
			itemNames[c][1] = allColumns[c];
			
			for (String selected : initSelection) {			
				if (selected.contentEquals(allColumns[c])) {
					itemNames[c][0] = Boolean.TRUE;
					break;
				}
			}
		}

		// Declaring column 0 as Boolean makes the table draw and edit it as a checkbox. Only that
		// column can be edited, so the names stay fixed.
		DefaultTableModel dataModel = new DefaultTableModel() {
			private static final long serialVersionUID = 3119073078178100159L;
			Class<?>[] types = {
				Boolean.class, 
				String.class
			};
		
			public Class<?> getColumnClass(int columnIndex) {
				return types[columnIndex];
			}
			public boolean isCellEditable(int row, int column) {
				if (column==0)
					return true;
				return false;
			}
		};

		dataModel.setDataVector(itemNames, 
								new String[] {"show", "column"});
		setModel(dataModel);
		// The listener is added after setDataVector, so filling in the first rows does not rebuild
		// the target table.
		dataModel.addTableModelListener(l -> updateColumns());


		m_restoreDefaults = new JMenuItem();
		m_restoreDefaults.addActionListener(l -> updateColumnDefaults());
		
		m_restoreDefaults.setName("RestoreDefaults:ColumnSelectionList");
		m_restoreDefaults.setText(ResBase.L_RESTORE_DEFAULTS);
		
		m_selectionMenu = new JPopupMenu();
		m_selectionMenu.setName("JPopupMenu:ColumnSelectionList");
		m_selectionMenu.addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) { }

			// Closing the popup also pushes the current ticks to the target table.
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				updateColumns();
			}

			public void popupMenuCanceled(PopupMenuEvent e) { }
		});
		m_selectionMenu.add(m_restoreDefaults);
		m_selectionMenu.addSeparator();
		// The list component itself becomes the popup's body, below the restore item and the
		// separator.
		m_selectionMenu.add(this);
		
		
		// The checkbox column is fixed at 30 pixels, and the name column takes the rest.
		getColumnModel().getColumn(0).setMinWidth(30);
		getColumnModel().getColumn(0).setMaxWidth(30);
		getColumnModel().getColumn(1).setPreferredWidth(200);
		
		setFont(m_restoreDefaults.getFont());
		
		setShowHorizontalLines(false);
		setShowVerticalLines(false);
		setPreferredScrollableViewportSize(new Dimension(getWidth(), getHeight()+50));
	}
	
	private void updateColumnDefaults() {
		// Every row is cleared first, so any row whose name is not among the defaults ends up
		// unticked.
		for (int row=0; row<getRowCount(); row++) {
			setValueAt(Boolean.FALSE, row, 0);
			
			String rowName = (String)getValueAt(row, 1);			
			for (String defaultColumn : m_defaultColumns) {			
				if (defaultColumn.contentEquals(rowName)) {
					setValueAt(Boolean.TRUE, row, 0);
					break;
				}
			}
		}
		
        // The model's columns are rebuilt before the table updates, so the table reads the new
        // column set.
        m_tableModel.createColumns(getSelectedColumnNames());
        m_table.updateColumns();
        m_table.updateUI();
	}

	/**
	 * Any name that matches no row is ignored, and an empty array unticks every row.
	 */
	public void updateColumns(String[] selectedColumns) {

		for (int row=0; row<getRowCount(); row++) {
			setValueAt(Boolean.FALSE, row, 0);
			
			String rowName = (String)getValueAt(row, 1);			
			for (String selectedColumn : selectedColumns) {			
				if (selectedColumn.contentEquals(rowName)) {
					setValueAt(Boolean.TRUE, row, 0);
					break;
				}
			}
		}
		
        m_tableModel.createColumns(getSelectedColumnNames());
        m_table.updateColumns();
        m_table.updateUI();
	}

	private void updateColumns() {
        m_tableModel.createColumns(getSelectedColumnNames());
        m_table.updateColumns();
        m_table.updateUI();
	}
	
	public void showList(Component parent,
			             Point point) {
		
		m_selectionMenu.show(parent, point.x, point.y);
	}
	
	/**
	 * Names are returned in row order, which is the order of allColumns, and not in the order they
	 * were ticked.
	 */
	public String[] getSelectedColumnNames() {
		LinkedList<String> selected = new LinkedList<String>();
		
		for (int row=0; row<getRowCount(); row++) {
			if (getValueAt(row, 0)==Boolean.TRUE)
				selected.add((String)getValueAt(row, 1));
		}
		return selected.toArray(new String[selected.size()]);
	}
}
