package belsatec.uikit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.AbstractList;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;
import cyrerex.datatips.DataTipManager;

public class RxTable<T> extends JTable
{
	private static final long serialVersionUID = 2580947301008583121L;
	protected RxTableModel<T> m_model;	//data model

	private ColumnSelectionList m_columnSelection = null;
	private boolean m_rightClickSelectionAllowed = true;
	
	protected int m_nWidth = 0;
	
	public boolean m_Black = false; //use black style
	
	private RxTable(){}
	public RxTable (TableModel model)
	{
		init(model, true);
	}
	public RxTable(RxTableModel<T> model)
	{
		this(model, true);
	}
	public RxTable(RxTableModel<T> model, boolean datatips)
	{
		init(model, datatips);
	}
	private void init(TableModel model, boolean datatips)
	{
		if (model instanceof RxTableModel)
			m_model = (RxTableModel<T>)model;	//keep the model
		m_nWidth = 0;

		setRowHeight(RomexisLookAndFeel.getFontSize() + 4);
		// Must come before setModel; otherwise setModel would build default columns from the
		// model, and the loop below would add a second set.
		if (model instanceof RxTableModel)
			setAutoCreateColumnsFromModel(false);	//disallow the creation of default columns and columns selection
		setModel(model);						//set the model

		if (datatips)
			DataTipManager.get().register(this);		//register

		if (model instanceof RxTableModel)
		{
			RxTableModel.ColumnData[] columns = m_model.getColumns();	//get fixed data-columns
			for (int k = 0; k < m_model.getColumnCount(); k++)
			{
				// m_nWidth is the sum of the column widths; for example, 80 + 120 + 60 gives 260.
				m_nWidth += columns[k].getWidth();
				// The model index k ties this view column to model column k. Sorting and the
				// header icons look it up through getModelIndex.
				TableColumn column = new TableColumn(k, columns[k].getWidth());	//create a new table-column
				// Each column gets its own header renderer instance, because the click handler
				// casts it to JLabel and sets a per-column sort icon on it.
				column.setHeaderRenderer(createDefaultRenderer());						//create the column-renderer
				addColumn(column);														//add the new column
			}
		}
		//create the column renderer and repaint
		JTableHeader header = getTableHeader();
		header.setUpdateTableInRealTime(true);
		header.addMouseListener(new ColumnListener());	//listen if columns are selected
		// With reordering off, view column i stays model column i, which the icon loop in
		// ColumnListener walks up to the model's column count.
		header.setReorderingAllowed(false);			//forbid the reordering of columns

		getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);	//set the selection mode
		onTableChanged();											//update table
		setShowGrid(false);
		setSelectionBackground(LAFConstants.CTA_BLUE);
		setSelectionForeground(Color.WHITE);
		setIntercellSpacing(new Dimension(0,0));
		// This height replaces the one set above: font size plus 10, so a 12 point font gives 22
		// pixel rows.
		setRowHeight(RomexisLookAndFeel.getFont().getSize() + 6 + 4);
		
		setDefaultRenderer(Object.class, new DefaultTableCellRenderer()
		{
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
			{
				Component o = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				if (o instanceof JLabel)
				{
					// m_Black is read on every paint, so changing it takes effect on the next
					// repaint.
					setLabelStyle(table, (JLabel)o, isSelected, hasFocus, row, column, m_Black);
				}
				return o;
			}
		});

	}

	/**
	 * Activate column selection
	 * @param allColumns
	 * @param defaultColumns
	 */
	public void setColumnSelectionEnabled(String[] allColumns, String[] defaultColumns)
	{
		m_columnSelection = new ColumnSelectionList(allColumns, defaultColumns, this, m_model);
	}
	/**
	 * Set selected columns if column selection is enabled. Otherwise the call has no effect.
	 * @param selectedColumns
	 */
	public void setColumnsSelected(String[] selectedColumns)
	{
		if (m_columnSelection!=null && selectedColumns!=null)
			m_columnSelection.updateColumns(selectedColumns);
	}
	/**
	 * Allows showing the column selection list via right click or a long left click on the header
	 */
	public void setRightClickColumnSelectionAllowed(boolean allowed)
	{
		m_rightClickSelectionAllowed = allowed;
	}
	/**
	 * Activate column selection
	 * @param allColumns
	 * @param initColumns
	 * @param defaultColumns
	 */
	public void setColumnSelectionEnabled(String[] allColumns, String[] initColumns, String[] defaultColumns)
	{
		m_columnSelection = new ColumnSelectionList(allColumns, initColumns, defaultColumns, this, m_model);
	}
	/** 
	 * Get the name of the columns that is currently shown in the table.
	 * @return
	 */
	public String[] getSelectedColumnNames()
	{
		return m_columnSelection.getSelectedColumnNames();
	}
	/**
	 * Update the table, e.g. after changing the columns
	 */
	public void updateColumns()
	{
		if (m_model==null)
			return;

		RxTableModel.ColumnData[] columns = m_model.getColumns();	//get fixed data-columns
		
		// remove current table model columns
    	TableColumnModel  cm = getColumnModel();
        while (cm.getColumnCount() > 0 )
           cm.removeColumn( cm.getColumn(0) );
     
		// add all columns old style
		for (int k = 0; k < m_model.getColumnCount(); k++)
		{
			m_nWidth += columns[k].getWidth();
			TableColumn column = new TableColumn(k, columns[k].getWidth());	//create a new table-column
			column.setHeaderRenderer(createDefaultRenderer());						//create the column-renderer
			addColumn(column);														//add the new column
		}
	}

	public void setCellRenderer(TableCellRenderer renderer)
	{
        TableColumnModel  model = getColumnModel();
        for (int i=0;i<model.getColumnCount();i++)
        {
           TableColumn column = model.getColumn(i);
           column.setCellRenderer( renderer );
        }
	}

	/**
	 * Creates (or updates) a label for general use within a table cell.
	 * This method should be called by specialized cell renderers to provide
	 * a consistent look and feel. 
	 * 
	 * @param table
	 * @param l
	 * @param isSelected
	 * @param hasFocus
	 * @param row
	 * @param column
	 */
	public static void setLabelStyle(JTable table, JLabel l, boolean isSelected, boolean hasFocus, int row, int column, boolean black)
	{
		final Color nonSelectedTextFGColor = black ? (Color.WHITE) : (LAFConstants.DARK87);
		final Color nonSelectedEvenBGColor = black ? (LAFConstants.GREY5) : (Color.WHITE) ;
		final Color nonSelectedOddBGColor = black ? (LAFConstants.GREY6) : (LAFConstants.GREY0);

		final Color selectedTextFGColor = black ? (Color.WHITE) : (Color.WHITE);
		final Color selectedTextBGColor = black ? (LAFConstants.CTA_BLUE) : (LAFConstants.CTA_BLUE);

		final Color outerBorderSelected = black ? (LAFConstants.CTA_BLUE) : (LAFConstants.CTA_BLUE);
		final Color outerBorderNonSelected = black ? (LAFConstants.DARK38) : (LAFConstants.GREY1);
		final Color outerBorderUpperSelected = black ? (LAFConstants.CTA_BLUE) : (new Color(101, 149, 229));

		if (black)
		{
			if (!l.getFont().isBold())
				l.setFont(l.getFont().deriveFont(Font.BOLD));
		}
		else
			l.setFont(RomexisLookAndFeel.getMediumFont());
		
		// Unselected background colors
		if (!isSelected)
		{
			l.setForeground(nonSelectedTextFGColor);
			// Stripes follow the view row index, so after sorting the stripes stay in place while
			// the data moves.
			if (row % 2 == 0) // alternating row colors
			{
				l.setBackground(nonSelectedEvenBGColor);
			}
			else
			{
				l.setBackground(nonSelectedOddBGColor);
			}
		}
		// Selected background colors
		else
		{
			l.setForeground(selectedTextFGColor);
			l.setBackground(selectedTextBGColor);
		}

		Border outer = null;
		Border inner = null;
		// Assign borders
		outer = BorderFactory.createMatteBorder(0, 0, 0, 1, (isSelected ? outerBorderSelected
				: outerBorderNonSelected));
		// Cell padding is 7 pixels on the left and 2 on the right.
		inner = BorderFactory.createEmptyBorder(0, 7, 0, 2);

		// Mark upper selection
		Border outer2 = null;
		// A top line is drawn only when the row directly above is also selected, which separates
		// adjacent selected rows. Under the SINGLE_SELECTION mode set in init this does not occur.
		if (isSelected && row > 0)
		{
			int[] sel = table.getSelectedRows();
			boolean uppersel = false;
			for (int r : sel)
			{
				if (r == row - 1)
				{
					uppersel = true;
					break;
				}
			}
			if (uppersel)
				outer2 = BorderFactory.createMatteBorder(1, 0, 0, 0, outerBorderUpperSelected);
		}

		// Set border
		if (column == table.getColumnCount() - 1)
		{
			if (outer2 == null)
				l.setBorder(inner);
			else
			{
				l.setBorder(BorderFactory.createCompoundBorder(outer2, inner));
			}
		}
		else if (outer2 == null)
		{
			l.setBorder(BorderFactory.createCompoundBorder(outer, inner));
		}
		else
		{
			Border compo = BorderFactory.createCompoundBorder(outer2, outer);
			l.setBorder(BorderFactory.createCompoundBorder(compo, inner));
		}
	}
		

	//~ Methods ....................................................................................................................................
	/** Reset the data, without data no entries are shown.
	 */
	public void resetTable()
	{
		m_model.resetData();
		onTableChanged();
	}
	/** Set table data
	 * @param data		table data (a list of selectable data)
	 */
	public void setTableData(AbstractList<T> data)
	{
		m_model.setData(data);
		if (data != null)
		{
			// Setting the same model again keeps the existing columns, because automatic column
			// creation is off.
			setModel(m_model);
			onTableChanged();
		}
	}
	/** adds another row
	 * @param ob	another data-row
	 */
	public void addRow(T ob)
	{
		m_model.addRow(ob);
		onTableChanged();
		
		int nRows = getRowCount();	//select the new last row
		ListSelectionModel lsm = getSelectionModel();
		// Selects the last view row, where the new row is expected to appear.
		lsm.setSelectionInterval(nRows-1, nRows-1);
	}
	/**
	 * removes the specified row
	 * @param ob	row to remove
	 */
	public void removeRow(Object ob)
	{
		if (m_model.removeRow(ob))	//remove the specified row
		{
			onTableChanged();			//changed data
			ListSelectionModel lsm = getSelectionModel();	//clear the selection
			lsm.setSelectionInterval(-1, -1);
		}
	}
	/** Improves the tableChanged function by only forcing a update on the table
	 */
	public void onTableChanged()
	{
		// Sends a whole-table change event straight to this table rather than through the model,
		// so only this view refreshes. Without an RxTableModel it does nothing.
		if (m_model != null)	//if data-model is valid
			tableChanged(new TableModelEvent(m_model));	//force the update of table-data
	}
	/**
	 * returns the data-model
	 * @return
	 */
	public RxTableModel<T> getTableModel()
	{
		return m_model;
	}
	//Renderer for the table header to fill the parameters like alignment (center), color.
	protected TableCellRenderer createDefaultRenderer()
	{
		DefaultTableCellRenderer label = new DefaultTableCellRenderer()
		{
			public Component getTableCellRendererComponent(
				JTable table, Object value,
				boolean isSelected, boolean hasFocus,
				int row, int column)
			{
				if( table != null )
				{
					JTableHeader header = table.getTableHeader();
					if( header != null )
					{
						setForeground(header.getForeground());
						setBackground(header.getBackground());
					}
				}
				// A null header value shows as empty text. The same label instance is returned on
				// every call, so the icon set on it by the click handler persists.
				setText((value == null) ? "" : value.toString());
				setBorder(UIManager.getBorder("TableHeader.cellBorder"));
				return this;
			}
		};
		label.setHorizontalAlignment(SwingConstants.CENTER);
		return label;
	}

	/** Handles the column-select-events
	 */
	private class ColumnListener extends MouseAdapter
	{
		private long m_pressDownTime=0;		//time at which the user pressed down a mouse button
		/**
		 * Handles mouse-clicks and selects columns for sorting
		 */
		@Override
		public void mouseClicked(MouseEvent e)
		{
			if( m_model==null)	//if data is not valid exit
				return;		
			// Column-list handling is checked before the row count, so the list can be opened even
			// on an empty table.
			if (m_columnSelection!=null)
			{	//if column selection is enabled

				//if right click or long left click and the column selection list is allowed
				if (m_rightClickSelectionAllowed)
				if (e.getButton()==MouseEvent.BUTTON3 //right click is clicked
					|| ((e.getButton()==MouseEvent.BUTTON1) //left button
					&& (e.getWhen()-m_pressDownTime)>500 	//time wasn't to short
					&& (e.getWhen()-m_pressDownTime)<2000))
				{//show the selectable lists
					m_columnSelection.showList(RxTable.this, e.getPoint());
					return;
				}
			}
			// Sorting fewer than two rows would change nothing, so the click is ignored.
			if( m_model.getRowCount() <= 1 )	//if there aren't at least 2 rows exit
				return;
			
			TableColumnModel colModel = getColumnModel();				//get table-column model
			int columnModelIndex = colModel.getColumnIndexAtX(e.getX());//get the selected column
			int modelIndex = colModel.getColumn(columnModelIndex).getModelIndex();//get the model-index of the clicked column
			if( modelIndex < 0 )	//if nothing was hit exit
				return;
				
			// Clicking the current sort column flips the direction; any other column becomes the
			// new sort column.
			if( m_model.getSortCol() == modelIndex )	//if this column was already last sorting column toggle the asc/desc sort
				m_model.toggleSortAsc();
			else
				m_model.setSortCol(modelIndex);			//set new sortcolumn

			for( int i=0; i < m_model.getColumnCount(); i++ )	//set column-icons
			{
				TableColumn column = colModel.getColumn(i);	//get the column
				int index = column.getModelIndex();			//get its model-index
				JLabel renderer = (JLabel)column.getHeaderRenderer();
				// Every header is updated, so the icon of the previously sorted column is reset as
				// well.
				renderer.setIcon(m_model.getColumnIcon(index));	//just set the rights ones
			}
			getTableHeader().repaint();

			// The data is sorted before the change event, so the table reloads the rows in their
			// new order.
			m_model.sortData();									//sort the data
			tableChanged(new TableModelEvent(m_model));	//update the table
			repaint();
		}
		/** Stores the system-time when the user pressed down a mouse button (MOUSEDOWN-EVENT).
		 * Used to detect a long left click on the header.
		 */
		@Override
		public void mousePressed(MouseEvent e)
		{			
			// The press time is in milliseconds on the same scale as MouseEvent.getWhen, which
			// mouseClicked compares it against.
			m_pressDownTime = System.currentTimeMillis();
		}
	}
}
