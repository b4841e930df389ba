/*
 * Enumerates features that can be switched on, each constant holding a fixed lowercase string
 * returned by getXmlValue. CaptureOptions keeps a set of these constants.
 */
package com.taltalor.pmiiwrapper;

public enum EnabledFeature {
    FEATURE_UNDEFINED("undefined"),
    FEATURE_FRAME("frame"),
    FEATURE_VOLUME("volume"),
    FEATURE_BLOB("blob"),
    FEATURE_VOLUME_STITCHED("volume_stitched"),
    FEATURE_STITCHED_VOLUMES("stitched_volumes"),
    FEATURE_SCOUT("scout"),
    FEATURE_PROFACE("proface"),
    FEATURE_PANORAMIC("panoramic"),
    FEATURE_BITEWING("bitewing"),
    FEATURE_TMJ("tmj"),
    FEATURE_SINUS("sinus"),
    FEATURE_GENERIC_2D("generic2d"),
    FEATURE_PANORAMIC_AUTOFOCUS("autofocus_for_panoramic"),
    FEATURE_LAYERS_FOR_2D("layers_for_2d"),
    FEATURE_SLICES_FOR_2D("slices_for_2d"),
    FEATURE_CEPH("ceph"),
    FEATURE_INTRAORAL("intraoral"),
    FEATURE_INTRAORAL_WITH_EXPOSURE_VALUES("intraoral_with_exposure_values"),
    /**
     * Its string equals the "2d_view" category that DataReceiver checks before splitting DAP
     * across frames. The "scout" string of FEATURE_SCOUT is the other category checked there.
     */
    FEATURE_2D_VIEW("2d_view"),
    FEATURE_JAW_MOTION("jaw_motion");

    private final String xmlValue;
    EnabledFeature(String xmlValue) {
        this.xmlValue = xmlValue;
    }

    public String getXmlValue() {
        return xmlValue;
    }

}
