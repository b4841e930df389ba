package torrotor.module;
import java.awt.CardLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ProgressMonitor;
import javax.swing.event.EventListenerList;

import norrevia.NorreVia;
import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.cloud.ICloudSteward;
import belsatec.ddx.IDDXServices;
import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.implant.AbutmentDialog;
import belsatec.implant.ImplantLibraryDlg;
import belsatec.implant.ImplantPropertiesDlg;
import belsatec.tools.IPermissionService;
import belsatec.tools.SettingsDelegator;
import belsatec.ui.DDXExportCADViewController;
import belsatec.ui.DDXExportViewController;
import belsatec.ui.HidingPanel;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import torrotor.compare.SuperimposeUI;
import torrotor.implant.HUDlg;
import torrotor.implant.SectionUI;
import torrotor.jawtracking.JawTrackingController;
import torrotor.jawtracking.JawTrackingUI;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.PanoramicUI;
import torrotor.panoramic.UserSettingsDlg;
import torrotor.renderer.RendererPanelRT;
import torrotor.surfacescan.SurfaceController;
import torrotor.surfacescan.SurfaceScanPropertiesDlg;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.surgery.SurgeryContainer;
import torrotor.surgery.SurgeryUI;
import torrotor.tmj.TMJUI;
import torrotor.ui.AbstractUI;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Img3DPropertiesDlg;
import torrotor.ui.RadiologyDlg;
import torrotor.ui.StitchDialog;
import torrotor.ui.ToolPopup;
import torrotor.ui.VolumePreview;
import torrotor.ui.VoxelCubeUI;
import vallanix.cloud.CloudSenderDlg;
import ralradex.iserver.IBaseProxy;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;
import ralradex.typesg.LaunchTarget;

import valroro.iserver.IDicomProxy;
import valroro.types.CWorklistEntry;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IDicomServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Implant;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import belsatec.uikit.PanelFactory;
import torrotor.res.ResImg3D;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import sellemex.types.CDecodedImage;
import javax.swing.SwingUtilities;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.FadeBoxPanel;
import belsatec.uikit.RxProgressMonitor;
import torrotor.event.ImageChangeEvent;
import cyrerex.RomexisSplitPaneUI;
import cyrerex.WindowGlue;
import ralradex.tools.RxTimeTools;
import sellemex.types.SurfaceModel;
import sellemex.types_3d.Constant3D;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import javax.swing.BoxLayout;
import javax.swing.text.JTextComponent;
import belsatec.imodule.IRxAppListener;
import belsatec.imodule.RxAppListenerAdapter;
import belsatec.localunit.LocalUnit;
import torrotor.renderer.CubeRenderer;
import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;
import java.awt.event.ActionEvent;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.border.Border;
import belsatec.res.ResBase;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.RoundedBorder;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import belsatec.tools.DbTools;
import renvitec.module.XRayModule;
import java.awt.Image;
import java.awt.Point;
import javax.swing.ImageIcon;
import javax.swing.JToggleButton;
import torrotor.ui.IPopupMenuButtons;
import java.util.Locale;
import torrotor.event.ModuleChangeEvent;
import vallanix.tools.GlobalStatusText;
import valroro.pmdicom.PMDcmTools;
import sellemex.tools.ImageTools;
import sellemex.types.CBoneSegment;
import sellemex.typesg.ImageAttrib;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import javax.swing.SwingConstants;
import belsatec.uikit.RxDialog;
import vallanix.tools.LoginDialog;
import sellemex.types.CImageGroup;
import sellemex.typesg.ImageGroupElem;
import javafx.application.Platform;
import belsatec.types.CommandLine;
import belsatec.ui.DDXViewFactory;
import torrotor.dicom.DicomStorage3DDlg;
import ralradex.tools.FileTools;
import valroro.pmdicom.PMEncapsulatedSTLIOD;
import sellemex.tools.TransferTools;
import sellemex.types.CDicomAe;
import sellemex.types.CStudy;
import sellemex.types.CSurfaceOverlay;
import javax.swing.ToolTipManager;
import belsatec.cloud.CloudCaseManager;
import belsatec.tools.ExportTools;
import torrotor.implant.ImplantPlanModel;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.surfacescan.ControllableShape3D;
import vallanix.cloud.CloudCaseView;
import ralradex.cloud.CloudResponseCarrier;
import ralradex.tools.HttpClientTools;
import sellemex.cadcam.CadCamCaseObj;
import sellemex.cloud.CloudAccountInfo;
import sellemex.iclient.ICadCamServices;
import sellemex.tools.ExportCase;
import sellemex.typesg.Overlay;
import java.io.FileOutputStream;
import javax.swing.JFileChooser;
import javax.vecmath.Point3d;
import sellemex.types.RawImage;
import sellemex.typesg.ImageParam;
import torrotor.capture.CBCTCaptureDlg;
import torrotor.capture.IArtefactCtrl;
import torrotor.capture.SmartPanRecoverer;
import evronia.iclient.IDentalRecordServices;
import java.util.ListIterator;
import torrotor.ui.CephDialog;
import torrotor.ui.STLImportDialog;
import vallanix.patient.PatientSelectionDlg;
import ralradex.types.RxSettings;
import sellemex.types.CView3d;
import sellemex.typesg.ViewAttrib;
import java.awt.image.BufferedImage;
import torrotor.renderer.RendOptions;
import torrotor.renderer.RendPreset;
import torrotor.ui.ExportSTLDlg;
import torrotor.ui.GuideOrder;
import torrotor.ui.GuideOrder360Imaging;
import torrotor.ui.PlanElementSTLExporter;
import ralradex.types.SyncObject;
import sellemex.tools.DicomTools;
import sellemex.types.CImageOp;
import sellemex.types.CImplant;
import valritec.tools.SynchronizationMarshallingTools;
import torrotor.ui.Export3DDlg;
import valroro.pmdicom.DicomImportMediator;
import valroro.service.DcmImage;
import sellemex.tools.IDicomImportMediator;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import sellemex.model_3d_export.ObjFileWriter;
import sellemex.tools.MeshObject;
import sellemex.types.CAnnotation;
import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;
import com.pixelmed.dicom.AttributeList;
import renvitec.tools.ImgExporter;
import torrotor.ui.ExportSurfaceScanDlg;
import solmetra.types.CPerson;
import java.awt.Graphics2D;
import java.awt.image.DataBufferInt;
import torrotor.implant.Implant2D;
import torrotor.implant.ImplantModel;
import torrotor.implant.OverlayModel;
import torrotor.panoramic.SplineModel;
import torrotor.ui.ProModelOrderForm;
import java.awt.image.DataBufferUShort;
import java.util.List;
import java.util.concurrent.ExecutionException;
import javax.swing.JSlider;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import valroro.pmdicom.DicomAttributeConstructUtil;
import sellemex.typesg.SurfOverlayAttr;
import java.io.ByteArrayOutputStream;
import java.util.UUID;
import java.util.Vector;
import javax.imageio.ImageIO;
import belsatec.tools.ImportTools;
import belsatec.uikit.RxFileFilter;
import sellemex.tools.IpFile;
import sellemex.tools.RxVersionConverter;
import java.util.Optional;
import belsatec.ui.ImageParamDlg;
import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.DicomInputStream;
import com.lansazo.dicom.PixelDataAttribute;
import com.pixelmed.dicom.TagFromName;
import java.io.FileInputStream;
import belsatec.archive.ArchiveRetriever;
import sellemex.tools.SurfaceOverlayLoader;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javax.swing.RootPaneContainer;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;
import belsatec.imodule.RxCommandExecutor;
import belsatec.imodule.RxCommandKey;
import belsatec.imodule.RxSwingCommand;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.renderer.RayTracingPanel;
import torrotor.ui.CadCamImportDlg;
import torrotor.ui.SubModuleChangeWorker;
import sellemex.math.RxMatrixUtils;
import sellemex.types.ImgContext;

public class Img3DModule extends RxPanel implements IRxImagingModule, IImageLoadListener, I3DImagingServices, ICloudSteward, IModuleLifeCycle {
    private static final long serialVersionUID = -4799661612282970322L;
    public IImagingProxy m_ImagingProxy;
    public IDicomServices m_DicomServices;

    public IBaseProxy m_BaseProxy;
    public IDicomProxy m_DicomProxy;
    private CloudServicesProxyFacade m_CloudServices;
    private IDDXServices m_DDXServices = null;
    protected CloudSenderDlg m_cloudSenderDlg = null;

    public LinkedList<ImageInfo> m_CTImages;
    public IRxApplication m_App;
    public Device m_ClientWorkstation;
    private SettingsDelegator m_SettingsDelegator;
    public CWorklistEntry m_WorklistEntry;
    private File m_ImportFolder;
    private IImagingServices m_ImagingServices;
    private IPermissionService m_PermissionService;
    /**
     * Volatile so a change made by one thread is seen by the others without locking.
     */
    private volatile boolean m_AddingImages;
    private LaunchTarget m_LaunchTarget;
    public VoxelCubeUI m_VoxelCubeUI;
    public PanoramicUI m_PanoramicUI;
    public SectionUI m_SectionUI;
    public TMJUI m_TMJUI;
    public SuperimposeUI m_CompareUI;
    public SurfaceScanUI m_SurfaceScanUI;
    public JawTrackingUI m_JawTrackingUI;
    public SurgeryUI m_SurgeryUI;
    private JPanel m_MainPanel;
    private JPanel m_ToolPanel;
    private UserSettingsDlg m_UserSettingsDlg;
    private ImplantLibraryDlg m_ImplantLibraryDlg;
    private ImplantPropertiesDlg m_ImplantPropertiesDlg;
    private AbutmentDialog m_AbutmentDlg;
    private HUDlg m_HUDlg;
    private final SimpleIntegerProperty m_selectedSubmoduleProperty = new SimpleIntegerProperty(0);
    private final SimpleObjectProperty<AbstractUI> m_currentUIProperty = new SimpleObjectProperty<>();
    private MyCardLayout m_MainCardLayout;

    private MyCardLayout m_ToolCardLayout;
    public ImageController m_ImageController;
    protected CrossCubeOrientation[]            m_ExplorerOrientations;
    protected CubeOrientation[]                   m_PanoramicOrientations;


    protected RendererPanelRT m_RendererPanel;
    protected JTabbedPane m_TabbedPane;
    private NorreVia m_NORREVIA;

    public CPatient m_CPatient;
    protected CUser m_CUser;
    protected AbstractButton m_ButtonExport;
    protected AbstractButton m_ButtonExportSTL;
    protected AbstractButton m_ButtonPrint;
    protected AbstractButton m_ButtonReset3DView;
    protected AbstractButton m_ButtonIOScanImport;
    public AbstractButton m_ButtonProperties;
    protected AbstractButton m_ButtonRadiology;
    private AbstractButton m_ButtonImport;
    private AbstractButton m_ButtonCaptureCBCT;
    private AbstractButton m_ButtonCaptureImpression;
    private AbstractButton m_ButtonEliminateArtifacts;
    protected AbstractButton m_ButtonStitch;
    protected AbstractButton m_ButtonDicomPrint;
    protected AbstractButton m_ButtonDicomStorage;
    protected AbstractButton m_ButtonLaunchApp;
    protected AbstractButton m_ButtonLaunchCodiagnostix;
    protected AbstractButton m_ButtonLaunchDolphin;
    protected AbstractButton m_ButtonLaunchNobel;
    protected AbstractButton m_ButtonLaunchSimplant;
    protected AbstractButton m_ButtonSave2D;
    protected AbstractButton m_ButtonSave3DView;
    protected AbstractButton m_ButtonExportTo3DDiagnostix;
    protected AbstractButton m_ButtonExportTo360Imaging;
    protected AbstractButton m_ButtonExportToMaestro;
    protected AbstractButton m_ButtonCeph;
    protected AbstractButton m_ButtonCloud;
    protected AbstractButton m_ButtonDDXCloud;
    protected AbstractButton m_SelectImage;
    protected AbstractButton m_ButtonViewImage;
    protected AbstractButton m_ButtonDeleteImage;

    protected LinkedList<AbstractButton> m_CaptureButtons = new LinkedList<>();
    protected LinkedList<AbstractButton> m_Buttons = new LinkedList<>();
    protected LinkedList<AbstractButton> m_InputButtons = new LinkedList<>();
    protected LinkedList<AbstractButton> m_OutputButtons = new LinkedList<>();
    protected LinkedList<AbstractButton> m_ExportButtons = new LinkedList<>();
    protected LinkedList<AbstractButton> m_ViewButtons = new LinkedList<>();
    protected LinkedList<AbstractButton> m_ImageButtons = new LinkedList<>();
    protected LinkedList<AbstractButton> m_LaunchButtons = new LinkedList<>();

    protected AbstractButton[] m_ImagingButtons;
    protected AbstractButton[] m_ExplorerButtons;
    protected AbstractButton[] m_ProFaceButtons;
    protected AbstractButton[] m_CompareButtons;
    protected AbstractButton[] m_SurgeryButtons;

    public JComboBox<String> m_ComboImageList;
    public JPanel m_ToolBarPanel;
    private HidingPanel m_HidingPanel;
    private CImage m_saveSTL;

    protected boolean m_VerticalStitchingMode = false;
    private double m_MinStitchX = 1000;
    private double m_MinStitchY = 1000;
    protected static final Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
    protected static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    public ProgressMonitor m_ProgressMonitor;
    public VolumePreview m_VolumePreview;
    public static final String TEMP_VOLUME_NAME = "Rx3D.DCM";
    private static final String JRE_FOLDER = "jre/";
    private static final String DDX_EXPORT_DUMMY = "DDXExport_Dummy";

    private Module3dFeatureQueryHelper m_featureQueryHelper;
    /**
     * Submodule indexes 0 to 8, one per UI in this order; m_MapIndexToFeatureCode is keyed by
     * these values.
     */
    protected int m_VolumesIndex = 0;
    protected int m_ExplorerIndex = 1;
    protected int m_PanoramicIndex = 2;
    protected int m_SectionIndex = 3;
    protected int m_TMJIndex = 4;
    protected int m_CompareIndex = 5;
    protected int m_SurfaceScanIndex = 6;
    protected int m_JawTrackingIndex = 7;
    protected int m_SurgeryIndex = 8;

    private HashMap<Integer, Integer> m_MapIndexToFeatureCode = new HashMap<Integer, Integer>();

    protected boolean m_AutoStart = false;
    public static boolean m_UsePreview = false;
    private String m_CurrentImage;
    private RadiologyDlg m_RadiologyDlg;

    private RadiologyCtrl3d m_RadiologyCtrl;

    ActionController m_ActionController;
    SurgeryContainer m_SurgeryContainer;
    private JawTrackingController m_JawTrackingController;
    private SurfaceController m_SurfaceController;
    private Boolean m_IsViewer = false;
    private boolean m_isMPRClient;
    private JPanel m_BlackModeBuffer;
    private boolean m_3DCapturing = false;
    private DDXExportViewController m_DDXViewController;

    HashMap<String, JScrollPane> m_ControlPanels = new HashMap<>();
    boolean m_CreateUIDone = false;
    boolean m_CreateUIStarted = false;
    JPanel buffer_panel_sur;
    public boolean m_SurfaceScanInitDone = false;
    public boolean m_JawTrackingInitDone = false;

    ToolPopup m_ToolPopUp;
    protected boolean first = true;

    private boolean m_UseJawTrackingTab = false;
    int call_count = 0;
    long setcimage_start_time = 0;
    protected StitchDialog m_StitchDialog;
    Img3DPropertiesDlg m_PropertiesDlg;
    SurfaceScanPropertiesDlg m_SurfaceScanPropertiesDlg;
    boolean m_CloudDlgIniting = false;
    JOptionPane m_notd = null;
    JDialog m_optionalWaitCloudInit;
    DDXExportCADViewController m_DDXExportCADViewController;
    boolean m_ReadingImage = false;
    boolean m_RetreavingImage = false;
    Thread export_progressthread;
    LinkedList<String> alternativeImagePathList;
    String m_ExportFolder;
    ArrayList<CImage> m_ImportedProfaceOverlays;
    public int m_LastSeenPatient;
    /**
     * Volatile for the same cross-thread visibility as m_AddingImages.
     */
    public volatile boolean m_NeedToLoadImages = false;
    protected EventListenerList m_EventListeners = new EventListenerList();
    String m_GlobalStatusText=null;
	JLabel m_GlobalStatusLabel =null;
    /**
     * Card layout that remembers the shown card and can drive a second card layout in step with
     * it.
     */
    class MyCardLayout extends CardLayout{
        String card;
        CardLayout m_Slave;
        Container m_SlaveParent;

        public MyCardLayout() {
        }

        @Override
        public void show(Container parent, String name) {
            super.show(parent, name);
            card = new String(name);
            if(m_Slave != null) {
                m_Slave.show(m_SlaveParent, name);
            }
        }

        /**
         * Any name later shown here is also shown on this slave; pass null to stop mirroring.
         */
        public void setSlaveCard(CardLayout slave, Container parent) {
            m_Slave = slave;
            m_SlaveParent = parent;
        }

        /**
         * Returns null until show has been called at least once.
         */
        public String getCurrentCard() {
            return card;
        }
    }

    public Img3DModule() {
        this(false);
    }

    public Img3DModule(boolean isMPRClient) {
        super(1, null);
        this.m_isMPRClient = isMPRClient;
        // The listener is added once here, so it sees every later change of the current submodule
        // UI.
        m_currentUIProperty.addListener((observable, oldUI, newUI) -> onCurrentUIChanged(observable, oldUI, newUI));
    }

    @Override
    public void setCursor(Cursor cursor) {
        // Needs m_ImageController, so this must not run before the image controller is set.
        m_ImageController.resetCursor();
        super.setCursor(cursor);
        // The busy animation runs for any non-null cursor other than the default. Predefined
        // cursors are cached, so DEFAULT_CURSOR is the same instance as Cursor.getDefaultCursor()
        // and stops it.
        m_App.showBusyAnim(cursor != null && cursor != Cursor.getDefaultCursor());
    }
    /**
     * Initializes the module.
     *
     * @param app The base application.
     */
    @Override
    public void initModule(IRxApplication app) throws Exception {
        // Viewer mode comes from the properties, not from the app; it decides whether the implant
        // library dialog allows editing.
        m_IsViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);
        m_App = app;
        // The feature helper is created here, so feature queries such as isRenderingEnabled fail
        // with a null helper before initModule.
        m_featureQueryHelper = new Module3dFeatureQueryHelper(m_App, this.m_isMPRClient);
        // The 3D imaging service is registered before the proxies are read, so any caller that
        // reaches it during this method sees unset proxies.
        m_App.registerService(I3DImagingServices.class, this);
        m_BaseProxy = m_App.getBaseProxy();
        m_ImagingProxy = m_App.getImagingProxy();
        m_DicomProxy = m_App.getDicomProxy();
        m_ClientWorkstation = m_App.getClientWorkstation();
    }

    public Module3dFeatureQueryHelper getFeatureQueryHelper() {
        return this.m_featureQueryHelper;
    }

    public boolean isSegmentationEnabled() {
        return this.m_featureQueryHelper.isSegmentationEnabled();
    }

    public boolean isRenderingEnabled() {
        return this.m_featureQueryHelper.isRenderingEnabled();
    }

    @Override
    public LinkedList<Implant> getCurrentImplants() {
        // Returns null rather than an empty list when no image is loaded.
        if (!m_ImageController.imageAvailable()) {
            return null;
        }
        return m_ImageController.getCurrentImplants();
    }

    @Override
    public void loadServices() {
        m_ImagingServices = m_App.getServiceProvider(IImagingServices.class);
        // Registers this module for image load events from the imaging services fetched on the
        // line above.
        m_ImagingServices.registerImageLoadListener(this);
        // Cloud services are fetched only when local setting 407 reads 1; otherwise
        // m_CloudServices stays null.
        if (CLocalSettings.getIntVal(407, 1, true) == 1)
            m_CloudServices = m_App.getCloudServices();

        // DDX services stay null unless local setting 406 is 1, so users of m_DDXServices must
        // handle null.
        if (CLocalSettings.getIntVal(406) == 1) {
            m_DDXServices = m_App.getServiceProvider(IDDXServices.class);
        }

        m_DicomServices = m_App.getServiceProvider(IDicomServices.class);
        m_PermissionService = m_App.getPermissionService();
    }

    @Override
    public void exitModule() {
        // Steps run in a fixed order: reset the edit state, hide the submodule on the EDT, then
        // drop the current image.
        if(getCurrentUI() != null)
            getCurrentUI().setDefaultEditState();
        hideCurrentSubModuleOnSwingEDT();
        setCImage(null, false);
    }

    @Override
    public String getName() {
        return "3D";
    }

    @Override
    public int getHelpCode() {
        // Returns -1 when no submodule UI is current.
        if (getCurrentUI() == null) {
            return -1;
        }
        return getCurrentUI().getHelpCode();
    }

    @Override
    public void setSelected() {
        // Clears any pending launch target each time the module is selected.
        m_LaunchTarget = null;
        setInitialFocus();
    }

    @Override
    public JComponent getMainPanel() {
        return this;
    }

    public UserSettingsDlg getUserSettingsDialog() {
        // Built lazily, and local settings are loaded only on first creation; later calls return
        // the same dialog without reloading.
        if (m_UserSettingsDlg == null) {
            m_UserSettingsDlg = new UserSettingsDlg(m_App.getMainFrame(), m_ActionController, m_ImageController, m_featureQueryHelper.isImplantEnabled());
            loadLocalSettings();
            loadSecondaryModuleLocalSettings();
        }
        return m_UserSettingsDlg;
    }

    public ImplantPropertiesDlg getImplantPropertiesDialog() {
        if (m_ImplantPropertiesDlg == null) {
            // The library and abutment dialogs are built first because their fields are passed
            // into the properties dialog constructor; otherwise it would get nulls.
            getImplantLibraryDialog();
            getAbutmentDialog();
            m_ImplantPropertiesDlg = new ImplantPropertiesDlg(m_App.getMainFrame(), m_ActionController,
                    m_ImplantLibraryDlg, m_AbutmentDlg, m_featureQueryHelper.isImplantEnabled(),
                    m_featureQueryHelper.isImplantEnabled());
            m_ActionController.fireModelChanges();
        }
        return m_ImplantPropertiesDlg;
    }

    public ImplantLibraryDlg getImplantLibraryDialog() {
        if (m_ImplantLibraryDlg == null) {
            Frame owner = m_App.getMainFrame();
            // On macOS the library dialog gets its own new JFrame as owner instead of the main
            // frame.
            if (UITools.isMac()) {
                owner = new JFrame();
            }
            m_ImplantLibraryDlg = new ImplantLibraryDlg(owner, m_ActionController, true, isRenderingEnabled(), !m_IsViewer,
                    false);
            // The library and model listeners are added only when the dialog is first created.
            // Adding them again on later calls would deliver each change twice.
            m_ActionController.addLibraryChangeListener(m_ImplantLibraryDlg);
            m_ActionController.addLibraryChangeListener(m_ImplantLibraryDlg.getImplantsChangeListener());
            m_ActionController.addLibraryChangeListener(m_ImplantLibraryDlg.getFixationPinsChangeListener());
            m_ActionController.addModelChangeListener(m_ImplantLibraryDlg);
            m_ActionController.addModelChangeListener(m_ImplantLibraryDlg.getImplantsChangeListener());
            m_ActionController.addModelChangeListener(m_ImplantLibraryDlg.getFixationPinsChangeListener());
            // Fired after the listeners are registered, so the new dialog is filled with the
            // current model and library at once.
            m_ActionController.fireModelChanges();
            m_ActionController.fireLibraryChanges();
        }
        return m_ImplantLibraryDlg;
    }

    public AbutmentDialog getAbutmentDialog() {
        if (m_AbutmentDlg == null) {
            m_AbutmentDlg = new AbutmentDialog(m_App.getMainFrame(), m_ActionController, isRenderingEnabled());
            m_ActionController.fireModelChanges();
        }
        return m_AbutmentDlg;
    }

    public HUDlg getHUDlg() {
        if (m_HUDlg == null) {
            m_HUDlg = new HUDlg(this.m_App.getMainFrame(), m_ImageController, m_ActionController);
            m_ActionController.fireModelChanges();
        }

        return m_HUDlg;
    }

    public void loadLocalSettings() {
        // Creates the settings dialog when it is missing, so the null check below always passes.
        if (m_UserSettingsDlg == null) {
            m_UserSettingsDlg = new UserSettingsDlg(m_App.getMainFrame(), m_ActionController,
                    m_ImageController, m_featureQueryHelper.isImplantEnabled());
        }
        if (m_UserSettingsDlg != null) {
            m_UserSettingsDlg.loadLocalSettingsValues();
        }
    }

    public void loadSecondaryModuleLocalSettings() {
        // Same lazy creation as in loadLocalSettings, so this can run before
        // getUserSettingsDialog.
        if (m_UserSettingsDlg == null) {
            m_UserSettingsDlg = new UserSettingsDlg(m_App.getMainFrame(), m_ActionController,
                    m_ImageController, m_featureQueryHelper.isImplantEnabled());
        }
        if (m_UserSettingsDlg != null) {
            m_UserSettingsDlg.loadSecondaryModuleLocalSettingsValues();
        }
    }

    @Override
    public IAdminModule getAdminModule() {
        return null;
    }

    @Override
    public boolean hasAdminModule() {
        return false;
    }

    @Override
    public boolean canClose() {
        // Never closes while a 3D capture is running.
        if (m_3DCapturing) {
            return false;
        }

        // Refuses to close while UI creation has started but not yet finished.
        if (m_CreateUIStarted && !m_CreateUIDone) {
            return false;
        }
        if (m_SurfaceScanInitDone && (getCurrentUI() == m_SurfaceScanUI)) {
        }
        //if skip by cancel
        if (m_VoxelCubeUI == null) {
            return true;
        }
        // Jaw segmentation in the voxel cube blocks closing.
        if (m_VoxelCubeUI.isJawSegmentationInProgress()) {
            return false;
        }
        // Once a jaw tracking controller exists, the answer comes from segmentation and the
        // current UI's canChangeModule, and the voxel cube busy check below is skipped.
        if (m_JawTrackingController != null) {
            if (m_JawTrackingController.isSegmenting()) {
                return false;
            } else {
                return getCurrentUI().canChangeModule();
            }
        }
        return !m_VoxelCubeUI.isBusy();
    }

    @Override
    public boolean needsPatient() {
        return true;
    }

    @Override
    public CPatient getPatient() {
        return m_CPatient;
    }


	
	// set the patient:
	//  enable all buttons
	//  actualize the image list
	//  display the empty layout
	@Override
	public void setPatient(CPatient cpatient) 
	{
		// Before the UI is built, only the patient is stored and the rest is skipped.
		if(m_MainPanel==null) {
			m_CPatient=cpatient;
			return;//not initialized --> delayed initialization
		}
		// Leave-module tasks run against the current UI before the patient changes.
		runOnLeaveModuleTasks(getCurrentUI());
		
		if(m_GlobalStatusLabel!=null) {
			m_GlobalStatusLabel.setText(" ");
		}
		m_MainCardLayout.show(m_MainPanel,"E");
		
		// Any worklist entry belongs to the previous patient. setWorklistEntry sets it again
		// afterwards.
		m_WorklistEntry = null;
		boolean hadpatient = (m_CPatient!=null);
		m_CPatient = cpatient;
		
		boolean enabled = (m_CPatient!=null);
		for (AbstractButton button:m_Buttons) {
			if (button!=null) {
				button.setEnabled(enabled);
			}
		}

		boolean resetCurrentImage=true;
		// With no patient the image list is emptied and the current image reset.
		if (!enabled) {
			RxLogWriter.LOG.debug("Img3DModule:setPatient");
			setImageList(null, false,resetCurrentImage);

			return;
		}
		
		LinkedList<ImageInfo> infos=(LinkedList<ImageInfo>)cpatient.getImageList();
		Hashtable<Integer, ?>cdimagehs=cpatient.getCDImageHashtableCopy();
				
		ArrayList<CDecodedImage>cdimages=new ArrayList<CDecodedImage>();
		for (Object obj:cdimagehs.values()) {
			CDecodedImage cdi=(CDecodedImage)obj;
			cdimages.add(cdi);
		}
		
		this.setImageList(infos,cdimages,false, resetCurrentImage);
		
		
		// Cleared before reloading, so one pending request triggers only one server fetch.
		if (m_NeedToLoadImages) {
			m_NeedToLoadImages=false;;
			updateImageList(resetCurrentImage);
		}
		
     	
	}

	
	@Override
	public void setWorklistEntry(CWorklistEntry worklistEntry) 
	{
		CPatient cpatient = worklistEntry.getCPatient();
		setPatient(cpatient);
		// Set after setPatient, because setPatient clears m_WorklistEntry.
		m_WorklistEntry = worklistEntry;
	}

	
	public boolean isModuleOrFeatureLicensed(int featureCode){
		return m_App.isFeatureLicensed(featureCode);
	}

	
	public double getPixelSize() {
		return m_ImageController.getPixelSizeMM();
	}

	

	/**
	 * Keeps type 5 subtype 1 entries, adding type 8 only when surface scan is enabled. Without
	 * surface scan the list keeps the order of images and is not sorted.
	 */
	public void updateImageList(ArrayList<CDecodedImage> images){
		LinkedList<ImageInfo> listImageInfo = new LinkedList<ImageInfo>();
		ImageInfo ii;
		for (CDecodedImage cd : images)
		{
			ImageInfo imageInfo = cd.getImageInfo();
			if(imageInfo.getImageType() == 5 && imageInfo.getImageSubType() == 1)//exclude PRO face (subtype == 110)
			{
				ii = imageInfo;
				listImageInfo.add(ii);
			}
		}
		
		if (m_featureQueryHelper.isSurfaceScanEnabled()) {
			ImageInfo ii_surface;
			for (CDecodedImage cd : images)
			{
				ImageInfo imageInfo = cd.getImageInfo();
				if(imageInfo.getImageType() == 8){
					ii_surface = imageInfo;
					listImageInfo.add(ii_surface);
				}
			}
			
			// sort, latest image on top of the list
			Comparator<ImageInfo> comparator = new Comparator<ImageInfo>() {
		        @Override
		        public int compare(ImageInfo o1, ImageInfo o2) {
		        	ImageInfo i1 = o1;
		        	ImageInfo i2 = o2;
		            int res = 0;
		            if (i1.getImageID() < i2.getImageID()) {
		                res = 1;
		            }
		            else if (i1.getImageID() > i2.getImageID()) {
		                res = -1;
		            }
		            return res;
		        }
		    };
			Collections.sort(listImageInfo,comparator);
			comparator = null;
		}
						
		setImageList(listImageInfo,images,true,false);
	}

	
	// get the 3D image infos from the server
	// display the images in the ImageBrowser
	@Override
	public void updateImageList(boolean resetCurrentImage){
		// With no patient the image list is left as it is.
		if(m_CPatient==null){
			return;
		}
		// The same ImageInfo serves as the query filter. It is changed to type 8 subtype 0 for the
		// second query.
		ImageInfo ii = new ImageInfo();
		ii.setPatientID(m_CPatient.getPersonID());
		ii.setImageType(CImage.TYPE_CBCT);
		ii.setImageSubType(CImage.IST_3D_IMAGE);
		
		LinkedList<ImageInfo> listImageInfo = null;
		
		try {
			listImageInfo = m_ImagingProxy.getImageInfos(ii);
		}
		catch (Throwable e){
			RxLogWriter.LOG.catching(e);
			RxLogWriter.LOG.debug("Img3DModule:updateImageList:"+e);
			for (StackTraceElement ste:e.getStackTrace()) {
				RxLogWriter.LOG.debug(ste);
			}
			JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_FAILED_GET_IMAGES, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE); 
		}
		
		// Surface scans are merged into the volume list and the whole list is resorted newest
		// first.
		if (m_featureQueryHelper.isSurfaceScanEnabled()) {
			try	{
				ii.setImageType(CImage.TYPE_SURFACE_SCAN);
			    ii.setImageSubType(0);
			    
			    LinkedList<ImageInfo> listFaceImageInfo = m_ImagingProxy.getImageInfos(ii);
			    listImageInfo.addAll(listFaceImageInfo);
			    
			 // sort, latest image on top of the list
				Comparator<ImageInfo> comparator = new Comparator<ImageInfo>() {
			        @Override
			        public int compare(ImageInfo o1, ImageInfo o2) {
			        	ImageInfo i1 = o1;
			        	ImageInfo i2 = o2;
			            int res = 0;
			            if (i1.getImageID() < i2.getImageID()) {
			                res = 1;
			            }
			            else if (i1.getImageID() > i2.getImageID()) {
			                res = -1;
			            }
			            return res;
			        }
			    };
				Collections.sort(listImageInfo,comparator);
				comparator = null;
			}
			catch (Throwable e) {
				RxLogWriter.LOG.catching(e);
				RxLogWriter.LOG.debug("Img3DModule:updateImageList:"+e);
				for (StackTraceElement ste:e.getStackTrace()) {
					RxLogWriter.LOG.debug(ste);
				}
				JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_FAILED_GET_IMAGES, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE); 
			}
		}
				
		setImageList(listImageInfo,true,resetCurrentImage);
	}

	
	/**
	 * Keeps entries whose subtype is not 110 and empties the list passed in, so the caller's list
	 * is empty afterwards.
	 */
	private LinkedList<ImageInfo> getOnlyProFaceImages(LinkedList<ImageInfo> list) {
		LinkedList<ImageInfo> profaceList = new LinkedList<ImageInfo>();
		for (ImageInfo ii: list) {
			if (ii.getImageSubType() != 110) {
				profaceList.add(ii);
			}
		}
		list.clear();
		return profaceList;
	}


	@Override
	public void setUser(CUser cuser) 
	{
		m_CUser = cuser;
	}

	@Override
	public CUser getCUser() 
	{
		return m_CUser;
	}

	
	public ImageController getImageController()
	{
		return m_ImageController;
	}

	public VoxelCubeUI getVoxelCubeUI(){
		if (m_VoxelCubeUI!=null)
		{
			return m_VoxelCubeUI;
		}
		return null;
	}

	
	public void selectJawTrackingModule() {
		selectSubModule(getIndex("J"));
	}

	
	public void selectSurgeryModule() {
		selectSubModule(getIndex("SU"));
	}

	
	/**
	 * Clicks only the first button with that name, firing its listeners as a user click would.
	 * Every button checked before it is logged.
	 */
	@Override
	public void pressButton(String name) {
		for (AbstractButton ab:m_Buttons) {
			if (ab!=null && ab.getName()!=null && ab.getName().equals(name)) {
				RxLogWriter.LOG.debug("Img3DModule:pressButton:"+name+":found:pressing...");
				ab.doClick();
				return;
			}
			RxLogWriter.LOG.debug("Img3DModule:pressButton:"+(ab!=null?ab.getName():"ab==null"));
		}
		RxLogWriter.LOG.debug("Img3DModule:pressButton:"+name+":not found...");
	}


	/**
	 * The order and labels here must match the counting in getSelectedSubModule and the names
	 * tested in setSubModule. The section entry is labelled Implants whenever implants are
	 * enabled.
	 */
	@Override
	public String[] getSubModules() {
		LinkedList<String >subs = new LinkedList<String>();
		subs.add(new String(ResImg3D.L_EXPLORER));
		if (m_featureQueryHelper.isPanoramicEnabled()){
			subs.add(new String(ResImg3D.L_PANORAMIC));
		}
		if (m_featureQueryHelper.isSectionalEnabled()||m_featureQueryHelper.isImplantEnabled()){
			subs.add(new String(m_featureQueryHelper.isImplantEnabled()?ResImg3D.L_IMPLANTS:ResImg3D.L_CROSS_SECTION));
		}
		if (m_featureQueryHelper.isTMJEnabled()){
			subs.add(new String(ResImg3D.L_TMJ));
		}
		if (m_featureQueryHelper.isCompareEnabled()){
			subs.add(new String("Superimpose"));
		}
		if (m_featureQueryHelper.isSurfaceScanEnabled()){
			subs.add(new String(ResImg3D.L_SURFACE));
		}
		if (m_featureQueryHelper.isJawTrackingEnabled()){
			subs.add(new String("Jaw Motion"));
		}
		if (m_featureQueryHelper.isSurgeryEnabled()){
			subs.add(new String(ResImg3D.L_SURGERY));
		}
		return subs.toArray(new String[subs.size()]);
	}

	/**
	 * Maps a label to the fixed card index, regardless of which features are enabled. An unknown
	 * name leaves the result false.
	 */
	@Override
	public boolean setSubModule(String name) {
		boolean ret = false;
		if (name.equals(ResImg3D.L_EXPLORER)){
			ret = selectSubModule(1);
		}
		if (name.equals(ResImg3D.L_PANORAMIC)){
			ret = selectSubModule(m_PanoramicIndex);
		}
		if (name.equals(ResImg3D.L_IMPLANTS)||name.equals(ResImg3D.L_CROSS_SECTION)){
			ret = selectSubModule(m_SectionIndex);
		}
		if (name.equals(ResImg3D.L_TMJ)){
			ret = selectSubModule(m_TMJIndex);
		}
		if (name.equals("Superimpose")){
			ret = selectSubModule(m_CompareIndex);
		}
		if (name.equals(ResImg3D.L_SURFACE)){
			ret = selectSubModule(m_SurfaceScanIndex);
		}
		if (name.equals("Jaw Motion")){
			ret = selectSubModule(m_JawTrackingIndex);
		}
		if (name.equals(ResImg3D.L_SURGERY)){
			ret = selectSubModule(m_SurgeryIndex);
		}
		return ret;
	}

	
	/**
	 * Returns the position in the list from getSubModules, not the index used by setSubModule. It
	 * counts only enabled entries in the same order, so with panoramic disabled the section UI
	 * returns 1 while m_SectionIndex is 3. Returns -1 when no UI is current or it matches none.
	 */
	@Override
	public int getSelectedSubModule() {
		if (getCurrentUI()!=null){
			int index = 0;
			if (getCurrentUI()==m_VoxelCubeUI) {
				return index;
			}	
			if (m_featureQueryHelper.isPanoramicEnabled()) {
				index++;
				if (getCurrentUI()==m_PanoramicUI) {
					return index;
				}
			}	
			if (m_featureQueryHelper.isSectionalEnabled()||m_featureQueryHelper.isImplantEnabled()) {
				index++;
				if (getCurrentUI()==m_SectionUI) {
					return index;
				}
			}	
			if (m_featureQueryHelper.isTMJEnabled()) {
				index++;
				if (getCurrentUI()==m_TMJUI) {
					return index;
				}
			}	
			if (m_featureQueryHelper.isCompareEnabled()) {
				index++;
				if (getCurrentUI()==m_CompareUI) {
					return index;
				}
			}	
			if (m_featureQueryHelper.isSurfaceScanEnabled()) {
				index++;
				if (getCurrentUI()==m_SurfaceScanUI) {
					return index;
				}
			}	
			if (m_featureQueryHelper.isJawTrackingEnabled()) {
				index++;
				if (getCurrentUI()==m_JawTrackingUI) {
					return index;
				}
			}	
			if (m_featureQueryHelper.isSurgeryEnabled()){
				index++;
				if (getCurrentUI()==m_SurgeryUI){
					return index;
				}
			}
			return -1;
		}
		return -1;
	}

	
	/**
	 * Each control panel is wrapped in a scroll pane and added to the tool card panel under the
	 * name ui, which is also its map key. The scroll unit is 5 pixels per step.
	 */
	public void setControlPanel(String ui,JPanel controlPanel){
		JScrollPane scrollPane=PanelFactory.wrapInAScrollPane(controlPanel, true);
		scrollPane.getVerticalScrollBar().setUnitIncrement(5);
		m_ControlPanels.put(ui, scrollPane);
		m_ToolPanel.add(scrollPane,ui);
		if(m_ToolPanel.getComponentCount()==0){
			m_ToolPanel.add(scrollPane);
		}
	}


    /**
     * Select the Sub Module specified with the underlying index of the card layout. The condition for success to
     * select the desired index is if the user has got permission for the underlying feature and the desired prerequisites
     * for submodule is available.</br>
     * The method does nothing if the desired sub module is already selected.
     *
     * @param subModuleIndex Index of the Panel to be shown.
     * @return true on success.
     * @see MyCardLayout
     */
    public boolean selectSubModule(int subModuleIndex) {
        assert getCurrentUI() != null;

        RxLogWriter.LOG.debug("Img3DModule:selectSubModule:" + subModuleIndex + ":called:" + getCurrentUI().getUIKey());
        // don't do anything if already selected
        boolean already = false;
        // Both 0 and 1 count as the explorer index.
        if ((subModuleIndex == 0 || subModuleIndex == 1) && getCurrentUI() == m_VoxelCubeUI) {
            already = true;
        }
        if (subModuleIndex == m_PanoramicIndex && getCurrentUI() == m_PanoramicUI) {
            already = true;
        }

        if (subModuleIndex == m_SectionIndex && getCurrentUI() == m_SectionUI) {
            already = true;
        }
        if (subModuleIndex == m_TMJIndex && getCurrentUI() == m_TMJUI) {
            already = true;
        }
        if (subModuleIndex == m_CompareIndex && getCurrentUI() == m_CompareUI) {
            already = true;
        }
        if (subModuleIndex == m_SurfaceScanIndex && getCurrentUI() == m_SurfaceScanUI) {
            already = true;
        }
        if (subModuleIndex == m_JawTrackingIndex && getCurrentUI() == m_JawTrackingUI) {
            already = true;
        }
        if (subModuleIndex == m_SurgeryIndex && getCurrentUI() == m_SurgeryUI) {
            already = true;
        }

        if (already) {
            RxLogWriter.LOG.debug("Img3DModule:selectSubModule:sub module already selected, do nothing.");
            // Returns false for a sub module that is already shown, the same as for a refused
            // change.
            return false;
        }

        // Leave tasks run before canChangeModule is asked, so they run even when the change is
        // then refused.
        runOnLeaveModuleTasks(getCurrentUI());
        if (!getCurrentUI().canChangeModule()) {
            return false;
		}
		// Store current view
		m_ImageController.storeCurrentView();
		// check data availabilities
		boolean has3dimage = m_ImageController.getCImage() != null;
		// True only when no 3D image is loaded and surface models are available. Surface scan is
		// the only sub module that accepts this case.
		boolean hasProImage = !has3dimage && m_SurfaceController.hasSurfaceModels();
		// Surgery readiness is computed up front because it also decides below whether the module
		// change event is fired synchronously. For surgery it is fired from the EDT task instead.
		boolean isReadyForSurgery = subModuleIndex == m_SurgeryIndex && m_featureQueryHelper.isSurgeryEnabled()
				&& has3dimage;

		final String previousUIKey = getCurrentUI().getUIKey();

		int previousIdx = getIndex(previousUIKey);

		// Acquire or release licenses if modules changed
		String subModule = null;
		if (m_MapIndexToFeatureCode.containsKey(subModuleIndex)) {
			int featureCode = m_MapIndexToFeatureCode.get(subModuleIndex);
			// Feature code 104 is never acquired here. Acquiring any other feature code releases
			// 104, so that code is held only while no other mapped feature is in use.
			boolean licenseAcquired = featureCode == 104 ? true : m_App.acquireLicensedFeature(featureCode);
			if (!licenseAcquired) {
				JOptionPane.showMessageDialog(this, ResApp.MSG_MAX_NUM_USERS_REACHED, ResApp.T_CANT_GET_LICENSE,
						JOptionPane.WARNING_MESSAGE);
				return false;
			} else {
				if (featureCode != 104) {
					m_App.releaseLicensedFeature(104);
				}
			}
		}
		// The previous sub module's license is released only after the new one was acquired and
		// only when the index really changes. Reselecting the same index keeps its license.
		if (subModuleIndex != previousIdx) {
			if (m_MapIndexToFeatureCode.containsKey(previousIdx)) {
				m_App.releaseLicensedFeature(m_MapIndexToFeatureCode.get(previousIdx));
			}
		}
		setCursor(WAIT_CURSOR);

		// && binds tighter than ||, so index 0 always shows the explorer card, while index 1 shows
		// it only when a 3D image is loaded.
		if (subModuleIndex == 0 || subModuleIndex == 1 && has3dimage) {
			enableExplorerButtons(true);
			enableImagingButtons(has3dimage, false);
			setCurrentUI(m_VoxelCubeUI);
			m_MainCardLayout.show(m_MainPanel, "E");
			if (FadeBoxPanel.m_BlackMode) {
				m_BlackModeBuffer.setVisible(true);
			}
			subModule = "ResImg3D.L_EXPLORER";
		} else if (subModuleIndex == m_PanoramicIndex && m_featureQueryHelper.isPanoramicEnabled() && has3dimage) {
			if (m_PanoramicUI == null) {
				// The static split pane flag is true only while the new UI is built and added, and
				// is reset right after.
				RomexisSplitPaneUI.m_Black = true;
				m_PanoramicUI = new PanoramicUI(m_App.getMainFrame(), isRenderingEnabled(), m_RendererPanel, this,
						m_ImageController, m_ActionController);
				addModuleChangeListener(m_PanoramicUI);
				m_ImageController.addImageChangeListener(m_PanoramicUI);
				if (isRenderingEnabled()) {
					m_PanoramicUI.addAnnotationListener(m_RendererPanel);
				}
				m_MainPanel.add(m_PanoramicUI, "P");
				RomexisSplitPaneUI.m_Black = false;
				// The new UI registers after the image was loaded, so it is handed an image change
				// event once to catch up with the current image.
				m_PanoramicUI.imageChangePerformed(new ImageChangeEvent(m_ImageController, 2));
			}
			setCurrentUI(m_PanoramicUI);
			enableImagingButtons(has3dimage, false);
			enableExplorerButtons(false);
			m_MainCardLayout.show(m_MainPanel, "P");
			if (FadeBoxPanel.m_BlackMode) {
				m_BlackModeBuffer.setVisible(true);
			}
			subModule = "ResImg3D.L_PANORAMIC";
		} else if (subModuleIndex == m_SectionIndex && m_featureQueryHelper.isSectionalEnabled() && has3dimage) {
			if (m_SectionUI == null) {
				initSectionUI();
			}
			setCurrentUI(m_SectionUI);
			enableImagingButtons(has3dimage, false);
			enableExplorerButtons(false);
			m_MainCardLayout.show(m_MainPanel, "C");
			if (FadeBoxPanel.m_BlackMode) {
				m_BlackModeBuffer.setVisible(true);
			}
			subModule = m_featureQueryHelper.isImplantEnabled() ? "ResImg3D.L_IMPLANTS" : "ResImg3D.L_CROSS_SECTION";
		} else if (subModuleIndex == m_SectionIndex && m_featureQueryHelper.isImplantEnabled() && has3dimage) {
			if (m_SectionUI == null) {
				initSectionUI();
			}
			setCurrentUI(m_SectionUI);
			enableImagingButtons(has3dimage, false);
			enableExplorerButtons(false);
			m_MainCardLayout.show(m_MainPanel, "IMPL");
			if (FadeBoxPanel.m_BlackMode) {
				m_BlackModeBuffer.setVisible(true);
			}
			subModule = "ResImg3D.L_IMPLANTS";
		} else if (subModuleIndex == m_TMJIndex && m_featureQueryHelper.isTMJEnabled() && has3dimage) {
			if (m_TMJUI == null) {
				RomexisSplitPaneUI.m_Black = true;
				m_TMJUI = new TMJUI(m_App.getMainFrame(), isRenderingEnabled(), m_RendererPanel, this, m_ImageController,
						m_ActionController);
				addModuleChangeListener(m_TMJUI);
				m_ImageController.addImageChangeListener(m_TMJUI);
				m_MainPanel.add(m_TMJUI, "T");
				RomexisSplitPaneUI.m_Black = false;
				m_TMJUI.imageChangePerformed(new ImageChangeEvent(m_ImageController, 2));
			}
			setCurrentUI(m_TMJUI);
			enableImagingButtons(has3dimage, false);
			enableExplorerButtons(false);
			m_MainCardLayout.show(m_MainPanel, "T");
			if (FadeBoxPanel.m_BlackMode) {
				m_BlackModeBuffer.setVisible(true);
			}
			subModule = "ResImg3D.L_TMJ";
		} else if (subModuleIndex == m_CompareIndex && m_featureQueryHelper.isCompareEnabled() && has3dimage) {
			if (m_CompareUI == null) {
				RomexisSplitPaneUI.m_Black = true;
				m_CompareUI = new SuperimposeUI(m_App.getMainFrame(), isRenderingEnabled(), m_RendererPanel, this,
						m_ImageController, m_ActionController);
				addModuleChangeListener(m_CompareUI);
				m_ImageController.addImageChangeListener(m_CompareUI);
				m_MainPanel.add(m_CompareUI, "M");
				RomexisSplitPaneUI.m_Black = false;
				if (isRenderingEnabled()) {
					m_CompareUI.addAnnotationListener(m_RendererPanel);
				}
				m_CompareUI.imageChangePerformed(new ImageChangeEvent(m_ImageController, 2));
			}
			setCurrentUI(m_CompareUI);
			enableImagingButtons(has3dimage, false);
			enableExplorerButtons(false);
			enableCompareButtons(true);
			m_MainCardLayout.show(m_MainPanel, "M");
			if (FadeBoxPanel.m_BlackMode) {
				m_BlackModeBuffer.setVisible(true);
			}
			// When compare slot 1 has no image yet, the second volume is imported in the
			// background. The thread runs one priority below the caller, but never below 1: a
			// caller at 5 gives 4, a caller at 1 stays at 1. Any failure to start it is swallowed
			// and the compare card stays shown.
			if (!m_ImageController.imageAvailable(1)) {
				try {
					Thread thread = new Thread("ImageReaderThread " + RxTimeTools.getDateTimeString()) {
						@Override
						public void run() {
							m_CompareUI.importVolume();
						}
					};
					thread.setPriority(Math.max(Thread.currentThread().getPriority() - 1, 1));
					thread.start();
				} catch (Throwable t) {

				}
			}
			subModule = "ResImg3D.L_SUPERIMPOSE";
		} else if (isReadyForSurgery) {
			// The surgery UI is built off the event thread because its construction reports
			// through a progress monitor. The card switch, setCurrentUI and the module change
			// event run later on the EDT, so this method returns true while the previous UI is
			// still current.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					if (m_SurgeryUI == null) {
						initSurgeryUI(ResImg3D.MSG_PREPARING_SURGERY);
					}
					SwingUtilities.invokeLater(() -> {
						enableExplorerButtons(false);
						enableImagingButtons(m_ImageController.imageAvailable(), false);
						enableSurgeryButtons(true);
						m_MainCardLayout.show(m_MainPanel, "SU");
						setCurrentUI(m_SurgeryUI);
						if (FadeBoxPanel.m_BlackMode) {
							m_BlackModeBuffer.setVisible(true);
						}
						fireModuleChangeEvent(3, getCurrentUI().getUIKey(), previousUIKey);
					});
				}
			});
			thread.start();
			subModule = "ResImg3D.L_SURGERY";
		} else if (subModuleIndex == m_SurfaceScanIndex && m_featureQueryHelper.isSurfaceScanEnabled()
				&& (has3dimage || hasProImage)) {
			if (!m_SurfaceScanInitDone) {
				initSurfaceScanPanel();
				m_ImageController.fireOpenSurfaceImageEvent();
			}
			setCurrentUI(m_SurfaceScanUI);
			enableExplorerButtons(false);
			enableImagingButtons(false, true);
			// Surface models exist but none is current, so the owner image of the first model
			// becomes the current one.
			if (m_SurfaceController.hasSurfaceModels() && m_SurfaceController.getCurrentScan() == null) {
				SurfaceModel firstSurfaceModel = m_SurfaceController.getSurfaceModels().get(0);
				CImage firstCImage = firstSurfaceModel.getOwnerCImage();
				m_SurfaceController.setCImage(firstCImage);
				m_ImageController.fireOpenSurfaceImageEvent();
			}
			m_MainCardLayout.show(m_MainPanel, "S");
			if (FadeBoxPanel.m_BlackMode) {
				m_BlackModeBuffer.setVisible(true);
			}
			subModule = "ResImg3D.L_SURFACE";
		} else if (subModuleIndex == m_JawTrackingIndex && m_featureQueryHelper.isJawTrackingEnabled() && has3dimage) {
			if (!m_JawTrackingInitDone) {
				initJawTrackingPanel();
			}
			setCurrentUI(m_JawTrackingUI);
			enableExplorerButtons(false);
			enableImagingButtons(false, false);
			enableJawTrackingButtons(m_JawTrackingUI.getCurrentScan() != null);
			m_MainCardLayout.show(m_MainPanel, "J");
			if (FadeBoxPanel.m_BlackMode) {
				m_BlackModeBuffer.setVisible(true);
			}
			subModule = "Jaw Motion";
		} else {
			RxLogWriter.LOG.debug("Img3DModule:selectSubModule:no change to index:" + subModuleIndex + ":finished:"
					+ getCurrentUI().getUIKey() + ":" + m_MainCardLayout.getCurrentCard());
			// Leaving surface scan for a sub module that can't be shown with the loaded data
			// brings up the open-CBCT warning. The method then returns false with the surface scan
			// UI still current.
			if (previousIdx == m_SurfaceScanIndex && subModuleIndex != m_SurfaceScanIndex) {
				if (!has3dimage || !isReadyForSurgery) {
					JOptionPane.showMessageDialog(WindowGlue.getAlwaysOnTopFrame(), ResImg.MSG_OPEN_CBCT, ResImg.L_INVALID_DATA_TYPE,
							JOptionPane.WARNING_MESSAGE);
				}
			}
			setCursor(Cursor.getDefaultCursor());
			return false;
		}
		RxLogWriter.LOG.debug("Img3DModule:selectSubModule:" + subModuleIndex + ":finished:" + getCurrentUI().getUIKey() + ":"
				+ m_MainCardLayout.getCurrentCard());
		if (subModule != null) {
			UsageTrackingTools.sendPageView(subModule, true);
		}
		if (!isReadyForSurgery) {
			if (m_RendererPanel != null) {
				// The renderer's in-select flag stays set for about 100 ms after the change event.
				// A separate thread then clears it and updates the renderer.
				m_RendererPanel.m_InSelectSubModule = true;
			}
			fireModuleChangeEvent(3, getCurrentUI().getUIKey(), previousUIKey);
			showCurrentSubModuleOnSwingEDT();
			Thread waiter = new Thread(() -> {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					RxLogWriter.LOG.catching(e);
				}
				if (m_RendererPanel != null) {
					m_RendererPanel.m_InSelectSubModule = false;
					m_RendererPanel.update();
				}
			});
			waiter.start();
		}
		setCursor(Cursor.getDefaultCursor());
		return true;
	}

	/**
	 * Builds and registers the surgery UI and reports progress 0, 25, 45 and 80. It never reaches
	 * 100 here, so the caller owns the returned monitor. The popup delays are 0, so the monitor
	 * appears at once.
	 */
	public RxProgressMonitor initSurgeryUI(String progressMonObjectMessage) {
		RxProgressMonitor progressMonitor = new RxProgressMonitor(m_App.getMainFrame(), this, progressMonObjectMessage,
				ResImg.L_PLEASE_WAIT, 0, 100, false, false);
        m_SurgeryUI = new SurgeryUI(m_App.getMainFrame(), isRenderingEnabled(), m_RendererPanel, this, m_ImageController,
        		m_ActionController, m_ImagingProxy, m_App, progressMonitor);
        progressMonitor.setMillisToDecideToPopup(0);
        progressMonitor.setMillisToPopup(0);
        progressMonitor.setProgress(0);
        progressMonitor.show();
        m_MainPanel.add(m_SurgeryUI, "SU");
        progressMonitor.setProgress(25);
        addModuleChangeListener(m_SurgeryUI);
        progressMonitor.setProgress(45);
        m_ImageController.addImageChangeListener(m_SurgeryUI);
        if (isRenderingEnabled()) {
            m_SurgeryUI.addAnnotationListener(m_RendererPanel);
        }
		m_SurgeryUI.imageChangePerformed(new ImageChangeEvent(m_ImageController, 2));
		progressMonitor.setProgress(80);
		return progressMonitor;
	}


	/**
	 * This will return the index of the sub Module passed
	 *
	 * @param uiKey key of the UI
	 * @return sub module Index
	 */
	public int getIndex(String uiKey) {
        if (Constant3D.keyOfExplorer(uiKey))
            return m_ExplorerIndex;
        if (Constant3D.keyOfPanoramic(uiKey))
            return m_PanoramicIndex;
        if (Constant3D.keyOfCrossSec(uiKey))
            return m_SectionIndex;
        if (Constant3D.keyOfTMJ(uiKey))
            return m_TMJIndex;
        if (Constant3D.keyOfSuperimpose(uiKey))
            return m_CompareIndex;
        if (Constant3D.keyOfSurfaceScan(uiKey))
            return m_SurfaceScanIndex;
        if (Constant3D.keyOfJawTracking(uiKey))
            return m_JawTrackingIndex;
        if (Constant3D.keyOfSurgery(uiKey))
            return m_SurgeryIndex;
        // Unknown keys map to 1, which is the explorer index.
        return 1;
	}


	@Override
	public boolean createUIDone() {
		// Reports the flag kept in m_CreateUIDone.
		return m_CreateUIDone;
	}


	/**
	* Die Methode erstellt Panels und oberflächliche Elemente für jedes Subpanel
	*/
	@Override
	public void createUI() {

		// Set before any other work, while m_CreateUIDone is set only at the very end. If an
		// exception interrupts creation, started is true and done stays false.
		m_CreateUIStarted = true;
        m_SettingsDelegator = new SettingsDelegator(m_App);
        // Static, so the setting read here is shared by every instance. Only the value 1 enables
        // preview.
        m_UsePreview = (m_SettingsDelegator.getIntVal(62) == 1);
        m_ImageController = new ImageController(m_App.getMainFrame(), m_ImagingProxy, m_BaseProxy, m_CUser, isRenderingEnabled(), m_SettingsDelegator,this);
        // Enabled sub-panels get consecutive indices from 2 in this fixed order: panoramic,
        // section, TMJ, compare, surface scan, jaw tracking, surgery. A disabled panel keeps its
        // field default and takes no number. For example, with panoramic off and section and TMJ
        // on, section gets 2 and TMJ gets 3.
        int indexCnt = 2;
        if(m_featureQueryHelper.isPanoramicEnabled()){
			m_PanoramicIndex = indexCnt; indexCnt++;
        }
        if(m_featureQueryHelper.isSectionalEnabled()||m_featureQueryHelper.isImplantEnabled()){
			m_SectionIndex = indexCnt; indexCnt++;
        	if(m_featureQueryHelper.isImplantEnabled()){
				m_MapIndexToFeatureCode.put(new Integer(m_SectionIndex), new Integer(104));
			}
        }
        if(m_featureQueryHelper.isTMJEnabled()){
			m_TMJIndex = indexCnt; indexCnt++;
			m_MapIndexToFeatureCode.put(new Integer(m_TMJIndex), new Integer(122));
        }
        if(m_featureQueryHelper.isCompareEnabled()){
			m_CompareIndex = indexCnt; indexCnt++;
			m_MapIndexToFeatureCode.put(new Integer(m_CompareIndex), new Integer(154));
        }
        if(m_featureQueryHelper.isSurfaceScanEnabled()){
			m_SurfaceScanIndex = indexCnt; indexCnt++;
        }
        if(m_featureQueryHelper.isJawTrackingEnabled()){
			// The post-increment assigns the current count and then advances it, the same as the
			// two-statement form above.
			m_JawTrackingIndex = indexCnt++;
			m_MapIndexToFeatureCode.put(new Integer(m_JawTrackingIndex), new Integer(155));
        }
        if(m_featureQueryHelper.isSurgeryEnabled()){
			m_SurgeryIndex = indexCnt++;
			m_MapIndexToFeatureCode.put(new Integer(m_SurgeryIndex), new Integer(190));
        }
		// create module-specific UI views

		if(!m_isMPRClient)
		{
			// close the dialogs of the current UI when the module is hidden
			this.addHierarchyListener(new HierarchyListener() {
				@Override
				public void hierarchyChanged(HierarchyEvent he) {
					if (!isShowing()) {
						if(getCurrentUI() != null){
							getCurrentUI().concludeDialogs();
						}
					}
				}
			});
			// Registered only for non-MPR clients. It hides the radiology dialog on any module
			// change, including a change to this module.
			m_App.addAppListener(new RxAppListenerAdapter(){
				@Override
				public void moduleChanged(String moduleName) {
					setRadiologyDlgVisible(false);
				}
			});
		}

        m_ToolPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_ToolPanel.setOpaque(false);
		m_ToolCardLayout = new MyCardLayout();
		m_ToolPanel.setLayout(m_ToolCardLayout);
        setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        createToolBar();
        JPanel panel = createComboPanel();
        panel.setAlignmentY(JPanel.CENTER_ALIGNMENT);
        panel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		buffer_panel_sur = new JPanel();
		buffer_panel_sur.setLayout(new BoxLayout(buffer_panel_sur, BoxLayout.Y_AXIS));
		buffer_panel_sur.setAlignmentX( JPanel.LEFT_ALIGNMENT );
		buffer_panel_sur.setAlignmentY( JPanel.TOP_ALIGNMENT );
		buffer_panel_sur.setOpaque( true );
		buffer_panel_sur.setBackground(Color.black);


        fillButtonArrays();
        registerCommands();
        m_TabbedPane = new JTabbedPane(JTabbedPane.LEFT);
        m_TabbedPane.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        m_ExplorerOrientations = m_ImageController.getExplorerOrientations();
        m_PanoramicOrientations = m_ImageController.getPanoramicOrientations();
        m_JawTrackingController = new JawTrackingController( m_ImageController );
        m_SurfaceController = new SurfaceController( m_ImageController );
        m_ActionController = new ActionController(m_ImageController, m_App.getMainFrame(), m_JawTrackingController, m_SurfaceController, isRenderingEnabled() );
        CubeRenderer cubeRenderer = null;
        //Try to construct the renderer if it is enabled and catch any exceptions thrown by the 3D library.
        if(isRenderingEnabled()){
			try{
				cubeRenderer=new CubeRenderer(m_ImageController, m_ActionController, 1, null, null);
				m_RendererPanel = new RendererPanelRT(this, m_ImageController, m_ActionController, cubeRenderer, true);
				addModuleChangeListener(m_RendererPanel);
			} catch (Throwable ex) {
				RxLogWriter.LOG.error(ex);
				m_featureQueryHelper.disableRendering();
			}
		}
		m_SurgeryContainer = new SurgeryContainer(null, m_ImageController, m_ActionController, m_ImagingProxy, m_RendererPanel, m_App);
        m_ActionController.setRendererPanel(m_RendererPanel);
        m_ActionController.addSurfaceModelChangeListener(m_RendererPanel);
        m_ActionController.setSurgeryContainer(m_SurgeryContainer);
        m_VoxelCubeUI = new VoxelCubeUI(m_App.getMainFrame(), isRenderingEnabled(), m_RendererPanel, this, m_ImageController, m_ActionController);
        addModuleChangeListener(m_VoxelCubeUI);
        m_ImageController.addImageChangeListener(m_VoxelCubeUI);
		JPanel cubePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        cubePanel.add(m_VoxelCubeUI);
		cubePanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		m_VoxelCubeUI.setOpaque(false);
        m_MainPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_MainPanel = new JPanel()
        {
    		public void paint(Graphics g)
    		{
    			// While the surface scan UI is current and no image is loaded, the main panel is
    			// not painted at all.
    			if(Img3DModule.this.getCurrentUI()==Img3DModule.this.m_SurfaceScanUI)
    			{
    				if(Img3DModule.this.m_ImageController.imageAvailable()==false)
    					return;
    			}
    			super.paint(g);
    		}
        };
        m_MainPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        m_MainPanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
        m_MainCardLayout = new MyCardLayout();
        m_MainPanel.setLayout(m_MainCardLayout);
        // Showing a card on the main panel also shows the card with the same name on the tool
        // panel, so both panels use the same card names.
        m_MainCardLayout.setSlaveCard(m_ToolCardLayout, m_ToolPanel);
        m_MainPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        setCurrentUI(m_VoxelCubeUI);

        addComponentListener(new ModuleAdapter());

        // keyboard shortcuts: delete, scrolling of the control panel, F8 in compare view
        // and the interactive keys forwarded to the current UI
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {


            @Override
            public boolean dispatchKeyEvent(KeyEvent ke) {
                // Delete is ignored while a modal dialog is showing.
                if(ke.getKeyCode() == KeyEvent.VK_DELETE && ke.getID() == KeyEvent.KEY_PRESSED
                                && UITools.isModalDialogShowing() == false && m_MainPanel.isShowing()) {
					getCurrentUI().deleteCurrent();
                    return true;
				} else if((ke.getKeyCode() == KeyEvent.VK_UP || ke.getKeyCode() == KeyEvent.VK_DOWN)&&ke.getID() == KeyEvent.KEY_PRESSED && m_MainPanel.isShowing()) {
					JScrollPane sp = m_ControlPanels.get(getCurrentUI().getUIKey());
					if(sp!=null) {
                        int oldVal = sp.getVerticalScrollBar().getModel().getValue();
                        int increment = 5;
                        if(ke.getKeyCode() == KeyEvent.VK_UP) { 
                            increment = -5;
                        }
                        sp.getVerticalScrollBar().getModel().setValue(oldVal + increment);		    	    	    	    
						return true;
					}
				}else if(ke.getKeyCode() == KeyEvent.VK_F8&&m_MainPanel.isShowing()&&getCurrentUI().equals(m_CompareUI)){
					getCurrentUI().pressedFB();
					return true;
				}
				int keyCodesPress[] = new int[]{KeyEvent.VK_Z,KeyEvent.VK_S,KeyEvent.VK_A,KeyEvent.VK_D,KeyEvent.VK_W,KeyEvent.VK_G,KeyEvent.VK_E,
							KeyEvent.VK_B,KeyEvent.VK_L,KeyEvent.VK_O,KeyEvent.VK_R,KeyEvent.VK_V,KeyEvent.VK_C,KeyEvent.VK_SPACE,KeyEvent.VK_M,KeyEvent.VK_T,KeyEvent.VK_ALT};
				int keyCodesRelease[] = new int[]{KeyEvent.VK_A,KeyEvent.VK_D,KeyEvent.VK_ALT};
				// Interactive keys are passed to the current UI but not consumed, because the
				// method returns false. No focus owner, or a focused text component, skips them so
				// typing is not read as a command. Only A, D and Alt report release.
				if(m_MainPanel.isShowing()){
					Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
					if (owner != null && !(owner instanceof JTextComponent)) {

    					int keycode = ke.getKeyCode();
						int id = ke.getID();

						if(id==KeyEvent.KEY_PRESSED){
							for (int i=0;i<keyCodesPress.length;i++){
								if(keyCodesPress[i]==keycode){
					    			getCurrentUI().keyPressed(keycode, ke.isShiftDown(), ke.isAltDown());
								}
							}
						}else if(id==KeyEvent.KEY_RELEASED){
							for (int i=0;i<keyCodesRelease.length;i++){
								if(keyCodesRelease[i]==keycode){
									getCurrentUI().keyReleased(keycode);
								}
							}
						}
					}
				}
                return false;
            }
        });

        // "E" is the card name for the voxel cube view. The surface scan UI uses "S".
        m_MainPanel.add(cubePanel, "E");
        // This is the same condition that assigned m_SectionIndex above, so the section UI exists
        // exactly when the section index was assigned.
        if(m_featureQueryHelper.isSectionalEnabled()||m_featureQueryHelper.isImplantEnabled())
        {
			initSectionUI();
        }
        // information text
		m_GlobalStatusLabel = new JLabel("LOADING");
		m_GlobalStatusLabel.setOpaque(false);
		m_GlobalStatusLabel.setForeground(LAFConstants.WHITE30);
		m_GlobalStatusLabel.setFont(RomexisLookAndFeel.getMediumFont());
		buffer_panel_sur.add(m_GlobalStatusLabel);
		buffer_panel_sur.setBackground( LAFConstants.PANEL_BACKGROUND_DARK );
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        m_ToolBarPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_ToolBarPanel.setAlignmentY(Component.TOP_ALIGNMENT);

		buffer_panel_sur.setAlignmentX(Component.LEFT_ALIGNMENT);
		buffer_panel_sur.setAlignmentY(Component.TOP_ALIGNMENT);

        m_MainPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_MainPanel.setAlignmentY(Component.TOP_ALIGNMENT);

		// wrap the toolbar in a scroll pane
		JScrollPane scrollPane = new JScrollPane(m_ToolBarPanel);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		// A zero-height scroll bar keeps horizontal scrolling, 16 pixels per unit, without the bar
		// taking up space.
		scrollPane.getHorizontalScrollBar().setPreferredSize( new Dimension( 0, 0 ) );
		scrollPane.getHorizontalScrollBar().setUnitIncrement( 16 );


		scrollPane.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		scrollPane.getViewport().setBackground(LAFConstants.PANEL_BACKGROUND_DARK);



		JScrollPane scrollPaneFor_buffer_panel_sur = new JScrollPane(buffer_panel_sur);
		scrollPaneFor_buffer_panel_sur.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		scrollPaneFor_buffer_panel_sur.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPaneFor_buffer_panel_sur.getHorizontalScrollBar().setPreferredSize( new Dimension( 0, 0 ) );
		scrollPaneFor_buffer_panel_sur.getHorizontalScrollBar().setUnitIncrement( 16 );
		scrollPaneFor_buffer_panel_sur.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		scrollPaneFor_buffer_panel_sur.getViewport().setBackground(LAFConstants.PANEL_BACKGROUND_DARK);

		JPanel v_left = new JPanel(new BorderLayout());

		v_left.setAlignmentX(Component.LEFT_ALIGNMENT);
		v_left.setAlignmentY(Component.TOP_ALIGNMENT);
		v_left.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		JPanel toolbarAndBufferContainer = new JPanel();
		toolbarAndBufferContainer.setLayout(new BoxLayout(toolbarAndBufferContainer, BoxLayout.Y_AXIS));
		toolbarAndBufferContainer.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		toolbarAndBufferContainer.add(scrollPane);
		toolbarAndBufferContainer.add(scrollPaneFor_buffer_panel_sur);

		v_left.add(toolbarAndBufferContainer, BorderLayout.NORTH);
		v_left.add(m_MainPanel, BorderLayout.CENTER);
		add(v_left);
		add(m_ToolPanel);
		m_ToolPanel.setOpaque(true);
		// fix the width of the tool panel to the control panel width
		m_ToolPanel.setMaximumSize( new Dimension(AbstractUI.m_ControlPanelWidth, 9999) );
		m_ToolPanel.setMinimumSize( new Dimension(AbstractUI.m_ControlPanelWidth, 0) );

		m_MainPanel.setOpaque(true);
		m_ToolBarPanel.setOpaque(true);

		m_ToolPanel.setBackground(LAFConstants.grey7);
		m_MainPanel.setBackground(Color.black);

        // Shows the current sub-module when this module becomes current and hides it on any other
        // module change.
        m_App.addAppListener(new IRxAppListener() {
            @Override
            public void patientChanged(CPatient patient) {}
            @Override
            public void userChanged(CUser user) {}
            @Override
            public void moduleChanged(String moduleName) {
                RxLogWriter.LOG.debug("OrthoModule:IRxAppListener:moduleChanged:" + moduleName);

                if (m_App.getCurrentModule() == Img3DModule.this) {
                    showCurrentSubModuleOnSwingEDT();
				} else {
                    hideCurrentSubModuleOnSwingEDT();
                }
            }

            @Override
            public void dentalUnitConnected(LocalUnit unit) {}
        });

        m_CreateUIDone = true;
    }


    /**
	* Die Methode für Initialisierung des RadiologyDlg
    */

    protected void create3dRadiologyModule() {

        //On demand creation of Radiology module
		if (!m_App.isFeatureLicensed(125)) {
			return;
		}

        m_RadiologyDlg = new RadiologyDlg(m_App.getMainFrame(), this, m_App);
        m_RadiologyCtrl = new RadiologyCtrl3d(m_ImageController, m_RadiologyDlg.getPanel());
        m_ImageController.addImageChangeListener(m_RadiologyCtrl);
    }


	/**
	 * Initialisiert das Panel für den Oberflächenscan
    */

	private void initSurfaceScanPanel() {
		try{
			// Creates the surface scan UI once. The "S" card is added only if the main card layout
			// already exists. If this runs before createUI sets it, the UI is never added later,
			// because the null check above skips the whole block.
			if (m_SurfaceScanUI == null) {
				m_SurfaceScanUI = new SurfaceScanUI(m_App.getMainFrame(), isRenderingEnabled(), m_RendererPanel, this, m_ImageController, m_SurfaceController, m_ActionController);
				addModuleChangeListener(m_SurfaceScanUI);
				m_ImageController.addImageChangeListener(m_SurfaceScanUI);
				if(m_MainCardLayout!=null){
					m_MainPanel.add(m_SurfaceScanUI, "S");
				}
			}
	    	// Set on every call that reaches this point. After an exception it keeps its previous
	    	// value, and the exception is logged, not rethrown.
	    	m_SurfaceScanInitDone = true;
	
		}catch(Exception e)
		{
			RxLogWriter.LOG.info("Img3DModule: failed to init SurfaceScanPanel: "+e.getMessage());
			RxLogWriter.LOG.catching(e);
		}
	}


    // passt die Größen der aktuellen UI an, wenn sich die Größe des Moduls ändert
    protected class ModuleAdapter extends ComponentAdapter {

        @Override
        public void componentShown(ComponentEvent ce) {
        }

        @Override
        public void componentHidden(ComponentEvent ce) {
        }

        @Override
        public void componentResized(ComponentEvent ce) {
			// The current UI may still be null during creation, before setCurrentUI runs.
			if(getCurrentUI()!=null)
				getCurrentUI().setSizes();
        }

        @Override
        public void componentMoved(ComponentEvent ce) {}
    }

		
	
	
	
	/**
	 * Builds the jaw tracking UI once and registers it for module and image changes. Failures are
	 * logged, not thrown.
	 */
	private void initJawTrackingPanel()
	{
		try
		{
			if(m_JawTrackingUI == null)
			{
				RomexisSplitPaneUI.m_Black = true;
				// The static split-pane flag is on only while the JawTrackingUI is built, and is
				// turned off right after so later split panes are not affected.
				m_JawTrackingUI = new JawTrackingUI(m_App.getMainFrame(), isRenderingEnabled(), m_RendererPanel, this, m_ImageController, m_ActionController, m_JawTrackingController);
				RomexisSplitPaneUI.m_Black = false;
								
				addModuleChangeListener(m_JawTrackingUI);
				m_ImageController.addImageChangeListener(m_JawTrackingUI);
				if(m_MainCardLayout != null)
				{
					// The jaw tracking view is added as card "J" only when the main card layout
					// exists.
					m_MainPanel.add(m_JawTrackingUI, "J");								
				}
				
			}
			// This is set and the deferred setup below is queued on every call, even when an
			// existing UI is reused. If the constructor throws, the flag stays false.
			m_JawTrackingInitDone = true;
			
			// initialize and openDefaultPanels run later on the event thread, after the UI has
			// been added as a card.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					m_JawTrackingUI.initialize();
					m_JawTrackingUI.openDefaultPanels();
				}
			});
		}
		catch(Exception e)
		{
			RxLogWriter.LOG.info("Img3DModule: failed to init JawTrackingPanel: " + e.getMessage());
			RxLogWriter.LOG.catching(e);
		}
	}


	private JPanel createComboPanel()
	{
		m_ComboImageList = new JComboBox<String>();
		m_ComboImageList.setEditable(false);
						
		Action action = new AbstractAction(ResImg3D.L_VIEW_IMAGE)
		{
			public void actionPerformed(ActionEvent e)
			{
				onViewImage();
			}
		};
		m_ButtonViewImage = new JButton(action);
		int bw = m_ButtonViewImage.getPreferredSize().width;
		
		action = new AbstractAction(ResImg.L_PROPERTIES)
		{
			public void actionPerformed(ActionEvent e)
			{
				onShowProperties();
			}
		};

		JPanel panel = PanelFactory.createEmptyPanel(0);
		if(!UITools.isInSmallXMode())
		{			
			panel.add(m_ComboImageList);
			panel.add(Box.createRigidArea(new Dimension(4,0)));
		}
		// bw adds each gap after the view button: 4 + 2 + 10. The 4 is counted even in small X
		// mode, where the combo and its gap are left out.
		bw += 4;
		panel.add(m_ButtonViewImage);
		panel.add(Box.createHorizontalStrut(2));
		bw += 2;
		panel.add(Box.createRigidArea(new Dimension(10,0)));
		bw += 10;
			
		// the combo box takes the screen width left over by the toolbar and the buttons
		int tbw = m_ToolBarPanel.getPreferredSize().width + 0;
		Dimension scrs = UITools.getScreenSize(m_App.getMainFrame());
		// The combo gets the screen width left after a margin of 70 + 26, the toolbar and bw. For
		// example, a 1920 screen, a 1200 toolbar and an 80 wide button (bw 96) give 1920 - 70 -
		// 1200 - 96 - 26 = 528.
		int d = scrs.width - 70 - tbw - bw - 26;
		if(UITools.isInSmallXMode())
		{
			d = 88;
		}
		int h = m_ComboImageList.getMinimumSize().height;
												
		// Preferred, minimum and maximum sizes are equal, so the layout neither stretches nor
		// shrinks the combo.
		m_ComboImageList.setPreferredSize(new Dimension(d, h));
		m_ComboImageList.setMinimumSize(new Dimension(d, h));
		m_ComboImageList.setMaximumSize(new Dimension(d, h));
		
		return panel;
	}

	
	
	/**
	 * createButtons fills the button lists first. Groups run left to right: import, capture, view,
	 * image, output, export.
	 */
	protected void createToolBar()
	{
		createButtons();
		
		int i = 0;
		ResBase.loadIcon("i_rounded_corner.png");
		ResBase.loadIcon("i_rounded_corner_right.png");
		
				
		JPanel tp = m_ToolBarPanel = new JPanel();
		
		JPanel buttons = PanelFactory.createEmptyPanel(0);
		buttons.setBackground(LAFConstants.TOOLBAR_BACKGROUND_DARK);
		Border borderin = BorderFactory.createEmptyBorder(0,1,4,1); 
		Border borderout = RoundedBorder.createRoundedBorder(8, 1.0F, LAFConstants.GREY4, LAFConstants.grey7, LAFConstants.grey7);
		buttons.setBorder(BorderFactory.createCompoundBorder(borderin, borderout));
		
		
		tp.add(buttons);
		tp.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		tp.setLayout(new BoxLayout(tp, BoxLayout.Y_AXIS));		
		tp.setAlignmentX(Component.LEFT_ALIGNMENT);
		tp.setAlignmentY(Component.TOP_ALIGNMENT);
		
		// The main toolbar is registered before the group panels that name the same main id are
		// added.
		RomexisToolBar.registerMainToolBar(buttons, RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_HORIZONTAL, ResBase.L_TOOLBAR_3DIMAGING_HORIZONTAL);
		buttons.add( RomexisToolBar.createToolBarPanel(ResImg.L_IMPORT, m_InputButtons, i, 
				RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_HORIZONTAL, RomexisToolBar.TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S1, true, false) );

		buttons.add(LayoutTools.createHorizontalSpacer(48));

		buttons.add( RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G5, m_CaptureButtons, i, 
				RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_HORIZONTAL, RomexisToolBar.TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S2, true, false) );
		
		// The two glues spread the three pairs of groups across the row. Each 48 spacer keeps a
		// fixed gap inside a pair.
		buttons.add(Box.createHorizontalGlue());
		buttons.add( RomexisToolBar.createToolBarPanel(ResImg.L_TB_V_G1, m_ViewButtons, i, 
				RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_HORIZONTAL, RomexisToolBar.TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S3, true, false) );

		buttons.add(LayoutTools.createHorizontalSpacer(48));

		buttons.add( RomexisToolBar.createToolBarPanel(ResImg3D.L_TOOLBAR_IMAGE, m_ImageButtons, i, 
				RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_HORIZONTAL, RomexisToolBar.TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S4, true, false) );

		buttons.add(Box.createHorizontalGlue());	

		buttons.add( RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G3, m_OutputButtons, i, 
				RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_HORIZONTAL, RomexisToolBar.TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S5, true, false) );

		buttons.add(LayoutTools.createHorizontalSpacer(48));

		buttons.add( RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G6, m_ExportButtons, i, 
				RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_HORIZONTAL, RomexisToolBar.TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S6, true, false) );
		 

	}

	

	/**
	 * Creates the buttons
	 */
	protected void createButtons()
	{
		// Check if the 3Ddiagnostix button should be enabled
		boolean implantEnabled = m_App.isFeatureLicensed(104);
		
		// Button capture cbct
		Action action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				boolean artefactElim = false;
				// When the Viso capture property is set, the capture goes through
				// m_ImagingServices.onCaptureViso instead of onCaptureCBCT, and artefactElim is
				// not used.
				boolean isViso = RxProperties.getBoolProperty(RxProperties.KEY_B_VISO_CAPTURE);
				if(isViso)
				{
					m_ImagingServices.onCaptureViso();
				}
				else
				{
					onCaptureCBCT(false, artefactElim, null, false);
				}
			}
		};
		m_ButtonCaptureCBCT = XRayModule.createButton( action, ResImg3D.loadIcon("i_xpan.png"), 
										   ResImg3D.loadIcon("i_xpan_s.png"), null, 
										   ResImg3D.TIP_CAPTURE, false, false,
						  				   ResImg.L_TB_3DH_CAPTURE,
						  				   "ResImg.L_TB_3DH_CAPTURE" );
		
		// Each button goes into m_Buttons and usually one group list. The lists are never cleared
		// here, so running createButtons twice would append a second set.
		m_Buttons.add(m_ButtonCaptureCBCT);
		m_CaptureButtons.add(m_ButtonCaptureCBCT);
		
		// Button capture impression
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Impression capture differs from the plain CBCT button only in the last argument,
				// which is true here.
				onCaptureCBCT(false, false, null, true);
			}
		};
		m_ButtonCaptureImpression = XRayModule.createButton( action, ResImg3D.loadIcon("i_ximpression.png"), 
										   ResImg3D.loadIcon("i_ximpression_s.png"), null, 
										   ResImg3D.TIP_IMPRESSION_CAPTURE, false, false,
						  				   ResImg3D.L_IMPRESSION_CAPTURE,
						  				   "ResImg3D.L_IMPRESSION_CAPTURE" );
		
		m_Buttons.add(m_ButtonCaptureImpression);
		m_CaptureButtons.add(m_ButtonCaptureImpression);
		
		action = new AbstractAction() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				boolean artefactElim = true;
				// Artefact elimination uses the same capture call as the plain CBCT button, with
				// the second argument set to true.
				onCaptureCBCT(false, artefactElim, null, false);
			}
		};
		
		m_ButtonEliminateArtifacts = XRayModule.createButton( action,
				ResImg3D.loadIcon("icon_xartefact.png"), ResImg3D.loadIcon("icon_xartefact_s.png"),
				null, ResImg3D.TIP_ARTEFACT_REMOVAL, false, false,
				ResImg.L_TB_3DH_ARTEFACT_REMOVAL, "ResImg.L_TB_3DH_ARTEFACT_REMOVAL" );

		m_Buttons.add(m_ButtonEliminateArtifacts);
		m_CaptureButtons.add(m_ButtonEliminateArtifacts);
		
		// Buttons for stitching(man)
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The stitch minimums start at 1000. This manual action sets both to 0 before
				// calling onStitch, and nothing here sets them back.
				m_MinStitchX = 0; 
				m_MinStitchY = 0; 
				onStitch(null, false);
			}
		};
		// The medical property switches only the icon pair; the tooltip and label are the same in
		// both branches.
		if( RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL) )
		{
			m_ButtonStitch = XRayModule.createButton( action, 
					ResImg3D.loadIcon("i_stitch2.png"), ResImg3D.loadIcon("i_stitch2_s.png"), null, 
					ResImg3D.TIP_STITCHING, false, false,
					ResImg.L_TB_3DH_STITCHING, "ResImg.L_TB_3DH_STITCHING" );
		}
		else
		{
			m_ButtonStitch = XRayModule.createButton( action,
					ResImg3D.loadIcon("i_stitch.png"), ResImg3D.loadIcon("i_stitch_s.png"), null, 
					ResImg3D.TIP_STITCHING, false, false,
					ResImg.L_TB_3DH_STITCHING, "ResImg.L_TB_3DH_STITCHING" );
		}
		m_Buttons.add(m_ButtonStitch);
		m_CaptureButtons.add(m_ButtonStitch);

		// Button import multi frame file
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				RxLogWriter.LOG.error("Img3DModule:createButtons() -> action 1 performed... onImport3DFiles");
				
				// The import runs on a new thread so the Swing event thread is not blocked.
				// onImport3DFiles therefore runs off the event thread.
				Thread import3DThread = new Thread(new Runnable()
				{
					public void run()
					{
						onImport3DFiles();
					}
				});
				import3DThread.start();
			}
		};
		
		AbstractButton button = XRayModule.createButton( action,
				ResImg.loadIcon("icon_import_dicom.png"), ResImg.loadIcon("icon_import_dicom_s.png"),
				null, ResImg3D.TIP_IMPORT_MF, false, false,
				ResImg.L_TB_3DH_IMPORT_MF, "ResImg.L_TB_3DH_IMPORT_MF" );
		
		// Button import from single frames folder
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				RxLogWriter.LOG.error("Img3DModule:createButtons() -> action 2 performed... onImport3DFiles");
				
				Thread import3DThread = new Thread(new Runnable()
				{
					public void run()
					{
						onImport3DFiles();
					}
				});
				import3DThread.start();
			}
		};
		
		button = XRayModule.createButton( action,
				ResImg.loadIcon("icon_import_dicom_sf.png"), ResImg.loadIcon("icon_import_dicom_sf_s.png"),
				null, ResImg3D.TIP_IMPORT_SF, false, false,
				ResImg.L_TB_3DH_IMPORT_SF, "ResImg.L_TB_3DH_IMPORT_SF" );
		
		// Button import
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				RxLogWriter.LOG.error("Img3DModule:createButtons() -> action 3 performed... onImport3DFiles");
				
				Thread import3DThread = new Thread(new Runnable()
				{
					public void run()
					{
						onImport3DFiles();
					}
				});
				import3DThread.start();
			}
		};
		
		m_ButtonImport = XRayModule.createButton( action,
				ResImg.loadIcon("icon_import.png"), ResImg.loadIcon("icon_import_s.png"),
				null, ResImg3D.TIP_3D_IMPORT, false, false,
				ResImg.L_IMPORT, "ResImg.L_IMPORT" );
		
		// The licence check result is not stored, so this call does not affect which buttons are
		// listed.
		m_App.isFeatureLicensed(127);
		
		m_Buttons.add(m_ButtonImport);
		// Index 0 places the import button first in m_InputButtons.
		m_InputButtons.add(0, m_ButtonImport);
		
		// Button import intraoral scan for fitting in implant plan
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				onImportIOS(e);
			}
		};
		m_ButtonIOScanImport = XRayModule.createButton( action,
				ResImg3D.loadIcon("i_imp_planscan.png"), ResImg3D.loadIcon("i_imp_planscan_s.png"),
				null, ResImg3D.TIP_FIT_MODEL, false, false, 
                ResImg3D.L_FIT_MODEL, "ResImg3D.L_FIT_MODEL" );
		
		// The intraoral scan import goes only into m_Buttons, not into any group list.
		m_Buttons.add(m_ButtonIOScanImport);
		
		// Exports
		
		action = new AbstractAction() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				onExportImage(false, false);
			}
		};
		m_ButtonExport = XRayModule.createButton( action,
				ResImg.loadIcon("i_export_32.png"), ResImg.loadIcon("i_export_32_s.png"),
				null, ResImg3D.TIP_EXPORT, false, false,
				ResImg.L_TB_3DH_EXPORT, "ResImg.L_TB_3DH_EXPORT" );
		
		m_Buttons.add(m_ButtonExport);
		m_ExportButtons.add(m_ButtonExport);
		
		// Button print
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				onPrint(e);
			}
		};
		m_ButtonPrint = XRayModule.createButton( action, 
												 ResImg.loadIcon("icon_print.png"), ResImg.loadIcon("icon_print_s.png"), 
												 null, 
												 ResImg.TIP_PRINT_EDITOR, 
												 false, false,
						  				   		 ResImg.L_TB_3DH_PRINT_EDITOR,
						  				   		 "ResImg.L_TB_3DH_PRINT_EDITOR" );
		m_Buttons.add(m_ButtonPrint);
		m_OutputButtons.add(m_ButtonPrint);
		
		// Button dicom print
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				onDicomPrint();
			}
		};
		m_ButtonDicomPrint = XRayModule.createButton( action, 
												  ResImg.loadIcon("icon_dicom_print.png"), ResImg.loadIcon("icon_dicom_print_s.png"), 
												  null, 
												  ResImg.TIP_DICOM_PRINT_EDITOR, 
												  false, false,
						  				   		  ResImg.L_TB_3DH_DICOM_PRINT,
						  				   		  "ResImg.L_TB_3DH_DICOM_PRINT" );
		// Either licence 107 or 108 lists DICOM print. DICOM storage below needs 108 alone.
		boolean dicomprintEnabled = m_App.isFeatureLicensed(107); 
		boolean dicomfullEnabled = m_App.isFeatureLicensed(108);
		if(dicomprintEnabled || dicomfullEnabled )
		{
			m_Buttons.add(m_ButtonDicomPrint);
			m_OutputButtons.add(m_ButtonDicomPrint);
		}
		
		// Button dicom storage
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				onDicomStorage();
			}
		};
		m_ButtonDicomStorage = XRayModule.createButton( action, 
												   ResImg.loadIcon("icon_dicom_storage.png"), ResImg.loadIcon("icon_dicom_storage_s.png"), 
												   null, 
												   ResImg.TIP_DICOM_STORAGE, 
												   false, false,
						  				   		   ResImg.L_TB_3DH_DICOM_STORAGE, 
						  				   		   "ResImg.L_TB_3DH_DICOM_STORAGE" );
		if( dicomfullEnabled )
		{
			m_Buttons.add( m_ButtonDicomStorage );
			m_OutputButtons.add( m_ButtonDicomStorage );
		}
		
		// Button launch application
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				onLaunchApp( (Component) e.getSource() );
			}
		};
		String launchToolTip = ResImg.TIP_LAUNCH_APP;
		// When a default launch target with a name exists, its name becomes the tooltip. Otherwise
		// the generic launch tip stays.
		LaunchTarget target = DbTools.getDefaultLaunchTarget( m_BaseProxy, 0, null, 8 );
		if( target!=null && target.getName()!=null )
		{
			launchToolTip = target.getName();
		}
		m_ButtonLaunchApp = XRayModule.createButton( action, 
												ResImg.loadIcon("icon_launch_app.png"), ResImg.loadIcon("icon_launch_app_s.png"), 
												null, 
												ResImg.TIP_LAUNCH_APP, 
												false, false,
						  				   		ResImg.L_TB_3DH_LAUNCH, 
						  				   		"ResImg.L_TB_3DH_LAUNCH" );
		// This replaces the tooltip passed to createButton, so launchToolTip is the one shown.
		m_ButtonLaunchApp.setToolTipText(launchToolTip);
		m_Buttons.add(m_ButtonLaunchApp);
		m_OutputButtons.add(m_ButtonLaunchApp);
		
		// Button export STL
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				onExportImageSTL();
			}
		};
		m_ButtonExportSTL = XRayModule.createButton( action, 
						ResImg.loadIcon("icon_plan_stl_export.png"), ResImg.loadIcon("icon_plan_stl_export_s.png"), 
						null, 
						"Export Objects as STLs", 
						false, false,
		  				"Exp. Objects", 
		  				"Exp. Objects" );
		m_Buttons.add(m_ButtonExportSTL);
		m_OutputButtons.add(m_ButtonExportSTL);
		
		// Button cloud export
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				onCloudExport(null, false);
			}
		};
		m_ButtonCloud = XRayModule.createButton( action, 
										   ResImg.loadIcon("i_cloud_export.png"), ResImg.loadIcon("i_cloud_export_s.png"), 
										   null, 	
										   ResImg.TIP_EXPORT_CLOUD, false, false,
						  				   ResImg.L_TB_H_CLOUD_EXPORT, "ResImg.L_TB_H_CLOUD_EXPORT" );
		
		// DDX Cloud
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				onDDXExport();
			}
		};

		m_ButtonDDXCloud = XRayModule.createButton(action, ResImg.loadIcon("i_ddx_export.png"), ResImg.loadIcon("i_ddx_export_s.png"), null, ResImg.TIP_EXPORT_DDX, false, false, ResImg.L_TB_H_DDX_EXPORT, "ResImg.L_TB_H_DDX_EXPORT");
		int ddx_cloud_enabled = CLocalSettings.getIntVal(406);

		// DDX export is listed only when local setting 406 reads exactly 1.
		if( ddx_cloud_enabled == 1 )
		{
			m_Buttons.add( m_ButtonDDXCloud );
			m_OutputButtons.add( m_ButtonDDXCloud );
		}
			
		// Check if cloud should be enabled
		int cloud_enabled = CLocalSettings.getIntVal(407, 1, true);
		// Cloud export is listed only when local setting 407 reads 1.
		if( cloud_enabled==1 )
		{
			m_Buttons.add(m_ButtonCloud);
			m_OutputButtons.add(m_ButtonCloud);
		}
		
		// Export to 3DDiagnostix
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The argument 1 selects this target; the 360 Imaging button passes 2.
				exportImplantsToMaterialise( 1 );
			}
		};
		m_ButtonExportTo3DDiagnostix = XRayModule.createButton( action, 
										   ResApp.loadIcon("i_quick_launch_3ddiagnostix.png"), 
										   null, 
										   null, 	
										   ResImg3D.TIP_ORDER_GUIDE_3DDIAGNOSTIX, false, false,
						  				   ResImg3D.L_ORDER_SERVICES, "ResImg3D.L_ORDER_SERVICES" );
		// Check if the 3Ddiagnostix button should be enabled
		if( implantEnabled && m_SettingsDelegator.getIntVal(416)==1 )
		{
			// Listed only when licence 104 is held and setting 416 reads 1.
			m_Buttons.add(m_ButtonExportTo3DDiagnostix);			
			m_LaunchButtons.add(m_ButtonExportTo3DDiagnostix);
		}	
		
		// Export to 360 Imaging
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				exportImplantsToMaterialise( 2 );
			}
		};
		m_ButtonExportTo360Imaging = XRayModule.createButton( action, 
				ResApp.loadIcon("i_quick_launch_360_imaging.png"), 
				null, 
				null, 	
				ResImg3D.TIP_ORDER_GUIDE_360IMAGING, false, false,
			    ResImg3D.L_ORDER_SERVICES, "ResImg3D.L_ORDER_SERVICES" );
		// Check if the button should be enabled
		if( implantEnabled && m_SettingsDelegator.getIntVal(423)==1 )
		{
			// Listed only when licence 104 is held and setting 423 reads 1.
			m_Buttons.add(m_ButtonExportTo360Imaging);			
			m_LaunchButtons.add(m_ButtonExportTo360Imaging);
		}
		
		// Button save 3D view
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				onSave3DView();
			}
		};
		button = XRayModule.createButton( action, 
										   ResImg.loadIcon("i_print_editor_save.png"), ResImg.loadIcon("i_print_editor_save_s.png"), 
										   null, 
										   ResImg3D.TIP_SAVE_VIEW, 
										   false, false,
						  				   ResImg.L_TB_3DH_SAVE_VIEW, 
						  				   "ResImg.L_TB_3DH_SAVE_VIEW" );
		m_Buttons.add(button);
		m_ButtonSave3DView = button;
		m_ViewButtons.add(button);
		
		// Button reset 3D view
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				onResetView();
			}
		};
		button = XRayModule.createButton( action, 
												ResImg3D.loadIcon("i_xplor_reset.png"), ResImg3D.loadIcon("i_xplor_reset_s.png"),
												null, 
												ResImg3D.TIP_RESET_VIEW,
												false, false,
						  				   		ResImg.L_TB_3DH_RESET_VIEW,
						  				   		"ResImg.L_TB_3DH_RESET_VIEW" );
		button.setSelected( false );
		m_Buttons.add(button);
		m_ButtonReset3DView = button;
		m_ViewButtons.add(button);

		// Button save 2D
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				onSave2D(e);
			}
		};
		m_ButtonSave2D = XRayModule.createButton( action,
                ResImg3D.loadIcon("i_2D_dlg.png"), ResImg3D.loadIcon("i_2D_dlg_s.png"),
				null, ResImg3D.TIP_SAVE_2D_VIEW, false, false,
                ResImg.L_TB_3DH_SAVE_2D_VIEW, "ResImg.L_TB_3DH_SAVE_2D_VIEW" );
		
		m_Buttons.add(m_ButtonSave2D);
		m_ImageButtons.add(m_ButtonSave2D);

		// Button create ceph / transilu
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				onCreateCeph(e);
			}
		};
		
		// Unlike the stitch button, the medical property changes the icon, tooltip and label here,
		// giving the transilu variant instead of ceph.
		if( RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL) )
		{
			m_ButtonCeph = XRayModule.createButton( action,
                    ResImg3D.loadIcon("i_transilu.png"), ResImg3D.loadIcon("i_transilu_s.png"),
					null, ResImg3D.TIP_TRANSILU, false, false,
                    ResImg3D.L_TRANSILU, "ResImg3D.L_TRANSILU" );
		}
		else
		{
			m_ButtonCeph = XRayModule.createButton( action,
	                ResImg3D.loadIcon("i_skull_right_32.png"), ResImg3D.loadIcon("i_skull_right_32_s.png"),
					null, ResImg3D.TIP_CEPH, false, false,
	                ResImg3D.L_CEPH, "ResImg3D.L_CEPH" );
		}
		m_Buttons.add(m_ButtonCeph);
		m_ImageButtons.add(m_ButtonCeph);

		// Button open radiology dialog
		
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				onRadiologyButton();
			}
		};
		m_ButtonRadiology = XRayModule.createButton( action,
                ResImg.loadIcon("i_dentalreco2.png"), ResImg.loadIcon("i_dentalreco2_s.png"),
				null, ResImg.TT_OPEN_FINDINGS_DLG, true, false,
                ResImg.L_FINDINGS, "ResImg.L_FINDINGS" );
		m_ButtonRadiology.setSelected( false );
		
		// check licence for radiology
		boolean radiologyLicensed = m_App.isFeatureLicensed(125);
		// The radiology button is created in every case but listed only with licence 125.
		if( radiologyLicensed)
		{
			m_Buttons.add( m_ButtonRadiology );
			m_ImageButtons.add(m_ButtonRadiology);
		}
		
		// Button select image
		
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The first item is disabled, so it acts only as a title above the separator.
				JPopupMenu viewmenu = new JPopupMenu( ResImg3D.L_VOLUMES );
				JMenuItem sel = new JMenuItem( ResImg3D.L_SELECT_VIEW );
				sel.setEnabled(false);
				viewmenu.add(sel);
				viewmenu.addSeparator();
				
				int i = m_ComboImageList.getItemCount();
				// When no entry is selected the index is -1, so no radio item is marked.
				int selected = m_ComboImageList.getSelectedIndex();
				
				for(int j=0; j<i; j++)
				{
					String item1 = m_ComboImageList.getItemAt(j).toString();
					// index is fixed per item, so each menu action selects its own combo entry,
					// not the last value of j.
					final int index = j;
					AbstractAction menuaction = new AbstractAction(item1)
					{
						private static final long serialVersionUID = 1L;
						
						public void actionPerformed(ActionEvent e)
						{
							m_ComboImageList.setSelectedIndex(index);
						}
					};
					
					JRadioButtonMenuItem mitem = new JRadioButtonMenuItem(menuaction);
			    	viewmenu.add(mitem);
			    	if( j==selected )
			    	{
			    		mitem.setSelected(true);
			    	}
				}
				
				// The popup opens 16 pixels right of and below the button's corner.
				viewmenu.show( (Component)e.getSource(), 16, 16 );
			}
		};
		// The select button is not added to any list. Callers reach it only through m_SelectImage.
		m_SelectImage = XRayModule.createButton( action,
		        ResImg3D.loadIcon("i_xplor_select.png"), ResImg3D.loadIcon("i_xplor_select_s.png"),
				null, ResImg3D.TIP_SELECT_VOLUME, false, false, "Select Image", "Select Image" );
		m_SelectImage.setSelected( false );
		m_SelectImage.setEnabled( true );
		
		// Button properties
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				onShowProperties();
			}
		};
		
		button = XRayModule.createButton(action, 
										   ResImg3D.loadIcon("i_volume_properties.png"), ResImg3D.loadIcon("i_volume_properties_s.png"),
										   null, 
										   ResImg3D.TIP_PROPERTIES, false, false,
						  				   ResImg.L_TB_3DH_PROPERTIES, 
						  				   "ResImg.L_TB_3DH_PROPERTIES" );
		
		// Properties and delete go into m_ImageButtons only, not into m_Buttons.
		m_ImageButtons.add(button);
		m_ButtonProperties = button;
		
		// Button delete image(s)
		
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				onDelete();
			}
		};
		button = XRayModule.createButton( action,
												ResImg3D.loadIcon("i_volume_delete.png"), ResImg3D.loadIcon("i_volume_delete_s.png"),
												null, ResImg3D.TIP_INACTIVATE, false, false,
						  				   		ResImg.L_TB_3DH_INACTIVATE,
						  				   		"ResImg.L_TB_3DH_INACTIVATE" );
		m_ImageButtons.add(button);
		m_ButtonDeleteImage = button;

		// Launch presets

		int[] launch_keys = {
			410,
			411,
			413,
			414,
			417,
		};
		
		// launch_keys, launch_icons, launch_button_texts and launch_target_names are parallel
		// arrays. Entry c of each describes one preset, and launch_icons holds three names per
		// preset, so all four must keep the same order and count: five presets and fifteen icon
		// names.
		String[] launch_icons = {
			// Codiagnostix
			"i_quick_launch_codiagnostix.png", "i_quick_launch_codiagnostix_s.png", "i_quick_launch_codiagnostix_h.png",
			// Dolphin
			"i_quick_launch_dolphin.png", "i_quick_launch_dolphin_s.png", "i_quick_launch_dolphin_h.png",
			// Nobel
			"i_quick_launch_nobel.png", "i_quick_launch_nobel_s.png", "i_quick_launch_nobel_h.png",
			// Simplant
			"i_quick_launch_simplant.png", "i_quick_launch_simplant_s.png", "i_quick_launch_simplant_h.png",
			// Maestro
			"i_quick_launch_maestro.png", "i_quick_launch_simplant_s.png", "i_quick_launch_simplant_h.png"
		};
		
		String[] launch_button_texts = {
			ResImg3D.L_LAUNCH_PRESET_CODIAGNOSTIX,
			ResImg3D.L_LAUNCH_PRESET_DOLPHIN,
			ResImg3D.L_LAUNCH_PRESET_NOBEL,
			ResImg3D.L_LAUNCH_PRESET_SIMPLANT,
			ResImg3D.L_LAUNCH_PRESET_MAESTRO,
		};
		
		String[] launch_target_names = {
			"PRESET_CODIAGNOSTIX", 
			"PRESET_DOLPHIN", 
			"PRESET_NOBEL", 
			"PRESET_SIMPLANT",
			"PRESET_ORTHOSTUDIO"
		};
		
		// For c = 2 the loop reads key 413, icons at index 6 and 7, the text L_LAUNCH_PRESET_NOBEL
		// and the target PRESET_NOBEL.
		int c = 0;
		for( int launch_key : launch_keys )
		{
			// count is a final copy of c because the anonymous action cannot capture c, which is
			// incremented after every pass.
			final int count = c;
	        action = new AbstractAction()
	        {
				public void actionPerformed(ActionEvent e)
				{
					onLaunchApp( launch_target_names[count] );
				}
			};
			AbstractButton buttonLaunchPreset = XRayModule.createButton( action, 
											  ResApp.loadIcon(launch_icons[c*3+0]), ResApp.loadIcon(launch_icons[c*3+1]), 
											  null, 
											  ResImg.TIP_LAUNCH_APP, 
											  false, false,
							  				  launch_button_texts[c], 
							  				  "" );
			
			// A preset is listed only when its setting reads 1. The switch below stores the button
			// in its field either way.
			if( m_SettingsDelegator.getIntVal(launch_key)==1 )
			{
				// Button is enabled
				m_Buttons.add(buttonLaunchPreset);			
				m_LaunchButtons.add(buttonLaunchPreset);
			}
			
			// Field assignment follows the array order. An entry beyond index 4 would get no
			// field, because the switch has no case for it.
			switch(c)
            {
				case 0:	m_ButtonLaunchCodiagnostix = buttonLaunchPreset; break;
				case 1: m_ButtonLaunchDolphin = buttonLaunchPreset; break;
				case 2: m_ButtonLaunchNobel = buttonLaunchPreset; break;
				case 3: m_ButtonLaunchSimplant = buttonLaunchPreset; break;
				case 4: m_ButtonExportToMaestro = buttonLaunchPreset; break;
            }
            
            c++;
		}

		// A null entry is appended as the last element of m_Buttons, so any code walking that list
		// must allow a null element.
		m_Buttons.add(null);
	}


	public void showPopup(Point p, Object ctx) {
		// Closing first keeps at most one popup open; the old one is cancelled and disposed before
		// its reference is replaced.
		closePopup();
		IPopupMenuButtons buttons = null;
		// Any other context, including null, leaves buttons null for the popup.
		if (ctx instanceof IPopupMenuButtons) {
			buttons = (IPopupMenuButtons) ctx;
		}
		m_ToolPopUp = new ToolPopup(this.m_App, m_ViewButtons, getCurrentUI(), buttons);
		int usableHeight = UITools.getUsableScreenSize(m_App.getMainFrame()).height;
		// Make sure the popup is always in the visible screen area:
		if (p.y + m_ToolPopUp.getPreferredSize().height > usableHeight) {
			p.y -= ((p.y + m_ToolPopUp.getPreferredSize().height) - usableHeight);
		}
		m_ToolPopUp.setLocation(p);
		m_ToolPopUp.setVisible(true);
	}


	public void closePopup() {
		if (m_ToolPopUp != null) {
			m_ToolPopUp.onCancel();
			m_ToolPopUp.dispose();
			// Clearing the reference makes a second call a no-op and marks that no popup is open.
			m_ToolPopUp = null;
		}
	}


	public static AbstractButton createButton(Action a, ImageIcon aImgStandard, ImageIcon aImgPressed, ImageIcon aImgRollover, String aTooltip,
			String aTrackName, boolean isToggle) {
		// The tooltip is stored on the Action, so every button built from the same Action shares
		// it.
		a.putValue(Action.SHORT_DESCRIPTION, aTooltip);
		AbstractButton rc;
		if (isToggle) {
			rc = new JToggleButton(a);
		} else {
			rc = new JButton(a);
		}
		if (aImgStandard != null) {
			rc.setIcon(aImgStandard);
		}
		if (aImgPressed != null) {
			// The pressed image serves for both the selected state of a toggle button and the
			// pressed state.
			rc.setSelectedIcon(aImgPressed);
			rc.setPressedIcon(aImgPressed);
		}
		if (aImgRollover != null) {
			rc.setRolloverIcon(aImgRollover);
		}

		rc.setAlignmentX(Component.LEFT_ALIGNMENT);
		// Buttons always start disabled.
		rc.setEnabled(false);
		rc.putClientProperty("CYREREX_PLAIN_BUTTON", true);
		if (aTrackName != null) {
			rc.putClientProperty("trackName", aTrackName);
		} else {
			// Without a track name, the tooltip text is used as the track name.
			rc.putClientProperty("trackName", aTooltip);
		}
		// Fix the button size to the size of the standard icon
		if (aImgStandard != null) {
			Image img = aImgStandard.getImage();
			int w, h;
			w = img.getWidth(null);
			h = img.getHeight(null);
			rc.setMinimumSize(new Dimension(w, h));
			rc.setPreferredSize(new Dimension(w, h));
			rc.setMaximumSize(new Dimension(w, h));
		}
		rc.setOpaque(false);

		return rc;
	}


	/**
	 * The arrays copy the current field values, so this must run after the buttons are created; a
	 * field still null at that point stays null in its array. One button can belong to several
	 * groups.
	 */
	protected void fillButtonArrays() {
		m_ImagingButtons = new AbstractButton[] {   
				
				m_ButtonDicomPrint, m_ButtonDicomStorage, m_ButtonLaunchApp,
				m_ButtonExportTo3DDiagnostix, m_ButtonExportTo360Imaging, m_ButtonExportToMaestro,
				m_ButtonLaunchCodiagnostix, m_ButtonLaunchDolphin, m_ButtonLaunchNobel,
				m_ButtonLaunchSimplant, m_ButtonExport, m_ButtonSave2D, m_ButtonCeph, m_ButtonPrint,
				m_ButtonProperties, m_ButtonDeleteImage, m_ButtonSave3DView, m_ButtonReset3DView, m_ButtonIOScanImport, m_ButtonRadiology,
				m_ButtonCloud, m_ButtonDDXCloud, m_ButtonExportSTL};

		m_ExplorerButtons = new AbstractButton[] { m_ButtonCaptureCBCT, m_ButtonCaptureImpression, m_ButtonEliminateArtifacts, m_ButtonStitch, m_ButtonViewImage };

		m_ProFaceButtons = new AbstractButton[] {  m_ButtonCaptureCBCT, m_ButtonCaptureImpression, m_ButtonSave2D, m_ButtonPrint, m_ButtonViewImage,
				m_ButtonProperties, m_ButtonDeleteImage, m_ButtonExport, m_ButtonLaunchApp, m_ButtonReset3DView, m_ButtonCloud, m_ButtonDDXCloud, m_ButtonExportToMaestro, m_ButtonExportSTL};

		m_SurgeryButtons = new AbstractButton[] { m_ButtonExport, m_ButtonExportSTL, m_ButtonCloud, m_ButtonReset3DView, m_ButtonProperties, m_ButtonDeleteImage };

		m_CompareButtons = new AbstractButton[] { m_ButtonSave2D, m_ButtonPrint, m_ButtonDicomPrint, m_ButtonSave3DView, m_ButtonReset3DView };

	}



	public void openToJawTracking() {
		// The flag is set before opening, so it is already true when the image is opened.
		m_UseJawTrackingTab = true;
		m_VolumePreview.openSelectedImage();
	}


	/**
	 * Shows the given image in this module; changes of the previously shown image are stored first.
	 * @param cimage image to show, or <b>null</b> to clear the module
	 * @param addToList <b>true</b> if the image has to be added to the image list
	 */
	@Override
	public void setCImage(CImage cimage, boolean addToList)
	{
		if (m_VoxelCubeUI == null)
			return;

		call_count++;

		// The previous image comes from the image controller, or else from the current surface
		// scan, so a module showing only a surface scan still gets its changes stored and its
		// views cleared below.
		CImage lastCImage = m_ImageController.getCImage();
		if (lastCImage == null)
			lastCImage = m_SurfaceController.getCurrentScan();

		// if the function gets called with null, even if we previously have no
		// images, just return to not mess anything up.
		if ((lastCImage == null) && (cimage == null))
		{
			RxLogWriter.LOG.debug("Img3DModule:setCImage:called with null but was already null... do nothing");
			return;
		}

		// avoid some needless function calls in the renderer
		if (m_RendererPanel != null)
			m_RendererPanel.m_InSetCImage = true;

		setcimage_start_time = System.nanoTime();

		// Changes are stored only when the previous image's info status is 1 and its type is not
		// 8; a type-8 image only gets the autostorage attribute in the branch further down.
		if ((lastCImage != null) && (lastCImage.getImageInfo().getStatus() == 1)
								 &&  (lastCImage.getImageType() != 8))
		{
			if (lastCImage.isPmImage())
				PMDcmTools.addAutostorageAttrib(lastCImage, (m_CUser != null) ? m_CUser.getPersonID() : 0);

			RxLogWriter.LOG.debug("Img3DModule:setCImage()");

			// The view is stored while the previous image is still loaded in the controller; the
			// controller slots are cleared further down.
			m_ImageController.storeCurrentView();

			byte[] ravolume = null;

			if ((m_RendererPanel != null) && (m_RendererPanel.m_RayTracingPanel != null))
				ravolume = m_RendererPanel.m_RayTracingPanel.getCleanedVolumeBytes();

			// A cleaned volume from the ray-tracing panel is written as binary attribute 1900 of
			// the previous image; a failed write is only logged, so the image switch goes on.
			if (ravolume != null)
			{
				try
				{
					RxLogWriter.LOG.debug("Img3DModule:setCImage:writing cleaned volume data...");
					m_ImageController.saveBinaryFileToImageAttrib(1900, ravolume);
					RxLogWriter.LOG.debug("Img3DModule:setCImage:writing cleaned volume data done.");
				}
				catch (Exception e)
				{
					RxLogWriter.LOG.catching(e);
				}
			}
			else	// perhaps cleaning action was undone - remove from server in this case
			{
				try
				{
					ImageAttrib attr = lastCImage.getAttrib(CImage.AT_CLEAN_VOLUME);

					// The server file is deleted only when the image already carries attribute
					// 1900 and the ray-tracing panel reports that its earlier edits were reverted;
					// the attribute status is then set to 3 locally.
					if ((attr != null) && (m_RendererPanel != null) && (m_RendererPanel.m_RayTracingPanel != null) && (m_RendererPanel.m_RayTracingPanel.revertedPreviousEdits()))
					{
						RxLogWriter.LOG.debug("Img3DModule:setCImage:deleting cleaned volume data...");
						m_ImageController.getImagingProxy().deleteImageSpecificBinaryFile(lastCImage, 1900);
						attr.setStatus(3);
					}
				}
				catch (Exception e)
				{
					RxLogWriter.LOG.catching(e);
				}
			}

			// image has modified segment tree??
			ImageAttrib surgerySegmentAttr = lastCImage.getAttrib(CImage.AT_SEGMENT_TYPE);

			// @ ToDo: This needs to be improved to check if really something has changed
			boolean saveSurgerySegmentGroups = (((lastCImage instanceof CBoneSegment) && (((CBoneSegment) lastCImage).hasSegmentChilds()))
											||  (surgerySegmentAttr != null));
			boolean devEnv = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_DEV_ENV);

			// With the dev-env property set, or without a surgery root segment, the surgery tree
			// is not re-saved here and only a dirty image is updated.
			if ((!devEnv) && (saveSurgerySegmentGroups) && (m_SurgeryUI!=null) && (m_SurgeryUI.getSurgeryContainer() != null) && (m_SurgeryUI.getSurgeryContainer().getRootSegment() != null))
			{
				m_SurgeryUI.getSurgeryContainer().getRootSegment();

				// The tree is re-saved only if the container reports dirty data, so unchanged
				// surgery data costs no server write.
				boolean isFullOrPartialDirty = m_SurgeryUI.getSurgeryContainer().isAnyDataDirty();

				if (isFullOrPartialDirty)
				{
					RxLogWriter.LOG.info("Updating current Surgery data before image change/close");

					double orig_pixelsize = lastCImage.getPixelSize_mm();

					// don't perform updateSegment, but before re-saving tree childs it might make sense to do it ONCE here if current selected SurgeryMission is an intermediate step
					m_SurgeryUI.getSurgeryContainer().updateIfCurrentIsIntermedOpStep();

					// re-save the surgery segment tree
					m_SurgeryUI.getSurgeryContainer().saveTreeChildsRecursivelyInReversedOrder((CBoneSegment) lastCImage, true, orig_pixelsize, 0, null, null); // forceTreeSave param set TRUE
				}
				else
				{
					RxLogWriter.LOG.info("Current Surgery data already uptodate - no need to re-save before image change/close");
				}
			}
			else if (lastCImage.isDirty())
			{
				RxLogWriter.LOG.debug("Img3DModule:setCImage:updating image");
				m_ImageController.updateCurrentImage();
			}
			else
			{
				RxLogWriter.LOG.debug("Img3DModule:setCImage:no image update needed");
			}
		}
		else if ((lastCImage != null) && (lastCImage.getImageType() == 8) && (lastCImage.isPmImage()))
		{
			PMDcmTools.addAutostorageAttrib(lastCImage, (m_CUser != null) ? m_CUser.getPersonID() : 0);
		}

		// Clearing runs when there was a previous image, or on the first call, and never for an
		// MPR client; first is reset only by an image of type 5.
		if (((lastCImage != null) || (first)) && (!m_isMPRClient))
		{
			boolean isProfaceImage = (cimage != null) && (cimage.getImageInfo() != null) 
					&& (cimage.getImageInfo().getImageType() == 5);
			
			if (isProfaceImage) 
				first = false;
			
			if (lastCImage != null) 
			{
				m_ImageController.clearImage(0);
				m_ImageController.clearImage(1);
				m_ImageController.clearSurfaceImages();
			}

			if (m_SurfaceScanUI == null)
				m_SurfaceController.clearSurfaceModels();
		}

		if (lastCImage != null)
		{
			lastCImage = null;
			System.runFinalization();
		}

		/**
		 * Warn the user if the we have a 3D image which is not stored according to the LPS+ coordinate system
		 */
		if (cimage == null || ImageTools.check3DImageOrientation(cimage))
		{

		}
		else
		{
			// show a dialog asking the user to cancel or accept
			boolean acceptAndContinue = false;

			// display a confirm dialog
			String options[] = new String[] {ResImg3D.L_ACCEPT_AND_CONTINUE, RxText.L_CANCEL};
			int ret = JOptionPane.showOptionDialog(this, ResImg3D.MSG_NON_SUPPORTED_ORIENTATION, ResImg3D.ERR_NON_SUPPORTED_ORIENTATION, JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[1]);
			// Any answer other than the first option, including closing the dialog (-1), abandons
			// the switch; the previous image has already been stored and cleared at this point.
			if(ret == 0)
			{
				acceptAndContinue = true;
			}
			else
			{
				acceptAndContinue = false;
			}

			if(!acceptAndContinue)
			{
				m_CurrentImage = null;
				return;
			}
		}

		// add image to combo box
		if (cimage != null)
		{
			if(addToList){

				// add the image to the combobox
				ImageInfo	ii = new ImageInfo(cimage.getImageInfo());
				// The list is created on demand, and the copied info goes to the front, so
				// setImageList with setFirst selects index 0, which is this image.
				if (m_CTImages == null)
					m_CTImages = new LinkedList<>();
				m_CTImages.addFirst(ii);

				boolean forcedResetWasNecessary = true;
				// With forcedReset true, setImageList calls this method again with null before the
				// new image is handed to the controllers below.
				setImageList(m_CTImages, true, forcedResetWasNecessary);
				// select the image(ii) is unecessary - it is done by setImageList()
			}
		}

		// here we may already have the CBoneSelf (non abstract) image instance of "cimage"
		if ((cimage != null) && ((cimage.getImageInfo() == null) || (cimage.getImageInfo().getImageType() != 5)))
		{
			if (	(m_featureQueryHelper.isSurfaceScanEnabled() || m_featureQueryHelper.isJawTrackingEnabled()) &&
					!m_UseJawTrackingTab &&
					(cimage.getImageInfo().getImageSubType() != 112)
				)
			{
				// if necessary load a new surface model
				m_SurfaceController.setCImage(cimage);

				if (m_SurfaceController.getSurfaceModels() == null)
					m_SurfaceController.loadSurfaceModels(cimage);
			}
		}
		else
		{
			// A null image also reaches this branch, which empties both controller slots.
			m_ImageController.setCImage(cimage, 0);
			m_ImageController.setCImage(null, 1);

			if (m_ImageController.imageAvailable())
			{
				// Pending imported overlays are handed to the surface controller once and then
				// dropped.
				if ((m_ImportedProfaceOverlays != null) && (m_ImportedProfaceOverlays.size() > 0))
				{
					for (CImage overlay : m_ImportedProfaceOverlays)
						m_SurfaceController.addOverlay(overlay);
					m_ImportedProfaceOverlays = null;
				}

				if (m_SurfaceController.getSurfaceModels() == null)
					m_SurfaceController.loadSurfaceModels(null);

				// When surface models exist but no scan is current, the owner image of the first
				// model becomes the current scan.
				if ((m_SurfaceController.hasSurfaceModels()) && (m_SurfaceController.getCurrentScan() == null))
				{
					SurfaceModel first_model = m_SurfaceController.getSurfaceModels().get(0);
					CImage owner_cimage = first_model.getOwnerCImage();
					m_SurfaceController.setCImage(owner_cimage);
				}

				byte[] ravolume = null;

				try
				{
					// image already has edit results??
					ImageAttrib attr = cimage.getAttrib(CImage.AT_CLEAN_VOLUME);
					// Edited volume data is loaded only when attribute 1900 is present; a failed
					// load is logged and the volume is shown unedited.
					if (attr != null)
					{
						RxLogWriter.LOG.debug("Img3DModule:setCImage:trying to load edited volume data");
						ravolume = m_ImageController.getImageAttribBinaryFile(1900);
					}
					else
					{
						RxLogWriter.LOG.debug("Img3DModule:setCImage:image has no edited volume data");
					}
				}
				catch (Exception e)
				{
					RxLogWriter.LOG.catching(e);
				}

				if ((ravolume != null) && (m_RendererPanel != null) && (m_RendererPanel.m_RayTracingPanel != null))
					m_RendererPanel.m_RayTracingPanel.setCleanedVolumeBytes(ravolume);
			}
		}

		// reset view orientations for both explorer and panoramic
		m_ImageController.resetExplorerOrientations();
		m_ImageController.resetPanoramicOrientations();

		// enable imaging buttons
		if ((cimage == null) || (cimage.getImageType() == 5))
		{
			enableImagingButtons(cimage != null, false);
		}

		int tabindex = 0;

		// activate image
		if (cimage != null)
		{
			if (m_ImageController.imageAvailable())
				m_ImageController.openImage();
			else if (m_SurfaceController.imageAvailable())
			{
				if (m_ProgressMonitor != null)
					m_ProgressMonitor.close();

				m_ImageController.fireOpenSurfaceImageEvent();
			}

			if (cimage.getImageType() == 5)
			{
				double pixelsize = cimage.getPixelSize_mm();

				// Dimensions come from attributes 140 to 142, falling back to the raw image width,
				// height and frame count when an attribute is 0 or less.
				int x = cimage.getIntAttrib(CImage.AT_VOLUME_WIDTH);	if (x <= 0) x = cimage.getRawImage().getWidth();
				int y = cimage.getIntAttrib(CImage.AT_VOLUME_HEIGHT);	if (y <= 0) y = cimage.getRawImage().getHeight();
				int z = cimage.getIntAttrib(CImage.AT_VOLUME_FRAMES);	if (z <= 0) z = cimage.getRawImage().getNumFrames();

				double voltage = cimage.getDoubleParam(100);
				double current = cimage.getDoubleParam(101);
				double exptime = cimage.getDoubleParam(102);
				double dap = cimage.getDoubleParam(107);

				String m_VoltageField = null;
				String m_CurrentField = null;
				String m_ExpTimeField = null;
				String m_DapField = null;

				// The numeric exposure values are formatted only when voltage, current and time
				// are all positive; otherwise string attributes 11 to 14 are used.
				if ((exptime > 0) && (current > 0) && (voltage > 0))
				{
					m_VoltageField = String.format(Locale.US, "%.0f", voltage);
					m_CurrentField = String.format(Locale.US, "%.1f", current);
					m_ExpTimeField = String.format(Locale.US, "%.3f", exptime);

					if (dap > 0)
						m_DapField = String.format(Locale.US, "%.0f", dap);
				}
				else
				{
					m_VoltageField = cimage.getStringAttrib(CImage.AT_VOLTAGE, "");
					m_CurrentField = cimage.getStringAttrib(CImage.AT_CURRENT, "");
					m_ExpTimeField = cimage.getStringAttrib(CImage.AT_EXP_TIME, "");
					m_DapField = cimage.getStringAttrib(CImage.AT_DAP, "");
				}

				// Pixel size is in mm, so dividing by 10 gives cm; e.g. x = y = 500, z = 400 at
				// 0.2 mm gives "Ø10.0 × 8.0 cm (500 × 500 × 400)".
				double circ = Math.max(x, y) * pixelsize / 10;
				double height = z * pixelsize / 10;

				String size = "\u00d8" + String.format(Locale.US, "%.01f", circ) + " \u00d7 " + String.format(Locale.US, "%.01f", height) + " cm (" + x + " \u00d7 " + y + " \u00d7 " + z + ")";

				m_GlobalStatusText = cimage.getImageDateTime() +
						" - " + size +
						" - " + String.format(Locale.US, "%.03f", pixelsize) + " mm" +
						" - " + m_VoltageField + " kV " + m_CurrentField + " mA " + m_ExpTimeField + " s" +
						" - " + cimage.getStringAttrib(CImage.AT_IMAGE_COMMENTS, "");
			}
			else
				m_GlobalStatusText = cimage.getImageDateTime() + " - " + cimage.getStringAttrib(CImage.AT_IMAGE_COMMENTS, "");

			m_GlobalStatusLabel.setText(m_GlobalStatusText);
			setCurrentUI(m_VoxelCubeUI);			

			// change to a corresponding tab
			if (cimage.getImageType() == 5)
				tabindex = 1;
			else if ((m_featureQueryHelper.isSurfaceScanEnabled() == false) && (m_featureQueryHelper.isJawTrackingEnabled() == false))
				tabindex = 0;	// 3D
			else if ((m_featureQueryHelper.isJawTrackingEnabled()) && (m_UseJawTrackingTab || (cimage.getImageInfo().getImageSubType() == 112)))
			{
				enableJawTrackingButtons(true);
				tabindex = m_JawTrackingIndex;
			}
			else if (m_featureQueryHelper.isSurfaceScanEnabled())
			{
				enableProFaceButtons(true);
				tabindex = m_SurfaceScanIndex;
			}
			else
				tabindex = 0;	// 3D

		}

		else
		{
			if (m_GlobalStatusLabel != null)
				m_GlobalStatusLabel.setText(" ");

			m_GlobalStatusText = null;
			GlobalStatusText.clearStatus();

			tabindex = 0;
		}

		// activate correct module tab if map exists
		try
		{
			// close progress monitor if exists
			if (m_ProgressMonitor != null)
				m_ProgressMonitor.close();

			// select sub module
			if (!selectSubModule(tabindex))
			{
				getCurrentUI().setSizes();

				if (m_RendererPanel != null)
				{
					ModuleChangeEvent changeEvent = new ModuleChangeEvent(this, 3, "E", null);
					m_RendererPanel.moduleChangePerformed(changeEvent);
				}
			}
		}
		catch (Exception ex)
		{
			RxLogWriter.LOG.error(ex);
		}

		if (cimage != null)
			RxLogWriter.LOG.debug("Img3DModule:setCImage: imageID: " + cimage.getImageID());

		cimage = null;

		// update status bar (image info), reset crop to default, reset rotation to default
		if (addToList && (m_RendererPanel != null))
			m_RendererPanel.updateSwitches();

		if (m_RendererPanel != null)
		{
			// m_InSetCImage is cleared only in this later event task, so renderer calls stay
			// suppressed for all events queued during this method; Java3D is queued once more so
			// it runs after the ray-tracing update.
			SwingUtilities.invokeLater(new Runnable()
				{
				@Override
				public void run()
				{
					m_RendererPanel.m_InSetCImage = false;
					m_RendererPanel.updateRaytracing();
					SwingUtilities.invokeLater(new Runnable()
					{
						@Override
						public void run()
						{
							m_RendererPanel.updateJava3D();
							m_ActionController.setGenerationState("E", true);
						}
					});
				}
				});
		}

		// Nanoseconds divided by 1e9 give seconds, e.g. 2,500,000,000 ns is logged as 2.5 s.
		RxLogWriter.LOG.debug("Img3DModule:setCImage:took:" + (float)((System.nanoTime() - setcimage_start_time) / 1000000000.0) + " s");
	}


	/**
	 * Adds the image to the 3D combo box in top right corner
	 * @param ii
	 * @param comment
	 */
	private void addImageToCombo(ImageInfo ii, String comment)
	{
		// Without a given comment, attribute type 2 is fetched from the server; any failure is
		// logged and the entry is shown without a comment.
		if (comment == null)
		{
			try
			{
				ImageAttrib attrib = new ImageAttrib();
				attrib.setImageID(ii.getImageID());
				attrib.setAttribType(2);

				LinkedList<ImageAttrib> attribs = m_ImagingProxy.selectImageAttrib(attrib);
				if (attribs != null && !attribs.isEmpty())
				{
					comment = attribs.getFirst().getStringValue();
				}
			}
			catch (Throwable e)
			{
				RxLogWriter.LOG.error("Failed to get 3D image attribute (comment)", e);
			}
		}

		String text = RxTimeTools.formatDate(ii.getImageDate()) + " " + RxTimeTools.formatTimeWithSecs(ii.getImageTime());
		if (comment != null)
			text += " - " + comment;

		// if the value is already in the list, add a special token to be certain that the name is unique
		int j = m_ComboImageList.getItemCount();
		for (int i = 0; i < j; i++)
		{
			String s = m_ComboImageList.getItemAt(i);
			if (s.equals(text))
				text = text + "(2)";
		}

		m_ComboImageList.addItem(text);
	}


	public SurfaceController getSurfaceController() {
		return m_SurfaceController;
	}


	/**
	 * Sets the images to the panel
	 * @param ctimages
	 * @param setFirst
	 * @param forcedReset
	 */

	public void setImageList(LinkedList<ImageInfo> ctimages, boolean setFirst, boolean forcedReset)
	{
		setImageList(ctimages, null, setFirst, forcedReset);
	}


	/**
	 * m_CTImages is assigned even when there is no combo box.
	 */
	public void setImageList(LinkedList<ImageInfo> ctimages, ArrayList<CDecodedImage> images, boolean setFirst, boolean forcedReset)
	{
		// Set global variable
		m_CTImages = ctimages;

		// Set the combo box
		if (m_ComboImageList == null)
			return;

		m_ComboImageList.removeAllItems();

		if (forcedReset)
		{
			// disable buttons
			enableImagingButtons(false, false);
		}

		if (m_RadiologyCtrl != null)
			m_RadiologyCtrl.set3DImageList(ctimages);


		if (ctimages != null && !ctimages.isEmpty())
		{
			// The loop runs over a copy, because ctimages is the same list as m_CTImages.
			ctimages = (LinkedList<ImageInfo>) ctimages.clone();
			for (ImageInfo ii: ctimages)
			{
				String comment = null;
				boolean showImage = true;
				// images of these sub types are not listed
				if(ii.getImageSubType() == 150 || ii.getImageSubType() == 152)
				{
					showImage = false;
				}

				// The label lets the inner loop leave the whole block once the matching decoded
				// image has supplied the comment.
				mainloop:
				if (images != null)
				{
					for (CDecodedImage cdi: images)
					{
						if (cdi.getImageID() == ii.getImageID())
						{
							comment = cdi.getCImage().getStringAttrib(CImage.AT_IMAGE_COMMENTS);
							break mainloop;
						}
					}
				}

				if(showImage)
				{
					addImageToCombo(ii, comment);
				}
			}

			if(setFirst)
			{
				// select the first and display it
				m_ComboImageList.setSelectedIndex(0);
			}
		}
		// After the list is rebuilt, a forced reset clears the shown image and resets the voxel
		// cube data.
		if (forcedReset)
		{
			// TODO remove medical images if available
			setCImage(null, false);
			m_VoxelCubeUI.getController().resetData(m_VoxelCubeUI.getUIKey());
		}

		repaint();
	}


	@Override
	public boolean setSelectedWithImage(final int imageID)
	{
		/**
		 * Make sure that this module is selected
		 */
		boolean force = true;
		// The module is selected at once; the combo selection is deferred to the event dispatch
		// thread.
		m_App.selectModule(this, force);

		/**
		 * Select the image combo box entry for the image ID later on the event dispatch thread,
		 * after any pending requests.
		 */
		SwingUtilities.invokeLater(() -> {
			int nIndexFound = -1;
			int nIndex = -1;	// Correcting image combo box indices, because the combo box starts counting images from 0

			/**
			 * Search for the image
			 */
			if (m_CTImages != null && !m_CTImages.isEmpty())
				for (ImageInfo image : m_CTImages)
				{
					++nIndex;
					if (image.getImageID() == imageID)
					{
						nIndexFound = nIndex;
						break;
					}
				}

			/**
			 * If we did NOT find the requested image, then return
			 */
			if (nIndexFound == -1)
			{
				RxLogWriter.LOG.debug("(setSelectedWithImage) 3D image having the given ID NOT found!\r\n");
				return;
			}

			/**
			 * Select within the combo box. Caution must be taken as some images may have the same name/DateTime
			 * attributes therefore the selection may not exact.
			 */
			try
			{
				// An out-of-range index is caught and logged, and the image is then not opened.
				m_ComboImageList.setSelectedIndex(nIndexFound);
			}
			catch (Throwable e)
			{
				RxLogWriter.LOG.debug("(setSelectedWithImage) The given 3D Combo box index out of range!\r\n");
				return;
			}

			/**
			 * Perform image open
			 */
			onViewImage();
		});

		// Returns true whether or not the image is found later.
		return true;
	}




	/***************************************************************************************************
	**	Enables or disables the imaging buttons; when disabling, the DICOM storage button
	**	follows enableStorage instead
	***************************************************************************************************/
	protected void enableImagingButtons(boolean enable, boolean enableStorage)
	{
		RxLogWriter.LOG.debug("Img3DModule:enableImagingButtons:"+enable);
		if( m_ImagingButtons!=null )
		{
			for(int n=0; n<m_ImagingButtons.length; n++ )
			{
				m_ImagingButtons[ n ].setEnabled( enable );
			}
		}
		
		// Enabling leaves the DICOM storage button to the loop. Disabling sets it to
		// enableStorage, so m_ButtonDicomStorage must be non-null whenever enable is false.
		if( !enable )
		{
			m_ButtonDicomStorage.setEnabled( enableStorage );
		}
	}

	
	

	//**************************************************************************************************
	private void enableExplorerButtons(boolean enable)
	{
		RxLogWriter.LOG.debug("Img3DModule:enableExploreButtons:"+enable);
		if( m_ExplorerButtons!=null )
		{
			for(int n=0; n<m_ExplorerButtons.length; n++ )
			{
				m_ExplorerButtons[ n ].setEnabled( enable );
			}
		}
	}

	
	
	
	//**************************************************************************************************
	public void enableProFaceButtons(boolean enable)
	{
		RxLogWriter.LOG.debug("Img3DModule:enableProFaceButtons:"+enable);
		if( m_ProFaceButtons!=null )
		{
			for(int n=0; n<m_ProFaceButtons.length; n++ )
			{
				m_ProFaceButtons[ n ].setEnabled( enable );
			}
		}
		
		//These volume rendering and processing specific functions should not be invoked 
		//in the 3D Viewer module
		if( m_IsViewer )
		{
			m_ButtonSave3DView.setEnabled( false );
			m_ButtonReset3DView.setEnabled( true );
			m_ButtonSave2D.setEnabled( true );
		}
	}

	
	
	
	//**************************************************************************************************
	private void enableCompareButtons(boolean enable)
	{
		RxLogWriter.LOG.debug("Img3DModule:enableCompareButtons:"+enable);
		if( m_CompareButtons!=null )
		{
			for(int n=0; n<m_CompareButtons.length; n++ )
			{
				m_CompareButtons[ n ].setEnabled( enable );
			}
		}
		
		// IO scan import is always the opposite of the compare buttons.
		m_ButtonIOScanImport.setEnabled( !enable );
	}

	
	
	
	//**************************************************************************************************
	private void enableSurgeryButtons(boolean enable)
	{
		RxLogWriter.LOG.debug("Img3DModule:enableSurgeryButtons:"+enable);
		if( m_SurgeryButtons!=null )
		{
			for(int n=0; n<m_SurgeryButtons.length; n++ )
			{
				m_SurgeryButtons[ n ].setEnabled( enable );
			}
		}
	}

	
	
	
	//**************************************************************************************************
	private void enableJawTrackingButtons(boolean enable)
	{
		RxLogWriter.LOG.debug("Img3DModule:enableJawTrackingButtons:"+enable);
		// This toggles the same array as enableProFaceButtons, but without the viewer override.
		if( m_ProFaceButtons!=null )
		{
			for(int n=0; n<m_ProFaceButtons.length; n++ )
			{
				m_ProFaceButtons[ n ].setEnabled( enable );
			}
		}
	}

	
	
	
	/***************************************************************************************************
	**	Shows the stitch dialog and, if a stitch was started, waits for it with a progress monitor
	**	and then displays the saved stitched image.
	***************************************************************************************************/
	protected void onStitch(LinkedList<Integer> imagesToOpen,boolean vertical)
	{
		onStitch( imagesToOpen, vertical, null );
	}


	/**
	 * The dialog is built only when none is kept, so imagesToOpen and vertical take effect only on
	 * first creation. The retry below passes null images and relies on the kept dialog still
	 * holding the earlier ones.
	 */
	protected void onStitch(LinkedList<Integer> imagesToOpen,boolean vertical,final Runnable onStitchingFinished)
	{
		if( m_StitchDialog==null )
		{
			m_StitchDialog =   
				new StitchDialog( 
					this, 
					m_App.getMainFrame(),
					m_CTImages, 
					m_ComboImageList, 
					m_CPatient, 
					m_CUser, 
					m_WorklistEntry, 
					m_ClientWorkstation.getDeviceID(), 
					imagesToOpen,
					vertical );
		}
		
		try{ LoginDialog.centerOnComponent( this, m_StitchDialog ); }
		catch(Exception e)
			{
			RxLogWriter.LOG.catching( e );
			}

		// StitchDialog.m_StitchThread is a static field; a non-null value after the dialog closes
		// is taken to mean a stitch was requested and is waiting to be started here.
		m_StitchDialog.setVisible( true );	//This makes blocking thread wait here while the dialog is still under way

		if( StitchDialog.m_StitchThread!=null )
		{
			 // The trailing spaces widen the message, and so the popup.
			 m_ProgressMonitor = new ProgressMonitor( this,
														ResImg3D.MSG_STITCHING_IMAGE + "                        ",
														ResImg3D.MSG_FILTERING_SOURCE,
														0, 100 );

			 // With both delays at 0, the setProgress call below makes the monitor pop up at once
			 // instead of waiting for later progress updates.
			 m_ProgressMonitor.setMillisToDecideToPopup( 0 );
			 m_ProgressMonitor.setMillisToPopup( 0 );
			 m_ProgressMonitor.setProgress( 1 );

			 //Start the stitching thread of the dialog
			 StitchDialog.m_StitchThread.start();

			 //Create and start the thread that waits for stitching 
			 //to finish next - simulating a blocking modal.
			Thread stitchwait = new Thread( () ->{
				try{
					StitchDialog.m_StitchThread.join();
				}
				catch(InterruptedException ex)
					{
					RxLogWriter.LOG.error(ex);
					}

	    		//after being freed up, re-enter SWING thread and perform the 
	    		//user interface enablements "onto/by itself"
	    		SwingUtilities.invokeLater(() -> {
	    				m_ProgressMonitor.close();
	    				
	    				// A negative return code reopens the dialog on the kept instance.
	    				// onStitchingFinished is passed along, so it runs once, after the final
	    				// attempt.
	    				if( StitchDialog.m_StitchReturnCode<0 )
	    					//error occurred, retry
	        				onStitch( null, vertical, onStitchingFinished );
	    				else
	    				{
	    		    		if( m_StitchDialog.getSavedImage()!=null )
	    		    		{
	    			    		CDecodedImage cdimage = new CDecodedImage( m_StitchDialog.getSavedImage() );
								updateFileModuleCaseList( cdimage );
	
	    		    	    	setCImage( m_StitchDialog.getSavedImage(), true );    		    	    	
	    		    		}
	
	    	    	    	//break the link to StitchDialog (GC)
	    		    		m_StitchDialog = null;
	    		    	    	
	        				// This runs even when no image was saved.
	        				if( onStitchingFinished!=null ) onStitchingFinished.run();
	        				}
	    			});
		    		});
			stitchwait.start();
		}
		else
		{
			// When no stitch was started, the callback runs at once on the calling thread, before
			// the dialog reference is dropped.
			if( onStitchingFinished!=null ) onStitchingFinished.run();

			m_StitchDialog = null;
		}
					
		
	}


	
	//***************************************************************************************************
	// Interface implementation: deletes with confirmation, recursively
	//***************************************************************************************************
	@Override
	public boolean deleteImage(CImage cimage)
	{
		// The interface entry point asks for confirmation and deletes recursively. The
		// two-argument form is never recursive.
		return deleteImage( cimage, true, true );
	}


	public boolean deleteImage(CImage cimage, boolean confirmDelete)
	{
		return deleteImage( cimage, confirmDelete, false );
	}


	public boolean deleteImage(CImage cimage, boolean confirmDelete, boolean deleteRecursively)
	{
		// Permission is checked before any dialog, so an unauthorised user sees no prompt and gets
		// false.
		if( !m_PermissionService.authorizedForDelete() ) {
			return false;
		}
		
		if( confirmDelete )
		{
			int ret = JOptionPane.showConfirmDialog( 
									this, 
									ResImg.Q_INACTIVATE_IMAGE, 
									RxText.L_INACTIVATE, 
									JOptionPane.YES_NO_OPTION );
		
			// Any answer other than Yes, including closing the dialog, cancels the delete.
			if( ret != JOptionPane.YES_OPTION ) return false;
		}
		
		//a surface scan that belongs to an orthodontic case collection may not be deleted
		if( cimage.getImageType() == 8 &&
			cimage.getImageSubType() == 151 )
		{
			LinkedList<ImageInfo> orthoCaseImageInfos = null;

			// Without image info the patient ID is 0, the lookup is skipped, and the collection
			// check below finds nothing to block on.
			int patientId = ( cimage.getImageInfo() != null )? cimage.getImageInfo().getPatientID() : 0;
			
			if( patientId > 0 ) {
				ImageInfo imageInfo = new ImageInfo();
				imageInfo.setImageType( CImage.TYPE_ORTHO_CASE );
				imageInfo.setPatientID( patientId );
				try {
					orthoCaseImageInfos =  m_ImagingProxy.getImageInfos( imageInfo );
				}
				catch(Exception e) {
					RxLogWriter.LOG.catching( e );
					JOptionPane.showMessageDialog( this, 
						ResImg3D.MSG_FAILED_CHECKING_SURFACE_SCAN_OWNER_GROUP,
						RxText.L_INACTIVATE,
						JOptionPane.ERROR_MESSAGE );
					return false;
				}
			}
			
			if( orthoCaseImageInfos != null ) {
				for ( ImageInfo ii : orthoCaseImageInfos ) {
					CImage ownerImage = null;
					try {
						ownerImage =  m_ImagingProxy.getCImage( ii, false, false );
					}
					catch(Exception e) {
						RxLogWriter.LOG.catching( e );
						JOptionPane.showMessageDialog( this, 
							ResImg3D.MSG_FAILED_CHECKING_SURFACE_SCAN_OWNER_GROUP,
							RxText.L_INACTIVATE,
							JOptionPane.ERROR_MESSAGE );
						return false;
					}
					if( ownerImage != null ) {
						// Only the first group of type 4 on each owner image is searched for this
						// scan's image ID.
						CImageGroup group = ownerImage.getFirstImageGroupByType( 4 );
						if( group != null ) {
							for( ImageGroupElem elem : group.getSubElements() ) {
								if (elem.getImageID() == cimage.getImageID()) {
									JOptionPane.showMessageDialog( this, 
										ResImg3D.MSG_SURFACE_MODEL_BELONGS_TO_COLLECTION,
										RxText.L_INACTIVATE,
										JOptionPane.INFORMATION_MESSAGE );
									return false;
								}
							}
						}
					}
				}
			}
		}
		
		// Deleting is a status change to 5 on the image info, sent as an old/new pair. The copy
		// must be taken before the setters below change imageInfo.
		try
		{
			cimage.resetShapes();
			cimage.resetImageData();
			if( deleteRecursively ){
				// Surgery steps and segments are inactivated only for recursive deletes of images
				// whose attribute 1802 holds 1.
				ImageAttrib segmentTypeAttr = cimage.getAttrib( CImage.AT_SEGMENT_TYPE );
				if( segmentTypeAttr!=null && segmentTypeAttr.getIntValue()==1 ){
					SurgeryContainer.inactivateAllOperationSteps( cimage, m_App );
					SurgeryContainer.inactivateSurgerySegmentsRecursively( cimage, m_App );
				}
			}

			ImageInfo  imageInfo = cimage.getImageInfo();
			ImageInfo  oldImageInfo = new ImageInfo( imageInfo );
			imageInfo.setStatus( 5 );
			imageInfo.setUpdatedBy( m_CUser.getPersonID() );
			imageInfo.setUpdatedDate(0);
			imageInfo.setUpdatedTime(0);
			imageInfo = m_ImagingProxy.updateImageInfo(oldImageInfo,imageInfo);
			cimage.setImageInfo( imageInfo );
		}
		catch(Throwable e)
		{
			RxLogWriter.LOG.catching( e );
			String msg = ResImg.E_UPDATE_IMAGE + " " + cimage.getImageID();
			RxLogWriter.LOG.error(msg,e);
			msg += "\n";
			msg += e.getMessage();
			JOptionPane.showMessageDialog( 
						this, 
						msg, 
						RxText.L_INACTIVATE,
						JOptionPane.ERROR_MESSAGE  );
		}
		finally
		{
			//Remove from all lists, active and selected
			setCImage( null, false );
		}
	
		boolean resetCurrentImage = false;
		updateImageList( resetCurrentImage );

		//now manage all caches in this module
		if( m_CPatient!=null )
		{
			// The decoded-image cache is cleared, and listeners notified, only when a patient is
			// set.
			m_CPatient.removeCDecodedImage( cimage.getImageID() );

			if( m_ImagingServices!=null ) m_ImagingServices.notifyImageLoadListeners();
		}

		return true;
	}


	private void onDelete()
	{
		// Deleting is refused while the voxel cube is busy.
		if( m_VoxelCubeUI.isBusy() )
		{
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROMEXIS_BUSY);
			return;
		}

		CImage cimage = m_ImageController.getCImage();
		boolean surface_tab = false;

		// On the surface card "S", the current surface scan is deleted instead of the controller's
		// image.
		if( m_MainCardLayout.getCurrentCard().equals("S") )
		{
			surface_tab = true;
		}

		if( surface_tab )
		{
			cimage = m_SurfaceController.getCurrentScan();
		}

		deleteImage(cimage);
	}


	//***************************************************************************************************
	public void showProperties(CImage cimage)
	{
		showProperties( cimage, false );
	}


	public void showProperties(CImage cimage, boolean modal)
	{

		// Volumes are checked first. Each dialog kind is single-instance: a request while one is
		// showing is ignored.
		if( cimage != null && cimage.is3dVolume() )
		{
			// if properties dialog already exists in show mode, just return
			if( m_PropertiesDlg != null && m_PropertiesDlg.isShowing() )
			{
				return;
			}

			m_PropertiesDlg = new Img3DPropertiesDlg( m_App.getMainFrame(), m_App.getMainFrame(), m_ImagingProxy, cimage );
			// The volume dialog is modal only on request, while the surface scan dialog is always
			// modal.
			if (modal) {
				m_PropertiesDlg.setModal(true);
			}
			m_PropertiesDlg.setVisible( true );
			int ret = m_PropertiesDlg.getReturnValue();
			// A return value of 0 pushes the edited image back through the image controller.
			if( ret == 0 )
			{
				m_ImageController.updateImage(this, cimage);
			}
		}
		else
		if( cimage != null && cimage.getImageType() == 8)
		{
			// if properties dialog already exists in show mode, just return
			if( m_SurfaceScanPropertiesDlg != null && m_SurfaceScanPropertiesDlg.isShowing() )
			{
				return;
			}
			
			m_SurfaceScanPropertiesDlg = new SurfaceScanPropertiesDlg( m_App.getMainFrame(), m_App.getMainFrame(), m_ImagingProxy, cimage );
			m_SurfaceScanPropertiesDlg.setModal(true);
		
			m_SurfaceScanPropertiesDlg.setVisible( true );
			int ret = m_SurfaceScanPropertiesDlg.getReturnValue();

			if( ret == 0 )
			{
				m_ImageController.updateImage(this, cimage);
			}
	
		}

		//
		// force redraw of the volume table after a modal dialog
		//
		if (modal && m_VolumePreview != null) {
			m_VolumePreview.m_VolumeTable.repaint();
		}
	}

	
	private void onShowProperties()
	{
		CImage cimage = m_ImageController.getCImage();
		if( m_SurfaceScanUI != null && m_SurfaceController.getCurrentScan()!=null && 
				m_MainCardLayout.getCurrentCard().equals("S") )
		{
			// On the surface card a shape must be selected, because the properties shown are those
			// of the selected scan.
			if( m_SurfaceScanUI != null && !m_SurfaceScanUI.isShapeSelected() )
			{
				JOptionPane.showMessageDialog(m_App.getMainFrame(),
											  ResImg3D.MSG_SELECT_IMAGE,
											  ResImg3D.MSG_WARNING,
											  JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			
			int imageID = m_SurfaceScanUI.getCImageIDForSelected();
		
			// The current scan is reused when it is the one selected. Otherwise only its metadata
			// is fetched, without pixels or thumbnail.
			if(m_SurfaceController.getCurrentScan().getImageID() == imageID)
				cimage = m_SurfaceController.getCurrentScan();
			else
			{
				ImageInfo ii = new ImageInfo();
				ii.setImageID(imageID);
				try {
					boolean getPixels = false;
					boolean getThumbnail = false;
					cimage = m_ImagingProxy.getCImage(ii, getPixels, getThumbnail);
				} catch (Exception e) {
					RxLogWriter.LOG.error("Img3DModule:onShowProperties() - Failed to get CImage for surface scan", e);
				}
			}
			
		}

		// With nothing to show, no dialog opens.
		if( cimage == null ) return;
		
		showProperties(cimage);
	}

	
	
	private void onLaunchApp(final Component source)
	{
		// With no extra launch buttons, the default target is launched directly without a chooser.
		if( m_LaunchButtons.isEmpty() )
			onLaunchApp( (String)null );
		else
		{
		class LaunchDialog extends RxDialog
			{
			public LaunchDialog()
				{
				super( m_App.getMainFrame(), ResImg.L_LAUNCH_APP, true, false, true );
					
				JPanel base = PanelFactory.createEmptyPanel( 0 );
				 base.setOpaque( false );
				JPanel left = PanelFactory.createEmptyPanel( 1 );
				JPanel right = PanelFactory.createEmptyPanel( 1 );
				base.add( left );
				base.add( right );
				left.setOpaque( false );
				 right.setOpaque( false );
 
				AbstractAction action = new AbstractAction()
					{
					public void actionPerformed(ActionEvent e)
						{
						// The chooser is disposed before the launch starts.
						LaunchDialog.this.dispose();
						Img3DModule.this.onLaunchApp( (String)null );
						}//actionPerformed()
					};
				
				String launchToolTip = ResImg.TIP_LAUNCH_APP;
				// The default target's name replaces the generic tooltip text as the label, when
				// it has one.
				LaunchTarget target = DbTools.getDefaultLaunchTarget( m_BaseProxy, 0, null, 8 );
				if( target!=null && target.getName()!=null )
					launchToolTip = target.getName();
				
				final AbstractButton realButtonLaunchApp = XRayModule.createButton(   
						action,
						ResImg.loadIcon( "icon_launch_app.png" ), 
						ResImg.loadIcon( "icon_launch_app_s.png" ),
						null, 
						ResImg.TIP_LAUNCH_APP, false, false,
						ResImg.L_TB_3DH_LAUNCH, "ResImg.L_TB_3DH_LAUNCH" );
				
				realButtonLaunchApp.setEnabled( true );
				
				left.add( realButtonLaunchApp );
				JLabel l = new JLabel( launchToolTip );
				 l.setVerticalTextPosition( SwingConstants.CENTER );
				Dimension d = l.getPreferredSize();
				 // Labels get a fixed height of 32 so each row on the right pairs with its button
				 // on the left.
				 d.height = 32;
				 LayoutTools.setComponentSize( l, d.width, d.height );
				  right.add( l );
				  
				  //make the label clickable / pressable
				l.addMouseListener( new MouseAdapter()
					{
					public void mouseClicked(MouseEvent me)
						{
					    LaunchDialog.this.dispose();
					    realButtonLaunchApp.doClick();
						}
					});
	
				for(final AbstractButton launch : m_LaunchButtons)
					{
					// A Swing component has only one parent, so adding the launch buttons here
					// moves them into this dialog.
					left.add( launch );
					JLabel l1 = new JLabel( launch.getName() );
					Dimension d1 = l1.getPreferredSize();
					 d1.height = 32;
					 LayoutTools.setComponentSize( l1, d1.width, d1.height );
					  right.add( l1 );
					  
					 //make the label clickable / pressable
					l1.addMouseListener( new MouseAdapter()
						{
						public void mouseClicked(MouseEvent me)
							{
						    LaunchDialog.this.dispose();
						    launch.doClick();
							}
						});
					}//for()
				 
				add( base );
				pack();
				}//LaunchDialog()

			/**
			 * The chooser acts only through its buttons and labels, so OK does nothing.
			 */
			protected void onOK()
				{
				//do the OK action -  in this case, nothing
				}

			//---------------------------------------------------------------------------------------
			protected int getHelpCode()
				{
				return 0;
				}

			}//class LaunchDialog
		
		LaunchDialog ld = new LaunchDialog();
		 // getLocationOnScreen throws if source is not showing, so source must be on screen.
		 Point p = source.getLocationOnScreen();
		  ld.setLocation( p );
		ld.setVisible( true );
		}
	
	}


  /**
   * After the export permission check, all work runs on a separate thread. The caller returns
   * before export or launch finishes.
   */
  private void onLaunchApp(final String target_name) {
    if (!m_PermissionService.authorizedForExport()) {
      return;
    }
    Thread  launcherThread = new Thread (new Runnable (){
      @Override
      public void run() {
        boolean isOrthoLaunch = false;

    	boolean orthoStudionLauchXML = false;
        // The target is cleared on every launch so a target from an earlier launch is never
        // reused.
        m_LaunchTarget=null;
        if (target_name!=null) {
          String targetName = target_name;
          // The case-insensitive contains also matches the surface variant, so isOrthoLaunch stays
          // true after the rename below.
          if (targetName.toUpperCase().contains("PRESET_ORTHOSTUDIO")) {
            isOrthoLaunch = true;
          }

          boolean isSurfaceScanTab = getCurrentUI()==m_SurfaceScanUI;
          // Only the exact name PRESET_ORTHOSTUDIO is rewritten on the surface scan tab. The %O
          // check below then sees the new name, so the XML launch never runs from that tab.
          if (targetName.equalsIgnoreCase("PRESET_ORTHOSTUDIO") && isSurfaceScanTab) {
            targetName="PRESET_ORTHOSTUDIO_SURFACE";
            orthoStudionLauchXML = false;
          }

          LinkedList<LaunchTarget> targets = DbTools.getLaunchTargets(m_App.getBaseProxy(), 0);
          for (LaunchTarget t : targets) {
            // Names are matched case-sensitively, and the first matching target wins.
            if (targetName.equals(t.getName())) {
            	m_LaunchTarget = t;
            	break;
            }
          }

          if (m_LaunchTarget != null &&
                  targetName.equalsIgnoreCase("PRESET_ORTHOSTUDIO")
                  && m_LaunchTarget.getCommandLine()!=null
                  && m_LaunchTarget.getCommandLine().contains("%O")) {
            orthoStudionLauchXML = true;
          }
        }
        else { //Default launch, find Launch Target with specific moduleID
          LaunchTarget defaultTarget = DbTools.getDefaultLaunchTarget(m_BaseProxy, 0, null, 8);
          // A default target is used only when its low byte is 5 to 8. Any other default leaves
          // m_LaunchTarget null, and the not-configured warning follows.
          if (defaultTarget!=null
                  && ((defaultTarget.getModuleID()&0xFF)==5
                  || (defaultTarget.getModuleID()&0xFF)==6
                  || (defaultTarget.getModuleID()&0xFF)==7
                  || (defaultTarget.getModuleID()&0xFF)==8)) {
            m_LaunchTarget=defaultTarget;
          }
        }



	    if (m_LaunchTarget == null) {
	      JOptionPane.showMessageDialog(Img3DModule.this, ResImg3D.MSG_LAUNCH_APPLICATION_NOT_CONFIGURED, ResImg.L_LAUNCH_APP, JOptionPane.WARNING_MESSAGE);
	      return;
	    }

	    boolean stlexport = false;
	    // Low byte 7 means an STL export. The image then comes from the surface scan tab instead
	    // of the image controller.
	    if ((m_LaunchTarget.getModuleID()&0xFF)==7){
	      stlexport = true;
	    }

	    int imageID;
	    if (!stlexport) {
	      CImage cimage = m_ImageController.getCImage();
	      if (cimage == null) {
	        return;
	      }

	      imageID = cimage.getImageID();
	    } else {

	      if (!(getCurrentUI() == m_SurfaceScanUI) || m_SurfaceScanUI==null) {
	        RxLogWriter.LOG.debug("Img3DModule:onLaunchApp:no image to launch with");
	        return;
	      }

	      // An ID of 0 means nothing is selected, so the first surface scan in the list is used.
	      if (m_SurfaceScanUI.getCImageIDForSelected() == 0){
	        ArrayList<Integer> list = m_SurfaceScanUI.getSurfaceScansImageIDs(true);
	        if (list == null || list.isEmpty()) {
	          RxLogWriter.LOG.debug("Img3DModule:onLaunchApp:no image to launch with");
	          return;
	        }

	        imageID = list.get(0).intValue();
	      } else {
	        imageID = m_SurfaceScanUI.getCImageIDForSelected();
	      }
	    }

	    // Binning is clamped to 1..3, so a stored 5 becomes 3 and a stored 0 or a negative value
	    // becomes 1.
	    int binning = CLocalSettings.getIntVal(10,1,true);
	    if (binning < 1) binning=1;
	    else if (binning > 3) binning=3;


	    //Import launch options
	    setCursor(WAIT_CURSOR);
	    boolean multiframe = true;

	    // Low byte 6 exports single frames into a per-image subdirectory.
	    if ((m_LaunchTarget.getModuleID()&0xFF)==6) multiframe = false;


	    boolean includeproface = false;
	    // Bits above the low byte are option flags. Bit 8 or bit 9 adds the pro face, and bit 9
	    // also turns profaceformat off. For example, 0x207 gives an STL export with the pro face
	    // in the non-default format.
	    if (((m_LaunchTarget.getModuleID()&(1<<8))>>8)!=0 || (((m_LaunchTarget.getModuleID()&(1<<9))>>8)!=0)) includeproface = true;

	    boolean profaceformat = true;
	    if (((m_LaunchTarget.getModuleID()&(1<<9))>>8)!=0) {
	      profaceformat = false;
	    }

	    boolean include_fitted = false;
	    if (((m_LaunchTarget.getModuleID()&(1<<10))>>8)!=0) include_fitted = true;

	    boolean skip_volume = false;
	    // Low byte 8 forces fitted output and skips the volume, whatever bit 10 says.
	    if ((m_LaunchTarget.getModuleID()&0xFF)==8) {
	      include_fitted = true;
	      skip_volume = true;
	    }

	    //Export image
	    String path;
	    String fileName;

	    // For image 1234, single-frame output goes to tempdir/1234/ with the prefix "1234_".
	    // Multiframe output is tempdir + "1234.dcm", or "1234" without an extension for STL.
	    if (!multiframe) {
	      File newdir = new File(FileTools.getTempDir() + Integer.toString(imageID));
	      if (!newdir.exists()) {
	        newdir.mkdir();
	      }
	      path = FileTools.getTempDir()+ Integer.toString(imageID) + FileTools.getFileSeparator();
	      fileName = Integer.toString(imageID)+"_";
	    } else {
	      path = FileTools.getTempDir();
	      if (stlexport) {
	        fileName = Integer.toString(imageID);
	      } else {
	        fileName = Integer.toString(imageID)+".dcm";
	      }
	    }

          LinkedList<String> altFiles = null;
          try {
            RxLogWriter.LOG.debug("Img3DModule:onLaunchApp:exporting data");
            // The XML launch replaces fileName with the name returned by the OrthoStudio export.
            if (orthoStudionLauchXML){
              m_ActionController.onExport(true);
              fileName = TransferTools.exportOrthoStudioLauchValues(m_CPatient, m_ImageController.getCImage(), path, m_ImagingProxy);
            } else {
              altFiles = onExportImage(false, true, path, fileName, multiframe, includeproface, profaceformat, include_fitted, skip_volume, binning);
            }

            // This polls every 100 ms until the export thread ends, so the files exist before the
            // command line is built and the process starts.
            if (export_progressthread != null && export_progressthread.isAlive()) {
              RxLogWriter.LOG.debug("Img3DModule:onLaunchApp:waiting for export to finish");
              do {
                Thread.sleep(100);
              }
              while (export_progressthread.isAlive());
            }
            RxLogWriter.LOG.debug("Img3DModule:onLaunchApp:export finished");
            System.runFinalization();
          }
          catch (Throwable e) {
            RxLogWriter.LOG.catching(e);
            setCursor(DEFAULT_CURSOR);
            String msg = ResImg3D.MSG_LAUNCH_APPLICATION_FAILED_TO_GET_IMAGE;
            RxLogWriter.LOG.error(msg, e);
            msg += "\n";
            msg += e.getMessage();
            JOptionPane.showMessageDialog(Img3DModule.this, msg, ResImg.L_EXPORT, JOptionPane.ERROR_MESSAGE);
            return;
          }

    	  // If the export returned no file list, the list stored in alternativeImagePathList is
    	  // used instead.
    	  if (altFiles==null||altFiles.size()<1) {
    		  RxLogWriter.LOG.debug("Using altimgpathlist");
    		  altFiles = alternativeImagePathList;
    	  }
          // OrthoStudio launches with one file get an empty second entry. When altFiles is
          // alternativeImagePathList, this also grows that field.
          if (altFiles!=null && altFiles.size()==1 && isOrthoLaunch) {
            altFiles.add("");
          }
          // Single-frame launches pass the directory rather than a file.
          if (!multiframe && !orthoStudionLauchXML){
            fileName = FileTools.getTempDir()+ Integer.toString(imageID) + FileTools.getFileSeparator();
          } else {
            fileName = path + fileName;
          }

          setCursor(DEFAULT_CURSOR);

          //Launch application
          LinkedList<String> cmdList=new LinkedList<String>();
          // The executable comes from the target path, and the arguments come from the target's
          // command-line template. The started process is not waited on.
          String launchCommand = m_LaunchTarget.getPath();

          cmdList.addAll(CommandLine.formatLaunchCommand(launchCommand));

	    try {
	      cmdList.addAll(CommandLine.formatCommandLineAsList(m_LaunchTarget.getCommandLine(), m_CPatient,fileName,altFiles));
	      ProcessBuilder pb = new ProcessBuilder(cmdList);
	      RxLogWriter.LOG.info("Launching: " + cmdList.toString());
	      pb.start();
	    } catch (Throwable e) {
	      String msg = ResImg3D.MSG_LAUNCH_APPLICATION_FAILED + " " + m_LaunchTarget.getName() + "\n" + launchCommand + "\nCommand Line: " + cmdList.toString() + "\n";
	      RxLogWriter.LOG.error(msg, e);
	      msg += e.getMessage();
	      JOptionPane.showMessageDialog(Img3DModule.this, msg, ResImg.L_LAUNCH_APP, JOptionPane.WARNING_MESSAGE);
	    }
      }

    });
    launcherThread.start();
  }



  // DICOM Export
  private void onDicomStorage() {

    CDicomAe stoargeAE = m_ImagingServices.getStorageAE(this);

    Boolean isViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);
    // A missing storage AE is accepted only in viewer mode.
    if (stoargeAE == null && !isViewer) {
      return;
    }

    String clientAeTitle = CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());

    CImage cimage = m_ImageController.getCImage();
    // With no volume image, a DICOM-capable saved STL is used first, then the current surface
    // scan.
    if (cimage==null){
      if (m_saveSTL!=null && PMEncapsulatedSTLIOD.isDICOMSupportedSurfaceObj(m_saveSTL)){
        cimage = m_saveSTL;
      } else if (m_SurfaceController != null && m_SurfaceController.getCurrentScan() != null) {
        cimage = m_SurfaceController.getCurrentScan();
      }
    }

    CDecodedImage cdimage = new CDecodedImage(cimage);
    // The window center is the voxel cube level minus 1000, so level 1400 gives center 400. Both
    // values are also written back onto the source CImage.
    cdimage.m_WindowCenter = m_ImageController.getVoxelCubeLevel() + Integer.parseInt("-1000");
    cdimage.m_WindowWidth = m_ImageController.getVoxelCubeWindow();

    cimage.replaceAttribute(CImage.AT_DICOM_LEVEL, cdimage.m_WindowCenter);
    cimage.replaceAttribute(CImage.AT_DICOM_WINDOW, cdimage.m_WindowWidth);

    LinkedList<CDecodedImage> cdimages = new LinkedList<CDecodedImage>();
    cdimages.add(cdimage);

    // No study is passed, so the dialog gets null.
    CStudy cstudy = null;
      CSurfaceOverlay surfaceOverlay = null;
      byte[] stlData = null;
      LinkedList<CSurfaceOverlay> overlays = cimage.getCSurfaceOverlays();
      LinkedList<CSurfaceOverlay> visibleOverlays = new LinkedList<CSurfaceOverlay>();
      if(overlays != null && !overlays.isEmpty()){
        for (CSurfaceOverlay so : overlays){
          if(so.isVisible()){
            visibleOverlays.add(so);
          }
        }
      }

      // If surface overlays are visible, they are added as own DICOM images
      if (!visibleOverlays.isEmpty()) {
        for (CSurfaceOverlay so : visibleOverlays) {
          try {
            CDecodedImage cdImplant = cdimage.cloneImage();
            cdImplant.getCImage().getCSurfaceOverlays().clear();
            cdImplant.getCImage().addSurfaceOverlay(so);
            cdImplant.getCImage().getImageInfo().setImageType(CImage.TYPE_SURFACE_SCAN);
            cdImplant.getCImage().getImageInfo().setImageSubType(CImage.IST_SURFACE_SCAN_GENERIC);

            cdimages.add(cdImplant);

          } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e, "Failed to set STL overlay", JOptionPane.ERROR_MESSAGE);
          }
        }
      }

      DicomStorage3DDlg dicomStorageDlg = new DicomStorage3DDlg(m_App, this.m_VoxelCubeUI, m_BaseProxy, m_ImagingProxy, m_CPatient, m_CUser, stoargeAE, clientAeTitle, cdimages, cstudy);
    dicomStorageDlg.setVisible(true);

  }


  public IImagingServices getImagingServices() {
    return m_ImagingServices;
  }


  protected void onPrint(ActionEvent event) {
    if (!m_PermissionService.authorizedForPrinting()){
      return;
    }

    boolean printing = true;
    boolean dicom = false;
    // The dicom flag is the only difference from onDicomPrint.
    getCurrentUI().onSave2D(m_ImagingServices, printing, dicom);

  }


  protected void onDicomPrint() {
    if (!m_PermissionService.authorizedForPrinting()){
      return;
    }

    boolean printing = true;
    boolean dicom = true;
    getCurrentUI().onSave2D(m_ImagingServices, printing, dicom);
  }


  /**
   * Missing DDX services are reported before the permission check.
   */
  private void onDDXExport() {
    if (m_DDXServices == null){
      RxLogWriter.LOG.info("Img3DModule:onDDXExport() - DDX services are not initialized. Config problem?");
      JOptionPane.showMessageDialog(Img3DModule.this,  ResImg.L_TB_H_DDX_KEYS ,
              ResImg.L_TB_H_DDX_EXPORT, JOptionPane.ERROR_MESSAGE);
      return;
    }

    if (!m_PermissionService.authorizedForExport()){
      return;
    }

    // If user has set the DDX public and private key values, initialize DDX services before opening UI.
    String appKey = null;
    String appPrvKey = null;
    CUser currentUser = m_App.getCurrentUser();
    // Without a current user, the key check is skipped and export goes ahead.
    if (currentUser != null) {
      appKey = currentUser.getCPerson().getDDXPublicKey();
      appPrvKey = currentUser.getCPerson().getDDXPrivateKey();
      boolean bSetKeys = false;
      if(appPrvKey != null && appKey != null){
        // User keys replace the service keys only when both are longer than 20 characters.
        // Otherwise any keys already set on the service still count.
        if(appPrvKey.length() > 20 && appKey.length() > 20){
          bSetKeys = true;
        }
      }

      if(bSetKeys){
        m_DDXServices.setUserKeys(appKey, appPrvKey);
      }

      if(!m_DDXServices.bAreKeysSet()){
        JOptionPane.showMessageDialog(Img3DModule.this,ResImg.L_TB_H_DDX_KEYS,
                ResImg.L_TB_H_DDX_EXPORT, JOptionPane.ERROR_MESSAGE);
        return;
      }
    }


    boolean bSendingFiles = false;
    if(m_DDXViewController != null){
      bSendingFiles = m_DDXViewController.isSending();
    }
    LinkedList<String> alternativePath = null;
    // No new export starts while a previous DDX send is running. The path stays null, and no view
    // is opened.
    if(!bSendingFiles) {
      alternativePath = onExportImage(true, true);
    }

    if (alternativePath != null && alternativePath.size() >= 1) {
      DDXViewFactory viewFactory = new DDXViewFactory(m_DDXServices, m_App);
      if(m_DDXViewController != null){
        // The previous stage is closed on the JavaFX thread before the new view is shown.
        Platform.runLater(()->viewFactory.closeStage(m_DDXViewController.getStage()));
      }
      m_DDXViewController = viewFactory.showDDXExportView();

    }
  }


    public void createDDXInfo(ImageInfo imgInfo, LinkedList<ImageAttrib>[] imageAttribs){
      String[] fileNames = new String[1];
      ImageInfo[] imageInfos = new ImageInfo[1];
      imageInfos[0] = imgInfo;

      // A list starting with "DDXExport_Dummy" carries the real export file name in its second
      // entry.
      if (alternativeImagePathList != null && alternativeImagePathList.size() > 1 && alternativeImagePathList.get(0).equals("DDXExport_Dummy")) {
        m_DDXServices.setExportFileName(alternativeImagePathList.get(1));
      }

      try{
        String path = m_DDXServices.getExportFileName();
        ImageInfo iInfo = new ImageInfo(imgInfo);
        if(path != null){
          java.io.File file = new java.io.File(path);
          // File.length gives 0 for a missing file, so the reported size is then 0. Sizes above
          // Integer.MAX_VALUE overflow the int cast.
          iInfo.setImageSize((int)file.length());
          fileNames[0] = path;
          imageInfos[0] = iInfo;
        }
        m_DDXViewController.setFileNames(imageInfos, fileNames);
      }catch(Exception ex){
        // Errors here are only logged, so the view may keep its previous file names.
        RxLogWriter.LOG.debug(ex);
      }
    }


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

	
	
	
	/**
	 * Fetches the debug data set of the current image from the reconstruction PC in a separate thread
	 * and lets the user choose the target file.
	 */
	@Override
	public void fetchDataSet()
	{
		String host=m_SettingsDelegator.getStringVal(1, true);
		int port=m_SettingsDelegator.getIntVal(1);
		
		// An empty host or a negative port stops here; port 0 is let through.
		if(host==null || host.length()==0 || port < 0)
		{
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_RECO_NOT_CONFIGURED, null, JOptionPane.WARNING_MESSAGE);
			return;
		}
		if(m_VoxelCubeUI.isBusy())
		{
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROMEXIS_BUSY);
			return;
		}
		
		// The API object is created on first use and reused afterwards, while host and port are
		// still passed to each call.
		if(m_NORREVIA==null)
			m_NORREVIA=new NorreVia(null, host, port);
		m_VoxelCubeUI.m_ReReconstruct=true;
		final String datasetID=getDataSetID(m_ImageController.getCImage(), m_NORREVIA, host, port, false, true);
		
		//Without a dataset ID there is nothing to fetch.
		if(datasetID==null || datasetID.length()<1)
		{
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_FETCH_DATASET_ERROR, ResImg3D.L_FETCH_DATASET_ERROR, JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		Thread fetcher=new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				JOptionPane pleaseWait=new JOptionPane(ResImg.L_PLEASE_WAIT+"...", JOptionPane.INFORMATION_MESSAGE);
				
				JDialog d=pleaseWait.createDialog(m_App.getMainFrame(), ResImg3D.L_FETCHING_DATASET);
				// The dialog is non-modal so this thread can go on to the blocking fetch; it is
				// hidden once the fetch returns.
				d.setModal(false);
				d.setVisible(true);
				
				long starttime=System.nanoTime();
				RxLogWriter.LOG.debug("Img3DModule:fetchDataSet:calling NORREVIA:getDebugDataset("+host+", "+port+ ", "+datasetID+")");
				byte[] data=m_NORREVIA.getDebugDataset(host, port, datasetID);
				RxLogWriter.LOG.debug("Img3DModule:fetchDataSet:NORREVIA:getDebugDataset() took:"+(float)((System.nanoTime()-starttime)/1e9)+" s");
				
				d.setVisible(false);
				
				if(data!=null)
				{
					// The system look and feel is only active while the chooser is open; it is
					// restored before any later return.
					UITools.setSystemLookAndFeel(); // use OS File Chooser
					JFileChooser chooser = null;
					
					chooser = new JFileChooser();
					chooser.setMultiSelectionEnabled(false);
					chooser.setDialogType(JFileChooser.SAVE_DIALOG);
					// The default file name is the dataset ID followed by .tar.gz.
					chooser.setSelectedFile(new File(datasetID+".tar.gz"));

					int returnVal = chooser.showSaveDialog(m_App.getMainFrame());
					UITools.setRomexisLookAndFeel(); // change back to RxLookAndFeel
					if (returnVal == JFileChooser.APPROVE_OPTION)
					{
						File file = chooser.getSelectedFile();
						
						if(file.exists())
						{
							int opt=JOptionPane.showConfirmDialog(Img3DModule.this, RxText.Q_FILE_EXISTS_OVERWRITE+"\n\n"+file.getPath(), ResImg3D.L_FETCH_DATASET, JOptionPane.YES_NO_OPTION);
							// Declining the overwrite returns without writing anything.
							if(opt!=JOptionPane.OK_OPTION)
								return;
						}
						
						try
						{
							FileOutputStream output=new FileOutputStream(file);
							// Writes in 1 MiB chunks and then the remainder, e.g. 2.5 MiB is two
							// full chunks plus 0.5 MiB. Empty data leaves an empty file.
							int steps=data.length/(1024*1024);
							int written=0;
							
							for (int i=0;i<steps;i++)
							{
								output.write(data, written, 1024*1024);
								written+=1024*1024;
							}
							
							if(written<data.length)
								output.write(data, written, data.length-written);
							
							output.close();
						}
						catch(Exception e)
						{
							JOptionPane.showMessageDialog(Img3DModule.this, e.getMessage(), ResImg3D.MSG_FETCH_DATASET_ERROR_WRITING, JOptionPane.ERROR_MESSAGE);
						}
					}
				}
				else
					JOptionPane.showMessageDialog(Img3DModule.this, null , ResImg3D.MSG_FETCH_DATASET_NO_DATA, JOptionPane.ERROR_MESSAGE);
			}
		});
		fetcher.start();
	}

	
	/**
	 * Fetches a half-size region around the current cross position at half the voxel size from the
	 * reconstruction PC and saves it as a new ROI image.
	 */
	@Override
	public void partialReconstruction()
	{
		if(!m_ImageController.imageAvailable())
		{
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROI_RECO_NO_VOLUME, ResImg3D.L_ROI_RECO_NO_VOLUME, JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		final int roi=m_ImageController.getCImage().getIntAttrib(CImage.AT_ROI_RECO);
		if(roi==1)
		{
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROI_RECO_ALREADY_ROI, ResImg3D.L_ROI_RECO_ALREADY_ROI, JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		final String stitchedID=m_ImageController.getCImage().getStringAttrib(CImage.AT_SOURCE_IMAGE_ID2);
		// A stitched ID in attribute 611 takes precedence over param 605.
		final String datasetID=stitchedID==null ? m_ImageController.getCImage().getStringParam(605) : stitchedID;
		
		RxLogWriter.LOG.debug("Img3DModule:partialReconstruction:datasetID:"+datasetID+":stitchedID:"+stitchedID);
		
		if(datasetID==null)
		{
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROI_RECO_NO_ID, ResImg3D.L_ROI_RECO_NO_ID, JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		final boolean cuon=m_ImageController.getCImage().getDoubleParam(619)>0;

		if(m_NORREVIA==null)
		{
			String host=m_SettingsDelegator.getStringVal(1, true);
			int port=m_SettingsDelegator.getIntVal(1);
			m_NORREVIA=new NorreVia(null, host, port);
		}

		int[] detailedResults=new int[10];
		// This check runs on the calling thread, and the worker is only started when it passes.
		if(!m_NORREVIA.fastPartialHighResPossible(datasetID, detailedResults))
		{
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROI_RECO_NON_SUPPORTED_PROGRAM, ResImg3D.L_ROI_RECO_NON_SUPPORTED_PROGRAM, JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		Thread partial=new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				boolean fullskull=false;
				ImageInfo ii=m_ImageController.getCImage().getImageInfo();
				int sourceimageid=ii.getImageID();
				
				if((int)m_ImageController.getCImage().getDoubleParam(1000)==211)
					fullskull=true;
				
				LinkedList<ImageAttrib> ia=m_ImageController.getCImage().cloneAttributes();
				LinkedList<ImageParam> ip=m_ImageController.getCImage().getImageParams();
				
				int origVoxelSize=ii.getPixelSize();
				// Integer division, so an odd voxel size rounds down, e.g. 75 gives 37.
				int newVoxelSize=origVoxelSize/2;
				int cx=m_ImageController.getSizeX();
				int cy=m_ImageController.getSizeY();
				int cz=m_ImageController.getSizeZ();
				
				int prestitchedframes=0;
				int prestitchedwidth=0;
				int prestitchedheight=0;
				
				try
				{
					int stitchedID=m_ImageController.getCImage().getIntAttrib(CImage.AT_SOURCE_IMAGE_ID2);
					RxLogWriter.LOG.debug("stitchedID:"+stitchedID);
					if(stitchedID>0)
					{
						// The first image matching either by image ID or by dataset ID wins. If
						// there is no match or an exception occurs, the offsets stay 0 and no
						// extra shift is applied.
						for(CImage ci : m_VolumePreview.m_VolumeTableModel.m_CImages)
						{
							RxLogWriter.LOG.debug("ci:"+ci.getImageID());
							if(ci.getImageID()==stitchedID)
							{
								prestitchedframes=ci.getIntAttrib(CImage.AT_VOLUME_FRAMES);
								prestitchedwidth=ci.getIntAttrib(CImage.AT_VOLUME_WIDTH);
								prestitchedheight=ci.getIntAttrib(CImage.AT_VOLUME_HEIGHT);
								RxLogWriter.LOG.debug("prestitchedframes:found1:"+prestitchedframes);
								break;
							}
							
							if(datasetID.equals(ci.getStringParam(605)))
							{
								prestitchedframes=ci.getIntAttrib(CImage.AT_VOLUME_FRAMES);
								prestitchedwidth=ci.getIntAttrib(CImage.AT_VOLUME_WIDTH);
								prestitchedheight=ci.getIntAttrib(CImage.AT_VOLUME_HEIGHT);
								RxLogWriter.LOG.debug("prestitchedframes:found2:"+prestitchedframes);
								break;
							}
						}
					}
				}
				catch(Exception exx)
				{
					RxLogWriter.LOG.error(exx);
				}

				// The cross position of the first orientation is truncated to whole voxels.
				Point3d focusPnt=m_ExplorerOrientations[0].getCrossPositionInData();
				
				int posx=(int)focusPnt.x;
				int posy=(int)focusPnt.y;
				int posz=(int)focusPnt.z;

				RxLogWriter.LOG.debug("Img3DModule:partialReconstruction:cube center: "+focusPnt+" cube dimensions "+cx+" "+cy+" "+cz);
				
				// When attribute 142 is positive, the cube is taken as that many frames centred
				// inside cz, so the cross moves into that frame range, e.g. cz=500, oframes=400
				// gives posz-=50.
				int oframes=m_ImageController.getCImage().getIntAttrib(CImage.AT_VOLUME_FRAMES);
				if(oframes>0)
					posz-=(cz-oframes)/2;
				
				int oheight=m_ImageController.getCImage().getIntAttrib(CImage.AT_VOLUME_HEIGHT);
				if(oheight>0)
					posy-=(cy-oheight)/2;
				
				int owidth=m_ImageController.getCImage().getIntAttrib(CImage.AT_VOLUME_WIDTH);
				if(owidth>0)
					posx-=(cx-owidth)/2;
				
				RxLogWriter.LOG.debug("Img3DModule:partialReconstruction:pos:x:"+posx+":y:"+posy+":z:"+posz+":oframes:"+oframes+":oheight:"+oheight+":owidth:"+owidth);
			
				// This moves the position again by the difference from the source image's counts,
				// e.g. oframes=400, prestitchedframes=300 gives posz-=100.
				if(prestitchedframes>0) 
					posz-=oframes-prestitchedframes;
				if(prestitchedwidth>0) 
					posx-=owidth-prestitchedwidth;
				if(prestitchedheight>0) 
					posy-=oheight-prestitchedheight;
				
				RxLogWriter.LOG.debug("Img3DModule:partialReconstruction:pos:x:"+posx+":y:"+posy+":z:"+posz+":psframes:"+prestitchedframes+":psheight:"+prestitchedheight+":pswidth:"+prestitchedwidth);
				
				//Corner of the half-size sub-volume centred on the focus point, clamped to the volume.
				int nx=posx-cx/4;
				if(nx<0) nx=0;
				if(nx>cx-cx/2) nx=cx-cx/2;

				int ny=posy-cy/4;
				if(ny<0) ny=0;
				if(ny>cy-cy/2) ny=cy-cy/2;

				int nz=posz-cz/4;
				if(nz<0) nz=0;
				if(nz>=cz-cz/2) nz=cz-cz/2;
				
				// Everything taken from the current image (info, attributes, params, sizes, cross
				// position) is read above this call, before the image is cleared.
				setCImage(null, false);
				
				selectSubModule(0);
				m_App.selectModule(Img3DModule.this, false);
				
				RxLogWriter.LOG.debug("Img3DModule:partialReconstruction:x:"+nx+"-"+(nx+cx/2)+":y:"+ny+"-"+(ny+cy/2)+":z:"+nz+"-"+(nz+cz/2)+":vso:"+origVoxelSize+":vsn:"+newVoxelSize+":ID:"+datasetID);

				int[] retVal=new int[5];
				short[][] data = m_NORREVIA.getPartOfAnOldReconstruction(retVal, nx, nx+cx/2, ny, ny+cy/2, nz, nz+cz/2, origVoxelSize, newVoxelSize, datasetID);
				
				if(data!=null)
				{
					RxLogWriter.LOG.debug("Img3DModule:partialReconstruction:got data dimensions:x:"+retVal[1]+":y:"+retVal[2]+":z:"+retVal[3]);

					m_ProgressMonitor.setProgress(50);
					m_ProgressMonitor.setNote(ResImg3D.MSG_CBCT_CAPTURE_SAVING);
					
					// retVal[1..3] hold the returned x, y and z sizes; on failure retVal[0] holds
					// the error code.
					RawImage ri=new RawImage(retVal[1], retVal[2], retVal[3], data, null);
					
					ii=new ImageInfo(ii);
					ii.setPixelSize(newVoxelSize);
					// The copy gets ID 0; the source image ID is kept in attribute 8 instead.
					ii.setImageID(0);

		    		if( m_CUser != null )
		    		{
						ii.setUpdatedBy( m_CUser.getPersonID() );
						ii.setOperatorID( m_CUser.getPersonID() );
		    		}
					
					//copy the params without param 107
					LinkedList<ImageParam> newpars=new LinkedList<ImageParam>();
					for(ImageParam par: ip)
					{
						if(par.getParamNumber()!=107)
							newpars.add(par);
					}
					
					CImage cimage=new CImage(ii, newpars, ia);
					cimage.setRawImage(ri);
					cimage.replaceAttribute(CImage.AT_SOURCE_IMAGE_ID, sourceimageid);
					// Marks the result as an ROI image; partialReconstruction refuses images where
					// attribute 610 is 1.
					cimage.replaceAttribute(CImage.AT_ROI_RECO, 1);

					try
					{
						//Add the operator id and worklist entry info to the dicom-tags
						if( m_CUser != null )
							cimage.replaceAttribute(CImage.AT_OPERATOR_ID, m_CUser.getPersonID());
						if( m_WorklistEntry != null )
							PMDcmTools.addWorklistInfo(cimage, m_WorklistEntry);
						PMDcmTools.addWorkstationInfo(cimage);
						
						CImage savedImage = insertImage(cimage);
						cimage.updateContents(savedImage);
						// The fetched voxels are attached again after updateContents so that
						// setCImage shows them. If saving throws, the error is only logged and the
						// unsaved image is still shown.
						cimage.setRawImage(ri);
					}
					catch(Exception ex)
					{
						RxLogWriter.LOG.error(ex);
					}
					
					setCImage(cimage, true);
				}
				else
				{	
					RxLogWriter.LOG.debug("Img3DModule:partialReconstruction:no data from recopc:"+retVal[0]);

					String errmsg1=ResImg3D.MSG_FAILED_TO_GET_IMAGE_FROM_RECOPC;
					String errmsg2="Code:"+retVal[0];
					
					// Codes outside -1..-6 are shown as "Code:" followed by the number.
					switch(retVal[0])
					{
						case -1: errmsg2=ResImg3D.MSG_ROI_RECO_ERROR_1; break;
						case -2: errmsg2=ResImg3D.MSG_ROI_RECO_ERROR_2; break;
						case -3: errmsg2=ResImg3D.MSG_ROI_RECO_ERROR_3; break;
						case -4: errmsg2=ResImg3D.MSG_ROI_RECO_ERROR_4; break;
						case -5: errmsg2=ResImg3D.MSG_ROI_RECO_ERROR_5; break;
						case -6: errmsg2=ResImg3D.MSG_ROI_RECO_ERROR_6; break;
					}
					
					JOptionPane.showMessageDialog(Img3DModule.this, errmsg2, errmsg1, JOptionPane.WARNING_MESSAGE);
				}
				
				m_ProgressMonitor.setProgress(100);
				m_ProgressMonitor.close();
			}
		});
		
		// The monitor is created before the worker starts because the worker updates and closes
		// it. With both delays at 0 it pops up at once.
		m_ProgressMonitor=new ProgressMonitor(this, ResApp.L_PARTIAL_RECONSTRUCTION, ResImg3D.MSG_ROI_RECO_FETCHING, 0, 100);
		m_ProgressMonitor.setMillisToDecideToPopup(0);
		m_ProgressMonitor.setMillisToPopup(0);
		m_ProgressMonitor.setProgress(1);
		
		partial.start();
	}

	
	@Override
	public void reconstructVolume()
	{
		// datasetID stays null when no image is loaded; reReconstructVolume differs only in the
		// reReconstruct flag.
		String datasetID = null;
		if(m_ImageController.imageAvailable())
			datasetID=m_ImageController.getCImage().getStringParam(605);
		
		setCImage(null, false);
		selectSubModule(0);
		m_App.selectModule(this, false);
		
		onCaptureCBCT(false, true, datasetID, false);
	}

	
	@Override
	public void reReconstructVolume()
	{
		String datasetID = null;
		if(m_ImageController.imageAvailable())
			datasetID=m_ImageController.getCImage().getStringParam(605);
		
		setCImage(null, false);
		selectSubModule(0);
		m_App.selectModule(this, false);
		
		onCaptureCBCT(true, true, datasetID, false);
	}

	
	/**
	 * Releases all licensed features held by this module.
	 */
	@Override
	public void releaseLicenses() {
		// Only the feature codes are used; the map keys are ignored.
		for(int featureCode : m_MapIndexToFeatureCode.values())
		{	
			m_App.releaseLicensedFeature(featureCode);
		}
	}

	
	/**
	 * Switches to the capture view and, after a short delay, runs onCaptureCBCTInner on the event thread.
	 *
	 * @param artefactElim when true, the X-ray capture permission check is skipped.
	 */
	public void onCaptureCBCT(boolean reReconstruct, boolean artefactElim, String datasetID, boolean impression)
	{
		if(!( artefactElim || m_PermissionService.checkPermissionsToCaptureXRayImagesWithAuthDlg( m_CPatient )))
		{
			return;
		}

		// With surface models shown and no volume loaded, the surface view stays and only the
		// image is cleared; otherwise sub-module 1 is selected.
		if (getCurrentUI() == m_SurfaceScanUI && m_SurfaceController.hasSurfaceModels() 
		        && null ==  m_ImageController.getCImage()) {
		    setCImage(null, false);
        } else {
            selectSubModule(1);
        }
		Thread initwaiter=new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// The 200 ms wait runs on its own thread so the caller is not blocked. The inner
				// call is then run on the event thread, and interruption is ignored.
				try{ Thread.sleep(200); }catch(Exception eee){}
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						onCaptureCBCTInner(reReconstruct, artefactElim, datasetID, impression);
					}
				});
			}
		});
		initwaiter.start();
	}

	
	/**
	 * Opens the CBCT capture dialog.
	 * @param reReconstruct ask the user for the re-reconstruction method
	 * @param artefactElim run artefact elimination instead of a new capture
	 * @param old_frameset_id dataset ID to use, may be null
	 * @param impression capture an impression
	 */
	public void onCaptureCBCTInner( boolean reReconstruct, final boolean artefactElim, String old_frameset_id, final boolean impression) {
		
		if (m_VoxelCubeUI.isBusy()) {
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROMEXIS_BUSY);
			return;
		}
		
		String host = m_SettingsDelegator.getStringVal(1, true);
		int port = m_SettingsDelegator.getIntVal(1);
		
		Boolean isViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);
		
		if (isViewer == false) {
			if (host == null || host.length() == 0 || port < 0) {
				JOptionPane.showMessageDialog(this,
						ResImg3D.MSG_RECO_NOT_CONFIGURED, null,
						JOptionPane.WARNING_MESSAGE);
				return;
			}
		}
		
		// the viewer always uses a fixed reconstruction server address
		if (isViewer) {
			host = "10.0.0.5";			
			port = 5000;
		}
		
		// Cleared here because initStitching can only set it, never reset it.
		m_VerticalStitchingMode = false;
		
		CBCTCaptureDlg captureDlg;
		
		try {
			
			IArtefactCtrl artefactCtrl = null;
			Component parent = null;
			
			// Created once and then reused, so later calls keep the host and port given at
			// creation even if the settings have changed.
			if (m_NORREVIA == null) {
				m_NORREVIA = new NorreVia(null, host, port);
			}
			
			if (artefactElim == false) {
				// clear the current image and hide the UI during capture
				setCImage(null, false);
				m_CurrentImage = null;
				m_VoxelCubeUI.getController().resetData(m_VoxelCubeUI.getUIKey());
				m_MainPanel.setVisible(false);
				m_ToolPanel.setVisible(false);
				m_ToolBarPanel.setVisible(false);
			} else {
				CImage cimage = m_ImageController.getCImage();
				if (cimage != null) {
					m_VoxelCubeUI.m_ReReconstruct = false;
					
					// Any positive value stops artefact elimination before a dataset ID is
					// requested.
					int oldimageID = cimage.getIntAttrib(CImage.AT_SOURCE_IMAGE_ID);
					
					if (oldimageID > 0) {
						// artefact removal is not available for this image
						JOptionPane.showMessageDialog(this, ResImg3D.MSG_UNABLE_RUN_ARTIFACT_REMOVAL, ResImg3D.L_ELIMINATE_ARTIFACTS, JOptionPane.ERROR_MESSAGE);
						return;
					}
					
					// use the dataset ID stored with the current image
					old_frameset_id = cimage.getStringParam(605); 
					if (old_frameset_id == null || old_frameset_id.trim().length() < 1) {
						// otherwise look it up
						old_frameset_id = getDataSetID(cimage, m_NORREVIA, host, port, false, false);
					}
					
					if (old_frameset_id == null) {
						JOptionPane.showMessageDialog(this, ResImg3D.MSG_CBCT_CAPTURE_NO_FRAMESET_ID, ResImg3D.L_ELIMINATE_ARTIFACTS, JOptionPane.ERROR_MESSAGE);
						return;
					}
				} else {
					// let the UI know it's a re-reconstruction,
					// not a standard reco
					m_VoxelCubeUI.m_ReReconstruct = true;
					
					if (reReconstruct) {
						// let the user select the re-reconstruction method
						// with or without HU correction
						String[] opts = {ResImg3D.L_RERECONSTRUCTION_WITH_HU_CORRECTION,
								ResImg3D.L_RERECONSTRUCTION_WITHOUT_HU_CORRECTION};
						
						Object o = JOptionPane.showInputDialog(m_VoxelCubeUI,
								ResImg3D.MSG_RERECONSTRUCTION,
								ResApp.L_RERECONSTRUCTION,
								JOptionPane.QUESTION_MESSAGE,
								null,
								opts,
								opts[0]);
						
						// A cancelled choice returns null. The panels are shown again before
						// returning.
						if (o == null) {
							m_MainPanel.setVisible(true);
							m_ToolPanel.setVisible(true);
							m_ToolBarPanel.setVisible(true);
							return;
						} else if (o == opts[0]) {
							m_VoxelCubeUI.m_HUCorrection = true;
						} else {
							m_VoxelCubeUI.m_HUCorrection = false;
						}
						
						// we don't know the frameset id, get a new one
						if (old_frameset_id == null) {
							old_frameset_id = getDataSetID(cimage, m_NORREVIA, host, port, false, false);
						}
					} else {
						// we don't know the frameset id,
						old_frameset_id = getDataSetID(cimage, m_NORREVIA, host, port, false, false);
					}
					
					if (old_frameset_id == null) {
						return;
					}
				}
				
				// These are set only for artefact elimination. A new capture passes null for both.
				artefactCtrl = m_VoxelCubeUI;
				parent = m_VoxelCubeUI.getPanel(CubeOrientation.DIR_Z).getSlicePanelPainter();
			}
			
			boolean dicomfullEnabled = m_App.isFeatureLicensed(108);
			
			captureDlg = new CBCTCaptureDlg(m_App.getMainFrame(), parent, this,
					m_NORREVIA, m_ImagingProxy, host, port, m_CPatient, m_CUser,
					m_WorklistEntry, m_ClientWorkstation.getDeviceID(), artefactElim, artefactCtrl, old_frameset_id, dicomfullEnabled, impression);

			// Stays true until finishCaptureCBCT runs, which may happen later on the event thread.
			m_3DCapturing = true;
			
			RxLogWriter.LOG.debug("Img3DModule:onCaptureCBCTInner:calling captureDlg.setVisible(true):"+captureDlg.m_DialogClosed);
			captureDlg.setVisible(true);
			RxLogWriter.LOG.debug("Img3DModule:onCaptureCBCTInner:return from captureDlg.setVisible(true):"+captureDlg.m_DialogClosed);

			if (captureDlg.m_DialogClosed)
				finishCaptureCBCT(artefactElim, impression, captureDlg);
			else {
				RxLogWriter.LOG.debug("Img3DModule:onCaptureCBCTInner:dialog is still showing, waiting for it to close...");
				// the dialog may return before it is closed, so wait for it in the background
				final CBCTCaptureDlg tmpCaptureDlg = captureDlg;
				// The dialog can return from setVisible while it is still open, so this thread
				// polls m_DialogClosed every 100 ms and then passes finishCaptureCBCT back to the
				// Swing event thread. An interrupt or other exception only ends the wait early;
				// the finish step still runs.
				Thread waiter = new Thread(() -> {
					try {
						// wait till dialog is closed
						do {
							Thread.sleep(100);
						} while (!tmpCaptureDlg.m_DialogClosed);
					} catch(Exception e) {
						// do nothing
					}
					
					SwingUtilities.invokeLater (() -> {
							finishCaptureCBCT(artefactElim, impression, tmpCaptureDlg);
					});
				});
				waiter.start();
			}
		} catch (Throwable e) {
			RxLogWriter.LOG.catching(e);
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_CAPTURE_FAILED + "\n" + e, ResImg3D.L_CAPTURE_CBCT, JOptionPane.ERROR_MESSAGE);
		} finally {
			// Runs on every exit, including the early returns and the case where the dialog is
			// still open, so the panels hidden for a new capture are always shown again.
			m_MainPanel.setVisible(true);
			m_ToolPanel.setVisible(true);
			m_ToolBarPanel.setVisible(true);
		}
	}

	
	private void finishCaptureCBCT(final boolean artefactElim,
			final boolean impression, final CBCTCaptureDlg captureDlg) {
		final LinkedList<Integer> imagesToOpen = new LinkedList<Integer>();
		boolean multicapture = false;

		RxLogWriter.LOG.debug("Img3DModule:finishCaptureCBCT:"+captureDlg.getReturnValue());
		
		try {
				// Cleared first so the flag is reset even when a later step returns early or
				// throws.
				m_3DCapturing = false;

				if (artefactElim == false) {
					m_MainPanel.setVisible(true);
					m_ToolPanel.setVisible(true);
					m_ToolBarPanel.setVisible(true);
				}
				
				// The finally block still runs after this return, so the cube is shown and the
				// lookup table is refreshed.
				if (m_NORREVIA.wasIt2DImage()) {
					// a 2D image was captured, there is no volume to open
					m_VoxelCubeUI.setVisible(true);
					m_ImagingServices.setSelectedWithCDImages(null);
					return;
				}
				
				// Any other return value only switches to sub-module 0, and nothing is opened.
				if (captureDlg.getReturnValue() == 0) {
					if (captureDlg.getSavedImages().size() < 1) {
						RxLogWriter.LOG.debug("SAVED:" + captureDlg.getSavedImage());
						JOptionPane.showMessageDialog(this, ResImg3D.MSG_CAPTURE_FAILED + "\n" + ResImg3D.MSG_NO_IMAGE_RECEIVED, ResImg3D.L_CAPTURE_CBCT, JOptionPane.ERROR_MESSAGE);
						captureDlg.resetSavedImage();
						return;
					}
					
					// For impression captures, no image is opened and the saved images are not
					// reset here.
					if (!impression) {
						// reset UI and open selected images when receiving the event
						setCImage(null, false);
						multicapture = initStitching(captureDlg.getSavedImages(), imagesToOpen);
						
						if (multicapture == false) {
							RxLogWriter.LOG.debug("Img3DModule:finishCaptureCBCT:only one volume:calling setCImage");
								CImage proface_scan = null;
								boolean profaceCaptured = false;
								boolean cbctCaptured = false;
								boolean proface_in_list = false;
								int c = 0;
								// If several type 8 images were saved, the last one becomes
								// proface_scan.
								for (CImage caps : captureDlg.getSavedImages()) {
									if (caps.getImageType() == 8) {
										profaceCaptured = true;
										RxLogWriter.LOG.debug("Img3DModule:finishCaptureCBCT:ProFace image found in SavedImages:"+c);
										proface_scan = caps;
										if (m_CTImages != null) {
											for (ImageInfo ii : m_CTImages) {
												if (ii.getImageID() == proface_scan.getImageID()) {
													proface_in_list = true;
													break;
												}
											}
										} else
											m_CTImages = new LinkedList();
									} else if (caps.getImageType() == 5)
										cbctCaptured = true;
									c++;
								}
								
								boolean combinedCapture = false;
								if (profaceCaptured && cbctCaptured) {
									combinedCapture = true;
								}
								
								if (combinedCapture) {
									ImageInfo imageInfo = new ImageInfo(proface_scan.getImageInfo());
									if (m_CTImages == null) {
										m_CTImages = new LinkedList();
									}
									m_CTImages.addFirst(imageInfo);
									
									boolean resetCurrentImage = false;
									setImageList(m_CTImages, false, resetCurrentImage);
								}
								else if (profaceCaptured && proface_scan != null) {
									// The second argument is true only when the scan is not
									// already in m_CTImages.
									setCImage(proface_scan, !proface_in_list);
								}
								
								// a ProFace scan in first place is opened only when ProFace is enabled
								if (captureDlg.getSavedImages().getFirst() == null
										|| captureDlg.getSavedImages().getFirst().getImageType() != 8
										|| m_featureQueryHelper.isProFaceEnabled()) {
									// When a type 8 image comes first and there are more images,
									// the second image is opened instead of the first.
									if (captureDlg.getSavedImages().getFirst().getImageType() == 8 && captureDlg.getSavedImages().size() > 1) {
										setCImage(captureDlg.getSavedImages().get(1), true);
									}
									else if (!profaceCaptured || proface_scan == null || combinedCapture) {
										setCImage(captureDlg.getSavedImages().getFirst(), true);
									}
								}
							
							// Every saved image goes to the case list, including type 8 images
							// that were not opened.
							for (CImage cimage : captureDlg.getSavedImages()) {
								CDecodedImage cdimage = new CDecodedImage(cimage);
								updateFileModuleCaseList(cdimage);
							}
							captureDlg.resetSavedImage();
						} else {
							RxLogWriter.LOG.debug("Img3DModule:finishCaptureCBCT:multiple volumes:adding to list:"+captureDlg.getSavedImages().size());
							// multiple volumes captured, need to stitch
							for (CImage cimage : captureDlg.getSavedImages()) {
								ImageInfo imageInfo = new ImageInfo(cimage.getImageInfo());
								
								if (m_CTImages == null) {
									m_CTImages = new LinkedList();
								}
								
								if (imageInfo.getImageType() == 8 && !m_featureQueryHelper.isProFaceEnabled()) {
									continue;
								}
								
								// addFirst puts the images at the head of the list in reverse
								// capture order. Type 8 images are skipped when ProFace is
								// disabled.
								m_CTImages.addFirst(imageInfo);
							}
							boolean resetCurrentImage = false;
							setImageList(m_CTImages, false, resetCurrentImage);
						}
					}
				} else {
					selectSubModule(0);
				}
		} catch (Throwable e) {
			RxLogWriter.LOG.catching(e);
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_CAPTURE_FAILED + "\n" + e, ResImg3D.L_CAPTURE_CBCT, JOptionPane.ERROR_MESSAGE);
		} finally {	
			m_VoxelCubeUI.setVisible(true);
			
			// With several volumes, the case list update and resetSavedImage are held back until
			// stitching completes, because the stitching callback still reads the saved images.
			// onStitch is posted with invokeLater, so it runs only after this method, including
			// this finally block, has returned.
			if (multicapture) {
				final Runnable onStitchingFinished = () -> {
					// update the captured images in the case list and File module after stitching
					RxLogWriter.LOG.debug("Img3DModule.finishCaptureCBCT(): update captured images to File module after stitching");
					for (CImage cimage : captureDlg.getSavedImages()) {
						CDecodedImage cdimage = new CDecodedImage(cimage);
						updateFileModuleCaseList(cdimage);
					}
					captureDlg.resetSavedImage();
				};
				
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						onStitch(imagesToOpen, m_VerticalStitchingMode, onStitchingFinished);
					}
				});
			}
			
			m_VoxelCubeUI.lookupTableChanged();
		}
	}

	
	/**
	 * Collects the stitching details of the captured volumes: the stitching direction
	 * and the minimum stitching position
	 * @param  capturedImages the captured images
	 * @param  returnList an empty list, filled with the IDs of the images to open for stitching
	 * @return true if stitching is needed, false otherwise
	 */
	protected boolean initStitching(LinkedList<CImage> capturedImages, LinkedList<Integer> returnList) {
		try {
			
			ImageParam ip;
			
			int cbctCount = 0;
			for (CImage cimage : capturedImages) {
				if (cimage.getImageType() == 5) {
					if (cimage.getRawImage() != null) {
						cbctCount++;
					}
				}
			}
			// Only CBCT images (type 5) that carry raw data count. With one or none, returnList
			// and the stitch minimums are left untouched.
			if (cbctCount <= 1)	{
				return false;
			}
			
			// 1000 is the starting value that each position must undercut. For X positions 40 and
			// 12.5, m_MinStitchX ends at 12.5. If no image has the parameter, it stays at 1000.
			m_MinStitchX = 1000;
			m_MinStitchY = 1000;			
			
			for (CImage cimage : capturedImages) {
				ip = cimage.getImageParam(1000);
				if (ip != null) {
					if (((int)ip.getDoubleValue()) == 203 || 
						((int)ip.getDoubleValue()) == 216 || 
						((int)ip.getDoubleValue()) == 225 || 
						((int)ip.getDoubleValue()) == 320) {
						// This only ever sets the flag. It is cleared in onCaptureCBCTInner before
						// each capture, so one matching scan code makes the whole set vertical.
						m_VerticalStitchingMode = true;
					}
				} 
				
				ImageParam ipxpos = cimage.getImageParam(601);
				ImageParam ipypos = cimage.getImageParam(602);
				if (ipxpos != null && ipxpos.getDoubleValue() < m_MinStitchX) {
					m_MinStitchX = ipxpos.getDoubleValue();
				}
				if (ipypos != null && ipypos.getDoubleValue() < m_MinStitchY) {
					m_MinStitchY = ipypos.getDoubleValue();
				}
				
				// Every captured image is listed for opening, not just the CBCT volumes that were
				// counted above.
				returnList.add(new Integer(cimage.getImageID()));
			}
			
		} catch (Exception e) {
			RxLogWriter.LOG.error("Init stitching failed!", e);
		}
		
		// Also reached after an exception, so callers may get true with a partly filled
		// returnList.
		return true;
	}

	
	/**
	* Stitching for the viewer is not supported here
	* @return always null
	*/
	@Override
	public CImage stitchForViewer(LinkedList<CImage> imagesToStitch) {
		return null;
	}

	
	/**
	 * Triggered by Viso Viewer to initiate stitching with list of volumes
	 * 
	 * @return just null, this method will not return a stitched image!
	 */
	@Override
	public CImage stitchForViso(LinkedList<CImage> imagesToStitch) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				boolean resetCurrentImage;

				if (m_CTImages == null)
					m_CTImages = new LinkedList();
				
				resetCurrentImage = true;
				final LinkedList<Integer> imagesToOpen = new LinkedList<Integer>();			
				// All of this runs on the event thread. Each volume is queued for stitching and
				// also added to the head of m_CTImages.
				for (CImage image : imagesToStitch) {
					imagesToOpen.add(image.getImageID());
					
					ImageInfo imageInfo = new ImageInfo(image.getImageInfo());
					m_CTImages.addFirst(imageInfo);
				}
				
				setImageList(m_CTImages, true, resetCurrentImage);
				
				// onStitch needs the module on screen, so this thread polls isShowing every 100 ms
				// before posting it. Viso stitching always uses vertical mode.
				Thread waiter = new Thread(new Runnable() {
					public void run() {
						while (!Img3DModule.this.isShowing()) { // wait until the module is shown
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
							}
						}
						
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								onStitch(imagesToOpen, true);
							}
						});
					}
				});
				waiter.start();
			}
		});
		
		// return null, this method does not return a CImage object, it only shows the module that will be used for stitching!
		return null;
	}

	
	@Override
	public void reconstructSmartPan(IImagingServices didapiServices) {
		String host = m_SettingsDelegator.getStringVal(1, true);
		int port = m_SettingsDelegator.getIntVal(1);
		
		// The viewer override used for CBCT capture does not apply here, so a configured host and
		// port are required.
		if (host == null || host.length() == 0 || port < 0) {
			JOptionPane.showMessageDialog(this,
					ResImg3D.MSG_RECO_NOT_CONFIGURED, null,
					JOptionPane.WARNING_MESSAGE);
			return;
		}

		// test if DIDAPI is on
		boolean didapiOk = false;
		// A null services object is treated as DIDAPI being unavailable.
		if (didapiServices != null) {
			didapiOk = didapiServices.isDidapiAvailable();
		}
		
		if (!didapiOk) {
			JOptionPane.showMessageDialog(this, ResImg.MSG_DIDAPI_NOT_AVAILABLE, null, JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		if (m_NORREVIA == null) {
			m_NORREVIA = new NorreVia(null, host, port);
		}
		
		// get a dataset ID for the SmartPan
		String id = getDataSetID(null, m_NORREVIA, host, port, true, false);
		// A null or empty dataset ID ends the call without any message.
		if (id != null && id.length() > 0) {			
			SmartPanRecoverer recoverer = new SmartPanRecoverer(
						m_NORREVIA, didapiServices, m_ImagingProxy, this, host, port, m_ClientWorkstation.getDeviceID());
			
			recoverer.startRecovery(id, m_CUser.getPersonID(), m_CPatient, isPatientPregnant());
		}
		return;
	}

	
	/**
	 * Returns false when no patient is set or no dental record service is registered.
	 */
	private boolean isPatientPregnant() {
		boolean isPregnant = false;
		
		IDentalRecordServices dentalRecord =
				m_App.getServiceProvider(IDentalRecordServices.class);
		
		if (m_CPatient != null && dentalRecord != null) {
			isPregnant = dentalRecord.isPatientPregnant();
		}
		
		return isPregnant;
	}


	/**
	 * Looks up the reconstruction PC frameset for an image. An exact match is returned at once
	 * with no dialog. Otherwise the user picks one from a modal list. The result is null on a
	 * fetch error, on cancel, or when the list holds only the "no frames" placeholder.
	 */
	private String getDataSetID(CImage cimage, NorreVia m_NORREVIA, String host, int port, boolean smartPan,
			boolean fetchDataSet) {
		JComboBox<String> cb = new JComboBox<>();
		// Only one zero is put in front when the string is shorter than 9 characters. For example,
		// time 93015000 becomes "093015000", and the first six characters give "093015". With no
		// image, nine blanks are cut to six.
		String timestring = "" + (cimage == null ? "         " : Integer.valueOf(cimage.getImageInfo().getImageTime()));
		if (timestring.length() < 9) {
			timestring = "0" + timestring;
		}
		timestring = timestring.substring(0, 6);
		// date and time of the image, compared against the frameset names of the reconstruction PC
		String imagedatetime = ""
				+ (cimage == null ? "-       " : Integer.valueOf(cimage.getImageInfo().getImageDate())) + timestring;
		String[] framesets = null;
		try {
			// If the frameset list cannot be fetched, an error is shown and null is returned
			// before any dialog opens.
			framesets = m_NORREVIA.getFrameSetList(host, port, smartPan);
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this, ex.getLocalizedMessage(), ResImg3D.MSG_NO_FRAMES_FROM_RECO,
					JOptionPane.ERROR_MESSAGE);
			return null;
		}
		String recotime = m_NORREVIA.getRecPCTime(host, port);
		// A null time from the reconstruction PC is shown as "-" so the label never reads "null".
		if (recotime == null) {
			recotime = "-";
		}
		// The value is copied into a variable that is never reassigned, so the local dialog class
		// below can capture it.
		String recopctime = recotime;
		RxLogWriter.LOG.debug("Img3DModule:getDataSetID:Reco PC Time:" + recopctime);
		if (framesets != null && framesets.length >= 1) {
			LinkedList<String> itemList = new LinkedList<String>();
			int maxmatch = 0;
			String matched = null;
			for (String frameset : framesets) {
				// An exact name match skips the dialog entirely.
				if (frameset.equals(imagedatetime)) {
					return frameset;
				}
				// length of the common prefix; the frameset with the longest one gets preselected
				int matchingchars = 0;
				int l1 = frameset.length();
				int l2 = imagedatetime.length();
				while (matchingchars < l1 && matchingchars < l2
						&& frameset.charAt(matchingchars) == imagedatetime.charAt(matchingchars)) {
					matchingchars++;
				}
				// The strict comparison keeps the first frameset found at a given prefix length. A
				// frameset sharing no leading characters is never preselected.
				if (matchingchars > maxmatch) {
					matched = frameset;
					maxmatch = matchingchars;
				}
				itemList.add(frameset);
			}
			// newest first
			Collections.sort(itemList, new Comparator<String>() {
				@Override
				public int compare(String str1, String str2) {
					// This reverses String order. Negating compareTo is fine here because it
					// returns a character or length difference, never Integer.MIN_VALUE.
					return -str1.compareTo(str2);
				}
			});
			for (String item : itemList) {
				cb.addItem(item);
			}
			if (matched != null) {
				cb.setSelectedItem(matched);
			}
		} else {
			// This placeholder item marks "nothing to choose" and is filtered out again after OK.
			cb.addItem(ResImg3D.MSG_NO_FRAMES_FROM_RECO);
		}
		String dialogTitle = cimage == null ? ResImg3D.MSG_FRAMESET_RECONSTRUCT : ResImg3D.MSG_FRAMESET_MISSING_TITLE;
		if (fetchDataSet) {
			dialogTitle = ResApp.L_FETCH_DATASET_FROM_RECO;
		}
		// The local class uses cb, cimage, imagedatetime and recopctime from the enclosing method.
		// The combo box is read again after the dialog closes.
		class FrameIDDialog extends RxDialog {
			public FrameIDDialog(Frame frameOwner, String title, boolean modal, boolean largetitle) {
				super(frameOwner, title, modal, largetitle);
				setHelpText(cimage == null ? ResImg3D.MSG_FRAMESET_CHOOSE : ResImg3D.MSG_FRAMESET_MISSING);
				JLabel ci = new JLabel(ResImg3D.MSG_FRAMESET_MISSING_CI + imagedatetime);
				JLabel pcti = new JLabel(ResImg3D.MSG_FRAMESET_MISSING_RPC_TIME + recopctime);
				ci.setAlignmentX(0.0F);
				cb.setAlignmentX(0.0F);
				add(Box.createVerticalStrut(8));
				add(pcti);
				add(ci);
				add(cb);
				addOkCancelPanel();
				pack();
			}

			@Override
			public void onOK() {
				// OK only hides the modal dialog. The choice is read from cb after setVisible
				// returns.
				setVisible(false);
			}

			@Override
			protected int getHelpCode() {
				return 0;
			}
		}
		FrameIDDialog choose = new FrameIDDialog(m_App.getMainFrame(), dialogTitle, true, true);
		LoginDialog.centerOnComponent(m_App.getMainFrame(), choose);
		choose.setVisible(true);
		// A return value of 0 is treated as confirmation. Any other value gives null.
		if (choose.getReturnValue() == 0) {
			if (!((String) cb.getSelectedItem()).equals(ResImg3D.MSG_NO_FRAMES_FROM_RECO)) {
				return (String) cb.getSelectedItem();
			}
			return null;
		}
		return null;
	}


	@Override
	public int[] getDisablingPermissionCodes() {
		return new int[] { 165 };
	}


	public void onViewImage(ImageInfo info) {
		// While a read or retrieval is running, a second request is turned away and not queued.
		if (m_VoxelCubeUI.isBusy() || m_ReadingImage || m_RetreavingImage) {
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROMEXIS_BUSY);
			return;
		}

		if (m_CurrentImage != null && m_CurrentImage == (String) m_ComboImageList.getSelectedItem()) {
			return;
		}

		// The flags are set on the caller's thread before the reader thread starts, so a repeated
		// call is rejected at once.
		m_ReadingImage = true;
		m_ComboImageList.setEnabled(false);
		setCursor(WAIT_CURSOR);
		setCImage(null, false);
		m_ProgressMonitor = new ProgressMonitor(null, ResImg3D.MSG_READING_IMAGE, ResImg3D.MSG_IMAGE_PROGRESS_0, 0,
				100);
		// Both delays are zero so the progress dialog appears immediately.
		m_ProgressMonitor.setMillisToDecideToPopup(0);
		m_ProgressMonitor.setMillisToPopup(0);
		m_ProgressMonitor.setProgress(1);

		try {
			Thread thread = new Thread("ImageReaderThread " + RxTimeTools.getDateTimeString()) {
				public void run() {
					readImageFromDB(info, true);

					// If a retrieval began during the read, the monitor, flag and cursor are left
					// as they are for that path to finish.
					if (m_RetreavingImage) {
						return;
					}

					if (m_ProgressMonitor != null) {
						try {
							m_ProgressMonitor.close();
						} catch (Exception _ex) {
						}
					}
					m_ReadingImage = false;
					setCursor(DEFAULT_CURSOR);
				}
			};
			// The reader runs one step below the caller's priority, but never below
			// Thread.MIN_PRIORITY.
			thread.setPriority(Math.max(Thread.currentThread().getPriority() - 1, Thread.MIN_PRIORITY));
			thread.start();
		} catch (Throwable th) {
			RxLogWriter.LOG.catching(th);
			RxLogWriter.LOG.error("Failed to create ImageReaderThread ", th);
			RxLogWriter.writeAllStackTraces();
			m_ReadingImage = false;
			m_ComboImageList.setEnabled(true);
			setCursor(DEFAULT_CURSOR);
		}
	}


	public void onViewImage() {
		onViewImage(null);
	}


	protected void onSave2D(ActionEvent e) {
		boolean printing = false;
		boolean dicom = false;
		getCurrentUI().onSave2D(m_ImagingServices, printing, dicom);
	}


	private void initSectionUI() {
		// Only one SectionUI is ever built, so repeated calls leave it as it is.
		if (m_SectionUI != null) {
			RxLogWriter.LOG.debug("Img3DModule:initSectionUI:ui already exists, do nothing!");
			return;
		}

		// The static split-pane flag is true only while the SectionUI is built and added, then
		// reset.
		RomexisSplitPaneUI.m_Black = true;
		m_SectionUI = new SectionUI(m_App.getMainFrame(),
				isRenderingEnabled(), m_RendererPanel, this, m_ImageController,
				m_ActionController, m_featureQueryHelper.isImplantEnabled());
		addModuleChangeListener(m_SectionUI);
		m_ImageController.addImageChangeListener(m_SectionUI);

		if (isRenderingEnabled()) {
			// Annotations reach the renderer panel only when rendering is enabled.
			m_SectionUI.addAnnotationListener(m_RendererPanel);
		}

		m_MainPanel.add(m_SectionUI, "C");
		RomexisSplitPaneUI.m_Black = false;

		// The new UI registered after any earlier image change, so it is sent one event explicitly
		// to pick up the current image.
		m_SectionUI.imageChangePerformed(new ImageChangeEvent(
				m_ImageController, 2));
	}

	
	public void onImportIOS(ActionEvent e) {
		if (!m_ImageController.imageAvailable()) {
			return;
		}

		STLImportDialog cd = new STLImportDialog(this,
				m_ActionController, m_RendererPanel, m_ImageController,
				m_ImageController.getCImage(), m_App.getMainFrame(),
				ResImg3D.L_FIT_MODEL, true);
		cd.setLocationRelativeTo(this);
		cd.setVisible(true);
		// The toggle button that opened the dialog is released once the dialog returns.
		if (e != null && e.getSource() instanceof JToggleButton) {
			((JToggleButton) e.getSource()).setSelected(false);
		}
		
		if(m_RendererPanel != null){
			m_RendererPanel.updateSwitches();
		}
		
		cd = null;
	}


	protected void onCreateCeph(java.awt.event.ActionEvent e) {
		if (!m_ImageController.imageAvailable()) {
			return;
		}

		CephDialog cd = new CephDialog(this, m_ImageController,
				m_SurfaceController, m_App.getMainFrame(),
				RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL) ? ResImg3D.L_TRANSILU_DIALOG
						: ResImg3D.L_CEPH_DIALOG, true);
		cd.setLocationRelativeTo(this);
		cd.setVisible(true);
		cd = null;
	}


	private void onRadiologyButton() {
		try {
			setRadiologyDlgVisible(m_ButtonRadiology.isSelected());
		} catch (Exception ex) {
			RxLogWriter.LOG.error("Img3DModule: onRadiologyButton: ", ex);
		}
	}


	public void setRadiologyDlgVisible(boolean isEnabled) {
		// The radiology dialog is created lazily on the first enable, and never for an MPR client.
		// After that, the dialog and the button both follow isEnabled.
		if ((m_RadiologyDlg == null) && isEnabled && !m_isMPRClient) {
			create3dRadiologyModule();
			if (m_RadiologyCtrl != null) {
				m_RadiologyCtrl.m_ctrl.moduleChanged("3D");
				m_RadiologyCtrl.imageChangePerformed(new ImageChangeEvent(
						this, 2));
			}
		}

		if (m_RadiologyDlg != null) {
			m_RadiologyDlg.setVisible(isEnabled);
		}
		if (m_ButtonRadiology != null) {
			m_ButtonRadiology.setSelected(isEnabled);
		}
	}


	@Override
	public CView3d createRadiologyView(String finding) {
		if (!m_ImageController.imageAvailable()) {
			return null;
		}

		CView3d view = getCurrentUI().createRadiologyView(finding);

		view = m_ImageController.addRadiologyView(view);
		return view;
	}


	@Override
	public boolean setRadiologyView(int viewID) {
		boolean success = false;
		try {
			CView3d view = null;
			CImage curImage = m_ImageController.getCImage();
			if (curImage != null) {
				view = curImage.getView3d(viewID);
			}

			if (view != null) {
				// Only view type 7 is applied. Attribute 28 names the sub-module to switch to, and
				// the view is set only if that UI actually became current.
				if (view.getViewType() == 7) {
					ViewAttrib uiKeyAttr = view
							.getViewAttribute(28);
					String uiKey = uiKeyAttr.getStringValue();
					int index = getIndex(uiKey);
					selectSubModule(index);

					if (uiKey.equals(getCurrentUI().getUIKey())) {
						getCurrentUI().setView(0, view, true, true);
					}
				}

			} else {
				RxLogWriter.LOG.debug(
						"Img3dModule: setRadiologyView: cannot find radiology view ID "
								+ viewID + " for current cimage");
			}
		} catch (Exception ex) {
			RxLogWriter.LOG.error("Img3dModule: setRadiologyView, Exception : ",
					ex);
			RxLogWriter.writeAllStackTraces();
			RxLogWriter.LOG.catching(ex);
		}

		// The result is logged on failure, and exceptions are not passed to the caller.
		return success;
	}


	@Override
	public void storeCurrentCImage() {
		if (m_ImageController != null && m_ImageController.imageAvailable()) { 
			// The current view is stored into the image before the image itself is updated.
			m_ImageController.storeCurrentView();
			m_ImageController.updateImage(this,
					m_ImageController.getCImage());
		}
	}


	public void onSave3DView() {
		// In the "M" UI with no second volume loaded, this action imports a volume instead of
		// saving a view.
		if (getCurrentUI().getUIKey().equals("M")
				&& !m_ImageController.imageAvailable(1)) {
			((SuperimposeUI) getCurrentUI()).importVolume();
			return;
		}
		String[] vals = null;
		String inputs = new String();
		Object input = JOptionPane.showInputDialog(this,
				ResImg3D.MSG_SAVE_3D_VIEW_ENTER_NAME,
				ResImg3D.MSG_SAVE_3D_VIEW_TITLE,
				JOptionPane.PLAIN_MESSAGE,
				null,
				vals,
				inputs);
		if (input != null) {
			// ":" separates the view name from the UI key, so it is removed from user input. For
			// example, "a:b" in UI "S" is stored as "a b:S".
			input = ((String)input).replaceAll(":", " ");
			inputs = (String) input + ":" + getCurrentUI().getUIKey();
			if (inputs != null && inputs.trim().length() > 0) {
				LinkedList<CView3d> views = m_ImageController.getViews(true);
				boolean dup = false;
				// The duplicate check compares the full name including the UI key, so the same
				// text may be reused in a different UI.
				for (CView3d view : views) {
					if (view != null && view.getViewName() != null &&
							view.getViewName().equals(inputs)) {
						dup = true;
						break;
					}
				}
				if (!dup) {
					CubeOrientation[] orientations = getCurrentUI().getOrientations();
					CView3d view = orientations[0].getView(getCurrentUI());
					view.setViewName(inputs);
					view.setViewType(1);
					LinkedList<ViewAttrib> crossAttribs = view.getViewAttributes();
					// The UI attributes come first, with the orientation's own attributes appended
					// after them.
					LinkedList<ViewAttrib> attributes = getCurrentUI().getViewAttributes(view.getViewID(), true);
					if (crossAttribs != null) {
						attributes.addAll(crossAttribs);
					}
					view.setViewAttributes(attributes);
					view.setGroupID(m_ImageController.getCurrentSuperimposeGroupId());
					// A second view is attached as sub-image 1 only when the UI has a second
					// orientation and a second volume is available.
					if (orientations.length > 1 && m_ImageController.imageAvailable(1)) {
						CView3d view2 = orientations[1].getView(getCurrentUI());
						view2.setViewName(inputs);
						view2.setViewType(12);
						LinkedList<ViewAttrib> attributes2 = new LinkedList<ViewAttrib>();
						LinkedList<ViewAttrib> crossAttribs2 = view2.getViewAttributes();
						if (crossAttribs2 != null) {
							attributes2.addAll(crossAttribs2);
						}
						view2.setViewAttributes(attributes2);
						view2.setGroupID(m_ImageController.getCurrentSuperimposeGroupId());
						view.setSubImageView(1, view2);
					}

					m_ImageController.addVoxelCubeView(0, view, 1);
				}
				if (dup) {
					JOptionPane.showMessageDialog(this, ResImg3D.MSG_DUPLICATE_VIEW_NAME,
							ResImg3D.L_DUPLICATE_VIEW_NAME, JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}


	public void onResetView() {
		getCurrentUI().resetView();
	}


	public void onMoveImageToOtherPatient(CImage image) {
		Frame modalCompFrame = m_App.getMainFrame();

		if (!m_PermissionService.checkAnyPermissionWithAuthDlg(76)) {
			return;
		}

		PatientSelectionDlg patientSelectionDlg = new PatientSelectionDlg(modalCompFrame, m_App.getResourceProxy(),
				false);
		patientSelectionDlg.setVisible(true);
		if (patientSelectionDlg.getReturnValue() == 0) {
			CPatient cpatient = patientSelectionDlg.getSelectedPatient();
			// Moving an image to the patient it already belongs to is refused.
			if (cpatient.getPersonID() == m_CPatient.getPersonID()) {
				JOptionPane.showMessageDialog(this, ResImg.MSG_YOU_SELECTED_CUR_PATIENT, ResImg.L_MOVE_IMAGE,
						JOptionPane.WARNING_MESSAGE);
				return;
			}

			// copy the imageinfo to a new imageinfo and update the updatestamp
			ImageInfo imageInfo = new ImageInfo(image.getImageInfo());
			imageInfo.setPatientID(cpatient.getPersonID());
			imageInfo.setUpdatedBy(m_CUser.getPersonID());
			imageInfo.setUpdatedDate(0);
			imageInfo.setUpdatedTime(0);
			CImage image2update = new CImage(imageInfo, null);

			try {
				m_ImagingProxy.updateImage(image2update);
				
				String msg = ResImg.MSG_IMG_MOVED_TO + " "
						+ cpatient.getName(RxSettings.getGN(RxSettings.KEY_GN_PERSON_NAME_DISPLAY_ORDER, 0));
				JOptionPane.showMessageDialog(this, msg, ResImg.L_MOVE_IMAGE, JOptionPane.PLAIN_MESSAGE);
			} catch (Throwable th) {
				RxLogWriter.LOG.catching(th);
				String msg = ResImg.E_UPDATE_IMAGE + " " + image.getImageID() + "\n" + th;
				RxLogWriter.LOG.info(msg, true);
				JOptionPane.showMessageDialog(this, msg, ResImg.L_MOVE_IMAGE, JOptionPane.ERROR_MESSAGE);
				return;
			}

			int imageId = image.getImageID();

			// drop the moved image from the list of this patient
			if (m_CTImages != null) {
				ListIterator<ImageInfo> itr = m_CTImages.listIterator();
				while (itr.hasNext()) {
					ImageInfo info = itr.next();
					// compare ID and remove
					if (info.getImageID() == imageId) {
						itr.remove();
					}
				}
			}
			boolean resetCurrentImage = true;
			setImageList(m_CTImages, false, resetCurrentImage);
		}
	}


	public void process2DImage(LinkedList<CDecodedImage> cdimages, boolean colorImage,
			ProgressMonitor pm, boolean setSelected, boolean profaceImage, boolean closePrevious) {
		// This overload always passes false for the extra flag.
		process2DImage(cdimages, colorImage, pm, setSelected, profaceImage, closePrevious, false);
	}

	public void process2DImage( LinkedList<CDecodedImage> cdimages, boolean colorImage, ProgressMonitor pm, boolean setSelected, boolean profaceImage, boolean closePrevious, boolean savingSlices)
	{
		// Counting starts at 1, so the note reads "1/n" for the first image and "n/n" for the
		// last.
		int count =1; 
		for(CDecodedImage cdimage : cdimages) {
			if(pm != null) {
				pm.setProgress(count);
				pm.setNote(ResImg3D.L_SAVE2D_INSERT_TO_DATABASE+" "+count+"/"+cdimages.size());
			}

			byte[] arrImage = null;
			{
				try {

					ImageInfo imageInfo = cdimage.getImageInfo();
					imageInfo.setImageFormat("png");
					imageInfo.setPatientID(m_CPatient.getPersonID());
					imageInfo.setUpdatedBy(m_CUser.getPersonID());
					imageInfo.setUpdatedDate(0);
					imageInfo.setUpdatedTime(0);
					imageInfo.setImageID(0);
					BufferedImage origImage = cdimage.getOrigImage();
					arrImage = ImageTools.getImageAsByteArr(origImage, "png");
					int bitDepth = ImageTools.getBitDepth(origImage);

					imageInfo.setBitDepth(bitDepth); //might be 0
					imageInfo.setImageSize(arrImage.length);

				} catch (Throwable e) {
					String msg = ResImg3D.MSG_SAVE2D_FAILED_TO_MAKE_JPEG +"\n" + e;
					RxLogWriter.LOG.info(msg ,true);
					JOptionPane.showMessageDialog(this,  msg , ResImg3D.L_SAVE_2D, JOptionPane.ERROR_MESSAGE);
					// Any encoding failure ends the whole batch. Images already inserted stay
					// stored, the monitor stays open and nothing is shown in the imaging module.
					return;
				}
			}

			// Set the CImage attributes of the 2D image
			try {
				CImage cimage = cdimage.getCImage();

				// A new image instance UID is always created before saving
				cimage.replaceAttribute(CImage.AT_IMAGE_INSTANCE_UID, DicomTools.generateImageInstanceUID(cimage));

				// When saving slices, the thumbnail and JPEG attributes are kept.
				if(!savingSlices) {
					// Clear the stored thumbnail and JPEG data
					cimage.replaceAttribute(CImage.AT_RESLICER_INSTANCE_UID, null);
					cimage.replaceAttribute(CImage.AT_SERIES_INSTANCE_UID, null);
				}
				

				String studyInstanceUID = cimage.getStringAttrib(CImage.AT_STUDY_INSTANCE_UID);


				// Patch a missing study instance UID for the volume and the 2D image
				if(!profaceImage && (studyInstanceUID == null || studyInstanceUID.length() == 0) && m_ImageController.imageAvailable()) {
					studyInstanceUID = m_ImageController.getCImage().getStringAttrib(CImage.AT_STUDY_INSTANCE_UID);

					if(studyInstanceUID == null || studyInstanceUID.length() == 0) {
						studyInstanceUID = DicomTools.generateUID(0);
						m_ImageController.getCImage().replaceAttribute(CImage.AT_STUDY_INSTANCE_UID,  studyInstanceUID);
						RxLogWriter.LOG.debug("Img3DModule:process2DImage:adding StudyInstanceUID to volume:"+studyInstanceUID);
					}
					cimage.replaceAttribute(CImage.AT_STUDY_INSTANCE_UID, studyInstanceUID);
				}
				else {
					RxLogWriter.LOG.debug("Img3DModule:process2DImage:using volume original StudyInstanceUID:"+studyInstanceUID);
				}


				//Set the width and height
				cimage.replaceAttribute(CImage.AT_WIDTH, cdimage.getOrigImage().getWidth());
				cimage.replaceAttribute(CImage.AT_HEIGHT, cdimage.getOrigImage().getHeight());

				cimage.replaceAttribute(CImage.AT_DICOM_STORAGE , 3);
				cimage.replaceAttribute(CImage.AT_DICOM_STORAGE_CMT, 0 );

				cimage.replaceAttribute(CImage.AT_DICOM_STORAGE_CMT, 0.0 );

				if(m_WorklistEntry != null) {
					PMDcmTools.addWorklistInfo(cimage, m_WorklistEntry);
				}
				// Otherwise copy the worklist info from the volume or from the current surface scan
				else if (!profaceImage) {
					if(m_ImageController.getCImage() != null) {
						PMDcmTools.copyWorklistInfo(m_ImageController.getCImage(), cimage);
					}
				}
				else if(m_SurfaceController.getCurrentScan() != null)
					PMDcmTools.copyWorklistInfo(m_SurfaceController.getCurrentScan(), cimage);


				PMDcmTools.addWorkstationInfo(cimage);

				if(!colorImage) {
					
					//Save the current levels and add an op to store the current view values, unless the image already has one

					if(cimage.getAttrib(CImage.AT_DICOM_LEVEL) != null)
						RxLogWriter.LOG.debug("Img3DModule:process2DImage:already has levels attrs");
					
					boolean haslevelsop = false;
					if(cimage.getImageOps() != null) {
						for(CImageOp op: cimage.getImageOps()) {
							if(op.getOperationCode() == 2)
								haslevelsop = true;
						}
					}
					if(haslevelsop )
						RxLogWriter.LOG.debug("Img3DModule:process2DImage:already has levels op");


					// The stored window centre is the voxel cube level shifted down by 1000 and
					// never below -1000. For example, level 1400 gives centre 400, and level 500
					// gives -500. The width is kept at 1 or more.
					cdimage.m_WindowCenter = m_ImageController.getVoxelCubeLevel() + Integer.parseInt("-1000");
					cdimage.m_WindowWidth = m_ImageController.getVoxelCubeWindow();

					if(cdimage.m_WindowCenter < Integer.parseInt("-1000")) cdimage.m_WindowCenter = Integer.parseInt("-1000");
					if(cdimage.m_WindowWidth < 1) cdimage.m_WindowWidth = 1;

					cimage.replaceAttribute(CImage.AT_DICOM_LEVEL ,cdimage.m_WindowCenter);
					cimage.replaceAttribute(CImage.AT_DICOM_WINDOW,cdimage.m_WindowWidth);
					
					// The op is added only when none with code 2 exists, but the window attributes
					// 180/181 are overwritten either way.
					if(!haslevelsop) {
						CImageOp cimageOp = new CImageOp(2);
						cimageOp.setGamma(m_ImageController.getGammaValue());
	
						int level = m_ImageController.getLevelValue();
						int window = m_ImageController.getWindowValue();
						// The levels op spans level ± window/2, clamped to 1..4095. For example,
						// level 2000 with window 1000 gives 1500..2500, while level 200 with
						// window 1000 gives -300, which is raised to 1.
						int minval = level-window/2;
						int maxval = level+window/2;
						if(minval<1) minval = 1;
						if(maxval>4095) maxval = 4095;
						cimageOp.setMinVal(minval);
						cimageOp.setMaxVal(maxval);
	
						cimage.addImageOp(cimageOp);
					}
					
				}


				// Store the 2D image to the image database
				boolean returnData = false;
				if(pm != null && !savingSlices) pm.setNote(ResImg3D.L_SAVE2D_INSERT_TO_DATABASE+" "+count+"/"+cdimages.size());
				// Reset the database keys of the marshalled objects
				ArrayList<SyncObject> dbClasses = SynchronizationMarshallingTools.marshallObject(cimage);
				// Keys and change ids are zeroed on every marshalled object before insertImage, so
				// none of the source image's ids reach the insert.
				for (SyncObject so : dbClasses) {
					so.setPrimaryKey(0);
					so.setHistoryID(0);
					so.setLocalChangeID(0);
					so.setMasterChangeID(0);
					so.setOriginalLocalID(0);
				}
				CImage imageRS2 = ImageTools.insertImage(m_ImagingProxy, m_CPatient, null, cimage, arrImage,
						m_ClientWorkstation.getDeviceID(), returnData,
						false);
				


				// Make sure we have the same attribute data in the CDecodedImage than it is stored in the database

				cdimage.getCImage().updateContents(imageRS2);

			}     
			catch (Throwable t) {
				RxLogWriter.LOG.catching(t);
				String msg = ResImg3D.MSG_SAVE2D_FAILED_TO_SAVE_IMAGE +"\n" + t;
				RxLogWriter.LOG.info(msg , true);
				JOptionPane.showMessageDialog(this, msg, ResImg3D.L_SAVE_2D, JOptionPane.ERROR_MESSAGE);
				// Same as above: a failed insert aborts the remaining images and skips the display
				// step below.
				return;
			}

			// Levels are applied to the displayed image only when an imaging module is attached.
			if(m_ImagingServices != null) {
				if(pm != null && !savingSlices) pm.setNote(ResImg3D.L_SAVE2D_APPLY_LEVELS+" "+count+"/"+cdimages.size());
				cdimage.regenerateImage();
			}
			
			count++;
		}
		

		if(pm != null) pm.close(); 

		// Show the saved images in the imaging module

		if(savingSlices && m_ImagingServices != null) {

			((XRayModule)m_ImagingServices).setSelectedWithCDImageStack(cdimages);
		}
		else if(m_ImagingServices != null) {
			if(!savingSlices) {
				if(setSelected)
					m_ImagingServices.setSelectedWithCDImages(cdimages);
				else
					((XRayModule)m_ImagingServices).insertCDImages(cdimages, closePrevious);
			}
		}
		
	}



	@Override
	public void exportSTL() {
		// Does nothing while no volume is loaded.
		if(!m_ImageController.imageAvailable()) return;

		int oldmode=0;
		int oldthres=0;
		double oldtransp=0;
		if(m_RendererPanel != null) 	{
			oldmode = 	m_RendererPanel.getMode();
			oldthres = m_RendererPanel.getThreshold();
			oldtransp = m_RendererPanel.getTransparency();

			// Modes below 3 are switched to the solid preset (mode 5, threshold 1100) for export.
			// The previous mode, threshold and transparency are handed to the dialog, and they
			// stay 0 when there is no renderer panel.
			if(oldmode < 3) { //Set to 3DSOLID mode with some defaults

				RendPreset rp = new RendPreset();
				rp.setMode(5);
				rp.setTransparency(0);
				rp.setThreshold(1100);
				rp.setBrightness(2500);
				rp.setSmoothing(true);
				RendOptions.setPreset(m_VoxelCubeUI, m_ImageController, m_RendererPanel, rp);

			}
		}
		ExportSTLDlg exp = new ExportSTLDlg(m_App.getMainFrame(), m_ImageController.getCImage(), m_RendererPanel, oldmode, oldthres, oldtransp);
		exp.setVisible(true);
	}


	@Override
	public void exportImplantsToMaterialise() {
		exportImplantsToMaterialise(0);
	}


	/**
	 * Recipient 0 is the default order, 1 proceeds without implants and 2 uses the 360 dialog.
	 * Nothing happens without export permission, and errors are only logged.
	 */
	public void exportImplantsToMaterialise(int recipient) {
		if (!m_PermissionService.authorizedForExport())
		{ return;	}
		RxLogWriter.LOG.debug("Img3DModule:exportImplantsToMaterialise:"+recipient);

		if(m_featureQueryHelper.isImplantEnabled()) {

			try {
				LinkedList<CImplant> imps = m_ImageController.getCImage().getImplants();
				// An empty implant list stops every recipient except 1, including recipient 2.
				if((imps == null || imps.isEmpty()) && recipient != 1) {
					JOptionPane.showMessageDialog(m_App.getMainFrame(), null, ResImg3D.MSG_ORDER_GUIDE_NO_IMPLANTS, JOptionPane.INFORMATION_MESSAGE);
					return;
				}  
				// Count the implants that are not imported surfaces
				int impc = 0;
				// Implants from imported surfaces do not count toward the guide order.
				if(imps != null) {
				  for(CImplant i : imps) {
					if(!STLImportDialog.SURFACE_MANUFACTURER.equals( i.getImplant().getManufacturer()))
						impc++;
				  }	
				}
				GuideOrder pm;

				// Recipient 2 opens its own dialog without checking the implant count.
				if(recipient == 2)
				{
					GuideOrder360Imaging orderDialog = new GuideOrder360Imaging(this.getAppFrame(), this, m_ImageController, m_ActionController);
					orderDialog.setVisible(true);
					return;
				}
				else if(impc > 0 || recipient == 1)
				  pm = new GuideOrder(this, m_ImageController, m_ActionController, recipient);
				else { 	
					JOptionPane.showMessageDialog(m_App.getMainFrame(), null, ResImg3D.MSG_ORDER_GUIDE_NO_IMPLANTS, JOptionPane.INFORMATION_MESSAGE);
					return;
				 }
				 pm.setVisible(true);
			}
			catch(Exception ex) {
				RxLogWriter.LOG.error(ex);
			}


		}
		else JOptionPane.showMessageDialog(m_App.getMainFrame(), null, ResImg3D.L_IMPLANT_NOT_INITIALIZED, JOptionPane.INFORMATION_MESSAGE);
	}



	protected LinkedList<String> onExportImage(boolean bDDXCloud,boolean useDefaults) {
		// Exports with no explicit path, name or extras, and with binning 1.
		return onExportImage(bDDXCloud,useDefaults, null, null, false, false, false, false, false, 1);
	}


	protected void onExportImageSTL() {
		if (!m_PermissionService.authorizedForExport())
		{ return;	}
		PlanElementSTLExporter.Dialog 	exporterDlg;

		exporterDlg = new PlanElementSTLExporter.Dialog(
				this, m_ImageController, m_RendererPanel, m_BaseProxy, m_ClientWorkstation.getDeviceID());
		exporterDlg.setVisible(true);
	}


	
	/**
	 * Returns at once. On the volume tab the export runs on a background thread, so the list does
	 * not mean the export has finished. For the DDX cloud it holds only a placeholder entry.
	 */
	public LinkedList<String> onExportImage(final boolean bDDXCloud, final boolean use_defaults, final String path_in, final String name_in, final boolean multiframe_in,
		final boolean include_pro, final boolean pro_format, final boolean include_fitted, final boolean skip_volume, final int binning_in) {
			
		alternativeImagePathList = new LinkedList<String>();	
		
		if (!m_PermissionService.authorizedForExport())
		{ return alternativeImagePathList;	}
		getCurrentUI().setDefaultEditState(); //stop the manual mode

		final boolean surface_tab;
		// Card "S" is the surface tab, which is exported through exportSurfaceImage instead of the
		// volume path.
		if(m_MainCardLayout.getCurrentCard().equals("S")) surface_tab = true;
		else surface_tab = false;

		if(surface_tab) {
			boolean bRet = exportSurfaceImage(bDDXCloud, use_defaults, path_in, name_in, multiframe_in,
					include_pro, pro_format, include_fitted, skip_volume , binning_in);
			if(bDDXCloud) {
				if(bRet==false) 
					return alternativeImagePathList;
				else {
					String dummy = "DDXExport_Dummy";
					alternativeImagePathList.add(dummy);
				}
			}
		}
		else {
			
			final boolean useCloud                  = bDDXCloud;
			String cloudFileName                    = "";
			String cloudFolder                      = "";

			if (useCloud) {
				CImage cimage = null;
				try {
					cimage = m_ImageController.getCImage();
				}
				catch (Exception e) {
					RxLogWriter.LOG.error("Img3DModule:onExportImage() - Failed to get CImage of 3D volume", e);
				}
				// get export path and filename
				cloudFolder = m_DDXServices.getExportFolderName();
				LinkedList<ImageAttrib> attribs = cimage.getAttributes();
				cloudFileName = "3Dvolume";
				int nAttribLen = attribs.size();
				for(int j = 0; j < nAttribLen; j++) {
					ImageAttrib imgAtt = attribs.get(j);
					// The cloud file name comes from the first type 3 attribute, the same code
					// process2DImage fills with the image instance UID. If there is no such
					// attribute, the name stays "3Dvolume".
					if ( imgAtt.getAttribType() == 3) {
						cloudFileName = imgAtt.getStringValue();
						break;
					}
				}
			}
			final String cloud_path_in      = cloudFolder;
			// Cloud names get a "3D_" prefix, for example "3D_3Dvolume".
			final String cloud_name_in      = (bDDXCloud ? "3D_"+cloudFileName : cloudFileName);

			// Each export replaces the reference to the previous thread without waiting for it.
			export_progressthread = new Thread("Export3DThread "+RxTimeTools.getDateTimeString())
			{
				@Override
				public void run() {
					if(useCloud) {
						// define export parameters
						boolean use_defaults1 = bDDXCloud;
						boolean include_pro1 = true;
						boolean pro_format1 = false;
						boolean include_fitted1 = true;
						boolean skip_volume1 = false;
						boolean multiframe = true;
						// Binning from settings is clamped to 1..3, so 0 becomes 1 and 5 becomes
						// 3.
						int binning = m_SettingsDelegator.getIntVal(10);
						if (binning < 1) {
							binning = 1;
						}
						else if (binning > 3 ) {
							binning = 3;
						}
						
						// This builds a file name such as folder + separator + "3D_name.dcm",
						// which is registered before the export writes it.
						String filePathName = cloud_path_in + FileTools.getFileSeparator() + cloud_name_in + ".dcm";
						m_DDXServices.setExportFileName(filePathName);

						LinkedList<String> imgList = export3DCase(use_defaults1, cloud_path_in, cloud_name_in, multiframe, include_pro1, pro_format1, include_fitted1, skip_volume1, binning, true, false, false, 0, "en", false, false);

						// collect the image info and attributes of the exported volume
						ImageInfo[] imageInfos = null;
						LinkedList<ImageAttrib>[] imageAttribs = null;
						ImageInfo imgInfo = null;

						// Export info is collected only when export3DCase returned at least one
						// path, and it always describes the single loaded volume.
						if(imgList != null && imgList.size() >= 1) {

							CImage cimage = m_ImageController.getCImage();

							imgInfo = cimage.getImageInfo();

							int numImages = 1;
							imageInfos = new ImageInfo[numImages];
							imageInfos[0] = imgInfo;
							imageAttribs = new LinkedList[numImages];

							LinkedList<ImageAttrib> attribs = cimage.getAttributes();
							imageAttribs[0] = attribs;
						}

						// DDX info is created only when a view controller exists and something was
						// exported.
						if(m_DDXViewController != null && (imageInfos != null || imageAttribs != null)) {
							createDDXInfo(imgInfo, imageAttribs);
						}

					}
					else
						export3DCase(use_defaults, path_in, name_in, multiframe_in, include_pro, pro_format, include_fitted, skip_volume, binning_in, false, false, false, 0, "en", false, false);
				}
			};
			export_progressthread.start();				
		}

		if (bDDXCloud) {
			String dummy = "DDXExport_Dummy";
			alternativeImagePathList.add(dummy);
		}
		return alternativeImagePathList;
	}

	
	/**
	 * Always returns an empty list, since the 4D export runs later on its own thread with
	 * defaults, multiframe and fitted items enabled.
	 */
	public LinkedList<String> onExport4D(String path_in, String name_in, boolean includeViewer, int platformTypeForViewer, String viewerLanguage, boolean skipViewerLauncher, boolean includePOICoordinates)
	{
		alternativeImagePathList = new LinkedList<String>();		
		
		if (!m_PermissionService.authorizedForExport())
		{ return alternativeImagePathList;	}
		getCurrentUI().setDefaultEditState(); //stop the manual mode

		
		
		export_progressthread = new Thread("Export3DThread "+RxTimeTools.getDateTimeString())
		{
			@Override
			public void run() {
					export3DCase(true,path_in, name_in, true, false, false, true, false, 1, false, true, includeViewer, platformTypeForViewer, viewerLanguage, skipViewerLauncher, includePOICoordinates);
			}
		};
		export_progressthread.start();			
		return alternativeImagePathList;
	}

	
	
	
	
	//-----------------------------------------------------------------------------------------------
	// exports to cd 
	//-----------------------------------------------------------------------------------------------
	//
	
	/**
	 * Exports the current 3D case, interactively or with the given defaults.
	 * @return the list of exported image paths, or null if cancelled or failed
	 */
	private LinkedList<String> export3DCase( boolean use_defaults , String path_in , String name_in , 
			boolean multiframe_in , boolean include_pro , boolean pro_format , boolean include_fitted  ,
			boolean skip_volume , int binning_in , boolean bDDXCloud , 
			boolean includeJaws 					,		
			boolean includeViewer					,		
			int	platformTypeForViewer				,	
			String viewerLanguage					,		
			boolean skipViewerLauncher				,		
			boolean include4DPOICoords              )
		{
		
		//
		// each export operation the list is newly built
		alternativeImagePathList = new LinkedList<String>();

		//
		// put up dialog 
		final Export3DDlg dlg = 
			new Export3DDlg	( 	this.m_App , m_ActionController ,  m_ButtonExport  , m_ImageController.getPixelSizeMM()  ,
								bDDXCloud , isRenderingEnabled());
		//
		//
		boolean isSurgeryModule = false;
		// The surgery path is chosen only when the main card layout currently shows the "SU" card.
		if(m_MainCardLayout.getCurrentCard().equals("SU")) {
			isSurgeryModule = true;
		}
		//
		// determine whether to show the dialog 
		boolean showdialog =  ( !use_defaults || 
								(path_in==null) ||
								(name_in==null));
		
		//
		//
		if( showdialog )
		{
		
			// set initial folder if required 
			//
			if (bDDXCloud)
			{
				// set user settings temporarily
				dlg.setFolder(path_in);
				dlg.setFileName(name_in);
				// In cloud mode the caller's folder, name and multiframe choice preset the dialog.
				// A multiframe export maps to export type 0, and type 0 later selects enhanced CT.
				dlg.setExportType( multiframe_in ? 0 : 1);
			}
			
			if(isSurgeryModule) {
				RxLogWriter.LOG.info("3DExport initiated from Surgery module");
				dlg.setSurgeryMode();
			}
			
			UITools.centerOnComponent (this, dlg);
			dlg.setVisible (true);
			// Anything other than 0 counts as a cancel, and the method returns null instead of the
			// path list.
			if(dlg.getReturnValue () != /*JOptionPane.OK_OPTION*/0)
			{
				return null;
			}
			
		}
		else
		{
			// non-interactive export 
			// set user settings temporarily
			dlg.setFolder(path_in);
			dlg.setFileName(name_in);
			dlg.setExportType( multiframe_in ? 0 : 1);
			
			dlg.setViewerPlatform(platformTypeForViewer);
			
			dlg.setExportLanguage(viewerLanguage);
			
			dlg.setLauncherAutostart(skipViewerLauncher);
			
		
		}
	
		// export parameters from dialog 
		//
		int factor = showdialog ? dlg.getRescaleFactor() : binning_in;
		// Non-interactive exports always use 12 bits, so they always take the burnOverlayModels
		// branch below.
		int bitdepth = showdialog ? dlg.getBitDepth() : 12;
		boolean	includeAnnotations = showdialog ? dlg.getIncludeAnnotations() : false;
		boolean	burnNervesAndImplants = showdialog ? dlg.getBurnNervesAndImlants() : false;
		boolean	includeNervesAndImplants = showdialog ? dlg.getIncludeImplantsAndNerves() : false;
		boolean	exportcropped = showdialog ? dlg.getExportCropped() : false;
		boolean	anonymize = showdialog ? dlg.getAnonymize () : false;
		// Without the dialog, include_pro asks for a face export and pro_format picks the format:
		// true gives proface, false gives OBJ.
		boolean includeproface     =  showdialog ? dlg.getExportProface()  : ( include_pro && pro_format  ); 
		boolean includeprofaceObj  =  showdialog ? dlg.getExportProfaceObj() : ( include_pro && !pro_format );  
		// 
		boolean includeFitted   = showdialog ? dlg.getExportIoScan() : include_fitted;
		// Non-interactive segmented-teeth export follows include_fitted; there is no separate flag
		// for it.
		boolean includeSegmentedTeeth = showdialog ? dlg.getExportSegmentedTooth() : include_fitted;
		boolean includeSegmentedJaws = showdialog ? dlg.getExportSegmentedJaws() : includeJaws;
		boolean burnOutSegmentedTooth = showdialog ? dlg.getBurnOffSegmentedTooth() : false;
		
		// The export case fills the shared list, so every path it writes ends up in the returned
		// list.
		ExportCase exportCase 	= 	new ExportCase( m_ImagingProxy  );
		exportCase.setPathList(alternativeImagePathList);
		//
		exportCase.setIncludeAnnotations( includeAnnotations );
		// Nerves and implants are exported only when feature 103 or 104 is licensed, whatever the
		// dialog says.
		exportCase.setIncludeImplantsAndNerves( includeNervesAndImplants && 
				(m_App.isFeatureLicensed(103) || 
				 m_App.isFeatureLicensed(104) ) );
		//
		exportCase.setIncludeIOScans( includeFitted );
		exportCase.setIncludeSegmetedTooth( includeSegmentedTeeth && m_App.isFeatureLicensed(156) , false);
		exportCase.setIncludeSegmentedJaws( includeSegmentedJaws && isSegmentationEnabled() );
		exportCase.setIncludeJawTrackingPOICoordinates(include4DPOICoords);
		//
		m_AutoStart = dlg.getLauncherAutostart();
		
		// This is read from the dialog in both modes. Without the dialog it holds the value set
		// from multiframe_in.
		int 		exportType = dlg.getExportType (); 
		boolean 	exportOriginal = showdialog ? dlg.getExportOriginal() : true;
		boolean 	compressImage = showdialog ? dlg.getExportCompressed() : false;
		boolean		createNewImage = showdialog ? dlg.getExportAsNewImage() : false;
		//
		boolean 	enhancedCT = (exportType == 0)|| createNewImage;
		//
		boolean 	createISOImage = showdialog ? dlg.getExportToISOImage() : false;
		// When a new image is created, the dialog's viewer checkbox is ignored and includeViewer
		// decides.
		boolean		exportWithViewer = ((showdialog) && (!createNewImage)) ? dlg.getExportWithViewer()      : includeViewer ;
		int			viewerType = dlg.getViewerPlatform();
		boolean		writeToCD = showdialog ? dlg.getExportToCD() : false;
		int			burningSpeed = showdialog ? dlg.getBurningSpeed() : -1;
		String		exportLanguage = dlg.getExportLanguage();
			
		// 
		if(writeToCD || createISOImage || createNewImage) {
			// transient folder in the temp directory 
			m_ExportFolder	=	System.getProperty( "java.io.tmpdir" ) + "viewer"+File.separator;
			File	fExportFolder = new File( m_ExportFolder );
			if(fExportFolder.exists()) {
				FileTools.deleteAllFiles(fExportFolder);
			}
			fExportFolder.mkdirs();
		} else {
			m_ExportFolder	=	dlg.getFolder();
			
			//
			//
			if(!m_ExportFolder.endsWith( File.separator)){
				m_ExportFolder+=File.separator;				
			}
			File	fExportFolder = new File( m_ExportFolder );
			fExportFolder.mkdirs();
		}
		
		
		// 
		// show a wait dialog 
		//
		m_ProgressMonitor = new ProgressMonitor( 	this , 
											  		ResImg3D.L_EXPORT , ResImg3D.MSG_WRITING_DATA  , 0 , 100 ); 
		// Both delays are zero so the monitor shows at once instead of after the default wait.
		m_ProgressMonitor.setMillisToDecideToPopup(0);
		m_ProgressMonitor.setMillisToPopup(0);
		m_ProgressMonitor.setProgress(1);
		
		
		//
		RawImage original = null;
		//
		boolean	success = false;
		//
		boolean newalloc = false;
		
		//---------------------------------------
		// image transformations as required 
		//---------------------------------------
		//
		CImage cimage = null;
		
		//
		try 
		{
			if (exportOriginal)
			{
				// With factor 1 this is the controller's own image, not a copy. Its raw data is
				// copied below before anything modifies it.
				if(factor == 1) {
					// 
					// export original - no rescaling needed
					cimage = m_ImageController.getCImage();
				}
				else {
					RxLogWriter.LOG.debug(  "Img3DModule:onExportImage:getting downsampled:" + factor );
					cimage = m_ImageController.getDownSampledCImage( factor );
					//
					// we have a re-allocation of the raw data 
					newalloc = true;
				}
			}
			else
			{
				//
				// export scaled - create a rescaled volume image 
				cimage = 	m_ImageController.getScaledCImage
								( factor , 
								  2 , 
								  getCurrentUI().getUIKey().equals("E") ? m_ExplorerOrientations[0] : m_PanoramicOrientations[0]);

				//
				// we have a re-allocation of the raw data 
				newalloc = true;
			}
			
			//
			//
			m_ProgressMonitor.setProgress(10);

		}
		catch( Throwable e )
		{
			RxLogWriter.LOG.catching(e);
			String msg = ResImg3D.MSG_EXPORT_FAILED_TO_PREPROCESS;
			RxLogWriter.LOG.error(msg,e);
			msg+="\n";
			msg+=e;
			JOptionPane.showMessageDialog( this , msg, ResImg3D.L_EXPORT, JOptionPane.ERROR_MESSAGE);
			return null;
		}
		
		System.runFinalization();
		
		//---------------------------------------
		// export the prepared image 
		//---------------------------------------
		//
		if (cimage != null)
		{
			original = cimage.getRawImage();

			//
			// if we do not re-allocate 
			// then copy the rawimage to store and restore
			if((!newalloc) && (original != null))
			{
				RawImage tmpRawImage = new RawImage( original );
				cimage.setRawImage(tmpRawImage);
				newalloc = true;
			}
			
			
			// burn overlays, or set a new maximum value for non-12-bit exports 
			//
			if( (bitdepth == 12) || burnNervesAndImplants || burnOutSegmentedTooth)
			{
				burnOverlayModels( cimage ,  bitdepth ,  burnNervesAndImplants , 
						           burnOutSegmentedTooth , exportOriginal , 
						           factor , newalloc );
			}
			else
			{
				cimage.getRawImage().setMaxValue(32767);
				
			}

			//
			// crop the volume if requested 
			// ATTENTION: maxValue has to be set before 
			if (exportcropped)
			{
				Point3d cropOrigin =  m_ActionController.getCropOrigin();
				Point3d crop =  m_ActionController.getCrop();				
				ImageTools.cropRawImage( cimage.getRawImage() , cropOrigin , crop , factor );
			}
			
			
			//
			//
			CStudy cstudy = null;
			setCursor( this.WAIT_CURSOR );
			//
			//
			String imageFolder = m_ExportFolder + ExportTools.VIEWER_EXPORT_IMAGE_FOLDER + FileTools.getFileSeparator() + dlg.getFileName() + FileTools.getFileSeparator();
			String imagePath = null;
			String imageStem = null;
				
			//
			try 
			{
				
			
				//  
				// store the current orientation 
				//
				boolean exportCImageData = !exportcropped && exportOriginal && factor == 1; 
				// View state and the export hook run only when the controller's unmodified
				// full-size data is written. A dirty image is pushed back to the controller first.
				if(exportCImageData) {
					m_ImageController.storeCurrentView();
					m_ActionController.onExport(false);
					if( cimage.isDirty() ) m_ImageController.updateImage( this , cimage );	
				}
								
				//
				CDecodedImage cdi = new CDecodedImage( cimage );
				// The window center is the cube level shifted by -1000. For example, a level of
				// 1500 gives a center of 500.
				cdi.m_WindowCenter = (m_ImageController.getVoxelCubeLevel() + Integer.parseInt( "-1000") );
				cdi.m_WindowWidth = m_ImageController.getVoxelCubeWindow();
				cdi.setMaxValue(cimage.getRawImage().getMaxValue());
				//                                      

				exportCase.setCDecodedImage( cdi );

				// 
				// setup path and store 
				//
				
				if (isSurgeryModule) { // DCMSR 
					// Surgery case export and the mesh matrix are enabled only if the image
					// carries attribute 1802.
					ImageAttrib surgeryAttr = cimage.getAttrib(CImage.AT_SEGMENT_TYPE);
					if(surgeryAttr != null) {
						exportCase.setEnableSurgeryCaseExport(true);
						exportCase.setIncludeMeshOrientationAsMatrix(true);
					}
				}
				
				//
				//
				imageStem = dlg.getFileName();
				if(exportWithViewer) {
				
					File	fImageFolder = new File( imageFolder );
					fImageFolder.mkdirs();
				}
				else {
					// Without a viewer an empty name becomes "foo", and files go straight into the
					// export folder.
					if(imageStem.length()==0){
						imageStem = "foo";
					}
					imageFolder =  m_ExportFolder;
				}
				
				//
				// add extension .DCM for enhanced CT format
				//
				if (enhancedCT)
				{
					// The check ignores case. "case.DCM" keeps its path as typed, and the stem
					// becomes "case".
					if (!imageStem.toLowerCase().endsWith( ".dcm" ))
					{
						// 
						// filename doesnt contain .DCM
						//
						imagePath = imageFolder + imageStem + ".dcm";
					}
					else 
					{
						// remove .DCM 
						imagePath = imageFolder + imageStem;
						imageStem = imageStem.substring( 0 , imageStem.length() - 4 );
					}
				}
				else 
				{
					// Non-enhanced exports write several files, so the path is a prefix ending in
					// "_".
					imagePath = imageFolder + imageStem + "_";
				}
                
				
				//
				if(exportWithViewer) { 
					m_ProgressMonitor.setNote( ResImg3D.MSG_CDR_PREPARE_VOLUME );
				}
				
				// store and export / potentially anonymized 
				//
				exportCase.setPathName( imagePath );
                 
				// proface extension fields 
				double pixelSize     = m_ImageController.getPixelSizeMM();
				// The largest axis is used. For example, 400x400x300 gives 400.
				int    cubeVoxelSize = Math.max	( 	m_ImageController.getSizeX()  ,   
													Math.max( m_ImageController.getSizeY() , m_ImageController.getSizeZ()));
				
				exportCase.setProfacePixelSizeMM( pixelSize );
				exportCase.setProfaceCubeVoxelSize( cubeVoxelSize );
				exportCase.setCpatient(this.m_CPatient);
				
				//
				//
				int nCompressMode = 0 ;
				// Compression mode stays 0 unless the user ticks compression. Non-interactive
				// exports never compress.
				if (compressImage) {
					nCompressMode = 195; 
				}
				
				exportVolumeAndMetadata(skip_volume, anonymize, 
						false, includeproface, 
						includeprofaceObj, exportCase, 
						nCompressMode, enhancedCT, 
						cstudy, imageFolder, imageStem, 
						exportCImageData, bDDXCloud, true);
				
				// Set only when the volume write succeeds. A later burn, ISO or import failure is
				// logged but leaves this true.
				success = true;
                
			}
			catch(Throwable e)
			{
				RxLogWriter.LOG.catching(e);
				String msg =  ResImg3D.MSG_IMAGE_EXPORT_FAILED  + "\n" + imagePath + "\n" + e;
				RxLogWriter.LOG.info(msg, true);
				JOptionPane.showMessageDialog(this,msg, ResImg3D.L_EXPORT, JOptionPane.ERROR_MESSAGE);	
			}
			finally
			{
				setCursor( this.DEFAULT_CURSOR );
			}
			
			try 
			{
				//
				//
				if (writeToCD)
				{
					// The burn step reports progress from 25 to 100 on the shared monitor.
					ExportTools.exportWithViewerAndBurn(this, 
														m_ExportFolder , 
														m_App , 
														m_ProgressMonitor ,
														25 , 
														100 , 
														exportWithViewer  ,
														viewerType ,
														m_AutoStart , 
														exportLanguage , 
														burningSpeed );
					//
					deleteExportTempFiles();
				}
				else if (createISOImage)
				{
					// The ISO goes to the folder the user picked, named after the image stem, with
					// ".iso" added unless already present in any case.
					String isoImageFilename = (dlg.getFolder() + File.separator + imageStem);
					String isoFolder = (dlg.getFolder() + File.separator);
					File	fExportFolder = new File( isoFolder );
					fExportFolder.mkdirs();
					
					// check iso extension 
					if(!(isoImageFilename.toLowerCase().endsWith(".iso"))){
						isoImageFilename+=(".iso");
					}
					ExportTools.exportWithViewerToISO( 	this, 
														isoImageFilename, 
														m_ExportFolder , 
														m_App , 
														m_ProgressMonitor ,
														25 , 
														100 , 
														exportWithViewer  ,
														viewerType , 
														m_AutoStart ,
														exportLanguage 
													);
					//
					deleteExportTempFiles();
				}	
				else					
				if (exportWithViewer) 
				{
					ExportTools.exportWithViewer( 	this, 
													m_ExportFolder , 
													m_App , 
													m_ProgressMonitor ,
													99 , 
													100 , 
													viewerType ,
													m_AutoStart ,
													exportLanguage
												);
				} 
				else if(createNewImage) {
					try {
						File	expFolder = new File(m_ExportFolder);
				
						if(expFolder.exists()) {
							File[] files = expFolder.listFiles();
							
							CImage importedCImage = null;
							
							for(File f : files) {
								
								// Proface files are imported separately. Each DICOM file in the
								// staging folder is stored as a new image for the current patient.
								if(f.getName().toLowerCase().endsWith(".pro")) {
									onImportProFaceImage(f, false);
								}
								else if(f.getName().toLowerCase().endsWith(".dcm")) {
									
									// 
									// import as virtual image 
									//
									DcmImage dicom = new DcmImage();
									dicom.loadFile(f);
									
									//
									// import the dicom image 
									//
									importedCImage = dicom.getCDImage().getCImage();
									importedCImage.getImageInfo().setPatientID(m_CPatient.getPersonID());
									importedCImage.getImageInfo().setUpdatedBy (m_CUser.getPersonID ());
									// The export name is prefixed only to an existing comment. A
									// null comment stays null and is written back as null.
									String comment = importedCImage.getStringAttrib (CImage.AT_IMAGE_COMMENTS);
									if (comment!=null) {
										comment = dlg.getFileName() + " " + comment;
									}
									
									//
									// add worklist info if a worklist entry is set 
									//
									if(m_WorklistEntry!=null){
										PMDcmTools.addWorklistInfo(importedCImage, m_WorklistEntry);
									}
									else {
										PMDcmTools.addWorkstationInfo(importedCImage);
									}

									//
									// insert scaled data object 
									// return modified image 
									importedCImage = ImageTools.insertImage( m_ImagingProxy , 
											m_CPatient , null , importedCImage , 
											importedCImage.getArrImage() , 
											0 , false, false);
									
									//
									// finalize by storing the imported values 
									IDicomImportMediator dicomImporter = new DicomImportMediator();
									TransferTools.importCImageValues(dicomImporter, m_ImagingProxy, importedCImage, 
											f.getAbsolutePath(), false, m_CPatient, m_CUser , false);
									
									// The comment is replaced after import so that it stays as the
									// prefixed value.
									ImageAttrib commentAttrib = new ImageAttrib();
									commentAttrib.setAttribType(2);
									commentAttrib.setStringValue(comment);
									importedCImage.replaceAttribute(commentAttrib);
									
									//
									//
									DicomTools.generateImageInstanceUID(importedCImage);

									// The next iteration overwrites this image, so after the loop
									// the variable holds only the last imported DICOM file.
									m_ImageController.updateImage(this, importedCImage);
								}
							}
							
							// Temp files are deleted only when at least one DICOM image was
							// imported.
							if(importedCImage!=null) {
								if(m_ProgressMonitor!=null){
									closeProgressMonitor();
								}
								
								//
								// ask the user for visualization 
								//
								int opt = 
									JOptionPane.showConfirmDialog( this , 
											ResImg3D.MSG_IMAGE_ADDED_TO_VOLUMES_LIST  + ". " +
									        ResImg3D.MSG_OPEN_IMAGE_FOR_VIEWING + "?", 
									ResImg3D.L_EXPORT, JOptionPane.YES_NO_OPTION);
								
								//
								if (opt == JOptionPane.YES_OPTION)
								{
									// The current image is cleared before the new one is read from
									// the database and shown.
									setCImage(null, false);
									CImage img = this.readImageFromDB( importedCImage.getImageInfo() , false);						
									setCImage( img , true);
								}
								else
								{
									//
									// just append the imageInfo to the internal list 
									ImageInfo imageInfo = new ImageInfo( importedCImage.getImageInfo() );
									
									if(m_CTImages==null){
										m_CTImages = new LinkedList<ImageInfo>();
									}
									// The new image is placed at the head of the list without
									// becoming the current image.
									m_CTImages.addFirst(imageInfo);
									boolean resetCurrentImage = false;
									setImageList( m_CTImages , false , resetCurrentImage);
								}
									
								//
								//
								deleteExportTempFiles();
							}
						}
					}
					catch(Exception e) {
						
						RxLogWriter.LOG.catching(e);
					}
				}
			}
			catch(Throwable e) {	
				
				
				RxLogWriter.LOG.catching(e);
			}
			finally
			{
				//
				// restore the original raw data 
				cimage.setRawImage(original);
			}
		}
			
		
		//
		//
		if(m_ProgressMonitor!=null){
			closeProgressMonitor();
		}

		//
		//
		if(success) 
		{
			try
			{
				// Dialog settings are saved only after the volume was written successfully.
				dlg.updateSettings(m_BaseProxy, m_ClientWorkstation.getDeviceID());
			}
		    catch(Throwable e)
		    {
		    	RxLogWriter.LOG.catching(e);
				String msg = e.getMessage();
				RxLogWriter.LOG.info(msg, true);
				JOptionPane.showMessageDialog(this, msg, ResImg3D.L_EXPORT, JOptionPane.ERROR_MESSAGE);	
		    }
		}
		
		if (bDDXCloud) {
			//
			// marker entry telling the caller that the export has finished 
			String dummy = "DDXExport_Dummy";
			// In cloud mode a marker entry is always appended once the export gets this far,
			// whether or not it succeeded.
			alternativeImagePathList.add(dummy);
		}
		return alternativeImagePathList;
	}

	
	public void exportVolumeAndMetadata(boolean skip_volume, boolean anonymize, boolean anonymizeNameOnly, boolean includeproface, boolean includeprofaceObj, ExportCase exportCase,int nCompressMode,boolean enhancedCT,CStudy cstudy,String imageFolder,String imageStem,boolean exportCImageData,boolean bDDXCloud, boolean convertProToObj)throws Exception{

		// Registered first so that the export steps below that take only the case can reach this
		// module's 3D services.
		exportCase.setImagingServices3D(this);
		
		LinkedList<String> exportedNames = new LinkedList<String>();
		// When the case updates an existing case in a cloud chain, the volume export is skipped
		// and only overlays and metadata are written.
		if (exportCase.isIncrementialUpdateEnabled()) {

			boolean isUpdateToExistingCase = exportCase.getCloudCase() != null && exportCase.getCloudCase().isUpdateToExistingCaseInChain();
			if (isUpdateToExistingCase && exportCase.isIncrementialUpdateEnabled()) {
				skip_volume = true;
			}
		}
		// Images of type 12 never export a volume, so exportedNames stays empty for them and the
		// info file falls back to the case path name.
		if(!skip_volume && exportCase.getCImage().getImageType()!=12) {
			
			CDecodedImage volumeImage = exportCase.getCDecodedImage();
			 exportedNames = exportDcmImageToFile(anonymize, anonymizeNameOnly, exportCase, nCompressMode, enhancedCT, cstudy, exportCase.getPathName(), volumeImage);
		}
		
		// The .pro and .obj paths added below go into the case's own path list, which is later
		// handed to the info file.
		LinkedList<String> alternativeImagePathList = exportCase.getPathList();
		
		// profaces as pro.
		if(includeproface){
			int imageId = exportCase.getCImage() != null ? exportCase.getCImage().getImageID() : 0;
			try {
				
				if(m_ImagingProxy != null && imageId > 0){
					LinkedList<Overlay> overlays = m_ImagingProxy.getOverlays(imageId);
					if (overlays != null) {
						// Counts only grid-based profaces that were handled, so .pro files are
						// numbered without gaps, e.g. stem "scan" gives scan_1.pro, scan_2.pro.
						int i = 1;
						for (Overlay o : overlays) {
							RxLogWriter.LOG.info("Overlay: " + o.getPfImageID() + " type: " + o.getType());
							if (o.getType() == 1 && o.getEnabled() == 1) {
								// get optimized data from local model instead of exporting from cloud.
								SurfaceModel sm = getSurfaceModelFromController(o);

								if (sm == null) {
									sm = getSurfaceModelFromProfaceImage(o); // read from cloud
								}

								if (sm != null && sm.isGridBasedProface()) {
									String proFilename = imageStem + "_" + Integer.toString(i) + ".pro";
									// imageFolder is joined without a separator, so it must
									// already end with one.
									String profaceFilePath = imageFolder + proFilename;

									RxLogWriter.LOG.info("Exporting ProFaces.");
									CImage profaceCImage = TransferTools.exportProFace(m_ImagingProxy, profaceFilePath, o,
											exportCase);
									if (profaceCImage != null) {
										alternativeImagePathList.add(profaceFilePath);
										// Export the annotations of the proface.
										LinkedList<CAnnotation> annotations = profaceCImage.getActiveCAnnotations();
										Hashtable<Annotation, LinkedList<AnnotationVertex>> annoHash = TransferTools
												.exportAnnotationsAndChildAnnos(null, annotations);
										exportCase.addCloudSMsAnnotation(proFilename, annoHash);
									}
									i += 1;
								}
							}
						}
					}
				}
				
			}
			catch (Exception e) {
				// One failing overlay ends the .pro export for the rest, but the export itself
				// continues.
				RxLogWriter.LOG.catching(e);
			}
		}
		
		if(includeprofaceObj){
			// profaces as obj.
			exportProFaceObj(exportCase, imageFolder, imageStem,alternativeImagePathList, convertProToObj);
		}
		
		String infofileImgPath = exportCase.getPathName();
		// Without enhanced CT the volume may be written as several files; the info file points at
		// the first name in sorted order.
		if(!enhancedCT && exportedNames !=null && exportedNames.size()>0) {
			 Collections.sort(exportedNames);
			 infofileImgPath = exportedNames.getFirst();
		}
		
		// CImageData
		if(exportCImageData){

			// Surface overlays need export coordinates before the CImage values are written; the
			// action controller prepares them when it holds loaded models.
			if (exportCase.isCloudCase() && exportCase.getCImage().getImageType() != 12) {
				// prepare surfaces for export. Required for cloud
				if (m_ActionController != null && m_ActionController.getSurfaceOverlayModels() != null
						&& !m_ActionController.getSurfaceOverlayModels().isEmpty()) {
					m_ActionController.onExport(false);
				}
				else {
					prepareExportCoordinatesForSurfaceOverlays(exportCase.getCImage(), false);
				}
			}

			TransferTools.exportCImageValues(exportCase);

			// Coordinates prepared for export are released here; a failure is only logged so the
			// info file is still written.
			try {
				if (m_ActionController != null) {
					m_ActionController.onExportDone(); // release surfaces after export
				}
				else {
					clearExportCoordinatesFromSurfaceOverlays(exportCase.getCImage());
				}
			}
			catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}

		}

		// DDX cloud exports write no image info file.
		if(!bDDXCloud) 	{ 
			writeImageInfoFile(infofileImgPath, exportCase.getCDecodedImage(), anonymize, anonymizeNameOnly, enhancedCT,
					alternativeImagePathList, exportCase.getDescription());
		}
		
	}


	private void exportProFaceObj(ExportCase exportCase, String imageFolder, String imageStem,
			LinkedList<String> alternativeImagePathList, boolean convertProToObj) {
		int imageId = exportCase.getCImage() != null ? exportCase.getCImage().getImageID() : 0;
		if (m_ImagingProxy != null && imageId > 0) {

			LinkedList<Overlay> overlays = null;
			try {
				overlays = m_ImagingProxy.getOverlays(imageId);
			}
			catch (RemoteException | SQLException e) {
				RxLogWriter.LOG.catching(e);
			}
			if (overlays != null) {
				// The counter is shared by the lambda and advances for every enabled type-1
				// overlay, skipped ones included. With overlays A (grid-based) and B (not), B is
				// written as stem_2.obj unless convertProToObj is set.
				AtomicInteger i = new AtomicInteger(1);
				overlays.stream().filter(o -> o.getType() == 1 && o.getEnabled() == 1).forEach(o -> {
					String nameObj = imageStem + "_" + i.getAndIncrement();
					RxLogWriter.LOG.info("Exporting ProFaces as .obj.");
					// get optimized data from local model instead of exporting from cloud.
					SurfaceModel sm = getSurfaceModelFromController(o);
					
					if(sm == null){
						sm = getSurfaceModelFromProfaceImage(o);						// read from cloud
					}

					// Grid-based profaces are written as .obj only on request, since the .pro
					// export already covers them.
					if (sm != null && (!sm.isGridBasedProface() || convertProToObj)) {
						Transform3D tfx = ImageController.getProfaceToCbctTransform(sm, exportCase.getCImage());
						ObjFileWriter objConverter = new ObjFileWriter();
						
						
					    String[] filenames = objConverter.writeSurfaceModelAsOBJ(sm, tfx, imageFolder, nameObj, false);
					    if(filenames != null){
					    	// The recorded path is built from the given name, not taken from the
					    	// returned file names.
					    	alternativeImagePathList.add(imageFolder + nameObj + "." + "obj");
					    	if (exportCase.isCloudCase()) {
								TransferTools.updateLocalCloudAttribForCImage(m_ImagingProxy, sm.getOwnerCImage(), exportCase.getCloudCase());
							}	  
					    }
						
					}
				});
			}
		}
	}

	
	private SurfaceModel getSurfaceModelFromProfaceImage(Overlay o){
		CImage profaceImage = TransferTools.getProFaceCImage(m_ImagingProxy, o);
		if(profaceImage != null){
			SurfaceModel sm = new SurfaceModel(profaceImage);
			sm.setOverlay(o);
			return sm;
		}
		return null;
	}

	
	/**
	 * Matches by overlay ID; if several models match, any one of them is returned.
	 */
	private SurfaceModel getSurfaceModelFromController(Overlay overlay) {
		if (m_SurfaceController != null && m_SurfaceController.hasSurfaceModels()) {
			return m_SurfaceController.getSurfaceModels().stream()
					.filter(sm -> sm.getOverlay() != null && sm.getOverlay().getOverlayID() == overlay.getOverlayID())
					.findAny().orElse(null);
		}
		return null;
	}

	
	@Override
	public LinkedList<String> exportDcmImageToFile(boolean anonymize,boolean anonymizeNameOnly, ExportCase exportCase, int nCompressMode, boolean enhancedCT, CStudy cstudy,String pathName,CDecodedImage volumeImage) throws Exception {
		boolean useProcessedImage = true;
		boolean sendVOI_LUT = false;
		String[] forcedSOPClasses = null;
		String[] forcedModalities = null;
		// Needs m_ClientWorkstation to be set.
		String clientAeTitle = CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());
		LinkedList<String> exportedNames = DcmImage.saveImage(clientAeTitle, exportCase.getCpatient(), volumeImage,
				useProcessedImage, enhancedCT, cstudy, pathName, null, false, false, anonymize,
				1, anonymizeNameOnly, sendVOI_LUT, forcedSOPClasses, forcedModalities, null,
				nCompressMode, null);
		return exportedNames;
	}


	
	/**
	 * Only surfaces with status 1 that are dental models, segmented teeth, surgical guides or
	 * imported crowns get export coordinates.
	 */
	private void prepareExportCoordinatesForSurfaceOverlays(CImage cimage, boolean uniteTeeth) {
		LinkedList<CSurfaceOverlay> csurfs = cimage.getCSurfaceOverlays();
		SurfaceOverlayModel surfModel = null;
		if (cimage.getRawImage() != null) {
			int sizeX = cimage.getRawImage().getWidth();
			int sizeY = cimage.getRawImage().getHeight();
			int sizeZ = cimage.getRawImage().getNumFrames();
			if (csurfs != null) {
				for (CSurfaceOverlay csurf : csurfs) {
					if (csurf.getSurfaceOverlay().getStatus() == 1) {
						if (csurf.isDentalModel() || csurf.isSegmentedTooth() || csurf.isSurgiGuide() || csurf.isImportedCrown()) {
							// Vertex data is loaded only on first use; a failed load is logged and
							// the surface is still processed.
							if (csurf.getVerticesF() == null) {
								try {
									csurf = m_ImagingProxy.loadBinaryData(csurf);
								}
								catch (Exception e) {
									RxLogWriter.LOG.catching(e);
								}
							}

							Integer id = csurf.getSurfaceOverlay().getSurfaceOverlayID();

							surfModel = new SurfaceOverlayModel(csurf, cimage.getPixelSize_mm());
							surfModel.setDataDimensions(sizeX, sizeY, sizeZ);

							double pixelSize = cimage.getPixelSize_mm();
							// sizeZ - 1 is the index of the last frame, e.g. 400 frames give 399.
							MeshObject meshobj = new MeshObject(pixelSize, sizeZ - 1, surfModel.getMovementMatrix());
							surfModel.convertVerticesToFittingPosition(sizeZ - 1, pixelSize, meshobj, true, true);
							Shape3D shape = surfModel.createShape3D();
							surfModel.setInitValues(shape, meshobj);
							surfModel.set3DShape(shape);

							surfModel.updateExportCoordinates(uniteTeeth);
						}
					}
				}
			}
		}
		else {
			// Without raw image data the volume size is unknown, so no surface gets export
			// coordinates.
			RxLogWriter.LOG.info("CLOUD expection: raw image data was null, cannot determ model dimensions");
		}
	}

	/**
	 * Undoes prepareExportCoordinatesForSurfaceOverlays by dropping the export coordinates of
	 * every surface.
	 */
	private void clearExportCoordinatesFromSurfaceOverlays(CImage cimage) {
		LinkedList<CSurfaceOverlay> csurfs = cimage.getCSurfaceOverlays();
		for (CSurfaceOverlay csurf: csurfs) {
			csurf.setExportCoords(null);
		}		
	}


    
	/**
	 * Returns false when nothing usable is selected or the dialog is cancelled. True only means
	 * the export was handed to a thread; its outcome is reported through dialogs and the log.
	 */
	public boolean exportSurfaceImage(boolean bDDXCloud, boolean use_defaults, String path_in, String name_in, boolean multiframe_in, boolean include_pro, boolean pro_format, boolean include_fitted, boolean skip_volume, int binning_in) {
		if(bDDXCloud) {
			int imageID = m_SurfaceScanUI.getCImageIDForSelected();
			// A negative ID means the panel has no selection yet, so the selection is first synced
			// from the viewer.
			if(imageID < 0) {
				// Try to set/update selection of shape from Viewer for DDX
				m_SurfaceScanUI.setSelected();
			}
			
			ControllableShape3D shapes = m_SurfaceScanUI.getSelectedOrOnlyShape();
			if(shapes == null) {
				JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_SELECT_IMAGE, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
				return false;
			}
		}
		
		final ExportSurfaceScanDlg exportSurfaceScanDlg = new ExportSurfaceScanDlg(this, m_ButtonExport, bDDXCloud);
		
		if (m_SurfaceScanUI != null) {
			if(use_defaults == false) {
				if(m_SurfaceScanUI.isShapeSelected() == false) {
					// Nothing is selected at Surface Scan UI
					JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_SELECT_IMAGE, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
					return false;
				}
				// DDX cloud export skips the exportability check; only local export requires an
				// exportable shape.
				if(m_SurfaceScanUI.isShapeExportable() == false && bDDXCloud == false) {
					// The selected Shape is not of suitable class for Export
					JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_IMAGE_CANT_BE_EXPORTED, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
					return false;
				}
			}
		}
		
		try {
			// The export dialog is constructed differently for different type of images.
			SurfaceModel.SurfaceType sType = m_SurfaceScanUI.getSurfaceType();
			if(sType == SurfaceModel.SurfaceType.PROFACE && m_SurfaceScanUI.getSurfaceModel().isGridBasedProface()) {
				// Grid based Pro face selected
				exportSurfaceScanDlg.enableProType(true);
			} else {
				exportSurfaceScanDlg.enableProType(false);
			}
		} catch (Exception e1) {
			RxLogWriter.LOG.catching(e1);
		}
		
		// Defaults apply only when both path and name are given; otherwise the dialog's result is
		// read right after setVisible, which relies on that call blocking.
		if(use_defaults == true && path_in != null && name_in != null) {
			exportSurfaceScanDlg.setFolder(path_in);
			exportSurfaceScanDlg.setFilename(name_in);
			// Defaults always use .stl format
			exportSurfaceScanDlg.setExportType(2);
			exportSurfaceScanDlg.setExportWithActiveOffset(true);
			exportSurfaceScanDlg.setExportWithViewer(false);
		} else {
			exportSurfaceScanDlg.setVisible(true);
			if (exportSurfaceScanDlg.getReturnValue() != JOptionPane.OK_OPTION) {
				return false;
			}
		}

		// Dialog values are copied into finals because the export thread below captures them after
		// this method has returned.
		final int exportType = exportSurfaceScanDlg.getExportType();
		final boolean useActiveOverlayOffset = exportSurfaceScanDlg.getExportWithActiveOffset();
		final boolean exportWithViewer = exportSurfaceScanDlg.getExportWithViewer();
		final boolean viewerAutoStart = exportSurfaceScanDlg.getViewerAutoStart();
		final String viewerLanguage = exportSurfaceScanDlg.getViewerLanguageAbbreviation();
		final int viewerPlatform = exportSurfaceScanDlg.getViewerPlatform();
		final boolean useCloud = bDDXCloud;
		final boolean includeModifications = exportSurfaceScanDlg.getIncludeModifications();

		String filename_tmp = null;
		String folder_tmp = null;
		ImageInfo iInfo = null; 
		CImage cimage = null;
		
		if(bDDXCloud == true) {
			int imageID = m_SurfaceScanUI.getCImageIDForSelected();
			ImageInfo ii = new ImageInfo();
			ii.setImageID(imageID);
			try {
				boolean getPixels = false;
				boolean getThumbnail = false;
				cimage = m_ImagingProxy.getCImage(ii, getPixels, getThumbnail);
				iInfo = cimage.getImageInfo();
			} catch (Exception e) {
				RxLogWriter.LOG.error("Img3DModule:onExportImage() - Failed to get CImage for surface scan. Surface not selected?", e);
			}
			
			folder_tmp = m_DDXServices.getExportFolderName();
			
			// Get name from attributes
			String fileName = "";
			// Uses the first attribute of type 3 as the name. If none is found, the value is
			// empty, or the image could not be fetched, it falls back to "image" plus the current
			// date-time.
			if(cimage != null) {
				LinkedList<ImageAttrib> attribs = cimage.getAttributes();
				int nAttribLen = attribs.size();
				for(int j=0; j<nAttribLen; j++) {
					ImageAttrib imgAtt = attribs.get(j);
					int attribID = imgAtt.getAttribType();
					if (attribID == 3) {
						fileName = imgAtt.getStringValue();
						break;
					}
				}
				if(fileName.isEmpty()) {
					fileName = "image" + RxTimeTools.getDateTime();
				}
			} else {
				fileName = "image" + RxTimeTools.getDateTime();
			}
			filename_tmp = fileName;
		} else {
			folder_tmp = exportSurfaceScanDlg.getFolder();
			filename_tmp = exportSurfaceScanDlg.getFilename();
		}
		
		final String folder = folder_tmp;
		final String filename = filename_tmp;
		
		if(m_SurfaceScanUI != null) {
			// The range is 0 to 100 with no popup delay, so setting progress to 1 shows the
			// monitor at once.
			m_ProgressMonitor = new ProgressMonitor(this, 
					ResImg.L_EXPORT, 
					ResImg3D.MSG_WRITING_DATA, 
					0, 100);
			m_ProgressMonitor.setMillisToDecideToPopup(0);
			m_ProgressMonitor.setMillisToPopup(0);
			m_ProgressMonitor.setProgress(1);

			final ImageInfo iInfoForDDX = iInfo;
			final CImage cimageForDDX = cimage;
			export_progressthread = new Thread("ExportSurfaceScanThread " + RxTimeTools.getDateTimeString()) {
				public void run() {
					
					AttributeList[] lists = null;
					// Types 100 and 101 wrap the current scan as STL or PLY bytes in DICOM
					// attribute lists. For any other type, or when there is no current scan, lists
					// stays null.
					if(exportType == 100 ||
					exportType == 101) {

						CImage currentImage = m_SurfaceController.getCurrentScan();
						
						byte[] modelData = null;
						String mimeType = null;
						if(currentImage != null && exportType == 100) {
							mimeType = "model/stl";
							modelData = PMEncapsulatedSTLIOD.createSTLBytes(currentImage);
						} else if(currentImage != null && exportType == 101) {
							mimeType = "model/ply";
							modelData = PMEncapsulatedSTLIOD.createPLYBytes(currentImage);
						}
						
						if(modelData != null) {
							// Update the UIDs of the scan before building the DICOM attribute lists
							PMEncapsulatedSTLIOD.updateNecessaryUIDs(m_ImagingProxy, currentImage);
							
							lists = PMEncapsulatedSTLIOD.getAttributeLists(
									m_CPatient,
									null, 
									null, 
									null, 
									currentImage, 
									false, 
									null,
									mimeType,
									modelData);
						}
					}

					try {
						if(exportWithViewer == true) {
							// Export images into the viewer image folder
							String imagePath = folder + FileTools.getFileSeparator() + 
									ExportTools.VIEWER_EXPORT_IMAGE_FOLDER + FileTools.getFileSeparator() + 
									filename + FileTools.getFileSeparator();
							m_SurfaceScanUI.exportSurfaceScan(imagePath, filename, 
									exportType, useActiveOverlayOffset, useCloud, includeModifications, lists);
							
							ExportTools.exportWithViewer(Img3DModule.this, folder, m_App, m_ProgressMonitor, 2, 100, viewerPlatform, viewerAutoStart, viewerLanguage);
						} else if(use_defaults == true) {
							alternativeImagePathList = m_SurfaceScanUI.exportAllVisibleSurfaceScans(folder, filename, 
									exportType, useActiveOverlayOffset, useCloud);
							if(alternativeImagePathList != null && alternativeImagePathList.isEmpty() == false) {
								// With defaults, the list receives a leading "DDXExport_Dummy"
								// marker; the check keeps it from being added twice when the first
								// entry is already the marker.
								if(alternativeImagePathList.get(0).equals("DDXExport_Dummy") == false) {
									alternativeImagePathList.addFirst("DDXExport_Dummy");
								}
							}
						} else {
							m_SurfaceScanUI.exportSurfaceScan(folder, filename, 
									exportType, useActiveOverlayOffset, useCloud, includeModifications, lists);
						}
						
						if(useCloud == true) {
							// The cloud file name is folder, separator, name and an upper-case
							// suffix, e.g. "out" + "/" + "scan" + ".STL" gives "out/scan.STL". Any
							// type other than 0, 1 or 2 leaves the name ending in a bare dot, and
							// imType stays -1.
							String fileName = folder + FileTools.getFileSeparator() + filename + ".";
							int imType = -1;
							if(exportType == 2) {
								fileName += "STL";
								imType = 8;
							} else if(exportType == 1) {
								fileName += "OBJ";
							} else if(exportType == 0) {
								fileName += "PRO";
							}

							m_DDXServices.setExportFileName(fileName);
							
							// Build image info and attributes for DDX
							int numImages = 1; // 1 SurfaceScan object
							ImageInfo[] imageInfos = new ImageInfo[numImages];
							LinkedList<ImageAttrib>[] imageAttribs = new LinkedList[numImages];
							ImageAttrib att;
							// Without a fetched image, DDX gets a placeholder: an info carrying
							// only imType and a single string attribute.
							if(cimageForDDX != null) {
								imageInfos[0] = iInfoForDDX;
								LinkedList<ImageAttrib> attribs = cimageForDDX.getAttributes();
								imageAttribs[0] = attribs;
							} else {
								ImageInfo ii = new ImageInfo(); 
								ii.setImageType(imType);
								imageInfos[0] = ii;
								
								att = new ImageAttrib();
								att.setStringValue("surface not selected");
								LinkedList<ImageAttrib> attribs = new LinkedList<ImageAttrib>();
								attribs.add(att);
								imageAttribs[0] = attribs;
							}
							
							// Wait few moments - otherwise this may happen before ViewController is active
							if(m_DDXViewController == null) {
								try {
									Thread.sleep(1000);
								} catch (Exception e1) {
									
								}
							}

							if(m_DDXViewController != null) {
								createDDXInfo(iInfoForDDX, imageAttribs);
							} else {
								RxLogWriter.LOG.info("Img3DModule:onExportImage() - Sender dialog does not exists yet. Cannot update file data");
							}
						} else {
							// Write a .txt info file next to the exported scan

							String imagePath = folder;
							if(exportWithViewer == true) {
								// Export images into the viewer image folder
								imagePath = imagePath + FileTools.getFileSeparator() + 
										ExportTools.VIEWER_EXPORT_IMAGE_FOLDER + FileTools.getFileSeparator() + 
										filename + FileTools.getFileSeparator();
							}
							
							int imageID = m_SurfaceScanUI.getCImageIDForSelected();
							ImageInfo ii = new ImageInfo();
							ii.setImageID(imageID);
							CImage cimage = null;
							try {
								boolean getPixels = false;	// Get descriptive values only, no pixels
								boolean getThumbnail = false;
								cimage = m_ImagingProxy.getCImage(ii, getPixels, getThumbnail);
							} catch (Exception e) {
								RxLogWriter.LOG.error("Img3DModule:onExportImage() - Failed to get CImage for surface scan", e);
							}
							
							String infoPath = imagePath + FileTools.getFileSeparator() + 
									filename + ".txt";
							// Strips the suffix only when a dot follows the first character:
							// "scan.stl" gives "scan.txt", while ".scan" gives ".scan.txt".
							if(filename.lastIndexOf(".") > 0) {
								infoPath = imagePath + FileTools.getFileSeparator() + 
										filename.substring(0, filename.lastIndexOf(".")) + ".txt";
							}
							
							ImageInfo infoToWrite = cimage.getImageInfo();
							
							// Types 100 and 101 match no case here, so the info file keeps the
							// format already stored in the image info.
							switch(exportType) {
							case 1:
								infoToWrite.setImageFormat("obj");
								break;
							case 0:
								infoToWrite.setImageFormat("pro");
								break;
							case 2:
								infoToWrite.setImageFormat("stl");
								break;
							case 3:
								infoToWrite.setImageFormat("ply");
								break;
							}

							try {
								ExportTools.writeImageInfoFile(cimage, m_CPatient, m_CUser.getCPerson(), infoPath, infoToWrite, false);
							} catch (Exception e) {
								RxLogWriter.LOG.catching(e);
								RxLogWriter.LOG.error("Img3DModule:onExportImage() - Failed to write image info file for surface scan - " + infoPath, e);
							}
						}
					} catch (Throwable e) {
						RxLogWriter.LOG.catching(e);
						String decoratedErrorMsg = e.getMessage();
						// A null message, or the literal text "null", is shown as "N/A".
						if(decoratedErrorMsg == null || decoratedErrorMsg.equalsIgnoreCase("null")) {
							decoratedErrorMsg = "N/A";
						}
						String msg = ResImg3D.MSG_ERROR_DURING_EXPORT + " " + decoratedErrorMsg;
						RxLogWriter.LOG.info(msg, Boolean.valueOf(true));
						JOptionPane.showMessageDialog(Img3DModule.this, msg, ResImg.L_EXPORT, JOptionPane.ERROR_MESSAGE);
					} finally {
						// Runs on every outcome. The monitor is closed and the dialog settings are
						// saved for this workstation; a failure while saving is only logged.
						m_ProgressMonitor.close();


						try {
							exportSurfaceScanDlg.updateSettings(m_BaseProxy, m_ClientWorkstation.getDeviceID());
						} catch (Throwable e) {
							RxLogWriter.LOG.catching(e);
							String msg = e.getMessage();
							RxLogWriter.LOG.info(msg, Boolean.valueOf(true));
						}
					}
				}
			};
			
			export_progressthread.start();	
		}
		return true;
	}

	
	@Override
	public void writeImageInfoFile(CDecodedImage cdimage, String format, CPatient cpatient, String infoFileWithoutSuffix, boolean anonymizeNameOnly, String caseDescription, CUser user) {
		CPerson operator = user == null ? null : user.getCPerson();
		// Always appends ".txt" to the given base name. A null user gives a null operator.
		String infofilePath = infoFileWithoutSuffix + ".txt";
		RxLogWriter.LOG.info("Cloud: Writing info file " + infofilePath);
		ImgExporter.writeInfoFile(cdimage, format, cpatient, operator, infofilePath, false, anonymizeNameOnly, caseDescription);
	}

	
	/**
	 * Writes the .txt info file next to the given image path.
	 */
	private void writeImageInfoFile(String imgPath, CDecodedImage cdi, boolean anonymize, boolean anonymizeNameOnly, boolean enhancedCT, LinkedList<String> alternativeImagePathList, String description) {
		// The same suffix rule as the export thread: "img.dcm" becomes "img.txt" and a path
		// without a dot gets ".txt" appended. The format is always written as "dcm".
		String infoPath = imgPath + ".txt";
		
		int suffixIndex = imgPath.lastIndexOf(".");
		if(suffixIndex > 0) {
			infoPath = imgPath.substring(0, suffixIndex) + ".txt";
		}
		
		CPerson provider = m_CUser.getCPerson(); 
		ImgExporter.writeInfoFile(cdi, "dcm", m_CPatient, provider, infoPath, anonymize, anonymizeNameOnly, enhancedCT, alternativeImagePathList, description); 
	}


	public void burnOverlayModels(CImage cimg, int nbits, boolean with_overlays, 
							boolean burn_teeth, boolean original_version, 
							int downsize, boolean original_size) {
		try {
			// Voxel values above max are reserved as overlay ids, so clamping only runs when
			// 12-bit output or burned overlays are requested.
			if (nbits == 12 || with_overlays || burn_teeth) {
				RawImage ri = cimg.getRawImage();
				short[][] ds = null;
				// When original_size is set, the array returned by getData16 is clamped and burned
				// in place rather than a fresh array.
				if (original_size) {
					ds = ri.getData16();
				}
				else {
					ds = new short[ri.getNumFrames()][ri.getWidth()*ri.getHeight()];
				}
				RawImage risig = new RawImage(ri.getWidth(), ri.getHeight(), ri.getNumFrames(), ds, null);
				short[][] ds_orig = ri.getData16();
				
				// Each nerve, implant and surface model lowers max by one. For example, 12-bit
				// with 2 nerves and 3 implants gives max 4090, and ids start at 4091.
				int max = 32767;
				if (nbits == 12) {
					max = 4095;
				}
				CubeOrientation orientation = null;
				// original_version uses a reset orientation, the "E" UI copies the explorer Z
				// orientation, and any other UI uses the panoramic one.
				if (original_version) {
					orientation = m_ImageController.getNewCubeOrientation(0, false);
					orientation.resetView(true);
				}
				else if (getCurrentUI().getUIKey().equals("E")) {
					orientation = m_ImageController.getNewCubeOrientation(0, false);
					orientation.resetView(true);
					CubeOrientation.Orientation or = m_ExplorerOrientations[0].getOrientation(CubeOrientation.DIR_Z);
					orientation.setOrientation(or.m_BaseX, or.m_BaseY, or.m_BaseZ, or.getCenter(), true);
				}
				else {
					orientation = m_PanoramicOrientations[0];
				}
				
				HashMap<Integer, SplineModel> curve_models = m_ImageController.getNerves();
				if (with_overlays && curve_models != null && !curve_models.isEmpty()) {
					max -= curve_models.size();
				}
				HashMap<Integer, ImplantModel> implant_models = m_ImageController.getImplants();
				if (with_overlays && implant_models != null && !implant_models.isEmpty()) {
					max -= implant_models.size();
				}
				HashMap<Integer, SurfaceOverlayModel> surface_models = m_ImageController.getSurfaceOverlays();
				if (burn_teeth && surface_models != null && !surface_models.isEmpty()) {
					max -= surface_models.size();
				}
				
				// Clamping runs over all frames before any id is written, so no image voxel can
				// collide with an overlay id.
				for (int i = 0; i < ds.length; i++) {
					for (int j = 0; j < ds[i].length; j++) {
		    			int v = ds_orig[i][j];
		    			if (v > max)
		    				v = max;
		    			ds[i][j] = (short)v;
			    	}
				}
				if (nbits == 12) {
					risig.setMaxValue(4095);
				}
				else {
					risig.setMaxValue(32767);
				}
				// The image now holds risig, so the overlays below are burned into ds, which backs
				// the new raw image.
				cimg.setRawImage(risig);
				
				double factord = downsize;
				if (with_overlays || burn_teeth) {
					int cval = max+1;	// next id to be burned
					int xOrig = ri.getWidth();
					int yOrig = ri.getHeight();
					int zOrig = ri.getNumFrames();

					if (curve_models != null && with_overlays) {
						for (int key : curve_models.keySet()) {
							SplineModel spl = curve_models.get(key);
							// burn to each z the points
							
							double hdiam = (spl.getDiameter_mm()/2.0 / cimg.getPixelSize_mm());
							int ir = (int)(hdiam + 0.5);
							// Burn for each curve id its own color
							Point3d[] coords = spl.getSplineAsPoints((original_version ? null : orientation));
							for (Point3d p : coords) {
								// Spline points are divided by the downsize factor and rounded.
								// For example, x 101 at factor 2 gives 51.
								int x = (int)((p.x/factord)+0.5);
								int y = (int)((p.y/factord)+0.5);
								int z = (int)((p.z/factord)+0.5);
								// Points outside the volume are skipped rather than clamped to the
								// border.
								if (x < 0 || x >= xOrig || y < 0 || y >= yOrig || z < 0 || z >= zOrig)
									continue;
								ds[z][y*xOrig+x] = (short)cval;
								// With a radius of one pixel or less, only the centre voxel is
								// written.
								if (ir > 1) {
									for (int nz = z-ir; nz < z+ir; nz++) {
										for (int ny = y-ir; ny < y+ir; ny++) {
											for (int nx = x-ir; nx < x+ir; nx++) {
												double d = Math.sqrt(
														  (nz-z)*(nz-z)
														+ (ny-y)*(ny-y)
														+ (nx-x)*(nx-x));
												if (d <= hdiam) {
													if (nx < 0 || nx >= xOrig || ny < 0 || ny >= yOrig || nz < 0 || nz >= zOrig)
														continue;
													ds[nz][ny*xOrig+nx] = (short)cval;
												}
											}
										}
									}
								}
							}
							// Each curve gets its own id, whether or not any of its points fell
							// inside the volume.
							cval++;
						}
					}
					BufferedImage implant_draw = new BufferedImage(xOrig, yOrig, BufferedImage.TYPE_INT_ARGB);
					if (implant_models != null && with_overlays) {
						for (int key : implant_models.keySet()) {
							ImplantModel im = implant_models.get(key);
							// burn to each z the points
							burnOverlayModel(im, orientation, xOrig, yOrig, zOrig, downsize, cval, ds, implant_draw);
							cval++;
							if (im.hasAbutment()) {
								OverlayModel am = im.getAbutmentModel();
								burnOverlayModel(am, orientation, xOrig, yOrig, zOrig, downsize, cval, ds, implant_draw);
								cval++;
							}
						}
					}
					if (surface_models != null && burn_teeth) {
						for (int key : surface_models.keySet()) {
							SurfaceOverlayModel sm = surface_models.get(key);
							if (sm.isSegmentedTooth()) {
								burnOverlayModel(sm, orientation, xOrig, yOrig, zOrig, downsize, 8, ds, implant_draw);
								cval++;
							}
						}
					}
				}
			}
			else
				cimg.getRawImage().setMaxValue(32767);
		}
		catch(Throwable ex) {
			String msg = ResImg3D.MSG_EXPORT_FAILED_TO_PREPROCESS;
			RxLogWriter.LOG.error(msg, ex);
			msg += "\n";
			msg += ex;
			JOptionPane.showMessageDialog(this, msg, ResImg3D.L_EXPORT, JOptionPane.ERROR_MESSAGE);
		}
	}

	
	private void burnOverlayModel(OverlayModel m, CubeOrientation orient, int xOrig, int yOrig, int zOrig, int factor, int cval, short[][] ds, BufferedImage implant_draw) {
		m.setImplantPlanModel(m_ActionController.getImplantPlanModel());
		m.setDataDimensions(m_ImageController.getSizeX(), m_ImageController.getSizeY(), m_ImageController.getSizeZ());
		Graphics2D g2 = null;
		// 15: segmented tooth, filled; 1: other overlays, outline only
		int type = (m.isSegmentedTooth() ? 15 : 1);
		// A downsized slice z is projected at full-resolution slice z*factor.
		for (int z = 0; z < zOrig; z++) {
			Implant2D imp2 = null;
			if (m.isRealistic()) {
				imp2 = m.get2DPlaneRealisticProjection(orient, "CA", (z*factor), null, type);
				// A realistic model with no realistic shape falls back to the cylinder projection.
				if (!imp2.hasRealisticShape())
					imp2 = m.get2DPlaneCylinderProjection("CA", orient, (z*factor), type);
			}
			else {
				imp2 = m.get2DPlaneCylinderProjection("CA", orient, (z*factor), type);
			}
			if (imp2 != null) {
				// The shared buffer is cleared to opaque black for each slice, so only this
				// slice's drawing differs from black.
				g2 = implant_draw.createGraphics();
				g2.setColor(Color.BLACK);
				g2.fillRect(0, 0, xOrig, yOrig);
				g2.dispose();
				
				// Draw implant
				imp2.drawOnImage(implant_draw, true, false, 1/(double)factor, 0, 0, false);
				int[] datab = ((DataBufferInt)implant_draw.getRaster().getDataBuffer()).getData();

				// burn it to the data
				int black = Color.BLACK.getRGB();
				for (int by = 0; by < yOrig; by++) {
					for (int bx = 0; bx < xOrig; bx++) {
						if (datab[by*xOrig+bx] != black) {
							if (type == 15)
								ds[z][by*xOrig+bx] = (short)cval;
							else {
								// For outlines, only drawn pixels with at least one black 3x3
								// neighbour are burned. Neighbours outside the image do not count.
								int count = 0;
								for (int bby = by-1; bby <= by+1; bby++) {
									for (int bbx = bx-1; bbx <= bx+1; bbx++) {
										if (bby >= 0 && bby < yOrig && bbx >= 0 && bbx < xOrig) {
											if (datab[bby*xOrig+bbx] == black)
												count++;
										}
									}
								}
								if (count >= 1)
									ds[z][by*xOrig+bx] = (short)cval;
							}
						}
					}
				}
			}
		}
	}


	private void deleteExportTempFiles() {
		try {
			// The jre folder is deleted separately after the viewer folder. Failures are only
			// logged.
			String viewerFolder = System.getProperty("java.io.tmpdir") + "viewer" + File.separator;
			File fViewerFolder = new File(viewerFolder);
			if (fViewerFolder.exists())
				FileTools.deleteAllFiles(fViewerFolder);
			File fJre = new File(viewerFolder + "jre/");
			if (fJre.exists())
				FileTools.deleteAllFiles(fJre);
		}
		catch(Exception ex) {
			RxLogWriter.LOG.error("Img3DModule: deleteExportTempFiles: ", ex);
		}
	}

	
	private File[] chooseDicomFiles(boolean multiSelectionEnabled) {
		
		Frame parentFrame = m_App.getMainFrame();
		// The chooser uses the system look and feel, and the Romexis one is restored once the
		// dialog closes.
		UITools.setSystemLookAndFeel();
		JFileChooser chooser = null;
		if (m_ImportFolder != null) {
			chooser = new JFileChooser(m_ImportFolder);
		}
		else {
			chooser = new JFileChooser();
		}
		chooser.setMultiSelectionEnabled(multiSelectionEnabled);
		
		boolean isDicom = true;
		
		int returnVal = chooser.showOpenDialog(parentFrame);
		UITools.setRomexisLookAndFeel();
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			// The directory is remembered as the starting folder for the next chooser.
			m_ImportFolder = chooser.getCurrentDirectory();
			if (multiSelectionEnabled)
				return chooser.getSelectedFiles();
			else {
				File file = chooser.getSelectedFile();
				return new File[] {file};
			}
		}
		// Null means the dialog was cancelled or closed.
		return null;
	}


	public void onCreateProModelOrder(CImage parentCimage) {
		ProModelOrderForm pm = new ProModelOrderForm(this, m_ImageController, parentCimage);
		pm.setVisible(true);
	}


    /**
     * Imports a set of single-frame files as one multi-frame image in two chained workers. The
     * first reads and checks the frames off the event thread. A modal preview follows on the event
     * thread, then the second worker merges the frames and saves them. A null array returns
     * without any dialog.
     */
    protected void onImportDicomImageSF(File[] files) {
        if (files == null) {
            return;
        }
        RxLogWriter.LOG.info("onImportDicomImageSF - CALLED IMPORT SINGLE FRAME IMAGES");
        setCImage(null, false);
        RxLogWriter.LOG.info("onImportDicomImageSF - CURRENT IMAGE RESETED");
                
        //show progress monitor
        final ProgressMonitor progressMonitor = new ProgressMonitor(Img3DModule.this, ResImg.L_IMPORT_DICOM_SF, ResImg3D.MSG_READING_DATA, 0, 100);
        // A zero delay makes the monitor appear at once, even for short imports.
        progressMonitor.setMillisToDecideToPopup(0);
        progressMonitor.setMillisToPopup(0);
        progressMonitor.setProgress(1);
        
        SwingWorker worker = new SwingWorker<Boolean, String>() {
            final LinkedList<CDecodedImage> cdimages = new LinkedList<CDecodedImage>();
            
            {
                // SwingWorker fires property changes on the event thread, so the monitor can be
                // updated here directly.
                addPropertyChangeListener(event -> {
                    if ("progress" == event.getPropertyName()) {
                        progressMonitor.setProgress((Integer) event.getNewValue());
                    }
                });
            }
            
            @Override
            protected Boolean doInBackground() throws Exception {
                RxLogWriter.LOG.info("onImportDicomImageSF - START IMPORT SINGLE FRAME IMAGES IN BACKGROUND");
                int numRejected = 0;
                // The first pass spreads 0..90 percent over the files, leaving 90 and 91 for
                // merging and saving. For example, 45 files give a step of 2.0. An empty array
                // gives an infinite step, but the loop never runs and the import stops at the
                // frame-count check.
                double step = 90d/files.length;
                double proc = 0;
                for (int n = 0; n < files.length; n++) {
                    // Progress is set before it is advanced, so frame n reports n*step and the
                    // last frame stays below 90.
                    setProgress((int) proc);
                    publish(ResImg3D.L_FRAME + " " + (n+1) + "/" + files.length);
                    proc += step;
                    
                    final String fileName = files[n].getName();
                    if (fileName.toLowerCase().endsWith(".tiff") || fileName.toLowerCase().endsWith(".tif") || fileName.toLowerCase().endsWith(".jpg") ||
                        fileName.toLowerCase().endsWith(".png") || fileName.toLowerCase().endsWith(".xml")) {
                        if (!fileName.toLowerCase().endsWith(".xml")) {
                            byte[] arrImage = null;
                            try {
                                arrImage = FileTools.readAsBytes(files[n]);
                            } catch (Throwable ex) {
                                RxLogWriter.LOG.error("onImportDicomImageSF - FAILED", ex);
                                RxLogWriter.LOG.catching(ex);

                                // A raster file that cannot be read aborts the whole import. A
                                // DICOM file that cannot be read instead asks the user whether to
                                // go on.
                                return false;
                            }

                            final ImageInfo imageInfo = new ImageInfo();
                            imageInfo.setImageFormat("dcm");
                            imageInfo.setImageSource(3);
                            imageInfo.setPixelSize(160);

                            final CDecodedImage cdimage = new CDecodedImage(imageInfo, arrImage);
                            // A decoding failure is only logged. The frame is still added to the
                            // list.
                            try {
                                final BufferedImage m_OrigImage = ImageTools.loadFromByteArr(arrImage, imageInfo.getImageFormat());
                                cdimage.setImage(m_OrigImage, false);
                                cdimage.getCImage().resetImageArr();
                            } catch (Throwable ex) {
                                RxLogWriter.LOG.error(ex);
                            }

                            // Any existing attributes are kept, and the new one is appended to
                            // them.
                            LinkedList<ImageAttrib> attrs = cdimage.getCImage().getAttributes();
                            if (attrs == null) {
                                attrs = new LinkedList<ImageAttrib>();
                            }
                            final ImageAttrib attrib = new ImageAttrib();
                            attrib.setAttribType(15);
                            attrib.setDoubleValue(0.16);
                            attrs.add(attrib);
                            cdimage.getCImage().setAttributes(attrs);

                            cdimages.add(cdimage);
                        }
                    } else if (fileName.toLowerCase().endsWith(".dcm") || (fileName.toLowerCase().indexOf(".") < 0)) {
                        final DcmImage dcmImage = new DcmImage();
                        File file = files[n];
                        boolean failed = false;
                        try {
                            dcmImage.loadFile(file);
                        } catch (Throwable e) {
                            failed = true;
                            RxLogWriter.LOG.info("onImportDicomImageSF - FAILED LOADING FILE");
                            RxLogWriter.LOG.catching(e);

                            // A mutable holder is needed because the lambda below can only capture
                            // effectively final locals.
                            class BooleanWrapper {

                                boolean value = false;
                            }
                            final BooleanWrapper exit = new BooleanWrapper();

                            // invokeAndWait blocks this background thread until the user answers.
                            // Any answer other than Yes, including closing the dialog, ends the
                            // import.
                            SwingUtilities.invokeAndWait(() -> {
                                int ret = JOptionPane.showConfirmDialog(m_App.getMainFrame(),
                                        ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_TO_READ_FILE + "\n" + file.getAbsolutePath() + "\n" + e + "\n" + ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_TO_READ_CONTINUE + "\n",
                                        ResImg.L_IMPORT, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                                if (ret != JOptionPane.OK_OPTION) {
                                    exit.value = true;
                                }
                            });
                            if (exit.value) {
                                return false;
                            }
                        }
                        if (!failed) {
                            final CDecodedImage cdimage = dcmImage.getCDImage();
                            final String modality = cdimage.getCImage().getStringAttrib(CImage.AT_MODALITY);
                            int depth = cdimage.getBitsPerPixel();
                            // Only MR, CT or SC frames at 16 bits per pixel are kept. Every other
                            // frame counts as rejected.
                            if ((modality.equals("MR") || modality.equals("CT") || modality.equals("SC")) && (depth == 16)) {
                                cdimages.add(dcmImage.getCDImage());
                            } else {
                                numRejected++;
                            }
                        } else {
                            numRejected++;
                        }
                    } 
                } //end for
                
                // If every file was rejected, the import aborts. If only some were rejected, a
                // warning is shown and the import continues with the rest.
                if (numRejected > 0) {
                    if (numRejected == files.length) {
                        RxLogWriter.LOG.info("onImportDicomImageSF - FAILED LOADING ANY IMAGE");
                        SwingUtilities.invokeAndWait(() -> {
                            JOptionPane.showMessageDialog(Img3DModule.this, ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_NO_VALID_IMAGES,
                                    ResImg.L_IMPORT_DICOM_SF, JOptionPane.WARNING_MESSAGE);
                        });
                        return false;
                    } else {
                        RxLogWriter.LOG.info("onImportDicomImageSF - FAILED LOADING " + numRejected + " IMAGES");
                        SwingUtilities.invokeAndWait(() -> {
                            JOptionPane.showMessageDialog(Img3DModule.this, ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_IMAGES_REJECTED,
                                    ResImg.L_IMPORT_DICOM_SF, JOptionPane.WARNING_MESSAGE);
                        });
                    }
                }
                // The series step runs only when the first frame carries attribute 16. A change in
                // list size after sorting is what triggers the warning naming the returned series.
                String seriesInstanceUID = cdimages.isEmpty() ? null : cdimages.getFirst().getCImage().getStringAttrib(CImage.AT_SERIES_INSTANCE_UID);
                if (seriesInstanceUID != null) {                    
                    int sizeBefore = cdimages.size();
                    String seriesUID = Img3DModule.this.sortAndTrimBySeries(cdimages);
                    int sizeAfter = cdimages.size();
                    if (sizeBefore != sizeAfter) {
                        RxLogWriter.LOG.info("onImportDicomImageSF - WARNINGS SHOWN");
                        SwingUtilities.invokeAndWait(() -> {
                            JOptionPane.showMessageDialog(Img3DModule.this, ResImg3D.MSG_DICOM_MF_IMPORT_SERIES_ERROR_1 + seriesUID 
                            + ResImg3D.MSG_DICOM_MF_IMPORT_SERIES_ERROR_2,
                                    ResImg.L_IMPORT_DICOM_SF, JOptionPane.WARNING_MESSAGE);
                        });
                    }
                }

                final int numFrames = cdimages.size();
                // At least two frames are needed to build a multi-frame image.
                if (numFrames < 2) {
                    RxLogWriter.LOG.info("onImportDicomImageSF - FAILED, NOT IMAGES ENOUGH");
                    SwingUtilities.invokeAndWait(() -> {
                        JOptionPane.showMessageDialog(Img3DModule.this, ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_NOT_ENOUGH_IMAGES,
                                ResImg.L_IMPORT_DICOM_SF, JOptionPane.WARNING_MESSAGE);
                    });
                    return false;
                }
                return true; //images loaded successfully
            }
            
            @Override
            protected void process(List<String> chunks) {
                // publish may coalesce several notes into one call, so only the newest note is
                // shown.
                progressMonitor.setNote(chunks.get(chunks.size() - 1));
            }
            
            @Override
            protected void done() {
                boolean result = false;
                try {
                    // get() rethrows anything thrown in doInBackground, wrapped in an
                    // ExecutionException.
                    result = get();
                } catch (InterruptedException | ExecutionException e) {
                    RxLogWriter.LOG.error("onImportDicomImageSF - UNEXPECTED FAILURE", e);
                    RxLogWriter.LOG.catching(e);
                    JOptionPane.showMessageDialog(Img3DModule.this, "Unexpected error\n" + e, ResImg.L_IMPORT_DICOM_SF,
                            JOptionPane.ERROR_MESSAGE);
                    progressMonitor.close();
                    return;
                }
                progressMonitor.close();

                if (!result) {
                    RxLogWriter.LOG.info("onImportDicomImageSF - IMPORT SINGLE FRAME IMAGES FINISHED WITH FAILURE");
                    return;
                }
                RxLogWriter.LOG.info("onImportDicomImageSF - IMPORT SINGLE FRAME IMAGES FINISHED SUCCESSFULLY");
                
                //show result frames in nice window structured
                final CDecodedImage firstImage = cdimages.getFirst();
                final int width = firstImage.getWidth();
                final int height = firstImage.getHeight();
                final int numFrames = cdimages.size();
                
                RxLogWriter.LOG.info("onImportDicomImageSF - SHOW SINGLE FRAME IMAGES");
                
                class SFImport extends RxDialog {
                    public SFImport(String title) {
                        super(Img3DModule.this.m_App.getMainFrame(), title, true, true);
                        final Dimension d = new Dimension(width, height);
                        
                        Container contentPane = getContentPane();
                        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
                        
                        // The slider runs from 0 to numFrames-1 and starts just below the middle.
                        // For example, 10 frames start at 4, and 2 frames start at 0.
                        final JSlider slider = new JSlider(JSlider.HORIZONTAL, 0, numFrames - 1, numFrames / 2 - 1);
                        final JPanel framePanel = new JPanel() {
                            @Override
                            public void paint(Graphics g) {
                                super.paint(g);
                                int cframe = slider.getValue();
                                // The index is checked because the frame list can be cleared while
                                // the dialog still exists.
                                if ((cframe < 0) || (cframe >= cdimages.size())) {
                                    return;
                                }
                                CDecodedImage cd = cdimages.get(cframe);
                                BufferedImage frameImage = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
                                short[] data = ((DataBufferUShort) frameImage.getRaster().getDataBuffer()).getData();
                                
                                BufferedImage image = cd.getImage();
                                short[] buf = ImageTools.getArray16(image);
                                int size = width*height;
                                int v;
                                for (int i=0; i<size; i++) {
                                    // The value is masked to unsigned, scaled by 16 and clamped.
                                    // For example, 4095 becomes 65520, and anything from 4096 up
                                    // saturates at 65535.
                                    v = (buf[i] & 0xFFFF);
                                    v *= 16;
                                    if (v > 65535) {
                                        v = 65535;
                                    }
                                    data[i] = (short) v;
                                }
                                g.drawImage(frameImage, 0, 0, null);
                                g.setColor(Color.WHITE);
                                g.drawString(cframe + "/" + (numFrames-1), 20, 20);
                            }
                        };
                        slider.getModel().addChangeListener(new javax.swing.event.ChangeListener() {
                            @Override
                            public void stateChanged(ChangeEvent e) {
                                framePanel.repaint();
                            }
                        });
                        contentPane.add(framePanel);
                        contentPane.add(slider);
                        
                        // A fixed size keeps BoxLayout from stretching or shrinking the panel away
                        // from the frame size.
                        framePanel.setSize(d);
                        framePanel.setPreferredSize(d);
                        framePanel.setMaximumSize(d);
                        framePanel.setMinimumSize(d);
                        
                        addOkCancelPanel();
                        pack();
                    }
                    
                    @Override
                    public void onOK() {
                        dispose();
                    }

                    @Override
                    protected int getHelpCode() {
                        return 0;
                    }
                }
                
                SFImport dialog = new SFImport(ResImg.L_IMPORT_DICOM_SF);
                dialog.setLocationRelativeTo(Img3DModule.this);
                dialog.setVisible(true);
                // A return value of 2 discards the frames and ends the import without saving.
                if (dialog.getReturnValue() == 2) {
                    cdimages.clear();
                    return;
                }
            
                //insert to DB in background
                final SwingWorker worker = new SwingWorker<Boolean, String>() {
                    private CImage m_cimage = null;
                
                    @Override
                    protected Boolean doInBackground() throws Exception {
                        RxLogWriter.LOG.info("onImportDicomImageSF - CREATE MULTI FRAME IMAGE");
                
                        //Create multi frame scan
                        final ProgressMonitor progressMonitor2 = progressMonitor;
                        // The monitor is a Swing component, so its updates are posted to the event
                        // thread.
                        SwingUtilities.invokeLater(() -> {
                            progressMonitor2.setNote(ResImg3D.MSG_MERGING_FRAMES);
                            progressMonitor2.setProgress(90);
                        });
                        
                        try {
                            m_cimage = ImageTools.createMFCImageFromSingleFrames(cdimages, m_CPatient);
                        } catch (Throwable e) {
                            // The caller's array entries are set to null on both the failure and
                            // the success path. The caller cannot reuse the array afterwards.
                            for (int i=0; i<files.length; i++) {
                                files[i] = null;
                            }
                            cdimages.clear();
                            SwingUtilities.invokeAndWait(() -> {
                                JOptionPane.showMessageDialog(Img3DModule.this, 
                                        ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_CREATE_BUFFER + "\n" + e,
                                            ResImg.L_IMPORT_DICOM_SF, JOptionPane.ERROR_MESSAGE);
                            });
                            return false;
                        }
                        String xmlFile = null;
                        for (int i=0; i<files.length; i++) {
                            // Unlike the first pass, this check is case-sensitive and has no dot.
                            // If several names match, the last one wins as the attribute source.
                            if (files[i].getName().endsWith("xml")) {
                                xmlFile = files[i].getAbsolutePath();
                            }
                            files[i] = null;
                        }
                        cdimages.clear();

                        ProgressMonitor progressMonitor3 = progressMonitor; 
                        SwingUtilities.invokeLater(() -> {
                            progressMonitor3.setProgress(91);
                            progressMonitor3.setNote(ResImg3D.MSG_INSERTING_IMGTODB);
                        });
                        RxLogWriter.LOG.info("onImportDicomImageSF - START INSERTING SINGLE FRAME IMAGES TO DB");
                                  
                        try {
                            // The raw image is kept aside and put back so the in-memory pixels
                            // stay on m_cimage after its contents are updated from the saved copy.
                            final RawImage rawImage = m_cimage.getRawImage();
                            final CImage savedImage = insertImage(m_cimage);
                            m_cimage.updateContents(savedImage);
                            m_cimage.setRawImage(rawImage);
                            
                            // A sidecar .xml from the selection takes precedence. Embedded content
                            // data is used only when no such file was chosen.
                            if (xmlFile != null) {
                                IDicomImportMediator dicomImporter = new DicomImportMediator();
                                TransferTools.importCImageValues(dicomImporter, m_ImagingProxy, m_cimage, xmlFile, false, null, m_CUser, false);
                            } else  if ((m_cimage.getContentData() != null) && (m_cimage.getContentData().length > 0)) {
                                DicomAttributeConstructUtil.updateImageFromXMLData(m_ImagingProxy, m_cimage.getContentData(), m_cimage, m_CPatient);
                                // Attribute 10 is zeroed on every overlay before the upsert. A
                                // failed upsert is logged and the remaining overlays are still
                                // processed.
                                m_cimage.getCSurfaceOverlays().forEach(overlay -> {
                                    SurfOverlayAttr attr = overlay.getSurfaceOverlayAttrib(10);
                                    if (attr != null) {
                                        attr.setIntValue(0);
                                    }
                                    try {
                                        overlay = m_ImagingProxy.upsertCSurfaceOverlay(overlay, true);
                                    } catch (Exception e) {
                                        RxLogWriter.LOG.catching(e);
                                    }
                                });                                                             
                            }
                        } catch (Throwable e) {
                            RxLogWriter.LOG.catching(e);
                            SwingUtilities.invokeAndWait(()-> {
                                JOptionPane.showMessageDialog(Img3DModule.this, ResImg3D.MSG_IMAGE_SAVE_FAILED + "\n" + e, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
                            });
                            return false;
                        }
                        return true; //everything OK
                    }
            
                    @Override
                    protected void process(List<String> chunks) {
                        progressMonitor.setNote(chunks.get(chunks.size() - 1));
                    }

                    @Override
                    protected void done() {
                        // The monitor is closed first so it disappears on every outcome.
                        progressMonitor.close();
                        Boolean result = null;
                        try {
                            result = get();
                        } catch (InterruptedException | ExecutionException e) {
                            RxLogWriter.LOG.error("onImportDicomImageSF - UNEXPECTED FAILURE", e);
                            RxLogWriter.LOG.catching(e);
                            JOptionPane.showMessageDialog(Img3DModule.this, "Unexpected error\n" + e, ResImg.L_IMPORT_DICOM_SF, JOptionPane.ERROR_MESSAGE);
                            return;
                        }

                        if (!result.booleanValue()) {
                            RxLogWriter.LOG.info("onImportDicomImageSF - IMPORT SINGLE FRAME IMAGES FINISHED WITH FAILURE");
                            return;
                        }
                        RxLogWriter.LOG.info("onImportDicomImageSF - IMPORT SINGLE FRAME IMAGES FINISHED SUCCESSFULLY");
                        
                        CImage imageThumbnail = null;
                        try {
                            // A failed thumbnail fetch does not stop the import. The image is
                            // still opened, only the case list is not updated.
                            imageThumbnail = m_ImagingProxy.getCImage(m_cimage.getImageInfo(), false, true);
                        } catch (Exception e) {
                            RxLogWriter.LOG.info("onImportDicomImageSF - FAILED GET IMAGE THUMBNAIL");
                        }
                        if (imageThumbnail != null) {
                            updateFileModuleCaseList(imageThumbnail);
                        }
                        RxLogWriter.LOG.info("onImportDicomImageSF - FILES MODULE IMAGE LIST UPDATED SUCCESSFULLY");
                        setCImage(m_cimage, true);
                        RxLogWriter.LOG.info("onImportDicomImageSF - IMPORTED IMAGE OPENED SUCCESSFULLY");
                    }
                }; //end of worker
                worker.execute();
            }
        };
        worker.execute();
    }


    /**
     * m_AddingImages is raised for the duration of the addImage call. It is volatile so other
     * threads see the change.
     */
    private void updateFileModuleCaseList(CDecodedImage cdimage) {
        if (m_ImagingServices != null) {
            m_AddingImages = true;
            m_ImagingServices.addImage(cdimage);
            m_AddingImages = false;
        }
    }

    
    private void updateFileModuleCaseList(CImage cimage) {
        if (m_ImagingServices != null) {
            m_AddingImages = true;
            m_ImagingServices.addImage(new CDecodedImage(cimage));
            m_AddingImages = false;
        }
    }


    /**
     * Returns null for a null file or a failed import. Otherwise it reports the finished import,
     * adds the image to the case list and returns the saved image.
     */
    public CImage onImportProFaceImage(File file, boolean launchAfterImport) {
        if (file == null) {
            return null;
        }
        CImage savedProFaceCImage = importProFaceImage(file, m_CPatient);

        if (savedProFaceCImage == null) {
            return null;
        }
        onModelImportFinished(savedProFaceCImage, launchAfterImport);
        updateFileModuleCaseList(savedProFaceCImage);
        return savedProFaceCImage;
    }

    /**
     * Import ProFace image.
     * @return the saved ProFace image
     */
    @Override
    public CImage importProFaceImage(File proFile, CPatient cpatient)
    {
        // A read failure is only logged, and null data is passed on to the conversion. Any
        // Throwable from creating the image is logged too, so callers get null on every failure.
        byte[] profaceData = null;
        try {
          profaceData = FileTools.readAsBytes(proFile);
        }
        catch(Exception e) {
          RxLogWriter.LOG.debug("Img3DModule:onImportProFaceImage() - Reading ProFace image failed.");
        }
        CImage savedProFaceCImage = null;
        try {
          // A random UUID gives each stored copy its own base name, even when the same file is
          // imported twice.
          String fileNameBase = UUID.randomUUID().toString();
          savedProFaceCImage = createCImageFromProfaceData(profaceData, cpatient, m_CUser, fileNameBase);
        }
        catch (Throwable e)
        {
          RxLogWriter.LOG.catching(e);
        }
        return savedProFaceCImage;
    }

    /**
     * Creates cimage from profaceData.
     * @param profaceData the ProFace file contents
     * @param patient the selected patient
     * @param cuser the current user
     * @param fileNameBase the file name base
     * @return image
     * @throws Exception the exception
     */
    private CImage createCImageFromProfaceData(byte[] profaceData, CPatient patient, CUser cuser, String fileNameBase) throws Exception
    {
      CImage savedProFaceCImage = RxVersionConverter.createCImageFrom(profaceData, 8);
      // Updated-by is stamped on the image and all its overlays only when a user is given.
      if (cuser != null) {
        savedProFaceCImage.getImageInfo().setUpdatedBy(cuser.getPersonID());
        for (CSurfaceOverlay cso : savedProFaceCImage.getCSurfaceOverlays()) {
          cso.getSurfaceOverlay().setUpdatedBy(cuser.getPersonID());
        }
      }
      // Only images with at least one active overlay are inserted and stored. Otherwise the
      // converted image is returned unsaved.
      if ((savedProFaceCImage.getActiveCSurfaceOverlays() != null) && (!savedProFaceCImage.getActiveCSurfaceOverlays().isEmpty()))
      {
        CSurfaceOverlay profaceCSO = savedProFaceCImage.getActiveCSurfaceOverlays().get(0);
        // Overlays and thumbnail bytes are detached before the insert. The overlays are re-added
        // after the saved image has an ID they can point to, and the thumbnail bytes are restored
        // at the end.
        LinkedList<CSurfaceOverlay> csos = savedProFaceCImage.getCSurfaceOverlays();
        savedProFaceCImage.setCSurfaceOverlays(null);
        byte[] thumbBytes = savedProFaceCImage.getArrImage();
        savedProFaceCImage.setArrImage(null);
        savedProFaceCImage = ImageTools.insertImage(m_ImagingProxy, patient, null, savedProFaceCImage,
                                                    null, m_ClientWorkstation.getDeviceID(),
                                                    false, true);
        // The ProFace bytes are stored under the random base name with extension "pro". The
        // returned path is recorded on the first active overlay before the upsert loop below.
        String filePath = m_ImagingProxy.saveBinaryFile(savedProFaceCImage, fileNameBase, profaceData, "pro");
        // set original file path
        profaceCSO.getSurfaceOverlay().setOriginalFile(filePath);
        for (CSurfaceOverlay cso : csos) {
          cso.setImageID(savedProFaceCImage.getImageID());
          // The upserted overlay returned by the proxy is the one added to the saved image, not
          // the local copy.
          cso = m_ImagingProxy.upsertCSurfaceOverlay(cso, true);
          savedProFaceCImage.addSurfaceOverlay(cso);
        }
        // The thumbnail is updated only if the bytes decode to an image. The bytes are put back on
        // the returned image either way.
        if (thumbBytes != null) {
          BufferedImage thumbImage = ImageTools.loadFromByteArr(thumbBytes, null);
          if (thumbImage != null) {
            this.updateProFaceThumbnail(savedProFaceCImage, thumbImage);
          }
          savedProFaceCImage.setArrImage(thumbBytes);
        }
      }
      return savedProFaceCImage;
    }

    /**
     * Updates the thumbnail for the ProFace image.
     * @param cimage the image
     * @param image buffered image
     * @return true, if successful
     */
    public boolean updateProFaceThumbnail(CImage cimage, BufferedImage image)
    {
      // On failure a modal error dialog owned by this panel is shown before false is returned.
      if (!ImageTools.updateThumbnail(m_ImagingProxy, cimage, image))
      {
        JOptionPane.showMessageDialog(this, ResBase.T_FAILED_TO_UPDATE_THUMBNAIL_FOR_THE_IMAGE, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
        return false;
      }
      return true;
    }

    @Override
    public CImage insertImage(CImage cimg) throws Exception
    {
      return insertImage(cimg, m_CPatient);
    }

    @Override
    public int getClientWsId()
    {
      // Returns 0 when no workstation is set.
      return (m_ClientWorkstation != null) ? m_ClientWorkstation.getDeviceID() : 0;
    }

    public CImage insertImage(CImage cimg, CPatient cpatient)
        throws Exception
    {
        CImage savedImage = null;
        String path = null;
        // Only image type 5 goes through the raw-data paths. Every other type is inserted directly
        // with its array image.
        if (cimg.getImageInfo().getImageType() == 5)
        {
          // Setting 185 defaults to 1. Only the value 0 turns on the 12-bit clamp below.
          int bitdepth = RxSettings.getGN(RxSettings.KEY_GN_CBVT_DEFAULT_BITDEPTH, 1);
          if (bitdepth == 0)
          {
            RxLogWriter.LOG.debug("Img3DModule:insertImage:12-bit check on");
            RawImage ri = cimg.getRawImage();
            if (ri != null)
            {
                // clamp samples to the 12-bit range
                short[][] data = ri.getData16();
                if (data != null)
                {
                    int i = data.length;
                    while (--i >= 0)
                    {
                        int j = data[i].length;
                        while (--j >= 0)
                        {
                            // The mask reads each short as unsigned, so stored negatives are
                            // caught too: a stored -1 reads as 65535 and becomes 4095, while 4000
                            // is left alone. The clamp writes into the caller's raw image in
                            // place.
                            int d = ((int)data[i][j]) & 0xFFFF;
                            if (d > 4095) data[i][j] = 4095;
                        }
                    }
                }
            }
          }
          try
          {
            // If the server cannot give a path, path stays null and the server-write branch is
            // used.
            path = m_ImagingProxy.getImagePath(cimg.getImageInfo());
          }
          catch (Exception e)
          {
            // we can not get it from server -> do nothing
          }
          boolean serverWrite = true;
          savedImage = null;
          if (path != null)
          {
            File p = new File(path);
            // Local writing is used only when the image path exists and is writable. Otherwise
            // serverWrite stays true.
            if (p.exists() && p.canWrite())
            {
              serverWrite = false;
              RawImage orig = cimg.getRawImage();
              // During the insert the image carries an empty 0x0 raw image, because the pixels are
              // written to the local path below. The original raw image is put back right after
              // the insert returns.
              RawImage dummy = new RawImage(0, 0, 0, (short[][])null, null);
              cimg.setRawImage(dummy);
              boolean bUseDelayedWrite = RxSettings.getGN(RxSettings.KEY_GN_DELAYED_IMAGE_WRITE, 0) == 1;
              savedImage = ImageTools.insertImage(m_ImagingProxy, cpatient, null, cimg, cimg.getArrImage(), m_ClientWorkstation.getDeviceID(), false, path, m_DicomServices);
              cimg.setRawImage(orig);
              // String attrib 1 of the saved image must name the target file. If it is blank, an
              // exception is thrown after the database insert has already happened.
              String fileName = savedImage.getStringAttrib(CImage.AT_IMAGE_PATH);
              if (fileName == null || fileName.trim().length() < 1)
              {
                throw new Exception("Could Not Get FileName Attr From Server");
              }
              CDecodedImage cdimage = new CDecodedImage(cimg);
              String clientAeTitle = "ROMEXIS";
              boolean sendAnnotations = false;
              boolean sendLUT = false;
              String[] forcedSOPClasses = null;
              String[] forcedModalities = null;
              RxLogWriter.LOG.debug("Img3DModule:insertImage:writing image to local file:" + fileName);
              int losslessCompress = RxSettings.getGN(RxSettings.KEY_GN_CBVT_LOSSLESS_COMPRESSION, 0);
              int lsCompress = RxSettings.getGN(RxSettings.KEY_GN_CBVT_LS_COMPRESSION, 0);
              int nCompressMode = 0;
              // If settings 195 and 196 are both positive, 195 wins. The chosen mode number equals
              // the id of the setting that enabled it.
              if ((losslessCompress > 0) || (lsCompress > 0))
              {
                if (losslessCompress > 0)
                {
                  nCompressMode = 195;
                  RxLogWriter.LOG.debug("Compress DICOM image as using LOSSLESS mode");
                }
                else if(lsCompress > 0)
                {
                  nCompressMode = 196;
                  RxLogWriter.LOG.debug("Compress all saved DICOM image as using LS mode");
                }
              }
              DcmImage.saveImage(clientAeTitle, cpatient, cdimage, false, true, null, fileName, null, sendAnnotations, sendLUT, forcedSOPClasses, forcedModalities, nCompressMode);
              // This runs only after the DICOM file is written, so the refresh sees the new file.
              m_ImagingProxy.refreshNotFoundSyncFiles(savedImage.getImageID());
              if(nCompressMode > 0)
              {
                  String fileNameThumb =  m_ImagingProxy.getThumbnailPath(savedImage.getImageInfo(), "jpg");
                  RawImage rawImage = cdimage.getCImage().getRawImage();
                  BufferedImage bImage = null;
                  if(rawImage != null)
                  {
                      // Frame choice: (frames + 1) / 2 gives frame 5 for 9 frames, 5 for 10 frames
                      // and 1 for a single frame.
                      int nFrame = (rawImage.getNumFrames() + 1) / 2;
                      bImage = rawImage.getFrameAsBufferedImage(nFrame, 8);
                      bImage = ImageTools.scale16to8(bImage);
                  }

                  // write thumbnail file and update attrib
                  boolean setReadOnly = false;
                  float THUMBNAIL_QUALITY = 0.9f;
                  IpFile.writeImage(bImage, fileNameThumb, 1, THUMBNAIL_QUALITY, setReadOnly, 96);
                  // Attrib 101 is only created when the incoming image lacks it. An existing
                  // attrib is not updated with the new thumbnail path.
                  ImageAttrib attrib = cimg.getAttrib(CImage.AT_THUMBNAIL_PATH);
                  if(attrib == null)
                  {
                      attrib = new ImageAttrib();
                      attrib.setAttribType(101);
                      attrib.setStringValue(fileNameThumb);
                      attrib.setImageID(savedImage.getImageInfo().getImageID());
                      m_ImagingProxy.updateImageAttrib(null, attrib);
                  }
              }
            }
          }
          // Reached when there is no local path or it is not writable.
          if (serverWrite)
          {
            RawImage ri = cimg.getRawImage();
            byte[] arrImage = cimg.getArrImage();
            int useDICOMCompression = RxSettings.getGN(RxSettings.KEY_GN_CBVT_LOSSLESS_COMPRESSION, 0);
            // Setting 1400 defaults to 1, so client-side compression is off unless it is set to 0.
            boolean bCompressOnClient = RxSettings.getGN(RxSettings.KEY_GN_DECODE_IMAGES_ON_SERVER, 1) == 0;
            boolean bCompressTaskOK = false;
            boolean bUseDelayedWrite = RxSettings.getGN(RxSettings.KEY_GN_DELAYED_IMAGE_WRITE, 0) == 1;
            if((useDICOMCompression > 0) &&  bCompressOnClient)
            {
                RawImage rawImage = cimg.getRawImage();
                BufferedImage bImage = null;
                if(rawImage != null)
                {
                    // Same frame choice as the local-write branch: 9 frames give 5, 1 frame gives
                    // 1.
                    int nFrame = (rawImage.getNumFrames() + 1) / 2;
                    bImage = rawImage.getFrameAsBufferedImage(nFrame, 8);
                    bImage = ImageTools.scale16to8(bImage);
                }
                if(bImage != null)
                {
                    // This flag is set as soon as a frame renders, even with delayed write, where
                    // no DICOM is produced. In that case arrImage still holds the original bytes,
                    // while the image itself carries the TIFF.
                    bCompressTaskOK = true;
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ImageIO.write(bImage, "tif", baos);
                    baos.flush();
                    byte[] imageInByte = baos.toByteArray();
                    baos.close();
                    cimg.setArrImage(imageInByte);
                    if(!bUseDelayedWrite)
                    {
                        // A fixed name in the temp folder is used and deleted after reading. Its
                        // bytes replace arrImage for the insert.
                        String dicomFileName = new File(System.getProperty("java.io.tmpdir"), "converted.dcm").getPath();
                        String clientAeTitle = "DUMMY";
                        CDecodedImage temp = new CDecodedImage(cimg);
                        int nCompressionMode = 195;
                        DcmImage.saveImage(clientAeTitle, m_CPatient, temp, false, true, null, dicomFileName, null, false, false, 1, false, null, null, nCompressionMode);
                        arrImage = FileTools.readAsBytes(dicomFileName);
                        File fileToDelete = new File(dicomFileName);
                        if(fileToDelete.exists()) fileToDelete.delete();
                        if(arrImage != null)
                        {
                            // The raw image is dropped only when the converted bytes were read, so
                            // the insert sends just the compressed DICOM.
                            cimg.setRawImage(null);
                        }
                        else
                        {
                            bCompressTaskOK = false; // something went wrong
                        }
                    }
                }
            }
            savedImage = ImageTools.insertImage(m_ImagingProxy, cpatient, null, cimg,  arrImage, m_ClientWorkstation.getDeviceID(), false, this.m_DicomServices);
            // The raw image is restored only when compression ran and ri was present, so the
            // caller gets its pixels back.
            if((useDICOMCompression > 0) &&  bCompressOnClient && ri != null && bCompressTaskOK)
            {
                // restore rawImage
                cimg.setRawImage(ri);
            }
          }
        }
        else
        {
          savedImage = ImageTools.insertImage(m_ImagingProxy, cpatient, null, cimg, cimg.getArrImage(),
                                              m_ClientWorkstation.getDeviceID(), false, false);
        }
        return savedImage;
    }

    /**
     * Handles the import data logic.
     */
    private void onImport3DFiles()
    {
        // Without import permission this returns silently.
        if(!m_PermissionService.authorizedForImport()) return;
        if (m_VoxelCubeUI.isBusy()) {
          JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROMEXIS_BUSY);
          return;
        }
        File lastf = (m_ImportFolder != null) ? new File(m_ImportFolder, null) : null;
        RxFileFilter filter = new RxFileFilter();
        filter.addExtension("DCM");
        filter.addExtension("PRO");
        filter.addExtension("STL");
        filter.addExtension("PLY");
        filter.addExtension("OBJ");
        filter.addExtension("PLY");
        filter.addExtension("DICOM");
        filter.setDescription("DICOM, ProFace, Surface Models");
        File[] selectedFiles = UITools.openFileChooser(this, filter, lastf, null, null, true, true, false, false, true);
        if(selectedFiles != null && selectedFiles.length > 0)
        {
            // A single file is dispatched by extension, and anything unrecognised is treated as a
            // multi-frame DICOM. Surface imports switch to the surface submodule, but DICOM does
            // not.
            if(selectedFiles.length <=1)
            {
                RxLogWriter.LOG.debug("FILE:" + selectedFiles[0].getName());
                if (selectedFiles[0].getName().toLowerCase().endsWith(".pro"))
                {
                    onImportProFaceImage(selectedFiles[0], true);
                    this.setSubModule(ResImg3D.L_SURFACE);
                    return;
                }
                else if (selectedFiles[0].getName().toLowerCase().endsWith(".stl"))
                {
                    onImportSTLFile(selectedFiles[0], null, null, true);
                    this.setSubModule(ResImg3D.L_SURFACE);
                    return;
                }
                else if (selectedFiles[0].getName().toLowerCase().endsWith(".ply"))
                {
                    importPLYFile(selectedFiles[0], null, true);
                    this.setSubModule(ResImg3D.L_SURFACE);
                    return;
                }
                else if (selectedFiles[0].getName().toLowerCase().endsWith(".obj"))
                {
                    onImportOBJFile(selectedFiles[0], null, null, true, m_App.getCurrentPatient());
                    this.setSubModule(ResImg3D.L_SURFACE);
                    return;
                }
                else
                {
                    onImportDicomImageMF(selectedFiles[0], true);
                }
            }
            else
            {
                // multiple files: Are these DICOMS from same set
                boolean selectionContainDICOM = false;
                int numOfDcms = 0;
                int importOrderCnt = 0;
                // A file counts as DICOM if it ends in ".dcm" or has no dot at all.
                for(int i = 0; i < selectedFiles.length; i++)
                {
                    if (selectedFiles[i].getName().toLowerCase().endsWith(".dcm") ||
                            selectedFiles[i].getName().toLowerCase().indexOf(".") < 0)
                    {
                        selectionContainDICOM = true;
                        importOrderCnt++;
                        numOfDcms++;
                    }
                    else if (selectedFiles[i].getName().toLowerCase().endsWith(".pro"))
                    {
                        importOrderCnt++;
                        continue;
                    }
                    else if (selectedFiles[i].getName().toLowerCase().endsWith(".stl"))
                    {
                        importOrderCnt++;
                        continue;
                    }
                    else if (selectedFiles[i].getName().toLowerCase().endsWith(".ply"))
                    {
                        importOrderCnt++;
                        continue;
                    }
                    else if(selectedFiles[i].getName().toLowerCase().endsWith(".obj"))
                    {
                        importOrderCnt++;
                        continue;
                    }
                }
                // only one DICOM we can import it though it not come from single set
                if(selectionContainDICOM && numOfDcms == 1)
                {
                    // change import order
                    int[] importOrder = new int[importOrderCnt];
                    int index = 0;
                    for(int i = 0; i < selectedFiles.length; i++)
                    {
                        if (selectedFiles[i].getName().toLowerCase().endsWith(".pro"))
                        {
                            importOrder[index] = i;
                            index++;
                        }
                    }
                    for(int i = 0; i < selectedFiles.length; i++)
                    {
                        if (selectedFiles[i].getName().toLowerCase().endsWith(".stl"))
                        {
                            importOrder[index] = i;
                            index++;
                        }
                    }
                    for(int i = 0; i < selectedFiles.length; i++)
                    {
                        if (selectedFiles[i].getName().toLowerCase().endsWith(".ply"))
                        {
                            importOrder[index] = i;
                            index++;
                        }
                    }
                    for(int i = 0; i < selectedFiles.length; i++)
                    {
                        if (selectedFiles[i].getName().toLowerCase().endsWith(".obj"))
                        {
                            importOrder[index] = i;
                            index++;
                        }
                    }
                    for(int i = 0; i < selectedFiles.length; i++)
                    {
                        if (selectedFiles[i].getName().toLowerCase().endsWith(".dcm"))
                        {
                            importOrder[index] = i;
                            index++;
                        }
                    }
                    new Vector<>();
                    int stlNumber = 0;
                    String filename = null;
                    // The list is recreated for each batch and collects the ProFace and OBJ images
                    // imported in it.
                    m_ImportedProfaceOverlays = new ArrayList<CImage>();
                    for (int i = 0; i < importOrder.length; i++)
                    {
                      filename = selectedFiles[importOrder[i]].getName();
                      if (filename.toLowerCase().endsWith(".pro"))
                      {
                        CImage profaceOverlay = onImportProFaceImage(selectedFiles[importOrder[i]], false);
                        if ((profaceOverlay != null) && (m_ImportedProfaceOverlays != null))
                        {
                          m_ImportedProfaceOverlays.add(profaceOverlay);
                        }
                        continue;
                      }
                      if (filename.toLowerCase().endsWith(".dcm"))
                      {
                        onImportDicomImageMF(selectedFiles[importOrder[i]], true);
                        continue;
                      }
                      if (filename.toLowerCase().endsWith(".obj"))
                      {
                        CImage objImage = onImportOBJFile(selectedFiles[importOrder[i]], null, null, false, m_App.getCurrentPatient());
                        if ((objImage != null) && (m_ImportedProfaceOverlays != null))
                        {
                          // OBJ images are marked as mapped to the CBCT before they are collected.
                          ImportTools.markProfaceModelMappedToCBCT(objImage, m_ImagingProxy);
                          m_ImportedProfaceOverlays.add(objImage);
                        }
                        continue;
                      }
                    }
                    return;
                }
                // DICOMs are from same set or one of the all
                if(selectionContainDICOM && numOfDcms > 1)
                {
                    File[] dcmSFSet = parseDicomSFSet(selectedFiles);
                    onImportDicomImageSF(dcmSFSet);
                }
                else
                {
                    // these are not from same study
                    for (File f: selectedFiles)
                    {
                        RxLogWriter.LOG.debug("FILE:" + f.getName());
                        if (f.getName().toLowerCase().endsWith(".pro"))
                        {
                            onImportProFaceImage(f, true);
                            continue;
                        }
                        if (f.getName().toLowerCase().endsWith(".stl"))
                        {
                            onImportSTLFile(f, null, null, true);
                            return;
                        }
                        if (f.getName().toLowerCase().endsWith(".dcm"))
                        {
                            onImportDicomImageMF(selectedFiles[0], true);
                            continue;
                        }
                    }
                }
            }
        }
    }

    /**
     * Parse DICOM set from selected files array
     * @param selectedFiles the selected files array
     * @return the selected files, plus the matching view XML file if one exists
     */
    private File[] parseDicomSFSet(File[] selectedFiles)
    {
        String name = null;
        String prefix = null;
        File file = null;
        Vector<File> setVec = new Vector<File>();
        // Every selected file is kept in order, and the last one decides the view file name.
        for(int i = 0; i < selectedFiles.length; i++)
        {
            file = selectedFiles[i];
            setVec.add(file);
        }
        // now check if there are xml files
        if(file != null)
        {
            name = file.getName();
            if(name.contains("_"))
            {
                prefix = name.substring(0, name.lastIndexOf("_"));
                // The view file name comes from the last selected file, up to its last underscore.
                // For example, "scan_001.dcm" looks for "scan_view.xml" in the same folder. If the
                // view file exists, it is appended after all selected files.
                File xmlFile = new File(file.getParent() + FileTools.getFileSeparator() + prefix + "_view.xml");
                if(xmlFile.exists() && !setVec.isEmpty()) setVec.add(xmlFile);
            }
        }
        File[] dcmSFSet = new File[setVec.size()];
        int i = 0;
        for(File f : setVec)
        {
            dcmSFSet[i] = f;
            i++;
        }
        return dcmSFSet;
    }

    /**
     * Saves an STL file as binary data attached to the parent image.
     * @param stlFile the STL file
     * @param parentCImage the parent image
     * @param stlNumber the STL index, offsets the stored type
     */
    @Override
    public void importSTLToViewer(File stlFile, CImage parentCImage, int stlNumber)
    {
      byte[] STLData = null;
      try
      {
        // A read failure is only logged, and null data is still passed to the save.
        STLData = FileTools.readAsBytes(stlFile);
      }
      catch (Exception e)
      {
        RxLogWriter.LOG.debug("Img3DModule:onImportProFaceImage() - Reading STL image failed.");
      }
      // m_CUser must be set. This read is outside the try, so a failure here is not caught.
      int userID = this.m_CUser.getPersonID();
      try
      {
        // Each STL index gets its own stored type, 20 apart: index 0 gives 1400 and index 2 gives
        // 1440.
        int stlType = 1400 + 20 * stlNumber;
        this.m_ImagingProxy.saveImageSpecificBinaryFile(userID, parentCImage, stlType, STLData);
      }
      catch (Exception e)
      {
        RxLogWriter.LOG.catching(e);
      }
    }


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
        if (RxSettings.getGN(RxSettings.KEY_GN_DECODE_IMAGES_ON_SERVER, 1) == 0 && !im.isRawImage()) {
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
                    ImageAttrib attId = im.getAttrib(CImage.AT_LTA_ID);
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
                    ImageAttrib ia = im.getAttrib(CImage.AT_IMAGE_PATH);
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
        ImageAttrib attID = cimage.getAttrib(CImage.AT_LTA_ID);
        if (attID == null) {
            throw new Exception("Could not find Archive ID. Cannot retrieve image.");
        }
        int archiveId = attID.getIntValue();

        // Get default path
        ImageAttrib attDefPath = cimage.getAttrib(CImage.AT_LTA_PATH);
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

        imageInfo.setImageType(CImage.TYPE_CBCT);
        imageInfo.setImageSubType(CImage.IST_3D_IMAGE);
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
        String seriesInstanceUID = cdimages.getFirst().getCImage().getStringAttrib(CImage.AT_SERIES_INSTANCE_UID);
        // the first image has no series UID, take the first one found
        if (seriesInstanceUID == null) {
            for (CDecodedImage cdimage : cdimages) {
                seriesInstanceUID = cdimage.getCImage().getStringAttrib(CImage.AT_SERIES_INSTANCE_UID);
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
                String suid = cdimage.getCImage().getStringAttrib(CImage.AT_SERIES_INSTANCE_UID);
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
            RendererPanelRT render = m_RendererPanel;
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
                String seriesUID_1 = cdimage1.getCImage().getStringAttrib(CImage.AT_SERIES_INSTANCE_UID);
                String seriesUID_2 = cdimage2.getCImage().getStringAttrib(CImage.AT_SERIES_INSTANCE_UID);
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
}
