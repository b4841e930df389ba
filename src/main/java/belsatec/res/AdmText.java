/*
 * Pulls the admin module's user-facing text out of one resource bundle and exposes each entry as a
 * public constant. Class initialization runs top to bottom: the bundle is fetched once into a
 * private field, then every later initializer passes that bundle and a key to the inherited
 * getResString helper and keeps the result. Callers read the fields directly and never call a
 * method, so the first read of any field starts all of the lookups. Nothing here writes to any
 * field after initialization, and the private constructor means no instance is ever created.
 */
package belsatec.res;

import java.util.ResourceBundle;

import ralradex.tools.RxRes;

/**
 * Resources class providing string literals for the admin module.
 */
public class AdmText extends RxRes {

	/**
	 * This must stay the first static field. Java runs static initializers in textual order, and
	 * naming MESSAGE_FILE by its simple name in an initializer placed above this declaration is an
	 * illegal forward reference that fails to compile. Writing it as AdmText.MESSAGE_FILE would
	 * compile, but that initializer would then run while the field still held its default null.
	 * The name passed to getResBundle is this class's own qualified name, and the field is private
	 * because only these initializers use it.
	 */
	private static final ResourceBundle MESSAGE_FILE = getResBundle("belsatec.res.AdmText");

	/**
	 * Worked trace: the first time any code reads AdmText.TAB_USERS, the JVM initializes the
	 * class, getResBundle fills MESSAGE_FILE, and this line stores whatever getResString returns
	 * for the bundle and the key "TAB_USERS". In every initializer here the key literal repeats
	 * the field's name, but the compiler does not link the two, so renaming the field leaves the
	 * key as it was and renaming the key leaves the field as it was.
	 */
	public static final String TAB_USERS = getResString(MESSAGE_FILE, "TAB_USERS");
	
	public static final String TAB_GROUPS = getResString(MESSAGE_FILE, "TAB_GROUPS");
	
	/**
	 * Fields with no prefix, such as DICOM, HL7 and SECURITY, go through exactly the same call as
	 * the L_, MSG_, M_, Q_, E_, T_, TT_ and W_ fields. The prefix is only part of the identifier
	 * and key. It changes nothing about how or when the value is fetched.
	 */
	public static final String DICOM = getResString(MESSAGE_FILE, "DICOM");
	
	public static final String HL7 = getResString(MESSAGE_FILE, "HL7");
	
	public static final String SECURITY = getResString(MESSAGE_FILE, "SECURITY");
	
	/**
	 * The user and group labels from here on are each fetched separately from the others. Changing
	 * one bundle entry therefore changes only the field whose key names it, and no other field
	 * recomputes.
	 */
	public static final String L_ADD_USER = getResString(MESSAGE_FILE, "L_ADD_USER");
	
	public static final String L_UPDATE_USER = getResString(MESSAGE_FILE, "L_UPDATE_USER");

	public static final String L_DELETE_USER = getResString(MESSAGE_FILE, "L_DELETE_USER");

	public static final String L_GROUP = getResString(MESSAGE_FILE, "L_GROUP");

	public static final String L_GROUPS = getResString(MESSAGE_FILE, "L_GROUPS");

	public static final String L_ADD_GROUP = getResString(MESSAGE_FILE, "L_ADD_GROUP");

	public static final String L_UPDATE_GROUP = getResString(MESSAGE_FILE, "L_UPDATE_GROUP");
	
	public static final String L_PERMISSIONS = getResString(MESSAGE_FILE, "L_PERMISSIONS");
	
	public static final String L_AD_GROUP = getResString(MESSAGE_FILE, "L_AD_GROUP");

	public static final String L_BROWSE_AD_GROUPS = getResString(MESSAGE_FILE, "L_BROWSE_AD_GROUPS");
	
	public static final String L_AD_MAP = getResString(MESSAGE_FILE, "L_AD_MAP");

	public static final String L_MEMBER_OF_GROUPS = getResString(MESSAGE_FILE, "L_MEMBER_OF_GROUPS");

	/**
	 * Every lookup runs during class initialization, and the JVM holds an initialization lock
	 * while that happens. Once the class is initialized, each of these final fields is visible
	 * with its stored value to every thread, with no further synchronization needed by callers.
	 */
	public static final String L_ADD_CLINIC = getResString(MESSAGE_FILE, "L_ADD_CLINIC");
	
	public static final String L_RENAME_CLINIC = getResString(MESSAGE_FILE, "L_RENAME_CLINIC");
	
	public static final String L_ADD_PROVIDER = getResString(MESSAGE_FILE, "L_ADD_PROVIDER");

	public static final String L_UPDATE_PROVIDER = getResString(MESSAGE_FILE, "L_UPDATE_PROVIDER");

	public static final String L_DELETE_PROVIDER = getResString(MESSAGE_FILE, "L_DELETE_PROVIDER");

	public static final String L_TEMPLATE_EDITOR = getResString(MESSAGE_FILE, "L_TEMPLATE_EDITOR");

	public static final String L_ADD_NEW_TEMPLATE = getResString(MESSAGE_FILE, "L_ADD_NEW_TEMPLATE");
	
	/**
	 * Five alignment labels follow this group label. None of these initializers reads another
	 * field, so their order among themselves has no effect on any value. Moving a line only
	 * changes when its lookup runs within class initialization.
	 */
	public static final String L_ALIGNMENT = getResString(MESSAGE_FILE, "L_ALIGNMENT");

	public static final String L_ALIGN_LEFT = getResString(MESSAGE_FILE, "L_ALIGN_LEFT");
	
	public static final String L_ALIGN_RIGHT = getResString(MESSAGE_FILE, "L_ALIGN_RIGHT");

	public static final String L_ALIGN_TOP = getResString(MESSAGE_FILE, "L_ALIGN_TOP");

	public static final String L_ALIGN_BOTTOM = getResString(MESSAGE_FILE, "L_ALIGN_BOTTOM");

	public static final String L_ALIGN_CENTER = getResString(MESSAGE_FILE, "L_ALIGN_CENTER");

	public static final String L_EXPOSURE_ORDER = getResString(MESSAGE_FILE, "L_EXPOSURE_ORDER");

	public static final String L_SEND_ORDER = getResString(MESSAGE_FILE, "L_SEND_ORDER");	

	/**
	 * The seven DEFAULT_AE_* fields, from STORAGE through STORAGE_COMMITMENT, hold text fetched
	 * from the bundle like every other field. Nothing here interns or canonicalizes the returned
	 * strings, so code that compares one of these values with another string should use equals
	 * rather than reference identity.
	 */
	public static final String DEFAULT_AE_STORAGE = getResString(MESSAGE_FILE, "DEFAULT_AE_STORAGE");
	
	public static final String DEFAULT_AE_PRINTER = getResString(MESSAGE_FILE, "DEFAULT_AE_PRINTER");
	
	public static final String DEFAULT_AE_WORKLIST = getResString(MESSAGE_FILE, "DEFAULT_AE_WORKLIST");
	
	public static final String DEFAULT_AE_MPPS = getResString(MESSAGE_FILE, "DEFAULT_AE_MPPS");
	
	public static final String DEFAULT_AE_QR = getResString(MESSAGE_FILE, "DEFAULT_AE_QR");

	public static final String DEFAULT_AE_AUTO_STORAGE = getResString(MESSAGE_FILE, "DEFAULT_AE_AUTO_STORAGE");

	public static final String DEFAULT_AE_STORAGE_COMMITMENT = getResString(MESSAGE_FILE, "DEFAULT_AE_STORAGE_COMMITMENT");		

	public static final String L_AE_APPLICATIONS = getResString(MESSAGE_FILE, "L_AE_APPLICATIONS");

	public static final String L_AE_TITLE_FOR_SERVER = getResString(MESSAGE_FILE, "L_AE_TITLE_FOR_SERVER");
	
	public static final String L_AE_TITLE_FOR_SERVER_SCP = getResString(MESSAGE_FILE, "L_AE_TITLE_FOR_SERVER_SCP");	
	
	/**
	 * These fields are static final, but their initializers are method calls, so they are not
	 * compile-time constant expressions. As a result they cannot be used as switch case labels or
	 * annotation element values, and they are not inlined into other classes. Every read goes
	 * through this class, which guarantees that it is initialized first.
	 */
	public static final String L_SCP_CT_TIMEOUT = getResString(MESSAGE_FILE, "L_SCP_CT_TIMEOUT");	
	
	public static final String L_RESTRICT_DICOM_AES = getResString(MESSAGE_FILE, "L_RESTRICT_DICOM_AES");	

	public static final String L_ACCEPTED_STORAGE_SCU_IP_ADDRESSES = getResString(MESSAGE_FILE, "L_ACCEPTED_STORAGE_SCU_IP_ADDRESSES");	

	public static final String L_ACCEPTED_STORAGE_SCU_AE_TITLES = getResString(MESSAGE_FILE, "L_ACCEPTED_STORAGE_SCU_AE_TITLES");	

	public static final String L_ENABLE_TWO_WAY_AUTH = getResString(MESSAGE_FILE, "L_ENABLE_TWO_WAY_AUTH");	
	
	public static final String L_RX_ACCESS_CONTROL = getResString(MESSAGE_FILE, "L_RX_ACCESS_CONTROL");	

	public static final String L_USE_SSL = getResString(MESSAGE_FILE, "L_USE_SSL");	
	
	/**
	 * If any getResString call in this class throws, the exception escapes class initialization as
	 * an ExceptionInInitializerError. After that, every later attempt to read any field of AdmText
	 * fails with NoClassDefFoundError for the life of the class loader, so one failing key blocks
	 * all of the constants, not only its own.
	 */
	public static final String L_DICOM_PACS_FEATURE_REQUIRED = getResString(MESSAGE_FILE, "L_DICOM_PACS_FEATURE_REQUIRED");	

	public static final String L_SEND_RDSR = getResString(MESSAGE_FILE, "L_SEND_RDSR");	

	public static final String L_RX_RDSR = getResString(MESSAGE_FILE, "L_RX_RDSR");	

	public static final String L_STORE_AUTOMATICALLY = getResString(MESSAGE_FILE, "L_STORE_AUTOMATICALLY");
	
	public static final String L_SC_ENABLED = getResString(MESSAGE_FILE, "L_SC_ENABLED");

	public static final String L_SC_RETRY_STORAGE_FOR_FAILED = getResString(MESSAGE_FILE, "L_SC_RETRY_STORAGE_FOR_FAILED");	

	public static final String L_SC_DELETE_SUCCESSFUL_AFTER = getResString(MESSAGE_FILE, "L_SC_DELETE_SUCCESSFUL_AFTER");	
	
	/**
	 * Each value is fixed at the moment the class is initialized. Changing the default locale or
	 * the bundle files afterwards does not refresh these fields, because no code here ever looks
	 * them up again.
	 */
	public static final String L_QR_DELETE_RETRIEVED_AFTER = getResString(MESSAGE_FILE, "L_QR_DELETE_RETRIEVED_AFTER");

	public static final String L_SC_DAYS = getResString(MESSAGE_FILE, "L_SC_DAYS");
	
	public static final String L_SC_TIMES = getResString(MESSAGE_FILE, "L_SC_TIMES");
	
	public static final String L_SC_TWO_ASSOCIATION_MODE = getResString(MESSAGE_FILE, "L_SC_TWO_ASSOCIATION_MODE");
	
	public static final String L_SC_THREADED_MODE = getResString(MESSAGE_FILE, "L_SC_THREADED_MODE");
	
	public static final String L_SC_PORT = getResString(MESSAGE_FILE, "L_SC_PORT");
	
	public static final String L_SC_CLIENT_PORT = getResString(MESSAGE_FILE, "L_SC_CLIENT_PORT");

	public static final String L_SC_TIMEOUT = getResString(MESSAGE_FILE, "L_SC_TIMEOUT");

	public static final String L_QR_PORT = getResString(MESSAGE_FILE, "L_QR_PORT");
	
	public static final String L_STORAGE = getResString(MESSAGE_FILE, "L_STORAGE");	

	public static final String L_SERVER_AUTO_STORAGE = getResString(MESSAGE_FILE, "L_SERVER_AUTO_STORAGE");	
	
	public static final String L_RX_SERVER = getResString(MESSAGE_FILE, "L_RX_SERVER");	

	public static final String L_DEFAULT_CHAR_SET = getResString(MESSAGE_FILE, "L_DEFAULT_CHAR_SET");	

	public static final String L_QUERY_RETRIEVE = getResString(MESSAGE_FILE, "L_QUERY_RETRIEVE");	
	
	/**
	 * The three L_DSP_AC_WARNING_* fields read three distinct keys: ALL, IP and AE. Nothing here
	 * derives one text from another, so each needs its own bundle entry to show anything distinct.
	 */
	public static final String L_DSP_AC_WARNING_ALL_BLOCKED = getResString(MESSAGE_FILE, "L_DSP_AC_WARNING_ALL_BLOCKED");	

	public static final String L_DSP_AC_WARNING_IP_BLOCKED = getResString(MESSAGE_FILE, "L_DSP_AC_WARNING_IP_BLOCKED");	

	public static final String L_DSP_AC_WARNING_AE_BLOCKED = getResString(MESSAGE_FILE, "L_DSP_AC_WARNING_AE_BLOCKED");	
	
	public static final String L_VIEW_ACTIVITY = getResString(MESSAGE_FILE, "L_VIEW_ACTIVITY");	

	public static final String L_START_DATE = getResString(MESSAGE_FILE, "L_START_DATE");	

	public static final String L_END_DATE = getResString(MESSAGE_FILE, "L_END_DATE");	

	public static final String L_START_TIME = getResString(MESSAGE_FILE, "L_START_TIME");	

	public static final String L_END_TIME = getResString(MESSAGE_FILE, "L_END_TIME");	

	public static final String L_SEARCH = getResString(MESSAGE_FILE, "L_SEARCH");	

	public static final String L_CLEAR = getResString(MESSAGE_FILE, "L_CLEAR");	

	/**
	 * L_STATUS and the status words that follow it are plain fetched text. Because they can change
	 * with each bundle translation, nothing here makes them fit for use as fixed internal codes.
	 */
	public static final String L_STATUS = getResString(MESSAGE_FILE, "L_STATUS");	

	public static final String L_ACTIVE = getResString(MESSAGE_FILE, "L_ACTIVE");	

	public static final String L_SUCCESS = getResString(MESSAGE_FILE, "L_SUCCESS");	
	
	public static final String L_FAILED = getResString(MESSAGE_FILE, "L_FAILED");	
	
	public static final String L_QUEUED = getResString(MESSAGE_FILE, "L_QUEUED");	

	public static final String L_INBOUND = getResString(MESSAGE_FILE, "L_INBOUND");	

	public static final String L_OUTBOUND = getResString(MESSAGE_FILE, "L_OUTBOUND");	
	
	public static final String L_SHOW_MESSAGE_LOGS_FOR_ACTIVITY = getResString(MESSAGE_FILE, "L_SHOW_MESSAGE_LOGS_FOR_ACTIVITY");	

	public static final String L_SAVE_ACTIVITY_TIME = getResString(MESSAGE_FILE, "L_SAVE_ACTIVITY_TIME");	
	
	public static final String L_KEEP_ACTIVITIES_FOR = getResString(MESSAGE_FILE, "L_KEEP_ACTIVITIES_FOR");	
	
	public static final String L_RESEND_C_STORE = getResString(MESSAGE_FILE, "L_RESEND_C_STORE");	
	
	public static final String L_USING_CUSTOM_FILTER_FOR_ACTIVITY = getResString(MESSAGE_FILE, "L_USING_CUSTOM_FILTER_FOR_ACTIVITY");	

	public static final String L_KEEP_MSG_LOG_TIME = getResString(MESSAGE_FILE, "L_KEEP_MSG_LOG_TIME");	
	
	public static final String L_KEEP_MSG_LOG_FOR = getResString(MESSAGE_FILE, "L_KEEP_MSG_LOG_FOR");	

	/**
	 * L_SEVERITY here and L_DMLT_SEVERITY further down read different keys. Editing the text for
	 * one does not change the other, even though the two identifiers share a word.
	 */
	public static final String L_SEVERITY = getResString(MESSAGE_FILE, "L_SEVERITY");	

	public static final String L_DEBUG = getResString(MESSAGE_FILE, "L_DEBUG");	

	public static final String L_INFORMAL = getResString(MESSAGE_FILE, "L_INFORMAL");	

	public static final String L_WARNING = getResString(MESSAGE_FILE, "L_WARNING");	

	public static final String L_ERROR = getResString(MESSAGE_FILE, "L_ERROR");	
	
	public static final String L_DICOM_ACTIVITY = getResString(MESSAGE_FILE, "L_DICOM_ACTIVITY");	
	
	public static final String L_MESSAGE_LOG = getResString(MESSAGE_FILE, "L_MESSAGE_LOG");	

	public static final String L_FILTERS = getResString(MESSAGE_FILE, "L_FILTERS");	

	/**
	 * L_STUDY_INSTANCE_UID and L_DAT_STUDY_INSTANCE_UID, a few lines below, are two separate
	 * lookups. Either can be changed in the bundle without affecting the other.
	 */
	public static final String L_STUDY_INSTANCE_UID = getResString(MESSAGE_FILE, "L_STUDY_INSTANCE_UID");	

	public static final String L_ACTIVITY_ID = getResString(MESSAGE_FILE, "L_ACTIVITY_ID");

	/**
	 * Like every field here, this holds only whatever text the bundle stores under its key.
	 * Nothing in this class parses or checks it, so a badly formed entry only shows up where a
	 * caller tries to use it.
	 */
	public static final String L_DATE_FORMAT = getResString(MESSAGE_FILE, "L_DATE_FORMAT");

	/**
	 * The eighteen L_DAT_* fields, from ID through SOP_CLASS, are declared as a run. Their order
	 * here has no runtime meaning, and reflection over declared fields does not promise to return
	 * them in source order, so any code that needs a column order must define it itself.
	 */
	public static final String L_DAT_ID = getResString(MESSAGE_FILE, "L_DAT_ID");

	public static final String L_DAT_START_TIME = getResString(MESSAGE_FILE, "L_DAT_START_TIME");

	public static final String L_DAT_END_TIME = getResString(MESSAGE_FILE, "L_DAT_END_TIME");

	public static final String L_DAT_DURATION = getResString(MESSAGE_FILE, "L_DAT_DURATION");

	public static final String L_DAT_DICOM_COMMAND = getResString(MESSAGE_FILE, "L_DAT_DICOM_COMMAND");

	public static final String L_DAT_CALLING_AET = getResString(MESSAGE_FILE, "L_DAT_CALLING_AET");

	public static final String L_DAT_CALLED_AET = getResString(MESSAGE_FILE, "L_DAT_CALLED_AET");

	public static final String L_DAT_CALLING_URI = getResString(MESSAGE_FILE, "L_DAT_CALLING_URI");

	public static final String L_DAT_CALLED_URI = getResString(MESSAGE_FILE, "L_DAT_CALLED_URI");

	public static final String L_DAT_TRANSFER_STATUS = getResString(MESSAGE_FILE, "L_DAT_TRANSFER_STATUS");

	public static final String L_DAT_STUDY_INSTANCE_UID = getResString(MESSAGE_FILE, "L_DAT_STUDY_INSTANCE_UID");

	public static final String L_DAT_ACCESSION_NUMBER = getResString(MESSAGE_FILE, "L_DAT_ACCESSION_NUMBER");

	public static final String L_DAT_PATIENT_ID = getResString(MESSAGE_FILE, "L_DAT_PATIENT_ID");

	public static final String L_DAT_IMAGE_ID = getResString(MESSAGE_FILE, "L_DAT_IMAGE_ID");
	
	public static final String L_DAT_IMAGE_MODALITY = getResString(MESSAGE_FILE, "L_DAT_IMAGE_MODALITY");

	public static final String L_DAT_RETRY_COUNT = getResString(MESSAGE_FILE, "L_DAT_RETRY_COUNT");

	public static final String L_DAT_SOP_CLASS_UID = getResString(MESSAGE_FILE, "L_DAT_SOP_CLASS_UID");

	public static final String L_DAT_SOP_CLASS = getResString(MESSAGE_FILE, "L_DAT_SOP_CLASS");

	/**
	 * The five L_DMLT_* fields, TIME, STUDY_INSTANCE_UID, ACTIVITY_ID, SEVERITY and MESSAGE, each
	 * read their own key. Several share wording with L_DAT_* or unprefixed fields but do not share
	 * a value with them.
	 */
	public static final String L_DMLT_TIME = getResString(MESSAGE_FILE, "L_DMLT_TIME");
	
	public static final String L_DMLT_STUDY_INSTANCE_UID = getResString(MESSAGE_FILE, "L_DMLT_STUDY_INSTANCE_UID");
	
	public static final String L_DMLT_ACTIVITY_ID = getResString(MESSAGE_FILE, "L_DMLT_ACTIVITY_ID");
	
	public static final String L_DMLT_SEVERITY = getResString(MESSAGE_FILE, "L_DMLT_SEVERITY");
	
	public static final String L_DMLT_MESSAGE = getResString(MESSAGE_FILE, "L_DMLT_MESSAGE");
	
	public static final String L_DICOM_LOGGING = getResString(MESSAGE_FILE, "L_DICOM_LOGGING");
	
	public static final String L_SAVE_DICOM_ACTIVITIES_DB = getResString(MESSAGE_FILE, "L_SAVE_DICOM_ACTIVITIES_DB");
	
	public static final String L_STORE_DICOM_ACTIVITIES_FOR = getResString(MESSAGE_FILE, "L_STORE_DICOM_ACTIVITIES_FOR");	
	
	public static final String L_STORE_DICOM_MESSAGE_LOGS_FOR = getResString(MESSAGE_FILE, "L_STORE_DICOM_MESSAGE_LOGS_FOR");

	public static final String L_WRITE_DICOM_MSG_LOG_FOR_SEVERITIES = getResString(MESSAGE_FILE, "L_WRITE_DICOM_MSG_LOG_FOR_SEVERITIES");
	
	public static final String L_RXBROKER_CONTROL = getResString(MESSAGE_FILE, "L_RXBROKER_CONTROL");
	
	/**
	 * The L_RXBROKER_* fields are fetched the same way as the labels above, so the status words
	 * among them are fixed strings from the bundle. Nothing in this class maps them to any runtime
	 * state.
	 */
	public static final String L_RXBROKER_DICOM_SCP_START = getResString(MESSAGE_FILE, "L_RXBROKER_DICOM_SCP_START");
	
	public static final String L_RXBROKER_LAST_STATUS_UPDATED = getResString(MESSAGE_FILE, "L_RXBROKER_LAST_STATUS_UPDATED");

	public static final String L_RXBROKER_LAST_STATUS = getResString(MESSAGE_FILE, "L_RXBROKER_LAST_STATUS");

	public static final String L_RXBROKER_NO_STATUS = getResString(MESSAGE_FILE, "L_RXBROKER_NO_STATUS");

	public static final String L_RXBROKER_UPDATE_STATUS = getResString(MESSAGE_FILE, "L_RXBROKER_UPDATE_STATUS");	
	
	public static final String L_RXBROKER_START = getResString(MESSAGE_FILE, "L_RXBROKER_START");

	public static final String L_RXBROKER_STOP = getResString(MESSAGE_FILE, "L_RXBROKER_STOP");

	public static final String L_RXBROKER_RESTART = getResString(MESSAGE_FILE, "L_RXBROKER_RESTART");

	public static final String L_RXBROKER_STATUS_NOT_STARTED = getResString(MESSAGE_FILE, "L_RXBROKER_STATUS_NOT_STARTED");

	public static final String L_RXBROKER_STATUS_RUNNING = getResString(MESSAGE_FILE, "L_RXBROKER_STATUS_RUNNING");

	public static final String L_RXBROKER_STATUS_STOPPING = getResString(MESSAGE_FILE, "L_RXBROKER_STATUS_STOPPING");

	public static final String L_RXBROKER_STATUS_FAILED_TO_START = getResString(MESSAGE_FILE, "L_RXBROKER_STATUS_FAILED_TO_START");

	public static final String L_RXBROKER_UNKNOWN_STATUS = getResString(MESSAGE_FILE, "L_RXBROKER_UNKNOWN_STATUS");
	
	/**
	 * The L_ASDLG_* and L_ASDLF_* fields use two spellings of their prefix. Each key literal
	 * matches its own field letter for letter, so the bundle entries must use the same two
	 * spellings to be found.
	 */
	public static final String L_ASDLG_TITLE = getResString(MESSAGE_FILE, "L_ASDLG_TITLE");
	
	public static final String L_ASDLG_ADD_AE = getResString(MESSAGE_FILE, "L_ASDLG_ADD_AE");

	public static final String L_ASDLG_AUTO_STORAGE_AES = getResString(MESSAGE_FILE, "L_ASDLG_AUTO_STORAGE_AES");

	public static final String L_ASDLF_2D_PAN_STORAGE = getResString(MESSAGE_FILE, "L_ASDLF_2D_PAN_STORAGE");

	public static final String L_ASDLF_2D_CEPH_STORAGE = getResString(MESSAGE_FILE, "L_ASDLF_2D_CEPH_STORAGE");

	public static final String L_ASDLF_2D_INTRA_STORAGE = getResString(MESSAGE_FILE, "L_ASDLF_2D_INTRA_STORAGE");

	public static final String L_ASDLF_2D_PHOTO_STORAGE = getResString(MESSAGE_FILE, "L_ASDLF_2D_PHOTO_STORAGE");

	public static final String L_ASDLF_2D_CBCT_STORAGE = getResString(MESSAGE_FILE, "L_ASDLF_2D_CBCT_STORAGE");

	public static final String L_ASDLF_3D_STORAGE = getResString(MESSAGE_FILE, "L_ASDLF_3D_STORAGE");

	public static final String L_ASDLF_SURFACE_STORAGE = getResString(MESSAGE_FILE, "L_ASDLF_SURFACE_STORAGE");

	public static final String L_ASDLF_REMOVE = getResString(MESSAGE_FILE, "L_ASDLF_REMOVE");
	
	/**
	 * The L_SSP_* fields, including the two ending in _INFO, are plain lookups like the rest. Any
	 * longer explanatory text lives entirely in the bundle entry, and this class places no limit
	 * on its length.
	 */
	public static final String L_SSP_SECURITY_SETTINGS = getResString(MESSAGE_FILE, "L_SSP_SECURITY_SETTINGS");
	
	public static final String L_SSP_TRUSTSTORE_CERTIFICATES = getResString(MESSAGE_FILE, "L_SSP_TRUSTSTORE_CERTIFICATES");
	
	public static final String L_SSP_TRUSTSTORE_CERTIFICATES_INFO = getResString(MESSAGE_FILE, "L_SSP_TRUSTSTORE_CERTIFICATES_INFO");
	
	public static final String L_SSP_CERTIFICATES = getResString(MESSAGE_FILE, "L_SSP_CERTIFICATES");
	
	public static final String L_SSP_KEYSTORE_CERTIFICATES = getResString(MESSAGE_FILE, "L_SSP_KEYSTORE_CERTIFICATES");
	
	public static final String L_SSP_KEYSTORE_CERTIFICATES_INFO = getResString(MESSAGE_FILE, "L_SSP_KEYSTORE_CERTIFICATES_INFO");
	
	public static final String L_SSP_SELECT_CERTIFICATES_TO_IMPORT = getResString(MESSAGE_FILE, "L_SSP_SELECT_CERTIFICATES_TO_IMPORT");			
	
	/**
	 * The six L_SCCD_* fields, TITLE, ENABLE_COMMITMENT, ENABLE_COMMITMENT_INFO,
	 * USE_DEFAULT_AE_COMMITMENT, USE_SAME_ASSOCIATION_FOR_COMMITMENT and
	 * USE_RECEIVED_INFO_COMMITMENT, are separate keys. Any grouping of them happens in the code
	 * that reads them, not here.
	 */
	public static final String L_SCCD_TITLE = getResString(MESSAGE_FILE, "L_SCCD_TITLE");
	
	public static final String L_SCCD_ENABLE_COMMITMENT = getResString(MESSAGE_FILE, "L_SCCD_ENABLE_COMMITMENT");
	
	public static final String L_SCCD_ENABLE_COMMITMENT_INFO = getResString(MESSAGE_FILE, "L_SCCD_ENABLE_COMMITMENT_INFO");
	
	public static final String L_SCCD_USE_DEFAULT_AE_COMMITMENT = getResString(MESSAGE_FILE, "L_SCCD_USE_DEFAULT_AE_COMMITMENT");
	
	public static final String L_SCCD_USE_SAME_ASSOCIATION_FOR_COMMITMENT = getResString(MESSAGE_FILE, "L_SCCD_USE_SAME_ASSOCIATION_FOR_COMMITMENT");
	
	public static final String L_SCCD_USE_RECEIVED_INFO_COMMITMENT = getResString(MESSAGE_FILE, "L_SCCD_USE_RECEIVED_INFO_COMMITMENT");
	
	public static final String L_EXACT_MATCHING = getResString(MESSAGE_FILE, "L_EXACT_MATCHING");
	
	public static final String L_LOOSE_MATCHING = getResString(MESSAGE_FILE, "L_LOOSE_MATCHING");
	
	public static final String L_PATIENT_MERGE_ON_DICOM_STORAGE = getResString(MESSAGE_FILE, "L_PATIENT_MERGE_ON_DICOM_STORAGE");	
	
	public static final String L_MATCHING_TYPE = getResString(MESSAGE_FILE, "L_MATCHING_TYPE");
	
	public static final String L_DISABLED = getResString(MESSAGE_FILE, "L_DISABLED");	
	
	public static final String L_XDS_TITLE = getResString(MESSAGE_FILE, "L_XDS_TITLE");
	
	public static final String L_ENABLE_XDS_SERVER = getResString(MESSAGE_FILE, "L_ENABLE_XDS_SERVER");
	
	public static final String L_HOME_COMMUNITY_ID = getResString(MESSAGE_FILE, "L_HOME_COMMUNITY_ID");
	
	public static final String L_REPOSITORY_UNIQUE_ID = getResString(MESSAGE_FILE, "L_REPOSITORY_UNIQUE_ID");
	
	public static final String L_XDS_SERVER_PATHS = getResString(MESSAGE_FILE, "L_XDS_SERVER_PATHS");
	
	public static final String L_XDS_SERVER_PORT = getResString(MESSAGE_FILE, "L_XDS_SERVER_PORT");
	
	public static final String L_PIX_TITLE = getResString(MESSAGE_FILE, "L_PIX_TITLE");
	
	public static final String L_ENABLE_PIX_IDENTITY_SOURCE = getResString(MESSAGE_FILE, "L_ENABLE_PIX_IDENTITY_SOURCE");
	
	public static final String L_ENABLE_PIXV3_IDENTITY_SOURCE = getResString(MESSAGE_FILE, "L_ENABLE_PIXV3_IDENTITY_SOURCE");
	
	public static final String L_ENABLE_PIX_SERVER = getResString(MESSAGE_FILE, "L_ENABLE_PIX_SERVER");
	
	public static final String L_PIX_SERVER_PORT = getResString(MESSAGE_FILE, "L_PIX_SERVER_PORT");

	public static final String L_PIXV3_TITLE = getResString(MESSAGE_FILE, "L_PIXV3_TITLE");
	
	public static final String L_ENABLE_PIXV3_SERVER = getResString(MESSAGE_FILE, "L_ENABLE_PIXV3_SERVER");
	
	public static final String L_PIXV3_SERVER_PATH = getResString(MESSAGE_FILE, "L_PIXV3_SERVER_PATH");
	
	public static final String L_PIXV3_SERVER_PORT = getResString(MESSAGE_FILE, "L_PIXV3_SERVER_PORT");
	
	/**
	 * The MSG_ fields hold message text, but this class only fetches it. Any values a caller fills
	 * into that text, and how, are decided where the field is used, not at lookup.
	 */
	public static final String MSG_DICOM_AE_NOT_DEFINED = getResString(MESSAGE_FILE, "MSG_DICOM_AE_NOT_DEFINED");

	public static final String MSG_DICOM_AE_IS_NOT_CORRECTLY_SET_UP = getResString(MESSAGE_FILE, "MSG_DICOM_AE_IS_NOT_CORRECTLY_SET_UP");
	
	public static final String MSG_FAILED_TO_GET_DICOM_AE = getResString(MESSAGE_FILE, "MSG_FAILED_TO_GET_DICOM_AE");

	public static final String L_TITLE_DICOM_SETTINGS = getResString(MESSAGE_FILE, "L_TITLE_DICOM_SETTINGS");

	public static final String L_TITLE_DICOM_PRINTER_SETUP = getResString(MESSAGE_FILE, "L_TITLE_DICOM_PRINTER_SETUP");
	
	public static final String L_TITLE_DICOM_STORAGE_SETUP = getResString(MESSAGE_FILE, "L_TITLE_DICOM_STORAGE_SETUP");

	public static final String L_TITLE_DICOM_WORKLIST_SETUP = getResString(MESSAGE_FILE, "L_TITLE_DICOM_WORKLIST_SETUP");

	public static final String L_TITLE_DICOM_MPPS_SETUP = getResString(MESSAGE_FILE, "L_TITLE_DICOM_MPPS_SETUP");
	
	public static final String L_TITLE_DICOM_QR_SETUP = getResString(MESSAGE_FILE, "L_TITLE_DICOM_QR_SETUP");

	/**
	 * The four L_MAGN_* choice labels, REPLICATE, BILINEAR, CUBIC and NONE, are independent
	 * strings. No enum or index ties them together in this class, so any list built from them
	 * takes its order from the caller.
	 */
	public static final String L_MAGN_REPLICATE = getResString(MESSAGE_FILE, "L_MAGN_REPLICATE");

	public static final String L_MAGN_BILINEAR = getResString(MESSAGE_FILE, "L_MAGN_BILINEAR");

	public static final String L_MAGN_CUBIC = getResString(MESSAGE_FILE, "L_MAGN_CUBIC");

	public static final String L_MAGN_NONE = getResString(MESSAGE_FILE, "L_MAGN_NONE");
	
	public static final String L_ORIENTATION = getResString(MESSAGE_FILE, "L_ORIENTATION");
	
	public static final String L_FILM_SIZE = getResString(MESSAGE_FILE, "L_FILM_SIZE");
	
	public static final String L_MAGN_TYPE = getResString(MESSAGE_FILE, "L_MAGN_TYPE");
	
	public static final String L_SMOOTHING_TYPE = getResString(MESSAGE_FILE, "L_SMOOTHING_TYPE");
	
	public static final String L_MAGN_FACTOR = getResString(MESSAGE_FILE, "L_MAGN_FACTOR");
	
	public static final String L_HEADER_HEIGHT = getResString(MESSAGE_FILE, "L_HEADER_HEIGHT");
	
	public static final String L_FOOTER_HEIGHT = getResString(MESSAGE_FILE, "L_FOOTER_HEIGHT");
	
	public static final String L_ANNOTATION_HEIGHT = getResString(MESSAGE_FILE, "L_ANNOTATION_HEIGHT");
	
	public static final String L_FILM_BOX = getResString(MESSAGE_FILE, "L_FILM_BOX");

	public static final String L_AE_TITLE = getResString(MESSAGE_FILE, "L_AE_TITLE");

	/**
	 * E_MSG_DICOM_UPDATE_FAILED is read exactly like a plain label. The E_ prefix signals nothing
	 * to the lookup, and the field is stored no differently from its neighbours.
	 */
	public static final String E_MSG_DICOM_UPDATE_FAILED = getResString(MESSAGE_FILE, "E_MSG_DICOM_UPDATE_FAILED");
	
	public static final String L_REUSE_ASSOCIATION_FOR_SF = getResString(MESSAGE_FILE, "L_REUSE_ASSOCIATION_FOR_SF");	

	public static final String L_SUPPORT_MF_CT_IMAGES = getResString(MESSAGE_FILE, "L_SUPPORT_MF_CT_IMAGES");	

	public static final String L_SEND_WITH_ROTATION = getResString(MESSAGE_FILE, "L_SEND_WITH_ROTATION");	
	
	public static final String L_SEND_WITH_PROCESSING = getResString(MESSAGE_FILE, "L_SEND_WITH_PROCESSING");	
	
	public static final String L_SEND_WITH_ANNOTATIONS = getResString(MESSAGE_FILE, "L_SEND_WITH_ANNOTATIONS");	
	
	public static final String L_SEND_WITH_LUT = getResString(MESSAGE_FILE, "L_SEND_WITH_LUT");	

	public static final String L_COMMUNICATE_THROUGH_SERVER = getResString(MESSAGE_FILE, "L_COMMUNICATE_THROUGH_SERVER");	

	/**
	 * L_MPPS, L_ENABLE_MPPS, L_MPPS_MAX_RETRIES and L_MPPS_RETRY_INTERVAL are four keys. Any
	 * limits on retries or intervals are enforced elsewhere, since these fields carry only display
	 * text.
	 */
	public static final String L_MPPS = getResString(MESSAGE_FILE, "L_MPPS");	

	public static final String L_ENABLE_MPPS = getResString(MESSAGE_FILE, "L_ENABLE_MPPS");	

	public static final String L_MPPS_MAX_RETRIES = getResString(MESSAGE_FILE, "L_MPPS_MAX_RETRIES");	
	
	public static final String L_MPPS_RETRY_INTERVAL = getResString(MESSAGE_FILE, "L_MPPS_RETRY_INTERVAL");
	
	public static final String L_HIDE_PATIENT_ID_CONFLICT_DLG = getResString(MESSAGE_FILE, "L_HIDE_PATIENT_ID_CONFLICT_DLG");

	public static final String L_DEFAULT_MODALITY = getResString(MESSAGE_FILE, "L_DEFAULT_MODALITY");

	public static final String L_USE_ROMEXIS_SERVER_AET = getResString(MESSAGE_FILE, "L_USE_ROMEXIS_SERVER_AET");	
	
	public static final String L_ALLOW_ONLY_FOR_CURRENT_PATIENT = getResString(MESSAGE_FILE, "L_ALLOW_ONLY_FOR_CURRENT_PATIENT");
	
	public static final String L_AUTOMATIC_FOR_PMBRIDGE_PATIENT = getResString(MESSAGE_FILE, "L_AUTOMATIC_FOR_PMBRIDGE_PATIENT");	
	
	public static final String L_SNAPSHOT = getResString(MESSAGE_FILE, "L_SNAPSHOT");	

	public static final String L_FORCE_SOP_CLASSES = getResString(MESSAGE_FILE, "L_FORCE_SOP_CLASSES");	

	public static final String L_FORCE_MODALITIES = getResString(MESSAGE_FILE, "L_FORCE_MODALITIES");	
	
	public static final String L_GENERAL = getResString(MESSAGE_FILE, "L_GENERAL");	
	
	public static final String L_SOP_CLASS = getResString(MESSAGE_FILE, "L_SOP_CLASS");	
	
	public static final String L_MODALITY = getResString(MESSAGE_FILE, "L_MODALITY");	
	
	public static final String L_STORAGE_COMMITMENT = getResString(MESSAGE_FILE, "L_STORAGE_COMMITMENT");

	/**
	 * Each E_MSG_ field below is fetched once. A caller showing the same error twice gets the same
	 * String object from this field both times.
	 */
	public static final String E_MSG_TEMPLATE_SELECT_FAILED = getResString(MESSAGE_FILE, "E_MSG_TEMPLATE_SELECT_FAILED");	

	public static final String E_MSG_TEMPLATE_UPDATE_FAILED = getResString(MESSAGE_FILE, "E_MSG_TEMPLATE_UPDATE_FAILED");		

	public static final String L_TEMPLATE_PARAM_DLG_TITLE = getResString(MESSAGE_FILE, "L_TEMPLATE_PARAM_DLG_TITLE");	

	public static final String L_VOID = getResString(MESSAGE_FILE, "L_VOID");	
	
	/**
	 * Q_SAVE_SETTINGS and the L_SETTINGS_SAVED variants after it read separate keys.
	 * L_SETTINGS_SAVED_PLEASE_RESTART and L_SETTINGS_SAVED_PLEASE_RESTART_SERVER, further down,
	 * are also distinct entries.
	 */
	public static final String Q_SAVE_SETTINGS = getResString(MESSAGE_FILE, "Q_SAVE_SETTINGS");	

	public static final String L_SETTINGS_SAVED = getResString(MESSAGE_FILE, "L_SETTINGS_SAVED");	
	
	public static final String L_SETTINGS_SAVED_PLEASE_RESTART = getResString(MESSAGE_FILE, "L_SETTINGS_SAVED_PLEASE_RESTART");	
	
	public static final String MSG_FAILED_SAVING_CERTIFICATES = getResString(MESSAGE_FILE, "MSG_FAILED_SAVING_CERTIFICATES");
	
	public static final String L_TAB_MATERIALS = getResString(MESSAGE_FILE, "L_TAB_MATERIALS");

	public static final String L_TAB_LOCAL_SETTINGS = getResString(MESSAGE_FILE, "L_TAB_LOCAL_SETTINGS");	
	
	public static final String L_OUTPUT_FILENAME = getResString(MESSAGE_FILE, "L_OUTPUT_FILENAME");

	public static final String L_TITLE_ADD_CMD_ITEM = getResString(MESSAGE_FILE, "L_TITLE_ADD_CMD_ITEM");

	public static final String MSG_ITEM_ALREADY_ADDED = getResString(MESSAGE_FILE, "MSG_ITEM_ALREADY_ADDED");

	public static final String L_TITLE_SELECT_APP = getResString(MESSAGE_FILE, "L_TITLE_SELECT_APP");

	public static final String L_ADD_ITEM = getResString(MESSAGE_FILE, "L_ADD_ITEM");

	public static final String MSG_APP_ALREADY_DEFINED = getResString(MESSAGE_FILE, "MSG_APP_ALREADY_DEFINED");

	public static final String E_MSG_APP_INSERT_FAILED = getResString(MESSAGE_FILE, "E_MSG_APP_INSERT_FAILED");	

	public static final String E_MSG_APP_UPDATE_FAILED = getResString(MESSAGE_FILE, "E_MSG_APP_UPDATE_FAILED");	

	public static final String MSG_APP_NAME_REQUIRED = getResString(MESSAGE_FILE, "MSG_APP_NAME_REQUIRED");	

	public static final String MSG_PATH_REQUIRED = getResString(MESSAGE_FILE, "MSG_PATH_REQUIRED");		

	public static final String MSG_CMD_REQUIRED = getResString(MESSAGE_FILE, "MSG_CMD_REQUIRED");	
	
	public static final String L_ADD_APP_DEFINITION = getResString(MESSAGE_FILE, "L_ADD_APP_DEFINITION");

	public static final String L_UPDATE_APP_DEFINITION = getResString(MESSAGE_FILE, "L_UPDATE_APP_DEFINITION");

	public static final String L_VOXEL_SIZE = getResString(MESSAGE_FILE, "L_VOXEL_SIZE");

	public static final String MSG_INVALID_VALUE = getResString(MESSAGE_FILE, "MSG_INVALID_VALUE");

	public static final String L_LAUNCH_TARGET_DLG_TITLE = getResString(MESSAGE_FILE, "L_LAUNCH_TARGET_DLG_TITLE");

	/**
	 * The six names from here, MODULE_3D_ENABLED through TEXTURE_QUALITY_3D, have no L_ prefix but
	 * are fetched the same way. Their key literals also lack the prefix, so adding one to the
	 * field name alone would leave the old key in place.
	 */
	public static final String MODULE_3D_ENABLED = getResString(MESSAGE_FILE, "MODULE_3D_ENABLED");

	public static final String RENDERING_3D_ENABLED = getResString(MESSAGE_FILE, "RENDERING_3D_ENABLED");

	public static final String RENDERING_MODE = getResString(MESSAGE_FILE, "RENDERING_MODE");

	public static final String USE_PREVIEW = getResString(MESSAGE_FILE, "USE_PREVIEW");

	public static final String PROMODEL_3D_ENABLED = getResString(MESSAGE_FILE, "PROMODEL_3D_ENABLED");

	public static final String TEXTURE_QUALITY_3D = getResString(MESSAGE_FILE, "TEXTURE_QUALITY_3D");

	/**
	 * L_LOW, L_NORMAL, L_HIGH and L_VERY_HIGH are four unrelated lookups. No numeric level or
	 * ordering is attached to them here.
	 */
	public static final String L_LOW = getResString(MESSAGE_FILE, "L_LOW");

	public static final String L_NORMAL = getResString(MESSAGE_FILE, "L_NORMAL");

	public static final String L_HIGH = getResString(MESSAGE_FILE, "L_HIGH");

	public static final String L_VERY_HIGH = getResString(MESSAGE_FILE, "L_VERY_HIGH");

	public static final String L_TITLE_3D = getResString(MESSAGE_FILE, "L_TITLE_3D");

	public static final String L_VOXEL_SIZE_BETWEEN = getResString(MESSAGE_FILE, "L_VOXEL_SIZE_BETWEEN");

	public static final String L_RECO_SERVER = getResString(MESSAGE_FILE, "L_RECO_SERVER");

	/**
	 * The port and host labels are text only. Any range checking of a port number a user types is
	 * done by other code, since these fields hold only what the bundle returns.
	 */
	public static final String L_HOST_NAME = getResString(MESSAGE_FILE, "L_HOST_NAME");

	public static final String L_PORT_NUM = getResString(MESSAGE_FILE, "L_PORT_NUM");	

	public static final String L_SELFCHECK_PORT_NUM = getResString(MESSAGE_FILE, "L_SELFCHECK_PORT_NUM");

	public static final String L_PORT_NUM_MAX = getResString(MESSAGE_FILE, "L_PORT_NUM_MAX");
	
	public static final String L_CAPTURE_ENABLED = getResString(MESSAGE_FILE, "L_CAPTURE_ENABLED");

	public static final String L_VISO_CAPTURE_ENABLED = getResString(MESSAGE_FILE, "L_VISO_CAPTURE_ENABLED");

	public static final String L_PROSCANNER_CAPTURE_ENABLED = getResString(MESSAGE_FILE, "L_PROSCANNER_CAPTURE_ENABLED");

	public static final String L_PROSCANNER_INSTALLATION_FOLDER = getResString(MESSAGE_FILE, "L_PROSCANNER_INSTALLATION_FOLDER");

	public static final String L_PROSCANNER_2_CAPTURE_ENABLED = getResString(MESSAGE_FILE, "L_PROSCANNER_2_CAPTURE_ENABLED");

	public static final String L_IMPORT_CAMIMAGES_ENABLED = getResString(MESSAGE_FILE, "L_IMPORT_CAMIMAGES_ENABLED");

	public static final String L_USE_EXTERNAL_VIDEOAPP = getResString(MESSAGE_FILE, "L_USE_EXTERNAL_VIDEOAPP");
	
	public static final String L_2D_EMAIL_32BITAPP = getResString(MESSAGE_FILE, "L_2D_EMAIL_32BITAPP");

	public static final String L_REPROCESSING_ENABLED = getResString(MESSAGE_FILE, "L_REPROCESSING_ENABLED");

	public static final String L_ALLOW_CANCEL = getResString(MESSAGE_FILE, "L_ALLOW_CANCEL");

	public static final String L_TITLE_2D = getResString(MESSAGE_FILE, "L_TITLE_2D");

	public static final String L_SELECT = getResString(MESSAGE_FILE, "L_SELECT");

	public static final String L_TITLE_EXT_APPS = getResString(MESSAGE_FILE, "L_TITLE_EXT_APPS");

	public static final String L_EXT_2D_APP = getResString(MESSAGE_FILE, "L_EXT_2D_APP");

	public static final String L_EXT_3D_APP = getResString(MESSAGE_FILE, "L_EXT_3D_APP");

	/**
	 * Every lookup adds to the work done when AdmText is first touched, because all fields are
	 * filled at once. Reading only L_3D_BINNING still runs every getResString call in the class.
	 */
	public static final String L_3D_BINNING = getResString(MESSAGE_FILE, "L_3D_BINNING");

	public static final String L_PMUAPI_ENABLED = getResString(MESSAGE_FILE, "L_PMUAPI_ENABLED");

	public static final String L_SELECT_PMUAPI_UNIT = getResString(MESSAGE_FILE, "L_SELECT_PMUAPI_UNIT");

	public static final String L_NO_PMUAPI_UNIT_SELECTED = getResString(MESSAGE_FILE, "L_NO_PMUAPI_UNIT_SELECTED");

	public static final String L_TITLE_PMUAPI = getResString(MESSAGE_FILE, "L_TITLE_PMUAPI");	
	
	public static final String L_PMUAPI_START_WITHIN_CLIENT = getResString(MESSAGE_FILE, "L_PMUAPI_START_WITHIN_CLIENT");

	public static final String L_CAMCOMM_ENABLED = getResString(MESSAGE_FILE, "L_CAMCOMM_ENABLED");

	public static final String L_COM_PORT = getResString(MESSAGE_FILE, "L_COM_PORT");

	public static final String L_TITLE_INTRA_COMM = getResString(MESSAGE_FILE, "L_TITLE_INTRA_COMM");

	public static final String L_PMBRIDGE_ENABLED = getResString(MESSAGE_FILE, "L_PMBRIDGE_ENABLED");	
	
	public static final String L_PMBRIDGE_ENABLE_DYNPORTS = getResString(MESSAGE_FILE, "L_PMBRIDGE_ENABLE_DYNPORTS");	
	
	public static final String L_PMBRIDGE_BURN_INFO = getResString(MESSAGE_FILE, "L_PMBRIDGE_BURN_INFO");	

	public static final String L_PMBRIDGE_ENABLE_ID_CHANGE = getResString(MESSAGE_FILE, "L_PMBRIDGE_ENABLE_ID_CHANGE");	

	public static final String L_TITLE_PMBRIDGE = getResString(MESSAGE_FILE, "L_TITLE_PMBRIDGE");	

	public static final String L_WS_AE_TITLE = getResString(MESSAGE_FILE, "L_WS_AE_TITLE");	

	public static final String L_STATION_NAME = getResString(MESSAGE_FILE, "L_STATION_NAME");	

	public static final String L_INSTITUTION_NAME = getResString(MESSAGE_FILE, "L_INSTITUTION_NAME");	
	
	public static final String L_INST_DEP_NAME = getResString(MESSAGE_FILE, "L_INST_DEP_NAME");	

	public static final String L_TITLE_PLANSCAN_CONTROL = getResString(MESSAGE_FILE, "L_TITLE_PLANSCAN_CONTROL");

	public static final String L_TITLE_TOUCHPAD_CONTROL = getResString(MESSAGE_FILE, "L_TITLE_TOUCHPAD_CONTROL");

	public static final String L_TITLE_SOLANNA_VISION = getResString(MESSAGE_FILE, "L_TITLE_SOLANNA_VISION");

	public static final String L_ENABLE_REMOTE_CONTROL = getResString(MESSAGE_FILE, "L_ENABLE_REMOTE_CONTROL");

	public static final String L_REMOTE_CONTROL_ADMIN = getResString(MESSAGE_FILE, "L_REMOTE_CONTROL_ADMIN");

	/**
	 * T_PAIRED_DENTAL_UNIT and the long MSG_ name after it follow the same one-key-per-field
	 * pattern. Because the field is public and final, and String is immutable, no caller can alter
	 * the text another caller sees.
	 */
	public static final String T_PAIRED_DENTAL_UNIT = getResString(MESSAGE_FILE, "T_PAIRED_DENTAL_UNIT");

	public static final String MSG_ANOTHER_DEVICE_ALREADY_CONFIGURED_ARE_YOU_SURE = getResString(MESSAGE_FILE, "MSG_ANOTHER_DEVICE_ALREADY_CONFIGURED_ARE_YOU_SURE");

	/**
	 * The tab-separated layout of this and later declarations is whitespace only. These fields are
	 * initialized exactly like the single-space ones above.
	 */
	public static final String	L_EXPORT_ALL_IMAGES_DEFAULT_FOLDER	= getResString(MESSAGE_FILE, "L_EXPORT_ALL_IMAGES_DEFAULT_FOLDER");
	
	public static final String	L_IMPORT_ALL_CAMIMAGES_DEFAULT_FOLDER	= getResString(MESSAGE_FILE, "L_IMPORT_ALL_CAMIMAGES_DEFAULT_FOLDER");
	
	public static final String L_BROWSE = getResString(MESSAGE_FILE, "L_BROWSE");
	
	public static final String L_DEFAULT_FOLDER = getResString(MESSAGE_FILE, "L_DEFAULT_FOLDER");
	
	public static final String MSG_NO_SCSI_DEVICES = getResString(MESSAGE_FILE, "MSG_NO_SCSI_DEVICES");

	public static final String MSG_SELECT_CDR_DEVICE = getResString(MESSAGE_FILE, "MSG_SELECT_CDR_DEVICE");
	
	public static final String L_SCSI_BUS = getResString(MESSAGE_FILE, "L_SCSI_BUS");

	public static final String L_CDR_DEVICE = getResString(MESSAGE_FILE, "L_CDR_DEVICE");

	public static final String L_CDR_LOG_ENABLED = getResString(MESSAGE_FILE, "L_CDR_LOG_ENABLED");
	
	/**
	 * M_PERSON_EXISTS, M_USER_EXISTS, M_GROUP_EXISTS and M_ADUSER_EXISTS each have their own key.
	 * T_USER_EXISTS and T_ADUSER_EXISTS, further down, are different keys again, so a title and a
	 * message are translated separately.
	 */
	public static final String M_PERSON_EXISTS = getResString(MESSAGE_FILE, "M_PERSON_EXISTS");
	
	public static final String M_USER_EXISTS = getResString(MESSAGE_FILE, "M_USER_EXISTS");
	
	public static final String M_GROUP_EXISTS = getResString(MESSAGE_FILE, "M_GROUP_EXISTS");
	
	public static final String M_ADUSER_EXISTS = getResString(MESSAGE_FILE, "M_ADUSER_EXISTS");
	
	public static final String M_USER_NOT_SELECTED = getResString(MESSAGE_FILE, "M_USER_NOT_SELECTED");
	
	public static final String M_UPDATE_ADM_USER = getResString(MESSAGE_FILE, "M_UPDATE_ADM_USER");
	
	public static final String M_DELETE_BUILTIN_USER = getResString(MESSAGE_FILE, "M_DELETE_BUILTIN_USER");	
	
	public static final String Q_DELETE_USER = getResString(MESSAGE_FILE, "Q_DELETE_USER");	
	
	public static final String M_GROUP_NOT_SELECTED = getResString(MESSAGE_FILE, "M_GROUP_NOT_SELECTED");
	
	public static final String M_UPDATE_ADM_GROUP = getResString(MESSAGE_FILE, "M_UPDATE_ADM_GROUP");
	
	public static final String M_INACTIVATE_ADM_GROUP = getResString(MESSAGE_FILE, "M_INACTIVATE_ADM_GROUP");
	
	public static final String Q_INACTIVATE_GROUP = getResString(MESSAGE_FILE, "Q_INACTIVATE_GROUP");
	
	public static final String M_GROUP_NO_PERMISSIONS = getResString(MESSAGE_FILE, "M_GROUP_NO_PERMISSIONS");
	
	public static final String M_INACTIVATE_CURRENT_USER = getResString(MESSAGE_FILE, "M_INACTIVATE_CURRENT_USER");
	
	public static final String Q_GROUP_NO_PERMISSIONS = getResString(MESSAGE_FILE, "Q_GROUP_NO_PERMISSIONS");
	
	public static final String M_PROVIDER_NOT_SELECTED = getResString(MESSAGE_FILE, "M_PROVIDER_NOT_SELECTED");	
	
	public static final String M_TEMPLATE_EXISTS = getResString(MESSAGE_FILE, "M_TEMPLATE_EXISTS");	
	
	public static final String M_SET_IMAGE_TYPES = getResString(MESSAGE_FILE, "M_SET_IMAGE_TYPES");	
	
	public static final String M_NO_PERM_SETTINGS = getResString(MESSAGE_FILE, "M_NO_PERM_SETTINGS");	
	
	/**
	 * T_LOGS, the four TAB_ log and alert fields and T_DEVICE_ALERTS are each looked up on their
	 * own. TAB_ACTIVITY_LOG and TAB_MESSAGE_LOG share no value with L_DICOM_ACTIVITY or
	 * L_MESSAGE_LOG above.
	 */
	public static final String T_LOGS = getResString(MESSAGE_FILE, "T_LOGS");	

	public static final String TAB_ACTIVITY_LOG = getResString(MESSAGE_FILE, "TAB_ACTIVITY_LOG");

	public static final String TAB_MESSAGE_LOG= getResString(MESSAGE_FILE, "TAB_MESSAGE_LOG");

	public static final String TAB_DEVICE_ALERTS = getResString(MESSAGE_FILE, "TAB_DEVICE_ALERTS");

	public static final String TAB_USAGE_ALERTS = getResString(MESSAGE_FILE, "TAB_USAGE_ALERTS");

	public static final String T_DEVICE_ALERTS = getResString(MESSAGE_FILE, "T_DEVICE_ALERTS");	

	/**
	 * L_ACTIVATE_DEACTIVATE, L_ACTIVATE and L_DEACTIVATE are three keys. The combined label is not
	 * built from the two single ones, so all three must exist in the bundle.
	 */
	public static final String L_ACTIVATE_DEACTIVATE = getResString(MESSAGE_FILE, "L_ACTIVATE_DEACTIVATE");
	
	public static final String L_ACTIVATE = getResString(MESSAGE_FILE, "L_ACTIVATE");
	
	public static final String L_DEACTIVATE = getResString(MESSAGE_FILE, "L_DEACTIVATE");
	
	public static final String TT_ACTIVATE = getResString(MESSAGE_FILE, "TT_ACTIVATE");
	
	public static final String L_CONFIGURE = getResString(MESSAGE_FILE, "L_CONFIGURE");
	
	public static final String TT_CONFIGURE = getResString(MESSAGE_FILE, "TT_CONFIGURE");
	
	public static final String T_CONFIGURE = getResString(MESSAGE_FILE, "T_CONFIGURE");

	public static final String T_CONFIGURE_FOR_USER = getResString(MESSAGE_FILE, "T_CONFIGURE_FOR_USER");	
	
	public static final String M_SELECT_LISTENER = getResString(MESSAGE_FILE, "M_SELECT_LISTENER");
	
	public static final String T_ACTIVATE_LISTENER = getResString(MESSAGE_FILE, "T_ACTIVATE_LISTENER");
	
	public static final String	M_NO_EMAIL	= getResString(MESSAGE_FILE, "M_NO_EMAIL");	

	/**
	 * The fields from here to L_CHANGE_PASSWORD are ordinary lookups. Code can reach them only
	 * through this class, because the constructor below is private and the bundle field is not
	 * exposed.
	 */
	public static final String	L_STATE	= getResString(MESSAGE_FILE, "L_STATE");	
	
	public static final String	L_USAGE_ALERT_NAME	= getResString(MESSAGE_FILE, "L_USAGE_ALERT_NAME");	
	
	public static final String	L_TYPE	= getResString(MESSAGE_FILE, "L_TYPE");	

	public static final String	L_MAINTENANCE	= getResString(MESSAGE_FILE, "L_MAINTENANCE");	
	
	public static final String	L_USER	= getResString(MESSAGE_FILE, "L_USER");	
	
	public static final String	T_RESOURCE	= getResString(MESSAGE_FILE, "T_RESOURCE");

	public static final String	L_USER_IS_PROVIDER	= getResString(MESSAGE_FILE, "L_USER_IS_PROVIDER");
	
	public static final String	L_USER_IS_PATIENT	= getResString(MESSAGE_FILE, "L_USER_IS_PATIENT");
	
	public static final String	L_ROLES	= getResString(MESSAGE_FILE, "L_ROLES");
	
	public static final String	L_PROVIDER_TYPE	= getResString(MESSAGE_FILE, "L_PROVIDER_TYPE");
	
	public static final String	L_LISTENS_DEV_ALERTS	= getResString(MESSAGE_FILE, "L_LISTENS_DEV_ALERTS");
	
	public static final String	L_PROPERTIES	= getResString(MESSAGE_FILE, "L_PROPERTIES");
	
	public static final String	L_USER_LOCKING	= getResString(MESSAGE_FILE, "L_USER_LOCKING");
	
	public static final String	L_UNLOCK_USER	= getResString(MESSAGE_FILE, "L_UNLOCK_USER");
	
	public static final String	L_CHANGE_PASSWORD	= getResString(MESSAGE_FILE, "L_CHANGE_PASSWORD");
	
	/**
	 * The twenty-seven language-name fields, from L_ENGLISH to L_PORTUGUESE, are read from the
	 * same bundle as every other label, so each is shown in the bundle's language rather than in
	 * the language it names. Nothing in this class maps them to Locale objects or language codes.
	 */
	public static final String	L_ENGLISH	= getResString(MESSAGE_FILE, "L_ENGLISH");
	
	public static final String	L_GERMAN	= getResString(MESSAGE_FILE, "L_GERMAN");
	
	public static final String	L_JAPAN	= getResString(MESSAGE_FILE, "L_JAPAN");
	
	public static final String	L_CZECH	= getResString(MESSAGE_FILE, "L_CZECH");
	
	public static final String	L_NORWEGIAN	= getResString(MESSAGE_FILE, "L_NORWEGIAN");
	
	public static final String	L_SWEDISH	= getResString(MESSAGE_FILE, "L_SWEDISH");
	
	public static final String	L_SLOVAK	= getResString(MESSAGE_FILE, "L_SLOVAK");
	
	public static final String	L_POLISH	= getResString(MESSAGE_FILE, "L_POLISH");
	
	public static final String	L_ESTONIAN	= getResString(MESSAGE_FILE, "L_ESTONIAN");
	
	public static final String	L_FRENCH	= getResString(MESSAGE_FILE, "L_FRENCH");
	
	public static final String	L_TRAD_CHINESE	= getResString(MESSAGE_FILE, "L_TRAD_CHINESE");
	
	public static final String	L_SIMPL_CHINESE	= getResString(MESSAGE_FILE, "L_SIMPL_CHINESE");
	
	public static final String	L_SPANISH	= getResString(MESSAGE_FILE, "L_SPANISH");

	public static final String	L_DUTCH	= getResString(MESSAGE_FILE, "L_DUTCH");
	
	public static final String	L_HUNGARIAN	= getResString(MESSAGE_FILE, "L_HUNGARIAN");

	public static final String	L_DANISH	= getResString(MESSAGE_FILE, "L_DANISH");

	public static final String	L_FINNISH	= getResString(MESSAGE_FILE, "L_FINNISH");

	public static final String	L_ITALIAN	= getResString(MESSAGE_FILE, "L_ITALIAN");

	public static final String	L_ROMANIAN	= getResString(MESSAGE_FILE, "L_ROMANIAN");

	public static final String	L_RUSSIAN	= getResString(MESSAGE_FILE, "L_RUSSIAN");

	public static final String	L_TURKISH	= getResString(MESSAGE_FILE, "L_TURKISH");

	public static final String	L_LITHUANIAN	= getResString(MESSAGE_FILE, "L_LITHUANIAN");

	public static final String	L_UKRAINIAN	= getResString(MESSAGE_FILE, "L_UKRAINIAN");

	public static final String	L_VIETNAMESE	= getResString(MESSAGE_FILE, "L_VIETNAMESE");

	public static final String	L_THAI	= getResString(MESSAGE_FILE, "L_THAI");
	
	public static final String	L_KOREAN	= getResString(MESSAGE_FILE, "L_KOREAN");

	public static final String	L_PORTUGUESE	= getResString(MESSAGE_FILE, "L_PORTUGUESE");

	/**
	 * T_USER_EXISTS pairs by name with M_USER_EXISTS above, but the two are fetched and stored
	 * independently of each other.
	 */
	public static final String T_USER_EXISTS = getResString(MESSAGE_FILE, "T_USER_EXISTS");
	
	public static final String T_ADUSER_EXISTS = getResString(MESSAGE_FILE, "T_ADUSER_EXISTS");	
	
	public static final String M_GROUP_REQUIRED = getResString(MESSAGE_FILE, "M_GROUP_REQUIRED");	

	public static final String M_INACTIVATE_FAILED = getResString(MESSAGE_FILE, "M_INACTIVATE_FAILED");

	public static final String M_PWD_CHANGE_FAILED = getResString(MESSAGE_FILE, "M_PWD_CHANGE_FAILED");	
	
	public static final String M_USER_WAS_NOT_FOUND = getResString(MESSAGE_FILE, "M_USER_WAS_NOT_FOUND");
	
	public static final String L_REMOVE = getResString(MESSAGE_FILE, "L_REMOVE");	
	
	public static final String L_SAVE_SETTINGS = getResString(MESSAGE_FILE, "L_SAVE_SETTINGS");
	
	/**
	 * L_ALERT_DEFAULT_NAME is read once like the rest. If code uses it as an initial name for new
	 * items, every such item gets the same string from this field.
	 */
	public static final String L_ALERT_DEFAULT_NAME = getResString(MESSAGE_FILE, "L_ALERT_DEFAULT_NAME");	
	
	public static final String L_SETTINGS_SAVED_PLEASE_RESTART_SERVER = getResString(MESSAGE_FILE, "L_SETTINGS_SAVED_PLEASE_RESTART_SERVER");	
	
	public static final String MSG_REMOVE_ALERT_CONFIRMATION = getResString(MESSAGE_FILE, "MSG_REMOVE_ALERT_CONFIRMATION");		

	public static final String E_MSG_SAVE_SETTINGS = getResString(MESSAGE_FILE, "E_MSG_SAVE_SETTINGS");		
	
	/**
	 * The seven TT_ fields from TT_REMOVE_ALERT to TT_ALERT_MSG, plus TT_ACTIVATE and TT_CONFIGURE
	 * above, are fetched like any label. The TT_ prefix does not affect how they are looked up.
	 */
	public static final String TT_REMOVE_ALERT = getResString(MESSAGE_FILE, "TT_REMOVE_ALERT");	
	
	public static final String TT_NEW_ALERT = getResString(MESSAGE_FILE, "TT_NEW_ALERT");	
	
	public static final String TT_SAVE_ALERT = getResString(MESSAGE_FILE, "TT_SAVE_ALERT");	
	
	public static final String TT_ALERT_NAME = getResString(MESSAGE_FILE, "TT_ALERT_NAME");		
	
	public static final String TT_ALERT_TYPE = getResString(MESSAGE_FILE, "TT_ALERT_TYPE");			
	
	public static final String TT_ALERT_CATEGORY = getResString(MESSAGE_FILE, "TT_ALERT_CATEGORY");			
	
	public static final String TT_ALERT_MSG = getResString(MESSAGE_FILE, "TT_ALERT_MSG");				
	
	public static final String T_ALERT_PARAMS = getResString(MESSAGE_FILE, "T_ALERT_PARAMS");	
	
	public static final String L_ALERT_TYPE_USER = getResString(MESSAGE_FILE, "L_ALERT_TYPE_USER");		
	
	public static final String L_ALERT_TYPE_MAINTENANCE = getResString(MESSAGE_FILE, "L_ALERT_TYPE_MAINTENANCE");			
	
	public static final String L_ALERT_NAME = getResString(MESSAGE_FILE, "L_ALERT_NAME");	
	
	public static final String L_ALERT_MSG = getResString(MESSAGE_FILE, "L_ALERT_MSG");	
	
	public static final String L_ALERT_TYPE = getResString(MESSAGE_FILE, "L_ALERT_TYPE");	
	
	public static final String L_ALERT_INSTR = getResString(MESSAGE_FILE, "L_ALERT_INSTR");	
	
	/**
	 * L_USED_MORE_THAN, L_SELECTED_MORE_THAN, L_ACTIVATED_MORE_THAN, L_TIMES_IN, L_SECONDS and
	 * L_HOUR are separate fragments. This class never joins them, so the word order of any
	 * combined sentence is set by the caller.
	 */
	public static final String L_USED_MORE_THAN = getResString(MESSAGE_FILE, "L_USED_MORE_THAN");		
	
	public static final String L_SELECTED_MORE_THAN = getResString(MESSAGE_FILE, "L_SELECTED_MORE_THAN");		

	public static final String L_ACTIVATED_MORE_THAN = getResString(MESSAGE_FILE, "L_ACTIVATED_MORE_THAN");		
	
	public static final String L_TIMES_IN = getResString(MESSAGE_FILE, "L_TIMES_IN");		

	public static final String L_SECONDS = getResString(MESSAGE_FILE, "L_SECONDS");		

	public static final String L_HOUR = getResString(MESSAGE_FILE, "L_HOUR");

	public static final String L_SHOW_3M_IMPORT_IN_CADCAM = getResString(MESSAGE_FILE, "L_SHOW_3M_IMPORT_IN_CADCAM");		

	/**
	 * The licensed-feature labels from here to L_ICON_IMAGE_PATH only hold text. Whether a feature
	 * is actually licensed is not decided by anything in this class.
	 */
	public static final String L_TITLE_LICENCED_FEATURES = getResString(MESSAGE_FILE, "L_TITLE_LICENCED_FEATURES");
	
	public static final String	L_ENABLE_RADIOLOGICAL_FINDINGS_MODULE	= getResString(MESSAGE_FILE, "L_ENABLE_RADIOLOGICAL_FINDINGS_MODULE");
	
	public static final String	L_EXPORT_PREMIUM_DATA	= getResString(MESSAGE_FILE, "L_EXPORT_PREMIUM_DATA");
	
	public static final String	L_EXPORT_3SHAPE_DATA	= getResString(MESSAGE_FILE, "L_EXPORT_3SHAPE_DATA");
	
	public static final String	L_EXPORT_ROCK_LAB	= getResString(MESSAGE_FILE, "L_EXPORT_ROCK_LAB");
	
	public static final String	L_EXPORT_TRUABUTMENT	= getResString(MESSAGE_FILE, "L_EXPORT_TRUABUTMENT");
	
	public static final String	L_EXPORT_SIM_TO_CARE	= getResString(MESSAGE_FILE, "L_EXPORT_SIM_TO_CARE");	
	
	public static final String	L_SHOW_3D_LAUNCH_PRESETS	= getResString(MESSAGE_FILE, "L_SHOW_3D_LAUNCH_PRESETS");
	
	public static final String	L_SHOW_DDX_CLOUD_BTN	= getResString(MESSAGE_FILE, "L_SHOW_DDX_CLOUD_BTN");
	
	public static final String	L_SHOW_PM_ONLINE_SERVICES_BTN	= getResString(MESSAGE_FILE, "L_SHOW_PM_ONLINE_SERVICES_BTN");
	
	public static final String	L_CHOOSE_LAB_LAUNCH	= getResString(MESSAGE_FILE, "L_CHOOSE_LAB_LAUNCH");
	
	public static final String	MSG_ERROR_SAVING_ICON_IMAGE	= getResString(MESSAGE_FILE, "MSG_ERROR_SAVING_ICON_IMAGE");
	
	public static final String	L_LOAD_IMAGE_FOR_ICON	= getResString(MESSAGE_FILE, "L_LOAD_IMAGE_FOR_ICON");
	
	public static final String	L_LAB_WEB_PORTAL_URL	= getResString(MESSAGE_FILE, "L_LAB_WEB_PORTAL_URL");
	
	public static final String	L_ICON_IMAGE_PATH	= getResString(MESSAGE_FILE, "L_ICON_IMAGE_PATH");
	
	/**
	 * The HL7 labels start here. As with the DICOM group, L_TITLE_HL7_SETTINGS and the unprefixed
	 * HL7 field near the top are separate keys with separate values.
	 */
	public static final String	L_TITLE_HL7_SETTINGS	= getResString(MESSAGE_FILE, "L_TITLE_HL7_SETTINGS");	
	
	public static final String	L_TITLE_HL7_GENERAL	= getResString(MESSAGE_FILE, "L_TITLE_HL7_GENERAL");	
	
	public static final String	L_FACILITY_NAMESPACE	= getResString(MESSAGE_FILE, "L_FACILITY_NAMESPACE");	
	
	public static final String	L_FACILITY_UNIVERSALID	= getResString(MESSAGE_FILE, "L_FACILITY_UNIVERSALID");	
	
	/**
	 * L_FACILITY_NAMESPACE_INVALID and L_FACILITY_UNIVERSALID_INVALID are message texts. No
	 * validation rule is kept here, and the checks they report are made elsewhere.
	 */
	public static final String	L_FACILITY_NAMESPACE_INVALID	= getResString(MESSAGE_FILE, "L_FACILITY_NAMESPACE_INVALID");	
	
	public static final String	L_FACILITY_UNIVERSALID_INVALID	= getResString(MESSAGE_FILE, "L_FACILITY_UNIVERSALID_INVALID");
	
	public static final String	L_OTHER_FACILITIES	= getResString(MESSAGE_FILE, "L_OTHER_FACILITIES");	
	
	public static final String	L_OTHER_FACILITY	= getResString(MESSAGE_FILE, "L_OTHER_FACILITY");	
	
	public static final String	L_CONFIRM_DELETE_FACILITY	= getResString(MESSAGE_FILE, "L_CONFIRM_DELETE_FACILITY");	
	
	public static final String	L_FAILED_DELETE_FACILITY	= getResString(MESSAGE_FILE, "L_FAILED_DELETE_FACILITY");
	
	public static final String	L_IDENTIFIER_DOMAINS	= getResString(MESSAGE_FILE, "L_IDENTIFIER_DOMAINS");
	
	public static final String	T_IDENTIFIER_DOMAIN	= getResString(MESSAGE_FILE, "T_IDENTIFIER_DOMAIN");	
	
	public static final String	E_NEW_IDENTIFIER_DOMAIN	= getResString(MESSAGE_FILE, "E_NEW_IDENTIFIER_DOMAIN");	
	
	public static final String	E_UPDATE_IDENTIFIER_DOMAIN	= getResString(MESSAGE_FILE, "E_UPDATE_IDENTIFIER_DOMAIN");	
	
	public static final String	T_DELETE_IDENTIFIER_DOMAIN	= getResString(MESSAGE_FILE, "T_DELETE_IDENTIFIER_DOMAIN");	
	
	public static final String	E_DELETE_IDENTIFIER_DOMAIN	= getResString(MESSAGE_FILE, "E_DELETE_IDENTIFIER_DOMAIN");	
	
	/**
	 * The key literal here matches the field name exactly, letter for letter. The bundle entry
	 * must be spelled the same way for the lookup to find it.
	 */
	public static final String	W_INCORRECT_UNVERSAL_ID	= getResString(MESSAGE_FILE, "W_INCORRECT_UNVERSAL_ID");
	
	/**
	 * The four *_TLS fields after the two ORM fields, together with L_ENABLE_TLS further down, are
	 * five separate keys. Turning TLS on or off is not linked to any of these strings.
	 */
	public static final String	L_ENABLE_ORM	= getResString(MESSAGE_FILE, "L_ENABLE_ORM");	

	public static final String	L_ORM_SERVER_PORT	= getResString(MESSAGE_FILE, "L_ORM_SERVER_PORT");
	
	public static final String	L_ENABLE_XDS_SERVEL_TLS	= getResString(MESSAGE_FILE, "L_ENABLE_XDS_SERVEL_TLS");	
	
	public static final String	L_ENABLE_PIX_SERVER_TLS	= getResString(MESSAGE_FILE, "L_ENABLE_PIX_SERVER_TLS");	
	
	public static final String	L_ENABLE_PIXV3_SERVER_TLS	= getResString(MESSAGE_FILE, "L_ENABLE_PIXV3_SERVER_TLS");	
	
	public static final String	L_ENABLE_ORM_SERVER_TLS	= getResString(MESSAGE_FILE, "L_ENABLE_ORM_SERVER_TLS");
	
	public static final String	L_NAMESPACE_ID	= getResString(MESSAGE_FILE, "L_NAMESPACE_ID");	
	
	public static final String	L_UNIVERSAL_ID	= getResString(MESSAGE_FILE, "L_UNIVERSAL_ID");	
	
	public static final String	L_UNIVERSAL_ID_TYPE	= getResString(MESSAGE_FILE, "L_UNIVERSAL_ID_TYPE");	

	public static final String	L_SUPPORTED_IHE_ACTORS	= getResString(MESSAGE_FILE, "L_SUPPORTED_IHE_ACTORS");	
	
	public static final String	L_DELETE_IHE_ACTOR	= getResString(MESSAGE_FILE, "L_DELETE_IHE_ACTOR");	
	
	public static final String	L_DELETE_IHE_ACTOR_ERROR	= getResString(MESSAGE_FILE, "L_DELETE_IHE_ACTOR_ERROR");
	
	public static final String	L_OTHER_FACILITY_UPDATE_FAIL	= getResString(MESSAGE_FILE, "L_OTHER_FACILITY_UPDATE_FAIL");	
	
	public static final String	L_OTHER_FACILITY_INSERT_FAIL	= getResString(MESSAGE_FILE, "L_OTHER_FACILITY_INSERT_FAIL");	
	
	/**
	 * L_UNIVERSAL_ID_INVALID and L_NAMESPACE_ID_INVALID differ from the L_FACILITY_*_INVALID pair
	 * above. Each pair reads its own keys, so changing one pair's text does not change the other.
	 */
	public static final String	L_UNIVERSAL_ID_INVALID	= getResString(MESSAGE_FILE, "L_UNIVERSAL_ID_INVALID");
	
	public static final String	L_NAMESPACE_ID_INVALID	= getResString(MESSAGE_FILE, "L_NAMESPACE_ID_INVALID");
	
	public static final String	L_TITLE_IHE_ACTOR	= getResString(MESSAGE_FILE, "L_TITLE_IHE_ACTOR");	
	
	public static final String	L_ACTOR_TYPE	= getResString(MESSAGE_FILE, "L_ACTOR_TYPE");	
	
	public static final String	L_ACTOR_TYPE_TAKEN	= getResString(MESSAGE_FILE, "L_ACTOR_TYPE_TAKEN");	
	
	public static final String	L_CREATE_ACTOR_FAIL	= getResString(MESSAGE_FILE, "L_CREATE_ACTOR_FAIL");	
	
	/**
	 * L_URI, L_IP_ADDRESS, L_PORT and the L_INVALID_* fields after them hold only text. Checks on
	 * a URI, address or port value are made outside this class.
	 */
	public static final String	L_URI	= getResString(MESSAGE_FILE, "L_URI");	
	
	public static final String	L_IP_ADDRESS	= getResString(MESSAGE_FILE, "L_IP_ADDRESS");	
	
	public static final String	L_INVALID_IP_ADDRESS	= getResString(MESSAGE_FILE, "L_INVALID_IP_ADDRESS");	
	
	public static final String	L_PORT	= getResString(MESSAGE_FILE, "L_PORT");	
	
	public static final String	L_ENABLE_TLS	= getResString(MESSAGE_FILE, "L_ENABLE_TLS");	
	
	public static final String	L_INVALID_PORT	= getResString(MESSAGE_FILE, "L_INVALID_PORT");	
	
	public static final String	L_URI_NOT_VALID_START	= getResString(MESSAGE_FILE, "L_URI_NOT_VALID_START");	
	
	public static final String	L_INVALID_URI	= getResString(MESSAGE_FILE, "L_INVALID_URI");
	
	public static final String	L_ALLOWED_ONLY	= getResString(MESSAGE_FILE, "L_ALLOWED_ONLY");

	public static final String	L_3D_PRINTER_EXPORT_FOLDER	= getResString(MESSAGE_FILE, "L_3D_PRINTER_EXPORT_FOLDER");
	
	public static final String	L_SEND_RECEIVE_IMAGES	= getResString(MESSAGE_FILE, "L_SEND_RECEIVE_IMAGES");	
	
	// auto-import settings
	public static final String	L_ENABLE_AUTO_IMPORT	= getResString(MESSAGE_FILE, "L_ENABLE_AUTO_IMPORT");
	
	/**
	 * Like L_ENABLE_AUTO_IMPORT just above, each L_AUTO_IMPORT_* field reads a key equal to its
	 * own name. All fourteen are fetched in the same class initialization as the fields at the
	 * top, not when auto-import first runs.
	 */
	public static final String	L_AUTO_IMPORT_DIRECTORY	= getResString(MESSAGE_FILE, "L_AUTO_IMPORT_DIRECTORY");
	
	public static final String	L_AUTO_IMPORT_DELETE	= getResString(MESSAGE_FILE, "L_AUTO_IMPORT_DELETE");
	
	public static final String	L_AUTO_IMPORT_POLL	= getResString(MESSAGE_FILE, "L_AUTO_IMPORT_POLL");
	
	public static final String	L_AUTO_IMPORT_BACKGROUND	= getResString(MESSAGE_FILE, "L_AUTO_IMPORT_BACKGROUND");
	
	public static final String	L_AUTO_IMPORT_NOT_SHOW	= getResString(MESSAGE_FILE, "L_AUTO_IMPORT_NOT_SHOW");
	
	public static final String	L_AUTO_IMPORT_SHOW_IMPORT	= getResString(MESSAGE_FILE, "L_AUTO_IMPORT_SHOW_IMPORT");
	
	public static final String	L_AUTO_IMPORT_SHOW_NOTIFICATION	= getResString(MESSAGE_FILE, "L_AUTO_IMPORT_SHOW_NOTIFICATION");
	
	public static final String	L_AUTO_IMPORT_LABEL	= getResString(MESSAGE_FILE, "L_AUTO_IMPORT_LABEL");
	
	public static final String	L_AUTO_IMPORT_SELECT_FOLDER	= getResString(MESSAGE_FILE, "L_AUTO_IMPORT_SELECT_FOLDER");
	
	public static final String	L_AUTO_IMPORT_HEADER	= getResString(MESSAGE_FILE, "L_AUTO_IMPORT_HEADER");
	
	public static final String	L_AUTO_IMPORT_NOTIFICATION	= getResString(MESSAGE_FILE, "L_AUTO_IMPORT_NOTIFICATION");
	
	public static final String	L_AUTO_IMPORT_NOTIFICATION_TEXT	= getResString(MESSAGE_FILE, "L_AUTO_IMPORT_NOTIFICATION_TEXT");

	public static final String	L_AUTO_IMPORT_INVALID_IMAGE	= getResString(MESSAGE_FILE, "L_AUTO_IMPORT_INVALID_IMAGE");
	
	public static final String	L_AUTO_IMPORT_FAILURE	= getResString(MESSAGE_FILE, "L_AUTO_IMPORT_FAILURE");
	
	public static final String	L_AUTO_IMPORT_EMPTYFILE	= getResString(MESSAGE_FILE, "L_AUTO_IMPORT_EMPTYFILE");
	
	public static final String	L_AUTO_IMPORT_IMAGES_FROM_BUFFER_TEXT	= getResString(MESSAGE_FILE, "L_AUTO_IMPORT_IMAGES_FROM_BUFFER_TEXT");
	
	public static final String	L_AUTO_IMPORT_POLL_WARNING	= getResString(MESSAGE_FILE, "L_AUTO_IMPORT_POLL_WARNING");	
		
	/**
	 * L_NOT_SET is stored like any other label. Code that compares a user value with it is
	 * comparing against translated text that can differ between bundles.
	 */
	public static final String	L_NOT_SET	= getResString(MESSAGE_FILE, "L_NOT_SET");		
	
	public static final String	L_APPLICATION_NAMESPACE	= getResString(MESSAGE_FILE, "L_APPLICATION_NAMESPACE");		
	
	public static final String	L_APPLICATION_UID	= getResString(MESSAGE_FILE, "L_APPLICATION_UID");		
	
	public static final String	L_SENDER_ROOT_ID	= getResString(MESSAGE_FILE, "L_SENDER_ROOT_ID");		
	
	public static final String	L_PROFILES	= getResString(MESSAGE_FILE, "L_PROFILES");
	
	public static final String	L_ACTOR_TYPES	= getResString(MESSAGE_FILE, "L_ACTOR_TYPES");
	
	/**
	 * This is the last constant. A new one can go anywhere after MESSAGE_FILE; it just adds one
	 * more lookup when the class initializes, and its key literal should match its field name to
	 * keep the pattern used throughout.
	 */
	public static final String	L_INVALID_ROOT_ID	= getResString(MESSAGE_FILE, "L_INVALID_ROOT_ID");	

	/**
	 * The only constructor is private, so no other class can create an AdmText. Subclasses outside
	 * this class cannot compile either, because they would have to call a superclass constructor
	 * and this is the only one.
	 */
	private AdmText() {
		// This explicit call compiles only if RxRes has a no-argument constructor that this class
		// can access.
		super();
	}
}
