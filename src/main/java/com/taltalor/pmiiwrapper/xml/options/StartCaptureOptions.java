/*
 * Options for starting a capture, marshalled to pmii_start_capture_options. They gather enabled
 * feature names, patient and user info, a template layout, an adapter name, window config, lower
 * and upper jaw tracking pieces and a dataset; only the fields set to non-null values appear in
 * the XML.
 */
package com.taltalor.pmiiwrapper.xml.options;

import com.taltalor.pmiiwrapper.PersonInfo;
import com.taltalor.pmiiwrapper.image.Dataset;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "pmii_start_capture_options")
public class StartCaptureOptions extends Options {

	/**
	 * The list is final, so callers add feature names rather than replace it; each entry becomes a
	 * feature element inside enabled_features.
	 */
	@XmlElementWrapper(name = "enabled_features")
	@XmlElement(name = "feature")
	public final ArrayList<String> enabledFeatures = new ArrayList<>();

	@XmlElement(name = "patient_info")
	public PersonInfo patientInfo;

	@XmlElement(name = "user_info")
	public PersonInfo userInfo;

	@XmlElement(name = "intra_template_config")
	public IntraTemplateConfig intraTemplateConfig;

	@XmlElement(name = "adapter_name")
	public String adapterName;
    
    @XmlElement(name = "cui_window_config")
    public CuiWindowConfig cuiWindowConfig;

	@XmlElement(name = "jawmotion_trackingpiece_lower")
	public JawMotionTrackingPiece jawMotionTrackingPieceLower;

	@XmlElement(name = "jawmotion_trackingpiece_upper")
	public JawMotionTrackingPiece jawMotionTrackingPieceUpper;

	@XmlElement(name = "dataset")
	public Dataset dataset;
    
}
