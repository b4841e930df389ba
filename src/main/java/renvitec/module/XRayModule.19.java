package renvitec.module;
import static ralradex.tools.RxLogWriter.LOG;

import com.taltalor.romexis.solanna.camera.StreamSource;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.commons.io.FilenameUtils;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.imodule.RxAppListenerAdapter;
import belsatec.localunit.ILocalRomexisCameraEvent;
import belsatec.localunit.ILocalUnitEventListener;
import belsatec.localunit.LocalUnit;
import belsatec.localunit.LocalUnitEvent;
import belsatec.res.img.ResImg;
import belsatec.tools.IPermissionService;
import belsatec.types.IImgLoaderListener;
import belsatec.types.ImgLoader;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImgOverviewPanel2;
import belsatec.uikit.RxPanel;

import sytavio.enums.AttributeType;
import renvitec.solanna.SolannaStarter;
import renvitec.solanna.SolannaStarterException;
import renvitec.ui.AttachmentPanel;
import vallanix.patient.PatientSelectionPanel;
import vallanix.res.ResResource;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxProperties;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;

import zendania.iserver.IServerNotificationClientEventListener;
import zendania.iserver.IServerNotificationListener;
import zendania.iserver.ServerNotificationEvent;
import zendania.iserver.ServerNotificationListener;
import solmetra.types.CPatient;
import solmetra.typesg.Device;

/**
 * Imaging module panel. It keeps the selected patient and that patient's image loader, reloads
 * images when the server reports changes for that patient, and stores photos and video clips from
 * the attached Solanna camera for a patient.
 */
public class XRayModule extends RxPanel implements IRxImagingModule, IImagingServices, IImgOverviewListener, ICloudSteward, IntracamKeyEventHandler.Listener
{
    /** Connection to imaging server
     *
     */
    protected IImagingProxy     m_ImagingProxy;
    private Device              m_ClientWorkstation;

    /** Main application
     *
     */
    protected IRxApplication    m_App;
    protected Frame             m_MainFrame;
    private LocalUnit m_listenedUnit = null;
    /**
     * Guards only the read-compare-assign of m_listenedUnit in registerPairedUnitListener, so two
     * connection paths cannot both claim the same unit.
     */
    private final Object m_listenedUnitLock = new Object();

    /** Currently selected patient
     *
     */
    protected CPatient          m_CPatient;
    /**
     * Consulted by findPatientForVideo, so a video clip that arrives after a patient switch can
     * still be matched to the patient it was recorded for.
     */
    protected CPatient          m_prevCPatient = null;
    /** Control holding patient images
     *
     */
    protected ImgLoader         m_ImgContext;

    private SolannaStarter m_solannaStarter = null;
    /**
     * Used only to give each photo and video save thread a distinct number in its name.
     */
    private final AtomicInteger m_atomicThreadCount;
    /**
     * Photo saves and video saves have separate locks. Saves of one kind run one at a time, but a
     * photo save never waits for a video save.
     */
    private final Object m_solannaPhotosLock = new Object();
    private final Object m_solannaVideosLock = new Object();


    /** GUI elements */
    protected JPanel            m_ToolBarPanel;
    protected ImgOverviewPanel2 m_OverviewPanel;
    protected LinkedList<ImgOverviewPanel2> m_OverviewPanels;

    private IPermissionService m_PermissionService;

    /** Thread for asynchronous loading of patient images.
     *
     */
    private class ImageLoaderThread extends Thread implements IImgLoaderListener
    {
        private ImgLoader       m_ImgLoader;
        private ProgressMonitor m_ProgressMonitor;
        private boolean         m_Refresh;
        private int             n_Images;

        /**
         * initLoading runs on the thread that constructs the loader, before start() is called.
         */
        ImageLoaderThread(CPatient cpatient, boolean refresh)
        {
            super("ImageLoaderThread " + RxTimeTools.getDateTimeString());
            m_ImgLoader = new ImgLoader(cpatient);
            m_ImgLoader.initLoading();
            m_Refresh = refresh;
            setPriority(Thread.NORM_PRIORITY);
        }

        /**
         * For a positive count, the progress monitor opened by the patient selection panel is
         * reused if there is one; otherwise a new one is created. A count of zero or less closes
         * the shared monitor at once.
         */
        @Override
        public void setNumImages(int nImg) {
            if (nImg > 0) {

                /* Create Progress Monitor */
                    if (PatientSelectionPanel.m_ProgressMonitor == null)
                    {
                        m_ProgressMonitor = new ProgressMonitor(m_App.getMainFrame(), ResResource.L_SELECT_PATIENT, "0/" + nImg, 0, nImg);
                    } else
                    {
                        m_ProgressMonitor = PatientSelectionPanel.m_ProgressMonitor;
                        m_ProgressMonitor.setNote(ResImg.L_LOADING_IMAGES + " " + 0 + "/" + nImg);
                        m_ProgressMonitor.setMinimum(0);
                        m_ProgressMonitor.setMaximum(nImg);
                    }

                n_Images = nImg;
            } else
            {
                if (PatientSelectionPanel.m_ProgressMonitor != null)
                {
                    PatientSelectionPanel.m_ProgressMonitor.close();
                    PatientSelectionPanel.m_ProgressMonitor = null;
                }
            }
        }

        /**
         * Show how many images loaded from database.
         * 
         * @param nLoaded Number of loaded images.
         */
        public void setNumImagesLoaded(int nLoaded)
        {
                if (PatientSelectionPanel.m_ProgressMonitor != null)
                {
                    // The final close is posted to the event thread and checks for null again
                    // there, because an earlier completion callback may already have closed and
                    // cleared it. With n_Images 5, a call with 3 shows "3/5" and a call with 5
                    // closes the monitor.
                    if (nLoaded >= n_Images)
                    {
                        SwingUtilities.invokeLater(new Runnable() {

                            public void run()
                            {
                                if (PatientSelectionPanel.m_ProgressMonitor != null)
                                {
                                    PatientSelectionPanel.m_ProgressMonitor.close();
                                    PatientSelectionPanel.m_ProgressMonitor = null;
                                    m_ProgressMonitor = null;
                                }
                            }

                        });
                    } else
                    {
                        PatientSelectionPanel.m_ProgressMonitor.setProgress(nLoaded);
                        PatientSelectionPanel.m_ProgressMonitor.setNote(ResImg.L_LOADING_IMAGES + " " + nLoaded + "/" + n_Images);
                    }
                }

            // The overview is refreshed on every progress callback, whether or not a progress
            // monitor exists.
            m_OverviewPanel.previewImages(m_ImgLoader);
        }

        public void run()
        {
            // Taken before loading so the result can be dropped if the user selects another
            // patient while loading runs.
            int nPatientID = m_ImgLoader.getPatientID();

            try
            {
                m_ImgLoader.loadImages(m_ImagingProxy, ImageLoaderThread.this, m_Refresh);
            } catch (final Throwable ex)
            {
                LOG.error(ex);

                // If current patient not changed
                if (m_CPatient != null && nPatientID == m_CPatient.getPersonID())
                {
                    // Even after a failure, the loader becomes the image context if the patient is
                    // unchanged, so later code never sees the previous patient's loader.
                    m_ImgContext = m_ImgLoader;
                }

                LOG.catching(ex);

                // Show error message
                try
                {

                    // Blocks this loader thread until the error dialog is dismissed.
                    SwingUtilities.invokeAndWait(() -> {
                        m_ToolBarPanel.setVisible(true);
                        JOptionPane.showMessageDialog(m_MainFrame, ResImg.E_GET_IMAGE_FROM_SERVER + "\n" + ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
                    });
                } catch (Exception e)
                {
                    LOG.catching(e);
                }

                return;
            }

            // If patient is changed
            if (m_CPatient == null || nPatientID != m_CPatient.getPersonID())
            {
                // Every exit path, including the error and changed-patient paths, makes the
                // toolbar visible again.
                m_ToolBarPanel.setVisible(true); // restore control after async
                                                 // image load
                return;
            }

            m_ImgContext = m_ImgLoader;
            setImageEvaluations();
            boolean resetImageFrame = false;
            Boolean isViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);
            // Outside viewer mode, the overview and listener updates are posted to the event
            // thread. In viewer mode they run directly on this loader thread.
            if (!isViewer)
            {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run()
                    {
                        setOverviewImages(false);
                        m_ToolBarPanel.setVisible(true); // restore control
                                                         // after async image
                                                         // load
                        notifyImageLoadListeners(m_ImgLoader);
                    }
                });
            } else
            {
                setOverviewImages(false);
                m_ToolBarPanel.setVisible(true); // restore control after async
                                                 // image load
                notifyImageLoadListeners(m_ImgLoader);
            }
        }

    }

    @Override
    public String isBusyOnBackground() {
        return null;
    }

    public boolean importImageService(String fileName, boolean showDialog, int defType)
    {
        if (!m_PermissionService.authorizedForImport())
            return false;
        boolean dicomfullEnabled = m_App.isFeatureLicensed(108);

        File selectedFile = new File(fileName);

        // The extension check ignores case. A ".dcm" file takes the DICOM path with type -1, so
        // defType is used only for non-DICOM files.
        if (selectedFile.getName().toLowerCase().endsWith(".dcm"))
        {
            boolean isDicom = true;
            LOG.debug ("(importImageService) Importing 2D DICOM file:" + fileName);
            if (!importImage(ResImg.L_IMPORT, selectedFile, isDicom, false, -1,null,-1,showDialog, false, dicomfullEnabled,null))
            {
                LOG.debug ("(importImageService) FAILED");
                return false;
            }
            LOG.debug ("(importImageService) OK");
        }
        else
        {
            LOG.debug ("(importImageService) Importing 2D file:" + fileName);

            boolean isDicom = false;
            if (!importImage(ResImg.L_IMPORT, selectedFile, isDicom, false, defType,null,-1,showDialog, false, dicomfullEnabled,null)) {
                LOG.debug ("(importImageService) FAILED");
                return false;
            }
            LOG.debug ("(importImageService) OK");
        } 
        return true;
    }

    class ServerNotificationEventListener implements IServerNotificationClientEventListener
    {

        @Override
        public void onServerEvent(ServerNotificationEvent event)
        {
            // Only type 1 events for the currently selected patient lead to a refresh. A sender ID
            // of -1 is never treated as this workstation.
            if (event.getNotificationType() == 1
                    && m_CPatient != null && event.getPatientId() == m_CPatient.getPersonID())
            {
                LOG.debug("XrayModule::ServerNotificationListener ClientWorkstation: "+(m_ClientWorkstation != null ? m_ClientWorkstation.getDeviceID() : null)+" " +
                        "onServerEvent got TYPE_PATIENT_IMAGES_UPDATE: " + event);
                // Do not refresh the images that the ClientWorkstation sends 
                if(event.getNotificationSenderId() != -1 && m_ClientWorkstation != null && event.getNotificationSenderId() == m_ClientWorkstation.getDeviceID()){
                    LOG.debug("XrayModule::ServerNotificationListener event is send from this ClientWS, skipping.getNotificationSenderId :"+event.getNotificationSenderId());
                    return;
                }
                // A one-shot Swing timer, so the refresh runs on the event thread one second after
                // the event. Failures are logged only at debug level.
                Timer timer = new Timer(1000, new ActionListener()
                {

                    @Override
                    public void actionPerformed(ActionEvent ae)
                    {
                        try
                        {
                            refreshImageListInCurrentThread(false, false);
                        } catch (Exception e)
                        {
                            LOG.debug(e);
                        }
                    }
                });
                timer.setInitialDelay(1000);
                timer.setRepeats(false);
                timer.start();
            } else
            {
                LOG.debug("XrayModule::ServerNotificationListener onServerEvent skipped event: " + event);
            }
        }

    }

    ServerNotificationEventListener m_NotificationEventListener = null;
    IServerNotificationListener     m_ServerNotificationListener = null;

    /** option to enable/disable notification on the fly for this client*/
    static boolean m_EnableServerNotification = true;

    /**
     *  subscribe on notification of updating patient images from server
     * @param patient - the patient that we are interested of. It can be null
     */
    public void subscribeOnServerNotification(CPatient patient)
    {
        // Static flag: turning it off disables subscribing and unsubscribing for every instance.
        if(!m_EnableServerNotification )
            return;
        if (patient == null)
        {
            // nothing to subscribe for
            return;
        }

        // Disable notification listener when application is launched in viewer mode
        if(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER))
            return;

        LOG.debug("XrayModule:: subscribeOnServerNotification for patientId: " + patient.getPersonID());
        try
        {
            // Both listener objects are created once and reused for later patients. Only the
            // subscribe call is repeated.
            if (m_NotificationEventListener == null)
            {
                m_NotificationEventListener = new ServerNotificationEventListener();
            }
             
            if (m_ServerNotificationListener == null)
            {
                int port = RxProperties.getIntProperty(RxProperties.KEY_N_NOTIFICATIONS_PORT);
                if (port == 0)
                {
                    port = 0;// use default port if absent in conf file
                }
                m_ServerNotificationListener = new ServerNotificationListener(m_NotificationEventListener, port);
            }
            try
            {
                final ServerNotificationEvent event = new ServerNotificationEvent(this);
                event.setNotificationType(1);
                event.setPatientId(patient.getPersonID());

                
                // The remote subscribe runs on its own thread so the caller does not wait on it.
                // Failures are only logged and are not reported to the caller.
                Thread t = new Thread(new Runnable() {

                    @Override
                    public void run()
                    {
                        try
                        {
                            m_App.getRomexisSession().subscribe(event, m_ServerNotificationListener);
                        } catch (RemoteException e)
                        {
                            LOG.catching(e); 
                        } catch (Exception e)
                        {
                            LOG.catching(e);
                        }    
                    }
                });
                t.start();    
                
            } catch (Exception e)
            {
                LOG.catching(e);
            }
        } catch (Exception e)
        {
            LOG.debug("XrayModule Can't subscribeOnPatientNotification: "  + e);
            LOG.catching(e);
        }
    }

    public void unSubscribeOnServerNotification(CPatient patient)
    {
        if(!m_EnableServerNotification )
            return;
        if (patient == null || m_ServerNotificationListener == null)
        {
            return;// can not remove it if it is not subscribed or patient is null.
        }

        try
        {
            Thread t = new Thread(new Runnable() {

                @Override
                public void run()
                {
                    try
                    {
                        // The patient argument is only checked for null; it is not sent to the
                        // server.
                        m_App.getRomexisSession().unsubscribe(null, m_ServerNotificationListener);
                    } catch (RemoteException e)
                    {
                        LOG.catching(e); 
                    } catch (Exception e)
                    {
                        LOG.catching(e);
                    }    
                }
            });
            t.start();    
        } catch (Exception e)
        {
            LOG.debug("XrayModule Can't unSubscribeOnServerNotification: " + e);
            LOG.catching(e);
        }
    }

    @Override
    public void showCadcamExportDeniedMsg() {

    }

    /**
     * The patient is resolved before the thread starts. If the ID matches neither the current nor
     * the previous patient, the clip is logged and left where it is.
     */
    protected void saveSolannaVideos(String filename, String patientID) {
        CPatient patient = findPatientForVideo(patientID);
        if (patient == null) {
            LOG.info("XRayModule:saveSolannaVideosThread: patient changed, cannot attach video clip: " + filename);
            return;
        }
        Thread t = new Thread(String.format("SaveSolannaVideos-%d", m_atomicThreadCount.addAndGet(1))) {
            public void run() {
                synchronized (XRayModule.this.m_solannaVideosLock) {
                    saveSolannaVideosThread(patient, filename);
                }
            }
        };
        t.start();
    }

    private void saveSolannaVideosThread(CPatient patient, String filename) {
        LOG.info("XRayModule:saveSolannaVideosThread: storing video clip "+filename);
        if (filename != null) {
            saveSolannaVideo(Paths.get(filename), patient);
        }
    }

    private void saveSolannaVideo(Path path, CPatient patient) {
        String type = AttributeType.getTag(AttributeType.CUSTOM);

        AttachmentPanel.AttachmentParameters ap = new AttachmentPanel.AttachmentParameters();
        ap.patient = patient;
        ap.file = path.toFile();
        // Size is in decimal megabytes; for example, 2,500,000 bytes gives "2 MB".
        ap.comment = String.format("Solanna Vision video clip (%d MB)", bytesToMegs(ap.file.length()));
        ap.type = type;
        // The clip file is handed over with DELETE_FILE rather than being removed here.
        ap.afterwards = AttachmentPanel.Afterwards.DELETE_FILE;

        boolean bRet = AttachmentPanel.insertStreamedAttachment(m_App, ap);

        if (!bRet) {
            LOG.info("XRayModule:saveSolannaVideo: Could not save file as attachment: "+path);
        }
    }

    protected void saveSolannaPhotos(List<String> filenames) {
        // The patient is captured at call time. The save thread compares it with the then-current
        // patient and drops the whole batch on a mismatch. Unlike videos, there is no fallback to
        // the previous patient.
        CPatient patient = m_CPatient;
        Thread t = new Thread(String.format("SaveSolannaPhotos-%d", m_atomicThreadCount.addAndGet(1))) {
            public void run() {
                synchronized (XRayModule.this.m_solannaPhotosLock) {
                    saveSolannaPhotosThread(patient, filenames);
                }
            }
        };
        t.start();
    }

    /**
     * A null on either side counts as different, so "no patient selected" never matches.
     */
    private boolean samePatient(CPatient a, CPatient b) {
        if (a == null || b == null) {
            return false;
        }
        return (a.getPersonID() == b.getPersonID());
    }

    private void saveSolannaPhotosThread(CPatient patient, List<String> filenames) {
        if (!samePatient(patient, m_CPatient)) {
            LOG.info("XRayModule:saveSolannaPhotosThread: patient changed, cannot continue uploading:");
            LOG.info(Arrays.toString(filenames.toArray()));
            return;
        }

        AbstractList<CDecodedImage> capturedImages = new ArrayList<>();
        if (filenames != null && !filenames.isEmpty()) {
            for (String filename : filenames) {
                addSolannaPhotoToList(capturedImages, Paths.get(filename));
            }
        }
        if (!capturedImages.isEmpty()) {
            final boolean studyView = false;
            setCapturedImages(capturedImages, null, studyView, 2);
        }
    }

    protected void addSolannaPhotoToList(AbstractList<CDecodedImage> targetList, Path path) {
        BufferedImage image = null;
        File filePath = path.toFile();

        // The default serial depends on whether the file name contains "stream". A serial from a
        // camera attached to the listened unit overrides it.
        String serial = "";
        String fileExtension = FilenameUtils.getExtension(filePath.toString());
        if (filePath.getName().toString().contains("stream")) {
                    serial = "000000";
        }else{
            serial = "640354";
        }
        
        // use serial number from the connected unit
        if (m_listenedUnit != null) {
            StreamSource ss = m_listenedUnit.findAttachedCamera();
            if (ss != null) {
                serial = ss.getSerialNumber();
            }
        }

        byte[] imageArr = null;

        try {
            LOG.info("Reading image file "+filePath);
            // Both the decoded image and the raw file bytes are needed. If either read fails, the
            // file is skipped and kept on disk.
            image = ImageIO.read(filePath);
            imageArr = FileTools.readAsBytes(filePath);
        } catch (Exception e) {
            LOG.info("no image from solanna:" + e);
        }
        
        if (image != null && imageArr != null) {
            boolean ok = addCamImageToList(targetList, image, imageArr, fileExtension, serial, false, null);
            // clean up tmp file
            if (ok && !filePath.delete()) {
                LOG.info("Failed to delete solanna image file:"+path);
            }
        } else {
            LOG.info("Solanna image == NULL:" + path);
        }
    }

    /**
     * Returns true when no patient is selected, meaning the caller should stop. The dialog is
     * posted to the event thread, so this can be called from any thread.
     */
    protected boolean complainIfNoPatient() {
        if (m_CPatient == null) {
            LOG.info("No patient selected, complain");
            SwingUtilities.invokeLater(() ->
            {
                JOptionPane.showMessageDialog(m_MainFrame, ResImg.E_SOLANNA_SAVE_NO_PATIENT, RxText.E_ERROR, JOptionPane.ERROR_MESSAGE);
            });
            return true;
        }
        return false;
    }

    protected CPatient findPatientForVideo(String patientID) {
        // IDs are compared as decimal strings. The current patient is checked before the previous
        // one.
        if (m_CPatient != null && Integer.toString(m_CPatient.getPersonID()).equalsIgnoreCase(patientID)) {
            return m_CPatient;
        }
        if (m_prevCPatient != null && Integer.toString(m_prevCPatient.getPersonID()).equalsIgnoreCase(patientID)) {
            return m_prevCPatient;
        }
        return null;
    }

    /**
     * Send error message back to UI
     */
    protected void sendRomexisError(LocalUnit unit, ILocalRomexisCameraEvent.ErrorCode errorCode) {
        // A null unit is silently ignored.
        if (unit == null) {
            return;
        }
        unit.sendRomexisEvent(
                unit.createLocalRomexisCameraEventBuilder()
                .setError(errorCode)
                .build()
        );
    }

    /**
     * Rounds down to decimal megabytes (1,000,000 bytes). For example, 2,500,000 gives 2; any size
     * from 1 to 999,999 gives 1; 0 gives 0; negative values are returned unchanged.
     */
    private static long bytesToMegs(long bytes) {
        if (bytes < 0) {
            // show actual value to catch negatives
            return bytes;
        }
        // rounding down
        long bytesMB = bytes / (long) (1e6);
        if (bytes > 0 && bytesMB == 0) {
            // we do not want zero value to appear when anything was saved
            bytesMB = 1;
        }
        return bytesMB;
    }

    @Override
    public void addOverviewPanel(JPanel panel)
    {
        // Panels of any other type are logged and ignored. The list is created on first use.
        if (panel instanceof ImgOverviewPanel2)
        {
            LOG.debug("XRayModule:addOverviewPanel:adding:" + panel);
            if (m_OverviewPanels == null)
            {
                m_OverviewPanels = new LinkedList<ImgOverviewPanel2>();
            }
            m_OverviewPanels.add((ImgOverviewPanel2)panel);

        } else
        {
            LOG.debug("XRayModule:addOverviewPanel:unable to add:" + panel);
        }
    }

    /**
     * Sets the listener for pairing events from the dental unit and immediately
     * attached to the unit, if already connected.
     */
    private void registerPairedUnitListener(IRxApplication app, ILocalUnitEventListener listener) {
        // The app listener is registered before checking the already connected unit, so a
        // connection made in between is not missed. Both paths compare by identity under the lock,
        // so the event listener is added once per newly listened unit.
        app.addAppListener(new RxAppListenerAdapter() {
            @Override
            public void dentalUnitConnected(final LocalUnit unit)
            {
                if (unit != null)
                {
                    synchronized (m_listenedUnitLock)
                    {
                        if (m_listenedUnit != null && m_listenedUnit == unit)
                        {
                            LOG.info("XRayModule : Already connected to this unit");
                            return;
                        } else
                        {
                            m_listenedUnit = unit;
                            LOG.info("XRayModule : Connected dynamically to dental unit " + m_listenedUnit.getUnitName());
                        }
                    }
                    m_listenedUnit.addEventListener(listener);
                    sendCurrentSolannaVisionCameraStatus(m_listenedUnit);
                }
            }
        });
        
        LocalUnit currentlyConnectedUnit = app.getConnectedUnit();
        if (currentlyConnectedUnit != null) {
            final boolean changed;

            synchronized (m_listenedUnitLock) {
                if (m_listenedUnit != currentlyConnectedUnit) {
                    changed = true;

                    // we have not been attached to this unit before so do it immediately
                    m_listenedUnit = currentlyConnectedUnit;
                    LOG.info("XRayModule : Connected immediately to dental unit " + m_listenedUnit.getUnitName());
                } else {
                    LOG.info("XRayModule : Already connected to dental unit " + m_listenedUnit.getUnitName());
                    changed = false;
                }
            }

            if (changed) {
                m_listenedUnit.addEventListener(listener);
                sendCurrentSolannaVisionCameraStatus(m_listenedUnit);
            }
        }
    }

    private void sendCurrentSolannaVisionCameraStatus(LocalUnit listenedUnit) {
        if (listenedUnit == null) {
            return;
        }

        try {
            if (m_solannaStarter != null) {
                // The current camera status is pushed as a CONNECTION_ESTABLISHED event. Nothing
                // is sent when there is no starter, and send errors are only logged.
                m_solannaStarter.handleUnitEvent(m_listenedUnit, new LocalUnitEvent(LocalUnitEvent.Types.CONNECTION_ESTABLISHED));
            }
        } catch (IOException | SolannaStarterException e1) {
            LOG.info("Error sending camera status: " + e1.toString());
            LOG.catching(e1);
        }

    }

}
