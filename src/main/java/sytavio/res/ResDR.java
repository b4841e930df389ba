/*
 * Holds the dental record module's texts as static final strings and loads icons kept beside the
 * class. Each string is filled once from a resource bundle in the static initializer when the
 * class is first used. Fields and initializer must stay paired: every final field declared here
 * has to be assigned exactly once in that block, or the class does not compile. The constructor is
 * private, so everything is reached statically.
 */
package sytavio.res;

import java.util.ResourceBundle;

import javax.swing.ImageIcon;

import cyrerex.ImageFactory;

import ralradex.tools.RxRes;

/**
 * Texts and icons of the dental record module, read from the bundle named after this class.
 */
public class ResDR extends RxRes
{

	// -----------------------------------------------
	//			UI labels
	// -----------------------------------------------
	public static final String L_ACTUAL_MEDICATION;
	/**
	 * Each text's bundle key is exactly the field's name, as the initializer shows. Renaming a
	 * field therefore means changing its key in the bundle files too.
	 */
	public static final String L_ATTACHED_GINGIVA;
	public static final String L_BLEEDING;
	public static final String L_BTN_CLOSE;
	public static final String L_BTN_SAVE_CLOSE;
	public static final String L_CALCULUS;
	public static final String L_CHIEF_CONCERN;
	public static final String L_COMPARE;
	public static final String L_DELETE_MATERIAL;
	public static final String L_DONE;
	public static final String L_EDIT_MATERIAL;
	public static final String L_END_TIME;
	public static final String L_FOUR_POINT;
	public static final String L_FURCATION;
	public static final String L_GET_OVERSTRIKE_REASON;
	public static final String L_HISTORY_ITEM;
	public static final String L_MEASUREMENT_TIME;
	public static final String L_MEDICATION_DOSE;
	public static final String L_MEDICATION_TYPE;
	public static final String L_MOBILITY;
	public static final String L_NEW_MATERIAL;
	public static final String L_PLAQUE;
	public static final String L_POCKET_DEPTH;
	public static final String L_RECESSION;
	public static final String L_RESTART_REGISTRATION;
	public static final String L_SIX_POINT;
	public static final String L_START_REGISTRATION;
	public static final String L_START_TIME;
	public static final String L_SUB_GINGEVAL;
	public static final String L_SUPPURATION;
	public static final String L_SUPRA_GINGEVAL;
	public static final String L_TWO_POINT;
	public static final String L_VIEW_PREVIOUS;

	// -----------------------------------------------
	//			Titles
	// -----------------------------------------------
	public static final String T_CC_MISSING;
	/**
	 * The prefixes L_, T_, TT_ and MSG_ are part of the bundle keys as well, since each key is the
	 * whole field name.
	 */
	public static final String T_INVALID_DATES;

	// -----------------------------------------------
	//			Tooltips
	// -----------------------------------------------
	public static final String TT_CLEAR_POCKET_DEPTH;
	public static final String TT_COMMIT_MEASUREMENTS;
	public static final String TT_COMPARE_DELTAS;
	public static final String TT_CONTINUE_MEASURE;
	public static final String TT_RESTART_MEASURE;
	public static final String TT_SKIP;
	public static final String TT_VIEW_PREVIOUS;

	// -----------------------------------------------
	//			Messages
	// -----------------------------------------------
	public static final String MSG_INVALID_DATES;

	/**
	 * Reads every text from the bundle named after this class, once, when the class is first used.
	 */
	static
	{
		// The bundle base name is this class's fully qualified name, so the properties files must
		// be named ResDR (with locale suffixes) in the sytavio.res package.
		final String MESSAGE_FILE =
			"sytavio.res.ResDR"; //$NON-NLS-1$
		// One bundle instance serves every lookup below.
		final ResourceBundle bundle = getResBundle(MESSAGE_FILE);
		// The NON-NLS markers tell the IDE that these literals are keys and not text to translate.
		L_ACTUAL_MEDICATION = getResString(bundle, "L_ACTUAL_MEDICATION"); //$NON-NLS-1$
		L_ATTACHED_GINGIVA = getResString(bundle, "L_ATTACHED_GINGIVA"); //$NON-NLS-1$
		L_BLEEDING = getResString(bundle, "L_BLEEDING"); //$NON-NLS-1$
		L_BTN_CLOSE = getResString(bundle, "L_BTN_CLOSE"); //$NON-NLS-1$
		L_BTN_SAVE_CLOSE = getResString(bundle, "L_BTN_SAVE_CLOSE"); //$NON-NLS-1$
		L_CALCULUS = getResString(bundle, "L_CALCULUS"); //$NON-NLS-1$
		L_CHIEF_CONCERN = getResString(bundle, "L_CHIEF_CONCERN"); //$NON-NLS-1$
		L_COMPARE = getResString(bundle, "L_COMPARE"); //$NON-NLS-1$
		L_DELETE_MATERIAL = getResString(bundle, "L_DELETE_MATERIAL"); //$NON-NLS-1$
		L_DONE = getResString(bundle, "L_DONE"); //$NON-NLS-1$
		L_EDIT_MATERIAL = getResString(bundle, "L_EDIT_MATERIAL"); //$NON-NLS-1$
		L_END_TIME = getResString(bundle, "L_END_TIME"); //$NON-NLS-1$
		L_FOUR_POINT = getResString(bundle, "L_FOUR_POINT"); //$NON-NLS-1$
		L_FURCATION = getResString(bundle, "L_FURCATION"); //$NON-NLS-1$
		L_GET_OVERSTRIKE_REASON = getResString(bundle, "L_GET_OVERSTRIKE_REASON"); //$NON-NLS-1$
		L_HISTORY_ITEM = getResString(bundle, "L_HISTORY_ITEM"); //$NON-NLS-1$
		L_MEASUREMENT_TIME = getResString(bundle, "L_MEASUREMENT_TIME"); //$NON-NLS-1$
		L_MEDICATION_DOSE = getResString(bundle, "L_MEDICATION_DOSE"); //$NON-NLS-1$
		L_MEDICATION_TYPE = getResString(bundle, "L_MEDICATION_TYPE"); //$NON-NLS-1$
		L_MOBILITY = getResString(bundle, "L_MOBILITY"); //$NON-NLS-1$
		L_NEW_MATERIAL = getResString(bundle, "L_NEW_MATERIAL"); //$NON-NLS-1$
		L_PLAQUE = getResString(bundle, "L_PLAQUE"); //$NON-NLS-1$
		L_POCKET_DEPTH = getResString(bundle, "L_POCKET_DEPTH"); //$NON-NLS-1$
		L_RECESSION = getResString(bundle, "L_RECESSION"); //$NON-NLS-1$
		L_RESTART_REGISTRATION = getResString(bundle, "L_RESTART_REGISTRATION"); //$NON-NLS-1$
		L_SIX_POINT = getResString(bundle, "L_SIX_POINT"); //$NON-NLS-1$
		L_START_REGISTRATION = getResString(bundle, "L_START_REGISTRATION"); //$NON-NLS-1$
		L_START_TIME = getResString(bundle, "L_START_TIME"); //$NON-NLS-1$
		L_SUB_GINGEVAL = getResString(bundle, "L_SUB_GINGEVAL"); //$NON-NLS-1$
		L_SUPPURATION = getResString(bundle, "L_SUPPURATION"); //$NON-NLS-1$
		L_SUPRA_GINGEVAL = getResString(bundle, "L_SUPRA_GINGEVAL"); //$NON-NLS-1$
		L_TWO_POINT = getResString(bundle, "L_TWO_POINT"); //$NON-NLS-1$
		L_VIEW_PREVIOUS = getResString(bundle, "L_VIEW_PREVIOUS"); //$NON-NLS-1$
		// The titles, tooltips and the message follow the same pattern. As final statics, each is
		// assigned here before any other class can read it.
		T_CC_MISSING = getResString(bundle, "T_CC_MISSING"); //$NON-NLS-1$
		T_INVALID_DATES = getResString(bundle, "T_INVALID_DATES"); //$NON-NLS-1$
		TT_CLEAR_POCKET_DEPTH = getResString(bundle, "TT_CLEAR_POCKET_DEPTH"); //$NON-NLS-1$
		TT_COMMIT_MEASUREMENTS = getResString(bundle, "TT_COMMIT_MEASUREMENTS"); //$NON-NLS-1$
		TT_COMPARE_DELTAS = getResString(bundle, "TT_COMPARE_DELTAS"); //$NON-NLS-1$
		TT_CONTINUE_MEASURE = getResString(bundle, "TT_CONTINUE_MEASURE"); //$NON-NLS-1$
		TT_RESTART_MEASURE = getResString(bundle, "TT_RESTART_MEASURE"); //$NON-NLS-1$
		TT_SKIP = getResString(bundle, "TT_SKIP"); //$NON-NLS-1$
		TT_VIEW_PREVIOUS = getResString(bundle, "TT_VIEW_PREVIOUS"); //$NON-NLS-1$
		MSG_INVALID_DATES = getResString(bundle, "MSG_INVALID_DATES"); //$NON-NLS-1$
	}

	/**
	 * Loads an icon that lies next to this class. A missing picture gives a blank placeholder
	 * (see ImageFactory).
	 */
	public static ImageIcon loadIcon(String iconName)
	{
		// The lookup is anchored on ResDR.class rather than on the caller's class. Every icon
		// loaded through here therefore comes from where this class lives, whoever calls it.
		return ImageFactory.loadIcon(ResDR.class, iconName);
	}

	/**
	 * Generic constructor. Never used outside this class
	 */
	private ResDR()
	{
		// super() runs RxRes's no-argument constructor, so that constructor must stay visible to
		// subclasses for this class to compile.
		super();
	}

}
