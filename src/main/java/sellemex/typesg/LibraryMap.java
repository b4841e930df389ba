/*
 * Holds one mapping row: a map type plus three external IDs named for implant, abutment and
 * sleeve. Each setter marks the object dirty until setClean is called, and isEqual compares all
 * four stored values. The IDX constants number these fields from 0 to 3.
 */
package sellemex.typesg;

import java.io.Serializable;

public class LibraryMap implements Serializable {
    /**
     * Starts false and is not carried over by the copy constructor, so a copy reports clean even
     * when its source was dirty.
     */
    private boolean m_bIsDirty = false;

    protected int m_nMapType;
    protected int m_nImplantExternalID;
    protected int m_nAbutmentExternalID;
    protected int m_nSleeveExternalID;

    public final static short IDX_MapType = 0;
    public final static short IDX_ImplantExternalID = 1;
    public final static short IDX_AbutmentExternalID = 2;
    public final static short IDX_SleeveExternalID = 3;
    public final static short NUM_FIELDS = 4;

    public LibraryMap() {
    }

    /**
     * Copies the four values only; a null rObj throws NullPointerException.
     */
    public LibraryMap(LibraryMap rObj) {
        this.m_nMapType = rObj.m_nMapType;
        this.m_nImplantExternalID = rObj.m_nImplantExternalID;
        this.m_nAbutmentExternalID = rObj.m_nAbutmentExternalID;
        this.m_nSleeveExternalID = rObj.m_nSleeveExternalID;
    }

    /**
     * True only when the map type and all three IDs match; the dirty flag plays no part, and a
     * null argument throws NullPointerException.
     */
    public boolean isEqual(LibraryMap rObj) {
        if (rObj.m_nMapType != this.m_nMapType) {
            return false;
        }

        if (rObj.m_nImplantExternalID != this.m_nImplantExternalID) {
            return false;
        }

        if (rObj.m_nAbutmentExternalID != this.m_nAbutmentExternalID) {
            return false;
        }

        if (rObj.m_nSleeveExternalID != this.m_nSleeveExternalID) {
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

    public int getMapType() {
        return m_nMapType;
    }

    public void setMapType(int nMapType) {
        m_nMapType = nMapType;
        m_bIsDirty = true;
    }

    public int getImplantExternalID() {
        return m_nImplantExternalID;
    }

    public void setImplantExternalID(int nImplantExternalID) {
        m_nImplantExternalID = nImplantExternalID;
        m_bIsDirty = true;
    }

    public int getAbutmentExternalID() {
        return m_nAbutmentExternalID;
    }

    public void setAbutmentExternalID(int nAbutmentExternalID) {
        m_nAbutmentExternalID = nAbutmentExternalID;
        m_bIsDirty = true;
    }

    public int getSleeveExternalID() {
        return m_nSleeveExternalID;
    }

    public void setSleeveExternalID(int nSleeveExternalID) {
        m_nSleeveExternalID = nSleeveExternalID;
        m_bIsDirty = true;
    }


}
