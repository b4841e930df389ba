package sellemex.tools;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CAnnotation;
import sellemex.types.CBoneSegment;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageGroup;
import sellemex.types.CRxMatrix4d;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.RawImage;
import sellemex.typesg.Annotation;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageGroupElem;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.RxMatrix4d;
import sellemex.typesg.SurfaceOverlay;

import solmetra.types.CPatient;
import solmetra.types.CUser;

public class TransferTools {
    
    /**
     * If the imageUID is not the one of the given segment, check all
     * segments owned by it recursively until the UID is found.
     * Returns null if nothing is found.
     * 
     * @param cimSegment the CImage segment to check.
     * @param imageUID   the String with the DICOM UID.
     * @param imagingProxy IImagingProxy object reference for DB access.
     * 
     * @return the segment having this UID.
     */
    public static CImage fetchSubSegmentByDicomUID(CImage cimSegment, String imageUID, IImagingProxy imagingProxy) {
        // String attribute 3 is compared with imageUID after trimming.
        String segmentDicomUIDs = cimSegment.getStringAttrib(3);
        if (segmentDicomUIDs != null) {
            // Return the CImage object for the requested DICOM UID found at this level.
            segmentDicomUIDs = segmentDicomUIDs.trim();
            // A null or blank attribute never matches, even when imageUID is itself empty.
            if (!segmentDicomUIDs.isEmpty() && segmentDicomUIDs.equals(imageUID)) {
                return cimSegment;
            }
        }
        // The requested UID was not part of this CImage. Look if there are sub Segments.
        CImageGroup surgeryGroup = cimSegment.getFirstImageGroupByType(2);
        if (surgeryGroup != null) {
            LinkedList<ImageGroupElem> firstLevelSubSegments = surgeryGroup.getGroupElements();
            if (firstLevelSubSegments != null && !firstLevelSubSegments.isEmpty()) {
                for (ImageGroupElem element : firstLevelSubSegments) {
                    int imageId = element.getImageID();
                    // Only process active elements past the first position that are not the segment itself.
                    if (element.getGroupPosition() > 0 && imageId != cimSegment.getImageID() && element.getStatus() == 1) {
                        CImage cimage = null;
                        CBoneSegment segment = null;
                        if (imageId > 0) {
                            RxLogWriter.LOG.debug("Loading sub segment im data by UID, image: " + imageId + " element ID: " + element.getElementID() +
                                    ", parent ID: " + cimSegment.getImageID() + ", UID: " + imageUID);
                            // Load the next child level image from the DB..
                            ImageInfo imInfo = new ImageInfo();
                            imInfo.setImageID(imageId);
                            // Child images are requested with sub type 150.
                            imInfo.setImageSubType(150);
                            try {
                                // A failed load is only logged and the search goes on with the
                                // next element. The search is depth first, so the first match in
                                // element order wins.
                                cimage = imagingProxy.getCImage(imInfo, false, false);
                                // Check from the current child level down to see if the UID is to be found below.
                                CImage matchingCImage = fetchSubSegmentByDicomUID(cimage, imageUID, imagingProxy);
                                if (matchingCImage != null) {
                                    return matchingCImage;
                                }
                            } catch (Exception e) {
                                RxLogWriter.LOG.catching(e);
                            }
                        }
                    }
                }
            }
        }
        // Nothing found...
        return null;
    }
    
    /**
     * @param image    the CImage to import matrices for.
     * @param content  the imported CImageContent containing the RxMatrix4d objects.
     * 
     * @return CRxMatrix4d objects for the RxMatrix4d objects in the content.
     */
    public static LinkedList<CRxMatrix4d> importCRxMatrices(CImage image, CImageContent content) {
        // The returned list is never null.
        LinkedList<CRxMatrix4d> crxMatrices = new LinkedList<>();
        LinkedList<RxMatrix4d> rxMatrices = content.getRxMatrices();
        if (rxMatrices != null && !rxMatrices.isEmpty()) {
            for (RxMatrix4d mat : content.getRxMatrices()) {
                if (mat != null) {
                    // The incoming matrices are changed in place: their image ID is set to 0
                    // before wrapping. Null entries are skipped.
                    mat.setImageID(0);
                    crxMatrices.add(new CRxMatrix4d(mat));
                }
            }
        }
        // Return the list, empty if there were no matrices
        return crxMatrices;
    }

    /**
     * Writes a copy of the image without its image data and surface overlays to the DB
     * and updates the given image with the saved contents.
     * 
     * @param image  the CImage to update in the DB.
     * @param imagingProxy the IImagingProxy object (for DB access).
     * @param user the user doing the update.
     * @return the updated CImage.
     */
    public static CImage updateImage(CImage image, IImagingProxy imagingProxy, CUser user) {
        // A null user writes with person ID 0.
        int personId = 0;
        // The work is done on a separate CImage, so resetImageData and the overlay removal act on
        // the copy and not on the caller's image.
        CImage savedImage = new CImage(image.getImageInfo(), null);
        savedImage.updateContents(image);
        savedImage.resetImageData();
        // Take the surfaceOverlays out and below put them into the returned image after updating.
        LinkedList<CSurfaceOverlay> surfaceOverlays = savedImage.getCSurfaceOverlays();
        savedImage.setCSurfaceOverlays(null);
        try {
            if (user != null) {
                personId = user.getPersonID();
            }
            // If the update throws, savedImage is still the local copy without data, and it is
            // copied into image below all the same.
            savedImage = imagingProxy.updateImage(personId, savedImage);
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        }
        // Put the surfaces back into the returned CImage.
        savedImage.setCSurfaceOverlays(surfaceOverlays);
        image.updateContents(savedImage);
        return image;
    }
    
    /**
     * Sorts the group elements of the content into image, operation step and annotation lists.
     * An element is only added if its image (or annotation) is not null.
     * 
     * @param content the CImageContent to process.
     * @param subImageContents LinkedList receiving the ContentGroupElement objects of group types 2 and 4.
     * @param subOpStepContents LinkedList receiving the ContentGroupElement objects of group type 3.
     * @param subAnnotationsInXml LinkedList receiving the ContentGroupElement objects of group types 6 and 7
     * that link Annotations to segments.
     */
    public static void initializeContentGroupElements(CImageContent content, 
                             LinkedList<ContentGroupElement> subImageContents, LinkedList<ContentGroupElement> subOpStepContents, 
                             LinkedList<ContentGroupElement> subAnnotationsInXml) {
        // Check if this image has any sub images to import...
        LinkedList<ContentGroupElement> subContentsGroups = content.getGroupElements();
        // Elements of other group types, and elements without an image or annotation, are dropped.
        // The three lists must be non-null and keep the content's order.
        if (subContentsGroups != null && !subContentsGroups.isEmpty()) {
            for (ContentGroupElement groupElem : subContentsGroups) {
                if (groupElem.getGroupType() == 2
                     || groupElem.getGroupType() == 4) {
                    // Collect the group elements holding sub image contents
                    CImageContent subContent = groupElem.getImage();
                    if (subContent != null) {
                        subImageContents.add(groupElem);
                    }
                } else if (groupElem.getGroupType() == 3) {
                    // Collect the group elements holding operation step contents
                    CImageContent subContent = groupElem.getImage();
                    if (subContent != null) {
                        subOpStepContents.add(groupElem);
                    }
                } else if (groupElem.getGroupType() == 7
                            || groupElem.getGroupType() == 6) {
                    // If this is a measurement / Annotation linking group, handle it later..
                    Annotation subAnnotation = groupElem.getAnnotation();
                    if (subAnnotation != null) {
                        subAnnotationsInXml.add(groupElem);
                    }
                }
            }
        }
    }
    
    /**
     * Creates the CImage for a sub content, either from the DICOM file in its sub folder
     * or as a plain placeholder image, inserts it into the DB and copies the content's attributes to it.
     */
    public static CImage getSubImage(IDicomImportMediator dicomImporter, IImagingProxy proxy, CImageContent subContent, String inputFolder, CPatient cPatient) throws Exception {
        String subInputFolder = null;
        LinkedList<String> dcmFilesInFolder = null;
        if (inputFolder != null) {
            // The sub data path is appended directly, so inputFolder must already end with a
            // separator. With no inputFolder, the placeholder path below is always taken.
            subInputFolder = inputFolder + subContent.getSubDataPath() + FileTools.getFileSeparator();
            dcmFilesInFolder = FileTools.findFileNamesFromFolder(new File(subInputFolder), "dcm", false);
        }
        CImage subCImage = null;
        if (dcmFilesInFolder != null && !dcmFilesInFolder.isEmpty()) {
            // Import the DICOM file of the sub folder. Only one DICOM file is expected per folder.
            if (dcmFilesInFolder.size() > 1) {
                RxLogWriter.LOG.error("Expected only one dcm in import folder but found " + dcmFilesInFolder.size() + " from: " + subInputFolder);
            }
            String imagePath = dcmFilesInFolder.getFirst();
            CDecodedImage cdimage = dicomImporter.load3DImageFromFile(imagePath);
            subCImage = cdimage.getCImage();
            RawImage rawImage = subCImage.getRawImage();
            subCImage.getImageInfo().setPatientID(cPatient.getPersonID());
            subCImage.setRawImage(rawImage);
            subCImage.getImageInfo().setImageSubType(150);
            subCImage = new CBoneSegment(subCImage);
        }
        else {
            // There is no referenced imaging file to import for this content. Create a plain image and import it.
            ImageInfo subImageInfo = subContent.getImageInfo();
            if (subImageInfo != null) {
                byte[] arr = new byte[]{0};
                // This changes the content's own ImageInfo: its old image ID is cleared before the
                // new image is built from it.
                subImageInfo.setImageID(0);
                // A sub type of 0 falls back to image type 5, format "dcm" and sub type 150.
                if (subImageInfo.getImageSubType() == 0) {
                    subImageInfo.setImageType(5);
                    subImageInfo.setImageFormat("dcm");
                    subImageInfo.setImageSubType(150);
                }
                subCImage = new CImage(subImageInfo, arr);
                if (subImageInfo.getImageSubType() == 150
                        || subImageInfo.getImageSubType() == 152
                        || subImageInfo.getImageSubType() == 0) {
                    subCImage = new CBoneSegment(subCImage);
                }
            }
            else {
                // Without ImageInfo in the content, a minimal type 5 "dcm" image is built for the
                // patient and always wrapped as a bone segment with sub type 150.
                byte[] arr = new byte[]{0};
                ImageInfo imInfo = new ImageInfo();
                imInfo.setImageType(5);
                imInfo.setImageFormat("dcm");
                imInfo.setPatientID(cPatient.getPersonID());
                subCImage = new CImage(imInfo, arr);
                subCImage = new CBoneSegment(subCImage);
                subCImage.getImageInfo().setImageSubType(150);
            }
            subCImage.resetImageData();
            if (subCImage instanceof CBoneSegment) {
                // A 1x1x1 volume of zeros gives the placeholder segment a raw image before it is
                // inserted.
                short[][] data_s = new short[1][1];
                for (short[] row : data_s) {
                    Arrays.fill(row, (short) 0);
                }
                ((CBoneSegment)subCImage).generateRawImage(1, 1, 1, data_s);
            }
        }
        // Insert the sub CImage into the DB and relink the attributes of the content to it.
        boolean returnData = false;
        // The data and raw image are kept before the insert, because updateContents can leave the
        // raw image empty. With returnData false, the saved image is not expected to carry the
        // data back.
        byte[] arrImageTemp = subCImage.getArrImage();
        RawImage rawImageTemp = subCImage.getRawImage();
        CImage savedCimage = ImageTools.insertImage(proxy, cPatient, null, subCImage, null, 0, returnData, false);
        subCImage.updateContents(savedCimage);
        if (subCImage.getRawImage() == null) {
            RxLogWriter.LOG.debug("UNEXPECTED: the rawImage was missing from the segment right after import... resetting from the temp.");
            subCImage.setArrImage(arrImageTemp);
            subCImage.setRawImage(rawImageTemp);
        }
        arrImageTemp = null;
        rawImageTemp = null;
        LinkedList<ImageAttrib> allAttributes = subCImage.getAttributes();
        LinkedList<ImageAttrib> attributes = subContent.getImageAttribs();
        // Attributes of type 1 are removed from the content's own list, so subContent is changed.
        // The rest get ID 0 and the new image ID, then are appended after the attributes the saved
        // image already has.
        Iterator<ImageAttrib> attribIter = attributes.iterator();
        while (attribIter.hasNext()) {
            ImageAttrib attr = attribIter.next();
            if (attr.getAttribType() == 1) {
                attribIter.remove();
            }
            attr.setAttribID(0);
            attr.setImageID(subCImage.getImageID());
        }
        allAttributes.addAll(attributes);
        subCImage.setAttributes(allAttributes);
        return subCImage;
    }
    
    /**
     * Relink the sub surface overlays to their new set of parentIDs.
     * The method only works on one level deep.
     * 
     * @param subContent the content owning the surface overlays.
     * @param surfIdFixMap map from old to new surface overlay IDs.
     */
    public static void updateSubSurfaceOverlays(CImageContent subContent, HashMap<Integer,Integer> surfIdFixMap) {
        LinkedList<SurfaceOverlay> subSurfaceOverlays = subContent.getCSurfaceOverlays();
        if (subSurfaceOverlays != null && !subSurfaceOverlays.isEmpty()) {
            if (surfIdFixMap != null && !surfIdFixMap.isEmpty()) {
                for (SurfaceOverlay surf : subSurfaceOverlays) {
                    int parentId = surf.getParentID();
                    // A parent ID of 0 or below is left unchanged.
                    if (parentId > 0) {
                        // Every positive parent ID must be a key in surfIdFixMap, since unboxing a
                        // missing entry's null to int throws a NullPointerException.
                        int newId = surfIdFixMap.get(parentId);
                        surf.setParentID(newId);
                        RxLogWriter.LOG.debug("Found new parentId '" + newId + "' for old id '" + parentId + "' for inserted SurfaceOverlay...");
                    }
                }
            }
            else {
                RxLogWriter.LOG.error("surfIdFixMap was empty, could not fetch original parent id for sub models at this level...");
            }
        }
    }
    
    public static void setOwnedImageGroup(CBoneSegment opStepSegment, CImage image, CImage opStepCimage, ContentGroupElement groupElem, 
            CImageContent subContent,
            HashMap<CImageContent,CImage> contentToInsertedFinalCImageMap, HashMap<CImageContent,CImage> contentToInsertedIntermedCImageMap) {
        // Only segments whose int attribute 1802 is 1 are mapped. Attribute 1803 value 1 selects
        // the final map, any other value the intermediate map, and a missing 1803 maps nothing.
        if (opStepSegment.getIntAttrib(1802) == 1) {
            ImageAttrib imAttr = opStepSegment.getAttrib(1803);
            if (imAttr != null) {
                // Save map entry from CImageContent subContent -> imported CImage object, so that final steps
                // can later be relinked to the inserted intermediate steps.
                if (imAttr.getIntValue() == 1) {
                    contentToInsertedFinalCImageMap.put(subContent, opStepCimage);
                }
                else {
                    contentToInsertedIntermedCImageMap.put(subContent, opStepCimage);
                }
            }
        }
        // A new group is created on every call, even if the image already owns one of this type.
        // The owning image is always the first element and the op step the second.
        CImageGroup opStepGroup = new CImageGroup(groupElem.getGroupType(), groupElem.getGroupName());
        opStepGroup.addNewGroupElement(image.getImageID());
        opStepGroup.addNewGroupElement(opStepSegment.getImageID());
        image.addOwnedImageGroup(opStepGroup);
    }

    public static void relinkItermediateMappings(IImagingProxy proxy, CUser user, 
            HashMap<CImageContent, CImage> contentToInsertedFinalCImageMap, 
            HashMap<CImageContent, CImage> contentToInsertedIntermedCImageMap) {
        if (contentToInsertedFinalCImageMap != null && !contentToInsertedFinalCImageMap.isEmpty()) {
            // Loop through all inserted final steps and link them to their inserted intermediate steps.
            for (CImageContent finalContent : contentToInsertedFinalCImageMap.keySet()) {
                CImage insertedFinalCImage = contentToInsertedFinalCImageMap.get(finalContent);
                LinkedList<ContentGroupElement> intermedToFinalContentsGroups = finalContent.getGroupElements();
                // Only group type 5 elements link a final step to an intermediate step. Other
                // types are ignored.
                for (ContentGroupElement contGroupElem : intermedToFinalContentsGroups) {
                    if (contGroupElem.getGroupType() == 5) {
                        CImageContent intermedOpStepContent = contGroupElem.getImage();
                        // Get the inserted CImage for the intermedContent to set into the new insertedFinalCImage's imageGroups:
                        CImage insertedIntermedCImage = contentToInsertedIntermedCImageMap.get(intermedOpStepContent);
                        if (insertedIntermedCImage != null) {
                            CImageGroup intermedToFinalGroup = new CImageGroup(contGroupElem.getGroupType(), contGroupElem.getGroupName());
                            intermedToFinalGroup.addNewGroupElement(insertedFinalCImage.getImageID());
                            intermedToFinalGroup.addNewGroupElement(insertedIntermedCImage.getImageID());
                            insertedFinalCImage.addOwnedImageGroup(intermedToFinalGroup);
                            // Write the changes to the DB
                            try {
                                int userId = (user != null) ? user.getPersonID() : 0; 
                                // One DB update is made per linked intermediate step. If an update
                                // throws, the previous object is kept and the next group is added
                                // to it. The map keeps the object it had.
                                insertedFinalCImage = proxy.updateImage(userId, insertedFinalCImage);
                            } catch (Exception e) {
                                RxLogWriter.LOG.catching(e);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * @param image the segment owning the linking groups.
     * @param subAnnotationsInXml LinkedList of ContentGroupElement objects linking Annotations to segments.
     */
    public static void regenerateMeasurementAnnotationLinkingGroups(CImage image, LinkedList<ContentGroupElement> subAnnotationsInXml) {
        // Add new GroupElements into CImageGroup objects owned by this image linking Annotations to images.
        if (subAnnotationsInXml != null && !subAnnotationsInXml.isEmpty() && image instanceof CBoneSegment) {
            ArrayList<CAnnotation> allSubAnnotations = ((CBoneSegment)image).getCAnnotationsRecursively(false);
            // Elements sharing a group ID share one CImageGroup, whose first element is the image
            // itself.
            HashMap<Integer,CImageGroup> measGroupMap = new HashMap<>();
            for (ContentGroupElement groupElem : subAnnotationsInXml) {
                int groupId = groupElem.getGroupId();
                CImageGroup currentGroup = null;
                if  (measGroupMap.containsKey(groupId)) {
                    currentGroup = measGroupMap.get(groupId);
                }
                else {
                    currentGroup = new CImageGroup(groupElem.getGroupType(), groupElem.getGroupName());
                    currentGroup.addNewGroupElement(image.getImageID());
                    measGroupMap.put(groupId, currentGroup);
                }
                // For each Annotation look for a corresponding one in Xml content having the same type and subType
                Annotation subAnnoInXml = groupElem.getAnnotation();
                // Every annotation with the same type and sub type is linked, so one XML
                // annotation can link to several annotations of the segment.
                for (CAnnotation subCanno : allSubAnnotations) {
                    if (subAnnoInXml.getAnnotationType() == subCanno.getAnnotation().getAnnotationType() &&
                        subAnnoInXml.getAnnotationSubType() == subCanno.getAnnotation().getAnnotationSubType()) {
                        ImageGroupElem imGroupElement = currentGroup.addNewGroupElement(image.getImageID());
                        imGroupElement.setAnnotationID(subCanno.getAnnotationID());
                        image.addOwnedImageGroup(currentGroup);
                    }
                }
            }
        }
    }
    
    /**
     * Adds the sub image to the image group of the image matching the group element's type,
     * creating that group if needed, and collects the sub image.
     * 
     * @param image the owning image.
     * @param subCImage the sub image to link.
     * @param groupElem the group element describing the group.
     * @param caseSubImages the list receiving the sub image.
     */
    public static void setupNewGroupsforImage(CImage image, CImage subCImage, ContentGroupElement groupElem, LinkedList<CImage> caseSubImages) {
        if (subCImage instanceof CBoneSegment) {
            ((CBoneSegment)subCImage).getName();
        }
        // Add a new GroupElement into the imageGroup owned by image that corresponds to the new model
        CImageGroup groupOfCurrentSegment = image.getFirstImageGroupByType(groupElem.getGroupType());
        // The first group of this type is reused. A new one is created only when the image owns
        // none.
        if (groupOfCurrentSegment == null) {
            String name = groupElem.getGroupName();
            groupOfCurrentSegment = TransferTools.createNewImageGroupForImage(image, groupElem.getGroupType(), name);
        }
        groupOfCurrentSegment.addNewGroupElement(subCImage.getImageID());
        // Child segment linking needs both images to be bone segments. The sub image is collected
        // either way.
        if (image instanceof CBoneSegment && subCImage instanceof CBoneSegment) {
            ((CBoneSegment)image).addChildSegment((CBoneSegment)subCImage);
        }
        caseSubImages.add(subCImage);            
    }
    
    /**
     * Relinks Annotations to the surface overlays that got new IDs when they were inserted.
     * 
     * @param proxy
     * @param updatedBy
     * @param image
     * @param caseSubImages
     * @param surfIdFixMap 
     */
    public static void updateAnnotationReferences(IImagingProxy proxy, CUser updatedBy, CImage image, LinkedList<CImage> caseSubImages, HashMap<Integer, Integer> surfIdFixMap) {
        boolean cannoReferencesUpdated = false;
        // Now check if the top level Annotations need parent surfaces relinking and relink them if need be.
        LinkedList<CAnnotation> cannos = image.getCAnnotations();
        for (CAnnotation canno : cannos) {
            // The call comes before || on purpose: with the flag first, short-circuit evaluation
            // would skip updateSurfaceReferences for every annotation after the first change.
            cannoReferencesUpdated = canno.updateSurfaceReferences(surfIdFixMap) || cannoReferencesUpdated;
        }
        if (cannoReferencesUpdated) {
            image = updateImage(image, proxy, updatedBy);
        }
        // Also relink the Annotations of the top level sub images.
        if (!caseSubImages.isEmpty()) {
            for (CImage modelCImage : caseSubImages) {
                // Each sub image is written only if one of its own annotations changed.
                boolean updated = false;
                LinkedList<CAnnotation> subImageCannos = modelCImage.getCAnnotations();
                for (CAnnotation canno : subImageCannos) {
                    // The call stays before || so every annotation of this sub image is relinked,
                    // not just those up to the first change.
                    updated = canno.updateSurfaceReferences(surfIdFixMap) || updated;
                }
                if (updated) {
                    modelCImage = updateImage(modelCImage, proxy, updatedBy);
                }
            }
        }
    }
    
    public static boolean checkAndUpdatePathOfIOScanImageAttrib(String xmlFilePath, ImageAttrib attrib, int attribType) {
        // Types 1400 to 1480 in steps of 20 map to the suffixes "_1.stl" to "_5.stl". Any other
        // type counts as success without touching the attribute.
        if (attribType == 1400) {
            return updateIOScanPath(xmlFilePath, attrib, "_1.stl");
        }
        else if (attribType == 1420) {
            return updateIOScanPath(xmlFilePath, attrib, "_2.stl");
        }
        else if (attribType == 1440) {
            return updateIOScanPath(xmlFilePath, attrib, "_3.stl");
        }
        else if (attribType == 1460) {
            return updateIOScanPath(xmlFilePath, attrib, "_4.stl");
        }
        else if (attribType == 1480) {
            return updateIOScanPath(xmlFilePath, attrib, "_5.stl");
        }
        return true;
    }
    
    /**
     * Sets the path of the stl file next to the xml file into the attribute if that file exists.
     * 
     * @param xmlFilePath
     * @param attrib
     * @param fileSuffix
     * @return true if the stl file was found.
     */
    public static boolean updateIOScanPath(String xmlFilePath, ImageAttrib attrib, String fileSuffix) {
        if (xmlFilePath != null && !xmlFilePath.isEmpty()) {
            // The stl file is expected to have the xml file name with the given suffix. Check if the file exists...
            String stlPath = xmlFilePath.toLowerCase().replace(".xml", fileSuffix);
            File stlFile = new File(stlPath);
            if (stlFile.exists()) {
                attrib.setStringValue(stlPath);
                return true;
            }
            return false;
        }
        return false;
    }
    
    /**
     * Exports the image of the export case to a file.
     * 
     * @param exportCase
     * @return true on success.
     */
	public static boolean exportCImageValues(ExportCase exportCase) {
        return exportCImageValues(exportCase, false);
    }
    
	/**
	 * A null case or image returns false. Any exception while building or writing also returns
	 * false.
	 */
	public static boolean exportCImageValues(ExportCase exportCase, boolean isFromDicom) {
        boolean success = true;
        if (exportCase == null) {
            return false;
        }
        CImage image = exportCase.getCImage();
        if (image == null) {
            return false;
        }
        boolean enableSurgeryExport = exportCase.isEnableSurgeryCaseExport();
        boolean exportImageGroup = enableSurgeryExport;
        // Type 12 images export their groups even when surgery case export is disabled.
        if (image.getImageType() == 12) {
            // Images of this type always export their image groups.
            exportImageGroup = true;
        }
        File xmlFile = null;
        // Without a path name, xmlFile, folderPath and fileName stay null, but the content is
        // still built.
        File file = (exportCase.getPathName() != null) ? new File(exportCase.getPathName()) : null;
        String name = (file != null) ? file.getName() : null;
        String folderPath = null;
        String fileName = null;
        Object content = null;
        try {
            if (file != null) {
                // For a folder, the XML is "view.xml" inside it and fileName stays null.
                if (file.isDirectory()) {
                    folderPath = file.getAbsolutePath();
                    xmlFile = new File(folderPath + FileTools.getFileSeparator() + "view.xml");
                }
                else {
                    // For example, "scan.dcm" maps to "scan.xml" in the same folder.
                    if (name.toLowerCase().endsWith(".dcm")) {
                        name = name.substring(0, name.lastIndexOf(".")) + ".xml";
                        xmlFile = new File(file.getParent() + FileTools.getFileSeparator() + name);
                    }
                    else if (!name.toLowerCase().endsWith(".xml")) {
                        // For example, "case_" gives "case_view.xml" and "case" gives "case.xml".
                        if (name.toLowerCase().endsWith("_")) {
                            xmlFile = new File(file.getAbsolutePath() + "view.xml");
                        }
                        else {
                            xmlFile = new File(file.getAbsolutePath() + ".xml");
                        }
                    }
                    else {
                        xmlFile = file;
                    }
                    folderPath = xmlFile.getParent();
                    String xmlName = xmlFile.getName();
                    // fileName is the XML name without its extension, for example "case_view".
                    fileName = xmlName.substring(0, xmlName.lastIndexOf("."));
                }
            }
            if (exportImageGroup) {
                // This also changes exportCase so that IO scans are included.
                exportCase.setIncludeIOScans(true);
                content = exportCImageContentsRecursively(true, exportCase, image, folderPath, fileName, "subgroup1", isFromDicom);
            }
            else {
                content = exportDataToContent(exportCase, image, folderPath, fileName, true, isFromDicom);
            }
            // Cloud cases that are not eLink are built but not written, and still return true.
            if (!exportCase.isCloudCase() || exportCase.isCloudElink()) {
                success = writeContentToFile(xmlFile, content);
            }
        } catch (Exception ioe) {
            RxLogWriter.LOG.catching(ioe);
            success = false;
        }
        return success;
    }
}
