package renvitec.module;
import com.taltalor.pmiiwrapper.PmiiDevice;
import com.taltalor.pmiiwrapper.exceptions.PmiiApiLoadingException;
import com.taltalor.pmiiwrapper.exceptions.PmiiCaptureException;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.imodule.IRxModule;
import belsatec.res.img.ResImg;
import belsatec.tools.IPermissionService;
import belsatec.types.ImgLoader;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImgOverviewPanel2;
import belsatec.ui.LayoutChooserDlgExt;
import belsatec.uikit.RxPanel;
import renvitec.capture.DidapiPspExposureDlg;
import renvitec.capture.RxPmiiApi;
import renvitec.ui.ImageAdjustment;
import renvitec.ui.MainImageFrame;
import renvitec.ui.StudySelectionDlg;
import cyrerex.WindowGlue;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;
import ralradex.typesg.GlobalSetting;
import valroro.types.CWorklistEntry;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageCaptureListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import sellemex.types.CTemplate;
import sellemex.types.ImageLayout;
import solmetra.types.CPatient;
import solmetra.types.CUser;

import branovo.DidapiWrapper;

/**
 * Imaging module for X-ray capture and display. It drives the DIDAPI and PMII capture paths and
 * routes each captured image to the 2D frame or the 3D module.
 */
public class XRayModule extends RxPanel implements IRxImagingModule, IImagingServices, IImgOverviewListener,
        ICloudSteward, IntracamKeyEventHandler.Listener {

  /**
   * Shared by all instances. Each DIDAPI capture entry point returns silently while this is null.
   */
  public static DidapiWrapper m_DidapiWrapper = null;

  /**
   * Shows the layout chooser and stores the chosen layouts as user settings
   */
  protected void onSelectLayout() {

    // The frame's current layout is the dialog's starting point. If the dialog is cancelled,
    // nothing in the frame changes.
    ImageLayout layout = m_ImageFrame.getCurrentLayout();
    ArrayList<CTemplate> userTemplates = null;

    // If templates fail to load, the error is logged and the dialog still opens with a null
    // template list.
    try {
      userTemplates = m_ImagingProxy.selectCTemplates();
    } catch (Exception e) {
      RxLogWriter.LOG.catching(e);
    }
    boolean bEnableSetAsDefault = false;
    // check try to set default layout permission
    if (m_CUser.hasPermission(52)) {
      bEnableSetAsDefault = true;
    }

    LayoutChooserDlgExt layoutDlg = new LayoutChooserDlgExt(m_MainFrame, layout, userTemplates, bEnableSetAsDefault);

    // These setting objects are kept for later. Whether one was found decides between replace and
    // insert when saving.
    GlobalSetting layoutSettingsUserRowLayout = RxSettings.getGlobalSetting(804, m_CUser.getPersonID());
    if (layoutSettingsUserRowLayout != null && layoutSettingsUserRowLayout.getStringValue() != null) {
      String s = layoutSettingsUserRowLayout.getStringValue();
      ImageLayout userLayout = ImageLayout.deserializeFromString(s);
      if (userLayout != null) {
        layoutDlg.setUserRowLayout(userLayout);
        RxLogWriter.LOG.debug("Got user row Layout from settings: " + userLayout.getLayoutAsString());
      }
    }

    GlobalSetting layoutSettingsUserColLayout = RxSettings.getGlobalSetting(805, m_CUser.getPersonID());
    if (layoutSettingsUserColLayout != null && layoutSettingsUserColLayout.getStringValue() != null) {
      String s = layoutSettingsUserColLayout.getStringValue();
      ImageLayout userLayout = ImageLayout.deserializeFromString(s);
      if (userLayout != null) {
        layoutDlg.setUserColumnLayout(userLayout);
        RxLogWriter.LOG.debug("Got user column Layout from settings: " + userLayout.getLayoutAsString());
      }
    }

    GlobalSetting layoutSettings = RxSettings.getGlobalSetting(803, m_CUser.getPersonID());
    // A missing setting, a null value or a string that does not deserialize is skipped, and the
    // dialog keeps its own default.
    if (layoutSettings != null && layoutSettings.getStringValue() != null) {
      String s = layoutSettings.getStringValue();
      ImageLayout prefferdLayout = ImageLayout.deserializeFromString(s);
      if (prefferdLayout != null) {
        layoutDlg.setSelectedLayout(prefferdLayout);
        RxLogWriter.LOG.debug("Got default Layout from settings: " + prefferdLayout.getLayoutAsString());
      }
    } else
      RxLogWriter.LOG.debug("Not found default Layout from settings");

    layoutDlg.setVisible(true);
    // Only a return value of 0 applies the choice. Any other value leaves the frame and the
    // settings as they were.
    if (layoutDlg.getReturnValue() == 0) {
      try {
        layout = layoutDlg.getSelectedLayout();
        if (layout != null) {
          // Study and template state is dropped before the user layout is set. The layout is then
          // fitted to the current image count.
          m_ImageFrame.clearStudyAndTemplateState();
          m_ImageFrame.setUserDefinedLayout(layout);
          m_ImageFrame.setImageLayoutByImageCount();

          // The default layout is saved only when the box is ticked. The row and column layouts
          // below are saved on every accepted dialog.
          if (layoutDlg.isSetAsDefault()) {
            // Set Layout As Default

            GlobalSetting newSetting = new GlobalSetting();
            newSetting.setSKey(803);
            newSetting.setStringValue(ImageLayout.serializeToString(layout));
            newSetting.setPersonID(m_CUser.getPersonID());
            newSetting.setUpdatedBy(m_CUser.getPersonID());

            if (layoutSettings != null) {
              // The local cache is updated with the object the server returns, not the one built
              // here.
              newSetting = m_App.getBaseProxy().replaceGlobalSettingValue(newSetting);
              RxSettings.replaceGlobalSetting(layoutSettings, newSetting);
            } else {
              newSetting = m_App.getBaseProxy().insertGlobalSettingValue(newSetting);
              RxSettings.addGlobalSetting(newSetting);
            }
            RxLogWriter.LOG
                    .debug("Setting as default: Layout: " + layout.getLayoutAsString() + " index: " + layoutDlg.getSelectedIndex());
          }

          // set user defined row layout
          {
            // Each save runs on its own. If a later save throws, the ones before it stay stored,
            // because the catch below only logs.
            GlobalSetting newLayoutSettingsUserRowLayout = new GlobalSetting();
            newLayoutSettingsUserRowLayout.setSKey(804);
            String rowLayputStr = ImageLayout.serializeToString(layoutDlg.getCustomRowLayout());
            newLayoutSettingsUserRowLayout.setStringValue(rowLayputStr);
            newLayoutSettingsUserRowLayout.setPersonID(m_CUser.getPersonID());
            newLayoutSettingsUserRowLayout.setUpdatedBy(m_CUser.getPersonID());

            if (layoutSettingsUserRowLayout != null) {
              newLayoutSettingsUserRowLayout = m_App.getBaseProxy().replaceGlobalSettingValue(newLayoutSettingsUserRowLayout);
              RxSettings.replaceGlobalSetting(layoutSettingsUserRowLayout, newLayoutSettingsUserRowLayout);
            } else {
              newLayoutSettingsUserRowLayout = m_App.getBaseProxy().insertGlobalSettingValue(newLayoutSettingsUserRowLayout);
              RxSettings.addGlobalSetting(newLayoutSettingsUserRowLayout);
            }
            RxLogWriter.LOG.debug("Setting as user row layout: " + layoutDlg.getCustomRowLayout().getLayoutAsString());
          }

          // set user defined column layout
          {
            GlobalSetting newLayoutSettingsUserColLayout = new GlobalSetting();
            newLayoutSettingsUserColLayout.setSKey(805);
            String colLayoutStr = ImageLayout.serializeToString(layoutDlg.getCustomColumnLayout());
            newLayoutSettingsUserColLayout.setStringValue(colLayoutStr);
            newLayoutSettingsUserColLayout.setPersonID(m_CUser.getPersonID());
            newLayoutSettingsUserColLayout.setUpdatedBy(m_CUser.getPersonID());

            if (layoutSettingsUserColLayout != null) {
              newLayoutSettingsUserColLayout = m_App.getBaseProxy().replaceGlobalSettingValue(newLayoutSettingsUserColLayout);
              RxSettings.replaceGlobalSetting(layoutSettingsUserColLayout, newLayoutSettingsUserColLayout);
            } else {
              newLayoutSettingsUserColLayout = m_App.getBaseProxy().insertGlobalSettingValue(newLayoutSettingsUserColLayout);
              RxSettings.addGlobalSetting(newLayoutSettingsUserColLayout);
            }
            RxLogWriter.LOG.debug("Setting as user col layout: " + layoutDlg.getCustomColumnLayout().getLayoutAsString());
          }

          this.repaint();
        }
      } catch (Throwable ex) {
        RxLogWriter.LOG.error(ex);
      }
    }
  }

  /**
   * Clears all images and images data in client
   */
  public void onCloseAll() {
    // The adjustment dialog is hidden and cleared along with the images. The overview is shown
    // again if it was hidden.
    m_ImageFrame.closeAll();
    if (m_ImageAdjustmentDlg != null) {
      m_ImageAdjustmentDlg.setVisible(false);
      m_ImageAdjustmentDlg.clear();
    }

    m_OverviewPanel.clearSelection();
    this.setOverviewImages(false);
    if (!m_OverviewPanel.isVisible()) {
      showOverview(true);
    }
  }

  // TODO: Set Size for imagesbrower
  private void sizeImageBrowser(Dimension d) {
    m_OverviewPanel.repaint();
    // Revalidation is queued on the event thread, so it runs after the current event has finished.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        m_OverviewPanel.revalidate(); // cause the components to redraw in the
        // correct spots
      }
    });
  }

  @Override
  public List<CImage> onCaptureViso() {
    try {
      RxLogWriter.LOG.debug("XRayModule:onCaptureViso:started");
      I3DImagingServices i3d = (I3DImagingServices) m_App.getServiceProvider(I3DImagingServices.class);
      // The always-on-top frame is hidden during the capture and shown again afterwards.
      JFrame f = WindowGlue.getAlwaysOnTopFrame();
      if (f != null) {
        f.setVisible(false);
      }
      captureWithPmii(m_App, PmiiDevice.VISO);

      if (f != null) {
        f.setVisible(true);
      }

      // In viewer mode nothing is displayed, but the saved images are still returned and cleared.
      if (!RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)) {
        LinkedList<CImage> images2d = new LinkedList<>();
        LinkedList<CImage> images3d = new LinkedList<>();
        LinkedList<CImage> imagesProface = new LinkedList<>();

        for (CImage image : pmiiApi.getSavedImages()) {
          // Each image goes to exactly one list: 3D, ProFace, or 2D as the fallback.
          if (image.getImageType() == 5 && image.getImageSubType() == 1) {
            images3d.add(image);
          } else if (image.getImageType() == 8) {
            imagesProface.add(image);
          } else {
            images2d.add(image);
          }
        }

        if (!images3d.isEmpty() || !imagesProface.isEmpty()) {
          // The 3D module is selected and its image is reset before overlays or volumes are added.
          m_App.selectModule((IRxModule) i3d, true);
          i3d.setCImage(null, false);
        }

        // ProFace images are pushed to the server only when a 3D image exists to attach them to,
        // and before the overlays are created.
        if (!images3d.isEmpty() && !imagesProface.isEmpty()) {
          for (CImage profaceImage : imagesProface) {
            m_ImagingProxy.updateImage(profaceImage);
          }
        }

        if (!imagesProface.isEmpty()) {
          createProFaceOverlays(imagesProface, images3d, i3d);
        }

        // Display priority is 3D, then the first ProFace image, then 2D. 2D images are also passed
        // on in the first two cases.
        if (!images3d.isEmpty()) {
          show3dImages(images3d, images2d, i3d);
        } else if (!imagesProface.isEmpty()) {
          showProFaceImage(imagesProface.getFirst(), images2d, i3d);
        } else if (!images2d.isEmpty()) {
          show2dImages(images2d);
        }
      }
      // The result is copied before clear(). Any exception makes this method return null.
      ArrayList<CImage> retval = new ArrayList<CImage>(pmiiApi.getSavedImages());
      pmiiApi.clear();
      return retval;

    } catch (Exception e) {
      RxLogWriter.LOG.catching(e);
      RxLogWriter.LOG.error("XRayModule:onCaptureViso:Exception while capturing: " + e);
      return null;
    }
  }

  /**
   * Always returns an empty list. Images are shown through show2dImages, and errors are only
   * logged.
   */
  public LinkedList<CDecodedImage> onCaptureProscanner2() {
    try {
      captureWithPmii(m_App, PmiiDevice.PROSCANNER2);
      show2dImages(pmiiApi.getSavedImages());
      pmiiApi.clear();
    } catch (Exception e) {
      RxLogWriter.LOG.catching(e);
      RxLogWriter.LOG.error("XRayModule:onCaptureProscanner2:Exception while capturing: " + e);
    }
    return new LinkedList<CDecodedImage>();
  }

  public void onCaptureProscanner2Study(CStudy cstudy, CImagingPlan cimagingplan) {
    LinkedList<CDecodedImage> decodedImages = new LinkedList<>();

    try {
      // The frame is rebuilt for the study only when it holds no study or a study with another ID.
      if (m_ImageFrame.getStudy() == null
              || (m_ImageFrame.getStudy() != null && m_ImageFrame.getStudy().getStudyID() != cstudy.getStudyID())) {
        m_ImageFrame.closeAll();
        m_ImageFrame.setStudyLayout(cstudy);
      }

      captureWithPmii(m_App, PmiiDevice.PROSCANNER2, cstudy, cimagingplan);

      LinkedList<CDecodedImage> updatedImages = new LinkedList<>();
      for (CImage image : pmiiApi.getSavedImages()) {
        CDecodedImage cdi = new CDecodedImage(image);
        cdi.decode(true);
        // A positive image size marks a new scan. Any other image counts as an update to an
        // existing one.
        boolean isNewScan = cdi.getImageInfo().getImageSize() > 0;

        // Ensure that Java image is in sync with encoded image
        if (image.getArrImage() != null) {
          cdi.regenerateImage();
        }

        if (isNewScan) {
          decodedImages.add(cdi);
        } else {
          updatedImages.add(cdi);
        }
      }

      assignSavedImagesToStudy(cstudy, decodedImages, updatedImages);
      pmiiApi.clear();
    } catch (Exception e) {
      RxLogWriter.LOG.catching(e);
      RxLogWriter.LOG.error("onCaptureProscanner2Study:Exception while capturing: " + e);
    }
  }

  private void initPmiiApi(IRxApplication app) throws PmiiApiLoadingException, PmiiCaptureException {
    // Created once. Later calls do nothing, even if the main window handle has changed since.
    if (pmiiApi == null) {
      pmiiApi = new RxPmiiApi(getMainWindowHandle(app), app.getResourceProxy());
      setPmiiApiFields(app);
    }
  }

  /**
   * Looks up the native window by the primary stage's title. Returns null when the stage or title
   * is not ready, when no window is found, or on any exception. It never throws.
   */
  private Long getMainWindowHandle(IRxApplication app) {
    Long handle = null;
    try {
      if (app.getPrimaryStage() != null && app.getPrimaryStage().getTitle() != null) {
        WinDef.HWND hWnd = null;
        hWnd = User32.INSTANCE.FindWindow(null, app.getPrimaryStage().getTitle());
        if (hWnd == null) {
          RxLogWriter.LOG.info("Failed to get main window handle");
        } else {
          handle = Pointer.nativeValue(hWnd.getPointer());
        }
      } else {
        RxLogWriter.LOG.info("Failed to get main window handle. Primary stage not ready");
      }
    } catch (Exception e) {
      RxLogWriter.LOG.info("Failed to get main window handle: " + e);
    }
    return handle;
  }

  private void setPmiiApiFields(IRxApplication app) {
    // Refreshed before every capture, so the capture uses the current user and patient.
    pmiiApi.cUser = app.getCurrentUser();
    pmiiApi.cPatient = app.getCurrentPatient();
    pmiiApi.clientWorkstation = app.getClientWorkstation();
    pmiiApi.imagingProxy = app.getImagingProxy();
    pmiiApi.xrayModule3D = (I3DImagingServices) app.getServiceProvider(I3DImagingServices.class);
    // The 2D imaging service must be an XRayModule. The worklist entry and pregnancy flag come
    // from that instance, not from this one.
    pmiiApi.xrayModule2D = (XRayModule) app.getServiceProvider(IImagingServices.class);
    pmiiApi.worklistEntry = pmiiApi.xrayModule2D.m_WorklistEntry;
    pmiiApi.isPregnant = pmiiApi.xrayModule2D.isPatientPregnant();
    pmiiApi.frame = app.getMainFrame();
    pmiiApi.app = app;
  }

  public void captureWithPmii(IRxApplication app, PmiiDevice device) throws Exception {
    captureWithPmii(app, device, null, null);
  }

  public void captureWithPmii(IRxApplication app, PmiiDevice device, CStudy cstudy, CImagingPlan cimagingplan) throws Exception {
    // initPmiiApi must have run first.
    if (pmiiApi == null) {
      throw new Exception("PMIIAPI not initialized!");
    }
    setPmiiApiFields(app);

    // Needs the main frame showing on screen. AWT throws from getLocationOnScreen otherwise.
    pmiiApi.capture(device, cstudy, cimagingplan, m_App.getMainFrame().getSize(), m_App.getMainFrame().getLocationOnScreen());
  }

  private void createProFaceOverlays(LinkedList<CImage> imagesProface, LinkedList<CImage> images3d, I3DImagingServices i3d) {
    if (images3d.isEmpty()) {
      return;
    }

    for (CImage profaceImage : imagesProface) {
      try {
        // Every overlay attaches to the first 3D image. A failure on one image is logged and the
        // loop goes on.
        i3d.addProfaceOverlay(profaceImage, images3d.getFirst().getImageID());
      } catch (Exception e) {
        RxLogWriter.LOG.debug("Failed to add overlay to proface image");
        RxLogWriter.LOG.catching(e);
      }
    }
  }

  private void showProFaceImage(CImage profaceImage, LinkedList<CImage> images2d, I3DImagingServices i3d) {
    try {
      // 2D failures are swallowed here so the ProFace image is still shown. In show3dImages they
      // propagate instead.
      notify2dModuleOfNewImages(images2d);
    } catch (Exception e) {
      RxLogWriter.LOG.debug(e);
    }

    i3d.setCImage(profaceImage, true);
  }

  private void show3dImages(LinkedList<CImage> images3d, LinkedList<CImage> images2d, I3DImagingServices i3d) throws Exception {
    notify2dModuleOfNewImages(images2d);

    // Several volumes are stitched into one. A single volume is shown directly.
    if (images3d.size() > 1) {
      i3d.stitchForViso(images3d);
    } else {
      i3d.setCImage(images3d.getFirst(), true);
    }
  }

  /**
   * Stops at the first image that fails to decode or add. Images added before it remain.
   */
  private void notify2dModuleOfNewImages(LinkedList<CImage> images2d) throws Exception {
    for (CImage image : images2d) {
      CDecodedImage decodedImage = new CDecodedImage(image);
      decodedImage.decode(true);
      decodedImage.regenerateImage();
      addImage(decodedImage);
    }
  }

  private void show2dImages(LinkedList<CImage> savedImages) throws Exception {
    // Null or empty input returns before the load listeners are notified.
    if (savedImages == null || savedImages.isEmpty()) {
      RxLogWriter.LOG.debug("No 2D images to show");
      return;
    }

    LinkedList<CDecodedImage> decodedImages = new LinkedList<>();
    boolean hasImageStack = false;

    for (CImage image : savedImages) {
      CDecodedImage cdi = new CDecodedImage(image);
      cdi.decode(true);
      cdi.regenerateImage();
      decodedImages.add(cdi);

      // One matching image switches the whole batch to stack selection.
      if (image.getImageType() == 1 && image.getStringAttrib(171) != null) {
        hasImageStack = true;
      }
    }

    if (hasImageStack) {
      setSelectedWithCDImageStack(decodedImages);
    } else {
      setSelectedWithCDImages(decodedImages);
    }

    notifyImageLoadListeners();
  }

  public void onCapturePan() {
    // The permission check runs before the capture mode is chosen, so it covers the Viso path too.
    if (!m_PermissionService.checkPermissionsToCaptureXRayImagesWithAuthDlg(m_CPatient)) {
      return;
    }

    boolean isViso = RxProperties.getBoolProperty(RxProperties.KEY_B_VISO_CAPTURE);
    if (isViso) {
      onCaptureViso();
    } else {
      if (m_DidapiWrapper == null) {
        return;
      }
      notifyImageCaptureListeners(IImageCaptureListener.CaptureProgress.WAITING_FOR_READY);
      captureImage(1, null);
    }
  }

  public void onCaptureCeph() {
    if (!m_PermissionService.checkPermissionsToCaptureXRayImagesWithAuthDlg(m_CPatient)) {
      return;
    }

    boolean isViso = RxProperties.getBoolProperty(RxProperties.KEY_B_VISO_CAPTURE);
    if (isViso) {
      onCaptureViso();
    } else {
      if (m_DidapiWrapper == null) {
        return;
      }
      notifyImageCaptureListeners(IImageCaptureListener.CaptureProgress.WAITING_FOR_READY);
      captureImage(2, null);
    }
  }

  public void onCaptureIntra(boolean useStudy, boolean allowWithoutStudy, CStudy studyIn) {
    // Checked before anything else, so no listener is notified when DIDAPI is unavailable.
    if (m_DidapiWrapper == null) {
      return;
    }

    notifyImageCaptureListeners(IImageCaptureListener.CaptureProgress.WAITING_FOR_READY);

    int planType = useStudy ? 1 : 2;
    CImagingPlan cimagingPlan = getPlanForImageType(3, planType);

    // The permission dialog is shown only when no imaging plan is found.
    if (cimagingPlan == null && !m_PermissionService.checkPermissionsToCaptureXRayImagesWithAuthDlg(m_CPatient)) {
      return;
    }

    Frame frame = m_MainFrame;
    CStudy cstudy = null;

    if (cimagingPlan != null) {
      cstudy = getStudyForImagingPlan(cimagingPlan);
    }

    // The study dialog is shown only when a study is wanted and neither the plan nor the caller
    // supplied one.
    if (useStudy && cstudy == null && studyIn == null) {
      boolean siteSelectionEnabled = false;

      StudySelectionDlg studySelectionDlg = new StudySelectionDlg(frame, ResImg.L_SELECT_STUDY_OR_TEMPLATE, false, allowWithoutStudy);
      boolean getStudies = true;
      boolean getTemplates = true;

      // If fill returns false, the dialog is skipped and capture goes on without a study.
      if (studySelectionDlg.fill(m_ImagingProxy, m_ImgContext, getStudies, getTemplates)) {
        studySelectionDlg.setVisible(true);

        // 0 takes the selected study, 3 goes on without a study, and any other value cancels the
        // capture.
        if (studySelectionDlg.getReturnValue() == 0) {
          cstudy = studySelectionDlg.getSelectedStudy();
        } else if (studySelectionDlg.getReturnValue() != 3) {
          return;
        } else {
          cstudy = null;
        }
      }
    }

    // A caller-supplied study overrides the study found through the plan or the dialog.
    if (studyIn != null) {
      cstudy = studyIn;
    }

    captureIntra(cstudy, cimagingPlan);
  }

  private void onExposePsp(Component source) {
    if (m_DidapiWrapper == null) {
      return;
    }

    CImagingPlan cimagingPlan = getPlanForImageType(3, 0);
    // Same rule as intraoral capture: the permission dialog is shown only when no plan exists.
    if (cimagingPlan == null && !m_PermissionService.checkPermissionsToCaptureXRayImagesWithAuthDlg(m_CPatient)) {
      return;
    }

    DidapiPspExposureDlg didapiPspExposureDlg = new DidapiPspExposureDlg(m_MainFrame, m_ImageFrame.getMainPanel(), ResImg.L_INTRA_PSP_EXP,
            m_ImagingProxy, cimagingPlan, m_CPatient, m_CUser, m_DidapiWrapper);

    didapiPspExposureDlg.setVisible(true);
  }

  protected IImagingProxy m_ImagingProxy;
  protected IRxApplication m_App;
  protected Frame m_MainFrame;
  protected CPatient m_CPatient;
  protected ImgLoader m_ImgContext;
  protected CUser m_CUser;
  public CWorklistEntry m_WorklistEntry;
  protected ImgOverviewPanel2 m_OverviewPanel;
  protected MainImageFrame m_ImageFrame;
  private IPermissionService m_PermissionService;
  private RxPmiiApi pmiiApi;
  ImageAdjustment m_ImageAdjustmentDlg;
}
