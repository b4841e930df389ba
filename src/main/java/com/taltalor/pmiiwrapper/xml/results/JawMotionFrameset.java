/*
 * One time step of jaw motion: its index and millisecond timestamp, a raw status string, and for
 * the lower and upper jaw a frame reference and tracking data. Each element is optional, so absent
 * ones remain null or 0.
 */
package com.taltalor.pmiiwrapper.xml.results;

import com.taltalor.pmiiwrapper.image.JawStatus;

import javax.xml.bind.annotation.XmlElement;

public class JawMotionFrameset {

    @XmlElement(name = "frameset_index")
    public int framesetIndex;

    @XmlElement(name = "timestamp_ms")
    public int timestampMs;

    @XmlElement(name = "status")
    public String status;

    @XmlElement(name = "frame_low")
    public JawMotionFrame frameLower;

    @XmlElement(name = "frame_up")
    public JawMotionFrame frameUpper;

    @XmlElement(name = "tracking_low")
    public TrackingData trackingLower;

    @XmlElement(name = "tracking_up")
    public TrackingData trackingUpper;


    /**
     * Converts the raw status string through JawStatus.fromValue on every call; the string itself
     * stays as received.
     */
    public JawStatus getStatus() {
        return JawStatus.fromValue(status);
    }



}
