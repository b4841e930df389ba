/*
 * Tracking-piece element that gives a model name and a spheres wrapper holding one sphere element
 * per list entry.
 */
package com.taltalor.pmiiwrapper.xml.options;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class JawMotionTrackingPiece {
    @XmlElement(name="model")
    public String model;
    
    @XmlElementWrapper(name="spheres")
    @XmlElement(name="sphere")
    public ArrayList<Sphere> spheres = new ArrayList<>();
}
