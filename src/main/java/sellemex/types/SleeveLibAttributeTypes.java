/*
 * Defines integer codes for sleeve attributes in blocks of ten per part, plus two external IDs.
 * getAttrNameFromTypeInt maps a code back to its constant name by scanning the class's declared
 * fields through reflection. It considers only names starting with AT_ and returns the first whose
 * value equals the code, with that prefix removed.
 */
package sellemex.types;

import java.lang.reflect.Field;

/**
 * Definitions for SleeveLibTool
 */
public class SleeveLibAttributeTypes {

	public static final int AT_STEP_OFFSET = 1;
	public static final int AT_DRILL_KEY_HEIGHT = 2;
	public static final int AT_DRILL_LENGTH = 3;
	public static final int AT_PLATFORM_DIAMETER = 4;
	
	public static final int AT_FLANGE_WIDTH = 11;
	public static final int AT_FLANGE_HEIGHT = 12;
	public static final int AT_FUNNEL_WIDTH = 21;
	public static final int AT_FUNNEL_HEIGHT = 22;
	
	public static final int AT_CUT2_WIDTH = 31;
	public static final int AT_CUT2_HEIGHT = 32;
	public static final int AT_CUT2_OFFSET = 33;
	public static final int AT_CUT4_WIDTH = 41;
	public static final int AT_CUT4_HEIGHT = 42;
	public static final int AT_CUT4_OFFSET = 43;
	public static final int AT_CUT6_WIDTH = 51;
	public static final int AT_CUT6_HEIGHT = 52;
	public static final int AT_CUT6_OFFSET = 53;
	public static final int AT_CUT8_WIDTH = 61;
	public static final int AT_CUT8_HEIGHT = 62;
	public static final int AT_CUT8_OFFSET = 63;
	
	public static final int AT_OPENING_ANGLE = 71;
	public static final int AT_OPENING_HEIGHT = 72;
	public static final int AT_OPENING_OFFSET = 73;
	
	public static final int AT_BUMP_DIAM = 81;
	public static final int AT_BUMP_ANGLE = 82;
	public static final int AT_BUMP_OFFSET = 83;
	
	public static final int AT_BOTTOM_FUNNEL_DIAM = 91;
	public static final int AT_BOTTOM_FUNNEL_HEIGHT = 92;
	
	public static final int AT_CUT1_WIDTH = 101;
	public static final int AT_CUT1_HEIGHT = 102;
	public static final int AT_CUT1_OFFSET = 103;
	public static final int AT_CUT1_ANGLE = 104;
	public static final int AT_CUT3_WIDTH = 105;
	public static final int AT_CUT3_HEIGHT = 106;
	public static final int AT_CUT3_OFFSET = 107;
	public static final int AT_BUMP2_WIDTH = 108;
	public static final int AT_BUMP2_ANGLE = 109;
	public static final int AT_BUMP2_OFFSET = 110;
	public static final int AT_CUT2_ANGLE = 111;
	public static final int AT_CUT3_ANGLE = 112;
	public static final int AT_CUT4_ANGLE = 113;
	public static final int AT_CUT6_ANGLE = 114;
	public static final int AT_CUT8_ANGLE = 115;
	public static final int AT_BUMP2_LENGTH = 116;
	
	/**
	 * These names do not start with AT_, so getAttrNameFromTypeInt never returns them; 999000 maps
	 * to "?".
	 */
	public static final int UNIVERSAL_IMPLANT_EXTERNAL_ID = 999000;
	public static final int UNIVERSAL_FIXPIN_EXTERNAL_ID = 999001;
	
	/**
	 * Get String name from integer code. 
	 * Searches the declared AT_ constants of this class.  
	 */
	public static String getAttrNameFromTypeInt(int type){
		// Example: 12 gives "FLANGE_HEIGHT", and a code with no AT_ constant, such as 5, gives
		// "?". The AT_ values are all distinct, so the order of the fields does not affect the
		// result.
		String name_out = "?";
		Field[] fields = SleeveLibAttributeTypes.class.getDeclaredFields();
		for ( Field f : fields ){
			try{
				String name = f.getName();
				if ( !name.startsWith("AT_") ) continue;
				// The fields are static, so getInt ignores the null receiver; any reflection
				// failure is swallowed and that field is skipped.
				int val = f.getInt(null);
				if ( val == type ){
					// substring(3) drops the three-character AT_ prefix.
					name_out = name.substring(3, name.length());
					return name_out;
				}
			}catch( Exception e ){
			}
		}
		return name_out;
	}
	
}
