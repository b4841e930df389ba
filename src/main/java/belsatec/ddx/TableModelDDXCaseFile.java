/*
 * Presents a list of CCaseFile records as a table of image details, built from headers whose
 * titles are fixed English labels. createColumns maps each visible position to a field constant in
 * m_ColNumbers. getValueAt and the comparator read fields through that map. setData re-sorts the
 * list in place using the inherited sort position and direction.
 */
package belsatec.ddx;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.SwingConstants;

import belsatec.uikit.RxTableModel;

import ralradex.tools.RxLogWriter;
import ralradex.tools.StrTools;

public class TableModelDDXCaseFile extends RxTableModel {

	/**
	 * Field identifiers kept in m_ColNumbers; they name CCaseFile fields, not table positions.
	 */
	public static final int COL_image_name = 0;
	public static final int COL_created = 1;
	public static final int COL_mime_type = 2;
	public static final int COL_originator = 3;
	public static final int COL_originator_name = 4;

	private static final int CW_NAME_PART = 100;
	private static final int CW_ID = 20;
	private static final int CW_NAME_PART_SHORT = 50;

	private int[] m_ColNumbers;

	/**
	 * Keeps the caller's list by reference and builds the columns. Nothing is sorted until setData
	 * or sortData, and the sort position is whatever the base class holds.
	 */
	public TableModelDDXCaseFile(String[][] columnHeaders, ArrayList<CCaseFile> cFileList) {
		m_listData = cFileList;
		createColumns(columnHeaders);
	}

	/**
	 * The one-dimensional form does nothing; the two-element header form below is the one used.
	 */
	@Override
	protected void createColumns(String[] columnHeaders) {

	}

	/**
	 * Header rows are {title, visibleFlag}, and only "1" makes a column visible. Titles must match
	 * the labels exactly, including case. An unmatched title maps to 0, COL_image_name, and takes
	 * the previous header's width.
	 */
	protected void createColumns(String[][] columnHeaders) {

		int visibleCols = 0;
		for (int n = 0; n < columnHeaders.length; n++) {
			if (columnHeaders[n][1].equals("1")) {
				++visibleCols;
			}
		}
		// Sized for every header and compacted in place. Each visible entry moves to the next
		// front slot, which never passes n, so no unread entry is overwritten.
		m_ColNumbers = new int[columnHeaders.length];
		ColumnData[] columns = new ColumnData[visibleCols];

		int nWidth = 0;
		int nAlign = 0;
		String strTitle = null;
		int nVisible = 0;

		for (int n = 0; n < columnHeaders.length; n++) {

			// we want all the columns left aligned
			nAlign = SwingConstants.LEFT;

			strTitle = columnHeaders[n][0];
			boolean visible = columnHeaders[n][1].equals("1");
			// condition which is used to find the right column to give the
			// query the correct data over there
			if (columnHeaders[n][0].equals("Image Name")) {
				m_ColNumbers[n] = COL_image_name;
				nWidth = CW_NAME_PART;
			} else if (columnHeaders[n][0].equals("Created")) {
				m_ColNumbers[n] = COL_created;
				nWidth = CW_NAME_PART_SHORT;
			} else if (columnHeaders[n][0].equals("Mime Type")) {
				m_ColNumbers[n] = COL_mime_type;
				nWidth = CW_NAME_PART_SHORT;
			} else if (columnHeaders[n][0].equals("Originator")) {
				m_ColNumbers[n] = COL_originator;
				nWidth = CW_NAME_PART_SHORT;
			} else if (columnHeaders[n][0].equals("Originator Name")) {
				m_ColNumbers[n] = COL_originator_name;
				nWidth = CW_NAME_PART;
			}

			if (visible) {
				m_ColNumbers[nVisible] = m_ColNumbers[n];
				columns[nVisible++] = new ColumnData(strTitle, nWidth, nAlign);
			}
		}
		m_columns = columns;

	}

	@Override
	public void sortData() {
		// A null or empty list is left alone.
		if (m_listData == null || m_listData.size() <= 0) {
			return;
		}
		// The comparator captures the sort position and direction as they are at this moment.
		Collections.sort(m_listData, new CCaseComparator(m_nSortCol, m_bSortAsc));
	}

	@Override
	public void setData(AbstractList data) {
		super.setData(data);
		// A null list skips sorting.
		if (data != null) {
			sortData();
		}
	}

	/**
	 * Always fails and leaves the list untouched.
	 */
	@Override
	public boolean removeRow(Object ob) {
		return false;
	}

	/**
	 * nCol is a visible position. A missing list or a null field yields the empty string, and a
	 * missing list also logs a debug line.
	 */
	@Override
	public Object getValueAt(int nRow, int nCol) {

		if (m_listData == null) {
			RxLogWriter.LOG.debug("(DEBUG)list data NULL");
			return "";
		}
		CCaseFile cCase = (CCaseFile) m_listData.get(nRow);
		String str = null;

		if (m_ColNumbers[nCol] == COL_image_name) {
			str = cCase.getImage_name();
		} else if (m_ColNumbers[nCol] == COL_created) {
			str = cCase.getImage_created();
		} else if (m_ColNumbers[nCol] == COL_mime_type) {
			str = cCase.getImage_mime();
		} else if (m_ColNumbers[nCol] == COL_originator) {
			str = cCase.getImage_originator();
		} else if (m_ColNumbers[nCol] == COL_originator_name) {
			str = cCase.getImage_originator_name();
		}

		return (str != null ? str : "");
	}

	/**
	 * Orders CCaseFile rows by the field at m_ColNumbers[m_nSortCol], passing true as the third
	 * argument of safeCompareStrings for every field.
	 */
	private class CCaseComparator implements Comparator {

		protected int m_nSortCol;
		protected boolean m_bSortAsc;

		public CCaseComparator(int nSortCol, boolean bSortAsc) {
			m_nSortCol = nSortCol;
			m_bSortAsc = bSortAsc;
		}

		@Override
		public int compare(Object o1, Object o2) {

			// Objects that are not CCaseFile compare as equal.
			if (!(o1 instanceof CCaseFile) || !(o2 instanceof CCaseFile)) {
				return 0;
			}
			CCaseFile ccase1 = (CCaseFile) o1;
			CCaseFile ccase2 = (CCaseFile) o2;
			int result = 0;

			if (m_ColNumbers[m_nSortCol] == COL_image_name) {
				result = StrTools.safeCompareStrings(ccase1.getImage_name(),
						ccase2.getImage_name(), true);
			} else if (m_ColNumbers[m_nSortCol] == COL_created) {
				result = StrTools
						.safeCompareStrings(ccase1.getImage_created(), ccase2.getImage_created(), true);
			} else if (m_ColNumbers[m_nSortCol] == COL_mime_type) {
				result = StrTools.safeCompareStrings(ccase1.getImage_mime(), ccase2.getImage_mime(), true);
			} else if (m_ColNumbers[m_nSortCol] == COL_originator) {
				result = StrTools.safeCompareStrings(ccase1.getImage_originator(),
						ccase2.getImage_originator(), true);
			} else if (m_ColNumbers[m_nSortCol] == COL_originator_name) {
				result = StrTools.safeCompareStrings(ccase1.getImage_originator_name(),
						ccase2.getImage_originator_name(), true);
			}

			// A false direction negates the result to give descending order.
			if (!m_bSortAsc) {
				result = -result;
			}
			return result;
		}

		/**
		 * Puts null or empty ids first, then compares prefixes as strings and, when they are
		 * equal, the numbers. Example: "IMG7" sorts before "IMG10" because 7 - 10 is negative.
		 */
		private int comparePidWithPrefix(String id1, String id2) {

			int res = 0;

			PrefixNumericPair pair1 = parse(id1);
			PrefixNumericPair pair2 = parse(id2);
			if (pair1 == null) {
				if (pair2 != null) {
					return -1;
				}
				return 0;
			} else if (pair2 == null) {
				return 1;
			}

			res = StrTools.safeCompare(pair1.prefix, pair2.prefix);
			if (res == 0) {
				res = pair1.numeric - pair2.numeric;
			}
			return res;
		}

		/**
		 * Splits at the first digit run: "scan3b" gives prefix "scan" and number 3, while a string
		 * without digits becomes the whole prefix with -1.
		 */
		private PrefixNumericPair parse(String str) {

			if (str == null || str.length() == 0) {
				return null;
			}

			int firstNumericIndex = findFirstIndex(str, true);
			PrefixNumericPair retVal = new PrefixNumericPair();

			if (firstNumericIndex >= 0) {
				String prefixRemoved = str.substring(firstNumericIndex);
				int nextChar = findFirstIndex(prefixRemoved, false);
				String strNumber = "";
				if (nextChar >= 0) {
					strNumber = prefixRemoved.substring(0, nextChar);
				} else {
					strNumber = prefixRemoved;
				}
				// Remains -1 when the digit run does not fit an int.
				int numVal = -1;
				try {
					numVal = Integer.parseInt(strNumber);
				} catch (NumberFormatException e) {
					// do nothing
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
		 * Finds the first digit (findDigit true) or the first non-digit (false), returning -1 when
		 * none exists.
		 */
		private int findFirstIndex(String str, boolean findDigit) {

			StringBuffer buf = new StringBuffer(str);

			for (int i = 0; i < buf.length(); i++) {

				char c = buf.charAt(i);

				if (Character.isDigit(c)) {
					if (findDigit) {
						return i;
					}
				} else {
					if (!findDigit) {
						return i;
					}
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
