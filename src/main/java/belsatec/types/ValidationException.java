package belsatec.types;

/**
 * Thrown when a value typed into a settings field is not valid; its message names the field and
 * is shown to the user.
 */
public class ValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message text shown to the user
	 */
	public ValidationException(String message) {
		// The message reaches the user as it is, so write it for the user.
		super(message);
	}
}
