/*
 * Holds one abutment record as a mutable synchronizable object: identifiers, a status, update
 * stamps, descriptive strings, and lengths, diameters, angles and occlusal and apical coordinates.
 * Each field has a getter and a setter. Nearly every setter raises a private dirty flag that
 * isDirty reports and setClean lowers, so callers can tell whether the object changed since it was
 * last marked clean. Two comparisons are offered: isContentEqual ignores identifiers, update
 * stamps and change IDs, while isEqual compares every stored field. The IDX_ constants number the
 * fields in declaration order, and the LEN_ constants give one length value per string field.
 */
package sellemex.typesg;

import java.io.Serializable;

import ralradex.types.SyncObject;

/**
 * Fills in the SyncObject hooks for status, history ID, change IDs, primary key and dirty state.
 * Because it is Serializable and no field is transient, serializing an instance writes every
 * field, the dirty flag included.
 */
public class Abutment extends SyncObject implements Serializable
{
	/**
	 * Starts false, so a new or copied object reads as clean. Every setter from setAbutmentID
	 * through setMasterChangeID sets it true, but setOriginalLocalID and setPrimaryKey leave it as
	 * it is.
	 */
	private boolean					m_bIsDirty			= false;

	/**
	 * Record key; getPrimaryKey and setPrimaryKey read and write this same field, so the two
	 * accessor pairs differ only in whether the dirty flag is raised.
	 */
	protected int					m_nAbutmentID;
	protected int					m_nImageID;
	/**
	 * The library ID is the one identifier that isContentEqual still compares; the abutment, image
	 * and history IDs are ignored there.
	 */
	protected int					m_nAbutmentLibID;
	protected int					m_nHistoryID;
	/**
	 * Defaults to 1 rather than 0 for new objects. Both comparison methods check it, so two
	 * objects with different status values never compare equal.
	 */
	protected int					m_nStatus			= 1;
	/**
	 * The update author, date and time are stored as plain ints and are compared only by isEqual,
	 * not by isContentEqual.
	 */
	protected int					m_nUpdatedBy;
	protected int					m_nUpdatedDate;
	protected int					m_nUpdatedTime;
	/**
	 * Any of the six string fields may be null. The copy constructor keeps null as null, and both
	 * comparisons treat two nulls as equal.
	 */
	protected String			m_strManufacturer;
	protected String			m_strProductLine;
	protected String			m_strModel;
	protected String			m_strName;
	protected int					m_nColor;
	/**
	 * Both comparison methods compare these doubles with the != operator. A NaN stored in any of
	 * them therefore makes an object unequal even to itself, while 0.0 and -0.0 count as equal.
	 */
	protected double			m_dAbutmentLength;
	protected double			m_dCollarLength;
	protected double			m_dExtensionLength;
	protected double			m_dPlatformDiam;
	protected double			m_dExtensionAngle;
	protected double			m_dOcclusalX;
	protected double			m_dOcclusalY;
	protected double			m_dOcclusalZ;
	protected double			m_dApicalX;
	protected double			m_dApicalY;
	protected double			m_dApicalZ;
	protected String			m_strImplantText;
	protected String			m_strSourceFile;
	protected double			m_dRotation;
	protected double			m_dExtensionHeight;
	protected double			m_dPivotHeight;
	protected double			m_dImplantOverlap;
	protected double			m_dAbutmentDiam;
	protected double			m_dOcclusalDiam;
	protected double			m_dTiltAngle;
	protected int					m_nAbutmentType;
	/**
	 * Change-tracking IDs: isEqual compares all three and isContentEqual none, so two objects with
	 * identical content but different change history still pass isContentEqual.
	 */
	protected int         m_nLocalChangeID;
  protected int         m_nMasterChangeID;
  protected int         m_nOriginalLocalID;


  /**
   * Each LEN_ constant pairs by suffix with one of the six string fields, giving exactly one value
   * per string field.
   */
  public final static short		LEN_Manufacturer		= 100;
	public final static short		LEN_ProductLine			= 100;
	public final static short		LEN_Model				= 100;
	public final static short		LEN_Name				= 100;
	public final static short		LEN_ImplantText			= 200;
	public final static short		LEN_SourceFile			= 200;

	/**
	 * Indices run from 0 to 36 without gaps and follow the order in which the fields are declared
	 * above, leaving out m_bIsDirty. NUM_FIELDS is 37, one past the last index. A new field
	 * therefore needs a new index at the end and NUM_FIELDS raised by one to keep that relation.
	 */
	public final static short		IDX_AbutmentID 			= 0;
	public final static short		IDX_ImageID 			= 1;
	public final static short		IDX_AbutmentLibID 		= 2;
	public final static short		IDX_HistoryID 			= 3;
	public final static short		IDX_Status 				= 4;
	public final static short		IDX_UpdatedBy 			= 5;
	public final static short		IDX_UpdatedDate 		= 6;
	public final static short		IDX_UpdatedTime 		= 7;
	public final static short		IDX_Manufacturer 		= 8;
	public final static short		IDX_ProductLine 		= 9;
	public final static short		IDX_Model 				= 10;
	public final static short		IDX_Name 				= 11;
	public final static short		IDX_Color 				= 12;
	public final static short		IDX_AbutmentLength 	    = 13;
	public final static short		IDX_CollarLength 		= 14;
	public final static short		IDX_ExtensionLength	    = 15;
	public final static short		IDX_PlatformDiam 		= 16;
	public final static short		IDX_ExtensionAngle 		= 17;
	public final static short		IDX_OcclusalX 			= 18;
	public final static short		IDX_OcclusalY 			= 19;
	public final static short		IDX_OcclusalZ 			= 20;
	public final static short		IDX_ApicalX 			= 21;
	public final static short		IDX_ApicalY 			= 22;
	public final static short		IDX_ApicalZ 			= 23;
	public final static short		IDX_ImplantText 		= 24;
	public final static short		IDX_SourceFile 			= 25;
	public final static short		IDX_Rotation			= 26;
	public final static short		IDX_ExtensionHeight 	= 27;
	public final static short		IDX_PivotHeight 		= 28;
	public final static short		IDX_ImplantOverlap 		= 29;
	public final static short		IDX_AbutmentDiam 		= 30;
	public final static short		IDX_OcclusalDiam 		= 31;
	public final static short		IDX_TiltAngle 			= 32;
	public final static short 	IDX_AbutmentType 		= 33;
	public final static short		IDX_LocalChangeID		= 34;
  public final static short   IDX_MasterChangeID  = 35;
  public final static short   IDX_OriginalLocalID = 36;
	public final static short		NUM_FIELDS				= 37;

	/**
	 * Leaves every field at its Java default except m_nStatus, which starts at 1: numbers are 0,
	 * strings are null and the object is clean.
	 */
	public Abutment()
	{
	}

	/**
	 * Copies every stored field of the given object except its dirty flag, so the copy is clean
	 * even when the source is dirty. Non-null strings are copied into new String objects, and null
	 * strings stay null because the field default is already null. A null argument throws
	 * NullPointerException on the first field read.
	 */
	public Abutment(Abutment abutment)
	{
		m_nAbutmentID			= abutment.m_nAbutmentID;
		m_nImageID				= abutment.m_nImageID;
		m_nAbutmentLibID		= abutment.m_nAbutmentLibID;
		m_nHistoryID			= abutment.m_nHistoryID;
		m_nStatus				= abutment.m_nStatus;
		m_nUpdatedBy			= abutment.m_nUpdatedBy;
		m_nUpdatedDate			= abutment.m_nUpdatedDate;
		m_nUpdatedTime			= abutment.m_nUpdatedTime;
		if(abutment.m_strManufacturer != null)
			m_strManufacturer		= new String(abutment.m_strManufacturer);
		if(abutment.m_strProductLine != null)
			m_strProductLine		= new String(abutment.m_strProductLine);
		if(abutment.m_strModel != null)
			m_strModel				= new String(abutment.m_strModel);
		if(abutment.m_strName != null)
			m_strName				= new String(abutment.m_strName);
		m_nColor				= abutment.m_nColor;
		m_dAbutmentLength		= abutment.m_dAbutmentLength;
		m_dCollarLength			= abutment.m_dCollarLength;
		m_dExtensionLength		= abutment.m_dExtensionLength;
		m_dPlatformDiam			= abutment.m_dPlatformDiam;
		m_dExtensionAngle		= abutment.m_dExtensionAngle;
		m_dOcclusalX			= abutment.m_dOcclusalX;
		m_dOcclusalY			= abutment.m_dOcclusalY;
		m_dOcclusalZ			= abutment.m_dOcclusalZ;
		m_dApicalX				= abutment.m_dApicalX;
		m_dApicalY				= abutment.m_dApicalY;
		m_dApicalZ				= abutment.m_dApicalZ;
		if(abutment.m_strImplantText != null)
			m_strImplantText		= new String(abutment.m_strImplantText);
		if(abutment.m_strSourceFile != null)
			m_strSourceFile			= new String(abutment.m_strSourceFile);
		m_dRotation				= abutment.m_dRotation;
		m_dExtensionHeight		= abutment.m_dExtensionHeight;
		m_dPivotHeight			= abutment.m_dPivotHeight;
		m_dImplantOverlap		= abutment.m_dImplantOverlap;
		m_dAbutmentDiam			= abutment.m_dAbutmentDiam;
		m_dOcclusalDiam			= abutment.m_dOcclusalDiam;
		m_dTiltAngle			= abutment.m_dTiltAngle;
		m_nAbutmentType			= abutment.m_nAbutmentType;
		m_nLocalChangeID	= abutment.m_nLocalChangeID;
    m_nMasterChangeID = abutment.m_nMasterChangeID;
    m_nOriginalLocalID = abutment.m_nOriginalLocalID;
	}

	/**
	 * Compares only descriptive content: library ID, status, the six strings, colour, every
	 * geometry value and the abutment type. It skips the abutment, image and history IDs, the
	 * update stamps and the three change IDs, so two records with the same content but different
	 * keys or update times still match. Any object that is not an Abutment returns false, null
	 * included, since instanceof is false for null. Checking stops at the first difference.
	 */
	@Override
public boolean isContentEqual(SyncObject obj)
	{
		if(!(obj instanceof Abutment))
			return false;

		// The cast cannot fail here, because the instanceof test above has already returned false
		// for every other type.
		Abutment abutment = (Abutment)obj;
		if(abutment.m_nAbutmentLibID != m_nAbutmentLibID)
			return false;
		if(abutment.m_nStatus != m_nStatus)
			return false;
		// Each string is checked in two steps. The first test returns false when exactly one side
		// is null. The second calls equals only when the argument's value is non-null, which by
		// then means both sides are non-null. Two nulls fall through as equal. Example: null
		// against "A" fails the first test, and "A" against "A" passes both.
		if(abutment.m_strManufacturer != null && m_strManufacturer == null ||
			abutment.m_strManufacturer == null && m_strManufacturer != null)
			return false;
		if(abutment.m_strManufacturer != null)
			if(! abutment.m_strManufacturer.equals(m_strManufacturer))
				return false;
		if(abutment.m_strProductLine != null && m_strProductLine == null ||
			abutment.m_strProductLine == null && m_strProductLine != null)
			return false;
		if(abutment.m_strProductLine != null)
			if(! abutment.m_strProductLine.equals(m_strProductLine))
				return false;
		if(abutment.m_strModel != null && m_strModel == null ||
			abutment.m_strModel == null && m_strModel != null)
			return false;
		if(abutment.m_strModel != null)
			if(! abutment.m_strModel.equals(m_strModel))
				return false;
		if(abutment.m_strName != null && m_strName == null ||
			abutment.m_strName == null && m_strName != null)
			return false;
		if(abutment.m_strName != null)
			if(! abutment.m_strName.equals(m_strName))
				return false;
		if(abutment.m_nColor != m_nColor)
			return false;
		// From here the geometry values are compared exactly, with no tolerance, so values that
		// differ only by rounding error count as different.
		if(abutment.m_dAbutmentLength != m_dAbutmentLength)
			return false;
		if(abutment.m_dCollarLength != m_dCollarLength)
			return false;
		if(abutment.m_dExtensionLength != m_dExtensionLength)
			return false;
		if(abutment.m_dPlatformDiam != m_dPlatformDiam)
			return false;
		if(abutment.m_dExtensionAngle != m_dExtensionAngle)
			return false;
		if(abutment.m_dOcclusalX != m_dOcclusalX)
			return false;
		if(abutment.m_dOcclusalY != m_dOcclusalY)
			return false;
		if(abutment.m_dOcclusalZ != m_dOcclusalZ)
			return false;
		if(abutment.m_dApicalX != m_dApicalX)
			return false;
		if(abutment.m_dApicalY != m_dApicalY)
			return false;
		if(abutment.m_dApicalZ != m_dApicalZ)
			return false;
		if(abutment.m_strImplantText != null && m_strImplantText == null ||
			abutment.m_strImplantText == null && m_strImplantText != null)
			return false;
		if(abutment.m_strImplantText != null)
			if(! abutment.m_strImplantText.equals(m_strImplantText))
				return false;
		if(abutment.m_strSourceFile != null && m_strSourceFile == null ||
			abutment.m_strSourceFile == null && m_strSourceFile != null)
			return false;
		if(abutment.m_strSourceFile != null)
			if(! abutment.m_strSourceFile.equals(m_strSourceFile))
				return false;
		if(abutment.m_dRotation != m_dRotation)
			return false;
		if(abutment.m_dExtensionHeight != m_dExtensionHeight)
			return false;
		if(abutment.m_dPivotHeight != m_dPivotHeight)
			return false;
		if(abutment.m_dImplantOverlap != m_dImplantOverlap)
			return false;
		if(abutment.m_dAbutmentDiam != m_dAbutmentDiam)
			return false;
		if(abutment.m_dOcclusalDiam != m_dOcclusalDiam)
			return false;
		if(abutment.m_dTiltAngle != m_dTiltAngle)
			return false;
		// The abutment type is the last field checked here; the three change IDs that isEqual also
		// compares are not checked.
		if(abutment.m_nAbutmentType != m_nAbutmentType)
			return false;

		return true;
	}
	
	/**
	 * Compares every stored field in IDX_ order, identifiers, update stamps and the three change
	 * IDs included; only the dirty flag is left out. Unlike isContentEqual, it takes an Abutment
	 * rather than a SyncObject. It reads the argument's fields without a null check, so a null
	 * argument throws NullPointerException. A copy made by the copy constructor compares equal
	 * here unless some double holds NaN.
	 */
	public boolean isEqual(Abutment abutment)
	{
		// Identifier comparisons come first, so records with different keys fail here before any
		// string is compared.
		if(abutment.m_nAbutmentID != m_nAbutmentID)
			return false;
		if(abutment.m_nImageID != m_nImageID)
			return false;
		if(abutment.m_nAbutmentLibID != m_nAbutmentLibID)
			return false;
		if(abutment.m_nHistoryID != m_nHistoryID)
			return false;
		if(abutment.m_nStatus != m_nStatus)
			return false;
		if(abutment.m_nUpdatedBy != m_nUpdatedBy)
			return false;
		if(abutment.m_nUpdatedDate != m_nUpdatedDate)
			return false;
		if(abutment.m_nUpdatedTime != m_nUpdatedTime)
			return false;
		if(abutment.m_strManufacturer != null && m_strManufacturer == null ||
			abutment.m_strManufacturer == null && m_strManufacturer != null)
			return false;
		if(abutment.m_strManufacturer != null)
			if(! abutment.m_strManufacturer.equals(m_strManufacturer))
				return false;
		if(abutment.m_strProductLine != null && m_strProductLine == null ||
			abutment.m_strProductLine == null && m_strProductLine != null)
			return false;
		if(abutment.m_strProductLine != null)
			if(! abutment.m_strProductLine.equals(m_strProductLine))
				return false;
		if(abutment.m_strModel != null && m_strModel == null ||
			abutment.m_strModel == null && m_strModel != null)
			return false;
		if(abutment.m_strModel != null)
			if(! abutment.m_strModel.equals(m_strModel))
				return false;
		if(abutment.m_strName != null && m_strName == null ||
			abutment.m_strName == null && m_strName != null)
			return false;
		if(abutment.m_strName != null)
			if(! abutment.m_strName.equals(m_strName))
				return false;
		if(abutment.m_nColor != m_nColor)
			return false;
		if(abutment.m_dAbutmentLength != m_dAbutmentLength)
			return false;
		if(abutment.m_dCollarLength != m_dCollarLength)
			return false;
		if(abutment.m_dExtensionLength != m_dExtensionLength)
			return false;
		if(abutment.m_dPlatformDiam != m_dPlatformDiam)
			return false;
		if(abutment.m_dExtensionAngle != m_dExtensionAngle)
			return false;
		if(abutment.m_dOcclusalX != m_dOcclusalX)
			return false;
		if(abutment.m_dOcclusalY != m_dOcclusalY)
			return false;
		if(abutment.m_dOcclusalZ != m_dOcclusalZ)
			return false;
		if(abutment.m_dApicalX != m_dApicalX)
			return false;
		if(abutment.m_dApicalY != m_dApicalY)
			return false;
		if(abutment.m_dApicalZ != m_dApicalZ)
			return false;
		if(abutment.m_strImplantText != null && m_strImplantText == null ||
			abutment.m_strImplantText == null && m_strImplantText != null)
			return false;
		if(abutment.m_strImplantText != null)
			if(! abutment.m_strImplantText.equals(m_strImplantText))
				return false;
		if(abutment.m_strSourceFile != null && m_strSourceFile == null ||
			abutment.m_strSourceFile == null && m_strSourceFile != null)
			return false;
		if(abutment.m_strSourceFile != null)
			if(! abutment.m_strSourceFile.equals(m_strSourceFile))
				return false;
		if(abutment.m_dRotation != m_dRotation)
			return false;
		if(abutment.m_dExtensionHeight != m_dExtensionHeight)
			return false;
		if(abutment.m_dPivotHeight != m_dPivotHeight)
			return false;
		if(abutment.m_dImplantOverlap != m_dImplantOverlap)
			return false;
		if(abutment.m_dAbutmentDiam != m_dAbutmentDiam)
			return false;
		if(abutment.m_dOcclusalDiam != m_dOcclusalDiam)
			return false;
		if(abutment.m_dTiltAngle != m_dTiltAngle)
			return false;
		if(abutment.m_nAbutmentType != m_nAbutmentType)
			return false;
		// These three change IDs, together with the keys and update stamps, are what separate
		// isEqual from isContentEqual. With them, two records that differ only in sync history are
		// not equal.
		if(abutment.m_nLocalChangeID != m_nLocalChangeID)
			return false;
    if(abutment.m_nMasterChangeID != m_nMasterChangeID)
      return false;
    if(abutment.m_nOriginalLocalID != m_nOriginalLocalID)
      return false;

		return true;
	}

	/**
	 * Reports the flag only and does not compare against any saved state, so setting a field back
	 * to its old value still leaves the object dirty.
	 */
	@Override
public boolean isDirty()
	{
		return m_bIsDirty;
	}

	/**
	 * Only lowers the flag; no field value changes.
	 */
	@Override
public void setClean()
	{
		m_bIsDirty = false;
	}

	//--------------------------------------------------------------------------
	//	Property: Aid
	//--------------------------------------------------------------------------
	public int	getAbutmentID()
	{
		return m_nAbutmentID;
	}

	/**
	 * Writes the same field as setPrimaryKey, but unlike it also marks the object dirty.
	 */
	public void	setAbutmentID(int nID)
	{
		m_nAbutmentID = nID;
		m_bIsDirty = true;
	}

	//--------------------------------------------------------------------------
	//	Property: IID
	//--------------------------------------------------------------------------
	public int	getImageID()
	{
		return m_nImageID;
	}

	public void	setImageID(int nID)
	{
		m_nImageID = nID;
		m_bIsDirty = true;
	}

	//--------------------------------------------------------------------------
	//	Property: LID
	//--------------------------------------------------------------------------
	public int	getAbutmentLibID()
	{
		return m_nAbutmentLibID;
	}

	public void	setAbutmentLibID(int nID)
	{
		m_nAbutmentLibID = nID;
		m_bIsDirty = true;
	}

	//--------------------------------------------------------------------------
	//	Property: HID
	//--------------------------------------------------------------------------
	@Override
public int	getHistoryID()
	{
		return m_nHistoryID;
	}

	@Override
public void	setHistoryID(int nID)
	{
		m_nHistoryID = nID;
		m_bIsDirty = true;
	}

	//--------------------------------------------------------------------------
	//	Property: Status
	//--------------------------------------------------------------------------
	@Override
public int	getStatus()
	{
		return m_nStatus;
	}

	/**
	 * Any int is accepted without a range check, and the value takes part in both comparisons.
	 */
	@Override
public void	setStatus(int nStatus)
	{
		m_nStatus = nStatus;
		m_bIsDirty = true;
	}

	//--------------------------------------------------------------------------
	//	Property: UpdatedBy
	//--------------------------------------------------------------------------
	public int	getUpdatedBy()
	{
		return m_nUpdatedBy;
	}

	public void	setUpdatedBy(int nUpdatedBy)
	{
		m_nUpdatedBy = nUpdatedBy;
		m_bIsDirty = true;
	}

	//--------------------------------------------------------------------------
	//	Property: UpdatedDate
	//--------------------------------------------------------------------------
	public int	getUpdatedDate()
	{
		return m_nUpdatedDate;
	}

	public void	setUpdatedDate(int nUpdatedDate)
	{
		m_nUpdatedDate = nUpdatedDate;
		m_bIsDirty = true;
	}

	//--------------------------------------------------------------------------
	//	Property: UpdatedTime
	//--------------------------------------------------------------------------
	public int	getUpdatedTime()
	{
		return m_nUpdatedTime;
	}

	public void	setUpdatedTime(int nUpdatedTime)
	{
		m_nUpdatedTime = nUpdatedTime;
		m_bIsDirty = true;
	}

	//--------------------------------------------------------------------------
	//	Property: strManufacturer
	//--------------------------------------------------------------------------
	public String	getManufacturer()
	{
		return m_strManufacturer;
	}

	/**
	 * Stores the reference as given, null included, with no copy and no check against
	 * LEN_Manufacturer; in the shown code only the copy constructor duplicates strings.
	 */
	public void	setManufacturer(String strManufacturer)
	{
		m_strManufacturer = strManufacturer;
		m_bIsDirty = true;
	}

	//--------------------------------------------------------------------------
	//	Property: strProductLine
	//--------------------------------------------------------------------------
	public String	getProductLine()
	{
		return m_strProductLine;
	}

	public void	setProductLine(String strProductLine)
	{
		m_strProductLine = strProductLine;
		m_bIsDirty = true;
	}

	//--------------------------------------------------------------------------
	//	Property: strModel
	//--------------------------------------------------------------------------
	public String	getModel()
	{
		return m_strModel;
	}

	public void	setModel(String strModel)
	{
		m_strModel = strModel;
		m_bIsDirty = true;
	}

	//--------------------------------------------------------------------------
	//	Property: strName
	//--------------------------------------------------------------------------
	public String	getName()
	{
		return m_strName;
	}

	public void	setName(String strName)
	{
		m_strName = strName;
		m_bIsDirty = true;
	}

	//--------------------------------------------------------------------------
	//	Property: nColor
	//--------------------------------------------------------------------------
	public int	getColor()
	{
		return m_nColor;
	}

	public void	setColor(int nColor)
	{
		m_nColor = nColor;
		m_bIsDirty = true;
	}

	//--------------------------------------------------------------------------
	//	Property: dAbutmentLength
	//--------------------------------------------------------------------------
	public double	getAbutmentLength()
	{
		return m_dAbutmentLength;
	}

	public void	setAbutmentLength(double dAbutmentLength)
	{
		m_dAbutmentLength = dAbutmentLength;
		m_bIsDirty = true;
	}

	//--------------------------------------------------------------------------
	//	Property: dCollarLength
	//--------------------------------------------------------------------------
	public double	getCollarLength()
	{
		return m_dCollarLength;
	}

	public void	setCollarLength(double dCollarLength)
	{
		m_dCollarLength = dCollarLength;
		m_bIsDirty = true;
	}

	//--------------------------------------------------------------------------
	//	Property: dExtensionLength
	//--------------------------------------------------------------------------
	public double	getExtensionLength()
	{
		return	m_dExtensionLength;
	}

	public void	setExtensionLength(double dExtensionLength)
	{
		m_dExtensionLength = dExtensionLength;
		m_bIsDirty = true;
	}

	//--------------------------------------------------------------------------
	//	Property: dPlatformDiam
	//--------------------------------------------------------------------------
	public double	getPlatformDiam()
	{
		return m_dPlatformDiam;
	}

	public void	setPlatformDiam(double dPlatformDiam)
	{
		m_dPlatformDiam = dPlatformDiam;
		m_bIsDirty = true;
	}

	//--------------------------------------------------------------------------
	//	Property: dExtensionAngle
	//--------------------------------------------------------------------------
	public double	getExtensionAngle()
	{
		return m_dExtensionAngle;
	}

	public void	setExtensionAngle(double dExtensionAngle)
	{
		m_dExtensionAngle =	dExtensionAngle;
		m_bIsDirty = true;
	}

	//--------------------------------------------------------------------------
	//	Property: dOcclusalX, dOcclusalY, dOcclusalZ
	//--------------------------------------------------------------------------
	public double	getOcclusalX()
	{
		return m_dOcclusalX;
	}

	/**
	 * Each coordinate has its own setter, so moving a point takes three calls, and each call marks
	 * the object dirty on its own.
	 */
	public void	setOcclusalX(double dOcclusalX)
	{
		m_dOcclusalX =	dOcclusalX;
		m_bIsDirty = true;
	}

	public double	getOcclusalY()
	{
		return m_dOcclusalY;
	}

	public void	setOcclusalY(double dOcclusalY)
	{
		m_dOcclusalY =	dOcclusalY;
		m_bIsDirty = true;
	}

	public double	getOcclusalZ()
	{
		return m_dOcclusalZ;
	}

	public void	setOcclusalZ(double dOcclusalZ)
	{
		m_dOcclusalZ =	dOcclusalZ;
		m_bIsDirty = true;
	}

	//--------------------------------------------------------------------------
	//	Property: dApicalX, dApicalY, dApicalZ
	//--------------------------------------------------------------------------
	public double	getApicalX()
	{
		return m_dApicalX;
	}

	public void	setApicalX(double dApicalX)
	{
		m_dApicalX =	dApicalX;
		m_bIsDirty = true;
	}

	public double	getApicalY()
	{
		return m_dApicalY;
	}

	public void	setApicalY(double dApicalY)
	{
		m_dApicalY =	dApicalY;
		m_bIsDirty = true;
	}

	public double	getApicalZ()
	{
		return m_dApicalZ;
	}

	public void	setApicalZ(double dApicalZ)
	{
		m_dApicalZ =	dApicalZ;
		m_bIsDirty = true;
	}

	//--------------------------------------------------------------------------
	//	Property: strImplantText
	//--------------------------------------------------------------------------
	public String	getImplantText()
	{
		return m_strImplantText;
	}

	public void	setImplantText(String strImplantText)
	{
		m_strImplantText = strImplantText;
		m_bIsDirty = true;
	}

	//--------------------------------------------------------------------------
	//	Property: strSourceFile
	//--------------------------------------------------------------------------
	public String	getSourceFile()
	{
		return m_strSourceFile;
	}

	public void	setSourceFile(String strSourceFile)
	{
		m_strSourceFile = strSourceFile;
		m_bIsDirty = true;
	}

	//--------------------------------------------------------------------------
	//	Property Rotation
	//--------------------------------------------------------------------------
	public double	getRotation()
	{
		return m_dRotation;
	}

	public void	setRotation(double dRotation)
	{
		m_dRotation = dRotation;
		m_bIsDirty = true;
	}

	//--------------------------------------------------------------------------
	//	Property ExtensionHeight
	//--------------------------------------------------------------------------
	public double	getExtensionHeight()
	{
		return m_dExtensionHeight;
	}

	public void	setExtensionHeight(double dExtensionHeight)
	{
		m_dExtensionHeight = dExtensionHeight;
		m_bIsDirty = true;
	}

	//--------------------------------------------------------------------------
	//	Property PivotHeight
	//--------------------------------------------------------------------------
	public double	getPivotHeight()
	{
		return m_dPivotHeight;
	}

	public void	setPivotHeight(double dPivotHeight)
	{
		m_dPivotHeight = dPivotHeight;
		m_bIsDirty = true;
	}

	//--------------------------------------------------------------------------
	//	Property ImplantOverlap
	//--------------------------------------------------------------------------
	public double	getImplantOverlap()
	{
		return m_dImplantOverlap;
	}

	public void	setImplantOverlap(double dImplantOverlap)
	{
		m_dImplantOverlap = dImplantOverlap;
		m_bIsDirty = true;
	}

	//--------------------------------------------------------------------------
	//	Property AbutmentDiam
	//--------------------------------------------------------------------------
	public double	getAbutmentDiam()
	{
		return m_dAbutmentDiam;
	}

	public void	setAbutmentDiam(double dAbutmentDiam)
	{
		m_dAbutmentDiam = dAbutmentDiam;
		m_bIsDirty = true;
	}

	//--------------------------------------------------------------------------
	//	Property OcclusalDiam
	//--------------------------------------------------------------------------
	public double	getOcclusalDiam()
	{
		return m_dOcclusalDiam;
	}

	public void	setOcclusalDiam(double dOcclusalDiam)
	{
		m_dOcclusalDiam = dOcclusalDiam;
		m_bIsDirty = true;
	}

	//--------------------------------------------------------------------------
	//	Property TiltAngle
	//--------------------------------------------------------------------------
	public double	getTiltAngle()
	{
		return m_dTiltAngle;
	}

	public void	setTiltAngle(double dTiltAngle)
	{
		m_dTiltAngle = dTiltAngle;
		m_bIsDirty = true;
	}

	//--------------------------------------------------------------------------
	//	Property AbutmentType
	//--------------------------------------------------------------------------
	public int	getAbutmentType()
	{
		return m_nAbutmentType;
	}

	/**
	 * The type is compared by both comparison methods, so changing it also breaks content
	 * equality.
	 */
	public void	setAbutmentType(int nAbutmentType)
	{
		m_nAbutmentType = nAbutmentType;
		m_bIsDirty = true;
	}

	@Override
	public int getLocalChangeID()
	{
		return m_nLocalChangeID;
	}

	/**
	 * This and setMasterChangeID mark the object dirty. A change to these IDs alone therefore
	 * makes isDirty true, even though isContentEqual ignores them.
	 */
	@Override
	public void	setLocalChangeID(int nLocalChangeID)
	{
		m_nLocalChangeID = nLocalChangeID;
		m_bIsDirty = true;
	}

	@Override
  public int getMasterChangeID()
  {
    return m_nMasterChangeID;
  }

  @Override
  public void setMasterChangeID(int nMasterChangeID)
  {
    m_nMasterChangeID = nMasterChangeID;
    m_bIsDirty = true;
  }

  @Override
  public int getOriginalLocalID()
  {
    return m_nOriginalLocalID;
  }

  /**
   * Unlike the other setters, this one does not touch m_bIsDirty, so assigning an original local
   * ID leaves a clean object clean.
   */
  @Override
  public void setOriginalLocalID(int id)
  {
    m_nOriginalLocalID = id;
  }

  /**
   * Returns the abutment ID, the same value getAbutmentID gives.
   */
  @Override
	public int getPrimaryKey()
	{
		return m_nAbutmentID;
	}

	/**
	 * Writes m_nAbutmentID without marking the object dirty, whereas setAbutmentID writes the same
	 * field and does. Which one a caller uses decides whether the key change shows up in isDirty.
	 */
	@Override
	public void setPrimaryKey(int id)
	{
		m_nAbutmentID = id;
	}
}
