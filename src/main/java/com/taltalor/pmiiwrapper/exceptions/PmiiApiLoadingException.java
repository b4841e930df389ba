package com.taltalor.pmiiwrapper.exceptions;

/**
 * Exception to be thrown when PMI II API fails to load or initialize on startup.
 */
public class PmiiApiLoadingException extends Exception {

    /**
     * Extends Exception directly, so handlers for PmiiCaptureException do not catch it.
     */
    private static final long serialVersionUID = 7633158459133614227L;

    /**
     * @param msg the description of the exception
     */
    public PmiiApiLoadingException(String msg) {
        
        super(msg);
    }
}
