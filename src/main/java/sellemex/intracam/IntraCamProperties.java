package sellemex.intracam;

/**
 * 
 * Handles properties related to intracam features.
 *
 */
public class IntraCamProperties {

	/**
	 * Reads the system property intracam.focusimpl.
	 * 
	 * @return {@code true} if property intracam.focusimpl is "1"
	 */
	public static boolean isPreviousIntracamFocusImpl() {
		String focusImpl = System.getProperty("intracam.focusimpl");
		// Comparing from the literal side lets an unset property, which is null, fall through to
		// false.
		if ("1".equals(focusImpl))
			return true;
		return false;
	}
	
}
