package com.taltalor.pmiiwrapper.image;

import javax.xml.bind.annotation.XmlElement;

/**
 * Metadata of FrameTraits
 */
public class FrameTraitsMetadata {

    /**
     * Serial number of the used scanner.
     */
    @XmlElement(name = "scanner_serial_no")
    public String scannerSerialNo;
    
    /**
     * Scanner name, can be used to display in user interface.
     */
    @XmlElement(name = "scanner_name")
    public String scannerName;
    
    /**
     * Patient identification
     */
    @XmlElement(name = "patient_id")
    public String patientId;
}
