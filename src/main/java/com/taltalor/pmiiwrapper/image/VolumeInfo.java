package com.taltalor.pmiiwrapper.image;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * Volume information.
 */
public class VolumeInfo {

    /**
     * Read from an XML attribute; the other fields come from child elements.
     */
    @XmlAttribute(name = "index")
    public int volumeIndex;
    
    /**
     * Item index of this image.
     */
    @XmlElement(name = "item_index")
    public int itemIndex;
    
    /**
     * Frame index
     */
    @XmlElement(name = "frame_index")
    public int frameIndex;
    
    /**
     * Number of frames.
     */
    @XmlElement(name = "frame_count")
    public int frameCount;
}
