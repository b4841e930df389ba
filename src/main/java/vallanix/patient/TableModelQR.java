/*
 * Shows a list of query result entries, each holding a patient, as rows of a Swing table model
 * whose columns are chosen by their header texts. The constructor keeps the list, reads the
 * patient ID display setting and calls createColumns. createColumns maps each header to a COL_
 * code in m_ColNumbers and builds the column descriptions. getValueAt and the sort comparator both
 * look columns up in m_ColNumbers, so one header set drives both display and sorting. sortData
 * sorts the shared list in place by the base class's sort column and direction, and removeRow
 * deletes one entry matched by person ID.
 */
package vallanix.patient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.JLabel;

import belsatec.uikit.RxTableModel;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import ralradex.tools.StrTools;
import ralradex.types.RxSettings;

import valroro.types.CQREntry;

public class TableModelQR extends RxTableModel {

	/**
	 * Codes stored per column in m_ColNumbers. A header that matches none of them leaves the code
	 * at 0, which getValueAt shows as an empty string and the comparator treats as equal.
	 */
	private static final int COL_PatientID 		= 1;
	private static final int COL_LastName 		= 2;
	private static final int COL_FirstName 		= 3;
	private static final int COL_BirthDate 		= 4;
	private static final int COL_ImageStatus 	= 5;

	/**
	 * Widths given to ColumnData for each kind of column; both name columns share CW_NAME.
	 */
	private static final int CW_PATIENT_ID = 10; // constant width
	private static final int CW_NAME = 30; // constant width
	private static final int CW_BIRTH_DATE = 20; // constant width
	private static final int CW_IMAGE_STATUS = 10; // constant width

	/**
	 * Maps each column index, in header order, to a COL_ code. It is filled by createColumns, so
	 * that must run before getValueAt or any sort.
	 */
	private int m_ColNumbers[];

	/**
	 * Passed to getDispID both when showing and when sorting the ID column, so order follows the
	 * shown ID.
	 */
	private int m_PidUsage;

	//---------------------------------------------------------------
	//---------------------------------------------------------------
	public TableModelQR(String columnHeaders[], ArrayList<CQREntry>qrList) {

		// The caller's list itself is kept, not a copy, so sortData and removeRow change that
		// list.
		this.m_listData = qrList;
		// patient id usage setting, defaulting to 0
		m_PidUsage = RxSettings.getGN(RxSettings.KEY_GN_PERSON_ID_USAGE, 0);

		createColumns(columnHeaders);
	}

	//---------------------------------------------------------------
	// Funktion: returns object from Data-part of model
	// Parameter: -
	// Rückgabe: object
	//---------------------------------------------------------------
	@Override
	public Object getValueAt(int nRow, int nCol) {
		// get data-entry
		if (m_listData == null) return "";
		// nRow indexes the list directly, so rows appear in list order, which sortData rearranges.
		CQREntry qr = (CQREntry) m_listData.get(nRow);
		String str = null;

		if (m_ColNumbers[nCol]	== COL_PatientID) {
			str = qr.getCPatient().getDispID(m_PidUsage);
		} else if (m_ColNumbers[nCol] 	== COL_LastName) {
			str = qr.getCPatient().getLastName();
		} else if (m_ColNumbers[nCol] 	== COL_FirstName) {
			str = qr.getCPatient().getFirstName();
		} else if (m_ColNumbers[nCol] 	== COL_BirthDate) {
			str = qr.getCPatient().getBirthDate();
		} else if (m_ColNumbers[nCol] 	== COL_ImageStatus) {
			// Image status is shown as one of two resource labels instead of true or false.
			str = qr.getImageStatus() ? ResResource.L_AVAILABLE : ResResource.L_NOT_AVAILABLE;
		}

		// Null fields and unmatched columns both become an empty string, so the table never
		// receives null.
		if (str != null) return str; else return "";
	}

	//---------------------------------------------------------------
	// Funktion: Löscht Daten-Entry
	// Parameter: Object
	// Rückgabe: true, wenn success
	//---------------------------------------------------------------
	@Override
	public boolean removeRow(Object ob) {
		boolean bRemoved = false;

		if ((ob instanceof CQREntry) && (m_listData != null)) {
			int nSize = m_listData.size();
			// Rows match by person ID, not by object identity, so any entry for the same person
			// qualifies.
			int nID = ((CQREntry)ob).getCPatient().getPerson().getPersonID();

			// The loop stops at the first match, so at most one row is removed even if several
			// share the ID; removing inside the loop skips nothing because the loop ends at once.
			for (int n = 0; !bRemoved && (n < nSize); n++) {
				final CQREntry qr = (CQREntry) m_listData.get(n);
				if (qr.getCPatient().getPerson().getPersonID() == nID) {
					m_listData.remove(n);
					bRemoved = true;
				}
			}
		}

		return bRemoved;
	}

	//---------------------------------------------------------------
	// Funktion: Erstellt Spalten
	// Parameter: Überschriften
	// Rückgabe: -
	//---------------------------------------------------------------
	@Override
	protected void createColumns(String columnHeaders[]) {
		m_ColNumbers = new int[columnHeaders.length];

		// Both arrays get one slot per header, so column n of the table is header n.
		ColumnData mcolumns[] = new ColumnData[columnHeaders.length];
		int nWidth = 0, nAlign = 0;
		String strTitle = null;
		for (int n = 0; n < columnHeaders.length; n++) {
			// Every column is left aligned.
			nAlign = JLabel.LEFT;
			strTitle = columnHeaders[n];

			// Headers are matched by exact text against resource labels. For an unmatched header
			// the code stays 0 and nWidth keeps the previous header's width, or 0 for the first.
			if (columnHeaders[n].equals(ResourceLabels.L_PersonID)) {
				m_ColNumbers[n] = COL_PatientID;
				nWidth = CW_PATIENT_ID;
			} else if (columnHeaders[n].equals(ResourceLabels.L_LastName)) {
				m_ColNumbers[n] = COL_LastName;
				nWidth = CW_NAME;
			} else if (columnHeaders[n].equals(ResourceLabels.L_FirstName)) {
				m_ColNumbers[n] = COL_FirstName;
				nWidth = CW_NAME;
			} else if (columnHeaders[n].equals(ResourceLabels.L_DateOfBirth)) {
				m_ColNumbers[n] = COL_BirthDate;
				nWidth = CW_BIRTH_DATE;
			}else if (columnHeaders[n].equals(ResResource.L_IMAGE_STATUS)) {
				m_ColNumbers[n] = COL_ImageStatus;
				nWidth = CW_IMAGE_STATUS;
			}

			mcolumns[n] = new ColumnData(strTitle, nWidth, nAlign);
		}

		// Handed to the base class only after every column is built.
		m_columns = mcolumns;
	}

	//---------------------------------------------------------------
	// Funktion: Daten sortieren
	// Parameter: -
	// Rückgabe: -
	//---------------------------------------------------------------
	@Override
	public void sortData() {
		// A null or empty list is left as it is.
		if ((m_listData != null) && (m_listData.size() > 0)) {
			// A new comparator captures the current sort column and direction; Collections.sort is
			// stable, so rows that compare equal keep their prior order.
			Collections.sort(m_listData, new DicomQRModelComparator(m_nSortCol, m_bSortAsc));
		}
	}

	//---------------------------------------------------------------
	// Klasse
	//---------------------------------------------------------------
	private class DicomQRModelComparator implements Comparator {
		protected int m_nSortCol;
		protected boolean m_bSortAsc;

		//----------------------------------------------------------------
		//----------------------------------------------------------------
		public DicomQRModelComparator(int nSortCol, boolean bSortAsc) {
			this.m_nSortCol = nSortCol;
			this.m_bSortAsc = bSortAsc;
		}

		//----------------------------------------------------------------
		//----------------------------------------------------------------
		@Override
		public int compare(Object o1, Object o2) {
			if ((o1 instanceof CQREntry) && (o2 instanceof CQREntry)) {
				final CQREntry qr1 = (CQREntry) o1;
				final CQREntry qr2 = (CQREntry) o2;

				// sort data
				int result = 0;
				// m_nSortCol is a column index, turned into a COL_ code through the outer class's
				// m_ColNumbers.
				if (m_ColNumbers[m_nSortCol]	== COL_PatientID) {
					result = StrTools.safeCompare(qr1.getCPatient().getDispID(m_PidUsage), qr2.getCPatient().getDispID(m_PidUsage));
				} else if (m_ColNumbers[m_nSortCol] 	== COL_LastName) {
					result = StrTools.safeCompare(qr1.getCPatient().getLastName(), qr2.getCPatient().getLastName());
				} else if (m_ColNumbers[m_nSortCol] 	== COL_FirstName) {
					result = StrTools.safeCompare(qr1.getCPatient().getFirstName(), qr2.getCPatient().getFirstName());
				} else if (m_ColNumbers[m_nSortCol] 	== COL_BirthDate) {
					// Birth date sorts by the person's numeric date value, not by the text
					// getBirthDate shows.
					result = qr1.getCPatient().getPerson().getDateOfBirth()
							- qr2.getCPatient().getPerson().getDateOfBirth();
				} else if (m_ColNumbers[m_nSortCol] 	== COL_ImageStatus) {
					// In ascending order false sorts before true.
					result = Boolean.compare(qr1.getImageStatus(), qr2.getImageStatus());
				}

				// Descending order negates the result, so 3 becomes -3.
				if (!m_bSortAsc) result = -result;
				return result;
			}

			// Objects that are not CQREntry compare as equal.
			return 0;
		}
	}


}
