/*
 * Holds string constants for usage tracking: event names, fragments meant to be joined onto other
 * text, property keys and property values. Every field is a public static final String and the
 * private constructor blocks instantiation, so the class serves only as a namespace. Values keep
 * their exact spelling, case and surrounding spaces, and any text built from them or matched
 * against them carries those characters too.
 */
package ralradex.types;

public class UsageTrackingConstants {
    // Events

    // Licensing
    public static final String EVENT_INVALID_LICENSE_AUTOACTIVATION_ENTRY = "Invalid license auto activation entry";
    /**
     * The value stops right after "error code" with no trailing space or colon, so a code appended
     * by concatenation needs its own separator; the other "failed with" values below end the same
     * way.
     */
    public static final String EVENT_LICENSE_AUTOACTIVATION_FAILED = "License auto activation failed with error code";
    public static final String EVENT_LICENSE_AUTOACTIVATION_EXCEPTION = "License auto activation failed with exception";
    public static final String EVENT_LICENSE_AUTOACTIVATION_RESULT = "License auto activation result";
    public static final String EVENT_LICENSE_MANUALACTIVATION_KEY_TOO_SHORT = "Manual activation key too short";
    public static final String EVENT_LICENSE_MANUALACTIVATION_FAILED = "License manual activation failed with error code";
    public static final String EVENT_LICENSE_MANUALACTIVATION_EXCEPTION = "License manual activation failed with exception";
    public static final String EVENT_LICENSE_MANUALACTIVATION_RESULT = "License manual activation result";
    public static final String EVENT_LICENSE_DEACTIVATION_FAILED = "License deactivation failed with error code";
    public static final String EVENT_LICENSE_DEACTIVATION_RESULT = "License deactivation result";
    
    // Misc
    public static final String EVENT_ONLINE_LOGIN_ERROR = "Online login error";
    /**
     * Ends with "format" and no separator, like the activation values above.
     */
    public static final String EVENT_IMAGE_EXPORT_IMAGE_FORMAT = "Image export using image format";
    public static final String EVENT_THICKNESS_VALUE_CHANGE = "Thickness value change";
    public static final String EVENT_ROMEXIS_STARTED = "Romexis started";
    public static final String EVENT_ROMEXIS_CLOSED = "Romexis closed";
    public static final String EVENT_DEFINE_DATA_RANGE_OK = "Define data range OK";
    public static final String EVENT_FIT_MODEL_BROWSE = "Fit model browse";
    public static final String EVENT_FIT_MODEL_SELECT = "Fit model select";
    public static final String EVENT_FIT_MODEL_RESULT_SELECTION = "Fit model result selection";
    public static final String EVENT_FIT_MODEL_BROWSE_RESULT = "Fit model browse result";
    /**
     * Minimizing and maximizing are separate values that differ only in their last word.
     */
    public static final String EVENT_PERSONAL_INFORMATION_CARD_MINIMIZING = "Personal information card minimizing";
    public static final String EVENT_PERSONAL_INFORMATION_CARD_MAXIMIZING = "Personal information card maximizing";

    // Patient and user
    public static final String EVENT_PATIENT_CHANGED = "Patient changed ";
    /**
     * Has one trailing space, like EVENT_PATIENT_CHANGED above it, so "Patient opened " + "X"
     * gives "Patient opened X".
     */
    public static final String EVENT_PATIENT_OPENED = "Patient opened ";
    /**
     * Ends with two spaces, not one, so an exact comparison must include both.
     */
    public static final String EVENT_ALL_PATIENTS_CLOSED = "All patients closed  ";
    /**
     * Ends with "Current user" and no separator, as does the next value.
     */
    public static final String EVENT_USER_CHANGED = "User changed. Current user";
    public static final String EVENT_USER_LOGGED_IN = "User logged in. Current user";
    /**
     * Also ends with two trailing spaces.
     */
    public static final String EVENT_NO_USER_LOGGED_IN = "No user logged in  ";
    
    // Viewer - Image Manipulation
    public static final String EVENT_1X = "1X";
    public static final String EVENT_2X = "2X";
    public static final String EVENT_3X = "3X";
    /**
     * Written as one word with no space, unlike the neighbouring multi-word values.
     */
    public static final String EVENT_RESET_IMAGE = "ResetImage";
    public static final String EVENT_PICK_COLOUR = "Pick colour";
    /**
     * The value is just three periods.
     */
    public static final String EVENT_DOTDOTDOT = "...";
    public static final String EVENT_HU_CORRECTION_ENABLED = "HU Correction Enabled";
    public static final String EVENT_AINO_FILTER = "AINO Filter";
    public static final String EVENT_START_CAPTURE = "Start Capture";
    public static final String EVENT_REMOVE_MATERIAL = "Remove Material";
    public static final String EVENT_ADD_MATERIAL = "Add Material";

    // CAD / CAM / 3D
    public static final String EVENT_CADCAM_CASES = "CAD/CAM Cases";
    public static final String EVENT_CADCAM_STL_DESIGN = "CAD/CAM STL for Design";
    public static final String EVENT_CADCAM_STL_MILLING = "CAD/CAM STL for Milling";
    public static final String EVENT_CADCAM_3M_TRUEDEF_IMPORT = "CAD/CAM 3M True Definition Import";
    public static final String EVENT_AXIAL = "Axial";
    public static final String EVENT_SAGITTAL  = "Sagittal";
    public static final String EVENT_CORONAL = "Coronal"; 
    /**
     * Each mirror value is the matching plane value above with "Mirror " in front, e.g. "Mirror "
     * + EVENT_AXIAL equals EVENT_MIRROR_AXIAL.
     */
    public static final String EVENT_MIRROR_AXIAL = "Mirror Axial";
    public static final String EVENT_MIRROR_SAGITTAL = "Mirror Sagittal";
    public static final String EVENT_MIRROR_CORONAL = "Mirror Coronal";
    public static final String EVENT_SWING_CONTROL = "Swing Control";
    public static final String EVENT_OBJECT_CONTROL = "Object Control";
    public static final String EVENT_WORLD_CONTROL = "World Control";
    public static final String EVENT_CAMERA_CONTROL = "Camera Control";
    public static final String EVENT_DRAW_MIDLINE = "Draw Guide Midline";
    public static final String EVENT_USE_DENTURE_MODEL = "Use denture model";
    public static final String EVENT_REMOVE_UNDERCUTS = "Remove undercuts";
    public static final String EVENT_TRIM_EDGES = "Automatically trim edges";
    public static final String EVENT_KEEP_LARGEST = "Keep Largest Connected";
    public static final String EVENT_WYSIWYG = "WYSIWYG";
    public static final String EVENT_HQ_MODE = "HQ Mode";
    public static final String EVENT_SHARPEN = "Sharpen";
    public static final String EVENT_FILTER = "Filter";
    
    // AI
    public static final String EVENT_AI_TOOTH_SEG = "AI Tooth Segmentation";
    public static final String EVENT_AI_JAW_SEG = "AI Jaw Segmentation";
    public static final String EVENT_AI_NERVE_SEG = "AI Nerve Segmentation";

    // Sort modes
    public static final String EVENT_SORT_CAROUSEL = "sort_carousel";
    public static final String EVENT_SORT_CATEGORY = "sort_category";
    public static final String EVENT_SORT_TILES = "sort_tiles";
    public static final String EVENT_SETTINGS = "settings";

    
    // Category selection
    public static final String EVENT_2D = "2D";
    public static final String EVENT_3D = "3D";
    /**
     * "CAD/CAM" is a prefix of EVENT_CADCAM_CASES and of the other "CAD/CAM ..." values, so a
     * startsWith test against this value also matches those longer ones.
     */
    public static final String EVENT_CADCAM = "CAD/CAM";
    public static final String EVENT_SMILEDESIGN = "SmileDesign";
    public static final String EVENT_MODEL_ANALYSER = "Model Analyser";
    public static final String EVENT_ATTACHMENTS = "Attachments";
    /**
     * Lowercase with an underscore, like the sort-mode values.
     */
    public static final String EVENT_RESET_FILTERS = "reset_filters";
    
    public static final String EVENT_VOLUMES = "Volumes";
    public static final String EVENT_PROFACE = "ProFace";
    public static final String EVENT_2D_IMPORT = "2D Import";
    /**
     * Starts with the same "3D" as EVENT_3D, so a startsWith test for EVENT_3D also matches this
     * value.
     */
    public static final String EVENT_3D_IMPORT = "3D Import";
    public static final String EVENT_SMILEDESIGN_IMPORT = "Smile Design Import";
    public static final String EVENT_MODELS_IMPORT = "Models Import";
    public static final String EVENT_DICOMDIR = "DICOMDIR";

    // Worklist Toolbar
    public static final String EVENT_GOTO_PATIENT = "Go to patient";
    /**
     * The leading underscore is part of the value.
     */
    public static final String EVENT_SELECT_AE_WORKLIST = "_Select AE Worklist";

    // Event substrings
    public static final String EVENT_SUBSTR_SELECTED = " SELECTED";
    public static final String EVENT_SUBSTR_DESELECTED = " DESELECTED";
    /**
     * Starts with a space like the other suffixes in this group, so it joins directly onto a
     * preceding name.
     */
    public static final String EVENT_SUBSTR_SLIDER_MOVED = " Slider moved";
    public static final String EVENT_SUBSTR_MENUITEM_SELECTED = " MenuItem selected";
    
    /**
     * The first six image-type values are uppercase, and the ones from
     * EVENT_SUBSTR_IMAGETYPE_SURFACESCAN on use mixed case.
     */
    public static final String EVENT_SUBSTR_IMAGETYPE_PAN = "PAN";
    public static final String EVENT_SUBSTR_IMAGETYPE_CEPH = "CEPH";
    public static final String EVENT_SUBSTR_IMAGETYPE_INTRA = "INTRA";
    public static final String EVENT_SUBSTR_IMAGETYPE_PHOTO = "PHOTO";
    public static final String EVENT_SUBSTR_IMAGETYPE_OTHER2D = "OTHER 2D";
    public static final String EVENT_SUBSTR_IMAGETYPE_CBCT = "CBCT";
    public static final String EVENT_SUBSTR_IMAGETYPE_SURFACESCAN = "Surface scan";
    public static final String EVENT_SUBSTR_IMAGETYPE_CADCAM_CASE = "CAD/CAM case";
    public static final String EVENT_SUBSTR_IMAGETYPE_ORTHO_CASE = "Ortho case";
    public static final String EVENT_SUBSTR_IMAGETYPE_STUDY = "Study";
    /**
     * Written in camel case with no spaces, unlike the other image-type values.
     */
    public static final String EVENT_SUBSTR_IMAGETYPE_UNKNOWN = "UnknownImageType";

    /**
     * Has a space on both sides, so "CBCT" + this + "X" gives "CBCT opened from: X".
     */
    public static final String EVENT_SUBSTR_IMAGETYPE_OPENED_FROM = " opened from: ";

    public static final String EVENT_SUBSTR_MINIMIZE = "Minimize";
    public static final String EVENT_SUBSTR_MAXIMIZE = "Maximize";
    public static final String EVENT_SUBSTR_ADD_ALL = "Add all";
    public static final String EVENT_SUBSTR_ARROW_UP = "Arrow up";
    public static final String EVENT_SUBSTR_ARROW_DOWN = "Arrow down";
    /**
     * The value is the text "1:1".
     */
    public static final String EVENT_SUBSTR_ONE_TO_ONE = "1:1";

    // Event properties
    public static final String PROP_COMPONENT_NAME = "Romexis Component Name";
    public static final String PROP_SLIDER_VALUE = "Slider value";
    public static final String PROP_DETAILS = "Details";
    public static final String PROP_ROMEXIS_LANGUAGE = "Romexis Language";
    public static final String PROP_SESSIONID = "SessionID";
    public static final String PROP_SERVER_SESSIONID = "Server SessionID";
    public static final String PROP_NUMBER_OF_CONNECTIONS = "Number of connections";
    public static final String PROP_LICENCE_UNIQUE_ID = "LicenseUniqueId";
    public static final String PROP_PATIENT_SESSION_ID = "PatientSessionID";

    // Event property values
    public static final String VALUE_SUCCESS = "Success";
    public static final String VALUE_RETRY = "Retry";
    public static final String VALUE_OK = "OK";
    public static final String VALUE_CANCEL = "Cancel";
    public static final String VALUE_CLOSE = "Close";
    /**
     * Lowercase, unlike the title-case values around it.
     */
    public static final String VALUE_AUTOMATIC = "automatic";
    public static final String VALUE_MANUAL = "manual";
    /**
     * The parentheses, slash and caret are literal characters of the value.
     */
    public static final String VALUE_ADVANCED_OPTIONS = "Advanced Options (V/^)";

    public static final String VALUE_LOCK = "Lock";
    public static final String VALUE_COLLAPSE = "Collapse";
    public static final String VALUE_WIZARD = "WIZARD";
    public static final String VALUE_CLOSE_PATIENT = "Close Patient";
    public static final String VALUE_HELP = "Help";
    public static final String VALUE_TUTORIAL = "Tutorial";

    /**
     * Declared between groups of fields, but its position has no effect: the fields after it are
     * still static members set up with the class.
     */
    private UsageTrackingConstants() {
    }

    /**
     * From here on most values are single camel-case tokens without spaces.
     */
    public static final String VALUE_ABUTMENT_DLG = "AbutmentDialog";
    public static final String VALUE_IMPLANT_LIB_TAB = "ImplantLibImplantTab";
    public static final String VALUE_IMPLANT_LIB_DLG = "ImplantLibraryDlg";
    public static final String VALUE_USE_AUTOMATIC_MATCH = "Use automatic match";
    public static final String VALUE_FIRST_NAME_FIELD = "First name field";
    public static final String VALUE_LAST_NAME_FIELD = "Last name field";
    public static final String VALUE_EMAIL_FIELD = "Email field";
    public static final String VALUE_HISTOGRAM_DLG = "HistogramDlg";
    public static final String VALUE_IMPLANT_WIZARD = "Implant_Wizard";
    public static final String VALUE_SD_WIZARD = "SD_Wizard";
    public static final String VALUE_HU_COLOR_LEVELS_DLG = "HUColorLevelsDlg";
    public static final String VALUE_HU_DLG = "HUDlg";
    public static final String VALUE_IMPLANT_EDITOR = "ImplantEditor";
    public static final String VALUE_NERVE_EDITOR = "NerveEditor";
    public static final String VALUE_FREE_REGION_GROW_DLG = "FreeRegionGrowDlg";
    public static final String VALUE_PANORAMA_EDITOR = "PanoramaEditor";
    public static final String VALUE_PANORAMIC_SCROLL_PANEL = "PanoramicScrollPanel";
    public static final String VALUE_REGION_GROW_DLG = "RegionGrowDlg";
    public static final String VALUE_SCROLL_PANEL = "ScrollPanel";
    public static final String VALUE_USER_SETTING_DLG = "UserSettingDlg";
    public static final String VALUE_RENDERER_PANEL = "RendererPanel";
    public static final String VALUE_RENDERER_PANEL_RT = "RendererPanelRT";
    public static final String VALUE_AIRWAYSTOOL_DLG = "AirwaysToolDlg";
    public static final String VALUE_AXIAL_SCROLL_PANEL = "AxialScrollPanel";
    public static final String VALUE_GUIDE_CREATION = "GuideCreation";
    public static final String VALUE_GUIDE_REPORT_DLG = "GuideReportDialog";
    public static final String VALUE_JAW_TRACKING_DLG = "JawTrackingDlg";
    public static final String VALUE_LEVELS_3D_DLG = "Levels3dDlg";
    public static final String VALUE_RESLICER_DLG = "ReslicerDlg";
    public static final String VALUE_SECTIONAL_SCROLL_PANEL = "SectionalScrollPanel";
    public static final String VALUE_SEQ_DLG = "SeqDlg";
    public static final String VALUE_TOOTH_SEG_PANEL = "ToothSegmentationControlPanel";
    /**
     * This value and the next two start with an underscore that is part of the text.
     */
    public static final String VALUE_PERSONAL_INFO_CARD = "_Personal_information_card";
    public static final String VALUE_COMMENTS_CARD = "_Comments_card";
    public static final String VALUE_FILES_PANEL_FX = "_FilesPanelFX";
    /**
     * Starts with a space and then uses lowercase with an underscore, so joining it directly after
     * a name gives, e.g., "X patient_management".
     */
    public static final String VALUE_PATIENT_MANAGEMENT = " patient_management";
}
