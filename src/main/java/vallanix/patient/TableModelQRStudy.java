/*
 * Shows a list of study query results as a Swing table model whose columns are picked by header
 * text. createColumns, called from the constructor, maps each header to a COL_ code in
 * m_ColNumbers and builds the column descriptions. getValueAt and the comparator both read that
 * array to pick the study field to show or compare. Modalities, series count and instance count
 * each have a primary value and a fallback, and display and sorting make the same choice, so the
 * order matches what is shown. sortData sorts the shared list in place, and removeRow deletes the
 * first entry with the same study UID.
 */
package vallanix.patient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JLabel;

import belsatec.uikit.RxTableModel;

import vallanix.res.ResResource;

import ralradex.res.RxText;
import ralradex.tools.StrTools;

import valroro.types.CQRStudyEntry;

public class TableModelQRStudy extends RxTableModel {

	/**
	 * Codes kept per column in m_ColNumbers; 0 marks an unmatched header, which shows as empty and
	 * compares as equal.
	 */
	private static final int COL_Date 				= 1;
	private static final int COL_Time 				= 2;
	private static final int COL_ID 				= 3;
	private static final int COL_Description 		= 4;
	private static final int COL_Modalities 		= 5;
	private static final int COL_NumberOfSeries 	= 6;
	private static final int COL_NumberOfInstances	= 7;
	private static final int COL_AccessionNumber	= 8;
	private static final int COL_StudyUID         	= 9;

	/**
	 * Widths given to ColumnData for each kind of column.
	 */
	private static final int CW_DATE = 10; // constant width
	private static final int CW_TIME = 10; // constant width
	private static final int CW_ID = 20;
	private static final int CW_DESCRIPTION = 20;
	private static final int CW_MODALITIES = 20;
	private static final int CW_NUMBER_OF_SERIES = 20;
	private static final int CW_NUMBER_OF_INSTANCES = 20;
	private static final int CW_ACCESSION_NUMBER = 20;
	private static final int CW_STUDY_UID = 20;

	/**
	 * Maps column index to COL_ code in header order; createColumns must fill it before any cell
	 * is read or the list is sorted.
	 */
	private int m_ColNumbers[];

	//---------------------------------------------------------------
	//---------------------------------------------------------------
	public TableModelQRStudy(String[] columnHeaders, ArrayList<CQRStudyEntry> qrList) {
		// The caller's list itself is kept, so sorting and removal act on it directly.
		this.m_listData = qrList;
		createColumns(columnHeaders);
	}

	//---------------------------------------------------------------
	// Funktion: returns a string with modalities in correct format
	// Parameter: Set<String> modalitiesSet
	// Rückgabe: String
	//---------------------------------------------------------------
	private String modalitiesSetToString(Set<String> modalities) {
		String str = "";

		// The set is sorted so the text does not depend on set iteration order, then joined with a
		// single backslash. For example {MR, CT} gives CT\MR, and an empty set gives an empty
		// string. Callers check the set for null before calling.
		List<String> modalitiesList = modalities.stream()
				.sorted()
				.collect(Collectors.toList());

		str = String.join("\\", modalitiesList);

		return str;
	}

	//---------------------------------------------------------------
	// Funktion: returns object from Data-part of model
	// Parameter: -
	// Rückgabe: object
	//---------------------------------------------------------------
	@Override
	public Object getValueAt(int nRow, int nCol) {
		// Without a list, every cell is empty.
		if (m_listData == null) return "";

		// get data-entry
		CQRStudyEntry study = (CQRStudyEntry) m_listData.get(nRow);
		String str = null;

		if (m_ColNumbers[nCol] == COL_Date) {
			// Date and time are numeric and shown as plain decimal text.
			str = String.valueOf(study.getDate());
		}
		else if (m_ColNumbers[nCol] == COL_Time) {
			str = String.valueOf(study.getTime());
		}
		else if (m_ColNumbers[nCol] == COL_ID) {
			str = study.getStudyID();
		}
		else if (m_ColNumbers[nCol] == COL_Description) {
			str = study.getDescription();
		}
		else if (m_ColNumbers[nCol] == COL_Modalities) {
			// Non-empty modalities text wins. Otherwise the inferred set is formatted, and if both
			// are missing the cell stays empty.
			if(study.getModalities() != null && study.getModalities().length() > 0) {
				str = study.getModalities();
			}
			else if(study.getInferredModalities() != null) {
				str = modalitiesSetToString(study.getInferredModalities());
			}
		}
		else if (m_ColNumbers[nCol] == COL_NumberOfSeries) {
			// A non-empty tag value is shown as it is; otherwise the calculated count is shown, so
			// 4 counted series gives "4".
			if(study.getNumberOfSeriesFromTag() != null && study.getNumberOfSeriesFromTag().length() > 0) {
				str = study.getNumberOfSeriesFromTag();
			} else {
				str = Integer.valueOf(study.getCalculatedNumberOfSeries()).toString();
			}
		}
		else if (m_ColNumbers[nCol] == COL_NumberOfInstances) {
			// Same choice as for series: tag text first, calculated count as fallback.
			if(study.getNumberOfInstancesFromTag() != null && study.getNumberOfInstancesFromTag().length() > 0) {
				str = study.getNumberOfInstancesFromTag();
			}
			else {
				str = Integer.valueOf(study.getCalculatedNumberOfInstances()).toString();
			}
		}
		else if (m_ColNumbers[nCol] == COL_AccessionNumber) {
			str = String.valueOf(study.getAccessionNumber());
		}
		else if (m_ColNumbers[nCol] == COL_StudyUID) {
			str = String.valueOf(study.getStudyUID());
		}

		// Null turns into an empty string, which also covers an unmatched column.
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

		if ((ob instanceof CQRStudyEntry) && (m_listData != null)) {
			final int nSize = m_listData.size();
			// Rows match by study UID text, not by object identity.
			final String uid = ((CQRStudyEntry)ob).getStudyUID();

			// Stops at the first match, so at most one row is removed; removing inside the loop
			// skips nothing because the loop ends at once.
			for (int n = 0; !bRemoved && (n < nSize); n++) {
				final CQRStudyEntry study = (CQRStudyEntry) m_listData.get(n);
				if (study.getStudyUID().equals(uid)) {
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

		// One slot per header in both arrays, so column n of the table is header n.
		ColumnData mcolumns[] = new ColumnData[columnHeaders.length];
		int nWidth = 0, nAlign = 0;
		String strTitle = null;
		for (int n = 0; n < columnHeaders.length; n++) {
			// Every column is left aligned.
			nAlign = JLabel.LEFT;
			strTitle = columnHeaders[n];

			// Headers are matched by exact text. For an unmatched header the code stays 0 and
			// nWidth keeps the previous header's width, or 0 for the first.
			if (columnHeaders[n].equals(ResResource.L_DATE)) {
				m_ColNumbers[n] = COL_Date;
				nWidth = CW_DATE;
			}
			else if (columnHeaders[n].equals(ResResource.L_TIME)) {
				m_ColNumbers[n] = COL_Time;
				nWidth = CW_TIME;
			}
			else if (columnHeaders[n].equals(ResResource.L_STUDY_ID)) {
				m_ColNumbers[n] = COL_ID;
				nWidth = CW_ID;
			}
			else if (columnHeaders[n].equals(ResResource.L_DESCRIPTION)) {
				m_ColNumbers[n] = COL_Description;
				nWidth = CW_DESCRIPTION;
			}
			else if (columnHeaders[n].equals(ResResource.L_MODALITIES)) {
				m_ColNumbers[n] = COL_Modalities;
				nWidth = CW_MODALITIES;
			}
			else if (columnHeaders[n].equals(ResResource.L_NUMBER_OF_SERIES)) {
				m_ColNumbers[n] = COL_NumberOfSeries;
				nWidth = CW_NUMBER_OF_SERIES;
			}else if (columnHeaders[n].equals(ResResource.L_NUMBER_OF_INSTANCES)) {
				m_ColNumbers[n] = COL_NumberOfInstances;
				nWidth = CW_NUMBER_OF_INSTANCES;
			}else if (columnHeaders[n].equals(RxText.L_ACCESSION_NUMBER)) {
				m_ColNumbers[n] = COL_AccessionNumber;
				nWidth = CW_ACCESSION_NUMBER;
			}
			else if (columnHeaders[n].equals(ResResource.L_STUDY_INSTANCE_UID)) {
				m_ColNumbers[n] = COL_StudyUID;
				nWidth = CW_STUDY_UID;
			}

			// create column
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
		// A null or empty list is left unchanged.
		if ((m_listData != null) && (m_listData.size() > 0)) {
			// A new comparator captures the current sort column and direction; Collections.sort is
			// stable, so equal rows keep their prior order.
			Collections.sort(m_listData, new DicomQRStudyModelComparator(m_nSortCol, m_bSortAsc));
		}
	}

	//---------------------------------------------------------------
	// Klasse
	//---------------------------------------------------------------
	private class DicomQRStudyModelComparator implements Comparator {
		protected int m_nSortCol;
		protected boolean m_bSortAsc;

		//----------------------------------------------------------------
		//----------------------------------------------------------------
		public DicomQRStudyModelComparator(int nSortCol, boolean bSortAsc) {
			this.m_nSortCol = nSortCol;
			this.m_bSortAsc = bSortAsc;
		}

		//----------------------------------------------------------------
		//----------------------------------------------------------------
		@Override
		public int compare(Object o1, Object o2) {
			if ((o1 instanceof CQRStudyEntry) && (o2 instanceof CQRStudyEntry)) {
				final CQRStudyEntry study1 = (CQRStudyEntry) o1;
				final CQRStudyEntry study2 = (CQRStudyEntry) o2;

				// sort data
				int result = 0;
				// The sort column index is turned into a COL_ code through the outer class's
				// m_ColNumbers.
				if (m_ColNumbers[m_nSortCol]	== COL_Date) {
					// Date and time sort by numeric difference; a positive difference places
					// study1 after study2 in ascending order.
					result = study1.getDate() - study2.getDate();
				}
				else if (m_ColNumbers[m_nSortCol] 	== COL_Time) {
					result = study1.getTime() - study2.getTime();
				}
				else if (m_ColNumbers[m_nSortCol] 	== COL_ID) {
					result = StrTools.safeCompare(study1.getStudyID(), study2.getStudyID());
				}
				else if (m_ColNumbers[m_nSortCol] 	== COL_Description) {
					result = StrTools.safeCompare(study1.getDescription(), study2.getDescription());
				}
				else if (m_ColNumbers[m_nSortCol] 	== COL_Modalities) {
					// Starting from empty strings means a study with neither modalities text nor
					// an inferred set compares as empty text, matching its empty cell.
					String str1 = "", str2 = "";

					// Same fallback as getValueAt, so the sort follows the displayed modalities
					// text.
					if(study1.getModalities() != null && study1.getModalities().length() > 0) {
						str1 = study1.getModalities();
					}
					else if(study1.getInferredModalities() != null) {
						str1 = modalitiesSetToString(study1.getInferredModalities());
					}

					if(study2.getModalities() != null && study2.getModalities().length() > 0) {
						str2 = study2.getModalities();
					}
					else if(study2.getInferredModalities() != null) {
						str2 = modalitiesSetToString(study2.getInferredModalities());
					}

					result = StrTools.safeCompare(str1, str2);
				}
				else if (m_ColNumbers[m_nSortCol] 	== COL_NumberOfSeries) {
					// Both sides are compared as the shown text, its digits as a number, whether
					// the value comes from the tag or from the calculated count.
					if(study1.getNumberOfSeriesFromTag() != null && study1.getNumberOfSeriesFromTag().length() > 0) {
						if(study2.getNumberOfSeriesFromTag() != null && study2.getNumberOfSeriesFromTag().length() > 0) {
							result = TableModelPatient.comparePidWithPrefix(study1.getNumberOfSeriesFromTag(), study2.getNumberOfSeriesFromTag());
						} else {
							// When one side has a tag value and the other only a calculated count,
							// the count is first turned into decimal text, so 12 becomes "12",
							// before the comparison.
							result = TableModelPatient.comparePidWithPrefix(study1.getNumberOfSeriesFromTag(), Integer.valueOf(study2.getCalculatedNumberOfSeries()).toString());
						}
					}
					else {
						if(study2.getNumberOfSeriesFromTag() != null && study2.getNumberOfSeriesFromTag().length() > 0) {
							result = TableModelPatient.comparePidWithPrefix(Integer.valueOf(study1.getCalculatedNumberOfSeries()).toString(), study2.getNumberOfSeriesFromTag());
						} else {
							// With no tag on either side, both calculated counts are compared as
							// their decimal text through the same call.
							result = TableModelPatient.comparePidWithPrefix(Integer.valueOf(study1.getCalculatedNumberOfSeries()).toString(), Integer.valueOf(study2.getCalculatedNumberOfSeries()).toString());
						}
					}
				}
				else if (m_ColNumbers[m_nSortCol]	== COL_NumberOfInstances) {
					// Same rule as for series: the shown text is compared in every case.
					if(study1.getNumberOfInstancesFromTag() != null && study1.getNumberOfInstancesFromTag().length() > 0) {
						if(study2.getNumberOfInstancesFromTag() != null && study2.getNumberOfInstancesFromTag().length() > 0) {
							// The four branches differ only in where each side's text comes from;
							// the comparison call is the same in all of them.
							result = TableModelPatient.comparePidWithPrefix(study1.getNumberOfInstancesFromTag(), study2.getNumberOfInstancesFromTag());
						}
						else {
							result = TableModelPatient.comparePidWithPrefix(study1.getNumberOfInstancesFromTag(), Integer.valueOf(study2.getCalculatedNumberOfInstances()).toString());
						}
					}
					else {
						if(study2.getNumberOfInstancesFromTag() != null && study2.getNumberOfInstancesFromTag().length() > 0) {
							// Here only study2 has a tag value, so study1's calculated count is
							// turned into text first.
							result = TableModelPatient.comparePidWithPrefix(Integer.valueOf(study1.getCalculatedNumberOfInstances()).toString(), study2.getNumberOfInstancesFromTag());
						}
						else {
							result = TableModelPatient.comparePidWithPrefix(Integer.valueOf(study1.getCalculatedNumberOfInstances()).toString(), Integer.valueOf(study2.getCalculatedNumberOfInstances()).toString());
						}
					}
				}
				else if (m_ColNumbers[m_nSortCol]	== COL_AccessionNumber) {
					// Accession number and study UID sort as text through StrTools.safeCompare.
					result = StrTools.safeCompare(study1.getAccessionNumber(), study2.getAccessionNumber());
				}
				else if (m_ColNumbers[m_nSortCol]	== COL_StudyUID) {
					result = StrTools.safeCompare(study1.getStudyUID(), study2.getStudyUID());
				}

				// Descending order negates the result, so -2 becomes 2.
				if (!m_bSortAsc) result = -result;
				return result;
			}
			// Objects that are not CQRStudyEntry compare as equal.
			return 0;
		}
	}
}
