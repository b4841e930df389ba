package com.lansazo.dicom;

import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.OtherWordAttributeMultipleFrameArrays;

/**
 * Pixel data (OW) of a multi-frame image held as one array of 16 bit samples per frame, so a
 * volume is written without first copying all frames into one array.
 */
public class PixelDataAttribute extends OtherWordAttributeMultipleFrameArrays {

	public PixelDataAttribute(AttributeTag tag) {
		super(tag);
	}

	/**
	 * Sets the samples, one array per frame, all of the same length. The arrays are kept, not
	 * copied.
	 */
	public void setValues(short[][] framesOfValues) throws DicomException {
		// The arrays are kept as given, so changing them later changes what is written.
		setValuesPerFrame(framesOfValues);
	}

	/**
	 * The samples, one array per frame (the arrays held, not copies); null when none are set.
	 */
	public short[][] getPixelValues() {
		try {
			return getShortValuesPerFrame();
		} catch (DicomException e) {
			// A DicomException is returned as null, the same as having no values.
			return null;
		}
	}
}
