package ralradex.typesg;

import java.io.Serializable;

/**
 * Row holder with three int columns only. Nothing can be null, so copying and comparing are plain
 * field-by-field.
 */
public class IHEActor implements Serializable {

    /**
     * Raised by every setter and lowered only by setClean. The copy constructor and isEqual ignore
     * it.
     */
    private boolean m_bIsDirty = false;

    // Class members retrieved from the database
    protected int m_nActorID;
    protected int m_nReceivingFacilityID;
    protected int m_nType;


    //
    // Index definitions for class members
    //

    public static final short IDX_ActorID = 0;
    /**
     * Indices run from 0 to 2 in declaration order. NUM_FIELDS is the last index plus one: 2 + 1 =
     * 3.
     */
    public static final short IDX_ReceivingFacilityID = 1;
    public static final short IDX_Type = 2;

    public static final short NUM_FIELDS = 3;


    public IHEActor()
    {
        // Constructor does nothing
    }

    /**
     * Constructor: copy members from given class
     * @param iheactor existing IHEActor class.
     */
    public IHEActor(IHEActor iheactor)
    {
        // Throws NullPointerException if iheactor is null. The copy starts clean.
        this.m_nActorID = iheactor.m_nActorID;
        this.m_nReceivingFacilityID = iheactor.m_nReceivingFacilityID;
        this.m_nType = iheactor.m_nType;

    }

    /**
     * Compare instance to another IHEActor
     * @param iheactor existing IHEActor class to compare.
     */
    public boolean isEqual(IHEActor iheactor)
    {
        // Throws NullPointerException if iheactor is null. The dirty flag takes no part in the
        // comparison.
        if (iheactor.m_nActorID != this.m_nActorID)
            return false;

        if (iheactor.m_nReceivingFacilityID != this.m_nReceivingFacilityID)
            return false;

        if (iheactor.m_nType != this.m_nType)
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
     * Returns the value of ReceivingFacilityID.
     * @return The SQL column as an integer.
     */
    public int getReceivingFacilityID() {
        return m_nReceivingFacilityID;
    }

    /**
     * Sets the value of ReceivingFacilityID.
     * @param nValue The new value of the SQL column as an integer.
     */
    public void setReceivingFacilityID(int nValue) {
        m_nReceivingFacilityID = nValue;
        m_bIsDirty = true;
    }

    /**
     * Returns the value of Type.
     * @return The SQL column as an integer.
     */
    public int getType() {
        return m_nType;
    }

    /**
     * Sets the value of Type.
     * @param nValue The new value of the SQL column as an integer.
     */
    public void setType(int nValue) {
        m_nType = nValue;
        m_bIsDirty = true;
    }


}
