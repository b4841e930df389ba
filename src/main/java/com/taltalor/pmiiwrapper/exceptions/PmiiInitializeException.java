package com.taltalor.pmiiwrapper.exceptions;

/**
 * This exception is thrown when initialize has failed in the Initialize2DRequest or 
 * Initialize3DRequest calls.
 */
public class PmiiInitializeException extends PmiiCaptureException {

    private static final long serialVersionUID = 1766232100922020365L;

    /**
     * @param error_msg the error message of the exception.
     */
    public PmiiInitializeException(String error_msg) {
        
        // Only a message constructor exists, so no cause can be attached to this exception.
        super(error_msg);
    }
}
