/*
 * Window position written as x and y attributes; it defaults to 0,0, and the Point constructor
 * copies the point's coordinates.
 */
package com.taltalor.pmiiwrapper.xml.options;

import java.awt.Point;

import javax.xml.bind.annotation.XmlAttribute;

public class WindowPosition {
    @XmlAttribute(name="x")
    public int x;

    @XmlAttribute(name="y")
    public int y;

    public WindowPosition() {
        this.x = 0;
        this.y = 0;
    }

    public WindowPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * A null point throws NullPointerException when its fields are read.
     */
    public WindowPosition(final Point point) {
        this.x = point.x;
        this.y = point.y;
    }
}
