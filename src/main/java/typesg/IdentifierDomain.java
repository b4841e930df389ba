package typesg;

import java.io.Serializable;

/**
 * Serializable record of an HL7 identifier domain (assigning authority): its ID, namespace ID,
 * universal ID and universal ID type. Setters raise a dirty flag that only setClean lowers;
 * constructors leave it false.
 */
public class IdentifierDomain implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** If the object has changed since it was last marked clean **/
    private boolean m_bIsDirty = false;

    /* MEMBER VARIABLES */
    protected int      m_nIdentifierID;
    protected String   m_strNamespaceID;
    protected String   m_strUniversalID;
    protected String   m_strUniversalIdType;

    /** Default Contructor  */
    public IdentifierDomain()
    {
    }

    /** Copy Constructor; null strings stay null   */
    public IdentifierDomain(IdentifierDomain rhsClass)
    {
        // The dirty flag is not copied, so the copy starts clean.
        m_nIdentifierID = rhsClass.m_nIdentifierID;
        m_strNamespaceID = rhsClass.m_strNamespaceID;
        m_strUniversalID = rhsClass.m_strUniversalID;
        m_strUniversalIdType = rhsClass.m_strUniversalIdType;
    }

    /**
     * The flag is not transient, so serialization carries it along.
     */
    public boolean isDirty(){ return m_bIsDirty;}

    public void setClean(){ m_bIsDirty = false; }

    public int getIdentifierID()
    {
        return m_nIdentifierID;
    }

    public void setIdentifierID(int nIdentifierID)
    {
        m_nIdentifierID = nIdentifierID;
        // Every setter marks the object dirty, even when the new value equals the old one.
        m_bIsDirty = true;
    }

    public String getNamespaceID()
    {
        return m_strNamespaceID;
    }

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

    public String getUniversalIdType()
    {
        return m_strUniversalIdType;
    }

    public void setUniversalIdType(String strUniversalIdType)
    {
        m_strUniversalIdType = strUniversalIdType;
        m_bIsDirty = true;
    }
}
