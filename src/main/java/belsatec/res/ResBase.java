/*
 * Supplies the UI's shared resources: file-name constants for icons, splash images and generic
 * implant data, and one public static String for each localized message. A static initializer
 * calls reload the first time the class is initialized. reload opens the bundle named by
 * MESSAGE_FILE through the inherited getResBundle and fills each String field with getResString,
 * using the key spelled exactly like the field. Callers read the fields directly, so a later
 * reload replaces every value in place, while any copy taken earlier keeps the old text. loadIcon
 * turns a file-name constant into an ImageIcon through ImageFactory, resolving it relative to this
 * package. getGenericPath reads such a resource into a byte array through a Decrypt stream
 * wrapper.
 */
package belsatec.res;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

import cyrerex.ImageFactory;

import ralradex.tools.Obfuscator;
import ralradex.tools.RxRes;

/**
 * Every member is static and the constructor is private, so the class is only ever used through
 * its name. It extends RxRes so that reload can call getResBundle and getResString without
 * qualification. Those inherited helpers, not this class, decide what a lookup yields when the
 * bundle or a key is absent.
 */
public class ResBase extends RxRes {
    /** Name of the generic implant file */
    public static final String GENERIC_IMPLANT_STL = "generic_implant.stlo";
    /**
     * Paired with GENERIC_IMPLANT_STL: the same base name with a different extension. Both are
     * compile-time constants, so another class that reads them gets the text inlined into its own
     * code and does not trigger this class's static initializer or the bundle load.
     */
    public static final String GENERIC_IMPLANT_VOX = "generic_implant.voxo";
    /**
     * A bare folder name with no separator. Nothing in this class joins it to a parent directory,
     * so building a full path from it is left to the caller.
     */
    public static final String FOLDER_GENERIC = "generic";
    
    /**
     * Unlike the names above, this field is not final, so any code may assign a new default and
     * every later reader sees it. reload does not reset it. Because it is not a constant, reading
     * it from another class does trigger the static initializer.
     */
    public static double GENERIC_IMPLANT_LENGTH = 8.0;
    /**
     * Mutable in the same way as GENERIC_IMPLANT_LENGTH. With the initial values the length is 8.0
     * / 4.0 = 2 times the diameter, a ratio that holds only until either field is reassigned.
     */
    public static double GENERIC_IMPLANT_DIAM = 4.0;

    /** Small application icon */
    public static final String ICON_ROMEXIS_S = "romexis_icon_s.png";
    /** Application icon */
    public static final String ICON_ROMEXIS = "romexis_icon.png";
    
    /** Banner for Romexis Java application */
    public static final String I_JAVA_SPLASH_ROMEXIS_V4 = "rss4.png";
    /**
     * Splash file names are plain strings and become images only when passed to loadIcon or
     * another loader. The extension has to be part of the constant, because loadIcon appends
     * nothing to the name it is given.
     */
    public static final String I_SPLASH_ROMEXIS = "romexis_splash.png";
    /**
     * Differs from I_SPLASH_ROMEXIS only by the _black suffix in the file name. Nothing in this
     * class chooses between the two, so the choice is made by whoever loads them.
     */
    public static final String I_SPLASH_ROMEXIS_BLACK = "romexis_splash_black.png";

    /** Icon for a closing buttons */
    public static final String ICON_CLOSE = "icon_close.png";

    /** Icon for opening buttons */
    public static final String ICON_OPEN_FILE = "i_open_file.png";
    /**
     * The _S and _H constants reuse the base name of ICON_OPEN_FILE with a lower-case suffix. For
     * loadIcon to find each variant, i_open_file.png, i_open_file_s.png and i_open_file_h.png must
     * all sit in belsatec/res.
     */
    public static final String ICON_OPEN_FILE_S = "i_open_file_s.png";
    public static final String ICON_OPEN_FILE_H = "i_open_file_h.png";

    /** Icon for table template */
    public static final String ICON_DELETE = "icon_delete.gif";
    /**
     * These are GIF files, unlike most icons here. The extension is part of the constant, so
     * converting one file to PNG means editing its constant as well.
     */
    public static final String ICON_DELETE_S = "icon_delete_s.gif";
    public static final String ICON_SORT_UP = "icon_sort_up.gif";
    public static final String ICON_SORT_DOWN = "icon_sort_down.gif";
    
    /**
     * Like every file-name constant in this class, the string is matched exactly by
     * Class.getResource. A jar entry lookup is case-sensitive, so a file renamed only in case
     * stops resolving and yields a null URL.
     */
    public static final String I_ZOOM_IN_ONCE_16 = "i_zoom_in_once_16.gif";
    public static final String I_ZOOM_OUT_ONCE_16 = "i_zoom_out_once_16.gif";
    
    /**
     * There are two sets of arrow icons. The constants with 9 in their name point at files with 9
     * in theirs. I_INC_UP, I_INC_UP_S, I_INC_DOWN and I_INC_DOWN_S carry no number, yet they point
     * at the files with 11, so the constant name alone does not show which file is loaded.
     */
    public static final String I_INC_UP_9 = "i_arrow_up_9_primary.png";
    /**
     * The _S constants of the arrow family map to files ending in _selected, not _s as in the
     * open-file and toolbar icons. The suffix rule therefore differs between icon families and has
     * to be checked per family.
     */
    public static final String I_INC_UP_9_S = "i_arrow_up_9_selected.png";
    public static final String I_INC_DOWN_9 = "i_arrow_down_9_primary.png";
    public static final String I_INC_DOWN_9_S = "i_arrow_down_9_selected.png";
    /**
     * For example, loadIcon(I_INC_UP) looks up the name i_arrow_up_11_primary.png relative to this
     * class, which is belsatec/res/i_arrow_up_11_primary.png on the classpath.
     */
    public static final String I_INC_UP = "i_arrow_up_11_primary.png";
    public static final String I_INC_UP_S = "i_arrow_up_11_selected.png";
    public static final String I_INC_DOWN = "i_arrow_down_11_primary.png";
    public static final String I_INC_DOWN_S = "i_arrow_down_11_selected.png";
    
    /**
     * A toolbar icon in three variants sharing one base name: no suffix, _h and _s. The file names
     * use lower-case suffixes while the constants use upper-case ones.
     */
    public static final String I_TOOLBAR_MOD = "i_toolbar_mod.png";
    public static final String I_TOOLBAR_MOD_H = "i_toolbar_mod_h.png";
    public static final String I_TOOLBAR_MOD_S = "i_toolbar_mod_s.png";
    
    /**
     * I_ROUNDED_CORNER_LEFT maps to the file with no side in its name. Only the right-hand
     * constant's file carries _right, so searching the resource folder for "left" finds nothing.
     */
    public static final String I_ROUNDED_CORNER_LEFT = "i_rounded_corner.png";
    public static final String I_ROUNDED_CORNER_RIGHT = "i_rounded_corner_right.png";
    
    /**
     * The S_16 in I_FILM_S_16 matches the small16 part of its file. I_PATIENT_INFO_S_16 maps to
     * patient_info16.png, which lacks the i_ prefix most icon files here use, so find the file by
     * the string and not by the constant name.
     */
    public static final String I_FILM_S_16 = "i_film_small16.png";
    public static final String I_PATIENT_INFO_S_16 = "patient_info16.png";
    public static final String I_STACK = "i_stack.png";
    public static final String I_FOLDER_EXPANDED = "i_folder_expanded.png";
	
	
	// -----------------------------------------------
	//			UI labels
	// -----------------------------------------------
	public static String L_VIRTUAL_CLINIC;

	
	// -----------------------------------------------
	//			UI titles
	// -----------------------------------------------
	public static String T_STUDY;

	
	// -----------------------------------------------
	//			   Messages
	// -----------------------------------------------
	public static String T_IMAGES_CANT_BE_ADDED_IN_MAXIMIZED_STATE;
	/**
	 * These message fields have no initializer, so each starts as null and gets text only from
	 * reload. Class initialization completes before any other class can read them, so outside code
	 * sees loaded values. A field declared without a matching line in reload stays null for every
	 * caller.
	 */
	public static String T_IMAGE_IS_ALREADY_IN_THE_STUDY;
	public static String T_NO_FREE_SLOT_FOUND_IN_THE_STUDY;
	public static String T_FAILED_TO_UPDATE_THUMBNAIL_FOR_THE_IMAGE;
	public static String T_INACTIVATING_DIRECTLY_FROM_STUDY_IS_NOT_SUPPORTED;
	public static String T_DELETING_DIRECTLY_FROM_STUDY_IS_NOT_SUPPORTED;
	public static String T_ONLY_PHOTOS_CAN_BE_ASSIGNED;
	public static String T_MOVING_IMAGE_DIRECTLY_FROM_STUDY_IS_NOT_SUPPORTED;
	public static String T_ONLY_TOPMOST_IMAGES_CAN_BE_ARRANGED;
	public static String T_ARRANGE_IMAGES;
	public static String T_INCOMPATIBLE_IMAGE_TYPES;
	public static String T_MOVE_IMAGE;
	public static String T_SWAP_IMAGES;
	public static String T_ARRANGE_IMAGES_IN_STUDY;
	public static String T_DETACH_IMAGE_FROM_STUDY;
	public static String T_DETACH_IMAGE;
	public static String T_STUDY_IS_LOCKED;
	public static String T_IMAGE_IS_LOCKED;
	
	
    // -----------------------------------------------
	//			D E S E  L A B E L S
	// -----------------------------------------------
	
    public static String T_SC_SUCCESS;
    /** Unknown failure */
    public static String T_SC_UNKNOWN_FAILURE;
    /**
     * Each T_SC_ label is read under its own key in reload's textual-labels block, so the text for
     * one status can be translated or changed without affecting the others.
     */
    public static String T_SC_PROCESSING_FAILURE;
    public static String T_SC_NO_SUCH_OBJECT_INSTANCE;
    public static String T_SC_RESOURCE_LIMITATION;
    public static String T_SC_REFERENCED_SOP_CLASS_NOT_SUPPORTED;
    public static String T_SC_CLASS_INSTANCE_CONFLICT;
    public static String T_SC_DUPLICATE_TRANSACTION_UID;

    // Transfer syntax text
    /** Name (or similar text) for transfer syntax which does not have restrictions */
    public static String T_TS_NO_RESTRICTION;
    /** Name for Implicit VR Little Endian syntax */
    public static String T_TS_IMPLICIT_VR_LITTLE_ENDIAN;
    /** Name for Explicit VR Little Endian syntax */
    public static String T_TS_EXPLICIT_VR_LITTLE_ENDIAN;
    /** Name for Explicit VR Big Endian syntax */
    public static String T_TS_EXPLICIT_VR_BIG_ENDIAN;
    /**
     * Has no doc comment, unlike its siblings, but is filled the same way in the transfer-syntax
     * run of reload, between T_TS_EXPLICIT_VR_BIG_ENDIAN and T_TS_SUPPORTED_TRANSFER_SYNTAXES.
     */
    public static String T_TS_JPEG_LOSSLESS;
    /** Message title */
    public static String T_TS_SUPPORTED_TRANSFER_SYNTAXES;
    /** Message title */
	public static String T_TS_ATLEAST_ONE_MUST_BE_CHECKED;

	// Error messages
	/** Message title */
	public static String T_AE_ALREADY_EXISTS;
	/** Message title */
	public static String T_AE_FAILED_TO_INSERT;
	/** Message title */
	public static String T_AE_FAILED_TO_UPDATE;
	/** Message title */
	public static String T_IS_REQUIRED;
	
    /**
     * L_FILENAME here and L_FILE_NAME further down are separate fields backed by separate bundle
     * keys. A translation changed under one key leaves the other field's text unchanged.
     */
    public static String L_FOLDER;
    public static String L_FILENAME;
    /** Button label */
    public static String L_OK;
    /** Button label */
    public static String L_CANCEL;
    /** Label for image property table height */
    public static String L_HEIGHT;
    /** Image stack dialog title */
    public static String T_IMAGE_STACK;
    /** Image stack dialog title */
    public static String T_IMAGE_OPEN;
    /**
     * Like every label here, these are public and non-final, so code can overwrite one directly.
     * The next call to reload replaces such an override with the bundle text again.
     */
    public static String T_HOW_TO_OPEN_STACK;
    public static String T_WHICH_IMAGES_TO_MOVE;
    public static String T_WHOLE_STACK;
    public static String T_CURRENT_LAYER;
    public static String T_MIDDLE_LAYER;
    public static String T_TOP_LAYER;
    public static String T_OPEN_ALL_STACK_IMAGES;
    public static String T_OPEN_AS_A_STACK;
	
    /**
     * Measurement labels. reload assigns them as one block in the same order as declared here,
     * which is not true for every group in this class.
     */
    public static String L_MIN;
    public static String L_MAX;
    public static String L_AVERAGE;
    public static String L_STD_DEV;
    public static String L_AIRWAY_MIN_AREA;
    public static String L_AIRWAY_MAX_AREA;
    public static String L_LTA;
    
    // Archive
    /** Folder selection dialog title */
    public static String T_SELECT_ARCHIVE_FOLDER;
    /** Error message */
    public static String E_IMAGE_RETRIEVE_FAILED;
    /** Error message */
    public static String E_CANT_FIND_PATH_ATT;
    /** Error message */
	public static String E_CANT_FIND_IMAGE_FILE;
    /** Error message */
	public static String E_INVALID_ARCHIVE_PATH;
    /** Error message */
	public static String E_CANT_CREATE_ARCHIVE_FOLDER;
    /** Error message */
	public static String E_CANT_COPY_FILE;
    /** Error message */
	public static String E_CANT_DELETE_FILE;
    /** Error message */
	public static String E_FAILED_TO_UPDATE_DB;
	
	/**
	 * Plan-ID messages. reload fills them right after the archive error messages, in declaration
	 * order.
	 */
	public static String E_FAILED_TO_CHECK_IF_PATIENT_PLANID_IN_USE;
	public static String E_FAILED_TO_CHECK_IF_USER_PLANID_IN_USE;
	public static String E_PLANID_ALREADY_IN_USE;
	
	
	/**
	 * Toolbar appearance labels, assigned in reload immediately after the plan-ID messages.
	 */
	public static String L_IMAGE_TOOLBAR_COLOR;
	public static String L_IMAGE_TOOLBAR_WIDTH;
	
	public static String L_IGNORED_BD;
	
	/**
	 * Image-property labels. L_SUCCESS, L_FAILED and L_FAILURE are three distinct keys, so the
	 * bundle must supply each translation separately even where the wording is close.
	 */
	public static String L_IMAGE_PROPERTIES;
	public static String L_EXPOSURE_DATE;
	public static String L_FILE_INFO;
	public static String L_IMAGE_IS_SCHEDULED_TO_BE_STORED;
	public static String L_STORAGE_STATUS;
	public static String L_DESTINATION;
	public static String L_COMMITMENT;
	public static String L_SUCCESS;
	public static String L_FAILED;
	public static String L_FAILURE;
	public static String L_STATUS;
	public static String L_COMMENTS;
	public static String L_SENSOR_ORIENTATION;
	public static String L_FLIP_HORIZONTALLY;
	public static String L_MIRROR;
	public static String L_XRAY_PARAMETERS;
	public static String L_ORIGINAL_IMAGE;
	public static String L_ORIENTATION;
	
	/**
	 * Toolbar titles, followed by the toolbar menu actions. reload loads them as two consecutive
	 * groups in declaration order.
	 */
	public static String L_TOOLBAR_PRINTEDITOR_HORIZONTAL;
	public static String L_TOOLBAR_2DIMAGING_HORIZONTAL;
	public static String L_TOOLBAR_2DIMAGING_VERTICAL;
	public static String L_TOOLBAR_2DIMAGING_TITLE;
	public static String L_TOOLBAR_2DIMAGING_PROCESSING;
	public static String L_TOOLBAR_3DIMAGING_HORIZONTAL;
	
	public static String L_TOOLBAR_TOOLBARS;
	public static String L_TOOLBAR_HIDE_ALL;
	public static String L_TOOLBAR_SHOW_ALL;
	public static String L_TOOLBAR_RESET_TOOLBARS;
	public static String L_TOOLBAR_SHOW_LABELS;
	public static String L_TOOLBAR_SHOW_BORDERS;
	public static String L_TOOLBAR_CUSTOMIZE;
	public static String L_TOOLBAR_RESET_TOOLBAR;
	
	/**
	 * Image-source labels. Only their text lives here; nothing in this class maps a stored source
	 * value to one of these fields.
	 */
	public static String L_CR_SCANNER;
	public static String L_DICOM;
	public static String L_IMPORTED;
	public static String L_PM_CAMERA;
	public static String L_PM_SENSOR;
	public static String L_TWAIN;
	public static String L_MROMEXIS;
	public static String L_OTHER;
	
	/**
	 * Imaging-parameter labels, the largest run in reload. Fields from L_ALL_PARAMETERS through
	 * L_TOMO_JAW_BOTH are assigned one after another in the same order as declared, so a missing
	 * line shows up when the two lists are compared side by side.
	 */
	public static String L_ALL_PARAMETERS;
	public static String L_DIDAPI_PARAMETERS;
	public static String L_IMAGE_PARAMETERS;
	public static String L_DICOM_PARAMETERS;
	public static String L_DEVICE_ID;
	public static String L_NUMBER_OF_FRAMES;
	public static String L_PROGRAM;
	public static String L_PROGRAM_MAIN_NAME;
	public static String L_PROGRAM_SUB_NAME;
	public static String L_CHILD_MODE;
	public static String L_JAW_SIZE;
	public static String L_JAW_SIZE_LARGE;
	public static String L_JAW_SIZE_NARROW;
	public static String L_JAW_SIZE_NORMAL;
	public static String L_JAW_SHAPE;
	public static String L_JAW_SHAPE_SQUARE;
	public static String L_JAW_SHAPE_PROTRUSIVE;
	public static String L_JAW_SHAPE_NORMAL;
	public static String L_MAGNIFICATION;
	public static String L_LAYER_POSITION;
	public static String L_SEGMENTATION_MASK_X;
	public static String L_SEGMENTATION_MASK_Y;
	public static String L_LEFT_ANGLE;
	public static String L_LEFT_POS;
	public static String L_RIGHT_ANGLE;
	public static String L_RIGHT_POS;
	public static String L_TOMO_TYPE;
	public static String L_TOMO_SIDE;
	public static String L_TOMO_SIZE;
	public static String L_TOMO_TARGET;
	public static String L_TOMO_X;
	public static String L_TOMO_Y;
	public static String L_TOMO_DISTANCE;
	public static String L_TOMO_LAYER_THICKNESS;
	public static String L_TOMO_ANGLE;
	public static String L_TOMO_JAW;
	public static String L_DEVICE_NAME;
	public static String L_SW_VERSION;
	public static String L_RESOLUTION;
	public static String L_PA_RULER;
	public static String L_FRAME;
	public static String L_TOMO_NARROW;
	public static String L_TOMO_TRANS;
	public static String L_TOMO_LEFT;
	public static String L_TOMO_RIGHT;
	public static String L_TOMO_SIZE_STANDARD;
	public static String L_TOMO_SIZE_FULL;
	public static String L_TOMO_JAW_UPPER;
	public static String L_TOMO_JAW_LOWER;
	public static String L_TOMO_JAW_BOTH;
	
	/**
	 * L_EQN_VALUE and L_IMAGE_CAPTURER are assigned together in reload, separated by a blank line
	 * from the image-source block that starts with L_IMAGE_SOURCE.
	 */
	public static String L_EQN_VALUE;
    public static String L_IMAGE_CAPTURER;
    public static String L_IMAGE_SOURCE;
    public static String L_CAPTURE_WORKSTATION;
    public static String L_IMAGE_INSTANCE_UID;
    public static String L_STUDY_INSTANCE_UID;
    public static String L_SERIES_INSTANCE_UID;

    /**
     * Image-metadata labels, including the cone and sensor entries. reload assigns them in
     * declaration order directly after L_SERIES_INSTANCE_UID.
     */
    public static String L_ROTATION_ANGLE;
    public static String L_MIRRORED;
    public static String L_TOOTH_SITES;
    public static String L_PREGNANT_DURING_EXPOSURE;
    public static String L_CONE;
    public static String L_CONE_SHORT;
    public static String L_CONE_LONG_ROUND;
    public static String L_CONE_RECT_B0;
    public static String L_CONE_RECT_B1;
    public static String L_CONE_RECT_B2;
    public static String L_CONE_RECT_35;
    public static String L_SENSOR_TYPE;
    public static String L_LAYER;
    public static String L_CROP;
    
    /** Error message */
    public static String ERR_IMAGE_TYPE_REQUIRED;
    /**
     * Has no doc comment. reload loads it under its own name right after ERR_IMAGE_TYPE_REQUIRED.
     */
    public static String MSG_UID_EXISTS;
    /** Message when failed to decode image when opening file or Dialog*/
	public static String ERR_FAILED_TO_DECODE_IMAGE;
	/** Message when failed to read image from a file */
	public static String ERR_FAILED_TO_READ_FILE;
	/** Message is shown when some open operation is called but the corresponding file does not exists */
    public static String MSG_FILE_NOT_FOUND;
	public static String ERR_FAILED_TO_READ_DICOM_FILE;
	public static String MSG_READING_DATA;
	/** Message when try to reopen another TWAIN import during an unfinished import */
	public static String MSG_CANCEL_TWAIN_IMPORT;
	/**
	 * Each import-cancel entry is a message plus a label under separate keys, loaded back to back
	 * in reload. A dialog that needs both must read both fields.
	 */
	public static String L_CANCEL_TWAIN_IMPORT;
	
	public static String MSG_CANCEL_PROSCANNER_IMPORT;
	public static String L_CANCEL_PROSCANNER_IMPORT;

	public static String MSG_CONVERT_TO_GRAYSCALE;
	
	/** Message */
	public static String MSG_IMAGE_SAVE_FAILED;
	
	/**
	 * Verification and TLS labels. L_INVALID_PORT_NUMBER is only text; no port value is checked
	 * anywhere in this class.
	 */
	public static String L_DICOM_VERIFICATION;
	public static String L_VERIFICATION_THROUGH_CLIENT;
	public static String L_VERIFICATION_THROUGH_SERVER;
	public static String L_INVALID_PORT_NUMBER;
	public static String L_VERIFICATION_FAILED;
	public static String L_VERIFICATION_SUCCESSFUL;
	
	public static String L_TLS_SETTINGS;
	public static String L_NO_CLIENT_CERTIFICATE;
	public static String L_IGNORE_PEER_CERT;
	
	public static String L_COULD_NOT_CONNECT;
	
	public static String L_CLOUD_SOURCE;
	public static String L_CLOUD_SETUP;
	
	public static String T_PATIENT_INFO;
	public static String L_PARAMETER;
	public static String L_VALUE;
	public static String L_SAVE_CHANGES;
	
	/**
	 * Read from the key L_TALTALOR_ONLINE. The same word appears in L_CHECK_TALTALOR_ONLINE, which
	 * is a separate key with its own text.
	 */
	public static String L_TALTALOR_ONLINE;
	
	/**
	 * Cloud transfer error and completion texts. The bundle keys keep the ERR_ and MSG_ prefixes
	 * exactly as in the field names, so the properties entries must use the prefixed form.
	 */
	public static String ERR_DOWNLOAD_FAILED;
	public static String ERR_UPLOAD_FAILED;
	public static String ERR_RECEIVERS_CLOUD_ACCOUNT_IS_MISSING;
	public static String ERR_CONNECTION_ERROR;
	public static String ERR_RECEIVER_ADDRESS_IS_MISSING;
	public static String MSG_DOWNLOAD_COMPLETED;
	public static String MSG_IMPORT_COMPLETED;
	
	/**
	 * Cloud case list, account and login labels. L_CROWN_FILES_MISSING, declared much further
	 * down, is assigned in the middle of this group in reload, so search reload by name rather
	 * than by position.
	 */
	public static String L_DELETE_IN_PROGRESS;
	public static String L_TRANSFER_IN_PROGRESS;
	public static String L_DOWNLOAD_IN_PROGRESS;
	public static String L_UPLOADED;
	public static String L_DOWNLOADED;
	public static String L_CASE_CREATED;
	public static String L_ACTIVE_CASES;
	public static String L_DOWNLOAD;
	public static String L_DELETED;
	public static String L_OBSOLETE;
	public static String L_SIZE;
	public static String L_UPDATED_DATE;
	public static String L_COMMENT;
	public static String L_NEW_CASE;
	public static String L_CASE_HISTORY;
	public static String L_USER_ACCOUNT;
	public static String L_LOG_LIST;
	public static String L_SEND_TO;
	public static String L_RECENT;
	public static String L_PATIENT;
	public static String L_INCLUDE_VIEWER;
	public static String L_PACKAGE_SIZE_ESTIMATE;
	/**
	 * L_KB and L_MB are unit texts only. Any arithmetic that picks one of them for a size is done
	 * by the caller, not here.
	 */
	public static String L_KB;
	public static String L_MB;
	public static String L_SEND;
	public static String L_RESEND;
	public static String L_USER;
	public static String L_TEST_CONNECTION;
	public static String L_PACKAGE_SIZE;
	public static String L_CALCULATES;
	public static String L_USERNAME;
	public static String L_PASSWORD;
	public static String L_LOGIN;
	public static String L_CLOUD_LOGIN;
	public static String MSG_OPEN_CASE_FOR_VIEWING;
	public static String L_CASE;
	public static String L_SENDER;
	public static String L_SEND_AS_VIEWER_IMG;
	public static String L_ACCOUNT_USAGE;
	public static String L_NEW_PATIENT;
	public static String E_FAILED_TO_EXTRACT;
	public static String L_CHECK_YOUR_PASSWORD;
	
	/**
	 * Each order message is split across LINE1 to LINE3 keys. Nothing here joins them, so a caller
	 * that wants the whole message must combine the three fields itself.
	 */
	public static String MSG_ORDER_NOT_VALID_LINE1;
	public static String MSG_ORDER_NOT_VALID_LINE2;
	public static String MSG_ORDER_NOT_VALID_LINE3;
	public static String MSG_ORDER_ORDER_FULL_LINE1;
	public static String MSG_ORDER_ORDER_FULL_LINE2;
	public static String MSG_ORDER_ORDER_FULL_LINE3;
	
	/**
	 * Server and network failure texts. L_PATIENT_WITH_SAME_NAME_ALREADY_EXISTS2 here and
	 * L_PATIENT_WITH_SAME_NAME_ALREADY_EXISTS further down are different keys holding independent
	 * texts.
	 */
	public static String L_SERVER_UNDER_MAINTENANCE;
	public static String L_CHECK_TALTALOR_ONLINE;
	public static String L_WRONG_CREDENTIALS;
	public static String L_SERVER_DENIED;
	public static String L_CHECK_SERVER_AND_PORT;
	public static String E_SERVER_UNABLE_TO_PROCESS;
	public static String L_TRY_AGAIN_LATER;
	public static String E_CLOUD_SERVER_NOT_REACHED;
	public static String L_CLOUD_CHECK_CABLE_CONNECTIONS;
	public static String E_UNDER_HEAVY_TRAFFIC;
	public static String E_NO_CONTENT_RECEIVED;
	public static String L_CHECK_NETWORK_AND_PROXY;
	public static String L_PATIENT_WITH_SAME_NAME_ALREADY_EXISTS2;
	public static String L_CLOUD_CASE_NO_AVAILABLE;
	public static String E_KEY_EXPORT_FAILED;
	
	/**
	 * Cloud package content labels. L_IMAGE and L_IMAGES are separate keys, so the singular and
	 * plural forms both come from the bundle; nothing adds a suffix.
	 */
	public static String L_FILE_NAME;
	public static String L_FORMAT;
	public static String L_FILE_DATE;
	public static String L_ATTACHMENT_DATE;
	public static String L_ADDED_BY;
	public static String L_CLOUD_PACKAGE_CONTENTS;
	public static String L_IMAGES;
	public static String L_IMAGE;
	public static String L_2D_IMPORT;
	public static String L_3D_IMPORT;
	public static String L_SMILE_DESIGN_IMPORT;
	public static String L_MODEL_ANALYSER_IMPORT;
	public static String L_SEMD_PROCESSED;
	public static String L_SURFACE_MODELS;
	public static String L_ATTACHMENTS;
	public static String L_CASE_DESCRIPTION;
	public static String L_SEND_EMAIL_DL_LINK;
	public static String L_INCLUDE_ROMEXIS_VIEWER;
	public static String L_ADD;
	public static String L_REMOVE;
	public static String L_SELECT_ATTACHMENTS;
	
	/**
	 * Quota and upload-result texts. reload assigns them as one block in declaration order, after
	 * the attachment labels.
	 */
	public static String L_CLOUD_ORDER_INACTIVE;
	public static String L_CLOUD_QUOTA_EXCEEDED;
	public static String MSG_CASE_UPLOADED;
	public static String MSG_MONITOR_PROCESS;
	public static String L_ADDITIONAL;
	
	/**
	 * Contact and receiver-status texts. reload loads them in two runs split by a blank line, but
	 * still in declaration order.
	 */
	public static String L_CONTACTS;
	public static String L_REVERSE_CHARGED;
	public static String L_SELECT_CONTACT;
	public static String MSG_RECEIVER_INACTIVE;
	public static String MSG_RECEIVER_QUOTA_EXCEEDED;
	public static String MSG_CAN_STILL_SEND;
	public static String MSG_CLOUD_CASE_NOT_FOUND;
	public static String MSG_LOAD_CLOUD_CASE_AGAIN;
	public static String L_CLOUD_IMPORT_CANCELLED;
	public static String L_CLOUD_IMPORT_FAILED_PLEASE_RETRY;
	public static String L_SEND_IMAGE_AS_SHOWN;
	public static String L_SEND_SD_PROJECT;
	public static String L_SEND_SD_TO_ROMEXIS;
	
	/**
	 * Account, timeline and case-info labels. Each group is assigned in reload in the order
	 * declared, so the two lists line up one to one.
	 */
	public static String L_CLOUD_ACCOUNT_MANAGEMENT;
	public static String L_CLOUD_TIMELINE;
	public static String L_ADD_IMAGES_TO_CASE;
	
	public static String L_CASE_INFO;
	public static String L_FROM;
	public static String L_TO;
	public static String L_CREATED;
	public static String L_LAST_UPDATE;
	public static String L_OPEN_PATIENT;
	public static String L_BW_COMPATIBILITY_MODE;
	public static String L_SD_EXPORT_TYPE;
	
	public static String L_TODAY;
	public static String L_ALL;
	public static String L_ONLY_NEW;
	public static String L_INCOMING;
	public static String L_SENT;
	public static String L_FILTER_BY_CONTENT;
	public static String L_SHOW_OUTDATED;
	
	public static String L_CLOUD_CASES;
	public static String L_DISCARD_WITHOUT_SENDING;
	public static String MSG_YOU_MAY_CLOSE_DIALOG;
	public static String MSG_DONT_SHOW_DLG_NEXT_TIME;
	public static String L_CREATE_NEW_CASE;
	public static String L_CONTINUE_EXISTING_CASE;
	public static String L_REPLY_TO_CASE;
	public static String MSG_CREATE_NEW_CLOUD_CASE;
	public static String MSG_REPLY_TO_CLOUD_CASE;
	public static String L_AVAILABLE;
	public static String L_BYTES;
	public static String L_ACTIONS;
	
	public static String MSG_DL_AND_IMPORT_MISSING_DATA;
	public static String MSG_IMPORT_MISSING_DATA;
	public static String MSG_ENSURE_EMAILS_CORRECT_FORMAT;
	public static String MSG_CLOUD_SERVICES_TEMP_UNAVAILABLE;
	public static String L_SEND_IN_DICOM_FORMAT;
	public static String L_DOWNLOADED_BY_RECEIVER;
	public static String L_DISCARD_REPLY_WITHOUT_SENDING;
	
	/**
	 * Patient-ID validation messages. The checks that decide when to show them are not in this
	 * class; only the wording is held here.
	 */
	public static String MSG_PATIENT_ID_MISSING;
	public static String MSG_EXTERNAL_ID_MISSING;
	public static String MSG_PATIENT_WITH_IDENTICAL_ID;
	public static String MSG_IDENTICAL_EXTERNAL_ID;
	public static String MSG_ENTER_UNIQUE_ID;
	public static String MSG_SHOW_CADCAM_LIST;
	
	public static String E_CLOUD_IMPORT_FAILED;
	public static String E_COULD_NOT_RETRIEVE_CONTENT;
	
	public static String L_PROCESSED_AS_ON_SCREEN;
	public static String L_ORIGINAL_FORMAT;
	public static String L_EXTERNAL_CLOUD_USER;
	public static String L_UPDATE_CASE;
	public static String MSG_PATIENT_MISSING_CANNOT_REPLY;
	public static String MSG_SELECT_EXISTING_CASE;
	public static String L_SEND_TO_ROMEXIS;
	public static String L_SEND_TO_MROMEXIS_MOBILE;
	public static String MSG_UPDATING_VIEW;
	
	/**
	 * Field names and bundle keys are spelled identically, including
	 * MSG_PREVENT_LOSING_IMCOMING_CHANGES and MSG_RECOMMENTED_IMPORT_PREVIOUS_PARTS. Renaming one
	 * without the other breaks the link, and the field then gets whatever getResString gives for
	 * an unknown key.
	 */
	public static String MSG_PREVENT_LOSING_IMCOMING_CHANGES;
	public static String MSG_CAN_FORCE_CLOSE_AND_IMPORT;
	public static String MSG_OTHERWISE_CONTINUE_IMPORT;
	public static String MSG_PREVIOUS_PARTS_NOT_AVAILABLE;
	public static String MSG_SOME_PARTS_NOT_IMPORTED;
	public static String MSG_RECOMMENTED_IMPORT_PREVIOUS_PARTS;
	public static String MSG_CANNOT_REPLY_NOTE_STATUS;
	
	/**
	 * Import readiness, quota and key-generation texts, assigned by reload in one block together
	 * with the sender and receiver labels declared just below.
	 */
	public static String L_READY_TO_IMPORT;
	public static String L_QUOTA;
	public static String L_KEYS_GENERATED;
	public static String L_ONLY_FOR_WINDOWS;
	
	/**
	 * L_FROM_SENDER through L_SELECT_CASE are assigned in reload in the same run as
	 * L_READY_TO_IMPORT, without the blank line used between them here.
	 */
	public static String L_FROM_SENDER;
	public static String L_TO_RECEIVERS;
    public static String MSG_NO_CONNECTION_TO_CLOUD;
    public static String L_PLANID;
    public static String L_START_OR_SELECT_CASE;
    public static String MSG_NO_NEW_KEYS_UNTIL_USER_CREATED;
    public static String L_SELECT_CASE;
    
    /**
     * Labels whose names contain DDX are used as they stand; reload loads this group right after
     * L_SELECT_CASE.
     */
    public static String L_DDX_ACCOUNTS;
    public static String L_DDX_NEW_CASE_BUT;
    public static String L_DDX_EXISTING_CASE_BUT;
    public static String L_DDX_SELECTED_CASE;
    public static String L_DDX_SHARED_ACCOUNTS;
    
	/**
	 * Declared on its own here, but assigned in reload among the cloud case labels, right after
	 * L_SENDER.
	 */
	public static String L_CROWN_FILES_MISSING;
    
	/**
	 * Color and apply-to-all labels, assigned in reload after the DDX account labels and before
	 * the key management texts.
	 */
	public static String L_CHOOSE_COLOR;
	public static String L_APPLY_ALL_TYPES;
	public static String L_APPLY_ALL_HORZ_LENGTHS;
	public static String L_APPLY_ALL_VERT_LENGTHS;
	
	/**
	 * Key management labels. reload assigns everything from L_EXPORT_KEYS through
	 * L_ARE_YOU_SURE_AFTER_THIS_OLD_CLOUD_PACKAGES_CANNOT_BE_OPENED as one unbroken run, merging
	 * the four groups declared here.
	 */
	public static String L_EXPORT_KEYS;
	public static String L_IMPORT_KEYS;
	public static String L_GENERATE_NEW_KEYS;
	
	public static String L_FAILED_STORE_USERS_KEYS_TO_CLOUD;
	public static String L_CONNECTION_FAILED;
	public static String L_FAILED_STORE_USERS_KEYS_TO_DB;
	public static String L_FAILED_TO_CONNECT_CLOUD;
	public static String L_KEY_EXPORTED_TO;
	public static String L_AUTHENTICATION_FAILED;
	public static String L_WRONG_ACCOUNT_ID_OR_PW;
	public static String L_INVALID_KEY;
	public static String L_KEY_IMPORT_FAILED;
	public static String L_PW_FOR_CLOUD_IS_MISSING;
	public static String L_CLOUD_KEYS_ALREADY_MAPPED_TO_ANOTHER;
	public static String L_DO_YOU_WANT_TO_IMPORT_KEY_THIS_ACCOUNT;
	public static String L_USERNAME_OR_PW_FOR_CLOUD_IS_INCORRECT;
	public static String L_DO_YOU_WANT_TO_SAVE_KEYS_ANYWAY;
	public static String L_CANNOT_VALIDATE_CLOUD_LOGIN_CREDENTIALS;
	public static String L_IMPORT_NEW_KEY;
	
	public static String L_IGNORE;
	public static String L_CLOUD_PUB_KEY_DOES_NOT_CORRESPOND_GIVEN_PRIVATE_KEY;
	public static String L_DO_YOU_WANT_TO_IMPORT_NEW_KEY;

	public static String L_GENERATE_NEW_KEY_DATA_WILL_BE_LOST;
	public static String L_IGNORE_FOR_NOW;
	public static String L_YOU_ARE_ABOUT_TO_GENERATE_NEW_KEYS_FOR_CLOUD;
	public static String L_ARE_YOU_SURE_YOU_WANT_GENERATE_DATA_WILL_BE_LOST;
	public static String L_YOU_CAN_STILL_CANCEL_PROCESS_AT_THIS_POINT;
	public static String L_ARE_YOU_SURE_AFTER_THIS_OLD_CLOUD_PACKAGES_CANNOT_BE_OPENED;
	
	/**
	 * Patient-merge, case and send-option labels, loaded in reload straight after the
	 * key-generation confirmation texts.
	 */
	public static String L_PATIENT_WITH_SAME_NAME_ALREADY_EXISTS;
	public static String L_UNITE_WITH_SELECTED_PATIENT_OR_ADD_AS_NEW_PATIENT;
	public static String L_CASE_NAME;
	public static String L_ARRAY_SIZE;
	public static String L_SEND_ONLY_CADCAM_STLS;
	
	public static String L_SEND_NATIVE_PLANCAD;
	public static String MSG_CLOUD_SETTINGS_REQUIRE_RESTART;
	
	public static String L_ACCEPTS_REVERSE_CHARGES;
	public static String L_SEARCH_CONTACTS;
	public static String L_ADD_TO_CONTACTS;
	public static String L_MY_CONTACTS;
	public static String L_REMOVE_CONTACT;
	public static String L_CLOUD_CREDS_DONT_MATCH;
	public static String L_ALL_MODEL_FILES;
	public static String L_UPDATING_STATUS;
	
	public static String L_UPLOAD_IN_PROGRESS;
	public static String L_UPLOAD_FAILED;
	public static String L_DOWNLOADABLE;
	public static String L_DOWNLOAD_FAILED;
	public static String L_READY_TO_OPEN;
	public static String L_NEW;
	public static String L_IMPORTING_DATA;
	public static String L_DELETED_IN_CLOUD;
	public static String L_WAITING_FOR_RETRY;
	
	public static String MSG_DL_FAILED_FILE_NOT_IN_CLOUD;
	public static String L_RETRY_UPLOAD;
	
	public static String L_SEND_ONLY_CADCAM_PLYS;
	public static String L_SEND_CADCAM_LAB_FILES;
	
	public static String L_SEND_3SHAPE_LAB_FILES;
    
	/**
	 * MSG_VALUE_AT_LEAST and the other validation texts are loaded as fixed strings. If a number
	 * must appear in the message, the caller has to insert it; reload does no formatting.
	 */
	public static String L_CASE_FORMAT;
	public static String MSG_USE_HOLE_FILLING;
	public static String MSG_ONLY_NUMBERS_ALLOWED;
	public static String MSG_LENGTHS_CANNOT_BE_ZERO;
	public static String MSG_VALUE_AT_LEAST;
	
	/**
	 * MSG_EXTRACTIO_FAILED_CHECK_PW and MSG_EXTRACTIO_FAILED use this exact spelling as their
	 * bundle keys, so the properties entries must match it letter for letter.
	 */
	public static String MSG_ENTER_CLOUD_PW;
	public static String MSG_CASE_IMPORT_FROM_FILE_FAILED;
	public static String MSG_CHECK_THAT_FULL_DATA_IN_FILE;
	public static String MSG_EXTRACTIO_FAILED_CHECK_PW;
	public static String MSG_EXTRACTIO_FAILED;
	
	public static String L_ONLINE_USER;
	public static String L_ONLINE_USERPW;
	public static String L_ONLINE_DESCRIPTION1;
	public static String L_ONLINE_DESCRIPTION2;
	public static String L_ONLINE_SHOP_LINK;
	public static String L_ONLINE_ACCOUNT_GB;
	public static String L_ONLINE_CB_OTHER_ACC;
	public static String L_ONLINE_VERIFY;
	public static String L_ONLINE_SUBSCRIPTION_GB;
	public static String L_ONLINE_SUBSCR_USER;
	
	/**
	 * Editing-tool labels for hiding, brushes and undo history, loaded in reload in three short
	 * runs matching these declarations.
	 */
	public static String L_MOVE;
	public static String L_TURN_HIDING_ON;
	public static String L_TURN_HIDING_OFF;
	public static String L_RESTORE_DEFAULTS;
	public static String L_SOFTNESS;
	
	public static String L_WARP_BRUSH;
	public static String L_CLONE_BRUSH_OPTIONS;
	
	public static String L_NO_CHANGES;
	public static String L_UNDO_HISTORY;
	
	/**
	 * License and target-patient messages. reload fetches each once per call, so an open dialog
	 * that already copied the text does not see a later reload.
	 */
	public static String MSG_FUNCTION_NOT_AVAILABLE_EXPIRED_LIC;
	public static String MSG_TARGET_PATIENT_OPEN;
	
	/**
	 * Layout template labels, followed by a single operation-unavailable title that reload assigns
	 * in its own short block.
	 */
	public static String L_DEFAULT_LAYOUTS;
	public static String L_USER_TEMPLATES;
	public static String L_CUSTOM_ROW_LAYOUT;
	public static String L_CUSTOM_COLUMN_LAYOUT;
	public static String L_SET_AS_DEFAULT;
	
	
	public static String T_OPERATION_UNAVAILABLE;
	
	public static String L_ANNOTATION_TEXT;
	public static String L_ANNOTATION_EDIT_TEXT;
	
	public static String MSG_MA_QUICK_EXPORT_NOT_SUPPORTED;
	public static String MSG_QUICK_EXPORT_NOT_SUPPORTED;
	public static String L_EXPORT;
	public static String MSG_CHOOSE_TARGET_FOLDER_AND_FILE;
	
	public static String L_TRU_ABUTMENT_SEND;
	public static String MSG_TRU_ABUTMENT_INFO_TEXT_BEFORE_LINK;
	
	/**
	 * L_KEY_IMPORTED and L_UNLOCK_IMAGE sit among the CAD/CAM and sorting labels here and are
	 * loaded at the matching point in reload.
	 */
	public static String L_CADCAM_CASES;
	public static String L_STLS_FOR_CADCAM;
	public static String L_STL_FOR_CADCAM_MILL;
	public static String L_KEY_IMPORTED;
	public static String L_SORT_BY_TIME_DESCENDING;
	public static String L_SORT_BY_TIME_ASCENDING;
	public static String L_TYPE_IN_ID_OR_NAME;
	public static String L_UNLOCK_IMAGE;

	/**
	 * Keystore, certificate and private-key error texts, plus the alias prompts and delete
	 * confirmation. reload assigns them in the same order, in three small blocks.
	 */
	public static String MSG_KEYSTORE_ERROR;
	public static String MSG_CERTIFICATE_ERROR;
	public static String MSG_PRIVATE_KEY_ERROR;
	public static String L_CERTIFICATE_ALIAS;
	public static String MSG_CERTIFICATE_ALIAS_EMPTY;
	public static String MSG_CERTIFICATE_ALIAS_EXISTS;
	public static String L_CONFIRM_CERTIFICATE_DELETE;
	public static String MSG_CONFIRM_CERTIFICATE_DELETE;
	
	/**
	 * MSG_GENERATE_KEYS is declared last in this group, but reload assigns it first, before
	 * L_ACCOUNT_AND_PASSWORD. The order has no effect, because no assignment in reload reads
	 * another field.
	 */
	public static String L_ACCOUNT_AND_PASSWORD;
	public static String MSG_SIGN_UP_ONLINE;
	public static String MSG_IMPORT_KEYS;
	public static String MSG_EXPORT_KEYS;
	public static String MSG_GENERATE_KEYS;
	public static String L_IMPORT_KEY_FOR_THIS_ACCOUNT;
	
	
	/**
	 * BUT_ and SELECT_DDX_EXPORT_FORMAT break the usual L_, T_ and MSG_ prefix pattern. The bundle
	 * key is still exactly the field name.
	 */
	public static String T_SEND_TO_DDX;
	public static String BUT_CREATE_NEW_CASE;
	public static String BUT_ADD_TO_OPEN_CASE;
	public static String BUT_ADD_MORE_IMAGES;
	public static String L_SELECT_OPEN_CASE;
	public static String L_DDX_COLUMN_NAME;
	public static String L_DDX_COLUMN_CASE;
	public static String L_DDX_COLUMN_LAB;
	public static String SELECT_DDX_EXPORT_FORMAT;
	public static String L_DDX_WAITING_CASE;
	public static String L_SENDING_TO_DDX;
	public static String L_ITEMS_SEND_TO_DDX;
	public static String L_ITEM_SEND_ERROR;
	public static String L_CASE_CREATION_ERROR;
	public static String L_MISMATCH_CASES_SELECTED;
	public static String L_DDX_PRACTICE_ERROR;
	public static String L_DDX_CASE_WEB_LOAD_ERROR;
	public static String L_DDX_SENDING_IMAGES;
	public static String L_DDX_PORTAL_HYPERLINK;
	public static String L_DDX_ERROR_MESSAGE;
	public static String L_ERROR_CODE;
	public static String L_NO_OPEN_CASES;
	
	/**
	 * Last declared label; its assignment is also the last statement in reload.
	 */
	public static String L_SELECT_LEAST_ONE_IMAGE;
	
	// Load the localized strings when the class is first used
    static {
    	// Reading only a compile-time constant from another class, such as ICON_CLOSE, does not
    	// run this initializer, because the value is inlined at the caller. The first static
    	// method call, or the first read of a non-final field, does run it. If reload throws here,
    	// the JVM reports ExceptionInInitializerError and later uses of the class fail with
    	// NoClassDefFoundError.
    	reload();
    }

	/**
	 * Public, so it can run again after class initialization and overwrite every message field in
	 * place. It leaves the file-name constants and the implant dimensions untouched. Values that
	 * callers copied earlier, such as text already placed on a component, keep the old wording.
	 */
	public static void reload() {
    	// The bundle is fetched once per call and shared by every lookup below, so all fields
    	// filled in one pass come from the same bundle. If any lookup throws, the assignments
    	// after it are skipped and the earlier ones keep their new values.
    	ResourceBundle msgs = getResBundle(MESSAGE_FILE);
    	
    	L_VIRTUAL_CLINIC = getResString(msgs, "L_VIRTUAL_CLINIC");
    	
    	T_STUDY = getResString(msgs, "T_STUDY");
		
		//	---	MESSAGES
		T_IMAGES_CANT_BE_ADDED_IN_MAXIMIZED_STATE = getResString(msgs, "T_IMAGES_CANT_BE_ADDED_IN_MAXIMIZED_STATE");
		T_IMAGE_IS_ALREADY_IN_THE_STUDY = getResString(msgs, "T_IMAGE_IS_ALREADY_IN_THE_STUDY");
		T_NO_FREE_SLOT_FOUND_IN_THE_STUDY = getResString(msgs, "T_NO_FREE_SLOT_FOUND_IN_THE_STUDY");
		T_FAILED_TO_UPDATE_THUMBNAIL_FOR_THE_IMAGE = getResString(msgs, "T_FAILED_TO_UPDATE_THUMBNAIL_FOR_THE_IMAGE");
		T_INACTIVATING_DIRECTLY_FROM_STUDY_IS_NOT_SUPPORTED = getResString(msgs, "T_INACTIVATING_DIRECTLY_FROM_STUDY_IS_NOT_SUPPORTED");
		T_DELETING_DIRECTLY_FROM_STUDY_IS_NOT_SUPPORTED = getResString(msgs, "T_DELETING_DIRECTLY_FROM_STUDY_IS_NOT_SUPPORTED");
		T_ONLY_PHOTOS_CAN_BE_ASSIGNED = getResString(msgs, "T_ONLY_PHOTOS_CAN_BE_ASSIGNED");
		T_MOVING_IMAGE_DIRECTLY_FROM_STUDY_IS_NOT_SUPPORTED = getResString(msgs, "T_MOVING_IMAGE_DIRECTLY_FROM_STUDY_IS_NOT_SUPPORTED");
		T_ONLY_TOPMOST_IMAGES_CAN_BE_ARRANGED = getResString(msgs, "T_ONLY_TOPMOST_IMAGES_CAN_BE_ARRANGED");
		T_ARRANGE_IMAGES = getResString(msgs, "T_ARRANGE_IMAGES");
		T_INCOMPATIBLE_IMAGE_TYPES = getResString(msgs, "T_INCOMPATIBLE_IMAGE_TYPES");
		T_MOVE_IMAGE = getResString(msgs, "T_MOVE_IMAGE");
		T_SWAP_IMAGES = getResString(msgs, "T_SWAP_IMAGES");
		T_ARRANGE_IMAGES_IN_STUDY = getResString(msgs, "T_ARRANGE_IMAGES_IN_STUDY");
		T_DETACH_IMAGE_FROM_STUDY = getResString(msgs, "T_DETACH_IMAGE_FROM_STUDY");
		T_DETACH_IMAGE = getResString(msgs, "T_DETACH_IMAGE");
		T_STUDY_IS_LOCKED = getResString(msgs, "T_STUDY_IS_LOCKED");
		T_IMAGE_IS_LOCKED = getResString(msgs, "T_IMAGE_IS_LOCKED");

		
    	// Textual labels
        T_SC_SUCCESS = getResString(msgs, "T_SC_SUCCESS");
        T_SC_UNKNOWN_FAILURE = getResString(msgs, "T_SC_UNKNOWN_FAILURE");
        T_SC_PROCESSING_FAILURE = getResString(msgs, "T_SC_PROCESSING_FAILURE"); 
        T_SC_NO_SUCH_OBJECT_INSTANCE = getResString(msgs, "T_SC_NO_SUCH_OBJECT_INSTANCE"); 
        T_SC_RESOURCE_LIMITATION = getResString(msgs, "T_SC_RESOURCE_LIMITATION"); 
        T_SC_REFERENCED_SOP_CLASS_NOT_SUPPORTED = getResString(msgs, "T_SC_REFERENCED_SOP_CLASS_NOT_SUPPORTED"); 
        T_SC_CLASS_INSTANCE_CONFLICT = getResString(msgs, "T_SC_CLASS_INSTANCE_CONFLICT"); 
        T_SC_DUPLICATE_TRANSACTION_UID = getResString(msgs, "T_SC_DUPLICATE_TRANSACTION_UID"); 
        T_TS_NO_RESTRICTION = getResString(msgs, "T_TS_NO_RESTRICTION");
        T_TS_IMPLICIT_VR_LITTLE_ENDIAN = getResString(msgs, "T_TS_IMPLICIT_VR_LITTLE_ENDIAN");
        T_TS_EXPLICIT_VR_LITTLE_ENDIAN = getResString(msgs, "T_TS_EXPLICIT_VR_LITTLE_ENDIAN");
        T_TS_EXPLICIT_VR_BIG_ENDIAN = getResString(msgs, "T_TS_EXPLICIT_VR_BIG_ENDIAN");
        T_TS_JPEG_LOSSLESS = getResString(msgs, "T_TS_JPEG_LOSSLESS");
        T_TS_SUPPORTED_TRANSFER_SYNTAXES = getResString(msgs, "T_TS_SUPPORTED_TRANSFER_SYNTAXES");
        T_TS_ATLEAST_ONE_MUST_BE_CHECKED = getResString(msgs, "T_TS_ATLEAST_ONE_MUST_BE_CHECKED");
		T_AE_ALREADY_EXISTS = getResString(msgs, "T_AE_ALREADY_EXISTS");
		T_AE_FAILED_TO_INSERT = getResString(msgs, "T_AE_FAILED_TO_INSERT");
		T_AE_FAILED_TO_UPDATE = getResString(msgs, "T_AE_FAILED_TO_UPDATE");
		T_IS_REQUIRED = getResString(msgs, "T_IS_REQUIRED");
        
        L_FOLDER = getResString(msgs, "L_FOLDER");
        L_FILENAME = getResString(msgs, "L_FILENAME");
        L_OK = getResString(msgs, "L_OK");
        L_CANCEL = getResString(msgs, "L_CANCEL");
        L_HEIGHT = getResString(msgs, "L_HEIGHT");
        T_IMAGE_STACK = getResString(msgs, "T_IMAGE_STACK");
        T_IMAGE_OPEN = getResString(msgs, "T_IMAGE_OPEN");
        T_HOW_TO_OPEN_STACK = getResString(msgs, "T_HOW_TO_OPEN_STACK");
        T_WHICH_IMAGES_TO_MOVE = getResString(msgs, "T_WHICH_IMAGES_TO_MOVE");
        T_WHOLE_STACK = getResString(msgs, "T_WHOLE_STACK");
        T_CURRENT_LAYER = getResString(msgs, "T_CURRENT_LAYER");
        T_MIDDLE_LAYER = getResString(msgs, "T_MIDDLE_LAYER");
        T_TOP_LAYER = getResString(msgs, "T_TOP_LAYER");
        T_OPEN_ALL_STACK_IMAGES = getResString(msgs, "T_OPEN_ALL_STACK_IMAGES");
        T_OPEN_AS_A_STACK = getResString(msgs, "T_OPEN_AS_A_STACK");
        
        // Measurement labels in the same order as declared, matching the block starting at L_MIN
        // above.
        L_MIN = getResString(msgs, "L_MIN");
        L_MAX = getResString(msgs, "L_MAX");
        L_AVERAGE = getResString(msgs, "L_AVERAGE");
        L_STD_DEV = getResString(msgs, "L_STD_DEV");
        L_AIRWAY_MIN_AREA = getResString(msgs, "L_AIRWAY_MIN_AREA");
        L_AIRWAY_MAX_AREA = getResString(msgs, "L_AIRWAY_MAX_AREA");
        L_LTA = getResString(msgs, "L_LTA");
        
        T_SELECT_ARCHIVE_FOLDER = getResString(msgs, "T_SELECT_ARCHIVE_FOLDER");
        E_IMAGE_RETRIEVE_FAILED = getResString(msgs, "E_IMAGE_RETRIEVE_FAILED");
        E_CANT_FIND_PATH_ATT = getResString(msgs, "E_CANT_FIND_PATH_ATT");
        E_CANT_FIND_IMAGE_FILE = getResString(msgs, "E_CANT_FIND_IMAGE_FILE");
        E_INVALID_ARCHIVE_PATH = getResString(msgs, "E_INVALID_ARCHIVE_PATH");
        E_CANT_CREATE_ARCHIVE_FOLDER = getResString(msgs, "E_CANT_CREATE_ARCHIVE_FOLDER");
        E_CANT_COPY_FILE = getResString(msgs, "E_CANT_COPY_FILE");
        E_CANT_DELETE_FILE = getResString(msgs, "E_CANT_DELETE_FILE");
        E_FAILED_TO_UPDATE_DB = getResString(msgs, "E_FAILED_TO_UPDATE_DB");
        
        E_FAILED_TO_CHECK_IF_PATIENT_PLANID_IN_USE = getResString(msgs, "E_FAILED_TO_CHECK_IF_PATIENT_PLANID_IN_USE");
        E_FAILED_TO_CHECK_IF_USER_PLANID_IN_USE = getResString(msgs, "E_FAILED_TO_CHECK_IF_USER_PLANID_IN_USE");
        E_PLANID_ALREADY_IN_USE = getResString(msgs, "E_PLANID_ALREADY_IN_USE");
        
        L_IMAGE_TOOLBAR_COLOR = getResString(msgs, "L_IMAGE_TOOLBAR_COLOR");
        L_IMAGE_TOOLBAR_WIDTH = getResString(msgs, "L_IMAGE_TOOLBAR_WIDTH");
        
        L_IGNORED_BD = getResString(msgs, "L_IGNORED_BD");
        
        L_IMAGE_PROPERTIES = getResString(msgs, "L_IMAGE_PROPERTIES");        
        L_EXPOSURE_DATE = getResString(msgs, "L_EXPOSURE_DATE");        
        L_FILE_INFO = getResString(msgs, "L_FILE_INFO");        
        L_IMAGE_IS_SCHEDULED_TO_BE_STORED = getResString(msgs, "L_IMAGE_IS_SCHEDULED_TO_BE_STORED"); 
        L_STORAGE_STATUS = getResString(msgs, "L_STORAGE_STATUS");         
        L_DESTINATION = getResString(msgs, "L_DESTINATION");         
        L_COMMITMENT = getResString(msgs, "L_COMMITMENT");         
		L_SUCCESS = getResString(msgs, "L_SUCCESS");
		L_FAILED = getResString(msgs, "L_FAILED");
		L_FAILURE = getResString(msgs, "L_FAILURE");		
        L_STATUS = getResString(msgs, "L_STATUS");        
        L_COMMENTS = getResString(msgs, "L_COMMENTS");        
        L_SENSOR_ORIENTATION = getResString(msgs, "L_SENSOR_ORIENTATION");        
        L_FLIP_HORIZONTALLY = getResString(msgs, "L_FLIP_HORIZONTALLY");        
        L_MIRROR = getResString(msgs, "L_MIRROR");        
        L_XRAY_PARAMETERS = getResString(msgs, "L_XRAY_PARAMETERS");        
        L_ORIGINAL_IMAGE = getResString(msgs, "L_ORIGINAL_IMAGE");
		L_ORIENTATION = getResString(msgs, "L_ORIENTATION");
		
		L_TOOLBAR_PRINTEDITOR_HORIZONTAL = getResString(msgs, "L_TOOLBAR_PRINTEDITOR_HORIZONTAL");
		L_TOOLBAR_2DIMAGING_HORIZONTAL = getResString(msgs, "L_TOOLBAR_2DIMAGING_HORIZONTAL");
		L_TOOLBAR_2DIMAGING_VERTICAL = getResString(msgs, "L_TOOLBAR_2DIMAGING_VERTICAL");
		L_TOOLBAR_2DIMAGING_TITLE = getResString(msgs, "L_TOOLBAR_2DIMAGING_TITLE");
		L_TOOLBAR_2DIMAGING_PROCESSING = getResString(msgs, "L_TOOLBAR_2DIMAGING_PROCESSING");
		L_TOOLBAR_3DIMAGING_HORIZONTAL = getResString(msgs, "L_TOOLBAR_3DIMAGING_HORIZONTAL");
		
		L_TOOLBAR_TOOLBARS = getResString(msgs, "L_TOOLBAR_TOOLBARS");
		L_TOOLBAR_HIDE_ALL = getResString(msgs, "L_TOOLBAR_HIDE_ALL");
		L_TOOLBAR_SHOW_ALL = getResString(msgs, "L_TOOLBAR_SHOW_ALL");
		L_TOOLBAR_RESET_TOOLBARS = getResString(msgs, "L_TOOLBAR_RESET_TOOLBARS");
		L_TOOLBAR_SHOW_LABELS = getResString(msgs, "L_TOOLBAR_SHOW_LABELS");
		L_TOOLBAR_SHOW_BORDERS = getResString(msgs, "L_TOOLBAR_SHOW_BORDERS");
		L_TOOLBAR_CUSTOMIZE = getResString(msgs, "L_TOOLBAR_CUSTOMIZE");
		L_TOOLBAR_RESET_TOOLBAR = getResString(msgs, "L_TOOLBAR_RESET_TOOLBAR");
		
		// Image-source labels assigned in declaration order; L_MROMEXIS and L_OTHER close the
		// block.
		L_CR_SCANNER = getResString(msgs, "L_CR_SCANNER");
		L_DICOM = getResString(msgs, "L_DICOM");
		L_IMPORTED = getResString(msgs, "L_IMPORTED");
		L_PM_CAMERA = getResString(msgs, "L_PM_CAMERA");
		L_PM_SENSOR = getResString(msgs, "L_PM_SENSOR");
		L_TWAIN = getResString(msgs, "L_TWAIN");
		L_MROMEXIS = getResString(msgs, "L_MROMEXIS");
		L_OTHER = getResString(msgs, "L_OTHER");
		
		// Start of the longest run of assignments. Its order matches the declarations from
		// L_ALL_PARAMETERS onward, so any field missing here stays null.
		L_ALL_PARAMETERS = getResString(msgs, "L_ALL_PARAMETERS");
		L_DIDAPI_PARAMETERS = getResString(msgs, "L_DIDAPI_PARAMETERS");
		L_IMAGE_PARAMETERS = getResString(msgs, "L_IMAGE_PARAMETERS");
		L_DICOM_PARAMETERS = getResString(msgs, "L_DICOM_PARAMETERS");
		L_DEVICE_ID = getResString(msgs, "L_DEVICE_ID");
		L_NUMBER_OF_FRAMES = getResString(msgs, "L_NUMBER_OF_FRAMES"); 
		L_PROGRAM = getResString(msgs, "L_PROGRAM");
		L_PROGRAM_MAIN_NAME = getResString(msgs, "L_PROGRAM_MAIN_NAME");
		L_PROGRAM_SUB_NAME = getResString(msgs, "L_PROGRAM_SUB_NAME");
		L_CHILD_MODE = getResString(msgs, "L_CHILD_MODE");
		L_JAW_SIZE = getResString(msgs, "L_JAW_SIZE");
		L_JAW_SIZE_LARGE = getResString(msgs, "L_JAW_SIZE_LARGE");
		L_JAW_SIZE_NARROW = getResString(msgs, "L_JAW_SIZE_NARROW");
		L_JAW_SIZE_NORMAL = getResString(msgs, "L_JAW_SIZE_NORMAL");
		L_JAW_SHAPE = getResString(msgs, "L_JAW_SHAPE");
		L_JAW_SHAPE_SQUARE = getResString(msgs, "L_JAW_SHAPE_SQUARE");
		L_JAW_SHAPE_PROTRUSIVE = getResString(msgs, "L_JAW_SHAPE_PROTRUSIVE");
		L_JAW_SHAPE_NORMAL = getResString(msgs, "L_JAW_SHAPE_NORMAL");
		L_MAGNIFICATION = getResString(msgs, "L_MAGNIFICATION");
		L_LAYER_POSITION = getResString(msgs, "L_LAYER_POSITION");
		L_SEGMENTATION_MASK_X = getResString(msgs, "L_SEGMENTATION_MASK_X");
		L_SEGMENTATION_MASK_Y = getResString(msgs, "L_SEGMENTATION_MASK_Y");
		L_LEFT_ANGLE = getResString(msgs, "L_LEFT_ANGLE");
		L_LEFT_POS = getResString(msgs, "L_LEFT_POS");
		L_RIGHT_ANGLE = getResString(msgs, "L_RIGHT_ANGLE");
		L_RIGHT_POS = getResString(msgs, "L_RIGHT_POS");
		L_TOMO_TYPE = getResString(msgs, "L_TOMO_TYPE");
		L_TOMO_SIDE = getResString(msgs, "L_TOMO_SIDE");
		L_TOMO_SIZE = getResString(msgs, "L_TOMO_SIZE");
		L_TOMO_TARGET = getResString(msgs, "L_TOMO_TARGET");
		L_TOMO_X = getResString(msgs, "L_TOMO_X");
		L_TOMO_Y = getResString(msgs, "L_TOMO_Y");
		L_TOMO_DISTANCE = getResString(msgs, "L_TOMO_DISTANCE");
		L_TOMO_LAYER_THICKNESS = getResString(msgs, "L_TOMO_LAYER_THICKNESS");
		L_TOMO_ANGLE = getResString(msgs, "L_TOMO_ANGLE");
		L_TOMO_JAW = getResString(msgs, "L_TOMO_JAW");
		L_DEVICE_NAME = getResString(msgs, "L_DEVICE_NAME");
		L_SW_VERSION = getResString(msgs, "L_SW_VERSION");
		L_RESOLUTION = getResString(msgs, "L_RESOLUTION");
		L_PA_RULER = getResString(msgs, "L_PA_RULER");
		L_FRAME = getResString(msgs, "L_FRAME");
		L_TOMO_NARROW = getResString(msgs, "L_TOMO_NARROW");
		L_TOMO_TRANS = getResString(msgs, "L_TOMO_TRANS");
		L_TOMO_LEFT = getResString(msgs, "L_TOMO_LEFT");
		L_TOMO_RIGHT = getResString(msgs, "L_TOMO_RIGHT");
		L_TOMO_SIZE_STANDARD = getResString(msgs, "L_TOMO_SIZE_STANDARD");
		L_TOMO_SIZE_FULL = getResString(msgs, "L_TOMO_SIZE_FULL");
		L_TOMO_JAW_UPPER = getResString(msgs, "L_TOMO_JAW_UPPER");
		L_TOMO_JAW_LOWER = getResString(msgs, "L_TOMO_JAW_LOWER");
		L_TOMO_JAW_BOTH = getResString(msgs, "L_TOMO_JAW_BOTH");
		

		// L_EQN_VALUE and L_IMAGE_CAPTURER are assigned as a pair before the metadata labels that
		// follow the blank line.
		L_EQN_VALUE = getResString(msgs, "L_EQN_VALUE");
		L_IMAGE_CAPTURER = getResString(msgs, "L_IMAGE_CAPTURER");
		
		L_IMAGE_SOURCE = getResString(msgs, "L_IMAGE_SOURCE");
		L_CAPTURE_WORKSTATION = getResString(msgs, "L_CAPTURE_WORKSTATION");
		L_IMAGE_INSTANCE_UID = getResString(msgs, "L_IMAGE_INSTANCE_UID");
		L_STUDY_INSTANCE_UID = getResString(msgs, "L_STUDY_INSTANCE_UID");
		L_SERIES_INSTANCE_UID = getResString(msgs, "L_SERIES_INSTANCE_UID");
		L_ROTATION_ANGLE = getResString(msgs, "L_ROTATION_ANGLE");
		L_MIRRORED = getResString(msgs, "L_MIRRORED"); 
		L_TOOTH_SITES = getResString(msgs, "L_TOOTH_SITES"); 
		L_PREGNANT_DURING_EXPOSURE = getResString(msgs, "L_PREGNANT_DURING_EXPOSURE"); 
		L_CONE = getResString(msgs, "L_CONE"); 
		L_CONE_SHORT = getResString(msgs, "L_CONE_SHORT"); 
		L_CONE_LONG_ROUND = getResString(msgs, "L_CONE_LONG_ROUND"); 
		L_CONE_RECT_B0 = getResString(msgs, "L_CONE_RECT_B0"); 
		L_CONE_RECT_B1 = getResString(msgs, "L_CONE_RECT_B1"); 
		L_CONE_RECT_B2 = getResString(msgs, "L_CONE_RECT_B2"); 
		L_CONE_RECT_35 = getResString(msgs, "L_CONE_RECT_35"); 
		L_SENSOR_TYPE = getResString(msgs, "L_SENSOR_TYPE"); 
		L_LAYER = getResString(msgs, "L_LAYER"); 
		L_CROP = getResString(msgs, "L_CROP"); 

		// EXTERNAL ORDER DICOM FILE
		ERR_IMAGE_TYPE_REQUIRED = getResString(msgs, "ERR_IMAGE_TYPE_REQUIRED");
		
		// DICOM UID NOT UNIQUE
		MSG_UID_EXISTS = getResString(msgs, "MSG_UID_EXISTS");

		// The file and image error messages are each loaded with a blank line between them; the
		// spacing has no effect on the result.
		ERR_FAILED_TO_DECODE_IMAGE = getResString(msgs, "ERR_FAILED_TO_DECODE_IMAGE");
		
		ERR_FAILED_TO_READ_FILE = getResString(msgs, "ERR_FAILED_TO_READ_FILE");
		
		MSG_FILE_NOT_FOUND = getResString(msgs, "MSG_FILE_NOT_FOUND");
		
		ERR_FAILED_TO_READ_DICOM_FILE = getResString(msgs, "ERR_FAILED_TO_READ_DICOM_FILE");
		
		MSG_READING_DATA = getResString(msgs, "MSG_READING_DATA");
		
		MSG_CANCEL_TWAIN_IMPORT = getResString(msgs, "MSG_CANCEL_TWAIN_IMPORT");
		L_CANCEL_TWAIN_IMPORT = getResString(msgs, "L_CANCEL_TWAIN_IMPORT");
		MSG_CANCEL_PROSCANNER_IMPORT = getResString(msgs, "MSG_CANCEL_PROSCANNER_IMPORT");
		L_CANCEL_PROSCANNER_IMPORT = getResString(msgs, "L_CANCEL_PROSCANNER_IMPORT");
		
		MSG_CONVERT_TO_GRAYSCALE = getResString(msgs, "MSG_CONVERT_TO_GRAYSCALE");
		
		MSG_IMAGE_SAVE_FAILED = getResString(msgs, "MSG_IMAGE_SAVE_FAILED");
		
		L_DICOM_VERIFICATION = getResString(msgs, "L_DICOM_VERIFICATION");
		L_VERIFICATION_THROUGH_CLIENT = getResString(msgs, "L_VERIFICATION_THROUGH_CLIENT");
		L_VERIFICATION_THROUGH_SERVER = getResString(msgs, "L_VERIFICATION_THROUGH_SERVER");
		L_INVALID_PORT_NUMBER = getResString(msgs, "L_INVALID_PORT_NUMBER");
		L_VERIFICATION_FAILED = getResString(msgs, "L_VERIFICATION_FAILED");
		L_VERIFICATION_SUCCESSFUL = getResString(msgs, "L_VERIFICATION_SUCCESSFUL");
		
		L_TLS_SETTINGS = getResString(msgs, "L_TLS_SETTINGS");
		L_NO_CLIENT_CERTIFICATE = getResString(msgs, "L_NO_CLIENT_CERTIFICATE");
		L_IGNORE_PEER_CERT = getResString(msgs, "L_IGNORE_PEER_CERT");
		
		L_COULD_NOT_CONNECT = getResString(msgs, "L_COULD_NOT_CONNECT");
		
		L_CLOUD_SOURCE = getResString(msgs, "L_CLOUD_SOURCE");
		L_CLOUD_SETUP = getResString(msgs, "L_CLOUD_SETUP");
		
		T_PATIENT_INFO = getResString(msgs, "T_PATIENT_INFO");
		
		L_PARAMETER = getResString(msgs, "L_PARAMETER");
		L_VALUE = getResString(msgs, "L_VALUE");
		L_SAVE_CHANGES = getResString(msgs, "L_SAVE_CHANGES");
		
		L_TALTALOR_ONLINE = getResString(msgs, "L_TALTALOR_ONLINE");
		
		// Cloud transfer errors and completion messages, loaded in the same order as declared.
		ERR_DOWNLOAD_FAILED = getResString(msgs, "ERR_DOWNLOAD_FAILED");
		ERR_UPLOAD_FAILED = getResString(msgs, "ERR_UPLOAD_FAILED");
		ERR_RECEIVERS_CLOUD_ACCOUNT_IS_MISSING = getResString(msgs, "ERR_RECEIVERS_CLOUD_ACCOUNT_IS_MISSING");
		ERR_CONNECTION_ERROR = getResString(msgs, "ERR_CONNECTION_ERROR");
		ERR_RECEIVER_ADDRESS_IS_MISSING = getResString(msgs, "ERR_RECEIVER_ADDRESS_IS_MISSING");
		MSG_DOWNLOAD_COMPLETED = getResString(msgs, "MSG_DOWNLOAD_COMPLETED");
		MSG_IMPORT_COMPLETED = getResString(msgs, "MSG_IMPORT_COMPLETED");
		
		L_DELETE_IN_PROGRESS = getResString(msgs, "L_DELETE_IN_PROGRESS");
		L_TRANSFER_IN_PROGRESS = getResString(msgs, "L_TRANSFER_IN_PROGRESS");
		L_DOWNLOAD_IN_PROGRESS = getResString(msgs, "L_DOWNLOAD_IN_PROGRESS");
		L_UPLOADED = getResString(msgs, "L_UPLOADED");
		L_DOWNLOADED = getResString(msgs, "L_DOWNLOADED");
		L_CASE_CREATED = getResString(msgs, "L_CASE_CREATED");
		L_ACTIVE_CASES = getResString(msgs, "L_ACTIVE_CASES");
		L_DOWNLOAD = getResString(msgs, "L_DOWNLOAD");
		L_DELETED = getResString(msgs, "L_DELETED");
		L_OBSOLETE = getResString(msgs, "L_OBSOLETE");
		L_SIZE = getResString(msgs, "L_SIZE");
		L_UPDATED_DATE = getResString(msgs, "L_UPDATED_DATE");
		L_COMMENT = getResString(msgs, "L_COMMENT");
		L_NEW_CASE = getResString(msgs, "L_NEW_CASE");
		L_CASE_HISTORY = getResString(msgs, "L_CASE_HISTORY");
		L_USER_ACCOUNT = getResString(msgs, "L_USER_ACCOUNT");
		L_LOG_LIST = getResString(msgs, "L_LOG_LIST");
		L_SEND_TO = getResString(msgs, "L_SEND_TO");
		L_RECENT = getResString(msgs, "L_RECENT");
		L_PATIENT = getResString(msgs, "L_PATIENT");
		L_INCLUDE_VIEWER = getResString(msgs, "L_INCLUDE_VIEWER");
		L_PACKAGE_SIZE_ESTIMATE = getResString(msgs, "L_PACKAGE_SIZE_ESTIMATE");
		L_KB = getResString(msgs, "L_KB");
		L_MB = getResString(msgs, "L_MB");
		L_SEND = getResString(msgs, "L_SEND");
		L_RESEND = getResString(msgs, "L_RESEND");
		L_USER = getResString(msgs, "L_USER");
		L_TEST_CONNECTION = getResString(msgs, "L_TEST_CONNECTION");
		L_PACKAGE_SIZE = getResString(msgs, "L_PACKAGE_SIZE");
		L_CALCULATES = getResString(msgs, "L_CALCULATES");
		L_USERNAME = getResString(msgs, "L_USERNAME");
		L_PASSWORD = getResString(msgs, "L_PASSWORD");
		L_LOGIN = getResString(msgs, "L_LOGIN");
		L_CLOUD_LOGIN = getResString(msgs, "L_CLOUD_LOGIN");
		MSG_OPEN_CASE_FOR_VIEWING = getResString(msgs, "MSG_OPEN_CASE_FOR_VIEWING");
		L_CASE = getResString(msgs, "L_CASE");
		L_SENDER = getResString(msgs, "L_SENDER");
		// L_CROWN_FILES_MISSING is declared far from this group but assigned here, between
		// L_SENDER and L_SEND_AS_VIEWER_IMG.
		L_CROWN_FILES_MISSING = getResString(msgs, "L_CROWN_FILES_MISSING");
		L_SEND_AS_VIEWER_IMG = getResString(msgs, "L_SEND_AS_VIEWER_IMG");
		L_ACCOUNT_USAGE = getResString(msgs, "L_ACCOUNT_USAGE");
		L_NEW_PATIENT = getResString(msgs, "L_NEW_PATIENT");
		E_FAILED_TO_EXTRACT = getResString(msgs, "E_FAILED_TO_EXTRACT");
		L_CHECK_YOUR_PASSWORD = getResString(msgs, "L_CHECK_YOUR_PASSWORD");
		
		// The three LINE keys of each order message are fetched separately, so a bundle may
		// translate them as separate lines of one message.
		MSG_ORDER_NOT_VALID_LINE1 = getResString(msgs, "MSG_ORDER_NOT_VALID_LINE1");
		MSG_ORDER_NOT_VALID_LINE2 = getResString(msgs, "MSG_ORDER_NOT_VALID_LINE2");
		MSG_ORDER_NOT_VALID_LINE3 = getResString(msgs, "MSG_ORDER_NOT_VALID_LINE3");
		MSG_ORDER_ORDER_FULL_LINE1 = getResString(msgs, "MSG_ORDER_ORDER_FULL_LINE1");
		MSG_ORDER_ORDER_FULL_LINE2 = getResString(msgs, "MSG_ORDER_ORDER_FULL_LINE2");
		MSG_ORDER_ORDER_FULL_LINE3 = getResString(msgs, "MSG_ORDER_ORDER_FULL_LINE3");
		
		L_SERVER_UNDER_MAINTENANCE = getResString(msgs, "L_SERVER_UNDER_MAINTENANCE");
		L_CHECK_TALTALOR_ONLINE = getResString(msgs, "L_CHECK_TALTALOR_ONLINE");
		L_WRONG_CREDENTIALS = getResString(msgs, "L_WRONG_CREDENTIALS");
		L_SERVER_DENIED = getResString(msgs, "L_SERVER_DENIED");
		L_CHECK_SERVER_AND_PORT = getResString(msgs, "L_CHECK_SERVER_AND_PORT");
		E_SERVER_UNABLE_TO_PROCESS = getResString(msgs, "E_SERVER_UNABLE_TO_PROCESS");
		L_TRY_AGAIN_LATER = getResString(msgs, "L_TRY_AGAIN_LATER");
		E_CLOUD_SERVER_NOT_REACHED = getResString(msgs, "E_CLOUD_SERVER_NOT_REACHED");
		L_CLOUD_CHECK_CABLE_CONNECTIONS = getResString(msgs, "L_CLOUD_CHECK_CABLE_CONNECTIONS");
		E_UNDER_HEAVY_TRAFFIC = getResString(msgs, "E_UNDER_HEAVY_TRAFFIC");
		E_NO_CONTENT_RECEIVED = getResString(msgs, "E_NO_CONTENT_RECEIVED");
		L_CHECK_NETWORK_AND_PROXY = getResString(msgs, "L_CHECK_NETWORK_AND_PROXY");
		L_PATIENT_WITH_SAME_NAME_ALREADY_EXISTS2 = getResString(msgs, "L_PATIENT_WITH_SAME_NAME_ALREADY_EXISTS2");
		L_CLOUD_CASE_NO_AVAILABLE = getResString(msgs, "L_CLOUD_CASE_NO_AVAILABLE");
		E_KEY_EXPORT_FAILED = getResString(msgs, "E_KEY_EXPORT_FAILED");
		
		L_FILE_NAME = getResString(msgs, "L_FILE_NAME");
		L_FORMAT = getResString(msgs, "L_FORMAT");
		L_FILE_DATE = getResString(msgs, "L_FILE_DATE");
		L_ATTACHMENT_DATE = getResString(msgs, "L_ATTACHMENT_DATE");
		L_ADDED_BY = getResString(msgs, "L_ADDED_BY");
		L_CLOUD_PACKAGE_CONTENTS = getResString(msgs, "L_CLOUD_PACKAGE_CONTENTS");
		L_IMAGES = getResString(msgs, "L_IMAGES"); 
		L_IMAGE = getResString(msgs, "L_IMAGE"); 
		L_2D_IMPORT = getResString(msgs, "L_2D_IMPORT");
		L_3D_IMPORT = getResString(msgs, "L_3D_IMPORT");
		L_SMILE_DESIGN_IMPORT = getResString(msgs, "L_SMILE_DESIGN_IMPORT");
		L_MODEL_ANALYSER_IMPORT = getResString(msgs, "L_MODEL_ANALYSER_IMPORT");
		L_SEMD_PROCESSED = getResString(msgs, "L_SEMD_PROCESSED");
		L_SURFACE_MODELS = getResString(msgs, "L_SURFACE_MODELS");
		L_ATTACHMENTS = getResString(msgs, "L_ATTACHMENTS");
		L_CASE_DESCRIPTION = getResString(msgs, "L_CASE_DESCRIPTION");
		L_SEND_EMAIL_DL_LINK = getResString(msgs, "L_SEND_EMAIL_DL_LINK");
		L_INCLUDE_ROMEXIS_VIEWER = getResString(msgs, "L_INCLUDE_ROMEXIS_VIEWER");
		L_ADD = getResString(msgs, "L_ADD");
		L_REMOVE = getResString(msgs, "L_REMOVE");
		L_SELECT_ATTACHMENTS = getResString(msgs, "L_SELECT_ATTACHMENTS");
		
		L_CLOUD_ORDER_INACTIVE = getResString(msgs, "L_CLOUD_ORDER_INACTIVE");
		L_CLOUD_QUOTA_EXCEEDED = getResString(msgs, "L_CLOUD_QUOTA_EXCEEDED");
		MSG_CASE_UPLOADED = getResString(msgs, "MSG_CASE_UPLOADED");
		MSG_MONITOR_PROCESS = getResString(msgs, "MSG_MONITOR_PROCESS");
		L_ADDITIONAL = getResString(msgs, "L_ADDITIONAL");
		
		L_CONTACTS = getResString(msgs, "L_CONTACTS");
		L_REVERSE_CHARGED = getResString(msgs, "L_REVERSE_CHARGED");
		L_SELECT_CONTACT = getResString(msgs, "L_SELECT_CONTACT");
		
		MSG_RECEIVER_INACTIVE = getResString(msgs, "MSG_RECEIVER_INACTIVE");
		MSG_RECEIVER_QUOTA_EXCEEDED = getResString(msgs, "MSG_RECEIVER_QUOTA_EXCEEDED");
		MSG_CAN_STILL_SEND = getResString(msgs, "MSG_CAN_STILL_SEND");
		MSG_CLOUD_CASE_NOT_FOUND = getResString(msgs, "MSG_CLOUD_CASE_NOT_FOUND");
		MSG_LOAD_CLOUD_CASE_AGAIN = getResString(msgs, "MSG_LOAD_CLOUD_CASE_AGAIN");
		L_CLOUD_IMPORT_CANCELLED = getResString(msgs, "L_CLOUD_IMPORT_CANCELLED");
		L_CLOUD_IMPORT_FAILED_PLEASE_RETRY = getResString(msgs, "L_CLOUD_IMPORT_FAILED_PLEASE_RETRY");
		L_SEND_IMAGE_AS_SHOWN = getResString(msgs, "L_SEND_IMAGE_AS_SHOWN");
		L_SEND_SD_PROJECT = getResString(msgs, "L_SEND_SD_PROJECT");
		L_SEND_SD_TO_ROMEXIS = getResString(msgs, "L_SEND_SD_TO_ROMEXIS");
		
		L_CLOUD_ACCOUNT_MANAGEMENT = getResString(msgs, "L_CLOUD_ACCOUNT_MANAGEMENT");
		L_CLOUD_TIMELINE = getResString(msgs, "L_CLOUD_TIMELINE");
		L_ADD_IMAGES_TO_CASE = getResString(msgs, "L_ADD_IMAGES_TO_CASE");
		
		L_CASE_INFO = getResString(msgs, "L_CASE_INFO");
		L_FROM = getResString(msgs, "L_FROM");
		L_TO = getResString(msgs, "L_TO");
		L_CREATED = getResString(msgs, "L_CREATED");
		L_LAST_UPDATE = getResString(msgs, "L_LAST_UPDATE");
		L_OPEN_PATIENT = getResString(msgs, "L_OPEN_PATIENT");
		L_BW_COMPATIBILITY_MODE = getResString(msgs, "L_BW_COMPATIBILITY_MODE");
		L_SD_EXPORT_TYPE = getResString(msgs, "L_SD_EXPORT_TYPE");
		
		L_TODAY = getResString(msgs, "L_TODAY");
		L_ALL = getResString(msgs, "L_ALL");
		L_ONLY_NEW = getResString(msgs, "L_ONLY_NEW");
		L_INCOMING = getResString(msgs, "L_INCOMING");
		L_SENT = getResString(msgs, "L_SENT");
		L_FILTER_BY_CONTENT = getResString(msgs, "L_FILTER_BY_CONTENT");
		L_SHOW_OUTDATED = getResString(msgs, "L_SHOW_OUTDATED");
		
		L_CLOUD_CASES = getResString(msgs, "L_CLOUD_CASES");
		L_DISCARD_WITHOUT_SENDING = getResString(msgs, "L_DISCARD_WITHOUT_SENDING");
		MSG_YOU_MAY_CLOSE_DIALOG = getResString(msgs, "MSG_YOU_MAY_CLOSE_DIALOG");
		MSG_DONT_SHOW_DLG_NEXT_TIME = getResString(msgs, "MSG_DONT_SHOW_DLG_NEXT_TIME");
		L_CREATE_NEW_CASE = getResString(msgs, "L_CREATE_NEW_CASE");
		L_CONTINUE_EXISTING_CASE = getResString(msgs, "L_CONTINUE_EXISTING_CASE");
		L_REPLY_TO_CASE = getResString(msgs, "L_REPLY_TO_CASE");
		MSG_CREATE_NEW_CLOUD_CASE = getResString(msgs, "MSG_CREATE_NEW_CLOUD_CASE");
		MSG_REPLY_TO_CLOUD_CASE = getResString(msgs, "MSG_REPLY_TO_CLOUD_CASE");
		L_AVAILABLE = getResString(msgs, "L_AVAILABLE");
		L_BYTES = getResString(msgs, "L_BYTES");
		L_ACTIONS = getResString(msgs, "L_ACTIONS");
		
		MSG_DL_AND_IMPORT_MISSING_DATA = getResString(msgs, "MSG_DL_AND_IMPORT_MISSING_DATA");
		MSG_IMPORT_MISSING_DATA = getResString(msgs, "MSG_IMPORT_MISSING_DATA");
		MSG_ENSURE_EMAILS_CORRECT_FORMAT = getResString(msgs, "MSG_ENSURE_EMAILS_CORRECT_FORMAT");
		MSG_CLOUD_SERVICES_TEMP_UNAVAILABLE = getResString(msgs, "MSG_CLOUD_SERVICES_TEMP_UNAVAILABLE");
		L_SEND_IN_DICOM_FORMAT = getResString(msgs, "L_SEND_IN_DICOM_FORMAT");
		L_DOWNLOADED_BY_RECEIVER = getResString(msgs, "L_DOWNLOADED_BY_RECEIVER");
		L_DISCARD_REPLY_WITHOUT_SENDING = getResString(msgs, "L_DISCARD_REPLY_WITHOUT_SENDING");
		
		MSG_PATIENT_ID_MISSING = getResString(msgs, "MSG_PATIENT_ID_MISSING");
		MSG_EXTERNAL_ID_MISSING = getResString(msgs, "MSG_EXTERNAL_ID_MISSING");
		MSG_PATIENT_WITH_IDENTICAL_ID = getResString(msgs, "MSG_PATIENT_WITH_IDENTICAL_ID");
		MSG_IDENTICAL_EXTERNAL_ID = getResString(msgs, "MSG_IDENTICAL_EXTERNAL_ID");
		MSG_ENTER_UNIQUE_ID = getResString(msgs, "MSG_ENTER_UNIQUE_ID");
		MSG_SHOW_CADCAM_LIST = getResString(msgs, "MSG_SHOW_CADCAM_LIST");
		
		E_CLOUD_IMPORT_FAILED = getResString(msgs, "E_CLOUD_IMPORT_FAILED");
		E_COULD_NOT_RETRIEVE_CONTENT = getResString(msgs, "E_COULD_NOT_RETRIEVE_CONTENT");
		
		L_PROCESSED_AS_ON_SCREEN = getResString(msgs, "L_PROCESSED_AS_ON_SCREEN");
		L_ORIGINAL_FORMAT = getResString(msgs, "L_ORIGINAL_FORMAT");
		L_EXTERNAL_CLOUD_USER = getResString(msgs, "L_EXTERNAL_CLOUD_USER");
		L_UPDATE_CASE = getResString(msgs, "L_UPDATE_CASE");
		
		MSG_PATIENT_MISSING_CANNOT_REPLY = getResString(msgs, "MSG_PATIENT_MISSING_CANNOT_REPLY");
		MSG_SELECT_EXISTING_CASE = getResString(msgs, "MSG_SELECT_EXISTING_CASE");
		L_SEND_TO_ROMEXIS = getResString(msgs, "L_SEND_TO_ROMEXIS");
		L_SEND_TO_MROMEXIS_MOBILE = getResString(msgs, "L_SEND_TO_MROMEXIS_MOBILE");
		MSG_UPDATING_VIEW = getResString(msgs, "MSG_UPDATING_VIEW");
		
		MSG_PREVENT_LOSING_IMCOMING_CHANGES = getResString(msgs, "MSG_PREVENT_LOSING_IMCOMING_CHANGES");
		MSG_CAN_FORCE_CLOSE_AND_IMPORT = getResString(msgs, "MSG_CAN_FORCE_CLOSE_AND_IMPORT");
		MSG_OTHERWISE_CONTINUE_IMPORT = getResString(msgs, "MSG_OTHERWISE_CONTINUE_IMPORT");
		MSG_PREVIOUS_PARTS_NOT_AVAILABLE = getResString(msgs, "MSG_PREVIOUS_PARTS_NOT_AVAILABLE");
		MSG_SOME_PARTS_NOT_IMPORTED = getResString(msgs, "MSG_SOME_PARTS_NOT_IMPORTED");
		MSG_RECOMMENTED_IMPORT_PREVIOUS_PARTS = getResString(msgs, "MSG_RECOMMENTED_IMPORT_PREVIOUS_PARTS");
		MSG_CANNOT_REPLY_NOTE_STATUS = getResString(msgs, "MSG_CANNOT_REPLY_NOTE_STATUS");

		L_READY_TO_IMPORT = getResString(msgs, "L_READY_TO_IMPORT");
		L_QUOTA = getResString(msgs, "L_QUOTA");
		L_KEYS_GENERATED = getResString(msgs, "L_KEYS_GENERATED");
		L_ONLY_FOR_WINDOWS = getResString(msgs, "L_ONLY_FOR_WINDOWS");
		L_FROM_SENDER = getResString(msgs, "L_FROM_SENDER");
		L_TO_RECEIVERS = getResString(msgs, "L_TO_RECEIVERS");
		MSG_NO_CONNECTION_TO_CLOUD = getResString(msgs, "MSG_NO_CONNECTION_TO_CLOUD");
		L_PLANID = getResString(msgs, "L_PLANID");
		L_START_OR_SELECT_CASE = getResString(msgs, "L_START_OR_SELECT_CASE");
		MSG_NO_NEW_KEYS_UNTIL_USER_CREATED = getResString(msgs, "MSG_NO_NEW_KEYS_UNTIL_USER_CREATED");
		L_SELECT_CASE = getResString(msgs, "L_SELECT_CASE");
		
		// DDX account labels, loaded right after the run ending with L_SELECT_CASE and before the
		// color label.
		L_DDX_ACCOUNTS = getResString(msgs, "L_DDX_ACCOUNTS");
		L_DDX_NEW_CASE_BUT = getResString(msgs, "L_DDX_NEW_CASE_BUT");
		L_DDX_EXISTING_CASE_BUT = getResString(msgs, "L_DDX_EXISTING_CASE_BUT");
		L_DDX_SELECTED_CASE = getResString(msgs, "L_DDX_SELECTED_CASE");
		L_DDX_SHARED_ACCOUNTS = getResString(msgs, "L_DDX_SHARED_ACCOUNTS");
		
		L_CHOOSE_COLOR = getResString(msgs, "L_CHOOSE_COLOR");
		
		L_APPLY_ALL_TYPES = getResString(msgs, "L_APPLY_ALL_TYPES");
		L_APPLY_ALL_HORZ_LENGTHS = getResString(msgs, "L_APPLY_ALL_HORZ_LENGTHS");
		L_APPLY_ALL_VERT_LENGTHS = getResString(msgs, "L_APPLY_ALL_VERT_LENGTHS");
		
		// One unbroken run that fills the export, failure, import and key-generation texts
		// declared in four separate groups above.
		L_EXPORT_KEYS = getResString(msgs, "L_EXPORT_KEYS");
		L_IMPORT_KEYS = getResString(msgs, "L_IMPORT_KEYS");
		L_GENERATE_NEW_KEYS = getResString(msgs, "L_GENERATE_NEW_KEYS");
		L_FAILED_STORE_USERS_KEYS_TO_CLOUD = getResString(msgs, "L_FAILED_STORE_USERS_KEYS_TO_CLOUD");
		L_CONNECTION_FAILED = getResString(msgs, "L_CONNECTION_FAILED");
		L_FAILED_STORE_USERS_KEYS_TO_DB = getResString(msgs, "L_FAILED_STORE_USERS_KEYS_TO_DB");
		L_FAILED_TO_CONNECT_CLOUD = getResString(msgs, "L_FAILED_TO_CONNECT_CLOUD");
		L_KEY_EXPORTED_TO = getResString(msgs, "L_KEY_EXPORTED_TO");
		L_AUTHENTICATION_FAILED = getResString(msgs, "L_AUTHENTICATION_FAILED");
		L_WRONG_ACCOUNT_ID_OR_PW = getResString(msgs, "L_WRONG_ACCOUNT_ID_OR_PW");
		L_INVALID_KEY = getResString(msgs, "L_INVALID_KEY");
		L_KEY_IMPORT_FAILED = getResString(msgs, "L_KEY_IMPORT_FAILED");
		L_PW_FOR_CLOUD_IS_MISSING = getResString(msgs, "L_PW_FOR_CLOUD_IS_MISSING");
		L_CLOUD_KEYS_ALREADY_MAPPED_TO_ANOTHER = getResString(msgs, "L_CLOUD_KEYS_ALREADY_MAPPED_TO_ANOTHER");
		L_DO_YOU_WANT_TO_IMPORT_KEY_THIS_ACCOUNT = getResString(msgs, "L_DO_YOU_WANT_TO_IMPORT_KEY_THIS_ACCOUNT");
		L_USERNAME_OR_PW_FOR_CLOUD_IS_INCORRECT = getResString(msgs, "L_USERNAME_OR_PW_FOR_CLOUD_IS_INCORRECT");
		L_DO_YOU_WANT_TO_SAVE_KEYS_ANYWAY = getResString(msgs, "L_DO_YOU_WANT_TO_SAVE_KEYS_ANYWAY");
		L_CANNOT_VALIDATE_CLOUD_LOGIN_CREDENTIALS = getResString(msgs, "L_CANNOT_VALIDATE_CLOUD_LOGIN_CREDENTIALS");
		L_IMPORT_NEW_KEY = getResString(msgs, "L_IMPORT_NEW_KEY");
		L_IGNORE = getResString(msgs, "L_IGNORE");
		L_CLOUD_PUB_KEY_DOES_NOT_CORRESPOND_GIVEN_PRIVATE_KEY = getResString(msgs, "L_CLOUD_PUB_KEY_DOES_NOT_CORRESPOND_GIVEN_PRIVATE_KEY");
		L_DO_YOU_WANT_TO_IMPORT_NEW_KEY = getResString(msgs, "L_DO_YOU_WANT_TO_IMPORT_NEW_KEY");
		L_GENERATE_NEW_KEY_DATA_WILL_BE_LOST = getResString(msgs, "L_GENERATE_NEW_KEY_DATA_WILL_BE_LOST");
		L_IGNORE_FOR_NOW = getResString(msgs, "L_IGNORE_FOR_NOW");
		L_YOU_ARE_ABOUT_TO_GENERATE_NEW_KEYS_FOR_CLOUD = getResString(msgs, "L_YOU_ARE_ABOUT_TO_GENERATE_NEW_KEYS_FOR_CLOUD");
		L_ARE_YOU_SURE_YOU_WANT_GENERATE_DATA_WILL_BE_LOST = getResString(msgs, "L_ARE_YOU_SURE_YOU_WANT_GENERATE_DATA_WILL_BE_LOST");
		L_YOU_CAN_STILL_CANCEL_PROCESS_AT_THIS_POINT = getResString(msgs, "L_YOU_CAN_STILL_CANCEL_PROCESS_AT_THIS_POINT");
		L_ARE_YOU_SURE_AFTER_THIS_OLD_CLOUD_PACKAGES_CANNOT_BE_OPENED = getResString(msgs, "L_ARE_YOU_SURE_AFTER_THIS_OLD_CLOUD_PACKAGES_CANNOT_BE_OPENED");
		
		L_PATIENT_WITH_SAME_NAME_ALREADY_EXISTS = getResString(msgs, "L_PATIENT_WITH_SAME_NAME_ALREADY_EXISTS");
		L_UNITE_WITH_SELECTED_PATIENT_OR_ADD_AS_NEW_PATIENT = getResString(msgs, "L_UNITE_WITH_SELECTED_PATIENT_OR_ADD_AS_NEW_PATIENT");
		L_CASE_NAME = getResString(msgs, "L_CASE_NAME");
		L_ARRAY_SIZE = getResString(msgs, "L_ARRAY_SIZE");
		L_SEND_ONLY_CADCAM_STLS = getResString(msgs, "L_SEND_ONLY_CADCAM_STLS");
		L_SEND_NATIVE_PLANCAD = getResString(msgs, "L_SEND_NATIVE_PLANCAD");
		MSG_CLOUD_SETTINGS_REQUIRE_RESTART = getResString(msgs, "MSG_CLOUD_SETTINGS_REQUIRE_RESTART");
		
		L_ACCEPTS_REVERSE_CHARGES = getResString(msgs, "L_ACCEPTS_REVERSE_CHARGES");
		L_SEARCH_CONTACTS = getResString(msgs, "L_SEARCH_CONTACTS");
		L_ADD_TO_CONTACTS = getResString(msgs, "L_ADD_TO_CONTACTS");
		L_MY_CONTACTS = getResString(msgs, "L_MY_CONTACTS");
		L_REMOVE_CONTACT = getResString(msgs, "L_REMOVE_CONTACT");
		L_CLOUD_CREDS_DONT_MATCH = getResString(msgs, "L_CLOUD_CREDS_DONT_MATCH");
		L_ALL_MODEL_FILES = getResString(msgs, "L_ALL_MODEL_FILES");
		L_UPDATING_STATUS = getResString(msgs, "L_UPDATING_STATUS");
		
		L_UPLOAD_IN_PROGRESS = getResString(msgs, "L_UPLOAD_IN_PROGRESS");
		L_UPLOAD_FAILED = getResString(msgs, "L_UPLOAD_FAILED");
		L_DOWNLOADABLE = getResString(msgs, "L_DOWNLOADABLE");
		L_DOWNLOAD_FAILED = getResString(msgs, "L_DOWNLOAD_FAILED");
		L_READY_TO_OPEN = getResString(msgs, "L_READY_TO_OPEN");
		L_NEW = getResString(msgs, "L_NEW");
		L_IMPORTING_DATA = getResString(msgs, "L_IMPORTING_DATA");
		L_DELETED_IN_CLOUD = getResString(msgs, "L_DELETED_IN_CLOUD");
		L_WAITING_FOR_RETRY = getResString(msgs, "L_WAITING_FOR_RETRY");
		
		MSG_DL_FAILED_FILE_NOT_IN_CLOUD = getResString(msgs, "MSG_DL_FAILED_FILE_NOT_IN_CLOUD");
		L_RETRY_UPLOAD = getResString(msgs, "L_RETRY_UPLOAD");
		
		L_SEND_ONLY_CADCAM_PLYS = getResString(msgs, "L_SEND_ONLY_CADCAM_PLYS");
		L_SEND_CADCAM_LAB_FILES = getResString(msgs, "L_SEND_CADCAM_LAB_FILES");
		
		L_SEND_3SHAPE_LAB_FILES = getResString(msgs, "L_SEND_3SHAPE_LAB_FILES");
		
		L_CASE_FORMAT = getResString(msgs, "L_CASE_FORMAT");
		MSG_USE_HOLE_FILLING = getResString(msgs, "MSG_USE_HOLE_FILLING");
		MSG_ONLY_NUMBERS_ALLOWED = getResString(msgs, "MSG_ONLY_NUMBERS_ALLOWED");
		MSG_LENGTHS_CANNOT_BE_ZERO = getResString(msgs, "MSG_LENGTHS_CANNOT_BE_ZERO");
		MSG_VALUE_AT_LEAST = getResString(msgs, "MSG_VALUE_AT_LEAST");
		
		MSG_ENTER_CLOUD_PW = getResString(msgs, "MSG_ENTER_CLOUD_PW");
		MSG_CASE_IMPORT_FROM_FILE_FAILED = getResString(msgs, "MSG_CASE_IMPORT_FROM_FILE_FAILED");
		MSG_CHECK_THAT_FULL_DATA_IN_FILE = getResString(msgs, "MSG_CHECK_THAT_FULL_DATA_IN_FILE");
		MSG_EXTRACTIO_FAILED_CHECK_PW = getResString(msgs, "MSG_EXTRACTIO_FAILED_CHECK_PW");
		MSG_EXTRACTIO_FAILED = getResString(msgs, "MSG_EXTRACTIO_FAILED");
		
		L_ONLINE_USER = getResString(msgs, "L_ONLINE_USER");
		L_ONLINE_USERPW = getResString(msgs, "L_ONLINE_USERPW");
		L_ONLINE_DESCRIPTION1 = getResString(msgs, "L_ONLINE_DESCRIPTION1");
		L_ONLINE_DESCRIPTION2 = getResString(msgs, "L_ONLINE_DESCRIPTION2");
		L_ONLINE_SHOP_LINK = getResString(msgs, "L_ONLINE_SHOP_LINK");
		L_ONLINE_ACCOUNT_GB = getResString(msgs, "L_ONLINE_ACCOUNT_GB");
		L_ONLINE_CB_OTHER_ACC = getResString(msgs, "L_ONLINE_CB_OTHER_ACC");
		L_ONLINE_VERIFY = getResString(msgs, "L_ONLINE_VERIFY");
		L_ONLINE_SUBSCRIPTION_GB = getResString(msgs, "L_ONLINE_SUBSCRIPTION_GB");
		L_ONLINE_SUBSCR_USER = getResString(msgs, "L_ONLINE_SUBSCR_USER");
		
		L_MOVE = getResString(msgs, "L_MOVE");
		L_TURN_HIDING_ON = getResString(msgs, "L_TURN_HIDING_ON");
		L_TURN_HIDING_OFF = getResString(msgs, "L_TURN_HIDING_OFF");
		L_RESTORE_DEFAULTS = getResString(msgs, "L_RESTORE_DEFAULTS");
		L_SOFTNESS = getResString(msgs, "L_SOFTNESS");
		
		L_WARP_BRUSH = getResString(msgs, "L_WARP_BRUSH");
		L_CLONE_BRUSH_OPTIONS = getResString(msgs, "L_CLONE_BRUSH_OPTIONS");
		
		L_NO_CHANGES = getResString(msgs, "L_NO_CHANGES");
		L_UNDO_HISTORY = getResString(msgs, "L_UNDO_HISTORY");
		
		MSG_FUNCTION_NOT_AVAILABLE_EXPIRED_LIC = getResString(msgs, "MSG_FUNCTION_NOT_AVAILABLE_EXPIRED_LIC");
		MSG_TARGET_PATIENT_OPEN = getResString(msgs, "MSG_TARGET_PATIENT_OPEN");
		
		L_DEFAULT_LAYOUTS = getResString(msgs, "L_DEFAULT_LAYOUTS");
		L_USER_TEMPLATES = getResString(msgs, "L_USER_TEMPLATES");
		L_CUSTOM_ROW_LAYOUT = getResString(msgs, "L_CUSTOM_ROW_LAYOUT");
		L_CUSTOM_COLUMN_LAYOUT = getResString(msgs, "L_CUSTOM_COLUMN_LAYOUT");
		L_SET_AS_DEFAULT = getResString(msgs, "L_SET_AS_DEFAULT");
		
		T_OPERATION_UNAVAILABLE = getResString(msgs, "T_OPERATION_UNAVAILABLE");
		
		L_ANNOTATION_TEXT = getResString(msgs, "L_ANNOTATION_TEXT");
		L_ANNOTATION_EDIT_TEXT = getResString(msgs, "L_ANNOTATION_EDIT_TEXT");
		
		MSG_MA_QUICK_EXPORT_NOT_SUPPORTED = getResString(msgs, "MSG_MA_QUICK_EXPORT_NOT_SUPPORTED");
		MSG_QUICK_EXPORT_NOT_SUPPORTED = getResString(msgs, "MSG_QUICK_EXPORT_NOT_SUPPORTED");
		L_EXPORT = getResString(msgs, "L_EXPORT");
		MSG_CHOOSE_TARGET_FOLDER_AND_FILE = getResString(msgs, "MSG_CHOOSE_TARGET_FOLDER_AND_FILE");
		
		L_TRU_ABUTMENT_SEND = getResString(msgs, "L_TRU_ABUTMENT_SEND");
		MSG_TRU_ABUTMENT_INFO_TEXT_BEFORE_LINK = getResString(msgs, "MSG_TRU_ABUTMENT_INFO_TEXT_BEFORE_LINK");
		
		L_CADCAM_CASES = getResString(msgs, "L_CADCAM_CASES");
		L_STLS_FOR_CADCAM = getResString(msgs, "L_STLS_FOR_CADCAM");
		L_STL_FOR_CADCAM_MILL = getResString(msgs, "L_STL_FOR_CADCAM_MILL");
		L_KEY_IMPORTED = getResString(msgs, "L_KEY_IMPORTED");
		L_SORT_BY_TIME_DESCENDING = getResString(msgs, "L_SORT_BY_TIME_DESCENDING");
		L_SORT_BY_TIME_ASCENDING = getResString(msgs, "L_SORT_BY_TIME_ASCENDING");
		L_TYPE_IN_ID_OR_NAME = getResString(msgs, "L_TYPE_IN_ID_OR_NAME");

		L_UNLOCK_IMAGE = getResString(msgs, "L_UNLOCK_IMAGE");

		MSG_KEYSTORE_ERROR = getResString(msgs, "MSG_KEYSTORE_ERROR");
		MSG_CERTIFICATE_ERROR = getResString(msgs, "MSG_CERTIFICATE_ERROR");
		MSG_PRIVATE_KEY_ERROR = getResString(msgs, "MSG_PRIVATE_KEY_ERROR");

		L_CERTIFICATE_ALIAS = getResString(msgs, "L_CERTIFICATE_ALIAS");
		MSG_CERTIFICATE_ALIAS_EMPTY = getResString(msgs, "MSG_CERTIFICATE_ALIAS_EMPTY");
		MSG_CERTIFICATE_ALIAS_EXISTS = getResString(msgs, "MSG_CERTIFICATE_ALIAS_EXISTS");
		L_CONFIRM_CERTIFICATE_DELETE = getResString(msgs, "L_CONFIRM_CERTIFICATE_DELETE");
		MSG_CONFIRM_CERTIFICATE_DELETE = getResString(msgs, "MSG_CONFIRM_CERTIFICATE_DELETE");

		// Assigned ahead of L_ACCOUNT_AND_PASSWORD even though it is declared after it; the
		// position has no effect because each assignment reads only the bundle.
		MSG_GENERATE_KEYS = getResString(msgs, "MSG_GENERATE_KEYS");
				
		L_ACCOUNT_AND_PASSWORD = getResString(msgs, "L_ACCOUNT_AND_PASSWORD");
		MSG_SIGN_UP_ONLINE = getResString(msgs, "MSG_SIGN_UP_ONLINE");
		MSG_IMPORT_KEYS = getResString(msgs, "MSG_IMPORT_KEYS");
		MSG_EXPORT_KEYS = getResString(msgs, "MSG_EXPORT_KEYS");
		L_IMPORT_KEY_FOR_THIS_ACCOUNT = getResString(msgs, "L_IMPORT_KEY_FOR_THIS_ACCOUNT");
		
		T_SEND_TO_DDX = getResString(msgs, "T_SEND_TO_DDX");
		BUT_CREATE_NEW_CASE = getResString(msgs, "BUT_CREATE_NEW_CASE");
		BUT_ADD_TO_OPEN_CASE = getResString(msgs, "BUT_ADD_TO_OPEN_CASE");
		BUT_ADD_MORE_IMAGES = getResString(msgs, "BUT_ADD_MORE_IMAGES");
		L_SELECT_OPEN_CASE = getResString(msgs, "L_SELECT_OPEN_CASE");
		L_DDX_COLUMN_NAME = getResString(msgs, "L_DDX_COLUMN_NAME");
		L_DDX_COLUMN_CASE = getResString(msgs, "L_DDX_COLUMN_CASE");
		L_DDX_COLUMN_LAB = getResString(msgs, "L_DDX_COLUMN_LAB");
		SELECT_DDX_EXPORT_FORMAT = getResString(msgs, "SELECT_DDX_EXPORT_FORMAT");
		L_DDX_WAITING_CASE = getResString(msgs, "L_DDX_WAITING_CASE");
		L_SENDING_TO_DDX = getResString(msgs, "L_SENDING_TO_DDX");
		L_ITEMS_SEND_TO_DDX = getResString(msgs, "L_ITEMS_SEND_TO_DDX");
		L_ITEM_SEND_ERROR = getResString(msgs, "L_ITEM_SEND_ERROR");
		L_CASE_CREATION_ERROR = getResString(msgs, "L_CASE_CREATION_ERROR");
		L_MISMATCH_CASES_SELECTED = getResString(msgs, "L_MISMATCH_CASES_SELECTED");		
		L_DDX_PRACTICE_ERROR = getResString(msgs, "L_DDX_PRACTICE_ERROR");
		L_DDX_CASE_WEB_LOAD_ERROR = getResString(msgs, "L_DDX_CASE_WEB_LOAD_ERROR");
		L_DDX_SENDING_IMAGES = getResString(msgs, "L_DDX_SENDING_IMAGES");
		L_DDX_PORTAL_HYPERLINK = getResString(msgs, "L_DDX_PORTAL_HYPERLINK");

		
		L_DDX_ERROR_MESSAGE = getResString(msgs, "L_DDX_ERROR_MESSAGE");
		L_ERROR_CODE = getResString(msgs, "L_ERROR_CODE");
		L_NO_OPEN_CASES = getResString(msgs, "L_NO_OPEN_CASES");
		
		// A new label needs both a field above and an assignment in this method; where the
		// assignment sits within reload does not matter.
		L_SELECT_LEAST_ONE_IMAGE = getResString(msgs, "L_SELECT_LEAST_ONE_IMAGE");
    }
    
	/**
	 * Although declared after the static block that calls reload, this is a constant variable, a
	 * static final String set from a literal. Its value is therefore fixed at compile time and
	 * already visible during initialization. A computed initializer would make reload see null at
	 * class load. The text equals this class's fully qualified name.
	 */
	static final String MESSAGE_FILE = "belsatec.res.ResBase";
	
	/**
	 * Blocks instantiation; every member is static and reached through the class name.
	 */
	private ResBase() {}
	
	/**
	 * Resolves iconName relative to this class, so loadIcon(ICON_DELETE) asks for
	 * belsatec/res/icon_delete.gif, while a name with a leading slash is taken from the classpath
	 * root. A missing file gives a null URL, which is passed to ImageFactory unchanged, so the
	 * result then depends on ImageFactory.loadIcon.
	 */
	public static ImageIcon loadIcon(String iconName){
		return ImageFactory.loadIcon(ResBase.class.getResource(iconName));
	}
	
	/**
	 * Resolves the name the same way as the one-argument form, but calls the three-argument
	 * ImageFactory.loadIcon with a fixed true and the caller's dark flag. What both arguments mean
	 * is defined by ImageFactory, not here.
	 */
	public static ImageIcon loadIcon(String iconName, boolean dark){
		return ImageFactory.loadIcon(ResBase.class.getResource(iconName), true, dark);
	}
	
	
	
	/**
	 * Despite the name, it returns the contents of a resource beside this class as a byte array,
	 * not a path. It returns null when the name does not resolve, or when opening or reading fails
	 * with IOException before readStream produces the array. If an IOException occurs after that
	 * point, the catch swallows it and the array already read is still returned.
	 */
	public static byte[] getGenericPath (String generic) {
		// Starting at null is what makes a failure before readStream finishes produce a null
		// result instead of an array.
		byte[] stlBytes = null;
		try {
			// Class.getResource resolves a name without a leading slash against this class's
			// package. A bare "generic_implant.stlo" is therefore looked up as
			// belsatec/res/generic_implant.stlo. A name that does not resolve gives a
			// null URL, and then null is returned.
			URL url = ResBase.class.getResource(generic);
			if (url == null)
				return null;
			// A resource that resolves but cannot be opened fails here. Its IOException goes to
			// the catch below, and null is returned.
			InputStream stream = url.openStream();
			// Reassigning stream means that readStream and the close below both act on the Decrypt
			// wrapper, so the returned bytes are the wrapper's output, not the raw resource bytes.
			stream = new Obfuscator.Decrypt(stream);
			// The array's length is whatever readStream returned, and that length bounds the loop
			// that follows.
			stlBytes = ImageFactory.readStream(stream);
			
			int offset = 0;
	        int numRead = 0;
	        while (offset < stlBytes.length
	               && (numRead = stream.read(stlBytes, offset, stlBytes.length - offset)) >= 0) {
	           offset += numRead;
	        }
	        if (offset < stlBytes.length) {
	           // An incomplete read is ignored
	        }
	        stream.close();
	        stream = null;
		}
		catch (IOException e) {
			// Failed, do nothing
		}
		return stlBytes;
	}
}
