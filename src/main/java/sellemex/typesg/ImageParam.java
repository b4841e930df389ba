package sellemex.typesg;

import java.io.Serializable;

import ralradex.types.SyncObject;

//
// ============  ImageParam  =========================
//
public class ImageParam extends SyncObject implements  Serializable
{

	/**
	 * Declared length for the string value. setStringValue does not check it.
	 */
	public static final short LEN_StringValue = 2000;

    /**
     * Every setter except setOriginalLocalID and setPrimaryKey raises this flag, and only setClean
     * lowers it. The copy constructor does not copy it, so a copy starts clean.
     */
    private boolean		m_bIsDirty = false;

    protected int m_nImageID;
    protected int m_nParamNumber;
    protected double m_dDoubleValue;
    protected String m_strStringValue;
    protected int m_nLocalChangeID;
    protected int m_nMasterChangeID;
    protected int m_nOriginalLocalID;

    /**
     * Column positions follow the field declaration order above. NUM_FIELDS is one past the last
     * index: 7 fields give indices 0 to 6.
     */
    public static final short IDX_ImageID = 0;
    public static final short IDX_ParamNumber = 1;
    public static final short IDX_DoubleValue = 2;
    public static final short IDX_StringValue = 3;
    public static final short IDX_LocalChangeID = 4;
    public static final short IDX_MasterChangeID = 5;
    public static final short IDX_OriginalLocalID = 6;
    public static final short NUM_FIELDS = 7;

    /**
     * Instantiates a new image param.
     */
    public ImageParam()
    {
    }

    /**
     * Instantiates a new image param.
     *
     * @param object the object
     */
    public ImageParam(ImageParam object)
    {
        this.m_nImageID = object.m_nImageID;
        this.m_nParamNumber = object.m_nParamNumber;
        this.m_dDoubleValue = object.m_dDoubleValue;
        // A null string stays null in the copy rather than becoming an empty string.
        if ( object.m_strStringValue != null ) this.m_strStringValue = 
                new String(object.m_strStringValue);
        this.m_nLocalChangeID = object.m_nLocalChangeID;
        this.m_nMasterChangeID = object.m_nMasterChangeID;
        this.m_nOriginalLocalID = object.m_nOriginalLocalID;
    }


    /**
     * Compares only the double and string values. Image ID, param number and change IDs are
     * ignored. Two null strings count as equal, and a null on only one side as different. A null
     * or non-ImageParam argument gives false.
     */
    @Override
    public boolean isContentEqual(SyncObject other)
    {
        if ( !(other instanceof ImageParam) ) return false;

        ImageParam otherData = (ImageParam)other;

        // Primitive comparison means a NaN value never equals itself, so such a parameter never
        // matches even its own copy. 0.0 and -0.0 count as equal.
        if ( otherData.m_dDoubleValue != this.m_dDoubleValue ) return false;

        if ( (otherData.m_strStringValue != null && this.m_strStringValue == null)
                || (otherData.m_strStringValue == null && this.m_strStringValue != null) )
        {
            return false;
        }

        if ( otherData.m_strStringValue != null )
        {
            if ( !otherData.m_strStringValue.equals(this.m_strStringValue) )
                return false;
        }

        // all fields are equal
        return true;
    }


    /**
     * Checks if is equal.
     *
     * @param data the data
     * @return true, if is equal
     */
    public boolean isEqual(ImageParam data)
    {
        // Compares all seven data fields and stops at the first difference, using the same
        // null-string and NaN rules as isContentEqual. A null argument throws
        // NullPointerException.
        boolean bIsEqual = true;

        bIsEqual = data.m_nImageID == this.m_nImageID;
        if ( !bIsEqual ) return false;
        bIsEqual = data.m_nParamNumber == this.m_nParamNumber;
        if ( !bIsEqual ) return false;
        bIsEqual = data.m_dDoubleValue == this.m_dDoubleValue;
        if ( !bIsEqual ) return false;

        if ( (data.m_strStringValue != null && this.m_strStringValue == null)
                || (data.m_strStringValue == null && this.m_strStringValue != null) )
        {
            return false;
        }

        if ( data.m_strStringValue != null )
        {
            if ( !data.m_strStringValue.equals(this.m_strStringValue) )
                return false;
        }
        bIsEqual = data.m_nLocalChangeID == this.m_nLocalChangeID;
        if ( !bIsEqual ) return false;
        bIsEqual = data.m_nMasterChangeID == this.m_nMasterChangeID;
        if ( !bIsEqual ) return false;
        bIsEqual = data.m_nOriginalLocalID == this.m_nOriginalLocalID;
        if ( !bIsEqual ) return false;

        return true;		// all fields are equal
    }

    /**
     * Checks if is dirty.
     *
     * @return true, if is dirty
     */
    @Override
    public boolean isDirty() 
    {
        return m_bIsDirty;
    }

    /**
     * Sets the clean.
     */
    @Override
    public void setClean() 
    {
        this.m_bIsDirty = false;
    }

    /**
     * Gets the image id.
     *
     * @return the image id
     */
    public int getImageID()
    {
        return m_nImageID;
    }

    /**
     * Sets the image id.
     *
     * @param id the new image id
     */
    public void setImageID(int id)
    {
        this.m_nImageID = id;
        this.m_bIsDirty = true;
    }

    /**
     * Gets the param number.
     *
     * @return the param number
     */
    public int getParamNumber()
    {
        return m_nParamNumber;
    }

    /**
     * Sets the param number.
     *
     * @param by the new param number
     */
    public void setParamNumber(int by)
    {
        this.m_nParamNumber = by;
        this.m_bIsDirty = true;
    }

    /**
     * Gets the double value.
     *
     * @return the double value
     */
    public double getDoubleValue()
    {
        return m_dDoubleValue;
    }

    /**
     * Sets the double value.
     *
     * @param value the new double value
     */
    public void setDoubleValue(double value)
    {
        this.m_dDoubleValue = value;
        this.m_bIsDirty = true;
    }

    /**
     * Gets the string value.
     *
     * @return the string value
     */
    public String getStringValue()
    {
        return m_strStringValue;
    }

    /**
     * Sets the string value.
     *
     * @param value the new string value
     */
    public void setStringValue(String value)
    {
        this.m_strStringValue = value;
        this.m_bIsDirty = true;
    }

    @Override
    public int getLocalChangeID() 
    {
        return m_nLocalChangeID;
    }

    @Override
    public void setLocalChangeID(int id) 
    {
        m_nLocalChangeID = id;
        this.m_bIsDirty = true;
    }

    @Override
    public int getMasterChangeID() 
    {
        return m_nMasterChangeID;
    }

    @Override
    public void setMasterChangeID(int id) 
    {
        m_nMasterChangeID = id;
        this.m_bIsDirty = true;
    }

    @Override
    public int getOriginalLocalID() 
    {
        return m_nOriginalLocalID;
    }

    @Override
    public void setOriginalLocalID(int id) 
    {
        m_nOriginalLocalID = id;
    }

    @Override
    public int getPrimaryKey() 
    {
        // The primary key is the image ID alone. The param number is not part of it, so the key
        // does not tell apart parameters of the same image.
        return m_nImageID;
    }

    @Override
    public void setPrimaryKey(int id) 
    {
        // Sets the same field as setImageID but leaves the dirty flag unchanged.
        m_nImageID = id;
    }


}
