/*
 * Checked exception for failures while handling local unit events.
 */
package renvitec.solanna;

public class SolannaStarterException extends Exception {

	private static final long serialVersionUID = -6836349937128570646L;

	public SolannaStarterException(String message){
		super(message);
	}
}
