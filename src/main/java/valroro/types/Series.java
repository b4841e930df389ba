/*
 * Holds one series record as plain fields, with a dirty flag. Every setter raises the flag, so
 * callers can detect an unsaved change and clear it with setClean once it is stored. The IDX_
 * constants number twelve fields, SeriesID through SeriesDescription, in declaration order, and
 * the LEN_ constants give sizes for the two length-limited strings. The copy constructor and
 * isEqual walk the same fields, so a new field needs handling in both. Instances are Serializable,
 * and the private dirty flag is serialized along with the data.
 */
package valroro.types;

import java.io.Serializable;

public class Series implements Serializable 
{
	/**
	 * Fixed so that serialized objects stay readable across builds while the class shape stays
	 * compatible; change it only when breaking that compatibility on purpose.
	 */
	static final long	serialVersionUID 	= 1234881538046L;

	/**
	 * Starts false and is also false in a copy, since the copy constructor assigns fields directly
	 * rather than through setters.
	 */
	private boolean m_bIsDirty = false;
	
	protected int m_nSeriesID;
	protected int m_nHistoryID;
	protected int m_nStudyID;
	/**
	 * A new series starts with status 1, not 0; the copy constructor overwrites it with the
	 * source's value.
	 */
	protected int m_nStatus = 1;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nSeriesDate;
	protected int m_nSeriesTime;
	protected String m_strSeriesInstanceUID;
	protected int m_nSeriesNumber;
	protected String m_strSeriesDescription;
	protected String m_strModality;
	
	/**
	 * Maximum lengths for the two strings; the setters in this class store a string of any length
	 * without checking them.
	 */
	public static final short LEN_SeriesInstanceUID = 64;
	public static final short LEN_SeriesDescription = 64;

	/**
	 * Positions start at 0 and each one adds one to the previous, so inserting a field shifts
	 * every later index and NUM_FIELDS.
	 */
	public static final short IDX_SeriesID = 0;
	public static final short IDX_HistoryID = IDX_SeriesID + 1;
	public static final short IDX_StudyID = IDX_HistoryID + 1;
	public static final short IDX_Status = IDX_StudyID + 1;
	public static final short IDX_UpdatedBy = IDX_Status + 1;
	public static final short IDX_UpdatedDate = IDX_UpdatedBy + 1;
	public static final short IDX_UpdatedTime = IDX_UpdatedDate + 1;
	public static final short IDX_SeriesDate = IDX_UpdatedTime + 1;
	public static final short IDX_SeriesTime = IDX_SeriesDate + 1;
	public static final short IDX_SeriesInstanceUID = IDX_SeriesTime + 1;
	public static final short IDX_SeriesNumber = IDX_SeriesInstanceUID + 1;
	public static final short IDX_SeriesDescription = IDX_SeriesNumber + 1;

	/**
	 * Equals 12, one more than IDX_SeriesDescription (11).
	 */
	public static final short NUM_FIELDS = IDX_SeriesDescription + 1;

	public Series()
	{
		m_strModality = null;
	}
	
	/**
	 * Copy constructor
	 */
	public Series(Series src)
	{
		m_nSeriesID = src.m_nSeriesID;
		m_nHistoryID = src.m_nHistoryID;
		m_nStudyID = src.m_nStudyID;
		m_nStatus = src.m_nStatus;
		m_nUpdatedBy = src.m_nUpdatedBy;
		m_nUpdatedDate = src.m_nUpdatedDate;
		m_nUpdatedTime = src.m_nUpdatedTime;
		m_nSeriesDate = src.m_nSeriesDate;
		m_nSeriesTime = src.m_nSeriesTime;
		// Strings are duplicated only when present; a null source string leaves the copy's field
		// at its default null.
		if (src.m_strSeriesInstanceUID != null)
			m_strSeriesInstanceUID = new String(src.m_strSeriesInstanceUID);
		m_nSeriesNumber = src.m_nSeriesNumber;
		if (src.m_strSeriesDescription != null)
			m_strSeriesDescription = new String(src.m_strSeriesDescription);
	}
	
	/**
	 * Compares every field listed in IDX_ but not the dirty flag, so a modified object and a clean
	 * one with equal values match. The argument must not be null. Two strings count as equal when
	 * both are null or when equals returns true; for example, null against "1.2" fails at the
	 * first string check.
	 */
	public boolean isEqual(Series series)
	{
		if (series.m_nSeriesID != m_nSeriesID)
			return false;
		if (series.m_nHistoryID != m_nHistoryID)
			return false;
		if (series.m_nStudyID != m_nStudyID)
			return false;
		if (series.m_nStatus != m_nStatus)
			return false;
		if (series.m_nUpdatedBy != m_nUpdatedBy)
			return false;
		if (series.m_nUpdatedDate != m_nUpdatedDate)
			return false;
		if (series.m_nUpdatedTime != m_nUpdatedTime)
			return false;
		if (series.m_nSeriesDate != m_nSeriesDate)
			return false;
		if (series.m_nSeriesTime != m_nSeriesTime)
			return false;
		// The either-side-null test runs first, so the equals call that follows only runs when
		// both strings are non-null.
		if ((series.m_strSeriesInstanceUID != null && m_strSeriesInstanceUID == null) || (series.m_strSeriesInstanceUID == null && m_strSeriesInstanceUID != null))
			return false;
		if (series.m_strSeriesInstanceUID != null && !series.m_strSeriesInstanceUID.equals(m_strSeriesInstanceUID))
			return false;
		if (series.m_nSeriesNumber != m_nSeriesNumber)
			return false;
		if ((series.m_strSeriesDescription != null && m_strSeriesDescription == null) || (series.m_strSeriesDescription == null && m_strSeriesDescription != null))
			return false;
		if (series.m_strSeriesDescription != null && !series.m_strSeriesDescription.equals(m_strSeriesDescription))
			return false;
		return true;
	}
	
	public boolean isDirty()
	{
		return m_bIsDirty;
	}
	
	public void setClean()
	{
		m_bIsDirty = false;
	}
	
	public int getSeriesID()
	{
		return m_nSeriesID;
	}
	
	/**
	 * Every setter marks the object dirty, even when the new value equals the old one.
	 */
	public void setSeriesID(int nSeriesID)
	{
		m_nSeriesID = nSeriesID;
		m_bIsDirty = true;
	}
	
	/**
	 * The Integer overloads unbox their argument, so passing null throws NullPointerException and
	 * leaves both the field and the dirty flag unchanged.
	 */
	public void setSeriesID(Integer nSeriesID)
	{
		m_nSeriesID = nSeriesID;
		m_bIsDirty = true;
	}

	public int getHistoryID()
	{
		return m_nHistoryID;
	}
	
	public void setHistoryID(int nHistoryID)
	{
		m_nHistoryID = nHistoryID;
		m_bIsDirty = true;
	}

	public void setHistoryID(Integer nHistoryID)
	{
		m_nHistoryID = nHistoryID;
		m_bIsDirty = true;
	}

	public int getStudyID()
	{
		return m_nStudyID;
	}
	
	public void setStudyID(int nStudyID)
	{
		m_nStudyID = nStudyID;
		m_bIsDirty = true;
	}

	public void setStudyID(Integer nStudyID)
	{
		m_nStudyID = nStudyID;
		m_bIsDirty = true;
	}

	public int getStatus()
	{
		return m_nStatus;
	}
	
	public void setStatus(int nStatus)
	{
		m_nStatus = nStatus;
		m_bIsDirty = true;
	}

	public void setStatus(Integer nStatus)
	{
		m_nStatus = nStatus;
		m_bIsDirty = true;
	}

	public int getUpdatedBy()
	{
		return m_nUpdatedBy;
	}
	
	public void setUpdatedBy(int nUpdatedBy)
	{
		m_nUpdatedBy = nUpdatedBy;
		m_bIsDirty = true;
	}

	public void setUpdatedBy(Integer nUpdatedBy)
	{
		m_nUpdatedBy = nUpdatedBy;
		m_bIsDirty = true;
	}

	public int getUpdatedDate()
	{
		return m_nUpdatedDate;
	}
	
	public void setUpdatedDate(int nUpdatedDate)
	{
		m_nUpdatedDate = nUpdatedDate;
		m_bIsDirty = true;
	}

	public void setUpdatedDate(Integer nUpdatedDate)
	{
		m_nUpdatedDate = nUpdatedDate;
		m_bIsDirty = true;
	}

	public int getUpdatedTime()
	{
		return m_nUpdatedTime;
	}
	
	public void setUpdatedTime(int nUpdatedTime)
	{
		m_nUpdatedTime = nUpdatedTime;
		m_bIsDirty = true;
	}

	public void setUpdatedTime(Integer nUpdatedTime)
	{
		m_nUpdatedTime = nUpdatedTime;
		m_bIsDirty = true;
	}

	public int getSeriesDate()
	{
		return m_nSeriesDate;
	}
	
	public void setSeriesDate(int nSeriesDate)
	{
		m_nSeriesDate = nSeriesDate;
		m_bIsDirty = true;
	}

	public void setSeriesDate(Integer nSeriesDate)
	{
		m_nSeriesDate = nSeriesDate;
		m_bIsDirty = true;
	}

	public int getSeriesTime()
	{
		return m_nSeriesTime;
	}
	
	public void setSeriesTime(int nSeriesTime)
	{
		m_nSeriesTime = nSeriesTime;
		m_bIsDirty = true;
	}

	public void setSeriesTime(Integer nSeriesTime)
	{
		m_nSeriesTime = nSeriesTime;
		m_bIsDirty = true;
	}

	public String getSeriesInstanceUID()
	{
		return m_strSeriesInstanceUID;
	}
	
	public void setSeriesInstanceUID(String strSeriesInstanceUID)
	{
		m_strSeriesInstanceUID = strSeriesInstanceUID;
		m_bIsDirty = true;
	}
	
	public int getSeriesNumber()
	{
		return m_nSeriesNumber;
	}
	
	public void setSeriesNumber(int nSeriesNumber)
	{
		m_nSeriesNumber = nSeriesNumber;
		m_bIsDirty = true;
	}

	public void setSeriesNumber(Integer nSeriesNumber)
	{
		m_nSeriesNumber = nSeriesNumber;
		m_bIsDirty = true;
	}

	public String getSeriesDescription()
	{
		return m_strSeriesDescription;
	}
	
	public void setSeriesDescription(String strSeriesDescription)
	{
		m_strSeriesDescription = strSeriesDescription;
		m_bIsDirty = true;
	}

	public String getModality()
	{
		return m_strModality;
	}
	
	/**
	 * Modality has no IDX_ position, yet setting it still marks the object dirty like the other
	 * setters.
	 */
	public void setModality(String strModality)
	{
		m_strModality = strModality;
		m_bIsDirty = true;
	}
}
