/*
 * Holds one implant record as a flat set of protected fields, with an identifier block, catalogue
 * strings, occlusal and apical coordinates, display scaling and synchronisation counters, plus a
 * private dirty flag. Every public setter but two stores its value and raises the flag; isDirty
 * reports the flag and setClean lowers it, so a caller can save the changed records and then reset
 * them. isContentEqual compares only descriptive and geometric fields, ignoring identifiers, audit
 * stamps and change counters, while isEqual compares all forty-seven data fields. The IDX_ and
 * LEN_ constants give each field a position from 0 to 46 and give the string fields their length
 * limits.
 */
package sellemex.typesg;

import java.io.Serializable;

import ralradex.types.SyncObject;

/**
 * Extends SyncObject so the record can be handled as a generic synchronisable object through
 * getPrimaryKey, setPrimaryKey and isContentEqual, and is Serializable so it can be written as a
 * Java object stream; the dirty flag is not transient, so it travels with the serialized state.
 */
public class Implant extends SyncObject implements Serializable {

    /**
     * Set to true by the public setters and by nothing else in the class. It is private, so a
     * subclass that assigns the protected fields directly leaves it unchanged and must call a
     * setter if the change should show in isDirty.
     */
    private boolean   m_bIsDirty               = false;

    /**
     * Doubles as the SyncObject primary key: getPrimaryKey and setPrimaryKey read and write this
     * same int, while setImplantID also raises the dirty flag.
     */
    protected int     m_nImplantID;
    protected int     m_nImageID;
    protected int     m_nImplantLibID;
    protected int     m_nHistoryID;
    /**
     * The only field with a non-zero start value, so a record from the default constructor has
     * status 1 while its other numbers are 0 and its strings null; isContentEqual compares this
     * field, so two fresh records match on it.
     */
    protected int     m_nStatus                = 1;
    protected int     m_nUpdatedBy;
    protected int     m_nUpdatedDate;
    protected int     m_nUpdatedTime;
    protected String  m_strManufacturer;
    protected String  m_strProductLine;
    protected String  m_strModel;
    protected String  m_strName;
    protected int     m_nColor;
    protected double  m_dImplantLength;
    protected double  m_dCollarLength;
    protected double  m_dOcclusalDiam;
    protected double  m_dApicalDiam;
    protected double  m_dOcclusalX;
    protected double  m_dOcclusalY;
    protected double  m_dOcclusalZ;
    protected double  m_dApicalX;
    protected double  m_dApicalY;
    protected double  m_dApicalZ;
    protected String  m_strImplantText;
    protected String  m_strSourceFile;
    protected double  m_dDisplayDiam;
    protected double  m_dRotation;
    protected double  m_dScaleX;
    protected double  m_dScaleY;
    protected double  m_dScaleZ;
    protected double  m_dTotalLength;
    protected double  m_dCatalogLength;
    protected double  m_dIntraOssLength;
    protected double  m_dIntraOssDiam;
    protected double  m_dPivotHeight;
    protected double  m_dExtensionAngle;
    protected String  m_strPlatformDiam;
    protected double  m_dCatalogDiam;
    protected int     m_nImplantType;
    protected int     m_nVisibility;
    protected int     m_nDataPosition;
    protected double  m_dDrillTipLength;
    protected int     m_nToothNumber;
    protected int     m_nToothNumberExt;
    /**
     * The three change counters from here to the end of the field list are compared by isEqual but
     * skipped by isContentEqual, so two records that differ only in their change history still
     * count as the same content.
     */
    protected int     m_nLocalChangeID;
    protected int     m_nMasterChangeID;
    /**
     * setOriginalLocalID is the only field setter that does not raise the dirty flag, so changing
     * just this value leaves isDirty as it was.
     */
    protected int     m_nOriginalLocalID;

    /**
     * Positions 0 through 46 follow the field declarations one for one in the same order, from
     * m_nImplantID to m_nOriginalLocalID. Adding, removing or reordering a field means renumbering
     * the constants after it and updating NUM_FIELDS so the two lists keep matching.
     */
    public static final short IDX_ImplantID        = 0;
    public static final short IDX_ImageID          = 1;
    public static final short IDX_ImplantLibID     = 2;
    public static final short IDX_HistoryID        = 3;
    public static final short IDX_Status           = 4;
    public static final short IDX_UpdatedBy        = 5;
    public static final short IDX_UpdatedDate      = 6;
    public static final short IDX_UpdatedTime      = 7;
    public static final short IDX_Manufacturer     = 8;
    public static final short IDX_ProductLine      = 9;
    public static final short IDX_Model            = 10;
    public static final short IDX_Name             = 11;
    public static final short IDX_Color            = 12;
    public static final short IDX_ImplantLength    = 13;
    public static final short IDX_CollarLength     = 14;
    public static final short IDX_OcclusalDiam     = 15;
    public static final short IDX_ApicalDiam       = 16;
    public static final short IDX_OcclusalX        = 17;
    public static final short IDX_OcclusalY        = 18;
    public static final short IDX_OcclusalZ        = 19;
    public static final short IDX_ApicalX          = 20;
    public static final short IDX_ApicalY          = 21;
    public static final short IDX_ApicalZ          = 22;
    public static final short IDX_ImplantText      = 23;
    public static final short IDX_SourceFile       = 24;
    public static final short IDX_DisplayDiam      = 25;
    public static final short IDX_Rotation         = 26;
    public static final short IDX_ScaleX           = 27;
    public static final short IDX_ScaleY           = 28;
    public static final short IDX_ScaleZ           = 29;
    public static final short IDX_TotalLength      = 30;
    public static final short IDX_CatalogLength    = 31;
    public static final short IDX_IntraOssLength   = 32;
    public static final short IDX_IntraOssDiam     = 33;
    public static final short IDX_PivotHeight      = 34;
    public static final short IDX_ExtensionAngle   = 35;
    public static final short IDX_PlatformDiam     = 36;
    public static final short IDX_CatalogDiam      = 37;
    public static final short IDX_ImplantType      = 38;
    public static final short IDX_Visibility       = 39;
    public static final short IDX_DataPosition     = 40;
    public static final short IDX_DrillTipLength   = 41;
    public static final short IDX_ToothNumber      = 42;
    public static final short IDX_ToothNumberExt   = 43;
    public static final short IDX_LocalChangeID    = 44;
    public static final short IDX_MasterChangeID   = 45;
    public static final short IDX_OriginalLocalID  = 46;
    /**
     * Equals the count of data fields declared above, 47, one past the highest index 46; the dirty
     * flag is not one of them and has no index.
     */
    public static final short NUM_FIELDS           = 47;

    /**
     * Length limits for the seven String fields, 100 for the catalogue names and 200 for the text,
     * source file and platform diameter. This class only declares them: the setters store whatever
     * string they are given, of any length.
     */
    public static final short LEN_Manufacturer     = 100;
    public static final short LEN_ProductLine      = 100;
    public static final short LEN_Model            = 100;
    public static final short LEN_Name             = 100;
    public static final short LEN_ImplantText      = 200;
    public static final short LEN_SourceFile       = 200;
    public static final short LEN_PlatformDiam     = 200;

    /**
     * Leaves every field at its Java default except m_nStatus, which starts at 1, and leaves the
     * record clean, since m_bIsDirty starts false.
     */
    public Implant () {
    }

    /**
     * Copies every data field from rCopy into a new record. The dirty flag is not copied and stays
     * false, so a copy of a changed record starts clean. Only an implicit no-argument super() runs
     * for SyncObject, so SyncObject state is not taken from rCopy. A null rCopy throws
     * NullPointerException at the first field read.
     */
    public Implant(Implant rCopy) {
        m_nImplantID          = rCopy.m_nImplantID;
        m_nImageID            = rCopy.m_nImageID;
        m_nImplantLibID       = rCopy.m_nImplantLibID;
        m_nHistoryID          = rCopy.m_nHistoryID;
        m_nStatus             = rCopy.m_nStatus;
        m_nUpdatedBy          = rCopy.m_nUpdatedBy;
        m_nUpdatedDate        = rCopy.m_nUpdatedDate;
        m_nUpdatedTime        = rCopy.m_nUpdatedTime;
        // Each non-null string is copied into a new String object, so the copy holds its own
        // instance with equal contents. A null source is skipped, which leaves the field at its
        // default null, so null is kept rather than turned into an empty string.
        if(rCopy.m_strManufacturer != null) {
            m_strManufacturer     = new String(rCopy.m_strManufacturer);
        }
        if(rCopy.m_strProductLine != null) {
            m_strProductLine      = new String(rCopy.m_strProductLine);
        }
        if(rCopy.m_strModel != null) {
            m_strModel            = new String(rCopy.m_strModel);
        }
        if(rCopy.m_strName != null) {
            m_strName             = new String(rCopy.m_strName);
        }
        m_nColor              = rCopy.m_nColor;
        m_dImplantLength      = rCopy.m_dImplantLength;
        m_dCollarLength       = rCopy.m_dCollarLength;
        m_dOcclusalDiam       = rCopy.m_dOcclusalDiam;
        m_dApicalDiam         = rCopy.m_dApicalDiam;
        m_dOcclusalX          = rCopy.m_dOcclusalX;
        m_dOcclusalY          = rCopy.m_dOcclusalY;
        m_dOcclusalZ          = rCopy.m_dOcclusalZ;
        m_dApicalX            = rCopy.m_dApicalX;
        m_dApicalY            = rCopy.m_dApicalY;
        m_dApicalZ            = rCopy.m_dApicalZ;
        if(rCopy.m_strImplantText != null) {
            m_strImplantText      = new String(rCopy.m_strImplantText);
        }
        if(rCopy.m_strSourceFile != null) {
            m_strSourceFile       = new String(rCopy.m_strSourceFile);
        }
        m_dDisplayDiam        = rCopy.m_dDisplayDiam;
        m_dRotation           = rCopy.m_dRotation;
        m_dScaleX             = rCopy.m_dScaleX;
        m_dScaleY             = rCopy.m_dScaleY;
        m_dScaleZ             = rCopy.m_dScaleZ;
        m_dTotalLength        = rCopy.m_dTotalLength;
        m_dCatalogLength      = rCopy.m_dCatalogLength;
        m_dIntraOssLength     = rCopy.m_dIntraOssLength;
        m_dIntraOssDiam       = rCopy.m_dIntraOssDiam;
        m_dPivotHeight        = rCopy.m_dPivotHeight;
        m_dExtensionAngle     = rCopy.m_dExtensionAngle;
        if(rCopy.m_strPlatformDiam != null) {
            m_strPlatformDiam     = new String(rCopy.m_strPlatformDiam);
        }
        m_dCatalogDiam        = rCopy.m_dCatalogDiam;
        m_nImplantType        = rCopy.m_nImplantType;
        m_nVisibility         = rCopy.m_nVisibility;
        m_nDataPosition       = rCopy.m_nDataPosition;
        m_dDrillTipLength     = rCopy.m_dDrillTipLength;
        m_nToothNumber        = rCopy.m_nToothNumber;
        m_nToothNumberExt     = rCopy.m_nToothNumberExt;
        m_nLocalChangeID      = rCopy.m_nLocalChangeID;
        m_nMasterChangeID     = rCopy.m_nMasterChangeID;
        m_nOriginalLocalID    = rCopy.m_nOriginalLocalID;
    }

    /**
     * Returns true only when rImplantSO is an Implant whose descriptive fields all match this one.
     * Fields compared: library id, status, the seven strings, colour, all lengths, diameters,
     * coordinates, scales, rotation, angle, type, visibility, data position and both tooth
     * numbers. Not compared: implant, image and history ids, updated-by, date and time stamps, and
     * the three change counters. For example, two records that differ only in m_nImplantID, say 5
     * and 9, return true here but false from isEqual.
     */
    public boolean isContentEqual(SyncObject rImplantSO) {
        boolean ok = false;

        // instanceof is false for null and for any other SyncObject subtype, so both cases fall
        // through and return false without any field being read.
        if(rImplantSO instanceof Implant) {
            boolean bEqual = false;
            Implant rImplant = (Implant)rImplantSO;

            // The else-if chain stops at the first field that differs, leaving bEqual false. Only
            // when every test falls through does the final else set it to true, so the order of
            // the tests affects only how early a mismatch is found, not the result.
            if(rImplant.m_nImplantLibID != m_nImplantLibID) {
                bEqual = false;
            }

            else if(rImplant.m_nStatus != m_nStatus) {
                bEqual = false;
            }
            else if(((rImplant.m_strManufacturer != null) && (m_strManufacturer == null)) || ((rImplant.m_strManufacturer == null) && (m_strManufacturer != null))) {
                // Reached when exactly one of the two manufacturers is null. Both null is not a
                // mismatch: that case fails this test and the next one as well, and the chain
                // moves on. The same two-step pattern is used for every String field.
                bEqual = false;
            }
            else if((rImplant.m_strManufacturer != null) && (rImplant.m_strManufacturer.equals(m_strManufacturer) == false)) {
                // Reached only when both strings are non-null and differ in content; equals is
                // case-sensitive, so "abc" and "ABC" stop the chain here.
                bEqual = false;
            }
            else if(((rImplant.m_strProductLine != null) && (m_strProductLine == null)) || ((rImplant.m_strProductLine == null) && (m_strProductLine != null))) {
                bEqual = false;
            }
            else if((rImplant.m_strProductLine != null) && (rImplant.m_strProductLine.equals(m_strProductLine) == false)) {
                bEqual = false;
            }
            else if(((rImplant.m_strModel != null) && (m_strModel == null)) || ((rImplant.m_strModel == null) && (m_strModel != null))) {
                bEqual = false;
            }
            else if((rImplant.m_strModel != null) && (rImplant.m_strModel.equals(m_strModel) == false)) {
                bEqual = false;
            }
            else if(((rImplant.m_strName != null) && (m_strName == null)) || ((rImplant.m_strName == null) && (m_strName != null))) {
                bEqual = false;
            }
            else if((rImplant.m_strName != null) && (rImplant.m_strName.equals(m_strName) == false)) {
                bEqual = false;
            }
            else if(rImplant.m_nColor != m_nColor) {
                bEqual = false;
            }
            else if(rImplant.m_dImplantLength != m_dImplantLength) {
                // Doubles are compared with !=, so an exact bit-for-value match is needed: 10.0
                // and 10.000000001 count as different. NaN never equals itself, so a NaN in the
                // same field on both sides makes the records unequal, while 0.0 and -0.0 compare
                // as equal.
                bEqual = false;
            }
            else if(rImplant.m_dCollarLength != m_dCollarLength) {
                bEqual = false;
            }
            else if(rImplant.m_dOcclusalDiam != m_dOcclusalDiam) {
                bEqual = false;
            }
            else if(rImplant.m_dApicalDiam != m_dApicalDiam) {
                bEqual = false;
            }
            else if(rImplant.m_dOcclusalX != m_dOcclusalX) {
                bEqual = false;
            }
            else if(rImplant.m_dOcclusalY != m_dOcclusalY) {
                bEqual = false;
            }
            else if(rImplant.m_dOcclusalZ != m_dOcclusalZ) {
                bEqual = false;
            }
            else if(rImplant.m_dApicalX != m_dApicalX) {
                bEqual = false;
            }
            else if(rImplant.m_dApicalY != m_dApicalY) {
                bEqual = false;
            }
            else if(rImplant.m_dApicalZ != m_dApicalZ) {
                bEqual = false;
            }
            else if ( ((rImplant.m_strImplantText != null) && (m_strImplantText == null)) || ((rImplant.m_strImplantText == null) && (m_strImplantText != null)) ) {
                bEqual = false;
            }
            else if ( (rImplant.m_strImplantText != null) && (rImplant.m_strImplantText.equals(m_strImplantText) == false) ) {
                bEqual = false;
            }
            else if ( ((rImplant.m_strSourceFile != null) && (m_strSourceFile == null)) || ((rImplant.m_strSourceFile == null) && (m_strSourceFile != null)) ) {
                bEqual = false;
            }
            else if ( (rImplant.m_strSourceFile != null) && (rImplant.m_strSourceFile.equals(m_strSourceFile) == false) ) {
                bEqual = false;
            }
            else if(rImplant.m_dDisplayDiam != m_dDisplayDiam) {
                bEqual = false;
            }
            else if(rImplant.m_dRotation != m_dRotation) {
                bEqual = false;
            }
            else if(rImplant.m_dScaleX != m_dScaleX) {
                bEqual = false;
            }
            else if(rImplant.m_dScaleY != m_dScaleY) {
                bEqual = false;
            }
            else if(rImplant.m_dScaleZ != m_dScaleZ) {
                bEqual = false;
            }
            else if(rImplant.m_dTotalLength != m_dTotalLength) {
                bEqual = false;
            }
            else if(rImplant.m_dCatalogLength != m_dCatalogLength) {
                bEqual = false;
            }
            else if(rImplant.m_dIntraOssLength != m_dIntraOssLength) {
                bEqual = false;
            }
            else if(rImplant.m_dIntraOssDiam != m_dIntraOssDiam) {
                bEqual = false;
            }
            else if(rImplant.m_dPivotHeight != m_dPivotHeight) {
                bEqual = false;
            }
            else if(rImplant.m_dExtensionAngle != m_dExtensionAngle) {
                bEqual = false;
            }
            else if ( ((rImplant.m_strPlatformDiam != null) && (m_strPlatformDiam == null)) || ((rImplant.m_strPlatformDiam == null) && (m_strPlatformDiam != null)) ) {
                bEqual = false;
            }
            else if ( (rImplant.m_strPlatformDiam != null) && (rImplant.m_strPlatformDiam.equals(m_strPlatformDiam) == false) ) {
                bEqual = false;
            }
            else if(rImplant.m_dCatalogDiam != m_dCatalogDiam) {
                bEqual = false;
            }
            else if(rImplant.m_nImplantType != m_nImplantType) {
                bEqual = false;
            }
            else if(rImplant.m_nVisibility != m_nVisibility) {
                bEqual = false;
            }
            else if(rImplant.m_nDataPosition != m_nDataPosition) {
                bEqual = false;
            }
            else if(rImplant.m_dDrillTipLength != m_dDrillTipLength) {
                bEqual = false;
            }
            else if(rImplant.m_nToothNumber != m_nToothNumber) {
                // The last two checks are the tooth numbers. The change counters that follow them
                // in the field list are not checked here.
                bEqual = false;
            }
            else if(rImplant.m_nToothNumberExt != m_nToothNumberExt) {
                bEqual = false;
            }
            else {
                // Every compared field matched, including strings that are null on both sides.
                bEqual = true;
            }
            // Copies the result out of the instanceof block. ok stays false when the argument was
            // not an Implant.
            ok = bEqual;
        }
        return(ok);
    }

    /**
     * Compares all forty-seven data fields of rImplant with this record, in declaration order, and
     * returns true only if every one matches. Unlike isContentEqual, it takes an Implant directly
     * and has no instanceof check, so a null argument throws NullPointerException at the first
     * field read. The dirty flag is not compared, so a changed record and a clean copy of it with
     * the same values still count as equal.
     */
    public boolean isEqual(Implant rImplant) {
        boolean bEqual = false;

        // Identifiers and audit stamps come first here; these are exactly the fields
        // isContentEqual leaves out, so a record with a new id or a new update time fails at one
        // of these first eight tests.
        if(rImplant.m_nImplantID != m_nImplantID) {
            bEqual = false;
        }
        else if(rImplant.m_nImageID != m_nImageID) {
            bEqual = false;
        }
        else if(rImplant.m_nImplantLibID != m_nImplantLibID) {
            bEqual = false;
        }
        else if(rImplant.m_nHistoryID != m_nHistoryID) {
            bEqual = false;
        }
        else if(rImplant.m_nStatus != m_nStatus) {
            bEqual = false;
        }
        else if(rImplant.m_nUpdatedBy != m_nUpdatedBy) {
            bEqual = false;
        }
        else if(rImplant.m_nUpdatedDate != m_nUpdatedDate) {
            bEqual = false;
        }
        else if(rImplant.m_nUpdatedTime != m_nUpdatedTime) {
            bEqual = false;
        }
        else if(((rImplant.m_strManufacturer != null) && (m_strManufacturer == null)) || ((rImplant.m_strManufacturer == null) && (m_strManufacturer != null))) {
            bEqual = false;
        }
        else if((rImplant.m_strManufacturer != null) && (rImplant.m_strManufacturer.equals(m_strManufacturer) == false)) {
            bEqual = false;
        }
        else if(((rImplant.m_strProductLine != null) && (m_strProductLine == null)) || ((rImplant.m_strProductLine == null) && (m_strProductLine != null))) {
            bEqual = false;
        }
        else if((rImplant.m_strProductLine != null) && (rImplant.m_strProductLine.equals(m_strProductLine) == false)) {
            bEqual = false;
        }
        else if(((rImplant.m_strModel != null) && (m_strModel == null)) || ((rImplant.m_strModel == null) && (m_strModel != null))) {
            bEqual = false;
        }
        else if((rImplant.m_strModel != null) && (rImplant.m_strModel.equals(m_strModel) == false)) {
            bEqual = false;
        }
        else if(((rImplant.m_strName != null) && (m_strName == null)) || ((rImplant.m_strName == null) && (m_strName != null))) {
            bEqual = false;
        }
        else if((rImplant.m_strName != null) && (rImplant.m_strName.equals(m_strName) == false)) {
            bEqual = false;
        }
        else if(rImplant.m_nColor != m_nColor) {
            bEqual = false;
        }
        else if(rImplant.m_dImplantLength != m_dImplantLength) {
            bEqual = false;
        }
        else if(rImplant.m_dCollarLength != m_dCollarLength) {
            bEqual = false;
        }
        else if(rImplant.m_dOcclusalDiam != m_dOcclusalDiam) {
            bEqual = false;
        }
        else if(rImplant.m_dApicalDiam != m_dApicalDiam) {
            bEqual = false;
        }
        else if(rImplant.m_dOcclusalX != m_dOcclusalX) {
            bEqual = false;
        }
        else if(rImplant.m_dOcclusalY != m_dOcclusalY) {
            bEqual = false;
        }
        else if(rImplant.m_dOcclusalZ != m_dOcclusalZ) {
            bEqual = false;
        }
        else if(rImplant.m_dApicalX != m_dApicalX) {
            bEqual = false;
        }
        else if(rImplant.m_dApicalY != m_dApicalY) {
            bEqual = false;
        }
        else if(rImplant.m_dApicalZ != m_dApicalZ) {
            bEqual = false;
        }
        else if ( ((rImplant.m_strImplantText != null) && (m_strImplantText == null)) || ((rImplant.m_strImplantText == null) && (m_strImplantText != null)) ) {
            bEqual = false;
        }
        else if ( (rImplant.m_strImplantText != null) && (rImplant.m_strImplantText.equals(m_strImplantText) == false) ) {
            bEqual = false;
        }
        else if ( ((rImplant.m_strSourceFile != null) && (m_strSourceFile == null)) || ((rImplant.m_strSourceFile == null) && (m_strSourceFile != null)) ) {
            bEqual = false;
        }
        else if ( (rImplant.m_strSourceFile != null) && (rImplant.m_strSourceFile.equals(m_strSourceFile) == false) ) {
            bEqual = false;
        }
        else if(rImplant.m_dDisplayDiam != m_dDisplayDiam) {
            bEqual = false;
        }
        else if(rImplant.m_dRotation != m_dRotation) {
            bEqual = false;
        }
        else if(rImplant.m_dScaleX != m_dScaleX) {
            bEqual = false;
        }
        else if(rImplant.m_dScaleY != m_dScaleY) {
            bEqual = false;
        }
        else if(rImplant.m_dScaleZ != m_dScaleZ) {
            bEqual = false;
        }
        else if(rImplant.m_dTotalLength != m_dTotalLength) {
            bEqual = false;
        }
        else if(rImplant.m_dCatalogLength != m_dCatalogLength) {
            bEqual = false;
        }
        else if(rImplant.m_dIntraOssLength != m_dIntraOssLength) {
            bEqual = false;
        }
        else if(rImplant.m_dIntraOssDiam != m_dIntraOssDiam) {
            bEqual = false;
        }
        else if(rImplant.m_dPivotHeight != m_dPivotHeight) {
            bEqual = false;
        }
        else if(rImplant.m_dExtensionAngle != m_dExtensionAngle) {
            bEqual = false;
        }
        else if ( ((rImplant.m_strPlatformDiam != null) && (m_strPlatformDiam == null)) || ((rImplant.m_strPlatformDiam == null) && (m_strPlatformDiam != null)) ) {
            bEqual = false;
        }
        else if ( (rImplant.m_strPlatformDiam != null) && (rImplant.m_strPlatformDiam.equals(m_strPlatformDiam) == false) ) {
            bEqual = false;
        }
        else if(rImplant.m_dCatalogDiam != m_dCatalogDiam) {
            bEqual = false;
        }
        else if(rImplant.m_nImplantType != m_nImplantType) {
            bEqual = false;
        }
        else if(rImplant.m_nVisibility != m_nVisibility) {
            bEqual = false;
        }
        else if(rImplant.m_nDataPosition != m_nDataPosition) {
            bEqual = false;
        }
        else if(rImplant.m_dDrillTipLength != m_dDrillTipLength) {
            bEqual = false;
        }
        else if(rImplant.m_nToothNumber != m_nToothNumber) {
            bEqual = false;
        }
        else if(rImplant.m_nToothNumberExt != m_nToothNumberExt) {
            bEqual = false;
        }
        else if(rImplant.m_nLocalChangeID != m_nLocalChangeID) {
            // The change counters are checked only in this method. A record that differs from
            // another only in m_nMasterChangeID, say 3 and 4, is equal by content but not equal
            // here.
            bEqual = false;
        }
        else if(rImplant.m_nMasterChangeID != m_nMasterChangeID) {
            bEqual = false;
        }
        else if(rImplant.m_nOriginalLocalID != m_nOriginalLocalID) {
            bEqual = false;
        }
        else {
            // Reached only after all forty-seven tests have passed.
            bEqual = true;
        }
        return(bEqual);
    }

    /**
     * Reports whether any dirty-raising setter has run since construction or since the last
     * setClean call. Copies and fresh records start false.
     */
    public boolean isDirty() {
        return (m_bIsDirty);
    }

    /**
     * Lowers the flag without changing any data, so a later setter call raises it again. Setting a
     * field to the value it already holds still raises the flag.
     */
    public void setClean() {
        m_bIsDirty = false;
    }

    // ---- Getters/Setters ----------------------------------------------------------------------

    public int getImplantID ()                         { return (m_nImplantID);                                }
    /**
     * Each setter stores its argument unchanged and raises the dirty flag, with no check of range,
     * length or null, and no comparison with the old value.
     */
    public void setImplantID (int nImplantID)          { m_nImplantID = nImplantID; m_bIsDirty = true;         }

    public int getImageID ()                           { return (m_nImageID);                                  }
    public void setImageID (int nImageID)              { m_nImageID = nImageID; m_bIsDirty = true;             }

    public int getImplantLibID ()                      { return (m_nImplantLibID);                             }
    public void setImplantLibID (int nImplantLibID)    { m_nImplantLibID = nImplantLibID; m_bIsDirty = true;   }

    public int getHistoryID ()                         { return (m_nHistoryID);                                }
    public void setHistoryID (int nHistoryID)          { m_nHistoryID = nHistoryID; m_bIsDirty = true;         }

    public int getStatus ()                            { return (m_nStatus);                                   }
    public void setStatus (int nStatus)                { m_nStatus = nStatus; m_bIsDirty = true;               }

    public int getUpdatedBy ()                         { return (m_nUpdatedBy);                                }
    public void setUpdatedBy (int nUpdatedBy)          { m_nUpdatedBy = nUpdatedBy; m_bIsDirty = true;         }

    public int getUpdatedDate ()                       { return (m_nUpdatedDate);                              }
    public void setUpdatedDate (int nUpdatedDate)      { m_nUpdatedDate = nUpdatedDate; m_bIsDirty = true;     }

    public int getUpdatedTime ()                       { return (m_nUpdatedTime);                              }
    public void setUpdatedTime (int nUpdatedTime)      { m_nUpdatedTime = nUpdatedTime; m_bIsDirty = true;     }

    public String getManufacturer ()                   { return (m_strManufacturer);                           }
    /**
     * String setters keep a reference to the caller's String as given, unlike the copy
     * constructor, which builds a new String; a null argument is stored as null.
     */
    public void setManufacturer (String strManufacturer) {m_strManufacturer = strManufacturer; m_bIsDirty = true;  }

    public String getProductLine ()                    { return (m_strProductLine);                               }
    public void setProductLine (String strProductLine) { m_strProductLine = strProductLine; m_bIsDirty = true;    }

    public String getModel ()                          { return (m_strModel);                                     }
    public void setModel (String strModel)             { m_strModel = strModel; m_bIsDirty = true;                }

    public String getName ()                           { return (m_strName);                                      }
    public void setName (String strName)               { m_strName = strName; m_bIsDirty = true;                  }

    public int getColor ()                             { return (m_nColor);                                       }
    public void setColor (int nColor)                  { m_nColor = nColor; m_bIsDirty = true;                    }

    public double getImplantLength ()                  { return (m_dImplantLength);                               }
    public void setImplantLength (double dImplantLength) { m_dImplantLength = dImplantLength; m_bIsDirty = true;  }

    public double getCollarLength ()                   { return (m_dCollarLength);                                }
    public void setCollarLength (double dCollarLength) { m_dCollarLength = dCollarLength; m_bIsDirty = true;      }

    public double getOcclusalDiam ()                   { return (m_dOcclusalDiam);                                }
    public void setOcclusalDiam (double dOcclusalDiam) { m_dOcclusalDiam = dOcclusalDiam; m_bIsDirty = true;      }

    public double getApicalDiam ()                     { return (m_dApicalDiam);                                  }
    public void setApicalDiam (double dApicalDiam)     { m_dApicalDiam = dApicalDiam; m_bIsDirty = true;          }

    public double getOcclusalX ()                      { return (m_dOcclusalX);                                   }
    public void setOcclusalX (double dOcclusalX)       { m_dOcclusalX = dOcclusalX; m_bIsDirty = true;            }

    public double getOcclusalY ()                      { return (m_dOcclusalY);                                   }
    public void setOcclusalY (double dOcclusalY)       { m_dOcclusalY = dOcclusalY; m_bIsDirty = true;            }

    public double getOcclusalZ ()                      { return (m_dOcclusalZ);                                   }
    public void setOcclusalZ (double dOcclusalZ)       { m_dOcclusalZ = dOcclusalZ; m_bIsDirty = true;            }

    public double getApicalX ()                        { return (m_dApicalX);                                     }
    public void setApicalX (double dApicalX)           { m_dApicalX = dApicalX; m_bIsDirty = true;                }

    public double getApicalY ()                        { return (m_dApicalY);                                     }
    public void setApicalY (double dApicalY)           { m_dApicalY = dApicalY; m_bIsDirty = true;                }

    public double getApicalZ ()                        { return (m_dApicalZ);                                     }
    public void setApicalZ (double dApicalZ)           { m_dApicalZ = dApicalZ; m_bIsDirty = true;                }

    public String getImplantText ()                    { return (m_strImplantText);                               }
    public void setImplantText (String strImplantText) { m_strImplantText = strImplantText; m_bIsDirty = true;     }

    public String getSourceFile ()                     { return (m_strSourceFile);                                }
    public void setSourceFile (String strSourceFile)   { m_strSourceFile = strSourceFile; m_bIsDirty = true;      }

    public double getDisplayDiam ()                    { return (m_dDisplayDiam);                                 }
    public void setDisplayDiam (double dDisplayDiam)   { m_dDisplayDiam = dDisplayDiam; m_bIsDirty = true;        }

    public double getRotation ()                       { return (m_dRotation);                                    }
    public void setRotation (double dRotation)         { m_dRotation = dRotation; m_bIsDirty = true;              }

    public double getScaleX ()                         { return (m_dScaleX);                                      }
    public void setScaleX (double dScaleX)             { m_dScaleX = dScaleX; m_bIsDirty = true;                  }

    public double getScaleY ()                         { return (m_dScaleY);                                      }
    public void setScaleY (double dScaleY)             { m_dScaleY = dScaleY; m_bIsDirty = true;                  }

    public double getScaleZ ()                         { return (m_dScaleZ);                                      }
    public void setScaleZ (double dScaleZ)             { m_dScaleZ = dScaleZ; m_bIsDirty = true;                  }

    public double getTotalLength ()                    { return (m_dTotalLength);                                 }
    public void setTotalLength (double dTotalLength)   { m_dTotalLength = dTotalLength; m_bIsDirty = true;        }

    public double getCatalogLength ()                  { return (m_dCatalogLength);                               }
    public void setCatalogLength (double dCatalogLength) { m_dCatalogLength = dCatalogLength; m_bIsDirty = true;  }

    public double getIntraOssLength ()                 { return (m_dIntraOssLength);                              }
    public void setIntraOssLength (double dIntraOssLength) { m_dIntraOssLength = dIntraOssLength; m_bIsDirty = true; }

    public double getIntraOssDiam ()                   { return (m_dIntraOssDiam);                                }
    public void setIntraOssDiam (double dIntraOssDiam) { m_dIntraOssDiam = dIntraOssDiam; m_bIsDirty = true;      }

    public double getPivotHeight ()                    { return (m_dPivotHeight);                                 }
    public void setPivotHeight (double dPivotHeight)   { m_dPivotHeight = dPivotHeight; m_bIsDirty = true;        }

    public double getExtensionAngle ()                 { return (m_dExtensionAngle);                              }
    public void setExtensionAngle (double dExtensionAngle) { m_dExtensionAngle = dExtensionAngle; m_bIsDirty = true; }

    public String getPlatformDiam ()                   { return (m_strPlatformDiam);                              }
    public void setPlatformDiam (String strPlatformDiam) { m_strPlatformDiam = strPlatformDiam; m_bIsDirty = true; }

    public double getCatalogDiam ()                    { return (m_dCatalogDiam);                                 }
    public void setCatalogDiam (double dCatalogDiam)   { m_dCatalogDiam = dCatalogDiam; m_bIsDirty = true;        }

    public int getImplantType ()                       { return (m_nImplantType);                                 }
    public void setImplantType (int nImplantType)      { m_nImplantType = nImplantType; m_bIsDirty = true;        }

    public int getVisibility ()                        { return (m_nVisibility);                                  }
    public void setVisibility (int nVisibility)        { m_nVisibility = nVisibility; m_bIsDirty = true;          }

    public int getDataPosition ()                      { return (m_nDataPosition);                                }
    public void setDataPosition (int nDataPosition)    { m_nDataPosition = nDataPosition; m_bIsDirty = true;      }

    public double getDrillTipLength ()                 { return (m_dDrillTipLength);                              }
    public void setDrillTipLength (double dDrillTipLength) { m_dDrillTipLength = dDrillTipLength; m_bIsDirty = true; }

    public int getToothNumber ()                       { return (m_nToothNumber);                                 }
    public void setToothNumber (int nToothNumber)      { m_nToothNumber = nToothNumber; m_bIsDirty = true;        }

    public int getToothNumberExt ()                    { return (m_nToothNumberExt);                              }
    public void setToothNumberExt (int nToothNumberExt) { m_nToothNumberExt = nToothNumberExt; m_bIsDirty = true; }

    public int getLocalChangeID ()                     { return (m_nLocalChangeID);                               }
    public void setLocalChangeID (int nLocalChangeID)  { m_nLocalChangeID = nLocalChangeID; m_bIsDirty = true;    }

    public int getMasterChangeID ()                    { return (m_nMasterChangeID);                              }
    public void setMasterChangeID (int nMasterChangeID) { m_nMasterChangeID = nMasterChangeID; m_bIsDirty = true; }

    public int getOriginalLocalID ()                   { return (m_nOriginalLocalID);                             }
    /**
     * Stores the value without raising the dirty flag, unlike every other field setter in the
     * class, so a record changed only here still reports isDirty as false.
     */
    public void setOriginalLocalID (int nOriginalLocalID) { m_nOriginalLocalID = nOriginalLocalID;                }

    /**
     * Returns the same int as getImplantID, so SyncObject code that keys records by primary key is
     * keyed by the implant id.
     */
    @Override
    public int getPrimaryKey()         { return (m_nImplantID);    }

    /**
     * Writes m_nImplantID directly, so unlike setImplantID it leaves the dirty flag unchanged;
     * assigning a key through this path is not seen by isDirty.
     */
    @Override
    public void setPrimaryKey(int id)  { m_nImplantID = id;        }

}
