/*
 * Checked exception carrying a message and, optionally, a cause.
 */
package renvitec.capture;

public class PmiiImageException extends Exception
{
  private static final long serialVersionUID = 1L;

  public PmiiImageException(String msg)
  {
    super(msg);
  }
  
  public PmiiImageException(String msg, Throwable t)
  {
    super(msg, t);
  }
}
