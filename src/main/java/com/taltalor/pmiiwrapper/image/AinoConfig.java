package com.taltalor.pmiiwrapper.image;

import javax.xml.bind.annotation.XmlElement;

/**
 * Configuration details of artifact suppression method AINO. This is a subelement in the 
 * reconstruction configuration of PmiiMetadata.
 */
public class AinoConfig {

    /**
     * When an element is absent from the XML, the fields keep their defaults, false and 0.
     */
    @XmlElement(name = "enabled")
    public boolean enabled;
    
    @XmlElement(name = "strength")
    public int strength;
}
