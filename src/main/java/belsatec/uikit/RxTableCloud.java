package belsatec.uikit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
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

import ralradex.tools.RxLogWriter;

import sellemex.types.CCloudCase;
import sellemex.types.CloudMultiCaseChain;

public class RxTableCloud extends JTable
{
	protected RxTableModelCloud m_model;
	protected int m_nWidth = 0;

	public boolean m_Black = false; //use black style

	private RxTableCloud(){}
	public RxTableCloud (TableModel model)
	{
		init(model, true);
	}
	public RxTableCloud(RxTableModelCloud model)
	{
		this(model, true);
	}
	/**
	 * Returns the table's model. For a model other than RxTableModelCloud that is the plain model;
	 * getTableModel returns the typed one.
	 */
	@Override
	public TableModel getModel() {
		return m_model != null ? m_model : super.getModel();
	}
	public RxTableCloud(RxTableModelCloud model, boolean datatips)
	{
		init(model, datatips);
	}
	private void init(TableModel model, boolean datatips)
	{
		if (model instanceof RxTableModelCloud)
			m_model = (RxTableModelCloud) model;	//keep the model
		m_nWidth = 0;

		setRowHeight(RomexisLookAndFeel.getFontSize() + 4);
		// Must precede setModel; otherwise default columns would be created and then duplicated by
		// the loop below.
		if (model instanceof RxTableModelCloud)
			setAutoCreateColumnsFromModel(false);	//disallow the creation of default columns and columns selection
		setModel(model);						//set the model

		if (datatips)
			DataTipManager.get().register(this);		//register

		if (model instanceof RxTableModelCloud)
		{
			RxTableModelCloud.ColumnData[] columns = m_model.getColumns();	//get fixed data-columns
			for (int k = 0; k < m_model.getColumnCount(); k++)
			{
				m_nWidth += columns[k].getWidth();
				TableColumn column = new TableColumn(k, columns[k].getWidth());	//create a new table-column
				column.setHeaderRenderer(createDefaultRenderer());						//create the column-renderer
				addColumn(column);														//add the new column
			}
		}
		//create the column renderer and repaint
		JTableHeader header = getTableHeader();
		header.setUpdateTableInRealTime(true);
		header.addMouseListener(new ColumnListener());	//listen if columns are selected
		header.setReorderingAllowed(false);			//forbid the reordering of columns

		getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);	//set the selection mode
		onTableChanged();											//update table
		setShowGrid(false);
		// This is the same blue as the selected background in the light style of setLabelStyle.
		setSelectionBackground(new Color(81,129,209));
		setSelectionForeground(Color.WHITE);
		setIntercellSpacing(new Dimension(0,0));
		// Rows are the font size plus 6 pixels, for example 22 for a 16 point font. This replaces
		// the height set above.
		setRowHeight(RomexisLookAndFeel.getFont().getSize() + 6);

		setDefaultRenderer(Object.class, new DefaultTableCellRenderer()
		{
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
			{
				Component o = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				if (o instanceof JLabel)
				{
					setLabelStyle(table, (JLabel) o, isSelected, hasFocus, row, column, m_Black);
				}
				return o;
			}
		});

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
		final Color nonSelectedTextFGColor = black ? (Color.WHITE) : (Color.BLACK);
		final Color nonSelectedEvenBGColor = black ? (Color.DARK_GRAY.darker()) : (Color.WHITE) ;
		final Color nonSelectedOddBGColor = black ? (Color.BLACK) : (LAFConstants.TABLE_BACKGROUND);

		final Color selectedTextFGColor = black ? (Color.BLACK) : (Color.WHITE);
		final Color selectedTextBGColor = black ? (Color.LIGHT_GRAY) : (new Color(81,129,209));

		final Color outerBorderSelected = black ? (Color.GRAY) : (new Color(51,99,179));
		final Color outerBorderNonSelected = black ? (Color.GRAY) : (new Color(220,220,220));
		final Color outerBorderUpperSelected = black ? (Color.DARK_GRAY) : (new Color(101, 149, 229));

		// Only the dark style changes the font; the light style keeps the label's current font.
		if (black)
		{
			if (!l.getFont().isBold())
				l.setFont(l.getFont().deriveFont(Font.BOLD));
		}

		// Unselected background colors
		if (!isSelected)
		{
			l.setForeground(nonSelectedTextFGColor);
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
		// Padding is 2 pixels on each side.
		inner = BorderFactory.createEmptyBorder(0, 2, 0, 2);

		// Mark upper selection
		Border outer2 = null;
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
	public void setTableData(@SuppressWarnings("rawtypes") List data)
	{
		m_model.setData(data);
		if (data != null)
		{
			setModel(m_model);
			onTableChanged();
		}
	}
	/** adds another row
	 * @param ob	another data-row
	 */
	public void addRow(Object ob)
	{
		m_model.addRow(ob);
		onTableChanged();

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run()
			{
				int nRows = getRowCount();	//select the new last row
				ListSelectionModel lsm = getSelectionModel();
				lsm.setSelectionInterval(nRows-1, nRows-1);
			}
		});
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
		if (m_model != null)	//if data-model is valid
		{
			try
			{
				// The refresh is queued on the event dispatch thread and runs after pending
				// events, so it can be requested from another thread. Several calls in a row each
				// queue a full refresh.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run()
					{
						try
						{
							tableChanged(new TableModelEvent(m_model));	//update the table
						}
						catch (Exception e)
						{
							// A failing deferred refresh is logged at info level with only the
							// exception message and is not rethrown.
							RxLogWriter.LOG.info("Cloud table refresh error: RxTableCloud: onTableChanged: " + e.getMessage());
						}
					}
				});
			}
			catch (Exception e)
			{
				RxLogWriter.LOG.catching(e);
			}
		}
	}
	/**
	 * returns the data-model
	 * @return
	 */
	public RxTableModelCloud getTableModel()
	{
		return m_model;
	}
	//Renderer for the table header to fill the parameters like alignment (center), color.
	protected TableCellRenderer createDefaultRenderer()
	{
		DefaultTableCellRenderer label = new DefaultTableCellRenderer()
		{
			@Override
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
				setText((value == null) ? "" : value.toString());
				setBorder(UIManager.getBorder("TableHeader.cellBorder"));
				return this;
			}
		};
		label.setHorizontalAlignment(SwingConstants.CENTER);
		return label;
	}

	/**
	 * Sorts the model only; the view and header icons are not refreshed, so callers follow with
	 * onTableChanged.
	 */
	public void setSortingColumn(int sorterIndex, boolean desc)
	{
		m_model.setSortCol(sorterIndex);

		// The flag is inverted: desc true means descending order.
		m_model.setSortAsc(!desc);

		m_model.sortData();		
	}

	class ColumnListener extends MouseAdapter
	{
		@Override
		public void mouseClicked(MouseEvent e)
		{
			// Clicks are ignored for tables with fewer than two rows, and also when there is no
			// typed model.
			if( m_model==null || m_model.getRowCount() <= 1 )	//if data is not valid exit
				return;

			TableColumnModel colModel = getColumnModel();				//get table-column model
			int columnModelIndex = colModel.getColumnIndexAtX(e.getX());//get the selected column
			int modelIndex = colModel.getColumn(columnModelIndex).getModelIndex();//get the model-index of the clicked column
			if( modelIndex < 0 )	//if nothing was hit exit
				return;

			// Clicking the current sort column flips the direction; another column becomes the
			// sort column.
			if( m_model.getSortCol() == modelIndex )	//if this column was already last sorting column toggle the asc/desc sort
				m_model.toggleSortAsc();
			else
				m_model.setSortCol(modelIndex);			//set new sortcolumn

			for( int i=0; i < m_model.getColumnCount(); i++ )	//set column-icons
			{
				TableColumn column = colModel.getColumn(i);	//get the column
				int index = column.getModelIndex();			//get its model-index
				JLabel renderer = (JLabel)column.getHeaderRenderer();
				renderer.setIcon(m_model.getColumnIcon(index));	//just set the rights ones
			}
			getTableHeader().repaint();

			// Sorting comes before the change event so the view reloads rows in the new order.
			// Unlike onTableChanged, this refresh runs immediately on the event thread.
			m_model.sortData();									//sort the data
			tableChanged(new TableModelEvent(m_model));			//update the table
			repaint();
		}
	}
	
	/**
	 * Finds the view row whose chain has the same oldest sub-case, comparing case IDs while
	 * ignoring case. Returns -1 for a null chain, no model, a missing oldest sub-case, or no
	 * match.
	 */
	public int getRowOfCaseChain(CloudMultiCaseChain caseChain)
	{
		CCloudCase firstOfChainA =  caseChain!=null ? caseChain.getOldestSubCase() : null;
		List<CloudMultiCaseChain> listData =  m_model!=null ? m_model.m_listData : null;
		if (listData!=null && firstOfChainA!=null)
		{
			for (int r=0;r<listData.size();r++)
			{
				// rows may be sorted, so map the view row to the model row
				CloudMultiCaseChain caseChainInRow = listData.get(super.convertRowIndexToModel(r));
				CCloudCase firstOfChainB = caseChainInRow!=null ? caseChainInRow.getOldestSubCase() : null;
				if (firstOfChainA!=null && firstOfChainB!=null
					&& firstOfChainA.getCaseId()!=null
					&& firstOfChainB.getCaseId()!=null
					&& firstOfChainA.getCaseId().equalsIgnoreCase(firstOfChainB.getCaseId()) )
				{
					// The returned index is a view row, ready for use with the selection model.
					return r;
				}
			}
		}
		return -1;
	}
}
