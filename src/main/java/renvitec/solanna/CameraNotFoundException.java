package renvitec.solanna;

/**
 * Exception that is thrown when no supported cameras can be found from the environment
 */
public class CameraNotFoundException extends SolannaStarterException
{

	/**
	 * Fixed serialization id; changing it breaks reading previously serialized instances.
	 */
	private static final long serialVersionUID = -790685125959809631L;
	
	/**
	 * Initialize a new CameraNotFoundException
	 * @param message the detail message
	 */
	public CameraNotFoundException(String message)
	{
		super(message);
	}

}
