/*
 * Shows a list of CPatient records in a Swing table whose columns are fixed by the header strings
 * passed in. createColumns turns each header into an internal column id and width, and getValueAt
 * and the sort both go through the resulting m_colNumbers, so it must be built before either is
 * called. Rows are read from, sorted in and removed from the caller's list itself.
 * comparePidWithPrefix is public static and is also used by TableModelPerson.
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

import solmetra.types.CPatient;
import solmetra.types.CPerson;

/**
 * Table of patients. Each column's meaning is resolved from its header text, as in
 * TableModelCAssignment; the vet headers (animal ID, animal name, owner) stand for the ID, the
 * last name and the first name.
 */
@SuppressWarnings("serial")
public class TableModelPatient extends RxTableModel<CPatient>
{
	// Columns
	private final static int COL_ID = 1;
	private final static int COL_LastName = 2;
	private final static int COL_FirstName = 3;
	private final static int COL_DateOfBirth = 4;
	private final static int COL_Age = 5;
	private final static int COL_Gender = 6;
	private final static int COL_PhoneNumber = 7;
	private final static int COL_Provider = 8;
	private final static int COL_Type = 9;
	private final static int COL_Assignments = 10;

	/**
	 * Name columns and any unrecognised header keep this default width.
	 */
	private final static int CW_NAME_PART = 150;
	private final static int CW_ID = 80;
	private final static int CW_DATE = 100;
	private final static int CW_AGE = 50;
	private final static int CW_GENDER = 60;
	private final static int CW_PHONE = 100;
	private final static int CW_PROVIDER = 120;
	private final static int CW_TYPE = 70;
	private final static int CW_ASSIGNMENTS = 120;

	/**
	 * Maps each table column index to a COL_ id. A header that matches no label keeps the array
	 * default 0, which getText renders as an empty cell.
	 */
	private int[] m_colNumbers;
	/**
	 * Read once here and passed to getDispID both for display and for sorting, so the two always
	 * agree; a later change of the setting is not seen by this model.
	 */
	private int m_PidUsage;

	public TableModelPatient(String[] columnHeaders, AbstractList<CPatient> cpatients)
	{
		// The list is kept by reference, so sortData and removeRow change the caller's list.
		m_listData = cpatients;
		// setting 52: person id usage
		m_PidUsage = RxSettings.getGN(RxSettings.KEY_GN_PERSON_ID_USAGE, 0);
		// Must run before any getValueAt or sortData call, since both index m_colNumbers.
		createColumns(columnHeaders);
	}

	@Override
	public Object getValueAt(int nRow, int nCol)
	{
		if (m_listData == null)
			return "";
		CPatient cpatient = m_listData.get(nRow);
		// nCol is the table column, translated to the column id resolved from its header.
		String text = getText(cpatient, m_colNumbers[nCol]);
		return text != null ? text : "";
	}

	private String getText(CPatient cpatient, int col)
	{
		switch (col) {
		case COL_ID:
			return cpatient.getDispID(m_PidUsage);
		case COL_LastName:
			return cpatient.getLastName();
		case COL_FirstName:
			return cpatient.getFirstName();
		case COL_DateOfBirth:
			return cpatient.getBirthDate();
		case COL_Age:
			return cpatient.getAge();
		case COL_Gender:
			return cpatient.getGender();
		case COL_PhoneNumber:
			return cpatient.getPhoneNumber();
		case COL_Type:
			// patient type attribute: 1 template, 2 virtual, anything else a normal patient
			int type = cpatient.getAttribInt(CPerson.AT_PATIENT_TYPE, 0);
			if (type == CPerson.PTYPE_TEMPLATE_PATIENT)
				return ResResource.L_TEMPLATE;
			if (type == CPerson.PTYPE_VIRTUAL_PATIENT)
				return ResResource.L_VIRTUAL;
			return "";
		default:
			// provider and assignments are not carried by the patient record
			return "";
		}
	}

	@Override
	public boolean removeRow(Object ob)
	{
		if (m_listData == null)
			return false;
		return m_listData.remove(ob);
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
			// The vet header for the animal ID resolves to the same column as the person ID.
			if (h.equals(ResourceLabels.L_PersonID) || h.equals(ResResource.L_ANIMAL_ID)) {
				m_colNumbers[n] = COL_ID;
				nWidth = CW_ID;
			}
			else if (h.equals(ResourceLabels.L_LastName) || h.equals(ResResource.L_ANIMAL_NAME)) {
				m_colNumbers[n] = COL_LastName;
			}
			else if (h.equals(ResourceLabels.L_FirstName) || h.equals(ResResource.L_OWNER)) {
				m_colNumbers[n] = COL_FirstName;
			}
			else if (h.equals(ResourceLabels.L_DateOfBirth)) {
				m_colNumbers[n] = COL_DateOfBirth;
				nWidth = CW_DATE;
			}
			else if (h.equals(ResResource.L_AGE)) {
				m_colNumbers[n] = COL_Age;
				nWidth = CW_AGE;
			}
			else if (h.equals(ResourceLabels.L_Gender)) {
				m_colNumbers[n] = COL_Gender;
				nWidth = CW_GENDER;
			}
			else if (h.equals(ResResource.L_PHONE_NUMBER)) {
				m_colNumbers[n] = COL_PhoneNumber;
				nWidth = CW_PHONE;
			}
			else if (h.equals(ResResource.L_PROVIDER)) {
				m_colNumbers[n] = COL_Provider;
				nWidth = CW_PROVIDER;
			}
			else if (h.equals(ResResource.L_TYPE)) {
				m_colNumbers[n] = COL_Type;
				nWidth = CW_TYPE;
			}
			else if (h.equals(ResResource.L_ASSIGNMENTS)) {
				m_colNumbers[n] = COL_Assignments;
				nWidth = CW_ASSIGNMENTS;
			}
			// The header text itself becomes the column name, so it must match the resource label
			// exactly to resolve.
			columns[n] = new ColumnData(h, nWidth, JLabel.LEFT);
		}
		m_columns = columns;
	}

	@Override
	public void sortData()
	{
		// The list is sorted in place; a null or empty list is left alone.
		if (m_listData != null && m_listData.size() > 0)
			Collections.sort(m_listData, new CPatientComparator(m_nSortCol, m_bSortAsc));
	}

	/**
	 * Compares two patient IDs made of a text prefix and a number ("AB9" before "AB10"): the
	 * prefixes are compared as text, then the numbers as numbers. IDs without a number compare as
	 * text; null sorts first.
	 */
	public static int comparePidWithPrefix(String pid1, String pid2)
	{
		if (pid1 == null || pid2 == null)
			return pid1 == null ? (pid2 == null ? 0 : -1) : 1;
		// Strips trailing digits only, so "A1B22" has the prefix "A1B" and the number "22".
		String prefix1 = pid1.replaceAll("[0-9]+$", "");
		String prefix2 = pid2.replaceAll("[0-9]+$", "");
		int result = prefix1.compareTo(prefix2);
		if (result != 0)
			return result;
		String num1 = pid1.substring(prefix1.length());
		String num2 = pid2.substring(prefix2.length());
		// If only one ID has a number, the empty string sorts first, e.g. "AB" before "AB5".
		if (num1.length() == 0 || num2.length() == 0)
			return num1.compareTo(num2);
		// compare digit strings as numbers of any length
		String n1 = num1.replaceFirst("^0+(?=.)", "");
		String n2 = num2.replaceFirst("^0+(?=.)", "");
		// A longer stripped digit string is the larger number, so "AB009" vs "AB10" gives "9" vs
		// "10", length 1 against 2, and AB009 sorts first without parsing, which also avoids
		// overflow on long numbers.
		if (n1.length() != n2.length())
			return n1.length() - n2.length();
		return n1.compareTo(n2);
	}

	private class CPatientComparator implements Comparator<CPatient>
	{
		protected int m_nSortCol;
		protected boolean m_bSortAsc;

		public CPatientComparator(int nSortCol, boolean bSortAsc)
		{
			m_nSortCol = nSortCol;
			m_bSortAsc = bSortAsc;
		}

		@Override
		public int compare(CPatient p1, CPatient p2)
		{
			// m_nSortCol and m_bSortAsc are copied when the comparator is built, so one sort uses
			// one column and direction throughout.
			int col = m_colNumbers[m_nSortCol];
			int result;
			if (col == COL_DateOfBirth)
				result = p1.getBirthDateAsInt() - p2.getBirthDateAsInt();
			else if (col == COL_Age)
				result = p2.getBirthDateAsInt() - p1.getBirthDateAsInt();
			else if (col == COL_ID)
				result = comparePidWithPrefix(p1.getDispID(m_PidUsage), p2.getDispID(m_PidUsage));
			else
				result = StrTools.safeCompare(getText(p1, col), getText(p2, col));
			// Descending order negates the ascending result.
			return m_bSortAsc ? result : -result;
		}
	}
}
