package evronia.typesg;

import java.io.Serializable;

import ralradex.types.SyncObject;

/**
 *
 * Properties of intraoral and extraoral note DB table class for Romexis Daenet database.
 * 
 */
public class DentalNoteAttr extends SyncObject implements Serializable {

  /**
   * Indicates whether this object has local changes or not. When any of the values of this class is changed, this flag is set to true
   */
  private boolean m_bIsDirty = false;

  /* Members */
  protected int m_nAttrID;
  protected int m_nHistoryID;
  /**
   * New attributes start with status 1. The copy constructor and setStatus replace it.
   */
  protected int m_nStatus = 1;
  protected int m_nNoteID;
  protected int m_nAttrType;
  protected int m_nIntValue;
  protected double m_dDoubleValue;
  /**
   * The value may be null or empty. The comparisons below treat those two as different.
   */
  protected String m_strStringValue;
  protected int m_nLocalChangeID;
  protected int m_nMasterChangeID;
  protected int m_nOriginalLocalID;

  /* String length constants */
  public static final short LEN_StringValue = 260;

  /* Field indices */
  public static final short IDX_AttrID = 0;
  /**
   * Indices count up from 0 in member order. Adding a member needs the next index and a larger
   * NUM_FIELDS.
   */
  public static final short IDX_HistoryID = 1;
  public static final short IDX_Status = 2;
  public static final short IDX_NoteID = 3;
  public static final short IDX_AttrType = 4;
  public static final short IDX_IntValue = 5;
  public static final short IDX_DoubleValue = 6;
  public static final short IDX_StringValue = 7;
  public static final short IDX_LocalChangeID = 8;
  public static final short IDX_MasterChangeID = 9;
  public static final short IDX_OriginalLocalID = 10;

  /* Number of fields */
  public static final short NUM_FIELDS = 11;

  /**
   * Tells if the content of the item is equal with the requested DentalNoteAttr object.
   *
   * @param rhs DentalNoteAttr item to be compared against this DentalNoteAttr object
   * @return True if this item and the DentalNoteAttr object have the same content values
   */
  @Override
  public boolean isContentEqual(SyncObject rhs) {
      // A null or any other class gives false. The attribute ID, history ID, note ID and sync
      // counters are not compared, so only the type and the values decide.
      if ( !(rhs instanceof DentalNoteAttr)) return false;
      DentalNoteAttr dentalnoteattr = (DentalNoteAttr) rhs;

      if (dentalnoteattr.m_nStatus != m_nStatus) return false;
      if (dentalnoteattr.m_nAttrType != m_nAttrType) return false;
      if (dentalnoteattr.m_nIntValue != m_nIntValue) return false;
      // A plain double comparison: NaN never equals itself here, and 0.0 equals -0.0.
      if (dentalnoteattr.m_dDoubleValue != m_dDoubleValue) return false;

      // m_strStringValue may be null or have an empty string or a value
      if ((dentalnoteattr.m_strStringValue != null) && (m_strStringValue == null)) return false;
      // Together with the check above, this rejects the case where exactly one side is null. When
      // both are null, the code falls through as equal.
      if ((dentalnoteattr.m_strStringValue == null) && (m_strStringValue != null)) return false;
      if (dentalnoteattr.m_strStringValue != null) {
          // Case-sensitive comparison, and an empty string does not match null.
          if (!dentalnoteattr.m_strStringValue.equals(m_strStringValue)) return false;
      }
      return true;
  }

  public boolean isEqual(DentalNoteAttr dentalnoteattr) {
  	// Compares every member except the dirty flag. The argument must not be null.
  	if (dentalnoteattr.m_nAttrID != m_nAttrID) return false;
  	if (dentalnoteattr.m_nHistoryID != m_nHistoryID) return false;
  	if (dentalnoteattr.m_nStatus != m_nStatus) return false;
  	if (dentalnoteattr.m_nNoteID != m_nNoteID) return false;
  	if (dentalnoteattr.m_nAttrType != m_nAttrType) return false;
  	if (dentalnoteattr.m_nIntValue != m_nIntValue) return false;
  	if (dentalnoteattr.m_dDoubleValue != m_dDoubleValue) return false;
      // m_strStringValue may be null or have an empty string or a value
      if ((dentalnoteattr.m_strStringValue != null) && (m_strStringValue == null)) return false;
      if ((dentalnoteattr.m_strStringValue == null) && (m_strStringValue != null)) return false;
      if (dentalnoteattr.m_strStringValue != null) {
          if (!dentalnoteattr.m_strStringValue.equals(m_strStringValue)) return false;
      }
  	if (dentalnoteattr.m_nLocalChangeID != m_nLocalChangeID) return false;
  	if (dentalnoteattr.m_nMasterChangeID != m_nMasterChangeID) return false;
  	if (dentalnoteattr.m_nOriginalLocalID != m_nOriginalLocalID) return false;
  	return true;
  }

  /**
   * Constructor 1.
   * Creates DentalNoteAttr object without assigning any values to its members
   */
   public DentalNoteAttr() {
   }

    /**
     * Constructor 2.
     * @param dentalnoteattr DentalNoteAttr object
     */
    public DentalNoteAttr(DentalNoteAttr dentalnoteattr) {
        // Every member is copied, but the dirty flag keeps its initial false, so the copy starts
        // clean.
        m_nAttrID = dentalnoteattr.m_nAttrID;
        m_nHistoryID = dentalnoteattr.m_nHistoryID;
        m_nStatus = dentalnoteattr.m_nStatus;
        m_nNoteID = dentalnoteattr.m_nNoteID;
        m_nAttrType = dentalnoteattr.m_nAttrType;
        m_nIntValue = dentalnoteattr.m_nIntValue;
        m_dDoubleValue = dentalnoteattr.m_dDoubleValue;
        // A null value stays null. Otherwise the copy holds a separate String object with the same
        // characters.
        if (dentalnoteattr.m_strStringValue != null) {
            m_strStringValue = new String(dentalnoteattr.m_strStringValue);
        }
        m_nLocalChangeID = dentalnoteattr.m_nLocalChangeID;
        m_nMasterChangeID = dentalnoteattr.m_nMasterChangeID;
        m_nOriginalLocalID = dentalnoteattr.m_nOriginalLocalID;
    }

    /**
     * Check if dirty or not
     * @return True if dirty
     */
    @Override
    public boolean isDirty() {
        return m_bIsDirty;
    }

    /**
     * Sets dirty flag to false
     */
    @Override
    public void setClean() {
        m_bIsDirty = false;
    }

    /**
     * Get AttrID
     * @return AttrID
     */
    public int getAttrID() {
        return m_nAttrID;
    }

    /**
     * Set AttrID
     * @param nAttrID AttrID
     */
    public void setAttrID(int nAttrID) {
        m_nAttrID = nAttrID;
        m_bIsDirty = true;
    }

    /**
   * Get referenced history object ID (MedicalHistory.MHID, PerioHistory.PeriohistID, EndoHistory.EndoHistID, ..)
      * @return History ID
      */
    @Override
    public int getHistoryID() {
        return m_nHistoryID;
    }

    /**
      * Set History ID
      * @param nHistoryID History ID (MedicalHistory.MHID, PerioHistory.PeriohistID, EndoHistory.EndoHistID, ..)
      */
    @Override
    public void setHistoryID(int nHistoryID) {
        m_nHistoryID = nHistoryID;
        m_bIsDirty = true;
    }

    /**
     * Get record status
     * @return Record status
     */
    @Override
    public int getStatus() {
        return m_nStatus;
    }

    /**
      * Set record status
      * @param nStatus Record status
      */
    @Override
    public void setStatus(int nStatus) {
        m_nStatus = nStatus;
        m_bIsDirty = true;
    }

    /**
           * Get referenced DentalNote object
         * @return NoteID
           */
    public int getNoteID() {
        return m_nNoteID;
    }

    /**
               * Set referenced DentalNote object
              * @param nNoteID NoteID
              */
    public void setNoteID(int nNoteID) {
        m_nNoteID = nNoteID;
        m_bIsDirty = true;
    }

    /**
               * Get marginal cylindric or palatal cylindric
             * @return AttrType
               */
    public int getAttrType() {
        return m_nAttrType;
    }

    /**
                   * Set marginal cylindric or palatal cylindric
                  * @param nAttrType AttrType
                  */
    public void setAttrType(int nAttrType) {
        m_nAttrType = nAttrType;
        m_bIsDirty = true;
    }

    /**
               * Get e.g. 5 [2D/3D]. Ignored for DirtyStatus 2
             * @return IntValue
               */
    public int getIntValue() {
        return m_nIntValue;
    }

    /**
                   * Set e.g. 5 [2D/3D]. Ignored for DirtyStatus 2
                  * @param nIntValue IntValue
                  */
    public void setIntValue(int nIntValue) {
        m_nIntValue = nIntValue;
        m_bIsDirty = true;
    }

    /**
               * Get e.g. 1.431
             * @return DoubleValue
               */
    public double getDoubleValue() {
        return m_dDoubleValue;
    }

    /**
                   * Set e.g. 1.431
                  * @param dDoubleValue DoubleValue
                  */
    public void setDoubleValue(double dDoubleValue) {
        m_dDoubleValue = dDoubleValue;
        m_bIsDirty = true;
    }

    /**
               * Get If the AttrValue type is string
             * @return StringValue
               */
    public String getStringValue() {
        return m_strStringValue;
    }

    /**
                   * Set If the AttrValue type is string
                  * @param strStringValue StringValue
                  */
    public void setStringValue(String strStringValue) {
        // Stores the value as given, null included. Nothing here trims it to LEN_StringValue.
        m_strStringValue = strStringValue;
        m_bIsDirty = true;
    }

    /**
   * Get value to keep track of local changes when sending them to the cloud. i.e. when a new row --> Incremental Counter, update --> Negative Counter, no change, --> 0.
      * @return Local Change ID
      */
    @Override
    public int getLocalChangeID() {
        return m_nLocalChangeID;
    }

    /**
      * Set value to keep track of local changes when sending them to the cloud. i.e. when a new row --> Incremental Counter, update --> Negative Counter, no change, --> 0.
      * @param nLocalChangeID Local Change ID
      */
    @Override
    public void setLocalChangeID(int nLocalChangeID) {
        m_nLocalChangeID = nLocalChangeID;
        m_bIsDirty = true;
    }

    /**
   * Get value to keep track of remote changes when receiving them from the cloud, set by the remote existing database
   * @return Master Change ID
   */
    @Override
   public int getMasterChangeID() {
    return m_nMasterChangeID;
  }

    /**
    * Set value to keep track of remote changes when receiving them from the cloud, set by the remote existing database
      * @param nMasterChangeID Master Change ID
      */
    @Override
   public void setMasterChangeID(int nMasterChangeID) {
    m_nMasterChangeID = nMasterChangeID;
    m_bIsDirty = true;
  }

    /**
   * For database sync purpose. Stores ID in local database when inserted to remote database.
   * @return Original ID in local database
   */
    @Override
    public int getOriginalLocalID() {
        return m_nOriginalLocalID;
    }

    /**
   * For database sync purpose. Stores ID in local database when inserted to remote database.
   * @param id Original ID in local database
   */
    @Override
    public void setOriginalLocalID(int id) {
      // Unlike the other setters, this leaves the dirty flag as it was.
      m_nOriginalLocalID = id;
    }

    /**
   * Get Primary key
   * @return Primary key
   */
    @Override
    public int getPrimaryKey() {
        // The primary key is the same field that getAttrID returns.
        return m_nAttrID;
    }

    /**
   * Set Primary key
   * @param id Primary key
   */
    @Override
    public void setPrimaryKey(int id) {
        // Writes AttrID without marking the object dirty, whereas setAttrID does mark it.
        m_nAttrID = id;
    }

}
