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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import sellemex.types.CDecodedImage;
import sellemex.types.RawImage;
import sellemex.typesg.Annotation;
import sellemex.typesg.RxMatrix4d;
import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.awt.Component;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ListIterator;
import javax.swing.JOptionPane;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import ralradex.res.RxText;
import sellemex.model_3d_export.ProFaceImageWriter;
import sellemex.model_3d_export.StlFileWriter;
import sellemex.types.CCloudCase;
import sellemex.types.CImplant;
import sellemex.types.CSleeve;
import sellemex.types.Record;
import sellemex.types.RecordingsXML;
import sellemex.types.SurfaceModel;
import sellemex.typesg.Abutment;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.Implant;
import sellemex.typesg.ImplantAttrib;
import sellemex.typesg.Overlay;
import sellemex.typesg.SurfOverlayAttr;
import sellemex.typesg.View3d;
import sellemex.typesg.ViewAttrib;
import java.util.UUID;
import ralradex.types.RxProperties;
import sellemex.typesg.Sleeve;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import ralradex.stream.SerializableRmiInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import ralradex.types.RxSettings;
import sellemex.types.ToothMask;
import org.simpleframework.xml.stream.Format;
import ralradex.tools.RxTimeTools;
import sellemex.cloud.CImplantPOJO;
import sellemex.types.CCloudCaseBase;
import sellemex.types.CImageOp;
import sellemex.types.OrthoLauchXML;
import sellemex.typesg.ImageOperation;
import valroro.pmdicom.StorageMsgIn;

public class TransferTools {

    /**
     * Endings of the binary mesh side files that sit next to an exported model file. The name is
     * formed by appending them to the exported model name, e.g. "scan_1.stl" gives
     * "scan_1.stl_verts.bin", and import finds the files again by the same ending.
     */
    static final String CSO_ENDING_VERTICES = "_verts.bin";
    static final String CSO_ENDING_INDICES = "_inds.bin";
    static final String CSO_ENDING_NORMALS = "_normals.bin";
    static final String CSO_ENDING_VERTCOLORS = "_surfcolors.bin";
    static final String CSO_ENDING_TEXTUREFILE = "_texcoords.bin";

    /**
     * Per-attribute side files are named base name + this marker + attribute type + suffix, e.g.
     * type 7 of "scan_1.stl" gives "scan_1.stl_attr7.bin".
     */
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
        // Same as the patient-taking overload below, with no patient supplied.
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
        // The raw XML is passed to StorageMsgIn.checkXMLContent before XMLDecoder rebuilds objects
        // from it. The decoded root must be a CImageContent, or the cast below throws
        // ClassCastException, which this overload does not catch.
        StorageMsgIn.checkXMLContent(data);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
        XMLDecoder decoder = new XMLDecoder(
                new BufferedInputStream(inputStream));

        CImageContent content = (CImageContent) decoder.readObject();
        decoder.close();

        //initialize the map only once
        HashMap<CImageContent, Integer> opStepContentToImportedImageMap = new HashMap<>();
        HashMap<Integer, Integer> surfIdFixMap = new HashMap<>();
        // With no XML path and no input folder, side files cannot be resolved. IO scan path
        // attributes are not copied to the image, file-based overlay import returns nothing, and
        // sub images are created as placeholders instead of being read from DICOM files.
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
        // Holds the input image so that it can be returned as it came when the XML file is missing
        // or decoding fails.
        CImage finalCImage = image;

        try {
            File file = new File(pathName);

            String name = file.getName();

            // Derives the XML name from the given file: "Scan.DCM" becomes "Scan.xml", "scan"
            // becomes "scan.xml", and "scan.xml" stays. The ".dcm" test ignores case but the
            // ".xml" test does not, so "SCAN.XML" becomes "SCAN.XML.xml".
            if (name.toLowerCase().endsWith(".dcm")) {
                name = name.substring(0, name.lastIndexOf(".")) + ".xml";
            } else if (!name.endsWith(".xml")) {
                name += ".xml";
            }

            File xmlFile = new File(file.getParent() + FileTools.getFileSeparator() + name);
            // No XML beside the image means there is nothing to import, and the image is returned
            // unchanged.
            if (!xmlFile.exists()) {
                return finalCImage;
            }

            byte[] stream = FileTools.readAsBytes(xmlFile);
            StorageMsgIn.checkXMLContent(stream);
            ByteArrayInputStream inputStream = new ByteArrayInputStream(stream);
            XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(inputStream));

            CImageContent content = (CImageContent) decoder.readObject();
            decoder.close();

            // The trailing separator lets relative side-file names from the XML be appended
            // directly, e.g. folder "/in/" plus "scan.stl".
            String inputFolder = file.getParent() + FileTools.getFileSeparator();

            // Always false here, so the clean-up of existing surgery segments and operation steps
            // in the recursive import never runs for this entry point.
            boolean isExistingImage = false;

            //initialize the map only once
            HashMap<CImageContent, Integer> opStepContentToImportedImageMap = new HashMap<>();
            HashMap<Integer, Integer> surfIdFixMap = new HashMap<>();
            // The absolute XML path lets attribute import look for IO scan STL files named after
            // it.
            finalCImage = importCImageContentsRecursively(dicomImporter, proxy, finalCImage, isViewerImport, 
                    xmlFile.getAbsolutePath(), content,
                    inputFolder, cPatient, opStepContentToImportedImageMap, isExistingImage, addedBy, surfIdFixMap, isFromDicom);

        } catch (Exception e) {
            // Every failure, including decoding errors, is only logged; the caller gets back
            // whatever finalCImage holds at that point.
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
        // Filled by importCView3ds with original-to-inserted view IDs and read by
        // importCAnnotations. Views must therefore be imported before annotations, or annotations
        // would keep pointing at view IDs from the exported data.
        HashMap<Integer, Integer> origViewRefs = new HashMap<>();
        LinkedList<CView3d> newCViews = TransferTools.importCView3ds(proxy, content, updatedBy,
                isViewerImport, origViewRefs, image.getImageID());

        // When the image already exists, its active views are kept but flagged with status 3, and
        // the new views are appended with this image's ID; otherwise only the new views are set.
        LinkedList<CView3d> cviews = TransferTools.subtractExisting3DViews(image,
                image.getImageID(), isExistingImage, newCViews);

        image.set3DViews(cviews);

        LinkedList<CAnnotation> newCannos = TransferTools.importCAnnotations(content, updatedBy,
                origViewRefs);

        // Unlike the view step this runs without an existence flag: any active annotations already
        // on the image are flagged with status 3 and kept in front of the new ones.
        LinkedList<CAnnotation> cannos = TransferTools.subtractExistingCAnnotations(image, newCannos);
        image.setCAnnotations(cannos);

        // Attributes are replaced on the image before implants and overlays are imported; the XML
        // path is needed only for the IO scan STL lookup.
        importImageAttribs(content, image, inputFolder, xmlFilePath, updatedBy);

        importCImplants(proxy, image, content, inputFolder, updatedBy);

        LinkedList<CSurfaceOverlay> coverlays = new LinkedList<>();
        LinkedList<CSurfaceOverlay> oldCoverlays = image.getCSurfaceOverlays();
        LinkedList<CSurfaceOverlay> newCoverlays = null;
        // The file-based variant reads mesh files from the input folder, while the DICOM variant
        // looks up stored surface images by SOP instance UID. Both fill surfIdFixMap with
        // old-to-new overlay IDs.
        if (!isFromDicom)
            newCoverlays = importCSurfaceOverlays(proxy, image, content, inputFolder, updatedBy, oldCoverlays, surfIdFixMap);
        else
            newCoverlays = importCSurfaceOverlays(proxy, image, content, updatedBy, oldCoverlays, surfIdFixMap);

        // Old overlays are kept, flagged with status 3, only when new ones arrive. If nothing new
        // was imported, coverlays stays empty and the image's overlay list is replaced by that
        // empty list.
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

        // Writes the image, without pixel data or overlays, through the proxy. updateImage merges
        // the saved state back into this same object, so its result need not be reassigned here.
        updateImage(image, proxy, updatedBy);

        //now check, if it is a bone surgery
        if (!(image instanceof CBoneSegment) && image.getAttrib(CImage.AT_SEGMENT_TYPE) != null) {
            image = new CBoneSegment(image);
        }

        // Segments and images of type 12 or 8 go through the segment handling; of these, only
        // segments and type 12 images recurse into their grouped contents.
        if (image instanceof CBoneSegment || image.getImageType() == 12
                || image.getImageType() == 8) {
            // Segment type 1 marks the root; only a root imported over an existing image triggers
            // the clean-up of earlier surgery data.
            if (image.getIntAttrib(CImage.AT_SEGMENT_TYPE) == 1
                    && image instanceof CBoneSegment) {
                ((CBoneSegment) image).setRootSegment();

                if (isExistingImage) { //clean up existing operation steps
                    boolean subSegmentsAltered = false;

                    // Compares the pipe-joined, lower-cased DICOM UID chains of the stored tree
                    // and of the incoming content, e.g. "abc|def" against "abc|xyz". Any
                    // difference, or an empty chain on either side, means the sub segments
                    // changed, and the stored surgery branches are deleted.
                    String localSegments = concatSurgerySegmentIDsRecursively(image, proxy);
                    String incomingSegments = concatSurgerySegmentIDsRecursively(content);
                    if (localSegments == null || localSegments.isEmpty() ||
                            incomingSegments == null || incomingSegments.isEmpty())
                        subSegmentsAltered = true;
                    if (localSegments != null && incomingSegments != null)
                        subSegmentsAltered |= !localSegments.contentEquals(incomingSegments);

                    if (subSegmentsAltered)
                        seekAndDestroyCurrentSurgerySegmentation(image, proxy); //delete existing surgery

                    // Operation steps are deleted on every existing-root import, whether or not
                    // the segments changed, and importGroupedContents then inserts them again from
                    // the content.
                    SurgeryOperators.deleteAllOperationSteps(image, proxy, cPatient);
                }
            }

            if (image instanceof CBoneSegment || image.getImageType() == 12) {
                // Imports sub images and operation steps. Each child recursion shares the two
                // maps, so IDs assigned at one level are visible at the next.
                importGroupedContents(dicomImporter, proxy, image, isViewerImport, content, inputFolder, cPatient, opStepContentToImportedImageMap,
                        surfIdFixMap, updatedBy, isFromDicom);

                // Saves the groups that importGroupedContents added to the image.
                image = updateImage(image, proxy, updatedBy);
            }
        }

        // For images that need implant conversion, the stored image is reloaded and merged back so
        // the returned object reflects the stored state. A failure here only logs and keeps the
        // in-memory state.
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

        // Splits the content's group elements into sub images (types 2 and 4), operation steps
        // (type 3) and annotation links (types 6 and 7).
        initializeContentGroupElements(content, subImageContents, subOpStepContents, subAnnotationsInXml);
        if (subImageContents != null && !subImageContents.isEmpty()) {
            // Keyed by the group ID written at export, so every element sharing that ID lands in
            // the same new CImageGroup.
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

                    // The child is always imported as new (isExistingImage false), with its own
                    // sub folder as the input folder.
                    importCImageContentsRecursively(dicomImporter, proxy, subCImage, isViewerImport, null, subContent, subInputFolder,
                            cPatient, opStepContentToImportedImageMap, false, updatedBy, surfIdFixMap, isFromDicom);

                    // Links the child into the owner's group of the element's type and collects it
                    // for the annotation relinking below.
                    setupNewGroupsforImage(image, subCImage, groupElem, caseSubImages);
                } catch (Exception ex) {
                    // A failing sub image is logged and skipped; the remaining siblings are still
                    // imported.
                    RxLogWriter.LOG.catching(ex);
                }
            }
            // Runs once all siblings are imported, when surfIdFixMap holds every new overlay ID;
            // only the owner and this level's sub images are checked.
            updateAnnotationReferences(proxy, updatedBy, 
                    image, caseSubImages, surfIdFixMap);
        } else {
            if (image instanceof CBoneSegment) {
            }
        }

        //if there are operation steps left, import them
        HashMap<CImageContent, CImage> contentToInsertedFinalCImageMap = new HashMap<>();
        HashMap<CImageContent, CImage> contentToInsertedIntermedCImageMap = new HashMap<>();

        // Operation steps are imported only under a bone segment and are ignored elsewhere.
        if (subOpStepContents != null && !subOpStepContents.isEmpty()
                && image instanceof CBoneSegment) {
            for (ContentGroupElement groupElem : subOpStepContents) {
                // elements at group position 0 are skipped
                if (groupElem.getGroupPosition() == 0) {
                    // Position 0 is the owning image's own slot, as createNewImageGroupForImage
                    // forces, so steps start at position 1.
                    continue;
                }

                CImageContent subContent = groupElem.getImage();

                //create a dummy CImage with a temporary image info to be imported to the database first
                byte[] arr = new byte[1];
                arr[0] = 0;

                ImageInfo imInfo = new ImageInfo();
                imInfo.setImageType(CImage.TYPE_CBCT);
                imInfo.setImageSubType(CImage.IST_TISSUE_SEGMENT);
                imInfo.setImageFormat("dcm");
                imInfo.setPatientID(cPatient.getPersonID());

                CImage opStepCimage = new CImage(imInfo, arr);

                try {
                    opStepCimage = ImageTools.insertImage(proxy, cPatient, null, 
                            opStepCimage, opStepCimage.getArrImage(), 0, false, false);

                    // Records the step so that later sub image elements referencing the same
                    // content are linked rather than imported again.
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
        // Starts empty; when there are several attributes of type 3, the value of the last one
        // wins.
        String segmentDicomUIDs = "";

        LinkedList<ImageAttrib> imAttribs = content.getImageAttribs();
        for (ImageAttrib imAttrib : imAttribs) {
            if (imAttrib.getAttribType() == 3) {
                segmentDicomUIDs = imAttrib.getStringValue();
            }
        }

        if (segmentDicomUIDs != null && !segmentDicomUIDs.isEmpty()) {
            // Trimmed and lower-cased so that " ABC" in the XML and "abc" in the database compare
            // equal.
            segmentDicomUIDs = segmentDicomUIDs.trim().toLowerCase();
        }

        // A missing UID becomes "no_id-" plus eight random bytes, so two segments without UIDs
        // almost never produce equal chains and are treated as changed.
        if (segmentDicomUIDs == null || segmentDicomUIDs.isEmpty()) {
            byte[] array = new byte[8];
            new Random().nextBytes(array);
            segmentDicomUIDs = "no_id-" + new String(array, Charset.forName("UTF-8"));
        }

        // Recurses depth-first through group types 2 and 4 in element order; e.g. root "a" with
        // children "b" (which has child "c") and "d" gives "a|b|c|d".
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
        // Database-side twin of the content version. Both must build the chain the same way,
        // including trim and lower case, or the comparison in the import always reports a change.
        String segmentDicomUIDs = cimSegment.getStringAttrib(CImage.AT_IMAGE_INSTANCE_UID);
        if (segmentDicomUIDs != null && !segmentDicomUIDs.isEmpty()) {
            segmentDicomUIDs = segmentDicomUIDs.trim().toLowerCase();
        }

        if (segmentDicomUIDs == null || segmentDicomUIDs.isEmpty()) {
            byte[] array = new byte[8];
            new Random().nextBytes(array);
            segmentDicomUIDs = "no_id-" + new String(array, Charset.forName("UTF-8"));
        }

        // Only the first surgery group (type 2) is followed, and within it only active elements
        // (status 1) at positions above 0 that are not the segment itself.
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
                                imInfo.setImageSubType(CImage.IST_TISSUE_SEGMENT);

                                try {
                                    // Children are loaded one at a time from the database. A
                                    // failed load is logged and its branch is left out of the
                                    // chain, which then differs from the incoming one.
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
        rootSegment.getStringAttrib(CImage.AT_IMAGE_INSTANCE_UID);

        // Walks every surgery group (type 2), not only the first, and deletes each active child
        // branch found at a position above 0.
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
                                        String segmentName = cimage.getStringAttrib(CImage.AT_SEGMENT_NAME);
                                        int segmentType = cimage.getIntAttrib(CImage.AT_SEGMENT_TYPE);
                                        RxLogWriter.LOG.info("Removing old surgery segment branch " + segmentType + ": " + segmentName);
                                        // SurgeryOperators.deleteSegmentsRecursively removes the
                                        // child together with its own sub segments; a failure is
                                        // logged and the loop moves on to the next element.
                                        SurgeryOperators.deleteSegmentsRecursively(cimage, imagingProxy);
                                    } catch (Exception ex) {
                                        RxLogWriter.LOG.catching(ex);
                                    }
                                }
                            }
                        }
                    }

                    // The group is marked deleted once its elements have been handled, even if
                    // some deletions above failed.
                    surgeryGroup.setDeleted();
                }
            }
        }
    }


    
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
        // Unlike the chain builders above, this match is trimmed but case-sensitive, so "ABC" does
        // not find "abc".
        String segmentDicomUIDs = cimSegment.getStringAttrib(CImage.AT_IMAGE_INSTANCE_UID);
        if (segmentDicomUIDs != null) {
            // Return the CImage object for the requested DICOM UID found at this level.
            segmentDicomUIDs = segmentDicomUIDs.trim();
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
                            imInfo.setImageSubType(CImage.IST_TISSUE_SEGMENT);
                            try {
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
        // The content's matrix objects are reused and detached from their old image by setting
        // image ID 0; null entries are dropped.
        LinkedList<CRxMatrix4d> crxMatrices = new LinkedList<>();
        LinkedList<RxMatrix4d> rxMatrices = content.getRxMatrices();
        if (rxMatrices != null && !rxMatrices.isEmpty()) {
            for (RxMatrix4d mat : content.getRxMatrices()) {
                if (mat != null) {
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
        // Stays 0 when no user is given, and that 0 is sent as the updating person.
        int personId = 0;
        // Sends a copy stripped of image data and overlays, so the update neither uploads pixels
        // nor carries overlays, which the import persists separately through
        // upsertCSurfaceOverlay.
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
            savedImage = imagingProxy.updateImage(personId, savedImage);
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        }
        // Put the surfaces back into the returned CImage.
        savedImage.setCSurfaceOverlays(surfaceOverlays);
        // The saved state, with the original overlay list put back, is merged into the caller's
        // object, and that same object is returned.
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
        // Elements whose image or annotation is null are skipped. Type 5 elements are not
        // collected here, since relinkItermediateMappings reads them straight from each final
        // step's content.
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
        // A sub folder holding a .dcm file yields a real segment image. Otherwise a placeholder is
        // built from the content's image info, or from a CBCT default when that info is missing.
        String subInputFolder = null;
        LinkedList<String> dcmFilesInFolder = null;
        if (inputFolder != null) {
            // The sub folder is the parent folder plus the content's sub data path, e.g. "/in/" +
            // "subgroup1_0" + separator.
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
            // The decoded image takes the current patient and the tissue segment subtype before
            // being wrapped as a segment.
            subCImage.getImageInfo().setPatientID(cPatient.getPersonID());
            subCImage.setRawImage(rawImage);
            subCImage.getImageInfo().setImageSubType(CImage.IST_TISSUE_SEGMENT);
            subCImage = new CBoneSegment(subCImage);
        }
        else {
            // There is no referenced imaging file to import for this content. Create a plain image and import it.
            ImageInfo subImageInfo = subContent.getImageInfo();
            if (subImageInfo != null) {
                byte[] arr = new byte[]{0};
                // Resetting the ID makes the insert create a new row; subtype 0 is filled in as a
                // CBCT tissue segment in dcm format.
                subImageInfo.setImageID(0);
                if (subImageInfo.getImageSubType() == 0) {
                    subImageInfo.setImageType(CImage.TYPE_CBCT);
                    subImageInfo.setImageFormat("dcm");
                    subImageInfo.setImageSubType(CImage.IST_TISSUE_SEGMENT);
                }
                subCImage = new CImage(subImageInfo, arr);
                // Subtypes 150, 152 and 0 are handled as bone segments; other subtypes stay plain
                // images.
                if (subImageInfo.getImageSubType() == 150
                        || subImageInfo.getImageSubType() == 152
                        || subImageInfo.getImageSubType() == 0) {
                    subCImage = new CBoneSegment(subCImage);
                }
            }
            else {
                byte[] arr = new byte[]{0};
                ImageInfo imInfo = new ImageInfo();
                imInfo.setImageType(CImage.TYPE_CBCT);
                imInfo.setImageFormat("dcm");
                imInfo.setPatientID(cPatient.getPersonID());
                subCImage = new CImage(imInfo, arr);
                subCImage = new CBoneSegment(subCImage);
                subCImage.getImageInfo().setImageSubType(CImage.IST_TISSUE_SEGMENT);
            }
            // Placeholder images drop their image data, and segments get a 1×1×1 zero volume so
            // they still own a raw image.
            subCImage.resetImageData();
            if (subCImage instanceof CBoneSegment) {
                short[][] data_s = new short[1][1];
                for (short[] row : data_s) {
                    Arrays.fill(row, (short) 0);
                }
                ((CBoneSegment)subCImage).generateRawImage(1, 1, 1, data_s);
            }
        }
        // Insert the sub CImage into the DB and relink the attributes of the content to it.
        boolean returnData = false;
        // Kept aside because insertImage is called with returnData false, so the saved copy may
        // come back without pixels; they are restored below if the merge lost the raw image.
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
        // Attributes of type 1 are removed from the content list and not copied. Every other
        // attribute is re-keyed to the new image with attribute ID 0 and appended to the image's
        // attributes.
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
        // Only this content's own overlays are changed; deeper levels are handled when the
        // recursion reaches them.
        LinkedList<SurfaceOverlay> subSurfaceOverlays = subContent.getCSurfaceOverlays();
        if (subSurfaceOverlays != null && !subSurfaceOverlays.isEmpty()) {
            if (surfIdFixMap != null && !surfIdFixMap.isEmpty()) {
                for (SurfaceOverlay surf : subSurfaceOverlays) {
                    int parentId = surf.getParentID();
                    // Overlays with parent 0 have no parent and are left alone; otherwise the
                    // parent is swapped, e.g. parent 17 becomes 342 when the map holds 17→342.
                    if (parentId > 0) {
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
        // Only root-type steps are classified: an operation step type of 1 goes to the final map,
        // any other value to the intermediate map, and a missing attribute to neither.
        if (opStepSegment.getIntAttrib(CImage.AT_SEGMENT_TYPE) == 1) {
            ImageAttrib imAttr = opStepSegment.getAttrib(CImage.AT_SURGERY_OPERATION_STEP_TYPE);
            if (imAttr != null) {
                // Save map entry from CImageContent subContent -> imported CImage object, so that final steps
                // can later be relinked to the inserted intermediate steps.
                if (imAttr.getIntValue() == 1) {
                    // The maps store the plain inserted image, not the segment wrapper, keyed by
                    // the step's XML content.
                    contentToInsertedFinalCImageMap.put(subContent, opStepCimage);
                }
                else {
                    contentToInsertedIntermedCImageMap.put(subContent, opStepCimage);
                }
            }
        }
        // Every step gets its own two-element group owned by the parent, first the parent and then
        // the step, under the group type and name from the XML.
        CImageGroup opStepGroup = new CImageGroup(groupElem.getGroupType(), groupElem.getGroupName());
        opStepGroup.addNewGroupElement(image.getImageID());
        opStepGroup.addNewGroupElement(opStepSegment.getImageID());
        image.addOwnedImageGroup(opStepGroup);
    }

    public static void relinkItermediateMappings(IImagingProxy proxy, CUser user, 
            HashMap<CImageContent, CImage> contentToInsertedFinalCImageMap, 
            HashMap<CImageContent, CImage> contentToInsertedIntermedCImageMap) {
        // For each final step, every type 5 element in its XML content names an intermediate step
        // content. If that content was inserted, a new type 5 group [final, intermediate] is added
        // to the final image and written at once.
        if (contentToInsertedFinalCImageMap != null && !contentToInsertedFinalCImageMap.isEmpty()) {
            // Loop through all inserted final steps and link them to their inserted intermediate steps.
            for (CImageContent finalContent : contentToInsertedFinalCImageMap.keySet()) {
                CImage insertedFinalCImage = contentToInsertedFinalCImageMap.get(finalContent);
                LinkedList<ContentGroupElement> intermedToFinalContentsGroups = finalContent.getGroupElements();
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
                                // userId is 0 without a user. The returned image replaces the
                                // local one, so the next group for the same final step is added to
                                // the saved state.
                                int userId = (user != null) ? user.getPersonID() : 0; 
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
            // Collects the annotations of this segment and of all its descendants; each XML link
            // element is matched against all of them.
            ArrayList<CAnnotation> allSubAnnotations = ((CBoneSegment)image).getCAnnotationsRecursively(false);
            HashMap<Integer,CImageGroup> measGroupMap = new HashMap<>();
            for (ContentGroupElement groupElem : subAnnotationsInXml) {
                int groupId = groupElem.getGroupId();
                CImageGroup currentGroup = null;
                // One group per export group ID, created with the owner image as its first
                // element.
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
                // Matching uses annotation type and subtype only: if two descendant annotations
                // share type 5 and subtype 0, an XML link of that kind adds elements for both.
                for (CAnnotation subCanno : allSubAnnotations) {
                    if (subAnnoInXml.getAnnotationType() == subCanno.getAnnotation().getAnnotationType() &&
                        subAnnoInXml.getAnnotationSubType() == subCanno.getAnnotation().getAnnotationSubType()) {
                        ImageGroupElem imGroupElement = currentGroup.addNewGroupElement(image.getImageID());
                        imGroupElement.setAnnotationID(subCanno.getAnnotationID());
                        // The group becomes owned by the image only once at least one match is
                        // found.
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
        if (groupOfCurrentSegment == null) {
            String name = groupElem.getGroupName();
            groupOfCurrentSegment = TransferTools.createNewImageGroupForImage(image, groupElem.getGroupType(), name);
        }
        groupOfCurrentSegment.addNewGroupElement(subCImage.getImageID());
        // The in-memory parent-child link is added only when both sides are segments.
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
        // Tracks whether any top-level annotation changed, so the image is written back only when
        // needed.
        boolean cannoReferencesUpdated = false;
        // Now check if the top level Annotations need parent surfaces relinking and relink them if need be.
        LinkedList<CAnnotation> cannos = image.getCAnnotations();
        for (CAnnotation canno : cannos) {
            // updateSurfaceReferences sits on the left of || so it runs for every annotation;
            // swapping the operands would stop relinking after the first change.
            cannoReferencesUpdated = canno.updateSurfaceReferences(surfIdFixMap) || cannoReferencesUpdated;
        }
        if (cannoReferencesUpdated) {
            image = updateImage(image, proxy, updatedBy);
        }
        // Also relink the Annotations of the top level sub images.
        if (!caseSubImages.isEmpty()) {
            for (CImage modelCImage : caseSubImages) {
                boolean updated = false;
                LinkedList<CAnnotation> subImageCannos = modelCImage.getCAnnotations();
                for (CAnnotation canno : subImageCannos) {
                    updated = canno.updateSurfaceReferences(surfIdFixMap) || updated;
                }
                if (updated) {
                    modelCImage = updateImage(modelCImage, proxy, updatedBy);
                }
            }
        }
    }
    
    public static boolean checkAndUpdatePathOfIOScanImageAttrib(String xmlFilePath, ImageAttrib attrib, int attribType) {
        // IO scan path attribute types 1400, 1420, 1440, 1460 and 1480 map to STL suffixes _1 to
        // _5. Any other type returns true, meaning the attribute is kept as it is.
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
        // Exports with file-based overlays (isFromDicom false).
        return exportCImageValues(exportCase, false);
    }
    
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
        // Image groups are exported when surgery export is enabled, and always for type 12 images.
        boolean exportImageGroup = enableSurgeryExport;
        if (image.getImageType() == 12) {
            // Images of this type always export their image groups.
            exportImageGroup = true;
        }
        File xmlFile = null;
        File file = (exportCase.getPathName() != null) ? new File(exportCase.getPathName()) : null;
        String name = (file != null) ? file.getName() : null;
        String folderPath = null;
        String fileName = null;
        Object content = null;
        try {
            // Resolves the XML target. A directory gets "view.xml" inside it; "x.dcm" gets "x.xml"
            // beside it; a name ending in "_" gets "view.xml" appended ("case_" becomes
            // "case_view.xml"); any other non-XML name gets ".xml" appended; an ".xml" name is
            // used as is.
            if (file != null) {
                if (file.isDirectory()) {
                    folderPath = file.getAbsolutePath();
                    xmlFile = new File(folderPath + FileTools.getFileSeparator() + "view.xml");
                }
                else {
                    if (name.toLowerCase().endsWith(".dcm")) {
                        name = name.substring(0, name.lastIndexOf(".")) + ".xml";
                        xmlFile = new File(file.getParent() + FileTools.getFileSeparator() + name);
                    }
                    else if (!name.toLowerCase().endsWith(".xml")) {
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
                    // fileName is the XML name without extension and serves as the base for side
                    // files; in the directory case it stays null.
                    folderPath = xmlFile.getParent();
                    String xmlName = xmlFile.getName();
                    fileName = xmlName.substring(0, xmlName.lastIndexOf("."));
                }
            }
            if (exportImageGroup) {
                // Group export always includes IO scans, whatever the caller set.
                exportCase.setIncludeIOScans(true);
                // "subgroup1" is the root of the sub-folder names: its children go to
                // "subgroup1_0", "subgroup1_1", their children to "subgroup1_0_0", and so on.
                content = exportCImageContentsRecursively(true, exportCase, image, folderPath, fileName, "subgroup1", isFromDicom);
            }
            else {
                content = exportDataToContent(exportCase, image, folderPath, fileName, true, isFromDicom);
            }
            // The XML is written for classic exports and for cloud eLink exports; other cloud
            // exports leave their result in the export case.
            if (!exportCase.isCloudCase() || exportCase.isCloudElink()) {
                success = writeContentToFile(xmlFile, content);
            }
        } catch (Exception ioe) {
            RxLogWriter.LOG.catching(ioe);
            success = false;
        }
        return success;
    }
	/**
	 * Exports the contents of an image and its child images recursively.
	 *
	 * @param isFirstLevel whether this is the top level of the recursion
	 * @param exportCase the export case
	 * @param parentCImage the image to export
	 * @param folderPath the target folder path
	 * @param fileNameBase the base of the exported file names
	 * @param subDataPathExtension the sub data path extension of this level
	 * @param isFromDicom whether the export originates from DICOM
	 * @return the exported image content
	 */
	private static CImageContent exportCImageContentsRecursively(boolean isFirstLevel, ExportCase exportCase, CImage parentCImage, String folderPath, String fileNameBase, String subDataPathExtension, boolean isFromDicom)
	{
		// Convert to Bone-segments if applicable
		if (!(parentCImage instanceof CBoneSegment)){
			ImageAttrib segmentTypeAttr = parentCImage.getAttrib(CImage.AT_SEGMENT_TYPE);
			if (segmentTypeAttr != null) {
				parentCImage = new CBoneSegment(parentCImage);
			}
		}

		CImageContent imageContent = null;
		CImageContent cloudContent = null;
		// For cloud exports, the top level fills the case's existing cloud content and each lower
		// level gets a fresh CloudContent3D.
		if (exportCase.isCloudCase()) {
			if (isFirstLevel) {
				cloudContent = exportCase.getXmlContent();
			}
			else {
				cloudContent = new CloudContent3D();
			}
		}

		LinkedList<CImageContent> subElements = new LinkedList<CImageContent>();
		// Collect child images: segment children or members of the child group
		ArrayList<CImage> groupChildMembers = new ArrayList<CImage>();
		// Children are the segment's child segments when it has any. Otherwise they are the
		// members of the first type 4 group for type 12 images (loadBinaryData false), or of the
		// first type 2 group (loadBinaryData true).
		if (parentCImage instanceof CBoneSegment && ((CBoneSegment)parentCImage).hasSegmentChilds()) {
			for (CBoneSegment segment : ((CBoneSegment)parentCImage).getChildSegments(true)) {
				groupChildMembers.add(segment);
			}
		}
		else {
			if (parentCImage.getImageType() == 12) {
				// LOAD model analyzer group elements
				groupChildMembers = loadChildGroup(parentCImage, 4, false, exportCase.getImagingProxy());
			}
			else {
				groupChildMembers = loadChildGroup(parentCImage, 2, true, exportCase.getImagingProxy());
			}
		}
		if (!groupChildMembers.isEmpty())
		{
			int childNum = 0;
			for (CImage childCImage : groupChildMembers)
			{
				// Each child gets a numbered sub folder below this level's folder, e.g. "/out/" +
				// "subgroup1_2" for the third child, created if missing.
				String childSubDataPathExtension =  subDataPathExtension + "_" + childNum;

				// Check/create folder
				String subDataFolderPath = folderPath;
				if (!subDataFolderPath.endsWith(FileTools.getFileSeparator())) {
					subDataFolderPath += FileTools.getFileSeparator();
				}
				subDataFolderPath += childSubDataPathExtension + FileTools.getFileSeparator();
				File subDataFolder = new File(subDataFolderPath);
				if (!subDataFolder.exists()) {
					subDataFolder.mkdirs();
				}

				// Children are exported first, so their contents exist when this level builds its
				// group elements and matches operation steps against them.
				CImageContent subElement = exportCImageContentsRecursively(false, exportCase, childCImage, subDataFolderPath, fileNameBase, childSubDataPathExtension, isFromDicom);
				subElements.add(subElement);
				childNum ++;
			}
		}
		try {

			// Export decoded segment-image of leaf segments below the first level
			if (parentCImage instanceof CBoneSegment) {
				CBoneSegment parentSegment = (CBoneSegment)parentCImage;
				// Only leaf segments below the top level write their volume, as fileNameBase +
				// ".dcm" inside their own sub folder; a failure is logged and the export goes on.
				if (!isFirstLevel && !parentSegment.hasSegmentChilds()) {
					try
					{
						RxLogWriter.LOG.debug("Exporting segment: " + parentSegment.getName());
						CDecodedImage cdi = new CDecodedImage(parentSegment);
						String dcmFileFullPath = folderPath;
						if (!dcmFileFullPath.endsWith(FileTools.getFileSeparator())) {
							dcmFileFullPath += FileTools.getFileSeparator();
						}
						dcmFileFullPath += fileNameBase + ".dcm";
						exportCase.getImagingServices3D().exportDcmImageToFile(false, false, exportCase, 0, true, null, dcmFileFullPath, cdi);
					} catch (Exception e) {
						RxLogWriter.LOG.catching(e);
					}
				}
			}

			// Use mesh orientation instead of surface coords list
			// ATTENTION: Do this only after exporting the decoded segment image file 
			if ((parentCImage instanceof CBoneSegment && !((CBoneSegment)parentCImage).isRootSegment())
					|| parentCImage.getImageType() == 8)
			{
				// The flag is set on the shared export case and is not reset here, so it stays on
				// for every later level exported with this case. Clearing the export coordinates
				// means no extra fitted STL is written for these overlays.
				exportCase.setIncludeMeshOrientationAsMatrix(true);
				for (CSurfaceOverlay surf : parentCImage.getActiveCSurfaceOverlays()) {
					surf.setExportCoords(null);
				}
			}

			// exportDataToContent reads the cloud content from the case, so it is placed there
			// first; for cloud exports the filled cloud content becomes this level's result.
			exportCase.setXmlContent(cloudContent); // may be null in case of classic export case		
			imageContent = TransferTools.exportDataToContent(exportCase, parentCImage, folderPath, fileNameBase, true, isFromDicom);
			if (cloudContent != null) {
				imageContent = exportCase.getXmlContent();
			}

			// Add image information for sub-level contents
			if (!isFirstLevel) {
				// Sub-level contents carry a copy of the image info with patient and history IDs
				// zeroed, which getSubImage reuses on import to build placeholders.
				ImageInfo imgInfo = new ImageInfo(parentCImage.getImageInfo());
				imgInfo.setPatientID(0);
				imgInfo.setHistoryID(0);
				imageContent.setImageInfo(imgInfo);
			}


			// Group ID 1 is the child-image group, and each active operation step group and
			// measurement group below takes the next ID. Positions count from 1 across both child
			// loops.
			int groupIdInExport = 1;
			int groupPosition = 1;
			// Push group elements
			if (parentCImage instanceof CBoneSegment) {
				// Uses the name of the owned surgery group, or "surgery" when there is none.
				CImageGroup surgeryGroupOwned = parentCImage.getFirstImageGroupByType(2);								
				String surgeryGroupName = (surgeryGroupOwned != null) ? surgeryGroupOwned.getGroup().getGroupName() : "surgery";
				for (CImageContent subImageContent : subElements) {
					ContentGroupElement elem = new ContentGroupElement(groupIdInExport, surgeryGroupName, 2, groupPosition, subImageContent, null);
					imageContent.pushGroupElement(elem);
					groupPosition++;
				}
			}
			if (parentCImage.getImageType() == 12) {
				CImageGroup surgeryGroupOwned = parentCImage.getFirstImageGroupByType(4);								
				String surgeryGroupName = (surgeryGroupOwned != null) ? surgeryGroupOwned.getGroup().getGroupName() : "modelanalyzer";
				for (CImageContent subImageContent : subElements) {
					ContentGroupElement elem = new ContentGroupElement(groupIdInExport, surgeryGroupName, 4, groupPosition, subImageContent, null);
					imageContent.pushGroupElement(elem);
					groupPosition++;
				}
			}
			if (parentCImage instanceof CBoneSegment) {
				CBoneSegment parentSegment = (CBoneSegment)parentCImage;

				// Operation step groups (type 3) are exported only when active (status 1), each
				// under a new export group ID, keeping each element's stored position.
				LinkedList<CImageGroup> opStepGroupsOwned = parentSegment.getImageGroupsByType(3);
				HashMap<CImageGroup, Integer> intermedToFinalMap = new HashMap<CImageGroup, Integer>();
				if (opStepGroupsOwned != null && !opStepGroupsOwned.isEmpty()) {
					for (CImageGroup opStepGroup : opStepGroupsOwned) {
						if (opStepGroup != null && opStepGroup.getGroup().getStatus() == 1) {

							groupIdInExport ++;
							LinkedList<ImageGroupElem> opStepElements = opStepGroup.getGroupElements();
							for (ImageGroupElem elem : opStepElements) {
								groupPosition = elem.getGroupPosition();
								if (elem.getGroupPosition() != 0) // --> belongs to 'operation_steps'
								{
									// The step image is loaded by ID; an image that is no longer
									// found is logged as probably deleted and skipped.
									int counterpartSubsegmentId = elem.getImageID();
									if (counterpartSubsegmentId > 0)
									{
										// Load the counterpart subsegment
										RxLogWriter.LOG.debug("Exporting counterpartSubsegmentId was found: " + counterpartSubsegmentId);
										ImageInfo imInfo = new ImageInfo();
										imInfo.setImageID(counterpartSubsegmentId);
										try {
											CImage subSegmentCounterpartCim = exportCase.getImagingProxy().getCImage(imInfo, false, false);
											if (subSegmentCounterpartCim != null)
											{
												// Find intermediate operation step and final image

												// If working in repositioner mode for surgeon's segment - look for additional opsteps
												if (isFirstLevel) {
													// At the top level, a final step (operation step
													// type 1) has its type 5 groups recorded for the
													// second pass below, each mapped to the member that
													// is not the step itself, i.e. its intermediate
													// step.
													ImageAttrib imAttr = subSegmentCounterpartCim.getAttrib(CImage.AT_SURGERY_OPERATION_STEP_TYPE);
													if (imAttr != null && imAttr.getIntValue() == 1) {
														LinkedList<CImageGroup> opStepIntermedGroupsOwned = subSegmentCounterpartCim.getImageGroupsByType(5);
														if (opStepIntermedGroupsOwned != null && !opStepIntermedGroupsOwned.isEmpty()) {
															for (CImageGroup opStepIntermedGroup : opStepIntermedGroupsOwned) {
																// Extract to place intermediate op-step before owned op-step in content xml
																LinkedList<ImageGroupElem> intermedElements = opStepIntermedGroup.getGroupElements();
																for (ImageGroupElem intermedElem : intermedElements) {
																	if (intermedElem.getImageID() != counterpartSubsegmentId) {
																		intermedToFinalMap.put(opStepIntermedGroup, intermedElem.getImageID());
																	}
																}
															}
														}
													}
												}

												// Create a new export case for this subsegment
												ExportCase subExportCase = new ExportCase(exportCase.getImagingProxy());

												// Each step is exported through its own cloud sub
												// case with annotations, mesh orientation and
												// surgery export switched on; its files are named
												// with the base plus "_opstep".
												subExportCase.setCloudCase(true);
												subExportCase.setIncludeAnnotations(true);
												subExportCase.setIncludeMeshOrientationAsMatrix(true);
												subExportCase.setEnableSurgeryCaseExport(true);
												CloudContent3D subCloudContent3D = new CloudContent3D();
												subCloudContent3D.setPatient(exportCase.getCpatient().getPerson());
												subExportCase.setXmlContent(subCloudContent3D);

												// Add counterpart subsegment's all op-step image groups as separate xml-groups
												CImageContent exportedOpStep = exportDataToContent(subExportCase, subSegmentCounterpartCim, folderPath, fileNameBase + "_opstep", false, isFromDicom);

												new CBoneSegment(subSegmentCounterpartCim);
	
												// Create group for orig-segment if any group is holding it's original image
												for (CImageGroup subGroup : subSegmentCounterpartCim.getActiveImageGroupsOwned()) {
													if (subGroup.getGroupType() == 2) {
														for (int subImId : subGroup.getSubImageIds())
														{
															for (CImageContent subImageContent : subElements) {

																// Find op-step-group entry by iterating through results - and adding group to it..
																LinkedList<ContentGroupElement> subContentsGroup = subImageContent.getGroupElements();
																for (ContentGroupElement group : subContentsGroup) {
																	if (group.getGroupType() == 3)
																	{
																		CImageContent opStepImage = group.getImage();
																		if (opStepImage.fetchImageIdInExport() == subImId) {
																			ContentGroupElement opStepSubElem = new ContentGroupElement(subGroup.getGroupId(), subGroup.getGroup().getGroupName(), 2, 1, opStepImage, null);
																			exportedOpStep.pushGroupElement(opStepSubElem);
																		}
																	}
																}
															}
														}
													}
												}

												// The step is pushed with the group's export ID and
												// the element's stored position.
												ContentGroupElement groupElem = new ContentGroupElement(groupIdInExport, opStepGroup.getGroup().getGroupName(), 3, groupPosition, exportedOpStep, null);
												imageContent.pushGroupElement(groupElem);
											}
											else {
												RxLogWriter.LOG.info("Could not find operation step image - propably already deleted: " + imInfo.getImageID());
											}
										} catch (Exception e) {
											RxLogWriter.LOG.catching(e);
										}
									}
								}
							}
						}
					}

					// After pushing first-level-op-step-intermediates parent op-steps, add intermediate parent properly to operation-steps for surgeon's segments:
					if (isFirstLevel) {
						// Second pass: for each recorded type 5 group, the pushed content of the
						// intermediate step is found and added as a type 5 element at position 1
						// to the content whose export image ID equals the group's master image ID.
						// The labelled continue stops after the first insert.
						nextFinalOpStepGroup:
						for (CImageGroup finalOpStepGroup : intermedToFinalMap.keySet()) {

							// iterate through content-root-elems to find segment's operation step:
							int intermedOpStepImageId = intermedToFinalMap.get(finalOpStepGroup);
							
							for (ContentGroupElement opStepGroupElem : imageContent.getGroupElements())
							{
								if (opStepGroupElem.getImage().fetchImageIdInExport() == intermedOpStepImageId)
								{
									// Create op-intermediate-to-final stack's first-level-intermediate CImageContent-group-element
									int groupPos = 1;
									ContentGroupElement intermedSubElem = new ContentGroupElement(finalOpStepGroup.getGroupId(), finalOpStepGroup.getGroup().getGroupName(), 5, groupPos, opStepGroupElem.getImage(), null);
									int finalOpStepImageId = finalOpStepGroup.getMasterImageId();

									// Insert into the final op-step's group
									for (ContentGroupElement opStepGroupElem2 : imageContent.getGroupElements())
									{
										if (opStepGroupElem2.getImage().fetchImageIdInExport() == finalOpStepImageId)
										{
											opStepGroupElem2.getImage().pushGroupElement(intermedSubElem);
											continue nextFinalOpStepGroup; // accomplished - shift to next parent op-step
										}
									}
								}
							}
						}
					}    			
				}
			}

			// Measurement link groups are read as type 6 for type 12 images and type 7 otherwise;
			// both are written out as type 7.
			LinkedList<CImageGroup> measurementGroupsOwned = new LinkedList<CImageGroup>(); 

			if (parentCImage.getImageType() == 12) {
				measurementGroupsOwned = parentCImage.getImageGroupsByType(6);			
			}
			else {
				measurementGroupsOwned = parentCImage.getImageGroupsByType(7);			
			}

			// Annotations of this level and of all exported children, with the IDs written by
			// exportAnnotationsAndChildAnnos.
			LinkedList<Annotation> allSubAnnotations = imageContent.listAnnotationsRecursively();

			for (CImageGroup measGroup : measurementGroupsOwned) {
				if (measGroup != null && measGroup.getGroup().getStatus() == 1) {

					groupIdInExport ++;
					LinkedList<ImageGroupElem> measElements = measGroup.getGroupElements();
					for (ImageGroupElem elem : measElements) {
						groupPosition = elem.getGroupPosition();
						for (Annotation anno : allSubAnnotations) {
							// Exported annotation IDs are negated copies of the stored ones, so
							// the element's positive ID is compared to the absolute value, e.g.
							// stored 12 matches exported -12.
							if (elem.getAnnotationID() > 0 && elem.getAnnotationID() == Math.abs(anno.getAnnotationID())) {

								ContentGroupElement groupElem = new ContentGroupElement(groupIdInExport, measGroup.getGroup().getGroupName(), 7, groupPosition, null, anno);
								imageContent.pushGroupElement(groupElem);
							}
						}
					}
				}
			}

			if (!isFirstLevel) {
				// Only lower levels record their sub data path; the importer appends it to its own
				// input folder to find this level's files.
				imageContent.setSubDataPath(subDataPathExtension);
			}
		} catch (IOException e) {
			// An IOException is logged, and the content built so far, or null, is returned.
			RxLogWriter.LOG.catching(e);
		}
		return imageContent;
	}



	/**
	 * Loads child image group.
	 *
	 * @param parentCImage the parent image
	 * @param groupType the type of the group to load
	 * @param loadBinaryData whether to load binary data of the elements
	 * @param imagingProxy the imaging proxy
	 * @return the loaded group elements, or null if loading an element failed
	 */
	public static ArrayList<CImage> loadChildGroup(CImage parentCImage, int groupType, boolean loadBinaryData, IImagingProxy imagingProxy)
	{
		ArrayList<CImage> groupElements = new ArrayList<CImage>();

		// Only the first group of the type is read, skipping the element that points back to the
		// parent.
		CImageGroup group = parentCImage.getFirstImageGroupByType(groupType);

		if (group != null && group.getGroupElements() != null) {
			for (ImageGroupElem elem : group.getGroupElements()) {
				if (elem != null && elem.getImageID() !=  parentCImage.getImageID()) {
					try {
						ImageInfo tmpImageInfo = new ImageInfo();
						tmpImageInfo.setImageID(elem.getImageID());
						CImage elementData = imagingProxy.getCImage(tmpImageInfo, loadBinaryData, false);
						if (elementData != null) {

							// Convert to Bone-segments if applicable
							ImageAttrib segmentTypeAttr = elementData.getAttrib(CImage.AT_SEGMENT_TYPE);
							// Loaded images that carry a segment type attribute are wrapped as
							// bone segments, as the import does.
							if (segmentTypeAttr != null) {
								elementData = new CBoneSegment(elementData);	
							}

							groupElements.add(elementData);
						}
					} catch (Exception e) {
						RxLogWriter.LOG.catching(e);
						// One failed load discards the whole list and returns null.
						return null;
					}
				}			
			}
		}
		return groupElements;
	}

	/**
	 * Write content to file.
	 *
	 * @param xmlFile the xml file
	 * @param content the content
	 * @return true, if successful
	 */
	@SuppressWarnings("resource")
	public static boolean writeContentToFile(File xmlFile, Object content) 
	{
		FileOutputStream xmlStream = null;
		XMLEncoder encoder = null;
		try {
			// XMLEncoder writes the object graph through a buffered stream. It is flushed before
			// both objects are closed in finally, and any failure, including one on close, yields
			// false.
			xmlStream = new FileOutputStream(xmlFile);
			encoder = new XMLEncoder(new BufferedOutputStream(xmlStream));
			encoder.writeObject(content);
			encoder.flush();
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
			return false;
		}
		finally {
			try {
				if (encoder != null) {
					encoder.close();
				}
				if (xmlStream != null) {
					xmlStream.close();
				}
			} catch (IOException e) {
				RxLogWriter.LOG.catching(e);
				return false;
			}
		}
		return true;
	}



	public static CImageContent exportDataToContent(ExportCase exportCase,
			CImage image, String folderPath, String fileName, boolean exportAllBytedatas, boolean isFromDicom) throws IOException {
		CImageContent content = new CImageContent();
		// The exported image ID is stored on the content so that the recursive export can find
		// operation step contents through fetchImageIdInExport.
		content.storeImageIdInExport(image.getImageID());
		CImageContent cloudContent = null;
		if(exportCase.isCloudCase()){
			cloudContent = exportCase.getXmlContent();
			if(cloudContent != null){
				cloudContent.storeImageIdInExport(image.getImageID());
			}
		}
		
		// get cviews
		boolean annotypeUnknown = (! exportCase.isCloudCase());
		exportCView3d(content, image.getActive3DViews(), annotypeUnknown);
		
		if(cloudContent != null){
			// Each cloud section receives a new map with the same entries, so replacing a map on
			// one content later does not replace it on the other.
			Hashtable<View3d, LinkedList<ViewAttrib>> viewHashCopy = new Hashtable<>(content.getCViews());
			cloudContent.setCViews(viewHashCopy);
		}
		
		// get annotations
		LinkedList<CAnnotation> cannos = image.getActiveCAnnotations();
		exportAnnotationsBySelection(content, exportCase, cannos);
		
		if(cloudContent != null){
			Hashtable<Annotation, LinkedList<AnnotationVertex>> cannotationsCopy = new Hashtable<>(content.getCAnnotations());			
			cloudContent.setCAnnotations(cannotationsCopy);
		}
		// get attributes
		if (cloudContent != null) {
			// Cloud content gets the filtered attribute copies, while the classic content gets the
			// attributes chosen by exportImageAttribs.
			exportImageAttribsCloud(cloudContent, image.getImageType(),
					image.getAttributes());
		}
		exportImageAttribs(content, exportCase, image.getAttributes());

		// Overlays, implants and matrices are exported only for volumes (pixel size above 0 and at
		// least one frame), cloud cases or surface scan images. Anything else ends here with
		// views, annotations and attributes only.
		float pixelsize = (float)image.getPixelSize_mm();
		float zsize=0;
		if(image.getRawImage()!=null){
			zsize = image.getRawImage().getNumFrames();
		}

		// export overlays, implants and matrices for volumes, cloud cases and surface scans
		if ((pixelsize > 0 && zsize > 0) || exportCase.isCloudCase() || image.isSurfaceScanImage()) {
			// get surface overlays
			LinkedList<CSurfaceOverlay> surfaceOverlays = null;
			if(exportCase.isCloudCase()){
				CCloudCase caseObj = exportCase.getCloudCase();
				// Cloud cases prefer the case's fitted STL overlays over the image's own overlays.
				if(caseObj != null && caseObj.getFittedSTLs()!= null && !caseObj.getFittedSTLs().isEmpty()){
					surfaceOverlays = new LinkedList<>();
					surfaceOverlays.addAll(caseObj.getFittedSTLs());
				}
				else{
					surfaceOverlays = image.getCSurfaceOverlays();
				}
			}
			else{
				surfaceOverlays = image.getCSurfaceOverlays();
			}
			
			// Partial exports, as used for operation steps, keep only overlay types 10, 16, 17 and
			// 11; other types are removed from the list in place.
			if(!exportAllBytedatas){
				Iterator<CSurfaceOverlay> surfIter = surfaceOverlays.iterator();
				while(surfIter.hasNext()){
					CSurfaceOverlay surfObj = surfIter.next();
					switch(surfObj.getType()){
					case 10:
					case 16:
					case 17:
					case 11:
						break;
					default:
						surfIter.remove();
					}
				}
			}
			
			// File mode writes STL and side files and returns implants converted from overlays
			// that have export meshes. DICOM mode writes no files and lists the overlays with
			// their instance UIDs instead.
			LinkedList<CImplant> convertedSurfaceOverlays = 
					(! isFromDicom) ? exportCSurfaceOverlays(content, exportCase, surfaceOverlays, fileName, folderPath) : new LinkedList<CImplant>();
			
			if(isFromDicom) 
				exportCSurfaceOverlaysToContent(exportCase.getImagingProxy(), content, image);
			
			if (cloudContent != null) {
				LinkedList<SurfaceOverlay> soListCopy = new LinkedList<>(
						content.getCSurfaceOverlays());
				HashMap<SurfaceOverlay, LinkedList<RxMatrix4d>> somListCopy = new HashMap<>(
						content.getSurfaceOverlayMatrices());
				HashMap<SurfaceOverlay, LinkedList<SurfOverlayAttr>> attrListCopy = new HashMap<>(
						content.getSurfaceOverlayAttribs());
				cloudContent.setCSurfaceOverlays(soListCopy);
				cloudContent.setSurfaceOverlayMatrices(somListCopy);
				cloudContent.setSurfaceOverlayAttribs(attrListCopy);
			}

			if(exportAllBytedatas){
				if (exportCase.includeSegmentedJaws()) {
					ArrayList<Record> records = image.getJawTrackingRecords();
					if (records != null && !records.isEmpty()) {
						RecordingsXML rXML = new RecordingsXML(records);

						byte[] recBytes = FileTools.convertObjectToByteArray(rXML);
						// Jaw tracking records go to fileName + "_RECS.xml", e.g. "case_RECS.xml".
						// Attribute 1504 stores that relative name so the import can find the file
						// in its input folder.
						String recExportName = fileName + "_RECS.xml";
						FileTools.writeByteArr(folderPath
								+ FileTools.getFileSeparator() + recExportName,
								recBytes, false);

						ImageAttrib attrib = new ImageAttrib();
						attrib.setAttribType(1504);
						attrib.setStringValue(recExportName);
						image.replaceAttribute(attrib);
						
						if (exportCase.includeJawTrackingPOICoordinates()) {
							// Point coordinates are written per annotation to
							// measurements/<annotation text>/<record comment>.csv, with the header
							// "X,Y,Z" and one line per point, e.g. "1.0,2.5,-3.0".
							File measurementDir = new File(
									folderPath + FileTools.getFileSeparator() + "measurements");
							if(!measurementDir.exists())
								measurementDir.mkdir();
							
							for (Record rec : records) {
								if (rec.getPOICoordinatesToExport() != null) {
									for (Iterator<CAnnotation> it = rec.getPOICoordinatesToExport().keySet().iterator(); it.hasNext();) {
										CAnnotation annotation = it.next();
										File poiDir = new File(measurementDir + 
												FileTools.getFileSeparator() + annotation.getText());
										if (poiDir.exists() || poiDir.mkdir()) {
											ArrayList<Point3d> points = rec.getPOICoordinatesToExport().get(annotation);
											StringBuilder sb = new StringBuilder();
											sb.append("X,Y,Z");
											sb.append(System.lineSeparator());
											for (Point3d p : points) {
												sb.append(p.getX()); sb.append(","); 
												sb.append(p.getY()); sb.append(","); 
												sb.append(p.getZ()); sb.append(System.lineSeparator());
											}
											BufferedWriter writer = null;
											try {
												String recMeasExportName = rec.getComment() + ".csv";
												writer = new BufferedWriter(new FileWriter(poiDir.getAbsolutePath() + 
														FileTools.getFileSeparator() + recMeasExportName));
												writer.write(sb.toString());
											} catch (IOException e) {
												RxLogWriter.LOG.catching(e);
											} finally {
												try {
													if (writer != null) 
														writer.close();
												} catch (IOException e) {}
											}
										}
									}
								}
							}
						}
					}
				}

				// Overlay-derived implants from the file export are exported together with the
				// real implants.
				convertedSurfaceOverlays.addAll(image.getImplants());
				exportCImplants(content, exportCase, convertedSurfaceOverlays,
						fileName, folderPath);

				// Mirrors the implant sections into the cloud content as new maps with the same
				// entries.
				if (cloudContent != null) {
					HashMap<Implant, Abutment> implantHashCopy = new HashMap<>(
							content.getImplants());
					HashMap<Implant, LinkedList<RxMatrix4d>> impMatricesCopy = new HashMap<>(
							content.getImplantMatrices());
					HashMap<Implant, LinkedList<ImplantAttrib>> impAttribHashCopy = new HashMap<>(
							content.getImplantAttribs());
					HashMap<Implant, CSleeve> sleeveHashCopy = new HashMap<>(
							content.getSleeves());

					cloudContent.setImplants(implantHashCopy);
					cloudContent.setImplantMatrices(impMatricesCopy);
					cloudContent.setImplantAttribs(impAttribHashCopy);
					cloudContent.setSleeves(sleeveHashCopy);
				}
			}
			
			// export image matrices
			{
				LinkedList<CRxMatrix4d> matrices = image.getCRxMatrices();
				// Only matrices with status 1 are exported, and the cloud content gets a copy of
				// that list.
				exportRxMatrices(content, matrices);
				if(cloudContent != null){
					LinkedList<RxMatrix4d> matricesCopy = new  LinkedList<RxMatrix4d>(content.getRxMatrices());
					cloudContent.setRxMatrices(matricesCopy);
				}
			}			
		}
		
		return content;
	}

	public static void exportRxMatrices(CImageContent content,
			LinkedList<CRxMatrix4d> crxMatrices) {
		LinkedList<RxMatrix4d> matrices = new LinkedList<RxMatrix4d>();
		for (CRxMatrix4d cmat : crxMatrices) {
			RxMatrix4d mat = cmat.getRxMatrix();
			// take only matrices with status 1
			if (mat.getStatus() == 1) {
				matrices.add(mat);
			}
		}
		content.setRxMatrices(matrices);
	}

	/**
	 * Copies the image attributes for the cloud export, leaving out the
	 * excluded attribute types, and sets them to the content.
	 * 
	 * @param content
	 * @param imageType
	 * @param attribs
	 */
	private static void exportImageAttribsCloud(CImageContent content,
			int imageType, LinkedList<ImageAttrib> attribs) {
		// copy the attribs with attribute and image id reset to 0
		LinkedList<ImageAttrib> imageAttribs = new LinkedList<ImageAttrib>();
		Iterator<ImageAttrib> it = attribs.iterator();
		while (it.hasNext()) {
			ImageAttrib att = it.next();
			int type = att.getAttribType();
			// Skipped types are 1, 101, 300 unless the image type is 5, the IO scan path types
			// 1400 to 1480 and the jaw record type 1504. The rest are copied with attribute and
			// image ID 0 so the import inserts them as new rows.
			if (type == 1
					|| type == 101
					|| (type == 300 && imageType != 5)
					|| type == 1400
					|| type == 1420
					|| type == 1440
					|| type == 1460
					|| type == 1480
					|| type == 1504
					) {
				continue;
			}
			ImageAttrib newAttrib = new ImageAttrib(att);
			newAttrib.setAttribID(0);
			newAttrib.setImageID(0);
			imageAttribs.add(newAttrib);
		}
		content.setImageAttribs(imageAttribs);

	}

	/**
	 * Puts the active views and their sub views with their attributes into
	 * the content's view table.
	 * 
	 * @param content
	 * @param cviews
	 * @param annoTypeToUnknown
	 */

	public static void exportCView3d(CImageContent content,
			LinkedList<CView3d> cviews, boolean annoTypeToUnknown) {
		Hashtable<View3d, LinkedList<ViewAttrib>> viewHash = new Hashtable<View3d, LinkedList<ViewAttrib>>();
		// A null list returns before setCViews, leaving any views already on the content.
		if (cviews == null) {
			return;
		}
		ListIterator itr = cviews.listIterator();
		while (itr.hasNext()) {
			CView3d cview = (CView3d) itr.next();
			// Only active views (status 1) are exported, as copies detached from the image by
			// image ID 0.
			if (cview.getStatus() == 1) {
				View3d view = new View3d(cview.getView3d());
				view.setImageID(0);
				LinkedList<CView3d> subcviews = cview.getSubViews();
				if (subcviews != null) {
					ListIterator subitr = subcviews.listIterator();
					// Give the view a temporary id from the clock if it has none,
					// in order to match subviews to parent view
					int id = cview.getViewID();
					if (id == 0) {
						// The clock value is cast to int, keeping its low 32 bits; it only has to
						// pair subviews with their parent within this export.
						id = (int) System.nanoTime();
						view.setViewID(id);
					}
					while (subitr.hasNext()) {
						CView3d subcview = (CView3d) subitr.next();
						View3d subview = new View3d(subcview.getView3d());
						// Subviews point at the parent's real or temporary ID, and importCView3ds
						// pairs them by that value.
						subview.setParentID(id);
						// View type 4 is exported as 444, reversed on import
						if(subview.getViewType() == 4 &&
								annoTypeToUnknown){
								subview.setViewType(444);
								viewHash.put(subview, subcview.getViewAttributes());
						}else{
								viewHash.put(subview, subcview.getViewAttributes());
						}
					}
				}
				if(cview.getViewType() == 4 &&
						annoTypeToUnknown){
					view.setViewType(444);
					viewHash.put(view, cview.getViewAttributes());
				}else{
					viewHash.put(view, cview.getViewAttributes());
				}				
			}
		}
		content.setCViews(viewHash);
	}

	public static LinkedList<CView3d> importCView3ds(IImagingProxy imagingProxy,
			CImageContent content, CUser caseCreator, boolean isViewerImport,
			HashMap<Integer, Integer> origViewRefs, int imageId) {
		// Returns views built from the content. When this is not a viewer import and an image ID
		// is given, they are also inserted through the proxy, and origViewRefs learns each
		// old-to-new view ID.
		LinkedList<CView3d> cviews = new LinkedList<CView3d>();
		if (content == null) {
			return cviews;
		}
		// put all cviews in linked list and subviews to another linked list temporarily
		LinkedList<CView3d> subcviews = new LinkedList<CView3d>();
		Hashtable<View3d, LinkedList<ViewAttrib>> viewHash = content
				.getCViews();
		Enumeration e = viewHash.keys();
		while (e.hasMoreElements()) {
			View3d view = (View3d) e.nextElement();
			LinkedList<ViewAttrib> viewAttribs = viewHash
					.get(view);
			// Set updatedBy for view and attributes
			Iterator<ViewAttrib> it = viewAttribs.iterator();
			while (it.hasNext()) {
				ViewAttrib attrib = it.next();
				if (caseCreator != null) {
					attrib.setUpdatedBy(caseCreator.getPersonID());
				}
				// Attribute and view IDs are cleared so the attributes are inserted as new rows
				// under the new view.
				attrib.setAttribID(0);
				// reset view id
				attrib.setViewID(0);
			}
			if (caseCreator != null) {
				view.setUpdatedBy(caseCreator.getPersonID());
			}
			CView3d cview = new CView3d(view);
			//Reverse of 4 <--> 444, viewtypes
			if(view.getViewType() == 444){
				cview.setViewType(4);
			}
			cview.setViewAttributes(viewAttribs);
			// Views with parent 0 are top level; the rest are attached to their parent below.
			if (view.getParentID() == 0) {
				cviews.add(cview);
			} else {
				subcviews.add(cview);
			}
		}
		// Set subviews for base views
		for (CView3d subcv : subcviews) {
			int parentId = subcv.getView3d().getParentID();
			for (CView3d parcv : cviews) {
				int id = parcv.getViewID();
				if (parentId == id) {
					// Outside viewer import the parent link is cleared, since the insertion below
					// sets it to the parent's new ID; the subview ID is cleared only when there is
					// no image ID.
					if(! isViewerImport){
						if(imageId == 0){
							subcv.getView3d().setViewID(0); // subview id reset
						}
						subcv.getView3d().setParentID(0); // subview parent id reset
					}
					parcv.addSubView(subcv);
					break;
				}
			}
		}
		if(! isViewerImport){
			LinkedList<CView3d> cviewsTemp = new LinkedList<CView3d>(cviews);
			cviews = new LinkedList<CView3d>();

			// Insert base views and then their subviews for the given image;
			// without an image id only the view ids are reset
			for (CView3d parcv : cviewsTemp) {
				// Each top-level view is inserted, then its subviews with the new parent ID. A
				// failed parent insert drops it and its subviews from the result; a failed subview
				// insert drops only that subview.
				if(imageId > 0){
					int parentViewOrigId = parcv.getViewID(); 
					LinkedList<CView3d> subViewsTemp = parcv.getSubViews();
					try{
						parcv.setImageID(imageId);
						parcv = imagingProxy.insertCView3d(parcv);
						int parentViewNewId = parcv.getViewID(); 
						// Records the exported view ID against the inserted one, e.g. 7→1203, for
						// the annotation import.
						origViewRefs.put(parentViewOrigId, parentViewNewId);

						LinkedList<CView3d> subViews = new LinkedList<CView3d>();
						for(CView3d subView : subViewsTemp){
							subView.setParentID(parcv.getViewID());
							try{
								int subViewOrigId = subView.getViewID(); 
								subView.setImageID(imageId);
								subView = imagingProxy.insertCView3d(subView);
								int subViewNewId = subView.getViewID(); 
								origViewRefs.put(subViewOrigId, subViewNewId);
								subViews.add(subView);
							}
							catch(Exception e1){
								RxLogWriter.LOG.catching(e1);
							}
						}
						parcv.setSubViews(subViews);
						cviews.add(parcv);
					} catch(Exception e1){
						RxLogWriter.LOG.catching(e1);
					}
				} else {
					parcv.getView3d().setViewID(0);
				}
			}
		}

		return cviews;
	}

	/**
	 * Writes the surface model of the image to a ProFace file.
	 * 
	 * @return the name of the written file, or an empty string on failure
	 */

	public static String exportProfaceFromDB(IImagingProxy imagingProxy, String path, String filenameWithoutExt, CImage cimage) {
		if(cimage == null)
			return "";

		Overlay overlay = null;
		SurfaceModel pfImportModel = null;
		try{
			// The image is reloaded from the database when its pixel data or its first overlay's
			// vertices are missing.
			if (cimage.getArrImage() == null
				 || cimage.getCSurfaceOverlays() == null
				 || cimage.getCSurfaceOverlays().isEmpty()
				 || cimage.getCSurfaceOverlays().get(0) == null
				 || cimage.getCSurfaceOverlays().get(0).getVerticesF() == null)
				{
					// get image and surfoverlays from db
					cimage = imagingProxy.getCImage(cimage.getImageInfo(), true, true);
				}		

			pfImportModel = new SurfaceModel(cimage);
			
			LinkedList<Overlay> overlays = imagingProxy.getOverlays(cimage.getImageID());
			
			// The first overlay of type 1 supplies position and rotation for the file; without
			// one, the writer's plain variant is used.
			for(Overlay o : overlays){
				if(o.getType() == 1){
					overlay = o;
					break;
				}
			}
		}
		catch(Exception e){
			RxLogWriter.LOG.catching(e);
		}

		if(pfImportModel == null)
			return "";

		boolean success = false;
		String exportFileName = "";

		ProFaceImageWriter pfiw = new ProFaceImageWriter();
		if (!path.endsWith(FileTools.getFileSeparator())) {
			path += FileTools.getFileSeparator();
		}
		// The target is path + name + ".pro", with a separator added if the path lacks one.
		exportFileName = path + filenameWithoutExt + "." + "pro";

		if(overlay != null){
			success = pfiw.writeFile(exportFileName, pfImportModel, 
									overlay.getX(), overlay.getY(), overlay.getZ(),
									overlay.getRotX(), overlay.getRotY(), overlay.getRotZ());
		}
		else{
			success = pfiw.writeFile(exportFileName, pfImportModel);
		}
		
		// Returns the full file path on success and an empty string on any failure.
		if(success)
			return exportFileName;
		
		return "";
	}

	/**
	 * Exports STL from DB by using IImagingProxy method getCImage 
	 * and CSurfaceOverlay methods
	 */
	public static String exportStlFromDb(Component parentComp, IImagingProxy m_ImagingProxy, CImage i_cimage, String path, String filenameBase) {
		
		String nameOfExportedStl = null;
		
		boolean getPixels = true;
		boolean getThumbnail = false;

		try {
			// The image is always reloaded with pixels so that its first overlay holds mesh data.
			CImage cimage = m_ImagingProxy.getCImage(i_cimage.getImageInfo(), getPixels, getThumbnail);
			
			CSurfaceOverlay cso = null;
			if (cimage != null && cimage.getCSurfaceOverlays() != null) {
				// Only the first overlay is written. An empty list makes getFirst throw, which the
				// outer catch logs, and null is returned.
				cso = cimage.getCSurfaceOverlays().getFirst();
			}

			if (cso != null) {
				Point3f[] meshF = cso.getVerticesAsPoint3f();
				int[] indices = cso.getAllIndices();
				
				String exportName = "";
				if (!path.endsWith(FileTools.getFileSeparator())) {
					path += FileTools.getFileSeparator();
				}
				exportName = path + filenameBase + ".stl";
				
				RxLogWriter.LOG.info("TransferTools:exportStlFromDb(), exporting stl: " + exportName);

				try {
					StlFileWriter.writeSTL(meshF, null, indices, new File(exportName));
				} catch (Exception ex) {
					RxLogWriter.LOG.error(ex);
					// A write failure is shown in an error dialog parented to parentComp.
					JOptionPane.showMessageDialog(parentComp, ex.getMessage(),
							RxText.L_STLEXPORT_ERROR, JOptionPane.ERROR_MESSAGE);
				}
				
				nameOfExportedStl = exportName;
			} 
			else {
				RxLogWriter.LOG.info("Failed to fetch IO Scan data for image: " 
						+ (i_cimage != null ? i_cimage.getImageID() : "null"));
			}
		} catch (RemoteException e1) {
			RxLogWriter.LOG.error(e1);
		} catch (Exception e1) {
			RxLogWriter.LOG.error(e1);
		}
		
		return nameOfExportedStl;
	}
	/**
	 * Returns the old views of an existing image with status = 3 and the imported views
	 * with the given image ID.
	 * 
	 * @param cimage
	 * @param imageId
	 * @param imageExists
	 * @param importedCViews
	 * @return
	 */
	public static LinkedList<CView3d> subtractExisting3DViews(CImage cimage,
															  int imageId,
															  boolean imageExists,
															  LinkedList<CView3d> importedCViews
															  ) {
		LinkedList<CView3d> cview3Ds = new LinkedList<CView3d>();
		// Existing active views are kept, flagged with status 3, only when the image already
		// exists.
		if (imageExists) {
			try {
				// mark previous views with status 3
				LinkedList<CView3d> existingCView3Ds = cimage.getActive3DViews();
				if (existingCView3Ds != null && !existingCView3Ds.isEmpty()) {
					for (CView3d existingCview : existingCView3Ds) {
						existingCview.setStatus(3);
					}
					cview3Ds.addAll(existingCView3Ds);
				}
			} catch (Exception e) {
				RxLogWriter.LOG.info("Cloud exception while parsing incoming CView3ds: " + e.getMessage());
			}
		}

		// set imageIds to new views
		new LinkedList<CView3d>();
		if (importedCViews != null && !importedCViews.isEmpty()) {
			for (CView3d cview : importedCViews) {
				// New views are bound to the given image ID; the result lists the old views first,
				// then the new ones.
				cview.getView3d().setImageID(imageId);
			}
			cview3Ds.addAll(importedCViews);
		}

		return cview3Ds;
	}
	
	/**
	 * Returns copies of the new annotations and their children with temporary IDs,
	 * and sets them to the content if one is given.
	 * 
	 * @param content
	 * @param annotations
	 */
	public static Hashtable<Annotation, LinkedList<AnnotationVertex>> exportAnnotationsAndChildAnnos(CImageContent content,
																									 LinkedList<CAnnotation> annotations) {

		Hashtable<Annotation, LinkedList<AnnotationVertex>> annoHash = new Hashtable<>();

		// create new annotation for conversion data with correct Ids
		if (annotations != null) {
			// Temporary IDs for annotations without one start below the largest absolute ID
			// present; e.g. IDs 5, 12 and 0 give -13 to the unsaved one, then -14, and so on.
			int tempChildAnnoId = -1;
			// get smallest annotation ID to start with:
			for (CAnnotation canno : annotations) {
				int annoId = canno.getAnnotationID();
				if (Math.abs(annoId) > Math.abs(tempChildAnnoId)) {
					tempChildAnnoId = -Math.abs(annoId);
				}
			}

			ArrayList<Integer> annoIDsInHash = new ArrayList<>();
			Hashtable<Annotation, LinkedList<AnnotationVertex>> tempChildCannotationsHash = new Hashtable<>();

			tempChildAnnoId--;

			for (CAnnotation canno : annotations) {
				// Only active annotations (status 1) are exported, though all of them took part in
				// choosing the temporary start.
				if (canno.getStatus() != 1) continue;

				Annotation anno = new Annotation(canno.getAnnotation());

				LinkedList<AnnotationVertex> vertices = new LinkedList<>();

				int annoId = anno.getAnnotationID();
				// Stored IDs are negated (5 becomes -5) and remembered as positive, so children
				// exported again under a parent are not duplicated; IDs that are already negative
				// are kept.
				if (annoId > 0) {
					annoIDsInHash.add(annoId);
					annoId = -1 * annoId;
				} else if (annoId == 0) {
					annoId = tempChildAnnoId;
					tempChildAnnoId--;
				}
				anno.setAnnotationID(annoId);

				int parentId = anno.getParentID();
				if (parentId > 0) {
					// Parent IDs are negated the same way, so links between exported annotations
					// stay consistent.
					anno.setParentID(-1 * parentId);
				}
				anno.setImageID(0);


				if (canno.canHaveVertices()) {
					LinkedList<AnnotationVertex> verts = canno.getVertices();
					if (verts != null) {
						// set vertexIds
						for (AnnotationVertex v : verts) {
							if (v != null) {
								// Vertices are copied with vertex and annotation IDs 0 so the
								// import creates them anew; the originals are left untouched.
								AnnotationVertex vertex = new AnnotationVertex(v);
								vertex.setVertexID(0);
								vertex.setAnnotationID(0);
								vertices.add(vertex);
							}
						}
					}
				}

				try {
					LinkedList<CAnnotation> children = canno.getChildren();
					if (children != null) {
						for (CAnnotation cchildAnno : children) {
							Annotation childAnno = new Annotation(cchildAnno.getAnnotation());
							LinkedList<AnnotationVertex> newChildVerts = new LinkedList<AnnotationVertex>();

							if (cchildAnno.canHaveVertices()) {
								LinkedList<AnnotationVertex> childsVertices = cchildAnno.getVertices();
								if (childsVertices != null) {
									// set vertexIds
									for (AnnotationVertex v : childsVertices) {

										AnnotationVertex vertex = new AnnotationVertex(v);
										vertex.setVertexID(0);
										vertex.setAnnotationID(0);
										newChildVerts.add(vertex);
									}
								} else {
									RxLogWriter.LOG.debug("Child-vertices null");
								}
							}
							// Children point at the parent's exported ID and are collected
							// separately, to be added after all top-level annotations.
							childAnno.setParentID(annoId);
							childAnno.setImageID(0);
							tempChildCannotationsHash.put(childAnno, newChildVerts);
						}
					}
				} catch (Exception e) {
					RxLogWriter.LOG.info("ERROR in Annotation handling during Cloud package init: " + e.getMessage());
					RxLogWriter.LOG.catching(e);
				}

				LinkedList<CAnnotation> mesTexts = canno.getMeasurementTextAnnotations();
				if (mesTexts != null) {
					for (CAnnotation txtAnno : mesTexts) {
						Annotation measTxtAnno = new Annotation(txtAnno.getAnnotation());
						parentId = measTxtAnno.getParentID();
						// Measurement texts with a parent are repointed to this annotation's
						// exported ID; they carry no vertices.
						if (parentId > 0) {
							measTxtAnno.setParentID(annoId);
						}
						tempChildCannotationsHash.put(measTxtAnno, new LinkedList<AnnotationVertex>());
					}
				}

				annoHash.put(anno, vertices);
			}

			if (!tempChildCannotationsHash.isEmpty()) {

				for (Annotation anno : tempChildCannotationsHash.keySet()) {

					LinkedList<AnnotationVertex> annoVertices = tempChildCannotationsHash.get(anno);
					// skip children whose IDs are already in the hash:
					if (anno.getAnnotationID() != 0 && annoIDsInHash.contains(anno.getAnnotationID())) {
						RxLogWriter.LOG.debug("annotation already in hash: " + anno.getAnnotationID());
					} else {
						annoIDsInHash.add(anno.getAnnotationID());
						anno.setAnnotationID(0);

						annoHash.put(anno, annoVertices);
					}
				}
			}

			if (content != null) {
				// For Cloud import:
				if (content instanceof CloudContent3D) {
					((CloudContent3D) content).setAnnotations(annoHash);
				} else {
					content.setCAnnotations(annoHash);
				}
			}
		}

		return annoHash;
	}	

	/**
	 * Annotations are exported filtered for the given export case.
	 * 
	 * @param content
	 * @param expcase
	 * @param cannos
	 */
	public static void exportAnnotationsBySelection(CImageContent content, ExportCase expcase, LinkedList<CAnnotation> cannos) {
		new Hashtable<>();
		LinkedList<CAnnotation> annotationsToExport = new LinkedList<>();
		if (cannos != null) {
			ListIterator itr = cannos.listIterator();
			while (itr.hasNext()) {
				CAnnotation canno = (CAnnotation) itr.next();
				if (canno != null && canno.getAnnotation() != null) {
					int annotype = canno.getAnnotation().getAnnotationType();
					boolean add = false;
					// Types 13 and 80 follow the implants-and-nerves switch, surface measurements
					// and jaw tracking markers follow the segmented-jaws switch, and everything
					// else follows the annotation switch.
					if (annotype == 13 || annotype == 80) {
						if (expcase.includeImplantsAndNerves()) {
							add = true;
						}
					} else if (canno.isSurfaceMeasurement() || canno.isJawTrackingMarker()) {
						if (expcase.includeSegmentedJaws()) {
							add = true;
						}
					} else {
						if (expcase.includeAnnotations()) {
							add = true;
						}
					}
					if (add) {
						annotationsToExport.add(canno);
					}
				}
			}
		}			
		TransferTools.exportAnnotationsAndChildAnnos(content, annotationsToExport);
	}


	/**
	 * Returns list of annotations arranged in hierarchy (copy of content data).
	 * 
	 * @param content
	 * @param caseCreator
	 * @param origViewRefs HashMap: Key: original refViewID, Value: new refViewID
	 * @return
	 */
	public static LinkedList<CAnnotation> importCAnnotations(CImageContent content, 
															 CUser caseCreator,
															 HashMap<Integer, Integer> origViewRefs
															 ) {

		LinkedList<CAnnotation> cannos = new LinkedList<>();
		if (content == null) {
			return cannos;
		}

		Hashtable<Annotation, LinkedList<AnnotationVertex>> annoHash = content.getCAnnotations();
		if (annoHash != null) {
			Enumeration e = annoHash.keys();

			while (e.hasMoreElements()) {

				Annotation anno = (Annotation) e.nextElement();

				// update viewIDs:
				int origViewId = anno.getViewID();
				// View IDs are rewritten only if the exported view was inserted and recorded in
				// origViewRefs; other annotations keep their value.
				if (origViewId != 0 && origViewRefs.containsKey(origViewId)) {
					int newViewId = origViewRefs.get(origViewId);
					anno.setViewID(newViewId);
				}

				LinkedList<AnnotationVertex> vertices = annoHash.get(anno);
				// Empty vertex lists are passed as null.
				if (vertices.isEmpty()) vertices = null;

				if (caseCreator != null) {
					anno.setUpdatedBy(caseCreator.getPersonID());
				}
				
				CAnnotation canno = new CAnnotation(anno, vertices);
				cannos.add(canno);
			}
		}

		// add annotation-children to cannotations:
		Iterator annoIterator = cannos.iterator();
		// Children are attached while the exported IDs are still set, because matching is by a
		// parent ID equal to another annotation's exported ID; all IDs are cleared only
		// afterwards. Reversing this order would leave every link unmatched.
		while (annoIterator.hasNext()) {
			CAnnotation canno = (CAnnotation) annoIterator.next();
			int parentId = canno.getAnnotation().getParentID();			
			if (parentId != 0) {
				for (CAnnotation canno2 : cannos) {
					if (canno2.getAnnotationID() == parentId) {
						canno.getAnnotation().setAnnotationID(0);
						canno2.addChild(canno);
						annoIterator.remove();
						break;
					}
				}
			}
		}

		for (CAnnotation canno : cannos) {
			// Top-level annotations get ID 0 as well, so every annotation is inserted as new.
			canno.getAnnotation().setAnnotationID(0);
		}

		return cannos;
	}


	public static LinkedList<CAnnotation> importCAnnotationsCloud(IImagingProxy imagingProxy, 
			int imageId,
			boolean existingImage,
			Hashtable<Annotation, LinkedList<AnnotationVertex>> annoHash, 
			CUser caseCreator
		) {
		LinkedList<CAnnotation> cannos = new LinkedList<>();
		if (annoHash == null) {
			return cannos;
		}

		// Cloud variant: IDs are not cleared up front. Every annotation is bound to imageId, and
		// positive IDs are cleared only where the steps below do it.
		Enumeration e = annoHash.keys();

		while (e.hasMoreElements()) {
			Annotation anno = (Annotation) e.nextElement();
			LinkedList<AnnotationVertex> vertices = annoHash.get(anno);

			if (caseCreator != null) {
				anno.setUpdatedBy(caseCreator.getPersonID());
			}

			CAnnotation canno = new CAnnotation(anno, vertices);
			cannos.add(canno);
		}


		Iterator annoIterator = cannos.iterator();
		while (annoIterator.hasNext()) {
			CAnnotation canno = (CAnnotation) annoIterator.next();
			int parentId = canno.getAnnotation().getParentID();
			canno.getAnnotation().setImageID(imageId);
			if (parentId != 0) {
				for (CAnnotation canno2 : cannos) {
					if (canno2.getAnnotationID() == parentId) {
						// Attached children lose positive IDs, while negative temporary IDs are
						// kept.
						if (canno.getAnnotation().getAnnotationID() > 0) {
							canno.getAnnotation().setAnnotationID(0);
						}
						canno2.addChild(canno);
						annoIterator.remove();
						break;
					}
				}
			}
		}

		LinkedList<CAnnotation> newCannos = new LinkedList<CAnnotation>();

		annoIterator = cannos.iterator();
		while (annoIterator.hasNext()) {
			CAnnotation canno = (CAnnotation) annoIterator.next();
			// Remaining top-level positive IDs are cleared as well.
			if (canno.getAnnotation().getAnnotationID() > 0) {
				canno.getAnnotation().setAnnotationID(0);
			}

			LinkedList<CAnnotation> annoChilds = canno.getChildren();

			if (annoChilds != null) {

				LinkedList<CAnnotation> newAnnoChilds = new LinkedList<CAnnotation>();

				// sort the childList
				int annoLoopMax = annoChilds.size() + 1;

				for (int n = 0; newAnnoChilds.size() < annoChilds.size() && n < annoLoopMax; n++) {

					for (CAnnotation annoChild : annoChilds) {

						int oldAnnoViewId = annoChild.getAnnotation().getViewID();

						int biggestAnnoViewIdInNewList = -1;
						if (newAnnoChilds != null && newAnnoChilds.size() > 0) {
							biggestAnnoViewIdInNewList = newAnnoChilds.getLast().getAnnotation().getViewID();
						}

						if (oldAnnoViewId == biggestAnnoViewIdInNewList + 1) {
							newAnnoChilds.add(annoChild);
						}
					}
				}
				// Only a complete reorder replaces the parent with a rebuilt one holding the
				// sorted children, moved to the end of the result. Gaps or repeats such as 0, 2
				// leave the parent unchanged and are logged.
				if (newAnnoChilds.size() == annoChilds.size()) {

					CAnnotation newCanno = new CAnnotation(canno.getAnnotation(), canno.getVertices());

					for (CAnnotation annoChild : newAnnoChilds) {
						newCanno.addChild(annoChild);
					}

					annoIterator.remove();
					newCannos.add(newCanno);
				} else {
					RxLogWriter.LOG.debug("Some annotation data might be missing...");
				}
			}
		}

		cannos.addAll(newCannos);

		return cannos;
	}


	/**
	 * Returns the old annotations of the existing image with status = 3 and the new annotations.
	 * @param cimage
	 * @param newCannos
	 * @return
	 */
	public static LinkedList<CAnnotation> subtractExistingCAnnotations(CImage cimage,
																	   LinkedList<CAnnotation> newCannos) {

		LinkedList<CAnnotation> cannos = new LinkedList<>();

		try {
			// Every active annotation already on the image is flagged with status 3 and kept ahead
			// of the new ones; a failure while reading them is only logged.
			LinkedList<CAnnotation> existingCannos = cimage.getActiveCAnnotations();
			if (existingCannos != null && !existingCannos.isEmpty()) {
				for (CAnnotation cannotation : existingCannos) {
					cannotation.getAnnotation().setStatus(3);
				}
				cannos.addAll(existingCannos);
			}
		} catch (Exception e) {
			RxLogWriter.LOG.info("Cloud exception while parsing incoming cannotations: " + e.getMessage());
		}

		if (newCannos != null && !newCannos.isEmpty()) {

			cannos.addAll(newCannos);
		}

		return cannos;
	}


	/**
	 * Builds implants from the content and sets them to the image.
	 * @param proxy
	 * @param image
	 * @param content
	 * @param inputFolder Transfer folder path to copy files, The same import-dir for viewers.
	 * @param caseCreator
	 */
	public static void importCImplants(IImagingProxy proxy, 
									   CImage image, 
									   CImageContent content, 
									   String inputFolder, 
									   CUser caseCreator
									   ) {

		if (image == null || content == null) {
			return;
		}

		HashMap<Implant, Abutment> implantHash = content.getImplants();
		HashMap<Implant, CSleeve> sleeveHash = content.getSleeves();
		HashMap<Implant, LinkedList<ImplantAttrib>> impAttribHash = content.getImplantAttribs();
		HashMap<Implant, LinkedList<RxMatrix4d>> impMatrices = content.getImplantMatrices();

		// Decides whether STL side files are referenced by local path (viewer) or uploaded to the
		// server.
		boolean isViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);

		if (implantHash != null && !implantHash.isEmpty()) {

			LinkedList<CImplant> cimplants = new LinkedList<CImplant>();
			boolean addImplant = true;

			for (Implant imp : implantHash.keySet()) {
				if (imp != null) {

					LinkedList<ImplantAttrib> impAttribs = null;
					if (impAttribHash != null && !impAttribHash.isEmpty()) {
						impAttribs = impAttribHash.get(imp);
					}

					// Implants marked as converted (attribute type 8) are skipped and not imported
					// as implants.
					boolean convertedImplant = isConverted(impAttribs);

					if (!convertedImplant) {

						// Reset for each implant; only the STL checks below can clear it.
						addImplant = true;
						// Update date 0 and the target image ID make the implant a new entry for
						// this image.
						imp.setUpdatedDate(0);
						imp.setImageID(image.getImageID());
						if (caseCreator != null) {
							imp.setUpdatedBy(caseCreator.getPersonID());
						}	

						CImplant cimp = new CImplant(imp);

						Abutment abut = implantHash.get(imp);
						if (abut != null) {
							abut.setUpdatedDate(0);
							if (caseCreator != null) {
								abut.setUpdatedBy(caseCreator.getPersonID());
							}
							cimp.setAbutment(abut);
						}

						Sleeve sleeve = sleeveHash.get(imp);
						if (sleeve != null) {
							sleeve.setUpdatedDate(0);
							if (caseCreator != null) {
								sleeve.setUpdatedBy(caseCreator.getPersonID());
							}
							CSleeve csleeve = new CSleeve();
							csleeve.setData(sleeve);
							// The sleeve is tied to the implant through its current implant ID,
							// before new IDs are assigned below.
							csleeve.setImplantID(cimp.getImplantId());
							cimp.setSleeve(csleeve);
						}

						if (impAttribs != null) {
							if (caseCreator != null) {
								for (ImplantAttrib implAttrib : impAttribs) {
									if (implAttrib != null) {
										implAttrib.setUpdatedBy(caseCreator.getPersonID());
									}
								}
							}
							cimp.setImplantAttribs(impAttribs);
						}

						// Matrix IDs and dates are cleared so the matrices are inserted anew; the
						// list from the content is reused.
						LinkedList<RxMatrix4d> matrices = impMatrices.get(imp);
						if (matrices != null && !matrices.isEmpty()) {
							for (RxMatrix4d m : matrices) {
								m.setMatrixID(0);
								m.setUpdatedDate(0);
								if (caseCreator != null) {
									m.setUpdatedBy(caseCreator.getPersonID());
								}
							}
							cimp.setRxMatrices(matrices);
						}

						// IO scans and segmented teeth need their STL. The file is inputFolder
						// plus the implant's source file, and it must both lie inside the input
						// folder and exist, otherwise the implant is left out.
						if (cimp.isIOScan() || cimp.isSegmentedTooth()) {
							if (inputFolder != null) {
								String sourceFile = cimp.getImplant().getSourceFile();
								if (sourceFile != null) {
									File stlFile = new File(inputFolder + sourceFile);
									if (isInsideFolder(inputFolder, stlFile) && stlFile.exists()) {
										// save with path on VolumeViewer:
										if (isViewer) {
											imp.setSourceFile(stlFile.getAbsolutePath());
										} else {
											try {
												byte[] stlBytes = FileTools.readAsBytes(stlFile.getAbsolutePath());
												String path = proxy.saveBinaryFile(image, UUID.randomUUID().toString(), stlBytes, ".stl");
												imp.setSourceFile(path);
											} catch (Exception e) {
												RxLogWriter.LOG.debug("Failed to read STL file " + stlFile.getAbsolutePath() + " as bytes");
												RxLogWriter.LOG.catching(e);
											}
										}
									} else {
										addImplant = false;
									}
								} else {
									addImplant = false;
								}
							} else {
								addImplant = false;
							}
						}
						if (addImplant) {
							cimplants.add(cimp);
						}
					}
				}
			}




			for (CImplant cimp : cimplants) {

				// attribute type 9 holds the implant ID of the crown
				ImplantAttrib attr = cimp.getImplantAttrib(9);

				// Linking uses the IDs from the export, so it must run before new IDs are
				// assigned. The crown must be a generic crown from the same import, and the
				// attribute is removed once linked.
				if (attr != null) {
					int crownId = attr.getIntValue();
					for (CImplant crown : cimplants) {
						if (crown.isGenericCrown() && crown.getImplantId() == crownId) {
							cimp.setCrown(crown);
							cimp.removeImplantAttrib(attr);
							break;
						}
					}
				}
			}



			for (CImplant cimp : cimplants) {
				// Every imported implant gets a fresh ID from RxVersionConverter.getNewId.
				cimp.setId(RxVersionConverter.getNewId());
			}

			if (content instanceof CloudContent3D) {
				// For cloud content with at least one new implant, the image's current implants
				// are marked deleted and kept in the list that is set below; for other contents
				// the old implants are simply replaced.
				if (!cimplants.isEmpty() && image.getImplants() != null) {
					for (CImplant cimplant : image.getImplants()) {
						if (cimplant != null) {
							cimplant.delete();
							cimplants.add(cimplant);
						}
					}
				}
			}
			image.setImplants(cimplants);
		}
	}





	private static boolean isConverted(LinkedList<ImplantAttrib> impAttribs) {
		boolean result = false;
		// Returns true as soon as one attribute of type 8 is found; null or empty lists give
		// false.
		if (impAttribs != null) {
			for (ImplantAttrib attr : impAttribs) {
				// attribute type 8 marks a converted implant
				if (attr != null && attr.getAttribType() == 8) {
					result = true;
					break;
				}
			}
		}
		return result;
	}	

	public static LinkedList<CSurfaceOverlay> importCSurfaceOverlays(IImagingProxy proxy, CImage image, CImageContent content, String inputFolder, CUser caseCreator, LinkedList<CSurfaceOverlay> oldCOverlays, HashMap<Integer, Integer> surfIdFixMap)
	{
		LinkedList<CSurfaceOverlay> coverlays = new LinkedList<>();
		// Both a content and an input folder are required; without either, no overlays are
		// imported.
		if(content == null || inputFolder == null)
		{
			return coverlays;
		}
		boolean isViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);
		LinkedList<SurfaceOverlay> surfOverlaysContent = content.getCSurfaceOverlays();
		HashMap<SurfaceOverlay, LinkedList<RxMatrix4d>> surfMatrices = content.getSurfaceOverlayMatrices();
		HashMap<SurfaceOverlay, LinkedList<SurfOverlayAttr>> surfAttribs = content.getSurfaceOverlayAttribs();
		if(surfOverlaysContent != null && !surfOverlaysContent.isEmpty())
		{

			// Duplicates are removed by equals, keeping the first occurrence in order.
			LinkedList<SurfaceOverlay> surfOverlaysFinal = new LinkedList<SurfaceOverlay>();
			for(SurfaceOverlay overlay : surfOverlaysContent)
			{
				if(!surfOverlaysFinal.contains(overlay))
				{
					surfOverlaysFinal.add(overlay);
				}
			}

			for(SurfaceOverlay overlay : surfOverlaysFinal)
			{
				// The overlay's old ID is kept for surfIdFixMap and then cleared, so the upsert
				// creates a new record bound to this image.
				int oldId = overlay.getSurfaceOverlayID();
				overlay.setSurfaceOverlayID(0);
				CSurfaceOverlay coverlay = new CSurfaceOverlay(overlay);
				coverlay.setImageID(image.getImageID());
				boolean fileFound = false;

				// Only the plain file name of the stored original file is used, so an absolute
				// path from the exporting machine resolves inside this input folder; e.g.
				// "/srv/a/scan_1.stl" becomes inputFolder + "scan_1.stl".
				String origFileName = getPlainFileName(overlay.getOriginalFile());
				File modelFile = overlay.getOriginalFile() != null ?  new File(inputFolder + origFileName) : null;
				// Each side file is chosen by naming rule (original name plus ending) or by the
				// reference stored in the XML, as decided in findFileByRuleOrXmlReference.
				File vertsFile = findFileByRuleOrXmlReference(inputFolder, origFileName, overlay.getVerticesFile(),  "_verts.bin");
				File indsFile = findFileByRuleOrXmlReference(inputFolder, origFileName, overlay.getIndicesFile(),  "_inds.bin");
				File normalsFile = findFileByRuleOrXmlReference(inputFolder, origFileName, overlay.getNormalsFile(),  "_normals.bin");
				File surfColorsFile = findFileByRuleOrXmlReference(inputFolder, origFileName, overlay.getVertexColorsFile(),  "_surfcolors.bin");
				File texCoordsFile = findFileByRuleOrXmlReference(inputFolder, origFileName, overlay.getTextureFile(),  "_texcoords.bin");
				// An overlay counts as found if its model file or vertex file exists; this decides
				// the fallback to an old overlay below.
				if((modelFile != null && modelFile.exists()) || (vertsFile != null && vertsFile.exists()) ) fileFound = true;

				if(isViewer)
				{ //Viewer (use local file paths)
					if(modelFile != null && modelFile.exists()) overlay.setOriginalFile(modelFile.getAbsolutePath());
					if(vertsFile != null && vertsFile.exists()) overlay.setVerticesFile(vertsFile.getAbsolutePath());
					if(indsFile != null && indsFile.exists()) overlay.setIndicesFile(indsFile.getAbsolutePath());
					if(normalsFile != null && normalsFile.exists()) overlay.setNormalsFile(normalsFile.getAbsolutePath());
					if(surfColorsFile != null && surfColorsFile.exists()) overlay.setVertexColorsFile(surfColorsFile.getAbsolutePath());
					if(texCoordsFile != null && texCoordsFile.exists()) overlay.setTextureFile(texCoordsFile.getAbsolutePath());
				} else
				{ 	//Imaging
					// Non-viewer installs upload each existing file and store the server path; a
					// missing file gives null, which clears that reference.
					overlay.setOriginalFile(tryToLoadFile(image, modelFile, proxy));
					overlay.setVerticesFile(tryToLoadFile(image, vertsFile, proxy));
					overlay.setIndicesFile(tryToLoadFile(image, indsFile, proxy));
					overlay.setNormalsFile(tryToLoadFile(image, normalsFile, proxy));
					overlay.setVertexColorsFile(tryToLoadFile(image, surfColorsFile, proxy));
					overlay.setTextureFile(tryToLoadFile(image, texCoordsFile, proxy));
				}

				//check new/possible attachments, upsert 
				LinkedList<SurfOverlayAttr> newAttribs = surfAttribs.get(overlay);
						
				// For each file-path attribute type, the side file is located. On non-viewer
				// installs it is uploaded, and the attribute of that type is set to the server
				// path, or added if absent.
				for(int attrType: CSurfaceOverlay.getFilePathAttribTypesSet())
				{
					try 
					{
						File attribFile = fingCsoAttribFile(proxy, image, inputFolder, isViewer, origFileName, newAttribs, attrType );	
						if(attribFile != null)
						{
							if(!isViewer)
							{
								//if file exists try to load and replace file path
								try
								{
									byte[] csoAttribBytes = FileTools.readAsBytes(attribFile.getAbsolutePath());
									String path = proxy.saveBinaryFile(image, UUID.randomUUID().toString(), csoAttribBytes, ".bin");
									boolean attrFound = false;
									for(SurfOverlayAttr attr : newAttribs)
									{
										if(attr.getAttribType() == attrType)
										{
											attr.setStringValue(path);
											attrFound = true;
										}
									}
									if(!attrFound)
									{
										SurfOverlayAttr newAttr = new SurfOverlayAttr();
										newAttr.setAttribType(attrType);
										newAttr.setStringValue(path);
										newAttribs.add(newAttr);
									}
								} 
								catch (Exception e) 
								{
									RxLogWriter.LOG.catching(e);
								}
							} else RxLogWriter.LOG.info("No matching file for attrib: " + attrType + " - this is expected if attrib not set.");
						}
					} catch (Exception e) 
					{
						RxLogWriter.LOG.catching(e);
					}
				}

				// Without a vertex file, the mesh is built from the original model file's bytes.
				if(overlay.getVerticesFile() == null || overlay.getVerticesFile().isEmpty())
				{ //Load COverlay from (original) model file, not .bin
					byte[] fileBytes = null;
					try
					{
						fileBytes = modelFile != null && modelFile.exists() ? FileTools.readAsBytes(modelFile) : null;
					} catch (IOException e)
					{
						RxLogWriter.LOG.catching(e);
					}
					if(fileBytes != null) RxVersionConverter.loadCSurfaceOverlayFromOrigFile(coverlay, modelFile.getName(), fileBytes);
					else RxLogWriter.LOG.info("Unexpected: original model file was not found for import: " + modelFile);
				}

				// no model or vertex file found: take the original file reference from the matching old overlay
				try
				{
					// If no file came with the overlay, its original file reference is copied from
					// an old overlay. This happens only when old overlays, new overlays and matrix
					// entries all number one, or all number two with distinct data positions
					// matched by position, e.g. new position 2 takes the old overlay at position
					// 2.
					if(!fileFound && (oldCOverlays != null && !oldCOverlays.isEmpty()))
					{
						if(oldCOverlays.size() == 1 && surfOverlaysFinal.size() == 1 && surfMatrices.size() == 1)
						{
							CSurfaceOverlay oldCOverlay = oldCOverlays.getFirst();
							SurfaceOverlay oldOverlay = oldCOverlay.getSurfaceOverlay();
							if(oldOverlay != null)
							{
								overlay.setOriginalFile(oldOverlay.getOriginalFile());
							}
						}
						else if(oldCOverlays.size() == 2 && surfOverlaysFinal.size() == 2 && surfMatrices.size() == 2)
						{
							// match by data position
							CSurfaceOverlay oldCOverlay1 = oldCOverlays.getFirst();
							CSurfaceOverlay oldCOverlay2 = oldCOverlays.getLast();
							SurfaceOverlay newOverlay1 = surfOverlaysFinal.getFirst();
							SurfaceOverlay newOverlay2 = surfOverlaysFinal.getLast();
							if(oldCOverlay1.getDataPosition() != oldCOverlay2.getDataPosition() && newOverlay1.getDataPosition() != newOverlay2.getDataPosition())
							{
								if(oldCOverlay1.getDataPosition() == overlay.getDataPosition())
								{
									SurfaceOverlay oldOverlay = oldCOverlay1.getSurfaceOverlay();
									overlay.setOriginalFile(oldOverlay.getOriginalFile());
								}
								else if(oldCOverlay2.getDataPosition() == overlay.getDataPosition())
								{
									SurfaceOverlay oldOverlay = oldCOverlay2.getSurfaceOverlay();
									overlay.setOriginalFile(oldOverlay.getOriginalFile());
								}
							}
						}
						else RxLogWriter.LOG.info("Cannot import CSurfOverlay matrices (without bytedata), old COverlays " + oldCOverlays.size() + ", new ones: " + surfOverlaysFinal.size());
					}
				}
				catch(Exception e)
				{
					RxLogWriter.LOG.info("Cloud: Failed to import CSurfOverlay matrices (without bytedata). Exception: " + e.getMessage());
				}

				LinkedList<RxMatrix4d> matrices = new LinkedList<>();
				// Matrices the new wrapper already holds are flagged with status 3 and kept ahead
				// of those taken from the content.
				LinkedList<RxMatrix4d> oldMatrices = coverlay.getRxMatrices();
				if(oldMatrices != null && !oldMatrices.isEmpty())
				{
					for(RxMatrix4d rxMatrix : oldMatrices)
					{
						rxMatrix.setStatus(3);
					}
					matrices.addAll(oldMatrices);
				}
				LinkedList<RxMatrix4d> newMatrices = surfMatrices.get(overlay);
				if(newMatrices != null && !newMatrices.isEmpty())
				{
					matrices.addAll(newMatrices);
				}
				coverlay.setRxMatrices(matrices);

				LinkedList<SurfOverlayAttr> attribs = new LinkedList<>();
				LinkedList<SurfOverlayAttr> oldAttribs = coverlay.getSurfaceOverlayAttribs();
				if(oldAttribs != null && !oldAttribs.isEmpty())
				{
					for(SurfOverlayAttr attrib : oldAttribs)
					{
						attrib.setStatus(3);
						if(CSurfaceOverlay.getFilePathAttribTypesSet().contains(attrib.getAttribType()))
						{
							
						}
					}
					attribs.addAll(oldAttribs);
				}
				// New attributes are cleared of IDs and attached; an overlay with no attributes is
				// locked.
				if(newAttribs != null && !newAttribs.isEmpty())
				{
					for(SurfOverlayAttr attrib : newAttribs)
					{
						attrib.setAttribID(0);
						attrib.setSurfaceOverlayID(0);
						attribs.add(attrib);
					}
				} else coverlay.setLocked(true);
				coverlay.setSurfaceOverlayAttribs(attribs);

				// History info is cleared before the upsert.
				coverlay.clearHistoryInfo();

				if(caseCreator != null && coverlay.getSurfaceOverlay() != null)
				{
					coverlay.getSurfaceOverlay().setUpdatedBy(caseCreator.getPersonID());
				}

				try
				{
					// After the upsert the overlay is reselected to obtain the stored version. If
					// the old ID was positive, the old-to-new pair, e.g. 17→342, goes into
					// surfIdFixMap.
					coverlay = proxy.upsertCSurfaceOverlay(coverlay, true);
					LinkedList<CSurfaceOverlay> importedCoverlays = proxy.selectCSurfaceOverlay(coverlay.getSurfaceOverlay(), true);
					if(importedCoverlays != null && !importedCoverlays.isEmpty())
					{
						coverlay = importedCoverlays.getFirst();
					}
					int newId = coverlay.getId();
					if(oldId > 0)
					{
						RxLogWriter.LOG.debug("Replacing old surf id '" + oldId + "' with new one: " + newId);
						surfIdFixMap.put(oldId, newId);
					}
				}
				catch(Exception e)
				{
					RxLogWriter.LOG.catching(e);
				} 

				// Added even if persistence failed; in that case no ID mapping is recorded.
				coverlays.add(coverlay);

			}

		}

		return coverlays;
	}

	
	/**
	 * Imports surface overlays whose surface images are already stored, found by their SOP instance UID.
	 */
	private static LinkedList<CSurfaceOverlay> importCSurfaceOverlays(IImagingProxy imagingProxy, CImage cimage, CImageContent content, CUser caseCreator, LinkedList<CSurfaceOverlay> oldCoverlays, HashMap<Integer, Integer> surfIdFixMap)
	{
		// prepare to persist new cso list
		LinkedList<CSurfaceOverlay> coverlays = new LinkedList<>();
		if(content == null) return coverlays;

		LinkedList<SurfaceOverlay> surfOverlaysContent = content.getCSurfaceOverlays();
		HashMap<SurfaceOverlay, LinkedList<RxMatrix4d>> surfMatrices = content.getSurfaceOverlayMatrices();
		HashMap<SurfaceOverlay, LinkedList<SurfOverlayAttr>> surfAttribs = content.getSurfaceOverlayAttribs();
		if(surfOverlaysContent == null || surfOverlaysContent.isEmpty()) return coverlays;

		// get rid of duplicates
		LinkedList<SurfaceOverlay> surfOverlaysFinal = surfOverlaysContent.stream().distinct().collect(Collectors.toCollection(LinkedList::new));
		// loop all surfaces of this csi
		for(SurfaceOverlay overlay : surfOverlaysFinal)
		{
			// gather some info
			int oldId = overlay.getSurfaceOverlayID();
			overlay.setSurfaceOverlayID(0);
			CSurfaceOverlay coverlay = new CSurfaceOverlay(overlay);
			coverlay.setImageID(cimage.getImageID());

			// only surfaces with an instance UID attribute are imported
			LinkedList<SurfOverlayAttr> newAttribs = surfAttribs.get(overlay);
			// Only overlays carrying an attribute of type 11 are imported. Its string is the SOP
			// instance UID written by exportCSurfaceOverlaysToContent and is used to find the
			// stored surface image.
			Optional<SurfOverlayAttr> instanceUidAttr = newAttribs.stream().filter(p -> p.getAttribType() == 11).findAny();	
			if(!instanceUidAttr.isPresent()) continue;

			// check if this surface is in the database
			LinkedList<ImageAttrib> surfImages = null;
			try 
			{
				surfImages = imagingProxy.findImagesBySOPInstanceUID(new LinkedList<String>(Arrays.asList(instanceUidAttr.get().getStringValue())));
			} catch (Exception e1) 
			{
				RxLogWriter.LOG.error(e1);
			}
			if(surfImages == null || surfImages.isEmpty()) continue;
			
			// get the actual surface from the db
			ImageInfo info = new ImageInfo();
			// The first image found with that UID is loaded. A failed lookup or load skips the
			// overlay, which then gets no ID mapping.
			info.setImageID(surfImages.getFirst().getImageID());
			CImage surfCImage = null;
			try
			{
				surfCImage = imagingProxy.getCImage(info, true, false);
			}
			catch (Exception e1) 
			{
				RxLogWriter.LOG.error(e1);
			}
			if(surfCImage == null) continue;
			
			// copy the set fields of the incoming overlay onto the stored surface
			updateSurfaceOverlayFields(surfCImage, overlay);
			
			LinkedList<RxMatrix4d> matrices = new LinkedList<>();
			LinkedList<RxMatrix4d> oldMatrices = coverlay.getRxMatrices();
			if(oldMatrices != null && !oldMatrices.isEmpty())
			{
				oldMatrices.stream().forEach(p -> p.setStatus(3));
				matrices.addAll(oldMatrices);
			}
			LinkedList<RxMatrix4d> newMatrices = surfMatrices.get(overlay);
			if(newMatrices != null && !newMatrices.isEmpty())
			{
				matrices.addAll(newMatrices);
			}
			coverlay.setRxMatrices(matrices);

			LinkedList<SurfOverlayAttr> attribs = new LinkedList<>();
			LinkedList<SurfOverlayAttr> oldAttribs = coverlay.getSurfaceOverlayAttribs();
			if(oldAttribs != null && !oldAttribs.isEmpty())
			{
				oldAttribs.forEach(p -> p.setStatus(3));
				attribs.addAll(oldAttribs);
			}
			if(newAttribs != null && !newAttribs.isEmpty())
			{
				for(SurfOverlayAttr attrib : newAttribs)
				{
					attrib.setAttribID(0);
					attrib.setSurfaceOverlayID(0);
					attribs.add(attrib);
				}
			} 
			else coverlay.setLocked(true);
			coverlay.setSurfaceOverlayAttribs(attribs);

			coverlay.clearHistoryInfo();

			// finally persist this cso
			if(caseCreator != null && coverlay.getSurfaceOverlay() != null)
			{
				coverlay.getSurfaceOverlay().setUpdatedBy(caseCreator.getPersonID());
			}
			try
			{
				coverlay = imagingProxy.upsertCSurfaceOverlay(coverlay, true);
				LinkedList<CSurfaceOverlay> importedCoverlays = imagingProxy.selectCSurfaceOverlay(coverlay.getSurfaceOverlay(), true);
				if(importedCoverlays != null && !importedCoverlays.isEmpty())
				{
					coverlay = importedCoverlays.getFirst();
				}
				int newId = coverlay.getId();
				if(oldId > 0)
				{
					RxLogWriter.LOG.debug("Replacing old surf id '" + oldId + "' with new one: " + newId);
					surfIdFixMap.put(oldId, newId);
				}
			}
			catch(Exception e)
			{
				RxLogWriter.LOG.catching(e);
			} 

			coverlays.add(coverlay);
		}
		return coverlays;
	}

	private static void updateSurfaceOverlayFields(CImage surfCImage, SurfaceOverlay newSurf)
	{
		// Only values that look set are copied: rotation and transparency outside ±0.01 (0.005 is
		// ignored, -0.2 is copied); color, data position and overlay type above 0; and a non-null
		// comment and model. Visibility is always copied.
		if(newSurf.getRotation() > 0.01 || newSurf.getRotation() < -0.01) 
		{
			surfCImage.getCSurfaceOverlays().getFirst().getSurfaceOverlay().setRotation(newSurf.getRotation());
		}
		
		if(newSurf.getTransparency() > 0.01 || newSurf.getTransparency() < -0.01) 
		{
			surfCImage.getCSurfaceOverlays().getFirst().getSurfaceOverlay().setTransparency(newSurf.getTransparency());
		}
		
		if(newSurf.getColor() > 0) 
		{
			surfCImage.getCSurfaceOverlays().getFirst().getSurfaceOverlay().setColor(newSurf.getColor());
		}
		
		if(newSurf.getDataPosition() > 0) 
		{
			surfCImage.getCSurfaceOverlays().getFirst().getSurfaceOverlay().setDataPosition(newSurf.getDataPosition());
		}
		
		surfCImage.getCSurfaceOverlays().getFirst().getSurfaceOverlay().setVisibility(newSurf.getVisibility());
		
		if(newSurf.getCommentText() != null) 
		{
			surfCImage.getCSurfaceOverlays().getFirst().getSurfaceOverlay().setCommentText(newSurf.getCommentText());
		}
		
		if(newSurf.getModel() != null) 
		{
			surfCImage.getCSurfaceOverlays().getFirst().getSurfaceOverlay().setModel(newSurf.getModel());
		}
		
		if(newSurf.getOverlayType() > 0) 
		{
			surfCImage.getCSurfaceOverlays().getFirst().getSurfaceOverlay().setOverlayType(newSurf.getOverlayType());
		}
	}

	public static File fingCsoAttribFile(IImagingProxy proxy, CImage image, String inputFolder, boolean isViewer, String origFileName, LinkedList<SurfOverlayAttr> newAttribs, int attrType )
	{
		File matchFile = null;
		
		// Exactly one file found by naming rule is returned directly; with none or several, the
		// attribute paths from the XML are tried instead.
		ArrayList<File> matchingAttribFiles = fetchCsoAttribFilesByNamingRule(inputFolder, origFileName, attrType);
		if(matchingAttribFiles.size() >= 1 && matchingAttribFiles.size() <= 1)
		{
			// exactly one file found by naming rule
			if(matchingAttribFiles.size() == 1)
			{
				matchFile = matchingAttribFiles.get(0);
			} 
		}
		else // look up the file paths of the attribs and check if they correspond to files in input dir
		{
			if(newAttribs != null && !newAttribs.isEmpty())
			{
				for(SurfOverlayAttr attr : newAttribs)
				{
					try 
					{
						if(attr != null && attr.getAttribType() == attrType)
						{
							String filePath = attr.getStringValue();
							// Attribute paths are taken relative to the input folder and must lie
							// inside it and exist.
							File attribFile = filePath != null && !filePath.isEmpty() ? new File(inputFolder + filePath) : null;
							if(attribFile != null && isInsideFolder(inputFolder, attribFile) && attribFile.exists())
							{
								// Viewers rewrite the attribute to the absolute local path and get
								// null back. Other installs get the file, with the last matching
								// attribute winning.
								if(isViewer)
								{
									attr.setStringValue(attribFile.getAbsolutePath());
								} else
								{
									matchFile = attribFile;
								}
							} else RxLogWriter.LOG.info("Unexpected: incoming surfaceoverlay bin file not found: " + filePath);
						}
					} catch (Exception e) 
					{
						RxLogWriter.LOG.catching(e);
					}
				}
			}
		}
		
		return matchFile;
	}


   private static ArrayList<File> fetchCsoAttribFilesByNamingRule(String inputFolder, String origFileName, int attrType)
   {
      ArrayList<File> matchingFiles = new ArrayList<File>();
      File inputDir = new File(inputFolder);
      if(inputDir.exists() && inputDir.isDirectory())
      {
         File[] files = inputDir.listFiles();
         for(File file : files)
         {
            // Names are lower-cased and trimmed, but origFileName is compared as given, so it must
            // be lower case to match; e.g. "scan.stl" matches "Scan.STL_attr7.bin" for type 7.
            String filename = file.getName().toLowerCase().trim();
            String scoAttribEnding = "_attr" + attrType + ".bin";
            if(origFileName != null && filename.contains(origFileName) && filename.endsWith(scoAttribEnding.toLowerCase()))
            {
               matchingFiles.add(file);
            }
         }
      }
      return matchingFiles;
   }

   private static File findFileByRuleOrXmlReference(String inputFolder, String origFileName, String filenameByXml, String csoEnding)
   {
      File matchFile = null;
      // A single naming-rule match wins. With none or several, a valid file named by the XML wins.
      // With several and no valid XML file, the first rule match in directory listing order is
      // taken; otherwise the result is null.
      ArrayList<File> filesByNamingRule = fetchFilesByNamingRule(inputFolder, origFileName, csoEnding);
      // The XML reference is reduced to its plain file name and looked up in the input folder.
      File fileByXmlRef = filenameByXml != null ? new File(inputFolder + getPlainFileName(filenameByXml)) : null;
      boolean fileByXmlRefValid = fileByXmlRef != null && fileByXmlRef.exists() && fileByXmlRef.isFile();
      if(filesByNamingRule.size() < 1 && fileByXmlRefValid)
      {
         matchFile = fileByXmlRef;
      }
      else if(filesByNamingRule.size() > 1 && fileByXmlRefValid)
      {
         RxLogWriter.LOG.debug("Ambiguous amount of files matching '" + origFileName + "' with ending '" + csoEnding + "'");
         matchFile = fileByXmlRef;
      }
      else if(filesByNamingRule.size() > 0)
      {
         matchFile = filesByNamingRule.get(0);
      }
      return matchFile;
   }

   private static ArrayList<File> fetchFilesByNamingRule(String inputFolder, String origFileName, String csoEnding)
   {
      ArrayList<File> matchingFiles = new ArrayList<File>();
      File inputDir = new File(inputFolder);
      if(inputDir.exists() && inputDir.isDirectory())
      {
         File[] files = inputDir.listFiles();
         for(File file : files)
         {
            String filename = file.getName().toLowerCase().trim();
            // Same naming rule as for the attribute files, using the mesh ending, e.g. "scan.stl"
            // matches "scan.stl_verts.bin".
            if(origFileName != null && filename.contains(origFileName) && filename.endsWith(csoEnding.toLowerCase()))
            {
               matchingFiles.add(file);
            }
         }
      }
      return matchingFiles;
   }

   private static String getPlainFileName(String originalFileName)
   {
      try
      {
         // Strips directories, e.g. "/a/b/scan.stl" gives "scan.stl". A null name makes the File
         // constructor throw, which is logged, and null is returned.
         File originalFile = new File(originalFileName);
         return originalFile.getName();
      }
      catch(Exception e)
      {
         RxLogWriter.LOG.catching(e);
      }
      return null;
   }

   private static boolean isInsideFolder(String folder, File file)
   {
      try
      {
         // Both paths are made canonical, so ".." and links are resolved before the prefix test; a
         // null or empty folder means the working directory.
         File base = new File(folder == null || folder.isEmpty() ? "." : folder).getCanonicalFile();
         String basePath = base.getPath();
         // The trailing separator keeps "/inbox/x" from passing as inside "/in"; the folder itself
         // does not count as inside.
         String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
         return file.getCanonicalPath().startsWith(prefix);
      }
      catch(IOException e)
      {
         RxLogWriter.LOG.catching(e);
      }
      return false;
   }

   private static String tryToLoadFile(CImage image, File modelFile, IImagingProxy proxy)
   {
      String path = null;
      try
      {
         if(modelFile != null && modelFile.exists())
         {
            byte[] stlBytes = FileTools.readAsBytes(modelFile.getAbsolutePath());
            if(stlBytes != null && stlBytes.length > 0)
            {
               // The extension is the lower-cased text after the last dot, e.g. "Scan.STL" gives
               // ".stl"; a name without a dot is used whole, so "model" gives ".model".
               String[] fileParts = modelFile.getName().trim().toLowerCase(Locale.ROOT).split("\\.");
               String fileExtension = "." + (fileParts.length > 0 ? fileParts[fileParts.length - 1] : "unknown");
               // Stored under a random UUID name. The server path is returned, or null if the file
               // is missing or empty or the upload fails.
               path = proxy.saveBinaryFile(image, UUID.randomUUID().toString(), stlBytes, fileExtension);
            }
         }
      }
      catch(Exception e)
      {
         RxLogWriter.LOG.catching(e);
      }
      return path;
   }

   public static void exportImageAttribs(CImageContent content, ExportCase exportCase, LinkedList<ImageAttrib> imgAttribs)
   {
      LinkedList<ImageAttrib> attribs = new LinkedList<ImageAttrib>();
      // With segmented jaws excluded, attribute 1504 (the jaw record file) is dropped; otherwise
      // the image's own list is set on the content unchanged.
      if(!exportCase.includeSegmentedJaws())
      {
         for(ImageAttrib attrib : imgAttribs)
         {
            if(attrib.getAttribType() != 1504)
            {
               attribs.add(attrib);
            }
         }
         content.setImageAttribs(attribs);
      }
      else
      {
         content.setImageAttribs(imgAttribs);
      }
   }

   public static void importImageAttribs(CImageContent content, CImage image, String inputFolder, String xmlFilePath, CUser caseCreator)
   {
      if(content == null || image == null)
      {
         return;
      }
      LinkedList<ImageAttrib> imgAttribs = content.getImageAttribs();
      if(imgAttribs != null)
      {
         ListIterator itr = imgAttribs.listIterator();
         while(itr.hasNext())
         {
            ImageAttrib attrib = (ImageAttrib) itr.next();
            int attribType = attrib.getAttribType();
            // Type 1 attributes are never imported. Every other one goes through the IO scan path
            // check, which only drops IO scan attributes whose STL is missing.
            if(attribType != 1)
            {
               if(checkAndUpdatePathOfIOScanImageAttrib(xmlFilePath, attrib, attribType))
               {
                  if(caseCreator != null)
                  {
                     attrib.setUpdatedBy(caseCreator.getPersonID());
                  }
                  // The attribute ID is cleared so replaceAttribute stores it as a new attribute
                  // for this image.
                  attrib.setAttribID(0);
                  image.replaceAttribute(attrib);
               }
               // jaw tracking records stored as a separate XML file
               if(attribType == 1504)
               {
                  // Jaw tracking records are read from the file named by the attribute, relative
                  // to the input folder, with the simple XML Persister.
                  String source = attrib.getStringValue();
                  if(source != null)
                  {
                     File file = new File(inputFolder + source);
                     // A path leading outside the input folder is logged and not read.
                     if(!isInsideFolder(inputFolder, file))
                     {
                        RxLogWriter.LOG.info("Exception: could not import JT records as the file is outside the input folder: " + file.getAbsolutePath());
                     }
                     else if(file.exists())
                     {
                        try
                        {
                           byte[] jawRecBytes = FileTools.readAsBytes(file.getAbsolutePath());
                           if(jawRecBytes != null)
                           {
                              ByteArrayInputStream inputStream = new ByteArrayInputStream(jawRecBytes);
                              Serializer persister = new Persister();
                              RecordingsXML rXML = persister.read(RecordingsXML.class, inputStream, false);
                              ArrayList<Record> jawTrackingRecords = rXML.getList();
                              // The records replace the image's jaw tracking records; a parse
                              // failure is only logged.
                              image.setJawTrackingRecords(jawTrackingRecords);
                           }
                        }
                        catch(Exception ex)
                        {
                           RxLogWriter.LOG.error(ex);
                        }
                     }
                     else
                     {
                        RxLogWriter.LOG.info("Exception: could not import JT records as the file was not found: " + file.getAbsolutePath());
                     }
                  }
               }
            }
         }
      }
   }

   public static void exportCImplants(CImageContent content, ExportCase exportCase, LinkedList<CImplant> implants, String name, String folderPath)
   {
      HashMap<Implant, Abutment> implantHash = new HashMap<Implant, Abutment>();
      HashMap<Implant, CSleeve> sleeveHash = new HashMap<Implant, CSleeve>();
      HashMap<Implant, LinkedList<ImplantAttrib>> impAttribHash = new HashMap<Implant, LinkedList<ImplantAttrib>>();
      HashMap<Implant, LinkedList<RxMatrix4d>> impMatrices = content.getImplantMatrices();
      // The first pass handles IO scans and segmented teeth, sorted by ascending implant ID.
      LinkedList<CImplant> sorted = new LinkedList<CImplant>();
      for(CImplant cimp : implants)
      {
         if(cimp.isIOScan() || cimp.isSegmentedTooth())
         {
            sorted.add(cimp);
         }
      }
      if(!sorted.isEmpty())
      {
         Collections.sort(sorted, new Comparator<CImplant>()
         {
            @Override
            public int compare(CImplant m1, CImplant m2)
            {
               return m1.getImplantId() - m2.getImplantId();
            }
         });
         for(CImplant cimp : sorted)
         {
            if(cimp.isDeleted())
            {
               continue;
            }
            // Entries whose kind is not switched on by the export case are only logged.
            if((!cimp.isIOScan() || !exportCase.includeIOScans()) && (!cimp.isSegmentedTooth() || !exportCase.includeSegmentedTooth()))
            {
               RxLogWriter.LOG.error("cimp type " + cimp.getImplantType());
            }
            else
            {
               Implant imp = new Implant(cimp.getImplant());
               if((cimp.isSegmentedTooth() && exportCase.includeSegmentedTooth()) ||
                  (cimp.isIOScan() && exportCase.includeIOScans()))
               {
                  // When an export mesh exists, its control points replace the geometry: the upper
                  // point becomes occlusal and the lower one apical, one diameter fills all three
                  // diameter fields, and the length is set; IO scans also get rotation 0.
                  Point3d upperCtrl = cimp.getExportUpperCtrl();
                  if(upperCtrl != null)
                  {
                     Point3d lowerCtrl = cimp.getExportLowerCtrl();
                     double length = cimp.getExportLength();
                     double diam = cimp.getExportDiam();
                     imp.setOcclusalX(upperCtrl.x);
                     imp.setOcclusalY(upperCtrl.y);
                     imp.setOcclusalZ(upperCtrl.z);
                     imp.setApicalX(lowerCtrl.x);
                     imp.setApicalY(lowerCtrl.y);
                     imp.setApicalZ(lowerCtrl.z);
                     imp.setApicalDiam(diam);
                     imp.setOcclusalDiam(diam);
                     imp.setDisplayDiam(diam);
                     imp.setImplantLength(length);
                     if(cimp.isIOScan())
                     {
                        imp.setRotation(0.0);
                     }
                  }
                  LinkedList<ImplantAttrib> implantAttribs = new LinkedList<ImplantAttrib>();
                  // Only attribute 8 is exported for these entries, inside a one-element list.
                  implantAttribs.add(cimp.getImplantAttrib(8));
                  impAttribHash.put(imp, implantAttribs);
               }
               // Scan and tooth entries have no abutment.
               implantHash.put(imp, null);
            }
         }
      }
      // The second pass adds ordinary implants only when implants and nerves are included; deleted
      // entries and scan or tooth entries are skipped.
      if(exportCase.includeImplantsAndNerves())
      {
         for(CImplant cimp : implants)
         {
            if(cimp.isDeleted())
            {
               continue;
            }
            if(cimp.isIOScan() || cimp.isSegmentedTooth())
            {
               continue;
            }
            Implant imp = new Implant(cimp.getImplant());
            if(cimp.hasAbutment())
            {
               implantHash.put(imp, cimp.getAbutment());
            }
            else
            {
               implantHash.put(imp, null);
            }
            LinkedList<RxMatrix4d> matrices = cimp.getRxMatrices();
            if(matrices != null)
            {
               // Matrices go into the content's existing matrix map, which is set back on the
               // content below.
               impMatrices.put(imp, matrices);
            }
            CImplant crown = cimp.getCrown();
            if(crown != null)
            {
               LinkedList<ImplantAttrib> implantAttribs = new LinkedList<ImplantAttrib>();
               // Crown links are exported as attribute 9 holding the crown's implant ID, created
               // when missing; importCImplants turns it back into a crown link.
               ImplantAttrib impAttrib = cimp.getImplantAttrib(9);
               if(impAttrib == null)
               {
                  impAttrib = new ImplantAttrib();
                  impAttrib.setImplantID(cimp.getImplantId());
                  impAttrib.setAttribType(9);
                  impAttrib.setIntValue(crown.getImplantId());
               }
               implantAttribs.add(impAttrib);
               impAttribHash.put(imp, implantAttribs);
            }
            if(cimp.hasSleeve())
            {
               sleeveHash.put(imp, cimp.getSleeve());
            }
         }
      }
      content.setImplants(implantHash);
      content.setImplantMatrices(impMatrices);
      // The attribute and sleeve maps are set only when non-empty, so a content's earlier maps
      // survive otherwise.
      if(!impAttribHash.isEmpty())
      {
         content.setImplantAttribs(impAttribHash);
      }
      if(!sleeveHash.isEmpty())
      {
         content.setSleeves(sleeveHash);
      }
   }
   private static String fetchAndWriteFileFromServer(ExportCase exportCase, String targetFile, String sourceFileOnServer)
   {
      String exportPath = null;
      IImagingProxy imagingProxy = exportCase.getImagingProxy();
      SerializableRmiInputStream tempFileStream = null;
      try
      {
         // Streams the stored file from the server into targetFile. Returns the written file's
         // absolute path, or null on any failure, and closes the stream in every case.
         tempFileStream = imagingProxy.streamBinaryFileFromServerToClient(sourceFileOnServer);
         if(tempFileStream != null)
         {
            File newFile = FileTools.writeInputStreamToFile(new File(targetFile), tempFileStream);
            if(newFile != null && newFile.exists())
            {
               exportPath = newFile.getAbsolutePath();
            }
         }
      }
      catch(Exception e)
      {
         RxLogWriter.LOG.catching(e);
      }
      finally
      {
         if(tempFileStream != null)
         {
            try
            {
               tempFileStream.close();
            }
            catch(Exception ee)
            {
               RxLogWriter.LOG.catching(ee);
            }
         }
      }
      return exportPath;
   }

   private static String fetchAndWriteVertsAndIndsFromServer(ExportCase exportCase, String targetFile, SurfaceOverlay soverlay, File output)
   {
      String exportPath = null;
      IImagingProxy imagingProxy = exportCase.getImagingProxy();
      try
      {
         // Vertex and index files are read locally when the stored path exists on this machine,
         // otherwise fetched from the server, and then converted to float and int arrays.
         String vertsPathOnServer = soverlay.getVerticesFile();
         String indsPathOnServer = soverlay.getIndicesFile();
         CSurfaceOverlay csoTemp = new CSurfaceOverlay(soverlay);
         byte[] vertBytes = null;
         File vertsFile = new File(vertsPathOnServer);
         if(vertsFile.exists() && vertsFile.isFile())
         {
            vertBytes = FileTools.readAsBytes(vertsFile);
         }
         else
         {
            vertBytes = imagingProxy.getBinaryFile(vertsPathOnServer);
         }
         if(vertBytes != null && vertBytes.length > 0)
         {
            csoTemp.setVerticesF(RxMeshTools.convertByteToFloatArray(vertBytes));
         }
         byte[] indiceBytes = null;
         File indicesFile = new File(indsPathOnServer);
         if(indicesFile.exists() && indicesFile.isFile())
         {
            indiceBytes = FileTools.readAsBytes(indicesFile);
         }
         else
         {
            indiceBytes = imagingProxy.getBinaryFile(indsPathOnServer);
         }
         if(indiceBytes != null && indiceBytes.length > 0)
         {
            csoTemp.setAllIndices(RxMeshTools.convertByteToIntArray(indiceBytes));
         }
         // Writes the mesh as STL to output and returns its path; any failure is logged and null
         // is returned.
         StlFileWriter.writeSTL(csoTemp.getVerticesAsPoint3f(), null, csoTemp.getAllIndices(), output);
         exportPath = output.getAbsolutePath();
      }
      catch(Exception e)
      {
         RxLogWriter.LOG.catching(e);
      }
      return exportPath;
   }

    public static LinkedList<CImplant> exportCSurfaceOverlays(CImageContent content, ExportCase exportCase, LinkedList<CSurfaceOverlay> csurfaceoverlays, String name, String path) {
        LinkedList<CImplant> cimplantsTO = new LinkedList();
        Vector<CSurfaceOverlay> c_teeth = new Vector();
        Vector<CSurfaceOverlay> c_jaws = new Vector();
        Vector<CSurfaceOverlay> c_surfaces = new Vector();
        boolean isViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);
        //Sort overlays into segmented teeth, segmented jaws and other surfaces
        for (CSurfaceOverlay csurfaceoverlay : csurfaceoverlays) {
            if (csurfaceoverlay.isDeleted()) {
                continue;
            }
            if (csurfaceoverlay.isSegmentedTooth()) {
                c_teeth.add(csurfaceoverlay);
            }
            else if (csurfaceoverlay.isSegmentedJaw()) {
                c_jaws.add(csurfaceoverlay);
            }
            else {
                c_surfaces.add(csurfaceoverlay);
            }
        }
        LinkedList<SurfaceOverlay> overlayHash = new LinkedList<>();
        HashMap<SurfaceOverlay, LinkedList<RxMatrix4d>> opposingOverlayHash = new HashMap();
        HashMap<SurfaceOverlay, LinkedList<SurfOverlayAttr>> surfaceOverlayAttribs = new HashMap<>();
        // Counter for the IO scan file numbers; it only advances in the surfaces loop.
        int stlCnt = 1;
        String fileNumber = null;
        String fileName = name;
        String geometryName = null;
        if (exportCase.includeSegmentedJaws()) {
            if (!c_jaws.isEmpty()) {
                for (CSurfaceOverlay csurfaceoverlay : c_jaws) {
                    fileName = name;
                    if (fileName == null) {
                        fileName = "";
                    }
                    else {
                        fileName += "_";
                    }
                    // Jaws are named base + "_" + the lower-jaw name for overlay type 2, or the
                    // upper-jaw name otherwise, plus ".stl".
                    geometryName = fileName + (csurfaceoverlay.getOverlayType() == 2 ? ExportCase.LOWER_JAW : ExportCase.UPPER_JAW) + ".stl";
                    SurfaceOverlay overlay = new SurfaceOverlay(csurfaceoverlay.getSurfaceOverlay());
                    LinkedList<SurfOverlayAttr> overlayAttribs = copyOverlayAttribs(csurfaceoverlay);
                    if (!csurfaceoverlay.isSegmentedTooth()) {
                        // Rotation is reset for every overlay except segmented teeth.
                        overlay.setRotation(0);
                    }
                    // Viewers list the overlay with its existing paths and write no files.
                    if (isViewer) {
                        overlayHash.add(overlay);
                        if (!overlayAttribs.isEmpty()) {
                            surfaceOverlayAttribs.put(overlay, overlayAttribs);
                        }
                    }
                    else {
                        // Without incremental update, the server vertex and index paths are
                        // dropped from the exported overlay.
                        if (!exportCase.isIncrementialUpdateEnabled()) {
                            overlay.setIndicesFile(null);
                            overlay.setVerticesFile(null);
                        }
                        String exportToFile = exportSurfaceOverlaySTL(exportCase, csurfaceoverlay, geometryName, path, overlay, overlayAttribs, null);
                        if (exportToFile != null) {
                            File outFile = new File(exportToFile);
                            // The exported overlay keeps only the file name, not the folder, so
                            // the import resolves it relative to its input folder.
                            overlay.setOriginalFile(outFile.getName());
                            overlayHash.add(overlay);
                            if (!overlayAttribs.isEmpty()) {
                                surfaceOverlayAttribs.put(overlay, overlayAttribs);
                            }
                            // For the launch export, the written jaw paths are handed to the
                            // export case: the lower one for type 2, the upper one otherwise.
                            if (exportCase.isOrthoStudioLaunch()) {
                                if (csurfaceoverlay.getOverlayType() == 2) {
                                    exportCase.setOrthoLaunchLowerJawFile(exportToFile);
                                }
                                else {
                                    exportCase.setOrthoLaunchUpperJawFile(exportToFile);
                                }
                            }
                        }
                    }
                }
            }
        }
        if (exportCase.includeIOScans()) {
            if (!c_surfaces.isEmpty()) {
                for (CSurfaceOverlay csurfaceoverlay : c_surfaces) {
                    fileName = name;
                    int dataUID = csurfaceoverlay.getDataPosition();
                    if (fileName == null) {
                        // Without a base name, data positions 1 and 2 choose the upper and lower
                        // IO scan names; any other position gets the plain IO scan name.
                        fileName = ExportCase.IOSCAN;
                        if (dataUID == 1) {
                            fileName = ExportCase.UPPER_IOSCAN;
                        }
                        else if (dataUID == 2) {
                            fileName = ExportCase.LOWER_IOSCAN;
                        }
                    }
                    fileNumber = String.valueOf(stlCnt);
                    // E.g. base "case" and the second IO scan give "case_2.stl"; the number
                    // advances even when an export failed, so numbers follow overlay order.
                    geometryName = fileName + "_" + fileNumber + ".stl";
                    SurfaceOverlay overlay = new SurfaceOverlay(csurfaceoverlay.getSurfaceOverlay());
                    LinkedList<SurfOverlayAttr> overlayAttribs = copyOverlayAttribs(csurfaceoverlay);
                    if (!csurfaceoverlay.isSegmentedTooth()) {
                        overlay.setRotation(0);
                    }
                    if (isViewer) {
                        overlayHash.add(overlay);
                        if (!overlayAttribs.isEmpty()) {
                            surfaceOverlayAttribs.put(overlay, overlayAttribs);
                        }
                    }
                    else {
                        if (!exportCase.isIncrementialUpdateEnabled()) {
                            overlay.setIndicesFile(null);
                            overlay.setVerticesFile(null);
                        }
                        String exportToFile = exportSurfaceOverlaySTL(exportCase, csurfaceoverlay, geometryName, path, overlay, overlayAttribs, cimplantsTO);
                        if (exportToFile != null) {
                            File outFile = new File(exportToFile);
                            overlay.setOriginalFile(outFile.getName());
                            overlayHash.add(overlay);
                            if (!overlayAttribs.isEmpty()) {
                                surfaceOverlayAttribs.put(overlay, overlayAttribs);
                            }
                            if (exportCase.isOrthoStudioLaunch()) {
                                if (dataUID == 2) {
                                    exportCase.setOrthoLaunchLowerIOScanFile(exportToFile);
                                }
                                else if (dataUID == 1) {
                                    exportCase.setOrthoLaunchUpperIOScanFile(exportToFile);
                                }
                            }
                        }
                    }
                    ++stlCnt;
                    // Matrices are exported per overlay only when mesh orientation is exported as
                    // matrices.
                    if (exportCase.includeMeshOrientationAsMatrix()) {
                        LinkedList<RxMatrix4d> opposingSurfaces = csurfaceoverlay.getRxMatrices();
                        if (opposingSurfaces != null && !opposingSurfaces.isEmpty()) {
                            opposingOverlayHash.put(overlay, opposingSurfaces);
                        }
                    }
                }
            }
        }
        if (exportCase.includeSegmentedTooth()) {
            if (!c_teeth.isEmpty()) {
                // Arch-as-one writes one combined binary STL per jaw instead of one file per
                // tooth.
                if (exportCase.teethArchAsOne()) {
                    Vector<CSurfaceOverlay> upperTeeth = new Vector();
                    Vector<CSurfaceOverlay> lowerTeeth = new Vector();
                    int countUpperTriangles = 0;
                    int countLowerTriangles = 0;
                    for (CSurfaceOverlay csurfaceoverlay : c_teeth) {
                        fileNumber = csurfaceoverlay.getSurfaceOverlay().getModel();
                        // A tooth counts as upper when ToothMask says so or when it is an already
                        // united upper model; all others go to the lower file.
                        if (ToothMask.isUpperTeeth(fileNumber, 0) || fileNumber.equals("UNITED UPPER TEETH")) {
                            countUpperTriangles += csurfaceoverlay.getTriangleCount();
                            upperTeeth.add(csurfaceoverlay);
                            continue;
                        }
                        countLowerTriangles += csurfaceoverlay.getTriangleCount();
                        lowerTeeth.add(csurfaceoverlay);
                    }
                    // Binary STL layout: an 80-byte zero header, then the triangle count as a
                    // 32-bit little-endian integer written byte by byte, then the triangles.
                    byte[] header = new byte[80];
                    DataOutputStream out = null;
                    FileOutputStream bais = null;
                    DataOutputStream outLower = null;
                    FileOutputStream baisLower = null;
                    try {
                        if (!upperTeeth.isEmpty()) {
                            SurfaceOverlay overlay = new SurfaceOverlay(upperTeeth.firstElement().getSurfaceOverlay());
                            LinkedList<SurfOverlayAttr> overlayAttribs = copyOverlayAttribs(upperTeeth.firstElement());
                            if (name == null) {
                                fileName = ExportCase.UPPER_TEETH + ".stl";
                            }
                            else {
                                fileName = name + "_" + ExportCase.UPPER_TEETH + ".stl";
                            }
                            // A doubled trailing separator is reduced to one.
                            if (path.endsWith(FileTools.getFileSeparator()) && path.substring(0, path.length() - 1).endsWith(FileTools.getFileSeparator())) {
                                path = path.substring(0, path.length() - 1);
                            }
                            overlay.setOriginalFile(fileName);
                            // The combined model is recorded as one overlay of type 4 under the
                            // united name, using the first tooth's overlay and attributes as the
                            // template.
                            overlay.setModel("UNITED UPPER TEETH");
                            overlay.setOverlayType(4);
                            overlay.setCommentText("United on export");
                            overlay.setRotation(0);
                            overlayHash.add(overlay);
                            if (!overlayAttribs.isEmpty()) {
                                surfaceOverlayAttribs.put(overlay, overlayAttribs);
                            }
                            String exportToFile = path.endsWith(FileTools.getFileSeparator()) ? path + fileName : path + FileTools.getFileSeparator() + fileName;
                            bais = new FileOutputStream(exportToFile);
                            out = new DataOutputStream(new BufferedOutputStream(bais, 1048576));
                            out.write(header);
                            // The count is the sum of the getTriangleCount() values divided by 3;
                            // e.g. 900 + 600 gives 500, written as bytes 0xF4, 0x01, 0x00, 0x00.
                            int countStl = countUpperTriangles / 3;
                            out.write(countStl & 0xFF);
                            out.write((countStl & 0xFF00) >> 8);
                            out.write((countStl & 0xFF0000) >> 16);
                            out.write((countStl & 0xFF000000) >> 24);
                            for (CSurfaceOverlay csurfaceoverlay : upperTeeth) {
                                // Each tooth's export coordinates are appended after the header.
                                StlFileWriter.writeSTLToOutputStream(csurfaceoverlay.getExportCoords(), null, null, out, csurfaceoverlay.getTriangleCount());
                            }
                            if (exportCase.isOrthoStudioLaunch()) {
                                exportCase.setOrthoLaunchUpperTeethFile(exportToFile);
                            }
                        }
                        if (!lowerTeeth.isEmpty()) {
                            SurfaceOverlay overlay = new SurfaceOverlay(lowerTeeth.firstElement().getSurfaceOverlay());
                            LinkedList<SurfOverlayAttr> overlayAttribs = copyOverlayAttribs(lowerTeeth.firstElement());
                            if (name == null) {
                                fileName = ExportCase.LOWER_TEETH + ".stl";
                            }
                            else {
                                fileName = name + "_" + ExportCase.LOWER_TEETH + ".stl";
                            }
                            if (path.endsWith(FileTools.getFileSeparator()) && path.substring(0, path.length() - 1).endsWith(FileTools.getFileSeparator())) {
                                path = path.substring(0, path.length() - 1);
                            }
                            overlay.setOriginalFile(fileName);
                            if (!exportCase.isIncrementialUpdateEnabled()) {
                                overlay.setIndicesFile(null);
                                overlay.setVerticesFile(null);
                            }
                            overlay.setModel("UNITED LOWER TEETH");
                            overlay.setOverlayType(4);
                            overlay.setCommentText("United on export");
                            overlay.setRotation(0);
                            overlayHash.add(overlay);
                            if (!overlayAttribs.isEmpty()) {
                                surfaceOverlayAttribs.put(overlay, overlayAttribs);
                            }
                            String exportToFile = path.endsWith(FileTools.getFileSeparator()) ? path + fileName : path + FileTools.getFileSeparator() + fileName;
                            baisLower = new FileOutputStream(exportToFile);
                            outLower = new DataOutputStream(new BufferedOutputStream(baisLower, 1048576));
                            outLower.write(header);
                            int countStl = countLowerTriangles / 3;
                            outLower.write(countStl & 0xFF);
                            outLower.write((countStl & 0xFF00) >> 8);
                            outLower.write((countStl & 0xFF0000) >> 16);
                            outLower.write((countStl & 0xFF000000) >> 24);
                            for (CSurfaceOverlay csurfaceoverlay : lowerTeeth) {
                                StlFileWriter.writeSTLToOutputStream(csurfaceoverlay.getExportCoords(), null, null, outLower, csurfaceoverlay.getTriangleCount());
                            }
                            if (exportCase.isOrthoStudioLaunch()) {
                                exportCase.setOrthoLaunchLowerTeethFile(exportToFile);
                            }
                        }
                    }
                    catch (Exception e) {
                        // streams are closed in finally
                    }
                    finally {
                        // Both data streams and both file streams are closed whatever happened
                        // above.
                        try {
                            if (out != null) {
                                out.close();
                            }
                            if (outLower != null) {
                                outLower.close();
                            }
                            if (bais != null) {
                                bais.close();
                            }
                            if (baisLower != null) {
                                baisLower.close();
                            }
                        }
                        catch (Exception ex) {
                            RxLogWriter.LOG.error(ex);
                        }
                    }
                }
                else {
                    for (CSurfaceOverlay csurfaceoverlay : c_teeth) {
                        fileNumber = csurfaceoverlay.getSurfaceOverlay().getModel();
                        fileName = name;
                        // United models keep their own name without base or tooth prefix, e.g.
                        // "UNITED UPPER TEETH.stl"; other teeth become base + "_" + tooth prefix +
                        // "_" + label.
                        if (fileNumber.equals("UNITED UPPER TEETH") || fileNumber.equals("UNITED LOWER TEETH")) {
                            fileName = "";
                        }
                        else if (fileName == null) {
                            fileName = ExportCase.TOOTH + "_";
                        }
                        else {
                            fileName += "_" + ExportCase.TOOTH + "_";
                        }
                        int teethSystem = RxSettings.getGN(RxSettings.KEY_GN_REG_TOOTH_ID_SYSTEM, 0);
                        // With tooth numbering setting 1, the label is converted by ToothMask
                        // before it is used in the file name.
                        if (teethSystem == 1) {
                            fileNumber = ToothMask.convertPermanentToothLabel(fileNumber, 0);
                        }
                        geometryName = fileName + fileNumber + ".stl";
                        SurfaceOverlay overlay = new SurfaceOverlay(csurfaceoverlay.getSurfaceOverlay());
                        LinkedList<SurfOverlayAttr> overlayAttribs = copyOverlayAttribs(csurfaceoverlay);
                        if (!csurfaceoverlay.isSegmentedTooth()) {
                            overlay.setRotation(0);
                        }
                        if (isViewer) {
                            overlayHash.add(overlay);
                            if (!overlayAttribs.isEmpty()) {
                                surfaceOverlayAttribs.put(overlay, overlayAttribs);
                            }
                        }
                        else {
                            if (!exportCase.isIncrementialUpdateEnabled()) {
                                overlay.setIndicesFile(null);
                                overlay.setVerticesFile(null);
                            }
                            String exportToFile = exportSurfaceOverlaySTL(exportCase, csurfaceoverlay, geometryName, path, overlay, overlayAttribs, cimplantsTO);
                            if (exportToFile != null) {
                                File outFile = new File(exportToFile);
                                overlay.setOriginalFile(outFile.getName());
                                overlayHash.add(overlay);
                                if (!overlayAttribs.isEmpty()) {
                                    surfaceOverlayAttribs.put(overlay, overlayAttribs);
                                }
                            }
                        }
                        if (exportCase.includeMeshOrientationAsMatrix()) {
                            LinkedList<RxMatrix4d> opposingSurfaces = csurfaceoverlay.getRxMatrices();
                            if (opposingSurfaces != null && !opposingSurfaces.isEmpty()) {
                                opposingOverlayHash.put(overlay, opposingSurfaces);
                            }
                        }
                    }
                }
            }
        }
        // A null content, as in the launch export, only writes files.
        if (content != null) {
            content.setCSurfaceOverlays(overlayHash);
            content.setSurfaceOverlayMatrices(opposingOverlayHash);
            content.setSurfaceOverlayAttribs(surfaceOverlayAttribs);
        }
        return cimplantsTO;
    }

    private static void exportCSurfaceOverlaysToContent(IImagingProxy imagingProxy, CImageContent content, CImage cimage) {
        // Keeps overlays that are visible or not deleted and stores their overlay data, attributes
        // and matrices. Collectors.toMap throws on repeated keys, so each overlay must be
        // distinct.
        LinkedList<CSurfaceOverlay> csurfaceoverlays = cimage.getCSurfaceOverlays().stream().filter(p -> p.isVisible() || !(p.isDeleted())).collect(Collectors.toCollection(LinkedList::new));
        content.setCSurfaceOverlays(csurfaceoverlays.stream().map(p -> {
            return p.getSurfaceOverlay();
        }).collect(Collectors.toCollection(LinkedList::new)));
        HashMap<SurfaceOverlay, LinkedList<SurfOverlayAttr>> soattr = new HashMap<>(csurfaceoverlays.stream().collect(Collectors.toMap(CSurfaceOverlay::getSurfaceOverlay, CSurfaceOverlay::getSurfaceOverlayAttribs)));
        content.setSurfaceOverlayAttribs(soattr);
        HashMap<SurfaceOverlay, LinkedList<RxMatrix4d>> somatrix = new HashMap<>(csurfaceoverlays.stream().filter(p -> p.isVisible() || !(p.isDeleted())).collect(Collectors.toMap(CSurfaceOverlay::getSurfaceOverlay, CSurfaceOverlay::getRxMatrices)));
        
        content.setSurfaceOverlayMatrices(somatrix);
        if (imagingProxy != null) {
            // Attribute 10 holds the image ID of a stored surface image. Each such image is loaded
            // once, and a failed load just leaves that image out.
            LinkedList<Integer> soImageIds = csurfaceoverlays.stream().filter(p -> p.getSurfaceOverlayAttrib(10) != null && p.getSurfaceOverlayAttrib(10).getIntValue() > 0).map(p -> p.getSurfaceOverlayAttrib(10).getIntValue()).sorted().distinct().collect(Collectors.toCollection(LinkedList::new));
            LinkedList<CImage> soImages = soImageIds.stream().map(p -> {
				CImage soim = null;
				ImageInfo info = new ImageInfo();
				info.setImageID(p);
				try {
					soim = imagingProxy.getCImage(info, false, false);
				}
				catch (Exception ex) {
				}
				return soim;
			}).filter(p -> p != null).collect(Collectors.toCollection(LinkedList::new));
            // Overlays whose surface image has a non-empty instance UID get an attribute of type
            // 11 holding it; the DICOM import reads that attribute to find the image again.
            csurfaceoverlays.stream().filter(p -> {
                if (p.getSurfaceOverlayAttrib(10) == null) {
                    return false;
                }
                Optional<CImage> cim = soImages.stream().filter(it -> {
                    return (p.getSurfaceOverlayAttrib(10).getIntValue() == it.getImageID() && !it.getStringAttrib(CImage.AT_IMAGE_INSTANCE_UID, "").isEmpty());
                }).findAny();
                return (cim.isPresent());
            }).forEach(p -> {
                Optional<CImage> cim = soImages.stream().filter(it -> {
                    return (p.getSurfaceOverlayAttrib(10).getIntValue() == it.getImageID() && !it.getStringAttrib(CImage.AT_IMAGE_INSTANCE_UID, "").isEmpty());
                }).findAny();
                SurfOverlayAttr sattr = new SurfOverlayAttr();
                sattr.setAttribType(11);
                sattr.setStringValue(cim.get().getStringAttrib(CImage.AT_IMAGE_INSTANCE_UID));
                p.setSurfaceOverlayAttrib(sattr);
            });
        }
    }

    private static LinkedList<SurfOverlayAttr> copyOverlayAttribs(CSurfaceOverlay csurfaceoverlay) {
        LinkedList<SurfOverlayAttr> copiedAttribsList = new LinkedList<SurfOverlayAttr>();
        if (csurfaceoverlay.getSurfaceOverlayAttribs() != null) {
            for (SurfOverlayAttr attr : csurfaceoverlay.getSurfaceOverlayAttribs()) {
                // Only active attributes (status 1) are copied; the copies are what the export
                // code rewrites, leaving the stored attributes untouched.
                if (attr == null || attr.getStatus()!= 1) {
                    continue;
                }
                SurfOverlayAttr copyAttr = new SurfOverlayAttr(attr);
                copiedAttribsList.add(copyAttr);
            }
        }
        return copiedAttribsList;
    }
	

	public static String exportSurfaceOverlaySTL(ExportCase exportCase, CSurfaceOverlay origCSurf, String exportName, String folderPath, SurfaceOverlay exportSurf,
			LinkedList<SurfOverlayAttr> overlayAttribs, LinkedList<CImplant> converted)
	{


		String stlName = null;
		try
		{
			// The folder is normalised to end in exactly one separator, e.g. "/out//" becomes
			// "/out/" and "/out" becomes "/out/".
			if (folderPath.endsWith(FileTools.getFileSeparator()))
			{
				if (folderPath.substring(0, folderPath.length() - 1).endsWith(FileTools.getFileSeparator()))
				{
					// ends with a doubled file separator. lop one off
					folderPath = folderPath.substring(0, folderPath.length() - 1);
				}
			}
			else if (!folderPath.endsWith(FileTools.getFileSeparator()))
			{
				// this should be a directory and should end in file separator
				folderPath = folderPath + FileTools.getFileSeparator();
			}

			stlName = folderPath + exportName;

			File output = new File(stlName);

			Point3f[] meshFo = origCSurf.getExportCoords();

			// When mesh orientation is exported as matrices, the STL is rebuilt from the stored
			// vertex and index files, and existing export coordinates are written additionally as
			// a fitted copy.
			boolean useDbCoords = exportCase != null ? exportCase.includeMeshOrientationAsMatrix() : false;
			boolean exportAlsoInExportCoords = false;
			boolean exportOnlyInExportCoords = false;
			if (useDbCoords)
			{
				SurfaceOverlay soverlay = origCSurf.getSurfaceOverlay();

				if (soverlay != null)
				{

					stlName = fetchAndWriteVertsAndIndsFromServer(exportCase, stlName, soverlay, output);


				}

				if (meshFo != null && meshFo.length > 0)
				{
					// export in model coordinates and also as export mesh.
					exportAlsoInExportCoords = true;
				}

			}
			else
			{
				// export in export coordinates only if an export mesh is defined
				if (meshFo == null || meshFo.length <= 0)
				{
					exportOnlyInExportCoords = false;
					// Try to get the vertices held in memory
					Point3f[] vertices = origCSurf.getVerticesAsPoint3f();
					int[] indices = origCSurf.getAllIndices();
					if (vertices != null)
					{
						//create new
						StlFileWriter.writeSTL(vertices, null, indices, output);
					}
					else
					{
						// not loaded in local memory. Copy original file from server
						SurfaceOverlay soverlay = origCSurf.getSurfaceOverlay();

						if (soverlay != null)
						{
							String filePathOnServer = soverlay.getOriginalFile();

							stlName = fetchAndWriteFileFromServer(exportCase, stlName, filePathOnServer);
						}
					}
				}
				else
				{
					// export only in export coordinates
					exportOnlyInExportCoords = true;
				}
			}

			if ((exportAlsoInExportCoords || exportOnlyInExportCoords) && meshFo != null && meshFo.length > 0)
			{
				// Fitted files get a "fitted_" prefix in the same folder, e.g.
				// "fitted_case_1.stl", and are added to the export case's path list.
				String stlNameInExportCoords = folderPath + "fitted_" + exportName;
				File outputFileExportCoords = new File(stlNameInExportCoords);
				if (exportOnlyInExportCoords)
				{
					stlName = stlNameInExportCoords;
				}

				StlFileWriter.writeSTL(meshFo, null, null, outputFileExportCoords);

				if (exportCase != null)
				{
					exportCase.addPath(stlNameInExportCoords);
				}

				// create a model that refers to this mesh
				if (converted != null)
				{
					// When a list is given, the fitted mesh also becomes an implant-style entry
					// carrying the export control points and the original overlay ID, under a new
					// ID.
					CImplant cimplant = RxVersionConverter.convertSurfaceOverlayToCImplantForExport(exportSurf);

					if (cimplant != null)
					{
						cimplant.setExportCtrlPnts(origCSurf.getExportUpperCtrl(), origCSurf.getExportLowerCtrl());
						cimplant.setExportLength(origCSurf.getExportLength());
						cimplant.setExportDiam(origCSurf.getExportDiam());
						cimplant.setConverted(origCSurf.getId());
						cimplant.setId(RxVersionConverter.getNewId());
						converted.add(cimplant);
					}
				}
			}

			if (exportSurf != null)
			{

				if (!exportOnlyInExportCoords)
				{

					// copy vertices, indices, normals,... if available

					SurfaceOverlay origSurf = origCSurf.getSurfaceOverlay();

					// Stored side files are copied as exportName plus the mesh ending, e.g.
					// "case_1.stl_verts.bin", and their references are removed from the exported
					// overlay; the import finds them again by naming rule.
					String filePathOnServer = origSurf.getVerticesFile();
					String targetName = exportName + "_verts.bin";
					String verticesFilePath = fetchAndWriteFileFromServer(exportCase, folderPath + targetName, filePathOnServer);
					exportSurf.setVerticesFile(null);

					filePathOnServer = origSurf.getIndicesFile();
					targetName = exportName + "_inds.bin";
					String indicesFilePath = fetchAndWriteFileFromServer(exportCase, folderPath + targetName, filePathOnServer);
					exportSurf.setIndicesFile(null);

					filePathOnServer = origSurf.getNormalsFile();
					targetName = exportName + "_normals.bin";
					fetchAndWriteFileFromServer(exportCase, folderPath + targetName, filePathOnServer);
					exportSurf.setNormalsFile(null);

					filePathOnServer = origSurf.getVertexColorsFile();
					targetName = exportName + "_surfcolors.bin";
					fetchAndWriteFileFromServer(exportCase, folderPath + targetName, filePathOnServer);
					exportSurf.setVertexColorsFile(null);

					filePathOnServer = origSurf.getTextureFile();
					targetName = exportName + "_texcoords.bin";
					fetchAndWriteFileFromServer(exportCase, folderPath + targetName, filePathOnServer);
					exportSurf.setTextureFile(null);

					// If no STL was produced, one is rebuilt from the vertex and index files just
					// copied; a failure leaves stlName null.
					if (stlName == null || stlName.isEmpty())
					{
						try
						{
							// fail-safe
							RxLogWriter.LOG.info("No original file found, exporting 3D model file as STL... " + exportName);

							byte[] verticesBytes = FileTools.readAsBytes(verticesFilePath);
							byte[] indicesBytes = FileTools.readAsBytes(indicesFilePath);
							float[] verticesFLoaded = RxMeshTools.convertByteToFloatArray(verticesBytes);
							int[] indicesLoaded = null;
							if (indicesBytes != null && indicesBytes.length > 0)
							{
								indicesLoaded = RxMeshTools.convertByteToIntArray(indicesBytes);
							}

							CSurfaceOverlay temporaryCSO = new CSurfaceOverlay(new SurfaceOverlay());
							temporaryCSO.setVerticesF(verticesFLoaded);

							stlName = folderPath + exportName;

							output = new File(stlName);
							StlFileWriter.writeSTL(temporaryCSO.getVerticesAsPoint3f(), null, indicesLoaded, output);
						}
						catch (Exception e)
						{
							RxLogWriter.LOG.catching(e);
							stlName = null;
						}
					}

					if (overlayAttribs != null)
					{

						// get filepaths from overlayAttribs that we want to export

						for (int attrType : CSurfaceOverlay.getFilePathAttribTypesSet())
						{
							SurfOverlayAttr surfAttr = origCSurf.getSurfaceOverlayAttrib(attrType);
							if (surfAttr != null && surfAttr.getStringValue() != null)
							{

								// Attribute files are copied as exportName + "_attr" + type +
								// ".bin", and the exported attribute of that type is rewritten to
								// that relative name, or added.
								targetName = exportName + "_attr" + attrType + ".bin";
								fetchAndWriteFileFromServer(exportCase, folderPath + targetName, surfAttr.getStringValue());

								if (targetName != null && !targetName.isEmpty())
								{
									// point existing attribs of this type to the exported file, or add a new one
									boolean attribFound = false;
									for (SurfOverlayAttr existingAttr : overlayAttribs)
									{
										if (existingAttr.getAttribType() == attrType)
										{
											attribFound = true;
											existingAttr.setStringValue(targetName);
										}
									}

									if (!attribFound)
									{
										SurfOverlayAttr overlayAttr = new SurfOverlayAttr();
										overlayAttr.setAttribType(attrType);
										overlayAttr.setStringValue(targetName);
										overlayAttribs.add(overlayAttr);
									}
								}

							}
						}

					}
				}
				else
				{
					// exported only in export coordinates: drop file references and attributes
					exportSurf.setVerticesFile(null);
					exportSurf.setIndicesFile(null);
					exportSurf.setNormalsFile(null);
					exportSurf.setVertexColorsFile(null);
					exportSurf.setTextureFile(null);

					// The attribute list is emptied in place, so exportCSurfaceOverlays, which
					// checks it afterwards, stores no attribute entry for this overlay.
					if (overlayAttribs != null && !overlayAttribs.isEmpty())
					{
						for (Iterator<SurfOverlayAttr> iter = overlayAttribs.iterator(); iter.hasNext();)
						{
							iter.next();
							iter.remove();
						}
					}
				}

			}

		}
		catch (Exception ex)
		{
			RxLogWriter.LOG.error(ex);
			// Any failure returns null, and the caller then leaves the overlay out.
			return null;
		}
		finally
		{
			RxLogWriter.LOG.debug("folder:" + folderPath + ":exportName:" + exportName + ":stlname:" + stlName);
		}

		return stlName;
	}

	/*
	 * For cloud cases, first try to use the fitted ProFace images of the cloud case.
	 * Fallback to fetching the image through the imaging proxy.
	 */
	public static CImage exportProFace(IImagingProxy imagingProxy, String filePath, Overlay overlay, ExportCase exportCase)
	{
		boolean fileExported = false;

		CImage cimage = null;
		try
		{
			// For cloud cases, the fitted images of the case are searched by the overlay's image
			// ID; the last match wins and is reloaded when it lacks its array. An empty list falls
			// back to the proxy, while a list without a match yields null.
			if (exportCase.isCloudCase() && exportCase.getCloudCase() != null)
			{
				ArrayList<CImage> profacesOnList = exportCase.getCloudCase().getFittedProfaces();
				if (profacesOnList != null && !profacesOnList.isEmpty())
				{
					for (CImage smOnList : profacesOnList)
					{
						if (smOnList.getImageID() == overlay.getPfImageID())
						{
							if (smOnList.getArrImage() == null)
							{
								smOnList = imagingProxy.getCImage(smOnList.getImageInfo(), false, true);
							}
							cimage = smOnList;
						}
					}
				}
				else
				{
					cimage = getProFaceCImage(imagingProxy, overlay);
				}
			}
			else
			{
				cimage = getProFaceCImage(imagingProxy, overlay);
			}

		}
		catch (Exception e)
		{
			RxLogWriter.LOG.info("SurfaceScanUI.exportProFace: Error fetching active overlay, " + e.getMessage());
			return null;
		}

		if (cimage == null)
		{
			RxLogWriter.LOG.info("Exception, Proface image data was not available for export");
			return null;
		}

		// for exports, this is a precaution.
		if (exportCase.isCloudCase())
		{
			// ProFaces will contain no correct cloud attribute information. Add one and then put back
			updateLocalCloudAttribForCImage(imagingProxy, cimage, exportCase.getCloudCase());
		}
		
		// For cloud cases the image's cloud attribute has been rewritten just before; from here on
		// only mesh data is completed.
		try
		{
			// When the first overlay has no vertices, its binary data is loaded through the proxy,
			// and the overlay list is replaced by that single loaded overlay.
			if (cimage.getCSurfaceOverlays() != null && !cimage.getCSurfaceOverlays().isEmpty())
			{
				CSurfaceOverlay proCso = cimage.getCSurfaceOverlays().get(0);
				if (proCso.getVerticesF() == null || proCso.getVerticesF().length < 1)
				{
					proCso = imagingProxy.loadBinaryData(proCso);
					LinkedList<CSurfaceOverlay> proCsoList = new LinkedList<CSurfaceOverlay>();
					proCsoList.add(proCso);
					cimage.setCSurfaceOverlays(proCsoList);
				}
			}
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
		}

		SurfaceModel sm = new SurfaceModel(cimage);
		ProFaceImageWriter pfiw = new ProFaceImageWriter();
		try
		{
			// Written with the overlay's position and rotation; the image is returned on success
			// and null otherwise.
			fileExported = pfiw.writeFile(filePath, sm, overlay.getX(), overlay.getY(), overlay.getZ(), overlay.getRotX(), overlay.getRotY(), overlay.getRotZ());
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.info("SurfaceScanUI .exportProFace: Error writing overlay: " + e.getMessage());
		}

		return fileExported ? cimage : null;
	}

	public static CImage getProFaceCImage(IImagingProxy imagingProxy, Overlay overlay)
	{
		// Loads the image named by the overlay's image ID; a null proxy or a failed load gives
		// null.
		if (imagingProxy == null)
		{
			return null;
		}
		CImage cimage = null;
		ImageInfo ii = new ImageInfo();
		ii.setImageID(overlay.getPfImageID());
		try
		{
			boolean getPixels = true;
			boolean getThumbnail = true;
			cimage = imagingProxy.getCImage(ii, getPixels, getThumbnail);
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.error("ImageController:getProFaceCImage() - failed to retrieve CImage for ProFace image.", e);
			RxLogWriter.writeAllStackTraces();
			RxLogWriter.LOG.catching(e);
		}

		return cimage;
	}

	public static void updateLocalCloudAttribForCImage(IImagingProxy imagingProxy, CImage cimage, CCloudCaseBase cloudCase)
	{
		//update local cloud attribute as well

		ImageAttrib existingCloudAttrib = cimage.getAttrib(CImage.AT_CLOUD_ID);
		// Works on a copy of the existing cloud attribute, or on a new one, and sets type 105,
		// this image's ID, the case ID and the case's creation time.
		ImageAttrib cloudAttrib = existingCloudAttrib != null ? new ImageAttrib(existingCloudAttrib) : new ImageAttrib();

		cloudAttrib.setAttribType(105);
		cloudAttrib.setImageID(cimage.getImageID());
		cloudAttrib.setStringValue(cloudCase.getCaseId());
		cloudAttrib.setDoubleValue(cloudCase.getCreateTimestamp());

		try
		{
			// The old attribute, possibly null, is passed together with the new one; whatever the
			// outcome, the local image gets the new attribute.
			imagingProxy.updateImageAttrib(existingCloudAttrib, cloudAttrib);
		}
		catch (RemoteException e)
		{
			RxLogWriter.LOG.catching(e);
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.error(e);
		}
		// done with it even if it failed
		cimage.replaceAttribute(cloudAttrib);
	}

	public static LinkedList<CImageOp> importImageOperations(IImagingProxy imagingProxy, int imageId, boolean imageExists, LinkedList<CImageOpPOJO> oppojos,
			CDecodedImage cdimage, CUser localOrExternalUser)
	{
		LinkedList<CImageOp> newCImageOps = new LinkedList<CImageOp>();
		// Each POJO becomes a new operation with the POJO's code, date, time, status and
		// annotation number plus its parameters; updatedBy is set only when a user is given.
		for (CImageOpPOJO oppojo : oppojos)
		{
			ImageOperation imop = null;

			// create new one
			imop = new ImageOperation();
			if (localOrExternalUser != null)
			{
				imop.setUpdatedBy(localOrExternalUser.getPersonID());
			}
			imop.setOperationCode(oppojo.getOperationCode());
			imop.setUpdatedDate(oppojo.getUpdatedDate());
			imop.setUpdatedTime(oppojo.getUpdatedTime());
			imop.setStatus(oppojo.getStatus());
			imop.setAnnotationNumber(oppojo.getAnnotationNumber());

			if (imop != null)
			{
				CImageOp cimop = new CImageOp(imop, oppojo.getImageOpParams());
				newCImageOps.add(cimop);
			}
		}
		return newCImageOps;
	}

	/*
	 * Marks the existing image operations of the image with status 3 and appends the new ones.
	 */
	public static LinkedList<CImageOp> subtractExistingImageOperations(CImage cimage, LinkedList<CImageOp> newCimageOps)
	{
		LinkedList<CImageOp> cimageOps = new LinkedList<CImageOp>();

		try
		{
			// Existing operations are flagged with status 3 and kept ahead of the new ones; a
			// failure while reading them is only logged.
			LinkedList<CImageOp> existingImageOps = cimage.getImageOps();

			if (existingImageOps != null && !existingImageOps.isEmpty())
			{
				for (CImageOp imageOp : existingImageOps)
				{
					imageOp.setStatus(3);
				}

				cimageOps.addAll(existingImageOps);
			}

		}
		catch (Exception e)
		{
			RxLogWriter.LOG.info("Cloud exception while parsing incoming imageoperations: " + e.getMessage());
		}

		if (newCimageOps != null && !newCimageOps.isEmpty())
		{
			cimageOps.addAll(newCimageOps);
		}
		return cimageOps;
	}

	public static LinkedList<CImplant> importImplants2d(LinkedList<CImplantPOJO> implantPojos, CUser localOrExternalUser)
	{
		LinkedList<CImplant> newCImplants = new LinkedList<CImplant>();

		for (CImplantPOJO imppojo : implantPojos)
		{

			// Entries without implant data are skipped; the copies get IDs and dates cleared so
			// they are inserted as new.
			if (imppojo != null && imppojo.getImplant() != null)
			{
				Implant implant = new Implant(imppojo.getImplant());
				if (localOrExternalUser != null)
				{
					implant.setUpdatedBy(localOrExternalUser.getPersonID());
				}

				implant.setUpdatedDate(0);
				implant.setUpdatedTime(0);

				implant.setImplantID(0);
				implant.setImageID(0);

				if (implant != null)
				{
					CImplant cimp = new CImplant(implant);
					newCImplants.add(cimp);
				}

			}
		}
		return newCImplants;
	}

	/*
	 * Marks the existing implants of the image with status 3 and appends the new ones.
	 */
	public static LinkedList<CImplant> subtractExistingImplants2d(CImage cimage, LinkedList<CImplant> newCimplants)
	{
		LinkedList<CImplant> cimplants = new LinkedList<CImplant>();

		try
		{
			// Existing implants are flagged with status 3 and kept ahead of the new ones.
			LinkedList<CImplant> existingCImplants = cimage.getImplants();

			if (existingCImplants != null && !existingCImplants.isEmpty())
			{
				for (CImplant cimplant : existingCImplants)
				{
					if (cimplant != null && cimplant.getImplant() != null)
					{
						cimplant.getImplant().setStatus(3);
					}
				}

				cimplants.addAll(existingCImplants);
			}

		}
		catch (Exception e)
		{
			RxLogWriter.LOG.info("Cloud exception while parsing incoming imageoperations: " + e.getMessage());
		}

		if (newCimplants != null && !newCimplants.isEmpty())
		{
			cimplants.addAll(newCimplants);
		}
		return cimplants;
	}

	// OrthoStudio 
	public static String exportOrthoStudioLauchValues(CPatient cpatient, CImage image, String exportPath, IImagingProxy imagingProxy) throws Exception
	{
		final String INTEGRATION_XML_FILENAME = "import.xml";

		if (image != null && cpatient != null)
		{
			// The launch export switches on jaws, IO scans and segmented teeth and writes the
			// overlay STL files straight into exportPath without building a content.
			final ExportCase exportCase = new ExportCase(imagingProxy);
			exportCase.setIsOrthoStudionLauch(true);
			exportCase.setOrthoLaunchPatientInfo(cpatient.getPersonID(), cpatient.getFirstName(), cpatient.getLastName(), cpatient.getBirthDateAsInt());

			exportCase.setIncludeSegmentedJaws(true);
			exportCase.setIncludeIOScans(true);
			exportCase.setIncludeSegmetedTooth(true, true);
			exportCSurfaceOverlays(null, exportCase, image.getCSurfaceOverlays(), null, exportPath);

			ArrayList<Record> records = image.getJawTrackingRecords();

			if (records != null && !records.isEmpty())
			{
				RecordingsXML rXML = new RecordingsXML(records);
				byte[] recBytes = FileTools.convertObjectToByteArray(rXML);

				String recExportName = null;

				// Jaw records go to "RECS.xml" in exportPath, with a separator added if needed,
				// and the path is handed to the export case.
				if (exportPath.endsWith(FileTools.getFileSeparator()))
				{
					recExportName = exportPath + "RECS.xml";
				}
				else
				{
					recExportName = exportPath + FileTools.getFileSeparator() + "RECS.xml";
				}
				FileTools.writeByteArr(recExportName, recBytes, false);
				exportCase.setOrthoLaunch4DTrackingFile(recExportName);
			}

			// "import.xml" is appended without a separator, so exportPath must already end with
			// one. The bare file name is returned, or null when the patient or the image is
			// missing.
			String xmlExportName = exportPath + INTEGRATION_XML_FILENAME;

			exportCase.createOrthoLauchXML(xmlExportName);

			return INTEGRATION_XML_FILENAME;
		}
		return null;
	}

	public static void writeOrthoStudioLauchXML() throws Exception
	{
		// Writes a fixed sample launch document to "orth.xml" in the working directory, using a
		// custom XML declaration.
		final Serializer serializer = new Persister(new Format("<?xml version=\"1.0\" ?>"));

		final OrthoLauchXML xml = new OrthoLauchXML();
		xml.setCustomizationId("TALTALOR");
		xml.setPatientId("12345");
		xml.setFirstName("Millie");
		xml.setSecondName("Vanilli");
		xml.setBirthDate("19780612");
		xml.setUpperJawFile("upperJaw.stl");
		xml.setLowerJawFile("lowerJaw.stl");
		xml.setUpperBoneFile("upperBone.stl");
		xml.setLowerBoneFile("lowerBone.stl");
		xml.setUpperRootsFile("upperRoots.stl");
		xml.setLowerRootsFile("lowerRoots.stl");
		xml.set4DTrackingFile("");

		String recExportName = "orth.xml";

		FileOutputStream fos = new FileOutputStream(recExportName);
		serializer.write(xml, fos);
	}

	/**
	 * Creates a new empty imagegroup for given image and it's positioning in group is forced to 0. 
	 * imageGroupName is optional; a timestamp is used when it is null.
	 * @param ownerCImage
	 * @param groupType
	 * @param name
	 * @return the new image group
	 */
	public static CImageGroup createNewImageGroupForImage(CImage ownerCImage, int groupType, String name)
	{

		// A null name is replaced by a timestamp, and the owner becomes the group's first element,
		// forced to position 0.
		CImageGroup groupOfCurrentSegment = new CImageGroup(groupType, (name == null ? RxTimeTools.getTimeStamp() : name));
		RxLogWriter.LOG.error("Created new image group . owner segment: " + ownerCImage.getImageID());
		ownerCImage.addOwnedImageGroup(groupOfCurrentSegment);
		ImageGroupElem element = groupOfCurrentSegment.addNewGroupElement(ownerCImage.getImageID());

		//force new segment image to group position 0
		element.setGroupPosition(0);

		return groupOfCurrentSegment;
	}
}
