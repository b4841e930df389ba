/*
 * Holds one implant library record as a flat set of typed fields that a SyncObject-based layer can
 * copy, compare and track for change. Setters write a field and raise a dirty flag, which isDirty
 * reports until setClean lowers it; the copy constructor clones every data field but leaves the
 * new object clean. Two comparisons sit side by side: isContentEqual ignores identity, audit and
 * change-tracking fields so that rows with the same descriptive data match, while isEqual checks
 * all 31 data fields. The IDX constants number those fields in declaration order, and NUM_FIELDS
 * gives their count.
 */
package sellemex.typesg;

import java.io.Serializable;

import ralradex.types.SyncObject;

/**
 * Every field declared here is a primitive or a String, so default Java serialization carries the
 * whole record, including the dirty flag; the static constants are not part of the serialized
 * state.
 */
public class ImplantLib extends SyncObject implements Serializable {
	/**
	 * Raised by every setter except setOriginalLocalID and setPrimaryKey, and lowered only by
	 * setClean. It starts false, so a newly built or copied record reports clean until a
	 * dirty-raising setter runs.
	 */
	private boolean m_bIsDirty=false;
	/**
	 * Record identity; getPrimaryKey and setPrimaryKey read and write this same field, and
	 * isContentEqual skips it.
	 */
	protected int m_nImplantLibID;
	protected int m_nHistoryID;
	/**
	 * Defaults to 1, the only field with a non-zero start value; status takes part in both
	 * comparisons, so a record left at 1 never content-matches one whose status is 0.
	 */
	protected int m_nStatus=1;
	/**
	 * Audit stamp fields held as plain ints; isContentEqual ignores all three, so changing only
	 * these does not make two records differ in content.
	 */
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected String m_strManufacturer;
	protected String m_strProductLine;
	protected String m_strModel;
	protected int m_nColor;
	protected double m_dImplantLength;
	protected double m_dCollarLength;
	protected double m_dOcclusalDiam;
	protected double m_dApicalDiam;
	protected String m_strHttpLink;
	protected int m_nExternalID;
	protected String m_strSourceFile;
	protected double m_dDisplayDiam;
	protected double m_dTotalLength;
	protected double m_dCatalogLength;
	protected double m_dIntraOssLength;
	protected double m_dIntraOssDiam;
	protected double m_dPivotHeight;
	protected double m_dExtensionAngle;
	protected String m_strPlatformDiam;
	protected double m_dCatalogDiam;
	protected int m_nImplantType;
	protected double m_dDrillTipLength;
	/**
	 * Change-tracking IDs, compared only by isEqual and never by isContentEqual.
	 */
	protected int m_nLocalChangeID;
	protected int m_nMasterChangeID;
	protected int m_nOriginalLocalID;
	

	public ImplantLib()
	{
	}

	/**
	 * Copies every data field from d field by field; d must be non-null because its fields are
	 * read directly. Strings are duplicated with new String, and m_bIsDirty is not copied, so the
	 * copy starts clean even when d is dirty.
	 */
	public ImplantLib(ImplantLib d)
	{
		m_nImplantLibID=d.m_nImplantLibID;
		m_nHistoryID=d.m_nHistoryID;
		m_nStatus=d.m_nStatus;
		m_nUpdatedBy=d.m_nUpdatedBy;
		m_nUpdatedDate=d.m_nUpdatedDate;
		m_nUpdatedTime=d.m_nUpdatedTime;
		// The null guard is needed because new String(null) throws; skipping the assignment leaves
		// the target at its null default, so null copies as null.
		if( d.m_strManufacturer!=null )
			m_strManufacturer=new String(d.m_strManufacturer);
		if( d.m_strProductLine!=null )
			m_strProductLine=new String(d.m_strProductLine);
		if( d.m_strModel!=null )
			m_strModel=new String(d.m_strModel);
		m_nColor=d.m_nColor;
		m_dImplantLength=d.m_dImplantLength;
		m_dCollarLength=d.m_dCollarLength;
		m_dOcclusalDiam=d.m_dOcclusalDiam;
		m_dApicalDiam=d.m_dApicalDiam;
		if( d.m_strHttpLink!=null )
			m_strHttpLink=new String(d.m_strHttpLink);
		m_nExternalID=d.m_nExternalID;
		if( d.m_strSourceFile!=null )
			m_strSourceFile=new String(d.m_strSourceFile);
		m_dDisplayDiam=d.m_dDisplayDiam;
		m_dTotalLength=d.m_dTotalLength;
		m_dCatalogLength=d.m_dCatalogLength;
		m_dIntraOssLength=d.m_dIntraOssLength;
		m_dIntraOssDiam=d.m_dIntraOssDiam;
		m_dPivotHeight=d.m_dPivotHeight;
		m_dExtensionAngle=d.m_dExtensionAngle;
		if( d.m_strPlatformDiam!=null )
			m_strPlatformDiam=new String(d.m_strPlatformDiam);
		m_dCatalogDiam=d.m_dCatalogDiam;
		m_nImplantType=d.m_nImplantType;
		m_dDrillTipLength=d.m_dDrillTipLength;
		m_nLocalChangeID=d.m_nLocalChangeID;
		m_nMasterChangeID=d.m_nMasterChangeID;
		m_nOriginalLocalID=d.m_nOriginalLocalID;
	}

	/**
	 * Returns false for any argument that is not an ImplantLib, null included, since instanceof is
	 * false for null. Fields are then checked in declaration order, status plus descriptive data
	 * only, and the first mismatch returns false.
	 */
	public boolean isContentEqual(SyncObject o)
	{
		if( (o instanceof ImplantLib)==false )
			return false;
		ImplantLib d=(ImplantLib)o;

		if( d.m_nStatus!=m_nStatus )
			return false;
		// Two-step string check: this line rejects a null on one side only, so the equals call
		// below runs only when both sides are non-null, and two nulls count as equal. Example:
		// null against "A" fails here; "A" against "A" passes both steps.
		if( (d.m_strManufacturer!=null && m_strManufacturer==null) || (d.m_strManufacturer==null && m_strManufacturer!=null)  )		
			return false;
		if( d.m_strManufacturer!=null && !d.m_strManufacturer.equals( m_strManufacturer) )		
			return false;
		if( (d.m_strProductLine!=null && m_strProductLine==null) || (d.m_strProductLine==null && m_strProductLine!=null)  )		
			return false;
		if( d.m_strProductLine!=null && !d.m_strProductLine.equals( m_strProductLine) )		
			return false;
		if( (d.m_strModel!=null && m_strModel==null) || (d.m_strModel==null && m_strModel!=null)  )		
			return false;
		if( d.m_strModel!=null && !d.m_strModel.equals( m_strModel) )		
			return false;
		if( d.m_nColor!=m_nColor )
			return false;
		// Doubles are compared with !=, so NaN never matches, not even itself, while 0.0 and -0.0
		// do match; 10.0 against 10.000000001 counts as a difference, with no tolerance applied.
		if( d.m_dImplantLength!=m_dImplantLength )
			return false;
		if( d.m_dCollarLength!=m_dCollarLength )
			return false;
		if( d.m_dOcclusalDiam!=m_dOcclusalDiam )
			return false;
		if( d.m_dApicalDiam!=m_dApicalDiam )
			return false;
		if( (d.m_strHttpLink!=null && m_strHttpLink==null) || (d.m_strHttpLink==null && m_strHttpLink!=null)  )		
			return false;
		if( d.m_strHttpLink!=null && !d.m_strHttpLink.equals( m_strHttpLink) )		
			return false;
		if( d.m_nExternalID!=m_nExternalID )
			return false;
		if( (d.m_strSourceFile!=null && m_strSourceFile==null) || (d.m_strSourceFile==null && m_strSourceFile!=null)  )		
			return false;
		if( d.m_strSourceFile!=null && !d.m_strSourceFile.equals( m_strSourceFile) )		
			return false;
		if( d.m_dDisplayDiam!=m_dDisplayDiam )
			return false;
		if( d.m_dTotalLength!=m_dTotalLength )
			return false;
		if( d.m_dCatalogLength!=m_dCatalogLength )
			return false;
		if( d.m_dIntraOssLength!=m_dIntraOssLength )
			return false;
		if( d.m_dIntraOssDiam!=m_dIntraOssDiam )
			return false;
		if( d.m_dPivotHeight!=m_dPivotHeight )
			return false;
		if( d.m_dExtensionAngle!=m_dExtensionAngle )
			return false;
		if( (d.m_strPlatformDiam!=null && m_strPlatformDiam==null) || (d.m_strPlatformDiam==null && m_strPlatformDiam!=null)  )		
			return false;
		if( d.m_strPlatformDiam!=null && !d.m_strPlatformDiam.equals( m_strPlatformDiam) )		
			return false;
		if( d.m_dCatalogDiam!=m_dCatalogDiam )
			return false;
		if( d.m_nImplantType!=m_nImplantType )
			return false;
		if( d.m_dDrillTipLength!=m_dDrillTipLength )
			return false;
		// Reaching here means every compared field matched; the IDs, audit stamps and
		// change-tracking IDs may still differ between the two records.
		return true;
	}


	/**
	 * Full comparison over all 31 data fields, identity and audit fields included, using the same
	 * null and double rules as isContentEqual. d must be non-null, since the first check reads its
	 * field and would throw NullPointerException. The dirty flag is not compared.
	 */
	public boolean isEqual(ImplantLib d)
	{
		if( d.m_nImplantLibID!=m_nImplantLibID )
			return false;
		if( d.m_nHistoryID!=m_nHistoryID )
			return false;
		if( d.m_nStatus!=m_nStatus )
			return false;
		if( d.m_nUpdatedBy!=m_nUpdatedBy )
			return false;
		if( d.m_nUpdatedDate!=m_nUpdatedDate )
			return false;
		if( d.m_nUpdatedTime!=m_nUpdatedTime )
			return false;
		if( (d.m_strManufacturer!=null && m_strManufacturer==null) || (d.m_strManufacturer==null && m_strManufacturer!=null)  )		
			return false;
		if( d.m_strManufacturer!=null && !d.m_strManufacturer.equals( m_strManufacturer) )		
			return false;
		if( (d.m_strProductLine!=null && m_strProductLine==null) || (d.m_strProductLine==null && m_strProductLine!=null)  )		
			return false;
		if( d.m_strProductLine!=null && !d.m_strProductLine.equals( m_strProductLine) )		
			return false;
		if( (d.m_strModel!=null && m_strModel==null) || (d.m_strModel==null && m_strModel!=null)  )		
			return false;
		if( d.m_strModel!=null && !d.m_strModel.equals( m_strModel) )		
			return false;
		if( d.m_nColor!=m_nColor )
			return false;
		if( d.m_dImplantLength!=m_dImplantLength )
			return false;
		if( d.m_dCollarLength!=m_dCollarLength )
			return false;
		if( d.m_dOcclusalDiam!=m_dOcclusalDiam )
			return false;
		if( d.m_dApicalDiam!=m_dApicalDiam )
			return false;
		if( (d.m_strHttpLink!=null && m_strHttpLink==null) || (d.m_strHttpLink==null && m_strHttpLink!=null)  )		
			return false;
		if( d.m_strHttpLink!=null && !d.m_strHttpLink.equals( m_strHttpLink) )		
			return false;
		if( d.m_nExternalID!=m_nExternalID )
			return false;
		if( (d.m_strSourceFile!=null && m_strSourceFile==null) || (d.m_strSourceFile==null && m_strSourceFile!=null)  )		
			return false;
		if( d.m_strSourceFile!=null && !d.m_strSourceFile.equals( m_strSourceFile) )		
			return false;
		if( d.m_dDisplayDiam!=m_dDisplayDiam )
			return false;
		if( d.m_dTotalLength!=m_dTotalLength )
			return false;
		if( d.m_dCatalogLength!=m_dCatalogLength )
			return false;
		if( d.m_dIntraOssLength!=m_dIntraOssLength )
			return false;
		if( d.m_dIntraOssDiam!=m_dIntraOssDiam )
			return false;
		if( d.m_dPivotHeight!=m_dPivotHeight )
			return false;
		if( d.m_dExtensionAngle!=m_dExtensionAngle )
			return false;
		if( (d.m_strPlatformDiam!=null && m_strPlatformDiam==null) || (d.m_strPlatformDiam==null && m_strPlatformDiam!=null)  )		
			return false;
		if( d.m_strPlatformDiam!=null && !d.m_strPlatformDiam.equals( m_strPlatformDiam) )		
			return false;
		if( d.m_dCatalogDiam!=m_dCatalogDiam )
			return false;
		if( d.m_nImplantType!=m_nImplantType )
			return false;
		if( d.m_dDrillTipLength!=m_dDrillTipLength )
			return false;
		// These change-tracking IDs, together with the identity and audit fields at the top, are
		// what this method checks beyond isContentEqual.
		if( d.m_nLocalChangeID!=m_nLocalChangeID )
			return false;
		if( d.m_nMasterChangeID!=m_nMasterChangeID )
			return false;
		if( d.m_nOriginalLocalID!=m_nOriginalLocalID )
			return false;
		return true;
	}


	/**
	 * True once any dirty-raising setter has run since construction or since the last setClean.
	 */
	public boolean isDirty()
	{
		return m_bIsDirty;
	}

	/**
	 * Only clears the flag; data fields are left as they are, and any later dirty-raising setter
	 * sets it again.
	 */
	public void setClean()
	{
		m_bIsDirty=false;
	}

	public int getImplantLibID()
	{
		return m_nImplantLibID;
	}

	/**
	 * Writes the same field as setPrimaryKey, but this path also marks the record dirty.
	 */
	public void setImplantLibID(int nImplantLibID)
	{
		m_nImplantLibID=nImplantLibID;
		m_bIsDirty=true;
	}

	public int getHistoryID()
	{
		return m_nHistoryID;
	}

	public void setHistoryID(int nHistoryID)
	{
		m_nHistoryID=nHistoryID;
		m_bIsDirty=true;
	}

	public int getStatus()
	{
		return m_nStatus;
	}

	public void setStatus(int nStatus)
	{
		m_nStatus=nStatus;
		m_bIsDirty=true;
	}

	public int getUpdatedBy()
	{
		return m_nUpdatedBy;
	}

	public void setUpdatedBy(int nUpdatedBy)
	{
		m_nUpdatedBy=nUpdatedBy;
		m_bIsDirty=true;
	}

	public int getUpdatedDate()
	{
		return m_nUpdatedDate;
	}

	public void setUpdatedDate(int nUpdatedDate)
	{
		m_nUpdatedDate=nUpdatedDate;
		m_bIsDirty=true;
	}

	public int getUpdatedTime()
	{
		return m_nUpdatedTime;
	}

	public void setUpdatedTime(int nUpdatedTime)
	{
		m_nUpdatedTime=nUpdatedTime;
		m_bIsDirty=true;
	}

	public String getManufacturer()
	{
		return m_strManufacturer;
	}

	/**
	 * Stores the reference as given, null included; unlike the copy constructor it makes no new
	 * String, and it does not check the length against LEN_Manufacturer.
	 */
	public void setManufacturer(String strManufacturer)
	{
		m_strManufacturer=strManufacturer;
		m_bIsDirty=true;
	}

	public String getProductLine()
	{
		return m_strProductLine;
	}

	public void setProductLine(String strProductLine)
	{
		m_strProductLine=strProductLine;
		m_bIsDirty=true;
	}

	public String getModel()
	{
		return m_strModel;
	}

	public void setModel(String strModel)
	{
		m_strModel=strModel;
		m_bIsDirty=true;
	}

	public int getColor()
	{
		return m_nColor;
	}

	public void setColor(int nColor)
	{
		m_nColor=nColor;
		m_bIsDirty=true;
	}

	public double getImplantLength()
	{
		return m_dImplantLength;
	}

	public void setImplantLength(double dImplantLength)
	{
		m_dImplantLength=dImplantLength;
		m_bIsDirty=true;
	}

	public double getCollarLength()
	{
		return m_dCollarLength;
	}

	public void setCollarLength(double dCollarLength)
	{
		m_dCollarLength=dCollarLength;
		m_bIsDirty=true;
	}

	public double getOcclusalDiam()
	{
		return m_dOcclusalDiam;
	}

	public void setOcclusalDiam(double dOcclusalDiam)
	{
		m_dOcclusalDiam=dOcclusalDiam;
		m_bIsDirty=true;
	}

	public double getApicalDiam()
	{
		return m_dApicalDiam;
	}

	public void setApicalDiam(double dApicalDiam)
	{
		m_dApicalDiam=dApicalDiam;
		m_bIsDirty=true;
	}

	public String getHttpLink()
	{
		return m_strHttpLink;
	}

	public void setHttpLink(String strHttpLink)
	{
		m_strHttpLink=strHttpLink;
		m_bIsDirty=true;
	}

	public int getExternalID()
	{
		return m_nExternalID;
	}

	public void setExternalID(int nExternalID)
	{
		m_nExternalID=nExternalID;
		m_bIsDirty=true;
	}

	public String getSourceFile()
	{
		return m_strSourceFile;
	}

	public void setSourceFile(String strSourceFile)
	{
		m_strSourceFile=strSourceFile;
		m_bIsDirty=true;
	}

	public double getDisplayDiam()
	{
		return m_dDisplayDiam;
	}

	public void setDisplayDiam(double dDisplayDiam)
	{
		m_dDisplayDiam=dDisplayDiam;
		m_bIsDirty=true;
	}

	public double getTotalLength()
	{
		return m_dTotalLength;
	}

	public void setTotalLength(double dTotalLength)
	{
		m_dTotalLength=dTotalLength;
		m_bIsDirty=true;
	}

	public double getCatalogLength()
	{
		return m_dCatalogLength;
	}

	public void setCatalogLength(double dCatalogLength)
	{
		m_dCatalogLength=dCatalogLength;
		m_bIsDirty=true;
	}

	public double getIntraOssLength()
	{
		return m_dIntraOssLength;
	}

	public void setIntraOssLength(double dIntraOssLength)
	{
		m_dIntraOssLength=dIntraOssLength;
		m_bIsDirty=true;
	}

	public double getIntraOssDiam()
	{
		return m_dIntraOssDiam;
	}

	public void setIntraOssDiam(double dIntraOssDiam)
	{
		m_dIntraOssDiam=dIntraOssDiam;
		m_bIsDirty=true;
	}

	public double getPivotHeight()
	{
		return m_dPivotHeight;
	}

	public void setPivotHeight(double dPivotHeight)
	{
		m_dPivotHeight=dPivotHeight;
		m_bIsDirty=true;
	}

	public double getExtensionAngle()
	{
		return m_dExtensionAngle;
	}

	public void setExtensionAngle(double dExtensionAngle)
	{
		m_dExtensionAngle=dExtensionAngle;
		m_bIsDirty=true;
	}

	public String getPlatformDiam()
	{
		return m_strPlatformDiam;
	}

	public void setPlatformDiam(String strPlatformDiam)
	{
		m_strPlatformDiam=strPlatformDiam;
		m_bIsDirty=true;
	}

	public double getCatalogDiam()
	{
		return m_dCatalogDiam;
	}

	public void setCatalogDiam(double dCatalogDiam)
	{
		m_dCatalogDiam=dCatalogDiam;
		m_bIsDirty=true;
	}

	public int getImplantType()
	{
		return m_nImplantType;
	}

	public void setImplantType(int nImplantType)
	{
		m_nImplantType=nImplantType;
		m_bIsDirty=true;
	}

	public double getDrillTipLength()
	{
		return m_dDrillTipLength;
	}

	public void setDrillTipLength(double dDrillTipLength)
	{
		m_dDrillTipLength=dDrillTipLength;
		m_bIsDirty=true;
	}

	public int getLocalChangeID()
	{
		return m_nLocalChangeID;
	}

	public void setLocalChangeID(int nLocalChangeID)
	{
		m_nLocalChangeID=nLocalChangeID;
		m_bIsDirty=true;
	}

	public int getMasterChangeID()
	{
		return m_nMasterChangeID;
	}

	public void setMasterChangeID(int nMasterChangeID)
	{
		m_nMasterChangeID=nMasterChangeID;
		m_bIsDirty=true;
	}

	public int getOriginalLocalID()
	{
		return m_nOriginalLocalID;
	}

	/**
	 * The only data setter here that leaves the dirty flag untouched, so changing just this field
	 * keeps isDirty false.
	 */
	public void setOriginalLocalID(int nOriginalLocalID)
	{
		m_nOriginalLocalID=nOriginalLocalID;
	}

	/**
	 * Returns the same value as getImplantLibID.
	 */
	public int getPrimaryKey()
	{
		return m_nImplantLibID;
	}

	/**
	 * Writes m_nImplantLibID like setImplantLibID but does not raise the dirty flag, so assigning
	 * a key this way keeps a clean record clean.
	 */
	public void setPrimaryKey(int nImplantLibID)
	{
		m_nImplantLibID=nImplantLibID;
	}



	// String Constants
	public static final short LEN_Manufacturer=100;
	/**
	 * Each LEN value pairs by name with one of the six String fields; no setter or constructor in
	 * this class reads them.
	 */
	public static final short LEN_ProductLine=100;
	public static final short LEN_Model=100;
	public static final short LEN_HttpLink=200;
	public static final short LEN_SourceFile=200;
	public static final short LEN_PlatformDiam=200;
	
	// Field Constants
	public static final short IDX_ImplantLibID=0;
	/**
	 * IDX values run from 0 at IDX_ImplantLibID to 30, in the same order the fields are declared.
	 * They stay in step only if each new field gets its own index and NUM_FIELDS grows with it.
	 */
	public static final short IDX_HistoryID=1;
	public static final short IDX_Status=2;
	public static final short IDX_UpdatedBy=3;
	public static final short IDX_UpdatedDate=4;
	public static final short IDX_UpdatedTime=5;
	public static final short IDX_Manufacturer=6;
	public static final short IDX_ProductLine=7;
	public static final short IDX_Model=8;
	public static final short IDX_Color=9;
	public static final short IDX_ImplantLength=10;
	public static final short IDX_CollarLength=11;
	public static final short IDX_OcclusalDiam=12;
	public static final short IDX_ApicalDiam=13;
	public static final short IDX_HttpLink=14;
	public static final short IDX_ExternalID=15;
	public static final short IDX_SourceFile=16;
	public static final short IDX_DisplayDiam=17;
	public static final short IDX_TotalLength=18;
	public static final short IDX_CatalogLength=19;
	public static final short IDX_IntraOssLength=20;
	public static final short IDX_IntraOssDiam=21;
	public static final short IDX_PivotHeight=22;
	public static final short IDX_ExtensionAngle=23;
	public static final short IDX_PlatformDiam=24;
	public static final short IDX_CatalogDiam=25;
	public static final short IDX_ImplantType=26;
	public static final short IDX_DrillTipLength=27;
	public static final short IDX_LocalChangeID=28;
	public static final short IDX_MasterChangeID=29;
	public static final short IDX_OriginalLocalID=30;

	/**
	 * Equals the number of IDX constants, 0 through 30, which is also the number of data fields;
	 * m_bIsDirty has no index.
	 */
	public static final short NUM_FIELDS=31;

}
