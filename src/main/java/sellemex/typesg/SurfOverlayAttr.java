/*
 * Holds one attribute attached to a surface overlay as a SyncObject: an ID, links to history and
 * overlay, audit fields, a type code with int, string and double value slots, and three sync
 * change IDs. Most setters raise a dirty flag that isDirty reports and setClean clears, so callers
 * can tell whether unsaved edits exist. isContentEqual compares only status, type and values,
 * while isEqual compares all fourteen data fields. The IDX constants and NUM_FIELDS give each data
 * field a fixed position, and LEN_StringValue gives the string's length.
 */
package sellemex.typesg;

import java.io.Serializable;

import ralradex.types.SyncObject;

public class SurfOverlayAttr extends SyncObject implements Serializable
{

	/**
	 * Default Constructor
	 */
    public SurfOverlayAttr()
	{ 
    	// A new object starts clean with status 1; the field initializers already give the same
    	// values.
    	m_bIsDirty = false;
		m_nStatus = 1; 
	}
    
    /**
     * Copy constructor
     * @param old
     */
    public SurfOverlayAttr(SurfOverlayAttr old)
    {
 		// All fourteen data fields are copied but the dirty flag is not, so a copy always starts
 		// clean even when the source is dirty.
 		this.m_nAttribID = old.m_nAttribID;
		this.m_nHistoryID = old.m_nHistoryID;
		this.m_nSurfaceOverlayID = old.m_nSurfaceOverlayID;
		this.m_nStatus = old.m_nStatus;
		this.m_nUpdatedBy = old.m_nUpdatedBy;
		this.m_nUpdatedDate = old.m_nUpdatedDate;
		this.m_nUpdatedTime = old.m_nUpdatedTime;
		this.m_nAttribType = old.m_nAttribType;
		this.m_nIntValue = old.m_nIntValue;
		// A null string stays null in the copy; a non-null one is copied into a new String
		// instance.
		if (old.m_strStringValue != null)
			this.m_strStringValue = new String(old.m_strStringValue);
		this.m_dDoubleValue = old.m_dDoubleValue;
		this.m_nLocalChangeID = old.m_nLocalChangeID;
		this.m_nMasterChangeID = old.m_nMasterChangeID;
		this.m_nOriginalLocalID = old.m_nOriginalLocalID;
    }

    /**
     * Content equality, disregard the primary key
     * @param other
     */
	@Override
	public boolean isContentEqual(SyncObject other) 
	{ 
		// A null argument fails instanceof, so the method returns false rather than throwing.
		if (!(other instanceof SurfOverlayAttr))
			return false;
		
		SurfOverlayAttr oc = (SurfOverlayAttr)other;
		
		// The ID, history, overlay, audit and change-ID fields are skipped here, so two records
		// that differ only in keys or timestamps count as equal.
		if (oc.m_nStatus != m_nStatus) return false;
		if (oc.m_nAttribType != m_nAttribType) return false;
		if (oc.m_nIntValue != m_nIntValue) return false;
		// The strings match only when both are null or both are non-null and equal; for example
		// "a" against null returns false from the first branch.
		if ((oc.m_strStringValue != null)  && m_strStringValue == null)
			return false;
		else if ((oc.m_strStringValue == null) && m_strStringValue != null)
			return false;
		else if ((oc.m_strStringValue != null) && (!oc.m_strStringValue.equals(m_strStringValue)))
			return false;
		
		// The primitive != comparison treats NaN as unequal to itself and 0.0 as equal to -0.0.
		if (oc.m_dDoubleValue != m_dDoubleValue) return false;

		return true;
	}
	
	/**
	 * Full equality of objects, include also primary keys
	 * @param oc
	 */
    public boolean isEqual(SurfOverlayAttr oc)
	{ 
		// oc must not be null, because its first field is read without a check and a null throws
		// NullPointerException.
		if (oc.m_nAttribID != m_nAttribID) return false;
		if (oc.m_nHistoryID != m_nHistoryID) return false;
		if (oc.m_nSurfaceOverlayID != m_nSurfaceOverlayID) return false;
		if (oc.m_nStatus != m_nStatus) return false;
		if (oc.m_nUpdatedBy != m_nUpdatedBy) return false;
		if (oc.m_nUpdatedDate != m_nUpdatedDate) return false;
		if (oc.m_nUpdatedTime != m_nUpdatedTime) return false;
		if (oc.m_nAttribType != m_nAttribType) return false;
		if (oc.m_nIntValue != m_nIntValue) return false;
		if ((oc.m_strStringValue != null) && m_strStringValue == null)
			return false;
		else if ((oc.m_strStringValue == null) && m_strStringValue != null)
			return false;
		else if ((oc.m_strStringValue != null) && (!oc.m_strStringValue .equals(m_strStringValue)))
			return false;
		if (oc.m_dDoubleValue != m_dDoubleValue) return false;
		if (oc.m_nLocalChangeID != m_nLocalChangeID) return false;
		if (oc.m_nMasterChangeID != m_nMasterChangeID) return false;
		if (oc.m_nOriginalLocalID != m_nOriginalLocalID) return false;

		return true;
	}	

	/**
	 * Starts false, so objects built with either constructor begin clean.
	 */
	private boolean m_bIsDirty = false;

	/**
	 * Whether the object has been changed in memory through a setter since it was last set clean
	 */
	@Override
	public boolean isDirty()
	{
		return m_bIsDirty;
	}
	
	/**
	 * Set the object not dirty 
	 */
	@Override
	public void setClean()
	{
		m_bIsDirty = false;
	}

//////////////////////////////////////////////////////////
// data fields
//////////////////////////////////////////////////////////

	protected int m_nAttribID;
	protected int m_nHistoryID;
	protected int m_nSurfaceOverlayID;
	protected int m_nStatus = 1;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nAttribType;
	protected int m_nIntValue;
	/**
	 * The 260 matches LEN_StringValue; the setter does not check the length.
	 */
	protected String m_strStringValue;		// len=260
	protected double m_dDoubleValue;
	protected int m_nLocalChangeID;
	protected int m_nMasterChangeID;
	protected int m_nOriginalLocalID;

	//////////////////////////////////////////////////////////
	// string field lengths
	//////////////////////////////////////////////////////////
		public static final short LEN_StringValue = 260;
	//////////////////////////////////////////////////////////
	// field offsets (in fields)
	//////////////////////////////////////////////////////////
	public static final short IDX_AttribID = 0;
	public static final short IDX_HistoryID = 1;
	public static final short IDX_SurfaceOverlayID = 2;
	public static final short IDX_Status = 3;
	public static final short IDX_UpdatedBy = 4;
	public static final short IDX_UpdatedDate = 5;
	public static final short IDX_UpdatedTime = 6;
	public static final short IDX_AttribType = 7;
	public static final short IDX_IntValue = 8;
	public static final short IDX_StringValue = 9;
	public static final short IDX_DoubleValue = 10;
	public static final short IDX_LocalChangeID = 11;
	public static final short IDX_MasterChangeID = 12;
	public static final short IDX_OriginalLocalID = 13;

	/**
	 * One more than the highest index, 13, so it equals the count of data fields declared above.
	 */
	public static final short NUM_FIELDS = 14;
	
	//////////////////////////////////////////////////////////
	// access functions
	//////////////////////////////////////////////////////////

	public int getAttribID() { return m_nAttribID; }
	/**
	 * Every setter from here to setMasterChangeID stores the value and sets the dirty flag, even
	 * when the new value equals the old one.
	 */
	public void setAttribID(final int nAttribID) { this.m_nAttribID = nAttribID; this.m_bIsDirty = true; }

	@Override
	public int getHistoryID() { return m_nHistoryID; }
	@Override
	public void setHistoryID(final int nHistoryID) { this.m_nHistoryID = nHistoryID; this.m_bIsDirty = true; }

	public int getSurfaceOverlayID() { return m_nSurfaceOverlayID; }
	public void setSurfaceOverlayID(final int nSurfaceOverlayID) { this.m_nSurfaceOverlayID = nSurfaceOverlayID; this.m_bIsDirty = true; }

	@Override
	public int getStatus() { return m_nStatus; }
	@Override
	public void setStatus(final int nStatus) { this.m_nStatus = nStatus; this.m_bIsDirty = true; }

	public int getUpdatedBy() { return m_nUpdatedBy; }
	public void setUpdatedBy(final int nUpdatedBy) { this.m_nUpdatedBy = nUpdatedBy; this.m_bIsDirty = true; }

	public int getUpdatedDate() { return m_nUpdatedDate; }
	public void setUpdatedDate(final int nUpdatedDate ) { this.m_nUpdatedDate = nUpdatedDate ; this.m_bIsDirty = true; }

	public int getUpdatedTime() { return m_nUpdatedTime; }
	public void setUpdatedTime(final int nUpdatedTime) { this.m_nUpdatedTime = nUpdatedTime; this.m_bIsDirty = true; }

	public int getAttribType() { return m_nAttribType; }
	public void setAttribType(final int nAttribType) { this.m_nAttribType = nAttribType; this.m_bIsDirty = true; }

	public int getIntValue() { return m_nIntValue; }
	public void setIntValue(final int nIntValue) { this.m_nIntValue = nIntValue; this.m_bIsDirty = true; }

	public String getStringValue() { return m_strStringValue; }
	public void setStringValue(final String strStringValue) { this.m_strStringValue = strStringValue; this.m_bIsDirty = true; }

	public double getDoubleValue() { return m_dDoubleValue; }
	public void setDoubleValue(final double dDoubleValue) { this.m_dDoubleValue = dDoubleValue; this.m_bIsDirty = true; }

	@Override
	public int getLocalChangeID() { return m_nLocalChangeID; }
	@Override
	public void setLocalChangeID(final int nLocalChangeID) { this.m_nLocalChangeID = nLocalChangeID; this.m_bIsDirty = true; }

	@Override
	public int getMasterChangeID() { return m_nMasterChangeID; }
	@Override
	public void setMasterChangeID(final int nMasterChangeID) { this.m_nMasterChangeID = nMasterChangeID; this.m_bIsDirty = true; }

	@Override
	public int getOriginalLocalID() { return m_nOriginalLocalID; }
	@Override
	public void setOriginalLocalID(final int id) { this.m_nOriginalLocalID = id; ; }
	
	@Override
	public int getPrimaryKey() { return m_nAttribID; }
	/**
	 * The primary key is the same field as AttribID, but unlike setAttribID this setter leaves the
	 * dirty flag as it was.
	 */
	@Override
	public void setPrimaryKey(final int id) { this.m_nAttribID = id; }}
