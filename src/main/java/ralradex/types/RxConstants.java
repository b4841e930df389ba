/*
 * Shared integer codes and string names held as static constants on an interface, so callers refer
 * to them by name rather than by raw value. The constants fall into status codes, severity levels,
 * pixel value limits, module identifiers, folder and file-suffix names, web addresses, viewer
 * export platform codes and default Java runtime paths. The status, severity, module and
 * export-platform groups each number their members from 1 upward without gaps, so stored or
 * compared codes depend on these exact numbers.
 */
package ralradex.types;

/**
 * Class containing only static variables used
 * in the software. Do not use this class as a base for a class.
 *
 */
public interface RxConstants {	 
	
	/*
	 * Status 
	 */
	public static final int STATUS_ACTIVE = 1;
	/**
	 * Status codes continue the sequence from active at 1 up to failure at 9; a new status needs
	 * the next unused number to stay distinct.
	 */
	public static final int STATUS_UPDATED = 2;
	public static final int STATUS_DELETED = 3;
	public static final int STATUS_DEAD = 4;
	public static final int STATUS_INACTIVE = 5;
	public static final int STATUS_SYNCRONIZED = 6;
	public static final int STATUS_QUEUED = 7;
	public static final int STATUS_SUCCESS = 8;
	public static final int STATUS_FAILURE = 9;
	
	/*
	 * Severity
	 */	
	public static final int SEVERITY_DEBUG = 1;
	/**
	 * Severity numbers rise with seriousness, from debug at 1 to error at 4, so numeric order
	 * matches importance.
	 */
	public static final int SEVERITY_INFORMAL = 2;
	public static final int SEVERITY_WARNING = 3;
	public static final int SEVERITY_ERROR = 4;
	
	/*
	 * Data types 
	 */
	public static final int MAX_8BIT = 255;
	/**
	 * Each limit is two to the bit count minus one, for example 2^12 - 1 = 4095 for 12-bit
	 * samples.
	 */
	public static final int MAX_12BIT = 4095;
	public static final int MAX_15BIT = 32767;
	public static final int MAX_16BIT = 65535;
	/**
	 * The largest signed 16-bit value equals the 15-bit limit, 32767, because one of the 16 bits
	 * holds the sign.
	 */
	public static final int MAX_SSHORT = MAX_15BIT;
		
	/*
	 * Modules
	 */
	public static final int MODULE_PATIENTS = 1;
	/**
	 * Module identifiers run from 1 to 9; the three-dimensional variants take separate codes.
	 */
	public static final int MODULE_FILES = 2;
	public static final int MODULE_CLINIC = 3;
	public static final int MODULE_IMAGING = 4;
	public static final int MODULE_IMG3D_MF = 5;
	public static final int MODULE_IMG3D_SF = 6;
	public static final int MODULE_IMG3D_STL = 7;
	public static final int MODULE_IMG3D_FITTED_STL = 8;
	public static final int MODULE_LAB_EXPORT = 9;
	
	//
	// Static files
	//
	
	public static final String FOLDER_IMAGES = "romexis_images";
	/**
	 * Folder names are bare names without any path separator.
	 */
	public static final String FOLDER_CACHE = "romexis_cache";
	public static final String FOLDER_ERGO = "romexis_ergodata";
	//Do not change
	public static final String POSTFIX_BIN = ".bin";
	/**
	 * Each suffix includes its leading dot, so it can be appended directly to a base file name.
	 */
	public static final String POSTFIX_STL = ".stl";
	public static final String POSTFIX_PLY = ".ply";
	public static final String POSTFIX_OBJ = ".obj";
	public static final String POSTFIX_PRO = ".pro";
	
	
	// URL
	public static final String URL_OFFLINE_ACTIVATION = "http://activate.vendor.example/romexis/";
	public final static String URL_TALTALOR_ONLINE  = "http://online.vendor.example";
	public static final String URL_PRIVACY_POLICY = "http://www.vendor.example/Privacy_policy/";
	public static final String URL_ROMEXIS_TUTORIAL_VIDEOS = "http://www.vendor.example/romexis-videos";
	
	public static final String URL_SMILE_DESIGN_PURCHASE = "http://online.vendor.example/SmileDesign";
	public static final String URL_SMILE_DESIGN_TUTORIAL_VIDEOS = "http://www.vendor.example/smiledesign/digital-smiledesign/videos";
	public static final String URL_SMILE_DESIGN_QUICK_QUIDE = "http://publications.vendor.example/Manuals/Digital/Romexis_Smile_Design/Quick_guide/10040260.pdf";
	
	/**
	 * The lab purchase address and quick guide address are the same values as the smile design
	 * ones above.
	 */
	public static final String URL_LABAPP_PURCHASE = "http://online.vendor.example/SmileDesign";
	public static final String URL_LABAPP_TUTORIAL_VIDEOS = "https://www.vendor.example/software/tutorial-videos";
	public static final String URL_LABAPP_QUICK_QUIDE = "http://publications.vendor.example/Manuals/Digital/Romexis_Smile_Design/Quick_guide/10040260.pdf";
	
	/**
	 * Integer types for different viewer exports. 
	 */
	public static final int VIEWER_EXPORT_PLATFORM_ALL = 1;
	/**
	 * Platform codes run from 1 to 5, with 1 standing for all platforms rather than a single one.
	 */
	public static final int VIEWER_EXPORT_PLATFORM_OS_X = 2;
	public static final int VIEWER_EXPORT_PLATFORM_WIN_32 = 3;
	public static final int VIEWER_EXPORT_PLATFORM_WIN_64 = 4;
	public static final int VIEWER_EXPORT_PLATFORM_CLOUD = 5;
	

	/**
	 * The Windows relative paths start with ../ and so climb one directory, while the macOS
	 * relative path does not.
	 */
	public final static String DEFAULT_ABSOLUTE_JRE_PATH_OS_X = "/Applications/Vendor/Romexis/tools/jre/bin/java";
	public final static String DEFAULT_RELATIVE_JRE_PATH_OS_X = "tools/jre/bin/java";
	public final static String DEFAULT_ABSOLUTE_JRE_PATH_WIN_32 = "C:/Program Files/Vendor/Romexis/tools/jre_x86/bin/java.exe";
	public final static String DEFAULT_RELATIVE_JRE_PATH_WIN_32 = "../tools/jre_x86/bin/java.exe";
	public final static String DEFAULT_RELATIVE_JRE_PATH_WIN_64 = "../tools/jre_x64/bin/java.exe";
	/**
	 * Includes the leading dot, like the file suffixes above.
	 */
	public static final String INFO_FILE_SUFFIX = ".txt";
	

	
}
