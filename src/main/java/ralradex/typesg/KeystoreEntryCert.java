package ralradex.typesg;

import java.io.Serializable;

/**
 * Row holder with two int columns, EntryID and CertificateID. Nothing can be null. Every setter
 * raises the dirty flag.
 */
public class KeystoreEntryCert implements Serializable {

    private boolean m_bIsDirty = false;

    // Class members retrieved from the database
    protected int m_nEntryID;
    protected int m_nCertificateID;


    //
    // Index definitions for class members
    //

    public static final short IDX_EntryID = 0;
    /**
     * Indices run from 0 to 1. NUM_FIELDS is the last index plus one: 1 + 1 = 2.
     */
    public static final short IDX_CertificateID = 1;

    public static final short NUM_FIELDS = 2;


    public KeystoreEntryCert()
    {
        // Constructor does nothing
    }

    /**
     * Constructor: copy members from given class
     * @param keystoreentrycert existing KeystoreEntryCert class.
     */
    public KeystoreEntryCert(KeystoreEntryCert keystoreentrycert)
    {
        // Throws NullPointerException if keystoreentrycert is null. The copy starts clean.
        this.m_nEntryID = keystoreentrycert.m_nEntryID;
        this.m_nCertificateID = keystoreentrycert.m_nCertificateID;

    }

    /**
     * Compare instance to another KeystoreEntryCert
     * @param keystoreentrycert existing KeystoreEntryCert class to compare.
     */
    public boolean isEqual(KeystoreEntryCert keystoreentrycert)
    {
        // Throws NullPointerException if keystoreentrycert is null. Only the two columns are
        // compared, not the dirty flag.
        if (keystoreentrycert.m_nEntryID != this.m_nEntryID)
            return false;

        if (keystoreentrycert.m_nCertificateID != this.m_nCertificateID)
            return false;


        return true;
    }



    /**
     * Indicates whether this instance is 'dirty' (i.e., changed).
     * @return true if member data has been changed; false if not.
     */
    public boolean isDirty()
    {
        return this.m_bIsDirty;
    }

    /**
     * Sets dirty flag of the class to false.
     */
    public void setClean()
    {
        this.m_bIsDirty = false;
    }

    /**
     * Returns the value of EntryID.
     * @return The SQL column as an integer.
     */
    public int getEntryID() {
        return m_nEntryID;
    }

    /**
     * Sets the value of EntryID.
     * @param nValue The new value of the SQL column as an integer.
     */
    public void setEntryID(int nValue) {
        m_nEntryID = nValue;
        m_bIsDirty = true;
    }

    /**
     * Returns the value of CertificateID.
     * @return The SQL column as an integer.
     */
    public int getCertificateID() {
        return m_nCertificateID;
    }

    /**
     * Sets the value of CertificateID.
     * @param nValue The new value of the SQL column as an integer.
     */
    public void setCertificateID(int nValue) {
        m_nCertificateID = nValue;
        m_bIsDirty = true;
    }


}
