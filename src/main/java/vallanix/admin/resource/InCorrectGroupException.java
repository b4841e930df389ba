package vallanix.admin.resource;

/**
 *
 * Special kast fel om kontot som hanteras Ã¤r fel...
 * 
 */
public class InCorrectGroupException extends Exception
{
    /**
     * Carries only a message. Being a checked exception, it must be caught or declared by callers.
     */
    public InCorrectGroupException(String msg)
    {
        super(msg);
    }
}
