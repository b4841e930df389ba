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
import com.sun.jna.Native;
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JOptionPane;
import javax.swing.border.Border;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.UITools;
import renvitec.admin.AdminModuleImg;
import renvitec.capture.DidapiTools;
import cyrerex.LAFConstants;
import ralradex.tools.RxTools;
import ralradex.typesg.LocalSetting;
import sellemex.types.CImage;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageParam;
import branovo.IDidapiPm;
import sun.swing.JLightweightFrame;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import belsatec.archive.ArchiveTools;
import belsatec.tools.DbTools;
import belsatec.types.IImgLoaderListener;
import sytavio.ui.DentalRecord;
import renvitec.ui.ImgOverviewPanel;
import renvitec.ui.ImgPrintEditor;
import renvitec.ui.StudySelectionDlg;
import ralradex.res.RxText;
import sellemex.tools.ReslicerSliceComparator;
import sellemex.types.CDecodedImage;
import sellemex.types.CStudy;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImagingPlan;
import sellemex.typesg.PlanImage;
import java.util.AbstractList;
import belsatec.archive.ArchiveRetriever;
import belsatec.res.ResBase;
import belsatec.ui.ImageParamDlg;
import renvitec.ui.StudyPreviewDlg;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;
import valroro.pmdicom.MppsSenderThread;
import valroro.service.DcmMppsScu;
import valroro.types.CSeries;
import valroro.types.PerformedProcedureStep;
import valroro.types.Series;
import sellemex.tools.DicomTools;
import sellemex.typesg.ImageAttrib;
import pelvanex.TwainSource;
import java.awt.Container;
import javax.swing.Box;
import javax.swing.JScrollPane;
import belsatec.ui.ImageBrowserPanel;
import belsatec.ui.ImageControl;
import renvitec.tools.ImgExporter;
import sellemex.typesg.Study;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.LayoutTools;
import vallanix.patient.PatientSelectionDlg;
import sellemex.types.CStudyImage;
import javax.swing.AbstractAction;
import javax.swing.Action;
import java.awt.Image;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import renvitec.capture.DidapiCaptureDlg;
import renvitec.capture.DidapiCapturePanDlg;
import renvitec.ui.AttachmentPanel;
import renvitec.ui.SendToAutoTraceDlg;
import sellemex.types.DidapiParams;
import belsatec.uikit.RxFileFilter;
import renvitec.capture.DidapiCaptureIntraDlg;
import com.taltalor.pmiiwrapper.PmiiDevice;
import com.taltalor.pmiiwrapper.exceptions.PmiiApiLoadingException;
import com.taltalor.pmiiwrapper.exceptions.PmiiCaptureException;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import javax.swing.JFrame;
import belsatec.imodule.IRxModule;
import belsatec.ui.LayoutChooserDlgExt;
import renvitec.capture.DidapiPspExposureDlg;
import cyrerex.WindowGlue;
import ralradex.typesg.GlobalSetting;
import sellemex.types.ImageLayout;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Vector;
import javafx.application.Platform;
import javax.swing.JDialog;
import javax.swing.ToolTipManager;
import belsatec.cloud.CloudCaseManager;
import belsatec.ddx.DDXTools;
import belsatec.localunit.LocalUnitEvent;
import belsatec.res.app.ResApp;
import belsatec.tools.ExportTools;
import belsatec.tools.FxTools;
import belsatec.tools.STLSplitter;
import belsatec.ui.DDXExportViewController;
import belsatec.ui.DDXViewFactory;
import renvitec.solanna.CameraNotFoundException;
import renvitec.solanna.PairedUnitNotConnectedException;
import renvitec.solanna.SolannaStarterException;
import vallanix.cloud.CloudCaseView;
import vallanix.res.ResResource;
import vallanix.tools.LoginDialog;
import ralradex.cloud.CloudResponseCarrier;
import ralradex.tools.HttpClientTools;
import sellemex.cam.IRMIEventListener;
import sellemex.cloud.CloudAccountInfo;
import sellemex.tools.ExportCase;
import sellemex.tools.ImageView;
import sellemex.tools.ImplantShape2D;
import sellemex.types.CAnnotation;
import sellemex.types.CImplant;
import solmetra.types.CPerson;
import com.apple.eawt.Application;
import java.net.URL;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Arrays;
import java.util.StringTokenizer;
import javax.imageio.ImageIO;
import belsatec.tools.FileTransfer;
import belsatec.tools.RxClientTools;
import sytavio.enums.AttributeType;
import ralradex.tools.FileTools;
import ralradex.tools.StrTools;
import sellemex.intracam.IntraCamProperties;
import zendania.rmissl.RMISSLClientSocketFactory;
import zendania.rmissl.RMISSLServerSocketFactory;
import zendania.rmissl.RMISSLUtils;
import javafx.scene.control.Dialog;
import javax.swing.Timer;
import renvitec.pspcapture.ProScannerCaptureDlg;
import renvitec.pspcapture.PspCaptureDlg;
import renvitec.pspcapture.TWAINCaptureDlg;
import ralradex.tools.RxDateTime;
import valroro.pmdicom.PMDcmTools;
import sellemex.tools.ImageTools;
import sellemex.typesg.StudyImage;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.Properties;
import javax.swing.ProgressMonitor;
import renvitec.pspcapture.ProScannerProcessLauncher;
import java.util.IllegalFormatException;
import renvitec.ui.PartitionDialog;
import renvitec.ui.TwainSettingsDlg;
import solmetra.typesg.Person;
import java.io.FilenameFilter;
import java.util.Locale;
import renvitec.ui.DicomDirDlg;
import renvitec.ui.ImgPrintSetupDlg;
import renvitec.ui.PlanChooserDlg;
import sellemex.iclient.ISmileDesignServices;
import java.lang.reflect.InvocationTargetException;
import belsatec.localunit.ILocalUnitEventListener;
import static ralradex.tools.RxLogWriter.LOG;
import com.taltalor.romexis.solanna.camera.StreamSource;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import org.apache.commons.io.FilenameUtils;
import belsatec.imodule.RxAppListenerAdapter;
import vallanix.patient.PatientSelectionPanel;
import zendania.iserver.IServerNotificationClientEventListener;
import zendania.iserver.IServerNotificationListener;
import zendania.iserver.ServerNotificationEvent;
import zendania.iserver.ServerNotificationListener;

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
        m_App.getServiceProvider(IDentalRecordServices.class);

    m_3DImagingServices =
        m_App.getServiceProvider(I3DImagingServices.class);


    if (CLocalSettings.getIntVal(407, 1, true) == 1) {
      m_CloudServices = m_App.getCloudServices();
    }

    if (CLocalSettings.getIntVal(406) == 1) {
      m_DDXServices = m_App.getServiceProvider(IDDXServices.class);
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
	
	protected class ModuleAdapter extends ComponentAdapter {
		
		@Override
		public void componentHidden(ComponentEvent e){
			RxLogWriter.LOG.debug("XRayModule:ModuleAdapter:componentHidden");
		}
		
		@Override
		public void componentResized(ComponentEvent e){
			RxLogWriter.LOG.debug("XRayModule:ModuleAdapter:componentResized");
		}
		
		@Override
		public void componentMoved(ComponentEvent e){
			RxLogWriter.LOG.debug("XRayModule:ModuleAdapter:componentMoved");
		}
	}
	
	@Override
	public void createUI(){
		// The guard is set only as the last step of this method, so if anything throws before
		// then, a later call builds the whole UI again.
		if(m_CreateUIDone){
			return;
		}
		m_MainFrame = m_App.getMainFrame();
		
		// register a key event filter for the intraoral camera
		m_intracamKeyEventHandler = new IntracamKeyEventHandler(m_App, this);
		m_App.addKeyEventFilter(IntracamKeyEventHandler.handledEventType(), m_intracamKeyEventHandler);
		
		// Create admin module
		m_AdminModule = new AdminModuleImg(m_MainFrame, m_App, m_BaseProxy, m_ImagingProxy, m_Hl7Proxy);
		
		boolean captureEnabled=CLocalSettings.getIntVal(34)==1;
		
		// Do not allow capture in the viewer module
		if (this instanceof XRayViewerModule) {
			captureEnabled = false;
		}

		// Do not allow capture in standalone mode
		if(UITools.isStandalone()){
			captureEnabled = false;
		}

		// The pmii setup runs on its own thread so createUI does not wait for it. Whether it
		// succeeds or throws, a single notify on pmiiApiInitializationLock follows. notify wakes
		// at most one thread that is already waiting, and a notify sent before anyone waits is not
		// remembered.
		if (RxProperties.getBoolProperty(RxProperties.KEY_B_VISO_CAPTURE)
				|| CLocalSettings.getIntVal(3108) == 1) {
			new Thread(() -> {
				try {
					initPmiiApi(m_App);
					// Local setting 3115 is replaced with 1 only after initPmiiApi has returned
					// and reported support. It is never cleared here.
					if (isProScanner2StudySupported()) {
						LocalSetting setting = new LocalSetting();
						setting.setSettingID(3115);
						setting.setSKey(3115);
						setting.setIntValue(1);
						CLocalSettings.replaceSetting(setting);
					}
				} catch (Throwable exx) {
					RxLogWriter.LOG.debug("Failed to initialize pmii");
					JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg.E_MSG_LOADING_PMII,
							ResImg.E_LOADING_PMII, JOptionPane.ERROR_MESSAGE);
					RxLogWriter.LOG.catching(exx);
				}
				synchronized (pmiiApiInitializationLock) {
					pmiiApiInitializationLock.notify();
				}
			}).start();
		} else {
			synchronized (pmiiApiInitializationLock) {
				pmiiApiInitializationLock.notify();
			}
		}

		// m_DidapiWrapper is static, so it is shared by every module instance in the process and
		// initialized only once. It is reset to null only on UnsatisfiedLinkError. Any other
		// failure, and any non-1 return code, leaves it in place.
		if(captureEnabled && (m_DidapiWrapper==null)){ // only do this first time !
			
			try{
				m_DidapiWrapper = new DidapiWrapper();
				
				short[] versnr = new short[1];

				// This starts at 1, the success code. If an override root is set but no library
				// object comes back, nothing is logged.
				short ret=1;
				// start didapi with the overridden root and ini folders if given
				if(m_overrideDidapiRootFolder != null){
					IDidapiPm pmDidapiLib = null;
					// The native library name depends on the bitness of the current Windows
					// process.
					if(RxTools.is64bitWindowsProcess()){
						pmDidapiLib = Native.loadLibrary("Didapi_64" , IDidapiPm.class);
					} else {
						pmDidapiLib = Native.loadLibrary("didapi" , IDidapiPm.class);
					}
				
					if(pmDidapiLib != null){
						ret =pmDidapiLib.DIDAPIPM_initialize(m_overrideDidapiRootFolder, m_overrideDidapiIniFolder);
					}
				} else {
					ret =m_DidapiWrapper.Initialize(versnr);
				}
				
				if(ret != 1){
					RxLogWriter.LOG.debug("Failed to initialize DIDAPI. Error code: " + ret);
				}
			} catch(UnsatisfiedLinkError err) {
				String msg = "Could not load the wrapper module for DIDAPI";
				RxLogWriter.LOG.info(msg, false);
				m_DidapiWrapper = null;
				RxLogWriter.LOG.error(err);
				JOptionPane.showMessageDialog(m_App.getMainFrame(),ResImg.E_MSG_LOADING_DIDAPI,
						ResImg.E_LOADING_DIDAPI, JOptionPane.ERROR_MESSAGE);
			} catch(Throwable ex){
				RxLogWriter.LOG.error(ex);
			}
		}
		

		JPanel oldmain = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS); 
		fullscreenmain = oldmain;
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		// main panel layout
		// m_MainXPanel: contains m_InnerYPanel
			// m_InnerYPanel contains the toolbar buffer, m_ImageFrame and m_OverviewPanel
		{
			m_MainXPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS); 
			m_MainXPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
			m_MainXPanel.setLayout(new BoxLayout(m_MainXPanel,BoxLayout.X_AXIS));
			m_MainXPanel.setAlignmentX(LEFT_ALIGNMENT);
			m_MainXPanel.setAlignmentY(TOP_ALIGNMENT);
			
			m_InnerYPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS); 
			m_InnerYPanel.setOpaque(false);
			
			m_SideButtonPanel = new JPanel();
			m_SideButtonPanel.setLayout(new BoxLayout(m_SideButtonPanel,BoxLayout.Y_AXIS));
			m_SideButtonPanel.setBorder(BorderFactory.createEmptyBorder(1, 0, 0, 0)); // top,left,bottom,right
			m_SideButtonPanel.setAlignmentX(LEFT_ALIGNMENT);
			m_SideButtonPanel.setAlignmentY(TOP_ALIGNMENT);
			
			// the following is to force the inner panel to adhere to left border and top
			m_InnerYPanel.setAlignmentX(LEFT_ALIGNMENT);
			m_InnerYPanel.setAlignmentY(TOP_ALIGNMENT);
			
			m_MainXPanel.add(m_InnerYPanel);
			// createToolBar must run here, because m_ToolBarPanel is read further down when the
			// toolbar buffer is sized and filled.
			createToolBar();
			
			m_ImageFrame = new MainImageFrame(m_MainFrame, m_ImagingProxy, m_BaseProxy, this, m_App);

			m_IntraNavigatorState.initState();

			boolean xrayModule = true;
			
			if(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)){
				m_OverviewPanel = new ImgOverviewPanel2(m_App, m_IntraNavigatorState, this, null, xrayModule, false);
			} else {
				final PanelFactory.LazyJPanel radiologyPlaceHolder;
				if( m_App.isFeatureLicensed(125) ){ //only with radiology the images overview shall offer DR tools
					radiologyPlaceHolder = new PanelFactory.LazyJPanel(0){
						@Override
						public void lazyInit(){
							RadiologyModule module = createRadiologyModule();
							
							// This is cleared first, so it stays null when createRadiologyModule
							// returns null.
							m_RadiologyPanel = null;
							if(module!=null){
								m_RadiologyPanel = module.getXrayRadiologyPanel();
								
								if(m_RadiologyController!=null){
									m_RadiologyController.moduleChanged("2D");
									m_RadiologyController.imagesLoaded(m_ImgContext);
									m_RadiologyController.updateThumbnails(m_ImgContext);
								}
								
								add(m_RadiologyPanel);
								revalidate();
							}
						}
					};
				} else {
					radiologyPlaceHolder = null;
				}
				m_OverviewPanel = new ImgOverviewPanel2(m_App, m_IntraNavigatorState, this, radiologyPlaceHolder, null, xrayModule, false, false);
			}
			
			// The list may already exist, so the new overview panel is appended rather than
			// replacing earlier entries.
			if(m_OverviewPanels == null){
				m_OverviewPanels = new LinkedList<ImgOverviewPanel2>();
			}
			m_OverviewPanels.add(m_OverviewPanel);
			m_OverviewPanel.showTabButtons(true);
			
			m_OverviewPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
			m_MainXPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
			setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
			m_SideButtonPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
			
			// add image frame to main panel
			m_InnerYPanel.add(m_ImageFrame.getMainPanel());
			
		}
		
		// *** The final main panel makeup ***
		oldmain.add(m_MainXPanel);
		
		m_UpperPanel = m_MainXPanel;

		// The following ensures that overview panel fits in the space and does not collide with the toolbar or other panels
		int ho = m_OverviewPanel.getPreferredSize().height;
		
		int hom = m_OverviewPanel.getMinimumSize().height;
		Dimension size = this.getSize();
		Dimension overv = new Dimension(size.width, hom);
		Dimension upper = new Dimension(size.width, size.height - hom);
		// The overview starts at its minimum height. The copy keeps the panel's minimum-size
		// object from being shared as its preferred size.
		m_OverviewPanel.setPreferredSize(new Dimension(m_OverviewPanel.getMinimumSize()));
		
		m_ImageFrame.getMainPanel().setPreferredSize(new Dimension(upper));
		
		// Lets the user drag the border between image frame and overview panel to resize them
			Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
			boolean dragon = false;
			Point dragstart = null;
			boolean notsupported = false;
			Rectangle origbounds = null;
			boolean cursor_changed = true;
			@Override
			public void eventDispatched(AWTEvent e) {
				// After any exception the listener disables itself for good.
				if (notsupported) return;
				
				try {
					
					if (!XRayModule.this.isShowing() || !m_OverviewPanel.isShowing()) return;
				
					if (panelmain!=null && panelmain.isVisible()) return;
				
					if (!(e instanceof MouseEvent)) return;
					MouseEvent me = (MouseEvent) e;
				
					// Only mouse events whose source is a JLightweightFrame are handled.
					if (!(me.getSource() instanceof JLightweightFrame)) return;

					if (me.getID()==MouseEvent.MOUSE_DRAGGED || me.getID()==MouseEvent.MOUSE_MOVED) {
						m_OverviewPanel.trackMouse(me.getLocationOnScreen());
					}
					
					// Drag, enter and exit events are ignored unless a resize drag is already in
					// progress. All other mouse events are checked against the resize band.
					if ((me.getID()!=MouseEvent.MOUSE_DRAGGED && me.getID()!=MouseEvent.MOUSE_EXITED &&
							me.getID()!=MouseEvent.MOUSE_ENTERED) || dragon) {
					
						Point overp = m_OverviewPanel.getLocationOnScreen();
					
						boolean left = SwingUtilities.isLeftMouseButton(me);
					
						// The band leaves out the right strip covered by the adjustment panel plus
						// 16 px. With a frame 1280 wide and no dialog, 1280 - (264 + 16) = 1000,
						// so x must be below 1000.
						int resizeWidth = m_MainFrame.getWidth() - ((m_ImageAdjustmentDlg!=null ? m_ImageAdjustmentDlg.m_PanelWidth : 264)+16);
						// The band is the 9 px around the overview's top edge. With the top at
						// y=600, y must be 596 to 604.
						if ((left && dragon) || (overp.y-5<me.getYOnScreen() && overp.y+5>me.getYOnScreen() && resizeWidth>me.getXOnScreen())) {
							cursor_changed = true;
							XRayModule.this.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
							m_App.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
							if (left) {
								if (!dragon) {
									// The start point and bounds are captured once per drag. Every
									// later position is measured against them, not against the
									// previous event.
									dragstart = me.getLocationOnScreen();
									origbounds = m_OverviewPanel.getBounds();
									dragon = true;
								}
								Point dragpos = me.getLocationOnScreen();
						
								// Dragging up gives a positive difference and grows the overview
								// upward. Start at y=600 and move to 550: ydiff=50, y moves up 50
								// and the height grows by 50.
								int ydiff = dragstart.y - dragpos.y;
						
								Rectangle bounds = new Rectangle(origbounds);
							
								bounds.y-=ydiff;
								bounds.height+=ydiff;
							
								if (bounds.y<m_ToolBarBuffer.getHeight()) bounds.y = m_ToolBarBuffer.getHeight();
								if (bounds.height>XRayModule.this.getHeight()-m_ToolBarBuffer.getHeight()) bounds.height = XRayModule.this.getHeight()-m_ToolBarBuffer.getHeight();
							
								// The 245 px floor is applied after the toolbar clamps, so it
								// takes priority and can push y above the toolbar. A height of 200
								// becomes 245, with y moved up by 45.
								if (bounds.height<245) {
									int diff = 245 - bounds.height;
									bounds.height+=diff;
									bounds.y-=diff;
								}
							
								Dimension size = XRayModule.this.getSize();
						
								size.height-=m_ToolBarBuffer.getHeight();
							
								// 264 is the width reserved when no adjustment dialog exists. It
								// matches the default used for the band check above.
								int adjustmentw = 264;
								if (m_ImageAdjustmentDlg!=null) {
									adjustmentw = m_ImageAdjustmentDlg.m_PanelWidth;
								}
						
								m_OverviewPanel.setPreferredSize(new Dimension(size.width-adjustmentw, bounds.height));
								// The two preferred heights add up to the module height minus the
								// toolbar buffer.
								m_ImageFrame.getMainPanel().setPreferredSize(new Dimension(size.width-adjustmentw, size.height - bounds.height));
						
								m_UpperPanel.revalidate();
								m_OverviewPanel.revalidate();
								m_OverviewPanel.resize();
						
								m_OverviewPanel.m_StoredHeight = bounds.height;
						
								// Consuming the event keeps the resize drag from also reaching the
								// component underneath.
								me.consume();
							} else {
								dragon = false;
							}
						} else {
							// The default cursor is restored only once after leaving the band, not
							// on every move.
							if (cursor_changed) {
								cursor_changed = false;
								XRayModule.this.setCursor(Cursor.getDefaultCursor());
								m_App.getMainFrame().setCursor(Cursor.getDefaultCursor());
							}
						dragon = false;
						}
					} 
				} catch (Throwable exx) {
					RxLogWriter.LOG.error(exx);
					notsupported = true;
				}
			}
		},AWTEvent.MOUSE_EVENT_MASK + AWTEvent.MOUSE_MOTION_EVENT_MASK + AWTEvent.MOUSE_WHEEL_EVENT_MASK);
		
		addComponentListener(new ModuleAdapter());
		
		// Register listener for paired units
		registerPairedUnitListener(m_App,m_intracamControlListener);
		
		// Wrap the toolbar in a buffer panel.
		// Prerequisite: createToolBar() has been called.
		m_ToolBarBuffer = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS); 
		m_ToolBarBuffer.setBackground(LAFConstants.TOOLBAR_BACKGROUND_DARK);
		
		m_ToolBarBuffer.setLayout(new BoxLayout(m_ToolBarBuffer,BoxLayout.X_AXIS));
		
		m_ToolBarBuffer.setAlignmentX(LEFT_ALIGNMENT);
		m_ToolBarBuffer.setAlignmentY(TOP_ALIGNMENT);
		
		m_ToolBarBuffer.setMaximumSize(new Dimension(9999,m_ToolBarPanel.getPreferredSize().height));
		
		JPanel buffer_panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		buffer_panel.setOpaque(false);
		m_ToolBarBuffer.add(buffer_panel);
		
		// A component has one parent, so the add on the next line moves the buffer into
		// m_InnerYPanel at index 0.
		add(m_ToolBarBuffer, BorderLayout.NORTH);
		m_InnerYPanel.add(m_ToolBarBuffer,0);// ensure this is first
		
		// Add the m_OverviewPanel to the holding panel
		m_InnerYPanel.add(m_OverviewPanel);
		
		add(oldmain);

		m_ToolBarPanel.setOpaque(true);
		
		Border empty = BorderFactory.createEmptyBorder(0, 1, 4,1); // top, left, bottom, right
		Border rounded = RoundedBorder.createRoundedBorder(8,1.0f,LAFConstants.GREY4,LAFConstants.grey7,LAFConstants.grey7);
		m_ToolBarPanel.setBorder(BorderFactory.createCompoundBorder(empty,rounded));
		
		m_ToolBarBuffer.add(m_ToolBarPanel); // add the toolbar to the top
		// createUI returns immediately on later calls from here on.
		m_CreateUIDone = true;
	}
	
	private boolean isProScanner2StudySupported() {
		// Returns false while pmii is not yet initialized or if initialization failed.
		if (pmiiApi != null) {
			return pmiiApi.isProScanner2StudySupported();
		}
		return false;
	}

	@Override
	public void expandCollapseOverview(){
		RxLogWriter.LOG.debug("##########################XRayModule:expandCollapseOverview");
		
		Rectangle bounds = new Rectangle(m_OverviewPanel.getBounds());
		
		int hom = m_OverviewPanel.getMinimumSize().height;
		
		// This toggles the overview. If it is taller than its minimum, -9999 collapses it, and the
		// 245 px floor then decides the final height. Otherwise +9999 expands it, clamped to the
		// module height minus the toolbar.
		int ydiff = (bounds.height>hom ? -9999 : 9999);
		
		bounds.y-=ydiff;
		bounds.height+=ydiff;
		
		int top_buffer=0;
		
		top_buffer = m_ToolBarBuffer.getHeight();
		
		if (bounds.y<top_buffer) bounds.y = top_buffer;
		if (bounds.height>this.getHeight()-top_buffer) bounds.height = this.getHeight()-top_buffer;
		
		if (bounds.height<245) {
			int diff = 245 - bounds.height;
			bounds.height+=diff;
			bounds.y-=diff;
		}
		
		Dimension size = this.getSize();
		
		size.height-=top_buffer;
		
		int adjustmentw = 264;
		if (m_ImageAdjustmentDlg!=null) {
			adjustmentw = m_ImageAdjustmentDlg.m_PanelWidth;
		}
		
		m_OverviewPanel.setPreferredSize(new Dimension(size.width-adjustmentw, bounds.height));
		m_ImageFrame.getMainPanel().setPreferredSize(new Dimension(size.width-adjustmentw, size.height - bounds.height));
		
		m_UpperPanel.revalidate();
		m_OverviewPanel.revalidate();
		m_OverviewPanel.resize();
		
		m_OverviewPanel.m_StoredHeight = bounds.height;
		
	}
	
	
	/**
	 * Notify the listeners that a change in the image has happened 
	 */
	@Override
	public void notifyImageLoadListeners(){
		if(m_ImgContext!=null){
			notifyImageLoadListeners(m_ImgContext);
		}
	}
	
	/**
	 * Notifies all registered image load listeners with the given context.
	 */
	public void notifyImageLoadListeners(final ImgContext context){
		// The loop runs over a copy, so listeners may register or remove themselves during the
		// callback.
		LinkedList<IImageLoadListener> notifyList = new LinkedList<IImageLoadListener>(m_ImgLoadListeners);
		for (final IImageLoadListener listener : notifyList) {
			listener.imagesLoaded(context);
		}
	}
	
	
	/**
	 * Returns true as soon as any capture listener asks to cancel, and false when none are
	 * registered.
	 */
	public static boolean hasCancelBeenRequested(){
		for (final IImageCaptureListener listener : m_ImgCaptureListeners) {
			if(listener.hasCancelBeenRequested()){
				return true;
			}
		}
		
		return false;
	}
	/**
	 * Notifies all registered image capture listeners of the capture progress.
	 */
	public static void notifyImageCaptureListeners(final IImageCaptureListener.CaptureProgress progress){
		// The static list is iterated directly, so registering a listener from inside a callback
		// throws ConcurrentModificationException.
		for (final IImageCaptureListener listener : m_ImgCaptureListeners) {
			listener.captureProgress(progress);
		}
	}
	
	public static void notifyImageCaptureListeners(final IImageCaptureListener.CaptureProgress progress, final String msg){
		for (final IImageCaptureListener listener : m_ImgCaptureListeners) {
			listener.captureProgress(progress, msg);
		}
	}
	
	public static void notifyImageCaptureListeners(final LinkedList<CImage> imagesCaptured){
		for (final IImageCaptureListener listener : m_ImgCaptureListeners) {
			listener.captureCompleted(imagesCaptured);
		}
	}
	
	@Override
	public boolean isDidapiAvailable(){
		// Capture needs local setting 34 set to 1, a module that is not the viewer, and a loaded
		// DIDAPI wrapper, which another instance may have created.
		boolean captureEnabled=CLocalSettings.getIntVal(34)==1;
		if (this instanceof XRayViewerModule) {
			captureEnabled = false;
		}
		if(m_DidapiWrapper == null){
			captureEnabled = false;
		}
		return captureEnabled;
	}
	
	@Override
	public int applyImageReprocessing(String rawfilename, String processedfilename, short format){
		// m_DidapiWrapper must be non-null here. The code is returned unchanged, and any value
		// other than 1 is logged as a failure.
		int ret =m_DidapiWrapper.ReprocessImage(rawfilename, processedfilename, format);
		if(ret != 1) {
			RxLogWriter.LOG.info("Image reprocessing for file "+rawfilename+" failed with errorcode: "+ret);
		}
		return ret;
	}
	
	@Override
	public LinkedList<ImageParam> getParamsFromDidapi(){
		return DidapiTools.getParamsFromDidapi(m_DidapiWrapper);
	}
	
	@Override
	public void registerImageLoadListener(final IImageLoadListener listener) {
		m_ImgLoadListeners.add(listener);
	}
	
	@Override
	public void removeImageLoadListener(final IImageLoadListener listener){
		m_ImgLoadListeners.remove(listener);
	}

	public void registerImageCaptureListener(IImageCaptureListener listener){
		m_ImgCaptureListeners.add(listener);
	}
	
	
	public void removeImageCaptureListener(IImageCaptureListener listener)
	{
		m_ImgCaptureListeners.remove(listener);
	}
	
	@Override
	public void refreshImageListAndChangeModule()
	{
		refreshImageList(false);
		final boolean force = true;
		m_App.selectModule(this, force);
	}
	
	@Override
	public void refreshImageList(final boolean flushOldImageList)
	{
		final boolean refresh = true;
		if(flushOldImageList && m_CPatient != null)
		{
			m_CPatient.setImageList(null); // decouple
		}
		startImageLoader(refresh);
	}
	@Override
	public void refreshImageListInCurrentThread(final boolean resetImageFrame, final boolean hideToolbar) {
		final boolean refresh = true;
		if(hideToolbar){
			m_ToolBarPanel.setVisible(false);
		}
		final boolean bRefresh = true;
		if (m_CPatient == null)
			return;
		m_CPatient.setImageList(null); // decouple

		final ImageLoaderSimpleClass loader = new ImageLoaderSimpleClass(m_CPatient, bRefresh, resetImageFrame);
		loader.refreshImages();
	}

	/**
	 * Loads images synchronously in the calling thread. The count callbacks are left empty because
	 * no progress is shown on this path.
	 */
	private class ImageLoaderSimpleClass implements IImgLoaderListener {
		private ImgLoader 	m_ImgLoader;
		private boolean 	m_Refresh;
		private boolean 	m_ResetImageFrame;

		public ImageLoaderSimpleClass(final CPatient cpatient, boolean refresh, boolean resetImageFrame)
		{
			m_ImgLoader = new ImgLoader(cpatient);
			m_ImgLoader.initLoading();
			m_Refresh = refresh;
			m_ResetImageFrame = resetImageFrame;
		}

		@Override
		public void setNumImages(int nImg)
		{
		}

		@Override
		public void setNumImagesLoaded(int nLoaded)
		{
		}


		public void refreshImages() {
			// The patient ID is taken before loading so that a result arriving after the user
			// switched patient is dropped instead of overwriting the new patient's context.
			final int nPatientID = m_ImgLoader.getPatientID();
			try
			{
				m_ImgLoader.loadImages(m_ImagingProxy, this, m_Refresh);
			}
			catch (final Throwable ex)
			{
				if (m_CPatient != null && nPatientID == m_CPatient.getPersonID())
				{
					// Even on failure the loader is adopted for the same patient, so later calls
					// find a context instead of creating a fresh one.
					m_ImgContext = m_ImgLoader;
				}
				final Frame frame = m_MainFrame;
				RxLogWriter.LOG.error(ex);
				// The toolbar is shown again on every exit path because
				// refreshImageListInCurrentThread may have hidden it before loading.
				m_ToolBarPanel.setVisible(true);
				JOptionPane.showMessageDialog(frame, ResImg.E_GET_IMAGE_FROM_SERVER + "\n" + ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
				return;
			}

			// only apply the result if the patient has not changed meanwhile
			if (m_CPatient != null && nPatientID == m_CPatient.getPersonID()) {
				m_ImgContext = m_ImgLoader;
				setImageEvaluations();
				setOverviewImages(m_ResetImageFrame);

				m_ToolBarPanel.setVisible(true);
				notifyImageLoadListeners(m_ImgLoader);
			}
			else{
				m_ToolBarPanel.setVisible(true);
			}
		}


	}

	@Override
	public int[] getDisablingPermissionCodes() {
		return new int[] { 164 };
	}
	
	@Override
	public boolean getFullSizedImage(final CDecodedImage cdimage)
	{
		final boolean ret = ImgLoader.getFullSizedImage(cdimage, m_ImagingProxy, m_MainFrame);
		m_OverviewPanel.repaint();
		// After a full-sized image is fetched, the dental record's overview is repainted as well.
		// ImgOverviewPanel also gets m_Resize set before the repaint.
		if(m_DentalRecordServices != null && !m_App.isFeatureLicensed(125)){
			final DentalRecord dr = (DentalRecord) m_DentalRecordServices.getDentalRecord();
			if(dr != null){
				

				final Object ov = dr.getDRImaginServices().getOverview();
				if( ov instanceof ImgOverviewPanel){
					final ImgOverviewPanel droverview = (ImgOverviewPanel)ov;
					if(droverview != null){
						droverview.m_Resize = true;
						droverview.repaint();
					}
				}
				if( ov instanceof ImgOverviewPanel2){
					final ImgOverviewPanel2 droverview = (ImgOverviewPanel2)ov;
					if(droverview != null){
						droverview.repaint();
					}
				}
			}
		}
		return ret;
	}
	
	@Override
	public void addImageToView(final int imageId, final boolean closeOthers) {
		// The context is created lazily. With no patient there is no context, and the call does
		// nothing.
		if (m_ImgContext == null && m_CPatient != null)
		{
			m_ImgContext = new ImgLoader(m_CPatient);
		}
		if (m_ImgContext != null)
		{
			final CDecodedImage existingImage = m_ImgContext.findImage(imageId);
			
			if (existingImage!=null) {
				if (closeOthers){
					m_ImageFrame.closeAll();
				}
				// Archived images go through the retrieval prompt instead of being opened
				// directly.
				if (existingImage.isArchived() ){
					askForImageRetrieval(existingImage,true);
				}else{
					addImageToFrame( existingImage);
					selectionChanged();
				}
			}
		}
	}
	
	@Override
	public void addImageToView(final String smartpanUID, final boolean closeOthers) {
		if (m_ImgContext == null && m_CPatient != null)
		{
			m_ImgContext = new ImgLoader(m_CPatient);
		}
		if (m_ImgContext != null)
		{
			final ArrayList<CDecodedImage> stack = m_ImgContext.findSmartpanStack(smartpanUID);
			if(stack!=null) {
				if (closeOthers) {
					m_ImageFrame.closeAll();
				}
				addImageToFrame( stack);
				selectionChanged();
			} else {
				RxLogWriter.LOG.debug("Could not find stack for uid : " + smartpanUID);
			}
		}

	}

	@Override
	public boolean isImageOpen(final CDecodedImage cdimage)
	{
		return m_ImageFrame.isImageOpen(cdimage, null);
	}
	
	@Override
	public void setSelectedWithImage(final CDecodedImage cdimage)
	{
		setSelectedWithImage(cdimage, true);
	}
	
	@Override
	public void setSelectedWithImage(final CDecodedImage cdimage, boolean changemodule)
	{
		if (m_ImgContext == null && m_CPatient != null)
		{
			m_ImgContext = new ImgLoader(m_CPatient);
		}
		
		final CImage cimage = cdimage.getCImage();
		
		if (cimage.isArchived() ){
			final boolean selectIn2dModule = true; 
			final boolean startedRetrieving = askForImageRetrieval(cdimage,selectIn2dModule);
			// If retrieval of an archived image was not started, the module is not switched, so
			// the user stays where the prompt appeared.
			if (startedRetrieving == false){
				changemodule = false;
			}
			
		}else{
			
			if (m_ImgContext != null)
			{
				final CDecodedImage existingImage = m_ImgContext.findImage(cdimage.getImageInfo().getImageID());
				// An image is added only when the context does not hold it yet. sortData follows
				// each add so the overview is rebuilt from ordered data.
				if (existingImage == null)
				{
					m_ImgContext.addImage(cdimage);
					m_ImgContext.sortData();
					setOverviewImages(true);
				}
				m_ImageFrame.closeAll();
				addImageToFrame(cdimage);
			}
			
		}
		if (changemodule)
		{
			final boolean force = true;
			m_App.selectModule(this, force);
		}
		selectionChanged();
	}
	
	@Override
	public void setBrowserMode(final int mode)
	{
		m_OverviewPanel.setBrowserMode(mode);
	}

	@Override
	public void setSelectedWithCDImages(final LinkedList<CDecodedImage> cdimages)
	{
		if (cdimages == null)
		{
			final boolean force = true;
			m_App.selectModule(this, force);
			return;
		}
		// Archived images are dropped here. A null list only brings this module forward.
		final LinkedList<CDecodedImage> validImages = ArchiveTools.removeArchivedImages(cdimages);
		m_ImageFrame.closeAll();
		prepareImageView();
		for (final CDecodedImage cdimage : validImages)
		{
			if (m_ImgContext == null && m_CPatient != null)
			{
				m_ImgContext = new ImgLoader(m_CPatient);
			}
			if (m_ImgContext != null)
			{
				final CDecodedImage existingImage = m_ImgContext.findImage(cdimage.getImageInfo().getImageID());
				if (existingImage == null){
					m_ImgContext.addImage(cdimage);
					m_ImgContext.sortData();
					setOverviewImages(false);
				}
				// An image is put into the frame only if its full-sized data could be fetched.
				if (getFullSizedImage(cdimage)){
					m_ImageFrame.addImageToFrame(cdimage);
				}
			}
		}
		final boolean force = true;
		m_App.selectModule(this, force);
		selectionChanged();

		// This is deferred to a later event-thread pass so the view setup runs after the events
		// queued by the module switch.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				prepareImageView();
				m_ButtonShowOverview.setSelected(true);
				onShowOverview(new ActionEvent(m_ButtonShowOverview, 0, null));
			}
		});
	}

	public void setSelectedWithCDImageStack(final LinkedList<CDecodedImage> cdimages) {
		final ReslicerSliceComparator comp = new ReslicerSliceComparator();
		final boolean force = true;
		// A null or empty list only brings this module forward.
		if(cdimages==null || cdimages.isEmpty()){
			m_App.selectModule(this, force);
			return;
		}
		final LinkedList<CDecodedImage> validImages = ArchiveTools.removeArchivedImages(cdimages);
		// The comparator is chosen from the first image of the unfiltered list, before archived
		// images are removed.
		if(cdimages.getFirst().getImageType() == 5) {
			Collections.sort(validImages, comp);
		} else {
			Collections.sort(validImages, smartPanComparator);
		}
		final ArrayList<CDecodedImage> sortedImages = new ArrayList<CDecodedImage>(validImages);
		// the middle image represents the stack
		final CDecodedImage cdi = sortedImages.get(sortedImages.size()/2);
		// With 7 sorted images the representative is index 3; with 6 it is also index 3, the upper
		// of the two middle ones.
		cdi.setStackedImages(sortedImages);
		cdi.setShowStackFigure(true);
		m_ImageFrame.closeAll();
		// Unlike the other entry points, this one does not create m_ImgContext, so a context must
		// already exist.
		m_ImgContext.addImageStack(cdi);
		setOverviewImages(false);
		addImageToFrame(sortedImages);
		m_App.selectModule(this, force);
		selectionChanged();

		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				prepareImageView();
				m_ButtonShowOverview.setSelected(true);
				onShowOverview(new ActionEvent(m_ButtonShowOverview, 0, null));
			}
		});
	}
	
	@Override
	public void insertCDImages(final LinkedList<CDecodedImage> cdimages, final boolean closePrevious)
	{
		final LinkedList<CDecodedImage> validImages = ArchiveTools.removeArchivedImages(cdimages);
		if(closePrevious)
		{
			m_ImageFrame.closeAll();
		}
		// The overview is shown before the images are added and shown again after layout in the
		// deferred step.
		m_ButtonShowOverview.setSelected(true);
		onShowOverview(new ActionEvent(m_ButtonShowOverview, 0, null));
		for (final CDecodedImage cdimage : validImages)
		{
			if (m_ImgContext == null && m_CPatient != null)
			{
				m_ImgContext = new ImgLoader(m_CPatient);
			}
			if (m_ImgContext != null)
			{
				final CDecodedImage existingImage = m_ImgContext.findImage(cdimage.getImageInfo().getImageID());
				if (existingImage == null){
					m_ImgContext.addImage(cdimage);
					m_ImgContext.sortData();
					setOverviewImages( false);
				}
				if (getFullSizedImage(cdimage)){
					m_ImageFrame.addImageToFrame(cdimage);
				}
			}
		}

		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				prepareImageView();
				m_ButtonShowOverview.setSelected(true);
				onShowOverview(new ActionEvent(m_ButtonShowOverview, 0, null));
			}
		});
		
	}

	@Override
	public void printCDImages(final LinkedList<CDecodedImage> cdimages, final boolean dicom,final String previousModule)
	{
		// Switches to the Print module first. The editor is built on a later event-thread pass and
		// handed to the module looked up by the name "Print", which must be a PrintModule.
		m_App.setSelectedModule("Print", true);
		
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				final ImgPrintEditor setupDlg = new ImgPrintEditor(m_MainFrame, m_ImageFrame.getMainPanel(), m_ClientWorkstation, m_BaseProxy, m_ImagingProxy,
						m_DentalRecordServices, dicom, m_App, m_IntraNavigatorState, m_ImgContext, m_ImageFrame, XRayModule.this, m_CPatient, m_CUser,
						cdimages, m_ImageFrame.getSTLSplitter());
				// Without a previous module, "2D" is passed as the module to return to.
				if(previousModule != null){
					((PrintModule) (m_App.getModuleTable().get("Print"))).setPrintEditor( setupDlg, previousModule);
				}else{
					((PrintModule) (m_App.getModuleTable().get("Print"))).setPrintEditor( setupDlg, "2D");
				}
			}
		});
	}
	
	@Override
	public void setSelectedWithImages(final LinkedList<ImageInfo> images)
	{
		IImageLoadListener l = new IImageLoadListener()
		{
			@Override
			public void imagesLoaded(final ImgContext ctx)
			{
				try
				{
					if(m_ImageFrame != null){
						m_ImageFrame.closeAll();
					}
					boolean containsStacks = false;
					ArrayList<CDecodedImage> imagesToOpen = new ArrayList<CDecodedImage>();
					for (final ImageInfo ii : images)
					{
						final CDecodedImage existingImage = ctx.findImage(ii.getImageID());
						if (existingImage == null)
						{
							RxLogWriter.LOG.debug("XRayModule:setSelectedWithImages:CDecodedImage not found:" +ii.getImageID());
							continue;
						}
						
						if(!existingImage.getCImage().isArchived() ){
							if(containsStacks == false &&( existingImage.getCImage().isSmartPanImage()|| existingImage.getCImage().isResliceStackImage() )){
								containsStacks = true;
							}
							imagesToOpen.add(existingImage);
						}
					}
					
					// Only the first image to open is checked. If it has a stacked list, that list
					// replaces all selected images. containsStacks implies at least one image was
					// added, so get(0) has an element.
					if(containsStacks){// replace the first stack member by its whole stack
						CDecodedImage stack_member = imagesToOpen.get(0);
						if(stack_member.getStackedImages() != null){
							imagesToOpen = stack_member.getStackedImages();
							RxLogWriter.LOG.debug("XRayModule:setSelectedWithImages:imagesLoaded:replacing placehold with stack:" + imagesToOpen.size());
						}
					}
					selectionChanged();
					final boolean fcontainsStacks = containsStacks;
					final ArrayList<CDecodedImage> fimagesToOpen = imagesToOpen;
					// wait until the module has been laid out before opening the images
					Thread waiter = new Thread(new Runnable(){

						@Override
						public void run() {
							// This polls every 50 ms until the module is at least 10 pixels wide,
							// then hands the opening over to the event thread. An interrupt is
							// logged and the wait goes on.
							while(getWidth() <10){
								RxLogWriter.LOG.debug("XRayModule:setSelectedWithImages:WAITING UNTIL VISIBLE");
								try {
									Thread.sleep(50);
								} catch (InterruptedException e) {
									RxLogWriter.LOG.catching(e);
								}
							}

							SwingUtilities.invokeLater(new Runnable()
							{
								@Override
								public void run()
								{

									if(fcontainsStacks){
										final ArrayList<Object> stackedImagesToOpen = new ArrayList<Object>();
										ImgOverviewPanel2.stackSmartPanAndReslicerImages( fimagesToOpen, stackedImagesToOpen);

										for(final Object obj : stackedImagesToOpen){
											if(obj instanceof CDecodedImage ){
												final CDecodedImage cdimage = (CDecodedImage)obj;
												addImageToFrame(cdimage);
											}else if(obj instanceof Collection ){

												// Stack entries produced by
												// stackSmartPanAndReslicerImages are cast to
												// ArrayList. Any other Collection type would fail
												// here.
												final ArrayList<CDecodedImage> imageStack = (ArrayList<CDecodedImage>)obj;
												RxLogWriter.LOG.debug("XRayModule:setSelectedWithImages:imagesLoaded:opening stack:" + imageStack.size());
												addImageToFrame(imageStack);
											}
										}

									}else{
										for(final CDecodedImage cdim : fimagesToOpen){
											addImageToFrame(cdim);
										}
									}
									m_ButtonShowOverview.setSelected(true);
									onShowOverview(new ActionEvent(m_ButtonShowOverview, 0, null));
								}
							});

						}

					});
					waiter.start();
				}
				finally
				{
					// The listener removes itself in finally, so it runs at most once even if
					// opening throws.
					removeImageLoadListener(this);
				}
			}
		};
		// Without a context, opening is deferred until the new loader reports its images.
		// Otherwise the current context is used right away.
		if(m_ImgContext == null)
		{
			m_ImgContext = new ImgLoader(m_CPatient);
			registerImageLoadListener(l);
		}
		else
		{
			l.imagesLoaded(m_ImgContext);
		}
		final boolean force = true;
		m_App.selectModule(this, force);
	}
	
	@Override
	public void closeAllImages()
	{
		// Leaves fullscreen by showing the normal panel again. fullscreenmain is expected to exist
		// whenever panelmain does.
		if(panelmain != null){
			panelmain.setVisible(true);
			fullscreenmain.setVisible(false);
		}
		m_ImageFrame.closeAll();
		m_OverviewPanel.clearSelection();
	}

	@Override
	public void saveModifiedImages()
	{
		m_ImageFrame.saveModified();
	}
	
	@Override
	public CDicomAe getPrinterAE(final Component source)
	{
		// The printer AE is looked up once and then cached as its own clone. A null result is not
		// cached, so the next call asks again.
		if (m_PrinterAE == null)
		{
			m_PrinterAE = DbTools.getDicomAE(m_ImagingProxy, source, 171, ResImg.L_DICOM_PRINT);
			if (m_PrinterAE != null)	// getDicomAE may return null
			{
				// keep a copy of its own
				m_PrinterAE = CDicomAe.cloneAe(m_PrinterAE);
			}
		}
		return m_PrinterAE;
	}


	@Override
	public CDicomAe getStorageAE(final Component source)
	{
		// Unlike the printer AE, the storage AE is looked up again on every call.
		m_StorageAE = DbTools.getDicomAE(m_ImagingProxy, source, 170, ResImg.L_DICOM_STORAGE);
		return m_StorageAE;
	}


	@Override
	public CImagingPlan requestTemplate(final Frame parent, final Component source)
	{
		final boolean siteSelectionEnabled = true;
		final StudySelectionDlg studySelectionDlg = new StudySelectionDlg(parent, "Select Template for Imaging Plan", siteSelectionEnabled, false);
		if (source != null)
			studySelectionDlg.setLocationRelativeTo(source);
		final boolean getStudies = false;
		final boolean getTemplates = true;
		if (studySelectionDlg.fill( m_ImagingProxy,m_ImgContext,getStudies, getTemplates))
		{
			// Reading the result right after setVisible relies on setVisible blocking until the
			// dialog closes.
			studySelectionDlg.setVisible(true);
			if (studySelectionDlg.getReturnValue() == 0)
			{
				final CStudy cstudy = studySelectionDlg.getSelectedStudy();
				if (cstudy != null)
				{
					final CTemplate ctemplate = cstudy.getCTemplate();
					final ImagingPlan plan = new ImagingPlan();
					plan.setTemplateID(ctemplate.getTemplateID());
					final LinkedList<PlanImage> planImages = new LinkedList<PlanImage>();
					final boolean selection = ctemplate.isSelection();
					final LinkedList<CTemplateImage> ctemplateImages = ctemplate.getCTemplateImages();
					// A template without an image list yields null, the same as a cancelled
					// dialog.
					if (ctemplateImages != null)
					{
						for (final CTemplateImage ctimage : ctemplateImages)
						{
							// For selection templates, only the images marked as selected go into
							// the plan.
							if (selection &&!ctimage.isSelected())
								continue;
							
							final PlanImage planImage = new PlanImage();
							planImage.setTemplateImageID(ctimage.getTemplateImageID());
							planImage.setToothMask(ctimage.getToothMask());
							planImage.setImageType(ctimage.getImageType());
							planImages.add(planImage);
						}
						// A plan is returned even when no template image passed the filter.
						final CImagingPlan cplan = new CImagingPlan(plan, planImages);
						return cplan;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * On any failure the error is logged, shown over parent, and null is returned, so callers must
	 * treat null as "not stored".
	 */
	@Override
	public CImagingPlan insertImagingPlan(Frame parent, CImagingPlan cplan)
	{
		try
		{
			cplan = m_ImagingProxy.insertCImagingPlan(cplan);
			return cplan;
		}
		catch (Throwable e)
		{
			RxLogWriter.LOG.catching(e);
			JOptionPane.showMessageDialog(parent, e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}
	
	@Override
	public CImagingPlan updateImagingPlan(Frame parent, CImagingPlan old_cplan, CImagingPlan new_cplan)
	{
		try
		{
			ImagingPlan plan = new_cplan.getPlan();
			// a plan without expiry date expires today
			if (plan.getExpiryDate() == 0)
			{
				plan.setExpiryDate(RxTimeTools.getDateInt());
			}
			new_cplan = m_ImagingProxy.updateCImagingPlan(old_cplan, new_cplan);
			return new_cplan;
		}
		catch (Throwable e)
		{
			RxLogWriter.LOG.catching(e);
			JOptionPane.showMessageDialog(parent, e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}
	
	/**
	 * Both plan states are queried (acceptedOnly is false). Returns null after showing the error.
	 */
	@Override
	public LinkedList<CImagingPlan> selectImagingPlans(Frame parent, ImagingPlan plan)
	{
		LinkedList<CImagingPlan> cplan = null;
		try
		{
			boolean acceptedOnly = false;
			cplan = m_ImagingProxy.selectCImagingPlans(plan, acceptedOnly);
			return cplan;
		}
		catch (Throwable e)
		{
			RxLogWriter.LOG.catching(e);
			JOptionPane.showMessageDialog(parent, ResImg.E_GET_IMAGING_PLANS + "\n" + e.getMessage(), RxText.T_ERR_DB,
					JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}
	
	/**
	 * Returns null while no image context is loaded.
	 */
	@Override
	public ArrayList<CStudy> getStudies()
	{
		if (m_ImgContext == null)
		{
			return null;
		}
		return m_ImgContext.getCStudies();
	}
	
	@Override
	public void viewStudyForImagingPlan(Component parent, CImagingPlan cplan)
	{
		CStudy cstudy = getStudyForImagingPlan(cplan);
		if (cstudy != null)
		{
			StudyPreviewDlg studyPreviewDlg = new StudyPreviewDlg(m_MainFrame, parent, "Study Preview", cstudy);
			studyPreviewDlg.setVisible(true);
		}
		else
		{
			RxLogWriter.LOG.debug("No study found for the imaging plan");
		}
	}
	
	/**
	 * Same as the full overload with no TwainSource, so the orientation passed to the dialog is
	 * -2.
	 */
	public boolean importImage(String strStudyDescriptionInit, File fileToImport, boolean bdicomToImport,  
			boolean autostore, int defaultImagingType, String defaultAttNr, double defaultRes, boolean showdialog,
			boolean twain, boolean bDICOMLicensed, LinkedList<ImageParam> params)
	{
		return importImage(strStudyDescriptionInit,
				fileToImport,  
				bdicomToImport, 
				autostore, 
				defaultImagingType, 
				defaultAttNr, 
				defaultRes, 
				showdialog,
				twain,
				bDICOMLicensed,
				params,
				null);
	}
	
	/**
	 * Adds the imported image to the frame (doAddToFrame is true).
	 */
	public boolean importImage(String strStudyDescriptionInit, File fileToImport, boolean bdicomToImport,  
			boolean autostore, int defaultImagingType, String defaultAttNr, double defaultRes, boolean showdialog,
			boolean twain, boolean bDICOMLicensed, LinkedList<ImageParam> params, TwainSource ts)
	{
		return importImage(strStudyDescriptionInit,
				fileToImport,  
				bdicomToImport, 
				autostore, 
				defaultImagingType, 
				defaultAttNr, 
				defaultRes, 
				showdialog,
				twain,
				bDICOMLicensed,
				true,
				params,
				ts);
	}
	/**
	 * Defaults: not output as DICOM, compress mode 0, bStudyOpen false, and no capturedImages
	 * list.
	 */
	public boolean importImage(String strStudyDescriptionInit, File fileToImport, boolean bdicomToImport,  
			boolean autostore, int defaultImagingType, String defaultAttNr, double defaultRes, 
			boolean showdialog, boolean twain, boolean bDICOMLicensed, boolean doAddToFrame,
			LinkedList<ImageParam> params, TwainSource ts)
	{
		return importImage(
				strStudyDescriptionInit, 
				fileToImport, 
				bdicomToImport,
				autostore, 
				defaultImagingType, 
				defaultAttNr, 
				defaultRes, 
				showdialog,
				twain,
				bDICOMLicensed,
				doAddToFrame,
				params,
				ts,
				false,
				0,
				false,
				null);
	}
	/** Imports an image through the image parameter dialog and, when MPPS is enabled,
	 * reports the performed procedure step.
	 * 
	 * @param showdialog 		the dialog is shown to the user, else the image is stored directly
	 * @param twain 			the image is collected into capturedImages instead of being added to the context
	 * @return the save status of the dialog
	 */
	public boolean importImage(String strStudyDescriptionInit, File fileToImport, boolean bdicomToImport,  boolean autostore, int defaultImagingType, String defaultAttNr, double defaultRes, 
			boolean showdialog, boolean twain, boolean bDICOMLicensed, boolean doAddToFrame, LinkedList<ImageParam> params, TwainSource ts,
			boolean bOutputAsDicom, int nCompressMode, boolean bStudyOpen, LinkedList<CDecodedImage> capturedImages)
	{
		// The dialog gets -2 when there is no TwainSource, and the source's setting (default -1)
		// when there is one.
		int twainOrientation = -1;
		if (ts != null)
			twainOrientation = ts.getIntSetting(9, -1);
		else
			twainOrientation = -2;
		
		// Workstation ID 0 is passed when no client workstation is known.
		int wsid = m_ClientWorkstation == null ? 0 : m_ClientWorkstation.getDeviceID();
		ImageParamDlg importDlg = new ImageParamDlg(m_MainFrame, strStudyDescriptionInit,	fileToImport, bdicomToImport, m_ImagingProxy,
				m_CPatient, m_CUser, wsid, autostore, false, defaultImagingType, defaultAttNr, defaultRes, m_WorklistEntry,
				twain,params,twainOrientation,bOutputAsDicom, nCompressMode, null);
		
		CDicomAe	cAe					= null;
		boolean		bMppsEnabled		= false;
		CStudy 		cStudy 				= null;
		MppsSenderThread mppsSenderThread = null;
		CSeries		cSeries				= null;
		PerformedProcedureStep performedProcedureStep = null;
		
		if (bDICOMLicensed)
		{
			//check if the mpps sender option is on
			bMppsEnabled = RxSettings.getGN(192, 0) == 1;
		}
		
		// MPPS runs only when DICOM is licensed, the setting equals 1 and a worklist entry is set.
		// After this point bMppsEnabled implies m_WorklistEntry != null.
		if(m_WorklistEntry == null && bMppsEnabled)
		{
			bMppsEnabled = false;
			RxLogWriter.LOG.debug("DICOM Mpps enabled, but no worklist set. Worklist/MPPS server not running? NOT sending MPPS messages\r\n");
		}
		if(bMppsEnabled == true)
		{
			RxLogWriter.LOG.debug("Sending DICOM MPPS messages");
			cAe = DbTools.getDicomAE(m_ImagingProxy,this,191,"DICOM MPPS");
		}
		// N-CREATE is started before the dialog opens, so it runs while the user works. The N-SET
		// below depends on its result.
		if(bMppsEnabled == true && m_WorklistEntry != null)
		{
			//create a series and send the MPPS N-CREATE
			Series series = new Series();
			series.setSeriesNumber(10);
			if(cStudy != null)
			{
				series.setStudyID(cStudy.getStudy().getStudyID());
			}
			series.setSeriesInstanceUID(DicomTools.generateUID(m_CPatient.getPersonID()));

			int date = RxTimeTools.getDateInt();
			int time = RxTimeTools.getTimeInt();
			
			series.setSeriesDate(date);
			series.setSeriesTime(time);

			series.setModality("CR"); // need something
			
			cSeries = new CSeries(series);
			
			RxLogWriter.LOG.info("MPPS N-CREATE message will be sent.");
			
			performedProcedureStep = new PerformedProcedureStep();

			if(mppsSenderThread != null)
			{
				mppsSenderThread.interruptThread();
			}
			int clientWsID = m_ClientWorkstation.getDeviceID();
			
			try
			{
				mppsSenderThread =  new MppsSenderThread(
						DcmMppsScu.N_CREATE, 
						null, 
						performedProcedureStep, 
						m_CPatient,
						m_WorklistEntry,
						cStudy,
						cSeries,
						clientWsID,
						cAe);
				mppsSenderThread.startThread(m_DicomProxy);
			}
			catch(Exception exx)
			{
				RxLogWriter.LOG.debug("DICOM MPPS set, but DICOM Mpps AE title not created??\r\n");
			}
		}
		
		boolean bSaveStatus = true;
		if(showdialog)
		{	
			// The dialog is skipped only when autostore is on and no image is ready.
			// getReturnValue is read either way.
			if(!autostore || importDlg.getImage() != null)
			{
				importDlg.setVisible(true);
			}
			// This path always adds the image to the frame; doAddToFrame applies only when no
			// dialog is shown.
			if(importDlg.getReturnValue() == JOptionPane.OK_OPTION)
			{

				final CDecodedImage cdimage = importDlg.getImage();
				bSaveStatus = importDlg.getSaveStatus();
				if(cdimage != null)
				{
					// With twain the image only goes into capturedImages, which must be non-null
					// then. The caller handles the context.
					if(twain)
					{
						capturedImages.add(cdimage);
					}
					else if (!SwingUtilities.isEventDispatchThread())
					{
						SwingUtilities.invokeLater(
								new Runnable()
								{
									@Override
									public void run()
									{
										m_ImgContext.addImage(cdimage);
										// Sorting happens before listeners are notified, so they
										// see the new image in order.
										m_ImgContext.sortData();
										notifyImageLoadListeners();
										addImageToFrame(cdimage);
										revalidate();
									}
								});
					} 
					else
					{
						m_ImgContext.addImage(cdimage);
						m_ImgContext.sortData();
						notifyImageLoadListeners();
						addImageToFrame(cdimage);
						revalidate();
					}
					// The series modality follows the last imported image: type 2 gives DX, type 1
					// gives PX, any other type gives IO.
					if(bMppsEnabled)
					{
						//get image type
						int nType = cdimage.getImageType();
						String strModality = "IO";
						
						if(nType == 2)
						{
							strModality = "DX";
						}
						else if(nType == 1)
						{
							strModality = "PX";
						}

						if(cSeries != null)
						{
							cSeries.getSeries().setModality(strModality);
							cSeries.addImage(cdimage);
						}
					}
				}
			}
		}
		else
		{
			// onOK stores the image without showing the dialog.
			importDlg.onOK();
			bSaveStatus = importDlg.getSaveStatus();
			final CDecodedImage cdimage = importDlg.getImage();
			if(cdimage != null)
			{
				
				if(twain)
				{
					capturedImages.add(cdimage);
				}
				else if (!SwingUtilities.isEventDispatchThread())
				{
					SwingUtilities.invokeLater(
							new Runnable()
							{
								@Override
								public void run()
								{
									m_ImgContext.addImage(cdimage);
									m_ImgContext.sortData();
									notifyImageLoadListeners();
									
									if(doAddToFrame)
									{
										addImageToFrame(cdimage);
										revalidate();		
									}
								}
							});
				} 
				
				else
				{
					m_ImgContext.addImage(cdimage);
					m_ImgContext.sortData();
					notifyImageLoadListeners();
					if(doAddToFrame)
					{
						addImageToFrame(cdimage);
						revalidate();		
					}
				}
				if(bMppsEnabled)
				{
					//get image type
					int nType = cdimage.getImageType();
					String strModality = "IO";
					
					if(nType == 2)
					{
						strModality = "DX";
					}
					else if(nType == 1)
					{
						strModality = "PX";
					}
					if(cSeries != null)
					{
						cSeries.getSeries().setModality(strModality);
						cSeries.addImage(cdimage);
					}

				}
			}
		}
		
		boolean bMppsCreated = true;
		
		// The create thread is interrupted whether or not it succeeded. N-SET is sent only when a
		// create thread exists and reported success; the discontinuation code stays null.
		if(bMppsEnabled == true && m_WorklistEntry != null)
		{
			if(mppsSenderThread != null)
			{
				if(!mppsSenderThread.getCreateOK())
				{
					bMppsCreated = false;
				}
				mppsSenderThread.interruptThread();
			}
			else
			{
				bMppsCreated = false;
			}

			String discontinuationCode = null;
			if(bMppsCreated == true)
			{
				//send the mpps N-SET message
				mppsSenderThread =  new MppsSenderThread(
							DcmMppsScu.N_SET, 
							discontinuationCode, 
							performedProcedureStep, 
							m_CPatient,
							m_WorklistEntry,
							cStudy,
							cSeries,
							m_ClientWorkstation.getDeviceID(),
							cAe);
				mppsSenderThread.startThread(m_DicomProxy);
			}
		}		
		
		return bSaveStatus;
	}
	
	/**
	 * Asks the user to retrieve one archived image. Returns true only if at least one image was
	 * retrieved. The archive ID shows as "unknown" when the attribute is missing.
	 */
	private boolean askForImageRetrieval(CDecodedImage cdimage, boolean selectAfterRetrieval)
	{
		boolean success = false;
		CImage cimage; 
		cimage =cdimage.getCImage();
		if(cimage == null)
			return false;
		String strArchiveID = "unknown";
		ImageAttrib attID = cimage.getAttrib(CImage.AT_LTA_ID);
		if(attID != null)
		{
			strArchiveID = Integer.toString(attID.getIntValue());
		}
		int option = JOptionPane.showConfirmDialog(m_App.getMainFrame(), ResImg.L_IMAGE_ARHIVED_INTO+ " ID " + strArchiveID + ". " + ResImg.L_RETRIEVE_IMAGE_QUERY, 
			ResBase.L_LTA, JOptionPane.YES_NO_OPTION);
		if (option == JOptionPane.YES_OPTION)
		{
			LinkedList<CDecodedImage> list = new LinkedList<>();
			list.add(cdimage);
			int successCount = retrieveImages(list);
			if (successCount > 0)
			{
				success = true;
				LinkedList<ImageInfo> imagesToSelect = new LinkedList<>();
				
				if (selectAfterRetrieval)
				{
					imagesToSelect.add(cdimage.getImageInfo());
				}
				// The listener is registered before the list is refreshed so it receives the
				// resulting load. With selectAfterRetrieval false its list is empty, and it only
				// unregisters.
				LTARetrieveListener listener = new LTARetrieveListener(imagesToSelect);
				registerImageLoadListener(listener);
				refreshImageList(false);
			}
		}
		return success;
	}
	
	/** Opens the retrieved images in the frame once the image list has been reloaded, then unregisters itself. */
	private class LTARetrieveListener implements IImageLoadListener
    {
      private LinkedList<ImageInfo> m_imageList;

      public LTARetrieveListener(LinkedList<ImageInfo> imagesToRetrieve)
      {
        this.m_imageList = imagesToRetrieve;
      }

      @Override
      public void imagesLoaded(ImgContext ctx) {
        for (ImageInfo ii : this.m_imageList) {
          CDecodedImage existingImage = ctx.findImage(ii.getImageID());
          if (existingImage == null) {
            RxLogWriter.LOG.debug("XRayModule: LTARetrieveListener: CDecodedImage not found:" + ii.getImageID());
          }
          else
          {
            if (existingImage.getCImage().isArchived()) continue;
            XRayModule.this.addImageToFrame(existingImage);
          }
        }

        XRayModule.this.removeImageLoadListener(this);
      }
    }
	
	  /**
	   * Returns the number of images retrieved. Returns 0 for a null or empty list, for images
	   * without an archive attribute, and when every retrieval fails.
	   */
	  private int retrieveImages(LinkedList<CDecodedImage> cdImageList)
	  {
	    int successCount = 0;
	    if ((cdImageList == null) || (cdImageList.size() == 0)) return successCount;
	    try
	    {
	      LinkedList<CImage> imageList = new LinkedList<>();
	      for (CDecodedImage cd : cdImageList) {
	        CImage cimage = cd.getCImage();
	        if (cimage == null) continue;
	        imageList.add(cimage);
	      }

	      // Sorting keeps images of one archive next to each other, so the directory chooser opens
	      // once per archive run. For example, archive IDs 3, 3, 5 show the chooser twice.
	      Collections.sort(imageList, ArchiveTools.getArchiveComparator());
	      ArchiveRetriever retriever = new ArchiveRetriever(this.m_ImagingProxy, this.m_App);
	      int lastArchiveID = -1;
	      File archiveDir = null;
	      for (CImage cimage : imageList) {
	        ImageAttrib attID = cimage.getAttrib(CImage.AT_LTA_ID);
	        if (attID == null)
	        {
	          continue;
	        }

	        int archiveID = attID.getIntValue();
	        // the directory chosen for an archive is reused for further images of the same archive
	        boolean showFileChooser = true;
	        // If the chooser was cancelled, archiveDir is null, so the next image of the same
	        // archive asks again.
	        if ((archiveID == lastArchiveID) && (archiveDir != null))
	        {
	          showFileChooser = false;
	        }

	        lastArchiveID = archiveID;
	        if (showFileChooser) {
	          ImageAttrib attDefPath = cimage.getAttrib(CImage.AT_LTA_PATH);
	          // "." is the chooser's start path when the image has no default path attribute.
	          String strDefPath = ".";
	          if (attDefPath != null)
	            strDefPath = attDefPath.getStringValue();
	          archiveDir = retriever.showFileChooser(this, strDefPath, archiveID);
	          RxLogWriter.LOG.debug("Archive dir = " + archiveDir);
	        }
	        if (archiveDir == null) {
	          continue;
	        }

	        boolean returnData = false;
	        // One image's failure is shown and the loop goes on with the rest.
	        try
	        {
	          CImage retrievedImage = retriever.retrieveImage(this.m_CPatient, cimage, archiveDir, returnData);
	          if (retrievedImage != null)
	            successCount++;
	        }
	        catch (Exception ex) {
	          RxLogWriter.LOG.error("XRayModule: retrieveImages: retrieveImage: imageID: " + 
	            cimage.getImageID(), ex);
	          RxLogWriter.LOG.error(ex);
	          String msg = ex.getMessage();
	          JOptionPane.showMessageDialog(this, msg, ResBase.L_LTA, 0);
	        }
	      }

	      // The patient is reloaded after the loop even when nothing was retrieved.
	      retriever.loadPatientWithImages(this.m_CPatient, true);
	    }
	    catch (Exception e) {
	      RxLogWriter.LOG.error("XRayModule, retrieveImages:", e);
	      RxLogWriter.writeAllStackTraces();
	    }
	    return successCount;
	  }
	
	@Override
	public void selectionChanged()
	{
		m_OverviewPanel.selectionChanged(); 
	}
	
	@Override
	public boolean askForImageRetrieval(CDecodedImage cdimage)
	{
		boolean selectIn2dModule = false;
		return askForImageRetrieval(cdimage, selectIn2dModule);
	}
	
	@Override
	public void imageRightClicked(Object o, int x, int y)
	{

	}
	
	/**
	 * The counters and flag are set before preparing, so progress readers see the totals from the
	 * start. Type 5 with subtype 1, and type 8, are not prepared here.
	 */
	@Override
	public void prepareImageDblClicked(Object image)
	{
		if (image instanceof CDecodedImage)
		{
			CDecodedImage cdimage = (CDecodedImage) image;
			if (cdimage.getImageType() == 5)
			{
				if (cdimage.getImageInfo().getImageSubType() == 1)
				{
					RxLogWriter.LOG.debug("XRayModule:don't open 3d images in xray module");
					return;
				}
			}
			if (cdimage.getImageType() == 8)
			{
				RxLogWriter.LOG.debug("XRayModule:don't open surface scan images in xray module");
				return;
			}
		}
		
		// single cdimage
		if (image instanceof CDecodedImage)
		{
			RxLogWriter.LOG.debug("XRayModule:prepareImageDblClicked:preparing single full size image...");
			m_PreparingImage = true;
			m_PrepareCount = 1;
			m_PrepareMax = 1;
			getFullSizedImage((CDecodedImage) image);
			m_PreparingImage = false;
		}

		// collection of cdimages
		else if (image instanceof ArrayList)
		{
			ArrayList<CDecodedImage> imageStack = (ArrayList<CDecodedImage>) image;
			RxLogWriter.LOG.debug("XRayModule:prepareImageDblClicked:preparing image stack:" + imageStack.size());
			m_PrepareMax = imageStack.size();
			m_PrepareCount = 1;
			m_PreparingImage = true;
			for (CDecodedImage cdimage : imageStack)
			{
				getFullSizedImage(cdimage);
				m_PrepareCount++;
			}
			m_PreparingImage = false;
		}
	}

	

	/**
	 * Archived images only trigger the retrieval question and nothing opens here. Retrieved images
	 * are opened later by LTARetrieveListener. When a stack holds any archived image, none of the
	 * stack opens.
	 */
	@Override
	public void imageDblClicked(Object image)
	{
		boolean isArchived = false;

		// check if the image is a 3D image
		if (image instanceof CDecodedImage)
		{
			CDecodedImage cdimage = (CDecodedImage) image;
			if (cdimage.getImageType() == 5)
			{
				if (cdimage.getImageInfo().getImageSubType() == 1)
				{
					RxLogWriter.LOG.debug("XRayModule:don't open 3d images in xray module");
					return;
				}
			}
			if (cdimage.getImageType() == 8)
			{
				RxLogWriter.LOG.debug("XRayModule:don't open surface scan images in xray module");
				return;
			}
		}
		
		// open single cdimage
		if (image instanceof CDecodedImage)
		{
			CDecodedImage cdimage = (CDecodedImage) image;
			if (cdimage.getCImage().isArchived())
			{
				boolean selectAfterRetrieve = true;
				askForImageRetrieval(cdimage,selectAfterRetrieve);
				isArchived = true;
			}
			// A single image that carries stacked images is opened as its stack.
			if(cdimage.getStackedImages() != null)
			{
				image = cdimage.getStackedImages();
			}
		}

		// open collection of cdimages
		else if (image instanceof ArrayList)
		{
			ArrayList<CDecodedImage> imageStack = (ArrayList<CDecodedImage>) image;
			for (CDecodedImage cdimage : imageStack)
			{
				if (cdimage.getCImage().isArchived())
				{
					boolean selectAfterRetrieve = true;
					askForImageRetrieval(cdimage,selectAfterRetrieve);
					isArchived = true;
				}
			}
		}

		if (isArchived)
		{
			return;
		}
		// The frame cursor is reset before the wait cursor is set on this panel.
		m_ImageFrame.resetCursor();
		setCursor(UITools.WAIT_CURSOR);

		// single cdimage
		if (image instanceof CDecodedImage)
		{
			CDecodedImage cdimage = (CDecodedImage) image;
			
			// Type 9999 opens its linked study instead of an image frame.
			if(cdimage.getImageType() == 9999)
			 {
				CStudy cs=cdimage.getThumbnailLinkedStudy();
			   viewStudy(cs);
			 }
			 else
			addImageToFrame(cdimage);
			
			// Opened images are deselected, then selectionChanged refreshes the overview.
			cdimage.setSelected(false);
		}

		// collection of cdimages
		else if (image instanceof Collection)
		{
			ArrayList<CDecodedImage> imageStack = (ArrayList<CDecodedImage>) image;
			addImageToFrame(imageStack);
			for (CDecodedImage cdimage : imageStack)
			{
				cdimage.setSelected(false);
			}
		}
		selectionChanged();
		setCursor(UITools.DEFAULT_CURSOR);
	}

	/**
	 * Defaults: not all images, with both remaining options set to true.
	 */
	@Override
	public void exportImages(AbstractList<CDecodedImage> cdimages)
	{
		exportImages(cdimages, false, true, true);
	}
	@Override
	public void exportImages(AbstractList<CDecodedImage> cdimages, boolean bExportAllImages)
	{
		exportImages(cdimages, bExportAllImages, true, true);
	}
 // LTARetrieveListener
	

	/**
	 * export the given images; archived images are skipped,
	 * the user has to retrieve them first
	 */
	public void exportImages(
			AbstractList<CDecodedImage> cdimages,
			boolean bExportAllImages, boolean showAnnotations,
			boolean showMesurements)
	{
		// A null or empty list only shows a warning and exports nothing.
		if (cdimages == null || cdimages.size() == 0)
		{
			JOptionPane.showMessageDialog(this, "Select at least one image to export", ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
			return;
		}
		// ignore archived pictures, user should retrieve them first
		LinkedList<CDecodedImage> notArchived = ArchiveTools.removeArchivedImages(cdimages);
		// still archived?
		if (notArchived == null || notArchived.size() == 0)
		{
			JOptionPane.showMessageDialog(this, "Retrieve archived images before exporting them", ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
			return;
		}
		try
		{
			// The wait cursor is reset in the finally block, so a failing export still restores
			// the default cursor.
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			
			// only images whose full sized version could be obtained are exported
			LinkedList<CDecodedImage> imagesToExport = new LinkedList<>();
			for (CDecodedImage cdimage : notArchived)
			{
				// Images for which getFullSizedImage returns false are dropped without a message,
				// so the exporter can receive fewer images than were passed in, or none.
				if (getFullSizedImage(cdimage))
				{
					imagesToExport.add(cdimage);
				}
			}

			if (bExportAllImages)
			{
				ImgExporter.exportAllImages(this, m_CUser, m_CPatient, m_App,imagesToExport);
			}
			else
			{
				ImgExporter.exportImages(this, m_CUser, m_CPatient, m_App, imagesToExport, showAnnotations, showMesurements);
			}
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.error("XRayModule: exportImages: ", e);
			RxLogWriter.LOG.catching(e);
			RxLogWriter.LOG.catching(e);
		}
		finally
		{
			setCursor(Cursor.getDefaultCursor());
		}
	}
 // exportImages
	
	/**
	 * returns a list with only the selected images
	 * @param images
	 * @return
	 */
	private LinkedList<CDecodedImage> keepOnlySelected(AbstractList<CDecodedImage> images)
	{
		// A null list gives null, and a list with nothing selected gives an empty list.
		if (images == null)
			return null;
		
		LinkedList<CDecodedImage> selected = new LinkedList<>();
		for (CDecodedImage cdimage : images)
		{
			if (cdimage.isSelected())
				selected.add(cdimage);
		}
		return selected;
	}
 // keepOnlySelected

	
	Container m_OldParent = null;
	/**
	 * Set while the adjustment panel is being built, and cleared only inside the deferred runnable
	 * of prepareImageView.
	 */
	volatile boolean m_PreparingAdjustmentDlg = false;

	private void prepareImageView()
	{
		// -1 means no particular image; any id of 0 or less falls back to the first control with a
		// loaded image.
		prepareImageView(-1);
	}
	/**
	 * sets up the image adjustment panel (once) and selects the image
	 * with the given id, or the first loaded image
	 */
	private void prepareImageView(int imageid)
	{
		// Assumes the overview's image panel is an ImageBrowserPanel; any other type throws
		// ClassCastException.
		if (((ImageBrowserPanel)m_OverviewPanel.getImagePanel()).closeOnDoubleClick())
		{
			m_ButtonShowOverview.setSelected(false);
		}
		else
		{
			m_ButtonShowOverview.setSelected(true);
		}
		// The adjustment panel is built only once; later calls only reselect the image.
		if (m_ImageAdjustmentDlg == null)
		{
			m_PreparingAdjustmentDlg = true;
			
			// m_ImageFrame is for the talkback
			m_ImageAdjustmentDlg = new ImageAdjustment(
					m_App.getMainFrame(), this, m_App, m_ImageFrame);
			
			// Create a new panel and place the adjustment controls inside
			JPanel controlpanel = new JPanel();
			
			// define the border of controlpanel
			Border emp = BorderFactory.createEmptyBorder(0, 0, 0, 0);
			Border rou = RoundedBorder.createRoundedBorder(8, 1f,
					LAFConstants.GREY4, LAFConstants.grey7, LAFConstants.grey7);

			controlpanel.setBorder(BorderFactory.createCompoundBorder(emp, rou));
			
			controlpanel.setBackground(LAFConstants.TOOLBAR_BACKGROUND_DARK);
			
			// set the layout of control panel to x axis
			controlpanel.setLayout(new BoxLayout(controlpanel, BoxLayout.X_AXIS));
			
			// the inner panel is transparent and wrapped in a scroll pane
			JPanel controlpaneli = m_ImageAdjustmentDlg.getInnerPanel();
			
			controlpaneli.setOpaque(false);
			controlpaneli.setBorder(null);

			JScrollPane scrollPane = PanelFactory.wrapInAScrollPane(
					controlpaneli,
					true);
			scrollPane.setWheelScrollingEnabled(true);
			scrollPane.getVerticalScrollBar().setUnitIncrement(16);
			scrollPane.getVerticalScrollBar().setBlockIncrement(100);
			m_ImageAdjustmentDlg.setParentScrollPanel(scrollPane);

			controlpanel.add(scrollPane);
			
			controlpanel.setAlignmentX(LEFT_ALIGNMENT);
			controlpanel.setAlignmentY(TOP_ALIGNMENT);

			scrollPane.setMinimumSize(m_ImageAdjustmentDlg.getMinimumSize());

			// add a small invisible strut as a substitute for left margin
			m_MainXPanel.add(Box.createHorizontalStrut(6));

			m_MainXPanel.add(controlpanel);
			
			// find the position of the control panel in its parent
			JPanel imageAdjustmentDlgParent = m_MainXPanel;
			// controlpanel was just appended, so the loop finds it at the last index and the
			// default 0 is not used.
			int imageAdjustmentDlgParentIndex = 0;
			for (int i=0; i<imageAdjustmentDlgParent.getComponentCount(); i++)
			{
				if (imageAdjustmentDlgParent.getComponent(i) == controlpanel)
				{
					imageAdjustmentDlgParentIndex = i;
					break;
				}
			}
			
			// tell the main image frame about it
			m_ImageFrame.setAdjustmentControl(
					m_ImageAdjustmentDlg,
					controlpanel,
					imageAdjustmentDlgParent,
					imageAdjustmentDlgParentIndex);

			Dimension controlSize = controlpaneli.getMinimumSize();

			controlpanel.setOpaque(false);
			// The width is capped at the inner panel's minimum width while the height of 9999 lets
			// BoxLayout stretch the panel vertically only.
			controlpanel.setMaximumSize(new Dimension(controlSize.width, 9999));

			// compute the image browser size
			int overviewHeight = m_OverviewPanel.getMinimumSize().height;
			
			// A stored height greater than 0 overrides the overview's minimum height.
			if (m_OverviewPanel.m_StoredHeight>0)
			{
				overviewHeight = m_OverviewPanel.m_StoredHeight;
				RxLogWriter.LOG.debug("XRayModule:onShowOverview:using stored height:" + overviewHeight);
			}
			Dimension size = this.getSize();
			RxLogWriter.LOG.debug("XRayModule:prepareImageView:module size:" + size);
			// Before the first layout the module size can be 0, so 1000x1000 is used instead. For
			// example, with a width of 1000 and a control minimum width of 250, the browser gets a
			// width of 750.
			if (size.width == 0 || size.height == 0)
			{
				size.width = 1000;
				size.height = 1000;
			}
			
			Dimension lower = new Dimension(size.width, overviewHeight);
			lower.width = (int) (lower.width - controlSize.getWidth());
			RxLogWriter.LOG.debug("ControlPanel WIDTH:" + controlSize.getWidth() + ":xray width:" + size.width + ":lower width:" + lower.width);

			sizeImageBrowser(lower);
		} // dlg == null
		else
		{
			RxLogWriter.LOG.debug("XRayModule:prepareImageView:ImageAdjustment exists already");
		}

		// pick the image control showing the requested image
		ImageControl ic = null;
		if (imageid > 0)
		{
			for (ImageControl i : m_ImageFrame.m_ImageControls)
			{
				if (i.getImageView()!=null && i.getImageView().getViewImage() != null)
				{
					if (i.getImageView().getCImage().getImageID() == imageid)
					{
						ic = i;
						break;
					}
				}
			}
		}
		
		// otherwise the first one with a loaded image
		if (ic == null)
		{
			for (ImageControl i : m_ImageFrame.m_ImageControls)
			{
				if (i.getImageView()!=null && i.getImageView().getViewImage() != null)
				{
					ic = i;
					break;
				}
			}
		}
		
		
		if (ic != null)
		{
			final ImageControl fic = ic;
			
			// Deferred to the event thread, so selection happens after the panel changes above.
			// All loaded controls are deselected first, so fic ends up as the only selected one.
			SwingUtilities.invokeLater(new Runnable()
				{
				  @Override
				  public void run()
				  {
					  m_ImageAdjustmentDlg.setImageControl(fic);
					  for (ImageControl i : m_ImageFrame.m_ImageControls)
					  {
						  if (i.getImageView()!=null && i.getImageView().getViewImage() != null)
						  {
							  i.setSelected(false);
						  }
					  }
					  fic.setSelected(true);
					  m_PreparingAdjustmentDlg = false;
					  onShowOverview(new ActionEvent(m_ButtonShowOverview, 0, null));
					  XRayModule.this.revalidate();
					  XRayModule.this.repaint();
					  m_ImageFrame.getMainPanel().revalidate();
					  m_ImageFrame.getMainPanel().repaint();
				  }});
		}
		
		// panelmain may be null; it is hidden in favour of fullscreenmain.
		if (panelmain != null)
		{
			if (panelmain.isVisible())
			{
				panelmain.setVisible(false);
			}
		}

		if (!fullscreenmain.isVisible())
		{
			fullscreenmain.setVisible(true);
			fullscreenmain.revalidate();
			Dimension size = this.getSize();
			if (((ImageBrowserPanel)m_OverviewPanel.getImagePanel()).closeOnDoubleClick())
			{
			}
		}
	}



	/**
	 * the selected images and studies are shown;
	 * archived images can be retrieved first on request
	 */
	@Override
	public void viewSelected(boolean studyView)
	{
		// nothing to view if we dont have a context
		if (!(m_ImgContext == null || !m_ImgContext.imagesLoaded())) 
		{
			// Runs only when a context exists and its images are loaded.
			prepareImageView();
		try
		{
			// collect the images of all image types, studies last
			LinkedList<CDecodedImage> allImages = new LinkedList<CDecodedImage>();
			// The order of these calls sets the order in which images are shown; type 9999 entries
			// are handled below as study thumbnails.
			allImages.addAll(m_ImgContext.getImages(1));
			allImages.addAll(m_ImgContext.getImages(2));
			allImages.addAll(m_ImgContext.getImages(4));
			allImages.addAll(m_ImgContext.getImages(7));
			allImages.addAll(m_ImgContext.getImages(5));
			allImages.addAll(m_ImgContext.getImages(9999));
			allImages.addAll(m_ImgContext.getImages(3));
			allImages = keepOnlySelected(allImages);
						
			LinkedList<CDecodedImage> archivedImages = ArchiveTools.getArchivedImages(allImages);
			
			// should we retrieve?
			boolean retrieve = false;
			// The question is asked only when some selected images are archived.
			if (archivedImages.size() > 0)
			{
				String msg = ResImg.L_RETRIEVE_IMAGES_QUERY;
				if (JOptionPane.showConfirmDialog(this, msg, ResBase.L_LTA, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
					retrieve = true;
			}
			
			// On yes, only the retrieval starts here. Images reach the frame later through the
			// listener, and only the images that were archived. On no, archived images are dropped
			// and the rest are shown now.
			if (retrieve)
			{
				int successCount = retrieveImages(archivedImages);
				// If nothing was retrieved, no listener is registered and nothing is refreshed.
				if (successCount > 0)
				{
					LinkedList<ImageInfo> imagesToSelect = new LinkedList<>();
					for (CDecodedImage cdi : archivedImages)
					{
						imagesToSelect.add(cdi.getImageInfo());
					}
					LTARetrieveListener listener = new LTARetrieveListener(imagesToSelect);
					// Registered before the refresh, so it is already in place when the reloaded
					// images are reported.
					registerImageLoadListener(listener);
					// don't uncheck already checked images in overviewpanel
					refreshImageList(false);
				}
			}
			else
			{
			allImages = ArchiveTools.removeArchivedImages(allImages);
		 	m_ImageFrame.resetCursor();
		    setCursor(UITools.WAIT_CURSOR);
			for (CDecodedImage cdimage : allImages)
			{
				// study thumbnails open their study layout
				if (cdimage.getImageType() == 9999)
				{
					viewStudy(cdimage.getThumbnailLinkedStudy());
				}
				else
					addImageToFrame(cdimage);
			}
			
			// Cleared only after all selected images have been handed to the frame.
			m_OverviewPanel.clearSelection();
			}
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
		}
		// Reached after a caught exception too, so the cursor is always reset here.
		repaint();
		setCursor(UITools.DEFAULT_CURSOR);
		}
	}
 // viewSelected

	/**
	 * show the layout of the given study
	 */
	@Override
	public void viewStudy(CStudy cstudy)
	{
		// A null study is ignored.
		if (cstudy != null)
		{
			setStudyLayout(cstudy);

			m_ButtonShowOverview.setSelected(true);
			
			onShowOverview(new ActionEvent(m_ButtonShowOverview, 0, null));
			
		}
	}
	
	@Override
	public boolean deleteStudy(CStudy cstudy)
	{
		// The permission check runs before the lock check and the confirmation; if it is refused,
		// the method returns false.
		if (!m_PermissionService.checkAnyPermissionWithAuthDlg(78))
			return false;
		
		if (cstudy.isLocked())
		{
			JOptionPane.showMessageDialog(this, ResBase.T_STUDY_IS_LOCKED, "", JOptionPane.WARNING_MESSAGE);
			return false;
		}

		int ret = JOptionPane.showConfirmDialog(this, ResImg.Q_DELETE_STUDY, RxText.L_DELETE, JOptionPane.YES_NO_OPTION);
		if(ret != JOptionPane.YES_OPTION)
			return false;
		
		try
		{
			Study study = cstudy.getStudy();
		
			// The server delete runs first. If it throws, the local context, layout and overview
			// are left unchanged.
			m_ImagingProxy.deleteStudy(study);
			m_ImgContext.removeStudy(study.getStudyID());
			
			m_ImageFrame.resetLayout(2);
			setOverviewImages(false);
			notifyImageLoadListeners();
			return true;
		}
		catch (Throwable e)
		{
			// The error is logged, shown to the user and reported as false.
			String msg = ResImg.E_DELETE_STUDY + " " + cstudy.getStudy().getStudyID() + "\n" + e;
			RxLogWriter.LOG.info(msg, true);
			JOptionPane.showMessageDialog(this, msg, RxText.L_DELETE, JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	
	/**
	 * move a single image, delegates to the stack version
	 */
	@Override
	public boolean moveImage(Component source, CDecodedImage cdimage)
	{
		// A single image is wrapped in a one-element list so the list version handles both cases.
		ArrayList<CDecodedImage> cdimageStack = new ArrayList<CDecodedImage>(1);
		cdimageStack.add(cdimage);
		boolean retValue = moveImage(source, cdimageStack);
		cdimageStack.clear();
		cdimageStack = null;
		return retValue;
	}
    
	//---------------------------------------------------------------------------
	// IImagingServices implementation ------------------------------------------
	//---------------------------------------------------------------------------

    @Override
	public boolean moveImage(Component source, ArrayList<CDecodedImage> cdimageStack)
	{
		// The permission check comes before any list expansion or dialog, so an unauthorized user
		// sees no patient selection.
		if (!m_PermissionService.checkAnyPermissionWithAuthDlg(76))
		{
			return false;
		}
        
        /*
         if thumbnail is selected to move, selected study has to be passed to the patient selection
         for that reason we'll add all related images instead of study into first list 
         */
        ArrayList<CDecodedImage> toadd = new ArrayList<CDecodedImage>();        
        LinkedList<CStudy> studiesToMove = new LinkedList<CStudy>();
                    
        for ( CDecodedImage cdi : cdimageStack )
        {
            if ( cdi.getImageType() == 9999 )
            {
                CStudy linked = cdi.getThumbnailLinkedStudy();
                studiesToMove.add( linked );
                //get its images and add to list
                for ( CTemplateImage cti : linked.getCTemplateImages() )
                {
                    for( CStudyImage csi : cti.getCStudyImages() )
                    {
                        CDecodedImage instudy = csi.getCDecodedImage();
                        if ( instudy != null )
                        {
                            // Only the caller's original list is searched here, not toadd.
                            boolean found = false;
                            //iterate over main stack to look if it is there
                            //if its not, add it to toadd list
                            for ( CDecodedImage cdi2 : cdimageStack )
                            {
                                if ( cdi2.getImageID() == instudy.getImageID() )
                                {
                                    found = true;
                                    break;
                                }
                            }
                            if ( !found )
                            {
                                toadd.add(instudy);
                            }
                        }
                    }
                }
            }
        }
         //add all images related to studies to main list
        cdimageStack.addAll( toadd );
        
        //Do the check later since locking of both image is required
        if (!checkImageLock(cdimageStack)) {
            return false;
        }
        
        
		PatientSelectionDlg patientSelectionDlg =
				new PatientSelectionDlg(m_MainFrame, m_App.getResourceProxy(), false);
		patientSelectionDlg.setVisible(true);
		
		if (patientSelectionDlg.getReturnValue() == JOptionPane.OK_OPTION)
		{
			CPatient cpatient = patientSelectionDlg.getSelectedPatient();
			
			// Choosing the current patient again is refused with a warning, before anything is
			// written.
			if (cpatient.getPersonID() == m_CPatient.getPersonID())
			{
				JOptionPane.showMessageDialog(this, ResImg.E_MOVE_IMAGE, ResImg.L_MOVE_IMAGE,
						JOptionPane.WARNING_MESSAGE);
				return false;
			}
			
            for (int i = 0; i < cdimageStack.size(); i++)
            {
                CDecodedImage cdimage = cdimageStack.get(i);
                
                //since after adding study images there can be studies (thumbnails) we will not copy
                //we will move linked study of thumbnails too
                if ( cdimage.getImageType() != 9999 )
                {
                   // Attribute updates have their own catch, so a failure here is only logged and
                   // the image is still moved to the new patient.
                   try
                    {
                        // Images of type 5 keep their attributes 4 and 16 unchanged. Only
                        // attribute 102 is touched for them.
                        if (cdimage.getImageType() != 5)
                        {
                            ImageAttrib aStudyInstanceUID = cdimage.getCImage().getAttrib(CImage.AT_STUDY_INSTANCE_UID);

                            if (aStudyInstanceUID != null)
                            {
                                ImageAttrib aNewStudyInstanceUID = new ImageAttrib(aStudyInstanceUID);
                                aNewStudyInstanceUID.setStatus(3);
                                aNewStudyInstanceUID.setUpdatedBy(m_CUser.getPersonID());
                                aNewStudyInstanceUID.setUpdatedDate(0);
                                aNewStudyInstanceUID.setUpdatedTime(0);

                                m_ImagingProxy.updateImageAttrib(aStudyInstanceUID, aNewStudyInstanceUID);
                            }

                            ImageAttrib aSeriesInstanceUID = cdimage.getCImage().getAttrib(CImage.AT_SERIES_INSTANCE_UID);

                            if (aSeriesInstanceUID != null)
                            {
                                ImageAttrib aNewSeriesInstanceUID = new ImageAttrib(aSeriesInstanceUID);
                                aNewSeriesInstanceUID.setStatus(3);
                                aNewSeriesInstanceUID.setUpdatedBy(m_CUser.getPersonID());
                                aNewSeriesInstanceUID.setUpdatedDate(0);
                                aNewSeriesInstanceUID.setUpdatedTime(0);

                                m_ImagingProxy.updateImageAttrib(aSeriesInstanceUID, aNewSeriesInstanceUID);
                            }
                        }
                        
                        ImageAttrib attr = cdimage.getCImage().getAttrib(CImage.AT_DICOM_STORAGE);
                        // The write is skipped when the value is already 1, which avoids a
                        // redundant server update.
                        if(attr!=null && attr.getIntValue() != 1)
                        {
                            ImageAttrib aNewattr = new ImageAttrib(attr);
                            aNewattr.setIntValue(1);
                            aNewattr.setUpdatedBy(m_CUser.getPersonID());
                            aNewattr.setUpdatedDate(0);
                            aNewattr.setUpdatedTime(0);
                            m_ImagingProxy.updateImageAttrib(attr, aNewattr);
                        }
                    }
                    catch(Throwable ex)
                    {
                        String msg = "XRayModule:moveImage() - Error occured while cleaning up study and series instance UIDs";
                        RxLogWriter.LOG.error(msg, true);
                    }
                    
                    ImageInfo imageInfo = new ImageInfo(cdimage.getImageInfo());
                    imageInfo.setPatientID(cpatient.getPersonID());
                    imageInfo.setUpdatedBy(m_CUser.getPersonID());
                    imageInfo.setUpdatedDate(0);
                    imageInfo.setUpdatedTime(0);
                    
                    CImage cimage = new CImage(imageInfo, null);
                    // The method returns at the first failing image. Images handled before it stay
                    // with the new patient, and studies are not moved.
                    try
                    {                    
                        m_ImagingProxy.updateImage(cimage);

                        //detach the image from its studies unless one of them is moved too
                        boolean alsoMovingStudy = false;
                        // An image keeps its study links only if at least one of those studies is
                        // in studiesToMove. With no studies being moved, or with no study links on
                        // the image, the image is always detached.
                        if (!studiesToMove.isEmpty() && cdimage.getCStudyImages() != null )
                        {
                            for ( CStudyImage csi : cdimage.getCStudyImages() )
                            {
                                int studyId = csi.getStudyImage().getStudyID();
                                for ( CStudy study : studiesToMove )
                                {
                                    if ( study.getStudyID() == studyId )
                                    {
                                        alsoMovingStudy = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if ( !alsoMovingStudy )
                        {
                            // This passes the new ImageInfo, which already carries the target
                            // patient, not the one held by cdimage.
                            m_ImagingProxy.detachImageFromStudies(cimage.getImageInfo());
                        }
                    }
                    catch(Throwable e)
                    {
                        String msg = ResImg.E_UPDATE_IMAGE + " "  +
                                cdimage.getImageID() + "\n" + e;

                        RxLogWriter.LOG.error(msg, true);
                        JOptionPane.showMessageDialog(this, msg,
                                                      ResImg.L_MOVE_IMAGE, 
                                                      JOptionPane.ERROR_MESSAGE);
                        
                        return false;
                    }
                }                         

                // The return value is ignored. The context is reloaded from the server at the end
                // anyway.
                if (m_ImgContext.removeImage(cdimage.getImageID()))
                {	    
                }
            }
            
            //now if a study (thumbnail) is moving too, move it and images of if not previously moved
            for ( CStudy study : studiesToMove )
            {
                Study newStudy = new Study(study.getStudy());
                newStudy.setPatientID(cpatient.getPersonID());
                newStudy.setUpdatedBy(m_CUser.getPersonID());
                newStudy.setUpdatedDate(0);
                newStudy.setUpdatedTime(0);
                
                try
                {
                    m_ImagingProxy.updateStudy(study.getStudy(), newStudy);
                }
                catch(Throwable e)
                {
                    String msg = ResImg.E_UPDATE_IMAGE + " "  +
                        study.getStudyID() + "\n" + e;
        
                    RxLogWriter.LOG.info(msg, true);                
                    JOptionPane.showMessageDialog(this, msg,
                                  ResImg.L_MOVE_IMAGE, 
                                  JOptionPane.ERROR_MESSAGE);
                
                    return false;
                }
                m_ImgContext.removeStudy( study.getStudyID() );        
            }
            
            //show result
            int moved = cdimageStack.size();
            String msg = moved   + " " + ResImg.L_IMAGE_MOVED_TO + " " 
            		+ cpatient.getName(RxSettings.getGN(RxSettings.KEY_GN_PERSON_NAME_DISPLAY_ORDER, 0));
			JOptionPane.showMessageDialog(this, msg,
					ResImg.L_MOVE_IMAGE, JOptionPane.PLAIN_MESSAGE);
            
            // reload images and studies from the database
            m_ImgContext.loadStudies(m_ImagingProxy);
            m_ImgContext.addImagesToStudies();
            setOverviewImages(false);
            notifyImageLoadListeners();
            
            return true;
		}
		
		return false;
	}

    @Override
    public ImgContext getImageContext() {
        // The context is created lazily. With no current patient the method returns null and
        // leaves the field null, so a later call tries again.
        if (m_ImgContext == null)
        {                       
                CPatient cp = m_App.getCurrentPatient();
                
                if (cp == null) {
                    return null;
                }
                
                ImgLoader  imgLoader = new ImgLoader(cp);

                // A load failure is only logged, and the partly loaded loader is still cached.
                // Later calls then return it without retrying.
                try
                {
                    imgLoader.loadImages(m_ImagingProxy, null, false);
                }
                catch(Throwable ex)
                {
                    RxLogWriter.LOG.error(ex);
                }
               
                m_ImgContext = imgLoader;               
        }
         
        return m_ImgContext;
    }
    
    @Override
    public IRxApplication getApp() { return m_App; }
    
    @Override
    public boolean deleteImage(Component source, CDecodedImage cdimage)
    {
    	ArrayList<CDecodedImage> cdimageStack = new ArrayList<CDecodedImage>(1);
    	cdimageStack.add(cdimage);
        
    	return deleteImage(source, cdimageStack);            
    }

    public boolean deleteImage(Component source, ArrayList<CDecodedImage> imageList)
    {
    	return deleteImage(source, imageList, true);
    }
    
    public boolean deleteImage(Component source, ArrayList<CDecodedImage> imageList, boolean askConfirmation)
    {

        if (!m_PermissionService.authorizedForDelete()) {
            return false;
        }

        if (askConfirmation)
        {
            int ret = JOptionPane.showConfirmDialog(source, ResImg.Q_DELETE_IMAGE, 
                                                    RxText.L_DELETE, JOptionPane.YES_NO_OPTION);

            // Swing defines YES_OPTION and OK_OPTION as the same value, so Yes proceeds.
            if (ret != JOptionPane.OK_OPTION)
            {
                    return false;
            }
        }

        // Each image is deleted and the overview refreshed one at a time. The first failure
        // returns false, and images deleted before it stay deleted.
        for(CDecodedImage cdimage:imageList)
        {
            try
            {
                
                CImage cimage = cdimage.getCImage();
                cimage.resetShapes();//remove shapes                
                m_ImagingProxy.deleteImage(cdimage.getCImage());
                // This status is set only locally, after the server call has succeeded.
                cdimage.getCImage().getImageInfo().setStatus(3);
                
                // Studies are reloaded only when the image was actually in the context.
                if (m_ImgContext.removeImage(cdimage.getImageID()))
                {
                    //update studies and their images
                    m_ImgContext.loadStudies(m_ImagingProxy);
                    m_ImgContext.addImagesToStudies();
                }
                setOverviewImages(false);
                notifyImageLoadListeners();                

            }
            catch(Throwable e)
            {
                String msg = ResImg.E_DELETE_IMAGE + " "  +
                        cdimage.getImageID() + "\n" + e;

                RxLogWriter.LOG.info(msg, true);
                JOptionPane.showMessageDialog(this, msg, RxText.L_DELETE, JOptionPane.ERROR_MESSAGE);
                
                return false;
            }
        }
      

        return true;
                
    }
	
	@Override
	public boolean inactivateImage(Component source, CDecodedImage cdimage)
	{
            ArrayList<CDecodedImage> cdimageStack = new ArrayList<CDecodedImage>(1);
            cdimageStack.add(cdimage);
            // The temporary list holds exactly one element.
            boolean retValue = inactivateImage(source, cdimageStack);
            cdimageStack.clear();
            cdimageStack = null;
            return retValue;
	}
	
	@Override
	public boolean inactivateImage(Component source, ArrayList<CDecodedImage> cdimage)
	{
            return inactivateImage(source, cdimage, false);
	}
	
        @Override
        public boolean inactivateImage(Component source, ArrayList<CDecodedImage> cdimageStack, boolean attachment)
        {
            return inactivateImage(source, cdimageStack, attachment, true);
        }

	/**
	 * Shows a warning if any of the given images or studies is locked.
	 * @param cdimageStack images to check
	 * @return false if a locked image or study was found
	 */
        private boolean checkImageLock(ArrayList<CDecodedImage> cdimageStack) {
            // The scan stops at the first locked entry, so the message type depends on that entry
            // alone. An empty list returns true.
            boolean isLocked = false;
            boolean isStudy = false;
            for (CDecodedImage cdimage : cdimageStack) {
                if (cdimage.isLocked()) {
                    isLocked = true;
                    if (cdimage.getImageType() == 9999) {
                        isStudy = true;
                    }
                    break;
                }
            }
            if (isLocked) {
                JOptionPane.showMessageDialog(this,
                        isStudy ? ResBase.T_STUDY_IS_LOCKED : ResBase.T_IMAGE_IS_LOCKED,
                        "", 
                        JOptionPane.WARNING_MESSAGE);
                return false;
            }
            return true;
        }
	public boolean inactivateImage(Component source, ArrayList<CDecodedImage> cdimageStack, boolean attachment,
                boolean askConfirmation)
	{
            
            // Locked images stop the call before the permission dialog or confirmation is shown.
            if (!checkImageLock(cdimageStack)) {
                return false;
            }

            if(!m_PermissionService.checkAnyPermissionWithAuthDlg(77, 75))
            {
                return false;
            }
            
            if (askConfirmation)
            {
                int ret = 0;

                if (cdimageStack.size() > 1)
                {
                    ret = JOptionPane.showConfirmDialog(source, 
                                    ResImg.Q_INACTIVATE_IMAGES1, 
                                    RxText.L_INACTIVATE + " " + cdimageStack.size() + 
                                            " " + ResImg.Q_INACTIVATE_IMAGES2, 
                                                                            JOptionPane.YES_NO_OPTION);
                    
                }
                else
                {
                    ret = JOptionPane.showConfirmDialog(source, ResImg.Q_INACTIVATE_IMAGE,
                                                             RxText.L_INACTIVATE, JOptionPane.YES_NO_OPTION);
                }
                    
                // Swing defines YES_OPTION and OK_OPTION as the same value, so a Yes answer passes
                // this test.
                if (ret != JOptionPane.OK_OPTION)
                {
                    return false;
                }
            }

            boolean retValue = true;        
                       
            // A failure is reported and the loop goes on. The method then returns false if any
            // image failed, while the others stay inactivated.
            for(CDecodedImage cdimage:cdimageStack)
            {
               try
               {
                    // imageInfo is the object held by the image, so the copy must be taken before
                    // the setters change it. The copy is what the server receives as the old
                    // value.
                    ImageInfo imageInfo = cdimage.getCImage().getImageInfo();               
                    ImageInfo oldImageInfo = new ImageInfo( imageInfo );
                    imageInfo.setStatus(5);
                    imageInfo.setUpdatedBy(m_CUser.getPersonID());
                    imageInfo.setUpdatedDate(0);
                    imageInfo.setUpdatedTime(0);
            
                    // The server's returned info replaces the local one, so cdimage reflects what
                    // was stored.
                    imageInfo = m_ImagingProxy.updateImageInfo(oldImageInfo, imageInfo);
                    cdimage.getCImage().setImageInfo(imageInfo);
                                   
                    m_ImgContext.removeImage(cdimage.getImageID());
               }
               catch(Throwable e)
               {
                   String msg = ResImg.E_DELETE_IMAGE + " "  +
                           cdimage.getImageID() + "\n" + e;                   

                   RxLogWriter.LOG.info(msg, true);
                   JOptionPane.showMessageDialog(this, msg, RxText.L_DELETE, JOptionPane.ERROR_MESSAGE);                   
                   retValue = false;
               }             
            }
            
            // The reload and overview refresh always run, even after failures, so the view matches
            // whatever was stored.
            m_ImgContext.loadStudies(m_ImagingProxy);
            m_ImgContext.addImagesToStudies();
            setOverviewImages(false);
            notifyImageLoadListeners();

            return retValue;
	}

	@Override
	public boolean getSelectedAsFullSized()
	{
		return false;
	}

	//---------------------------------------------------------------------------
	// IImgOverviewListener implementation --------------------------------------
	//---------------------------------------------------------------------------


	@Override
	public void setOverviewImages(boolean resetImageFrame)
	{
		RxLogWriter.LOG.debug("setOverviewImages resetImageFrame: " + resetImageFrame);
		
		if (resetImageFrame)
		{
			m_IntraNavigatorState.initState(); 
		}
		
		if (resetImageFrame)
		{
			// Layout reset failures are logged at debug level only and do not stop the refresh.
			try
			{				
				m_ImageFrame.resetLayout(1);
			}
			catch (Exception e)
			{
				RxLogWriter.LOG.debug(e);
			}
		}
		
		// The overview is cleared when there is no context or its images are not loaded yet.
		if (m_ImgContext != null && m_OverviewPanel != null && m_ImgContext.imagesLoaded())
		{
			m_ImgContext.resetThumbnails(false);
			
			boolean setDefaultState = resetImageFrame;
			// Without a reset, the current navigator state is saved before the panels get new
			// images, so the user's position survives the refresh.
			if (!setDefaultState)
			{
				m_OverviewPanel.saveNavigatorState();
			}
			
			for (ImgOverviewPanel2 op : m_OverviewPanels)
			{
				op.setImages(m_ImgContext, setDefaultState);
				op.setAttachments(m_ImgContext.getImages(9));
			}
			
			// The controller is set only by createRadiologyModule, so it is null when the feature
			// is unlicensed.
			if (m_RadiologyController != null)
			{
				m_RadiologyController.updateThumbnails(m_ImgContext);
			}
		}
		else if (m_OverviewPanel != null)
		{
			m_OverviewPanel.clearImages();
		}
		
		repaint();
	}

	/**
	 * Creates a radiology module and returns reference to it
	 * Depending on the implementation this can be created in a here or from a subclass
	 * @return May be null 
	 */
    protected RadiologyModule createRadiologyModule()
    {
    	RadiologyModule module = null;
        // Without the license this returns null and leaves m_RadiologyController unchanged.
        if (m_App.isFeatureLicensed(125))
        {
            RadiologyModule.createModule(m_App, this, m_ImageFrame, this);
            module = RadiologyModule.getInstance();
            m_RadiologyController = module.getRadiologyController();
        }
        return module;
    }
    
    protected void createToolBar()
    {
        // Buttons are created before the panels below receive the button lists.
        createButtons();
        
        m_ToolBarPanel = new JPanel();
        m_ToolBarPanel.setBackground(LAFConstants.grey7);
        
        m_ToolBarPanel.setLayout(new BoxLayout(m_ToolBarPanel, BoxLayout.X_AXIS));
        
        m_ToolBarPanel.setAlignmentX(0.0f);
        m_ToolBarPanel.setAlignmentY(0.0f);
        
        RomexisToolBar.registerMainToolBar(m_ToolBarPanel, 
                                            RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_HORIZONTAL,
                                            ResBase.L_TOOLBAR_2DIMAGING_HORIZONTAL );
        
        // In viewer mode the import and capture groups are left out entirely.
        if(!RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER))
        {
            m_ToolBarPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_IMPORT, m_ImportButtons, 0,
                    RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_HORIZONTAL,
                    RomexisToolBar.TOOLBAR_SUB_2DIMAGING_HORIZONTAL_S1, true, false));
            
            // Capturing modules
            boolean isViso = RxProperties.getBoolProperty(RxProperties.KEY_B_VISO_CAPTURE);
            // The capture group appears only when the static wrapper has been set or the capture
            // property is on.
            if (m_DidapiWrapper != null || isViso)
            {
                JPanel tbg0 = RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G0, m_CaptureButtons, 0,
                        RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_HORIZONTAL,
                        RomexisToolBar.TOOLBAR_SUB_2DIMAGING_HORIZONTAL_S2, true, false);
                m_ToolBarPanel.add(LayoutTools.createHorizontalSpacer(48));
                m_ToolBarPanel.add(tbg0);
            }
            m_ToolBarPanel.add(LayoutTools.createHorizontalSpacer(48));
        }
        
        final JPanel tbg1 = RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G1, m_InputButtons, 0, 
                                                                RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_HORIZONTAL,
                                                                RomexisToolBar.TOOLBAR_SUB_2DIMAGING_HORIZONTAL_S3, true, false );
        tbg1.setOpaque(false);
        m_ToolBarPanel.add(tbg1);
        // Glue on both sides of the view group lets it take the spare width. Input stays to the
        // left, and output and export stay to the right.
        m_ToolBarPanel.add(Box.createHorizontalGlue());
        m_ToolBarPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G2, m_ViewButtons, 0,
                RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_HORIZONTAL,
                RomexisToolBar.TOOLBAR_SUB_2DIMAGING_HORIZONTAL_S4, true, false));
        m_ToolBarPanel.add(Box.createHorizontalGlue());
        m_ToolBarPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G3, m_OutputButtons, 0,
                RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_HORIZONTAL,
                RomexisToolBar.TOOLBAR_SUB_2DIMAGING_HORIZONTAL_S5, true, false));
        
        m_ToolBarPanel.add(LayoutTools.createHorizontalSpacer(48));
        
        m_ToolBarPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_EXPORT, m_ExportButtons, 0,
                RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_HORIZONTAL,
                RomexisToolBar.TOOLBAR_SUB_2DIMAGING_HORIZONTAL_S6, true, false));
        m_ToolBarPanel.setAlignmentX(0.0f);
        m_ToolBarPanel.setBorder(BorderFactory.createEmptyBorder(1, 0, 0, 0));
    }

    /**
     * Requires m_App and m_BaseProxy to be set first, because license and server-setting checks
     * run on every path. The lists are only ever appended to, so a second call adds every button
     * again.
     */
    protected void createButtons () {
        Action action = null;
        AbstractButton button = null;

        // Viso capture alone is enough for the pan button. The other X-ray capture buttons still
        // need the wrapper.
        boolean isViso = RxProperties.getBoolProperty(RxProperties.KEY_B_VISO_CAPTURE);
        if (m_DidapiWrapper != null || isViso) {
        
            // PAN
            action = new AbstractAction(){
                public void actionPerformed(ActionEvent e) {
                    onCapturePan();
                }
            };
            // Pan is always the first button when it exists, so it gets the first-button flag.
            boolean isFirst = true;
            button = createButton(action, ResImg.loadIcon("icon_xpan.png"),
                    ResImg.loadIcon("icon_xpan_s.png"), ResImg.loadIcon("icon_xpan_h.png"), ResImg.L_PANORAMIC_EXP,
                    false, isFirst, ResImg.L_TB_H_PAN_EXP, "ResImg.L_TB_H_PAN_EXP");
            m_Buttons.add(button);
            m_CaptureButtons.add(button);
        }

        if (m_DidapiWrapper != null) {
            // CEPH
            action = new AbstractAction(){
                public void actionPerformed(ActionEvent e) {
                    onCaptureCeph();
                }
            };
            button = createButton(action, ResImg.loadIcon("icon_xceph.png"),
                    ResImg.loadIcon("icon_xceph_s.png"), ResImg.loadIcon("icon_xceph_h.png"), ResImg.L_CEPHALOMETRIC_EXP,
                    false, false, ResImg.L_TB_H_CEPH_EXP, "ResImg.L_TB_H_CEPH_EXP");
            m_Buttons.add(button);
            m_CaptureButtons.add(button);

            // INTRA STUDY
            if(m_App.isFeatureLicensed(20)) {
                action = new AbstractAction(){
                    public void actionPerformed(ActionEvent e) {
                        onCaptureIntra(true, false, null);
                    }
                };
                button = createButton(action, ResImg.loadIcon("icon_xintra_study.png"),
                        ResImg.loadIcon("icon_xintra_study_s.png"), ResImg.loadIcon("icon_xintra_study_h.png"),
                        ResImg.L_INTRA_STUDY_EXP, false, false, ResImg.L_TB_H_INTRA_STUDY,
                        "ResImg.L_TB_H_INTRA_STUDY");
                m_Buttons.add(button);
                m_CaptureButtons.add(button);
            }

            // INTRA
            action = new AbstractAction(){
                public void actionPerformed(ActionEvent e) {
                    onCaptureIntra(false, false, null);
                }
            };
            button = createButton(action, ResImg.loadIcon("icon_xintra.png"),
                    ResImg.loadIcon("icon_xintra_s.png"), ResImg.loadIcon("icon_xintra_h.png"), ResImg.L_INTRA_EXP,
                    false, false, ResImg.L_TB_H_INTRA_EXP, "ResImg.L_TB_H_INTRA_EXP");
            m_Buttons.add(button);
            m_CaptureButtons.add(button);

            // INTRA PSP
            action = new AbstractAction(){
                public void actionPerformed(ActionEvent e) {
                    // The event source is cast to Component. When the action is fired by its
                    // button, the source is that button. Firing it from a source that is not a
                    // Component throws ClassCastException.
                    onExposePsp((Component)e.getSource());
                }
            };
            button = createButton(action, ResImg.loadIcon("icon_xintra_psp.png"),
                    ResImg.loadIcon("icon_xintra_psp_s.png"), ResImg.loadIcon("icon_xintra_psp_h.png"),
                    ResImg.L_INTRA_PSP_EXP, false, false, ResImg.L_TB_H_INTRA_PSP, "ResImg.L_TB_H_INTRA_PSP");
            m_Buttons.add(button);

        }

        // CAM
        boolean isFirst = (m_DidapiWrapper == null && !isViso);
        action = new AbstractAction(){
            public void actionPerformed(ActionEvent e) {
                onCaptureCam();
            }
        };
        button = createButton(action, ResImg.loadIcon("icon_cam.png"),
                ResImg.loadIcon("icon_cam_s.png"), ResImg.loadIcon("icon_cam_h.png"), ResImg.L_CAPTURE_CAM,
                false, isFirst, ResImg.L_TB_H_INTRA_CAM,
                "ResImg.L_TB_H_INTRA_CAM");
        m_Buttons.add(button);
        m_InputButtons.add(button);

        // solanna
        boolean bEnabled = ServerSettingConstants.isServerSettingEnabled(m_BaseProxy, "SOLANNA_CONTROLSERVER_ENABLED");
        if (bEnabled) {
            action = new AbstractAction(){
                public void actionPerformed(ActionEvent e) {
                    onSolannaVision();
                }
            };
            button = createButton(action, ResImg.loadIcon("i_solanna.png"),
                    ResImg.loadIcon("i_solanna_s.png"), ResImg.loadIcon("i_solanna.png"), ResImg.L_CAPTURE_SOLANNA,
                    false, isFirst, ResImg.L_TB_H_SOLANNA_VISION, "ResImg.L_TB_H_SOLANNA_VISION");
            m_Buttons.add(button);
            m_InputButtons.add(button);
        }


        // ProScanner
        if (CLocalSettings.getIntVal(308) ==1) {
            createProScannerButtons();
        }
        // ProScanner2.x
        if (CLocalSettings.getIntVal(3108) == 1) {
            createProScanner2Buttons();
        }
        // Twain
        createTwainButtons();

        // import
        action = new AbstractAction(){
            public void actionPerformed(ActionEvent e) {
                onImportImage();
            }
        };
        button = createButton(action, ResImg.loadIcon("icon_import.png"), ResImg.loadIcon("icon_import_s.png"),
                ResImg.loadIcon("icon_import_h.png"), ResImg.TIP_IMPORT, false, false,
                ResImg.L_TB_H_IMPORT_IMAGE,
                "ResImg.L_TB_H_IMPORT_IMAGE");
        m_Buttons.add(button);
        m_ImportButtons.add(button);

        // import dicom
        action = new AbstractAction(){
            public void actionPerformed(ActionEvent e) {
                onImportDicomImage();
            }
        };
        button = createButton(action, ResImg.loadIcon("icon_import_dicom.png"),
                ResImg.loadIcon("icon_import_dicom_s.png"), ResImg.loadIcon("icon_import_dicom_h.png"),
                ResImg.TIP_IMPORT_DICOM, false, false, ResImg.L_TB_H_DICOM_IMPORT,
                "ResImg.L_TB_H_DICOM_IMPORT");
        m_Buttons.add(button);

        // import dicomdir
        action = new AbstractAction(){
            public void actionPerformed(ActionEvent e) {
                onImportDicomDirImages();
            }
        };
        button = createButton(action, ResImg.loadIcon("icon_import_dicomdir.png"),
                ResImg.loadIcon("icon_import_dicomdir_s.png"), ResImg.loadIcon("icon_import_dicomdir_h.png"),
                ResImg.TIP_IMPORT_DICOMDIR, false, false, ResImg.L_TB_H_DICOMDIR_IMPORT,
                "ResImg.L_TB_H_DICOMDIR_IMPORT");
        m_Buttons.add(button);

        // show overview
        action = new AbstractAction(){
            public void actionPerformed(ActionEvent e) {
                onShowOverview(e);
            }
        };
        // Kept in a field, unlike most buttons, so this module can reach the overview toggle after
        // creation.
        m_ButtonShowOverview = createButton(action, ResImg.loadIcon("icon_navigator.png"),
                ResImg.loadIcon("icon_navigator_s.png"), ResImg.loadIcon("icon_navigator_h.png"), ResImg.TIP_IMAGE_BROWSER,
                true, false, ResImg.L_TB_H_IMAGE_BROWSER,
                "ResImg.L_TB_H_IMAGE_BROWSER");
        // The overview button starts selected.
        m_ButtonShowOverview.setSelected(true);
        m_Buttons.add(m_ButtonShowOverview);
        m_ViewButtons.add(m_ButtonShowOverview);

        // new study
        if(m_App.isFeatureLicensed(20)) {
            action = new AbstractAction(){
                public void actionPerformed(ActionEvent e) {
                    onNewStudy();
                }
            };
            button = createButton(action, ResImg.loadIcon("icon_new_study.png"),
                    ResImg.loadIcon("icon_new_study_s.png"), ResImg.loadIcon("icon_new_study_h.png"), ResImg.TIP_NEW_STUDY,
                    false, true, ResImg.L_TB_H_NEW_STUDY,
                    "ResImg.L_TB_H_NEW_STUDY");
            m_Buttons.add(button);
            m_ViewButtons.add(button);
        }

        // partition image
        if (m_App.isFeatureLicensed(20)) {
            action = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    onPartitionImage();
                }
            };
            button = createButton(action, ResImg.loadIcon("icon_new_study_partition.png"),
                    ResImg.loadIcon("icon_new_study_partition_s.png"), null, ResImg.TIP_PARTITION_IMAGE,
                    false, true, ResImg.L_PARTITION_IMAGE,
                    "ResImg.L_PARTITION_IMAGE");
            m_Buttons.add(button);
            m_ViewButtons.add(button);
        }

        // select layout
        action = new AbstractAction(){
            public void actionPerformed(ActionEvent e) {
                onSelectLayout();
            }
        };
        button = createButton(action, ResImg.loadIcon("i_page_layout.png"),
                ResImg.loadIcon("i_page_layout_s.png"), null, ResImg.TIP_SET_LAYOUT,
                false, false, ResImg.L_TB_H_SET_LAYOUT,
                "ResImg.L_TB_H_SET_LAYOUT");
        m_Buttons.add(button);
        m_ViewButtons.add(button);

        // close all
        action = new AbstractAction(){
            public void actionPerformed(ActionEvent e) {
                onCloseAll();
            }
        };
        button = createButton(action, ResImg.loadIcon("icon_close_all.png"),
                ResImg.loadIcon("icon_close_all_s.png"), ResImg.loadIcon("icon_close_all_h.png"), ResImg.TIP_CLOSE_ALL,
                false, false, ResImg.L_TB_H_CLOSE_ALL,
                "ResImg.L_TB_H_CLOSE_ALL");
        m_Buttons.add(button);
        m_ViewButtons.add(button);

        // export
        action = new AbstractAction(){
            public void actionPerformed(ActionEvent e) {
                onExportImage();
            }
        };
        m_ButtonExport = createButton(action, ResImg.loadIcon("i_export_32.png"),
                ResImg.loadIcon("i_export_32_s.png"), ResImg.loadIcon("icon_export_h.png"), ResImg.TIP_EXPORT,
                false, true, ResImg.L_TB_H_EXPORT_IMAGE,
                "ResImg.L_TB_H_EXPORT_IMAGE");
        m_Buttons.add(m_ButtonExport);
        m_ExportButtons.add(m_ButtonExport);

        // export dicomdir
        action = new AbstractAction(){
            public void actionPerformed(ActionEvent e) {
                onExportDicomDir();
            }
        };
        button = createButton(action, ResImg.loadIcon("icon_export_dicomdir.png"),
                ResImg.loadIcon("icon_export_dicomdir_s.png"), ResImg.loadIcon("icon_export_dicomdir_h.png"),
                ResImg.TIP_EXPORT_DICOMDIR, false, false, ResImg.L_TB_H_DICOMDIR_EXPORT,
                "ResImg.L_TB_H_DICOMDIR_EXPORT");
        m_Buttons.add(button);

        // edit and print
        action = new AbstractAction(){
            public void actionPerformed(ActionEvent e) {
                onPrintEditor(false);
            }
        };
        m_ButtonPrintEditor = createButton(action, ResImg.loadIcon("icon_print.png"),
                ResImg.loadIcon("icon_print_s.png"), null, ResImg.TIP_PRINT_EDITOR, false, false,
                ResImg.L_TB_H_PRINT_EDITOR,
                "ResImg.L_TB_H_PRINT_EDITOR");
        m_Buttons.add(m_ButtonPrintEditor);
        m_OutputButtons.add(m_ButtonPrintEditor);

        // dicom print editor
        action = new AbstractAction(){
            public void actionPerformed(ActionEvent e) {
                onPrintEditor(true);
            }
        };
        // This button and the DICOM storage button are always created and stored in their fields,
        // even when neither license allows them on the toolbar. The fields are therefore non-null
        // after this method, whether or not the buttons are visible.
        m_ButtonDicomPrintEditor = createButton(action, ResImg.loadIcon("icon_dicom_print.png"),
                ResImg.loadIcon("icon_dicom_print_s.png"), null, ResImg.TIP_DICOM_PRINT_EDITOR, false,
                false, ResImg.L_TB_H_DICOM_PRINT, "ResImg.L_TB_H_DICOM_PRINT");

        boolean dicomprintEnabled = m_App.isFeatureLicensed(107);
        boolean dicomfullEnabled = m_App.isFeatureLicensed(108);

        // Either feature 107 or 108 shows DICOM print. Only 108 also shows DICOM storage below, so
        // 108 alone enables both.
        if(dicomprintEnabled || dicomfullEnabled) {
            m_Buttons.add(m_ButtonDicomPrintEditor);
            m_OutputButtons.add(m_ButtonDicomPrintEditor);
        }
        // dicom storage
        action = new AbstractAction(){
            public void actionPerformed(ActionEvent e) {
                onDicomStorage();
            }
        };
        m_ButtonDicomStorage = createButton(action, ResImg.loadIcon("icon_dicom_storage.png"),
                ResImg.loadIcon("icon_dicom_storage_s.png"), ResImg.loadIcon("icon_dicom_storage_h.png"),
                ResImg.TIP_DICOM_STORAGE, false, false, ResImg.L_TB_H_DICOM_STORAGE,
                "ResImg.L_TB_H_DICOM_STORAGE");

        if(dicomfullEnabled) {
            m_Buttons.add(m_ButtonDicomStorage);
            m_OutputButtons.add(m_ButtonDicomStorage);
        }

        // export dicom
        action = new AbstractAction(){
            public void actionPerformed(ActionEvent e) {
                onExportDicomImage();
            }
        };
        m_ButtonExport = createButton(action, ResImg.loadIcon("icon_export_dicom.png"),
                ResImg.loadIcon("icon_export_dicom_s.png"),
                ResImg.loadIcon("icon_export_dicom_h.png"), ResImg.TIP_EXPORT_DICOM,
                false, true, ResImg.L_TB_H_DICOM_EXPORT,
                "ResImg.L_TB_H_DICOM_EXPORT");
        m_Buttons.add(m_ButtonExport);
        m_OutputButtons.add(m_ButtonExport);

        // CEPH MODULE
        if (m_App.isFeatureLicensed(129)) {
            action = new AbstractAction(){
                public void actionPerformed(ActionEvent e) {
                    onLaunchCephModule();
                }
            };
            button = createButton(action, ResImg.loadIcon("i_ceph_module.png"),
                    ResImg.loadIcon("i_ceph_module_s.png"), ResImg.loadIcon("i_ceph_module_h.png"), ResImg.TIP_CEPH_MODULE,
                    false, false, ResImg.L_CEPH_MODULE,
                    "ResImg.L_CEPH_MODULE");
            m_Buttons.add(button);
            m_OutputButtons.add(button);
        }

        // cephx module
        action = new AbstractAction(){
            public void actionPerformed(ActionEvent e){
                onAutoTraceDialogLaunched();
            }
        };
        button = createButton(action, ResImg.loadIcon("i_autocephx_32.png"),
                ResImg.loadIcon("i_autocephx_32_s.png"), ResImg.loadIcon("i_autocephx_32_h.png"), ResImg.TIP_CEPHX_MODULE,
                false, false, ResImg.L_CEPHX_MODULE,
                "ResImg.L_CEPHX_MODULE");
        m_Buttons.add(button);
        m_OutputButtons.add(button);

        // launch app
        action = new AbstractAction(){
            public void actionPerformed(ActionEvent e){
                onLaunchApp();
            }
        };
        // Created with the generic launch tip. The tooltip is then replaced by the name of the
        // default launch target when one exists.
        m_ButtonLaunchApp = createButton(action, ResImg.loadIcon("icon_launch_app.png"),
                ResImg.loadIcon("icon_launch_app_s.png"), ResImg.loadIcon("icon_launch_app_h.png"), ResImg.TIP_LAUNCH_APP,
                false, false, ResImg.L_TB_H_LAUNCH,
                "ResImg.L_TB_H_LAUNCH");
        String launchToolTip = ResImg.TIP_LAUNCH_APP;
        LaunchTarget target = DbTools.getDefaultLaunchTarget(m_BaseProxy, 4, null, 33);

        // Falls back to TIP_LAUNCH_APP when there is no default target or the target has no name.
        if (target != null && target.getName() != null) {
            launchToolTip = target.getName();
        }
        m_ButtonLaunchApp.setToolTipText(launchToolTip);
        m_Buttons.add(m_ButtonLaunchApp);
        m_OutputButtons.add(m_ButtonLaunchApp);

        // ddx export
        if (CLocalSettings.getIntVal(406) == 1) {
            action = new AbstractAction(){
                public void actionPerformed(ActionEvent e){
                    onDDXExport();
                }
            };
            button = createButton(action, ResImg.loadIcon("i_ddx_export.png"),
                    ResImg.loadIcon("i_ddx_export_s.png"), ResImg.loadIcon("i_ddx_export_h.png"), ResImg.TIP_EXPORT_DDX,
                    false, false, ResImg.L_TB_H_DDX_EXPORT,
                    "ResImg.L_TB_H_DDX_EXPORT");
            m_Buttons.add(button);
            m_OutputButtons.add(button);
        }
        
        //cloud export
        if (CLocalSettings.getIntVal(407, 1, true) == 1) {
            action = new AbstractAction(){
                public void actionPerformed(ActionEvent e){
                    onCloudExport();
                }
            };
            button = createButton(action, ResImg.loadIcon("i_cloud_export.png"),
                    ResImg.loadIcon("i_cloud_export_s.png"), ResImg.loadIcon("i_cloud_export_h.png"), ResImg.TIP_EXPORT_CLOUD,
                    false, false, ResImg.L_TB_H_CLOUD_EXPORT,
                    "ResImg.L_TB_H_CLOUD_EXPORT");
            m_Buttons.add(button);
            m_OutputButtons.add(button);
        }
    }

    /**
     * Adds the ProScanner buttons when local setting 308 is 1. The study variant is added first
     * and only with feature 20. The plain PSP scanner button is added whenever the setting allows.
     * Both go to m_Buttons and m_InputButtons.
     */
    private void createProScannerButtons() {
            boolean bEnabled = CLocalSettings.getIntVal(308) == 1;
            if (bEnabled) {
                Action action;
                AbstractButton button;// Add the PSP Images from Scanner module
                if (m_App.isFeatureLicensed(20)) {
                    action = new AbstractAction(){
                        public void actionPerformed(ActionEvent e){
                            // Both ProScanner actions pass false as the first argument. They
                            // differ only in the second argument, which is true for the study
                            // variant.
                            boolean bCalledByPmBR = false;
                            XRayModule.this.onProScannerAcquire(bCalledByPmBR, true, false);
                        }
                    };
                    button = createButton(action, ResImg.loadIcon("icon_twain_psp_scanner_study.png"),
                            ResImg.loadIcon("icon_twain_psp_scanner_study_s.png"), ResImg.loadIcon("icon_twain_psp_scanner_study_h.png"),
                            ResImg.L_INTRA_PSP_EXP_STUDY,
                            false, false, ResImg.L_TB_H_PROSCANNER_STUDY,
                            "ResImg.L_TB_H_PROSCANNER_STUDY");
                    m_Buttons.add(button);
                    m_InputButtons.add(button);
                }

                action = new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                        boolean bCalledByPmBR = false;
                        XRayModule.this.onProScannerAcquire(bCalledByPmBR, false, false);
                    }
                };

                button = createButton(action, ResImg.loadIcon("icon_twain_psp_scanner.png"),
                        ResImg.loadIcon("icon_twain_psp_scanner_s.png"), ResImg.loadIcon("icon_twain_psp_scanner_h.png"),
                        ResImg.L_INTRA_PSP_EXP, false, false, ResImg.L_TB_H_PROSCANNER,
                        "ResImg.L_TB_H_PROSCANNER");
                m_Buttons.add(button);
                m_InputButtons.add(button);
            }
    }

	// Owner of error dialogs
	private Frame m_Owner;

	private void createProScanner2Buttons() {

		// Nothing is installed unless local setting 3108 is exactly 1. The study button also needs
		// feature 20 to be licensed.
		if (CLocalSettings.getIntVal(3108) == 1) {
			// Install ProScanner-2 study button
			if (m_App.isFeatureLicensed(20))
				{
				Action action = new AbstractAction() {

					@Override
					public void actionPerformed(final ActionEvent e) {
						final boolean bCalledByPmBR = false;
						onProScanner2Acquire(bCalledByPmBR, true, false);
					}
				};

				synchronized (pmiiApiInitializationLock) {
					try {
						// wait till Initialization is done or timeout kicks in
						pmiiApiInitializationLock.wait(5000);

						if (isProScanner2StudySupported()) {
							final AbstractButton buttonStudy = createButton(action, ResImg
									.loadIcon("icon_proscanner_2_study.png"), ResImg.loadIcon("icon_proscanner_2_study_s.png"),
									ResImg.loadIcon("icon_proscanner_2_study_h.png"), ResImg.L_INTRA_PSP_EXP_STUDY, false, false,
									ResImg.L_TB_H_PROSCANNER_2_STUDY, "ResImg.L_TB_H_PROSCANNER_2_STUDY");
							m_Buttons.add(buttonStudy);

							m_InputButtons.add(buttonStudy);
						}
					} catch (final InterruptedException e) {
						RxLogWriter.LOG.info(e.toString());
						RxLogWriter.LOG.catching(e);
					}

				}
			}

			// Install ProScanner-2 button
			Action action = new AbstractAction() {

				@Override
				public void actionPerformed(final ActionEvent e) {
					final boolean bCalledByPmBR = false;
					onProScanner2Acquire(bCalledByPmBR, false, false);
				}
			};

			// The plain ProScanner-2 button does not depend on feature 20 or on study support.
			final AbstractButton button = createButton(action, ResImg.loadIcon("icon_proscanner_2.png"),
					ResImg.loadIcon("icon_proscanner_2_s.png"), null, ResImg.L_INTRA_PSP_EXP, false, false, ResImg.L_TB_H_PROSCANNER_2,
					"ResImg.L_TB_H_PROSCANNER2");
			m_Buttons.add(button);

			m_InputButtons.add(button);
		}
	}

	private void createTwainButtons() {
		// Install TWAIN source selection button
		Action action = new AbstractAction() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				onTwainSelectSource();
			}
		};

		AbstractButton button = createButton(action, ResImg.loadIcon("icon_twain_source.png"),
				ResImg.loadIcon("icon_twain_source_s.png"), ResImg.loadIcon("icon_twain_source_h.png"), ResImg.TIP_TWAIN_SOURCE,
				false, false, ResImg.L_TB_H_TWAIN_SETUP, "ResImg.L_TB_H_TWAIN_SETUP");
		m_Buttons.add(button);

		// Install TWAIN acquisition button

		boolean useStudy = false;

		boolean allowWithoutStudy = true;

		action = new AbstractAction() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				final boolean bCalledByPmBR = false;
				onTwainAcquire(bCalledByPmBR, false, true);
			}
		};

		button = createButton(action, ResImg.loadIcon("icon_twain.png"), ResImg.loadIcon("icon_twain_s.png"), ResImg
				.loadIcon("icon_twain_h.png"), ResImg.TIP_TWAIN, false, false, ResImg.L_TB_H_TWAIN_CAPTURE, "ResImg.L_TB_H_TWAIN_CAPTURE");
		m_Buttons.add(button);
		m_InputButtons.add(button);

		// Install custom TWAIN acquisition button
		final HashSet<TwainSource> sources = TwainSource.getTwainSourcesFromDb();

		for (final TwainSource ts : sources) {
			// A source whose setting 13 is 0 or absent gets no button.
			if (ts.getIntSetting(13, 0).intValue() == 0)
				continue;
			final String toolbarIcon = ts.getStringSetting(16, "icon_twain.png");
			final String selectedIcon = ts.getStringSetting(17, "icon_twain_s.png");
			final String rolloverIcon = ts.getStringSetting(18, "icon_twain_h.png");
			// A study is used only when setting 19 is exactly 1.
			final boolean bUseStudy = ts.getIntSetting(19, 0).intValue() == 1;

			// Each action captures its own source and study flag, so every button acquires from
			// its own source.
			action = new AbstractAction() {

				@Override
				public void actionPerformed(final ActionEvent e) {
					final boolean bCalledByPmBR = false;
					onTwainAcquire(bCalledByPmBR, ts, bUseStudy, true);
				}
			};

			// Setting 15 becomes the tooltip and setting 14 the button name, which is what
			// pressButton matches on.
			button = createButton(action, ResImg.loadIcon(toolbarIcon), ResImg.loadIcon(selectedIcon), ResImg
					.loadIcon(rolloverIcon), ts.getStringSetting(15, ""), false, false, ts
					.getStringSetting(14, ""), "");
			m_Buttons.add(button);
			m_InputButtons.add(button);
			m_CustomTWAINButtons.add(button);
		}
	}

	@Override
	public void pressButton(final String name) {
		// The first button in m_Buttons with an equal name is clicked, so with duplicate names the
		// earlier button wins.
		for (final Iterator<AbstractButton> buttons = m_Buttons.iterator(); buttons.hasNext();) {
			final AbstractButton ab = buttons.next();
			if (ab.getName() != null && ab.getName().equals(name)) {
				RxLogWriter.LOG.debug("XRayModule:pressButton:" + name + ":found:pressing...");
				// doClick fires nothing on a disabled button, and createButton creates buttons
				// disabled.
				ab.doClick();

				return;
			}
		}

		// Attachments have no button. The panel is created on first use and then reused.
		if (name.equals(ResBase.L_ATTACHMENTS)) {
			if (m_OverviewPanel.m_AttachmentPanel == null)
				m_OverviewPanel.m_AttachmentPanel = new AttachmentPanel(m_App, this);
			m_OverviewPanel.m_AttachmentPanel.addAttachment(this);
			return;
		}

		RxLogWriter.LOG.debug("XRayModule:pressButton:" + name + ":not found!");
	}

	/*
	 * Saves modified images and launches the Ceph module through the MainImageFrame.
	 */
	private void onLaunchCephModule() {
		m_ImageFrame.saveModified();
		m_ImageFrame.launchCephModule(this, m_CPatient, m_ClientWorkstation.getDeviceID(),
				m_OverviewPanel, m_ResourceProxy);
	}

	private void onAutoTraceDialogLaunched() {
		final LinkedList<CDecodedImage> images = m_ImageFrame.getImageList();
		// AutoTrace requires exactly one open image of type 2, a gender of "M" or "F", and a
		// non-empty age.
		if (images != null && images.size() == 1) {
			final CDecodedImage selectedImage = images.getFirst();

			if (selectedImage != null && selectedImage.getImageType() == 2) {
				// Check if patient record has the needed fields set
				final String gender = m_CPatient.getGender();
				final String age = m_CPatient.getAge();

				if (gender != null && (gender.equals("M") || gender.equals("F")) && age != null && !age.equals("")) {
					String licenseOrderNumber = null;
					String licenseId = null;

					try {
						final String[] licenseIdentifiers = m_App.getRomexisSession().getLicenseIdentifiers();

						// Any failure here, including an array shorter than three entries, leaves
						// both identifiers null and leads to the error dialog.
						licenseOrderNumber = licenseIdentifiers[2];
						licenseId = licenseIdentifiers[0];
					} catch (final Exception e) {
						RxLogWriter.LOG.catching(e);
					}

					// && binds tighter than ||, so either identifier alone being non-empty is
					// enough.
					if (licenseOrderNumber != null && !licenseOrderNumber.equals("") || licenseId != null && !licenseId.equals("")) {
						SendToAutoTraceDlg.orderAnalysis(m_MainFrame, selectedImage, m_CPatient,
								m_App.getBaseProxy(), m_App.getClientWorkstation().getDeviceID(), licenseOrderNumber, licenseId);
					} else
						JOptionPane.showMessageDialog(this, "Error getting license information",
								RxText.E_ERROR, JOptionPane.ERROR_MESSAGE);
				} else
					JOptionPane.showMessageDialog(this, ResImg.MSG_CEPHX_PATIENT_AGE_OR_GENDER_MISSING, ResImg.L_CEPHX_MODULE_LONG,
							JOptionPane.INFORMATION_MESSAGE);
			} else
				JOptionPane.showMessageDialog(this, ResImg.MSG_CEPHX_WRONG_TYPE_OF_IMAGE_OPENED, ResImg.L_CEPHX_MODULE_LONG,
						JOptionPane.INFORMATION_MESSAGE);
		} else
			JOptionPane.showMessageDialog(this, ResImg.MSG_CEPHX_WRONG_NUMBER_OF_IMAGES_OPENED, ResImg.L_CEPHX_MODULE_LONG,
					JOptionPane.INFORMATION_MESSAGE);
	}


	/**
	 * Creates a disabled toolbar button for the given action, sized to its icon.
	 *
	 * @return AbstractButton
	 */
	public static AbstractButton createButton(final Action action, final ImageIcon icon, final ImageIcon selectedIcon,
			final ImageIcon rolloverIcon, final String toolTip, final boolean toggleButton, final boolean isFirst,
			final String textTitle, final String textForTracking) {
		// The tooltip goes on the action before the button is built, so the button takes it from
		// the action.
		action.putValue(Action.SHORT_DESCRIPTION, toolTip);
		AbstractButton button;

		if (toggleButton)
			button = new JToggleButton(action);
		else
			button = new JButton(action);

		if (textTitle != null)
			button.setName(textTitle);
		if (textForTracking != null)
			button.putClientProperty("trackName", textForTracking);

		if (icon != null)
			button.setIcon(icon);
		// The selected icon also serves as the pressed icon.
		if (selectedIcon != null) {
			button.setSelectedIcon(selectedIcon);
			button.setPressedIcon(selectedIcon);
		}
		if (rolloverIcon != null)
			button.setRolloverIcon(rolloverIcon);

		button.putClientProperty("CYREREX_PLAIN_BUTTON", Boolean.TRUE);

		button.setAlignmentX(Component.LEFT_ALIGNMENT);
		// Buttons always start disabled.
		button.setEnabled(false);

		// fix size to icon size
		final Image image = icon.getImage();
		final int w = image.getWidth(null);
		final int h = image.getHeight(null);

		button.setMinimumSize(new Dimension(w, h));
		button.setPreferredSize(new Dimension(w, h));
		button.setMaximumSize(new Dimension(w, h));

		// Make this available for special layout purposes
		if (textTitle != null)
			button.putClientProperty("Romexis.ButtonTitle", textTitle);

		return button;
	}

	private void setCapturedImages(final AbstractList<CDecodedImage> images, final CStudy cstudy,
			final boolean studyView, final int layoutType) {
		// A null list does nothing at all, not even the overview update.
		if (images != null) {
			m_ImgContext.addImages(images, m_ImagingProxy);

			if (cstudy != null)
				m_ImgContext.addCStudy(cstudy);

			// The context is sorted and listeners notified only after images and study are added,
			// so listeners see the complete set.
			m_ImgContext.sortData();

			notifyImageLoadListeners();

			boolean resetImageFrame = true;
			// The study layout is used only when a study exists and studyView is set. Otherwise
			// each non-null image is added to the frame one by one.
			if (cstudy != null && studyView) {
				setOverviewImages(true);
				setStudyLayout(cstudy);
			} else {
				if (m_OverviewPanel.getCloseWhenCapturing()) {
					RxLogWriter.LOG.debug("XRayModule:setCapturedImages:close when capturing");
					setOverviewImages(true);
					m_ImageFrame.resetLayout(layoutType);
				} else {
					setOverviewImages(false);
					RxLogWriter.LOG.debug("XRayModule:setCapturedImages:don't close when capturing");
				}

				for (final Iterator<CDecodedImage> it = images.iterator(); it.hasNext();) {
					final CDecodedImage cdimage = it.next();
					if (cdimage != null)
						addImageToFrame(cdimage);
				}
			}

			this.revalidate();

			// setSelected does not fire the button's action, so the overview handler is called
			// directly with a synthetic event.
			m_ButtonShowOverview.setSelected(true);
			this.onShowOverview(new ActionEvent(m_ButtonShowOverview, 0, null));
		}
	}

	private CDecodedImage captureImage(final int imageType, CStudy cstudy) {
		final Frame frame = m_MainFrame;
		CDecodedImage cdimage = null;
		final boolean dicomfullEnabled = (m_App.isFeatureLicensed(108));
		String title;
		short deviceType;
		short resolutionMode;

		// Type 2 selects the cephalometric device and resolution setting 126. Every other type is
		// handled as panoramic with setting 111.
		if (imageType == 2) {
			title = ResImg.L_CEPHALOMETRIC_EXP;
			deviceType = 2;
			resolutionMode = (short) RxSettings.getGN(RxSettings.KEY_GN_CEPH_RESOLUTION_MODE, 0);
		} else {
			title = ResImg.L_PANORAMIC_EXP;
			deviceType = 1;
			resolutionMode = (short) RxSettings.getGN(RxSettings.KEY_GN_PAN_RESOLUTION_MODE, 0);
		}

		title += " - " + getPatientNameString(m_CPatient);

		// Handle active imaging plan if defined
		CImagingPlan cimagingPlan = getPlanForImageType(imageType, 0);
		// A defined imaging plan skips this permission dialog. Without a plan, a refused check
		// aborts the capture with null.
		if (cimagingPlan == null && !m_PermissionService.checkPermissionsToCaptureXRayImagesWithAuthDlg(m_CPatient))
			return null;

		// A study passed in by the caller wins over the plan's study.
		if (cimagingPlan != null && cstudy == null)
			cstudy = getStudyForImagingPlan(cimagingPlan);

		// Reprocess through PMII instead of capturing, if enabled
		if (CLocalSettings.getIntVal(40) == 1) { return onDidapiReprocessing(deviceType); }

		final DidapiCapturePanDlg panCaptureDlg = new DidapiCapturePanDlg(frame, title, m_ImagingProxy, m_CPatient,
				isPatientPregnant(), m_WorklistEntry, m_CUser, m_ClientWorkstation.getDeviceID(), cimagingPlan, m_DidapiWrapper, deviceType,
				resolutionMode, dicomfullEnabled, m_autoCloseDialog);
		// The listener list is static and is handed to the dialog class before the dialog is
		// shown.
		DidapiCaptureDlg.setImageCaptureListeners(m_ImgCaptureListeners);
		panCaptureDlg.startCancelListener();

		// The flag is cleared only after setVisible returns, and it stays true if setVisible
		// throws.
		m_DIDAPICapturing = true;
		panCaptureDlg.setVisible(true);
		m_DIDAPICapturing = false;

		// Return value 0 processes the captured images and 2 reports a cancel to listeners. Any
		// other value does neither.
		if (panCaptureDlg.getReturnValue() == 0) {
			// Store the last capture
			try {
				final LocalSetting setting = new LocalSetting();
				setting.setStringValue(DidapiCaptureDlg.m_LastCapture);
				// The last capture is stored per workstation under setting 43. A failure is only
				// logged and does not stop image handling.
				DbTools.updateSetting(m_BaseProxy, 43, m_ClientWorkstation.getDeviceID(), setting);
			} catch (final Throwable e) {
				RxLogWriter.LOG.catching(e);
			}

			boolean first = true;

			final LinkedList<CDecodedImage> cdimages = panCaptureDlg.getImages();

			if (panCaptureDlg.isSmartPan()) {
				boolean autoStudy = false;

				m_ImgContext.addImages(cdimages, m_ImagingProxy);
				if (cstudy != null)
					m_ImgContext.addCStudy(cstudy);
				else {
					// The program number is read from parameter 1000 of the first image, so
					// cdimages must not be empty here. getFirst throws on an empty list.
					final ImageParam prog = cdimages.getFirst().getCImage().getImageParam(1000);
					final Enumeration<Integer> prognos = DidapiParams.m_SmartPanModes.keys();
					// find Smart Pan template
					if (prog != null) {
						boolean match = false;
						// The stored double is truncated to int before comparing with the Smart
						// Pan mode keys.
						final int curprogno = (int) prog.getDoubleValue();
						// This default name is only logged. Without a match no template is looked
						// up.
						String progname = "SmartPan + TMJ";
						while (prognos.hasMoreElements()) {
							final Integer progno = prognos.nextElement();
							if (curprogno == progno) {
								match = true;
								progname = DidapiParams.m_SmartPanModes.get(progno);
								break;
							}
						}

						RxLogWriter.LOG.debug("XRayModule:captureImage:auto template:" + match + ":" + progname);
						if (match && progname != null && progname != null) {
							ArrayList<CTemplate> ctemplates = null;

							try {
								ctemplates = m_ImagingProxy.selectCTemplates();
							} catch (final Throwable ex) {
								RxLogWriter.LOG.error(ex);
								// A database error is shown and then ignored, so capture continues
								// without an automatic study.
								JOptionPane.showMessageDialog(m_Owner, ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
							}

							if (ctemplates != null && !ctemplates.isEmpty()) {
								for (final Iterator<CTemplate> it = ctemplates.iterator(); it.hasNext();) {
									final CTemplate ctemp = it.next();
									// The first template whose description equals the mode name
									// becomes a new study, and the images are then laid out as
									// that study.
									if (ctemp.getDescription().equals(progname)) {
										final Study study = new Study();
										study.setTemplateID(ctemp.getTemplateID());
										final CStudy ncstudy = new CStudy(study, ctemp);
										insertNewStudy(ncstudy);
										cstudy = ncstudy;
										autoStudy = true;
										break;
									}
								}
							}
						}
					}
				}

				m_ImgContext.sortData();
				notifyImageLoadListeners();

				if (cstudy != null) {
					final int slices = panCaptureDlg.getSmartPanSlices();
					for (int i = 0; i < slices; i++) {
						final CTemplateImage ctimage = cstudy.getCTemplate().getNextFree(imageType, i, null);
						RxLogWriter.LOG.debug("XRayModule:captureImage:slot:" + i + ":" + (ctimage != null));
						if (ctimage != null && !panCaptureDlg.addSavedImageToStudy(frame, cstudy, ctimage, i))
							// Stop here
							cstudy = null;
					}
				}

				boolean resetImageFrame = true;
				// The frame is reset only for a manual Smart Pan stack when the overview closes on
				// capture.
				if (autoStudy || !m_OverviewPanel.getCloseWhenCapturing())
					resetImageFrame = false;

				setOverviewImages(resetImageFrame);
				if (!autoStudy) {
					final ArrayList<CDecodedImage> cdimageStack = panCaptureDlg.getSmartPanImages();

					// Sort Smart Pan image stack
					Collections.sort(cdimageStack, smartPanComparator);

					addImageToFrame(cdimageStack);
					cdimageStack.clear();
				} else {
					m_ImageFrame.setStudyLayout(cstudy);
					m_ImageFrame.onZoomUniform();
				}
			} else
				for (final Iterator<CDecodedImage> it = cdimages.iterator(); it.hasNext();) {
					cdimage = it.next();
					if (cdimage != null) {
						m_ImgContext.addImage(cdimage, m_ImagingProxy);
						// The study is registered with the image context only on the first loop
						// pass. first turns false even when that entry is null.
						if (cstudy != null && first)
							m_ImgContext.addCStudy(cstudy);
						m_ImgContext.sortData();
						notifyImageLoadListeners();

						if (cstudy != null) {
							final CTemplateImage ctimage = cstudy.getCTemplate().getNextFree(imageType, 0, null);
							// A failed save sets cstudy to null, so later images in this loop are
							// not placed into the study and the plan update gets no study.
							if (ctimage != null && !panCaptureDlg.addSavedImageToStudy(frame, cstudy, ctimage, 0))
								// Stop here
								cstudy = null;
						}

						boolean resetImageFrame = true;

						if (!m_OverviewPanel.getCloseWhenCapturing())
							resetImageFrame = false;

						setOverviewImages(resetImageFrame);

						addImageToFrame(cdimage);
					}
					first = false;
				}

			try {
				// Server listeners are notified for this patient and workstation. A failure is
				// only logged.
				m_ImagingProxy.notifyListeners(m_CPatient.getPersonID(), m_ClientWorkstation.getDeviceID());
			} catch (final Exception e) {
				RxLogWriter.LOG.catching(e);
			}

			// Capture listeners receive only the dialog's single image, and only when auto close
			// is on.
			if (m_autoCloseDialog) {
				final CDecodedImage image = panCaptureDlg.getImage();
				if (image != null) {
					final CImage cimage = image.getCImage();
					if (cimage != null) {
						final LinkedList<CImage> images = new LinkedList<>();
						images.add(cimage);
						notifyImageCaptureListeners(images);
					}
				}
			}
		} else if (panCaptureDlg.getReturnValue() == 2) {
			notifyImageCaptureListeners(IImageCaptureListener.CaptureProgress.CAPTURE_CANCELED);
		}

		// Only the last image from the non-Smart Pan loop updates the plan. In the Smart Pan path
		// cdimage stays null, so the plan is left as is and null is returned.
		if (cdimage != null && cimagingPlan != null) {
			final LinkedList<CDecodedImage> capturedImages = new LinkedList<>();
			capturedImages.add(cdimage);
			cimagingPlan = updatePlan(capturedImages, cimagingPlan, cstudy);
		}

		return cdimage;
	}
	
	
	/**
	 * Offers four reprocessing choices and imports the reprocessed file as a new image when one is
	 * produced. It returns null on every path, so callers get the result only through the import
	 * and the overview refresh.
	 */
	private CDecodedImage onDidapiReprocessing(short deviceType)
	{
		CDecodedImage cdimage=null;
		boolean mac = UITools.isMac();
		
		String[] options=null;
		options=new String[4];
		options[0]=ResImg.L_REPROCESS_LATEST;
		options[1]=ResImg.L_REPROCESS_CHOOSE;	
		options[2]=ResImg.L_REPROCESS_CALL_DIDAPI;
		options[3]=ResImg.L_REPROCESS_TURN_OFF;
		

		// The selection index follows the options array: 0 is latest, 1 is choose file, 2 is the
		// configuration utility and 3 is turn off. Closing the dialog gives CLOSED_OPTION (-1),
		// which matches none of the branches.
		int selection=JOptionPane.showOptionDialog(
			this, 
			ResImg.MSG_REPROCESSING_ON, 
			ResImg.MSG_REPROCESSING_TITLE, 
			JOptionPane.YES_NO_CANCEL_OPTION, 
			JOptionPane.QUESTION_MESSAGE, 
			null, 
			options, 
			options[0]);
		// DIDAPI string id of the last image, depending on the device type
		int strId=2;
		// Device types other than 1, 2 and 3 keep string id 2.
		if(deviceType==2)
			strId=4;
		else if(deviceType==3)
			strId=5;
		else if(deviceType==1)
			strId=3;
		
		int[] arg=new int[2048];
		short[] retVal=new short[1];
		String last=m_DidapiWrapper.getString(strId, arg, retVal);
		RxLogWriter.LOG.debug("XRayModule:onDidapiReprocessing:Didapi.getString:"+retVal[0]+":"+last);
		
		if(last==null)//previously selected
		{
			// This is the same setting 43 written after a file is chosen here and after a
			// confirmed intra capture.
			last=CLocalSettings.getStringVal(43);
		}
		
		// fmts[0] picks the output extension (1 gives jpg, anything else tif) and fmts[1] is
		// passed to ReprocessImage.
		int fmts[]=DidapiCaptureDlg.getImageFormat(deviceType);
		String fs=System.getProperty("file.separator");
		String ext=(fmts[0]==1)?"jpg":"tif";
		String repro=System.getProperty("java.io.tmpdir")+"Repro."+ext;
		try
		{
			// Removing earlier output lets the exists() check after the branches tell whether this
			// call wrote a file. A failed delete is ignored.
			new File(repro).delete();
		}catch(Exception e){}
		
		if(selection==0)//option latest
		{
			if(last!=null && last.length()>=1)
			{
				if(!(new File(last).exists()) || last.contains("LastExp"))//previous selection does not exist or is the last exposure; take the latest image
				{
					//get directory
					File dir=new File(System.getProperty("java.io.tmpdir")+"Images");
					if(dir.exists() && dir.isDirectory())
					{
						// Keeps the most recently modified entry; on equal times the first one
						// listed wins, and entries with time 0 are never picked.
						long lastmod=0;
						File latest=null;
						for(File file: dir.listFiles())
						{
							if(file.lastModified()>lastmod)
							{
								lastmod=file.lastModified();
								latest=file;
							}
								
						}
						if(latest!=null)
						{
							// A .txt entry stands for the image named by dropping that extension.
							// For example, "a.tif.txt" gives "a.tif".
							if(latest.getAbsolutePath().endsWith(".txt"))
							{
								int pos=latest.getAbsolutePath().lastIndexOf(".");
								if(pos>0)
								{
									//use the file name without the .txt extension
									last=latest.getAbsolutePath().substring(0, pos);
								}
								else
									last=null;//do file choose
							}
							else
								last=latest.getAbsolutePath();
						}
						else
							last=null;//do file choose
					}
				}
				// When the Images folder is missing, last stays as read above and is passed on
				// unchanged.
				if(last==null)//didn't find anything
				{
					//do file choose
					selection=1;
				}
				else
				{
					m_DidapiWrapper.ReprocessImage(last, repro, (short)fmts[1]);
				}
			}
			else
				selection=1;//do file choose
		}
		// Also reached from option 0 when no usable path was found, because selection is rewritten
		// to 1 above.
		if(selection==1)//file choose
		{
			// With no path or a LastExp path, the chooser opens in the temp Images folder.
			if(last==null || last.contains("LastExp"))
				last=System.getProperty("java.io.tmpdir")+"Images";
			File lastf=new File(last);
			String lastd=lastf.getPath();
			RxFileFilter filter=new RxFileFilter();
			filter.addExtension("jpg");
			filter.addExtension("tif");
			filter.addExtension("png");
			filter.addExtension("bmp");
			filter.setDescription("JPG, TIF, PNG & BMP Images");
			File[] files=UITools.openFileChooser(m_MainFrame, 
				filter,
				lastf,
				null,
				null,
				false,
				true,
				true,
				false,
				true);
			boolean dirSaved=false;
			if(files!=null)
			{
				File file=files[0];
				//always returns as a list of files
				if(file!=null)
				{
					String newsel=file.getAbsolutePath();
					RxLogWriter.LOG.debug("XRayModule:captureImage:reprocessed fileChooser:sel:"+newsel);
					short ret=m_DidapiWrapper.ReprocessImage(newsel, repro, (short)fmts[1]);
					// Return values 0 and 1 count as success; anything higher shows the wrapper's
					// error text.
					if(ret>1)
					{
						DidapiCaptureDlg.showErrorMsg(this, 
							ResImg.MSG_REPROCESSING_ERROR, 
							null, 
							ret, 
							m_DidapiWrapper);
					}
					// The chosen path is stored under setting 43 even when reprocessing failed, so
					// the next run starts from it. Storage errors are only logged.
					try 
					{
						LocalSetting setting=new LocalSetting();
						setting.setStringValue(newsel);
						DbTools.updateSetting(
							m_BaseProxy,
							43,
							m_ClientWorkstation.getDeviceID(),
							setting);
					}
					catch(Throwable e)
					{
						RxLogWriter.LOG.catching(e);
					}
				}
			}
			else
			{
				RxLogWriter.LOG.debug("XRayModule:captureImage:reprocessed fileChooser cancelled");
			}
		}
		
		//finally preview repro shot
		File file=new File(repro);
		// Runs for every selection. A successful import returns here, before options 2 and 3 are
		// handled.
		if(file.exists())
		{
			LinkedList<ImageParam> imageParams = null;
			if(importImage(
				ResImg.L_IMPORT,
				file,
				false,
				false,
				-1,
				null,
				-1.0,
				true,
				false,
				false,
				imageParams))
			{
				notifyImageLoadListeners();
				setOverviewImages(false);
				return cdimage;
			}
		}
		else
		{
			RxLogWriter.LOG.debug("XRayModule:captureImage:reprocessed file does not exist:"+repro);
		}
		
		// Starts the utility without waiting for it; a launch failure is shown to the user.
		if(selection==2)//call the configuration utility
		{
			try
			{
				if(mac)
					Runtime.getRuntime().exec(
						"java -Xdock:name=DidapiConfig -jar "+
						"/Applications/Taltalor/DidapiConfig.app/Contents/Resources/Java/DidapiConfig.jar");
				else if(RxTools.is64bitWindowsProcess())
					Runtime.getRuntime().exec("DidapiConfig.exe");
				else
					Runtime.getRuntime().exec("DidapiConfig.exe");
			} 
			catch (IOException ex)
			{
				JOptionPane.showMessageDialog(m_Owner,
						ex.getMessage(),
						ResImg.MSG_REPROCESSING_LAUNCH_ERROR,
						JOptionPane.ERROR_MESSAGE);
			}
			return cdimage;//always null here
		}
		// Stores 0 under setting 40 for this workstation; failures are only logged.
		if(selection==3)//turn off
		{
			try 
			{
				LocalSetting setting=new LocalSetting();
				setting.setIntValue(0);
				DbTools.updateSetting(
					m_BaseProxy,
					40,
					m_ClientWorkstation.getDeviceID(),
					setting);
			}
			catch(Throwable e)
			{
				RxLogWriter.LOG.catching(e);
			}
			
			return cdimage;
		}
		return cdimage;
	}
	
	
	
	
	
	/**
	 * Shows display ID plus name when setting 57 equals 1, otherwise the name only. Settings 52
	 * and 51 choose the ID usage and name order.
	 */
	public static String getPatientNameString(CPatient cpatient)
	{
		int m_PidUsage = RxSettings.getGN(RxSettings.KEY_GN_PERSON_ID_USAGE, 0);
		int m_nNameDisplayOrder = RxSettings.getGN(RxSettings.KEY_GN_PERSON_NAME_DISPLAY_ORDER, 0);
		String strIdName;
		
		if(RxSettings.getGN(RxSettings.KEY_GN_SHOW_PATIENT_ID_IN_DROP_DOWN, 0)==1)
		{
			strIdName=cpatient.getDispID(m_PidUsage)+" "+cpatient.getName(m_nNameDisplayOrder);
		}
		else
			strIdName=cpatient.getName(m_nNameDisplayOrder);
		return strIdName;
	}
	
	/**
	 * Returns null unless the dialog ends with OK. On OK it also stores the last capture path and
	 * links retakes before passing the images on.
	 */
	private LinkedList<CDecodedImage> captureIntra(CStudy cstudy, CImagingPlan cplan)
	{
		Frame frame= m_MainFrame;
		LinkedList<CDecodedImage> capturedImages = null;
		short resolutionMode = (short) RxSettings.getGN(141, 0);
		boolean dicomfullEnabled= m_App.isFeatureLicensed(108);
		DidapiCaptureIntraDlg intraCaptureDlg  = new DidapiCaptureIntraDlg(frame,
			ResImg.L_INTRA_EXP+" - "+getPatientNameString(m_CPatient), 
			m_ImagingProxy,
			m_CPatient, 
			isPatientPregnant(),
			getPrimaryToothMask(),
			m_WorklistEntry,
			m_CUser, 
			m_ClientWorkstation.getDeviceID(), 
			cstudy,
			cplan,
			m_DidapiWrapper,
			resolutionMode,
			dicomfullEnabled,
			m_autoCloseDialog );
		
		// The listener list is static, so every module instance shares it.
		DidapiCaptureDlg.setImageCaptureListeners(m_ImgCaptureListeners);
		intraCaptureDlg.startCancelListener();
		
		// The flag is true only while setVisible(true) is running.
		m_DIDAPICapturing=true;
		intraCaptureDlg.setVisible(true);
		m_DIDAPICapturing=false;
		
		
		if (intraCaptureDlg.getReturnValue() == JOptionPane.OK_OPTION)
		{
			try 
			{
				LocalSetting setting=new LocalSetting();
				setting.setStringValue(
					DidapiCaptureDlg.m_LastCapture);
				DbTools.updateSetting(
					m_BaseProxy,
					43,
					m_ClientWorkstation.getDeviceID(),
					setting);
			}
			catch(Throwable e)
			{
				RxLogWriter.LOG.catching(e);
			}
			
			capturedImages = intraCaptureDlg.getCapturedImages();
			
			if(capturedImages != null)
			{
				// try to set retaken images
				if(cplan != null && cstudy == null)
				{
					LinkedList<PlanImage> planImages = cplan.getPlanImages();
					
					for(PlanImage planImage : planImages)
					{
						int retakeFromID = planImage.getRetakeOfImageID();
						int imageID = planImage.getImageID();
						
						if(retakeFromID > 0 && imageID > 0)
						{
							for(CDecodedImage cdimage : capturedImages)
							{
								 if(cdimage.getImageID() == imageID)
								 {
									 try
									 {
										 cstudy = 
											 m_ImgContext.addRetakeToStudy(
												m_ImagingProxy,
												retakeFromID,
												cdimage,
												m_CUser.getPersonID());
									 }
									 catch(Throwable e)
									 {
										 RxLogWriter.LOG.catching(e);
										 JOptionPane.showMessageDialog(
											m_MainFrame,
											"Failed to add image to study\n" + e.getMessage(),
											RxText.T_ERR_DB,
											JOptionPane.ERROR_MESSAGE);
									 }
									 
								 }								
							 }
						}
					}
					
				}
			}
			
			// A study with no record or with id 0 is treated as no study.
			if(cstudy != null && ((cstudy.getStudy() == null) || cstudy.getStudy().getStudyID() == 0))
			{
				cstudy = null;
			}
			
			setCapturedImages(capturedImages, cstudy, cstudy != null, 2);
			// With auto close, only the first captured image is reported to capture listeners.
			if(m_autoCloseDialog && capturedImages != null && capturedImages.size()>0 ) {
				CDecodedImage image = capturedImages.get(0);
				if(image != null) {
					CImage cimage = image.getCImage();
					if(cimage != null) {
						LinkedList<CImage> images = new LinkedList<CImage>();
						images.add(cimage);
						notifyImageCaptureListeners(images);
					}
				}
			}

		}
		else if (intraCaptureDlg.getReturnValue() == JOptionPane.CANCEL_OPTION)
		{
			notifyImageCaptureListeners(IImageCaptureListener.CaptureProgress.CAPTURE_CANCELED);
		}
		
		// capturedImages is set only in the OK branch, so other workstations are told only about
		// confirmed captures.
		if(capturedImages != null && !capturedImages.isEmpty()){
			try{
				RxLogWriter.LOG.info("Notify other workstations about new intra images");
				m_ImagingProxy.notifyListeners(m_CPatient.getPersonID(),
						m_ClientWorkstation.getDeviceID());		
			}catch(Exception e){
				RxLogWriter.LOG.catching(e);
			}
		}
		
		return capturedImages;
	}
	
	@Override
	public void showOverview(boolean isShown){
		if(panelmain != null && isShown){
			fullscreenmain.setVisible(false);	
			panelmain.setVisible(true);
		}
		if(m_ImageAdjustmentDlg != null && isShown)
		{
			if(m_ImageAdjustmentDlg.isShowing())
				m_ImageAdjustmentDlg.setVisible(false);
			
			// Moves the overview panel back out of its current parent into m_OldParent and sizes
			// it there. m_OldParent is cleared so this runs once per move.
			if(m_OldParent != null && m_OverviewPanel.getParent() != null)
			{
				m_OverviewPanel.getParent().remove(m_OldParent);
				m_OldParent.add(m_OverviewPanel);
				Dimension d = m_OldParent.getSize();
				sizeImageBrowser(d);
				m_OverviewPanel.showTabButtons(false);
				m_OverviewPanel.resize();
				m_OldParent = null;
			}
		}
		
		m_ButtonShowOverview.setSelected(isShown);
		// While an image is being prepared the layout pass is skipped, but the button state still
		// changes.
		if(!m_PreparingImage){
			onShowOverview(new ActionEvent(
					m_ButtonShowOverview,
					0,
					null));
		}
		
		revalidate();
		repaint();
	}
	
	
	/**
	 * Splits the module height between the image panel and the overview strip. For example, with a
	 * 1000x800 module, a 40 toolbar buffer and a stored height of 200, the overview gets 200 and
	 * the image panel gets 760-200=560. Both widths are 1000 minus the adjustment width, which is
	 * 264 unless a dialog exists.
	 */
	protected void onShowOverview(ActionEvent e)
	{
		AbstractButton source = (AbstractButton) e.getSource();
		m_OverviewPanel.setVisible(source.isSelected());

		if (source.isSelected())
		{
			int ho=m_OverviewPanel.getMinimumSize().height;
			if(m_OverviewPanel.m_StoredHeight>0)
			{
				ho=m_OverviewPanel.m_StoredHeight;
				RxLogWriter.LOG.debug("XRayModule:onShowOverview:using stored height:"+ho);
			}
			Dimension size=getSize();
			RxLogWriter.LOG.debug("XRayModule:onShowOverview:module size:"+size);
			// Before the first layout the size is zero, so a 1000x1000 placeholder is used.
			if(size.width==0 || size.height==0)//on initialization
			{
				size.width=1000;
				size.height=1000;
			}
			size.height-=m_ToolBarBuffer.getHeight();
			// The overview strip never gets more than the height left after the toolbar buffer.
			if(ho>size.height)
			{
				ho=size.height;
				RxLogWriter.LOG.debug("XRayModule:onShowOverview:adjusting stored height:"+ho);
			}
			Dimension lower=new Dimension(size.width, ho);
			Dimension upper=new Dimension(size.width, size.height-ho);
			int adjustmentw=264;
			if(m_ImageAdjustmentDlg!=null)
			{
				JPanel controlpanel=m_ImageAdjustmentDlg.getInnerPanel();
				lower.width-=controlpanel.getWidth();
				adjustmentw=m_ImageAdjustmentDlg.m_PanelWidth;
				RxLogWriter.LOG.debug("ControlPanel WIDTH:"+controlpanel.getWidth()+":xray width:"+size.width+":lower width:"+lower.width+":AW:"+adjustmentw);
			}
			m_OverviewPanel.setPreferredSize(new Dimension(size.width-adjustmentw, ho));
			m_ImageFrame.getMainPanel().setPreferredSize(new Dimension(size.width-adjustmentw, size.height-ho));
			m_ImageFrame.getMainPanel().setMaximumSize(null);
			m_ImageFrame.getMainPanel().setMinimumSize(null);
			
			
			sizeImageBrowser(lower);
		}
		else
		{
			
			if(m_HidingPanel!=null && ! m_HidingPanel.m_Hiding)
				RxLogWriter.LOG.debug("XRayModule:onShowOverview:Source Button Was Not Selected:"+m_ToolBarBuffer.getHeight()+":"+fullscreenmain.getHeight());
			else
				RxLogWriter.LOG.debug("XRayModule:onShowOverview:Source Button Was Not Selected");
			Dimension size=getSize();
			size.height-=m_ToolBarBuffer.getHeight();
			int adjustmentw=264;
			if(m_ImageAdjustmentDlg!=null)
				adjustmentw=m_ImageAdjustmentDlg.m_PanelWidth;
			Dimension newsize=new Dimension(size.width-adjustmentw, size.height);
			RxLogWriter.LOG.debug("XRayModule:onShowOverview:Setting Preferred Size:"+newsize);
			m_ImageFrame.getMainPanel().setPreferredSize(newsize);
		}
		fullscreenmain.revalidate();
		repaint();

		//after done with adjustments to image size
		SwingUtilities.invokeLater(new Runnable(){public void run(){
			RxLogWriter.LOG.debug("-------------- XRayModule:onShowOverview:Image Frame Size:"+m_ImageFrame.getMainPanel().getSize());
			m_ImageFrame.refreshOverViewImage();
		}});
	}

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
      I3DImagingServices i3d = m_App.getServiceProvider(I3DImagingServices.class);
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
    pmiiApi.xrayModule3D = app.getServiceProvider(I3DImagingServices.class);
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
      if (image.getImageType() == 1 && image.getStringAttrib(CImage.AT_SMARTPAN_INSTANCE_UID) != null) {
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

	IRMIEventListener m_RMIEventListener = null;
	Process m_IntraCamProcess;
	volatile boolean m_IntraCamLaunching = false;


	public IRMIEventListener getIntraIRMIEventListener() {
		return m_RMIEventListener;
	}

	
	/**
	 * Sends the shutdown event to the camera process.
	 * @return false if the event could not be delivered
	 */
	public boolean sendCamRMIShutdown() {
		boolean bRet=true;
		try {
			// Any exception, including a NullPointerException when no listener is set, is reported
			// as false.
			m_RMIEventListener.eventReceived(1);
		}
		catch (Exception ex) { bRet = false; }
		return bRet;
	}

	public void sendRMICommand(int event) throws Exception {
		m_RMIEventListener.eventReceived(event);
	}


	public void clearCamStatusFlag() {
		m_IntraCamActive = false;
		m_IntraCamLaunching = false;
	}


	public InputStream getIntraCamProcErrorStream() {
		InputStream errStream = m_IntraCamProcess.getErrorStream();
		return errStream;
	}


	@Override
	public void onCaptureCam() {
		// The flag is set before the capture thread starts, so repeated calls only log until
		// clearCamStatusFlag resets it.
		if (!m_IntraCamActive) {
			m_IntraCamActive = true;
			
			Thread capThread = new Thread(new Runnable() {
				public void run() {
					onCaptureCamThread();
				}
			});

			capThread.start();

		}
		else
		{
			RxLogWriter.LOG.info("XRayModule:onCaptureCam: intracam process already running or trying to start");
		}

	}


	public void onSolannaVision() {
		try {
			// A missing starter is reported through the generic Solanna error message.
			if (m_solannaStarter == null) {
				throw new SolannaStarterException("Solanna starter is not initialized, cannot start stream--maybe port conflict earlier");
			}
		
			// Notify the starter that the Solanna camera was activated
			m_solannaStarter.handleUnitEvent(m_listenedUnit,
					new LocalUnitEvent(LocalUnitEvent.Types.SOLANNA_CAMERA_ACTIVATED));
		} catch (PairedUnitNotConnectedException e) {
			RxLogWriter.LOG.info("Error starting Solanna Vision: " + e.toString());
			JOptionPane.showMessageDialog(m_MainFrame, ResImg.E_INIT_SOLANNA_FAILED_NO_UNIT,
															RxText.E_ERROR, JOptionPane.OK_OPTION);
		} catch (CameraNotFoundException e) {
			RxLogWriter.LOG.info("Error starting Solanna Vision: " + e.toString());
			JOptionPane.showMessageDialog(m_MainFrame, ResImg.E_INIT_SOLANNA_FAILED_NO_CAMERA,
															RxText.E_ERROR, JOptionPane.OK_OPTION);
		} catch (IOException | SolannaStarterException e) {
			RxLogWriter.LOG.info("Error starting Solanna Vision: " + e.toString());
			JOptionPane.showMessageDialog(m_MainFrame, ResImg.E_INIT_SOLANNA_FAILED_GENERIC,
															RxText.E_ERROR, JOptionPane.OK_OPTION);
		}

	}


	DDXExportViewController controller;
	public void onDDXExport() {
		if (m_DDXServices == null) {
			JOptionPane.showMessageDialog(this, ResImg.L_TB_H_DDX_KEYS, 
					ResImg.L_TB_H_DDX_EXPORT, JOptionPane.OK_OPTION);
			return;
		}
		
		String title = ResResource.L_DDX_DIALOG;
		String appKey=null;
		String appPrvKey=null;
		CUser currentUser = m_App.getCurrentUser();
		// With no current user the key checks are skipped and the export view still opens.
		if (currentUser != null) {
			appKey = currentUser.getCPerson().getDDXPublicKey();
			appPrvKey = currentUser.getCPerson().getDDXPrivateKey();

			boolean bSetKeys=false;
			// Keys are passed to the service only if both are non-null and longer than 20
			// characters; otherwise keys already held by the service decide.
			if ((appPrvKey!= null) && (appKey!=null) && (appPrvKey.length() > 20) && (appKey.length() > 20)) { bSetKeys=true; }
			if (bSetKeys) { 
				m_DDXServices.setUserKeys(appKey, appPrvKey);
				title = title += " ("+currentUser.getFirstName() + " " + currentUser.getLastName() + ")";
			}
			if (!m_DDXServices.bAreKeysSet()) {
				JOptionPane.showMessageDialog(this, ResImg.L_TB_H_DDX_KEYS, 
						ResImg.L_TB_H_DDX_EXPORT, JOptionPane.OK_OPTION);
				return;				
			}
		}


		m_ImageFrame.getImageCount();
		LinkedList<CDecodedImage> imgList = m_ImageFrame.getImageList();
		boolean bEmpty = imgList.isEmpty();
		int imageCntInFrame = m_ImageFrame.getImageCount();
		ImageInfo[] imageInfos = new ImageInfo[imageCntInFrame];
		LinkedList<ImageAttrib>[] imageAttribs = new LinkedList[imageCntInFrame];
		
		if ((imgList.size() != 0) || (bEmpty != true)) {
			for (int i = 0; i < imageCntInFrame; i++) {	
				CDecodedImage dImg = imgList.get(i);
				CImage img = dImg.getCImage();
				
				imageInfos[i]= img.getImageInfo();
				imageAttribs[i] = img.getAttributes();
			}
		}

		DDXViewFactory viewFactory =  new DDXViewFactory(m_DDXServices, m_App);
		if(controller != null){
			// The previous export view's stage is closed on the FX thread before a new view
			// replaces controller.
			Platform.runLater(() -> viewFactory.closeStage(controller.getStage()));

		}

			controller = viewFactory.showDDXExportView();


		// Write the files on a background thread as this may take a while
		Thread imageWriterThread = new Thread( new Runnable() {
			public void run() {
				try {
					fetchFilesForDDXExport();
				}
				catch (Exception ex) {
					RxLogWriter.LOG.debug(ex);
				}
			}
		});

		imageWriterThread.start();

	}

	
	/**
	 * Writes the viewed images to the DDX export folder and passes the
	 * resulting files to the export view.
	 */
	public void fetchFilesForDDXExport() {
		LinkedList<CDecodedImage> imagesToExport = null;
		LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();
		
		imagesToExport = m_ImageFrame.getViewedImages(openImages);
		int n = 1;

		int numImages = imagesToExport.size();
		String[] fileNames = new String[numImages];
		ImageInfo[] imageInfos = new ImageInfo[numImages];
		LinkedList<ImageAttrib>[] imageAttribs = new LinkedList[numImages];
		String imgFolder =  DDXTools.getDDXExportFolder();
		new File(imgFolder).mkdirs();
		String fileName=null;
		int iNum=-1;
		
		for (CDecodedImage cdimage : imagesToExport) {
			String format = "jpg";

			// A copy, so setting the exported file size does not change the open image's info.
			ImageInfo imgInfo = new ImageInfo(cdimage.getImageInfo());
			
			CPatient cpatient = m_CPatient;
			CPerson operator = ExportTools.getOperatorForImage(m_ResourceProxy, imgInfo);

			CImage cimage = cdimage.getCImage();
			LinkedList<CImplant> implants = cimage.getImplants();
			
			ImageView paintView = new ImageView(cdimage);				
			paintView.setShowAnnotationsMode(true);
			paintView.setShowMeasurementsMode(true);
			STLSplitter stlSplitter = m_ImageFrame.getSTLSplitter();

			if ((implants != null) && (implants.size() > 0)) {
				Vector<ImplantShape2D> implantShapes = new Vector<ImplantShape2D>();

				double pixelSize = cimage.getCalibScale();
				if (implants != null) {
					for (CImplant imp : implants) {
						// Deleted implants are not drawn.
						if (!imp.isDeleted()) {
							ImplantShape2D implant = new ImplantShape2D(imp, pixelSize);
							
							// attach the voxel data of the implant's STL source
							String stlSource = imp.getImplant().getSourceFile();
							// Implants without an STL source are drawn without voxel data.
							if (stlSource != null)
								implant.setVoxelBytes(stlSplitter.getVoxelBytes("geometries/implants/", stlSource));

							implantShapes.add(implant);
						}
					}
				}

				paintView.updateImplants(implantShapes);
			}

			int exportType = 0;
			
			fileName = DDXTools.createImageFileName(imgInfo, cimage.getAttributes());		
			Component source = this;
			
			// n++ passes the 1-based position of this image among numImages; it advances for every
			// image, written or not.
			String path = ImgExporter.exportImage(source, imgFolder, fileName, cdimage, numImages, n++, 
					exportType, false, format, m_ImagingProxy, 
					false, false, false,
					cpatient, operator, paintView, true);
			
			if (path != null) {
				// iNum advances only for images that were written, so the arrays stay packed from
				// index 0 and trailing slots remain null when some exports fail.
				iNum++;
				File file = new File(path);
				// The copied info records the size of the written file, not of the source image;
				// the length is cast to int.
				imgInfo.setImageSize((int) file.length());
				
				fileNames[iNum] = path;
				imageInfos[iNum] = imgInfo;
				imageAttribs[iNum] = cimage.getAttributes();
			}
		}


		// controller is the export view most recently opened by onDDXExport; this runs on the
		// writer thread.
		controller.setFileNames(imageInfos, fileNames);


	}

	
	public void onSmileDesignZipExport(LinkedList<CDecodedImage> imageList, String targetFileName, boolean sendAsProcessed) {
		
		// A stub sender dialog with no account info; it is never shown and is used only for its
		// case manager to build the package.
		CloudSenderDlg cloudSenderDlgStub = new CloudSenderDlg(m_CUser, m_App, 
				m_MainFrame, /* accInfo */null, false);

		cloudSenderDlgStub.initCloudCaseManager();
		
		cloudSenderDlgStub.getCloudCaseManager().createSmileDesignNonCloudPackage(imageList, targetFileName,
				sendAsProcessed);
		
	}
	
	
	public void onCloudExport() {
		onCloudExport(m_ImageFrame.getImageList(), false);
	}

	
	boolean m_CloudDlgIniting=false;
	JOptionPane m_notd = null;
	JDialog m_optionalWaitCloudInit;


	public synchronized void onCloudExport(LinkedList<CDecodedImage> imageList, boolean isSmileDesignExport) {
		
		if ( ! m_PermissionService.authorizedForExport())
			return;
		
		// Starts a new attempt only if none is initializing and no sender dialog is currently
		// visible.
		if ((m_CloudDlgIniting == false) && ((m_cloudSenderDlg == null) || (m_cloudSenderDlg.isVisible() == false))) {
			if (m_CloudServices == null) {
				m_CloudServices = m_App.getCloudServices();

				if (m_CloudServices == null) {
					RxLogWriter.LOG.info("Exception: Cloud services not available -> Abort opening Cloud export dlg.");
					return;
				}
			}
			
			// Set before the worker starts so further calls are refused until the dialog is shown
			// or the attempt ends; the method is synchronized, so the check and the set cannot
			// interleave.
			m_CloudDlgIniting = true;

			Thread authAndDialogThread = new Thread(new Runnable() {
				public void run() {
					boolean dialogOpenWaiting = false;
					
					try {
						Thread optionalImportDlgThread = new Thread() {
							public void run() {
								// Tooltips stay off while the modal wait dialog is visible and are
								// turned back on once it is hidden.
								ToolTipManager.sharedInstance().setEnabled(false);

								m_notd = new JOptionPane(ResApp.L_INITIALIZING, JOptionPane.INFORMATION_MESSAGE, 
									JOptionPane.OK_CANCEL_OPTION, /* icon */null,  new String[] { ResImg.L_CANCEL });

								m_optionalWaitCloudInit = m_notd.createDialog(XRayModule.this, ResImg.L_CLOUD_EXPORT);

								// The dialog cannot be closed from its title bar, and because it
								// is modal, setVisible(true) blocks this helper thread until the
								// dialog is hidden by the worker or the user presses Cancel.
								m_optionalWaitCloudInit.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
								m_optionalWaitCloudInit.setModal(true);
								m_optionalWaitCloudInit.setVisible(true);

								ToolTipManager.sharedInstance().setEnabled(true);
							}
						};
						
						// show a cancellable wait dialog while connecting to the cloud
						optionalImportDlgThread.start(); 

						CUser currentUser = m_App.getCurrentUser();
						boolean loginAndKeysOk = m_CloudServices.initCloudConnections(true);

						if (loginAndKeysOk &&
							 m_CloudServices.isAuthenticated(currentUser.getCPerson().getCloudUserName()) ) {

							CloudAccountInfo accInfo = m_CloudServices.getCloudAccountInformation(null);
							CloudResponseCarrier response = m_CloudServices.getAuthenticationResponse();
							// Cloud actions count as enabled only when a response exists and its
							// "Actions_Enabled" header is true.
							boolean cloudActionsEnabled = (response != null)
									&& HttpClientTools.getBooleanHeader(response.getHttpHeaders(), "Actions_Enabled");

							if (accInfo == null) {
								RxLogWriter.LOG.info("onCloudExport(): Account info null.");
								
								// With no account info, an error is shown only for a received
								// response whose status is not 200; a missing response is only
								// logged.
								if ((response == null) || (response.getHttpStatusCode() != 200)) {
									if (response != null) {
										CloudCaseView.showCloudErrorSt(response.getHttpStatusCode());
									}
									else RxLogWriter.LOG.info("XRayModule.onCloudExport: Cloud response not available");
								}
							}
							else if ( ! cloudActionsEnabled) {
								CloudCaseView.showCloudActionsNotEnabled();
							}
							// require additional authentication before creating a case
							else if ( ! CloudCaseManager.checkExtraAuthentication(m_App, m_CUser) ) {
								RxLogWriter.LOG.info("onCloudExport(): Extra login FAILED or CANCELLED.");
								// don't display cloud case creation.
							}
							else {
								m_cloudSenderDlg = null;
								m_cloudSenderDlg = new CloudSenderDlg(m_CUser, m_App, m_MainFrame, accInfo, false);
								m_cloudSenderDlg.initCloudCaseManager();
								CloudCaseManager cloudCaseManager = m_cloudSenderDlg.getCloudCaseManager();

								// package copies of the images, not the open images themselves
								LinkedList<CDecodedImage> transientCDImagelist = new LinkedList<>();
								
								for (CDecodedImage cdimage: imageList) {
									CDecodedImage cloneImage = cdimage.cloneImage();
									try {
										byte[] arrImage = cdimage.getCImage().getArrImage();
										cloneImage.getCImage().setImageArr(arrImage);

										BufferedImage processedImage = cdimage.getProcessedImage();
										cloneImage.setProcessedImage(processedImage);
										
										LinkedList<CAnnotation> cannosClone = cdimage.getCImage().cloneCAnnotations(true);
										cloneImage.getCImage().setCAnnotations(cannosClone);																		
									}
									catch (Exception e) { RxLogWriter.LOG.info("Cloud exception while cloning 2D image: "+e.getMessage()); }

									transientCDImagelist.add(cloneImage);
								}


								cloudCaseManager.init2DCloudPackage(transientCDImagelist, isSmileDesignExport);

								if (accInfo.getOrderStatus() == 0)
									RxLogWriter.LOG.info("Cloud order status inactive");

								dialogOpenWaiting = true;

								// open the cloud dialog on the EDT
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										try {
											if (m_optionalWaitCloudInit != null)
												m_optionalWaitCloudInit.setVisible(false);

											boolean continueToDlg = true;

											if (m_notd != null) {
												Object returnVal = m_notd.getValue();
												// a set value means the user pressed Cancel in the wait dialog
												if ((returnVal != null) && (returnVal != JOptionPane.UNINITIALIZED_VALUE)) {
													continueToDlg = false;
												}
											}

											if (m_cloudSenderDlg != null) {
												// A dialog that is no longer displayable, or a
												// cancelled wait, drops the sender dialog instead of
												// showing it.
												if ((continueToDlg) && (m_cloudSenderDlg.isDisplayable())) {
													m_cloudSenderDlg.setVisible(true);
												}
												else {
													RxLogWriter.LOG.info("Cloud dlg opening was cancelled by user");
													m_cloudSenderDlg = null;
												}
											}
										}
										catch (Exception e) {
											RxLogWriter.LOG.catching(e);
										}
										finally {
											// The EDT task owns clearing the re-entry flag once it
											// has been posted, so the flag stays set until the
											// dialog has been shown or dropped.
											m_CloudDlgIniting = false;
										}
									}
								});
								
								// This runs on the worker thread right after the EDT task is
								// queued, so it may take effect before or after the dialog becomes
								// visible.
								m_cloudSenderDlg.updateContactList(); // may come in to
																			// effect after
																			// having been
																			// set visible

							}
						}
					} catch (Exception e) {
						RxLogWriter.LOG.error("Failed to launch Cloud dialog: " + e.getMessage());
						m_CloudDlgIniting = false;
					} finally {
						// always close the wait dialog
						if (m_optionalWaitCloudInit != null)
							m_optionalWaitCloudInit.setVisible(false);

						// unless the EDT task clears the flag, clear it here
						if ( ! dialogOpenWaiting)
							m_CloudDlgIniting = false;

					}
				}
			});

			authAndDialogThread.start();

		}
		else
			RxLogWriter.LOG.debug("Cloud dialog already initing or open...");
	}


	@Override
	public String exportStlOrProfaceToCloudPackage(String path, CImage image, String filenameBase,
												   boolean isViewerPackage) {
		// Always returns null; this module writes no STL or face data into cloud packages.
		return null;
	}


	@Override
	public LinkedList<String> export3x3DforCloudPackage(String exportPath, String caseFileName, ExportCase exportCase,
														boolean anonymize) {
		// Always returns null; this module adds no 3D exports to cloud packages.
		return null;
	}

	@Override
	public CUser getCUserApprovalForExport(boolean pwdRequired) {
		LoginDialog approveDlg = new LoginDialog(m_MainFrame, m_App.getResourceProxy(), 
												true, /* passwordRequired */pwdRequired, ResImg.L_APPROVAL_FOR_EXPORT,
												RxText.T_ERR_APPROVAL, true, false);

		CUser cuser = approveDlg.getApproval(this);
		return cuser;
	}


	@Override
	public void writeImageInfoFile(CDecodedImage cdimage, String format, CPatient cpatient,
								   String infoFileWithoutSuffix, boolean anonymizeNameOnly,
								   String caseDescription, CUser user) {

		// A null user gives a null operator in the info file.
		CPerson operator = (user == null) ? null : user.getCPerson();
		// The info file path is the given base name plus ".txt".
		String infofilePath = infoFileWithoutSuffix+".txt";
		RxLogWriter.LOG.info("Cloud: Writing info file "+infofilePath);
		ImgExporter.writeInfoFile(cdimage, format, cpatient, operator,
								infofilePath, false, anonymizeNameOnly, caseDescription);
	}


	@Override
	public void exportDicomImage(CPatient cpatient, IRxApplication app, CDecodedImage cdImage,
								 File targetImgFolder, String fileName, boolean useProcImage, boolean anonymizeNameOnly) {

		ImgExporter.exportDicomImage(app.getMainFrame(), cpatient, app.getLocalSettings(), app.getCurrentUser(), 
				app, cdImage, targetImgFolder.getPath(), fileName, useProcImage, false, anonymizeNameOnly);			

	}


	//----------------- macOS full-screen handling -----------------

	boolean m_WasInFullScreenMode = false;
	boolean m_ProScanning;
	Process m_PROScannerProcess;
	Thread m_proscannerThread;

	protected void enterWindowedModeIfOnMac( ) {
		if ( ! UITools.isMac())
			return;

		RxLogWriter.LOG.info("XRayModule: enter windowed mode for OS X");

		m_WasInFullScreenMode = false;

		// Full screen is left only if it is active, and that is remembered so it can be restored
		// later; runAndWait returns after the FX thread has applied the change.
		if (m_App.isSetFullScreenMode()) {
			FxTools.runAndWait(() -> m_App.getPrimaryStage().setFullScreen(false));
			m_WasInFullScreenMode = true;
		}
	}


	protected void enterFullScreenModeIfOnMac( ) {
		if ( ! UITools.isMac())
			return;

		// Restores full screen only if enterWindowedModeIfOnMac left it; on other platforms both
		// methods do nothing.
		if (m_WasInFullScreenMode) {
			RxLogWriter.LOG.info("XRayModule: enter full screen mode for OS X");
			FxTools.runAndWait(() -> m_App.getPrimaryStage().setFullScreen(true));
		}
	}

    public void onCaptureCamThread()
    {
        CDicomAe cAe = null;
        boolean m_MppsEnabled = false;
        CStudy cStudy = null;
        MppsSenderThread mppsSenderThread = null;
        CSeries cSeries = null;
        PerformedProcedureStep performedProcedureStep = null;

        m_IntraCamActive = true;
        try
        {
            m_IntraCamLaunching = true;

            int port = 6910;
            port = CLocalSettings.getIntVal(44, port);
            String filename = "IntraCamExe.jar";
            if (UITools.isMac())
                filename = "IntraCamOSX.jar";

            URL location = getClass().getProtectionDomain().getCodeSource().getLocation();
            String urlstring = location.toString();
            boolean webstart = false;
            if (!UITools.isMac() && urlstring.toLowerCase().startsWith("http"))
            {
                RxLogWriter.LOG.debug("XRayModule:onCaptureCam:WebStart detected, check for " + filename);

                urlstring = urlstring.replaceFirst("Romexis.jar", filename);
                File local = new File(System.getProperty("java.io.tmpdir") + filename);
                filename = local.getAbsolutePath();

                RxLogWriter.LOG.debug("XRayModule:onCaptureCam:downloading " + filename + " to temp from:" + urlstring);

                FileTransfer tf = new FileTransfer();
                tf.download(new URL(urlstring), local);

                local = new File(System.getProperty("java.io.tmpdir") + "intracamJ.dll");
                urlstring = urlstring.replaceFirst("IntraCamExe.jar", "intracamJ.dll");
                tf.download(new URL(urlstring), local);

                local = new File(System.getProperty("java.io.tmpdir") + "intracam.dll");
                urlstring = urlstring.replaceFirst("intracamJ.dll", "intracam.dll");
                tf.download(new URL(urlstring), local);

                local = new File(System.getProperty("java.io.tmpdir") + "intracam.ini");
                urlstring = urlstring.replaceFirst("intracam.dll", "intracam.ini");
                tf.download(new URL(urlstring), local);

                webstart = true;
            }

            String tempdir = System.getProperty("java.io.tmpdir");
            String execs = "";

            LinkedList<String> args = new LinkedList<>();

            boolean bExternalApp = false;
            LaunchTarget target = null;

            if (!UITools.isMac())
            {
                // search for a 32bit jvm on windows, fall back to the default java command
                String jvmCmd = RxTools.getCanonicalPathToJavaCmd(true);
                if (jvmCmd == null)
                {
                    RxLogWriter.LOG.info("XRayModule: onCaptureCamThread(): WARNING, could not find 32bit java");
                    jvmCmd = "java";
                }

                if (webstart)
                {
                    execs = "cmd /C cd " + tempdir + " & ";
                    execs += (jvmCmd + " -Xmx300m -jar " + filename + " " + port + " " + RxProperties.getIntProperty(RxProperties.KEY_N_MONITOR) + " " + (m_App.isSSLEnabled() ? 1 : 0));
                }
                else
                {
                    int enabledExternalApp = CLocalSettings.getIntVal(3110);
                    if (enabledExternalApp == 1)
                    {
                        target = DbTools.getDefaultLaunchTarget(m_BaseProxy, 4, null, 33);
                        if (target != null && target.getName() != null)
                        {
                            bExternalApp = true;
                        }
                    }

                    if (!bExternalApp)
                    {
                        args.add(jvmCmd);
                        args.add("-Xmx300m");
                        args.add("-jar");
                        args.add(filename);
                        args.add("" + port);
                        args.add("" + RxProperties.getIntProperty(RxProperties.KEY_N_MONITOR));
                        args.add("" + (m_App.isSSLEnabled() ? 1 : 0));
                    }
                }
            }
            else
            {
                // check java version, if java 6 ==> use QT capture with 32bit
                boolean bUseNewJAR = true;

                String jvmCmd = RxClientTools.get32bitJavaCmd();
                if (jvmCmd != null && jvmCmd.contains("1.6.0"))
                {
                    filename = "IntraCamQTExe.jar";
                    bUseNewJAR = false;
                }

                if (bUseNewJAR)
                    jvmCmd = RxTools.getCanonicalPathToJavaCmd();

                args.add(jvmCmd);
                if (!bUseNewJAR)
                    args.add("-d32");
                args.add("-Xmx300m");
                args.add("-jar");
                args.add(filename);
                args.add("" + port);

                if (bUseNewJAR)
                {
                    args.add("" + RxProperties.getIntProperty(RxProperties.KEY_N_MONITOR));
                    args.add("" + (m_App.isSSLEnabled() ? 1 : 0));
                }
            }

            int value = RxSettings.getGN(RxSettings.KEY_GN_DICOM_MPPS_ENABLED, 0);
            m_MppsEnabled = (value == 1) ? true : false;

            // MPPS needs a worklist entry
            if (m_WorklistEntry == null)
            {
                m_MppsEnabled = false;
            }

            if (m_MppsEnabled)
            {
                RxLogWriter.LOG.debug("Sending DICOM MPPS messages");

                cAe = DbTools.getDicomAE(m_ImagingProxy, this, 191, "DICOM MPPS");

                if (cAe == null)
                {
                    RxLogWriter.LOG.info("MPPS enabled but AE not defined!");
                    return;
                }
                Series series = new Series();
                series.setSeriesNumber(10);
                String strUID = DicomTools.generateUID(m_CPatient.getPersonID());
                series.setSeriesInstanceUID(strUID);

                int date = RxTimeTools.getDateInt();
                int time = RxTimeTools.getTimeInt();

                series.setSeriesDate(date);
                series.setSeriesTime(time);
                series.setModality("XC");

                cSeries = new CSeries(series);

                RxLogWriter.LOG.info("MPPS N-CREATE message will be sent.");

                performedProcedureStep = new PerformedProcedureStep();
                if (mppsSenderThread != null)
                {
                    mppsSenderThread.interruptThread();
                }
                int clientWsID = m_ClientWorkstation.getDeviceID();
                mppsSenderThread = new MppsSenderThread(DcmMppsScu.N_CREATE, null, performedProcedureStep, m_CPatient, m_WorklistEntry, cStudy,
                        cSeries, clientWsID, cAe);
                mppsSenderThread.startThread(m_DicomProxy);
            }

            enterWindowedModeIfOnMac();

            m_IntraCamLaunching = false;
            RxLogWriter.LOG.debug("XRayModule:onCaptureCam:starting intracam process:");
            if (webstart)
            {
                RxLogWriter.LOG.info("XRayModule: onCaptureCamThread: starting (WebStart): " + execs, true);
                m_IntraCamProcess = Runtime.getRuntime().exec(execs);
            }
            else
            {
                RxLogWriter.LOG.info("XRayModule: onCaptureCamThread: starting: " + Arrays.toString(args.toArray()), true);
                // launch the intracam exe
                if(!bExternalApp)
                {
                    ProcessBuilder builder = new ProcessBuilder(args);
                    builder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
                    builder.redirectError(ProcessBuilder.Redirect.INHERIT);
                    m_IntraCamProcess = builder.start();

                    if (IntraCamProperties.isPreviousIntracamFocusImpl())
                    {
                        RxLogWriter.LOG.info("XRayModule: onCaptureCamThread: set focus with previous impl");

                        // bring the main frame to front once
                        m_MainFrame.setAlwaysOnTop(true);
                        m_MainFrame.toFront();
                        m_MainFrame.requestFocus();
                        m_MainFrame.setAlwaysOnTop(false);
                    }
                }
                else
                {
                    args.add(target.getPath()); // set the PATH of the external app
                    String szCmdLine = target.getCommandLine();
                    StringTokenizer tokenizer = null;
                    boolean bFound = false;
                    String arg = null;
                    int nPos = 0;

                    int enabledImportFolder = CLocalSettings.getIntVal(309);
                    String importCamFolderName = CLocalSettings.getStringVal(3109, true);

                    // First case is with tokens: "/.."
                    if(szCmdLine.contains("/f"))
                    {
                        tokenizer = new StringTokenizer(szCmdLine, "/");
                        bFound = tokenizer.hasMoreTokens();

                        if(bFound)
                        {
                            while(tokenizer.hasMoreTokens())
                            {
                                arg = tokenizer.nextToken();

                                if(arg.contains("%F"))
                                {
                                    nPos = arg.indexOf("%F");
                                    arg = arg.substring(0, nPos) + m_CPatient.getFirstName().trim() + "\"";
                                }
                                else
                                if(arg.contains("%L"))
                                {
                                    nPos = arg.indexOf("%L");
                                    arg = arg.substring(0, nPos) + m_CPatient.getLastName().trim() + "\"";
                                }
                                else
                                if(arg.contains("%V"))
                                {
                                    nPos = arg.indexOf("%V");

                                    if(enabledImportFolder == 1 && !importCamFolderName.isEmpty())
                                        arg = arg.substring(0, nPos) + importCamFolderName.trim() + "\"";
                                }

                                args.add("/" + arg);

                            }
                        }
                    }
                    else
                    // else, the second case is with tokens: "--.."
                    {
                        tokenizer = new StringTokenizer(szCmdLine, "--");
                        bFound = tokenizer.hasMoreTokens();

                        if(bFound)
                        {
                            while(tokenizer.hasMoreTokens())
                            {
                                arg = tokenizer.nextToken();

                                if(arg.contains("%F"))
                                {
                                    nPos = arg.indexOf("%F");
                                    arg = arg.substring(0, nPos) + m_CPatient.getFirstName().trim() + "\"";
                                }
                                else
                                if(arg.contains("%L"))
                                {
                                    nPos = arg.indexOf("%L");
                                    arg = arg.substring(0, nPos) + m_CPatient.getLastName().trim() + "\"";
                                }
                                else
                                if(arg.contains("%V"))
                                {
                                    nPos = arg.indexOf("%V");

                                    if(enabledImportFolder == 1 && !importCamFolderName.isEmpty())
                                        arg = arg.substring(0, nPos) + importCamFolderName.trim() + "\"";
                                }

                                args.add("--" + arg);

                            }
                        }
                        else
                        {
                            // look for simple token "-.." as final case: (First Name, Last Name)
                            tokenizer = new StringTokenizer(szCmdLine, "-");
                            bFound = tokenizer.hasMoreTokens();

                            if(bFound)
                            {
                                while(tokenizer.hasMoreTokens())
                                {
                                    arg = tokenizer.nextToken();

                                    if(arg.contains("%F"))
                                    {
                                        nPos = arg.indexOf("%F");
                                        arg = arg.substring(0, nPos) + m_CPatient.getFirstName().trim() + "\"";
                                    }
                                    else
                                    if(arg.contains("%L"))
                                    {
                                        nPos = arg.indexOf("%L");
                                        arg = arg.substring(0, nPos) + m_CPatient.getLastName().trim() + "\"";
                                    }
                                    else
                                    if(arg.contains("%V"))
                                    {
                                        nPos = arg.indexOf("%V");

                                        if(enabledImportFolder == 1 && !importCamFolderName.isEmpty())
                                            arg = arg.substring(0, nPos) + importCamFolderName.trim() + "\"";
                                    }

                                    args.add("-" + arg);

                                }
                            }
                        }
                    }

                    RxLogWriter.LOG.debug(args);
                    m_IntraCamProcess = new ProcessBuilder(args).start();
                }
            }

            // try to get the RMI reference of the intracam application for
            // communicating
            boolean communicationError = true;
            try
            {
                RMISSLClientSocketFactory.setSSLEnabled(m_App.isSSLEnabled());
                RMISSLServerSocketFactory.setSSLEnabled(m_App.isSSLEnabled());
                RMISSLUtils.initializeRMISocketFactory();

                Thread.sleep(1000); // give the intracam some time to register
                Registry registry = LocateRegistry.getRegistry("127.0.0.1", port, RMISSLClientSocketFactory.getInstance());
                Remote remote = registry.lookup("ROMEXIS_INTRACAM");

                RxLogWriter.LOG.info("XRayModule:onCaptureCam: intracam communication started: remote:" + remote.getClass().getName());

                // register listener
                m_RMIEventListener = (IRMIEventListener) remote;
                // notify intracam that it is active
                m_RMIEventListener.eventReceived(8);
                communicationError = false;
            }
            catch (Exception exx)
            {
                RxLogWriter.LOG.info("XRayModule:onCaptureCam: intracam process not found: retry after 10 seconds");
            }
            if (communicationError)
            {
                try
                {
                    Thread.sleep(3000); // give the intracam some more time to register
                    Registry registry = LocateRegistry.getRegistry("127.0.0.1", port, RMISSLClientSocketFactory.getInstance());
                    Remote remote = registry.lookup("ROMEXIS_INTRACAM");

                    RxLogWriter.LOG.info("XRayModule:onCaptureCam: intracam communication started: remote:" + remote.getClass().getName());

                    // register listener
                    m_RMIEventListener = (IRMIEventListener) remote;
                    communicationError = false;
                }
                catch (Exception exxz)
                {
                    RxLogWriter.LOG.debug("XRayModule:onCaptureCam:error looking up remote in registry:" + exxz);
                    RxLogWriter.LOG.error("XRayModule: onCaptureCamThread: ERROR: Communication with intracam process failed", exxz);
                }
            }

            // wait for process termination
            m_IntraCamProcess.waitFor();

            int blen = m_IntraCamProcess.getInputStream().available();
            if (blen > 0)
            {
                byte[] buf = new byte[blen];
                m_IntraCamProcess.getInputStream().read(buf);
                System.out.write(buf);
            }

            blen = m_IntraCamProcess.getErrorStream().available();
            if (blen > 0)
            {
                byte[] buf = new byte[blen];
                m_IntraCamProcess.getErrorStream().read(buf);
                System.out.write(buf);
            }
            RxLogWriter.LOG.info("XRayModule:onCaptureCam:intracam process ended");
        }
        catch (Exception ex)
        {
            RxLogWriter.LOG.error("XRayModule: onCaptureCamThread: ERROR, intraCam process", ex);
            String message = "Failed to start intracam process, " + ex.getMessage();
            JOptionPane.showMessageDialog(this, message, ResImg.L_INTRACAM_ERR, JOptionPane.ERROR_MESSAGE);
        }
        finally
        {
            m_IntraCamActive = false;
            m_RMIEventListener = null;
            m_IntraCamLaunching = false;
        }

        // process ended enter full screen
        if (UITools.isMac())
        {
            enterFullScreenModeIfOnMac();
            Application.getApplication().requestForeground(true);
        }

        try
        {
            // now check read in all captured images subsequently deleting them
            // works only if temp dir is set exclusively for temp images
            int imageno = 0;
            AbstractList<CDecodedImage> capturedImages = new ArrayList<CDecodedImage>();

            // Serial Number for USB Camera
            String szUSBserialNumber = null;
            
            while (true)
            {
                BufferedImage image = null;
                String path = "";

                try
                {
                    path = FileTools.getTempDir() + "PmIntraCam" + imageno + ".png";
                    image = ImageIO.read(new File(path));

                    // after read was succesfull delete file
                    if (!new File(path).delete())
                    {
                        RxLogWriter.LOG.info("XRayModule:onCaptureCam: Failed to delete file:" + path);
                    }

                    // INTRACAM's file has style: PmIntraCam_"USB serial number"".png"
                    // Store the serial number into a variable
                    File folder = new File(FileTools.getTempDir());
                    String strBegin = "PmIntraCam_";
                    LinkedList<File> tempFiles = FileTools.findFilesBeginFromFolder(folder, strBegin);

                    if (tempFiles != null && tempFiles.size() > 0)
                    {
                        for (int i = 0; i < tempFiles.size(); i++)
                        {
                            File file = tempFiles.get(i);
                            String strName = file.getName();
                            szUSBserialNumber = StrTools.getSubStringBetweenSeps(strName, "_", "\\.");

                            if(szUSBserialNumber == null)
                            {
                                RxLogWriter.LOG.info("XRayModule:onCaptureCam: Could not find/parse USB serial number");
                            }
                            else
                            {
                                RxLogWriter.LOG.info("XRayModule:onCaptureCam: Serial number: " + szUSBserialNumber);
                            }

                            boolean bRet = file.delete();
                            if (!bRet)
                                RxLogWriter.LOG.info("XRayModule:onCaptureCam: Failed to delete file:" + strName);
                        }
                    }
                    
                }
                catch (Exception e)
                {
                    RxLogWriter.LOG.info("XRayModule:onCaptureCam:no image from intracam:" + e);

                    /*
                    *   Retrieve images and avis from Intracam import folder
                    */
                    int enabledImportFolder = CLocalSettings.getIntVal(309);
                    String importCamFolderName = CLocalSettings.getStringVal(3109, true);

                    // check for enabled folder import option
                    if(enabledImportFolder == 1 && !importCamFolderName.isEmpty())
                    {
                        File importCamFolder = new File(importCamFolderName);
                        LinkedList<File> TIFFfiles = FileTools.findFilesFromFolder(importCamFolder, "tif", true);
                        LinkedList<File> JPEGfiles = FileTools.findFilesFromFolder(importCamFolder, "jpg", true);
                        
                        String path1 = "";
                        
                        for(File fileI:TIFFfiles)
                        {
                            BufferedImage image1 = null;
                            try
                            {
                                image1 = ImageIO.read(fileI);
                                boolean bRet = fileI.delete();
                                if(!bRet) {RxLogWriter.LOG.info("XRayModule:onCaptureCam: Failed to delete file:" + fileI.getAbsolutePath());}
                                if(image1 != null)
                                    addCamImageToList(capturedImages, image1, "jpg", szUSBserialNumber, m_MppsEnabled, cSeries);
                                else
                                    RxLogWriter.LOG.info("XRayModule:onCaptureCam: Image == NULL:" + fileI.getAbsolutePath());
                            }
                            catch(Exception ex)
                            {
                                RxLogWriter.LOG.info("XRayModule:onCaptureCam: Failed to read image:" + fileI.getAbsolutePath());
                            }

                        }

                        for(File fileI:JPEGfiles)
                        {
                            BufferedImage image1 = null;
                            try
                            {
                                image1 = ImageIO.read(fileI);
                                boolean bRet = fileI.delete();
                                if(!bRet) {RxLogWriter.LOG.info("XRayModule:onCaptureCam: Failed to delete file:" + fileI.getAbsolutePath());}
                                if(image1 != null)
                                    addCamImageToList(capturedImages, image1, "jpg", szUSBserialNumber, m_MppsEnabled, cSeries);
                                else
                                    RxLogWriter.LOG.info("XRayModule:onCaptureCam: Image == NULL:" + fileI.getAbsolutePath());
                            }
                            catch(Exception ex)
                            {
                                RxLogWriter.LOG.info("XRayModule:onCaptureCam: Failed to read image:" + fileI.getAbsolutePath());
                            }

                        }

                        // Check potential *.xml files and delete it if any
                        LinkedList<File>tempXMLFiles = FileTools.findFilesFromFolder(importCamFolder, "xml");
                        // Now delete tmp files
                        if (tempXMLFiles != null && tempXMLFiles.size() > 0)
                        {
                            RxLogWriter.LOG.debug("XRayModule: Found XML files...remove them.");

                            for (int i = 0; i < tempXMLFiles.size(); i++)
                            {
                                File file = tempXMLFiles.get(i);

                                boolean bRet = file.delete();
                                if (!bRet)
                                    RxLogWriter.LOG.debug("onOK: FAILED to delete XML file: " + file.getAbsolutePath());
                            }
                        }

                    }

                    if (!capturedImages.isEmpty())
                    {
                        boolean studyView = false;
                        setCapturedImages(capturedImages, null, studyView, 2);
                    }

                    String comment = "IntraCamExe Video";
                    String fileName = "";
                    String attrs = AttributeType.getTag(AttributeType.CUSTOM);

                    // Videos from the IntraExe, start with number 1. e.g. PmIntraCamVideo1.avi
                    imageno = 1;
                    boolean bExit = false;

                    do
                    {
                        BufferedImage image1 = null;
                        String path1 = "";
                        try
                        {
                            path1 = FileTools.getTempDir() + "PmIntraCamVideo" + imageno + ".avi";
                            File fVidAttach = new File(path1);

                            if (fVidAttach.exists())
                            {
                                boolean bRet = AttachmentPanel.insertAttachment(m_App, fVidAttach, comment, attrs);
                                if (!bRet)
                                    RxLogWriter.LOG.info("XRayModule:onCaptureCam: Could not save file as attachment: " + path1);
                                else
                                {
                                    if(!fVidAttach.delete())
                                    {
                                        RxLogWriter.LOG.info("XRayModule:onCaptureCam: FAILED to delete file : " + path1);
                                    }
                                }
                            }
                            else
                                bExit = true;
                        }
                        catch (Exception ex)
                        {
                            RxLogWriter.LOG.info("XRayModule:onCaptureCam: no more AVI IntraCamExe video file: " + path1);
                            bExit = true;
                            break;
                        }

                        imageno++;

                        if (imageno > 100)
                            bExit = true;
                    }
                    while (!bExit);

                    // MP4 file ?
                    imageno = 1;
                    bExit = false;

                    do
                    {
                        BufferedImage image1 = null;
                        String path1 = "";
                        try
                        {
                            path1 = FileTools.getTempDir() + "PmIntraCamVideo" + imageno + ".mp4";
                            File fVidAttach = new File(path1);

                            if (fVidAttach.exists())
                            {
                                boolean bRet = AttachmentPanel.insertAttachment(m_App, fVidAttach, comment, attrs);
                                if (!bRet)
                                    RxLogWriter.LOG.info("XRayModule:onCaptureCam: Could not save file as attachment: " + path1);
                                else
                                {
                                    if(!fVidAttach.delete())
                                    {
                                        RxLogWriter.LOG.info("XRayModule:onCaptureCam: FAILED to delete file : " + path1);
                                    }
                                }
                            }
                            else
                                bExit = true;
                        }
                        catch (Exception ex)
                        {
                            RxLogWriter.LOG.info("XRayModule:onCaptureCam: no more AVI IntraCamExe video file: " + path1);
                            bExit = true;
                            break;
                        }

                        imageno++;

                        if (imageno > 100)
                            bExit = true;
                    }
                    while (!bExit);

                    // MOV file ?
                    imageno = 1;
                    bExit = false;

                    do
                    {
                        String path1 = "";
                        try
                        {
                            path1 = FileTools.getTempDir() + "PmIntraCamVideo" + imageno + ".mov";
                            File fVidAttach = new File(path1);

                            if (fVidAttach.exists())
                            {
                                boolean bRet = AttachmentPanel.insertAttachment(m_App, fVidAttach, comment, attrs);
                                if (!bRet)
                                    RxLogWriter.LOG.info("XRayModule:onCaptureCam: Could not save file as attachment: " + path1);
                                else
                                {
                                    if(!fVidAttach.delete())
                                    {
                                        RxLogWriter.LOG.info("XRayModule:onCaptureCam: FAILED to delete file : " + path1);
                                    }
                                }
                            }
                            else
                                bExit = true;
                        }
                        catch (Exception ex)
                        {
                            RxLogWriter.LOG.info("XRayModule:onCaptureCam: no more AVI IntraCamExe video file: " + path1);
                            bExit = true;
                            break;
                        }

                        imageno++;

                        if (imageno > 100)
                            bExit = true;
                    }
                    while (!bExit);
                    
                    if (enabledImportFolder == 1 && !importCamFolderName.isEmpty())
                    {
                        try
                        {
                            File importCamFolder = new File(importCamFolderName);

                            LinkedList<File> MPEGfiles = FileTools.findFilesFromFolder(importCamFolder, "mpg", true);
                            LinkedList<File> AVIfiles = FileTools.findFilesFromFolder(importCamFolder, "avi", true); // .avi extension
                            LinkedList<File> MP4files = FileTools.findFilesFromFolder(importCamFolder, "mp4", true);

                            String path1 = "";

                            comment = "Imported MPEG Video";

                            for(File fileV:MPEGfiles)
                            {
                                boolean bRet = AttachmentPanel.insertAttachment(m_App, fileV, comment, attrs);
                                if (!bRet)
                                {
                                    path1 = fileV.getAbsolutePath();
                                    RxLogWriter.LOG.info("XRayModule:onCaptureCam: Could not save file as attachment: " + path1);
                                }
                                else
                                {
                                    if(!fileV.delete())
                                    {
                                        RxLogWriter.LOG.info("XRayModule:onCaptureCam: FAILED to delete file : " + fileV.getAbsolutePath());
                                    }
                                }

                            }

                            comment = "Imported AVI Video";

                            for(File fileV:AVIfiles)
                            {
                                boolean bRet = AttachmentPanel.insertAttachment(m_App, fileV, comment, attrs);
                                if (!bRet)
                                {
                                    path1 = fileV.getAbsolutePath();
                                    RxLogWriter.LOG.info("XRayModule:onCaptureCam: Could not save file as attachment: " + path1);
                                }
                            }

                            comment = "Imported MP4 Video";

                            for(File fileV:MP4files)
                            {
                                boolean bRet = AttachmentPanel.insertAttachment(m_App, fileV, comment, attrs);
                                if (!bRet)
                                {
                                    path1 = fileV.getAbsolutePath();
                                    RxLogWriter.LOG.info("XRayModule:onCaptureCam: Could not save file as attachment: " + path1);
                                }
                            }
                        }
                        catch (Exception ex2)
                        {
                            RxLogWriter.LOG.info("XRayModule:onCaptureCam: Could not open cam import folder: " +  importCamFolderName);
                        }

                    }

                    // finish while ()
                    break;

                }

                // add and save file
                if (image != null)
                {
                    addCamImageToList(capturedImages, image, "jpg", szUSBserialNumber, m_MppsEnabled, cSeries);
                }
                else
                    RxLogWriter.LOG.info("XRayModule:onCaptureCam: Image == NULL:" + path);

                imageno++;
            }
            // end of while(...) , check for intracam captured images
        }
        catch (Exception cx)
        {
            RxLogWriter.LOG.info("XRayModule:onCaptureCam: intracam error:" + cx);
        }

        if (m_MppsEnabled)
        {
            if (mppsSenderThread != null)
            {
                mppsSenderThread.interruptThread();
            }
            // prepare a thread for sending Dicom MPPS
            String discontinuationCode = null;
            mppsSenderThread = new MppsSenderThread(DcmMppsScu.N_SET, discontinuationCode, performedProcedureStep, m_CPatient, m_WorklistEntry, cStudy,
                    cSeries, m_ClientWorkstation.getDeviceID(), cAe);
            mppsSenderThread.startThread(m_DicomProxy);
        }

    }

    private boolean addCamImageToList(AbstractList<CDecodedImage> capturedImages, BufferedImage image,
    		String imageFormat, String szUSBserialNumber, boolean bMppsEnabled, CSeries cSeries) {
    	return addCamImageToList(capturedImages, image, null, imageFormat, szUSBserialNumber, bMppsEnabled, cSeries);
    }

    /** Add a captured image to the captured images list.
     * @param capturedImages The list where to add
     * @param image The image
     * @param imageArr Encoded image data, or null to encode the image
     * @param imageFormat Image format
     * @param szUSBserialNumber USB serial number of the capturing device
     * @param bMppsEnabled True if the image is also added to the series
     * @param cSeries The series to add the image to
     * @return true = success */
    private boolean addCamImageToList(AbstractList<CDecodedImage> capturedImages, BufferedImage image, byte[] imageArr, 
    				String imageFormat, String szUSBserialNumber, boolean bMppsEnabled, CSeries cSeries) {

    	/* Save the captured image */
        boolean bRet = false;
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setBitDepth(ImageTools.getBitDepth(image));
        imageInfo.setImageFormat(imageFormat);
        if (m_CPatient != null) {
        	imageInfo.setPatientID(m_CPatient.getPersonID());
        }
        if (m_CUser != null) {
        	imageInfo.setUpdatedBy(m_CUser.getPersonID());
        }
        imageInfo.setImageType(CImage.TYPE_PHOTO);
        imageInfo.setImageSource(2);
        try {
        	// Generate image data and insert into DB 
        	byte[] arrImage = (imageArr != null) ? imageArr : ImageTools.getImageAsByteArr(image, imageInfo.getImageFormat());
        	CImage capturedImage = new CImage(imageInfo, arrImage);
        	// Width and height attributes are written only when a decoded image is present.
        	if (image!=null) {
        		// Store the original image width and height
        		capturedImage.replaceAttribute(CImage.AT_WIDTH, image.getWidth());
        		capturedImage.replaceAttribute(CImage.AT_HEIGHT, image.getHeight());
        	}
            if (m_CUser != null) {
	            capturedImage.replaceAttribute(CImage.AT_OPERATOR_ID, m_CUser.getPersonID());
	            imageInfo.setOperatorID(m_CUser.getPersonID());
            }
            if (szUSBserialNumber != null) {
	            capturedImage.replaceAttribute(CImage.AT_DETECTOR_ID, szUSBserialNumber);
            }
            boolean returnData = false;
            
            CStudy cstudy = null;

	        // Worklist data is attached before the insert so it is stored with the image.
	        if (m_WorklistEntry != null) {
	        	PMDcmTools.addWorklistInfo(capturedImage, m_WorklistEntry);
	        }
    		// The study argument is always null here, so the image is stored without a study.
    		capturedImage = ImageTools.insertImage(m_ImagingProxy, m_CPatient, cstudy, capturedImage, arrImage, m_ClientWorkstation.getDeviceID(), false);
        	
	        CDecodedImage cdimage = new CDecodedImage(capturedImage);
            cdimage.setImage(image);
            capturedImages.add(cdimage);
            // A true bMppsEnabled requires a non-null cSeries. The image is already in
            // capturedImages when the series is updated.
            if (bMppsEnabled) {
            	cSeries.addImage(cdimage);
            }
            bRet = true;
        } catch (Throwable e) {
            RxLogWriter.LOG.info("Failed to save image: " + e.toString());
            RxLogWriter.LOG.catching(e);
            JOptionPane.showMessageDialog(this, "Failed to save image\n" +
            		e.getMessage(),
            		ResImg.L_CAPTURE_CAM, JOptionPane.ERROR_MESSAGE);
            bRet = false;
        }
        return bRet;
    }
    
    /** Initialize Twain library.
     * Note that this does not actually initialize Twain, but the library itself.
     * @return false on error */
    private boolean initTwainLib() {
		if (m_TwainWrapper == null) {
			// Nothing is constructed when the native library did not load.
			if (!TwainWrapper.isLoaded()) {
				JOptionPane.showMessageDialog(m_MainFrame, "Failed to load library PmTwainJ\n",
						ResImg.T_TWAIN_ERROR, JOptionPane.ERROR_MESSAGE);
				return false;
			}
			m_TwainWrapper = new TwainWrapper();
			try {
				m_TwainWrapper.init();
			} catch (Throwable e) {
				JOptionPane.showMessageDialog(m_MainFrame, "Failed to initialize TWAIN\n" +
						e.getMessage(),
						ResImg.T_TWAIN_ERROR, JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		return true;
    }
  
    /** Capture from PSP scanner. 
     * @param cstudy If not null, add any new images to this study.
     * @param cplan If not null, assign any new images to this imaging plan, and, if some
     * images are for retake, add them as such.
     * @param tempDir The temporary working directory.
     * */
    private LinkedList<CDecodedImage> captureProScanner(CStudy cstudy, CImagingPlan cplan, String tempDir) {
		return captureStudy(false, cstudy, cplan, tempDir, null);
    }
    
    /** Capture from TWAIN scanner. 
     * @param cstudy If not null, add images to this study.
     * */
    private LinkedList<CDecodedImage> captureTWAINStudy(CStudy cstudy, CImagingPlan cplan, String tempDir, TwainSource ts) {
		return captureStudy(true, cstudy, cplan, tempDir, ts);
    }
    
    /** Do the actual capture operation.
     * @param isTwainCapture true if capturing from Twain impl, else Pm ProScanner impl
     * @param cstudy If not null, add new images to this study.
     * @param cplan If not null, assign any new images to this imaging plan
     * @param tempDir The temporary working directory.
     * @param twainSource If isTwainCapture, names the source twain device */
    private LinkedList<CDecodedImage> captureStudy(boolean isTwainCapture, CStudy cstudy, CImagingPlan cplan,
    							String tempDir, TwainSource twainSource) {
        Frame frame = m_MainFrame; // Logically belongs to this application
        LinkedList<CDecodedImage> capturedImages = null;
        String strBegin;
        if (isTwainCapture) {
        	strBegin = "twainfiles";
        } else {
        	strBegin = "_pm_proscanner_files_";
        }
		
		/* Delete any temporary 'proscanner files' left over from
		 * previous runs. */
        File fileTemp = new File(tempDir);
        // Leftover files are deleted before the dialog opens. The prefixes differ from those used
        // for cleanup after capture.
        LinkedList<File> tempPathFiles = FileTools.findFilesBeginFromFolder(fileTemp,strBegin);
		for (File file : tempPathFiles) {
			if (file.exists()) {
				file.delete();
			}
		}
        PspCaptureDlg proscanCaptureDlg = null;
        if (isTwainCapture) {
	        proscanCaptureDlg = new TWAINCaptureDlg(frame, ResImg.L_TB_H_TWAIN_CAPTURE + " - "  + getPatientNameString(m_CPatient),
					m_ImagingProxy,
					m_CPatient,
					isPatientPregnant(),
					getPrimaryToothMask(),
					m_WorklistEntry,
					m_CUser,
					m_ClientWorkstation.getDeviceID(),
					cstudy,
					cplan,
					false,
					twainSource);
        } else {
	        proscanCaptureDlg = new ProScannerCaptureDlg(frame, ResImg.L_TB_H_PROSCANNER + " - "  + getPatientNameString(m_CPatient),
						m_ImagingProxy,
						m_CPatient,
						isPatientPregnant(),
						getPrimaryToothMask(),
						m_WorklistEntry,
						m_CUser,
						m_ClientWorkstation.getDeviceID(),
						cstudy,
						cplan,
						false);
        }
		proscanCaptureDlg.setVisible(true, false);
        // Any return value other than 0 leaves capturedImages null, so callers must handle a null
        // result.
        if (proscanCaptureDlg.getReturnValue() == 0) {
        	if (isTwainCapture) {
        		capturedImages = ((TWAINCaptureDlg)proscanCaptureDlg).getCapturedImages();
        	} else {
        		capturedImages = ((ProScannerCaptureDlg)proscanCaptureDlg).getCapturedImages();
        	}
        	if (capturedImages != null) {
        		if (cplan!=null && capturedImages.size() > 0) {
        			// The updated plan replaces cplan so the retake search below sees the image
        			// IDs just assigned.
        			cplan = updatePlan(capturedImages, cplan, cstudy);
        		
                    /* Handle possible retake images */
                    if (cstudy == null) { // If caller did not provide study
                    	LinkedList<PlanImage> planImages = cplan.getPlanImages();
                    	// Loop through all plan images to find out which ones are
                    	// retakes, if any
                    	for (PlanImage planImage : planImages) {
                    		int retakeFromID = planImage.getRetakeOfImageID();
                    		int imageID = planImage.getImageID();
                    		// IDs of 0 or less mean unset; both the original and the new image
                    		// must exist.
                    		if (retakeFromID > 0 && imageID > 0) {
	    		            	for (CDecodedImage cdimage : capturedImages) {
	    		            		if (cdimage.getImageID() == imageID) {
	    		            			try {
	    		            				cstudy = m_ImgContext.addRetakeToStudy(m_ImagingProxy,
	    		            						retakeFromID,
	    		            						cdimage,
	    		            						m_CUser.getPersonID());
	    		            			} catch (Throwable e) {
	    		            				RxLogWriter.LOG.catching(e);
	    		            				JOptionPane.showMessageDialog(m_MainFrame, "Failed to add image to study\n" +
	    		            						e.getMessage(),
	    		            						RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
	    		            			}
	    		            		}
	    		            	}
                    		}
                    	}
            	    }
        		} // End handling retake images
                /* Delete any remaining temporary capture files */
        		if (capturedImages != null && capturedImages.size() > 0) {
        			if (isTwainCapture) {
    		    		strBegin = "_PM_TWAIN_";
    		    	} else {
    		    		strBegin = "_pm_proscanner_";
    		    	}
        			fileTemp = new File(tempDir);
        			LinkedList<File> tempFiles = FileTools.findFilesBeginFromFolder(fileTemp, strBegin);
        			for (File file : tempFiles) {
        				if (file.exists()) {
        					file.delete();
        				}
        			}
        		}
        	}
        }
        return capturedImages;
    }
    
    /** Add study to the database.
     * @param study The study to insert.
     * @return The inserted study.
	 * @throws Exception */
    private Study insertStudy(Study study) throws Exception {
	        // A UID is generated only when none is set, so UIDs taken from the worklist are kept.
	        if (study.getStudyInstanceUID() == null) { // Generate new UID
	            study.setStudyInstanceUID(DicomTools.generateUID(1));
	        }
	        // Requires m_CPatient and m_CUser to be non-null, unlike addCamImageToList.
	        study.setPatientID(m_CPatient.getPersonID());
	        study.setUpdatedBy(m_CUser.getPersonID());
	        // A study date of 0 means unset. Date and time are then taken together from the
	        // current clock.
	        if (study.getStudyDate() == 0) {
	        	RxDateTime dateTime = RxTimeTools.getRxDateTime();
	        	study.setStudyDate(dateTime.m_Date);
	        	study.setStudyTime(dateTime.m_Time);
	        }
	        // The study returned by the proxy replaces the argument and is the one callers must
	        // use.
	        study = m_ImagingProxy.insertStudy(study);
	        return study;
    }
    
    /**
     * Returns the first non-void template whose exposure order equals slotNumber, or null when
     * none matches.
     */
    public static CTemplateImage findTemplateImageBySlotNumber(CStudy cstudy, int slotNumber) {
        for (CTemplateImage ctimage : cstudy.getCTemplateImages()) {
        	if (!ctimage.isVoid() && (ctimage.getExposureOrder() == slotNumber))
        		return ctimage;
        }
        return null;
    }
    
    /** Assign the images to the given study.
     * @param cstudy The study to assign images to.
     * @param newImages List of new images.
     * @param updatedImages List of updated images.
     * @return True upon success, false on error.
     */
	public boolean assignSavedImagesToStudy(CStudy cstudy, LinkedList<CDecodedImage> newImages, LinkedList<CDecodedImage> updatedImages) {
    	try {
	        Study study = cstudy.getStudy();

    		/* If we're starting a new study, add it to the database first */
	        if (study.getStudyID() == 0) {
	        	if (m_WorklistEntry != null) {
	    	        // Worklist values fill only fields that are still empty. Setting the UID
	    	        // before insertStudy stops it from generating a fresh one.
	    	        if (study.getStudyInstanceUID() == null) {
	    	        	study.setStudyInstanceUID(m_WorklistEntry.getStudyInstanceUID());
	    	        }
	    	        if (study.getAccessionNumber() == null) {
	    	        	study.setAccessionNumber(m_WorklistEntry.getAccessionNumber());
	    	        }
	    	    }
		        study = insertStudy(study);
		        cstudy.setStudy(study);
	        }
            boolean repaint = false;
	        ImageInfo imageInfo;
	        for (CDecodedImage existingImage : updatedImages) {
	        	try {
        			// Unlike the new-image loop, the value is not trimmed. A null or non-numeric
        			// value lands in the NumberFormatException handler, and only this image is
        			// skipped.
        			Integer slotNumber = Integer.parseInt(existingImage.getCImage().getStringParam(2029));
	        		// If no non-void slot has this exposure order, targetSlot is null. The
	        		// NullPointerException on the next line ends the whole method with false
	        		// through the outer catch.
	        		CTemplateImage targetSlot = findTemplateImageBySlotNumber(cstudy, slotNumber);
	        		CStudyImage cstudyImage = targetSlot.getCStudyImage(existingImage.getImageID());
		        	// A null entry means the image is no longer in its target slot, so every slot
		        	// is searched for its old entry.
		        	if (cstudyImage == null) {
	    	        	RxLogWriter.LOG.info("Image has been moved.");
	    	        	int existingImageID = existingImage.getImageID();
	    	        	find: for (CTemplateImage imageSlot : cstudy.getCTemplateImages()) {
		    	        			CStudyImage oldCStudyImage = imageSlot.getCStudyImage(existingImageID);
		    	        			if (oldCStudyImage != null) {
		    	        				/* Set the old image entry as 'removed' and create a new entry */
		    		    	        	StudyImage studyImage = oldCStudyImage.getStudyImage();
		    		    				// The unmodified copy is taken before the status changes
		    		    				// because updateStudyImage receives both the old and the
		    		    				// new version.
		    		    				StudyImage oldStudyImage = new StudyImage(studyImage);
		    		    				studyImage.setStatus(3);
		    		    				studyImage.setUpdatedBy(m_CUser.getPersonID());
		    		    				studyImage.setUpdatedDate(0);
		    		    				studyImage.setUpdatedTime(0);
		    		    				studyImage = m_ImagingProxy.updateStudyImage(oldStudyImage, studyImage);

		    		    				// The row returned by the update is reused as the new
		    		    				// active entry in the target slot. The old row stays
		    		    				// marked removed, and a new record is inserted rather than
		    		    				// the old one rewritten.
		    		    				studyImage.setStatus(1);
		    		    				studyImage.setTemplateImageID(targetSlot.getTemplateImageID());
		    		    				studyImage.setUpdatedDate(0);
		    		    				studyImage.setUpdatedTime(0);
		    		    				studyImage = m_ImagingProxy.insertStudyImage(studyImage);
		    		    				oldCStudyImage.setStudyImage(studyImage);
		    		    				// The in-memory entry is moved as well, so the loaded
		    		    				// study matches the database. The labelled break stops
		    		    				// after the first slot that held the image.
		    		    				targetSlot.addCStudyImage(oldCStudyImage);
		    		    				imageSlot.removeCStudyImage(oldCStudyImage);
		    		    				cstudyImage = oldCStudyImage;
		    		    				break find;
		    		    			}
		    	        		}
		        	} else {
		        		RxLogWriter.LOG.info("Image not moved.");
		        	}
		        	if (cstudyImage != null) {
			        	/* Update possibly changed information of the image - this is not changed in the
			        	 * file or database here. */
			        	imageInfo = cstudyImage.getCDecodedImage().getImageInfo();
						imageInfo.setIsMirrored(existingImage.getImageInfo().getIsMirrored());
						imageInfo.setRotationAngle(existingImage.getImageInfo().getRotationAngle());
						imageInfo.setToothMask(existingImage.getImageInfo().getToothMask());
	
		                CDecodedImage cdi = cstudyImage.getCDecodedImage();
		                CImage cimg = cdi.getCImage();
		                CImage existingCImage = existingImage.getCImage();
		                // Attribute 2 is always copied. Attributes 14, 11, 12 and 13 are copied
		                // only when the matching parameter on the stored image is still null, so
		                // existing values are kept.
		                ImageAttrib imageAttrib = existingCImage.getAttrib(CImage.AT_IMAGE_COMMENTS);
		                if (imageAttrib != null) {
		                	cimg.replaceAttribute(imageAttrib);
		                }
		                if (cimg.getImageParam(107) == null) {
		                	imageAttrib = existingCImage.getAttrib(CImage.AT_DAP);
			                if (imageAttrib != null) {
			                	cimg.replaceAttribute(imageAttrib);
			                }
		                }
		                if (cimg.getImageParam(100) == null) {
		                	imageAttrib = existingCImage.getAttrib(CImage.AT_VOLTAGE);
			                if (imageAttrib != null) {
			                	cimg.replaceAttribute(imageAttrib);
			                }
		                }
		                if (cimg.getImageParam(101) == null) {
		                	imageAttrib = existingCImage.getAttrib(CImage.AT_CURRENT);
			                if (imageAttrib != null) {
			                	cimg.replaceAttribute(imageAttrib);
			                }
		                }
		                if (cimg.getImageParam(102) == null) {
		                	imageAttrib = existingCImage.getAttrib(CImage.AT_EXP_TIME);
			                if (imageAttrib != null) {
			                	cimg.replaceAttribute(imageAttrib);
			                }
		                }
		                // Regeneration happens only when an attribute actually changed and a
		                // viewer exists. The viewer is repainted once, after all images are
		                // processed.
		                if (cimg.isDirty()) {
			                if (m_ImageFrame!=null) {
			                	cdi.setModifiedFlag();
			                	cdi.regenerateImage();
			                	repaint = true;
			                }
		                }
		        	}
	        	} catch (NumberFormatException ex) {
	        		RxLogWriter.LOG.error("Failed to parse the image slot for image " + existingImage.getImageID() +
        				": " + ex.toString());
	        	}
	        }
	        
	        /* Add all new images to the study */
            for (CTemplateImage cTemplateImage : cstudy.getCTemplateImages()) {
            	for(CDecodedImage decodedImage : newImages) {
                    // Images that are null or lack parameter 2029 are skipped. A non-numeric value
                    // throws NumberFormatException, which reaches the outer catch and returns
                    // false; study images inserted before that stay in the database. Unlike
                    // findTemplateImageBySlotNumber, void slots are not skipped here, so every
                    // slot with a matching exposure order gets its own entry.
                    if(decodedImage != null && decodedImage.getCImage().getStringParam(2029) != null && Integer.parseInt(decodedImage.getCImage().getStringParam(2029).trim()) == cTemplateImage.getExposureOrder()) {
                    	String imageId =decodedImage.getCImage().getStringParam(2030); 
                    	// A null parameter 2030, or one containing "/", means a new image. Any
                    	// other value must have the form "imageId=<n>": for example "imageId=42"
                    	// parses to 42 and nothing is inserted. Anything else returns false.
                    	if (imageId == null || imageId.contains("/")) {
                    		// Add a new image
	                    	StudyImage studyImage = new StudyImage();
	                    	studyImage.setStudyID(study.getStudyID());
	                    	studyImage.setTemplateImageID(cTemplateImage.getTemplateImageID());
	                    	studyImage.setImageID(decodedImage.getImageID());
	                    	studyImage.setUpdatedBy(m_CUser.getPersonID());
			                studyImage = m_ImagingProxy.insertStudyImage(studyImage);
			                decodedImage.setModifiedFlag();
			                decodedImage.regenerateImage();
			                CStudyImage cstudyImage = new CStudyImage(studyImage);
			                cstudyImage.setCDecodedImage(decodedImage);
			                cTemplateImage.addCStudyImage(cstudyImage);
                    	} else {
                    		String[] itemPair;
                    		int studyImageId = -1;
                    		// A value of exactly "imageId" has no second element, so itemPair[1]
                    		// throws ArrayIndexOutOfBoundsException, which the outer catch turns
                    		// into false.
                    		itemPair=imageId.split("=");
                    		if (itemPair[0].equals("imageId")) {
                    			try {
                    				studyImageId = Integer.parseInt(itemPair[1]);
                    			} catch (NumberFormatException ex) {
            	        			RxLogWriter.LOG.error("Failed to parse the image ID from frame metadata. " + ex.toString());
            	        		}
                    		}
                    		if (studyImageId < 0) {
                    			// Returning here also skips the repaint below, even if updated
                    			// images were already regenerated.
                    			return false;
                    		}
                    	}
                    } 
            	}
            }
            if (repaint) {
		        if (m_ImageFrame!=null) {
		        	m_ImageFrame.resetDisplayImages();
		        	m_ImageFrame.repaintFrame();
		        }
	        }
    	} catch (Throwable ex) {
    		RxLogWriter.LOG.catching(ex);
			RxLogWriter.LOG.error("Database error\n: " + ex.toString());
    		return false;
    	}
    	return true;
    }

    /* Acquire images from Pm ProScanner 2.0.
     * allowWithoutStudy indicates that the images can be kept without becoming assigned to any study
     * ****/
    public void onProScanner2Acquire(boolean bCalledByPmBridge, boolean useStudy, boolean allowWithoutStudy) {
    	if (useStudy) {
    		// Study mode stops here when unsupported and does not fall back to plain capture.
    		if (!isProScanner2StudySupported()) {
    			RxLogWriter.LOG.info("ProScanner 2.0 study mode is not supported with this PMII version.");
    			return;
    		}
    		CImagingPlan cimagingPlan = getPlanForImageType(3, 1);
    		Frame frame = m_MainFrame;
    		CStudy cstudy = null;
    		// A study tied to the imaging plan is used directly, and the selection dialog is
    		// skipped.
    		if (cimagingPlan != null) {
    			cstudy = getStudyForImagingPlan(cimagingPlan);
    		}
    		if (cstudy == null) {
    			// Let the user select a study or a template
    			boolean siteSelectionEnabled = false;
    			StudySelectionDlg studySelectionDlg = new StudySelectionDlg(frame, ResImg.L_SELECT_STUDY_OR_TEMPLATE,
    					false, allowWithoutStudy);
    			boolean getStudies = true;
    			boolean getTemplates = true;
    			if (!studySelectionDlg.fill(m_ImagingProxy, m_ImgContext, getStudies, getTemplates)) {
    				RxLogWriter.LOG.info("Unable to open the study selection dialog.");
    				return;
    			}
    			studySelectionDlg.setVisible(true);
    			// Any return value other than 0 means the dialog was cancelled.
    			if (studySelectionDlg.getReturnValue() != 0) {
    				return;
    			}
    			cstudy = studySelectionDlg.getSelectedStudy();
    		}
    		// With allowWithoutStudy the dialog can return no study. Nothing is captured in that
    		// case.
    		if (cstudy == null) {
    			return;
    		}
    		onCaptureProscanner2Study(cstudy, cimagingPlan);
    		// The study is added before sortData so it takes its sorted place. The overview and
    		// viewer are reset before the study layout is applied.
    		m_ImgContext.addCStudy(cstudy);
    		m_ImgContext.sortData();
    		setOverviewImages(false);
    		m_ImageFrame.closeAll();
    		notifyImageLoadListeners();
    		setStudyLayout(cstudy);
		} else {
	    	onCaptureProscanner2();
		}
    }

    Timer oneShotTimer = null;
    Dialog<Boolean> m_ProScannerFxDialog;
    Process m_TWAINProcess;
	JDialog m_ScannerDialog;
    boolean m_bTwainProcess;
    boolean m_bCalledByPmBridge;
    Thread m_scannerThread;
    private Device m_ClientWS;


	public void onProScannerAcquire(boolean bCalledByPmBridge, boolean useStudy, boolean allowWithoutStudy)
	{
		// set temp dir for ProScanner
		String tempdirOS = null;


		// This base path must match the one built in readProScannerFiles, because the scanner's
		// file list is looked up there after the run.
		if(!UITools.isMac())
		{
			tempdirOS = FileTools.getAppDataFolder() + "\\Planmeca\\Proscanner\\";
		}
		else
		{
			tempdirOS = "/Library/Preferences/Taltalor/ProScanner/";
		}
		final String tempdir = tempdirOS;
		// Abort the whole acquisition when getProScannerTempFiles reports false for this folder.
		if (!getProScannerTempFiles(tempdir, true))
			return;

		this.m_bCalledByPmBridge = bCalledByPmBridge;

		int planType = useStudy ? 1 : 2;
		final CImagingPlan cimagingPlan = getPlanForImageType(3, planType);

		final Frame frame = m_MainFrame;

		CStudy cstudy = null;
		if (cimagingPlan != null)
			cstudy = getStudyForImagingPlan(cimagingPlan);

		// A study is only asked for when one is wanted and the imaging plan gave none.
		if (useStudy && cstudy == null)
		{

			boolean siteSelectionEnabled = false;
			StudySelectionDlg studySelectionDlg = new StudySelectionDlg(frame, ResImg.L_SELECT_STUDY_OR_TEMPLATE, false, allowWithoutStudy);
			boolean getStudies = true;
			boolean getTemplates = true;

			if (studySelectionDlg.fill(m_ImagingProxy, m_ImgContext, getStudies, getTemplates))
			{
				studySelectionDlg.setVisible(true);

				// Return value 0 takes the selected study and 3 continues without a study on the
				// direct scanner path below. Any other value cancels the acquisition.
				if (studySelectionDlg.getReturnValue() == 0)
				{
					cstudy = studySelectionDlg.getSelectedStudy();
				}
				else if (studySelectionDlg.getReturnValue() != 3)
				{
					return;
				}
				else
				{
					cstudy = null;
					useStudy = false;
				}
			}
		}

		if (useStudy)
		{
			enterWindowedModeIfOnMac();
			final CStudy fcstudy = cstudy;
			// The capture runs later on the event thread, so this method returns before any image
			// is added. Images are added and sorted before the overview is refreshed and listeners
			// are notified.
			SwingUtilities.invokeLater(() -> {
            LinkedList<CDecodedImage> images = captureProScanner(fcstudy, cimagingPlan, tempdir);

            enterFullScreenModeIfOnMac();

            m_ImgContext.addImages(images, m_ImagingProxy);
            if (fcstudy != null)
                m_ImgContext.addCStudy(fcstudy);

            m_ImgContext.sortData();

            setOverviewImages(false);
            notifyImageLoadListeners();

            if (fcstudy != null)
                setStudyLayout(fcstudy);
			});

			return;
		}



		m_OverviewPanel.clearSelection();
		this.m_bCalledByPmBridge = bCalledByPmBridge;

		final boolean autoImport = true;

		// The scanner process is started and awaited on this worker, and the calling thread blocks
		// on it below.
		m_proscannerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// start process which runs scanner
					int nPersonID = m_CPatient.getPersonID();
					
					// first clean up previous import file
					File f = new File(tempdir + "_pm_proscanner_files_" + nPersonID + ".txt");
					// Remove the list left by an earlier run, so readProScannerFiles can only see
					// this run's output.
					f.delete();
					
					LinkedList<String> args = new LinkedList<String>();
                    int nQuality = RxSettings.getGN(RxSettings.KEY_GN_PROSCAN_JPEG_QUALITY, 0);
                    int nFormat = RxSettings.getGN(RxSettings.KEY_GN_PROSCAN_FORMAT, 0);
                    
                    File workFolderFile = null;
                    String workFolderName = "";
                    
					//for Windows
					if (!UITools.isMac())
					{
						//Read Scanner configuration directoryPath
						workFolderName = CLocalSettings.getStringVal(3112, true);
						// The scanner folder comes from local setting 3112, then from the
						// installed location, and last from the current working directory.
						if (workFolderName == null || workFolderName.isEmpty()) 
						{
		                    workFolderName = ProScannerProcessLauncher.getProScannerInstallationLocationWin();
		                    if (workFolderName == null || workFolderName.isEmpty())
		                    {
		                    	workFolderName = System.getProperty("user.dir");
		                    }
						}
						workFolderFile = new File(workFolderName);
	                    // The Windows arguments are the executable, "-p:<person id>" and, only for
	                    // format 1, "-q:<quality>".
	                    args.add(workFolderName + "\\ProScannerApp.exe");
	                    args.add("-p:" + Integer.toString(nPersonID));
	                    if (nFormat == 1)	// if JPEG
	                    {
	                        args.add("-q:" + Integer.toString(nQuality));
	                    }
					}
					//for Mac
					else
					{
						workFolderName = "/Applications/Taltalor/ProScanner";
						workFolderFile = new File(workFolderName);
						// The Mac arguments pass the person id positionally and, for format 1,
						// "-Jpeg " with its trailing space and the quality as separate arguments.
						args.add(workFolderName + "/ProScannerOSX.app/Contents/MacOS/ProScannerOSX");
						args.add(Integer.toString(nPersonID));
						if (nFormat == 1) {	// if JPEG
							args.add("-Jpeg ");
							args.add(Integer.toString(nQuality));
						}
					}
                    
				    m_PROScannerProcess = new ProcessBuilder(args).directory(workFolderFile).start();
				    RxLogWriter.LOG.debug("XRayModule:onProScannerAcquire:starting scanner process");
				    m_PROScannerProcess.waitFor();
				    RxLogWriter.LOG.debug("XRayModule:onProScannerAcquire:scanner process ended");

				    // do some working to avoid locking
					int blen = m_PROScannerProcess.getInputStream().available();
					if (blen > 0)
					{
						byte[] buf = new byte[blen];
						m_PROScannerProcess.getInputStream().read(buf);
						System.out.write(buf);
					}
					blen = m_PROScannerProcess.getErrorStream().available();
					if (blen > 0)
					{
						byte[] buf = new byte[blen];
						m_PROScannerProcess.getErrorStream().read(buf);
						System.out.write(buf);
					}
				} 
				catch (Throwable e) 
				{
					RxLogWriter.LOG.error("ProScanner/Failed to aquire images", e);
					RxLogWriter.LOG.catching(e);
					JOptionPane.showMessageDialog(m_MainFrame,
							ResImg.E_PROSCANNER_FAILED + "\n" + e.getMessage(), ResImg.T_PROSCANNER_ERROR,
							JOptionPane.ERROR_MESSAGE);
				} 
				finally 
				{
					// The busy flag is cleared whether the scanner run succeeded or threw.
					m_ProScanning=false;
				}
			}
		});
		// let's go
		m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		m_ProScanning = true;
		enterWindowedModeIfOnMac();
		m_proscannerThread.start();

		// Only when the worker has already ended with no process object is the wait skipped and
		// the screen restored. Otherwise the dialog is shown and the method waits.
		if (!m_proscannerThread.isAlive() && m_PROScannerProcess == null) 
		{
			m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			enterFullScreenModeIfOnMac();
			return;
		}

		// show the scanning dialog on the FX thread
		Platform.runLater(() -> m_ProScannerFxDialog = FxTools.showFxOptionDialog(m_App.getPrimaryStage(),
				ResImg.L_PRO_SCANNING_STARTED, ResImg.MSG_PRO_SCANNING_STARTED, true));
		try {
			// This blocks until the worker returns, which is after waitFor, so the loop below
			// normally sees an exit value at once.
			m_proscannerThread.join();
		} catch (InterruptedException e1) {
		}

		//Wait for the scanner process to finish
		while (true)
		{
			Integer ret = null;
			try {
				// exitValue throws while the process is still running. The exception is ignored
				// and ret stays null, so the loop sleeps 200 ms and checks again.
				ret = m_PROScannerProcess.exitValue();
			} catch (Exception e1) {
			}
			if (ret != null)
			{
				//If scanner process has ended running
				//Remove the dialog
				//Get scanner created image files
				//Get back to full screen
				Platform.runLater(()-> {
					m_ProScannerFxDialog.setResult(Boolean.FALSE);
					m_ProScannerFxDialog.hide();
				});
				m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				m_ProScanning = false;

				///Wait to make it sure all the results are written to disk by scanner
				oneShotTimer = new Timer(1000, new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent ae) {
						// A Swing Timer repeats by default, so it is stopped first to make the
						// file read run once, one second after exit.
						oneShotTimer.stop();
						readProScannerFiles();
					}
				});
				oneShotTimer.start();
				enterFullScreenModeIfOnMac();
				break;
			} else
			{
				try {
					Thread.sleep(200);
				} catch (InterruptedException e1) {
				}
			}
		}
	}

	/**
	 * This reads the list written by the scanner process and imports it. If there is no list,
	 * fileNames stays null and the auto import folder is used instead.
	 */
	private void readProScannerFiles()
	{
		//Read files from the scanner process
		String tempdirOS = null;

		if(!UITools.isMac())
		{
			tempdirOS = FileTools.getAppDataFolder() + "\\Planmeca\\Proscanner\\";
		}
		else
		{
			tempdirOS = "/Library/Preferences/Taltalor/ProScanner/";
		}
		final String tempdir = tempdirOS;
		// read file that we have got from ProScanner process
		int nPersonID = m_CPatient.getPersonID();
		String fileNames = null;
		String scannedInfoFile = "_pm_proscanner_files_" + nPersonID + ".txt";
		String path = tempdir + scannedInfoFile;
		File f = new File(path);

		if (f.exists() && f.length() > 0)	// don't continue if length 0
		{
			FileReader fr;
			try 
			{
				fr = new FileReader(f);
				BufferedReader br = new BufferedReader(fr);
				// Only the first line is used. It holds either a single path or
				// "folder;name;name;...".
				fileNames = br.readLine();
				try
				{
					br.close();
					fr.close();
				}
				catch(Exception e){}
			} 
			catch (FileNotFoundException e) 
			{
				RxLogWriter.LOG.catching(e);
			} 
			catch (IOException e) 
			{
				RxLogWriter.LOG.catching(e);
			}
			// The list file is deleted even if reading it failed, so it is never imported twice.
			f.delete();
		}
		else
		{
			RxLogWriter.LOG.debug("XRayModule::readProScannerFiles:no file list from scanner process");
		}
		boolean autoImport=true;

		int nFormat = RxSettings.getGN(RxSettings.KEY_GN_PROSCAN_FORMAT, 0);
		boolean isDicomOutput = false;
		int nCompressMode = 0;
		// Output counts as DICOM only for format 4. The compress mode becomes 195 only when the
		// lossless setting is positive, and setting 196 alone leaves it at 0.
		if (nFormat == 4) // if DICOM
		{
			isDicomOutput = true;
			int losslessCompress = RxSettings.getGN(RxSettings.KEY_GN_CBVT_LOSSLESS_COMPRESSION, 0);
			int lsCompress = RxSettings.getGN(RxSettings.KEY_GN_CBVT_LS_COMPRESSION, 0);
			if (losslessCompress > 0 || lsCompress > 0)
			{
				if (losslessCompress > 0)
					nCompressMode = 195;
			}
		}
		try
		{
			fetchProScannerFiles(fileNames, true, isDicomOutput, nCompressMode);
		}
		catch(Exception e)
		{
			RxLogWriter.LOG
			.debug("Failed to read proscannerfile in fetchProScannerFiles() via readProScannerFiles()");
		}

	}
	
	/** Fetches proscanner files from the paths given from the scanner process or from
	 * auto import directory.
	 */
	private void fetchProScannerFiles(String fileNames,boolean autoImport, boolean isDicomOutput, int nCompressMode) throws Exception
	{
		boolean showImportDialog =	(CLocalSettings.getIntVal(86, 1)==0?false:true);
		final boolean NOT_TWAIN_IMPORT = false;
		if (fileNames == null && !autoImport)
		{
			RxLogWriter.LOG.debug("XRayModule::fetchProScannerFiles:No new files");
		}
		else
		{

			boolean dicomfullEnabled = m_App.isFeatureLicensed(108);
			String indir = CLocalSettings.getStringVal(81, "");
			String errordir = CLocalSettings.getStringVal(82, "");
			boolean fromAuto = false;


			// if auto import is enabled check files from directory
			if (fileNames == null && autoImport)
			{
				fromAuto = true;
				RxLogWriter.LOG.debug("XRayModule:fetchProScannerFiles:no filenames from ProScanner, trying auto import from:'"+indir+"'");
				if (indir != null && indir.trim().length() >= 1)
				{
					try
					{
						File dir = new File(indir);
						// list() gives null when indir is not a readable directory. The resulting
						// exception is caught below and fileNames is reset to null.
						String[] children = dir.list();
						for (String child : children)
						{
							String cn = dir.getCanonicalPath() + "/" + child;
							File childfile = new File(cn);

							if (childfile.isFile())
							{
								RxLogWriter.LOG.debug("XRayModule:fetchProScannerFiles:auto import:" + cn);
								if (fileNames == null)
								{
									// The auto import list uses the same format as the scanner's
									// list, for example "/in;a.png;b.png;".
									fileNames = dir.getCanonicalPath() + ";";
								}
								fileNames = fileNames + child + ";";
							}
						}
					}
					catch(Exception e)
					{
						RxLogWriter.LOG.debug("XRayModule:fetchProScannerFiles:auto import failed");
						RxLogWriter.LOG.catching(e);
						fileNames = null;
					}
				}
				else
				{
					RxLogWriter.LOG.debug("XRayModule:fetchProScannerFiles:bad auto import dir");
				}
			}
			
			ProgressMonitor m_Monitor = null;

			if(!showImportDialog)
				m_Monitor = new ProgressMonitor(this, "Processing Images from ProScanner", "Inserting Images To Database (0/0)         ", 1, 1);


			if (fileNames != null && fileNames.contains(";"))	// image list
			{
				StringTokenizer tokenizer = new StringTokenizer(fileNames, ";");
				if (!tokenizer.hasMoreTokens())
					return;
				String folder = tokenizer.nextToken();
				// The count is taken after the folder token is consumed. For
				// "C:/scan;a.png;b.png;" the folder is C:/scan and images is 2.
				int images = tokenizer.countTokens();
				int curimage = 1;
				if(!showImportDialog)
				{
					m_Monitor.setMaximum(images);
					// pop up the monitor immediately
					m_Monitor.setMillisToDecideToPopup(0);
					m_Monitor.setMillisToPopup(0);
					m_Monitor.setProgress(1);
				}
				while (tokenizer.hasMoreTokens())
				{
					if(!showImportDialog)
					{
						RxLogWriter.LOG.debug("XRayModule:fetchProScannerFiles:image:" + curimage + ":" + images);
						m_Monitor.setNote("Inserting Images To Database (" + curimage + "/" + images + ")");
						m_Monitor.setProgress(curimage - 1);
						curimage++;
					}
					String nameImage = tokenizer.nextToken();
					File file = new File(folder + "/" + nameImage);

					if (!file.exists())
					{
						RxLogWriter.LOG.info("File from scanner does not exist\n"+ file.getCanonicalPath(), false);
					}
					else
					{
						int defaultType = CLocalSettings.getIntVal(87, 2);
						String scanner = null;
						double resolution = -1D;
						defaultType = 3;

						LinkedList<ImageParam> ImageParams = new LinkedList<>();
						File paramFile = new File(folder + "/" + nameImage + ".txt");
						// Image parameters come only from a sidecar "<name>.txt". Without it, the
						// list stays empty, scanner stays null and resolution stays -1.
						if (paramFile.exists())
						{
							Properties p = new Properties();
							FileInputStream stream = new FileInputStream(paramFile);
							p.load(stream);
							scanner= p.getProperty("PN");
							String size = p.getProperty("SIZE");
							String RFID = p.getProperty("RFID");
							String res = p.getProperty("RES");
							double scale = 0;
							int nRes = 1;
							try {
								// RES 0 gives 64 and any other integer gives 35. Scale is
								// resolution times 1e-6, so 35 gives 0.000035. A non-numeric RES
								// leaves resolution at -1 and scale at 0.
								nRes = Integer.parseInt(res);
								if (nRes == 0)
                                {
									resolution=64D;
                                }
								else
                                {
									resolution=35D;
                                }
								scale=resolution*0.000001;

							} catch (NumberFormatException e) {/* Ignore */}
							
							RxLogWriter.LOG.debug("XRayModule:fetchProScannerFiles:param file:" + defaultType + "/SIZE:" + size + "/RFID:" + RFID + "/devicePN:" +scanner+":resolution:"+resolution);
							stream.close();

							ImageParam param = new ImageParam();
							int nNumber = 9999;
							param.setParamNumber(nNumber);
							ImageParams.add(param);

							ImageParam param1 = new ImageParam();
							nNumber = 19;
							param1.setParamNumber(nNumber);
							param1.setStringValue(RFID);
							ImageParams.add(param1);

							ImageParam param2 = new ImageParam();
							nNumber = 151;
							param2.setParamNumber(nNumber);
							param2.setStringValue(scanner);
							ImageParams.add(param2);

							ImageParam param3 = new ImageParam();
							nNumber = 20;
							param3.setParamNumber(nNumber);
							param3.setDoubleValue(scale);
							ImageParams.add(param3);
						}


						//add client image to database
						boolean isDicom = false;
						boolean result = false;
						try
						{
							result = importImage( ResImg.L_IMPORT, file, false, autoImport, defaultType, scanner, resolution,showImportDialog, false, dicomfullEnabled,true,ImageParams,null,isDicomOutput, nCompressMode, false, null);
						} 
						catch (Exception e) 
						{
							RxLogWriter.LOG.error("XRayModule: importImage(): ", e);
						}

						// move files with error to error folder
						if (fromAuto && !result)
						{
							if (errordir != null && errordir.trim().length() >= 1)
							{
								try
								{
									File error = new File(errordir);
									String newname = error.getCanonicalPath() + File.separatorChar + file.getName();
									RxLogWriter.LOG.debug("XRayModule:fetchProScannerFile:moving failed import to error dir:"+newname);
									// delete destination if it already exists
									File newfile = new File(newname);
									if (newfile.exists())
									{
										try
										{
											newfile.delete();
										}
										catch(Exception e){}
									}
									file.renameTo(new File(newname));
								}
								catch(Exception e)
								{
									RxLogWriter.LOG.debug("XRayModule:fetchProScannerFiles:moving to error dir failed");
									RxLogWriter.LOG.catching(e);
								}
							}
							else
							{
								RxLogWriter.LOG.debug("XRayModule:fetchProScannerFiles:bad auto import dir");
							}
						}
						else if(result)
						{
							// After a successful import, both the image and its sidecar text file
							// are removed from the scanner folder.
							try
							{
								//delete image in the (temp) proscanner folder!
								file.delete();

								//delete text file in TEMP FOLDER
								String strTxtFile = folder + "/" + nameImage + ".txt";

								RxLogWriter.LOG.debug("Text file: " + strTxtFile);
								file= new File(strTxtFile);
								if (!file.exists())
								{
									RxLogWriter.LOG.info("Text file from scanner in (temp) folder does not exist\n"+ file.getCanonicalPath(), false);
								}
								else if(!file.delete())
									RxLogWriter.LOG.debug("Could not delete proscanner text file :" + strTxtFile);

							}
							catch(Exception ex)
							{
								System.out.println("XRayModule:fetchProScannerFiles:error deleting ProScanner temp file:" + file.getCanonicalFile());
								RxLogWriter.LOG.error(ex);
							}

						}
						else
						{
							RxLogWriter.LOG.info("XRayModule:fetchProScannerFiles: FAILED to save scanned file.Image not deleted in TEMP folder" + "\n");
						}

					}
				}
			}
			else if (fileNames != null) // image
			{
				boolean isDicom = false;
				importImage(ResImg.L_IMPORT, new File(fileNames), false, autoImport, -1, null, -1, true, true, false,dicomfullEnabled,null,null,isDicomOutput, nCompressMode, false, null);
			}
			notifyImageLoadListeners();
			final boolean resetImageFrame = false;
			setOverviewImages(false);

			// The monitor is closed only on the path that created it.
			if(!showImportDialog)
				m_Monitor.close();
		}
	}

	public void onTwainAcquire(boolean bCalledByPmBridge, boolean useStudy, boolean allowWithoutStudy) {
		onTwainAcquire(bCalledByPmBridge, null, useStudy, allowWithoutStudy);
	}
    
	public void onTwainAcquire(boolean bCalledByPmBridge, TwainSource ts, boolean useStudy, boolean allowWithoutStudy)
	{
		// Permission check
		if (!m_PermissionService.authorizedForTWAIN())
		{
			return;
		}
		
		/* on PmBridge call */
		m_bCalledByPmBridge = bCalledByPmBridge;
		/* delete old instance */
		m_TWAINProcess = null;
		boolean      showLaunchDialog;
		boolean      autoImport;
		boolean      waitForClose;
		boolean      preferMemxfer;
		
		if (ts != null)
		{
			int val;
			
			val = CLocalSettings.getIntVal(85, 1);
			showLaunchDialog = (ts.getIntSetting(6, val).intValue() != 0);
			val = CLocalSettings.getIntVal(80, 0);
			autoImport = (ts.getIntSetting(1, val).intValue() != 0);
			val = CLocalSettings.getIntVal(83, 0);
			waitForClose = (ts.getIntSetting(4, val).intValue() != 0);
			val = CLocalSettings.getIntVal(84, 0);
			preferMemxfer = (ts.getIntSetting(5, val).intValue() != 0);
			val = 0;
			useStudy = (ts.getIntSetting(19, val).intValue() != 0);
		}
		else
		{
			showLaunchDialog = (CLocalSettings.getIntVal(85, 1) != 0);
			autoImport = (CLocalSettings.getIntVal(80, 0) != 0);
			waitForClose = (CLocalSettings.getIntVal(83, 0) != 0);
			preferMemxfer = (CLocalSettings.getIntVal(84, 0) != 0);
			useStudy = (CLocalSettings.getIntVal(89, 0) != 0);
		}
		
		/* get temp directory */
		String td = System.getProperty("java.io.tmpdir");
		String fileNames = null;
		if (!getTwaintempFiles(td, autoImport, m_ImageFrame.isInStudyMode()))
		{
			return;
		}
		boolean   bIsLicensed = m_App.isFeatureLicensed(20);
		
		int planType = 2;
		if (useStudy)
			planType = 1;
		/* Check if a Twain capture plan exists */
		CImagingPlan cimagingPlan = getPlanForImageType(3, planType);   
		/* check if an open study exists and ask */
		Frame frame = m_MainFrame;
		CStudy cstudy = null;
		if ((cimagingPlan != null) && bIsLicensed)
		{
			cstudy = getStudyForImagingPlan(cimagingPlan);
		}
		if (useStudy && (cstudy == null) && bIsLicensed)
		{
			boolean getStudies = false; 
			boolean getTemplates = false;
			boolean siteSelectionEnabled = false;
			StudySelectionDlg studySelectionDlg = new StudySelectionDlg(frame, ResImg.L_SELECT_STUDY_OR_TEMPLATE, false, allowWithoutStudy);
			getStudies = true;
			getTemplates = true;
			if (studySelectionDlg.fill(m_ImagingProxy, m_ImgContext, getStudies, getTemplates))
			{
				studySelectionDlg.setVisible(true);
				if (studySelectionDlg.getReturnValue() == 0)
				{
					cstudy = studySelectionDlg.getSelectedStudy();
				}
				else if (studySelectionDlg.getReturnValue() == 3)	// Without study is chosen
				{
					cstudy = null;
					useStudy = false;
				}
				else
					return;
			}
		}
		if (useStudy && bIsLicensed)
		{
			LinkedList<CDecodedImage> images = captureTWAINStudy(cstudy, cimagingPlan, td, ts);
			m_ImgContext.addImages(images, m_ImagingProxy);
			if (cstudy != null)
				m_ImgContext.addCStudy(cstudy);
			m_ImgContext.sortData();
			setOverviewImages(false);
	        notifyImageLoadListeners();
	        setStudyLayout(cstudy);
	        return;
		}
		m_scannerThread = new Thread(new Runnable() 
		{
			public void run() 
			{
				try
				{
					String fileNames = null;
					String lpo = System.getProperty("java.library.path");
					System.getProperty("java.class.path");
					StringBuffer sb = new StringBuffer(lpo.length());
					// strip quotes from the library path
					for (int i=0; i<lpo.length();i++)
					{
						if (lpo.charAt(i) != '"')
							sb.append(lpo.charAt(i));
					}
					sb.toString();
					/* delete old files if any */
					File f = new File(td+"twainfiles.txt");
					f.delete();
					String filename = "TwainLoader.jar";
					URL location = getClass().getProtectionDomain().getCodeSource().getLocation();
					String urlstring = location.toString();
					boolean webstart = false;
					if (urlstring.toLowerCase().startsWith("http"))
					{
						RxLogWriter.LOG.debug("XRayModule:onTwainAqcuire:WebStart detected, check for TwainLoader.jar");
						urlstring = urlstring.replaceFirst("Romexis.jar", "TwainLoader.jar");
						File local = new File(System.getProperty("java.io.tmpdir")+"TwainLoader.jar");
						File local2 = new File(System.getProperty("java.io.tmpdir")+"jpeg_8.dll");
						File local3 = new File(System.getProperty("java.io.tmpdir")+"jpeg_12.dll");
						filename = local.getAbsolutePath();
						if (!local.exists() || !local2.exists() || !local3.exists())
						{
							RxLogWriter.LOG.debug("XRayModule:onTwainAqcuire:downloading TwainLoader.jar to temp from:"+urlstring);
							FileTransfer tf = new FileTransfer();
							tf.download(new URL(urlstring), local);
							// download c-libary too
							local = new File(System.getProperty("java.io.tmpdir")+"PmTwainJ.dll");
							urlstring = urlstring.replaceFirst("TwainLoader.jar", "PmTwainJ.dll");
							tf.download(new URL(urlstring), local);
							// download libjpeg_8 & _12
							local = new File(System.getProperty("java.io.tmpdir")+"jpeg_8.dll");
							urlstring = urlstring.replaceFirst("PmTwainJ.dll", "jpeg_8.dll");
							tf.download(new URL(urlstring), local);
							local = new File(System.getProperty("java.io.tmpdir")+"jpeg_12.dll");
							urlstring = urlstring.replaceFirst("jpeg_8.dll", "jpeg_12.dll");
							tf.download(new URL(urlstring), local);
						}
						webstart = true;
					}
					String tempdir = System.getProperty("java.io.tmpdir");
					String jvmCmd = RxTools.getCanonicalPathToJavaCmd(true);
					if (jvmCmd == null)
						jvmCmd = "java";
					int nPersonID = m_CPatient.getPersonID();
					LinkedList<String> execs;
					File workDir = null;
					if (webstart)
					{
						workDir = new File(tempdir);
						execs = new LinkedList<String>(Arrays.asList(jvmCmd, "-Xss10m", "-Xmx300m", "-jar", "TwainLoader.jar", "waitforclose="+waitForClose, "prefermemxfer="+preferMemxfer, "patid="+nPersonID));
					}
					else
					{
						execs = new LinkedList<String>(Arrays.asList(jvmCmd, "-Xss10m", "-Xmx300m", "-jar", "TwainLoader.jar", "waitforclose="+waitForClose, "prefermemxfer="+preferMemxfer, "patid="+nPersonID));
						if (ts != null)
						{
							execs.add("setsource="+ts.getManufacturer().trim()+","+ts.getProductFamily().trim()+","+ts.getProductName().trim());
						}
					}
					m_TWAINProcess = new ProcessBuilder(execs).directory(workDir).start();
					RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:starting scanner process");
					RxLogWriter.LOG.debug(execs);
					m_TWAINProcess.waitFor();
					RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:scanner process ended");
					int blen = m_TWAINProcess.getInputStream().available();
					byte[] buf;
					if (blen > 0)
					{
						buf = new byte[blen];
						m_TWAINProcess.getInputStream().read(buf);
						System.out.write(buf);
					}
					blen = m_TWAINProcess.getErrorStream().available();
					if (blen > 0)
					{
						buf = new byte[blen];
						m_TWAINProcess.getErrorStream().read(buf);
						System.out.write(buf);
					}
					f = new File(td+"twainfiles.txt");
					if (f.exists() && (f.length() > 0))
					{
						FileReader fr = new FileReader(f);
						BufferedReader br = new BufferedReader(fr);
						fileNames = br.readLine();
						RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:fileNames:"+fileNames);
						try 
						{
							br.close();
							fr.close();
						}
						catch (Exception e) 
						{
							// ignore
						}
						f.delete();
					}
					else
					{
						RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:no file list from scanner process");
					}
					if (m_ScannerDialog != null && m_ScannerDialog.isShowing())
					{
						m_ScannerDialog.dispose();
						m_ScannerDialog = null;
					}
					fetchTWAINFiles(fileNames, autoImport, ts, m_ImageFrame.isInStudyMode());
				}
				catch (Throwable e)
				{
					RxLogWriter.LOG.error("TWAIN/Failed to aquire images", e);
					RxLogWriter.LOG.catching(e);
					JOptionPane.showMessageDialog(m_MainFrame,
							ResImg.E_TWAIN_FAILED+"\n"+e.getMessage(),
							ResImg.T_TWAIN_ERROR,
	    					JOptionPane.ERROR_MESSAGE);
				}
				finally
				{
					if (m_ScannerDialog != null && m_ScannerDialog.isShowing())
					{
						m_ScannerDialog.dispose();
						m_ScannerDialog = null;
						m_TWAINScanning = false;
					}
				}
			}
		});
		m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		JOptionPane m_ScannerOption = new JOptionPane(ResImg.MSG_TWAIN_SCANNING_STARTED, JOptionPane.INFORMATION_MESSAGE);
		m_ScannerDialog = m_ScannerOption.createDialog(m_MainFrame, ResImg.L_TWAIN_SCANNING_STARTED);
		m_ScannerDialog.setModal(true);
		hideButtons(m_ScannerDialog.getContentPane());
		m_TWAINScanning = true;
		m_bTwainProcess= true;
		if (showLaunchDialog)
		{
			m_scannerThread.start();
			m_ScannerDialog.setVisible(true);
		}
		else
		{
			m_scannerThread.start();
		}
		if ((!m_scannerThread.isAlive()) && (m_TWAINProcess == null))
		{
			m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			m_bTwainProcess= false;
			return;
		}
		if (!showLaunchDialog)
		{
			while (true)
			{
				Integer ret = null;
				// null indicates still running
				// !null means exit process value
				try
				{
					ret = m_TWAINProcess.exitValue();
				}
				catch (Exception e)
				{
					;// still running
				}
				if (ret != null)
				{
					if(m_bCalledByPmBridge){
						try {
							m_scannerThread.join();
						} catch (InterruptedException e1) {
						}
					}
					m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					break;
				}
				try
				{
					Thread.sleep(200);
				}
				catch (InterruptedException e1)
				{
					;// ignore
				}
			}
		}
		else
		{
			// Check if the Twain process has ended
			Integer ret = null;
			// null indicates still running
			// !null means exit process value
			try
			{
				ret = m_TWAINProcess.exitValue();
			}
			catch (Exception e)
			{
				;// still running
			}
			m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			if (ret == null)
			{
				RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:Scanner Process still running");
				// still running, ask user what to do
				int i = JOptionPane.showConfirmDialog(
					m_MainFrame, 
					ResImg.MSG_TWAIN_CONFIRM_ABORT,
					ResImg.MSG_TWAIN_STILL_RUNNING,
					JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE);
				if (i == JOptionPane.OK_OPTION)
				{
					// confirmed, abort
					RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:Killing scanner process");
					// repeatedly destroy the process while showing progress
					final ProgressMonitor m_Monitor = new ProgressMonitor(
						this, 
						ResImg.MSG_TWAIN_TRYING_ABORT, 
						null, 0, 100);
					m_Monitor.setMillisToDecideToPopup(0);
					m_Monitor.setMillisToPopup(0);
					m_Monitor.setProgress(1);
					Thread destroyThread = new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							int i = 1;
							Integer ret = null;
							do
							{
								m_TWAINProcess.destroy();
								ret = null;
								try
								{
									ret = m_TWAINProcess.exitValue();
									RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:TWAIN Process exit value:"+ret);
								}
								catch (Exception e)
								{
									;// still running
								}
								i+=5;
								m_Monitor.setProgress(i);
								if (ret == null)
								{
									try
									{
										Thread.sleep(500);
									}
									catch (InterruptedException ex)
									{
									}
								}
							} while ((i<100) && (ret == null));
							m_Monitor.close();
						}
					});
					destroyThread.run();
				}
			}
			if(m_bCalledByPmBridge){
				try {
					m_scannerThread.join();
				} catch (InterruptedException e1) {
				}
			}
			m_bTwainProcess= false;
		}
		m_TWAINScanning = false;
	}
	public boolean getTwaintempFiles(String td, boolean autoImport, boolean bStudyIsOpen)
	{
		return getScannerTempFiles(true, td, autoImport, bStudyIsOpen);
	}

	public boolean getProScannerTempFiles(String td, boolean autoImport)
	{
		return getScannerTempFiles(false, td, autoImport, false);
	}

    // Imports scanned files of the current patient left in the temp folder and warns about
    // files of other patients; returns whether scanning may proceed
    public boolean getScannerTempFiles(Boolean isTwain, String td, boolean autoImport, boolean bStudyIsOpen) {
        boolean canProceed = true;
        // Bit unwieldy to send treen as string...
        String fileNames = null;
        File folder = new File(td);
        String strName;
        String strBegin;
        if (isTwain) {
            strBegin = "_pm_twain_";
        } else {
            strBegin = "_pm_proscanner_";
        }
        LinkedList<Integer> llOtherIDs = new LinkedList<>();
        LinkedList<File> tempFiles = FileTools.findFilesBeginFromFolder(folder, strBegin);
        File file;
        String strTemp;
        strName = "";
        if (tempFiles != null && tempFiles.size() > 0) {
            boolean bCurPat = false;
            boolean bCurPatFound = false;
            int nID = m_CPatient.getPersonID();
            // the patient ID follows the file name prefix
            int nPrefixLen = strBegin.length();
            // The current patient's files are matched by prefix plus person ID; ProScanner adds a
            // trailing "_" so that, for example, ID 12 stops at the underscore and does not match
            // a file for ID 123.
            strBegin = strBegin + Integer.toString(nID);
            if (!isTwain) {
                strBegin = strBegin + "_";
            }
            int nFilesOther = 0;
            int nFilesCur = 0;
            for (int i = 0; i < tempFiles.size(); i++) {
                bCurPat = false;
                file = tempFiles.get(i);
                strName = file.getName();
                if (strName.endsWith(".txt")) {
                    // Skip txt file when searching scanned files ("_pm_twain_" && "_NOPATGIVEN.dcmjpeg")
                    continue;
                } else if (!isTwain && (strName.contains("_proscanner_files_") || strName.contains("_NOPATGIVEN"))) {
                    // Skip ProScanner files to be deleted ("_pm_proscanner_iii_proscanner_files_txt" and "_pm_proscanner_iii_NOPATGIVEN.dcmjpeg")
                    continue;
                } else {
                    if (strName.contains(strBegin)) {
                        bCurPatFound = true;
                        nFilesCur++;
                        bCurPat = true;
                        if (!isTwain) {
                            if (nFilesCur == 1) {
                                // fileNames is "folder;name1;name2;...", with the temp folder as
                                // the first element, e.g. "C:/tmp;a.dcm;b.dcm;". fetchTWAINFiles
                                // and fetchProScannerFiles split it on ";".
                                fileNames = td + ";" + strName;
                            } else {
                                fileNames = fileNames + strName;
                            }
                            fileNames = fileNames + ";";
                        }

                    } else {
                        // check if files belong to other patients
                        nFilesOther++;
                        strTemp = "";
                        // Another patient's ID sits between the prefix and the next "_", e.g.
                        // "_pm_proscanner_57_a.dcm" yields "57". Names with no later "_" add to
                        // nFilesOther but contribute no ID.
                        int nFound = strName.indexOf("_", nPrefixLen);
                        if (nFound > 0) {
                            strTemp = strName.substring(nPrefixLen, nFound);
                            try {
                                // Integer.decode also reads "0x"/"#" hex and a leading "0" as
                                // octal, so "012" becomes 10; non-numeric segments are skipped and
                                // no ID is recorded.
                                int nIDOther = Integer.decode(strTemp);
                                Integer boxedID = nIDOther;
                                llOtherIDs.add(boxedID);
                            } catch (NumberFormatException ex) {
                                // nothing to do
                            }
                        }

                    }
                    if (isTwain) {
                        if (nFilesCur == 1) {
                            fileNames = td + ";" + strName;
                        } else if (bCurPat) {
                            fileNames = fileNames + strName;
                        }
                        if (bCurPat) {
                            fileNames = fileNames + ";";
                        }
                    }
                }
            }

            String strMessage = new String();
            int iOption = 0;
            // Files of the current patient take precedence: they are imported right away and the
            // method returns false so a new scan does not start. Other patients' files are only
            // reported when none belong to this patient.
            if (bCurPatFound && nFilesCur > 0) {
                Object[] options = {RxText.L_OK};
                try {
                    if (isTwain) {
                        strMessage = String.format(ResImg.MSG_TWAIN_SCANNED_IMAGES_WARNING1, nFilesCur);
                    } else {
                        strMessage = String.format(ResImg.MSG_PROSCANNER_SCANNED_IMAGES_WARNING1, nFilesCur);
                    }
                } catch (IllegalFormatException ex) {
                    strMessage = "Previously scanned image(s) that have not been imported to Romexis found for this patient.\n" +
                            "Images are imported now. After that please start scanning again!";
                }

                // The dialog offers only OK and its result is not used; the import below runs
                // however the dialog is closed.
                if (isTwain) {
                    iOption = JOptionPane.showOptionDialog(null, strMessage,
                            ResImg.L_TB_H_TWAIN_CAPTURE, JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
                            null, options, options[0]);
                } else {
                    iOption = JOptionPane.showOptionDialog(null, strMessage,
                            ResImg.L_TB_H_PROSCANNER, JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
                            null, options, options[0]);
                }
                boolean isDicomOutput = false;
                int nCompressMode = 0;
                // The DICOM choice is based on strName, which holds the name of the last file the
                // loop visited.
                if (!isTwain && strName.endsWith(".dcm")) {
                    isDicomOutput = true;
                    int losslessCompress = RxSettings.getGN(RxSettings.KEY_GN_CBVT_LOSSLESS_COMPRESSION, 0);
                    int lsCompress = RxSettings.getGN(RxSettings.KEY_GN_CBVT_LS_COMPRESSION, 0);
                    // Compress mode becomes 195 only when setting 195 is positive; setting 196
                    // alone leaves it at 0.
                    if ((losslessCompress > 0 || lsCompress > 0) && losslessCompress > 0) {
                        nCompressMode = 195;
                    }
                }
                RxLogWriter.LOG.debug("XRayModule: Import unsaved images");
                try {
                    if (isTwain) {
                        this.fetchTWAINFiles(fileNames, autoImport, bStudyIsOpen);
                    } else {
                        this.fetchProScannerFiles(fileNames, autoImport, isDicomOutput, nCompressMode);
                    }
                } catch (Throwable e) {
                    if (isTwain) {
                        RxLogWriter.LOG.info("TWAIN/Failed to aquire images", e);
                        RxLogWriter.LOG.catching(e);
                        JOptionPane.showMessageDialog(m_MainFrame, ResImg.E_TWAIN_FAILED + "\n" + e.getMessage(), ResImg.T_TWAIN_ERROR, JOptionPane.ERROR_MESSAGE);
                    } else {
                        RxLogWriter.LOG.error("ProScanner/Failed to aquire images", e);
                        RxLogWriter.LOG.catching(e);
                        JOptionPane.showMessageDialog(m_MainFrame, ResImg.E_PROSCANNER_FAILED + "\n" + e.getMessage(), ResImg.T_TWAIN_ERROR, JOptionPane.ERROR_MESSAGE);
                    }
                }
                return false;
            }
            // Files not to this currently selected patient
            else if (nFilesOther > 0) {
                Object[] options = {RxText.L_OK, RxText.L_CANCEL};
                CPatient cpatient;
                String strID;
                AbstractList<CPatient> m_PatientList = null;
                boolean caseSensitive = false;
                Person person = new Person();
                int lenOtherIDs = llOtherIDs.size();
                String strOtherExtIDs = "";
                int nPrevIDO = -1;
                for (int i = 0; i < lenOtherIDs; i++) {
                    Integer intID = llOtherIDs.get(i);
                    int nIDO = intID.intValue();
                    // Do only one query per patient ID (if more files to the same patient...)
                    if (nIDO != nPrevIDO) {
                        nPrevIDO = nIDO;
                        person.setPersonID(nIDO);
                        try {
                            m_PatientList = m_ResourceProxy.selectCPatient(person, caseSensitive, null);
                        } catch (Exception exx) {
                            RxLogWriter.LOG.debug("Could not initialize patientlist\r\n");
                            // If the patient lookup throws, the method returns true and scanning
                            // may proceed without the warning.
                            return true;
                        }
                        int nPat = m_PatientList.size();
                        cpatient = null;
                        strID = "";
                        int PidUsage = RxSettings.getGN(RxSettings.KEY_GN_PERSON_ID_USAGE, 0);
                        if (nPat >= 0 && m_PatientList != null) {
                            for (int j = 0; j < nPat; j++) {
                                cpatient = m_PatientList.get(j);
                                strID = cpatient.getDispID(PidUsage);
                                strOtherExtIDs = strOtherExtIDs + "\"" + strID + "\" ";
                            }
                        }
                    }
                }
                try {
                    if (isTwain) {
                        strMessage = String.format(ResImg.MSG_TWAIN_SCANNED_IMAGES_WARNING2, nFilesOther, strOtherExtIDs);
                    } else {
                        strMessage = String.format(ResImg.MSG_PROSCANNER_SCANNED_IMAGES_WARNING2, nFilesOther, strOtherExtIDs);
                    }
                } catch (IllegalFormatException ex) {
                    strMessage = "Format failed! Previously scanned image(s) that have not been imported to Romexis found for other patient(s)\n" +
                            "You may continue with this patient!";
                }
                // The warning is shown only when at least one other patient ID was parsed;
                // otherwise canProceed stays true.
                if (lenOtherIDs > 0) {
                    JOptionPane pane = new JOptionPane();
                    if (isTwain) {
                        iOption = JOptionPane.showOptionDialog(null, strMessage,
                                ResImg.L_TB_H_TWAIN_CAPTURE, JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
                                null, options, options[0]);
                    } else {
                        iOption = JOptionPane.showOptionDialog(null, strMessage,
                                ResImg.L_TB_H_PROSCANNER, JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
                                null, options, options[0]);
                    }

                    // Index 1 is Cancel. Closing the dialog returns -1, which also lets scanning
                    // proceed.
                    if (iOption == 1) {
                        canProceed = false;
                    } else {
                        canProceed = true;
                    }
                }

            }
        }

        // True when the folder holds no matching temp files.
        return canProceed;
    }

    /**
     * Hides every JButton at any depth under container. A JButton is itself a Container, so its
     * children are walked too.
     */
    private void hideButtons(Container container) {
        int c = container.getComponentCount();
        for (int i = 0; i < c; i++) {
            Component com = container.getComponent(i);
            if (com instanceof JButton) {
                com.setVisible(false);
            }
            if (com instanceof Container) {
                hideButtons((Container) com);
            }
        }
    }

    /**
     * Imports the scanned TWAIN files listed in fileNames ("folder;name1;name2;...")
     * using the local TWAIN settings.
     */
    private void fetchTWAINFiles(String fileNames, boolean autoImport, boolean bStudyOpen) throws Exception {
        // Without a TwainSource only the local settings apply.
        fetchTWAINFiles(fileNames, autoImport, null, bStudyOpen);
    }

    private void fetchTWAINFiles(String fileNames, boolean autoImport, TwainSource ts, boolean bStudyOpen) throws Exception {
        boolean showImportDialog;
        // A given TwainSource overrides with its own setting 7, falling back to local setting 86.
        if (ts == null) {
            showImportDialog = CLocalSettings.getIntVal(86, 1) != 0;
        } else {
            int defaultVal = CLocalSettings.getIntVal(86, 1);
            showImportDialog = ts.getIntSetting(7, defaultVal) != 0;

        }

        final LinkedList<CDecodedImage> capturedImages = new LinkedList<CDecodedImage>();
        // With no files and no auto import, nothing is imported and no listeners are notified.
        if (fileNames == null && !autoImport) {
            RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:No new files");
        } else {
            boolean dicomfullEnabled = m_App.isFeatureLicensed(108);
            String indir = CLocalSettings.getStringVal(81, "");
            String errordir = CLocalSettings.getStringVal(82, "");
            if (ts != null) {
                indir = ts.getStringSetting(2, indir);
                errordir = ts.getStringSetting(3, errordir);
            }
            boolean fromAuto = false;

            // Auto import builds the same "folder;name;" list from every regular file in indir;
            // subdirectories are skipped. File.list returns null when indir is not a directory;
            // the resulting exception is caught and fileNames becomes null.
            if (fileNames == null && autoImport) {
                fromAuto = true;
                RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:no filenames from TWAIN, trying auto import from:'" + indir + "'");
                if (indir != null && indir.trim().length() >= 1) {
                    try {
                        File dir = new File(indir);
                        String[] children = dir.list();
                        for (String child : children) {
                            // Get filename of file or directory
                            String cn = dir.getCanonicalPath() + "/" + child;
                            File childfile = new File(cn);
                            if (childfile.isFile()) {
                                RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:auto import:" + cn);
                                if (fileNames == null) {
                                    fileNames = dir.getCanonicalPath() + ";";
                                }
                                fileNames = fileNames + child + ";";
                            }
                        }
                    } catch (Exception e) {
                        RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:auto import failed");
                        RxLogWriter.LOG.catching(e);
                        fileNames = null;
                    }
                } else {
                    RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:bad auto import dir");
                }
            }

            ProgressMonitor m_Monitor = null;


            // The progress monitor exists only when no import dialog is shown. m_Monitor stays
            // null otherwise, so every use is guarded by the same flag.
            if (!showImportDialog) {
                m_Monitor = new ProgressMonitor(this, "Processing Images from TWAIN",
                        "Inserting Images To Database (0/0)         ", 1, 1);

            }
            // A string with ";" is read as folder followed by file names. A string without ";" is
            // taken as one file path below.
            if (fileNames != null && fileNames.contains(";")) {
                StringTokenizer tokenizer = new StringTokenizer(fileNames, ";");
                if (tokenizer.hasMoreTokens() == false) {
                    return;
                }
                String folder = tokenizer.nextToken();
                File file;
                String name;
                int defaultType;
                double resolution;
                File paramFile;
                FileInputStream stream;
                Properties p;
                String res, types;
                String scanner;
                int type;
                String task = ResImg.L_IMPORT;
                boolean isInitialImport = false;
                boolean isDicom;
                int images;
                // Counted after the folder token was consumed, so this is the number of file
                // names, e.g. 2 for "C:/t;a;b;".
                images = tokenizer.countTokens();
                int curimage = 1;
                if (!showImportDialog) {
                    m_Monitor.setMaximum(images);
                    m_Monitor.setMillisToDecideToPopup(0);
                    m_Monitor.setMillisToPopup(0);
                    m_Monitor.setProgress(1);

                }
                while (tokenizer.hasMoreTokens()) {
                    if (!showImportDialog) {
                        RxLogWriter.LOG.debug("XRayModule:fetchTWAINFiles:image:" + curimage + ":" + images);
                        m_Monitor.setNote("Inserting Images To Database (" + curimage + "/" + images + ")");
                        // Progress shows the images already finished: for 3 images the values are
                        // 0, 1, 2.
                        m_Monitor.setProgress(curimage - 1);
                        curimage++;
                    }

                    name = tokenizer.nextToken();
                    file = new File(folder + "/" + name);
                    if (!file.exists()) {
                        RxLogWriter.LOG.info("File from scanner does not exist\n" + file.getCanonicalPath(), false);
                    } else {

                        defaultType = CLocalSettings.getIntVal(87, 2);
                        if (ts != null) {
                            defaultType = ts.getIntSetting(8, defaultType);
                        }
                        // The configured type is shifted by one to match the type codes 1 to 3
                        // used below; the default 2 becomes 3.
                        defaultType++;
                        scanner = null;
                        resolution = -1.0;

                        // try to read parameter file
                        paramFile = new File(folder + "/" + name + ".txt");
                        if (paramFile.exists()) {
                            p = new Properties();
                            stream = new FileInputStream(paramFile);
                            p.load(stream);
                            scanner = p.getProperty("Device");
                            res = p.getProperty("Resolution");
                            try {
                                resolution = Double.parseDouble(res);
                            } catch (NumberFormatException e) {
                            }
                            types = p.getProperty("Imagetype");
                            type = 0;
                            try {
                                type = Integer.parseInt(types);
                            } catch (NumberFormatException e) {
                            }
                            // Only the exact values 0x1, 0x10 and 0x20 change the type. Any other
                            // value, including combined bits such as 0x11, keeps the configured
                            // default.
                            switch (type) {
                                case 0x1:
                                    defaultType = 3;
                                    break;
                                case 0x10:
                                    defaultType = 1;
                                    break;
                                case 0x20:
                                    defaultType = 2;
                                    break;
                            }
                            RxLogWriter.LOG.debug("XRayModule:fetchTWAINFiles:param file:type:" + defaultType + "/" + type + ":device:" + scanner + ":resolution:" + resolution);
                            stream.close();
                        }
                        boolean bOutputAsDicom = false;
                        int nFormat = 0;
                        switch (defaultType) {
                            case 1: {
                                nFormat = RxSettings.getGN(RxSettings.KEY_GN_PAN_FORMAT, 0);
                                break;
                            }
                            case 2: {
                                nFormat = RxSettings.getGN(RxSettings.KEY_GN_CEPH_FORMAT, 0);
                                break;
                            }
                            case 3: {
                                nFormat = RxSettings.getGN(RxSettings.KEY_GN_INTRA_TWAIN_FORMAT, 0);
                                break;
                            }
                        }
                        // 4 = DICOM
                        int nCompressMode = 0;
                        if (nFormat == 4) {
                            bOutputAsDicom = true;
                            int losslessCompress = RxSettings.getGN(RxSettings.KEY_GN_CBVT_LOSSLESS_COMPRESSION, 0);
                            int lsCompress = RxSettings.getGN(RxSettings.KEY_GN_CBVT_LS_COMPRESSION, 0);
                            if ((losslessCompress > 0 || lsCompress > 0) && losslessCompress > 0) {
                                nCompressMode = 195;
                            }
                        }

                        boolean result = false;
                        try {
                            result = importImage(task, file, isInitialImport, autoImport, defaultType, scanner, resolution, showImportDialog, true, dicomfullEnabled, false, null, ts, bOutputAsDicom,
                                    nCompressMode, bStudyOpen, capturedImages);
                        } catch (Exception e) {
                            RxLogWriter.LOG.error("XRayModule: importImage(): ", e);
                            result = false;
                        }
                        // Only auto-imported files that fail are moved to errordir, replacing a
                        // file of the same name there. Failed scanner files stay in the temp
                        // folder, where getScannerTempFiles finds them again.
                        if (fromAuto && !result) {
                            if (errordir != null && errordir.trim().length() >= 1) {
                                String newname;
                                try {
                                    File error = new File(errordir);
                                    newname = error.getCanonicalPath() + File.separatorChar + file.getName();
                                    RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:moving failed import to error dir:" + newname);
                                    File newfile = new File(newname);
                                    if (newfile.exists()) {
                                        try {
                                            newfile.delete();
                                        } catch (Exception e) {
                                        }
                                    }
                                    file.renameTo(new File(newname));
                                } catch (Exception e) {
                                    RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:moving to error dir failed");
                                    RxLogWriter.LOG.catching(e);
                                }
                            } else {
                                RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:bad auto import dir");
                            }
                        } else if (result) {
                            {
                                try {
                                    file.delete();
                                    String strTxtFile = folder + "/" + name + ".txt";
                                    RxLogWriter.LOG.debug("Text file: " + strTxtFile);
                                    file = new File(strTxtFile);
                                    if (!file.exists()) {
                                        RxLogWriter.LOG.info("Text file from scanner in temp folder does not exist\n" + file.getCanonicalPath(), false);
                                    } else {
                                        if (!file.delete()) {
                                            RxLogWriter.LOG.debug("Could not delete TWAIN text file :" + strTxtFile);
                                        }
                                    }
                                } catch (Exception ex) {
                                    RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:error deleting TWAIN file:" + file.getCanonicalFile());
                                    RxLogWriter.LOG.error(ex);
                                }
                            }
                        } else {
                            RxLogWriter.LOG.info("XRayModule:onTwainAcquire: FAILED to save scanned file.Image not deleted in TEMP folder\n");
                        }
                    }
                }
            } else if (fileNames != null) {
                boolean isDicom = false;
                importImage(ResImg.L_IMPORT, new File(fileNames), false, autoImport, -1, null, -1.0,
                        true, true, dicomfullEnabled, null, ts);
            }
            CStudy cstudy = null;
            // cstudy is always null here, so captured images are passed without a study and the
            // flag is false.
            setCapturedImages(capturedImages, cstudy, cstudy != null, 2);
            notifyImageLoadListeners();
            if (!showImportDialog) {
                m_Monitor.close();
            }
        }

    }

    /**
     * Stores the owner and workstation for later use and opens the TWAIN settings dialog.
     */
    public void setSettings(final Frame owner, final Component source, Device clientWorkstation, IBaseProxy baseProxy) {
        m_Owner = owner;
        m_ClientWS = clientWorkstation;
        TwainSettingsDlg ts = new TwainSettingsDlg(m_MainFrame, owner, source, m_BaseProxy, m_ClientWS);
        ts.setVisible(true);
    }

    private void onTwainSelectSource() {
        // Without TWAIN permission the settings dialog is never opened.
        if (!m_PermissionService.authorizedForTWAIN()) {
            return;
        }
        try {
                setSettings(m_MainFrame, m_ImageFrame.getMainPanel(), m_ClientWorkstation, m_BaseProxy);
        } catch (Throwable e) {
            JOptionPane.showMessageDialog(m_MainFrame, e.getMessage(), ResImg.T_TWAIN_ERROR, JOptionPane.ERROR_MESSAGE);
        }
    }

    private void onNewStudy() {
        Frame frame = m_MainFrame;
        boolean siteSelectionEnabled = false;
        StudySelectionDlg studySelectionDlg = new StudySelectionDlg(frame, ResImg.L_SELECT_TEMPLATE, false, false);
        boolean getStudies = false;
        boolean getTemplates = true;
        // When fill returns false no dialog is shown and no study is created.
        if (studySelectionDlg.fill(m_ImagingProxy, m_ImgContext, false, true)) {
            studySelectionDlg.setVisible(true);
            // Any return value other than 0 leaves the patient without a new study.
            if (studySelectionDlg.getReturnValue() != 0) {
                return;
            }
            CStudy cstudy = studySelectionDlg.getSelectedStudy();
            insertNewStudy(cstudy);
        }
    }

    private void onPartitionImage() {
        LinkedList<CDecodedImage> imagesToExport = m_ImageFrame.getViewedImages(new LinkedList<CDecodedImage>());
        int imageCnt = imagesToExport.size();
        // Partitioning needs exactly one viewed image; zero or several are rejected.
        if (imageCnt != 1) {
            JOptionPane.showMessageDialog(m_ImageFrame.getMainPanel(), "Open only one image for partitioning", "Partition Image", JOptionPane.WARNING_MESSAGE);
            return;
        }

        Frame frame = m_MainFrame;
        boolean siteSelectionEnabled = false;
        StudySelectionDlg studySelectionDlg = new StudySelectionDlg(frame, ResImg.L_SELECT_TEMPLATE, false, false);
        boolean getStudies = false;
        boolean getTemplates = true;
        if (studySelectionDlg.fill(m_ImagingProxy, m_ImgContext, false, true)) {
            CStudy cstudy = null;
            {
                m_App.getLocalSettings();
                // A positive local setting 900 is matched against template IDs so the dialog can
                // be skipped. If no study matches, the dialog is shown as usual.
                int val = CLocalSettings.getIntVal(900, 0);
                if (val > 0) {
                    ArrayList<CStudy> studies = studySelectionDlg.getStudies();
                    for (CStudy study : studies) {
                        if (study.getCTemplate().getTemplateID() == val) {
                            cstudy = study;
                            break;
                        }
                    }
                }

                if (cstudy == null) {
                    studySelectionDlg.setVisible(true);
                }

                if (cstudy == null)
                    if (studySelectionDlg.getReturnValue() != 0) {
                        return;
                    }
                if (cstudy == null) {
                    cstudy = studySelectionDlg.getSelectedStudy();
                }
            }

            PartitionDialog pd = new PartitionDialog(frame, cstudy, imagesToExport.getFirst(), studySelectionDlg, m_CPatient, m_CUser, m_ImagingProxy, m_ClientWorkstation.getDeviceID(), m_App);
            pd.setVisible(true);
            // Saved images are stored only when the partition dialog returns 0.
            if (pd.getReturnValue() == 0) {
                setCapturedImages(pd.getSavedImages(), pd.getStudy(), true, -1);
            }
        }
    }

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
    }
//insertNewStudy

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
    }
//onAutoImportImagesFromFolder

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
    }
//sendEmail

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
    }
//onExportImage

    private void onExportDicomImage() {
        if(m_CUser == null || m_CPatient == null) return;

        CUser au = m_PermissionService.checkAnyPermissionWithAuthDlg2(73);
        if(au == null) return;

        ImgExporter.exportDicomImages(m_ImageFrame.getMainPanel(), m_CPatient, au, m_App, m_ImageFrame);
    }
//onExportDicomImage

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
                m_App.getServiceProvider(IDentalRecordServices.class);
        DicomDirDlg ddid;
        ddid = new DicomDirDlg(parent, m_ImgContext, m_CUser, m_CPatient,
                m_ImageFrame, m_App, m_ImagingProxy, m_ResourceProxy, m_BaseProxy, dentalRecordServices, this,
                callingAe, m_ClientWorkstation.getDeviceID(), true, false);
        ddid.setVisible(true);

        // The listeners and overview are refreshed after the dialog returns from setVisible.
        notifyImageLoadListeners();
        boolean resetImageFrame = false;
        setOverviewImages(false);
    }
//onExportDicomDir

    protected void onPrint() {
        CUser au = m_PermissionService.checkAnyPermissionWithAuthDlg2(63);
        if(au == null) return;
        m_ImageFrame.wsPrint(m_MainFrame, m_CPatient, m_DentalRecordServices, au);
    }
//onPrint

    private void onDicomStorage() {
        String callingAe;
        // Stops when no storage AE is found; the field m_StorageAE, not the value returned, is
        // passed on below.
        if(getStorageAE(this) == null) return;
        callingAe = CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());
        m_ImageFrame.dicomStorage(m_App, m_StorageAE, callingAe, m_CPatient);
    }
//onDicomStorage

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
    }
//onLaunchApp

    protected void onPrintSetup() {

        if(!m_PermissionService.authorizedForPrinting()) return;

        ImgPrintSetupDlg setupDlg;

        setupDlg = new ImgPrintSetupDlg(m_MainFrame, m_ImageFrame.getMainPanel(),
                m_ClientWorkstation, m_BaseProxy, true);
        setupDlg.setVisible(true);
    }
//onPrintSetup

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

        // create the print editor, then select the print module and hand the editor to it: the
        // editor lays out the images as the image frame shows them on the screen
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

                m_App.setSelectedModule("Print", true);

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
    }
//onImportImage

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
    }
//addImage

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
    }
//onImportDicomImage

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
    }
//onImportDicomDirImages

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
    }
//getAcceptedImagingPlans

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
    }
//getPlanForImageType

    private CImagingPlan getSelectedPlan(ArrayList<CImagingPlan> cplans) {
        PlanChooserDlg planChooserDlg = new PlanChooserDlg(m_MainFrame, null, cplans);
        planChooserDlg.setVisible(true);
        // Only a return value of 0 yields the selected plan; any other value gives null.
        if(planChooserDlg.getReturnValue() == 0) return planChooserDlg.getSelectedPlan();
        return null;
    }
//getSelectedPlan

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
    }

  /**
   * Returns the existing study by ID, otherwise a new Study built from the plan's template for the
   * current patient. Returns null when neither is found or the template lookup fails, and that
   * failure is shown in a dialog.
   */
  private CStudy getStudyForImagingPlan(CImagingPlan cimagingPlan) {
    CStudy cstudy = null;

    ImagingPlan plan = cimagingPlan.getPlan();
    int studyID = plan.getStudyID();
    int templateID = plan.getTemplateID();

    if (studyID > 0) {
      cstudy = m_ImgContext.getCStudy(studyID);
    }

    if (cstudy == null && templateID > 0) {
      try {
        CTemplate ctemplate = m_ImagingProxy.selectCTemplate(templateID);
        if (ctemplate != null) {
          Study study = new Study();
          study.setPatientID(m_CPatient.getPersonID());
          study.setTemplateID(templateID);
          cstudy = new CStudy(study, ctemplate);
        }
      } catch (Throwable e) {
        RxLogWriter.LOG.catching(e);
        JOptionPane.showMessageDialog(this, "selectCTemplate()\n" + e, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
      }
    }
    return cstudy;
  }

  /**
   * False when no patient is loaded or no dental record services are set.
   */
  public boolean isPatientPregnant() {
    boolean isPregnant = false;
    if (m_CPatient != null && m_DentalRecordServices != null) {
      isPregnant = m_DentalRecordServices.isPatientPregnant();
    }

    return isPregnant;
  }

  /**
   * 0 when no patient is loaded or no dental record services are set.
   */
  private int getPrimaryToothMask() {
    int mask = 0;
    if (m_CPatient != null && m_DentalRecordServices != null) {
      mask = m_DentalRecordServices.getPrimaryTeethMask();
    }
    return mask;
  }

  public void setStudyLayout(CStudy cstudy) {
    SwingUtilities.invokeLater(() -> {
      ProgressMonitor m_Monitor = new ProgressMonitor(null, ResImg.L_VIEW_STUDY, ResImg.L_LOADING_IMAGES, 0, 100);
      m_Monitor.setMillisToDecideToPopup(0);
      m_Monitor.setMillisToPopup(0);
      m_Monitor.setProgress(1);
      // Full-size images load off the event thread. The layout is applied only after every study
      // image is loaded.
      Thread fullsizeloader = new Thread(() -> {
        CTemplate ctemplate = cstudy.getCTemplate();
        LinkedList<CTemplateImage> ctimages = ctemplate.getCTemplateImages();
        m_ImageFrame.resetCursor();
        setCursor(UITools.WAIT_CURSOR);
        int images = 1;
        for (CTemplateImage ctimage : ctimages) {
          // Multiplies before dividing, so 4 template images give 25, 50, 75, 100. The counter
          // advances in the note below.
          m_Monitor.setProgress((images * 100 / ctimages.size()));
          m_Monitor.setNote(ResImg.L_LOADING_IMAGES + " " + (images++) + "/" + ctimages.size());
          LinkedList<CStudyImage> cstudyImages = ctimage.getCStudyImages();
          for (CStudyImage csimage : cstudyImages) {
            CDecodedImage cdimage = csimage.getCDecodedImage();
            if (cdimage != null) {
              getFullSizedImage(cdimage);
            }
          }
        }
        // Back on the event thread for the layout, the view refresh, closing the monitor and the
        // cursor reset.
        SwingUtilities.invokeLater(() -> {
          m_ImageFrame.setStudyLayout(cstudy);
          XRayModule.this.prepareImageView();
          m_Monitor.close();
          setCursor(UITools.DEFAULT_CURSOR);
        });
      });
      fullsizeloader.start();
    });
  }

  private void addImageToFrame(CDecodedImage cdimage) {
    ArrayList<CDecodedImage> cdimageStack = new ArrayList<>();
    cdimageStack.add(cdimage);
    // The add runs first. The mode change is queued afterwards on the event thread.
    addImageToFrame(cdimageStack);
    SwingUtilities.invokeLater(() -> {
      // Only for images shown without a study: leave annotation selection and switch to pan mode.
      // doClick runs each button's own handlers.
      if (m_ImageFrame.getStudy() == null) {
        if (m_ImageFrame.m_SelectAnnotationButton != null && m_ImageFrame.m_SelectAnnotationButton.isSelected()) {
          RxLogWriter.LOG.debug("MainImageFrame:setStudyLayout:unselecting annotation selection mode");
          m_ImageFrame.m_SelectAnnotationButton.doClick();
        }
        if (m_ImageFrame.m_ButtonPanMode != null && !m_ImageFrame.m_ButtonPanMode.isSelected()) {
          RxLogWriter.LOG.debug("MainImageFrame:setStudyLayout:selecting pan mode");
          m_ImageFrame.m_ButtonPanMode.doClick();
        }
      }
    });
  }

  private void addImageToFrame(ArrayList<CDecodedImage> cdimageStack) {
    // A locked study takes no new images. The user is warned and nothing is added.
    if (m_ImageFrame.getStudy() != null && m_ImageFrame.getStudy().isLocked()) {
      JOptionPane.showMessageDialog(this, ResBase.T_STUDY_IS_LOCKED, "", JOptionPane.WARNING_MESSAGE);
      return;
    }
    // While the full-size loader is still running, a separate thread waits for it, and the images
    // are added on the event thread afterwards, so this call returns at once.
    if (m_PreparingImage) {
      RxLogWriter.LOG.debug("XRayModule:addImageToFrame:full size image loader thread still running, wait...");
      ProgressMonitor m_Monitor = new ProgressMonitor(this, "Processing Image Operations...", null, 0, 100);
      m_Monitor.setMillisToDecideToPopup(0);
      m_Monitor.setMillisToPopup(0);
      // Integer division: an m_PrepareMax of 4 gives a step of 25, so the bar reads 25, 50, 75,
      // 100 as m_PrepareCount rises.
      final int prepare_step = 100 / m_PrepareMax;
      m_Monitor.setProgress(prepare_step);
      Thread waiter = new Thread(new Runnable() {

        @Override
        public void run() {
          // Polls every 50 ms. Interrupts are ignored, so only clearing m_PreparingImage ends the
          // wait.
          while (m_PreparingImage) {
            try {
              Thread.sleep(50);
            } catch (InterruptedException e) {
            }
            m_Monitor.setProgress(prepare_step * m_PrepareCount);
          }
          m_Monitor.close();
          ((ImageBrowserPanel) m_OverviewPanel.getImagePanel()).closeZoomer();
          SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
              for (CDecodedImage cdimage : cdimageStack) {
                if (!getFullSizedImage(cdimage)) {
                  RxLogWriter.LOG.debug("XRayModule:addImageToFrame:error generating full size image:" + cdimage.getImageID());
                  continue;
                }
                RxLogWriter.LOG.debug("XRayModule:addImageToFrame:got full size image:" + cdimage.getImageID());
              }
              m_ImageFrame.addImageToFrame(cdimageStack);
              prepareImageView();
            }
          });
        }
      });
      waiter.start();
    } else {
      for (CDecodedImage cdimage : cdimageStack) {
        if (!getFullSizedImage(cdimage)) {
          System.out.println("XRayModule:addImageToFrame:error generating full size image:" + cdimage.getImageID());
          continue;
        }
        RxLogWriter.LOG.debug("XRayModule:addImageToFrame:got full size image:" + cdimage.getImageID());
      }
      m_ImageFrame.addImageToFrame(cdimageStack);
      // Passes the image ID when exactly one image was added, otherwise -1.
      prepareImageView(cdimageStack.size() == 1 ? cdimageStack.get(0).getImageID() : -1);
      ((ImageBrowserPanel) m_OverviewPanel.getImagePanel()).closeZoomer();
    }
  }

  private void setImageEvaluations(ArrayList<CDecodedImage> images) {
    // Skipped when there are no images, no dental record services, or findings mode is on.
    if (images != null && m_DentalRecordServices != null && !DRImagingModule.m_FindingsMode) {
      for (CDecodedImage cdimage : images) {
        String text = m_DentalRecordServices.getImageEvaluationAbbreviation(cdimage.getImageID(), m_ImgContext.getCStudies());
        cdimage.setEvaluationText(text);
      }
    }
  }

  private void setImageEvaluations() {
    // image type codes
    setImageEvaluations(m_ImgContext.getImages(1));
    setImageEvaluations(m_ImgContext.getImages(3));
    setImageEvaluations(m_ImgContext.getImages(7));
    setImageEvaluations(m_ImgContext.getImages(2));
    setImageEvaluations(m_ImgContext.getImages(4));
  }

  /**
   * Maps intracam unit events to RMI control codes and hands Solanna events to the Solanna
   * starter, replying to the unit with error codes on failure.
   */
  class IntracamControlListener implements ILocalUnitEventListener {
    public void eventReceived(final LocalUnitEvent event) {
      LocalUnitEvent.Types type = event.getType();
      // intracam control code sent through RMI, -1 when none
      int control = -1;
      switch (type) {
        case CAMERA_DEACTIVATED:
          control = 1;
          break;
        case IMAGE_FREEZE_REQUESTED:
          control = 3;
          break;
        case IMAGE_SAVE_REQUESTED:
          control = 2;
          break;
        case CAMERA_ACTIVATED: {
          RxLogWriter.LOG.info("XRayModule:IntracamControlListener:Sending event through RMI:" + event.getType());
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              if (m_CPatient != null) {
                boolean bCalled = false;
                int nTimes = 0;
                int CALL_TIMES = 2;
                // Tries at most twice, one second apart. If the camera is still active or
                // launching after both tries, the request is dropped.
                while ((nTimes < CALL_TIMES) && !bCalled) {
                  if (!(m_IntraCamActive || m_IntraCamLaunching)) {
                    onCaptureCam();
                    bCalled = true;
                  } else {
                    RxLogWriter.LOG.info("XRayModule:IntracamControlListener: intra cam already launching or currently active");
                    nTimes++;
                    try {
                      Thread.sleep(1000);
                    } catch (InterruptedException e) {
                      // ignore
                    }
                  }
                }
              }
            }
          });
          break;
        }
        case CONNECTION_LOST: {
          if (m_solannaStarter != null) {
            try {
              m_solannaStarter.handleUnitEvent(m_listenedUnit, event);
            } catch (IOException | SolannaStarterException e) {
              RxLogWriter.LOG.info("Error sending connection lost message: " + e.toString());
            }
          }
          // The Solanna starter gets the lost event while m_listenedUnit is still set. Only then
          // is this listener detached and the unit reference cleared.
          if (m_listenedUnit != null) {
            m_listenedUnit.removeEventListener(this);
          }
          m_listenedUnit = null;
          RxLogWriter.LOG.info("XRayModule:IntracamControlListener: Connection to dental unit lost", Boolean.TRUE);
          break;
        }

        case SOLANNA_IMAGE_SAVE_REQUESTED:
        case SOLANNA_START_RECORDING_REQUESTED:
          // Without a patient the request is not forwarded, and the unit gets the error matching
          // the request type.
          if (m_CPatient == null) {
            RxLogWriter.LOG.info("No patient selected, cannot take Solanna snapshot or record");
            if (type == LocalUnitEvent.Types.SOLANNA_IMAGE_SAVE_REQUESTED) {
              sendRomexisError(m_listenedUnit, ILocalRomexisCameraEvent.ErrorCode.SNAPSHOT_FAILED_NO_PATIENT);
            } else {
              sendRomexisError(m_listenedUnit, ILocalRomexisCameraEvent.ErrorCode.RECORD_START_FAILED_NO_PATIENT);
            }
            break;
          }
        // With a patient selected, the two Solanna save and record requests fall through to here
        // and are forwarded like the other Solanna events.
        case CONNECTION_ESTABLISHED:
        case SOLANNA_CAMERA_DEACTIVATED:
        case SOLANNA_IMAGE_FREEZE_ON_REQUESTED:
        case SOLANNA_IMAGE_FREEZE_OFF_REQUESTED:
        case SOLANNA_STOP_RECORDING_REQUESTED:
        case SOLANNA_GENERIC_COMMAND_REQUESTED:
        case SOLANNA_MODE_REQUESTED:
        case SOLANNA_CAMERA_ACTIVATED:
          // A missing camera is reported to the unit as CAMERA_NOT_FOUND. A missing starter or I/O
          // and starter failures are reported as UNSPECIFIED_ERROR.
          try {
            if (m_solannaStarter != null) {
              m_solannaStarter.handleUnitEvent(m_listenedUnit, event);
            } else {
              RxLogWriter.LOG.info("Solanna starter is not initialized, cannot handle event " + type);
              sendRomexisError(m_listenedUnit, ILocalRomexisCameraEvent.ErrorCode.UNSPECIFIED_ERROR);
            }
          } catch (CameraNotFoundException ex) {
            RxLogWriter.LOG.info("Error handling solanna event " + type + ": " + ex.toString());
            sendRomexisError(m_listenedUnit, ILocalRomexisCameraEvent.ErrorCode.CAMERA_NOT_FOUND);
          } catch (IOException | SolannaStarterException e) {
            RxLogWriter.LOG.info("Error sending event to stream process: " + e.toString());
            sendRomexisError(m_listenedUnit, ILocalRomexisCameraEvent.ErrorCode.UNSPECIFIED_ERROR);
          }
          break;
        // The resolution text is passed to the starter only when one exists, and is otherwise
        // ignored.
        case SOLANNA_RESOLUTION_INFO:
          if (m_solannaStarter != null) {
            m_solannaStarter.setFeedResolution(event.getLocalizedText());
          }
          break;

        default:
          RxLogWriter.LOG.info("XRayModule:IntracamControlListener not interested in type " + type);
          break;
      }

      if (control >= 0) {
        // With no RMI listener yet, waits 3 s once and retries. If there is still none, the
        // control code is dropped.
        if (m_RMIEventListener == null) {
          RxLogWriter.LOG.info("XRayModule:IntracamControlListener: Intracam control message received while intracam not active: " + type.toString());
          try {
            Thread.sleep(3000);
          } catch (InterruptedException e) {
            // ignore
          }
          if (m_RMIEventListener != null) {
            try {
              RxLogWriter.LOG.info("XRayModule:IntracamControlListener: Listener now active. Try again sending intracam control command through RMI:" + event.getType());
              m_RMIEventListener.eventReceived(control);
            } catch (Exception ex) {
              RxLogWriter.LOG.error("XRayModule:IntracamControlListener: RMI error :", ex);
            }
          }
        } else {
          try {
            RxLogWriter.LOG.info("XRayModule:IntracamControlListener: Sending intracam control command through RMI:" + event.getType());
            m_RMIEventListener.eventReceived(control);
          } catch (Exception ex) {
            RxLogWriter.LOG.error("XRayModule:IntracamControlListener: RMI error :", ex);
          }
        }
      }
    }

    public void deviceListChanged() {
      if (m_solannaStarter != null) {
        m_solannaStarter.deviceListChanged();
      }
    }
  }

  private void startImageLoader(boolean refresh) {
    m_ToolBarPanel.setVisible(false);
    final boolean bRefresh = refresh;
    // The patient is captured before the check, so the loader keeps the patient current at this
    // moment. The toolbar is hidden even when there is no patient.
    final CPatient patientToLoad = m_CPatient;
    if (patientToLoad == null) return;
    Boolean isViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);
    // In viewer mode off the event thread, invokeAndWait runs the loader's run() on the event
    // thread and blocks until it finishes. Otherwise the loader is started as its own thread.
    if (isViewer && !SwingUtilities.isEventDispatchThread()) {
      try {
        SwingUtilities.invokeAndWait(new ImageLoaderThread(patientToLoad, bRefresh));
        RxLogWriter.LOG.info(getClass().getSimpleName() + "::ImageLoaderThread finished");
      } catch (InvocationTargetException | InterruptedException e) {
        RxLogWriter.LOG.error("Failed to create image loader thread", e);
        RxLogWriter.writeAllStackTraces();
      }
    } else {
      Thread loader = new ImageLoaderThread(patientToLoad, bRefresh);
      loader.start();
    }
  }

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
