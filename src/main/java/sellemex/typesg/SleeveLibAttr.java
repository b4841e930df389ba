package sellemex.typesg;

import java.io.Serializable;

/**
 * Title: SleeveLibAttr of Class of database-persistent Object
 */
public class SleeveLibAttr implements Serializable 
{
    /* is dirty? */
    private boolean m_bIsDirty = false;

    
    /* columns */
    protected int m_nAttribID;
    protected int m_nSleeveLibExternalID;
    protected int m_nHistoryID;
    /**
     * Every new instance starts with Status 1. The copy constructor overwrites it with the
     * source's value.
     */
    protected int m_nStatus = 1;
    protected int m_nUpdatedBy;
    protected int m_nUpdatedDate;
    protected int m_nUpdatedTime;
    protected int m_nAttribType;
    protected int m_nIntValue;
    protected String m_strStringValue;
    
    protected double m_dDoubleValue;

    public SleeveLibAttr() 
    {
    }

    /**
     * Copies every column from obj, which must not be null. The dirty flag is not copied, so the
     * copy always starts clean, even when obj is dirty.
     */
    public SleeveLibAttr(SleeveLibAttr obj) 
    {
        m_nAttribID = obj.m_nAttribID;
        m_nSleeveLibExternalID = obj.m_nSleeveLibExternalID;
        
        m_nHistoryID = obj.m_nHistoryID;
        m_nStatus = obj.m_nStatus;
        m_nUpdatedBy = obj.m_nUpdatedBy;
        m_nUpdatedDate = obj.m_nUpdatedDate;
        m_nUpdatedTime = obj.m_nUpdatedTime;
        m_nAttribType = obj.m_nAttribType;
        m_nIntValue = obj.m_nIntValue;
        
        // A null string stays null in the copy. A non-null one is copied into a new String
        // instance.
        if (obj.m_strStringValue != null)
            m_strStringValue = new String(obj.m_strStringValue);
        
        m_dDoubleValue = obj.m_dDoubleValue;
    }
    
    /**
     * question object, if its contents are equal
     * 
     * @param obj other object
     * @return true, if contents are equal
     */
    public boolean isEqual(SleeveLibAttr obj) 
    {
        // Compares every column, including the key and the update stamps, but not the dirty flag.
        // obj must not be null, because this first field access would throw NullPointerException.
        if ( obj.m_nAttribID != m_nAttribID)
            return false;
        if ( obj.m_nSleeveLibExternalID != m_nSleeveLibExternalID)
            return false;
        
        if ( obj.m_nHistoryID != m_nHistoryID)
            return false;
        if ( obj.m_nStatus != m_nStatus)
            return false;
        if ( obj.m_nUpdatedBy != m_nUpdatedBy)
            return false;
        if ( obj.m_nUpdatedDate != m_nUpdatedDate)
            return false;
        if ( obj.m_nUpdatedTime != m_nUpdatedTime)
            return false;
        if ( obj.m_nAttribType != m_nAttribType)
            return false;
        if ( obj.m_nIntValue != m_nIntValue)
            return false;
        // If exactly one side is null the objects differ. If both are null they count as equal and
        // equals() is skipped.
        if(((obj.m_strStringValue != null) && (m_strStringValue == null)) ||
           ((obj.m_strStringValue == null) && (m_strStringValue != null)))
        {
            return false;
        }
        else if(obj.m_strStringValue != null)
        {
            if ( !obj.m_strStringValue.equals( m_strStringValue ) )
                return false;
        }
        
        // Plain != on doubles: a NaN value makes two objects unequal even when one was copied from
        // the other, while 0.0 and -0.0 compare equal.
        if ( obj.m_dDoubleValue != m_dDoubleValue)
            return false;
        return true;
    }

    /**
     * is this object dirty (changed)
     * 
     * @return true, if dirty
     */
    public boolean isDirty() 
    {
        return m_bIsDirty;
    }
   
    /**
     * set the object clean ( unchanged )
     * 
     */
    public void setClean() 
    {
        m_bIsDirty = false;
    }
    
    /**
     * get AttribID column
     * 
     * @return AttribID
     */
    public int getAttribID( ) 
    {
        return m_nAttribID;
    }
    
    /**
     * set AttribID column
     * 
     * @param nAttribID AttribID
     */
    public void setAttribID( int nAttribID ) 
    {
        m_nAttribID = nAttribID;
        
        // Each setter marks the object dirty unconditionally, even when the new value equals the
        // old one. Only setClean resets the flag, since the flag is private.
        m_bIsDirty = true;
    }

    /**
     * get SleeveLibExternalID column
     * 
     * @return SleeveLibExternalID
     */
    public int getSleeveLibExternalID( ) 
    {
        return m_nSleeveLibExternalID;
    }
    
    /**
     * set SleeveLibExternalID column
     * 
     * @param nSleeveLibExternalID SleeveLibExternalID
     */
    public void setSleeveLibExternalID( int nSleeveLibExternalID ) 
    {
        m_nSleeveLibExternalID = nSleeveLibExternalID;
        
        m_bIsDirty = true;
    }

    /**
     * get HistoryID column
     * 
     * @return HistoryID
     */
    public int getHistoryID( ) 
    {
        return m_nHistoryID;
    }
    
    /**
     * set HistoryID column
     * 
     * @param nHistoryID HistoryID
     */
    public void setHistoryID( int nHistoryID ) 
    {
        m_nHistoryID = nHistoryID;
        
        m_bIsDirty = true;
    }

    /**
     * get Status column
     * 
     * @return Status
     */
    public int getStatus( ) 
    {
        return m_nStatus;
    }
    
    /**
     * set Status column
     * 
     * @param nStatus Status
     */
    public void setStatus( int nStatus ) 
    {
        m_nStatus = nStatus;
        
        m_bIsDirty = true;
    }

    /**
     * get UpdatedBy column
     * 
     * @return UpdatedBy
     */
    public int getUpdatedBy( ) 
    {
        return m_nUpdatedBy;
    }
    
    /**
     * set UpdatedBy column
     * 
     * @param nUpdatedBy UpdatedBy
     */
    public void setUpdatedBy( int nUpdatedBy ) 
    {
        m_nUpdatedBy = nUpdatedBy;
        
        m_bIsDirty = true;
    }

    /**
     * get UpdatedDate column
     * 
     * @return UpdatedDate
     */
    public int getUpdatedDate( ) 
    {
        return m_nUpdatedDate;
    }
    
    /**
     * set UpdatedDate column
     * 
     * @param nUpdatedDate UpdatedDate
     */
    public void setUpdatedDate( int nUpdatedDate ) 
    {
        m_nUpdatedDate = nUpdatedDate;
        
        m_bIsDirty = true;
    }

    /**
     * get UpdatedTime column
     * 
     * @return UpdatedTime
     */
    public int getUpdatedTime( ) 
    {
        return m_nUpdatedTime;
    }
    
    /**
     * set UpdatedTime column
     * 
     * @param nUpdatedTime UpdatedTime
     */
    public void setUpdatedTime( int nUpdatedTime ) 
    {
        m_nUpdatedTime = nUpdatedTime;
        
        m_bIsDirty = true;
    }

    /**
     * get AttribType column
     * 
     * @return AttribType
     */
    public int getAttribType( ) 
    {
        return m_nAttribType;
    }
    
    /**
     * set AttribType column
     * 
     * @param nAttribType AttribType
     */
    public void setAttribType( int nAttribType ) 
    {
        m_nAttribType = nAttribType;
        
        m_bIsDirty = true;
    }

    /**
     * get IntValue column
     * 
     * @return IntValue
     */
    public int getIntValue( ) 
    {
        return m_nIntValue;
    }
    
    /**
     * set IntValue column
     * 
     * @param nIntValue IntValue
     */
    public void setIntValue( int nIntValue ) 
    {
        m_nIntValue = nIntValue;
        
        m_bIsDirty = true;
    }

    /**
     * get StringValue column
     * 
     * @return StringValue
     */
    public String getStringValue( ) 
    {
        return m_strStringValue;
    }
    
    /**
     * set StringValue column
     * 
     * @param strStringValue StringValue
     */
    public void setStringValue( String strStringValue ) 
    {
        // No length check here. The value is stored as given, even when it is longer than
        // LEN_StringValue (260) or null.
        m_strStringValue = strStringValue;
        
        m_bIsDirty = true;
    }

    /**
     * get DoubleValue column
     * 
     * @return DoubleValue
     */
    public double getDoubleValue( ) 
    {
        return m_dDoubleValue;
    }
    
    /**
     * set DoubleValue column
     * 
     * @param dDoubleValue DoubleValue
     */
    public void setDoubleValue( double dDoubleValue ) 
    {
        m_dDoubleValue = dDoubleValue;
        
        m_bIsDirty = true;
    }

    /**
     * Length of column StringValue
     */
    public static final short LEN_StringValue = 260 ;
            
    /**
     * the order of a particular field in methods
     */
    public static final short IDX_AttribID = 0;
    /**
     * Indexes follow the field declaration order from IDX_AttribID = 0 without gaps. Inserting a
     * column means renumbering every later index and NUM_FIELDS.
     */
    public static final short IDX_SleeveLibExternalID = 1;
    public static final short IDX_HistoryID = 2;
    public static final short IDX_Status = 3;
    public static final short IDX_UpdatedBy = 4;
    public static final short IDX_UpdatedDate = 5;
    public static final short IDX_UpdatedTime = 6;
    public static final short IDX_AttribType = 7;
    public static final short IDX_IntValue = 8;
    public static final short IDX_StringValue = 9;
    public static final short IDX_DoubleValue = 10;
    /**
     * One past the last index: IDX_DoubleValue is 10, so there are 11 columns.
     */
    public static final short NUM_FIELDS = 11;

} // class SleeveLibAttr
