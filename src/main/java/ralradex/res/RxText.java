/*
 * Exposes user-facing text as string constants that are looked up by key in one resource bundle,
 * plus a method for looking up any other key at run time. The bundle is loaded once when the class
 * is initialized. Each constant then takes its text from that bundle through helpers inherited
 * from RxRes. The class keeps no instance state, so callers read the constants directly or call
 * getString. Every member depends on the bundle field being assigned first, which is why the
 * declaration order below matters.
 */
package ralradex.res;

import java.util.ResourceBundle;

import ralradex.tools.RxRes;

/**
 * Extending RxRes lets the static initializers call getResBundle and getResString without
 * qualifying them. All members are static, so the class is never instantiated to be used. Touching
 * any member for the first time runs every initializer below.
 */
public class RxText extends RxRes {

    /**
     * The bundle base name is a constant variable, so its value is already in place while the
     * static initializers run. Renaming or moving the resource file means changing this string to
     * match, or the bundle lookup on the next line gets a name that points nowhere.
     */
    private static final String MESSAGE_FILE = "ralradex.res.RxText"; //$NON-NLS-1$
	/**
	 * Static fields are initialized in textual order, so this field must stay above every
	 * getResString call. A constant moved above it would read bundle while it is still null. If
	 * this call or any later lookup throws an unchecked exception, class initialization fails with
	 * ExceptionInInitializerError. Any later access to RxText in the same class loader then fails
	 * with NoClassDefFoundError.
	 */
	private static final ResourceBundle bundle = getResBundle(MESSAGE_FILE);

	/**
	 * Each key literal is spelled the same as its field. Renaming a field in code therefore leaves
	 * the lookup unchanged, but renaming a key needs a matching entry in the resource file. The
	 * NON-NLS markers tell tooling that the key literals themselves are not text to translate. The
	 * lookup result is stored in a final field, so later changes to the bundle or the default
	 * locale do not reach these values.
	 */
	public static final String L_OK                  = getResString(bundle, "L_OK"); //$NON-NLS-1$
	public static final String L_CANCEL              = getResString(bundle, "L_CANCEL"); //$NON-NLS-1$
	public static final String L_CONTINUE            = getResString(bundle, "L_CONTINUE"); //$NON-NLS-1$
	public static final String L_DONE                = getResString(bundle, "L_DONE"); //$NON-NLS-1$
	public static final String L_OPEN                = getResString(bundle, "L_OPEN"); //$NON-NLS-1$
	public static final String L_CLOSE               = getResString(bundle, "L_CLOSE"); //$NON-NLS-1$
	public static final String L_CHANGE_PWD          = getResString(bundle, "L_CHANGE_PWD"); //$NON-NLS-1$
	public static final String L_RETRY               = getResString(bundle, "L_RETRY"); //$NON-NLS-1$
	public static final String L_YES                 = getResString(bundle, "L_YES"); //$NON-NLS-1$
	public static final String L_YES_TO_ALL          = getResString(bundle, "L_YES_TO_ALL"); //$NON-NLS-1$
	public static final String L_NO                  = getResString(bundle, "L_NO"); //$NON-NLS-1$
	public static final String L_NO_TO_ALL           = getResString(bundle, "L_NO_TO_ALL"); //$NON-NLS-1$
	/**
	 * The key is passed without a default, unlike getString further down. What a missing key
	 * yields here is decided inside getResString, not in this class.
	 */
	public static final String L_DONT_SHOW_AGAIN     = getResString(bundle, "L_DONT_SHOW_AGAIN"); //$NON-NLS-1$
	public static final String L_BACK                = getResString(bundle, "L_BACK"); //$NON-NLS-1$
	public static final String L_NEXT                = getResString(bundle, "L_NEXT"); //$NON-NLS-1$
	public static final String L_EDIT                = getResString(bundle, "L_EDIT"); //$NON-NLS-1$
	public static final String L_FIT                 = getResString(bundle, "L_FIT"); //$NON-NLS-1$
	public static final String L_FIND                = getResString(bundle, "L_FIND"); //$NON-NLS-1$
	public static final String L_CLEAR               = getResString(bundle, "L_CLEAR"); //$NON-NLS-1$
	public static final String L_REFRESH             = getResString(bundle, "L_REFRESH"); //$NON-NLS-1$
	public static final String L_NEW                 = getResString(bundle, "L_NEW"); //$NON-NLS-1$
	public static final String L_ADD                 = getResString(bundle, "L_ADD"); //$NON-NLS-1$
	public static final String L_UPDATE              = getResString(bundle, "L_UPDATE"); //$NON-NLS-1$
	public static final String L_SELECT              = getResString(bundle, "L_SELECT"); //$NON-NLS-1$
	public static final String L_SELECT_ALL          = getResString(bundle, "L_SELECT_ALL"); //$NON-NLS-1$
	public static final String L_BROWSE              = getResString(bundle, "L_BROWSE"); //$NON-NLS-1$
	public static final String L_DELETE              = getResString(bundle, "L_DELETE"); //$NON-NLS-1$
	public static final String L_SAVE                = getResString(bundle, "L_SAVE"); //$NON-NLS-1$
	public static final String L_RENAME              = getResString(bundle, "L_RENAME"); //$NON-NLS-1$
	public static final String L_DESCRIPTION         = getResString(bundle, "L_DESCRIPTION"); //$NON-NLS-1$
	public static final String L_SETUP               = getResString(bundle, "L_SETUP"); //$NON-NLS-1$
	public static final String L_RESTORE             = getResString(bundle, "L_RESTORE"); //$NON-NLS-1$
	public static final String L_PRINT               = getResString(bundle, "L_PRINT"); //$NON-NLS-1$
	public static final String L_PRINT_SETUP         = getResString(bundle, "L_PRINT_SETUP"); //$NON-NLS-1$

	/**
	 * Blank lines only separate groups visually. Each initializer runs in turn during class
	 * initialization, so the first access to any constant or to getString pays for every lookup in
	 * the file.
	 */
	public static final String L_ANY                 = getResString(bundle, "L_ANY"); //$NON-NLS-1$
	public static final String L_INACTIVATE          = getResString(bundle, "L_INACTIVATE"); //$NON-NLS-1$
	public static final String L_DEFAULT             = getResString(bundle, "L_DEFAULT"); //$NON-NLS-1$
	public static final String L_APPLY               = getResString(bundle, "L_APPLY"); //$NON-NLS-1$

	/**
	 * These lookups need the bundle to contain these exact keys. Keys are case-sensitive, so the
	 * resource entries must keep the same upper-case spelling.
	 */
	public static final String L_DATE                 = getResString(bundle, "L_DATE"); //$NON-NLS-1$
	public static final String L_TIME                 = getResString(bundle, "L_TIME"); //$NON-NLS-1$
	public static final String L_FILENAME             = getResString(bundle, "L_FILENAME"); //$NON-NLS-1$
	public static final String L_MERGE                = getResString(bundle, "L_MERGE"); //$NON-NLS-1$

	public static final String L_SEARCH               = getResString(bundle, "L_SEARCH"); //$NON-NLS-1$
	public static final String L_REMOVE               = getResString(bundle, "L_REMOVE"); //$NON-NLS-1$

	/**
	 * One constant per key: two fields never share a key. Each field can therefore get its own
	 * text without affecting any other.
	 */
	public static final String L_WARNING             = getResString(bundle, "L_WARNING"); //$NON-NLS-1$

	public static final String L_NAME                = getResString(bundle, "L_NAME"); //$NON-NLS-1$
	public static final String L_SCALE               = getResString(bundle, "L_SCALE"); //$NON-NLS-1$
	public static final String L_WIDTH               = getResString(bundle, "L_WIDTH"); //$NON-NLS-1$
	public static final String L_HEIGHT              = getResString(bundle, "L_HEIGHT"); //$NON-NLS-1$
	public static final String L_DEPTH               = getResString(bundle, "L_DEPTH"); //$NON-NLS-1$

	public static final String L_NONE                = getResString(bundle, "L_NONE"); //$NON-NLS-1$
	public static final String L_LOW                 = getResString(bundle, "L_LOW"); //$NON-NLS-1$
	public static final String L_MEDIUM              = getResString(bundle, "L_MEDIUM"); //$NON-NLS-1$
	/**
	 * L_MID and L_MEDIUM are separate keys, so the bundle may give them the same or different
	 * text. Code must pick the constant whose key it means.
	 */
	public static final String L_MID                 = getResString(bundle, "L_MID"); //$NON-NLS-1$
	public static final String L_HIGH                = getResString(bundle, "L_HIGH"); //$NON-NLS-1$
	public static final String L_MAXIMUM             = getResString(bundle, "L_MAXIMUM"); //$NON-NLS-1$
	public static final String L_NORMAL              = getResString(bundle, "L_NORMAL"); //$NON-NLS-1$
	public static final String L_ENHANCED            = getResString(bundle, "L_ENHANCED"); //$NON-NLS-1$
	public static final String L_IMAGE_TYPE          = getResString(bundle, "L_IMAGE_TYPE"); //$NON-NLS-1$

	public static final String L_PANORAMIC           = getResString(bundle, "L_PANORAMIC"); //$NON-NLS-1$
	/**
	 * Long and short forms such as L_PANORAMIC and L_PANO use independent keys. Nothing in this
	 * class keeps them consistent; the resource file alone decides both.
	 */
	public static final String L_PANO                = getResString(bundle, "L_PANO"); //$NON-NLS-1$
	public static final String L_CEPHALOMETRIC       = getResString(bundle, "L_CEPHALOMETRIC"); //$NON-NLS-1$
	public static final String L_CEPH                = getResString(bundle, "L_CEPH"); //$NON-NLS-1$
	public static final String L_INTRAORAL           = getResString(bundle, "L_INTRAORAL"); //$NON-NLS-1$
	public static final String L_PROSCANNER          = getResString(bundle, "L_PROSCANNER"); //$NON-NLS-1$
	/**
	 * The key carries the _2 suffix exactly, so the resource entry must include it too.
	 */
	public static final String L_PROSCANNER_2        = getResString(bundle, "L_PROSCANNER_2"); //$NON-NLS-1$
    public static final String L_INTRA_TWAIN         = getResString(bundle, "L_INTRA_TWAIN"); //$NON-NLS-1$
    public static final String L_INTRA               = getResString(bundle, "L_INTRA"); //$NON-NLS-1$
	public static final String L_OTHER               = getResString(bundle, "L_OTHER"); //$NON-NLS-1$
	public static final String L_PHOTO               = getResString(bundle, "L_PHOTO"); //$NON-NLS-1$
	public static final String L_CBCT                = getResString(bundle, "L_CBCT"); //$NON-NLS-1$
	public static final String L_SURF                = getResString(bundle, "L_SURF"); //$NON-NLS-1$
	public static final String L_SURFACE             = getResString(bundle, "L_SURFACE"); //$NON-NLS-1$
	public static final String L_CADCAM_CASE         = getResString(bundle, "L_CADCAM_CASE"); //$NON-NLS-1$
	public static final String L_VOLUMES             = getResString(bundle, "L_VOLUMES"); //$NON-NLS-1$
	public static final String L_ATTACHMENT          = getResString(bundle, "L_ATTACHMENT"); //$NON-NLS-1$
	public static final String L_MODEL_CASE          = getResString(bundle, "L_MODEL_CASE"); //$NON-NLS-1$
	public static final String L_TISSUE_SEGMENT      = getResString(bundle, "L_TISSUE_SEGMENT"); //$NON-NLS-1$
	public static final String L_CALIBRATION         = getResString(bundle, "L_CALIBRATION"); //$NON-NLS-1$
	public static final String L_APPROVAL            = getResString(bundle, "L_APPROVAL"); //$NON-NLS-1$
	/**
	 * This constant sits among other groups but behaves like every other entry. Its position only
	 * affects when, during initialization, its lookup runs.
	 */
	public static final String T_ERR_APPROVAL        = getResString(bundle, "T_ERR_APPROVAL"); //$NON-NLS-1$

	/**
	 * Removing a constant that callers still reference breaks their build. Removing only the
	 * resource entry leaves the field to whatever getResString returns for an unknown key.
	 */
	public static final String L_MODALITY            = getResString(bundle, "L_MODALITY"); //$NON-NLS-1$
	public static final String L_ACCESSION_NUMBER    = getResString(bundle, "L_ACCESSION_NUMBER"); //$NON-NLS-1$
	public static final String L_STUDY_DESCRIPTION   = getResString(bundle, "L_STUDY_DESCRIPTION"); //$NON-NLS-1$
	public static final String L_IS_LOCAL            = getResString(bundle, "L_IS_LOCAL"); //$NON-NLS-1$
	public static final String L_LOCAL               = getResString(bundle, "L_LOCAL"); //$NON-NLS-1$
	public static final String L_REMOTE              = getResString(bundle, "L_REMOTE"); //$NON-NLS-1$
    public static final String L_DELETE_WORKLIST_ITEM= getResString(bundle, "L_DELETE_WORKLIST_ITEM"); //$NON-NLS-1$

	/**
	 * These are fixed strings as stored in the bundle. Any placeholders inside them are filled in
	 * by the caller, because this class does no formatting.
	 */
	public static final String Q_FILE_EXISTS_OVERWRITE      = getResString(bundle, "Q_FILE_EXISTS_OVERWRITE"); //$NON-NLS-1$
	public static final String Q_CANCEL                     = getResString(bundle, "Q_CANCEL"); //$NON-NLS-1$

	/**
	 * Error texts are resolved at class initialization like the rest. A message built from them
	 * with changing details must be assembled where it is shown.
	 */
	public static final String E_REQ_FIELD_MISSING      = getResString(bundle, "E_REQ_FIELD_MISSING"); //$NON-NLS-1$
	public static final String E_VALUE_TOO_BIG          = getResString(bundle, "E_VALUE_TOO_BIG"); //$NON-NLS-1$
	public static final String E_VALUE_TOO_SMALL        = getResString(bundle, "E_VALUE_TOO_SMALL"); //$NON-NLS-1$
	public static final String E_NOT_ALLOWED_CHARS      = getResString(bundle, "E_NOT_ALLOWED_CHARS"); //$NON-NLS-1$
	public static final String E_ALPHA_AND_NUMERIC_ALLOWED = getResString(bundle, "E_ALPHA_AND_NUMERIC_ALLOWED"); //$NON-NLS-1$
	public static final String E_ERROR                  = getResString(bundle, "E_ERROR"); //$NON-NLS-1$
	public static final String E_FILE_OPEN              = getResString(bundle, "E_FILE_OPEN"); //$NON-NLS-1$
	public static final String E_INVALID_INPUT          = getResString(bundle, "E_INVALID_INPUT"); //$NON-NLS-1$
	public static final String E_UPDATE_LOCAL_SETTINGS_FAILED      = getResString(bundle, "E_UPDATE_LOCAL_SETTINGS_FAILED"); //$NON-NLS-1$
	public static final String E_UPDATE_GLOBAL_SETTINGS_FAILED     = getResString(bundle, "E_UPDATE_GLOBAL_SETTINGS_FAILED"); //$NON-NLS-1$
    public static final String E_DELETE_FAILED 			= getResString(bundle, "E_DELETE_FAILED"); //$NON-NLS-1$
    public static final String E_LOGIN_FAILED 			= getResString(bundle, "E_LOGIN_FAILED"); //$NON-NLS-1$

	/**
	 * These three keys share a prefix but are unrelated lookups; no field is derived from another.
	 */
	public static final String L_UPDATE_BOTH_SETTINGS          = getResString(bundle, "L_UPDATE_BOTH_SETTINGS"); //$NON-NLS-1$
	public static final String L_UPDATE_USER_SETTINGS         = getResString(bundle, "L_UPDATE_USER_SETTINGS"); //$NON-NLS-1$
    public static final String L_UPDATE_SERVICE_MODES         = getResString(bundle, "L_UPDATE_SERVICE_MODES"); //$NON-NLS-1$

    /**
     * Tab characters and spaces before the equals signs only align the source text and have no
     * effect on the values.
     */
    public static final String T_ERR_DB				    = getResString(bundle, "T_ERR_DB"); //$NON-NLS-1$
    public static final String T_QUESTION				= getResString(bundle, "T_QUESTION"); //$NON-NLS-1$
    public static final String T_CONFIRM_DELETE			= getResString(bundle, "T_CONFIRM_DELETE"); //$NON-NLS-1$
    public static final String T_CONFIRMATION	= getResString(bundle, "T_CONFIRMATION"); //$NON-NLS-1$

	/**
	 * The same bundle instance serves every field, so all constants come from one base name and
	 * its resolution.
	 */
	public static final String Q_ARE_YOU_SURE           = getResString(bundle, "Q_ARE_YOU_SURE"); //$NON-NLS-1$
    public static final String L_SUCCESS                = getResString(bundle, "L_SUCCESS"); //$NON-NLS-1$

	/**
	 * This value is a literal, not a bundle lookup, so it is the same for every locale. Because it
	 * is a constant variable, classes that use it hold the value directly and must be rebuilt if
	 * it changes.
	 */
	public static final String C_QUESTION_MARK           = "?"; //$NON-NLS-1$

    /**
     * These initializers still run after bundle is assigned, as every lookup in this class does,
     * so their relative order among themselves is free.
     */
    public static final String L_CLEAR_SELECTION         = getResString(bundle, "L_CLEAR_SELECTION"); //$NON-NLS-1$
    public static final String L_OPEN_LOG			    = getResString(bundle, "L_OPEN_LOG"); //$NON-NLS-1$
    public static final String T_LOG					= getResString(bundle, "T_LOG"); //$NON-NLS-1$
    public static final String L_LEGAL          		= getResString(bundle, "L_LEGAL"); //$NON-NLS-1$
    public static final String T_LEGAL_NOTICES          = getResString(bundle, "T_LEGAL_NOTICES"); //$NON-NLS-1$
    public static final String T_ROMEXIS_LICENSE_TERMS  = getResString(bundle, "T_ROMEXIS_LICENSE_TERMS"); //$NON-NLS-1$
    public static final String T_THIRD_PARTY_NOTICES    = getResString(bundle, "T_THIRD_PARTY_NOTICES"); //$NON-NLS-1$

    /**
     * Each snapshot key names a distinct entry. Adding another one means adding both the field
     * here and the key in the resource file.
     */
    public static final String L_SNAPSHOT_EXPLORER_CORONAL          = getResString(bundle, "L_SNAPSHOT_EXPLORER_CORONAL"); //$NON-NLS-1$
    public static final String L_SNAPSHOT_EXPLORER_SAGITTAL         = getResString(bundle, "L_SNAPSHOT_EXPLORER_SAGITTAL"); //$NON-NLS-1$
    public static final String L_SNAPSHOT_EXPLORER_AXIAL            = getResString(bundle, "L_SNAPSHOT_EXPLORER_AXIAL"); //$NON-NLS-1$
    public static final String L_SNAPSHOT_PANORAMIC_SAGITTAL        = getResString(bundle, "L_SNAPSHOT_PANORAMIC_SAGITTAL"); //$NON-NLS-1$
    public static final String L_SNAPSHOT_PANORAMIC_AXIAL           = getResString(bundle, "L_SNAPSHOT_PANORAMIC_AXIAL"); //$NON-NLS-1$
    public static final String L_SNAPSHOT_PANORAMIC_PANORAMIC       = getResString(bundle, "L_SNAPSHOT_PANORAMIC_PANORAMIC"); //$NON-NLS-1$
    public static final String L_SNAPSHOT_IMPLANT_AXIAL             = getResString(bundle, "L_SNAPSHOT_IMPLANT_AXIAL"); //$NON-NLS-1$
    public static final String L_SNAPSHOT_IMPLANT_PANORAMIC         = getResString(bundle, "L_SNAPSHOT_IMPLANT_PANORAMIC"); //$NON-NLS-1$
    public static final String L_SNAPSHOT_IMPLANT_SECTIONAL         = getResString(bundle, "L_SNAPSHOT_IMPLANT_SECTIONAL"); //$NON-NLS-1$
    public static final String L_SNAPSHOT_TMJ_AXIAL                 = getResString(bundle, "L_SNAPSHOT_TMJ_AXIAL"); //$NON-NLS-1$
    public static final String L_SNAPSHOT_TMJ_RIGHT_SECTIONAL       = getResString(bundle, "L_SNAPSHOT_TMJ_RIGHT_SECTIONAL"); //$NON-NLS-1$
    public static final String L_SNAPSHOT_TMJ_LEFT_SECTIONAL        = getResString(bundle, "L_SNAPSHOT_TMJ_LEFT_SECTIONAL"); //$NON-NLS-1$
    public static final String L_SNAPSHOT_RENDERING                 = getResString(bundle, "L_SNAPSHOT_RENDERING"); //$NON-NLS-1$

    /**
     * Fields here are aligned with varying spacing; the key literal, not the spacing, decides what
     * is looked up.
     */
    public static final String L_REFERRING_PHYSICIAN             = getResString(bundle, "L_REFERRING_PHYSICIAN"); //$NON-NLS-1$
    public static final String L_REQUESTING_PHYSICIAN           = getResString(bundle, "L_REQUESTING_PHYSICIAN"); //$NON-NLS-1$
    public static final String L_PERFORMING_PHYSICIAN             = getResString(bundle, "L_PERFORMING_PHYSICIAN"); //$NON-NLS-1$
    public static final String L_OPERATORS_NAME        = getResString(bundle, "L_OPERATORS_NAME"); //$NON-NLS-1$
    public static final String L_REASON_FOR_REQUESTED_PROCEDURE           = getResString(bundle, "L_REASON_FOR_REQUESTED_PROCEDURE"); //$NON-NLS-1$
    public static final String L_PATIENT_POSITION             = getResString(bundle, "L_PATIENT_POSITION"); //$NON-NLS-1$

    /**
     * Declarations from here on drop the column alignment but follow the same rule: one key per
     * field, spelled as the field.
     */
    public static final String L_DEVICE_SERIAL = getResString(bundle, "L_DEVICE_SERIAL"); //$NON-NLS-1$
    public static final String L_PLATE_ID = getResString(bundle, "L_PLATE_ID"); //$NON-NLS-1$
    public static final String L_CEPH_TRACING = getResString(bundle, "L_CEPH_TRACING"); //$NON-NLS-1$

    public static final String L_EMAIL = getResString(bundle, "L_EMAIL"); //$NON-NLS-1$
    /**
     * The marker directly after the semicolon, without a space, still applies to the key literal
     * on this line.
     */
    public static final String L_COMPANY = getResString(bundle, "L_COMPANY");//$NON-NLS-1$
    public static final String L_CITY = getResString(bundle, "L_CITY");//$NON-NLS-1$
    public static final String L_FIRST_NAME = getResString(bundle, "L_FIRST_NAME");//$NON-NLS-1$
    public static final String L_LAST_NAME = getResString(bundle, "L_LAST_NAME");//$NON-NLS-1$
    public static final String L_MODE = getResString(bundle, "L_MODE");//$NON-NLS-1$
    /**
     * E_LICENSE_REACTIVATION_COUNT_ZERO is only a key name. Any number shown with this text has to
     * be supplied by the caller.
     */
    public static final String E_LICENSE_DEACTIVATION_ERROR = getResString(bundle, "E_LICENSE_DEACTIVATION_ERROR");//$NON-NLS-1$
    public static final String E_LICENSE_REACTIVATION_COUNT_ZERO = getResString(bundle, "E_LICENSE_REACTIVATION_COUNT_ZERO");//$NON-NLS-1$
    public static final String E_LICENSE_NO_PRIVILEGES = getResString(bundle, "E_LICENSE_NO_PRIVILEGES");//$NON-NLS-1$
    public static final String E_OLD_LICENSE_DEACTIVATION_ERROR = getResString(bundle, "E_OLD_LICENSE_DEACTIVATION_ERROR");//$NON-NLS-1$
    public static final String L_STLEXPORT_ERROR = getResString(bundle, "L_STLEXPORT_ERROR");//$NON-NLS-1$
    public static final String L_TRY_AGAIN = getResString(bundle, "L_TRY_AGAIN");//$NON-NLS-1$
    /**
     * These lookups use the same bundle and the same two-argument getResString form as the
     * constants above.
     */
    public static final String L_CONTINUE_WITHOUT_INTERNET_CONNECTION = getResString(bundle, "L_CONTINUE_WITHOUT_INTERNET_CONNECTION");//$NON-NLS-1$
    public static final String L_FAILED_ACCESS_LOG = getResString(bundle, "L_FAILED_ACCESS_LOG");//$NON-NLS-1$
    public static final String L_READ_ONLY = getResString(bundle, "L_READ_ONLY");//$NON-NLS-1$
    public static final String E_OPENING_WEBPAGE = getResString(bundle, "E_OPENING_WEBPAGE");//$NON-NLS-1$
    public static final String L_PRIVACY_POLICY = getResString(bundle, "L_PRIVACY_POLICY");//$NON-NLS-1$
    /**
     * This is the last constant initializer, so after it runs every field holds its lookup result
     * and getString may be used.
     */
    public static final String L_TERMS_OF_USE = getResString(bundle, "L_TERMS_OF_USE");//$NON-NLS-1$

	/**
	 * Looks up a key chosen at run time, for text that has no constant above. It goes to the same
	 * bundle on every call and caches nothing. Calling it the first time triggers class
	 * initialization, so all constants are resolved before it returns.
	 */
	public static String getString( final String ident )
	{
		// The key itself is also passed as the third argument, a form the constants never use. A
		// null ident is forwarded unchanged, so its outcome depends on getResString.
		return getResString(bundle, ident, ident);
	}
}
