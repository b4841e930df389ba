package com.lansazo.query;

import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.query.QueryInformationModel;
import com.pixelmed.query.QueryTreeModel;

/**
 * The tree (patient, study, series, instance) of the responses to a DICOM query, for showing in a
 * JTree; PixelMed's QueryTreeModel run through the given information model.
 */
public class PMQueryTreeModel extends QueryTreeModel {

	/**
	 * Runs the query with the filter and builds the tree of the responses.
	 */
	public PMQueryTreeModel(QueryInformationModel model, AttributeList filter) throws DicomException {
		// The superclass constructor runs the query, so construction lasts as long as the query
		// and its failures surface here.
		super(model, filter);
	}
}
