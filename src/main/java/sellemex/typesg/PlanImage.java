/*
 * Holds one plan-image record as 17 int fields, with IDX_ constants 0 to 16 giving each field's
 * position and NUM_FIELDS the count. Every named setter except setOriginalLocalID stores its value
 * and raises a private dirty flag, which isDirty reads and setClean clears. setPrimaryKey writes
 * the plan-image ID without raising that flag. isContentEqual compares seven descriptive fields
 * against any SyncObject, isEqual compares all 17 against another PlanImage, and the copy
 * constructor duplicates every field but starts the copy clean.
 */
package sellemex.typesg;

import java.io.Serializable;

import ralradex.types.SyncObject;

/**
 * All fields are ints, so both comparisons are plain int equality with no null or NaN cases.
 */
public class PlanImage extends SyncObject implements Serializable
{
	// Member-Variablen
	protected int m_nPlanImageID;
	protected int m_nPlanID;
	protected int m_nHistoryID;
	protected int m_nStatus;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nImageType;
	/**
	 * The tooth mask is stored and compared as a whole int; no bit of it is read on its own here.
	 */
	protected int m_nToothMask;
	protected int m_nTemplateImageID;
	/**
	 * Exposure date and time are part of the compared content, unlike the updated date and time.
	 */
	protected int m_nExposureDate;
	protected int m_nExposureTime;
	protected int m_nRetakeOfImageID;
	protected int m_nImageID;
	protected int m_nLocalChangeID;
	protected int m_nMasterChangeID;
	/**
	 * OriginalLocalID is the one field whose named setter leaves the dirty flag alone.
	 */
	protected int m_nOriginalLocalID;

	// Indexe
	public static final short IDX_PlanImageID = 0;
	/**
	 * Indexes follow declaration order, from 0 for PlanImageID to 16 for OriginalLocalID; adding a
	 * field needs a new index and NUM_FIELDS raised to match.
	 */
	public static final short IDX_PlanID = 1;
	public static final short IDX_HistoryID = 2;
	public static final short IDX_Status = 3;
	public static final short IDX_UpdatedBy = 4;
	public static final short IDX_UpdatedDate = 5;
	public static final short IDX_UpdatedTime = 6;
	public static final short IDX_ImageType = 7;
	public static final short IDX_ToothMask = 8;
	public static final short IDX_TemplateImageID = 9;
	public static final short IDX_ExposureDate = 10;
	public static final short IDX_ExposureTime = 11;
	public static final short IDX_RetakeOfImageID = 12;
	public static final short IDX_ImageID = 13;
	public static final short IDX_LocalChangeID = 14;
	public static final short IDX_MasterChangeID = 15;
	public static final short IDX_OriginalLocalID = 16;

	// Anzahl der Feldvariablen
	public static final short NUM_FIELDS = 17;

	// Konstruktor
	public PlanImage()
	{
		// A new plan image starts with status 1, every other field zero and the dirty flag false.
		m_nStatus = 1;
	}

	public PlanImage( final PlanImage planimage )
	{
		// A null source throws NullPointerException here. The dirty flag is not copied, so the new
		// object starts clean.
		m_nPlanImageID = planimage.m_nPlanImageID;
		m_nPlanID = planimage.m_nPlanID;
		m_nHistoryID = planimage.m_nHistoryID;
		m_nStatus = planimage.m_nStatus;
		m_nUpdatedBy = planimage.m_nUpdatedBy;
		m_nUpdatedDate = planimage.m_nUpdatedDate;
		m_nUpdatedTime = planimage.m_nUpdatedTime;
		m_nImageType = planimage.m_nImageType;
		m_nToothMask = planimage.m_nToothMask;
		m_nTemplateImageID = planimage.m_nTemplateImageID;
		m_nExposureDate = planimage.m_nExposureDate;
		m_nExposureTime = planimage.m_nExposureTime;
		m_nRetakeOfImageID = planimage.m_nRetakeOfImageID;
		m_nImageID = planimage.m_nImageID;
		m_nLocalChangeID = planimage.m_nLocalChangeID;
		m_nMasterChangeID = planimage.m_nMasterChangeID;
		m_nOriginalLocalID = planimage.m_nOriginalLocalID;
	}

	// Prüfen, ob der Inhalt eines anderen PlanImage-Objektes übereinstimmt.
	// IDs, Änderungsdaten und Change-IDs werden dabei nicht verglichen.
	public boolean isContentEqual( final SyncObject obj )
	{
		// Auf Gleichheit der Typen prüfen
		if( ( obj instanceof PlanImage ) == false )
			return false;
		// A null obj fails instanceof and returns false. Only status, image type, tooth mask,
		// template image ID, exposure date and time, and retake-of image ID are compared.
		// PlanImageID, PlanID, HistoryID, ImageID, the update fields and the change IDs are
		// ignored, so records of different plans with the same seven values count as equal
		// content.
		final PlanImage planimage = (PlanImage)obj;

		// Felder auf Gleichheit prüfen
		if( planimage.m_nStatus != m_nStatus )
			return false;
		if( planimage.m_nImageType != m_nImageType )
			return false;
		if( planimage.m_nToothMask != m_nToothMask )
			return false;
		if( planimage.m_nTemplateImageID != m_nTemplateImageID )
			return false;
		if( planimage.m_nExposureDate != m_nExposureDate )
			return false;
		if( planimage.m_nExposureTime != m_nExposureTime )
			return false;
		if( planimage.m_nRetakeOfImageID != m_nRetakeOfImageID )
			return false;

		// OK
		return true;
	}

	// Prüfen auf Gleichheit
	public boolean isEqual( final PlanImage planimage )
	{
		// Felder auf Gleichheit prüfen
		if( planimage.m_nPlanImageID != m_nPlanImageID )
			return false;
		// The argument is read immediately, so null throws NullPointerException. The result is
		// true only when all 17 fields match, as they do for a fresh copy from the copy
		// constructor.
		if( planimage.m_nPlanID != m_nPlanID )
			return false;
		if( planimage.m_nHistoryID != m_nHistoryID )
			return false;
		if( planimage.m_nStatus != m_nStatus )
			return false;
		if( planimage.m_nUpdatedBy != m_nUpdatedBy )
			return false;
		if( planimage.m_nUpdatedDate != m_nUpdatedDate )
			return false;
		if( planimage.m_nUpdatedTime != m_nUpdatedTime )
			return false;
		if( planimage.m_nImageType != m_nImageType )
			return false;
		if( planimage.m_nToothMask != m_nToothMask )
			return false;
		if( planimage.m_nTemplateImageID != m_nTemplateImageID )
			return false;
		if( planimage.m_nExposureDate != m_nExposureDate )
			return false;
		if( planimage.m_nExposureTime != m_nExposureTime )
			return false;
		if( planimage.m_nRetakeOfImageID != m_nRetakeOfImageID )
			return false;
		if( planimage.m_nImageID != m_nImageID )
			return false;
		if( planimage.m_nLocalChangeID != m_nLocalChangeID )
			return false;
		if( planimage.m_nMasterChangeID != m_nMasterChangeID )
			return false;
		if( planimage.m_nOriginalLocalID != m_nOriginalLocalID )
			return false;

		// OK
		return true;
	}

	// Öffentliche Hilfsfunktionen

	// Prüfen, ob das Objekt Änderungen enthält (Dirty-Flag)
	private boolean m_bIsDirty = false;

	/**
	 * The dirty flag is outside both comparisons, so equal objects can differ in dirtiness.
	 */
	public boolean isDirty()
	{
		return m_bIsDirty;
	}

	// Alle Änderungen bestätigen (für Dirty-Flag)
	public void setClean()
	{
		m_bIsDirty = false;
	}

	public int getPlanImageID()
	{
		return m_nPlanImageID;
	}

	/**
	 * Setters store the value unchecked and raise the dirty flag even when the value does not
	 * change.
	 */
	public void setPlanImageID( final int nPlanImageID )
	{
		m_nPlanImageID = nPlanImageID;
		m_bIsDirty = true;
	}

	public int getPlanID()
	{
		return m_nPlanID;
	}

	public void setPlanID( final int nPlanID )
	{
		m_nPlanID = nPlanID;
		m_bIsDirty = true;
	}

	public int getHistoryID()
	{
		return m_nHistoryID;
	}

	public void setHistoryID( final int nHistoryID )
	{
		m_nHistoryID = nHistoryID;
		m_bIsDirty = true;
	}

	public int getStatus()
	{
		return m_nStatus;
	}

	public void setStatus( final int nStatus )
	{
		m_nStatus = nStatus;
		m_bIsDirty = true;
	}

	public int getUpdatedBy()
	{
		return m_nUpdatedBy;
	}

	public void setUpdatedBy( final int nUpdatedBy )
	{
		m_nUpdatedBy = nUpdatedBy;
		m_bIsDirty = true;
	}

	public int getUpdatedDate()
	{
		return m_nUpdatedDate;
	}

	public void setUpdatedDate( final int nUpdatedDate )
	{
		m_nUpdatedDate = nUpdatedDate;
		m_bIsDirty = true;
	}

	public int getUpdatedTime()
	{
		return m_nUpdatedTime;
	}

	public void setUpdatedTime( final int nUpdatedTime )
	{
		m_nUpdatedTime = nUpdatedTime;
		m_bIsDirty = true;
	}

	public int getImageType()
	{
		return m_nImageType;
	}

	public void setImageType( final int nImageType )
	{
		m_nImageType = nImageType;
		m_bIsDirty = true;
	}

	public int getToothMask()
	{
		return m_nToothMask;
	}

	public void setToothMask( final int nToothMask )
	{
		m_nToothMask = nToothMask;
		m_bIsDirty = true;
	}

	public int getTemplateImageID()
	{
		return m_nTemplateImageID;
	}

	public void setTemplateImageID( final int nTemplateImageID )
	{
		m_nTemplateImageID = nTemplateImageID;
		m_bIsDirty = true;
	}

	public int getExposureDate()
	{
		return m_nExposureDate;
	}

	public void setExposureDate( final int nExposureDate )
	{
		m_nExposureDate = nExposureDate;
		m_bIsDirty = true;
	}

	public int getExposureTime()
	{
		return m_nExposureTime;
	}

	public void setExposureTime( final int nExposureTime )
	{
		m_nExposureTime = nExposureTime;
		m_bIsDirty = true;
	}

	public int getRetakeOfImageID()
	{
		return m_nRetakeOfImageID;
	}

	public void setRetakeOfImageID( final int nRetakeOfImageID )
	{
		m_nRetakeOfImageID = nRetakeOfImageID;
		m_bIsDirty = true;
	}

	public int getImageID()
	{
		return m_nImageID;
	}

	public void setImageID( final int nImageID )
	{
		m_nImageID = nImageID;
		m_bIsDirty = true;
	}

	public int getLocalChangeID()
	{
		return m_nLocalChangeID;
	}

	public void setLocalChangeID( final int nLocalChangeID )
	{
		m_nLocalChangeID = nLocalChangeID;
		m_bIsDirty = true;
	}

	public int getMasterChangeID()
	{
		return m_nMasterChangeID;
	}

	public void setMasterChangeID( final int nMasterChangeID )
	{
		m_nMasterChangeID = nMasterChangeID;
		m_bIsDirty = true;
	}

	public int getOriginalLocalID()
	{
		return m_nOriginalLocalID;
	}

	/**
	 * Leaves the dirty flag untouched, unlike the setters above.
	 */
	public void setOriginalLocalID( final int id )
	{
		m_nOriginalLocalID = id;
	}

	/**
	 * The primary key is the plan-image ID field, so getPrimaryKey always returns the same value
	 * as getPlanImageID.
	 */
	public int getPrimaryKey()
	{
		return m_nPlanImageID;
	}

	/**
	 * Writes the plan-image ID without raising the dirty flag, unlike setPlanImageID.
	 */
	public void setPrimaryKey( final int id )
	{
		m_nPlanImageID = id;
	}

}
