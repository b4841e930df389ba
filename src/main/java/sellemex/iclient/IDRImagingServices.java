package sellemex.iclient;

import sellemex.types.CDecodedImage;

import solmetra.types.CPatient;

/**
 * Contract for the DR imaging module: selection by image or study id, evaluation abbreviations,
 * template lookups and the overview panel. Selection changes go to listeners added through
 * addImageSelectionListener.
 */
public interface IDRImagingServices {

	/**
	 * Adds the Image Selection Listener for DR
	 *
	 * @param listener
	 */
	public abstract void addImageSelectionListener(IImageSelectionListener listener);

	/**
	 * Sets the image as selected
	 *
	 * @param imgId
	 * @return True on success, False if the Image could not be selected.
	 */
	public abstract boolean setImageSelected(int imgId);

	/**
	 * Sets the Study as selected
	 *
	 * @param studyId
	 */
	public abstract boolean setStudySelected(int studyId);

	/**
	 * Clears the Image Selection
	 */
	public abstract void clearImageSelection();

	/**
	 * Sets the given Abbrevation in the given CImage
	 *
	 * @param cImageId
	 * @param abbrevation
	 */
	public abstract void setImageEvaluationAbbrevation(int cImageId, String abbrevation);

	/**
	 * Sets the given Abbrevation in the given CStudy
	 *
	 * @param cStudyId
	 * @param abbrevation
	 */
	public abstract void setStudyEvaluationAbbrevation(int cStudyId, String abbrevation);

	/**
	 * Returns the Template name for the given image id, or <code>null</code> if no Template exists
	 *
	 * @param cImageId
	 * @return the Template name (the CTemplate.name element), or <code>null</code>
	 */
	public abstract String getTemplateName(int cImageId);

	/**
	 * Returns the count of images in the template identified via sourceImageID
	 *
	 * @param sourceImageId the id of the source Image for the template
	 * @return the count of images in the template, or 0 (zero) if no such template exists.
	 */
	public abstract int getTemplateImageCount(int sourceImageId);

	/**
	 * Returns the Imaging Overview Panel
	 *
	 * @return the Overview as Object
	 */
	public abstract Object getOverview();

	/**
	 * Returns the image infos of the given patient
	 *
	 * @return the image infos as Object
	 */
	public abstract Object getImageInfos(CPatient selectedPatient);

	/**
	 * test the decoded image is open or not
	 *
	 * @param cImage
	 * @return true if the image is open; otherwise, false
	 */
	public boolean isImageOpen(CDecodedImage cImage);

	/**
	 * Takes no arguments and returns nothing, so callers get no result from the tab switch.
	 */
	public void setDRTab();

}
