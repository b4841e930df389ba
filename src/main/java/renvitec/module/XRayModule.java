package renvitec.module;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.cloud.ICloudSteward;
import belsatec.ddx.IDDXServices;
import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.localunit.ILocalRomexisCameraEvent;
import belsatec.localunit.LocalUnit;
import belsatec.localunit.RomexisCameraFinder;
import belsatec.res.img.ResImg;
import belsatec.tools.IPermissionService;
import belsatec.types.ImgLoader;
import belsatec.ui.CameraStatusListener;
import belsatec.ui.HidingPanel;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImgOverviewPanel2;
import belsatec.ui.IntraNavigatorState;
import belsatec.ui.MultiImageFrame;
import belsatec.uikit.RxPanel;
import sytavio.radiology.RadiologyController;
import renvitec.capture.RxPmiiApi;
import renvitec.solanna.SolannaStarter;
import renvitec.ui.ImageAdjustment;
import renvitec.ui.MainImageFrame;
import vallanix.cloud.CloudSenderDlg;
import vallanix.tools.ServerSettingConstants;
import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;
import ralradex.typesg.LaunchTarget;

import valroro.iserver.IDicomProxy;
import valroro.types.CWorklistEntry;

import evronia.iclient.IDentalRecordServices;

import romexis_lib_hl7.iserver.IHL7Proxy;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageCaptureListener;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.SmartPanLayerComparator;
import sellemex.types.CDicomAe;
import sellemex.types.CImagingPlan;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

import branovo.DidapiWrapper;
import pelvanex.TwainWrapper;

public class XRayModule extends RxPanel implements IRxImagingModule, IImagingServices, IImgOverviewListener, ICloudSteward, IntracamKeyEventHandler.Listener
{
  /**
   * This is volatile because canClose reads it on a thread that may differ from the one that sets
   * it.
   */
  public volatile boolean m_IntraCamActive = false;
  boolean m_DIDAPICapturing;
  boolean m_TWAINScanning;
  /**
   * This is static, so the last initModule call decides it for every instance.
   */
  static boolean m_EnableServerNotification = true;

  private static final long serialVersionUID = -1416686927424699454L;

  private static final int PLAN_ANY = 0;
  private static final int PLAN_WITH_STUDY = 1;
  private static final int PLAN_NO_STUDY = 2;

  private static final String SETTING_SOLANNA_CONTROLSERVER_ENABLED = "SOLANNA_CONTROLSERVER_ENABLED";

  protected IImagingProxy m_ImagingProxy;


  protected IRxApplication m_App;

  protected Frame m_MainFrame;
  public static XRayModule m_Instance;

  // the listened unit
  private LocalUnit m_listenedUnit = null;

  private final Object m_listenedUnitLock = new Object();
  // a java.io.File object that is the Import folder for this module
  private File m_ImportFolder;

  private final IntracamControlListener m_intracamControlListener;

  private final LinkedList<IImageLoadListener> m_ImgLoadListeners = new LinkedList<>();

  /**
   * Capture listeners are static and shared by every instance; load listeners belong to each
   * instance.
   */
  private static final LinkedList<IImageCaptureListener> m_ImgCaptureListeners = new LinkedList<>();

  protected ImgLoader m_ImgContext;


  public CWorklistEntry m_WorklistEntry;


  private LinkedList<CImagingPlan> m_AcceptedPlans;

  /**
   * While this is null, setPatient disables the capture buttons, except the Viso pan exposure
   * button.
   */
  public static DidapiWrapper m_DidapiWrapper = null;
  private static TwainWrapper m_TwainWrapper = null;

  private CDicomAe m_PrinterAE;
  private CDicomAe m_StorageAE;

  private LaunchTarget m_LaunchTarget;

  private SolannaStarter m_solannaStarter = null;

  private final AtomicInteger m_atomicThreadCount;
  private final Object m_solannaPhotosLock = new Object();
  private final Object m_solannaVideosLock = new Object();

  private IntracamKeyEventHandler m_intracamKeyEventHandler = null;

  private final LinkedList<AbstractButton> m_CaptureButtons = new LinkedList<>();

  protected final LinkedList<AbstractButton> m_Buttons = new LinkedList<>();

  protected final LinkedList<AbstractButton> m_CustomTWAINButtons = new LinkedList<>();
  protected final LinkedList<AbstractButton> m_InputButtons = new LinkedList<>();
  protected final LinkedList<AbstractButton> m_ViewButtons = new LinkedList<>();
  protected final LinkedList<AbstractButton> m_OutputButtons = new LinkedList<>();

  protected final LinkedList<AbstractButton> m_ImportButtons = new LinkedList<>();
  protected final LinkedList<AbstractButton> m_ExportButtons = new LinkedList<>();

  protected CloudSenderDlg m_cloudSenderDlg = null;

  protected AbstractButton m_ButtonPrint;
  protected AbstractButton m_ButtonPrintSetup;

  private AbstractButton m_ButtonPrintEditor;
  private AbstractButton m_ButtonDicomPrintEditor;

  private AbstractButton m_ButtonDicomStorage;

  private AbstractButton m_ButtonExport;

  private AbstractButton m_ButtonLaunchApp;


  protected AbstractButton m_ButtonShowOverview;
  protected JPanel m_ToolBarPanel;
  protected JPanel m_UpperPanel;
  protected ImgOverviewPanel2 m_OverviewPanel;
  protected LinkedList<ImgOverviewPanel2> m_OverviewPanels;

  protected JPanel m_RadiologyPanel;

  protected IntraNavigatorState m_IntraNavigatorState = new IntraNavigatorState();


  protected MainImageFrame m_ImageFrame;

  private RadiologyController m_RadiologyController;

  public IDentalRecordServices m_DentalRecordServices;
  public I3DImagingServices m_3DImagingServices;

  private CloudServicesProxyFacade m_CloudServices;

  private IDDXServices m_DDXServices;

  private IPermissionService m_PermissionService;

  private SmartPanLayerComparator smartPanComparator = new SmartPanLayerComparator();

  private boolean m_autoCloseDialog = false;

  private RxPmiiApi pmiiApi;
  private final Object pmiiApiInitializationLock = new Object();
  /**
   * A 5000 ms wait means 5 seconds.
   */
  private static final long pmiiApiInitializationTimeoutMs = 5000L;

  String m_overrideDidapiRootFolder;
  String m_overrideDidapiIniFolder;


  JPanel m_SideButtonPanel;

  public XRayModule()
  {
    super(1, null);
    // m_Instance is static, so it always points to the most recently constructed module.
    m_Instance = this;
    m_atomicThreadCount = new AtomicInteger(0);
    m_intracamControlListener = new IntracamControlListener();
  }

  public void setVisible(boolean v){
    super.setVisible(v);

  }


  public void initModule(IRxApplication app ) throws Exception
  {
    initModule(app, null, null);
  }

  /**
   * The one-argument form passes null for both DIDAPI folder overrides. The module registers
   * itself as IImagingServices before any proxy is fetched.
   */
  public void initModule(IRxApplication app, String overrideDidapiRootFolder, String overrideDidapiIniFolder)
    throws Exception
  {
    m_App = app;
    m_App.registerService(IImagingServices.class, this);
    m_ImagingProxy = m_App.getImagingProxy();

    m_ResourceProxy = m_App.getResourceProxy();
    m_BaseProxy = m_App.getBaseProxy();
    m_DicomProxy = m_App.getDicomProxy();
    m_Hl7Proxy = m_App.getHl7Proxy();
    m_ClientWorkstation = m_App.getClientWorkstation();

    m_overrideDidapiRootFolder = overrideDidapiRootFolder;
    m_overrideDidapiIniFolder = overrideDidapiIniFolder;


    // start solanna
    try {
      Boolean isViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);

      // Solanna starts only on a non-viewer client whose server setting enables it. Otherwise
      // m_solannaStarter stays null and later calls skip it.
      if (!isViewer && ServerSettingConstants.isServerSettingEnabled(m_BaseProxy, SETTING_SOLANNA_CONTROLSERVER_ENABLED)) {

        RomexisCameraFinder finder = new RomexisCameraFinder(
          m_App.getClinicProxy()
        );


        m_solannaStarter = new SolannaStarter(finder, new CameraStatusListener() {
          @Override
          public void snapshotTaken(List<String> filenames) {
            RxLogWriter.LOG.info("Snapshot taken, storing... " + filenames);

            // When complainIfNoPatient returns true, the error goes to the listened unit and
            // nothing is stored.
            if (complainIfNoPatient()) {
              sendRomexisError(m_listenedUnit, ILocalRomexisCameraEvent.ErrorCode.SNAPSHOT_FAILED_NO_PATIENT);
            } else {
              saveSolannaPhotos(filenames);
            }
          }

          @Override
          public void videoClipTaken(String filename, String patient) {
            RxLogWriter.LOG.info("Video clip taken, storing...");

            // A clip that carries its own patient is always saved. Only a clip without one is
            // checked against the current patient.
            if (patient == null && complainIfNoPatient()) {
              sendRomexisError(m_listenedUnit, ILocalRomexisCameraEvent.ErrorCode.RECORD_START_FAILED_NO_PATIENT);
            } else {
              saveSolannaVideos(filename, patient);
            }
          }

          @Override
          public void recordingStateChanged(int recordingLeft) {
          }

          @Override
          public void freezeStateChanged(boolean freeze) {
          }

          @Override
          public void displayChanged(int currentDisplay) {
          }
        });
      } else {
        RxLogWriter.LOG.info("Solanna Vision support is not enabled--not starting Solanna starter");
      }
    } catch (IOException e) {
      RxLogWriter.LOG.info("Error starting Solanna starter. Stream app will not work. Maybe the Solanna port is in use. Exception: " + e.toString());
    }


    // check server side notifications
    if(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)){
        m_EnableServerNotification = false;
    } else{
        Integer notificationsEnabled = (Integer) m_App.getBaseProxy().getServerConstants("SERVER_NOTIFICATIONS_ENABLED");
        // Only an explicit 0 disables notifications; a missing constant leaves them enabled.
        if(notificationsEnabled != null && notificationsEnabled == 0) {
            m_EnableServerNotification = false;
            RxLogWriter.LOG.debug("Server side notification are disabled");
        }else{
            m_EnableServerNotification = true;
            RxLogWriter.LOG.debug("Server side notification are enabled");
        }
    }

  }
    public void setAutoCloseDialog(boolean autoclose){
        m_autoCloseDialog=autoclose;
    }

  /**
   * Cloud and DDX services are fetched only when their local settings allow it; otherwise those
   * fields stay null.
   */
  public void loadServices()
  {
    m_DentalRecordServices =
        ((IDentalRecordServices) m_App.getServiceProvider(IDentalRecordServices.class));

    m_3DImagingServices =
        ((I3DImagingServices) m_App.getServiceProvider(I3DImagingServices.class));


    if (CLocalSettings.getIntVal(407, 1, true) == 1) {
      m_CloudServices = m_App.getCloudServices();
    }

    if (CLocalSettings.getIntVal(406) == 1) {
      m_DDXServices = (IDDXServices) m_App.getServiceProvider(IDDXServices.class);
    }

    m_PermissionService = m_App.getPermissionService();
  }

  /**
   * Solanna and DIDAPI are stopped before the image frame saves its changes and the overview is
   * cleared.
   */
  public void exitModule()
  {
    if (m_solannaStarter != null) {
      m_solannaStarter.exitRequested();
    }

    if (m_DidapiWrapper != null) {
      m_DidapiWrapper.Exit();
    }

    if (m_ImageFrame != null) {
      m_ImageFrame.saveModified();
    }

    if (m_OverviewPanel != null) {
      m_OverviewPanel.clearImages();
    }

    // The key filter is removed only when both the handler and the application exist.
    if(m_intracamKeyEventHandler!=null && m_App != null){
      m_App.removeKeyEventFilter(IntracamKeyEventHandler.handledEventType(), m_intracamKeyEventHandler);
    }
  }

  public String getName() {
    return "2D";
  }

  public int getHelpCode() {
    return 400;
  }

  public void setSelected()
  {
    setInitialFocus();

    if (m_ImgContext != null) {
      boolean deselect = true;
      m_ImgContext.resetThumbnails(true);
    }


    // load the accepted imaging plans
    getAcceptedImagingPlans();

    m_PrinterAE = null;
    m_LaunchTarget = null;
    selectionChanged();
  }

  public JComponent getMainPanel() {
    return this;
  }

  private IAdminModule m_AdminModule;

  public IAdminModule getAdminModule() {
    return m_AdminModule;
  }

  /**
   * Closing is refused while any TWAIN, intracam or DIDAPI capture is active. The state is cleared
   * only when all three are idle.
   */
  public boolean canClose()
  {
    if (m_TWAINScanning) {
      RxLogWriter.LOG.info("XRayModule:canClose:TWAIN scanning active, cannot close");
      return false;
    }
    if (m_IntraCamActive) {
      RxLogWriter.LOG.info("XRayModule:canClose:IntraCam active, cannot close");
      return false;
    }
    if (m_DIDAPICapturing) {
      RxLogWriter.LOG.info("XRayModule:canClose:DIDAPI capture active, cannot close");
      return false;
    }

    m_PrinterAE = null;
    m_StorageAE = null;

    if (m_ImageFrame != null)
    {
      // The reset is queued on the event thread, so it runs after this method has returned true.
      SwingUtilities.invokeLater(() -> {
          m_ImageFrame.setDefaultMode();
      });
    }

    return true;
  }

  public boolean needsPatient() {
    return true;
  }

  protected CPatient m_CPatient;
  protected CPatient m_prevCPatient=null;
  private IResourceProxy m_ResourceProxy;
  private IBaseProxy m_BaseProxy;
  private IDicomProxy m_DicomProxy;
  private IHL7Proxy m_Hl7Proxy;
  private Device m_ClientWorkstation;
  protected CUser m_CUser;

  public void setPatient(CPatient cpatient)
  {
      // The check compares references, so an equal but distinct CPatient object still reloads
      // everything. Passing null while no patient is set does not return early.
      if(m_CPatient!=null && m_CPatient==cpatient)
      {
          RxLogWriter.LOG.debug("XRayModule:setPatient:same patient already set");
          return;
      }

      for (Window w : MultiImageFrame.m_ImagePopupFrames) {

          // Each window is hidden later on the event thread, but the list is cleared at once; the
          // lambda holds its own window, so clearing does not stop the hiding.
          SwingUtilities.invokeLater(() -> {
              w.setVisible(false);
          });


      }
      MultiImageFrame.m_ImagePopupFrames.clear();

      m_ImgContext = null;

      RxLogWriter.LOG.debug("XRayModule:setPatient:setting worklist to null");
      m_WorklistEntry = null;

      // This runs before m_CPatient is replaced, so the unsubscribe targets the outgoing patient.
      unSubscribeOnServerNotification(m_CPatient);

      // m_prevCPatient is never reset to null, so once any patient has been shown, clearUI runs on
      // every later change, including a change to no patient.
      if(m_CPatient!=null){
          m_prevCPatient=m_CPatient;
      }

      m_CPatient = cpatient;

      m_AcceptedPlans = null;

      for (AbstractButton button : m_Buttons) {
          button.setEnabled(m_CPatient != null);
      }

      boolean isViso = RxProperties.getBoolProperty(RxProperties.KEY_B_VISO_CAPTURE);

      // without DIDAPI the capture buttons are disabled

      if (m_DidapiWrapper == null) {
          // This runs after the loop above, so for a button held in both lists, the disabled state
          // wins.
          for (AbstractButton button : m_CaptureButtons) {
              // except in Viso
              if (isViso && button.getName().equals(ResImg.L_TB_H_PAN_EXP))
                  button.setEnabled(true);
              else
                  button.setEnabled(false);
          }
      }

      if( m_prevCPatient!=null ) {
          clearUI();
      }

      if (m_solannaStarter != null) {
          // The person ID goes to Solanna as a decimal string, or null when no patient is
          // selected.
          m_solannaStarter.patientChanged(m_CPatient == null ? null : Integer.toString(m_CPatient.getPersonID()));
      }

      if( m_ImageFrame != null ) {
          m_ImageFrame.setPatient(cpatient);
      }

      // Images load and server notifications are subscribed only for a real patient. The overview
      // below is shown in every case.
      if(cpatient!=null) {
          boolean refresh=false;
          startImageLoader(refresh);
          subscribeOnServerNotification(cpatient);
      }

      showOverview(true);
  }

  protected void clearUI(){

        closeAllImages();

        if(m_IntraNavigatorState!=null) {
            m_IntraNavigatorState.initState();
        }

        if(m_ImageFrame!=null) {
            m_ImageFrame.resetLayout(1);
        }

      if(m_OverviewPanel!=null) {
            m_OverviewPanel.clearImages();
      }

  }

  public void setUser(CUser cuser)
  {
    // Reference comparison: the same user object is ignored, and any other object is pushed to the
    // admin module, image frame and overview.
    if (m_CUser == cuser) return;

    m_CUser = cuser;

    if (m_AdminModule != null) {
      m_AdminModule.setUser(cuser);
    }

    if(m_ImageFrame != null) {
        m_ImageFrame.setUser(cuser);
    }
      if(m_OverviewPanel!=null) {
          m_OverviewPanel.setUser(cuser);
      }

  }

  public void setWorklistEntry(CWorklistEntry worklistEntry)
  {
    RxLogWriter.LOG.debug("XRayModule:setWorklistEntry:setting worklist to:"+worklistEntry);
    // A null worklist entry throws here, before the current patient is touched.
    CPatient cpatient = worklistEntry.getCPatient();
    setPatient(cpatient);

    // set worklist after setPatient, which clears it
    m_WorklistEntry = worklistEntry;
  }

  public JPanel getSideButtonPanel()
  {
    return m_SideButtonPanel;
  }

  boolean m_CreateUIDone=false;
  public boolean createUIDone() {
    return m_CreateUIDone;
  }

  JPanel fullscreenmain;
  JPanel panelmain;
  JPanel m_MainXPanel;
  JPanel m_InnerYPanel;
  JPanel m_ToolBarBuffer;
  HidingPanel m_HidingPanel;

  /**
   * These are volatile so that threads reading the preparation progress see the latest values
   * without locking.
   */
  private volatile boolean m_PreparingImage;
  private volatile int m_PrepareMax;
  private volatile int m_PrepareCount;

  ImageAdjustment m_ImageAdjustmentDlg;



}
