package belsatec.ddx;

/**
 * HTTP response exception for DDX service.
 */
public class DDXServiceResponseException extends Exception {

    /**
     * Identifier for serialization. 
     */
    private static final long serialVersionUID = -5786924891537353157L;
    /**
     * DDX error code.
     */
    private final int errorCode;
    /**
     * HTTP status code.
     */
    private final int httpStatusCode;
    /**
     * DDX error message.
     */
    private final String errorMessage;
    /**
     * DDX error details.
     */
    private final String errorDetails;

    /**
     * Constructor.
     * 
     * @param errorCode         DDX error code.
     * @param httpStatusCode    HTTP status code.
     * @param errorMessage      DDX error message.
     * @param errorDetails      DDX error details.
     */
    public DDXServiceResponseException(final int errorCode, final int httpStatusCode, final String errorMessage, final String errorDetails) {
        // The text passed here is not what callers see, because getMessage is overridden to build
        // its text from the fields below.
        super(errorMessage);

        this.errorCode = errorCode;
        this.httpStatusCode = httpStatusCode;
        this.errorMessage = errorMessage;
        this.errorDetails = errorDetails;
    }

    /**
     * Constructor.
     * 
     * @param errorCode         DDX error code.
     * @param httpStatusCode    HTTP status code.
     * @param errorMessage      DDX error message.
     * @param errorDetails      DDX error details.
     * @param cause             cause of this exception.
     */
    public DDXServiceResponseException(final int errorCode, final int httpStatusCode, final String errorMessage, final String errorDetails, final Throwable cause) {
        // Only the cause is passed up. getMessage ignores Throwable's own detail text, so both
        // constructors report the same formatted text.
        super(cause);

        this.errorCode = errorCode;
        this.httpStatusCode = httpStatusCode;
        this.errorMessage = errorMessage;
        this.errorDetails = errorDetails;
    }

    /**
     * Get the DDX error code.
     * 
     * @return  DDX error code.
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Get HTTP status code.
     * 
     * @return HTTP status code.
     */
    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    /**
     * Get the DDX error message.
     * 
     * @return  DDX error message.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Get the DDX error details. 
     * 
     * @return  DDX error details.
     */
    public String getErrorDetails() {
        return errorDetails;
    }

    /**
     * Gets detailed message error message.
     * 
     * @return error message.
     */
    @Override
    public String getMessage() {
        // A null message or null details print as the word null here, unlike toString. Example:
        // code 7 and status 404 give "DDX error code: 7 HTTP status code: 404 Error message: ...".
        StringBuilder msgBuilder = new StringBuilder();
        msgBuilder.append("DDX error code: ").append(errorCode)
                .append(" HTTP status code: ").append(httpStatusCode)
                .append(" Error message: ").append(errorMessage)
                .append(" Error details: ").append(errorDetails);

        return msgBuilder.toString();
    }

    /**
     * To string method.
     * 
     * @return String.
     */
    @Override
    public String toString() {

        // This leaves out the HTTP status and shows null details as empty. printStackTrace starts
        // with this string, so the status shows only through getMessage.
        return "DDXServiceResponseException [errorCode=" + errorCode + ", errorMessage=" + errorMessage + ", errorDetails="
                + (errorDetails != null ? errorDetails : "") + "]";
    }
}
