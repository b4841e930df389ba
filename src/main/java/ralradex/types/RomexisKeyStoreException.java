/*
 * Checked exception for key store failures, carrying a message and, through the second
 * constructor, an underlying cause.
 */
package ralradex.types;

/**
 * An exception for managing key store
 *
 */
public class RomexisKeyStoreException extends Exception {

	private static final long serialVersionUID = -4681044200520006111L;

	public RomexisKeyStoreException(String message) {
		super(message);
	}

	public RomexisKeyStoreException(String message, Throwable t) {
		super(message, t);
	}

}
