/*
 * Presents a list of CCase records as table rows and shows only the columns whose header entry is
 * flagged visible. createColumns turns the header array into column descriptors and a
 * position-to-field map, m_ColNumbers. getValueAt, setValueAt and the comparator all read fields
 * through that map. setData replaces the rows and re-sorts the list in place by the stored sort
 * position and direction, comparing strings without case and treating a missing field as empty.
 */
package belsatec.ddx;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.SwingConstants;

import belsatec.res.img.ResImg;
import belsatec.uikit.RxTableModel;

import ralradex.tools.RxLogWriter;
import ralradex.tools.StrTools;

public class TableModelDDXCase extends RxTableModel {

	/**
	 * Field identifiers stored in m_ColNumbers; they name CCase fields, not table positions, so
	 * one value can sit at any visible position.
	 */
	public static final int COL_case_id = 0;
	public static final int COL_status = 1;
	public static final int COL_lab_id = 2;
	public static final int COL_add_date = 3;
	public static final int COL_update_date = 4;
	public static final int COL_cancelled_date = 5;
	public static final int COL_patient_external_id = 6;
	public static final int COL_practice_id = 7;
	public static final int COL_patient_name = 8;
	
	/**
	 * Widths handed to ColumnData: id-like columns get CW_ID, names get CW_NAME_PART, and dates
	 * and the external id get CW_NAME_PART_SHORT.
	 */
	public static final int CW_NAME_PART  = 100;
	public static final int CW_ID          = 20;
	public static final int CW_NAME_PART_SHORT = 50;
	
	/**
	 * Maps a visible column position to one of the COL_ constants. getValueAt, setValueAt and the
	 * comparator all go through it, so a column index here is a position among the visible columns.
	 */
	private int[] m_ColNumbers;
	
	

	/**
	 * The list is kept by reference, so sorting and setValueAt change the caller's list. Nothing
	 * is sorted here, only in setData or sortData. The comparator uses m_nSortCol as a visible
	 * position, so the default of 3 sorts by whichever field is fourth among the visible columns.
	 */
	public TableModelDDXCase(String[][] columnHeaders, ArrayList<CCase> cCaseList) {
		m_listData = cCaseList;
		createColumns(columnHeaders);
		// default sort by add date
		m_nSortCol = COL_add_date;
	}
	
	/**
	 * True keeps the comparator's order and false negates it; the new direction takes effect at
	 * the next sortData call.
	 */
	public void setSortOrder(boolean bOrder){
		this.m_bSortAsc = bOrder;
	}
	
	@Override
	public void setData(AbstractList data) {
		super.setData(data);
		// A null list skips sorting; sortData also returns early on an empty list.
		if (data != null) {
			sortData();	
		}
	}
	
	/**
	 * Always reports failure and leaves the list untouched, so rows cannot be removed through this
	 * model.
	 */
	@Override
	public boolean removeRow(Object ob) {	
		return false;
	}
	
	/**
	 * The stored sort position is an index among visible columns, not a COL_ constant.
	 */
	public int getSortColumn(){
		return m_nSortCol;
	}
	
	/**
	 * Returns the field constant 3 regardless of which visible position shows the add date.
	 */
	public int getAddDate_ColNum(){
		return COL_add_date;
	}
	
	/**
	 * Header rows are read as {title, visibleFlag}, and only a flag of exactly "1" makes a column
	 * visible. Each row needs both elements, or the lookups throw.
	 */
	protected void createColumns( String[][] columnHeaders) {

		int visibleCols = 0;
		for (int n = 0; n < columnHeaders.length; n++){
			if(columnHeaders[n][1].equals("1")){
				++visibleCols;
			}
		}
		// Sized for every header, then compacted in place so visible entries move to the front in
		// header order. Since nVisible never exceeds n, each copy overwrites only a slot already
		// processed. Example: headers Status (visible), Lab (hidden), Patient name (visible) leave
		// m_ColNumbers starting [COL_status, COL_patient_name], while slot 2 keeps patient name's
		// own value.
		m_ColNumbers = new int[columnHeaders.length];
		ColumnData[] columns = new ColumnData[visibleCols];

		int nWidth = 0;
		int nVisible = 0;
		int nAlign = 0;
		String strTitle = null;
	
		for (int n = 0; n < columnHeaders.length; n++) {

			// we want all the columns left aligned
			nAlign = SwingConstants.LEFT;

			// A title that matches none of the labels below leaves its slot at 0, which is
			// COL_case_id, and reuses the width left by the previous header (0 for the first).
			strTitle = columnHeaders[n][0];
			boolean visible = columnHeaders[n][1].equals("1");
			// condition which is used to find the right column to give the
			// query the correct data over there
			if (columnHeaders[n][0].equals(ResImg.L_DDXCaseId)) {
				m_ColNumbers[n] = COL_case_id;
				nWidth = CW_ID;
			}
			else if (columnHeaders[n][0].equals(ResImg.L_DDXCaseLabId)) {
				m_ColNumbers[n] = COL_lab_id;
				nWidth = CW_NAME_PART;
			}else if (columnHeaders[n][0].equals(ResImg.L_DDXCasePracticeId)) {
				m_ColNumbers[n] = COL_practice_id;
				nWidth = CW_ID;
			}else if (columnHeaders[n][0].equals(ResImg.L_DDXCasePatientName)) {
				m_ColNumbers[n] = COL_patient_name;
				nWidth = CW_NAME_PART;
			}else if (columnHeaders[n][0].equals(ResImg.L_DDXCaseAddDate)) {
				m_ColNumbers[n] = COL_add_date;
				nWidth = CW_NAME_PART_SHORT;
			}else if (columnHeaders[n][0].equals(ResImg.L_DDXCaseUpdateDate)) {
				m_ColNumbers[n] = COL_update_date;
				nWidth = CW_NAME_PART_SHORT;
			}else if (columnHeaders[n][0].equals(ResImg.L_DDXCaseCancelledDate)) {
				m_ColNumbers[n] = COL_cancelled_date;
				nWidth = CW_NAME_PART_SHORT;
			}else if (columnHeaders[n][0].equals(ResImg.L_DDXCaseStatus)) {
				m_ColNumbers[n] = COL_status;
				nWidth = CW_ID;
			}else if (columnHeaders[n][0].equals(ResImg.L_DDXCasePatientExternalId)) {
				m_ColNumbers[n] = COL_patient_external_id;
				nWidth = CW_NAME_PART_SHORT;
			}
			// Only visible headers get a ColumnData, so columns and the front of m_ColNumbers line
			// up by visible position.
			if(visible){
				columns[nVisible] = new ColumnData(strTitle, nWidth, nAlign);
				m_ColNumbers[nVisible++] = m_ColNumbers[n];
			}
		}
		m_columns = columns;
	}
	
	/**
	 * nCol is a visible position, translated through m_ColNumbers. The value must be a String or
	 * the cast fails, and the list entry is changed in place without re-sorting.
	 */
	@Override
	public void setValueAt(java.lang.Object aVal, int nRow, int nCol) {
		
		// A null edit is dropped, leaving the field unchanged.
		if (aVal == null){
			return;
		}
		String aValue = (String)aVal;
		CCase cCase = (CCase) m_listData.get(nRow);
		if (m_ColNumbers[nCol] == COL_case_id) {
			cCase.setCase_id(aValue);
		}else if (m_ColNumbers[nCol] == COL_status){
			cCase.setStatus(aValue);
		}else if (m_ColNumbers[nCol] == COL_lab_id){
			cCase.setLab_id(aValue);
		}else if (m_ColNumbers[nCol] == COL_add_date){
			cCase.setAdd_date(aValue);
		}else if (m_ColNumbers[nCol] == COL_update_date){
			cCase.setUpdate_date(aValue);
		}else if (m_ColNumbers[nCol] == COL_cancelled_date){
			cCase.setCancelled_date(aValue);
		}else if (m_ColNumbers[nCol] == COL_patient_external_id){
			cCase.setPatient_external_id(aValue);
		}else if (m_ColNumbers[nCol] == COL_practice_id){
			cCase.setPractice_id(aValue);
		}else if (m_ColNumbers[nCol] == COL_patient_name){
			cCase.setPatient_name(aValue);
		}
	}

	@Override
	public Object getValueAt(int nRow, int nCol) {

		// With no list yet, every cell reads as empty and a debug line is logged on each call.
		if(m_listData == null){
			RxLogWriter.LOG.debug("(DEBUG)list data NULL");
			return "";
		}
		CCase cCase = (CCase) m_listData.get(nRow);
		String str = null;

		if (m_ColNumbers[nCol] == COL_case_id) {
			str = cCase.getCase_id();
		}else if (m_ColNumbers[nCol] == COL_status){
			str = cCase.getStatus();
		}else if (m_ColNumbers[nCol] == COL_lab_id){
			str = cCase.getLab_id();
		}else if (m_ColNumbers[nCol] == COL_add_date){
			str = cCase.getAdd_date();
		}else if (m_ColNumbers[nCol] == COL_update_date){
			str = cCase.getUpdate_date();
		}else if (m_ColNumbers[nCol] == COL_cancelled_date){
			str = cCase.getCancelled_date();
		}else if (m_ColNumbers[nCol] == COL_patient_external_id){
			str = cCase.getPatient_external_id();
		}else if (m_ColNumbers[nCol] == COL_practice_id){
			str = cCase.getPractice_id();
		}else if (m_ColNumbers[nCol] == COL_patient_name){
			str = cCase.getPatient_name();
		}

		// Null fields display as the empty string, matching how the comparator orders them.
		return (str != null ? str : "");
	}
	
	/**
	 * The one-dimensional form does nothing; the constructor uses the two-element header form.
	 */
	@Override
	protected void createColumns(String[] columnHeaders) {
		
	}
	
	@Override
	public void sortData() {
		// A null or empty list is left alone.
		if(m_listData == null || m_listData.size() <= 0){
			return;
		}
		// Each sort builds a fresh comparator that copies the current sort position and direction,
		// so later changes need another sortData call.
		Collections.sort(m_listData, new CCaseComparator(m_nSortCol, m_bSortAsc));
	}
	
	/**
	 * Orders CCase rows by the field found at m_ColNumbers[m_nSortCol], lowercasing both values so
	 * case is ignored.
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

			// Anything that is not a CCase compares as equal; because Collections.sort is stable,
			// such entries keep their relative order.
			if (!(o1 instanceof CCase) || !(o2 instanceof CCase)){
				return 0;
			}
			CCase ccase1 = (CCase) o1;
			CCase ccase2 = (CCase) o2;
			int result = 0;

			if (m_ColNumbers[m_nSortCol] == COL_case_id) {
				result = StrTools.safeCompare(lower(ccase1.getCase_id()), lower(ccase2.getCase_id()));
			} else if (m_ColNumbers[m_nSortCol] == COL_status) {
				result = StrTools.safeCompare(lower(ccase1.getStatus()), lower(ccase2.getStatus()));
			} else if (m_ColNumbers[m_nSortCol] == COL_lab_id) {
				result = StrTools.safeCompare(lower(ccase1.getLab_id()), lower(ccase2.getLab_id()));
			} else if (m_ColNumbers[m_nSortCol] == COL_add_date) {
				result = StrTools.safeCompare(lower(ccase1.getAdd_date()), lower(ccase2.getAdd_date()));
			} else if (m_ColNumbers[m_nSortCol] == COL_update_date) {
				result = StrTools.safeCompare(lower(ccase1.getUpdate_date()), lower(ccase2.getUpdate_date()));
			} else if (m_ColNumbers[m_nSortCol] == COL_cancelled_date) {
				result = StrTools.safeCompare(lower(ccase1.getCancelled_date()), lower(ccase2.getCancelled_date()));
			} else if (m_ColNumbers[m_nSortCol] == COL_patient_external_id) {
				result = StrTools.safeCompare(lower(ccase1.getPatient_external_id()), lower(ccase2.getPatient_external_id()));
			} else if (m_ColNumbers[m_nSortCol] == COL_practice_id) {
				result = StrTools.safeCompare(lower(ccase1.getPractice_id()), lower(ccase2.getPractice_id()));
			} else if (m_ColNumbers[m_nSortCol] == COL_patient_name) {
				result = StrTools.safeCompare(lower(ccase1.getPatient_name()), lower(ccase2.getPatient_name()));
			}

			// Negating turns ascending into descending, and equal rows stay equal.
			if (!m_bSortAsc){
				result = -result;
			}
			return result;
		}

		/**
		 * A null field compares like the empty string it is shown as.
		 */
		private String lower(String s) {
			return (s != null ? s.toLowerCase() : "");
		}
		
		/**
		 * Orders ids made of a text prefix and a number. A null or empty id sorts before any
		 * other; otherwise prefixes compare as strings, and equal prefixes compare by number.
		 * Example: "AB9" vs "AB12" gives equal prefixes and 9 - 12 = -3, so AB9 comes first,
		 * unlike plain string order.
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
		 * Splits at the first digit run: "AB12cd" gives prefix "AB" and number 12, "42" gives
		 * prefix "" and 42, and "ABC" gives prefix "ABC" with -1. Returns null for null or empty
		 * input.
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
				// Stays -1 when the digit run cannot be parsed, for instance when it is too large
				// for an int.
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
		 * Returns the index of the first digit when findDigit is true, or of the first non-digit
		 * when false, and -1 if no character qualifies.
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
		
		/**
		 * The defaults mean an empty prefix and no number (-1).
		 */
		private class PrefixNumericPair {
			
			String prefix = "";
			int numeric = -1;
		}
	}

}
