package ralradex.typesg;

import java.io.Serializable;

/**
 * Row holder with an int and a string value column. Every setter raises the dirty flag, which the
 * copy constructor and isEqual both ignore.
 */
public class IHEActorAttr implements Serializable {

    private boolean m_bIsDirty = false;

    // Class members retrieved from the database
    protected int m_nAttrID;
    protected int m_nActorID;
    protected int m_nAttrType;
    protected int m_nIntValue;
    /**
     * May be null. LEN_StringValue (255) is not checked by setStringValue, so a longer string is
     * stored as given.
     */
    protected String m_strStringValue;


    //
    // Length definitions for class members
    //

    public static final short LEN_StringValue = 255;


    //
    // Index definitions for class members
    //

    public static final short IDX_AttrID = 0;
    /**
     * Indices run from 0 to 4 in declaration order. NUM_FIELDS is the last index plus one: 4 + 1 =
     * 5.
     */
    public static final short IDX_ActorID = 1;
    public static final short IDX_AttrType = 2;
    public static final short IDX_IntValue = 3;
    public static final short IDX_StringValue = 4;

    public static final short NUM_FIELDS = 5;


    public IHEActorAttr()
    {
        // Constructor does nothing
    }

    /**
     * Constructor: copy members from given class
     * @param iheactorattr existing IHEActorAttr class.
     */
    public IHEActorAttr(IHEActorAttr iheactorattr)
    {
        // Throws NullPointerException if iheactorattr is null. The string is copied only when
        // present, and the copy starts clean.
        this.m_nAttrID = iheactorattr.m_nAttrID;
        this.m_nActorID = iheactorattr.m_nActorID;
        this.m_nAttrType = iheactorattr.m_nAttrType;
        this.m_nIntValue = iheactorattr.m_nIntValue;

        if (iheactorattr.m_strStringValue != null)
            this.m_strStringValue = new String(iheactorattr.m_strStringValue);

    }

    /**
     * Compare instance to another IHEActorAttr
     * @param iheactorattr existing IHEActorAttr class to compare.
     */
    public boolean isEqual(IHEActorAttr iheactorattr)
    {
        // Throws NullPointerException if iheactorattr is null. The dirty flag takes no part in the
        // comparison.
        if (iheactorattr.m_nAttrID != this.m_nAttrID)
            return false;

        if (iheactorattr.m_nActorID != this.m_nActorID)
            return false;

        if (iheactorattr.m_nAttrType != this.m_nAttrType)
            return false;

        if (iheactorattr.m_nIntValue != this.m_nIntValue)
            return false;

        // Exactly one side null means unequal; both null falls through as equal.
        if ((iheactorattr.m_strStringValue != null && this.m_strStringValue == null)
        || (iheactorattr.m_strStringValue == null && this.m_strStringValue != null))
            return false;

        if (iheactorattr.m_strStringValue != null)
        {
            if (!iheactorattr.m_strStringValue.equals(this.m_strStringValue))
                return false;
        }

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
     * Returns the value of AttrID.
     * @return The SQL column as an integer.
     */
    public int getAttrID() {
        return m_nAttrID;
    }

    /**
     * Sets the value of AttrID.
     * @param nValue The new value of the SQL column as an integer.
     */
    public void setAttrID(int nValue) {
        m_nAttrID = nValue;
        m_bIsDirty = true;
    }

    /**
     * Returns the value of ActorID.
     * @return The SQL column as an integer.
     */
    public int getActorID() {
        return m_nActorID;
    }

    /**
     * Sets the value of ActorID.
     * @param nValue The new value of the SQL column as an integer.
     */
    public void setActorID(int nValue) {
        m_nActorID = nValue;
        m_bIsDirty = true;
    }

    /**
     * Returns the value of AttrType.
     * @return The SQL column as an integer.
     */
    public int getAttrType() {
        return m_nAttrType;
    }

    /**
     * Sets the value of AttrType.
     * @param nValue The new value of the SQL column as an integer.
     */
    public void setAttrType(int nValue) {
        m_nAttrType = nValue;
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


}
