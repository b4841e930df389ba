/*
 * Keeps one SliceViewOptions for common use plus optional per-position SliceViewOptions keyed by
 * an integer id. Per-position setters fetch the entry for an id, create it if absent, set one
 * attribute and store it back. Common setters touch only the shared object. Changing the common
 * autofocus mode also strips the bulk-cleared ids from every per-position entry. When m_Debug is
 * set, changes log the whole group.
 */
package torrotor.ui;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import ralradex.tools.RxLogWriter;

/**
 * Class to store options that CAN BE shared between SliceViewData objects
 * for example thickness, subsampling, mip mode
 *
 * Besides the "common" SliceViewOptions object, optional SliceViewOptions
 * objects can be stored per position number
 */
public class SliceViewOptionsGroup {

	String				m_ModuleKey;
	protected HashMap<Integer,SliceViewOptions>	m_ViewOpts;				// optional SliceViewOptions objects, associated to a position number
	protected SliceViewOptions 		m_CommonViewOpts;
	boolean m_Debug = false;

	public SliceViewOptionsGroup(String moduleKey) {
		super();
		m_ModuleKey = moduleKey;
		m_ViewOpts = new HashMap<Integer,SliceViewOptions>();
		m_CommonViewOpts = new SliceViewOptions();
	}
	
	/**
	 * Removes the attribute from every per-position entry and leaves the common options alone.
	 */
	public void clearSliceImageOptions(int attribId) {
		for(SliceViewOptions opts : m_ViewOpts.values())
			if(opts!=null) opts.clear(attribId);
		if(m_Debug) RxLogWriter.LOG.debug("clearSliceImageOptions attribId:"+attribId+"\n"+toString());
	}
	
	/**
	 * Clearing afterwards removes each per-position slice mode and the other SLICEVIEWOPTS ids, so
	 * only the common slice mode stays set.
	 */
	public void setPanoramicAutofocus(boolean on) {
		m_CommonViewOpts.setSliceMode(on ? SliceMode.SLICE_AUTOFOCUS : SliceMode.SLICE_NORMAL);
		clearSubSliceViewOptions();
	}
	
	public void setSubPanoramicAutofocus(int id,boolean on) {
		setSubSliceMode(id,on ? SliceMode.SLICE_AUTOFOCUS.ordinal() : SliceMode.SLICE_NORMAL.ordinal());
	}
	
	public boolean getPanoramicAutofocus() {
		return(m_CommonViewOpts.getSliceMode()==SliceMode.SLICE_AUTOFOCUS);
	}

	/**
	 * The put registers a newly created entry, and for an existing entry it stores the same object
	 * again.
	 */
	public void setSubRendMode(int id,int mode) {
		Integer Id = new Integer(id);
		SliceViewOptions opts = m_ViewOpts.get(Id);
		if(opts==null)opts = new SliceViewOptions();
		opts.setRenderMode(mode);
		m_ViewOpts.put(Id,opts);
		if(m_Debug) RxLogWriter.LOG.error("setSubRendMode "+toString());
	}
	
	public void setSubSliceMode(int id,int mode) {
		Integer Id = new Integer(id);
		SliceViewOptions opts = m_ViewOpts.get(Id);
		if(opts==null)opts = new SliceViewOptions();
		opts.setSliceMode(mode);
		m_ViewOpts.put(Id,opts);
		if(m_Debug) RxLogWriter.LOG.error("setSubSliceMode "+toString());
	}
	
	private void clearSubSliceViewOptions() {
		for(SliceViewOptions opts : m_ViewOpts.values())
			if(opts!=null) opts.clearViewAttribs();
	}

	public void setThickness(double value) {

		// Writes the attribute id that setSubThickness writes per position.
		m_CommonViewOpts.setViewAttrib(45,value);
	}

	public void setSubThickness(int id,double value) {
		Integer Id = new Integer(id);
		SliceViewOptions opts = m_ViewOpts.get(Id);
		if(opts==null) {
			opts = new SliceViewOptions();
		}
		opts.setViewAttrib(45,value);
		m_ViewOpts.put(Id,opts);
		if(m_Debug) RxLogWriter.LOG.error("setSubThickness "+toString());
	}

	public void setStoredSubViewValue(int id,int attribId,double value) {
		Integer Id = new Integer(id);
		SliceViewOptions opts = m_ViewOpts.get(Id);
		if(opts==null)opts = new SliceViewOptions();
		opts.setViewAttrib(attribId, value);
		m_ViewOpts.put(Id,opts);
		if(m_Debug) RxLogWriter.LOG.error("setStoredSubViewValue "+toString());
	}
	
	/**
	 * This never creates an entry, and it skips entries that hold no attributes. When no entry
	 * exists, the put maps id to null, which the null checks in this class's loops skip.
	 */
	public void adjustSubRend(int id,int attribId,double value) {
		SliceViewOptions opts = m_ViewOpts.get(id);
		if(opts!=null) {
			if(opts.hasAttribs()) {	// only adjust options that already hold attributes
				opts.setViewAttrib(attribId, value);
			}
		}
		m_ViewOpts.put(id,opts);
		if(m_Debug) RxLogWriter.LOG.error("adjustSubRend "+toString());
	}

	/**
	 * Returns the stored object itself, so changes to it change the group. Returns null when the
	 * position has no entry.
	 */
	public SliceViewOptions getSubSliceViewOptions(int id) {
		SliceViewOptions opts = m_ViewOpts.get(new Integer(id));
		if(m_Debug) RxLogWriter.LOG.error("SliceViewOptionsGroup:getSubSliceViewOptions id "+id+" "+
				(opts==null ? "opts is NULL" : opts.toString()) + "\n" + toString());
		return opts;
	}

	/**
	 * Changes made through the returned object act on the group's common options directly.
	 */
	public SliceViewOptions getSliceViewOptions() {
		return m_CommonViewOpts;
	}

	public HashMap<Integer,Double> getAttribsDifferentFromCommon(int id) {
		SliceViewOptions opts = m_ViewOpts.get(id);
		// Lists the position's attributes that are missing from or differ from the common options.
		// A position with no entry yields an empty map.
		return(m_CommonViewOpts.getAttribsDifferentFromThis(opts));
	}
	
	public String toString() {
		// Lists the common options first, then each non-null position entry in HashMap order.
		String str = "SliceViewOptionsGroup of module "+m_ModuleKey+"\n"+
			"Common opts "+m_CommonViewOpts.toString()+"\n";
		Set<Integer> keys = m_ViewOpts.keySet();
		Iterator<Integer> it = keys.iterator();
		while(it.hasNext()) {
			Integer id = it.next();
			SliceViewOptions opts = m_ViewOpts.get(id);
			if(opts!=null) {
				str+="position "+id+"\n"+
					opts.toString();
			}
		}
		return str;
	}
}
