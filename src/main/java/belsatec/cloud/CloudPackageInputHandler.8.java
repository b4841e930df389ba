package belsatec.cloud;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import ralradex.tools.RxLogWriter;
import sellemex.cloud.ICloudPackageInputHandler;
import sellemex.cloud.UnimportedCloudContent;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.CImagePOJOLists;
import sellemex.tools.CloudContent;
import sellemex.tools.CloudContent3D;
import sellemex.types.CCloudCase;
import sellemex.types.CCloudCaseBase;
import sellemex.types.CCloudMultiCase;
import sellemex.types.CImage;
import sellemex.types.CloudMultiCaseChain;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import solmetra.types.CPatient;

/**
 * Compares cloud case content with images already stored in the database and finds what still
 * needs importing, then drives download, import and open along a chain of cloud cases.
 */
public class CloudPackageInputHandler implements ICloudPackageInputHandler {
    
    private IImagingProxy m_ImagingProxy;
    /**
     * May be null; the chain lookup in onDownloadImportOpen then falls back to handling only the
     * main case.
     */
    private CloudServicesProxyFacade m_CloudServices;

    
    /**
     * Rebuilds the case's unimported-content list from its 2D and 3D cloud content. The image list
     * must not be null. 2D content is handled before 3D so that the CADCAM check below can find
     * CADCAM entries the 2D pass already added.
     */
    private void listUnimportedData(CCloudCase cCase, ArrayList<CImage> importedImagesPerCloudId) {
        if (cCase == null || cCase.getCaseId() == null) {
            return;
        }
        // Cleared first so that repeated calls do not pile up duplicate entries.
        cCase.resetUnimportedContent();

        CloudContent cloudContent = cCase.getContent();
        CloudContent3D cloudContent3D = cCase.getContent3D();        
        if (cloudContent != null) {
            LinkedList<ImageInfo> imInfoList = cloudContent.getImageInfos();
            LinkedList<CImagePOJOLists> pojoLists = cloudContent.getImagePOJOLists();
            if (imInfoList != null && !imInfoList.isEmpty() && pojoLists != null && !pojoLists.isEmpty()) {
                // Image infos and POJO lists are paired by position, so entry i of one list
                // belongs to entry i of the other.
                for (int i=0; i<imInfoList.size(); i++) {
                    ImageInfo imInfo = imInfoList.get(i);
                    CImagePOJOLists cImagePOJOLists = pojoLists.get(i);
                    if (cImagePOJOLists != null) {
                        String originalImageUID = cImagePOJOLists.getOriginalImageUUID();
                        String imageUID = getIncomingImageUID(cImagePOJOLists.getImageAttribs());
                        boolean matchingImageFound = false;

                        for (CImage cimage : importedImagesPerCloudId) {
                            String dbImageUID = cimage.getStringAttrib(3);
                            // An image with no UID on either side can't be matched. The log shows
                            // only whether each UID is present, not its value.
                            if ((imageUID == null && originalImageUID == null) || dbImageUID == null) {
                                RxLogWriter.LOG.info("UNEXPECTED: Image UID was missing for incoming image, incoming UID: " + (imageUID == null ? false:true) + ", incoming orig UID: " + (originalImageUID == null ? false:true) + ", db UID: " +(dbImageUID == null ? false:true) );
                                continue;
                            }
                            else if (imageUID != null && imageUID.equalsIgnoreCase(dbImageUID)) {
                                matchingImageFound = true;
                                break;
                            }
                            else if (originalImageUID != null && originalImageUID.equalsIgnoreCase(dbImageUID)) {
                                matchingImageFound = true;
                                break;
                            }
                            else if (cCase.isProcessedImages() || cCase.isSmileDesignCase()) {
                                // Processed images and Smile Design cases are assumed to be already imported
                                matchingImageFound = true;
                                break;
                            }
                        }
                        // Type 5 is listed here only with subtype 2; other type 5 subtypes get no
                        // entry. The 3D branch below handles the opposite case.
                        if (!matchingImageFound) {
                            UnimportedCloudContent unimportedContent = null;
                            if (imInfo.getImageType() == 9) {
                                if (imInfo.getImageSubType() == 130) {
                                    unimportedContent = new UnimportedCloudContent(CCloudCaseBase.ModalityType.CADCAM_FILE);
                                }
                                else {
                                    unimportedContent = new UnimportedCloudContent(CCloudCaseBase.ModalityType.BINARY_FILE);
                                }
                            }
                            else if (imInfo.getImageType() == 4) {
                                if (isSmileDesignSmilePhotoImage(cImagePOJOLists.getImageAttribs())) {
                                    unimportedContent = new UnimportedCloudContent(CCloudCaseBase.ModalityType.SMILEDESIGN_FILE);
                                }
                                else {
                                    unimportedContent = new UnimportedCloudContent(CCloudCaseBase.ModalityType.FILE_2D);
                                }
                            }
                            else if (imInfo.getImageType() == 5) {
                                if (imInfo.getImageSubType() == 2) {
                                    unimportedContent = new UnimportedCloudContent(CCloudCaseBase.ModalityType.FILE_2D);
                                }
                            }
                            else {
                                unimportedContent = new UnimportedCloudContent(CCloudCaseBase.ModalityType.FILE_2D);
                            }

                            if (unimportedContent != null) {
                                unimportedContent.setPatient(cloudContent.getPatient());
                                unimportedContent.setOrigImageInfo(imInfo);
                                unimportedContent.setcAnnotations(cImagePOJOLists.getAnnotations());
                                unimportedContent.setImageAttribs(cImagePOJOLists.getImageAttribs());
                                unimportedContent.setCimagePOJOs(cImagePOJOLists.getImageOpPOJOs());
                                unimportedContent.setImageParams(cImagePOJOLists.getImageParams());
                                cCase.addUnimportedContent(unimportedContent);
                            }
                        }
                    } else {
                        RxLogWriter.LOG.info("Unexpected: incoming 2D data obj list was empty -> cannot continue import");
                    }
                }
            }
        }
        if (cloudContent3D != null) {
            ImageInfo imInfo3d = cloudContent3D.getImageInfo();
            Hashtable<String, String> cadcamFiles = cloudContent3D.getCadcamCaseFiles();
            Hashtable<String, Integer> separateSMs = cloudContent3D.getSeparateSMs();
            // 3D content without image info or attributes is matched by CADCAM file UUIDs if there
            // are any, otherwise by separate surface model file names.
            if (imInfo3d == null || cloudContent3D.getImageAttribs() == null || cloudContent3D.getImageAttribs().isEmpty()) {
                
                if (cadcamFiles != null && !cadcamFiles.isEmpty()) {
                    boolean matchingImageFound = false;
                    //Search alternative for image attribute; uuid to look for
                    for (String cadcamUuid : cadcamFiles.keySet()) {
                        //check if similar cadcam image attribute already imported and mark as found
                        for (CImage cimage : importedImagesPerCloudId) {
                            String dbImageUID = cimage.getStringAttrib(3);                                
                            if (cadcamUuid.equalsIgnoreCase(dbImageUID)) {
                                matchingImageFound = true;
                            }
                        }
                        if (!matchingImageFound) {
                            //Did not find already imported cadcam image 
                            boolean alreadyInList = false;
                            //check if similar cadcam file already added to be imported
                            for (UnimportedCloudContent unimported : cCase.getUnimportedContent()) {
                                if (unimported.getContentType() == CCloudCaseBase.ModalityType.CADCAM_FILE) {    
                                    ImageAttrib uidAttrib = unimported.getAttrib(3);
                                    if (uidAttrib != null && uidAttrib.getStringValue().equalsIgnoreCase(cadcamUuid)) {
                                        unimported.setCadcamImageUUID(cadcamUuid);     
                                        unimported.setCadcamCaseFilename(cadcamFiles.get(cadcamUuid));
                                        alreadyInList = true;
                                    }
                                }
                            }
                            if (!alreadyInList) {
                                //cadcamFiles not found in imported images nor in import list -> add to import list
                                UnimportedCloudContent unimportedContent = new UnimportedCloudContent(CCloudCaseBase.ModalityType.CADCAM_FILE);
                                unimportedContent.setCadcamImageUUID(cadcamUuid);     
                                unimportedContent.setCadcamCaseFilename(cadcamFiles.get(cadcamUuid));     
                                if (unimportedContent != null) {
                                    cCase.addUnimportedContent(unimportedContent);
                                }
                            }
                            
                        }
                        
                    }
                }
                else if (separateSMs != null && !separateSMs.isEmpty()) {
                    boolean matchingImageFound = false;
                    
                    //check if similar surface model image already imported and mark as found
                    if (cCase.getSurfaceModels() == null || cCase.getSurfaceModels().size() != separateSMs.size()) {
                        // Imported count differs -> search for unimported SM data
                        for (String filename : separateSMs.keySet()) {
                            if ( filename != null && !filename.isEmpty()) {                        
                                for (CImage cimage : importedImagesPerCloudId) {
                                    // First try is to compare original filenames before import
                                    String dbOrigName = cimage.getStringAttrib(1000); 
                                    String dbUuid = cimage.getStringAttrib(3);
                                    // Case-insensitive substring match in either direction, so
                                    // "jaw.stl" and "upper_jaw.stl" count as the same file.
                                    if ( dbOrigName != null && !dbOrigName.isEmpty()
                                            && (dbOrigName.toLowerCase().contains(filename.toLowerCase()) || filename.toLowerCase().contains(dbOrigName.toLowerCase())) ) {
                                        matchingImageFound = true;
                                        break;
                                    }
                                    // otherwise check whether the filename contains the image UUID
                                    else if (dbUuid != null && !dbUuid.isEmpty() && filename.toLowerCase().contains(dbUuid.toLowerCase())) {
                                        matchingImageFound = true;
                                        break;
                                    }
                                }
                                if (!matchingImageFound) {
                                    UnimportedCloudContent unimportedContent = new UnimportedCloudContent(CCloudCaseBase.ModalityType.SEPARATE_SM_FILE);
                                    unimportedContent.setSmOrigName(filename);
                                    unimportedContent.setSmFileType(separateSMs.get(filename));
                                    if (unimportedContent != null) {
                                        cCase.addUnimportedContent(unimportedContent);
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    RxLogWriter.LOG.info("Unexpected: Incoming 3D content found but data section was empty -> nothing to import");
                }
            } 
            else {
                String imageUID = getIncomingImageUID(cloudContent3D.getImageAttribs());
                boolean matchingImageFound = false;
                
                    // No early exit, so every stored image without a UID is logged. Any single
                    // match marks the content as imported.
                    for (CImage cimage : importedImagesPerCloudId) {
                        String dbImageUID = cimage.getStringAttrib(3);
                        if (dbImageUID != null && imageUID != null && imageUID.equalsIgnoreCase(dbImageUID)) {
                            matchingImageFound = true;
                        }
                        else if (dbImageUID == null || imageUID == null) {
                            RxLogWriter.LOG.info("Unexpected? imageUID:" + (imageUID == null? false:true) + " dbImageUID:" + (dbImageUID == null? false:true));
                        }
                    }
                
                if (!matchingImageFound) {
                    UnimportedCloudContent unimportedContent = null;
                    // imInfo3d is non-null here because the branch above catches a null value.
                    if (imInfo3d.getImageType() == 12) {
                        unimportedContent = new UnimportedCloudContent(CCloudCaseBase.ModalityType.ORTHO_CASE);
                    }
                    else if (imInfo3d.getImageType() == 5) {
                        // Subtype 2 of type 5 is left to the 2D pass, which lists only that
                        // subtype.
                        if (imInfo3d.getImageSubType() != 2) {
                            unimportedContent = new UnimportedCloudContent(CCloudCaseBase.ModalityType.FILE_3D);
                        }
                    }
                    else {
                        unimportedContent = new UnimportedCloudContent(CCloudCaseBase.ModalityType.FILE_3D);
                    }

                    if (unimportedContent != null) {
                        unimportedContent.setRelatedSurfaceModels(cloudContent3D.getRelatedSurfaceModels());
                        unimportedContent.setcViews(cloudContent3D.getCViews());
                        unimportedContent.setcAnnotations(cloudContent3D.getCAnnotations());
                        unimportedContent.setImageAttribs(cloudContent3D.getImageAttribs());
                        unimportedContent.setImplants(cloudContent3D.getImplants());
                        unimportedContent.setImplantAttribs(cloudContent3D.getImplantAttribs());
                    }
                    if (unimportedContent != null) {
                        cCase.addUnimportedContent(unimportedContent);
                    }
                }
            }
        }
        return;
    }
    
    /**
     * Returns false for a null list. The first attribute of type 1112 is enough.
     */
    public boolean isSmileDesignSmilePhotoImage(List<ImageAttrib> attribs) {
        if (attribs == null) { return false; }

        //Check if attrib type Smile Photo exits in given attributes
        for (ImageAttrib att : attribs) {
            if (att.getAttribType() == 1112) {
                return true;
            }
        }

        return false;
    }


    /**
     * Returns the first non-empty value of attribute type 3, or null if there is none. Empty
     * values are skipped instead of being returned.
     */
    private String getIncomingImageUID(List<ImageAttrib> attribs) {
        if (attribs == null) { return null; }

        //get image UID 
        for (ImageAttrib att : attribs) {
            if (att.getAttribType() == 3) {
                String imageUID = att.getStringValue();
                if (imageUID != null && !imageUID.isEmpty()) {
                    return imageUID;
                }
            }  
        }
        return null;
    }


    /**
     * Collects the stored images whose type 105 attribute holds this cloud id, including updated
     * and inactivated attributes. On any failure it logs the error and returns the images gathered
     * so far, possibly none.
     */
    private ArrayList<CImage> getCImagesFromDbByCloudId(String cloudId) {
        ArrayList<CImage> insertedCloudImages = new ArrayList<CImage>();
        try {
            LinkedList<ImageAttrib> cloudAttribs = null;
            boolean findAlsoUpdated = true;
            boolean findAlsoInactivated = true;
            // An imageId of -1 and an intValue of 0 leave those filters unset.
            cloudAttribs = getImageAttribsOfType(105, -1, cloudId, 0, findAlsoUpdated, findAlsoInactivated);

            for (ImageAttrib imageAttrib : cloudAttribs) {
                int imageId = imageAttrib.getImageID();
                // check if those imageIDs already in list
                boolean alreadyInList = false;
                // Several attributes can point at the same image, so each image id is fetched only
                // once.
                for (CImage cimage : insertedCloudImages) {
                    if (cimage.getImageID() == imageId) {
                        alreadyInList = true;
                        break;
                    }
                }
                if (!alreadyInList) {

                    ImageInfo imInfo = new ImageInfo();
                    imInfo.setImageID(imageId);
                    LinkedList<ImageInfo> imageInfos = m_ImagingProxy.getImageInfos(imInfo);
                    // One image id may give several infos, and each one is added.
                    for (ImageInfo imageInfo : imageInfos) {
                        CImage cimage = m_ImagingProxy.getCImage(imageInfo, false, false);
                        insertedCloudImages.add(cimage);
                    }
                }
            }
        }
        catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        }

        return insertedCloudImages;
    }


    /**
     * imageId and intValue are used as filters only when above 0, and strValue only when non-null.
     * Returns null if the select fails.
     */
    private LinkedList<ImageAttrib> getImageAttribsOfType(int attribType, int imageId, String strValue, int intValue, boolean findAlsoUpdated, boolean findAlsoInactivated) {
        LinkedList<ImageAttrib> imageAttribList = null;
        try {
            ImageAttrib attrib = new ImageAttrib();
            //  select by status active into temp array
            attrib.setStatus(1);
            attrib.setAttribType(attribType);
            if (strValue != null) {
                attrib.setStringValue(strValue);
            }
            if (intValue > 0) {
                attrib.setIntValue(intValue);
            }
            if (imageId > 0) {
                attrib.setImageID(imageId);
            }
            // Only when both flags are false are the rows limited to status 1. If either flag is
            // set, both updated and inactive rows are returned.
            if (!findAlsoUpdated && !findAlsoInactivated) {
                imageAttribList = m_ImagingProxy.selectImageAttrib(attrib);
            }
            // get updated and inactive also
            else {
                // The select runs again with status 0. Its result is then ordered status 1 first,
                // then 2, then 5, and rows with any other status are dropped.
                attrib.setStatus(0);
                LinkedList<ImageAttrib> imageAttribListInit = m_ImagingProxy.selectImageAttrib(attrib);
                imageAttribList = new LinkedList<ImageAttrib>();
                for (ImageAttrib att : imageAttribListInit) {
                    if (att.getStatus() == 1) {
                        imageAttribList.add(att);
                    }
                }
                for (ImageAttrib att : imageAttribListInit) {
                    if (att.getStatus() == 2) {
                        imageAttribList.add(att);
                    }
                }
                for (ImageAttrib att : imageAttribListInit) {
                    if (att.getStatus() == 5) {
                        imageAttribList.add(att);
                    }
                } 
            }

        }
        catch (Exception e) {
            RxLogWriter.LOG.info("Cloud imageAttrib select failed: " + e.getMessage());
        }
        return imageAttribList;
    }


    /**
     * Opens an already imported case without importing it. A failed open is logged with the case's
     * internal status.
     */
    public boolean directOpenCase(CCloudCase caseObj) {
        RxLogWriter.LOG.info("Opening case (" + caseObj.getCaseId() +  ") that has istatus " + caseObj.getInternalStatus());
        boolean openSuccessful = openImportedCloudCase(caseObj, false);
        if (!openSuccessful) {
            RxLogWriter.LOG.info("Exception in 'direct case open': case istatus: " + caseObj.getInternalStatus());
        }
        return openSuccessful;
    }

    @Override
    public void onDownloadImportOpen(boolean onDownload, CCloudCase mainCaseObj) {
        CPatient selectedPatient = mainCaseObj.getCPatient();
        
        // If there is no services facade or no chain, only the main case is handled, and it is
        // opened after import.
        CloudMultiCaseChain caseChain = m_CloudServices != null ? m_CloudServices.getCloudCaseChain(mainCaseObj) : null;
        if (caseChain != null) {
            List<CCloudMultiCase> multiCaseObjsInChain = caseChain.getOrderedMultiCaseList(false);
            if (multiCaseObjsInChain != null && !multiCaseObjsInChain.isEmpty()) {
                int casesImported = 0;
                for (CCloudMultiCase multiCase : multiCaseObjsInChain) {
                    List<CCloudCase> caseObjsInMultiCase = multiCase.getOrderedCaseList(false);
                    for (CCloudCase caseObj : caseObjsInMultiCase) {
                        if (caseObj.getInternalStatus() == 29 
                                || caseObj.getInternalStatus() == 25  
                                || caseObj.getInternalStatus() == 27
                                || caseObj.getInternalStatus() == 28) {
                            boolean openAfterImport = false;
                            
                            try {
                                // If this check throws, openAfterImport stays false and the case
                                // is imported without being opened.
                                boolean isLastCaseInChain = caseObj.getCaseId() == caseChain.getLatestSubCase().getCaseId();
                                // Only the chain's latest sub-case is opened, and only when its
                                // multi-case holds exactly one sub-case and no earlier case was
                                // imported in this call.
                                openAfterImport = isLastCaseInChain && multiCase.getSubCasesAmount() == 1 && casesImported == 0;
                            }
                            catch (Exception ee) {
                                RxLogWriter.LOG.catching(ee);
                            }
                            
                            // The patient returned for one case is passed on to the next, so later
                            // cases in the chain go to the same patient.
                            if (selectedPatient != null) {
                                caseObj.setCPatient(selectedPatient);
                            }
                            selectedPatient = downloadImportOpen(onDownload, caseObj, openAfterImport);
                            // A null patient stops the rest of the chain. Cases already imported
                            // stay imported.
                            if (selectedPatient == null) {
                                RxLogWriter.LOG.info("Cloud DL/import/open aborting, no patient information available...");
                                return;
                            }
                            casesImported ++;
                        }
                        else if (!onDownload && caseObj.getInternalStatus() == 31) {
                            // open case
                            if (!openImportedCloudCase(caseObj, false)) {
                                RxLogWriter.LOG.info("Exception in case open: case istatus: " + caseObj.getInternalStatus());
                            }
                        }
                        else {
                            RxLogWriter.LOG.info("skipping import/open: case (" + caseObj.getCaseId() +  ") istatus: " + caseObj.getInternalStatus());
                        }
                    }
                }
            }
            else {
                RxLogWriter.LOG.info("Exception, no multiCase Objs in Chain. Opening main case...");
                selectedPatient = downloadImportOpen(onDownload, mainCaseObj, true);
            }
        }
        else {
            RxLogWriter.LOG.info("Cloud services: ("+ (m_CloudServices != null) + "), multiCase Chain (" + (caseChain != null) + "). Opening main case...");
            selectedPatient = downloadImportOpen(onDownload, mainCaseObj, true);
        }
    }

}
