/*
 * Holds one order number record, a serializable bean of seven ints and two strings, among them a
 * license ID and the order number text, with setters that mark it dirty on every write and
 * setClean to clear that mark. The copy constructor and isEqual cover the nine fields numbered by
 * the IDX constants, in an order where the order number string sits at index 1.
 */
package obrera.typesg;

import java.io.Serializable;

public class OrderNumber implements Serializable {

	/**
	 * Private flag set by each setter and cleared only by setClean; not copied by the copy
	 * constructor or compared by isEqual.
	 */
	private boolean m_bIsDirty = false;

	protected int m_nOrderNumberID;
	protected String m_strOrderNumber;
	protected int m_nLicenseID;
	protected int m_nHistoryID;
	/**
	 * Defaults to 1 for a new object; the copy constructor overwrites it with the source's value.
	 */
	protected int m_nStatus = 1;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected String m_strCompID;

	/**
	 * Setters store strings as given and never compare them against these lengths.
	 */
	public static final short LEN_OrderNumber = 32;
	public static final short LEN_CompID = 20;


	public static final short IDX_OrderNumberID = 0;
	public static final short IDX_OrderNumber = 1;
	public static final short IDX_LicenseID = 2;
	public static final short IDX_HistoryID = 3;
	public static final short IDX_Status = 4;
	public static final short IDX_UpdatedBy = 5;
	public static final short IDX_UpdatedDate = 6;
	public static final short IDX_UpdatedTime = 7;
	public static final short IDX_CompID = 8;

	public static final short NUM_FIELDS = 9;



	public OrderNumber() {
	}

	/**
	 * Field-by-field copy; the null guards avoid new String(null), which throws, and leave null
	 * strings null. The copy starts clean even when obj is dirty.
	 */
	public OrderNumber(OrderNumber obj) {

		m_nOrderNumberID = obj.m_nOrderNumberID;
		if (obj.m_strOrderNumber != null)
			m_strOrderNumber = new String(obj.m_strOrderNumber);
		m_nLicenseID = obj.m_nLicenseID;
		m_nHistoryID = obj.m_nHistoryID;
		m_nStatus = obj.m_nStatus;
		m_nUpdatedBy = obj.m_nUpdatedBy;
		m_nUpdatedDate = obj.m_nUpdatedDate;
		m_nUpdatedTime = obj.m_nUpdatedTime;
		if (obj.m_strCompID != null)
			m_strCompID = new String(obj.m_strCompID);
	}


	/**
	 * Returns false at the first differing field and true otherwise; strings count as equal when
	 * both are null or equals holds, and a null on only one side is a difference. The dirty flag
	 * is not compared, and a null obj throws NullPointerException.
	 */
	public boolean isEqual(OrderNumber obj) {

		if (obj.m_nOrderNumberID != m_nOrderNumberID)
			return false;
		if ((obj.m_strOrderNumber != null && m_strOrderNumber == null) || (obj.m_strOrderNumber == null && m_strOrderNumber != null))
			return false;
		if (obj.m_strOrderNumber != null && !obj.m_strOrderNumber.equals(m_strOrderNumber))
			return false;
		if (obj.m_nLicenseID != m_nLicenseID)
			return false;
		if (obj.m_nHistoryID != m_nHistoryID)
			return false;
		if (obj.m_nStatus != m_nStatus)
			return false;
		if (obj.m_nUpdatedBy != m_nUpdatedBy)
			return false;
		if (obj.m_nUpdatedDate != m_nUpdatedDate)
			return false;
		if (obj.m_nUpdatedTime != m_nUpdatedTime)
			return false;
		if ((obj.m_strCompID != null && m_strCompID == null) || (obj.m_strCompID == null && m_strCompID != null))
			return false;
		if (obj.m_strCompID != null && !obj.m_strCompID.equals(m_strCompID))
			return false;

		return true;
	}


	public boolean isDirty() {
		return m_bIsDirty;
	}


	public void setClean() {
		m_bIsDirty = false;
	}

	public int getOrderNumberID() {
		return m_nOrderNumberID;
	}

	public void setOrderNumberID(int val) {
		m_nOrderNumberID = val;
		m_bIsDirty = true;
	}

	public String getOrderNumber() {
		return m_strOrderNumber;
	}

	/**
	 * Keeps the given reference, null included, and marks dirty even if the value is unchanged.
	 */
	public void setOrderNumber(String val) {
		m_strOrderNumber = val;
		m_bIsDirty = true;
	}

	public int getLicenseID() {
		return m_nLicenseID;
	}

	public void setLicenseID(int val) {
		m_nLicenseID = val;
		m_bIsDirty = true;
	}

	public int getHistoryID() {
		return m_nHistoryID;
	}

	public void setHistoryID(int val) {
		m_nHistoryID = val;
		m_bIsDirty = true;
	}

	public int getStatus() {
		return m_nStatus;
	}

	public void setStatus(int val) {
		m_nStatus = val;
		m_bIsDirty = true;
	}

	public int getUpdatedBy() {
		return m_nUpdatedBy;
	}

	public void setUpdatedBy(int val) {
		m_nUpdatedBy = val;
		m_bIsDirty = true;
	}

	public int getUpdatedDate() {
		return m_nUpdatedDate;
	}

	public void setUpdatedDate(int val) {
		m_nUpdatedDate = val;
		m_bIsDirty = true;
	}

	public int getUpdatedTime() {
		return m_nUpdatedTime;
	}

	public void setUpdatedTime(int val) {
		m_nUpdatedTime = val;
		m_bIsDirty = true;
	}

	public String getCompID() {
		return m_strCompID;
	}

	/**
	 * Last setter; adding a field after it also needs lines in the copy constructor, isEqual and
	 * the IDX constants.
	 */
	public void setCompID(String val) {
		m_strCompID = val;
		m_bIsDirty = true;
	}


}
