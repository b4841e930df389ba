/*
 * Plain mutable settings holder for a capture: enabled features, device, user and patient details,
 * an automatic-stop flag that defaults to true, a dataset and option objects. All object fields
 * except enabledFeatures start as null.
 */
package com.taltalor.pmiiwrapper;

import com.taltalor.pmiiwrapper.image.Dataset;
import com.taltalor.pmiiwrapper.xml.options.CuiWindowConfig;
import com.taltalor.pmiiwrapper.xml.options.IntraTemplateConfig;
import com.taltalor.pmiiwrapper.xml.options.JawMotionTrackingPiece;

import java.util.HashSet;
import java.util.Set;

public class CaptureOptions {
    /**
     * Final and created up front, so callers add features in place. As a HashSet it drops
     * duplicates and keeps no order.
     */
    public final Set<EnabledFeature> enabledFeatures = new HashSet<>();
    public PmiiDevice device;
    public PersonInfo userInfo;
    public PersonInfo patientInfo;
    public boolean stopCaptureAutomatically = true;
    public Dataset dataset;
    public JawMotionTrackingPiece jawMotionTrackingPieceUpper;
    public JawMotionTrackingPiece jawMotionTrackingPieceLower;
    public IntraTemplateConfig intraTemplateConfig;
    public CuiWindowConfig cuiWindowConfig;
}
