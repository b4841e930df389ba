/*
 * Refers to one captured frame by its item index and records its format string.
 */
package com.taltalor.pmiiwrapper.xml.results;

import javax.xml.bind.annotation.XmlElement;

public class JawMotionFrame {

    @XmlElement(name = "item_index")
    public int itemIndex;

    @XmlElement(name = "format")
    public String format;

}
