/*
 * Holds one guarantor record as plain typed fields for the sync framework behind SyncObject, which
 * reads and writes it through the overridden accessors, the primary-key pair and the two equality
 * checks. Most setters raise a private dirty flag that stays up until setClean is called;
 * setOriginalLocalID and setPrimaryKey change values without raising it. The IDX_ constants number
 * the sixteen fields in declaration order, and the LEN_ constants give string lengths, though
 * neither set is referenced inside this class.
 */
package solmetra.typesg;

import java.io.Serializable;

import ralradex.types.SyncObject;

public class Guarantor extends SyncObject implements Serializable{

	/**
	 * Starts false and is not copied by the copy constructor, so a fresh copy always reads as
	 * clean even when its source was dirty.
	 */
	private boolean m_bIsDirty=false;
	protected int m_nGuarantorID;
	protected int m_nHistoryID;
	protected String m_strExternalID;
	protected String m_strSystemID;
	/**
	 * A new record starts with status 1, while every other number starts at 0 and every string at
	 * null.
	 */
	protected int m_nStatus=1;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nRespPersonID;
	protected int m_nPersonID;
	protected int m_nGuarantorType;
	protected int m_nIsPolicyHolder;
	protected String m_strRelationship;
	protected int m_nLocalChangeID;
	protected int m_nMasterChangeID;
	protected int m_nOriginalLocalID;

	public static final short LEN_ExternalID = 64;
	public static final short LEN_SystemID = 32;
	public static final short LEN_Relationship = 20;

	/**
	 * The indexes run 0 to 15 with no gaps, so NUM_FIELDS (16) is the last index plus one; a new
	 * field needs a new index and a matching NUM_FIELDS change.
	 */
	public static final short IDX_GuarantorID = 0;	// key
	public static final short IDX_HistoryID = 1;
	public static final short IDX_ExternalID = 2;
	public static final short IDX_SystemID = 3;
	public static final short IDX_Status = 4;
	public static final short IDX_UpdatedBy = 5;
	public static final short IDX_UpdatedDate = 6;
	public static final short IDX_UpdatedTime = 7;
	public static final short IDX_RespPersonID = 8;
	public static final short IDX_PersonID = 9;
	public static final short IDX_GuarantorType = 10;
	public static final short IDX_IsPolicyHolder = 11;
	public static final short IDX_Relationship = 12;
	public static final short IDX_LocalChangeID = 13;
	public static final short IDX_MasterChangeID = 14;
	public static final short IDX_OriginalLocalID = 15;

	public static final short NUM_FIELDS = 16;

	public Guarantor()
	{

	}

	/**
	 * Copies all sixteen fields. Non-null strings get new String instances and null strings stay
	 * null; a null src throws NullPointerException on the first field read.
	 */
	public Guarantor(Guarantor src)
	{
		m_nGuarantorID = src.m_nGuarantorID;
		m_nHistoryID = src.m_nHistoryID;
		if(src.m_strExternalID!=null) {
			m_strExternalID = new String(src.m_strExternalID);
		}
		if(src.m_strSystemID!=null) {
			m_strSystemID = new String(src.m_strSystemID);
		}
		m_nStatus = src.m_nStatus;
		m_nUpdatedBy = src.m_nUpdatedBy;
		m_nUpdatedDate = src.m_nUpdatedDate;
		m_nUpdatedTime = src.m_nUpdatedTime;
		m_nRespPersonID = src.m_nRespPersonID;
		m_nPersonID = src.m_nPersonID;
		m_nGuarantorType = src.m_nGuarantorType;
		m_nIsPolicyHolder = src.m_nIsPolicyHolder;
		if(src.m_strRelationship!=null) {
			m_strRelationship = new String(src.m_strRelationship);
		}
		m_nLocalChangeID = src.m_nLocalChangeID;
		m_nMasterChangeID = src.m_nMasterChangeID;
		m_nOriginalLocalID = src.m_nOriginalLocalID;
	}

	@Override
	public boolean isContentEqual(SyncObject src) {
		if(!(src instanceof Guarantor))
			return false;		
		Guarantor s = (Guarantor) src;
		if(s.m_nGuarantorID != m_nGuarantorID)
			return false;
		// Returns false when exactly one side is null. The next check handles the case where both
		// are non-null, and two nulls fall through as equal; the same pattern is used for SystemID
		// and Relationship.
		if(s.m_strExternalID!=null && m_strExternalID==null || s.m_strExternalID==null && m_strExternalID!=null)
			return false;
		if(s.m_strExternalID!=null && !s.m_strExternalID.equals(m_strExternalID))
			return false;
		if(s.m_strSystemID!=null && m_strSystemID==null || s.m_strSystemID==null && m_strSystemID!=null)
			return false;
		if(s.m_strSystemID!=null && !s.m_strSystemID.equals(m_strSystemID))
			return false;
		if(s.m_nStatus != m_nStatus)
			return false;
		if(s.m_nRespPersonID != m_nRespPersonID)
			return false;
		if(s.m_nPersonID != m_nPersonID)
			return false;
		if(s.m_nGuarantorType != m_nGuarantorType)
			return false;
		if(s.m_nIsPolicyHolder != m_nIsPolicyHolder)
			return false;
		if(s.m_strRelationship!=null && m_strRelationship==null || s.m_strRelationship==null && m_strRelationship!=null)
			return false;
		if(s.m_strRelationship!=null && !s.m_strRelationship.equals(m_strRelationship))
			return false;
		return true;
	}	
	
	/**
	 * Compares all sixteen fields, including HistoryID, the Updated values and the change IDs, but
	 * not the dirty flag. Unlike isContentEqual, it reads src fields directly, so a null argument
	 * throws NullPointerException.
	 */
	public boolean isEqual(Guarantor src)
	{
		if(src.m_nGuarantorID != m_nGuarantorID)
		{
			return false;
		}
		if(src.m_nHistoryID != m_nHistoryID)
		{
			return false;
		}
		if(src.m_strExternalID!=null && m_strExternalID==null || src.m_strExternalID==null && m_strExternalID!=null)
		{
			return false;
		}
		if(src.m_strExternalID!=null && !src.m_strExternalID.equals(m_strExternalID))
		{
			return false;
		}
		if(src.m_strSystemID!=null && m_strSystemID==null || src.m_strSystemID==null && m_strSystemID!=null)
		{
			return false;
		}
		if(src.m_strSystemID!=null && !src.m_strSystemID.equals(m_strSystemID))
		{
			return false;
		}
		if(src.m_nStatus != m_nStatus)
		{
			return false;
		}
		if(src.m_nUpdatedBy != m_nUpdatedBy)
		{
			return false;
		}
		if(src.m_nUpdatedDate != m_nUpdatedDate)
		{
			return false;
		}
		if(src.m_nUpdatedTime != m_nUpdatedTime)
		{
			return false;
		}
		if(src.m_nRespPersonID != m_nRespPersonID)
		{
			return false;
		}
		if(src.m_nPersonID != m_nPersonID)
		{
			return false;
		}
		if(src.m_nGuarantorType != m_nGuarantorType)
		{
			return false;
		}
		if(src.m_nIsPolicyHolder != m_nIsPolicyHolder)
		{
			return false;
		}
		if(src.m_strRelationship!=null && m_strRelationship==null || src.m_strRelationship==null && m_strRelationship!=null)
		{
			return false;
		}
		if(src.m_strRelationship!=null && !src.m_strRelationship.equals(m_strRelationship))
		{
			return false;
		}
		if(src.m_nLocalChangeID != m_nLocalChangeID)
		{
			return false;
		}
		if(src.m_nMasterChangeID != m_nMasterChangeID)
		{
			return false;
		}
		if(src.m_nOriginalLocalID != m_nOriginalLocalID)
		{
			return false;
		}
		return true;
	}

	@Override
	public boolean isDirty(){
		return m_bIsDirty;
	}


	/**
	 * This is the only place the flag is lowered, so the caller decides when a record counts as
	 * saved.
	 */
	@Override
	public void setClean(){
		m_bIsDirty=false;
	}

	// Getter & Setter

	public int getGuarantorID()
	{
		return m_nGuarantorID;
	}

	/**
	 * Each setter marks the record dirty even when the new value equals the old one; for example,
	 * setStatus(1) on a new record still makes isDirty return true.
	 */
	public void setGuarantorID(int nValue)
	{
		m_nGuarantorID=nValue;
		m_bIsDirty=true;
	}

	@Override
	public int getHistoryID()
	{
		return m_nHistoryID;
	}
	@Override
	public void setHistoryID(int nValue)
	{
		m_nHistoryID=nValue;
		m_bIsDirty=true;
	}

	public String getExternalID()
	{
		return m_strExternalID;
	}

	public void setExternalID(String strValue)
	{
		m_strExternalID=strValue;
		m_bIsDirty=true;
	}

	public String getSystemID()
	{
		return m_strSystemID;
	}

	public void setSystemID(String strValue)
	{
		m_strSystemID=strValue;
		m_bIsDirty=true;
	}

	@Override
	public int getStatus()
	{
		return m_nStatus;
	}

	@Override
	public void setStatus(int nValue)
	{
		m_nStatus=nValue;
		m_bIsDirty=true;
	}

	public int getUpdatedBy()
	{
		return m_nUpdatedBy;
	}

	public void setUpdatedBy(int nValue)
	{
		m_nUpdatedBy=nValue;
		m_bIsDirty=true;
	}

	public int getUpdatedDate()
	{
		return m_nUpdatedDate;
	}

	public void setUpdatedDate(int nValue)
	{
		m_nUpdatedDate=nValue;
		m_bIsDirty=true;
	}

	public int getUpdatedTime()
	{
		return m_nUpdatedTime;
	}

	public void setUpdatedTime(int nValue)
	{
		m_nUpdatedTime=nValue;
		m_bIsDirty=true;
	}

	public int getRespPersonID()
	{
		return m_nRespPersonID;
	}

	public void setRespPersonID(int nValue)
	{
		m_nRespPersonID=nValue;
		m_bIsDirty=true;
	}

	public int getPersonID()
	{
		return m_nPersonID;
	}

	public void setPersonID(int nValue)
	{
		m_nPersonID=nValue;
		m_bIsDirty=true;
	}

	public int getGuarantorType()
	{
		return m_nGuarantorType;
	}

	public void setGuarantorType(int nValue)
	{
		m_nGuarantorType=nValue;
		m_bIsDirty=true;
	}

	public int getIsPolicyHolder()
	{
		return m_nIsPolicyHolder;
	}

	public void setIsPolicyHolder(int nValue)
	{
		m_nIsPolicyHolder=nValue;
		m_bIsDirty=true;
	}

	public String getRelationship()
	{
		return m_strRelationship;
	}

	public void setRelationship(String strValue)
	{
		m_strRelationship=strValue;
		m_bIsDirty=true;
	}

	@Override
	public int getLocalChangeID()
	{
		return m_nLocalChangeID;
	}
	@Override
	public void setLocalChangeID(int nValue)
	{
		m_nLocalChangeID=nValue;
		m_bIsDirty=true;
	}

	@Override
	public int getMasterChangeID()
	{
		return m_nMasterChangeID;
	}
	@Override
	public void setMasterChangeID(int nValue)
	{
		m_nMasterChangeID=nValue;
		m_bIsDirty=true;
	}

	@Override
	public int getOriginalLocalID()
	{
		return m_nOriginalLocalID;
	}
	@Override
	public void setOriginalLocalID(int id) {
		m_nOriginalLocalID=id;
		
	}
	@Override
	public int getPrimaryKey() {
		return m_nGuarantorID;
	}

	@Override
	public void setPrimaryKey(int id) {
		m_nGuarantorID = id;		
	}	
	
}
