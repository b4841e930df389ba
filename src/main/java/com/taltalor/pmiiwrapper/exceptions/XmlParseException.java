package com.taltalor.pmiiwrapper.exceptions;

/**
 * This Exception is thrown if there is an error in parsing the XML content.
 */
public class XmlParseException extends PmiiCaptureException {

    private static final long serialVersionUID = -8476068339070611799L;

    /**
     * @param msg the description of this exception
     */
    public XmlParseException(String msg) {
        
        // Message only; there is no constructor that keeps a cause.
        super(msg);
    }
}
