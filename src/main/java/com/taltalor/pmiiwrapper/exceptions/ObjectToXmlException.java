package com.taltalor.pmiiwrapper.exceptions;

/**
 * This exception is thrown when marshalling XML document from the Java Object fails.
 */
public class ObjectToXmlException extends PmiiCaptureException {

    /**
     * Kept constant so serialized instances stay compatible after changes to this class.
     */
    private static final long serialVersionUID = 5267121307435071646L;

    /**
     * @param errorMsg the error message of the exception
     */
    public ObjectToXmlException(String errorMsg) {
        
        super(errorMsg);
    }
    
    /**
     * @param errorMsg the error message of the exception
     * @param cause Throwable that caused this exception
     */
    public ObjectToXmlException(String errorMsg, Throwable cause) {
        
        // Keeps the cause, so the underlying marshalling error stays in the stack trace.
        super(errorMsg, cause);
    }
}
