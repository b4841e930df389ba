/*
 * Holds one saved 3D view as a record: ID and audit numbers, a name, three view settings, a center
 * point, nine base values, three slice indices, a gamma and parent, group and change IDs. Nearly
 * every setter raises a dirty flag, which isDirty reports and setClean clears, so the record shows
 * whether it has been edited since the last reset. isContentEqual compares only the fields that
 * describe the view, plus status and group, while isEqual compares all 32 stored fields. The IDX_
 * constants number those fields 0 to 31 in declaration order.
 */
package sellemex.typesg;

import java.io.Serializable;

import ralradex.types.SyncObject;

/**
 * A mutable record whose identity and change tracking plug into SyncObject through the overridden
 * key, status, history and change-ID accessors.
 */
public class View3d extends SyncObject implements Serializable {

	/**
	 * The copy constructor does not copy this flag, so a copy starts clean even when its source is
	 * dirty.
	 */
	private boolean m_bIsDirty = false;

	/**
	 * None of these three IDs is checked by isContentEqual, so two views that differ only in them
	 * still count as the same content.
	 */
	protected int m_nViewID, m_nHistoryID, m_nImageID;
	/**
	 * Status starts at 1 while every other number starts at 0, so a freshly built view already
	 * differs from a zeroed one in status. The three update fields, like the IDs above, are
	 * ignored by isContentEqual.
	 */
	protected int m_nStatus = 1, m_nUpdatedBy, m_nUpdatedDate, m_nUpdatedTime;
	protected String m_strViewName;
	protected int m_nViewType, m_nViewWindow, m_nViewLevel;
	/**
	 * The center and base values are compared with != in both equality methods, so a NaN in any of
	 * them makes a view unequal even to itself, while 0.0 and -0.0 count as equal.
	 */
	protected double m_dCenterX, m_dCenterY, m_dCenterZ;
	protected double m_dBaseXX, m_dBaseXY, m_dBaseXZ, m_dBaseYX, m_dBaseYY,
			m_dBaseYZ, m_dBaseZX, m_dBaseZY, m_dBaseZZ;
	/**
	 * These slice indices are plain ints with no range check here; any value is stored and marked
	 * dirty.
	 */
	protected int m_nSliceX, m_nSliceY, m_nSliceZ;
	protected double m_dViewGamma;
	/**
	 * Of these five IDs, only the group ID counts in isContentEqual. The parent ID and the three
	 * change IDs matter only to isEqual.
	 */
	protected int m_nParentID, m_nGroupID, m_nLocalChangeID, m_nMasterChangeID,
			m_nOriginalLocalID;

	public static final short LEN_ViewName = 200;

	public View3d() {
	}

	/**
	 * Copies every stored field from other and gives the name a new String, so the copy owns its
	 * own name object, and a null name stays null. It throws NullPointerException when other is
	 * null.
	 */
	public View3d(final View3d other) {
		m_nViewID = other.m_nViewID;
		m_nHistoryID = other.m_nHistoryID;
		m_nImageID = other.m_nImageID;
		m_nStatus = other.m_nStatus;
		m_nUpdatedBy = other.m_nUpdatedBy;
		m_nUpdatedDate = other.m_nUpdatedDate;
		m_nUpdatedTime = other.m_nUpdatedTime;
		if (other.m_strViewName != null) {
			m_strViewName = new String(other.m_strViewName);
		}
		m_nViewType = other.m_nViewType;
		m_nViewWindow = other.m_nViewWindow;
		m_nViewLevel = other.m_nViewLevel;
		m_dCenterX = other.m_dCenterX;
		m_dCenterY = other.m_dCenterY;
		m_dCenterZ = other.m_dCenterZ;
		m_dBaseXX = other.m_dBaseXX;
		m_dBaseXY = other.m_dBaseXY;
		m_dBaseXZ = other.m_dBaseXZ;
		m_dBaseYX = other.m_dBaseYX;
		m_dBaseYY = other.m_dBaseYY;
		m_dBaseYZ = other.m_dBaseYZ;
		m_dBaseZX = other.m_dBaseZX;
		m_dBaseZY = other.m_dBaseZY;
		m_dBaseZZ = other.m_dBaseZZ;
		m_nSliceX = other.m_nSliceX;
		m_nSliceY = other.m_nSliceY;
		m_nSliceZ = other.m_nSliceZ;
		m_dViewGamma = other.m_dViewGamma;
		m_nParentID = other.m_nParentID;
		m_nGroupID = other.m_nGroupID;
		m_nLocalChangeID = other.m_nLocalChangeID;
		m_nMasterChangeID = other.m_nMasterChangeID;
		m_nOriginalLocalID = other.m_nOriginalLocalID;
	}

	@Override
	public boolean isContentEqual(final SyncObject other) {
		if (!(other instanceof View3d))
			return false;
		final View3d otherSt = (View3d) other;

		if (otherSt.m_nStatus != m_nStatus)
			return false;
		// Returns false when exactly one of the two names is null. Combined with the next check,
		// two null names count as equal, and two non-null names must match by equals.
		if ((otherSt.m_strViewName != null && m_strViewName == null)
				|| (otherSt.m_strViewName == null && m_strViewName != null)) {
			return false;
		}
		if (otherSt.m_strViewName != null
				&& !otherSt.m_strViewName.equals(m_strViewName)) {
			return false;
		}

		if (otherSt.m_nViewType != m_nViewType)
			return false;
		if (otherSt.m_nViewWindow != m_nViewWindow)
			return false;
		if (otherSt.m_nViewLevel != m_nViewLevel)
			return false;
		if (otherSt.m_dCenterX != m_dCenterX)
			return false;
		if (otherSt.m_dCenterY != m_dCenterY)
			return false;
		if (otherSt.m_dCenterZ != m_dCenterZ)
			return false;
		if (otherSt.m_dBaseXX != m_dBaseXX)
			return false;
		if (otherSt.m_dBaseXY != m_dBaseXY)
			return false;
		if (otherSt.m_dBaseXZ != m_dBaseXZ)
			return false;
		if (otherSt.m_dBaseYX != m_dBaseYX)
			return false;
		if (otherSt.m_dBaseYY != m_dBaseYY)
			return false;
		if (otherSt.m_dBaseYZ != m_dBaseYZ)
			return false;
		if (otherSt.m_dBaseZX != m_dBaseZX)
			return false;
		if (otherSt.m_dBaseZY != m_dBaseZY)
			return false;
		if (otherSt.m_dBaseZZ != m_dBaseZZ)
			return false;
		if (otherSt.m_nSliceX != m_nSliceX)
			return false;
		if (otherSt.m_nSliceY != m_nSliceY)
			return false;
		if (otherSt.m_nSliceZ != m_nSliceZ)
			return false;
		if (otherSt.m_dViewGamma != m_dViewGamma)
			return false;
		// The group ID is the only one of the trailing IDs that content equality uses.
		if (otherSt.m_nGroupID != m_nGroupID)
			return false;
		return true;
	}

	/**
	 * Checks all 32 stored fields in IDX_ order, but not the dirty flag. Unlike isContentEqual, it
	 * takes a View3d directly and throws NullPointerException when other is null.
	 */
	public boolean isEqual(final View3d other) {
		if (other.m_nViewID != m_nViewID)
			return false;
		if (other.m_nHistoryID != m_nHistoryID)
			return false;
		if (other.m_nImageID != m_nImageID)
			return false;
		if (other.m_nStatus != m_nStatus)
			return false;
		if (other.m_nUpdatedBy != m_nUpdatedBy)
			return false;
		if (other.m_nUpdatedDate != m_nUpdatedDate)
			return false;
		if (other.m_nUpdatedTime != m_nUpdatedTime)
			return false;
		if ((other.m_strViewName != null && m_strViewName == null)
				|| (other.m_strViewName == null && m_strViewName != null)) {
			return false;
		}
		if (other.m_strViewName != null
				&& !other.m_strViewName.equals(m_strViewName)) {
			return false;
		}

		if (other.m_nViewType != m_nViewType)
			return false;
		if (other.m_nViewWindow != m_nViewWindow)
			return false;
		if (other.m_nViewLevel != m_nViewLevel)
			return false;
		if (other.m_dCenterX != m_dCenterX)
			return false;
		if (other.m_dCenterY != m_dCenterY)
			return false;
		if (other.m_dCenterZ != m_dCenterZ)
			return false;
		if (other.m_dBaseXX != m_dBaseXX)
			return false;
		if (other.m_dBaseXY != m_dBaseXY)
			return false;
		if (other.m_dBaseXZ != m_dBaseXZ)
			return false;
		if (other.m_dBaseYX != m_dBaseYX)
			return false;
		if (other.m_dBaseYY != m_dBaseYY)
			return false;
		if (other.m_dBaseYZ != m_dBaseYZ)
			return false;
		if (other.m_dBaseZX != m_dBaseZX)
			return false;
		if (other.m_dBaseZY != m_dBaseZY)
			return false;
		if (other.m_dBaseZZ != m_dBaseZZ)
			return false;
		if (other.m_nSliceX != m_nSliceX)
			return false;
		if (other.m_nSliceY != m_nSliceY)
			return false;
		if (other.m_nSliceZ != m_nSliceZ)
			return false;
		if (other.m_dViewGamma != m_dViewGamma)
			return false;
		if (other.m_nParentID != m_nParentID)
			return false;
		if (other.m_nGroupID != m_nGroupID)
			return false;
		if (other.m_nLocalChangeID != m_nLocalChangeID)
			return false;
		if (other.m_nMasterChangeID != m_nMasterChangeID)
			return false;
		if (other.m_nOriginalLocalID != m_nOriginalLocalID)
			return false;
		return true;
	}

	/**
	 * Check if the object is changed.
	 */
	@Override
	public boolean isDirty() {
		// Raised by every setter except setOriginalLocalID and setPrimaryKey, even when the new
		// value equals the old one.
		return m_bIsDirty;
	}

	/**
	 * Reset the changed-flag
	 */
	@Override
	public void setClean() {
		// Only this method lowers the flag; no setter ever clears it.
		m_bIsDirty = false;
	}

	public int getViewID() {
		return m_nViewID;
	}

	public void setViewID(final int nViewID) {
		m_nViewID = nViewID;
		// Setting the same ID again still marks the record dirty, because no setter compares the
		// old value before writing.
		m_bIsDirty = true;
	}

	@Override
	public int getHistoryID() {
		return m_nHistoryID;
	}

	@Override
	public void setHistoryID(final int nHistoryID) {
		// The history ID is checked by isEqual but not by isContentEqual, so changing it dirties
		// the record without changing its content.
		m_nHistoryID = nHistoryID;
		m_bIsDirty = true;
	}

	public int getImageID() {
		return m_nImageID;
	}

	public void setImageID(final int nImageID) {
		m_nImageID = nImageID;
		m_bIsDirty = true;
	}

	@Override
	public int getStatus() {
		return m_nStatus;
	}

	@Override
	public void setStatus(final int nStatus) {
		m_nStatus = nStatus;
		m_bIsDirty = true;
	}

	public int getUpdatedBy() {
		return m_nUpdatedBy;
	}

	public void setUpdatedBy(final int nUpdatedBy) {
		m_nUpdatedBy = nUpdatedBy;
		m_bIsDirty = true;
	}

	public int getUpdatedDate() {
		return m_nUpdatedDate;
	}

	public void setUpdatedDate(final int nUpdatedDate) {
		m_nUpdatedDate = nUpdatedDate;
		m_bIsDirty = true;
	}

	public int getUpdatedTime() {
		return m_nUpdatedTime;
	}

	public void setUpdatedTime(final int nUpdatedTime) {
		m_nUpdatedTime = nUpdatedTime;
		m_bIsDirty = true;
	}

	public String getViewName() {
		return m_strViewName;
	}

	public void setViewName(final String strViewName) {
		// Stores the caller's String reference as given, with no null or length check, whereas the
		// copy constructor makes a new String.
		m_strViewName = strViewName;
		m_bIsDirty = true;
	}

	public int getViewType() {
		return m_nViewType;
	}

	public void setViewType(final int nViewType) {
		m_nViewType = nViewType;
		m_bIsDirty = true;
	}

	public int getViewWindow() {
		return m_nViewWindow;
	}

	public void setViewWindow(final int nViewWindow) {
		m_nViewWindow = nViewWindow;
		m_bIsDirty = true;
	}

	public int getViewLevel() {
		return m_nViewLevel;
	}

	public void setViewLevel(final int nViewLevel) {
		m_nViewLevel = nViewLevel;
		m_bIsDirty = true;
	}

	public double getCenterX() {
		return m_dCenterX;
	}

	public void setCenterX(final double dCenterX) {
		m_dCenterX = dCenterX;
		m_bIsDirty = true;
	}

	public double getCenterY() {
		return m_dCenterY;
	}

	public void setCenterY(final double dCenterY) {
		m_dCenterY = dCenterY;
		m_bIsDirty = true;
	}

	public double getCenterZ() {
		return m_dCenterZ;
	}

	public void setCenterZ(final double dCenterZ) {
		m_dCenterZ = dCenterZ;
		m_bIsDirty = true;
	}

	public double getBaseXX() {
		return m_dBaseXX;
	}

	public void setBaseXX(final double dBaseXX) {
		m_dBaseXX = dBaseXX;
		m_bIsDirty = true;
	}

	public double getBaseXY() {
		return m_dBaseXY;
	}

	public void setBaseXY(final double dBaseXY) {
		m_dBaseXY = dBaseXY;
		m_bIsDirty = true;
	}

	public double getBaseXZ() {
		return m_dBaseXZ;
	}

	public void setBaseXZ(final double dBaseXZ) {
		m_dBaseXZ = dBaseXZ;
		m_bIsDirty = true;
	}

	public double getBaseYX() {
		return m_dBaseYX;
	}

	public void setBaseYX(final double dBaseYX) {
		m_dBaseYX = dBaseYX;
		m_bIsDirty = true;
	}

	public double getBaseYY() {
		return m_dBaseYY;
	}

	public void setBaseYY(final double dBaseYY) {
		m_dBaseYY = dBaseYY;
		m_bIsDirty = true;
	}

	public double getBaseYZ() {
		return m_dBaseYZ;
	}

	public void setBaseYZ(final double dBaseYZ) {
		m_dBaseYZ = dBaseYZ;
		m_bIsDirty = true;
	}

	public double getBaseZX() {
		return m_dBaseZX;
	}

	public void setBaseZX(final double dBaseZX) {
		m_dBaseZX = dBaseZX;
		m_bIsDirty = true;
	}

	public double getBaseZY() {
		return m_dBaseZY;
	}

	public void setBaseZY(final double dBaseZY) {
		m_dBaseZY = dBaseZY;
		m_bIsDirty = true;
	}

	public double getBaseZZ() {
		return m_dBaseZZ;
	}

	public void setBaseZZ(final double dBaseZZ) {
		m_dBaseZZ = dBaseZZ;
		m_bIsDirty = true;
	}

	public int getSliceX() {
		return m_nSliceX;
	}

	public void setSliceX(final int nSliceX) {
		m_nSliceX = nSliceX;
		m_bIsDirty = true;
	}

	public int getSliceY() {
		return m_nSliceY;
	}

	public void setSliceY(final int nSliceY) {
		m_nSliceY = nSliceY;
		m_bIsDirty = true;
	}

	public int getSliceZ() {
		return m_nSliceZ;
	}

	public void setSliceZ(final int nSliceZ) {
		m_nSliceZ = nSliceZ;
		m_bIsDirty = true;
	}

	public double getViewGamma() {
		return m_dViewGamma;
	}

	public void setViewGamma(final double dViewGamma) {
		// Gamma is taken as given, including zero, negative or NaN values; the NaN note on the
		// center and base fields applies here too.
		m_dViewGamma = dViewGamma;
		m_bIsDirty = true;
	}

	public int getParentID() {
		return m_nParentID;
	}

	public void setParentID(final int nParentID) {
		m_nParentID = nParentID;
		m_bIsDirty = true;
	}

	public int getGroupID() {
		return m_nGroupID;
	}

	public void setGroupID(final int nGroupID) {
		m_nGroupID = nGroupID;
		m_bIsDirty = true;
	}

	@Override
	public int getLocalChangeID() {
		return m_nLocalChangeID;
	}

	@Override
	public void setLocalChangeID(final int nLocalChangeID) {
		m_nLocalChangeID = nLocalChangeID;
		// The change-ID setters mark the record dirty like any other field, so the dirty flag also
		// reports these bookkeeping updates.
		m_bIsDirty = true;
	}

	@Override
	public int getMasterChangeID() {
		return m_nMasterChangeID;
	}

	@Override
	public void setMasterChangeID(final int nMasterChangeID) {
		m_nMasterChangeID = nMasterChangeID;
		m_bIsDirty = true;
	}

	@Override
	public int getOriginalLocalID() {
		return m_nOriginalLocalID;
	}

	@Override
	public void setOriginalLocalID(final int id) {
		// This is the only field setter that leaves the dirty flag alone, so updating the original
		// local ID never makes the record dirty.
		m_nOriginalLocalID = id;
	}

	@Override
	public int getPrimaryKey() {
		// The primary key is the view ID, so this returns the same value as getViewID.
		return m_nViewID;
	}

	@Override
	public void setPrimaryKey(final int id) {
		// Writes the same field as setViewID but does not raise the dirty flag, so a key assigned
		// through this path does not by itself make isDirty true.
		m_nViewID = id;
	}

	// field indices
	public static final short IDX_ViewID = 0;
	/**
	 * Each index is the previous one plus one, so adding a field in the middle shifts every later
	 * index and NUM_FIELDS.
	 */
	public static final short IDX_HistoryID = IDX_ViewID + 1;
	public static final short IDX_ImageID = IDX_HistoryID + 1;
	public static final short IDX_Status = IDX_ImageID + 1;
	public static final short IDX_UpdatedBy = IDX_Status + 1;
	public static final short IDX_UpdatedDate = IDX_UpdatedBy + 1;
	public static final short IDX_UpdatedTime = IDX_UpdatedDate + 1;
	public static final short IDX_ViewName = IDX_UpdatedTime + 1;
	public static final short IDX_ViewType = IDX_ViewName + 1;
	public static final short IDX_ViewWindow = IDX_ViewType + 1;
	public static final short IDX_ViewLevel = IDX_ViewWindow + 1;
	public static final short IDX_CenterX = IDX_ViewLevel + 1;
	public static final short IDX_CenterY = IDX_CenterX + 1;
	public static final short IDX_CenterZ = IDX_CenterY + 1;
	public static final short IDX_BaseXX = IDX_CenterZ + 1;
	public static final short IDX_BaseXY = IDX_BaseXX + 1;
	public static final short IDX_BaseXZ = IDX_BaseXY + 1;
	public static final short IDX_BaseYX = IDX_BaseXZ + 1;
	public static final short IDX_BaseYY = IDX_BaseYX + 1;
	public static final short IDX_BaseYZ = IDX_BaseYY + 1;
	public static final short IDX_BaseZX = IDX_BaseYZ + 1;
	public static final short IDX_BaseZY = IDX_BaseZX + 1;
	public static final short IDX_BaseZZ = IDX_BaseZY + 1;
	public static final short IDX_SliceX = IDX_BaseZZ + 1;
	public static final short IDX_SliceY = IDX_SliceX + 1;
	public static final short IDX_SliceZ = IDX_SliceY + 1;
	public static final short IDX_ViewGamma = IDX_SliceZ + 1;
	public static final short IDX_ParentID = IDX_ViewGamma + 1;
	public static final short IDX_GroupID = IDX_ParentID + 1;
	public static final short IDX_LocalChangeID = IDX_GroupID + 1;
	public static final short IDX_MasterChangeID = IDX_LocalChangeID + 1;
	public static final short IDX_OriginalLocalID = IDX_MasterChangeID + 1;
	/**
	 * Following the chain from IDX_ViewID = 0 up to IDX_OriginalLocalID = 31 gives 32 fields, one
	 * per stored field besides the dirty flag.
	 */
	public final static short NUM_FIELDS = IDX_OriginalLocalID + 1;

}
