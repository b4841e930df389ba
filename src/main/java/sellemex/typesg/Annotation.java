/*
 * Holds one annotation record as plain fields, with a dirty flag that every field setter raises
 * and setClean lowers; setOriginalLocalID and setPrimaryKey leave the flag unchanged. The IDX_
 * constants number the 32 data fields from 0 to 31 in the order they are declared, and NUM_FIELDS
 * gives their count, so any code that addresses fields by position depends on that order. Two
 * comparisons are offered. isContentEqual checks 20 fields: the status, both integer and both
 * double coordinate triples, type, number, color, size, text, visibility and subtype. isEqual
 * checks all 32 data fields. The copy constructor duplicates every data field, and getPrimaryKey
 * reads the annotation ID.
 */
package sellemex.typesg;

import java.io.Serializable;

import ralradex.types.SyncObject;

public class Annotation extends SyncObject implements Serializable {

    /**
     * Starts false and becomes true through the field setters; setClean is the only method that
     * sets it back. The copy constructor does not copy it and neither comparison reads it, so a
     * copy of a modified object reports clean.
     */
    private boolean    m_bIsDirty = false;  
	//Annotation::
	protected int      m_nAnnotationID                                        = 0;
	/**
	 * The history, image, parent and view IDs, like the annotation ID above, are checked by
	 * isEqual but skipped by isContentEqual.
	 */
	protected int      m_nHistoryID                                           = 0;
	protected int      m_nImageID                                             = 0;
	protected int      m_nParentID                                            = 0;
	protected int      m_nViewID                                              = 0;
	/**
	 * Defaults to 1, while every other numeric field defaults to 0, so a new Annotation carries
	 * status 1 until setStatus is called; both comparisons check it.
	 */
	protected int      m_nStatus                                              = 1;
	/**
	 * The updated-by, date and time values are stored as plain ints and only isEqual checks them,
	 * so changing just these never makes isContentEqual return false.
	 */
	protected int      m_nUpdatedBy                                           = 0;
	protected int      m_nUpdatedDate                                         = 0;
	protected int      m_nUpdatedTime                                         = 0;
	/**
	 * X1/Y1/Z1 and X2/Y2/Z2 form two integer triples, and m_dDx1 through m_dDz2 below form two
	 * double triples; both comparisons check all twelve values.
	 */
	protected int      m_nX1                                                  = 0;
	protected int      m_nY1                                                  = 0;
	protected int      m_nZ1                                                  = 0;
	protected int      m_nX2                                                  = 0;
	protected int      m_nY2                                                  = 0;
	protected int      m_nZ2                                                  = 0;
	protected int      m_nAnnotationType                                      = 0;
	protected int      m_nAnnotationNumber                                    = 0;
	protected int      m_nAnnotationColor                                     = 0;
	protected int      m_nAnnotationSize                                      = 0;
	/**
	 * The only reference field; it starts null, and the setter stores whatever it is given,
	 * including null.
	 */
	protected String   m_strAnnotationText;                                     
	protected int      m_nVisibility                                          = 0;
	protected double   m_dDx1                                                 = 0;
	protected double   m_dDy1                                                 = 0;
	protected double   m_dDz1                                                 = 0;
	protected double   m_dDx2                                                 = 0;
	protected double   m_dDy2                                                 = 0;
	protected double   m_dDz2                                                 = 0;
	/**
	 * This ID and the three that follow are checked only by isEqual, not by isContentEqual.
	 * AnnotationVertex, by contrast, does count its surface overlay ID as content.
	 */
	protected int      m_nSurfaceOverlayID                                    = 0;
	protected int      m_nLocalChangeID                                       = 0;
	protected int      m_nMasterChangeID                                      = 0;
	protected int      m_nOriginalLocalID                                     = 0;
	/**
	 * Index 31, the last data field. Both comparisons check it, so a new field would also need its
	 * own IDX_ constant, a larger NUM_FIELDS and lines in the copy constructor and comparisons.
	 */
	protected int      m_nAnnotationSubType                                   = 0;
	
	/**
	 * Nothing in this class checks the text against this length; setAnnotationText and the copy
	 * constructor accept strings of any length.
	 */
	public final static short LEN_AnnotationText                              =      200;
	// indexes
	public final static short IDX_AnnotationID                                =        0;
	/**
	 * Each index equals its field's position in the declaration order above, starting from
	 * m_nAnnotationID at 0, so the constants and the field list must be changed together.
	 */
	public final static short IDX_HistoryID                                   =        1;
	public final static short IDX_ImageID                                     =        2;
	public final static short IDX_ParentID                                    =        3;
	public final static short IDX_ViewID                                      =        4;
	public final static short IDX_Status                                      =        5;
	public final static short IDX_UpdatedBy                                   =        6;
	public final static short IDX_UpdatedDate                                 =        7;
	public final static short IDX_UpdatedTime                                 =        8;
	public final static short IDX_X1                                          =        9;
	public final static short IDX_Y1                                          =       10;
	public final static short IDX_Z1                                          =       11;
	public final static short IDX_X2                                          =       12;
	public final static short IDX_Y2                                          =       13;
	public final static short IDX_Z2                                          =       14;
	public final static short IDX_AnnotationType                              =       15;
	public final static short IDX_AnnotationNumber                            =       16;
	public final static short IDX_AnnotationColor                             =       17;
	public final static short IDX_AnnotationSize                              =       18;
	public final static short IDX_AnnotationText                              =       19;
	public final static short IDX_Visibility                                  =       20;
	public final static short IDX_Dx1                                         =       21;
	public final static short IDX_Dy1                                         =       22;
	public final static short IDX_Dz1                                         =       23;
	public final static short IDX_Dx2                                         =       24;
	public final static short IDX_Dy2                                         =       25;
	public final static short IDX_Dz2                                         =       26;
	public final static short IDX_SurfaceOverlayID                            =       27;
	public final static short IDX_LocalChangeID                               =       28;
	public final static short IDX_MasterChangeID                              =       29;
	public final static short IDX_OriginalLocalID                             =       30;
	public final static short IDX_AnnotationSubType                           =       31;
	/**
	 * One more than the highest index, IDX_AnnotationSubType at 31; it counts the 32 data fields
	 * and leaves out the dirty flag.
	 */
	public final static short NUM_FIELDS                                      =       32;

	
	
	/**
	* Creates an Annotation object.
	*/
	public Annotation (){
	}
		
	/**
	 * Copies Annotation object.
	 */
	public Annotation(Annotation entity){

		// Copies the data fields one by one. The entity must not be null, or this first access
		// throws NullPointerException.
		m_nAnnotationID                                               	 = entity.m_nAnnotationID                   ;
		m_nHistoryID                                                  	 = entity.m_nHistoryID                      ;
		m_nImageID                                                    	 = entity.m_nImageID                        ;
		m_nParentID                                                   	 = entity.m_nParentID                       ;
		m_nViewID                                                     	 = entity.m_nViewID                         ;
		m_nStatus                                                  		 = entity.m_nStatus                         ;
		m_nUpdatedBy                                                  	 = entity.m_nUpdatedBy                      ;
		m_nUpdatedDate                                                	 = entity.m_nUpdatedDate                    ;
		m_nUpdatedTime                                                	 = entity.m_nUpdatedTime                    ;
		m_nX1                                                         	 = entity.m_nX1                             ;
		m_nY1                                                         	 = entity.m_nY1                             ;
		m_nZ1                                                         	 = entity.m_nZ1                             ;
		m_nX2                                                         	 = entity.m_nX2                             ;
		m_nY2                                                         	 = entity.m_nY2                             ;
		m_nZ2                                                         	 = entity.m_nZ2                             ;
		m_nAnnotationType                                             	 = entity.m_nAnnotationType                 ;
		m_nAnnotationNumber                                           	 = entity.m_nAnnotationNumber               ;
		m_nAnnotationColor                                            	 = entity.m_nAnnotationColor                ;
		m_nAnnotationSize                                             	 = entity.m_nAnnotationSize                 ;
		// new String gives the copy its own String instance. When the source text is null the
		// assignment is skipped, and the field keeps its default null, so null passes through the
		// copy unchanged.
		if( entity.m_strAnnotationText != null) m_strAnnotationText   	 = new String(entity.m_strAnnotationText);
		
		m_nVisibility                                                 	 = entity.m_nVisibility                     ;
		m_dDx1                                                        	 = entity.m_dDx1                            ;
		m_dDy1                                                        	 = entity.m_dDy1                            ;
		m_dDz1                                                        	 = entity.m_dDz1                            ;
		m_dDx2                                                        	 = entity.m_dDx2                            ;
		m_dDy2                                                        	 = entity.m_dDy2                            ;
		m_dDz2                                                        	 = entity.m_dDz2                            ;
		m_nSurfaceOverlayID                                           	 = entity.m_nSurfaceOverlayID               ;
		m_nLocalChangeID                                              	 = entity.m_nLocalChangeID                  ;
		m_nMasterChangeID                                             	 = entity.m_nMasterChangeID                 ;
		m_nOriginalLocalID                                             	 = entity.m_nOriginalLocalID                ;
		m_nAnnotationSubType                                             = entity.m_nAnnotationSubType              ;		
		
	}
	
    /**
    * Compares content
    */
    public boolean isContentEqual(SyncObject entity) {

        Annotation other = null;

        // instanceof is false for null, so a null argument returns false here instead of throwing;
        // a subclass instance passes the check.
        if (!(entity instanceof Annotation)) {
            return false;
        } else {
            other = (Annotation)entity;
        }

        // Only content fields are compared from here on, with identifier, update and change fields
        // left out. Two records with the same content but different IDs therefore return true.
        if (other.m_nStatus                                       != m_nStatus                 ) return false;
		if (other.m_nX1                                           != m_nX1                     ) return false;
		if (other.m_nY1                                           != m_nY1                     ) return false;
		if (other.m_nZ1                                           != m_nZ1                     ) return false;
		if (other.m_nX2                                           != m_nX2                     ) return false;
		if (other.m_nY2                                           != m_nY2                     ) return false;
		if (other.m_nZ2                                           != m_nZ2                     ) return false;
		if (other.m_nAnnotationType                               != m_nAnnotationType         ) return false;
		if (other.m_nAnnotationNumber                             != m_nAnnotationNumber       ) return false;
		if (other.m_nAnnotationColor                              != m_nAnnotationColor        ) return false;
		if (other.m_nAnnotationSize                               != m_nAnnotationSize         ) return false;

        // if exactly one of the texts is null the items are not equal, otherwise compare them
        if (other.m_strAnnotationText                             != null && m_strAnnotationText == null) return false;
        // Trace: when both texts are null, both null checks pass and the equals call is skipped.
        // With other "A" and this null, the line above returns false. With both "A", equals
        // passes. With "A" against "a", equals fails because it is case-sensitive.
        if (other.m_strAnnotationText                             == null && m_strAnnotationText != null) return false;
		// When other's text is non-null, the two checks above guarantee this text is non-null too,
		// so equals always receives a real string.
		if (other.m_strAnnotationText                             != null && !other.m_strAnnotationText.equals(m_strAnnotationText)) return false;
		if (other.m_nVisibility                                   != m_nVisibility             ) return false;
		// Doubles are compared with !=, so a NaN in either object makes the method return false,
		// even against an exact copy, while 0.0 and -0.0 count as equal.
		if (other.m_dDx1                                          != m_dDx1                    ) return false;
		if (other.m_dDy1                                          != m_dDy1                    ) return false;
		if (other.m_dDz1                                          != m_dDz1                    ) return false;
		if (other.m_dDx2                                          != m_dDx2                    ) return false;
		if (other.m_dDy2                                          != m_dDy2                    ) return false;
		if (other.m_dDz2                                          != m_dDz2                    ) return false;
	    // The last content check; reaching the return means all 20 compared values matched.
	    if (other.m_nAnnotationSubType                           != m_nAnnotationSubType     ) return false;
        return true;
    }

    /**
	* Compares all fields of two objects.
	*/
    public boolean isEqual(Annotation entity) {

        // Checks all 32 data fields in declaration order and stops at the first mismatch. The
        // entity must be non-null, or this first access throws NullPointerException. Unlike
        // isContentEqual, it takes an Annotation directly.
        if (entity.m_nAnnotationID                                      != m_nAnnotationID            ) return false;
		if (entity.m_nHistoryID                                         != m_nHistoryID               ) return false;
		if (entity.m_nImageID                                           != m_nImageID                 ) return false;
		if (entity.m_nParentID                                          != m_nParentID                ) return false;
		if (entity.m_nViewID                                            != m_nViewID                  ) return false;
		if (entity.m_nStatus                                            != m_nStatus                  ) return false;
		if (entity.m_nUpdatedBy                                         != m_nUpdatedBy               ) return false;
		if (entity.m_nUpdatedDate                                       != m_nUpdatedDate	          ) return false;
		if (entity.m_nUpdatedTime                                       != m_nUpdatedTime             ) return false;
		if (entity.m_nX1                                                != m_nX1                      ) return false;
		if (entity.m_nY1                                                != m_nY1                      ) return false;
		if (entity.m_nZ1                                                != m_nZ1                      ) return false;
		if (entity.m_nX2                                                != m_nX2                      ) return false;
		if (entity.m_nY2                                                != m_nY2                      ) return false;
		if (entity.m_nZ2                                                != m_nZ2                      ) return false;
		if (entity.m_nAnnotationType                                    != m_nAnnotationType          ) return false;
		if (entity.m_nAnnotationNumber                                  != m_nAnnotationNumber        ) return false;
		if (entity.m_nAnnotationColor                                   != m_nAnnotationColor         ) return false;
		if (entity.m_nAnnotationSize                                    != m_nAnnotationSize          ) return false;

        // if exactly one of the texts is null the items are not equal, otherwise compare them
        if (entity.m_strAnnotationText                                  != null && m_strAnnotationText == null) return false;
        // As in isContentEqual, two null texts pass, and equals is reached only when both texts
        // are non-null.
        if (entity.m_strAnnotationText                                  == null && m_strAnnotationText != null) return false;
		if (entity.m_strAnnotationText                                  != null && !entity.m_strAnnotationText.equals(m_strAnnotationText)) return false;
		if (entity.m_nVisibility                                        != m_nVisibility              ) return false;
		// The same != comparison of doubles applies here, so a NaN coordinate makes an object
		// unequal even to a copy made with the copy constructor.
		if (entity.m_dDx1                                               != m_dDx1                     ) return false;
		if (entity.m_dDy1                                               != m_dDy1                     ) return false;
		if (entity.m_dDz1                                               != m_dDz1                     ) return false;
		if (entity.m_dDx2                                               != m_dDx2                     ) return false;
		if (entity.m_dDy2                                               != m_dDy2                     ) return false;
		if (entity.m_dDz2                                               != m_dDz2                     ) return false;
		// The surface overlay, local change, master change and original local IDs are four of the
		// twelve fields that isEqual checks and isContentEqual does not.
		if (entity.m_nSurfaceOverlayID                                  != m_nSurfaceOverlayID        ) return false;
		if (entity.m_nLocalChangeID                                     != m_nLocalChangeID           ) return false;
		if (entity.m_nMasterChangeID                                    != m_nMasterChangeID          ) return false;
		if (entity.m_nOriginalLocalID                                    != m_nOriginalLocalID		 ) return false;
		if (entity.m_nAnnotationSubType                                  != m_nAnnotationSubType		 ) return false;
        return true;
    }

    /*
        Gets/Sets
    */
    public boolean isDirty() {
        // True if any marking setter has run since construction or the last setClean call.
        return m_bIsDirty;
    }

    /**
     * Only resets the flag; the field values stay as they are.
     */
    public void setClean() {
        m_bIsDirty = false;
    }

    public int getAnnotationID() {
        return m_nAnnotationID;
    }

    /**
     * Writes the same field as setPrimaryKey, but this method also marks the object dirty.
     */
    public void setAnnotationID(int nAnnotationID) {
        m_nAnnotationID = nAnnotationID;
        m_bIsDirty = true;
    }

    public int getHistoryID() {
        return m_nHistoryID;
    }

    public void setHistoryID(int nHistoryID) {
        m_nHistoryID = nHistoryID;
        m_bIsDirty = true;
    }

    public int getImageID() {
        return m_nImageID;
    }

    public void setImageID(int nImageID) {
        m_nImageID = nImageID;
        m_bIsDirty = true;
    }

    public int getParentID() {
        return m_nParentID;
    }

    public void setParentID(int nParentID) {
        m_nParentID = nParentID;
        m_bIsDirty = true;
    }

    public int getViewID() {
        return m_nViewID;
    }

    public void setViewID(int nViewID) {
        m_nViewID = nViewID;
        m_bIsDirty = true;
    }

    public int getStatus() {
        return m_nStatus;
    }

    /**
     * Like the other marking setters, it raises the flag even when the new value equals the old
     * one, so isDirty reports that a setter was called, not that a value changed.
     */
    public void setStatus(int nStatus) {
        m_nStatus = nStatus;
        m_bIsDirty = true;
    }

    public int getUpdatedBy() {
        return m_nUpdatedBy;
    }

    public void setUpdatedBy(int nUpdatedBy) {
        m_nUpdatedBy = nUpdatedBy;
        m_bIsDirty = true;
    }

    public int getUpdatedDate() {
        return m_nUpdatedDate;
    }

    public void setUpdatedDate(int nUpdatedDate) {
        m_nUpdatedDate = nUpdatedDate;
        m_bIsDirty = true;
    }

    public int getUpdatedTime() {
        return m_nUpdatedTime;
    }

    public void setUpdatedTime(int nUpdatedTime) {
        m_nUpdatedTime = nUpdatedTime;
        m_bIsDirty = true;
    }

    public int getX1() {
        return m_nX1;
    }

    public void setX1(int nX1) {
        m_nX1 = nX1;
        m_bIsDirty = true;
    }

    public int getY1() {
        return m_nY1;
    }

    public void setY1(int nY1) {
        m_nY1 = nY1;
        m_bIsDirty = true;
    }

    public int getZ1() {
        return m_nZ1;
    }

    public void setZ1(int nZ1) {
        m_nZ1 = nZ1;
        m_bIsDirty = true;
    }

    public int getX2() {
        return m_nX2;
    }

    public void setX2(int nX2) {
        m_nX2 = nX2;
        m_bIsDirty = true;
    }

    public int getY2() {
        return m_nY2;
    }

    public void setY2(int nY2) {
        m_nY2 = nY2;
        m_bIsDirty = true;
    }

    public int getZ2() {
        return m_nZ2;
    }

    public void setZ2(int nZ2) {
        m_nZ2 = nZ2;
        m_bIsDirty = true;
    }

    public int getAnnotationType() {
        return m_nAnnotationType;
    }

    public void setAnnotationType(int nAnnotationType) {
        m_nAnnotationType = nAnnotationType;
        m_bIsDirty = true;
    }

    public int getAnnotationNumber() {
        return m_nAnnotationNumber;
    }

    public void setAnnotationNumber(int nAnnotationNumber) {
        m_nAnnotationNumber = nAnnotationNumber;
        m_bIsDirty = true;
    }

    public int getAnnotationColor() {
        return m_nAnnotationColor;
    }

    public void setAnnotationColor(int nAnnotationColor) {
        m_nAnnotationColor = nAnnotationColor;
        m_bIsDirty = true;
    }

    public int getAnnotationSize() {
        return m_nAnnotationSize;
    }

    public void setAnnotationSize(int nAnnotationSize) {
        m_nAnnotationSize = nAnnotationSize;
        m_bIsDirty = true;
    }

    public String getAnnotationText() {
        return m_strAnnotationText;
    }

    /**
     * Stores the reference as given, so null clears the text and a string of any length is
     * accepted.
     */
    public void setAnnotationText(String strAnnotationText) {
        m_strAnnotationText = strAnnotationText;
        m_bIsDirty = true;
    }

    public int getVisibility() {
        return m_nVisibility;
    }

    public void setVisibility(int nVisibility) {
        m_nVisibility = nVisibility;
        m_bIsDirty = true;
    }

    public double getDx1() {
        return m_dDx1;
    }

    public void setDx1(double dDx1) {
        m_dDx1 = dDx1;
        m_bIsDirty = true;
    }

    public double getDy1() {
        return m_dDy1;
    }

    public void setDy1(double dDy1) {
        m_dDy1 = dDy1;
        m_bIsDirty = true;
    }

    public double getDz1() {
        return m_dDz1;
    }

    public void setDz1(double dDz1) {
        m_dDz1 = dDz1;
        m_bIsDirty = true;
    }

    public double getDx2() {
        return m_dDx2;
    }

    public void setDx2(double dDx2) {
        m_dDx2 = dDx2;
        m_bIsDirty = true;
    }

    public double getDy2() {
        return m_dDy2;
    }

    public void setDy2(double dDy2) {
        m_dDy2 = dDy2;
        m_bIsDirty = true;
    }

    public double getDz2() {
        return m_dDz2;
    }

    public void setDz2(double dDz2) {
        m_dDz2 = dDz2;
        m_bIsDirty = true;
    }

    public int getSurfaceOverlayID() {
        return m_nSurfaceOverlayID;
    }

    public void setSurfaceOverlayID(int nSurfaceOverlayID) {
        m_nSurfaceOverlayID = nSurfaceOverlayID;
        m_bIsDirty = true;
    }

    public int getLocalChangeID() {
        return m_nLocalChangeID;
    }

    public void setLocalChangeID(int nLocalChangeID) {
        m_nLocalChangeID = nLocalChangeID;
        m_bIsDirty = true;
    }

    public int getMasterChangeID() {
        return m_nMasterChangeID;
    }

    public void setMasterChangeID(int nMasterChangeID) {
        m_nMasterChangeID = nMasterChangeID;
        m_bIsDirty = true;
    }
    
    public int getAnnotationSubType() {
        return m_nAnnotationSubType;
    }

    public void setAnnotationSubType(int nAnnotationSubType) {
        m_nAnnotationSubType = nAnnotationSubType;
        m_bIsDirty = true;
    }
    
    public int getOriginalLocalID (){
    	return m_nOriginalLocalID;
    }
    
    /**
     * Unlike the other field setters, this one leaves the dirty flag alone, so after calling only
     * this, isDirty still returns false.
     */
    public void setOriginalLocalID(int id ){
    	m_nOriginalLocalID = id;
    }
    
    /**
     * Returns m_nAnnotationID, the same value as getAnnotationID, so the annotation ID serves as
     * the primary key.
     */
    public int getPrimaryKey(){
    	return m_nAnnotationID;
    }
    
    /**
     * Writes m_nAnnotationID without marking the object dirty; setAnnotationID writes the same
     * field and does raise the flag.
     */
    public void setPrimaryKey(int id){
    	m_nAnnotationID = id;
    }
    	
}
