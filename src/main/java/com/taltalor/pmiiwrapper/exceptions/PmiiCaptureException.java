package com.taltalor.pmiiwrapper.exceptions;

/**
 * Generic exception class for PMI II capture exceptions.
 */
public class PmiiCaptureException extends Exception {

    /**
     * Base class of PmiiInitializeException, XmlParseException and ObjectToXmlException, so one
     * handler for this type catches all three.
     */
    private static final long serialVersionUID = -4741126582825232144L;
    
    /**
     * @param errorMsg the error message of the exception.
     */
    public PmiiCaptureException(String errorMsg) {
        
        super(errorMsg);
    }
    
    /**
     * @param errorMsg the error message of the exception.
     * @param cause The Throwable that caused this exception to be thrown.
     */
    public PmiiCaptureException(String errorMsg, Throwable cause) {
        
        super(errorMsg, cause);
    }
}
