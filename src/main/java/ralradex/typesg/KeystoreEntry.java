package ralradex.typesg;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Row holder for an alias and raw private key bytes. Every setter raises the dirty flag, which the
 * copy constructor and isEqual ignore.
 */
public class KeystoreEntry implements Serializable {

    private boolean m_bIsDirty = false;

    // Class members retrieved from the database
    protected int m_nEntryID;
    protected String m_strAlias;
    /**
     * The getter and setter share this array by reference, so writes into it bypass the dirty
     * flag. Only the copy constructor clones it.
     */
    protected byte[] m_bytesPrivateKey;


    //
    // Length definitions for class members
    //

    public static final short LEN_Alias = 255;


    //
    // Index definitions for class members
    //

    public static final short IDX_EntryID = 0;
    public static final short IDX_Alias = 1;
    public static final short IDX_PrivateKey = 2;

    public static final short NUM_FIELDS = 3;


    public KeystoreEntry()
    {
        // Constructor does nothing
    }

    /**
     * Constructor: copy members from given class
     * @param keystoreentry existing KeystoreEntry class.
     */
    public KeystoreEntry(KeystoreEntry keystoreentry)
    {
        // Throws NullPointerException if keystoreentry is null. The key bytes are cloned, so the
        // copy owns its own array and starts clean.
        this.m_nEntryID = keystoreentry.m_nEntryID;

        if (keystoreentry.m_strAlias != null)
            this.m_strAlias = new String(keystoreentry.m_strAlias);

        if (keystoreentry.m_bytesPrivateKey != null)
            this.m_bytesPrivateKey = keystoreentry.m_bytesPrivateKey.clone();

    }

    /**
     * Compare instance to another KeystoreEntry
     * @param keystoreentry existing KeystoreEntry class to compare.
     */
    public boolean isEqual(KeystoreEntry keystoreentry)
    {
        if (keystoreentry.m_nEntryID != this.m_nEntryID)
            return false;

        if ((keystoreentry.m_strAlias != null && this.m_strAlias == null)
        || (keystoreentry.m_strAlias == null && this.m_strAlias != null))
            return false;

        if (keystoreentry.m_strAlias != null)
        {
            if (!keystoreentry.m_strAlias.equals(this.m_strAlias))
                return false;
        }

        // Compares contents; two null arrays count as equal.
        if (!Arrays.equals(keystoreentry.m_bytesPrivateKey, this.m_bytesPrivateKey))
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
     * Returns the value of Alias.
     * @return The SQL column as a string.
     */
    public String getAlias() {
        return m_strAlias;
    }

    /**
     * Sets the value of Alias.
     * @param strValue The new value of the SQL column as a string.
     */
    public void setAlias(String strValue) {
        m_strAlias = strValue;
        m_bIsDirty = true;
    }

    /**
     * Returns the value of PrivateKey.
     * @return The SQL column as a byte array.
     */
    public byte[] getPrivateKey() {
        // Returns the stored array itself, not a copy.
        return m_bytesPrivateKey;
    }

    /**
     * Sets the value of PrivateKey.
     * @param bytesValue The new value of the SQL column as a byte array.
     */
    public void setPrivateKey(byte[] bytesValue) {
        // Stores the caller's array without copying, so both share it from then on.
        m_bytesPrivateKey = bytesValue;
        m_bIsDirty = true;
    }


}
