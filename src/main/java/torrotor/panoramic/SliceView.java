/*
 * Holds the state of one slice panel: current slice, thickness, distance, highlighted slice and
 * grid layout, plus a SliceViewOptionsGroup that receives rendering, slice-mode and sub-view
 * settings. Most setters just store a value or forward it to the options group; setDistance and
 * setHighlightedSlice report whether the value changed.
 */
package torrotor.panoramic;

import java.util.ArrayList;

import torrotor.ui.SliceViewOptionsGroup;

public class SliceView {
	
	/**
	 * Set once in the constructor and reused when clearSliceViewOptions builds a fresh options
	 * group.
	 */
	String  m_ModuleKey;
	
	
	double m_Thickness = 0.3;
	
	double m_Slice;
	
	double m_Distance = 2.0;
	
	/**
	 * Starts at -1 until setHighlightedSlice stores another value.
	 */
	int m_HighlightedSlice = -1;

	/**
	 * The constructor starts the grid as one panel in one row with focus on panel 0.
	 */
	int m_GridPanelCnt;
	int m_GridRowCnt;
	int m_GridFocus;
	
	protected SliceViewOptionsGroup m_SliceViewOptGrp;
	
	public SliceView(String uiKey) {
		m_ModuleKey = uiKey;
		m_SliceViewOptGrp = new SliceViewOptionsGroup(uiKey);
		
		m_GridPanelCnt = 1;
		m_GridRowCnt = 1;
		m_GridFocus = 0;
	}
	
	public String getModuleKey(){
		return m_ModuleKey;
	}
	
	/**
	 * A null group is ignored and the current group is kept.
	 */
	public void setSliceViewOptionsGroup(SliceViewOptionsGroup sliceViewOG) {
		if(sliceViewOG != null)
			m_SliceViewOptGrp = sliceViewOG;
	}
	
	/**
	 * Replaces the group with a new one for the same module key, dropping every option set so far.
	 */
	public void clearSliceViewOptions() {
		m_SliceViewOptGrp = new SliceViewOptionsGroup(m_ModuleKey);
	}
	
	public SliceViewOptionsGroup getSliceViewOptionsGroup() {
		return m_SliceViewOptGrp;
	}
	
	public void setSlice(double slice) {
		m_Slice = slice;
	}
	public double getSlice() {
		return m_Slice;
	}

	/**
	 * Returns true only when the value differs by exact double comparison, e.g. 2.0 then 2.0 gives
	 * false, so callers can skip redundant updates.
	 */
	public boolean setDistance(double distance) {
		if(m_Distance != distance) {
			m_Distance = distance;
			return true;
		}
		return false;
	}	
	
	public double getDistance() {
		return m_Distance;
	}
	
	public boolean setHighlightedSlice(int slice) {
		if(m_HighlightedSlice != slice) {
			m_HighlightedSlice = slice;
			return true;
		}
		return false;
	}
	
	public int getHighlightedSlice() {
		return m_HighlightedSlice;
	}
	
	public void setThickness(double thickness) {
		m_Thickness = thickness;
		
		// The group's image options are cleared with code 45 before the new thickness is stored,
		// so both the field and the group hold the new value.
		m_SliceViewOptGrp.clearSliceImageOptions(45);
		m_SliceViewOptGrp.setThickness(thickness);
	}
	
	public double getThickness() {
		return m_Thickness;
	}

	public void setSubThickness(int id, double value) {
		m_SliceViewOptGrp.setSubThickness(id, value);
	}

	public void setRendMode(ArrayList<Integer> affectIDs, int mode) {
		// The same mode is applied to each listed sub-view id; an empty list changes nothing.
		for(Integer i: affectIDs) 
			m_SliceViewOptGrp.setSubRendMode(i, mode);
	}

	public void setSubRendMode(int id, int mode) {
		m_SliceViewOptGrp.setSubRendMode(id, mode);
	}

	public void setSliceMode(ArrayList<Integer> affectIDs, int mode) {
		for(Integer i: affectIDs) 
			m_SliceViewOptGrp.setSubSliceMode(i, mode);
	}
	
	public void setSubSliceMode(int id, int mode) {
		m_SliceViewOptGrp.setSubSliceMode(id, mode);
	}
	
	public void adjustSubRend(ArrayList<Integer> affectIDs, int id, double value) {
		// For each sub-view in affectIDs, the attribute id is set to value.
		for(Integer i: affectIDs) 
			m_SliceViewOptGrp.adjustSubRend(i,id, value);
	}

	public void setPanoramicAutofocus(boolean on) {
		m_SliceViewOptGrp.setPanoramicAutofocus(on);
	}

	public void setStoredSubViewValue(int id, int attribID, double value) {
		m_SliceViewOptGrp.setStoredSubViewValue(id, attribID, value);
	}

	
	// copies grid layout, thickness and distance from another view
	public void copyViewState(SliceView sv) {
		// The options group, the current slice and the highlighted slice are left as they are.
		m_GridPanelCnt = sv.getGridPanelCnt();
		m_GridRowCnt = sv.getGridRowCnt();
		m_GridFocus = sv.getGridFocus();
		
		m_Thickness = sv.getThickness();
		m_Distance = sv.getDistance();
	}

	public int getGridPanelCnt() {
		return m_GridPanelCnt;
	}
	
	public void setGridPanelCnt(int panelCnt) {
		m_GridPanelCnt = panelCnt;
	}
	
	public int getGridRowCnt() {
		return m_GridRowCnt;
	}
	public void setGridRowCnt(int rowCnt) {
		m_GridRowCnt= rowCnt;
	}
	
	public int getGridFocus() {
		return m_GridFocus;
	}
	
	public void setGridFocus(int focus) {
		m_GridFocus = focus;
	}

	
}
