/*
 * Presents a list of DICOM worklist entries as a Swing table model. The constructor calls
 * createColumns, which maps each header string to an internal column id and a width and stores the
 * ids by display position in m_colNumbers. getValueAt and sortData both look up that mapping and
 * share getText for the cell text. Sorting reorders the model's list in place.
 */
package vallanix.patient;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.JLabel;

import belsatec.uikit.RxTableModel;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import ralradex.res.RxText;
import ralradex.tools.StrTools;
import ralradex.types.RxSettings;

import solmetra.types.CPatient;

import valroro.pmdicom.StorageMsgIn;
import valroro.types.CWorklistEntry;

/**
 * Table of DICOM worklist entries. Each column's meaning is resolved from its header text; the
 * values are those the JavaFX worklist in PatientPanelFx shows (the referring physician as
 * provider, the requested procedure description or else the scheduled step description).
 */
@SuppressWarnings("serial")
public class TableModelWorklist extends RxTableModel<CWorklistEntry>
{
	/**
	 * Ids start at 1, so a header that matches no label keeps the array default 0 and reaches the
	 * default case of getText, which shows empty text.
	 */
	private final static int COL_ID = 1;
	private final static int COL_LastName = 2;
	private final static int COL_FirstName = 3;
	private final static int COL_DateOfBirth = 4;
	private final static int COL_Age = 5;
	private final static int COL_Gender = 6;
	private final static int COL_Modality = 7;
	private final static int COL_Provider = 8;
	private final static int COL_Description = 9;
	private final static int COL_AccessionNumber = 10;

	/**
	 * Preferred pixel widths per kind of column; a header that gets no width of its own keeps
	 * CW_NAME_PART.
	 */
	private final static int CW_NAME_PART = 130;
	private final static int CW_ID = 80;
	private final static int CW_DATE = 90;
	private final static int CW_SHORT = 60;
	private final static int CW_DESCRIPTION = 160;

	/**
	 * Indexed by display column, holding the column id for that position; filled by createColumns
	 * and read by getValueAt and sortData.
	 */
	private int[] m_colNumbers;
	/**
	 * Name order of setting 51, used for the provider.
	 */
	private int m_NameOrder;

	public TableModelWorklist(String[] columnHeaders, AbstractList<CWorklistEntry> worklist)
	{
		// The model keeps this list itself, so removeRow and sortData act on the list the caller
		// passed in.
		m_listData = worklist;
		// Read once here, so a later change to the setting only shows in a newly built model.
		m_NameOrder = RxSettings.getGN(RxSettings.KEY_GN_PERSON_NAME_DISPLAY_ORDER, 0);
		createColumns(columnHeaders);
	}

	@Override
	public Object getValueAt(int nRow, int nCol)
	{
		// With no list, every cell shows empty text instead of failing.
		if (m_listData == null)
			return "";
		// nCol is the display position, so it is first translated to the column id.
		String text = getText(m_listData.get(nRow), m_colNumbers[nCol]);
		return text != null ? text : "";
	}

	private String getText(CWorklistEntry we, int col)
	{
		// The patient may be null, and each patient-based case checks it before use.
		CPatient cpatient = we.getCPatient();
		switch (col) {
		case COL_ID:
			return we.getPerson() != null ? we.getPerson().getExternalID() : null;
		case COL_LastName:
			return cpatient != null ? cpatient.getLastName() : null;
		case COL_FirstName:
			return cpatient != null ? cpatient.getFirstName() : null;
		case COL_DateOfBirth:
			return cpatient != null ? cpatient.getBirthDate() : null;
		case COL_Age:
			return cpatient != null ? cpatient.getAge() : null;
		case COL_Gender:
			return we.getPerson() != null ? UITools.getTextForCode(we.getPerson().getGender(),
					ResResource.GENDER_CODES, ResResource.GENDER_STRINGS) : null;
		case COL_Modality:
			return we.getModality();
		case COL_Provider:
			String provider = we.getReferringPhysiciansName();
			if (provider != null) {
				// parsed as a DICOM person name and shown in the name order of setting 51
				solmetra.typesg.Person fperson = new solmetra.typesg.Person();
				StorageMsgIn.parsePersonName(provider, fperson);
				// The parsed name is rebuilt in the configured order rather than shown as the raw
				// DICOM string.
				provider = CPatient.getName(fperson, m_NameOrder);
			}
			return provider;
		case COL_Description:
			String desc = we.getRequestedProcedureDescription();
			// For example, with no requested description and a scheduled step description of "CT
			// Head", the cell shows "CT Head".
			if (desc == null)
				desc = we.getScheduledProcedureStepDescription();
			return desc;
		case COL_AccessionNumber:
			return we.getAccessionNumber();
		default:
			return "";
		}
	}

	@Override
	public boolean removeRow(Object ob)
	{
		// Returns false when there is no list or the entry is not in it.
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
			if (h.equals(ResourceLabels.L_PersonID)) { m_colNumbers[n] = COL_ID; nWidth = CW_ID; }
			else if (h.equals(ResourceLabels.L_LastName)) { m_colNumbers[n] = COL_LastName; }
			else if (h.equals(ResourceLabels.L_FirstName)) { m_colNumbers[n] = COL_FirstName; }
			else if (h.equals(ResourceLabels.L_DateOfBirth)) { m_colNumbers[n] = COL_DateOfBirth; nWidth = CW_DATE; }
			else if (h.equals(ResResource.L_AGE)) { m_colNumbers[n] = COL_Age; nWidth = CW_SHORT; }
			else if (h.equals(ResourceLabels.L_Gender)) { m_colNumbers[n] = COL_Gender; nWidth = CW_SHORT; }
			else if (h.equals(RxText.L_MODALITY)) { m_colNumbers[n] = COL_Modality; nWidth = CW_SHORT; }
			else if (h.equals(ResResource.L_PROVIDER)) { m_colNumbers[n] = COL_Provider; }
			else if (h.equals(RxText.L_DESCRIPTION)) { m_colNumbers[n] = COL_Description; nWidth = CW_DESCRIPTION; }
			else if (h.equals(RxText.L_ACCESSION_NUMBER)) { m_colNumbers[n] = COL_AccessionNumber; nWidth = CW_ID; }
			// Every column is left aligned, whatever its kind.
			columns[n] = new ColumnData(h, nWidth, JLabel.LEFT);
		}
		m_columns = columns;
	}

	@Override
	public void sortData()
	{
		if (m_listData != null && m_listData.size() > 0) {
			// The sort column is also a display position and is mapped to its id the same way as
			// in getValueAt.
			final int col = m_colNumbers[m_nSortCol];
			final boolean asc = m_bSortAsc;
			Collections.sort(m_listData, new Comparator<CWorklistEntry>() {
				@Override
				public int compare(CWorklistEntry w1, CWorklistEntry w2) {
					int result;
					// These columns compare birth dates as numbers. For Age, births 19800101 and
					// 19900101 give d2 - d1 = 10000 > 0, so the older patient sorts after the
					// younger one and ascending order runs from low to high age.
					if (col == COL_DateOfBirth || col == COL_Age) {
						// dates of birth as numbers (yyyymmdd, 0 without a patient); a later one is a lower age
						int d1 = w1.getCPatient() != null ? w1.getCPatient().getBirthDateAsInt() : 0;
						int d2 = w2.getCPatient() != null ? w2.getCPatient().getBirthDateAsInt() : 0;
						result = col == COL_Age ? d2 - d1 : d1 - d2;
					}
					else
						result = StrTools.safeCompare(getText(w1, col), getText(w2, col));
					// Descending order negates the ascending result.
					return asc ? result : -result;
				}
			});
		}
	}
}
