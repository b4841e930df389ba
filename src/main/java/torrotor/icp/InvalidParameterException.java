package torrotor.icp;

/**
 * Thrown if parameters of the ICP algorithm were invalid
 */
public class InvalidParameterException extends Exception {
	/**
	 * Checked, so callers of doICP and fitPointsLLS must handle it.
	 */
	public InvalidParameterException(String description) {
		super(description);
	}
}
