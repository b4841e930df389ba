package torrotor.module;
import java.awt.CardLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Optional;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ProgressMonitor;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.imodule.RxCommandExecutor;
import belsatec.imodule.RxCommandKey;
import belsatec.imodule.RxSwingCommand;
import belsatec.tools.IPermissionService;
import belsatec.tools.ImportTools;
import belsatec.uikit.RxPanel;

import torrotor.capture.CBCTCaptureDlg;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeEvent;
import torrotor.event.ModuleChangeListener;
import torrotor.jawtracking.JawTrackingController;
import torrotor.renderer.RayTracingPanel;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.surgery.SurgeryUI;
import torrotor.ui.AbstractUI;
import torrotor.ui.CadCamImportDlg;
import torrotor.ui.SubModuleChangeWorker;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iserver.IImagingProxy;
import sellemex.math.RxMatrixUtils;
import sellemex.tools.TransferTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.ImgContext;
import sellemex.types.SurfaceModel;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Overlay;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

public class Img3DModule extends RxPanel implements IRxImagingModule, IImageLoadListener, I3DImagingServices,
        ICloudSteward, IModuleLifeCycle {
    public IImagingProxy m_ImagingProxy;
    public LinkedList<ImageInfo> m_CTImages;
    public IRxApplication m_App;
    public Device m_ClientWorkstation;
    
    private IPermissionService m_PermissionService;

    /**
     * Set while images are being added; loaded images are ignored meanwhile.
     */
    private volatile boolean m_AddingImages;
    
    /**
     * The surgery user interface
     */
    public SurgeryUI m_SurgeryUI;
    /**
     * The tool panel.
     */
    private JPanel m_ToolPanel;
    /**
     * The index of the selected submodule.
     */
    private final SimpleIntegerProperty m_selectedSubmoduleProperty = new SimpleIntegerProperty(0);
    /**
     * The currently opened ui
     */
    private final SimpleObjectProperty<AbstractUI> m_currentUIProperty = new SimpleObjectProperty<>();

    protected RendererPanelRT m_RendererPanel;
    
    public CPatient m_CPatient;
    protected CUser m_CUser;
    private AbstractButton m_ButtonImport;
    private AbstractButton m_ButtonCaptureCBCT;
    private AbstractButton m_ButtonCaptureImpression;
    private AbstractButton m_ButtonEliminateArtifacts;
    protected AbstractButton m_ButtonStitch;

    public JPanel m_ToolBarPanel;
    public volatile boolean m_NeedToLoadImages = false;
    public ProgressMonitor m_ProgressMonitor;
    private JawTrackingController m_JawTrackingController;
    /**
     * Listeners registered to this module
     */   
    protected EventListenerList m_EventListeners = new EventListenerList();
    JPanel buffer_panel_sur;

    
    
    /**
     * Patient ID of the first image from the last load that arrived while the image list was
     * empty.
     */
    public int m_LastSeenPatient;

    @Override
    public void imagesLoaded(ImgContext imgContext) {
        // m_AddingImages is volatile because load notifications can arrive on a different thread
        // from the one that sets it.
        if (m_AddingImages) /* images are being added, ignore this notification */ {
            return;
        }

        ArrayList<CDecodedImage> ctimages = imgContext.getImages(99);
        if (ctimages != null && !ctimages.isEmpty()) {
            // The list is already filled, so only check whether a loaded image ID is new. One
            // unknown ID is enough to reload the whole list.
            if (m_CTImages != null && !m_CTImages.isEmpty()) {
                boolean newCT = false;
                for (CDecodedImage cdimage : ctimages) {
                    boolean found = false;
                    for (ImageInfo ii : m_CTImages) {
                        if (ii.getImageID() == cdimage.getImageID()) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        newCT = true;
                        break;
                    }
                }
                // a loaded image is missing from the list, so reload the list
                if (newCT) {
                    RxLogWriter.LOG.debug("Img3DModule:imagesLoaded:got image that is not in the list, updating image list...");
                    boolean resetCurrentImage = false;
                    updateImageList(resetCurrentImage);
                } else {
                    RxLogWriter.LOG.debug("Img3DModule:imagesLoaded:image list matches with existing, do nothing...");
                }
            } else {
                // The list is empty, so the first image's patient decides whether these images
                // belong here. A different patient sets m_NeedToLoadImages and leaves the images
                // unused.
                RxLogWriter.LOG.debug("Img3DModule:imagesLoaded:got volumes images from 2d module:" + ctimages.size());
                m_LastSeenPatient = ctimages.get(0).getImageInfo().getPatientID();
                if (m_CPatient != null && m_CPatient.getPersonID() == m_LastSeenPatient) {
                    /* current patient exists and has same ID, the loaded images are for our patient*/
                    m_NeedToLoadImages = false;
                    updateImageList(ctimages);
                } else {
                    m_NeedToLoadImages = true;
                    /* wait for the right patient to arrive */
                }
            }

        }
    }

    /**
     * Sorts the images by series UID, descending, and keeps only one series. The list must not be
     * empty, since getFirst() throws on an empty list. With UIDs [B, A, B] the list becomes [B, B]
     * and "B" is returned. If no image has a UID, every image is removed and null is returned.
     */
    private String sortAndTrimBySeries(LinkedList<CDecodedImage> cdimages) {
        boolean bSortAsc = false;
        Collections.sort(cdimages, new CDecodedImageSeriesComparator(bSortAsc));
        String seriesInstanceUID = cdimages.getFirst().getCImage().getStringAttrib(16);
        // the first image has no series UID, take the first one found
        if (seriesInstanceUID == null) {
            for (CDecodedImage cdimage : cdimages) {
                seriesInstanceUID = cdimage.getCImage().getStringAttrib(16);
                if (seriesInstanceUID != null) {
                    break;
                }
            }
        }
        boolean done = false;
        // Removes one image per pass, then scans again. Removing inside the for-each loop would
        // throw ConcurrentModificationException.
        while (!done) {
            CDecodedImage cdimageToBeRemoved = null;
            for (CDecodedImage cdimage : cdimages) {
                String suid = cdimage.getCImage().getStringAttrib(16);
                // Images without a UID never match, so they are always dropped.
                if (seriesInstanceUID == null || !seriesInstanceUID.equals(suid)) {
                    cdimageToBeRemoved = cdimage;
                    break;
                }
            }

            if (cdimageToBeRemoved != null) {
                cdimages.remove(cdimageToBeRemoved);
            } else {
                done = true;
            }
        }
        return seriesInstanceUID;
    }

    /**
     * Returns the basic application window
     *
     * @return This methods returns the basic application window
     */
    public Frame getAppFrame() {
        return m_App.getMainFrame();
    }

    /**
     * Adds a new mode change listener
     *
     * @param mcl Mode change listener to be registered
     */
    public void addModuleChangeListener(ModuleChangeListener mcl) {
        // The listener array alternates class and listener entries. Scanning every entry rejects a
        // listener already registered under any class.
        Object[] listeners = m_EventListeners.getListenerList();
        for (Object o : listeners) {
            if (o.equals(mcl)) {
                RxLogWriter.LOG.debug("ActionController:addModeChangeListener:already a listener:" + mcl.getClass()
                        .getName());
                return;
            }
        }
        m_EventListeners.add(ModuleChangeListener.class, mcl);
    }

    /**
     * Remove a mode change listener from the listener list
     *
     * @param mcl Mode change listener to be removed
     */
    public void removeModuleChangeListener(ActionModeChangeListener mcl) {
        m_EventListeners.remove(ActionModeChangeListener.class, mcl);
    }

    /**
     * Sets the event listeners exist in the list to know about the new mode
     *
     * @param id Identifier of the mode change
     */
    protected void fireModuleChangeEvent(int id, String currentModuleKey, String previousModuleKey) {
        try {
            ModuleChangeEvent changeEvent = new ModuleChangeEvent(this, id, currentModuleKey, previousModuleKey);
            // Guaranteed to return a non-null array
            Object[] listeners = m_EventListeners.getListenerList();

            // Array index of a listener whose UI key equals currentModuleKey. That listener is
            // held back and notified after all the others.
            int fireLast = -1;
            // Process the listeners last to first, notifying
            // those that are interested in this event
            for (int i = listeners.length - 2; i >= 0; i -= 2) {
                if (listeners[i] == ModuleChangeListener.class) {
                    ModuleChangeListener listener = (ModuleChangeListener) listeners[i + 1];
                    listener.getUIKey();
                    // A null UI key throws here. The catch below ends the round, so the remaining
                    // listeners get no event.
                    if (listener.getUIKey().equals(currentModuleKey)) {
                        fireLast = i + 1;
                        continue;
                    }
                    listener.moduleChangePerformed(changeEvent);
                }
            }

            if (fireLast >= 0 && listeners.length > fireLast) {
                ((ModuleChangeListener) listeners[fireLast]).moduleChangePerformed(changeEvent);
            }

        } catch (Throwable e) {
            RxLogWriter.LOG.catching(e);
        }
    }

    public Dimension getMaxSize() {
        if (this.getParent() != null) {
            // Component.getSize() returns a new Dimension, so subtracting from it leaves the
            // parent's size unchanged.
            Dimension parentSize = this.getParent().getSize();
            RxLogWriter.LOG.debug("Img3DModule:getMaxSize:" + parentSize + ":" + this.getSize());
            // Space left for this module is the parent area minus the toolbar and buffer heights
            // and the tool panel width.
            parentSize.height -= m_ToolBarPanel.getHeight();
            parentSize.height -= buffer_panel_sur.getHeight();
            parentSize.width -= m_ToolPanel.getWidth();
            RxLogWriter.LOG.debug("Img3DModule:getMaxSize:" + parentSize + ":" + this.getSize());
            return parentSize;
        } else {
            // With no parent, the main frame's content pane is used. The main frame must therefore
            // be a RootPaneContainer.
            Dimension appsize = ((RootPaneContainer) m_App.getMainFrame()).getContentPane().getSize();
            Dimension modulesize = new Dimension(appsize);
            modulesize.height -= 38;
            modulesize.height -= buffer_panel_sur.getHeight();
            return modulesize;
        }
    }

    /**
     * Returns the ray tracing panel of the renderer panel, or null if there is no ray tracing renderer
     *
     * @return Ray tracing panel of the renderer panel, otherwise null
     */
    public RayTracingPanel getRayTracingPanel() {
        // instanceof is false for null, so a missing renderer also gives null.
        if (m_RendererPanel instanceof RendererPanelRT) {
            RendererPanelRT render = (RendererPanelRT) m_RendererPanel;
            return render.getRayTracingPanel();
        } else {
            return null;
        }
    }

    @Override
    public String exportSTLfromDBService(CImage cimage, String path, String filenameBase) {
        return TransferTools.exportStlFromDb(this, m_ImagingProxy, cimage, path, filenameBase);
    }

    @Override
    public Device getClientWorkstation() {

        return m_ClientWorkstation;
    }

    @Override
    public String isBusyOnBackground() {
        if (m_JawTrackingController != null) {
            if (m_JawTrackingController.isSegmenting()) {
                RxLogWriter.LOG.debug("isBusyOnBackground(): jaw segmentation is on");
                return "Jaw segmentation still in progress. Please wait few moments and try again.";
            } else if (m_JawTrackingController.isTracking()) {
                m_JawTrackingController.stopTracking();
            }
        }
        return null;
    }

    @Override
    public void importCadCamDlg(CUser cuser, CPatient cpatient, Frame frame, String cadcamZIPfile) {
        int devID = getClientWorkstation().getDeviceID();
        CLocalSettings.getDefaultClientAeTitle(devID);
        final String dirFile = cadcamZIPfile;
        final Frame ownerFrame = frame;
        final CUser user = cuser;
        final CPatient patient = cpatient;

        // The dialog is opened on its own thread. This method returns at once and does not wait
        // for the import.
        Thread importThread = new Thread() {
            @Override
            public void run() {
                CadCamImportDlg importDlg = new CadCamImportDlg(ownerFrame, patient, m_App, null);
                importDlg.setCadCamDirFile(dirFile);
                importDlg.setVisible(true);
            }
        };
        importThread.start();
    }

    @Override
    public void import3DService(final String fileName) {
        // Without import permission the request is dropped silently.
        if (!m_PermissionService.authorizedForImport()) {
            return;
        }

        final File selectedFile = new File(fileName);

        // Chooses the importer by file extension, ignoring case. Any other extension, or none, is
        // tried as DICOM.
        if (selectedFile.getName().toLowerCase().endsWith(".pro")) {
            //Pro-Face image
            RxLogWriter.LOG.debug("(import3DService) Importing PRO file:" + fileName);
            onImportProFaceImage(selectedFile, true);
            RxLogWriter.LOG.debug("(import3DService) OK");
        } else if (selectedFile.getName().toLowerCase().endsWith(".stl")) {
            //STL model
            RxLogWriter.LOG.debug("(import3DService) Importing STL file:" + fileName);
            onImportSTLFile(selectedFile, null, null, true);
            RxLogWriter.LOG.debug("(import3DService) OK");
        } else if (selectedFile.getName().toLowerCase().endsWith(".ply")) {
            //PLY model
            RxLogWriter.LOG.debug("(import3DService) Importing PLY file:" + fileName);
            importPLYFile(selectedFile, null, true);
            RxLogWriter.LOG.debug("(import3DService) OK");
        } else {
            //Other, try DICOM
            RxLogWriter.LOG.debug("(import3DService) Importing DCM file:" + fileName);
            RxLogWriter.LOG.error("Img3DModule:import3DService() -> (4) onImportDicomImageMF()");
            onImportDicomImageMF(selectedFile, true);
            RxLogWriter.LOG.debug("(import3DService) OK");
        }
    }

    private void closeProgressMonitor() {

        // ProgressMonitor is a Swing component, so closing is re-posted to the event dispatch
        // thread.
        if (!SwingUtilities.isEventDispatchThread()) {
            RxLogWriter.LOG.debug("Closing progress monitor was requested outside EDT, passing method call to EDT...");
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    closeProgressMonitor();
                }

            });
            return;
        }

        RxLogWriter.LOG.debug("Closing progress monitor on EDT...");
        if (m_ProgressMonitor != null) {
            try {
                // A failure while closing is only logged, so callers can treat the monitor as
                // closed.
                m_ProgressMonitor.close();
            } catch (Exception e) {
                RxLogWriter.LOG.debug(e.toString());
            }
            RxLogWriter.LOG.debug("...closed");
        } else {
            RxLogWriter.LOG.debug("...progress monitor was null");
        }
    }

    /**
     * Returns the jaw tracking controller.
     *
     * @return The jaw tracking controller
     */
    public JawTrackingController getJawTrackingModel() {
        return m_JawTrackingController;
    }

    @Override
    public void showCadcamExportDeniedMsg() {
        JOptionPane.showMessageDialog(this, ResImg3D.MSG_NO_PLANCAD_STL_EXPORT,
                ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
    }

    public SurgeryUI getSurgeryUI() {
        return m_SurgeryUI;
    }

    @Override
    public SimpleIntegerProperty selectedSubModuleProperty() {
        return m_selectedSubmoduleProperty;
    }

    private void showCurrentSubModuleOnSwingEDT() {
        showSubModuleOnSwingEDT(getCurrentUI(), true);
    }

    private void hideCurrentSubModuleOnSwingEDT() {
        showSubModuleOnSwingEDT(getCurrentUI(), false);
    }

    private void showSubModuleOnSwingEDT(AbstractUI subModule, boolean show) {
        // A null submodule is ignored, so callers can pass getCurrentUI() before any UI has been
        // set.
        if (subModule == null) {
            return;
        }
        // Show and hide touch Swing components and must run on the event dispatch thread. Calls
        // from other threads are queued there.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> {
                showSubModuleOnSwingEDT(subModule, show);
            });
            return;
        }

        if (show) {
            subModule.showSubmodule();
        } else {
            // Open popups are closed before the submodule hides.
            closePopup();
            subModule.hideSubmodule();
        }
    }

    /**
     * Returns the currently opened ui
     *
     * @return The currently opened ui
     */
    public AbstractUI getCurrentUI() {
        return m_currentUIProperty.get();
    }

    /**
     * Sets the current ui to the given ui
     *
     * @param ui The ui to be set as the current ui
     */
    private void setCurrentUI(AbstractUI ui) {
        // Null is rejected because onCurrentUIChanged calls getCurrentUI().getUIKey() without a
        // null check.
        if (ui == null) {
            throw new NullPointerException("Attempt to set current UI to null");
        }
        m_currentUIProperty.set(ui);
    }

    @Override
    public CImage storeProfaceImage(byte[] plyBytes, byte[] textureBytes) {
        CImage savedProFaceImage = ImportTools.import3dModel(m_App, m_CPatient, plyBytes, textureBytes,
                8, null, null, Optional.of(7));

        return savedProFaceImage;
    }

    @Override
    public void addProfaceOverlay(CImage savedProFaceCImage, int cbctId) throws Exception {
        int imageIdOfProFaceImage = savedProFaceCImage.getImageID();
        // 0 stands for "no user" when m_CUser is not set.
        int userId = m_CUser != null ? m_CUser.getPersonID() : 0;
        SurfaceModel surfaceModel = new SurfaceModel(savedProFaceCImage);
        Matrix4d offset = surfaceModel.getOverlayOffset();
        // Matrix4d.rotZ replaces the whole matrix with a pure rotation. The offset read from the
        // surface model is not kept, and the translation becomes zero.
        offset.rotZ(Math.PI); // half a turn around the Z axis
        Vector3d eulerAngles = new Vector3d();
        if (offset != null) {
            RxMatrixUtils.getEulerAngles(offset, eulerAngles);
        }
        Overlay overlay = CBCTCaptureDlg.createDefaultProfaceOverlay(cbctId, imageIdOfProFaceImage, userId, offset,
                eulerAngles);
        m_ImagingProxy.insertOverlay(overlay);

    }

    @Override
    public Task<Void> getOnLeaveModuleTask() {
        // Only SurfaceScanUI supplies a leave task. Every other submodule gives null, meaning
        // nothing to run.
        if (m_currentUIProperty.get() instanceof SurfaceScanUI) {
            return ((SurfaceScanUI) m_currentUIProperty.get()).getOnLeaveModuleTask();
        }
        return null;

    }

    private void runOnLeaveModuleTasks(AbstractUI subModule) {
        // Only submodules that implement IModuleLifeCycle and return a task get a worker. For all
        // others, leaving does nothing here.
        if (subModule != null && subModule instanceof IModuleLifeCycle) {
            Task<Void> task = ((IModuleLifeCycle) subModule).getOnLeaveModuleTask();
            if (task != null) {

                SubModuleChangeWorker worker = new SubModuleChangeWorker(getAppFrame(), getAppFrame(), task, null);
                worker.start();
            }

        }

    }

    public void registerCommands() {

        // Each command clicks its toolbar button only if the button exists and is enabled.
        // Commands therefore follow the same enablement as the buttons, and do nothing before the
        // buttons are created.
        RxCommandExecutor.register(RxCommandKey.Module3D.IMPORT, new RxSwingCommand(() -> {
            if (m_ButtonImport != null && m_ButtonImport.isEnabled()) {
                m_ButtonImport.doClick();
            }
        }));

        RxCommandExecutor.register(RxCommandKey.Module3D.CAPTURE_3D, new RxSwingCommand(() -> {
            if (m_ButtonCaptureCBCT != null && m_ButtonCaptureCBCT.isEnabled()) {
                m_ButtonCaptureCBCT.doClick();
            }
        }));

        RxCommandExecutor.register(RxCommandKey.Module3D.CAPTURE_IMPRESSION, new RxSwingCommand(() -> {
            if (m_ButtonCaptureImpression != null && m_ButtonCaptureImpression.isEnabled()) {
                m_ButtonCaptureImpression.doClick();
            }
        }));

        RxCommandExecutor.register(RxCommandKey.Module3D.ARTEFACT_REMOVAL, new RxSwingCommand(() -> {
            if (m_ButtonEliminateArtifacts != null && m_ButtonEliminateArtifacts.isEnabled()) {
                m_ButtonEliminateArtifacts.doClick();
            }
        }));

        RxCommandExecutor.register(RxCommandKey.Module3D.STICH_3D, new RxSwingCommand(() -> {
            if (m_ButtonStitch != null && m_ButtonStitch.isEnabled()) {
                m_ButtonStitch.doClick();
            }
        }));

    }

    /**
     * Updates the currently selected ui.
     *
     * @param observable The observed property
     * @param oldUI      Previously selected ui
     * @param newUI      Currently selected ui
     */
    private void onCurrentUIChanged(ObservableValue observable, AbstractUI oldUI, AbstractUI newUI) {
        //hide old ui if old ui != new ui
        if (oldUI != newUI) {
            showSubModuleOnSwingEDT(oldUI, false);
        }
        //propagate the index of the current ui
        m_selectedSubmoduleProperty.set(getIndex(getCurrentUI().getUIKey()));
    }

    protected class CDecodedImageSeriesComparator implements Comparator {

        protected boolean m_bSortAsc;

        public CDecodedImageSeriesComparator(boolean bSortAsc) {
            m_bSortAsc = bSortAsc;
        }

        @Override
        public int compare(Object o1, Object o2) {
            if (o1 instanceof CDecodedImage && o2 instanceof CDecodedImage) {
                CDecodedImage cdimage1 = (CDecodedImage) o1;
                CDecodedImage cdimage2 = (CDecodedImage) o2;
                String seriesUID_1 = cdimage1.getCImage().getStringAttrib(16);
                String seriesUID_2 = cdimage2.getCImage().getStringAttrib(16);
                int result = 0;
                // An image with a null UID compares equal to every other image, so where it lands
                // in the sort is not fixed.
                if (seriesUID_1 != null && seriesUID_2 != null) {
                    result = seriesUID_1.compareTo(seriesUID_2);
                }
                // m_bSortAsc false reverses the order. String.compareTo only returns character or
                // length differences, so negating the result cannot overflow.
                if (!m_bSortAsc) {
                    result = -result;
                }
                return result;
            }
            return 0;
        }
    }


    protected class ModuleAdapter extends ComponentAdapter {

        @Override
        public void componentShown(ComponentEvent e) {

        }

        @Override
        public void componentHidden(ComponentEvent e) {

        }

        @Override
        public void componentResized(ComponentEvent e) {
            // Resizes are passed on to the current UI, if one is set, so it can lay out its own
            // parts.
            if (getCurrentUI() != null) {
                getCurrentUI().setSizes();
            }
        }

        @Override
        public void componentMoved(ComponentEvent e) {

        }

    }

    class MyCardLayout extends CardLayout {

        String card;
        CardLayout m_Slave;
        Container m_SlaveParent;

        public MyCardLayout() {
            super();
        }

        @Override
        public void show(Container parent, String name) {
            // The same card name is shown on the slave layout. CardLayout.show does nothing for a
            // name it does not know, so the slave only changes if it has a card with that name.
            super.show(parent, name);
            // Records the last requested name, even if the layout had no card with that name.
            card = new String(name);            
            if (m_Slave != null) {
                m_Slave.show(m_SlaveParent, name);
            }

        }

        /**
         * The slave follows every later show() call on this layout until another slave is set.
         */
        public void setSlaveCard(CardLayout slave, Container parent) {
            m_Slave = slave;
            m_SlaveParent = parent;            
        }

        public String getCurrentCard() {
            return card;
        }

    }

}
