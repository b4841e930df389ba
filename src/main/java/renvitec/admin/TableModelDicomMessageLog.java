/*
 * Adapts a list of DICOM log entries to a five-column Swing table of time, study instance UID,
 * activity ID, severity and message. createColumns fixes the column titles and widths, and
 * getValueAt reads one entry per row. Two cells are converted on the way out: the severity code
 * becomes a text label, and the raw log date and time become a CustomDateTime. getComparator
 * supplies a comparator for each column, rows cannot be removed, and sortData does nothing.
 */
package renvitec.admin;

import java.util.ArrayList;
import java.util.Comparator;

import javax.swing.JLabel;

import belsatec.res.AdmText;
import belsatec.uikit.RxTableModel;

import sellemex.types.CLogEntry;

public class TableModelDicomMessageLog extends RxTableModel<CLogEntry>
{

	private static final long	serialVersionUID		= 1L;

	/**
	 * Widths handed to each ColumnData; they are declared in a different order than the columns,
	 * so pair them by the index constants below.
	 */
	private static final int	CW_DATETIME		= 125;
	private static final int	CW_SEVERITY		= 50;
	private static final int	CW_STUDY_UID		= 350;
	private static final int	CW_ACTIVITY_ID		= 100;
	private static final int	CW_MESSAGE		= 875;

	/**
	 * Column indices; they must match the title order in createColumns and the column numbers that
	 * CLogEntry.getFormattedValue expects.
	 */
	public static final short	IDX_Time		= 0;
	public static final short	IDX_StudyInstanceUID	= 1;
	public static final short	IDX_ActivityID		= 2;
	public static final short	IDX_Severity		= 3;
	public static final short	IDX_Message		= 4;

	public TableModelDicomMessageLog()
	{
		// The argument is ignored by the override, so null is fine; columns are built before the
		// data list exists.
		createColumns(null);
		m_listData = new ArrayList<>();
	}

	public ArrayList<CLogEntry> getData()
	{
		// Returns the live list, not a copy; the cast holds because the constructor always assigns
		// an ArrayList.
		return (ArrayList<CLogEntry>) m_listData;
	}

	@Override
	protected void createColumns(String[] stringArray)
	{
		String[] titles = { AdmText.L_DMLT_TIME, AdmText.L_DMLT_STUDY_INSTANCE_UID, AdmText.L_DMLT_ACTIVITY_ID, AdmText.L_DMLT_SEVERITY,
				AdmText.L_DMLT_MESSAGE};
		RxTableModel.ColumnData[] columns = { new RxTableModel.ColumnData(titles[0], CW_DATETIME, JLabel.LEFT),
				new RxTableModel.ColumnData(titles[1], CW_STUDY_UID, JLabel.LEFT), new RxTableModel.ColumnData(titles[2], CW_ACTIVITY_ID, JLabel.LEFT),
				new RxTableModel.ColumnData(titles[3], CW_SEVERITY, JLabel.LEFT), new RxTableModel.ColumnData(titles[4], CW_MESSAGE, JLabel.LEFT) };

		m_columns = columns;
	}

	@Override
	public Object getValueAt(int nRow, int nCol)
	{
		if (m_listData == null) return "";

		// Severity codes 1 to 4 become labels, e.g. 3 gives AdmText.L_WARNING; any other code
		// falls through and is returned as the raw Integer by the last line.
		if (nCol == IDX_Severity)
		{
			Integer intVal = (Integer) ((CLogEntry) ((ArrayList<?>) m_listData).get(nRow)).getFormattedValue(nCol);
			switch (intVal)
			{
				case 1:
					return AdmText.L_DEBUG;
				case 2:
					return AdmText.L_INFORMAL;
				case 3:
					return AdmText.L_WARNING;
				case 4:
					return AdmText.L_ERROR;
			}
		}

		// Builds the cell from the raw log's date and time, which matches the CustomDateTime class
		// reported for column 0.
		if (nCol == IDX_Time)
		{
			//Datum
			TableModelDicomActivity.CustomDateTime dt = new TableModelDicomActivity.CustomDateTime();
			dt.setDate(((CLogEntry) ((ArrayList<?>) m_listData).get(nRow)).getRawDicomLog().getDateTime());
			dt.setTime(((CLogEntry) ((ArrayList<?>) m_listData).get(nRow)).getRawDicomLog().getTimeTime());
			return dt;
		}

		return ((CLogEntry) ((ArrayList<?>) m_listData).get(nRow)).getFormattedValue(nCol);
	}

	@Override
	public boolean removeRow(Object ob)
	{
		return false;
	}

	@Override
	public void sortData()
	{
	}

	@Override
	public Class<?> getColumnClass(int nCol)
	{
		// Severity is reported as String because getValueAt turns known codes into labels.
		switch (nCol)
		{
			case 0:
				return TableModelDicomActivity.CustomDateTime.class;
			case 1:
			case 2:
			case 3:
			case 4:
			default:
				return String.class;
		}
	}

	// --------------------------------------------------------------------------------------------
	public static Integer parseSeverity(String severity)
	{
		// Reverse of the label mapping in getValueAt, tested with ==, so only the very AdmText
		// constant objects match; anything else gives 0.
		if (severity == AdmText.L_DEBUG) return 1;
		if (severity == AdmText.L_INFORMAL) return 2;
		if (severity == AdmText.L_WARNING) return 3;
		if (severity == AdmText.L_ERROR) return 4;
		return 0;
	}

	public Comparator<?> getComparator(int nCol)
	{
		if (nCol==IDX_ActivityID)
			return new Comparator<Object>()
			{

				@Override
				public int compare(Object o1, Object o2)
				{
					// Non-Integer values, including null, count as 0, e.g. null against 5 compares
					// 0 with 5.
					Integer int1 = (o1 instanceof Integer ? ((Integer) o1).intValue() : 0);
					Integer int2 = (o2 instanceof Integer ? ((Integer) o2).intValue() : 0);
					return int1.compareTo(int2);
				}
			};
		if (nCol==IDX_Time)
			return new TableModelDicomActivity.StartTimeComparator();
		
		// All other columns compare as strings, so severity labels sort alphabetically rather than
		// by level.
		return new Comparator<String>()
		{

			@Override
			public int compare(String o1, String o2)
			{
				return o1.compareTo(o2);
			}
		};
	}

}
