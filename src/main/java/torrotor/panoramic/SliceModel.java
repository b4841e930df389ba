package torrotor.panoramic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;

import javax.swing.event.EventListenerList;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.module.ImageController;
import torrotor.ui.CubeOrientation;
import torrotor.ui.RenderMode;
import torrotor.ui.SliceViewOptions;
import torrotor.ui.SliceViewOptionsGroup;

import sellemex.types_3d.Constant3D;

/**
 * The slice model for the explorer, compare and surgery UI
 * 
 */
public class SliceModel {
	
	// global
	protected ImageController m_ImageController;
	protected String m_UIKey;
	
	protected int m_ThicknessInVoxels = 1;
	/**
	 * Refreshed only by resetData; until then it is 1.0, so setThicknessInVoxels treats a voxel as
	 * 1 mm. getPixelSize reads the controller directly instead.
	 */
	protected double m_PixelSize = 1.0;
	
	/** hold x dimension */
	protected int m_XSize = 0;

	/** hold y dimension */
	protected int m_YSize = 0;

	/** hold z dimension */
	protected int m_ZSize = 0;

	/** hold the cube orientations of the UI */
	protected CubeOrientation[] m_Orientations;

	/** hold the current cube orientation, based on which move is based */
	protected CubeOrientation m_Orientation;

	/** event listener list holding all registered sliceChangeListeners. */
	protected EventListenerList m_EventListeners = new EventListenerList();

	/** the crop rectangle dimensions: */
	protected double m_CropDx;

	protected double m_CropDy;
	/** CROP */
	// crop variables
	/**
	 * the crop region's origins in c, v, h coordinate system
	 * */
	protected double m_CropOriginX = 0;

	/**
	 * the crop region's origins in c, v, h coordinate system
	 * */
	protected double m_CropOriginY = 0;

	/**
	 * the crop region's origins in c, v, h coordinate system
	 * */
	protected double m_CropOriginZ = 0;

	/**
	 * the crop region's dimensions in c, v, h coordinate system
	 * */
	protected double m_CropX = 0;

	/**
	 * the crop region's dimensions in c, v, h coordinate system
	 * */
	protected double m_CropY = 0;

	/**
	 * the crop region's dimensions in c, v, h coordinate system
	 * */
	protected double m_CropZ = 0;

	/** screen crop variables in screen coordinate system */
	/**
	 * the screen crop region's origins in c, v, h coordinate system
	 * */
	protected double m_ScreenCropOriginX = 0;

	/**
	 * the screen crop region's origins in c, v, h coordinate system
	 * */
	protected double m_ScreenCropOriginY = 0;

	/**
	 * the screen crop region's origins in c, v, h coordinate system
	 * */
	protected double m_ScreenCropOriginZ = 0;

	/**
	 * the screen crop region's dimensions in c, v, h coordinate system
	 * */
	protected double m_ScreenCropX = 0;

	/**
	 * the screen crop region's dimensions in c, v, h coordinate system
	 * */
	protected double m_ScreenCropY = 0;

	/**
	 * the screen crop region's dimensions in c, v, h coordinate system
	 * */
	protected double m_ScreenCropZ = 0;

	/** CROP: set once the crop of this axis has been defined by another direction */
	boolean m_XCropSet = false;
	/**
	 * Set by setCropDx for the two axes lying in the dragged view and cleared only by
	 * setDefaultState. While set, setCropInit no longer centers that axis on its slice, and a drag
	 * in that axis' own view no longer overwrites its depth.
	 */
	boolean m_YCropSet = false;
	boolean m_ZCropSet = false;
	
	/**
	 * Hashtable rejects null keys, so lookups and puts with a null moduleKey throw
	 * NullPointerException. Many setters below create missing views on demand.
	 */
	protected Hashtable<String, SliceView> m_SliceViews;
	/**
	 * Empty until the first zoomChanged for a key; getZoomCache returns null before that.
	 */
	protected HashMap<String, ZoomCache> m_ZoomValues = new HashMap<String, ZoomCache>();
	
	/* static threadpool shared by all instances */
	public static ExecutorService m_ThreadPool;

	public SliceModel(ImageController imageController, boolean initOrientations, String uiKey){

		// pick the orientations of the UI
		if(initOrientations)
		{
			// When initOrientations is true, uiKey must be one of these three keys; otherwise
			// m_Orientations stays null and the loop below throws.
			if(uiKey.equals("M"))
			{
				m_Orientations = imageController.getCompareOrientations();
			}
			else if(uiKey.equals("E"))
			{
				m_Orientations = imageController.getExplorerOrientations();
			}
			else if(uiKey.equals("SU"))
			{
				m_Orientations = imageController.getSurgeryOrientations();
			}

			// register this model as slice controller of each orientation
			for(int i = 0; i < m_Orientations.length; i++)
			{
				if(m_Orientations[i] != null)
				{
					// Orientations receive this model before m_ImageController, m_UIKey and
					// m_SliceViews are assigned, so addSliceController must not call back into it.
					m_Orientations[i].addSliceController(this);
				}
			}
			// The first entry becomes the reference orientation even if it is null. Without
			// initOrientations both fields stay null, yet resetData, setSlice and
			// resetOrientationView rely on them.
			m_Orientation = m_Orientations[0];
		}
		
		m_ImageController = imageController;
		m_UIKey = uiKey;
		
		m_SliceViews = new Hashtable<String,SliceView>();
		// Must run after m_UIKey and m_SliceViews are assigned, since it picks views by key and
		// stores them in the table.
		setDefaultViews();

	}

	public String getUIKey(){
		return m_UIKey;
	}
	
	/**
	 * Set default views for all supported ModuleKeys
	 */
	protected void setDefaultViews(){
		
		if(Constant3D.keyOfExplorer(m_UIKey))
		{
			SliceView view = new SliceView("X");
			m_SliceViews.put("X", view);
			view = new SliceView("Y");
			m_SliceViews.put("Y", view);
			view = new SliceView("Z");
			m_SliceViews.put("Z", view);
		}
		else if(Constant3D.keyOfSuperimpose(m_UIKey))
		{
			SliceView view = new SliceView("CX");
			m_SliceViews.put("CX", view);
			view = new SliceView("CY");
			m_SliceViews.put("CY", view);
			view = new SliceView("CZ");
			m_SliceViews.put("CZ", view);
			view = new SliceView("CXU");
			m_SliceViews.put("CXU", view);
			view = new SliceView("CYU");
			m_SliceViews.put("CYU", view);
			view = new SliceView("CZU");
			m_SliceViews.put("CZU", view);
			view = new SliceView("CXL");
			m_SliceViews.put("CXL", view);
			view = new SliceView("CYL");
			m_SliceViews.put("CYL", view);
			view = new SliceView("CZL");
			m_SliceViews.put("CZL", view);
		}
		else if(Constant3D.keyOfSurgery(m_UIKey))
		{
			SliceView view = new SliceView("SX");
			m_SliceViews.put("SX", view);
			view = new SliceView("SY");
			m_SliceViews.put("SY", view);
			view = new SliceView("SZ");
			m_SliceViews.put("SZ", view);
		}
		
	}
	
	/**
	 * Sets grid panel/row count and fires event to views.
	 * */
	public void gridSizeChanged(int gridPanelCnt, int gridRowCnt, int gridFocus, boolean isTangent, String moduleKey){
		
		// A view seen for the first time always fires event 29.
		if(!m_SliceViews.containsKey(moduleKey)){
			SliceView sliceView = new SliceView(moduleKey);
			sliceView.setGridPanelCnt(gridPanelCnt);
			sliceView.setGridRowCnt(gridRowCnt);
			sliceView.setGridFocus(gridFocus);
			m_SliceViews.put(moduleKey, sliceView);		
			fireSliceChangeEvent(29, moduleKey);				
			return;
		}
		
		// set parameter
		SliceView sliceView = m_SliceViews.get(moduleKey);
		int oldGridPanelCnt = sliceView.getGridPanelCnt();
		int oldGridRowCnt = sliceView.getGridRowCnt();
		// For an existing view, a change of gridFocus alone is neither stored nor announced; only
		// changed counts or isTangent update the view.
		if(oldGridPanelCnt != gridPanelCnt || oldGridRowCnt != gridRowCnt || isTangent){
			sliceView.setGridPanelCnt(gridPanelCnt);
			sliceView.setGridRowCnt(gridRowCnt);
			sliceView.setGridFocus(gridFocus);
			fireSliceChangeEvent(29, moduleKey);				
		}
		
	}

	public SliceView getSliceView(String moduleKey){
		
		// Creates and stores a view for an unknown key, so this never returns null.
		if(m_SliceViews.containsKey(moduleKey)){
			return m_SliceViews.get(moduleKey);
		}
		SliceView view = new SliceView(moduleKey);
		m_SliceViews.put(moduleKey, view);
		return view;
		
	}
	
	public double getPixelSize(){
		return m_ImageController.getPixelSizeMM();
	}
	
	public void setThicknessInVoxels(int thicknessInVoxels){
		
		// Only explorer and superimpose keys push the thickness to views; for other keys the count
		// is just stored. Thickness in mm is voxels times m_PixelSize: 3 voxels at 0.2 mm give 0.6
		// mm. Each adjustThickness call fires its own event 12, so 3 or 9 events follow.
		m_ThicknessInVoxels = thicknessInVoxels;
		
		if(Constant3D.keyOfExplorer(m_UIKey)){
			adjustThickness(((double) m_ThicknessInVoxels) * m_PixelSize, false, "X");
			adjustThickness(((double) m_ThicknessInVoxels) * m_PixelSize, false, "Y");
			adjustThickness(((double) m_ThicknessInVoxels) * m_PixelSize, false, "Z");
		}
		else if(Constant3D.keyOfSuperimpose(m_UIKey)){
			adjustThickness(((double) m_ThicknessInVoxels) * m_PixelSize, false, "CX");
			adjustThickness(((double) m_ThicknessInVoxels) * m_PixelSize, false, "CY");
			adjustThickness(((double) m_ThicknessInVoxels) * m_PixelSize, false, "CZ");
			adjustThickness(((double) m_ThicknessInVoxels) * m_PixelSize, false, "CXL");
			adjustThickness(((double) m_ThicknessInVoxels) * m_PixelSize, false, "CYL");
			adjustThickness(((double) m_ThicknessInVoxels) * m_PixelSize, false, "CZL");
			adjustThickness(((double) m_ThicknessInVoxels) * m_PixelSize, false, "CXU");
			adjustThickness(((double) m_ThicknessInVoxels) * m_PixelSize, false, "CYU");
			adjustThickness(((double) m_ThicknessInVoxels) * m_PixelSize, false, "CZU");
		}
		
	}

	/** take all actions necessary to clear the slice model in accordance to
	 * the cube of cubeId. In this implementation, call clearSliceViewOptions. 
	 * */
	public void clearData(int cubeId) {
		
		// Options are cleared before the event so listeners already see the cleared state.
		clearSliceViewOptions();
		
		fireSliceChangeEvent(20, cubeId);
		
	}
	
	/** assert the sliceviews turned to the correct orientations. 
	 * @param cubeId the cubeId which is accountable for m_UIKey.
	 * */
	public void cubeTurned(int cubeId) {

		fireSliceChangeEvent(19, cubeId, m_UIKey);		
		
	}
	
	/** assert the moduleDescs turned all necessary actions. 
	 * @param cubeId the cubeId which is accountable for m_UIKey.
	 * */
	public void dataTurned(int cubeId) {

		fireSliceChangeEvent(23, cubeId);		
		
	}
	
	/** 
	 * sets the zoom value and the zoom center;
	 * fires the event related notifications.
	 * @param zoomValue the new zoom value.
	 * @param moduleKey the viewID to be changed its zoom value.
	 * @param zoomCenterX x coordinate in the zoomed view that should be centered final
	 * @param zoomCenterY y coordinate in the zoomed view that should be centered final
	 * */
	public void zoomChanged(String moduleKey, double zoomValue, int zoomCenterX, int zoomCenterY){
		
		ZoomCache zoomCache = m_ZoomValues.get(moduleKey);
		if(zoomCache == null)
			zoomCache = new ZoomCache(moduleKey);
		
		zoomCache.setZoomValue(zoomValue);
		zoomCache.setZoomCenter(zoomCenterX, zoomCenterY);
		m_ZoomValues.put(moduleKey, zoomCache);
		fireSliceChangeEvent(42, moduleKey);		

	}
	
	/** sets the zoomValue without setting the zoom center pixel.
	 * */
	public void zoomChanged(String moduleKey, double zoomValue){
		
		ZoomCache zoomCache = m_ZoomValues.get(moduleKey);
		if(zoomCache == null)
			zoomCache = new ZoomCache(moduleKey);

		// Keeps the center of an earlier call; a new cache reports zoomCenterSet false until a
		// center is given.
		zoomCache.setZoomValue(zoomValue);
		m_ZoomValues.put(moduleKey, zoomCache);
		fireSliceChangeEvent(42, moduleKey);		
		
	}

	public ZoomCache getZoomCache(String moduleKey){
		
		return m_ZoomValues.get(moduleKey);
		
	}
	
	public void resetOrientationView(){
		
		// Unlike the constructor, entries are not checked for null here.
		for(CubeOrientation orient : m_Orientations)
		{
			orient.resetView(true);
			orient.cubeTurned(true);
		}
		
	}
	
	/**
	 * resets the data: reads the cube dimensions and sets every view
	 * to its middle slice and the default thickness.
	 * */
	public void resetData(String uiVariant){
		
		// The pixel size must be read before voxelInMM is derived below.
		m_PixelSize = m_ImageController.getPixelSizeMM();
		// get dimensions
		m_XSize = m_Orientation.getSize(CubeOrientation.DIR_X);
		m_YSize = m_Orientation.getSize(CubeOrientation.DIR_Y);
		m_ZSize = m_Orientation.getSize(CubeOrientation.DIR_Z);
		
		// get/calculate slices:
		int xSlice = m_XSize / 2;
		int ySlice = m_YSize / 2;
		int zSlice = m_ZSize / 2;
		
		m_ThicknessInVoxels = m_ImageController.getThickness();
		// A negative thickness from the controller falls back to 2 voxels; 0 is kept.
		if(m_ThicknessInVoxels < 0) m_ThicknessInVoxels = 2;
		double voxelInMM = (double) m_ThicknessInVoxels * m_PixelSize;
		
		// set values into sliceViews
		for (SliceView view : m_SliceViews.values()) {
			
			// Views that are none of the three planes keep their slice and thickness.
			if(Constant3D.axialOfThisModule(view.getModuleKey(), view.getModuleKey())){
				view.setSlice(zSlice);	
				view.setThickness(voxelInMM);
			}
			else if(Constant3D.coronalOfThisModule(view.getModuleKey(), view.getModuleKey())){
				view.setSlice(ySlice);
				view.setThickness(voxelInMM);				
			}
			else if(Constant3D.sagittalOfThisModule(view.getModuleKey(), view.getModuleKey())){
				view.setSlice(xSlice);
				view.setThickness(voxelInMM);
			}
			
		}			

		fireSliceChangeEvent(18, m_UIKey);		
		
	}
	
	public void setDefaultState(){
		
		// set every view to its middle slice
		int xSlice = m_XSize / 2;
		int ySlice = m_YSize / 2;
		int zSlice = m_ZSize / 2;
		
		for (SliceView view : m_SliceViews.values()) {
			
			if(Constant3D.axialOfThisModule(view.getModuleKey(), view.getModuleKey())){
				view.setSlice(zSlice);
			}
			else if(Constant3D.sagittalOfThisModule(view.getModuleKey(), view.getModuleKey())){
				view.setSlice(xSlice);
			}
			else if(Constant3D.coronalOfThisModule(view.getModuleKey(), view.getModuleKey())){
				view.setSlice(ySlice);
			}
			
		}
		
		// init crop area: default is the cubes size
		m_CropOriginX = 0;
		m_CropOriginY = 0;
		m_CropOriginZ = 0;

		m_CropX = m_XSize;
		m_CropY = m_YSize;
		m_CropZ = m_ZSize;
		
		// Clearing the flags lets the next setCropInit again center each depth on the current
		// slice.
		m_XCropSet = false;
		m_YCropSet = false;
		m_ZCropSet = false;
		m_CropDx = 0;
		m_CropDy = 0;
		// crop screen variables
		m_ScreenCropOriginX = 0;
		m_ScreenCropOriginY = 0;
		m_ScreenCropOriginZ = 0;

		m_ScreenCropX = 0;
		m_ScreenCropY = 0;
		m_ScreenCropZ = 0;
		
		// State is reset before event 27 so listeners read the defaults.
		clearSliceViewOptions();

		fireSliceChangeEvent(27, m_UIKey);
		
	}
	
	/** does nothing in this implementation */
	public void showAllSlices(){
	}
	
	/**
	 * informs the views that the lookup table changed
	 * */
	public void lookUpTableChanged(){

		// inform slice views
		fireSliceChangeEvent(21, false); 

	}

	/**
	 * informs the views that the panel has been resized.
	 * */
	public void panelResized(){

		fireSliceChangeEvent(28, false);
		
	}
	
	public void cubeExplored(int cubeId){
		
		fireSliceChangeEvent(22, cubeId);
		
	}
	
	/** 
	 * sets initial crop origin values for the given direction. The origin of the
	 * orthogonal axis is derived from the current slice, unless already set. */
	public void setCropInit(Object direction, double x, double y, double xScreen, double yScreen, double zoom){
		
		// direction is compared by reference, so callers must pass the CubeOrientation.DIR_*
		// constants themselves; any other object changes nothing. The two in-plane origins are
		// stored first, so they stay set even when the early return below is taken.
		if(direction == CubeOrientation.DIR_X) {
			// init y and z
			m_CropOriginY = x;
			m_CropOriginZ = y;
			m_ScreenCropOriginY = xScreen;
			m_ScreenCropOriginZ = yScreen;
			
			// init x
			if(!m_XCropSet) {
				
				// get current slice of x
				SliceView sliceView = m_SliceViews.get("X");
				// Only the key "X" is looked up, so in a UI without that view this returns with
				// the depth origin untouched.
				if(sliceView == null)
					return;
				double xSlice = sliceView.getSlice();
				
				double cropY = m_CropY;
				if(cropY < 0)
					cropY = cropY * (-1);
				double cropYHalf = cropY / 2;
				
				// The depth along X is centered on the current X slice, with the magnitude of
				// m_CropY as its extent. Example: slice 200 and m_CropY -80 give an origin of 160,
				// and with zoom 2 a screen origin of 80.
				m_CropOriginX = xSlice - cropYHalf;
				m_ScreenCropOriginX = (xSlice - cropYHalf) / zoom;

			}
		}
		if(direction == CubeOrientation.DIR_Y){
			
			// init x and z
			m_CropOriginX = x;
			m_CropOriginZ = y;
			m_ScreenCropOriginX = xScreen;
			m_ScreenCropOriginZ = yScreen;
			
			// init y
			if(!m_YCropSet) {
				
				// get current slice of y
				SliceView sliceView = m_SliceViews.get("Y");
				if(sliceView == null)
					return;
				double ySlice = sliceView.getSlice();
				
				double cropX = m_CropX;
				if(cropX < 0)
					cropX = cropX * (-1);
				double cropXHalf = cropX / 2;
				
				// Same centering along Y, sized by the magnitude of m_CropX: slice 120 and m_CropX
				// 60 give an origin of 90.
				m_CropOriginY = ySlice - cropXHalf;
				m_ScreenCropOriginY = (ySlice - cropXHalf) / zoom;

			}
		}
		if(direction == CubeOrientation.DIR_Z){
			
			// init x and y
			m_CropOriginX = x;
			m_CropOriginY = y;
			m_ScreenCropOriginX = xScreen;
			m_ScreenCropOriginY = yScreen;
			
			// init z
			if(!m_ZCropSet)
			{
				// get current slice of z
				SliceView sliceView = m_SliceViews.get("Z");
				if(sliceView == null)
					return;
				double zSlice = sliceView.getSlice();
				
				// get crop x value
				double cropX = m_CropX;
				if(cropX < 0)
					cropX = (-1) * cropX;
				double cropXHalf = cropX / 2;
				
				// Same centering along Z, again sized by the magnitude of m_CropX.
				m_CropOriginZ = zSlice - cropXHalf;
				m_ScreenCropOriginZ = (zSlice - cropXHalf) / zoom;
				
			}
		}

	}
	
	/**
	 * sets the crop dimensions for the given direction, in domain and screen coordinates.
	 * */
	public void setCropDx(Object direction, double domainWidth, double domainHeight, double xScreen, double yScreen){
		
		// A view of one direction shows the other two axes, so a drag there sets their extents as
		// given, sign included, and marks both as set. The depth along the view's own axis copies
		// the magnitude of domainWidth only while that axis is still unset; once a drag in another
		// view has set it, it is kept. Example: DIR_Z with domainWidth -50 and domainHeight 30 on
		// a fresh state gives m_CropX -50, m_CropY 30 and m_CropZ 50.
		if(direction == CubeOrientation.DIR_X) {
			
			m_YCropSet = true;
			m_ZCropSet = true;
			
			m_CropY = domainWidth;
			m_CropZ = domainHeight;
			
			if(!m_XCropSet) {
				m_CropX = domainWidth;
				if(m_CropX < 0) 
					m_CropX = m_CropX * (-1);
			}

			m_ScreenCropY = xScreen;
			m_ScreenCropZ = yScreen;
			
			if(!m_XCropSet) {
				m_ScreenCropX = xScreen;
				if(m_ScreenCropX < 0)
					m_ScreenCropX = m_ScreenCropX * (-1);
			}
		}
		if(direction == CubeOrientation.DIR_Y) {
			
			m_XCropSet = true;
			m_ZCropSet = true;

			m_CropX = domainWidth;
			m_CropZ = domainHeight;
			
			if(!m_YCropSet) {
				m_CropY = domainWidth;
				if(m_CropY < 0)
					m_CropY = m_CropY * (-1);
			}

			m_ScreenCropX = xScreen;
			m_ScreenCropZ = yScreen;

			if(!m_YCropSet) {
				m_ScreenCropY = xScreen;
				if(m_ScreenCropY < 0)
					m_ScreenCropY = m_ScreenCropY * (-1);
			}
			
		}
		if(direction == CubeOrientation.DIR_Z) {
			
			m_XCropSet = true;
			m_YCropSet = true;

			m_CropX = domainWidth;
			m_CropY = domainHeight;
			
			if(!m_ZCropSet) {
				m_CropZ = domainWidth;
				if(m_CropZ < 0)
					m_CropZ = m_CropZ * (-1);
			}
			
			m_ScreenCropX = xScreen;
			m_ScreenCropY = yScreen;
			
			if(!m_ZCropSet) {
				m_ScreenCropZ = xScreen;
				if(m_ScreenCropZ < 0)
					m_ScreenCropZ = m_ScreenCropZ * (-1);
			}
		}
	}
	
	/**
	 * returns the x,y,z crop origin values.
	 * */
	public Point3d getCropOrigin(){
		return new Point3d(m_CropOriginX, m_CropOriginY, m_CropOriginZ);
	}
	
	public double getCropOriginX(){
		return m_CropOriginX;
	}
	
	public double getCropOriginY(){
		return m_CropOriginY;
	}
	
	public double getCropOriginZ(){
		return m_CropOriginZ;
	}
	
	/**
	 * Return the crop x (width), crop y (height) and
	 * crop z (depth).
	 * */
	public Point3d getCrop(){
		return new Point3d(m_CropX, m_CropY, m_CropZ);
	}

	public double getCropX(){
		return m_CropX;
	}
	
	public double getCropY(){
		return m_CropY;
	}
	
	public double getCropZ(){
		return m_CropZ;
	}

	/**
	 * param X or Y or Z: returns the screen crop origin as seen in the view
	 * of that direction. Throws for any other direction.
	 * */
	public Point2d getScreenCropOrigin(Object direction) {
		
		// The view of X shows (Y, Z), the view of Y shows (X, Z) and the view of Z shows (X, Y);
		// the getters below use the same mapping.
		if(direction == CubeOrientation.DIR_X)
			return new Point2d(m_ScreenCropOriginY, m_ScreenCropOriginZ);
		if(direction == CubeOrientation.DIR_Y)
			return new Point2d(m_ScreenCropOriginX, m_ScreenCropOriginZ);
		if(direction == CubeOrientation.DIR_Z)
			return new Point2d(m_ScreenCropOriginX, m_ScreenCropOriginY);
		throw new UnsupportedOperationException("no such dir " + direction);
	}

	/**
	 * param X or Y or Z: returns the horizontal screen crop origin as seen
	 * in the view of that direction. Else returns -1.
	 * */
	public double getScreenCropOriginX(Object direction){
		
		// Returns -1 for any other direction instead of throwing like getScreenCropOrigin.
		if(direction == CubeOrientation.DIR_X)
			return m_ScreenCropOriginY;
		if(direction == CubeOrientation.DIR_Y)
			return m_ScreenCropOriginX;
		if(direction == CubeOrientation.DIR_Z)
			return m_ScreenCropOriginX;
		return -1;
	}

	/**
	 * param X or Y or Z: returns the vertical screen crop origin as seen
	 * in the view of that direction. Else returns -1.
	 * */
	public double getScreenCropOriginY(Object direction){
		
		if(direction == CubeOrientation.DIR_X)
			return m_ScreenCropOriginZ;
		if(direction == CubeOrientation.DIR_Y)
			return m_ScreenCropOriginZ;
		if(direction == CubeOrientation.DIR_Z)
			return m_ScreenCropOriginY;
		return -1;
	}

	/**
	 * param X or Y or Z: returns the screen crop dimensions as seen in the view
	 * of that direction. Throws for any other direction.
	 * */
	public Point2d getScreenCropDimensions(Object direction){
		
		if(direction == CubeOrientation.DIR_X)
			return new Point2d(m_ScreenCropY, m_ScreenCropZ);
		if(direction == CubeOrientation.DIR_Y)
			return new Point2d(m_ScreenCropX, m_ScreenCropZ);
		if(direction == CubeOrientation.DIR_Z)
			return new Point2d(m_ScreenCropX, m_ScreenCropY);
		throw new UnsupportedOperationException("no such dir " + direction);
	}

	/**
	 * param X or Y or Z: returns the screen crop width as seen in the view
	 * of that direction. Else returns -1.
	 * */
	public double getScreenCropWidth(Object direction){
		
		if(direction == CubeOrientation.DIR_X)
			return m_ScreenCropY;
		if(direction == CubeOrientation.DIR_Y)
			return m_ScreenCropX;
		if(direction == CubeOrientation.DIR_Z)
			return m_ScreenCropX;
		return -1;
		
	}
	
	/**
	 * param X or Y or Z: returns the screen crop height as seen in the view
	 * of that direction. Else returns -1.
	 * */
	public double getScreenCropHeight(Object direction){
		
		if(direction == CubeOrientation.DIR_X)
			return m_ScreenCropZ;
		if(direction == CubeOrientation.DIR_Y)
			return m_ScreenCropZ;
		if(direction == CubeOrientation.DIR_Z)
			return m_ScreenCropY;
		return -1;
		
	}

	/**
	 * fires event to trigger update of cutters that show this crop area
	 * as an overlay
	 * */
	public void cropAreaChanged(boolean finished){
		
		fireSliceChangeEvent(26, finished);
		
	}
	
	// slices
	// if one module is changed, every synchronized module has to change as well.
	public void sliceChange(double slice, String moduleKey, boolean finished){
		
		// The primary key goes first; each synchronized key is range-checked on its own and fires
		// its own event, so one out-of-range key does not stop the others.
		setSlice(slice, moduleKey, finished);
		
		String[] synchedKeys = Constant3D.getSynchronizedKeys(moduleKey);
		if(synchedKeys != null){
			for(int i = 0; i < synchedKeys.length; i++){
				setSlice(slice, synchedKeys[i], finished);
			}
		}
		
	}
	
	/**
	 * if slice not in range: do nothing.
	 * else: set to given slice value,
	 * send cross coordinates to the orientations
	 * and send slice changed event to views.
	 * */
	private void setSlice(double slice, String moduleKey, boolean finished){
		
		// The range is inclusive, so a slice equal to the axis size is accepted. getDataRange
		// throws for keys outside the X, Y and Z families before any view is created. An
		// out-of-range value is dropped silently and no event fires.
		if(slice < 0 || slice > getDataRange(moduleKey))
			return;
		
		SliceView view = m_SliceViews.get(moduleKey);
		if(view == null) {
			view = new SliceView(moduleKey);
			m_SliceViews.put(moduleKey, view);
		}
		view.setSlice(slice);
			
		// Every orientation receives the cross position; m_Orientations is non-null here only if
		// the model was built with initOrientations true.
		if(Constant3D.axialOfThisModule(moduleKey, moduleKey)){

			// send cross coordinates to explorer views
			for (CubeOrientation orient : m_Orientations) {
				orient.setCrossZ(slice);
			}
			
		}
		else if(Constant3D.coronalOfThisModule(moduleKey, moduleKey))
		{
			// send cross coordinates to explorer views
			for (CubeOrientation orient : m_Orientations) {
				orient.setCrossY(slice);
			}
		}
		else if(Constant3D.sagittalOfThisModule(moduleKey, moduleKey))
		{
			// send cross coordinates to explorer views
			for (CubeOrientation orient : m_Orientations) {
				orient.setCrossX(slice);
			}			
		}
		
		// Fired for every accepted key, also for one that is none of the three planes.
		fireSliceChangeEvent(2, finished, moduleKey);

	}
	
	/** sets the slices of the axial, coronal and sagittal modules of the specified key 
	 * @param point point.z goes to axial, point.y to coronal, point.x to sagittal.
	 * */
	public void setSliceFocus(String moduleKey, Point3d point){
		
		String axialKey = Constant3D.getAxialOfThisModule(moduleKey);
		// Each axis is range-checked separately, so a point outside one axis leaves only that
		// slice unchanged. All three fire with finished false.
		setSlice(point.z, axialKey, false);
		
		String coronalKey = Constant3D.getCoronalOfThisModule(moduleKey);
		setSlice(point.y, coronalKey, false);		
		
		String sagittalKey = Constant3D.getSagittalOfThisModule(moduleKey);
		setSlice(point.x, sagittalKey, false);
		
	}
	
	/** @return always 0 */
	public int getDataRangeMin(){
		
		return 0;
		
	}
	
	/** @return abs value of cube Z in voxels * */
	public int getDataRangeMax(){
		
		// Always the Z size, whatever the key.
		return m_ZSize;
		
	}

	/**
	 * returns the current range for the axis stored by 'moduleKey'. 
	 * return refers to the corresponding dimension of the
	 * cube/instance of this model.
	 * */
	public int getDataRange(String moduleKey){
		
		if(moduleKey.equals("X") ||
		   moduleKey.equals("CX") ||
		   moduleKey.equals("CXU") ||
		   moduleKey.equals("CXL") ||
		   moduleKey.equals("SX"))
			return m_XSize;
		if(moduleKey.equals("Y") ||
		   moduleKey.equals("CY") ||
		   moduleKey.equals("CYU") ||
		   moduleKey.equals("CYL") ||
		   moduleKey.equals("SY"))
			return m_YSize;
		if(moduleKey.equals("Z") ||
		   moduleKey.equals("CZ") ||
		   moduleKey.equals("CZU") ||
		   moduleKey.equals("CZL") ||
		   moduleKey.equals("SZ"))
			return m_ZSize;
		throw new UnsupportedOperationException("ModuleKey " + moduleKey + " not supported!");
	
	}
	
	public double getSectionWidth(String moduleKey){
		
		// Always throws in this class.
		throw new UnsupportedOperationException("ModuleKey " + moduleKey + " not supported!");
		
	}
	
	/** 
	 * returns current slice of the view of moduleKey. 
	 * Throws if there is no view for moduleKey.
	 * */
	public double getCurrentSlice(String moduleKey){
		
		SliceView view = m_SliceViews.get(moduleKey);
		
		if(view != null)
			return view.getSlice();
		
		throw new UnsupportedOperationException("ModuleKey " + moduleKey + " not supported!");
		
	}
	
	public int getSliceWidth(int sliceNr, String moduleKey){
		
		// Always throws in this class.
		throw new UnsupportedOperationException("ModuleKey " + moduleKey + " not supported!");
		
	}
	
	public void adjustThickness(double newThickness, boolean finished, String moduleKey){
		
		SliceView view = m_SliceViews.get(moduleKey);
		if(view == null)
		{
			view = new SliceView(moduleKey);
			m_SliceViews.put(moduleKey,view);
		}
		view.setThickness(newThickness);
		fireSliceChangeEvent(12, finished, moduleKey);
		
	}
	
	public void setSubThickness(double newThickness, int position, String moduleKey){
		
		SliceView view = m_SliceViews.get(moduleKey);
		
		if(view == null)
		{
			view = new SliceView(moduleKey);
			m_SliceViews.put(moduleKey,view);
		}
		// Unlike adjustThickness, no event is fired.
		view.setSubThickness(position, newThickness);
		
	}
	
	public void adjustDistance(String moduleKey, double value, boolean isAdjusting){
		
		SliceView view = m_SliceViews.get(moduleKey);
		if(view == null)
		{
			view = new SliceView(moduleKey);
			m_SliceViews.put(moduleKey,view);
		}
		view.setDistance(value);
		fireSliceChangeEvent(11, isAdjusting, moduleKey);
		
	}
	
	public void adjustSectionWidth(String moduleKey, double value, boolean isAdjusting){
		
	}
	
	public void profaceProfilesChanged(boolean updateOneCutter){

		fireSliceChangeEvent(39, updateOneCutter);
		
	}
	
	/**
	 * returns the distance between slices,
	 * or -1 when there is no view for moduleKey
	 * */
	public double getDistance(String moduleKey){
		
		SliceView view = m_SliceViews.get(moduleKey);
		
		if(view != null){
			return view.getDistance();
		}
		return -1;
		
	}
	
	
	/** @return returns the thickness of the sub view at pos, or the common one. */
	public double getThickness(int pos, String moduleKey){
		
		// getSubSliceViewOptions hands back the group options when the sub view has no attributes
		// of its own, so attribute 45 may come from there.
		SliceViewOptions opts = getSubSliceViewOptions(pos, moduleKey);
		if(opts != null) {
			Double value = opts.getViewAttrib(45);
			// take this value only if it is a finite, positive number
			if(value != null && !value.isNaN() && !value.isInfinite() && value > Double.MIN_VALUE && value < Double.MAX_VALUE){
				return value;
			}
		}
		
		// alternative: take common:
		return getThickness(moduleKey);
		
	}

	/** @return returns the thickness of the view of moduleKey. */
	public double getThickness(String moduleKey){
		
		SliceView view = m_SliceViews.get(moduleKey);
		if(view != null){
			return view.getThickness();
		}
		throw new UnsupportedOperationException("ModuleKey " + moduleKey + " not supported!");

	}
	
	/**
	 * sets the highlighted index for given module
	 * and fires an event if it changed.
	 * */
	public void setHighlightedIndex(String moduleKey, int identificationPos){
		
		SliceView view = m_SliceViews.get(moduleKey);
		if(view == null)
		{
			view = new SliceView(moduleKey);
			m_SliceViews.put(moduleKey,view);
		}
		// Event 37 fires only if setHighlightedSlice reports a change, and it carries no module
		// key.
		if(view.setHighlightedSlice(identificationPos))
		{
			fireSliceChangeEvent(37, false); // all
		}
		
	}
	
	public int getHighlightedIndex(String moduleKey){
		
		SliceView view = m_SliceViews.get(moduleKey);
		
		if(view != null){
			return view.getHighlightedSlice();
		}
		
		return -1;
		
	}
	
	public void regenerate(int cubeId){

		fireSliceChangeEvent(38, cubeId); 
		
	}

	// EVENT PUBLISHING TOOLS 

	public void addSliceChangeListener(SliceChangeListener scl) {
		
		Object[] listeners = m_EventListeners.getListenerList();

		// getListenerList alternates class and listener entries; all are compared, and a listener
		// equal to one already registered is not added again.
		for (Object listener : listeners) {

			if ((listener).equals(scl)) {
				
				return;
				
			}

		}

		m_EventListeners.add(SliceChangeListener.class, scl);
		
	}
	
	public void removeSliceChangeListener(SliceChangeListener scl){
		
		m_EventListeners.remove(SliceChangeListener.class, scl);
		
	}
	
	// fires the event to modules
	public void fireSliceChangeEvent(int id, boolean finished){
		
		SliceChangeEvent event = new SliceChangeEvent(this, id, finished);
		fireSliceChangeEvent(event);
		
	}
	
	protected void fireSliceChangeEvent(int id, int cubeId){
		
		SliceChangeEvent event = new SliceChangeEvent(this, id, cubeId);
		fireSliceChangeEvent(event);
		
	}
	
	protected void fireSliceChangeEvent(int id, int cubeId, String moduleKey){
		
		SliceChangeEvent event = new SliceChangeEvent(this, id, cubeId, moduleKey);
		fireSliceChangeEvent(event);
		
	}	
	
	protected void fireSliceChangeEvent(int id, String moduleKey){
		// A null key is sent as an empty string, so listeners never receive null.
		if(moduleKey == null)
			moduleKey = new String();
		SliceChangeEvent event = new SliceChangeEvent(this, id, moduleKey);
	
		fireSliceChangeEvent(event);
		
	}
	
	protected void fireSliceChangeEvent(int id, boolean finished, String moduleKey){
		if(moduleKey == null)
			moduleKey = new String();
		SliceChangeEvent event = new SliceChangeEvent(this, id, finished, moduleKey);
	
		fireSliceChangeEvent(event);
		
	}
	
	protected void fireSliceChangeEvent(int id, String moduleKey, int subPos){
		
		if(moduleKey == null)
			moduleKey = new String();
		SliceChangeEvent event = new SliceChangeEvent(this, id, moduleKey, subPos);
		fireSliceChangeEvent(event);
		
	}
	
	protected void fireSliceChangeEvent(int id, boolean finished, String moduleKey, int subPos){
		
		if(moduleKey == null)
			moduleKey = new String();
		
		SliceChangeEvent event = new SliceChangeEvent(this, id, finished, moduleKey, subPos);
		
		fireSliceChangeEvent(event);
		
	}

	public void fireSliceChangeEvent(SliceChangeEvent sce){
		
		ArrayList<SliceChangeListener> listenerList = new ArrayList<SliceChangeListener>();
		Object[] listeners = m_EventListeners.getListenerList();
		
		// Listeners are copied first, so adding or removing one during dispatch takes effect from
		// the next event. They run in registration order, and an exception from one stops the
		// rest.
		for(int i=0; i<listeners.length; i+=2)
			if(listeners[i] == SliceChangeListener.class)
				listenerList.add((SliceChangeListener)listeners[i+1]);
		int i = 0;
		for (SliceChangeListener listener : listenerList) {
			listener.sliceChangePerformed(sce);
		}
	
	}
	/////////////

	/**
	 * Returns the panoramic autofocus state of the panoramic module of this UI,
	 * or false if there are no options for it.
	 * */
	public boolean getPanoramicAutofocus(){
		
		// Returns false when the panoramic module of this UI has no view yet.
		SliceViewOptionsGroup optsGrp = getSliceViewOptionsGroup(Constant3D.getPanoramicOfThisModule(m_UIKey));
		
		if (optsGrp == null) {
			
			return false;
		
		}
		return optsGrp.getPanoramicAutofocus();
		
	}
	
	/** Sets the panoramic autofocus state in the options group and
	 * the slice view of the panoramic module of this UI.
	 **/
	public void setPanoramicAutofocus(boolean panoramicAutofocus){
		
		SliceViewOptionsGroup optsGrp = getSliceViewOptionsGroup(Constant3D.getPanoramicOfThisModule(m_UIKey));
		
		// The panoramic view must already exist: the options group is looked up before
		// getSliceView could create the view.
		optsGrp.setPanoramicAutofocus(panoramicAutofocus);
		SliceView view = getSliceView(Constant3D.getPanoramicOfThisModule(m_UIKey));
		view.setPanoramicAutofocus(panoramicAutofocus);
		
	}
	
	public void setRendMode(ArrayList<Integer> subPos, String moduleKey, int renderMode){
		
		SliceView view = getSliceView(moduleKey);
		view.setRendMode(subPos, renderMode);
		
	}
	
	public void setSubRendMode(int subPos, String moduleKey, int adjustMode){
		
		SliceView view = getSliceView(moduleKey);
		view.setSubRendMode(subPos, adjustMode);
		
	}

	public RenderMode getRendMode(String moduleKey){
		
		SliceViewOptionsGroup sliceViewOptionsGroup = getSliceViewOptionsGroup(moduleKey);		
		// No view means REND_NOREND; no view is created.
		if(sliceViewOptionsGroup == null)
			return RenderMode.REND_NOREND;
		return sliceViewOptionsGroup.getSliceViewOptions().getRenderMode();		
		
	}

	public void setSliceMode(ArrayList<Integer> subPos, String moduleKey, int sliceMode){
		
		SliceView view = getSliceView(moduleKey);
		view.setSliceMode(subPos, sliceMode);
		
	}
	
	public void setSubSliceMode(int subPos, String moduleKey, int adjustMode){
		
		SliceView view = getSliceView(moduleKey);
		view.setSubSliceMode(subPos, adjustMode);
		
	}
	
	public HashMap<Integer, Double> getSubViewAttributes(String moduleKey, int subPos){

		SliceViewOptionsGroup optsGrp = getSliceViewOptionsGroup(moduleKey);
		if(optsGrp == null)
			return null;
		return optsGrp.getAttribsDifferentFromCommon(subPos);
		
	}
	
	private SliceViewOptionsGroup getSliceViewOptionsGroup(String moduleKey){
		
		SliceViewOptionsGroup optsGrp = null;
		// A missing view gives null and, unlike getSliceView, creates nothing.
		if(moduleKey == null)
			throw new UnsupportedOperationException("Null ModuleKey not supported!");
		SliceView view = m_SliceViews.get(moduleKey);
		if (view == null) {
			return null;
		}
		optsGrp = view.getSliceViewOptionsGroup();
		return optsGrp;
		
	}

	public SliceView createSliceView(String moduleKey){
		
		SliceView newView = new SliceView(moduleKey);
		// Replaces any existing view of moduleKey, discarding its slice, thickness and options.
		m_SliceViews.put(moduleKey, newView);
		return newView;
		
	}

	public SliceViewOptions getSubSliceViewOptions(int pos, String moduleKey){
		
		SliceViewOptionsGroup optsGrp = getSliceViewOptionsGroup(moduleKey);
		if(optsGrp == null){
			return null;
		}
		SliceViewOptions opts = optsGrp.getSubSliceViewOptions(pos);
		// Falls back to the group's common options when the sub position has none or none with
		// attributes.
		if(opts == null || !opts.hasAttribs()){
			return optsGrp.getSliceViewOptions();
		}
		return opts;
		
	}
	
	public void adjustRend(int adjustMode, double adjustAmount, String moduleKey, ArrayList<Integer> subPositions){

		SliceView view = getSliceView(moduleKey);
		view.adjustSubRend(subPositions, adjustMode, adjustAmount);
		// Event 40 is keyed to the panoramic module of this UI, whatever moduleKey was adjusted.
		fireSliceChangeEvent(40, Constant3D.getPanoramicOfThisModule(m_UIKey));
		
	}
	
	public void setStoredSubViewValue(int pos, int adjustMode, double value, String moduleKey){
		
		SliceView view = getSliceView(moduleKey);
		view.setStoredSubViewValue(pos, adjustMode, value);
		return;
		
	}

	/** clears the slice view options of all views of this model. */
	public void clearSliceViewOptions() {
		
		for (SliceView view : m_SliceViews.values()) {

			view.clearSliceViewOptions();

		}
	}
	
	public class ZoomCache{
		
		String m_ModuleKey;
		double m_ZoomValue;
		int m_ZoomCenterX;
		int m_ZoomCenterY;
		boolean zoomCenterSet = false;
		
		ZoomCache(String moduleKey){
			
			m_ModuleKey = moduleKey;
			
		}
		
		public void setZoomValue(double zoomValue){
			m_ZoomValue = zoomValue;
		}
		public double getZoomValue(){
			return m_ZoomValue;
		}
		
		public void setZoomCenter(int zoomCenterX, int zoomCenterY){
			m_ZoomCenterX = zoomCenterX;
			m_ZoomCenterY = zoomCenterY;
			// Tells a center of (0, 0) apart from none given; m_ZoomValue stays 0.0 until
			// setZoomValue.
			zoomCenterSet = true;
		}
		
		public boolean zoomCenterSet(){
			return zoomCenterSet;
		}
		
		public int getZoomCenterX(){
			return m_ZoomCenterX;
		}
		public int getZoomCenterY(){
			return m_ZoomCenterY;
		}
		
	}

}
