package belsatec.client;

import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.embed.swing.JFXPanel;
import javafx.embed.swing.SwingNode;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.config.Config;
import belsatec.iadmin.IAdminModule;
import belsatec.iadmin.IGroupAdminPanel;
import belsatec.iadmin.ILocalSettingsPanel;
import belsatec.iadmin.IUserAdminPanel;
import belsatec.imodule.IRxAppListener;
import belsatec.imodule.IRxImagingModule;
import belsatec.imodule.IRxModule;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.RxApplicationAdapter;
import belsatec.imodule.RxCommandExecutor;
import belsatec.imodule.RxCommandKey;
import belsatec.localunit.LocalUnit;
import belsatec.tools.DbTools;
import belsatec.uikit.UITools;

import cyrerex.LAFConstants;
import cyrerex.WindowGlue;

import evronia.iserver.IDentalRecordProxy;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import ralradex.typesg.LocalSetting;

import renvitec.module.DRImagingModule;
import renvitec.module.PrintModule;
import renvitec.module.SmileDesignModule;
import renvitec.module.XRayModule;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

import romexis_lib_clinic.iserver.IClinicProxy;
import romexis_lib_hl7.iserver.IHL7Proxy;

import sellemex.iserver.ICloudConnectionProxy;
import sellemex.iserver.IImagingProxy;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

import torrotor.module.Img3DModule;
import torrotor.module.ImgCadCamModule;
import torrotor.res.ResImg3D;

import valroro.iserver.IDicomProxy;
import valroro.types.CWorklistEntry;

import vallanix.module.FilesModule;
import vallanix.module.LoginModule;
import vallanix.module.PatientModule;

import zendania.iserver.IRemoteLicense;
import zendania.iserver.IRomexisProxy;
import zendania.iserver.IRomexisSession;
import zendania.rmissl.RMISSLClientSocketFactory;

/**
 * The full client's start. Connects to the server named in Config (SERVER_HOSTNAME,
 * SERVER_RMI_PORT) through RxConnection, takes the proxies from the session, loads the global and
 * this workstation's local settings, and hosts the modules in one window as the viewer does: the
 * main frame with a button per module, a bar with the module's name and its sub-modules (the 3D
 * module's tabs), and a card per module, a Swing module's main panel or a module's JavaFX UI in a
 * JFXPanel, and an Admin card with the modules' administration panels as tabs. The modules' UIs
 * (but Login's) are built at the first login, as their panels read the user. Licence answers are
 * the server licence's (the session's).
 * <p>
 * SSL of the RMI link follows the system property rx.rmi.ssl (default false).
 */
public class RxClient extends Application implements IRxApplication {

	/** Stays null until the first addAppListener call creates it. */
	protected LinkedList<IRxAppListener> m_listeners;
	/** RxApplicationAdapter, which the client no longer extends: its services and its defaults. */
	private final RxApplicationAdapter m_Adapter = new RxApplicationAdapter();

	/** The modules in the order they are initialised, keyed by their command. */
	private final LinkedHashMap<String, IRxModule> m_ModuleTable = new LinkedHashMap<>();
	/** The module cards (also Admin) by command, once built. */
	private final LinkedHashMap<String, JComponent> m_ModuleCards = new LinkedHashMap<>();
	/**
	 * One toggle button per module command, and one for Admin, in the bar's order; empty until
	 * createUI, and setSelectedModule refuses every command while it is empty.
	 */
	private final LinkedHashMap<String, JToggleButton> m_Buttons = new LinkedHashMap<>();
	/** The scenes of the JavaFX module cards, which take the key event filters. */
	private final LinkedList<Scene> m_Scenes = new LinkedList<>();
	/** The key event filters added, also set on scenes built later. */
	private final LinkedHashMap<EventHandler<KeyEvent>, EventType<KeyEvent>> m_KeyFilters = new LinkedHashMap<>();
	/** The Swing text field of a SwingNode in a JavaFX card last pressed, until a press elsewhere in these cards. */
	private volatile java.awt.Component m_SwingNodeText;
	/**
	 * The administration modules whose tab was built; setUser hands them the user after the
	 * modules.
	 */
	private final LinkedList<IAdminModule> m_AdminModules = new LinkedList<>();
	/** Builds the module UIs off the Swing and JavaFX threads, which both take part in it. */
	private final java.util.concurrent.ExecutorService m_UIBuilder = java.util.concurrent.Executors.newSingleThreadExecutor();
	/**
	 * Counted down once, after createUI has shown the frame; isUIInitialized hands it out to wait
	 * on.
	 */
	private final CountDownLatch m_UIInitialized = new CountDownLatch(1);

	private RxConnection m_Connection;
	private IRomexisSession m_Session;
	private IRemoteLicense m_License;
	private IBaseProxy m_BaseProxy;
	private IResourceProxy m_ResourceProxy;
	private IImagingProxy m_ImagingProxy;
	private IDicomProxy m_DicomProxy;
	private IDentalRecordProxy m_DentalRecordProxy;
	private IHL7Proxy m_Hl7Proxy;
	private IRomexisProxy m_ClinicProxy;
	private CloudServicesProxyFacade m_CloudServices;
	private CLocalSettings m_LocalSettings;
	private Device m_Workstation;
	private LocalUnit m_Unit;

	/**
	 * The user is null before login and after logout; the patient is null when none is open.
	 */
	private CUser m_CUser;
	private LinkedList<CUser> m_UserList;
	private CPatient m_CPatient;
	private CWorklistEntry m_WorklistEntry;
	private IRxModule m_CurrentModule;

	private JFrame m_MainFrame;
	/** Never shown: the owner JavaFX dialogs get (UITools' file choosers), which take it as no owner. */
	private Stage m_PrimaryStage;
	private CardLayout m_CardLayout;
	private JPanel m_ModulePanel;
	private JLabel m_ModuleLabel;
	private JPanel m_SubModulePanel;
	/** Follows the current module's sub-module selection; removed when another module is shown. */
	private ChangeListener<Number> m_SubModuleListener;

	public static void main(String[] args) throws Exception {
		// Screen captures (the option panes' backgrounds, RomexisOptionPaneUI.screenGrab) read the
		// screen without GTK: through GTK the capture waits, holding the AWT lock, for the GTK lock
		// that the JavaFX thread holds, and a JavaFX call into AWT (a frame hidden for a dialog)
		// then hangs both threads.
		System.setProperty("awt.robot.gtk", "false");
		// The client is started here rather than through Application.launch; start(Stage) stays
		// empty.
		new RxClient().start();
	}

	/**
	 * Not called: the JavaFX launcher, which starts an Application's JavaFX before its main, runs
	 * main, and the client starts there.
	 */
	@Override
	public void start(Stage stage) {
	}

	/**
	 * Connects, loads the settings, creates the modules and shows the window with the Login module.
	 */
	public void start() throws Exception {
		connect(Config.SERVER_HOSTNAME, Config.SERVER_RMI_PORT);
		try {
			// startup throws IllegalStateException when the toolkit is already running.
			Platform.startup(() -> {});
		} catch (IllegalStateException startedByTheLauncher) {
			// the JavaFX launcher started JavaFX before main
		}
		// No JavaFX window of the client is ever shown, and exit() ends JavaFX itself; without
		// this, closing a last JavaFX dialog could end the JavaFX thread, which cannot be started
		// again.
		Platform.setImplicitExit(false);
		// A Stage has to be made on the JavaFX thread.
		UITools.m_MainFxWindow = m_PrimaryStage = onFx(Stage::new);
		// The order matters. createFrame makes the card panel that buildUI adds to, and createUI
		// builds Login's card and the buttons. setSelectedModule refuses a command without both,
		// so it comes last.
		createFrame();
		createModules();
		registerCommands();
		initModules();
		createUI();
		setSelectedModule(IRxModule.CMD_LOGIN, true);
	}

	/** The main frame (shown by createUI) and the panel of its module cards. */
	void createFrame() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			UITools.setRomexisLookAndFeel();
			m_MainFrame = new JFrame(UITools.getTitleString());
			WindowGlue.m_MainFrame = m_MainFrame;
			m_CardLayout = new CardLayout();
			m_ModulePanel = new JPanel(m_CardLayout);
			WindowGlue.app = this;
			// Sees every key event before Swing does; only a true answer keeps it from Swing.
			java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this::handOnKey);
			// Pushed on the system queue, so every AWT event of the process passes UngrabFilter.
			java.awt.Toolkit.getDefaultToolkit().getSystemEventQueue().push(new UngrabFilter());
		});
	}

	/**
	 * A JFXPanel takes every ungrab event as an ungrab of its scene, and a SwingNode in that scene
	 * answers the scene's ungrab with an ungrab event to its Swing frame: with a SwingNode in a
	 * module card the two went on without end and closed each popup (JavaFX menus, Swing popups)
	 * as it opened. The SwingNode's answer is dropped: its scene is ungrabbed already, and a press
	 * outside a Swing popup still closes it.
	 */
	private static class UngrabFilter extends java.awt.EventQueue {
		@Override
		protected void dispatchEvent(java.awt.AWTEvent event) {
			// Only ungrab events whose source is a SwingNode's lightweight frame are dropped;
			// every other event is dispatched as before.
			if (!(event instanceof sun.awt.UngrabEvent && event.getSource() instanceof sun.awt.LightweightFrame))
				super.dispatchEvent(event);
		}
	}

	/**
	 * A key pressed or released in the main window outside the JavaFX cards (the Swing cards, such
	 * as the 2D module's) goes to the key event filters too, as on the JavaFX cards; it goes on to
	 * Swing as well. A key typed on a JavaFX card after a press on a Swing text field in one of its
	 * SwingNodes, which take no focus here (see fxPanel), goes to that field instead.
	 */
	private boolean handOnKey(java.awt.event.KeyEvent e) {
		// Read once: the field is written on the JavaFX thread and read here on the event thread.
		java.awt.Component text = m_SwingNodeText;
		// Only keys aimed at a JFXPanel, a JavaFX card, are moved, and only while the field is
		// showing. True keeps the key from the JavaFX scene.
		if (text != null && text.isShowing() && e.getComponent() instanceof JFXPanel) {
			// A copy with the same id, time, modifiers, code, char and location, whose source is
			// the field.
			text.dispatchEvent(new java.awt.event.KeyEvent(text, e.getID(), e.getWhen(), e.getModifiersEx(), e.getKeyCode(), e.getKeyChar(), e.getKeyLocation()));
			return true;
		}
		// Only presses and releases are handed on; typed keys map to null and pass untouched.
		EventType<KeyEvent> type = e.getID() == java.awt.event.KeyEvent.KEY_PRESSED ? KeyEvent.KEY_PRESSED
				: e.getID() == java.awt.event.KeyEvent.KEY_RELEASED ? KeyEvent.KEY_RELEASED : null;
		// A JFXPanel's keys reach the scenes' own filters already. Keys in other windows, such as
		// dialogs, are not handed on.
		if (type == null || e.getComponent() instanceof JFXPanel || SwingUtilities.getWindowAncestor(e.getComponent()) != m_MainFrame)
			return false;
		// A code no KeyCode carries stays UNDEFINED; if several match, the last one wins.
		javafx.scene.input.KeyCode code = javafx.scene.input.KeyCode.UNDEFINED;
		for (javafx.scene.input.KeyCode c : javafx.scene.input.KeyCode.values())
			if (c.getCode() == e.getKeyCode())
				code = c;
		// The event has no character or text, only the code and the modifier keys.
		KeyEvent fxEvent = new KeyEvent(type, KeyEvent.CHAR_UNDEFINED, "", code, e.isShiftDown(), e.isControlDown(), e.isAltDown(), e.isMetaDown());
		// Run on the JavaFX thread, where all changes to m_KeyFilters are made.
		Platform.runLater(() -> m_KeyFilters.forEach((handler, filterType) -> {
			if (filterType == type || filterType == KeyEvent.ANY)
				handler.handle(fxEvent);
		}));
		// False, so Swing still dispatches the key.
		return false;
	}

	/**
	 * Opens the session and takes the proxies and settings from it. A proxy the server doesn't
	 * give stays null (the modules check).
	 */
	void connect(String host, String port) throws Exception {
		// Has to be set before RxConnection opens its socket.
		RMISSLClientSocketFactory.setSSLEnabled(Boolean.parseBoolean(System.getProperty("rx.rmi.ssl", "false")));
		// The host name names the client for the connection and for this workstation's device
		// record.
		String clientName = InetAddress.getLocalHost().getHostName();
		m_Connection = new RxConnection(host, port, clientName);
		m_Session = m_Connection.getSession();
		m_License = m_Session.getILicense();
		// proxy() answers null on failure, but these two are called below, so connect cannot
		// finish without them.
		m_BaseProxy = proxy(IBaseProxy.class);
		m_ResourceProxy = proxy(IResourceProxy.class);
		// the names of users and devices (notes, plans, image tables) are looked up through it
		DbTools.m_ResourceProxy = m_ResourceProxy;
		m_ImagingProxy = proxy(IImagingProxy.class);
		m_DicomProxy = proxy(IDicomProxy.class);
		m_DentalRecordProxy = proxy(IDentalRecordProxy.class);
		m_Hl7Proxy = proxy(IHL7Proxy.class);
		m_ClinicProxy = proxy(IClinicProxy.class);
		m_CloudServices = new CloudServicesProxyFacade(this, proxy(ICloudConnectionProxy.class));

		// The workstation's device; its id selects this workstation's local settings below.
		m_Workstation = m_ResourceProxy.setClientName(clientName);
		// Global settings are set before any module is created.
		RxSettings.setGlobalSettings(m_BaseProxy.selectGlobalSettings());
		LocalSetting query = new LocalSetting();
		query.setClientWsID(m_Workstation.getDeviceID());
		m_LocalSettings = new CLocalSettings(m_BaseProxy.selectLocalSettings(query));
	}

	private <T extends IRomexisProxy> T proxy(Class<T> cls) {
		try {
			return m_Session.getProxy(cls);
		} catch (Exception e) {
			RxLogWriter.LOG.error("No proxy " + cls.getSimpleName() + " from the server", e);
			// A service the server lacks leaves its getter null and the client still starts.
			return null;
		}
	}

	/** Creates the modules under their commands; one that fails to start is logged and left out. */
	void createModules() {
		addModule(IRxModule.CMD_LOGIN, LoginModule::new);
		addModule(IRxModule.CMD_PATIENTS, PatientModule::new);
		addModule(IRxModule.CMD_FILES, FilesModule::new);
		addModule(IRxModule.CMD_XRAY, XRayModule::new);
		addModule(IRxModule.CMD_IMG3D, Img3DModule::new);
		addModule(IRxModule.CMD_CADCAM, ImgCadCamModule::new);
		addModule(IRxModule.CMD_PRINT, PrintModule::new);
		addModule(IRxModule.CMD_SMILEDESIGN, SmileDesignModule::new);
		// This module has no command constant, so its key, which is also its button's label, is
		// this text.
		addModule("Dental Record", () -> new DRImagingModule(false));
	}

	private void addModule(String command, java.util.function.Supplier<IRxModule> module) {
		try {
			// The Supplier runs here, so a constructor's exception or error is caught per module;
			// a failed module gets no key, button or card.
			m_ModuleTable.put(command, module.get());
		} catch (Throwable e) {
			RxLogWriter.LOG.error("Module " + command + " failed to start", e);
		}
	}

	/** The commands other classes execute through RxCommandExecutor. */
	void registerCommands() {
		// forceShowing is false, so a command does not open a module the user can't open.
		RxCommandExecutor.register(RxCommandKey.OPEN_FILES_MODULE, () -> setSelectedModule(IRxModule.CMD_FILES, false));
		RxCommandExecutor.register(RxCommandKey.OPEN_SMILE_DESIGN_MODULE, () -> setSelectedModule(IRxModule.CMD_SMILEDESIGN, false));
		RxCommandExecutor.register(RxCommandKey.OPEN_CADCAM_MODULE, () -> setSelectedModule(IRxModule.CMD_CADCAM, false));
		RxCommandExecutor.register(RxCommandKey.OPEN_3D_MODULE, () -> setSelectedModule(IRxModule.CMD_IMG3D, false));
		RxCommandExecutor.register(RxCommandKey.Module3D.OPEN_EXPLORER_MODULE, () -> open3D(ResImg3D.L_EXPLORER));
		RxCommandExecutor.register(RxCommandKey.Module3D.OPEN_PANORAMIC_MODULE, () -> open3D(ResImg3D.L_PANORAMIC));
		RxCommandExecutor.register(RxCommandKey.Module3D.OPEN_IMPLANT_MODULE, () -> open3D(ResImg3D.L_IMPLANTS));
	}

	private void open3D(String subModule) {
		// The sub-module is set only when the switch was accepted. It is queued after the card
		// show that setSelectedModule queued.
		if (setSelectedModule(IRxModule.CMD_IMG3D, false))
			SwingUtilities.invokeLater(() -> m_ModuleTable.get(IRxModule.CMD_IMG3D).setSubModule(subModule));
	}

	/**
	 * Two passes as in the viewer: initModule and loadServices for every module, so that each
	 * finds the services of the others. A failing module is logged and the others go on.
	 */
	void initModules() {
		for (IRxModule module : m_ModuleTable.values()) {
			try {
				module.initModule(this);
			} catch (Throwable e) {
				RxLogWriter.LOG.error("initModule failed: " + module.getName(), e);
			}
		}
		for (IRxModule module : m_ModuleTable.values()) {
			try {
				module.loadServices();
			} catch (Throwable e) {
				RxLogWriter.LOG.error("loadServices failed: " + module.getName(), e);
			}
		}
	}

	/**
	 * Builds the Login module's UI and shows the main frame, as the viewer does: the module buttons
	 * (one for Admin) on the left, the bar with the module's name and sub-modules above the module
	 * cards. The other modules build their UI once a user is logged in (their panels read the user).
	 */
	void createUI() throws Exception {
		// Built before the frame is shown, so Login's card exists for the first setSelectedModule.
		buildUI(IRxModule.CMD_LOGIN);
		onEdt(() -> {
			ButtonGroup group = new ButtonGroup();
			JPanel bar = new JPanel();
			bar.setLayout(new BoxLayout(bar, BoxLayout.Y_AXIS));
			bar.setBackground(LAFConstants.HERO_BLUE);
			// A copy of the keys with Admin appended: the buttons follow the modules' order, and
			// Admin comes last.
			LinkedList<String> keys = new LinkedList<>(m_ModuleTable.keySet());
			keys.add(IRxModule.CMD_ADMIN);
			for (String key : keys) {
				// narrow, as the viewer's bar, so that the modules get the frame's width: a word a line
				JToggleButton button = new JToggleButton("<html><center>" + key.replace(" ", "<br>") + "</center></html>");
				button.setFont(button.getFont().deriveFont(10f));
				button.setMargin(new java.awt.Insets(4, 2, 4, 2));
				// The unbounded width lets BoxLayout stretch each button to the bar's width; the
				// height stays the preferred one.
				button.setMaximumSize(new Dimension(Integer.MAX_VALUE, button.getPreferredSize().height));
				button.addActionListener(e -> setSelectedModule(key, false));
				group.add(button);
				m_Buttons.put(key, button);
				bar.add(button);
				bar.add(Box.createVerticalStrut(4));
			}
			bar.add(Box.createVerticalGlue());

			JPanel top = new JPanel();
			top.setLayout(new BoxLayout(top, BoxLayout.X_AXIS));
			top.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
			top.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
			m_ModuleLabel = new JLabel();
			m_ModuleLabel.setForeground(LAFConstants.CTA_BLUE_TINT);
			top.add(m_ModuleLabel);
			m_SubModulePanel = new JPanel();
			m_SubModulePanel.setOpaque(false);
			m_SubModulePanel.setLayout(new BoxLayout(m_SubModulePanel, BoxLayout.X_AXIS));
			top.add(m_SubModulePanel);
			top.add(Box.createHorizontalGlue());

			JPanel center = new JPanel(new BorderLayout());
			center.add(top, BorderLayout.NORTH);
			center.add(m_ModulePanel, BorderLayout.CENTER);
			m_MainFrame.getContentPane().add(bar, BorderLayout.WEST);
			m_MainFrame.getContentPane().add(center, BorderLayout.CENTER);
			UITools.setApplicationIcons(m_MainFrame, null);
			// Closing goes only through exit(), which stops the modules before the connection
			// closes.
			m_MainFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			m_MainFrame.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					exit();
				}
			});
			// the modules size their panels by the main window's bounds (UITools.getMainWindowLocation)
			m_MainFrame.addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent e) {
					UITools.setMainWindowLocation(m_MainFrame.getBounds());
				}

				@Override
				public void componentMoved(ComponentEvent e) {
					UITools.setMainWindowLocation(m_MainFrame.getBounds());
				}
			});
			// The size and first location are set before maximizing, so the modules read bounds
			// before any resize event.
			m_MainFrame.setSize(new Dimension(1280, 1024));
			UITools.setMainWindowLocation(m_MainFrame.getBounds());
			m_MainFrame.setExtendedState(JFrame.MAXIMIZED_BOTH);
			m_MainFrame.setVisible(true);
			m_MainFrame.toFront();
			// onEdt takes a Callable; the result is not used.
			return null;
		});
		updateButtons();
		// Comes after the frame is visible; the button states are only queued by then.
		m_UIInitialized.countDown();
	}

	/**
	 * Builds a module's UI once: its JavaFX UI where it has one, in a JFXPanel, else its Swing UI
	 * (createUI on the event thread) with its main panel, and adds it as the module's card.
	 */
	private void buildUI(String key) throws Exception {
		IRxModule module = m_ModuleTable.get(key);
		// A card already built means done. A module that failed creation has no table entry and is
		// skipped.
		if (module == null || m_ModuleCards.containsKey(key))
			return;
		// A null FX UI marks a Swing module.
		Node node = onFx(module::createFxUI);
		if (node == null)
			onEdt(() -> {
				module.createUI();
				return null;
			});
		// A Swing module without a main panel gets no card, and setSelectedModule then refuses it.
		JComponent card = node != null ? fxPanel(node) : module.getMainPanel();
		if (card != null)
			addCard(key, card);
	}

	private void addCard(String key, JComponent card) throws Exception {
		onEdt(() -> {
			// The key is the card's name in the CardLayout, which setSelectedModule's show uses.
			m_ModulePanel.add(card, key);
			m_ModuleCards.put(key, card);
			return null;
		});
	}

	private JFXPanel fxPanel(Node node) throws Exception {
		// The panel is made on the event thread, and its scene is set on the JavaFX thread.
		JFXPanel panel = onEdt(JFXPanel::new);
		onFx(() -> {
			Scene scene = new Scene(new BorderPane(node));
			// A SwingNode that takes the JavaFX focus here activates its Swing frame, which takes the
			// focus from this panel and so from the SwingNode; on Linux the SwingNode then deactivates
			// its frame every 50 ms, and no window (dialogs included) keeps the focus for typed keys.
			scene.getStylesheets().add("data:text/css,SwingNode%7B-fx-focus-traversable:false%7D");
			scene.getRoot().applyCss();
			panel.setScene(scene);
			// Registering the scene and adding the filters known so far run on the JavaFX thread,
			// as addKeyEventFilter's task does. A filter added earlier or later thus reaches this
			// scene once.
			m_Scenes.add(scene);
			m_KeyFilters.forEach((handler, type) -> scene.addEventFilter(type, handler));
			scene.addEventFilter(javafx.scene.input.MouseEvent.MOUSE_PRESSED, e -> {
				// A press on a SwingNode's Swing content targets the SwingNode itself.
				SwingNode swingNode = e.getTarget() instanceof SwingNode ? (SwingNode) e.getTarget() : null;
				java.awt.Component pressed = null;
				if (swingNode != null && swingNode.getContent() != null) {
					javafx.geometry.Point2D p = swingNode.sceneToLocal(e.getSceneX(), e.getSceneY());
					// The press point in the SwingNode's coordinates picks the deepest Swing
					// component under it.
					pressed = SwingUtilities.getDeepestComponentAt(swingNode.getContent(), (int) p.getX(), (int) p.getY());
				}
				// Any press in these scenes resets the field: a press on anything but a text
				// component clears it.
				m_SwingNodeText = pressed instanceof javax.swing.text.JTextComponent ? pressed : null;
			});
			return null;
		});
		return panel;
	}

	/** The UIs of all modules and the Admin card (the modules' administration panels as tabs). */
	private void buildUIs() {
		// Each module is guarded, so one failing UI leaves the others' cards.
		for (String key : m_ModuleTable.keySet()) {
			try {
				buildUI(key);
			} catch (Throwable e) {
				RxLogWriter.LOG.error("createUI failed: " + key, e);
			}
		}
		// The Admin card is built at the first login only; later logins return here.
		if (m_ModuleCards.containsKey(IRxModule.CMD_ADMIN))
			return;
		try {
			JTabbedPane adminTabs = onEdt(() -> {
				JTabbedPane tabs = new JTabbedPane();
				for (IRxModule module : m_ModuleTable.values()) {
					try {
						IAdminModule admin = module.hasAdminModule() ? module.getAdminModule() : null;
						if (admin != null) {
							admin.createUI();
							tabs.addTab(admin.getTitle(), admin.getMainPanel());
							m_AdminModules.add(admin);
						}
					} catch (Throwable e) {
						RxLogWriter.LOG.error("Admin module failed: " + module.getName(), e);
					}
				}
				return tabs;
			});
			addCard(IRxModule.CMD_ADMIN, adminTabs);
		} catch (Throwable e) {
			RxLogWriter.LOG.error("Admin card failed", e);
		}
	}

	/** Runs the call on the Swing event thread and waits for its result. */
	private static <T> T onEdt(java.util.concurrent.Callable<T> call) throws Exception {
		// Called directly on the event thread, where invokeAndWait would throw.
		if (SwingUtilities.isEventDispatchThread())
			return call.call();
		java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<>(call);
		SwingUtilities.invokeAndWait(task);
		// get rethrows the call's exception wrapped in an ExecutionException.
		return task.get();
	}

	/** Runs the call on the JavaFX thread and waits for its result. */
	private static <T> T onFx(java.util.concurrent.Callable<T> call) throws Exception {
		// Called directly on the JavaFX thread, where waiting on its own queued task would never
		// end.
		if (Platform.isFxApplicationThread())
			return call.call();
		java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<>(call);
		Platform.runLater(task);
		return task.get();
	}

	/**
	 * Without a user only Login can be chosen; a module that needs a patient waits for one, and a
	 * module the user's permissions disable stays disabled.
	 */
	private void updateButtons() {
		// Queued, so callers on any thread can update the buttons.
		SwingUtilities.invokeLater(() -> {
			for (String key : m_Buttons.keySet())
				m_Buttons.get(key).setEnabled(isEnabled(key));
		});
	}

	private void exit() {
		for (IRxModule module : m_ModuleTable.values()) {
			try {
				module.exitModule();
			} catch (Throwable e) {
				RxLogWriter.LOG.error("exitModule failed: " + module.getName(), e);
			}
		}
		// The modules exit while the connection is still open.
		m_Connection.close();
		Platform.exit();
		System.exit(0);
	}

	/** Admin is open to a logged-in user; a module as isModuleEnabled says. */
	private boolean isEnabled(String key) {
		// Admin has no module, so the user alone decides.
		return IRxModule.CMD_ADMIN.equals(key) ? m_CUser != null : isModuleEnabled(m_ModuleTable.get(key));
	}

	@Override
	public boolean isModuleEnabled(IRxModule module) {
		if (module == null)
			return false;
		// Login can always be chosen, with or without a user.
		if (IRxModule.CMD_LOGIN.equals(module.getName()))
			return true;
		if (m_CUser == null || (module.needsPatient() && m_CPatient == null))
			return false;
		for (int code : module.getDisablingPermissionCodes())
			if (m_CUser.hasPermission(code, true))
				return false;
		return true;
	}

	@Override
	public boolean setSelectedModule(String command, boolean forceShowing) {
		IRxModule module = m_ModuleTable.get(command);
		// A module gets its card only after the first login, so before it only Login can be shown.
		if (!m_ModuleCards.containsKey(command) || m_Buttons.isEmpty())
			return false;
		// forceShowing skips only the enabled check; the current module can still refuse to close.
		if (!forceShowing && !isEnabled(command))
			return false;
		// Choosing the shown module again does not ask it to close.
		if (m_CurrentModule != null && m_CurrentModule != module && !m_CurrentModule.canClose())
			return false;
		// Kept so its sub-module listener can be removed.
		IRxModule previous = m_CurrentModule;
		m_CurrentModule = module;
		SwingUtilities.invokeLater(() -> {
			m_CardLayout.show(m_ModulePanel, command);
			m_Buttons.get(command).setSelected(true);
			m_ModuleLabel.setText(command);
			// a module shown in its JavaFX UI has no Swing panel to select (Patients builds none)
			if (module != null && !(m_ModuleCards.get(command) instanceof JFXPanel))
				module.setSelected();
			addSubModuleButtons(previous, module);
		});
		// As the viewer does for an opened patient: the 2D module lays out its image frame and
		// overview anew once shown (sizes taken while hidden are stale).
		if (module instanceof XRayModule && m_CPatient != null)
			SwingUtilities.invokeLater(() -> ((XRayModule) module).showOverview(true));
		// Listeners are told on the calling thread, possibly before the queued show has run.
		if (m_listeners != null)
			for (IRxAppListener l : m_listeners)
				l.moduleChanged(command);
		return true;
	}

	/**
	 * The sub-module row, as the viewer's: a button per sub-module of the shown module (the 3D
	 * module's tabs), following its selection; empty for a module without sub-modules.
	 */
	private void addSubModuleButtons(IRxModule previous, IRxModule module) {
		// Detached so the previous module's selection no longer drives the row.
		if (previous != null && previous.selectedSubModuleProperty() != null && m_SubModuleListener != null)
			previous.selectedSubModuleProperty().removeListener(m_SubModuleListener);
		m_SubModuleListener = null;
		m_SubModulePanel.removeAll();
		// A module without sub-modules leaves the row empty, without even the 40-pixel gap.
		String[] subs = module == null ? null : module.getSubModules();
		if (subs != null) {
			m_SubModulePanel.add(Box.createHorizontalStrut(40));
			ButtonGroup group = new ButtonGroup();
			LinkedList<JToggleButton> buttons = new LinkedList<>();
			for (String sub : subs) {
				JToggleButton button = new JToggleButton(sub);
				button.addActionListener(e -> {
					module.setSubModule(sub);
					setSubModuleButtonStates(module, buttons);
				});
				group.add(button);
				buttons.add(button);
				m_SubModulePanel.add(button);
				m_SubModulePanel.add(Box.createHorizontalStrut(10));
			}
			if (module.selectedSubModuleProperty() != null) {
				m_SubModuleListener = (observable, oldVal, newVal) -> setSubModuleButtonStates(module, buttons);
				module.selectedSubModuleProperty().addListener(m_SubModuleListener);
			}
			setSubModuleButtonStates(module, buttons);
		}
		m_SubModulePanel.revalidate();
		m_SubModulePanel.repaint();
	}

	private static void setSubModuleButtonStates(IRxModule module, LinkedList<JToggleButton> buttons) {
		SwingUtilities.invokeLater(() -> {
			int selected = module.getSelectedSubModule();
			for (int i = 0; i < buttons.size(); i++)
				buttons.get(i).setSelected(i == selected);
		});
	}

	@Override
	public boolean selectModule(IRxModule module, boolean forcedOpen) {
		// Matched by identity; the first key holding the module is selected.
		for (String key : m_ModuleTable.keySet())
			if (m_ModuleTable.get(key) == module)
				return setSelectedModule(key, forcedOpen);
		return false;
	}

	/**
	 * Opens an image the patient and files panels hand on (its CDecodedImage or ImageInfo): a
	 * volume or surface model in the 3D module, any other image in the 2D module; a smile design
	 * photo handed on as { image, "SmileDesign" } in the SmileDesign module. Studies and image
	 * stacks are not opened here.
	 */
	@Override
	public boolean openImage(Object image) {
		if (image instanceof Object[] && ((Object[]) image).length > 1 && IRxModule.CMD_SMILEDESIGN.equals(((Object[]) image)[1])) {
			IRxModule module = m_ModuleTable.get(IRxModule.CMD_SMILEDESIGN);
			if (!(module instanceof sellemex.iclient.ISmileDesignServices) || !setSelectedModule(IRxModule.CMD_SMILEDESIGN, false))
				return false;
			((sellemex.iclient.ISmileDesignServices) module).setSelectedWithImage((CDecodedImage) ((Object[]) image)[0]);
			return true;
		}
		ImageInfo info = image instanceof CDecodedImage ? ((CDecodedImage) image).getCImage().getImageInfo()
				: image instanceof ImageInfo ? (ImageInfo) image : null;
		if (info == null)
			return false;
		// CBCT volumes and surface scans go to 3D. A CBCT 2D snapshot goes to the 2D module.
		if ((info.getImageType() == CImage.TYPE_CBCT && info.getImageSubType() != CImage.IST_2D_SNAPHSOT) || info.getImageType() == CImage.TYPE_SURFACE_SCAN) {
			IRxModule module = m_ModuleTable.get(IRxModule.CMD_IMG3D);
			// No setSelectedModule here, so the enabled check is made here; the image id goes to
			// the 3D module.
			return module != null && isEnabled(IRxModule.CMD_IMG3D) && module.setSelectedWithImage(info.getImageID());
		}
		IRxModule module = m_ModuleTable.get(IRxModule.CMD_XRAY);
		if (!(module instanceof XRayModule) || !setSelectedModule(IRxModule.CMD_XRAY, false))
			return false;
		LinkedList<ImageInfo> images = new LinkedList<>();
		images.add(info);
		((XRayModule) module).setSelectedWithImages(images);
		return true;
	}

	@Override
	public IRxModule ensureModuleInited(String strCmd, boolean needGUI) {
		// needGUI is not read. Every module was initialised at start, but its UI exists only after
		// the first login.
		return m_ModuleTable.get(strCmd);
	}

	@Override
	public LinkedHashMap<String, IRxModule> getModuleTable() {
		return m_ModuleTable;
	}

	@Override
	public IRxModule getCurrentModule() {
		return m_CurrentModule;
	}

	/**
	 * A null user is a cancelled login: the Login module stays. Else the modules build their UIs
	 * (first login; their panels read the user), then get the user, as in the viewer, and the
	 * Patients module opens.
	 */
	@Override
	public void loginDone(CUser cuser) {
		if (cuser == null)
			return;
		// Set at once, so isEnabled sees the user while the UIs are still being built.
		m_CUser = cuser;
		// The builder thread does the waiting for onEdt and onFx. That keeps it off the event and
		// JavaFX threads, one of which may be calling here. Logins are built one after the other.
		m_UIBuilder.execute(() -> {
			buildUIs();
			// on the event thread, as the login module hands the user on
			try {
				onEdt(() -> {
					setUser(cuser);
					return null;
				});
			} catch (Exception e) {
				RxLogWriter.LOG.error("setUser failed", e);
			}
			// After setUser, so Patients is enabled by then.
			setSelectedModule(IRxModule.CMD_PATIENTS, false);
		});
	}

	private void setUser(CUser cuser) {
		m_CUser = cuser;
		try {
			// The server learns the user before the modules do.
			m_ResourceProxy.setCurrentUser(cuser);
		} catch (Exception e) {
			RxLogWriter.LOG.error("setCurrentUser failed", e);
		}
		for (IRxModule module : m_ModuleTable.values()) {
			try {
				module.setUser(cuser);
			} catch (Throwable e) {
				RxLogWriter.LOG.error("setUser failed: " + module.getName(), e);
			}
		}
		for (IAdminModule admin : m_AdminModules) {
			try {
				admin.setUser(cuser);
			} catch (Throwable e) {
				RxLogWriter.LOG.error("setUser failed: " + admin.getTitle(), e);
			}
		}
		if (m_listeners != null)
			for (IRxAppListener l : m_listeners)
				l.userChanged(cuser);
		// A null user leaves only Login enabled.
		updateButtons();
	}

	@Override
	public void logout() {
		// A module that won't let the patient go cancels the logout.
		if (!closePatientAndUpdatePanel())
			return;
		setUser(null);
		setSelectedModule(IRxModule.CMD_LOGIN, true);
	}

	/** An opened patient is logged as the user's access event (type 4, the recent patients). */
	@Override
	public boolean setActivePatient(CPatient cpatient) {
		// Set first, so modules and listeners reading the current patient see the new one.
		m_CPatient = cpatient;
		try {
			m_ResourceProxy.setSelectedPatient(cpatient);
			if (cpatient != null && m_CUser != null)
				LoginModule.addUserEvent(m_ResourceProxy, m_Workstation, m_CUser, 4, cpatient);
		} catch (Exception e) {
			RxLogWriter.LOG.error("setSelectedPatient failed", e);
		}
		// The modules are told even when the server calls failed.
		for (IRxModule module : m_ModuleTable.values()) {
			try {
				module.setPatient(cpatient);
			} catch (Throwable e) {
				RxLogWriter.LOG.error("setPatient failed: " + module.getName(), e);
			}
		}
		if (m_listeners != null)
			for (IRxAppListener l : m_listeners)
				l.patientChanged(cpatient);
		updateButtons();
		// Always true.
		return true;
	}

	/** A module still busy with the patient keeps it open. */
	@Override
	public boolean closePatient() {
		// Without a patient this answers false; closePatientAndUpdatePanel counts that as success.
		if (m_CPatient == null)
			return false;
		// Every module is asked, not only the shown one.
		for (IRxModule module : m_ModuleTable.values())
			if (!module.canClose())
				return false;
		setActivePatient(null);
		// The shown module needs the patient just closed, so Patients is shown instead.
		if (m_CurrentModule != null && m_CurrentModule.needsPatient())
			setSelectedModule(IRxModule.CMD_PATIENTS, false);
		return true;
	}

	@Override
	public boolean closePatientAndUpdatePanel() {
		return m_CPatient == null || closePatient();
	}

	/**
	 * Opens the entry's patient and hands the entry to the imaging modules (2D, 3D, CAD/CAM), whose
	 * next images are taken for it.
	 */
	@Override
	public boolean setWorklistEntry(CWorklistEntry worklistEntry) {
		// The modules get the patient before the entry.
		setActivePatient(worklistEntry.getCPatient());
		m_WorklistEntry = worklistEntry;
		for (IRxModule module : m_ModuleTable.values())
			if (module instanceof IRxImagingModule)
				try {
					((IRxImagingModule) module).setWorklistEntry(worklistEntry);
				} catch (Throwable e) {
					RxLogWriter.LOG.error("setWorklistEntry failed: " + module.getName(), e);
				}
		return true;
	}

	@Override
	public CWorklistEntry getWorklistEntry() {
		return m_WorklistEntry;
	}

	@Override
	public LinkedList<CUser> getUserList(boolean fromServer) {
		// Cached: fromServer or an empty cache reloads it, and a failed reload keeps the old list.
		if (fromServer || m_UserList == null)
			try {
				m_UserList = m_ResourceProxy.selectAllCUsers();
			} catch (Exception e) {
				RxLogWriter.LOG.error("selectAllCUsers failed", e);
			}
		if (m_UserList != null)
			return m_UserList;
		// No list was ever loaded: a new list with only the current user, or an empty one.
		LinkedList<CUser> users = new LinkedList<>();
		if (m_CUser != null)
			users.add(m_CUser);
		return users;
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
		return m_DentalRecordProxy;
	}

	@Override
	public IResourceProxy getResourceProxy() {
		return m_ResourceProxy;
	}

	@Override
	public IHL7Proxy getHl7Proxy() {
		return m_Hl7Proxy;
	}

	@Override
	public IDicomProxy getDicomProxy() {
		return m_DicomProxy;
	}

	@Override
	public IRomexisProxy getClinicProxy() {
		return m_ClinicProxy;
	}

	@Override
	public CloudServicesProxyFacade getCloudServices() {
		return m_CloudServices;
	}

	@Override
	public CLocalSettings getLocalSettings() {
		return m_LocalSettings;
	}

	@Override
	public Device getClientWorkstation() {
		return m_Workstation;
	}

	@Override
	public IRomexisSession getRomexisSession() {
		return m_Session;
	}

	@Override
	public void unitConnected(LocalUnit unit) {
		m_Unit = unit;
		if (m_listeners != null)
			for (IRxAppListener l : m_listeners)
				l.dentalUnitConnected(unit);
	}

	@Override
	public LocalUnit getConnectedUnit() {
		return m_Unit;
	}

	@Override
	public JFrame getMainFrame() {
		return m_MainFrame;
	}

	@Override
	public Stage getPrimaryStage() {
		return m_PrimaryStage;
	}

	@Override
	public java.awt.Window getWindow() {
		return m_MainFrame;
	}

	@Override
	public CountDownLatch isUIInitialized() {
		return m_UIInitialized;
	}

	@Override
	public void addKeyEventFilter(EventType<KeyEvent> eventType, EventHandler<KeyEvent> eventHandler) {
		Platform.runLater(() -> {
			m_KeyFilters.put(eventHandler, eventType);
			// Only scenes built so far get it; fxPanel adds it to later ones.
			m_Scenes.forEach(scene -> scene.addEventFilter(eventType, eventHandler));
		});
	}

	@Override
	public void removeKeyEventFilter(EventType<KeyEvent> eventType, EventHandler<KeyEvent> eventHandler) {
		Platform.runLater(() -> {
			// Removed from the table by handler alone; the given type is used only for the scenes.
			m_KeyFilters.remove(eventHandler);
			m_Scenes.forEach(scene -> scene.removeEventFilter(eventType, eventHandler));
		});
	}

	@Override
	public void initModule(IRxModule module) {
		try {
			// Both passes for this one module at once. Only Exceptions are caught here, not
			// Errors.
			module.initModule(this);
			module.loadServices();
		} catch (Exception e) {
			RxLogWriter.LOG.error("initModule failed: " + module.getName(), e);
		}
	}

	@Override
	public boolean isSSLEnabled() {
		return RMISSLClientSocketFactory.isSSLEnabled();
	}

	@Override
	public boolean isRenderingEnabled() {
		return true;
	}

	@Override
	public boolean isInSmallXMode() {
		return UITools.isInSmallXMode();
	}

	@Override
	public boolean isInSmallYMode() {
		return UITools.isInSmallYMode();
	}

	// Licence: every answer is the server licence's; a failed call answers not licensed.

	@Override
	public boolean isFeatureLicensed(int featureCode, boolean checkExpired) {
		try {
			return m_License.isFeatureLicensed(featureCode, checkExpired);
		} catch (Exception e) {
			RxLogWriter.LOG.error("isFeatureLicensed failed", e);
			return false;
		}
	}

	@Override
	public int getFeatureExpirationDate(int featureCode) {
		try {
			return m_License.getFeatureExpirationDate(featureCode);
		} catch (Exception e) {
			RxLogWriter.LOG.error("getFeatureExpirationDate failed", e);
			// -1 when the call fails.
			return -1;
		}
	}

	@Override
	public boolean acquireLicensedFeature(int featureCode) {
		try {
			return m_License.acquireLicensedFeature(featureCode);
		} catch (Exception e) {
			RxLogWriter.LOG.error("acquireLicensedFeature failed", e);
			return false;
		}
	}

	@Override
	public void releaseLicensedFeature(int featureCode) {
		try {
			m_License.releaseLicensedFeature(featureCode);
		} catch (Exception e) {
			RxLogWriter.LOG.error("releaseLicensedFeature failed", e);
		}
	}

	@Override
	public boolean acquireLicense() {
		try {
			return m_License.acquireLicense();
		} catch (Exception e) {
			RxLogWriter.LOG.error("acquireLicense failed", e);
			return false;
		}
	}

	@Override
	public String getLicensedTo() {
		try {
			return m_License.getLicensedTo();
		} catch (Exception e) {
			RxLogWriter.LOG.error("getLicensedTo failed", e);
			// Empty when the call fails.
			return "";
		}
	}

	// What the client had from RxApplicationAdapter, which it no longer extends (it is a JavaFX
	// Application, whose host services open the DDX portal's pages), is handed on to one.

	@Override
	public void addAppListener(IRxAppListener listener) {
		// Created at the first listener; the other code checks it for null.
		if (m_listeners == null)
			m_listeners = new LinkedList<>();
		m_listeners.add(listener);
	}

	@Override
	public void registerService(Class<?> cls, Object provider) {
		m_Adapter.registerService(cls, provider);
	}

	@Override
	public <T> T getServiceProvider(Class<T> cls) {
		return m_Adapter.getServiceProvider(cls);
	}

	@Override
	public IUserAdminPanel getUserAdminPanel(String context) {
		return m_Adapter.getUserAdminPanel(context);
	}

	@Override
	public ILocalSettingsPanel getLocalSettingsPanel(String context) {
		return m_Adapter.getLocalSettingsPanel(context);
	}

	@Override
	public IGroupAdminPanel getGroupAdminPanel(String context) {
		return m_Adapter.getGroupAdminPanel(context);
	}

	@Override
	public boolean isSetFullScreenMode() {
		return m_Adapter.isSetFullScreenMode();
	}

	@Override
	public boolean isInPmBridgeMode() {
		return m_Adapter.isInPmBridgeMode();
	}

	@Override
	public void showBusyAnim(boolean on) {
		m_Adapter.showBusyAnim(on);
	}

	@Override
	public void showMenu(int x, int y) {
		m_Adapter.showMenu(x, y);
	}
}
