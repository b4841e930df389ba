package torrotor.module;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Optional;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.img.ResImg;
import belsatec.tools.ImportTools;
import belsatec.ui.ImageParamDlg;
import belsatec.uikit.RxPanel;

import renvitec.module.XRayModule;
import torrotor.res.ResImg3D;
import torrotor.ui.VoxelCubeUI;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;
import valroro.pmdicom.DicomImportMediator;
import valroro.pmdicom.PMEncapsulatedSTLIOD;
import valroro.service.DcmImage;
import valroro.types.CWorklistEntry;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IDicomServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.IDicomImportMediator;
import sellemex.tools.TransferTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

/**
 * The 3D module
 */
public class Img3DModule extends RxPanel implements IRxImagingModule, IImageLoadListener, I3DImagingServices, ICloudSteward, IModuleLifeCycle {

    public IImagingProxy m_ImagingProxy;
    public IDicomServices m_DicomServices;
    public LinkedList<ImageInfo> m_CTImages;
    public IRxApplication m_App;
    public Device m_ClientWorkstation;
    public CWorklistEntry m_WorklistEntry;
    private IImagingServices m_ImagingServices;
    public VoxelCubeUI m_VoxelCubeUI;
    public ImageController m_ImageController;
    public CPatient m_CPatient;
    protected CUser m_CUser;
    public JComboBox<String> m_ComboImageList;
    public ProgressMonitor m_ProgressMonitor;
    private Module3dFeatureQueryHelper m_featureQueryHelper;
    private String m_CurrentImage;    

    @Override
    public CImage onImportOBJFile(File file, byte[] stlBytes, CImage params, boolean launchAfterImport, CPatient patient) {
        // Uses the patient passed in, unlike the STL and PLY imports which use the current
        // patient.
        CImage savedObjModel = ImportTools.import3dModel(m_App,
                patient,
                file,
                4,
                getParamsFrom(params),
                getAttribsFrom(params),
                Optional.of(3));
        // A null result means the file could not be imported; null is also returned to the caller.
        if (savedObjModel == null) {
            RxLogWriter.LOG.debug("ERROR: Exception while importing OBJ file:");
            JOptionPane.showMessageDialog(this, ResImg3D.L_NONSUPPORTED_OBJ_FILE, ResImg3D.L_NONSUPPORTED_OBJ_FILE_TITLE, JOptionPane.INFORMATION_MESSAGE);
        } else {
            onModelImportFinished(savedObjModel, launchAfterImport);
        }
        return savedObjModel;
    }

    @Override
    public void onImportSTLFile(File file, byte[] stlBytes, CImage params, boolean launchAfterImport) {
        // STL import needs the surface-scan feature; OBJ and PLY imports do not check it.
        if (!m_featureQueryHelper.isSurfaceScanEnabled()) {
            JOptionPane.showMessageDialog(this, ResImg3D.L_NO_SURFACE_MODULE);
            return;
        }
        try {
            // With neither a file nor bytes there is nothing to import, and no message is shown.
            if (file == null && stlBytes == null) {
                return;
            }
            CImage savedStlCImage;
            // In-memory bytes take precedence over the file when both are given.
            if (stlBytes != null) {
                savedStlCImage = ImportTools.import3dModel(m_App,
                        m_App.getCurrentPatient(),
                        stlBytes,
                        4,
                        getParamsFrom(params),
                        getAttribsFrom(params),
                        Optional.of(3));
            } else {
                savedStlCImage = ImportTools.import3dModel(m_App,
                        m_App.getCurrentPatient(),
                        file,
                        4,
                        getParamsFrom(params),
                        getAttribsFrom(params), Optional.of(3));
            }
            if (savedStlCImage != null) {
                onModelImportFinished(savedStlCImage, launchAfterImport);
            } else {
                RxLogWriter.LOG.debug("ERROR: Exception while importing STL file:");
                JOptionPane.showMessageDialog(this, "Non supported STL file", "Non supported STL file", JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (Exception ex) {
            RxLogWriter.LOG.error(ex);
        }
    }

    /**
     * Without a source image, null params are passed on to the import.
     */
    private LinkedList<ImageParam> getParamsFrom(CImage image) {
        return image == null ? null : image.getImageParams();
    }

    private LinkedList<ImageAttrib> getAttribsFrom(CImage image) {
        return image == null ? null : image.getAttributes();
    }

    public void importPLYFile(File file, CImage params, boolean addToViewAfterInit) {
        CImage savedPlyModelImage = ImportTools.import3dModel(m_App,
                m_App.getCurrentPatient(),
                file,
                4,
                getParamsFrom(params),
                getAttribsFrom(params),
                Optional.of(3));
        if (savedPlyModelImage == null) {
            RxLogWriter.LOG.debug("ERROR: Exception while importing PLY file:");
            JOptionPane.showMessageDialog(this, "Non supported PLY file", "Non supported PLY file", JOptionPane.INFORMATION_MESSAGE);
        } else {
            onModelImportFinished(savedPlyModelImage, addToViewAfterInit);
        }
    }

    public void onModelImportFinished(CImage importedModel, boolean addToViewAfterInit) {
        // Clearing first makes the view drop the current image before the imported model is
        // loaded.
        if (addToViewAfterInit) {
            setCImage(null, false);
            setCImage(importedModel, true);
        } else {
            if (importedModel != null) {
                ImageInfo imageInfo = new ImageInfo(importedModel.getImageInfo());
                // The list is null when no CT images were loaded yet.
                if (m_CTImages == null) {
                    m_CTImages = new LinkedList<ImageInfo>();
                }
                // Newest import goes to the top of the list.
                m_CTImages.addFirst(imageInfo);
                setImageList(m_CTImages, true, false);
            }
        }
        // A failure in the case-list update is only logged and does not undo the import.
        try {
            CDecodedImage cdimage = new CDecodedImage(importedModel);
            updateFileModuleCaseList(cdimage);
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        }
    }

    @Override
    public void onDigitalCast() {
        if (m_VoxelCubeUI != null) {
            m_VoxelCubeUI.onDigitalCast();
        }
    }

    /**
     * Import a DICOM image in Module Files and show a ImageParamDlg.
     *
     * @param file The DICOM file.
     * @return true if image was imported, false if canceled or problem.
     */
    private boolean onImportDicomImageMF(File file, boolean launchAfterImport) {
        if (file == null) {
            return false;
        }
        // The shown image is released and pending finalizers run before the dialog reads a new
        // file.
        setCImage(null, false);
        System.runFinalization();
        ImageParamDlg importDlg = new ImageParamDlg(m_App.getMainFrame(), ResImg.L_IMPORT_DICOM, file, true,
                m_ImagingProxy, m_CPatient, m_CUser,
                m_ClientWorkstation.getDeviceID(), false, false, -1, null, -1, m_WorklistEntry, false, null, -1, false, 0, m_DicomServices);
        importDlg.setVisible(true);
        // Any nonzero return means the dialog was cancelled or failed.
        if (importDlg.getReturnValue() != 0) {
            return false;
        }
        // The progress monitor is static on DcmImage, so this replaces whatever monitor a previous
        // import left there.
        DcmImage.setProgressMonitor(new ProgressMonitor(this, ResImg.L_IMPORT_DICOM, ResImg3D.MSG_READING_DATA, 0, 100));
        // Popup delays are zeroed on the event thread so the monitor shows at once rather than
        // after Swing's default delay.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                DcmImage.getProgressMonitor().setMillisToDecideToPopup(0);
                DcmImage.getProgressMonitor().setMillisToPopup(0);
                DcmImage.getProgressMonitor().setProgress(5);
            }
        });
        CDecodedImage cdimage = importDlg.getImage();
        importDlg.resetImage();
        if (cdimage == null) {
            return false;
        }
        boolean addToList = true;
        CImage cimage = cdimage.getCImage();
        // Values from an imported XML file would be overwritten by the DICOM mediator, so it runs
        // only without one.
        if (!importDlg.hasXMLFileBeenImported()) {//do not overwrite the data from xml import
            IDicomImportMediator dicomImporter = new DicomImportMediator();
            cimage = TransferTools.importCImageValues(dicomImporter, m_ImagingProxy, cimage, file.getAbsolutePath(), false, m_CPatient, m_CUser, false);
        }
        if (cimage.getImageType() == 8) {
            // A patient ID of 0 means unset; the image is assigned to the current patient.
            if (cimage.getImageInfo().getPatientID() == 0) {
                cimage.getImageInfo().setPatientID(m_CPatient.getPersonID());
            }
            DcmImage.getProgressMonitor().close();
            cimage = ImportTools.import3dModel(m_App, m_CPatient, cimage, 4, null, null);
            ImportTools.generateAndUpdateThumbnailForSurfaceScan(cimage, m_ImagingProxy);

            //Start section for encapsulated STL
            ArrayList<ImageAttrib> newImageAttributes = new ArrayList<>();
            // UIDs are persisted only when populateNecessaryUIDs reports new attributes; one
            // failed save stops the remaining ones, but the import still completes.
            if (PMEncapsulatedSTLIOD.populateNecessaryUIDs(cimage, newImageAttributes)) {
                try {
                    for (ImageAttrib attr : newImageAttributes) {
                        ImageAttrib savedAttrib = m_ImagingProxy.updateImageAttrib(null, attr);
                        cimage.replaceAttribute(savedAttrib);
                    }
                } catch (Exception e) {
                    RxLogWriter.LOG.error("onImportDicomImageMF: error while updating image attribs", e);
                }
            }
            //End section for encapsulated STL
            onModelImportFinished(cimage, addToList);
        } else if (cimage.getRawImage() == null) {//no raw data -> send data to XrayModule
            if (m_ImagingServices != null) {
                ((XRayModule) m_ImagingServices).setSelectedWithImage(cdimage);
            }
        } else {
            onModelImportFinished(cimage, addToList);
        }
        updateFileModuleCaseList(cdimage);
        DcmImage.getProgressMonitor().setProgress(99);
        DcmImage.getProgressMonitor().close();

        return true;
    }

    public CImage readImageDataForStitching(ImageInfo info) {
        return readImageFromDB(info, false);
    }

    private void decompressImageIfNeeded(CImage im) throws Exception {

        // Decoding happens only when setting 1400 reads 0 (default 1, so it is skipped unless
        // configured) and the image is not already raw.
        if (RxSettings.getGN(1400, 1) == 0 && !im.isRawImage()) {
            DcmImage DicomImage = new DcmImage();
            DicomImage.loadImage(im.getArrImage());
            CDecodedImage CDImage = DicomImage.getCDImage();
            RawImage ri = CDImage.getCImage().getRawImage();
            im.setRawImage(ri);
        }
    }

    /**
     * Reads the image with the given id from the DB and opens it as a subimage in the 3D viewer.
     *
     * @param imageId id of the image to read
     * @return true if the subimage was opened
     */
    public boolean readSubImageFromDB(int imageId) {
        boolean success = false;
        CImage im = null;
        // Without a proxy or a loaded image list nothing is opened and false is returned.
        if (m_ImagingProxy != null && m_CTImages != null) {
            //find table entry:
            ImageInfo info = null;
            // First entry with a matching ID wins.
            for (ImageInfo i : m_CTImages) {
                if (i.getImageID() == imageId) {
                    info = i;
                    break;
                }
            }
            if (info != null) {
                // The monitor is created once and reused by later calls.
                if (m_ProgressMonitor == null) {
                    m_ProgressMonitor = new ProgressMonitor(null, ResImg3D.MSG_READING_IMAGE, ResImg3D.MSG_IMAGE_PROGRESS_0, 0, 100);
                }

                m_ProgressMonitor.setMillisToDecideToPopup(0);
                m_ProgressMonitor.setMillisToPopup(0);
                m_ProgressMonitor.setProgress(1);
                final ImageInfo imageInfo = info;
                try {
                    m_CurrentImage = (String) m_ComboImageList.getSelectedItem();
                    startImageProgress(imageInfo);
                    // Loads the full image, not only its metadata.
                    im = m_ImagingProxy.getCImage(imageInfo, true, false/*metaOnly*/);
                    if (im != null) {//update data
                        // Only type 5 images open as subimages; other types return false without a
                        // message.
                        if (im.getImageType() == 5) {
                            decompressImageIfNeeded(im);
                            final RawImage ri = im.getRawImage();
                            if (ri != null) {

                                // Once raw frames exist the encoded bytes are dropped to free
                                // heap.
                                im.setArrImage(null); //save heap
                                RxLogWriter.LOG.debug("Img3DModule:readImageFromDB:frames in buffer:" + ri.getData16().length + ":framel:" + ri.getData16()[0].length + ":header frames:" + ri.getNumFrames() + ":header framel:" + ri.getWidth() * ri.getHeight());
                                m_ProgressMonitor.setProgress(90);
                                // Slot 1 holds the subimage; slot 0 stays the main image used for
                                // the scale reference.
                                m_ImageController.setCImage(im, 1);
                                // Ratio of subimage to main image pixel size, for example 0.2 mm /
                                // 0.4 mm gives 0.5, so the subimage is resampled onto the main
                                // image's grid; equal sizes skip scaling. The main image in slot 0
                                // must already be loaded.
                                double scale = im.getPixelSize_mm() / m_ImageController.getCImage(0).getPixelSize_mm();
                                if (scale != 1) {
                                    m_ImageController.scaleData(scale, 1);
                                }
                                m_ImageController.openImage(1);
                                m_ProgressMonitor.close();
                                success = true;
                            }
                        }
                    }
                } catch (Throwable e) {
                    RxLogWriter.LOG.debug("Img3DModule:readImageFromDB:" + e);
                    final StackTraceElement[] stea = e.getStackTrace();
                    for (StackTraceElement ste : stea) {
                        RxLogWriter.LOG.debug(ste);
                        if (m_ProgressMonitor != null) {
                            m_ProgressMonitor.close();
                        }
                    }
                    JOptionPane.showMessageDialog(this, ResImg3D.MSG_IMAGE_OPEN_FAILED + "\n" + e, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
                }
            } else {//info == null -> remove image from controller
                // An ID missing from the list is removed from the superimpose group, and false is
                // returned.
                m_ImageController.removeImageFromCurrentSuperimposeGroup(imageId);
            }
        }
        // Closing here covers every path, including early exits that never set progress.
        if (m_ProgressMonitor != null) {
            m_ProgressMonitor.close();
        }
        return (success);
    }
}
