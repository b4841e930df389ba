/*
 * Holds one sleeve library row: identity and audit numbers, three descriptive texts, integer type
 * and colour codes, seven double dimensions, a platform text, an external number and a source-file
 * text. Every setter stores its argument and raises a private dirty flag, which only setClean
 * lowers. isDirty reports that flag, so code that writes the row out can call setClean afterwards
 * to mark it as stored. The copy constructor and isEqual both cover all twenty-one fields, and the
 * IDX_ constants give each field's position in a row read by selectSkeletonData.
 */
package sellemex.typesg;

import java.io.Serializable;

/**
 * DATENOBJEKT: SleeveLib
 * PRIMÄRSCHLÜSSEL: SleeveLibID  
 */
public class SleeveLib implements Serializable
{
	/** DIRTY-FLAG */
	private boolean m_bIsDirty						= false;

	/** ATTRIBUTKOPF */
	protected int                   	m_nSleeveLibID;				// 0 ## PRIMÄRSCHLÜSSEL! ##
	protected int                   	m_nHistoryID;				// 1
	/**
	 * A new instance starts with status 1 rather than 0; the copy constructor overwrites this with
	 * the source's status.
	 */
	protected int                   	m_nStatus					= 1;	// 2
	protected int                   	m_nUpdatedBy;				// 3
	protected int                  	 	m_nUpdatedDate;				// 4
	protected int                  		m_nUpdatedTime;				// 5
	/**
	 * The five String fields may stay null. Both the copy constructor and isEqual treat null as
	 * its own value, equal only to another null.
	 */
	protected String                	m_strManufacturer;			// 6
	protected String                	m_strProductLine;			// 7
	protected String                	m_strModel;					// 8
	protected int                   	m_nSleeveType;				// 9
	protected int                   	m_nColor;					// 10
	protected double                	m_dTotalHeight;				// 11
	protected double                	m_dOuterDiam;				// 12
	protected double                	m_dSleeveHeight;			// 13
	protected double                	m_dFlangeDiam;				// 14
	protected double                	m_dFlangeHeight;			// 15
	protected double                	m_dInnerDiam;				// 16
	protected double                	m_dCutWidth;				// 17
	protected String                	m_strPlatformDiam;			// 18
	/**
	 * SleeveAttr's m_nSleeveLibExternalID is marked as a foreign key to this field, not to
	 * m_nSleeveLibID, so attribute rows are matched by this number.
	 */
	protected int                   	m_nExternalID;				// 19
	protected String             		m_strSourceFile;			// 20

	/** FELDLÄNGEN */
	public final static short         	LEN_Manufacturer					= 100;
	/**
	 * These are length limits for the string columns. The setters in this class accept strings of
	 * any length, so a limit only takes effect where a caller checks it.
	 */
	public final static short         	LEN_ProductLine							= 256;
	public final static short         	LEN_Model							= 100;
	public final static short         	LEN_PlatformDiam						= 200;
	public final static short         	LEN_SourceFile						= 200;
	
	/** NUMMERN DER FELDER IN DER DATENBANKTABELLE NACH ANWENDUNG VON selectSkeletonData */
	public final static short  	IDX_SleeveLibID					= 0;			// ## PRIMÄRSCHLÜSSEL! ##
	/**
	 * Each index matches the numbered comment on its field above. Adding or reordering a column
	 * means changing the field comments, these indexes and NUM_FIELDS together.
	 */
	public final static short  	IDX_HistoryID					= 1;
	public final static short  	IDX_Status						= 2;
	public final static short  	IDX_UpdatedBy					= 3;
	public final static short  	IDX_UpdatedDate					= 4;
	public final static short  	IDX_UpdatedTime					= 5;
	public final static short  	IDX_Manufacturer					= 6;
	public final static short  	IDX_ProductLine					= 7;
	public final static short  	IDX_Model					= 8;
	public final static short  	IDX_SleeveType					= 9;
	public final static short  	IDX_Color					= 10;
	public final static short  	IDX_TotalHeight					= 11;
	public final static short  	IDX_OuterDiam					= 12;
	public final static short  	IDX_SleeveHeight					= 13;
	public final static short  	IDX_FlangeDiam					= 14;
	public final static short  	IDX_FlangeHeight					= 15;
	public final static short  	IDX_InnerDiam					= 16;
	public final static short  	IDX_CutWidth					= 17;
	public final static short  	IDX_PlatformDiam					= 18;
	public final static short  	IDX_ExternalID					= 19;
	public final static short  	IDX_SourceFile					= 20;
	
	/**
	 * This is one more than the highest index (IDX_SourceFile = 20), so it equals the number of
	 * indexed columns, 21.
	 */
	public final static short 	NUM_FIELDS						= 21;			// ANZAHL DER ZU LESENDEN DATENBANKFELDER
	
	/**
	 * KONSTRUKTOREN
	 */
	public SleeveLib()
	{
		// Fields keep Java defaults (0, 0.0 and null) except status, which is 1, and the dirty
		// flag starts false.
		super();
	}
	
	/**
	 * SleeveLib::SleeveLib()
	 * Kopie einer SleeveLib-Instanz 
	 * @param sleevelib
	 */
	public SleeveLib(final SleeveLib sleevelib)
	{
		// Every data field is copied, but the dirty flag is not. The copy therefore starts clean
		// even when the source holds unsaved changes.
		m_nSleeveLibID						= sleevelib.m_nSleeveLibID;
		m_nHistoryID						= sleevelib.m_nHistoryID;
		m_nStatus							= sleevelib.m_nStatus;
		m_nUpdatedBy						= sleevelib.m_nUpdatedBy;
		m_nUpdatedDate						= sleevelib.m_nUpdatedDate;
		m_nUpdatedTime						= sleevelib.m_nUpdatedTime;
		// A null source string leaves the copy's field null. A non-null one goes into a new String
		// object, so source and copy hold distinct String objects with equal content.
		if (sleevelib.m_strManufacturer != null) 	m_strManufacturer = new String(sleevelib.m_strManufacturer);
		if (sleevelib.m_strProductLine != null) 		m_strProductLine = new String(sleevelib.m_strProductLine);
		if (sleevelib.m_strModel != null) 	m_strModel = new String(sleevelib.m_strModel);
		m_nSleeveType						= sleevelib.m_nSleeveType;
		m_nColor						= sleevelib.m_nColor;
		m_dTotalHeight						= sleevelib.m_dTotalHeight;
		m_dOuterDiam						= sleevelib.m_dOuterDiam;
		m_dSleeveHeight						= sleevelib.m_dSleeveHeight;
		m_dFlangeDiam							= sleevelib.m_dFlangeDiam;
		m_dFlangeHeight						= sleevelib.m_dFlangeHeight;
		m_dInnerDiam						= sleevelib.m_dInnerDiam;
		m_dCutWidth						= sleevelib.m_dCutWidth;
		if (sleevelib.m_strPlatformDiam != null) 		m_strPlatformDiam = new String(sleevelib.m_strPlatformDiam);
		m_nExternalID						= sleevelib.m_nExternalID;
		if (sleevelib.m_strSourceFile != null) 	m_strSourceFile = new String(sleevelib.m_strSourceFile);
	}
	
	/**
	 * SleeveLib::isEqual()
	 * Überprüft, ob diese Datenzeile inhaltsgleich mit der gegebenen Datenzeile ist.
	 * Es werden alle Felder verglichen. 
	 * @param sleevelib sleevelib: SleeveLib
	 * --> true = sleevelib und diese Instanz sind inhaltsgleich
	 * --> false = sleevelib und diese Instanz sind verschieden
	 */
	public boolean isEqual(final SleeveLib sleevelib)
	{
		// PRIMÄRSCHLÜSSEL UND HISTORY-ID PRÜFEN
		if (sleevelib.m_nSleeveLibID != m_nSleeveLibID) return(false);
		// The method returns false at the first field that differs and true only after all fields
		// match. A null argument throws NullPointerException on the first field access.
		if (sleevelib.m_nHistoryID != m_nHistoryID) return(false);
		
		// FELDERWEISER VERGLEICH
		if (sleevelib.m_nStatus != m_nStatus) return(false);
		if (sleevelib.m_nUpdatedBy != m_nUpdatedBy) return(false);
		if (sleevelib.m_nUpdatedDate != m_nUpdatedDate) return(false);
		if (sleevelib.m_nUpdatedTime != m_nUpdatedTime) return(false);
		// Each string is compared in three steps: a null on exactly one side means unequal, two
		// nulls count as equal, and otherwise String.equals decides. For example, null against ""
		// gives false.
		if ((sleevelib.m_strManufacturer != null) && (m_strManufacturer == null)) return(false);
		if ((sleevelib.m_strManufacturer == null) && (m_strManufacturer != null)) return(false);
		if (sleevelib.m_strManufacturer != null) if (sleevelib.m_strManufacturer.equals(m_strManufacturer) == false) return(false);
		if ((sleevelib.m_strProductLine != null) && (m_strProductLine == null)) return(false);
		if ((sleevelib.m_strProductLine == null) && (m_strProductLine != null)) return(false);
		if (sleevelib.m_strProductLine != null) if (sleevelib.m_strProductLine.equals(m_strProductLine) == false) return(false);
		if ((sleevelib.m_strModel != null) && (m_strModel == null)) return(false);
		if ((sleevelib.m_strModel == null) && (m_strModel != null)) return(false);
		if (sleevelib.m_strModel != null) if (sleevelib.m_strModel.equals(m_strModel) == false) return(false);
		if (sleevelib.m_nSleeveType!= m_nSleeveType) return(false);
		if (sleevelib.m_nColor != m_nColor) return(false);
		
		// Doubles are compared with !=, so 0.0 and -0.0 count as equal. A NaN compares unequal to
		// everything, so a row with NaN in any dimension is never equal even to itself.
		if ((sleevelib.m_dTotalHeight!= m_dTotalHeight)) return(false);
		if ((sleevelib.m_dOuterDiam!= m_dOuterDiam)) return(false);
		if ((sleevelib.m_dSleeveHeight!= m_dSleeveHeight)) return(false);
		if ((sleevelib.m_dFlangeDiam!= m_dFlangeDiam)) return(false);
		if ((sleevelib.m_dFlangeHeight!= m_dFlangeHeight)) return(false);
		if ((sleevelib.m_dInnerDiam!= m_dInnerDiam)) return(false);
		if ((sleevelib.m_dCutWidth!= m_dCutWidth)) return(false);
		
		if ((sleevelib.m_strPlatformDiam != null) && (m_strPlatformDiam == null)) return(false);
		if ((sleevelib.m_strPlatformDiam == null) && (m_strPlatformDiam != null)) return(false);
		if (sleevelib.m_strPlatformDiam != null) if (sleevelib.m_strPlatformDiam.equals(m_strPlatformDiam) == false) return(false);
		if (sleevelib.m_nExternalID != m_nExternalID) return(false);
		if ((sleevelib.m_strSourceFile != null) && (m_strSourceFile == null)) return(false);
		if ((sleevelib.m_strSourceFile == null) && (m_strSourceFile != null)) return(false);
		if (sleevelib.m_strSourceFile != null) if (sleevelib.m_strSourceFile.equals(m_strSourceFile) == false) return(false);
		// This is reached only when all twenty-one fields have matched.
		return(true);
	}

	/**
	 * SleeveLib::isDirty()
	 * Statusabfrage, ob ein Werte des Objekts verändert wurde, die noch ni die DB geschreiben wurden.
	 * --> true=mindestens ein Feld wurde verändert, false=kein Feld des Objekts wurde verändert. 
	 */
	public boolean isDirty() { return(m_bIsDirty); }
	
	/**
	 * SleeveLib::setClean()
	 * Statusauszeichnung, daß alle Wert des Objekts in der DB-Datenbank auf dem neuesten Stand sind.
	 */
	public void setClean() { m_bIsDirty = false; }

	/**
	 * SleeveLib::getSleeveLibID()
	 * Getter/Setter für Primärschlüssel "SleeveLibID"
	 */
	public int getSleeveLibID() { return(m_nSleeveLibID); }
	public void setSleeveLibID(final int nSleeveLibID)
	{
		// Changing the primary key also raises the dirty flag, so a key change counts as a change
		// to persist.
		m_nSleeveLibID = nSleeveLibID;
		// The flag is raised even when the new value equals the old one, because the setter never
		// compares them.
		m_bIsDirty = true;
	}
	
	/**
	 * SleeveLib::getHistoryID()
	 * Getter/Setter für "HistoryID" 
	 */
	public int getHistoryID() { return(m_nHistoryID); }
	public void setHistoryID(final int nHistoryID)
	{
		m_nHistoryID = nHistoryID;
		m_bIsDirty = true;
	}
	
	/**
	 * SleeveLib::getStatus()
	 * Getter/Setter für "Status" 
	 */
	public int getStatus() { return(m_nStatus); }
	public void setStatus(final int nStatus)
	{
		// Any int is stored here. The setter does not check the status against a set of values.
		m_nStatus = nStatus;
		m_bIsDirty = true;
	}
	
	/**
	 * SleeveLib::getUpdatedBy()
	 * Getter/Setter für "UpdatedBy" 
	 */
	public int getUpdatedBy() { return(m_nUpdatedBy); }
	public void setUpdatedBy(final int nUpdatedBy)
	{
		m_nUpdatedBy = nUpdatedBy;
		m_bIsDirty = true;
	}
	
	/**
	 * SleeveLib::getUpdatedDate()
	 * Getter/Setter für "UpdatedDate" 
	 */
	public int getUpdatedDate() { return(m_nUpdatedDate); }
	public void setUpdatedDate(final int nUpdatedDate)
	{
		m_nUpdatedDate = nUpdatedDate;
		m_bIsDirty = true;
	}
	
	/**
	 * SleeveLib::getUpdatedTime()
	 * Getter/Setter für "UpdatedTime" 
	 */
	public int getUpdatedTime() { return(m_nUpdatedTime); }
	public void setUpdatedTime(final int nUpdatedTime)
	{
		m_nUpdatedTime = nUpdatedTime;
		m_bIsDirty = true;
	}
	
	/**
	 * SleeveLib::getManufacturer()
	 * Getter/Setter für Hersteller
	 */
	public String getManufacturer() { return(m_strManufacturer); }
	public void setManufacturer(final String strManufacturer)
	{
		// The reference is stored as given, so null is accepted and the LEN_Manufacturer limit is
		// not checked at this point.
		m_strManufacturer = strManufacturer;
		m_bIsDirty = true;
	}
	
	/**
	 * SleeveLib::getProductLine()
	 * Getter/Setter für Produktserie
	 */
	public String getProductLine() { return(m_strProductLine); }
	public void setProductLine(final String strProductLine)
	{
		m_strProductLine = strProductLine;
		m_bIsDirty = true;
	}
	
	/**
	 * SleeveLib::getModel()
	 * Getter/Setter für Modell
	 */
	public String getModel() { return(m_strModel); }
	public void setModel(final String strModel)
	{
		m_strModel = strModel;
		m_bIsDirty = true;
	}
	
	/**
	 * SleeveLib::getSleeveType()
	 * Getter/Setter für Type
	 */
	public int getSleeveType() { return(m_nSleeveType); }
	public void setSleeveType(final int nSleeveType)
	{
		m_nSleeveType = nSleeveType;
		m_bIsDirty = true;
	}
	
	/**
	 * SleeveLib::getColor()
	 * Getter/Setter für Farbe
	 */
	public int getColor() { return(m_nColor); }
	public void setColor(final int nColor)
	{
		m_nColor = nColor;
		m_bIsDirty = true;
	}
	
	/**
	 * SleeveLib::getTotalHeight()
	 * Getter/Setter für Totalhoehe
	 */
	public double getTotalHeight() { return(m_dTotalHeight); }
	public void setTotalHeight(final double dTotalHeight)
	{
		m_dTotalHeight = dTotalHeight;
		m_bIsDirty = true;
	}
	
	/**
	 * SleeveLib::getOuterDiam()
	 * Getter/Setter für Aussendurchmesser
	 */
	public double getOuterDiam() { return(m_dOuterDiam); }
	/**
	 * Any double is accepted, including negatives or NaN. No relation to the inner, flange or
	 * platform dimensions is checked.
	 */
	public void setOuterDiam(final double dOuterDiam)
	{
		m_dOuterDiam = dOuterDiam;
		m_bIsDirty = true;
	}
	
	/**
	 * SleeveLib::getSleeveHeight()
	 * Getter/Setter für Sleevehoehe
	 */
	public double getSleeveHeight() { return(m_dSleeveHeight); }
	public void setSleeveHeight(final double dSleeveHeight)
	{
		m_dSleeveHeight = dSleeveHeight;
		m_bIsDirty = true;
	}
	
	/**
	 * SleeveLib::getFlangeDiam()
	 * Getter/Setter für Flangendurchmesser
	 */
	public double getFlangeDiam() { return(m_dFlangeDiam); }
	public void setFlangeDiam(final double dFlangeDiam)
	{
		m_dFlangeDiam = dFlangeDiam;
		m_bIsDirty = true;
	}
	
	/**
	 * SleeveLib::getFlangeHeight()
	 * Getter/Setter für Flangenhoehe
	 */
	public double getFlangeHeight() { return(m_dFlangeHeight); }
	public void setFlangeHeight(final double dFlangeHeight)
	{
		m_dFlangeHeight = dFlangeHeight;
		m_bIsDirty = true;
	}
	
	/**
	 * SleeveLib::getInnerDiam()
	 * Getter/Setter für Innendurchmesser
	 */
	public double getInnerDiam() { return(m_dInnerDiam); }
	/**
	 * Nothing here keeps the inner diameter below the outer one. For example, inner 12.0 with
	 * outer 10.0 is stored as it is.
	 */
	public void setInnerDiam(final double dInnerDiam)
	{
		m_dInnerDiam = dInnerDiam;
		m_bIsDirty = true;
	}
	
	/**
	 * SleeveLib::getCutWidth()
	 * Getter/Setter für Schnittbreite
	 */
	public double getCutWidth() { return(m_dCutWidth); }
	public void setCutWidth(final double dCutWidth)
	{
		m_dCutWidth= dCutWidth;
		m_bIsDirty = true;
	}

	/**
	 * SleeveLib::getPlatformDiam()
	 * Getter/Setter für Platform/Durchmesser
	 */
	public String getPlatformDiam() { return(m_strPlatformDiam); }
	public void setPlatformDiam(final String strPlatformDiam)
	{
		m_strPlatformDiam = strPlatformDiam;
		m_bIsDirty = true;
	}
	
	/**
	 * SleeveLib::getExternalID()
	 * Getter/Setter für ExternalID
	 */
	public int getExternalID() { return(m_nExternalID); }
	public void setExternalID(final int nExternalID)
	{
		// Changing this number changes which SleeveAttr rows refer to this library row by their
		// foreign key value.
		m_nExternalID = nExternalID;
		m_bIsDirty = true;
	}

	/**
	 * SleeveLib::getSourceFile()
	 * Getter/Setter für Quelldatei
	 */
	public String getSourceFile() { return(m_strSourceFile); }
	public void setSourceFile(final String strSourceFile)
	{
		// Like the other setters, this raises the dirty flag even for null, and the flag stays up
		// until setClean is called.
		m_strSourceFile = strSourceFile;
		m_bIsDirty = true;
	}
}
