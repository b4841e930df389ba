package sellemex.typesg;

import java.io.Serializable;

import ralradex.types.SyncObject;

/**
 * Row object for an abutment library entry. Each persisted field has an IDX_ constant from 0 to
 * 28, matching NUM_FIELDS = 29. When a field is added or removed, the indices, NUM_FIELDS, the
 * copy constructor and both comparison methods must change together. The LEN_ limits are not
 * enforced by the setters.
 */
public class AbutmentLib extends SyncObject implements Serializable {
	
	/**
	 * Set to true by every setter except setOriginalLocalID and setPrimaryKey, and cleared only by
	 * setClean. Nothing compares or copies it, so it tracks changes to this instance alone.
	 */
	private boolean m_bIsDirty = false;
	/** Primary key-id of the object. Unique in the database. Stored in DB field <i>IDAbutmentLIB.</i> */
	protected int m_nAbutmentLibID;
	/** ID of the source master object in an update sequence. Reference to DB field <i>IDAuid.</i> */	
	protected int m_nHistoryID;	
	/** Current station status of the object. Reference to DB field <i>Status.</i>
	 * Valid values are:
	 *	<table border=1>  
	 *	<tr><td>STAT_UNKNOWN</td><td>0</td></tr>
	 *	<tr><td>STAT_ACTIVE</td><td>1</td></tr>
	 *	<tr><td>STAT_DELETED</td><td>2</td></tr>
	 *	</table>*/
	protected int  m_nStatus = 1;
	/** Reference to <i>DB field UpdatedBy.</i> */
	protected int m_nUpdatedBy;
	/** Reference to <i>DB field UpdatedDate.</i> */
	protected int m_nUpdatedDate;
	/** Reference to <i>DB field UpdatedTime.</i> */
	protected int m_nUpdatedTime;  
	/** Maximum length of <i>m_strManufacturer.</i> */
	public static final short LEN_Manufacturer = 100;
	/** Reference to <i>DB field Manufacturer.</i> */
	protected String  m_strManufacturer;
	/** Maximum length of <i>m_strProductLine.</i> */
	public static final short LEN_ProductLine = 100;
	/** Reference to <i>DB field ProductLine.</i> */
	protected String  m_strProductLine;
	/** Maximum length of <i>m_strModel.</i> */
	public static final short LEN_Model = 100;
	/** Reference to <i>DB field Model.</i> */
	protected String  m_strModel;
	/** Reference to <i>DB field Color.</i> */
	protected int m_nColor;
	/** Reference to <i>DB field AbutmentLength.</i> */
	protected double m_dAbutmentLength;
	/** Reference to <i>DB field CollarLength.</i> */
	protected double m_dCollarLength;
	/** Reference to <i>DB field ExtensionLength.</i> */
	protected double m_dExtensionLength;
	/** Reference to <i>DB field PlatformDiam.</i> */
	protected double m_dPlatformDiam; 
	/** Reference to <i>DB field ExtensionAngle.</i> */
	protected double m_dExtensionAngle;           
	/** Maximum length of <i>m_strConnection.</i> */
	public static final short LEN_Connection = 100;
	/** Reference to <i>DB field Connection.</i> */
	protected String  m_strConnection;
	/** Maximum length of <i>m_strHttpLink.</i> */
	public static final short LEN_HttpLink = 200;
	/** Reference to <i>DB field HttpLink.</i> */
	protected String  m_strHttpLink;
	/** Reference to <i>DB field ExternalID.</i> */
	protected int m_nExternalID;
	/** Maximum length of <i>m_strSourceFile.</i> */
	public static final short LEN_SourceFile = 200;
	/** Reference to <i>DB field SourceFile.</i> */
	protected String  m_strSourceFile;       
	/** Reference to <i>DB field ExtensionHeight.</i> */
	protected double m_dExtensionHeight;      
	/** Reference to <i>DB field PivotHeight.</i> */
	protected double m_dPivotHeight; 	   
	/** Reference to <i>DB field ImplantOverlap.</i> */
	protected double m_dImplantOverlap;           
	/** Reference to <i>DB field AbutmentDiam.</i> */
	protected double m_dAbutmentDiam; 	
	/** Reference to <i>DB field OcclusalDiam.</i> */
	protected double m_dOcclusalDiam;	     
	/** Reference to <i>DB field TiltAngle.</i> */
	protected double m_dTiltAngle;
	/** Reference to <i>DB field AbutmentType.</i> */
	protected int m_nAbutmentType;	 
	/** Local change ID of the object. Reference to DB field <i>LocalChangeID.</i> */	
	protected int m_nLocalChangeID;	 
	/** Master change ID of the object. Reference to DB field <i>MasterChangeID.</i> */	
	protected int m_nMasterChangeID;	 

	/** Original local ID of the object. */
	protected int m_nOriginalLocalID;
	/** Index of <i>m_nAbutmentLibID</i> in the array returned by <i>getFieldTypes().</i> */
	public static final short IDX_AbutmentLibID = 0;
	/** Index of <i>m_nHistoryID</i> in the array returned by <i>getFieldTypes().</i> */
	public static final short IDX_HistoryID = 1;
	/** Index of <i>m_nStatus</i> in the array returned by <i>getFieldTypes().</i> */
	public static final short IDX_Status = 2;
	/** Index of <i>m_nUpdatedBy</i> in the array returned by <i>getFieldTypes().</i> */
	public static final short IDX_UpdatedBy = 3;
	/** Index of <i>m_nUpdatedDate</i> in the array returned by <i>getFieldTypes().</i> */
	public static final short IDX_UpdatedDate = 4;
	/** Index of <i>m_nUpdatedTime</i> in the array returned by <i>getFieldTypes().</i> */
	public static final short IDX_UpdatedTime = 5;
	/** Index of <i>m_strManufacturer</i> in the array returned by <i>getFieldTypes().</i> */
	public static final short IDX_Manufacturer = 6;
	/** Index of <i>m_strProductLine</i> in the array returned by <i>getFieldTypes().</i> */
	public static final short IDX_ProductLine = 7;
	/** Index of <i>m_strModel</i> in the array returned by <i>getFieldTypes().</i> */
	public static final short IDX_Model = 8;  
	/** Index of <i>m_nColor</i> in the array returned by <i>getFieldTypes().</i> */
	public static final short IDX_Color = 9; 
	/** Index of <i>m_dAbutmentLength</i> in the array returned by <i>getFieldTypes().</i> */
	public static final short IDX_AbutmentLength = 10;  
	/** Index of <i>m_dCollarLength</i> in the array returned by <i>getFieldTypes().</i> */
	public static final short IDX_CollarLength = 11; 
	/** Index of <i>m_dExtensionLength</i> in the array returned by <i>getFieldTypes().</i> */
	public static final short IDX_ExtensionLength = 12;  
	/** Index of <i>m_dPlatformDiam</i> in the array returned by <i>getFieldTypes().</i> */
	public static final short IDX_PlatformDiam = 13; 
	/** Index of <i>m_dExtensionAngle</i> in the array returned by <i>getFieldTypes().</i> */
	public static final short IDX_ExtensionAngle = 14;  
	/** Index of <i>m_strConnection</i> in the array returned by <i>getFieldTypes().</i> */
	public static final short IDX_Connection = 15; 
	/** Index of <i>m_strHttpLink</i> in the array returned by <i>getFieldTypes().</i> */
	public static final short IDX_HttpLink = 16;  
	/** Index of <i>m_nExternalID</i> in the array returned by <i>getFieldTypes().</i> */
	public static final short IDX_ExternalID = 17; 
	/** Index of <i>m_strSourceFile</i> in the array returned by <i>getFieldTypes().</i> */
	public static final short IDX_SourceFile = 18; 
	/** Index of <i>m_dExtensionHeight</i> in the array returned by <i>getFieldTypes().</i> */
	public static final short IDX_ExtensionHeight = 19;  
	/** Index of <i>m_dPivotHeight</i> in the array returned by <i>getFieldTypes().</i> */
	public static final short IDX_PivotHeight = 20; 
	/** Index of <i>m_dImplantOverlap</i> in the array returned by <i>getFieldTypes().</i> */
	public static final short IDX_ImplantOverlap = 21;  
	/** Index of <i>m_dAbutmentDiam</i> in the array returned by <i>getFieldTypes().</i> */
	public static final short IDX_AbutmentDiam = 22; 
	/** Index of <i>m_dOcclusalDiam</i> in the array returned by <i>getFieldTypes().</i> */
	public static final short IDX_OcclusalDiam = 23; 
	/** Index of <i>m_dTiltAngle</i> in the array returned by <i>getFieldTypes().</i> */
	public static final short IDX_TiltAngle = 24; 
	/** Index of <i>m_nAbutmentType</i> in the array returned by <i>getFieldTypes().</i> */
	public static final short IDX_AbutmentType = 25;
	/** Index of <i>m_nLocalChangeID</i> in the array returned by <i>getFieldTypes().</i> */
	public static final short IDX_LocalChangeID = 26;
	/** Index of <i>m_nMasterChangeID</i> in the array returned by <i>getFieldTypes().</i> */
	public static final short IDX_MasterChangeID = 27;
	/** Index of <i>m_nOriginalLocalID </i> in the array returned by <i>getFieldTypes().</i> */
	public static final short IDX_OriginalLocalID = 28;
	

	/** Total number of message fields. Equals the size of the arrays 
	 * returned by <i>getFieldTypes()</i> and <i>getValues()</i>. */
	public static final short NUM_FIELDS = 29 ;    
	
//Constructor-------------------------------
	public AbutmentLib(AbutmentLib absrc ) {
		
		// Copies every persisted field, but the dirty flag is not copied, so a copy always starts
		// clean even when the source is dirty. The implicit super() call means no SyncObject state
		// is taken from the source.
		m_nAbutmentLibID = absrc.m_nAbutmentLibID;                           
		m_nHistoryID = absrc.m_nHistoryID;	
		
		m_nStatus = absrc.m_nStatus;

		m_nUpdatedBy = absrc.m_nUpdatedBy;
		m_nUpdatedDate = absrc.m_nUpdatedDate;
		m_nUpdatedTime = absrc.m_nUpdatedTime ;                                                          	
		
		// A null source string stays null here, so the copy keeps the same null/non-null pattern
		// that the comparison methods check.
		if (absrc.m_strManufacturer != null)
			m_strManufacturer = new String (absrc.m_strManufacturer);
	
		if (absrc.m_strProductLine != null)
			m_strProductLine = new String (absrc.m_strProductLine);
		
		if (absrc.m_strModel != null)
			m_strModel = new String (absrc.m_strModel);	
		
		m_nColor = absrc.m_nColor;	
		m_dAbutmentLength = absrc.m_dAbutmentLength;   
		m_dCollarLength = absrc.m_dCollarLength;    
		m_dExtensionLength = absrc.m_dExtensionLength;	
		m_dPlatformDiam= absrc.m_dPlatformDiam;         
		m_dExtensionAngle = absrc.m_dExtensionAngle ;       	
		
		if (absrc.m_strConnection != null)
			m_strConnection = new String (absrc.m_strConnection);	
		
		if(absrc.m_strHttpLink != null)
			m_strHttpLink = new String (absrc.m_strHttpLink);		
		
		m_nExternalID = absrc.m_nExternalID;
		
		if(absrc.m_strSourceFile != null)
			m_strSourceFile = new String (absrc.m_strSourceFile);		
		
		m_dExtensionHeight = absrc.m_dExtensionHeight;	      
		m_dPivotHeight= absrc.m_dPivotHeight;           
		m_dImplantOverlap = absrc.m_dImplantOverlap;
		m_dAbutmentDiam = absrc.m_dAbutmentDiam;	
		m_dOcclusalDiam = absrc.m_dOcclusalDiam;	     
		m_dTiltAngle = absrc.m_dTiltAngle;
		m_nAbutmentType = absrc.m_nAbutmentType;
		
		m_nLocalChangeID	= absrc.m_nLocalChangeID;
		m_nMasterChangeID	= absrc.m_nMasterChangeID;
		m_nOriginalLocalID  = absrc.m_nOriginalLocalID;
	}
	
	/**
	 * Leaves every field at its Java default except the status, which starts at 1, STAT_ACTIVE in
	 * the status table. The dirty flag starts false.
	 */
	public AbutmentLib() {
		super();	 
	}

	/**
	 * Compares only the descriptive content and the status. The key, history ID, updater fields,
	 * change IDs and original local ID are left out, so two rows with different IDs or update
	 * stamps still count as equal when their abutment data match. Any other SyncObject subtype,
	 * and null, gives false.
	 */
	public boolean isContentEqual (SyncObject src) {
		
		if (!(src instanceof AbutmentLib))
		return false;
		
		AbutmentLib absrc = (AbutmentLib)src;

		if(absrc.m_nStatus != m_nStatus)
			return false;

		// Two nulls count as equal, and a null never matches a non-null value. An empty string
		// therefore differs from null. The same pattern is used for every string field in both
		// comparison methods.
		if( (absrc.m_strManufacturer != null && m_strManufacturer == null) || (absrc.m_strManufacturer == null && m_strManufacturer != null) )
			return false;
		if( absrc.m_strManufacturer != null && (!absrc.m_strManufacturer.equals(m_strManufacturer)))
			return false;

		if( (absrc.m_strProductLine != null && m_strProductLine == null) || (absrc.m_strProductLine == null && m_strProductLine != null) )
			return false;
		if( absrc.m_strProductLine != null && (!absrc.m_strProductLine.equals(m_strProductLine)))
			return false;

		if( (absrc.m_strModel != null && m_strModel == null) || (absrc.m_strModel == null && m_strModel != null) )
			return false;
		if( absrc.m_strModel != null && (!absrc.m_strModel.equals(m_strModel)))
			return false;

		if(absrc.m_nColor != m_nColor)
			return false;
		// Doubles are compared with != rather than a tolerance. A value that went through a text
		// or float round trip can fail to match. A NaN field never matches, even against the same
		// object, while 0.0 and -0.0 do match.
		if(absrc.m_dAbutmentLength != m_dAbutmentLength)
			return false;
		if(absrc.m_dCollarLength != m_dCollarLength)
			return false;
		if(absrc.m_dExtensionLength != m_dExtensionLength)
			return false;
		if(absrc.m_dPlatformDiam != m_dPlatformDiam)
			return false;
		if(absrc.m_dExtensionAngle != m_dExtensionAngle)
			return false;

		if( (absrc.m_strConnection != null && m_strConnection == null) || (absrc.m_strConnection == null && m_strConnection != null) )
			return false;
		if( absrc.m_strConnection != null && (!absrc.m_strConnection.equals(m_strConnection)))
			return false;

		if( (absrc.m_strHttpLink != null && m_strHttpLink == null) || (absrc.m_strHttpLink == null && m_strHttpLink != null) )
			return false;
		if( absrc.m_strHttpLink != null && (!absrc.m_strHttpLink.equals(m_strHttpLink)))
			return false;

		if(absrc.m_nExternalID != m_nExternalID)
			return false;

		if( (absrc.m_strSourceFile != null && m_strSourceFile == null) || (absrc.m_strSourceFile == null && m_strSourceFile != null) )
			return false;
		if( absrc.m_strSourceFile != null && (!absrc.m_strSourceFile.equals(m_strSourceFile)))
			return false;

		if(absrc.m_dExtensionHeight != m_dExtensionHeight)
			return false;
		if(absrc.m_dPivotHeight != m_dPivotHeight)
			return false;
		if(absrc.m_dImplantOverlap != m_dImplantOverlap)
			return false;
		if(absrc.m_dAbutmentDiam != m_dAbutmentDiam)
			return false;
		if(absrc.m_dOcclusalDiam != m_dOcclusalDiam)
			return false;
		if(absrc.m_dTiltAngle != m_dTiltAngle)
			return false;
		if(absrc.m_nAbutmentType != m_nAbutmentType)
			return false;

		return true;
	}


	/**
	 * Compares every one of the NUM_FIELDS persisted fields, identity and change-tracking
	 * included, but not the dirty flag. absrc must not be null, because its fields are read
	 * without a check.
	 */
	public boolean isEqual (AbutmentLib absrc) {

		// Identity and update-stamp fields are checked first, so records that differ only in
		// content are usually rejected early.
		if (absrc.m_nAbutmentLibID != m_nAbutmentLibID)
			return false;	
		if (absrc.m_nHistoryID != m_nHistoryID)
			return false;	
		if (absrc.m_nStatus != m_nStatus)
			return false;
		if (absrc.m_nUpdatedBy != m_nUpdatedBy)
			return false;	
		if (absrc.m_nUpdatedDate != m_nUpdatedDate)
			return false;
		if (absrc.m_nUpdatedTime != m_nUpdatedTime)
			return false;	
		if( (absrc.m_strManufacturer != null && m_strManufacturer == null) || (absrc.m_strManufacturer == null && m_strManufacturer != null) )
			return false;
		if( absrc.m_strManufacturer != null && (!absrc.m_strManufacturer.equals(m_strManufacturer)))
			return false;

		if( (absrc.m_strProductLine != null && m_strProductLine == null) || (absrc.m_strProductLine == null && m_strProductLine != null) )
			return false;
		if( absrc.m_strProductLine != null && (!absrc.m_strProductLine.equals(m_strProductLine)))
			return false;

		if( (absrc.m_strModel != null && m_strModel == null) || (absrc.m_strModel == null && m_strModel != null) )
			return false;
		if( absrc.m_strModel != null && (!absrc.m_strModel.equals(m_strModel)))
			return false;

		if(absrc.m_nColor != m_nColor)
			return false;
		if(absrc.m_dAbutmentLength != m_dAbutmentLength)
			return false;
		if(absrc.m_dCollarLength != m_dCollarLength)
			return false;
		if(absrc.m_dExtensionLength != m_dExtensionLength)
			return false;
		if(absrc.m_dPlatformDiam != m_dPlatformDiam)
			return false;
		if(absrc.m_dExtensionAngle != m_dExtensionAngle)
			return false;

		if( (absrc.m_strConnection != null && m_strConnection == null) || (absrc.m_strConnection == null && m_strConnection != null) )
			return false;
		if( absrc.m_strConnection != null && (!absrc.m_strConnection.equals(m_strConnection)))
			return false;

		if( (absrc.m_strHttpLink != null && m_strHttpLink == null) || (absrc.m_strHttpLink == null && m_strHttpLink != null) )
			return false;
		if( absrc.m_strHttpLink != null && (!absrc.m_strHttpLink.equals(m_strHttpLink)))
			return false;

		if(absrc.m_nExternalID != m_nExternalID)
			return false;

		if( (absrc.m_strSourceFile != null && m_strSourceFile == null) || (absrc.m_strSourceFile == null && m_strSourceFile != null) )
			return false;
		if( absrc.m_strSourceFile != null && (!absrc.m_strSourceFile.equals(m_strSourceFile)))
			return false;

		if(absrc.m_dExtensionHeight != m_dExtensionHeight)
			return false;
		if(absrc.m_dPivotHeight != m_dPivotHeight)
			return false;
		if(absrc.m_dImplantOverlap != m_dImplantOverlap)
			return false;
		if(absrc.m_dAbutmentDiam != m_dAbutmentDiam)
			return false;
		if(absrc.m_dOcclusalDiam != m_dOcclusalDiam)
			return false;
		if(absrc.m_dTiltAngle != m_dTiltAngle)
			return false;
		if(absrc.m_nAbutmentType != m_nAbutmentType)
			return false;


		// These three fields are compared only here and not in isContentEqual. This is what
		// separates an identical record from a record with the same content.
		if( absrc.m_nLocalChangeID != m_nLocalChangeID )
			return false;
		if( absrc.m_nMasterChangeID != m_nMasterChangeID )
			return false;
		if( absrc.m_nOriginalLocalID != m_nOriginalLocalID)
			return false;
		return true;

	}


	/**
	 * True after any marking setter has run since construction or since the last setClean. Setting
	 * a field to the value it already holds still counts as a change.
	 */
	public boolean isDirty() {
		return m_bIsDirty;
	}

	/**
	 * Only clears the flag. No field values are touched or saved.
	 */
	public void setClean() {
		m_bIsDirty = false;		
	}

	public int getAbutmentLibID() {
		return m_nAbutmentLibID;
	}

	/**
	 * Writes the same field that getPrimaryKey reads.
	 */
	public void setAbutmentLibID(int abutmentlibid) {
		m_nAbutmentLibID = abutmentlibid;	
		m_bIsDirty = true;
	}
	
	public int getHistoryID() {
		return m_nHistoryID;
	}

	public void setHistoryID(int nHistoryID) {
		m_nHistoryID = nHistoryID;
		m_bIsDirty = true;
	}
	
	public int getStatus() {
		return m_nStatus;
	}

	public void setStatus(int status) {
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
	
	public int getUpdatedDate() {
		return m_nUpdatedDate;
	}

	public void setUpdatedDate(int updateddate) {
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
	
	public String getManufacturer() {
		return m_strManufacturer;
	}

	public void setManufacturer(String manufacturer) {
		m_strManufacturer = manufacturer;
		m_bIsDirty = true;  
	}
	
	public String getProductLine() {
		return m_strProductLine;
	}

	public void setProductLine(String nProductLine) {
		m_strProductLine = nProductLine;
		m_bIsDirty = true;  
	}
	
	public String getModel() {
		return m_strModel;
	}

	public void setModel(String model) {
		m_strModel = model;
		m_bIsDirty = true;  
	}
	
	public int getColor() {
		return m_nColor;
	}

	public void setColor(int color) {
		m_nColor = color;	
		m_bIsDirty = true;

	}
	
	public double getAbutmentLength() {
		return m_dAbutmentLength;
	}

	public void setAbutmentLength(double len) {
		m_dAbutmentLength = len;	
		m_bIsDirty = true;

	}
	public double getCollarLength() {
		return m_dCollarLength;
	}

	public void setCollarLength(double len) {
		m_dCollarLength = len;	
		m_bIsDirty = true;

	}
	public double getExtensionLength() {
		return m_dExtensionLength;
	}

	public void setExtensionLength(double len) {
		m_dExtensionLength = len;	
		m_bIsDirty = true;

	}
	public double getPlatformDiam() {
		return m_dPlatformDiam;
	}

	public void setPlatformDiam(double dia) {
		m_dPlatformDiam = dia;	
		m_bIsDirty = true;

	}
	public double getExtensionAngle() {
		return m_dExtensionAngle;
	}

	public void setExtensionAngle(double ang) {
		m_dExtensionAngle = ang;	
		m_bIsDirty = true;

	}
	
	public String getConnection() {
		return m_strConnection;
	}

	public void setConnection(String connection) {
		m_strConnection = connection;
		m_bIsDirty = true;  
	}
	
	public String getHttpLink() {
		return m_strHttpLink;
	}

	public void setHttpLink(String link) {
		m_strHttpLink = link;
		m_bIsDirty = true;  
	}
	
	public int getExternalID() {
		return m_nExternalID;
	}

	public void setExternalID(int exid) {
		m_nExternalID = exid;	
		m_bIsDirty = true;

	}
	
	public String getSourceFile() {
		return m_strSourceFile;
	}

	public void setSourceFile(String sourcefile) {
		m_strSourceFile = sourcefile;
		m_bIsDirty = true;  
	}
	
	public double getExtensionHeight() {
		return m_dExtensionHeight;
	}

	public void setExtensionHeight(double h) {
		m_dExtensionHeight = h;	
		m_bIsDirty = true;

	}
	public double getPivotHeight() {
		return m_dPivotHeight;
	}

	public void setPivotHeight(double h) {
		m_dPivotHeight = h;	
		m_bIsDirty = true;

	}
	
	public double getImplantOverlap() {
		return m_dImplantOverlap;
	}

	public void setImplantOverlap(double overlap) {
		m_dImplantOverlap = overlap;	
		m_bIsDirty = true;

	}
	
	public double getAbutmentDiam() {
		return m_dAbutmentDiam;
	}

	public void setAbutmentDiam(double dia) {
		m_dAbutmentDiam = dia;	
		m_bIsDirty = true;

	}
	
	public double getOcclusalDiam() {
		return m_dOcclusalDiam;
	}

	public void setOcclusalDiam(double dia) {
		m_dOcclusalDiam = dia;	
		m_bIsDirty = true;

	}
	
	public double getTiltAngle() {
		return m_dTiltAngle;
	}

	public void setTiltAngle(double ang) {
		m_dTiltAngle = ang;	
		m_bIsDirty = true;

	}
	
	public int getAbutmentType() {
		return m_nAbutmentType;
	}

	public void setAbutmentType(int nABType) {
		m_nAbutmentType = nABType;	
		m_bIsDirty = true;

	}
	public int getLocalChangeID() {
		return m_nLocalChangeID;
	}
	
	public void setLocalChangeID(int nLocalChangeID) {
		m_nLocalChangeID = nLocalChangeID;
		m_bIsDirty = true;
	}
	
	public int getMasterChangeID() {
		return m_nMasterChangeID;
	}
	
	public void setMasterChangeID(int nMasterChangeID) {
		m_nMasterChangeID = nMasterChangeID;	
		m_bIsDirty = true;
	}
	
	public int getOriginalLocalID() {
		return m_nOriginalLocalID;
	}
	
	/**
	 * Unlike the other setters, this does not set the dirty flag.
	 */
	public void setOriginalLocalID(int nOriginalLocalID) {
		m_nOriginalLocalID = nOriginalLocalID;
	}

	/**
	 * Alias for getAbutmentLibID, so generic SyncObject code can reach the key without knowing
	 * this type.
	 */
	public int getPrimaryKey() {
		return m_nAbutmentLibID;
	}

	/**
	 * Sets the same field as setAbutmentLibID, but unlike it this leaves the dirty flag unchanged,
	 * so a key assigned here does not by itself make the object dirty.
	 */
	public void setPrimaryKey(int nID) {
		m_nAbutmentLibID = nID;
	}

}
