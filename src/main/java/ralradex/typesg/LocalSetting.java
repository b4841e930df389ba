/*
 * Holds one local-setting record of identifying and audit ints, an SKey int and three value fields
 * of type int, double and String, each with a get/set pair. Every setter raises a dirty flag that
 * only setClean lowers, the copy constructor duplicates the data fields, and isEqual compares them
 * one after another. The IDX_ constants number the eleven data fields in declaration order, and
 * LEN_StringValue gives a size for the string value.
 */
package ralradex.typesg;

import java.io.Serializable;

public class LocalSetting implements Serializable
{

    /** If the object has changed since it was last marked clean **/
    private boolean m_bIsDirty = false;

    /* MEMBER VARIABLES */
    protected int      m_nSettingID;
    protected int      m_nHistoryID;
    protected int      m_nClientWsID;
    /**
     * Defaults to 1 while the other numbers default to 0 and the string to null.
     */
    protected int      m_nStatus = 1;
    protected int      m_nUpdatedBy;
    protected int      m_nUpdatedDate;
    protected int      m_nUpdatedTime;
    protected int      m_nSKey;
    protected int      m_nIntValue;
    protected double   m_dDoubleValue;
    protected String   m_strStringValue;

    /**
     * Size for the string value; setStringValue does not check against it.
     */
    public static final short LEN_StringValue = 260;

    /* INDITECIES */
    public  static final short IDX_SettingID                            =  0;
    public  static final short IDX_HistoryID                            =  1;
    public  static final short IDX_ClientWsID                           =  2;
    public  static final short IDX_Status                               =  3;
    public  static final short IDX_UpdatedBy                            =  4;
    public  static final short IDX_UpdatedDate                          =  5;
    public  static final short IDX_UpdatedTime                          =  6;
    public  static final short IDX_SKey                                 =  7;
    public  static final short IDX_IntValue                             =  8;
    public  static final short IDX_DoubleValue                          =  9;
    public  static final short IDX_StringValue                          =  10;
    /**
     * Count of data fields, one past IDX_StringValue = 10.
     */
    public  static final short NUM_FIELDS                               =  11;

    /** Default Contructor  */
    public LocalSetting() 
    {
        /* Intialize all the parameters to default values */
    }

    /** Copy Constructor   */
    public LocalSetting(LocalSetting rhsClass)
    { 
        /** Initialize Member Variables */
        m_nSettingID                             = rhsClass.m_nSettingID;
        // The dirty flag is not copied, so the copy starts with isDirty false.
        m_nHistoryID                             = rhsClass.m_nHistoryID;
        m_nClientWsID                            = rhsClass.m_nClientWsID;
        m_nStatus                                = rhsClass.m_nStatus;
        m_nUpdatedBy                             = rhsClass.m_nUpdatedBy;
        m_nUpdatedDate                           = rhsClass.m_nUpdatedDate;
        m_nUpdatedTime                           = rhsClass.m_nUpdatedTime;
        m_nSKey                                  = rhsClass.m_nSKey;
        m_nIntValue                              = rhsClass.m_nIntValue;
        m_dDoubleValue                           = rhsClass.m_dDoubleValue;

        // A null string value stays null in the copy; otherwise a new String with the same
        // characters is made.
        if (rhsClass.m_strStringValue != null)
        {
        	m_strStringValue                         = new String (rhsClass.m_strStringValue);
        }
      
    }

    /** Gets the is equal   */
    public boolean isEqual(LocalSetting rhsClass)
    { 
        // Fields are checked in declaration order with an early false on the first mismatch; a
        // null rhsClass throws NullPointerException here, and the dirty flag is never compared.
        if(rhsClass.m_nSettingID                         != m_nSettingID) 
        	return false;
        if(rhsClass.m_nHistoryID                         != m_nHistoryID) 
        	return false;
        if(rhsClass.m_nClientWsID                        != m_nClientWsID) 
        	return false;
        if(rhsClass.m_nStatus                            != m_nStatus) 
        	return false;
        if(rhsClass.m_nUpdatedBy                         != m_nUpdatedBy) 
        	return false;
        if(rhsClass.m_nUpdatedDate                       != m_nUpdatedDate) 
        	return false;
        if(rhsClass.m_nUpdatedTime                       != m_nUpdatedTime) 
        	return false;
        if(rhsClass.m_nSKey                              != m_nSKey) 
        	return false;
        if(rhsClass.m_nIntValue                          != m_nIntValue) 
        	return false;
		// Primitive != on doubles means NaN never matches, even itself, while 0.0 and -0.0 count
		// as equal; a setting holding NaN fails isEqual against its own copy.
		if(rhsClass.m_dDoubleValue != m_dDoubleValue)
		{
			return false;
		}
      
		// Null on exactly one side gives false, both non-null goes to equals, both null passes on;
		// null and "" differ.
		if(rhsClass.m_strStringValue != null && m_strStringValue == null ||
			rhsClass.m_strStringValue == null && m_strStringValue != null)
		{
			return false;
		}
		else if(rhsClass.m_strStringValue != null &&
				!rhsClass.m_strStringValue.equals(m_strStringValue))
		{
			return false;
		}
      
        // Reached only when all eleven data fields match.
        return true; 
    }

    /**  Set automatically igves signal if dirty */
    public boolean isDirty(){ return m_bIsDirty;}

    /**   Only resets bDirty   */
    public void setClean(){ m_bIsDirty = false; }

    /* SET AND GET FUNCTIONS */
    
    public int getSettingID()
    {
        return m_nSettingID;
    }
    
    /**
     * The dirty flag is set even when the value is unchanged, so setSettingID(getSettingID())
     * makes isDirty true.
     */
    public void setSettingID(int nSettingID)
    {
        m_nSettingID = nSettingID;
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
    
    public int getClientWsID()
    {
        return m_nClientWsID;
    }
    
    public void setClientWsID(int nClientWsID)
    {
        m_nClientWsID = nClientWsID;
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
    
    public int getUpdatedBy()
    {
        return m_nUpdatedBy;
    }
    
    public void setUpdatedBy(int nUpdatedBy)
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
    
    public int getUpdatedTime()
    {
        return m_nUpdatedTime;
    }
    
    public void setUpdatedTime(int nUpdatedTime)
    {
        m_nUpdatedTime = nUpdatedTime;
        m_bIsDirty = true;
    }
    
    public int getSKey()
    {
        return m_nSKey;
    }
    
    public void setSKey(int nSKey)
    {
        m_nSKey = nSKey;
        m_bIsDirty = true;
    }
    
    public int getIntValue()
    {
        return m_nIntValue;
    }
    
    public void setIntValue(int nIntValue)
    {
        m_nIntValue = nIntValue;
        m_bIsDirty = true;
    }
    
    public double getDoubleValue()
    {
        return m_dDoubleValue;
    }
    
    /**
     * Any double is stored, NaN included, with no range check.
     */
    public void setDoubleValue(double dDoubleValue)
    {
        m_dDoubleValue = dDoubleValue;
        m_bIsDirty = true;
    }
    
    public String getStringValue()
    {
        return m_strStringValue;
    }
    
    public void setStringValue(String strStringValue)
    {
        m_strStringValue = strStringValue;
        m_bIsDirty = true;
    }
    
} /* LocalSetting*/
