package sellemex.tools;
import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Random;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CAnnotation;
import sellemex.types.CBoneSegment;
import sellemex.types.CImage;
import sellemex.types.CImageGroup;
import sellemex.types.CRxMatrix4d;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.CView3d;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageGroupElem;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.SurfaceOverlay;

import solmetra.types.CPatient;
import solmetra.types.CUser;

public class TransferTools {

    static final String CSO_ENDING_VERTICES = "_verts.bin";
    static final String CSO_ENDING_INDICES = "_inds.bin";
    static final String CSO_ENDING_NORMALS = "_normals.bin";
    static final String CSO_ENDING_VERTCOLORS = "_surfcolors.bin";
    static final String CSO_ENDING_TEXTUREFILE = "_texcoords.bin";

    static final String CSO_ATTR = "_attr"; // attr_num CSO_ATTR_SUFFIX
    static final String CSO_ATTR_SUFFIX = ".bin";

    /**
     * Import all the contents of a CImage from a folder using Imaging Proxy
     *
     * @param dicomImporter - instance to DICOM importer
     * @param proxy - instance to image proxy
     * @param pathName - path and file name of the image to be imported, ending ".dcm"/".xml"
     * @param isViewerImport - a flag showing if called from viewer import
     * @param addedBy - store as owner information when importing
     * @param isFromDicom - dicom importing flag
     */
    public static void importCImageValues(IDicomImportMediator dicomImporter, IImagingProxy proxy, CImage image,
            String pathName, boolean isViewerImport, CUser addedBy, boolean isFromDicom)
    {
        importCImageValues(dicomImporter, proxy, image, pathName, isViewerImport, null, addedBy, isFromDicom);
    }


    /**
     * Import all contents from the backup data to the CImage object
     *
     * @param dicomImporter - the dicom importer interface enabling access for creating segments
     * @param proxy - the image proxy enabling importing and updating CImage objects
     * @param image - the CImage to be updated
     * @param data - the byte array containing exported image content data as XML
     * @param isViewerImport - a flag showing if called from viewer import
     * @param addedBy - a user information
     * @return The CImage object that was updated with the needed data
     */
    public static CImage importCImageValues(IDicomImportMediator dicomImporter, IImagingProxy proxy, CImage image,
            byte[] data, boolean isViewerImport, CPatient cPatient, CUser addedBy, boolean isFromDicom)
    {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
        XMLDecoder decoder = new XMLDecoder(
                new BufferedInputStream(inputStream));

        CImageContent content = (CImageContent) decoder.readObject();
        decoder.close();

        //initialize the map only once
        HashMap<CImageContent, Integer> opStepContentToImportedImageMap = new HashMap<>();
        HashMap<Integer, Integer> surfIdFixMap = new HashMap<>();
        image = importCImageContentsRecursively(dicomImporter, proxy, image, isViewerImport, null,
                content, null, cPatient, opStepContentToImportedImageMap, false, addedBy, surfIdFixMap, isFromDicom);

        return image;
    }

    /**
     * Import all the contents of a CImage from a folder using Imaging Proxy
     *
     * @param dicomImporter the instance of interface for creating segmentation from DICOM
     * @param proxy the image proxy for enabling importing
     * @param pathName the pathname for importing the master segment
     * @param addedBy the user information of importing CImage
     * @return the imported CImage master object data
     */
    public static CImage importCImageValues(IDicomImportMediator dicomImporter, IImagingProxy proxy, CImage image, 
            String pathName, boolean isViewerImport, CPatient cPatient, CUser addedBy, boolean isFromDicom)
    {
        CImage finalCImage = image;

        try {
            File file = new File(pathName);

            String name = file.getName();

            if (name.toLowerCase().endsWith(".dcm")) {
                name = name.substring(0, name.lastIndexOf(".")) + ".xml";
            } else if (!name.endsWith(".xml")) {
                name += ".xml";
            }

            File xmlFile = new File(file.getParent() + FileTools.getFileSeparator() + name);
            if (!xmlFile.exists()) {
                return finalCImage;
            }

            byte[] stream = FileTools.readAsBytes(xmlFile);
            ByteArrayInputStream inputStream = new ByteArrayInputStream(stream);
            XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(inputStream));

            CImageContent content = (CImageContent) decoder.readObject();
            decoder.close();

            String inputFolder = file.getParent() + FileTools.getFileSeparator();

            boolean isExistingImage = false;

            //initialize the map only once
            HashMap<CImageContent, Integer> opStepContentToImportedImageMap = new HashMap<>();
            HashMap<Integer, Integer> surfIdFixMap = new HashMap<>();
            finalCImage = importCImageContentsRecursively(dicomImporter, proxy, finalCImage, isViewerImport, 
                    xmlFile.getAbsolutePath(), content,
                    inputFolder, cPatient, opStepContentToImportedImageMap, isExistingImage, addedBy, surfIdFixMap, isFromDicom);

        } catch (Exception e) {
            RxLogWriter.LOG.error(e);
        }

        return finalCImage;
    }


    /**
     * The recursive importing method for importing the image contents
     */
    public static CImage importCImageContentsRecursively(IDicomImportMediator dicomImporter, IImagingProxy proxy, CImage image, 
            boolean isViewerImport, String xmlFilePath, CImageContent content, String inputFolder, CPatient cPatient,
            HashMap<CImageContent, Integer> opStepContentToImportedImageMap, boolean isExistingImage, CUser updatedBy,
            HashMap<Integer, Integer> surfIdFixMap, boolean isFromDicom)
    {
        HashMap<Integer, Integer> origViewRefs = new HashMap<>();
        LinkedList<CView3d> newCViews = TransferTools.importCView3ds(proxy, content, updatedBy,
                isViewerImport, origViewRefs, image.getImageID());

        LinkedList<CView3d> cviews = TransferTools.subtractExisting3DViews(image,
                image.getImageID(), isExistingImage, newCViews);

        image.set3DViews(cviews);

        LinkedList<CAnnotation> newCannos = TransferTools.importCAnnotations(content, updatedBy,
                origViewRefs);

        LinkedList<CAnnotation> cannos = TransferTools.subtractExistingCAnnotations(image, newCannos);
        image.setCAnnotations(cannos);

        importImageAttribs(content, image, inputFolder, xmlFilePath, updatedBy);

        importCImplants(proxy, image, content, inputFolder, updatedBy);

        LinkedList<CSurfaceOverlay> coverlays = new LinkedList<>();
        LinkedList<CSurfaceOverlay> oldCoverlays = image.getCSurfaceOverlays();
        LinkedList<CSurfaceOverlay> newCoverlays = null;
        if (!isFromDicom)
            newCoverlays = importCSurfaceOverlays(proxy, image, content, inputFolder, updatedBy, oldCoverlays, surfIdFixMap);
        else
            newCoverlays = importCSurfaceOverlays(proxy, image, content, updatedBy, oldCoverlays, surfIdFixMap);

        if (newCoverlays != null && !newCoverlays.isEmpty()) {
            if (oldCoverlays != null && !oldCoverlays.isEmpty()) {
                // Only one main surf should be active, now flag old obsolete
                for(CSurfaceOverlay coverlay : oldCoverlays) { 
                    SurfaceOverlay overlay = coverlay.getSurfaceOverlay();
                    if (overlay != null) {
                        overlay.setStatus(3);
                    }
                }
                coverlays.addAll(oldCoverlays);
            }
            coverlays.addAll(newCoverlays);
        }
        image.setCSurfaceOverlays(coverlays);

        //now iterate the CAnnotations and update their surface references
        cannos.forEach((canno) -> {
            canno.updateSurfaceReferences(surfIdFixMap);
        });

        LinkedList<CRxMatrix4d> crxMatrices = importCRxMatrices(image, content);
        image.setCRxMatrices(crxMatrices);

        updateImage(image, proxy, updatedBy);

        //now check, if it is a bone surgery
        if (!(image instanceof CBoneSegment) && image.getAttrib(1802) != null) {
            image = new CBoneSegment(image);
        }

        if (image instanceof CBoneSegment || image.getImageType() == 12
                || image.getImageType() == 8) {
            if (image.getIntAttrib(1802) == 1
                    && image instanceof CBoneSegment) {
                ((CBoneSegment) image).setRootSegment();

                if (isExistingImage) { //clean up existing operation steps
                    boolean subSegmentsAltered = false;

                    String localSegments = concatSurgerySegmentIDsRecursively(image, proxy);
                    String incomingSegments = concatSurgerySegmentIDsRecursively(content);
                    if (localSegments == null || localSegments.isEmpty() ||
                            incomingSegments == null || incomingSegments.isEmpty())
                        subSegmentsAltered = true;
                    if (localSegments != null && incomingSegments != null)
                        subSegmentsAltered |= !localSegments.contentEquals(incomingSegments);

                    if (subSegmentsAltered)
                        seekAndDestroyCurrentSurgerySegmentation(image, proxy); //delete existing surgery

                    SurgeryOperators.deleteAllOperationSteps(image, proxy, cPatient);
                }
            }

            if (image instanceof CBoneSegment || image.getImageType() == 12) {
                importGroupedContents(dicomImporter, proxy, image, isViewerImport, content, inputFolder, cPatient, opStepContentToImportedImageMap,
                        surfIdFixMap, updatedBy, isFromDicom);

                image = updateImage(image, proxy, updatedBy);
            }
        }

        if (RxVersionConverter.requiresImplantConversion(image)) {
            try {
                CImage savedImage = proxy.getCImage(image.getImageInfo(), true, false);
                image.updateContents(savedImage);
            } catch (Exception ex) {
                RxLogWriter.LOG.catching(ex);
            }
        }

        return image;
    }

    /**
     * Import the group elements contained in the image content
     *
     * @param dicomImporter the instance for creating segmentation from DICOM
     * @param proxy the image proxy for enabling importing
     * @param image the master CImage
     * @param content the image content being processed
     * @param inputFolder the folder being activated for further processing
     * @param opStepContentToImportedImageMap mapping operation step content to the imported image ID
     * @param updatedBy the user performing importing
     */
    public static void importGroupedContents(IDicomImportMediator dicomImporter, IImagingProxy proxy, CImage image, 
            boolean isViewerImport, CImageContent content, String inputFolder, CPatient cPatient,
            HashMap<CImageContent, Integer> opStepContentToImportedImageMap, HashMap<Integer, Integer> surfIdFixMap,
            CUser updatedBy, boolean isFromDicom)
    {
        content.getGroupElements();

        LinkedList<ContentGroupElement> subImageContents = new LinkedList<>();
        LinkedList<ContentGroupElement> subOpStepContents = new LinkedList<>();
        LinkedList<ContentGroupElement> subAnnotationsInXml = new LinkedList<>();

        initializeContentGroupElements(content, subImageContents, subOpStepContents, subAnnotationsInXml);
        if (subImageContents != null && !subImageContents.isEmpty()) {
            HashMap<Integer, CImageGroup> refIdToInsertedGroupMap = new HashMap<>();

            LinkedList<CImage> caseSubImages = new LinkedList<>();
            //import each sub-image
            for (ContentGroupElement groupElem : subImageContents) {
                CImageContent subContent = groupElem.getImage();

                try {
                    //check if the operation step is already imported, updating the operation steps group
                    if (opStepContentToImportedImageMap.containsKey(subContent)) {
                        int refImageId = opStepContentToImportedImageMap.get(subContent);

                        CImageGroup opStepGroup = null;
                        if (refIdToInsertedGroupMap.containsKey(groupElem.getGroupId())) {
                            opStepGroup = refIdToInsertedGroupMap.get(groupElem.getGroupId());
                        } else {
                            // one group is created per group ID
                            opStepGroup = new CImageGroup(groupElem.getGroupType(), groupElem.getGroupName());
                            opStepGroup.addNewGroupElement(image.getImageID());
                            image.addOwnedImageGroup(opStepGroup);
                            refIdToInsertedGroupMap.put(groupElem.getGroupId(), opStepGroup);
                        }

                        opStepGroup.addNewGroupElement(refImageId);

                        continue;
                    }

                    //initialize variables
                    CImage subCImage = getSubImage(dicomImporter, proxy, subContent, inputFolder, cPatient);
                    
                    String subInputFolder = inputFolder + subContent.getSubDataPath() + FileTools.getFileSeparator();
                    
                    //update the sub content's surface overlay references
                    TransferTools.updateSubSurfaceOverlays(subContent, surfIdFixMap);

                    //Establish hierarchy relation only for CBoneSegments
                    if (subCImage instanceof CBoneSegment) {
                        ((CBoneSegment) subCImage).setParent((CBoneSegment) image);
                    }

                    importCImageContentsRecursively(dicomImporter, proxy, subCImage, isViewerImport, null, subContent, subInputFolder,
                            cPatient, opStepContentToImportedImageMap, false, updatedBy, surfIdFixMap, isFromDicom);

                    setupNewGroupsforImage(image, subCImage, groupElem, caseSubImages);
                } catch (Exception ex) {
                    RxLogWriter.LOG.catching(ex);
                }
            }
            updateAnnotationReferences(proxy, updatedBy, 
                    image, caseSubImages, surfIdFixMap);
        } else {
            if (image instanceof CBoneSegment) {
            }
        }

        //if there are operation steps left, import them
        HashMap<CImageContent, CImage> contentToInsertedFinalCImageMap = new HashMap<>();
        HashMap<CImageContent, CImage> contentToInsertedIntermedCImageMap = new HashMap<>();

        if (subOpStepContents != null && !subOpStepContents.isEmpty()
                && image instanceof CBoneSegment) {
            for (ContentGroupElement groupElem : subOpStepContents) {
                // elements at group position 0 are skipped
                if (groupElem.getGroupPosition() == 0) {
                    continue;
                }

                CImageContent subContent = groupElem.getImage();

                //create a dummy CImage with a temporary image info to be imported to the database first
                byte[] arr = new byte[1];
                arr[0] = 0;

                ImageInfo imInfo = new ImageInfo();
                imInfo.setImageType(5);
                imInfo.setImageSubType(150);
                imInfo.setImageFormat("dcm");
                imInfo.setPatientID(cPatient.getPersonID());

                CImage opStepCimage = new CImage(imInfo, arr);

                try {
                    opStepCimage = ImageTools.insertImage(proxy, cPatient, null, 
                            opStepCimage, opStepCimage.getArrImage(), 0, false, false);

                    opStepContentToImportedImageMap.put(subContent, opStepCimage.getImageID());
                } catch (Exception ex) {
                    RxLogWriter.LOG.catching(ex);
                }

                //wrap the inserted image as a bone segment
                CBoneSegment opStepSegment = new CBoneSegment(opStepCimage);

                //if the subcontent is exported with a subdatapath, the import folder has to be
                // set accordingly
                String subInputFolder = subContent.getSubDataPath() != null
                        ? inputFolder + subContent.getSubDataPath() + FileTools.getFileSeparator() : inputFolder;

                //import the operation step in recursion
                importCImageContentsRecursively(dicomImporter, proxy, opStepSegment, isViewerImport, null, subContent, subInputFolder, cPatient, opStepContentToImportedImageMap,
                        false, updatedBy, surfIdFixMap, isFromDicom);
                
                //update the segment
                updateImage(opStepSegment, proxy, updatedBy);

                //bundle the op step into the image's groups
                setOwnedImageGroup(opStepSegment, image, opStepCimage, groupElem, subContent,
                        contentToInsertedFinalCImageMap, contentToInsertedIntermedCImageMap);
            }
        }

        //relink the mappings of contentToInsertedFinalCImageMap & contentToInsertedIntermedCImageMap
        relinkItermediateMappings(proxy, updatedBy, contentToInsertedFinalCImageMap, contentToInsertedIntermedCImageMap);

        //regenerate the measurement annotation linking groups
        regenerateMeasurementAnnotationLinkingGroups(image, subAnnotationsInXml);
    }


    /**
     * @return the concatenated DICOM UIDs of the segment content and its sub segment contents
     */
    public static String concatSurgerySegmentIDsRecursively(CImageContent content) {
        String segmentDicomUIDs = "";

        LinkedList<ImageAttrib> imAttribs = content.getImageAttribs();
        for (ImageAttrib imAttrib : imAttribs) {
            if (imAttrib.getAttribType() == 3) {
                segmentDicomUIDs = imAttrib.getStringValue();
            }
        }

        if (segmentDicomUIDs != null && !segmentDicomUIDs.isEmpty()) {
            segmentDicomUIDs = segmentDicomUIDs.trim().toLowerCase();
        }

        if (segmentDicomUIDs == null || segmentDicomUIDs.isEmpty()) {
            byte[] array = new byte[8];
            new Random().nextBytes(array);
            segmentDicomUIDs = "no_id-" + new String(array, Charset.forName("UTF-8"));
        }

        LinkedList<ContentGroupElement> subContentsGroups = content.getGroupElements();
        if (subContentsGroups != null && !subContentsGroups.isEmpty()) {
            for (ContentGroupElement groupElem : subContentsGroups) {
                if (groupElem.getGroupType() == 2 || groupElem.getGroupType() == 4) {
                    CImageContent subContent = groupElem.getImage();
                    if (subContent != null) {
                        segmentDicomUIDs += "|" + concatSurgerySegmentIDsRecursively(subContent);
                    }
                }
            }
        }

        return segmentDicomUIDs;
    }


    /**
     * @return the concatenated DICOM UIDs of the segment and its sub segments
     */
    public static String concatSurgerySegmentIDsRecursively(CImage cimSegment, IImagingProxy imagingProxy) {
        String segmentDicomUIDs = cimSegment.getStringAttrib(3);
        if (segmentDicomUIDs != null && !segmentDicomUIDs.isEmpty()) {
            segmentDicomUIDs = segmentDicomUIDs.trim().toLowerCase();
        }

        if (segmentDicomUIDs == null || segmentDicomUIDs.isEmpty()) {
            byte[] array = new byte[8];
            new Random().nextBytes(array);
            segmentDicomUIDs = "no_id-" + new String(array, Charset.forName("UTF-8"));
        }

        CImageGroup surgeryGroup = cimSegment.getFirstImageGroupByType(2);
        if (surgeryGroup != null) {
            LinkedList<ImageGroupElem> firstLevelSubSegments = surgeryGroup.getGroupElements();
            if (firstLevelSubSegments != null && !firstLevelSubSegments.isEmpty()) {
                for (ImageGroupElem element : firstLevelSubSegments) {
                    int imageId = element.getImageID();
                    if (element.getGroupPosition() > 0 && imageId != cimSegment.getImageID()) {
                        if (element.getStatus() == 1) {
                            //load the CImage and its group
                            CImage cimage = null;
                            CBoneSegment segment = null;
                            if (imageId > 0) {
                                RxLogWriter.LOG.debug("Loading sub segment im data: " + imageId + " element ID: " + element.getElementID() + ", parent ID: " + cimSegment.getImageID());
                                ImageInfo imInfo = new ImageInfo();
                                imInfo.setImageID(imageId);
                                imInfo.setImageSubType(150);

                                try {
                                    cimage = imagingProxy.getCImage(imInfo, false, false);
                                    segmentDicomUIDs += "|" + concatSurgerySegmentIDsRecursively(cimage, imagingProxy);
                                } catch (Exception ex) {
                                    RxLogWriter.LOG.catching(ex);
                                }
                            }
                        }
                    }
                }
            }
        }

        return segmentDicomUIDs;
    }


    /**
     * Method for deleting the sub segments of the surgery groups recursively
     *
     * @param rootSegment
     * @param imagingProxy
     */
    private static void seekAndDestroyCurrentSurgerySegmentation(CImage rootSegment, IImagingProxy imagingProxy) {
        rootSegment.getStringAttrib(3);

        LinkedList<CImageGroup> surgeryGroups = rootSegment.getImageGroupsByType(2);
        if (surgeryGroups != null) {
            for (CImageGroup surgeryGroup : surgeryGroups) {
                if (surgeryGroup != null) {
                    LinkedList<ImageGroupElem> firstLevelSubSegments = surgeryGroup.getGroupElements();
                    if (firstLevelSubSegments != null && !firstLevelSubSegments.isEmpty()) {
                        for (ImageGroupElem element : firstLevelSubSegments) {
                            int imageId = element.getImageID();
                            if (element.getGroupPosition() > 0
                                    && imageId != rootSegment.getImageID()
                                    && element.getStatus() == 1) {
                                //load the CImage and its group
                                CImage cimage = null;
                                CBoneSegment segment = null;
                                if (imageId > 0) {
                                    RxLogWriter.LOG.debug("Loading sub segment im data for deletion: " + imageId + " element ID: " + element.getElementID() + ", parent ID: " + rootSegment.getImageID());
                                    ImageInfo imInfo = new ImageInfo();
                                    imInfo.setImageID(imageId);

                                    try {
                                        RxLogWriter.LOG.info("Seeking old segment branch for image " + imageId);
                                        cimage = imagingProxy.getCImage(imInfo, false, false);
                                        String segmentName = cimage.getStringAttrib(1801);
                                        int segmentType = cimage.getIntAttrib(1802);
                                        RxLogWriter.LOG.info("Removing old surgery segment branch " + segmentType + ": " + segmentName);
                                        SurgeryOperators.deleteSegmentsRecursively(cimage, imagingProxy);
                                    } catch (Exception ex) {
                                        RxLogWriter.LOG.catching(ex);
                                    }
                                }
                            }
                        }
                    }

                    surgeryGroup.setDeleted();
                }
            }
        }
    }


}
