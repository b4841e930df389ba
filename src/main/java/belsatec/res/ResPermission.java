/*
 * Loads the display text for each permission, its help text, the module-access labels and the
 * group titles from one resource bundle, and keeps them as public static final strings. All values
 * are read once, in the static initializer, when the JVM first initializes the class, for example
 * on the first read of any of these fields. After that they cannot change. The class has no
 * methods of its own: the lookups go through the getResBundle and getResString helpers inherited
 * from RxRes, and callers only read the fields.
 */
package belsatec.res;

import java.util.ResourceBundle;

import ralradex.tools.RxRes;

/**
 * Every field below is a blank final, so the compiler requires the static block to assign each one
 * exactly once. Adding a field without an assignment there, or assigning one twice, fails to
 * compile.
 */
public class ResPermission extends RxRes {

	/**
	 * Each permission label such as PERM_ALL is paired with a field of the same name plus _HELP.
	 * Both are filled from bundle keys spelled the same as the field names, so PERM_ALL reads key
	 * PERM_ALL and PERM_ALL_HELP reads key PERM_ALL_HELP.
	 */
	public final static String PERM_ALL;
	public final static String PERM_ALL_HELP;
	public final static String MANAGE_USERS;
	public final static String MANAGE_USERS_HELP;
	public final static String MANAGE_GLOBAL_SETTINGS;
	public final static String MANAGE_GLOBAL_SETTINGS_HELP;
	public final static String MANAGE_MATERIALS;
	public final static String MANAGE_MATERIALS_HELP;
	public final static String VIEW_CLINIC_STATUS;
	public final static String VIEW_CLINIC_STATUS_HELP;
	public final static String CONFIGURE_CLINIC;
	public final static String CONFIGURE_CLINIC_HELP;
	public final static String VIEW_OWN_DEVICE;
	public final static String VIEW_OWN_DEVICE_HELP;
	public final static String VIEW_ALL_DEVICES;
	public final static String VIEW_ALL_DEVICES_HELP;
	public final static String VIEW_DIAGNOSTIC_LOG;
	public final static String VIEW_DIAGNOSTIC_LOG_HELP;
	public final static String VIEW_DEVICE_SUMMARY;
	public final static String VIEW_DEVICE_SUMMARY_HELP;
	public final static String EDIT_SERVICE_HISTORY;
	public final static String EDIT_SERVICE_HISTORY_HELP;
	public final static String VIEW_REPORTS;
	public final static String VIEW_REPORTS_HELP;
	public final static String CONFIGURE_REPORTS;
	public final static String CONFIGURE_REPORTS_HELP;
	public final static String ASSIGN_PATIENTS;
	public final static String ASSIGN_PATIENTS_HELP;
	public final static String MANAGE_TEMPLATE_PATIENTS;
	public final static String MANAGE_TEMPLATE_PATIENTS_HELP;
	public final static String VIEW_PATIENTS;
	public final static String VIEW_PATIENTS_HELP;
	public final static String UPDATE_PATIENTS;
	public final static String UPDATE_PATIENTS_HELP;
	public final static String VIEW_ALL_PATIENTS;
	public final static String VIEW_ALL_PATIENTS_HELP;
	public final static String UPDATE_ALL_PATIENTS;
	public final static String UPDATE_ALL_PATIENTS_HELP;
	/**
	 * The field name and its bundle key share the same spelling, PRINT_DEMOGRAPHCIS. Renaming the
	 * field alone leaves the lookup unchanged; the key string in the static block has to be edited
	 * separately, together with the bundle data.
	 */
	public final static String PRINT_DEMOGRAPHCIS;
	public final static String PRINT_DEMOGRAPHCIS_HELP;
	public final static String ADD_PATIENTS;
	public final static String ADD_PATIENTS_HELP;
	public final static String INACTIVATE_PATIENTS;
	public final static String INACTIVATE_PATIENTS_HELP;
	public final static String MANAGE_CLINICAL_CONTENT;
	public final static String MANAGE_CLINICAL_CONTENT_HELP;
	public final static String VIEW_CLINICAL_INFO;
	public final static String VIEW_CLINICAL_INFO_HELP;
	public final static String UPDATE_CLINICAL_INFO;
	public final static String UPDATE_CLINICAL_INFO_HELP;
	public final static String PRINT_CLINICAL_INFO;
	public final static String PRINT_CLINICAL_INFO_HELP;
	/**
	 * From here the labels are declared in one run and their _HELP partners further down.
	 * Declaration order has no effect on the values, because all of them are assigned in the
	 * static block.
	 */
	public final static String MANAGE_TEMPLATES;
	public final static String CAPTURE_XRAY;
	public final static String IMPORT_IMAGE;
	public final static String EXPORT_IMAGE;
	public final static String CAPTURE_XRAY_WITHOUT_APPROVAL;
	public final static String CAPTURE_XRAY_WITHOUT_APPROVAL_FOR_VIRTUAL;
	public final static String INACTIVATE_IMAGE;
	public final static String DELETE_IMAGE;
	public final static String MOVE_IMAGE;
	public final static String DELETE_STUDY;
	public final static String CAPTURE_TWAIN;
	public final static String APPROVE_CLINICAL_INFO;
	public final static String BYPASS_MDH_REVIEW;
	public final static String RECORD_WITHOUT_TXPLAN;
	public final static String PERM_BYPASS_IMG_INTERPR_LOCKDOWN;
	public final static String VIEW_WORKLIST;
	public final static String VIEW_QR;
	public final static String FIND_BY_IMAGE;
	/**
	 * Help texts for the imaging and template labels declared above. CAPTURE_TWAIN,
	 * BYPASS_MDH_REVIEW, RECORD_WITHOUT_TXPLAN and PERM_BYPASS_IMG_INTERPR_LOCKDOWN get their help
	 * fields later, in the block just before the static initializer.
	 */
	public final static String MANAGE_TEMPLATES_HELP;
	public final static String CAPTURE_XRAY_HELP;
	public final static String IMPORT_IMAGE_HELP;
	public final static String EXPORT_IMAGE_HELP;
	public final static String CAPTURE_XRAY_WITHOUT_APPROVAL_HELP;
	public final static String CAPTURE_XRAY_WITHOUT_APPROVAL_FOR_VIRTUAL_HELP;
	public final static String INACTIVATE_IMAGE_HELP;
	public final static String DELETE_IMAGE_HELP;
	public final static String MOVE_IMAGE_HELP;
	public final static String DELETE_STUDY_HELP;
	public final static String APPROVE_CLINICAL_INFO_HELP;
	public final static String VIEW_WORKLIST_HELP;
	public final static String VIEW_QR_HELP;
	public final static String FIND_BY_IMAGE_HELP;
	
	
	/**
	 * Module access labels; each one is looked up under a key equal to its field name.
	 */
	public final static String ACCESS_PATIENTS;
    public final static String ACCESS_FILES;
    public final static String ACCESS_BOOK;
    public final static String ACCESS_RECORD;
    public final static String ACCESS_2D_IMAGING;
    public final static String ACCESS_3D_IMAGING;
    public final static String ACCESS_CLINIC;
    public final static String ACCESS_REPORT;
    public final static String ACCESS_ADMIN;
    /**
     * ACCESS_SMILE_DESIGN and ACCESS_CADCAM have no matching _HELP field, unlike the other access
     * labels, so only their labels are read from the bundle.
     */
    public final static String ACCESS_SMILE_DESIGN;
    public final static String ACCESS_CADCAM;
    public final static String ACCESS_PATIENTS_HELP;
    public final static String ACCESS_FILES_HELP;
    public final static String ACCESS_BOOK_HELP;
    public final static String ACCESS_RECORD_HELP;
    public final static String ACCESS_2D_IMAGING_HELP;
    public final static String ACCESS_3D_IMAGING_HELP;
    public final static String ACCESS_CLINIC_HELP;
    public final static String ACCESS_REPORT_HELP;
    public final static String ACCESS_ADMIN_HELP;
	
	/**
	 * Group titles, read from keys equal to their field names. Unlike the permission entries, they
	 * have no _HELP partners.
	 */
	public final static String TITLE_ADMINISTRATIVE_GROUP;
	public final static String TITLE_REPORTING_GROUP;
	public final static String TITLE_PATIENT_MANAGEMENT_GROUP;
	public final static String TITLE_PATIENT_QUERIES_GROUP;
	public final static String TITLE_CLINIC_MANAGEMENT_GROUP;
	public final static String TITLE_CLINICAL_INFORMATION_GROUP;
	public final static String TITLE_IMAGING_GROUP;
	public final static String TITLE_MODULES_GROUP;

    /**
     * Help texts for labels declared further up. They are placed here only by declaration order,
     * which does not affect loading.
     */
    public final static String BYPASS_MDH_REVIEW_HELP;
    public final static String RECORD_WITHOUT_TXPLAN_HELP;
    public final static String PERM_BYPASS_IMG_INTERPR_LOCKDOWN_HELP;
	public final static String CAPTURE_TWAIN_HELP;
	/**
	 * MANAGE_TOOLBARS and UNLOCK_IMAGE each keep their help field next to them, and both pairs are
	 * assigned at the end of the static block.
	 */
	public final static String MANAGE_TOOLBARS;
	public final static String MANAGE_TOOLBARS_HELP;
	public final static String UNLOCK_IMAGE;
	public final static String UNLOCK_IMAGE_HELP;
	
	
   static {
       // The base name passed to getResBundle is this class's own fully qualified name. The bundle
       // obtained for it is the source of every value assigned below.
       String MESSAGE_FILE = "belsatec.res.ResPermission";
       // RES is local to this block, so the class keeps only the strings read from it and no
       // reference to the bundle itself.
       ResourceBundle RES = getResBundle(MESSAGE_FILE);

	// If getResBundle or any getResString call here throws an exception, class initialization
	// fails with ExceptionInInitializerError. Every later use of ResPermission in the same class
	// loader then fails with NoClassDefFoundError.
	PERM_ALL				    =       getResString(RES, "PERM_ALL");
	MANAGE_USERS			    =       getResString(RES, "MANAGE_USERS");
	MANAGE_GLOBAL_SETTINGS      =       getResString(RES, "MANAGE_GLOBAL_SETTINGS");
	MANAGE_MATERIALS		    =       getResString(RES, "MANAGE_MATERIALS");
	VIEW_CLINIC_STATUS		    =       getResString(RES, "VIEW_CLINIC_STATUS");
	CONFIGURE_CLINIC		    =       getResString(RES, "CONFIGURE_CLINIC");
	VIEW_OWN_DEVICE		    	=       getResString(RES, "VIEW_OWN_DEVICE");
	VIEW_ALL_DEVICES		    =       getResString(RES, "VIEW_ALL_DEVICES");
	VIEW_DIAGNOSTIC_LOG		    =       getResString(RES, "VIEW_DIAGNOSTIC_LOG");
	VIEW_DEVICE_SUMMARY		    =       getResString(RES, "VIEW_DEVICE_SUMMARY");
	EDIT_SERVICE_HISTORY	    =       getResString(RES, "EDIT_SERVICE_HISTORY");
	VIEW_REPORTS			    =       getResString(RES, "VIEW_REPORTS");
	CONFIGURE_REPORTS		    =       getResString(RES, "CONFIGURE_REPORTS");
	ASSIGN_PATIENTS		    	=       getResString(RES, "ASSIGN_PATIENTS");
	MANAGE_TEMPLATE_PATIENTS    =       getResString(RES, "MANAGE_TEMPLATE_PATIENTS");
	VIEW_PATIENTS		        =       getResString(RES, "VIEW_PATIENTS");
	UPDATE_PATIENTS		        =       getResString(RES, "UPDATE_PATIENTS");
	VIEW_ALL_PATIENTS	        =       getResString(RES, "VIEW_ALL_PATIENTS");
	UPDATE_ALL_PATIENTS	        =       getResString(RES, "UPDATE_ALL_PATIENTS");
	PRINT_DEMOGRAPHCIS	        =       getResString(RES, "PRINT_DEMOGRAPHCIS");
	ADD_PATIENTS		        =       getResString(RES, "ADD_PATIENTS");
	INACTIVATE_PATIENTS	        =       getResString(RES, "INACTIVATE_PATIENTS");
	MANAGE_CLINICAL_CONTENT     =       getResString(RES, "MANAGE_CLINICAL_CONTENT");
	VIEW_CLINICAL_INFO	        =       getResString(RES, "VIEW_CLINICAL_INFO");
	UPDATE_CLINICAL_INFO	    =       getResString(RES, "UPDATE_CLINICAL_INFO");
	PRINT_CLINICAL_INFO	        =       getResString(RES, "PRINT_CLINICAL_INFO");
	MANAGE_TEMPLATES	        =       getResString(RES, "MANAGE_TEMPLATES");
	CAPTURE_XRAY		        =       getResString(RES, "CAPTURE_XRAY");
	IMPORT_IMAGE        	    =       getResString(RES, "IMPORT_IMAGE");
	EXPORT_IMAGE        	    =       getResString(RES, "EXPORT_IMAGE");
	// Assignment order only matters to the compiler's definite-assignment check. No field here
	// reads another, so these lines can be reordered freely.
	CAPTURE_XRAY_WITHOUT_APPROVAL			    =       getResString(RES, "CAPTURE_XRAY_WITHOUT_APPROVAL");
	CAPTURE_XRAY_WITHOUT_APPROVAL_FOR_VIRTUAL	=       getResString(RES, "CAPTURE_XRAY_WITHOUT_APPROVAL_FOR_VIRTUAL");
	INACTIVATE_IMAGE                            =       getResString(RES, "INACTIVATE_IMAGE");
	DELETE_IMAGE        	                    =       getResString(RES, "DELETE_IMAGE");
	MOVE_IMAGE        	                        =       getResString(RES, "MOVE_IMAGE");
	DELETE_STUDY        	                    =       getResString(RES, "DELETE_STUDY");
	APPROVE_CLINICAL_INFO                       =       getResString(RES, "APPROVE_CLINICAL_INFO");
	BYPASS_MDH_REVIEW                           =       getResString(RES, "BYPASS_MDH_REVIEW");
	RECORD_WITHOUT_TXPLAN                       =       getResString(RES, "RECORD_WITHOUT_TXPLAN");
	PERM_BYPASS_IMG_INTERPR_LOCKDOWN            =       getResString(RES, "PERM_BYPASS_IMG_INTERPR_LOCKDOWN");
	VIEW_WORKLIST                               =       getResString(RES, "VIEW_WORKLIST");
	VIEW_QR                                     =       getResString(RES, "VIEW_QR");
	// Unlike the rest, this field's key does not match its name: FIND_BY_IMAGE is read from key
	// VIEW_FIND_BY_IMAGE. Searching the bundle data for the field name will not find its entry.
	FIND_BY_IMAGE                               =       getResString(RES, "VIEW_FIND_BY_IMAGE");
	
	// The access labels are assigned here; their help texts are read further down, after the group
	// titles and the other help texts.
	ACCESS_PATIENTS                             =       getResString(RES, "ACCESS_PATIENTS");
	ACCESS_FILES                                =       getResString(RES, "ACCESS_FILES");
	ACCESS_BOOK                                 =       getResString(RES, "ACCESS_BOOK");
	ACCESS_RECORD                               =       getResString(RES, "ACCESS_RECORD");
	ACCESS_2D_IMAGING                           =       getResString(RES, "ACCESS_2D_IMAGING");
	ACCESS_3D_IMAGING                           =       getResString(RES, "ACCESS_3D_IMAGING");
	ACCESS_CLINIC                               =       getResString(RES, "ACCESS_CLINIC");
	ACCESS_REPORT                               =       getResString(RES, "ACCESS_REPORT");
	ACCESS_ADMIN                                =       getResString(RES, "ACCESS_ADMIN");
	ACCESS_SMILE_DESIGN                         =       getResString(RES, "ACCESS_SMILE_DESIGN");
	ACCESS_CADCAM                               =       getResString(RES, "ACCESS_CADCAM");
	
	// Each title key equals its field name; for example, TITLE_IMAGING_GROUP reads key
	// TITLE_IMAGING_GROUP.
	TITLE_ADMINISTRATIVE_GROUP                  =       getResString(RES, "TITLE_ADMINISTRATIVE_GROUP");
	TITLE_REPORTING_GROUP                       =       getResString(RES, "TITLE_REPORTING_GROUP");
	TITLE_PATIENT_MANAGEMENT_GROUP              =       getResString(RES, "TITLE_PATIENT_MANAGEMENT_GROUP");
	TITLE_PATIENT_QUERIES_GROUP                 =       getResString(RES, "TITLE_PATIENT_QUERIES_GROUP");
	TITLE_CLINIC_MANAGEMENT_GROUP               =       getResString(RES, "TITLE_CLINIC_MANAGEMENT_GROUP");
	TITLE_CLINICAL_INFORMATION_GROUP            =       getResString(RES, "TITLE_CLINICAL_INFORMATION_GROUP");
	TITLE_IMAGING_GROUP                         =       getResString(RES, "TITLE_IMAGING_GROUP");
	TITLE_MODULES_GROUP                         =       getResString(RES, "TITLE_MODULES_GROUP");

	// Help texts follow the same naming rule as the labels, with the key equal to the field name;
	// for example, MANAGE_USERS_HELP reads key MANAGE_USERS_HELP.
	PERM_ALL_HELP				              =       getResString(RES, "PERM_ALL_HELP");
	MANAGE_USERS_HELP			              =       getResString(RES, "MANAGE_USERS_HELP");
	MANAGE_GLOBAL_SETTINGS_HELP               =       getResString(RES, "MANAGE_GLOBAL_SETTINGS_HELP");
	MANAGE_MATERIALS_HELP		              =       getResString(RES, "MANAGE_MATERIALS_HELP");
	VIEW_CLINIC_STATUS_HELP		              =       getResString(RES, "VIEW_CLINIC_STATUS_HELP");
	CONFIGURE_CLINIC_HELP		              =       getResString(RES, "CONFIGURE_CLINIC_HELP");
	VIEW_OWN_DEVICE_HELP		  	          =       getResString(RES, "VIEW_OWN_DEVICE_HELP");
	VIEW_ALL_DEVICES_HELP		              =       getResString(RES, "VIEW_ALL_DEVICES_HELP");
	VIEW_DIAGNOSTIC_LOG_HELP	              =       getResString(RES, "VIEW_DIAGNOSTIC_LOG_HELP");
	VIEW_DEVICE_SUMMARY_HELP	              =       getResString(RES, "VIEW_DEVICE_SUMMARY_HELP");
	EDIT_SERVICE_HISTORY_HELP	              =       getResString(RES, "EDIT_SERVICE_HISTORY_HELP");
	VIEW_REPORTS_HELP			              =       getResString(RES, "VIEW_REPORTS_HELP");
	CONFIGURE_REPORTS_HELP		              =       getResString(RES, "CONFIGURE_REPORTS_HELP");
	ASSIGN_PATIENTS_HELP		  	          =       getResString(RES, "ASSIGN_PATIENTS_HELP");
	MANAGE_TEMPLATE_PATIENTS_HELP             =       getResString(RES, "MANAGE_TEMPLATE_PATIENTS_HELP");
	VIEW_PATIENTS_HELP		                  =       getResString(RES, "VIEW_PATIENTS_HELP");
	UPDATE_PATIENTS_HELP		              =       getResString(RES, "UPDATE_PATIENTS_HELP");
	VIEW_ALL_PATIENTS_HELP	                  =       getResString(RES, "VIEW_ALL_PATIENTS_HELP");
	UPDATE_ALL_PATIENTS_HELP	              =       getResString(RES, "UPDATE_ALL_PATIENTS_HELP");
	PRINT_DEMOGRAPHCIS_HELP	                  =       getResString(RES, "PRINT_DEMOGRAPHCIS_HELP");
	ADD_PATIENTS_HELP		                  =       getResString(RES, "ADD_PATIENTS_HELP");
	INACTIVATE_PATIENTS_HELP	              =       getResString(RES, "INACTIVATE_PATIENTS_HELP");
	MANAGE_CLINICAL_CONTENT_HELP              =       getResString(RES, "MANAGE_CLINICAL_CONTENT_HELP");
	VIEW_CLINICAL_INFO_HELP	                  =       getResString(RES, "VIEW_CLINICAL_INFO_HELP");
	UPDATE_CLINICAL_INFO_HELP	              =       getResString(RES, "UPDATE_CLINICAL_INFO_HELP");
	PRINT_CLINICAL_INFO_HELP	              =       getResString(RES, "PRINT_CLINICAL_INFO_HELP");
	MANAGE_TEMPLATES_HELP	                  =       getResString(RES, "MANAGE_TEMPLATES_HELP");
	CAPTURE_XRAY_HELP		                  =       getResString(RES, "CAPTURE_XRAY_HELP");
	IMPORT_IMAGE_HELP        	              =       getResString(RES, "IMPORT_IMAGE_HELP");
	EXPORT_IMAGE_HELP        	              =       getResString(RES, "EXPORT_IMAGE_HELP");
	CAPTURE_XRAY_WITHOUT_APPROVAL_HELP		  =       getResString(RES, "CAPTURE_XRAY_WITHOUT_APPROVAL_HELP");
	CAPTURE_XRAY_WITHOUT_APPROVAL_FOR_VIRTUAL_HELP		=       getResString(RES, "CAPTURE_XRAY_WITHOUT_APPROVAL_FOR_VIRTUAL_HELP");
	INACTIVATE_IMAGE_HELP                     =       getResString(RES, "INACTIVATE_IMAGE_HELP");
	DELETE_IMAGE_HELP        	              =       getResString(RES, "DELETE_IMAGE_HELP");
	MOVE_IMAGE_HELP        	                  =       getResString(RES, "MOVE_IMAGE_HELP");
	DELETE_STUDY_HELP        	              =       getResString(RES, "DELETE_STUDY_HELP");
	APPROVE_CLINICAL_INFO_HELP                =       getResString(RES, "APPROVE_CLINICAL_INFO_HELP");

	// VIEW_WORKLIST_HELP and VIEW_QR_HELP use keys equal to their field names, like their labels.
	VIEW_WORKLIST_HELP                        = getResString(RES, "VIEW_WORKLIST_HELP");
	VIEW_QR_HELP                              = getResString(RES, "VIEW_QR_HELP");
	// As with FIND_BY_IMAGE, the key carries a VIEW_ prefix that the field name lacks:
	// FIND_BY_IMAGE_HELP reads VIEW_FIND_BY_IMAGE_HELP.
	FIND_BY_IMAGE_HELP                        = getResString(RES, "VIEW_FIND_BY_IMAGE_HELP");

	// Nine access help texts are read here, one for each access label that has a _HELP field.
	ACCESS_PATIENTS_HELP                      =       getResString(RES, "ACCESS_PATIENTS_HELP");
    ACCESS_FILES_HELP                         =       getResString(RES, "ACCESS_FILES_HELP");
    ACCESS_BOOK_HELP                          =       getResString(RES, "ACCESS_BOOK_HELP");
    ACCESS_RECORD_HELP                        =       getResString(RES, "ACCESS_RECORD_HELP");
    ACCESS_2D_IMAGING_HELP                    =       getResString(RES, "ACCESS_2D_IMAGING_HELP");
    ACCESS_3D_IMAGING_HELP                    =       getResString(RES, "ACCESS_3D_IMAGING_HELP");
    ACCESS_CLINIC_HELP                        =       getResString(RES, "ACCESS_CLINIC_HELP");
    ACCESS_REPORT_HELP                        =       getResString(RES, "ACCESS_REPORT_HELP");
    ACCESS_ADMIN_HELP                         =       getResString(RES, "ACCESS_ADMIN_HELP");

    // These three help fields are declared apart from their labels but follow the same key rule as
    // the rest.
    BYPASS_MDH_REVIEW_HELP                    =       getResString(RES, "BYPASS_MDH_REVIEW_HELP");
    RECORD_WITHOUT_TXPLAN_HELP                =       getResString(RES, "RECORD_WITHOUT_TXPLAN_HELP");
    PERM_BYPASS_IMG_INTERPR_LOCKDOWN_HELP     =       getResString(RES, "PERM_BYPASS_IMG_INTERPR_LOCKDOWN_HELP");

    // Here the help text is assigned before its label. The order is harmless because neither value
    // depends on the other.
    CAPTURE_TWAIN_HELP                        =       getResString(RES, "CAPTURE_TWAIN_HELP");
    CAPTURE_TWAIN                             =       getResString(RES, "CAPTURE_TWAIN");

    MANAGE_TOOLBARS                           =       getResString(RES, "MANAGE_TOOLBARS");
    MANAGE_TOOLBARS_HELP                      =       getResString(RES, "MANAGE_TOOLBARS_HELP");

	// Other threads that touch the class wait for this block to finish, so from their side every
	// field is already set when they read it.
	UNLOCK_IMAGE   	                          =       getResString(RES, "UNLOCK_IMAGE");
	UNLOCK_IMAGE_HELP                       =       getResString(RES, "UNLOCK_IMAGE_HELP");
   }

}
