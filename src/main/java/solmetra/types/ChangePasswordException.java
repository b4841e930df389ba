/*
 * Checked exception whose only constructor passes a message straight to Exception.
 */
package solmetra.types;

public class ChangePasswordException extends Exception
{
	public ChangePasswordException(String msg) 
	{
		super(msg);
	}
}
