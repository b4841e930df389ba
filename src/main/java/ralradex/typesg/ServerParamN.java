package ralradex.typesg;

import java.io.Serializable;

/**
 * Two int fields, copied by value. Setters raise the dirty flag, only setClean lowers it, and it
 * is not copied.
 */
public class ServerParamN implements Serializable
{

    /** If the object has changed since it was last marked clean **/
    private boolean m_bIsDirty = false;

    /* MEMBER VARIABLES */
    protected int      m_nParamNumber;
    protected int      m_nParamValue;

    /* INDITECIES */
    public  static final short IDX_ParamNumber                          =  0;
    public  static final short IDX_ParamValue                           =  1;
    /**
     * Indices follow field order, and NUM_FIELDS is one past the last, 2 here.
     */
    public  static final short NUM_FIELDS                               =  2;

    /** Default Contructor  */
    public ServerParamN() 
    {
        /* Intialize all the parameters to default values */
    }

    /** Copy Constructor   */
    public ServerParamN(ServerParamN rhsClass)
    { 
        /** Initialize Member Variables */
        m_nParamNumber                           = rhsClass.m_nParamNumber;
        m_nParamValue                            = rhsClass.m_nParamValue;

    }

    /** Gets the is equal   */
    public boolean isEqual(ServerParamN rhsClass)
    { 
        // Both ints must match, and the dirty flag is ignored. rhsClass must not be null.
        if(rhsClass.m_nParamNumber                       != m_nParamNumber) 
        	return false;
        if(rhsClass.m_nParamValue                        != m_nParamValue) 
        	return false;

        return true; 
    }

    /**  Set automatically igves signal if dirty */
    public boolean isDirty(){ return m_bIsDirty;}

    /**   Only resets bDirty   */
    public void setClean(){ m_bIsDirty = false; }

    /* SET AND GET FUNCTIONS */
    
    public int getParamNumber()
    {
        return m_nParamNumber;
    }
    
    /**
     * Each setter flags the object dirty even when the value is unchanged.
     */
    public void setParamNumber(int nParamNumber)
    {
        m_nParamNumber = nParamNumber;
        m_bIsDirty = true;
    }
    
    public int getParamValue()
    {
        return m_nParamValue;
    }
    
    public void setParamValue(int nParamValue)
    {
        m_nParamValue = nParamValue;
        m_bIsDirty = true;
    }
    
} /* ServerParamN*/
