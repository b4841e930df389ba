/*
 * Shows a list of CPerson records in a Swing table, resolving each column's meaning from its
 * header string in createColumns. Cells and sorting both read the column id through m_colNumbers,
 * so the headers decide what every column shows. Rows live in the caller's list, which sortData
 * and removeRow change in place, and ID sorting reuses TableModelPatient.comparePidWithPrefix so
 * IDs order the same in both tables.
 */
package vallanix.patient;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.JLabel;

import belsatec.uikit.RxTableModel;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import ralradex.tools.StrTools;
import ralradex.types.RxSettings;

import solmetra.types.CPerson;

/**
 * Table of persons (providers to assign). Each column's meaning is resolved from its header
 * text: person ID, title, last name, first name, phone number.
 */
@SuppressWarnings("serial")
public class TableModelPerson extends RxTableModel<CPerson>
{
	private final static int COL_ID = 1;
	private final static int COL_Title = 2;
	private final static int COL_LastName = 3;
	private final static int COL_FirstName = 4;
	private final static int COL_PhoneNumber = 5;

	private final static int CW_NAME_PART = 150;
	private final static int CW_ID = 80;
	private final static int CW_PHONE = 100;
	private final static int CW_TITLE = 50;

	/**
	 * Table column index to COL_ id; headers that match no label stay 0 and show empty cells.
	 */
	private int[] m_colNumbers;
	/**
	 * Same setting as in TableModelPatient, so person IDs display and sort in the same form.
	 */
	private int m_PidUsage;

	public TableModelPerson(String[] columnHeaders, AbstractList<CPerson> cpersons)
	{
		m_listData = cpersons;
		// setting 52: person id usage
		m_PidUsage = RxSettings.getGN(RxSettings.KEY_GN_PERSON_ID_USAGE, 0);
		createColumns(columnHeaders);
	}

	@Override
	public Object getValueAt(int nRow, int nCol)
	{
		if (m_listData == null)
			return "";
		// The table column is translated to its resolved id before the text is fetched; a null
		// text shows as empty.
		String text = getText(m_listData.get(nRow), m_colNumbers[nCol]);
		return text != null ? text : "";
	}

	private String getText(CPerson cperson, int col)
	{
		switch (col) {
		case COL_ID:
			return cperson.getDispID(m_PidUsage);
		case COL_Title:
			return cperson.getTitle();
		case COL_LastName:
			return cperson.getLastName();
		case COL_FirstName:
			return cperson.getFirstName();
		case COL_PhoneNumber:
			return cperson.getPhoneNumber();
		default:
			return "";
		}
	}

	@Override
	public boolean removeRow(Object ob)
	{
		// A null list reports false without trying to remove anything.
		return m_listData != null && m_listData.remove(ob);
	}

	/** maps each column header to its column id and width */
	@Override
	protected void createColumns(String[] columnHeaders)
	{
		m_colNumbers = new int[columnHeaders.length];
		RxTableModel.ColumnData[] columns = new RxTableModel.ColumnData[columnHeaders.length];
		for (int n = 0; n < columnHeaders.length; n++)
		{
			String h = columnHeaders[n];
			int nWidth = CW_NAME_PART;
			if (h.equals(ResourceLabels.L_PersonID)) {
				m_colNumbers[n] = COL_ID;
				nWidth = CW_ID;
			}
			else if (h.equals(ResourceLabels.L_Title)) {
				m_colNumbers[n] = COL_Title;
				nWidth = CW_TITLE;
			}
			else if (h.equals(ResourceLabels.L_LastName)) {
				m_colNumbers[n] = COL_LastName;
			}
			else if (h.equals(ResourceLabels.L_FirstName)) {
				m_colNumbers[n] = COL_FirstName;
			}
			else if (h.equals(ResResource.L_PHONE_NUMBER)) {
				m_colNumbers[n] = COL_PhoneNumber;
				nWidth = CW_PHONE;
			}
			// Unresolved headers keep the name-part width of 150.
			columns[n] = new ColumnData(h, nWidth, JLabel.LEFT);
		}
		m_columns = columns;
	}

	@Override
	public void sortData()
	{
		if (m_listData != null && m_listData.size() > 0) {
			// Column and direction are captured once as finals so the anonymous comparator uses
			// one fixed setting for the whole sort.
			final int col = m_colNumbers[m_nSortCol];
			final boolean asc = m_bSortAsc;
			Collections.sort(m_listData, new Comparator<CPerson>() {
				@Override
				public int compare(CPerson p1, CPerson p2) {
					// ID columns compare prefix then number, e.g. "P9" before "P10"; all other
					// columns compare their cell text.
					int result = col == COL_ID
							? TableModelPatient.comparePidWithPrefix(p1.getDispID(m_PidUsage), p2.getDispID(m_PidUsage))
							: StrTools.safeCompare(getText(p1, col), getText(p2, col));
					// Descending order negates the ascending result.
					return asc ? result : -result;
				}
			});
		}
	}
}
