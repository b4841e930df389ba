package sellemex.iclient;

import java.awt.Frame;
import java.io.File;
import java.util.LinkedList;

import sellemex.tools.ExportCase;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CView3d;
import sellemex.typesg.Implant;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

/**
 * Contract for 3D imaging operations: volume and SmartPan reconstruction, STL, OBJ and raw
 * imports, STL and DICOM export, stitching and image storage.
 */
public interface I3DImagingServices {

	public LinkedList<Implant> getCurrentImplants();

	/**
	 * this is for resend the request to get OrderedDataSet,it's not a complete job since it just
	 * retrieve from server,still need to process the result (search progress panel will idle
	 * waiting for the reply).
	 */
	public void fetchDataSet();

	public void partialReconstruction();

	/**
	 * reconstruct the Volume by spreading-out
	 */
	public void reconstructVolume();

	/**
	 * reconstruct the volume using spreading-out
	 */
	public void reReconstructVolume();

	/**
	 * Reconstruct the SmartPan
	 */
	public void reconstructSmartPan(IImagingServices request);

	/**
	 * Adds an STL file to the viewer for the given image. Unlike onImportSTLFile, it takes no byte
	 * data.
	 */
	public void importSTLToViewer(File file, CImage cImage, int orientation);

	/**
	 * Getting the slice stack in the UserDir
	 */
	public void importRawImage();

	public void onImportSTLFile(File file, byte[] data, CImage cImage, boolean showDialog);

	/**
	 * Unlike onImportSTLFile, this returns the resulting CImage and takes the patient explicitly.
	 */
	public CImage onImportOBJFile(File file, byte[] data, CImage cImage, boolean showDialog,
			CPatient patient);

	public CImage importProFaceImage(File targetDir, CPatient patient);

	public CPatient getPatient();

	public void setPatient(CPatient patient);

	/**
	 * export to Materialise solution class
	 */
	public void exportImplantsToMaterialise();

	public void exportSTL();

	/**
	 * Selects by int image id, while the IImagingServices overloads take decoded images.
	 */
	public boolean setSelectedWithImage(int selectedImageId);

	/**
	 * Returns the result as a String. The certificate file name is passed alongside the study
	 * folder path.
	 */
	public String exportSTLfromDBService(CImage selectedImage, String studyFolderPath,
			String certificateFileName);

	/**
	 * Both stitch variants take a list of 3D images and return one CImage. They share a signature,
	 * so pick by target (viewer or Viso), not by argument.
	 */
	public CImage stitchForViewer(LinkedList<CImage> list3dImages);

	public CImage stitchForViso(LinkedList<CImage> list3dImages);

	/**
	 * Create a CView3d radiology view according to the given template name
	 *
	 * @param templateName
	 * @return the CView3d
	 */
	public CView3d createRadiologyView(String templateName);

	/**
	 * Selects a radiology view by index, while createRadiologyView works from a template name.
	 */
	public boolean setRadiologyView(int index);

	/**
	 * Sets image as selected or unselected
	 *
	 * @param image
	 * @param selected
	 */
	public void setCImage(CImage image, boolean selected);

	/**
	 * Inserts a CImage to database
	 *
	 * @param c_image the CImage to insert into the DB
	 * @return the same CImage with inserted DB.Id
	 */
	public CImage insertImage(CImage c_image) throws Exception;


	public void storeCurrentCImage();

	public void onDigitalCast();

	public void updateImageList(boolean refreshViewer);

	public CUser getCUser();

	public Device getClientWorkstation();

	public void importCadCamDlg(CUser user, CPatient patient, Frame parent, String ProteusServerUrl);

	/**
	 * Takes only the server URL, whereas importCadCamDlg also needs the user, patient and parent
	 * frame.
	 */
	public void import3DService(String ProteusServerUrl);

	public int getClientWsId();

	/**
	 * Export the image into a dicom file
	 *
	 * @param fullSize
	 * @param withoutOverlay
	 * @param exportCase
	 * @param width
	 * @param compress
	 * @param anonymous
	 * @param copyToDir
	 * @param replaceUid
	 * @return the list of the exported Files' paths
	 * @throws Exception
	 */
	public LinkedList<String> exportDcmImageToFile(boolean fullSize, boolean withoutOverlay,
			ExportCase exportCase, int width, boolean compress, CStudy anonymous, String copyToDir,
			CDecodedImage replaceUid) throws Exception;

	/**
	 * Reports the outcome as a boolean, unlike insertImage, which is declared to throw.
	 */
	public boolean deleteImage(CImage cImage);

	/**
	 * Takes both the image bytes and a translated copy, and returns the stored CImage.
	 */
	public CImage storeProfaceImage(byte[] imageData, byte[] translatedImageData);

	/**
	 * Declared to throw Exception, so callers must handle a failed overlay.
	 */
	public void addProfaceOverlay(CImage cImage, int mode) throws Exception;

}
