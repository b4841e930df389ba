package ralradex.typesg;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Mutable row holder for one certificate record. Every setter raises the dirty flag, but the copy
 * constructor and isEqual ignore that flag. A copy therefore always starts clean, and two
 * instances that differ only in dirtiness compare equal.
 */
public class Certificate implements Serializable {

    /**
     * Private but not transient, so the flag is carried through serialization. Only the setters
     * raise it and only setClean lowers it.
     */
    private boolean m_bIsDirty = false;

    // Class members retrieved from the database
    protected int m_nCertificateID;
    protected int m_nCertificateType;
    /**
     * Any of these strings may be null. The copy constructor and isEqual both handle null, so a
     * null column survives copying and compares equal to another null.
     */
    protected String m_strCertificateSerial;
    protected String m_strAlgorithmName;
    protected String m_strAlgorithmOid;
    protected String m_strIssuerName;
    protected String m_strSubjectName;
    protected int m_nNotBeforeDate;
    protected int m_nNotBeforeTime;
    protected int m_nNotAfterDate;
    protected int m_nNotAfterTime;
    /**
     * The getter and setter share this array by reference, so writing into it changes this
     * instance without raising the dirty flag. Only the copy constructor takes its own copy.
     */
    protected byte[] m_bytesCertificateData;


    //
    // Length definitions for class members
    //

    public static final short LEN_CertificateSerial = 255;
    /**
     * The LEN limits here, like LEN_CertificateSerial above, are not checked by any setter; a
     * longer string is stored as given.
     */
    public static final short LEN_AlgorithmName = 255;
    public static final short LEN_AlgorithmOid = 255;
    public static final short LEN_IssuerName = 255;
    public static final short LEN_SubjectName = 255;


    //
    // Index definitions for class members
    //

    public static final short IDX_CertificateID = 0;
    /**
     * The IDX values number the fields from 0 to 11 in declaration order with no gaps. A new field
     * needs the next index and a larger NUM_FIELDS.
     */
    public static final short IDX_CertificateType = 1;
    public static final short IDX_CertificateSerial = 2;
    public static final short IDX_AlgorithmName = 3;
    public static final short IDX_AlgorithmOid = 4;
    public static final short IDX_IssuerName = 5;
    public static final short IDX_SubjectName = 6;
    public static final short IDX_NotBeforeDate = 7;
    public static final short IDX_NotBeforeTime = 8;
    public static final short IDX_NotAfterDate = 9;
    public static final short IDX_NotAfterTime = 10;
    public static final short IDX_CertificateData = 11;

    /**
     * Equals the last index plus one: 11 + 1 = 12.
     */
    public static final short NUM_FIELDS = 12;


    /**
     * Leaves every int at 0 and every string and the array at null, and the instance starts clean.
     */
    public Certificate()
    {
        // Constructor does nothing
    }

    /**
     * Constructor: copy members from given class
     * @param certificate existing Certificate class.
     */
    public Certificate(Certificate certificate)
    {
        // Throws NullPointerException if certificate is null. Null members stay null, and the
        // dirty flag is not copied, so the new instance starts clean.
        this.m_nCertificateID = certificate.m_nCertificateID;
        this.m_nCertificateType = certificate.m_nCertificateType;

        if (certificate.m_strCertificateSerial != null)
            this.m_strCertificateSerial = new String(certificate.m_strCertificateSerial);
        if (certificate.m_strAlgorithmName != null)
            this.m_strAlgorithmName = new String(certificate.m_strAlgorithmName);
        if (certificate.m_strAlgorithmOid != null)
            this.m_strAlgorithmOid = new String(certificate.m_strAlgorithmOid);
        if (certificate.m_strIssuerName != null)
            this.m_strIssuerName = new String(certificate.m_strIssuerName);
        if (certificate.m_strSubjectName != null)
            this.m_strSubjectName = new String(certificate.m_strSubjectName);

        this.m_nNotBeforeDate = certificate.m_nNotBeforeDate;
        this.m_nNotBeforeTime = certificate.m_nNotBeforeTime;
        this.m_nNotAfterDate = certificate.m_nNotAfterDate;
        this.m_nNotAfterTime = certificate.m_nNotAfterTime;

        // Cloning gives the copy its own bytes, so later writes into the source array do not reach
        // it.
        if (certificate.m_bytesCertificateData != null)
            this.m_bytesCertificateData = certificate.m_bytesCertificateData.clone();

    }

    /**
     * Compare instance to another Certificate
     * @param certificate existing Certificate class to compare.
     */
    public boolean isEqual(Certificate certificate)
    {
        // Throws NullPointerException if certificate is null. Every column field is compared,
        // including the ID; the dirty flag is not.
        if (certificate.m_nCertificateID != this.m_nCertificateID)
            return false;

        if (certificate.m_nCertificateType != this.m_nCertificateType)
            return false;

        // Exactly one side null means unequal. Both null counts as equal and falls through to the
        // next field.
        if ((certificate.m_strCertificateSerial != null && this.m_strCertificateSerial == null)
        || (certificate.m_strCertificateSerial == null && this.m_strCertificateSerial != null))
            return false;

        // Reaching here means both are null or both are non-null, so equals needs no further null
        // guard.
        if (certificate.m_strCertificateSerial != null)
        {
            if (!certificate.m_strCertificateSerial.equals(this.m_strCertificateSerial))
                return false;
        }

        if ((certificate.m_strAlgorithmName != null && this.m_strAlgorithmName == null)
        || (certificate.m_strAlgorithmName == null && this.m_strAlgorithmName != null))
            return false;

        if (certificate.m_strAlgorithmName != null)
        {
            if (!certificate.m_strAlgorithmName.equals(this.m_strAlgorithmName))
                return false;
        }

        if ((certificate.m_strAlgorithmOid != null && this.m_strAlgorithmOid == null)
        || (certificate.m_strAlgorithmOid == null && this.m_strAlgorithmOid != null))
            return false;

        if (certificate.m_strAlgorithmOid != null)
        {
            if (!certificate.m_strAlgorithmOid.equals(this.m_strAlgorithmOid))
                return false;
        }

        if ((certificate.m_strIssuerName != null && this.m_strIssuerName == null)
        || (certificate.m_strIssuerName == null && this.m_strIssuerName != null))
            return false;

        if (certificate.m_strIssuerName != null)
        {
            if (!certificate.m_strIssuerName.equals(this.m_strIssuerName))
                return false;
        }

        if ((certificate.m_strSubjectName != null && this.m_strSubjectName == null)
        || (certificate.m_strSubjectName == null && this.m_strSubjectName != null))
            return false;

        if (certificate.m_strSubjectName != null)
        {
            if (!certificate.m_strSubjectName.equals(this.m_strSubjectName))
                return false;
        }

        if (certificate.m_nNotBeforeDate != this.m_nNotBeforeDate)
            return false;

        if (certificate.m_nNotBeforeTime != this.m_nNotBeforeTime)
            return false;

        if (certificate.m_nNotAfterDate != this.m_nNotAfterDate)
            return false;

        if (certificate.m_nNotAfterTime != this.m_nNotAfterTime)
            return false;

        // Arrays.equals compares contents and treats two null arrays as equal, so no separate null
        // check is needed.
        if (!Arrays.equals(certificate.m_bytesCertificateData, this.m_bytesCertificateData))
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
        // Only lowers the flag; the field values stay as they were set.
        this.m_bIsDirty = false;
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

    /**
     * Returns the value of CertificateType.
     * @return The SQL column as an integer.
     */
    public int getCertificateType() {
        return m_nCertificateType;
    }

    /**
     * Sets the value of CertificateType.
     * @param nValue The new value of the SQL column as an integer.
     */
    public void setCertificateType(int nValue) {
        m_nCertificateType = nValue;
        m_bIsDirty = true;
    }

    /**
     * Returns the value of CertificateSerial.
     * @return The SQL column as a string.
     */
    public String getCertificateSerial() {
        return m_strCertificateSerial;
    }

    /**
     * Sets the value of CertificateSerial.
     * @param strValue The new value of the SQL column as a string.
     */
    public void setCertificateSerial(String strValue) {
        m_strCertificateSerial = strValue;
        m_bIsDirty = true;
    }

    /**
     * Returns the value of AlgorithmName.
     * @return The SQL column as a string.
     */
    public String getAlgorithmName() {
        return m_strAlgorithmName;
    }

    /**
     * Sets the value of AlgorithmName.
     * @param strValue The new value of the SQL column as a string.
     */
    public void setAlgorithmName(String strValue) {
        m_strAlgorithmName = strValue;
        m_bIsDirty = true;
    }

    /**
     * Returns the value of AlgorithmOid.
     * @return The SQL column as a string.
     */
    public String getAlgorithmOid() {
        return m_strAlgorithmOid;
    }

    /**
     * Sets the value of AlgorithmOid.
     * @param strValue The new value of the SQL column as a string.
     */
    public void setAlgorithmOid(String strValue) {
        m_strAlgorithmOid = strValue;
        m_bIsDirty = true;
    }

    /**
     * Returns the value of IssuerName.
     * @return The SQL column as a string.
     */
    public String getIssuerName() {
        return m_strIssuerName;
    }

    /**
     * Sets the value of IssuerName.
     * @param strValue The new value of the SQL column as a string.
     */
    public void setIssuerName(String strValue) {
        m_strIssuerName = strValue;
        m_bIsDirty = true;
    }

    /**
     * Returns the value of SubjectName.
     * @return The SQL column as a string.
     */
    public String getSubjectName() {
        return m_strSubjectName;
    }

    /**
     * Sets the value of SubjectName.
     * @param strValue The new value of the SQL column as a string.
     */
    public void setSubjectName(String strValue) {
        m_strSubjectName = strValue;
        m_bIsDirty = true;
    }

    /**
     * Returns the value of NotBeforeDate.
     * @return The SQL column as an integer.
     */
    public int getNotBeforeDate() {
        return m_nNotBeforeDate;
    }

    /**
     * Sets the value of NotBeforeDate.
     * @param nValue The new value of the SQL column as an integer.
     */
    public void setNotBeforeDate(int nValue) {
        m_nNotBeforeDate = nValue;
        m_bIsDirty = true;
    }

    /**
     * Returns the value of NotBeforeTime.
     * @return The SQL column as an integer.
     */
    public int getNotBeforeTime() {
        return m_nNotBeforeTime;
    }

    /**
     * Sets the value of NotBeforeTime.
     * @param nValue The new value of the SQL column as an integer.
     */
    public void setNotBeforeTime(int nValue) {
        m_nNotBeforeTime = nValue;
        m_bIsDirty = true;
    }

    /**
     * Returns the value of NotAfterDate.
     * @return The SQL column as an integer.
     */
    public int getNotAfterDate() {
        return m_nNotAfterDate;
    }

    /**
     * Sets the value of NotAfterDate.
     * @param nValue The new value of the SQL column as an integer.
     */
    public void setNotAfterDate(int nValue) {
        m_nNotAfterDate = nValue;
        m_bIsDirty = true;
    }

    /**
     * Returns the value of NotAfterTime.
     * @return The SQL column as an integer.
     */
    public int getNotAfterTime() {
        return m_nNotAfterTime;
    }

    /**
     * Sets the value of NotAfterTime.
     * @param nValue The new value of the SQL column as an integer.
     */
    public void setNotAfterTime(int nValue) {
        m_nNotAfterTime = nValue;
        m_bIsDirty = true;
    }

    /**
     * Returns the value of CertificateData.
     * @return The SQL column as a byte array.
     */
    public byte[] getCertificateData() {
        // Returns the stored array itself, so a caller that modifies it bypasses the dirty flag.
        return m_bytesCertificateData;
    }

    /**
     * Sets the value of CertificateData.
     * @param bytesValue The new value of the SQL column as a byte array.
     */
    public void setCertificateData(byte[] bytesValue) {
        // Stores the caller's array without copying, so the caller and this instance share it from
        // then on.
        m_bytesCertificateData = bytesValue;
        m_bIsDirty = true;
    }


}
