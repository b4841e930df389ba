/*
 * Holds one task attribute record as eleven values numbered by the IDX_ constants: six bookkeeping
 * columns, then the owning task, an attribute type and three value slots (int, double, string).
 * Every setter marks the record dirty, and only setClean and the constructors clear the flag. Each
 * int field has an int setter and an Integer setter that unboxes. The copy constructor and isEqual
 * walk the same eleven values, so a new field needs adding to both.
 */
package ralradex.typesg;

import java.io.Serializable;

// TaskAttrib: Task Attributes
public class TaskAttrib implements Serializable {

	/**
	 * Left out of isEqual and the IDX_ numbering; because it is not transient, serialization
	 * carries it along.
	 */
	private boolean m_bIsDirty;

	// Database Columns:
	protected int m_nAttrID;

	protected int m_nHistoryID;

	protected int m_nStatus;

	protected int m_nUpdatedBy;

	protected int m_nUpdatedDate;

	protected int m_nUpdatedTime;

	// Data Members:
	protected int m_nTaskID;

	protected int m_nAttrType;

	protected int m_nIntValue;

	protected double m_dDoubleValue;

	protected String m_strStringValue;

	/**
	 * Declared only; setStringValue does not check the length.
	 */
	static public final short LEN_StringValue = 512;

	/**
	 * Positions 0 to 10 follow declaration order, so NUM_FIELDS is 11.
	 */
	static public final short IDX_AttrID = 0;

	static public final short IDX_HistoryID = 1;

	static public final short IDX_Status = 2;

	static public final short IDX_UpdatedBy = 3;

	static public final short IDX_UpdatedDate = 4;

	static public final short IDX_UpdatedTime = 5;

	static public final short IDX_TaskID = 6;

	static public final short IDX_AttrType = 7;

	static public final short IDX_IntValue = 8;

	static public final short IDX_DoubleValue = 9;

	static public final short IDX_StringValue = 10;

	static public final short NUM_FIELDS = 11;

	public TaskAttrib() {
		m_bIsDirty = false;
		// A fresh attribute is clean, has status 0x1, and has zeros in the other numbers and null
		// in the string.
		m_nStatus = 0x1;
	}

	// Java copy constructor
	public TaskAttrib( TaskAttrib t ) {
		// The result is clean whatever t's flag; a null string value stays null instead of
		// becoming empty.
		m_bIsDirty = false;
		m_nAttrID = t.m_nAttrID;
		m_nHistoryID = t.m_nHistoryID;
		m_nStatus = t.m_nStatus;
		m_nUpdatedBy = t.m_nUpdatedBy;
		m_nUpdatedDate = t.m_nUpdatedDate;
		m_nUpdatedTime = t.m_nUpdatedTime;
		m_nTaskID = t.m_nTaskID;
		m_nAttrType = t.m_nAttrType;
		m_nIntValue = t.m_nIntValue;
		m_dDoubleValue = t.m_dDoubleValue;
		if ( t.m_strStringValue != null )
			m_strStringValue = new String(t.m_strStringValue);
	}

	/**
	 * True only if all eleven values match; the dirty flag plays no part. A null t throws
	 * NullPointerException.
	 */
	public boolean isEqual( TaskAttrib t ) {
		if ( t.m_nAttrID != m_nAttrID)
			return false;
		if ( t.m_nHistoryID != m_nHistoryID)
			return false;
		if ( t.m_nStatus != m_nStatus)
			return false;
		if ( t.m_nUpdatedBy != m_nUpdatedBy)
			return false;
		if ( t.m_nUpdatedDate != m_nUpdatedDate)
			return false;
		if ( t.m_nUpdatedTime != m_nUpdatedTime)
			return false;
		if ( t.m_nTaskID != m_nTaskID)
			return false;
		if ( t.m_nAttrType != m_nAttrType)
			return false;
		if ( t.m_nIntValue != m_nIntValue)
			return false;
		// Uses primitive comparison, so a NaN value never equals itself here, while 0.0 and -0.0
		// compare equal.
		if ( t.m_dDoubleValue != m_dDoubleValue)
			return false;
		// Exactly one side null means unequal. This ensures equals below runs only when both are
		// non-null, so two nulls compare equal.
		if ( (t.m_strStringValue!= null) && (m_strStringValue == null) ||
			 (t.m_strStringValue== null) && (m_strStringValue != null) )
			return false;
		if ( (t.m_strStringValue!= null) && (!t.m_strStringValue.equals(m_strStringValue)) )
			return false;
		return true;
	}

	public boolean isDirty() {
		return m_bIsDirty;
	}

	public void setClean() {
		m_bIsDirty = false;
	}

	public int getAttrID() {
		return m_nAttrID;
	}

	public void setAttrID( int attrid ) {
		m_nAttrID = attrid;
		m_bIsDirty = true;
	}

	/**
	 * Unboxing a null Integer throws NullPointerException before the dirty flag is set; the same
	 * holds for every Integer overload below.
	 */
	public void setAttrID( Integer attrid ) {
		m_nAttrID = attrid;
		m_bIsDirty = true;
	}

	public int getHistoryID() {
		return m_nHistoryID;
	}

	public void setHistoryID( int historyid ) {
		m_nHistoryID = historyid;
		m_bIsDirty = true;
	}

	public void setHistoryID( Integer historyid ) {
		m_nHistoryID = historyid;
		m_bIsDirty = true;
	}

	public int getStatus() {
		return m_nStatus;
	}

	public void setStatus( int status ) {
		m_nStatus = status;
		m_bIsDirty = true;
	}

	public void setStatus( Integer status ) {
		m_nStatus = status;
		m_bIsDirty = true;
	}

	public int getUpdatedBy() {
		return m_nUpdatedBy;
	}

	public void setUpdatedBy( int updatedby ) {
		m_nUpdatedBy = updatedby;
		m_bIsDirty = true;
	}

	public void setUpdatedBy( Integer updatedby ) {
		m_nUpdatedBy = updatedby;
		m_bIsDirty = true;
	}

	public int getUpdatedDate() {
		return m_nUpdatedDate;
	}

	public void setUpdatedDate( int updateddate ) {
		m_nUpdatedDate = updateddate;
		m_bIsDirty = true;
	}

	public void setUpdatedDate( Integer updateddate ) {
		m_nUpdatedDate = updateddate;
		m_bIsDirty = true;
	}

	public int getUpdatedTime() {
		return m_nUpdatedTime;
	}

	public void setUpdatedTime( int updatedtime ) {
		m_nUpdatedTime = updatedtime;
		m_bIsDirty = true;
	}

	public void setUpdatedTime( Integer updatedtime ) {
		m_nUpdatedTime = updatedtime;
		m_bIsDirty = true;
	}

	public int getTaskID() {
		return m_nTaskID;
	}

	public void setTaskID( int taskid ) {
		m_nTaskID = taskid;
		m_bIsDirty = true;
	}

	public void setTaskID( Integer taskid ) {
		m_nTaskID = taskid;
		m_bIsDirty = true;
	}

	public int getAttrType() {
		return m_nAttrType;
	}

	public void setAttrType( int attrtype ) {
		m_nAttrType = attrtype;
		m_bIsDirty = true;
	}

	public void setAttrType( Integer attrtype ) {
		m_nAttrType = attrtype;
		m_bIsDirty = true;
	}

	public int getIntValue() {
		return m_nIntValue;
	}

	public void setIntValue( int intvalue ) {
		m_nIntValue = intvalue;
		m_bIsDirty = true;
	}

	public void setIntValue( Integer intvalue ) {
		m_nIntValue = intvalue;
		m_bIsDirty = true;
	}

	public double getDoubleValue() {
		return m_dDoubleValue;
	}

	/**
	 * Unlike the int fields, the double value has no boxed overload.
	 */
	public void setDoubleValue( double doublevalue ) {
		m_dDoubleValue = doublevalue;
		m_bIsDirty = true;
	}

	public String getStringValue() {
		return m_strStringValue;
	}

	public void setStringValue( String stringvalue ) {
		m_strStringValue = stringvalue;
		m_bIsDirty = true;
	}

}
