/*
 * Holds one attribute value of an implant record, with int, string and double slots, as a
 * serializable SyncObject that can be copied and compared during sync. Every setter except
 * setOriginalLocalID and setPrimaryKey raises a shared dirty flag, and only setClean lowers it.
 * isContentEqual compares just the value fields, while isEqual compares every stored field. The
 * IDX constants number the fields in declaration order.
 */
package sellemex.typesg;

import java.io.Serializable;

import ralradex.types.SyncObject;

public class ImplantAttrib extends SyncObject implements Serializable {
	

	/**
	 * The flag is not copied by the copy constructor, so a copy always starts clean. It is not
	 * transient, so serialization carries it along with the data.
	 */
	private boolean m_bIsDirty = false;
	
	protected int m_nAttribID;
	protected int m_nHistoryID;
	protected int m_nImplantID;
	/**
	 * Status starts at 1, not 0, so a freshly built object and one whose status was set to 0
	 * differ under both equality checks.
	 */
	protected int m_nStatus = 1;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nAttribType;
	protected int m_nIntValue;
	protected String	m_strStringValue;
	protected double 	m_dDoubleValue;
	
	/**
	 * These three change IDs are checked by isEqual but ignored by isContentEqual.
	 */
	protected int m_nLocalChangeID;
	protected int m_nMasterChangeID;
	protected int m_nOriginalLocalID;

	/**
	 * Nothing in this class checks or truncates a string against this length; setStringValue
	 * stores any length.
	 */
	public static final short LEN_StringValue = 260;
	
	/**
	 * The indexes run 0 to 13 with no gaps, and NUM_FIELDS is one past the last. Adding a field
	 * means adding an index and raising NUM_FIELDS to keep that invariant.
	 */
	public static final short IDX_AttribID = 0;
	public static final short IDX_HistoryID = 1;
	public static final short IDX_ImplantID = 2;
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
	public static final short IDX_OriginalLocalID= 13;
	public static final short NUM_FIELDS = 14;
	
	/**
	 * Leaves every field at zero or null except status, which stays 1, with the dirty flag false.
	 */
	public ImplantAttrib() {
		
	}
	
	public ImplantAttrib(ImplantAttrib implantattrib) {
		
		// Copies all fourteen stored fields by value; the dirty flag is left at its clean default.
		m_nAttribID = implantattrib.m_nAttribID;
		m_nHistoryID = implantattrib.m_nHistoryID;
		m_nImplantID = implantattrib.m_nImplantID;
		m_nStatus = implantattrib.m_nStatus;
		m_nUpdatedBy = implantattrib.m_nUpdatedBy;
		m_nUpdatedDate = implantattrib.m_nUpdatedDate;
		m_nUpdatedTime = implantattrib.m_nUpdatedTime;
		m_nAttribType = implantattrib.m_nAttribType;
		m_nIntValue = implantattrib.m_nIntValue;
		// A null source string leaves this field null. Otherwise a new String instance is made, so
		// the two objects hold distinct references that still compare equal with equals.
		if (implantattrib.m_strStringValue != null) 
			m_strStringValue = new String(implantattrib.m_strStringValue);
		m_dDoubleValue = implantattrib.m_dDoubleValue;
		
		m_nLocalChangeID = implantattrib.m_nLocalChangeID;
		m_nMasterChangeID = implantattrib.m_nMasterChangeID;
		m_nOriginalLocalID = implantattrib.m_nOriginalLocalID;
	}
	// メンバーの内容が等しいかをチェックする
	// 等しければtrueを返す
	@Override
	public boolean isContentEqual(SyncObject obj) {
		// Only status, attribute type, int value, string value and double value are compared; IDs, update
		// stamps and change IDs are ignored. A null or non-ImplantAttrib argument gives false.
		if (!(obj instanceof ImplantAttrib)) {
			return false;
		}

		ImplantAttrib implantattrib = (ImplantAttrib)obj;	
		
		if (implantattrib.m_nStatus != m_nStatus) {
			return false;
		}
		
		if (implantattrib.m_nAttribType != m_nAttribType) {
			return false;
		}
		
		if (implantattrib.m_nIntValue != m_nIntValue) {
			return false;
		}
		
		// Rejects the case where exactly one side is null. The next check then runs equals only
		// when both are non-null, so two null strings count as equal.
		if ((implantattrib.m_strStringValue != null && m_strStringValue == null) ||
				(implantattrib.m_strStringValue == null && m_strStringValue != null))
			return false;
		if (implantattrib.m_strStringValue != null && !implantattrib.m_strStringValue.equals(m_strStringValue)) {
			return false;
		}
			
		// Plain != on doubles means two NaN values compare unequal, making the objects differ,
		// while 0.0 and -0.0 compare equal.
		if (implantattrib.m_dDoubleValue != m_dDoubleValue) {
			return false;
		}

		return true;
	}
	
	// メンバーの内容が等しいかをチェックする
	// 等しければtrueを返す
	public boolean isEqual(ImplantAttrib implantattrib) {
		// Unlike isContentEqual, this takes no SyncObject and first dereferences the argument
		// here, so a null argument throws NullPointerException. The dirty flag is not compared.
		if (implantattrib.m_nAttribID != m_nAttribID) {
			return false;
		}
		
		if (implantattrib.m_nHistoryID != m_nHistoryID) {
			return false;
		}
		
		if (implantattrib.m_nImplantID != m_nImplantID) {
			return false;
		}
		
		if (implantattrib.m_nStatus != m_nStatus) {
			return false;
		}
		
		if (implantattrib.m_nUpdatedBy != m_nUpdatedBy) {
			return false;
		}
		
		if (implantattrib.m_nUpdatedDate != m_nUpdatedDate) {
			return false;
		}
		
		if (implantattrib.m_nUpdatedTime != m_nUpdatedTime) {
			return false;
		}
		
		if (implantattrib.m_nAttribType != m_nAttribType) {
			return false;
		}
		
		if (implantattrib.m_nIntValue != m_nIntValue) {
			return false;
		}

		if ((implantattrib.m_strStringValue != null && m_strStringValue == null) ||
				(implantattrib.m_strStringValue == null && m_strStringValue != null))
			return false;
		if (implantattrib.m_strStringValue != null && !implantattrib.m_strStringValue.equals(m_strStringValue)) {
			return false;
		}
			
		if (implantattrib.m_dDoubleValue != m_dDoubleValue) {
			return false;
		}
			
		if (implantattrib.m_nLocalChangeID != m_nLocalChangeID) {
			return false;
		}
		
		if (implantattrib.m_nMasterChangeID != m_nMasterChangeID) {
			return false;
		}

		if (implantattrib.m_nOriginalLocalID != m_nOriginalLocalID) {
			return false;
		}

		return true;
	}

	/**
	 * True after any flagged setter call since construction or the last setClean.
	 */
	public boolean isDirty() {
		return m_bIsDirty;
	}
	
	public void setClean() {
		m_bIsDirty = false;
	}
	
	public int getAttribID() {
		return m_nAttribID;
	}

	public void setAttribID(int value) {
		m_nAttribID = value;
		m_bIsDirty = true;
	}

	public int getHistoryID() {
		return m_nHistoryID;
	}

	public void setHistoryID(int value) {
		m_nHistoryID = value;
		m_bIsDirty = true;
	}

	public int getImplantID() {
		return m_nImplantID;
	}

	public void setImplantID(int value) {
		m_nImplantID = value;
		m_bIsDirty = true;
	}

	public int getStatus() {
		return m_nStatus;
	}

	/**
	 * Each setter marks the object dirty even when the value does not change. For example,
	 * setStatus(1) on a fresh object, whose status is already 1, still makes isDirty return true.
	 */
	public void setStatus(int value) {
		m_nStatus = value;
		m_bIsDirty = true;
	}

	public int getUpdatedBy() {
		return m_nUpdatedBy;
	}

	public void setUpdatedBy(int value) {
		m_nUpdatedBy = value;
		m_bIsDirty = true;
	}
	public int getUpdatedDate() {
		return m_nUpdatedDate;
	}

	public void setUpdatedDate(int value) {
		m_nUpdatedDate = value;
		m_bIsDirty = true;
	}

	public int getUpdatedTime() {
		return m_nUpdatedTime;
	}

	public void setUpdatedTime(int value) {
		m_nUpdatedTime = value;
		m_bIsDirty = true;
	}

	public int getAttribType() {
		return m_nAttribType;
	}

	public void setAttribType(int value) {
		m_nAttribType = value;
		m_bIsDirty = true;
	}
	public int getIntValue() {
		return m_nIntValue;
	}

	public void setIntValue(int value) {
		m_nIntValue = value;
		m_bIsDirty = true;
	}

	public String getStringValue() {
		return m_strStringValue;
	}

	public void setStringValue(String value) {
		m_strStringValue = value;
		m_bIsDirty = true;
	}
	
	public double getDoubleValue() {
		return m_dDoubleValue;
	}

	public void setDoubleValue(double value) {
		m_dDoubleValue = value;
		m_bIsDirty = true;
	}
	
	public int getLocalChangeID() {
		return m_nLocalChangeID;
	}
	
	public void setLocalChangeID(int value) {
		m_nLocalChangeID = value;
		m_bIsDirty = true;
	}
	
	public int getMasterChangeID() {
		return m_nMasterChangeID;
	}

	public void setMasterChangeID(int value) {
		m_nMasterChangeID = value;
		m_bIsDirty = true;
	}

	public int getOriginalLocalID() {
		return m_nOriginalLocalID;
	}
	
	/**
	 * Unlike the other setters, this one leaves the dirty flag as it was.
	 */
	public void setOriginalLocalID(int value) {
		m_nOriginalLocalID = value;
	}

//	sync use
	public int getPrimaryKey() { return m_nAttribID; }
	/**
	 * The primary key is the attribute ID field itself. This setter writes the same field as
	 * setAttribID but, unlike it, does not mark the object dirty.
	 */
	public void setPrimaryKey(int value) { m_nAttribID = value; }

}
