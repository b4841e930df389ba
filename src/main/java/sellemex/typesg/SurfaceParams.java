package sellemex.typesg;

import java.io.Serializable;

import ralradex.types.SyncObject;

/**
 * A surface record that carries a dirty flag. Each IDX_ constant gives a field's position in
 * declaration order, from 0 to 22.
 */
public class SurfaceParams extends SyncObject implements Serializable {
	
	/**
	 * Every setter sets this except setOriginalLocalID and setPrimaryKey, and only setClean clears
	 * it. The copy constructor does not copy it, so a copy starts clean.
	 */
	private boolean m_bIsDirty = false;
	
	protected int m_nSurfaceID;
	protected int m_nHistoryID;
	/**
	 * New records start with status 1. Every other number starts at 0 and the name starts as null.
	 */
	protected int m_nStatus = 1;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nImageID;
	protected int m_nRefImageID;
	protected int m_nParentID;
	protected int m_nType;
	protected String m_strName;
	protected int m_nVisible;
	protected int m_nColor;
	protected double m_dTransparency;
	protected double m_dX;
	protected double m_dY;
	protected double m_dZ;
	protected double m_dRotX;
	protected double m_dRotY;
	protected double m_dRotZ;
	protected int m_nLocalChangeID;
	protected int m_nMasterChangeID;
	protected int m_nOriginalLocalID;
		
	public static final short LEN_Name = 64;
	
	public static final short IDX_SurfaceID = 0;   
	public static final short IDX_HistoryID = 1;   
	public static final short IDX_Status = 2; 
	public static final short IDX_UpdatedBy = 3; 
	public static final short IDX_UpdatedDate = 4; 
	public static final short IDX_UpdatedTime = 5; 
	public static final short IDX_ImageID = 6; 
	public static final short IDX_RefImageID = 7; 
	public static final short IDX_ParentID = 8; 
	public static final short IDX_Type = 9; 
	public static final short IDX_Name = 10; 
	public static final short IDX_Visible = 11; 
	public static final short IDX_Color = 12; 
	public static final short IDX_Transparency = 13; 
	public static final short IDX_X = 14; 
	public static final short IDX_Y = 15; 
	public static final short IDX_Z = 16; 
	public static final short IDX_RotX = 17; 
	public static final short IDX_RotY = 18;
	public static final short IDX_RotZ = 19;
	public static final short IDX_LocalChangeID = 20;
	public static final short IDX_MasterChangeID = 21;
	public static final short IDX_OriginalLocalID = 22;
	/**
	 * This is one more than the last index: IDX_OriginalLocalID is 22, so there are 23 fields. A
	 * new field needs its own index and this count raised to match.
	 */
	public static final short NUM_FIELDS = 23;


	/** empty constructor */
	public SurfaceParams() { }
	
	/** copy constructor, does deep copy */
	public SurfaceParams(SurfaceParams Other) {
		// Other must not be null. The dirty flag stays false here whatever Other's flag is.
		m_nSurfaceID = Other.m_nSurfaceID;
		m_nHistoryID = Other.m_nHistoryID;
		m_nStatus = Other.m_nStatus;
		m_nUpdatedBy = Other.m_nUpdatedBy;
		m_nUpdatedDate = Other.m_nUpdatedDate;
		m_nUpdatedTime = Other.m_nUpdatedTime;
		m_nImageID = Other.m_nImageID;
		m_nRefImageID = Other.m_nRefImageID;
		m_nParentID = Other.m_nParentID;
		m_nType = Other.m_nType;
		// A null name is left null rather than copied.
		if (Other.m_strName != null)
			m_strName = new String(Other.m_strName);
		m_nVisible = Other.m_nVisible;
		m_nColor = Other.m_nColor;
		m_dTransparency = Other.m_dTransparency;
		m_dX = Other.m_dX;
		m_dY = Other.m_dY;
		m_dZ = Other.m_dZ;
		m_dRotX = Other.m_dRotX;
		m_dRotY = Other.m_dRotY;
		m_dRotZ = Other.m_dRotZ;
		m_nLocalChangeID = Other.m_nLocalChangeID;
		m_nMasterChangeID = Other.m_nMasterChangeID;
		m_nOriginalLocalID = Other.m_nOriginalLocalID;
	}
	
	/**
	 * This compares only status, type, name, visibility, colour, transparency, position and
	 * rotation. IDs, history, update stamps, image and parent links and change IDs are ignored, so
	 * two records with different keys can still match. Any object that is not a SurfaceParams
	 * gives false, and so does null.
	 */
	@Override
	public boolean isContentEqual(SyncObject otherObj) {
		if (!(otherObj instanceof SurfaceParams)) 
			return false;

		SurfaceParams other = (SurfaceParams)otherObj;
		if (other.m_nStatus != m_nStatus)
			return false;
		if (other.m_nType != m_nType)
			return false;
		// Two null names count as a match, but a single null does not.
		if (other.m_strName == null && m_strName != null ||
			other.m_strName != null && m_strName == null)
				return false;
		if (other.m_strName != null && !other.m_strName.equals(m_strName))
			return false;
		if (other.m_nVisible != m_nVisible)
			return false;
		if (other.m_nColor != m_nColor)
			return false;
		// Doubles are compared with !=, so 0.0 and -0.0 match. A NaN never matches, not even
		// within the same object.
		if (other.m_dTransparency != m_dTransparency)
			return false;
		if (other.m_dX != m_dX)
			return false;
		if (other.m_dY != m_dY)
			return false;
		if (other.m_dZ != m_dZ)
			return false;
		if (other.m_dRotX != m_dRotX)
			return false;
		if (other.m_dRotY != m_dRotY)
			return false;
		if (other.m_dRotZ != m_dRotZ)
			return false;
		return true;			
	}
	
	/** checks if all members of supplied object are exactly the same as those of this object */
	public boolean isEqual(SurfaceParams other) {
		// Unlike isContentEqual, this checks every ID and stamp, though still not the dirty flag.
		// A null argument throws NullPointerException.
		if (other.m_nSurfaceID != m_nSurfaceID)
			return false;
		if (other.m_nHistoryID != m_nHistoryID)
			return false;
		if (other.m_nStatus != m_nStatus)
			return false;
		if (other.m_nUpdatedBy != m_nUpdatedBy)
			return false;
		if (other.m_nUpdatedDate != m_nUpdatedDate)
			return false;
		if (other.m_nUpdatedTime != m_nUpdatedTime)
			return false;
		if (other.m_nImageID != m_nImageID)
			return false;
		if (other.m_nRefImageID != m_nRefImageID)
			return false;
		if (other.m_nParentID != m_nParentID)
			return false;
		if (other.m_nType != m_nType)
			return false;
		if (other.m_strName == null && m_strName != null ||
			other.m_strName != null && m_strName == null)
				return false;
		if (other.m_strName != null && !other.m_strName.equals(m_strName))
			return false;
		if (other.m_nVisible != m_nVisible)
			return false;
		if (other.m_nColor != m_nColor)
			return false;
		if (other.m_dTransparency != m_dTransparency)
			return false;
		if (other.m_dX != m_dX)
			return false;
		if (other.m_dY != m_dY)
			return false;
		if (other.m_dZ != m_dZ)
			return false;
		if (other.m_dRotX != m_dRotX)
			return false;
		if (other.m_dRotY != m_dRotY)
			return false;
		if (other.m_dRotZ != m_dRotZ)
			return false;
		if (other.m_nLocalChangeID != m_nLocalChangeID)
			return false;
		if (other.m_nMasterChangeID != m_nMasterChangeID)
			return false;
		if (other.m_nOriginalLocalID != m_nOriginalLocalID)
			return false;
		return true;			
	}

	/**
	 * @return the isDirty
	 */
	@Override
	public boolean isDirty() {
		return m_bIsDirty;
	}

	/**
	 * sets the flag for dirty objects to "not dirty"
	 */
	@Override
	public void setClean() {
		m_bIsDirty = false;
	}

	/**
	 * @return the nSurfaceID
	 */
	public int getSurfaceID() {
		return m_nSurfaceID;
	}

	/**
	 * @param nSurfaceID the nSurfaceID to set
	 */
	public void setSurfaceID(int nSurfaceID) {
		// Each setter marks the record dirty even when the new value equals the old one.
		this.m_nSurfaceID = nSurfaceID;
		m_bIsDirty = true;
	}
	
	/**
	 * @return the nHistoryID
	 */
	@Override
	public int getHistoryID() {
		return m_nHistoryID;
	}

	/**
	 * @param nHistoryID the nHistoryID to set
	 */
	@Override
	public void setHistoryID(int nHistoryID) {
		this.m_nHistoryID = nHistoryID;
		m_bIsDirty = true;
	}

	/**
	 * @return the nStatus
	 */
	@Override
	public int getStatus() {
		return m_nStatus;
	}

	/**
	 * @param nStatus the nStatus to set
	 */
	@Override
	public void setStatus(int nStatus) {
		this.m_nStatus = nStatus;
		m_bIsDirty = true;
	}

	/**
	 * @return the nUpdatedBy
	 */
	public int getUpdatedBy() {
		return m_nUpdatedBy;
	}

	/**
	 * @param nUpdatedBy the nUpdatedBy to set
	 */
	public void setUpdatedBy(int nUpdatedBy) {
		this.m_nUpdatedBy = nUpdatedBy;
		m_bIsDirty = true;
	}

	/**
	 * @return the nUpdatedDate
	 */
	public int getUpdatedDate() {
		return m_nUpdatedDate;
	}

	/**
	 * @param nUpdatedDate the nUpdatedDate to set
	 */
	public void setUpdatedDate(int nUpdatedDate) {
		this.m_nUpdatedDate = nUpdatedDate;
		m_bIsDirty = true;
	}

	/**
	 * @return the nUpdatedTime
	 */
	public int getUpdatedTime() {
		return m_nUpdatedTime;
	}

	/**
	 * @param nUpdatedTime the nUpdatedTime to set
	 */
	public void setUpdatedTime(int nUpdatedTime) {
		this.m_nUpdatedTime = nUpdatedTime;
		m_bIsDirty = true;
	}

	/**
	 * @return the nImageID
	 */
	public int getImageID() {
		return m_nImageID;
	}

	/**
	 * @param nImageID the nImageID to set
	 */
	public void setImageID(int nImageID) {
		this.m_nImageID = nImageID;
		m_bIsDirty = true;
	}

	/**
	 * @return the nRefImageID
	 */
	public int getRefImageID() {
		return m_nRefImageID;
	}

	/**
	 * @param nRefImageID the nRefImageID to set
	 */
	public void setRefImageID(int nRefImageID) {
		this.m_nRefImageID = nRefImageID;
		m_bIsDirty = true;
	}

	/**
	 * @return the nParentID
	 */
	public int getParentID() {
		return m_nParentID;
	}

	/**
	 * @param nParentID the nParentID to set
	 */
	public void setParentID(int nParentID) {
		this.m_nParentID = nParentID;
		m_bIsDirty = true;
	}

	/**
	 * @return the nType
	 */
	public int getType() {
		return m_nType;
	}

	/**
	 * @param nType the nType to set
	 */
	public void setType(int nType) {
		this.m_nType = nType;
		m_bIsDirty = true;
	}

	/**
	 * @return the strName
	 */
	public String getName() {
		return m_strName;
	}

	/**
	 * @param strName the strName to set
	 */
	public void setName(String strName) {
		// The string is stored as given. Null is allowed, and both comparisons handle it.
		this.m_strName = strName;
		m_bIsDirty = true;
	}

	/**
	 * @return the nVisible
	 */
	public int getVisible() {
		return m_nVisible;
	}

	/**
	 * @param nVisible the nVisible to set
	 */
	public void setVisible(int nVisible) {
		this.m_nVisible = nVisible;
		m_bIsDirty = true;
	}

	/**
	 * @return the nColor
	 */
	public int getColor() {
		return m_nColor;
	}

	/**
	 * @param nColor the nColor to set
	 */
	public void setColor(int nColor) {
		this.m_nColor = nColor;
		m_bIsDirty = true;
	}

	/**
	 * @return the dTransparency
	 */
	public double getTransparency() {
		return m_dTransparency;
	}

	/**
	 * @param dTransparency the dTransparency to set
	 */
	public void setTransparency(double dTransparency) {
		this.m_dTransparency = dTransparency;
		m_bIsDirty = true;
	}

	/**
	 * @return the dX
	 */
	public double getX() {
		return m_dX;
	}

	/**
	 * @param dX the dX to set
	 */
	public void setX(double dX) {
		this.m_dX = dX;
		m_bIsDirty = true;
	}

	/**
	 * @return the dY
	 */
	public double getY() {
		return m_dY;
	}

	/**
	 * @param dY the dY to set
	 */
	public void setY(double dY) {
		this.m_dY = dY;
		m_bIsDirty = true;
	}

	/**
	 * @return the dZ
	 */
	public double getZ() {
		return m_dZ;
	}

	/**
	 * @param dZ the dZ to set
	 */
	public void setZ(double dZ) {
		this.m_dZ = dZ;
		m_bIsDirty = true;
	}

	/**
	 * @return the dRotX
	 */
	public double getRotX() {
		return m_dRotX;
	}

	/**
	 * @param dRotX the dRotX to set
	 */
	public void setRotX(double dRotX) {
		this.m_dRotX = dRotX;
		m_bIsDirty = true;
	}

	/**
	 * @return the dRotY
	 */
	public double getRotY() {
		return m_dRotY;
	}

	/**
	 * @param dRotY the dRotY to set
	 */
	public void setRotY(double dRotY) {
		this.m_dRotY = dRotY;
		m_bIsDirty = true;
	}

	/**
	 * @return the dRotZ
	 */
	public double getRotZ() {
		return m_dRotZ;
	}

	/**
	 * @param dRotZ the dRotZ to set
	 */
	public void setRotZ(double dRotZ) {
		this.m_dRotZ = dRotZ;
		m_bIsDirty = true;
	}

	@Override
	public int getLocalChangeID() {
		return m_nLocalChangeID;
	}

	@Override
	public void setLocalChangeID(int nLocalChangeID) {
		this.m_nLocalChangeID = nLocalChangeID;
		m_bIsDirty = true;
	}

	@Override
	public int getMasterChangeID() {
		return m_nMasterChangeID;
	}

	@Override
	public void setMasterChangeID(int nMasterChangeID) {
		this.m_nMasterChangeID = nMasterChangeID;
		m_bIsDirty = true;
	}

	@Override
	public int getOriginalLocalID() {
		return m_nOriginalLocalID;
	}

	@Override
	public void setOriginalLocalID(int id) {
		// Unlike the other setters, this leaves the dirty flag unchanged.
		m_nOriginalLocalID = id;
	}

	@Override
	public int getPrimaryKey() {
		// The surface ID also serves as the primary key.
		return m_nSurfaceID;
	}

	@Override
	public void setPrimaryKey(int id) {
		// This writes the same field as setSurfaceID, but unlike it does not mark the record
		// dirty.
		m_nSurfaceID = id;
	}

}
