package com.taltalor.pmiiwrapper.xml.options;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * A point in the device's 3D coordinate system, written as x, y and z attributes.
 */
public class Coordinate {
    /**
     * JAXB leaves 0.0 for a missing attribute.
     */
    @XmlAttribute(name="x")
    public double x;

    @XmlAttribute(name="y")
    public double y;

    @XmlAttribute(name="z")
    public double z;

    /**
     * JAXB needs this no-argument constructor to create instances while unmarshalling.
     */
    public Coordinate() {
        // Empty
    }

    /**
     * Sets all three axes at once.
     */
    public Coordinate(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
