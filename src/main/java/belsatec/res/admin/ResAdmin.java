/*
 * Holds the administration client's display texts as public static final fields and provides one
 * icon loader. A static initializer gets a resource bundle through RxRes.getResBundle. It then
 * reads every text with RxRes.getResString, using a key spelled exactly like the field it fills. A
 * few choice lists are built as arrays whose index follows each key's numeric suffix. The first
 * read of a bundle-filled field, or a call to loadIcon, runs that initializer once, so all texts
 * are loaded together before any caller sees one.
 */
package belsatec.res.admin;

import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

import ralradex.tools.RxRes;

/**
 * Resource bundle for administration client.
 */
public class ResAdmin extends RxRes {

	/**
	 * These are plain file names without a leading slash. Passed to loadIcon, they resolve against
	 * this class's own package directory, belsatec/res/admin, not the classpath root.
	 */
	public static final String ICON_ICON = "romexis_icon.png";
	/**
	 * ICON_ICON and ICON_LOGO are the only fields not filled from the bundle. They are
	 * compile-time constants, so the compiler copies their text into every class that reads them.
	 * Reading either one does not trigger this class's static initializer. A change to either
	 * value reaches callers only after those callers are recompiled.
	 */
	public static final String ICON_LOGO = "icon_close.png";

	/**
	 * Every field from here on is a blank final with no initializer. Java requires the static
	 * block to assign each one exactly once on every path through it. Deleting an assignment
	 * there, or adding a second, stops the class from compiling. The TAB_ texts follow the same
	 * field-equals-key rule, for example TAB_GENERAL is read from the key TAB_GENERAL.
	 */
	public static final String TAB_GENERAL;
	public static final String TAB_PERSON;
	public static final String TAB_SECURITY;
	public static final String TAB_REGIONAL;
	public static final String TAB_PROVIDERS;
	public static final String TAB_DISPLAY;

	/**
	 * Reactivation and trash labels for instances, patients, images, users, templates and devices.
	 * The static block reads them straight after the TAB_ group, in the same order they are
	 * declared here.
	 */
	public static final String L_INSTANCE;
	public static final String L_INSTANCE_NAME;
	public static final String L_INACTIVATED_PATIENTS;
	public static final String L_REACTIVATE;
	public static final String L_EMPTY_TRASH;
	public static final String L_DELETED_PATIENTS;
	public static final String L_INACTIVATED_IMAGES;
	public static final String L_DELETED_IMAGES;
	public static final String L_INACTIVATED_USERS;
	public static final String L_INACTIVATED_TEMPLATES;
	public static final String L_REACTIVATE_AND_EMPTY;
	public static final String L_INACTIVATED_DEVICES;
	/**
	 * Device kind texts from L_WORKSTATION to L_UNKNOWN, then L_USED. They are separate strings
	 * with no array or code value linking them, so nothing in this class maps a device kind number
	 * to one of these texts.
	 */
	public static final String L_WORKSTATION;
	public static final String L_XRAY;
	public static final String L_DENTAL_UNIT;
	public static final String L_MILL;
	public static final String L_CAMERA;
	public static final String L_UNKNOWN;
	public static final String L_USED;
	/**
	 * Device delete and reactivate prompts and errors. MSG_NOTE_3 is declared here, while MSG_NOTE
	 * and MSG_NOTE_2 are declared and assigned much later with the image texts, so the number in
	 * these names says nothing about their position.
	 */
	public static final String MSG_DELETE_DEVICE;
	public static final String MSG_NOTE_3;
	public static final String E_DEVICE_DELETE;
	public static final String E_ACTIVE_DEVICE_FETCH_FAILED;
	public static final String T_DB_ERROR;
	public static final String MSG_REACTIVATE_IMAGE;
	public static final String MSG_REACTIVATE_DEVICE;
	public static final String MSG_REPLACE_ACTIVE_DEV;
	public static final String MSG_DELETE_REPLACEMENT;
	public static final String E_DEVICE_REACTIVATE;
	/**
	 * Caption for the choices held in L_PNAME_FMTS just below. The same caption-then-array pairing
	 * repeats for display order, L_UID_AND_PWD, L_AUID_AND_PWD, PID usage, ID sorting and tooth ID
	 * system.
	 */
	public static final String L_PNAME_FORMATTING;
	/**
	 * Three entries read from L_PNAME_FMT_0, L_PNAME_FMT_1 and L_PNAME_FMT_2, so L_PNAME_FMTS[2]
	 * holds the text of L_PNAME_FMT_2 and index 3 throws ArrayIndexOutOfBoundsException. The final
	 * modifier fixes only the array reference, so a write such as L_PNAME_FMTS[0] = s changes that
	 * text for every reader.
	 */
	public static final String[] L_PNAME_FMTS;
	public static final String L_PNAME_DISPLAY_ORDER;
	/**
	 * Two entries, from L_PNAME_DSP_0 and L_PNAME_DSP_1 in that order, so 0 and 1 are the only
	 * valid indexes.
	 */
	public static final String[] L_PNAME_DSPS;
	public static final String L_UID_AND_PWD;
	/**
	 * Three entries, where index i is read from key L_UID_PWD_i; for example L_UID_PWDS[1] is the
	 * text of L_UID_PWD_1.
	 */
	public static final String[] L_UID_PWDS;
	public static final String L_AUID_AND_PWD;
	/**
	 * Same length and indexing as L_UID_PWDS, but read from its own L_AUID_PWD_ keys, so the two
	 * arrays can hold different texts at the same index.
	 */
	public static final String[] L_AUID_PWDS;
	/**
	 * The swipe labels are declared before the password policy and L_AD_ texts but assigned after
	 * them in the static block. Blank finals may be assigned in any order, as long as each gets
	 * exactly one assignment before the block ends.
	 */
	public static final String L_SWIPE;
	public static final String L_SWIPE_UID_BEG;
	public static final String L_SWIPE_UID_END;
	public static final String L_SWIPE_UID_TRACK;
	public static final String L_SWIPE_PASSWORD;
	public static final String L_SWIPE_PASSWORD_BEG;
	public static final String L_SWIPE_PASSWORD_END;
	public static final String L_SWIPE_PASSWORD_TRACK;
    /**
     * Password policy labels, read in the static block right after L_AUID_PWDS is set.
     */
    public static final String L_MIN_PWD_LENGTH;
    public static final String L_MAX_PWD_AGE;
    public static final String L_MAX_PWD_WRONG;
    public static final String L_PWD_INTEGERS_REQUIRED;
    public static final String L_PWD_SPECIAL_CHARS_REQUIRED;
    /**
     * L_ACTIVE_DIRECTORY, L_AD_ and L_USE_AD_ labels, with L_TEST_AD_SSO_AUTH the last of them.
     * The static block reads the swipe group only after this one.
     */
    public static final String L_ACTIVE_DIRECTORY;
    public static final String L_AD_SERVER_ADDRESS;
	public static final String L_AD_DNS_DOMAIN;
    public static final String L_USE_AD_AUTH;
	public static final String L_USE_AD_SSL;
	public static final String L_TEST_AD_SSO_AUTH;
    /**
     * L_PID_USAGE captions the L_PIDS choices. L_ID_SORTING and L_TOOTH_ID_SYSTEM caption the two
     * arrays that follow in the same way.
     */
    public static final String L_PID_USAGE;
	/**
	 * Three entries read from L_PID_0, L_PID_1 and L_PID_2, each indexed by its key suffix.
	 */
	public static final String[] L_PIDS;
	public static final String L_ID_SORTING;
	/**
	 * Four entries, the longest choice array here. L_SORTING_OPTIONS[3] comes from key
	 * L_SORTING_OPTIONS_3, and index 4 is out of range.
	 */
	public static final String[] L_SORTING_OPTIONS;
	public static final String L_TOOTH_ID_SYSTEM;
	/**
	 * Two entries whose keys start at suffix 1, not 0. L_TOOTH_IDS[0] is read from L_TOOTH_ID_1
	 * and L_TOOTH_IDS[1] from L_TOOTH_ID_2, so index and suffix differ by one, unlike the other
	 * suffix-keyed arrays in this class.
	 */
	public static final String[] L_TOOTH_IDS;
	/**
	 * SMTP server labels, read directly after L_TOOTH_IDS in declaration order.
	 */
	public static final String L_SMTP_SERVER;
	public static final String L_HOST_NAME;
	public static final String L_PORT_NUMBER;
	public static final String L_USER_NAME;
	public static final String L_SENDER_ADDRESS;
	public static final String L_ENCRYPTION;
	public static final String L_NO_ENCRYPTION;
	/**
	 * E-mail notification labels. The unit lock and event saving options that follow are plain
	 * strings, not arrays.
	 */
	public static final String L_EMAIL_NOTIFICATION_SETTINGS;
	public static final String L_EMAIL_NOTIFICATION;
	public static final String L_EMAIL_SAME_EVENT;
	/**
	 * L_LOCK_NEVER and L_LOCK_ON_SHUTDOWN are separate fields with no array tying them together,
	 * so any order in which they are offered is decided outside this class.
	 */
	public static final String L_UNIT_LOCK;
	public static final String L_LOCK_NEVER;
	public static final String L_LOCK_ON_SHUTDOWN;
	/**
	 * Four event saving option texts, each read from its own key in declaration order.
	 */
	public static final String L_SAVE_ALL_EVENTS;
	public static final String L_DONT_SAVE_HELP_EVENTS;
	public static final String L_DONT_SAVE_EVENTS;
	public static final String L_SAVE_EVENTS;
	public static final String L_SEND_SERVICE_MODES;
	/**
	 * Dental unit and clinic refresh rate labels. L_NORMAL and L_HIGH follow L_CLINIC_REFRESH_RATE
	 * both here and in the static block.
	 */
	public static final String L_DENTAL_UNIT_SETTINGS;
	public static final String L_SHOW_LARGE_ICONS;
	public static final String L_CLINIC_REFRESH_RATE;
	public static final String L_NORMAL;
	public static final String L_HIGH;
	/**
	 * Export title, ZIP and ergo data options, the missing folder and failure errors, and the
	 * success message, assigned together in this order.
	 */
	public static final String T_EXPORT_TO;
	public static final String L_EXPORT_TO_ZIP;
	public static final String L_EXPORT_ERGODATA;
	public static final String E_MSG_NO_ERGODATA_FOLDER;
	public static final String E_MSG_EXPORT_FAILED;
	public static final String MSG_EXPORT_SUCCESS;
	/**
	 * Auto enhancement and auto levels captions. These are only texts: no percentage limit or
	 * default value is held in this class.
	 */
	public static final String L_AUTO_ENHANCEMENT;
	public static final String L_BITEWING_AUTO_ENHANCEMENT;
	public static final String L_DEFAULT_SETTINGS;
	public static final String L_AUTO_LEVELS_MIN_PCT;
	public static final String L_AUTO_LEVELS_MAX_PCT;
	public static final String L_STORE_AUTOFOCUS;
	/**
	 * Configuration and database status texts. L_STATUS_CONNECTED, L_STATUS_NOT_CONNECTED and
	 * L_STATUS_UNKNOWN are three separate strings, and nothing here maps a status value to one of
	 * them.
	 */
	public static final String L_ROMEXIS_CONFIGURATION;
	public static final String L_DATABASE_OK;
	public static final String L_STATUS_CONNECTED;
	public static final String L_STATUS_NOT_CONNECTED;
	public static final String L_STATUS_UNKNOWN;

	/**
	 * Server connection results, then initialization, bounds and save error texts.
	 * E_INDEX_OUT_OF_BOUNDS is only a message string; it is not an exception type, and nothing
	 * here throws it.
	 */
	public static final String L_SERVER_CONN_NOT_OK;
	public static final String L_SERVER_CONN_OK;
	public static final String E_FAILED_TO_INITIALIZE;
	public static final String E_INDEX_OUT_OF_BOUNDS;
	public static final String E_FAILED_TO_INITIALIZE_UI;
	public static final String E_FAILED_TO_SAVE;
	/**
	 * Tab captions for server, database and external communication. They are read from their own
	 * L_TAB_ keys, separate from the TAB_ group at the top of the class.
	 */
	public static final String L_TAB_SERVER;
	public static final String L_TAB_DATABASE;
	public static final String L_TAB_EXT_COMM;
	/**
	 * Help frame caption, help caption, and the show and hide texts, assigned together in the
	 * static block.
	 */
	public static final String L_HELP_FRAME_CAPTION;
	public static final String L_CAPTION_HELP;
	public static final String L_SHOW_HELP;
	public static final String L_HIDE_HELP;
	/**
	 * Instance and patient option labels. L_REASON_REQUIRED and L_SEL_ALL_WARNING sit among them
	 * in both declaration and assignment order.
	 */
	public static final String L_ALLOW_MULTIPLE_INSTANCES;
	public static final String L_SHOW_INSTANCE_NAME;
	public static final String L_SHOW_USERNAME;
	public static final String L_PATIENT;
	public static final String L_REASON_REQUIRED;
	public static final String L_SEL_ALL_WARNING;
	public static final String L_EXPORT_USING_PATIENT_NAME;
	/**
	 * Login-only and approval-only swipe options. These are distinct from the L_SWIPE_ track
	 * labels declared earlier.
	 */
	public static final String L_LOGIN_ONLY_SWIPE;
	public static final String L_APPROVAL_ONLY_SWIPE;
	/**
	 * Regional labels: state and PIN show options and their prompts.
	 */
	public static final String L_REGIONAL_SETTINGS;
	public static final String L_SHOW_STATE;
	public static final String L_SHOW_PIN;
	public static final String L_STATE_PROMPT;
	public static final String L_PIN_PROMPT;
	public static final String L_PROMODEL_PRICE_LIST;
	public static final String L_SHOW_PATIENT_ID_IN_DROP_DOWN;
	public static final String L_SYNC_ANALYSIS_TYPES;
	public static final String L_AUTO_FIND_PATIENTS;
	public static final String L_SHOW_PLANID_FIELD;
	/**
	 * Caption plus three named option texts for the patient list name format. Their keys are read
	 * a second time to build L_PATIENT_LIST_PNAME_FMTS, so each option exists both as a named
	 * field and as an array entry.
	 */
	public static final String L_PATIENT_LIST_NAME_FORMATTING;
	public static final String L_PATIENT_LIST_NAME_FORMATTING_USE_GLOBAL;
	public static final String L_PATIENT_LIST_NAME_FORMATTING_FIRSTNAME_LASTINITIAL;
	public static final String L_PATIENT_LIST_NAME_FORMATTING_INITIALS;
	/**
	 * Three entries in fixed order. Index 0 uses the USE_GLOBAL key, index 1 the
	 * FIRSTNAME_LASTINITIAL key and index 2 the INITIALS key. Each entry comes from its own lookup
	 * rather than from the scalar field of the same key.
	 */
	public static final String[] L_PATIENT_LIST_PNAME_FMTS;
	/**
	 * Background and font labels. L_MEAS_FONT_SIZE is declared before L_ANNO_FONT_SIZE, but the
	 * static block reads them in the reverse order, each from its own key.
	 */
	public static final String L_BG_XRAY;
	public static final String L_BG_PHOTOS;
	public static final String L_BG_CAPTION;
	public static final String L_FONT_CAPTION;
	public static final String L_GUI_FONT;
	public static final String L_GUI_FONT_SIZE;
	public static final String L_MEAS_FONT_SIZE;
	public static final String L_ANNO_FONT_SIZE;
	public static final String L_USE_SYSTEM_FILE_DIALOG;
	public static final String L_GENERAL_SETTINGS;
	/**
	 * Imaging labels from L_WINDOW to L_HU_CORRECTION. L_DICOM_LSCOMPRESSION is a separate field
	 * read from its own key, not a variant of L_DICOM_COMPRESSION.
	 */
	public static final String L_WINDOW;
    public static final String L_LEVEL;
	public static final String L_BITDEPTH;
	public static final String L_SHOW_PREVIEW;
	public static final String L_DICOM_COMPRESSION;
	public static final String L_DICOM_LSCOMPRESSION;
	public static final String L_DEFAULT_ARTEFACT;
	public static final String L_HU_CORRECTION;
	public static final String L_SHOW_NUMBERS;
	public static final String L_SHOW_GUIDANCE;
	public static final String L_EVALUATE_ALL;
	public static final String L_SHOW_GRADE_EVAL;
	public static final String L_SHOW_FREE_EVAL;
	public static final String L_SHOW_TOOLTIPS;
	public static final String L_SHOW_LARGE_BOXES;
	/**
	 * Case history, approval warning, expiry and clinical menu labels, followed by the odontogram,
	 * case history and student evaluation captions.
	 */
	public static final String L_CREATE_CASEHX;
	public static final String L_WARN_UNAPPROVED;
	public static final String L_EXPIRY_DAYS;
	public static final String L_EXPIRY_HOURS;
	public static final String L_IMAGE_ACQ_REQ;
	public static final String L_CLINICAL_MENUS;
	public static final String L_ODONTOGRAM;
	public static final String L_CASE_HISTORY;
	public static final String L_STUDENT_EVAL;
	/**
	 * Ten separate grade labels numbered from 1 to 10. They are not gathered into an array, so
	 * code that loops over grades has to name each field or build its own array.
	 */
	public static final String L_GRADE1;
	public static final String L_GRADE2;
	public static final String L_GRADE3;
	public static final String L_GRADE4;
	public static final String L_GRADE5;
	public static final String L_GRADE6;
	public static final String L_GRADE7;
	public static final String L_GRADE8;
	public static final String L_GRADE9;
	public static final String L_GRADE10;
	/**
	 * Case history export and print options, then the periodontal chart option and its 2, 4 and 6
	 * point variants.
	 */
	public static final String L_CREATE_CASEHX_EXPORT;
	public static final String L_CREATE_CASEHX_PRINT;
	public static final String L_ENABLE_PERIO;
	public static final String L_ENABLE_2POINT;
	public static final String L_ENABLE_4POINT;
	public static final String L_ENABLE_6POINT;
	/**
	 * Lockout labels: days, end, keep open, and the lockout caption itself.
	 */
	public static final String L_LOCKOUT_DAYS;
	public static final String L_LOCKOUT_DAYS_END;
	public static final String L_LOCKOUT_DAYS_KEEP_OPEN;
	public static final String L_LOCKOUT;
	/**
	 * Sharpen and L_DESPECLE processing labels, followed by the TIFF and JPEG format texts.
	 */
	public static final String L_SHARPEN;
	public static final String L_SHARPEN_AMOUNT;
	public static final String L_DESPECLE;
	public static final String L_TIFF;
	public static final String L_JPEG;
	/**
	 * The logo texts come in three parallel sets, one per logo: a select caption, a show caption
	 * and a name. Each set is assigned in the same client, second, footer order.
	 */
	public static final String L_BROWSE;
	public static final String L_UPDATE;
	public static final String L_SEL_CLIENT_LOGO;
	public static final String L_SEL_ROMEXIS_LOGO;
	public static final String L_SEL_FOOTER_LOGO;
	public static final String L_SHOW_CLIENT_LOGO;
	public static final String L_SHOW_ROMEXIS_LOGO;
	public static final String L_SHOW_FOOTER_LOGO;
	public static final String L_CLIENT_LOGO;
	public static final String L_ROMEXIS_LOGO;
	public static final String L_FOOTER_LOGO;
	public static final String L_UPDATING;
	public static final String L_SHOW_LOGOS;
	public static final String L_LOGO_UPDATED;
	public static final String E_LOGO_UPDATE;
	/**
	 * Print DPI, DICOM print DPI and printer settings labels, with L_SEND_STRIPES.
	 */
	public static final String L_PRINT_DPI;
	public static final String L_DICOM_PRINT_DPI;
	public static final String L_PRINTER_SETTINGS;
	public static final String L_SEND_STRIPES;
	/**
	 * Cloud address, site, port and proxy labels, then the sending and download options, assigned
	 * right after L_SEND_STRIPES.
	 */
	public static final String L_CLOUD_ADDRESS;
	public static final String L_CLOUD_SITE;
	public static final String L_CLOUD_PORT;
	public static final String L_CLOUD_PROXY_CLIENT;
	public static final String L_CLOUD_PROXYPORT_CLIENT;
	public static final String L_CLOUD_ONLINE_ADDRESS;
	public static final String L_USE_CLOUD_ID_PREFIX;
	public static final String L_REQUIRE_LOGIN_EACH_SENDING;
	public static final String L_DOWNLOAD_IN_BACKGROUND;
	public static final String L_ANONYMIZE_PATIENT_CLOUD;
	/**
	 * L_DDX_ labels. L_DDX_PUB_KEY and L_DDX_PRV_KEY are captions only; no key material is held in
	 * this class.
	 */
	public static final String L_DDX_SITE;
	public static final String L_DDX_HOST;
	public static final String L_DDX_APP_NAME;
	public static final String L_DDX_ACCOUNT_NAME;
	public static final String L_DDX_PUB_KEY;
	public static final String L_DDX_PRV_KEY;
	public static final String L_DDX_REGISTER;
	public static final String L_DDX_REGISTER_BUT;
	public static final String L_DDX_DEFAULT_SITE;
	/**
	 * Data folder texts: the title, folder captions, path and move labels, then the messages shown
	 * while folders are updated, created or moved.
	 */
	public static final String T_DATA_FOLDERS;
	public static final String L_IMG_FOLDER;
	public static final String L_CACHE_FOLDER;
	public static final String L_ERGO_FOLDER;
	public static final String L_SET_PATH;
	public static final String L_MOVE_DATA;
	public static final String L_OLD_LOCATION;
	public static final String L_NEW_LOCATION;
	public static final String T_CHOOSE_LOCATION;
	public static final String T_CONTINUE;
	public static final String L_SIZE;
	public static final String L_UNKNOWN_PATH;
	public static final String L_CALCULATING;
	public static final String MSG_FOLDERS_UPDATED;
	public static final String E_MSG_FOLDER_UPDATE;
	public static final String MSG_FOLDERS_DONT_EXIST;
	public static final String MSG_Q_CREATE_FOLDERS;
	public static final String T_CREATE_FOLDERS;
	public static final String E_MSG_FOLDER_CREATE;
	public static final String MSG_WARNING;
	public static final String MSG_Q_MOVE_DATA;
	public static final String MSG_MOVE_SUCCESS;
	public static final String E_MSG_MOVE_UNSUCCESSFUL;
	public static final String E_MSG_IMG_MOVE_FAILED_Q_CONTINUE;
	public static final String MSG_USER_ABORTED;
	public static final String MSG_ERGO_MOVE_FAILED_Q_CONTINUE;
	/**
	 * LOG_ texts for folder changes, moves and counts. They come from the same bundle as the
	 * on-screen texts and follow the field-equals-key rule.
	 */
	public static final String LOG_IMG_FOLD_CHANGED;
	public static final String LOG_CACHE_FOLD_CHANGED;
	public static final String LOG_ERGO_FOLD_CHANGED;
	public static final String LOG_STARTING_IMAGE_MOVE;
	public static final String LOG_IMAGES_MOVED;
	public static final String LOG_DELETING_CACHE;
	public static final String LOG_CACHE_DELETED;
	public static final String LOG_STARTING_ERGO_MOVE;
	public static final String LOG_ERGO_MOVED;
	public static final String LOG_E_WHILE_MOVING;
	public static final String LOG_IMG_COUNT;
	public static final String LOG_ARCHIVED_IMAGE_ID;
	public static final String LOG_IMG_MOVE_FAILED_ID;
	public static final String LOG_INVALID_PATH_ATTR;
	public static final String LOG_ERGO_COUNT;
	public static final String LOG_FILE_MOVE_FAILED;

	/**
	 * Labels for inactivated image listings, then the image source names: CR scanner, DICOM,
	 * imported, L_PM_CAMERA, L_PM_SENSOR, L_MROMEXIS, TWAIN and other.
	 */
	public static final String L_CHOOSE_ONE;
	public static final String L_FETCH;
	public static final String L_DATE_OF_INACTIVATION;
	public static final String L_BY;
	public static final String L_CR_SCANNER;
	public static final String L_DICOM;
	public static final String L_IMPORTED;
	public static final String L_PM_CAMERA;
	public static final String L_PM_SENSOR;
	public static final String L_MROMEXIS;
	public static final String L_TWAIN;
	public static final String L_OTHER;
	/**
	 * Image delete and reassignment messages, the MSG_NOTE pair, and the patient and image delete
	 * and update errors.
	 */
	public static final String MSG_DELETE_IMAGE;
	public static final String MSG_ALREADY_REASSIGNED;
	public static final String MSG_NOTE;
	public static final String MSG_NOTE_2;
	public static final String E_PATIENT_DELETE;
	public static final String E_IMAGE_DELETE;
	public static final String E_IMAGE_UPDATE;
	
	public static final String L_ARCHIVE_PROGRESS;
	
	/**
	 * Unit default name and unit connection caption, read just after L_ARCHIVE_PROGRESS.
	 */
	public static final String L_UNIT_DEFAULT_NAME;
	public static final String L_CONFIGURE_UNIT_CONNECTIONS;

	/**
	 * Server settings labels, including the note and the text about a restart being needed for a
	 * change to take effect.
	 */
	public static final String L_SERVER_SETTINGS;
	public static final String L_ENABLE_COMM_SERVICE;
	public static final String L_ENABLE_COMM_LOG;
	public static final String L_SERVICE_CTRL_PORT;
	public static final String L_NOTE;
	public static final String L_RESTART_TO_TAKE_EFFECT;
	/**
	 * Unit and dental unit connection field captions: name, IP, type, port, serial number and
	 * server port.
	 */
	public static final String L_UNIT_NAME;
	public static final String L_UNIT_IP;
	public static final String L_UNIT_TYPE;
	public static final String L_DENTAL_UNIT_NAME;
	public static final String L_DENTAL_UNIT_IP;
	public static final String L_DENTAL_UNIT_PORT;
	public static final String L_DENTAL_UNIT_SERIAL_NUMBER;
	public static final String L_UNIT_AUTO_CONFIGURED;
	public static final String L_RX_SERVER_PORT;
	/**
	 * L_FIELDS_UNIQUE is followed further down by separate uniqueness messages for name, IP,
	 * serial number and server port.
	 */
	public static final String T_CONFIGURE_UNIT_CONN;
	public static final String L_FIELDS_UNIQUE;
	/**
	 * The image locking labels are declared here but assigned at the very end of the static block,
	 * after MSG_PLEASE_SELECT_A_SERVER. The block's order is therefore no guide to where a field
	 * is declared.
	 */
	public static final String L_IMAGE_LOCKING;
	public static final String L_IMAGE_LOCKING_ON;
	public static final String L_IMAGE_LOCKING_TIME;
	/**
	 * Floor renaming labels and the image name caption, assigned between L_FIELDS_UNIQUE and
	 * MSG_LOG_ONLY_FOR_TROUBLESHOOT.
	 */
	public static final String L_RENAME_FLOORS;
	public static final String L_RENAME_FLOOR;
	public static final String L_FLOOR_NAME;
	public static final String L_IMAGE_NAME;
	public static final String MSG_LOG_ONLY_FOR_TROUBLESHOOT;
	/**
	 * Add, update, remove, clear, license and serial messages for unit connections, ending with
	 * the remove unit title.
	 */
	public static final String MSG_ADD_FAILED;
	public static final String MSG_UPDATE_FAILED;
	public static final String MSG_REMOVE_SELECTED_QUERY;
	public static final String MSG_REMOVE_FAILED;
	public static final String MSG_INVALID_ARGS;
	public static final String MSG_CHECK_CONFIGURATION;
	public static final String MSG_NAME_UNIQUE;
	public static final String MSG_IP_UNIQUE;
	public static final String MSG_SERIAL_NUMBER_UNIQUE;
	public static final String MSG_SERVER_PORT_UNIQUE;
	public static final String MSG_CLEAR_SELECTED;
	public static final String MSG_CLEAR_FAILED;
	public static final String MSG_LICENSE_MISSING;
	public static final String MSG_SERIAL_NOT_SET;
	public static final String MSG_REMOVE_SELECTED_UNIT;
	public static final String MSG_REMOVE_UNIT_FAILED;
	public static final String T_REMOVE_UNIT;
	
	/**
	 * Ethernet adapter connection titles and status labels. Every key is spelled exactly as its
	 * field, including the adapter title.
	 */
	public static final String T_CONFIGURE_ETHERNET_ADAPTER_UNIT_CONNECTIONS;
	public static final String T_UNIT_CONNECTIONS;
	public static final String T_TALTALOR_ETHERNET_ADAPTER;
	public static final String T_CONFIGURED_UNIT_CONNECTIONS;
	public static final String L_CONNECTIONS_CONFIGURATION_FROM_CONTROL_PANEL;
	public static final String L_CONNECTION_STATUS;
	public static final String L_CONNECTED;
	public static final String L_CONNECTION_LOST;
	public static final String L_NETWORK_INTERFACE;
	public static final String L_SELF_CHECK_PORT;
	public static final String L_SERIAL_NUMBER;
	// Solanna Vision configuration
	public static final String T_SOLANNA_CREDENTIALS;
	/**
	 * DDS domain, node ID and DDS communication labels, read straight after the credentials title
	 * above them.
	 */
	public static final String L_DDS_DOMAIN;
	public static final String L_NODEID;
	public static final String L_DDS_COMMUNICATION;
	// ROMEXIS service configuration related texts 
	public static final String L_ROMEXIS_SERVICE;
	/**
	 * Service configuration labels: executable and service names, startup delay, and JVM path,
	 * classpath, arguments and memory settings.
	 */
	public static final String L_EXE_NAME;
	public static final String L_WINDOWS_SERVICE_NAME;
	public static final String L_STARTUP_DELAY;
	public static final String L_JVM_PARAMETERS;
	public static final String L_JVM_PATH;
	public static final String L_CLASSPATH;
	public static final String L_MAIN_CLASS;
	public static final String L_APP_ARGUMENTS;
	public static final String L_JVM_ARGUMENTS;
	public static final String L_MAX_HEAP_SIZE;
	public static final String L_GARBAGE_COLLECTION;
	public static final String L_ROMEXIS_SERVICE_CONTROL;
	public static final String L_START_SERVICE;
	public static final String L_STOP_SERVICE;
	public static final String L_REMOVE_SERVICE;
	public static final String L_SHOW_LOG;
	public static final String L_RX_SERVICE_LOG;
	/**
	 * Service start, stop and remove messages and progress texts, ending with the
	 * run-as-administrator hint.
	 */
	public static final String MSG_RX_SERVICE_STARTED;
	public static final String MSG_RX_SERVICE_STOPPED;
	public static final String MSG_RX_SERVICE_REMOVED;
	public static final String MSG_RX_SERVICE_REMOVE_CONF;
	public static final String L_STARTING_SERVICE;
	public static final String L_PROGRESS;
	public static final String E_SERVICE_START;
	public static final String E_SERVICE_RUNNING;
	public static final String E_SERVICE_STOP;
	public static final String E_SERVICE_REMOVE;
	public static final String E_SERVER_CONNECT;
	public static final String MSG_RUN_AS_ADMIN_TO_ENABLE_SERVICE_CTRL;
	
	// Server settings related texts 
	public static final String L_RMI_SERVERCLIENT_COMM;
	/**
	 * RMI client-server communication labels: host, port and SSL encryption.
	 */
	public static final String L_RMI_SERVER_HOST;
	public static final String L_RMI_SERVER_PORT;
	public static final String L_RMI_SERVER_SSL_ENCRYPTION;
	/**
	 * Server notification and class server labels, assigned in declaration order.
	 */
	public static final String L_SERVER_NOTIFICATIONS;
	public static final String L_CLASS_SERVER;
	public static final String L_CLASS_SERVER_ENABLED;
	public static final String L_CLASS_SERVER_PORT;
	public static final String L_UNIT_COMMUNICATION;
	/**
	 * L_DIAGNOSTICS_ENABLED and L_DIAGNOSTICS_PORT are declared side by side, yet the static block
	 * reads L_DIAGNOSTICS_LOG_ENABLED between them.
	 */
	public static final String L_DIAGNOSTICS_ENABLED;
	public static final String L_DIAGNOSTICS_PORT;
	public static final String L_UNIT_MONITORING;
	public static final String L_MONITORING_PORT_RANGE_BEGIN;
	public static final String L_MONITORING_PORT_RANGE_END;
	public static final String L_SERVER_LOG;
	public static final String L_DIAGNOSTICS_LOG_ENABLED;
	public static final String L_DIAGNOSTICS_PATIENT_REQUIRED;
	public static final String E_LOG_FILE;
	
	/**
	 * Time sync, communication, debugging log and communication port labels, read after
	 * E_LOG_FILE.
	 */
	public static final String L_UNIT_TIMESYNC_ENABLED;
	public static final String L_ENABLE_COMMUNICATION;
	public static final String L_ENABLE_COMPACT_I_TIME_SYNC;
	public static final String L_ENABLE_DEBUGGING_LOG;
	public static final String L_SAVE_LOG_ONLY_IF_PATIENT;
	public static final String L_COMMUNICATION_PORT;
	/**
	 * File server title, enabled flag label and port label.
	 */
	public static final String T_FILE_SERVER;
	public static final String L_FILE_SERVER_ENABLED;
	public static final String L_FILE_SERVER_PORT;
	/**
	 * Three mobile server variants, L_MOBILE_, L_IMOBILE_ and L_MMOBILE_, each with a port and an
	 * enabled label. The plain variant also has its own L_MOBILE_SERVER caption.
	 */
	public static final String L_MOBILE_SERVER;
	public static final String L_MOBILE_SERVER_PORT;
	public static final String L_MOBILE_SERVER_ENABLED;
	public static final String L_IMOBILE_SERVER_PORT;
	public static final String L_IMOBILE_SERVER_ENABLED;
	public static final String L_MMOBILE_SERVER_PORT;
	public static final String L_MMOBILE_SERVER_ENABLED;
	/**
	 * Image decoding caption and its server-side option label.
	 */
	public static final String L_IMAGE_DECODING;
	public static final String L_IMAGE_DECODING_ON_SERVER;
	/**
	 * L_RXBROKER and VNC labels. The static block reads L_DELAYED_IMAGE_WRITE before these,
	 * although it is declared after them.
	 */
	public static final String L_RXBROKER;
	public static final String L_RXBROKER_AUTOSTART_ENABLED;
	public static final String L_VNC_SERVER;
	public static final String L_VNC_SERVER_PORT;
	public static final String L_DELAYED_IMAGE_WRITE;
	public static final String T_CLINIC_MANAGEMENT;
	public static final String T_CONTROL_MODULE;
	
	/**
	 * Module state and control labels, and the version caption.
	 */
	public static final String L_NOT_INSTALLED;
	public static final String L_START_MODULE;
	public static final String L_STOP_MODULE;
	public static final String L_VERSION;
	
	// Database configuration
	public static final String L_ROMEXIS_DATABASE;
	/**
	 * Database connection form captions for the URL, credentials, SSL, truststore and connection
	 * pool. L_PASSWORD and L_TRUSTSTORE_PASSWORD are captions only; no credential is held here.
	 */
	public static final String L_EXAMPLE_CONNECT_URL;
	public static final String L_JDBC_CONNECT_URL;
	public static final String L_USER_ID;
	public static final String L_PASSWORD;
	public static final String L_CONNECT;
	public static final String L_COMPLETE_URL;
	public static final String L_USE_SSL_ENCRYPTION;
	public static final String L_TRUST_SERVER_CERTIFICATE;
	public static final String L_PATH_TO_CERTIFICATE_TRUSTSTORE;
	public static final String L_TRUSTSTORE_PASSWORD;
	public static final String L_HOST_NAME_IN_CERTIFICATE;
	public static final String L_CONNECTION_POOL;
	public static final String L_USE_CONNECTION_POOL;
	/**
	 * Error texts for the server properties file, the JDBC driver, the database connection and the
	 * client batch file.
	 */
	public static final String E_SERVER_PROP_FILE;
	public static final String E_JDBC_DRIVER;
	public static final String E_DB_CONNECT;
	public static final String E_CLIENT_BAT_FILE;
	
	// Data gate settings
	public static final String L_DG_EPMS;
	/**
	 * Data gate labels. L_DICOM_SCU_ENABLED is declared at the end of this group but assigned
	 * before it, between E_CLIENT_BAT_FILE and L_DG_EPMS.
	 */
	public static final String L_DG_CONNECT_URL;
	public static final String L_ACTIVE_FROM;
	public static final String L_ACTIVE_TO;
	public static final String L_POLL_INTERVAL;
	public static final String L_DATAGATE_ENABLED;
	public static final String L_DICOM_SCU_ENABLED;
	
	// Usage tracking settings
	public static final String L_USAGE_DATA_TRACKING;
	/**
	 * Usage tracking switch label and its explanation text.
	 */
	public static final String L_USAGETRACKING_ENABLED;
	public static final String L_USAGETRACKING_EXPLAINED;
	
	// Other configuration
	public static final String L_SET_DEFAULTS;
	
	/**
	 * Client startup labels: default JRE, Direct3D pipeline, server address and port, memory,
	 * rendering backends, stack size and UI.
	 */
	public static final String L_DEFAULT_JRE;
	public static final String L_ENABLE_DIRECT3D_PIPELINE;
	public static final String L_CONN_TO_SERVER;
	public static final String L_SERVER_ADDRESS;
	public static final String L_SERVER_PORT;
	public static final String L_MEMORY;
	public static final String L_OPENGL;
	public static final String L_DIRECTX;
	public static final String L_STACK_SIZE;
	public static final String L_3D_RENDERING;
	public static final String L_UI;
	/**
	 * Language names as separate fields. Nothing here pairs a name with a locale code, so adding a
	 * language takes a new field, a new key and a new assignment.
	 */
	public static final String L_ENGLISH;
	public static final String L_GERMAN;
	public static final String L_JAPAN;
	public static final String L_CZECH;
	public static final String L_NORWEGIAN;
	public static final String L_SWEDISH;
	public static final String L_SLOVAK;
	public static final String L_POLISH;
	public static final String L_ESTONIAN;
	public static final String L_FRENCH;
	public static final String L_TRAD_CHINESE;
	public static final String L_SIMPL_CHINESE;
	public static final String L_SPANISH;
	public static final String L_DUTCH;
	public static final String L_HUNGARIAN;
	public static final String L_DANISH;
	public static final String L_FINNISH;
	public static final String L_ITALIAN;
	public static final String L_ROMANIAN;
	public static final String L_RUSSIAN;
	public static final String L_TURKISH;
	
	/**
	 * Language caption, window size and monitor labels.
	 */
	public static final String L_LANGUAGE;
	public static final String L_WINDOW_SIZE_X;
	public static final String L_WINDOW_SIZE_Y;
	public static final String L_WINDOW_MONITOR;
	/**
	 * The static block uses the same spelling as this field for its key. Changing only one of the
	 * two would break the field-equals-key convention kept everywhere else in the class.
	 */
	public static final String W_VM_LAUNH_FAILED;
	public static final String L_WARNING;
	public static final String L_START_AS_MINIMIZED;
	// Settings tree node names
	public static final String L_NODE_GENERAL;
	/**
	 * Each settings tree node caption is read from a key named like its field, in declaration
	 * order.
	 */
	public static final String L_NODE_RESOURCES;
	public static final String L_NODE_IMAGING;
	public static final String L_NODE_DISPLAY;
	public static final String L_NODE_DR;
	public static final String L_NODE_COMM;
	public static final String L_NODE_PRINT;
	public static final String L_NODE_CLOUD;
	public static final String L_NODE_DDX;
	public static final String L_NODE_USAGE_TRACKING;
	public static final String L_NODE_MANAGEMENT;
	public static final String L_NODE_PAT_AND_IMAG;
	public static final String L_NODE_STARTUP;
	public static final String L_NODE_SERVICE;
	public static final String L_NODE_SERVER;
	public static final String L_NODE_CLIENT;
	public static final String L_NODE_FOLDERS;
	public static final String L_NODE_UNIT_CONN;
	public static final String L_NODE_SOLANNA_VISION;
	public static final String L_NODE_FLOORNAME;
	public static final String L_NODE_TASK_CONFIG;
	
	
	/**
	 * Help texts, one per settings area. T_HELP_COMM and T_HELP_EXT_COMM are assigned without a
	 * space before the equals sign, which does not change anything.
	 */
	public static final String T_HELP_GENERAL;
	public static final String T_HELP_PERSON;
	public static final String T_HELP_PERSON_PATIENT;
	public static final String T_HELP_SECURITY;
	public static final String T_HELP_REGIONAL;
	public static final String T_HELP_REGIONAL_TOOTH_ID;
	public static final String T_HELP_PAN;
	public static final String T_HELP_CEPH;
	public static final String T_HELP_INTRA;
	public static final String T_HELP_PROSCANNER;
	public static final String T_HELP_PROSCANNER_2;
	public static final String T_HELP_INTRA_TWAIN;
	public static final String T_HELP_CBVT;
	public static final String T_HELP_DISPLAY;
	public static final String T_HELP_DENTAL;
	public static final String T_HELP_COMM;
	public static final String T_HELP_PRINT;
	public static final String T_HELP_TRASH;
	public static final String T_HELP_SERVICE;
	public static final String T_HELP_SERVER;
	public static final String T_HELP_DATABASE;
	public static final String T_HELP_EXT_COMM;
	public static final String T_HELP_CLIENT;
	public static final String T_HELP_FOLDERS;
	public static final String T_HELP_UNIT_CONN;
	public static final String T_HELP_SOLANNA_VISION;
	public static final String T_HELP_FLOORNAME;
	public static final String T_HELP_TASK_CONFIG;
	public static final String T_HELP_CLOUD;
	public static final String T_HELP_DDX;
	public static final String T_HELP_USAGE_TRACKING;
	
	/**
	 * Read just before the image locking texts, which close the static block.
	 */
	public static final String MSG_PLEASE_SELECT_A_SERVER;
	
	/**
	 * Returns an icon for a resource name, looked up through ResAdmin.class. As a static method,
	 * its first call runs the static initializer if it has not run yet, so every bundle text is
	 * read before the first icon loads. A failure there surfaces from this call as
	 * ExceptionInInitializerError.
	 */
	public static ImageIcon loadIcon(String strIconName)
	{
		// A name that begins with a slash is resolved from the classpath root instead of this
		// package, so loadIcon("/img/a.png") looks for img/a.png. A null name makes getResource
		// throw NullPointerException before the check below is reached.
		URL iconURL = ResAdmin.class.getResource(strIconName);
		// getResource returns null when no resource of that name exists. In that case the name
		// goes to the placeholder factory rather than into an ImageIcon built from a null URL.
		if (iconURL == null) {
			// absent picture: blank placeholder of its size
			return cyrerex.ImageFactory.getPlaceholderIcon(strIconName);
		}
		// Only absence is checked above. A resource that exists but cannot be decoded still yields
		// an ImageIcon, and its getImageLoadStatus then reports MediaTracker.ERRORED.
		return new ImageIcon(iconURL);
	}
	
	static {
		// The base name equals this class's fully qualified name. Because it is declared inside
		// the block, it is a local constant and not a field of the class.
		final String MESSAGE_FILE = "belsatec.res.admin.ResAdmin";
		// One bundle serves every lookup below, so it must be obtained before the first
		// getResString call. An exception anywhere in this block aborts class initialization: the
		// first access fails with ExceptionInInitializerError, and later accesses in the same
		// class loader fail with NoClassDefFoundError.
		ResourceBundle resourceBundle = RxRes.getResBundle(MESSAGE_FILE);
		// Each call passes the field's own name as the key. The JVM runs this block once per class
		// loader, and its class initialization lock makes these values visible to every thread
		// that reads them afterwards.
		TAB_GENERAL = RxRes.getResString(resourceBundle, "TAB_GENERAL");
		TAB_PERSON = RxRes.getResString(resourceBundle, "TAB_PERSON");
		TAB_SECURITY = RxRes.getResString(resourceBundle, "TAB_SECURITY");
		TAB_REGIONAL = RxRes.getResString(resourceBundle, "TAB_REGIONAL");
		TAB_PROVIDERS = RxRes.getResString(resourceBundle, "TAB_PROVIDERS");
		TAB_DISPLAY = RxRes.getResString(resourceBundle, "TAB_DISPLAY");
		
		// The reactivation, trash and device texts are read in declaration order, from L_INSTANCE
		// down to E_DEVICE_REACTIVATE.
		L_INSTANCE = RxRes.getResString(resourceBundle, "L_INSTANCE");
		L_INSTANCE_NAME = RxRes.getResString(resourceBundle, "L_INSTANCE_NAME");
		L_INACTIVATED_PATIENTS = RxRes.getResString(resourceBundle, "L_INACTIVATED_PATIENTS");
		L_REACTIVATE = RxRes.getResString(resourceBundle, "L_REACTIVATE");
		L_EMPTY_TRASH = RxRes.getResString(resourceBundle, "L_EMPTY_TRASH");
		L_DELETED_PATIENTS = RxRes.getResString(resourceBundle, "L_DELETED_PATIENTS");
		L_INACTIVATED_IMAGES = RxRes.getResString(resourceBundle, "L_INACTIVATED_IMAGES");
		L_DELETED_IMAGES = RxRes.getResString(resourceBundle, "L_DELETED_IMAGES");
		L_INACTIVATED_USERS = RxRes.getResString(resourceBundle, "L_INACTIVATED_USERS");
		L_INACTIVATED_TEMPLATES = RxRes.getResString(resourceBundle, "L_INACTIVATED_TEMPLATES");
		L_REACTIVATE_AND_EMPTY = RxRes.getResString(resourceBundle, "L_REACTIVATE_AND_EMPTY");
		L_INACTIVATED_DEVICES = RxRes.getResString(resourceBundle, "L_INACTIVATED_DEVICES");
		L_WORKSTATION = RxRes.getResString(resourceBundle, "L_WORKSTATION");
		L_XRAY = RxRes.getResString(resourceBundle, "L_XRAY");
		L_DENTAL_UNIT = RxRes.getResString(resourceBundle, "L_DENTAL_UNIT");
		L_MILL = RxRes.getResString(resourceBundle, "L_MILL");
		L_CAMERA = RxRes.getResString(resourceBundle, "L_CAMERA");
		L_UNKNOWN = RxRes.getResString(resourceBundle, "L_UNKNOWN");
		L_USED = RxRes.getResString(resourceBundle, "L_USED");
		MSG_DELETE_DEVICE = RxRes.getResString(resourceBundle, "MSG_DELETE_DEVICE");
		MSG_NOTE_3 = RxRes.getResString(resourceBundle, "MSG_NOTE_3");
		E_DEVICE_DELETE = RxRes.getResString(resourceBundle, "E_DEVICE_DELETE");
		E_ACTIVE_DEVICE_FETCH_FAILED = RxRes.getResString(resourceBundle, "E_ACTIVE_DEVICE_FETCH_FAILED");
		T_DB_ERROR = RxRes.getResString(resourceBundle, "T_DB_ERROR");
		MSG_REACTIVATE_IMAGE = RxRes.getResString(resourceBundle, "MSG_REACTIVATE_IMAGE");
		MSG_REACTIVATE_DEVICE = RxRes.getResString(resourceBundle, "MSG_REACTIVATE_DEVICE");
		MSG_REPLACE_ACTIVE_DEV = RxRes.getResString(resourceBundle, "MSG_REPLACE_ACTIVE_DEV");
		MSG_DELETE_REPLACEMENT = RxRes.getResString(resourceBundle, "MSG_DELETE_REPLACEMENT");
		E_DEVICE_REACTIVATE = RxRes.getResString(resourceBundle, "E_DEVICE_REACTIVATE");
		L_PNAME_FORMATTING = RxRes.getResString(resourceBundle, "L_PNAME_FORMATTING");
		// The array initializer runs its lookups left to right, so element 0 comes from
		// L_PNAME_FMT_0 and element 2 from L_PNAME_FMT_2. Adding a format takes a new key and a
		// new element here, and the array length grows with the elements listed.
		String strFormats[] = { 
			RxRes.getResString(resourceBundle, "L_PNAME_FMT_0"), 
			RxRes.getResString(resourceBundle, "L_PNAME_FMT_1"),
			RxRes.getResString(resourceBundle, "L_PNAME_FMT_2")
		};
		// The local array exists only to be built before the single assignment Java allows to this
		// final field.
		L_PNAME_FMTS = strFormats;
		L_PNAME_DISPLAY_ORDER = RxRes.getResString(resourceBundle, "L_PNAME_DISPLAY_ORDER");
		// Two lookups: element 0 from L_PNAME_DSP_0 and element 1 from L_PNAME_DSP_1.
		String strDsps[] = {
			RxRes.getResString(resourceBundle, "L_PNAME_DSP_0"),
		    RxRes.getResString(resourceBundle, "L_PNAME_DSP_1")
	    };
		L_PNAME_DSPS = strDsps;
		L_UID_AND_PWD = RxRes.getResString(resourceBundle, "L_UID_AND_PWD");
		// Three lookups for L_UID_PWDS, with suffixes 0 to 2.
		String strUidPwds[] = {
			RxRes.getResString(resourceBundle, "L_UID_PWD_0"), 
			RxRes.getResString(resourceBundle, "L_UID_PWD_1"), 
			RxRes.getResString(resourceBundle, "L_UID_PWD_2")
	    };
		L_UID_PWDS = strUidPwds;
		L_AUID_AND_PWD = RxRes.getResString(resourceBundle, "L_AUID_AND_PWD");
		// A separate three-key lookup for L_AUID_PWDS; it does not reuse the L_UID_PWD_ keys.
		String strAUidPwds[] = {
			RxRes.getResString(resourceBundle, "L_AUID_PWD_0"), 
			RxRes.getResString(resourceBundle, "L_AUID_PWD_1"),
			RxRes.getResString(resourceBundle, "L_AUID_PWD_2")
	    };
		L_AUID_PWDS = strAUidPwds;
	    // The password policy and L_AD_ texts are read here, before the swipe texts, reversing
	    // their declaration order.
	    L_MIN_PWD_LENGTH = RxRes.getResString(resourceBundle, "L_MIN_PWD_LENGTH");
	    L_MAX_PWD_AGE = RxRes.getResString(resourceBundle, "L_MAX_PWD_AGE");
	    L_MAX_PWD_WRONG = RxRes.getResString(resourceBundle, "L_MAX_PWD_WRONG");
	    L_PWD_INTEGERS_REQUIRED = RxRes.getResString(resourceBundle, "L_PWD_INTEGERS_REQUIRED");
	    L_PWD_SPECIAL_CHARS_REQUIRED = RxRes.getResString(resourceBundle, "L_PWD_SPECIAL_CHARS_REQUIRED");
	    L_ACTIVE_DIRECTORY = RxRes.getResString(resourceBundle, "L_ACTIVE_DIRECTORY");
	    L_AD_SERVER_ADDRESS = RxRes.getResString(resourceBundle, "L_AD_SERVER_ADDRESS");
		L_AD_DNS_DOMAIN = RxRes.getResString(resourceBundle, "L_AD_DNS_DOMAIN");
	    L_USE_AD_AUTH = RxRes.getResString(resourceBundle, "L_USE_AD_AUTH");
		L_USE_AD_SSL = RxRes.getResString(resourceBundle, "L_USE_AD_SSL");
		L_TEST_AD_SSO_AUTH = RxRes.getResString(resourceBundle, "L_TEST_AD_SSO_AUTH");
	    // The swipe texts are read here, after the L_AD_ group, although they are declared before
	    // it.
	    L_SWIPE = RxRes.getResString(resourceBundle, "L_SWIPE");
	    L_SWIPE_UID_BEG = RxRes.getResString(resourceBundle, "L_SWIPE_UID_BEG");
	    L_SWIPE_UID_END = RxRes.getResString(resourceBundle, "L_SWIPE_UID_END");
	    L_SWIPE_UID_TRACK = RxRes.getResString(resourceBundle, "L_SWIPE_UID_TRACK");
	    L_SWIPE_PASSWORD = RxRes.getResString(resourceBundle, "L_SWIPE_PASSWORD");
	    L_SWIPE_PASSWORD_BEG = RxRes.getResString(resourceBundle, "L_SWIPE_PASSWORD_BEG");
	    L_SWIPE_PASSWORD_END = RxRes.getResString(resourceBundle, "L_SWIPE_PASSWORD_END");
	    L_SWIPE_PASSWORD_TRACK = RxRes.getResString(resourceBundle, "L_SWIPE_PASSWORD_TRACK");
	    L_PID_USAGE = RxRes.getResString(resourceBundle, "L_PID_USAGE");
	    // L_PIDS is built from L_PID_0 to L_PID_2.
	    String pids[] = {
    		RxRes.getResString(resourceBundle, "L_PID_0"), 
    		RxRes.getResString(resourceBundle, "L_PID_1"), 
    		RxRes.getResString(resourceBundle, "L_PID_2")
	    };
	    L_PIDS = pids;
	    L_ID_SORTING = RxRes.getResString(resourceBundle, "L_ID_SORTING");
	    // Four lookups, from L_SORTING_OPTIONS_0 to L_SORTING_OPTIONS_3.
	    String pidsorts[] = {
    		RxRes.getResString(resourceBundle, "L_SORTING_OPTIONS_0"), 
    		RxRes.getResString(resourceBundle, "L_SORTING_OPTIONS_1"), 
    		RxRes.getResString(resourceBundle, "L_SORTING_OPTIONS_2"), 
    		RxRes.getResString(resourceBundle, "L_SORTING_OPTIONS_3")
	    };
	    L_SORTING_OPTIONS = pidsorts;
	    L_TOOTH_ID_SYSTEM = RxRes.getResString(resourceBundle, "L_TOOTH_ID_SYSTEM");
	    // Keys start at suffix 1 here: element 0 reads L_TOOTH_ID_1 and element 1 reads
	    // L_TOOTH_ID_2.
	    String tooth_ids[] = {
    		RxRes.getResString(resourceBundle, "L_TOOTH_ID_1"), 
    		RxRes.getResString(resourceBundle, "L_TOOTH_ID_2")
	    };
	    L_TOOTH_IDS = tooth_ids;
	    // The SMTP, notification, lock, event, export, enhancement and status texts are read in
	    // declaration order.
	    L_SMTP_SERVER = RxRes.getResString(resourceBundle, "L_SMTP_SERVER");
	    L_HOST_NAME = RxRes.getResString(resourceBundle, "L_HOST_NAME");
	    L_PORT_NUMBER = RxRes.getResString(resourceBundle, "L_PORT_NUMBER");
	    L_USER_NAME = RxRes.getResString(resourceBundle, "L_USER_NAME");
	    L_SENDER_ADDRESS = RxRes.getResString(resourceBundle, "L_SENDER_ADDRESS");
	    L_ENCRYPTION = RxRes.getResString(resourceBundle, "L_ENCRYPTION");
	    L_NO_ENCRYPTION = RxRes.getResString(resourceBundle, "L_NO_ENCRYPTION");
	    L_EMAIL_NOTIFICATION_SETTINGS = RxRes.getResString(resourceBundle, "L_EMAIL_NOTIFICATION_SETTINGS");
	    L_EMAIL_NOTIFICATION = RxRes.getResString(resourceBundle, "L_EMAIL_NOTIFICATION");
	    L_EMAIL_SAME_EVENT = RxRes.getResString(resourceBundle, "L_EMAIL_SAME_EVENT");
	    L_UNIT_LOCK = RxRes.getResString(resourceBundle, "L_UNIT_LOCK");
	    L_LOCK_NEVER = RxRes.getResString(resourceBundle, "L_LOCK_NEVER");
	    L_LOCK_ON_SHUTDOWN = RxRes.getResString(resourceBundle, "L_LOCK_ON_SHUTDOWN");
	    L_SAVE_ALL_EVENTS = RxRes.getResString(resourceBundle, "L_SAVE_ALL_EVENTS");
	    L_DONT_SAVE_HELP_EVENTS = RxRes.getResString(resourceBundle, "L_DONT_SAVE_HELP_EVENTS");
	    L_DONT_SAVE_EVENTS = RxRes.getResString(resourceBundle, "L_DONT_SAVE_EVENTS");
	    L_SAVE_EVENTS = RxRes.getResString(resourceBundle, "L_SAVE_EVENTS");
	    L_SEND_SERVICE_MODES = RxRes.getResString(resourceBundle, "L_SEND_SERVICE_MODES");
	    L_DENTAL_UNIT_SETTINGS = RxRes.getResString(resourceBundle, "L_DENTAL_UNIT_SETTINGS");
	    L_SHOW_LARGE_ICONS = RxRes.getResString(resourceBundle, "L_SHOW_LARGE_ICONS");
	    L_CLINIC_REFRESH_RATE = RxRes.getResString(resourceBundle, "L_CLINIC_REFRESH_RATE");
	    L_NORMAL = RxRes.getResString(resourceBundle, "L_NORMAL");
	    L_HIGH = RxRes.getResString(resourceBundle, "L_HIGH");
	    T_EXPORT_TO = RxRes.getResString(resourceBundle, "T_EXPORT_TO");
	    L_EXPORT_TO_ZIP = RxRes.getResString(resourceBundle, "L_EXPORT_TO_ZIP");
	    L_EXPORT_ERGODATA = RxRes.getResString(resourceBundle, "L_EXPORT_ERGODATA");
	    E_MSG_NO_ERGODATA_FOLDER = RxRes.getResString(resourceBundle, "E_MSG_NO_ERGODATA_FOLDER");
	    E_MSG_EXPORT_FAILED = RxRes.getResString(resourceBundle, "E_MSG_EXPORT_FAILED");
	    MSG_EXPORT_SUCCESS = RxRes.getResString(resourceBundle, "MSG_EXPORT_SUCCESS");
	    L_AUTO_ENHANCEMENT = RxRes.getResString(resourceBundle, "L_AUTO_ENHANCEMENT");
	    L_BITEWING_AUTO_ENHANCEMENT = RxRes.getResString(resourceBundle, "L_BITEWING_AUTO_ENHANCEMENT");
	    L_DEFAULT_SETTINGS = RxRes.getResString(resourceBundle, "L_DEFAULT_SETTINGS");
	    L_AUTO_LEVELS_MIN_PCT = RxRes.getResString(resourceBundle, "L_AUTO_LEVELS_MIN_PCT");
	    L_AUTO_LEVELS_MAX_PCT = RxRes.getResString(resourceBundle, "L_AUTO_LEVELS_MAX_PCT");
	    L_STORE_AUTOFOCUS = RxRes.getResString(resourceBundle, "L_STORE_AUTOFOCUS");
	    L_ROMEXIS_CONFIGURATION = RxRes.getResString(resourceBundle, "L_ROMEXIS_CONFIGURATION");
	    L_DATABASE_OK = RxRes.getResString(resourceBundle, "L_DATABASE_OK");
	    L_STATUS_CONNECTED = RxRes.getResString(resourceBundle, "L_STATUS_CONNECTED");
	    L_STATUS_NOT_CONNECTED = RxRes.getResString(resourceBundle, "L_STATUS_NOT_CONNECTED");
	    L_STATUS_UNKNOWN = RxRes.getResString(resourceBundle, "L_STATUS_UNKNOWN");
	    
		// Server connection results and error texts follow, again in declaration order.
		L_SERVER_CONN_NOT_OK = RxRes.getResString(resourceBundle, "L_SERVER_CONN_NOT_OK");
		L_SERVER_CONN_OK = RxRes.getResString(resourceBundle, "L_SERVER_CONN_OK");
	    E_FAILED_TO_INITIALIZE = RxRes.getResString(resourceBundle, "E_FAILED_TO_INITIALIZE");
	    E_INDEX_OUT_OF_BOUNDS = RxRes.getResString(resourceBundle, "E_INDEX_OUT_OF_BOUNDS");
	    E_FAILED_TO_INITIALIZE_UI = RxRes.getResString(resourceBundle, "E_FAILED_TO_INITIALIZE_UI");
	    E_FAILED_TO_SAVE = RxRes.getResString(resourceBundle, "E_FAILED_TO_SAVE");
	    L_TAB_SERVER = RxRes.getResString(resourceBundle, "L_TAB_SERVER"); 
	    L_TAB_DATABASE = RxRes.getResString(resourceBundle, "L_TAB_DATABASE"); 
	    L_TAB_EXT_COMM = RxRes.getResString(resourceBundle, "L_TAB_EXT_COMM");
	    L_HELP_FRAME_CAPTION = RxRes.getResString(resourceBundle, "L_HELP_FRAME_CAPTION");
	    L_CAPTION_HELP = RxRes.getResString(resourceBundle, "L_CAPTION_HELP");
	    L_SHOW_HELP = RxRes.getResString(resourceBundle, "L_SHOW_HELP");
	    L_HIDE_HELP = RxRes.getResString(resourceBundle, "L_HIDE_HELP");
	    L_ALLOW_MULTIPLE_INSTANCES = RxRes.getResString(resourceBundle, "L_ALLOW_MULTIPLE_INSTANCES");
	    L_SHOW_INSTANCE_NAME = RxRes.getResString(resourceBundle, "L_SHOW_INSTANCE_NAME");
	    L_SHOW_USERNAME = RxRes.getResString(resourceBundle, "L_SHOW_USERNAME");
	    L_PATIENT = RxRes.getResString(resourceBundle, "L_PATIENT");
	    L_REASON_REQUIRED = RxRes.getResString(resourceBundle, "L_REASON_REQUIRED");
	    L_SEL_ALL_WARNING = RxRes.getResString(resourceBundle, "L_SEL_ALL_WARNING");
	    L_EXPORT_USING_PATIENT_NAME = RxRes.getResString(resourceBundle, "L_EXPORT_USING_PATIENT_NAME");
	    L_LOGIN_ONLY_SWIPE = RxRes.getResString(resourceBundle, "L_LOGIN_ONLY_SWIPE");
	    L_APPROVAL_ONLY_SWIPE = RxRes.getResString(resourceBundle, "L_APPROVAL_ONLY_SWIPE");
	    L_REGIONAL_SETTINGS = RxRes.getResString(resourceBundle, "L_REGIONAL_SETTINGS");
	    L_SHOW_STATE = RxRes.getResString(resourceBundle, "L_SHOW_STATE");
	    L_SHOW_PIN = RxRes.getResString(resourceBundle, "L_SHOW_PIN");
	    L_STATE_PROMPT = RxRes.getResString(resourceBundle, "L_STATE_PROMPT");
	    L_PIN_PROMPT = RxRes.getResString(resourceBundle, "L_PIN_PROMPT");
	    L_PROMODEL_PRICE_LIST = RxRes.getResString(resourceBundle, "L_PROMODEL_PRICE_LIST");
	    L_SHOW_PATIENT_ID_IN_DROP_DOWN = RxRes.getResString(resourceBundle, "L_SHOW_PATIENT_ID_IN_DROP_DOWN");
	    L_SYNC_ANALYSIS_TYPES = RxRes.getResString(resourceBundle, "L_SYNC_ANALYSIS_TYPES");
	    L_AUTO_FIND_PATIENTS = RxRes.getResString(resourceBundle, "L_AUTO_FIND_PATIENTS");
	    L_SHOW_PLANID_FIELD = RxRes.getResString(resourceBundle, "L_SHOW_PLANID_FIELD");
	    L_PATIENT_LIST_NAME_FORMATTING = RxRes.getResString(resourceBundle, "L_PATIENT_LIST_NAME_FORMATTING");
	    L_PATIENT_LIST_NAME_FORMATTING_USE_GLOBAL = RxRes.getResString(resourceBundle, "L_PATIENT_LIST_NAME_FORMATTING_USE_GLOBAL");
	    L_PATIENT_LIST_NAME_FORMATTING_FIRSTNAME_LASTINITIAL = RxRes.getResString(resourceBundle, "L_PATIENT_LIST_NAME_FORMATTING_FIRSTNAME_LASTINITIAL");
	    L_PATIENT_LIST_NAME_FORMATTING_INITIALS = RxRes.getResString(resourceBundle, "L_PATIENT_LIST_NAME_FORMATTING_INITIALS");
	    // Re-reads the three keys already used for the scalar patient list fields. The array and
	    // those fields are filled by separate calls with identical keys.
	    String strListFormats[] = { 
    		RxRes.getResString(resourceBundle, "L_PATIENT_LIST_NAME_FORMATTING_USE_GLOBAL"),
	    	RxRes.getResString(resourceBundle, "L_PATIENT_LIST_NAME_FORMATTING_FIRSTNAME_LASTINITIAL"),
	    	RxRes.getResString(resourceBundle, "L_PATIENT_LIST_NAME_FORMATTING_INITIALS")
	    };
		L_PATIENT_LIST_PNAME_FMTS = strListFormats;
	    L_BG_XRAY = RxRes.getResString(resourceBundle, "L_BG_XRAY");
	    L_BG_PHOTOS = RxRes.getResString(resourceBundle, "L_BG_PHOTOS");
	    L_BG_CAPTION = RxRes.getResString(resourceBundle, "L_BG_CAPTION");
	    L_FONT_CAPTION = RxRes.getResString(resourceBundle, "L_FONT_CAPTION");
	    L_GUI_FONT = RxRes.getResString(resourceBundle, "L_GUI_FONT");
	    L_GUI_FONT_SIZE = RxRes.getResString(resourceBundle, "L_GUI_FONT_SIZE");
	    // L_ANNO_FONT_SIZE is read before L_MEAS_FONT_SIZE, the reverse of their declaration
	    // order; each call uses its own key.
	    L_ANNO_FONT_SIZE = RxRes.getResString(resourceBundle, "L_ANNO_FONT_SIZE");
	    L_MEAS_FONT_SIZE = RxRes.getResString(resourceBundle, "L_MEAS_FONT_SIZE");
	    L_USE_SYSTEM_FILE_DIALOG = RxRes.getResString(resourceBundle, "L_USE_SYSTEM_FILE_DIALOG");
	    L_GENERAL_SETTINGS = RxRes.getResString(resourceBundle, "L_GENERAL_SETTINGS");
	    L_WINDOW = RxRes.getResString(resourceBundle, "L_WINDOW"); 
	    L_LEVEL = RxRes.getResString(resourceBundle, "L_LEVEL"); 
	    L_BITDEPTH = RxRes.getResString(resourceBundle, "L_BITDEPTH"); 
	    L_SHOW_PREVIEW = RxRes.getResString(resourceBundle, "L_SHOW_PREVIEW");
	    L_DICOM_COMPRESSION = RxRes.getResString(resourceBundle, "L_DICOM_COMPRESSION");
	    L_DICOM_LSCOMPRESSION = RxRes.getResString(resourceBundle, "L_DICOM_LSCOMPRESSION");
	    L_DEFAULT_ARTEFACT = RxRes.getResString(resourceBundle, "L_DEFAULT_ARTEFACT");
	    L_HU_CORRECTION = RxRes.getResString(resourceBundle, "L_HU_CORRECTION");
	    L_SHOW_NUMBERS = RxRes.getResString(resourceBundle, "L_SHOW_NUMBERS");
	    L_SHOW_GUIDANCE = RxRes.getResString(resourceBundle, "L_SHOW_GUIDANCE");
	    L_EVALUATE_ALL = RxRes.getResString(resourceBundle, "L_EVALUATE_ALL");
	    L_SHOW_GRADE_EVAL = RxRes.getResString(resourceBundle, "L_SHOW_GRADE_EVAL");
	    L_SHOW_FREE_EVAL = RxRes.getResString(resourceBundle, "L_SHOW_FREE_EVAL");
	    L_SHOW_TOOLTIPS = RxRes.getResString(resourceBundle, "L_SHOW_TOOLTIPS");
	    L_SHOW_LARGE_BOXES = RxRes.getResString(resourceBundle, "L_SHOW_LARGE_BOXES");
	    L_CREATE_CASEHX = RxRes.getResString(resourceBundle, "L_CREATE_CASEHX");
	    L_WARN_UNAPPROVED = RxRes.getResString(resourceBundle, "L_WARN_UNAPPROVED");
	    L_EXPIRY_DAYS = RxRes.getResString(resourceBundle, "L_EXPIRY_DAYS");
	    L_EXPIRY_HOURS = RxRes.getResString(resourceBundle, "L_EXPIRY_HOURS");
	    L_IMAGE_ACQ_REQ = RxRes.getResString(resourceBundle, "L_IMAGE_ACQ_REQ");
	    L_CLINICAL_MENUS = RxRes.getResString(resourceBundle, "L_CLINICAL_MENUS");
	    L_ODONTOGRAM = RxRes.getResString(resourceBundle, "L_ODONTOGRAM");
	    L_CASE_HISTORY = RxRes.getResString(resourceBundle, "L_CASE_HISTORY");
	    L_STUDENT_EVAL = RxRes.getResString(resourceBundle, "L_STUDENT_EVAL");
	    // Ten grade labels read one by one. Their keys run from L_GRADE1 to L_GRADE10, with no
	    // separator before the number.
	    L_GRADE1 = RxRes.getResString(resourceBundle, "L_GRADE1");
	    L_GRADE2 = RxRes.getResString(resourceBundle, "L_GRADE2");
	    L_GRADE3 = RxRes.getResString(resourceBundle, "L_GRADE3");
	    L_GRADE4 = RxRes.getResString(resourceBundle, "L_GRADE4");
	    L_GRADE5 = RxRes.getResString(resourceBundle, "L_GRADE5");
	    L_GRADE6 = RxRes.getResString(resourceBundle, "L_GRADE6");
	    L_GRADE7 = RxRes.getResString(resourceBundle, "L_GRADE7");
	    L_GRADE8 = RxRes.getResString(resourceBundle, "L_GRADE8");
	    L_GRADE9 = RxRes.getResString(resourceBundle, "L_GRADE9");
	    L_GRADE10 = RxRes.getResString(resourceBundle, "L_GRADE10");
	    L_CREATE_CASEHX_EXPORT = RxRes.getResString(resourceBundle, "L_CREATE_CASEHX_EXPORT");
	    L_CREATE_CASEHX_PRINT = RxRes.getResString(resourceBundle, "L_CREATE_CASEHX_PRINT");
	    L_ENABLE_PERIO = RxRes.getResString(resourceBundle, "L_ENABLE_PERIO");
	    L_ENABLE_2POINT = RxRes.getResString(resourceBundle, "L_ENABLE_2POINT");
	    L_ENABLE_4POINT = RxRes.getResString(resourceBundle, "L_ENABLE_4POINT");
	    L_ENABLE_6POINT = RxRes.getResString(resourceBundle, "L_ENABLE_6POINT");
	    L_LOCKOUT_DAYS = RxRes.getResString(resourceBundle, "L_LOCKOUT_DAYS");
	    L_LOCKOUT_DAYS_END = RxRes.getResString(resourceBundle, "L_LOCKOUT_DAYS_END");
	    L_LOCKOUT_DAYS_KEEP_OPEN = RxRes.getResString(resourceBundle, "L_LOCKOUT_DAYS_KEEP_OPEN");
	    L_LOCKOUT = RxRes.getResString(resourceBundle, "L_LOCKOUT");
	    L_SHARPEN = RxRes.getResString(resourceBundle, "L_SHARPEN");
	    L_SHARPEN_AMOUNT = RxRes.getResString(resourceBundle, "L_SHARPEN_AMOUNT");
	    L_DESPECLE = RxRes.getResString(resourceBundle, "L_DESPECLE");
	    L_TIFF = RxRes.getResString(resourceBundle, "L_TIFF");
	    L_JPEG = RxRes.getResString(resourceBundle, "L_JPEG");
	    L_BROWSE = RxRes.getResString(resourceBundle, "L_BROWSE"); 
	    L_UPDATE = RxRes.getResString(resourceBundle, "L_UPDATE");
	    L_SEL_CLIENT_LOGO = RxRes.getResString(resourceBundle, "L_SEL_CLIENT_LOGO");
	    L_SEL_ROMEXIS_LOGO = RxRes.getResString(resourceBundle, "L_SEL_ROMEXIS_LOGO");
	    L_SEL_FOOTER_LOGO = RxRes.getResString(resourceBundle, "L_SEL_FOOTER_LOGO");
	    L_SHOW_CLIENT_LOGO = RxRes.getResString(resourceBundle, "L_SHOW_CLIENT_LOGO");
	    L_SHOW_ROMEXIS_LOGO = RxRes.getResString(resourceBundle, "L_SHOW_ROMEXIS_LOGO");
	    L_SHOW_FOOTER_LOGO = RxRes.getResString(resourceBundle, "L_SHOW_FOOTER_LOGO");
	    L_CLIENT_LOGO = RxRes.getResString(resourceBundle, "L_CLIENT_LOGO");
	    L_ROMEXIS_LOGO = RxRes.getResString(resourceBundle, "L_ROMEXIS_LOGO");
	    L_FOOTER_LOGO = RxRes.getResString(resourceBundle, "L_FOOTER_LOGO");
	    L_UPDATING = RxRes.getResString(resourceBundle, "L_UPDATING");
	    L_SHOW_LOGOS = RxRes.getResString(resourceBundle, "L_SHOW_LOGOS");
	    L_LOGO_UPDATED = RxRes.getResString(resourceBundle, "L_LOGO_UPDATED");
	    E_LOGO_UPDATE = RxRes.getResString(resourceBundle, "E_LOGO_UPDATE");
	    L_PRINT_DPI = RxRes.getResString(resourceBundle, "L_PRINT_DPI"); 
	    L_DICOM_PRINT_DPI = RxRes.getResString(resourceBundle, "L_DICOM_PRINT_DPI"); 
	    L_PRINTER_SETTINGS = RxRes.getResString(resourceBundle, "L_PRINTER_SETTINGS");
	    L_SEND_STRIPES = RxRes.getResString(resourceBundle, "L_SEND_STRIPES");
	    
	    // The cloud texts start after a blank gap and follow their declaration order.
	    L_CLOUD_ADDRESS = RxRes.getResString(resourceBundle, "L_CLOUD_ADDRESS");
	    L_CLOUD_SITE = RxRes.getResString(resourceBundle, "L_CLOUD_SITE");
	    L_CLOUD_PORT = RxRes.getResString(resourceBundle, "L_CLOUD_PORT");
	    L_CLOUD_PROXY_CLIENT = RxRes.getResString(resourceBundle, "L_CLOUD_PROXY_CLIENT");
	    L_CLOUD_PROXYPORT_CLIENT = RxRes.getResString(resourceBundle, "L_CLOUD_PROXYPORT_CLIENT");
	    L_CLOUD_ONLINE_ADDRESS = RxRes.getResString(resourceBundle, "L_CLOUD_ONLINE_ADDRESS");
	    L_USE_CLOUD_ID_PREFIX = RxRes.getResString(resourceBundle, "L_USE_CLOUD_ID_PREFIX");
	    L_REQUIRE_LOGIN_EACH_SENDING = RxRes.getResString(resourceBundle, "L_REQUIRE_LOGIN_EACH_SENDING");
	    L_DOWNLOAD_IN_BACKGROUND = RxRes.getResString(resourceBundle, "L_DOWNLOAD_IN_BACKGROUND");
	    L_ANONYMIZE_PATIENT_CLOUD = RxRes.getResString(resourceBundle, "L_ANONYMIZE_PATIENT_CLOUD");
	    
	    // The L_DDX_ texts are followed by the data folder titles, captions and messages.
	    L_DDX_SITE = RxRes.getResString(resourceBundle, "L_DDX_SITE"); 
	    L_DDX_HOST = RxRes.getResString(resourceBundle, "L_DDX_HOST");
	    L_DDX_APP_NAME = RxRes.getResString(resourceBundle, "L_DDX_APP_NAME");
	    L_DDX_ACCOUNT_NAME = RxRes.getResString(resourceBundle, "L_DDX_ACCOUNT_NAME");
	    L_DDX_PUB_KEY = RxRes.getResString(resourceBundle, "L_DDX_PUB_KEY");
	    L_DDX_PRV_KEY = RxRes.getResString(resourceBundle, "L_DDX_PRV_KEY");
	    L_DDX_REGISTER = RxRes.getResString(resourceBundle, "L_DDX_REGISTER");
	    L_DDX_REGISTER_BUT = RxRes.getResString(resourceBundle, "L_DDX_REGISTER_BUT");
	    L_DDX_DEFAULT_SITE = RxRes.getResString(resourceBundle, "L_DDX_DEFAULT_SITE");
	    T_DATA_FOLDERS = RxRes.getResString(resourceBundle, "T_DATA_FOLDERS");
	    L_IMG_FOLDER = RxRes.getResString(resourceBundle, "L_IMG_FOLDER");
	    L_CACHE_FOLDER = RxRes.getResString(resourceBundle, "L_CACHE_FOLDER");
	    L_ERGO_FOLDER = RxRes.getResString(resourceBundle, "L_ERGO_FOLDER");
	    L_SET_PATH = RxRes.getResString(resourceBundle, "L_SET_PATH");
	    L_MOVE_DATA = RxRes.getResString(resourceBundle, "L_MOVE_DATA");
	    L_OLD_LOCATION = RxRes.getResString(resourceBundle, "L_OLD_LOCATION");
	    L_NEW_LOCATION = RxRes.getResString(resourceBundle, "L_NEW_LOCATION");
	    T_CHOOSE_LOCATION = RxRes.getResString(resourceBundle, "T_CHOOSE_LOCATION");
	    T_CONTINUE = RxRes.getResString(resourceBundle, "T_CONTINUE");
	    L_SIZE = RxRes.getResString(resourceBundle, "L_SIZE");
	    L_UNKNOWN_PATH = RxRes.getResString(resourceBundle, "L_UNKNOWN_PATH");
	    L_CALCULATING = RxRes.getResString(resourceBundle, "L_CALCULATING");
	    MSG_FOLDERS_UPDATED = RxRes.getResString(resourceBundle, "MSG_FOLDERS_UPDATED");
	    E_MSG_FOLDER_UPDATE = RxRes.getResString(resourceBundle, "E_MSG_FOLDER_UPDATE");
	    MSG_FOLDERS_DONT_EXIST = RxRes.getResString(resourceBundle, "MSG_FOLDERS_DONT_EXIST");
	    MSG_Q_CREATE_FOLDERS = RxRes.getResString(resourceBundle, "MSG_Q_CREATE_FOLDERS");
	    T_CREATE_FOLDERS = RxRes.getResString(resourceBundle, "T_CREATE_FOLDERS");
	    E_MSG_FOLDER_CREATE = RxRes.getResString(resourceBundle, "E_MSG_FOLDER_CREATE");
	    MSG_WARNING = RxRes.getResString(resourceBundle, "MSG_WARNING");
	    MSG_Q_MOVE_DATA = RxRes.getResString(resourceBundle, "MSG_Q_MOVE_DATA");
	    MSG_MOVE_SUCCESS = RxRes.getResString(resourceBundle, "MSG_MOVE_SUCCESS");
	    E_MSG_MOVE_UNSUCCESSFUL = RxRes.getResString(resourceBundle, "E_MSG_MOVE_UNSUCCESSFUL");
	    E_MSG_IMG_MOVE_FAILED_Q_CONTINUE = RxRes.getResString(resourceBundle, "E_MSG_IMG_MOVE_FAILED_Q_CONTINUE");
	    MSG_USER_ABORTED = RxRes.getResString(resourceBundle, "MSG_USER_ABORTED");
	    MSG_ERGO_MOVE_FAILED_Q_CONTINUE = RxRes.getResString(resourceBundle, "MSG_ERGO_MOVE_FAILED_Q_CONTINUE");
	    // The LOG_ texts are read in declaration order, through LOG_FILE_MOVE_FAILED.
	    LOG_IMG_FOLD_CHANGED = RxRes.getResString(resourceBundle, "LOG_IMG_FOLD_CHANGED");
	    LOG_CACHE_FOLD_CHANGED = RxRes.getResString(resourceBundle, "LOG_CACHE_FOLD_CHANGED");
	    LOG_ERGO_FOLD_CHANGED = RxRes.getResString(resourceBundle, "LOG_ERGO_FOLD_CHANGED");
	    LOG_STARTING_IMAGE_MOVE = RxRes.getResString(resourceBundle, "LOG_STARTING_IMAGE_MOVE");
	    LOG_IMAGES_MOVED = RxRes.getResString(resourceBundle, "LOG_IMAGES_MOVED");
	    LOG_DELETING_CACHE = RxRes.getResString(resourceBundle, "LOG_DELETING_CACHE");
	    LOG_CACHE_DELETED = RxRes.getResString(resourceBundle, "LOG_CACHE_DELETED");
	    LOG_STARTING_ERGO_MOVE = RxRes.getResString(resourceBundle, "LOG_STARTING_ERGO_MOVE");
	    LOG_ERGO_MOVED = RxRes.getResString(resourceBundle, "LOG_ERGO_MOVED");
	    LOG_E_WHILE_MOVING = RxRes.getResString(resourceBundle, "LOG_E_WHILE_MOVING");
	    LOG_IMG_COUNT = RxRes.getResString(resourceBundle, "LOG_IMG_COUNT");
	    LOG_ARCHIVED_IMAGE_ID = RxRes.getResString(resourceBundle, "LOG_ARCHIVED_IMAGE_ID");
	    LOG_IMG_MOVE_FAILED_ID = RxRes.getResString(resourceBundle, "LOG_IMG_MOVE_FAILED_ID");
	    LOG_INVALID_PATH_ATTR = RxRes.getResString(resourceBundle, "LOG_INVALID_PATH_ATTR");
	    LOG_ERGO_COUNT = RxRes.getResString(resourceBundle, "LOG_ERGO_COUNT");
	    LOG_FILE_MOVE_FAILED = RxRes.getResString(resourceBundle, "LOG_FILE_MOVE_FAILED");
	    
	    // Image listing and image source texts, then the delete and note messages.
	    L_CHOOSE_ONE = RxRes.getResString(resourceBundle, "L_CHOOSE_ONE");
	    L_FETCH = RxRes.getResString(resourceBundle, "L_FETCH");
	    L_DATE_OF_INACTIVATION = RxRes.getResString(resourceBundle, "L_DATE_OF_INACTIVATION");
	    L_BY = RxRes.getResString(resourceBundle, "L_BY");
	    L_CR_SCANNER = RxRes.getResString(resourceBundle, "L_CR_SCANNER");
	    L_DICOM = RxRes.getResString(resourceBundle, "L_DICOM");
	    L_IMPORTED = RxRes.getResString(resourceBundle, "L_IMPORTED");
	    L_PM_CAMERA = RxRes.getResString(resourceBundle, "L_PM_CAMERA");
	    L_PM_SENSOR = RxRes.getResString(resourceBundle, "L_PM_SENSOR");
	    L_MROMEXIS = RxRes.getResString(resourceBundle, "L_MROMEXIS");
	    L_TWAIN = RxRes.getResString(resourceBundle, "L_TWAIN");
	    L_OTHER = RxRes.getResString(resourceBundle, "L_OTHER");
	    MSG_DELETE_IMAGE = RxRes.getResString(resourceBundle, "MSG_DELETE_IMAGE");
	    MSG_ALREADY_REASSIGNED = RxRes.getResString(resourceBundle, "MSG_ALREADY_REASSIGNED");
	    MSG_NOTE = RxRes.getResString(resourceBundle, "MSG_NOTE");
	    MSG_NOTE_2 = RxRes.getResString(resourceBundle, "MSG_NOTE_2");
	    E_PATIENT_DELETE = RxRes.getResString(resourceBundle, "E_PATIENT_DELETE");	
	    E_IMAGE_DELETE = RxRes.getResString(resourceBundle, "E_IMAGE_DELETE");
	    E_IMAGE_UPDATE = RxRes.getResString(resourceBundle, "E_IMAGE_UPDATE");
	    
		L_ARCHIVE_PROGRESS = RxRes.getResString(resourceBundle, "L_ARCHIVE_PROGRESS");
		
		L_UNIT_DEFAULT_NAME = RxRes.getResString(resourceBundle, "L_UNIT_DEFAULT_NAME");
		L_CONFIGURE_UNIT_CONNECTIONS = RxRes.getResString(resourceBundle, "L_CONFIGURE_UNIT_CONNECTIONS");

		// The server settings and unit field texts, then the floor renaming texts, which are
		// declared after the image locking fields.
		L_SERVER_SETTINGS = RxRes.getResString(resourceBundle, "L_SERVER_SETTINGS");
		L_ENABLE_COMM_SERVICE = RxRes.getResString(resourceBundle, "L_ENABLE_COMM_SERVICE");
		L_ENABLE_COMM_LOG = RxRes.getResString(resourceBundle, "L_ENABLE_COMM_LOG");
		L_SERVICE_CTRL_PORT = RxRes.getResString(resourceBundle, "L_SERVICE_CTRL_PORT");
		L_NOTE = RxRes.getResString(resourceBundle, "L_NOTE");
		L_RESTART_TO_TAKE_EFFECT = RxRes.getResString(resourceBundle, "L_RESTART_TO_TAKE_EFFECT");
		L_UNIT_NAME = RxRes.getResString(resourceBundle, "L_UNIT_NAME");
		L_UNIT_IP = RxRes.getResString(resourceBundle, "L_UNIT_IP");
		L_UNIT_TYPE = RxRes.getResString(resourceBundle, "L_UNIT_TYPE");
		L_DENTAL_UNIT_NAME = RxRes.getResString(resourceBundle, "L_DENTAL_UNIT_NAME");
		L_DENTAL_UNIT_IP = RxRes.getResString(resourceBundle, "L_DENTAL_UNIT_IP");
		L_DENTAL_UNIT_PORT = RxRes.getResString(resourceBundle, "L_DENTAL_UNIT_PORT");		
		L_DENTAL_UNIT_SERIAL_NUMBER = RxRes.getResString(resourceBundle, "L_DENTAL_UNIT_SERIAL_NUMBER");
		L_UNIT_AUTO_CONFIGURED = RxRes.getResString(resourceBundle, "L_UNIT_AUTO_CONFIGURED");
		L_RX_SERVER_PORT = RxRes.getResString(resourceBundle, "L_RX_SERVER_PORT");
		T_CONFIGURE_UNIT_CONN = RxRes.getResString(resourceBundle, "T_CONFIGURE_UNIT_CONN");
		L_FIELDS_UNIQUE = RxRes.getResString(resourceBundle, "L_FIELDS_UNIQUE");
		L_RENAME_FLOORS = RxRes.getResString(resourceBundle, "L_RENAME_FLOORS");
		L_RENAME_FLOOR = RxRes.getResString(resourceBundle, "L_RENAME_FLOOR");
		L_FLOOR_NAME = RxRes.getResString(resourceBundle, "L_FLOOR_NAME");
		L_IMAGE_NAME = RxRes.getResString(resourceBundle, "L_IMAGE_NAME");
		MSG_LOG_ONLY_FOR_TROUBLESHOOT = RxRes.getResString(resourceBundle, "MSG_LOG_ONLY_FOR_TROUBLESHOOT");
		
		// Unit connection messages, read in declaration order through T_REMOVE_UNIT.
		MSG_ADD_FAILED = RxRes.getResString(resourceBundle, "MSG_ADD_FAILED");
		MSG_UPDATE_FAILED = RxRes.getResString(resourceBundle, "MSG_UPDATE_FAILED");
		MSG_REMOVE_SELECTED_QUERY = RxRes.getResString(resourceBundle, "MSG_REMOVE_SELECTED_QUERY");
		MSG_REMOVE_FAILED = RxRes.getResString(resourceBundle, "MSG_REMOVE_FAILED");
		MSG_INVALID_ARGS = RxRes.getResString(resourceBundle, "MSG_INVALID_ARGS");
		MSG_CHECK_CONFIGURATION = RxRes.getResString(resourceBundle, "MSG_CHECK_CONFIGURATION");
		MSG_NAME_UNIQUE = RxRes.getResString(resourceBundle, "MSG_NAME_UNIQUE");
		MSG_IP_UNIQUE = RxRes.getResString(resourceBundle, "MSG_IP_UNIQUE");
		MSG_SERIAL_NUMBER_UNIQUE = RxRes.getResString(resourceBundle, "MSG_SERIAL_NUMBER_UNIQUE");
		MSG_SERVER_PORT_UNIQUE = RxRes.getResString(resourceBundle, "MSG_SERVER_PORT_UNIQUE");
		MSG_CLEAR_SELECTED = RxRes.getResString(resourceBundle, "MSG_CLEAR_SELECTED");
		MSG_CLEAR_FAILED = RxRes.getResString(resourceBundle, "MSG_CLEAR_FAILED");
		MSG_LICENSE_MISSING = RxRes.getResString(resourceBundle, "MSG_LICENSE_MISSING");
		MSG_SERIAL_NOT_SET = RxRes.getResString(resourceBundle, "MSG_SERIAL_NOT_SET");
		MSG_REMOVE_SELECTED_UNIT = RxRes.getResString(resourceBundle, "MSG_REMOVE_SELECTED_UNIT");
		MSG_REMOVE_UNIT_FAILED = RxRes.getResString(resourceBundle, "MSG_REMOVE_UNIT_FAILED");
		T_REMOVE_UNIT = RxRes.getResString(resourceBundle, "T_REMOVE_UNIT");

		// Ethernet adapter titles and status labels.
		T_CONFIGURE_ETHERNET_ADAPTER_UNIT_CONNECTIONS = RxRes.getResString(resourceBundle, "T_CONFIGURE_ETHERNET_ADAPTER_UNIT_CONNECTIONS");
		T_UNIT_CONNECTIONS = RxRes.getResString(resourceBundle, "T_UNIT_CONNECTIONS");
		T_TALTALOR_ETHERNET_ADAPTER = RxRes.getResString(resourceBundle, "T_TALTALOR_ETHERNET_ADAPTER");
		T_CONFIGURED_UNIT_CONNECTIONS = RxRes.getResString(resourceBundle, "T_CONFIGURED_UNIT_CONNECTIONS");
		L_CONNECTIONS_CONFIGURATION_FROM_CONTROL_PANEL = RxRes.getResString(resourceBundle, "L_CONNECTIONS_CONFIGURATION_FROM_CONTROL_PANEL");
		L_CONNECTION_STATUS = RxRes.getResString(resourceBundle, "L_CONNECTION_STATUS");
		L_CONNECTED = RxRes.getResString(resourceBundle, "L_CONNECTED");
		L_CONNECTION_LOST = RxRes.getResString(resourceBundle, "L_CONNECTION_LOST");
		L_NETWORK_INTERFACE = RxRes.getResString(resourceBundle, "L_NETWORK_INTERFACE");
		L_SELF_CHECK_PORT = RxRes.getResString(resourceBundle, "L_SELF_CHECK_PORT");
		L_SERIAL_NUMBER = RxRes.getResString(resourceBundle, "L_SERIAL_NUMBER");
		
		// The credentials title and DDS texts are read just before the service group.
		T_SOLANNA_CREDENTIALS = RxRes.getResString(resourceBundle, "T_SOLANNA_CREDENTIALS");
		L_DDS_DOMAIN = RxRes.getResString(resourceBundle, "L_DDS_DOMAIN");
		L_NODEID = RxRes.getResString(resourceBundle, "L_NODEID");
		L_DDS_COMMUNICATION = RxRes.getResString(resourceBundle, "L_DDS_COMMUNICATION");
		
		// The service configuration texts are read in declaration order, ending with the
		// administrator hint.
		L_ROMEXIS_SERVICE = RxRes.getResString(resourceBundle, "L_ROMEXIS_SERVICE");
		L_EXE_NAME = RxRes.getResString(resourceBundle, "L_EXE_NAME");
		L_WINDOWS_SERVICE_NAME = RxRes.getResString(resourceBundle, "L_WINDOWS_SERVICE_NAME");
		L_STARTUP_DELAY = RxRes.getResString(resourceBundle, "L_STARTUP_DELAY");
		L_JVM_PARAMETERS = RxRes.getResString(resourceBundle, "L_JVM_PARAMETERS");
		L_JVM_PATH = RxRes.getResString(resourceBundle, "L_JVM_PATH");
		L_CLASSPATH = RxRes.getResString(resourceBundle, "L_CLASSPATH");
		L_MAIN_CLASS = RxRes.getResString(resourceBundle, "L_MAIN_CLASS");
		L_APP_ARGUMENTS = RxRes.getResString(resourceBundle, "L_APP_ARGUMENTS");
		L_JVM_ARGUMENTS = RxRes.getResString(resourceBundle, "L_JVM_ARGUMENTS");
		L_MAX_HEAP_SIZE = RxRes.getResString(resourceBundle, "L_MAX_HEAP_SIZE");
		L_GARBAGE_COLLECTION = RxRes.getResString(resourceBundle, "L_GARBAGE_COLLECTION");
		L_ROMEXIS_SERVICE_CONTROL = RxRes.getResString(resourceBundle, "L_ROMEXIS_SERVICE_CONTROL");
		L_START_SERVICE = RxRes.getResString(resourceBundle, "L_START_SERVICE");
		L_STOP_SERVICE = RxRes.getResString(resourceBundle, "L_STOP_SERVICE");
		L_REMOVE_SERVICE = RxRes.getResString(resourceBundle, "L_REMOVE_SERVICE");
		L_SHOW_LOG = RxRes.getResString(resourceBundle, "L_SHOW_LOG");
		L_RX_SERVICE_LOG = RxRes.getResString(resourceBundle, "L_RX_SERVICE_LOG");
		MSG_RX_SERVICE_STARTED = RxRes.getResString(resourceBundle, "MSG_RX_SERVICE_STARTED");
		MSG_RX_SERVICE_STOPPED = RxRes.getResString(resourceBundle, "MSG_RX_SERVICE_STOPPED");
		MSG_RX_SERVICE_REMOVED = RxRes.getResString(resourceBundle, "MSG_RX_SERVICE_REMOVED");
		MSG_RX_SERVICE_REMOVE_CONF = RxRes.getResString(resourceBundle, "MSG_RX_SERVICE_REMOVE_CONF");
		L_STARTING_SERVICE = RxRes.getResString(resourceBundle, "L_STARTING_SERVICE");
		L_PROGRESS = RxRes.getResString(resourceBundle, "L_PROGRESS");
		E_SERVICE_START = RxRes.getResString(resourceBundle, "E_SERVICE_START");
		E_SERVICE_RUNNING = RxRes.getResString(resourceBundle, "E_SERVICE_RUNNING");
		E_SERVICE_STOP = RxRes.getResString(resourceBundle, "E_SERVICE_STOP");
		E_SERVICE_REMOVE = RxRes.getResString(resourceBundle, "E_SERVICE_REMOVE");
		E_SERVER_CONNECT = RxRes.getResString(resourceBundle, "E_SERVER_CONNECT");
		MSG_RUN_AS_ADMIN_TO_ENABLE_SERVICE_CTRL = RxRes.getResString(resourceBundle, "MSG_RUN_AS_ADMIN_TO_ENABLE_SERVICE_CTRL");
		
		// The RMI texts are read first, then the notification and class server texts.
		L_RMI_SERVERCLIENT_COMM = RxRes.getResString(resourceBundle, "L_RMI_SERVERCLIENT_COMM");
		L_RMI_SERVER_HOST = RxRes.getResString(resourceBundle, "L_RMI_SERVER_HOST");
		L_RMI_SERVER_PORT = RxRes.getResString(resourceBundle, "L_RMI_SERVER_PORT");
		L_RMI_SERVER_SSL_ENCRYPTION = RxRes.getResString(resourceBundle, "L_RMI_SERVER_SSL_ENCRYPTION");
		
		L_SERVER_NOTIFICATIONS = RxRes.getResString(resourceBundle, "L_SERVER_NOTIFICATIONS");
		L_CLASS_SERVER = RxRes.getResString(resourceBundle, "L_CLASS_SERVER");
		L_CLASS_SERVER_ENABLED = RxRes.getResString(resourceBundle, "L_CLASS_SERVER_ENABLED");
		L_CLASS_SERVER_PORT = RxRes.getResString(resourceBundle, "L_CLASS_SERVER_PORT");
		
		L_UNIT_COMMUNICATION = RxRes.getResString(resourceBundle, "L_UNIT_COMMUNICATION");
		L_DIAGNOSTICS_ENABLED = RxRes.getResString(resourceBundle, "L_DIAGNOSTICS_ENABLED");
		// L_DIAGNOSTICS_LOG_ENABLED is read here, between L_DIAGNOSTICS_ENABLED and
		// L_DIAGNOSTICS_PORT, although it is declared with the server log group.
		L_DIAGNOSTICS_LOG_ENABLED = RxRes.getResString(resourceBundle, "L_DIAGNOSTICS_LOG_ENABLED");
		L_DIAGNOSTICS_PORT = RxRes.getResString(resourceBundle, "L_DIAGNOSTICS_PORT");
		
		L_UNIT_MONITORING = RxRes.getResString(resourceBundle, "L_UNIT_MONITORING");
		L_MONITORING_PORT_RANGE_BEGIN = RxRes.getResString(resourceBundle, "L_MONITORING_PORT_RANGE_BEGIN");
		L_MONITORING_PORT_RANGE_END = RxRes.getResString(resourceBundle, "L_MONITORING_PORT_RANGE_END");
		
		// L_SERVER_LOG, the patient required label and E_LOG_FILE come next; the log enabled label
		// from the same declared group was already read above.
		L_SERVER_LOG = RxRes.getResString(resourceBundle, "L_SERVER_LOG");
		L_DIAGNOSTICS_PATIENT_REQUIRED = RxRes.getResString(resourceBundle, "L_DIAGNOSTICS_PATIENT_REQUIRED");
		E_LOG_FILE = RxRes.getResString(resourceBundle, "E_LOG_FILE");	
		
		L_UNIT_TIMESYNC_ENABLED = RxRes.getResString(resourceBundle, "L_UNIT_TIMESYNC_ENABLED");
		L_ENABLE_COMMUNICATION = RxRes.getResString(resourceBundle, "L_ENABLE_COMMUNICATION");
		L_ENABLE_COMPACT_I_TIME_SYNC = RxRes.getResString(resourceBundle, "L_ENABLE_COMPACT_I_TIME_SYNC");
		L_ENABLE_DEBUGGING_LOG = RxRes.getResString(resourceBundle, "L_ENABLE_DEBUGGING_LOG");
		L_SAVE_LOG_ONLY_IF_PATIENT = RxRes.getResString(resourceBundle, "L_SAVE_LOG_ONLY_IF_PATIENT");
		L_COMMUNICATION_PORT = RxRes.getResString(resourceBundle, "L_COMMUNICATION_PORT");
		
		T_FILE_SERVER = RxRes.getResString(resourceBundle, "T_FILE_SERVER");
		L_FILE_SERVER_ENABLED = RxRes.getResString(resourceBundle, "L_FILE_SERVER_ENABLED");
		L_FILE_SERVER_PORT = RxRes.getResString(resourceBundle, "L_FILE_SERVER_PORT");
		
		L_MOBILE_SERVER = RxRes.getResString(resourceBundle, "L_MOBILE_SERVER");
		L_MOBILE_SERVER_PORT = RxRes.getResString(resourceBundle, "L_MOBILE_SERVER_PORT");
		L_MOBILE_SERVER_ENABLED = RxRes.getResString(resourceBundle, "L_MOBILE_SERVER_ENABLED");
		L_IMOBILE_SERVER_PORT = RxRes.getResString(resourceBundle, "L_IMOBILE_SERVER_PORT");
		L_IMOBILE_SERVER_ENABLED = RxRes.getResString(resourceBundle, "L_IMOBILE_SERVER_ENABLED");
		L_MMOBILE_SERVER_PORT = RxRes.getResString(resourceBundle, "L_MMOBILE_SERVER_PORT");
		L_MMOBILE_SERVER_ENABLED = RxRes.getResString(resourceBundle, "L_MMOBILE_SERVER_ENABLED");
		
		L_IMAGE_DECODING = RxRes.getResString(resourceBundle, "L_IMAGE_DECODING");
		L_IMAGE_DECODING_ON_SERVER = RxRes.getResString(resourceBundle, "L_IMAGE_DECODING_ON_SERVER");
		
		// L_DELAYED_IMAGE_WRITE is read before the L_RXBROKER and VNC texts, the reverse of its
		// declaration position.
		L_DELAYED_IMAGE_WRITE = RxRes.getResString(resourceBundle, "L_DELAYED_IMAGE_WRITE");

		L_RXBROKER = RxRes.getResString(resourceBundle, "L_RXBROKER");
		L_RXBROKER_AUTOSTART_ENABLED = RxRes.getResString(resourceBundle, "L_RXBROKER_AUTOSTART_ENABLED");
		
		L_VNC_SERVER = RxRes.getResString(resourceBundle, "L_VNC_SERVER");
		L_VNC_SERVER_PORT = RxRes.getResString(resourceBundle, "L_VNC_SERVER_PORT");
		
		T_CLINIC_MANAGEMENT = RxRes.getResString(resourceBundle, "T_CLINIC_MANAGEMENT");
		T_CONTROL_MODULE = RxRes.getResString(resourceBundle, "T_CONTROL_MODULE");
		L_NOT_INSTALLED = RxRes.getResString(resourceBundle, "L_NOT_INSTALLED");
		L_START_MODULE = RxRes.getResString(resourceBundle, "L_START_MODULE");
		L_STOP_MODULE = RxRes.getResString(resourceBundle, "L_STOP_MODULE");		
		L_VERSION = RxRes.getResString(resourceBundle, "L_VERSION");
		
		// Database configuration
		L_ROMEXIS_DATABASE 	= RxRes.getResString(resourceBundle, "L_ROMEXIS_DATABASE");
		// The remaining database form captions follow the same field-equals-key rule; the extra
		// tabs before the equals signs are only layout.
		L_EXAMPLE_CONNECT_URL 	= RxRes.getResString(resourceBundle, "L_EXAMPLE_CONNECT_URL");
		L_JDBC_CONNECT_URL 	= RxRes.getResString(resourceBundle, "L_JDBC_CONNECT_URL");
		L_USER_ID 	= RxRes.getResString(resourceBundle, "L_USER_ID");
		L_PASSWORD 	= RxRes.getResString(resourceBundle, "L_PASSWORD");
		L_CONNECT 	= RxRes.getResString(resourceBundle, "L_CONNECT");
		L_COMPLETE_URL 	= RxRes.getResString(resourceBundle, "L_COMPLETE_URL");
		L_USE_SSL_ENCRYPTION 	= RxRes.getResString(resourceBundle, "L_USE_SSL_ENCRYPTION");
		L_TRUST_SERVER_CERTIFICATE 	= RxRes.getResString(resourceBundle, "L_TRUST_SERVER_CERTIFICATE");
		L_PATH_TO_CERTIFICATE_TRUSTSTORE 	= RxRes.getResString(resourceBundle, "L_PATH_TO_CERTIFICATE_TRUSTSTORE");
		L_TRUSTSTORE_PASSWORD 	= RxRes.getResString(resourceBundle, "L_TRUSTSTORE_PASSWORD");
		L_HOST_NAME_IN_CERTIFICATE 	= RxRes.getResString(resourceBundle, "L_HOST_NAME_IN_CERTIFICATE");
		L_CONNECTION_POOL 	= RxRes.getResString(resourceBundle, "L_CONNECTION_POOL");
		L_USE_CONNECTION_POOL 	= RxRes.getResString(resourceBundle, "L_USE_CONNECTION_POOL");
		// The database error texts finish the database group.
		E_SERVER_PROP_FILE = RxRes.getResString(resourceBundle, "E_SERVER_PROP_FILE");
		E_JDBC_DRIVER = RxRes.getResString(resourceBundle, "E_JDBC_DRIVER");
		E_DB_CONNECT = RxRes.getResString(resourceBundle, "E_DB_CONNECT");	
		E_CLIENT_BAT_FILE = RxRes.getResString(resourceBundle, "E_CLIENT_BAT_FILE");
		
		// L_DICOM_SCU_ENABLED is read here, before the data gate group it is declared in.
		L_DICOM_SCU_ENABLED	= RxRes.getResString(resourceBundle, "L_DICOM_SCU_ENABLED");

		// Datagate configuration
		L_DG_EPMS	= RxRes.getResString(resourceBundle, "L_DG_EPMS");
		// The data gate URL, active range, poll interval and enabled texts, after L_DG_EPMS.
		L_DG_CONNECT_URL	= RxRes.getResString(resourceBundle, "L_DG_CONNECT_URL");
		L_ACTIVE_FROM	= RxRes.getResString(resourceBundle, "L_ACTIVE_FROM");
		L_ACTIVE_TO	= RxRes.getResString(resourceBundle, "L_ACTIVE_TO");
		L_POLL_INTERVAL	= RxRes.getResString(resourceBundle, "L_POLL_INTERVAL");
		L_DATAGATE_ENABLED	= RxRes.getResString(resourceBundle, "L_DATAGATE_ENABLED");
		
		// Usage data tracking settings
		L_USAGE_DATA_TRACKING = RxRes.getResString(resourceBundle, "L_USAGE_DATA_TRACKING"); 
		// The tracking switch label and its explanation follow the usage tracking caption.
		L_USAGETRACKING_ENABLED = RxRes.getResString(resourceBundle, "L_USAGETRACKING_ENABLED");
		L_USAGETRACKING_EXPLAINED = RxRes.getResString(resourceBundle, "L_USAGETRACKING_EXPLAINED");
		
		// Client settings
		L_SET_DEFAULTS = RxRes.getResString(resourceBundle, "L_SET_DEFAULTS");
		
		// Client startup labels, read in declaration order.
		L_DEFAULT_JRE = RxRes.getResString(resourceBundle, "L_DEFAULT_JRE");
		L_ENABLE_DIRECT3D_PIPELINE = RxRes.getResString(resourceBundle, "L_ENABLE_DIRECT3D_PIPELINE");
		L_CONN_TO_SERVER = RxRes.getResString(resourceBundle, "L_CONN_TO_SERVER");
		L_SERVER_ADDRESS = RxRes.getResString(resourceBundle, "L_SERVER_ADDRESS");
		L_SERVER_PORT = RxRes.getResString(resourceBundle, "L_SERVER_PORT");		
		L_MEMORY = RxRes.getResString(resourceBundle, "L_MEMORY");
		L_OPENGL = RxRes.getResString(resourceBundle, "L_OPENGL");
		L_DIRECTX = RxRes.getResString(resourceBundle, "L_DIRECTX");
		L_STACK_SIZE = RxRes.getResString(resourceBundle, "L_STACK_SIZE");
		L_3D_RENDERING = RxRes.getResString(resourceBundle, "L_3D_RENDERING");
		L_UI = RxRes.getResString(resourceBundle, "L_UI");
		// Each language name is read from its own key, in declaration order.
		L_ENGLISH = RxRes.getResString(resourceBundle, "L_ENGLISH");
		L_GERMAN = RxRes.getResString(resourceBundle, "L_GERMAN");
		L_JAPAN = RxRes.getResString(resourceBundle, "L_JAPAN");
		L_CZECH = RxRes.getResString(resourceBundle, "L_CZECH");
		L_NORWEGIAN = RxRes.getResString(resourceBundle, "L_NORWEGIAN");
		L_SWEDISH = RxRes.getResString(resourceBundle, "L_SWEDISH");
		L_SLOVAK = RxRes.getResString(resourceBundle, "L_SLOVAK");
		L_POLISH = RxRes.getResString(resourceBundle, "L_POLISH");
		L_ESTONIAN = RxRes.getResString(resourceBundle, "L_ESTONIAN");
		L_FRENCH = RxRes.getResString(resourceBundle, "L_FRENCH");
		L_TRAD_CHINESE = RxRes.getResString(resourceBundle, "L_TRAD_CHINESE");
		L_SIMPL_CHINESE = RxRes.getResString(resourceBundle, "L_SIMPL_CHINESE");
		L_SPANISH = RxRes.getResString(resourceBundle, "L_SPANISH");
		L_DUTCH = RxRes.getResString(resourceBundle, "L_DUTCH");
		L_HUNGARIAN = RxRes.getResString(resourceBundle, "L_HUNGARIAN");
		L_DANISH = RxRes.getResString(resourceBundle, "L_DANISH");
		L_FINNISH = RxRes.getResString(resourceBundle, "L_FINNISH");
		L_ITALIAN = RxRes.getResString(resourceBundle, "L_ITALIAN");
		L_ROMANIAN = RxRes.getResString(resourceBundle, "L_ROMANIAN");
		L_RUSSIAN = RxRes.getResString(resourceBundle, "L_RUSSIAN");
		L_TURKISH = RxRes.getResString(resourceBundle, "L_TURKISH");
		
		L_LANGUAGE = RxRes.getResString(resourceBundle, "L_LANGUAGE");
		L_WINDOW_SIZE_X = RxRes.getResString(resourceBundle, "L_WINDOW_SIZE_X");
		L_WINDOW_SIZE_Y = RxRes.getResString(resourceBundle, "L_WINDOW_SIZE_Y");
		
		L_WINDOW_MONITOR = RxRes.getResString(resourceBundle, "L_WINDOW_MONITOR");
		// Read with the key spelled as the field, W_VM_LAUNH_FAILED.
		W_VM_LAUNH_FAILED = RxRes.getResString(resourceBundle, "W_VM_LAUNH_FAILED");
		
		L_WARNING = RxRes.getResString(resourceBundle, "L_WARNING");
		L_START_AS_MINIMIZED = RxRes.getResString(resourceBundle, "L_START_AS_MINIMIZED");
		// Settings tree nodes
		L_NODE_GENERAL = RxRes.getResString(resourceBundle, "L_NODE_GENERAL");
		// The remaining tree node captions are read in declaration order, ending with
		// L_NODE_TASK_CONFIG.
		L_NODE_RESOURCES = RxRes.getResString(resourceBundle, "L_NODE_RESOURCES");
		L_NODE_IMAGING = RxRes.getResString(resourceBundle, "L_NODE_IMAGING");
		L_NODE_DISPLAY = RxRes.getResString(resourceBundle, "L_NODE_DISPLAY");
		L_NODE_DR = RxRes.getResString(resourceBundle, "L_NODE_DR");
		L_NODE_COMM = RxRes.getResString(resourceBundle, "L_NODE_COMM");
		L_NODE_PRINT = RxRes.getResString(resourceBundle, "L_NODE_PRINT");
		L_NODE_CLOUD = RxRes.getResString(resourceBundle, "L_NODE_CLOUD");
		L_NODE_DDX = RxRes.getResString(resourceBundle, "L_NODE_DDX");
		L_NODE_USAGE_TRACKING = RxRes.getResString(resourceBundle, "L_NODE_USAGE_TRACKING");
		L_NODE_MANAGEMENT = RxRes.getResString(resourceBundle, "L_NODE_MANAGEMENT");
		L_NODE_PAT_AND_IMAG = RxRes.getResString(resourceBundle, "L_NODE_PAT_AND_IMAG");
		L_NODE_STARTUP = RxRes.getResString(resourceBundle, "L_NODE_STARTUP");
		L_NODE_SERVICE = RxRes.getResString(resourceBundle, "L_NODE_SERVICE");
		L_NODE_SERVER = RxRes.getResString(resourceBundle, "L_NODE_SERVER");
		L_NODE_CLIENT = RxRes.getResString(resourceBundle, "L_NODE_CLIENT");
		L_NODE_FOLDERS = RxRes.getResString(resourceBundle, "L_NODE_FOLDERS");
		L_NODE_UNIT_CONN = RxRes.getResString(resourceBundle, "L_NODE_UNIT_CONN");
		L_NODE_SOLANNA_VISION = RxRes.getResString(resourceBundle, "L_NODE_SOLANNA_VISION");
		L_NODE_FLOORNAME = RxRes.getResString(resourceBundle, "L_NODE_FLOORNAME");
		L_NODE_TASK_CONFIG = RxRes.getResString(resourceBundle, "L_NODE_TASK_CONFIG");
		
		
		// Help texts, read in declaration order through T_HELP_USAGE_TRACKING.
		T_HELP_GENERAL = RxRes.getResString(resourceBundle, "T_HELP_GENERAL");
		T_HELP_PERSON = RxRes.getResString(resourceBundle, "T_HELP_PERSON");
		T_HELP_PERSON_PATIENT = RxRes.getResString(resourceBundle, "T_HELP_PERSON_PATIENT");
		T_HELP_SECURITY = RxRes.getResString(resourceBundle, "T_HELP_SECURITY");
		T_HELP_REGIONAL = RxRes.getResString(resourceBundle, "T_HELP_REGIONAL");
		T_HELP_REGIONAL_TOOTH_ID = RxRes.getResString(resourceBundle, "T_HELP_REGIONAL_TOOTH_ID");
		T_HELP_PAN = RxRes.getResString(resourceBundle, "T_HELP_PAN");
		T_HELP_CEPH = RxRes.getResString(resourceBundle, "T_HELP_CEPH");
		T_HELP_INTRA = RxRes.getResString(resourceBundle, "T_HELP_INTRA");
		T_HELP_PROSCANNER = RxRes.getResString(resourceBundle, "T_HELP_PROSCANNER");
		T_HELP_PROSCANNER_2 = RxRes.getResString(resourceBundle, "T_HELP_PROSCANNER_2");
		T_HELP_INTRA_TWAIN = RxRes.getResString(resourceBundle, "T_HELP_INTRA_TWAIN");
		T_HELP_CBVT = RxRes.getResString(resourceBundle, "T_HELP_CBVT");
		T_HELP_DISPLAY = RxRes.getResString(resourceBundle, "T_HELP_DISPLAY");
		T_HELP_DENTAL = RxRes.getResString(resourceBundle, "T_HELP_DENTAL");
		T_HELP_COMM= RxRes.getResString(resourceBundle, "T_HELP_COMM");
		T_HELP_PRINT = RxRes.getResString(resourceBundle, "T_HELP_PRINT");
		T_HELP_TRASH = RxRes.getResString(resourceBundle, "T_HELP_TRASH");
		T_HELP_SERVICE = RxRes.getResString(resourceBundle, "T_HELP_SERVICE");
		T_HELP_SERVER = RxRes.getResString(resourceBundle, "T_HELP_SERVER");
		T_HELP_DATABASE = RxRes.getResString(resourceBundle, "T_HELP_DATABASE");
		T_HELP_EXT_COMM= RxRes.getResString(resourceBundle, "T_HELP_EXT_COMM");
		T_HELP_CLIENT = RxRes.getResString(resourceBundle, "T_HELP_CLIENT");
		T_HELP_FOLDERS = RxRes.getResString(resourceBundle, "T_HELP_FOLDERS");
		T_HELP_UNIT_CONN = RxRes.getResString(resourceBundle, "T_HELP_UNIT_CONN");
		T_HELP_SOLANNA_VISION = RxRes.getResString(resourceBundle, "T_HELP_SOLANNA_VISION");
		T_HELP_FLOORNAME = RxRes.getResString(resourceBundle, "T_HELP_FLOORNAME");
		T_HELP_TASK_CONFIG = RxRes.getResString(resourceBundle, "T_HELP_TASK_CONFIG");
		T_HELP_CLOUD = RxRes.getResString(resourceBundle, "T_HELP_CLOUD");	
		T_HELP_DDX = RxRes.getResString(resourceBundle, "T_HELP_DDX");		
		T_HELP_USAGE_TRACKING = RxRes.getResString(resourceBundle, "T_HELP_USAGE_TRACKING");
		
		// The server selection prompt is read after all the help texts.
		MSG_PLEASE_SELECT_A_SERVER = RxRes.getResString(resourceBundle, "MSG_PLEASE_SELECT_A_SERVER");
		
		// The image locking texts are the last fields assigned. The block ends here, and any blank
		// final still unassigned at this point would be a compile error.
		L_IMAGE_LOCKING = RxRes.getResString(resourceBundle, "L_IMAGE_LOCKING");
		L_IMAGE_LOCKING_ON = RxRes.getResString(resourceBundle, "L_IMAGE_LOCKING_ON");
		L_IMAGE_LOCKING_TIME = RxRes.getResString(resourceBundle, "L_IMAGE_LOCKING_TIME");
	}
	
	/**
	 * This private constructor is the only constructor. No code outside this class can create a
	 * ResAdmin, and no class outside its body can extend it, because a subclass constructor would
	 * have to call this one.
	 */
	private ResAdmin()
	{
		// not to be instantiated
	}

}
