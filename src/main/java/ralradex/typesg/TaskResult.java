/*
 * Holds one task run result as eight int values numbered by the IDX_ constants: an id, a status,
 * the task it belongs to, start and stop date and time, and a result code. Every setter marks the
 * record dirty, and only setClean and the constructors clear that flag. Each field has an int
 * setter and an Integer setter that unboxes. The copy constructor and isEqual cover the same eight
 * values, so a new field needs adding to both.
 */
package ralradex.typesg;

import java.io.Serializable;

public class TaskResult implements Serializable {

	/**
	 * This flag is not part of isEqual or the IDX_ numbering, but it is not transient, so
	 * serialization keeps it.
	 */
	private boolean m_bIsDirty;

	protected int m_nResultID;

	protected int m_nStatus;

	protected int m_nTaskID;

	protected int m_nStartDate;

	protected int m_nStartTime;

	protected int m_nStopDate;

	protected int m_nStopTime;

	protected int m_nResultCode;

	/**
	 * Indices 0 to 7 match declaration order, so NUM_FIELDS is 8.
	 */
	static public final short IDX_ResultID = 0;

	static public final short IDX_Status = 1;

	static public final short IDX_TaskID = 2;

	static public final short IDX_StartDate = 3;

	static public final short IDX_StartTime = 4;

	static public final short IDX_StopDate = 5;

	static public final short IDX_StopTime = 6;

	static public final short IDX_ResultCode = 7;

	static public final short NUM_FIELDS = 8;

	public TaskResult() {
		m_bIsDirty = false;
		// A new result is clean with status 0x1 and all other fields at 0.
		m_nStatus = 0x1;
	}

	// Java copy constructor
	public TaskResult( TaskResult t ) {
		// All values are ints, so this is a full copy of the data; the copy starts clean whatever
		// t's flag is.
		m_bIsDirty = false;
		m_nResultID = t.m_nResultID;
		m_nStatus = t.m_nStatus;
		m_nTaskID = t.m_nTaskID;
		m_nStartDate = t.m_nStartDate;
		m_nStartTime = t.m_nStartTime;
		m_nStopDate = t.m_nStopDate;
		m_nStopTime = t.m_nStopTime;
		m_nResultCode = t.m_nResultCode;
	}

	/**
	 * True only when all eight ints match; the dirty flag is not compared. A null t throws
	 * NullPointerException.
	 */
	public boolean isEqual( TaskResult t ) {
		if ( t.m_nResultID != m_nResultID)
			return false;
		if ( t.m_nStatus != m_nStatus)
			return false;
		if ( t.m_nTaskID != m_nTaskID)
			return false;
		if ( t.m_nStartDate != m_nStartDate)
			return false;
		if ( t.m_nStartTime != m_nStartTime)
			return false;
		if ( t.m_nStopDate != m_nStopDate)
			return false;
		if ( t.m_nStopTime != m_nStopTime)
			return false;
		if ( t.m_nResultCode != m_nResultCode)
			return false;
		return true;
	}

	public boolean isDirty() {
		return m_bIsDirty;
	}

	public void setClean() {
		m_bIsDirty = false;
	}

	public int getResultID() {
		return m_nResultID;
	}

	public void setResultID(int resultid) {
		m_nResultID = resultid;
		m_bIsDirty = true;
	}

	/**
	 * A null Integer throws NullPointerException on unboxing before the flag is set; every Integer
	 * overload here behaves the same way.
	 */
	public void setResultID(Integer resultid) {
		m_nResultID = resultid;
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

	public int getTaskID() {
		return m_nTaskID;
	}

	public void setTaskID(int taskid) {
		m_nTaskID = taskid;
		m_bIsDirty = true;
	}

	public void setTaskID(Integer taskid) {
		m_nTaskID = taskid;
		m_bIsDirty = true;
	}

	public int getStartDate() {
		return m_nStartDate;
	}

	public void setStartDate(int startdate) {
		m_nStartDate = startdate;
		m_bIsDirty = true;
	}

	public void setStartDate(Integer startdate) {
		m_nStartDate = startdate;
		m_bIsDirty = true;
	}

	public int getStartTime() {
		return m_nStartTime;
	}

	public void setStartTime(int starttime) {
		m_nStartTime = starttime;
		m_bIsDirty = true;
	}

	public void setStartTime(Integer starttime) {
		m_nStartTime = starttime;
		m_bIsDirty = true;
	}

	public int getStopDate() {
		return m_nStopDate;
	}

	public void setStopDate(int stopdate) {
		m_nStopDate = stopdate;
		m_bIsDirty = true;
	}

	public void setStopDate(Integer stopdate) {
		m_nStopDate = stopdate;
		m_bIsDirty = true;
	}

	public int getStopTime() {
		return m_nStopTime;
	}

	public void setStopTime(int stoptime) {
		m_nStopTime = stoptime;
		m_bIsDirty = true;
	}

	public void setStopTime(Integer stoptime) {
		m_nStopTime = stoptime;
		m_bIsDirty = true;
	}

	public int getResultCode() {
		return m_nResultCode;
	}

	public void setResultCode(int resultcode) {
		m_nResultCode = resultcode;
		m_bIsDirty = true;
	}

	public void setResultCode(Integer resultcode) {
		m_nResultCode = resultcode;
		m_bIsDirty = true;
	}

}
