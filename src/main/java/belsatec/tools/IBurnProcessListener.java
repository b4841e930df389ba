/*
 * Listener interface with two callbacks, each receiving an int step number.
 */
package belsatec.tools;

public interface IBurnProcessListener
{
	public void burnStepCompleted( int step );

	public void burnProcessCompleted( int step );
}
