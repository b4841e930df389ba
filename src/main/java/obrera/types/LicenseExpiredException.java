/*
 * Checked exception signalling an expired license, with an optional message.
 */
package obrera.types;

public class LicenseExpiredException extends Exception {

	private static final long serialVersionUID = 7826745322300566674L;

	public LicenseExpiredException()
	{
	}

	public LicenseExpiredException(String msg)
	{
		super(msg);
	}
}
