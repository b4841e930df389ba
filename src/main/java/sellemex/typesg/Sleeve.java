/*
 * Holds one sleeve record as 31 typed fields whose positions are given by the IDX_ constants and
 * whose string limits are given by the LEN_ constants. Callers fill it through the setters, and
 * each setter also marks the object dirty; isDirty reports that flag and setClean clears it, so a
 * dirty check only means something relative to the last setClean call. Two comparisons serve
 * different needs. isContentEqual ignores identity, stamps and sync state, so two records can
 * match on content alone, while isEqual requires every field to match. The copy constructor
 * duplicates all 31 fields but leaves the dirty flag at false.
 */
package sellemex.typesg;

import java.io.Serializable;

import ralradex.types.SyncObject;

/**
 * Implant Sleeve object type.
 */

public class Sleeve extends SyncObject implements Serializable
{
    /**
     * Set to true by every setter except setOriginalLocalID and setPrimaryKey, and reset only by
     * setClean. Both constructors leave it false, so a fresh or copied object reads as clean. It
     * is not transient, so it is written out along with the other fields when the object is
     * serialized.
     */
    private boolean m_bIsDirty = false;

    /**
     * Doubles as the primary key: getPrimaryKey and setPrimaryKey read and write this same field.
     * Only setSleeveID marks the object dirty when it changes.
     */
    protected int m_nSleeveID;
    protected int m_nImplantID;
    protected int m_nHistoryID;
    /**
     * Starts at 1 rather than 0, so an object made with the default constructor already has status
     * 1. Status is the first field isContentEqual compares.
     */
    protected int m_nStatus = 1;  // Status
    protected int m_nUpdatedBy;
    /**
     * Date and time are held as plain ints. isEqual compares them, but isContentEqual skips them
     * along with UpdatedBy.
     */
    protected int m_nUpdatedDate;
    protected int m_nUpdatedTime;
    /**
     * String fields may be null. Both comparison methods treat two nulls as equal and a null
     * against any non-null string as different.
     */
    protected String m_strManufacturer;
    protected String m_strProductLine;
    protected String m_strModel;
    protected int m_nSleeveType;
    protected int m_nColor;
    /**
     * Dimension doubles are compared with exact ==/!= in both comparison methods, so any bit-level
     * difference counts as a change. Because of that exact test, 0.0 and -0.0 compare as equal.
     */
    protected double m_dTotalHeight;
    protected double m_dOuterDiam;
    protected double m_dSleeveHeight;
    protected double m_dFlangeDiam;
    protected double m_dFlangeHeight;
    protected double m_dInnerDiam;
    protected double m_dCutWidth;
    protected double m_dDrillKeyHeight;
    protected double m_dDrillHeight;
    /**
     * Unlike the other measurements, this value is a string compared with String.equals, not
     * numerically. For example, "4.0" and "4" count as different values.
     */
    protected String m_strPlatformDiam;
    protected double m_dRotation;
    protected double m_dImplantOffset;
    protected int m_nVisibility;
    protected String m_strCommentText;
    /**
     * This ID takes part in isContentEqual, unlike SleeveID, ImplantID and HistoryID.
     */
    protected int m_nExternalID;
    protected String m_strSourceFile;
    /**
     * The three sync fields here are compared only by isEqual. The copy constructor copies them,
     * so a copy carries the source's sync state.
     */
    protected int m_nLocalChangeID;
    protected int m_nMasterChangeID;
    /**
     * setOriginalLocalID writes this field without marking the object dirty.
     */
    protected int m_nOriginalLocalID;

    //--------------------------------------------------------------------
    // Max Length of String Fields
    //--------------------------------------------------------------------
    public static final short LEN_Manufacturer = 100;
    /**
     * Maximum string lengths per column. The setters store strings as given and do not check them
     * against these limits.
     */
    public static final short LEN_ProductLine = 256;
    public static final short LEN_Model = 100;
    public static final short LEN_PlatformDiam = 200;
    public static final short LEN_CommentText = 200;
    public static final short LEN_SourceFile = 200;

    //-------------------------
    // Table Column Indexes
    //-------------------------
    public static final short IDX_SleeveID = 0;
    /**
     * Column positions are zero-based and follow the field declaration order, from SleeveID at 0
     * up to OriginalLocalID at 30.
     */
    public static final short IDX_ImplantID = 1;
    public static final short IDX_HistoryID = 2;
    public static final short IDX_Status = 3;
    public static final short IDX_UpdatedBy = 4;
    public static final short IDX_UpdatedDate = 5;
    public static final short IDX_UpdatedTime = 6;
    public static final short IDX_Manufacturer = 7;
    public static final short IDX_ProductLine = 8;
    public static final short IDX_Model = 9;
    public static final short IDX_SleeveType = 10;
    public static final short IDX_Color = 11;
    public static final short IDX_TotalHeight = 12;
    public static final short IDX_OuterDiam = 13;
    public static final short IDX_SleeveHeight = 14;
    public static final short IDX_FlangeDiam = 15;
    public static final short IDX_FlangeHeight = 16;
    public static final short IDX_InnerDiam = 17;
    public static final short IDX_CutWidth = 18;
    public static final short IDX_DrillKeyHeight = 19;
    public static final short IDX_DrillHeight = 20;
    public static final short IDX_PlatformDiam = 21;
    public static final short IDX_Rotation = 22;
    public static final short IDX_ImplantOffset = 23;
    public static final short IDX_Visibility = 24;
    public static final short IDX_CommentText = 25;
    public static final short IDX_ExternalID = 26;
    public static final short IDX_SourceFile = 27;
    public static final short IDX_LocalChangeID = 28;
    public static final short IDX_MasterChangeID = 29;
    /**
     * Highest index, 30. NUM_FIELDS is 31, one more than this, so any new column must update both
     * constants.
     */
    public static final short IDX_OriginalLocalID = 30;

    // MUST BE ONE MORE THAN LAST INDEX
    public static final short NUM_FIELDS = 31;

    //--------------------------------------------------------------------
    // Default constructor - for use when creating an object in code
    //--------------------------------------------------------------------
    public Sleeve()
    {
    }

    //--------------------------------------------------------------------
    // Copy constructor
    //--------------------------------------------------------------------
    public Sleeve(Sleeve sourceObject)
    {
        // Copies every one of the 31 fields but not the dirty flag, so the new object starts
        // clean. The source is dereferenced directly, so a null argument throws
        // NullPointerException.
        m_nSleeveID = sourceObject.m_nSleeveID;
        m_nImplantID = sourceObject.m_nImplantID;
        m_nHistoryID = sourceObject.m_nHistoryID;
        m_nStatus = sourceObject.m_nStatus;
        m_nUpdatedBy = sourceObject.m_nUpdatedBy;
        m_nUpdatedDate = sourceObject.m_nUpdatedDate;
        m_nUpdatedTime = sourceObject.m_nUpdatedTime;

        // The null guard is needed because new String(null) would throw. When it is skipped, the
        // field keeps its default of null, so a null in the source stays null in the copy.
        if (sourceObject.m_strManufacturer != null)
            m_strManufacturer = new String(sourceObject.m_strManufacturer);

        if (sourceObject.m_strProductLine != null)
            m_strProductLine = new String(sourceObject.m_strProductLine);

        if (sourceObject.m_strModel != null)
            m_strModel = new String(sourceObject.m_strModel);

        // Primitive fields are copied by value, so later changes to either object do not affect
        // the other.
        m_nSleeveType = sourceObject.m_nSleeveType;
        m_nColor = sourceObject.m_nColor;
        m_dTotalHeight = sourceObject.m_dTotalHeight;
        m_dOuterDiam = sourceObject.m_dOuterDiam;
        m_dSleeveHeight = sourceObject.m_dSleeveHeight;
        m_dFlangeDiam = sourceObject.m_dFlangeDiam;
        m_dFlangeHeight = sourceObject.m_dFlangeHeight;
        m_dInnerDiam = sourceObject.m_dInnerDiam;
        m_dCutWidth = sourceObject.m_dCutWidth;
        m_dDrillKeyHeight = sourceObject.m_dDrillKeyHeight;
        m_dDrillHeight = sourceObject.m_dDrillHeight;

        if (sourceObject.m_strPlatformDiam != null) {
            m_strPlatformDiam = new String(sourceObject.m_strPlatformDiam);
        }

        m_dRotation = sourceObject.m_dRotation;
        m_dImplantOffset = sourceObject.m_dImplantOffset;
        m_nVisibility = sourceObject.m_nVisibility;

        if (sourceObject.m_strCommentText != null) {
            m_strCommentText = new String(sourceObject.m_strCommentText);
        }

        m_nExternalID = sourceObject.m_nExternalID;

        if (sourceObject.m_strSourceFile != null) {
            m_strSourceFile = new String(sourceObject.m_strSourceFile);
        }

        // The sync IDs are copied as well, so the copy has the same identity and change tracking
        // as the source even though its dirty flag is false.
        m_nLocalChangeID = sourceObject.m_nLocalChangeID;
        m_nMasterChangeID = sourceObject.m_nMasterChangeID;
        m_nOriginalLocalID = sourceObject.m_nOriginalLocalID;
    }

    //-----------------------------------------------------------------
    // Compare the given object with 'this' object and return a Boolean
    // value indicating if all fields of the given object's database
    // content are equal to that of 'this' object.  This comparison does
    // not include the record IDs, the update stamps or the
    // synchronization fields (ChangeIDs and OriginalLocalID).
    //-----------------------------------------------------------------
    @Override
    public boolean isContentEqual(SyncObject otherObject)
    {
        // instanceof is false for null and for other SyncObject types, so both return false here
        // without a cast error. Subclasses of Sleeve pass this check.
        if (!(otherObject instanceof Sleeve))
            return (false);

        Sleeve otherSleeve;
        otherSleeve = (Sleeve) otherObject;

        // From here, each field is compared in turn and the method returns false at the first
        // mismatch. The order of the checks only affects how soon it stops.
        if (otherSleeve.m_nStatus != m_nStatus)
            return (false);

        // The first test rejects the case where exactly one side is null. The else-if calls equals
        // only when the other side is non-null, so a pair of nulls falls through as equal. For
        // example, null vs null passes, "A" vs null fails, and "A" vs "a" fails because equals is
        // case-sensitive.
        if (otherSleeve.m_strManufacturer != null && m_strManufacturer == null || otherSleeve.m_strManufacturer == null && m_strManufacturer != null)
            return (false);
        else if (otherSleeve.m_strManufacturer != null && !(otherSleeve.m_strManufacturer.equals(m_strManufacturer)))
            return (false);

        if (otherSleeve.m_strProductLine != null && m_strProductLine == null || otherSleeve.m_strProductLine == null && m_strProductLine != null)
            return (false);
        else if (otherSleeve.m_strProductLine != null && !(otherSleeve.m_strProductLine.equals(m_strProductLine)))
            return (false);

        // Written as three branches rather than one combined test, but the outcome is the same as
        // the other string checks: exactly one null fails, both null passes, and otherwise equals
        // decides.
        if (otherSleeve.m_strModel != null && m_strModel == null)
            return (false);
        else if (otherSleeve.m_strModel == null && m_strModel != null)
            return (false);
        else if (otherSleeve.m_strModel != null && !(otherSleeve.m_strModel.equals(m_strModel)))
            return (false);

        if (otherSleeve.m_nSleeveType != m_nSleeveType)
            return (false);
        if (otherSleeve.m_nColor != m_nColor)
            return (false);
        // Exact double comparison. For example, 10.0 and 10.000000001 are treated as different
        // content.
        if (otherSleeve.m_dTotalHeight != m_dTotalHeight)
            return (false);
        if (otherSleeve.m_dOuterDiam != m_dOuterDiam)
            return (false);
        if (otherSleeve.m_dSleeveHeight != m_dSleeveHeight)
            return (false);
        if (otherSleeve.m_dFlangeDiam != m_dFlangeDiam)
            return (false);
        if (otherSleeve.m_dFlangeHeight != m_dFlangeHeight)
            return (false);
        if (otherSleeve.m_dInnerDiam != m_dInnerDiam)
            return (false);
        if (otherSleeve.m_dCutWidth != m_dCutWidth)
            return (false);
        if (otherSleeve.m_dDrillKeyHeight != m_dDrillKeyHeight)
            return (false);
        if (otherSleeve.m_dDrillHeight != m_dDrillHeight)
            return (false);

        // PlatformDiam goes through the same null-then-equals pattern as the other strings, so the
        // match is textual, not numeric.
        if (otherSleeve.m_strPlatformDiam != null && m_strPlatformDiam == null || otherSleeve.m_strPlatformDiam == null && m_strPlatformDiam != null)
            return (false);
        else if (otherSleeve.m_strPlatformDiam != null && !(otherSleeve.m_strPlatformDiam.equals(m_strPlatformDiam)))
            return (false);

        if (otherSleeve.m_dRotation != m_dRotation)
            return (false);
        if (otherSleeve.m_dImplantOffset != m_dImplantOffset)
            return (false);
        if (otherSleeve.m_nVisibility != m_nVisibility)
            return (false);

        if (otherSleeve.m_strCommentText != null && m_strCommentText == null || otherSleeve.m_strCommentText == null && m_strCommentText != null)
            return (false);
        else if (otherSleeve.m_strCommentText != null && !(otherSleeve.m_strCommentText.equals(m_strCommentText)))
            return (false);

        // ExternalID counts as content here, even though it is an ID. Two records with equal data
        // but different external IDs are therefore not content-equal.
        if (otherSleeve.m_nExternalID != m_nExternalID)
            return (false);

        // SourceFile is the last content field. Reaching the return below means every compared
        // field matched.
        if (otherSleeve.m_strSourceFile != null && m_strSourceFile == null || otherSleeve.m_strSourceFile == null && m_strSourceFile != null)
            return (false);
        else if (otherSleeve.m_strSourceFile != null && !(otherSleeve.m_strSourceFile.equals(m_strSourceFile)))
            return (false);

        return (true);
    }

    //-----------------------------------------------------------------
    // Compare the given object with 'this' object
    // and return a Boolean value indicating if all of their fields are equal.
    //-----------------------------------------------------------------
    public boolean isEqual(Sleeve otherSleeve)
    {
        // Takes a Sleeve directly with no null or type check, so a null argument throws
        // NullPointerException. It compares all 31 columns but not the dirty flag, so a dirty
        // object and a clean one with the same values are equal. As an overload separate from
        // Object.equals, it is not used by hash-based collections.
        if (otherSleeve.m_nSleeveID != m_nSleeveID)
            return (false);
        if (otherSleeve.m_nImplantID != m_nImplantID)
            return (false);
        if (otherSleeve.m_nHistoryID != m_nHistoryID)
            return (false);
        if (otherSleeve.m_nStatus != m_nStatus)
            return (false);
        if (otherSleeve.m_nUpdatedBy != m_nUpdatedBy)
            return (false);
        // Update stamps are compared here, so two records with the same data saved at different
        // times are not equal under this method.
        if (otherSleeve.m_nUpdatedDate != m_nUpdatedDate)
            return (false);
        if (otherSleeve.m_nUpdatedTime != m_nUpdatedTime)
            return (false);

        // Same null-handling pattern as in isContentEqual: exactly one null fails, two nulls pass,
        // and otherwise String.equals decides.
        if (otherSleeve.m_strManufacturer != null && m_strManufacturer == null || otherSleeve.m_strManufacturer == null && m_strManufacturer != null)
            return (false);
        else if (otherSleeve.m_strManufacturer != null && !(otherSleeve.m_strManufacturer.equals(m_strManufacturer)))
            return (false);

        if (otherSleeve.m_strProductLine != null && m_strProductLine == null || otherSleeve.m_strProductLine == null && m_strProductLine != null)
            return (false);
        else if (otherSleeve.m_strProductLine != null && !(otherSleeve.m_strProductLine.equals(m_strProductLine)))
            return (false);

        if (otherSleeve.m_strModel != null && m_strModel == null)
            return (false);
        else if (otherSleeve.m_strModel == null && m_strModel != null)
            return (false);
        else if (otherSleeve.m_strModel != null && !(otherSleeve.m_strModel.equals(m_strModel)))
            return (false);

        if (otherSleeve.m_nSleeveType != m_nSleeveType)
            return (false);
        if (otherSleeve.m_nColor != m_nColor)
            return (false);
        if (otherSleeve.m_dTotalHeight != m_dTotalHeight)
            return (false);
        if (otherSleeve.m_dOuterDiam != m_dOuterDiam)
            return (false);
        if (otherSleeve.m_dSleeveHeight != m_dSleeveHeight)
            return (false);
        if (otherSleeve.m_dFlangeDiam != m_dFlangeDiam)
            return (false);
        if (otherSleeve.m_dFlangeHeight != m_dFlangeHeight)
            return (false);
        if (otherSleeve.m_dInnerDiam != m_dInnerDiam)
            return (false);
        if (otherSleeve.m_dCutWidth != m_dCutWidth)
            return (false);
        if (otherSleeve.m_dDrillKeyHeight != m_dDrillKeyHeight)
            return (false);
        if (otherSleeve.m_dDrillHeight != m_dDrillHeight)
            return (false);

        if (otherSleeve.m_strPlatformDiam != null && m_strPlatformDiam == null || otherSleeve.m_strPlatformDiam == null && m_strPlatformDiam != null)
            return (false);
        else if (otherSleeve.m_strPlatformDiam != null && !(otherSleeve.m_strPlatformDiam.equals(m_strPlatformDiam)))
            return (false);

        // Rotation and offset use the same exact double comparison as the dimension fields.
        if (otherSleeve.m_dRotation != m_dRotation)
            return (false);
        if (otherSleeve.m_dImplantOffset != m_dImplantOffset)
            return (false);
        if (otherSleeve.m_nVisibility != m_nVisibility)
            return (false);

        if (otherSleeve.m_strCommentText != null && m_strCommentText == null || otherSleeve.m_strCommentText == null && m_strCommentText != null)
            return (false);
        else if (otherSleeve.m_strCommentText != null && !(otherSleeve.m_strCommentText.equals(m_strCommentText)))
            return (false);

        // ExternalID is checked between the two string fields CommentText and SourceFile,
        // mirroring the order in isContentEqual.
        if (otherSleeve.m_nExternalID != m_nExternalID)
            return (false);

        if (otherSleeve.m_strSourceFile != null && m_strSourceFile == null || otherSleeve.m_strSourceFile == null && m_strSourceFile != null)
            return (false);
        else if (otherSleeve.m_strSourceFile != null && !(otherSleeve.m_strSourceFile.equals(m_strSourceFile)))
            return (false);

        // These final three checks, together with the record IDs and update stamps, are what set
        // isEqual apart from isContentEqual.
        if (otherSleeve.m_nLocalChangeID != m_nLocalChangeID)
            return (false);
        if (otherSleeve.m_nMasterChangeID != m_nMasterChangeID)
            return (false);
        if (otherSleeve.m_nOriginalLocalID != m_nOriginalLocalID)
            return (false);

        return (true);
    }

    //--------------------------------------------------------
    // isDirty - returns a boolean indicating if this
    // Sleeve object has changed since the last call
    // to the setClean() method.
    //--------------------------------------------------------
    @Override
    public boolean isDirty()
    {
        // The flag is raised by most setters even when the new value equals the old one, so true
        // means a setter was called, not that a value actually differs.
        return (m_bIsDirty);
    }

    //------------------------------------------
    // setClean - mark this object as 'not dirty'.
    //------------------------------------------
    @Override
    public void setClean()
    {
        // Clears only the flag and leaves every field value unchanged. Dirty tracking restarts
        // from this point.
        m_bIsDirty = false;
    }

    //--------------------------------------------------------
    // Get/Set method for field: nSleeveID
    //--------------------------------------------------------
    public int getSleeveID()
    {
        return (m_nSleeveID);
    }

    public void setSleeveID(int value)
    {
        // Writes the same field as setPrimaryKey, but this path also marks the object dirty.
        m_nSleeveID = value;
        // The setters raise the flag without comparing old and new values. For example,
        // setSleeveID(getSleeveID()) still leaves the object dirty.
        m_bIsDirty = true;
    }

    //--------------------------------------------------------
    // Get/Set method for field: nImplantID
    //--------------------------------------------------------
    public int getImplantID()
    {
        return (m_nImplantID);
    }

    public void setImplantID(int value)
    {
        m_nImplantID = value;
        m_bIsDirty = true;
    }

    //--------------------------------------------------------
    // Get/Set method for field: nHistoryID
    //--------------------------------------------------------
    @Override
    public int getHistoryID()
    {
        return (m_nHistoryID);
    }

    @Override
    public void setHistoryID(int value)
    {
        // Overrides the SyncObject accessor while using the same dirty-marking pattern as the
        // plain setters.
        m_nHistoryID = value;
        m_bIsDirty = true;
    }

    //--------------------------------------------------------
    // Get/Set method for field: nStatus
    //--------------------------------------------------------
    @Override
    public int getStatus()
    {
        return (m_nStatus);
    }

    @Override
    public void setStatus(int value)
    {
        // Any int is accepted. The default of 1 is overwritten and the object becomes dirty.
        m_nStatus = value;
        m_bIsDirty = true;
    }

    //--------------------------------------------------------
    // Get/Set method for field: nUpdatedBy
    //--------------------------------------------------------
    public int getUpdatedBy()
    {
        return (m_nUpdatedBy);
    }

    public void setUpdatedBy(int value)
    {
        m_nUpdatedBy = value;
        m_bIsDirty = true;
    }

    //--------------------------------------------------------
    // Get/Set method for field: nUpdatedDate
    //--------------------------------------------------------
    public int getUpdatedDate()
    {
        return (m_nUpdatedDate);
    }

    public void setUpdatedDate(int value)
    {
        // The date is stored as an int exactly as given, with no range or format check in this
        // class.
        m_nUpdatedDate = value;
        m_bIsDirty = true;
    }

    //--------------------------------------------------------
    // Get/Set method for field: nUpdatedTime
    //--------------------------------------------------------
    public int getUpdatedTime()
    {
        return (m_nUpdatedTime);
    }

    public void setUpdatedTime(int value)
    {
        m_nUpdatedTime = value;
        m_bIsDirty = true;
    }

    //--------------------------------------------------------
    // Get/Set method for field: strManufacturer
    //--------------------------------------------------------
    public String getManufacturer()
    {
        return (m_strManufacturer);
    }

    public void setManufacturer(String value)
    {
        // Stores the reference as given, including null, with no check against LEN_Manufacturer.
        m_strManufacturer = value;
        m_bIsDirty = true;
    }

    //--------------------------------------------------------
    // Get/Set method for field: strProductLine
    //--------------------------------------------------------
    public String getProductLine()
    {
        return (m_strProductLine);
    }

    public void setProductLine(String value)
    {
        // No check against LEN_ProductLine is made here, so longer strings are kept as they are.
        m_strProductLine = value;
        m_bIsDirty = true;
    }

    //--------------------------------------------------------
    // Get/Set method for field: strModel
    //--------------------------------------------------------
    public String getModel()
    {
        return (m_strModel);
    }

    public void setModel(String value)
    {
        m_strModel = value;
        m_bIsDirty = true;
    }

    //--------------------------------------------------------
    // Get/Set method for field: nSleeveType
    //--------------------------------------------------------
    public int getSleeveType()
    {
        return (m_nSleeveType);
    }

    public void setSleeveType(int value)
    {
        m_nSleeveType = value;
        m_bIsDirty = true;
    }

    //--------------------------------------------------------
    // Get/Set method for field: nColor
    //--------------------------------------------------------
    public int getColor()
    {
        return (m_nColor);
    }

    public void setColor(int value)
    {
        m_nColor = value;
        m_bIsDirty = true;
    }

    //--------------------------------------------------------
    // Get/Set method for field: dTotalHeight
    //--------------------------------------------------------
    public double getTotalHeight()
    {
        return (m_dTotalHeight);
    }

    public void setTotalHeight(double value)
    {
        // Any double is stored, including negative values. The exact comparisons treat each
        // distinct value as different.
        m_dTotalHeight = value;
        m_bIsDirty = true;
    }

    //--------------------------------------------------------
    // Get/Set method for field: dOuterDiam
    //--------------------------------------------------------
    public double getOuterDiam()
    {
        return (m_dOuterDiam);
    }

    public void setOuterDiam(double value)
    {
        m_dOuterDiam = value;
        m_bIsDirty = true;
    }

    //--------------------------------------------------------
    // Get/Set method for field: dSleeveHeight
    //--------------------------------------------------------
    public double getSleeveHeight()
    {
        return (m_dSleeveHeight);
    }

    public void setSleeveHeight(double value)
    {
        m_dSleeveHeight = value;
        m_bIsDirty = true;
    }

    //--------------------------------------------------------
    // Get/Set method for field: dFlangeDiam
    //--------------------------------------------------------
    public double getFlangeDiam()
    {
        return (m_dFlangeDiam);
    }

    public void setFlangeDiam(double value)
    {
        m_dFlangeDiam = value;
        m_bIsDirty = true;
    }

    //--------------------------------------------------------
    // Get/Set method for field: dFlangeHeight
    //--------------------------------------------------------
    public double getFlangeHeight()
    {
        return (m_dFlangeHeight);
    }

    public void setFlangeHeight(double value)
    {
        m_dFlangeHeight = value;
        m_bIsDirty = true;
    }

    //--------------------------------------------------------
    // Get/Set method for field: dInnerDiam
    //--------------------------------------------------------
    public double getInnerDiam()
    {
        return (m_dInnerDiam);
    }

    public void setInnerDiam(double value)
    {
        m_dInnerDiam = value;
        m_bIsDirty = true;
    }

    //--------------------------------------------------------
    // Get/Set method for field: dCutWidth
    //--------------------------------------------------------
    public double getCutWidth()
    {
        return (m_dCutWidth);
    }

    public void setCutWidth(double value)
    {
        m_dCutWidth = value;
        m_bIsDirty = true;
    }

    //--------------------------------------------------------
    // Get/Set method for field: dDrillKeyHeight
    //--------------------------------------------------------
    public double getDrillKeyHeight()
    {
        return (m_dDrillKeyHeight);
    }

    public void setDrillKeyHeight(double value)
    {
        m_dDrillKeyHeight = value;
        m_bIsDirty = true;
    }

    //--------------------------------------------------------
    // Get/Set method for field: dDrillHeight
    //--------------------------------------------------------
    public double getDrillHeight()
    {
        return (m_dDrillHeight);
    }

    public void setDrillHeight(double value)
    {
        m_dDrillHeight = value;
        m_bIsDirty = true;
    }

    //--------------------------------------------------------
    // Get/Set method for field: strPlatformDiam
    //--------------------------------------------------------
    public String getPlatformDiam()
    {
        return (m_strPlatformDiam);
    }

    public void setPlatformDiam(String value)
    {
        // The string is kept verbatim, so differences in formatting alone make isContentEqual
        // return false.
        m_strPlatformDiam = value;
        m_bIsDirty = true;
    }

    //--------------------------------------------------------
    // Get/Set method for field: dRotation
    //--------------------------------------------------------
    public double getRotation()
    {
        return (m_dRotation);
    }

    public void setRotation(double value)
    {
        m_dRotation = value;
        m_bIsDirty = true;
    }

    //--------------------------------------------------------
    // Get/Set method for field: dImplantOffset
    //--------------------------------------------------------
    public double getImplantOffset()
    {
        return (m_dImplantOffset);
    }

    public void setImplantOffset(double value)
    {
        m_dImplantOffset = value;
        m_bIsDirty = true;
    }

    //--------------------------------------------------------
    // Get/Set method for field: nVisibility
    //--------------------------------------------------------
    public int getVisibility()
    {
        return (m_nVisibility);
    }

    public void setVisibility(int value)
    {
        m_nVisibility = value;
        m_bIsDirty = true;
    }

    //--------------------------------------------------------
    // Get/Set method for field: strCommentText
    //--------------------------------------------------------
    public String getCommentText()
    {
        return (m_strCommentText);
    }

    public void setCommentText(String value)
    {
        // A null comment is allowed. It compares equal only to another null comment.
        m_strCommentText = value;
        m_bIsDirty = true;
    }

    //--------------------------------------------------------
    // Get/Set method for field: nExternalID
    //--------------------------------------------------------
    public int getExternalID()
    {
        return (m_nExternalID);
    }

    public void setExternalID(int value)
    {
        m_nExternalID = value;
        m_bIsDirty = true;
    }

    //--------------------------------------------------------
    // Get/Set method for field: strSourceFile
    //--------------------------------------------------------
    public String getSourceFile()
    {
        return (m_strSourceFile);
    }

    public void setSourceFile(String value)
    {
        // The value is stored without a length check against LEN_SourceFile.
        m_strSourceFile = value;
        m_bIsDirty = true;
    }

    //--------------------------------------------------------
    // Get/Set method for field: nLocalChangeID
    //--------------------------------------------------------
    @Override
    public int getLocalChangeID()
    {
        return (m_nLocalChangeID);
    }

    @Override
    public void setLocalChangeID(int value)
    {
        // Changing the local change ID marks the object dirty. Unlike the OriginalLocalID setter,
        // this change shows up in isDirty.
        m_nLocalChangeID = value;
        m_bIsDirty = true;
    }

    //--------------------------------------------------------
    // Get/Set method for field: nMasterChangeID
    //--------------------------------------------------------
    @Override
    public int getMasterChangeID()
    {
        return (m_nMasterChangeID);
    }

    @Override
    public void setMasterChangeID(int value)
    {
        // Marks dirty in the same way as setLocalChangeID.
        m_nMasterChangeID = value;
        m_bIsDirty = true;
    }

    //--------------------------------------------------------
    // Get/Set method for field: m_nOriginalLocalID
    //--------------------------------------------------------
    @Override
    public int getOriginalLocalID()
    {
        return (m_nOriginalLocalID);
    }

    @Override
    public void setOriginalLocalID(int value)
    {
        // This setter does not touch the dirty flag, so after setClean an object changed only here
        // still reports isDirty as false.
        m_nOriginalLocalID = value;
    }

    @Override
    public int getPrimaryKey()
    {
        // Returns the same value as getSleeveID, because SleeveID serves as the primary key.
        return (m_nSleeveID);
    }

    @Override
    public void setPrimaryKey(int id)
    {
        // Writes the same field as setSleeveID but leaves the dirty flag unchanged. After
        // setClean, a key set this way does not make isDirty return true.
        m_nSleeveID = id;
    }
}
