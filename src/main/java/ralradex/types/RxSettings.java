/*
 * Holds the numeric keys, option values and defaults for the application's settings, plus one
 * process-wide cache of GlobalSetting rows keyed by the pair (setting key, person ID), where
 * person ID 0 marks the global row. setGlobalSettings fills the cache once, and addGlobalSetting,
 * removeGlobalSetting and the two replaceGlobalSetting forms then patch single entries. getGN,
 * getGS and getGD read only global rows and fall back to a caller's default. The local-setting
 * lookups first try key KEY_GS_LOCAL_SETTINGS + id and then built-in default tables. Writers hand
 * a row to IBaseProxy first and cache only the row it returns, and the multi-row pair splits a
 * long string over several keys and joins it back.
 */
package ralradex.types;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;

import org.apache.commons.collections4.keyvalue.MultiKey;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.typesg.GlobalSetting;

public final class RxSettings {

	/**
	 * Static-only holder: this private constructor stops instances, so all state below lives in
	 * static fields shared by every caller in the JVM.
	 */
	private RxSettings() {
	}

	
	/**
	 * Each KEY_ constant is an skey: half of the (skey, personID) pair that indexes
	 * m_GlobalSettingsHM. The stored row carries int, double and string fields, and the getter the
	 * caller picks (getGN, getGD or getGS) decides which field is read.
	 */
	public final static int KEY_GN_SEC_UID_REQUIRED = 1;
	public final static int KEY_GN_SEC_MIN_PWD_LENGTH = 2;
	public final static int KEY_GN_SEC_MAX_PWD_AGE = 3;
	public final static int KEY_GN_SEC_SWIPE_CARD_UID_BEG_COL = 4;
	public final static int KEY_GN_SEC_SWIPE_CARD_UID_END_COL = 5;
	public final static int KEY_GN_SEC_SWIPE_CARD_UID_TRACK_NO = 6;
	public final static int KEY_GN_SEC_AUID_REQUIRED = 7;
	public final static int KEY_GN_SEC_SWIPE_CARD_PASSWORD_BEG_COL = 8;
	public final static int KEY_GN_SEC_SWIPE_CARD_PASSWORD_END_COL = 9;
	public final static int KEY_GN_SEC_SWIPE_CARD_PASSWORD_TRACK_NO = 10;
	public final static int KEY_GN_SEC_SWIPE_REQUIRED_LOGIN = 11;
	public final static int KEY_GN_SEC_SWIPE_REQUIRED_APPROVAL = 12;
	public final static int KEY_GN_SEC_SHOW_USERNAME_IN_TITLEBAR = 13;
	public final static int KEY_GN_SEC_SHOW_INSTANCE_IN_TITLEBAR = 14;
	public final static int KEY_GN_SEC_ALLOW_MORE_THAN_ONE_INSTANCE = 15;
	public final static int KEY_GS_INSTANCE_NAME = 16;
	public final static int KEY_GN_SEC_MAX_PWD_WRONG = 17;
	public final static int KEY_GN_SEC_INTEGERS_REQUIRED = 18;
	public final static int KEY_GN_SEC_SPECIAL_CHARACTERS_REQUIRED = 19;
	
	/**
	 * Keys 20 and 26 to 49 are not declared here, so values between groups can look free. Check
	 * every constant in the file before reusing one.
	 */
	public final static int KEY_GN_AD_AUTH_ENABLED = 21;
	public final static int KEY_GN_AD_LOGON_SERVER = 22;
	public final static int KEY_GN_AD_DNS_DOMAIN = 23;
	public final static int KEY_GN_AD_SLL_ENABLED = 24;
	public final static int KEY_GN_AD_USE_NESTEDGROUPS = 25;
	
	public final static int KEY_GN_PERSON_NAME_FORMAT = 50;
	public final static int KEY_GN_PERSON_NAME_DISPLAY_ORDER = 51;
	public final static int KEY_GN_PERSON_ID_USAGE = 52;
	public final static int KEY_GN_PATIENT_ACCESS_REASON_REQUIRED = 53;
	public final static int KEY_GN_PATIENT_SELECT_ALL_WARNING = 54;
	public final static int KEY_GN_PATIENT_ID_SORTING = 55;
	public final static int KEY_GN_PATIENT_EXPORT_USING_NAME = 56;
	public final static int KEY_GN_SHOW_PATIENT_ID_IN_DROP_DOWN = 57;
	public final static int KEY_GN_AUTO_FIND_PATIENTS = 58;
	public final static int KEY_GN_PATIENT_LIST_PERSON_NAME_FORMAT = 59;
	public final static int KEY_GN_PATIENTS_SEARCH_MAX = 62;
	public final static int KEY_GN_PERSON_SEARCH_EXACT_MATCH = 63;
	public final static int KEY_GN_PATIENT_PLANID_ENABLED = 65;
	/**
	 * Values inside a group need not follow declaration order: 60 and 61 come after 65 here. When
	 * choosing a new key, compare against the values, not the positions.
	 */
	public final static int KEY_GS_ENV_LANGUAGE = 60;
	public final static int KEY_GS_ENV_COUNTRY = 61;
	
	public final static int KEY_GN_REG_TOOTH_ID_SYSTEM= 100;
	public final static int KEY_GN_REG_SHOW_STATE = 101;
	public final static int KEY_GN_REG_SHOW_PIN = 102;
	public final static int KEY_GS_REG_STATE_LABEL= 103;
	public final static int KEY_GS_REG_PIN_LABEL= 104;
	public final static int KEY_GN_REG_PIN_CHECK_FOR_EXT_ID= 105;
	public final static int KEY_GS_REG_PROMODEL_PRICE_LIST = 106;
	public final static int KEY_GS_REG_PIN_CHECK_COUNTRY = 107;
	
	public final static int KEY_GN_PAN_BITS_PER_PIXEL = 110;
	public final static int KEY_GN_PAN_RESOLUTION_MODE = 111;
	public final static int KEY_GN_PAN_FORMAT = 112;
	public final static int KEY_GN_PAN_JPEG_QUALITY = 113;
	public final static int KEY_GD_PAN_AUTOLEVEL_MIN_PCT = 114;
	public final static int KEY_GD_PAN_AUTOLEVEL_MAX_PCT = 115;
	public final static int KEY_GD_PAN_AUTOLEVEL_GAMMA = 116;
	public final static int KEY_GN_PAN_AUTO_SHARPEN = 117;
	public final static int KEY_GN_PAN_AUTO_SHARPEN_RADIUS = 118;
	public final static int KEY_GD_PAN_AUTO_SHARPEN_AMOUNT = 119;
	public final static int KEY_GN_PAN_AUTO_DESPECLE = 120;
	public final static int KEY_GN_PAN_SAVE_AUTOFOCUS = 121;
	public final static int KEY_GN_PAN_SMARTPAN_LAYERS = 122;
	public final static int KEY_GN_PAN_SMARTPAN_LAYER_DISTANCE = 123;
	
	public final static int KEY_GN_CEPH_BITS_PER_PIXEL = 125;
	public final static int KEY_GN_CEPH_RESOLUTION_MODE = 126;
	public final static int KEY_GN_CEPH_FORMAT = 127;
	public final static int KEY_GN_CEPH_JPEG_QUALITY = 128;
	public final static int KEY_GD_CEPH_AUTOLEVEL_MIN_PCT = 129;
	public final static int KEY_GD_CEPH_AUTOLEVEL_MAX_PCT = 130;
	public final static int KEY_GD_CEPH_AUTOLEVEL_GAMMA = 131;
	public final static int KEY_GN_CEPH_AUTO_SHARPEN = 132;
	public final static int KEY_GN_CEPH_AUTO_SHARPEN_RADIUS = 133;
	public final static int KEY_GD_CEPH_AUTO_SHARPEN_AMOUNT = 134;
	public final static int KEY_GN_CEPH_AUTO_DESPECLE = 135;
	
	public final static int KEY_GN_INTRA_BITS_PER_PIXEL = 140;
	public final static int KEY_GN_INTRA_RESOLUTION_MODE = 141;
	public final static int KEY_GN_INTRA_FORMAT = 142;
	public final static int KEY_GN_INTRA_JPEG_QUALITY = 143;
	public final static int KEY_GD_INTRA_AUTOLEVEL_MIN_PCT = 144;
	public final static int KEY_GD_INTRA_AUTOLEVEL_MAX_PCT = 145;
	public final static int KEY_GD_INTRA_AUTOLEVEL_GAMMA = 146;
	public final static int KEY_GN_INTRA_AUTO_SHARPEN = 147;
	public final static int KEY_GN_INTRA_AUTO_SHARPEN_RADIUS = 148;
	public final static int KEY_GD_INTRA_AUTO_SHARPEN_AMOUNT = 149;
	public final static int KEY_GN_INTRA_AUTO_DESPECLE = 150;
	
	public final static int KEY_GD_PAN_BITEWING_AUTOLEVEL_GAMMA = 155;
	public final static int KEY_GN_PAN_BITEWING_AUTO_SHARPEN = 156;
	public final static int KEY_GN_PAN_BITEWING_AUTO_SHARPEN_RADIUS = 157;
	public final static int KEY_GD_PAN_BITEWING_AUTO_SHARPEN_AMOUNT = 158;
	public final static int KEY_GN_PAN_BITEWING_AUTO_DESPECLE = 159;
	
	public final static int KEY_GN_CAM_FORMAT = 162;
	/**
	 * This shares value 143 with KEY_GN_INTRA_JPEG_QUALITY, so reading or writing through either
	 * constant hits the same cached row.
	 */
	public final static int KEY_GN_CAM_JPEG_QUALITY = 143; // An intra setting for now..
	
	public final static int KEY_GN_DICOM_ACTIVITY_DELETION_DAY = 163;
	public final static int KEY_GN_DICOM_MESSAGE_LOG_DELETION_DAY = 164;
	public final static int KEY_GN_SAVE_DICOM_ACTIVITIES = 165;
	public final static int KEY_GN_MESSAGE_LOG_SAVE = 166;

	public final static int KEY_GN_DICOM_DEFAULT_STORAGE_AE = 170;
	public final static int KEY_GN_DICOM_DEFAULT_PRINTER_AE = 171;
	public final static int KEY_GN_DICOM_DEFAULT_WORKLIST_AE = 172;
	public final static int KEY_GN_DICOM_DEFAULT_QR_AE = 173;
	/**
	 * Several DICOM keys sit in the 10000 to 10190 band rather than next to their 170s neighbours.
	 * KEY_GS_LOCAL_SETTINGS at 1000000 is still far above every key declared here.
	 */
	public final static int KEY_GN_DICOM_DEFAULT_AUTO_STORAGE = 10174;
	public final static int KEY_GN_DICOM_DEFAULT_STORAGE_COMMITMENT = 10175;
	public final static int KEY_GS_DICOM_SERVER_SCU_AE = 174;
	public final static int KEY_GN_DICOM_AUTO_STORAGE = 175;
	public final static int KEY_GN_DICOM_SCP_STORAGE_COMMITMENT = 10176;
	public final static int KEY_GN_DICOM_DEFAULT_CHARACTER_SET = 176;
	public final static int KEY_GN_DICOM_SC_TWO_ASSOCIATION_MODE = 177;
	public final static int KEY_GN_DICOM_SC_PORT = 178;
	public final static int KEY_GN_DICOM_QR_PORT = 179;
	public final static int KEY_GS_DICOM_ACCEPTED_STORAGE_SCU_AETS = 10000;
	public final static int KEY_GS_DICOM_ACCEPTED_STORAGE_SCU_IPS = 10001;
	public final static int KEY_GN_DICOM_ACCEPTED_STORAGE_ENABLED = 10002;
	public final static int KEY_GN_DICOM_ENABLE_DICOM_TLS = 10003;
	public final static int KEY_GN_DICOM_ENABLE_TWO_WAY_SSL = 10004;
	public final static int KEY_GS_DICOM_KEYSTORE_ALIAS = 10005;
	public final static int KEY_GN_STORAGE_SCP_LOCATION = 10010;
	public final static int KEY_GN_DICOM_SCP_SC_ENABLED = 10020;
    public final static int KEY_GN_DICOM_SC_USE_DEFAULT_AE = 10021;
    public final static int KEY_GN_DICOM_SC_USE_SAME_ASSOCIATION = 10022;
    public final static int KEY_GN_DICOM_SC_USE_RECEIVED_CONNECTION = 10023;
	
	public final static int KEY_GN_CBVT_DEFAULT_CONTRAST = 180;
	public final static int KEY_GN_CBVT_DEFAULT_BRIGHTNESS = 181;
	public final static int KEY_GD_CBVT_AUTOLEVEL_MIN_PCT = 182;
	public final static int KEY_GD_CBVT_AUTOLEVEL_MAX_PCT = 183;
	public final static int KEY_GD_CBVT_AUTOLEVEL_GAMMA = 184;
	public final static int KEY_GN_CBVT_DEFAULT_BITDEPTH = 185;
	public final static int KEY_GN_CBVT_DEFAULT_ARTEFACT = 186;
       public final static int KEY_GN_CBVT_FRAME_PREVIEW = 187;
       public final static int KEY_GN_CBVT_HU_CORRECTION = 1304;
       public final static int KEY_GN_CBVT_NOISE_FILTER = 1305;
	public final static int KEY_GN_DICOM_SC_TIMEOUT = 188;
	public final static int KEY_GS_DICOM_SERVER_SCP_AE = 189;
    public final static int KEY_GS_DICOM_CT_TIMEOUT = 10190;
	public final static int KEY_GN_LT_ARCHIVE_ID = 190;
	
	public final static int KEY_GN_DICOM_DEFAULT_MPPS_AE = 191;
	public final static int KEY_GN_DICOM_MPPS_ENABLED = 192;
	public final static int KEY_GN_DICOM_MPPS_MAX_RETRY = 193;
	public final static int KEY_GN_DICOM_MPPS_RETRY_DELAY = 194;
	public final static int KEY_GN_CBVT_LOSSLESS_COMPRESSION = 195;
	public final static int KEY_GN_CBVT_LS_COMPRESSION = 196;
	public final static int KEY_GN_DICOM_AUTO_STORE_2D = 197;
	public final static int KEY_GN_DICOM_AUTO_STORE_3D = 198;
	public final static int KEY_GN_DICOM_AUTO_STORE_STL = 199;
		
	public final static int KEY_GN_COLOR_XRAY_BG = 200;
	public final static int KEY_GN_COLOR_PHOTO_BG = 201;

	public final static int KEY_GN_DEFAULT_FONT_SIZE = 202;
	public final static int KEY_GN_FONT_SIZE_ANNOTATION = 203;
	public final static int KEY_GN_FONT_SIZE_MEASUREMENT = 204;
	public final static int KEY_GS_DEFAULT_FONT_NAME = 205;
	public final static int KEY_GN_USE_SYSTEM_FILE_DIALOG = 206;

	public final static int KEY_GN_PROSCAN_BITS_PER_PIXEL = 220;
	public final static int KEY_GN_PROSCAN_RESOLUTION_MODE = 221;
	public final static int KEY_GN_PROSCAN_FORMAT = 222;
	public final static int KEY_GN_PROSCAN_JPEG_QUALITY = 223;
	public final static int KEY_GD_PROSCAN_AUTOLEVEL_MIN_PCT = 224;
	public final static int KEY_GD_PROSCAN_AUTOLEVEL_MAX_PCT = 225;
	public final static int KEY_GD_PROSCAN_AUTOLEVEL_GAMMA = 226;
	public final static int KEY_GN_PROSCAN_AUTO_SHARPEN = 227;
	public final static int KEY_GN_PROSCAN_AUTO_SHARPEN_RADIUS = 228;
	public final static int KEY_GD_PROSCAN_AUTO_SHARPEN_AMOUNT = 229;
	public final static int KEY_GN_PROSCAN_AUTO_DESPECLE = 230;
	
	public final static int KEY_GN_PROSCAN_2_BITS_PER_PIXEL = 240;
	public final static int KEY_GN_PROSCAN_2_RESOLUTION_MODE = 241;
	public final static int KEY_GN_PROSCAN_2_FORMAT = 242;
	public final static int KEY_GN_PROSCAN_2_JPEG_QUALITY = 243;
	public final static int KEY_GD_PROSCAN_2_AUTOLEVEL_MIN_PCT = 244;
	public final static int KEY_GD_PROSCAN_2_AUTOLEVEL_MAX_PCT = 245;
	public final static int KEY_GD_PROSCAN_2_AUTOLEVEL_GAMMA = 246;
	public final static int KEY_GN_PROSCAN_2_AUTO_SHARPEN = 247;
	public final static int KEY_GN_PROSCAN_2_AUTO_SHARPEN_RADIUS = 248;
	public final static int KEY_GD_PROSCAN_2_AUTO_SHARPEN_AMOUNT = 249;
	public final static int KEY_GN_PROSCAN_2_AUTO_DESPECLE = 250;
	
	public final static int KEY_GN_INTRA_TWAIN_BITS_PER_PIXEL = 260;
	public final static int KEY_GN_INTRA_TWAIN_RESOLUTION_MODE = 261;
	public final static int KEY_GN_INTRA_TWAIN_FORMAT = 262;
	public final static int KEY_GN_INTRA_TWAIN_JPEG_QUALITY = 263;
	public final static int KEY_GD_INTRA_TWAIN_AUTOLEVEL_MIN_PCT = 264;
	public final static int KEY_GD_INTRA_TWAIN_AUTOLEVEL_MAX_PCT = 265;
	public final static int KEY_GD_INTRA_TWAIN_AUTOLEVEL_GAMMA = 266;
	public final static int KEY_GN_INTRA_TWAIN_AUTO_SHARPEN = 267;
	public final static int KEY_GN_INTRA_TWAIN_AUTO_SHARPEN_RADIUS = 268;
	public final static int KEY_GD_INTRA_TWAIN_AUTO_SHARPEN_AMOUNT = 269;
	public final static int KEY_GN_INTRA_TWAIN_AUTO_DESPECLE = 270;
	
	public final static int KEY_GN_DR_SHOW_MENU_NUMBERS = 300;
	public final static int KEY_GN_DR_APPROVAL_EXPIRY_DAYS = 301;
	public final static int KEY_GN_DR_APPROVAL_EXPIRY_HOURS = 302;
 	public final static int KEY_GN_DR_APPROVAL_SHOW_EVALUATION = 303;
	public final static int KEY_GN_DR_APPROVAL_SHOW_FREE_EVALUATION = 304;
	public final static int KEY_GN_DR_APPROVAL_ENFORCE_EVALUATION = 305;
	/**
	 * The evaluation keys follow KEY_GN_DR_APPROVAL_EVAL_n = 310 + n, so EVAL_1 is 311 and EVAL_10
	 * is 320. Key 306 through 310 are not declared.
	 */
	public final static int KEY_GN_DR_APPROVAL_EVAL_1 = 311;
	public final static int KEY_GN_DR_APPROVAL_EVAL_2 = 312;
	public final static int KEY_GN_DR_APPROVAL_EVAL_3 = 313;
	public final static int KEY_GN_DR_APPROVAL_EVAL_4 = 314;
	public final static int KEY_GN_DR_APPROVAL_EVAL_5 = 315;
	public final static int KEY_GN_DR_APPROVAL_EVAL_6 = 316;
	public final static int KEY_GN_DR_APPROVAL_EVAL_7 = 317;
	public final static int KEY_GN_DR_APPROVAL_EVAL_8 = 318;
	public final static int KEY_GN_DR_APPROVAL_EVAL_9 = 319;
	public final static int KEY_GN_DR_APPROVAL_EVAL_10 = 320;
	public final static int KEY_GN_DR_SHOW_MENU_TOOLTIPS = 330;
	public final static int KEY_GN_DR_SHOW_ODONTOGRAM_TOOLTIPS = 331;
	public final static int KEY_GN_DR_SHOW_MENU_GUIDANCE = 332;
	public final static int KEY_GN_DR_SHOW_LARGE_PERIO = 333;
	public final static int KEY_GN_DR_CREATE_APPROVAL_NOTE = 334;
	public final static int KEY_GN_DR_UNAPPROVAL_WARN = 335;
	public final static int KEY_GN_DR_CREATE_EXPORT_NOTE = 336;
	public final static int KEY_GN_DR_CREATE_PRINTOUT_NOTE = 337;
	
	public final static int KEY_GN_DR_ENABLE_2POINT = 338;
	public final static int KEY_GN_DR_ENABLE_4POINT = 339;
	public final static int KEY_GN_DR_ENABLE_6POINT = 340;
	
	public final static int KEY_GN_DR_LOCKOUT_DAYS = 341;
	public final static int KEY_GN_DR_LOCKOUT_DAYS_END = 342;
	public final static int KEY_GN_DR_LOCKOUT_DAYS_KEEP_OPEN = 343;
	
	public final static int KEY_GS_SMTP_SERVER_HOST_NAME = 400;
	public final static int KEY_GN_SMTP_SERVER_PORT_NUMBER = 401;
	public final static int KEY_GS_SMTP_SERVER_USERNAME = 402;
	public final static int KEY_GS_SMTP_SERVER_PASSWORD = 403;
	public final static int KEY_GN_EMAIL_DISPATCH_PERIOD = 404;
	public final static int KEY_GN_EMAIL_SAME_EVENT_PERIOD = 405;
	public final static int KEY_GN_DIAGNOSTIC_PORT = 406;
	public final static int KEY_GN_MONITORING_PORT_RANGE_BEGIN = 407;
	public final static int KEY_GN_MONITORING_PORT_RANGE_END = 408;
	public final static int KEY_GS_WEB_SERVER_HOST_NAME = 410;
	public final static int KEY_GN_WEB_SERVER_PORT_NUMBER = 411;
	public final static int KEY_GN_VNC_SERVER_PORT_NUMBER = 412;
	public final static int KEY_GS_SMTP_SENDER_ADDRESS = 415;
	public final static int KEY_GN_SMTP_SERVER_ENCRYPTION = 416;
	
	public final static int KEY_GN_FLUSH_CHECK_ENABLED = 420;
	public final static int KEY_GN_FLUSH_CHECK_TIMELIMIT = 421;
	public final static int KEY_GN_FLUSH_CHECK = 422;
	
	public final static int KEY_GN_CLINIC_POLL_CYCLE = 430;
	  /**
	   * The indented constants are option values, not keys. NORMAL (1) and HIGH (2) are the two
	   * values named here.
	   */
	  public final static int CLINIC_POLL_NORMAL = 1;
	  public final static int CLINIC_POLL_HIGH = 2;
	
	public final static int KEY_GN_PRINT_SHOW_CLIENT_LOGO = 500;
	public final static int KEY_GN_PRINT_SHOW_ROMEXIS_LOGO = 501;
	public final static int KEY_GN_PRINT_SHOW_FOOTER_LOGO = 502;
	public final static int KEY_GN_PRINT_DEFAULT_DPI = 503;
	public final static int KEY_GN_PRINT_DEFAULT_DICOM_DPI = 504;
	public final static int KEY_GN_PRINT_SEND_IN_STRIPES = 505;
	
	public final static int KEY_GN_PLANLINK_LOCK_UNIT = 600;
	
	public final static int KEY_GN_EVENT_FILTER = 610; // Shows diagnostic events
    public final static int KEY_GN_EVENT_FILTER_MAX_TIME_DIFF = 611; // milliseconds
    public final static int KEY_GN_SAVE_DIAGN_EVENTS_TO_DB = 612; // If/how to save diagnostic events
    public final static int KEY_GN_SEND_SERVICE_MODE_SETTINGS = 613; 	

    public final static int KEY_GN_SHOW_LARGE_ICONS = 614;
    
    public final static int KEY_GS_SOLANNA_CLIENT_VM_PARAMETERS = 670;

    public final static int KEY_GN_CLINIC_DDS_COMM_ENABLED = 671;
    public final static int KEY_GN_CLINIC_DDS_COMM_DOMAIN = 672;
    public final static int KEY_GS_CLINIC_DDS_COMM_NODEID = 673;
    
    
    /*** GUI Layouts */
    public final static int KEY_GS_TOOLBAR_SETTINGS_FIRST = 710;
    public final static int KEY_GS_TOOLBAR_SETTINGS_LAST = 719; // 10 toolbars
    public final static int KEY_GS_BROWSER_SETTINGS = 800;
    public final static int KEY_GS_BROWSER_SETTINGS_PRINT_EDITOR = 801;
    public final static int KEY_GS_BROWSER_SETTINGS_DENTAL_RECORD = 802;
    public final static int KEY_GS_BROWSER_SETTINGS_DEFAULT_LAYOUT = 803;    
    public final static int KEY_GS_BROWSER_SETTINGS_USER_ROW_LAYOUT = 804;
    public final static int KEY_GS_BROWSER_SETTINGS_USER_COL_LAYOUT = 805;
    
  //cloud settings 
    public final static int KEY_GS_CLOUD_SITE=900;
    public final static int KEY_GS_CLOUD_PORT=901;
    public final static int KEY_GS_CLOUD_ONLINE_SITE = 902;
	public final static int KEY_GS_CLOUDCLIENT_PROXY = 903;
	public final static int KEY_GS_CLOUDCLIENT_PROXY_PORT = 904;
	public final static int KEY_GS_CLOUD_USE_CLOUD_ID=905;
	public final static int KEY_GS_CLOUD_REQ_LOGIN_ALWAYS=906;
	public final static int KEY_GS_CLOUD_AUTODOWNLOAD_ENABLED=907;
	public final static int KEY_GS_IMPLANT_LIBRARY_VERSION=908;
	public final static int KEY_GS_CLOUD_ANONYMIZE_PATIENT=909;
	public final static int KEY_GS_CLOUD_TRUABUT_EMAIL=910;
	public final static String DEFAULT_CLOUD_TRUABUT_EMAIL="lab@dentallab.example";
	public final static int KEY_GS_RX_IDENTIFYING_HASHKEY=920;
	public final static int KEY_GS_RX_FIRST_TIME_STARTUP=921;
	public final static int KEY_GS_RX_SYS_INFO_HASH=922;
	public final static int KEY_GS_RX_REG_STATUS=923;
	public final static int KEY_GS_LIC_BINDINGS_LEFT=924;
	public final static int KEY_GN_LIC_DLG_REMIND_LATER_DATE=925; // Date when "remind me later" pressed to license dialog 
    //ddx  settings
    public final static int KEY_GS_DDX_SITE=950;
    public final static int KEY_GS_DDX_PUBKEY=951;
    public final static int KEY_GS_DDX_PRVKEY=952;
    public final static int KEY_GS_DDXCLIENT_PROXY=953;
    public final static int KEY_GS_DDXCLIENT_PROXY_PORT=954;    
    public final static int KEY_GS_DDX_APP_NAME=955;
    public final static int KEY_GS_DDX_LAB_NUMS = 956;
    public final static int KEY_GS_DDX_ACCOUNT_NAME = 957;
    public final static int KEY_GS_DDX_LAB1_NAME= 960; //first lab
    public final static int KEY_GS_DDX_LAB1_PUBKEY= 961;
    public final static int KEY_GS_DDX_LAB1_PPVKEY= 962;

	/** GUI Layouts */
	public final static int KEY_GS_MAIN_DOCK_SETTINGS = 1000;
	public final static int KEY_GS_TOOLBAR_DOCK_SETTINGS = 1001;
	public final static int KEY_GS_FILES_PERSON_INFO_SETTINGS = 1002;
	
	/**
	 * Offset, not a real key: getLocalSettingDefaultS and getLocalSettingDefaultI add it to a
	 * local id before checking the global cache. For example, local id 55 is looked up as global
	 * key 1000055.
	 */
	public final static int KEY_GS_LOCAL_SETTINGS = 1000000;		// Offset for local setting ids, kept clear of the other keys.
	
	public final static int KEY_GN_DICOM_SC_RETRY_STORAGE_FOR_FAILED = 1200;
	public final static int KEY_GN_DICOM_SC_DELETE_SUCCESSFUL = 1201;
	public final static int KEY_GN_DICOM_SC_DELETION_DELAY = 1202;
	public final static int KEY_GN_DICOM_SC_RETRY_LIMIT = 1203;
	public final static int KEY_GN_DICOM_USE_SSL = 1204;
	public final static int KEY_GN_DICOM_SEND_RDSR = 1205;

	public final static int KEY_GN_HL7_XDS_SERVER_ENABLED = 1250;
	public final static int KEY_GS_HL7_XDS_HOME_COMMUNITY_ID = 1251;
	public final static int KEY_GS_HL7_XDS_REPOSITORY_UID = 1252;
	public final static int KEY_GN_HL7_XDS_SERVER_PORT = 1253;
	public final static int KEY_GN_HL7_PIX_SERVER_ENABLED = 1254;
	public final static int KEY_GN_HL7_PIX_SERVER_PORT = 1255;
	public final static int KEY_GN_HL7_PIXV3_SERVER_ENABLED = 1256;
	public final static int KEY_GN_HL7_PIXV3_SERVER_PORT = 1257;
	public final static int KEY_GS_HL7_GENERAL_SENDING_FACILITY_NAMESPACE_ID = 1258;
	public final static int KEY_GS_HL7_GENERAL_SENDING_FACILITY_UNIVERSAL_ID = 1259;
	public final static int KEY_GN_HL7_PIX_IDENTITY_SOURCE_ENABLED = 1260;
	public final static int KEY_GN_HL7_PIXV3_IDENTITY_SOURCE_ENABLED = 1261;
	public final static int KEY_GN_HL7_XDS_ALLOWED_ONLY = 1262;
	public final static int KEY_GN_HL7_PIX_ALLOWED_ONLY = 1263;
	public final static int KEY_GN_HL7_PIXV3_ALLOWED_ONLY = 1264;
	public final static int KEY_GN_HL7_PIX_DISABLED = 1265;
	public final static int KEY_GN_HL7_PIXV3_DISABLED = 1266;	
	public final static int KEY_GN_HL7_ORM_SERVER_ENABLED = 1267;
	public final static int KEY_GN_HL7_ORM_SERVER_PORT = 1268;
	public final static int KEY_GN_HL7_ORM_ALLOWED_ONLY = 1269;

	
	public final static int KEY_GN_HL7_XDS_SERVER_TLS_ENABLED = 1280;
	public final static int KEY_GN_HL7_PIX_SERVER_TLS_ENABLED = 1281;
	public final static int KEY_GN_HL7_PIXV3_SERVER_TLS_ENABLED = 1282;
	public final static int KEY_GN_HL7_ORM_SERVER_TLS_ENABLED = 1283;

	public final static int KEY_GN_PAN_CUSTOM_PREPROCESSING_ENABLED = 1300;
	public final static int KEY_GN_INTRA_CUSTOM_PREPROCESSING_ENABLED = 1301;
	public final static int KEY_GN_CEPH_CUSTOM_PREPROCESSING_ENABLED = 1302;
	public final static int KEY_GN_PAN_BITEWING_CUSTOM_PREPROCESSING_ENABLED = 1303;
	public final static int KEY_GN_PROSCAN_CUSTOM_PREPROCESSING_ENABLED = 1304;
	public final static int KEY_GN_PROSCAN_2_CUSTOM_PREPROCESSING_ENABLED = 1305;
	public final static int KEY_GN_INTRA_TWAIN_CUSTOM_PREPROCESSING_ENABLED = 1306;
	/**
	 * Each *_CUSTOM_PREPROCESSING_START below is 10 apart from the next. With this count, the PAN
	 * block spans 1310 through 1319 and the INTRA block spans 1320 through 1329, so the blocks
	 * never overlap.
	 */
	public final static int PREPROCESSING_KEYS_COUNT = 10;
	public final static int KEY_GS_PAN_CUSTOM_PREPROCESSING_START = 1310;
	public final static int KEY_GS_INTRA_CUSTOM_PREPROCESSING_START = 1320;
	public final static int KEY_GS_CEPH_CUSTOM_PREPROCESSING_START = 1330;
	public final static int KEY_GS_PAN_BITEWING_CUSTOM_PREPROCESSING_START = 1340;
	public final static int KEY_GS_PROSCAN_CUSTOM_PREPROCESSING_START = 1350;
	public final static int KEY_GS_PROSCAN_2_CUSTOM_PREPROCESSING_START = 1360;
	public final static int KEY_GS_INTRA_TWAIN_CUSTOM_PREPROCESSING_START = 1370;
	
	public final static int KEY_GN_DECODE_IMAGES_ON_SERVER = 1400;
	public final static int KEY_GN_DELAYED_IMAGE_WRITE = 1401;
	
	public final static int KEY_GN_SKIP_CADCAM_STL_RECHECK = 1500;

	public final static int KEY_GN_SYNC_ANALYSIS_TYPES = 1600;

	// CADCAM receiving lab
	public final static int KEY_GN_CADCAM_RECEIVING_LAB = 1701;
	public final static int KEY_GN_CADCAM_REFERRING_CLINIC = 1711;
	public final static int KEY_GN_CADCAM_REFERRING_EMAIL = 1721;
	public final static int KEY_GN_CADCAM_REFERRING_CONTACT = 1731;
	
	public final static int KEY_GN_DISCOVERY_SERVER_COMMON_NAME_ENABLED = 1803;
	public final static int KEY_GS_DISCOVERY_SERVER_COMMON_NAME = 1804;
	
	public final static int KEY_GN_LICENSE_CHECK_ONLINE_CREDENTIALS_SAVED = 1820;
	public final static int KEY_GN_LICENSE_CHECK_ONLINE_SKIP_LOGIN = 1821;
	public final static int KEY_GS_LICENSE_CHECK_ONLINE_USERNAME = 1822;
	public final static int KEY_GS_LICENSE_CHECK_ONLINE_PASSWORD = 1823;
	public final static int KEY_GS_GRACE_PERIOD = 1824;
	

	public static final int KEY_GS_DTS_SERVER_ADDRESS = 1901;
	public final static int KEY_GS_DTS_SERVER_USER = 1902;
	public final static int KEY_GS_DTS_SERVER_PASSWORD = 1903;
	public final static int KEY_GS_DTS_ENABLED = 1904;
	
	public final static int KEY_GN_IOT_PROTOCOL = 2001;

	public final static int KEY_GD_GUIDE_THICKNESS = 2100;
	public final static int KEY_GD_GUIDE_GAP_TO_TEETH = 2101;
	public final static int KEY_GD_GUIDE_GAP_TO_SLEEVE = 2102;
	public final static int KEY_GD_GUIDE_HOLDER_WALL_THICKNESS = 2103;
	public final static int KEY_GD_GUIDE_BAR_DIAMETER = 2104;
	public final static int KEY_GS_GUIDE_CUSTOM_3D_PRINTER_CREATED = 2105;
	public final static int KEY_GS_GUIDE_SELECTED_3D_PRINTER = 2106;
	
	public final static int KEY_GN_SYNCHRONIZATION_SERVER_TYPE = 2201;
	public final static int KEY_GS_SYNCHRONIZATION_MASTER_SERVER_ADDRESS = 2202;
	public final static int KEY_GS_SYNCHRONIZATION_SLAVE_SERVER_NAME = 2203;
	public final static int KEY_GN_SYNCHRONIZATION_SLAVE_SERVER_ID = 2204;
	public final static int KEY_GN_SYNCHRONIZATION_MODE = 2205;
	public final static int KEY_GN_PERIODIC_SYNC_ENABLED = 2206;
	public final static int KEY_GN_PERIODIC_SYNC_MINUTES = 2207;
	public final static int KEY_GN_DAILY_SYNC_ENABLED = 2208;
	public final static int KEY_GN_DAILY_SYNC_TIME = 2209;
	public final static int KEY_GS_SYNC_CACHED_PWD = 2210;
	public final static int KEY_GN_CONVERSION_TO_SLAVE_DONE = 2211;
	
	/**
	 * Both bounds are inclusive. Factory printers get keys 2300 to 2329 (30 slots), and
	 * user-defined printers get 2330 to 2399 (70 slots).
	 */
	public final static int KEY_GS_3D_PRINTERS_FIRST_FACTORY = 2300;
	public final static int KEY_GS_3D_PRINTERS_LAST_FACTORY = 2329;
	public final static int KEY_GS_3D_PRINTERS_FIRST_USERDEF = 2330;
	public final static int KEY_GS_3D_PRINTERS_LAST_USERDEF = 2399;

	public final static int KEY_GS_FACTORY_3D_PRINTERS_VERSION_IN_USE = 2400;
	
	public static final int KEY_GN_USER_SPECIFIC_GLOBAL_SETTINGS_FIXED = 2401;
	public static final int KEY_GN_REMOVE_RFID_FROM_DELETED_USERS_FIXED = 2402;
	
	public final static int KEY_SP_EXT_USAGE_TRACKING = 2500;
	
	public static final int KEY_GN_IMAGE_LOCKING_ENABLED = 2600;
	public static final int KEY_GN_IMAGE_LOCKING_TIMEOUT = 2601;
	
	// Other variables
	public final static int UID_AND_PWD_REQUIRED = 0;
	public final static int UID_REQUIRED = 1;
	public final static int UID_NOT_REQUIRED = 2;

	/**
	 * Default 0 is the same value as UID_AND_PWD_REQUIRED above.
	 */
	public final static int DEFAULT_UID_USAGE = 0;

	public final static int AUID_AND_PWD_REQUIRED = 0;
	public final static int AUID_REQUIRED = 1;
	public final static int AUID_NOT_REQUIRED = 2;

	public final static int DEFAULT_AUID_USAGE = 0;

	public final static int PID_EXTERNAL_ID = 0;
	public final static int PID_OTHER_PERSON_ID = 1;
	public final static int PID_AUTONUMBER = 2;

	public final static int DEFAULT_PID_USAGE = 0;

	public final static int NAME_ORDER_LAST_FIRST = 0;
	public final static int NAME_ORDER_FIRST_LAST = 1;

	public final static int DEFAULT_NAME_ORDER = 0;
	
	// Patient ID sorting:
	public final static int PID_SORT_INSERTION_ORDER = 0;
	public final static int PID_SORT_ALPHABETICAL = 1;
	public final static int PID_SORT_NUMERICAL = 2;
	public final static int PID_SORT_NUMERICAL_W_PREFIX = 3;
	public final static int DEFAULT_PID_SORT = 0;
	
	public final static int DEFAULT_REG_SHOW_PIN = 1;
	
	public final static int TIDSYSTEM_FDI = 0;
	public final static int TIDSYSTEM_ADA = 1;
	public final static int TIDSYSTEM_VET = 2;

	public final static int MIN_JPEG_QUALITY = 70;
	public final static int MED_JPEG_QUALITY = 80;
	public final static int MAX_JPEG_QUALITY = 100;
	
	/**
	 * Evaluates to 95, which lies between MED_JPEG_QUALITY (80) and MAX_JPEG_QUALITY (100).
	 */
	public final static int DEFAULT_JPEG_QUALITY = MAX_JPEG_QUALITY - 5;
	public final static int DEFAULT_BIT_DEPTH_2D = 16;
	
	public final static int DEFAULT_COLOR_XRAY_BG = 0xFF37373C; // Grayish blue
	public static final int MIN_FONT_SIZE = 4;
	
	/**
	 * These are DICOM application entity titles. The DICOM standard caps an AE title at 16
	 * characters, so any replacement value must fit that limit.
	 */
	public final static String DEFAULT_CLIENT_AE_TITLE = "ROMEXIS";
	public final static String DEFAULT_SERVER_AE_TITLE_SCU = "ROMEXIS_SCU";
	public final static String DEFAULT_SERVER_AE_TITLE_SCP = "ROMEXIS_SCP";
	public final static String DEFAULT_ACCEPTED_STORAGE_SCU_AETS = "";
    public final static String DEFAULT_ACCEPTED_STORAGE_SCU_IPS = "";
		
	public final static int TFORMAT_NONE = 0;
	public final static int TFORMAT_FIRST_UPPER = 1;
	public final static int TFORMAT_UPPER = 2;
	public final static int TFORMAT_LOWER = 3;
	public final static int TFORMAT_NUMERIC = 4;
	public final static int TFORMAT_FLOAT = 5;
	public final static int TFORMAT_DATE = 6;

	public final static int DEFAULT_FONT_SIZE = 12;
	public static final int DEFAULT_ANNOTATION_FONT_SIZE = 6;

	public static final int LEN_PWD_MAX = 10;
	public static final int LEN_PERSON_ID = 20; 

	public final static int DIAGN_EVENTS_SAVE_ALL = 0;
	public final static int DIAGN_EVENTS_DONT_SAVE_HELP_EVENTS = 1;
	public final static int DIAGN_EVENTS_SAVE_NONE = 2;
	
	public final static int DEFAULT_SAVE_DIAGN_EVENTS = DIAGN_EVENTS_SAVE_ALL;

	public final static int SMTP_SERVER_ENCRYPTION_NONE = 0;
	public final static int SMTP_SERVER_ENCRYPTION_STARTTLS = 1;
	public final static int SMTP_SERVER_ENCRYPTION_SSL_TLS = 2;
	public final static int DEFAULT_SMTP_SERVER_ENCRYPTION = SMTP_SERVER_ENCRYPTION_NONE;

	// PlanLink lock state
	public final static int LOCK_NEVER = 0;
	public final static int LOCK_ON_CLINIC_CARE_PROXY_SHUTDOWN = 1;
	public final static int LOCK_ON_CLIENT_LOGOFF = 2;
	public final static int DEFAULT_LOCK_STATE = LOCK_NEVER;
	
	public final static int DEFAULT_SEND_SERVICE_MODE_SETTINGS = 0;

	public final static String DEFAULT_SMTP_HOST_NAME = "localhost";
	public final static int DEFAULT_SMTP_PORT_NUMBER = 25;
	public final static int DEFAULT_EMAIL_DISPATCH_PERIOD = 5; 			// minutes
	public final static int DEFAULT_EMAIL_SAME_EVENT_PERIOD = 60; 		// minutes
	public final static String DEFAULT_SMTP_USERNAME = "romexis";
	
	/**
	 * Four option values are declared on one line. EVENT_FILTER_BY_LIST_AND_TIME is 3, which
	 * equals EVENT_FILTER_BY_TIME_INTERVAL | EVENT_FILTER_BY_LIST (1 | 2).
	 */
	public final static int EVENT_FILTER_NONE =0, EVENT_FILTER_BY_TIME_INTERVAL = 1, EVENT_FILTER_BY_LIST = 2, EVENT_FILTER_BY_LIST_AND_TIME=3;
	public final static int DEFAULT_EVENT_FILTER = EVENT_FILTER_BY_TIME_INTERVAL;
	public final static int DEFAULT_FILTER_MAX_TIME_DIFF = 2000 ; //in ms
	
	public final static int FLUSH_CHECK_WCS = 1;
	public final static int FLUSH_CHECK_INSTR = 2;
	public final static int FLUSH_CHECK_WCS_AND_INSTR = 3;
	
	/**
	 * 3 equals FLUSH_CHECK_WCS | FLUSH_CHECK_INSTR (1 | 2), so the default covers both checks.
	 */
	public final static int DEFAULT_FLUSH_CHECK = FLUSH_CHECK_WCS_AND_INSTR;
	public final static int DEFAULT_FLUSH_CHECK_TIMELIMIT = 168; // hours, a week = 168
	
	/**
	 * One JSON array literal split over three concatenated strings. Each object carries name,
	 * isFactory, thickness, gapToTeeth and gapToSleeve, so an edit must keep the commas and
	 * brackets balanced across the pieces.
	 */
	public final static String DEFAULT_3D_PRINTERS = "[{\"name\":\"Taltalor Creo\",\"isFactory\":true,\"thickness\":2.0,\"gapToTeeth\":0.13,\"gapToSleeve\":0.07}"
	+ ", {\"name\":\"Formlabs Form 2\",\"isFactory\":true,\"thickness\":2.0,\"gapToTeeth\":0.07,\"gapToSleeve\":0.0}"
	+ ", {\"name\":\"Stratasys OBJET EDEN260VS\",\"isFactory\":true,\"thickness\":2.0,\"gapToTeeth\":0.02,\"gapToSleeve\":-0.1}]";

	public final static String DEFAULT_FACTORY_3D_PRINTERS_AVAILABLE_VERSION = "28.3.2018";
	
	public final static int DEFAULT_EXT_USAGE_TRACKING = 1;
	
	/**
	 * The cache is keyed by MultiKey(skey, personID), with personID 0 for global rows.
	 * Collections.synchronizedMap locks on the wrapper itself, so a synchronized
	 * (m_GlobalSettingsHM) block excludes every single get, put and remove made through it for as
	 * long as the block runs.
	 */
	private static final Map<MultiKey<Integer>, GlobalSetting> m_GlobalSettingsHM = Collections
			.synchronizedMap(new HashMap<MultiKey<Integer>, GlobalSetting>());

	
	public static final int IOT_DISABLED = 0;
    public static final int IOT_PROTOCOL_AMQPS = 1;
    public static final int IOT_PROTOCOL_AMQP_HTTPS = 2;

    /**
     * This array is parallel to LOG_TYPES: logTypeIsActive pairs LOG_TYPES[i] with
     * BINARY_MASKS[i], so severity 1 maps to bit 0x1 and severity 4 maps to bit 0x8.
     */
    private final static int[] BINARY_MASKS = {0x1, 0x2, 0x4, 0x8, 0x10, 0x20, 0x40, 0x80};
    private final static int[] LOG_TYPES =  {1, 2, 3, 4};
    
	/**
	 * Set once by the first non-empty setGlobalSettings call. No method in this class sets it back
	 * to false, so after the first load the cache changes only through the add, remove, replace
	 * and upsert paths.
	 */
	private static volatile boolean m_isGlobalSettingsSet = false;
	
	/**
	 * Bulk-loads the cache from a server list. Only the first non-empty call has any effect.
	 */
	public static void setGlobalSettings(LinkedList<GlobalSetting> settings) {
		// A null or empty list returns before the flag is checked, so it neither loads anything
		// nor blocks a later real load.
		if (settings == null || settings.isEmpty())
			return;
		synchronized (m_GlobalSettingsHM) {
			// The flag is tested and set under the map lock, so two concurrent first calls cannot
			// both load. The loser only logs the sizes and returns.
			if (m_isGlobalSettingsSet) {
				RxLogWriter.LOG.info("RxSettings: Global settings already set, list size "	
						+m_GlobalSettingsHM.size() +" attempted set new list of size"+ settings.size());
				return;
			}
			m_isGlobalSettingsSet = true;
			// Clears anything added through addGlobalSetting before the first load, so the list
			// becomes the whole cache.
			m_GlobalSettingsHM.clear();
			
			for (GlobalSetting gs : settings) {
				int skey = gs.getSKey();
				int personID = gs.getPersonID();
				// Rows with the same (skey, personID) overwrite each other, so the last duplicate
				// in the list wins.
				m_GlobalSettingsHM.put(
						new MultiKey<Integer>(Integer.valueOf(skey), Integer.valueOf(personID)), gs);
			}
		}
	}
	
	/**
	 * put replaces any row already cached under the same (skey, personID), so this serves as both
	 * insert and overwrite.
	 */
	public static void addGlobalSetting(GlobalSetting gs) {
		int skey = gs.getSKey();
		int personID = gs.getPersonID();
		m_GlobalSettingsHM.put(
				new MultiKey<Integer>(Integer.valueOf(skey), Integer.valueOf(personID)), gs);
	}	
	/**
	 * Removes by key only: any cached row with this skey and personID goes, even if it is a
	 * different object from gs.
	 */
	public static void removeGlobalSetting(GlobalSetting gs) {
		int skey = gs.getSKey();
		int personID = gs.getPersonID();
		m_GlobalSettingsHM.remove(new MultiKey<Integer>(Integer.valueOf(skey), Integer.valueOf(personID)));
	}
	
	/**
	 * Use this only for user specific rows (user person ID is inside the entry).
	 * @param gsNew
	 */
	public static void replaceGlobalSetting(GlobalSetting gsNew ) {
		// Same key pair means the put in addGlobalSetting overwrites the old row, so no separate
		// remove is needed.
		addGlobalSetting(gsNew);
	}
	
	/**
	 * Use this for global settings.
	 * @param gsOld
	 * @param gsNew
	 */
	public static void replaceGlobalSetting(GlobalSetting gsOld, GlobalSetting gsNew) {
		// Holding the map lock across remove and add means no reader sees the key missing in
		// between. If the two rows have different key pairs, the old pair disappears from the
		// cache.
		synchronized(m_GlobalSettingsHM) {
			removeGlobalSetting(gsOld);
			addGlobalSetting(gsNew);
		}
	}
	

	/**
	 * Checks whether the bit of the given severity is set in the message log setting.
	 * @param severity
	 * @return
	 */
	public static boolean logTypeIsActive(int severity) {
		// KEY_GN_MESSAGE_LOG_SAVE is a bit set read from the global row, and a missing row counts
		// as 0. For example, a value of 5 (0x1 | 0x4) activates severities 1 and 3 but not 2 or 4.
		int currentSetting = getGN(KEY_GN_MESSAGE_LOG_SAVE, 0);
		if (currentSetting == 0) {
			return false;
		}
		// The bound uses the shorter array, so only severities 1 to 4 can match. Any other
		// severity, such as 0 or 5, falls through to false.
		for (int i = 0; i< LOG_TYPES.length && i < BINARY_MASKS.length; i++) {
			if (severity == LOG_TYPES[i] && (BINARY_MASKS[i] & currentSetting) > 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns null only when no global (person 0) row exists, which lets callers tell "absent"
	 * apart from a stored 0. getLocalSettingDefaultI relies on this.
	 */
	private static Integer getGN(int key) {
		GlobalSetting gs = getGlobalSetting(key);
		if (gs == null) {
			return null;
		}
		return gs.getIntValue();
	}

	/**
	 * @param key
	 * @param defaultValue
	 * @return unboxed value for key or defaultValue
	 */
	public static int getGN(int key, int defaultValue) {
		// The default is used only when no global row exists for the key. An existing row is
		// returned as stored, even if it holds 0.
		Integer value = getGN(key);
		if (value ==null) {
			value = defaultValue;
		}
		return value.intValue();
	}

	public static String getGS(int key, String defaultValue) {
		GlobalSetting gs = getGlobalSetting(key);
		// A row whose string field is null also yields the default, but an empty string is
		// returned as is.
		if (gs == null || gs.getStringValue() == null)
			return defaultValue;
		return gs.getStringValue();
	}

	/**
	 * Only a missing row triggers the default. An existing row returns its double field whatever
	 * it holds.
	 */
	public static double getGD(int key, double defaultValue) {
		GlobalSetting gs = getGlobalSetting(key);
		if (gs == null)
			return defaultValue;
		return gs.getDoubleValue();
	}

	// Pairs of local setting id and default value
	public final static Integer[] int_setting_keys = { 12, 1, 9, 1, 13, 1, 62, 0,
			3114, 0, 1, 5000, 34, 1, 308, 0, 3108, 0, 3115, 0,
			40, 0, 301, 0, 309, 0, 3110, 0, 3111, 0, 1310, 0,
			33, -1, 8, -1, 10, -1,
			420, 0, 421, 0, 422, 0,
			410, 0, 411, 0, 412, 0, 413, 0, 408, 0, 414, 0, 417, 0, 419, 0, 416, 0, 423, 0,
			51, 0, 550, 8088, 556, 0, 557, 0, 555, 61616,
			560, 6909, 561, 6908,
			56, 0, 60, 1, 67, 0, 61, 1501, 68, 1501, 65, 0, 66, 0, 211, 0,
			406, 0, 407, 1, 50, 6811
	};
	// Pairs of local setting id and default value
	public final static Object[] string_setting_keys = { 
		1, null,
		307, "",
		3109, "",
		3112, "",
		55, "COM1",
		210, "AUTOMATIC",
		46, null, 47, null,
		48, null,
		50, "localhost"
		};

	/**
	 * 
	 * @param id 
	 * @return null if no default value found
	 */
	public static final String getLocalSettingDefaultS(int id) {	
		// If a non-local setting with same key exists return it instead: 
		String gval = getGS(KEY_GS_LOCAL_SETTINGS + id, null);
		// A non-null global string at 1000000 + id overrides the built-in table. For example, a
		// cached row at key 1000055 wins over the table's "COM1" for id 55.
		if (gval != null) {
			return gval;
		}
		// The table is read as (id, default) pairs at even and odd indices, so its length must
		// stay even or i + 1 runs past the end.
		for (int i = 0; i < string_setting_keys.length; i = i + 2) {

			// Every even slot must hold an Integer, or this cast throws ClassCastException.
			Integer key = (Integer) string_setting_keys[i];
			// The Integer is unboxed and compared as a number. The first matching id wins, and an
			// entry whose default is null returns the same null as "not found".
			if (key == id) {
				return (String) string_setting_keys[i + 1];
			}
		}
		return null;
	}
	
	/**
	 * 
	 * @param id 
	 * @return null if no default value found
	 */
	public static final Integer getLocalSettingDefaultI(int id) {
		// Uses the nullable private getGN, so a global row at 1000000 + id that stores 0 still
		// overrides the table.
		Integer gval = getGN(KEY_GS_LOCAL_SETTINGS + id);
		if (gval != null) {
			return gval;
		}
		// Linear scan over (id, default) pairs in int_setting_keys. For example, id 1 returns 5000
		// and id 560 returns 6909; an id not in the table returns null.
		for (int i = 0; i < int_setting_keys.length; i = i + 2) {
			Integer key = int_setting_keys[i];
			if (key == id) {
				return int_setting_keys[i + 1];
			}
		}
		return null;
	}

	/**
	 * Please use only cached global settings in the client
	 * @param settingKey
	 * @return
	 */
	public static GlobalSetting  getGlobalSetting(int settingKey) {
		// Always reads person 0, the global row; user-specific rows are never seen through this
		// overload.
		return m_GlobalSettingsHM.get(new MultiKey<Integer>(Integer.valueOf(settingKey), Integer.valueOf(0)));
	}
	
	/**
	 * Please use only cached global settings in the client
	 * If userPersonId is zero returns the global setting
	 * @param settingKey
	 * @param userPersonId
	 * @return
	 */
	public static GlobalSetting getGlobalSetting(int settingKey, int userPersonId) {
		// Exact key-pair lookup with no fallback: if the user has no row for this key, the result
		// is null even when a global row exists.
		return m_GlobalSettingsHM.get(new MultiKey<Integer>(Integer.valueOf(settingKey), Integer.valueOf(userPersonId)));
	}
		
	/**
	 * 
	 * @param settingKey
	 * @param defaultValue: if null, is checked first and return then  null.
	 * @param userPersonID: person whose row is read; 0 reads the global row
	 * @return
	 */
	public static Object getUserSpecificSettingFromGlobalSettings(int settingKey, Object defaultValue,
			int userPersonID) {

		// A null default short-circuits before any lookup, so the call returns null even when a
		// row is cached.
		if (defaultValue == null)
			return null;

		GlobalSetting gs = getGlobalSetting(settingKey, userPersonID);
		if (gs != null) {
			// The runtime type of defaultValue picks which field of the row is returned. A default
			// of any other type, such as Boolean, skips the row and returns the default itself.
			if (defaultValue instanceof Integer) {
				return gs.getIntValue();
			} else if (defaultValue instanceof Double || defaultValue instanceof Float) {
				return gs.getDoubleValue();
			} else if (defaultValue instanceof String ) {
				return gs.getStringValue();
			}
		}
		// With no usable row, a Float default is widened to Double, so this path returns a Double
		// for a Float default in either case, row or no row.
		if (defaultValue instanceof Float)
			return Double.valueOf(((Float) defaultValue).doubleValue());
		return defaultValue;
	}
	
	/**
	 * Inserts or updates value as global setting
	 * Uses userPersonID as 0
	 * @param settingKey
	 * @param newFieldValue
	 * @param baseProxy
	 */
	public static void insertOrUpdateSettingToGlobalSettings(int settingKey, Object newFieldValue,
			IBaseProxy baseProxy) {
		// Delegates with person ID 0, so the global row is written and updatedBy is also recorded
		// as 0.
		insertOrUpdateUserSpecificSettingToGlobalSettings(settingKey, newFieldValue,
				0, baseProxy);
	}

	/**
	 * Writes one value through the proxy, then mirrors the returned row into the cache under
	 * (settingKey, userPersonID).
	 */
	public static void insertOrUpdateUserSpecificSettingToGlobalSettings(int settingKey,
			Object newFieldValue, int userPersonID, IBaseProxy baseProxy) {

		// A null value or proxy makes the call a silent no-op: nothing is sent and the cache is
		// untouched.
		if (newFieldValue == null || baseProxy == null)
			return;

		GlobalSetting oldsetting = RxSettings.getGlobalSetting(settingKey, userPersonID);
		GlobalSetting gs;
		if (oldsetting == null) {
			gs = new GlobalSetting();
		} else {
			// When a cached row exists, the new object is built from it and takes the replace path
			// further down; otherwise a fresh row takes the insert path.
			gs = new GlobalSetting(oldsetting);
		}
		gs.setSKey(settingKey);
		gs.setPersonID(userPersonID);

		// Only Integer, Double, Float (stored as double) and String set a value field. Any other
		// type leaves the value fields as constructed, but the row is still sent.
		if (newFieldValue instanceof Integer) {
			gs.setIntValue((Integer) newFieldValue);
		} else if (newFieldValue instanceof Double) {
			gs.setDoubleValue((Double) newFieldValue);
		} else if (newFieldValue instanceof Float) {
			gs.setDoubleValue(((Float) newFieldValue).doubleValue());
		} else if (newFieldValue instanceof String) {
			gs.setStringValue((String) newFieldValue);
		}
		// The row is recorded as updated by the same person ID it belongs to, which is 0 for
		// global rows.
		gs.setUpdatedBy(userPersonID);

		try {
			if (oldsetting != null) {
				// The cache takes the object the proxy returns, and only after the proxy call
				// succeeds. If the proxy throws, the catch below leaves the cache exactly as it
				// was.
				gs = baseProxy.replaceGlobalSettingValue(gs);
				RxSettings.replaceGlobalSetting(oldsetting, gs);
			} else {
				gs = baseProxy.insertGlobalSettingValue(gs);
				RxSettings.addGlobalSetting(gs);
			}
		} catch (Exception ex) {
			// Failures are only logged at debug level and never reach the caller, so a caller
			// cannot tell from this method whether the save happened.
			RxLogWriter.LOG.debug("RxSettings#insertOrUpdateUserSpecificSettingToGlobalSettings: error saving to defaults:" + ex);
		}
	}
	
	/**
	 * Get stringvalue from DB that is stored on multiple rows. 
	 * It is assumed that not all skeys always exist.
	 */
	public static String getMultiRowGlobalSetting(LinkedHashSet<Integer> skeys, int personID) {
		// Joins chunks in the LinkedHashSet's insertion order, so the key order must match the
		// order used when the value was split. Missing keys are skipped without a gap.
		StringBuilder sb = new StringBuilder();
		// The lock spans the whole loop so the joined string cannot mix chunks from before and
		// after a concurrent upsertMultiRowGlobalSetting cache swap, which takes the same lock.
		synchronized (m_GlobalSettingsHM) {
			for (int key : skeys) {
				GlobalSetting gs;
				// A personID above 0 reads that user's rows; 0 or a negative value reads the
				// global rows.
				if (personID > 0)  {
					gs = getGlobalSetting(key, personID);
				} else  {
					gs = getGlobalSetting(key);
				}
				if (gs != null) {
					sb.append(gs.getStringValue());
				}
				
			}
		}
		return sb.toString();
	}
	
	/**
	 * Stores the new value to the rows.
	 * The first skey shall allways have the first chunk of the new value.
	 * @throws Exception 
	 */
	public static void upsertMultiRowGlobalSetting(IBaseProxy baseProxy, LinkedHashSet<Integer> skeys, String newValue, int updatedBy, int personID) throws Exception {
		// Rejects 0 or negative updatedBy before any lookup or proxy call, so nothing is written
		// in that case.
		if (updatedBy <= 0) {
			throw new IllegalArgumentException("UpdatedBy value is not set!");
		}
		// Snapshot of the rows currently cached for these keys, taken under the lock, handed to
		// the proxy and later removed from the cache.
		LinkedList<GlobalSetting> oldSettings = new LinkedList<GlobalSetting>();
		synchronized (m_GlobalSettingsHM) {
			for (int key : skeys) {
				GlobalSetting gs;
				if (personID > 0) {
					gs = RxSettings.getGlobalSetting(key, personID);
				} else {
					gs = RxSettings.getGlobalSetting(key);
				}
				if (gs != null) {
					oldSettings.add(gs);
				}
			}
		}
		
		// Break into chunks:
		int i = 0;
		// Each key holds at most 260 characters, so a set of n keys fits 260 * n characters. For
		// example, 5 keys hold 1300 characters.
		int lenChunk = 260;
		LinkedList<GlobalSetting> newSettings = new LinkedList<GlobalSetting>();
		for (int key : skeys) {
			// Takes the next 260 characters or fewer and drops them from newValue. For example, a
			// 600-character value over four keys gives chunks of 260, 260 and 80, and the fourth
			// chunk is empty.
			int endIndex = Math.min(newValue.length(), lenChunk);
			String chunk = newValue.substring(0, endIndex );
			newValue = newValue.substring(chunk.length());
			// An empty chunk after the first stops the loop, so only the needed rows are written
			// (three in the example above). An empty newValue still writes one row holding ""
			// under the first key.
			if (chunk.isEmpty() && i > 0) {
				break;
			}

			GlobalSetting newSetting = new GlobalSetting();
			newSetting.setSKey(key);
			// For personID 0 or below, the field is not set, so the row keeps whatever person ID a
			// new GlobalSetting starts with.
			if (personID > 0) {
				newSetting.setPersonID(personID);
			}
			newSetting.setStringValue(chunk);
			newSetting.setUpdatedBy(updatedBy);
			newSettings.add(newSetting);
			i++;
		}
		// Characters left after every key is used mean the value did not fit, for example 1301
		// characters over 5 keys. The exception is thrown before the proxy call, so neither the
		// database nor the cache changes.
		if (!newValue.isEmpty()) {
			throw new Exception("Could not fit settings value to " + skeys.size() + " rows!"  );
		}
		// Save to DB
		newSettings = baseProxy.upsertGlobalSettings(oldSettings, newSettings, updatedBy);
		// Save to cache:
		synchronized (m_GlobalSettingsHM) {
			// All old rows leave the cache before the proxy's returned rows go in. If the new
			// value needs fewer rows than before, say 1 instead of 3, the extra keys vanish from
			// the cache and getMultiRowGlobalSetting no longer reads them. A proxy exception above
			// skips this block and leaves the cache as it was.
			for (GlobalSetting oldGS : oldSettings) {
				removeGlobalSetting(oldGS);
			}
			for (GlobalSetting newGS : newSettings) {
				addGlobalSetting(newGS);
			}
		}
	}

}
