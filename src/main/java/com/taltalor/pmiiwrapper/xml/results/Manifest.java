/*
 * Immutable list of written items: a declared item_count and the repeated, unwrapped written_items
 * elements, each mapped to one WrittenItem.
 */
package com.taltalor.pmiiwrapper.xml.results;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "manifest")
public class Manifest {
    @XmlElement(name = "item_count")
    public final int itemCount;

    @XmlElement(name = "written_items")
    public final ArrayList<WrittenItem> writtenItems;

    /**
     * Only JAXB constructs a Manifest, since both constructors are private; this one supplies the
     * 0 and null defaults that unmarshalling overwrites.
     */
    private Manifest() {
        this(0, null);
    }

    private Manifest(int itemCount, ArrayList<WrittenItem> writtenItems) {
        this.itemCount = itemCount;
        this.writtenItems = writtenItems;
    }
}
