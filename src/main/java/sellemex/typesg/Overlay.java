/*
 * Holds one overlay record as 25 fields of ints, doubles and strings, with IDX_ constants 0 to 24
 * giving each field's position, NUM_FIELDS the count, and LEN_ constants giving maximum lengths
 * for the three strings. Every named setter except setOriginalLocalID stores its value and raises
 * a private dirty flag, which isDirty reports and setClean lowers. setPrimaryKey writes the
 * overlay ID without raising that flag. isContentEqual compares only the descriptive fields
 * against any SyncObject, while isEqual compares all 25 fields against another Overlay. The copy
 * constructor duplicates every field but leaves the copy clean.
 */
package sellemex.typesg;

import java.io.Serializable;

import ralradex.types.SyncObject;

/**
 * Instances are Serializable, so every non-transient field declared here, the private dirty flag
 * included, is written with a serialized object.
 */
public class Overlay extends SyncObject implements Serializable
{
	// Member-Variablen
	protected int m_nOverlayID;
	protected int m_nHistoryID;
	protected int m_nImageID;
	protected int m_nStatus;
	/**
	 * UpdatedBy, UpdatedDate and UpdatedTime are change metadata that isEqual compares but
	 * isContentEqual skips.
	 */
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nType;
	protected String m_strName;
	protected int m_nColor;
	protected int m_nThreshold;
	protected int m_nEnabled;
	/**
	 * Transparency, position and rotation are doubles compared with != in both comparison methods,
	 * so a NaN value makes an object unequal even to itself, while 0.0 and -0.0 count as equal.
	 */
	protected double m_dTransparency;
	protected double m_dX;
	protected double m_dY;
	protected double m_dZ;
	protected double m_dRotX;
	protected double m_dRotY;
	protected double m_dRotZ;
	/**
	 * Either path may be null; in both comparisons a null path matches only another null path.
	 */
	protected String m_strGeometryPath;
	protected String m_strTexturePath;
	/**
	 * PfImageID, like ImageID, is compared by isEqual but not by isContentEqual.
	 */
	protected int m_nPfImageID;
	protected int m_nLocalChangeID;
	protected int m_nMasterChangeID;
	/**
	 * OriginalLocalID is the one field whose named setter leaves the dirty flag untouched.
	 */
	protected int m_nOriginalLocalID;

	// Feldlängen
	public static final short LEN_Name = 64;
	/**
	 * These lengths are only published values; setName, setGeometryPath and setTexturePath store
	 * strings of any length without checking them.
	 */
	public static final short LEN_GeometryPath = 256;
	public static final short LEN_TexturePath = 256;

	// Indexe
	public static final short IDX_OverlayID = 0;
	/**
	 * Indexes follow declaration order, from 0 for OverlayID to 24 for OriginalLocalID, and
	 * NUM_FIELDS stays one past the last index, so adding a field means adding an index and
	 * raising the count to match.
	 */
	public static final short IDX_HistoryID = 1;
	public static final short IDX_ImageID = 2;
	public static final short IDX_Status = 3;
	public static final short IDX_UpdatedBy = 4;
	public static final short IDX_UpdatedDate = 5;
	public static final short IDX_UpdatedTime = 6;
	public static final short IDX_Type = 7;
	public static final short IDX_Name = 8;
	public static final short IDX_Color = 9;
	public static final short IDX_Threshold = 10;
	public static final short IDX_Enabled = 11;
	public static final short IDX_Transparency = 12;
	public static final short IDX_X = 13;
	public static final short IDX_Y = 14;
	public static final short IDX_Z = 15;
	public static final short IDX_RotX = 16;
	public static final short IDX_RotY = 17;
	public static final short IDX_RotZ = 18;
	public static final short IDX_GeometryPath = 19;
	public static final short IDX_TexturePath = 20;
	public static final short IDX_PfImageID = 21;
	public static final short IDX_LocalChangeID = 22;
	public static final short IDX_MasterChangeID = 23;
	public static final short IDX_OriginalLocalID = 24;

	// Anzahl der Feldvariablen
	public static final short NUM_FIELDS = 25;

	// Konstruktor
	public Overlay()
	{
		// A new overlay starts with status 1, every other number at zero, all strings null and the
		// dirty flag false.
		m_nStatus = 1;
	}

	// Kopie
	public Overlay( final Overlay overlay )
	{
		// A null source throws NullPointerException on this first access; the dirty flag is not
		// copied, so the new object starts clean even if the source was dirty.
		m_nOverlayID = overlay.m_nOverlayID;
		m_nHistoryID = overlay.m_nHistoryID;
		m_nImageID = overlay.m_nImageID;
		m_nStatus = overlay.m_nStatus;
		m_nUpdatedBy = overlay.m_nUpdatedBy;
		m_nUpdatedDate = overlay.m_nUpdatedDate;
		m_nUpdatedTime = overlay.m_nUpdatedTime;
		m_nType = overlay.m_nType;
		// Strings are copied only when non-null; otherwise the field keeps its default null, so a
		// null name stays null in the copy.
		if( overlay.m_strName != null )
			m_strName = new String( overlay.m_strName );
		m_nColor = overlay.m_nColor;
		m_nThreshold = overlay.m_nThreshold;
		m_nEnabled = overlay.m_nEnabled;
		m_dTransparency = overlay.m_dTransparency;
		m_dX = overlay.m_dX;
		m_dY = overlay.m_dY;
		m_dZ = overlay.m_dZ;
		m_dRotX = overlay.m_dRotX;
		m_dRotY = overlay.m_dRotY;
		m_dRotZ = overlay.m_dRotZ;
		if( overlay.m_strGeometryPath != null )
			m_strGeometryPath = new String( overlay.m_strGeometryPath );
		if( overlay.m_strTexturePath != null )
			m_strTexturePath = new String( overlay.m_strTexturePath );
		m_nPfImageID = overlay.m_nPfImageID;
		m_nLocalChangeID = overlay.m_nLocalChangeID;
		m_nMasterChangeID = overlay.m_nMasterChangeID;
		m_nOriginalLocalID = overlay.m_nOriginalLocalID;
	}

	// Prüfen, ob der Inhalt eines anderen Overlay-Objektes übereinstimmt.
	// IDs, Änderungsdaten und Change-IDs werden dabei nicht verglichen.
	public boolean isContentEqual( final SyncObject obj )
	{
		// Auf Gleichheit der Typen prüfen
		if( ( obj instanceof Overlay ) == false )
			return false;
		// A null obj fails the instanceof test and returns false rather than throwing. Only
		// status, type, name, color, threshold, enabled, transparency, position, rotation and the
		// two paths are checked; the IDs, update fields and change IDs are ignored.
		final Overlay overlay = (Overlay)obj;

		// Felder auf Gleichheit prüfen
		if( overlay.m_nStatus != m_nStatus )
			return false;
		if( overlay.m_nType != m_nType )
			return false;
		// Strings are checked in two steps: this test fails when exactly one side is null, and the
		// next calls equals only when the other side is non-null. So null against null passes,
		// null against "A" fails here, and "A" against "B" fails at equals.
		if( ( overlay.m_strName != null && m_strName == null )
				|| ( overlay.m_strName == null && m_strName != null ) )
			return false;
		if( overlay.m_strName != null && !overlay.m_strName.equals( m_strName ) )
			return false;
		if( overlay.m_nColor != m_nColor )
			return false;
		if( overlay.m_nThreshold != m_nThreshold )
			return false;
		if( overlay.m_nEnabled != m_nEnabled )
			return false;
		// The comparison is exact, so a transparency of 0.5 against 0.5000001 counts as a content
		// difference.
		if( overlay.m_dTransparency != m_dTransparency )
			return false;
		if( overlay.m_dX != m_dX )
			return false;
		if( overlay.m_dY != m_dY )
			return false;
		if( overlay.m_dZ != m_dZ )
			return false;
		if( overlay.m_dRotX != m_dRotX )
			return false;
		if( overlay.m_dRotY != m_dRotY )
			return false;
		if( overlay.m_dRotZ != m_dRotZ )
			return false;
		if( ( overlay.m_strGeometryPath != null && m_strGeometryPath == null )
				|| ( overlay.m_strGeometryPath == null && m_strGeometryPath != null ) )
			return false;
		if( overlay.m_strGeometryPath != null
				&& !overlay.m_strGeometryPath.equals( m_strGeometryPath ) )
			return false;
		if( ( overlay.m_strTexturePath != null && m_strTexturePath == null )
				|| ( overlay.m_strTexturePath == null && m_strTexturePath != null ) )
			return false;
		if( overlay.m_strTexturePath != null
				&& !overlay.m_strTexturePath.equals( m_strTexturePath ) )
			return false;

		// OK
		return true;
	}

	// Prüfen auf Gleichheit
	public boolean isEqual( final Overlay overlay )
	{
		// Felder auf Gleichheit prüfen
		if( overlay.m_nOverlayID != m_nOverlayID )
			return false;
		// The argument is read at once, so a null Overlay throws NullPointerException. All 25
		// fields are checked in declaration order, stopping at the first difference.
		if( overlay.m_nHistoryID != m_nHistoryID )
			return false;
		if( overlay.m_nImageID != m_nImageID )
			return false;
		if( overlay.m_nStatus != m_nStatus )
			return false;
		if( overlay.m_nUpdatedBy != m_nUpdatedBy )
			return false;
		if( overlay.m_nUpdatedDate != m_nUpdatedDate )
			return false;
		if( overlay.m_nUpdatedTime != m_nUpdatedTime )
			return false;
		if( overlay.m_nType != m_nType )
			return false;
		if( ( overlay.m_strName != null && m_strName == null )
				|| ( overlay.m_strName == null && m_strName != null ) )
			return false;
		if( overlay.m_strName != null && !overlay.m_strName.equals( m_strName ) )
			return false;
		if( overlay.m_nColor != m_nColor )
			return false;
		if( overlay.m_nThreshold != m_nThreshold )
			return false;
		if( overlay.m_nEnabled != m_nEnabled )
			return false;
		if( overlay.m_dTransparency != m_dTransparency )
			return false;
		if( overlay.m_dX != m_dX )
			return false;
		if( overlay.m_dY != m_dY )
			return false;
		if( overlay.m_dZ != m_dZ )
			return false;
		if( overlay.m_dRotX != m_dRotX )
			return false;
		if( overlay.m_dRotY != m_dRotY )
			return false;
		if( overlay.m_dRotZ != m_dRotZ )
			return false;
		if( ( overlay.m_strGeometryPath != null && m_strGeometryPath == null )
				|| ( overlay.m_strGeometryPath == null && m_strGeometryPath != null ) )
			return false;
		if( overlay.m_strGeometryPath != null
				&& !overlay.m_strGeometryPath.equals( m_strGeometryPath ) )
			return false;
		if( ( overlay.m_strTexturePath != null && m_strTexturePath == null )
				|| ( overlay.m_strTexturePath == null && m_strTexturePath != null ) )
			return false;
		if( overlay.m_strTexturePath != null
				&& !overlay.m_strTexturePath.equals( m_strTexturePath ) )
			return false;
		// These last checks cover fields that isContentEqual ignores. isEqual is therefore true
		// only for a field-for-field match, such as a fresh copy from the copy constructor, unless
		// a double field holds NaN.
		if( overlay.m_nPfImageID != m_nPfImageID )
			return false;
		if( overlay.m_nLocalChangeID != m_nLocalChangeID )
			return false;
		if( overlay.m_nMasterChangeID != m_nMasterChangeID )
			return false;
		if( overlay.m_nOriginalLocalID != m_nOriginalLocalID )
			return false;

		// OK
		return true;
	}

	// Öffentliche Hilfsfunktionen

	// Prüfen, ob das Objekt Änderungen enthält (Dirty-Flag)
	private boolean m_bIsDirty = false;

	/**
	 * The dirty flag is not part of either comparison, so two objects can be equal while only one
	 * of them is dirty.
	 */
	public boolean isDirty()
	{
		return m_bIsDirty;
	}

	// Alle Änderungen bestätigen (für Dirty-Flag)
	public void setClean()
	{
		// Lowers only the flag; no field value changes.
		m_bIsDirty = false;
	}

	public int getOverlayID()
	{
		return m_nOverlayID;
	}

	/**
	 * Each setter below stores its argument unchanged, with no range or null check, and raises the
	 * dirty flag even when the new value equals the old one.
	 */
	public void setOverlayID( final int nOverlayID )
	{
		m_nOverlayID = nOverlayID;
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

	public int getImageID()
	{
		return m_nImageID;
	}

	public void setImageID( final int nImageID )
	{
		m_nImageID = nImageID;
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

	public int getType()
	{
		return m_nType;
	}

	public void setType( final int nType )
	{
		m_nType = nType;
		m_bIsDirty = true;
	}

	public String getName()
	{
		return m_strName;
	}

	/**
	 * A null name is accepted, and isContentEqual then matches it only against another null name.
	 */
	public void setName( final String strName )
	{
		m_strName = strName;
		m_bIsDirty = true;
	}

	public int getColor()
	{
		return m_nColor;
	}

	public void setColor( final int nColor )
	{
		m_nColor = nColor;
		m_bIsDirty = true;
	}

	public int getThreshold()
	{
		return m_nThreshold;
	}

	public void setThreshold( final int nThreshold )
	{
		m_nThreshold = nThreshold;
		m_bIsDirty = true;
	}

	public int getEnabled()
	{
		return m_nEnabled;
	}

	public void setEnabled( final int nEnabled )
	{
		m_nEnabled = nEnabled;
		m_bIsDirty = true;
	}

	public double getTransparency()
	{
		return m_dTransparency;
	}

	public void setTransparency( final double dTransparency )
	{
		m_dTransparency = dTransparency;
		m_bIsDirty = true;
	}

	public double getX()
	{
		return m_dX;
	}

	public void setX( final double dX )
	{
		m_dX = dX;
		m_bIsDirty = true;
	}

	public double getY()
	{
		return m_dY;
	}

	public void setY( final double dY )
	{
		m_dY = dY;
		m_bIsDirty = true;
	}

	public double getZ()
	{
		return m_dZ;
	}

	public void setZ( final double dZ )
	{
		m_dZ = dZ;
		m_bIsDirty = true;
	}

	public double getRotX()
	{
		return m_dRotX;
	}

	public void setRotX( final double dRotX )
	{
		m_dRotX = dRotX;
		m_bIsDirty = true;
	}

	public double getRotY()
	{
		return m_dRotY;
	}

	public void setRotY( final double dRotY )
	{
		m_dRotY = dRotY;
		m_bIsDirty = true;
	}

	public double getRotZ()
	{
		return m_dRotZ;
	}

	public void setRotZ( final double dRotZ )
	{
		m_dRotZ = dRotZ;
		m_bIsDirty = true;
	}

	public String getGeometryPath()
	{
		return m_strGeometryPath;
	}

	public void setGeometryPath( final String strGeometryPath )
	{
		m_strGeometryPath = strGeometryPath;
		m_bIsDirty = true;
	}

	public String getTexturePath()
	{
		return m_strTexturePath;
	}

	public void setTexturePath( final String strTexturePath )
	{
		m_strTexturePath = strTexturePath;
		m_bIsDirty = true;
	}

	public int getPfImageID()
	{
		return m_nPfImageID;
	}

	public void setPfImageID( final int nPfImageID )
	{
		m_nPfImageID = nPfImageID;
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
	 * Unlike the other named setters, this one does not raise the dirty flag.
	 */
	public void setOriginalLocalID( final int id )
	{
		m_nOriginalLocalID = id;
	}

	/**
	 * The primary key is the overlay ID field itself, so getPrimaryKey and getOverlayID always
	 * return the same value.
	 */
	public int getPrimaryKey()
	{
		return m_nOverlayID;
	}

	/**
	 * Writes the same field as setOverlayID but without raising the dirty flag, so assigning a key
	 * this way leaves a clean object clean.
	 */
	public void setPrimaryKey( final int id )
	{
		m_nOverlayID = id;
	}

}
