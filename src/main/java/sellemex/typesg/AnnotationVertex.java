/*
 * Holds one vertex record, which carries an annotation ID, as plain fields with a dirty flag.
 * Every field setter raises the flag except setOriginalLocalID, setPrimaryKey also leaves it
 * alone, and setClean lowers it. The IDX_ constants number the 13 data fields from 0 to 12 in
 * declaration order, and NUM_FIELDS gives their count. isContentEqual compares the integer and
 * double coordinates, the vertex type and the surface overlay ID. isEqual compares all 13 fields,
 * and the copy constructor duplicates all 13 while the new object starts clean.
 */
package sellemex.typesg;

import java.io.Serializable;

import ralradex.types.SyncObject;

public class AnnotationVertex extends SyncObject implements Serializable {

    /**
     * Starts false. The copy constructor does not copy it, and neither comparison reads it.
     */
    private boolean    m_bIsDirty = false;  
	//AnnotationVertex::
	protected int      m_nVertexID                                        = 0;
	/**
	 * The vertex and annotation IDs are checked only by isEqual, so vertices of different
	 * annotations can still be equal in content.
	 */
	protected int      m_nAnnotationID                                    = 0;
	protected int      m_nX                                               = 0;
	protected int      m_nY                                               = 0;
	protected int      m_nZ                                               = 0;
	protected int      m_nVertexType                                      = 0;
	protected double   m_dDx                                              = 0;
	protected double   m_dDy                                              = 0;
	protected double   m_dDz                                              = 0;
	protected int      m_nSurfaceOverlayID                                = 0;
	protected int      m_nLocalChangeID                                   = 0;
	protected int      m_nMasterChangeID                                  = 0;
	/**
	 * Field 12, the last one; its setter is the only field setter that does not raise the dirty
	 * flag.
	 */
	protected int	   m_nOriginalLocalID								  = 0;
	
	
	// indexes
	public final static short IDX_VertexID                                =        0;
	/**
	 * Each index matches its field's position in the declaration order above, starting from
	 * m_nVertexID at 0.
	 */
	public final static short IDX_AnnotationID                            =        1;
	public final static short IDX_X                                       =        2;
	public final static short IDX_Y                                       =        3;
	public final static short IDX_Z                                       =        4;
	public final static short IDX_VertexType                              =        5;
	public final static short IDX_Dx                                      =        6;
	public final static short IDX_Dy                                      =        7;
	public final static short IDX_Dz                                      =        8;
	public final static short IDX_SurfaceOverlayID                        =        9;
	public final static short IDX_LocalChangeID                           =       10;
	public final static short IDX_MasterChangeID                          =       11;
	public final static short IDX_OriginalLocalID                         =       12;
	

	

	/**
	 * Counts the 13 data fields at indexes 0 through 12; the dirty flag has no index.
	 */
	public final static short NUM_FIELDS                                  =       13;

	
	/**
	* Creates an AnnotationVertex object.
	*/
	public AnnotationVertex (){
	}
	
	/**
	 * Copies all 13 data fields from entity, which must not be null. Every field is a primitive,
	 * so the copy shares no state with the source.
	 */
	public AnnotationVertex(AnnotationVertex entity){
	
	 m_nVertexID                                        = 		  entity.m_nVertexID			; 
	 m_nAnnotationID                                    = 		  entity.m_nAnnotationID			; 
	 m_nX                                               = 		  entity.m_nX					; 
	 m_nY                                               = 		  entity.m_nY					; 
	 m_nZ                                               = 		  entity.m_nZ					; 
	 m_nVertexType                                      = 		  entity.m_nVertexType			; 
	 m_dDx                                              = 		  entity.m_dDx					; 
	 m_dDy                                              = 		  entity.m_dDy					; 
	 m_dDz                                              = 		  entity.m_dDz					; 
     m_nSurfaceOverlayID                                = 		  entity.m_nSurfaceOverlayID	; 
	 m_nLocalChangeID                                   = 		  entity.m_nLocalChangeID		; 
	 m_nMasterChangeID                                  = 		  entity.m_nMasterChangeID		; 
	 m_nOriginalLocalID                                  = 		  entity.m_nOriginalLocalID		; 

	}
	
   /**
   * Compares content
   */
   public boolean isContentEqual(SyncObject entity) {

       AnnotationVertex other = null;

       // instanceof is false for null, so a null argument returns false instead of throwing.
       if (!(entity instanceof AnnotationVertex)) {
           return false;
       } else {
           other = (AnnotationVertex)entity;
       }

       // Only the three integer coordinates, the vertex type, the three doubles and the surface
       // overlay ID are compared. The vertex, annotation, change and original local IDs are
       // ignored.
       if (other.m_nX                                               != m_nX         ) return false;
		if (other.m_nY                                               != m_nY         ) return false;
		if (other.m_nZ                                               != m_nZ         ) return false;
		if (other.m_nVertexType                                      != m_nVertexType) return false;
		// Doubles are compared with !=, so a NaN in either object gives false, and 0.0 equals
		// -0.0.
		if (other.m_dDx                                              != m_dDx        ) return false;
		if (other.m_dDy                                              != m_dDy        ) return false;
		if (other.m_dDz                                              != m_dDz        ) return false;
		// Unlike Annotation.isContentEqual, this comparison counts the surface overlay ID as
		// content.
		if (other.m_nSurfaceOverlayID                                != m_nSurfaceOverlayID        ) return false;
       return true;
   }

    /**
	* Compares all fields of two objects.
	*/
    public boolean isEqual(AnnotationVertex entity) {

        // Compares all 13 fields in declaration order and returns false at the first difference.
        // The entity must be non-null, or this access throws NullPointerException.
        if (entity.m_nVertexID                                         	 !=      m_nVertexID                                        ) return false;
		if (entity.m_nAnnotationID                                       !=      m_nAnnotationID                                    ) return false;
		if (entity.m_nX                                                  !=      m_nX                                               ) return false;
		if (entity.m_nY                                                  !=      m_nY                                               ) return false;
		if (entity.m_nZ                                                  !=      m_nZ                                               ) return false;
		if (entity.m_nVertexType                                         !=      m_nVertexType                                      ) return false;
		if (entity.m_dDx                                                 !=      m_dDx                                              ) return false;
		if (entity.m_dDy                                                 !=      m_dDy                                              ) return false;
		if (entity.m_dDz                                                 !=      m_dDz                                              ) return false;
		if (entity.m_nSurfaceOverlayID                                   !=      m_nSurfaceOverlayID                                ) return false;
		if (entity.m_nLocalChangeID                                      !=      m_nLocalChangeID                                   ) return false;
		if (entity.m_nMasterChangeID                                     !=      m_nMasterChangeID                                  ) return false;
		if (entity.m_nOriginalLocalID                                      !=      m_nOriginalLocalID                                  ) return false;
		
		

        return true;
    }
    

	/*
     Gets/Sets
	*/
    public boolean isDirty() {
        // True if a marking setter has run since construction or the last setClean call.
        return m_bIsDirty;
    }

    public void setClean() {
        m_bIsDirty = false;
    }
    public int getVertexID() {
        return m_nVertexID;
    }

    /**
     * Raises the flag even when the value is unchanged, as all the marking setters do.
     */
    public void setVertexID(int nVertexID) {
        m_nVertexID = nVertexID;
        m_bIsDirty = true;
    }

    public int getAnnotationID() {
        return m_nAnnotationID;
    }

    public void setAnnotationID(int nAnnotationID) {
        m_nAnnotationID = nAnnotationID;
        m_bIsDirty = true;
    }

    public int getX() {
        return m_nX;
    }

    public void setX(int nX) {
        m_nX = nX;
        m_bIsDirty = true;
    }

    public int getY() {
        return m_nY;
    }

    public void setY(int nY) {
        m_nY = nY;
        m_bIsDirty = true;
    }
    public int getZ() {
        return m_nZ;
    }

    public void setZ(int nZ) {
        m_nZ = nZ;
        m_bIsDirty = true;
    }
    public int getVertexType() {
        return m_nVertexType;
    }

    public void setVertexType(int nVertexType) {
        m_nVertexType = nVertexType;
        m_bIsDirty = true;
    }
    public double getDx() {
        return m_dDx;
    }

    public void setDx(double dDx) {
        m_dDx = dDx;
        m_bIsDirty = true;
    }
    public double getDy() {
        return m_dDy;
    }

    public void setDy(double dDy) {
        m_dDy = dDy;
        m_bIsDirty = true;
    }
    public double getDz() {
        return m_dDz;
    }

    public void setDz(double dDz) {
        m_dDz = dDz;
        m_bIsDirty = true;
    }
    
    public int getSurfaceOverlayID() {
        return m_nSurfaceOverlayID;
    }

    public void setSurfaceOverlayID(int nSurfaceOverlayID) {
        m_nSurfaceOverlayID = nSurfaceOverlayID;
        m_bIsDirty = true;
    }

    /**
     Gets/Sets
    */
    public int getLocalChangeID() {
    	return m_nLocalChangeID;
    }
    /**
     * Marks the object dirty like the coordinate setters, although the change IDs take part only
     * in isEqual.
     */
    public void setLocalChangeID(int localChangeID) {
    	m_nLocalChangeID = localChangeID;
      m_bIsDirty = true;
    }

    public int getMasterChangeID() {
    	return m_nMasterChangeID;
    }
    public void setMasterChangeID(int masterChangeID) {
    	m_nMasterChangeID = masterChangeID;
       m_bIsDirty = true;
    }
    
    public int getOriginalLocalID (){
    	return m_nOriginalLocalID;
    }
    
    /**
     * Leaves the dirty flag alone, so a change made only through this setter leaves isDirty false.
     */
    public void setOriginalLocalID(int id ){
    	m_nOriginalLocalID = id;
    }
    
    @Override
    public int getPrimaryKey(){
    	return m_nVertexID;
    }
    
    /**
     * Writes the same field as setVertexID, but without marking the object dirty.
     */
    public void setPrimaryKey(int id){
    	this.m_nVertexID  = id;
    }
}
