package evronia.types;

/**
 * Constants of the dental record.
 */
public class DRConstants {

	/**
	 * Holds constants only; the private constructor keeps the class from being instantiated.
	 */
	private DRConstants() {
	}

	/**
	 * Dental note attribute types that hold the continuation of a note's input text: attribute 6
	 * holds the first 259 characters and these types, in this order, hold the next 259 each. The
	 * types lie apart from the note's other attribute types (1-22, 200+ menu path, 250+, 1000+).
	 */
	public static final int[] ATTR_INPUT_STRING_VALUE_ADDITIONALS = { 301, 302, 303, 304, 305, 306, 307, 308, 309 };
}
