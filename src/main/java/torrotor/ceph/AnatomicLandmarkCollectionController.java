package torrotor.ceph;

import java.util.ArrayList;
import java.util.Iterator;

import javax.vecmath.Point3d;

import torrotor.module.ImageController;
import torrotor.panoramic.OverlayPlanModel;
import torrotor.surgery.SurgeryContainer;

import ralradex.tools.RxLogWriter;

import sellemex.types.AnatomicLandmark;
import sellemex.types.AnatomicLandmarkCollection;
import sellemex.types.CAnnotation;
import sellemex.types.CBoneSegment;
import sellemex.types.CImage;

/**
 * Model for the landmark collection of the ImageController's current image and for the analysis
 * and measurement annotation models built on it. Every change reaches observers through
 * fireModelChangeEvent.
 */
public class AnatomicLandmarkCollectionController extends OverlayPlanModel {
	private AnatomicLandmarkCollection m_AnatomicLandmarkCollection;
	private ImageController m_ImageController;
	
	private SurgeryContainer surgeryContainer_;
	
	private ArrayList<AnatomicLandmarkAnnotationModel> m_AnatomicLandmarkAnnotationModels;
	
	private boolean showCephPoints_ = false;
	private boolean showSurfacePoints_ = false;
	private boolean showRootPoints_ = false;
	private boolean showRotationCenters_ = false;

	private boolean showMeasurements_ = false;
	
	public AnatomicLandmarkCollectionController(ImageController imageController) {
		m_ImageController = imageController;
	}
	
	public void setSurgeryContainer(SurgeryContainer surgeryContainer) {
		surgeryContainer_ = surgeryContainer;
	}

	public void setUserDefinedLandmarkAddingEnabled(boolean enabled) {
		m_AnatomicLandmarkCollection.setUserDefinedLandmarkAddingEnabled(enabled);
	}
		
	public void setRootLandmarkAddingEnabled(boolean enabled) {
		m_AnatomicLandmarkCollection.setRootLandmarkAddingEnabled(enabled);
	}
	
	public void setRotationCenterAddingEnabled(boolean enabled) {
		m_AnatomicLandmarkCollection.setRotationCenterAddingEnabled(enabled);
	}
	
	/**
	 * Adds an anatomic landmark to the collection and its annotation to the owner image
	 * (the given segment, the segment owning the landmark, or the ImageController's current image).
	 * If no configured point is available, a user defined landmark, a root landmark or a rotation center
	 * is added, depending on which adding modes are enabled.
	 * @param point Location in 3d space
	 * @param targetConfiguration one of the CONF-Constants from AnatomicLandmarkConfigurationProvider class
	 * @return Returns the new anatomic landmark.
	 */
	public AnatomicLandmark addAnatomicLandmark(Point3d point, int targetConfiguration, CBoneSegment landMarkOwner) {
		// Refresh the cached collection first, so the landmark goes into the current image's
		// collection and not into one cached from an earlier image. If there is no collection,
		// nothing is added and null is returned.
		if (!updateAnatomicLandmarkCollection())
			return null;
		
		AnatomicLandmark landmark = m_AnatomicLandmarkCollection.addPoint(point, targetConfiguration);

		// If the configured set yields no landmark, the owner becomes the current image and
		// replaces any owner passed in. Only the surface-point configuration keeps the passed
		// owner in that case.
		CImage imageOwner = null;
		if(landmark == null && targetConfiguration != AnatomicLandmarkConfigurationProvider.CONF_SURGERY_SURFACE_POINTS) 
		{
			imageOwner = m_ImageController.getCImage();
			landMarkOwner = imageOwner instanceof CBoneSegment ? (CBoneSegment) imageOwner : null;
		}
		
		// This fallback runs only when there is still no owner after the steps above. The surgery
		// container then names the segment that holds the landmark.
		if(landMarkOwner == null && imageOwner == null && surgeryContainer_ != null)
		{
			landMarkOwner = surgeryContainer_.getOwnerSegmentOfAnatomicLandmark(landmark);
		}
		
		// The last fallback is the current image itself. Without any owner the annotation has
		// nowhere to go, so the method stops.
		CImage tmpLandmarkOwner = landMarkOwner == null ? m_ImageController.getCImage() : landMarkOwner;
		
		if (tmpLandmarkOwner == null)
			return null;
		
		// The fallbacks run in a fixed order: user defined landmark, then root landmark, then
		// rotation center. Each is tried only if the steps before it produced nothing.
		if (landmark == null) {
			if (m_AnatomicLandmarkCollection.getUserDefinedLandmarkAddingEnabled())
				landmark = m_AnatomicLandmarkCollection.addUserDefinedLandmark(point, targetConfiguration);
		}
		
		if (landmark == null) {
			// A root landmark also needs root points to be visible, so a root point is never
			// placed while root points are hidden.
			if (m_AnatomicLandmarkCollection.getRootLandmarkAddingEnabled() && showRootPoints_) {
				landmark = m_AnatomicLandmarkCollection.addRootLandmark(point);
			}
		}
		
		if (landmark == null) {
			if (m_AnatomicLandmarkCollection.getRotationCenterAddingEnabled()) {
				landmark = m_AnatomicLandmarkCollection.addRotationCenter(point);
				
				// Activate immediately
				landmark.getCAnnotation().setSelected(true);
			}
		}
		
		if (landmark != null) {
			// An annotation number below 1 means the annotation is added to the owner as a new
			// one. Otherwise a fresh annotation is created and written over the owner's entry that
			// has the same number.
			if (landmark.getCAnnotation().getAnnotationNumber() < 1)
				tmpLandmarkOwner.addAnnotation(landmark.getCAnnotation());
			else {
				CAnnotation newAnno = landmark.createNewCAnnotation();
				tmpLandmarkOwner.updateAnnotation(newAnno, newAnno.getAnnotationNumber());
			}
			
			// The false argument updates the surgery objects for the new landmark without
			// resetting the center.
			updateCephPointRelatedObjects(landmark, false);
		}
		
		return landmark;
	}
	
	/**
	 * Passes the landmarks of every configuration to the surgery container, or an empty list if
	 * there is no collection, then fires event 40 with both flags set. setSurgeryContainer must
	 * have been called before this.
	 */
	public void updateCephPointRelatedObjects(AnatomicLandmark newLandmark, boolean resetCenter)
	{		
		AnatomicLandmarkCollection collection = getAnatomicLandmarkCollection();
		ArrayList<AnatomicLandmark> landmarks = new ArrayList<AnatomicLandmark>();
		
		if(collection != null)
		{
			// -1: landmarks of all configurations
			landmarks.addAll(collection.getLandmarks(-1));
		}
			
		surgeryContainer_.updateCephPointRelatedObjects(landmarks, resetCenter, newLandmark);
		fireModelChangeEvent(40, true, true);
	}

	/**
	 * Makes internal update to set the field m_AnatomicLandmarkCollection from the current image.
	 * A newly obtained collection gets all configurations applied.
	 * @return true, if m_AnatomicLandmarkCollection exists now.
	 */
	public boolean updateAnatomicLandmarkCollection() {
		// The old reference is kept so that configuring and event 40 happen only when the image
		// returns a different collection object, not on every refresh.
		AnatomicLandmarkCollection oldCollection = m_AnatomicLandmarkCollection;
		
		m_AnatomicLandmarkCollection = null;
		if (m_ImageController != null && m_ImageController.getCImage() != null)
			 m_AnatomicLandmarkCollection = m_ImageController.getCImage().getAnatomicLandmarkCollection();
		
		if (m_AnatomicLandmarkCollection != null && m_AnatomicLandmarkCollection != oldCollection) {
			// A null configuration list applies every known configuration to the new collection.
			AnatomicLandmarkConfigurationProvider.configureCollection(m_AnatomicLandmarkCollection, null);
			fireModelChangeEvent(40, false);
		}
		else if (m_AnatomicLandmarkCollection == null) {
			RxLogWriter.LOG.debug("Anatomic landmark collection empty, closing views, no need to update old views...");
		}
		
		return m_AnatomicLandmarkCollection != null;
	}
	
	/**
	 * Call from outside to let observing views update their view of the anatomic
	 * landmark collection.
	 */
	public void updateAnatomicLandmarks() {
		fireModelChangeEvent(40);
	}
	
	/**
	 * A null or empty list does nothing, not even the surgery update. This method does not refresh
	 * the cached collection, so the collection and a current image must already exist.
	 */
	public void deleteAnatomicLandmarks(ArrayList<AnatomicLandmark> landmarks) {
		if (landmarks == null || landmarks.isEmpty())
			return;
		
		CImage currentImage = m_ImageController.getCImage();
		for (AnatomicLandmark landmark : landmarks) {
		
			m_AnatomicLandmarkCollection.deleteLandmark(landmark);
			
			// The annotation is removed from the current image if it holds it. Otherwise it is
			// removed from each child segment that holds it.
			if (currentImage.getCAnnotations().contains(landmark.getCAnnotation()))
				currentImage.deleteAnnotation(landmark.getCAnnotation().getAnnotationNumber());
			else {
				// Search in segments
				if (currentImage instanceof CBoneSegment) {
					ArrayList<CBoneSegment> segments = ((CBoneSegment) currentImage).getChildSegments(false);
					
					for (CBoneSegment segment : segments) {
						if (segment.getCAnnotations().contains(landmark.getCAnnotation()))
							segment.deleteAnnotation(landmark.getCAnnotation().getAnnotationNumber());
					}
				}
			}
		}
		
		// One surgery update after all deletions, with no new landmark.
		updateCephPointRelatedObjects(null, false);
	}
	
	/**
	 * Each call refreshes from the current image first, so it can fire event 40 as a side effect.
	 */
	public AnatomicLandmarkCollection getAnatomicLandmarkCollection() {
		updateAnatomicLandmarkCollection();
		return m_AnatomicLandmarkCollection;
	}

	public AnatomicLandmark getLandmarkOfType(AnatomicLandmark.Type landmarkType) {
		if (!updateAnatomicLandmarkCollection())
			return null;
		
		return m_AnatomicLandmarkCollection.getLandmarkOfType(landmarkType);
	}
	
	/**
	 * Get the active anatomic landmark within a given configuration's landmark set.
	 * @param targetConfiguration
	 * @return The active anatomic landmark or null, if there is no collection.
	 */
	public AnatomicLandmark getActiveLandmark(int targetConfiguration) {
		if (!updateAnatomicLandmarkCollection())
			return null;
		
		return m_AnatomicLandmarkCollection.getActiveLandmark(targetConfiguration);
	}

	/**
	 * Set a landmark as the active landmark of the given configuration.
	 * @param landmark
	 * @param targetConfiguration
	 * @return The result of the collection, false if there is no collection.
	 */
	public boolean setActiveLandmark(AnatomicLandmark landmark, int targetConfiguration) {
		// Event 41 fires whenever a collection exists, even if the collection returns false.
		if(updateAnatomicLandmarkCollection())
		{
			boolean retVal = m_AnatomicLandmarkCollection.setActiveLandmark(landmark, targetConfiguration);
			fireModelChangeEvent(41);
			
			return retVal;
		}
		
		return false;
	}
	
	/**
	 * Add angle analysis between landmarks of the given types.
	 * Updated in updateAnatomicLandmarkAnnotations().
	 */
	public AnatomicLandmarkAnnotation addAnatomicLandmarkAnalysisAnnotation(String name, AnatomicLandmark.Type typeP1, AnatomicLandmark.Type typeP2, AnatomicLandmark.Type typeP3) {
		
		// The model list is created on first use by each method that touches it, so it is never
		// null after any of them has run.
		if (m_AnatomicLandmarkAnnotationModels == null)
			m_AnatomicLandmarkAnnotationModels = new ArrayList<AnatomicLandmarkAnnotationModel>();
		
		AnatomicLandmarkAnnotation angle = new AnatomicLandmarkAnnotation(name, typeP1, typeP2, typeP3);
		// The model gets the surgery container held at this moment.
		AnatomicLandmarkAnnotationModel annoModel = new AnatomicLandmarkAnnotationModel(angle, surgeryContainer_);
		m_AnatomicLandmarkAnnotationModels.add(annoModel);
		
		return angle;
	}
	
	/**
	 * Add distance analysis between landmarks of the given types.
	 * Updated in updateAnatomicLandmarkAnnotations().
	 */
	public AnatomicLandmarkAnnotation addAnatomicLandmarkAnalysisAnnotation(String name, AnatomicLandmark.Type typeP1, AnatomicLandmark.Type typeP2) {
	
		if (m_AnatomicLandmarkAnnotationModels == null)
			m_AnatomicLandmarkAnnotationModels = new ArrayList<AnatomicLandmarkAnnotationModel>();

		AnatomicLandmarkAnnotation distance = new AnatomicLandmarkAnnotation(name, typeP1, typeP2);
		AnatomicLandmarkAnnotationModel annoModel = new AnatomicLandmarkAnnotationModel(distance, surgeryContainer_);
		m_AnatomicLandmarkAnnotationModels.add(annoModel);
		
		return distance;
	}
	
	/**
	 * Add angle measurement between the given landmarks.
	 */
	public AnatomicLandmarkAnnotation addAnatomicLandmarkMeasurementAnnotation(String name, AnatomicLandmark landmarkP1, AnatomicLandmark landmarkP2, AnatomicLandmark landmarkP3) {
		
		// No change event fires here. The two-point variant below fires event 44.
		if (m_AnatomicLandmarkAnnotationModels == null)
			m_AnatomicLandmarkAnnotationModels = new ArrayList<AnatomicLandmarkAnnotationModel>();
		
		AnatomicLandmarkAnnotation angle = new AnatomicLandmarkAnnotation(name, landmarkP1, landmarkP2, landmarkP3);
		AnatomicLandmarkAnnotationModel annoModel = new AnatomicLandmarkAnnotationModel(angle, surgeryContainer_);
		m_AnatomicLandmarkAnnotationModels.add(annoModel);
		
		return angle;
	}
	
	/**
	 * Add distance measurement between the given landmarks.
	 */
	public AnatomicLandmarkAnnotation addAnatomicLandmarkMeasurementAnnotation(String name, AnatomicLandmark landmarkP1, AnatomicLandmark landmarkP2) {

		if (m_AnatomicLandmarkAnnotationModels == null)
			m_AnatomicLandmarkAnnotationModels = new ArrayList<AnatomicLandmarkAnnotationModel>();
		
		AnatomicLandmarkAnnotation distance = new AnatomicLandmarkAnnotation(name, landmarkP1, landmarkP2);
		AnatomicLandmarkAnnotationModel annoModel = new AnatomicLandmarkAnnotationModel(distance, surgeryContainer_);
		m_AnatomicLandmarkAnnotationModels.add(annoModel);
		fireModelChangeEvent(44);
		
		return distance;
	}
	
	/**
	 * Remove all measurement annotation models
	 */
	public void resetAnatomicLandmarkAnnotationMeasurements() {
		// Only measurement models are removed and analysis models stay. Iterator.remove lets
		// entries be removed during the loop without a ConcurrentModificationException. No change
		// event fires.
		if (m_AnatomicLandmarkAnnotationModels == null || m_AnatomicLandmarkAnnotationModels.isEmpty())
			return;
		
		Iterator<AnatomicLandmarkAnnotationModel> iter = m_AnatomicLandmarkAnnotationModels.iterator();
		while (iter.hasNext()) {
			AnatomicLandmarkAnnotationModel modell = iter.next();
			if (modell.getAnnotation().isMeasurementType()) {
				iter.remove(); 
			}
		}
	}
	
	/**
	 * Delete AnatomicLandmarkAnnotation from m_AnatomicLandmarkAnnotationModels
	 */
	public void deleteAnatomicLandmarkMeasurementAnnotation(ArrayList<AnatomicLandmarkAnnotation> annotations) {
		
		// Works in two passes: it first marks matching annotations deleted, then builds a new list
		// without them, so no index shifts while scanning. annotations must not be null when
		// models exist.
		if (m_AnatomicLandmarkAnnotationModels == null)
			m_AnatomicLandmarkAnnotationModels = new ArrayList<AnatomicLandmarkAnnotationModel>();
		
		if(m_AnatomicLandmarkAnnotationModels != null &&  m_AnatomicLandmarkAnnotationModels.size() > 0) {
			for(AnatomicLandmarkAnnotation deleteAnnotation : annotations) {
				for(int i = 0; i < m_AnatomicLandmarkAnnotationModels.size(); i++) {
					AnatomicLandmarkAnnotation anno = m_AnatomicLandmarkAnnotationModels.get(i).getAnnotation();
					if(deleteAnnotation.equals(anno)) {
						anno.setDeleted();
					}
				}
			}
		}
		// The rebuild also drops models whose annotation had been marked deleted earlier.
		ArrayList<AnatomicLandmarkAnnotationModel> newList = new ArrayList<AnatomicLandmarkAnnotationModel>();
		for(int i = 0; i < m_AnatomicLandmarkAnnotationModels.size(); i++) {
			AnatomicLandmarkAnnotation anno = m_AnatomicLandmarkAnnotationModels.get(i).getAnnotation();
			if(!anno.isDeleted()) {
				newList.add(m_AnatomicLandmarkAnnotationModels.get(i));
			}
		}
		// Replace list without deleted
		m_AnatomicLandmarkAnnotationModels = newList;
		fireModelChangeEvent(44);
	}

	/**
	 * Notify observers that the measurement annotations changed.
	 */
	public void updateAnatomicLandmarkMeasurementAnnotations() {
		fireModelChangeEvent(44);
	}
	
	/**
	 * Re-binds the analysis and measurement annotation models to the current landmarks of their types
	 * and notifies observers.
	 */
	public void updateAnatomicLandmarkAnnotations() {
		// Uses the cached collection without refreshing it, so a collection must exist whenever a
		// model of analysis or measurement type is present. A model whose landmark types do not
		// all resolve keeps its previous points.
		if (m_AnatomicLandmarkAnnotationModels == null)
			m_AnatomicLandmarkAnnotationModels = new ArrayList<AnatomicLandmarkAnnotationModel>();
		
		for (AnatomicLandmarkAnnotationModel annoModel : m_AnatomicLandmarkAnnotationModels) {
			AnatomicLandmarkAnnotation anno = annoModel.getAnnotation();
			
			// Only analysis and measurement annotations are bound to landmarks
			if (anno.isAnalysisType() || anno.isMeasurementType()) {
				
				// 2: distance
				if (anno.getType() == 2) {
					AnatomicLandmark p1 = m_AnatomicLandmarkCollection.getLandmarkOfType(anno.getTypeP1());
					AnatomicLandmark p2 = m_AnatomicLandmarkCollection.getLandmarkOfType(anno.getTypeP2());
					
					if (p1 != null && p2 != null)
						annoModel.setPoints(p1, p2, surgeryContainer_);
				}
				
				// 1: angle
				if (anno.getType() == 1) {
					AnatomicLandmark p1 = m_AnatomicLandmarkCollection.getLandmarkOfType(anno.getTypeP1());
					AnatomicLandmark p2 = m_AnatomicLandmarkCollection.getLandmarkOfType(anno.getTypeP2());
					AnatomicLandmark p3 = m_AnatomicLandmarkCollection.getLandmarkOfType(anno.getTypeP3());
					
					if (p1 != null && p2 != null && p3 != null)
						annoModel.setPoints(p1, p2, p3, surgeryContainer_);
				}
			}
		}
		
		fireModelChangeEvent(44);
	}
	
	/**
	 * Get anatomic landmark annotation models (or the currently available ones)  
	 */
	public ArrayList<AnatomicLandmarkAnnotationModel> getAnatomicLandmarkAnnotationModels() {
		// Returns the live list, not a copy, until a deletion replaces it.
		if (m_AnatomicLandmarkAnnotationModels == null)
			m_AnatomicLandmarkAnnotationModels = new ArrayList<AnatomicLandmarkAnnotationModel>();
		
		return m_AnatomicLandmarkAnnotationModels;
	}
	
	public void surgicalCuttingPlanesChanged() {
		fireModelChangeEvent(45);
	}

	/**
	 * Activate/deactivate the visibility of surface points. 
	 * @param value
	 * @param update
	 */
	public void setSurfacePointsVisibility(boolean value, boolean update) {
		// Surface and ceph visibility both fire event 40. The third argument is the inverse of
		// update.
		showSurfacePoints_ = value;
		fireModelChangeEvent(40, value, !update);
	}
	
	/**
	 * Activate/deactivate the visibility of anatomic landmarks.
	 * Root points and rotation centers are handled separately.
	 * @param value
	 * @param update
	 */
	public void setCephPointsVisibility(boolean value, boolean update) {
		showCephPoints_ = value;
		fireModelChangeEvent(40, value, !update);
	}

	public void setRootPointsVisibility(boolean value, boolean update) {
		// This flag also gates adding root landmarks in addAnatomicLandmark.
		showRootPoints_ = value;
		fireModelChangeEvent(47, value, !update);
	}
	
	public void setRotationCenterVisibility(boolean value, boolean update) {
		showRotationCenters_ = value;
		fireModelChangeEvent(46, value, !update);
	}
	
	/**
	 *  Show or hide all measurements. 
	 * @param value if true, show all.
	 */
	public void setMeasurementsVisibility(boolean value, boolean update) {
		showMeasurements_ = value;
		fireModelChangeEvent(44, value, !update);		
	}
	
	public boolean getSurfacePointsVisibility() {
		return showSurfacePoints_;
	}
	
	public boolean getCephPointsVisibility() {
		return showCephPoints_;
	}
	
	public boolean getRootPointsVisibility() {
		return showRootPoints_;
	}
	
	public boolean getRotationCenterVisibility() {
		return showRotationCenters_;
	}
	
	public boolean getMeasurementsVisibility() {
		return showMeasurements_;
	}
	
}
