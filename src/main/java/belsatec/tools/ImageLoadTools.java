package belsatec.tools;

import java.io.File;
import java.rmi.RemoteException;

import ralradex.tools.RxLogWriter;

import valroro.service.DcmImage;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

/**
 * Class that implements 3D image loading tools.
 */
public class ImageLoadTools {

	
	/**
	 * Static helpers only; instances are not created.
	 */
	private ImageLoadTools() {}
	
	/**
	 * Tries to read a 3D image from the local DICOM file referenced by the image's
	 * file path attribute. This method will return a valid image only for 
	 * images whose file exists and is readable on the client workstation. 
	 * If the call fails, a null reference is returned. The loaded image
	 * will have the raw image read from the DICOM file set for its CImage.
	 * 
	 * @param imagingProxy The imaging proxy used to fetch the CImage.
	 * @param imageInfo The image to load the 3D image for.
	 * @return A CImage with the raw image data read from the local DICOM file, or null.
	 */
	public static CImage tryReading3dImageFromLocalStorage (IImagingProxy imagingProxy, ImageInfo imageInfo) throws RemoteException, Exception {
		
		// The CImage fetched from the proxy is what gets returned; only its raw image is replaced
		// with the data read from the local file.
		CImage cImage = imagingProxy.getCImage(imageInfo, false, false);
		ImageAttrib ia = cImage.getAttrib(CImage.AT_IMAGE_PATH);
		
		if (ia != null) {
			if (ia.getStringValue() != null) {
				
				final File pf = new File(ia.getStringValue());
				// A missing or unreadable file gives null. Exceptions from the proxy or the DICOM
				// loader still propagate to the caller.
				if (!pf.exists() || !pf.canRead()) return null;
				
				// Should be ok now, read image and parse contents
				RxLogWriter.LOG.info("ImageLoadTools:tryReading3dImageFromLocalStorage:reading local file:" + ia.getStringValue());
				
				// Attempt reading the frames and constructing a CImage from the resulting data
				DcmImage DicomImage = new DcmImage();
				
				DicomImage.loadFile(pf);
				CDecodedImage CDImage = DicomImage.getCDImage();
				
				RawImage ri = CDImage.getCImage().getRawImage();
				
				if (ri != null) {
					
					String dataLengthPrint = "empty";
					
					// Frame length is taken from the first frame only. For example, 400 frames of
					// 512x512 logs "400:framel:262144" next to a header framel of 262144.
					if (ri.getData16() != null && ri.getData16().length > 0) {
						
						dataLengthPrint = ri.getData16().length + ":framel:" + ri.getData16()[0].length;
					}
										
					RxLogWriter.LOG.info("ImageLoadTools:tryReading3dImageFromLocalStorage:frames in buffer:" + dataLengthPrint
							+ ":header frames:" + ri.getNumFrames() + ":header framel:" + (ri.getWidth() * ri.getHeight()));
					
					cImage.setRawImage(ri);
					
					return cImage;
					
				}
				
			}
			
		}
		
		// Reached when attribute 1 or its string value is null, or when the decoded image has no
		// raw image.
		return null;
		
	}
	
}
