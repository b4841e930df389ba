/*
 * Reads localized texts for query/retrieve status messages, body part names and view modifier
 * meanings into static constants when the class is first initialized. It also loads image icons
 * from the classpath, with a placeholder when a named icon is absent. Every string constant is
 * looked up through RxRes in the one bundle held by RESOURCE, using a key identical to the
 * constant's name. Adding a text therefore means adding both a field and a matching key in the
 * bundle's properties files.
 */
package valroro.res;

import java.util.ResourceBundle;

import javax.swing.ImageIcon;

import ralradex.tools.RxRes;

/**
 * <p>
 * DICOM resource class which allows easy access to all strings provided in language specific properties of res package folder.
 * </p>
 * 
 */
public class DicomRes extends RxRes {
    /**
     * Bundle base name handed to RxRes.getResBundle; it is written identically to this class's
     * fully qualified name.
     */
    private static final String MESSAGE_FILE = "valroro.res.DicomRes";
    /**
     * Must stay declared above every string constant. Static fields initialize in textual order,
     * so a constant placed before this line would run its getResString call while RESOURCE is
     * still null.
     */
    private static final ResourceBundle RESOURCE = RxRes.getResBundle(MESSAGE_FILE);

    /**
     * Private so the class serves only as a holder of static constants and the icon loader, never
     * as an instance.
     */
    private DicomRes() {
    }

    /**
     * Each value is fetched once during class initialization and then fixed in a final field, so a
     * locale change made after DicomRes is first touched does not alter these texts. The key
     * string must equal both the field name and an entry in the bundle.
     */
    public static final String T_QR = RxRes.getResString(RESOURCE, "T_QR");
    public static final String T_QR_REFUSED_OUT_OF_RESOURCES = RxRes.getResString(RESOURCE, "T_QR_REFUSED_OUT_OF_RESOURCES");
    public static final String T_QR_REFUSED_OUT_OF_RESOURCES_1 = RxRes.getResString(RESOURCE, "T_QR_REFUSED_OUT_OF_RESOURCES_1");
    public static final String T_QR_RETRIEVE = RxRes.getResString(RESOURCE, "T_QR_RETRIEVE");
    public static final String T_QR_REFUSED_OUT_OF_RESOURCES_2 = RxRes.getResString(RESOURCE, "T_QR_REFUSED_OUT_OF_RESOURCES_2");
    public static final String T_QR_REFUSED_MOVE_DEST_UNKNOWN = RxRes.getResString(RESOURCE, "T_QR_REFUSED_MOVE_DEST_UNKNOWN");
    public static final String T_QR_FAILED_SOP_CLASS_MISMATCH = RxRes.getResString(RESOURCE, "T_QR_FAILED_SOP_CLASS_MISMATCH");
    public static final String T_QR_FAILED_UNABLE_TO_PROCESS = RxRes.getResString(RESOURCE, "T_QR_FAILED_UNABLE_TO_PROCESS");
    public static final String T_QR_CANCEL = RxRes.getResString(RESOURCE, "T_QR_CANCEL");
    public static final String T_QR_WARNING = RxRes.getResString(RESOURCE, "T_QR_WARNING");
    public static final String T_QR_SUCCESS = RxRes.getResString(RESOURCE, "T_QR_SUCCESS");
    public static final String T_QR_PENDING = RxRes.getResString(RESOURCE, "T_QR_PENDING");
    public static final String T_QR_SUB_OPS_REMAINING = RxRes.getResString(RESOURCE, "T_QR_SUB_OPS_REMAINING");
    public static final String T_QR_FINISHED_WITH_STATUS = RxRes.getResString(RESOURCE, "T_QR_FINISHED_WITH_STATUS");
    public static final String T_QR_SERIES_INSTANCE_UID = RxRes.getResString(RESOURCE, "T_QR_SERIES_INSTANCE_UID");
    public static final String T_QR_SF_CT_ADDED_TO_STACKING_LIST = RxRes.getResString(RESOURCE, "T_QR_SF_CT_ADDED_TO_STACKING_LIST");
    public static final String T_QR_STACKING_SINGLE_FRAME_CT = RxRes.getResString(RESOURCE, "T_QR_STACKING_SINGLE_FRAME_CT");
    public static final String T_QR_ONLY_ONE_FRAME_IN_SF_CT = RxRes.getResString(RESOURCE, "T_QR_ONLY_ONE_FRAME_IN_SF_CT");
    public static final String T_QR_SF_CT_STACKING_FAILED = RxRes.getResString(RESOURCE, "T_QR_SF_CT_STACKING_FAILED");
    public static final String T_QR_SF_CT_STACKING_SUCCESSFUL = RxRes.getResString(RESOURCE, "T_QR_SF_CT_STACKING_SUCCESSFUL");
    public static final String T_QR_STORING_SF_CT_TO_DB_FAILED = RxRes.getResString(RESOURCE, "T_QR_STORING_SF_CT_TO_DB_FAILED");
    public static final String T_QR_PLEASE_WAIT = RxRes.getResString(RESOURCE, "T_QR_PLEASE_WAIT");
    public static final String T_QR_SAVING_TO_DATABASE = RxRes.getResString(RESOURCE, "T_QR_SAVING_TO_DATABASE");
    public static final String T_QR_SAVING_SUCCESSFUL = RxRes.getResString(RESOURCE, "T_QR_SAVING_SUCCESSFUL");
    public static final String T_QR_SAVING_FAILED = RxRes.getResString(RESOURCE, "T_QR_SAVING_FAILED");

    // BodyPart values
    public static final String T_BODYPART_ANKLE_JOINT = RxRes.getResString(RESOURCE, "T_BODYPART_ANKLE_JOINT");
    /**
     * Body part labels follow the same rule as the query/retrieve texts: each key keeps the
     * T_BODYPART_ prefix and must also be present in the bundle that RESOURCE loads.
     */
    public static final String T_BODYPART_ARM = RxRes.getResString(RESOURCE, "T_BODYPART_ARM");
    public static final String T_BODYPART_ELBOW = RxRes.getResString(RESOURCE, "T_BODYPART_ELBOW");
    public static final String T_BODYPART_FINGER = RxRes.getResString(RESOURCE, "T_BODYPART_FINGER");
    public static final String T_BODYPART_FOOT = RxRes.getResString(RESOURCE, "T_BODYPART_FOOT");
    public static final String T_BODYPART_HAND = RxRes.getResString(RESOURCE, "T_BODYPART_HAND");
    public static final String T_BODYPART_HEAD = RxRes.getResString(RESOURCE, "T_BODYPART_HEAD");
    public static final String T_BODYPART_HEAD_AND_NECK = RxRes.getResString(RESOURCE, "T_BODYPART_HEAD_AND_NECK");
    public static final String T_BODYPART_KNEE = RxRes.getResString(RESOURCE, "T_BODYPART_KNEE");
    public static final String T_BODYPART_LEG = RxRes.getResString(RESOURCE, "T_BODYPART_LEG");
    public static final String T_BODYPART_SKULL = RxRes.getResString(RESOURCE, "T_BODYPART_SKULL");
    public static final String T_BODYPART_TOE = RxRes.getResString(RESOURCE, "T_BODYPART_TOE");
    public static final String T_BODYPART_WRIST_JOINT = RxRes.getResString(RESOURCE, "T_BODYPART_WRIST_JOINT");
    public static final String T_BODYPART_JAW = RxRes.getResString(RESOURCE, "T_BODYPART_JAW");

    // View Modifier Meanings
    public static final String T_VIEW_MODIFIER_MEANING_CLEAVAGE = RxRes.getResString(RESOURCE, "T_VIEW_MODIFIER_MEANING_CLEAVAGE");
    /**
     * View modifier labels are read the same way; their keys keep the T_VIEW_MODIFIER_MEANING_
     * prefix, so each constant and its bundle key stay identical.
     */
    public static final String T_VIEW_MODIFIER_MEANING_AXILLARY_TAIL = RxRes.getResString(RESOURCE, "T_VIEW_MODIFIER_MEANING_AXILLARY_TAIL");
    public static final String T_VIEW_MODIFIER_MEANING_ROLLED_LATERAL = RxRes.getResString(RESOURCE, "T_VIEW_MODIFIER_MEANING_ROLLED_LATERAL");
    public static final String T_VIEW_MODIFIER_MEANING_ROLLED_MEDIAL = RxRes.getResString(RESOURCE, "T_VIEW_MODIFIER_MEANING_ROLLED_MEDIAL");
    public static final String T_VIEW_MODIFIER_MEANING_ROLLED_INFERIOR = RxRes.getResString(RESOURCE, "T_VIEW_MODIFIER_MEANING_ROLLED_INFERIOR");
    public static final String T_VIEW_MODIFIER_MEANING_ROLLED_SUPERIOR = RxRes.getResString(RESOURCE, "T_VIEW_MODIFIER_MEANING_ROLLED_SUPERIOR");
    public static final String T_VIEW_MODIFIER_MEANING_IMPLANT_DISPLACED = RxRes.getResString(RESOURCE, "T_VIEW_MODIFIER_MEANING_IMPLANT_DISPLACED");
    public static final String T_VIEW_MODIFIER_MEANING_MAGNIFICATION = RxRes.getResString(RESOURCE, "T_VIEW_MODIFIER_MEANING_MAGNIFICATION");
    public static final String T_VIEW_MODIFIER_MEANING_SPOT_COMPRESSION = RxRes.getResString(RESOURCE, "T_VIEW_MODIFIER_MEANING_SPOT_COMPRESSION");
    public static final String T_VIEW_MODIFIER_MEANING_TANGENTIAL = RxRes.getResString(RESOURCE, "T_VIEW_MODIFIER_MEANING_TANGENTIAL");
    public static final String T_VIEW_MODIFIER_MEANING_NIPPLE_IN_PROFILE = RxRes.getResString(RESOURCE, "T_VIEW_MODIFIER_MEANING_NIPPLE_IN_PROFILE");
    public static final String T_VIEW_MODIFIER_MEANING_ANTERIOR_COMPRESSION = RxRes.getResString(RESOURCE, "T_VIEW_MODIFIER_MEANING_ANTERIOR_COMPRESSION");
    public static final String T_VIEW_MODIFIER_MEANING_INFRAMAMMARY_FOLD = RxRes.getResString(RESOURCE, "T_VIEW_MODIFIER_MEANING_INFRAMAMMARY_FOLD");
    public static final String T_VIEW_MODIFIER_MEANING_AXILLARY_TISSUE = RxRes.getResString(RESOURCE, "T_VIEW_MODIFIER_MEANING_AXILLARY_TISSUE");

    /**
     * Creates ImageIcon for use in the application
     * 
     * @param strIconName
     *            name of the icon file
     */
    public static ImageIcon loadIcon(String strIconName) {
	// Class.getResource resolves a name without a leading slash relative to the valroro/res
	// package, and a name with one from the classpath root. It returns null when nothing is found,
	// which selects the fallback. For example, "open.png" is looked up as valroro/res/open.png.
	if (DicomRes.class.getResource(strIconName) == null) {
	    // absent picture: blank placeholder of its size
	    return cyrerex.ImageFactory.getPlaceholderIcon(strIconName);
	}
	// Resolves the name a second time to get the URL for the icon; the ImageIcon constructor loads
	// the image data from that URL before returning.
	return new ImageIcon(DicomRes.class.getResource(strIconName));
    }

}
