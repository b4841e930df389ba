/*
 * Table model that shows a list of CAssignment rows. Each cell is read from the assignment or from
 * its provider CPerson. The constructor stores the list, reads the person-ID usage setting, then
 * maps each header string to a column id and a width. getValueAt and the sort comparator both look
 * up m_colNumbers by view column index, so they depend on createColumns having run. sortData
 * reorders the list in place using the sort column and direction held by RxTableModel.
 */
package vallanix.patient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.JLabel;

import belsatec.uikit.RxTableModel;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import ralradex.res.RxText;
import ralradex.types.RxSettings;

import solmetra.types.CAssignment;
import solmetra.types.CPerson;

public class TableModelCAssignment extends RxTableModel
{
	/**
	 * Private, so the model is only built with headers and data.
	 */
	private TableModelCAssignment()
	{
	};

	// Columns
	private final static int COL_ID = 1;
	private final static int COL_Title = 2;
	private final static int COL_LastName = 3;
	private final static int COL_FirstName = 4;
	private final static int COL_PhoneNumber = 5;
	private final static int COL_EndDate = 6;
	private final static int COL_IsPrimary = 7;

	/**
	 * Widths are handed to ColumnData per matched header.
	 */
	private final static int CW_NAME_PART = 150;
	private final static int CW_ID = 80;
	private final static int CW_DATE = 100;
	private final static int CW_PHONE = 100;
	private final static int CW_TITLE = 50;
	private final static int CW_IS_PRIMARY = 80;

	/**
	 * Maps a view column index to a COL_ value. A header matching no label stays 0, and that
	 * column renders as an empty string.
	 */
	private int[] m_colNumbers;
	/**
	 * Used for both display and sorting, so the ID form shown is also the ID form compared.
	 */
	private int					m_PidUsage;

	public TableModelCAssignment(String[] columnHeaders, ArrayList<CAssignment> cassignments)
	{	
		// The list reference is kept rather than copied, so sortData reorders the caller's list.
		m_listData = cassignments;
		// setting 52: person id usage
		m_PidUsage = RxSettings.getGN(RxSettings.KEY_GN_PERSON_ID_USAGE, 0);
		createColumns(columnHeaders);
	}

	@Override
	public Object getValueAt(int nRow, int nCol)
	{
		// A null list yields an empty string for every cell.
		if (m_listData == null)
		return "";

		CAssignment cassignment = (CAssignment)m_listData.get(nRow);
		String text = null;
		CPerson provider = cassignment.getProvider();

		if (m_colNumbers[nCol]==COL_ID)
		{
			text = provider.getDispID(m_PidUsage);
		}
		else if (m_colNumbers[nCol]==COL_Title)
		{
			text = provider.getTitle();
		}
		else if (m_colNumbers[nCol]==COL_LastName)
		{
			text = provider.getLastName();
		}
		else if (m_colNumbers[nCol]==COL_FirstName)
		{
			text = provider.getFirstName();
		}
		else if (m_colNumbers[nCol]==COL_EndDate)
		{
			text = cassignment.getAssignmentEndDate();
		}
		else if (m_colNumbers[nCol]==COL_PhoneNumber)
		{
			text = provider.getPhoneNumber();
		}
		else if (m_colNumbers[nCol]==COL_IsPrimary)
		{
			// A value of 0 shows a single space, and any other value shows RxText.L_YES.
			text = cassignment.getIsPrimary() == 0 ? " " : RxText.L_YES;
		}

		// Null fields are shown as an empty string.
		return text != null ? text : "";
	}

	@Override
	public boolean removeRow(Object ob)
	{
		boolean bRemoved = false;

		return bRemoved;
	}

	/** maps each column header to its column id and width */
	@Override
	protected void createColumns(String[] columnHeaders)
	{
		m_colNumbers = new int[columnHeaders.length];
		ColumnData[] columns = new ColumnData[columnHeaders.length];

		int nWidth = 0;
		int nAlign = 0;
		String strTitle = null;

		// nWidth carries over between iterations. A header that matches no label reuses the
		// previous column's width, or 0 if it is first.
		for (int n = 0; n < columnHeaders.length; n++)
		{
			nAlign = JLabel.LEFT;
			strTitle = columnHeaders[n];

			// Headers are matched by exact string equality, so callers must pass these label
			// constants.
			if (columnHeaders[n].equals(ResourceLabels.L_PersonID))
			{
				m_colNumbers[n] = COL_ID;
				nWidth = CW_ID;
			}
			else if (columnHeaders[n].equals(ResourceLabels.L_LastName))
			{
				m_colNumbers[n] = COL_LastName;
				nWidth = CW_NAME_PART;
			}
			else if (columnHeaders[n].equals(ResourceLabels.L_FirstName))
			{
				m_colNumbers[n] = COL_FirstName;
				nWidth = CW_NAME_PART;
			}
			else if (columnHeaders[n].equals(ResourceLabels.L_EndDate))
			{
				m_colNumbers[n] = COL_EndDate;
				nWidth = CW_DATE;
			}
			else if (columnHeaders[n].equals(ResResource.L_PHONE_NUMBER))
			{
				m_colNumbers[n] = COL_PhoneNumber;
				nWidth = CW_PHONE;
				strTitle = ResResource.L_PHONE_NUMBER;
			}
			else if (columnHeaders[n].equals(ResourceLabels.L_Title))
			{
				m_colNumbers[n] = COL_Title;
				nWidth = CW_TITLE;
			}

			else if (columnHeaders[n].equals(ResourceLabels.L_IsPrimary))
			{
				m_colNumbers[n] = COL_IsPrimary;
				nWidth = CW_IS_PRIMARY;
			}

			columns[n] = new ColumnData(strTitle, nWidth, nAlign);
		}

		m_columns = columns;
	}

	public void sortData()
	{
		if (m_listData != null)
		{
			if (m_listData.size() > 0)
			{
				// Null and empty lists are left untouched.
				Collections.sort(m_listData, new CAssignmentComparator(m_nSortCol, m_bSortAsc));
			}
		}
	}

	/**
	 * A raw Comparator. Any pair that is not two CAssignment objects compares as equal.
	 */
	private class CAssignmentComparator implements Comparator
	{
		protected int m_nSortCol;
		protected boolean m_bSortAsc;

		public CAssignmentComparator(int nSortCol, boolean bSortAsc)
		{
			m_nSortCol = nSortCol;
			m_bSortAsc = bSortAsc;
		}

		public int compare(Object o1, Object o2)
		{
			if ((o1 instanceof CAssignment) && (o2 instanceof CAssignment))
			{
				CAssignment cassignment1 = (CAssignment) o1;
				CAssignment cassignment2 = (CAssignment) o2;

				int result = 0;
				CPerson cperson1 = cassignment1.getProvider();
				CPerson cperson2 = cassignment2.getProvider();

				if (m_colNumbers[m_nSortCol] == COL_ID)
				{
					result = cperson1.getDispID(m_PidUsage).compareTo(cperson2.getDispID(m_PidUsage));
				}
				else if (m_colNumbers[m_nSortCol] == COL_Title)
				{
					result = cperson1.getTitle().compareTo(cperson2.getTitle());
				}
				else if (m_colNumbers[m_nSortCol] == COL_LastName)
				{
					result = cperson1.getLastName().compareTo(cperson2.getLastName());
				}
				else if (m_colNumbers[m_nSortCol] == COL_FirstName)
				{
					result = cperson1.getFirstName().compareTo(cperson2.getFirstName());
				}
				else if (m_colNumbers[m_nSortCol] == COL_EndDate)
				{
					// Sorts on the numeric getEndDate, while the cell shows the
					// getAssignmentEndDate string.
					result = cassignment1.getEndDate() - cassignment2.getEndDate();
				}
				else if (m_colNumbers[m_nSortCol] == COL_PhoneNumber)
				{
					result = cperson1.getPhoneNumber().compareTo(cperson2.getPhoneNumber());
				}
				else if (m_colNumbers[m_nSortCol] == COL_IsPrimary)
				{
					result = cassignment1.getIsPrimary() - cassignment2.getIsPrimary();
				}

				// Descending order negates the result, so 3 becomes -3.
				if (!m_bSortAsc)
				result = -result;
				return result;
			}

			return 0;
		};
	}
}
