package ralradex.typesg;

import java.io.Serializable;

/**
 * Mutable row holder with an int, a double and a string value column. Every setter raises the
 * dirty flag, which the copy constructor and isEqual ignore.
 */
public class GlobalSetting implements Serializable {

    /**
     * Private but not transient, so it is serialized with the instance. Only setClean lowers it.
     */
    private boolean m_bIsDirty = false;

    // Class members retrieved from the database
    protected int m_nSettingID;
    protected int m_nHistoryID;
    /**
     * Starts at 1, not 0. A fresh instance and any copy of it carry 1 until setStatus is called.
     */
    protected int m_nStatus = 1;
    protected int m_nUpdatedBy;
    protected int m_nUpdatedDate;
    protected int m_nUpdatedTime;
    protected int m_nSKey;
    protected int m_nIntValue;
    protected double m_dDoubleValue;
    protected String m_strStringValue;
    /**
     * LEN_StringValue above (260) is not checked by setStringValue; a longer string is stored as
     * given.
     */
    protected int m_nPersonID;


    //
    // Length definitions for class members
    //

    public static final short LEN_StringValue = 260;


    //
    // Index definitions for class members
    //

    public static final short IDX_SettingID = 0;
    /**
     * Indices run from 0 to 10 in declaration order. A new field needs the next index and a larger
     * NUM_FIELDS.
     */
    public static final short IDX_HistoryID = 1;
    public static final short IDX_Status = 2;
    public static final short IDX_UpdatedBy = 3;
    public static final short IDX_UpdatedDate = 4;
    public static final short IDX_UpdatedTime = 5;
    public static final short IDX_SKey = 6;
    public static final short IDX_IntValue = 7;
    public static final short IDX_DoubleValue = 8;
    public static final short IDX_StringValue = 9;
    public static final short IDX_PersonID = 10;

    /**
     * Equals the last index plus one: 10 + 1 = 11.
     */
    public static final short NUM_FIELDS = 11;


    /**
     * m_nStatus is the only field with a non-zero starting value (1). The string starts as null,
     * and the instance starts clean.
     */
    public GlobalSetting()
    {
        // Constructor does nothing
    }

    /**
     * Constructor: copy members from given class
     * @param globalsetting existing GlobalSetting class.
     */
    public GlobalSetting(GlobalSetting globalsetting)
    {
        // Throws NullPointerException if globalsetting is null. The string is copied only when
        // present, so null stays null. The dirty flag is not copied.
        this.m_nSettingID = globalsetting.m_nSettingID;
        this.m_nHistoryID = globalsetting.m_nHistoryID;
        this.m_nStatus = globalsetting.m_nStatus;
        this.m_nUpdatedBy = globalsetting.m_nUpdatedBy;
        this.m_nUpdatedDate = globalsetting.m_nUpdatedDate;
        this.m_nUpdatedTime = globalsetting.m_nUpdatedTime;

        this.m_nSKey = globalsetting.m_nSKey;
        this.m_nIntValue = globalsetting.m_nIntValue;
        this.m_dDoubleValue = globalsetting.m_dDoubleValue;

        if (globalsetting.m_strStringValue != null)
            this.m_strStringValue = new String(globalsetting.m_strStringValue);

        this.m_nPersonID = globalsetting.m_nPersonID;

    }

    /**
     * Compare instance to another GlobalSetting
     * @param globalsetting existing GlobalSetting class to compare.
     */
    public boolean isEqual(GlobalSetting globalsetting)
    {
        // Throws NullPointerException if globalsetting is null. The dirty flag takes no part in
        // the comparison.
        if (globalsetting.m_nSettingID != this.m_nSettingID)
            return false;

        if (globalsetting.m_nHistoryID != this.m_nHistoryID)
            return false;

        if (globalsetting.m_nStatus != this.m_nStatus)
            return false;

        if (globalsetting.m_nUpdatedBy != this.m_nUpdatedBy)
            return false;

        if (globalsetting.m_nUpdatedDate != this.m_nUpdatedDate)
            return false;

        if (globalsetting.m_nUpdatedTime != this.m_nUpdatedTime)
            return false;


        if (globalsetting.m_nSKey != this.m_nSKey)
            return false;

        if (globalsetting.m_nIntValue != this.m_nIntValue)
            return false;

        // Primitive != on doubles means a NaN value never equals itself, so an instance holding
        // NaN is unequal even to its own copy. 0.0 and -0.0 compare equal.
        if (globalsetting.m_dDoubleValue != this.m_dDoubleValue)
            return false;

        // Exactly one side null means unequal; both null falls through as equal.
        if ((globalsetting.m_strStringValue != null && this.m_strStringValue == null)
        || (globalsetting.m_strStringValue == null && this.m_strStringValue != null))
            return false;

        if (globalsetting.m_strStringValue != null)
        {
            if (!globalsetting.m_strStringValue.equals(this.m_strStringValue))
                return false;
        }

        if (globalsetting.m_nPersonID != this.m_nPersonID)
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
     * Returns the value of SettingID.
     * @return The SQL column as an integer.
     */
    public int getSettingID() {
        return m_nSettingID;
    }

    /**
     * Sets the value of SettingID.
     * @param nValue The new value of the SQL column as an integer.
     */
    public void setSettingID(int nValue) {
        m_nSettingID = nValue;
        m_bIsDirty = true;
    }

    /**
     * Returns the value of HistoryID.
     * @return The SQL column as an integer.
     */
    public int getHistoryID() {
        return m_nHistoryID;
    }

    /**
     * Sets the value of HistoryID.
     * @param nValue The new value of the SQL column as an integer.
     */
    public void setHistoryID(int nValue) {
        m_nHistoryID = nValue;
        m_bIsDirty = true;
    }

    /**
     * Returns the value of Status.
     * @return The SQL column as an integer.
     */
    public int getStatus() {
        return m_nStatus;
    }

    /**
     * Sets the value of Status.
     * @param nValue The new value of the SQL column as an integer.
     */
    public void setStatus(int nValue) {
        m_nStatus = nValue;
        m_bIsDirty = true;
    }

    /**
     * Returns the value of UpdatedBy.
     * @return The SQL column as an integer.
     */
    public int getUpdatedBy() {
        return m_nUpdatedBy;
    }

    /**
     * Sets the value of UpdatedBy.
     * @param nValue The new value of the SQL column as an integer.
     */
    public void setUpdatedBy(int nValue) {
        m_nUpdatedBy = nValue;
        m_bIsDirty = true;
    }

    /**
     * Returns the value of UpdatedDate.
     * @return The SQL column as an integer.
     */
    public int getUpdatedDate() {
        return m_nUpdatedDate;
    }

    /**
     * Sets the value of UpdatedDate.
     * @param nValue The new value of the SQL column as an integer.
     */
    public void setUpdatedDate(int nValue) {
        m_nUpdatedDate = nValue;
        m_bIsDirty = true;
    }

    /**
     * Returns the value of UpdatedTime.
     * @return The SQL column as an integer.
     */
    public int getUpdatedTime() {
        return m_nUpdatedTime;
    }

    /**
     * Sets the value of UpdatedTime.
     * @param nValue The new value of the SQL column as an integer.
     */
    public void setUpdatedTime(int nValue) {
        m_nUpdatedTime = nValue;
        m_bIsDirty = true;
    }


    /**
     * Returns the value of SKey.
     * @return The SQL column as an integer.
     */
    public int getSKey() {
        return m_nSKey;
    }

    /**
     * Sets the value of SKey.
     * @param nValue The new value of the SQL column as an integer.
     */
    public void setSKey(int nValue) {
        m_nSKey = nValue;
        m_bIsDirty = true;
    }

    /**
     * Returns the value of IntValue.
     * @return The SQL column as an integer.
     */
    public int getIntValue() {
        return m_nIntValue;
    }

    /**
     * Sets the value of IntValue.
     * @param nValue The new value of the SQL column as an integer.
     */
    public void setIntValue(int nValue) {
        m_nIntValue = nValue;
        m_bIsDirty = true;
    }

    /**
     * Returns the value of DoubleValue.
     * @return The SQL column as a double.
     */
    public double getDoubleValue() {
        return m_dDoubleValue;
    }

    /**
     * Sets the value of DoubleValue.
     * @param dValue The new value of the SQL column as a double.
     */
    public void setDoubleValue(double dValue) {
        // Any double is accepted, including NaN, which then makes isEqual return false against
        // every instance.
        m_dDoubleValue = dValue;
        m_bIsDirty = true;
    }

    /**
     * Returns the value of StringValue.
     * @return The SQL column as a string.
     */
    public String getStringValue() {
        return m_strStringValue;
    }

    /**
     * Sets the value of StringValue.
     * @param strValue The new value of the SQL column as a string.
     */
    public void setStringValue(String strValue) {
        m_strStringValue = strValue;
        m_bIsDirty = true;
    }


    /**
     * Returns the value of PersonID.
     * @return The SQL column as an integer.
     */
    public int getPersonID() {
        return m_nPersonID;
    }

    /**
     * Sets the value of PersonID.
     * @param nValue The new value of the SQL column as an integer.
     */
    public void setPersonID(int nValue) {
        m_nPersonID = nValue;
        m_bIsDirty = true;
    }

}
