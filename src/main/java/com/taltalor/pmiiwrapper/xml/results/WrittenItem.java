/*
 * Immutable record of one written image item: its kind as a raw attribute string, its item,
 * dataset, volume and frame indices, and a frame count. JAXB builds it through the private
 * no-argument constructor, and the public constructor lets other code create entries directly.
 */
package com.taltalor.pmiiwrapper.xml.results;

import com.taltalor.pmiiwrapper.image.ImageKind;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class WrittenItem {
    /**
     * Stored as the raw attribute text, so JAXB accepts any value here; getImageKind converts it
     * on each call.
     */
    @XmlAttribute(name = "kind")
    private final String kind;

    @XmlElement(name = "item_index")
    public final int itemIndex;

    @XmlElement(name = "dataset_index")
    public final int datasetIndex;

    @XmlElement(name = "volume_index")
    public final int volumeIndex;

    @XmlElement(name = "frame_index")
    public final int frameIndex;

    @XmlElement(name = "frame_count")
    public final int frameCount;

    /**
     * Conversion happens on every call, and the raw kind string is never replaced.
     */
    public ImageKind getImageKind() {
        return ImageKind.fromValue(kind);
    }

    private WrittenItem() {
        this(null, 0,0,0,0,0);
    }

    public WrittenItem(String kind, int itemIndex, int datasetIndex, int volumeIndex, int frameIndex, int frameCount) {
        this.kind = kind;
        this.itemIndex = itemIndex;
        this.datasetIndex = datasetIndex;
        this.volumeIndex = volumeIndex;
        this.frameIndex = frameIndex;
        this.frameCount = frameCount;
    }
}
