package ralradex.typesg;

import java.io.Serializable;

/**
 * Serializable record with an int number and a String value. Setters raise the dirty flag, only
 * setClean lowers it, and a copy starts clean.
 */
public class ServerParamS implements Serializable
{

    /** If the object has changed since it was last marked clean **/
    private boolean m_bIsDirty = false;

    /* MEMBER VARIABLES */
    protected int      m_nParamNumber;
    protected String   m_strParamValue;

    /**
     * The setter does not check this limit, so longer strings are stored as given.
     */
    public static final short LEN_ParamValue = 260;

    /* INDITECIES */
    public  static final short IDX_ParamNumber                          =  0;
    public  static final short IDX_ParamValue                           =  1;
    public  static final short NUM_FIELDS                               =  2;

    /** Default Contructor  */
    public ServerParamS() 
    {
        /* Intialize all the parameters to default values */
    }

    /** Copy Constructor   */
    public ServerParamS(ServerParamS rhsClass)
    { 
        /** Initialize Member Variables */
        m_nParamNumber                           = rhsClass.m_nParamNumber;

        // A null value stays null. Otherwise the copy gets a distinct, equal String.
        if (rhsClass.m_strParamValue != null)
        {
        	m_strParamValue                          = new String (rhsClass.m_strParamValue);
        }
      
    }

    /** Gets the is equal   */
    public boolean isEqual(ServerParamS rhsClass)
    { 
        if(rhsClass.m_nParamNumber                       != m_nParamNumber) 
        	return false;
      
		// Two nulls match, and null against non-null does not. equals is called only on a non-null
		// value, and rhsClass itself must not be null.
		if(rhsClass.m_strParamValue != null && m_strParamValue == null ||
			rhsClass.m_strParamValue == null && m_strParamValue != null)
		{
			return false;
		}
		else if(rhsClass.m_strParamValue != null &&
				!rhsClass.m_strParamValue.equals(m_strParamValue))
		{
			return false;
		}
      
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
    
    public void setParamNumber(int nParamNumber)
    {
        m_nParamNumber = nParamNumber;
        m_bIsDirty = true;
    }
    
    public String getParamValue()
    {
        return m_strParamValue;
    }
    
    /**
     * Each setter marks the object dirty without comparing against the current value.
     */
    public void setParamValue(String strParamValue)
    {
        m_strParamValue = strParamValue;
        m_bIsDirty = true;
    }
    
} /* ServerParamS*/
