/*
 * Carries frame_size and frame_count for upcoming frames. JAXB uses the private no-argument
 * constructor and leaves 0 for any element that is missing.
 */
package com.taltalor.pmiiwrapper.xml.results;

import javax.xml.bind.annotation.XmlElement;

public class NextFrames {

    @XmlElement(name = "frame_size")
    public final int frameSize;

    @XmlElement(name = "frame_count")
    public final int frameCount;

    private NextFrames() {
        this(0, 0);
    }

    public NextFrames(int frameSize, int frameCount) {
        this.frameSize = frameSize;
        this.frameCount = frameCount;
    }
}
