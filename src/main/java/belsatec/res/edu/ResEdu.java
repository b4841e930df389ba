/*
 * Publishes the user-facing labels and messages for these screens as public string constants, and
 * offers a helper that turns a classpath image name into an icon. The class cannot be
 * instantiated, so callers only read the constants or call loadIcon statically. All constants are
 * filled by the static block at the end, which fetches one resource bundle and reads one key per
 * constant. That block runs once, when the class is initialized, so the bundle is read once and
 * the strings stay fixed for the life of the class.
 */
package belsatec.res.edu;

import java.util.ResourceBundle;

import javax.swing.ImageIcon;

import ralradex.tools.RxRes;

public class ResEdu extends RxRes {

  /**
   * The private constructor keeps this a holder of static members only; the static block, not
   * construction, sets up the constants.
   */
  private ResEdu() {
  }

  /**
   * Looks the name up with Class.getResource, so a name without a leading slash is resolved inside
   * this class's package folder. A name with a leading slash is resolved from the classpath root.
   * For example, "next.png" is looked up as belsatec/res/edu/next.png. The result is either a real
   * icon or the placeholder, so callers never need their own null check on the lookup.
   */
  public static ImageIcon loadIcon(String strIconName) {
    // The URL is checked before it reaches the ImageIcon constructor, so a name with no matching
    // resource takes the placeholder branch instead.
    if (ResEdu.class.getResource(strIconName) == null) {
      // absent picture: blank placeholder of its size
      return cyrerex.ImageFactory.getPlaceholderIcon(strIconName);
    }
    // The lookup is repeated here to get the URL for the ImageIcon constructor, which loads the
    // image data from that URL.
    return new ImageIcon(ResEdu.class.getResource(strIconName));
  }

  /**
   * None of these final constants has an initializer, so Java requires the static block to assign
   * each one exactly once. Adding a constant therefore means adding its assignment below, or the
   * class will not compile.
   */
  public static final String L_SELECTED_REPORT;
  public static final String L_GENERATE;
  public static final String L_START;
  public static final String L_REFRESH;
  public static final String T_START;
  public static final String L_PRINT;
  public static final String T_PRINT;
  public static final String L_EXPORT;
  public static final String T_EXPORT;
  public static final String L_OPEN_LINKS;
  public static final String T_OPEN_LINKS;
  public static final String L_OPEN;
  public static final String L_OPEN_LINK_IMAGE;
  public static final String L_OPEN_LINK_PATIENT;
  public static final String M_OPEN_LINKS;
  public static final String L_OPEN_LINKS_TITLE;
  public static final String L_EDIT_REPORTS;
  public static final String L_OPEN_RECORD_TITLE;
  public static final String M_OPEN_RECORD;

  /**
   * Declared apart from the neighbouring groups, but filled by the same static block with the same
   * bundle as every other constant.
   */
  public static final String L_OPEN_COPY;

  /**
   * This group and the session group below are declared and assigned in matching order, which
   * makes it easy to check that a key was not skipped.
   */
  public static final String L_NEXT_IMAGE;
  public static final String L_PREV_IMAGE;
  public static final String L_SET_LAYOUT;
  public static final String L_IMAGE_LABEL;

  public static final String L_NEXT_SESSION;
  public static final String L_PREV_SESSION;
  public static final String L_SESSION_LABEL;

  /**
   * Each value is read under a key spelled exactly like the field name, so a new constant needs a
   * matching entry in the bundle.
   */
  public static final String TAB_REPORT_GENERATION;
  public static final String TAB_IMAGE_VIEW;
  public static final String TAB_ERGO_VIEW;
  public static final String L_REPORT_RESULTS;

  public static final String L_REPORT_SUMMARY;

  public static final String L_ERROR_OPENING_RECORD;
  public static final String M_ERROR_OPENING_RECORD_1;
  public static final String M_ERROR_OPENING_RECORD_2;
  public static final String L_SET_QUERY_PARAMETERS;

  /**
   * Each column label is a plain lookup like the others; nothing here formats or combines the
   * strings.
   */
  public static final String L_COL_AVERAGE;
  public static final String L_COL_COUNT;
  public static final String L_COL_MAXIMUM;
  public static final String L_COL_MINIMUM;
  public static final String L_COL_SUM;
  public static final String L_READING_REPORT_DATA;

  public static final String M_READING_IMAGES;
  public static final String M_READING_ADDITIONAL_DATA;
  public static final String M_READING_CASE_NOTES;
  public static final String M_READING_USER_EVENTS;
  public static final String M_READING_ERGO_EVENTS;
  public static final String M_READING_UNIT_USAGE;
  /**
   * This string is only read here; filling in any row details is left to the code that uses it.
   */
  public static final String M_READING_ROW;

  public static final String L_PRINT_ERROR;
  public static final String L_EXPORT_ERROR;
  public static final String M_QUERY_RETURNED_NO_ROWS;

  public static final String L_EXPORT_RESULTS;
  public static final String M_EXPORT_RESULTS;

  public static final String L_LINK_ERROR;
  public static final String M_LINK_TO_3D;
  public static final String M_LINK_NO_ROWS_SELECTED;

  public static final String L_TABLE_EXPORT_AVAILABLE;
  public static final String L_TABLE_EXPORT_SELECTED;
  public static final String L_TABLE_EXPORT_SELECT_RANGE;
  public static final String L_TABLE_EXPORT_CURRENT;
  public static final String L_TABLE_EXPORT_ALL;

  public static final String L_TABLE_EXPORT_OPTIONS;
  public static final String L_TABLE_EXPORT_COLUMN_NAMES;
  public static final String L_TABLE_EXPORT_OUTPUT_FILE;

  public static final String L_TABLE_EXPORT_ERROR_NO_COLUMNS;
  public static final String L_TABLE_EXPORT_ERROR_NO_FILE;
  /**
   * The L_ and M_ constants in this block come in pairs that share a suffix, and each one is read
   * under a key matching its own field name.
   */
  public static final String M_TABLE_EXPORT_ERROR_NO_COLUMNS;
  public static final String M_TABLE_EXPORT_ERROR_NO_FILE;
  public static final String L_TABLE_EXPORT_FILE_EXISTS;
  public static final String M_TABLE_EXPORT_FILE_EXISTS;
  public static final String L_TABLE_EXPORT_FAILED;
  public static final String M_TABLE_EXPORT_FAILED;
  /**
   * The lookup uses the quoted key string, not the field name. A field can be renamed without
   * touching the bundle as long as its key string stays the same, and changing a key string also
   * means changing the bundle entry.
   */
  public static final String L_TABLE_EXPORT_SUCCESFULL;
  public static final String M_TABLE_EXPORT_SUCCESFULL;

  public static final String M_DATE_NEVER;

  public static final String L_PATIENT_DECEASED;
  public static final String L_PATIENT_DELETED;
  public static final String L_PATIENT_INACTIVATED;
  public static final String L_PATIENT_ERROR;

  public static final String L_LTA_RETRIEVE_BEFORE_VIEWING;
  public static final String L_IMAGES_ARCHIVED;

  static {
    // The bundle base name is the fully qualified name of this class, so its entries are kept
    // under the same name as the class.
    final String MESSAGE_FILE = "belsatec.res.edu.ResEdu";
    // The bundle is fetched once and shared by every read below. It has to be fetched first,
    // because every assignment depends on it. Any failure while fetching it or reading a key
    // happens during class initialization, on the first access to any member of this class.
    final ResourceBundle bundle = getResBundle(MESSAGE_FILE);

    // Each value comes from the RxRes helper called with the shared bundle and the key. What an
    // absent key yields depends on that helper.
    L_SELECTED_REPORT = getResString(bundle, "L_SELECTED_REPORT");
    L_GENERATE = getResString(bundle, "L_GENERATE");
    L_START = getResString(bundle, "L_START");
    L_REFRESH = getResString(bundle, "L_REFRESH");
    T_START = getResString(bundle, "T_START");
    L_PRINT = getResString(bundle, "L_PRINT");
    T_PRINT = getResString(bundle, "T_PRINT");
    L_EXPORT = getResString(bundle, "L_EXPORT");
    T_EXPORT = getResString(bundle, "T_EXPORT");
    L_OPEN_LINKS = getResString(bundle, "L_OPEN_LINKS");
    T_OPEN_LINKS = getResString(bundle, "T_OPEN_LINKS");
    L_OPEN = getResString(bundle, "L_OPEN");
    L_OPEN_LINK_IMAGE = getResString(bundle, "L_OPEN_LINK_IMAGE");
    L_OPEN_LINK_PATIENT = getResString(bundle, "L_OPEN_LINK_PATIENT");
    M_OPEN_LINKS = getResString(bundle, "M_OPEN_LINKS");
    L_OPEN_LINKS_TITLE = getResString(bundle, "L_OPEN_LINKS_TITLE");
    L_EDIT_REPORTS = getResString(bundle, "L_EDIT_REPORTS");
    L_OPEN_RECORD_TITLE = getResString(bundle, "L_OPEN_RECORD_TITLE");
    M_OPEN_RECORD = getResString(bundle, "M_OPEN_RECORD");

    L_OPEN_COPY = getResString(bundle, "L_OPEN_COPY");

    L_NEXT_IMAGE = getResString(bundle, "L_NEXT_IMAGE");
    L_PREV_IMAGE = getResString(bundle, "L_PREV_IMAGE");
    L_SET_LAYOUT = getResString(bundle, "L_SET_LAYOUT");
    L_IMAGE_LABEL = getResString(bundle, "L_IMAGE_LABEL");

    L_NEXT_SESSION = getResString(bundle, "L_NEXT_SESSION");
    L_PREV_SESSION = getResString(bundle, "L_PREV_SESSION");
    L_SESSION_LABEL = getResString(bundle, "L_SESSION_LABEL");

    // The tab titles are read like the other strings; the order of these assignments does not
    // matter, because none reads another constant.
    TAB_REPORT_GENERATION = getResString(bundle, "TAB_REPORT_GENERATION");
    TAB_IMAGE_VIEW = getResString(bundle, "TAB_IMAGE_VIEW");
    TAB_ERGO_VIEW = getResString(bundle, "TAB_ERGO_VIEW");
    L_REPORT_RESULTS = getResString(bundle, "L_REPORT_RESULTS");

    L_REPORT_SUMMARY = getResString(bundle, "L_REPORT_SUMMARY");

    L_ERROR_OPENING_RECORD = getResString(bundle, "L_ERROR_OPENING_RECORD");
    M_ERROR_OPENING_RECORD_1 = getResString(bundle, "M_ERROR_OPENING_RECORD_1");
    M_ERROR_OPENING_RECORD_2 = getResString(bundle, "M_ERROR_OPENING_RECORD_2");
    L_SET_QUERY_PARAMETERS = getResString(bundle, "L_SET_QUERY_PARAMETERS");

    L_COL_AVERAGE = getResString(bundle, "L_COL_AVERAGE");
    L_COL_COUNT = getResString(bundle, "L_COL_COUNT");
    L_COL_MAXIMUM = getResString(bundle, "L_COL_MAXIMUM");
    L_COL_MINIMUM = getResString(bundle, "L_COL_MINIMUM");
    L_COL_SUM = getResString(bundle, "L_COL_SUM");
    L_READING_REPORT_DATA = getResString(bundle, "L_READING_REPORT_DATA");

    M_READING_IMAGES = getResString(bundle, "M_READING_IMAGES");
    M_READING_ADDITIONAL_DATA = getResString(bundle, "M_READING_ADDITIONAL_DATA");
    M_READING_CASE_NOTES = getResString(bundle, "M_READING_CASE_NOTES");
    M_READING_USER_EVENTS = getResString(bundle, "M_READING_USER_EVENTS");
    M_READING_ERGO_EVENTS = getResString(bundle, "M_READING_ERGO_EVENTS");
    M_READING_UNIT_USAGE = getResString(bundle, "M_READING_UNIT_USAGE");
    M_READING_ROW = getResString(bundle, "M_READING_ROW");

    L_PRINT_ERROR = getResString(bundle, "L_PRINT_ERROR");
    L_EXPORT_ERROR = getResString(bundle, "L_EXPORT_ERROR");
    M_QUERY_RETURNED_NO_ROWS = getResString(bundle, "M_QUERY_RETURNED_NO_ROWS");

    L_EXPORT_RESULTS = getResString(bundle, "L_EXPORT_RESULTS");
    M_EXPORT_RESULTS = getResString(bundle, "M_EXPORT_RESULTS");

    L_LINK_ERROR = getResString(bundle, "L_LINK_ERROR");
    M_LINK_TO_3D = getResString(bundle, "M_LINK_TO_3D");
    M_LINK_NO_ROWS_SELECTED = getResString(bundle, "M_LINK_NO_ROWS_SELECTED");

    // The export-dialog strings start here and run through the success messages; each field keeps
    // the exact spelling of its key.
    L_TABLE_EXPORT_AVAILABLE = getResString(bundle, "L_TABLE_EXPORT_AVAILABLE");
    L_TABLE_EXPORT_SELECTED = getResString(bundle, "L_TABLE_EXPORT_SELECTED");
    L_TABLE_EXPORT_SELECT_RANGE = getResString(bundle, "L_TABLE_EXPORT_SELECT_RANGE");
    L_TABLE_EXPORT_CURRENT = getResString(bundle, "L_TABLE_EXPORT_CURRENT");
    L_TABLE_EXPORT_ALL = getResString(bundle, "L_TABLE_EXPORT_ALL");

    L_TABLE_EXPORT_OPTIONS = getResString(bundle, "L_TABLE_EXPORT_OPTIONS");
    L_TABLE_EXPORT_COLUMN_NAMES = getResString(bundle, "L_TABLE_EXPORT_COLUMN_NAMES");
    L_TABLE_EXPORT_OUTPUT_FILE = getResString(bundle, "L_TABLE_EXPORT_OUTPUT_FILE");

    L_TABLE_EXPORT_ERROR_NO_COLUMNS = getResString(bundle, "L_TABLE_EXPORT_ERROR_NO_COLUMNS");
    L_TABLE_EXPORT_ERROR_NO_FILE = getResString(bundle, "L_TABLE_EXPORT_ERROR_NO_FILE");
    M_TABLE_EXPORT_ERROR_NO_COLUMNS = getResString(bundle, "M_TABLE_EXPORT_ERROR_NO_COLUMNS");
    M_TABLE_EXPORT_ERROR_NO_FILE = getResString(bundle, "M_TABLE_EXPORT_ERROR_NO_FILE");
    L_TABLE_EXPORT_FILE_EXISTS = getResString(bundle, "L_TABLE_EXPORT_FILE_EXISTS");
    M_TABLE_EXPORT_FILE_EXISTS = getResString(bundle, "M_TABLE_EXPORT_FILE_EXISTS");
    L_TABLE_EXPORT_FAILED = getResString(bundle, "L_TABLE_EXPORT_FAILED");
    M_TABLE_EXPORT_FAILED = getResString(bundle, "M_TABLE_EXPORT_FAILED");
    L_TABLE_EXPORT_SUCCESFULL = getResString(bundle, "L_TABLE_EXPORT_SUCCESFULL");
    M_TABLE_EXPORT_SUCCESFULL = getResString(bundle, "M_TABLE_EXPORT_SUCCESFULL");

    // A single standalone string, read from the same bundle as the others.
    M_DATE_NEVER = getResString(bundle, "M_DATE_NEVER");

    L_PATIENT_DECEASED = getResString(bundle, "L_PATIENT_DECEASED");
    L_PATIENT_DELETED = getResString(bundle, "L_PATIENT_DELETED");
    L_PATIENT_INACTIVATED = getResString(bundle, "L_PATIENT_INACTIVATED");
    L_PATIENT_ERROR = getResString(bundle, "L_PATIENT_ERROR");

    // These are the last reads. Once the block finishes, every constant declared above has been
    // assigned from the bundle.
    L_LTA_RETRIEVE_BEFORE_VIEWING = getResString(bundle, "L_LTA_RETRIEVE_BEFORE_VIEWING");
    L_IMAGES_ARCHIVED = getResString(bundle, "L_IMAGES_ARCHIVED");
  }
}
