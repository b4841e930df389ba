package com.taltalor.pmiiwrapper.exceptions;

/**
 * Generic exception class for the PMI II function call timeouts that the timer thread 
 * gives.
 */
public class PmiiTimeoutException extends Exception {

    /**
     * Extends Exception directly, so handlers for PmiiCaptureException do not catch it; it must be
     * caught separately.
     */
    private static final long serialVersionUID = -1013991705446935481L;
    
    /**
     * @param errorMsg the description of the exception
     */
    public PmiiTimeoutException(String errorMsg) {
        
        super(errorMsg);
    }

    /**
     * @param errorMsg the description of the exception.
     * @param cause The Throwable that caused this exception.
     */
    public PmiiTimeoutException(String errorMsg, Throwable cause) {
        
        super(errorMsg, cause);
    }
}
