/*
 * Holds view settings as a map from integer attribute ids to Double values. Render mode (id 53)
 * and slice mode (id 62) are stored as enum ordinals and read back through fromIndex. Comparison
 * and merge methods read the other instance's map directly. The two id arrays select what is
 * cleared in bulk and what counts for rendering equality.
 */
package torrotor.ui;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/** Class to hold various view options for a SliceViewData object
 *
 * Thickness, Subsampling, Render Modes, etc... are stored
 * with their double value or with an enumeration value
 *
 * NB: when using enumerations, use the ordinal() method when
 * setting the integer value */
public class SliceViewOptions {

	/**
	 * These are the ids that clearViewAttribs removes, and RENDERING_SLICEVIEWOPTS is the subset
	 * that renderingIsEqual compares.
	 */
	public static final int[] SLICEVIEWOPTS = { 45,46,48,49,51,52,53,62 };
	public static final int[] RENDERING_SLICEVIEWOPTS = { 48,49,51,52,53 };
	protected HashMap<Integer,Double> m_viewAttribs;

	public SliceViewOptions() {
		super();
		m_viewAttribs = new HashMap<Integer,Double>();
	}

	@Override
	public SliceViewOptions clone() {
		SliceViewOptions opt = new SliceViewOptions();
		// HashMap.clone copies the map and shares the immutable Double values, so later puts on
		// either copy leave the other unchanged.
		opt.m_viewAttribs = (HashMap<Integer,Double>)m_viewAttribs.clone();
		return opt;
	}

	/**
	 * Reports the other instance's non-null entries that are missing here or differ from this
	 * instance's value. Keys present only here are ignored, so the result is not symmetric. A null
	 * argument yields an empty map.
	 */
	public HashMap<Integer,Double> getAttribsDifferentFromThis(SliceViewOptions optsToCompare) {
		HashMap<Integer,Double> diffList = new HashMap<Integer,Double>();
		if(optsToCompare==null) return diffList;
		HashMap<Integer,Double> compList = optsToCompare.m_viewAttribs;
		for ( Map.Entry<Integer,Double> entry : compList.entrySet() ) {
			Integer key = entry.getKey();
			Double value = entry.getValue();
			if(value!=null) {
				Double compValue = m_viewAttribs.get(key);
				if(compValue!=null) {
					if(!value.equals(compValue)) {
						diffList.put(key, value);
					}
				} else {
					diffList.put(key,  value);
				}
			}
		}
		return diffList;
	}

	public void setRenderMode(RenderMode mode) {
		setViewAttrib(53,mode.ordinal());
	}
	public void setRenderMode(int rendMode) {
		setViewAttrib(53,rendMode);
	}
	
	/**
	 * A missing attribute gives REND_NOREND, and a stored fractional value is truncated to an
	 * index.
	 */
	public RenderMode getRenderMode() {
		Double val = getViewAttrib(53);
		if(val!=null) {
			int mode = val.intValue();
			return(RenderMode.fromIndex(mode));
		}
		return RenderMode.REND_NOREND;
	}

	public void setSliceMode(SliceMode sliceMode) {
		setViewAttrib(62,sliceMode.ordinal());
	}
	
	public void setSliceMode(int sliceMode) {
		setViewAttrib(62,sliceMode);
	}

	public SliceMode getSliceMode() {
		Double val = getViewAttrib(62);
		if(val!=null) {
			int mode = val.intValue();
			return(SliceMode.fromIndex(mode));
		}
		return SliceMode.SLICE_NORMAL;
	}

	public void setViewAttrib(int attrib,double val) {
		m_viewAttribs.put(new Integer(attrib), val);
	}

	/**
	 * Returns null when the id was never set or has been cleared.
	 */
	public Double getViewAttrib(int attrib) {
		if(m_viewAttribs.containsKey(new Integer(attrib))) {
			return m_viewAttribs.get(new Integer(attrib));
		} else {
			return null;
		}
	}

	public boolean isRendModeOn(RenderMode mode) {
		RenderMode currentMode = getRenderMode();
		if(currentMode==mode) return true;
		return false;
	}

	/**
	 * Objects.equals counts an id that is missing on both sides as equal. optsToCompare must not
	 * be null.
	 */
	public boolean renderingIsEqual(SliceViewOptions optsToCompare) {
		for(int attribId: RENDERING_SLICEVIEWOPTS) {
			if(!Objects.equals(getViewAttrib(attribId), optsToCompare.getViewAttrib(attribId)))
				return false;
		}
		return true;
	}

	/**
	 * Only the ids in SLICEVIEWOPTS are removed, and any other ids stay set.
	 */
	public void clearViewAttribs() {
		for(int attribId: SLICEVIEWOPTS) {
			clear(attribId);
		}
	}

	public boolean hasAttribs() {
		return !m_viewAttribs.isEmpty();
	}
	
	public void clear(int attribId) {
		m_viewAttribs.remove(new Integer(attribId));
	}

	public void clear() {
		m_viewAttribs.clear();
	}

	public String toString() {
		String str = "SliceViewOptions:";
		for (Map.Entry<Integer,Double> entry : m_viewAttribs.entrySet()) {
			Integer key = entry.getKey();
			Double value = entry.getValue();
			str += "["+key+"="+value+"],";
		}
		return str;
	}

	/**
	 * True when every attribute of opts matches one here, even if this instance holds extra ones:
	 * {53:1, 45:2} against {53:1} is equal. A null argument also counts as equal.
	 */
	public boolean isEqual(SliceViewOptions opts) {
		HashMap<Integer,Double> diff = getAttribsDifferentFromThis(opts);
		if(diff.isEmpty()) return true;
		else return false;
	}

	/**
	 * Copies each non-null entry of opts that is missing or different here. Entries present only
	 * here are kept, so this merges rather than replaces. opts must not be null.
	 */
	public void setViewOptions(SliceViewOptions opts) {
		HashMap<Integer,Double> diffList = new HashMap<Integer,Double>();
		HashMap<Integer,Double> compList = opts.m_viewAttribs;
		for ( Map.Entry<Integer,Double> entry : compList.entrySet() ) {
			Integer key = entry.getKey();
			Double value = entry.getValue();
			if(value!=null) {
				Double compValue = m_viewAttribs.get(key);
				if(compValue!=null) {
					if(!value.equals(compValue)) {
						diffList.put(key, value);
					}
				} else {
					diffList.put(key,  value);
				}
			}
		}
		for ( Map.Entry<Integer,Double> entry : diffList.entrySet() ) {
			Integer key = entry.getKey();
			Double value = entry.getValue();
			m_viewAttribs.put(key, value);
		}
	}
}
