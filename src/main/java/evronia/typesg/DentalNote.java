package evronia.typesg;

import java.io.Serializable;

import ralradex.types.SyncObject;

/**
 *
 * Intraoral and extraoral note DB table class for Romexis Daenet database.
 * 
 */
public class DentalNote extends SyncObject implements Serializable {

  /**
   * Indicates whether this object has local changes or not. When any of the values of this class is changed, this flag is set to true
   */
  private boolean m_bIsDirty = false;

  /* Members */
  protected int m_nNoteID;
  protected int m_nSessionID;
  protected int m_nHistoryID;
  /**
   * New notes start with status 1. The copy constructor and setStatus replace it.
   */
  protected int m_nStatus = 1;
  protected int m_nUpdatedBy;
  protected int m_nUpdatedDate;
  protected int m_nUpdatedTime;
  protected int m_nRecordedBy;
  protected int m_nRecordDate;
  protected int m_nRecordTime;
  protected int m_nApprovalStatus;
  protected int m_nActionID;
  protected int m_nPlanID;
  protected int m_nNoteGroupID;
  protected int m_nLocalChangeID;
  protected int m_nMasterChangeID;
  protected int m_nOriginalLocalID;

  /* Field indices */
  public static final short IDX_NoteID = 0;
  /**
   * Indices count up from 0 in member order. Adding a member needs the next index and a larger
   * NUM_FIELDS.
   */
  public static final short IDX_SessionID = 1;
  public static final short IDX_HistoryID = 2;
  public static final short IDX_Status = 3;
  public static final short IDX_UpdatedBy = 4;
  public static final short IDX_UpdatedDate = 5;
  public static final short IDX_UpdatedTime = 6;
  public static final short IDX_RecordedBy = 7;
  public static final short IDX_RecordDate = 8;
  public static final short IDX_RecordTime = 9;
  public static final short IDX_ApprovalStatus = 10;
  public static final short IDX_ActionID = 11;
  public static final short IDX_PlanID = 12;
  public static final short IDX_NoteGroupID = 13;
  public static final short IDX_LocalChangeID = 14;
  public static final short IDX_MasterChangeID = 15;
  public static final short IDX_OriginalLocalID = 16;

  /* Number of fields */
  public static final short NUM_FIELDS = 17;

  /**
   * Tells if the content of the item is equal with the requested DentalNote object.
   *
   * @param rhs DentalNote item to be compared against this DentalNote object
   * @return True if this item and the DentalNote object have the same content values.
   */
  @Override
  public boolean isContentEqual(SyncObject rhs) {
      // A null or any other class gives false. Only content fields are compared. IDs, session,
      // history, update stamps and sync counters are left out, so the same note held under
      // different IDs still compares equal.
      if ( ! (rhs instanceof DentalNote)) return false;
      DentalNote dentalnote = (DentalNote) rhs;

      if (dentalnote.m_nStatus != m_nStatus) return false;
      if (dentalnote.m_nRecordedBy != m_nRecordedBy) return false;
      if (dentalnote.m_nRecordDate != m_nRecordDate) return false;
      if (dentalnote.m_nRecordTime != m_nRecordTime) return false;
      if (dentalnote.m_nApprovalStatus != m_nApprovalStatus) return false;
      if (dentalnote.m_nActionID != m_nActionID) return false;
      if (dentalnote.m_nPlanID != m_nPlanID) return false;
      if (dentalnote.m_nNoteGroupID != m_nNoteGroupID) return false;
      return true;
  }

  public boolean isEqual(DentalNote dentalnote) {
  	// Compares every member except the dirty flag. The argument must not be null.
  	if (dentalnote.m_nNoteID != m_nNoteID) return false;
  	if (dentalnote.m_nSessionID != m_nSessionID) return false;
  	if (dentalnote.m_nHistoryID != m_nHistoryID) return false;
  	if (dentalnote.m_nStatus != m_nStatus) return false;
  	if (dentalnote.m_nUpdatedBy != m_nUpdatedBy) return false;
  	if (dentalnote.m_nUpdatedDate != m_nUpdatedDate) return false;
  	if (dentalnote.m_nUpdatedTime != m_nUpdatedTime) return false;
  	if (dentalnote.m_nRecordedBy != m_nRecordedBy) return false;
  	if (dentalnote.m_nRecordDate != m_nRecordDate) return false;
  	if (dentalnote.m_nRecordTime != m_nRecordTime) return false;
  	if (dentalnote.m_nApprovalStatus != m_nApprovalStatus) return false;
  	if (dentalnote.m_nActionID != m_nActionID) return false;
  	if (dentalnote.m_nPlanID != m_nPlanID) return false;
  	if (dentalnote.m_nNoteGroupID != m_nNoteGroupID) return false;
  	if (dentalnote.m_nLocalChangeID != m_nLocalChangeID) return false;
  	if (dentalnote.m_nMasterChangeID != m_nMasterChangeID) return false;
  	if (dentalnote.m_nOriginalLocalID != m_nOriginalLocalID) return false;
  	return true;
  }

  /**
   * Constructor 1.
   * Creates DentalNote object without assigning any values to its members
   */
   public DentalNote() {
   }

    /**
     * Constructor 2.
     * @param dentalnote DentalNote object
     */
    public DentalNote(DentalNote dentalnote) {
        // Every member is copied, but the dirty flag keeps its initial false, so the copy starts
        // clean.
        m_nNoteID = dentalnote.m_nNoteID;
        m_nSessionID = dentalnote.m_nSessionID;
        m_nHistoryID = dentalnote.m_nHistoryID;
        m_nStatus = dentalnote.m_nStatus;
        m_nUpdatedBy = dentalnote.m_nUpdatedBy;
        m_nUpdatedDate = dentalnote.m_nUpdatedDate;
        m_nUpdatedTime = dentalnote.m_nUpdatedTime;
        m_nRecordedBy = dentalnote.m_nRecordedBy;
        m_nRecordDate = dentalnote.m_nRecordDate;
        m_nRecordTime = dentalnote.m_nRecordTime;
        m_nApprovalStatus = dentalnote.m_nApprovalStatus;
        m_nActionID = dentalnote.m_nActionID;
        m_nPlanID = dentalnote.m_nPlanID;
        m_nNoteGroupID = dentalnote.m_nNoteGroupID;
        m_nLocalChangeID = dentalnote.m_nLocalChangeID;
        m_nMasterChangeID = dentalnote.m_nMasterChangeID;
        m_nOriginalLocalID = dentalnote.m_nOriginalLocalID;
    }

    /**
     * Check if dirty or not
     * @return True if dirty
     */
    @Override
    public boolean isDirty() {
        // The flag is raised by setters and lowered only by setClean.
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
     * Get NoteID
     * @return NoteID
     */
    public int getNoteID() {
        return m_nNoteID;
    }

    /**
     * Set NoteID
     * @param nNoteID NoteID
     */
    public void setNoteID(int nNoteID) {
        m_nNoteID = nNoteID;
        // Each setter marks the object dirty, even when the new value equals the old one.
        m_bIsDirty = true;
    }

    /**
     *   Get SessionID of referenced DentalSession object
     * @return SessionID
     */
    public int getSessionID() {
        return m_nSessionID;
    }

    /**
      * Set SessionID of referenced DentalSession object
     * @param nSessionID SessionID
     */
    public void setSessionID(int nSessionID) {
        m_nSessionID = nSessionID;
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
       * Get UserID who updated the referenced data row
       * @return UserID
       */
    public int getUpdatedBy() {
        return m_nUpdatedBy;
    }

    /**
       * Set UserID who updated the referenced data row
      * @param nUpdatedBy UserID
      */
    public void setUpdatedBy(int nUpdatedBy) {
        m_nUpdatedBy = nUpdatedBy;
        m_bIsDirty = true;
    }

    /**
      * Get last date updated, imediatelly after a change
      * @return Last date updated (integer format: 20100412)
      */
    public int getUpdatedDate() {
        // The yyyymmdd form keeps numeric order equal to date order: 20100412 is less than
        // 20100830. Compare the date first and the time only on equal dates.
        return m_nUpdatedDate;
    }

    /**
       * Set last date updated, imediatelly after a change
       * @param nUpdatedDate Date (integer format: 20100412)
     */
    public void setUpdatedDate(int nUpdatedDate) {
        m_nUpdatedDate = nUpdatedDate;
        m_bIsDirty = true;
    }

    /**
       * Get last time updated, imediatelly after a change
       * @return Time (integer format: 213826 for 21:38:26)
       */
    public int getUpdatedTime() {
        return m_nUpdatedTime;
    }

    /**
       * Set last time updated, imediatelly after a change
       * @param nUpdatedTime Time (integer format: 213826 for 21:38:26)
     */
    public void setUpdatedTime(int nUpdatedTime) {
        m_nUpdatedTime = nUpdatedTime;
        m_bIsDirty = true;
    }

    /**
           * Get User ID - Who recorded this note
          * @return UserID - Who recorded this note
          */
    public int getRecordedBy() {
        return m_nRecordedBy;
    }

    /**
       * Set User ID to indicate who recorded this note
      * @param nRecordedBy User ID
      */
    public void setRecordedBy(int nRecordedBy) {
        m_nRecordedBy = nRecordedBy;
        m_bIsDirty = true;
    }

    /**
       * Get Date when this note has been recorded
       * @return RecordedDate (int format: 20100830)
       */
    public int getRecordDate() {
        return m_nRecordDate;
    }

    /**
       * Set Date when this note has been recorded
       * @param nRecordDate RecordedDate (int format: 20100830)
      */
    public void setRecordDate(int nRecordDate) {
        m_nRecordDate = nRecordDate;
        m_bIsDirty = true;
    }

    /**
       * Get Time when this note has been recorded
       * @return RecordedTime (int format: 144153 for 14:41:53)
       */
    public int getRecordTime() {
        return m_nRecordTime;
    }

    /**
       * Set Time when this note has been recorded
       * @param nRecordTime RecordedTime (int format: 144153 for 14:41:53)
      */
    public void setRecordTime(int nRecordTime) {
        m_nRecordTime = nRecordTime;
        m_bIsDirty = true;
    }

    /**
           * Get Approval status for the note
         * @return ApprovalStatus
           */
    public int getApprovalStatus() {
        return m_nApprovalStatus;
    }

    /**
               * Set Approval status for the note
              * @param nApprovalStatus ApprovalStatus
              */
    public void setApprovalStatus(int nApprovalStatus) {
        m_nApprovalStatus = nApprovalStatus;
        m_bIsDirty = true;
    }

    /**
               * Get Intended action (treatment type) for the session depending on this note
             * @return ActionID
               */
    public int getActionID() {
        return m_nActionID;
    }

    /**
                   * Set Intended action (treatment type) for the session depending on this note
                  * @param nActionID ActionID
                  */
    public void setActionID(int nActionID) {
        m_nActionID = nActionID;
        m_bIsDirty = true;
    }

    /**
               * Get Referenced DentalPlan object
             * @return PlanID
               */
    public int getPlanID() {
        return m_nPlanID;
    }

    /**
                   * Set Referenced DentalPlan object
                  * @param nPlanID PlanID
                  */
    public void setPlanID(int nPlanID) {
        m_nPlanID = nPlanID;
        m_bIsDirty = true;
    }

    /**
               * Get Related notes which were recorded in the same planning-session are grouped by applying the same identifier (GroupID)
             * @return GroupID
               */
    public int getNoteGroupID() {
        return m_nNoteGroupID;
    }

    /**
                   * Set Related notes which were recorded in the same planning-session are grouped by applying the same identifier (GroupID)
                  * @param nNoteGroupID GroupID
                  */
    public void setNoteGroupID(int nNoteGroupID) {
        m_nNoteGroupID = nNoteGroupID;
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
        // The primary key is the same field that getNoteID returns.
        return m_nNoteID;
    }

    /**
   * Set Primary key
   * @param id Primary key
   */
    @Override
    public void setPrimaryKey(int id) {
        // Writes NoteID without marking the object dirty, whereas setNoteID does mark it.
        m_nNoteID = id;
    }

}
