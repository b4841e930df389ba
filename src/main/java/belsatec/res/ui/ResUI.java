/*
 * Maps UI elements to image file names stored beside this class and loads those images for JavaFX
 * or Swing. For JavaFX, callers pass one of the constants to loadIcon(String, boolean), which
 * tries a high-resolution "@2x" file or a dark-background "_OnDark" file before the plain file,
 * and falls back to an ImageFactory placeholder when none of them exists. The Swing methods skip
 * those variants and hand the plain resource URL straight to ImageFactory. The class keeps no
 * state of its own: its constructor is private and every member is static, and reload passes
 * MESSAGE_FILE to the inherited getResBundle.
 */
package belsatec.res.ui;

import java.io.InputStream;

import javafx.scene.image.Image;

import javax.swing.ImageIcon;

import cyrerex.ImageFactory;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxRes;

/**
 * Class to map the UI elements.
 */
public class ResUI extends RxRes {

	/**
	 * Private so the class cannot be instantiated from outside; everything is reached through the
	 * static constants and methods.
	 */
	private ResUI() {
	}

	/**
	 * Every constant is a relative resource name, so ResUI.class resolves it against this class's
	 * own package directory. Each string must match the packaged file name exactly, because the
	 * lookup uses no other form of the name. The module toolbar icons below have no selected
	 * variants.
	 */
	public static final String ICON_TB_PATIENTS = "i_module_patients.png";
	public static final String ICON_TB_FILE = "i_module_file.png";
	public static final String ICON_TB_IMG2D = "i_module_2D.png";
	public static final String ICON_TB_SMILE = "i_module_Smile.png";
	public static final String ICON_TB_IMG3D = "i_module_3D.png";
	public static final String ICON_TB_MODEL = "i_module_model.png";
	public static final String ICON_TB_CADCAM = "i_module_CADCAM.png";
	public static final String ICON_TB_CLINIC = "i_module_CM.png";
	public static final String ICON_TB_REPORT = "i_module_report.png";
	public static final String ICON_TB_LOGIN = "i_module_login.png";
	public static final String ICON_TB_ADMIN = "i_module_admin.png";

	public static final String ICON_CORNER_LOGO = "corner_6_logo.png";

	/**
	 * From here on most icons come in pairs: the plain constant names the normal image and the one
	 * ending in _S names the selected image. Each is a separate file and is loaded on its own.
	 */
	public static final String ICON_ZOOM_TO_ONE = "i_image_onetoone_primary.png";
	public static final String ICON_ZOOM_TO_ONE_S = "i_image_onetoone_selected.png";
	public static final String ICON_ZOOM_TO_FIT = "i_zoom_to_fit_primary.png";
	public static final String ICON_ZOOM_TO_FIT_S = "i_zoom_to_fit_selected.png";
	public static final String ICON_ZOOM_IN = "i_zoom_in_primary.png";
	public static final String ICON_ZOOM_IN_S = "i_zoom_in_selected.png";
	public static final String ICON_ZOOM_OUT = "i_zoom_out_primary.png";
	public static final String ICON_ZOOM_OUT_S = "i_zoom_out_selected.png";
	public static final String ICON_IMAGE_PROPERTIES = "i_image_properties_primary.png";
	public static final String ICON_IMAGE_PROPERTIES_S = "i_image_properties_selected.png";

	public static final String ICON_NOTE = "i_note_primary.png";
	public static final String ICON_NOTE_S = "i_note_selected.png";

	public static final String ICON_NEXT = "i_next_primary.png";
	public static final String ICON_NEXT_S = "i_next_selected.png";
	public static final String ICON_PREVIOUS = "i_previous_primary.png";
	public static final String ICON_PREVIOUS_S = "i_previous_selected.png";

	public static final String ICON_BRIGHTNESS = "d_brightness_primary.png";
	public static final String ICON_BRIGHTNESS_S = "d_brightness_selected.png";
	public static final String ICON_CONTRAST = "d_contrast_primary.png";
	public static final String ICON_CONTRAST_S = "d_contrast_selected.png";

	public static final String ICON_TRANSPARENCY = "d_transparency_primary.png";
	public static final String ICON_TRANSPARENCY_S = "d_transparency_selected.png";

	public static final String ICON_THRESHOLD_UP = "d_threshold_up_primary.png";
	public static final String ICON_THRESHOLD_UP_S = "d_threshold_up_selected.png";
	public static final String ICON_THRESHOLD_DOWN = "d_threshold_down_primary.png";
	public static final String ICON_THRESHOLD_DOWN_S = "d_threshold_down_selected.png";

	public static final String ICON_IMPLANT_CENTRIC = "i_target_white_primary.png";
	public static final String ICON_IMPLANT_CENTRIC_S = "i_target_white_selected.png";

	public static final String ICON_MIRROR_ARCH = "i_mirror_arch_primary.png";
	public static final String ICON_MIRROR_ARCH_S = "i_mirror_arch_selected.png";
	public static final String ICON_MIRROR = "i_mirror_primary.png";
	public static final String ICON_MIRROR_S = "i_mirror_selected.png";

	public static final String ICON_CAMERA = "i_camera_primary.png";
	public static final String ICON_CAMERA_S = "i_camera_selected.png";
	public static final String ICON_EYE_S = "i_eye_s_primary.png";
	public static final String ICON_EYE_S_S = "i_eye_s_selected.png";
	public static final String ICON_EYE_D = "i_eye_d_primary.png";
	public static final String ICON_EYE_D_S = "i_eye_d_selected.png";
	public static final String ICON_TRASH = "i_trash.png";
	public static final String ICON_TRASH_S = "i_trash_s.png";
	public static final String ICON_COLOR = "i_color.png";
	public static final String ICON_COLOR_S = "i_color_s.png";

	public static final String ICON_EXPAND = "i_expand_primary.png";
	public static final String ICON_EXPAND_S = "i_expand_selected.png";

	public static final String ICON_TUTORIAL = "i_tutorial_primary.png";
	public static final String ICON_TUTORIAL_S = "i_tutorial_selected.png";
	public static final String ICON_HELP = "i_settings_primary.png";
	public static final String ICON_HELP_S = "i_settings_selected.png";
	public static final String ICON_INFO = "i_info_primary.png";
	public static final String ICON_INFO_S = "i_info_selected.png";

	public static final String ICON_SEARCH = "i_search_primary.png";
	public static final String ICON_SEARCH_S = "i_search_selected.png";

	public static final String ICON_CLOSE = "i_image_close_primary.png";
	public static final String ICON_CLOSE_S = "i_image_close_selected.png";
	public static final String ICON_MAXIMIZE = "i_maximize_primary.png";
	public static final String ICON_MAXIMIZE_S = "i_maximize_selected.png";
	public static final String ICON_MINIMIZE = "i_minimize_primary.png";
	public static final String ICON_MINIMIZE_S = "i_minimize_selected.png";
	public static final String ICON_DECREASE = "i_decrease_primary.png";
	public static final String ICON_DECREASE_S = "i_decrease_selected.png";

	public static final String ICON_LOCKED = "i_locked_primary.png";
	public static final String ICON_LOCKED_S = "i_locked_selected.png";
	public static final String ICON_LINKED = "i_link_20.png";
	public static final String ICON_LINKED_S = "i_link_20_s.png";
	public static final String ICON_ALIGNED = "i_align_20_primary.png";
	public static final String ICON_ALIGNED_S = "i_align_20_selected.png";

	public static final String ICON_REVERT = "i_revert_primary.png";
	public static final String ICON_REVERT_S = "i_revert_selected.png";

	public static final String ICON_REDO = "i_redo_primary.png";
	public static final String ICON_REDO_S = "i_redo_selected.png";
	public static final String ICON_UNDO = "i_undo_primary.png";
	public static final String ICON_UNDO_S = "i_undo_selected.png";

	/**
	 * The I_ prefix differs from its neighbours, but the pair follows the same normal and selected
	 * convention with an _s file suffix.
	 */
	public static final String I_RESET = "i_trim_reset.png";
	public static final String I_RESET_S = "i_trim_reset_s.png";

	public static final String ICON_ARROW_UP = "i_arrow_up_primary.png";
	public static final String ICON_ARROW_UP_S = "i_arrow_up_selected.png";
	public static final String ICON_ARROW_DOWN = "i_arrow_down_primary.png";
	public static final String ICON_ARROW_DOWN_S = "i_arrow_down_selected.png";
	public static final String ICON_ARROW_LEFT = "i_arrow_left_primary.png";
	public static final String ICON_ARROW_LEFT_S = "i_arrow_left_selected.png";
	public static final String ICON_ARROW_RIGHT = "i_arrow_right_primary.png";
	public static final String ICON_ARROW_RIGHT_S = "i_arrow_right_selected.png";

	/**
	 * The hiding icon has a second form without a background instead of a selected form.
	 */
	public static final String ICON_DOCK_MENU_HIDING = "i_dock_menu_hiding.png";
	public static final String ICON_DOCK_MENU_HIDING_NOBG = "i_dock_menu_hiding_nobg.png";
	public static final String ICON_BROWSER_CAROUSEL = "i_browser_carousel_primary.png";
	public static final String ICON_BROWSER_CAROUSEL_S = "i_browser_carousel_selected.png";
	public static final String ICON_BROWSER_CATEGORY = "i_browser_category_primary.png";
	public static final String ICON_BROWSER_CATEGORY_S = "i_browser_category_selected.png";
	public static final String ICON_BROWSER_GRID = "i_browser_grid_primary.png";
	public static final String ICON_BROWSER_GRID_S = "i_browser_grid_selected.png";

	public static final String ICON_SORT_CAROUSEL = "i_sort_carousel_primary.png";
	public static final String ICON_SORT_CAROUSEL_S = "i_sort_carousel_selected.png";
	public static final String ICON_SORT_CATEGORY = "i_sort_category_primary.png";
	public static final String ICON_SORT_CATEGORY_S = "i_sort_category_selected.png";
	public static final String ICON_SORT_TILES = "i_sort_tiles_primary.png";
	public static final String ICON_SORT_TILES_S = "i_sort_tiles_selected.png";
	public static final String ICON_SORT_BYDATE = "i_sort_by-date_primary.png";
	public static final String ICON_SORT_BYDATE_S = "i_sort_by-date_selected.png";

	public static final String ICON_SORT_JUSTIFY = "i_sort_justify_primary.png";
	public static final String ICON_SORT_JUSTIFY_S = "i_sort_justify_selected.png";
	public static final String ICON_SORT_DECENDING = "i_sort_decending_primary.png";
	public static final String ICON_SORT_DECENDING_S = "i_sort_decending_selected.png";
	public static final String ICON_SORT_ASCENDING = "i_sort_ascending_primary.png";
	public static final String ICON_SORT_ASCENDING_S = "i_sort_ascending_selected.png";

	/**
	 * Only one form exists for each thumbnail size, and the file names must be used exactly as
	 * written here.
	 */
	public static final String ICON_THUMBNAIL_SMALL = "i_thumpnail-small.png";
	public static final String ICON_THUMBNAIL_BIG = "i_thumpnail-big.png";

	public static final String ICON_TEETH_CHART = "i_teeth_chart_primary.png";
	public static final String ICON_TEETH_CHART_S = "i_teeth_chart_selected.png";

	public static final String ICON_BROWSER_SETTINGS = "i_browser_settings_primary.png";
	public static final String ICON_BROWSER_SETTINGS_S = "i_browser_settings_selected.png";

	public static final String ICON_CALENDAR = "i_calendar_primary.png";
	public static final String ICON_CALENDAR_S = "i_calendar_selected.png";


	/**
	 * These point to the same files as ICON_SORT_TILES and ICON_SORT_TILES_S, so replacing those
	 * images changes both the sort and tooth-site icons.
	 */
	public static final String ICON_TOOTHSITES = "i_sort_tiles_primary.png";
	public static final String ICON_TOOTHSITES_S = "i_sort_tiles_selected.png";
	public static final String ICON_WORKFLOW_WIZARD = "i_wizard.png";

	public static final String ICON_SOLANNA_REC = "i_solanna_rec.png";
	public static final String ICON_SOLANNA_REC_S = "i_solanna_rec_s.png";
	public static final String ICON_SOLANNA_REC_ON = "i_solanna_rec_on.png";
	public static final String ICON_SOLANNA_STREAMING = "i_solanna_streaming.png";
	public static final String ICON_SOLANNA_STREAMING_S = "i_solanna_streaming_s.png";
	public static final String ICON_SOLANNA_STREAMING_ON = "i_solanna_streaming_on.png";


	/**
	 * Logo and label images have no selected variants; callers pick between the two logo files by
	 * name.
	 */
	public static final String ICON_ROMEXIS_LOGO   = "romexis_logo.png";
	public static final String ICON_ROMEXIS_LOGO_750   = "romexis_logo_750.png";
	public static final String ICON_TALTALOR_LOGO  = "taltalor.png";
	public static final String ICON_CE_MARK			= "romexis_ce_label_masked_white.png";

	/**
	 * Package-private bundle base name in dotted form, used only by reload in the code shown here.
	 */
	static final String MESSAGE_FILE = "belsatec.res.app.ResUI";

	/**
	 * Can be called again to request the bundle from RxRes; any caching or refresh behaviour is
	 * decided there.
	 */
	public static void reload() {
		// register message bundle
		getResBundle(MESSAGE_FILE);
	}

	/**
	 * Method loads the image.
	 * If not found the base image is loaded, i.e. for "abc.png" it is "abc.png".
	 * Image for High Resolution devices will have "@2x" before the "."(dot) extension. For ex: "abc@2x.png" 
	 *   
	 * @param strIconName - Image Name is as same as that in other methods of same class.
	 * @param onDarkBG - true if the image is on a dark background.   
	 * @return Image
	 */
	public static Image loadIcon(String strIconName, boolean onDarkBG) {

		// The split uses the first dot: "i_note_primary.png" gives "i_note_primary" and "png". A
		// name with no dot leaves strs with one element, so building a variant name below throws
		// ArrayIndexOutOfBoundsException. A name with a second dot, such as "a.b.png", keeps only
		// "b" as the extension. A null name throws NullPointerException here.
		String strs[] = strIconName.split("\\.");

		/* First Attempt: Check for the HiRes Image - any. */
		if (!onDarkBG) {
			String hiResImageName = strs[0] + "@2x" + "." +  strs[1];
			// getResourceAsStream returns null rather than throwing when the resource is absent,
			// which drives the fallback chain that follows.
			InputStream is = ResUI.class.getResourceAsStream(hiResImageName);
			if (is == null) {
				// This is the only lookup failure that gets logged; a missing base file goes
				// straight to the placeholder without a log entry.
				RxLogWriter.LOG.debug("FAILED:" + hiResImageName);
				is = ResUI.class.getResourceAsStream(strIconName);  //fall back to base.
			}
			if (is == null) {
				// absent picture: blank placeholder of its size
				return ImageFactory.getPlaceholderFxImage(strIconName);
			}
			// The JavaFX Image is decoded from the stream that was found, either the
			// high-resolution file or the base file.
			return new Image(is);
		} else {

			/* Attempt 1: Check for HiRes Image with "_OnDark" suffix.*/
			InputStream is = ResUI.class.getResourceAsStream(strs[0] + "_OnDark@2x" +  "." + strs[1]);

			if (is == null) {
				/* Attempt 2: Check for Base image with "_OnDark" suffix.*/
				is = ResUI.class.getResourceAsStream(strs[0] + "_OnDark" +  "." + strs[1]);
			}
			
			// Reached only when neither dark variant exists. The base file is then used as it is,
			// so icons without dark artwork still render.
			if (is == null) {
				/* Attempt 3: Check for base Image. - FallBack */
				is = ResUI.class.getResourceAsStream(strIconName);
			}
			
			// As on the light path, a placeholder is returned instead of null, so callers never
			// receive a missing image.
			if (is == null) {
				// absent picture: blank placeholder of its size
				return ImageFactory.getPlaceholderFxImage(strIconName);
			}
			// The image comes from whichever of the three candidates was found first.
			Image i = new Image(is);
			i.getWidth();
			i.getHeight();
			return i;
		}
	}
	
	/**
	 * @param strIconName
	 * @return ImageIcon
	 */
	public static javax.swing.ImageIcon loadIcon(String strIconName) {
		// Swing overload with the same name as the JavaFX loader above, told apart only by its
		// argument count. The name is resolved without any "@2x" or "_OnDark" variant. getResource
		// yields null for a missing file, and how that null is handled is left to
		// ImageFactory.loadIcon.
		return ImageFactory.loadIcon(ResUI.class.getResource(strIconName));
	}

	/**
	 * @param strIconName
	 * @param dark
	 * @return ImageIcon
	 * @see ImageFactory#loadIcon(java.net.URL, boolean, boolean)
	 */
	public static javax.swing.ImageIcon loadImageIcon(String strIconName,boolean dark) {
		// Resolves the plain name the same way as loadIcon(String), then passes a fixed true and
		// the caller's dark flag to the three-argument ImageFactory.loadIcon, which decides how
		// the flags affect the result.
		return ImageFactory.loadIcon(ResUI.class.getResource(strIconName),true,dark);
	}
}
