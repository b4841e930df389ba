package belsatec.cloud;
import java.awt.Cursor;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import javax.swing.JOptionPane;

import belsatec.imodule.IPatientPanelFx;
import belsatec.imodule.IRxApplication;
import belsatec.res.app.ResApp;
import belsatec.tools.ImportTools;
import ralradex.tools.CloudTools;
import ralradex.tools.RxLogWriter;
import sellemex.cloud.ICloudPackageInputHandler;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.CloudContent3D;
import sellemex.tools.TransferTools;
import sellemex.types.CAnnotation;
import sellemex.types.CCloudCase;
import sellemex.types.CImage;
import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.iclient.IFiles;
import solmetra.iclient.IPatientModule;
import solmetra.types.CPatient;
import solmetra.types.CUser;

public class CloudPackageInputHandler implements ICloudPackageInputHandler {

	private IRxApplication m_App;
	private IImagingProxy m_ImagingProxy;
	private IImagingServices m_ImagingServices;
	private I3DImagingServices m_ImagingServices3D;
	CUser m_currentUser;
	private final Frame m_MainFrame;
	private boolean m_isLabApp = false;

	/**
	 * Returns null when the case or its ID is missing. Otherwise it returns the first type 105
	 * attrib in the list, filled in or corrected to the current case. If none exists, it creates a
	 * new one and appends it to the list.
	 */
	private ImageAttrib ensureCloudIdAttribExists(
			LinkedList<ImageAttrib> imageAttribsXML, int imageId,
			CCloudCase caseObj) {

		ImageAttrib cloudAttrib = null;
		
		String currentCaseId = caseObj != null ? caseObj.getCaseId() : null;
		CUser caseCreator = caseObj != null ? caseObj.getCaseCreator() : null;
		// The updater falls back to the current user when the case has no creator.
		caseCreator = caseCreator != null ? caseCreator : m_currentUser;
		
		if(caseObj == null || currentCaseId == null){
			RxLogWriter.LOG.info("Exception: Cloud case id cannot be determined...");
			return null;
		}
		
		if(imageAttribsXML != null){
			for(ImageAttrib imAttrib : imageAttribsXML){
				// attrib type 105 holds the cloud case id
				if (imAttrib.getAttribType() == 105) {
					cloudAttrib = imAttrib;
					if(cloudAttrib.getStringValue() == null || cloudAttrib.getStringValue().isEmpty())
						cloudAttrib.setStringValue(currentCaseId);
					if(cloudAttrib.getDoubleValue() == 0)
						cloudAttrib.setDoubleValue(caseObj.getCreateTimestamp());
					// Only the first matching attrib is used; later duplicates are left as they
					// are.
					break;
				}
			}
		}

		if (cloudAttrib == null) {
			RxLogWriter.LOG.info("Cloud id attrib was not found in xml, generating a new one...");
			
			cloudAttrib = new ImageAttrib();
			cloudAttrib.setAttribType(105);
			cloudAttrib.setImageID(imageId);
			cloudAttrib.setStringValue(currentCaseId);
			cloudAttrib.setDoubleValue(caseObj.getCreateTimestamp());
			// With a null list the new attrib is only returned, so the caller has to store it.
			if(imageAttribsXML != null)
				imageAttribsXML.add(cloudAttrib);
		} else {
			String incomingCloudAttribId = cloudAttrib.getStringValue();
			if(incomingCloudAttribId == null || incomingCloudAttribId.isEmpty()){
				cloudAttrib.setStringValue(currentCaseId);
				cloudAttrib.setDoubleValue(caseObj.getCreateTimestamp());
				RxLogWriter.LOG.info("Cloud id attrib str value was missing...");
			}
			else if (incomingCloudAttribId.trim().equalsIgnoreCase(currentCaseId) == false) {
				cloudAttrib.setStringValue(currentCaseId);
				cloudAttrib.setDoubleValue(caseObj.getCreateTimestamp());
				RxLogWriter.LOG.info("Cloud id attrib str value was not current case ID. Replacing...");
			}
		}
		
		if(caseCreator != null) cloudAttrib.setUpdatedBy(caseCreator.getPersonID());

		return cloudAttrib;
	}
	
	boolean updatingImageView = false;
	static final long OPEN_IMAGE_DELAY = 5000;

	public void open2dImages(CCloudCase caseObj, int imageId) {
		open2dImages(caseObj.getCPatient(), imageId);
	}

	@Override
	public void open2dImages(CPatient casePatient, int imageId) {

		ArrayList<Integer> imagesIDsToOpen = new ArrayList<Integer>();
		imagesIDsToOpen.add(imageId);
		open2dImages(casePatient, imagesIDsToOpen);
	}

	@Override
	public void open2dImages(CPatient casePatient,
			ArrayList<Integer> imagesIDsToOpen) {

		if (m_isLabApp) {
			return;
		}

		// While a previous open is still inside its delay window, this request is logged and
		// ignored.
		if (updatingImageView) {
			RxLogWriter.LOG.info("2D image open delay after previous opening: " + OPEN_IMAGE_DELAY);
			return;
		}

		if (casePatient == null) {
			RxLogWriter.LOG.info("ERROR cannot open requested patient, p data was null");
			return;
		}

		// The flag is set before the try, so every path past this point, including the early
		// return below, reaches the finally block that clears it again.
		updatingImageView = true;

		try {
			if (m_MainFrame != null)
				m_MainFrame.setCursor(Cursor
						.getPredefinedCursor(Cursor.WAIT_CURSOR));

			boolean refresh = false;

			// A patient who is already open is not reloaded. Only the image list is refreshed so
			// the new selection shows up.
			if (isSamePatientOpen(casePatient)) {
				refresh = true;
			} else {
				boolean canChangeModule = loadPatientWithImages(casePatient,
						true);

				if (!canChangeModule) {
					JOptionPane.showMessageDialog(m_MainFrame,
							ResApp.MSG_MODULE_BUSY,
							ResApp.T_CANT_CHANGE_MODULE,
							JOptionPane.WARNING_MESSAGE);
					return;
				}
			}

			LinkedList<ImageInfo> imagesToOpen = new LinkedList<ImageInfo>();

			for (Integer imageId : imagesIDsToOpen) {
				// Non-positive IDs are skipped. If all are skipped, an empty selection is passed
				// on.
				if (imageId > 0) {
					ImageInfo imInfo = new ImageInfo();
					imInfo.setImageID(imageId);
					imagesToOpen.add(imInfo);
				}
			}
			m_ImagingServices.setSelectedWithImages(imagesToOpen);

			if (refresh) {
				// false keeps the existing entries while refreshing.
				boolean flushOldImageList = false;
				m_ImagingServices.refreshImageList(flushOldImageList);
			}
		} catch (Exception ee) {
			RxLogWriter.LOG.info("Exception while trying to open image (method 2): "
					+ ee.getMessage());
			RxLogWriter.LOG.catching(ee);
		} finally {
			// re-enable opening only after the delay has passed
			Thread enableOpenThread = new Thread() {

				public void run() {
					try {
						Thread.sleep(OPEN_IMAGE_DELAY);
					} catch (InterruptedException e) {
						RxLogWriter.LOG.catching(e);
					}
					updatingImageView = false;
				}
			};

			enableOpenThread.start();

			if (m_MainFrame != null)
				m_MainFrame.setCursor(Cursor
						.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}

	@Override
	public void openPatient(CPatient cpatient) {

		CPatient currPatient = m_App.getCurrentPatient();

		// cpatient is dereferenced whenever a patient is already open.
		if (currPatient == null
				|| currPatient.getPersonID() != cpatient.getPersonID()) {
			
			// JavaFX controls must be created and changed on the FX thread. The call returns
			// without waiting for the selection.
			Platform.runLater(() -> {
				IPatientModule pats = (IPatientModule) m_App.getServiceProvider(IPatientModule.class);
				IPatientPanelFx ppfx = (IPatientPanelFx) pats.getPatientPanelFx();

				Label load_label = new Label("Loading Preview...");
				VBox vb = new VBox(load_label);

				ppfx.startImageLoading(vb, cpatient);

				ppfx.selectPatient(cpatient, null, true, null);

			});
		}
	}

	/**
	 * Synchronized so imports through this handler run one at a time. Returns true only when no
	 * exception reaches the outer catch; failures handled inside do not clear it.
	 */
	private synchronized boolean process3DContentImport(CCloudCase caseObj) {
		boolean importSuccessful = false;
		try {
			
			CloudContent3D cCont = caseObj.getContent3D();

			LinkedList<ImageAttrib> imageAttribsXML = cCont.getImageAttribs();
			Hashtable<Annotation, LinkedList<AnnotationVertex>> annoHash = cCont.getAnnotations();
			Hashtable<String, Integer> relatedSurfaceModels = cCont.getRelatedSurfaceModels();
			Hashtable<String, Integer> binaryAttachments = cCont.getBinaryAttachments();
			Hashtable<String, Integer> separateSMs = cCont.getSeparateSMs();
			Hashtable<String, double[]> separateSTLsOrigOrients = cCont.getSeparateSMsOrigOrients();
			Hashtable<String, String> separateSMsAttachments = cCont.getSeparateSMsAttachments();
			Hashtable<String, Hashtable<Annotation, LinkedList<AnnotationVertex>>> separateSMsAnnotations = cCont.getSeparateSMsAnnotations();
			Hashtable<String, String> listOfCadcamCases = cCont.getCadcamCaseFiles();

			
			ImageInfo imageInfoXML = cCont.getImageInfo();

			if (imageInfoXML != null) {
				
				// The packaged image ID is kept because the related surface model match and the
				// attachment folder name below both key on it after the info's ID is reset to 0.
				int origImageId = imageInfoXML.getImageID();
				imageInfoXML.setImageID(0);

				CImage cimage = importOrLoad3DData(caseObj, imageInfoXML, imageAttribsXML, cCont, annoHash);

				if(relatedSurfaceModels != null && relatedSurfaceModels.size() > 0){
					try{
						String casePath = CloudTools.getExtractFolder(caseObj.getCaseId());
						for(String fileName : relatedSurfaceModels.keySet()){
							int currentImageId = relatedSurfaceModels.get(fileName);
							if(currentImageId == origImageId){
								String suffix = "";
								// The suffix is the text after the last dot, e.g. "face.v2.obj"
								// gives "obj". A name without a dot gives "" and matches no
								// branch.
								String[] nameParts = fileName.split("\\.");
								if(nameParts.length > 1) suffix = nameParts[nameParts.length-1];
								if(suffix != null){
									File proFile = new File(casePath + fileName);
									if(proFile.exists() && proFile.isFile()){
										
										CImage importedProface = null;
										
										if (suffix.equalsIgnoreCase("pro"))
											importedProface = m_ImagingServices3D.importProFaceImage(proFile, caseObj.getCPatient());
										else if (suffix.equalsIgnoreCase("obj")) {
											importedProface = m_ImagingServices3D.onImportOBJFile(proFile, null, null, false, caseObj.getCPatient());
											if(importedProface != null)
												ImportTools.markProfaceModelMappedToCBCT(importedProface, m_ImagingProxy);
										}
										
										if( importedProface != null ) {
											importProfaceOverlayAndSetAnnotations(caseObj, separateSMsAnnotations, 	cimage, importedProface, fileName);
										}
									}
									else{
										if(cimage != null && suffix.equalsIgnoreCase("stl"))
											RxLogWriter.LOG.info("Cloud import STL - all should be done already: " + fileName);
									}
								}
							}
						}
					} catch(Exception e){
						RxLogWriter.LOG.info("Related surface model import failed: " + e.getMessage());
						RxLogWriter.LOG.catching(e);
					}
				}
				
				// The folder name is the extract folder followed by the original ID, e.g. "...17"
				// for image 17.
				String binAttachmentsDir = CloudTools.getExtractFolder(caseObj.getCaseId()) + origImageId;
				
				// Each attachment may return a different CImage, so the result is threaded through
				// and saved once afterwards.
				for(String binAttachmentFileName : binaryAttachments.keySet()){
					int binAttachmentType = binaryAttachments.get(binAttachmentFileName);
					cimage = importBinaryAttachment(binAttachmentsDir, binAttachmentFileName, cimage, binAttachmentType, caseObj.getCaseCreator());
				}
				
				if(cimage != null){
					m_ImagingProxy.updateImage(cimage);
					
					// Image type 12 is recorded as an ortho file and every other type as a 3D
					// image ID.
					if(cimage.getImageInfo().getImageType() == 12)
						caseObj.addOrthoFile(cimage.getImageInfo());
					else
						caseObj.add3dImageId(cimage.getImageInfo());
				}
				
			}
			
			// Starts empty so the loop that records STL images works when there are no separate
			// models.
			ArrayList<CImage> stlCImages = new ArrayList<CImage>();
			
			if(separateSMs != null && separateSMs.size() > 0){

				m_ImagingServices3D.setPatient(caseObj.getCPatient());

				stlCImages = importSurfaceModels(caseObj, separateSMs,
						separateSTLsOrigOrients,
						separateSMsAttachments,
						separateSMsAnnotations);
				
			}
			if(listOfCadcamCases != null && listOfCadcamCases.size() > 0) {
				// CAD/CAM failures are only logged. The separate models are still recorded and the
				// import still counts as successful.
				try {
					importCadCamSTLsAndOrders(listOfCadcamCases, caseObj);					
				} catch (Exception ec) {
					RxLogWriter.LOG.info("Cloud ERROR: process CAD/CAM models error: " + ec.getMessage());
					RxLogWriter.LOG.catching(ec);
				}
			}
			for(CImage stlImage : stlCImages) {
				caseObj.addSTLImage(stlImage.getImageInfo());
			}
			importSuccessful = true;
		} catch (Exception ex) {
			RxLogWriter.LOG.info("Cloud ERROR: process 3d dl error: " + ex.getMessage());
			RxLogWriter.LOG.catching(ex);
		}
		return importSuccessful;
	}

	private void importProfaceOverlayAndSetAnnotations(CCloudCase caseObj, Hashtable<String, Hashtable<Annotation, LinkedList<AnnotationVertex>>> separateSMsAnnotations,
			CImage cimage, CImage importedProface, String fileName) {
		// A null list is passed, so the attrib exists only here until updateImageAttrib saves it.
		ImageAttrib cloudAttrib = ensureCloudIdAttribExists(null, importedProface.getImageID(), caseObj);
		try {
			if(cloudAttrib != null)
				cloudAttrib = m_ImagingProxy.updateImageAttrib(null, cloudAttrib);
		} catch(Exception e) {
			RxLogWriter.LOG.catching(e);
		}
		
		// If saving failed, the unsaved attrib is still put on the model.
		importedProface.replaceAttribute(cloudAttrib);
		
		if(cimage != null){
			CUser caseCreator = caseObj.getCaseCreator();
			caseCreator = caseCreator != null ? caseCreator : m_currentUser;
			setProfaceOverlayEnabled(cimage, importedProface, caseCreator);
		}
		if(separateSMsAnnotations != null){
			try{
				Hashtable<Annotation, LinkedList<AnnotationVertex>> smAnnos = separateSMsAnnotations.get(fileName);
				if(smAnnos != null && smAnnos.isEmpty() == false){
							
					boolean existingImage = false;
							
					LinkedList<CAnnotation> newCannos = TransferTools.importCAnnotationsCloud(m_ImagingProxy, importedProface.getImageID(), existingImage, smAnnos, caseObj.getCaseCreator());
					// Annotations already on the model are removed from the new ones to avoid
					// duplicates. The model is saved only when there were annotations for this
					// file.
					LinkedList<CAnnotation> cannos = TransferTools.subtractExistingCAnnotations(importedProface, newCannos);
								
					importedProface.setCAnnotations(cannos);

					m_ImagingProxy.updateImage(importedProface);
				}

			} catch(Exception e){
				RxLogWriter.LOG.catching(e);
			}
		}
	}

	@Override
	public void openOrthoCase(CPatient cpatient, ArrayList<Integer> orthoCases) {
		
		openModelAnalyzerModule(cpatient, orthoCases);
	}
	

	@Override
	public void open3dCaseImage(CCloudCase caseObj) {

		CImage cimage3d = caseObj.getImage3D();
		LinkedList<CImage> surfaceModels = caseObj.getSurfaceModels();
		CPatient cpatient = caseObj.getCPatient();

		// Falls back to the first stored ID of each kind, using 0 when a list is null or empty.
		if (cimage3d == null && (surfaceModels == null || surfaceModels.isEmpty())) {
			// fallback for missing cimage objects
			int img3dId = caseObj.getImageIDs3d() != null && !caseObj.getImageIDs3d().isEmpty() ? caseObj.getImageIDs3d().get(0) : 0;
			int surfModelId = caseObj.getImageIDsSTL() != null && !caseObj.getImageIDsSTL().isEmpty() ? caseObj.getImageIDsSTL().get(0) : 0;

			open3dCaseImageById(img3dId, surfModelId, cpatient);
		}
		else
			open3dCaseImage(cimage3d, surfaceModels, cpatient);
	}

	@Override
	public void open3dCaseImage(CImage cimage3dOrModel, LinkedList<CImage> surfaceModels,
			CPatient cpatient) {

		if (m_isLabApp) {
			return;
		}

		try {
			// A 3D image takes precedence over surface models, and only the first model is opened.
			if (((surfaceModels != null && surfaceModels.size() > 0) || cimage3dOrModel != null) && cpatient != null) {
				if (cimage3dOrModel != null){
					int imageId = cimage3dOrModel.getImageID();
					open3dCaseImageById(imageId, 0, cpatient);
				}
				else if (surfaceModels != null && surfaceModels.size() > 0){
					int imageId = !surfaceModels.isEmpty() ? surfaceModels.getFirst().getImageID() : 0;
					if(imageId > 0)
						open3dCaseImageById(0, imageId, cpatient);
				}
			}
		} catch (Exception e) {
			RxLogWriter.LOG.info("Cloud 3D import, patient open error: "
					+ e.getMessage());
			RxLogWriter.LOG.catching(e);
		}
	}

	public void open3dCaseImageById(int img3dId, int surfModelId, CPatient cpatient) {
		if (m_isLabApp) {
			return;
		}

		try {

			if (m_MainFrame != null)
				m_MainFrame.setCursor(Cursor
						.getPredefinedCursor(Cursor.WAIT_CURSOR));

			if ((img3dId > 0 || surfModelId > 0) && cpatient != null) {

				if (!isSamePatientOpen(cpatient)) {

					boolean canChangeModule = loadPatientWithImages(cpatient,
							true);

					if (!canChangeModule) {
						JOptionPane.showMessageDialog(m_MainFrame,
								ResApp.MSG_MODULE_BUSY,
								ResApp.T_CANT_CHANGE_MODULE,
								JOptionPane.WARNING_MESSAGE);
						return;
					}
				}

				// The 3D image wins when both IDs are positive. The model opens only without one.
				if (img3dId > 0) {
					ImageInfo image = new ImageInfo();
					image.setImageID(img3dId);
					image.setImageType(5);
					image.setImageSubType(1);
					m_App.openImage(image);
				}
				else if(surfModelId > 0){
					ImageInfo image = new ImageInfo();
					image.setImageID(surfModelId);
					image.setImageType(8);
					m_App.openImage(image);
				}
			} else {
				RxLogWriter.LOG.info("Unable to open image 3d: " + img3dId + ", model:" + surfModelId);
			}
		} catch (Exception e) {
			RxLogWriter.LOG.info("3D Cloud file open exception, image: " + img3dId + ", model:" + surfModelId);
			RxLogWriter.LOG.catching(e);
		} finally {
			// The cursor is restored on every path, including the busy-module return.
			if (m_MainFrame != null)
				m_MainFrame.setCursor(Cursor.getDefaultCursor());
		}
	}

	private boolean isSamePatientOpen(CPatient cpatient) {
		if (cpatient == null)
			return false;

		int patientId = cpatient.getPersonID();
		return isSamePatientOpen(patientId);
	}

	private boolean isSamePatientOpen(int patientId) {
		CPatient currPatient = m_App.getCurrentPatient();
		if (currPatient != null && currPatient.getPersonID() == patientId) {
			RxLogWriter.LOG.info("The same patient was already open " + patientId);
			return true;
		}
		return false;
	}

	/**
	 * Blocks the caller when waitForLoadToFinish is true. It joins the loader thread, then polls
	 * canClose every 500 ms up to 20 times, which is about 10 s after the join. It returns false
	 * if the panel still cannot close.
	 */
	protected boolean loadPatientWithImages(CPatient cpatient,
			boolean waitForLoadToFinish) {
		IPatientModule pats = (IPatientModule) m_App
				.getServiceProvider(IPatientModule.class);

		IPatientPanelFx ppfx = (IPatientPanelFx) pats.getPatientPanelFx();

		Label load_label = new Label("Loading Preview...");
		VBox vb = new VBox(load_label);

		Thread image_loader = ppfx.startImageLoading(vb, cpatient);

		boolean canChangeModule = true;

		// When not waiting, canChangeModule stays true without asking the panel.
		if (waitForLoadToFinish) {
			try {
				image_loader.join();
			} catch (InterruptedException e) {
				RxLogWriter.LOG.catching(e);
			}

			canChangeModule = ppfx.canClose();

			// poll until the panel can close, at most 20 times
			int waitIter = 0;
			while (canChangeModule == false && waitIter < 20) {
				RxLogWriter.LOG.info("Wait while images list loading... " + waitIter);

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					RxLogWriter.LOG.catching(e);
				}

				canChangeModule = ppfx.canClose();

				waitIter++;
			}

			if (canChangeModule == false) {
				RxLogWriter.LOG.info("Load images triggered from CM did not finish in time...");
			}
		}

		// The patient is made active and the list updated even when the wait timed out. Only the
		// return value reports the timeout.
		if (!isSamePatientOpen(cpatient)) {
			m_App.setActivePatient(cpatient);
		}

		try {
			IFiles files = (IFiles) m_App.getServiceProvider(IFiles.class);
			files.updateImageList();
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}

		return canChangeModule;
	}

}
