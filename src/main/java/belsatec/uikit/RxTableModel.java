/*
 * Provides an abstract Swing table model whose rows come from a list the caller hands over and
 * whose columns are an array of ColumnData. The base class reports row and column counts and
 * titles. It shows the sort state as an arrow icon on the sorted column and widens columns to fill
 * a given width. Subclasses decide how rows are removed and how sorting is applied. None of the
 * methods here fire table-model events.
 */
package belsatec.uikit;

import java.io.Serializable;
import java.util.AbstractList;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

import belsatec.res.ui.ResUI;

public abstract class RxTableModel<T> extends AbstractTableModel implements Serializable
{
	// ================================================================================
	// Static Fields
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Shared by every model instance; getColumnIcon hands back one of these two for the sorted
	 * column.
	 */
	public static final ImageIcon COLUMN_UP = ResUI.loadImageIcon("i_arrow_up_primary.png", false); 
	public static final ImageIcon COLUMN_DOWN = ResUI.loadImageIcon("i_arrow_down_primary.png", false);
	
	
	// ================================================================================
	// Fields
	
	protected AbstractList<T> m_listData = null;
	protected ColumnData[] m_columns = null;
	
	/**
	 * With these defaults column 0 shows COLUMN_UP until the sort column or direction is changed.
	 */
	protected int m_nSortCol = 0;
	protected boolean m_bSortAsc = true;
	
	
	// ================================================================================
	// Overhead
	
	protected RxTableModel() { super(); }
	
	// ================================================================================
	// Methods
	
	public void setData(AbstractList<T> data) { m_listData = data; }
	
	public void addRow(T ob)
	{
		// Null rows are ignored, and so is every row while no list has been set.
		if ((m_listData == null) || (ob == null)) return;
		m_listData.add(ob);
	}
	
	public abstract boolean removeRow(Object ob);
	
	@Override
	public int getRowCount()
	{
		return m_listData == null ? 0 : m_listData.size();
	}
	
	@Override
	public int getColumnCount()
	{
		return m_columns == null ? 0 : m_columns.length;
	}

	@Override
	public String getColumnName(int nColumn)
	{
		// Without columns every name is a single space; with columns, an index outside the array
		// throws.
		return m_columns == null ? " " : m_columns[nColumn].m_strTitle;
	}

	public Icon getColumnIcon(int column)
	{
		if (column == m_nSortCol) return m_bSortAsc ? COLUMN_UP : COLUMN_DOWN;
		return null;
	}

	@Override
	public boolean isCellEditable(int nRow, int nCol) { return false; }
	
	public int getSortCol() { return m_nSortCol; }
	public void setSortCol(int nCol) { m_nSortCol = nCol; }
	public void toggleSortAsc() { m_bSortAsc = !m_bSortAsc; }
	
	public void resetData() { m_listData = null; }
	
	/**
	 * Needs a list from setData, so after resetData this throws because the list is null.
	 */
	public void editDataAt(int index, T ob) { m_listData.set(index, ob); }
	
	public ColumnData[] getColumns() { return m_columns; }
	
	public int getWidth()
	{
		int nWidth = 0;
		if (m_columns != null)
		{
			for (int n=0; n<m_columns.length; n++)
			{
				nWidth += m_columns[n].getWidth();
			}
		}
		
		return nWidth;
	}
	
	/**
	 * Only grows columns, never shrinks them: spare width is split evenly and the remainder of the
	 * integer division goes to the last column. For example, widths 100, 100 and 50 with nMaxWidth
	 * 300 each gain 16 (50/3), totalling 298. The last column then takes the remaining 2, ending
	 * at 116, 116 and 68.
	 */
	public void setColumnWidths(int nMaxWidth)
	{
		if ((nMaxWidth > 0) && (m_columns != null) && (m_columns.length > 0))
		{
			int nWidth = getWidth();
			
			int nDelta = nMaxWidth - nWidth;
			if (nDelta > 0)
			{
				int nDiff = nDelta / m_columns.length;
				
				for (int n=0; n<m_columns.length; n++)
				{
					int nColWidth = m_columns[n].getWidth();
					nColWidth += nDiff;
					
					m_columns[n].setWidth(nColWidth);
				}
				
				nWidth = getWidth();
				nDiff = nMaxWidth - nWidth;
				if (nDiff > 0)
				{
					int nColWidth = m_columns[m_columns.length-1].getWidth();
					nColWidth += nDiff;
					m_columns[m_columns.length-1].setWidth(nColWidth);
				}
			}
		}
	}
	
	// ================================================================================
	// Abstract Methods
	
	public abstract void sortData();
	
	/**
	 * Until m_columns is set, the model reports zero columns and getWidth returns 0.
	 */
	protected abstract void createColumns(String[] titles);
	
	
	// ================================================================================
	// Embedded Classes
	
	public class ColumnData implements Serializable
	{
		// ================================================================================
		// Static Fields
		
		private static final long serialVersionUID = 1L;
		
		// ================================================================================
		// Fields
		
		protected String m_strTitle;
		protected int m_nWidth;
		protected int m_nAlignment;
		
		// ================================================================================
		// Overhead
		
		@SuppressWarnings("unused")
		private ColumnData() {}
		
		/**
		 * As a non-static inner class, each instance is tied to an enclosing model instance.
		 */
		public ColumnData(String strTitle, int nWidth, int nAlignment)
		{
			m_strTitle = strTitle;
			m_nWidth = nWidth;
			m_nAlignment = nAlignment;
		}
		
		// ================================================================================
		// Methods
		
		public int getWidth() { return m_nWidth; }
		
		public void setWidth(int nWidth) { m_nWidth = nWidth; }
		
		public String getTitle() { return m_strTitle; }
	}
}
