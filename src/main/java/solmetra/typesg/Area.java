/*
 * Holds one area record of three string columns, an area ID, a language ID and a name, along with
 * width and index constants for them. Each setter marks the record dirty until setClean is called,
 * and isEqual compares all three columns with null matching only null. The copy constructor
 * duplicates the strings and does not carry over the dirty flag, so a copy starts clean.
 */
package solmetra.typesg;

import java.io.Serializable;

/**
 * Unlike Address it does not extend SyncObject, so it has only the one full comparison and no
 * change-tracking IDs.
 */
public class Area implements Serializable {

    private boolean m_bIsDirty = false;
    protected String m_strAreaID;
    protected String m_strLanguageID;
    protected String m_strAreaName;
    /**
     * Maximum lengths, for example 20 for the area ID; the setters store strings without checking
     * them.
     */
    public static final short LEN_AreaID = 20;
    public static final short LEN_LanguageID = 2;
    public static final short LEN_AreaName = 50;
    /**
     * Indices 0 to 2 follow declaration order, and NUM_FIELDS is their count, 3.
     */
    public static final short IDX_AreaID = 0;
    public static final short IDX_LanguageID = 1;
    public static final short IDX_AreaName = 2;
    public static final short NUM_FIELDS = 3;

    public Area() {
    }

    /**
     * A null string in entry stays null here; a null entry throws NullPointerException.
     */
    public Area(Area entry) {
        if (entry.m_strAreaID != null) {
            this.m_strAreaID = new String(entry.m_strAreaID);
        }
        if (entry.m_strLanguageID != null) {
            this.m_strLanguageID = new String(entry.m_strLanguageID);
        }
        if (entry.m_strAreaName != null) {
            this.m_strAreaName = new String(entry.m_strAreaName);
        }
    }

    /**
     * comp must be non-null since its fields are read directly; the dirty flag is not compared, so
     * a clean record equals a dirty one with the same values.
     */
    public boolean isEqual(Area comp) {
        // This rejects exactly one side being null; the following test rejects two differing
        // non-null values, so both null counts as a match.
        if (comp.m_strAreaID == null && this.m_strAreaID != null || comp.m_strAreaID != null && this.m_strAreaID == null) {
            return false;
        }
        if (comp.m_strAreaID != null && !comp.m_strAreaID.equals(this.m_strAreaID)) {
            return false;
        }
        if (comp.m_strLanguageID == null && this.m_strLanguageID != null || comp.m_strLanguageID != null && this.m_strLanguageID == null) {
            return false;
        }
        if (comp.m_strLanguageID != null && !comp.m_strLanguageID.equals(this.m_strLanguageID)) {
            return false;
        }
        if (comp.m_strAreaName == null && this.m_strAreaName != null || comp.m_strAreaName != null && this.m_strAreaName == null) {
            return false;
        }
        if (comp.m_strAreaName != null && !comp.m_strAreaName.equals(this.m_strAreaName)) {
            return false;
        }
        return true;
    }

    public boolean isDirty() {
        return m_bIsDirty;
    }

    public void setClean() {
        m_bIsDirty = false;
    }

    public String getAreaID() {
        return m_strAreaID;
    }

    public void setAreaID(String val) {
        m_strAreaID = val;
        m_bIsDirty = true;
    }

    public String getLanguageID() {
        return m_strLanguageID;
    }

    public void setLanguageID(String val) {
        m_strLanguageID = val;
        m_bIsDirty = true;
    }

    public String getAreaName() {
        return m_strAreaName;
    }

    public void setAreaName(String val) {
        m_strAreaName = val;
        m_bIsDirty = true;
    }
}
