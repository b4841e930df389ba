/*
 * Serves as an abstract Swing table model for rows held in a caller-supplied list, with ColumnData
 * column descriptors. It tracks a sort column and direction, shown as an arrow icon, and can widen
 * columns to fill a given width. Two extra lookups treat every row as a CloudMultiCaseChain. One
 * finds the row of a chain by the case id of its oldest sub-case, and the other returns the chain
 * at a row. Sort state is public and can also be set through setSortAsc; applying it is left to
 * the subclass's sortData.
 */
package belsatec.uikit;

import java.io.Serializable;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

import belsatec.res.ResBase;

import sellemex.types.CCloudCase;
import sellemex.types.CloudMultiCaseChain;

public abstract class RxTableModelCloud<T> extends AbstractTableModel implements Serializable
{
	// ================================================================================
	// Static Fields
	
	private static final long serialVersionUID = 1L;
		
	public static final ImageIcon COLUMN_UP = ResBase.loadIcon("icon_sort_up.gif");
	public static final ImageIcon COLUMN_DOWN = ResBase.loadIcon("icon_sort_down.gif");
	
	// ================================================================================
	// Fields
	
	protected List<T> m_listData = null;
	protected ColumnData[] m_columns = null;
	
	/**
	 * Public, so other classes can change the sort state without the setters; getColumnIcon reads
	 * both on each call.
	 */
	public int m_nSortCol = 0;
	public boolean m_bSortAsc = true;
	
	// ================================================================================
	// Overhead
	
	protected RxTableModelCloud() { super(); }
	
	// ================================================================================
	// Methods
	
	public void setData(List<T> data) { m_listData = data; }
	
	public void addRow(T ob)
	{
		// Adds nothing when no list is set or the row is null.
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
		// Without columns each title is a single space; with columns, an index outside the array
		// throws.
		return m_columns == null ? " " : m_columns[nColumn].m_strTitle;
	}

	public Icon getColumnIcon(int column)
	{
		// Every column except the sorted one gets no icon.
		if (column == m_nSortCol) return m_bSortAsc ? COLUMN_UP : COLUMN_DOWN;
		return null;
	}

	@Override
	public boolean isCellEditable(int nRow, int nCol) { return false; }
	
	public int getSortCol() { return m_nSortCol; }
	public void setSortCol(int nCol) { m_nSortCol = nCol; }
	public void toggleSortAsc() { m_bSortAsc = !m_bSortAsc; }
	public void setSortAsc(boolean asc) { m_bSortAsc = asc; }
	
	public void resetData() { m_listData = null; }
	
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
	 * Spare width is divided equally and the remainder from integer division goes to the last
	 * column; nothing happens when nMaxWidth does not exceed the total. With four columns of 60
	 * and nMaxWidth 250, each gains 2 (10/4) to reach 62, totalling 248, so the last ends at 64.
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
		 * Non-static inner class: each instance is tied to an enclosing model instance.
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




	// ================================================================================
	// Methods

	public int getRowOfCaseChain(CloudMultiCaseChain caseChain)
	{
		// Matching uses the oldest sub-case of each chain; a null chain, or one without an oldest
		// sub-case, matches no row and yields -1.
		CCloudCase firstOfChainA = caseChain != null ? caseChain.getOldestSubCase() : null;

		if (m_listData != null && firstOfChainA != null)
		{
			for (int r = 0; r < m_listData.size(); r++)
			{
				// Every row is cast, so a row that is not a CloudMultiCaseChain throws
				// ClassCastException before later rows are checked.
				CloudMultiCaseChain caseChainInRow = (CloudMultiCaseChain) m_listData.get(r);
				CCloudCase firstOfChainB = caseChainInRow != null ? caseChainInRow.getOldestSubCase() : null;

				if(firstOfChainA != null && firstOfChainB != null
						&& firstOfChainA.getCaseId() != null && firstOfChainB.getCaseId() != null)
				{
					// Case ids compare ignoring case, so AB12 and ab12 match; the first matching
					// row wins and rows with a null id are skipped.
					if (firstOfChainA.getCaseId().equalsIgnoreCase(firstOfChainB.getCaseId()))
					{ return r; }
				}
			}
		}
		return -1;
	}

	public CloudMultiCaseChain getCaseObjAtRow(int selectedRow)
	{
		// Needs a list set and a row in range, so a -1 from getRowOfCaseChain has to be checked
		// before calling this, or get throws.
		CloudMultiCaseChain cCase = (CloudMultiCaseChain) m_listData.get(selectedRow);
		return cCase != null ? cCase : null;
	}
}
