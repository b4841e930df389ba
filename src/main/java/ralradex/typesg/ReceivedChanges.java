/*
 * Holds one record of six ints linking a received ID, a remote change ID, a server change ID and a
 * server ID with an update time and date, with get/set pairs, a copy constructor, an isEqual over
 * all six fields and a dirty flag. Every setter raises the flag and only setClean lowers it. The
 * IDX_ constants number the fields 0 to 5 in declaration order and NUM_FIELDS is 6; since every
 * field is a primitive, the copy constructor's plain assignments leave the copy sharing nothing
 * with the source.
 */
package ralradex.typesg;

import java.io.Serializable;

public class ReceivedChanges implements Serializable
{

    /** If the object has changed since it was last marked clean **/
    private boolean m_bIsDirty = false;

    /* MEMBER VARIABLES */
    protected int      m_nReceivedID;
    protected int      m_nRemoteChangeID;
    protected int      m_nServerChangeID;
    protected int      m_nServerID;
    protected int      m_nUpdatedTime;
    protected int      m_nUpdatedDate;

    /* INDITECIES */
    public  static final short IDX_ReceivedID                           =  0;
    public  static final short IDX_RemoteChangeID                       =  1;
    public  static final short IDX_ServerChangeID                       =  2;
    public  static final short IDX_ServerID                             =  3;
    public  static final short IDX_UpdatedTime                          =  4;
    public  static final short IDX_UpdatedDate                          =  5;
    /**
     * UpdatedTime sits at index 4 before UpdatedDate at 5, following this class's declaration
     * order, while LaunchTarget and LocalSetting index the date before the time.
     */
    public  static final short NUM_FIELDS                               =  6;

    /** Default Contructor  */
    public ReceivedChanges() 
    {
        /* Intialize all the parameters to default values */
    }

    /** Copy Constructor   */
    public ReceivedChanges(ReceivedChanges rhsClass)
    { 
        /** Initialize Member Variables */
        m_nReceivedID                            = rhsClass.m_nReceivedID;
        // The dirty flag is not copied, so the copy starts with isDirty false.
        m_nRemoteChangeID                        = rhsClass.m_nRemoteChangeID;
        m_nServerChangeID                        = rhsClass.m_nServerChangeID;
        m_nServerID                              = rhsClass.m_nServerID;
        m_nUpdatedTime                           = rhsClass.m_nUpdatedTime;
        m_nUpdatedDate                           = rhsClass.m_nUpdatedDate;

    }

    /** Gets the is equal   */
    public boolean isEqual(ReceivedChanges rhsClass)
    { 
        // Returns false at the first differing field in declaration order; the dirty flag is
        // ignored, and a null rhsClass throws NullPointerException here.
        if(rhsClass.m_nReceivedID                        != m_nReceivedID) 
        	return false;
        if(rhsClass.m_nRemoteChangeID                    != m_nRemoteChangeID) 
        	return false;
        if(rhsClass.m_nServerChangeID                    != m_nServerChangeID) 
        	return false;
        if(rhsClass.m_nServerID                          != m_nServerID) 
        	return false;
        if(rhsClass.m_nUpdatedTime                       != m_nUpdatedTime) 
        	return false;
        if(rhsClass.m_nUpdatedDate                       != m_nUpdatedDate) 
        	return false;

        // Reached only when all six fields match.
        return true; 
    }

    /**  Set automatically igves signal if dirty */
    public boolean isDirty(){ return m_bIsDirty;}

    /**   Only resets bDirty   */
    public void setClean(){ m_bIsDirty = false; }

    /* SET AND GET FUNCTIONS */
    
    public int getReceivedID()
    {
        return m_nReceivedID;
    }
    
    /**
     * Each setter raises the dirty flag unconditionally, even when storing the value already held.
     */
    public void setReceivedID(int nReceivedID)
    {
        m_nReceivedID = nReceivedID;
        m_bIsDirty = true;
    }
    
    public int getRemoteChangeID()
    {
        return m_nRemoteChangeID;
    }
    
    public void setRemoteChangeID(int nRemoteChangeID)
    {
        m_nRemoteChangeID = nRemoteChangeID;
        m_bIsDirty = true;
    }
    
    public int getServerChangeID()
    {
        return m_nServerChangeID;
    }
    
    public void setServerChangeID(int nServerChangeID)
    {
        m_nServerChangeID = nServerChangeID;
        m_bIsDirty = true;
    }
    
    public int getServerID()
    {
        return m_nServerID;
    }
    
    public void setServerID(int nServerID)
    {
        m_nServerID = nServerID;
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
    
    public int getUpdatedDate()
    {
        return m_nUpdatedDate;
    }
    
    public void setUpdatedDate(int nUpdatedDate)
    {
        m_nUpdatedDate = nUpdatedDate;
        m_bIsDirty = true;
    }
    
} /* ReceivedChanges*/
