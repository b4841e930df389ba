/*
 * Holds one server record as seven values numbered by the IDX_ constants, plus a dirty flag that
 * tracks unsaved edits. Each setter stores its value and raises the flag, and only setClean and
 * the constructors lower it, so code that writes the record out should call setClean afterwards.
 * The copy constructor and isEqual both walk the same seven values, so a new field has to be added
 * to both.
 */
package ralradex.typesg;

import java.io.Serializable;

public class SyncServer implements Serializable {

	/**
	 * Not covered by isEqual or the IDX_ numbering, but it is not transient, so it is serialized
	 * with the record.
	 */
	private boolean m_bIsDirty;

	protected int m_nServerID;

	protected int m_nHistoryID;

	protected int m_nStatus;

	protected int m_nUpdatedTime;

	protected int m_nUpdatedDate;

	protected String m_strServerName;

	protected String m_strPassword;

	/**
	 * Limits are only declared; setServerName and setPassword accept strings of any length.
	 */
	static public final short LEN_ServerName = 255;

	static public final short LEN_Password = 25;

	/**
	 * Positions run 0 to 6 in declaration order, so NUM_FIELDS is 7.
	 */
	static public final short IDX_ServerID = 0;

	static public final short IDX_HistoryID = 1;

	static public final short IDX_Status = 2;

	static public final short IDX_UpdatedTime = 3;

	static public final short IDX_UpdatedDate = 4;

	static public final short IDX_ServerName = 5;

	static public final short IDX_Password = 6;

	static public final short NUM_FIELDS = 7;

	public SyncServer() {
		m_bIsDirty = false;
		// A new record is clean, has status 0x1, and has 0 in the other ints and null in both
		// strings.
		m_nStatus = 0x1;
	}

	// Java copy constructor
	public SyncServer( SyncServer t ) {
		// The copy starts clean even when t is dirty; null strings stay null.
		m_bIsDirty = false;
		m_nServerID = t.m_nServerID;
		m_nHistoryID = t.m_nHistoryID;
		m_nStatus = t.m_nStatus;
		m_nUpdatedTime = t.m_nUpdatedTime;
		m_nUpdatedDate = t.m_nUpdatedDate;
		if ( t.m_strServerName != null )
			m_strServerName = new String(t.m_strServerName);
		if ( t.m_strPassword != null )
			m_strPassword = new String(t.m_strPassword);
	}

	/**
	 * True only when all seven values match, and the dirty flag is ignored. Strings compare by
	 * content, and two nulls count as equal. A null t throws NullPointerException.
	 */
	public boolean isEqual( SyncServer t ) {
		if ( t.m_nServerID != m_nServerID)
			return false;
		if ( t.m_nHistoryID != m_nHistoryID)
			return false;
		if ( t.m_nStatus != m_nStatus)
			return false;
		if ( t.m_nUpdatedTime != m_nUpdatedTime)
			return false;
		if ( t.m_nUpdatedDate != m_nUpdatedDate)
			return false;
		if ( (t.m_strServerName!= null) && (m_strServerName == null) ||
			 (t.m_strServerName== null) && (m_strServerName != null) )
			return false;
		if ( (t.m_strServerName!= null) && (!t.m_strServerName.equals(m_strServerName)) )
			return false;
		if ( (t.m_strPassword!= null) && (m_strPassword == null) ||
			 (t.m_strPassword== null) && (m_strPassword != null) )
			return false;
		if ( (t.m_strPassword!= null) && (!t.m_strPassword.equals(m_strPassword)) )
			return false;
		return true;
	}

	public boolean isDirty() {
		return m_bIsDirty;
	}

	public void setClean() {
		m_bIsDirty = false;
	}

	public int getServerID() {
		return m_nServerID;
	}

	public void setServerID( int serverid ) {
		m_nServerID = serverid;
		m_bIsDirty = true;
	}

	public int getHistoryID() {
		return m_nHistoryID;
	}

	public void setHistoryID( int historyid ) {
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

	public int getUpdatedTime() {
		return m_nUpdatedTime;
	}

	public void setUpdatedTime( int updatedtime ) {
		m_nUpdatedTime = updatedtime;
		m_bIsDirty = true;
	}

	public int getUpdatedDate() {
		return m_nUpdatedDate;
	}

	public void setUpdatedDate( int updateddate ) {
		m_nUpdatedDate = updateddate;
		m_bIsDirty = true;
	}

	public String getServerName() {
		return m_strServerName;
	}

	public void setServerName( String servername ) {
		m_strServerName = servername;
		m_bIsDirty = true;
	}

	public String getPassword() {
		return m_strPassword;
	}

	public void setPassword( String password ) {
		m_strPassword = password;
		m_bIsDirty = true;
	}

}
