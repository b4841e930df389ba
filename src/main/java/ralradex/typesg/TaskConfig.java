/*
 * Holds one task configuration record as ten values numbered by the IDX_ constants: six
 * bookkeeping columns followed by task type, name, class name and an active indicator stored as an
 * int. Setters store a value and mark the record dirty, and setClean or construction clears the
 * mark. Each int field has an int setter and an Integer setter. The copy constructor and isEqual
 * cover the same ten values, so a new field needs adding to both.
 */
package ralradex.typesg;

import java.io.Serializable;

public class TaskConfig implements Serializable {

	/**
	 * isEqual does not compare this flag, but it is not transient, so it is serialized with the
	 * other fields.
	 */
	private boolean m_bIsDirty;

	// Database Columns:
	protected int m_nTaskID;

	protected int m_nHistoryID;

	protected int m_nStatus;

	protected int m_nUpdatedBy;

	protected int m_nUpdatedDate;

	protected int m_nUpdatedTime;

	// Data Members:
	protected int m_nTaskType;

	protected String m_strTaskName;

	protected String m_strTaskClass;

	protected int m_nIsActive;

	/**
	 * Neither limit is checked by setTaskName or setTaskClass.
	 */
	static public final short LEN_TaskName = 64;

	static public final short LEN_TaskClass = 128;

	/**
	 * Indices 0 to 9 match declaration order, so NUM_FIELDS is 10.
	 */
	static public final short IDX_TaskID = 0;

	static public final short IDX_HistoryID = 1;

	static public final short IDX_Status = 2;

	static public final short IDX_UpdatedBy = 3;

	static public final short IDX_UpdatedDate = 4;

	static public final short IDX_UpdatedTime = 5;

	static public final short IDX_TaskType = 6;

	static public final short IDX_TaskName = 7;

	static public final short IDX_TaskClass = 8;

	static public final short IDX_IsActive = 9;

	static public final short NUM_FIELDS = 10;

	public TaskConfig() {
		m_bIsDirty = false;
		// Starts clean with status 0x1, the remaining ints at 0 and both strings null.
		m_nStatus = 0x1;
	}

	// Java copy constructor
	public TaskConfig( TaskConfig t ) {
		// The copy is clean even if t is not, and null name or class stays null.
		m_bIsDirty = false;
		m_nTaskID = t.m_nTaskID;
		m_nHistoryID = t.m_nHistoryID;
		m_nStatus = t.m_nStatus;
		m_nUpdatedBy = t.m_nUpdatedBy;
		m_nUpdatedDate = t.m_nUpdatedDate;
		m_nUpdatedTime = t.m_nUpdatedTime;
		m_nTaskType = t.m_nTaskType;
		if ( t.m_strTaskName != null )
			m_strTaskName = new String(t.m_strTaskName);
		if ( t.m_strTaskClass != null )
			m_strTaskClass = new String(t.m_strTaskClass);
		m_nIsActive = t.m_nIsActive;
	}

	/**
	 * Returns true only when all ten values agree, with no regard to the dirty flag. Strings match
	 * by content, and two nulls match. A null t throws NullPointerException.
	 */
	public boolean isEqual( TaskConfig t ) {
		if ( t.m_nTaskID != m_nTaskID)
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
		if ( t.m_nTaskType != m_nTaskType)
			return false;
		// A null on only one side means unequal; this guard lets the equals call below assume both
		// strings are non-null.
		if ( (t.m_strTaskName!= null) && (m_strTaskName == null) ||
			 (t.m_strTaskName== null) && (m_strTaskName != null) )
			return false;
		if ( (t.m_strTaskName!= null) && (!t.m_strTaskName.equals(m_strTaskName)) )
			return false;
		if ( (t.m_strTaskClass!= null) && (m_strTaskClass == null) ||
			 (t.m_strTaskClass== null) && (m_strTaskClass != null) )
			return false;
		if ( (t.m_strTaskClass!= null) && (!t.m_strTaskClass.equals(m_strTaskClass)) )
			return false;
		if ( t.m_nIsActive != m_nIsActive)
			return false;
		return true;
	}

	public boolean isDirty() {
		return m_bIsDirty;
	}

	public void setClean() {
		m_bIsDirty = false;
	}

	public int getTaskID() {
		return m_nTaskID;
	}

	public void setTaskID(int taskid) {
		m_nTaskID = taskid;
		m_bIsDirty = true;
	}

	/**
	 * A null argument fails on unboxing with NullPointerException, and the record stays unchanged
	 * and not marked dirty; the same holds for every Integer overload here.
	 */
	public void setTaskID(Integer taskid) {
		m_nTaskID = taskid;
		m_bIsDirty = true;
	}

	public int getHistoryID() {
		return m_nHistoryID;
	}

	public void setHistoryID(int historyid) {
		m_nHistoryID = historyid;
		m_bIsDirty = true;
	}

	public void setHistoryID(Integer historyid) {
		m_nHistoryID = historyid;
		m_bIsDirty = true;
	}

	public int getStatus() {
		return m_nStatus;
	}

	public void setStatus(int status) {
		m_nStatus = status;
		m_bIsDirty = true;
	}

	public void setStatus(Integer status) {
		m_nStatus = status;
		m_bIsDirty = true;
	}

	public int getUpdatedBy() {
		return m_nUpdatedBy;
	}

	public void setUpdatedBy(int updatedby) {
		m_nUpdatedBy = updatedby;
		m_bIsDirty = true;
	}

	public void setUpdatedBy(Integer updatedby) {
		m_nUpdatedBy = updatedby;
		m_bIsDirty = true;
	}

	public int getUpdatedDate() {
		return m_nUpdatedDate;
	}

	public void setUpdatedDate(int updateddate) {
		m_nUpdatedDate = updateddate;
		m_bIsDirty = true;
	}

	public void setUpdatedDate(Integer updateddate) {
		m_nUpdatedDate = updateddate;
		m_bIsDirty = true;
	}

	public int getUpdatedTime() {
		return m_nUpdatedTime;
	}

	public void setUpdatedTime(int updatedtime) {
		m_nUpdatedTime = updatedtime;
		m_bIsDirty = true;
	}

	public void setUpdatedTime(Integer updatedtime) {
		m_nUpdatedTime = updatedtime;
		m_bIsDirty = true;
	}

	public int getTaskType() {
		return m_nTaskType;
	}

	public void setTaskType(int tasktype) {
		m_nTaskType = tasktype;
		m_bIsDirty = true;
	}

	public void setTaskType(Integer tasktype) {
		m_nTaskType = tasktype;
		m_bIsDirty = true;
	}

	public String getTaskName() {
		return m_strTaskName;
	}

	public void setTaskName(String taskname) {
		m_strTaskName = taskname;
		m_bIsDirty = true;
	}

	public String getTaskClass() {
		return m_strTaskClass;
	}

	public void setTaskClass(String taskclass) {
		m_strTaskClass = taskclass;
		m_bIsDirty = true;
	}

	public int getIsActive() {
		return m_nIsActive;
	}

	/**
	 * Any int is accepted; no range is checked.
	 */
	public void setIsActive(int isactive) {
		m_nIsActive = isactive;
		m_bIsDirty = true;
	}

	public void setIsActive(Integer isactive) {
		m_nIsActive = isactive;
		m_bIsDirty = true;
	}

}
