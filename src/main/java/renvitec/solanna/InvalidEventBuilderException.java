package renvitec.solanna;

/**
 * Exception that is thrown when an event builder is accessed in an invalid way
 */
public class InvalidEventBuilderException extends SolannaStarterException
{
	
	/**
	 * Keep this id stable so serialized instances stay compatible between builds.
	 */
	private static final long serialVersionUID = -7970138014451136584L;
	
	/**
	 * Initialize a new InvalidEventBuilderException
	 * @param message the detail message
	 */
	public InvalidEventBuilderException(String message)
	{
		super(message);
	}

}
