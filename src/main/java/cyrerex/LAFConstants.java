package cyrerex;

import java.awt.Color;

/**
 * Class defining the color and other constant values used in the Romexis look.
 */
public class LAFConstants {
    /**
     * Alpha 1 of 255 makes this white almost fully transparent, so filling with it leaves the
     * underlying pixels nearly unchanged.
     */
    public static final Color BACKGROUND = 
        new Color(255, 255, 255, 1);
    // Color for navigator button text and wizard button text
    public static final Color NAVIGATO_BUTTON_FONT_COLOR = 
        new Color(255, 255, 255);
    public static final Color DARK_BLUE = 
        new Color(70, 130, 180);
    public static final Color PANEL_BACKGROUND_DARK = 
        new Color(22, 24, 25);
    /**
     * Color of button and category panel background (hero blue).
     */
    public static final Color HERO_BLUE = 
        new Color(35, 64, 143);     
    /**
     * Main accent color (used to stand out, identify small important elements, e.g. UI action, logos)
     */
    public static final Color MAGENTA = 
            new Color(217, 1, 122);    
    
    /**
     * Calls attention to important UI elements (CTA blue)
     */
    public static final Color CTA_BLUE = 
            new Color(0, 116, 232);
    /**
     * CTA blue hover effect
     */
    public static final Color CTA_BLUE_HOVER = 
            new Color(12, 136, 255);
    /**
     * CTA blue - shade
     */
    public static final Color CTA_BLUE_SHADE = 
            new Color(0, 98, 192);
    /**
     * CTA blue (focus) - tint
     */
    public static final Color CTA_BLUE_TINT = 
            new Color(51, 153, 255);

    /**
     * Same value as MAGENTA.
     */
    public static final Color HERO = new Color(217, 1, 122);
    /**
     * TOOLBAR_TITLE_BACKGROUND and OBJECT_BROWSER_TITLE_BACKGROUND_LIGHT are this same object, so
     * changing it changes both.
     */
    public static final Color GREY0 = 
        new Color(247, 249, 250);
    public static final Color GREY1 = 
        new Color(236, 239, 241);
    public static final Color GREY2 = 
        new Color(207, 216, 220);

    /** Header and Sidebar Background color. */
    public static final Color GREY4 = 
        new Color(67, 68, 70);
    /**
     * Same RGB as TOOLBAR_TITLE_BACKGROUND_DARK, but a separate instance; changing one does not
     * change the other.
     */
    public static final Color GREY5 = 
        new Color(55, 56, 58);            
    
    /** 
     * Tertiary grey, Category Background Color
     */
    public static final Color GREY6 = 
        new Color(48, 49, 52);
    
    /**
     * Alias of GREY6 (the same object), unlike grey7 below, which has nothing in common with
     * GREY7.
     */
    public static final Color grey6 = GREY6;
    
    public static final Color GREY7 = 
        new Color(176, 190, 197);     
    /**
     * Despite the name, this is not GREY7: it is a dark (33, 34, 37) and feeds
     * OBJECT_BROWSER_TITLE_BACKGROUND_DARK. TOOLBAR_BACKGROUND_DARK has the same RGB as a separate
     * instance.
     */
    public static final Color grey7 = new Color(33, 34, 37);
    
    public static final Color TOOL_ICON_DARK_GREY = 
        new Color(117, 126, 131);
    
    /**
     * Text color (white, opaque).
     */
    public static final Color WHITE_TEXT = 
        new Color(255, 255, 255, 255);
    /**
     * Unselected, unfocused (white, transparent)
     */
    public static final Color WHITE30 = 
        new Color(255, 255, 255, 76);
    /**
     * White, 70%
     */
    public static final Color WHITE69 = 
        new Color(255, 255, 255, 178);
    /** Color for dark text */
    public static final Color DARK54 = 
            new Color(16, 32, 39, 137);     // 54% dark
    /** Color for dark text */
    public static final Color DARK38 = 
        new Color(16, 32, 39, 96);     // 38% dark
    /** Color for dark text */
    public static final Color DARK87 = 
        new Color(16, 32, 39, 221);     // 87% dark
    
    
    /**
     * Default Background for components
     */
    public static final Color COMPONENT_BACKGROUND = 
            new Color(255, 255, 255);
    
    /**
     * Fast progress animation color
     */
    public static final Color PROGRESS_GREEN = new Color(62, 242,  13);

    /**
     * Slow progress animation color
     */
    public static final Color PROGRESS_RED = new Color(242, 13, 13);
    
    /**
     * Top color of dialog header row
     */
    public static final Color DIALOG_TOP = 
        new Color(255, 255, 255, 1);
    
    /**
     * Bottom color of dialog header row
     */    
    public static final Color DIALOG_BOT = 
        new Color(255, 255, 255, 1);
    
    /**
     * Minimum pixel width for button in a dialog header row
     */
    public static final int DIALOG_MIN_BUTTON_W = 74;
        
    //
    // Client property keys
    //
    public static final String TOOLTIP_IMAGE    = "CYREREX_TOOLTIP_IMAGE";
    /**
     * Keys are matched by exact string, and some code uses the literal instead of the constant, so
     * a changed value silently stops matching.
     */
    public static final String FOCUS_LISTENER   = "CYREREX_FOCUS_LISTENER";
    public static final String BLUE_BUTTON      = "CYREREX_BLUE_BUTTON";
    /**
     * Only the key's presence is checked, not its value. RomexisBorderFactory reads this key as
     * the literal "CYREREX_DARK_BUTTON".
     */
    public static final String DARK_BUTTON      = "CYREREX_DARK_BUTTON";
    /**
     * Unlike its neighbours, this key uses the dotted "Romexis." form.
     */
    public static final String DARK_SCROLLBAR   = "Romexis.ScrollBarBlack";
    public static final String PLAIN_BUTTON     = "CYREREX_PLAIN_BUTTON";
    public static final String SCALE_BUTTON     = "CYREREX_SCALE_BUTTON";
    public static final String SCALE_BUTTON_PAINT = "CYREREX_SCALE_BUTTON_PAINT";
    public static final String PLAIN_HTML_BUTTON    = "CYREREX_PLAIN_HTML_BUTTON";
    public static final String TOGGLE_BUTTON        = "CYREREX_TOGGLE_BUTTON";
    public static final String TOGGLE_BUTTON_LEFT   = "CYREREX_TOGGLE_BUTTON_LEFT";
    public static final String TOGGLE_BUTTON_CENTER = "CYREREX_TOGGLE_BUTTON_CENTER";
    public static final String TOGGLE_BUTTON_RIGHT  = "CYREREX_TOGGLE_BUTTON_RIGHT";
    // Button customizing constants
    public static final String BUTTON_NORMAL        = "Romexis.Button.Normal";
    public static final String BUTTON_SELECTED      = "Romexis.Button.Selected";
    public static final String VBOX_MAXIMIZED       = "Romexis.VBox.Maximized";
    public static final String VBOX_MAX_COMPOS      = "Romexis.VBox.MaxCompos";
    public static final String VBOX_MAX_GROUP       = "Romexis.VBox.MaxGroup";
    public static final String VBOX_MAX_PANE        = "Romexis.VBox.MaxPane";
    public static final String MESHVIEW_TEXTURE_IMAGE = "Romexis.MeshView.Image";    
    
    public static final Color TAB_BLUE          = new Color( 163, 200, 228 );
    public static final Color ALERT_RED         = new Color( 250, 10, 27 );
        
    public static final Color BORDER_LINE_COLOR = new Color( 0, 0, 128 );
    

    /**
     * Static finals that refer to other constants must be declared after them; a forward reference
     * by simple name does not compile. GREY4 therefore stays above this line, and
     * OBJECT_BROWSER_BACKGROUND_DARK stays below.
     */
    public static final Color TOOLBAR_BORDER_DARK = GREY4;
    public static final Color TOOLBAR_BACKGROUND_DARK = new Color(33, 34, 37);
    
    public static final Color TOOLBAR_TITLE_BACKGROUND = GREY0;
    public static final Color TOOLBAR_TITLE_BACKGROUND_DARK= new Color(55, 56, 58);
    
    // Used for the Object Browser
    public static final Color OBJECT_BROWSER_BACKGROUND_DARK = TOOLBAR_BORDER_DARK;
    /**
     * Uses the lowercase grey7 (33, 34, 37), not GREY7.
     */
    public static final Color OBJECT_BROWSER_TITLE_BACKGROUND_DARK = grey7;
    public static final Color OBJECT_BROWSER_TITLE_BACKGROUND_LIGHT = GREY0;
    public static final Color OBJECT_BROWSER_TEXT_DARK = new Color(178, 178, 178);
    /**
     * DARK87 has alpha 221 (about 87%), so this text colour blends with the background behind it.
     */
    public static final Color OBJECT_BROWSER_TEXT_LIGHT = DARK87;
    public static final Color OBJECT_BROWSER_BACKGROUND_LIGHT = Color.WHITE;

    public static final Color TABLE_BACKGROUND = new Color( 239, 246, 251 );

    /** use explicitely for panels */
    public static final Color PANEL_BORDER_DARK_BLUE = new Color(0, 116, 232);
    
    /** use explicitely for panel borders */
    public static final Color PANEL_BORDER_GREY1 = new Color(236, 239, 241);
    
    public static final Color PANEL_BORDER_HERO_BLUE_TINT = new Color( 62, 87, 154 );
    
    public static final Color LIGHT_BLUE = new Color( 101, 171, 241 );

    /**
     * Use explicitely for panel borders.
     */
    public static final Color PANEL_BORDER_LIGHT_GREY = new Color( 127, 135, 139 );
}
