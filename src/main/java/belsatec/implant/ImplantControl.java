package belsatec.implant;

import javax.swing.event.EventListenerList;
import javax.vecmath.Point2d;

import ralradex.tools.RxLogWriter;

import sellemex.types.CImplant;
import sellemex.types.CImplantLib;
import sellemex.types.CSleeve;
import sellemex.types.CSleeveLib;
import sellemex.types.CSurfaceOverlay;
import sellemex.typesg.Abutment;
import sellemex.typesg.Implant;

/**
 *
 * This class is responsible for initiating and updating Implant actions.
 * It has a Model (is a ModelChangeNotifier), which can be changed through
 * that ImplantAction class
 */

public class ImplantControl implements IImplantStateNotifier {

	// listeners to notify if Implant action changes
    protected EventListenerList m_ModelChangeListeners = new EventListenerList();
    /**
     * The implant that all events refer to; it may be null. Type 2 events follow a change of
     * selection or a new registration, and type 1 events follow edits of its data.
     */
    private CImplant m_CurrentImplant;
	
	@Override
	public CImplant getCurrentImplant() {
		return m_CurrentImplant;
	}					
	
	public Abutment getCurrentAbutment() {
		return null;
	}

	@Override
	public CSurfaceOverlay getCurrentSurfaceOverlay() {
		return null;
	}

	@Override
	public int getImplantType() {
		return 1;
	}
	

	/**
	 * Set current implant and fire model change event
	 * @param imp to set as new current implant to this manager
	 */
	public void setCurrentImplant(CImplant imp) {
		// Re-selecting the same instance (compared by identity) fires nothing. Setting null always
		// fires, even when the current implant is already null.
		if (m_CurrentImplant != null && 
				imp != null && 
				m_CurrentImplant == imp)
			return;

		m_CurrentImplant = imp;
		fireModelChangeEvent(2);
	}
	
	/**
	 * Modify the current Implant with settings from the Library 
	 * @param libModel
	 */
	public void matchCurrentImplant(CImplantLib libModel, CSleeveLib sleeveLib, int toothNumber) {
		// Without a current implant nothing changes and no event fires.
		if (m_CurrentImplant != null) {
			Implant impl = 
				m_CurrentImplant.getImplant();
			
			// implant length has changed, adjust apical point
	        // new apical location is on line between occlusal and apical point
	        // with the distance now according to the library length
			double currLen = impl.getImplantLength();
			double libLen = libModel.getLength();
			// The apex is rescaled before setImplantLength overwrites the old length, since the
			// factor uses it. Example: occlusal (0,0), apical (0,10), length 10 to 12 gives factor
			// 1.2 and apex (0,12). A factor above 1 extrapolates past the old apex.
			if (currLen != libLen) {
				Point2d occlu = new Point2d(impl.getOcclusalX(), impl.getOcclusalY());
				Point2d api = new Point2d(impl.getApicalX(), impl.getApicalY());
				Point2d newApi = new Point2d();
				newApi.interpolate(occlu, api, libLen / currLen);
				impl.setApicalX(newApi.x);
				impl.setApicalY(newApi.y);
			}

			// set tooth number from dialog
			if (!m_CurrentImplant.isGenericCrown()) {
				// Skipped for generic crowns, which keep their existing tooth number.
				impl.setToothNumber(toothNumber);
			}
			// and update some data from the library entry
			impl.setManufacturer(libModel.getManufacturer());
			impl.setProductLine(libModel.getProductLine());
			impl.setModel(libModel.getModel());
			impl.setImplantLength(libModel.getLength());
		    impl.setCollarLength(libModel.getCollarLength());
		    impl.setOcclusalDiam(libModel.getDisplayDiameter());
		    impl.setApicalDiam(libModel.getApicalDiameter());
		    impl.setDisplayDiam(libModel.getDisplayDiameter());
		    impl.setColor(libModel.getColor().getRGB());
		    impl.setImplantLibID(libModel.getExternalId());
			// save source for later rebuild
		    impl.setSourceFile(libModel.getSourceFile());
												    
			// A null sleeveLib leaves the sleeve untouched. Otherwise an existing sleeve is
			// refilled in place, and a new one is created only when none is set.
			if(sleeveLib != null){
				if(!m_CurrentImplant.hasSleeve() || m_CurrentImplant.getSleeve() == null){
					CSleeve sleeve = new CSleeve();
					sleeve.setData(sleeveLib.getSleeveLib());
					sleeve.setAttributesFromLibrary(sleeveLib.getAttributes());
					m_CurrentImplant.setSleeve(sleeve);
				}else{
					CSleeve sleeve = m_CurrentImplant.getSleeve();
					sleeve.setData(sleeveLib.getSleeveLib());
					sleeve.setAttributesFromLibrary(sleeveLib.getAttributes());					
				}
			}

			// fire a change event to update the 3-D view (position of sleeve...)
			fireModelChangeEvent(1);
		}
	}

	public void updateCurrentImplant(Implant impl,
									Abutment abutment, 
									CSleeve sleeve) {
		if (m_CurrentImplant != null) {
			Implant implant = 
				m_CurrentImplant.getImplant();
			
			// Abutment and sleeve are replaced as given, null included.
			m_CurrentImplant.setAbutment(abutment);
			m_CurrentImplant.setSleeve(sleeve);
			
			// implant length has changed, adjust apical point
	        // new apical location is on line between occlusal and apical point
	        // with the distance now according to the new length
			double currLen = implant.getImplantLength();
			double newLen = impl.getImplantLength();
			// When the length differs, only the apex is rescaled and the coordinates of impl are
			// ignored. Example: length 10 to 8 with the apex 10 from the occlusal point moves it
			// to 8. When the lengths are equal, all four coordinates are copied from impl.
			if (currLen != newLen) {
				Point2d occlu = new Point2d(implant.getOcclusalX(), implant.getOcclusalY());
				Point2d api = new Point2d(implant.getApicalX(), implant.getApicalY());
				Point2d newApi = new Point2d();
				newApi.interpolate(occlu, api, newLen / currLen);
				implant.setApicalX(newApi.x);
				implant.setApicalY(newApi.y);
			}
			else {
				implant.setOcclusalX(impl.getOcclusalX());
				implant.setOcclusalY(impl.getOcclusalY());
				implant.setApicalX(impl.getApicalX());
				implant.setApicalY(impl.getApicalY());
			}
			// and now update implant data from implant service
			implant.setManufacturer(impl.getManufacturer());
			implant.setProductLine(impl.getProductLine());
			implant.setModel(impl.getModel());
			implant.setName(impl.getName());
			implant.setImplantLength(impl.getImplantLength());
			implant.setCollarLength(impl.getCollarLength());
			implant.setOcclusalDiam(impl.getOcclusalDiam());
			implant.setApicalDiam(impl.getApicalDiam());
			implant.setDisplayDiam(impl.getDisplayDiam());
			implant.setColor(impl.getColor());
			// save source for later rebuild
			implant.setSourceFile(impl.getSourceFile());
			
			fireModelChangeEvent(1);
		}		
	}
	
	/**
	 * Register ModelChangeListener  
	 */
	public void addModelChangeListener(ModelChangeListener mcl) {
		 // now check if this listener is already listed...
		 Object[] listeners = m_ModelChangeListeners.getListenerList();
	   	 // A duplicate is ignored and gets no event. A newly added listener gets a type 2 event
	   	 // synchronously and outside any try, so an exception from it reaches the caller.
	   	 for (int i = 0; i < listeners.length; i++) {
	   		if (listeners[i].equals(mcl)) {
	   			RxLogWriter.LOG.debug("ActionController:addModeChangeListener:already a listener:" + mcl.getClass().getName());
	   			return;
	   		}
		 }
		m_ModelChangeListeners.add(ModelChangeListener.class, mcl);

		// if we add an item, notify it on the current implant
		ModelChangeEvent changeEvent = new ModelChangeEvent(this, 2);
		mcl.modelChangePerformed(changeEvent);					

	}
	
	 public void removeModelChangeListener(
			 ActionStateChangeListener mcl) {
	    m_ModelChangeListeners.remove(ActionStateChangeListener.class, mcl);
	 }

	 public void removeModelChangeListener(ModelChangeListener mcl) {
		    m_ModelChangeListeners.remove(ModelChangeListener.class, mcl);
	 }
		
	 /**
	  * Notify all registered listeners by a method dispatch
	  *
	  */
	 public void fireModelChangeEvent(int type) {
		try {
			// The newest listener is called first. An exception ends delivery to older listeners
			// and is only logged, never passed to the caller.
			ModelChangeEvent changeEvent = new ModelChangeEvent(this, type);

			// Guaranteed to return a non-null array
			Object[] listeners = m_ModelChangeListeners.getListenerList();
			// Process the listeners in reverse order
			for (int i = listeners.length-2; i>=0; i-=2) {
				if (listeners[i] == ModelChangeListener.class) {
					((ModelChangeListener)listeners[i+1]).modelChangePerformed(changeEvent);
				}
			}
		} catch (Throwable e) {
			RxLogWriter.LOG.catching(e);
		}
	 }

}
