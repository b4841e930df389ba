package renvitec.solanna;

/**
 * Solanna connection exception class
 */
public class NotConnectedException extends SolannaStarterException {

	/**
	 * Stable serialization id for this exception class.
	 */
	private static final long serialVersionUID = 6760928792208338973L;

	/**
	 * @param message the detail message
	 */
	public NotConnectedException(String message) {
		super(message);
	}
}
