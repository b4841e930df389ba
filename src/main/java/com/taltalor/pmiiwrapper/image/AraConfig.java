package com.taltalor.pmiiwrapper.image;

import javax.xml.bind.annotation.XmlElement;

/**
 * Configuration details of artifact reduction method ARA. This is a subelement in the 
 * reconstruction configuration of PmiiMetadata.
 */
public class AraConfig {
    
    /**
     * When absent from the XML, enabled stays false and the doubles stay 0.0.
     */
    @XmlElement(name = "enabled")
    public boolean enabled;
    
    @XmlElement(name = "threshold")
    public double threshold;
    
    @XmlElement(name = "blur_sigma")
    public double blurSigma;
}
