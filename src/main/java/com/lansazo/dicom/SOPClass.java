package com.lansazo.dicom;

/**
 * The SOP class UIDs the project uses. It extends PixelMed's SOPClass (its UIDs and checks are
 * reachable through this class as well) with the SOP classes the project uses that PixelMed's
 * SOPClass does not name.
 */
public abstract class SOPClass extends com.pixelmed.dicom.SOPClass {

	/** Modality Worklist Information Model - FIND. */
	public static final String ModalityWorklistInformationFind = "1.2.840.10008.5.1.4.31";
}
