package sellemex.typesg;

import java.io.Serializable;

import ralradex.types.SyncObject;

/**
 * Record for one operation parameter. Its primary key is OperationID. Every public setter marks it
 * dirty except setOriginalLocalID and setPrimaryKey.
 */
public class ImageOpParam extends SyncObject implements Serializable 
{
	/**
	 * The copy constructor does not copy this flag, so a copy starts clean.
	 */
	private boolean m_bIsDirty = false;

	protected int m_nOperationID;
	protected int m_nParamType;
	protected double m_dParamValue;
	protected int m_nLocalChangeID;
	protected int m_nMasterChangeID;
	protected int m_nOriginalLocalID;

	public static final short IDX_OperationID = 0;
	public static final short IDX_ParamType = 1;
	public static final short IDX_ParamValue = 2;
	public static final short IDX_LocalChangeID = 3;
	public static final short IDX_MasterChangeID = 4;
	public static final short IDX_OriginalLocalID = 5;
	/**
	 * Equals the last index plus one: 5 + 1 = 6.
	 */
	public static final short NUM_FIELDS = 6;

	/**
	 * This is a default constructor.
	 * It creates empty ImageOpParam
	 */
	public ImageOpParam()
	{
	}

	/**
	 * This is a copy constructor
	 * It copies an existing object
	 * @param source existing object
	 */
	public ImageOpParam(ImageOpParam source)
	{
		m_nOperationID = source.m_nOperationID;
		m_nParamType = source.m_nParamType;
		m_dParamValue = source.m_dParamValue;
		m_nLocalChangeID = source.m_nLocalChangeID;
		m_nMasterChangeID = source.m_nMasterChangeID;
		m_nOriginalLocalID = source.m_nOriginalLocalID;
	}

	/**
	 * This function returns true if the content of the two parameters 
	 * is largely equal (describes the same data).
	 *
	 * Only the parameter value is compared.
	 * @param others object of types equal or derived from this one whose contents must be checked for equality.
	 * @return true if the contents of the 2 objects are largely equal ( describe the same data),
	 *         otherwise false. 
	 */
	@Override
	public boolean isContentEqual(SyncObject others)
	{
		if (!(others instanceof ImageOpParam))
			return false;
		ImageOpParam imgopparam = (ImageOpParam)others;

		// Only ParamValue is compared. OperationID and ParamType are ignored, so parameters of
		// different types with the same value count as equal. With double ==, NaN equals nothing,
		// not even itself, while 0.0 and -0.0 are equal.
		if (!(imgopparam.m_dParamValue == m_dParamValue))
			return false;

		return true;
	}

	/**
	 * This function returns true if the content of the two ImageOpParam fields are equal
	 * @param others ImageOpParam whose contents must be checked for equality.
	 * @return true if the contents of the 2 objects are equal, otherwise false.
	 */
	public boolean isEqual(ImageOpParam others)
	{
		// No null check, so a null argument throws NullPointerException. All six fields are
		// compared but not the dirty flag.
		if (!(others.m_nOperationID == m_nOperationID))
			return false;
	
		if (!(others.m_nParamType == m_nParamType))
			return false;
	
		// Same double rules as in isContentEqual: a NaN value makes this return false even when an
		// object is compared with itself.
		if (!(others.m_dParamValue == m_dParamValue))
			return false;
	
		if (!(others.m_nLocalChangeID == m_nLocalChangeID))
			return false;
	
		if (!(others.m_nMasterChangeID == m_nMasterChangeID))
			return false;
	
		if (!(others.m_nOriginalLocalID == m_nOriginalLocalID))
			return false;
	
		return true;
	}

	/**
	 * This function returns true if the content of the object has changed
	 * @return true if the content of the object has changed,
	 *         otherwise false.
	 */
	@Override
	public boolean isDirty()
	{
		return m_bIsDirty;
	}

	/**
	 * This function can be used to clean the dirty flag of the object
	 */
	@Override
	public void setClean()
	{
		m_bIsDirty = false;
	}

	/**
	 * This function returns the value of OperationID field
	 * @return the value of OperationID field
	 */
	public int getOperationID()
	{
		return (m_nOperationID);
	}

	/**
	 * This function sets value for OperationID field
	 * @param value - OperationID field value
	 */
	public void setOperationID(int value)
	{
		m_nOperationID = value;
		m_bIsDirty = true;
	}

	/**
	 * This function returns the value of ParamType field
	 * @return the value of ParamType field
	 */
	public int getParamType()
	{
		return (m_nParamType);
	}

	/**
	 * This function sets value for ParamType field
	 * @param value - ParamType field value
	 */
	public void setParamType(int value)
	{
		m_nParamType = value;
		m_bIsDirty = true;
	}

	/**
	 * This function returns the value of ParamValue field
	 * @return the value of ParamValue field
	 */
	public double getParamValue()
	{
		return (m_dParamValue);
	}

	/**
	 * This function sets value for ParamValue field
	 * @param value - ParamValue field value
	 */
	public void setParamValue(double value)
	{
		m_dParamValue = value;
		m_bIsDirty = true;
	}

	/**
	 * This function returns the value of LocalChangeID field
	 * @return the value of LocalChangeID field
	 */
	@Override
	public int getLocalChangeID()
	{
		return (m_nLocalChangeID);
	}

	/**
	 * This function sets value for LocalChangeID field
	 * @param value - LocalChangeID field value
	 */
	@Override
	public void setLocalChangeID(int value)
	{
		m_nLocalChangeID = value;
		// Change IDs mark the object dirty, unlike OriginalLocalID.
		m_bIsDirty = true;
	}

	/**
	 * This function returns the value of MasterChangeID field
	 * @return the value of MasterChangeID field
	 */
	@Override
	public int getMasterChangeID()
	{
		return (m_nMasterChangeID);
	}

	/**
	 * This function sets value for MasterChangeID field
	 * @param value - MasterChangeID field value
	 */
	@Override
	public void setMasterChangeID(int value)
	{
		m_nMasterChangeID = value;
		m_bIsDirty = true;
	}

	/**
	 * This function returns the value of OriginalLocalID field
	 * @return the value of OriginalLocalID field
	 */
	@Override
	public int getOriginalLocalID()
	{
		return (m_nOriginalLocalID);
	}

	/**
	 * This function sets value for OriginalLocalID field
	 * It does not mark the object dirty
	 * @param value - OriginalLocalID field value
	 */
	@Override
	public void setOriginalLocalID(int value)
	{
		m_nOriginalLocalID = value;
	}	

	/**
	 * This function returns the value of PrimaryKey field of this object
	 * @return the value of PrimaryKey field of this object
	 */
	@Override
	public int getPrimaryKey()
	{
		return m_nOperationID;
	}

	/**
	 * This function sets the value for PrimaryKey field of this object
	 * It does not mark the object dirty
	 * @param id - PrimaryKey field value
	 */
	@Override
	public void setPrimaryKey(int id)
	{
		// Writes the same field as setOperationID but leaves the dirty flag alone.
		m_nOperationID = id;
	}
}
