package com.taltalor.pmiiwrapper.image;

import javax.xml.bind.annotation.XmlElement;

/**
 * Frame properties shared by all slices of a volume: slice size and voxel size.
 */
public class VolumeFrameTraits {

    /**
     * Slice width in pixels.
     */
    @XmlElement(name = "width")
    public int width;

    /**
     * Slice height in pixels.
     */
    @XmlElement(name = "height")
    public int height;

    /**
     * Voxel size in micrometres.
     */
    @XmlElement(name = "pixelsize_um")
    public int pixelSizeUm;
}
