/*
 * Loads one patient's image records and their decoded images into the context inherited from
 * ImgContext. loadImages drives the work: it reloads the studies, takes the image records either
 * from the patient's existing list (expanding stacked entries) or from the imaging proxy plus one
 * tile per study, and drops some records. For each remaining record it reuses a cached decoded
 * image or fetches, decodes and thumbnails a new one. Each result is filed in the patient's table
 * and in a per-type group list. The static getFullSizedImage swaps a thumbnail's data for
 * full-resolution pixels, and the template and retake helpers search the loaded studies in
 * m_CStudies.
 */
package belsatec.types;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JOptionPane;

import belsatec.res.img.ResImg;
import belsatec.ui.MultiImageFrame;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Study;
import sellemex.typesg.StudyImage;
import sellemex.typesg.Template;

import solmetra.types.CPatient;

public class ImgLoader extends ImgContext
{   
    //
    // Fields
    //
    private boolean m_bIsLoading = false;    
    /**
     * Reassigned rather than cleared on every loadImages run, so a reference kept to an earlier
     * list keeps its old contents.
     */
    public LinkedList<ImageInfo> listImageInfo = new LinkedList<ImageInfo>();
    
    public ImgLoader(CPatient patient)
    {
        super(patient);
    }
    
    public boolean isLoading() {
        return m_bIsLoading;
    }
    
    /**
     * Only raises the flag; loadImages raises it again itself and clears it at its end.
     */
    public void initLoading() {
        m_bIsLoading = true;
    }
    
    /**
     *  Lade CStudies
     */
    public boolean loadStudies(IImagingProxy imagingProxy) {
        // The query is keyed by patient ID only. The method returns false only when the proxy
        // throws; a null or empty result returns true without touching the stored studies.
        Study study = new Study();
        study.setPatientID(getPatientID());
        ArrayList<CStudy> cstudies = null;
        try {
            cstudies = imagingProxy.selectCStudies(study);
        }
        catch (Throwable e) {
            RxLogWriter.LOG.info("Failed to load studies for patient "+getPatientID() + "\n" + e.getMessage(), true);
            return false;
        }
        if (cstudies == null || cstudies.isEmpty())
            return true;

        setCStudies(cstudies);
        return true;
    }
            
    /**
     *  Lade ImageInfo-Objekte aus DB und lade die Bilder dann in den Cache.
     */
    public void loadImages(IImagingProxy imagingProxy, IImgLoaderListener listener, boolean refresh) throws Exception {
        m_bIsLoading = true;
        // Needed because loadStudies leaves the studies untouched on an empty result, so without
        // this reset studies from an earlier load would survive. The boolean result of loadStudies
        // is ignored, so a failed query also leaves m_CStudies null.
        m_CStudies = null;// reset before loading the studies
        loadStudies(imagingProxy);
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setPatientID(getPatientID());
        @SuppressWarnings("unchecked")
        Hashtable<Integer,CDecodedImage> cachedCDImages = (Hashtable<Integer,CDecodedImage>)m_CPatient.getCDImageHashtableCopy();
        ArrayList<CDecodedImage> studiesAsCdimages = new ArrayList<CDecodedImage>();        
        @SuppressWarnings("unchecked")
        LinkedList<ImageInfo> tmpList = (LinkedList<ImageInfo>)m_CPatient.getImageList();
        // A non-empty list already held by the patient is reused instead of querying the server.
        // Replacements are gathered in separate lists because changing listImageInfo while the
        // for-each loop walks it would throw ConcurrentModificationException. Example: a
        // placeholder whose cached image holds 3 stacked images is removed and those 3 records are
        // appended at the end, so the list grows by 2 and its order changes.
        if (!tmpList.isEmpty()) {
            listImageInfo = new LinkedList<ImageInfo>();
            listImageInfo.addAll(tmpList);
            // replace stack placeholders with the stack images
            LinkedList<ImageInfo> remove = new LinkedList<ImageInfo>();
            LinkedList<ImageInfo> add = new LinkedList<ImageInfo>();
            for (ImageInfo ii : listImageInfo) {
                CDecodedImage cdi = cachedCDImages.get(ii.getImageID());
                if (cdi != null && cdi.getStackedImages() != null) {
                    remove.add(ii);
                    for (CDecodedImage cdii : cdi.getStackedImages()) {
                        add.add(cdii.getImageInfo());
                    }
                }
            }
            RxLogWriter.LOG.debug("ImgLoader:loadImages:replacing:"+remove.size()+":stack placeholders with:"+add.size()+":images");
            listImageInfo.removeAll(remove);
            listImageInfo.addAll(add);
        }
        else {
            // Only this branch adds study tiles. An exception from getImageInfos leaves
            // loadImages, with m_bIsLoading still true.
            listImageInfo = getImageInfos(imagingProxy);

            try {
                // we have CStudies as well
                convertStudiesToImageInfos(m_CStudies, listImageInfo, studiesAsCdimages);
                // add the studies as single tiles
                if (!studiesAsCdimages.isEmpty()) {
                    for (CDecodedImage cdimage : studiesAsCdimages) {
                        m_CPatient.addCDecodedImage(cdimage.getImageID(), cdimage);
                        addImage(cdimage, imagingProxy);
                    }
                }
            }
            catch (Exception e) {
                RxLogWriter.LOG.error(e);
            }
        }

        // remove entries of type 5 with subtype 150 or 152 from the image info list
        Iterator<ImageInfo> it = listImageInfo.iterator();
        while (it.hasNext()) {
            imageInfo = it.next();
            if (imageInfo.getImageType() == 5 && (imageInfo.getImageSubType() == 150 || imageInfo.getImageSubType() == 152))
                it.remove();
        }

        m_CPatient.setImageList(listImageInfo);

        it = listImageInfo.iterator();
        CImage cimage = null;
        boolean bResetImageArr = true;
        boolean getPixels = false;
        int numImages = 0;
        boolean getThumbnail = true;
        
        // The total reported here is the count after that filtering.
        if (listener != null)
            listener.setNumImages(listImageInfo.size());

        long startTime = System.currentTimeMillis();
        while(it.hasNext()) {
            // Without this reset a CImage from an earlier record could be reused for the current
            // one.
            cimage = null;// important house keeping
            imageInfo = it.next();
            // Counted before any skip, so the next successful record reports a total that includes
            // skipped records.
            numImages++;
            int type = imageInfo.getImageType();
            int id = imageInfo.getImageID();

            if (refresh) {
                // skip images that are already loaded
                CDecodedImage loadedImage = findImage(id);
                if (loadedImage != null)
                    continue;
            }
                
            ArrayList<CDecodedImage> listImages;
            // Example: type 8 with subtype 3 goes to group 99, while type 5 with subtype 2 goes to
            // group 5.
            if(type == 5 || type == 8) {
                // types 5 and 8 are listed in group 99 unless the subtype is 2
                if (imageInfo.getImageSubType() != 2) {
                    listImages = getImages(99);
                }
                else
                    listImages = getImages(type);
            }
            else
                listImages = getImages(type);
            
            // Also skips a record whose ID already sits in the chosen group list, e.g. a duplicate
            // entry in listImageInfo.
            if(isLoaded(id, listImages))
                continue;
            
            // A cache hit skips fetching and decoding completely and only goes on to the FX
            // thumbnail step and registration.
            CDecodedImage cdimage = cachedCDImages.get(imageInfo.getImageID());
            if (cdimage == null) {
                RxLogWriter.LOG.debug("**************NO CACHED CDecodedImage:"+imageInfo.getImageID());
                try {
                    // Type 9 asks for the header only (both flags false); every other type asks
                    // with the thumbnail flag set.
                    if (type == 9) {
                        if (cimage == null)
                            cimage = imagingProxy.getCImage(imageInfo, false, false);	// just header
                    }
                    else {
                        if (cimage == null) {
                            cimage = imagingProxy.getCImage(imageInfo, false, true);// Thumbnail is encoded
                        }
                    }
                } catch (Throwable e) {
                    RxLogWriter.LOG.catching(e);
                    String msg = ResImg.E_GET_IMAGE_FROM_SERVER+" image id: "+imageInfo.getImageID() + ":t:" + imageInfo.getImageType() + ":s:" + imageInfo.getImageSubType() + "\n\n"+e;
                    RxLogWriter.LOG.info(msg, true);
                    continue;
                }

                // Type 9 is wrapped without decoding and registered at once, so it never gets the
                // thumbnail steps below.
                if (type == 9) {
                    cdimage = new CDecodedImage(cimage);

                    // header only, keep it unmodified
                    cdimage.resetModifiedFlag();

                    listImages.add(cdimage);
                    m_CPatient.addCDecodedImage(id, cdimage);

                    continue; // Go ahead with the next entry in ImageInfo-List
                }
                else
                if (cimage == null) {
                    RxLogWriter.LOG.debug("ImgLoader:loadImages:null cimage:"+imageInfo.getImageID()+":"+imageInfo.getImageType());
                    continue;
                }


                try {
                    // decode the CImage
                    cdimage = new CDecodedImage(cimage);
                    // decode receives the opposite of the viewer flag, so outside viewer mode it
                    // gets true, the same value getFullSizedImage passes as resetImageArr.
                    Boolean isViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);

                    cdimage.decode(!isViewer);
                    // A thumbnail that failed to decode gets a server preview only for type 5 with
                    // a subtype other than 2. In every other such case the decoded image stays
                    // null and the record goes on to registration.
                    if (cdimage.getCImage().isThumbnail()) {
                        if (cdimage.getImage() == null) {
                            // handle problem in case image couldn't be decoded successfully
                            RxLogWriter.LOG.debug("NO PREVIEW IMAGE!");

                            // get a preview image from the server
                            if (type == 5 && imageInfo.getImageSubType() != 2) {
                                cimage = imagingProxy.getPreviewCImage(cimage, -1);
                                BufferedImage preview = ImageTools.createPreviewImage(cimage);
                                cdimage = new CDecodedImage(cimage);
                                cdimage.setImage(preview);
                            }
                        }
                        else {
                            // convert the image to RGB
                            if(cdimage.getImage().getType() != (BufferedImage.TYPE_INT_RGB)) {
                                // Drawing the decoded image onto a new TYPE_INT_RGB image converts
                                // any other pixel layout; dispose releases the Graphics2D.
                                BufferedImage bi = new BufferedImage(cdimage.getImage().getWidth(),cdimage.getImage().getHeight(),BufferedImage.TYPE_INT_RGB);
                                Graphics2D g2 = bi.createGraphics();
                                g2.drawImage(cdimage.getImage(), 0,0,null);
                                g2.dispose();
                                cdimage.setImage(bi);
                            }
                        }
                    }
                    else {
                        // Outside viewer mode a record without a thumbnail is rebuilt from the
                        // full image and then marked as a thumbnail, so it skips the regeneration
                        // step below. In viewer mode it is left as decoded and reaches that step.
                        if(!isViewer) {
                            // Bild ohne Thumbnail: Nehme das originale Bild
                            RxLogWriter.LOG.debug("IMAGE HAS NO THUMBNAIL:" + cdimage.getCImage().getImageID() + ":" + cdimage.getCImage().getImageDateTime());

                            // load the full image if neither pixel data nor transfer image is present
                            if(cdimage.getCImage().getArrImage() == null &&
                                   cdimage.getCImage().getTransferImage() == null)
                                getFullSizedImage(cdimage, imagingProxy, null);

                            cdimage.regenerateImage();
                            cdimage.setModifiedFlag();

                            MultiImageFrame.updateThumbnail(cdimage, imagingProxy, null);

                            if (cdimage.getImageThumbnail() != null)
                                cdimage.setImage(cdimage.getImageThumbnail());

                            // mark the CImage as thumbnail
                            cdimage.getCImage().setIsThumbnail(true);
                            cdimage.resetModifiedFlag();
                        }
                    }
                } catch (Throwable e) {
                    RxLogWriter.LOG.catching(e);
                    String msg = ResImg.E_DECODE_IMAGE+" image id: "+cimage.getImageID()+"\n\n"+e;

                    RxLogWriter.LOG.info(msg, true);
                    continue;
                }

                // The thumbnail is taken from the regenerated display image, so the regeneration
                // must come first.
                try {
                    if(!cdimage.getCImage().isThumbnail()) {
                        cdimage.regenerateImage();
                        cdimage.setImageThumbnail(cdimage.getDisplayImage(true));
                    }
                } catch (Throwable e) {
                    String msg = ResImg.E_REGENERATE_IMAGE+" image id: "+cdimage.getImageID()+"\n\n"+e;
                    RxLogWriter.LOG.info(msg, true);
                    continue;
                }
            }
            
            // create the missing FX thumbnail
            if (cdimage.getImageThumbnailFx() == null) {
                if (cdimage.getImageThumbnail() == null)
                    ImageTools.generateImageThumbnail(imagingProxy, cdimage, null, (Hashtable<Integer,CDecodedImage>)m_CPatient.getCDImageHashtableCopy());
                else
                    ImageTools.createFxThumbImage(cdimage);
            }

            // Re-adding a cached hit stores it under the same ID again.
            m_CPatient.addCDecodedImage(id, cdimage);
            if (listImages != null)
                listImages.add(cdimage);

            m_bIsDirty = true;

            if(listener != null) {
                listener.setNumImagesLoaded(numImages);
            }
        }
        long elapsed = System.currentTimeMillis()-startTime;
        // Runs after the loop, so the study thumbnails below are built only once every record has
        // been processed.
        addImagesToStudies();

        for (CDecodedImage studycdimage : studiesAsCdimages)
            ImageTools.generateImageThumbnail(imagingProxy, studycdimage, studycdimage.getThumbnailLinkedStudy(), (Hashtable<Integer,CDecodedImage>)m_CPatient.getCDImageHashtableCopy());

        // This final count is one more than the total set before the loop; e.g. 10 records report
        // 10, then 11 here.
        if (listener != null)
            listener.setNumImagesLoaded(listImageInfo.size()+1);

        // Sorting happens only on a refresh run.
        if (refresh)
            sortData();
                
        m_bImagesLoaded = true;
        m_bIsLoading = false;
    }

	/**
	 * Appends to both lists in the same order, so the n-th decoded image added matches the n-th
	 * record added. A null study list changes nothing.
	 */
	public static void convertStudiesToImageInfos(List<CStudy> cstudies, List<ImageInfo> infos, List<CDecodedImage> cdimages) {
		if (cstudies != null) {
		    RxLogWriter.LOG.debug("GOT STUDIES:"+cstudies.size());
		    for (CStudy study : cstudies) {
		        CDecodedImage cdi = createMockCDecodedImageFromStudy(study);
		        infos.add(cdi.getImageInfo());
		        cdimages.add(cdi);
		    }
		}
	}
    
    /**
     * Same as the four-argument form with bForce false.
     */
    public static boolean getFullSizedImage(CDecodedImage cdimage, IImagingProxy imagingProxy, Component parent) {
        return getFullSizedImage(cdimage, imagingProxy, parent, false);
    }
    
    /**
     * Type 9999 returns true at once. By Java precedence the condition reads bForce || (thumbnail
     * && not archived), so without force an archived or non-thumbnail image is left as is and true
     * is returned. Every failure is logged, shown in a JOptionPane error dialog over parent, and
     * yields false.
     */
    public static boolean getFullSizedImage(CDecodedImage cdimage, IImagingProxy imagingProxy, Component parent, boolean bForce) {
        CImage cimage = cdimage.getCImage();
        
        if (cimage.getImageType() == 9999)
            return true;
        
        if(bForce || cimage.isThumbnail() && !cimage.isArchived()) {
            long t1 = System.nanoTime();
            // The current display image is saved as the thumbnail first, because the image is
            // replaced by full-size data below.
            if(cdimage.getImageThumbnail() == null)
                cdimage.setImageThumbnail(cdimage.getDisplayImage(true)); // keep thumb as is ...

            // get full image from server
            boolean getPixels = true;
            boolean getThumbnail = false;
            CImage fullSizedImage = null;
            try {
                t1 = System.nanoTime();
                // Asks the server for pixel data without a thumbnail.
                fullSizedImage = imagingProxy.getCImage(cimage.getImageInfo(), true, false);
            }
            catch (Throwable e) {
                String msg = ResImg.E_GET_IMAGE_FROM_SERVER + " image id: "+cimage.getImageID() + "\n\n" + e;
                RxLogWriter.LOG.info(msg, true);
                JOptionPane.showMessageDialog(parent, msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
                return false;
            }

            // decode full sized image
            t1 = System.nanoTime();
            CDecodedImage cdimageFS = new CDecodedImage(fullSizedImage);
            try {
                boolean resetImageArr = true;
                t1 = System.nanoTime();
                cdimageFS.decode(resetImageArr);
            } catch (Throwable e) {
                String msg = ResImg.E_DECODE_IMAGE+" image id: "+cimage.getImageID()+"\n\n"+e;
                RxLogWriter.LOG.info(msg, true);
                JOptionPane.showMessageDialog(parent, msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
                return false;
            }

            // update CImage from full sized CImage
            t1 = System.nanoTime();
            // The original CImage is updated in place, so holders of it see the full-size
            // contents. Clearing the thumbnail flag afterwards makes later calls without force
            // return early.
            cimage.updateContents(fullSizedImage);
            BufferedImage image = cdimageFS.getOrigImage();
            cdimage.setImage(image);
            cimage.setIsThumbnail(false);


            try {
                RxLogWriter.LOG.debug("XRayModule:getFullSizedImage:calling regenerateImage()");
                cdimage.regenerateImage();
            }
            catch (Throwable e) {
                String msg = ResImg.E_REGENERATE_IMAGE+" image id: "+cdimage.getImageID()+"\n\n"+e;
                RxLogWriter.LOG.info(msg, true);
                JOptionPane.showMessageDialog(parent, msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }

        return true;
    }
    
    /**
     * Linear search that returns the first loaded study whose template has the ID, or null if no
     * studies are loaded or none matches.
     */
    private CTemplate getCTemplate(int templateID)
    {
        CTemplate ctemplate = null;
        if (m_CStudies != null)
        {
            int size = m_CStudies.size();
            for (int n = 0; n < size; n++)
            {
                CStudy cstudy = m_CStudies.get(n);
                if (cstudy.getCTemplate().getTemplateID() == templateID)
                {
                    ctemplate = cstudy.getCTemplate();
                    break;
                }
            }
        }
        return ctemplate;
    }

    /**
     * Falls back to the server whenever the local description is null, whether no template was
     * found or its description is empty of a value. A server failure is logged and null is
     * returned.
     */
    public String getTemplateName(int templateID, IImagingProxy imagingProxy)
    {
        String name = null;
        CTemplate ctemplate = getCTemplate(templateID);
        if (ctemplate != null) {
            name = ctemplate.getDescription();
        }

        if (name == null) {
            try {
                Template template = imagingProxy.selectTemplate(templateID);
                name = template.getDescription();
            } catch (Throwable e) {
                RxLogWriter.LOG.info("Failed to get Template for ID " + templateID + "\n" + e, false);
            }
        }
        return name;
    }

    /**
     * Returns -1 when no template is found locally or on the server, 0 when it has no image list,
     * otherwise the number of non-void template images; e.g. 4 template images with 1 void gives
     * 3.
     */
    public int getTemplateImageCount(int templateID, IImagingProxy imagingProxy) {
        int count = -1;
        CTemplate ctemplate = getCTemplate(templateID);	// <- could return null
        if (ctemplate == null) {
            try {
             ctemplate = imagingProxy.selectCTemplate(templateID);
            }
            catch (Throwable e) {
                RxLogWriter.LOG.info("Failed to get CTemplate for ID "+templateID + "\n" + e, false);
            }
        }

        if (ctemplate != null) {
            count = 0;
            LinkedList<CTemplateImage> ctemplateImages = ctemplate.getCTemplateImages();
            if (ctemplateImages != null) {
                for (CTemplateImage ctimage : ctemplateImages) {
                    if (!ctimage.isVoid()) {
                        count++;
                    }
                }
            }
        }

        return count;
    }
    
    /**
     * Finds the first template image holding a study image whose decoded image has retakeFromID.
     * That study image is copied, pointed at the new image with update date and time zeroed and
     * updatedBy set, and inserted through the proxy. The returned record is attached to the same
     * template image. It returns the owning study, or null when no studies are loaded or no match
     * exists. An insert failure propagates before anything changes locally.
     */
    public CStudy addRetakeToStudy(IImagingProxy imagingProxy, int retakeFromID, CDecodedImage cdimage, int providerID) throws Exception {
        if (m_CStudies == null)
            return null;

        int imageID = cdimage.getImageID();
        int size = m_CStudies.size();
        CStudy cstudy = null;
        for (int n = 0; n < size; n++) {
            cstudy = m_CStudies.get(n);

            // check if it belongs to cstudy
            LinkedList<CTemplateImage> ctemplateImages = cstudy.getCTemplateImages();
            if (ctemplateImages != null) {
                for (CTemplateImage ctimage : ctemplateImages) {
                    LinkedList<CStudyImage> cstudyImages = ctimage.getCStudyImages();
                    for (CStudyImage cstudyImage : cstudyImages) {
                        CDecodedImage ci = cstudyImage.getCDecodedImage();
                        if (ci.getImageID() == retakeFromID) {
                            // insert link from Template to retake ID
                            StudyImage studyImage = new StudyImage(cstudyImage.getStudyImage());
                            studyImage.setImageID(imageID);
                            studyImage.setUpdatedDate(0);
                            studyImage.setUpdatedTime(0);
                            studyImage.setUpdatedBy(providerID);
                            studyImage = imagingProxy.insertStudyImage(studyImage);

                            // add the retake to the template image
                            CStudyImage csImage = new CStudyImage(studyImage);
                            csImage.setCDecodedImage(cdimage);
                            ctimage.addCStudyImage(csImage);
                            return cstudy;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Queries all image records for the current patient ID.
     */
    private LinkedList<ImageInfo> getImageInfos(IImagingProxy imagingProxy) throws Exception {
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setPatientID(getPatientID());
        LinkedList<ImageInfo> imageInfos = imagingProxy.getImageInfos(imageInfo);

        LinkedList<ImageInfo> imageInfosToRemove = new LinkedList<ImageInfo>();
        imageInfos.removeAll(imageInfosToRemove);

        return imageInfos;
    }

    /**
     *  check for multiple loading
     */
    private boolean isLoaded(int nImageID, ArrayList<CDecodedImage> listImages)
    {
        // Stops at the first ID match; a null list counts as not loaded.
        boolean bIsLoaded = false;
        if(listImages != null) {
            CDecodedImage cdimage;
            for(Iterator<CDecodedImage> it = listImages.iterator(); it.hasNext() && !bIsLoaded;) {
                cdimage = it.next();
                bIsLoaded = (cdimage.getImageID() == nImageID);
            }
        }
        return bIsLoaded;
    }
}
