package torrotor.module;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import javafx.application.Platform;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import belsatec.cloud.CloudCaseManager;
import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.cloud.ICloudSteward;
import belsatec.ddx.IDDXServices;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.ResBase;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.ExportTools;
import belsatec.tools.IPermissionService;
import belsatec.ui.DDXExportCADViewController;
import belsatec.ui.DDXViewFactory;
import belsatec.uikit.RxPanel;
import torrotor.implant.ImplantPlanModel;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.panoramic.ActionController;
import torrotor.surfacescan.ControllableShape3D;
import torrotor.surfacescan.SurfaceController;
import torrotor.surfacescan.SurfaceScanUI;

import vallanix.cloud.CloudCaseView;
import vallanix.cloud.CloudSenderDlg;
import vallanix.tools.LoginDialog;
import cyrerex.WindowGlue;

import ralradex.cloud.CloudResponseCarrier;
import ralradex.res.RxText;
import ralradex.tools.HttpClientTools;
import ralradex.tools.RxLogWriter;

import sellemex.cadcam.CadCamCaseObj;
import sellemex.cloud.CloudAccountInfo;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.ICadCamServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ExportCase;
import sellemex.tools.TransferTools;
import sellemex.types.CBoneSegment;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.SurfaceModel;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Overlay;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * Img3D Module Object and Listener
 *
 * Public class to access Img3D functionality from external components
 */

public class Img3DModule extends RxPanel implements IRxImagingModule,
	IImageLoadListener, I3DImagingServices, ICloudSteward, IModuleLifeCycle {

    public IImagingProxy m_ImagingProxy;

    private CloudServicesProxyFacade m_CloudServices;

    private IDDXServices m_DDXServices = null;

    protected CloudSenderDlg m_cloudSenderDlg = null;

    public IRxApplication m_App;

    private IPermissionService m_PermissionService;

    public SurfaceScanUI m_SurfaceScanUI;

    public ImageController m_ImageController;

    // Loaded patient
    public CPatient m_CPatient;
    protected CUser m_CUser;

    ActionController m_ActionController;

    private SurfaceController m_SurfaceController;

    public boolean m_SurfaceScanInitDone = false;

    /**
     * True while the cloud export dialog is being prepared.
     */
    boolean m_CloudDlgIniting = false;

    JOptionPane m_notd = null;

    /**
     * Modal "initializing" dialog shown during cloud export setup. m_notd is its pane and is read
     * to detect a cancel.
     */
    JDialog m_optionalWaitCloudInit;

    DDXExportCADViewController m_DDXExportCADViewController;

    /**
     * Open the Cloud sending dialog and cloud case manager.
     * First initializes the 3D experience package with current image etc.
     *
     * @param cadCamCase	If exporting to an existing CADCAM case
     * @param isTruAbutmentExport Set to true for a TruAbutment export
     */
    public void onCloudExport(CadCamCaseObj cadCamCase, boolean isTruAbutmentExport) {

        if (!m_PermissionService.authorizedForExport()) {
            return;
        }

        // Guard against a second export: m_CloudDlgIniting stays true from here until the sender
        // dialog is shown or setup fails. A visible sender dialog also blocks a new one.
        if (m_CloudDlgIniting || (m_cloudSenderDlg != null && m_cloudSenderDlg.isVisible())) {
            RxLogWriter.LOG.debug("Cloud dialog already initing or open...");
            return;
        }

        if (m_CloudServices == null) {
            RxLogWriter.LOG.info("Exception: Cloud services not available -> Abort opening Cloud export dlg.");
            return;
        }
        // Set on the calling thread before the worker starts, so a call made right after this one
        // already sees the flag.
        m_CloudDlgIniting = true;
        Thread authAndDialogThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean dialogOpenWaiting = false;
                try {


                    // The wait dialog is modal, so setVisible(true) blocks until it is hidden. It
                    // runs on its own thread so the login and package setup below can proceed
                    // meanwhile.
                    Thread optionalImportDlgThread = new Thread()
                    {
                        @Override
                        public void run()
                        {
                            ToolTipManager.sharedInstance().setEnabled(false); // disable tooltips so they don't take focus during display
                            String dlgTitle = isTruAbutmentExport ? ResBase.L_TRU_ABUTMENT_SEND : ResImg.L_CLOUD_EXPORT;
                            m_notd = new JOptionPane(ResApp.L_INITIALIZING, JOptionPane.INFORMATION_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null, new String[] { });
                            m_optionalWaitCloudInit = m_notd.createDialog (Img3DModule.this, dlgTitle);
                            // Closing the window does nothing. The wait dialog goes away only
                            // through setVisible(false) in the Swing runnable or in the finally
                            // block.
                            m_optionalWaitCloudInit.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
                            // modal so nothing else can be done while initializing
                            m_optionalWaitCloudInit.setModal(true);
                            m_optionalWaitCloudInit.setVisible(true);
                            // Runs only after the modal wait dialog has been hidden, because
                            // setVisible(true) blocks until then.
                            ToolTipManager.sharedInstance().setEnabled(true); // re-enable tooltips
                        }
                    };
                    optionalImportDlgThread.start();

                    m_App.getCurrentUser();
                    // If this returns false, nothing is shown. The finally block only hides the
                    // wait dialog and clears the flag.
                    boolean loginAndKeysOk = m_CloudServices.initCloudConnections(true);
                    if (loginAndKeysOk) {
                        CloudAccountInfo accInfo = m_CloudServices.getCloudAccountInformation(null);
                        CloudResponseCarrier response = m_CloudServices.getAuthenticationResponse();

                        boolean cloudActionsEnabled = HttpClientTools.getBooleanHeader(response.getHttpHeaders(), "Actions_Enabled");

                        // Three outcomes: no account info (an HTTP error is shown when a non-200
                        // status is available), cloud actions disabled, or continue to the export.
                        if (accInfo == null) {
                            RxLogWriter.LOG.info("onCloudExport(): Account info null.");
                            if (response == null || response.getHttpStatusCode() != 200) {
                                if (response != null) {
                                    CloudCaseView.showCloudErrorSt(response.getHttpStatusCode());
                                } else {
                                    RxLogWriter.LOG.info("Img3DModule.onCloudExport: Cloud response not available");
                                }
                            }
                        } else if (!cloudActionsEnabled) {
                            CloudCaseView.showCloudActionsNotEnabled();
                        } else {
                            // Check if extra login is needed.
                            if (! CloudCaseManager.checkExtraAuthentication(m_App, m_CUser)) {
                                RxLogWriter.LOG.info("onCloudExport(): Extra login FAILED or CANCELLED.");
                                // This return still passes through the outer finally block, which
                                // hides the wait dialog and clears the flag, since
                                // dialogOpenWaiting is still false.
                                return;
                            }

                            m_cloudSenderDlg = null;
                            boolean isSurfaceScanTab = getCurrentUI() != null && getCurrentUI() == m_SurfaceScanUI;
                            m_cloudSenderDlg = new CloudSenderDlg(m_CUser, m_App, WindowGlue.getAlwaysOnTopFrame(), accInfo, isTruAbutmentExport);
                            m_cloudSenderDlg.initCloudCaseManager();

                            CloudCaseManager cloudCaseManager = m_cloudSenderDlg.getCloudCaseManager();
                            if (accInfo.getOrderStatus() == 0) {
                                RxLogWriter.LOG.info("Cloud order status inactive");
                            }

                            // Store the current view first so the copied image carries the view
                            // the user is looking at.
                            if (m_ImageController != null) {
                                m_ImageController.storeCurrentView();
                            }


                            CImage img = null;
                            LinkedList<CImage> surfaceModels = new LinkedList<CImage>();
                            ArrayList<CSurfaceOverlay> fittedSTLs = new ArrayList<CSurfaceOverlay>();
                            ArrayList<CImage> fittedProfaces = new ArrayList<CImage>();

                            // CADCAM exports do not use img, but it is needed for cloudCaseManager.init3DCloudPackage
                            if (cadCamCase != null) {
                                // A null list tells init3DCloudPackage that the surface overlays
                                // come from the CADCAM case image.
                                surfaceModels = null; // surface overlays come from the CADCAM case image object
                            } else { // non-cadcam exports
                                if (isSurfaceScanTab) {
                                    // Get the image & CSO's in separate cimages for the cloud export UI
                                    ArrayList<CImage> surfaceModelsImages = m_SurfaceScanUI.getSurfaceScansImages(true);

                                    CImage modelCim;
                                    for (CImage cimage: surfaceModelsImages) {
                                        modelCim = m_ImagingProxy.getCImage(cimage.getImageInfo(), false, false);
                                        LinkedList<CSurfaceOverlay> models = modelCim.getCSurfaceOverlays();
                                        modelCim = new CImage(cimage);
                                        modelCim.setCSurfaceOverlays(models);
                                        surfaceModels.add(modelCim);
                                    }
                                } else if (img != null) {
                                    if (! (img instanceof CBoneSegment)) {
                                        // Include non-applied STL implants also
                                        fittedSTLs = getFittedSTLImplants();
                                        // Get proface images from active surface scan
                                        fittedProfaces = getActiveProfaceCImages();
                                    }
                                }
                            }

                            if ((cadCamCase == null || cadCamCase.getCaseImgObj() == null) && m_ImageController.imageAvailable()) {
                                CImage origCim = m_ImageController.getCImage();
                                // Do a copy of image to prevent the original from being written on top of the cloud package like jpg. geom. etc...
                                img = (origCim != null) ? new CImage(origCim) : null;

                                if (img != null && origCim != null) {
                                    img.set3DViews(origCim.get3DViews());
                                    LinkedList<CSurfaceOverlay> csos = origCim.getCSurfaceOverlays();
                                    // A new list holding the same overlay objects. Changing the
                                    // list leaves the original image's list intact, but the
                                    // overlays themselves are shared.
                                    LinkedList<CSurfaceOverlay> csosReferences = new LinkedList<>(csos);
                                    img.setCSurfaceOverlays(csosReferences);

                                }

                                if ((img != null && origCim != null && origCim instanceof CBoneSegment )) {
                                    // Re-wrap the copy so a bone segment stays a CBoneSegment in
                                    // the package, with the original's child segments attached by
                                    // reference.
                                    img = new CBoneSegment(img);

                                    // Set child segments of original CBoneSegment to the temporary img.
                                    ((CBoneSegment) img).setTemporaryChildSegmentsReference(((CBoneSegment) origCim).getChildSegments(true));
                                }
                            }

                            // Dont add unnessary large things...
                            if (img != null) {
                                // Clearing these fields only affects the copy made above. The open
                                // image keeps its pixel data and surface scan.
                                img.setImageArr(null); // Get the image by scout later, if used.
                                img.setPseudoPoints(null); // also dont need pseudopoints
                                img.setSurfaceScanImage(null); // Get the surface scan by CSOs later, if needed.
                            }

                            cloudCaseManager.init3DCloudPackage(img, surfaceModels, fittedSTLs, fittedProfaces, isSurfaceScanTab, cadCamCase);

                            // From here on, the Swing runnable below clears m_CloudDlgIniting
                            // instead of the finally block. That way the flag covers the gap until
                            // the dialog is actually shown.
                            dialogOpenWaiting = true; // We can wait for dialog to open and then clean up the progress dialog.

                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    try {

                                        if (m_optionalWaitCloudInit != null) {
                                            m_optionalWaitCloudInit.setVisible(false); // close the progress dialog
                                        }

                                        boolean continueToDlg = true; // cancel may come from here
                                        if (m_notd != null) { // see if user pressed Cancel button
                                            Object returnVal =  m_notd.getValue();
                                            // The pane value stays UNINITIALIZED_VALUE until the
                                            // user acts on the wait dialog. Any other non-null
                                            // value is treated as a cancel.
                                            if (returnVal != null && returnVal != JOptionPane.UNINITIALIZED_VALUE) {
                                                continueToDlg = false;
                                            }
                                        }
                                        if (m_cloudSenderDlg != null) {
                                            // The sender dialog is shown only if the wait dialog
                                            // was not cancelled and the dialog is still
                                            // displayable. Otherwise the reference is dropped.
                                            if (continueToDlg && m_cloudSenderDlg.isDisplayable()) { // if user cancels the progress dialog, do not show the main dlg
                                                m_cloudSenderDlg.setVisible(true);
                                            } else {
                                                RxLogWriter.LOG.info("Cloud dlg opening was cancelled by user");
                                                m_cloudSenderDlg = null;
                                            }
                                        }
                                    }
                                    catch (Exception e) {
                                        RxLogWriter.LOG.catching(e);
                                    } finally {
                                        // Runs whether or not the dialog was shown, so a failure
                                        // here never leaves further exports blocked.
                                        m_CloudDlgIniting = false; // we have the dialog here
                                    }
                                }
                            });
                            // Runs on the worker thread, so it may finish before or after the
                            // Swing runnable shows the dialog.
                            m_cloudSenderDlg.updateContactList();
                        }
                    }
                }
                catch (Exception e) {
                    // An exception thrown even after the Swing runnable was queued clears the flag
                    // here as well.
                    RxLogWriter.LOG.info("Failed to launch Cloud dialog: " + e.getMessage());
                    m_CloudDlgIniting = false;
                }
                finally {
                    // Always hide the wait dialog, including on early return or exception. This
                    // also unblocks the wait thread so tooltips get re-enabled.
                    if (m_optionalWaitCloudInit != null) {
                        m_optionalWaitCloudInit.setVisible(false); // make sure progress dialog is closed
                    }
                    // Clear the flag here only when no Swing runnable was queued. Otherwise that
                    // runnable clears it after deciding whether to show the dialog.
                    if (! dialogOpenWaiting) {
                        m_CloudDlgIniting = false; // no wait for dialog to open, we can set flag to false here
                    }
                }

            }
        });

        authAndDialogThread.start();
    }

    /**
     *  Init and show the DDX export view for a CADCAM case image and its surface models.
     * @param isCadcamExport Whether this is a CADCAM export
     * @param cadcamSurfaceModelsImageIds Image IDs of the surface models to include
     * @param cadcamCaseCimage The case cimage to export
     * @param serv CADCAM services
     */
    public void beginDDXExport(boolean isCadcamExport, ArrayList<Integer> cadcamSurfaceModelsImageIds, CImage cadcamCaseCimage, ICadCamServices serv) {

        if (m_DDXServices == null) {
            JOptionPane.showMessageDialog(this,
                    ResImg.L_TB_H_DDX_KEYS, ResImg.L_TB_H_DDX_EXPORT,
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        String appKey = null;
        String appPrvKey = null;

        // With no current user the key check is skipped and the export view opens anyway.
        CUser currentUser = m_App.getCurrentUser();
        if (currentUser != null) {
            appKey = currentUser.getCPerson().getDDXPublicKey();
            appPrvKey = currentUser.getCPerson().getDDXPrivateKey();

            boolean bSetKeys = false;
            // Keys are passed to the service only if both are present and longer than 20
            // characters. Keys already held by the service can still satisfy the check below.
            if (appPrvKey != null && appKey != null && appPrvKey.length() > 20 && appKey.length() > 20) // 20= minimum length to require
                bSetKeys = true;

            if (bSetKeys)
                m_DDXServices.setUserKeys(appKey, appPrvKey);

            if (!m_DDXServices.bAreKeysSet()) {
                JOptionPane.showMessageDialog(this,
                        ResImg.L_TB_H_DDX_KEYS, ResImg.L_TB_H_DDX_EXPORT,
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
        }

        ICloudSteward thisObject = this;

        DDXViewFactory viewFactory = new DDXViewFactory(m_DDXServices, m_App);

        if (m_DDXExportCADViewController!= null) {
            // Stage handling must run on the JavaFX application thread, so the close is queued
            // rather than run here.
            Platform.runLater(() -> {
                viewFactory.closeStage(m_DDXExportCADViewController.getStage());
            });

        }
        m_DDXExportCADViewController = viewFactory.showDDXCadExportView(m_ImagingProxy, serv, thisObject);

        // Fetch the surface model images by image ID
        LinkedList<CImage> surfaceModels = new LinkedList<>();
        if (cadcamSurfaceModelsImageIds != null) {


            // Only metadata is fetched, without pixels or thumbnail. Missing images and fetch
            // failures are skipped, so the list can be shorter than the ID list.
            for (Integer imageID: cadcamSurfaceModelsImageIds) {
                ImageInfo ii = new ImageInfo();
                ii.setImageID(imageID);

                CImage cimage = null;
                try {

                    boolean getPixels = false;
                    boolean getThumbnail = false;
                    cimage = m_ImagingProxy.getCImage(ii, getPixels, getThumbnail);

                    if (cimage != null) {
                        surfaceModels.add(cimage);
                    }



                } catch (Exception e) {
                    RxLogWriter.LOG.debug("Exception occurred while fetching surface model image data: " + e.getClass());
                }
            }
        }
        m_DDXExportCADViewController.init3DCloudPackage(cadcamCaseCimage, surfaceModels);
    }

    public ActionController getActionController() {
        return m_ActionController;
    }

    public ImplantPlanModel getImplantPlanModel() {
        // Requires m_ActionController to be set.
        return m_ActionController.getImplantPlanModel();
    }

    private ArrayList<CSurfaceOverlay> getFittedSTLImplants() {
        ArrayList<CSurfaceOverlay> fittedSTLs = new ArrayList<>();

        HashMap<Integer, SurfaceOverlayModel> implantList = m_ActionController.getSurfaceOverlayModels();

        // Every overlay model from the action controller is included. HashMap iteration gives no
        // fixed order.
        for (SurfaceOverlayModel implant : implantList.values()) {
            fittedSTLs.add(implant.getSurfaceOverlay());
        }
        return fittedSTLs;
    }

    public ArrayList<CImage> getProfaceCImages() {
        ArrayList<CImage> profaceCImages = new ArrayList<>();
        CImage proCimage;
        if (m_SurfaceController != null && m_SurfaceController.getSurfaceModels() != null
                && m_SurfaceController.getSurfaceModels().size() > 0) {
            // Check Surface Scans for profaces

            for (SurfaceModel sm : m_SurfaceController.getSurfaceModels()) {
                if (sm.getOverlay() != null) {
                    Overlay newOverlay = new Overlay(sm.getOverlay());
                    newOverlay = m_ImageController.updateOverlay(sm.getOverlay(), newOverlay);
                    // The check is made on the overlay after updateOverlay, not on the model's own
                    // overlay. Models whose owner image is null are skipped.
                    if (newOverlay.getType() == 1) {
                        proCimage = sm.getOwnerCImage();
                        if(proCimage != null)
                            profaceCImages.add(proCimage);
                    }
                }
            }
        }
        return profaceCImages;
    }

    public ArrayList<CImage> getActiveProfaceCImages() {
        ArrayList<CImage> profaceCImages = new ArrayList<>();
        CImage proCimage;
        if (m_SurfaceController != null && m_SurfaceController.getSurfaceModels() != null
                && m_SurfaceController.getSurfaceModels().size() > 0) {
            // Check Surface Scans for enabled profaces

            for (SurfaceModel sm : m_SurfaceController.getSurfaceModels()) {
                if (sm.getOverlay() != null) {
                    Overlay newOverlay = new Overlay(sm.getOverlay());
                    newOverlay = m_ImageController.updateOverlay(sm.getOverlay(), newOverlay);
                    // Same as getProfaceCImages, but also requires the updated overlay to be
                    // enabled (non-zero).
                    if (newOverlay.getType() == 1 && newOverlay.getEnabled() != 0) {
                        proCimage = sm.getOwnerCImage();
                        if(proCimage != null)
                            profaceCImages.add(proCimage);
                    }
                }
            }
        }
        return profaceCImages;
    }
    /**
     * Exports the surface model of the cimage into the cloud case package folder.
     *
     * @param path Target folder path
     * @param cimage Image holding the surface model
     * @param filenameBase Base name for the exported files
     * @param sendAsEmailLink Whether an image info file is written as well
     * @return file name of the exported file
     */
    @Override
    public String exportStlOrProfaceToCloudPackage(String path, CImage cimage, String filenameBase, boolean sendAsEmailLink) {

        boolean surfaceModuleInited = false;
        if (m_SurfaceScanInitDone && m_SurfaceScanUI != null)
            surfaceModuleInited = true;

        String exportFileName = "";
        boolean success = false;
        // cimage must not be null.
        int imageID = cimage.getImageID();

        // The first overlay's type decides the format. Types 8 and 9 switch exportType from 2 to
        // 0, and the database fallback then uses the proface export instead of STL. An image
        // without overlays keeps 2.
        int exportType = 2;
        int modelType = -1;

        if (cimage.getCSurfaceOverlays() != null && !cimage.getCSurfaceOverlays().isEmpty())
            if (cimage.getCSurfaceOverlays().getFirst() != null)
                modelType = cimage.getCSurfaceOverlays().getFirst().getType();

        if (modelType == 8 || modelType == 9) {
            exportType = 0;
        }

        // Prefer exporting from the loaded surface scan UI. The database export below is used only
        // when the UI is not initialized or its export returned nothing.
        if (surfaceModuleInited) {
            ControllableShape3D selectedCS = m_SurfaceScanUI.getControllableShapeWithImageId(imageID);

            exportFileName = m_SurfaceScanUI.exportSurfaceScan(path, filenameBase, exportType, true,
                    true, false, selectedCS, null);

            if (exportFileName != null && !exportFileName.isEmpty()) {
                success = true;
            } else {
                RxLogWriter.LOG.info("ERROR Surface scan export failed");
            }
        }

        if (!success) {
            // Fall back to exporting from the database
            if (exportType == 2) {
                exportFileName = TransferTools.exportStlFromDb(this, m_ImagingProxy, cimage, path, filenameBase);
            } else {
                exportFileName = TransferTools.exportProfaceFromDB(m_ImagingProxy, path, filenameBase, cimage);
            }

            if (exportFileName != null && !exportFileName.isEmpty()) {
                success = true;
            } else {
                RxLogWriter.LOG.info("ERROR Surface scan export (from DB) failed");
            }
        }



        if (success && sendAsEmailLink) {
            // Write the info file for the surface scan only when we send the email case.
            String infoPath = path + filenameBase + ".txt";
            try {
                // A failure here is only logged. The returned file name still reflects the
                // successful model export.
                ExportTools.writeImageInfoFile(cimage, m_CPatient, m_CUser.getCPerson(), infoPath, false);
            } catch (Exception e) {
                RxLogWriter.LOG.error("Img3DModule.exportSTLToCloudPackage() - "
                        + "Failed to write image info file for surface scan - " + infoPath, e);
            }
        }
        // Can be null or empty when both export paths failed, so callers must check before use.
        return exportFileName;
    }

    /**
     * Export original 3D volume. Returns a list of filepaths or URLs to filepaths.
     *
     * @param exportPath			Path to export folder
     * @param caseFileName			Case file name
     * @param exportCase			Export case holding the image to export
     * @param anonymizeNameOnly		Tells whether to anonymize only the name
     * @return					List of file paths to exported images.
     */
    @Override
    public LinkedList<String> export3x3DforCloudPackage(String exportPath, String caseFileName, ExportCase exportCase,
                                                        boolean anonymizeNameOnly
    ) {

        // Start from an empty list so the returned list holds only paths from this export.
        exportCase.setPathList(new LinkedList<>());

        // Compares image IDs, so exportCase must hold a non-null image. The view is stored only
        // when that image is the one currently open.
        if (m_ImageController != null && m_ImageController.getCImage() != null &&
                m_ImageController.getCImage().getImageID() == exportCase.getCImage().getImageID()
        ) { // store the current view if the same image is open
            m_ImageController.storeCurrentView();
        }
        try {


            exportVolumeAndMetadata(
                    false,
                    false,
                    anonymizeNameOnly,
                    true,
                    true,
                    exportCase,
                    0,
                    true,
                    null,
                    exportPath,
                    caseFileName,
                    true,
                    true,
                    false);
        } catch (Exception e) {
            // Exceptions are only logged. The caller gets whatever paths were collected before the
            // failure, possibly none.
            RxLogWriter.LOG.catching(e);
        }
        return exportCase.getPathList();
    }

    @Override
    public CUser getCUserApprovalForExport(boolean pwdRequired) {

        LoginDialog approveDlg = new LoginDialog(
                m_App.getMainFrame(),
                m_App.getResourceProxy(),
                true,
                    pwdRequired,
                ResImg.L_APPROVAL_FOR_EXPORT,
                RxText.T_ERR_APPROVAL,
                true,
                false
        );

        CUser cuser = approveDlg.getApproval(this);
        return cuser;
    }

    @Override
    public void exportDicomImage(CPatient cpatient, IRxApplication app, CDecodedImage cdImage,
            File targetImgFolder, String fileName, boolean useProcImage, boolean anonymize) {
    }

}
