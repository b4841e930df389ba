/*
 * Loads a DICOM file that may hold many frames into a CDecodedImage for import: DcmImage decodes
 * it, the middle frame becomes the preview image, and the file's own bytes are attached when
 * decoding left no byte array.
 */
package valroro.pmdicom;

import java.awt.image.BufferedImage;
import java.io.File;

import ralradex.tools.FileTools;

import valroro.service.DcmImage;

import sellemex.tools.IDicomImportMediator;
import sellemex.types.CDecodedImage;
import sellemex.types.RawImage;

/**
 * Mediator for dicom import
 * 
 * including 3D
 */
public class DicomImportMediator implements IDicomImportMediator
{
	public void DicomImportMediator() {}
	/**
	 * Loads 3D-Dicomimages from file and returns a CDecodedImage, using the middle frame as preview image.
	 */
	public CDecodedImage load3DImageFromFile(String sFile) throws Exception
	{
		// sanity checks
		CDecodedImage cdimage = null;
		File file = new File(sFile);
		// A path that is not a regular file gives null instead of an exception.
		if ((file == null) || (!file.isFile()))
		{
			return cdimage;
		}
		DcmImage dicomImage = new DcmImage();
		dicomImage.loadFile(file);
		cdimage = dicomImage.getCDImage();
		dicomImage = null;
		RawImage rawImg = cdimage.getCImage().getRawImage();
		if (rawImg !=null)
		{
			// Picks the middle frame by rounding up, e.g. 5 frames gives (5+1)/2 = 3 and 4 frames
			// gives 2.
			int nFrame = (rawImg.getNumFrames()+1)/2;
			BufferedImage bimage = rawImg.getFrameAsBufferedImage(nFrame,16);
			cdimage.setImage(bimage);
		}
		// Keeps the original file bytes with the image so it can still be stored when decoding
		// produced no array.
		if(cdimage.getCImage().getArrImage()==null){
			byte[] imageArr = FileTools.readAsBytes(file);
			cdimage.getCImage().setImageArr(imageArr);
		}
		return cdimage;
	}
}
