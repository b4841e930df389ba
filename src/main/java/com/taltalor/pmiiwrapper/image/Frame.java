package com.taltalor.pmiiwrapper.image;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * Frame information as defined by the PMI II XSD model. A single frame has a single image, 
 * no multi-part images or dimensions greater than 2D.
 */
public class Frame {
    
    /**
     * Frame index attribute from the XML. PmiiImage.getFrame takes a list position instead, so the
     * two need not be equal.
     */
    @XmlAttribute(name = "index")
    public int index;
    
    /**
     * Image datatype.
     */
    @XmlElement(name = "datatype")
    public String datatype;
    
    /**
     * TIFF, J2K or RAW.
     */
    @XmlElement(name = "image_format")
    public String imageFormat;
    
    /**
     * Image width in pixels.
     */
    @XmlElement(name = "width")
    public int width;
    
    /**
     * Image height in pixels.
     */
    @XmlElement(name = "height")
    public int height;
    
    /**
     * Size of the binary data in bytes.
     */
    @XmlElement(name = "data_size_bytes")
    public int dataSizeInBytes;
    
    /**
     * Physical pixel size on the captured object. Without magnification, the physical pixel 
     * size on imaging sensor is returned.
     */
    @XmlElement(name = "pixelsize_um")
    public int pixelSizeUm;
    
    /**
     * Null when the element is absent from the XML, so check it before reading.
     */
    @XmlElement(name = "smartpan_frame_traits")
    public SmartPanLayerInfo smartPanLayerInfo;
    
    /**
     * Null when the element is absent from the XML, so check it before reading.
     */
    @XmlElement(name = "proscanner2_frame_traits")
    public Proscanner2FrameTraits proscanner2FrameTraits;
}
