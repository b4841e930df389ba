/*
 * Presents cloud case chains as rows of a Swing table model that shows a single status column and
 * keeps its rows sorted. The constructor records the list and a default order of newest creation
 * first, then builds the columns. setData and sortData reorder the shared list under its lock,
 * then post a table-changed event to the Swing event thread. CCaseComparator compares the latest
 * existing sub-case of each chain by the active sort column and flips the sign for descending
 * order, while getValueAt hands the whole chain to the view for every column.
 */
package belsatec.cloud;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import belsatec.res.img.ResImg;
import belsatec.uikit.RxTableModelCloud;

import ralradex.tools.RxLogWriter;
import ralradex.tools.StrTools;
import ralradex.types.RxSettings;

import sellemex.types.CCloudCase;
import sellemex.types.CloudMultiCaseChain;

public class TableModelCloudCase extends RxTableModelCloud {

	/**
	 * Column ids double as sort keys: the comparator handles 0, 3 and 8, while 5 is the only
	 * column actually built. Any other sort id, 5 included, makes every pair compare equal.
	 */
	public static final int COL_CasePatientName	= 0;
	public static final int COL_CreateDate      = 3;

	public static final int COL_CaseStatus      = 5;
	
	public static final int COL_Send_Email = 8;
	private static final int CW_STATUS  = 10; // status column width (scaling factor) 
	/**
	 * Maps each visible column index to its COL_ id; after createColumns it holds one entry,
	 * COL_CaseStatus.
	 */
	private int[] m_ColNumbers;
	private int m_PidUsage; //PatientID Display
	@SuppressWarnings("unused")
	private int m_PidSorting; //PatientID sorting
	
	/**
	 * Constructor
	 * @param columnHeaders
	 * @param cCaseList
	 */
	public TableModelCloudCase(String[][] columnHeaders, ArrayList<CloudMultiCaseChain> cCaseList) {
		// Default order is by create date with m_bSortAsc false, so the comparator's result is
		// negated and the newest case comes first.
		m_nSortCol = COL_CreateDate;
		m_bSortAsc = false;
		m_listData = cCaseList;
		m_PidUsage = RxSettings.getGN(RxSettings.KEY_GN_PERSON_ID_USAGE,0);
		m_PidSorting = RxSettings.getGN(RxSettings.KEY_GN_PATIENT_ID_SORTING,0);
		createColumns(columnHeaders);
	}
	
	/**
	 * Create columns, parse columnHeaders
	 */
	protected void createColumns(String[] columnHeaders)
	{
		// Not in use
	}
	
	/*
	 * Build a list of columns
	 * 
	 * @param: columnsHeaders The list of columns to add
	 * */
	protected void createColumns(String[][] columnHeaders) {

		// Exactly one column is built, so the loop body runs once and fills columns[0] with the
		// status title, left alignment and CW_STATUS width.
		int visibleCols = 1; //add column 'status'
		m_ColNumbers = new int[visibleCols];
		ColumnData[] columns = new ColumnData[visibleCols];

		int nWidth = 0; 
		int nAlign = SwingConstants.CENTER;
		String strTitle = null;
		int visibleColNumber = 0;

		for( int n = 0; n < visibleCols; n++ ) {
			nAlign = SwingConstants.LEFT;
			strTitle = ResImg.L_CloudCaseStatus;
			boolean visible = true;
			m_ColNumbers[n] = COL_CaseStatus;
			nWidth = CW_STATUS;
			
			// visible is always true here, so visibleColNumber ends equal to visibleCols and no
			// array slot stays null.
			if( visible ) {
				columns[visibleColNumber] = new ColumnData(strTitle, nWidth, nAlign);
				visibleColNumber++;
			}
		}
		m_columns = columns;
	}

	
	/*
	 * (non-Javadoc)
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	public Object getValueAt(int nRow, int nCol) {
		if (m_listData == null) {
			RxLogWriter.LOG.debug("(DEBUG)list data NULL" );
			return "";
		}

		// The row index goes straight to the list and the column is ignored: every cell of a row
		// receives the same CloudMultiCaseChain, which the renderer must unpack.
		CloudMultiCaseChain cCase = (CloudMultiCaseChain) m_listData.get(nRow);
		return cCase;
	}
	
	private String tabEmptySpace(int length){
		String emptySpace = "  ";
		int stringDelta = 12 - length;
		for(int i = 0 ; i < stringDelta*2 ; i++){
			emptySpace += " ";
		}
		return emptySpace;
	}

	public boolean removeRow(Object obj) {
		boolean bRemoved = false;
		return bRemoved;
	}

	public void setData(AbstractList data) {
		super.setData(data);
		// A null list is passed to the base class but not sorted, so no change event is posted
		// from here.
		if (data != null) {
			sortData();
		}
	}
	
	/**
	 *  Sort the data list.
	 */
	public void sortData() {

		try {
			if( m_listData != null && m_listData.size() > 0 ) {
				// Locking the list keeps other code that synchronizes on it from seeing a
				// half-sorted order; the event is posted only after the lock is released.
				synchronized (m_listData) { //fireTableDataChanged runs outside this lock
					try {
						// A fresh comparator takes the current column and direction on each call;
						// Collections.sort is stable, so chains that compare equal keep their
						// earlier relative order.
						Collections.sort(m_listData, new CCaseComparator(m_nSortCol, m_bSortAsc));				
					} catch (Exception e1) {
						RxLogWriter.LOG.error(e1);
					}
				} 
				// The change event is queued on the Swing event thread rather than fired on the
				// calling thread, so the view repaints after the sort has finished.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						try {
							fireTableDataChanged(); 
						} catch (Exception e1) {
							RxLogWriter.LOG.debug("Exception while sorting, fireTableDataChanged() : " +e1.getMessage());
						}
					}
				});
			}
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}
	}

	/**
	 * Declares no fields of its own, so its constructor writes the enclosing model's m_nSortCol
	 * and m_bSortAsc with the values it is given.
	 */
	private class CCaseComparator implements Comparator {

		/**
		 * Construct comparator.
		 * 
		 * @param nSortCol The sort colum.
		 * @param bSortAsc The sort direction.
		 */
		public CCaseComparator(int nSortCol, boolean bSortAsc) {
			m_nSortCol = nSortCol;
			m_bSortAsc = bSortAsc;
		}

		/**
		 * Get data corresponding to m_nSortCol and
		 * compare it with o2.
		 * 
		 * @param Object o1
		 * @param Object o2
		 * @return int The comparison result, negated for descending order.
		 */
		@SuppressWarnings("unchecked")
		public int compare(Object o1, Object o2) {
			// Objects that are not both chains compare as equal and are left in place by the
			// stable sort.
			if ((o1 instanceof CloudMultiCaseChain) && (o2 instanceof CloudMultiCaseChain)) {
				CloudMultiCaseChain caseChain1 = (CloudMultiCaseChain)o1;
				CCloudCase ccase1 = caseChain1.getLatestExistingSubCase();
				
				CloudMultiCaseChain caseChain2 = (CloudMultiCaseChain)o2;
				CCloudCase ccase2 = caseChain2.getLatestExistingSubCase();
				
				int result = 0;
				if( m_nSortCol == COL_CasePatientName) {
					result = StrTools.safeCompareStrings(ccase1.getDecPatientName(), ccase2.getDecPatientName(), true);
				} else if( m_nSortCol == COL_CreateDate) {
					result = compateDateTime(ccase1.getCreateDate(), ccase2.getCreateDate(), ccase1.getCreateTime(), ccase2.getCreateTime());
				}
				// sorting by senderEmail
				else if( m_nSortCol == COL_Send_Email){
					String case1Sender = ccase1.getSenderEmail();
					String case2Sender = ccase2.getSenderEmail();
					// If either sender is null the result stays 0 and the pair counts as equal;
					// lower-casing both addresses makes the comparison case-insensitive.
					if(case1Sender != null && case2Sender != null){
						result = StrTools.safeCompare(case1Sender.toLowerCase(), case2Sender.toLowerCase());
					}
					else {
						RxLogWriter.LOG.debug("Sender info could be null for a case that's being created");
					}
				}
				// Negation turns ascending into descending: a date pair that gave -1 yields 1, so
				// the later case is placed first.
				if (m_bSortAsc == false) {
					result = -result;
				}
				
				return result;
			}
			return 0;
		}

		/**
		 * Orders by date and consults time only when the dates are equal. For example, date 5 vs 5
		 * with time 10 vs 7 gives 1, while date 4 vs 5 gives -1 whatever the times. The result is
		 * always -1, 0 or 1.
		 */
		private int compateDateTime(int date1, int date2, int time1, int time2) {
			int result = 0;
			if(date1 < date2) {
				result = -1;
			} else if (date1 > date2) {
				result = 1;
			} else {
				if(time1 < time2) {
					result = -1;
				} else if(time1 > time2) {
					result = 1;
				}
			}
			return result;
		}

		private int compareInt(String valStr1, String valStr2) {
			int result = 0;
			try {
				int val1 = Integer.valueOf(valStr1);
				int val2 = Integer.valueOf(valStr2);
				result = compareInt(val1, val2);
			} catch(Exception e) {
				RxLogWriter.LOG.info("Failed to parse comparable integers: "+e.getMessage());
			}

			return result;
		}

		private int compareInt(int val1, int val2) {
			int result = 0;
			if (val1 < val2) {
				result = -1;
			} else if (val1 > val2) {
				result = 1;
			}
			return result;
		}

		private int compareLong(long val1, long val2) {
			int result = 0;
			if (val1 < val2) {
				result = -1;
			} else if (val1 > val2) {
				result = 1;
			}
			return result;
		}

		private int comparePidWithPrefix(String id1, String id2) {
			int res = 0;
			PrefixNumericPair pair1 = parse(id1);
			PrefixNumericPair pair2 = parse(id2);
			if (pair1 == null) {
				if (pair2 != null) {
					return -1;
				}
				return 0;
			} else {
				if (pair2 == null) {
					return 1;
				}
			}
			res = StrTools.safeCompare(pair1.prefix, pair2.prefix);
			// same prefix
			if (res == 0) {
				res = pair1.numeric - pair2.numeric;
			}
			return res;
		}

		private PrefixNumericPair parse(String str) {
			if( str == null || str.length() == 0) {
				return null;
			}
			int firstNumericIndex = findFirstIndex(str, true);
			
			PrefixNumericPair retVal = new PrefixNumericPair();
			if (firstNumericIndex < 0) {
				// no numerics in string
				retVal.prefix = str;
				retVal.numeric = -1; // no numeric value is same than negative numeric...
			} else {
				String prefixRemoved = str.substring(firstNumericIndex);
				int nextChar = findFirstIndex(prefixRemoved, false);
				String strNumber;
				if(nextChar >= 0) {
					strNumber = prefixRemoved.substring(0, nextChar);
				} else {
					strNumber = prefixRemoved;
				}
				int numVal = -1;
				try {
					numVal = Integer.parseInt(strNumber);
				} catch(NumberFormatException e) {
					//ignore
				}
				retVal.prefix = str.substring(0, firstNumericIndex);
				retVal.numeric = numVal;
			}
			return retVal;
		}

		private int findFirstIndex(String str, boolean findDigit) {
			int firstNonNumericIndex = -1;
			StringBuffer buf = new StringBuffer(str);
			for(int i=0; i< buf.length(); i++) {
				char c = buf.charAt(i);
				if(Character.isDigit(c)) {
					if(findDigit) {
						firstNonNumericIndex = i;  // we had numeric.. so index was what was queried.
						break;
					}
				} else {
					if(!findDigit) {
						firstNonNumericIndex = i;  // we had non-numeric character.. so index was what was queried.
						break;
					}
				}
			}
			return firstNonNumericIndex;
		}
		
		private class PrefixNumericPair {
			String prefix = "";
			int numeric = -1;
		}
	}
}
