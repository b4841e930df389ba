package torrotor.module;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRxImagingModule;
import belsatec.uikit.RxPanel;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.panoramic.ActionController;
import torrotor.surfacescan.SurfaceController;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import valroro.service.DcmImage;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iserver.IImagingProxy;
import sellemex.model_3d_export.ObjFileWriter;
import sellemex.tools.ExportCase;
import sellemex.tools.MeshObject;
import sellemex.tools.TransferTools;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.SurfaceModel;
import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.Overlay;
import solmetra.typesg.Device;

public class Img3DModule extends RxPanel
	implements
		IRxImagingModule,
		IImageLoadListener,
		I3DImagingServices,
		ICloudSteward,
		IModuleLifeCycle {
	
	public IImagingProxy m_ImagingProxy;
	public Device m_ClientWorkstation;

	ActionController m_ActionController;
	private SurfaceController m_SurfaceController;
	
	LinkedList<String> alternativeImagePathList;
	
	public void exportVolumeAndMetadata(boolean skip_volume, boolean anonymize, boolean anonymizeNameOnly, boolean includeproface, boolean includeprofaceObj, ExportCase exportCase,int nCompressMode,boolean enhancedCT,CStudy cstudy,String imageFolder,String imageStem,boolean exportCImageData,boolean bDDXCloud, boolean convertProToObj)throws Exception{

		// Registered first so that the export steps below that take only the case can reach this
		// module's 3D services.
		exportCase.setImagingServices3D(this);
		
		LinkedList<String> exportedNames = new LinkedList<String>();
		// When the case updates an existing case in a cloud chain, the volume export is skipped
		// and only overlays and metadata are written.
		if (exportCase.isIncrementialUpdateEnabled()) {

			boolean isUpdateToExistingCase = exportCase.getCloudCase() != null && exportCase.getCloudCase().isUpdateToExistingCaseInChain();
			if (isUpdateToExistingCase && exportCase.isIncrementialUpdateEnabled()) {
				skip_volume = true;
			}
		}
		// Images of type 12 never export a volume, so exportedNames stays empty for them and the
		// info file falls back to the case path name.
		if(!skip_volume && exportCase.getCImage().getImageType()!=12) {
			
			CDecodedImage volumeImage = exportCase.getCDecodedImage();
			 exportedNames = exportDcmImageToFile(anonymize, anonymizeNameOnly, exportCase, nCompressMode, enhancedCT, cstudy, exportCase.getPathName(), volumeImage);
		}
		
		// The .pro and .obj paths added below go into the case's own path list, which is later
		// handed to the info file.
		LinkedList<String> alternativeImagePathList = exportCase.getPathList();
		
		// profaces as pro.
		if(includeproface){
			int imageId = exportCase.getCImage() != null ? exportCase.getCImage().getImageID() : 0;
			try {
				
				if(m_ImagingProxy != null && imageId > 0){
					LinkedList<Overlay> overlays = m_ImagingProxy.getOverlays(imageId);
					if (overlays != null) {
						// Counts only grid-based profaces that were handled, so .pro files are
						// numbered without gaps, e.g. stem "scan" gives scan_1.pro, scan_2.pro.
						int i = 1;
						for (Overlay o : overlays) {
							RxLogWriter.LOG.info("Overlay: " + o.getPfImageID() + " type: " + o.getType());
							if (o.getType() == 1 && o.getEnabled() == 1) {
								// get optimized data from local model instead of exporting from cloud.
								SurfaceModel sm = getSurfaceModelFromController(o);

								if (sm == null) {
									sm = getSurfaceModelFromProfaceImage(o); // read from cloud
								}

								if (sm != null && sm.isGridBasedProface()) {
									String proFilename = imageStem + "_" + Integer.toString(i) + ".pro";
									// imageFolder is joined without a separator, so it must
									// already end with one.
									String profaceFilePath = imageFolder + proFilename;

									RxLogWriter.LOG.info("Exporting ProFaces.");
									CImage profaceCImage = TransferTools.exportProFace(m_ImagingProxy, profaceFilePath, o,
											exportCase);
									if (profaceCImage != null) {
										alternativeImagePathList.add(profaceFilePath);
										// Export the annotations of the proface.
										LinkedList<CAnnotation> annotations = profaceCImage.getActiveCAnnotations();
										Hashtable<Annotation, LinkedList<AnnotationVertex>> annoHash = TransferTools
												.exportAnnotationsAndChildAnnos(null, annotations);
										exportCase.addCloudSMsAnnotation(proFilename, annoHash);
									}
									i += 1;
								}
							}
						}
					}
				}
				
			}
			catch (Exception e) {
				// One failing overlay ends the .pro export for the rest, but the export itself
				// continues.
				RxLogWriter.LOG.catching(e);
			}
		}
		
		if(includeprofaceObj){
			// profaces as obj.
			exportProFaceObj(exportCase, imageFolder, imageStem,alternativeImagePathList, convertProToObj);
		}
		
		String infofileImgPath = exportCase.getPathName();
		// Without enhanced CT the volume may be written as several files; the info file points at
		// the first name in sorted order.
		if(!enhancedCT && exportedNames !=null && exportedNames.size()>0) {
			 Collections.sort(exportedNames);
			 infofileImgPath = exportedNames.getFirst();
		}
		
		// CImageData
		if(exportCImageData){

			// Surface overlays need export coordinates before the CImage values are written; the
			// action controller prepares them when it holds loaded models.
			if (exportCase.isCloudCase() && exportCase.getCImage().getImageType() != 12) {
				// prepare surfaces for export. Required for cloud
				if (m_ActionController != null && m_ActionController.getSurfaceOverlayModels() != null
						&& !m_ActionController.getSurfaceOverlayModels().isEmpty()) {
					m_ActionController.onExport(false);
				}
				else {
					prepareExportCoordinatesForSurfaceOverlays(exportCase.getCImage(), false);
				}
			}

			TransferTools.exportCImageValues(exportCase);

			// Coordinates prepared for export are released here; a failure is only logged so the
			// info file is still written.
			try {
				if (m_ActionController != null) {
					m_ActionController.onExportDone(); // release surfaces after export
				}
				else {
					clearExportCoordinatesFromSurfaceOverlays(exportCase.getCImage());
				}
			}
			catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}

		}

		// DDX cloud exports write no image info file.
		if(!bDDXCloud) 	{ 
			writeImageInfoFile(infofileImgPath, exportCase.getCDecodedImage(), anonymize, anonymizeNameOnly, enhancedCT,
					alternativeImagePathList, exportCase.getDescription());
		}
		
	}

	private void exportProFaceObj(ExportCase exportCase, String imageFolder, String imageStem,
			LinkedList<String> alternativeImagePathList, boolean convertProToObj) {
		int imageId = exportCase.getCImage() != null ? exportCase.getCImage().getImageID() : 0;
		if (m_ImagingProxy != null && imageId > 0) {

			LinkedList<Overlay> overlays = null;
			try {
				overlays = m_ImagingProxy.getOverlays(imageId);
			}
			catch (RemoteException | SQLException e) {
				RxLogWriter.LOG.catching(e);
			}
			if (overlays != null) {
				// The counter is shared by the lambda and advances for every enabled type-1
				// overlay, skipped ones included. With overlays A (grid-based) and B (not), B is
				// written as stem_2.obj unless convertProToObj is set.
				AtomicInteger i = new AtomicInteger(1);
				overlays.stream().filter(o -> o.getType() == 1 && o.getEnabled() == 1).forEach(o -> {
					String nameObj = imageStem + "_" + i.getAndIncrement();
					RxLogWriter.LOG.info("Exporting ProFaces as .obj.");
					// get optimized data from local model instead of exporting from cloud.
					SurfaceModel sm = getSurfaceModelFromController(o);
					
					if(sm == null){
						sm = getSurfaceModelFromProfaceImage(o);						// read from cloud
					}

					// Grid-based profaces are written as .obj only on request, since the .pro
					// export already covers them.
					if (sm != null && (!sm.isGridBasedProface() || convertProToObj)) {
						Transform3D tfx = ImageController.getProfaceToCbctTransform(sm, exportCase.getCImage());
						ObjFileWriter objConverter = new ObjFileWriter();
						
						
					    String[] filenames = objConverter.writeSurfaceModelAsOBJ(sm, tfx, imageFolder, nameObj, false);
					    if(filenames != null){
					    	// The recorded path is built from the given name, not taken from the
					    	// returned file names.
					    	alternativeImagePathList.add(imageFolder + nameObj + "." + "obj");
					    	if (exportCase.isCloudCase()) {
								TransferTools.updateLocalCloudAttribForCImage(m_ImagingProxy, sm.getOwnerCImage(), exportCase.getCloudCase());
							}	  
					    }
						
					}
				});
			}
		}
	}
	
	private SurfaceModel getSurfaceModelFromProfaceImage(Overlay o){
		CImage profaceImage = TransferTools.getProFaceCImage(m_ImagingProxy, o);
		if(profaceImage != null){
			SurfaceModel sm = new SurfaceModel(profaceImage);
			sm.setOverlay(o);
			return sm;
		}
		return null;
	}
	
	/**
	 * Matches by overlay ID; if several models match, any one of them is returned.
	 */
	private SurfaceModel getSurfaceModelFromController(Overlay overlay) {
		if (m_SurfaceController != null && m_SurfaceController.hasSurfaceModels()) {
			return m_SurfaceController.getSurfaceModels().stream()
					.filter(sm -> sm.getOverlay() != null && sm.getOverlay().getOverlayID() == overlay.getOverlayID())
					.findAny().orElse(null);
		}
		return null;
	}
	
	@Override
	public LinkedList<String> exportDcmImageToFile(boolean anonymize,boolean anonymizeNameOnly, ExportCase exportCase, int nCompressMode, boolean enhancedCT, CStudy cstudy,String pathName,CDecodedImage volumeImage) throws Exception {
		boolean useProcessedImage = true;
		boolean sendVOI_LUT = false;
		String[] forcedSOPClasses = null;
		String[] forcedModalities = null;
		// Needs m_ClientWorkstation to be set.
		String clientAeTitle = CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());
		LinkedList<String> exportedNames = DcmImage.saveImage(clientAeTitle, exportCase.getCpatient(), volumeImage,
				useProcessedImage, enhancedCT, cstudy, pathName, null, false, false, anonymize,
				1, anonymizeNameOnly, sendVOI_LUT, forcedSOPClasses, forcedModalities, null,
				nCompressMode, null);
		return exportedNames;
	}

	
	/**
	 * Only surfaces with status 1 that are dental models, segmented teeth, surgical guides or
	 * imported crowns get export coordinates.
	 */
	private void prepareExportCoordinatesForSurfaceOverlays(CImage cimage, boolean uniteTeeth) {
		LinkedList<CSurfaceOverlay> csurfs = cimage.getCSurfaceOverlays();
		SurfaceOverlayModel surfModel = null;
		if (cimage.getRawImage() != null) {
			int sizeX = cimage.getRawImage().getWidth();
			int sizeY = cimage.getRawImage().getHeight();
			int sizeZ = cimage.getRawImage().getNumFrames();
			if (csurfs != null) {
				for (CSurfaceOverlay csurf : csurfs) {
					if (csurf.getSurfaceOverlay().getStatus() == 1) {
						if (csurf.isDentalModel() || csurf.isSegmentedTooth() || csurf.isSurgiGuide() || csurf.isImportedCrown()) {
							// Vertex data is loaded only on first use; a failed load is logged and
							// the surface is still processed.
							if (csurf.getVerticesF() == null) {
								try {
									csurf = m_ImagingProxy.loadBinaryData(csurf);
								}
								catch (Exception e) {
									RxLogWriter.LOG.catching(e);
								}
							}

							Integer id = csurf.getSurfaceOverlay().getSurfaceOverlayID();

							surfModel = new SurfaceOverlayModel(csurf, cimage.getPixelSize_mm());
							surfModel.setDataDimensions(sizeX, sizeY, sizeZ);

							double pixelSize = cimage.getPixelSize_mm();
							// sizeZ - 1 is the index of the last frame, e.g. 400 frames give 399.
							MeshObject meshobj = new MeshObject(pixelSize, sizeZ - 1, surfModel.getMovementMatrix());
							surfModel.convertVerticesToFittingPosition(sizeZ - 1, pixelSize, meshobj, true, true);
							Shape3D shape = surfModel.createShape3D();
							surfModel.setInitValues(shape, meshobj);
							surfModel.set3DShape(shape);

							surfModel.updateExportCoordinates(uniteTeeth);
						}
					}
				}
			}
		}
		else {
			// Without raw image data the volume size is unknown, so no surface gets export
			// coordinates.
			RxLogWriter.LOG.info("CLOUD expection: raw image data was null, cannot determ model dimensions");
		}
	}
	/**
	 * Undoes prepareExportCoordinatesForSurfaceOverlays by dropping the export coordinates of
	 * every surface.
	 */
	private void clearExportCoordinatesFromSurfaceOverlays(CImage cimage) {
		LinkedList<CSurfaceOverlay> csurfs = cimage.getCSurfaceOverlays();
		for (CSurfaceOverlay csurf: csurfs) {
			csurf.setExportCoords(null);
		}		
	}

}
