package com.taltalor.pmiiwrapper.image;

import javax.xml.bind.annotation.XmlElement;

/**
 * Layer metadata from smartPan scans.
 */
public class SmartPanLayerInfo {

    /**
     * From bottom to top.
     */
    @XmlElement(name = "layer_depth_mm")
    public int depth;

    /**
     * Can be: Rotary, Rotary_aperio, Bitewing, Axio_buccal or Axio_lingual.
     */
    @XmlElement(name = "layer_kind")
    public String kind;

    /**
     * From bottom to top of the jaw arch following the depth_layers, where the 
     * first/bottom is the most left for smartPan Lower, and the first/bottom is 
     * the most right for smartPan Upper scans.
     */
    @XmlElement(name = "layer_index")
    public int index;
}
