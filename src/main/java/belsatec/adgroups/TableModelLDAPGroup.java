/*
 * Table model that shows a list of CADGroup records as a group-name column and an
 * organization-unit column, and keeps the list sorted. createColumns builds the visible column
 * descriptors from title/visibility pairs and records which data column each header position maps
 * to; the comparator relies on that mapping. Data passed to setData is sorted at once by the
 * model's current sort column and direction.
 */
package belsatec.adgroups;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import belsatec.uikit.RxTableModel;

import ralradex.tools.RxLogWriter;
import ralradex.tools.StrTools;

import solmetra.types.CADGroup;

public class TableModelLDAPGroup extends RxTableModel{

	private static final int COL_ADGROUP_NAME = 0;
	private static final int COL_DESCRIPTION = 1;

	private static final int CW_ADGROUP_NAME = 300;
	private static final int CW_DESCRIPTION = 700;

	/**
	 * Maps each header position to a data column constant; the comparator looks up the sort column
	 * through it.
	 */
	private int[] m_ColNumbers;

	public TableModelLDAPGroup(String[][] columnHeaders, LinkedList<CADGroup> cADList) {
		this.m_listData = cADList;
		createColumns(columnHeaders);
	}
	
	public void setData(AbstractList data) {
		super.setData(data);
		if (data != null ) sortData();
	}

	/**
	 * Always returns false and leaves the data untouched.
	 */
	public boolean removeRow(Object ob) {
		return false;
	}

	protected void createColumns(String[][] columnHeaders) {

		int visibleCols = 0;

		for (int n = 0; n < columnHeaders.length; n++)
			if (columnHeaders[n][1].equals("1"))
				visibleCols++;

		m_ColNumbers = new int[columnHeaders.length];
		ColumnData[] columns = new ColumnData[visibleCols];
		int nWidth = 0;
		int nAlign = 0;
		String strTitle = null;

		for (int n = 0; n < columnHeaders.length; n++) {
			// Every column uses alignment 2; the width follows the title, 300 for the group name
			// and 700 for the unit.
			nAlign = 2;

			strTitle = columnHeaders[n][0];
			boolean visible = columnHeaders[n][1].equals("1");
			if (columnHeaders[n][0].equals("AD Group")) {
				m_ColNumbers[n] = COL_ADGROUP_NAME;
				nWidth = CW_ADGROUP_NAME;
			}
			else if (columnHeaders[n][0].equals("Organization Unit")) {
				m_ColNumbers[n] = COL_DESCRIPTION;
				nWidth = CW_DESCRIPTION;
			}
			if (visible) {
				columns[n] = new RxTableModel.ColumnData(strTitle, nWidth, nAlign);
			}
		}
		this.m_columns = columns;
	}

	public void setValueAt(Object aVal, int nRow, int nCol) {
		if (aVal == null)
			return;
	}

	public Object getValueAt(int nRow, int nCol) {
		// Without a data list every cell is an empty string; a column other than 0 or 1, or a null
		// field, also yields an empty string.
		if (m_listData == null) {
			RxLogWriter.LOG.debug("(DEBUG)list data NULL");
			return "";
		}

		String str = null;
		CADGroup cgroup = (CADGroup)m_listData.get(nRow);;

		if (nCol == COL_ADGROUP_NAME) {
			str = cgroup.GetLDAPADName();
		}
		else if (nCol == COL_DESCRIPTION) {
			str = cgroup.GetLDAPOUName();
		}

		return str != null ? str : "";
	}
	
	protected void createColumns(String[] columnHeaders) {}
	
	public void sortData() {
		if(m_listData!=null && m_listData.size()>0) {
			// Sorts the list in place, so the row an index refers to in getValueAt can change
			// after each sort.
			Collections.sort(m_listData, new CCaseComparator(m_nSortCol, m_bSortAsc));
		}
	}

	/**
	 * CADGroup comparator.
	 */
	private class CCaseComparator implements Comparator {
		protected int m_nSortCol;
		protected boolean m_bSortAsc;

		public CCaseComparator(int nSortCol, boolean bSortAsc) {
			m_nSortCol = nSortCol;
			m_bSortAsc = bSortAsc;
		}

		/**
		 * Objects that are not both CADGroups compare equal. For a descending sort the result is
		 * negated, so a comparison of -1 becomes 1.
		 */
		public int compare(Object o1, Object o2) {
			if (!(o1 instanceof CADGroup) || !(o2 instanceof CADGroup))
				return 0;

			CADGroup ccase1 = (CADGroup) o1;
			CADGroup ccase2 = (CADGroup) o2;

			int result = 0;			

			if (m_ColNumbers[m_nSortCol] == COL_ADGROUP_NAME) {
				result = StrTools.safeCompareStrings(ccase1.GetLDAPADName(),
						ccase2.GetLDAPADName(), true);
			} else if (m_ColNumbers[m_nSortCol] == COL_DESCRIPTION) {
				result = StrTools.safeCompareStrings(ccase1.GetLDAPOUName(),
						ccase2.GetLDAPOUName(), true);
			}

			if (!m_bSortAsc)
				result = -result;

			return result;
		}

		/**
		 * Orders ids made of a prefix and a number: a null or empty id sorts first, then prefixes
		 * are compared, then numbers, so "ab2" against "ab10" gives 2 - 10 = -8.
		 */
		private int comparePidWithPrefix(String id1, String id2) {
			int res = 0;

			PrefixNumericPair pair1 = parse(id1);
			PrefixNumericPair pair2 = parse(id2);

			if (pair1 == null) {
				if (pair2 != null)
					return -1;
				else
					return 0;
			}

			if (pair2 == null)
				return 1;

			res = StrTools.safeCompare(pair1.prefix, pair2.prefix);
			if (res == 0) {
				res = pair1.numeric - pair2.numeric;
			}

			return res;
		}


		/**
		 * Splits at the first digit and reads the digit run after it, so "ab12cd" gives prefix
		 * "ab" and 12; with no digit the whole string is the prefix, and a run too long for an int
		 * gives -1.
		 */
		private PrefixNumericPair parse(String str) {
			if (str == null || str.length() == 0)
				return null;

			int firstNumericIndex = findFirstIndex(str, true);

			PrefixNumericPair retVal = new PrefixNumericPair();

			if (firstNumericIndex >= 0) {
				String prefixRemoved = str.substring(firstNumericIndex);
				int nextChar = findFirstIndex(prefixRemoved, false);

				String strNumber;
				if (nextChar >= 0) {
					strNumber = prefixRemoved.substring(0, nextChar);
				} else
					strNumber = prefixRemoved;

				int numVal = -1;
				try {
					numVal = Integer.parseInt(strNumber);
				} catch (NumberFormatException e) {
				}

				retVal.prefix = str.substring(0, firstNumericIndex);
				retVal.numeric = numVal;

			} else {
				retVal.prefix = str;
				retVal.numeric = -1;
			}

			return retVal;
		}

		/**
		 * Returns the index of the first digit when findDigit is true, or of the first non-digit
		 * when false, and -1 if there is none.
		 */
		private int findFirstIndex(String str, boolean findDigit) {
			StringBuffer buf = new StringBuffer(str);
			for (int i = 0; i < buf.length(); i++) {
				char c = buf.charAt(i);
				if (Character.isDigit(c)) {
					if (findDigit)
						return i;
				} else if (!findDigit) {
					return i;
				}
			}
			return -1;
		}

		private class PrefixNumericPair {
			String prefix = "";
			int numeric = -1;
		}
	}

}
