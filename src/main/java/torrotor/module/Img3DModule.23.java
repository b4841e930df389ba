package torrotor.module;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomInputStream;
import com.lansazo.dicom.PixelDataAttribute;
import com.pixelmed.dicom.TagFromName;
import java.awt.Cursor;
import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.rmi.RemoteException;
import java.util.LinkedList;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

import belsatec.archive.ArchiveRetriever;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceController;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import valroro.service.DcmImage;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.tools.SurfaceOverlayLoader;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.RawImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

public class Img3DModule extends RxPanel implements IRxImagingModule, IImageLoadListener, I3DImagingServices, ICloudSteward, IModuleLifeCycle {

    public IImagingProxy m_ImagingProxy;
    public LinkedList<ImageInfo> m_CTImages;

    public IRxApplication m_App;
    public Device m_ClientWorkstation;

    public CPatient m_CPatient;
    protected CUser m_CUser;

    public JComboBox<String> m_ComboImageList;

    private CImage m_saveSTL;

    protected static final Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
    protected static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

    public ProgressMonitor m_ProgressMonitor;

    private String m_CurrentImage;

    private SurfaceController m_SurfaceController;

    private Boolean m_IsViewer = false;

    private boolean m_isMPRClient;
    
    boolean m_ReadingImage = false;
    boolean m_RetreavingImage = false;
    
    public CImage readImageFromDB(ImageInfo info, boolean set) {
        boolean addToList;
        CImage im = null;

        // The monitor is created lazily and pops up immediately. Every return path below closes
        // it.
        if (m_ProgressMonitor == null) {
            m_ProgressMonitor = new ProgressMonitor(null, ResImg3D.MSG_READING_IMAGE, ResImg3D.MSG_IMAGE_PROGRESS_0, 0, 100);
            m_ProgressMonitor.setMillisToDecideToPopup(0);
            m_ProgressMonitor.setMillisToPopup(0);
            m_ProgressMonitor.setProgress(1);
        }

        if (m_ImagingProxy == null || m_CTImages == null) {
            if (m_ProgressMonitor != null) {
                m_ProgressMonitor.close();
            }
            return im;
        }

        // The combo selection is used only when no ImageInfo is passed in. With neither one
        // available there is nothing to read.
        int index = m_ComboImageList.getSelectedIndex();
        if (index < 0 && info == null) {
            if (m_ProgressMonitor != null) {
                m_ProgressMonitor.close();
            }
            return im;
        }

        final ImageInfo imageInfo = (info != null) ? info : m_CTImages.get(index);
        try {
            m_CurrentImage = (String) m_ComboImageList.getSelectedItem();

            // first check if the image data is already downloaded from DB in local variable
            im = m_ImagingProxy.getCImage(imageInfo, false, false);
            if (im != null) {
                if (im.isArchived()) {
                    // data is archived, need to retrieve
                    m_CurrentImage = null;

                    if (m_ProgressMonitor != null) {
                        m_ProgressMonitor.close();
                    }

                    String strArchiveID = "unknown";
                    ImageAttrib attId = im.getAttrib(131);
                    if (null != attId) {
                        strArchiveID = Integer.toString(attId.getIntValue());
                    }
                    
                    int option = JOptionPane.showConfirmDialog(this, ResImg.L_IMAGE_ARHIVED_INTO + " ID " + strArchiveID + ". " + ResImg.L_RETRIEVE_IMAGE_QUERY, ResBase.L_LTA,
                            JOptionPane.OK_OPTION);

                    if (option == JOptionPane.OK_OPTION) {
                        // While the retrieval thread runs, m_RetreavingImage stays true. It is
                        // cleared on both the success and failure paths.
                        m_RetreavingImage = true;
                        m_ReadingImage = false;
                        final CImage cimage = im;
                        Thread retrieveThread = new Thread("ImageRetrieveThread " + RxTimeTools.getDateTimeString()) {
                            
                            public void run() {
                                try {
                                    Img3DModule.RetriverImage rr = new Img3DModule.RetriverImage(cimage);
                                    // retrieveImage opens a file chooser, so it runs on the Swing
                                    // event thread. This worker blocks until it finishes.
                                    // Exceptions inside it are swallowed by RetriverImage and show
                                    // up here only as a null image.
                                    SwingUtilities.invokeAndWait(rr);
                                    CImage im = rr.getImage();
                                    m_RetreavingImage = false;
                                    // Check image for archived flag
                                    if (im == null || im.isArchived()) {
                                        throw new Exception(ResBase.E_IMAGE_RETRIEVE_FAILED);
                                    }

                                    // Set image to viewer
                                    onViewImage();
                                    m_CurrentImage = (String) m_ComboImageList.getSelectedItem();

                                } catch (Exception e) {
                                    m_RetreavingImage = false;
                                    RxLogWriter.LOG.error("Img3DModule: retrieveThread: ", e);
                                    RxLogWriter.writeAllStackTraces();
                                    String msg = e.getMessage();
                                    JOptionPane.showMessageDialog(m_App.getMainFrame(),
                                            msg,
                                            ResBase.L_LTA, JOptionPane.ERROR_MESSAGE);
                                }

                            }          
                        };
                        retrieveThread.start();

                        // Returns the still-archived image at once. Retrieval and the later
                        // onViewImage call happen on the worker thread after this method has
                        // returned.
                        return im;
                    } else {
                        m_RetreavingImage = false;
                        m_ReadingImage = false;
                        setCursor(DEFAULT_CURSOR);
                        return im;
                    }
                }

                // has image data
                if (im.getImageType() == 5) {
                    ImageAttrib ia = im.getAttrib(1);
                    if (ia != null && ia.getStringValue() != null) {
                        File pf = new File(ia.getStringValue());
                        if (pf.exists() && pf.canRead()) {
                            RxLogWriter.LOG.debug("Img3DModule:readImageFromDB:reading local file:" + ia.getStringValue());

                            m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_20);
                            DcmImage DicomImage = new DcmImage();
                            // DcmImage keeps its progress monitor in static state. It is cleared
                            // after loading so later loads do not report into this monitor once it
                            // is closed.
                            DcmImage.setProgressMonitor(m_ProgressMonitor);
                            DicomImage.loadFile(pf);
                            CDecodedImage CDImage = DicomImage.getCDImage();
                            RawImage ri = CDImage.getCImage().getRawImage();
                            if (DcmImage.getProgressMonitor() != null) {
                                DcmImage.getProgressMonitor().close();
                                DcmImage.setProgressMonitor(null);
                            }
                            if (ri != null) {
                                RxLogWriter.LOG.debug("Img3DModule:readImageFromDB:frames in buffer:" + ri.getData16().length + ":framel:" + ri.getData16()[0].length + ":header frames:" + ri.getNumFrames() + ":header framel:" + ri.getWidth() * ri.getHeight());
                                m_ProgressMonitor.setProgress(90);
                                m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_95);
                                im.setRawImage(ri);

                                // Load surface overlay data
                                LinkedList<CSurfaceOverlay> csurfs = im.getActiveCSurfaceOverlays();
                                for (CSurfaceOverlay cso : csurfs) {
                                    SurfaceOverlayLoader.loadCSurfaceOverlayBinaryData(cso, true);
                                }

                                ImageTools.readJawTrackingRecords(im);

                                if (set) {
                                    addToList = false;
                                    setCImage(im, addToList);
                                    enableImagingButtons(im != null, false);
                                }
                                m_ProgressMonitor.close();
                                return im;
                            } else {
                                m_CurrentImage = null;
                            }
                        }
                    }
                } else if (im.getImageType() == 8) {
                    LinkedList<CSurfaceOverlay> csurfs = im.getActiveCSurfaceOverlays();
                    if (csurfs != null && !csurfs.isEmpty()) {
                        CSurfaceOverlay cso = csurfs.getFirst();
                        // In viewer mode the overlay data counts as already loaded. Otherwise the
                        // binary data is fetched through the proxy and moved into the first active
                        // overlay.
                        boolean dataLoaded = m_IsViewer;
                        if (!dataLoaded) {
                            CSurfaceOverlay tmpCso = m_ImagingProxy.loadBinaryData(cso);
                            if (tmpCso != null) {
                                cso.attachBinaryData(tmpCso.detachBinaryData());
                                dataLoaded = true;
                            }
                        }

                        if (set) {
                            addToList = false;
                            setCImage(im, addToList);
                            enableImagingButtons(false, im != null);
                            enableProFaceButtons(m_SurfaceController.getCurrentScan() != null);
                        }
                        // The type 8 image is stored even when its data could not be loaded. In
                        // that case the method goes on to download the image from the server.
                        m_saveSTL = im;
                        // Only when overlay data is present does this branch return early. The
                        // progress monitor is left open here.
                        if (dataLoaded) {
                            return im;
                        }
                    }

                }
            } else {
                // Hasn't image data
                RxLogWriter.LOG.debug("Img3DModule:readImageFromDB:no cimages");
            }

            // Starts polling server progress before the blocking download call, so the monitor
            // moves while the server prepares the image.
            startImageProgress(imageInfo);

            boolean getPixels = true;
            boolean getThumbnail = false;
            // Subtype 112 images are requested without pixel data.
            if (imageInfo.getImageSubType() == 112) {
                getPixels = false;
            }

            // get image data from server
            im = m_ImagingProxy.getCImage(imageInfo, getPixels, getThumbnail);
            decompressImageIfNeeded(im);
            if (m_ProgressMonitor != null) {
                m_ProgressMonitor.setProgress(95);
                m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_95);
            }

            if (set) {
                addToList = false;
                setCImage(im, addToList);
                enableImagingButtons(im != null, false);
            }
        } catch (Throwable e) {

            RxLogWriter.LOG.debug("Img3DModule:readImageFromDB:" + e);
            for (final StackTraceElement ste : e.getStackTrace()) {
                RxLogWriter.LOG.debug(ste);
            }
            JOptionPane.showMessageDialog(this,
                    ResImg3D.MSG_IMAGE_OPEN_FAILED + "\n" + e, RxText.T_ERR_DB,
                    JOptionPane.ERROR_MESSAGE);
            m_CurrentImage = null;
        }

        if (m_ProgressMonitor != null) {
            m_ProgressMonitor.close();
        }
        return im;
    }
    
    
    private void startImageProgress(final ImageInfo imageInfo) {
        Thread progressthread = new Thread("ImageProgressUpdaterThread " + RxTimeTools.getDateTimeString()) {

            public void run() {

                // Polls the server every 100 ms until one of the terminating cases in the switch
                // returns.
                for (;;) {
                    if (m_ProgressMonitor != null) {
                        int server_progress = -1;
                        try {
                            server_progress = m_ImagingProxy.getCImageProgress(imageInfo.getImageID());
                        } catch (RemoteException ex) {
                            // ignore
                        } catch (Exception ex) {
                            // ignore
                        }
                        // Server progress steps are mapped onto the monitor's 0 to 100 scale. For
                        // example, server step 30 shows as 40 percent. Step 60, any unlisted
                        // value, and -1 from a failed call all end the polling thread. Past that
                        // point, readImageFromDB sets 95 itself once the image arrives.
                        switch (server_progress) {
                            case 0:
                                m_ProgressMonitor.setProgress(5);
                                m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_0);
                                break;
                            case 10:
                                m_ProgressMonitor.setProgress(10);
                                m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_10);
                                break;
                            case 20:
                                m_ProgressMonitor.setProgress(15);
                                m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_20);
                                break;
                            case 30:
                                m_ProgressMonitor.setProgress(40);
                                m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_30);
                                break;
                            case 40:
                                m_ProgressMonitor.setProgress(50);
                                m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_40);
                                break;
                            case 50:
                                m_ProgressMonitor.setProgress(60);
                                m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_50);
                                break;
                            case 60:
                                m_ProgressMonitor.setProgress(70);
                                m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_60);
                                return;
                            default:
                                return;
                        }
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) { /* empty */ }
                }

            }
        };
        progressthread.start();
    }

    /**
     * Throws when the image has no archive ID (attribute 131) or when the user cancels the folder
     * chooser. The chooser starts at attribute 132, or at "." when that attribute is absent. After
     * retrieval the patient is reloaded with its images.
     */
    final CImage retrieveImage(CImage cimage) throws Exception {
        CImage im = null;

        // Check given image
        if (cimage == null) {
            return null;
        }

        ArchiveRetriever retriever = new ArchiveRetriever(m_ImagingProxy, m_App);

        // Get archive ID
        ImageAttrib attID = cimage.getAttrib(131);
        if (attID == null) {
            throw new Exception("Could not find Archive ID. Cannot retrieve image.");
        }
        int archiveId = attID.getIntValue();

        // Get default path
        ImageAttrib attDefPath = cimage.getAttrib(132);
        String strDefPath = ".";
        if (attDefPath != null) {
            strDefPath = attDefPath.getStringValue();
        }

        // Show file chooser
        File archiveDir = retriever.showFileChooser(this, strDefPath, archiveId);
        if (archiveDir == null) {
            throw new Exception("Select folder to retrieve image.");
        }

        boolean returnData = false;
        im = retriever.retrieveImage(m_CPatient, cimage, archiveDir, returnData);
        retriever.loadPatientWithImages(m_CPatient, true);

        return im;
    }

    /**
     * Wraps retrieveImage for SwingUtilities.invokeAndWait, which cannot pass back a result or a
     * checked exception. Any exception leaves getImage() returning null.
     */
    protected class RetriverImage implements Runnable {

        CImage m_cimage;
        CImage m_retrieved;

        public RetriverImage(CImage im) {
            m_cimage = im;
        }

        @Override
        public void run() {
            try {
                m_retrieved = retrieveImage(m_cimage);
            } catch (Exception e) {
                m_retrieved = null;
            }
        }

        public CImage getImage() {
            return m_retrieved;
        }
    }

    /**
     * Progress is reported only outside the MPR client. In the MPR client m_ProgressMonitor is
     * never touched here.
     */
    protected RawImage readDicomFile(File file) {
        RawImage rawImage = null;
        try {
            if (!m_isMPRClient) {
                m_ProgressMonitor.setProgress(10);
                m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_20);
                DcmImage.setProgressMonitor(m_ProgressMonitor);
            }

            FileInputStream fis = new FileInputStream(file);
            DicomInputStream dicomStream = new DicomInputStream(fis);
            AttributeList list = new AttributeList();
            list.read(dicomStream);
            dicomStream.close();

            if (!m_isMPRClient) {
                m_ProgressMonitor.setProgress(90);
            }

            int width = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Columns, 0);
            int height = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Rows, 0);
            int depth = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.BitsAllocated, 0);

            int numFrames = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.NumberOfFrames, 1);
            // A RawImage is built only for multi-frame files with 16 bits allocated. Any other
            // file returns null here without showing the error dialog.
            if (numFrames > 1 && depth == 16) {
                Attribute pixelAttr = list.get(TagFromName.PixelData);

                // Pixel data comes either as one short array per frame or as a single flat array
                // holding every frame. Both layouts get the same intercept adjustment.
                if (pixelAttr instanceof PixelDataAttribute) {
                    short[][] data = ((PixelDataAttribute) pixelAttr).getPixelValues();
                    rawImage = new RawImage(width, height, numFrames, data, null);
                    double rescale = Attribute.getSingleDoubleValueOrDefault(list, TagFromName.RescaleIntercept, -1.0);
                    // Only an explicit rescale intercept of zero triggers the shift, because the
                    // default of -1.0 stands in when the tag is absent. Each sample is raised by
                    // 1000 and cast back to short, so a stored 0 becomes 1000 and 3095 becomes
                    // 4095.
                    if (rescale == 0.0) {
                        System.out.println("Img3DModule:readDicomFile:adjusting volume data for rescale intercept zero");
                        for (int f = 0; f < data.length; f++) {
                            for (int pix = 0; pix < data[f].length; pix++) {
                                data[f][pix] = (short) (data[f][pix] + 1000);
                            }
                        }
                    }
                } else {
                    short[] data = pixelAttr.getShortValues();
                    rawImage = new RawImage(width, height, numFrames, data, null);
                    double rescale = Attribute.getSingleDoubleValueOrDefault(list, TagFromName.RescaleIntercept, -1.0);
                    if (rescale == 0.0) {
                        System.out.println("Img3DModule:readDicomFile:adjusting volume data for rescale intercept zero");
                        for (int pix = 0; pix < data.length; pix++) {
                            data[pix] = (short) (data[pix] + 1000);
                        }
                    }
                }
                // The value range is fixed at 0 to 4095 whatever the file's own header values are.
                rawImage.setMinValue(0);
                rawImage.setMaxValue(4095);
            }

            // Clears the static DcmImage monitor so later DICOM loads do not report into this one.
            if (DcmImage.getProgressMonitor() != null) {
                DcmImage.getProgressMonitor().close();
                DcmImage.setProgressMonitor(null);
            }
        } catch (Throwable e) {
            RxLogWriter.LOG.catching(e);
            JOptionPane.showMessageDialog(this,
                    ResImg3D.MSG_FAILED_READ_DICOM + "\n" + e.getMessage(), "",
                    JOptionPane.ERROR_MESSAGE);
            return null;
        }
        return rawImage;
    }

    @Override
    public void importRawImage() {
        RxFileFilter filter = new RxFileFilter();
        filter.addExtension("rec");
        filter.setDescription(ResImg3D.L_RECONSTRUCTION_IMAGES);

        Frame parentFrame = m_App.getMainFrame();
        // The chooser is shown in the system look and feel. The application look and feel is
        // restored right after the dialog closes.
        UITools.setSystemLookAndFeel();
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(filter);
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setMultiSelectionEnabled(true);
        int returnVal = chooser.showOpenDialog(parentFrame);
        UITools.setRomexisLookAndFeel();
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            String path = file.getAbsolutePath();

            setCursor(WAIT_CURSOR);
            // saveImageToDB returns null after showing its own error dialog. setCImage is still
            // called with that result.
            CImage cimage = saveImageToDB(path);
            boolean addToList = true;
            setCImage(cimage, addToList);
            setCursor(DEFAULT_CURSOR);
        }
    }

    /**
     * Builds a new type 5, subtype 1, 16-bit DICOM-format image record for the current patient
     * from a raw file. It then inserts the record into the database with no study. Returns null
     * after showing a dialog when either the read or the insert fails.
     */
    private CImage saveImageToDB(String fileName) {
        ImageInfo imageInfo = new ImageInfo();
        // Requires m_CPatient to be set. m_CUser is optional, and the updated-by field is left
        // unset without it.
        imageInfo.setPatientID(m_CPatient.getPerson().getPersonID());
        if (m_CUser != null) {
            imageInfo.setUpdatedBy(m_CUser.getPersonID());
        }

        imageInfo.setImageType(5);
        imageInfo.setImageSubType(1);
        imageInfo.setBitDepth(16);
        imageInfo.setImageFormat("dcm");
        imageInfo.setImageSource(1);

        LinkedList<ImageParam> imageParams = new LinkedList<>();
        ImageParam param = new ImageParam();
        // Each imported image carries parameter 106 with the value 100.0.
        param.setParamNumber(106);
        param.setDoubleValue(100.0);
        imageParams.add(param);

        // Read raw image from file and create CImage
        RawImage rawImage = null;
        try {
            rawImage = RawImage.readRawImage(fileName, true);
        } catch (Throwable e) {

            JOptionPane.showMessageDialog(this,
                    ResImg3D.MSG_IMAGE_SAVE_READ_FAILED + " " + fileName + "\n" + e, "",
                    JOptionPane.ERROR_MESSAGE);
            return null;
        }

        // The pixel size comes from the raw file, not from a fixed value.
        imageInfo.setPixelSize(rawImage.getRawPixelSize());
        CImage cimage = new CImage(imageInfo, null);
        cimage.setRawImage(rawImage);
        cimage.setImageParams(imageParams);

        /* now try to write image to database */
        try {
            CStudy cstudy = null;
            boolean returnData = false;
            // The insert is made with returnData set to false. The saved record is then merged
            // into the local CImage through updateContents.
            CImage savedImage = ImageTools.insertImage(m_ImagingProxy, m_CPatient, cstudy, cimage, cimage.getArrImage(), m_ClientWorkstation.getDeviceID(), returnData, false);
            cimage.updateContents(savedImage);
        } catch (Throwable e) {

            JOptionPane.showMessageDialog(this,
                    ResImg3D.MSG_IMAGE_SAVE_FAILED + "\n" + e, "",
                    JOptionPane.ERROR_MESSAGE);
            return null;
        }

        // Reattaches the raw image read from the file. The returned CImage then holds those pixels
        // whatever updateContents left in place.
        cimage.setRawImage(rawImage);

        return cimage;
    }

}
