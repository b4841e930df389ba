/*
 * Holds one attribute record as plain fields: keys (m_nAttrID, m_nMhID), classifying ints (type,
 * group, status, reference), an int, a double and a string value, and three change IDs read
 * through the SyncObject overrides. Most setters raise a private dirty flag that only the
 * constructors and setClean lower, so a caller can tell whether the object was edited since it was
 * built or last cleaned. isContentEqual compares only the payload fields while isEqual compares
 * all twelve, which separates a content change from a key or change-ID difference.
 */
package evronia.typesg;

import ralradex.types.SyncObject;

public class MedHistAttr extends SyncObject implements java.io.Serializable {

	/**
	 * Cleared by both constructors and setClean and set by the tracked setters; being
	 * non-transient, it is written along with the data when the object is serialized.
	 */
	private boolean m_bIsDirty;
	protected int m_nAttrID;
	protected int m_nMhID;
	protected int m_nAttrType;
	protected int m_nAttrGroup;
	protected int m_nAttrStatus;
	protected int m_nAttrReference;
	protected int m_nIntValue;
	protected double m_dDoubleValue;
	protected String m_strStringValue;
	protected int m_nLocalChangeID;
	protected int m_nMasterChangeID;
	protected int m_nOriginalLocalID;
	/**
	 * Declared limit for the string value; setStringValue stores a string of any length without
	 * checking it.
	 */
	public static final short LEN_StringValue = 1000;
	/**
	 * Positions 0 to 11 follow the declaration order of the data fields, and NUM_FIELDS equals
	 * their count; the dirty flag has no index.
	 */
	public static final short IDX_AttrID = 0;
	public static final short IDX_MhID = 1;
	public static final short IDX_AttrType = 2;
	public static final short IDX_AttrGroup = 3;
	public static final short IDX_AttrStatus = 4;
	public static final short IDX_AttrReference = 5;
	public static final short IDX_IntValue = 6;
	public static final short IDX_DoubleValue = 7;
	public static final short IDX_StringValue = 8;
	public static final short IDX_LocalChangeID = 9;
	public static final short IDX_MasterChangeID = 10;
	public static final short IDX_OriginalLocalID = 11;
	public static final short NUM_FIELDS = 12;

	public MedHistAttr() {
		m_bIsDirty = false;		
	}

	/**
	 * Copies every data field from the source, keys and change IDs included, but the copy starts
	 * clean whatever the source's flag; a null source throws NullPointerException.
	 */
	public MedHistAttr(MedHistAttr medhistattr) {
		m_bIsDirty = false;
		m_nAttrID = medhistattr.m_nAttrID;
		m_nMhID = medhistattr.m_nMhID;
		m_nAttrType = medhistattr.m_nAttrType;
		m_nAttrGroup = medhistattr.m_nAttrGroup;
		m_nAttrStatus = medhistattr.m_nAttrStatus;
		m_nAttrReference = medhistattr.m_nAttrReference;
		m_nIntValue = medhistattr.m_nIntValue;
		m_dDoubleValue = medhistattr.m_dDoubleValue;
		if(medhistattr.m_strStringValue != null) {
			m_strStringValue = new String(medhistattr.m_strStringValue);
		}
		m_nLocalChangeID = medhistattr.m_nLocalChangeID;
		m_nMasterChangeID = medhistattr.m_nMasterChangeID;
		m_nOriginalLocalID = medhistattr.m_nOriginalLocalID;
	}

	/**
	 * AttrID, MhID and the three change IDs are skipped, so records with different keys but the
	 * same payload match; a null or non-MedHistAttr argument gives false.
	 */
	@Override
	public boolean isContentEqual(SyncObject other) {
		if(!(other instanceof MedHistAttr)) {
			return false;
		}
		MedHistAttr medhistattr = (MedHistAttr)other;
		if(medhistattr.m_nAttrType != m_nAttrType) {
			return false;
		} else if(medhistattr.m_nAttrGroup != m_nAttrGroup) {
			return false;
		} else if(medhistattr.m_nAttrStatus != m_nAttrStatus) {
			return false;
		} else if(medhistattr.m_nAttrReference != m_nAttrReference) {
			return false;
		} else if(medhistattr.m_nIntValue != m_nIntValue) {
			return false;
		} else if(medhistattr.m_dDoubleValue != m_dDoubleValue) {
			return false;
		} if((medhistattr.m_strStringValue != null) && (m_strStringValue == null) || ((medhistattr.m_strStringValue == null) && (m_strStringValue != null))) {		
			return false;
		} else if((medhistattr.m_strStringValue != null) && (!medhistattr.m_strStringValue.equals(m_strStringValue))) {
			return false;
		}
		return true;
	}
	
	/**
	 * Compares all twelve data fields with the same null-string and double rules as
	 * isContentEqual, but not the dirty flag; a null argument throws NullPointerException.
	 */
	public boolean isEqual(MedHistAttr medhistattr) {
		if(medhistattr.m_nAttrID != m_nAttrID) {
			return false;
		} else if(medhistattr.m_nMhID != m_nMhID) {
			return false;
		} else if(medhistattr.m_nAttrType != m_nAttrType) {
			return false;
		} else if(medhistattr.m_nAttrGroup != m_nAttrGroup) {
			return false;
		} else if(medhistattr.m_nAttrStatus != m_nAttrStatus) {
			return false;
		} else if(medhistattr.m_nAttrReference != m_nAttrReference) {
			return false;
		} else if(medhistattr.m_nIntValue != m_nIntValue) {
			return false;
		} else if(medhistattr.m_dDoubleValue != m_dDoubleValue) {
			return false;
		} if((medhistattr.m_strStringValue != null) && (m_strStringValue == null) || ((medhistattr.m_strStringValue == null) && (m_strStringValue != null))) {		
			return false;
		} else if((medhistattr.m_strStringValue != null) && (!medhistattr.m_strStringValue.equals(m_strStringValue))) {
			return false;
		} else if(medhistattr.m_nLocalChangeID != m_nLocalChangeID) {
			return false;
		} else if(medhistattr.m_nMasterChangeID != m_nMasterChangeID) {
			return false;
		} else if(medhistattr.m_nOriginalLocalID != m_nOriginalLocalID) {
			return false;
		}		
		return true;
	}
	
	@Override
	public boolean isDirty() {
		return m_bIsDirty;
	}

	@Override
	public void setClean() {
		m_bIsDirty = false;
	}
	
	public int getAttrID() {
		return m_nAttrID;
	}

	/**
	 * Each setter from here through setMasterChangeID marks the object dirty, even when the new
	 * value equals the old one.
	 */
	public void setAttrID(int nAttrID) {
		m_nAttrID = nAttrID;
		m_bIsDirty = true;
	}
	
	public int getMhID() {
		return m_nMhID;
	}

	public void setMhID(int nMhID) {
		m_nMhID = nMhID;
		m_bIsDirty = true;
	}
	
	public int getAttrType() {
		return m_nAttrType;
	}

	public void setAttrType(int nAttrType) {
		m_nAttrType = nAttrType;
		m_bIsDirty = true;
	}
	
	public int getAttrGroup() {
		return m_nAttrGroup;
	}

	public void setAttrGroup(int nAttrGroup) {
		m_nAttrGroup = nAttrGroup;
		m_bIsDirty = true;
	}
	
	public int getAttrStatus() {
		return m_nAttrStatus;
	}

	public void setAttrStatus(int nAttrStatus) {
		m_nAttrStatus = nAttrStatus;
		m_bIsDirty = true;
	}
	
	public int getAttrReference() {
		return m_nAttrReference;
	}

	public void setAttrReference(int nAttrReference) {
		m_nAttrReference = nAttrReference;
		m_bIsDirty = true;
	}
	
	public int getIntValue() {
		return m_nIntValue;
	}

	public void setIntValue(int nIntValue) {
		m_nIntValue = nIntValue;
		m_bIsDirty = true;
	}
	
	public double getDoubleValue() {
		return m_dDoubleValue;
	}

	public void setDoubleValue(double dDoubleValue) {
		m_dDoubleValue = dDoubleValue;
		m_bIsDirty = true;
	}
	
	public String getStringValue() {
		return m_strStringValue;
	}

	public void setStringValue(String strStringValue) {
		m_strStringValue = strStringValue;
		m_bIsDirty = true;
	}
	
	@Override
	public int getLocalChangeID() {
		return m_nLocalChangeID;
	}

	@Override
	public void setLocalChangeID(int nLocalChangeID) {
		m_nLocalChangeID = nLocalChangeID;
		m_bIsDirty = true;
	}
	
	@Override
	public int getMasterChangeID() {
		return m_nMasterChangeID;
	}

	@Override
	public void setMasterChangeID(int nMasterChangeID) {
		m_nMasterChangeID = nMasterChangeID;
		m_bIsDirty = true;
	}
	
	@Override
	public int getOriginalLocalID() {
		return m_nOriginalLocalID;
	}

	/**
	 * Unlike the setters above, leaves the dirty flag as it is.
	 */
	@Override
	public void setOriginalLocalID(int id) {
		m_nOriginalLocalID = id;
	}
	
	@Override
	public int getPrimaryKey() {
		return m_nAttrID;
	}
	
	/**
	 * The primary key is the AttrID field; this writes it like setAttrID but without marking the
	 * object dirty.
	 */
	@Override
	public void setPrimaryKey(int id) {
		m_nAttrID = id;
	}

}
