/*
 * Window size written as width and height attributes; the no-argument constructor that JAXB needs
 * gives 0 by 0.
 */
package com.taltalor.pmiiwrapper.xml.options;

import java.awt.Dimension;

import javax.xml.bind.annotation.XmlAttribute;

public class WindowSize {
    @XmlAttribute(name="width")
    public int width;

    @XmlAttribute(name="height")
    public int height;

    public WindowSize() {
        this.width = 0;
        this.height = 0;
    }

    public WindowSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Copies width and height from a Dimension; a null argument throws NullPointerException.
     */
    public WindowSize(final Dimension size) {
        this.width = size.width;
        this.height = size.height;
    }
}
