package sellemex.iclient;

import java.awt.Component;
import java.awt.Frame;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JPanel;

import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;
import sellemex.typesg.ImagingPlan;

/**
 *
 * <code> IImagingServices </code> provide the necessary interfaces for the
 * imaging module
 *
 */
public interface IImagingServices {

	/**
	 * Registers the specified <code>IImageLoadListener</code> as a listener
	 *
	 * @param listener
	 *            the listener for the Image Load events
	 */
	public void registerImageLoadListener(IImageLoadListener listener);

	/**
	 * Counterpart to registerImageLoadListener. Pass the same instance to stop its notifications.
	 */
	public void removeImageLoadListener(IImageLoadListener listener);

	/**
	 * Notifies all registered IImageLoadListener
	 */
	public void notifyImageLoadListeners();

	/**
	 * Refreshes the Imagelist in the GUI
	 *
	 * @param isWAXRayOrder
	 *            true for WAX4 order
	 */
	public void refreshImageList(boolean isWAXRayOrder);

	/**
	 * Refreshes the Imagelist in the GUI in the same thread. If
	 * <code>viewScreen</code> is true, it calls the module - specific
	 * viewScreen To be used in other threads.
	 *
	 * @param isWAXRayOrder
	 *            indicating the request is WayRay otherwise false
	 * @param viewScreen
	 *            indicates whether the viewScreen function of the calling
	 *            module needs to be called.
	 */
	public void refreshImageListInCurrentThread(boolean isWAXRayOrder, boolean viewScreen);

	/**
	 * Refreshes the Image List in the GUI and changes the module to this GUI
	 */
	public void refreshImageListAndChangeModule();

	/**
	 * Add the given {@link CDecodedImage} to the Viewer in a thread.
	 *
	 * @param cdImage
	 */
	public void addImage(CDecodedImage cdImage);

	/**
	 * Retrieves the Image ina thread (if needed) and adds it to viewer in a thread
	 *
	 * @param cdImage
	 */
	public boolean getFullSizedImage(CDecodedImage cdImage);

	/**
	 * Ask if the given Images needs to be retrieved.
	 *
	 * @param cdImage
	 * @return True if the user wants the Image to be loaded.
	 */
	public boolean askForImageRetrieval(CDecodedImage cdImage);

	/**
	 * Set the browser mode
	 *
	 * @param mode
	 *            the browser mode
	 */
	public void setBrowserMode(final int mode);

	/**
	 * Set image selected according to the given <code>CDecodedImage</code>
	 *
	 * @param cdImage
	 *            the image to be set selected
	 * @param patientChanged
	 *            indicates if the module has Patient has changed
	 */
	public void setSelectedWithImage(CDecodedImage cdImage, boolean patientChanged);

	/**
	 * Overload without the patientChanged flag.
	 */
	public void setSelectedWithImage(CDecodedImage image);

	/**
	 * Selects from ImageInfo entries, while setSelectedWithCDImages takes decoded images directly.
	 */
	public void setSelectedWithImages(LinkedList<ImageInfo> selectedImages);

	public void setSelectedWithCDImages(LinkedList<CDecodedImage> selectedImages);

	/**
	 * Two overloads add images to the view, one by study id and one by external UID. The append
	 * flag is the same in both.
	 */
	public void addImageToView(int studyId, boolean append);

	public void addImageToView(String externalUid, boolean append);

	/**
	 * closeSelected lets the caller close the selected images as part of the insert.
	 */
	public void insertCDImages(LinkedList<CDecodedImage> images, boolean closeSelected);

	public void printCDImages(LinkedList<CDecodedImage> images, boolean askForSize, String title);

	/**
	 * Closes all selected image
	 */
	public void closeAllImages();

	public void saveModifiedImages();

	/**
	 * The selected flag filters the open images that are returned.
	 */
	public LinkedList<CDecodedImage> getOpenImages(boolean selected);

	/**
	 * Moves the given images to Trash
	 *
	 * @param parent
	 * @param images
	 * @param showMessage
	 */

	public boolean inactivateImage(Component parent, ArrayList<CDecodedImage> images, boolean showMessage);

	/**
	 * Shows a dialog to the user to select the patient aNew for the given
	 * Images and moves the given Images to the Patient if the user chooses to and
	 * OK
	 *
	 * @param parent
	 * @param images
	 */
	public boolean moveImage(Component parent, ArrayList<CDecodedImage> images);

	/**
	 * Deletes the given CStudy in the database.
	 *
	 * @param study
	 * @return
	 */
	public boolean deleteStudy(CStudy study);

	/**
	 * Retrieves the Printer AE
	 *
	 * @param parent
	 * @return
	 */
	public CDicomAe getPrinterAE(Component parent);


	/**
	 * Storage counterpart to getPrinterAE, taking a Component parent in the same way.
	 */
	public CDicomAe getStorageAE(Component main_frame);

	public boolean sendEmail();

	/**
	 * Check isDidapiAvailable before calling applyImageReprocessing or getParamsFromDidapi.
	 */
	public boolean isDidapiAvailable();

	/**
	 * frameindex is a short, so frame indexes above 32767 cannot be passed. The outcome comes back
	 * as an int.
	 */
	public int applyImageReprocessing(String fileName, String Path, short frameindex);

	public LinkedList<ImageParam> getParamsFromDidapi();

	/**
	 * Starts an imaging plan
	 *
	 * @param parent
	 * @param cSource
	 * @return the new created imaging plan
	 *
	 */
	public CImagingPlan requestTemplate(Frame parent, Component cSource);

	/**
	 * Copies the viewed CImage to the given CImagingPlan and updates it in the
	 * database. Also creates and inserts a CImageTemplate to the DB.
	 *
	 * @param plan
	 * @return
	 *
	 */
	public CImagingPlan insertImagingPlan(Frame parent, CImagingPlan plan);

	/**
	 * Update the given CImagingPlan in the DB.
	 * <p>
	 * Also creates and inserts a CImageTemplate to the DB and relinks the
	 * template to the CImage.
	 *
	 * @param plan
	 *            the CImagingPlan to be updated
	 *
	 * @return
	 */
	public CImagingPlan updateImagingPlan(Frame frame, CImagingPlan listener, CImagingPlan plan);

	/**
	 * Query the database for CImagingPlan according to the given ImagingPlan
	 *
	 * @param filter
	 *            the filter data
	 *
	 * @return a List of CImagingPlans matching the filter
	 */
	public LinkedList<CImagingPlan> selectImagingPlans(Frame parent, ImagingPlan filter);

	/**
	 * Returns an ArrayList, while most list results in this interface are LinkedList.
	 */
	public ArrayList<CStudy> getStudies();

	/**
	 * Set the view to the study identified via the imaging plan
	 *
	 * @param cSource
	 *            the source of the plan object
	 * @param selectedPlan
	 *            the imaging plan to show its study
	 */
	public void viewStudyForImagingPlan(Component cSource, CImagingPlan selectedPlan);


	/**
	 * method viewStudy.
	 */
	public void viewStudy(CStudy cStudy);

	/**
	 * method getImageContext. return ImgContext that specifed imaging state, such
	 * as without report, no patient...
	 */
	public ImgContext getImageContext();

	/**
	 * Checks if the given image is opened in readable and need not create a new
	 * temp image.
	 */
	public boolean isImageOpen(CDecodedImage image);

	/**
	 * Imports image to selected patient
	 *
	 * @param imageFilePath
	 * @return true on success, false on failure
	 */
	public boolean importImageService(String imageFilePath, boolean newPatientForce, int annotation);

	/**
	 * Expands or collapses the Overview Panel
	 */
	public void expandCollapseOverview();

	/**
	 * Exports {@link CImage} into a Files. The actual directory into which the
	 * images are to be exported is selected by the user. Also provides options
	 * to add the images to an already existing image or add Annotation Texts to
	 * the images.
	 *
	 * @param dImages
	 *            the images that are to be exported
	 *
	 * @param modalDialog
	 *            whether the image exporting is in modal mode. Default should
	 *            be false
	 */
	public void exportImages(AbstractList<CDecodedImage> dImages, boolean modalDialog);

	/**
	 * captureViso
	 */
	public List<CImage> onCaptureViso();

	/**
	 * Adds the given OverviewPanel to the Overview Panel
	 *
	 * @param overviewPanel
	 */
	public void addOverviewPanel(JPanel overviewPanel);
}
