/*
 * A Metal-based Swing look and feel: the first constructed instance registers it with UIManager,
 * Metal's setup hooks map each UI class key to a Romexis delegate and override Metal's borders,
 * icons, colors and fonts, and static helpers give components fonts and colors. Those helpers
 * build fonts from a shared font name, base size and scaling factor, and cache each one in a
 * static field on first use. Theme state is static too: setCurrentTheme records the
 * RomexisDefaultTheme and a flag that createDefaultTheme checks, and initComponentDefaults reads
 * that theme, so RomexisTheme must be assigned before component defaults are built.
 * initClassDefaults stores the UIDefaults table so that a later setFontName can push the new font
 * into it.
 */
package cyrerex;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.font.TextAttribute;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.MetalTheme;

import cyrerex.borders.RomexisBorderUtilities;
import cyrerex.borders.RomexisMenuBarBorder;
import cyrerex.borders.RomexisMenuItemBorder;
import cyrerex.borders.RomexisPopupMenuBorder;
import cyrerex.borders.RomexisTableHeaderBorder;
import cyrerex.borders.RomexisToolTipBorder;

import ralradex.tools.RxLogWriter;

/**
 * Look and feel class inherited from ::MetalLookAndFeel.
 */

public class RomexisLookAndFeel
        extends MetalLookAndFeel {
    // Keep copy of current theme.
    protected static RomexisDefaultTheme RomexisTheme;
    /**
     * Guards the constructor so installLookAndFeel runs only once per class load, however many
     * instances are created; without it each new instance would register the "Romexis" entry with
     * UIManager again.
     */
    private static boolean isInstalled = false;
    /**
     * Set by setCurrentTheme for any theme; once true, createDefaultTheme no longer replaces the
     * current Metal theme with a fresh default.
     */
    private static boolean themeHasBeenSet = false;

    // Default font settings.
    private static String m_DefaultFontName = "Roboto Regular";
    /**
     * Family for the tab, input-label, medium and setNormalRoboto* fonts; setFontName overwrites
     * it together with the regular name.
     */
    private static String m_DefaultMediumFontName = "Roboto Medium";
    /**
     * Base size before scaling; getFontSize multiplies it by m_Scaling.
     */
    private static int m_DefaultFontSize = 14;
    /**
     * Cached by getFont, nulled by setFontSize and setFontName, and also overwritten by the first
     * setButtonFontAndColor call, so after a button has been styled getFont returns the kerned
     * button font.
     */
    public static Font m_DefaultFont = null;
    /**
     * Returned by getOptionPaneTitle; setOptionPaneTitle falls back to this same text when given
     * null.
     */
    private static String m_OptionPaneTitle = "Northwind Imaging";

    /**
     * Constructor.
     */
    public RomexisLookAndFeel(
                               ) {
        // Already installed?
        if (!isInstalled) {
            // No.
            isInstalled = true;

            // Install this look and feel.
            UIManager.installLookAndFeel(new UIManager.LookAndFeelInfo("Romexis",
                                                                       RomexisLookAndFeel.class.getName()));

        }
    }

    /**
     * ::LookAndFeel accessor method.
     * @return A String containing the identifier of this look.
     */
    public String getID() {
        return "Romexis";
    }

    /**
     * ::LookAndFeel accessor method.
     * @return A human-readable name of this look.
     */
    public String getName() {
        return "Romexis";
    }

    /**
     * ::LookAndFeel accessor method.
     * @return The name of this look and feel.
     */
    public String getDescription() {
        return "Romexis Look and Feel";
    }

    /**
     * ::LookAndFeel accessor method.
     * @return <code>false</code>.
     */
    public boolean isNativeLookAndFeel() {
        return false;
    }

    /**
     * ::LookAndFeel method.
     * @return <code>true</code>.
     */
    public boolean isSupportedLookAndFeel() {
        return true;
    }

    /**
     * Utility method to set font and foreground for a swing component
     * @param c the component
     */
    public static void setFontAndColor(
                                        Component c
                                        ) {
        // The font comes from getFont's shared default, and the foreground depends on the
        // dark-button client property checked in setForeground.
        setFont(c);
        setForeground(c);
    }
    /**
     * Multiplies every font size computed here, and the product is truncated to int: with 1.25 a
     * 14 point size becomes 17 (17.5 truncated), and with 1 sizes stay as written.
     */
    static double m_Scaling = 1;
    /**
     * These cached fonts are built on first use with the name and scaling in effect at that
     * moment; nothing in this class clears them, so later setFontName or setFontSize calls do not
     * change them.
     */
    static Font m_DefaultButtonFont;
    static Font m_DefaultTabFont;
    static Font m_DefaultInputLabelFont;
    public static void setButtonFontAndColor(
           Component c
           ) {
        // Built once on the first call; every later call reuses the same Font instance.
        if (m_DefaultButtonFont == null) {
            RxLogWriter.LOG.debug("RomexisLookAndFeel:creating Default Button Font");
            Font t = new Font(m_DefaultFontName, Font.PLAIN, (int)((double)14*m_Scaling));
            Hashtable< TextAttribute, Object > map = new Hashtable<>();
            // Turns kerning on and fixes width and weight; deriveFont lays these attributes over
            // the plain 14 point base font.
            map.put(TextAttribute.KERNING, TextAttribute.KERNING_ON);
            map.put(TextAttribute.WIDTH, TextAttribute.WIDTH_REGULAR);
            map.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_REGULAR);
            m_DefaultButtonFont = t.deriveFont(map);
            // Also replaces the shared default font, so subsequent getFont and setFont calls hand
            // out this button font rather than one built from getFontName and getFontSize.
            m_DefaultFont = m_DefaultButtonFont;
        }
        c.setFont(m_DefaultButtonFont);
        setForeground(c);
    }
    /**
     * White when the component is a JComponent with any non-null CYREREX_DARK_BUTTON client
     * property, whatever its value; every other component, including plain AWT ones, gets
     * LAFConstants.DARK87.
     */
    public static void setForeground(Component c) {
        boolean dark = false;

        if (c instanceof JComponent) {
            dark = (((JComponent)c).getClientProperty("CYREREX_DARK_BUTTON") != null);
        }

        if (dark) {
            c.setForeground(Color.WHITE);
        } else {
            c.setForeground(LAFConstants.DARK87);
        }
    }
    public static void setTabFontAndColor(Component c) {
        if (m_DefaultTabFont == null) {
            RxLogWriter.LOG.debug("RomexisLookAndFeel:creating Default Tab Font");
            // Tab font uses the medium family at 18 points scaled, for example 27 at scaling 1.5.
            Font t = new Font(m_DefaultMediumFontName, Font.PLAIN, (int)((double)18*m_Scaling));
            Hashtable< TextAttribute, Object > map = new Hashtable<>();
            map.put(TextAttribute.KERNING, TextAttribute.KERNING_ON);
            map.put(TextAttribute.WIDTH, TextAttribute.WIDTH_REGULAR);
            map.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_REGULAR);
            m_DefaultTabFont = t.deriveFont(map);
        }
        c.setFont(m_DefaultTabFont);
        // A new Color is created on each call; alpha 222 of 255 makes the text slightly
        // translucent.
        c.setForeground(new Color(16, 32, 39, 222));
    }

    public static void setInputLabelFontAndColor(Component c) {
        if (m_DefaultInputLabelFont == null) {
            RxLogWriter.LOG.debug("RomexisLookAndFeel:creating Default Input Label Font");
            // Font.BOLD gives the base font a bold weight, but the WEIGHT_MEDIUM entry in the map
            // replaces it when deriveFont merges the attributes.
            Font t = new Font(m_DefaultMediumFontName, Font.BOLD, (int)((double)14*m_Scaling));
            Hashtable< TextAttribute, Object > map = new Hashtable<>();
            map.put(TextAttribute.KERNING, TextAttribute.KERNING_ON);
            map.put(TextAttribute.WIDTH, TextAttribute.WIDTH_REGULAR);
            map.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_MEDIUM);
            m_DefaultInputLabelFont = t.deriveFont(map);
        }
        c.setFont(m_DefaultInputLabelFont);
        c.setForeground(new Color(16, 32, 39, 222));
    }

    static Font m_NormalRoboto12DFontWeightBold;
    /**
     * Like the other setNormalRoboto* helpers, this sets only the font and leaves the foreground
     * as it was; here the font is the medium family at 12 points scaled with bold weight.
     */
    public static void setNormalRoboto12FontWeightBold(Component c) {
        if (m_NormalRoboto12DFontWeightBold == null) {
            Font t = new Font(m_DefaultMediumFontName, Font.PLAIN, (int)((double)12*m_Scaling));
            Hashtable< TextAttribute, Object > map = new Hashtable<>();
            map.put(TextAttribute.KERNING, TextAttribute.KERNING_ON);
            map.put(TextAttribute.WIDTH, TextAttribute.WIDTH_REGULAR);
            map.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
            m_NormalRoboto12DFontWeightBold = t.deriveFont(map);
        }
        c.setFont(m_NormalRoboto12DFontWeightBold);
    }
    static Font m_NormalRoboto14DFontWeight500;
    /**
     * Medium family at 14 points scaled with bold weight, cached separately from the other 14
     * point fonts.
     */
    public static void setNormalRoboto14FontWeight500(Component c) {
        if (m_NormalRoboto14DFontWeight500 == null) {
            Font t = new Font(m_DefaultMediumFontName, Font.PLAIN, (int)((double)14*m_Scaling));
            Hashtable< TextAttribute, Object > map = new Hashtable<>();
            map.put(TextAttribute.KERNING, TextAttribute.KERNING_ON);
            map.put(TextAttribute.WIDTH, TextAttribute.WIDTH_REGULAR);
            map.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
            m_NormalRoboto14DFontWeight500 = t.deriveFont(map);
        }
        c.setFont(m_NormalRoboto14DFontWeight500);
    }

    static Font m_NormalRoboto14DFontWeightNormal;
    /**
     * Medium family at 14 points scaled with medium weight and kerning.
     */
    public static void setNormalRoboto14FontWeightNormal(Component c) {
        if (m_NormalRoboto14DFontWeightNormal == null) {
            Font t = new Font(m_DefaultMediumFontName, Font.PLAIN, (int)((double)14*m_Scaling));
            Hashtable< TextAttribute, Object > map = new Hashtable<>();
            map.put(TextAttribute.KERNING, TextAttribute.KERNING_ON);
            map.put(TextAttribute.WIDTH, TextAttribute.WIDTH_REGULAR);
            map.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_MEDIUM);
            m_NormalRoboto14DFontWeightNormal = t.deriveFont(map);
        }
        c.setFont(m_NormalRoboto14DFontWeightNormal);
    }
    static Font m_NormalRoboto18DFontWeightNormal;
    /**
     * Medium family at 18 points scaled with bold weight, kept apart from the tab font of the same
     * size.
     */
    public static void setNormalRoboto18FontWeightNormal(Component c) {
        if (m_NormalRoboto18DFontWeightNormal == null) {
            Font t = new Font(m_DefaultMediumFontName, Font.PLAIN, (int)((double)18*m_Scaling));
            Hashtable< TextAttribute, Object > map = new Hashtable<>();
            map.put(TextAttribute.KERNING, TextAttribute.KERNING_ON);
            map.put(TextAttribute.WIDTH, TextAttribute.WIDTH_REGULAR);
            map.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
            m_NormalRoboto18DFontWeightNormal = t.deriveFont(map);
        }
        c.setFont(m_NormalRoboto18DFontWeightNormal);
    }

    static Font m_NormalRoboto24DFontWeight500;
    /**
     * Medium family at 24 points scaled with bold weight.
     */
    public static void setNormalRoboto24FontWeight500(Component c) {
        if (m_NormalRoboto24DFontWeight500 == null) {
            Font t = new Font(m_DefaultMediumFontName, Font.PLAIN, (int)((double)24*m_Scaling));
            Hashtable< TextAttribute, Object > map = new Hashtable<>();
            map.put(TextAttribute.KERNING, TextAttribute.KERNING_ON);
            map.put(TextAttribute.WIDTH, TextAttribute.WIDTH_REGULAR);
            map.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
            m_NormalRoboto24DFontWeight500 = t.deriveFont(map);
        }
        c.setFont(m_NormalRoboto24DFontWeight500);
    }
    /**
     * Utility method to set font for a swing component.
     * @param c the component
     */
    public static void setDefaultFont(
                                Component c
                                ) {
        // Same effect as setFont: the component gets getFont's shared default.
        setFont(c);
    }

    /**
     * Builds a fresh Font on every call with no caching and no kerning attribute; the medium
     * weight in the map overrides the bold style.
     */
    public static Font getMediumFont() {
        Font t = new Font(m_DefaultMediumFontName, Font.BOLD, (int)((double)14*m_Scaling));
        Hashtable< TextAttribute, Object > map = new Hashtable<>();
        map.put(TextAttribute.WIDTH, TextAttribute.WIDTH_REGULAR);
        map.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_MEDIUM);
        return t.deriveFont(map);
    }
    /**
     * Get the default font to use with this look and feel.
     * @return The font.
     */
    public static Font getFont() {
        // Already created font?
        if (m_DefaultFont == null) {
            // No.
    	    m_DefaultFont = new Font(getFontName(), Font.PLAIN, getFontSize());
        }

        // The default is built from getFontName and getFontSize on the first call, or after
        // setFontSize or setFontName has nulled it; setButtonFontAndColor may already have filled
        // it with the button font.
        return m_DefaultFont;
    }

    /**
     * Utility method to set font for a swing component.
     * @param c the component
     */
    public static void setFont(
                                Component c
                                ) {
    	c.setFont(getFont());
    }



    /**
     * Get font size.
     * @return The font size to use in this look and feel.
     */
    public static int getFontSize(
                                   ) {
        // For example 14 with a scaling of 1.5 gives 21, and 13 with 1.5 gives 19 (19.5
        // truncated).
        return (int)((double)m_DefaultFontSize*m_Scaling);
    }

    /**
     * Changes the default font size.
     * @param size The new default font size.
     */
    public static void setFontSize(
                   int size
                   ) {
        // Only nulls the cached default so the next getFont rebuilds it at the new size; unlike
        // setFontName it does not update the stored defaults table, and components already styled
        // keep their old font until styled again.
        m_DefaultFontSize = size;
        m_DefaultFont = null;
    }

    /**
     * Get font name
     * @return The font name to use in this look and feel.
     */
    public static String getFontName(
                                      ) {
        return m_DefaultFontName;
    }

    /**
     * Changes the default font name.
     * @param name The new default font name.
     */
    public static void setFontName(
                    String name
                    ) {
        // Both the regular and the medium family take the new name, but the cached button, tab,
        // label and setNormalRoboto* fonts stay as already built.
        m_DefaultFontName = name;
        m_DefaultMediumFontName = name;
        m_DefaultFont = null;
        // The default is rebuilt at once so that f holds the new font for the table entries below.
        Font f = m_DefaultFont = getFont();
        // m_Defaults stays null until initClassDefaults has run, so before the look and feel is
        // installed only the static names and the default font change.
        if (m_Defaults == null) return;

        // Only these six keys get the new font; other component font keys keep Metal's values, and
        // existing components pick up the change only when their UI delegate is installed again.
        m_Defaults.put("TitledBorder.font", f);
        m_Defaults.put("Table.font", f);
        m_Defaults.put("FormattedTextField.font", f);
        m_Defaults.put("TextField.font", f);
        m_Defaults.put("TextArea.font", f);
        m_Defaults.put("List.font", f);
        
    }

    /**
     * Changes title of ::JOptionPane.
     * @param title The new title.
     */
    public static void setOptionPaneTitle(
                       String title
                       ) {
        // Null maps to the same default text as the field initializer; an empty string is stored
        // as given.
        if (title == null) {
            // Use default name.
            title = "Northwind Imaging";
        }

        m_OptionPaneTitle = title;
    }
    
    /**
     * Get title of ::JOptionPane.
     * @return m_OptionPaneTitle The current title of ::JOptionPane.
     */
    public static String getOptionPaneTitle() {
        return m_OptionPaneTitle;
    }
    /**
     * The os.name check runs once, inside initComponentDefaults, so m_IsMac reads false until
     * those defaults have been built at least once.
     */
    static boolean m_OsCheckDone = false;
    public static boolean m_IsMac = false;
    
    /**
     * The value is stored without any check; getTextAntialias hands it back for use as a
     * RenderingHints text antialias value.
     */
    public static void setTextAntialias(Object alias) {
        m_AntiAlias = alias;
    }
    /**
     * Text antialiasing is on by default.
     */
    static Object m_AntiAlias = RenderingHints.VALUE_TEXT_ANTIALIAS_ON;
    public static Object getTextAntialias() {
        return m_AntiAlias;
    }
  
    /**
     * Initialize the font and colors of a component.
     * The font is the default font of this look and feel; the colors
     * are derived from the given defaults names.
     *
     * @param c the component
     * @param defaultBgName String the key name for the background
     * @param defaultFgName String the key name for the foreground
     * @param defaultFontName String the key name for the font (not used)
     */
    public static void installColorsAndFont(
                                             JComponent c,
                                             String defaultBgName,
                                             String defaultFgName,
                                             String defaultFontName
                                             ) {
        // defaultFontName is ignored; the font is always getFont's shared default.
        c.setFont(getFont());

        // LookAndFeel.installColors sets the background and foreground from the named UIManager
        // keys, and only where the current color is null or a UIResource, so colors set explicitly
        // by the application survive.
        installColors(c, defaultBgName, defaultFgName);
    }

    /**
     * Initialize look and feel defaults.
     * @param table The ::UIDefaults table.
     */
    protected void initClassDefaults(
                                      UIDefaults table
                                      ) {
        // Metal fills its class keys first so the entries below override them; any key not listed
        // keeps Metal's delegate.
        super.initClassDefaults(table);
        
        // Kept so that setFontName can later write font entries into the live defaults table.
        m_Defaults = table;
        
        // Alternating key and class-name pairs, which putDefaults requires to have even length;
        // Swing loads each class and calls its static createUI, such as RomexisMenuBarUI.createUI,
        // to make the delegate.
        Object[] uiDefaults = {                                                         "ComboBoxUI", RomexisComboBoxUI.class.getName(),
            "ButtonUI", RomexisButtonUI.class.getName(),
            "CheckBoxUI", RomexisCheckBoxUI.class.getName(),
            "TextFieldUI", RomexisTextFieldUI.class.getName(),
            "ListUI", RomexisListUI.class.getName(),
            "LabelUI", RomexisLabelUI.class.getName(),
            "TreeUI", RomexisTreeUI.class.getName(),
            "ToolBarUI", RomexisToolBarUI.class.getName(),
            "MenuBarUI", RomexisMenuBarUI.class.getName(),
            "MenuUI", RomexisMenuUI.class.getName(),
            "MenuItemUI", RomexisMenuItemUI.class.getName(),
             "CheckBoxMenuItemUI", RomexisCheckBoxMenuItemUI.class.getName(),
            "RadioButtonMenuItemUI", RomexisRadioButtonMenuItemUI.class.getName(),
            "SeparatorUI", RomexisSeparatorUI.class.getName(),
            "PopupMenuSeparatorUI", RomexisPopupMenuSeparatorUI.class.getName(),
            "ScrollBarUI", RomexisScrollBarUI.class.getName(),
            "TabbedPaneUI",RomexisTabbedPaneUI.class.getName(),
            "ToggleButtonUI",RomexisToggleButtonUI.class.getName(),
            "PasswordFieldUI",RomexisPasswordFieldUI.class.getName(),
            "ScrollPaneUI", RomexisScrollPaneUI.class.getName(),
            "SliderUI", RomexisSliderUI.class.getName(),
            "ProgressBarUI", RomexisProgressBarUI.class.getName(),
            "TableHeaderUI", RomexisTableHeaderUI.class.getName(),
            "TableUI", RomexisTableUI.class.getName(),
            "ToolTipUI", RomexisToolTipUI.class.getName(),
            "RadioButtonUI", RomexisRadioButtonUI.class.getName(),
            "OptionPaneUI",RomexisOptionPaneUI.class.getName(),
            "PopupMenuUI", RomexisPopupMenuUI.class.getName(),
            "RootPaneUI", RomexisRootPaneUI.class.getName(),
            "SplitPaneUI", RomexisSplitPaneUI.class.getName(),
            "TextAreaUI", RomexisTextAreaUI.class.getName()
        };
        table.putDefaults(uiDefaults);
    }
    /**
     * Returns a new instance on each call, with the same RGB as getMenuSelectedBackground;
     * initSystemColorDefaults installs it as "textHighlight".
     */
    public static ColorUIResource getTextHighlightColor() {
        return new ColorUIResource(207, 216, 220);
    }

    /**
     * Create default Romexis Look and Feel  theme.
     */
    @Override
    protected void createDefaultTheme(
                                       ) {
        // Metal calls this while building its defaults. If a theme was set earlier, it is kept and
        // RomexisTheme gets a default instance only when it is still unassigned.
        if (themeHasBeenSet == false) {
            // No theme has been set yet, so a default is created and passed through
            // setCurrentTheme, which also sets the flag so that later calls keep this theme.
            RomexisTheme = new RomexisDefaultTheme();
            setCurrentTheme(RomexisTheme);
        } else if (RomexisTheme == null) {
            // A non-Romexis theme was set, so Metal keeps it, but RomexisTheme still needs a value
            // for initComponentDefaults and the gradient getters.
            RomexisTheme = new RomexisDefaultTheme();
        }
    }

    public static void setCurrentTheme(
                        MetalTheme theme
                        ) {
        // Metal's current theme is static and shared by every Metal-based look and feel in the
        // application.
        MetalLookAndFeel.setCurrentTheme(theme);
        // RomexisTheme follows only RomexisDefaultTheme instances; any other theme leaves the
        // previous RomexisTheme in place.
        if (theme instanceof RomexisDefaultTheme) {
            RomexisTheme = (RomexisDefaultTheme)theme;
        }
        themeHasBeenSet = true;
    }

    /**
     * Filled by initClassDefaults; read by setFontName.
     */
    private static UIDefaults m_Defaults;

    /**
     * Override ::initSystemColorDefaults.
     *
     * @param table The defaults table
     */
    @Override
    protected void initSystemColorDefaults(
                                            UIDefaults table
                                            ) {
        // Metal's system colors are installed first so that the two entries below replace its
        // values.
        super.initSystemColorDefaults(table);

        // Same RGB as the menu selection background.
        table.put("textHighlight", getTextHighlightColor());

        // Color of tooltip
        table.put("info", new Color(255, 255, 216));
    }

    /**
     * Initalize external look and feel component defaults.
     * @param table The ::UIDefaults table.
     */
    @Override
    protected void initComponentDefaults(
                                          UIDefaults table
                                          ) {
        // Lowercasing lets values such as "Mac OS X" match "mac"; a missing os.name leaves m_IsMac
        // false.
        if (!m_OsCheckDone) {
        	String os = System.getProperty("os.name");
        	if ((os != null) && (os.toLowerCase().indexOf("mac") >= 0)) {
        		m_IsMac = true;
        	}
        	
        	m_OsCheckDone = true;
        }

        String[] font_names = {"/Roboto-Bold.ttf", "/Roboto-BoldItalic.ttf", 
            "/Roboto-Medium.ttf", "/Roboto-MediumItalic.ttf",
            "/Roboto-Regular.ttf", "/Roboto-Black.ttf", "/Roboto-BlackItalic.ttf",
            "/Roboto-Italic.ttf", "/Roboto-Light.ttf", "/Roboto-LightItalic.ttf",
            "/Roboto-Thin.ttf", "/Roboto-ThinItalic.ttf"};

        // Dialogs created after this call get their title bar and border drawn by the look and
        // feel's root pane delegate instead of by the native window system.
        JDialog.setDefaultLookAndFeelDecorated(true);
        
        // Metal's component defaults go in first so that each put below overrides the matching
        // entry.
        super.initComponentDefaults(table);

        table.put("Button.border", RomexisBorderUtilities.getButtonBorder());

        table.put("ToggleButton.border", RomexisBorderUtilities.getToggleButtonBorder());

        // The four text-entry components take their borders from the same factory method, so they
        // look alike.
        table.put("TextField.border", RomexisBorderUtilities.getTextFieldBorder());
        table.put("FormattedTextField.border", RomexisBorderUtilities.getTextFieldBorder());
        table.put("PasswordField.border", RomexisBorderUtilities.getTextFieldBorder());
        table.put("TextArea.border", RomexisBorderUtilities.getTextFieldBorder());

        table.put("MenuBar.border", new RomexisMenuBarBorder());

        // UIDefaults.put with a null value removes the key, so these components get no default
        // border from the look and feel.
        table.put("ScrollPane.border", null);

        new RomexisMenuItemBorder();
        table.put("CheckBoxMenuItem.border", null);
        table.put("RadioButtonMenuItem.border", null);

        table.put("PopupMenu.border", new RomexisPopupMenuBorder());

        table.put("TableHeader.cellBorder", new RomexisTableHeaderBorder());

        table.put("ToolTip.border", new RomexisToolTipBorder());
        table.put("ToolTip.borderInactive", new RomexisToolTipBorder());

        table.put("MenuItem.border", null);
        // Menu and menu item borders are removed and their painting turned off, so menus are drawn
        // without an outline.
        table.put("MenuItem.borderPainted", new Boolean(false));
        table.put("MenuItem.arrowIcon", ImageFactory.loadIcon("i_arrow_right_small.png"));
        table.put("Menu.border", null);
        table.put("Menu.borderPainted", new Boolean(false));
        table.put("Menu.arrowIcon", ImageFactory.loadIcon("i_arrow_right_small.png"));

        table.put("RadioButtonMenuItem.borderPainted", new Boolean(false));
        table.put("CheckBoxMenuItem.borderPainted", new Boolean(false));

        ImageIcon menuCheck = ImageFactory.loadIcon("i_checkbox_selected.png");
        ImageIcon menuRadio = ImageFactory.loadIcon("menu_radio_enabled.png");

        table.put("RadioButtonMenuItem.checkIcon", menuRadio);
        table.put("CheckBoxMenuItem.checkIcon", menuCheck);

        // A 60 by 60 minimum keeps the scroll bar thumb easy to grab on long content.
        table.put("ScrollBar.minimumThumbSize", new Dimension(60, 60));

        // Divider is 6 pixels wide; the one-touch buttons are drawn non-opaque over a black
        // background.
        table.put("SplitPane.dividerSize", new Integer(6));
        table.put("SplitPane.oneTouchButtonsOpaque", new Boolean(false));
        table.put("SplitPane.background",java.awt.Color.BLACK);
        table.put("SplitPane.border",null);

        table.put("Table.scrollPaneBorder", null);
        table.put("InternalFrame.paletteTitleHeight", new Integer(13));
        table.put("InternalFrame.frameTitleHeight", new Integer(21));

        // Insets are top 4, left 4, bottom 3 and right 3 around tab content.
        table.put("TabbedPane.contentBorderInsets", new Insets(4, 4, 3, 3));

        // Needs RomexisTheme to be non-null. It is assigned by setCurrentTheme when given a
        // RomexisDefaultTheme, and otherwise by createDefaultTheme.
        table.put("Button.select", RomexisTheme.getPressedBackground());
        table.put("RadioButton.select", RomexisTheme.getPressedBackground());
        table.put("ToggleButton.select", RomexisTheme.getPressedBackground());
        table.put("Checkbox.select", RomexisTheme.getPressedBackground());

        // Unselected tabs reuse the pressed-button background from the theme.
        table.put("TabbedPane.unselected", RomexisTheme.getPressedBackground());

        table.put("ComboBox.disabledBackground",LAFConstants.GREY6);
        table.put("ComboBox.disabledForeground",LAFConstants.WHITE30);
        table.put("ComboBox.selectionBackground", LAFConstants.GREY2);

        table.put("List.selectionBackground", LAFConstants.GREY2);
        table.put("List.focusCellHighlightBorder", BorderFactory.createLineBorder(LAFConstants.GREY2));

        table.put("CheckBox.disabledText", Color.GRAY);

        table.put("RadioButton.disabledText", Color.GRAY);

        table.put("ToggleButton.disabledText", Color.RED);


        //--- ::JProgressBar setup-------------------------
        table.put("ProgressBar.border", null);

        //---Initialize icons used by internal frames.
        table.put("InternalFrame.icon", ImageFactory.loadImage("default.gif"));
        table.put("InternalFrame.paletteCloseIcon", ImageFactory.loadImage("pclose.gif"));
        table.put("InternalFrame.closeIcon", ImageFactory.loadImage("close.gif"));
        table.put("InternalFrame.maximizeIcon",ImageFactory.loadImage("maximize.gif"));
        table.put("InternalFrame.iconifyIcon", ImageFactory.loadImage("minimize.gif"));
        // Swing's internal frame title pane shows minimizeIcon on the button that restores a
        // maximized frame, so it gets the restore image.
        table.put("InternalFrame.minimizeIcon", ImageFactory.loadImage("restore.gif"));

        // The first two keys are the expand and collapse handles; the next three are the node
        // icons for closed branches, open branches and leaves.
        table.put("Tree.collapsedIcon", ImageFactory.loadIcon("treecol.gif"));
        table.put("Tree.expandedIcon", ImageFactory.loadIcon("treeex.gif"));
        table.put("Tree.closedIcon", ImageFactory.loadIcon("tree_collapsed.png"));
        table.put("Tree.openIcon", ImageFactory.loadIcon("tree_expanded.png"));
        table.put("Tree.leafIcon", ImageFactory.loadIcon("tree_leaf.png"));
        table.put("Tree.selectionBackground", LAFConstants.TAB_BLUE);
        table.put("Separator.background", Color.WHITE);

    }
    /**
     * These gradient getters delegate to RomexisTheme, so they throw NullPointerException if
     * called before createDefaultTheme or setCurrentTheme has assigned it.
     */
    public static Color getGradientReflection() {
        return RomexisTheme.getGradientReflection();
    }

    public static Color getGradientShadow() {
        return RomexisTheme.getGradientShadow();
    }

    public static Color getGradientTranslucentReflection() {
        return RomexisTheme.getGradientTranslucentReflection();
    }

    public static Color getGradientTranslucentShadow() {
        return RomexisTheme.getGradientTranslucentShadow();
    }

    /**
     * Returns a new instance on each call, with the same RGB as getTextHighlightColor.
     */
    public static ColorUIResource getMenuSelectedBackground() {
        return new ColorUIResource(207, 216, 220);
    }

}
