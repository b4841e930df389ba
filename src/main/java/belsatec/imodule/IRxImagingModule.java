package belsatec.imodule;

import valroro.types.CWorklistEntry;

/**
 * A module that shows and handles the patient's images (2D, 3D, CAD/CAM). The application hosts
 * it like any other module and hands it the DICOM worklist entry the user picked, so that new
 * images are taken for that entry.
 */
public interface IRxImagingModule extends IRxModule {

	/**
	 * Takes the worklist entry (and its patient) that the next images belong to.
	 *
	 * @param worklistEntry the entry picked in the worklist
	 */
	public void setWorklistEntry(CWorklistEntry worklistEntry);
}
