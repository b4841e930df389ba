package sellemex.typesg;

import java.io.Serializable;

import ralradex.types.SyncObject;

/**
 * Flat record of one image's fields. Every public setter marks the object dirty except
 * setOriginalLocalID and setPrimaryKey; the primary key is the ImageID field.
 */
public class ImageInfo extends SyncObject implements Serializable 
{
	/**
	 * Set by setters and cleared only by setClean. The copy constructor leaves it at false, so a
	 * copy of a dirty object starts clean.
	 */
	private boolean m_bIsDirty = false;

	protected int m_nImageID;
	protected int m_nHistoryID;
	protected int m_nPatientID;
	/**
	 * Defaults to 1 rather than 0, so a default-constructed object does not compare content-equal
	 * to one whose status was set to 0.
	 */
	protected int m_nStatus = 1;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nDoctorID;
	protected int m_nImageSize;
	protected int m_nImageDate;
	protected int m_nImageTime;
	protected int m_nImageSource;
	protected int m_nImageType;
	protected int m_nImageSubType;
	protected String m_strImageFormat;
	protected int m_nBitDepth;
	protected int m_nPixelSize;
	protected int m_nRotationAngle;
	protected int m_nIsMirrored;
	protected int m_nToothMask;
	protected int m_nToothMaskChild;
	protected int m_nOperatorID;
	protected int m_nLocalChangeID;
	protected int m_nMasterChangeID;
	protected int m_nOriginalLocalID;

	/**
	 * Length limit for the format string. setImageFormat and the copy constructor store the string
	 * as given, without checking it against this length.
	 */
	public static final short LEN_ImageFormat = 4;

	/**
	 * Indices run from 0 to 24 in the same order as the field declarations. A new field needs its
	 * own index here and NUM_FIELDS raised by one. The dirty flag has no index.
	 */
	public static final short IDX_ImageID = 0;
	public static final short IDX_HistoryID = 1;
	public static final short IDX_PatientID = 2;
	public static final short IDX_Status = 3;
	public static final short IDX_UpdatedBy = 4;
	public static final short IDX_UpdatedDate = 5;
	public static final short IDX_UpdatedTime = 6;
	public static final short IDX_DoctorID = 7;
	public static final short IDX_ImageSize = 8;
	public static final short IDX_ImageDate = 9;
	public static final short IDX_ImageTime = 10;
	public static final short IDX_ImageSource = 11;
	public static final short IDX_ImageType = 12;
	public static final short IDX_ImageSubType = 13;
	public static final short IDX_ImageFormat = 14;
	public static final short IDX_BitDepth = 15;
	public static final short IDX_PixelSize = 16;
	public static final short IDX_RotationAngle = 17;
	public static final short IDX_IsMirrored = 18;
	public static final short IDX_ToothMask = 19;
	public static final short IDX_ToothMaskChild = 20;
	public static final short IDX_OperatorID = 21;
	public static final short IDX_LocalChangeID = 22;
	public static final short IDX_MasterChangeID = 23;
	public static final short IDX_OriginalLocalID = 24;
	/**
	 * Equals the last index plus one: 24 + 1 = 25.
	 */
	public static final short NUM_FIELDS = 25;

	/**
	 * This is a default constructor.
	 * It creates empty ImageInfo
	 */
	public ImageInfo()
	{
	}

	/**
	 * This is a copy constructor
	 * It copies an existing object
	 * @param source existing object
	 */
	public ImageInfo(ImageInfo source)
	{
		// All 25 fields are copied, including identifiers and change IDs; only the dirty flag
		// keeps its initial false. The source must not be null.
		m_nImageID = source.m_nImageID;
		m_nHistoryID = source.m_nHistoryID;
		m_nPatientID = source.m_nPatientID;
		m_nStatus = source.m_nStatus;
		m_nUpdatedBy = source.m_nUpdatedBy;
		m_nUpdatedDate = source.m_nUpdatedDate;
		m_nUpdatedTime = source.m_nUpdatedTime;
		m_nDoctorID = source.m_nDoctorID;
		m_nImageSize = source.m_nImageSize;
		m_nImageDate = source.m_nImageDate;
		m_nImageTime = source.m_nImageTime;
		m_nImageSource = source.m_nImageSource;
		m_nImageType = source.m_nImageType;
		m_nImageSubType = source.m_nImageSubType;
		// A null format stays null; otherwise the copy gets its own String with equal content.
		if (source.m_strImageFormat != null)
		{
			m_strImageFormat = new String(source.m_strImageFormat);
		}
		m_nBitDepth = source.m_nBitDepth;
		m_nPixelSize = source.m_nPixelSize;
		m_nRotationAngle = source.m_nRotationAngle;
		m_nIsMirrored = source.m_nIsMirrored;
		m_nToothMask = source.m_nToothMask;
		m_nToothMaskChild = source.m_nToothMaskChild;
		m_nOperatorID = source.m_nOperatorID;
		m_nLocalChangeID = source.m_nLocalChangeID;
		m_nMasterChangeID = source.m_nMasterChangeID;
		m_nOriginalLocalID = source.m_nOriginalLocalID;
	}

	/**
	 * This function returns true if the content of the two images 
	 * is largely equal (describes the same data).
	 *
	 * Identifiers, update stamps and change IDs are not compared.
	 * @param others object of types equal or derived from this one whose contents must be checked for equality.
	 * @return true if the contents of the 2 objects are largely equal ( describe the same data),
	 *         otherwise false. 
	 */
	@Override
	public boolean isContentEqual(SyncObject others)
	{
		// Also false for null, so a null argument does not throw.
		if (!(others instanceof ImageInfo))
			return false;
		ImageInfo imginfo = (ImageInfo)others;

		// Only content fields are checked. ImageID, HistoryID, PatientID, the three Updated
		// fields, LocalChangeID, MasterChangeID and OriginalLocalID are skipped, so two records
		// that differ only in those fields count as equal.
		if (!(imginfo.m_nStatus == m_nStatus))
			return false;

		if (!(imginfo.m_nDoctorID == m_nDoctorID))
			return false;

		if (!(imginfo.m_nImageSize == m_nImageSize))
			return false;

		if (!(imginfo.m_nImageDate == m_nImageDate))
			return false;

		if (!(imginfo.m_nImageTime == m_nImageTime))
			return false;

		if (!(imginfo.m_nImageSource == m_nImageSource))
			return false;

		if (!(imginfo.m_nImageType == m_nImageType))
			return false;

		if (!(imginfo.m_nImageSubType == m_nImageSubType))
			return false;

		// Two null formats are equal and exactly one null is unequal. An empty string is not equal
		// to null.
		if (imginfo.m_strImageFormat != null && m_strImageFormat == null
				|| imginfo.m_strImageFormat == null && m_strImageFormat != null)
			return false;
		// Reached only when both formats are null or both are non-null, so equals never sees a
		// null argument here. The comparison is case-sensitive.
		if (imginfo.m_strImageFormat != null
				&& !imginfo.m_strImageFormat.equals(m_strImageFormat))
			return false;

		if (!(imginfo.m_nBitDepth == m_nBitDepth))
			return false;

		if (!(imginfo.m_nPixelSize == m_nPixelSize))
			return false;

		if (!(imginfo.m_nRotationAngle == m_nRotationAngle))
			return false;

		if (!(imginfo.m_nIsMirrored == m_nIsMirrored))
			return false;

		if (!(imginfo.m_nToothMask == m_nToothMask))
			return false;

		if (!(imginfo.m_nToothMaskChild == m_nToothMaskChild))
			return false;

		if (!(imginfo.m_nOperatorID == m_nOperatorID))
			return false;

		return true;
	}

	/**
	 * This function returns true if the content of the two ImageInfo fields are equal
	 * @param others ImageInfo whose contents must be checked for equality.
	 * @return true if the contents of the 2 objects are equal, otherwise false.
	 */
	public boolean isEqual(ImageInfo others)
	{
		// Compares all 25 fields, identifiers and change IDs included, but not the dirty flag.
		// Unlike isContentEqual there is no type or null check, so a null argument throws
		// NullPointerException.
		if (!(others.m_nImageID == m_nImageID))
			return false;
	
		if (!(others.m_nHistoryID == m_nHistoryID))
			return false;
	
		if (!(others.m_nPatientID == m_nPatientID))
			return false;
	
		if (!(others.m_nStatus== m_nStatus))
			return false;
	
		if (!(others.m_nUpdatedBy == m_nUpdatedBy))
			return false;
	
		if (!(others.m_nUpdatedDate == m_nUpdatedDate))
			return false;
	
		if (!(others.m_nUpdatedTime == m_nUpdatedTime))
			return false;
	
		if (!(others.m_nDoctorID == m_nDoctorID))
			return false;
	
		if (!(others.m_nImageSize == m_nImageSize))
			return false;
	
		if (!(others.m_nImageDate == m_nImageDate))
			return false;
	
		if (!(others.m_nImageTime == m_nImageTime))
			return false;
	
		if (!(others.m_nImageSource == m_nImageSource))
			return false;
	
		if (!(others.m_nImageType == m_nImageType))
			return false;
	
		if (!(others.m_nImageSubType == m_nImageSubType))
			return false;
	
		// Same null rule as in isContentEqual: both null match, exactly one null does not.
		if (others.m_strImageFormat != null && m_strImageFormat == null
				|| others.m_strImageFormat == null && m_strImageFormat != null)
			return false;
		if (others.m_strImageFormat != null
				&& !others.m_strImageFormat.equals(m_strImageFormat))
			return false;
	
		if (!(others.m_nBitDepth == m_nBitDepth))
			return false;
	
		if (!(others.m_nPixelSize == m_nPixelSize))
			return false;
	
		if (!(others.m_nRotationAngle == m_nRotationAngle))
			return false;
	
		if (!(others.m_nIsMirrored == m_nIsMirrored))
			return false;
	
		if (!(others.m_nToothMask == m_nToothMask))
			return false;
	
		if (!(others.m_nToothMaskChild == m_nToothMaskChild))
			return false;
	
		if (!(others.m_nOperatorID == m_nOperatorID))
			return false;
	
		if (!(others.m_nLocalChangeID == m_nLocalChangeID))
			return false;
	
		if (!(others.m_nMasterChangeID == m_nMasterChangeID))
			return false;
	
		if (!(others.m_nOriginalLocalID == m_nOriginalLocalID))
			return false;
	
		return true;
	}

	/**
	 * This function returns true if the content of the object has changed
	 * @return true if the content of the object has changed,
	 *         otherwise false.
	 */
	@Override
	public boolean isDirty()
	{
		return m_bIsDirty;
	}

	/**
	 * This function can be used to clean the dirty flag of the object
	 */
	@Override
	public void setClean()
	{
		// Only the flag is reset; no field value changes.
		m_bIsDirty = false;
	}

	/**
	 * This function returns the value of ImageID field
	 * @return the value of ImageID field
	 */
	public int getImageID()
	{
		return (m_nImageID);
	}

	/**
	 * This function sets value for ImageID field
	 * @param value - ImageID field value
	 */
	public void setImageID(int value)
	{
		m_nImageID = value;
		// The flag is raised even when the new value equals the old one.
		m_bIsDirty = true;
	}

	/**
	 * This function returns the value of HistoryID field
	 * @return the value of HistoryID field
	 */
	@Override
	public int getHistoryID()
	{
		return (m_nHistoryID);
	}

	/**
	 * This function sets value for HistoryID field
	 * @param value - HistoryID field value
	 */
	@Override
	public void setHistoryID(int value)
	{
		m_nHistoryID = value;
		m_bIsDirty = true;
	}

	/**
	 * This function returns the value of PatientID field
	 * @return the value of PatientID field
	 */
	public int getPatientID()
	{
		return (m_nPatientID);
	}

	/**
	 * This function sets value for PatientID field
	 * @param value - PatientID field value
	 */
	public void setPatientID(int value)
	{
		m_nPatientID = value;
		m_bIsDirty = true;
	}

	/**
	 * This function returns the value of Status field
	 * @return the value of Status field
	 */
	@Override
	public int getStatus()
	{
		return (m_nStatus);
	}

	/**
	 * This function sets value for Status field
	 * @param value - Status field value
	 */
	@Override
	public void setStatus(int value)
	{
		m_nStatus = value;
		m_bIsDirty = true;
	}

	/**
	 * This function returns the value of UpdatedBy field
	 * @return the value of UpdatedBy field
	 */
	public int getUpdatedBy()
	{
		return (m_nUpdatedBy);
	}

	/**
	 * This function sets value for UpdatedBy field
	 * @param value - UpdatedBy field value
	 */
	public void setUpdatedBy(int value)
	{
		m_nUpdatedBy = value;
		m_bIsDirty = true;
	}

	/**
	 * This function returns the value of UpdatedDate field
	 * @return the value of UpdatedDate field
	 */
	public int getUpdatedDate()
	{
		return (m_nUpdatedDate);
	}

	/**
	 * This function sets value for UpdatedDate field
	 * @param value - UpdatedDate field value
	 */
	public void setUpdatedDate(int value)
	{
		m_nUpdatedDate = value;
		m_bIsDirty = true;
	}

	/**
	 * This function returns the value of UpdatedTime field
	 * @return the value of UpdatedTime field
	 */
	public int getUpdatedTime()
	{
		return (m_nUpdatedTime);
	}

	/**
	 * This function sets value for UpdatedTime field
	 * @param value - UpdatedTime field value
	 */
	public void setUpdatedTime(int value)
	{
		m_nUpdatedTime = value;
		m_bIsDirty = true;
	}

	/**
	 * This function returns the value of DoctorID field
	 * @return the value of DoctorID field
	 */
	public int getDoctorID()
	{
		return (m_nDoctorID);
	}

	/**
	 * This function sets value for DoctorID field
	 * @param value - DoctorID field value
	 */
	public void setDoctorID(int value)
	{
		m_nDoctorID = value;
		m_bIsDirty = true;
	}

	/**
	 * This function returns the value of ImageSize field
	 * @return the value of ImageSize field
	 */
	public int getImageSize()
	{
		return (m_nImageSize);
	}

	/**
	 * This function sets value for ImageSize field
	 * @param value - ImageSize field value
	 */
	public void setImageSize(int value)
	{
		m_nImageSize = value;
		m_bIsDirty = true;
	}

	/**
	 * This function returns the value of ImageDate field
	 * @return the value of ImageDate field
	 */
	public int getImageDate()
	{
		return (m_nImageDate);
	}

	/**
	 * This function sets value for ImageDate field
	 * @param value - ImageDate field value
	 */
	public void setImageDate(int value)
	{
		m_nImageDate = value;
		m_bIsDirty = true;
	}

	/**
	 * This function returns the value of ImageTime field
	 * @return the value of ImageTime field
	 */
	public int getImageTime()
	{
		return (m_nImageTime);
	}

	/**
	 * This function sets value for ImageTime field
	 * @param value - ImageTime field value
	 */
	public void setImageTime(int value)
	{
		m_nImageTime = value;
		m_bIsDirty = true;
	}

	/**
	 * This function returns the value of ImageSource field
	 * @return the value of ImageSource field
	 */
	public int getImageSource()
	{
		return (m_nImageSource);
	}

	/**
	 * This function sets value for ImageSource field
	 * @param value - ImageSource field value
	 */
	public void setImageSource(int value)
	{
		m_nImageSource = value;
		m_bIsDirty = true;
	}

	/**
	 * This function returns the value of ImageType field
	 * @return the value of ImageType field
	 */
	public int getImageType()
	{
		return (m_nImageType);
	}

	/**
	 * This function sets value for ImageType field
	 * @param value - ImageType field value
	 */
	public void setImageType(int value)
	{
		m_nImageType = value;
		m_bIsDirty = true;
	}

	/**
	 * This function returns the value of ImageSubType field
	 * @return the value of ImageSubType field
	 */
	public int getImageSubType()
	{
		return (m_nImageSubType);
	}

	/**
	 * This function sets value for ImageSubType field
	 * @param value - ImageSubType field value
	 */
	public void setImageSubType(int value)
	{
		m_nImageSubType = value;
		m_bIsDirty = true;
	}

	/**
	 * This function returns the value of ImageFormat field
	 * Value can be null, empty, or have some actual value
	 * @return the value of ImageFormat field
	 */
	public String getImageFormat()
	{
		return (m_strImageFormat);
	}

	/**
	 * This function sets value for ImageFormat field
	 * Value can be null, empty, or have some actual value
	 * @param value - ImageFormat field value
	 */
	public void setImageFormat(String value)
	{
		// The reference is stored as given. Null and the empty string are both accepted and the
		// equality checks keep them distinct.
		m_strImageFormat = value;
		m_bIsDirty = true;
	}

	/**
	 * This function returns the value of BitDepth field
	 * @return the value of BitDepth field
	 */
	public int getBitDepth()
	{
		return (m_nBitDepth);
	}

	/**
	 * This function sets value for BitDepth field
	 * @param value - BitDepth field value
	 */
	public void setBitDepth(int value)
	{
		m_nBitDepth = value;
		m_bIsDirty = true;
	}

	/**
	 * This function returns the value of PixelSize field
	 * @return the value of PixelSize field
	 */
	public int getPixelSize()
	{
		return (m_nPixelSize);
	}

	/**
	 * This function sets value for PixelSize field
	 * @param value - PixelSize field value
	 */
	public void setPixelSize(int value)
	{
		m_nPixelSize = value;
		m_bIsDirty = true;
	}

	/**
	 * This function returns the value of RotationAngle field
	 * @return the value of RotationAngle field
	 */
	public int getRotationAngle()
	{
		return (m_nRotationAngle);
	}

	/**
	 * This function sets value for RotationAngle field
	 * @param value - RotationAngle field value
	 */
	public void setRotationAngle(int value)
	{
		m_nRotationAngle = value;
		m_bIsDirty = true;
	}

	/**
	 * This function returns the value of IsMirrored field
	 * @return the value of IsMirrored field
	 */
	public int getIsMirrored()
	{
		return (m_nIsMirrored);
	}

	/**
	 * This function sets value for IsMirrored field
	 * @param value - IsMirrored field value
	 */
	public void setIsMirrored(int value)
	{
		m_nIsMirrored = value;
		m_bIsDirty = true;
	}

	/**
	 * This function returns the value of ToothMask field
	 * @return the value of ToothMask field
	 */
	public int getToothMask()
	{
		return (m_nToothMask);
	}

	/**
	 * This function sets value for ToothMask field
	 * @param value - ToothMask field value
	 */
	public void setToothMask(int value)
	{
		m_nToothMask = value;
		m_bIsDirty = true;
	}

	/**
	 * This function returns the value of ToothMaskChild field
	 * @return the value of ToothMaskChild field
	 */
	public int getToothMaskChild()
	{
		return (m_nToothMaskChild);
	}

	/**
	 * This function sets value for ToothMaskChild field
	 * @param value - ToothMaskChild field value
	 */
	public void setToothMaskChild(int value)
	{
		m_nToothMaskChild = value;
		m_bIsDirty = true;
	}

	/**
	 * This function returns the value of OperatorID field
	 * @return the value of OperatorID field
	 */
	public int getOperatorID()
	{
		return (m_nOperatorID);
	}

	/**
	 * This function sets value for OperatorID field
	 * @param value - OperatorID field value
	 */
	public void setOperatorID(int value)
	{
		m_nOperatorID = value;
		m_bIsDirty = true;
	}

	/**
	 * This function returns the value of LocalChangeID field
	 * @return the value of LocalChangeID field
	 */
	@Override
	public int getLocalChangeID()
	{
		return (m_nLocalChangeID);
	}

	/**
	 * This function sets value for LocalChangeID field
	 * @param value - LocalChangeID field value
	 */
	@Override
	public void setLocalChangeID(int value)
	{
		// Change IDs mark the object dirty, unlike OriginalLocalID.
		m_nLocalChangeID = value;
		m_bIsDirty = true;
	}

	/**
	 * This function returns the value of MasterChangeID field
	 * @return the value of MasterChangeID field
	 */
	@Override
	public int getMasterChangeID()
	{
		return (m_nMasterChangeID);
	}

	/**
	 * This function sets value for MasterChangeID field
	 * @param value - MasterChangeID field value
	 */
	@Override
	public void setMasterChangeID(int value)
	{
		m_nMasterChangeID = value;
		m_bIsDirty = true;
	}

	/**
	 * This function returns the value of OriginalLocalID field
	 * @return the value of OriginalLocalID field
	 */
	@Override
	public int getOriginalLocalID()
	{
		return (m_nOriginalLocalID);
	}

	/**
	 * This function sets value for OriginalLocalID field
	 * It does not mark the object dirty
	 * @param value - OriginalLocalID field value
	 */
	@Override
	public void setOriginalLocalID(int value)
	{
		m_nOriginalLocalID = value;
	}	

	/**
	 * This function returns the value of PrimaryKey field of this object
	 * @return the value of PrimaryKey field of this object
	 */
	@Override
	public int getPrimaryKey()
	{
		// The primary key is the ImageID field itself, so getImageID and getPrimaryKey always
		// return the same value.
		return m_nImageID;
	}

	/**
	 * This function sets the value for PrimaryKey field of this object
	 * It does not mark the object dirty
	 * @param id - PrimaryKey field value
	 */
	@Override
	public void setPrimaryKey(int id)
	{
		// Writes the same field as setImageID but leaves the dirty flag alone.
		m_nImageID = id;
	}
}
