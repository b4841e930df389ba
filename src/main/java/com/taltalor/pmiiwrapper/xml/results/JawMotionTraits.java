/*
 * Frame width and height for a jaw-motion dataset; each defaults to 0 when its element is missing.
 */
package com.taltalor.pmiiwrapper.xml.results;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "jawmotion_traits")
public class JawMotionTraits {

    @XmlElement(name = "frame_width")
    public int frameWidth;

    @XmlElement(name = "frame_height")
    public int frameHeight;

}
