/*
 * Groups fixed integer IDs for software variants and subscription periods, a table of display
 * names indexed by software ID, and a default license file name.
 */
package obrera.types;

public class LicenseConstants {

	public static final int SOFTWARE_ID_NULL = -1;
	public static final int SOFTWARE_ID_ROMEXIS = 0;
	public static final int SOFTWARE_ID_CLINICCARE = 1;
	public static final int SOFTWARE_ID_VIEWER = 2;
	public static final int SOFTWARE_ID_ROMEXIS_DEMO = 3;
	
	public static final int SOFTWARE_COUNT = 4;

	public static final int SUBSCRIPTION_PERIOD_UNLIMITED = 0;
	public static final int SUBSCRIPTION_PERIOD_MONTHLY = 1;

	/**
	 * Sized by SOFTWARE_COUNT and filled in the static block, so that each ID from 0 to 3 indexes
	 * its own name. SOFTWARE_ID_NULL (-1) has no entry.
	 */
	public static final String SOFTWARE_ARRAY[] = new String[SOFTWARE_COUNT];
	public static final String DEFAULT_LICENSE_FILE_NAME = "romexis.lic";
	
	static {
		SOFTWARE_ARRAY[0] = "Romexis";
		SOFTWARE_ARRAY[1] = "Romexis Clinic Edition";
		SOFTWARE_ARRAY[2] = "Romexis Viewer";
		SOFTWARE_ARRAY[3] = "Romexis Demo";
	}
}
