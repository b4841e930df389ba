/*
 * Holds one attribute row tied to an activity: two IDs, an update date and time, a type code, an
 * integer value and a string value. Each setter stores its value and raises a dirty flag that only
 * setClean lowers, so callers can tell whether anything changed since setClean was last called.
 * The copy constructor and isEqual both cover the seven data fields and leave the flag out. The
 * IDX_ constants number those fields 0 to 6 in declaration order, and NUM_FIELDS gives the count.
 */
package sellemex.typesg;

import java.io.Serializable;

public class DcmActivityAttr implements Serializable
{
	

	/**
	 * Not transient, so it travels with the object through Java serialization. Constructors leave
	 * it false, and a setter marks the object dirty even when it stores the value already held.
	 */
	private boolean					m_bIsDirty			= false;

	protected int					m_nAttrID;
	protected int					m_nActivityID;
	protected int					m_nUpdatedDate;
	protected int					m_nUpdatedTime;
	protected int					m_nAttrType;
	protected int					m_nIntVal;
	protected String				m_strStringVal;

	/**
	 * Maximum length for m_strStringVal; setStringVal stores its argument as given without
	 * checking it against this.
	 */
	public static final short		LEN_StringVal		= 100;

	public static final short		IDX_AttrID			= 0;										// int
	public static final short		IDX_ActivityID		= 1;										// int
	public static final short		IDX_UpdatedDate		= 2;										// int
	public static final short		IDX_UpdatedTime		= 3;										// int
	public static final short		IDX_AttrType		= 4;										// int
	public static final short		IDX_IntVal			= 5;										// int
	public static final short		IDX_StringVal		= 6;										// String
	public static final short		NUM_FIELDS			= 7;

	public DcmActivityAttr()
	{

	}

	/**
	 * Copies every data field from src, which must not be null. The new object starts clean
	 * whatever src's flag is.
	 */
	public DcmActivityAttr(DcmActivityAttr src)
	{
		m_nAttrID = src.m_nAttrID;
		m_nActivityID = src.m_nActivityID;
		m_nUpdatedDate = src.m_nUpdatedDate;
		m_nUpdatedTime = src.m_nUpdatedTime;
		m_nAttrType = src.m_nAttrType;
		m_nIntVal = src.m_nIntVal;

		// A null string in src stays null in the copy instead of being wrapped.
		if (src.m_strStringVal != null)
			m_strStringVal = new String(src.m_strStringVal);

	}

	public boolean isEqual(DcmActivityAttr compare)
	{
		if (compare.m_nAttrID != m_nAttrID)
			return false;
		if (compare.m_nActivityID != m_nActivityID)
			return false;
		if (compare.m_nUpdatedDate != m_nUpdatedDate)
			return false;
		if (compare.m_nUpdatedTime != m_nUpdatedTime)
			return false;
		if (compare.m_nAttrType != m_nAttrType)
			return false;
		if (compare.m_nIntVal != m_nIntVal)
			return false;
		// Two null strings count as equal, and one null against a non-null is unequal; otherwise
		// String.equals decides. For example, "a" here against null in compare returns false at
		// the second test. compare must not be null.
		if (compare.m_strStringVal != null && m_strStringVal == null)
			return false;
		if (compare.m_strStringVal == null && m_strStringVal != null)
			return false;
		if (compare.m_strStringVal != null && compare.m_strStringVal.equals(m_strStringVal) == false)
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

	// Access Methods for AttrID
	public int getAttrID()
	{
		return m_nAttrID;
	}

	public void setAttrID(int nVal)
	{
		m_nAttrID = nVal;
		m_bIsDirty = true;
	}

	// Access Methods for ActivityID
	public int getActivityID()
	{
		return m_nActivityID;
	}

	public void setActivityID(int nVal)
	{
		m_nActivityID = nVal;
		m_bIsDirty = true;
	}

	// Access Methods for UpdatedDate
	public int getUpdatedDate()
	{
		return m_nUpdatedDate;
	}

	public void setUpdatedDate(int nVal)
	{
		m_nUpdatedDate = nVal;
		m_bIsDirty = true;
	}

	// Access Methods for UpdatedTime
	public int getUpdatedTime()
	{
		return m_nUpdatedTime;
	}

	public void setUpdatedTime(int nVal)
	{
		m_nUpdatedTime = nVal;
		m_bIsDirty = true;
	}

	// Access Methods for AttrType
	public int getAttrType()
	{
		return m_nAttrType;
	}

	public void setAttrType(int nVal)
	{
		m_nAttrType = nVal;
		m_bIsDirty = true;
	}

	// Access Methods for IntVal
	public int getIntVal()
	{
		return m_nIntVal;
	}

	public void setIntVal(int nVal)
	{
		m_nIntVal = nVal;
		m_bIsDirty = true;
	}

	// Access Methods for StringVal
	public String getStringVal()
	{
		return m_strStringVal;
	}

	public void setStringVal(String strVal)
	{
		m_strStringVal = strVal;
		m_bIsDirty = true;
	}

}
