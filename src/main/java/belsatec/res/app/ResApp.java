/*
 * Holds the client's icon resource names as compile-time string constants, and its user-visible
 * texts as public static String fields filled from a resource bundle. Class initialization runs
 * the static block, which calls reload. reload obtains one bundle through getResBundle with
 * MESSAGE_FILE and assigns every text field from the key spelled exactly like that field's name.
 * Icon names take a separate path: a caller passes one of the constants to loadIcon, which
 * resolves it against this class and hands the resulting URL to ImageFactory. A later reload
 * overwrites the text fields in place, but strings a caller already copied out keep their earlier
 * value.
 */
package belsatec.res.app;

import java.util.ResourceBundle;

import javax.swing.ImageIcon;

import cyrerex.ImageFactory;

import ralradex.tools.RxRes;

/**
 * This file defines constants used in the client
 *
 */
public class ResApp extends RxRes {

	// Resourcename for the Icons
	public static final String ICON_MODULE_BUTTON_FRAME = "module_button_frame_110.png";
	/**
	 * Most module button files end in _110, with login_100.png as the one exception in this group.
	 * Constant names and file stems do not always agree: ICON_MODULE_BUTTON_CLINIC points to
	 * clinic_f01_110.png and ICON_MODULE_BUTTON_IMG3D to 3dimg_110.png. When looking for the image
	 * file, search by the string value, not by the constant's name.
	 */
	public static final String ICON_MODULE_BUTTON_CADCAM = "cadcam_110.png";
	public static final String ICON_MODULE_BUTTON_CLINIC = "clinic_f01_110.png";
	public static final String ICON_MODULE_BUTTON_FILES = "filess_f01_110.png";
	public static final String ICON_MODULE_BUTTON_LOGIN = "login_100.png";
	public static final String ICON_MODULE_BUTTON_PATIENTS = "patients_110.png";
	public static final String ICON_MODULE_BUTTON_SMILE = "smiledesign_110.png";
	public static final String ICON_MODULE_BUTTON_IMG3D = "3dimg_110.png";
	public static final String ICON_MODULE_BUTTON_XRAY = "xrays_f01_110.png";

	/**
	 * Each of these static final String fields is initialized with a literal, so it is a constant
	 * variable. The compiler copies the value into every class that reads it. After changing a
	 * file name here, recompile those classes too, or they keep requesting the old name.
	 */
	public static final String ICON_TB_LOGIN = "tb_login.png";
	/**
	 * The _100 constants mixed into this block belong to a different file family, not a size
	 * variant of the tb_ entry above them. For example, ICON_TB_LOGIN is tb_login.png, while
	 * ICON_TB_LOGIN_100 is login_100_tr.png, with the stem first and a _tr tail.
	 */
	public static final String ICON_TB_LOGIN_100 = "login_100_tr.png";
	public static final String ICON_TB_LOGOUT = "tb_logout.png";
	public static final String ICON_TB_OPTIONS = "tb_options.png";
	/**
	 * ICON_TB_OPTIONS_100 names admin_100_tr.png, so the file stem here does not follow the
	 * constant's name. ICON_TB_EDU_100 further down does the same with reports_100_tr.png.
	 */
	public static final String ICON_TB_OPTIONS_100 = "admin_100_tr.png";
	public static final String ICON_TB_PATIENTS = "tb_patients.png";
	public static final String ICON_TB_PATIENTS_100 = "patients_100_tr.png";
	public static final String ICON_TB_FILES = "tb_files.png";
	public static final String ICON_TB_FILES_100 = "files_100_tr.png";
	public static final String ICON_TB_APP_BOOK = "tb_app_book.png";
	public static final String ICON_TB_CLINIC = "tb_clinic.png";
	public static final String ICON_TB_CLINIC_100 = "clinic_100_tr.png";
	public static final String ICON_TB_XRAY = "tb_xray.png";
	public static final String ICON_TB_XRAYS_100 = "xrays_100_tr.png";
	/**
	 * A _DARK constant is just another file name. Nothing in this class derives it from the light
	 * name, so a caller that wants the dark file must pass this constant itself. Only five of the
	 * _100 icons have a _DARK partner: xrays, 3dimg, cadcam, ortho and smiledesign.
	 */
	public static final String ICON_TB_XRAYS_100_DARK = "xrays_100_tr_dark.png";
	public static final String ICON_TB_IMG2D = "tb_img2d.png";
	public static final String ICON_TB_IMG3D = "tb_img3d.png";
	public static final String ICON_TB_IMG3D_100 = "3dimg_100_tr.png";
	public static final String ICON_TB_IMG3D_100_DARK = "3dimg_100_tr_dark.png";
	public static final String ICON_TB_RADIOLOGY = "tb_radiology.png";
	public static final String ICON_TB_RECORD = "tb_record.png";
	public static final String ICON_TB_RECORD_100 = "record_100_tr.png";
	public static final String ICON_TB_IMPLANT = "tb_implant.png";
	public static final String ICON_TB_EDU = "tb_edu.png";
	public static final String ICON_TB_EDU_100 = "reports_100_tr.png";
	public static final String ICON_TB_SCHEDULING = "tb_scheduling.png";
	public static final String ICON_TB_CADCAM = "tb_cadcam.png";
	public static final String ICON_TB_CADCAM_100 = "cadcam_100_tr.png";
	public static final String ICON_TB_CADCAM_100_DARK = "cadcam_100_tr_dark.png";
	public static final String ICON_TB_ORTHO = "tb_ortho.png";
	public static final String ICON_TB_ORTHO_100 = "ortho_100_tr.png";
	public static final String ICON_TB_ORTHO_100_DARK = "ortho_100_tr_dark.png";
	public static final String ICON_TB_SMILE_100 = "smiledesign_100_tr.png";
	public static final String ICON_TB_SMILE_100_DARK = "smiledesign_100_tr_dark.png";
	/**
	 * The CC_ constants use stems that differ from their names. ICON_TB_CC_OVERVIEW is
	 * tb_clinic_layout.png, and the UNIT, LOG, SUMMARY and INFO entries drop the cc part entirely,
	 * for instance tb_unit.png.
	 */
	public static final String ICON_TB_CC_OVERVIEW = "tb_clinic_layout.png";
	public static final String ICON_TB_CC_UNIT = "tb_unit.png";
	public static final String ICON_TB_CC_LOG = "tb_log.png";
	public static final String ICON_TB_CC_SUMMARY = "tb_summary.png";
	public static final String ICON_TB_CC_INFO = "tb_info.png";
	public static final String ICON_TB_SMILEDESIGN = "tb_smiledesign.png";

	/**
	 * The 23 tb_ base icons above each have exactly one entry in this _S block and one in the _D
	 * block below. Each entry inserts _s or _d before .png, e.g. tb_clinic_layout.png becomes
	 * tb_clinic_layout_s.png. The _100 and _DARK names have no _S or _D counterparts. Keeping the
	 * pattern for a new toolbar icon means adding three constants and three image files.
	 */
	public static final String ICON_TB_LOGIN_S = "tb_login_s.png";
	public static final String ICON_TB_LOGOUT_S = "tb_logout_s.png";
	public static final String ICON_TB_OPTIONS_S = "tb_options_s.png";
	public static final String ICON_TB_PATIENTS_S = "tb_patients_s.png";
	public static final String ICON_TB_FILES_S = "tb_files_s.png";
	public static final String ICON_TB_APP_BOOK_S = "tb_app_book_s.png";
	public static final String ICON_TB_CLINIC_S = "tb_clinic_s.png";
	public static final String ICON_TB_XRAY_S = "tb_xray_s.png";
	public static final String ICON_TB_IMG2D_S = "tb_img2d_s.png";
	public static final String ICON_TB_IMG3D_S = "tb_img3d_s.png";
	public static final String ICON_TB_RADIOLOGY_S = "tb_radiology_s.png";
	public static final String ICON_TB_RECORD_S = "tb_record_s.png";
	public static final String ICON_TB_IMPLANT_S = "tb_implant_s.png";
	public static final String ICON_TB_EDU_S = "tb_edu_s.png";
	public static final String ICON_TB_SCHEDULING_S = "tb_scheduling_s.png";
	public static final String ICON_TB_CADCAM_S = "tb_cadcam_s.png";
	public static final String ICON_TB_ORTHO_S = "tb_ortho_s.png";
	public static final String ICON_TB_CC_OVERVIEW_S = "tb_clinic_layout_s.png";
	public static final String ICON_TB_CC_UNIT_S = "tb_unit_s.png";
	public static final String ICON_TB_CC_LOG_S = "tb_log_s.png";
	public static final String ICON_TB_CC_SUMMARY_S = "tb_summary_s.png";
	public static final String ICON_TB_CC_INFO_S = "tb_info_s.png";
	public static final String ICON_TB_SMILEDESIGN_S = "tb_smiledesign_s.png";

	/**
	 * Same order and stems as the _S block, with _d in place of _s. For example, tb_app_book.png
	 * has tb_app_book_d.png here and tb_app_book_s.png above.
	 */
	public static final String ICON_TB_LOGIN_D = "tb_login_d.png";
	public static final String ICON_TB_LOGOUT_D = "tb_logout_d.png";
	public static final String ICON_TB_OPTIONS_D = "tb_options_d.png";
	public static final String ICON_TB_PATIENTS_D = "tb_patients_d.png";
	public static final String ICON_TB_FILES_D = "tb_files_d.png";
	public static final String ICON_TB_APP_BOOK_D = "tb_app_book_d.png";
	public static final String ICON_TB_CLINIC_D = "tb_clinic_d.png";
	public static final String ICON_TB_XRAY_D = "tb_xray_d.png";
	public static final String ICON_TB_IMG2D_D = "tb_img2d_d.png";
	public static final String ICON_TB_IMG3D_D = "tb_img3d_d.png";
	public static final String ICON_TB_RADIOLOGY_D = "tb_radiology_d.png";
	public static final String ICON_TB_RECORD_D = "tb_record_d.png";
	public static final String ICON_TB_IMPLANT_D = "tb_implant_d.png";
	public static final String ICON_TB_EDU_D = "tb_edu_d.png";
	public static final String ICON_TB_SCHEDULING_D = "tb_scheduling_d.png";
	public static final String ICON_TB_CADCAM_D = "tb_cadcam_d.png";
	public static final String ICON_TB_ORTHO_D = "tb_ortho_d.png";
	public static final String ICON_TB_CC_OVERVIEW_D = "tb_clinic_layout_d.png";
	public static final String ICON_TB_CC_UNIT_D = "tb_unit_d.png";
	public static final String ICON_TB_CC_LOG_D = "tb_log_d.png";
	public static final String ICON_TB_CC_SUMMARY_D = "tb_summary_d.png";
	public static final String ICON_TB_CC_INFO_D = "tb_info_d.png";
	public static final String ICON_TB_SMILEDESIGN_D = "tb_smiledesign_d.png";

	/**
	 * ICON_ROME is the only GIF name in this class. Class.getResource looks the name up regardless
	 * of its extension, so any format handling for it happens in ImageFactory.
	 */
	public static final String ICON_ROME = "i_rome.gif";
	public static final String ICON_ROMEXIS = "i_romexis2.png";

	public static final String ICON_CLINIC_CARE = "i_ClinicCare.png";

	// Quick launch icons
	public static final String ICON_QUICK_LAUNCH_NOBEL = "i_quick_launch_nobel.png";
	/**
	 * The first five quick launch entries come as triples: a base name, an _h name and an _s name,
	 * each suffix inserted before .png. The last five entries have only a base name. Code that
	 * picks an _H or _S variant by pattern has no constant to use for those.
	 */
	public static final String ICON_QUICK_LAUNCH_NOBEL_H = "i_quick_launch_nobel_h.png";
	public static final String ICON_QUICK_LAUNCH_NOBEL_S = "i_quick_launch_nobel_s.png";

	public static final String ICON_QUICK_LAUNCH_DOLPHIN = "i_quick_launch_dolphin.png";
	public static final String ICON_QUICK_LAUNCH_DOLPHIN_H = "i_quick_launch_dolphin_h.png";
	public static final String ICON_QUICK_LAUNCH_DOLPHIN_S = "i_quick_launch_dolphin_s.png";

	public static final String ICON_QUICK_LAUNCH_NLITEN = "i_quick_launch_nliten.png";
	public static final String ICON_QUICK_LAUNCH_NLITEN_H = "i_quick_launch_nliten_h.png";
	public static final String ICON_QUICK_LAUNCH_NLITEN_S = "i_quick_launch_nliten_s.png";

	public static final String ICON_QUICK_LAUNCH_SIMPLANT = "i_quick_launch_simplant.png";
	public static final String ICON_QUICK_LAUNCH_SIMPLANT_H = "i_quick_launch_simplant_h.png";
	public static final String ICON_QUICK_LAUNCH_SIMPLANT_S = "i_quick_launch_simplant_s.png";

	public static final String ICON_QUICK_LAUNCH_CODIAGNOSTIX = "i_quick_launch_codiagnostix.png";
	public static final String ICON_QUICK_LAUNCH_CODIAGNOSTIX_H = "i_quick_launch_codiagnostix_h.png";
	public static final String ICON_QUICK_LAUNCH_CODIAGNOSTIX_S = "i_quick_launch_codiagnostix_s.png";

	public static final String ICON_QUICK_LAUNCH_360IMAGING = "i_quick_launch_360_imaging.png";
	public static final String ICON_QUICK_LAUNCH_3DDIAGNOSTIX = "i_quick_launch_3ddiagnostix.png";
	public static final String ICON_QUICK_LAUNCH_SIMPLANTOETO = "i_quick_launch_simplantoeto.png";
	public static final String ICON_QUICK_LAUNCH_MAESTRO = "i_quick_launch_maestro.png";

	public static final String ICON_QUICK_LAUNCH_EGS = "i_quick_launch_egs.png";

	// TOOLTIPS
	public static String TIP_LOGIN;
	/**
	 * The text fields have no initializer, so their only values come from reload. The static block
	 * runs reload during class initialization, before other classes can read these fields. They
	 * are public and not final, so other code can assign them, and the next reload replaces any
	 * such assignment with the bundle text.
	 */
	public static String TIP_LOGOUT;
	public static String TIP_ADMIN;
	public static String TIP_PATIENTS;
	public static String TIP_FILES;
	public static String TIP_APP_BOOK;
	public static String TIP_CLINIC;
	public static String TIP_RECORD;
	public static String TIP_XRAY;
	public static String TIP_IMG3D;
	public static String TIP_IMPLANT;
	public static String TIP_EDU;
	public static String TIP_RADIOLOGY;
	public static String TIP_CADCAM;
	public static String TIP_ORTHO;
	public static String TIP_SMILEDESIGN;
	public static String TIP_FLOORPLAN;
	public static String TIP_DEV_MONITORING;
	public static String TIP_ERGO_GRAPH;
	public static String TIP_LOG;
	public static String TIP_DEV_SUMMARY;
	public static String TIP_INSTRUCTIONS;
	public static String TT_RECOVER_VOL;
	public static String TT_SELECT_PATIENT_FOR_RECOVERY;
	public static String TT_SELECT_IMG_IN_2DMODULE;

	// MENU L_ITEMS
	public static String L_FILE_MENU;
	/**
	 * Grouping under these section comments only organizes declarations. reload assigns fields in
	 * its own order and by key, so moving a declaration between sections changes nothing at run
	 * time.
	 */
	public static String L_EXIT_MENU;
	public static String L_EXIT_TEXT;
	public static String L_EXIT_TITLE;
	public static String L_IMPORT_DICOM;
	public static String L_IMPORT_DICOMDIR;
	public static String L_MENU_CAPTURE;
	public static String L_RECOVER_VOL;
	public static String L_PARTIAL_RECONSTRUCTION;
	public static String L_RERECONSTRUCTION;
	/**
	 * Three TIP_ fields are declared in this menu block. reload fills them right after
	 * MSG_CHECK_LOCAL_UNIT_CONFIGURATION, next to L_IMPORT_VOLUME.
	 */
	public static String TIP_SELECT_3D_MODULE;
	public static String TIP_SELECT_IMAGING_MODULE;
	public static String TIP_RECOVER_SMARTPAN;
	public static String L_IMPORT_FROM_FOLDER;
	public static String L_IMPORT_VOLUME;
	public static String L_IMPORT_DDX_CASE;
	public static String L_RECOVER_SMARTPAN;
	public static String L_MENU_EMAIL;
	public static String L_ABOUT;

	// L_ITEMS USER-ADMIN
	public static String L_FETCH_DATASET_FROM_RECO;
	public static String L_SAVE_AS_DEFAULT_ENHANCEMENTS;
	public static String L_LOAD_PROFACE_CALIBRATION_MODELS_AND_AUTOCALIBRATE;
	public static String L_LOAD_PROFACE_CALIBRATION_MODELS;
	public static String L_SAVE_PROFACE_CALIBRATION;
	/**
	 * L_LICENSE_MANAGEMENT through L_CLINIC_MANAGEMENT_MODULE_REQUIRED are declared with the
	 * user-admin labels, but reload assigns them among the menu labels. When editing one of them,
	 * search reload by name rather than by position.
	 */
	public static String L_LICENSE_MANAGEMENT;
	public static String L_UPDATE_LICENSE;
	public static String L_SHOW_INFO;
	public static String L_OPEN_IN_CLINIC_MONITORING;
	public static String L_PAIRED_UNIT;
	public static String L_CLINIC_MANAGEMENT_MODULE_REQUIRED;

	// MESSAGES USER-ADMIN
	public static String MSG_CHECK_LOCAL_UNIT_CONFIGURATION;
	public static String MSG_3D_MODULE_NOT_INITIALIZED;
	public static String MSG_2D_MODULE_NOT_INITIALIZED;
	public static String MSG_FAILED_TO_RECOVER_VOLUME;
	public static String MSG_FAILED_TO_IMPORT_RAW_VOLUME;
	public static String MSG_FAILED_TO_SEND_EMAIL;
	public static String T_CANNOT_SAVE_AUTO_ENHANCEMENTS;
	public static String MSG_USER_HAS_NO_RIGHTS;
	public static String MSG_OPEN_IMAGE_FIRST;
	public static String MSG_OPEN_ONLY_ONE_IMAGE;
	public static String MSG_ONLY_PAN_CEPH_INTRA;
	public static String MSG_BITDEPTHS_DONT_MATCH;
	/**
	 * L_DEFAULT_BIT_DEPTH is a label kept among messages. reload also fills it inside its message
	 * block, right after MSG_BITDEPTHS_DONT_MATCH.
	 */
	public static String L_DEFAULT_BIT_DEPTH;
	public static String MSG_SAVED_AS_CEPH_AUTO_ENH;
	public static String MSG_SAVED_AS_INTRA_AUTO_ENH;
	public static String MSG_SAVED_AS_PROSCAN_AUTO_ENH;
	public static String MSG_SAVED_AS_PROSCAN_2_AUTO_ENH;
	public static String MSG_SAVED_AS_TWAIN_AUTO_ENH;
	public static String MSG_SAVED_AS_PAN_BW_AUTO_ENH;
	public static String MSG_SAVED_AS_PAN_AUTO_ENH;
	public static String MSG_FAILED_TO_SAVE_AUTO_ENH;
	public static String MSG_VIRTUAL_CLINIC_JAR_NOT_FOUND;

	// TITLES AND LABELS
	public static String T_PATIENTS;
	public static String T_FILES;
	public static String T_BOOK;
	public static String T_RECORD;
	public static String T_XRAY;
	public static String T_IMG2D;
	public static String T_IMG3D;
	public static String T_CLINIC;
	public static String T_EDU;
	public static String T_LOGIN;
	public static String T_LOGOUT;
	public static String T_ADMIN;
	public static String T_CADCAM;
	public static String T_ORTHO;
	public static String T_ORTHO_SHORT;
	public static String T_SMILEDESIGN;
	public static String T_FLOORPLAN;
	public static String T_DEV_MONITORING;
	public static String T_ERGO_GRAPH;
	public static String T_LOG;
	public static String T_DEV_SUMMARY;
	public static String T_INSTRUCTIONS;
	public static String L_CLOSE_PATIENT;
	public static String TIP_CLOSE_PATIENT;
	public static String TIP_CLOSE_PATIENT_OPEN;
	public static String L_PATIENT_ID_SHORT;
	public static String TIP_WATCH_ONLINE_TUTORIAL;
	/**
	 * BY1 and BY2 are two separate strings. This class never combines them, so any joining with a
	 * user or workstation name happens in the code that reads them.
	 */
	public static String L_PATIENT_CUR_OPENED_BY1;
	public static String L_PATIENT_CUR_OPENED_BY2;
	public static String L_UNKNOWN_USER;
	public static String L_UNKNOWN_WS;
	public static String MSG_STARTING_UP;
	public static String MSG_MODULE_BUSY;
	public static String T_CANT_CHANGE_MODULE;
	public static String MSG_CANT_CHANGE_MODULE_DUE_TO_GROUP_RESTRICTION;
	public static String MSG_CANT_PERFORM_ACTION_DUE_TO_GROUP_RESTRICTION;
	public static String E_MSG_LICENSE_READ_FAILED;
	public static String MSG_NO_FREE_LICENSES;
	public static String T_CANT_GET_LICENSE;
	public static String MSG_SPLASH_INIT_UI;
	public static String MSG_SPLASH_INIT_MODULES;
	public static String T_ERROR_CONNECTING_TO_SERVER;
	public static String T_LOGGING_IN;
	public static String T_UNABLE_LOGOUT;
	public static String T_MULTIPLE_CLIENTS;
	public static String T_LOW_MEMORY;
	public static String T_IMPORT;
	public static String L_TRAY_EXIT_CE;
	public static String L_TRAY_OPEN_CE;
	public static String L_DONT_WARN_AGAIN;
	public static String L_TRY_TO_RECONNECT;
	public static String L_CONTINUE;
	public static String L_LICENSED_TO;
	public static String L_INITIALIZING;

	// MESSAGES
	public static String MSG_MAX_NUM_USERS_REACHED;
	public static String MSG_MULTIPLE_CLIENT_EXIT_ROMEXIS;
	public static String MSG_WAIT;
	public static String MSG_SPLASH_CONNECTING_TO_SERVER;
	public static String MSG_LOW_MEMORY;
	public static String E_MSG_SESSION_TIMED_OUT_BY_SERVER;
	public static String E_MSG_REESTABLISH_CONNECTION;
	public static String E_MSG_UNABLE_RECONNECT;
	public static String E_MSG_PMBRIDGE_SERVICE_FAILED;
	public static String E_MSG_PMBRIDGE_DYNPORT_FAILED;
	public static String W_MSG_PMBRIDGE_CONNECTION;
	public static String E_MSG_SERVER_CONNECTION_LOST;
	public static String E_MSG_INIT_SESSION;
	public static String MSG_CANT_LOGOUT;
	public static String E_MSG_MODULE_INIT_FAILED;
	public static String E_MSG_OPEN_DICOM_FILE;
	public static String MSG_CONTINUE_IMPORT;
	/**
	 * T_CHOOSE_EXPORT_FOLDER, T_CHOOSE_PROSCANNER_FOLDER and L_IMPORT_CADCAM_CASES are declared
	 * with the messages, but reload assigns them in its titles and labels block, after T_IMPORT.
	 */
	public static String T_CHOOSE_EXPORT_FOLDER;
	public static String T_CHOOSE_PROSCANNER_FOLDER;
	public static String L_IMPORT_CADCAM_CASES;
	/**
	 * L_DAYS_LEFT_TO_ACTIVATE and MSG_LICENSE_MUST_BE_ACTIVATED are separate keys. Any number or
	 * joining shown with them is supplied by the caller, not by this class.
	 */
	public static String L_DAYS_LEFT_TO_ACTIVATE;
	public static String MSG_LICENSE_MUST_BE_ACTIVATED;
	public static String T_CANT_EXIT_ROMEXIS;
	public static String L_IMPORT_SMILE_DESIGN_CASE;
	public static String L_IMPORT_CLOUD_CASE;
	public static String L_EXPORT_CADCAM_CASE;
	public static String E_MSG_STILL_TRANSFERRING_IMAGES;
	/**
	 * The two CROSSPLATFORM parts are loaded as independent strings. Nothing here concatenates
	 * them or inserts a size between them.
	 */
	public static String MSG_CROSSPLATFORM_FILE_TOO_LARGE_1;
	public static String MSG_CROSSPLATFORM_FILE_TOO_LARGE_2;
	public static String T_MSG_ERROR_OPENING_IMAGE;
	public static String E_MSG_ERROR_OPENING_IMAGE;
	/**
	 * reload assigns the following SSL and session fields in a different order than they are
	 * declared here. The last five it assigns are SSL_SERVER_ENABLED, SSL_SERVER_STATUS,
	 * SSL_SERVER_KEY_STATUS, SSL_SERVER_CANNOT_GET_STATUS and ERROR_INIT_SESSION_RETRY.
	 */
	public static String E_MSG_ERROR_INIT_SESSION_SSL_CONFIG_INCORRECT;
	public static String E_MSG_ERROR_INIT_SESSION_CONNECTION_ROMEXIS_FAILED;
	public static String E_MSG_ERROR_INIT_SESSION_CONNECTION_ROMEXIS_FAILED_CHECK_STARTED;
	public static String E_MSG_ERROR_INIT_SESSION_SSL_FACTORY_FAILED;
	public static String E_MSG_ERROR_INIT_SESSION_CONFIG_FOUND;
	public static String E_MSG_SSL_SERVER_ENABLED;
	public static String E_MSG_SSL_SERVER_STATUS;
	public static String E_MSG_SSL_SERVER_KEY_STATUS;
	public static String E_MSG_SSL_SERVER_CANNOT_GET_STATUS;
	public static String E_MSG_ERROR_INIT_SESSION_RETRY;
	public static String E_MSG_ERROR_INIT_SESSION_CLIENT_SSL_ENABLED;
	public static String E_MSG_ERROR_INIT_SESSION_CLIENT_SSL_FACTORY_INIT;
	public static String E_MSG_ERROR_INIT_SESSION_CONNECTION_CONFIG_FAILED;

	/**
	 * Bundle name handed to getResBundle; it equals this class's fully qualified name. It has no
	 * access modifier, so only code in package belsatec.res.app can read it directly.
	 */
	static final String MESSAGE_FILE = "belsatec.res.app.ResApp";

	static {
		// Static initializers run in textual order, and this block comes after every field
		// declaration. If a new field were given an initializer and declared below this block,
		// that initializer would run after reload and replace the bundle value.
		reload();
	}

	/**
	 * The only constructor is private, so this class cannot be instantiated or subclassed from
	 * outside. All of its use goes through the static fields and methods.
	 */
	private ResApp() {
	}

	/**
	 * No locale is passed in, so getResBundle decides which translation is returned. While reload
	 * runs, the fields it has already assigned hold the new bundle's text and the rest still hold
	 * the previous text. A newly declared text field needs its own line here; otherwise it stays
	 * at its default null.
	 */
	public static void reload() {
		// The bundle is fetched once and that single reference is used for every lookup below, so
		// one reload pass never mixes two bundles. getResBundle and getResString are not declared
		// in this class; they come from RxRes or its supertypes, which define what happens on a
		// missing bundle or key.
		ResourceBundle bundle = getResBundle(MESSAGE_FILE);

		// Each key string repeats its field name exactly, e.g. field TIP_LOGIN reads key
		// TIP_LOGIN. Renaming a field does not rename the literal key, so the field and the bundle
		// entries must be changed together to keep the names matched.
		TIP_LOGIN = getResString(bundle, "TIP_LOGIN");
		TIP_LOGOUT = getResString(bundle, "TIP_LOGOUT");
		TIP_ADMIN = getResString(bundle, "TIP_ADMIN");
		TIP_PATIENTS = getResString(bundle, "TIP_PATIENTS");
		TIP_FILES = getResString(bundle, "TIP_FILES");
		TIP_APP_BOOK = getResString(bundle, "TIP_APP_BOOK");
		TIP_CLINIC = getResString(bundle, "TIP_CLINIC");
		TIP_RECORD = getResString(bundle, "TIP_RECORD");
		TIP_XRAY = getResString(bundle, "TIP_XRAY");
		TIP_IMG3D = getResString(bundle, "TIP_IMG3D");
		TIP_IMPLANT = getResString(bundle, "TIP_IMPLANT");
		TIP_EDU = getResString(bundle, "TIP_EDU");
		TIP_RADIOLOGY = getResString(bundle, "TIP_RADIOLOGY");
		TIP_CADCAM = getResString(bundle, "TIP_CADCAM");
		TIP_ORTHO = getResString(bundle, "TIP_ORTHO");
		TIP_SMILEDESIGN = getResString(bundle, "TIP_SMILEDESIGN");
		TIP_FLOORPLAN = getResString(bundle, "TIP_FLOORPLAN");
		TIP_DEV_MONITORING = getResString(bundle, "TIP_DEV_MONITORING");
		TIP_ERGO_GRAPH = getResString(bundle, "TIP_ERGO_GRAPH");
		TIP_LOG = getResString(bundle, "TIP_LOG");
		TIP_DEV_SUMMARY = getResString(bundle, "TIP_DEV_SUMMARY");
		TIP_INSTRUCTIONS = getResString(bundle, "TIP_INSTRUCTIONS");
		TT_RECOVER_VOL = getResString(bundle, "TT_RECOVER_VOL");
		TT_SELECT_PATIENT_FOR_RECOVERY = getResString(bundle, "TT_SELECT_PATIENT_FOR_RECOVERY");
		TT_SELECT_IMG_IN_2DMODULE = getResString(bundle, "TT_SELECT_IMG_IN_2DMODULE");

		L_FILE_MENU = getResString(bundle, "L_FILE_MENU");
		L_EXIT_MENU = getResString(bundle, "L_EXIT_MENU");
		L_EXIT_TEXT = getResString(bundle, "L_EXIT_TEXT");
		L_EXIT_TITLE = getResString(bundle, "L_EXIT_TITLE");
		L_IMPORT_DICOM = getResString(bundle, "L_IMPORT_DICOM");
		L_IMPORT_DICOMDIR = getResString(bundle, "L_IMPORT_DICOMDIR");
		L_MENU_CAPTURE = getResString(bundle, "L_MENU_CAPTURE");
		L_RECOVER_VOL = getResString(bundle, "L_RECOVER_VOL");
		L_PARTIAL_RECONSTRUCTION = getResString(bundle, "L_PARTIAL_RECONSTRUCTION");
		L_RERECONSTRUCTION = getResString(bundle, "L_RERECONSTRUCTION");
		// These six labels were declared under the user-admin comment. No assignment reads another
		// field, so their placement among the menu labels has no effect on the values they
		// receive.
		L_LICENSE_MANAGEMENT = getResString(bundle, "L_LICENSE_MANAGEMENT");
		L_UPDATE_LICENSE = getResString(bundle, "L_UPDATE_LICENSE");
		L_SHOW_INFO = getResString(bundle, "L_SHOW_INFO");
		L_OPEN_IN_CLINIC_MONITORING = getResString(bundle, "L_OPEN_IN_CLINIC_MONITORING");
		L_PAIRED_UNIT = getResString(bundle, "L_PAIRED_UNIT");
		L_CLINIC_MANAGEMENT_MODULE_REQUIRED = getResString(bundle, "L_CLINIC_MANAGEMENT_MODULE_REQUIRED");

		// Stands alone between the menu label groups. Its declaration is with the user-admin
		// messages.
		MSG_CHECK_LOCAL_UNIT_CONFIGURATION = getResString(bundle, "MSG_CHECK_LOCAL_UNIT_CONFIGURATION");

		// These three TIP_ fields and the four labels after them were declared inside the menu
		// block. Here they follow the user-admin assignments made above.
		TIP_SELECT_3D_MODULE = getResString(bundle, "TIP_SELECT_3D_MODULE");
		TIP_SELECT_IMAGING_MODULE = getResString(bundle, "TIP_SELECT_IMAGING_MODULE");
		TIP_RECOVER_SMARTPAN = getResString(bundle, "TIP_RECOVER_SMARTPAN");
		L_IMPORT_VOLUME = getResString(bundle, "L_IMPORT_VOLUME");
		L_IMPORT_DDX_CASE = getResString(bundle, "L_IMPORT_DDX_CASE");
		L_IMPORT_FROM_FOLDER = getResString(bundle, "L_IMPORT_FROM_FOLDER");
		L_RECOVER_SMARTPAN = getResString(bundle, "L_RECOVER_SMARTPAN");
		L_MENU_EMAIL = getResString(bundle, "L_MENU_EMAIL");
		L_ABOUT = getResString(bundle, "L_ABOUT");

		// L_ITEMS USER-ADMIN
		L_FETCH_DATASET_FROM_RECO = getResString(bundle, "L_FETCH_DATASET_FROM_RECO");
		L_SAVE_AS_DEFAULT_ENHANCEMENTS = getResString(bundle, "L_SAVE_AS_DEFAULT_ENHANCEMENTS");
		L_LOAD_PROFACE_CALIBRATION_MODELS_AND_AUTOCALIBRATE = getResString(bundle,
				"L_LOAD_PROFACE_CALIBRATION_MODELS_AND_AUTOCALIBRATE");
		L_LOAD_PROFACE_CALIBRATION_MODELS = getResString(bundle, "L_LOAD_PROFACE_CALIBRATION_MODELS");
		L_SAVE_PROFACE_CALIBRATION = getResString(bundle, "L_SAVE_PROFACE_CALIBRATION");

		// MESSAGES USER-ADMIN
		MSG_3D_MODULE_NOT_INITIALIZED = getResString(bundle, "MSG_3D_MODULE_NOT_INITIALIZED");
		MSG_2D_MODULE_NOT_INITIALIZED = getResString(bundle, "MSG_2D_MODULE_NOT_INITIALIZED");
		MSG_FAILED_TO_RECOVER_VOLUME = getResString(bundle, "MSG_FAILED_TO_RECOVER_VOLUME");
		MSG_FAILED_TO_IMPORT_RAW_VOLUME = getResString(bundle, "MSG_FAILED_TO_IMPORT_RAW_VOLUME");
		MSG_FAILED_TO_SEND_EMAIL = getResString(bundle, "MSG_FAILED_TO_SEND_EMAIL");
		T_CANNOT_SAVE_AUTO_ENHANCEMENTS = getResString(bundle, "T_CANNOT_SAVE_AUTO_ENHANCEMENTS");
		MSG_USER_HAS_NO_RIGHTS = getResString(bundle, "MSG_USER_HAS_NO_RIGHTS");
		MSG_OPEN_IMAGE_FIRST = getResString(bundle, "MSG_OPEN_IMAGE_FIRST");
		MSG_OPEN_ONLY_ONE_IMAGE = getResString(bundle, "MSG_OPEN_ONLY_ONE_IMAGE");
		MSG_ONLY_PAN_CEPH_INTRA = getResString(bundle, "MSG_ONLY_PAN_CEPH_INTRA");
		MSG_BITDEPTHS_DONT_MATCH = getResString(bundle, "MSG_BITDEPTHS_DONT_MATCH");
		// Filled mid-way through the auto enhancement messages. The order matches its declaration,
		// even though the field name suggests a label.
		L_DEFAULT_BIT_DEPTH = getResString(bundle, "L_DEFAULT_BIT_DEPTH");
		MSG_SAVED_AS_CEPH_AUTO_ENH = getResString(bundle, "MSG_SAVED_AS_CEPH_AUTO_ENH");
		MSG_SAVED_AS_INTRA_AUTO_ENH = getResString(bundle, "MSG_SAVED_AS_INTRA_AUTO_ENH");
		MSG_SAVED_AS_PROSCAN_AUTO_ENH = getResString(bundle, "MSG_SAVED_AS_PROSCAN_AUTO_ENH");
		MSG_SAVED_AS_PROSCAN_2_AUTO_ENH = getResString(bundle, "MSG_SAVED_AS_PROSCAN_2_AUTO_ENH");
		MSG_SAVED_AS_TWAIN_AUTO_ENH = getResString(bundle, "MSG_SAVED_AS_TWAIN_AUTO_ENH");
		MSG_SAVED_AS_PAN_BW_AUTO_ENH = getResString(bundle, "MSG_SAVED_AS_PAN_BW_AUTO_ENH");
		MSG_SAVED_AS_PAN_AUTO_ENH = getResString(bundle, "MSG_SAVED_AS_PAN_AUTO_ENH");
		MSG_FAILED_TO_SAVE_AUTO_ENH = getResString(bundle, "MSG_FAILED_TO_SAVE_AUTO_ENH");
		MSG_VIRTUAL_CLINIC_JAR_NOT_FOUND = getResString(bundle, "MSG_VIRTUAL_CLINIC_JAR_NOT_FOUND");

		T_PATIENTS = getResString(bundle, "T_PATIENTS");
		T_FILES = getResString(bundle, "T_FILES");
		T_BOOK = getResString(bundle, "T_BOOK");
		T_RECORD = getResString(bundle, "T_RECORD");
		T_XRAY = getResString(bundle, "T_XRAY");
		T_IMG2D = getResString(bundle, "T_IMG2D");
		T_IMG3D = getResString(bundle, "T_IMG3D");
		T_CLINIC = getResString(bundle, "T_CLINIC");
		T_EDU = getResString(bundle, "T_EDU");
		T_LOGIN = getResString(bundle, "T_LOGIN");
		T_LOGOUT = getResString(bundle, "T_LOGOUT");
		T_ADMIN = getResString(bundle, "T_ADMIN");
		T_CADCAM = getResString(bundle, "T_CADCAM");
		T_ORTHO = getResString(bundle, "T_ORTHO");
		T_ORTHO_SHORT = getResString(bundle, "T_ORTHO_SHORT");
		T_SMILEDESIGN = getResString(bundle, "T_SMILEDESIGN");
		T_FLOORPLAN = getResString(bundle, "T_FLOORPLAN");
		T_DEV_MONITORING = getResString(bundle, "T_DEV_MONITORING");
		T_ERGO_GRAPH = getResString(bundle, "T_ERGO_GRAPH");
		T_LOG = getResString(bundle, "T_LOG");
		T_DEV_SUMMARY = getResString(bundle, "T_DEV_SUMMARY");
		T_INSTRUCTIONS = getResString(bundle, "T_INSTRUCTIONS");
		// The CLOSE_PATIENT label and its two tooltips are read as three independent keys. Which
		// tooltip is shown for an open or closed state is decided by the code that reads these
		// fields.
		L_CLOSE_PATIENT = getResString(bundle, "L_CLOSE_PATIENT");
		TIP_CLOSE_PATIENT = getResString(bundle, "TIP_CLOSE_PATIENT");
		TIP_CLOSE_PATIENT_OPEN = getResString(bundle, "TIP_CLOSE_PATIENT_OPEN");
		L_PATIENT_ID_SHORT = getResString(bundle, "L_PATIENT_ID_SHORT");
		TIP_WATCH_ONLINE_TUTORIAL = getResString(bundle, "TIP_WATCH_ONLINE_TUTORIAL");
		L_PATIENT_CUR_OPENED_BY1 = getResString(bundle, "L_PATIENT_CUR_OPENED_BY1");
		L_PATIENT_CUR_OPENED_BY2 = getResString(bundle, "L_PATIENT_CUR_OPENED_BY2");
		L_UNKNOWN_USER = getResString(bundle, "L_UNKNOWN_USER");
		L_UNKNOWN_WS = getResString(bundle, "L_UNKNOWN_WS");

		MSG_STARTING_UP = getResString(bundle, "MSG_STARTING_UP");
		MSG_MODULE_BUSY = getResString(bundle, "MSG_MODULE_BUSY");
		T_CANT_CHANGE_MODULE = getResString(bundle, "T_CANT_CHANGE_MODULE");
		MSG_CANT_CHANGE_MODULE_DUE_TO_GROUP_RESTRICTION = getResString(bundle,
				"MSG_CANT_CHANGE_MODULE_DUE_TO_GROUP_RESTRICTION");
		MSG_CANT_PERFORM_ACTION_DUE_TO_GROUP_RESTRICTION = getResString(bundle,
				"MSG_CANT_PERFORM_ACTION_DUE_TO_GROUP_RESTRICTION");
		E_MSG_LICENSE_READ_FAILED = getResString(bundle, "E_MSG_LICENSE_READ_FAILED");
		MSG_NO_FREE_LICENSES = getResString(bundle, "MSG_NO_FREE_LICENSES");
		T_CANT_GET_LICENSE = getResString(bundle, "T_CANT_GET_LICENSE");
		MSG_SPLASH_INIT_UI = getResString(bundle, "MSG_SPLASH_INIT_UI");
		MSG_SPLASH_INIT_MODULES = getResString(bundle, "MSG_SPLASH_INIT_MODULES");
		T_ERROR_CONNECTING_TO_SERVER = getResString(bundle, "T_ERROR_CONNECTING_TO_SERVER");
		T_LOGGING_IN = getResString(bundle, "T_LOGGING_IN");
		T_UNABLE_LOGOUT = getResString(bundle, "T_UNABLE_LOGOUT");
		T_MULTIPLE_CLIENTS = getResString(bundle, "T_MULTIPLE_CLIENTS");
		T_LOW_MEMORY = getResString(bundle, "T_LOW_MEMORY");
		T_IMPORT = getResString(bundle, "T_IMPORT");
		// The two folder chooser titles and L_IMPORT_CADCAM_CASES are declared under MESSAGES but
		// assigned here. That is harmless, because each line depends only on the bundle and its
		// key.
		T_CHOOSE_EXPORT_FOLDER = getResString(bundle, "T_CHOOSE_EXPORT_FOLDER");
		T_CHOOSE_PROSCANNER_FOLDER = getResString(bundle, "T_CHOOSE_PROSCANNER_FOLDER");
		L_IMPORT_CADCAM_CASES = getResString(bundle, "L_IMPORT_CADCAM_CASES");
		L_TRAY_EXIT_CE = getResString(bundle, "L_TRAY_EXIT_CE");
		L_TRAY_OPEN_CE = getResString(bundle, "L_TRAY_OPEN_CE");
		L_DONT_WARN_AGAIN = getResString(bundle, "L_DONT_WARN_AGAIN");
		L_TRY_TO_RECONNECT = getResString(bundle, "L_TRY_TO_RECONNECT");
		L_CONTINUE = getResString(bundle, "L_CONTINUE");
		L_LICENSED_TO = getResString(bundle, "L_LICENSED_TO");
		L_INITIALIZING = getResString(bundle, "L_INITIALIZING");

		MSG_MAX_NUM_USERS_REACHED = getResString(bundle, "MSG_MAX_NUM_USERS_REACHED");
		MSG_MULTIPLE_CLIENT_EXIT_ROMEXIS = getResString(bundle, "MSG_MULTIPLE_CLIENT_EXIT_ROMEXIS");
		MSG_WAIT = getResString(bundle, "MSG_WAIT");
		MSG_SPLASH_CONNECTING_TO_SERVER = getResString(bundle, "MSG_SPLASH_CONNECTING_TO_SERVER");
		MSG_LOW_MEMORY = getResString(bundle, "MSG_LOW_MEMORY");
		E_MSG_SESSION_TIMED_OUT_BY_SERVER = getResString(bundle, "E_MSG_SESSION_TIMED_OUT_BY_SERVER");
		E_MSG_REESTABLISH_CONNECTION = getResString(bundle, "E_MSG_REESTABLISH_CONNECTION");
		E_MSG_UNABLE_RECONNECT = getResString(bundle, "E_MSG_UNABLE_RECONNECT");
		E_MSG_PMBRIDGE_SERVICE_FAILED = getResString(bundle, "E_MSG_PMBRIDGE_SERVICE_FAILED");
		E_MSG_PMBRIDGE_DYNPORT_FAILED = getResString(bundle, "E_MSG_PMBRIDGE_DYNPORT_FAILED");
		W_MSG_PMBRIDGE_CONNECTION = getResString(bundle, "W_MSG_PMBRIDGE_CONNECTION");
		E_MSG_SERVER_CONNECTION_LOST = getResString(bundle, "E_MSG_SERVER_CONNECTION_LOST");
		E_MSG_INIT_SESSION = getResString(bundle, "E_MSG_INIT_SESSION");
		MSG_CANT_LOGOUT = getResString(bundle, "MSG_CANT_LOGOUT");
		E_MSG_MODULE_INIT_FAILED = getResString(bundle, "E_MSG_MODULE_INIT_FAILED");
		E_MSG_OPEN_DICOM_FILE = getResString(bundle, "E_MSG_OPEN_DICOM_FILE");
		MSG_CONTINUE_IMPORT = getResString(bundle, "MSG_CONTINUE_IMPORT");
		// The licence activation pair is assigned here, after the message fields that precede it
		// in the declarations, rather than next to its declared position.
		L_DAYS_LEFT_TO_ACTIVATE = getResString(bundle, "L_DAYS_LEFT_TO_ACTIVATE");
		MSG_LICENSE_MUST_BE_ACTIVATED = getResString(bundle, "MSG_LICENSE_MUST_BE_ACTIVATED");
		T_CANT_EXIT_ROMEXIS = getResString(bundle, "T_CANT_EXIT_ROMEXIS");
		L_IMPORT_SMILE_DESIGN_CASE = getResString(bundle, "L_IMPORT_SMILE_DESIGN_CASE");
		L_IMPORT_CLOUD_CASE = getResString(bundle, "L_IMPORT_CLOUD_CASE");
		L_EXPORT_CADCAM_CASE = getResString(bundle, "L_EXPORT_CADCAM_CASE");
		E_MSG_STILL_TRANSFERRING_IMAGES = getResString(bundle, "E_MSG_STILL_TRANSFERRING_IMAGES");
		MSG_CROSSPLATFORM_FILE_TOO_LARGE_1 = getResString(bundle, "MSG_CROSSPLATFORM_FILE_TOO_LARGE_1");
		MSG_CROSSPLATFORM_FILE_TOO_LARGE_2 = getResString(bundle, "MSG_CROSSPLATFORM_FILE_TOO_LARGE_2");
		T_MSG_ERROR_OPENING_IMAGE = getResString(bundle, "T_MSG_ERROR_OPENING_IMAGE");
		E_MSG_ERROR_OPENING_IMAGE = getResString(bundle, "E_MSG_ERROR_OPENING_IMAGE");

		// Long keys are wrapped onto a second line. The key literal still matches the field name
		// exactly, so a search for the field name finds the line that loads it.
		E_MSG_ERROR_INIT_SESSION_SSL_CONFIG_INCORRECT = getResString(bundle,
				"E_MSG_ERROR_INIT_SESSION_SSL_CONFIG_INCORRECT");
		E_MSG_ERROR_INIT_SESSION_CONNECTION_ROMEXIS_FAILED = getResString(bundle,
				"E_MSG_ERROR_INIT_SESSION_CONNECTION_ROMEXIS_FAILED");
		E_MSG_ERROR_INIT_SESSION_CONNECTION_ROMEXIS_FAILED_CHECK_STARTED = getResString(bundle,
				"E_MSG_ERROR_INIT_SESSION_CONNECTION_ROMEXIS_FAILED_CHECK_STARTED");
		E_MSG_ERROR_INIT_SESSION_SSL_FACTORY_FAILED = getResString(bundle,
				"E_MSG_ERROR_INIT_SESSION_SSL_FACTORY_FAILED");
		// The two CLIENT_SSL fields are assigned before CONFIG_FOUND, the reverse of their
		// declared order. The result is the same, since the assignments are independent of each
		// other.
		E_MSG_ERROR_INIT_SESSION_CLIENT_SSL_FACTORY_INIT = getResString(bundle,
				"E_MSG_ERROR_INIT_SESSION_CLIENT_SSL_FACTORY_INIT");
		E_MSG_ERROR_INIT_SESSION_CLIENT_SSL_ENABLED = getResString(bundle,
				"E_MSG_ERROR_INIT_SESSION_CLIENT_SSL_ENABLED");
		E_MSG_ERROR_INIT_SESSION_CONFIG_FOUND = getResString(bundle, "E_MSG_ERROR_INIT_SESSION_CONFIG_FOUND");
		E_MSG_ERROR_INIT_SESSION_CONNECTION_CONFIG_FAILED = getResString(bundle,
				"E_MSG_ERROR_INIT_SESSION_CONNECTION_CONFIG_FAILED");
		
		// The final five assignments have no spaces after the comma. They use the same bundle
		// reference as all earlier lines, so they reflect the same translation.
		E_MSG_SSL_SERVER_ENABLED = getResString(bundle,"E_MSG_SSL_SERVER_ENABLED");
		E_MSG_SSL_SERVER_STATUS = getResString(bundle,"E_MSG_SSL_SERVER_STATUS");
		E_MSG_SSL_SERVER_KEY_STATUS = getResString(bundle,"E_MSG_SSL_SERVER_KEY_STATUS");
		E_MSG_SSL_SERVER_CANNOT_GET_STATUS = getResString(bundle,"E_MSG_SSL_SERVER_CANNOT_GET_STATUS");
		E_MSG_ERROR_INIT_SESSION_RETRY = getResString(bundle,"E_MSG_ERROR_INIT_SESSION_RETRY");
	}

	/**
	 * The name is resolved with Class.getResource, so a plain name such as "tb_login.png" is
	 * looked up in this class's own package, belsatec/res/app. A name starting with "/"
	 * is taken from the classpath root instead. When no such file exists, getResource gives null,
	 * and that null is passed straight on to ImageFactory.
	 */
	public static ImageIcon loadIcon(String iconName) {
		// ResApp.class anchors the lookup, so the resource is searched through the class loader
		// that loaded ResApp. An image placed only in another package is not found from a plain
		// name.
		return ImageFactory.loadIcon(ResApp.class.getResource(iconName));
	}

	/**
	 * The name is resolved exactly as in the one-argument loadIcon, and isDarkTheme is forwarded
	 * unchanged to ImageFactory. This method never swaps in a _DARK file name: ICON_TB_XRAYS_100
	 * with true still resolves xrays_100_tr.png, and a caller wanting xrays_100_tr_dark.png must
	 * pass ICON_TB_XRAYS_100_DARK.
	 */
	public static ImageIcon loadIcon(String iconName, boolean isDarkTheme) {
		return ImageFactory.loadIcon(ResApp.class.getResource(iconName), isDarkTheme);
	}
}
