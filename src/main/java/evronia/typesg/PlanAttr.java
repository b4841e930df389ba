/*
 * Holds one attribute record: an attribute type with int, double and String value slots, linked to
 * a PlanID and a HistoryID, with a status and update stamps. Set methods raise a private dirty
 * flag that setClean lowers; setOriginalLocalID and setPrimaryKey are the exceptions and leave it
 * alone. isContentEqual compares the status, the type and the three value slots, while isEqual
 * compares every indexed field. The IDX constants number the 14 fields 0 to 13 in declaration
 * order.
 */
package evronia.typesg;

import java.io.Serializable;

import ralradex.types.SyncObject;

public class PlanAttr extends SyncObject implements Serializable {

	private boolean m_bIsDirty 								= false;

	protected int m_nAttrID									= 0;
	protected int m_nHistoryID								= 0;
	/**
	 * Status starts at 1 while the other ints start at 0, so a new PlanAttr and one with status 0
	 * differ under both comparisons.
	 */
	protected int m_nStatus									= 1;
	protected int m_nUpdatedBy								= 0;
	protected int m_nUpdatedDate							= 0;
	protected int m_nUpdatedTime							= 0;
	protected int m_nPlanID									= 0;
	protected int m_nAttrType								= 0;
	protected int m_nIntValue								= 0;
	protected double m_dDoubleValue							= 0.0;
	protected String m_strStringValue						= null;
	protected int m_nLocalChangeID							= 0;
	protected int m_nMasterChangeID							= 0;
	protected int m_nOriginalLocalID						= 0;

	public PlanAttr() {
	}

	/**
	 * Copies all 14 indexed fields from obj, which must not be null. StringValue gets a new String
	 * only when the source is non-null. The dirty flag is not copied, so the copy starts clean.
	 */
	public PlanAttr(PlanAttr obj) {

		this.m_nAttrID					= obj.m_nAttrID;
		this.m_nHistoryID				= obj.m_nHistoryID;
		this.m_nStatus					= obj.m_nStatus;
		this.m_nUpdatedBy				= obj.m_nUpdatedBy;
		this.m_nUpdatedDate				= obj.m_nUpdatedDate;
		this.m_nUpdatedTime				= obj.m_nUpdatedTime;
		this.m_nPlanID					= obj.m_nPlanID;
		this.m_nAttrType				= obj.m_nAttrType;
		this.m_nIntValue				= obj.m_nIntValue;
		this.m_dDoubleValue				= obj.m_dDoubleValue;
		if (null != obj.m_strStringValue)
			this.m_strStringValue			= new String(obj.m_strStringValue);
		this.m_nLocalChangeID			= obj.m_nLocalChangeID;
		this.m_nMasterChangeID			= obj.m_nMasterChangeID;
		this.m_nOriginalLocalID			= obj.m_nOriginalLocalID;

	}

	/**
	 * Looks only at Status, AttrType and the three value slots. AttrID, HistoryID, PlanID, the
	 * update stamps and the change ids are ignored. A null argument, or one that is not a
	 * PlanAttr, returns false.
	 */
	public boolean isContentEqual(SyncObject obj) {

		if (!(obj instanceof PlanAttr))
			return false;

		PlanAttr compare = (PlanAttr) obj;

		if (compare.m_nStatus != this.m_nStatus)
			return false;
		if (compare.m_nAttrType != this.m_nAttrType)
			return false;
		if (compare.m_nIntValue != this.m_nIntValue)
			return false;
		// Uses primitive !=, so 0.0 and -0.0 match, while a NaN value never matches, not even
		// itself.
		if (compare.m_dDoubleValue != this.m_dDoubleValue)
			return false;

		// Exactly one null side means unequal, and two nulls count as equal. equals below runs
		// only when both sides are non-null.
		if (compare.m_strStringValue != null && this.m_strStringValue == null || compare.m_strStringValue == null && this.m_strStringValue != null)
			return false;

		if (compare.m_strStringValue != null)
			if (compare.m_strStringValue.equals(this.m_strStringValue) == false)
				return false;

		return true;
	}

	/**
	 * Checks every indexed field in IDX order and stops at the first difference; compare must not
	 * be null. The dirty flag is not compared.
	 */
	public boolean isEqual(PlanAttr compare) {
		if (compare.m_nAttrID != this.m_nAttrID )
			return false;
		if (compare.m_nHistoryID != this.m_nHistoryID )
			return false;
		if (compare.m_nStatus != this.m_nStatus)
			return false;
		if (compare.m_nUpdatedBy != this.m_nUpdatedBy )
			return false;
		if (compare.m_nUpdatedDate != this.m_nUpdatedDate )
			return false;
		if (compare.m_nUpdatedTime != this.m_nUpdatedTime )
			return false;
		if (compare.m_nPlanID != this.m_nPlanID )
			return false;
		if (compare.m_nAttrType != this.m_nAttrType)
			return false;
		if (compare.m_nIntValue != this.m_nIntValue)
			return false;
		if (compare.m_dDoubleValue != this.m_dDoubleValue)
			return false;

		if (compare.m_strStringValue != null && this.m_strStringValue == null || compare.m_strStringValue == null && this.m_strStringValue != null)
			return false;

		if (compare.m_strStringValue != null)
			if (compare.m_strStringValue.equals(this.m_strStringValue) == false)
				return false;
		if (compare.m_nLocalChangeID != this.m_nLocalChangeID )
			return false;
		if (compare.m_nMasterChangeID != this.m_nMasterChangeID )
			return false;
		if (compare.m_nOriginalLocalID != this.m_nOriginalLocalID )
			return false;
		return true;
	}

	/**
	 * setClean only lowers the flag; no field values change.
	 */
	public boolean       isDirty()            { return m_bIsDirty; }
	public void          setClean()           { m_bIsDirty = false; }

    public int 	getAttrID()									{ return m_nAttrID; }
    public void 	setAttrID( int value  )				{ m_nAttrID = value; m_bIsDirty = true; }

	public int 	getHistoryID()									{ return m_nHistoryID; }
	public void 	setHistoryID( int value  )				{ m_nHistoryID = value; m_bIsDirty = true;  }

    public int 	getStatus()									{ return m_nStatus; }
    /**
     * Each setter here stores the value unchecked and raises the dirty flag even if the value is
     * unchanged.
     */
    public void 	setStatus( int value  )				{ m_nStatus = value; m_bIsDirty = true;  }


    public int 	getUpdatedBy()									{ return m_nUpdatedBy; }
    public void 	setUpdatedBy( int value  )				{ m_nUpdatedBy = value; m_bIsDirty = true; }

    public int 	getUpdatedDate()									{ return m_nUpdatedDate; }
    public void 	setUpdatedDate( int value  )				{ m_nUpdatedDate = value; m_bIsDirty = true; }

    public int 	getUpdatedTime()									{ return m_nUpdatedTime; }
    public void 	setUpdatedTime( int value  )				{ m_nUpdatedTime = value; m_bIsDirty = true; }

	public int 	getPlanID()									{ return m_nPlanID; }
	public void 	setPlanID( int value  )				{ m_nPlanID = value; m_bIsDirty = true; }

    public int 	getAttrType()									{ return m_nAttrType; }
    public void 	setAttrType( int value  )				{ m_nAttrType = value; m_bIsDirty = true;  }

    public int 	getIntValue()									{ return m_nIntValue; }
    public void 	setIntValue( int value  )				{ m_nIntValue = value; m_bIsDirty = true;  }

    public double 	getDoubleValue()									{ return m_dDoubleValue; }
    public void 	setDoubleValue( double value  )				{ m_dDoubleValue = value; m_bIsDirty = true;  }

    public String 	getStringValue()									{ return m_strStringValue; }
    public void 	setStringValue( String value  )				{ m_strStringValue = value; m_bIsDirty = true; }

	public int getLocalChangeID() { return m_nLocalChangeID; }
	public void setLocalChangeID(int value) { m_nLocalChangeID = value; m_bIsDirty = true; }

	public int getMasterChangeID() { return m_nMasterChangeID; }
	public void setMasterChangeID(int value) { m_nMasterChangeID = value; m_bIsDirty = true; }

	public int		getOriginalLocalID()	{ return m_nOriginalLocalID; }
	/**
	 * This setter leaves the dirty flag untouched, unlike the other setters.
	 */
	public void 	setOriginalLocalID(int value) { m_nOriginalLocalID = value; }

	/**
	 * getPrimaryKey and setPrimaryKey use the AttrID field. setPrimaryKey(3) writes the same field
	 * as setAttrID(3) but leaves isDirty as it was.
	 */
	public int		getPrimaryKey()	{ return m_nAttrID; }
	public void 	setPrimaryKey(int value) { m_nAttrID = value; }

	/**
	 * This is the maximum length for StringValue, 260; setStringValue does not compare values
	 * against it.
	 */
	public static final short LEN_StringValue                                = 260;


	/**
	 * The constants give field positions 0 to 13 in declaration order. NUM_FIELDS is 14, one past
	 * the last index, and the dirty flag has no index.
	 */
	public static final short IDX_AttrID                                     = 0;
	public static final short IDX_HistoryID                                  = 1;
	public static final short IDX_Status                                     = 2;
	public static final short IDX_UpdatedBy                                  = 3;
	public static final short IDX_UpdatedDate                                = 4;
	public static final short IDX_UpdatedTime                                = 5;
	public static final short IDX_PlanID                                     = 6;
	public static final short IDX_AttrType                                   = 7;
	public static final short IDX_IntValue                                   = 8;
	public static final short IDX_DoubleValue                                = 9;
	public static final short IDX_StringValue                                = 10;
	public static final short IDX_LocalChangeID                              = 11;
	public static final short IDX_MasterChangeID                             = 12;
	public static final short IDX_OriginalLocalID                            = 13;
	public static final short NUM_FIELDS                                     = 14;
}
