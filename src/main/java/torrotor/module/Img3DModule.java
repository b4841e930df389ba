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
        m_currentUIProperty.addListener((observable, oldUI, newUI) -> _lambda$new$0(observable, oldUI, newUI));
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
        m_ImagingServices = (IImagingServices) m_App.getServiceProvider(IImagingServices.class);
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
            m_DDXServices = (IDDXServices) m_App.getServiceProvider(IDDXServices.class);
        }

        m_DicomServices = (IDicomServices) m_App.getServiceProvider(IDicomServices.class);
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

}
