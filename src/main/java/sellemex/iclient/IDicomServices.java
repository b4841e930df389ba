package sellemex.iclient;

import java.util.LinkedList;

import javax.swing.ProgressMonitor;

import sellemex.types.CDecodedImage;
import sellemex.types.CStudy;

import solmetra.types.CPatient;

/**
 * Single-method contract for writing DICOM files. The UID arrays and idx travel with the image,
 * and the result is a list of strings.
 */
public interface IDicomServices {

	/**
	 * Saves the content of a DicomDataSet to a file
	 *
	 * @param imageFile
	 * @param fullPatient
	 * @param orgDecoImage
	 * @param completeImage
	 * @param withoutOverlay
	 * @param fullStudy
	 * @param uidAssociation
	 * @param progressMonitor
	 * @param compress
	 * @param anonymizedPatientName
	 * @param maxThreads
	 * @param openImageSequence
	 * @param createMediaDirEntry
	 * @param seriesInstanceUIDs
	 * @param sopInstanceUIDs
	 * @param idx
	 * @return
	 */
	public LinkedList<String> saveImageDicom(String imageFile, CPatient fullPatient, CDecodedImage orgDecoImage,
		boolean completeImage, boolean withoutOverlay, CStudy fullStudy, String uidAssociation,
		ProgressMonitor progressMonitor, boolean compress, boolean anonymizedPatientName,
		int maxThreads, boolean openImageSequence, boolean createMediaDirEntry, String[] seriesInstanceUIDs,
		String[] sopInstanceUIDs, int idx);
}
