package torrotor.icp;

/**
 * Thrown if the overlap provided to the ICP algorithm was not valid
 */
public class OverlapException extends Exception {
	/**
	 * Raised by doICP when the overlap is below 0.5.
	 */
	public OverlapException(String description) {
		super(description);
	}
}
