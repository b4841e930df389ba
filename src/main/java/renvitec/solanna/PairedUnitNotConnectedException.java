package renvitec.solanna;

/**
 * Exception that is thrown when the Solanna unit paired with the client unit is not connected
 */
public class PairedUnitNotConnectedException extends SolannaStarterException
{

	/**
	 * Changing this id makes earlier serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = -9200492333081280181L;
	
	/**
	 * Initialize a new PairedUnitNotConnectedException
	 * @param message the detail message
	 */
	public PairedUnitNotConnectedException(String message)
	{
		super(message);
	}
	
}
