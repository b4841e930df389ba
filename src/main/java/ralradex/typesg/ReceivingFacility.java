/*
 * Holds one receiving-facility record: an int ID plus two strings, a namespace ID and a universal
 * ID, with get/set pairs, a copy constructor, a null-aware isEqual, and a dirty flag that every
 * setter raises and only setClean lowers. IDX_ numbers the three fields in declaration order and
 * NUM_FIELDS is 3.
 */
package ralradex.typesg;

import java.io.Serializable;

public class ReceivingFacility implements Serializable
{

    /** If the object has changed since it was last marked clean **/
    private boolean m_bIsDirty = false;

    /* MEMBER VARIABLES */
    protected int      m_nReceivingFacilityID;
    protected String   m_strNamespaceID;
    protected String   m_strUniversalID;

    /**
     * Both strings share a size of 255; the setters store longer values without checking.
     */
    public static final short LEN_NamespaceID = 255;
    public static final short LEN_UniversalID = 255;

    /* INDITECIES */
    public  static final short IDX_ReceivingFacilityID                  =  0;
    public  static final short IDX_NamespaceID                          =  1;
    public  static final short IDX_UniversalID                          =  2;
    public  static final short NUM_FIELDS                               =  3;

    /** Default Contructor  */
    public ReceivingFacility() 
    {
        /* Intialize all the parameters to default values */
    }

    /** Copy Constructor   */
    public ReceivingFacility(ReceivingFacility rhsClass)
    { 
        /** Initialize Member Variables */
        m_nReceivingFacilityID                   = rhsClass.m_nReceivingFacilityID;

        // Null strings stay null in the copy, non-null ones become new Strings with the same
        // characters, and the dirty flag is not copied, so the copy starts clean.
        if (rhsClass.m_strNamespaceID != null)
        {
        	m_strNamespaceID                         = new String (rhsClass.m_strNamespaceID);
        }
        
        if (rhsClass.m_strUniversalID != null)
        {
        	m_strUniversalID                         = new String (rhsClass.m_strUniversalID);
        }
      
    }

    /** Gets the is equal   */
    public boolean isEqual(ReceivingFacility rhsClass)
    { 
        // A null rhsClass throws NullPointerException at this first access; the dirty flag is
        // never compared.
        if(rhsClass.m_nReceivingFacilityID               != m_nReceivingFacilityID) 
        	return false;
      
		// Null on exactly one side gives false, both non-null goes to equals, both null passes on;
		// null and null match, null and "A" do not.
		if(rhsClass.m_strNamespaceID != null && m_strNamespaceID == null ||
			rhsClass.m_strNamespaceID == null && m_strNamespaceID != null)
		{
			return false;
		}
		else if(rhsClass.m_strNamespaceID != null &&
				!rhsClass.m_strNamespaceID.equals(m_strNamespaceID))
		{
			return false;
		}
      
		if(rhsClass.m_strUniversalID != null && m_strUniversalID == null ||
			rhsClass.m_strUniversalID == null && m_strUniversalID != null)
		{
			return false;
		}
		else if(rhsClass.m_strUniversalID != null &&
				!rhsClass.m_strUniversalID.equals(m_strUniversalID))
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
    
    public int getReceivingFacilityID()
    {
        return m_nReceivingFacilityID;
    }
    
    public void setReceivingFacilityID(int nReceivingFacilityID)
    {
        m_nReceivingFacilityID = nReceivingFacilityID;
        m_bIsDirty = true;
    }
    
    public String getNamespaceID()
    {
        return m_strNamespaceID;
    }
    
    /**
     * Stores the reference as given, null included, and sets the dirty flag even when unchanged.
     */
    public void setNamespaceID(String strNamespaceID)
    {
        m_strNamespaceID = strNamespaceID;
        m_bIsDirty = true;
    }
    
    public String getUniversalID()
    {
        return m_strUniversalID;
    }
    
    public void setUniversalID(String strUniversalID)
    {
        m_strUniversalID = strUniversalID;
        m_bIsDirty = true;
    }
    
} /* ReceivingFacility*/
