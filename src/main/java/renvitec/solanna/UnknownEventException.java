/*
 * Thrown by doHandleUnitEvent for event types it has no case for.
 */
package renvitec.solanna;

public class UnknownEventException extends SolannaStarterException {

	private static final long serialVersionUID = 7746729997350794670L; 

	public UnknownEventException(String message) {
		super(message);
	}
}
