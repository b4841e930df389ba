/*
 * Nested element that groups a window position and size; any field left null is omitted from the
 * marshalled XML.
 */
package com.taltalor.pmiiwrapper.xml.options;

import javax.xml.bind.annotation.XmlElement;

public class CuiWindowConfig {
    @XmlElement(name = "position")
    public WindowPosition position;

    @XmlElement(name = "size")
    public WindowSize size;
}
