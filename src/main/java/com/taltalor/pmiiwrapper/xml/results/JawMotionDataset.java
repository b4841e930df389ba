/*
 * Jaw-motion part of a capture result: frame traits plus the repeated, unwrapped
 * jawmotion_frameset elements, which JAXB adds to the pre-created list, so it is empty rather than
 * null when none arrive.
 */
package com.taltalor.pmiiwrapper.xml.results;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "jawmotion_dataset")
public class JawMotionDataset {

    @XmlElement(name = "jawmotion_traits")
    public JawMotionTraits jawMotionTraits;

    @XmlElement(name = "jawmotion_frameset")
    public final ArrayList<JawMotionFrameset> jawMotionFrameSets = new ArrayList<>();
}
