/*
 * Holds one surface overlay as a flat record: integer ids, a status, update stamps, display
 * settings, a rotation, nine text or file-name strings and three change-tracking ids, each reached
 * through a getter and setter pair. Most setters raise a shared dirty flag that isDirty reports
 * and setClean lowers, so callers can tell whether anything was assigned since the last clean. Two
 * comparisons serve different needs: isContentEqual, required by SyncObject, looks only at what
 * the overlay shows, while isEqual looks at every stored field. The IDX_ and LEN_ constants give
 * each field a number and each string a size for code outside this class; nothing here reads them.
 */
package sellemex.typesg;

import java.io.Serializable;

import ralradex.types.SyncObject;

/**
 * SyncObject is the base type for synchronised records; this class overrides its isContentEqual,
 * getPrimaryKey and setPrimaryKey, and holds only primitives and Strings, so Java serialization
 * writes its own fields, the dirty flag included, with no custom code.
 */
public class SurfaceOverlay extends SyncObject implements Serializable
{
	/**
	 * Starts false in both constructors, since the copy constructor does not copy it, so a fresh
	 * copy of a dirty object reports clean until one of its setters runs.
	 */
	private boolean m_bIsDirty = false;

    // fields
    protected int 				m_nSurfaceOverlayID  	;
	/**
	 * The image, parent and history ids are stored and compared only by isEqual; isContentEqual
	 * ignores them, as it does the overlay's own id.
	 */
	protected int 				m_nImageID           	;
	protected int 				m_nParentID          	;
	protected int 				m_nOverlayType       	;
	protected int 				m_nHistoryID         	;
	protected int 				m_nStatus             	;
	protected int 				m_nUpdatedBy         	;
	/**
	 * Date and time are plain ints copied and compared as they are; this class never splits or
	 * validates them.
	 */
	protected int 				m_nUpdatedDate        	;
	protected int 				m_nUpdatedTime        	;
	protected int 				m_nColor             	;
	protected int 				m_nVisibility         	;
	protected int 				m_nDataPosition        	;
	protected double 			m_dTransparency      	;
	protected String 			m_strOverlayText    	;
	protected String 			m_strOriginalFile   	;
	protected String 			m_strVerticesFile   	;
	protected String 			m_strIndicesFile    	;
	protected String 			m_strNormalsFile    	;
	protected String 			m_strTextureFile    	;
	protected String 			m_strVertexColorsFile   ;
	protected String 			m_strCommentText    	;
	protected String 			m_strModel          	;
	protected double 			m_dRotation         	;
	/**
	 * The three change-tracking ids below take part in isEqual but not in isContentEqual, so two
	 * overlays that differ only in these still count as the same content.
	 */
	protected int 				m_nLocalChangeID     	;
    protected int 				m_nMasterChangeID    	;
	protected int				m_nOriginalLocalID     	;

	// field sizes
	public static final short   LEN_OverlayText    			= 2000  ;
	/**
	 * These sizes, like LEN_OverlayText just above, are not enforced here: every string setter
	 * stores its argument whole, whatever its length, so any trimming to these sizes must happen
	 * in the caller.
	 */
	public static final short   LEN_OriginalFile    		= 2000  ;
	public static final short   LEN_VerticesFile    		= 2000  ;
	public static final short   LEN_IndicesFile    			= 2000  ;
	public static final short   LEN_NormalsFile    			= 2000  ;
	public static final short   LEN_TextureFile    			= 2000  ;
	public static final short   LEN_VertexColorsFile    	= 2000  ;
	public static final short   LEN_CommentText    			= 2000  ;
	/**
	 * The model string has a size of 200, a tenth of the 2000 given to each other string.
	 */
	public static final short   LEN_Model    				= 200  ;
    
	// field IDs
	public static final short	IDX_SurfaceOverlayID  	= 0	 ;
	/**
	 * Together with IDX_SurfaceOverlayID above, the indexes run without gaps from 0 to 25 in the
	 * same order as the field declarations, and NUM_FIELDS is one past the last, so code that
	 * loops from 0 to NUM_FIELDS visits each field once.
	 */
	public static final short	IDX_ImageID             = 1  ;
	public static final short	IDX_ParentID            = 2  ;
	public static final short	IDX_OverlayType         = 3  ;
	public static final short	IDX_HistoryID         	= 4  ;
	public static final short	IDX_Status              = 5  ;
	public static final short	IDX_UpdatedBy           = 6  ;
	public static final short	IDX_UpdatedDate         = 7  ;
	public static final short	IDX_UpdatedTime         = 8  ;
	public static final short	IDX_Color               = 9  ;	
	public static final short	IDX_Visibility          = 10 ;
	public static final short	IDX_DataPosition        = 11 ;
	public static final short	IDX_Transparency      	= 12 ;
	public static final short	IDX_OverlayText         = 13 ;
	public static final short	IDX_OriginalFile        = 14 ;
	public static final short	IDX_VerticesFile        = 15 ;
	public static final short	IDX_IndicesFile         = 16 ;
	public static final short	IDX_NormalsFile         = 17 ;
	public static final short	IDX_TextureFile         = 18 ;	
	public static final short	IDX_VertexColorsFile    = 19 ;
	public static final short	IDX_CommentText         = 20 ;
	public static final short	IDX_Model           	= 21 ;
	public static final short	IDX_Rotation            = 22 ;
	public static final short	IDX_LocalChangeID       = 23 ;
	public static final short	IDX_MasterChangeID      = 24 ;
	public static final short	IDX_OriginalLocalID		= 25 ;
	public static final short	NUM_FIELDS              = 26 ;


    /**
     * Sets every number to zero and every string to null except status, which starts at 1.
     */
    public SurfaceOverlay()
    {
        m_nSurfaceOverlayID 	= 0;
		m_nImageID            	= 0;
	    m_nParentID           	= 0;
	    m_nOverlayType        	= 0;
	    m_nHistoryID          	= 0;
	    // A fresh object therefore differs in content from one whose status is 0, because
	    // isContentEqual compares status.
	    m_nStatus             	= 1;
	    m_nUpdatedBy          	= 0;
	    m_nUpdatedDate        	= 0;
	    m_nUpdatedTime        	= 0;
	    m_nColor              	= 0;
	    m_nVisibility         	= 0;
	    m_nDataPosition       	= 0;
	    m_dTransparency       	= 0;
	    m_strOverlayText      	= null;
	    m_strOriginalFile     	= null;
	   	m_strVerticesFile   	= null;
		m_strIndicesFile    	= null;
		m_strNormalsFile    	= null;
		m_strTextureFile    	= null;
		m_strVertexColorsFile   = null;
		m_strCommentText      	= null;
		m_strModel         	 	= null;
        m_dRotation           	= 0;
        m_nLocalChangeID   		= 0;
        m_nMasterChangeID  		= 0;
        m_nOriginalLocalID  	= 0;
    }

    // copy constructor
    public SurfaceOverlay(SurfaceOverlay p_rhs)
    {
    	 // Copies every field of p_rhs in declaration order; a null p_rhs throws
    	 // NullPointerException on this first read.
    	 m_nSurfaceOverlayID 	= p_rhs.m_nSurfaceOverlayID;
	     m_nImageID           	= p_rhs.m_nImageID;
	     m_nParentID          	= p_rhs.m_nParentID;
	     m_nOverlayType       	= p_rhs.m_nOverlayType;
	     m_nHistoryID         	= p_rhs.m_nHistoryID;
	     m_nStatus             	= p_rhs.m_nStatus;
	     m_nUpdatedBy         	= p_rhs.m_nUpdatedBy;
	     m_nUpdatedDate 	    = p_rhs.m_nUpdatedDate;
	     m_nUpdatedTime 	    = p_rhs.m_nUpdatedTime;
	     m_nColor             	= p_rhs.m_nColor;
	     m_nVisibility        	= p_rhs.m_nVisibility;
	     m_nDataPosition      	= p_rhs.m_nDataPosition;
	     m_dTransparency      	= p_rhs.m_dTransparency;

	     // Each non-null string is copied into a new String object with the same characters; a
	     // null source leaves the field at its default of null, so nulls survive the copy and both
	     // comparison methods treat the copy as equal to its source.
	     if(p_rhs.m_strOverlayText != null)      	m_strOverlayText      = new String(p_rhs.m_strOverlayText);
	     if(p_rhs.m_strOriginalFile != null)     	m_strOriginalFile     = new String(p_rhs.m_strOriginalFile);
	     if(p_rhs.m_strVerticesFile != null)  		m_strVerticesFile   = new String(p_rhs.m_strVerticesFile);
	     if(p_rhs.m_strIndicesFile != null)   		m_strIndicesFile    = new String(p_rhs.m_strIndicesFile);
	     if(p_rhs.m_strNormalsFile != null)   		m_strNormalsFile    = new String(p_rhs.m_strNormalsFile);
	     if(p_rhs.m_strTextureFile != null)   		m_strTextureFile    = new String(p_rhs.m_strTextureFile);
	     if(p_rhs.m_strVertexColorsFile != null)   	m_strVertexColorsFile   = new String(p_rhs.m_strVertexColorsFile);
	     if(p_rhs.m_strCommentText != null)      	m_strCommentText = new String(p_rhs.m_strCommentText);
	     if(p_rhs.m_strModel != null)         		m_strModel           = new String(p_rhs.m_strModel);

         // These four assignments come after the strings but copy plain values, so their position
         // has no effect on the result.
         m_dRotation    		= p_rhs.m_dRotation;
         m_nLocalChangeID    	= p_rhs.m_nLocalChangeID;
         m_nMasterChangeID   	= p_rhs.m_nMasterChangeID;
         m_nOriginalLocalID    	= p_rhs.m_nOriginalLocalID;
    }
    
    /**
     * A null or non-SurfaceOverlay argument fails the instanceof test and returns false. Otherwise
     * compares overlay type, status, color, visibility, data position, transparency, the nine
     * strings and rotation, stopping at the first difference. For example, two overlays with ids 3
     * and 8 and local change ids 1 and 5 but the same display fields return true.
     */
    @Override
	public boolean isContentEqual(SyncObject p_rhs) 
	{
    	if(!(p_rhs instanceof SurfaceOverlay))
			return false;
    	
    	SurfaceOverlay coobj = (SurfaceOverlay)p_rhs;
    	
     	if (coobj.m_nOverlayType != m_nOverlayType ) 
	          return false;
     	if (coobj.m_nStatus != m_nStatus ) 
	          return false;        
     	if (coobj.m_nColor != m_nColor ) 
	          return false;
     	if (coobj.m_nVisibility != m_nVisibility ) 
	          return false;
     	if (coobj.m_nDataPosition != m_nDataPosition ) 
	          return false;
     	// Doubles are compared with !=, so a NaN transparency never matches, not even in a copy of
     	// the same object, while 0.0 and -0.0 are treated as equal.
     	if (coobj.m_dTransparency != m_dTransparency ) 
	          return false;
 	     
	    // Each string is tested in two steps: the first rejects the case where exactly one side is
	    // null, the second calls equals only when the argument's string is non-null, so two nulls
	    // pass and null versus "a" fails before equals could be reached.
	    if((coobj.m_strOverlayText != null && m_strOverlayText == null) ||
	    	(coobj.m_strOverlayText == null && m_strOverlayText != null))
		  	return false;
	    if(coobj.m_strOverlayText != null && !coobj.m_strOverlayText.equals(m_strOverlayText) )
		  	return false;  
	    
	    if((coobj.m_strOriginalFile != null && m_strOriginalFile == null) ||
	    	(coobj.m_strOriginalFile == null && m_strOriginalFile != null))
		  	return false;
	    if(coobj.m_strOriginalFile != null && !coobj.m_strOriginalFile.equals(m_strOriginalFile) )
	    {
		  	return false;  
	    }
	    if((coobj.m_strVerticesFile != null && m_strVerticesFile == null) ||
	    	(coobj.m_strVerticesFile == null && m_strVerticesFile != null))
		  	return false;
	    if(coobj.m_strVerticesFile != null && !coobj.m_strVerticesFile.equals(m_strVerticesFile) )
		  	return false;  

	    if((coobj.m_strIndicesFile != null && m_strIndicesFile == null) ||
	    	(coobj.m_strIndicesFile == null && m_strIndicesFile != null))
		  	return false;
	    if(coobj.m_strIndicesFile != null && !coobj.m_strIndicesFile.equals(m_strIndicesFile) )
		  	return false;  

	    if((coobj.m_strNormalsFile != null && m_strNormalsFile == null) ||
	    	(coobj.m_strNormalsFile == null && m_strNormalsFile != null))
		  	return false;
	    if(coobj.m_strNormalsFile != null && !coobj.m_strNormalsFile.equals(m_strNormalsFile) )
		  	return false;  

	    if((coobj.m_strTextureFile != null && m_strTextureFile == null) ||
	    	(coobj.m_strTextureFile == null && m_strTextureFile != null))
		  	return false;
	    if(coobj.m_strTextureFile != null && !coobj.m_strTextureFile.equals(m_strTextureFile) )
		  	return false;  

	    if((coobj.m_strVertexColorsFile != null && m_strVertexColorsFile == null) ||
	    	(coobj.m_strVertexColorsFile == null && m_strVertexColorsFile != null))
		  	return false;
	    if(coobj.m_strVertexColorsFile != null && !coobj.m_strVertexColorsFile.equals(m_strVertexColorsFile) )
		  	return false;  

	    if((coobj.m_strCommentText != null && m_strCommentText == null) ||
	    	(coobj.m_strCommentText == null && m_strCommentText != null))
		  	return false;
	    if(coobj.m_strCommentText != null && !coobj.m_strCommentText.equals(m_strCommentText) )
		  	return false;  
	    
	    if((coobj.m_strModel != null && m_strModel == null) ||
	    	(coobj.m_strModel == null && m_strModel != null))
		  	return false;
	    if(coobj.m_strModel != null && !coobj.m_strModel.equals(m_strModel) )
		  	return false;
	    
     	// Rotation is compared last, with the same NaN and signed-zero behaviour as transparency.
     	if (coobj.m_dRotation != m_dRotation) 
	          return false;
		
		return true;
	}
    
	/**
	 * Unlike isContentEqual, this takes a SurfaceOverlay directly and has no null guard, so a null
	 * argument throws NullPointerException at the first field read. It compares all 26 numbered
	 * fields, ids and change-tracking ids included, but not the dirty flag, so a dirty object and
	 * its clean copy still compare equal.
	 */
	public boolean isEqual( SurfaceOverlay p_rhs ) 
	{
		if (p_rhs.m_nSurfaceOverlayID != m_nSurfaceOverlayID ) 
	          return false;
		if (p_rhs.m_nImageID != m_nImageID ) 
	          return false;
		if (p_rhs.m_nParentID != m_nParentID ) 
	          return false;
		if (p_rhs.m_nOverlayType != m_nOverlayType ) 
	          return false;
		if (p_rhs.m_nHistoryID != m_nHistoryID ) 
	          return false;
		if (p_rhs.m_nStatus != m_nStatus ) 
	          return false;        
		if (p_rhs.m_nUpdatedBy != m_nUpdatedBy ) 
	          return false;
		if (p_rhs.m_nUpdatedDate != m_nUpdatedDate ) 
	          return false;
		if (p_rhs.m_nUpdatedTime != m_nUpdatedTime ) 
	          return false;
		if (p_rhs.m_nColor != m_nColor ) 
	          return false;
		if (p_rhs.m_nVisibility != m_nVisibility ) 
	          return false;
		if (p_rhs.m_nDataPosition != m_nDataPosition ) 
	          return false;
		if (p_rhs.m_dTransparency != m_dTransparency ) 
	          return false;
	     
	    // The same two-step null handling as in isContentEqual: both null passes, one null fails,
	    // both non-null goes to equals.
	    if((p_rhs.m_strOverlayText != null && m_strOverlayText == null) ||
	    	(p_rhs.m_strOverlayText == null && m_strOverlayText != null))
		  	return false;
	    if(p_rhs.m_strOverlayText != null && !p_rhs.m_strOverlayText.equals(m_strOverlayText) )
		  	return false;  

	    if((p_rhs.m_strOriginalFile != null && m_strOriginalFile == null) ||
	    	(p_rhs.m_strOriginalFile == null && m_strOriginalFile != null))
		  	return false;
	    
	    if(p_rhs.m_strOriginalFile != null && !p_rhs.m_strOriginalFile.equals(m_strOriginalFile) )
		  	return false;  
	    
	    if((p_rhs.m_strVerticesFile != null && m_strVerticesFile == null) ||
	    	(p_rhs.m_strVerticesFile == null && m_strVerticesFile != null))
		  	return false;
	    if(p_rhs.m_strVerticesFile != null && !p_rhs.m_strVerticesFile.equals(m_strVerticesFile) )
		  	return false;  

	    if((p_rhs.m_strIndicesFile != null && m_strIndicesFile == null) ||
	    	(p_rhs.m_strIndicesFile == null && m_strIndicesFile != null))
		  	return false;
	    if(p_rhs.m_strIndicesFile != null && !p_rhs.m_strIndicesFile.equals(m_strIndicesFile) )
		  	return false;  

	    if((p_rhs.m_strNormalsFile != null && m_strNormalsFile == null) ||
	    	(p_rhs.m_strNormalsFile == null && m_strNormalsFile != null))
		  	return false;
	    if(p_rhs.m_strNormalsFile != null && !p_rhs.m_strNormalsFile.equals(m_strNormalsFile) )
		  	return false;  

	    if((p_rhs.m_strTextureFile != null && m_strTextureFile == null) ||
	    	(p_rhs.m_strTextureFile == null && m_strTextureFile != null))
		  	return false;
	    if(p_rhs.m_strTextureFile != null && !p_rhs.m_strTextureFile.equals(m_strTextureFile) )
		  	return false;  

	    if((p_rhs.m_strVertexColorsFile != null && m_strVertexColorsFile == null) ||
	    	(p_rhs.m_strVertexColorsFile == null && m_strVertexColorsFile != null))
		  	return false;
	    if(p_rhs.m_strVertexColorsFile != null && !p_rhs.m_strVertexColorsFile.equals(m_strVertexColorsFile) )
		  	return false;  

	    if((p_rhs.m_strCommentText != null && m_strCommentText == null) ||
	    	(p_rhs.m_strCommentText == null && m_strCommentText != null))
		  	return false;
	    if(p_rhs.m_strCommentText != null && !p_rhs.m_strCommentText.equals(m_strCommentText) )
		  	return false;  
	    
	    if((p_rhs.m_strModel != null && m_strModel == null) ||
	    	(p_rhs.m_strModel == null && m_strModel != null))
		  	return false;
	    if(p_rhs.m_strModel != null && !p_rhs.m_strModel.equals(m_strModel) )
		  	return false;
	    
		// The last three checks are the change-tracking ids that isContentEqual skips; a
		// difference in any of them alone makes this return false.
		if (p_rhs.m_dRotation != m_dRotation) 
	          return false;
		if (p_rhs.m_nLocalChangeID != m_nLocalChangeID) 
	          return false;
		if (p_rhs.m_nMasterChangeID != m_nMasterChangeID) 
	          return false;
		if (p_rhs.m_nOriginalLocalID != m_nOriginalLocalID) 
	          return false;
		
		return true;
	}



	/**
	 * Returns true once any setter that raises the flag has run since construction or the last
	 * setClean.
	 */
	public boolean isDirty() 
    {
        return m_bIsDirty;
    }

    /**
     * Lowers the flag without touching any field, so the next marking setter call raises it again.
     */
    public void setClean()
    {
        m_bIsDirty = false;
    }
    
    // SurfaceOverlayID
	public int getSurfaceOverlayID() 	{
		return m_nSurfaceOverlayID;
	}
	/**
	 * Like the setters below it, raises the dirty flag on every call even when the new value
	 * equals the old one: setColor(5) on an overlay whose color is already 5 still makes isDirty
	 * return true.
	 */
	public void setSurfaceOverlayID(int p_nSurfaceOverlayID) {
		this.m_nSurfaceOverlayID = p_nSurfaceOverlayID;
		m_bIsDirty = true;
	}
	
	// ImageID
	public int getImageID() 	{
		return m_nImageID;
	}
	public void setImageID(int p_nImageID) {
		this.m_nImageID = p_nImageID;
		m_bIsDirty = true;
	}
	
	// ParentID
	public int getParentID() 	{
		return m_nParentID;
	}
	public void setParentID(int p_nParentID) {
		this.m_nParentID = p_nParentID;
		m_bIsDirty = true;
	}
	
	// OverlayType
	public int getOverlayType() 	{
		return m_nOverlayType;
	}
	public void setOverlayType(int p_nOverlayType) {
		this.m_nOverlayType = p_nOverlayType;
		m_bIsDirty = true;
	}
	
	// HistoryID
	public int getHistoryID() 	{
		return m_nHistoryID;
	}
	public void setHistoryID(int p_nHistoryID) {
		this.m_nHistoryID = p_nHistoryID;
		m_bIsDirty = true;
	}
	
	// Status
	public int getStatus() 	{
		return m_nStatus;
	}
	/**
	 * No range check is made, so any int can be stored as a status, including the 1 that the
	 * default constructor uses.
	 */
	public void setStatus(int p_nStatus) {
		this.m_nStatus = p_nStatus;
		m_bIsDirty = true;
	}
	
    
	// UpdatedBy
	public int getUpdatedBy() 	{
		return m_nUpdatedBy;
	}
	public void setUpdatedBy(int p_nUpdatedBy) {
		this.m_nUpdatedBy = p_nUpdatedBy;
		m_bIsDirty = true;
	}
	
	// UpdatedDate
	public int getUpdatedDate() 	{
		return m_nUpdatedDate;
	}
	public void setUpdatedDate(int p_nUpdatedDate) {
		this.m_nUpdatedDate = p_nUpdatedDate;
		m_bIsDirty = true;
	}
    
	// UpdatedTime
	public int getUpdatedTime() 	{
		return m_nUpdatedTime;
	}
	public void setUpdatedTime(int p_nUpdatedTime) {
		this.m_nUpdatedTime = p_nUpdatedTime;
		m_bIsDirty = true;
	}
	
	// Color
	public int getColor() 	{
		return m_nColor;
	}
	public void setColor(int p_nColor) {
		this.m_nColor = p_nColor;
		m_bIsDirty = true;
	}
	
	// Visibility
	public int getVisibility() 	{
		return m_nVisibility;
	}
	public void setVisibility(int p_nVisibility) {
		this.m_nVisibility = p_nVisibility;
		m_bIsDirty = true;
	}
	
	// DataPosition
	public int getDataPosition() 	{
		return m_nDataPosition;
	}
	public void setDataPosition(int p_nDataPosition) {
		this.m_nDataPosition = p_nDataPosition;
		m_bIsDirty = true;
	}
	
	// Transparency
	public double getTransparency() 	{
		return m_dTransparency;
	}
	/**
	 * Any double is accepted, NaN included, and NaN then never matches in either comparison.
	 */
	public void setTransparency(double p_dTransparency) {
		this.m_dTransparency = p_dTransparency;
		m_bIsDirty = true;
	}
	
	// OverlayText
	public String getOverlayText() 	{
		return m_strOverlayText;
	}
	/**
	 * Stores the reference as given; a null or an empty string is accepted, and null later
	 * compares equal only to null in both comparison methods.
	 */
	public void setOverlayText(String p_strOverlayText) {
		this.m_strOverlayText = p_strOverlayText;
		m_bIsDirty = true;
	}
	
	// OriginalFile
	public String getOriginalFile() 	{
		return m_strOriginalFile;
	}
	public void setOriginalFile(String p_strOriginalFile) {
		this.m_strOriginalFile = p_strOriginalFile;
		m_bIsDirty = true;
	}
	
	// VerticesFile
	public String getVerticesFile() 	{
		return m_strVerticesFile;
	}
	public void setVerticesFile(String p_strVerticesFile) {
		this.m_strVerticesFile = p_strVerticesFile;
		m_bIsDirty = true;
	}

	// IndicesFile
	public String getIndicesFile() 	{
		return m_strIndicesFile;
	}
	public void setIndicesFile(String p_strIndicesFile) {
		this.m_strIndicesFile = p_strIndicesFile;
		m_bIsDirty = true;
	}

	// NormalsFile
	public String getNormalsFile() 	{
		return m_strNormalsFile;
	}
	public void setNormalsFile(String p_strNormalsFile) {
		this.m_strNormalsFile = p_strNormalsFile;
		m_bIsDirty = true;
	}

	// TextureFile
	public String getTextureFile() 	{
		return m_strTextureFile;
	}
	public void setTextureFile(String p_strTextureFile) {
		this.m_strTextureFile = p_strTextureFile;
		m_bIsDirty = true;
	}

	// VertexColorsFile
	public String getVertexColorsFile() 	{
		return m_strVertexColorsFile;
	}
	public void setVertexColorsFile(String p_strVertexColorsFile) {
		this.m_strVertexColorsFile = p_strVertexColorsFile;
		m_bIsDirty = true;
	}

	// CommentText
	public String getCommentText() 	{
		return m_strCommentText;
	}
	public void setCommentText(String p_strCommentText) {
		this.m_strCommentText = p_strCommentText;
		m_bIsDirty = true;
	}
    
    // Model
	public String getModel() 	{
		return m_strModel;
	}
	/**
	 * Stores the model string whole even when it is longer than LEN_Model.
	 */
	public void setModel(String p_strModel) {
		this.m_strModel = p_strModel;
		m_bIsDirty = true;
	}

	// Rotation
	public double getRotation() 	{
		return m_dRotation;
	}
	/**
	 * Rotation is stored as given, with no wrapping or normalising of the value.
	 */
	public void setRotation(double p_dRotation) {
		this.m_dRotation = p_dRotation;
		m_bIsDirty = true;
	}

	// LocalChangeID
	public int getLocalChangeID() 	{
		return m_nLocalChangeID;
	}
	public void setLocalChangeID(int p_nLocalChangeID) {
		this.m_nLocalChangeID = p_nLocalChangeID;
		m_bIsDirty = true;
	}
    
    // MasterChangeID
	public int getMasterChangeID() 	{
		return m_nMasterChangeID;
	}
	public void setMasterChangeID(int p_nMasterChangeID) {
		this.m_nMasterChangeID = p_nMasterChangeID;
		m_bIsDirty = true;
	}
    
    // m_nOriginalLocalID
	public int getOriginalLocalID() 	{
		return m_nOriginalLocalID;
	}
	/**
	 * This setter, alone among the field setters, leaves the dirty flag as it was, so changing
	 * only this value does not make isDirty return true.
	 */
	public void setOriginalLocalID(int p_nOriginalLocalID) {
		this.m_nOriginalLocalID = p_nOriginalLocalID;
	}
    
	/**
	 * Returns the same field as getSurfaceOverlayID, so code that works through SyncObject reads
	 * the overlay's own id as its key.
	 */
	@Override
	public int getPrimaryKey() 
	{
		return m_nSurfaceOverlayID;
	}
	/**
	 * Writes the same field as setSurfaceOverlayID but leaves the dirty flag unchanged, so
	 * assigning a key this way is not reported by isDirty.
	 */
	@Override
	public void setPrimaryKey(int p_nPrimaryID) 
	{
		m_nSurfaceOverlayID = p_nPrimaryID;
	}

}
