/*
 * Keeps one process-wide list of LocalSetting records, plus the integer keys that identify them
 * and typed getters that read a record's value or fall back to a default. The list lives in a
 * static field that every method shares. The constructor replaces the list wholesale, and
 * addSetting creates it when it is still null. Each lookup scans the list from the front and takes
 * the first record whose key matches. The string and int getters can fall back to
 * RxSettings.getLocalSettingDefaultS/I before using the caller's default. The later constants are
 * default values and limits rather than keys.
 */
package ralradex.types;

import java.util.LinkedList;

import ralradex.typesg.LocalSetting;

/**
 * Keys are plain int numbers, and lookup compares only that number. A new key must therefore use a
 * number that no other key here already uses. Otherwise two names would read and overwrite the
 * same record.
 */
public class CLocalSettings {
	
	/**
	 * Numbering starts at 1, and 2 to 4 carry no named key in this class. The groups that follow
	 * are not in strict numeric order, so check the whole list before picking a free number.
	 */
	public static final int KEY_X_CBCT_SERVER = 1;
	public static final int KEY_X_CBCT_EXPORT_FOLDER = 5;
	public static final int KEY_X_CBCT_EXPORT_FILE = 6;
	public static final int KEY_X_CBCT_EXPORT_TYPE = 7;
	
	public static final int KEY_X_3D_LAUNCH_TARGET = 8;
	public static final int KEY_X_3D_RENDERING_ENABLED = 9;
	public static final int KEY_X_3D_LAUNCH_BINNING = 10;
	public static final int KEY_X_3D_VOXEL_SIZE = 11;
	public static final int KEY_X_3D_MODULE_ENABLED = 12;
	public static final int KEY_X_3D_TEXTURE_QUALITY = 13;
	public static final int KEY_X_3D_PROMODEL_ENABLED = 14;
	public static final int KEY_X_3D_RENDERING_MODE = 15;
	
	public static final int KEY_X_3D_SH_EXPLORER = 16;
	public static final int KEY_X_3D_SH_PANORAMIC = 17;
	public static final int KEY_X_3D_SH_CROSS_SEC = 18;
	public static final int KEY_X_3D_SH_IMPLANT = 19;
	/**
	 * This key sits among the 3D screen keys but takes the number 49, between the DCM department
	 * key (48) and the PMUAPI host key (50). Numbers 20 to 28 below belong to the location keys.
	 */
	public static final int KEY_X_3D_SH_TMJ = 49;
	
	
	public static final int KEY_X_3D_PAN_CENTER_LOCATION = 20;
	public static final int KEY_X_3D_PAN_UPPER_LOCATION = 21;
	public static final int KEY_X_3D_PAN_LOWER_LOCATION = 22;
	public static final int KEY_X_3D_CROSS_CENTER_LOCATION = 23;
	public static final int KEY_X_3D_CROSS_UPPER_LOCATION = 24;
	public static final int KEY_X_3D_CROSS_LOWER_LOCATION = 25;

	public static final int KEY_X_3D_IMPLANT_CENTER_LOCATION = 26;
	public static final int KEY_X_3D_IMPLANT_UPPER_LOCATION = 27;
	public static final int KEY_X_3D_IMPLANT_LOWER_LOCATION = 28;
	
	public static final int KEY_X_2D_EXPORT_FOLDER = 29;
	public static final int KEY_X_2D_EXPORT_FILE = 30;
	public static final int KEY_X_2D_EXPORT_TYPE = 31;
	public static final int KEY_X_2D_EXPORT_FORMAT = 32;
	
	public static final int KEY_X_2D_LAUNCH_TARGET = 33;
	public static final int KEY_X_2D_DIDAPI_ENABLED = 34;
	public static final int KEY_X_2D_INTRA_SCALE = 35;
	public static final int KEY_X_2D_PAN_SCALE = 36;
	public static final int KEY_X_2D_CEPH_SCALE = 37;
	public static final int KEY_X_2D_CAM_SCALE = 38;
	public static final int KEY_X_2D_CBCT_SCALE = 39;
	
	public static final int KEY_X_2D_DIDAPI_REPROCESSING = 40;
	public static final int KEY_X_2D_EXPORT_WRITE_INFOFILE = 41;
	public static final int KEY_X_2D_EXPORT_BURN_INFO = 42;
	public static final int KEY_X_2D_DIDAPI_REPROCESSING_LAST_FILE = 43;
	public static final int KEY_X_2D_INTRACAM_RMI_PORT = 44;
	
	
	public static final int KEY_X_DCM_CLIENT_AE_TITLE = 45;
	public static final int KEY_X_DCM_STATION_NAME = 46;
	public static final int KEY_X_DCM_INSTITUTION_NAME = 47;
	public static final int KEY_X_DCM_DEPARTMENT_NAME = 48;
	
	public static final int KEY_U_PMUAPI_HOST = 50;
	public static final int KEY_U_PMUAPI_ENABLED = 51;
	public static final int KEY_U_PMUAPI_PROXY_INSIDE_CLIENT = 52;
	public static final int KEY_U_PMUAPI_DEVICE_ID = 53;
	
	
	public static final int KEY_U_CAMCOMM_PORT = 55;
	public static final int KEY_U_CAMCOMM_ENABLED = 56;
	
	public static final int KEY_A_PMBRIDGE_ENABLED = 60;
	public static final int KEY_A_PMBRIDGE_PORT = 61;
	
	public static final int KEY_X_3D_PREVIEW = 62;
	public static final int KEY_X_3D_DEFAUL_PRESET = 63;
	public static final int KEY_X_3D_MATERIAL_CALIB = 64;
	
	public static final int KEY_A_PMBRIDGE_BURN_INFO = 65;
	public static final int KEY_A_PMBRIDGE_ENABLE_ID_CHANGE = 66;
	public static final int KEY_A_PMBRIDGE_ENABLE_DYNPORTS = 67;
	public static final int KEY_A_PMBRIDGE_PORT_MAX = 68; 
	
	
	public static final int KEY_P_MARGIN_LEFT_IN_MM = 70;
	public static final int KEY_P_MARGIN_RIGHT_IN_MM = 71; 
	public static final int KEY_P_MARGIN_TOP_IN_MM = 72;
	public static final int KEY_P_MARGIN_BOTTOM_IN_MM = 73;
	public static final int KEY_P_ORIENTATION = 74;
	public static final int KEY_P_SHOW_SYS_PRINT_DLG = 75;
	public static final int KEY_P_FIT_TO_PAGE = 76;
	
	public static final int KEY_TWAIN_AUTO_IMPORT = 80;
	public static final int KEY_TWAIN_AUTO_IMPORT_DIR = 81;
	public static final int KEY_TWAIN_AUTO_IMPORT_ERROR_DIR = 82;
	
	public static final int KEY_TWAIN_WAIT_FOR_CLOSE = 83;
	public static final int KEY_TWAIN_PREFER_MEMXFER = 84;
	
	public static final int KEY_TWAIN_SHOW_LAUNCH_DIALOG = 85;
	public static final int KEY_TWAIN_SHOW_IMPORT_DIALOG = 86;
	
	public static final int KEY_TWAIN_DEFAULT_TYPE = 87;
	public static final int KEY_TWAIN_DEFAULT_ORIENTATION = 88;
	public static final int KEY_TWAIN_DEFAULT_STUDY = 89;
	
	public static final int KEY_PROMODEL_COMPANY = 90;
	public static final int KEY_PROMODEL_FIRST_NAME = 91;
	public static final int KEY_PROMODEL_LAST_NAME = 92;
	public static final int KEY_PROMODEL_ADDRESS1 = 93;
	public static final int KEY_PROMODEL_ADDRESS2 = 94;
	public static final int KEY_PROMODEL_POSTCODE = 95;
	public static final int KEY_PROMODEL_CITY = 96;
	public static final int KEY_PROMODEL_COUNTRY = 97;
	public static final int KEY_PROMODEL_STATE = 98;
	public static final int KEY_PROMODEL_EMAIL = 99;
	public static final int KEY_PROMODEL_TELE = 100;
	public static final int KEY_PROMODEL_FAX = 101;
	public static final int KEY_PROMODEL_REFERENCE = 102;
	public static final int KEY_PROMODEL_NOTES1 = 103;
	public static final int KEY_PROMODEL_NOTES2 = 104;
	public static final int KEY_PROMODEL_TITLE = 105;
	public static final int KEY_PROMODEL_USE_SAME_ADDRESS = 106;
	public static final int KEY_PROMODEL_PAYMENT_MODE = 107;
	
	public static final int KEY_PROMODEL_BILLING_ADDRESS1 = 120;
	public static final int KEY_PROMODEL_BILLING_ADDRESS2 = 121; 
	public static final int KEY_PROMODEL_BILLING_POSTCODE = 122;
	public static final int KEY_PROMODEL_BILLING_CITY = 123;
	public static final int KEY_PROMODEL_BILLING_STATE = 124;
	public static final int KEY_PROMODEL_BILLING_COUNTRY = 125;
	public static final int KEY_PROMODEL_BILLING_REFERENCE = 126;
	
	public static final int KEY_PROMODEL_DEALER_COMPANY = 130;
	public static final int KEY_PROMODEL_DEALER_ADDRESS1 = 131;
	public static final int KEY_PROMODEL_DEALER_ADDRESS2 = 132;
	public static final int KEY_PROMODEL_DEALER_POSTCODE = 133;
	public static final int KEY_PROMODEL_DEALER_CITY = 134;
	public static final int KEY_PROMODEL_DEALER_STATE = 135;
	public static final int KEY_PROMODEL_DEALER_COUNTRY = 136;
	public static final int KEY_PROMODEL_DEALER_REFERENCE = 137;
	public static final int KEY_PROMODEL_DEALER_CONTACT_PERSON = 138;
	
	public static final int KEY_X_STL_EXPORT_FOLDER = 140;
	public static final int KEY_X_STL_EXPORT_IMPLANT_EXTENSION_DIAMETER = 141;
	public static final int KEY_X_STL_EXPORT_IMPLANT_EXTENSION_LENGTH = 142;
	
	public static final int KEY_PRINT_EDITOR_EXPORT_FOLDER = 150;
	public static final int KEY_PRINT_EDITOR_EXPORT_FILE = 151;
	public static final int KEY_PRINT_EDITOR_EXPORT_TYPE = 152;
	public static final int KEY_PRINT_EDITOR_EXPORT_FORMAT = 153;
	
	public static final int KEY_USER_SETTING_PATIENT_SEARCH = 200;
	
	public static final int KEY_CDR_DEVICE = 210;
	public static final int KEY_CDR_ENABLE_LOG = 211;
	
	public static final int KEY_X_2D_ANONYMIZE_DICOM_FILE = 300;
	public static final int KEY_X_2D_ALLOW_CANCEL = 301;
	public static final int KEY_X_2D_IMPORT_DICOMDIR_FOLDER = 302;
	public static final int KEY_X_2D_EXPORT_DICOMDIR_FOLDER = 303;
	public static final int KEY_X_2D_REGENERATE_DICOM_HEADERS = 304;
	public static final int KEY_X_2D_EXPORT_BURN_TO_CD = 305;
	public static final int KEY_X_2D_EXPORT_TO_ISO = 306;
	public static final int KEY_X_2D_DEFAULT_EXPORT_FOLDER = 307;
	public static final int KEY_X_2D_PROSCANNER_ENABLED = 308;
	/**
	 * The PROSCANNER_2, IMPORTCAM folder and related keys use a separate 3108 to 3115 block. The
	 * numbers 300 to 309 around them stay in the low block.
	 */
	public static final int KEY_X_2D_PROSCANNER_2_ENABLED = 3108;
	public static final int KEY_X_2D_PROSCANNER_2_STUDY_ENABLED = 3115;
	public static final int KEY_X_2D_IMPORTCAM_ENABLED = 309;
	public static final int KEY_X_2D_DEFAULT_IMPORTCAM_FOLDER = 3109;
	public static final int KEY_X_2D_USE_EXTERNAL_VIDEOAPP = 3110;
	public static final int KEY_X_2D_USE_32BITEMAIL = 3111;
	public static final int KEY_X_2D_PROSCANNER_INSTALLATION_FOLDER = 3112;
	public static final int KEY_X_3D_PRINTER_EXPORT_FOLDER = 3113;
	public static final int KEY_X_VISO_CAPTURE_NO_DIALOG = 3114;
	
	public static final int KEY_X_DCM_CROP_EMPTY_SPACE = 310;
	public static final int KEY_X_DCM_SHOW_ADVANCED = 311;
	public static final int KEY_X_DCM_SEND_AXIAL = 312;
	public static final int KEY_X_DCM_SEND_CORONAL = 313;
	public static final int KEY_X_DCM_SEND_SAGITTAL = 314;
	
	public static final int KEY_X_DCM_SEND_AXIAL_START = 320;
	public static final int KEY_X_DCM_SEND_AXIAL_STOP = 321;
	public static final int KEY_X_DCM_SEND_AXIAL_DISTANCE = 322;
	public static final int KEY_X_DCM_SEND_AXIAL_THICKNESS = 323;
	
	public static final int KEY_X_DCM_SEND_CORONAL_START = 330;
	public static final int KEY_X_DCM_SEND_CORONAL_STOP = 331;
	public static final int KEY_X_DCM_SEND_CORONAL_DISTANCE = 332;
	public static final int KEY_X_DCM_SEND_CORONAL_THICKNESS = 333;
	
	public static final int KEY_X_DCM_SEND_SAGITTAL_START = 340;
	public static final int KEY_X_DCM_SEND_SAGITTAL_STOP = 341;
	public static final int KEY_X_DCM_SEND_SAGITTAL_DISTANCE = 342;
	public static final int KEY_X_DCM_SEND_SAGITTAL_THICKNESS = 343;  
	
	public static final int DEFAULT_THICKNESS_X = 344;
	public static final int DEFAULT_THICKNESS_Y = 345;
	public static final int DEFAULT_THICKNESS_Z = 346;
	public static final int DEFAULT_THICKNESS_PA = 347;
	public static final int DEFAULT_THICKNESS_PS = 348;
	public static final int DEFAULT_THICKNESS_PP = 349;
	public static final int DEFAULT_THICKNESS_CA = 350;
	public static final int DEFAULT_THICKNESS_CP = 351;
	public static final int DEFAULT_THICKNESS_CC = 352;
	public static final int DEFAULT_DISTANCE_X = 353;
	public static final int DEFAULT_DISTANCE_Y = 354;
	public static final int DEFAULT_DISTANCE_Z = 355;
	public static final int DEFAULT_DISTANCE_PA = 356;
	public static final int DEFAULT_DISTANCE_PS = 357;
	public static final int DEFAULT_DISTANCE_PP = 358;
	public static final int DEFAULT_DISTANCE_CA = 359;
	public static final int DEFAULT_DISTANCE_CP = 360;
	public static final int DEFAULT_DISTANCE_CC = 361;
	public static final int DEFAULT_WIDTH_CC = 362;
	public static final int DEFAULT_THICKNESS_PAR = 363;
	public static final int DEFAULT_THICKNESS_CR = 364;
	public static final int DEFAULT_DISTANCE_PAR = 365;
	public static final int DEFAULT_DISTANCE_CR = 366;
	public static final int DEFAULT_WIDTH_PAR = 367;
	public static final int DEFAULT_WIDTH_CR = 368; 
	public static final int DEFAULT_THICKNESS_TA = 369;
	
	public static final int DEFAULT_GRID_SIZE_X = 370;
	public static final int DEFAULT_GRID_SIZE_Y = 371;
	public static final int DEFAULT_GRID_SIZE_Z = 372;
	
	public static final int DEFAULT_GRID_SIZE_PA = 373;
	public static final int DEFAULT_GRID_SIZE_PS = 374;
	public static final int DEFAULT_GRID_SIZE_PP = 375;
	public static final int DEFAULT_GRID_SIZE_CA = 376;
	public static final int DEFAULT_GRID_SIZE_CP = 377;
	public static final int DEFAULT_GRID_SIZE_CC = 378;
	public static final int DEFAULT_GRID_SIZE_CR = 379;
	public static final int DEFAULT_GRID_SIZE_PAR = 380;
	
	public static final int DEFAULT_WINDOW = 381;
	public static final int DEFAULT_LEVEL = 382;
	public static final int DEFAULT_SHARPEN = 383;
	
	/**
	 * Numbers 400 to 403 are still defined under these names, so they stay taken. A new key that
	 * reused them would match any record already stored under these numbers.
	 */
	@Deprecated
	public static final int KEY_X_DCM_PHONE_HOSTNAME = 400; // Deprecated!
	@Deprecated
	public static final int KEY_X_DCM_PHONE_PORT = 401; // Deprecated!
	@Deprecated
	public static final int KEY_X_DCM_PHONE_AETITLE = 402; // Deprecated!
	
	@Deprecated
	public static final int KEY_X_SHOW_SEND_TO_PHONE = 403; // Deprecated!
	
	public static final int KEY_X_DCM_SEND_AS_ONE = 404;
	public static final int KEY_X_DCM_SCHEDULED_AE_TITLE = 405;
	
		public static final int KEY_X_SHOW_DDX_CLOUD = 406;
		public static final int KEY_X_SHOW_PM_CLOUD = 407;
		public static final int KEY_X_SHOW_LAUNCH_PLANCAD_PREMIUM = 408;
	
	public static final int KEY_X_SHOW_QUICK_LAUNCH_CODIAGNOSTIX = 410;
	public static final int KEY_X_SHOW_QUICK_LAUNCH_DOLPHIN = 411;
	public static final int KEY_X_SHOW_QUICK_LAUNCH_NLITEN = 412;
	public static final int KEY_X_SHOW_QUICK_LAUNCH_NOBEL = 413;
	public static final int KEY_X_SHOW_QUICK_LAUNCH_SIMPLANT = 414;
	public static final int KEY_X_SHOW_QUICK_LAUNCH_SIMPLANTOETO = 415;
	public static final int KEY_X_SHOW_QUICK_LAUNCH_3DDIAGNOSTIX = 416;
	public static final int KEY_X_SHOW_QUICK_LAUNCH_ORTHO_STUDIO_3D = 417;
	public static final int KEY_X_SHOW_QUICK_LAUNCH_EGS = 418;
	public static final int KEY_X_SHOW_QUICK_LAUNCH_MATERIALISE = 419;
	public static final int KEY_X_SHOW_PLANCAD_LAUNCH_WITH_3M = 420;
	public static final int KEY_X_EXPORT_PREMIUM_DATA_FROM_PLANCAD = 421;
	public static final int KEY_X_EXPORT_3SHAPE_DATA_FROM_PLANCAD = 422;
	public static final int KEY_X_SHOW_QUICK_LAUNCH_360IMAGING = 423;
	public static final int KEY_X_EXPORT_ROCK_LAB = 424;
	public static final int KEY_X_EXPORT_TRUABUTMENT = 425;
	public static final int KEY_X_SHOW_SIM_TO_CARE_EXPORT = 426;
	public static final int KEY_X_SIM_TO_CARE_SERVER = 427;

	
	public static final int KEY_X_3D_TMJ_CENTER_LOCATION = 500;
	public static final int KEY_X_3D_TMJ_LEFT_LOCATION = 501;
	public static final int KEY_X_3D_TMJ_RIGHT_LOCATION = 502;
	public static final int KEY_X_3D_TMJ_LEFT_CROSS_LOCATION = 503;
	public static final int KEY_X_3D_TMJ_RIGHT_CROSS_LOCATION = 504;
	public static final int SURFACE_SCAN_LOCKED = 505;
	public static final int ROTATE_AROUND_CROSS = 506;
	public static final int SAFETY_DIST_IMPLANT_TO_IMPLANT = 507;
	public static final int SAFETY_DIST_IMPLANT_TO_NERVE = 508;
	public static final int IMPLANT_EXTENSION_LENGTH = 509;
	public static final int IMPLANT_EXTENSION_DIAMETER = 510;
	public static final int DEFAULT_NERVE_COLOR = 511;
	public static final int DEFAULT_IMPLANT_COLOR = 512;
	public static final int SEGMENTED_TOOTH_LOCKED = 513;
	public static final int DEFAULT_IMPLANT = 514;
	public static final int PLACE_LABEL_MANUALLY = 515;
	
	
	public static final int DEFAULT_LENGT_COLOR = 520;
	public static final int DEFAULT_VERT_LENGT_COLOR = 521;
	public static final int DEFAULT_HORTZ_LENGT_COLOR = 522;
	public static final int DEFAULT_ANGLE_COLOR = 523;
	
	public static final int DEFAULT_TEXT_COLOR = 524;
	public static final int DEFAULT_ARROW_COLOR = 525;
	public static final int DEFAULT_ELLIPSE_COLOR = 526;
	public static final int DEFAULT_SQUARE_COLOR = 527;
	public static final int DEFAULT_ELLIPSOID_COLOR = 528;
	public static final int DEFAULT_CUBIC_COLOR = 529;
	
	
	
	public static final int SNAPSHOT_COLOR = 530;
	public static final int SNAPSHOT_LARGE_IMAGE = 531;
	public static final int SNAPSHOT_SINGLE_IMAGE = 532;
	public static final int SNAPSHOT_LARGE_FONTS = 533;
	public static final int SNAPSHOT_PRINT_AS_SHOWN = 534;

	
	
	/**
	 * This is a port value (8088), not a key. Passing it to getSetting would look up a record
	 * numbered 8088. The key for the port is KEY_PLANSCAN_PORT (550).
	 */
	public static final int DEFAULT_PLANSCAN_PORT = 8088;
	public static final int KEY_PLANSCAN_PORT = 550;
	
	/**
	 * Like DEFAULT_PLANSCAN_PORT, this is a port value and not a key number. The matching key is
	 * KEY_TOUCHPAD_PORT (555).
	 */
	public static final int DEFAULT_TOUCHPAD_PORT = 61616;
	public static final int KEY_TOUCHPAD_PORT = 555;
	public static final int KEY_TOUCHPAD_ENABLED = 556;
	public static final int KEY_TOUCHPAD_ADMIN = 557;
	
	public static final int KEY_SOLANNA_CLIENT_PORT = 560;
	public static final int KEY_SOLANNA_CLIENT_SELFCHECK_PORT = 561;
	
	public static final int KEY_A_PMBRIDGE_LOGIN_REQUIRED = 600;
	
	public static final int KEY_CLINIC_LAST_SELECTED_INFOTYPE = 700;
	
	public static final int KEY_GUIDE_ORDER_TITLE = 800;
	public static final int KEY_GUIDE_ORDER_FIRST_NAME = 801;
	public static final int KEY_GUIDE_ORDER_LAST_NAME = 802;
	public static final int KEY_GUIDE_ORDER_ADDRESS1 = 803;
	public static final int KEY_GUIDE_ORDER_ADDRESS2 = 804;
	public static final int KEY_GUIDE_ORDER_POSTCODE = 805;
	public static final int KEY_GUIDE_ORDER_CITY = 806;
	public static final int KEY_GUIDE_ORDER_COUNTRY = 807;
	public static final int KEY_GUIDE_ORDER_STATE = 808;
	public static final int KEY_GUIDE_ORDER_EMAIL = 809;
	public static final int KEY_GUIDE_ORDER_TELE = 810;
	public static final int KEY_GUIDE_ORDER_BTTC = 811;
	
	public static final int KEY_PARTITION_TEMPLATE = 900;
	public static final int KEY_PARTITION_MOVE_TEMPLATE = 901;
	public static final int KEY_PARTITION_HZOOM = 902;
	public static final int KEY_PARTITION_VZOOM = 903;
	public static final int KEY_PARTITION_HOVERLAP = 904;
	public static final int KEY_PARTITION_VOVERLAP = 905;
	public static final int KEY_PARTITION_CTRLPTS = 906;
	
	/**
	 * These two constants bound a range: no other named key in this class falls between 1000 and
	 * 1180. Keys added later must stay outside that span.
	 */
	public static final int KEY_TWAIN_SOURCE_SETTING_FIRST = 1000;
	public static final int KEY_TWAIN_SOURCE_SETTING_LAST = 1180;
	
	public static final int KEY_CEPHX_USER = 1201;
	public static final int KEY_CEPHX_TOKEN = 1202;
	
	public static final int KEY_EXPORT_BURN_TO_CD_SPEED = 1300;
	public static final int KEY_MODEL_ANALYSER_EXPORT_FOLDER = 1400;
	
	public static final int KEY_LAB_EXPORT_LAUNCH_TARGET = 1401;
	
	public static final int KEY_RADIOLOGICAL_FINDINGS_ENABLED = 1310;

	
	public static final int KEY_FILE_MODULE_GENERIC_EXPORT_FOLDER = 1410;
	
	public static final int KEY_ENABLE_AUTO_IMPORT = 1510;
	public static final int KEY_AUTO_IMPORT_DIR = 1511;
	public static final int KEY_AUTO_IMPORT_DELETE_AFTER = 1512;
	public static final int KEY_AUTO_IMPORT_ENABLE_NOTIFICATIONS = 1513;
	public static final int KEY_AUTO_IMPORT_ENABLE_IMPORT_WINDOW = 1514;
		public static final int KEY_AUTO_IMPORT_DISABLE_NOTIFICATIONS = 1515;
		public static final int KEY_AUTO_IMPORT_POLL_INTERVAL = 1516;
		public static final int KEY_AUTO_IMPORT_ENABLE_IMPORT_IF_NOT_SELECTED = 1517;
	
	public static final int KEY_LABAPP_EXPORT_FOLDER = 1520;
	
	public static final int KEY_LABAPP_IMPORT_FOLDER = 1521;
	
	/**
	 * This is shared by all instances and all static methods. It stays null until the constructor
	 * runs or addSetting creates it. getSetting and the getters treat null as "no records".
	 * replaceSetting and removeSetting only call remove after getSetting has found a match, which
	 * means the list is non-null at that point.
	 */
	private static LinkedList<LocalSetting> m_Settings = null;
	
	/**
	 * The constructor stores the given list object itself in the static field, so every later
	 * static call reads and changes the caller's list. Building a second instance discards the
	 * first list for everyone. Passing null returns to the empty state, where every getter yields
	 * its default.
	 */
	public CLocalSettings (LinkedList<LocalSetting> list)
	{
		m_Settings = list;
	}
	
	// ----- Getter / Setter for Values -----------------------------------
	
	public static LocalSetting getSetting(int key)
	{
		// This is a linear scan in list order that compares keys with ==. It returns the first
		// match, so if two records share a key, the later one is never returned. The result is
		// null both when the list is null and when no record matches.
		if (m_Settings != null)
		{
			for(LocalSetting ls : m_Settings)
			{
				if (ls.getSKey() == key)
				{
					return ls;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * The new record takes the place of an existing one with the same key: the first match is
	 * removed and s is appended at the end. For example, with [A(key 5), B(key 5)], replacing with
	 * C(key 5) leaves [B, C], and getSetting(5) then returns B. A null s fails at s.getSKey()
	 * before the list is touched.
	 */
	public static void replaceSetting(LocalSetting s)
	{
		LocalSetting ls = CLocalSettings.getSetting(s.getSKey());
		if (ls != null)
		{
			// This removes the record that getSetting returned, before the append, so a
			// single-record key never ends up with two entries.
			m_Settings.remove(ls);
		}
		addSetting(s);
	}
	
	/**
	 * Only the first record with this key is removed. The call does nothing when no record matches
	 * or the list is null.
	 */
	public static void removeSetting(int key)
	{
		LocalSetting ls = CLocalSettings.getSetting(key);
		if (ls != null)
		{
			m_Settings.remove(ls);
		}
	}
	
	/**
	 * The record is appended with no check for its key. If the key already exists, getSetting
	 * keeps returning the older record, so use replaceSetting when the new value must win.
	 */
	public static  void addSetting(LocalSetting s)
	{
		if (m_Settings == null)
			m_Settings = new LinkedList<LocalSetting>();
		m_Settings.add(s);
	}
	
	/**
	 * The default is null and RxSettings is not consulted, so an absent key yields null.
	 */
	public static String getStringVal(int key)
	{
		return getStringVal(key, null);
	}
	
	/**
	 * When a record exists, its string value is returned even if that value is null. The caller's
	 * default is used only when there is no record at all.
	 */
	public static String getStringVal(int key, String defaultValue)
	{
		LocalSetting ls = getSetting(key);
		String val = defaultValue;
		
		if (ls != null)
		{
			val = ls.getStringValue();
		}
		
		return val;
	}
	
	/**
	 * This passes null as the caller default. With the flag off, an absent key returns null. With
	 * it on, it returns the RxSettings default, which may also be null.
	 */
	public static String getStringVal(int key, boolean getDefaultFromRxSettings)
	{
		return getStringVal(key, null, getDefaultFromRxSettings);
	}
	
	/**
	 * Lookup order is: the stored record, then the RxSettings default for the same key when the
	 * flag is set, then defaultValue. A found record returns immediately, even with a null value.
	 * For example, if the key is absent, the flag is true, and RxSettings returns null, the result
	 * is defaultValue.
	 */
	public static String getStringVal(int key, String defaultValue, boolean getDefaultFromRxSettings)
	{
		LocalSetting ls = getSetting(key);
		String val = null;
		
		if (ls != null)
		{
			val = ls.getStringValue();
			return val;
		}
		
		if (getDefaultFromRxSettings)
		{
			// A null from RxSettings counts as "no default" and moves on to the caller's value. A
			// non-null result wins over defaultValue.
			val = RxSettings.getLocalSettingDefaultS(key);
			if (val != null)
				return val;
		}
		
		return defaultValue;
	}
	
	/**
	 * Unlike its neighbours this is an instance method, but it reads the same static list. It
	 * returns null when the key is absent, and otherwise the decimal text of the int value, for
	 * example 5000 becomes "5000". It does not consult RxSettings.
	 */
	public String getIntValAsString(int key)
	{
		LocalSetting ls = getSetting(key);
		String val = null;
		
		if (ls != null)
        {
            int ival = ls.getIntValue();
            val = Integer.toString(ival);
        }
		
		return val;
	}

	/**
	 * This differs from getIntVal(key, default): it consults RxSettings before falling back to 0.
	 * An absent key with no RxSettings default yields 0, and an absent key whose RxSettings
	 * default is 7 yields 7.
	 */
	public static int getIntVal(int key)
	{
		return getIntVal(key, 0, true); // default behaviour is to check RxSettings
	}
	
	/**
	 * This never consults RxSettings. An absent key returns defaultValue even when RxSettings
	 * holds a default for it, so it can disagree with getIntVal(key).
	 */
	public static int getIntVal(int key, int defaultValue)
	{
		int val = defaultValue;
		LocalSetting ls = getSetting(key);
		
		if (ls != null)
		{
			val = ls.getIntValue();
		}
		return val;
	}
	
	/**
	 * The order is the same as in the three-argument getStringVal: stored record, then RxSettings
	 * when the flag is set, then defaultValue. The Integer from RxSettings is unboxed on return,
	 * and only after the null check.
	 */
	public static int getIntVal(int key, int defaultValue, boolean fallBackToGlobal)
	{
		LocalSetting ls = getSetting(key);
		
		if (ls != null)
		{
			return ls.getIntValue();
		}
		
		if (fallBackToGlobal)
		{
			// A null result means RxSettings has no default for this key. Control then falls
			// through to defaultValue instead of unboxing the null.
			Integer val = RxSettings.getLocalSettingDefaultI(key);
			if (val != null)
				return val;
		}
		
		return defaultValue;
	}
	
	/**
	 * There is no RxSettings fallback: either the record's double value or defaultValue is
	 * returned.
	 */
	public static double getDoubleValue(int key, double defaultValue)
	{
		LocalSetting val = getSetting(key);
		return val != null ? val.getDoubleValue() : defaultValue;
	}
	
	
	public static final String DEFAULT_CDR_DEVICE = "AUTOMATIC";
	public static final String DEFAULT_CAMCOMM_PORT = "COM1";
	
	/**
	 * This and the following constants are default values and limits, not keys. Their numbers need
	 * not avoid the key numbers above; MAX_VOXELSIZE, for instance, equals the number of
	 * KEY_X_DCM_PHONE_HOSTNAME.
	 */
	public static final int DEFAULT_CBCT_SERVER_PORT = 5000;
	
	public static final int MIN_VOXELSIZE = 160;
	public static final int MAX_VOXELSIZE = 400;
	
	/**
	 * This holds the default port value. KEY_A_PMBRIDGE_PORT (61) is the key under which a chosen
	 * port is stored.
	 */
	public static final int DEFAULT_PMBRIDGE_PORT = 1501;
	
	public static final int DEFAULT_PRINT_SCALE = 100;
	public static final double DEFAULT_PRINT_MARGIN_MM = 10.0;

	public static final int DEFAULT_SOLANNA_CLIENT_PORT = 6909;
	public static final int DEFAULT_SOLANNA_CLIENT_SELFCHECK_PORT = 6908;
	
	/**
	 * These are two fixed codes, 1 and 2. Any stored value meant to match them must use the same
	 * numbers.
	 */
	public static final int OR_PORTRAIT = 1;
	public static final int OR_LANDSCAPE = 2;
	
	/**
	 * This returns the stored AE title unchanged if one exists, with no length check and no
	 * RxSettings fallback. Otherwise it builds the fixed prefix plus wsID. A built title longer
	 * than 16 characters is cut to its first 15. For example, wsID 123456789 gives a 17-character
	 * title, which becomes the prefix plus "1234567". wsID 1234567 gives exactly 15 characters and
	 * is kept.
	 */
	public static String getDefaultClientAeTitle(int wsID)
	{
		String aeTitle = CLocalSettings.getStringVal(KEY_X_DCM_CLIENT_AE_TITLE);
		
		if (aeTitle == null)
		{
			aeTitle = "ROMEXIS_" + wsID;
			// substring(0, 15) keeps characters 0 to 14. A 17-character title therefore comes out
			// at 15 characters, not 16.
			if( aeTitle.length() > 16)
				aeTitle = aeTitle.substring(0, 15);
		}
		
		return aeTitle;
	}
	
	/**
	 * When the list is null, this returns null before asking RxSettings. With a list present, an
	 * absent key yields the RxSettings default or null.
	 */
	public static String getDefaultStationName()
	{
		if (m_Settings == null)
			return null;
		
		// The flag is true, so an absent record falls back to the RxSettings default for the
		// station name key (46), and otherwise to null.
		String val = CLocalSettings.getStringVal( KEY_X_DCM_STATION_NAME, true);
		return val;
	}
	
	/**
	 * This follows the same rule as getDefaultStationName. A null list gives null without
	 * consulting RxSettings. Otherwise it returns the stored value, then the RxSettings default
	 * for key 47, then null.
	 */
	public static String getDefaultInstitutionName()
	{
		if (m_Settings == null)
			return null;
		
		String val = CLocalSettings.getStringVal( KEY_X_DCM_INSTITUTION_NAME, true);
		return val;
	}
	
	/**
	 * This follows the same rule as the station and institution getters, for key 48. With no list
	 * it returns null. Otherwise it returns the stored value, then the RxSettings default, then
	 * null.
	 */
	public static String getDefaultDepartmentName()
	{
		if (m_Settings == null)
			return null;

        String val = CLocalSettings.getStringVal( KEY_X_DCM_DEPARTMENT_NAME, true);
		return val;
	}
	
	/**
	 * This is a limit value, not a key. It sits apart from KEY_X_3D_LAUNCH_BINNING (10), which is
	 * the key under which a binning value is stored.
	 */
	public static final int MAX_3D_BINNING = 3;
	
	/**
	 * This is a default value, not a key. The quality itself is stored under
	 * KEY_X_3D_TEXTURE_QUALITY (13).
	 */
	public static final int DEFAULT_TEXTURE_REND_QUALITY = 1;
	
}
