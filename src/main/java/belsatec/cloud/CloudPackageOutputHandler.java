/*
 * Builds the contents of a cloud case package. Image, attachment and model files are written into
 * the case folder, and their metadata is recorded in a 2D CloudContent and a 3D CloudContent3D,
 * which writeCloudCaseXmlToCaseFolder then serializes to XML. The 2D compile collects the case
 * images and attachments, fetches their original bytes, can paint annotations and implants into a
 * processed image, and copies image info, parameters and filtered attributes with their database
 * ids set to 0. The 3D compile chooses between CAD/CAM case data, separate surface models and a
 * volume export through ExportCase, and sets the case data type from the result.
 * m_listOfCadcamCases is filled only by the 2D pass, and the 3D pass creates m_cloudContent3D, so
 * the compile steps must run before the XML is written.
 */
package belsatec.cloud;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.tools.DatabaseController;
import belsatec.tools.ImageLoadTools;
import belsatec.tools.ImagePaintTools;
import belsatec.tools.STLSplitter;
import belsatec.ui.ImageControlHandler;

import ralradex.interfaces.smiledesign.IImageControlPaintListener;
import ralradex.tools.CloudTools;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import valroro.service.DcmImage;

import sellemex.cadcam.CadCamCaseObj;
import sellemex.cloud.CImplantPOJO;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.CImageOpPOJO;
import sellemex.tools.CImagePOJOLists;
import sellemex.tools.CloudContent;
import sellemex.tools.CloudContent3D;
import sellemex.tools.DicomTools;
import sellemex.tools.ExportCase;
import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.tools.ImplantShape2D;
import sellemex.tools.PLYObjectJ3D;
import sellemex.tools.RxMeshTools;
import sellemex.tools.TransferTools;
import sellemex.types.CAnnotation;
import sellemex.types.CCloudCase;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageOp;
import sellemex.types.CImplant;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.RawImage;
import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;

import solmetra.typesg.Person;

public class CloudPackageOutputHandler {
	
	/**
	 * Metadata for the 2D part of the package; replaced on each call of
	 * compileCloudContent2DAndFiles.
	 */
	private CloudContent m_cloudContent2D;
	/**
	 * Metadata for the 3D part; created by compileCloudContent3D and filled by the surface-model
	 * and volume export helpers, which must not run before it exists.
	 */
	private CloudContent3D m_cloudContent3D;
	/**
	 * Taken from the application in the constructor and used for every server fetch in this class.
	 */
	private IImagingProxy m_ImagingProxy;	
	
	private IRxApplication m_App;
	/**
	 * Writes DICOM files and per-file info files for the 2D export.
	 */
	private ICloudSteward m_CloudSteward2d;
	/**
	 * Exports 3D data and models, writes their info files, and shows the denied-export message.
	 */
	private ICloudSteward m_CloudSteward3d;
	
	private String m_caseId;
	/**
	 * Target directory; every output path here starts with this folder followed by the file
	 * separator.
	 */
	private String m_caseFolder;
	/**
	 * Maps the instance UID of each exported 2D file whose image sub-type is 130 to the file name
	 * written for it. It is handed to the 3D content when CAD/CAM case files are sent.
	 */
	private Hashtable<String, String> m_listOfCadcamCases = new Hashtable<String, String>();
	private CCloudCase m_caseObj;
	private long m_caseTimestamp;
	
	/**
	 * When false, an update to an existing case in the chain exports only incremental 2D metadata,
	 * and the 3D export enables incremental update. When true, full files are written.
	 */
	private boolean m_isBwCompatibilitySelected;
	/**
	 * When true, a processed image deeper than 8 bits per pixel is recorded in its image info as
	 * 8-bit.
	 */
	private boolean m_isSendToMobile;
	

	/**
	 * Dereferences caseObj and app at once, so neither may be null. The case id and imaging proxy
	 * are read once here and used from these fields afterwards.
	 */
	public CloudPackageOutputHandler(CCloudCase caseObj,
			IRxApplication app,
			ICloudSteward cloudSteward2d,
			ICloudSteward cloudSteward3d,
			String caseFolder,
			long caseTimestamp,
			boolean isBwCompatibilitySelected,
			boolean isSendToMobile) {
		
		m_caseObj = caseObj;
		m_caseId = caseObj.getCaseId();
		m_App = app;
		m_ImagingProxy = app.getImagingProxy();
		m_CloudSteward2d = cloudSteward2d;
		m_CloudSteward3d = cloudSteward3d;
		m_caseFolder = caseFolder;
		m_caseTimestamp = caseTimestamp;
		m_isBwCompatibilitySelected = isBwCompatibilitySelected;
		m_isSendToMobile = isSendToMobile;
	}

	/**
	 * Shorter form of the full compile: no CAD/CAM case file, no summary files, no PTS files, and
	 * the case data type is always updated.
	 */
	public void compileCloudContent2DAndFiles(boolean sendAsEmailLink, 
			boolean includeViewerInPackage, 
			String notes, 
			boolean processedImage,
			boolean useOnlyMainSDImage,
			boolean sendInDicomFormat,
			boolean anonymizeNameOnly) {
		
		compileCloudContent2DAndFiles(sendAsEmailLink, 
				includeViewerInPackage, 
				notes, 
				processedImage, 
				false, 
				false, 
				false, 
				false, 
				useOnlyMainSDImage,
				sendInDicomFormat,
				true,
				anonymizeNameOnly);
	}
	
	/**
	 * For each image and attachment, this loads full data and fetches the original bytes. It
	 * builds an ImageInfo copy plus a CImagePOJOLists entry, and either writes the file through
	 * exportImageFile or, for incremental updates, records metadata only. An image whose bytes
	 * cannot be fetched, or are empty, is skipped entirely and gets no entry in either list. When
	 * updateDataType is set, the case data type becomes 1 with no images, 2 for metadata only, and
	 * 3 when files are written.
	 */
	public void compileCloudContent2DAndFiles(boolean sendAsEmailLink, 
											  boolean includeViewerInPackage, 
											  String notes, 
											  boolean processedImage,
											  boolean isSendCadcamCaseSelected,
											  boolean includeSummaryXml,
											  boolean include3ShapeSummaryFile,
											  boolean includePtsFiles,
											  boolean useOnlyMainSDImage,
											  boolean sendInDicomFormat,
											  boolean updateDataType,
											  boolean anonymizeNameOnly) {
        // Collects attachments and CAD/CAM extras separately, then appends them after the images,
        // so images come first in the export order.
        LinkedList<CDecodedImage> attachmentList = new LinkedList<CDecodedImage>();
        
        LinkedList<CDecodedImage> imageList = m_caseObj.getImageList();        
        CImage cadcamCaseCImage = m_caseObj.getCadcamCaseCImage();
                
        LinkedList<CDecodedImage> imagesAndAttachments = new LinkedList<CDecodedImage>();
        if(imageList != null) {
        	// With useOnlyMainSDImage only the first image is taken; getFirst throws
        	// NoSuchElementException if the list is non-null but empty.
        	if(useOnlyMainSDImage) imagesAndAttachments.add(imageList.getFirst());
        	else imagesAndAttachments.addAll(imageList);
        }
        
        //get attachments like AI images + pdf and xml
        LinkedList<CDecodedImage> attachments = m_caseObj.getAttachmentList();
        if (attachments != null)
        {
                for (CDecodedImage cdImage : attachments)
                {
                    attachmentList.add(cdImage);

                    //for pdf attachments also add the related order xml, if it exists,
                    //unless the case is sent as an email link
                    if (!sendAsEmailLink && cdImage.getImageInfo().getImageSubType() == 141)
                    {
                       CDecodedImage orderXmlCImage = getOrderXmlByPdfCImage(cdImage.getCImage());
                       if (orderXmlCImage != null)
                       {
                           attachmentList.add (orderXmlCImage);
                       }

                    }
                }

        }
        
    	// All CAD/CAM extras depend on the case having a CAD/CAM case image; without it the flags
    	// below have no effect.
    	if (cadcamCaseCImage != null) 
    	{
         	
            //add ready cadcam case order
    		if (isSendCadcamCaseSelected) 
    		{
    			CDecodedImage cadCamCaseImage = new CDecodedImage(cadcamCaseCImage);
    			attachmentList.add(cadCamCaseImage);
    		}
    		
    		//add summary xml
    		if(includeSummaryXml)
    		{
    			// Attribute 1102 of the CAD/CAM image holds the id of the summary image;
    			// getSummaryXml returns null when that id is not positive or nothing is found.
    			CDecodedImage summaryXmlImage = getSummaryXml(cadcamCaseCImage, 1102);
    			//add xml summary to files table 
    			if(summaryXmlImage != null) attachmentList.add(summaryXmlImage);
                
            }
    		
    		if (include3ShapeSummaryFile) {
    			// Same lookup as above, but through attribute 1105.
    			CDecodedImage summaryXmlImage = getSummaryXml(cadcamCaseCImage, 1105);
    			if (summaryXmlImage != null) attachmentList.add(summaryXmlImage);
    		}

			// PTS files are written straight into the case folder and are not recorded in the 2D
			// content.
			if (includePtsFiles) exportPtsFiles(cadcamCaseCImage);
    	}
        
    	if(attachmentList != null && attachmentList.size() > 0) {
    		imagesAndAttachments.addAll(attachmentList);
    	}    	
    	
    	int imageListSize = imagesAndAttachments.size();
    	
		m_cloudContent2D = new CloudContent();
		
		// A new Person is built from the case patient, and only its external id is changed.
		// Example: external id "A17" with a case id "42" from getKonakartId becomes "pmc42_A17".
		// An id that already starts with "pmc" is kept, so repeated exports do not stack the
		// prefix.
		Person person               = new Person(m_caseObj.getPatient());
		String externalId           = person.getExternalID();
		if(externalId != null && !externalId.startsWith("pmc")){			
			String konakartId = m_caseObj.getKonakartId();
			person.setExternalID("pmc" + konakartId + "_" + externalId);
		}
		m_cloudContent2D.setPatient(person);		
		
		LinkedList<ImageInfo> iis = new LinkedList<ImageInfo>();
        LinkedList<CImagePOJOLists> pojoLists = new LinkedList<CImagePOJOLists>();
        
        // new smartpan UIDs when exporting processed images
        HashMap<String,String> oldSmartpanUIDtoNew = new HashMap<String,String>();
        
        if((imagesAndAttachments != null) && (!imagesAndAttachments.isEmpty())) {
			Iterator<CDecodedImage> it = imagesAndAttachments.iterator();
			while(it.hasNext()) {

				CDecodedImage listdImg = it.next();

				// Image type 9 is never decoded here. A smile-design image that already has a
				// processed image is left as is, so that processed image is kept for export.
				if(listdImg.getImageType() != 9){
					try {
						if(m_caseObj.isSmileDesignCase() && listdImg.getProcessedImage()!=null) {
							RxLogWriter.LOG.info("Not re-setting image and processed image data for SD export image");
						} else{
							boolean success = getFullSizedImage(listdImg);
							if(!success){
								RxLogWriter.LOG.info("Failed to populate fullSize image: "+listdImg.getImageID());
							}
						}
					} catch (Exception e){
						RxLogWriter.LOG.catching(e);
					}
				}
				
				CImagePOJOLists pojoList = new CImagePOJOLists();
			
				// Handle image & image info
				CImage img  = listdImg.getCImage();
				// Metadata-only export applies when updating an existing case, not sending
				// processed images, and backward compatibility is off. The same value results for
				// every image in the call.
				boolean isUpdateToExistingCase = m_caseObj.isUpdateToExistingCaseInChain();
				boolean exportOnlyIncrementalData = false;
				if(isUpdateToExistingCase && !processedImage && !m_isBwCompatibilitySelected) {
					exportOnlyIncrementalData = true;
				}
				
				pojoList.setImageID(img.getImageID());
				byte[] arrImage;
				try {
					// Bytes are always fetched from the proxy, whatever is already on the image.
					// Any exception skips this image with a log entry.
					arrImage = m_ImagingProxy.getOrigImageData(img);
				} catch(Exception e) {
					RxLogWriter.LOG.info("Error: Exception occurred while fetching cloud file bytes. File not included to cloud package.");
					RxLogWriter.LOG.catching(e);
					continue;
				}

				if((img == null) || (img.getImageInfo() == null) || arrImage == null || arrImage.length <= 0) {
					RxLogWriter.LOG.info("Error exporting cloud file, file not included in cloud package. Image info or file bytes missing.");
					continue;
				}

				img.setImageArr(arrImage);

				// Annotations, measurements and implants are burned in only when a processed image
				// was requested. For smile-design cases this happens only if no processed image
				// exists yet.
				if(processedImage &&
				(!m_caseObj.isSmileDesignCase() || 
						(m_caseObj.isSmileDesignCase() && listdImg.getProcessedImage()==null))) {
					try {

						LinkedList<CImplant> implants = img.getImplants();

						DatabaseController dbController = new DatabaseController(m_App.getMainFrame(), m_ImagingProxy, m_App.getBaseProxy());
						STLSplitter stlSplitter = new STLSplitter(dbController);

						ImageView paintView = new ImageView(listdImg);
						paintView.setShowAnnotationsMode(true);
						paintView.setShowMeasurementsMode(true);

						// Deleted implants are skipped. Voxel bytes are loaded from the implants
						// geometry folder only when the implant names a source file.
						if (implants != null && implants.size() > 0) {
							Vector<ImplantShape2D> implantShapes = new Vector<>();

							double pixelSize = img.getCalibScale();
							if(implants != null) {
								for(CImplant imp:implants) {
									if(imp.isDeleted()) continue;
									ImplantShape2D implant = new ImplantShape2D(imp, pixelSize);

									String stlSource = imp.getImplant().getSourceFile();
									if(stlSource != null){
										implant.setVoxelBytes(stlSplitter.getVoxelBytes("geometries/implants/", stlSource));
									}
									implantShapes.add(implant);
								}
							}

							paintView.updateImplants(implantShapes);
						}

						// The painted image is drawn over again by ImageControlHandler at scale
						// 1.0, clipped to the whole image. g2 is disposed only if painting does
						// not throw.
						BufferedImage burned = ImagePaintTools.getPaintedImage(listdImg, paintView);

		                Graphics2D g2 = burned.createGraphics();
		                Rectangle bounds = new Rectangle(0, 0, burned.getWidth(), burned.getHeight());
		                g2.setClip(0, 0, burned.getWidth(), burned.getHeight());
		                IImageControlPaintListener.ImageControlPaintData paintData = new IImageControlPaintListener.ImageControlPaintData(g2, bounds, 1.0d);                
		                ImageControlHandler m_ImageControlHandler = new ImageControlHandler();
		                m_ImageControlHandler.imageContolPaint(paintData);
		                g2.dispose();
						
						// Any exception above is only logged, and the image keeps whatever
						// processed image it had before.
						listdImg.setProcessedImage(burned);
						int bitsPerPixel = burned.getColorModel().getPixelSize();
						listdImg.setBitsPerPixel(bitsPerPixel);
						RxLogWriter.LOG.info("Exported image (" + listdImg.getImageID() + ") with permanent processing, annotations and measurements. Bit per pixel: " + bitsPerPixel);
					} catch(Exception e) {
						RxLogWriter.LOG.info("Cloud ERROR while generating processed image export: " + e.getMessage());
					}
				}

				// A new ImageInfo is built and its ids are zeroed. Later format changes go to this
				// object, and it is the one added to the content.
				ImageInfo cur = new ImageInfo(listdImg.getImageInfo());

				// update cloud related fields
				cur.setImageID(0);
				cur.setPatientID(0);
				cur.setHistoryID(0);

				// Each parameter is rebuilt with image id 0. Without parameters, the pojo list
				// gets no parameter list at all.
				LinkedList<ImageParam> params = img.getImageParams();
				if(params != null) {
					LinkedList<ImageParam> imageParams = new LinkedList<ImageParam>();
					for(ImageParam p: params) {
						ImageParam newParam = new ImageParam(p);
						newParam.setImageID(0);
						imageParams.add(newParam);
					}
					pojoList.setImageParams(imageParams);
				}

				// update cloud related fields
				TransferTools.updateLocalCloudAttribForCImage(
						m_ImagingProxy, img, m_caseObj);

				LinkedList<ImageAttrib> attribs = img.getAttributes();
				LinkedList<ImageAttrib> imageAttribs = new LinkedList<ImageAttrib>();
				// Remove irrelevant attributes.
				String instanceUid = null;
				// The listed attribute types are dropped. Every other attribute is copied with its
				// attribute and image ids set to 0.
				for(ImageAttrib att:attribs) {
					int type = att.getAttribType();
					if((type == 1) ||
					   (type == 101) ||
					   (type == 300) ||
					   (type == 1400) ||
					   (type == 1420) ||
					   (type == 1440) ||
					   (type == 1460) ||
					   (type == 1480)) {
						continue;
					} else {
						ImageAttrib newAttrib = new ImageAttrib(att);
						newAttrib.setAttribID(0);
						newAttrib.setImageID(0);
						// Only the first type-3 attribute with status 1 is kept, and its value is
						// saved as the original UUID. Example: with two such attributes, the
						// second is dropped; one with another status is dropped too.
						if(type == 3) {
							if((instanceUid == null) && (newAttrib.getStatus() == 1)) {
								instanceUid = att.getStringValue();
								pojoList.setOriginalImageUUID(instanceUid); /* store original UUID in order to have it for example when refreshing UUID */
							} else {
								continue;
							}
						}

						// For processed exports the kept UID is replaced by a newly generated one,
						// so the processed file is named after the new UID and not the original.
						if(processedImage){
							if(type == 3) {
								instanceUid = DicomTools.generateImageInstanceUID(img);
								newAttrib.setStringValue(instanceUid);
							}
							// The slice number is clamped to at least 0 and passed as slice+1.
							// Example: slice -1 gives 0, so generateUID(1) is called; a later
							// image with the same old UID reuses that value from the map.
							if(type == 171){
								String oldSmartPanUID = newAttrib.getStringValue();
								int slice = img.getIntAttrib(CImage.AT_SMARTPAN_SLICE);
								slice = (slice<0) ? 0 : slice;

								if(!oldSmartpanUIDtoNew.keySet().contains(oldSmartPanUID)){
									oldSmartpanUIDtoNew.put(oldSmartPanUID, DicomTools.generateUID(slice+1));
								}
								newAttrib.setStringValue(oldSmartpanUIDtoNew.get(oldSmartPanUID));
							}
						}
						imageAttribs.add(newAttrib);
					}
				}

				// When every type-3 attribute was dropped, a new UID is generated and appended.
				// The file name below then uses it rather than the default "image".
				if(instanceUid == null) { /* we lost UUID info, so generate it now */
					instanceUid = DicomTools.generateImageInstanceUID(img);
					ImageAttrib newUIDAttr = new ImageAttrib();
					newUIDAttr.setAttribType(3);
					newUIDAttr.setStringValue(instanceUid);
					imageAttribs.add(newUIDAttr);
				}

				pojoList.setImageAttribs(imageAttribs);

				LinkedList<CAnnotation> cannos = img.getCAnnotations();
				if(!processedImage && cannos != null){
					// In case we have processed we have added the annotations in to image.
					// So no need to export them separately.
					Hashtable<Annotation, LinkedList<AnnotationVertex>> annoHash = TransferTools.exportAnnotationsAndChildAnnos(null, cannos);
					pojoList.setAnnotations(annoHash);
				}

				// Positive annotation numbers are stored negated, and zero or negative ones are
				// kept. Example: 5 becomes -5 and -3 stays -3.
				LinkedList<CImageOp> cimaops = img.getImageOps();
				if(!processedImage && cimaops != null){
					LinkedList<CImageOpPOJO> oppojos = new LinkedList<CImageOpPOJO>();
					int annoNum = 0;
					CImageOpPOJO oppojo;
					for(CImageOp cimop:cimaops) {
						oppojo = new CImageOpPOJO();
						oppojo.setImageOpParams(cimop.getOpParams());
						oppojo.setUpdatedBy(cimop.getUpdatedBy());
						oppojo.setOperationCode(cimop.getOperationCode());
						annoNum = cimop.getAnnotationNumber();
						if(annoNum > 0) {
							oppojo.setAnnotationNumber(-1*annoNum);
						} else {
							oppojo.setAnnotationNumber(annoNum);
						}
						oppojo.setUpdatedDate(cimop.getUpdatedDate());
						oppojo.setUpdatedTime(cimop.getUpdatedTime());
						oppojo.setStatus(cimop.getStatus());
						oppojos.add(oppojo);
					}
					pojoList.setImageOpPOJOs(oppojos);
				}

				// Incremental export writes no file and no implant list; the metadata entries are
				// still added below.
				if(exportOnlyIncrementalData) {
					RxLogWriter.LOG.info("Cloud: Exported only incremential metadata for 2d image file (UID: " + instanceUid + ")");
					if(updateDataType)
						m_caseObj.setDataType(2);
				}
				else {
					// Create export files
					if(updateDataType)
						m_caseObj.setDataType(3);
					// Default name used only when no instance UID is available.
					String fileName="image";
					String fileNameAndSuffix = "image";

					boolean exportOriginal = true;

					// origSuff keeps the stored format for the later fallbacks; suff is the format
					// actually written and may change to png or dcm.
					String origSuff = cur.getImageFormat();
					String suff = new String(origSuff.getBytes());
					if(img != null && img.isSmartPanImage()) {
						RxLogWriter.LOG.debug("img.isSmartPanImage():" +img.isSmartPanImage());
					}
					// Processed, non-DICOM, non-binary exports are written as PNG from the burned
					// image, so the original bytes are not used.
					if(processedImage && !sendInDicomFormat && listdImg.getImageType()!= 9) {
						suff = "png";
						cur.setImageFormat(suff);
						exportOriginal = false;
					}

					// Example: UID "1.2.3" with format "jpg" gives "1.2.3.jpg" in the case folder,
					// and the info file base is the case folder plus "1.2.3".
					fileName = (instanceUid != null && !instanceUid.isEmpty()) ? instanceUid : fileName;
					fileNameAndSuffix = fileName + "." + suff;
					String outname = createOutputFilename(fileNameAndSuffix);
					String infonameWithoutSuffix = m_caseFolder + FileTools.getFileSeparator() + fileName;

					RxLogWriter.LOG.info("Cloud: Writing 2d image file " + outname);

					// The returned name can differ from fileNameAndSuffix when the export falls
					// back to the original suffix.
					fileNameAndSuffix = exportImageFile(notes, 
							processedImage, 
							sendInDicomFormat, 
							anonymizeNameOnly, 
							listdImg, 
							arrImage, 
							cur, 
							fileName,
							fileNameAndSuffix, 
							exportOriginal, 
							origSuff, 
							suff, 
							outname, 
							infonameWithoutSuffix, 
							m_CloudSteward2d,
							m_caseObj,
							m_App,
							m_caseFolder,
							m_isSendToMobile);

					// Only sub-type 130 files with a usable UID enter the map that the 3D pass
					// passes on.
					if (img.getImageSubType() == 130 && instanceUid != null && !instanceUid.isEmpty())
					{
						m_listOfCadcamCases.put(instanceUid, fileNameAndSuffix);
					}

					/* If we have an email link case, the commented case description file is written once, with the first exported file. */
					if(iis.isEmpty() && sendAsEmailLink) {
						byte[] empty = new byte[0];
						ImageInfo emptyInfo = new ImageInfo();
						CDecodedImage dImg = new CDecodedImage(emptyInfo, empty);
						infonameWithoutSuffix          = m_caseFolder + FileTools.getFileSeparator() + "Case_Description";
						m_CloudSteward2d.writeImageInfoFile(dImg, "", m_caseObj.getCPatient(), infonameWithoutSuffix, anonymizeNameOnly, notes, m_App.getCurrentUser());
					}
					
					// Only the implant definitions are copied into the POJOs; the implant
					// positions on the image are not set here.
					LinkedList<CImplant> implants = img.getImplants();
					if(implants != null && !implants.isEmpty()) {
						LinkedList<CImplantPOJO> implantList = new LinkedList<>();
						
						for(CImplant implant: implants) {
							CImplantPOJO implantPojo = new CImplantPOJO();
							implantPojo.setImplant(implant.getImplant());
			            	
							implantList.add(implantPojo);
						}
						
						pojoList.setImplantPOJOs(implantList);
					}
					
				}

				
				// Add stuff to transfer bean
				iis.add(cur);
	        	pojoLists.add(pojoList);
			}
		} else {
			if(updateDataType)
				m_caseObj.setDataType(1);
		}

		// The lists are set even when empty, which replaces any earlier content.
		m_cloudContent2D.setImageInfos(iis);
		m_cloudContent2D.setImagePOJOLists(pojoLists);
	
	}
	
	/**
	 * Writes one file of the package and its info file, then returns the package file name. Binary
	 * type-9 data is written as raw bytes. DICOM goes through the steward, and processed images go
	 * to PNG. Everything else is tried with up to four write methods in turn. Success means a
	 * regular file of at least 2 bytes. cur is updated to the format finally used, and the info
	 * file written at the end is built from it.
	 */
	public static String exportImageFile(String notes, 
			boolean processedImage, 
			boolean sendInDicomFormat, 
			boolean anonymizeNameOnly, 
			CDecodedImage listdImg, 
			byte[] arrImage, 
			ImageInfo cur, 
			String fileName,
			String fileNameAndSuffix, 
			boolean exportOriginal, 
			String origSuff, 
			String suff, 
			String outname, 
			String infonameWithoutSuffix, 
			ICloudSteward cloudSteward2d,
			CCloudCase caseObj, 
			IRxApplication app, 
			String caseFolder, 
			boolean isSendToMobile) {
		
		if(listdImg.getImageType() == 9) { /* binary files, such as pdf, xml, etc. */	
			try {
				if(arrImage != null) {
					FileTools.writeByteArr(outname, arrImage, false);
					if(listdImg.getCImage() != null){
						int subType = listdImg.getCImage().getImageSubType(); 			
						String origType = listdImg.getCImage().getStringAttrib(CImage.AT_ATTACHMENT_ORIG_TYPE);

						// Binary files get an info file only when their sub-type is 130 or their
						// original type attribute is "xml", ignoring case.
						if(subType == 130 || (origType != null && origType.equalsIgnoreCase("xml"))) {
							/* in case we have xml file, we still want to add information about the file */
							cloudSteward2d.writeImageInfoFile(listdImg, suff, caseObj.getCPatient(), infonameWithoutSuffix, anonymizeNameOnly, notes, app.getCurrentUser());
						}
					}
				} else {
					RxLogWriter.LOG.debug("Binary file was null -> not exported to package.");
				}
			} catch(Exception e) {
				RxLogWriter.LOG.info("Error during binary file Cloud export: " + e.getMessage());
				RxLogWriter.LOG.catching(e);
			}
		} else {
			// A "dcm" source, or DICOM requested for a non-smile-design case, is written by the
			// steward, and the recorded format becomes dcm.
			if(suff.equalsIgnoreCase("dcm") || (sendInDicomFormat && !caseObj.isSmileDesignCase())) {
				cloudSteward2d.exportDicomImage(caseObj.getCPatient(), app, listdImg, new File(caseFolder), fileName, processedImage, anonymizeNameOnly);
				suff = "dcm";
				cur.setImageFormat(suff);
			} else {
				try {
					if(processedImage) {
						BufferedImage bufferedImage = listdImg.getProcessedImage();
						
						int bitsPerPixel = ImageTools.getBitDepth(bufferedImage);
					
						// Example: a 16-bit processed image sent to mobile is recorded as 8-bit;
						// the PNG itself is written from the unchanged image.
						if(isSendToMobile && bitsPerPixel>8){
							cur.setBitDepth(8);
						} else{
							cur.setBitDepth(bitsPerPixel);
						}
						
						/* Convert to be written in current suffix. */
						String ext = FileTools.getExtension(new File(outname));
						if(ext!=null && !ext.equalsIgnoreCase("png")){
						}

						// The extension is swapped for "png". Example: "/case/1.2.3.jpg" becomes
						// "/case/1.2.3.png". The caller already uses .png names for processed
						// non-DICOM images, so the path usually stays the same.
						outname = outname.substring(0,outname.lastIndexOf(ext)) + "png";
						suff = "png";
						cur.setImageFormat(suff);
						ImageIO.write(bufferedImage, suff, new File(outname));
					} else {

						// Method 1 writes the original bytes unchanged. It is attempted only when
						// the original may be exported.
						if(exportOriginal) {
							try {
								FileTools.writeByteArr(outname, arrImage, false);	
							} catch(Exception e1) {
								RxLogWriter.LOG.info("Cloud export exp 1: " + e1.getMessage());
							}
						}
	
						File exportFile = new File(outname);
						// Method 2 runs when the original was not to be used or method 1 left no
						// usable file. It re-encodes the decoded original with the first ImageIO
						// writer for suff at quality 1.0. A missing writer or unsupported
						// compression mode is caught and logged.
						if(!exportOriginal || !exportFile.isFile() || exportFile.length() < 2)
						{
							RxLogWriter.LOG.info("Cloud file export with method 2: "+ outname);
							
							ImageOutputStream ios = ImageIO.createImageOutputStream(exportFile);
				            try
				            {
				                ImageWriter writer = ImageIO.getImageWritersByFormatName(suff).next();
				                ImageWriteParam param = writer.getDefaultWriteParam();
					            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
					            param.setCompressionQuality(1.0f);
								writer.setOutput(ios);
				                writer.write(listdImg.getOrigImage());
				            } catch(Exception e1){
								RxLogWriter.LOG.info("Cloud export exp 2: " + e1.getMessage());
							}
				            finally{
				                if(ios != null)
				                    ios.close();
				            }
						}
	
						// Method 3 writes the original bytes again to the same path and records
						// origSuff as the format and as the returned name's suffix.
						if(!exportFile.isFile() || exportFile.length() < 2) {
							RxLogWriter.LOG.info("Cloud file export with method 3: " + outname);
							if(arrImage != null){
								RxLogWriter.LOG.debug("arrImage length:"+arrImage.length);
								fileNameAndSuffix = fileName + "." + origSuff;
								cur.setImageFormat(origSuff);
								RxLogWriter.LOG.info("Trying to export original file... " + outname);
								try {
									FileTools.writeByteArr(outname, arrImage, false);
								} catch(Exception e1){
									RxLogWriter.LOG.info("Cloud export exp 3: " + e1.getMessage());
								}
							} else{
								RxLogWriter.LOG.info("Array image was null, could not export");
							}
						}
	
						// Method 4 encodes the decoded original as PNG into the same file and
						// records png as the format.
						if(!exportFile.isFile() || exportFile.length() < 2) {
							RxLogWriter.LOG.info("Cloud file export with method 4: " + outname);
							suff = "png";
							cur.setImageFormat(suff);
							try {
								ImageIO.write(listdImg.getOrigImage(), suff, exportFile);
							} catch(Exception e1){
								RxLogWriter.LOG.info("Cloud export exp 4: " + e1.getMessage());
							}
						}
	
						if(exportFile.isFile() && exportFile.length() >= 2) {
							RxLogWriter.LOG.info("Cloud file export was successful " + exportFile.getName());
						} else {
							RxLogWriter.LOG.info("Cloud file export might have failed...");
						}
					}
				} catch(Exception e1) {
					RxLogWriter.LOG.info("Export failed: " + e1.getMessage());
					RxLogWriter.LOG.error(e1);
				}
			}
			
			/* In any case add the information file for the exported file */
			CImage tempCIm = new CImage(listdImg.getCImage());
			tempCIm.setImageInfo(cur);
			CDecodedImage tempCDIm = new CDecodedImage(tempCIm);
			
			cloudSteward2d.writeImageInfoFile(tempCDIm, suff, caseObj.getCPatient(), infonameWithoutSuffix, anonymizeNameOnly, notes, app.getCurrentUser());
		}
		
		return fileNameAndSuffix;
	}
	
	
	/**
	 * Replaces a thumbnail with full-size pixels fetched and decoded from the server; archived
	 * images and non-thumbnails are left alone and return true. Each step returns false on any
	 * Throwable. The thumbnail flag is cleared before regeneration, so a failed regenerate leaves
	 * the image marked full-size.
	 */
	public boolean getFullSizedImage(CDecodedImage cdimage) 
	{
		if(cdimage.getCImage().isThumbnail() &&
	       !cdimage.getCImage().isArchived()){
			String msg = "";
			CImage cimage = cdimage.getCImage();
			CImage fullSizedImage = null;

			boolean getPixels = true;
			boolean getThumbnail = false;
			
			try {
				fullSizedImage = m_App.getImagingProxy().getCImage(cimage.getImageInfo(), getPixels, getThumbnail);

			}catch(Throwable e){
				msg = ResImg.E_GET_IMAGE_FROM_SERVER + " image id: " + cimage.getImageID() +
					  "\n\n" + e;
				RxLogWriter.LOG.info(msg, true);
				return false;
			}

			CDecodedImage cdimageFS = new CDecodedImage(fullSizedImage);
			try{
			    boolean resetImageArr = true;
				cdimageFS.decode(resetImageArr);
			} catch (Throwable e){
				msg = ResImg.E_DECODE_IMAGE + " image id: " + cimage.getImageID() +
						  "\n\n" + e;
					RxLogWriter.LOG.info(msg, true);
				return false;
			}
			
			BufferedImage image = cdimageFS.getOrigImage();
			cdimage.setImage(image);
			cimage.setIsThumbnail(false);

			try{		
				cdimage.regenerateImage();
			}catch (Throwable e){
				msg = ResImg.E_REGENERATE_IMAGE + " image id: " + cdimage.getImageID() +
				  "\n\n" + e;
				RxLogWriter.LOG.info(msg, true);
				return false;
			}
		}
		//image data here has been constructed.
		return true;
		
	}
	/**
	 * Looks up the order XML linked to an attachment through its parent-image-id attribute. The
	 * result is accepted only if the server returns an image of sub-type 140; otherwise, or on any
	 * exception, null is returned.
	 */
	private CDecodedImage getOrderXmlByPdfCImage(CImage cimage)
	{
		CDecodedImage parentOrderXmlCImage = null;

		int parentOrderXmlCImageId = cimage.getIntAttrib(CImage.AT_ATTACHMENT_PARENT_IMAGE_ID);
		ImageInfo imInfoSearch = new ImageInfo();
		imInfoSearch.setImageType(CImage.TYPE_BINARY);
		imInfoSearch.setImageSubType(CImage.IST_CADCAM_ORDER_XML);
		imInfoSearch.setImageID(parentOrderXmlCImageId);
		try
		{
			 CImage orderXmlCImage = m_ImagingProxy.getCImage(imInfoSearch,
					 false,
					 false);

			 if (orderXmlCImage != null &&
				 orderXmlCImage.getImageSubType() == 140)
			 {
				 parentOrderXmlCImage = new CDecodedImage(orderXmlCImage);
			 }

		} catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
		}

		return parentOrderXmlCImage;

	}
	
	/**
	 * Fetch the PTS file data and export as simple files into cloud package.
	 * @param cadcamCaseCImage
	 */
	private void exportPtsFiles(CImage cadcamCaseCImage) {
		final String PTS_EXT = ".pts";
		int ptsFileIndex = cadcamCaseCImage.getIntAttrib(CImage.AT_CADCAM_PTS_RANGE_INDEX);
		for (int i = 0; i < ptsFileIndex; i++) {
			int actualPtsRangeIndex = i+1201;
			int actualPtsNameIndex = i+1251;
			String ptsFileName = cadcamCaseCImage.getStringAttrib(actualPtsNameIndex);
			
			String ptsFilenameWithoutSuffix = FileTools.getFilenameBase(ptsFileName);
			String ptsFilePathWithoutSuffix = m_caseFolder+FileTools.getFileSeparator()+ptsFilenameWithoutSuffix;
			// Do not overwrite
			File ptsFile = FileTools.checkForIdenticalFilenames(ptsFilePathWithoutSuffix, PTS_EXT);
			
			exportBinAttachmentForCimage(cadcamCaseCImage, ptsFile, actualPtsRangeIndex);
		}
		
	}
	
	/**
	 * Fetch the binary file data specified by attribID domain and export as simple file.
	 * @param expCImg
	 * @param targetFile
	 * @param binaryAttribID
	 */
	private void exportBinAttachmentForCimage(CImage expCImg, File targetFile, int binaryAttribID) {
		byte[] attribFileByteArr = null;

		try {
			attribFileByteArr = m_ImagingProxy.getImageSpecificBinaryFile(expCImg, binaryAttribID);
		} catch (RemoteException e) {
			RxLogWriter.LOG.catching(e);
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}

		if(attribFileByteArr != null) {
			try {
				RxLogWriter.LOG.info("Exporting bin attachment " + binaryAttribID +" to " + targetFile);
				FileTools.writeByteArr(targetFile.getAbsolutePath(), attribFileByteArr, false);
			} catch (IOException e) {
				RxLogWriter.LOG.catching(e);
			}
		}
	}

	/**
	 * Looks only at the first surface overlay. It returns null when there is no overlay, the
	 * original file name is empty, or the name does not end in .ply or .obj, ignoring case. The
	 * written file keeps the original extension, or "unknown" when it has none. Parent folders are
	 * created as needed.
	 */
	private File exportPlyOrObjModelFile(String cloudExportImagesFolder, CImage cimage, String filenameBase)
    {
        File attachmentFile = null;
        byte[] attribFileByteArr = null;
		String originalFile = null;
		if (cimage.getCSurfaceOverlays() != null && !cimage.getCSurfaceOverlays().isEmpty())
		{
			CSurfaceOverlay sco = cimage.getCSurfaceOverlays().getFirst();

			originalFile = sco.getSurfaceOverlay().getOriginalFile();
			if (originalFile == null || originalFile.isEmpty())
			{
				return null;
			}
			if (!originalFile.toLowerCase().endsWith(".ply")  &&
			    !originalFile.toLowerCase().endsWith(".obj"))
			{
				return null;
			}
		}

        if(originalFile != null && !originalFile.isEmpty())
        {
			try
			{
				attribFileByteArr = m_ImagingProxy.getBinaryFile(originalFile);
			}
			catch (RemoteException e)
			{
                RxLogWriter.LOG.catching(e);
			}
			catch (Exception e)
			{
                RxLogWriter.LOG.catching(e);
            }
		}

        if(attribFileByteArr != null)
        {
            String extension = FileTools.getExtension(new File(originalFile));
            if (extension == null || extension.isEmpty())
            {
                extension = "unknown";
            }
            String attachmentFileName = filenameBase + "." + extension;
            String attachmentNameAndPath = cloudExportImagesFolder + FileTools.getFileSeparator() + attachmentFileName;
            File attFile = new File(attachmentNameAndPath);
            if(!attFile.getParentFile().isDirectory()) {
                attFile.getParentFile().mkdirs();
            }
            try
            {
                attachmentFile = FileTools.writeByteArr(attachmentNameAndPath, attribFileByteArr, false);
            }
			catch (IOException e)
			{
                RxLogWriter.LOG.catching(e);
            }
		}
		return attachmentFile;
	}

	/**
	 * Returns null unless the overlay's original file name ends in ".obj", ignoring case. It also
	 * returns null when fetching fails, since then no bytes are written.
	 */
	private File exportOriginalOBJModelFile(String cloudExportImagesFolder, CSurfaceOverlay surfaceOverlay, String filenameBase)
	{
		File attachmentFile = null;
		byte[] attribFileByteArr = null;
		String originalFile = surfaceOverlay.getSurfaceOverlay().getOriginalFile();

		if (originalFile != null && !originalFile.isEmpty())
		{
			if (!originalFile.toLowerCase().endsWith(".obj") )
			{
				return null;
			}
		}
		else
		{
			return null;
		}

		try
		{
			attribFileByteArr = m_ImagingProxy.getBinaryFile(originalFile);
		}
		catch (RemoteException e)
		{
			RxLogWriter.LOG.catching(e);
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
		}

		if(attribFileByteArr != null)
		{
			String attachmentFileName = filenameBase + "." + ".obj";
			String attachmentNameAndPath = cloudExportImagesFolder + FileTools.getFileSeparator() + attachmentFileName;
			File attFile = new File(attachmentNameAndPath);
			if(!attFile.getParentFile().isDirectory())
			{
				attFile.getParentFile().mkdirs();
			}
			try
			{
				attachmentFile = FileTools.writeByteArr(attachmentNameAndPath, attribFileByteArr, false);
			}
			catch (IOException e)
			{
				RxLogWriter.LOG.catching(e);
			}
		}
		return attachmentFile;
	}

    /**
     * The file is named filenameBase plus the given suffix, or filenameBase plus "_att" and the
     * attribute id when no suffix is given. Example: base "M1" with no suffix and id 7 gives
     * "M1_att7". A fetch failure is logged at debug level and returns null.
     */
    private File exportBinAttachment(String cloudExportImagesFolder, CImage cimage, String filenameBase, int binaryAttribID, String suffixToUse)
    {
        File attachmentFile = null;
        byte[] attribFileByteArr = null;
        try
        {
            attribFileByteArr = m_ImagingProxy.getImageSpecificBinaryFile(cimage, binaryAttribID);
        }
        catch (Exception e){
        	RxLogWriter.LOG.debug("Binary attachment not found. " + e.getMessage());
        }
        if(attribFileByteArr != null)
        {
            String attachmentFileName = filenameBase;
            if (suffixToUse != null && !suffixToUse.isEmpty())
            {
                attachmentFileName = filenameBase + "." + suffixToUse;
            }
            else
            {
                attachmentFileName = filenameBase + "_att"+ binaryAttribID;
            }
            String attachmentNameAndPath = cloudExportImagesFolder + FileTools.getFileSeparator() + attachmentFileName;
            File attFile = new File (attachmentNameAndPath);
            if (!attFile.getParentFile().isDirectory())
            {
                attFile.getParentFile().mkdirs();
            }
            try
            {
                attachmentFile = FileTools.writeByteArr(attachmentNameAndPath, attribFileByteArr, false);
            }
            catch (IOException e)
            {
                RxLogWriter.LOG.catching(e);
            }
        }
        return attachmentFile;
    }


	/**
	 * The given attribute holds the id of a summary image. When several infos match that id, the
	 * last one is taken. The image is fetched without pixels, and any failure returns null.
	 */
	private CDecodedImage getSummaryXml(CImage cadcamCaseCImage, int summaryAttribType) 
	{
		CDecodedImage summaryXmlImage = null;
		
		int summaryXmlImageId = cadcamCaseCImage.getIntAttrib(summaryAttribType);
    	try {
    		
    		if (summaryXmlImageId>0) 
    		{
    			ImageInfo summaryImageInfo = new ImageInfo();
    			summaryImageInfo.setImageID(summaryXmlImageId);
    			LinkedList<ImageInfo> summaryXmlImageInfos = new LinkedList<ImageInfo>();

				try {
					summaryXmlImageInfos = m_ImagingProxy.getImageInfos(summaryImageInfo);
				} catch (RemoteException e) {
					RxLogWriter.LOG.catching(e);
				} catch (Exception e) {					
					RxLogWriter.LOG.catching(e);
				}

    			if(summaryXmlImageInfos!=null && summaryXmlImageInfos.size()>0)
    			{
    				CImage summaryXml = null;
    				try {
    	            	summaryXml = m_ImagingProxy.getCImage(summaryXmlImageInfos.getLast(), false, false);
    	            	summaryXmlImage = new CDecodedImage(summaryXml);
    				} catch (Exception e1) {
    					RxLogWriter.LOG.error(e1);
    				}
    			
    			}
    		}
    	} catch (Exception e) {
    		RxLogWriter.LOG.catching(e);
    	}
		return summaryXmlImage;
	}
	
	private String createOutputFilename(String fileNameAndSuffix) {
		String outname = m_caseFolder+FileTools.getFileSeparator()+fileNameAndSuffix;	
		return outname;
	}

	/**
	 * The transient CAD/CAM object is read from the caseObj parameter, and the data type is set on
	 * it as well. Patient, models and images come from the case given to the constructor. The data
	 * type becomes 3 when byte data was exported and 2 otherwise.
	 */
	public void compileCloudContent3D(CCloudCase caseObj, boolean sendAsEmailLink, boolean isSurfaceScanCaseOrCadCamMod, String notes, boolean isSendCadcamCaseSelected, boolean sendOnlyPlyFiles, boolean isSendCadcam3ShapeFilesSelected, boolean isUpdateToExistingCaseInChain, boolean anonymizeNameOnly) 
	{
		m_cloudContent3D = new CloudContent3D();
		Person person = new Person(m_caseObj.getPatient());
		String externalId = person.getExternalID();
		if (externalId != null && !externalId.startsWith("pmc")) {
			String konakartId = m_caseObj.getKonakartId();
			person.setExternalID("pmc" + konakartId + "_" + externalId);
		}
		m_cloudContent3D.setPatient(person);

		String cloudExportImagesFolder = m_caseFolder + FileTools.getFileSeparator();
		boolean bytedataExported = false;
		// Sending the CAD/CAM case counts as exported data even though no file is written here;
		// only the cloud attributes of its models are updated.
		if (isSendCadcamCaseSelected) 
		{
			m_cloudContent3D.setCadcamCaseFiles(m_listOfCadcamCases);
			bytedataExported = true;
			CadCamCaseObj cadCamObj = caseObj.getTransientCadCamCase();
			if (cadCamObj != null)
			{
				LinkedList<CImage> models = cadCamObj.getSurfaceModels();
				if (models != null && !models.isEmpty())
				{
					for (CImage modelCim : models) {
						TransferTools.updateLocalCloudAttribForCImage(
								m_ImagingProxy, modelCim, m_caseObj);
					}
				}
			}
			else
			{
				RxLogWriter.LOG.info("Exception: tried to update CAD/CAM case releated Models but transient obj was missing...");
			}

		}
		else if (isSendCadcam3ShapeFilesSelected)
		{
			// Writes the CAD/CAM case data under attribute 1122 to "order.3oxz", or a non-clashing
			// name, and then exports the separate surface models. This path always counts as
			// exported data.
			String filename3ShapeWithoutSuffix = "order";
			String filePath3ShapeWithoutSuffix = cloudExportImagesFolder+filename3ShapeWithoutSuffix;
			final String EXT_3SHAPE = ".3oxz";

			// Do not overwrite
			File file3Shape = FileTools.checkForIdenticalFilenames(filePath3ShapeWithoutSuffix, EXT_3SHAPE);
			
			CImage cadCamCaseCImage = m_caseObj.getCadcamCaseCImage();
			if(cadCamCaseCImage!=null)
			{
				exportBinAttachmentForCimage(cadCamCaseCImage, file3Shape, 1122);
			}
			else
			{
				RxLogWriter.LOG.info("Could not export 3Shape data, containing cimage unknown");
			}
			exportSeparateSurfaceModels(sendAsEmailLink, cloudExportImagesFolder, sendOnlyPlyFiles, anonymizeNameOnly, notes);
			bytedataExported = true;
		}
		else 
		{
			
			CImage cimage3d = m_caseObj.getImage3D();
			LinkedList<CImage> surfaceModels = m_caseObj.getSurfaceModels();

			// Separate models are used for surface-scan or CAD/CAM cases, or when there is no 3D
			// image but surface models exist.
			boolean onlySeparateModelsAvailable = cimage3d==null && surfaceModels!=null && !surfaceModels.isEmpty();
			
			if (isSurfaceScanCaseOrCadCamMod || onlySeparateModelsAvailable) 
			{
				bytedataExported = exportSeparateSurfaceModels(sendAsEmailLink, cloudExportImagesFolder, sendOnlyPlyFiles, anonymizeNameOnly, notes);
			}
			else
			{
				if(cimage3d != null) {
					bytedataExported = exportVolymeOr3x3D(cimage3d, cloudExportImagesFolder, notes, sendAsEmailLink, isUpdateToExistingCaseInChain, anonymizeNameOnly, false);
				}

				// Fallback for a case of type ModelAnalyzer. An email link exports separate
				// models; otherwise the CAD/CAM case image goes through the volume path with the
				// model-analyzer flag set.
				if(!bytedataExported) {
					CadCamCaseObj cadCamObj = caseObj.getTransientCadCamCase();
					if ((cadCamObj != null) && (cadCamObj.getType()==CadCamCaseObj.Type.ModelAnalyzer)) 
					{
						if(sendAsEmailLink) bytedataExported = exportSeparateSurfaceModels(sendAsEmailLink, cloudExportImagesFolder, sendOnlyPlyFiles, anonymizeNameOnly, notes);
						else {
							CImage cimageCadCamCase = cadCamObj.getCaseImgObj(); 
							if (cimageCadCamCase != null) bytedataExported = exportVolymeOr3x3D(cimageCadCamCase, cloudExportImagesFolder, notes, sendAsEmailLink, isUpdateToExistingCaseInChain, anonymizeNameOnly, true);
						}
					}
				}
			}
		}
		
		
		
		if(bytedataExported)
		{
			caseObj.setDataType(3);
		}
		else
		{
			caseObj.setDataType(2);
		}
		
		
		
	}
	
	/**
	 * The first parameter receives the email-link flag and controls whether an info file is
	 * written per model. Each model is exported as an original OBJ, through the steward for grid
	 * or type-9 overlays, or as PLY plus an extra STL. Results go into the separate-model maps of
	 * the 3D content. It returns true only when the separate-model map has an entry; OBJ files go
	 * only into the attachments map and do not count.
	 */
	private boolean exportSeparateSurfaceModels(boolean exportImageInfo, String cloudExportImagesFolder, boolean exportOnlyBinaryPLYs, boolean anonymizeImageInfo, String imageInfoNotes)
	{
		LinkedList<CImage> surfaceModels = m_caseObj.getSurfaceModels();
		
		Hashtable<String, Integer> separateSMs = new Hashtable<>();
		Hashtable<String, double[]> separateSMsOrigOrients = new Hashtable<>();
		Hashtable<String, String> separateSMsAttachments = new Hashtable<>();
		Hashtable<String, Hashtable<Annotation, LinkedList<AnnotationVertex>>> separateSMsAnnotations = new Hashtable<>();
		
		try 
		{
			//add transient CadCamCase models
			CadCamCaseObj transientCaseObj = m_caseObj.getTransientCadCamCase();
			if (transientCaseObj!=null) 
			{
				LinkedList<CImage> cadcamModelsList = transientCaseObj.getSurfaceModels();
				
				if(cadcamModelsList!=null && !cadcamModelsList.isEmpty()) {
					// The transient CAD/CAM models are appended to the list obtained from the
					// case; a new list is made only when that list is null.
					if (surfaceModels == null) surfaceModels = new LinkedList<CImage>();
					surfaceModels.addAll(cadcamModelsList);
				}
			}
		} catch(Exception e) {
			RxLogWriter.LOG.info("Failed to add transient CAD/CAM obj models in Cloud export: " + e.getMessage());
		}
				
		if(surfaceModels!=null && !surfaceModels.isEmpty()) {

			boolean cadcamExportDenyMsgShown = false;
			for (CImage cimage : surfaceModels) {
				// Models for which both checks hold are skipped. The denied message is shown at
				// most once per call.
				if ( (m_App.isFeatureLicensed(51)) && (cimage.isCadCamSTL()) ) {
					if(!cadcamExportDenyMsgShown) {
						m_CloudSteward3d.showCadcamExportDeniedMsg();
						cadcamExportDenyMsgShown = true;
					}
					continue;
				}
				TransferTools.updateLocalCloudAttribForCImage(
						m_ImagingProxy, cimage, m_caseObj);
				
				// A model without loaded overlays is reloaded from the server. On failure the
				// model is kept as it was and skipped by the check below.
				if (cimage.getCSurfaceOverlays() == null || cimage.getCSurfaceOverlays().isEmpty()) {
					try {
						cimage = m_ImagingProxy.getCImage(cimage.getImageInfo(), false, false);
					} catch(Exception e) {
						RxLogWriter.LOG.catching(e);
					}
				}
				
				if (cimage.getCSurfaceOverlays()!=null	&& !cimage.getCSurfaceOverlays().isEmpty()) {
					
					String filenameOrig = cimage.getStringAttrib(CImage.AT_IMPORTED_FILE_ORIG_NAME);
					String filenameBaseUUID = cimage.getStringAttrib(CImage.AT_IMAGE_INSTANCE_UID);	
					// The base starts with "SM" and the current time in milliseconds, followed by
					// the original name without its last extension. Example: "Upper.Jaw.stl" gives
					// "SM<millis>UpperJaw", and "scan" gives "SM<millis>scan". Without an original
					// name, the instance UID is used instead.
					String filenameBase = "SM"+new Date().getTime();
					
					
					if(filenameOrig != null) {
						String[] parts = filenameOrig.split("\\.");
						if(parts!=null) {
							if(parts.length == 1) {
								filenameBase += parts[0];
							}
							else if(parts.length > 1){
								for(int i=0;i<parts.length-1;i++){
									filenameBase += parts[i];
								}
							}
						} else {
							filenameBase = filenameBaseUUID;
						}
					} else {
						filenameBase = filenameBaseUUID;
					}
					
					filenameBase = validateFilename(filenameBase);
					
					CSurfaceOverlay csurfaceOverlay = cimage.getCSurfaceOverlays().getFirst();
					
					// A file taken as OBJ by its name is written under the instance UID and
					// recorded in the attachments map under filenameBase.
					boolean assumedOBJFile = (filenameOrig != null) && filenameOrig.toLowerCase().endsWith("obj");
					boolean gridBasedProface = csurfaceOverlay.getType() == 8;
					if (gridBasedProface)
					{
						// An overlay of type 8 counts as grid-based only when the image is wider
						// and taller than 3.
						gridBasedProface = (cimage.getIntAttrib(CImage.AT_WIDTH) > 3) && (cimage.getIntAttrib(CImage.AT_HEIGHT) > 3);
					}
					
					if (assumedOBJFile)
					{
                        File attachmentFile = exportOriginalOBJModelFile(cloudExportImagesFolder, csurfaceOverlay, filenameBaseUUID);
                        if (attachmentFile!=null)
                        {
                            separateSMsAttachments.put(filenameBase, attachmentFile.getName());
                        }
                    }
					else if (gridBasedProface || csurfaceOverlay.getOverlayType()==9)
					{
						String exportFile = m_CloudSteward3d.exportStlOrProfaceToCloudPackage(cloudExportImagesFolder, cimage, filenameBase, exportImageInfo);
						
						if(exportFile != null){
							exportFile = new File(exportFile).getName();
							int model3dSubType = cimage.getImageInfo().getImageSubType();

							// Sub-type 151 is mapped by overlay type: 8 gives 100, 9 gives 110,
							// and anything else gives 111. Other sub-types are kept as they are.
							if(model3dSubType== 151){
								if(csurfaceOverlay.getOverlayType() == 8){
									model3dSubType = 100;
								} else if (csurfaceOverlay.getOverlayType()==9) {
									model3dSubType = 110;
								} else {
									model3dSubType = 111;
								}
							}
							
							separateSMs.put(exportFile, model3dSubType);

							if(csurfaceOverlay.getOverlayType() == 8)
							{															
								LinkedList<CAnnotation> annotations = cimage.getActiveCAnnotations();
								Hashtable<Annotation, LinkedList<AnnotationVertex>> annoHash = TransferTools.exportAnnotationsAndChildAnnos(null, annotations);

								separateSMsAnnotations.put(exportFile, annoHash);
							}		
						}
			            
					}
					else
					{
						try {
							CSurfaceOverlay completeSurface = m_ImagingProxy.loadBinaryData(csurfaceOverlay);

							PLYObjectJ3D plyObj = new PLYObjectJ3D();
							// The PLY writer returns the model file first and, when there is one,
							// the texture file second; the texture is recorded as the model's
							// attachment.
							plyObj.setTextureFilename(filenameBase+".png");
							plyObj.load(completeSurface);
							List<String> exportedBinaries = null;
							
							exportedBinaries = plyObj.writeToFile(new File(cloudExportImagesFolder + "/"+ filenameBase + ".ply"));

							if(exportedBinaries!=null && exportedBinaries.size()>0)
							{
								String exportFile = new File(exportedBinaries.get(0)).getName();
								if (csurfaceOverlay.getType() == 8)
								{
									separateSMs.put(exportFile, 600);
								}
								else
								{
									separateSMs.put(exportFile, 151);
								}
								if(exportedBinaries.size()>1){
									
									String attachmentName = new File(exportedBinaries.get(1)).getName();
									separateSMsAttachments.put(exportFile,attachmentName);
								}
							}														
								// An extra STL named "ALT_" plus the base is written after the
								// PLY. Both are in the same try block, so a PLY failure also skips
								// the STL.
								String exportFile = exportModelAsSTL(cloudExportImagesFolder, "ALT_"+filenameBase, csurfaceOverlay);
								if(exportFile != null){
									exportFile = new File(exportFile).getName();
									separateSMs.put(exportFile, 151);
								}
							
						} catch (RemoteException e) {
							RxLogWriter.LOG.catching(e);
						} catch (Exception e) {
							RxLogWriter.LOG.catching(e);
						}
						
					}
					
					if(exportImageInfo) {
						CDecodedImage cdimTemp = new CDecodedImage(cimage);
						String txtPathName = cloudExportImagesFolder + filenameBase;
						m_CloudSteward3d.writeImageInfoFile(cdimTemp, cimage.getImageInfo().getImageFormat(), m_caseObj.getCPatient(), txtPathName, anonymizeImageInfo, imageInfoNotes, m_App.getCurrentUser());
					}
				}
			}
						
			// The maps are set only when there were models; otherwise the 3D content keeps its
			// earlier values. The orientation map is always set empty.
			m_cloudContent3D.setSeparateSMs(separateSMs);
			m_cloudContent3D.setSeparateSMsOrigOrients(separateSMsOrigOrients);
			m_cloudContent3D.setSeparateSMsAttachments(separateSMsAttachments);
			m_cloudContent3D.setSeparateSMsAnnotations(separateSMsAnnotations);
		}
		
		return separateSMs!=null && !separateSMs.isEmpty();
	}

	/**
	 * Loads vertices and indices from the server when they are missing in memory and a file name
	 * is known; fetch errors propagate to the caller. Export errors are logged, and null is
	 * returned when the STL export throws.
	 */
	public String exportModelAsSTL(String cloudExportImagesFolder, String filenameBase, CSurfaceOverlay csurfaceOverlay)
			throws RemoteException, Exception, IOException {
		

		/* load missing vertices and indices before exporting the overlay as STL */
		String fileVertices = csurfaceOverlay.getSurfaceOverlay().getVerticesFile();
		String fileIndices = csurfaceOverlay.getSurfaceOverlay().getIndicesFile();
		csurfaceOverlay.getSurfaceOverlay().getOriginalFile();

		byte[] fileBytes = null;

		String exportName = null;
		boolean verticesExported = false;

		// Example: an overlay with an empty vertex array but a stored vertex file name gets its
		// vertices fetched and converted from bytes to floats.
		if((csurfaceOverlay.getVerticesF() == null || csurfaceOverlay.getVerticesF().length < 1) &&
		   fileVertices != null && !fileVertices.equals("")) {
			//Fetch that into memory.
			fileBytes = m_ImagingProxy.getBinaryFile(fileVertices);
			csurfaceOverlay.setVerticesF(RxMeshTools.convertByteToFloatArray(fileBytes));
		}

        if((csurfaceOverlay.getAllIndices() == null || csurfaceOverlay.getAllIndices().length < 1) &&
           fileIndices != null && !fileIndices.equals("")) {
            //Fetch that into memory.
            fileBytes = m_ImagingProxy.getBinaryFile(fileIndices);
            csurfaceOverlay.setAllIndices(RxMeshTools.convertByteToIntArray(fileBytes));
        }

		String filename = filenameBase + ".stl";
		try{
			exportName = TransferTools.exportSurfaceOverlaySTL(null, csurfaceOverlay, filename, cloudExportImagesFolder, null, null, null);

			/* check existence of the file if for some reason file exporting crashed itself */
			File exportedFile = new File(exportName);
			if(exportedFile.exists()) {
				verticesExported = true;
			}

		} catch(Exception e) {
			RxLogWriter.LOG.catching(e);
		}

		return exportName;
	}

	/**
	 * Replaces German and Swedish umlauts with plain letters, drops any remaining non-ASCII
	 * characters, then removes the characters validateAllowedChars forbids. Example: "Zähne
	 * (oben)" becomes "Zahne oben". If an exception leaves an empty or null result, the unchanged
	 * input is returned.
	 */
	private String validateFilename(String filenameBase){
		
		String filenameBaseOrig = filenameBase;
		
		try{
			/* Convert German and Swedish language specific chars.*/
			filenameBase = filenameBase.replace("\u00E4", "a").replace("\u00F6","o").replace("\u00E5", "a").replace("\u00FC", "u");
			filenameBase = filenameBase.replace("\u00C4", "A").replace("\u00D6","O").replace("\u00C5", "A").replace("\u00DC", "U");
		
			/* Remove all rest of non-ASCII characters. */
			filenameBase = filenameBase.replaceAll("[^\\x00-\\x7F]", "");
			filenameBase = new String(filenameBase.getBytes()).trim();
			filenameBase = validateAllowedChars(filenameBase);
		}catch(Exception e){
			RxLogWriter.LOG.catching(e);
		}

		if(filenameBase == null || filenameBase.length() < 1) {
			filenameBase = filenameBaseOrig;
		}
		
		return filenameBase;
	}

    /**
     * Removes path, quote, bracket and punctuation characters, including every dot, then collapses
     * whitespace runs to one space and trims. Example: "a/b  c.d" becomes "ab cd". An empty result
     * becomes "noname".
     */
    public static String validateAllowedChars(String nameStr)
    {
        nameStr = nameStr.replaceAll("[/\\*\\[\\]\\\\'´'‘<>|?\":(),.;]", "");
        nameStr = nameStr.replaceAll("\\s+", " ");
        nameStr = nameStr.trim();
        if(nameStr.isEmpty())
            nameStr = "noname";
        return nameStr;
    }

	/**
	 * Patient and history ids are zeroed on a copy of the image info, but the image id is kept;
	 * the later volume export uses it as the value in its surface-model map. The file name is the
	 * instance UID, or the current date and time string when there is none.
	 */
	private boolean exportVolymeOr3x3D(CImage cimage3d, String cloudExportImagesFolder, String notes, boolean sendAsEmailLink, boolean isUpdateToExistingCaseInChain, boolean anonymizeNameOnly, boolean isModelAnalyzerCase)
	{
		ImageInfo imgInfo = new ImageInfo(cimage3d.getImageInfo());
		
		// update cloud related fields
		imgInfo.setPatientID(0);
		imgInfo.setHistoryID(0);
		
		// update cloud related fields
		TransferTools.updateLocalCloudAttribForCImage(
				m_ImagingProxy, cimage3d, m_caseObj);

		// take date time string as default name for file
		String fileName = cimage3d.getStringAttrib(CImage.AT_IMAGE_INSTANCE_UID);
		if (fileName == null) fileName = (RxTimeTools.getDateString() + RxTimeTools.getTimeString()).trim();

		m_cloudContent3D.setImageInfo(imgInfo);
		return export3DCaseFiles(cloudExportImagesFolder, fileName, imgInfo, notes, sendAsEmailLink, isUpdateToExistingCaseInChain, anonymizeNameOnly, isModelAnalyzerCase, cimage3d.getActiveCSurfaceOverlays());
	}

	/**
	 * Load the image data pixels, from local storage if available, otherwise from the imaging proxy.
	 * @param cimage
	 * @param getBytes : to decode or not after transfer
	 */
	private CImage fetchFulldata(CImage cimage, boolean getBytes) {
		// Tries local storage first and the server second. The pixel data, raw image, transfer
		// image and owned groups are copied onto the cimage passed in, and that same object is
		// returned. On failure it is returned unchanged; a null input returns null.
		if(cimage == null) return null;
		CImage cimageFull = null;

		try {
			cimageFull = ImageLoadTools.tryReading3dImageFromLocalStorage(m_ImagingProxy, cimage.getImageInfo());
			if (cimageFull==null) { /* from network */
	            cimageFull = m_ImagingProxy.getCImage(cimage.getImageInfo(), getBytes, false);
			}
		} catch (RemoteException re) {
			 RxLogWriter.LOG.catching(re);
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}

		if(cimageFull != null) {
			cimage.setImageArr(cimageFull.getArrImage());
			cimage.setRawImage(cimageFull.getRawImage());
			cimage.setTransferImage(cimageFull.getTransferImage());
			cimage.setOwnedImageGroups(cimageFull.getImageGroupsOwned());
		}
		return cimage;
	}

	/**
	 * Prepares the decoded 3D image and configures an ExportCase for the cloud package. The
	 * steward then writes the volume and its fitted surface models, and their file names and
	 * annotations are recorded in the 3D content. Returns true when volume data was written or at
	 * least one surface model was produced.
	 */
	private boolean export3DCaseFiles(String cloudExportImagesFolder,
			String fileName,
			ImageInfo imgInfo,
			String notes,
			boolean sendAsEmainLink,
			boolean isUpdateToExistingCaseInChain,
			boolean anonymizeNameOnly,
			boolean isModelAnalyzerCase,
			LinkedList<CSurfaceOverlay> surfOverlays)
	{
		boolean volumeBytedataExported = false;
		boolean fittedBbytedataExported = false;
		boolean incrementialUpdateEnabled = !m_isBwCompatibilitySelected;
		CDecodedImage cdimage3d = null;
		
		
		// A model-analyzer case exports the case's CAD/CAM image, and that always counts as volume
		// data exported.
		if (isModelAnalyzerCase) {
			
			cdimage3d = new CDecodedImage(m_caseObj.getCadcamCaseCImage());
			volumeBytedataExported = true;
			
		} else {
			
			CImage cimage3d = m_caseObj.getImage3D();
			
			// An incremental update fetches data only when the raw image or the byte array (under
			// 10 bytes) is missing, and does not count as volume data. A full export always counts
			// and fetches when the byte array is under 10 bytes.
			if(isUpdateToExistingCaseInChain && incrementialUpdateEnabled){

				if(cimage3d != null && (cimage3d.getRawImage() == null || cimage3d.getArrImage() == null || cimage3d.getArrImage().length < 10)){
					cimage3d = this.fetchFulldata(cimage3d, true);
				}
			} else{
				volumeBytedataExported = true;
				if(cimage3d != null && (cimage3d.getArrImage() == null || cimage3d.getArrImage().length < 10)){
					cimage3d = this.fetchFulldata(cimage3d, true);
				}
			}
			
			try {
				cdimage3d = new CDecodedImage(cimage3d);

				// With server decoding switched off (setting 0, default 1), a non-raw image is
				// decoded here as DICOM so that its raw image is available for the export.
				if(RxSettings.getGN(RxSettings.KEY_GN_DECODE_IMAGES_ON_SERVER, 1) == 0)
				{
					if(cimage3d != null && !cimage3d.isRawImage())
					{
						DcmImage DicomImage = new DcmImage();
						DicomImage.loadImage(cimage3d.getArrImage());
						CDecodedImage CDImage = DicomImage.getCDImage();
						RawImage ri = CDImage.getCImage().getRawImage();
						cimage3d.setRawImage(ri);
					}
				}
			} catch (Exception e) {
				RxLogWriter.LOG.info("Exception while (re)loading image data array: "+ e.getMessage());
			}
		}

		ExportCase exportCase = new ExportCase(m_ImagingProxy);
		exportCase.setIncludeAnnotations(true);
		
		// Implants and nerves are included when either licensed feature 103 or 104 is present;
		// teeth and jaws depend on features 156 and 155.
		exportCase.setIncludeImplantsAndNerves(m_App.isFeatureLicensed(103) ||
											   m_App.isFeatureLicensed(104));

		exportCase.setIncludeIOScans(true);
		
		exportCase.setIncludeSegmetedTooth(m_App.isFeatureLicensed(156), false);
		exportCase.setIncludeSegmentedJaws(m_App.isFeatureLicensed(155));

		LinkedList<String> alternativeImagePathList_local = new LinkedList<>();
		
		
		exportCase.setPathList(alternativeImagePathList_local);
		exportCase.setCDecodedImage(cdimage3d);
		
		// The folder passed in already ends with a separator, so this gives folder, file name,
		// ".dcm".
		String imagePath = cloudExportImagesFolder + fileName + ".dcm";
		
		exportCase.setPathName(imagePath);
		exportCase.setCpatient(m_caseObj.getCPatient());
		exportCase.setDescription(notes);
		exportCase.setCloudCase(true);
		exportCase.setXmlContent(m_cloudContent3D);
		exportCase.setCloudElink(sendAsEmainLink);		
		exportCase.setIncrementialUpdateEnabled(incrementialUpdateEnabled);
		
		exportCase.setCloudCase(m_caseObj);

		//check whether the image carries surgery content
		ImageAttrib surgeryAttr = cdimage3d.getCImage().getAttrib(CImage.AT_SEGMENT_TYPE);
		boolean isSurgeryContent = surgeryAttr != null;

		//enable surgery case export with mesh orientation as matrix unless sent as plain email link
		if(!sendAsEmainLink || isSurgeryContent){
			exportCase.setEnableSurgeryCaseExport(true);
			exportCase.setIncludeMeshOrientationAsMatrix(true);
		}
		
		LinkedList<String> surfaceModelList = m_CloudSteward3d.export3x3DforCloudPackage(cloudExportImagesFolder, fileName, exportCase, anonymizeNameOnly);

		Hashtable<String, Integer> relatedSurfaceModels = new Hashtable<String, Integer>();
		Hashtable<String, Hashtable<Annotation, LinkedList<AnnotationVertex>>> relatedSurfaceModelsAnnotations = new Hashtable<>();

		if (surfaceModelList != null && !surfaceModelList.isEmpty())
		{
			fittedBbytedataExported = true;
			try {
				Hashtable<String, Hashtable<Annotation, LinkedList<AnnotationVertex>>> smAnnosAll = exportCase.getCloudSMsAnnotations();
				
				for (String item : surfaceModelList) {
					File surfaceModelFile = new File(item); 
					
					String name = surfaceModelFile.getName();
					// Each returned model path is reduced to its file name and mapped to the image
					// id kept in imgInfo. Annotations are matched by that file name.
					relatedSurfaceModels.put(name, imgInfo.getImageID());
					if (smAnnosAll != null)
					{
						Hashtable<Annotation, LinkedList<AnnotationVertex>> smAnnos = smAnnosAll.get(name);
						if (smAnnos!=null)
						{
							relatedSurfaceModelsAnnotations.put(name, smAnnos);
						}
					}
				}
			} catch(Exception e) {
				RxLogWriter.LOG.catching(e);
			}
		}
		
		m_cloudContent3D.setRelatedSurfaceModels(relatedSurfaceModels);
		// This replaces any separate-model annotation map set earlier on the same content object.
		m_cloudContent3D.setSeparateSMsAnnotations(relatedSurfaceModelsAnnotations);
		
		Hashtable<String, Integer> binaryAttachments = new Hashtable<String, Integer>();
		
		m_cloudContent3D.setBinaryAttachments(binaryAttachments);
		
		return volumeBytedataExported || fittedBbytedataExported;
		
	}

	/**
	 * Writes the 2D content alone, or the 3D content followed by the 2D content in one XML stream,
	 * so a reader must decode them in that order. Errors are logged only, and the path is returned
	 * whether or not the write succeeded.
	 */
	public String writeCloudCaseXmlToCaseFolder(boolean sending2DCase, String zipFilename) {
		
		String strContXMLFile = CloudTools.getXMLPathName(m_caseId, false, m_caseId);
		File xmlFile = new File(strContXMLFile);
	
		FileOutputStream xmlStream = null;
		XMLEncoder encoder = null;

		try {
			xmlStream = new FileOutputStream(xmlFile);
			encoder = new XMLEncoder(new BufferedOutputStream(xmlStream));
			if (sending2DCase) {
				encoder.writeObject(m_cloudContent2D);
			} else {
				encoder.writeObject(m_cloudContent3D);
				encoder.writeObject(m_cloudContent2D);
			}
		} catch (Exception ex) {
			RxLogWriter.LOG.error(ex);
		} finally {
			try {
				if(encoder != null){
					// Closing the encoder also closes the wrapped stream; the second close covers
					// the case where the encoder was never created.
					encoder.flush();
					encoder.close();
				}
				if(xmlStream!=null){
					xmlStream.close();
				}
			} catch(IOException ioe){
				RxLogWriter.LOG.catching(ioe);
			} catch(Exception e){
				RxLogWriter.LOG.catching(e);
			}
		}
		return strContXMLFile;		
	}

	/**
	 * Paints annotations and measurements of the image into a new RGB image the size of the
	 * unprocessed display image. Printing mode is switched on before painting, and annotation
	 * shapes are reset before and after, so the view leaves no selection or cached shapes behind.
	 */
	public BufferedImage getPaintedImage(CDecodedImage cdimage){
		final boolean processedImage = false;
		BufferedImage dspImg = cdimage.getDisplayImage(processedImage);

		int width = dspImg.getWidth();
		int height = dspImg.getHeight();
		BufferedImage bimage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

		ImageView view = new ImageView(cdimage);
		view.setShowAnnotationsMode(true);
		view.setShowMeasurementsMode(true);
		
		view.setViewSize(width, height);
		
		view.resetAnnotationShapes();
		view.deselectAnnotations();

		Graphics2D g = bimage.createGraphics();

		// Java uses the default logical font for a family name it does not know; only the scaled
		// size matters here.
		Font annotationFont = new Font("afont", Font.PLAIN, getScaledFontSize(cdimage));
		g.setFont(annotationFont);

		/* disable painting images and crosshairs, etc.*/
		view.setIsPrinting(true);
		view.paintImage(g, null, false);

		g.dispose();
		view.resetAnnotationShapes();
		return bimage;
	}
	
	/**
	 * Converts the annotation font setting from points to millimetres, then divides by the
	 * calibration scale in millimetres per pixel and rounds. Example: 12 pt gives 4.2324 mm; at
	 * 0.1 mm per pixel that is 42.324, rounded to 42. A setting below 1 falls back to 12.
	 */
	public int getScaledFontSize(CDecodedImage cdimage){
		int annotationFontSize = RxSettings.getGN(RxSettings.KEY_GN_FONT_SIZE_ANNOTATION, 12);
		if(annotationFontSize < 1) annotationFontSize = 12;
		
		
		
		double requestedFontSizeInMM = annotationFontSize *
				            0.3527; /* From points to millimeters*/
		
		double pixelHeightInMM = cdimage.getCImage().getCalibScale();
		double requestedFontSizeInPixels = requestedFontSizeInMM / pixelHeightInMM;
		
		int size =  (int)(requestedFontSizeInPixels + 0.5);
		return size;
	}

}
