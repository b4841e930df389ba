/*
 * Keeps the surface models shown over a scan, the scan they are placed against, and the 3D
 * measurements attached to that scan. loadSurfaceModels first runs upgradeToRxVersion45, which
 * removes duplicate overlays and surface params and saves the image. It then finds the scan
 * through the controller's active overlays and builds one model for it and one for each params
 * entry that names another image. Deleting a model removes its overlay, marks its params with
 * status 3, saves the scan and drops measurements whose vertices point at the model. Listeners
 * hear of changes through fireModelChangeEvent: code 35 for models, 26 for measurements and 38 for
 * overlays. Methods that touch measurements or delete models read m_CurrentScan, so it must be set
 * first by setCImage or loadSurfaceModels.
 */
package torrotor.surfacescan;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Vector;

import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import belsatec.res.img.ResImg;

import torrotor.module.ImageController;
import torrotor.panoramic.OverlayPlanModel;
import torrotor.res.ResImg3D;

import ralradex.tools.RxLogWriter;

import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.types.SurfaceModel;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Overlay;
import sellemex.typesg.SurfaceParams;

/**
 * fireModelChangeEvent is not defined here, so it is inherited from OverlayPlanModel.
 */
public class SurfaceController extends OverlayPlanModel {
	
	/**
	 * Supplies overlays, the imageAvailable flag that picks branches throughout, and the imaging
	 * proxy used to fetch, save and read images.
	 */
	private ImageController m_ImageController;
	/**
	 * The image that surface params and measurements are attached to. It is null until setCImage
	 * or loadSurfaceModels sets it, is reset by clearSurfaceModels, and is moved to another
	 * model's image when deleteSurfaceModels removes its own model.
	 */
	private CImage m_CurrentScan;
	/**
	 * Created lazily by loadSurfaceModels and addSurfaceModel and set back to null by
	 * clearSurfaceModels, so getSurfaceModels can return null; hasSurfaceModels treats null and
	 * empty alike.
	 */
	private ArrayList<SurfaceModel> m_SurfaceModels;
	/**
	 * Null until addMeasurement, loadMeasurements or refreshMeasurements runs; the last two
	 * replace the whole list.
	 */
	private ArrayList<CAnnotation> m_Measurements;
	
	public SurfaceController(ImageController imageController) {
		m_ImageController = imageController;
	}
	
	public void setCImage(CImage cimage) {
		m_CurrentScan = cimage;
	}
	public ImageController getImageController() {
		return m_ImageController;
	}
	
	public boolean imageAvailable() {
		return m_CurrentScan != null; 
	}
	
	public CImage getCurrentScan() {
		return m_CurrentScan;
	}
	
	public ArrayList<SurfaceModel> getSurfaceModels() {
		return m_SurfaceModels;
	}
	
	public boolean hasSurfaceModels() {
		if (m_SurfaceModels == null || m_SurfaceModels.isEmpty())
			return false;
		return true;
	}

	/**
	 * New models are appended to any already in the list; clearSurfaceModels is what empties it.
	 * Event 35 fires even when no scan is found and nothing is added.
	 */
	public void loadSurfaceModels(CImage currentCImage){
		
		if (m_SurfaceModels == null) {
			m_SurfaceModels = new ArrayList<SurfaceModel>();
		}
		
		// This runs before anything is read, so duplicate overlays and params are already removed
		// and saved. A true result makes the code below fetch the image again to get the stored
		// state.
		boolean isDirty = upgradeToRxVersion45(currentCImage);

		LinkedList<Overlay> overlays=null;
		LinkedList<SurfaceParams> surfaceParams=null;
		
		// With an image open, the scan passed in is replaced by the first type 1 or 7 overlay
		// whose image loads. If getCImage returns null for every overlay, currentCImage ends up
		// null even when one was passed in. A throwing fetch leaves the previous value and moves
		// on to the next overlay.
		if (m_ImageController.imageAvailable()) {
			
			overlays = m_ImageController.getActiveOverlays();
			
			for (Overlay o : overlays) {
				try {
					if (o.getType() == 1 || o.getType() == 7) {
						boolean getPixels = true;
			            boolean getThumbnail = false;
			            ImageInfo ii = new ImageInfo();
			            ii.setImageID(o.getPfImageID());
						currentCImage = m_ImageController.getImagingProxy().getCImage(ii, getPixels, getThumbnail);
	
						if (currentCImage != null)
							break;
					}
				} catch (Exception e) {
				}
			}
		}

		if (currentCImage != null) {
			// upgradeToRxVersion45 saved its changes to a local copy only, so the stored image is
			// fetched again here. If the fetch fails, the object already held is used.
			if (isDirty) {
				try {
					boolean getPixels = true;
		            boolean getThumbnail = false;
		            ImageInfo ii = new ImageInfo();
		            ii.setImageID(currentCImage.getImageID());
					CImage cimage = m_ImageController.getImagingProxy().getCImage(ii, getPixels, getThumbnail);
					currentCImage = cimage;
				} catch (Exception e) {
				}
			}
			
			// A volume opened with its overlays has no current scan yet: the scan found here is
			// the current one, as the shapes of its models are placed against it.
			if (m_CurrentScan == null)
				m_CurrentScan = currentCImage;
			// surfaceParams holds every active entry. curp is the entry for the scan itself and
			// may be null.
			surfaceParams = currentCImage.getActiveSurfaceParamsList();
			SurfaceParams curp = currentCImage.getSurfaceParamsWithImageID(currentCImage.getImageID());
			ImageAttrib atr = currentCImage.getAttrib(CImage.AT_THUMBNAIL_PATH);
			// The thumbnail bytes are fetched from the path attribute. If the fetch fails, arr
			// stays null and is still passed to setArrImage. A null exception message is logged as
			// an empty string.
			if(atr!=null &&atr.getStringValue()!=null){
				byte[] arr =null;
				try {
					arr = m_ImageController.getImagingProxy().getBinaryFile(atr.getStringValue());
				} catch (Exception e) {
					String msg = e.getMessage();
					msg = msg == null ? "" : msg;
					RxLogWriter.LOG.info("Failed loading thumbnail for surface model");
					RxLogWriter.LOG.info(msg);
				}	
				currentCImage.setArrImage(arr);
			}
			SurfaceModel sm = createSurfaceModel(currentCImage, curp);
			if(sm!=null){
				if(curp!=null && sm.getOverlay()!=null && sm.getOverlay().getEnabled()==0){
					sm.setVisible(false);
				}
				m_SurfaceModels.add(sm);
			}
			
			// Each entry whose image ID differs from the scan's gets its own model. Entries whose
			// image comes back null or throws are skipped without logging.
			if(surfaceParams!=null){
				for(SurfaceParams sp : surfaceParams){
					if(sp.getImageID()!=currentCImage.getImageID()){
						try {
							boolean getPixels = true;
				            boolean getThumbnail = false;
				            ImageInfo ii = new ImageInfo();
				            ii.setImageID(sp.getImageID());
							CImage cimage = m_ImageController.getImagingProxy().getCImage(ii, getPixels, getThumbnail);
							if (cimage != null){
								sm = createSurfaceModel(cimage, sp);
								if(sm!=null){
									m_SurfaceModels.add(sm);
								}
							}
						} catch (Exception e) {
						}
					}
				}
			}
		}	
		fireModelChangeEvent(35);
	}
	
	/**
	 * Works in passes. When an image is open and no scan is given, it removes duplicate type 1
	 * overlays that share a pfImageID, keeping the first in list order. It then deletes type 1
	 * overlays whose image no longer loads and takes the first one that loads as the scan. Next it
	 * marks later duplicate params with status 3, and adds PROFACE params for active overlays that
	 * have none. Returns whether anything changed.
	 */
	private boolean upgradeToRxVersion45(CImage currentCImage) {
		LinkedList<Overlay> overlays=null;
		LinkedList<SurfaceParams> surfaceParams=null;
		boolean isDirty = false;
		
		if (m_ImageController.imageAvailable() && currentCImage==null) {
			overlays = m_ImageController.getOverlays();
			
			if (overlays!=null &&overlays.size()>0) {
				
				LinkedList<Overlay> overlaysCopy = new LinkedList<Overlay>(overlays);
				// Example: A and B share pfImageID 5, and C has 7. For A, the inner loop sets
				// firstFound at A itself, so nothing is deleted. For B, firstFound is set at A and
				// B then matches itself, so B is deleted. C matches only itself and is kept.
				for (Overlay overlay : overlays) {
					if (overlay.getType() == 1) {
						boolean firstFound = false;
						for (Overlay overlayCopy : overlaysCopy) {
							if (overlayCopy.getType() == 1) { 
								if(!firstFound && overlay.getPfImageID()==overlayCopy.getPfImageID()){
									firstFound = true;
								} else if(firstFound && overlay == overlayCopy) {
									m_ImageController.deleteOverlay(overlay);
									isDirty = true;
								}
							}
						}
					}
				}				
				
		    	// The list is read again so overlays deleted above are not visited. Once a scan
		    	// has been chosen, later overlays whose image loads match neither branch and are
		    	// left alone.
		    	overlays = m_ImageController.getOverlays();
				for (Overlay o : overlays) {
					if (o.getType() == 1) {
						try {
							boolean getPixels = true;
				            boolean getThumbnail = false;
				            ImageInfo ii = new ImageInfo();
				            ii.setImageID(o.getPfImageID());
							CImage cimage = m_ImageController.getImagingProxy().getCImage(ii, getPixels, getThumbnail);
							if (cimage != null && currentCImage == null) {
								currentCImage = cimage;
								surfaceParams = currentCImage.getSurfaceParamsList();
							} else if (cimage == null) {
								//proface image is missing but there is an overlay for it, delete the overlay
								m_ImageController.deleteOverlay(o);
								isDirty = true;
								continue;
							}
						} catch (Exception e) {
						}
					}
				}
			}
		} else if (currentCImage!=null) {
			surfaceParams = currentCImage.getSurfaceParamsList();
		}

		// Same keep-the-first pattern as for overlays. Later entries with an image ID already seen
		// get status 3 instead of being removed, and the whole list is written back to the image.
		if(surfaceParams!=null && surfaceParams.size()>0) {
			
			LinkedList<SurfaceParams> surfaceParamsCopy = new LinkedList<SurfaceParams>(surfaceParams);
			for (SurfaceParams sp : surfaceParams) {
				boolean firstFound = false;
				for (SurfaceParams spCopy : surfaceParamsCopy) {
					if(!firstFound && sp.getImageID() == spCopy.getImageID()) {
						firstFound = true;
					} else if (firstFound && sp == spCopy) {
						sp.setStatus(3);
						isDirty = true;
					}
				}
			}
			currentCImage.setSurfaceParamsList(surfaceParams);
		}
		
		// overlays is non-null only in the branch where no scan was passed in. So missing PROFACE
		// params are added only when this method found the scan itself.
		if(currentCImage!=null &&surfaceParams!=null && overlays!=null) {
			
			for (Overlay o : overlays) {
				if (o.getType() == 1) {
					if(o.getStatus()==1){
						
						boolean overlayFound = false;
						for(SurfaceParams sp : surfaceParams){
							if(o.getPfImageID()==sp.getImageID()){
								overlayFound = true;
								break;
							}
						}
						if(!overlayFound){
							try {
								boolean getPixels = true;
					            boolean getThumbnail = false;
					            ImageInfo ii = new ImageInfo();
					            ii.setImageID(o.getPfImageID());
								CImage profaceCImage = m_ImageController.getImagingProxy().getCImage(ii, getPixels, getThumbnail);
								SurfaceParams newSurfaceParams = initSurfaceParams(currentCImage, profaceCImage, SurfaceModel.SurfaceType.PROFACE);
								currentCImage.addSurfaceParams(newSurfaceParams);
								isDirty = true;
							} catch (Exception e) {
							}
						}
				
					}
				}
			}
		}
			
		// updateImage's result goes to the local variable only, so the caller's object is not
		// replaced. loadSurfaceModels fetches the image again when this returns true.
		if(currentCImage!=null && isDirty){
			try {
				currentCImage = m_ImageController.getImagingProxy().updateImage(currentCImage);
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}			
		}
		return isDirty;
	}
	
	/**
	 * Expects m_CurrentScan to be set. Returns true only when no image is open and an ID names the
	 * current scan's model; that model is kept and the caller is expected to report it. Event 35
	 * fires only if a model was removed.
	 */
	public boolean deleteSurfaceModels(Vector<Integer> ids){

		if (m_SurfaceModels == null) {
			return false;
		}

		// The loops below iterate over this copy, because deleteSurfaceModel removes entries from
		// m_SurfaceModels.
		ArrayList<SurfaceModel> surfaceModels = new ArrayList<SurfaceModel>(m_SurfaceModels);
		
		boolean found = false;
		boolean showErrorMessage=false;
		
		if(m_ImageController.imageAvailable()){
			// When the current scan's own model is among those deleted, the models are removed
			// while m_CurrentScan still points at the old scan, so their params statuses are
			// written there.
			if(ids.contains(m_CurrentScan.getImageID())){
				for(Integer id : ids){
					for (SurfaceModel sm : surfaceModels) {
						if (sm != null && id == sm.getImageId()) {
							deleteSurfaceModel(sm);
							found = true;
						} 
					}					
				}
				// The first remaining model's image becomes the scan. Its own params that point
				// back at itself get status 3. If no model remains, m_CurrentScan stays null.
				m_CurrentScan=null;
				if(!m_SurfaceModels.isEmpty()){
					m_CurrentScan = m_SurfaceModels.get(0).getOwnerCImage();
					LinkedList<SurfaceParams> params = m_CurrentScan.getSurfaceParamsList();
					for (SurfaceParams sp : params) {
						if (sp.getRefImageID() == m_CurrentScan.getImageID()) {
							sp.setStatus(3);
						}
					}
				}
				if(m_CurrentScan!=null){
					// Each remaining model gets new params relative to the new scan. These copy
					// position, rotation, colour and visibility from its old params, but not image
					// IDs or status.
					m_SurfaceModels.forEach(sm -> {
						SurfaceParams newParams = initSurfaceParams(m_CurrentScan, sm.getOwnerCImage(), sm.getType());
						SurfaceParams origParams = sm.getSurfaceParams();
						if(origParams!=null){
							copySurfaceParams(origParams, newParams);
						}
						m_CurrentScan.addSurfaceParams(newParams);
						sm.setSurfaceParams(newParams);
					});
					// Saving the scan also runs refreshMeasurements, because this image is
					// m_CurrentScan.
					updateCImage(m_CurrentScan, null);
					// Models are linked again to the active params with the same image ID, so they
					// hold the objects that exist after the save.
					m_SurfaceModels.forEach(sm -> {
						for(SurfaceParams sp : m_CurrentScan.getActiveSurfaceParamsList()){;
							if(sp.getImageID()==sm.getImageId()){
								sm.setSurfaceParams(sp);
								break;
							}
						}
					});
				}
			}else{
				for(Integer id : ids){
					for (SurfaceModel sm : surfaceModels) {
						if (sm != null && id == sm.getImageId()) {
							deleteSurfaceModel(sm);
							found = true;
						} 
					}				
				}
			}
			
		}else{
			for(Integer id : ids){
				for (SurfaceModel sm : surfaceModels) {
					// With no image open, a model is deleted only if its ID is not the current
					// scan's. The error flag check is reached only when the delete branch did not
					// continue.
					if (sm != null && id != m_CurrentScan.getImageID() && id == sm.getImageId()) {
						deleteSurfaceModel(sm);
						found = true;
						continue;
					}
					if(id == sm.getImageId() && sm.getImageId() == getCurrentScan().getImageID()) {
						showErrorMessage = true;
					}
				}				
			}
		}
		
		if (found) {
			fireModelChangeEvent(35);
		}
		return showErrorMessage;
	}
		
	/**
	 * The overlay and params updates must come before removing the model from the list.
	 * updateCImage is called even when sp is null, but it does nothing unless the image reports
	 * itself dirty.
	 */
	private void deleteSurfaceModel(SurfaceModel sm){
		
		Overlay overlay =sm.getOverlay();
		if (overlay != null) {
			m_ImageController.deleteOverlay(overlay);
		}

		SurfaceParams sp = sm.getSurfaceParams();
		
		if(sp!=null){
			sp.setStatus(3);
			m_CurrentScan.updateSurfaceParams(sm);
		}
		
		updateCImage(m_CurrentScan, null);	
		deleteMeasurements(sm);
		m_SurfaceModels.remove(sm);
		
	}
	/**
	 * Builds the model with createSurfaceModel, appends it and fires event 35.
	 */
	public SurfaceModel addSurfaceModel(CImage cimage, SurfaceParams surfaceParams) {
		if (m_SurfaceModels == null) {
			m_SurfaceModels = new ArrayList<SurfaceModel>();
		}
		
		SurfaceModel sm = createSurfaceModel(cimage, surfaceParams);
		
		if(sm!=null){
			m_SurfaceModels.add(sm);
			fireModelChangeEvent(35);
			return sm;
		}
		
		return null;
	}

	/**
	 * The comment is stored as an image attribute. It is saved only if replaceAttribute leaves the
	 * image dirty, since updateCImage checks that.
	 */
	public void updateComment(SurfaceModel sm) {
		CImage cimage = sm.getOwnerCImage();
		if(cimage!=null){
			cimage.replaceAttribute(CImage.AT_IMAGE_COMMENTS, sm.getComment());
			updateCImage(cimage, null);
		}
	}
	
	/**
	 * Does nothing unless the image is dirty. A given thumbnail is stored before the image is
	 * saved. The stored copy is merged back into cimage so other references to it see the result,
	 * and measurements are rebuilt when cimage is the current scan. Returns the stored copy, or
	 * null when cimage is null, not dirty, or the save throws; a thrown exception is logged.
	 */
	public CImage updateCImage(CImage cimage, BufferedImage thumbImage) {
		if (cimage != null) {
			boolean dirty = cimage.isDirty();
			if (dirty) {
				try {
					if(thumbImage !=null){
						m_ImageController.getModule().updateProFaceThumbnail(cimage, thumbImage);	
					}
					CImage updatedCImage = m_ImageController.getImagingProxy().updateImage(cimage);
					cimage.updateContents(updatedCImage);
					if (cimage == m_CurrentScan)
						refreshMeasurements();
					return updatedCImage;
				} catch (Exception e) {
					RxLogWriter.LOG.catching(e);
				}
			}
		}		
		return null;
	}
	/**
	 * Sets all three fields to null rather than emptying them, so the getters return null
	 * afterwards. Then fires event 35 for models and event 26 for measurements.
	 */
	public void clearSurfaceModels(){
		m_CurrentScan=null;
		m_SurfaceModels = null;		
		m_Measurements = null;
		fireModelChangeEvent(35);
		fireModelChangeEvent(26);
	}
	
	/**
	 * The type comes from the SurfaceModel constructor and changes to RENDERING_SNAPSHOT when the
	 * overlay subtype is 9. An overlay is attached only when an image is open and the type is
	 * PROFACE or IMPORT_MODEL. The params take the overlay's colour and enabled flag. Texture
	 * contrast, brightness and sharpness are copied only when the attribute is not -1.
	 */
	public SurfaceModel createSurfaceModel(CImage cimage, SurfaceParams surfaceParams){
		
		SurfaceModel sm = new SurfaceModel(cimage);
		int subType = sm.getCSurfaceOverlay().getType();

		if (subType == 9) {
			sm.setType(SurfaceModel.SurfaceType.RENDERING_SNAPSHOT);
		}
		
		String name = cimage.getImageDateTime();
		sm.setName(name);

		String comment = cimage.getStringAttrib(CImage.AT_IMAGE_COMMENTS);
		// A comment made only of spaces counts as empty. The default text depends on type; any
		// other type keeps the blank or null value.
		if(comment==null || comment.trim().length() <1 ){
			if(sm.getType()==SurfaceModel.SurfaceType.PROFACE){
				comment = ResImg.L_PROFACE;
			}else if(sm.getType()==SurfaceModel.SurfaceType.IMPORT_MODEL){
				comment = ResImg.L_DENTAL_MODEL;				
			} else if (sm.getType()== SurfaceModel.SurfaceType.RENDERING_SNAPSHOT) {
				comment = ResImg.L_RENDERING_SNAPSHOT;
			}
		}
		sm.setComment(comment);
		
		if (m_ImageController.imageAvailable()) {	
			if(sm.getType().equals(SurfaceModel.SurfaceType.PROFACE) 
					|| sm.getType().equals(SurfaceModel.SurfaceType.IMPORT_MODEL)) {
				Overlay overlay = addOverlay(cimage);	
				if (overlay != null) {
					sm.setOverlay(overlay);
					if (surfaceParams != null) {
						surfaceParams.setColor(overlay.getColor());
						surfaceParams.setVisible(overlay.getEnabled());
					}
				}
			}
		}
		
		Matrix4d orientation = cimage.getOrientationMatrix();
		
		// A snapshot with no stored orientation gets one built from its offset attributes. That
		// matrix is saved, so later loads read it back instead of building it again.
		if (sm.getType().equals(SurfaceModel.SurfaceType.RENDERING_SNAPSHOT) && orientation == null) {
//			set orientation to rendering snapshot model
			orientation = createOrientationMatrixForRenderingSnapshot(sm);			
			cimage.setOrientationMatrix(orientation);
			updateCImage(cimage, null);
		}
		
		sm.setOrientation(orientation);
		sm.setSurfaceParams(surfaceParams);
		
		if(sm.getOverlay()!=null){
			if(sm.getOverlay().getEnabled()==0){
				sm.setVisible(false);
			}else{
				sm.setVisible(true);
			}
		}
		
		if (sm.getTexture() != null) {
			if (cimage.getIntAttrib(CImage.AT_CONTRAST) != -1) {
				sm.setContrast(cimage.getIntAttrib(CImage.AT_CONTRAST));
			}
			
			if (cimage.getIntAttrib(CImage.AT_BRIGHTNESS) != -1) {
				sm.setBrightness(cimage.getIntAttrib(CImage.AT_BRIGHTNESS));
			}
			
			if (cimage.getIntAttrib(CImage.AT_SHARPNESS) != -1) {
				sm.setSharpen(cimage.getIntAttrib(CImage.AT_SHARPNESS));
			}
		}
		
		return sm; 
	}
	
	/**
	 * Returns the identity unless all six offset attributes are present. setEuler resets the
	 * non-rotational part of the transform, so the translation is set after it. Transform3D takes
	 * the angles in radians.
	 */
	private Matrix4d createOrientationMatrixForRenderingSnapshot(SurfaceModel renderingSnapshot) {
		CImage cimage = renderingSnapshot.getOwnerCImage();
		Matrix4d orientation = new Matrix4d();
		orientation.setIdentity();
		
		if(cimage.getAttrib(CImage.AT_PF_OFFSET_ROT_X) == null) {
			return orientation;
		}
		if(cimage.getAttrib(CImage.AT_PF_OFFSET_ROT_Y) == null) {
			return orientation;
		}
		if(cimage.getAttrib(CImage.AT_PF_OFFSET_ROT_Z) == null) {
			return orientation;
		}
		
		if(cimage.getAttrib(CImage.AT_PF_OFFSET_X) == null) {
			return orientation;
		}
		if(cimage.getAttrib(CImage.AT_PF_OFFSET_Y) == null) {
			return orientation;
		}
		if(cimage.getAttrib(CImage.AT_PF_OFFSET_Z) == null) {
			return orientation;
		}
		Transform3D orientationTfx = new Transform3D();
		orientationTfx.setIdentity();
		orientationTfx.setEuler(new Vector3d(cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_ROT_X), 
				cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_ROT_Y), cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_ROT_Z)));
		orientationTfx.setTranslation(new Vector3d(cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_X), 
				cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_Y), cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_Z)));
		orientationTfx.get(orientation);
		return orientation;
	}

	/**
	 * Reuses an existing type 1 overlay for the image's ID, so calling this again for the same
	 * image does not add a second overlay. Otherwise registers a new PROFACE overlay and returns
	 * the registered object, or null if registering throws; the exception is logged.
	 */
	public Overlay addOverlay(CImage cimage) {
		int overlayType= 1;
		Overlay overlay = m_ImageController.getOverlay(overlayType, cimage.getImageID());
		
		if(overlay!=null){
			return overlay;
		}
		
		Overlay newOverlay = createNewOverlay(cimage, SurfaceModel.SurfaceType.PROFACE);
		
		if (newOverlay != null) {
			try {
				newOverlay = m_ImageController.addOverlay(newOverlay);
				return newOverlay;
			} catch(Exception e) {
				RxLogWriter.LOG.catching(e);
			}
		}
		return null;
	}

	/**
	 * New params have an empty name and zero position and rotation. The colour is white, or
	 * 0,128,255 for PROFACE, packed as red<<16 | green<<8 | blue: 0<<16 | 128<<8 | 255 = 33023.
	 */
	public SurfaceParams initSurfaceParams(CImage refImage, CImage cimage, SurfaceModel.SurfaceType type) {
		Matrix4d offsetMat = new Matrix4d();
		offsetMat.setIdentity();
		
		SurfaceParams surfaceParams = new SurfaceParams();
		surfaceParams.setImageID(cimage.getImageID());
		surfaceParams.setRefImageID(refImage.getImageID());
		
		surfaceParams.setName("");
		
//		set position
		surfaceParams.setX(0);
		surfaceParams.setY(0);
		surfaceParams.setZ(0);
		
//		set rotation
		surfaceParams.setRotX(0.0);
		surfaceParams.setRotY(0.0);
		surfaceParams.setRotZ(0.0);
		
//		set color
		Color color = Color.WHITE;
		
		if (type.equals(SurfaceModel.SurfaceType.PROFACE)) {
			color = new Color(0, 128, 255);
		}
		
		int rgb = ((color.getRed() & 0xFF) << 16) | ((color.getGreen() & 0xFF) << 8)
				| ((color.getBlue() & 0xFF));
		
		surfaceParams.setColor(rgb);

		return surfaceParams;
	}
	
	/**
	 * Copies everything except image IDs and status, so the target keeps the IDs that link it to
	 * its new reference image.
	 */
	private void copySurfaceParams(SurfaceParams source, SurfaceParams target) {
		
		target.setName(source.getName());
		target.setX(source.getX());
		target.setY(source.getY());
		target.setZ(source.getZ());
		
//		set rotation
		target.setRotX(source.getRotX());
		target.setRotY(source.getRotY());
		target.setRotZ(source.getRotZ());
		
//		set color
		target.setColor(source.getColor());
		target.setVisible(source.getVisible());
	}
	
	/**
	 * Only PROFACE gets an overlay; any other type returns null. Offsets that are missing default
	 * to 0.0. The overlay starts enabled at transparency 0.5, in the same packed blue, 33023, that
	 * initSurfaceParams uses.
	 */
	private Overlay createNewOverlay(CImage cimage, SurfaceModel.SurfaceType type) {
		
		if (type.equals(SurfaceModel.SurfaceType.PROFACE)) {
			double x = cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_X, 0.0);
			double y = cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_Y, 0.0);
			double z = cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_Z, 0.0);
			
			double rot_x = cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_ROT_X, 0.0);
			double rot_y = cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_ROT_Y, 0.0);
			double rot_z = cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_ROT_Z, 0.0);
			
			Overlay overlay = new Overlay();
			
			overlay.setType(1);
			overlay.setEnabled(1);
			overlay.setName(cimage.getImageDateTime());
			overlay.setGeometryPath("");
			overlay.setTexturePath("");
			overlay.setTransparency(0.5);
			
			overlay.setPfImageID(cimage.getImageID());
			
			overlay.setX(x);
			overlay.setY(y);
			overlay.setZ(z);
			
			overlay.setRotX(rot_x);
			overlay.setRotY(rot_y);
			overlay.setRotZ(rot_z);
			
			Color color = new Color(0, 128, 255);
			int rgb = ((color.getRed() & 0xFF) << 16) | ((color.getGreen() & 0xFF) << 8)
					| ((color.getBlue() & 0xFF));
			overlay.setColor(rgb);
			
			return overlay;		
		}
		
		return null;
	}
	/**
	 * Returns the prefix, a space and the lowest index from 1 that no measurement's text already
	 * uses. Any other type gets an empty prefix. The scan restarts after each hit, so list order
	 * does not matter. Example: texts with indexes 2 and 1 give 1→2, then 2→3, then no hit, so the
	 * result is 3. Texts with 1 and 3 give 2.
	 */
	public String generateMeasurementName(int measType){
		
		String name = "";
		String preFix = "";
		int index =1;
		
		if (measType == 61) 
			preFix = ResImg3D.L_POINT_PREFIX;
		else if (measType == 62) 
			preFix = ResImg3D.L_LENGTH_PREFIX;
		else if (measType == 63) 
			preFix = ResImg3D.L_ANGLE_PREFIX;
		else if (measType == 66) 
			preFix = ResImg3D.L_DISTANCE;
			
		if(m_Measurements!=null){
			boolean newIndexFound =false;
			
			do{
				boolean alreadyExists = false;
				for(CAnnotation meas : m_Measurements){
					if(meas.getText().equals(preFix +" "+index)){
						alreadyExists=true;
						index++;
						break;
					}	
				}
				
				if(!alreadyExists){
					newIndexFound = true;
				}

			}while(!newIndexFound);
			
		}
		name = preFix + " " +index;
		return name;
	}
	
	/**
	 * Marks every measurement deleted and empties the list without firing an event. Returns false
	 * for a null or empty list.
	 */
	public boolean deleteAllMeasurements(){
		
		if(m_Measurements==null){
			return false;
		}
		boolean found = false;
		for(CAnnotation meas : m_Measurements){
			meas.setDeleted();
			found = true;
		} 
		m_Measurements.clear();
		return found;
	}
	
	/**
	 * Each annotation whose number equals an ID is marked deleted and removed from the list. The
	 * loop runs over a copy because removal changes m_Measurements. Event 26 fires even when
	 * nothing matched.
	 */
	public void deleteMeasurements(Vector<Integer> ids){
		
		if(m_Measurements==null){
			return;
		}
		
		ArrayList<CAnnotation> measurements = new ArrayList<CAnnotation>(m_Measurements);
		
		for(Integer ID : ids){
			for(CAnnotation meas : measurements){
				if(meas.getAnnotationNumber()==ID){
					meas.setDeleted();	
					m_Measurements.remove(meas);
				}
			}
		}
		fireModelChangeEvent(26);
	}
	
	/**
	 * Removes each measurement with at least one vertex whose surface overlay ID equals the
	 * model's image ID. Event 26 fires once for each measurement checked, and not at all when the
	 * list is empty.
	 */
	private void deleteMeasurements(SurfaceModel sm){
		
		if(m_Measurements==null){
			return;
		}
		
		ArrayList<CAnnotation> measurements = new ArrayList<CAnnotation>(m_Measurements);
		
		for(CAnnotation meas : measurements){
			boolean found = false;
			LinkedList<AnnotationVertex> vertices = meas.getVertices();
			for(AnnotationVertex vertex : vertices){
				if(vertex.getSurfaceOverlayID()==sm.getImageId()){
					found = true;
					break;
				}
			}
			
			if(found){
				meas.setDeleted();	
				m_Measurements.remove(meas);	
			}
			fireModelChangeEvent(26);
		}
	}
	
	/**
	 * Requires m_CurrentScan. The measurement is attached both to the scan's annotations and to
	 * the list shown.
	 */
	public void addMeasurement(CAnnotation meas){
		if(m_Measurements==null){
			m_Measurements = new ArrayList<CAnnotation>();
		}
		m_CurrentScan.addAnnotation(meas);
		m_Measurements.add(meas);
		fireModelChangeEvent(26);
	}
	
	public ArrayList<CAnnotation> getMeasurements(){
		return m_Measurements;
	}
	
	public boolean hasMeasurements(){
		if(m_Measurements==null || m_Measurements.isEmpty()){
			return false;
		}
		return true;
	}
	
	/**
	 * Rebuilds the list from the current scan's status 1 annotations. Types 20, 21 and 19 are
	 * converted to new 62, 63 and 66 measurements, and the originals are marked deleted. They then
	 * skip the type check, since those types are not kept. Types 61, 62, 63 and 66 with at least
	 * one vertex are kept as they are. Converted names count only measurements already added in
	 * this pass.
	 */
	public void loadMeasurements() {
		m_Measurements = new ArrayList<CAnnotation>();
		if(m_CurrentScan.getCAnnotations()!=null){
			for (CAnnotation anno : m_CurrentScan.getCAnnotations()) {
				if(anno.getStatus()==1){
					if (anno.getType() == 20 ||
							anno.getType() == 21 ||
								anno.getType() == 19) {
						RxLogWriter.LOG.debug("SurfaceController:loadMeasurements(): anno: " + anno.getAnnotationNumber());
						CAnnotation newAnno = convertToNewMeasurement(anno);
						if (newAnno != null)
							m_Measurements.add(newAnno);
						anno.setDeleted();
					}
					
					if ((anno.getType() != 61) &&
							(anno.getType() != 62) &&
								(anno.getType() != 63) &&
									(anno.getType() != 66))
					{
						continue;
					}
				    
					if (anno.getVertices().size() > 0) {
						m_Measurements.add(anno);
					}
				}
			}
		}
		fireModelChangeEvent(26);
	}
	
	/**
	 * Unlike loadMeasurements, this converts nothing and fires no event. updateCImage calls it
	 * after saving the current scan.
	 */
	public void refreshMeasurements() {
		m_Measurements = new ArrayList<CAnnotation>();
		for (CAnnotation anno : m_CurrentScan.getActiveCAnnotations()) {				
			if ((anno.getType() != 61) &&
				(anno.getType() != 62) &&
					(anno.getType() != 63) &&
						(anno.getType() != 66))
			{
				continue;
			}
		    
			if (anno.getVertices().size() > 0) {
				m_Measurements.add(anno);
			}
		}
	}
	
	/**
	 * Returns null when there are no vertices. Type 20 becomes a green 62, 21 a red 63 and 19 a
	 * blue 66. Every copied vertex gets the current scan's ID as its surface overlay ID, which
	 * deleteMeasurements matches against a model's image ID. getLast() is used so the ID is set on
	 * whatever addVertex stored.
	 */
	private CAnnotation convertToNewMeasurement(CAnnotation anno) {
		LinkedList<AnnotationVertex> vertices = anno.getVertices();
		
		if (vertices != null && vertices.size() > 0) {
			CAnnotation newAnnotation = null;
			
			if (anno.getType() == 20) {
				newAnnotation = new CAnnotation(m_CurrentScan.getImageID(), 62);
				newAnnotation.setColor(Color.GREEN);
				newAnnotation.setVisible(true);
				newAnnotation.setText(generateMeasurementName(62));
			} else if (anno.getType() == 21) {
				newAnnotation = new CAnnotation(m_CurrentScan.getImageID(), 63);
				newAnnotation.setColor(Color.RED);
				newAnnotation.setVisible(true);
				newAnnotation.setText(generateMeasurementName(63));
			} else if (anno.getType() == 19) {
				newAnnotation = new CAnnotation(m_CurrentScan.getImageID(), 66);
				newAnnotation.setColor(Color.BLUE);
				newAnnotation.setVisible(true);
				newAnnotation.setText(generateMeasurementName(66));
			}
			
			for (AnnotationVertex vertex : vertices) {
				
				newAnnotation.addVertex(vertex);
				newAnnotation.getVertices().getLast().setSurfaceOverlayID(m_CurrentScan.getImageID());
			}
			
			return newAnnotation;
		}
		
		return null;
	}

	/**
	 * Changes no state and only notifies listeners; the next two methods do the same for events 35
	 * and 38.
	 */
	public void updateMeasurements() {
		fireModelChangeEvent(26);
	}

	public void updateSurfaceModels() {
		fireModelChangeEvent(35);
	}
	
	public void updateProFaceOverlays() {
		fireModelChangeEvent(38);
	}
}
