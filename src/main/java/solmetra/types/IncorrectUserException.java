/*
 * Checked exception carrying just a message, passed unchanged to Exception's constructor.
 */
package solmetra.types;

public class IncorrectUserException extends Exception
{
	public IncorrectUserException(String msg) 
	{
		super(msg);
	}
}
