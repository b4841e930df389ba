/*
 * Sphere element with an id attribute and a coordinate child; JAXB uses the no-argument
 * constructor when it creates instances.
 */
package com.taltalor.pmiiwrapper.xml.options;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class Sphere {
    @XmlAttribute(name="id")
    public String id;

    @XmlElement(name="coordinate")
    public Coordinate coordinate;

    public Sphere() {
        // Empty
    }

    public Sphere(String id, Coordinate coordinate) {
        this.id = id;
        this.coordinate = coordinate;
    }
}
