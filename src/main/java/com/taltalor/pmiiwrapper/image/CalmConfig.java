package com.taltalor.pmiiwrapper.image;

import javax.xml.bind.annotation.XmlElement;

/**
 * Configuration details of motion artifact suppression method CALM. This is a subelement 
 * in the reconstruction configuration of PmiiMetadata.
 */
public class CalmConfig {
    
    @XmlElement(name = "enabled")
    public boolean enabled;
    
    /**
     * When absent, strength stays 0 and motionValue 0.0, which reads the same as a sent zero.
     */
    @XmlElement(name = "strength")
    public int strength;
    
    /**
     * Magnuitude of the processed motion artifacts as detected from the data. Value 1.0 
     * indicates moderate.
     */
    @XmlElement(name = "motion_value")
    public double motionValue;
}
