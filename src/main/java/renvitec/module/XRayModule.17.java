package renvitec.module;
import java.awt.Frame;
import java.io.File;
import java.io.FilenameFilter;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.tools.IPermissionService;
import belsatec.types.ImgLoader;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImgOverviewPanel2;
import belsatec.ui.IntraNavigatorState;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import renvitec.tools.ImgExporter;
import renvitec.ui.DicomDirDlg;
import renvitec.ui.ImgPrintEditor;
import renvitec.ui.ImgPrintSetupDlg;
import renvitec.ui.MainImageFrame;
import renvitec.ui.PlanChooserDlg;
import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxDateTime;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.typesg.LaunchTarget;

import evronia.iclient.IDentalRecordServices;
import sellemex.iclient.IImagingServices;
import sellemex.iclient.ISmileDesignServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.DicomTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import sellemex.typesg.ImagingPlan;
import sellemex.typesg.PlanImage;
import sellemex.typesg.Study;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

/**
 * Imaging module panel that imports, exports, prints and stores images of the current patient
 * through its image frame, refreshing the overview after each change.
 */
public class XRayModule extends RxPanel
        implements IRxImagingModule, IImagingServices, IImgOverviewListener, ICloudSteward, IntracamKeyEventHandler.Listener {
    protected IImagingProxy m_ImagingProxy;
    private IResourceProxy m_ResourceProxy;
    private IBaseProxy m_BaseProxy;
    private Device m_ClientWorkstation;
    private CDicomAe m_StorageAE;
    protected IRxApplication m_App;
    protected Frame m_MainFrame;
    private File m_ImportFolder;
    protected CPatient m_CPatient;
    protected ImgLoader m_ImgContext;
    protected CUser m_CUser;
    private LinkedList<CImagingPlan> m_AcceptedPlans;
    private LaunchTarget m_LaunchTarget;
    protected ImgOverviewPanel2 m_OverviewPanel;
    protected IntraNavigatorState m_IntraNavigatorState = new IntraNavigatorState();
    protected MainImageFrame m_ImageFrame;
    public IDentalRecordServices m_DentalRecordServices;
    private IPermissionService m_PermissionService;
    private Frame m_Owner;

    /**
     * Store the study passed as a new study of the current patient
     * and show it with an empty image list.
     */
    private void insertNewStudy(CStudy cstudy) {
        Study study = cstudy.getStudy();
        try {
            // The study UID is generated from the patient ID before the insert. The study returned
            // by the proxy is put back into cstudy so later steps use the stored values.
            study.setStudyInstanceUID(DicomTools.generateUID(m_CPatient.getPersonID()));
            study.setPatientID(m_CPatient.getPersonID());
            study.setUpdatedBy(m_CUser.getPersonID());
            RxDateTime dateTime = RxTimeTools.getRxDateTime();
            study.setStudyDate(dateTime.m_Date);
            study.setStudyTime(dateTime.m_Time);
            study = m_ImagingProxy.insertStudy(study);
            cstudy.setStudy(study);
        } catch (Throwable e) {
            RxLogWriter.LOG.catching(e);
            String msg = "Failed to save study\n" + e;
            JOptionPane.showMessageDialog(this, msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
            RxLogWriter.LOG.info(msg, Boolean.valueOf(true));
            return;
        }//catch

        // A new study starts with an empty image list.
        AbstractList<CDecodedImage> emptyList = new LinkedList<>();
        boolean studyView = true;
        int layoutType = -1;
        setCapturedImages(emptyList, cstudy, studyView, layoutType);
        m_ImageFrame.setStudyLayout(cstudy);
    }//insertNewStudy

    /**
     * Let the user choose a folder and import every image file found in it.
     */
    public void onAutoImportImagesFromFolder() {
        String folderPath = null;
        File[] selected = UITools.openFileChooser(m_MainFrame, null, null, ResImg.L_IMPORT_ALL, RxText.L_OK, false,
                true, true, true, true);
        if(selected != null) {
            File file = selected[0];
            // a file selected: use its folder
            if(!file.exists() || !file.isDirectory()) file = file.getParentFile();
            folderPath = file.getAbsolutePath();
        }//if

        if(folderPath != null) {
            File folder = new File(folderPath);
            // Suffixes are matched case-insensitively with Locale.ROOT, so "IMG.JPG" matches in
            // any default locale. Subfolders are not searched. listFiles gives null when the
            // folder cannot be read, and then nothing is imported and no message is shown.
            File[] files = folder.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    boolean match = false;
                    if(name.toLowerCase(Locale.ROOT).endsWith(".tif")
                            || name.toLowerCase(Locale.ROOT).endsWith(".tiff")
                            || name.toLowerCase(Locale.ROOT).endsWith(".jpg")
                            || name.toLowerCase(Locale.ROOT).endsWith(".jpeg")
                            || name.toLowerCase(Locale.ROOT).endsWith(".png")
                            || name.toLowerCase(Locale.ROOT).endsWith(".bmp")) {
                        match = true;
                    }
                    return match;
                }
            });

            StringBuilder failed = new StringBuilder();
            if(files != null) {
                for(File file : files) {
                    // A directory can match the suffix filter, so only regular files are imported.
                    if(file.isFile()) {
                        try {
                            // A file that throws is only logged; it is not added to the list of
                            // failed files.
                            boolean success = importImage(ResImg.L_IMPORT, file, false, true, 4, null, -1.0, false,
                                    false, false, false, null, null);
                            if(!success) {
                                failed.append(file.getName());
                                failed.append("\n");
                            }
                        } catch (Exception e) {
                            RxLogWriter.LOG.error("XRayModule: autoImportImage(): ", e);
                        }
                    }//if
                }//for

                // Listeners and the overview are refreshed once for the whole batch.
                notifyImageLoadListeners();
                setOverviewImages(false);
                if(failed.length() > 0) {
                    JOptionPane.showMessageDialog(m_Owner,
                            ResBase.ERR_FAILED_TO_DECODE_IMAGE + ":\n" + failed.toString());
                }//if
            }//if
        }//if
    }//onAutoImportImagesFromFolder

    /** {@inheritDoc} */
    @Override
    public LinkedList<CDecodedImage> getOpenImages(boolean getOnlyImagesInView) {
        // Viewed images are collected into a new list; otherwise the frame's own list is returned
        // as given.
        if(getOnlyImagesInView) return m_ImageFrame.getViewedImages(new LinkedList<>());
        else                    return m_ImageFrame.getImageList();
    }

    /** {@inheritDoc} */
    @Override
    public boolean sendEmail() {
        boolean bRes = false;

        if(m_CUser == null || m_CPatient == null) return bRes;

        // Null means the permission was not granted in the check or its dialog; the user returned
        // is passed on as the exporting user.
        CUser au = m_PermissionService.checkAnyPermissionWithAuthDlg2(73);
        if(au == null) return false;

        MainImageFrame imageframe = m_ImageFrame;

        int imageCnt = imageframe.getImageCount();
        if(UITools.isSmileDesignStandalone()) {
            SmileDesignModule smile= (SmileDesignModule) m_App.getServiceProvider(ISmileDesignServices.class);
            imageframe             = smile.getMainImageFrame();
        }

        if(imageCnt == 0) {
            JOptionPane.showMessageDialog(imageframe.getMainPanel(),
                    ResImg.T_OPEN_IMAGE_FOR_EXPORT, ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
            return bRes;
        }//if

        // Differs from onExportImage in passing true as the fifth argument.
        ImgExporter.exportImages(imageframe.getMainPanel(), au, m_CPatient, m_App, true, imageframe,
                imageframe.getSTLSplitter(), imageframe.isShowAnnotations(), imageframe.isShowMesurements());

        return bRes;
    }//sendEmail

    protected void onExportImage() {

        CUser au = null;
        // The viewer subclass skips the patient, user and permission checks, so au stays null and
        // is passed on as such.
        if(!(this instanceof XRayViewerModule)) {   // user authentication unnecessary for x-ray viewer.
            if(m_CUser == null || m_CPatient == null) return;

            au = m_PermissionService.checkAnyPermissionWithAuthDlg2(73);
            if(au == null) return;
        }

        int imageCnt = m_ImageFrame.getImageCount();
        if(imageCnt == 0) {
            JOptionPane.showMessageDialog(m_ImageFrame.getMainPanel(),
                    ResImg.T_OPEN_IMAGE_FOR_EXPORT, ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
            return;
        }//if

        ImgExporter.exportImages(m_ImageFrame.getMainPanel(), au, m_CPatient, m_App, false, m_ImageFrame,
                m_ImageFrame.getSTLSplitter(), m_ImageFrame.isShowAnnotations(), m_ImageFrame.isShowMesurements());
    }//onExportImage

    private void onExportDicomImage() {
        if(m_CUser == null || m_CPatient == null) return;

        CUser au = m_PermissionService.checkAnyPermissionWithAuthDlg2(73);
        if(au == null) return;

        ImgExporter.exportDicomImages(m_ImageFrame.getMainPanel(), m_CPatient, au, m_App, m_ImageFrame);
    }//onExportDicomImage

    /**
     * Update the images in view and show the DICOMDIR export dialog.
     */
    private void onExportDicomDir() {
        if(!m_PermissionService.authorizedForExport()) return;

        // Each image in view is updated in the frame before the dialog is given the frame.
        LinkedList<CDecodedImage> cdilist = getOpenImages(true);
        for(CDecodedImage cdi : cdilist) {
            m_ImageFrame.updateImage(cdi, false);
        }//for

        Frame parent = m_MainFrame;
        String callingAe = CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());
        IDentalRecordServices dentalRecordServices =
                (IDentalRecordServices) m_App.getServiceProvider(IDentalRecordServices.class);
        DicomDirDlg ddid;
        ddid = new DicomDirDlg(parent, m_ImgContext, m_CUser, m_CPatient,
                m_ImageFrame, m_App, m_ImagingProxy, m_ResourceProxy, m_BaseProxy, dentalRecordServices, this,
                callingAe, m_ClientWorkstation.getDeviceID(), true, false);
        ddid.setVisible(true);

        // The listeners and overview are refreshed after the dialog returns from setVisible.
        notifyImageLoadListeners();
        boolean resetImageFrame = false;
        setOverviewImages(false);
    }//onExportDicomDir

    protected void onPrint() {
        CUser au = m_PermissionService.checkAnyPermissionWithAuthDlg2(63);
        if(au == null) return;
        m_ImageFrame.wsPrint(m_MainFrame, m_CPatient, m_DentalRecordServices, au);
    }//onPrint

    private void onDicomStorage() {
        String callingAe;
        // Stops when no storage AE is found; the field m_StorageAE, not the value returned, is
        // passed on below.
        if(getStorageAE(this) == null) return;
        callingAe = CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());
        m_ImageFrame.dicomStorage(m_App, m_StorageAE, callingAe, m_CPatient);
    }//onDicomStorage

    /**
     * Launch the default external application with the images of the image frame.
     */
    private void onLaunchApp() {
        if(!m_PermissionService.authorizedForExport()) return;

        // The launch target is cached after the first successful lookup; while it is still null,
        // every call looks it up again.
        if(m_LaunchTarget == null)
            m_LaunchTarget = DbTools.getDefaultLaunchTarget(m_App.getBaseProxy(), 4, null, 33);

        if(m_LaunchTarget == null) {
            JOptionPane.showMessageDialog(this, ResImg.E_MSG_LAUNCH_TARGET_UNDEFINED,
                    ResImg.L_LAUNCH_APP, JOptionPane.WARNING_MESSAGE);
            return;
        }//if

        m_ImageFrame.launchApplication(m_LaunchTarget, this, m_CPatient);
    }//onLaunchApp

    protected void onPrintSetup() {

        if(!m_PermissionService.authorizedForPrinting()) return;

        ImgPrintSetupDlg setupDlg;

        setupDlg = new ImgPrintSetupDlg(m_MainFrame, m_ImageFrame.getMainPanel(),
                m_ClientWorkstation, m_BaseProxy, true);
        setupDlg.setVisible(true);
    }//onPrintSetup

    /**
     * Switch to the print module and open the print editor in it.
     *
     * @param dicom
     *   passed to the print editor
     */
    private void onPrintEditor(boolean dicom) {
        if(!m_PermissionService.authorizedForPrinting()) return;

        // The overview panel is made visible before switching to the print module.
        if(!m_OverviewPanel.isVisible()) {
            // show the overview panel
            m_OverviewPanel.setVisible(true);
            revalidate();
            repaint();
        }

        // select the print module
        m_App.setSelectedModule("Print", true);

        // create the print editor and hand it to the print module
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {

                ImgPrintEditor setupDlg = new ImgPrintEditor(m_MainFrame, m_ImageFrame.getMainPanel(),
                        m_ClientWorkstation, m_BaseProxy, m_ImagingProxy,
                        m_DentalRecordServices, dicom, m_App, m_IntraNavigatorState, m_ImgContext,
                        m_ImageFrame, XRayModule.this, m_CPatient, m_CUser, null,
                        m_ImageFrame.getSTLSplitter());
                if (m_OverviewPanel.isRadiologyTabSelected())
                    setupDlg.addRadiologicalFindingsToLayout();

                // The module table entry under "Print" must be a PrintModule, or the cast throws.
                PrintModule printModule = ((PrintModule) m_App.getModuleTable().get("Print"));
                printModule.setPrintEditor(setupDlg, "2D");
            }
        });
    }

    /**
     * Show the image file chooser and import the images selected.
     */
    protected void onImportImage() {

        if(!m_PermissionService.authorizedForImport()) return;

        File files[];
        // dcm is accepted although the description lists only bitmap formats. The accept-all
        // filter is also on, so names such as DICOMDIR can be picked.
        RxFileFilter filter = new RxFileFilter();
        filter.addExtension("jpg");
        filter.addExtension("jpeg");
        filter.addExtension("tif");
        filter.addExtension("tiff");
        filter.addExtension("png");
        filter.addExtension("bmp");
        filter.addExtension("dcm");
        filter.setDescription("JPG, TIF, PNG & BMP Images");
        {
            boolean bMultiSelectionEnabled = true;
            boolean bIsLoadDialog = true;
            boolean bShowImagePreview = true;
            boolean bOnlyDirectories = false;
            boolean bAcceptAllFilesFilter = true;
            files = UITools.openFileChooser(m_MainFrame, filter, m_ImportFolder, null, null,
                    bMultiSelectionEnabled, bIsLoadDialog, bShowImagePreview, bOnlyDirectories,
                    bAcceptAllFilesFilter, false, -1, null, false, UITools.PREFER_FX.NO);
        }
        boolean bIsDicom = false;
        boolean bDirSaved = false; int ret;
        boolean fullDicomEnabled = m_App.isFeatureLicensed(108);

        if (files != null) for(int n = 0; n < files.length; n++) {
            // The name is compared case-insensitively with Locale.ROOT; DICOMDIR files go through
            // the directory dialog instead of being imported directly.
            if (files[n].getName().toLowerCase(Locale.ROOT).equals("dicomdir")) {
                // DICOMDIR selected: import through the DICOM directory dialog
                String callingAe = CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());
                // CT import is allowed only while no patient is open.
                boolean bCTAllowed = (m_CPatient == null);
                DicomDirDlg ddid;
                ddid = new DicomDirDlg(m_MainFrame, m_ImgContext, m_CUser, m_CPatient,
                        m_ImageFrame, m_App, m_ImagingProxy, m_ResourceProxy, m_BaseProxy,/* dentalRecordServices*/null, this,
                        callingAe, m_ClientWorkstation.getDeviceID(), false, bCTAllowed, files[n]);
                ddid.setVisible(true);
            }//if

            else {
                bIsDicom = false;

                // Any name ending in dcm counts as DICOM, with or without a dot before it, and so
                // does a name with no dot at all.
                if(files[n].getName().toLowerCase().endsWith("dcm")) bIsDicom = true;
                // file without extension - try it as dicom
                if(files[n].getName().lastIndexOf(".") < 0)  bIsDicom = true;

                // When an import fails and more files remain, the user decides whether to go on; a
                // failure of the last file asks nothing.
                if(!importImage(ResImg.L_IMPORT, files[n], bIsDicom, false, -1, null, -1.0, true,
                        false, fullDicomEnabled, null)) {
                    if(n < (files.length-1)) {
                        ret = JOptionPane.showConfirmDialog(m_MainFrame,
                                ResImg.Q_CONTINUE_IMPORTING_IMAGES,
                                ResImg.L_IMPORT,
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.QUESTION_MESSAGE);
                        if(ret != JOptionPane.YES_OPTION) break;
                    }//if
                }//if
                else if(!bDirSaved) {    // set folder of first imported image as the
                    // new input folder
                    m_ImportFolder = files[n].getParentFile();
                    bDirSaved = true;
                }//else if
            }//else
        }//for

        notifyImageLoadListeners();
        boolean resetImageFrame = false;
        setOverviewImages(false);
    }//onImportImage

    /** {@inheritDoc} */
    @Override
    public void addImage(CDecodedImage cdimage) {
        // An image that is null, arrives before the image context is loaded, or belongs to another
        // patient is ignored. An image already in the context is not added twice, but sorting and
        // refresh still run.
        if(cdimage == null) return;
        if(m_ImgContext == null) return;
        if(m_CPatient.getPersonID() != cdimage.getImageInfo().getPatientID()) return;
        if (m_ImgContext.findImage(cdimage.getImageID()) == null)
            m_ImgContext.addImage(cdimage);
        m_ImgContext.sortData();
        revalidate();
        notifyImageLoadListeners();
        setOverviewImages(false);
    }//addImage

    /**
     * Show the DICOM file chooser and import the images selected.
     */
    protected void onImportDicomImage() {

        if(!m_PermissionService.authorizedForImport()) return;

        File files[];

        files = UITools.openFileChooser(m_MainFrame, null, null, null, null,
                true, true, true, false, true);

        boolean bIsDicom = true;

        if(files != null) {
            // The license is checked once for the whole batch.
            boolean fullDicomEnabled = m_App.isFeatureLicensed(108);
            for(int n = 0; n < files.length; n++) {
                if(!importImage(ResImg.L_IMPORT_DICOM, files[n], bIsDicom,
                        false, -1, null, -1.0, true, false, fullDicomEnabled, null)) {
                    // ask whether to go on with the remaining files
                    if(n < (files.length-1)) {
                        int ret = JOptionPane.showConfirmDialog(m_MainFrame,
                                ResImg.Q_CONTINUE_IMPORTING_IMAGES,
                                ResImg.L_IMPORT_DICOM,
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.QUESTION_MESSAGE);
                        if(ret != JOptionPane.YES_OPTION) break;
                    }//if
                }//if
            }//for
        }//if

        notifyImageLoadListeners();
        boolean resetImageFrame = false;
        setOverviewImages(false);
    }//onImportDicomImage

    protected void onImportDicomDirImages() {
        Device dev;
        String callingAe;

        Frame parent = m_MainFrame;
        // This permission is checked before the import authorization; without it the user is told
        // and nothing is imported.
        if(!m_CUser.hasPermission(57)) {
            JOptionPane.showMessageDialog(parent, ResImg.M_NO_APPROVAL_FOR_ADDING_PATIENTS,
                    ResImg.L_IMPORT, JOptionPane.WARNING_MESSAGE);
            return;
        }//if

        if(!m_PermissionService.authorizedForImport()) return;

        dev = m_ClientWorkstation;
        callingAe = CLocalSettings.getDefaultClientAeTitle(dev.getDeviceID());
        boolean bCTAllowed = (m_CPatient == null);
        DicomDirDlg ddid;
        ddid = new DicomDirDlg(parent, m_ImgContext, m_CUser, m_CPatient,
                m_ImageFrame, m_App, m_ImagingProxy, m_ResourceProxy, m_BaseProxy, /* dentalRecordServices*/ null, this,
                callingAe, dev.getDeviceID(), false, bCTAllowed);
        ddid.setVisible(true);

        notifyImageLoadListeners();
        boolean resetImageFrame = false;
        setOverviewImages(false);
    }//onImportDicomDirImages

    /**
     * Load the accepted imaging plans of the current patient.
     */
    private void getAcceptedImagingPlans() {
        // The list is cleared first, so it stays null when no patient or user is set or the query
        // fails, and getPlanForImageType then returns null.
        m_AcceptedPlans = null;
        if(m_CPatient == null || m_CUser == null) return;

        try {
            boolean acceptedOnly = true;
            ImagingPlan plan = new ImagingPlan();
            plan.setPatientID(m_CPatient.getPersonID());
            plan.setUpdatedBy(m_CUser.getPersonID());
            m_AcceptedPlans = m_ImagingProxy.selectCImagingPlans(plan, acceptedOnly);
        } catch (Throwable e) {
            RxLogWriter.LOG.catching(e);
            String msg = ResImg.E_GET_IMAGING_PLANS + "\n" + e;
            JOptionPane.showMessageDialog(this, msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
            RxLogWriter.LOG.info(msg, Boolean.valueOf(true));
        }//catch
    }//getAcceptedImagingPlans

    /**
     * Let the user choose one of the accepted plans that still has a free image of the given type.
     *
     * @param studyUsage
     *   1: skip plans without template, 2: skip plans with template
     * @return
     *   the plan chosen, or null
     */
    private CImagingPlan getPlanForImageType(int imageType, int studyUsage) {
        if(m_AcceptedPlans == null) return null;

        int toothMask = 0;
        int templateImageID = 0;
        CImagingPlan cimagingPlan = null;
        ArrayList<CImagingPlan> cplans = new ArrayList<>(m_AcceptedPlans.size());
        for(CImagingPlan cplan : m_AcceptedPlans) {
            // The && pairs bind before ||, so studyUsage 1 skips plans whose template ID is 0 and
            // 2 skips plans with a template ID above 0; any other value skips none.
            if(studyUsage == 1 && cplan.getPlan().getTemplateID() == 0
                    || studyUsage == 2 && cplan.getPlan().getTemplateID() > 0) continue;

            // Only plans that still have a free image of the requested type are offered.
            PlanImage planImage = cplan.findFreeImage(imageType, 0, 0);
            if(planImage != null) {
                cimagingPlan = cplan;
                cplans.add(cplan);
            }//if
        }//for

        // When at least one plan matched, the result is always the choice made in the dialog, even
        // for a single match; with no match null is returned.
        if(cplans.size() > 0) cimagingPlan = getSelectedPlan(cplans);
        return cimagingPlan;
    }//getPlanForImageType

    private CImagingPlan getSelectedPlan(ArrayList<CImagingPlan> cplans) {
        PlanChooserDlg planChooserDlg = new PlanChooserDlg(m_MainFrame, null, cplans);
        planChooserDlg.setVisible(true);
        // Only a return value of 0 yields the selected plan; any other value gives null.
        if(planChooserDlg.getReturnValue() == 0) return planChooserDlg.getSelectedPlan();
        return null;
    }//getSelectedPlan

    /**
     * Insert or update the plan in the database and replace its old
     * instance in the accepted plan list.
     *
     * @return
     *   the stored plan
     */
    private CImagingPlan updatePlan(LinkedList<CDecodedImage> capturedImages, CImagingPlan cplan, CStudy cstudy) {
        // The ID is read before storing, so the accepted plan list is searched by the old ID. For
        // a new plan (ID 0) only an accepted plan with ID 0 would be replaced.
        int planID = cplan.getPlan().getPlanID();
        if(planID == 0) {
            cplan = insertImagingPlan(m_MainFrame, cplan);
        } else {
            // A clone is passed along with the original, and the plan returned by
            // updateImagingPlan becomes cplan.
            CImagingPlan newCPlan = CImagingPlan.cloneCPlan(cplan);
            cplan = updateImagingPlan(m_MainFrame, cplan, newCPlan);
        }//else

        CImagingPlan oldPlan = null;
        if(m_AcceptedPlans != null) {
            for(CImagingPlan cp : m_AcceptedPlans) {
                if(cp.getPlan().getPlanID() == planID) {
                    oldPlan = cp;
                    break;
                }//if
            }//for
        }//if

        // The old instance is replaced by the stored plan at the head of the list; when none is
        // found the list is left unchanged and the stored plan is not added.
        if(oldPlan != null) {
            m_AcceptedPlans.remove(oldPlan);
            m_AcceptedPlans.addFirst(cplan);
        }//if
        return cplan;
    }//updatePlan

}//class XRayModule
