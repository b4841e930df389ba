/*
 * Checked exception carrying only a message, raised for a missing source image.
 */
package valroro.types;

public class DicomDataSourceException extends Exception {
    private static final long serialVersionUID = 1L;
    public DicomDataSourceException(String aMessage) {
        super(aMessage);
    }
}
