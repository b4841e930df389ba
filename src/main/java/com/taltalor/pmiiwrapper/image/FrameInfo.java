package com.taltalor.pmiiwrapper.image;

import javax.xml.bind.annotation.XmlElement;

/**
 * Definition according to responses XML schema of PMI II api.
 */
public class FrameInfo {

    /**
     * Item index of this image
     */
    @XmlElement(name = "item_index")
    public int itemIndex;
    
    /**
     * Frame index
     */
    @XmlElement(name = "frame_index")
    public int frameIndex;
    
    /**
     * Number of frames
     */
    @XmlElement(name = "frame_count")
    public int frameCount;
}
