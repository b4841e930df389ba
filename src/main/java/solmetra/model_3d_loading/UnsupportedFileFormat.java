package solmetra.model_3d_loading;

/**
 * Represents the exception when the load method has an unsupported extension
 * parameter.
 */
public class UnsupportedFileFormat extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Constructor to pass on the error message
     *
     * @param ext exception parameter
     */
    public UnsupportedFileFormat(String ext)
    {
        // The message names the rejected extension, for example "ObjectLoader does not support
        // format fbx."
        super("ObjectLoader does not support format "
                + ext + ".");
    }
}
