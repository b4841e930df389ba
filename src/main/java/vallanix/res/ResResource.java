/*
 * Gathers the module's display text and icon file names as public static fields, so other classes
 * read them without creating an instance. Icon names and code values are literal constants. Every
 * other text field is a blank final, filled once in the static initializer by looking up its key
 * in a single ResourceBundle through the inherited getResString. The gender, marital and recall
 * label arrays run in parallel with code arrays, so a code's position in one array gives its label
 * in the other. The two loadIcon overloads turn a name into a class-path URL relative to this
 * package and pass it to ImageFactory.
 */
package vallanix.res;

import java.util.ResourceBundle;

import javax.swing.ImageIcon;

import cyrerex.ImageFactory;

import ralradex.tools.RxRes;

/**
 * This class contains UI resources for rxclient module.
 */
public class ResResource extends RxRes {

    //icon resources
    public static final String I_CH_E_L = "i_ch_expand_left.png"; //$NON-NLS-1$
    /**
     * Icon names are compile-time String constants, so javac copies each literal into the classes
     * that read it. Reading one therefore neither loads this class nor runs the bundle lookups in
     * the static block. A name passed to loadIcon resolves against this class's package, so a file
     * renamed on disk needs only its literal changed here.
     */
    public static final String I_CH_E_R = "i_ch_expand_right.png"; //$NON-NLS-1$
    /**
     * Names ending in _S differ from their base name only by _rollover before the extension:
     * I_CH_E_L is i_ch_expand_left.png and I_CH_E_L_S is i_ch_expand_left_rollover.png. Both files
     * must sit in the same package directory, or loadIcon finds one and gets a null URL for the
     * other.
     */
    public static final String I_CH_E_L_S = "i_ch_expand_left_rollover.png"; //$NON-NLS-1$
    public static final String I_CH_E_R_S = "i_ch_expand_right_rollover.png"; //$NON-NLS-1$
    /**
     * The up and down pair repeats the base-and-rollover scheme of the left and right pair, giving
     * eight PNG names in four pairs.
     */
    public static final String I_CH_E_U = "i_ch_expand_up.png"; //$NON-NLS-1$
    public static final String I_CH_E_U_S = "i_ch_expand_up_rollover.png"; //$NON-NLS-1$
    /**
     * Because these literals are inlined at compile time, a changed value reaches a class that
     * reads it only after that class is recompiled; an older compiled caller keeps asking for the
     * old file name.
     */
    public static final String I_CH_E_D = "i_ch_expand_down.png"; //$NON-NLS-1$
    public static final String I_CH_E_D_S = "i_ch_expand_down_rollover.png"; //$NON-NLS-1$
    /**
     * These four are GIF files, not PNG. The extension is part of the name given to
     * Class.getResource, so it must match the file exactly, and case matters inside JAR files and
     * on case-sensitive file systems.
     */
    public static final String I_MV_EXPANDED = "i_mv_expanded.gif"; //$NON-NLS-1$
    public static final String I_MV_NOT_EXPANDED = "i_mv_not_expanded.gif"; //$NON-NLS-1$
    /**
     * The disabled names insert _disabled before the extension, so the four MV names cover
     * expanded and not expanded, each in an enabled and a disabled form.
     */
    public static final String I_MV_EXPANDED_DISABLED = "i_mv_expanded_disabled.gif"; //$NON-NLS-1$
    /**
     * Like the other icon names, this is a bare file name with no folder part, so it resolves to
     * vallanix/res on the class path; a name with a subfolder, such as icons/x.gif, would resolve
     * below that directory instead.
     */
    public static final String I_MV_NOT_EXPANDED_DISABLED = "i_mv_not_expanded_disabled.gif"; //$NON-NLS-1$

    //patient selected dialog
    /** Label: Patient */
    public static final String L_PATIENT;
    /** Label: User */
    public static final String L_USER;
    /** Label: Recent */
    public static final String L_RECENT;
    /** Label: Today's */
    public static final String L_TODAYS;
    /** Label: Phone (Home) */
    public static final String L_PHONE_HOME;
    /** Label: Contact at work */
    public static final String L_PHONE_WORK;
    /** Label: Phone (Mobile) */
    public static final String L_PHONE_MOBILE;
    /** Label: Phone number */
    public static final String L_PHONE_NUMBER;
    /** Label: Email (Home) */
    public static final String L_EMAIL_HOME;
    /** Label: Email (Work) */
    public static final String L_EMAIL_WORK;
    /** Label: Email */
    public static final String L_EMAIL;
    /** Label: Contact at */
    public static final String L_CONTACT_AT;
    /** Label: Contact time */
    public static final String L_CONTACT_TIME;
    /** Label: Country */
    public static final String L_COUNTRY;
    /** Label: State/district */
    public static final String L_STATE;
    /** Label: Name */
    public static final String L_NAME;
    /** Label: Clinic */
    public static final String L_CLINIC;
    /** Label: Chair/operator */
    public static final String L_CHAIR;
    /** Label: Photo */
    public static final String L_PHOTO;
    /** Label: Doctor */
    public static final String L_DOCTOR;
    /** Label: Dentist */
    public static final String L_DENTIST;
    /** Label: Hygienist */
    public static final String L_HYGIENIST;
    /** Label: Student */
    public static final String L_STUDENT;
    /** Label: Provider */
    public static final String L_PROVIDER;
    /** Label: Type */
    public static final String L_TYPE;
    /** Label: Virtual */
    public static final String L_VIRTUAL;
    /** Label: Template */
    public static final String L_TEMPLATE;
    /** Label: Age */
    public static final String L_AGE;
    /** Label: Assignments */
    public static final String L_ASSIGNMENTS;
    /** Label: Free access */
    public static final String L_FREE_ACCESS;
    /** Label: Find assigned */
    public static final String L_FIND_ASSIGNED;
    /** Label: Find patient */
    public static final String L_FIND_PATIENT;
    /** Label: Select patient */
    public static final String L_SELECT_PATIENT;
    /** Label: Add patient */
    public static final String L_ADD_PATIENT;
    /** Label: Edit patient */
    public static final String L_EDIT_PATIENT;
    /** Label: Add template */
    public static final String L_ADD_TEMPLATE;
    /** Label: Add virtual */
    public static final String L_ADD_VIRTUAL;
    /** Label: Assign patient */
    public static final String L_ASSIGN_PATIENT;
    /** Label: New patient examination */
    public static final String L_ACCESS_NEW_PATIENT_EXAM;
    /** Label: Urgent condition */
    public static final String L_ACCESS_URGENT_CONDITION;
    /** Label: Recall examination */
    public static final String L_ACCESS_RECALL_EXAM;
    /** Label: Treatment re-evaluation */
    public static final String L_ACCESS_TREATMENT_RE_EVALUATION;
    /** Label: Treatment in progress */
    public static final String L_ACCESS_TREATMENT_IN_PROGRESS;
    /** Label: No visit */
    public static final String L_ACCESS_NO_VISIT;
    /** Label: Office work */
    public static final String L_ACCESS_OFFICE_WORK;
    /** Label: Patient search has special restrictions */
    public static final String L_ACCESS_REASON_TITLE;
    /** Label: Restrictions are set by your healthcare provider.<br>Patient search requires entering a reason for access from below to continue:*/
    public static final String L_ACCESS_REASON_HELP;
    
    
    //error messages
    /** Error: Patient already exists in database */
    public static final String E_PERSON_EXISTS;
    /** Error: Template name is already in use in your database */
    public static final String E_NAME_IN_USE;
    /** Error: Template is not selected */
    public static final String E_TEMPLATE_NOT_SELECTED;
    /** Error: Failed to assign template to patient */
    public static final String E_ASSIGN_TEMPLATE_PATIENT;
    /** Query: Patient exists */
    public static final String QMSG_PERSON_EXISTS_1;
    /** Query: Patient exists */
    public static final String QMSG_PERSON_EXISTS_2;
    /** Query: Patient exists */
    public static final String QMSG_PERSON_EXISTS_3;
    /** Error: Inserting patient failed */
    public static final String E_INSERT_PATIENT;
    /** Error: Updating patient failed */
    public static final String E_UPDATE_PATIENT;
    /** Error: Creating assignment failed */
    public static final String E_CREATE_ASSIGNMENT;
    /** Error: Updating assignment failed */
    public static final String E_UPDATE_ASSIGNMENT;
    /** Error: Failed to find an existing assigment */
    public static final String E_FIND_ASSIGNMENT;
    /** Error: Patient already assigned */
    public static final String E_ALREADY_ASSIGNED;
    /** Error: Could not get assignment groups */
    public static final String E_GET_GROUPS;
    /** Error: Creating DICOM worklist query failed */
    public static final String E_WORKLIST_QUERY;
    /** Error: Finding patient failed */
    public static final String E_FIND_PATIENT;

    //progress messages
    /** Task: Querying DICOM patient data */
    public static final String T_QUERYING_PATIENT_DATA;
    /** Task: Retrieving patient data */
    public static final String T_RETRIEVING_DATA_FOR_PATIENT;
    /** Task: Retrieving images for study */
    public static final String T_RETRIEVING_IMAGES_FOR_STUDY;
    /** Task: Retrieving images for study with UID: */
    public static final String T_RETRIEVING_IMAGE;
    /** Task: You do not have permissions to retrieve patients */
    public static final String T_NO_APPROVAL_FOR_RETRIEVE;
    /** Task: You do not have permissions to add a new patient */
    public static final String T_NO_APPROVAL_FOR_ADDING_PATIENTS;
    
    
    /** Label: Add */
    public static final String L_BTN_ADD;
    /** Label: Remove */
    public static final String L_BTN_REMOVE;
    /** Label: BirthDate */
    public static final String L_BIRTH_DATE;
    /** Label: PersonID */
    public static final String L_PERSON_ID;
    /** Label: Date */
    public static final String L_DATE;
    /** Label: Time */
    public static final String L_TIME;
    /** 
     * Label: Person already exists in the database
     * Should be informational title for example in a dialog box 
     */
    public static final String T_PERSON_EXISTS;
    /** Label: Check input */
    public static final String T_CHECK_INPUT;
    
    //Error message: This is not a valid SSN number
    public static final String E_MSG_INVALID_SSN_NUMBER;
    
    /** Label: Question: Do you want to save anyway? */
    public static final String Q_SAVE_ANYWAY;
    
    //Change password dialog
    /** Label: Retype password */
    public static final String L_RETYPE_PASSWORD;
    /** Label: Retype your new password */
    public static final String L_RETYPE_NEW_PASSWORD;
    
    /** Old Patient error */
    public static final String E_FAILED_TO_FIND_PATIENTS;
    
    
    /** Error: Incorrect password */
	public static final String E_INCORRECT_PASSWORD;
	/** Label: User name is incorrect */
	public static final String E_INCORRECT_USER;
	/** Error: User name required */
	public static final String E_USERNAME_REQUIRED;
	/** Error: Failed to update authorization data. User login data not found or inactive */
	public static final String E_PWD_UPDATE_MISSED;
	/** Error: Password required */
	public static final String E_PASSWORD_REQUIRED;
	/** Error: Password does not match the one in database */
	public static final String E_PASSWORDS_DONT_MATCH;
    /** Error: Too many incorrect password attempts */
	public static final String E_TOO_MANY_WRONG_PASSWORDS;
	/** Error: Passwords are not equal */
	public static final String E_PASSWORDS_ARE_NOT_EQUAL;
	/** Error: Password policy requires at least one numeric character */
	public static final String E_PASSWORD_CHECK_DIGIT;
	/** Error: Password policy requires at least one special character */
	public static final String E_PASSWORD_CHECK_SPECIAL_CHAR;
	/** Error: Password policy length requirements:<br> */
	public static final String E_PASSWORD_CHECK_LENGTH;
	
	/** Error: Password change cannot be performed using LDAP authentication protocol */
	public static final String E_CHANGE_PASSWORD;
	/** Error: Failed to authenticate to active directory */
	public static final String E_AD_AUTHENTICATION_FAILED;
	
	/** Title: Error during logging in */
	public static final String T_ERR_LOGIN;
	/** Title: Error while swiping an RFID tag */
	public static final String T_ERR_SWIPE;
	
	/** Button: Login */
	public static final String L_LOGIN;
	/** Label: Please enter your username and password to proceed. */
	public static final String L_LOGIN_HELP;
	/** Label: Please enter your username to proceed. If you are using only RFID card access, password is not required. */
	public static final String L_LOGIN_HELP_NOPW;
	/** Label: Please swipe your RFID card */
	public static final String L_LOGIN_HELP_SWIPE;
	/** Label: Username */
	public static final String L_USERNAME;
	/** Label: Password */
	public static final String L_PASSWORD;
	/** Label:  [AD] */
	public static final String L_AD_USERNAME;
	/** Label: No active directory -service available, username is sufficient */
	public static final String L_AD_NO_DOMAIN;
	
	/**
	 * These six filter labels have no doc comments. Each is filled in the static block from a key
	 * equal to its own name. Adding a seventh needs a declaration here and exactly one assignment
	 * there, because a blank static final left unassigned stops compilation.
	 */
	public static final String L_FIND_BY;
	public static final String L_ALL_PATIENTS;
	public static final String L_RECENT_PATIENTS;
	public static final String L_TODAYS_PATIENTS;
	public static final String L_WAITING_PATIENTS;
	public static final String L_PATIENTS_IN_TREATMENT;
	
	/** Label: DICOM Worklist */
	public static final String L_DICOM_WORKLIST;
	 
	/** Label: DICOM Query Retrieve */
	public static final String L_DICOM_QR;
	/** Label: Query */
	public static final String L_QUERY;
	/** Label: Retrieve */
	public static final String L_RETRIEVE;
	/** Label: Study */
	public static final String L_STUDY;
	/** Label: DICOM Query Retrieve Log */
	public static final String L_DICOM_QR_LOG;
	/** Label: Study selection */
	public static final String L_STUDY_SELECTION;
	/** Label: Study Instance UID */
	public static final String L_STUDY_INSTANCE_UID;
	/** Label: Number of studies: */
	public static final String L_NUMBER_OF_STUDIES;
	
	/** Label: Study ID */
	public static final String L_STUDY_ID;
	/** Label: Description */
	public static final String L_DESCRIPTION;
	/** Label: Modalities */
	public static final String L_MODALITIES;
	/** Label: Number of Series */
	public static final String L_NUMBER_OF_SERIES;
	/** Label: Number of images */
	public static final String L_NUMBER_OF_INSTANCES;
	/**
	 * Undocumented. It is filled from the key of the same name, after the study count labels in
	 * the static block. Its tooltip T_FIND_BY_IMAGE is a separate key, filled later with the other
	 * search-area tooltips.
	 */
	public static final String L_FIND_BY_IMAGE;
	
	/** Label: DICOM (*.dcm) */
	public static final String L_DICOM;
	
	/** Label: Procedure */
	public static final String L_PROCEDURE;
	/** Label: Scheduled station AE Title */
	public static final String L_SCHEDULED_AE_TITLE;
	/** Label: Calling AE Title */
	public static final String L_CALLING_AE_TITLE;
	/** Label: Worklist AE title */
	public static final String L_WORKLIST_AE_TITLE;
	/** Label: QR AE title */
	public static final String L_QR_AE_TITLE;
	
	/** Label: Start date from */
	public static final String L_START_DATE_FROM;
	/** Label: Start date to */
	public static final String L_START_DATE_TO;
	
	/** Message: Please select a row */
	public static final String MSG_PLEASE_SELECT_ROW;
	/** Message: After patient is selected you can select a worklist for the selected patient */
	public static final String MSG_SELECT_WORKLIST;
	/** Message: After study is selected you can click Open */
	public static final String MSG_SELECT_QR;
	/** Message: Patient confirmation */
	public static final String MSG_PATIENT_CONFIRMATION;
	
	/** Label: Exposure date */
	public static final String L_EXPOSURE_DATE;
	/** Label: From: */
	public static final String L_FROM;
	/** Label: To: */
	public static final String L_TO;
	
	/**Please select a patient*/
	public static final String MSG_PLEASE_SELECT_PATIENT;
	
	/** Label: General */
	public static final String L_GENERAL;
	/** Label: Additional */
	public static final String L_ADDITIONAL;
	
	/** Label: Personal information */
	public static final String L_PERSONAL_INFORMATION;
	/** Label: Patient data */
	public static final String L_PATIENT_DATA;
	
	/** Label of the tab contatining personal data of the patient */
	public static final String L_REG_PERSONAL;
	/** Label of the tab containing patient contact information */
	public static final String L_REG_CONTACT;
	/** Label of the tab containing provider assignment information */
	public static final String L_REG_ASSIGNMENT;
	/** Label of the tab containing patient's address information */
	public static final String L_REG_ADDRESS;
	/** Label of the tab containing comments */
	public static final String L_REG_COMMENTS;
	
	/** Label of the button to enter edit mode */
	public static final String L_REG_EDIT;
	/** Label of the button to save changes */
	public static final String L_REG_SAVE;
	
	/** Label: Demographics */
	public static final String L_DEMOGRAPHICS;
	
	/**
	 * The thirteen online-account fields from here to L_ONLINE_VERIFY have no doc comments, and
	 * the static block assigns them in a different order. That is harmless, because each lookup
	 * reads only its own key and no field is read before it is assigned.
	 */
	public static final String L_ONLINE_TAB;
    public static final String L_ONLINE_ACCOUNT_GB;
    public static final String L_ONLINE_SHOP_LINK;
    public static final String L_ONLINE_DESCRIPTION1;
    public static final String L_ONLINE_DESCRIPTION2;
    public static final String L_ONLINE_LOGIN_CREDENTIALS;
    public static final String L_ONLINE_USER;
    /**
     * A label for a password field, not a password: like the rest of this class, it holds only
     * looked-up display text.
     */
    public static final String L_ONLINE_USERPW;
    public static final String L_ONLINE_SUBSCRIPTION;
    public static final String L_ONLINE_SUBSCRIPTION_GB;
    public static final String L_ONLINE_CB_OTHER_ACC;
    public static final String L_ONLINE_SUBSCR_USER;
    public static final String L_ONLINE_VERIFY;
	
	/**
	 * Filled on its own in the static block, just after L_DDX_DIALOG; the two are separate keys,
	 * so changing the text of one leaves the other unchanged.
	 */
	public static final String L_DDX_TAB;
	
    /**
     * The fields from here through L_TOOLBAR_VISIBLE carry no doc comments. L_IMAGE_STATUS is
     * filled early in the static block, right after L_DEMOGRAPHICS. The rest are filled in this
     * declaration order, after L_PATIENT_DATA.
     */
    public static final String L_IMAGE_STATUS;
    public static final String L_IMPORT_PHOTO;
    public static final String L_REMOVE_PHOTO;
    public static final String L_PHOTO_NOT_AVAILABLE;
    public static final String MSG_REMOVE_PHOTO;
    public static final String MSG_CONTINUE_IMPORTING;
    public static final String L_IMPORT;
    /**
     * The physician, family dentist, parent and alternate-contact labels are separate fields. How
     * they are grouped on screen is decided by the code that reads them, not by any structure in
     * this class.
     */
    public static final String L_PHYSICIAN_OR_DENTIST_INFO;
    public static final String L_PHYSICIANS_NAME;
    public static final String L_PHYSICIANS_WORK_PHONE;
    public static final String L_FAMILY_DENTIST;
    public static final String L_FAMILY_DENTISTS_WORK_PHONE;
    public static final String L_PARENT_OR_GUARDIAN_INFO;
    public static final String L_MOTHER;
    public static final String L_OTHER_PARENT;
    public static final String L_ALTERNATE_CONTACT_INFORMATION;
    public static final String L_CONTACT_NAME;
    public static final String L_RELATIONSHIP_TO_PATIENT;
    /**
     * The three toolbar labels are filled last in this group; edit, hidden and visible are
     * separate keys with separate texts.
     */
    public static final String L_TOOLBAR_EDIT;
    public static final String L_TOOLBAR_HIDDEN;
    public static final String L_TOOLBAR_VISIBLE;
    /** Label: Available on catalog */
    public static final String L_AVAILABLE;
    /** Label: Not available on catalog */
    public static final String L_NOT_AVAILABLE;
    /** Label: Patient in treatment */
    public static final String L_CURRENT;
    
    /** Define gender code for male gender */
    public static final String GENDER_MALE = "M"; //$NON-NLS-1$
    /** Define gender code for female gender */
    public static final String GENDER_FEMALE = "F"; //$NON-NLS-1$
    /** Define gender code for unknown gender */
    public static final String GENDER_UNKNOWN = "U"; //$NON-NLS-1$
    /** Define gender code for male gender (vet) */
    public static final String GENDER_MALE_VET = "M"; //$NON-NLS-1$
    /** Define gender code for female gender (vet) */
    public static final String GENDER_FEMALE_VET = "F"; //$NON-NLS-1$
    
    /**
     * Position i pairs with GENDER_STRINGS[i]: "M" at 0 takes the L_GENDER_M text, "F" at 1 takes
     * L_GENDER_F and "U" at 2 takes L_GENDER_U. Reordering one array without the other shows the
     * wrong label for a stored code. This initializer runs before the static block, because static
     * initializers run in textual order.
     */
    public static final String[] GENDER_CODES = {GENDER_MALE, 
    		GENDER_FEMALE,
    		GENDER_UNKNOWN };
    
    /**
     * Holds the same three values as GENDER_CODES, because GENDER_MALE and GENDER_MALE_VET are
     * both "M" and GENDER_FEMALE_VET is "F". A stored code cannot show which table it came from,
     * so the caller picks GENDER_STRINGS or GENDER_STRINGS_VET from context. Positions pair with
     * GENDER_STRINGS_VET.
     */
    public static final String[] GENDER_CODES_VET = {GENDER_MALE, 
    		GENDER_FEMALE_VET,
    		GENDER_UNKNOWN };
    
    /**
     * A blank final array filled in the static block with three lookups. Final fixes only the
     * reference: every reader shares this one array object, so its entries are to be treated as
     * read-only.
     */
    public static final String[] GENDER_STRINGS; 

    /**
     * Three entries, like GENDER_STRINGS. Only the first two keys differ; the third reuses
     * L_GENDER_U, so the unknown label is the same text in both tables.
     */
    public static final String[] GENDER_STRINGS_VET;
    
    /**
     * Eight single-letter codes, matched by position to MARITAL_STRINGS: index 0, "M", takes the
     * L_MARITAL_M text, and index 7, "U", takes L_MARITAL_U. String equals is case-sensitive, so a
     * lowercase "m" finds no position here.
     */
    public static final String[] MARITAL_CODES = {"M", "S", "A", "B", "C", "D", "W", "U"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ 
    /**
     * Built in the static block from the keys L_MARITAL_ plus each code letter, in the same order
     * as MARITAL_CODES. Adding a code means appending to both arrays at the same position and
     * adding the matching key to the bundle.
     */
    public static final String[] MARITAL_STRINGS;
    
    /**
     * The codes are 0, 1, 2 and 4, so a code is not its own index: code 4 sits at index 3. To find
     * a label, search this array for the code and read RECALL_STRINGS at that position. Indexing
     * RECALL_STRINGS directly with code 4 would pass the end of its four entries and throw
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[] RECALL_CODES = {0, 1, 2, 4};
    /**
     * Four entries. The trailing comments in the static block record which code each position
     * stands for: email 0, SMS 1, mail 2, none 4.
     */
    public static final String[] RECALL_STRINGS;

    /**
     * Nine labels with no code array beside them, so the position itself is the only link to a
     * species. The static block's comment lists the order, from Dog at 0 to Other at 8. Inserting
     * a species in the middle shifts every later index and changes what an already stored index
     * means.
     */
    public static final String[] SPECIES_STRINGS;
    
    /**
     * The six animal-record labels are independent fields, looked up one by one unlike
     * SPECIES_STRINGS. The static block assigns them in a different order from this declaration
     * order.
     */
    public static final String L_BREED;
    public static final String L_OWNER;
    public static final String L_ANIMAL_NAME;
    public static final String L_ANIMAL_ID;
    public static final String L_SPECIES;
    public static final String L_NAME_AFFIX;
    
    /** Label: Refresh complete */
    public static final String L_REFRESH_DONE;
    /** Message: All patients currently fetched to local database */
    public static final String MSG_REFRESH_DONE;
    /** Message: You do not have enough patients fetched to your local database. Do you want to fetch more patients? */
    public static final String MSG_FETCH_ALL;
    /** Message: No patients found. Please adjust your search criteria and try again */
    public static final String MSG_NO_PATIENTS_FOUND;
    
    /** Label: Create virtual single */
    public static final String L_CREATE_VIRTUAL_SINGLE;
    /** Label: Create virtual multiple */
    public static final String L_CREATE_VIRTUAL_MULTIPLE;
    /** Label: Create virtual patient */
    public static final String L_CREATE_VIRTUAL_PATIENT;
    /** Message: Create virtual patient */
    public static final String MSG_CREATE_VIRTUAL_PATIENT;
    /** Message: Select provider */
    public static final String MSG_SELECT_PROVIDER;
    /** Label: Replace primary assignment*/
    public static final String L_ASSIGNMENT_REPLACE_PRIMARY;
    /** Label: Secondary */
    public static final String L_ASSIGNMENT_SECONDARY;
    /** Message: Primary assignment exists. Please uncheck Primary, or select a new patient */
    public static final String MSG_PRIMARY_ASSIGNMENT_EXISTS;
    /** Message: No assignments. Please select a provider */
    public static final String MSG_NO_ASSIGNMENTS;
    /** Label: Assignment patient exists */
    public static final String L_ASSIGNMENT_PATIENT_EXISTS;
    /** Message: The selected patient is already assigned with a role to the selected group. */
    public static final String MSG_ASSIGNMENT_PATIENT_EXISTS;
    /** Label: Providers by group */
    public static final String L_ASSIGNMENT_PROVIDERS_BY_GROUP;
    /** Lab: Expiry date */
    public static final String L_ASSIGNMENT_EXPIRY_DATE;
    /** Label: Seed */
    public static final String L_SEED_FOR_VIRTUAL_PATIENT;
    /** Label: Include provider name in ID */
    public static final String L_INCLUDE_PROVIDER_NAME;
    /** Label: Assignments for patient */
    public static final String L_ASSIGNMENTS_FOR_PATIENT;
    /** Label: Find patients */
    public static final String L_FIND_PATIENTS;
    /** Label: Please specify search criteria */
    public static final String L_PLEASE_SPECIFY_CRITERIA;
    
    /** Error: Failed to get assignments */
    public static final String ERR_FAILED_TO_GET_ASSIGNMENTS;
    
    /** Message: There is another instance of the application in progress. You cannot start another session simultaneously. */
    public static final String MSG_ANOTHER_INTRACAM_PROCESS;
    /** Message: You can start only one session at time. */
    public static final String T_MULTIPLE_PROCESS;

    /**
     * From here through MSG_MISMATCH_HELP the fields carry no doc comments. L_CLOUD_MANAGEMENT and
     * L_DDX_DIALOG are filled at the end of the online-account group in the static block. The
     * patient ID conflict texts are filled in declaration order, after the comment on dual patient
     * ID mismatch.
     */
    public static final String L_CLOUD_MANAGEMENT;
    public static final String L_DDX_DIALOG;
    public static final String T_PATIENT_ID_MISMATCH;
    public static final String T_PATIENT_ID_CONFLICT;
    public static final String L_CONFLICTING_PATIENT;
    public static final String L_PATIENT_INFO_IN_DATABASE;
    public static final String L_CONFLICTING;
    public static final String L_CONFLICTING_ID;
    public static final String L_SOLUTION;
    /**
     * The key L_NEW is short and generic. All keys share one namespace in the bundle, so any other
     * field given the same key string would get the same text.
     */
    public static final String L_NEW;
    public static final String L_USE_EXISTING_PATIENT_ID;
    public static final String L_GIVE_NEW_PATIENT_ID;
    public static final String L_UPDATE_DATABASE_WITH_NEW_PATIENT_INFO;
    public static final String L_CREATE_NEW_PATIENT_WITH_NEW_ID;
    public static final String L_USE_EXISTING_PATIENT;
    public static final String MSG_NEW_PATIENT_ID_REQUIRED;
    public static final String MSG_USE_EXISTING_PERSON;
    public static final String MSG_MISMATCH_HELP;
    
    /**
     * The agreement, privacy policy and terms-of-use labels are text only; whether any of them
     * links to a document is up to the reading code.
     */
    public static final String L_AGREEMENT_STATEMENT;
    public static final String L_PRIVACY_POLICY;
    public static final String L_TERMS_OF_USE;
    
    /**
     * Numbered suffixes such as _1, _2 and _3 are separate keys and separate fields. Nothing in
     * this class joins them, so any joining is done by the code that reads them, and a new
     * paragraph needs its own field, key and assignment.
     */
    public static final String L_INTERNET_ACTIVATION_LABEL;
    public static final String L_MANUAL_ACTIVATION_LABEL;
    public static final String L_ACTIVATION_DESCRIPTION_1;
    public static final String L_ACTIVATION_DESCRIPTION_2;
    public static final String L_MANUAL_ACTIVATION_DESCRIPTION_1;
    public static final String L_MANUAL_ACTIVATION_DESCRIPTION_2;
    public static final String L_MANUAL_ACTIVATION_DESCRIPTION_3;
    public static final String L_DEACTIVATION_ARE_YOU_SURE;
    public static final String L_DEACTIVATION_LABEL;
    public static final String L_DEACTIVATION_DESCRIPTION_1;
    public static final String L_DEACTIVATION_DESCRIPTION_2;
    public static final String L_DEACTIVATION_DESCRIPTION_3;
    public static final String L_ACTIVATION_TIMES_LEFT;
    
    public static final String MSG_ROMEXIS_UPDATE_LICENSE_1;
    public static final String MSG_ROMEXIS_UPDATE_LICENSE_2;
    public static final String L_ROMEXIS_WELCOME;
    public static final String L_ROMEXIS_INFO;
    public static final String L_SMILE_DESIGN_WELCOME;
    public static final String L_SMILE_DESIGN_INFO;

    /**
     * From here through MSG_LICENSE_NOT_FOUND_ON_SERVER, the static block assigns the fields in
     * declaration order. A new field is easiest to check when its assignment is placed at the
     * matching position there.
     */
    public static final String L_SMILE_DESIGN_READ_QUICK_GUIDE;
    public static final String L_SMILE_DESIGN_WATCH_TUTORIAL_VIDEO;
    public static final String MSG_FEATURES_ABOUT_TO_EXPIRE;
    public static final String MSG_LICENSE_EXPIRED;
    public static final String MSG_LICENSE_NOT_VALID_WITH_CURRENT_VERSION;
    public static final String MSG_REMIND_AGAIN_IN_WEEK;
    public static final String MSG_ROMEXIS_LIC_DAYS_LEFT;
    public static final String L_SELECT_LICENSE_FILE;
    public static final String L_ROMEXIS_LICENSE_FILE;
    public static final String L_LICENSE_INSTALLED;
    public static final String L_LICENSE_INSTALLED_2;
    public static final String L_ACTIVATE_LATER;
    public static final String L_ACTIVATE_NOW;
    public static final String L_BUY;
    public static final String L_CONTINUE_TRIAL;
    public static final String L_COPY_TO_CLIPBOARD;
    /**
     * This class formats nothing: any number of days shown with this text is inserted by the
     * reading code, for example by string concatenation or a formatter.
     */
    public static final String L_DAYS_REMAINING;
    public static final String L_DEACTIVATE;
    public static final String L_INSTALL_LICENSE;
    public static final String MSG_CONTINUE_INSTALLING_LICENSE;
    public static final String L_INVALID_FIELD;
    public static final String L_OPEN_ACTIVATION_URL;
    public static final String L_PASTE_FROM_CLIPBOARD;
    public static final String L_ROMEXIS_LICENSED_TO;
    public static final String MSG_ACTIVATION_FAILED;
    public static final String MSG_ACTIVATION_SUCCESSFUL;
    public static final String MSG_DEACTIVATION_FAILED;
    public static final String MSG_DEACTIVATION_SUCCESSFUL;
    public static final String MSG_MANUAL_ACTIVATION_FAILED;
    public static final String MSG_ROMEXIS_WILL_CLOSE;
    public static final String MSG_LICENSE_NO_LONGER_VALID;
    public static final String MSG_LICENSE_NOT_FOUND_ON_SERVER;

    
    /**
     * The ERR_ prefix in this group and the E_ prefix used earlier both mark error texts in their
     * doc comments. The prefix has no effect on lookup, because each key string is passed
     * explicitly in the static block.
     */
    public static final String ERR_KEY_TOO_SHORT;
    public static final String ERR_LICENSE_IN_USE;
    public static final String ERR_OLD_LICENSE_1;
    public static final String ERR_OLD_LICENSE_2;
    public static final String ERR_OPENING_WEBPAGE;
    public static final String ERR_INSERT_LICENSE;
    
    
    /** Label of the 'Related tasks' section of the patient search/selection */
    public static final String L_PATIENT_RELATED_TASKS;
    /** Label of the 'Search patients' button */
    public static final String L_SEARCH_PATIENTS;
    /** Label of the 'Search or add new patient' */
    public static final String L_SEARCH_OR_ADD_PATIENTS;
    /**
     * This field and the INFO2 field below have no doc comments. Their keys equal their field
     * names, and they are filled right after L_SEARCH_OR_ADD_PATIENTS in the static block.
     */
    public static final String L_SELECT_OR_ADD_PATIENT_INFO;
    public static final String L_SELECT_OR_ADD_PATIENT_INFO2;
    /** Tooltip for the patient search area */
    public static final String T_SEARCH_PATIENTS;
    /** Tooltip for 'Dicom worklist' button */
    public static final String T_DICOM_WORKLIST;
    /** Tooltip for the 'DICOM Q/R' button */
    public static final String T_DICOM_QR;
    /** Tooltip for the 'Find by image' button */
    public static final String T_FIND_BY_IMAGE;
    /** Tooltip for the cloud management button */
    public static final String T_CLOUD_MANAGEMENT;
    /** Label of the section containing results of the patient search */
    public static final String L_RESULTS;
    /**
     * Unlike the tooltips around it, this one has no doc comment. The T_ prefix is shared with the
     * task messages and dialog titles earlier in the class, so the prefix alone does not tell
     * which kind of text a field holds.
     */
    public static final String T_COMMENT_OR_DIAGNOSIS;
    /** Filter option; filter by recently added/edited patients */
    public static final String L_RECENTLY_OPENED;
    /** Tooltip for the focusable combo box where patient search terms are entered */
    public static final String T_TYPE_IN_ID_OR_NAME;
    /** Label/tooltip for the 'Start Smiledesign' button */
    public static final String L_START_SMILEDESIGN;
    /** Label/tooltip for the 'Open / SMILEdesign' button */
    public static final String L_OPENIN_SMILEDESIGN;
    /** Label/tooltip for the 'Open / 2D module' button */
    public static final String L_OPENIN_2DMODULE;
    /**
     * Four navigation labels, plus the photo and next-steps labels, none documented. The static
     * block fills them in this order, right after the open-in labels.
     */
    public static final String L_GO_TO_SMILEDESIGN;
    public static final String L_GO_TO_2D_IMAGING;
    public static final String L_GO_TO_3D_IMAGING;
    public static final String L_GO_TO_CADCAM;
    public static final String L_PATIENT_PHOTO;
    public static final String L_NEXT_STEPS;
    
    /**
     * The T_PATIENTS_ tooltips and the client and user information texts from here through
     * MSG_THIS_CLIENT_HAS_BEEN_DROPPED are filled in the static block in exactly this declaration
     * order.
     */
    public static final String T_PATIENTS_PERSONAL_INFORMATION;
    public static final String T_PATIENTS_CONTACT_INFORMATION;
    public static final String T_PATIENTS_ID_PHOTO;
    public static final String T_CHOOSE_NEXT_STEP;
    public static final String T_PATIENTS_COMMENTS;
    public static final String L_CURRENTLY_LOGGED_IN;
    public static final String L_LOGGED_NONE;
    public static final String L_DROP_CLIENT;
    public static final String L_EXPIRY_DATE;
    public static final String L_LICENSED_FEATURE;
    public static final String L_NUMBER_USERS;
    public static final String L_USER_INFORMATION;
    public static final String L_WAITING_CASE_INFO;
    public static final String L_DROP_PMB_PORTS;
    public static final String L_PMB_USER_INFORMATION;
    public static final String L_PMB_USER_INFORMATION_DIALOG;
    public static final String MSG_ACTION_CAN_BE_PERFORMED_BY_ADMINISTRATOR;
    public static final String MSG_CANNOT_DROP_CURRENT_CLIENT;
    public static final String MSG_DROP_CLIENT_WARNING;
    public static final String MSG_DROPPING_CLIENT_FAILED;
    public static final String MSG_THIS_CLIENT_HAS_BEEN_DROPPED;
    /**
     * Display names for licensed features, 24 in all, read by key like the labels. They hold text
     * only; nothing in this class ties a name to a license check or feature flag.
     */
    public static final String FEATURE_2D_IMPLANT_MODULE;
    public static final String FEATURE_3D_IMPLANT_MODULE;
    public static final String FEATURE_3D_PROFACE_MODULE;
    public static final String FEATURE_3D_SUPERIMPOSE_MODULE;
    public static final String FEATURE_3D_TMJ_MODULE;
    public static final String FEATURE_3D_TOOTH_SEGMENTATION;
    public static final String FEATURE_4D_JAW_MOTION_MODULE;
    public static final String FEATURE_CADCAM_IMPORT_FOR_MILLING;
    public static final String FEATURE_CEPH_MODULE;
    public static final String FEATURE_CLINIC_MODULE;
    /**
     * The four DICOM feature names sit together here. Like the worklist and query/retrieve labels
     * earlier, they are display strings only and carry no DICOM behavior.
     */
    public static final String FEATURE_DICOM_PRINT;
    public static final String FEATURE_DICOM_FULL;
    public static final String FEATURE_DICOM_PACS;
    public static final String FEATURE_DICOM_QR_SCP;
    public static final String FEATURE_IMPLANT_GUIDE;
    public static final String FEATURE_PLANCAD_EASY_DESIGN;
    public static final String FEATURE_PLANCAD_EASY_SCAN;
    public static final String FEATURE_TALTALOR_ROMEXIS_2D;
    public static final String FEATURE_TALTALOR_ROMEXIS_3D;
    public static final String FEATURE_RADIOLOGY_INTERPRETATION_MODULE;
    public static final String FEATURE_SMILEDESIGN_MODULE;
    public static final String FEATURE_SMILEDESIGN_STANDALONE;
    public static final String FEATURE_SURGERY_MODULE;
    public static final String FEATURE_LABAPP_STANDALONE;

    /**
     * The patient-merge texts are filled in this same order in the static block. The MSG_ texts
     * are messages for cases such as no attributes, no target, too many groups or too few
     * patients; detecting those cases is left to the reading code.
     */
    public static final String L_ATTRIBUTES_TO_BE_MATCHED_ON;
    public static final String L_AVAILABLE_ATTRIBUTES;
    public static final String L_SEARCH_FIELDS_LEFT;
    public static final String L_SEARCH_FIELDS_RIGHT;
    public static final String L_MERGE_SELECT;
    public static final String L_MERGE_TARGET;
    public static final String MSG_NO_ATTRIBUTES_SELECTED;
    public static final String MSG_NO_TARGET_PATIENT_SELECTED;
    public static final String MSG_TARGET_PATIENT_IS_NOT_SELECTED_FOR_MERGE;
    public static final String MSG_TOO_MANY_GROUPS_SELECTED;
    public static final String MSG_TOO_FEW_PATIENTS_SELECTED;
    public static final String MSG_PATIENT_MERGE_ARE_YOU_SURE;
    public static final String MSG_PATIENT_MERGING_FINISHED;
    public static final String T_PATIENT_MERGE;
    public static final String T_PATIENT_MERGE_GROUP_SEARCH;
    public static final String T_PATIENT_MERGE_PATIENT_SEARCH;
    /**
     * The platform names are looked-up display text that changes with the bundle. Comparing them
     * with a system property such as os.name would therefore depend on the translation in use.
     */
    public static final String L_PLATFORM;
    public static final String L_PLATFORM_ALL_PLATFORMS;
    public static final String L_PLATFORM_MAC_OS_X;
    public static final String L_PLATFORM_WINDOWS_32_BIT;
    public static final String L_PLATFORM_WINDOWS_64_BIT;
    public static final String L_LICENSE_UPDATED;
    public static final String L_TALTALOR_ONLINE_WEBSITE;
    /**
     * L_PROXY_PORT is a label String, not a port number; nothing in this class parses or
     * range-checks a port.
     */
    public static final String L_PROXY_HOST;
    public static final String L_PROXY_PORT;
    /**
     * Four login-preference labels. They label choices only; storing credentials or logging in at
     * startup happens outside this class.
     */
    public static final String L_REMEMBER_ME;
    public static final String L_SAVE_CREDENTIALS;
    public static final String L_SAVE_PASSWORD;
    public static final String L_LOGIN_AT_STARTUP;
    /**
     * The field name and the key string in its static-block assignment are spelled identically.
     * Renaming either one alone makes the lookup ask the bundle for a key it does not hold.
     */
    public static final String ERR_ERROR_ENCONTERED_WHILE_PERFORMING_OPERATION;
    public static final String ERR_DEVICE_IDENTIFIERS;
    public static final String ERR_CURRENT_ROMEXIS_VERSION_NOT_SUPPORTED;
    public static final String ERR_CURRENT_ROMEXIS_VERSION_NOT_SUPPORTED2;
    public static final String ERR_MAXIMUM_NUMBER_OF_DEVICES_REACHED;
    public static final String ERR_CONTACT_SMILESUPPORT;
    public static final String ERR_NO_ACTIVE_LICENSE_FOUND;
    public static final String ERR_UNKNOWN_LICENSE_STATUS;
    public static final String ERR_ORDER_PERIOD_ENDED;
    public static final String ERR_TRIAL_ALREADY_USED_ON_THIS_DEVICE;
    public static final String MSG_CHECK_INTERNET_CONNECTION;
    public static final String MSG_GRACE_DAYS_REMAINING;
    public static final String MSG_GRACE_PERIOD_ENDED;
    public static final String MSG_GRACE_PERIOD_REMAINING;
    public static final String MSG_LOGIN_REQUIRED_TO_RESET_GRACE;
    public static final String MSG_LOGIN_REQUIRED;
    public static final String MSG_ONLINE_LICENSE_INFO;
    public static final String MSG_ONLINE_INSTALL_LICENSE;
    public static final String MSG_ONLINE_INSTALL_LICENSE_2;
    public static final String L_INFO_INSTALL_LICENSE;
    public static final String L_INFO_ONLINE_LICENSE;
    public static final String L_INFO_ACTIVE_SUBSCRIPTION_TO_PRODUCT_REQUIRED;
    public static final String L_CD_BURN_FASTEST_SPEED;
    public static final String L_CD_BURN_SLOWEST_SPEED;
    public static final String E_TOO_MANY_PATIENTS;
    public static final String MSG_LIC_SUBSCRIPTION_IN_USE;
    public static final String Q_LIC_WANT_TO_CHANGE_WORKSTATION;
    public static final String MSG_LIC_WANT_TO_CHANGE_WORKSTATION_NOTE;
    public static final String E_LIC_RELEASE_FAILED;
    /**
     * Labels only; the license identifier and serial values themselves are not stored in this
     * class.
     */
    public static final String L_LICENSE_ID;
    public static final String L_LICENSE_SERIAL;
	/** Could not write reports in file*/
    public static final String MSG_WRITING_REPORTS_FILE_FAILED;
	/** DICOM media import only supports DICOMDIR type files. Selected file is of type {1}.*/
    public static final String MSG_DICOM_MEDIA_IN_FILE_NOT_SUPPORTED;
	/** Could not open the selected file*/
    public static final String E_COULD_NOT_OPEN_FILE;
    
    static {
        // The bundle base name is the fully qualified class name,
        // vallanix.res.ResResource. The property files must therefore use that base
        // name in this package, and renaming or moving the class changes which files are looked
        // up.
        final String MESSAGE_FILE = ResResource.class.getName();
        // The bundle is resolved once, and this one reference serves every lookup below. The
        // default locale at class-load time therefore fixes every string for the life of the
        // class. Later locale changes are not reflected, because the fields are final.
        ResourceBundle res = getResBundle(MESSAGE_FILE);

        // Each assignment passes a string literal as the key, not something derived from the
        // field. A misspelled key still compiles and only shows up at runtime, in whatever way
        // getResString treats an absent key. If any lookup throws, class initialization fails and
        // later accesses to this class raise NoClassDefFoundError.
        L_PATIENT = getResString(res, "L_PATIENT"); //$NON-NLS-1$
        L_USER = getResString(res, "L_USER"); //$NON-NLS-1$
        L_RECENT = getResString(res, "L_RECENT"); //$NON-NLS-1$
        L_TODAYS = getResString(res, "L_TODAYS"); //$NON-NLS-1$
        // L_FIND_ASSIGNED is declared further down, after L_FREE_ACCESS, but assigned here. Blank
        // finals may be assigned in any order within the initializer, as long as each is assigned
        // exactly once and none is read before its assignment.
        L_FIND_ASSIGNED = getResString(res, "L_FIND_ASSIGNED"); //$NON-NLS-1$
        // From here on, most assignments drop the NON-NLS end-of-line markers used above. The
        // markers are comments read only by tooling that flags untranslated literals, and they
        // change nothing at runtime.
        L_PHONE_HOME = getResString(res, "L_PHONE_HOME");
        L_PHONE_WORK = getResString(res, "L_PHONE_WORK");
        L_PHONE_MOBILE = getResString(res, "L_PHONE_MOBILE");
        L_PHONE_NUMBER = getResString(res, "L_PHONE_NUMBER");
        L_EMAIL_HOME = getResString(res, "L_EMAIL_HOME");
        L_EMAIL_WORK = getResString(res, "L_EMAIL_WORK");
        L_EMAIL = getResString(res, "L_EMAIL");
        L_CONTACT_AT = getResString(res, "L_CONTACT_AT");
        L_CONTACT_TIME = getResString(res, "L_CONTACT_TIME");
        L_COUNTRY = getResString(res, "L_COUNTRY");

        L_STATE = getResString(res, "L_STATE");

        L_NAME = getResString(res, "L_NAME");
        L_CLINIC = getResString(res, "L_CLINIC");
        L_CHAIR = getResString(res, "L_CHAIR");

        L_PHOTO = getResString(res, "L_PHOTO"); //$NON-NLS-1$

        // The role labels for doctor, dentist, hygienist, student and provider are independent
        // fields. Unlike the gender and marital tables, no array ties them to role codes.
        L_DOCTOR = getResString(res, "L_DOCTOR"); //$NON-NLS-1$
        L_DENTIST = getResString(res, "L_DENTIST"); //$NON-NLS-1$
        L_HYGIENIST = getResString(res, "L_HYGIENIST"); //$NON-NLS-1$
        L_STUDENT = getResString(res, "L_STUDENT"); //$NON-NLS-1$
        L_PROVIDER = getResString(res, "L_PROVIDER"); //$NON-NLS-1$

        L_TYPE = getResString(res, "L_TYPE"); //$NON-NLS-1$
        L_VIRTUAL = getResString(res, "L_VIRTUAL"); //$NON-NLS-1$
        L_TEMPLATE = getResString(res, "L_TEMPLATE"); //$NON-NLS-1$
        L_AGE = getResString(res, "L_AGE"); //$NON-NLS-1$

        L_ASSIGNMENTS = getResString(res, "L_ASSIGNMENTS"); //$NON-NLS-1$
        L_FREE_ACCESS = getResString(res, "L_FREE_ACCESS"); //$NON-NLS-1$
        L_FIND_PATIENT = getResString(res, "L_FIND_PATIENT"); //$NON-NLS-1$
        L_SELECT_PATIENT = getResString(res, "L_SELECT_PATIENT"); //$NON-NLS-1$
        L_ADD_PATIENT = getResString(res, "L_ADD_PATIENT"); //$NON-NLS-1$
        L_EDIT_PATIENT = getResString(res, "L_EDIT_PATIENT"); //$NON-NLS-1$
        L_ADD_TEMPLATE = getResString(res, "L_ADD_TEMPLATE"); //$NON-NLS-1$
        L_ADD_VIRTUAL = getResString(res, "L_ADD_VIRTUAL"); //$NON-NLS-1$

        L_ASSIGN_PATIENT = getResString(res, "L_ASSIGN_PATIENT"); //$NON-NLS-1$

        // Seven access-reason labels plus a title and help text. Their order here fixes no list
        // order, because each is a separate field; any list of reasons is assembled by the code
        // that reads them.
        L_ACCESS_NEW_PATIENT_EXAM = getResString(res, "L_ACCESS_NEW_PATIENT_EXAM");
        L_ACCESS_URGENT_CONDITION = getResString(res, "L_ACCESS_URGENT_CONDITION");
        L_ACCESS_RECALL_EXAM = getResString(res, "L_ACCESS_RECALL_EXAM");
        L_ACCESS_TREATMENT_RE_EVALUATION = getResString(res, "L_ACCESS_TREATMENT_RE_EVALUATION");
        L_ACCESS_TREATMENT_IN_PROGRESS = getResString(res, "L_ACCESS_TREATMENT_IN_PROGRESS");
        L_ACCESS_NO_VISIT = getResString(res, "L_ACCESS_NO_VISIT");
        L_ACCESS_OFFICE_WORK = getResString(res, "L_ACCESS_OFFICE_WORK");
        L_ACCESS_REASON_TITLE = getResString(res, "L_ACCESS_REASON_TITLE");
        // The documented text contains a <br> tag. It renders as a line break only where Swing
        // treats the string as HTML, which needs the text to start with <html>; in a plain label
        // the tag shows literally.
        L_ACCESS_REASON_HELP = getResString(res, "L_ACCESS_REASON_HELP");

        // The tab labels are declared after L_PATIENT_DATA but filled here, before the error
        // texts. Order within the initializer would only matter if one field read another, and
        // none does.
        L_REG_PERSONAL = getResString(res, "L_REG_PERSONAL");
        L_REG_CONTACT = getResString(res, "L_REG_CONTACT");
        L_REG_ASSIGNMENT = getResString(res, "L_REG_ASSIGNMENT");
        L_REG_ADDRESS = getResString(res, "L_REG_ADDRESS");
        L_REG_COMMENTS = getResString(res, "L_REG_COMMENTS");
        L_REG_EDIT = getResString(res, "L_REG_EDIT");
        L_REG_SAVE = getResString(res, "L_REG_SAVE");

        L_DEMOGRAPHICS = getResString(res, "L_DEMOGRAPHICS");

        L_IMAGE_STATUS = getResString(res, "L_IMAGE_STATUS");

        E_PERSON_EXISTS = getResString(res, "E_PERSON_EXISTS");
        E_NAME_IN_USE = getResString(res, "E_NAME_IN_USE");
        E_TEMPLATE_NOT_SELECTED = getResString(res, "E_TEMPLATE_NOT_SELECTED");
        E_ASSIGN_TEMPLATE_PATIENT = getResString(res, "E_ASSIGN_TEMPLATE_PATIENT");

        // All three share the doc text "Patient exists" but use three keys. They hold three
        // separate texts, and any sentence built from them is put together by the caller.
        QMSG_PERSON_EXISTS_1 = getResString(res, "QMSG_PERSON_EXISTS_1");
        QMSG_PERSON_EXISTS_2 = getResString(res, "QMSG_PERSON_EXISTS_2");
        QMSG_PERSON_EXISTS_3 = getResString(res, "QMSG_PERSON_EXISTS_3");

        E_INSERT_PATIENT = getResString(res, "E_INSERT_PATIENT");
        E_UPDATE_PATIENT = getResString(res, "E_UPDATE_PATIENT");
        E_CREATE_ASSIGNMENT = getResString(res, "E_CREATE_ASSIGNMENT");
        E_UPDATE_ASSIGNMENT = getResString(res, "E_UPDATE_ASSIGNMENT");
        E_FIND_ASSIGNMENT = getResString(res, "E_FIND_ASSIGNMENT");
        E_ALREADY_ASSIGNED = getResString(res, "E_ALREADY_ASSIGNED");
        E_GET_GROUPS = getResString(res, "E_GET_GROUPS");
        E_WORKLIST_QUERY = getResString(res, "E_WORKLIST_QUERY");
        E_FIND_PATIENT = getResString(res, "E_FIND_PATIENT");

        T_QUERYING_PATIENT_DATA = getResString(res, "T_QUERYING_PATIENT_DATA");
        T_RETRIEVING_DATA_FOR_PATIENT = getResString(res, "T_RETRIEVING_DATA_FOR_PATIENT");
        T_RETRIEVING_IMAGES_FOR_STUDY = getResString(res, "T_RETRIEVING_IMAGES_FOR_STUDY");
        // The documented text ends with "UID:". Any identifier shown after it comes from the
        // reading code; this class stores only the fixed text.
        T_RETRIEVING_IMAGE = getResString(res, "T_RETRIEVING_IMAGE");
        T_NO_APPROVAL_FOR_RETRIEVE = getResString(res, "T_NO_APPROVAL_FOR_RETRIEVE");
        T_NO_APPROVAL_FOR_ADDING_PATIENTS = getResString(res, "T_NO_APPROVAL_FOR_ADDING_PATIENTS");

        L_BTN_ADD = getResString(res, "L_BTN_ADD");
        L_BTN_REMOVE = getResString(res, "L_BTN_REMOVE");
        L_BIRTH_DATE = getResString(res, "L_BIRTH_DATE");
        L_PERSON_ID = getResString(res, "L_PERSON_ID");

        // Labels only. No date or time pattern is defined here, so formatting follows whatever the
        // reading code chooses.
        L_DATE = getResString(res, "L_DATE");
        L_TIME = getResString(res, "L_TIME");

        T_PERSON_EXISTS = getResString(res, "T_PERSON_EXISTS");
        T_CHECK_INPUT = getResString(res, "T_CHECK_INPUT");

        // A message text only; no SSN check happens in this class, so the rule that decides
        // validity lives with the caller.
        E_MSG_INVALID_SSN_NUMBER = getResString(res, "E_MSG_INVALID_SSN_NUMBER");
        Q_SAVE_ANYWAY = getResString(res, "Q_SAVE_ANYWAY");
        L_RETYPE_PASSWORD = getResString(res, "L_RETYPE_PASSWORD");
        L_RETYPE_NEW_PASSWORD = getResString(res, "L_RETYPE_NEW_PASSWORD");
        E_FAILED_TO_FIND_PATIENTS = getResString(res, "E_FAILED_TO_FIND_PATIENTS");
        
        // The password texts are messages only. The length, digit and special-character rules they
        // describe are not enforced here. E_PASSWORD_CHECK_LENGTH's documented text ends with a
        // <br> tag, so any limits shown after it come from the reading code.
        E_INCORRECT_PASSWORD = getResString(res, "E_INCORRECT_PASSWORD");
        E_INCORRECT_USER = getResString(res, "E_INCORRECT_USER");
        E_USERNAME_REQUIRED = getResString(res, "E_USERNAME_REQUIRED");
        E_PWD_UPDATE_MISSED = getResString(res, "E_PWD_UPDATE_MISSED");
        E_PASSWORD_REQUIRED = getResString(res, "E_PASSWORD_REQUIRED");
        E_PASSWORDS_DONT_MATCH = getResString(res, "E_PASSWORDS_DONT_MATCH");
        E_TOO_MANY_WRONG_PASSWORDS = getResString(res, "E_TOO_MANY_WRONG_PASSWORDS"); 
        E_PASSWORDS_ARE_NOT_EQUAL = getResString(res, "E_PASSWORDS_ARE_NOT_EQUAL"); 
        E_PASSWORD_CHECK_DIGIT = getResString(res, "E_PASSWORD_CHECK_DIGIT"); 
        E_PASSWORD_CHECK_SPECIAL_CHAR = getResString(res, "E_PASSWORD_CHECK_SPECIAL_CHAR"); 
        E_PASSWORD_CHECK_LENGTH = getResString(res, "E_PASSWORD_CHECK_LENGTH"); 
        E_CHANGE_PASSWORD = getResString(res, "E_CHANGE_PASSWORD"); 
        E_AD_AUTHENTICATION_FAILED = getResString(res, "E_AD_AUTHENTICATION_FAILED"); 
        T_ERR_LOGIN = getResString(res, "T_ERR_LOGIN"); 
        T_ERR_SWIPE = getResString(res, "T_ERR_SWIPE"); 
        // There are three separate help texts, for password, username-only and card-swipe login;
        // the reading code picks which one to show.
        L_LOGIN = getResString(res, "L_LOGIN"); 
        L_LOGIN_HELP = getResString(res, "L_LOGIN_HELP"); 
        L_LOGIN_HELP_NOPW = getResString(res, "L_LOGIN_HELP_NOPW"); 
        L_LOGIN_HELP_SWIPE = getResString(res, "L_LOGIN_HELP_SWIPE"); 
        L_USERNAME = getResString(res, "L_USERNAME"); 
        L_PASSWORD = getResString(res, "L_PASSWORD"); 
        L_AD_USERNAME = getResString(res, "L_AD_USERNAME"); 
        L_AD_NO_DOMAIN = getResString(res, "L_AD_NO_DOMAIN");
        
        // The six undocumented filter labels declared together near the login texts are filled
        // here in the same order.
        L_FIND_BY  = getResString(res, "L_FIND_BY"); 
        L_ALL_PATIENTS  = getResString(res, "L_ALL_PATIENTS"); 
        L_RECENT_PATIENTS  = getResString(res, "L_RECENT_PATIENTS"); 
        L_TODAYS_PATIENTS  = getResString(res, "L_TODAYS_PATIENTS"); 
        L_WAITING_PATIENTS  = getResString(res, "L_WAITING_PATIENTS"); 
        L_PATIENTS_IN_TREATMENT  = getResString(res, "L_PATIENTS_IN_TREATMENT"); 

        L_DICOM_WORKLIST  = getResString(res, "L_DICOM_WORKLIST"); 
        
        L_DICOM_QR  = getResString(res, "L_DICOM_QR"); 

        L_QUERY  = getResString(res, "L_QUERY"); 
        L_RETRIEVE  = getResString(res, "L_RETRIEVE"); 
        L_STUDY  = getResString(res, "L_STUDY"); 
        
        L_DICOM_QR_LOG  = getResString(res, "L_DICOM_QR_LOG"); 
        
        L_STUDY_SELECTION = getResString(res, "L_STUDY_SELECTION"); 
        L_STUDY_INSTANCE_UID = getResString(res, "L_STUDY_INSTANCE_UID"); 

        L_STUDY_ID = getResString(res, "L_STUDY_ID"); 
        L_DESCRIPTION = getResString(res, "L_DESCRIPTION"); 
        L_MODALITIES = getResString(res, "L_MODALITIES"); 
        L_NUMBER_OF_STUDIES = getResString(res, "L_NUMBER_OF_STUDIES");
        L_NUMBER_OF_SERIES = getResString(res, "L_NUMBER_OF_SERIES");
        L_NUMBER_OF_INSTANCES = getResString(res, "L_NUMBER_OF_INSTANCES");
        L_FIND_BY_IMAGE = getResString(res, "L_FIND_BY_IMAGE");
        
        // The documented text includes the *.dcm pattern, but it is display text only; a file
        // filter that accepts .dcm files has to test extensions itself.
        L_DICOM = getResString(res, "L_DICOM");
        
        L_PROCEDURE = getResString(res, "L_PROCEDURE");
        // AE titles are DICOM Application Entity names. These fields hold only the label text
        // shown beside them, not the titles themselves.
        L_SCHEDULED_AE_TITLE = getResString(res, "L_SCHEDULED_AE_TITLE");
        L_CALLING_AE_TITLE = getResString(res, "L_CALLING_AE_TITLE");
        L_WORKLIST_AE_TITLE = getResString(res, "L_WORKLIST_AE_TITLE");
        L_QR_AE_TITLE = getResString(res, "L_QR_AE_TITLE");
        
        // From and to labels for a start-date range. No range check, such as from being no later
        // than to, happens here.
        L_START_DATE_FROM = getResString(res, "L_START_DATE_FROM");
        L_START_DATE_TO =  getResString(res, "L_START_DATE_TO");

        MSG_PLEASE_SELECT_ROW = getResString(res, "MSG_PLEASE_SELECT_ROW");
        MSG_SELECT_WORKLIST = getResString(res, "MSG_SELECT_WORKLIST");
        MSG_SELECT_QR = getResString(res, "MSG_SELECT_QR");
        MSG_PATIENT_CONFIRMATION = getResString(res, "MSG_PATIENT_CONFIRMATION");
        
        L_EXPOSURE_DATE = getResString(res, "L_EXPOSURE_DATE");
        L_FROM = getResString(res, "L_FROM");
        L_TO = getResString(res, "L_TO");
        
        MSG_PLEASE_SELECT_PATIENT = getResString(res, "MSG_PLEASE_SELECT_PATIENT");
        
        L_GENERAL = getResString(res, "L_GENERAL");
        L_ADDITIONAL = getResString(res, "L_ADDITIONAL");
        L_PERSONAL_INFORMATION = getResString(res, "L_PERSONAL_INFORMATION");
        L_PATIENT_DATA = getResString(res, "L_PATIENT_DATA");
        
        
        L_IMPORT_PHOTO = getResString(res, "L_IMPORT_PHOTO");
        L_REMOVE_PHOTO = getResString(res, "L_REMOVE_PHOTO");
        L_PHOTO_NOT_AVAILABLE = getResString(res, "L_PHOTO_NOT_AVAILABLE");
        MSG_REMOVE_PHOTO = getResString(res, "MSG_REMOVE_PHOTO");
        MSG_CONTINUE_IMPORTING = getResString(res, "MSG_CONTINUE_IMPORTING");
        L_IMPORT = getResString(res, "L_IMPORT");
        L_PHYSICIAN_OR_DENTIST_INFO = getResString(res, "L_PHYSICIAN_OR_DENTIST_INFO");
        L_PHYSICIANS_NAME = getResString(res, "L_PHYSICIANS_NAME");
        L_PHYSICIANS_WORK_PHONE = getResString(res, "L_PHYSICIANS_WORK_PHONE");
        L_FAMILY_DENTIST = getResString(res, "L_FAMILY_DENTIST");
        L_FAMILY_DENTISTS_WORK_PHONE = getResString(res, "L_FAMILY_DENTISTS_WORK_PHONE");
        L_PARENT_OR_GUARDIAN_INFO = getResString(res, "L_PARENT_OR_GUARDIAN_INFO");
        L_MOTHER = getResString(res, "L_MOTHER");
        L_OTHER_PARENT = getResString(res, "L_OTHER_PARENT");
        L_ALTERNATE_CONTACT_INFORMATION = getResString(res, "L_ALTERNATE_CONTACT_INFORMATION");
        L_CONTACT_NAME = getResString(res, "L_CONTACT_NAME");
        L_RELATIONSHIP_TO_PATIENT = getResString(res, "L_RELATIONSHIP_TO_PATIENT");
        
        L_TOOLBAR_EDIT = getResString(res, "L_TOOLBAR_EDIT");
        L_TOOLBAR_HIDDEN = getResString(res, "L_TOOLBAR_HIDDEN");
        L_TOOLBAR_VISIBLE = getResString(res, "L_TOOLBAR_VISIBLE");

        L_AVAILABLE = getResString(res, "L_AVAILABLE");
        L_NOT_AVAILABLE = getResString(res, "L_NOT_AVAILABLE");
        L_CURRENT = getResString(res, "L_CURRENT");
        
        // The three keys are listed in the order M, F, U to line up with GENDER_CODES. The array
        // length of three must stay equal to that of GENDER_CODES, or a position found there has
        // no label here.
        GENDER_STRINGS = new String[] {
                getResString(res, "L_GENDER_M"), 
                getResString(res, "L_GENDER_F"),
                getResString(res, "L_GENDER_U")
        };
        
        // A separate array from GENDER_STRINGS, so the two tables never share a slot, even though
        // both hold the L_GENDER_U text at index 2.
        GENDER_STRINGS_VET = new String[] {
                //Get vet male string, vet female string, unknown is shared
                getResString(res, "L_GENDER_M_VET"), 
                getResString(res, "L_GENDER_F_VET"),
                getResString(res, "L_GENDER_U")
        };
        
        // Eight lookups in the same letter order as MARITAL_CODES: M, S, A, B, C, D, W, U. For
        // example, a stored code "D" sits at index 5 in MARITAL_CODES, so its label is
        // MARITAL_STRINGS[5], the L_MARITAL_D text.
        MARITAL_STRINGS = new String[] {
                getResString(res, "L_MARITAL_M"), 
                getResString(res, "L_MARITAL_S"),
                getResString(res, "L_MARITAL_A"), 
                getResString(res, "L_MARITAL_B"),
                getResString(res, "L_MARITAL_C"), 
                getResString(res, "L_MARITAL_D"),
                getResString(res, "L_MARITAL_W"), 
                getResString(res, "L_MARITAL_U")
        };

        // For example, a stored recall code 2 is found at index 2 of RECALL_CODES and shows the
        // L_RECALL_MAIL text. Code 4 is found at index 3 and shows L_RECALL_NONE. Code 3 appears
        // in neither array.
        RECALL_STRINGS = new String[] {
                getResString(res, "L_RECALL_EMAIL"), //0
                getResString(res, "L_RECALL_SMS"), //1
                getResString(res, "L_RECALL_MAIL"), //2
                getResString(res, "L_RECALL_NONE") //4
        };
        
        //{"Dog", "Cat", "Equine", "Leporidae", "Rodent", "Reptile", "Exotic", "Bird", "Other"}
        SPECIES_STRINGS = new String[] {
                getResString(res, "L_SPECIES_DOG"), 
                getResString(res, "L_SPECIES_CAT"),
                getResString(res, "L_SPECIES_EQUINE"), 
                getResString(res, "L_SPECIES_LEPORIDAE"),
                getResString(res, "L_SPECIES_RODENT"), 
                getResString(res, "L_SPECIES_REPTILE"),
                getResString(res, "L_SPECIES_EXOTIC"), 
                getResString(res, "L_SPECIES_BIRD"),
                getResString(res, "L_SPECIES_OTHER")
        };
        
        
        L_BREED = getResString(res, "L_BREED");
        L_SPECIES = getResString(res, "L_SPECIES");
        L_OWNER = getResString(res, "L_OWNER");
        
        L_ANIMAL_NAME = getResString(res, "L_ANIMAL_NAME");
        L_NAME_AFFIX = getResString(res, "L_NAME_AFFIX");
        L_ANIMAL_ID = getResString(res, "L_ANIMAL_ID");
        
        L_REFRESH_DONE = getResString(res, "L_REFRESH_DONE");
        MSG_REFRESH_DONE = getResString(res, "MSG_REFRESH_DONE");
        MSG_FETCH_ALL = getResString(res, "MSG_FETCH_ALL");
        MSG_NO_PATIENTS_FOUND = getResString(res, "MSG_NO_PATIENTS_FOUND");
        
        L_CREATE_VIRTUAL_SINGLE = getResString(res, "L_CREATE_VIRTUAL_SINGLE");
        L_CREATE_VIRTUAL_MULTIPLE = getResString(res, "L_CREATE_VIRTUAL_MULTIPLE");
        L_CREATE_VIRTUAL_PATIENT = getResString(res, "L_CREATE_VIRTUAL_PATIENT");
        MSG_CREATE_VIRTUAL_PATIENT = getResString(res, "MSG_CREATE_VIRTUAL_PATIENT");
        
        // The assignment texts cover primary, secondary, expiry and provider grouping. The
        // single-primary rule appears only in MSG_PRIMARY_ASSIGNMENT_EXISTS's doc text and is not
        // enforced here.
        MSG_SELECT_PROVIDER = getResString(res, "MSG_SELECT_PROVIDER");
        L_ASSIGNMENT_REPLACE_PRIMARY = getResString(res, "L_ASSIGNMENT_REPLACE_PRIMARY");
        L_ASSIGNMENT_SECONDARY = getResString(res, "L_ASSIGNMENT_SECONDARY");
        MSG_PRIMARY_ASSIGNMENT_EXISTS = getResString(res, "MSG_PRIMARY_ASSIGNMENT_EXISTS");
        MSG_NO_ASSIGNMENTS = getResString(res, "MSG_NO_ASSIGNMENTS");
        L_ASSIGNMENT_PATIENT_EXISTS = getResString(res, "L_ASSIGNMENT_PATIENT_EXISTS");
        MSG_ASSIGNMENT_PATIENT_EXISTS = getResString(res, "MSG_ASSIGNMENT_PATIENT_EXISTS");
        L_ASSIGNMENT_PROVIDERS_BY_GROUP = getResString(res, "L_ASSIGNMENT_PROVIDERS_BY_GROUP");
        L_ASSIGNMENT_EXPIRY_DATE = getResString(res, "L_ASSIGNMENT_EXPIRY_DATE");
        L_SEED_FOR_VIRTUAL_PATIENT = getResString(res, "L_SEED_FOR_VIRTUAL_PATIENT");
        L_INCLUDE_PROVIDER_NAME = getResString(res, "L_INCLUDE_PROVIDER_NAME");
        
        L_ASSIGNMENTS_FOR_PATIENT = getResString(res, "L_ASSIGNMENTS_FOR_PATIENT");
        L_FIND_PATIENTS = getResString(res, "L_FIND_PATIENTS");
        L_PLEASE_SPECIFY_CRITERIA = getResString(res, "L_PLEASE_SPECIFY_CRITERIA");
        ERR_FAILED_TO_GET_ASSIGNMENTS = getResString(res, "ERR_FAILED_TO_GET_ASSIGNMENTS");
        
        // The single-session message and its title are filled together; no check for another
        // running process happens in this class.
        MSG_ANOTHER_INTRACAM_PROCESS = getResString(res, "MSG_ANOTHER_INTRACAM_PROCESS");
        T_MULTIPLE_PROCESS = getResString(res, "T_MULTIPLE_PROCESS");
        
        L_ONLINE_ACCOUNT_GB = getResString(res, "L_ONLINE_ACCOUNT_GB");
        L_ONLINE_USER = getResString(res, "L_ONLINE_USER");
        L_ONLINE_TAB = getResString(res, "L_ONLINE_TAB");
        L_ONLINE_USERPW = getResString(res, "L_ONLINE_USERPW");
        L_ONLINE_SUBSCRIPTION = getResString(res, "L_ONLINE_SUBSCRIPTION");
        L_ONLINE_SUBSCRIPTION_GB = getResString(res, "L_ONLINE_SUBSCRIPTION_GB");
        L_ONLINE_CB_OTHER_ACC = getResString(res, "L_ONLINE_CB_OTHER_ACC");
        L_ONLINE_SUBSCR_USER = getResString(res, "L_ONLINE_SUBSCR_USER");
        L_ONLINE_VERIFY = getResString(res, "L_ONLINE_VERIFY");
        L_ONLINE_DESCRIPTION1 = getResString(res, "L_ONLINE_DESCRIPTION1");
        L_ONLINE_DESCRIPTION2 = getResString(res, "L_ONLINE_DESCRIPTION2");
        L_ONLINE_LOGIN_CREDENTIALS = getResString(res, "L_ONLINE_LOGIN_CREDENTIALS");
        L_ONLINE_SHOP_LINK = getResString(res, "L_ONLINE_SHOP_LINK");
        L_CLOUD_MANAGEMENT = getResString(res, "L_CLOUD_MANAGEMENT");
        L_DDX_DIALOG = getResString(res, "L_DDX_DIALOG");
        
        L_DDX_TAB = getResString(res, "L_DDX_TAB");
        
        //dual patient id mismatch
        T_PATIENT_ID_MISMATCH = getResString(res, "T_PATIENT_ID_MISMATCH");
        T_PATIENT_ID_CONFLICT = getResString(res, "T_PATIENT_ID_CONFLICT");
        L_CONFLICTING_PATIENT = getResString(res, "L_CONFLICTING_PATIENT");
        L_PATIENT_INFO_IN_DATABASE = getResString(res, "L_PATIENT_INFO_IN_DATABASE");
        L_CONFLICTING = getResString(res, "L_CONFLICTING");
        L_CONFLICTING_ID = getResString(res, "L_CONFLICTING_ID");
        L_SOLUTION = getResString(res, "L_SOLUTION");
        L_NEW = getResString(res, "L_NEW");
        L_USE_EXISTING_PATIENT_ID = getResString(res, "L_USE_EXISTING_PATIENT_ID");
        L_GIVE_NEW_PATIENT_ID = getResString(res, "L_GIVE_NEW_PATIENT_ID");
        
        L_UPDATE_DATABASE_WITH_NEW_PATIENT_INFO = getResString(res, "L_UPDATE_DATABASE_WITH_NEW_PATIENT_INFO");
        L_CREATE_NEW_PATIENT_WITH_NEW_ID = getResString(res, "L_CREATE_NEW_PATIENT_WITH_NEW_ID");
        L_USE_EXISTING_PATIENT = getResString(res, "L_USE_EXISTING_PATIENT");
        
        MSG_NEW_PATIENT_ID_REQUIRED = getResString(res, "MSG_NEW_PATIENT_ID_REQUIRED");
        MSG_USE_EXISTING_PERSON = getResString(res, "MSG_USE_EXISTING_PERSON");
        MSG_MISMATCH_HELP = getResString(res, "MSG_MISMATCH_HELP");
        
        L_AGREEMENT_STATEMENT = getResString(res, "L_AGREEMENT_STATEMENT");
        L_PRIVACY_POLICY = getResString(res, "L_PRIVACY_POLICY");
        L_TERMS_OF_USE = getResString(res, "L_TERMS_OF_USE");
        
        L_INTERNET_ACTIVATION_LABEL = getResString(res, "L_INTERNET_ACTIVATION_LABEL");
        L_MANUAL_ACTIVATION_LABEL = getResString(res, "L_MANUAL_ACTIVATION_LABEL");
        L_ACTIVATION_DESCRIPTION_1 = getResString(res, "L_ACTIVATION_DESCRIPTION_1");
        L_ACTIVATION_DESCRIPTION_2 = getResString(res, "L_ACTIVATION_DESCRIPTION_2");
        L_MANUAL_ACTIVATION_DESCRIPTION_1 = getResString(res, "L_MANUAL_ACTIVATION_DESCRIPTION_1");
        L_MANUAL_ACTIVATION_DESCRIPTION_2 = getResString(res, "L_MANUAL_ACTIVATION_DESCRIPTION_2");
        L_MANUAL_ACTIVATION_DESCRIPTION_3 = getResString(res, "L_MANUAL_ACTIVATION_DESCRIPTION_3");
        L_DEACTIVATION_ARE_YOU_SURE = getResString(res, "L_DEACTIVATION_ARE_YOU_SURE");
        L_DEACTIVATION_LABEL = getResString(res, "L_DEACTIVATION_LABEL");
        L_DEACTIVATION_DESCRIPTION_1 = getResString(res, "L_DEACTIVATION_DESCRIPTION_1");
        L_DEACTIVATION_DESCRIPTION_2 = getResString(res, "L_DEACTIVATION_DESCRIPTION_2");
        L_DEACTIVATION_DESCRIPTION_3 = getResString(res, "L_DEACTIVATION_DESCRIPTION_3");
        L_ACTIVATION_TIMES_LEFT = getResString(res, "L_ACTIVATION_TIMES_LEFT");
        
        MSG_ROMEXIS_UPDATE_LICENSE_1 = getResString(res, "MSG_ROMEXIS_UPDATE_LICENSE_1");
        MSG_ROMEXIS_UPDATE_LICENSE_2 = getResString(res, "MSG_ROMEXIS_UPDATE_LICENSE_2");
        
        L_ROMEXIS_WELCOME = getResString(res, "L_ROMEXIS_WELCOME");
        L_ROMEXIS_INFO = getResString(res, "L_ROMEXIS_INFO");
        L_SMILE_DESIGN_WELCOME = getResString(res, "L_SMILE_DESIGN_WELCOME");
        L_SMILE_DESIGN_INFO = getResString(res, "L_SMILE_DESIGN_INFO");
        L_SMILE_DESIGN_READ_QUICK_GUIDE = getResString(res, "L_SMILE_DESIGN_READ_QUICK_GUIDE");
        L_SMILE_DESIGN_WATCH_TUTORIAL_VIDEO = getResString(res, "L_SMILE_DESIGN_WATCH_TUTORIAL_VIDEO");
        MSG_FEATURES_ABOUT_TO_EXPIRE = getResString(res, "MSG_FEATURES_ABOUT_TO_EXPIRE");
        MSG_LICENSE_EXPIRED = getResString(res, "MSG_LICENSE_EXPIRED");
        MSG_LICENSE_NOT_VALID_WITH_CURRENT_VERSION = getResString(res, "MSG_LICENSE_NOT_VALID_WITH_CURRENT_VERSION");
        MSG_REMIND_AGAIN_IN_WEEK = getResString(res, "MSG_REMIND_AGAIN_IN_WEEK");
        MSG_ROMEXIS_LIC_DAYS_LEFT = getResString(res, "MSG_ROMEXIS_LIC_DAYS_LEFT");
        L_SELECT_LICENSE_FILE = getResString(res, "L_SELECT_LICENSE_FILE");
        L_ROMEXIS_LICENSE_FILE = getResString(res, "L_ROMEXIS_LICENSE_FILE");
        L_LICENSE_INSTALLED = getResString(res, "L_LICENSE_INSTALLED");
        L_LICENSE_INSTALLED_2 = getResString(res, "L_LICENSE_INSTALLED_2");
        L_ACTIVATE_LATER = getResString(res, "L_ACTIVATE_LATER");
        L_ACTIVATE_NOW = getResString(res, "L_ACTIVATE_NOW");
        L_BUY = getResString(res, "L_BUY");
        L_CONTINUE_TRIAL = getResString(res, "L_CONTINUE_TRIAL");
        L_COPY_TO_CLIPBOARD = getResString(res, "L_COPY_TO_CLIPBOARD");
        L_DAYS_REMAINING = getResString(res, "L_DAYS_REMAINING");
        L_DEACTIVATE = getResString(res, "L_DEACTIVATE");
        L_INSTALL_LICENSE = getResString(res, "L_INSTALL_LICENSE");
        MSG_CONTINUE_INSTALLING_LICENSE = getResString(res, "MSG_CONTINUE_INSTALLING_LICENSE");
        L_INVALID_FIELD = getResString(res, "L_INVALID_FIELD");
        L_OPEN_ACTIVATION_URL = getResString(res, "L_OPEN_ACTIVATION_URL");
        L_PASTE_FROM_CLIPBOARD = getResString(res, "L_PASTE_FROM_CLIPBOARD");
        L_ROMEXIS_LICENSED_TO = getResString(res, "L_ROMEXIS_LICENSED_TO");
        MSG_ACTIVATION_FAILED = getResString(res, "MSG_ACTIVATION_FAILED");
        MSG_ACTIVATION_SUCCESSFUL = getResString(res, "MSG_ACTIVATION_SUCCESSFUL");
        MSG_DEACTIVATION_FAILED = getResString(res, "MSG_DEACTIVATION_FAILED");
        MSG_DEACTIVATION_SUCCESSFUL = getResString(res, "MSG_DEACTIVATION_SUCCESSFUL");
        MSG_MANUAL_ACTIVATION_FAILED = getResString(res, "MSG_MANUAL_ACTIVATION_FAILED");
        MSG_ROMEXIS_WILL_CLOSE = getResString(res, "MSG_ROMEXIS_WILL_CLOSE");
        MSG_LICENSE_NO_LONGER_VALID = getResString(res, "MSG_LICENSE_NO_LONGER_VALID");
        MSG_LICENSE_NOT_FOUND_ON_SERVER = getResString(res, "MSG_LICENSE_NOT_FOUND_ON_SERVER");
        
        ERR_KEY_TOO_SHORT = getResString(res, "ERR_KEY_TOO_SHORT");
        ERR_LICENSE_IN_USE = getResString(res, "ERR_LICENSE_IN_USE");
        ERR_OLD_LICENSE_1 = getResString(res, "ERR_OLD_LICENSE_1");
        ERR_OLD_LICENSE_2 = getResString(res, "ERR_OLD_LICENSE_2");
        ERR_OPENING_WEBPAGE = getResString(res, "ERR_OPENING_WEBPAGE");
        ERR_INSERT_LICENSE = getResString(res, "ERR_INSERT_LICENSE");
        
        L_PATIENT_RELATED_TASKS = getResString(res, "L_PATIENT_RELATED_TASKS");
        L_SEARCH_PATIENTS = getResString(res, "L_SEARCH_PATIENTS");
        L_SEARCH_OR_ADD_PATIENTS = getResString(res, "L_SEARCH_OR_ADD_PATIENTS");
        L_SELECT_OR_ADD_PATIENT_INFO = getResString(res, "L_SELECT_OR_ADD_PATIENT_INFO");
        L_SELECT_OR_ADD_PATIENT_INFO2 = getResString(res, "L_SELECT_OR_ADD_PATIENT_INFO2");
        T_SEARCH_PATIENTS = getResString(res, "T_SEARCH_PATIENTS"); 
        T_DICOM_WORKLIST = getResString(res, "T_DICOM_WORKLIST"); 
        T_DICOM_QR = getResString(res, "T_DICOM_QR"); 
        T_FIND_BY_IMAGE = getResString(res, "T_FIND_BY_IMAGE"); 
        T_CLOUD_MANAGEMENT = getResString(res, "T_CLOUD_MANAGEMENT");
        L_RESULTS = getResString(res, "L_RESULTS");
        T_COMMENT_OR_DIAGNOSIS = getResString(res, "T_COMMENT_OR_DIAGNOSIS");
        L_RECENTLY_OPENED = getResString(res, "L_RECENTLY_OPENED");
        T_TYPE_IN_ID_OR_NAME = getResString(res, "T_TYPE_IN_ID_OR_NAME");
        L_START_SMILEDESIGN = getResString(res, "L_START_SMILEDESIGN");
        L_OPENIN_SMILEDESIGN = getResString(res, "L_OPENIN_SMILEDESIGN");
        L_OPENIN_2DMODULE = getResString(res, "L_OPENIN_2DMODULE");
        L_GO_TO_SMILEDESIGN = getResString(res, "L_GO_TO_SMILEDESIGN");
        L_GO_TO_2D_IMAGING = getResString(res, "L_GO_TO_2D_IMAGING");
        L_GO_TO_3D_IMAGING = getResString(res, "L_GO_TO_3D_IMAGING");
        L_GO_TO_CADCAM = getResString(res, "L_GO_TO_CADCAM");
        L_PATIENT_PHOTO = getResString(res, "L_PATIENT_PHOTO");
        L_NEXT_STEPS = getResString(res, "L_NEXT_STEPS");
        T_PATIENTS_PERSONAL_INFORMATION = getResString(res, "T_PATIENTS_PERSONAL_INFORMATION");
        T_PATIENTS_CONTACT_INFORMATION = getResString(res, "T_PATIENTS_CONTACT_INFORMATION");
        T_PATIENTS_ID_PHOTO = getResString(res, "T_PATIENTS_ID_PHOTO");
        T_CHOOSE_NEXT_STEP = getResString(res, "T_CHOOSE_NEXT_STEP");
        T_PATIENTS_COMMENTS = getResString(res, "T_PATIENTS_COMMENTS");
        L_CURRENTLY_LOGGED_IN = getResString(res, "L_CURRENTLY_LOGGED_IN");
        L_LOGGED_NONE = getResString(res, "L_LOGGED_NONE");
        L_DROP_CLIENT = getResString(res, "L_DROP_CLIENT");
        L_EXPIRY_DATE = getResString(res, "L_EXPIRY_DATE");
        L_LICENSED_FEATURE = getResString(res, "L_LICENSED_FEATURE");
        L_NUMBER_USERS = getResString(res, "L_NUMBER_USERS");
        L_USER_INFORMATION = getResString(res, "L_USER_INFORMATION");
        L_WAITING_CASE_INFO = getResString(res, "L_WAITING_CASE_INFO");
        L_DROP_PMB_PORTS = getResString(res, "L_DROP_PMB_PORTS");
        L_PMB_USER_INFORMATION = getResString(res, "L_PMB_USER_INFORMATION");
        L_PMB_USER_INFORMATION_DIALOG = getResString(res, "L_PMB_USER_INFORMATION_DIALOG");
        MSG_ACTION_CAN_BE_PERFORMED_BY_ADMINISTRATOR = getResString(res, "MSG_ACTION_CAN_BE_PERFORMED_BY_ADMINISTRATOR");
        MSG_CANNOT_DROP_CURRENT_CLIENT = getResString(res, "MSG_CANNOT_DROP_CURRENT_CLIENT");
        MSG_DROP_CLIENT_WARNING = getResString(res, "MSG_DROP_CLIENT_WARNING");
        MSG_DROPPING_CLIENT_FAILED = getResString(res, "MSG_DROPPING_CLIENT_FAILED");
        MSG_THIS_CLIENT_HAS_BEEN_DROPPED = getResString(res, "MSG_THIS_CLIENT_HAS_BEEN_DROPPED");
        // The feature names are assigned in declaration order, so the two lists can be compared
        // line by line when a feature is added.
        FEATURE_2D_IMPLANT_MODULE = getResString(res, "FEATURE_2D_IMPLANT_MODULE");
        FEATURE_3D_IMPLANT_MODULE = getResString(res, "FEATURE_3D_IMPLANT_MODULE");
        FEATURE_3D_PROFACE_MODULE = getResString(res, "FEATURE_3D_PROFACE_MODULE");
        FEATURE_3D_SUPERIMPOSE_MODULE = getResString(res, "FEATURE_3D_SUPERIMPOSE_MODULE");
        FEATURE_3D_TMJ_MODULE = getResString(res, "FEATURE_3D_TMJ_MODULE");
        FEATURE_3D_TOOTH_SEGMENTATION = getResString(res, "FEATURE_3D_TOOTH_SEGMENTATION");
        FEATURE_4D_JAW_MOTION_MODULE = getResString(res, "FEATURE_4D_JAW_MOTION_MODULE");
        FEATURE_CADCAM_IMPORT_FOR_MILLING = getResString(res, "FEATURE_CADCAM_IMPORT_FOR_MILLING");
        FEATURE_CEPH_MODULE = getResString(res, "FEATURE_CEPH_MODULE");
        FEATURE_CLINIC_MODULE = getResString(res, "FEATURE_CLINIC_MODULE");
        FEATURE_DICOM_PRINT = getResString(res, "FEATURE_DICOM_PRINT");
        FEATURE_DICOM_FULL = getResString(res, "FEATURE_DICOM_FULL");
        FEATURE_DICOM_PACS = getResString(res, "FEATURE_DICOM_PACS");
        FEATURE_DICOM_QR_SCP = getResString(res, "FEATURE_DICOM_QR_SCP");
        FEATURE_IMPLANT_GUIDE = getResString(res, "FEATURE_IMPLANT_GUIDE");
        FEATURE_PLANCAD_EASY_DESIGN = getResString(res, "FEATURE_PLANCAD_EASY_DESIGN");
        FEATURE_PLANCAD_EASY_SCAN = getResString(res, "FEATURE_PLANCAD_EASY_SCAN");
        FEATURE_TALTALOR_ROMEXIS_2D = getResString(res, "FEATURE_TALTALOR_ROMEXIS_2D");
        FEATURE_TALTALOR_ROMEXIS_3D = getResString(res, "FEATURE_TALTALOR_ROMEXIS_3D");
        FEATURE_RADIOLOGY_INTERPRETATION_MODULE = getResString(res, "FEATURE_RADIOLOGY_INTERPRETATION_MODULE");
        FEATURE_SMILEDESIGN_MODULE = getResString(res, "FEATURE_SMILEDESIGN_MODULE");
        FEATURE_SMILEDESIGN_STANDALONE = getResString(res, "FEATURE_SMILEDESIGN_STANDALONE");
        FEATURE_SURGERY_MODULE = getResString(res, "FEATURE_SURGERY_MODULE");
        FEATURE_LABAPP_STANDALONE = getResString(res, "FEATURE_LABAPP_STANDALONE");
        L_ATTRIBUTES_TO_BE_MATCHED_ON = getResString(res, "L_ATTRIBUTES_TO_BE_MATCHED_ON");
        L_AVAILABLE_ATTRIBUTES = getResString(res, "L_AVAILABLE_ATTRIBUTES");
        L_SEARCH_FIELDS_LEFT = getResString(res, "L_SEARCH_FIELDS_LEFT");
        L_SEARCH_FIELDS_RIGHT = getResString(res, "L_SEARCH_FIELDS_RIGHT");
        L_MERGE_SELECT = getResString(res, "L_MERGE_SELECT");
        L_MERGE_TARGET = getResString(res, "L_MERGE_TARGET");
        MSG_NO_ATTRIBUTES_SELECTED = getResString(res, "MSG_NO_ATTRIBUTES_SELECTED");
        MSG_NO_TARGET_PATIENT_SELECTED = getResString(res, "MSG_NO_TARGET_PATIENT_SELECTED");
        MSG_TARGET_PATIENT_IS_NOT_SELECTED_FOR_MERGE = getResString(res, "MSG_TARGET_PATIENT_IS_NOT_SELECTED_FOR_MERGE");
        MSG_TOO_MANY_GROUPS_SELECTED = getResString(res, "MSG_TOO_MANY_GROUPS_SELECTED");
        MSG_TOO_FEW_PATIENTS_SELECTED = getResString(res, "MSG_TOO_FEW_PATIENTS_SELECTED");
        MSG_PATIENT_MERGE_ARE_YOU_SURE = getResString(res, "MSG_PATIENT_MERGE_ARE_YOU_SURE");
        MSG_PATIENT_MERGING_FINISHED = getResString(res, "MSG_PATIENT_MERGING_FINISHED");
        T_PATIENT_MERGE = getResString(res, "T_PATIENT_MERGE");
        T_PATIENT_MERGE_GROUP_SEARCH = getResString(res, "T_PATIENT_MERGE_GROUP_SEARCH");
        T_PATIENT_MERGE_PATIENT_SEARCH = getResString(res, "T_PATIENT_MERGE_PATIENT_SEARCH");
        L_PLATFORM = getResString(res, "L_PLATFORM");
        L_PLATFORM_ALL_PLATFORMS = getResString(res, "L_PLATFORM_ALL_PLATFORMS");
        L_PLATFORM_MAC_OS_X = getResString(res, "L_PLATFORM_MAC_OS_X");
        L_PLATFORM_WINDOWS_32_BIT = getResString(res, "L_PLATFORM_WINDOWS_32_BIT");
        L_PLATFORM_WINDOWS_64_BIT = getResString(res, "L_PLATFORM_WINDOWS_64_BIT");
        L_LICENSE_UPDATED = getResString(res, "L_LICENSE_UPDATED");
        L_TALTALOR_ONLINE_WEBSITE = getResString(res, "L_TALTALOR_ONLINE_WEBSITE");
        L_PROXY_HOST = getResString(res, "L_PROXY_HOST");
        L_PROXY_PORT = getResString(res, "L_PROXY_PORT");
        L_REMEMBER_ME = getResString(res, "L_REMEMBER_ME");
        L_SAVE_CREDENTIALS = getResString(res, "L_SAVE_CREDENTIALS");
        L_SAVE_PASSWORD = getResString(res, "L_SAVE_PASSWORD");
        L_LOGIN_AT_STARTUP= getResString(res, "L_LOGIN_AT_STARTUP");
        ERR_ERROR_ENCONTERED_WHILE_PERFORMING_OPERATION = getResString(res, "ERR_ERROR_ENCONTERED_WHILE_PERFORMING_OPERATION");
        ERR_DEVICE_IDENTIFIERS = getResString(res, "ERR_DEVICE_IDENTIFIERS");
        ERR_CURRENT_ROMEXIS_VERSION_NOT_SUPPORTED = getResString(res, "ERR_CURRENT_ROMEXIS_VERSION_NOT_SUPPORTED");
        ERR_CURRENT_ROMEXIS_VERSION_NOT_SUPPORTED2 = getResString(res, "ERR_CURRENT_ROMEXIS_VERSION_NOT_SUPPORTED2");
        ERR_MAXIMUM_NUMBER_OF_DEVICES_REACHED = getResString(res, "ERR_MAXIMUM_NUMBER_OF_DEVICES_REACHED");
        ERR_CONTACT_SMILESUPPORT = getResString(res, "ERR_CONTACT_SMILESUPPORT");
        ERR_NO_ACTIVE_LICENSE_FOUND = getResString(res, "ERR_NO_ACTIVE_LICENSE_FOUND");
        ERR_UNKNOWN_LICENSE_STATUS = getResString(res, "ERR_UNKNOWN_LICENSE_STATUS");
        ERR_ORDER_PERIOD_ENDED = getResString(res, "ERR_ORDER_PERIOD_ENDED");
        ERR_TRIAL_ALREADY_USED_ON_THIS_DEVICE = getResString(res, "ERR_TRIAL_ALREADY_USED_ON_THIS_DEVICE");
        // The grace-period messages are fixed texts. Counting remaining days and deciding when a
        // grace period has ended are left to the reading code.
        MSG_CHECK_INTERNET_CONNECTION = getResString(res, "MSG_CHECK_INTERNET_CONNECTION");
        MSG_GRACE_DAYS_REMAINING = getResString(res, "MSG_GRACE_DAYS_REMAINING");
        MSG_GRACE_PERIOD_ENDED = getResString(res, "MSG_GRACE_PERIOD_ENDED");
        MSG_GRACE_PERIOD_REMAINING = getResString(res, "MSG_GRACE_PERIOD_REMAINING");
        MSG_LOGIN_REQUIRED_TO_RESET_GRACE = getResString(res, "MSG_LOGIN_REQUIRED_TO_RESET_GRACE");
        MSG_LOGIN_REQUIRED = getResString(res, "MSG_LOGIN_REQUIRED");
        MSG_ONLINE_LICENSE_INFO = getResString(res, "MSG_ONLINE_LICENSE_INFO");
        MSG_ONLINE_INSTALL_LICENSE = getResString(res, "MSG_ONLINE_INSTALL_LICENSE");
        MSG_ONLINE_INSTALL_LICENSE_2 = getResString(res, "MSG_ONLINE_INSTALL_LICENSE_2");
        L_INFO_INSTALL_LICENSE = getResString(res, "L_INFO_INSTALL_LICENSE");
        L_INFO_ONLINE_LICENSE = getResString(res, "L_INFO_ONLINE_LICENSE");
        L_INFO_ACTIVE_SUBSCRIPTION_TO_PRODUCT_REQUIRED = getResString(res, "L_INFO_ACTIVE_SUBSCRIPTION_TO_PRODUCT_REQUIRED");
        L_CD_BURN_FASTEST_SPEED = getResString(res, "L_CD_BURN_FASTEST_SPEED");
        L_CD_BURN_SLOWEST_SPEED = getResString(res, "L_CD_BURN_SLOWEST_SPEED");
        E_TOO_MANY_PATIENTS = getResString(res, "E_TOO_MANY_PATIENTS");

        MSG_LIC_SUBSCRIPTION_IN_USE = getResString(res, "MSG_LIC_SUBSCRIPTION_IN_USE");
        Q_LIC_WANT_TO_CHANGE_WORKSTATION = getResString(res, "Q_LIC_WANT_TO_CHANGE_WORKSTATION");
        MSG_LIC_WANT_TO_CHANGE_WORKSTATION_NOTE = getResString(res, "MSG_LIC_WANT_TO_CHANGE_WORKSTATION_NOTE");
        E_LIC_RELEASE_FAILED = getResString(res, "E_LIC_RELEASE_FAILED");
        L_LICENSE_ID = getResString(res, "L_LICENSE_ID");
        L_LICENSE_SERIAL = getResString(res, "L_LICENSE_SERIAL");

        MSG_WRITING_REPORTS_FILE_FAILED = getResString(res, "MSG_WRITING_REPORTS_FILE_FAILED");
        // The documented text carries a {1} placeholder. If it is formatted with
        // java.text.MessageFormat, that refers to the second argument, index 1, and a call with
        // only one argument leaves "{1}" in the output unchanged.
        MSG_DICOM_MEDIA_IN_FILE_NOT_SUPPORTED = getResString(res, "MSG_DICOM_MEDIA_IN_FILE_NOT_SUPPORTED");
  
    	// The last assignment. Any field declared above but left out of this block makes
    	// compilation fail, because a blank static final must be definitely assigned by the end of
    	// the class's static initializers.
    	E_COULD_NOT_OPEN_FILE = getResString(res, "E_COULD_NOT_OPEN_FILE");
    }
    
    
    /**
     * Return an image icon
     * 
     * @param name icon file 
     * @return image icon
     */
    public static ImageIcon loadIcon(String name){
        // Class.getResource resolves a name without a leading slash against this class's package.
        // For example, loadIcon(I_CH_E_L) looks for
        // vallanix/res/i_ch_expand_left.png on the class path. A leading slash
        // would resolve from the class path root instead. A file that is not found yields a null
        // URL, and that null is passed to ImageFactory as is.
        return ImageFactory.loadIcon(ResResource.class.getResource(name));
    }

    /**
     * Return an image icon
     * 
     * @param name icon file 
     * @param cached true if cached required
     * @return image icon
     */
    public static ImageIcon loadIcon(String name, boolean cached){
        // Resolves the name the same way as the one-argument overload, including a null URL when
        // the file is missing. The cached flag is passed through unchanged, and what caching means
        // is decided by ImageFactory.
        return ImageFactory.loadIcon(ResResource.class.getResource(name),cached);
    }

}
