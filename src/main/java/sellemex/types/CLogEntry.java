package sellemex.types;

import java.io.Serializable;

import ralradex.tools.RxDateTime;
import ralradex.tools.RxTimeTools;

import sellemex.typesg.DicomLogEntry;

/**
 * This class represents a log entry.
 * In order to allow the relationship between log entries and objects beloning to a dental office
 * an "extra" field studyUID was introduced.
 * This studyUID may be e.g. a patient, study or series uid
 *
 */
public class CLogEntry implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Must stay one greater than the highest column index. getFormattedValue uses it as the upper
	 * bound.
	 */
	public static final int COL_Amount 	 			= 5; 	// number of columns
	public static final int COL_Time		 		= 0;
	public static final int COL_StudyInstanceUID	= 1;
	public static final int COL_ActivityID			= 2;
	public static final int COL_Severity			= 3;
	public static final int COL_Msg	 				= 4;

	protected DicomLogEntry m_LogEntry;
	
	/**
	 * Leaves m_LogEntry null, in which case getFormattedValue returns "" for every column.
	 */
	protected CLogEntry()
	{
		
	}
	
	public CLogEntry(DicomLogEntry log)
	{
		m_LogEntry = log;
	}
	
	public CLogEntry(String msg, int severity, int activityID, String studyUID)
	{
		m_LogEntry = new DicomLogEntry();
		
		// The timestamp is taken once at construction and stored as separate date and time parts.
		RxDateTime dt = RxTimeTools.getRxDateTime();
		m_LogEntry.setDateTime(dt.m_Date);
		m_LogEntry.setTimeTime(dt.m_Time);

		m_LogEntry.setMsg(msg);
		m_LogEntry.setSeverity(severity);
		// A non-positive activity ID or a null UID is not written, so the entry keeps its default.
		if (activityID > 0)
			m_LogEntry.setActivityID(activityID);
		if (studyUID != null)
			m_LogEntry.setStudyUID(studyUID);
	}
	
	public DicomLogEntry getRawDicomLog()
	{
		return m_LogEntry;
	}

	/** Format values. The column constants defined above are also the column indices.
	 * @param nCol one of the static column constants
	 * @return an object formatted correctly according to nCol
	 */
	public Object getFormattedValue(int nCol)
	{
		// An out-of-range column or a missing entry yields "" rather than an exception.
		if (m_LogEntry == null || nCol < 0 || nCol >= COL_Amount) 
			return "";
		
		switch (nCol) 
		{
			case COL_Time:
				int date = m_LogEntry.getDateTime();
				// A date of 0 or below is treated as unset.
				if (date <= 0)
					return "";
				return RxTimeTools.formatDate(date) + " " + RxTimeTools.formatTimeWithSecs(m_LogEntry.getTimeTime());
			case COL_StudyInstanceUID:
				return m_LogEntry.getStudyUID();
			case COL_ActivityID:
				int activityId = m_LogEntry.getActivityID();
				if (activityId <= 0)
					return "";
				// Returned boxed as an Integer, while an unset ID returns a String. Callers must
				// accept both types.
				return activityId;
			case COL_Severity:
				return m_LogEntry.getSeverity();
			case COL_Msg:
				return m_LogEntry.getMsg();
			default:
				return "";
		}		
	}
}
