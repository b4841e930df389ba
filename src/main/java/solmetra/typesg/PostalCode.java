/*
 * Holds one postal code row of three string columns (code, language ID and city), with a getter
 * and setter for each and a dirty flag that every setter sets and setClean clears. It does not
 * extend SyncObject, so it has no primary key, no change IDs and no content comparison. isEqual
 * compares all three columns with null-aware string checks. LEN_ constants give column lengths of
 * 20, 2 and 50, and IDX_ constants number the columns 0 to 2.
 */
package solmetra.typesg;

public class PostalCode implements java.io.Serializable
{
    //---------------------------------------------------------------------------------------------
    // Database column members
    //---------------------------------------------------------------------------------------------

    protected String m_strPostalCode;

    protected String m_strLanguageID;

    protected String m_strCity;

    //---------------------------------------------------------------------------------------------
    // Member declarations
    //---------------------------------------------------------------------------------------------

    private boolean m_bIsDirty = false;

    //---------------------------------------------------------------------------------------------
    // Public static constants
    //---------------------------------------------------------------------------------------------

    // Field lengths

    public static final short LEN_PostalCode = 20;

    public static final short LEN_LanguageID = 2;

    public static final short LEN_City = 50;

    // Field indices

    public static final short IDX_PostalCode = 0;

    public static final short IDX_LanguageID = 1;

    public static final short IDX_City = 2;

    // Number of fields

    public static final short NUM_FIELDS = 3;

    //---------------------------------------------------------------------------------------------
    // Constructor PostalCode
    //---------------------------------------------------------------------------------------------

    public PostalCode()
    {
    }

    //---------------------------------------------------------------------------------------------
    // Copy constructor PostalCode
    //---------------------------------------------------------------------------------------------

    public PostalCode(PostalCode postalcode)
    {
        // Copy the db field member variables
        if (postalcode.m_strPostalCode != null)
        {
            // Each string is copied only when non-null, so nulls carry over as null. The dirty
            // flag is not copied, so the new object starts clean. A null source throws
            // NullPointerException.
            m_strPostalCode = new String(postalcode.m_strPostalCode);
        }
        if (postalcode.m_strLanguageID != null)
        {
            m_strLanguageID = new String(postalcode.m_strLanguageID);
        }
        if (postalcode.m_strCity != null)
        {
            m_strCity = new String(postalcode.m_strCity);
        }
    }

    //---------------------------------------------------------------------------------------------
    // Public method isEqual
    //---------------------------------------------------------------------------------------------

    public boolean isEqual(PostalCode postalcode)
    {

        // A null argument throws NullPointerException here. Each column gets two checks: the first
        // fails when exactly one side is null, and the second uses equals when the argument's
        // value is non-null, so two nulls match. For example, a city of "A" here and null in the
        // argument fails at the city's first check.
        if (postalcode.m_strPostalCode != null && m_strPostalCode == null
            || postalcode.m_strPostalCode == null && m_strPostalCode != null)
        {
            return false;
        }

        if (postalcode.m_strPostalCode != null
            && !postalcode.m_strPostalCode.equals(m_strPostalCode))
        {
            return false;
        }

        if (postalcode.m_strLanguageID != null && m_strLanguageID == null
            || postalcode.m_strLanguageID == null && m_strLanguageID != null)
        {
            return false;
        }

        if (postalcode.m_strLanguageID != null
            && !postalcode.m_strLanguageID.equals(m_strLanguageID))
        {
            return false;
        }

        if (postalcode.m_strCity != null && m_strCity == null
            || postalcode.m_strCity == null && m_strCity != null)
        {
            return false;
        }

        // The check above makes m_strCity non-null at this point too, so the match is exact and
        // case-sensitive.
        if (postalcode.m_strCity != null && !postalcode.m_strCity.equals(m_strCity))
        {
            return false;
        }

        return true;
    }

    //---------------------------------------------------------------------------------------------
    // Public method isDirty
    //---------------------------------------------------------------------------------------------

    public boolean isDirty()
    {
        // Stays false for a new or copied object until a setter runs.
        return m_bIsDirty;
    }

    //---------------------------------------------------------------------------------------------
    // Public method setClean
    //---------------------------------------------------------------------------------------------

    public void setClean()
    {
        m_bIsDirty = false;
    }

    //---------------------------------------------------------------------------------------------
    // Simplified getters and setters for database columns
    //---------------------------------------------------------------------------------------------

    public String getPostalCode()
    {
        return m_strPostalCode;
    }

    public void setPostalCode(String strPostalCode)
    {
        // Stored as given, with no check against LEN_PostalCode (20). The flag is set even when
        // the value is unchanged.
        m_strPostalCode = strPostalCode;
        m_bIsDirty = true;
    }

    public String getLanguageID()
    {
        return m_strLanguageID;
    }

    public void setLanguageID(String strLanguageID)
    {
        m_strLanguageID = strLanguageID;
        m_bIsDirty = true;
    }

    public String getCity()
    {
        return m_strCity;
    }

    public void setCity(String strCity)
    {
        m_strCity = strCity;
        m_bIsDirty = true;
    }

}
