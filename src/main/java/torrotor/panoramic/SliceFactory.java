/*
 * Routes requests from UI views to the SliceModel controllers kept in one map keyed by normalized
 * UI key. Every lookup goes through getCorrectController, which normalizes the key with
 * Constant3D.getUIKey and throws when nothing is registered for it. Many operations fan out:
 * panoramic settings go to both the "P" and "C" controllers when present, reslicer keys go to
 * "RS", and a PA or CA slice change is mirrored to the other view. TMJ operations always look up
 * "T" and cast it. Controllers must be added with addSliceController before any call that looks
 * them up.
 */
package torrotor.panoramic;

import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import torrotor.event.SliceChangeListener;
import torrotor.tmj.PA2D;
import torrotor.tmj.SliceModelTMJ;
import torrotor.ui.SliceModelReslice;

import sellemex.math.RxVector3;
import sellemex.types.CView3d;
import sellemex.types_3d.Constant3D;

public class SliceFactory {

	/**
	 * Maps a normalized UI key to its controller; a second put under the same key replaces the
	 * earlier controller.
	 */
	HashMap<String, SliceModel> m_SliceControllers = new HashMap<String, SliceModel>();
	

	//Constructor
	public SliceFactory() {

	}

	/**
	 * The key is normalized before storing, so getCorrectController finds the controller under any
	 * key that normalizes the same way.
	 */
	public void addSliceController(String uiKey, SliceModel sliceController) {
		uiKey = Constant3D.getUIKey(uiKey);
		m_SliceControllers.put(uiKey, sliceController);
	}

	/**
	 * Crop queries ignore the caller's view and always ask the controller registered under "E", so
	 * they throw if no "E" controller was added.
	 */
	public Point3d getCropOrigin(){
		SliceModel cont = getCorrectController("E");
		return cont.getCropOrigin();
	}
	
	/**
	 * The direction object is passed through unchanged to the "E" controller, which decides how to
	 * interpret it.
	 */
	public Point2d getScreenCropOrigin(Object dir){
		SliceModel cont = getCorrectController("E");
		return cont.getScreenCropOrigin(dir);
	}

	public Point2d getScreenCropDimensions(Object dir){
		SliceModel cont = getCorrectController("E");
		return cont.getScreenCropDimensions(dir);
	}
	
	public Point3d getCrop(){
		SliceModel cont = getCorrectController("E");
		return cont.getCrop();
	}

	/**
	 * Lookup and forward: the same uiKey picks the controller and is passed on, so one controller
	 * serving several keys can tell which view is asking.
	 */
	public double getDataRange(String uiKey) {
		return getCorrectController(uiKey).getDataRange(uiKey);
	}
	
	/**
	 * getCurrentSlice 
	 * @param uiKey by that controller is selected
	 * Bez UI klúča by nevedel aký je current slice gridu
	 * @return current slice
	 */
	public double getCurrentSlice(String uiKey) {
		return getCorrectController(uiKey).getCurrentSlice(uiKey);
	}

	/**
	 * SliceChange
	 * @param slice
	 * @param uiKey
	 */
	public void sliceChange(double slice, String uiKey, boolean adaptThickness) {
		
		// Panoramic keys round the slice to the nearest int by adding 0.5 and truncating, e.g.
		// 12.5 gives 13 and 12.49 gives 12; for negatives truncation goes toward zero, so -0.7
		// gives 0.
		if(Constant3D.panoramicModule(uiKey)) {
			setPanoramicFocus(uiKey, (int)(slice+0.5), adaptThickness);
		} else {
			
			// PA and CA views follow each other's slice
			if(uiKey.equals("PA")) {
				// The partner view is updated first and the caller's own view after it, so both
				// end on the same slice value.
				SliceModel sliceCont = getCorrectController("CA");
				sliceCont.sliceChange(slice, "CA", adaptThickness);
			}
			else if(uiKey.equals("CA")) {
				SliceModel sliceCont = getCorrectController("PA");
				sliceCont.sliceChange(slice, "PA", adaptThickness);
			}
			
			SliceModel cont = getCorrectController(uiKey);
			cont.sliceChange(slice, uiKey, adaptThickness);
		}
	}

	/** setCentricViewAngle
	 * @param angle
	 */
	public void setCentricViewAngle(double angle){
		SliceModelPanoramic cont;
		// Without a "C" controller the angle is silently dropped rather than throwing.
		if(m_SliceControllers.containsKey("C")) {
			cont = (SliceModelPanoramic) getCorrectController("C");
			cont.setCentricViewAngle(angle);
		}
	}
	
	/** getCentricViewAngle 
	 * @return centric angle
	 */
	public double getCentricViewAngle(){
		SliceModelPanoramic cont;
		if(m_SliceControllers.containsKey("C")) {
			cont = (SliceModelPanoramic) getCorrectController("C");
			return cont.getCentricViewAngle();
		}
		
		// 0.0 is returned as the angle when no centric controller is registered.
		return 0.0;
	}
	
	/**  
	 * @param xDim
	 * @param yDim
	 */
	public void setCentricViewDimensions(double xDim, double yDim) {
		SliceModelPanoramic cont;
		if(m_SliceControllers.containsKey("C")) {
			cont = (SliceModelPanoramic) getCorrectController("C");
			cont.setCentricViewDimensions(xDim, yDim);
		}
	}
	
	/**  
	 * @return centric view dimensions, or null without a centric controller
	 */
	public double[] getCentricViewDimensions() {
		SliceModelPanoramic cont;
		if(m_SliceControllers.containsKey("C")) {
			cont = (SliceModelPanoramic) getCorrectController("C");
			return cont.getCentricViewDimensions();
		}
		
		return null;
	}

	/**
	 * @param slice number
	 * @param key of the UI
	 */
	public int getSliceWidth(int slice, String uiKey) {
		return getCorrectController(uiKey).getSliceWidth(slice, uiKey);
	}
	/**
	 * @param key of the UI
	 */
	public double getSectionWidth(String uiKey) {
		return getCorrectController(uiKey).getSectionWidth(uiKey);
	}
	
	/**
	 * Returns the SliceView that the controller keeps for this key.
	 */
	public SliceView getPanelGrid(String uiKey) {
		return getCorrectController(uiKey).getSliceView(uiKey);
	}
	
	public void resetOrientationView(String uiKey) {
		getCorrectController(uiKey).resetOrientationView();
	}
	
	public double getPixelSize(String uiKey) {
		return getCorrectController(uiKey).getPixelSize();
	}
	
	public void zoomChanged(String uiKey, double zoom, int zoomCenterX, int zoomCenterY) {	
		getCorrectController(uiKey).zoomChanged(uiKey, zoom, zoomCenterX, zoomCenterY);
	}
	
	public void zoomChanged(String uiKey, double zoomFactor) {
		getCorrectController(uiKey).zoomChanged(uiKey, zoomFactor);	
	}

	public boolean deleteCurrentPanoramic(String uiKey) {
		// The cast throws ClassCastException if the controller for this key is not a
		// SliceModelPanoramic.
		SliceModelPanoramic cont = (SliceModelPanoramic) getCorrectController(uiKey);
		return cont.deleteCurrentPanoramic();
	}
	
	/**
	 * uiKey is not used; both the "P" and "C" controllers receive the same slice so the two
	 * panoramic views stay in step, and a missing one is skipped.
	 */
	public void setPanoramicFocus(String uiKey, int slice, boolean adaptThickness) {
		SliceModelPanoramic cont;
		
		if(m_SliceControllers.containsKey("P")) {
			cont = (SliceModelPanoramic) getCorrectController("P");	
			cont.setPanoramicFocus(slice, adaptThickness);
		}
		
		if(m_SliceControllers.containsKey("C")) {
			cont = (SliceModelPanoramic) getCorrectController("C");	
			cont.setPanoramicFocus(slice, adaptThickness);
		}
	}
	
	/**
	 * key names the panoramic to select and is sent to both "P" and "C"; uiKey is not used.
	 */
	public void setCurrentPanoramic(String uiKey, String key){
		SliceModelPanoramic cont;
		
		if(m_SliceControllers.containsKey("P")) {
			cont = (SliceModelPanoramic) getCorrectController("P");	
			cont.setCurrentPanoramic(key);
		}
		
		if(m_SliceControllers.containsKey("C")) {
			cont = (SliceModelPanoramic) getCorrectController("C");	
			cont.setCurrentPanoramic(key);
		}
	}

	/**
	 * Reads the flag from the caller's own controller only, while adjustPanoramicAutoAdjust writes
	 * to both "P" and "C".
	 */
	public boolean getPanoramicAutoLevels(String uiKey) {
		SliceModelPanoramic cont = (SliceModelPanoramic) getCorrectController(uiKey);
		return cont.getPanoramicAutoLevels();
	}

	public void adjustPanoramicAutoAdjust(String uiKey, boolean state) {
		SliceModelPanoramic cont;
		
		if(m_SliceControllers.containsKey("P")) {
			cont = (SliceModelPanoramic) getCorrectController("P");
			cont.adjustPanoramicAutoAdjust(state);
		}
		if(m_SliceControllers.containsKey("C")) {
			cont = (SliceModelPanoramic) getCorrectController("C");
			cont.adjustPanoramicAutoAdjust(state);
		}
	}

	public ArrayList<RxVector3[]> getCurrentVec3Spline(String uiKey) {
		SliceModelPanoramic cont = (SliceModelPanoramic) getCorrectController(uiKey);	
		return cont.getCurrentVec3Spline();
	}

	public SliceModelPanoramic getSliceControllerPan(String uiKey) {
		SliceModelPanoramic cont = (SliceModelPanoramic) getCorrectController(uiKey);
		return cont;
	}

	public int getDataRangeMin(String uiKey) {
		SliceModel cont = getCorrectController(uiKey);
		return cont.getDataRangeMin();
	}

	public int getDataRangeMax(String uiKey) {
		SliceModel cont = getCorrectController(uiKey);
		return cont.getDataRangeMax();
	}

	public void setDataRange(String uiKey, int min, int max) {
		SliceModelPanoramic cont;
		SliceModelTMJ tmjCont;
		SliceModelReslice rsCont;
		
		// Reslicer keys reach only "RS"; any other key updates "P", "C" and "T", skipping
		// whichever is not registered.
		if(Constant3D.keyOfReslicer(uiKey)) {
			if(m_SliceControllers.containsKey("RS")) {
				rsCont = (SliceModelReslice) getCorrectController("RS");
				rsCont.setDataRange(min, max);
			}
		}
		else {
			if(m_SliceControllers.containsKey("P")) {
				cont = (SliceModelPanoramic) getCorrectController("P");
				cont.setDataRange(min, max);
			}
			
			if(m_SliceControllers.containsKey("C")) {
				cont = (SliceModelPanoramic) getCorrectController("C");
				cont.setDataRange(min, max);
			}
			
			if(m_SliceControllers.containsKey("T")) {
				tmjCont = (SliceModelTMJ) getCorrectController("T");
				tmjCont.setDataRange(min, max);
			}
		}
	}

	public void createNewPanoramicCurve(String uiKey, LinkedList<Point> panCtrlPoints) {
		SliceModelPanoramic cont;
		SliceModelReslice rsCont;
		
		// Same split as setDataRange: a reslicer key sends the control points to "RS" only, any
		// other key sends the same list to both panoramic controllers.
		if(Constant3D.keyOfReslicer(uiKey)) {
			if(m_SliceControllers.containsKey("RS")) {
				rsCont = (SliceModelReslice) getCorrectController("RS");
				rsCont.createNewPanoramicCurve(panCtrlPoints);
			}
		}
		else {
			if(m_SliceControllers.containsKey("P")) {
				cont = (SliceModelPanoramic) getCorrectController("P");
				cont.createNewPanoramicCurve(panCtrlPoints);
			}
			
			if(m_SliceControllers.containsKey("C")) {
				cont = (SliceModelPanoramic) getCorrectController("C");	
				cont.createNewPanoramicCurve(panCtrlPoints);
			}
		}
	}

	public void setPanoramicAutofocusMode(boolean isOn) {
		SliceModelPanoramic cont;
		
		if(m_SliceControllers.containsKey("P")) {
			cont = (SliceModelPanoramic) getCorrectController("P");	
			cont.setPanoramicAutofocus(isOn);
			
			// After the flag changes, event code 40 is fired on each view with its own panoramic
			// key, "PP" or "CP", so listeners of each view are notified separately.
			cont.fireSliceChangeEvent(40, false, "PP");
		}
		
		if(m_SliceControllers.containsKey("C")) {
			cont = (SliceModelPanoramic) getCorrectController("C");	
			cont.setPanoramicAutofocus(isOn);
			
			cont.fireSliceChangeEvent(40, false, "CP");
		}
	}
	public void setPanoramicAutofit() {
		SliceModelPanoramic cont;
		
		if(m_SliceControllers.containsKey("P")) {
			cont = (SliceModelPanoramic) getCorrectController("P");	
			// Each panoramic controller is told which of its views, "PP" or "CP", to autofit.
			cont.setPanoramicAutofit("PP");
		}
		
		if(m_SliceControllers.containsKey("C")) {
			cont = (SliceModelPanoramic) getCorrectController("C");	
			cont.setPanoramicAutofit("CP");
		}
	}

	public void setPanoramicSubRenderingMode(String uiKey, int id, int mode) {
		SliceModel cont;
		cont = getCorrectController(uiKey);
		// The mode is stored before event 40 is fired, so listeners see the new state; this
		// overload also passes the mode with the event.
		if(cont != null) {	
			cont.setSubRendMode(mode, uiKey, id);
			cont.fireSliceChangeEvent(40, uiKey, mode);
		}
	}

	public void setPanoramicRenderingMode(String uiKey, int id, ArrayList<Integer> modes) {
		SliceModel cont;
		cont = getCorrectController(uiKey);
		if(cont != null) {	
			// Unlike the sub-mode setter, the event is fired without a mode because a whole list
			// of modes was applied.
			cont.setRendMode(modes, uiKey, id);
			cont.fireSliceChangeEvent(40, uiKey);
		}
	}

	public void setPanoramicSubSliceMode(String uiKey, int id, int mode) {
		SliceModel cont;
		cont = getCorrectController(uiKey);
		if(cont != null) {	
			cont.setSubSliceMode(mode, uiKey, id);
			cont.fireSliceChangeEvent(40, uiKey, mode);
		}
	}

	public void setPanoramicSliceMode(String uiKey, int id, ArrayList<Integer> modes) {
		SliceModel cont;
		cont = getCorrectController(uiKey);
		if(cont != null) {	
			cont.setSliceMode(modes, uiKey, id);
			cont.fireSliceChangeEvent(40, uiKey);
		}
	}

	public void adjustPanoramicRendering(String uiKey, int id, double value,ArrayList<Integer> affectIDs) {
		SliceModel cont;
		cont = getCorrectController(uiKey);
		if(cont != null) {	
			// id selects the rendering attribute and affectIDs the sub-views that take the value;
			// event 40 follows the change.
			cont.adjustRend(id, value, uiKey, affectIDs);
			cont.fireSliceChangeEvent(40, uiKey);
		}
	}

	/**
	 * Same routing as createNewPanoramicCurve, but the current curve of each receiving controller
	 * is edited instead of a new one being created.
	 */
	public void editCurrentPanoramicCurve(String uiKey, LinkedList<Point> panCtrlPoints) {
		SliceModelPanoramic cont;
		SliceModelReslice rsCont;
		
		if(Constant3D.keyOfReslicer(uiKey)) {
			if(m_SliceControllers.containsKey("RS")) {
				rsCont = (SliceModelReslice) getCorrectController("RS");
				rsCont.editCurrentPanoramic(panCtrlPoints);
			}
		}
		else {
			if(m_SliceControllers.containsKey("P")) {
				cont = (SliceModelPanoramic) getCorrectController("P");	
				cont.editCurrentPanoramic(panCtrlPoints);
			}
			
			if(m_SliceControllers.containsKey("C")) {
				cont = (SliceModelPanoramic) getCorrectController("C");	
				cont.editCurrentPanoramic(panCtrlPoints);
			}
		}
	}

	public void adjustDistance(double value, boolean draggingFromSideBar, String uiKey) {
		SliceModel cont;
		cont = getCorrectController(uiKey);
		// Argument order differs from this method's own: the controller takes uiKey first, then
		// the value and the drag flag.
		cont.adjustDistance(uiKey, value, draggingFromSideBar);
	}


	public void adjustThickness(double value, boolean draggingFromSideBar, String uiKey) {
		SliceModel cont;
		cont = getCorrectController(uiKey);
		// Here the controller takes the value and drag flag first and uiKey last.
		cont.adjustThickness(value, draggingFromSideBar, uiKey);
	}

	public void setSubThickness(double value, String uiKey, int position) {
		SliceModel cont;
		cont = getCorrectController(uiKey);
		cont.setSubThickness(value, position, uiKey);
	}

	public void adjustSectionWidth(String uiKey, double value,boolean dragginFromSideBar) {
		SliceModel cont;
		cont = getCorrectController(uiKey);
		cont.adjustSectionWidth(uiKey, value, dragginFromSideBar);
	};

	/**
	 * Both panoramic controllers get the new height, and each also receives the caller's uiKey.
	 */
	public void adjustPanoramaThickness(double height, boolean draggingFromSideBar, String uiKey) {
		SliceModelPanoramic cont;
		
		if(m_SliceControllers.containsKey("P")) {
			cont = (SliceModelPanoramic) getCorrectController("P");	
			cont.adjustPanoramaThickness(height, draggingFromSideBar, uiKey);
		}
		
		if(m_SliceControllers.containsKey("C")) {
			cont = (SliceModelPanoramic) getCorrectController("C");	
			cont.adjustPanoramaThickness(height, draggingFromSideBar, uiKey);
		}
	}

	public String getCurrentPanoramicId(String uiKey) {
		SliceModelPanoramic cont = (SliceModelPanoramic) getCorrectController(uiKey);	
		return cont.getCurrentPanoramicId();
	}

	/**
	 * Returns the thickness as the controller reports it for this key; setThickness below passes
	 * an integer count of voxels instead.
	 */
	public double getThickness(String uiKey) {
		return getCorrectController(uiKey).getThickness(uiKey);
	}

	public void adjustPanoramaSubThickness(double value, boolean draggingFromSideBar, int position, String uiKey) {
		SliceModelPanoramic cont = (SliceModelPanoramic) getCorrectController(uiKey);	
		cont.adjustPanoramaSubThickness(value, draggingFromSideBar, position, uiKey);
	}

	public void setViews(String uiKey, LinkedList<CView3d> viewsToLoad) {
		SliceModelPanoramic cont = (SliceModelPanoramic) getCorrectController(uiKey);	
		cont.setViews(viewsToLoad);	
	}

	/**
	 * The value is a count of voxels, not the unit getThickness reports.
	 */
	public void setThickness(String uiKey, int value) {
		getCorrectController(uiKey).setThicknessInVoxels(value);
	}

	public void lookupTableChanged(String uiKey) {
		getCorrectController(uiKey).lookUpTableChanged();
	}

	public void panelResized(String uiKey) {
		getCorrectController(uiKey).panelResized();
	}

	public void clearData(String uiKey, int message) {
		getCorrectController(uiKey).clearData(message);
	}

	public void setDefaultState(String uiKey) {
		getCorrectController(uiKey).setDefaultState();		
	}	

	public void regenerate(String uiKey, int message) {
		getCorrectController(uiKey).regenerate(message);
	}

	public void setTMJLockMode(boolean mode) {
		// TMJ operations always go to "T" and throw UnsupportedOperationException if no "T"
		// controller is registered.
		SliceModelTMJ tmjCont = (SliceModelTMJ) getCorrectController("T");	
		tmjCont.setLockMode(mode);
	}

	public void rotateRightPA(double dPA) {
		SliceModelTMJ cont = (SliceModelTMJ) getCorrectController("T");
		cont.rotateRight(dPA);
	}

	public void rotateLeftPA(double dPA) {
		SliceModelTMJ tmjCont = (SliceModelTMJ) getCorrectController("T");
		tmjCont.rotateLeft(dPA);
	}

	public void translateRight(double dx, double dy) {
		SliceModelTMJ tmjCont = (SliceModelTMJ) getCorrectController("T");
		tmjCont.translateRight(dx, dy);
	}

	public void translateLeft(double dx, double dy) {
		SliceModelTMJ tmjCont = (SliceModelTMJ) getCorrectController("T");
		tmjCont.translateLeft(dx, dy);
	}

	public void PAEditDone() {
		SliceModelTMJ tmjCont = (SliceModelTMJ) getCorrectController("T");
		tmjCont.PAEditDone();
	}

	public void setNewPA(PA2D pa) {
		
		Point3d p1 = pa.getCtrlPnt1();
		Point3d p2 = pa.getCtrlPnt2();
		
		// Only x and y of the two control points are used; their z values never reach the TMJ
		// controller.
		double x1, x2, y1, y2;
		x1 = p1.x;
		y1 = p1.y;
		x2 = p2.x;
		y2 = p2.y;
		
		// both control points coincide, no PA line to create
		if (x1 == x2 && y1 == y2){
			return;
		}

		// The PA side is taken from the PA2D object itself, not from a UI key.
		SliceModelTMJ tmjCont = (SliceModelTMJ) getCorrectController("T");

		tmjCont.createNewPA(x1, y1, x2, y2, pa.getPASide());
	}

	public void createNewPA(double x1, double y1, double x2, double y2, String paSide) {
		SliceModelTMJ tmjCont = (SliceModelTMJ) getCorrectController("T");
		tmjCont.createNewPA(x1, y1, x2, y2, paSide);
	}

	/**
	 * uiKey is not used for the lookup; it is forwarded to the "T" controller to choose which end
	 * points to return.
	 */
	public double[] getPAEndPoints(String uiKey) {
		SliceModelTMJ tmjCont = (SliceModelTMJ) getCorrectController("T");
		return tmjCont.getEndPoints(uiKey);
	}

	public void addSliceChangeListener(String uiKey, SliceChangeListener listener) {
		SliceModel controller = getCorrectController(uiKey);
		
		if(controller != null) {
			controller.addSliceChangeListener(listener);
		}
	}

	/**
	 * Each annotation model is added as a listener on the slice controller with the same raw key;
	 * keys without a slice controller are skipped, so this never throws for a missing view.
	 */
	public void addSliceChangeListenersAccordingToKey(AnnotationFactory factory) {
		HashMap<String, AnnotationModel> annotationContList;
		annotationContList = factory.getAnnotationModels();
		
		for (String uiKey : annotationContList.keySet()) {
			// containsKey uses the key as given, without normalization, so only exact stored keys
			// match.
			if(m_SliceControllers.containsKey(uiKey)) {
				addSliceChangeListener(uiKey, (AnnotationModel)annotationContList.get(uiKey));
			}
		}
	}
	
	public void addSliceChangeListenerForAll(SliceChangeListener listener) {
		// A controller stored under several keys appears once per key here, so it receives the
		// listener once per key.
		for (SliceModel controller : m_SliceControllers.values()) {
			controller.addSliceChangeListener(listener);
		}
	}

	public void removeSliceChangeListener(String uiKey, SliceChangeListener listener) {
		SliceModel controller = getCorrectController(uiKey);
		controller.removeSliceChangeListener(listener);
	}

	/**
	 * Normalizes the key the same way addSliceController does, and never returns null: an unknown
	 * key throws UnsupportedOperationException naming the normalized key.
	 */
	public SliceModel getCorrectController(String uiKey) {
		SliceModel controller;
		
		uiKey = Constant3D.getUIKey(uiKey);
		controller = m_SliceControllers.get(uiKey);
		
		if(controller == null) 
			throw new UnsupportedOperationException("SliceController for UI " + uiKey +" does not exists!");
		
		return controller;
	}
	
}
