/*
 * Runs a standalone image viewer that hosts three modules (files, 2D and 3D) in one frame, backed
 * by local proxy adapters over an in-memory data model rather than a server. main runs on the
 * launcher thread; it then builds the object and calls startApplication on the Swing event thread.
 * The constructor parses the command line into capture settings and load settings.
 * startApplication builds the UI and then either runs a capture and exits, or loads startup images
 * on a background thread. Patient, user and module selection all pass through this class, which
 * also acts as the service registry the modules use to reach each other.
 */
package telravex.ui;

import com.apple.eawt.AboutHandler;
import com.apple.eawt.AppEvent;
import com.apple.eawt.Application;
import com.apple.eawt.QuitHandler;
import com.apple.eawt.QuitResponse;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javafx.beans.value.ChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;

import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.iadmin.ILocalSettingsPanel;
import belsatec.iadmin.IUserAdminPanel;
import belsatec.imodule.IRxAppListener;
import belsatec.imodule.IRxModule;
import belsatec.imodule.IRxViewer;
import belsatec.imodule.RxApplicationAdapter;
import belsatec.localunit.LocalUnit;
import belsatec.res.ResBase;
import belsatec.res.ResViewer;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.res.ui.ResUI;
import belsatec.tools.ExportTools;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.UITools;

import renvitec.capture.RxPmiiApi;
import renvitec.module.XRayModule;
import renvitec.module.XRayViewerModule;
import renvitec.ui.DicomDirDlg;

import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.module.Img3DViewerModule;

import vallanix.module.FilesViewerModule;

import telravex.dicom.DcmFileInfo;
import telravex.dicom.DicomImportDlg;
import telravex.model.ViewerData;
import telravex.proxy.BaseProxyAdapter;
import telravex.proxy.ImagingProxyAdapter;
import telravex.proxy.ResourceProxyAdapter;
import telravex.tools.DcmReader;
import telravex.tools.ViewerCaptureSettings;
import telravex.tools.ViewerCapturer;
import telravex.tools.ViewerImporter;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;
import cyrerex.WindowGlue;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxRes;
import ralradex.tools.RxTimeTools;
import ralradex.tools.RxTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RomexisVersion;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;
import ralradex.typesg.GlobalSetting;
import ralradex.typesg.LocalSetting;

import valroro.iserver.IDicomProxy;
import valroro.service.DcmImage;
import valroro.types.CWorklistEntry;

import evronia.iserver.IDentalRecordProxy;

import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ExportCase;
import sellemex.tools.TransferTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.ImgContext;
import sellemex.types.RawImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.SurfaceOverlay;

import zendania.iserver.IRomexisProxy;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Address;
import solmetra.typesg.Device;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;
import solmetra.typesg.User;

public class RxViewer
        extends RxApplicationAdapter
        implements IRxViewer {

    /**
     * Used with MIN_MEM_EST_A_WIN in checkMemoryRequirements: the estimate is voxels times this
     * factor plus that constant, compared against the maximum heap in bytes.
     */
    private final double MIN_MEM_EST_K_WIN = 5.2;   //Memory estimation factor per voxel
    private final int MIN_MEM_EST_A_WIN = 225000000;    //Additional constant for min. mem req. estimation
    private final double MIN_MEM_EST_K_MAC = 5.2;   //Memory estimation factor per voxel
    private final int MIN_MEM_EST_A_MAC = 200000000;    //Additional constant for min. mem req. estimation

    /**
     * Created in startApplication, not in the constructor, so anything that reads it before
     * startApplication runs sees null.
     */
    private JFrame m_MainFrame;
    /**
     * Shared by setSelectedModule, which flips cards by module key, and by the resize listener,
     * which forces a relayout.
     */
    private CardLayout m_cardLayout;
    /**
     * Outer horizontal panel that holds the side toolbar column and the vertical menu-plus-module
     * column; createPanels adds it to the content pane.
     */
    private JPanel m_MainPanel;
    private JPanel m_ModulePanel;
    private JLabel m_ModuleLabel;
    /**
     * Holds the sub-module toggle buttons of the current module; addSubmoduleButtons clears and
     * refills it on every module switch.
     */
    private JPanel m_SubModulePanel;
    private JPanel m_toolbarPanel;
    private ViewerPatientPanel m_ActivePatientPanel;
    private JMenuBar m_menuBar;
    private JPanel m_contentPane;
    private IRxModule m_CurrentModule;
    /**
     * Maps a service interface class to the object that provides it; modules fill it through
     * registerService and read it through getServiceProvider, as openProperViewAfterImport and
     * captureAndExit do for the 2D and 3D imaging services.
     */
    private final Hashtable<Class<?>, Object> m_ServiceProviders = new Hashtable<Class<?>, Object>();

    private IImagingProxy m_ImagingProxy;
    private IResourceProxy m_ResourceProxy;
    private IBaseProxy m_BaseProxy;
    private ViewerData m_ViewerData;
    private CUser m_CUser;
    private CPatient m_CPatient;

    /**
     * Insertion-ordered, so initialisation, user and patient propagation, and patient-change
     * checks visit the modules in the order createModulePanels adds them: Files, 2D, 3D. The keys
     * double as card names and button action commands.
     */
    private LinkedHashMap<String, IRxModule> m_ModuleTable =
            new LinkedHashMap<String, IRxModule>();

    /**
     * One toggle button per module, kept in creation order; setSelectedTbButton clears all of them
     * before selecting one, and createRxToolBar lays them out top to bottom in this order.
     */
    private final LinkedList<JToggleButton> m_ButtonTable =
            new LinkedList<JToggleButton>();

    public static final String APP_NAME = "Taltalor Romexis Viewer";
    private static final String LOG_FILE = "RomexisViewer.log";

    /**
     * Set once in startApplication from the screen size and exposed to modules through
     * isInSmallXMode and isInSmallYMode.
     */
    private boolean m_inSmallXMode = false;
    private boolean m_inSmallYMode = false;

    /**
     * Static because it is set while the constructor parses -no3d; isRenderingEnabled reports the
     * inverse.
     */
    private static boolean m_No3D = false;
    /**
     * Non-null only when a capture argument set was parsed successfully; startApplication then
     * iconifies the frame and runs captureAndExit instead of loading startup images.
     */
    private ViewerCaptureSettings m_capSettings = null;
    /**
     * Created by the altimages* or altimagepath* arguments, or lazily by importCloudFile;
     * loadStartupImages consults it first and reads its open-type list afterwards.
     */
    private ViewerImporter m_autoImporter = null;

    /**
     * Remembers the folders and files last used, so the menu actions and dialog entry points
     * reopen at the same place.
     */
    private ImageLoadSettings m_imgLoadSettings = new ImageLoadSettings();

    /**
     * Non-modal loading dialog shown while startup or cloud images load; the loader thread hides
     * it, and checkMemoryRequirements hides it before showing its own error.
     */
    private JOptionPane m_LoadingMessage;
    private JDialog m_LoadingDialog;

    /**
     * Becomes true once the 3D module has been shown or an image opened in it; onImageClose
     * returns early without it, so the save prompt only appears after 3D use.
     */
    private boolean m_Visited3D = false;

    /**
     * Kept so setSelectedModule can detach it from the outgoing module's sub-module property
     * before a new one is attached.
     */
    private ChangeListener<Number> m_subModuleChangeListener;

    /**
     * Read once at class load from the JVM system property debug; only the exact string "true"
     * enables it.
     */
    private static boolean DEBUG_MODE = "true".equals(System.getProperty("debug"));

    /**
     * Width and height the frame has beyond the module panel, captured on the first
     * componentShown; zero means not yet measured, and the resize listener skips its sizing work
     * until then.
     */
    private int m_XOffset = 0;
    private int m_YOffset = 0;

    public static boolean isDebug() {
        return DEBUG_MODE;
    }

    /**
     * Parses the arguments in one pass and only collects state: locale and resource path are
     * applied after the loop, capture settings are read afterwards, and the three proxy adapters
     * are created last over one shared ViewerData. No window is built here.
     */
    public RxViewer(String[] args) {
        // Publishes this instance through a static field before any other setup, so code that
        // reaches the application through that field finds it during construction.
        WindowGlue.app = this;

        RxProperties.setProperty(RxProperties.KEY_B_IS_VIEWER, true);

        RomexisLookAndFeel.setTextAntialias(RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
        RomexisLookAndFeel.setFontName("SansSerif");

        String language = null;
        String altresourcepath = null;

        // Registers macOS quit and about handlers early, so a quit request routes through
        // exitViewer even before the frame exists.
        addMacApplicationListener();

        boolean startDolphinCapture = false;
        boolean startEaglesoftCapture = false;

        String inputFileName = null;
        String outputFileName = null;
        String recoPcIp = null;
        String recoPcPort = null;

        RxLogWriter.LOG.info("App Argument count : " + args.length);
        for (String arg : args)
            RxLogWriter.LOG.info(arg);

        // Arguments are matched case-insensitively, but values are cut from the original argument,
        // so paths keep their case. The offsets equal the prefix lengths: "language=" and
        // "language:" are 9 characters, so "Language=fi" yields "fi"; "rechost=" is 8,
        // "searchfolder=" 13 and "altimages*" 10.
        for (int n = 0; n < args.length; n++) {
            String argAsLowerCase = args[n].toLowerCase();
            if (argAsLowerCase.equals("-no3d")) {
                m_No3D = true;
            } else if ((argAsLowerCase.startsWith("language=")) || (argAsLowerCase.startsWith("language:"))) {
                language = args[n].substring(9);
            } else if (argAsLowerCase.startsWith("altresourcepath=")) {
                altresourcepath = args[n].substring(16);
            } else if (argAsLowerCase.startsWith("ini=")) {
                inputFileName = args[n].substring(4);
                if (inputFileName.length() > 0)
                    startEaglesoftCapture = true;
            } else if (argAsLowerCase.equals("-capdolphin")) {
                // Needs two more arguments after the flag. A leading dash is stripped from each,
                // so "-in.txt" becomes "in.txt". The loop does not skip them, so both are examined
                // again on later iterations and, if they exist as files, end up in the file-path
                // branch.
                if (args.length > n + 2) {
                    inputFileName = args[n + 1];
                    if (inputFileName.startsWith("-"))
                        inputFileName = inputFileName.substring(1);
                    outputFileName = args[n + 2];
                    if (outputFileName.startsWith("-"))
                        outputFileName = outputFileName.substring(1);
                    startDolphinCapture = true;
                } else {
                    RxLogWriter.LOG.info("Dolphin-capture requires following input-parameters:" + "   " + "rechost=IP recport=PORT -capDolphin -INPUTFILEPATH(.txt) -OUTPUTFILEPATH(.txt)");
                }
            } else if (argAsLowerCase.startsWith("rechost=")) {
                recoPcIp = args[n].substring(8);
            } else if (argAsLowerCase.startsWith("recport=")) {
                recoPcPort = args[n].substring(8);
            } else if (argAsLowerCase.startsWith("searchfolder=")) {
                m_imgLoadSettings.initialSearchFolder = args[n].substring(13);
            } else if (argAsLowerCase.startsWith("-demo")) {
                RxProperties.setProperty(RxProperties.KEY_B_IS_VIEWER_DEMO_MODE, true);
            } else if (argAsLowerCase.startsWith("altimages*")) {
                String imagePaths = args[n].substring(10);
                m_autoImporter = new ViewerImporter(this);
                m_autoImporter.parseAutoImportImages(imagePaths);
            } else if (argAsLowerCase.startsWith("altimagepath*")) {
                String imageFile = args[n].substring(13);
                m_autoImporter = new ViewerImporter(this);
                m_autoImporter.parseAutoImportFile(imageFile);
            } else if (args[n].toLowerCase().startsWith("-viso")) {
                RxProperties.setProperty(RxProperties.KEY_B_VISO_CAPTURE, new Boolean(true));
                if (args[n].toLowerCase().startsWith("-vison"))
                    RxProperties.setProperty(RxProperties.KEY_B_VISO_CAPTURE_NO_DIALOG, new Boolean(true));
            }
            //Input-file opening
            else {
                // Any unrecognised argument naming an existing file becomes the input file; when
                // several do, the last one wins. Non-existing paths are ignored silently.
                File inFile = new File(args[n]);
                if (inFile.exists()) {
                    RxLogWriter.LOG.info("InFile:" + args[n]);
                    m_imgLoadSettings.InFile = inFile;
                }
            }
        }

        if (language != null) {
            RxRes.setLocale(language, "");
        }

        if (altresourcepath != null) {
            RxRes.setAltPath(altresourcepath);
        }

        RxTools.setDefaultUncatchedExpHandler(true);
        RxTools.setUncatchedExpHandler(Thread.currentThread(), true);
        RxDialog.setDialogTitleToViewer();

        //Check if startup with capture settings
        if (startDolphinCapture) {
            try {
                m_capSettings = new ViewerCaptureSettings();
                m_capSettings.read(1, inputFileName);
                m_capSettings.updateParam(30, outputFileName);
                if (recoPcIp == null)
                    recoPcIp = "localhost";
                if (recoPcPort == null)
                    recoPcPort = Integer.toString(5000);
                m_capSettings.updateParam(0, recoPcIp);
                m_capSettings.updateParam(1, recoPcPort);
            } catch (Exception e) {
                RxLogWriter.LOG.error("Failed to read Dolphin capture-parameters: ", e);
                m_capSettings = null;
            }
        } else if (startEaglesoftCapture) {
            try {
                m_capSettings = new ViewerCaptureSettings();
                m_capSettings.read(0, inputFileName);
                if (recoPcIp != null)
                    m_capSettings.updateParam(0, recoPcIp);
                if (recoPcPort != null)
                    m_capSettings.updateParam(1, recoPcPort);
            } catch (Exception e) {
                RxLogWriter.LOG.error("Failed to read Eaglesoft capture-parameters: ", e);
                m_capSettings = null;
            }
        }
        //Simulation-check
        if (m_capSettings != null) {
            searchForSimulationVolumes(m_capSettings);
        }

        // All three proxies wrap this same data object, so an image inserted through the imaging
        // proxy is visible to the resource and base proxies as well.
        m_ViewerData = new ViewerData();
        m_BaseProxy = new BaseProxyAdapter(m_ViewerData);
        m_ImagingProxy = new ImagingProxyAdapter(m_ViewerData);
        m_ResourceProxy = new ResourceProxyAdapter(m_ViewerData);
    }

    /**
     * Must run on the event thread after the constructor. The order of the create calls matters:
     * module panels must exist before createButtons looks them up, createMenu must build the menu
     * bar before createPanels adds it, the toolbar needs the finished button list, and initModules
     * runs once all panels exist.
     */
    private void startApplication()
            throws Exception {

        RxLogWriter.LOG.info("Initialization 40%!");
        UITools.setRomexisLookAndFeel();
        // Adds Command-key bindings for copy, paste and cut to the shared text field input map, so
        // every text field gets them.
        if (UITools.isMac()) {
            RxLogWriter.LOG.debug("RxViewer:startApplication:setting mac inputmap");
            InputMap im = (InputMap) UIManager.get("TextField.focusInputMap");
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.META_DOWN_MASK), "copy-to-clipboard");
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.META_DOWN_MASK), "paste-from-clipboard");
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.META_DOWN_MASK), "cut-to-clipboard");
        }

        Dimension scrd = UITools.getScreenSize(m_MainFrame);

        RxLogWriter.LOG.info("Initialization 50%!");

        // Thresholds are 1280 by 1024; for example a 1366 by 768 screen sets only small-Y mode.
        if (scrd.width < 1280) {
            UITools.setSmallXMode(true);
            m_inSmallXMode = true;
        }

        if (scrd.height < 1024) {
            UITools.setSmallYMode(true);
            m_inSmallYMode = true;
        }

        if (UITools.isMac()) {
            GlobalSetting gs = new GlobalSetting();
            gs.setSKey(206);
            gs.setIntValue(1);
            RxSettings.replaceGlobalSetting(gs);
        }

        m_MainFrame = new JFrame(APP_NAME + " " + new RomexisVersion());
        WindowGlue.m_MainFrame = m_MainFrame;

        if (UITools.isMac()) {
            Window window = m_MainFrame;
            // Done by reflection so that the class only needs the full-screen utility at run time;
            // any failure, such as the class being absent, is logged and startup continues.
            try {
                Class util = Class.forName("com.apple.eawt.FullScreenUtilities");
                Class[] params =
                        new Class[]{Window.class,
                                boolean.class};
                Method method = util.getMethod("setWindowCanFullScreen", params);
                method.invoke(util, window, true);
            } catch (Exception e) {
                RxLogWriter.LOG.catching(e);
            }
        }

        m_MainFrame.addWindowListener(new RxWAdapter());

        UITools.setApplicationIcons(m_MainFrame, null);

        RxLogWriter.LOG.info("Initialization 70%!");

        m_contentPane = (JPanel) m_MainFrame.getContentPane();
        m_contentPane.setLayout(new BoxLayout(m_contentPane, BoxLayout.X_AXIS));

        createModulePanels();

        createButtons();
        createMenu();
        createPanels();
        createRxToolBar();

        RxLogWriter.LOG.info("Initialization 90%!");

        // Runs after the menu and panels exist and before the user is set, so modules receive the
        // user only after their UI is created.
        initModules();

        RomexisToolBar m_RomexisToolBar = new RomexisToolBar(this);

        setUser(createUser());
        m_RomexisToolBar.setUser(m_CUser);

        setSelectedModule("2D", true);

        // A fixed 1280 by 1024 preferred size gives pack a definite size; the extended state set
        // next then iconifies or maximises the frame.
        Dimension size = new Dimension(1280, 1024);
        m_MainFrame.setPreferredSize(size);
        m_MainFrame.setSize(size);

        boolean startCapture = (m_capSettings != null);

        m_MainFrame.pack();

        if (startCapture)
            m_MainFrame.setExtendedState(JFrame.ICONIFIED);
        else
            m_MainFrame.setExtendedState(JFrame.MAXIMIZED_BOTH);

        // Keeps the module panel sized to the frame minus the offsets recorded on first show. For
        // example, with a 1280 by 1024 frame and a 1216 by 940 module panel, the offsets are 64
        // and 84; a later resize to 1600 by 1200 sizes the panel to 1536 by 1116. The deferred
        // block repeats the sizing after the current event so later layout passes do not undo it.
        m_MainFrame.addComponentListener(new ComponentListener() {
            @Override
            public void componentResized(ComponentEvent e) {
                RxLogWriter.LOG.debug("RxViewer:ComponentAdapter:componentResized:" + m_MainFrame.getSize());

                if (m_XOffset != 0) {
                    Dimension d = m_MainFrame.getSize();
                    d.width -= m_XOffset;
                    d.height -= m_YOffset;
                    m_ModulePanel.setSize(d);

                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            m_ModulePanel.setPreferredSize(d);
                            m_ModulePanel.setSize(d);
                            m_ModulePanel.invalidate();
                            m_ModulePanel.revalidate();
                            m_ModulePanel.validate();
                        }
                    });
                }
                m_cardLayout.layoutContainer(m_ModulePanel);
            }

            @Override
            public void componentMoved(ComponentEvent e) {
            }

            @Override
            public void componentHidden(ComponentEvent e) {
            }

            @Override
            public void componentShown(ComponentEvent e) {
                RxLogWriter.LOG.debug("RxViewer:ComponentAdapter:componentShown:" + m_MainFrame.getSize() + ":" + m_ModulePanel.getSize());

                if (m_XOffset == 0) {
                    //Remember the size difference between the frame and the module panel
                    m_XOffset = m_MainFrame.getSize().width - m_ModulePanel.getSize().width;
                    m_YOffset = m_MainFrame.getSize().height - m_ModulePanel.getSize().height;
                }
            }
        });

        // Keeps the auxiliary windows registered with WindowGlue on top only while the main frame
        // has focus, so they do not cover other applications.
        m_MainFrame.addWindowFocusListener(new WindowFocusListener() {
            @Override
            public void windowGainedFocus(WindowEvent e) {
                RxLogWriter.LOG.debug("RxViewer main frame got focus");
                WindowGlue.setAllWindowGlueFramesAlwaysOnTopOnSwingEDT(true);
            }

            @Override
            public void windowLostFocus(WindowEvent e) {
                RxLogWriter.LOG.debug("RxViewer main frame lost focus");
                WindowGlue.setAllWindowGlueFramesAlwaysOnTopOnSwingEDT(false);
            }
        });


        m_MainFrame.setVisible(true);

        // Toggling always-on-top around toFront brings the frame forward once without leaving it
        // pinned above other windows.
        m_MainFrame.setAlwaysOnTop(true);
        m_MainFrame.toFront();
        m_MainFrame.setAlwaysOnTop(false);

        RxLogWriter.LOG.info("GUI Initialized!");

        // A patient from the capture settings is copied through createPatient so it gets inserted
        // into the local data; otherwise an empty-named patient is created. In the non-capture
        // branch this patient is not kept, and loadStartupImages sets its own.
        CPatient patient = null;
        if (m_capSettings != null) {
            patient = m_capSettings.getCPatient();
        }
        if (patient != null) {
            patient = createPatient(patient);
        } else {
            patient = createPatient(null);
        }
        if (startCapture) {
            m_CPatient = patient;
            setPatient(patient);
            captureAndExit(m_capSettings);
        } else {
            //Import startup-images
            boolean showMessageDialog = m_autoImporter != null && (m_autoImporter.hasAutoimportImages() || m_autoImporter.hasAutoImportViewerFiles());
            // The dialog is shown only when the auto-importer queued images or viewer files, and
            // it is created on the event thread before the loader thread starts, so the thread can
            // hide it when done.
            if (showMessageDialog) {
                m_LoadingMessage = new JOptionPane(ResImg.L_PLEASE_WAIT, JOptionPane.INFORMATION_MESSAGE);
                m_LoadingDialog = m_LoadingMessage.createDialog(m_MainFrame, ResImg.L_LOADING_IMAGES);
                m_LoadingDialog.setModal(false);
                m_LoadingDialog.setVisible(true);
            }
            new Thread("LoadStartupImage thread " + RxTimeTools.getTimeString()) {
                public void run() {
                    loadStartupImages();
                    if (m_LoadingDialog != null)
                        m_LoadingDialog.setVisible(false);
                }
            }.start();
        }
    }

    /**
     * Exits the application when the heap cannot hold the largest queued volume. Nothing happens
     * for a null importer or one with nothing queued. Callers run it before importing, so a
     * too-large volume is refused before loading starts.
     */
    private void checkMemoryRequirements(ViewerImporter vi) {
        if (vi == null) return;
        if ((vi.hasAutoimportImages()) || (vi.hasAutoImportViewerFiles())) {
            long largestVolume = vi.getLargestAutoimportVolumeSize();
            long maxMemAllocation = Runtime.getRuntime().maxMemory();

            double minMemEstK = MIN_MEM_EST_K_WIN;
            int minMemEstA = MIN_MEM_EST_A_WIN;

            if (UITools.isMac()) {
                minMemEstK = MIN_MEM_EST_K_MAC;
                minMemEstA = MIN_MEM_EST_A_MAC;
            }

            // Worked example on Windows: a 100,000,000-voxel volume needs 100,000,000 times 5.2,
            // plus 225,000,000, which is 745,000,000 bytes, so a JVM whose maximum heap is 512 MB
            // is stopped here.
            long minMemEst = ((long) (largestVolume * minMemEstK)) + minMemEstA;

            RxLogWriter.LOG.info("Largest autoimported volume (voxels): " + largestVolume);
            RxLogWriter.LOG.info("Current heap size: " + maxMemAllocation);
            RxLogWriter.LOG.info("Estimated minimum memory requirement: " + minMemEst);

            // The loading dialog is hidden first so the error message is not shown behind it;
            // exitViewer then ends the process.
            if (maxMemAllocation < minMemEst) {
                if (m_LoadingDialog != null) {
                    m_LoadingDialog.setVisible(false);
                }
                JOptionPane.showMessageDialog(m_MainFrame, ResViewer.E_NOT_ENOUGH_MEMORY_FOR_3D_VOLUME, RxText.E_ERROR, javax.swing.JOptionPane.ERROR_MESSAGE);
                exitViewer();
            }
        }
    }

    /**
     * Chooses one source in priority order: queued auto-import images; then the input file from
     * the command line; then queued viewer files, followed by a search of the base folders for
     * zip, then .dcm, then DICOMDIR, then 2D images. It stops at the first search step that
     * succeeds. If none succeeds, the DICOMDIR dialog opens with no file. Afterwards it applies
     * any open-type hints from the auto-importer.
     */
    private void loadStartupImages() {
        if (m_autoImporter != null)
            checkMemoryRequirements(m_autoImporter);
        if ((m_autoImporter != null) && (m_autoImporter.hasAutoimportImages())) {
            m_autoImporter.autoImport(this, m_ViewerData);
            m_imgLoadSettings.initialDicomDirFile = m_autoImporter.getOpenedDicomDir();
            m_CPatient = m_autoImporter.getPatientToSet();
            setPatient(m_CPatient);
            m_autoImporter.autoImportSTLFiles(this);
            m_autoImporter.autoImportObjFiles(this);
            openProperViewAfterImport();
        } else if (m_imgLoadSettings.InFile != null) {
            RxLogWriter.LOG.info("Trying to open input-file: " + m_imgLoadSettings.InFile.getAbsolutePath());
            openDcmFile(m_imgLoadSettings.InFile);
        } else {
            // Queued viewer files do not stop the folder search; the search below still runs and
            // may import more images and replace the patient.
            if ((m_autoImporter != null) && (m_autoImporter.hasAutoImportViewerFiles())) {
                m_autoImporter.autoImport(this, m_ViewerData);
                m_imgLoadSettings.initialDicomDirFile = m_autoImporter.getOpenedDicomDir();
                m_CPatient = m_autoImporter.getPatientToSet();
                setPatient(m_CPatient);
                m_autoImporter.autoImportSTLFiles(this);
                openProperViewAfterImport();
            }
            // The zip, .dcm and 2D searches use the export subfolder, while the DICOMDIR search
            // uses the parent folder itself, as chosen by the flag to getBaseDir.
            File baseDir = getBaseDir(true);
            boolean success = false;
            success = tryToOpenZipFiles(baseDir);
            if (!success)
                success = tryToOpenDcmFiles(baseDir);
            if (!success) {
                baseDir = getBaseDir(false);
                success = tryToOpenDicomDirFiles(baseDir);
            }
            if (!success) {
                baseDir = getBaseDir(true);
                success = tryToOpen2dFiles(baseDir);
            }
            // Guarantees a patient exists even when nothing was found, so modules have something
            // to show before the DICOMDIR dialog opens.
            if (m_CPatient == null) {
                m_CPatient = createPatient(null);
                setPatient(m_CPatient);
            }
            if (success) {
                openProperViewAfterImport();
            } else {
                importDicomDir(null);
            }
        }
        //Open-type image specific handling
        LinkedList<String> imageOpenTypeList = null;
        if (m_autoImporter != null)
            imageOpenTypeList = m_autoImporter.getOpenTypeList();

        // A single hint selects a view: 2D types add the first decoded image to the 2D view;
        // combined opens the first volume with type 5 and source 6; dicomdir opens the lone volume
        // or the lone 2D image; any other hint opens the current 3D image; zip does nothing. With
        // several hints, a 3D volume is opened only when exactly one hint is "3D" or "combined".
        if (imageOpenTypeList != null) {
            if (imageOpenTypeList.size() == 1) {
                if (!imageOpenTypeList.getFirst().toLowerCase().equals("zip")) {
                    if (imageOpenTypeList.getFirst().toLowerCase().compareTo("2d") == 0 || imageOpenTypeList.getFirst().toLowerCase().compareTo("2d_dicom") == 0) {
                        ImgContext imgCtxt = ((XRayModule) m_CurrentModule).getImageContext();
                        if ((imgCtxt != null) && (imgCtxt.getImages() != null)) {
                            ArrayList<CDecodedImage> listedImages = imgCtxt.getImages();
                            ((XRayModule) m_CurrentModule).addImageToView(listedImages.get(0).getImageID(), false);
                        }
                    } else if (imageOpenTypeList.getFirst().compareTo("combined") == 0 && m_CurrentModule.getName() == "3D Imaging") {
                        LinkedList<ImageInfo> iList = ((Img3DModule) m_CurrentModule).m_CTImages;
                        for (int i = 0; i < iList.size(); i++) {
                            if (iList.get(i).getImageType() == 5 && iList.get(i).getImageSource() == 6) {
                                open3DImageView(i);
                                break;
                            }
                        }
                    } else if (imageOpenTypeList.getFirst().toLowerCase().compareTo("dicomdir") == 0) {
                        if (m_CurrentModule.getName() == "3D Imaging") {
                            if (((Img3DModule) m_CurrentModule).m_CTImages.size() == 1) {
                                open3DImageView();
                            }
                        } else if (m_CurrentModule.getName() == "2D Imaging") {
                            ArrayList<CDecodedImage> listedImages = null;
                            ImgContext imgCtxt = ((XRayModule) m_CurrentModule).getImageContext();
                            if (imgCtxt != null)
                                listedImages = imgCtxt.getImages();
                            if ((listedImages != null) && (listedImages.size() == 1)) {
                                ((XRayModule) m_CurrentModule).addImageToView(listedImages.get(0).getImageID(), false);
                            }
                        }
                    } else if (m_CurrentModule.getName() == "3D Imaging") {
                        open3DImageView();
                    }
                }
            } else {
                int count3D = 0;
                int i = 0;
                for (i = 0; i < imageOpenTypeList.size(); i++) {
                    // This comparison is case-sensitive, unlike the single-hint branch, so "3d" is
                    // not counted here.
                    if (imageOpenTypeList.get(i).compareTo("3D") == 0 || imageOpenTypeList.get(i).compareTo("combined") == 0)
                        count3D++;
                }
                if (count3D == 1) {
                    LinkedList<ImageInfo> iList = ((Img3DModule) m_CurrentModule).m_CTImages;
                    for (i = 0; i < iList.size(); i++) {
                        if (iList.get(i).getImageType() == 5 && iList.get(i).getImageSource() == 6) {
                            open3DImageView(i);
                            break;
                        }
                    }
                }
            }
        }
        if (m_CPatient == null) {
            RxLogWriter.LOG.info("RxViewer Internal error, images are loaded but patient is null.");
        }
    }

    //Opens the selected 3D image in the 3D module view
    private void open3DImageView() {
        open3DImageView(-1);
    }

    /**
     * An index of -1 keeps the current combo selection and only opens it. Nothing happens unless
     * the 3D module is current.
     */
    private void open3DImageView(int imageIndex) {
        if (!(m_CurrentModule instanceof Img3DModule))
            return;

        Img3DModule module = (Img3DModule) m_CurrentModule;
        // Blocks until the preview loader thread ends, so the view does not start while the
        // preview is still loading; an interrupt is only logged and the view opens anyway.
        if (module.m_VolumePreview != null && module.m_VolumePreview.m_previewLoader != null) {
            try {
                RxLogWriter.LOG.info("Waiting for volume preview loader thread to finish");
                module.m_VolumePreview.m_previewLoader.join();
            } catch (InterruptedException e) {
                RxLogWriter.LOG.catching(e);
            }
        }
        if (imageIndex >= 0)
            module.m_ComboImageList.setSelectedIndex(imageIndex);
        module.onViewImage();
        m_Visited3D = true;
        // Enabling the properties button is posted to the event thread because this method can run
        // on the startup loader thread.
        SwingUtilities.invokeLater(() -> module.m_ButtonProperties.setEnabled(true));
    }

    /**
     * An existing searchfolder= argument wins in both modes. Otherwise the path is taken relative
     * to the working directory: "./../" plus the export image folder when searchDcms is true, or
     * "./../" alone when it is false. The result is null when the chosen path does not exist.
     */
    private File getBaseDir(boolean searchDcms) {
        File baseDir = null;
        if (m_imgLoadSettings.initialSearchFolder != null) {
            File initFolder = new File(m_imgLoadSettings.initialSearchFolder);
            if (initFolder.exists()) {
                baseDir = initFolder;
            } else {
                RxLogWriter.LOG.info("Requested input folder doesn't exists: " + m_imgLoadSettings.initialSearchFolder);
            }
        }
        if (baseDir == null) {
            String dir = "." + FileTools.getFileSeparator() + ".." + FileTools.getFileSeparator();
            if (searchDcms) dir = "." + FileTools.getFileSeparator() + ".." + FileTools.getFileSeparator() + ExportTools.VIEWER_EXPORT_IMAGE_FOLDER;
            File fDir = new File(dir);
            if (fDir.exists()) {
                baseDir = fDir;
            }
        }
        return baseDir;
    }

    /**
     * One .dcm file is opened directly through the auto-importer; two or more go to the import
     * dialog preloaded with the list. The return value only reports that files were found, even if
     * the dialog is later cancelled.
     */
    private boolean tryToOpenDcmFiles(File baseDir) {
        boolean dcmsFound = false;
        if (baseDir != null) {
            RxLogWriter.LOG.info("Searching dcm-files from folder: " + baseDir.getAbsolutePath());
            LinkedList<File> dcmFiles = FileTools.findFilesFromFolder(baseDir, ".dcm");
            if ((dcmFiles != null) && (dcmFiles.size() > 0)) {
                RxLogWriter.LOG.info("Found " + dcmFiles.size() + " .dcm file(s)");
                dcmsFound = true;
                m_imgLoadSettings.initialDcmFolder = baseDir;
                if (dcmFiles.size() == 1) {
                    File dcm = dcmFiles.getFirst();
                    RxLogWriter.LOG.info("Opening file " + dcm.getAbsolutePath());
                    openDcmFile(dcm);
                } else {
                    importDcmFiles(dcmFiles);
                }
            }
        }
        return dcmsFound;
    }

    /**
     * The found file, or null, is stored as the dialog start location even when nothing is found.
     * A found DICOMDIR is imported without a dialog under a fresh patient slot, and the last
     * imported patient becomes current.
     */
    private boolean tryToOpenDicomDirFiles(File baseDir) {
        boolean opened = false;
        if (baseDir != null) {
            RxLogWriter.LOG.info("Searching dicomdir-files from folder: " + baseDir.getAbsolutePath());
            File dicomDirFile = findDicomDirFile(baseDir);
            m_imgLoadSettings.initialDicomDirFile = dicomDirFile;
            if (dicomDirFile != null) {
                RxLogWriter.LOG.info("Found DICOMDIR file " + dicomDirFile.getAbsolutePath());
                ArrayList<File> dicomdirs = new ArrayList<File>();
                dicomdirs.add(dicomDirFile);
                m_ViewerData.nextPatient();
                ViewerImporter importer = new ViewerImporter(this);
                importer.autoImportDicomDirs(dicomdirs, this, m_ViewerData);
                m_CPatient = m_ViewerData.getLastImportedPatient();
                setPatient(m_CPatient);
                opened = true;
            }
        }
        return opened;
    }

    /**
     * Reports success only when the importer actually imported at least one file. When the files
     * span several patients, a demo patient is set instead of any one of them.
     */
    private boolean tryToOpen2dFiles(File baseDir) {
        boolean found = false;
        if (baseDir != null) {
            RxLogWriter.LOG.info("Searching 2d-files from folder: " + baseDir.getAbsolutePath());
            LinkedList<File> files = new LinkedList<File>();
            files = find2DImagesFromDirAndFirstLevelSubFolders(baseDir);
            if ((files != null) && (files.size() > 0)) {
                RxLogWriter.LOG.info("Found " + files.size() + " 2d file(s)");
                m_ViewerData.nextPatient();
                ViewerImporter importer = new ViewerImporter(this);
                int count = importer.autoImport2dFiles(files);
                if (count > 0) {
                    boolean multiple = importer.wasMultiplePatientsImported(m_ViewerData);
                    if (multiple)
                        m_CPatient = importer.createDemoPatient();
                    else
                        m_CPatient = m_ViewerData.getLastImportedPatient();
                    setPatient(m_CPatient);
                    found = true;
                }
            }
        }
        return found;
    }

    /**
     * Only plain files count toward the result. The copy-and-import in importCloudFile runs once
     * there is any name in the list, even if none of them passed the check.
     */
    private boolean tryToOpenZipFiles(File baseDir) {
        boolean found = false;
        if ((baseDir != null) && (baseDir.isDirectory())) {
            RxLogWriter.LOG.info("Searching zip-files from folder: " + baseDir.getAbsolutePath());
            LinkedList<String> zipFiles = FileTools.findFileNamesFromFolder(baseDir, ".zip", false);
            if ((zipFiles == null) || (zipFiles.size() == 0)) return found;
            List<File> zipFileList = new ArrayList<File>();
            for (String sFile : zipFiles) {
                File zipFile = new File(sFile);
                if (zipFile.exists() && zipFile.isFile()) {
                    zipFileList.add(zipFile);
                    found = true;
                }
            }
            importCloudFile(zipFileList, baseDir);
        }
        return found;
    }

    /**
     * Looks only in baseDir and its immediate subfolders, not deeper. Files from baseDir come
     * first, then each subfolder in listing order.
     */
    private LinkedList<File> find2DImagesFromDirAndFirstLevelSubFolders(File baseDir) {
        //find all sub folders from baseDir
        LinkedList<File> imageList = new LinkedList<File>();
        File[] subDirs = baseDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });
        File[] imagesInDir = list2DImagesInGivenDir(baseDir);
        imageList.addAll(Arrays.asList(imagesInDir));
        for (File dir : subDirs) {
            imagesInDir = list2DImagesInGivenDir(dir);
            imageList.addAll(Arrays.asList(imagesInDir));
        }
        return imageList;
    }

    private File[] list2DImagesInGivenDir(File imageDir) {
        return imageDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                String nameLC = pathname.getName().toLowerCase();
                // Matches on the name ending without a dot, so "photo.jpg" and "scan.tif" match,
                // but ".jpeg" and ".tiff" do not.
                return nameLC.endsWith("bmp") || nameLC.endsWith("jpg") || nameLC.endsWith("png") || nameLC.endsWith("tif");
            }
        });
    }

    /**
     * Returns the first entry whose name equals "dicomdir" in any letter case, in the order the
     * file system lists them, or null when the folder cannot be listed or has no such entry.
     */
    private File findDicomDirFile(File baseDir) {
        String[] files = baseDir.list();
        if (files == null)
            return null;
        for (int i = 0; i < files.length; i++) {
            String name = files[i];
            RxLogWriter.LOG.debug("found file: " + name);
            if (name.equalsIgnoreCase("dicomdir")) {
                return new File(baseDir.getAbsolutePath() + java.io.File.separator + name);
            }
        }
        return null;
    }

    /**
     * Uses a throwaway importer: parse, check memory (which may exit the process), then import. On
     * any exception it returns before the patient is set or a view is opened.
     */
    private void openDcmFile(File file) {
        //try to auto import
        ViewerImporter importer = new ViewerImporter(this);
        try {
            importer.parseAutoImportImages(file.getCanonicalPath());
            checkMemoryRequirements(importer);
            importer.autoImport(this, m_ViewerData);
        } catch (Exception e) {
            RxLogWriter.LOG.info("RxViewer::openDcmFile error opening dcm file:");
            RxLogWriter.LOG.catching(e);
            return;
        }
        m_CPatient = importer.getPatientToSet();
        setPatient(m_CPatient);
        openProperViewAfterImport();
    }

    /**
     * nextPatient reserves a patient slot before the dialog. Accepting with return value 0 keeps
     * the slot and sets the chosen patient; cancelling rolls it back, so an abandoned import
     * leaves no empty patient behind. The selected folder is remembered even when no file info was
     * chosen.
     */
    private void importDcmFiles(LinkedList<File> dcm_files) {
        m_ViewerData.nextPatient();
        DicomImportDlg dlg = new DicomImportDlg(m_MainFrame, m_ResourceProxy, m_ImagingProxy);
        if (dcm_files != null)
            dlg.setDcmFilesForViewer(dcm_files);
        dlg.setVisible(true);
        if (dlg.getReturnValue() == 0) {
            DcmFileInfo dcmInfo = dlg.getSelectedDcmFileInfo();
            if (dcmInfo != null) {
                m_ViewerData.update3dFilePaths(dlg.getImported3dFilePaths());
                m_CPatient = createPatient(dcmInfo.getCPatient());
                setPatient(m_CPatient);
            }
            m_imgLoadSettings.initialDcmFolder = dlg.getSelectedFolder();
        } else {
            m_ViewerData.rollBackNextPatient();
        }
        dlg = null;
    }

    /**
     * Same flow as the list version, but the dialog starts from a folder; a null folder leaves the
     * dialog at its own default.
     */
    private void importDcmFiles(File basePath) {
        m_ViewerData.nextPatient();
        DicomImportDlg dlg = new DicomImportDlg(m_MainFrame, m_ResourceProxy, m_ImagingProxy);
        if (basePath != null)
            dlg.setDcmFolderForViewer(basePath);
        dlg.setVisible(true);
        if (dlg.getReturnValue() == 0) {
            DcmFileInfo dcmInfo = dlg.getSelectedDcmFileInfo();
            if (dcmInfo != null) {
                m_ViewerData.update3dFilePaths(dlg.getImported3dFilePaths());
                m_CPatient = createPatient(dcmInfo.getCPatient());
                setPatient(m_CPatient);
            }
            m_imgLoadSettings.initialDcmFolder = dlg.getSelectedFolder();
        } else {
            m_ViewerData.rollBackNextPatient();
        }
        dlg = null;
    }

    /**
     * Reserves a patient slot before the chooser. A cancelled chooser returns without rolling it
     * back; when files are chosen, importCloudFile decides whether to roll back. The chosen zips
     * are copied into the export folder, which is created here if it is missing.
     */
    private void importCloudZip(File fileToOpen) {
        m_ViewerData.nextPatient();
        RxFileFilter filter = new RxFileFilter();
        filter.addExtension("zip");
        filter.setDescription("Zip file");
        File files[] = UITools.openFileChooser(m_MainFrame, filter, fileToOpen, "Select encrypted Cloud zip package", null, true, true, false, false, false);
        if ((files != null) && (files.length > 0)) {
            File baseDir = getBaseDir(true);
            if (baseDir == null) {  //Normally not possible
                baseDir = new File("." + FileTools.getFileSeparator() + ".." + FileTools.getFileSeparator() + ExportTools.VIEWER_EXPORT_IMAGE_FOLDER);
                baseDir.mkdirs();
            }
            importCloudFile(Arrays.asList(files), baseDir);
        }
    }

    /**
     * Copies each file into destinationPath under its own name unless source and target resolve to
     * the same canonical file. A file that fails to copy is logged and left out of the list. The
     * auto-importer then unpacks the list, and the patient slot is rolled back when nothing
     * importable came out.
     */
    private void importCloudFile(List<File> files, File destinationPath) {
        boolean imagesFound = false;
        ArrayList<String> filePathList = new ArrayList<String>();
        for (File file : files) {
            File newFilePath = new File(destinationPath.getAbsolutePath() + FileTools.getFileSeparator() + file.getName());
            try {
                if (!file.getCanonicalFile().equals(newFilePath.getCanonicalFile()))
                    FileTools.copyFile(file, newFilePath);
                filePathList.add(newFilePath.getAbsolutePath());
            } catch (Exception e) {
                RxLogWriter.LOG.catching(e);
            }
        }
        if (m_autoImporter == null)
            m_autoImporter = new ViewerImporter(this);
        m_autoImporter.autoImportZipFiles(filePathList);
        if ((m_autoImporter.hasAutoimportImages()) || (m_autoImporter.hasAutoImportViewerFiles())) {
            imagesFound = true;
            //Show the LOADING dialog
            m_LoadingMessage = new JOptionPane(ResImg.L_PLEASE_WAIT, JOptionPane.INFORMATION_MESSAGE);
            m_LoadingDialog = m_LoadingMessage.createDialog(m_MainFrame, ResImg.L_LOADING_IMAGES);
            m_LoadingDialog.setModal(false);
            m_LoadingDialog.setVisible(true);

            // The loader re-enters loadStartupImages, on its own thread when called from the EDT
            // and directly otherwise, so the queued zip contents are imported through the same
            // path as command-line images.
            Thread loader = new Thread(new Runnable() {
                public void run() {
                    loadStartupImages();
                    m_LoadingDialog.setVisible(false);
                }
            });
            if (SwingUtilities.isEventDispatchThread())
                loader.start();
            else
                loader.run();
        }
        if (!imagesFound) {
            m_ViewerData.rollBackNextPatient();
        }

    }

    /**
     * Opens the DICOMDIR dialog, starting to load fileToOpen first when given. Accepting with
     * return value 0 records the 3D file paths, remembers the last opened file if it still exists,
     * sets a copy of the last imported patient and switches to the Files module without forcing;
     * cancelling rolls back the reserved patient slot.
     */
    private void importDicomDir(File fileToOpen) {
        m_ViewerData.nextPatient();
        String clientAeTitle = APP_NAME;
        DicomDirDlg ddid = new DicomDirDlg(true, m_MainFrame, m_CUser, m_CPatient, m_ImagingProxy, m_ResourceProxy, clientAeTitle, true);
        if (fileToOpen != null) {
            try {
                String name = fileToOpen.getCanonicalPath();
                ddid.setFileAndStartLoading(name);
            } catch (IOException e) {
                RxLogWriter.writeAllStackTraces();
                RxLogWriter.LOG.catching(e);
            }
        }
        ddid.setVisible(true);
        if (ddid.getReturnValue() == 0) {
            m_ViewerData.update3dFilePaths(ddid.getImported3dFilePaths());
            String lastFileName = ddid.getLastOpenedFilename();
            if (lastFileName != null) {
                File lastFile = new File(lastFileName);
                if (lastFile.exists())
                    m_imgLoadSettings.initialDicomDirFile = lastFile;
            }
            CPatient lastImportPatient = m_ViewerData.getLastImportedPatient();
            m_CPatient = createPatient(lastImportPatient);
            setPatient(m_CPatient);
            setSelectedModule("Files", false);
        } else {
            m_ViewerData.rollBackNextPatient();
        }
    }

    /**
     * Switches to the 3D module when the data holds a volume (image type 5 with subtype 1) or an
     * image of type 8, and selects that image. Otherwise it switches to 2D and sets browser mode 4
     * when exactly one distinct image type was seen. For example, two images of type 2 give one
     * type; types 2 and 3 give two. Any exception is logged and ends the method.
     */
    private void openProperViewAfterImport() {
        try {
            boolean has3d = false;
            boolean hasProFace = false;
            LinkedList<Integer> types = new LinkedList<Integer>();
            ImageInfo ii;
            ImageInfo threedee = null;
            Iterator<ImageInfo> imageInfos = m_ViewerData.getImageInfos().iterator();
            // The scan stops at the first 3D match, so only types seen before it are collected;
            // this list matters only on the 2D path, where no match was found and the scan covered
            // every image.
            while (imageInfos.hasNext()) {
                ii = imageInfos.next();
                if (ii.getImageType() == 5 && ii.getImageSubType() == 1) {
                    has3d = true;

                    threedee = ii;
                    break;
                } else if (ii.getImageType() == 8) {
                    threedee = ii;
                    hasProFace = true;
                    break;
                }
                Integer type = new Integer(ii.getImageType());
                if (!types.contains(type)) {
                    types.add(type);
                }
            }
            if (has3d || hasProFace) {
                RxLogWriter.LOG.debug("Has 3d or proface data, opening 3d module");

                setSelectedModule("3D", true);
                if (threedee != null) {
                    I3DImagingServices is = (I3DImagingServices) getServiceProvider(I3DImagingServices.class);
                    is.setSelectedWithImage(threedee.getImageID());
                }
            } else {
                RxLogWriter.LOG.debug("opening 2d module");
                setSelectedModule("2D", true);
                if (types.size() == 1) {
                    IImagingServices is = (IImagingServices) getServiceProvider(IImagingServices.class);
                    is.setBrowserMode(4);
                }
            }
        } catch (Exception ex) {
            RxLogWriter.LOG.error(ex);
        }
    }

    /**
     * Builds an empty local user with permission 1 only, since the viewer has no login;
     * startApplication installs it through setUser.
     */
    private CUser createUser() {
        CPerson cperson = new CPerson(new Person(), new LinkedList<PersonAttrib>(), new LinkedList<Address>());
        User user = new User();
        HashSet<Integer> permissions = new HashSet<Integer>(Arrays.asList(Integer.valueOf(1)));
        CUser cuser = new CUser(cperson, user, new LinkedList<>(), permissions);
        return cuser;
    }

    /**
     * Gives the user the 3D save prompt first, then shuts the capture API down before the JVM
     * exits with status 0. The window close, macOS quit, the Exit menu item, the memory check and
     * captureAndExit all end here.
     */
    public void exitViewer() {
        onImageClose();
        RxPmiiApi.exit(); //Capturemodule
        System.exit(0);
    }

    private class RxWAdapter
            extends WindowAdapter {
        @Override
        public void windowClosing(WindowEvent e) {
            exitViewer();
        }
    }

    private void addMacApplicationListener() {
        if (UITools.isMac()) {
            Application macApp = Application.getApplication();
            if (macApp == null)
                return;

            macApp.setQuitHandler(new QuitHandler() {
                @Override
                public void handleQuitRequestWith(AppEvent.QuitEvent e, QuitResponse response) {
                    exitViewer();
                }
            });

            macApp.setAboutHandler(new AboutHandler() {
                @Override
                public void handleAbout(AppEvent.AboutEvent e) {
                }
            });
        }
    }

    //Offers to save the changes of the opened 3D case when the viewer is closed
    public void onImageClose() {
        if (m_ViewerData != null) {
            if (!m_Visited3D) return;
            IRxModule img3DModule = m_ModuleTable.get("3D");
            if (img3DModule == null)
                return;
            ImageController imageController = ((Img3DViewerModule) img3DModule).getImageController();
            if (imageController == null)
                return;
            CImage currentImage = imageController.getCImage();
            if (currentImage == null)
                return;
            ImageAttrib pathAttrib = currentImage.getAttrib(CImage.AT_IMAGE_PATH);
            String path = null;
            File file = null;
            if (pathAttrib != null) {
                path = pathAttrib.getStringValue();
                if (path == null)
                    return;
                file = new File(path);
                if (!file.exists())
                    return;

                if (RxTools.isRunningFromCD()) {
                    RxLogWriter.LOG.info("Viewer is runnign from CD -> Not showing save changes dialog");
                    return;
                }

                String[] ops = {RxText.L_YES, RxText.L_NO};
                int i = JOptionPane.showOptionDialog(null, null, ResBase.L_SAVE_CHANGES, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, ops, ops[0]);
                if (i == JOptionPane.YES_OPTION) {
                    // Dental model and segmented tooth overlays have their original file path cut
                    // to the bare name before export, so "/tmp/case/model.stl" is written as
                    // "model.stl".
                    imageController.storeCurrentView();
                    LinkedList<CSurfaceOverlay> implants = currentImage.getCSurfaceOverlays();
                    Iterator<CSurfaceOverlay> impIt = implants.iterator();
                    while (impIt.hasNext()) {
                        CSurfaceOverlay cimp = impIt.next();
                        SurfaceOverlay overlay = cimp.getSurfaceOverlay();
                        if (cimp.isDentalModel() || cimp.isSegmentedTooth()) {
                            File impfile = new File(overlay.getOriginalFile());
                            String exportName = impfile.getName();
                            overlay.setOriginalFile(exportName);
                        }
                    }
                    // Exports to the image's own path; when the export reports failure, the user
                    // is told the parent directory is not writable.
                    ExportCase exportCase = new ExportCase(currentImage, path, m_ImagingProxy);
                    exportCase.setIncludeMeshOrientationAsMatrix(true);
                    if (!TransferTools.exportCImageValues(exportCase))
                        JOptionPane.showMessageDialog(null, "Unable to write to directory " + file.getParent(), "Failed to save changes", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * Two passes: every module first runs initModule and loadServices, then each builds its UI, so
     * a module that looks up another module's service while creating its UI finds it regardless of
     * table order. A module that throws is logged and the rest continue.
     */
    private void initModules() {
        Collection c = m_ModuleTable.values();
        Iterator it = c.iterator();
        while (it.hasNext()) {
            IRxModule module = (IRxModule) it.next();
            try {

                module.initModule(this);
                module.loadServices();
            } catch (Exception e) {
                RxLogWriter.LOG.catching(e);
                RxLogWriter.LOG.error("Init modules failed. ", e);
                for (StackTraceElement element : e.getStackTrace()) {
                    RxLogWriter.LOG.debug(element.toString());
                }
            }
        }
        it = c.iterator();
        while (it.hasNext()) {
            IRxModule module = (IRxModule) it.next();
            try {
                module.createUI();
            } catch (Throwable ex) {
                ex.printStackTrace();
                RxLogWriter.LOG.error("Init modules failed at createUI. ", ex);
                for (StackTraceElement element : ex.getStackTrace()) {
                    RxLogWriter.LOG.debug(element.toString());
                }
            }
        }
    }

    /**
     * Sets the user on the resource proxy, then on each module in table order; a failure in one is
     * logged and does not stop the others.
     */
    private void setUser(CUser cuser) {
        m_CUser = cuser;
        try {
            m_ResourceProxy.setCurrentUser(m_CUser);
        } catch (Exception e) {
            RxLogWriter.LOG.error("SetUser failed at m_ResourceProxy.setCurrentUser()", e);
        }
        Collection c = m_ModuleTable.values();
        Iterator it = c.iterator();
        while (it.hasNext()) {
            IRxModule module = (IRxModule) it.next();
            try {
                module.setUser(m_CUser);
            } catch (Throwable ex) {
                ex.printStackTrace();
                RxLogWriter.LOG.error("SetUser failed! ", ex);
            }
        }
    }

    /**
     * Also creates the patient panel, which createMenu later places in the menu bar. Each module's
     * main panel is added as a card under the same key it has in the module table, so
     * setSelectedModule can show a card by module key.
     */
    private void createModulePanels() {
        IRxModule module;
        m_ActivePatientPanel = new ViewerPatientPanel(0, getMainFrame());

        m_cardLayout = new CardLayout();
        m_ModulePanel = new JPanel(m_cardLayout);

        module = new FilesViewerModule(this);
        m_ModuleTable.put("Files", module);
        m_ModulePanel.add(module.getMainPanel(), "Files");

        module = new XRayViewerModule(this);
        m_ModuleTable.put("2D", module);
        m_ModulePanel.add(module.getMainPanel(), "2D");

        module = new Img3DViewerModule(this);
        m_ModuleTable.put("3D", module);
        m_ModulePanel.add(module.getMainPanel(), "3D");
    }

    /**
     * Each action sets no command of its own; createModuleButton sets the module key as the action
     * command, and actionPerformed passes it to setSelectedModule without forcing, so a disabled
     * button cannot switch modules.
     */
    private void createButtons() {
        Action action;

        action = new AbstractAction(null, ResUI.loadIcon("i_module_file.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                boolean force = false;
                setSelectedModule(e.getActionCommand(), false);
            }
        };
        createModuleButton(action, "Files",
                ResApp.TIP_FILES, "i_module_file.png", "i_module_file.png", "i_module_file.png", ResApp.T_FILES);
        action = new AbstractAction(null, ResUI.loadIcon("i_module_2D.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                boolean force = false;
                setSelectedModule(e.getActionCommand(), false);
            }
        };
        createModuleButton(action, "2D",
                ResApp.TIP_XRAY, "i_module_2D.png", "i_module_2D.png", "i_module_2D.png", ResApp.T_IMG2D);

        action = new AbstractAction(null, ResUI.loadIcon("i_module_3D.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                boolean force = false;
                setSelectedModule(e.getActionCommand(), false);
            }
        };
        createModuleButton(action, "3D",
                ResApp.TIP_IMG3D, "i_module_3D.png", "i_module_3D.png", "i_module_3D.png", ResApp.T_IMG3D);
    }

    /**
     * Returns null and adds nothing when no module is registered under cmdKey. Otherwise the new
     * button joins m_ButtonTable. The paint override draws the button at half scale, shifted 12
     * pixels right and down.
     */
    JToggleButton createModuleButton(Action action, String cmdKey,
                                     String toolTip,
                                     String iconKey, String selectedIconKey, String disabledIconKey,
                                     String title) {
        Icon icon;
        int w, h;

        IRxModule module = m_ModuleTable.get(cmdKey);
        if (module == null)
            return null;

        action.putValue(Action.ACTION_COMMAND_KEY, cmdKey);
        action.putValue(Action.SHORT_DESCRIPTION, toolTip);
        JToggleButton button =
                new JToggleButton(action) {
                    @Override
                    public void paint(Graphics g) {
                        Graphics2D g2 = (Graphics2D) g;
                        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                        g2.translate(12, 12);
                        g2.scale(0.5, 0.5);

                        super.paint(g2);

                        g2.scale(1.0, 1.0);
                        g2.translate(-12, -12);
                    }
                };

        button.setHorizontalTextPosition(SwingConstants.CENTER);
        button.setVerticalTextPosition(SwingConstants.BOTTOM);
        button.setAlignmentX(Component.CENTER_ALIGNMENT);

        icon = ResUI.loadIcon(iconKey);
        w = icon.getIconWidth();
        h = icon.getIconHeight();
        w /= 2;
        h /= 2;

        button.setIcon(icon);

        // The client properties are read by the look and feel and the toolbar code, not here; the
        // title is stored for later display.
        button.putClientProperty(
                "CYREREX_PLAIN_BUTTON", "TRUE");

        m_ButtonTable.add(button);

        button.putClientProperty("Romexis.ButtonTitle", title);

        return button;
    }

    /**
     * Clears every module button first, so exactly one stays selected when cmd matches a button
     * and none when it does not.
     */
    private void setSelectedTbButton(String cmd) {
        for (JToggleButton button : m_ButtonTable) {
            button.setSelected(false);
        }
        setButtonSelected(cmd, true);
    }

    private void setButtonSelected(String key, boolean selected) {
        JToggleButton button;
        //Find and select the button.
        if ((button = findButton(key)) != null) {
            button.setSelected(selected);
        }
    }

    /**
     * Linear search by action command; returns null when no button has this key.
     */
    private JToggleButton findButton(String key) {
        for (JToggleButton button : m_ButtonTable) {
            if (button.getActionCommand().equals(key)) {
                return button;
            }
        }
        return null;
    }

    /**
     * Must run after createMenu, since it adds the menu bar above the module panel. The vertical
     * glue below the module panel takes up leftover height.
     */
    private void createPanels() {
        JPanel vertPanel;

        m_toolbarPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

        vertPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

        if (m_menuBar != null) {
            vertPanel.add(m_menuBar);
            m_menuBar.setBorder(null);
        }

        m_ModulePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        vertPanel.add(m_ModulePanel);
        vertPanel.add(Box.createVerticalGlue());

        m_MainPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

        m_MainPanel.add(m_toolbarPanel);
        m_MainPanel.add(Box.createHorizontalStrut(8));

        m_MainPanel.add(vertPanel);
        m_MainPanel.setAlignmentY(Component.TOP_ALIGNMENT);

        m_menuBar.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        vertPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        m_ModulePanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        m_MainPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);

        m_contentPane.add(m_MainPanel, BorderLayout.CENTER);
    }

    /**
     * Builds the left column: the logo, then one 48 by 40 cell per module button in table order.
     * The logo paint halves the scale before translating, so the 24-unit shift moves it 12 screen
     * pixels.
     */
    private void createRxToolBar() {
        JPanel toolBar = new JPanel();
        toolBar.setLayout(new BoxLayout(toolBar, BoxLayout.Y_AXIS));

        ImageIcon topLeftIcon = null;

        topLeftIcon = ResUI.loadIcon("corner_6_logo.png");

        JLabel logo = new JLabel(topLeftIcon) {
            @Override
            public void paint(Graphics g) {
                Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

                g2.scale(0.5, 0.5);
                g2.translate(24, 24);

                super.paint(g2);

                g2.translate(-24, -24);
                g2.scale(1.0, 1.0);
            }
        };

        logo.setFocusable(false);

        logo.putClientProperty("CYREREX_PLAIN_BUTTON", "TRUE");
        LayoutTools.setComponentSize(logo, 48, 48);
        logo.setAlignmentX(Component.LEFT_ALIGNMENT);
        logo.setAlignmentY(Component.TOP_ALIGNMENT);
        toolBar.add(logo);

        toolBar.setBackground(LAFConstants.HERO_BLUE);

        toolBar.add(Box.createRigidArea(new Dimension(0, 10)));

        // Rx Toolbar.

        for (JToggleButton button : m_ButtonTable) {
            JPanel tp = new JPanel(new BorderLayout());
            tp.setBackground(LAFConstants.HERO_BLUE);

            Dimension d = new Dimension(48, 40);
            tp.setMinimumSize(d);
            tp.setMaximumSize(d);
            tp.setPreferredSize(d);
            tp.add(button);
            tp.setAlignmentX(Component.LEFT_ALIGNMENT);
            tp.setAlignmentY(Component.TOP_ALIGNMENT);
            toolBar.add(tp);

            // Recolours the cell behind the button whenever its selected state changes, so the
            // highlight follows setSelectedTbButton without extra calls.
            button.addChangeListener(new javax.swing.event.ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    if (button.isSelected()) {
                        tp.setBackground(LAFConstants.CTA_BLUE);
                    } else {
                        tp.setBackground(LAFConstants.HERO_BLUE);
                    }
                }
            });

            toolBar.add(Box.createVerticalStrut(8));
        }
        toolBar.add(Box.createVerticalGlue());
        toolBar.add(Box.createVerticalStrut(8));

        m_toolbarPanel.add(toolBar);
    }

    /**
     * Must run after createModulePanels, because the patient panel it adds to the right end of the
     * bar is created there. The bar's height is fixed at 48, while the large maximum width lets
     * BoxLayout stretch it horizontally.
     */
    void createMenu()
    {
        m_menuBar = new JMenuBar();
        m_menuBar.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        m_menuBar.setForeground(LAFConstants.WHITE69);
        m_menuBar.setAlignmentX(0);

        JMenu menu = newJMenu("  " + ResApp.L_FILE_MENU + "  ");

        AbstractAction importDcmAction = new AbstractAction(ResViewer.L_OPEN_DCM_FILE) {
            @Override
            public void actionPerformed(ActionEvent e) {
                importDcmFiles(m_imgLoadSettings.initialDcmFolder);

            }
        };

        JMenuItem importDcmMenu = new JMenuItem(importDcmAction);
        menu.add(importDcmMenu);

        AbstractAction importDicomDirAction = new AbstractAction(ResViewer.L_OPEN_DICOM_DIR) {
            @Override
            public void actionPerformed(ActionEvent e) {
                importDicomDir(m_imgLoadSettings.initialDicomDirFile);
            }
        };
        JMenuItem importDicomDirMenu = new JMenuItem(importDicomDirAction);
        menu.add(importDicomDirMenu);

        // Opens the zip chooser at the remembered DICOMDIR location, the same location the
        // DICOMDIR action uses.
        AbstractAction importCloudZipAction = new AbstractAction(ResViewer.L_OPEN_CLOUD_CASE) {
            @Override
            public void actionPerformed(ActionEvent e) {
                importCloudZip(m_imgLoadSettings.initialDicomDirFile);
            }
        };
        JMenuItem importCloudZipMenu = new JMenuItem(importCloudZipAction);
        menu.add(importCloudZipMenu);

        menu.addSeparator();

        AbstractAction exitAction = new AbstractAction(ResApp.L_EXIT_MENU, ResImg.loadIcon("i_image_close_16.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                exitViewer();
            }
        };

        JMenuItem exitmenu = new JMenuItem(exitAction);
        menu.add(exitmenu);

        menu.setAlignmentX(Component.LEFT_ALIGNMENT);
        menu.setAlignmentY(Component.CENTER_ALIGNMENT);

        m_menuBar.add(Box.createHorizontalStrut(8));
        m_menuBar.add(menu);

        int h = 48;
        int w = m_menuBar.getPreferredSize().width;
        m_menuBar.setMinimumSize(new Dimension(w, h));
        m_menuBar.setPreferredSize(new Dimension(w, h));
        m_menuBar.setMaximumSize(new Dimension(10000, h));

        //Module title
        m_ModuleLabel = new JLabel();
        m_ModuleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_ModuleLabel.setAlignmentY(Component.CENTER_ALIGNMENT);
        m_ModuleLabel.setFont(RomexisLookAndFeel.getMediumFont().deriveFont(18f));
        m_ModuleLabel.setForeground(LAFConstants.CTA_BLUE_TINT);
        m_menuBar.add(Box.createHorizontalStrut(8));
        m_menuBar.add(m_ModuleLabel);

        m_SubModulePanel = new JPanel();
        m_SubModulePanel.setOpaque(false);
        m_SubModulePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_SubModulePanel.setAlignmentY(Component.CENTER_ALIGNMENT);
        m_menuBar.add(m_SubModulePanel);
        m_SubModulePanel.setLayout(new BoxLayout(m_SubModulePanel, BoxLayout.X_AXIS));

        m_menuBar.add(Box.createHorizontalGlue());

        m_ActivePatientPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_ActivePatientPanel.setAlignmentY(Component.CENTER_ALIGNMENT);
        m_menuBar.add(m_ActivePatientPanel);
    }

    private JMenu newJMenu(String title) {
        JMenu menu = new JMenu(title);
        menu.setBackground(LAFConstants.BACKGROUND);
        menu.setForeground(LAFConstants.NAVIGATO_BUTTON_FONT_COLOR);
        return menu;
    }

    /**
     * Returns false without changes when the key has no button or module, or when the button is
     * disabled and force is false. If the current module refuses to close, it warns, unselects the
     * requested button and returns false. Otherwise it removes 3D canvases when leaving the 3D
     * module, shows the card, selects the button, moves the sub-module listener, updates the
     * title, rebuilds sub-module buttons and recreates canvases when entering 3D.
     */
    @Override
    public boolean setSelectedModule(String strCmd, boolean force) {
        final String strModuleCmd = strCmd;

        JToggleButton button = findButton(strCmd);
        IRxModule module = m_ModuleTable.get(strModuleCmd);

        if ((button == null) || (module == null)) {
            return false;
        }
        if (!force && !button.isEnabled()) {
            return false;
        }

        if (m_CurrentModule != null) {
            if (!m_CurrentModule.canClose()) {
                JOptionPane.showMessageDialog(m_MainFrame,
                        ResApp.MSG_MODULE_BUSY,
                        ResApp.T_CANT_CHANGE_MODULE,
                        JOptionPane.WARNING_MESSAGE);
                if (m_CurrentModule != module) {
                    button.setSelected(false);
                }
                return false;
            } else {
                if (m_CurrentModule != module && m_CurrentModule instanceof Img3DViewerModule) {
                    ((Img3DViewerModule) m_CurrentModule).removeCanvases();
                }
            }
        }

        m_cardLayout.show(m_ModulePanel, strModuleCmd);
        module.setSelected();
        setSelectedTbButton(strCmd);

        // The old module's listener is removed before m_CurrentModule changes, because
        // addSubmoduleButtons replaces the field with a listener bound to the new module.
        if (m_CurrentModule != null) {
            if (m_CurrentModule.selectedSubModuleProperty() != null)
                m_CurrentModule.selectedSubModuleProperty().removeListener(m_subModuleChangeListener);
        }

        m_subModuleChangeListener = null;
        m_CurrentModule = module;

        String mod_name = ResApp.TIP_XRAY;
        if (m_CurrentModule.getName()=="3D")
        {
            m_Visited3D = true;
            mod_name = ResApp.TIP_IMG3D;
        }
        if (m_CurrentModule.getName()=="Files")
        {
            mod_name = ResApp.TIP_FILES;
        }
        m_ModuleLabel.setText(mod_name);
        addSubmoduleButtons();
        if (module != null && module instanceof Img3DViewerModule)
            ((Img3DViewerModule) m_CurrentModule).recreateCanvases();
        return true;
    }

    /**
     * Rebuilds the sub-module buttons from scratch on each call. Buttons are indexed 0, 1, 2 in
     * the order getSubModules returns them, and this index must match getSelectedSubModule for the
     * highlight to be right. Without a selection property, the buttons are added but nothing keeps
     * their state in sync.
     */
    private void addSubmoduleButtons() {
        m_SubModulePanel.removeAll();

        if (m_CurrentModule.getSubModules() != null) {

            m_SubModulePanel.add(Box.createHorizontalStrut(40));

            ButtonGroup bg = new ButtonGroup();
            HashMap<Integer, JToggleButton> submods = new HashMap<Integer, JToggleButton>();
            int subc = 0;
            for (final String sub : m_CurrentModule.getSubModules()) {
                JToggleButton sb = new JToggleButton(sub) {
                    @Override
                    public void paint(Graphics g) {
                        Graphics2D g2 = (Graphics2D) g;
                        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                        if (isSelected()) {
                            g2.setColor(LAFConstants.CTA_BLUE);
                            g2.fillRoundRect(0, 0, getWidth(), getHeight(), 8, 8);
                            g2.setColor(Color.WHITE);
                        } else {
                            g2.setColor(LAFConstants.WHITE69);
                        }
                        Rectangle2D rec = g2.getFontMetrics().getStringBounds(sub, g2);

                        // Draws the label centered horizontally with a fixed baseline of 22
                        // pixels, instead of using the default button painting.
                        g2.drawString(sub, (int) ((getWidth() - rec.getWidth()) / 2), 22);
                    }
                };

                sb.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {

                        m_CurrentModule.setSubModule(sub);
                        setSubModuleButtonStates(m_CurrentModule, submods);
                    }
                });

                m_SubModulePanel.add(sb);
                m_SubModulePanel.add(Box.createHorizontalStrut(10));
                sb.putClientProperty(
                        "CYREREX_PLAIN_BUTTON", Boolean.TRUE);
                bg.add(sb);
                submods.put(subc++, sb);
            }

            if (m_CurrentModule.selectedSubModuleProperty() != null) {
                m_subModuleChangeListener = (observable, oldVal, newVal) -> setSubModuleButtonStates(m_CurrentModule, submods);
                m_CurrentModule.selectedSubModuleProperty().addListener(m_subModuleChangeListener);
                setSubModuleButtonStates(m_CurrentModule, submods);
            }
        }
    }

    /**
     * Posts to the event thread because the selection property may fire from another thread. An
     * index with no button leaves modbut null, which matches no button, so all of them are
     * cleared.
     */
    private static void setSubModuleButtonStates(IRxModule module, HashMap<Integer, JToggleButton> submods) {
        SwingUtilities.invokeLater(() -> {
            int i = module.getSelectedSubModule();
            JToggleButton modbut = submods.get(i);
            submods.forEach((index, button) -> button.setSelected(modbut == button));
        });
    }

    /**
     * Returns the name of the first module, in table order, that refuses to close, or null when
     * all agree. A module whose canClose throws is logged and treated as agreeing.
     */
    public String canChangePatient() {
        boolean bCanChange = true;
        Collection c = m_ModuleTable.values();
        Iterator it = c.iterator();
        while (bCanChange && it.hasNext()) {
            IRxModule module = (IRxModule) it.next();
            try {
                bCanChange = module.canClose();
                if (bCanChange) {
                    continue;
                }
                return module.getName();
            } catch (Throwable e) {
                RxLogWriter.LOG.catching(e);
                RxLogWriter.LOG.error("RomexisApp: canChangePatient(): Exception ", e);
            }
        }

        return null;
    }

    /**
     * Changes the patient only when every module agrees. The 2D overview is requested for any
     * non-null patient even when the change was refused. The return value reports whether the
     * change happened.
     */
    public boolean setPatient(CPatient cpatient) {
        boolean bCanChange = canChangePatient() == null;

        if (bCanChange) {
            try {
                m_ResourceProxy.setSelectedPatient(cpatient);
            } catch (Throwable e) {
                RxLogWriter.LOG.catching(e);
            }
            changePatient(cpatient);
        }

        if (cpatient != null) {
            try {
                XRayModule xray = (XRayModule) m_ModuleTable.get("2D");
                if (xray != null) {
                    xray.showOverview(true);
                }

            } catch (Throwable e) {
                //Need to continue despite this exception, if it occurs.
                RxLogWriter.LOG.info("Failed to add user event [patient selected]\n" + e, false);

            }
        }

        return bCanChange;
    }

    /**
     * Updates the field, the menu-bar patient panel and each module in table order. A module that
     * throws gets an error dialog titled with its name and a logged stack trace, and the loop
     * continues.
     */
    private void changePatient(CPatient cpatient) {
        m_CPatient = cpatient;

        m_ActivePatientPanel.setPatient(cpatient);

        Collection c = m_ModuleTable.values();
        Iterator it = c.iterator();

        while (it.hasNext()) {
            IRxModule module = (IRxModule) it.next();

            try {
                module.setPatient(cpatient);
            } catch (Throwable ex) {
                String name = module.getName();
                JOptionPane.showMessageDialog(m_MainFrame,
                        ex,
                        name,
                        JOptionPane.ERROR_MESSAGE);
                RxLogWriter.LOG.info(ex.toString(), true);
                StackTraceElement[] ste = ex.getStackTrace();
                for (StackTraceElement st : ste)
                    RxLogWriter.LOG.info(st.toString(), false);
            }
        }
    }

    /**
     * Switches capture settings to simulation when the working directory holds a file named
     * db_image_vol0.dcm in any letter case, and stores that file's full path. Only the first match
     * is used.
     */
    private void searchForSimulationVolumes(ViewerCaptureSettings settings) {
        String curDir = System.getProperty("user.dir");
        if (curDir != null) {
            File folder = new File(curDir);
            LinkedList<File> dcmFiles = FileTools.findFilesFromFolder(folder, ".dcm", false);
            for (File dcm : dcmFiles) {
                if (dcm.getName().equalsIgnoreCase("db_image_vol0.dcm")) {
                    settings.setIsSimulation(true);
                    String fullPath = dcm.getAbsolutePath();
                    settings.updateParam(2, fullPath); //Third parameter in simulation-mode
                    break;
                }
            }
        }
    }

    /**
     * Selects the 3D module without forcing, runs the capture with the 2D and 3D imaging services
     * registered by the modules, then exits even when settings is null.
     */
    private void captureAndExit(ViewerCaptureSettings settings) {
        if (settings != null) {
            RxLogWriter.LOG.info("Starting CBVT-capture!");
            setSelectedModule("3D", false);
            I3DImagingServices i3d = (I3DImagingServices) getServiceProvider(I3DImagingServices.class);
            IImagingServices i2d = (IImagingServices) getServiceProvider(IImagingServices.class);
            ViewerCapturer capturer = new ViewerCapturer(i3d, i2d);
            capturer.captureCBVT(settings);
        }
        exitViewer();
    }

    /**
     * Loads the full DICOM file, not just its header. When the decoded image carries neither raw
     * pixels nor a byte array, the whole file's bytes are attached instead. Returns null if
     * loading fails.
     */
    private CImage readCBVTDemoImage(File file) {
        CImage retImage = null;
        try {
            boolean onlyHeader = false;
            DcmImage dcmImage = new DcmImage(onlyHeader);
            dcmImage.loadFile(file);

            CDecodedImage cdimage = dcmImage.getCDImage();
            CImage cimage = cdimage.getCImage();
            RawImage rawImage = cimage.getRawImage();

            if ((rawImage == null) && (cimage.getArrImage() == null)) {
                byte[] arrImage = FileTools.readAsBytes(file);
                cimage.setImageArr(arrImage);
            }

            retImage = cimage;

        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        }

        return retImage;
    }

    @Override
    public void showOpenDicomDirDialog() {
        importDicomDir(m_imgLoadSettings.initialDicomDirFile);
    }

    @Override
    public void showOpenDcmDialog() {
        importDcmFiles(m_imgLoadSettings.initialDcmFolder);
    }

    @Override
    public void showOpenCloudZipDialog() {
        importCloudZip(m_imgLoadSettings.initialDicomDirFile);
    }

    /**
     * Copies name, external ID, birth date and gender from pat, or uses empty names when pat is
     * null, and inserts a new patient through the resource proxy. The result is the inserted copy,
     * or null when creation or insertion throws.
     */
    @Override
    public CPatient createPatient(CPatient pat) {
        CPatient cpatient = null;
        Person per = new Person();
        if (pat == null) {
            per.setFirstName("");
            per.setLastName("");
        } else {
            per.setFirstName(pat.getFirstName());
            per.setLastName(pat.getLastName());
            per.setExternalID(pat.getExternalID());
            per.setDateOfBirth(pat.getBirthDateAsInt());
            per.setGender(pat.getGender());
        }

        try {
            CPerson cperson = new CPerson(per, new LinkedList<PersonAttrib>(), new LinkedList<Address>());
            cpatient = new CPatient(cperson);
            cpatient = m_ResourceProxy.insertCPatient(cpatient);
        } catch (Exception e) {
            RxLogWriter.LOG.error("RxViewer: createPatient:", e);
            RxLogWriter.writeAllStackTraces();
        }
        return cpatient;
    }

    /**
     * Fills missing metadata before storing: patient ID from cpatient when zero, updater and
     * operator from the current user, today's date and time when zero, and source 3 when zero.
     * Then it inserts through the imaging proxy with the workstation's device ID. Returns the new
     * image ID, or -1 on failure.
     */
    @Override
    public int insertImage(CImage cimage, CPatient cpatient) {
        cimage.resetShapes();
        ImageInfo imageInfo = cimage.getImageInfo();

        if (cpatient != null && imageInfo.getPatientID() == 0) {
            imageInfo.setPatientID(cpatient.getPerson().getPersonID());
        }
        if (m_CUser != null) {
            imageInfo.setUpdatedBy(m_CUser.getPersonID());
            cimage.replaceAttribute(CImage.AT_OPERATOR_ID, m_CUser.getPersonID());

            if (imageInfo.getOperatorID() < 1) {
                imageInfo.setOperatorID(m_CUser.getPersonID());
            }
        }
        int nType = cimage.getImageType();
        imageInfo.setImageType(nType);

        if (imageInfo.getImageDate() == 0) {
            imageInfo.setImageDate(RxTimeTools.getDateInt());
        }
        if (imageInfo.getImageTime() == 0) {
            imageInfo.setImageTime(RxTimeTools.getTimeInt());
        }
        if (imageInfo.getImageSource() == 0) {
            imageInfo.setImageSource(3);
        }

        int imageId = -1;

        try {
            boolean returnData = false;
            CStudy cstudy = null;
            int wsId = getClientWorkstation().getDeviceID();
            byte[] arrImage = cimage.getArrImage();
            CImage savedImage = m_ImagingProxy.insertImage(cpatient, cstudy, cimage, null, arrImage, wsId, returnData, false, null);
            imageId = savedImage.getImageID();

        } catch (Exception ex) {
            RxLogWriter.LOG.error("RxViewer: insertImage: ", ex);
            RxLogWriter.LOG.catching(ex);
        }

        return imageId;
    }

    @Override
    public void loginDone(CUser cuser) {
    }

    @Override
    public void logout() {
    }

    @Override
    public boolean closePatient() {
        return false;
    }


    /**
     * Stores the patient in the field before checking whether modules agree, so getCurrentPatient
     * returns it even when the change is refused. Unlike setPatient, it does not notify the
     * modules or the patient panel.
     */
    @Override
    public boolean setActivePatient(CPatient cpatient) {

        m_CPatient = cpatient;
        boolean bCanChange = canChangePatient() == null;

        if (bCanChange) {
            try {
                m_ResourceProxy.setSelectedPatient(cpatient);
            } catch (Throwable e) {
                RxLogWriter.LOG.catching(e);
            }
        }
        return bCanChange;
    }

    @Override
    public boolean setWorklistEntry(CWorklistEntry worklistEntry) {
        return false;
    }

    @Override
    public LinkedList<CUser> getUserList(boolean getFromServer) {
        return new LinkedList<CUser>();
    }

    @Override
    public CUser getCurrentUser() {
        return m_CUser;
    }

    @Override
    public CPatient getCurrentPatient() {
        return m_CPatient;
    }

    @Override
    public IBaseProxy getBaseProxy() {
        return m_BaseProxy;
    }

    @Override
    public IImagingProxy getImagingProxy() {
        return m_ImagingProxy;
    }

    @Override
    public IDentalRecordProxy getDentalRecordProxy() {
        return null;
    }

    @Override
    public IDicomProxy getDicomProxy() {
        return null;
    }

    @Override
    public IResourceProxy getResourceProxy() {
        return m_ResourceProxy;
    }

    /**
     * Returns a new, empty settings object on each call, so the viewer has no stored local
     * settings.
     */
    @Override
    public CLocalSettings getLocalSettings() {
        LinkedList<LocalSetting> settings = new LinkedList<LocalSetting>();
        return new CLocalSettings(settings);
    }

    /**
     * Falls back to a new empty Device when the proxy throws, so insertImage still gets a device
     * ID instead of failing.
     */
    @Override
    public Device getClientWorkstation() {
        try {
            return m_ResourceProxy.getClientPC();
        } catch (Exception e) {
            return new Device();
        }
    }

    @Override
    public void unitConnected(LocalUnit unit) {
    }

    @Override
    public LocalUnit getConnectedUnit() {
        return null;
    }

    /**
     * Backed by a Hashtable, so registering a null class or null provider throws
     * NullPointerException, and registering a class twice keeps the last provider.
     */
    @Override
    public void registerService(Class cls, Object provider) {
        m_ServiceProviders.put(cls, provider);
    }

    /**
     * Returns null for a class no module has registered; callers here cast the result without a
     * null check.
     */
    @Override
    public Object getServiceProvider(Class cls) {
        Object provider = m_ServiceProviders.get(cls);
        return provider;
    }

    @Override
    public void addAppListener(IRxAppListener listener) {
    }

    @Override
    public void showBusyAnim(boolean show) {
    }

    @Override
    public boolean isModuleEnabled(IRxModule module) {
        return false;
    }

    /**
     * Finds the module's key by identity over every key, so the last matching key wins, then
     * selects it. Returns true even when the module is not in the table or the selection is
     * refused.
     */
    @Override
    public boolean selectModule(IRxModule module, boolean force) {
        Set keySet = m_ModuleTable.keySet();

        Iterator it = keySet.iterator();

        Object keyObject = null;
        String key = null;

        while (it.hasNext()) {
            keyObject = it.next();
            if (module == m_ModuleTable.get(keyObject)) {
                key = (String) keyObject;
            }
        }

        if (key != null) {
            setSelectedModule(key, force);
        }
        return true;
    }

    @Override
    public boolean isInSmallXMode() {
        return m_inSmallXMode;
    }

    @Override
    public boolean isInSmallYMode() {
        return m_inSmallYMode;
    }

    @Override
    public boolean isInPmBridgeMode() {
        return false;
    }

    @Override
    public JFrame getMainFrame() {
        return m_MainFrame;
    }

    @Override
    public boolean isRenderingEnabled() {
        return (m_No3D == false);
    }

    /**
     * Sets platform rendering properties before any AWT class loads, since many of them are read
     * only once at startup. Then it scans for launcher-only arguments: -dcmreader hands the whole
     * run to the DICOM reader, and -version logs the version and returns without starting the UI.
     */
    public static void main(String args[]) {
        if (RxTools.isMacOS()) {
            System.setProperty("apple.laf.useScreenMenuBar", "true");
            System.setProperty("apple.awt.textantialiasing", "on");

            // Allow file choosers to be folder choosers on MAC.
            System.setProperty("apple.awt.fileDialogForDirectories", "true");
        } else {
            System.setProperty("sun.java2d.ddoffscreen", "false");

            System.setProperty("sun.java2d.noddraw", "true");
            System.setProperty("swing.aatext", "true");

            System.setProperty("awt.useSystemAAFontSettings", "lcd");

            System.setProperty("sun.awt.noerasebackground", "true");
            JPopupMenu.setDefaultLightWeightPopupEnabled(false);
        }

        boolean dcmReader = false;

        for (String arg : args) {
            if (arg.toLowerCase().startsWith("-dcmreader")) {
                dcmReader = true;
                break;
            } else if (arg.toLowerCase().equals("-dev_env")) {
                RxProperties.setProperty(RxProperties.KEY_B_IS_DEV_ENV, new Boolean(true));
            } else if (arg.toLowerCase().startsWith("monitor=")) {
                try {
                    int monitorno = Integer.parseInt(arg.substring(8));
                    if (--monitorno < 0)
                        monitorno = 0;
                    RxProperties.setProperty(RxProperties.KEY_N_MONITOR, monitorno);
                } catch (NumberFormatException nfe) {

                }
            } else if (arg.toLowerCase().equals("-version")) {
                RomexisVersion version = new RomexisVersion();
                RxLogWriter.LOG.debug("Viewer Version: " + version.toString());
                return;
            }
        }

        if (dcmReader) {
            DcmReader.main(args);
        } else {
            RxLogWriter.initApplicationLogger("ROMEXIS_VIEWER");
            RxLogWriter.LOG.info("Starting Romexis Viewer");

            RomexisVersion version = new RomexisVersion();
            RxLogWriter.LOG.info("Romexis version: " + version);
            RxLogWriter.LOG.info("Java version: " + System.getProperty("java.version"));
            RxLogWriter.LOG.info("Java home: " + System.getProperty("java.home"));
            RxLogWriter.LOG.info("Temp dir: " + System.getProperty("java.io.tmpdir"));
            RxLogWriter.LOG.info("classpath: " + System.getProperty("java.class.path"));
            RxLogWriter.LOG.info("librarypath: " + System.getProperty("java.library.path") + "\n\n");

            RxLogWriter.LOG.info("Initialization 40%!");

            final String[] arguments = args;

            // Constructs and starts the viewer on the event thread, so the constructor and
            // startApplication run there; anything thrown is logged, and the process stays up with
            // no frame.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    try {

                        RxViewer rxViewer = new RxViewer(arguments);

                        rxViewer.startApplication();

                    } catch (Throwable e) {
                        RxLogWriter.LOG.error("RxViewer: main(): ", e);
                        RxLogWriter.writeAllStackTraces();
                        RxLogWriter.LOG.catching(e);
                    }

                }
            });
        }
    }

    @Override
    public IRxModule getCurrentModule() {
        return m_CurrentModule;
    }

    @Override
    public CloudServicesProxyFacade getCloudServices() {
        return null;
    }

    @Override
    public IRomexisProxy getClinicProxy() {
        return null;
    }

    @Override
    public IUserAdminPanel getUserAdminPanel(String module) {
        return null;
    }

    @Override
    public ILocalSettingsPanel getLocalSettingsPanel(String module) {
        return null;
    }

    /**
     * Remembered locations shared by the startup search and the menu actions: the last DICOMDIR
     * file, the last .dcm folder, the command-line input file and the folder from searchfolder=.
     * All start as null, meaning no location is known yet.
     */
    class ImageLoadSettings {
        File initialDicomDirFile = null;
        File initialDcmFolder = null;
        File InFile = null;
        String initialSearchFolder = null;
    }
}
