package sellemex.typesg;

import java.io.Serializable;

import ralradex.types.SyncObject;

/**
 * DATENOBJEKT: SleeveAttr
 * PRIMÄRSCHLÜSSEL: AttribID  
 */
public class SleeveAttr extends SyncObject implements Serializable
{
	/** DIRTY-FLAG */
	private boolean						m_bIsDirty						= false;

	/** ATTRIBUTKOPF */
	protected int                   	m_nAttribID;					// 0 ## PRIMÄRSCHLÜSSEL! ##
	/**
	 * The link to the parent library goes through SleeveLib.ExternalID, not SleeveLib.SleeveLibID,
	 * so filling this from getSleeveLibID() would reference the wrong column.
	 */
	protected int                   	m_nSleeveLibExternalID;			// 1 ## ForeignKey: SleeveLib.ExternalID ##
	protected int                   	m_nHistoryID;					// 2
	/**
	 * A new row starts with status 1; the copy constructor overwrites it with the source's status.
	 */
	protected int                   	m_nStatus						= 1;	// 3
	protected int                   	m_nUpdatedBy;					// 4
	protected int                   	m_nUpdatedDate;					// 5
	protected int                   	m_nUpdatedTime;					// 6
	protected int                   	m_nAttribType;					// 7
	protected int                   	m_nIntValue;					// 8
	protected String                	m_strStringValue;				// 9
	protected double                	m_dDoubleValue;					// 10
	protected int                   	m_nLocalChangeID;				// 11
	protected int                   	m_nMasterChangeID;				// 12
	protected int                   	m_nOriginalLocalID;				// 13
	
	/** FELDLÄNGE StringValue */
	public final static short         	LEN_StringValue					= 260;
	
	/** NUMMERN DER FELDER IN DER DATENBANKTABELLE NACH ANWENDUNG VON selectSkeletonData */
	public final static short  	IDX_AttribID					= 0;			// ## PRIMÄRSCHLÜSSEL! ##
	/**
	 * These indices must stay in step with the numbered field comments above and with NUM_FIELDS;
	 * reordering one without the others shifts every column read after it.
	 */
	public final static short  	IDX_SleeveLibExternalID			= 1;			// ## ForeignKey: SleeveLib.ExternalID ##
	public final static short  	IDX_HistoryID					= 2;
	public final static short  	IDX_Status						= 3;
	public final static short  	IDX_UpdatedBy					= 4;
	public final static short  	IDX_UpdatedDate					= 5;
	public final static short  	IDX_UpdatedTime					= 6;
	public final static short  	IDX_AttribType					= 7;
	public final static short  	IDX_IntValue					= 8;
	public final static short  	IDX_StringValue					= 9;
	public final static short  	IDX_DoubleValue					= 10;
	public final static short  	IDX_LocalChangeID				= 11;
	public final static short  	IDX_MasterChangeID				= 12;
	public final static short  	IDX_OriginalLocalID				= 13;
	
	/**
	 * Equals the highest IDX value plus one (13 + 1 = 14), so a new column needs a new IDX
	 * constant and this count raised together.
	 */
	public final static short 	NUM_FIELDS						= 14;			// ANZAHL DER ZU LESENDEN DATENBANKFELDER
	
	/**
	 * KONSTRUKTOREN
	 */
	public SleeveAttr()
	{
		// The dirty flag starts false, so a freshly built row reports nothing to write until a
		// setter runs.
		super();
	}
	
	/**
	 * SleeveAttr::SleeveAttr()
	 * Kopie einer SleeveAttr-Instanz 
	 * @param sleeveattr
	 */
	public SleeveAttr(final SleeveAttr sleeveattr)
	{
		// Fields are assigned directly rather than through the setters, so the copy starts with a
		// false dirty flag whatever the source's flag was.
		m_nAttribID							= sleeveattr.m_nAttribID;
		m_nSleeveLibExternalID				= sleeveattr.m_nSleeveLibExternalID;
		m_nHistoryID						= sleeveattr.m_nHistoryID;
		m_nStatus							= sleeveattr.m_nStatus;
		m_nUpdatedBy						= sleeveattr.m_nUpdatedBy;
		m_nUpdatedDate						= sleeveattr.m_nUpdatedDate;
		m_nUpdatedTime						= sleeveattr.m_nUpdatedTime;
		m_nAttribType						= sleeveattr.m_nAttribType;
		m_nIntValue							= sleeveattr.m_nIntValue;
		// A null source string leaves this field null; only a non-null value gets its own String
		// instance.
		if (sleeveattr.m_strStringValue != null) 	m_strStringValue = new String(sleeveattr.m_strStringValue);
		m_dDoubleValue						= sleeveattr.m_dDoubleValue;
		m_nLocalChangeID					= sleeveattr.m_nLocalChangeID;
		m_nMasterChangeID					= sleeveattr.m_nMasterChangeID;
		m_nOriginalLocalID					= sleeveattr.m_nOriginalLocalID;
	}
	
	/**
	 * SleeveAttr::isContentEqual()
	 * Überprueft, ob diese Datenzeile inhaltsgleich mit der gegebenen Datenzeile ist.
	 * Verglichen werden Status, Attributtyp und die Werte (Int, String, Double). 
	 * @param other: SyncObject
	 * --> true = other und diese Instanz sind inhaltsgleich
	 * --> false = other und diese Instanz sind verschieden
	 */
	@Override
	public boolean isContentEqual(final SyncObject other)
	{
		// A null argument also fails instanceof, so it yields false rather than throwing.
		if(!( other instanceof SleeveAttr)) return ( false);
		
		// Only status, attribute type and the three values take part; IDs, the
		// updated-by/date/time stamps and the change IDs are ignored, so rows differing only in
		// bookkeeping count as content-equal.
		final SleeveAttr sleeveattr = ( SleeveAttr) other;
		
		// FELDERWEISER VERGLEICH
		if (sleeveattr.m_nStatus != m_nStatus) return(false);
		if (sleeveattr.m_nAttribType != m_nAttribType) return(false);
		if (sleeveattr.m_nIntValue != m_nIntValue) return(false);
		// Two null strings are treated as equal; a null and a non-null string are not.
		if ((sleeveattr.m_strStringValue != null) && (m_strStringValue == null)) return(false);
		if ((sleeveattr.m_strStringValue == null) && (m_strStringValue != null)) return(false);
		if (sleeveattr.m_strStringValue != null) if (sleeveattr.m_strStringValue.equals(m_strStringValue) == false) return(false);
		// Plain != on doubles means a NaN value never equals itself, so such a row is never
		// content-equal even to a copy, while 0.0 and -0.0 count as equal.
		if ((sleeveattr.m_dDoubleValue != m_dDoubleValue)) return(false);
		
		return(true);
	}

	/**
	 * SleeveAttr::isEqual()
	 * Vergleicht alle Felder dieser Instanz mit denen von sleeveattr. 
	 * @param sleeveattr
	 * --> true = diese Instanz und sleeveattr sind inhaltsgleich
	 * --> false = diese Instanz und sleeveattr sind verschieden
	 */
	public boolean isEqual(final SleeveAttr sleeveattr)
	{
		// PRIMÄRSCHLÜSSEL UND IDS PRÜFEN
		if (sleeveattr.m_nAttribID != m_nAttribID) return(false);
		// A null sleeveattr throws NullPointerException at the first field access above.
		if (sleeveattr.m_nSleeveLibExternalID != m_nSleeveLibExternalID) return(false);
		if (sleeveattr.m_nHistoryID != m_nHistoryID) return(false);
		
		// FELDERWEISER VERGLEICH
		if (sleeveattr.m_nStatus != m_nStatus) return(false);
		if (sleeveattr.m_nUpdatedBy != m_nUpdatedBy) return(false);
		if (sleeveattr.m_nUpdatedDate != m_nUpdatedDate) return(false);
		if (sleeveattr.m_nUpdatedTime != m_nUpdatedTime) return(false);
		if (sleeveattr.m_nAttribType != m_nAttribType) return(false);
		if (sleeveattr.m_nIntValue != m_nIntValue) return(false);
		if ((sleeveattr.m_strStringValue != null) && (m_strStringValue == null)) return(false);
		if ((sleeveattr.m_strStringValue == null) && (m_strStringValue != null)) return(false);
		if (sleeveattr.m_strStringValue != null) if (sleeveattr.m_strStringValue.equals(m_strStringValue) == false) return(false);
		if ((sleeveattr.m_dDoubleValue != m_dDoubleValue)) return(false);
		if ((sleeveattr.m_nLocalChangeID != m_nLocalChangeID)) return(false);
		if ((sleeveattr.m_nMasterChangeID != m_nMasterChangeID)) return(false);
		if ((sleeveattr.m_nOriginalLocalID != m_nOriginalLocalID)) return(false);
		
		return(true);
	}

	/**
	 * SleeveAttr::isDirty()
	 * Statusabfrage, ob ein Werte des Objekts verändert wurde, die noch ni die DB geschreiben wurden.
	 * @return: true=mindestens ein Feld wurde verändert, false=kein Feld des Objekts wurde verändert. 
	 */
	@Override
	public boolean isDirty() { return(m_bIsDirty); }
	
	/**
	 * SleeveAttr::setClean()
	 * Statusauszeichnung, daß alle Wert des Objekts in der DB-Datenbank auf dem neuesten Stand sind.
	 */
	@Override
	public void setClean() { m_bIsDirty = false; }

	/**
	 * SleeveAttr::getAttribID()
	 * Getter/Setter für PRIMÄRSCHLÜSSEL "AttribID"
	 */
	public int getAttribID() { return(m_nAttribID); }
	public void setAttribID(final int nAttribID)
	{
		m_nAttribID = nAttribID;
		// The flag is set on every call, even when the new value equals the old one; only setClean
		// resets it.
		m_bIsDirty = true;
	}
	
	/**
	 * SleeveAttr::getSleeveLibExternalID()
	 * Getter/Setter für "SleeveLibExternalID"
	 */
	public int getSleeveLibExternalID() { return(m_nSleeveLibExternalID); }
	public void setSleeveLibExternalID(final int nSleeveLibExternalID)
	{
		m_nSleeveLibExternalID = nSleeveLibExternalID;
		m_bIsDirty = true;
	}
	
	/**
	 * SleeveAttr::getHistoryID()
	 * Getter/Setter für "HistoryID" 
	 */
	@Override
	public int getHistoryID() { return(m_nHistoryID); }
	@Override
	public void setHistoryID(final int nHistoryID)
	{
		m_nHistoryID = nHistoryID;
		m_bIsDirty = true;
	}
	
	/**
	 * SleeveAttr::getStatus()
	 * Getter/Setter für "Status" 
	 */
	@Override
	public int getStatus() { return(m_nStatus); }
	@Override
	public void setStatus(final int nStatus)
	{
		m_nStatus = nStatus;
		m_bIsDirty = true;
	}
	
	/**
	 * SleeveAttr::getUpdatedBy()
	 * Getter/Setter für "UpdatedBy" 
	 */
	public int getUpdatedBy() { return(m_nUpdatedBy); }
	public void setUpdatedBy(final int nUpdatedBy)
	{
		m_nUpdatedBy = nUpdatedBy;
		m_bIsDirty = true;
	}
	
	/**
	 * SleeveAttr::getUpdatedDate()
	 * Getter/Setter für "UpdatedDate" 
	 */
	public int getUpdatedDate() { return(m_nUpdatedDate); }
	public void setUpdatedDate(final int nUpdatedDate)
	{
		m_nUpdatedDate = nUpdatedDate;
		m_bIsDirty = true;
	}
	
	/**
	 * SleeveAttr::getUpdatedTime()
	 * Getter/Setter für "UpdatedTime" 
	 */
	public int getUpdatedTime() { return(m_nUpdatedTime); }
	public void setUpdatedTime(final int nUpdatedTime)
	{
		m_nUpdatedTime = nUpdatedTime;
		m_bIsDirty = true;
	}
	
	/**
	 * SleeveAttr::getAttribType()
	 * Getter/Setter für Attributtyp 
	 */
	public int getAttribType() { return(m_nAttribType); }
	public void setAttribType(final int nAttribType)
	{
		m_nAttribType = nAttribType;
		m_bIsDirty = true;
	}
	
	/**
	 * SleeveAttr::getIntValue()
	 * Getter/Setter für Int-Wert
	 */
	public int getIntValue() { return(m_nIntValue); }
	public void setIntValue(final int nIntValue)
	{
		m_nIntValue = nIntValue;
		m_bIsDirty = true;
	}
	
	/**
	 * SleeveAttr::getStringValue()
	 * Getter/Setter für String-Wert
	 */
	public String getStringValue() { return(m_strStringValue); }
	public void setStringValue(final String strStringValue)
	{
		m_strStringValue = strStringValue;
		m_bIsDirty = true;
	}
	
	/**
	 * SleeveAttr::getDoubleValue()
	 * Getter/Setter für Double-Wert
	 */
	public double getDoubleValue() { return(m_dDoubleValue); }
	public void setDoubleValue(final double dDoubleValue)
	{
		m_dDoubleValue = dDoubleValue;
		m_bIsDirty = true;
	}
	
	/**
	 * SleeveAttr::getLocalChangeID()
	 * Getter/Setter für "LocalChangeID" 
	 */
	@Override
	public int getLocalChangeID() { return(m_nLocalChangeID); }
	@Override
	public void setLocalChangeID(final int nLocalChangeID)
	{
		m_nLocalChangeID = nLocalChangeID;
		m_bIsDirty = true;
	}
	
	/**
	 * SleeveAttr::getMasterChangeID()
	 * Getter/Setter für "MasterChangeID" 
	 */
	@Override
	public int getMasterChangeID() { return(m_nMasterChangeID); }
	@Override
	public void setMasterChangeID(final int nMasterChangeID)
	{
		m_nMasterChangeID = nMasterChangeID;
		m_bIsDirty = true;
	}
	
	/**
	 * SleeveAttr::getOriginalLocalID()
	 * Getter/Setter für "OriginalLocalID" 
	 */
	@Override
	public int getOriginalLocalID() { return(m_nOriginalLocalID); }
	@Override
	public void setOriginalLocalID(final int id)
	{
		// Unlike the other setters, this one does not mark the row dirty.
		m_nOriginalLocalID = id;
	}

	/**
	 * SleeveAttr::getPrimaryKey()
	 * Getter/Setter für "PrimaryKey" (AttribID)
	 */
	@Override
	public int getPrimaryKey() { return(m_nAttribID); }
	@Override
	public void setPrimaryKey(final int id)
	{
		// Shares m_nAttribID with setAttribID, but unlike it this leaves the dirty flag unchanged.
		m_nAttribID = id;
	}
}
