/*
 * Holds one launch-target record as plain mutable fields with get/set pairs, a copy constructor, a
 * field-by-field isEqual and a dirty flag. Each setter stores its argument and raises the flag,
 * and only setClean lowers it, so isDirty reports whether any setter has run since construction or
 * the last setClean. The IDX_ constants number the eleven data fields in declaration order,
 * NUM_FIELDS gives their count, and the LEN_ constants give sizes for the three string fields; no
 * code in the class reads these constants itself.
 */
package ralradex.typesg;

import java.io.Serializable;

/**
 * Serializable with the dirty flag not marked transient, so a serialized and restored object keeps
 * its dirty state along with its data.
 */
public class LaunchTarget implements Serializable
{

    /** If the object has changed since it was last marked clean **/
    private boolean m_bIsDirty = false;

    /* MEMBER VARIABLES */
    protected int      m_nLtID;
    protected int      m_nHistoryID;
    /**
     * Starts at 1 rather than 0, so a default-constructed object differs from one whose status was
     * set to 0; the other ints start at 0 and the strings at null.
     */
    protected int      m_nStatus = 1;
    protected int      m_nUpdatedBy;
    protected int      m_nUpdatedDate;
    protected int      m_nUpdatedTime;
    protected int      m_nClientWsID;
    protected int      m_nModuleID;
    protected String   m_strName;
    protected String   m_strPath;
    protected String   m_strCommandLine;

    /**
     * Sizes for the string fields; setName, setPath and setCommandLine store their values without
     * checking them against these.
     */
    public static final short LEN_Name = 50;
    public static final short LEN_Path = 500;
    public static final short LEN_CommandLine = 200;

    /* INDITECIES */
    public  static final short IDX_LtID                                 =  0;
    public  static final short IDX_HistoryID                            =  1;
    public  static final short IDX_Status                               =  2;
    public  static final short IDX_UpdatedBy                            =  3;
    public  static final short IDX_UpdatedDate                          =  4;
    public  static final short IDX_UpdatedTime                          =  5;
    public  static final short IDX_ClientWsID                           =  6;
    public  static final short IDX_ModuleID                             =  7;
    public  static final short IDX_Name                                 =  8;
    public  static final short IDX_Path                                 =  9;
    public  static final short IDX_CommandLine                          =  10;
    /**
     * Equals the count of data fields, one past IDX_CommandLine = 10; the dirty flag has no index.
     */
    public  static final short NUM_FIELDS                               =  11;

    /** Default Contructor  */
    public LaunchTarget() 
    {
        /* Intialize all the parameters to default values */
    }

    /** Copy Constructor   */
    public LaunchTarget(LaunchTarget rhsClass)
    { 
        /** Initialize Member Variables */
        m_nLtID                                  = rhsClass.m_nLtID;
        // Every data field is copied but the dirty flag is not, so the new object starts with
        // isDirty false whatever the source's state.
        m_nHistoryID                             = rhsClass.m_nHistoryID;
        m_nStatus                                = rhsClass.m_nStatus;
        m_nUpdatedBy                             = rhsClass.m_nUpdatedBy;
        m_nUpdatedDate                           = rhsClass.m_nUpdatedDate;
        m_nUpdatedTime                           = rhsClass.m_nUpdatedTime;
        m_nClientWsID                            = rhsClass.m_nClientWsID;
        m_nModuleID                              = rhsClass.m_nModuleID;

        // A null string is skipped and stays null in the copy; a non-null one becomes a new String
        // with the same characters, so the copy's strings are distinct objects that still match by
        // equals.
        if (rhsClass.m_strName != null)
        {
        	m_strName                                = new String (rhsClass.m_strName);
        }
        
        if (rhsClass.m_strPath != null)
        {
        	m_strPath                                = new String (rhsClass.m_strPath);
        }
        
        if (rhsClass.m_strCommandLine != null)
        {
        	m_strCommandLine                         = new String (rhsClass.m_strCommandLine);
        }
      
    }

    /** Gets the is equal   */
    public boolean isEqual(LaunchTarget rhsClass)
    { 
        // Int fields are checked in declaration order, returning false at the first mismatch;
        // rhsClass must not be null, since this first field access would throw
        // NullPointerException. The dirty flag is never compared, so a clean copy equals a dirty
        // original.
        if(rhsClass.m_nLtID                              != m_nLtID) 
        	return false;
        if(rhsClass.m_nHistoryID                         != m_nHistoryID) 
        	return false;
        if(rhsClass.m_nStatus                            != m_nStatus) 
        	return false;
        if(rhsClass.m_nUpdatedBy                         != m_nUpdatedBy) 
        	return false;
        if(rhsClass.m_nUpdatedDate                       != m_nUpdatedDate) 
        	return false;
        if(rhsClass.m_nUpdatedTime                       != m_nUpdatedTime) 
        	return false;
        if(rhsClass.m_nClientWsID                        != m_nClientWsID) 
        	return false;
        if(rhsClass.m_nModuleID                          != m_nModuleID) 
        	return false;  

		// Two nulls count as equal: exactly one null gives false, two non-null values go to
		// equals, and two nulls fire neither branch so checking goes on; names null and null pass,
		// null and "x" fail.
		if(rhsClass.m_strName != null && m_strName == null ||
			rhsClass.m_strName == null && m_strName != null)
		{
			return false;
		}
		else if(rhsClass.m_strName != null &&
				!rhsClass.m_strName.equals(m_strName))
		{
			return false;
		}
      
		if(rhsClass.m_strPath != null && m_strPath == null ||
			rhsClass.m_strPath == null && m_strPath != null)
		{
			return false;
		}
		else if(rhsClass.m_strPath != null &&
				!rhsClass.m_strPath.equals(m_strPath))
		{
			return false;
		}
      
		if(rhsClass.m_strCommandLine != null && m_strCommandLine == null ||
			rhsClass.m_strCommandLine == null && m_strCommandLine != null)
		{
			return false;
		}
		else if(rhsClass.m_strCommandLine != null &&
				!rhsClass.m_strCommandLine.equals(m_strCommandLine))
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
    
    public int getLtID()
    {
        return m_nLtID;
    }
    
    /**
     * The setter sets the dirty flag even when the new value equals the old one, so
     * setLtID(getLtID()) still makes isDirty return true.
     */
    public void setLtID(int nLtID)
    {
        m_nLtID = nLtID;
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
    
    public int getClientWsID()
    {
        return m_nClientWsID;
    }
    
    public void setClientWsID(int nClientWsID)
    {
        m_nClientWsID = nClientWsID;
        m_bIsDirty = true;
    }
    
    public int getModuleID()
    {
        return m_nModuleID;
    }
    
    public void setModuleID(int nModuleID)
    {
        m_nModuleID = nModuleID;
        m_bIsDirty = true;
    }
    
    public String getName()
    {
        return m_strName;
    }
    
    /**
     * Stores the reference as given, null included; a null name then matches in isEqual only
     * another null name.
     */
    public void setName(String strName)
    {
        m_strName = strName;
        m_bIsDirty = true;
    }
    
    public String getPath()
    {
        return m_strPath;
    }
    
    public void setPath(String strPath)
    {
        m_strPath = strPath;
        m_bIsDirty = true;
    }
    
    public String getCommandLine()
    {
        return m_strCommandLine;
    }
    
    public void setCommandLine(String strCommandLine)
    {
        m_strCommandLine = strCommandLine;
        m_bIsDirty = true;
    }
    
} /* LaunchTarget*/
