package belsatec.uikit;

import com.apple.eawt.Application;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ByteLookupTable;
import java.awt.image.LookupOp;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.WeakHashMap;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.control.ComboBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JToolTip;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.FileChooserUI;

import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.FxTools;

import cyrerex.LAFConstants;
import cyrerex.RomexisLAFUtil;
import cyrerex.RomexisLookAndFeel;
import cyrerex.RomexisToolTipUI;
import cyrerex.WindowGlue;
import cyrerex.borders.RomexisShadowPopupFactory;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;
import ralradex.types.RxProperties;

import sellemex.tools.ImageTools;

import sun.awt.image.ToolkitImage;

public class UITools {

	private UITools() {
	}

	/**
	 * Constant value used when {@link #getSelectedRadioButton(javax.swing.JRadioButton[])
	 * } fails to find a selection.
	 */
	static final public int NOT_SELECTED = -1;
	/**
	 * Taltalor Romexis GUI - - common background color for Java components and decorating
	 * and navigation panels
	 */
	static final public Color DEFAULT_BACKGROUND_COLOR = LAFConstants.BACKGROUND;
	/**
	 * Taltalor Romexis GUI - - common dark blue color for navigation buttons - backgrounds
	 */
	static final public Color DARK_BLUE = LAFConstants.DARK_BLUE;
	/**
	 * Taltalor Romexis GUI - common background color for panels
	 */
	static final public Color DEFAULT_JPANEL_GRAY = LAFConstants.BACKGROUND;
	/**
	 * The default cursor for inside the main GUI
	 */
	static final public Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	/**
	 * The wait Cursor for inside the main GUI
	 */
	static final public Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	/**
	 * The move Cursor for inside the main GUI
	 */
	static final public Cursor MOVE_CURSOR = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
	/**
	 * Taltalor Romexis GUI Look and Feel object
	 */
	private static LookAndFeel m_RomexisLaf;
	/**
	 * cached screen size
	 */
	private static Dimension m_ScreenSize;
	/**
	 * If Romexis GUI is visually narrow
	 */
	private static boolean m_SmallXMode = false;
	/**
	 * If Romexis GUI is visually low
	 */
	private static boolean m_SmallYMode = false;
	/**
	 * If fades are disabled
	 */
	private static boolean m_NoFades = false;
	/**
	 * If SmileDesign is started as a single window standplone
	 */
	private static boolean m_isSmileDesignStandalone = false;
	/**
	 * Is this app LabApp 
	 */
	private static boolean m_isLabAppStandalone = false;
	/**
	 * Default number of buttons per row
	 */
	public static int DEFAULT_BUTTONS_PER_ROW = 8;

	static final public String TITLE_ROMEXIS = "Taltalor Romexis";
	static final public String TITLE_SMILEDESIGN = "Taltalor Romexis Smile Design";
	static final public String TITLE_LABAPP = "Taltalor Romexis LabApp";

	/**
	 * Title of the running application
	 *
	 * @return title string
	 */
	static public String getTitleString() {
		// If both standalone flags are set, Smile Design takes precedence over LabApp. The strings
		// match the TITLE_ constants.
		if (isSmileDesignStandalone()) {
			return "Taltalor Romexis Smile Design";
		}
		if (isLabAppStandalone()) {
			return "Taltalor Romexis LabApp";
		}
		return "Taltalor Romexis";
	}

	/**
	 * If Romexis GUI is visually narrow
	 *
	 * @param val
	 */
	static public void setSmallXMode(boolean val) {
		m_SmallXMode = val;
	}

	/**
	 * If Romexis GUI is visually low
	 *
	 * @param val
	 */
	static public void setSmallYMode(boolean val) {
		m_SmallYMode = val;
	}

	/**
	 * If Romexis GUI is visually narrow
	 *
	 * @return is mode
	 */
	static public boolean isInSmallXMode() {
		return m_SmallXMode;
	}

	/**
	 * If Romexis GUI is visually low
	 *
	 * @return is mode
	 */
	static public boolean isInSmallYMode() {
		return m_SmallYMode;
	}

	/**
	 * If this is osx
	 *
	 * @return
	 */
	static public boolean isMac() {
		return RxTools.isMacOS();
	}

	/**
	 * If SmileDesign is started as a single window standplone
	 *
	 * @param val
	 */
	static public void setIsSmileDesignStandalone(boolean val) {
		m_isSmileDesignStandalone = val;
	}

	/**
	 * If SmileDesign is started as a single window standplone
	 *
	 * @return val
	 */
	static public boolean isSmileDesignStandalone() {
		return m_isSmileDesignStandalone;
	}

	/**
	 * If Romexis Program is running starndalone, needed to set simpler look
	 * 
	 * @return
	 */
	static public boolean isStandalone() {
		// True when either standalone flag is set.
		return m_isSmileDesignStandalone || m_isLabAppStandalone;
	}

	/**
	 * If LabApp is started as a single window standplone
	 *
	 * @param val
	 */
	static public void setIsLabAppStandalone(boolean val) {
		m_isLabAppStandalone = val;
	}

	/**
	 * If LabApp is started as a single window standplone
	 *
	 * @return val
	 */
	static public boolean isLabAppStandalone() {
		return m_isLabAppStandalone;
	}

	/**
	 * Set LookAndFeel specific fades disabled
	 *
	 * @param val
	 */
	static public void setNoFades(boolean val) {
		m_NoFades = val;
	}

	/**
	 * LookAndFeel specific fades disabled
	 *
	 * @return
	 */
	static public boolean isNoFades() {
		return m_NoFades;
	}

	/**
	 * Set default system Look And Feel.
	 */
	static public void setSystemLookAndFeel() {
		// touches the current look and feel before switching; result is unused
		UIManager.getLookAndFeel();
		try {
			// A failure is only logged, so the current look and feel stays in use.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			RxLogWriter.LOG.debug("Failed to set system LookAndFeel");
		}
	}

	/**
	 * Set Taltalor Romexis Look and Feel
	 */
	static public void setRomexisLookAndFeel() {
		try {
			// Created once and reused on every later switch back, for example after the Swing file
			// chooser closes.
			if (m_RomexisLaf == null) {
				m_RomexisLaf = new RomexisLookAndFeel();
			}
			UIManager.setLookAndFeel(m_RomexisLaf);
			// The popup factory is installed after the look and feel is set.
			RomexisShadowPopupFactory.install();
		} catch (Exception e) {
			RxLogWriter.LOG.debug("Failed to set Romexis LookAndFeel");
		}
	}

	// initialize graphics configuration
	private static GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();

	/**
	 * Returns the graphics device of the given monitor, or the default device
	 * if there is no such monitor.
	 *
	 * @param monitor Index of the monitor
	 * @return The selected device
	 */
	public static GraphicsDevice getCurrentGraphicsDevice(int monitor) {
		GraphicsDevice[] gDevs = ge.getScreenDevices();

		// Only an index past the end falls back to the default screen. A negative index throws.
		if (gDevs == null || monitor >= gDevs.length) {
			return ge.getDefaultScreenDevice();
		} else {
			return gDevs[monitor];
		}
	}

	/**
	 * Returns the currently selected graphics device. This is requested from
	 * {@link RxProperties} KEY_N_MONITOR
	 *
	 * @return The currently selected device
	 */
	public static GraphicsDevice getCurrentGraphicsDevice() {
		int monitor = RxProperties.getIntProperty(RxProperties.KEY_N_MONITOR);
		return getCurrentGraphicsDevice(monitor);
	}

	/**
	 * Returns the currently selected graphics configuration. This is requested
	 * from {@link RxProperties} KEY_N_MONITOR
	 *
	 * @return The currently selected configuration
	 */
	public static GraphicsConfiguration getCurrentGraphicsConfiguration() {
		int monitor = RxProperties.getIntProperty(RxProperties.KEY_N_MONITOR);
		GraphicsDevice[] gDevs = ge.getScreenDevices();

		if (gDevs == null || monitor >= gDevs.length) {
			return ge.getDefaultScreenDevice().getDefaultConfiguration();
		} else {
			GraphicsConfiguration gc = gDevs[monitor].getDefaultConfiguration();
			return gc;
		}
	}

	private static Rectangle m_MainWindowLocation = new Rectangle();
	static public GraphicsConfiguration m_GraphicsConfiguration;
	public static Frame m_MainFxFrame;
	public static Stage m_MainFxWindow;

	public static Rectangle getMainWindowLocation() {
		return m_MainWindowLocation;
	}

	public static void setMainWindowLocation(Rectangle r) {
		// The reference is stored as it is, so later changes to r by the caller show up here.
		m_MainWindowLocation = r;
	}

	static public void setCurrentGraphicsConfiguration(GraphicsConfiguration gc) {
		m_GraphicsConfiguration = gc;
	}

	static public GraphicsConfiguration getCurrentGraphicsConfigurationFx() {
		return m_GraphicsConfiguration;
	}

	/**
	 * Volatile because it is set on the calling thread and cleared on the event thread.
	 */
	public static volatile boolean m_DisableFocusListener = false;

	static public void setMainFxFrame(Frame frame) {
		m_MainFxFrame = frame;
	}

	/**
	 * Returns the usable screen size for the current selected monitor in
	 * {@link RxProperties}
	 *
	 * @param frame
	 * @return The screen size
	 */
	static public Dimension getUsableScreenSize(Window frame) {
		// The taskbar and other insets of the chosen monitor are subtracted, so a 1920x1080 screen
		// with a 40 px bottom bar gives 1920x1040. The fallback uses the default screen's maximum
		// window bounds. frame is not used.
		int monitor = RxProperties.getIntProperty(RxProperties.KEY_N_MONITOR);
		GraphicsDevice[] gDevs = ge.getScreenDevices();
		if (gDevs == null || monitor >= gDevs.length) {
			Rectangle usableRect = ge.getMaximumWindowBounds();
			return new Dimension(usableRect.width, usableRect.height);
		}
		GraphicsConfiguration gc = gDevs[monitor].getDefaultConfiguration();
		Rectangle current = gc.getBounds();
		Insets i = Toolkit.getDefaultToolkit().getScreenInsets(gc);
		return new Dimension(current.width - (i.left + i.right), current.height - (i.top + i.bottom));
	}

	/**
	 * Keys are held weakly, so a cached negative lives only as long as its source image is
	 * reachable elsewhere.
	 */
	static WeakHashMap<Image, Image> m_Negatives = new WeakHashMap<>();

	public static ImageIcon getNegative(ImageIcon icon) {
		Image nega = getNegative(icon.getImage());
		// A new ImageIcon is made each call, but the negative image behind it comes from the
		// cache.
		return new ImageIcon(nega);
	}

	public static Image getNegative(Image icon) {
		Image nega = m_Negatives.get(icon);

		// The image must be fully loaded. Otherwise getWidth(null) returns -1 and the
		// BufferedImage constructor throws.
		if (nega == null) {
			// draw original image into a buffer
			BufferedImage bi = new BufferedImage(icon.getWidth(null), icon.getHeight(null), BufferedImage.TYPE_4BYTE_ABGR);
			bi.createGraphics().drawImage(icon, 0, 0, null);

			byte[] reverse = new byte[256];

			for (int i = 0; i < 256; i++) {
				reverse[i] = (byte) (255 - i);
			}

			// A single table is applied to the colour components and not to alpha, so each colour
			// byte c becomes 255-c: 0 becomes 255 and 200 becomes 55. Transparency is kept.
			ByteLookupTable lookupTable = new ByteLookupTable(0, reverse);

			LookupOp lop = new LookupOp(lookupTable, null);

			lop.filter(bi, bi);
			m_Negatives.put(icon, bi);
			return bi;
		}
		return nega;

	}

	/**
	 * Creates fixed size graphics for buttons
	 *
	 * @param iconKey
	 * @return array of 3 icons
	 */
	static public ImageIcon[] createButtonGraphics(String iconKey) {
		return createButtonGraphics(ResApp.loadIcon(iconKey));
	}

	/**
	 * Creates fixed size graphics for buttons
	 *
	 * @param icon
	 * @return array of 3 icons
	 */
	static public ImageIcon[] createButtonGraphics(ImageIcon icon) {
		// Every icon is drawn at 50x50, whatever its source size. The result is {normal, pressed,
		// rollover}.
		BufferedImage scaledImage = new BufferedImage(50, 50, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = scaledImage.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.drawImage(icon.getImage(), 0, 0, 50, 50, null);
		g2.dispose();

		BufferedImage backgroundImage = new BufferedImage(50, 50, BufferedImage.TYPE_INT_ARGB);
		g2 = backgroundImage.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(LAFConstants.DARK_BLUE);
		// The pressed look is the icon over a dark blue square with 16 px rounded corners.
		g2.fillRoundRect(0, 0, 50, 50, 16, 16);
		g2.drawImage(scaledImage, 0, 0, null);
		g2.dispose();

		BufferedImage rolloverImage = new BufferedImage(50, 50, BufferedImage.TYPE_INT_ARGB);
		g2 = rolloverImage.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.drawImage(scaledImage, 0, 0, null);
		g2.setColor(Color.LIGHT_GRAY);
		// The rollover look is the icon under a light gray rounded overlay at 50% opacity.
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
		g2.fillRoundRect(0, 0, 50, 50, 16, 16);
		g2.dispose();

		ImageIcon normalIcon = new ImageIcon(scaledImage);
		ImageIcon pressedIcon = new ImageIcon(backgroundImage);
		ImageIcon rolloverIcon = new ImageIcon(rolloverImage);
		ImageIcon[] icons = {normalIcon, pressedIcon, rolloverIcon};
		return icons;
	}

	/**
	 * Returns the size of the screen the frame is on.
	 *
	 * @param frame
	 * @return The screen size
	 */
	static public Dimension getScreenSize(Window frame) {
		// m_ScreenSize is consulted first. When it is unset, the result follows the screen the
		// window is on.
		if (m_ScreenSize != null) {
			return m_ScreenSize;
		}

		Rectangle r = getScreenSizeWithOffsets(frame);
		return new Dimension(r.width, r.height);

	}

	/**
	 * Returns the bounds of the first screen, in device order, that overlaps the window by more
	 * than 16 px in both directions. A window at x 1910 and 800 wide overlaps a 1920 px left
	 * screen by only 10 px, so the right screen at x 1920 is chosen. If no screen qualifies,
	 * 1280x1024 at 0,0 is returned.
	 */
	static public Rectangle getScreenSizeWithOffsets(Window frame) {
		int width = 1280, height = 1024, xoff = 0, yoff = 0;

		// A missing or not yet sized window gets the default screen's full bounds, with no inset
		// adjustment.
		if (frame == null || frame.getWidth() == 0) {
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			Rectangle r = ge.getDefaultScreenDevice().getDefaultConfiguration().getBounds();
			return r;
		}

		java.awt.Point l = frame.getLocation();

		if (frame.isVisible()) {
			boolean visible = frame.isVisible();

			if (!frame.isVisible()) {
				frame.setVisible(true);
			}

			l = frame.getLocationOnScreen();

			if (!visible) {
				frame.setVisible(false);
			}
		}

		Dimension s = new Dimension(frame.getWidth(), frame.getHeight());
		Rectangle w = new Rectangle(l, s);
		Toolkit.getDefaultToolkit().getScreenSize();
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] gs = ge.getScreenDevices();
		boolean ok = false;
		Rectangle r = null;
		// take the first screen the frame overlaps
		for (int j = 0; j < gs.length; j++) {
			GraphicsDevice gd = gs[j];
			r = gd.getDefaultConfiguration().getBounds();
			Rectangle i = r.intersection(w);
			ok |= i.getWidth() > 16 && i.getHeight() > 16;
			if (ok) {
				width = r.width;
				height = r.height;
				xoff = r.x;
				yoff = r.y;
				break;
			}
		}
		return new Rectangle(xoff, yoff, width, height);
	}

	/**
	 * The method will return what button is currently selected and therefor not
	 * allowing more than one selected button.
	 *
	 * @param buttons The array of radiobuttons to get the selected button from
	 * @see #NOT_SELECTED
	 * @return the selected radiobutton or NOT_SELECTED if it couldn't be found
	 */
	public static int getSelectedRadioButton(JRadioButton[] buttons) {
		// Null entries are skipped. The lowest selected index is returned.
		for (int n = 0; n < buttons.length; n++) {
			if (buttons[n] != null) {
				if (buttons[n].isSelected()) {
					return n;
				}
			}
		}
		return NOT_SELECTED;
	}

	/**
	 * Select the specified button and deselect rest
	 *
	 * @param buttons
	 * @param nSelected
	 */
	public static void selectButton(AbstractButton[] buttons, int nSelected) {
		// An nSelected outside 0..length-1 deselects every button.
		for (int n = 0; n < buttons.length; n++) {
			buttons[n].setSelected((n == nSelected));
		}
	}

	/**
	 * Sets the application icons to the frame, the stage and on OSX the dock
	 *
	 * @param mainFrame
	 * @param primagyStage
	 */
	static public void setApplicationIcons(Frame mainFrame, Stage primagyStage) {

		LinkedList<Image> icons = new LinkedList<>();
		icons.add(ResApp.loadIcon("romexis_icon3_s.png").getImage());
		icons.add(ResApp.loadIcon("romexis_icon3.png").getImage());
		icons.add(ResApp.loadIcon("romexis_icon3_m.png").getImage());
		icons.add(ResApp.loadIcon("romexis_icon3_l.png").getImage());
		icons.add(ResApp.loadIcon("romexis_icon3_xl.png").getImage());
		if (mainFrame != null) {
			// Frame icons are set on the Swing event thread and Stage icons on the JavaFX thread.
			// The images themselves are loaded on the calling thread.
			SwingUtilities.invokeLater(() -> {
				mainFrame.setIconImages(icons);
			});
		}
		if (primagyStage != null) {
			Platform.runLater(() -> {
				for (Image icon : icons) {
					// Each AWT image is first drawn into an ARGB BufferedImage, because
					// SwingFXUtils.toFXImage takes a BufferedImage.
					BufferedImage bif = new BufferedImage(icon.getWidth(null), icon.getHeight(null), BufferedImage.TYPE_INT_ARGB);
					Graphics2D g2 = bif.createGraphics();
					g2.drawImage(icon, 0, 0, null);
					g2.dispose();
					javafx.scene.image.Image one = SwingFXUtils.toFXImage(bif, null);
					primagyStage.getIcons().add(one);
				}
			});
		}

		// for OSX
		if (RxTools.isMacOS()) {
			Application application = Application.getApplication();
			application.setDockIconImage(ResApp.loadIcon("romexis_icon3_xl.png").getImage());
		}

	}

	/**
	 * Will take care to not allow too ige array indexes...
	 *
	 * @param cbox The Swing comboxbox
	 * @param codes The array of codes to pick from
	 * @see #getSelectedComboBoxCode(javax.swing.JComboBox, java.lang.String[])
	 * @return The selected code inside the array
	 */
	public static int getSelectedComboBoxCode(JComboBox cbox, int[] codes) {
		int index = cbox.getSelectedIndex();
		// An index of -1 (no selection) or an index past the end of codes gives -1.
		if (index < 0 || index >= codes.length) {
			return -1;
		}
		return codes[index];
	}

	/**
	 * Will take care to not allow too ige array indexes...
	 *
	 * @param cbox The Swing comboxbox
	 * @param codes The array of codes to pick from
	 * @see #getSelectedComboBoxCode(javax.swing.JComboBox, java.lang.String[])
	 * @return The selected code inside the array
	 */
	public static double getSelectedComboBoxCode(JComboBox cbox, double[] codes) {
		int index = cbox.getSelectedIndex();
		if (index < 0 || index >= codes.length) {
			return -1.0d;
		}
		return codes[index];
	}

	/**
	 * Will take care to not allow too ige array indexes...
	 *
	 * @param cbox The Swing comboxbox
	 * @param codes The array of codes to pick from
	 * @see #getSelectedComboBoxCode(javax.swing.JComboBox, int[])
	 * @return The selected code inside the array
	 */
	public static String getSelectedComboBoxCode(JComboBox cbox, String[] codes) {
		int index = cbox.getSelectedIndex();
		if (index < 0 || index >= codes.length) {
			return null;
		}
		return codes[index];
	}

	/**
	 * Will select the correct index from the combobox
	 *
	 * @param cbox The Swing combobox
	 * @param codes The array of codes order should fit the actual comboboxes
	 * @param selectedCode The code looked for
	 * @see #setComboBoxSelection(javax.swing.JComboBox, java.lang.String[], java.lang.String)
	 */
	public static void setComboBoxSelection(JComboBox cbox, int[] codes, int selectedCode) {
		int nIndex = -1;
		// The first matching code wins. With no match, -1 is passed to the combo box.
		for (int n = 0; (nIndex < 0) && (n < codes.length); n++) {
			if (selectedCode == codes[n]) {
				nIndex = n;
			}
		}
		cbox.setSelectedIndex(nIndex);
	}

	/**
	 * Will select the correct index from the combobox
	 *
	 * @param cbox The Swing combobox
	 * @param codes The array of codes order should fit the actual comboboxes
	 * @param selectedCode The code looked for
	 * @see #setComboBoxSelection(javax.swing.JComboBox, java.lang.String[], java.lang.String)
	 */
	public static void setComboBoxSelection(JComboBox cbox, double[] codes, double selectedCode) {
		int nIndex = -1;
		for (int n = 0; (nIndex < 0) && (n < codes.length); n++) {
			// Codes within 1e-5 count as equal, so 0.1+0.2 matches 0.3.
			if (Math.abs(selectedCode - codes[n]) < 1e-5) {
				nIndex = n;
			}
		}
		cbox.setSelectedIndex(nIndex);
	}

	/**
	 * Will select the correct index from the combobox
	 *
	 * @param cbox The Swing combobox
	 * @param codes The array of codes order should fit the actual comboboxes
	 * @param selectedCode The code looked for
	 * @see #setComboBoxSelection(javax.swing.JComboBox, int[], int)
	 */
	public static void setComboBoxSelection(JComboBox cbox, String[] codes, String selectedCode) {
		int nIndex = -1;
		// A null code skips the search and passes -1.
		if (selectedCode != null) {
			for (int n = 0; (nIndex < 0) && (n < codes.length); n++) {
				if (selectedCode.equals(codes[n])) {
					nIndex = n;
				}
			}
		}
		cbox.setSelectedIndex(nIndex);
	}

	/**
	 * Will select the correct index from the combobox
	 *
	 * @param cbox The JavaFX combobox
	 * @param codes The array of codes order should fit the actual comboboxes
	 * @param selectedCode The code looked for
	 * @see #setComboBoxSelection(javax.swing.JComboBox, int[], int)
	 */
	public static void setComboBoxSelection(ComboBox cbox, String[] codes, String selectedCode) {
		int nIndex = -1;
		if (selectedCode != null) {
			for (int n = 0; (nIndex < 0) && (n < codes.length); n++) {
				if (selectedCode.equals(codes[n])) {
					nIndex = n;
				}
			}
		}
		cbox.getSelectionModel().select(nIndex);
	}

	/**
	 * Function will create a set of JCheckBoxes from an array of Strings
	 *
	 * @param labels Text labels to be set
	 * @param bMinMargin Make the button margin minimum
	 * @return newly created button array
	 */
	public static JCheckBox[] createCheckBoxes(String[] labels, boolean bMinMargin) {
		JCheckBox[] boxes = new JCheckBox[labels.length];
		for (int n = 0; n < labels.length; n++) {
			boxes[n] = new JCheckBox(labels[n]);
			if (bMinMargin) {
				// Only top and bottom are zeroed. Left and right keep the look and feel's margin.
				Insets insets = boxes[n].getMargin();
				insets.bottom = 0;
				insets.top = 0;
				boxes[n].setMargin(insets);
			}
		}
		return boxes;
	}

	/**
	 * Return the text for the specified code
	 *
	 * @param code The code inserted into code field
	 * @param codes Array of codes from
	 * @param values Text values that correspond to the codes array
	 * @return The text corresponding, otherwise null if wasn't found
	 */
	public static String getTextForCode(String code, String[] codes, String[] values) {
		String text = null;
		for (int n = 0; n < codes.length; n++) {
			// Later matches overwrite earlier ones, so the last equal code decides. codes and
			// values must be the same length, and codes must hold no nulls.
			if (codes[n].equals(code)) {
				text = values[n];
			}
		}
		return text;
	}

	/**
	 * Will position the AWT window centered on the component c
	 *
	 * @param c Component to be centered on
	 * @param window Frame to be positioned
	 */
	public static void centerOnComponent(Component c, Window window) {
		Dimension wnddim = window.getSize();
		// c must be showing, since getLocationOnScreen needs that. An 800 px wide component at x
		// 100 with a 400 px window gives x = 100+200 = 300.
		int x = (c.getWidth() - wnddim.width) / 2 + c.getLocationOnScreen().x;
		int y = (c.getHeight() - wnddim.height) / 2 + c.getLocationOnScreen().y;
		window.setLocation(x, y);
	}

	/**
	 * Will position the AWT window to screen center
	 *
	 * @param window AWT window to be positioned
	 */
	public static void centerOnScreen(Window window) {
		// Centred on the default screen with no screen offset: a 1920x1080 screen and an 800x600
		// window give 560,240.
		Dimension scrd = UITools.getScreenSize(null);
		Dimension wnddim = window.getSize();
		int x = (int) (scrd.getWidth() - wnddim.width) / 2;
		int y = (int) (scrd.getHeight() - wnddim.height) / 2;
		window.setLocation(x, y);
	}

	/**
	 * Function will create a new JButton and negotialize button size to
	 * Taltalor Romexis taskbar conventions closing to your desired size within
	 * two pixels of the icon used.
	 *
	 * @param action The action the button will perform
	 * @param icon The icon the button will have
	 * @param toolTip The descriptive tooltip on the button
	 * @param textForTracking Name stored as the trackName client property
	 * @param sizeByIcon If icon will be used for the button size
	 * @param parent The container to which the button will be added
	 */
	public static JButton addButton(Action action, Icon icon, String toolTip, String textForTracking, boolean sizeByIcon, JComponent parent) {
		JButton button = createButton(action, icon, toolTip, textForTracking, sizeByIcon);
		parent.add(button);
		return button;
	}

	/**
	 * Function will create a new JButton and negotialize button size to
	 * Taltalor Romexis taskbar conventions closing to your desired size within
	 * two pixels of the icon used.
	 *
	 * @param action The action the button will perform
	 * @param icon The icon the button will have
	 * @param toolTip The descriptive tooltip on the button
	 * @param textForTracking Name stored as the trackName client property
	 * @param sizeByIcon If icon will be used for the button size
	 */
	public static JButton createButton(Action action, Icon icon, String toolTip, String textForTracking, boolean sizeByIcon) {
		Dimension d = null;
		if (sizeByIcon) {
			int w = icon.getIconWidth();
			int h = icon.getIconHeight();
			// Two pixels are added to each side of the icon, so a 24x24 icon gives a 26x26 button.
			d = new Dimension(w + 2, h + 2);
		}
		return createButton(action, icon, toolTip, textForTracking, d);
	}

	/**
	 * Function will create a new JButton and negotialize button size to
	 * Taltalor Romexis taskbar conventions closing to your desired size within
	 * two pixels of the icon used.
	 *
	 * @param action The action the button will perform
	 * @param icon The icon the button will have
	 * @param rolloverIcon
	 * @param selectedIcon
	 * @param toolTip The descriptive tooltip on the button
	 * @param texForTracking
	 * @param sizeByIcon If the selected icon will be used for the button size
	 */
	public static JButton createButton(Action action, Icon icon, Icon rolloverIcon, Icon selectedIcon, String toolTip, String texForTracking, boolean sizeByIcon) {
		Dimension d = null;
		if (sizeByIcon) {
			// The size comes from selectedIcon, so it must be non-null when sizeByIcon is true.
			int w = selectedIcon.getIconWidth();
			int h = selectedIcon.getIconHeight();
			d = new Dimension(w + 2, h + 2);
		}

		return createButton(action, icon, rolloverIcon, selectedIcon, toolTip, texForTracking, d);
	}

	/**
	 * Function will create a new JButton and negotialize button size to
	 * Taltalor Romexis taskbar conventions closing to your desired size within
	 * two pixels of the icon used.
	 *
	 * @param action The action the button will perform
	 * @param icon The icon the button will have
	 * @param toolTip The descriptive tooltip on the button
	 * @param textForTracking Name stored as the trackName client property
	 * @param size The button size, or null
	 */
	public static JButton createButton(Action action, Icon icon, String toolTip, String textForTracking, Dimension size) {
		return createButton(action, icon, null, null, toolTip, textForTracking, size);
	}

	/**
	 * Function will create a new JButton and negotialize button size to
	 * Taltalor Romexis taskbar conventions closing to your desired size within
	 * two pixels of the icon used.
	 *
	 * @param action The action the button will perform
	 * @param icon The icon the button will have
	 * @param rolloverIcon
	 * @param selectedIcon
	 * @param toolTip The descriptive tooltip on the button
	 * @param textForTracking Name stored as the trackName client property
	 * @param size The button size, or null
	 * @return button
	 */
	public static JButton createButton(Action action, Icon icon, Icon rolloverIcon, Icon selectedIcon, String toolTip, String textForTracking, Dimension size) {
		JButton button = null;

		if (action != null) {
			// With an action, the icon and tooltip are written into the Action itself, so every
			// button sharing that action shows them.
			action.putValue(Action.SMALL_ICON, icon);
			action.putValue(Action.SHORT_DESCRIPTION, toolTip);
			button = new JButton(action);
		} else {
			button = new JButton(icon);
			button.setToolTipText(toolTip);
		}

		if (selectedIcon != null) {
			button.setSelectedIcon(selectedIcon);
			button.setPressedIcon(selectedIcon);
			button.setRolloverSelectedIcon(selectedIcon);
		}

		if (rolloverIcon != null) {
			button.setRolloverIcon(rolloverIcon);
		}

		button.setAlignmentX(Component.LEFT_ALIGNMENT);
		button.setAlignmentY(Component.TOP_ALIGNMENT);

		if (size != null) {
			// Minimum, maximum and preferred sizes are all pinned so layouts cannot stretch the
			// button. Each setter gets its own copy of size.
			button.setMinimumSize(new Dimension(size));
			button.setMaximumSize(new Dimension(size));
			button.setPreferredSize(new Dimension(size));
			button.setSize(new Dimension(size));
			// Only buttons with a fixed size get this client property.
			button.putClientProperty("CYREREX_PLAIN_BUTTON", true);
		}

		if (textForTracking != null) {
			button.putClientProperty("trackName", textForTracking);
		}

		return button;

	}

	public static AbstractButton createButton(Action action, ImageIcon icon, ImageIcon selectedIcon, String toolTip, boolean toggleButton, String textTitle, String textForTracking) {
		AbstractButton button;
		if (toggleButton) {
			// The button's icon is set after construction, so it replaces any icon the action
			// carries.
			button = new JToggleButton(action);
		} else {
			button = new JButton(action);
		}
		if (textTitle != null) {
			button.setName(textTitle);
		}
		if (icon != null) {
			button.setIcon(icon);
		}
		if (selectedIcon != null) {
			button.setSelectedIcon(selectedIcon);
			button.setPressedIcon(selectedIcon);
		}
		button.putClientProperty("CYREREX_PLAIN_BUTTON", true);
		button.setAlignmentX(Component.LEFT_ALIGNMENT);
		// The button starts disabled. icon must be non-null, because its image size sets the
		// button size exactly, with no padding.
		button.setEnabled(false);
		Image image = icon.getImage();
		int w = image.getWidth(null);
		int h = image.getHeight(null);
		button.setMinimumSize(new Dimension(w, h));
		button.setPreferredSize(new Dimension(w, h));
		button.setMaximumSize(new Dimension(w, h));
		if (textTitle != null) {
			button.putClientProperty("Romexis.ButtonTitle", textTitle);
		}
		if (textForTracking != null) {
			button.putClientProperty("trackName", textForTracking);
		}
		if (toolTip != null) {
			button.setToolTipText(toolTip);
		}

		return button;

	}

	/**
	 * Function will create a new JToggle Button and negotialize button size to
	 * Taltalor Romexis taskbar conventions closing to your desired size within
	 * two pixels of the icon used.
	 *
	 * @param action The action the button will perform
	 * @param icon The icon the button will have
	 * @param selectedIcon The icon presented when selected
	 * @param toolTip The descriptive tooltip on the button
	 * @param textForTracking Name stored as the trackName client property
	 * @param sizeByIcon If icon will be used for the button size
	 * @param parent The container to which the button will be added
	 */
	public static JToggleButton addToggleButton(Action action, Icon icon, Icon selectedIcon, String toolTip, String textForTracking, boolean sizeByIcon, JComponent parent) {
		JToggleButton button = createToggleButton(action, icon, selectedIcon, toolTip, textForTracking, sizeByIcon);
		parent.add(button);
		return button;
	}

	/**
	 * Function will create a new JToggle Button and negotialize button size to
	 * Taltalor Romexis taskbar conventions closing to your desired size within
	 * two pixels of the icon used.
	 *
	 * @param action The action the button will perform
	 * @param icon The icon the button will have
	 * @param selectedIcon
	 * @param toolTip The descriptive tooltip on the button
	 * @param textForTracking Name stored as the trackName client property
	 * @param sizeByIcon If icon will be used for the button size
	 */
	public static JToggleButton createToggleButton(Action action, Icon icon, Icon selectedIcon, String toolTip, String textForTracking, boolean sizeByIcon) {
		Dimension d = null;
		if (sizeByIcon) {
			int w = icon.getIconWidth();
			int h = icon.getIconHeight();
			// Unlike createButton, no two-pixel padding is added here.
			d = new Dimension(w, h);
		}
		return createToggleButton(action, icon, selectedIcon, toolTip, textForTracking, d);
	}

	/**
	 * Function will create a new JToggleButton and negotialize button size to
	 * Taltalor Romexis taskbar conventions closing to your desired size within
	 * two pixels of the icon used.
	 *
	 * @param action The action the button will perform
	 * @param icon The icon the button will have
	 * @param selectedIcon
	 * @param toolTip The descriptive tooltip on the button
	 * @param textForTracking Name stored as the trackName client property
	 * @param size The button size, or null
	 */
	public static JToggleButton createToggleButton(Action action, Icon icon, Icon selectedIcon, String toolTip, String textForTracking, Dimension size) {
		// action must be non-null. The tooltip is written into it.
		action.putValue(Action.SHORT_DESCRIPTION, toolTip);
		JToggleButton button = new JToggleButton(action);
		button.setAlignmentX(Component.LEFT_ALIGNMENT);
		button.setAlignmentY(Component.TOP_ALIGNMENT);
		button.setIcon(icon);
		button.setSelectedIcon(selectedIcon);
		button.setPressedIcon(selectedIcon);
		// The selected icon is also used for pressed, rollover and rollover-selected, so hovering
		// shows the selected look.
		button.setRolloverIcon(selectedIcon);
		button.setRolloverSelectedIcon(selectedIcon);

		if (size != null) {
			button.setMinimumSize(new Dimension(size));
			button.setMaximumSize(new Dimension(size));
			button.setPreferredSize(new Dimension(size));
		}

		if (textForTracking != null) {
			button.putClientProperty("trackName", textForTracking);
		}

		return button;

	}

	/**
	 * Romexis specific function that will pick the first enabled tab from
	 * tabbedpane, or hide the tabbedpane if no tab is enabled.
	 *
	 * @param tabbedPane The tabbedpane to manipulate
	 */
	public static void selectFirstEnabled(JTabbedPane tabbedPane) {
		tabbedPane.setVisible(true);
		int count = tabbedPane.getTabCount();
		boolean selected = false;
		// Walking from the last tab to the first leaves the lowest enabled index selected. Each
		// enabled tab on the way is selected in turn.
		for (int n = count - 1; n >= 0; n--) {
			if (tabbedPane.isEnabledAt(n)) {
				tabbedPane.setSelectedIndex(n);
				selected = true;
			}
		}
		if (!selected) {
			tabbedPane.setVisible(false);
		}
	}

	/**
	 * Function adds buttons in various sizes to the desired panel in rows
	 *
	 * @param panel
	 * @param buttons
	 * @param buttonsPerRow
	 * @return the last row panel
	 */
	static public JPanel addButtonsToPanel(JPanel panel, LinkedList<AbstractButton> buttons, int buttonsPerRow) {
		int idx = 1;
		JPanel bpanel = null;
		for (AbstractButton button : buttons) {
			// Starts a new row panel whenever idx wraps to 1. Ten buttons at 8 per row give rows
			// of 8 and 2, and the row of 2 is returned. An empty list returns null, and
			// buttonsPerRow of 1 or less gives one button per row.
			if (idx == 1) {
				bpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
				bpanel.setOpaque(false);
				panel.add(bpanel);
			}
			bpanel.add(button);

			if (idx < buttonsPerRow) {
				idx++;
			} else {
				idx = 1;
			}
		}
		return bpanel;
	}

	/**
	 * Function will initialize ScrollPanel to the parent
	 *
	 * @param parent Parent where to link location events.
	 * @param panel Panel attached to parent.
	 * @param location Location of the scroller.
	 */
	static public void initScrollerPanel(final JComponent parent, final Window frame, final JPanel panel, final int location) {

		// Every bound or hierarchy change reschedules the resize with invokeLater, so it runs
		// after the current layout pass has placed the parent. These listeners are never removed.
		parent.addHierarchyBoundsListener(new HierarchyBoundsListener() {
			@Override
			public void ancestorMoved(HierarchyEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						resizeScrollerPanel(parent, frame, panel, location);
					}
				});
			}

			@Override
			public void ancestorResized(HierarchyEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						resizeScrollerPanel(parent, frame, panel, location);
					}
				});
			}
		});
		parent.addHierarchyListener(new HierarchyListener() {
			@Override
			public void hierarchyChanged(HierarchyEvent he) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						resizeScrollerPanel(parent, frame, panel, location);
					}
				});
			}
		});
	}
	/**
	 * Keyed by panel, so a null panel cannot be stored. Entries stay until removeScrollerPanel is
	 * called.
	 */
	static Hashtable<JComponent, Boolean> m_Added = new Hashtable<JComponent, Boolean>();
	private static volatile int looper = 0;

	/**
	 * Function will remove the ScrollPanel from the frame's layered pane
	 *
	 * @param frame
	 * @param panel Panel attached to parent.
	 */
	static public void removeScrollerPanel(final Window frame, final JPanel panel) {
		// Only panels with an entry are removed. An entry of false is removed the same way, and
		// the pane removal then has no effect.
		Boolean added = m_Added.get(panel);
		if (added != null) {
			m_Added.remove(panel);
			JLayeredPane lp = null;
			if (frame instanceof JFrame) {
				lp = ((JFrame) frame).getLayeredPane();
			}
			if (frame instanceof JDialog) {
				lp = ((JDialog) frame).getLayeredPane();
			}
			if (lp != null) {
				lp.remove(panel);
			}
		}
	}

	/**
	 * Function will re-resize the ScrollPanel to the location
	 *
	 * @param parent Parent where to link location events.
	 * @param frame
	 * @param panel Panel attached to parent.
	 * @param location Location of the scroller.
	 */
	static public void resizeScrollerPanel(final JComponent parent, final Window frame, final JPanel panel, final int location) {
		// m_Added holds true while the panel is in the layered pane and false after it was taken
		// out. A missing entry counts as never added.
		Boolean added = m_Added.get(panel);

		if (added == null) {
			added = false;
		}
		Dimension ps = parent.getSize();

		// A parent that is hidden, or no more than 20 px wide or 30 px high, hides the scroller
		// and removes it from the layered pane.
		if (!parent.isShowing() || ps.width <= 20 || ps.height <= 30) {
			panel.setVisible(false);

			if (added) {
				JLayeredPane lp = null;

				if (frame instanceof JFrame) {
					lp = ((JFrame) frame).getLayeredPane();
				}
				if (frame instanceof JDialog) {
					lp = ((JDialog) frame).getLayeredPane();
				}

				if (lp != null) {
					lp.remove(panel);
				}
				m_Added.put(panel, false);
			}

			return;
		}
		JLayeredPane lp = null;
		// Only a JFrame or JDialog gives a layered pane. With any other window the panel is marked
		// as added but never put anywhere.
		if (frame instanceof JFrame) {
			lp = ((JFrame) frame).getLayeredPane();
		}
		if (frame instanceof JDialog) {
			lp = ((JDialog) frame).getLayeredPane();
		}

		if (!added) {
			if (lp != null) {
				lp.add(panel, JLayeredPane.PALETTE_LAYER);

			}

			m_Added.put(panel, true);
		}

		panel.setVisible(true);

		// While the parent or frame is not showing, the same resize is retried once on the next
		// event-loop turn.
		if (!parent.isShowing() || !frame.isShowing()) {
			// looper is shared by every panel and stays 1 until some call finds both showing.
			// While it is 1, no further retry is scheduled for any panel.
			if (looper < 1) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						resizeScrollerPanel(parent, frame, panel, location);
					}
				});
			}
			looper = 1;

			return;
		}

		looper = 0;

		if (lp != null) {
			lp.revalidate();
		}
		Point pos = null;
		Point mfpos = null;
		// Both can throw if a window stops showing after the check above. The panel is then hidden
		// and removed the same way as for a hidden parent.
		try {
			pos = parent.getLocationOnScreen();
			mfpos = frame.getLocationOnScreen();
		} catch (Exception e) {
			RxLogWriter.LOG.error(e);
			panel.setVisible(false);

			if (added) {
				lp = null;
				if (frame instanceof JFrame) {
					lp = ((JFrame) frame).getLayeredPane();
				}
				if (frame instanceof JDialog) {
					lp = ((JDialog) frame).getLayeredPane();
				}
				if (lp != null) {
					lp.remove(panel);
				}
				m_Added.put(panel, false);
			}

			return;
		}
		// The panel lives in the frame's layered pane, so screen coordinates become pane
		// coordinates by subtracting the frame's screen position and its insets.
		Insets mfinsets = frame.getInsets();

		switch (location) {
			// Location 1 is a 22 px high strip across the top of the parent, as wide as the
			// parent.
			case 1:
				panel.setLocation(pos.x - mfpos.x - mfinsets.left, pos.y - mfpos.y - mfinsets.top);
				panel.setSize(new Dimension(parent.getWidth(), 22));
				break;
			// Locations 2 and 3 are a 22 px column whose left edge is 19 px inside the parent's
			// right edge, so 3 px stick out past it. With the parent at screen x 500 and 300 wide,
			// the frame at x 100 and a left inset of 8, x = 500-100-8+300-19 = 673.
			case 2:
			case 3:
				panel.setLocation(pos.x - mfpos.x - mfinsets.left + parent.getWidth() - 19, pos.y - mfpos.y - mfinsets.top);
				panel.setSize(new Dimension(22, parent.getHeight()));
				break;
			// Any other location puts the same 22 px column 25 px inside the right edge, so it
			// ends 3 px inside the parent.
			default:
				panel.setLocation(pos.x - mfpos.x - mfinsets.left + parent.getWidth() - 25, pos.y - mfpos.y - mfinsets.top);
				panel.setSize(new Dimension(22, parent.getHeight()));
				break;
		}
	}

	static public File[] openFileChooser(Component parent, RxFileFilter filter, File initialFolder, String dialogTitle, String approveString, boolean multiSelectionEnabled, boolean isLoadDialog, boolean showImagePreview, boolean onlyDirectories, boolean acceptAllFileFilter) {

		return openFileChooser(parent, filter, initialFolder, dialogTitle, approveString, multiSelectionEnabled, isLoadDialog, showImagePreview, onlyDirectories, acceptAllFileFilter, false, -1, null, false, PREFER_FX.YES);
	}

	static public File[] openFileChooser(Component parent, RxFileFilter filter, File initialFolder, String dialogTitle, String approveString, boolean multiSelectionEnabled, boolean isLoadDialog, boolean showImagePreview, boolean onlyDirectories, boolean acceptAllFileFilter, boolean forceUseSystem) {

		return openFileChooser(parent, filter, initialFolder, dialogTitle, approveString, multiSelectionEnabled, isLoadDialog, showImagePreview, onlyDirectories, acceptAllFileFilter, forceUseSystem, -1, null, false, PREFER_FX.YES);
	}

	static public File[] openFileChooser(Component parent, RxFileFilter filter, File initialFolder, String dialogTitle, String approveString, boolean multiSelectionEnabled, boolean isLoadDialog, boolean showImagePreview, boolean onlyDirectories, boolean acceptAllFileFilter, boolean forceUseSystem, int selectionMode) {
		return openFileChooser(parent, filter, initialFolder, dialogTitle, approveString, multiSelectionEnabled, isLoadDialog, showImagePreview, onlyDirectories, acceptAllFileFilter, forceUseSystem, selectionMode, null, false, PREFER_FX.YES);
	}

	static public File[] openFileChooser(Component parent, RxFileFilter filter, File initialFolder, String dialogTitle, String approveString, boolean multiSelectionEnabled, boolean isLoadDialog, boolean showImagePreview, boolean onlyDirectories, boolean acceptAllFileFilter, boolean forceUseSystem, int selectionMode, String initialFileName) {
		return openFileChooser(parent, filter, initialFolder, dialogTitle, approveString, multiSelectionEnabled, isLoadDialog, showImagePreview, onlyDirectories, acceptAllFileFilter, forceUseSystem, selectionMode, initialFileName, false, PREFER_FX.YES);
	}

	static public File[] openFileChooser(Component parent, RxFileFilter filter, File initialFolder, String dialogTitle, String approveString, boolean multiSelectionEnabled, boolean isLoadDialog, boolean showImagePreview, boolean onlyDirectories, boolean acceptAllFileFilter, boolean forceUseSystem, int selectionMode, String initialFileName, boolean forceUseSwing) {
		return openFileChooser(parent, filter, initialFolder, dialogTitle, approveString, multiSelectionEnabled, isLoadDialog, showImagePreview, onlyDirectories, acceptAllFileFilter, forceUseSystem, selectionMode, initialFileName, forceUseSwing, PREFER_FX.YES);
	}

	static public enum PREFER_FX {
		YES,
		NO
	}
	/**
	 * The JavaFX path writes its result here because the chooser lambda cannot assign a local.
	 * Each call resets it, and every call shares it.
	 */
	static File[] rets = null;
	/**
	 * Holds the result of replaceWindowGlueWithStaticImageView for the delayed restore thread,
	 * which reads it after this method has returned.
	 */
	static boolean hidden;

	/**
	 * Chooses one of three dialogs. The JavaFX chooser is used unless the viewer property is set,
	 * the selection mode is FILES_AND_DIRECTORIES, or NO is passed on a non-macOS system.
	 * Otherwise a Swing JFileChooser or an AWT FileDialog is used. Returns null on cancel and
	 * never an empty array.
	 */
	static public File[] openFileChooser(Component parent, final RxFileFilter filter, File initialFolder, String dialogTitle,
			String approveString, boolean multiSelectionEnabled, boolean isLoadDialog, final boolean showImagePreview,
			final boolean onlyDirectories, final boolean acceptAllFileFilter, boolean forceUseSystem, int selectionMode, String initialFileName, boolean forceUseSwing, PREFER_FX preferFX) {

		boolean isViewer = false;
		if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)) {
			isViewer = true;
		}
		// On macOS the JavaFX chooser is preferred no matter what is passed. Every shorter
		// overload passes YES anyway.
		boolean localPreferFX = isMac() || preferFX == PREFER_FX.YES;

		if (!isViewer && localPreferFX && selectionMode != JFileChooser.FILES_AND_DIRECTORIES) {
			// Stays true from here until the parent window's always-on-top state has been restored
			// on the event thread. If there is no parent window, it is cleared at once in the
			// finally block.
			m_DisableFocusListener = true;

			rets = null;
			if (dialogTitle == null) {
				dialogTitle = RxDialog.m_DialogTitle;
			}
			final String fdialogTitle = dialogTitle;
			// Saved before it is cleared below, so the delayed restore can put back the caller's
			// original value.
			final boolean bParentAlwaysOnTop = (parent != null && parent instanceof Window) ? ((Window) parent).isAlwaysOnTop() : false;

			// Only the first showing WindowGlue frame is taken. Its always-on-top flag is dropped
			// so the native dialog can appear above it.
			JFrame topper = null;
			for (WindowGlue wg : WindowGlue.m_Glues) {
				if (wg.getJFrame().isShowing()) {
					topper = wg.getJFrame();
					break;
				}
			}

			final JFrame ftopper = topper;
			if (ftopper != null) {
				RxLogWriter.LOG.debug("UITools:openFileChooser:setting WindowGlue NOT to alwaysOnTop");
				ftopper.setAlwaysOnTop(false);
			}
			try {
				hidden = RomexisLAFUtil.replaceWindowGlueWithStaticImageView(true);
				if (parent != null && parent instanceof Window) {
					((Window) parent).setAlwaysOnTop(false);
				}

				// rets is read right after this call, so this relies on runAndWait returning only
				// after the dialog has closed.
				FxTools.runAndWait(() -> {
					if (onlyDirectories) {
						DirectoryChooser dc = new DirectoryChooser();
						if (initialFolder != null && (initialFolder.exists() && initialFolder.isDirectory())) {
							dc.setInitialDirectory(initialFolder);
						}
						if (fdialogTitle != null) {
							dc.setTitle(fdialogTitle);
						}
						// The main JavaFX window is made always-on-top only while the dialog is
						// open, so the dialog comes up in front. m_MainFxWindow must be set before
						// this path runs.
						m_MainFxWindow.setAlwaysOnTop(true);
						File ret = dc.showDialog(m_MainFxWindow);
						m_MainFxWindow.setAlwaysOnTop(false);
						if (ret != null) {
							rets = new File[1];
							rets[0] = ret;
						} else {
							rets = null;
						}
					} else {
						FileChooser fc = new FileChooser();
						if (initialFolder != null && (initialFolder.exists() && initialFolder.isDirectory())) {
							fc.setInitialDirectory(initialFolder);
						}

						if (fdialogTitle != null) {
							fc.setTitle(fdialogTitle);
						}
						// The initial name is used only if it resolves to an existing file,
						// relative to the working directory unless the name is absolute.
						if (initialFileName != null && new File(initialFileName).exists()) {
							fc.setInitialFileName(initialFileName);
						}
						// One filter is added per extension, labelled by the bare extension, for
						// example "jpg" with pattern "*.jpg".
						if (filter != null) {
							ObservableList<FileChooser.ExtensionFilter> filters = fc.getExtensionFilters();
							String[] extensions = filter.getFilterExtensions();
							for (String ext : extensions) {
								filters.add(new FileChooser.ExtensionFilter(ext, "*." + ext));

							}
							// With more than one extension, a combined filter goes in front, so it
							// is the default. For jpg and png the list becomes [description(*.jpg,
							// *.png), jpg, png].
							if (!acceptAllFileFilter && filter.getFilterExtensionListWithAsterisk().length > 1) {
								if (!isMac()) {
									// This must run before getDescription below, so the combined
									// filter's label leaves out the extension list.
									filter.setExtensionListInDescription(false);
								}
								FileChooser.ExtensionFilter allSupportedExt = new FileChooser.ExtensionFilter(filter.getDescription(), filter.getFilterExtensionListWithAsterisk());
								filters.add(0, allSupportedExt);
							}
						}
						// Added after the combined filter, also at index 0, so when it is
						// requested "*.*" becomes the first and default entry.
						if (acceptAllFileFilter) {
							ObservableList<FileChooser.ExtensionFilter> filters = fc.getExtensionFilters();
							FileChooser.ExtensionFilter allExt = new FileChooser.ExtensionFilter("*.*", "*.*");
							filters.add(0, allExt);
						}
						if (isLoadDialog) {
							if (multiSelectionEnabled) {
								m_MainFxWindow.setAlwaysOnTop(true);
								List<File> ret = fc.showOpenMultipleDialog(m_MainFxWindow);
								m_MainFxWindow.setAlwaysOnTop(false);
								if (ret != null) {
									rets = new File[ret.size()];
									ret.toArray(rets);
								} else {
									rets = null;
								}
							} else {
								m_MainFxWindow.setAlwaysOnTop(true);
								File ret = fc.showOpenDialog(m_MainFxWindow);
								m_MainFxWindow.setAlwaysOnTop(false);
								if (ret != null) {
									rets = new File[1];
									rets[0] = ret;
								} else {
									rets = null;
								}
							}
						} else {
							m_MainFxWindow.setAlwaysOnTop(true);
							File ret = fc.showSaveDialog(m_MainFxWindow);
							m_MainFxWindow.setAlwaysOnTop(false);
							if (ret != null) {
								rets = new File[1];
								rets[0] = ret;
							} else {
								rets = null;
							}

						}
					}
				});
				return rets;
			} finally {
				// The glue frame's flag is restored on the event thread. The parent is restored
				// separately after a 100 ms delay, on its own thread and then on the event thread.
				SwingUtilities.invokeLater(() -> {
					if (ftopper != null) {
						RxLogWriter.LOG.debug("UITools:openFileChooser:setting WindowGlue back to alwaysOnTop");
						ftopper.setAlwaysOnTop(true);

					}
				});
				RomexisLAFUtil.hideWindowGlueStaticImageView();

				final Component fparent = parent;
				if (fparent != null && fparent instanceof Window) {
					Thread later = new Thread(() -> {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							RxLogWriter.LOG.catching(e);
						}

						SwingUtilities.invokeLater(() -> {
							RxLogWriter.LOG.debug("UITools:openFileChooser:setting parent window back to alwaysOnTop=" + bParentAlwaysOnTop);
							if (hidden) {
								RxLogWriter.LOG.debug("UITools:openFileChooser:setting WindowGlue NOT to alwaysOnTop");
								ftopper.setAlwaysOnTop(false);

								((Window) fparent).setAlwaysOnTop(bParentAlwaysOnTop);
								((Window) fparent).toFront();
							} else {
								((Window) fparent).setAlwaysOnTop(bParentAlwaysOnTop);
							}
							m_DisableFocusListener = false;
						});
					});
					later.start();
				} else {
					// With no parent window there is nothing to restore later, so focus handling
					// is turned back on at once.
					m_DisableFocusListener = false;
				}

			}
		}
		File[] files = null;

		// Because this is always true, the Swing branch below runs only when forceUseSwing is set,
		// either by the caller or by the next check.
		boolean useSystem = true;

		// Outside macOS, a directories-only request always goes to the Swing chooser rather than
		// FileDialog.
		if ((useSystem || forceUseSystem) && !forceUseSwing && onlyDirectories && !isMac()) {
			forceUseSwing = true;
		}

		if (!useSystem && !forceUseSystem || forceUseSwing) {

			// The chooser takes the system look and feel while it is open. The application look
			// and feel is set again after the dialog returns.
			setSystemLookAndFeel();
			JFileChooser chooser = null;
			if (initialFolder != null) {
				chooser = new JFileChooser(initialFolder);
			} else {
				chooser = new JFileChooser();
			}

			// Only chooser UIs that have a public setFileName(String) accept the initial name. For
			// any other UI the call fails and is just logged.
			if (initialFileName != null) {
				try {
					FileChooserUI fcUi = chooser.getUI();
					Class<? extends FileChooserUI> fcClass = fcUi.getClass();
					Method setFileName = fcClass.getMethod("setFileName", String.class);
					setFileName.invoke(fcUi, initialFileName);
				} catch (Exception ex) {
					RxLogWriter.LOG.error(ex);
				}
			}
			chooser.setAcceptAllFileFilterUsed(acceptAllFileFilter);
			chooser.setFileFilter(filter);
			chooser.setMultiSelectionEnabled(multiSelectionEnabled);
			chooser.setDialogType(isLoadDialog ? JFileChooser.OPEN_DIALOG : JFileChooser.SAVE_DIALOG);
			// Any selectionMode of 0 or more means FILES_AND_DIRECTORIES here, whatever value was
			// passed. The -1 default keeps the chooser's own mode.
			if (onlyDirectories) {
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			} else if (selectionMode > -1) {
				chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			}

			if (approveString != null) {
				chooser.setApproveButtonText(approveString);
			}

			if (dialogTitle != null) {
				chooser.setDialogTitle(dialogTitle);
			}

			if (showImagePreview) {

				// Accessory panel that shows a scaled thumbnail in a 200x180 area, plus name, size
				// and bit-depth labels, for the file selected in the chooser.
				class ImagePreview extends JPanel implements PropertyChangeListener {

					File file;
					BufferedImage preview;
					boolean loading;
					int offx, offy;
					JPanel previewPanel;
					JPanel infoPanel;
					JLabel name, size, type;

					public ImagePreview(JFileChooser fc) {
						setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

						previewPanel = new JPanel() {
							@Override
							public void paintComponent(Graphics g) {
								super.paintComponent(g);
								Insets i = getInsets();
								if (preview != null) {
									g.drawImage(preview, i.left + offx, i.top + offy, null);
								}
							}
						};

						Dimension d = new Dimension(200, 180);
						previewPanel.setMaximumSize(d);
						previewPanel.setPreferredSize(d);
						previewPanel.setMinimumSize(d);
						previewPanel.setSize(d);

						previewPanel.setLayout(new BoxLayout(previewPanel, BoxLayout.Y_AXIS));
						previewPanel.setBorder(BorderFactory.createTitledBorder(ResImg.L_IMPORT_PREVIEW));

						infoPanel = new JPanel();
						infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));
						name = new JLabel(" ");
						size = new JLabel(" ");
						type = new JLabel(" ");
						infoPanel.add(name);
						infoPanel.add(size);
						infoPanel.add(type);
						infoPanel.setBorder(BorderFactory.createTitledBorder(ResImg.L_IMPORT_IMAGE_INFORMATION));
						Dimension d2 = infoPanel.getPreferredSize();
						d2.width = 200;
						infoPanel.setMaximumSize(d2);
						infoPanel.setPreferredSize(d2);
						infoPanel.setMinimumSize(d2);
						infoPanel.setSize(d2);
						add(previewPanel);
						add(infoPanel);

						fc.addPropertyChangeListener(this);
					}

					@Override
					public void propertyChange(PropertyChangeEvent pce) {
						String prop = pce.getPropertyName();
						if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(prop)) {
							// Clearing the remembered file lets the same file load again after the
							// user moves to another folder and back.
							file = null;
						} else if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(prop)) {
							File newf = (File) pce.getNewValue();
							if (newf == null) {
								return;
							}

							// Selecting the same file again, or selecting a folder, does not start
							// another load.
							if (newf.equals(file)) {
								return;
							}

							if (newf.isDirectory()) {
								return;
							}

							file = newf;

							// Decoding runs on its own thread so the chooser stays responsive. The
							// border shows the loading text until loadImage finishes.
							Thread imageLoader = new Thread(new Runnable() {
								@Override
								public void run() {
									loadImage();
								}

							});
							loading = true;
							previewPanel.setBorder(BorderFactory.createTitledBorder(ResImg.L_IMPORT_LOADING_PREVIEW));
							imageLoader.start();
							repaint();
						}
					}

					private void loadImage() {
						Image loaded = null;
						int bitd = -1;
						try {
							// Only names ending in "jpg", in any case, go through ImageIcon, so
							// its bit depth can be read. ".jpeg" and every other type go to
							// ImageIO.
							if (file.getName().toLowerCase().endsWith("jpg")) {
								ImageIcon icon = new ImageIcon(file.getAbsolutePath());
								loaded = icon.getImage();
								if (loaded instanceof ToolkitImage) {
									ToolkitImage ti = (ToolkitImage) loaded;
									BufferedImage bi = ti.getBufferedImage();
									if (bi != null) {
										bitd = ImageTools.getBitDepth(bi);
									} else {
										// The toolkit image has no buffered pixels yet, so the
										// file is decoded again with ImageIO.
										loaded = ImageIO.read(file);
									}

								}
							} else {
								loaded = ImageIO.read(file);
							}

						} catch (IOException ex) {
							loading = false;
							preview = null;
							name.setText("");
							size.setText("");
							type.setText("");
							previewPanel.setBorder(BorderFactory.createTitledBorder("Error:" + ex));
							return;
						}
						loading = false;

						if (loaded == null) {
							preview = null;
							name.setText("");
							size.setText("");
							type.setText("");
							previewPanel.setBorder(BorderFactory.createTitledBorder(ResImg.L_IMPORT_NO_PREVIEW_AVAILABLE));
							return;
						}
						
						Insets i = previewPanel.getInsets();
						int w = previewPanel.getWidth() - i.left - i.right;
						int h = previewPanel.getHeight() - i.top - i.bottom;

						int iw = loaded.getWidth(null);
						int ih = loaded.getHeight(null);

						offy = 0;
						offx = 0;
						
						// Fit to the inner area. A landscape or square image is scaled to the
						// panel width and centred vertically, so 1000x500 in 190x150 becomes
						// 190x95 with offy 27.
						if (iw >= ih) {
							double scale = w / (double) iw;
							ih = (int) (ih * scale);
							offy = (h - ih) / 2;
							if (offy < 0) {
								offy = 0;
							}

							iw = w;
						}
						// A portrait image is scaled to the panel height and centred horizontally,
						// so 500x1000 in 190x150 becomes 75x150 with offx 57.
						if (iw < ih) {
							double scale = h / (double) ih;
							iw = (int) (iw * scale);
							offx = (w - iw) / 2;
							if (offx < 0) {
								offx = 0;
							}

							ih = h;
						}

						if (loaded instanceof BufferedImage) {
							BufferedImage bi = (BufferedImage) loaded;
							bitd = ImageTools.getBitDepth(bi);
						}

						String format = "?";

						try {
							ImageInputStream iis
									= ImageIO.createImageInputStream(new BufferedInputStream(new FileInputStream(file)));
							Iterator<ImageReader> iter = ImageIO.getImageReaders(iis);
							// If several readers match, the last one's format name is kept. "?"
							// stays when none match or the stream cannot be opened.
							while (iter.hasNext()) {
								ImageReader ir = iter.next();
								format = ir.getFormatName();
							}

							iis.close();

						} catch (IOException e) {
						}

						name.setText(file.getName());

						// Size is rounded up to whole KB: 1 byte shows as 1 KB, 2048 bytes as 2
						// KB, and 2049 bytes as 3 KB.
						size.setText(loaded.getWidth(null) + " x " + loaded.getHeight(null) + ", " + ((file.length() + 1023) / 1024) + " KB");

						type.setText(bitd + " bit " + format);

						preview = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
						Graphics2D g2 = preview.createGraphics();
						g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

						// 16-bit images are reduced to 8 bits before drawing. If that fails, the
						// 16-bit image is drawn as it is.
						if (bitd == 16 && loaded instanceof BufferedImage) {
							try {
								loaded = ImageTools.scale16to8((BufferedImage) loaded);
							} catch (Exception e) {
							}
						}
						g2.drawImage(loaded, 0, 0, iw, ih, null);
						g2.dispose();

						previewPanel.setBorder(BorderFactory.createTitledBorder(ResImg.L_IMPORT_PREVIEW));
						repaint();
					}

				}
				chooser.setAccessory(new ImagePreview(chooser));
			}

			int returnVal = chooser.showDialog(parent, null);

			setRomexisLookAndFeel();
			JFileChooser usedChooser = chooser;

			// Cancel returns null. Any other return value falls through and reads the selection.
			if (returnVal == JFileChooser.CANCEL_OPTION) {
				files = null;
				return files;

			}
			if (multiSelectionEnabled) {
				files = chooser.getSelectedFiles();
				RxLogWriter.LOG.debug("UITools:openFileChooser:multiselection:" + files.length);

			} else {
				File f = chooser.getSelectedFile();
				// A directories-only chooser closed with no file selected returns the folder that
				// was being shown.
				if (f == null && onlyDirectories) {
					f = chooser.getCurrentDirectory();

				}

				files = new File[1];
				files[0] = f;
				RxLogWriter.LOG.debug("UITools:openFileChooser:singleselection:" + files.length);

			}
			return files;
		}

		if (dialogTitle == null) {
			dialogTitle = RxDialog.m_DialogTitle;
		}

		// Used by the macOS AWT FileDialog to pick folders instead of files. It is set back to
		// false once the dialog has closed.
		System.setProperty("apple.awt.fileDialogForDirectories", onlyDirectories ? "true" : "false");

		// A transparent, undecorated 10x10 always-on-top dialog owned by m_MainFxFrame acts as the
		// FileDialog's parent, so the file dialog is owned by a window that stays on top. Since
		// parent is replaced here, the Dialog branch below is always the one taken.
		final JDialog fparent = new JDialog(m_MainFxFrame);
		fparent.setUndecorated(true);
		fparent.setSize(10, 10);
		fparent.setAlwaysOnTop(true);
		fparent.setBackground(new Color(0, 0, 0, 0));
		fparent.setVisible(true);
		parent = fparent;

		FileDialog fd = null;
		if (parent != null && parent instanceof Dialog) {
			fd = new FileDialog((Dialog) parent, dialogTitle,
					isLoadDialog ? FileDialog.LOAD : FileDialog.SAVE);

		} else if (parent != null && parent instanceof Frame) {
			fd = new FileDialog((Frame) parent, dialogTitle,
					isLoadDialog ? FileDialog.LOAD : FileDialog.SAVE);

		} else {
			fd = new FileDialog((Frame) null, dialogTitle, isLoadDialog ? FileDialog.LOAD : FileDialog.SAVE);
		}

		fd.setMultipleMode(multiSelectionEnabled);

		if (filter != null) {
			FilenameFilter fnf = new FilenameFilter() {
				@Override
				public boolean accept(File file, String string) {
					// With acceptAllFileFilter every name passes, and the RxFileFilter is not
					// consulted.
					if (acceptAllFileFilter) {
						return true;
					}
					return filter.accept(new File(file, string));
				}
			};
			fd.setFilenameFilter(fnf);
			// Outside macOS the extensions are joined with ';' and put in the file-name field, so
			// jpg and png give "*.jpg;*.png".
			if (!isMac() && !acceptAllFileFilter) {
				String showFileString = "";
				for(String extension:filter.getFilterExtensions()){
					showFileString += showFileString.isEmpty()?"":";"; 
					showFileString += "*."+extension;
				}
				
				fd.setFile(showFileString);
			}
		}

		if (initialFolder != null) {
			fd.setDirectory(initialFolder.getAbsolutePath());
		}
		// Set after the extension pattern, so an initial file name replaces it.
		if (initialFileName != null) {
			fd.setFile(initialFileName);
		}

			
		fd.setAlwaysOnTop(true);
		final FileDialog ffd = fd;
		// Each focus change, the 1 s timer and the invokeLater below all raise the dialog again.
		// This keeps it in front of other always-on-top windows.
		ffd.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				RxLogWriter.LOG.debug("UITools:openFileChooser:focusGained");
				ffd.setAlwaysOnTop(true);
				ffd.toFront();
			}

			@Override
			public void focusLost(FocusEvent e) {
				RxLogWriter.LOG.debug("UITools:openFileChooser:focusLost");

				ffd.setAlwaysOnTop(true);
				ffd.toFront();

			}
		});

		RxLogWriter.LOG.debug("UITools:openFileChooser:before set visible");
		Thread timer = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					RxLogWriter.LOG.catching(e);
				}

				SwingUtilities.invokeLater(() -> {
					RxLogWriter.LOG.debug("UITools:openFileChooser:inside timed invokelater");
					ffd.setAlwaysOnTop(true);
					ffd.toFront();
				});

			}
		});
		timer.start();

		SwingUtilities.invokeLater(() -> {
			RxLogWriter.LOG.debug("UITools:openFileChooser:inside invokelater");
			ffd.setAlwaysOnTop(true);
			ffd.toFront();
		});

		// FileDialog is modal, so this blocks until the dialog closes. The invokeLater above still
		// runs while it waits.
		fd.setVisible(true);

		RxLogWriter.LOG.debug("UITools:openFileChooser:after set visible");

		fparent.dispose();

		// getFiles gives an empty array on cancel. That is turned into null below.
		files = fd.getFiles();
		System.setProperty("apple.awt.fileDialogForDirectories", "false");

		if (!isMac()) {
			if (parent != null && parent instanceof Dialog) {
				((Dialog) parent).setAlwaysOnTop(true);
			} else if (parent != null && parent instanceof Frame) {
				((Frame) parent).setAlwaysOnTop(true);
			}
		}

		if (files == null || files.length == 0) {
			return null;
		}

		return files;
	}

	public static void openUrl(String url) throws Exception {
		Desktop.getDesktop().browse(new URI(url));
	}

	/**
	 * Calculates the string length in pixels, shortens by two characters the
	 * text being set if given is too long. Function writes the ellipsis to the
	 * text when so needed and set it to the component.
	 *
	 * @param textLabel Component accepting text
	 * @param suffix Used suffix for cut off text
	 * @param pixels How wide is the available space for the text
	 */
	static public void shortenStringToPixels(javax.swing.JLabel textLabel, String suffix, int pixels) {
		if (textLabel != null) {
			String newText = shortenStringToPixels(textLabel.getText(), suffix, textLabel.getFont(), pixels);
			textLabel.setText(newText);
		}
	}

	/**
	 * Calculates the string length in pixels, shortens by two characters the
	 * text being set if given is too long. Function writes the ellipsis to the
	 * text when so needed and set it to the component.
	 *
	 * @param text The text to be measured
	 * @param suffix Used suffix for cut off text
	 * @param font Used font for cut off text measurement
	 * @param pixels How wide is the available space for the text
	 * @return Shortened text if needed
	 */
	static public String shortenStringToPixels(String text, String suffix, Font font, int pixels) {
		String shorterString = text;
		if (shorterString != null && shorterString.length() > 0) {
			int textLengthPixels = calculateStringLength(shorterString, font);
			String shorterStringTemp = shorterString;

			// Removes two characters at a time and trims, measuring each time with the suffix,
			// until the text fits. If nothing shorter fits, the substring call eventually throws
			// once fewer than two characters are left.
			while (textLengthPixels > pixels) {
				shorterString = shorterString.substring(0, shorterString.length() - 2).trim();
				shorterStringTemp = shorterString + suffix;
				textLengthPixels = calculateStringLength(shorterStringTemp, font);
			}

			// The suffix is added only when the text was actually shortened. Text that already
			// fits is returned unchanged.
			if (shorterString.length() != text.length()) {
				shorterString += suffix;
			}
		}

		return shorterString;
	}

	/**
	 * Calculates the string length in pixels
	 *
	 * @param text The text to be measured
	 * @param font Used font for cut off text measurement
	 * @return pixel length for the text
	 */
	static public int calculateStringLength(String text, Font font) {
		// Measuring on a 1x1 off-screen image means no showing component is needed.
		BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		FontMetrics fm = img.getGraphics().getFontMetrics(font);
		int width = fm.stringWidth(text);
		return width;
	}

	/**
	 * Checks whether a modal dialog is showing.
	 *
	 * @return True if a modal dialog is showing
	 */
	static public boolean isModalDialogShowing() {
		try {
			Window[] windows = Window.getWindows();
			if (windows != null) {
				for (Window w : windows) {
					// Only showing Dialogs marked modal count. Any exception is logged and
					// reported as false.
					if (w.isShowing() && w instanceof Dialog) {
						if (((Dialog) w).isModal()) {
							return true;
						}
					}
				}
			}

			return false;
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
			return false;
		}
	}

	static public ImageToolTip getImageToolTip(BufferedImage image) {
		// A single image is wrapped as a 1x1 grid for the multi-image tooltip UI.
		BufferedImage[][] images = {{image}};
		return new ImageToolTip(images);
	}

	static public ImageToolTip getMultiImageToolTip(BufferedImage[][] images) {
		return new ImageToolTip(images);
	}

	public static class ImageToolTip extends JToolTip {

		public ImageToolTip(BufferedImage[][] images) {
			BufferedImage modifiedImage = null;
			setUI(new RomexisToolTipUI(images));
		}

		@Override
		public RomexisToolTipUI getUI() {
			return (RomexisToolTipUI) ui;
		}
	}

	public static BufferedImage makeRoundedCorner(BufferedImage image, int cornerRadius) {

		int w = image.getWidth();
		int h = image.getHeight();
		BufferedImage output = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

		Graphics2D g2 = output.createGraphics();

		// clipping would be hard-edged, so fake soft-clipping by first drawing
		// the desired clip shape in fully opaque white with antialiasing enabled...
		g2.setComposite(AlphaComposite.Src);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(Color.WHITE);
		// The arc size is a width and height, not a radius, so cornerRadius 20 rounds each corner
		// with a 10 px radius.
		g2.fill(new RoundRectangle2D.Float(0, 0, w, h, cornerRadius, cornerRadius));

		// ... then compositing the image on top,
		// using the white shape from above as alpha source
		g2.setComposite(AlphaComposite.SrcAtop);
		g2.drawImage(image, 0, 0, null);

		g2.dispose();

		return output;
	}

	public static BufferedImage htmlToImage(String htmlString) {

		JLabel textLabel = new JLabel(htmlString);
		// The label must be sized before painting. A 0x0 label draws nothing, and a zero preferred
		// size makes the BufferedImage constructor throw.
		textLabel.setSize(textLabel.getPreferredSize());
		Dimension d = textLabel.getPreferredSize();
		BufferedImage bi = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB);

		Graphics g = bi.createGraphics();
		g.setColor(Color.black);
		textLabel.paint(g);

		return bi;
	}

	public static void main(String[] args) {

		final JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		try {
			File img = new File("C:/Users/exampleuser/Downloads/supa.png");
			final BufferedImage bufferedImage = ImageIO.read(img);
			JButton b = new JButton("Hello, World") {
				@Override
				public JToolTip createToolTip() {
					JToolTip tip = getImageToolTip(bufferedImage);
					return tip;
				}
			};
			frame.add(b, BorderLayout.CENTER);
			StringBuffer buffer = new StringBuffer();
			buffer.append("<html>");
			buffer.append("<head>");
			buffer.append("<title>HTML Tables</title>");
			buffer.append("</head>");
			buffer.append("<body>");
			buffer.append("<table border=1>"); // border size is 1
			buffer.append("<tr>");
			buffer.append("<td>Row 1, Column 1</td>");
			buffer.append("<td>Row 1, Column 2</td>");
			buffer.append("</tr>");
			buffer.append("<tr>");
			buffer.append("<td>Row 2, Column 1</td>");
			buffer.append("<td>Row 2, Column 2</td>");
			buffer.append("</tr>");
			buffer.append("</table>");
			buffer.append("</body>");
			buffer.append("</html>");
			b.setToolTipText(buffer.toString());
			frame.setSize(300, 200);
			frame.setVisible(true);
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}
	}

	public static JDialog createButtonlessDialog(Component parent, String title, Object message, int messageType, boolean isModal) {
		JOptionPane optionPane = new JOptionPane(message, messageType);
		JDialog dialog = optionPane.createDialog(parent, title);
		// With the buttons hidden and closing ignored, the dialog can only be closed by code.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		if (isModal) {
			dialog.setModalityType(JDialog.DEFAULT_MODALITY_TYPE);
		} else {
			dialog.setModalityType(Dialog.ModalityType.MODELESS);
		}
		removeDialogButtons(optionPane);

		dialog.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent ce) {
				//check that we are not on top of ancestor dialogs
				SwingUtilities.invokeLater(() -> {
					dialog.setAlwaysOnTop(false);
				});
			}
		});

		return dialog;

	}

	public static void removeDialogButtons(Container component) {
		for (Component comp : component.getComponents()) {
			if (comp instanceof JButton) {
				// Buttons are hidden, not removed, so the option pane's layout still holds them.
				comp.setVisible(false);
			} else if (((JComponent) comp).getComponentCount() > 0) {
				removeDialogButtons((JComponent) comp);
			}
		}
	}

	private static void removeDialogButtons(JComponent component) {
		for (Component comp : component.getComponents()) {
			if (comp instanceof JButton) {
				comp.setVisible(false);
			} else if (((JComponent) comp).getComponentCount() > 0) {
				// Recursion stays in this JComponent overload. Every child that is not a button
				// must be a JComponent.
				removeDialogButtons((JComponent) comp);
			}
		}
	}

	/**
	 * Limit length of annotation inputs
	 *
	 * @param inputValue to be cut off
	 * @return Parameter value cut off at 200 characters
	 */
	public static String limitLengthOfAnnotationText(String inputValue) {
		// inputValue must be non-null. Text is cut to its first 200 chars.
		if (inputValue.length() > 200) {
			inputValue = inputValue.substring(0, 200);
		}
		return inputValue;
	}

	/**
	 * Function created to wrap element inside a JPanel and place appropriate strut for horizontal alignment
	 * 
	 * @param panel 
	 * @return parent JPanel with vertical struts
	 */
	public static JPanel wrapInStrutPanel(Component panel) {
		JPanel jp = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		jp.setOpaque(false);
		jp.setAlignmentX(0.5f);
		// Adds 8 px above and below, and the wrapper is centred on the X axis.
		jp.add(Box.createVerticalStrut(8));
		jp.add(panel);
		jp.add(Box.createVerticalStrut(8));
		return jp;
	}

	/**
	 * is "Get my Graphics" for J3D
	 * 
	 * @param c
	 * @return matching graphicsconfiguration for j3dcanvas
	 */
	public static GraphicsConfiguration getGraphicsConfigurationsForComponent(Component c) {
		Window owner = SwingUtilities.getWindowAncestor(c);
		GraphicsConfigTemplate3D gct3d = new GraphicsConfigTemplate3D();
		// A component inside a window uses its window's device. Otherwise the device chosen by
		// KEY_N_MONITOR is used.
		GraphicsConfiguration graphicsConfig
				= owner != null
						? owner.getGraphicsConfiguration().getDevice().getBestConfiguration(gct3d)
						: gct3d.getBestConfiguration(getCurrentGraphicsDevice().getConfigurations());
		return graphicsConfig;
	}

	public static JLabel createURLLabel(String text, final String url) {
        String content = "<html><a href=\"" + url + "\">" + text + "</a></html>";
        final JLabel label = new JLabel(content);
        // The URL opens on mouse press, not on click. A failure is logged and shown as an error
        // dialog.
        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                try {
                    UITools.openUrl(url);
                } catch (Exception e) {
                    RxLogWriter.LOG.info("Caught exception when opening an URL: " + e.getMessage());
                    RxLogWriter.LOG.catching(e);
                    JOptionPane.showMessageDialog(null, RxText.E_OPENING_WEBPAGE, RxText.E_ERROR, JOptionPane.ERROR_MESSAGE);
                }
            }
            @Override
            public void mouseEntered(MouseEvent me) {
                label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }

            @Override
            public void mouseExited(MouseEvent me) {
                label.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        });
        // The maximum size is pinned to the preferred size so box layouts do not stretch the
        // clickable area.
        label.setMaximumSize(label.getPreferredSize());
        return label;
    }

}
