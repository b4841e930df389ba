/*
 * Holds one address record as twenty column fields with getters and setters, plus width and index
 * constants for those columns. Setters mark the record dirty so a caller can tell it changed since
 * the last setClean; only setOriginalLocalID and setPrimaryKey leave that flag alone. Two
 * comparisons are offered: isContentEqual looks at type, language, status and the text columns and
 * ignores key, audit and change-tracking columns, while isEqual checks all twenty. The copy
 * constructor duplicates every column but not the dirty flag, so a copy starts clean.
 */
package solmetra.typesg;

import java.io.Serializable;

import ralradex.types.SyncObject;

/**
 * Column fields are protected, so subclasses and classes in this package can write them directly,
 * which bypasses the setters and so never sets the dirty flag.
 */
public class Address extends SyncObject implements Serializable {

    // Object state
    private boolean m_bIsDirty = false;

    // Columns
    protected int m_nAddressID;
    /**
     * Read and written through SyncObject overrides; isEqual compares it, isContentEqual does not.
     */
    protected int m_nHistoryID;
    /**
     * Compared only by isEqual; the content comparison ignores it.
     */
    protected int m_nParentID;
    /**
     * Integer type code compared by both comparisons; no range is checked anywhere here.
     */
    protected int m_nAddressType;
    /**
     * Compared with String.equals, so case and spacing matter; its width of 2 from LEN_LanguageID
     * is not enforced by the setter.
     */
    protected String m_strLanguageID;
    /**
     * Starts at 1 rather than the int default 0, so a freshly built record already has status 1;
     * both comparisons include it.
     */
    protected int m_nStatus = 1;
    /**
     * The three update fields are audit columns: isEqual compares them but isContentEqual does
     * not, so two records differing only in update time are content-equal yet not equal.
     */
    protected int m_nUpdatedBy;
    protected int m_nUpdatedDate;
    protected int m_nUpdatedTime;
    /**
     * The four address lines, postal code, city, area and country code are the text columns that
     * isContentEqual compares; each may be null, and null matches only null.
     */
    protected String m_strAddressLine1;
    protected String m_strAddressLine2;
    protected String m_strAddressLine3;
    protected String m_strAddressLine4;
    protected String m_strPostalCode;
    protected String m_strCity;
    protected String m_strAreaID;
    protected String m_strCountryCode;
    /**
     * Change-tracking IDs, compared only by isEqual; setLocalChangeID and setMasterChangeID mark
     * the record dirty but setOriginalLocalID does not.
     */
    protected int m_nLocalChangeID;
    protected int m_nMasterChangeID;
    protected int m_nOriginalLocalID;

    // Field widths
    public static final short LEN_LanguageID = 2;
    /**
     * Maximum lengths per text column, for example 100 for each address line and 3 for the country
     * code; the setters store strings as given without checking them against these.
     */
    public static final short LEN_AddressLine1 = 100;
    public static final short LEN_AddressLine2 = 100;
    public static final short LEN_AddressLine3 = 100;
    public static final short LEN_AddressLine4 = 100;
    public static final short LEN_PostalCode = 20;
    public static final short LEN_City = 50;
    public static final short LEN_AreaID = 20;
    public static final short LEN_CountryCode = 3;

    // Field indices
    public static final short IDX_AddressID = 0;
    /**
     * Column positions in declaration order, from 0 for AddressID to 19 for OriginalLocalID;
     * adding a column means taking the next index and raising NUM_FIELDS to match.
     */
    public static final short IDX_HistoryID = 1;
    public static final short IDX_ParentID = 2;
    public static final short IDX_AddressType = 3;
    public static final short IDX_LanguageID = 4;
    public static final short IDX_Status = 5;
    public static final short IDX_UpdatedBy = 6;
    public static final short IDX_UpdatedDate = 7;
    public static final short IDX_UpdatedTime = 8;
    public static final short IDX_AddressLine1 = 9;
    public static final short IDX_AddressLine2 = 10;
    public static final short IDX_AddressLine3 = 11;
    public static final short IDX_AddressLine4 = 12;
    public static final short IDX_PostalCode = 13;
    public static final short IDX_City = 14;
    public static final short IDX_AreaID = 15;
    public static final short IDX_CountryCode = 16;
    public static final short IDX_LocalChangeID = 17;
    public static final short IDX_MasterChangeID = 18;
    public static final short IDX_OriginalLocalID = 19;
    /**
     * Equals the count of IDX_ constants, 20, so it is one past the highest index.
     */
    public static final short NUM_FIELDS = 20;

    /**
     * Leaves every int column at 0 except status at 1, every string null, and the record clean.
     */
    public Address() {
    }

    /**
     * Copies every column from entry; each non-null string is duplicated with new String, and a
     * null one leaves the field null. The dirty flag is not copied, so the new record starts clean
     * even when entry is dirty. A null entry throws NullPointerException on the first field read.
     */
    public Address(Address entry) {
        this.m_nAddressID = entry.m_nAddressID;
        this.m_nHistoryID = entry.m_nHistoryID;
        this.m_nParentID = entry.m_nParentID;
        this.m_nAddressType = entry.m_nAddressType;
        if(entry.m_strLanguageID != null)
            this.m_strLanguageID = new String(entry.m_strLanguageID);
        this.m_nStatus = entry.m_nStatus;
        this.m_nUpdatedBy = entry.m_nUpdatedBy;
        this.m_nUpdatedDate = entry.m_nUpdatedDate;
        this.m_nUpdatedTime = entry.m_nUpdatedTime;
        if(entry.m_strAddressLine1 != null)
            this.m_strAddressLine1 = new String(entry.m_strAddressLine1);
        if(entry.m_strAddressLine2 != null)
            this.m_strAddressLine2 = new String(entry.m_strAddressLine2);
        if(entry.m_strAddressLine3 != null)
            this.m_strAddressLine3 = new String(entry.m_strAddressLine3);
        if(entry.m_strAddressLine4 != null)
            this.m_strAddressLine4 = new String(entry.m_strAddressLine4);
        if(entry.m_strPostalCode != null)
            this.m_strPostalCode = new String(entry.m_strPostalCode);
        if(entry.m_strCity != null)
            this.m_strCity = new String(entry.m_strCity);
        if(entry.m_strAreaID != null)
            this.m_strAreaID = new String(entry.m_strAreaID);
        if(entry.m_strCountryCode != null)
            this.m_strCountryCode = new String(entry.m_strCountryCode);
        this.m_nLocalChangeID = entry.m_nLocalChangeID;
        this.m_nMasterChangeID = entry.m_nMasterChangeID;
        this.m_nOriginalLocalID = entry.m_nOriginalLocalID;
    }

    @Override
    public boolean isContentEqual(SyncObject comp) {
        // instanceof is false for null and for any other SyncObject subtype, so those inputs
        // return false instead of throwing.
        if (!(comp instanceof Address)) {
            return false;
        } else {
            Address entry = (Address) comp;
            // Only type, language, status and the eight text columns are compared from here on;
            // address, history and parent IDs, the three update fields and the three change IDs
            // are skipped.
            if (entry.m_nAddressType != this.m_nAddressType) {
                return false;
            }

            // Each string column is checked in two steps: this test rejects exactly one side being
            // null, and the next rejects two differing non-null values, while both null passes
            // both. Example: null against "EN" fails here; "EN" against "en" fails at the next
            // step.
            if (entry.m_strLanguageID == null && this.m_strLanguageID != null || entry.m_strLanguageID != null && this.m_strLanguageID == null) {
                return false;
            }

            // Reached only when both sides are null or both non-null, so equals is never called on
            // a null receiver.
            if (entry.m_strLanguageID != null && !entry.m_strLanguageID.equals(this.m_strLanguageID)) {
                return false;
            }

            if (entry.m_nStatus != this.m_nStatus) {
                return false;
            }

            if (entry.m_strAddressLine1 == null && this.m_strAddressLine1 != null || entry.m_strAddressLine1 != null && this.m_strAddressLine1 == null) {
                return false;
            }

            if (entry.m_strAddressLine1 != null && !entry.m_strAddressLine1.equals(this.m_strAddressLine1)) {
                return false;
            }

            if (entry.m_strAddressLine2 == null && this.m_strAddressLine2 != null || entry.m_strAddressLine2 != null && this.m_strAddressLine2 == null) {
                return false;
            }

            if (entry.m_strAddressLine2 != null && !entry.m_strAddressLine2.equals(this.m_strAddressLine2)) {
                return false;
            }

            if (entry.m_strAddressLine3 == null && this.m_strAddressLine3 != null || entry.m_strAddressLine3 != null && this.m_strAddressLine3 == null) {
                return false;
            }

            if (entry.m_strAddressLine3 != null && !entry.m_strAddressLine3.equals(this.m_strAddressLine3)) {
                return false;
            }

            if (entry.m_strAddressLine4 == null && this.m_strAddressLine4 != null || entry.m_strAddressLine4 != null && this.m_strAddressLine4 == null) {
                return false;
            }

            if (entry.m_strAddressLine4 != null && !entry.m_strAddressLine4.equals(this.m_strAddressLine4)) {
                return false;
            }

            if (entry.m_strPostalCode == null && this.m_strPostalCode != null || entry.m_strPostalCode != null && this.m_strPostalCode == null) {
                return false;
            }

            if (entry.m_strPostalCode != null && !entry.m_strPostalCode.equals(this.m_strPostalCode)) {
                return false;
            }

            if (entry.m_strCity == null && this.m_strCity != null || entry.m_strCity != null && this.m_strCity == null) {
                return false;
            }

            if (entry.m_strCity != null && !entry.m_strCity.equals(this.m_strCity)) {
                return false;
            }

            if (entry.m_strAreaID == null && this.m_strAreaID != null || entry.m_strAreaID != null && this.m_strAreaID == null) {
                return false;
            }

            if (entry.m_strAreaID != null && !entry.m_strAreaID.equals(this.m_strAreaID)) {
                return false;
            }

            if (entry.m_strCountryCode == null && this.m_strCountryCode != null || entry.m_strCountryCode != null && this.m_strCountryCode == null) {
                return false;
            }

            if (entry.m_strCountryCode != null && !entry.m_strCountryCode.equals(this.m_strCountryCode)) {
                return false;
            }

        }
        // Reached only when the argument is an Address and every compared column matched.
        return true;
    }

    /**
     * Compares all twenty columns, IDs and audit fields included, and returns false at the first
     * difference; the dirty flag is never compared. Unlike isContentEqual it takes an Address
     * directly, and comp must be non-null because its fields are read at once.
     */
    public boolean isEqual(Address comp) {
        if (comp.m_nAddressID != this.m_nAddressID) {
            return false;
        }
        if (comp.m_nHistoryID != this.m_nHistoryID) {
            return false;
        }
        if (comp.m_nParentID != this.m_nParentID) {
            return false;
        }
        if (comp.m_nAddressType != this.m_nAddressType) {
            return false;
        }
        // Same two-step null test as isContentEqual: one side null is a mismatch, both null a
        // match.
        if (comp.m_strLanguageID == null && this.m_strLanguageID != null || comp.m_strLanguageID != null && this.m_strLanguageID == null) {
            return false;
        }

        if (comp.m_strLanguageID != null && !comp.m_strLanguageID.equals(this.m_strLanguageID)) {
            return false;
        }

        if (comp.m_nStatus != this.m_nStatus) {
            return false;
        }
        // Audit columns count here, so records with identical content but different UpdatedBy,
        // UpdatedDate or UpdatedTime are unequal.
        if (comp.m_nUpdatedBy != this.m_nUpdatedBy) {
            return false;
        }
        if (comp.m_nUpdatedDate != this.m_nUpdatedDate) {
            return false;
        }
        if (comp.m_nUpdatedTime != this.m_nUpdatedTime) {
            return false;
        }
        if (comp.m_strAddressLine1 == null && this.m_strAddressLine1 != null || comp.m_strAddressLine1 != null && this.m_strAddressLine1 == null) {
            return false;
        }

        if (comp.m_strAddressLine1 != null && !comp.m_strAddressLine1.equals(this.m_strAddressLine1)) {
            return false;
        }

        if (comp.m_strAddressLine2 == null && this.m_strAddressLine2 != null || comp.m_strAddressLine2 != null && this.m_strAddressLine2 == null) {
            return false;
        }

        if (comp.m_strAddressLine2 != null && !comp.m_strAddressLine2.equals(this.m_strAddressLine2)) {
            return false;
        }

        if (comp.m_strAddressLine3 == null && this.m_strAddressLine3 != null || comp.m_strAddressLine3 != null && this.m_strAddressLine3 == null) {
            return false;
        }

        if (comp.m_strAddressLine3 != null && !comp.m_strAddressLine3.equals(this.m_strAddressLine3)) {
            return false;
        }

        if (comp.m_strAddressLine4 == null && this.m_strAddressLine4 != null || comp.m_strAddressLine4 != null && this.m_strAddressLine4 == null) {
            return false;
        }

        if (comp.m_strAddressLine4 != null && !comp.m_strAddressLine4.equals(this.m_strAddressLine4)) {
            return false;
        }

        if (comp.m_strPostalCode == null && this.m_strPostalCode != null || comp.m_strPostalCode != null && this.m_strPostalCode == null) {
            return false;
        }

        if (comp.m_strPostalCode != null && !comp.m_strPostalCode.equals(this.m_strPostalCode)) {
            return false;
        }

        if (comp.m_strCity == null && this.m_strCity != null || comp.m_strCity != null && this.m_strCity == null) {
            return false;
        }

        if (comp.m_strCity != null && !comp.m_strCity.equals(this.m_strCity)) {
            return false;
        }

        if (comp.m_strAreaID == null && this.m_strAreaID != null || comp.m_strAreaID != null && this.m_strAreaID == null) {
            return false;
        }

        if (comp.m_strAreaID != null && !comp.m_strAreaID.equals(this.m_strAreaID)) {
            return false;
        }

        if (comp.m_strCountryCode == null && this.m_strCountryCode != null || comp.m_strCountryCode != null && this.m_strCountryCode == null) {
            return false;
        }

        if (comp.m_strCountryCode != null && !comp.m_strCountryCode.equals(this.m_strCountryCode)) {
            return false;
        }

        // The change IDs are compared last, and OriginalLocalID counts even though changing it
        // through its setter does not mark the record dirty.
        if (comp.m_nLocalChangeID != this.m_nLocalChangeID) {
            return false;
        }
        if (comp.m_nMasterChangeID != this.m_nMasterChangeID) {
            return false;
        }
        if (comp.m_nOriginalLocalID != this.m_nOriginalLocalID) {
            return false;
        }
        return true;
    }

    /**
     * True after any setter call except setOriginalLocalID and setPrimaryKey, until setClean
     * resets it.
     */
    @Override
    public boolean isDirty() {
        return m_bIsDirty;
    }

    /**
     * Only clears the flag; no column value changes.
     */
    @Override
    public void setClean() {
        m_bIsDirty = false;
    }

    public int getAddressID() {
        return m_nAddressID;
    }

    /**
     * Writes the same field as setPrimaryKey, but this path marks the record dirty.
     */
    public void setAddressID(int val) {
        m_nAddressID = val;
        m_bIsDirty = true;
    }

    @Override
    public int getHistoryID() {
        return m_nHistoryID;

    }

    @Override
    public void setHistoryID(int val) {
        m_nHistoryID = val;
        m_bIsDirty = true;
    }

    public int getParentID() {
        return m_nParentID;
    }

    public void setParentID(int val) {
        m_nParentID = val;
        m_bIsDirty = true;
    }

    public int getAddressType() {
        return m_nAddressType;
    }

    public void setAddressType(int val) {
        m_nAddressType = val;
        m_bIsDirty = true;
    }

    public String getLanguageID() {
        return m_strLanguageID;
    }

    /**
     * Stores the value as given, null included, with no length check.
     */
    public void setLanguageID(String val) {
        m_strLanguageID = val;
        m_bIsDirty = true;
    }

    @Override
    public int getStatus() {
        return m_nStatus;
    }

    /**
     * Any int is accepted, replacing the default of 1.
     */
    @Override
    public void setStatus(int val) {
        m_nStatus = val;
        m_bIsDirty = true;
    }

    public int getUpdatedBy() {
        return m_nUpdatedBy;
    }

    public void setUpdatedBy(int val) {
        m_nUpdatedBy = val;
        m_bIsDirty = true;
    }

    public int getUpdatedDate() {
        return m_nUpdatedDate;
    }

    /**
     * Stored as a plain int; no format or range check is made on it or on the update time.
     */
    public void setUpdatedDate(int val) {
        m_nUpdatedDate = val;
        m_bIsDirty = true;
    }

    public int getUpdatedTime() {
        return m_nUpdatedTime;
    }

    public void setUpdatedTime(int val) {
        m_nUpdatedTime = val;
        m_bIsDirty = true;
    }

    public String getAddressLine1() {
        return m_strAddressLine1;
    }

    /**
     * Like every text setter, stores the given reference directly without the copy the copy
     * constructor makes.
     */
    public void setAddressLine1(String val) {
        m_strAddressLine1 = val;
        m_bIsDirty = true;
    }

    public String getAddressLine2() {
        return m_strAddressLine2;
    }

    public void setAddressLine2(String val) {
        m_strAddressLine2 = val;
        m_bIsDirty = true;
    }

    public String getAddressLine3() {
        return m_strAddressLine3;
    }

    public void setAddressLine3(String val) {
        m_strAddressLine3 = val;
        m_bIsDirty = true;
    }

    public String getAddressLine4() {
        return m_strAddressLine4;
    }

    public void setAddressLine4(String val) {
        m_strAddressLine4 = val;
        m_bIsDirty = true;
    }

    public String getPostalCode() {
        return m_strPostalCode;
    }

    public void setPostalCode(String val) {
        m_strPostalCode = val;
        m_bIsDirty = true;
    }

    public String getCity() {
        return m_strCity;
    }

    public void setCity(String val) {
        m_strCity = val;
        m_bIsDirty = true;
    }

    public String getAreaID() {
        return m_strAreaID;
    }

    public void setAreaID(String val) {
        m_strAreaID = val;
        m_bIsDirty = true;
    }

    public String getCountryCode() {
        return m_strCountryCode;
    }

    public void setCountryCode(String val) {
        m_strCountryCode = val;
        m_bIsDirty = true;
    }

    @Override
    public int getLocalChangeID() {
        return m_nLocalChangeID;

    }

    @Override
    public void setLocalChangeID(int val) {
        m_nLocalChangeID = val;
        m_bIsDirty = true;
    }

    @Override
    public int getMasterChangeID() {
        return m_nMasterChangeID;

    }

    @Override
    public void setMasterChangeID(int val) {
        m_nMasterChangeID = val;
        m_bIsDirty = true;
    }

    @Override
    public int getOriginalLocalID() {
        return m_nOriginalLocalID;
    }

    /**
     * Unlike the other setters this leaves m_bIsDirty unchanged, so isDirty stays false if this is
     * the only change since setClean.
     */
    @Override
    public void setOriginalLocalID(int val) {
        m_nOriginalLocalID = val;
    }

    /**
     * The primary key is the address ID, so this returns the same value as getAddressID.
     */
    @Override
    public int getPrimaryKey() {
        return m_nAddressID;
    }

    /**
     * Writes the same field as setAddressID but does not set the dirty flag.
     */
    @Override
    public void setPrimaryKey(int val) {
        m_nAddressID = val;
    }
}
