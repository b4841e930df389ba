package belsatec.cloud;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import belsatec.res.ResBase;
import ralradex.tools.CloudTools;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import valroro.service.DcmImage;
import sellemex.cloud.CImplantPOJO;
import sellemex.cloud.ICloudPackageInputHandler;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.CImageOpPOJO;
import sellemex.tools.CImagePOJOLists;
import sellemex.tools.CloudContent;
import sellemex.tools.ImageTools;
import sellemex.tools.TransferTools;
import sellemex.types.CAnnotation;
import sellemex.types.CCloudCase;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageOp;
import sellemex.types.CImplant;
import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;
import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * Imports cloud packages into the local database.
 */
public class CloudPackageInputHandler implements ICloudPackageInputHandler {

	private IImagingProxy m_ImagingProxy;
	
	private IImagingServices m_ImagingServices;
	
	CUser m_currentUser;
	
	private final Frame m_MainFrame;

    /**
	 * Loads an image or file data from local DB.
	 * Returns null if the image is not found.
	 */
	private CDecodedImage load2DImageFromDB(CPatient cpatient, int existingImageId, boolean isBinaryFile) {
		RxLogWriter.LOG.info("Loading image/file data from local DB...");

		if (existingImageId > 0) {
			ImageInfo imInfo = new ImageInfo();
			imInfo.setImageID(existingImageId);
			imInfo.setPatientID(cpatient.getPersonID());

			LinkedList<ImageInfo> imInfos = null;
			CImage existingCimage = null;
			try {
				//Get existing imageInfo from db
				imInfos = m_ImagingProxy.getImageInfos(imInfo);
				if ((imInfos != null) && (imInfos.size() > 0)) {
					// Binary files can be large, so only their metadata is fetched.
					boolean getPixels = !isBinaryFile;		//Do not get pixel data for binary files (PDF, ...)
					existingCimage = m_ImagingProxy.getCImage(imInfos.getFirst(), getPixels, false);
				}
			} catch (Exception e1) {
				RxLogWriter.LOG.info("Loading image data from local DB failed: " + e1.getMessage());
				RxLogWriter.LOG.error(e1);
			}

			if (existingCimage != null) {
				CDecodedImage cdimage = new CDecodedImage(existingCimage);
				try {
					// Decode image data
					cdimage.decode();
				}
				catch (Exception e) {
					RxLogWriter.LOG.info("Exception while decoding existing image data: " + e.getMessage());
					RxLogWriter.LOG.catching(e);
				}
				return cdimage;
			}
			
			return null;
		}
		
		return null;
	}
	
	/**
     * Loads a 3D image from the local DB.
	 * Returns null if the image is not found.
	 */
	private CDecodedImage load3DImageFromDB(int existingImageId, CPatient cpatient) throws Exception
	{
		CDecodedImage cdimage = null;
		new DcmImage();
		
		if (existingImageId > 0) {
			//Get existing imageInfo from db
			ImageInfo imInfo = new ImageInfo();
			imInfo.setImageID(existingImageId);
			imInfo.setPatientID(cpatient.getPersonID());
			LinkedList<ImageInfo> imInfos = null;
			CImage existingCimage = null;
			try {
				imInfos = m_ImagingProxy.getImageInfos(imInfo);
				if ((imInfos != null) && (imInfos.size() > 0)) {
					existingCimage = m_ImagingProxy.getCImage(imInfos.getFirst(), true, false);
				}
			} catch (Exception e1) {
				RxLogWriter.LOG.info("Exception while loading 3D data from DB: " + e1.getMessage());
				RxLogWriter.LOG.error(e1);
			}

			if (existingCimage != null) {
				cdimage = new CDecodedImage(existingCimage);
				try {
					// Decode image data
					cdimage.decode();
				}
				catch (Exception e) {
					RxLogWriter.LOG.catching(e);
				}
				return cdimage;
			}
			
			return null;
		}
		
		return null;
	}

	
	/**
	 * Checks if the same image UID can be found for the case's patient in the local DB.
	 * If found, the existing imageId and image format are set to imageInfo.
	 * If images with the same UID exist but none matches, the UID attribute is removed
	 * from the incoming attributes.
	 * Returns the image id of imageInfo.
	 */
	private int findExistingImageForUID(CCloudCase caseObj, String imageUID, ImageInfo imageInfo, String imagePath, LinkedList<ImageAttrib> imageAttribsXML)
	{
		RxLogWriter.LOG.info("Comparing image UID and md5 to existing images in DB... file:" + imagePath);
		boolean matchingImageFound = false;
		boolean imagesFoundWithSameUID = false;
		
		if (imageUID != null && !imageUID.isEmpty()) {	
			//Find images with same UID (attrib type 3)
			LinkedList<ImageAttrib> imageUidAttribs = getImageAttribsOfType(3, 0, imageUID);
			Iterator<ImageAttrib> attribIterator =  imageUidAttribs.iterator();
			while (attribIterator.hasNext()) {
				ImageAttrib imgAttrib = attribIterator.next();
				int imageId = imgAttrib.getImageID();
				// Attribs not linked to an image are ignored.
				if (imageId > 0) {
					//Found image with the same UID
					LinkedList<ImageInfo> existingImageInfosForThisPatient = getImageInfos(caseObj.getPatientId(), imageId);
					if (existingImageInfosForThisPatient != null && existingImageInfosForThisPatient.size() > 0) {
						imagesFoundWithSameUID = true;
						//We found a matching image with same UID belonging to the same patient
						boolean matchingFile = false;
						for (ImageInfo dbInfo : existingImageInfosForThisPatient) {
						
							try {
								//Any found image with the same UID is taken as the same file
								matchingFile = true;
								if (matchingFile) {
									//Return already existing imageId, do not add new image to db
									imageInfo.setImageID(imageId);
									imageInfo.setImageFormat(dbInfo.getImageFormat());
									matchingImageFound = true;
									break;
								}
								
							} catch (Exception e) {
								RxLogWriter.LOG.info("Exception while looking for existing image data: " + e.getMessage());
								RxLogWriter.LOG.catching(e);
							}
						}
						
						if (!matchingFile) {
							RxLogWriter.LOG.info("Exception: Incoming file existed BUT matching local file was not found...");	
						}
						
						if (matchingImageFound) {
							break;
						}
					}
				}
			}
		}

		if (imagesFoundWithSameUID && !matchingImageFound) { 
			//We found image(s), which have the same UID, but
			//matching data was not found in db, so the
			//UID attribute of the incoming file is removed
			removeAttribute(imageAttribsXML, 3);
		}
		
		return imageInfo.getImageID();
	}


	/**
	 * For each incoming attrib, reuses the id of the first active (status 1) stored attrib of the
	 * same type, so the later update overwrites it instead of adding a duplicate. With an id of 0
	 * no lookup is made and the attrib ids are left as they came.
	 */
	private void updateAttribIdOfIncomingImageAttribs(int existingImageId, LinkedList<ImageAttrib> newAttribs) 
	throws Exception {
		if (newAttribs != null) {
			LinkedList<ImageAttrib> existingAttribs = new LinkedList<ImageAttrib>();
			if (existingImageId > 0) {
				ImageAttrib attrib = new ImageAttrib();
				attrib.setImageID(existingImageId);
				attrib.setStatus(1);
				existingAttribs = m_ImagingProxy.selectImageAttrib(attrib);
			}
			
			for (ImageAttrib newAttrib : newAttribs) {
				//Set image id of the image to all incoming attribs
				newAttrib.setImageID(existingImageId);
				
				for (ImageAttrib oldAttrib : existingAttribs) {
					//To prevent adding duplicate attribs, we changed attribID of
					//previous attrib records to the new one (newAttrib)
					//if the loop goes empty, new attribs will be added to db
					if ((oldAttrib.getStatus() == 1) 
							&& (oldAttrib.getAttribType() == newAttrib.getAttribType())) {
							newAttrib.setAttribID(oldAttrib.getAttribID());
							break;
					}
				}
			}
			
		}
	}
	
	
	private void updateImageIdOfIncomingImageParams(int imageId,
			LinkedList<ImageParam> imageParams) {
		
		if (imageParams != null) {
			//Set image id of the image to all incoming params
			for (ImageParam param : imageParams) {
				param.setImageID(imageId);
			}
		}
	}

	
	/**
	 * Blocks until the user answers. Closing the dialog counts as no.
	 */
	private boolean askToOpenCase(String patientName, String sender) {
		String dlgText = ResBase.L_CASE + ": " + patientName + "\n\r";
		if (sender!=null  && !sender.isEmpty()) {
			dlgText+= ResBase.L_SENDER + ": " + sender + "\n\r";
		}
		dlgText += ResBase.MSG_OPEN_CASE_FOR_VIEWING + "?";
		
		
		int opt = JOptionPane.showConfirmDialog(m_MainFrame, 
				dlgText,
				ResBase.MSG_IMPORT_COMPLETED, JOptionPane.YES_NO_OPTION);
		if (opt == JOptionPane.YES_OPTION) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Synchronized because each run resets the shared imageIdReferences and oldToNewImageId
	 * fields, and concurrent runs would mix their references. Image POJO lists and image infos are
	 * paired by index. Returns true if at least one image was imported, or if the package has no
	 * images.
	 */
	private synchronized boolean process2DContentImport(CCloudCase caseObj) {

		//Import status of the file. If successfully imported, marks true
		boolean importSuccessful = false;
		
		//Reset image reference list for this image import round...
		imageIdReferences = new ArrayList<ImageAttrib>();
		// Maps each package image id to its local id. References are fixed only after the loop, so
		// a reference to an image imported later in the same package still resolves.
		oldToNewImageId = new HashMap<Integer, Integer>();
		
		int origImageId = 0;
		
		CUser caseCreator = caseObj.getCaseCreator();
		// Without a case creator, the current user is recorded as updater and owner of the
		// imported items.
		caseCreator = (caseCreator!=null) ? caseCreator : m_currentUser;
		
		try {
			CloudContent cCont = caseObj.getContent();
			
			int patientId = caseObj.getPatientId();
			
			LinkedList<CImagePOJOLists> pojoLists = cCont.getImagePOJOLists();
			LinkedList<ImageInfo> imageInfoListXML = cCont.getImageInfos();
			
			//Not all cloud packages contain images
			if ((pojoLists.isEmpty()) || (imageInfoListXML == null) || (imageInfoListXML.isEmpty())) {
				importSuccessful = true;
			}
			else {
				
				int nSize = pojoLists.size();
				for (int i=0; i<nSize; i++) {
					// A failure here only skips this image. A null UID list also ends in this
					// catch.
					try { //If one image fails to import, try the others

						CImagePOJOLists pojoList = pojoLists.get(i);
						ImageInfo imageInfoXML = imageInfoListXML.get(i);
						//Mark as a new image (this removes possible existing id, which does not
						//exist on DB)
						imageInfoXML.setImageID(0);
						
						//Serialized object data
						LinkedList<ImageAttrib> imageAttribsXML = pojoList.getImageAttribs();
						LinkedList<ImageParam> imageParamsXML = pojoList.getImageParams();
						Hashtable<Annotation, LinkedList<AnnotationVertex>> annoHash = pojoList.getAnnotations();
						LinkedList<CImageOpPOJO> oppojos = pojoList.getImageOpPOJOs();
						LinkedList<CImplantPOJO> implantPOJOs = pojoList.getImplantPOJOs();
						origImageId = pojoList.getImageID();
						
						//Find sop instance uid(s)
						ArrayList<String> uids = findImageInstanceUIDs(imageAttribsXML);
						
						if (uids == null) {
							RxLogWriter.LOG.info("Process 2D import: found no uid");
						}
						
						// Extra UIDs are only logged. They are tried in order until one imports.
						if ((uids != null) && (uids.size() > 1)) {
							RxLogWriter.LOG.info("Process 2D import: found unexpected amount of uids: " + ((uids != null) ? uids.size() : "null"));
							
							for (String uid : uids) {
								RxLogWriter.LOG.info("DEBUG: Process 2D import: uid " + uid);
							}
						}
						
						//Import files with matching UIDs
						for (String uid : uids) {
							
							if (uid!=null && !uid.isEmpty()) {
								String extractFolder = CloudTools.getExtractFolder(caseObj.getCaseId());
								// Example: UID "1.2.3" and format "jpg" give the folder string
								// followed by "1.2.3.jpg". No separator is added here, so the file
								// lands in the folder only if the folder string already ends with
								// one.
								String imagePath = extractFolder + uid + "." + imageInfoXML.getImageFormat();
								File newFile = new File(imagePath);
								// The UID comes from the package attributes, so the path built
								// from it must resolve inside the extract folder. If it does not,
								// this UID is skipped and the next one is tried.
								if (!isInsideFolder(extractFolder, newFile)) {
									RxLogWriter.LOG.info("Cloud: File is not located in the extract folder. No new 2D data imported: " + imagePath);
									continue;
								}
								if (!newFile.exists()) {
									RxLogWriter.LOG.info("Cloud: File not found. No new 2D data imported.");
								}
								
								//Determine flags for setting CAD/CAM and SMILE DESIGN details
								boolean isCadCamCasefile = false;
								boolean isSmileDesignCasefile = false;
								if (imageInfoXML.getImageType() == 9) {
									//Binary file: remove the original attachment path
									imageAttribsXML = removeAttachmentPath(imageAttribsXML);
									
									if (imageInfoXML.getImageSubType() == 130) {
										
										isCadCamCasefile = true;
									}
								}
								
								//Check if the same file already exists for this patient in local db
								boolean imageExists = false;
								int existingImageId = 0;
								// This call may also set the id and format in imageInfoXML and
								// remove the UID attribute from imageAttribsXML.
								existingImageId = findExistingImageForUID(caseObj, uid, imageInfoXML, imagePath, imageAttribsXML);
								
								////Load the existing image from db or load from the file
								//imageAttribsXML - for fixing if image UID is taken but no matching data is found
								CDecodedImage cdimage = null;
								if (existingImageId > 0) {
									cdimage = load2DImageFromDB(
											caseObj.getCPatient(), 
											existingImageId,
											//Do not load pixel data of binary files
											(imageInfoXML.getImageType() == 9));
									
									imageExists = true;
								}
								else {	
									//Image or file does not exist in db, so read it from the file
									cdimage = load2DImageFromFile(imagePath, imageInfoXML);
								}
								
								//Update updated binary file data to DB, if md5 does not match
								if (imageExists && (imageInfoXML.getImageType() == 9) && (newFile.length()>10)) {
									
									// Defaults to changed, so any failure to compare checksums
									// rewrites the stored file.
									boolean dataChanged = true;
									//Check does the incoming binary file data differ from data on DB  
									try {
										String dataMd5OnDb = m_ImagingProxy.getFileMD5OnServer(
												cdimage.getCImage().getAttrib(1).getStringValue());
										String dataMd5Importing = FileTools.getMD5Checksum(newFile);
										if ((dataMd5OnDb != null) 
												&& (!dataMd5OnDb.isEmpty()) 
												&& dataMd5Importing != null 
												&& dataMd5OnDb.equalsIgnoreCase(dataMd5Importing)) {
											dataChanged = false;
										}
									} 
									catch (Exception ee) {
										RxLogWriter.LOG.info("Cloud import: Error determining changed BINARY file data: " + ee.getMessage());
										RxLogWriter.LOG.catching(ee);
									}
									
									if (dataChanged) {
										//Binary file (like PDF) - load file as byte array directly if needed
										byte[] newFileBytes = FileTools.readAsBytes(newFile);
										
										m_ImagingProxy.updateExistingImage(cdimage.getCImage(), newFileBytes, null);
									}
								}
								
								////Update incoming cannotations/operations/attributes to contain the existing image id
								if (cdimage != null) {
									updateAttribIdOfIncomingImageAttribs(existingImageId, imageAttribsXML);
									updateImageIdOfIncomingImageParams(existingImageId, imageParamsXML);
									
									//Make sure the cloud case id attribute exists
									ensureCloudIdAttribExists(imageAttribsXML, existingImageId, caseObj);
									
									
									//CImage import to db
									
									CImage cimageXML = cdimage.getCImage();
									cimageXML.setImageParams(imageParamsXML); //Fix possible orphan params
									cimageXML.setAttributes(imageAttribsXML); //Fix "taken" sop instance uids
									cimageXML.setImageInfo(imageInfoXML);
									
									ImageInfo info = cimageXML.getImageInfo();
									// Attaches the image to the case's patient, whatever patient
									// id the package held.
									info.setPatientID(patientId);  //Update the patient id to match to such patient whose case file this is
									//Log who updated this
									if (caseCreator != null) {
										info.setUpdatedBy(caseCreator.getPersonID());
									}
									 
									int imageId = existingImageId;
									if (!imageExists) {
										//Do not return binary files to client (may be huge files like PDF, ZIP, ...)
										boolean returnImageData = (imageInfoXML.getImageType() != 9);
										
										// A new image starts with no history record.
										info.setHistoryID(0);
										CImage cimage = ImageTools.insertImage(
												m_ImagingProxy, 
												caseObj.getCPatient(), 
												null, //Use same imageinfo as in cimage
												cimageXML, 
												cimageXML.getArrImage(), 
												0, 
												returnImageData);
										cdimage = new CDecodedImage(cimage);
									} 
											
									//Must decode the image before adding cannotations
									if (cdimage.getImageType() != 9) {
										cdimage.decode();
									}
									
									//Import annotations
									LinkedList<CAnnotation> newCannos = 
										TransferTools.importCAnnotationsCloud(m_ImagingProxy, imageId, imageExists, annoHash, caseCreator);
									// Already-stored annotations are dropped, so re-importing into
									// an existing image does not duplicate them.
									LinkedList<CAnnotation> cannos = TransferTools.subtractExistingCAnnotations(cdimage.getCImage(), newCannos);
									cdimage.getCImage().setCAnnotations(cannos);
									
									//Import image operations
									LinkedList<CImageOp> newCimageOps = TransferTools.importImageOperations(
											m_ImagingProxy, imageId, imageExists, oppojos, cdimage, caseCreator);
									LinkedList<CImageOp> imageOps = TransferTools.subtractExistingImageOperations(cdimage.getCImage(), newCimageOps);
									if (imageOps != null) {
										for (CImageOp cimop : imageOps) {
											//Skip deleted operations (status 3)
											if (!(cimop.getStatus() == 3)) {
												cdimage.addImageOp(cimop, false);
											}
										}
									}
									
									//Import implants
									LinkedList<CImplant> newCImplants = 
										TransferTools.importImplants2d(
												implantPOJOs, 
												caseCreator);
									LinkedList<CImplant> cimplants = 
										TransferTools.subtractExistingImplants2d(cdimage.getCImage(), newCImplants);

									if (cimplants != null) {
										for (CImplant cimplant : cimplants) {
											if (cimplant!=null && cimplant.getImplant()!=null 
													&& cimplant.getImplant().getStatus() != 3) {
												cdimage.getCImage().addImplant(cimplant);
											}
										}
									}
									
									
									//CImage update to db
									CImage updatedImg = m_ImagingProxy.updateImage(cdimage.getCImage());
									
									//Collect image id references to be fixed after the import
									checkImageIdReferencesInAttribs(updatedImg.getAttributes());
									oldToNewImageId.put(origImageId, updatedImg.getImageID());
									
									//Smile design smile photos are stored as smile design files
									if (updatedImg.isSmileDesignSmilePhotoImage()) {
										isSmileDesignCasefile = true;
									}
									
									// Precedence is CAD/CAM, then smile design, then binary, then
									// type 12, then plain 2D. Each image goes into exactly one of
									// the case lists.
									if (isCadCamCasefile) {
										//Add it to cadcam files section
										caseObj.addCADCAMFile(updatedImg.getImageInfo());
									}
									else if (isSmileDesignCasefile) {
										//This is a special smile design case, add it to special storage
										caseObj.addSmileDesignFile(updatedImg.getImageInfo());
									}
									else if ((updatedImg.getImageType() == 9)) {
										
										caseObj.addBinaryFile(updatedImg.getImageInfo());
									}
									else if (updatedImg.getImageType() == 12) {
										caseObj.addOrthoFile(updatedImg.getImageInfo());
									}
									else {
										//This image will be ready to be shown in patient case (2D Image files)
										caseObj.add2dImage(updatedImg.getImageInfo());
									}
									
									
									//At least one image was successfully imported, so mark successful import
									importSuccessful = true;
									RxLogWriter.LOG.info("Imported image (" + imageId + ") successfully: " + importSuccessful);
								}
								else {
									RxLogWriter.LOG.info("Cloud: New or existing Image was not found: " + imagePath);
								}
							}
							else {
								RxLogWriter.LOG.info("Cloud: Image UID not determined. 2D image data cannot be imported.");
							}
							
							//Stop after a successful import
							if (importSuccessful) {
								break;
							}
							
							
						}

					}
					catch (Exception er) {
						RxLogWriter.LOG.info("Error during image import: " + er.getMessage());
						RxLogWriter.LOG.catching(er);
					}
				} // for
				
			  }
			  
			// Fix image id references in attributes
			fixImageIdReferences();
			
			
			//Refresh the image list if the same patient is open
			if (isSamePatientOpen(patientId)) {
				final Runnable worker = new Runnable(){
						public void run(){		
							m_ImagingServices.refreshImageListInCurrentThread(false, false);
						}
					};
					
				SwingUtilities.invokeLater(worker);
			} 
			
		}
		catch(Exception ex1) {
			RxLogWriter.LOG.info("Cloud 2D import error: " + ex1.getMessage());
			RxLogWriter.LOG.catching(ex1);
		}
		  
		return importSuccessful;
	}
	
	/**
	 * The paths are compared in canonical form, so ".." segments and links are resolved first. The
	 * separator is appended so a sibling such as "/tmp/x2" does not pass as inside "/tmp/x". A
	 * path that cannot be resolved counts as outside.
	 */
	private static boolean isInsideFolder(String folder, File file) {
		try {
			String base = new File(folder).getCanonicalPath();
			String path = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	ArrayList<ImageAttrib> imageIdReferences = null;
	HashMap<Integer, Integer> oldToNewImageId = null;
	/**
	 * Requires imageIdReferences to have been reset by the import run, and the list is appended to
	 * across all images of that run.
	 */
	private void checkImageIdReferencesInAttribs(LinkedList<ImageAttrib> imageAttribs) {
		for (ImageAttrib imAttrib : imageAttribs) {
			//Attrib types whose int value holds an image id
			if (imAttrib.getAttribType() == 1113 ||
					imAttrib.getAttribType() == 1114 ||
					imAttrib.getAttribType() == 803 ||
					imAttrib.getAttribType() == 1102 ||
					imAttrib.getAttribType() == 1105 || 
					imAttrib.getAttribType() == 625 ) { 
				imageIdReferences.add(imAttrib);
			}
		}
	}

	/**
	 * Example: package image 15 imported as local 402 turns an attrib value of 15 into 402. Values
	 * that are not in the map, or that map to 0, are left unchanged. A failed update is logged and
	 * the remaining references are still processed.
	 */
	private void fixImageIdReferences() {

		for (ImageAttrib imAttrib : imageIdReferences) {
			try {
				int origImageId = imAttrib.getIntValue();
				
				if (origImageId>0 && oldToNewImageId != null && oldToNewImageId.containsKey(origImageId)) {
					//Fix references to the new image id
					int newImageId = oldToNewImageId.get(origImageId);
					if (newImageId > 0) {
						// The untouched original is passed along with the copy, so the stored
						// record can be matched by its old values.
						ImageAttrib newImAttrib = new ImageAttrib(imAttrib);
						newImAttrib.setIntValue(newImageId);
						
						//Update to db
						m_ImagingProxy.updateImageAttrib(imAttrib, newImAttrib);
					}
					
				}
			}
			catch (Exception e) {
				RxLogWriter.LOG.info("Failed to fix imageId reference in imageAttrib int_value field for attrib: " + imAttrib.getAttribID());
				RxLogWriter.LOG.catching(e);
			}
		}

	}

}
