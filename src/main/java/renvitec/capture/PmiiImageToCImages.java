package renvitec.capture;

import static ralradex.tools.RxLogWriter.LOG;

import com.taltalor.pmiiwrapper.image.Blob;
import com.taltalor.pmiiwrapper.image.Dataset;
import com.taltalor.pmiiwrapper.image.Frame;
import com.taltalor.pmiiwrapper.image.FrameTraits;
import com.taltalor.pmiiwrapper.image.FrameTraitsMetadata;
import com.taltalor.pmiiwrapper.image.ImageKind;
import com.taltalor.pmiiwrapper.image.Nerve;
import com.taltalor.pmiiwrapper.image.PatientSize;
import com.taltalor.pmiiwrapper.image.PmiiImage;
import com.taltalor.pmiiwrapper.image.PmiiMetadata;
import com.taltalor.pmiiwrapper.image.ProfaceDataKind;
import com.taltalor.pmiiwrapper.image.ProfaceTraits;
import com.taltalor.pmiiwrapper.image.Proscanner2FrameTraits;
import com.taltalor.pmiiwrapper.image.ReconstructionConfig;
import com.taltalor.pmiiwrapper.image.SmartPanLayerInfo;
import com.taltalor.pmiiwrapper.image.SurfaceTraits;
import com.taltalor.pmiiwrapper.image.Volume;
import com.taltalor.pmiiwrapper.image.VolumeFrameTraits;
import com.taltalor.pmiiwrapper.utils.PmiiDateTimeFormatter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import ralradex.types.RxSettings;

import sellemex.iclient.I3DImagingServices;
import sellemex.tools.ImageTools;
import sellemex.tools.IpFile;
import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.types.ToothMask;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;

/**
 * A static helper class to build {@link CImage}s and annotations from Renew
 * {@link PmiiImage} objects.
 */
public class PmiiImageToCImages {

	/**
	 * Gets all data present in <code>pmiiImage</code> and splits it into separate
	 * {@link CImage}s. If no data is present in the PmiiImage, an empty list is returned.
	 * 
	 * @param pmiiImage The Renew {@link PmiiImage} to convert into a list of {@link CImage}s
	 * @param xrayModule3d The 3D imaging module used to store ProFace images
	 *       
	 * @return A list of {@link CImage}s representing the data in <code>pmiiImage</code>
	 */
	public static ArrayList<CImage> buildCimages(PmiiImage pmiiImage, I3DImagingServices xrayModule3d)
	{
		ArrayList<CImage> images = new ArrayList<CImage>();
		
		if (pmiiImage != null && pmiiImage.getDataset() != null && pmiiImage.getDataset().getImageKind() != null) {
			
			// Dataset consists of volumes
			if (pmiiImage.getDataset().getImageKind().equals(ImageKind.VOLUME)) {
				if (pmiiImage.getDataset().volumes != null) {
					for (int i = 0; i < pmiiImage.getDataset().volumes.size(); i++) {
						try {
							// A volume that fails to build is logged and skipped, so the returned
							// list can be shorter than the volume list and later images shift to
							// lower indexes.
							images.add(buildVolume(pmiiImage, i));
						} catch (PmiiImageException e) {
							LOG.error("Failed to build volume at index " + i, e);
						}
					}
				}
			}
			// Dataset consists of frames
			else if (pmiiImage.getDataset().getImageKind().equals(ImageKind.FRAME)) {
				if (pmiiImage.getDataset().frames != null) {
					for (int i = 0; i < pmiiImage.getDataset().frames.size(); i++) {
						try {
							// As with volumes, a failing frame is logged and left out while the
							// remaining frames are still built.
							images.add(buildFrame(pmiiImage, i));
						} catch (PmiiImageException e) {
							LOG.error("Failed to build volume at index " + i, e);
						}
					}
				}
			}
			// Dataset consists of ProFace captures
			else if (pmiiImage.getDataset().getImageKind().equals(ImageKind.BLOB)) {
				try {
					// A blob dataset always yields at most one image, no matter how many blobs it
					// lists.
					images.add(storeProface(pmiiImage, xrayModule3d));
				} catch (PmiiImageException e) {
					LOG.error("Failed to build and store ProFace image", e);
				}
			}
		}
		
		// Empty when the image, dataset or image kind is null, when the kind matches none of the
		// three branches, or when every build failed.
		return images;
	}

    /**
     * Adds nerve data to the given CImage as annotations.
     *
     * @param cimage      The CImage to which the nerve annotations are added.
     * @param xOffset     The X offset for adjusting the nerve coordinates.
     * @param yOffset     The Y offset for adjusting the nerve coordinates.
     * @param zOffset     The Z offset for adjusting the nerve coordinates (the voxel Z value is subtracted from it).
     * @param nerves      The list of nerves to be added as annotations.
     */
    private static void addNerves(CImage cimage, int xOffset, int yOffset, int zOffset, ArrayList<Nerve> nerves) {
        int nerveCount = 0;
        for (Nerve nerve : nerves) {
            CAnnotation nerveAnnotation = new CAnnotation(cimage.getImageID(), 13);
            for (Nerve.NerveVoxel voxel : nerve.voxels) {
                // The offsets place the volume at the centre of a cube whose side is its largest
                // dimension, and z is counted downward from zOffset. Each coordinate is then
                // scaled by 1000. With 400 x 400 x 300: zOffset is 350, and voxel (10, 20, 30)
                // becomes (10000, 20000, 320000).
                nerveAnnotation.addVertex((xOffset + voxel.x) * 1000, (yOffset + voxel.y) * 1000, (zOffset - voxel.z) * 1000);
            }
            nerveAnnotation.setAnnotationNumber(0);
            nerveAnnotation.setColor(Color.RED);
            String nerveDefaultText = "Mandibular nerve";
            nerveAnnotation.setText(nerveDefaultText);
            // View IDs run 0, 1, 2 in list order, so each nerve of the same image keeps a distinct
            // view ID.
            nerveAnnotation.getAnnotation().setViewID(nerveCount);
            nerveCount++;
            double defaultNerveDiameter = 2.0;
            // A 2.0 diameter is stored as 2000, the same x1000 scale used for the vertices.
            nerveAnnotation.getAnnotation().setAnnotationSize((int) (defaultNerveDiameter * 1000));
            cimage.addAnnotation(nerveAnnotation);
        }
    }

    /**
	 * Finds the volume at <code>volumeIndex</code> from the metadata and
	 * builds a {@link CImage} object from the corresponding voxel frames.
	 * 
	 * @param pmiiImage
	 *            The Renew {@link PmiiImage} to get voxel frames and metadata from.
	 *            
	 * @param volumeIndex
	 *            The index of the volume to build a {@link CImage} from.
	 *            
	 * @return A {@link CImage} representing the volume at <code>volumeIndex</code>.
	 * 
	 * @throws PmiiImageException If no valid metadata is found for the volume at <code>volumeIndex</code>.
	 */
	private static CImage buildVolume(PmiiImage pmiiImage, int volumeIndex) throws PmiiImageException {
		
		ArrayList<Volume> volumeMetadatas = pmiiImage.getDataset().volumes;
		
		// The index is checked here so that a bad index or missing metadata raises
		// PmiiImageException rather than an IndexOutOfBoundsException.
		if (volumeMetadatas == null || volumeMetadatas.isEmpty() || volumeMetadatas.size() <= volumeIndex 
				|| volumeMetadatas.get(volumeIndex) == null || volumeMetadatas.get(volumeIndex).metadata == null)
		{
			throw new PmiiImageException("No metadata for volume at index " + volumeIndex);
		}

		Volume volume = volumeMetadatas.get(volumeIndex);
		
		if (volume.frameTraits == null) {
			throw new PmiiImageException("No frame traits for volume at index " + volumeIndex);
		}
		
		// Any runtime failure below, including from the raw data conversion, is wrapped in
		// PmiiImageException so that buildCimages only has to catch that type.
		try
		{
			ImageInfo imageInfo = getVolumeImageInfo(volume);
			CImage cimage = new CImage(imageInfo, null);

			RawImage volumeRawImage = getRawImageOfVolume(pmiiImage, volumeIndex);
			cimage.setRawImage(volumeRawImage);
			
			// Width, height and depth come from the built raw image, so depth equals the number of
			// frames actually returned, not a declared count.
			cimage.replaceAttribute(CImage.AT_VOLUME_WIDTH, volumeRawImage.getWidth());
			cimage.replaceAttribute(CImage.AT_VOLUME_HEIGHT, volumeRawImage.getHeight());
			cimage.replaceAttribute(CImage.AT_VOLUME_FRAMES, volumeRawImage.getNumFrames());
			
			// Get the AINO reconstruction strength if it was used on the reconstruction
			ReconstructionConfig recoConfig = volume.metadata.reconstructionConfig;
			if (recoConfig != null && recoConfig.aino != null && recoConfig.aino.enabled) {
				cimage.replaceAttribute(CImage.AT_AINO_RECO, recoConfig.aino.strength);
			}
			
			LinkedList<ImageParam> imageParams = getVolumeImageParams(volume.metadata);
			cimage.setImageParams(imageParams);
			
			ArrayList<Nerve> nerves = volume.metadata.nerves;
			
			// For 400 x 400 x 300 the largest dimension is 400, which gives xOffset 0, yOffset 0
			// and zOffset 300 + 50 = 350. Integer division drops odd remainders, so 401 x 400
			// gives xOffset 0 and yOffset 0.
			int maxDimension = Math.max(volumeRawImage.getWidth(), Math.max(volumeRawImage.getHeight(), volumeRawImage.getNumFrames()));
			int xOffset = (maxDimension - volumeRawImage.getWidth()) / 2;
			int yOffset = (maxDimension - volumeRawImage.getHeight()) / 2;
			int zOffset = volumeRawImage.getNumFrames() + (maxDimension - volumeRawImage.getNumFrames()) / 2;

			if (nerves != null && !nerves.isEmpty()) {
				addNerves(cimage, xOffset, yOffset, zOffset, nerves);
			}
			
			// All volumes in the dataset are scanned, not just this one. The first serial starting
			// with SVS or SWB decides the suffix, for example "SVS..." gives "VISOG5". If no
			// serial matches, the value stays "VISO".
			String manufacturerModel = "VISO";
			// See if some of the volumes have serial number
			for (Volume vmd : volumeMetadatas) {
				if (vmd != null && vmd.metadata != null && vmd.metadata.sensorSerialNo != null) {
					String sensorSerialNo = vmd.metadata.sensorSerialNo;
					if (sensorSerialNo.startsWith("SVS")) {
						manufacturerModel += "G5";
						break;
					}
					else if (sensorSerialNo.startsWith("SWB")) {
						manufacturerModel += "G7";
						break;
					}
				}
			}
			
			cimage.replaceAttribute(CImage.AT_MANUFACTURER_MODEL, manufacturerModel);
			
			return cimage;
		} catch (Exception e) {
			throw new PmiiImageException("Failed to create volume image", e);
		}

	}

	/**
	 * Gets the {@link RawImage} from <code>pmiiImage</code> corresponding to
	 * the <code>volumeIndex</code>.
	 * 
	 * @param pmiiImage The Renew {@link PmiiImage} to get the voxel frames from.
	 * @param volumeIndex The index of the volume to get the raw data from.
	 * 
	 * @return A {@link RawImage} representing the volume at <code>volumeIndex</code>.
	 */
	private static RawImage getRawImageOfVolume(PmiiImage pmiiImage, int volumeIndex) {
		
		// A list of frames (i.e. image bytes) representing a volume
		List<byte[]> volumeFrames = pmiiImage.getVolumeFrames(volumeIndex);
		
		// The outer length follows the frame list size, so the depth of the RawImage always equals
		// the number of frames delivered.
		short[][] data = new short[volumeFrames.size()][];
		
		int frameIndex = 0;
		for (byte[] volumeFrame : volumeFrames) {
			data[frameIndex++] = getBytesInShorts(volumeFrame);
		}
		
		VolumeFrameTraits frameTraits = pmiiImage.getDataset().volumes.get(volumeIndex).frameTraits;
		// Width and height come from the frame traits and are not checked against the number of
		// shorts in each frame.
		RawImage rawImage = new RawImage(frameTraits.width, frameTraits.height, volumeFrames.size(), data, null);
		
		return rawImage;
	}
	
	/** 
	 * Returns Little Endian shorts created from the <code>bytes</code>.
	 */
	private static short[] getBytesInShorts(byte[] bytes) {
	    int bytesPerShort = 2;
		// An odd trailing byte is dropped, so 5 bytes give 2 shorts. Bytes 0x34, 0x12 read as
		// 0x1234.
		short[] shorts = new short[bytes.length / bytesPerShort];
	    ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
	    return shorts;
	}
	
	/**
	 * Creates a new {@link ImageInfo} object and sets the correct metadata 
	 * received from <code>volume</code>.
	 */
	private static ImageInfo getVolumeImageInfo(Volume volume) {
		
		ImageInfo imageInfo = new ImageInfo();
		
		// Volumes get sub type 1, while scout and cbct frames get type 5 with sub type 2 in
		// setFrameImageTypeToInfo.
		imageInfo.setImageType(CImage.TYPE_CBCT);
		imageInfo.setImageSubType(CImage.IST_3D_IMAGE);
		imageInfo.setImageSource(1);
		
		// Always 16-bit depth
		int defaultBitDepth = 16;
	    // This matches getBytesInShorts, which always packs two bytes into each voxel.
	    imageInfo.setBitDepth(defaultBitDepth);
		
		if (volume != null && volume.frameTraits != null) {
			imageInfo.setPixelSize(volume.frameTraits.pixelSizeUm);
		}
		
		imageInfo.setImageFormat("dcm");
		
		return imageInfo;
	}
    
    /**
     * Returns metadata added to volumes captured from the Renew device.
     * <p>
     * Supports translating following types of data:
     * <ul>
     * <li> Common parameters (kV, mA, exposure time, DAP, X-ray device sn, sw version, 
     * patient name, child patient flag)
     * <li> Slider center coordinates and layer position in mm
     * <li> Volume data set ID
     * <li> The ARA reconstruction threshold value
     * <li> The CALM reconstruction motion value
     * </ul>
     */
    private static LinkedList<ImageParam> getVolumeImageParams(PmiiMetadata volumeMetadata) {
    	
    	LinkedList<ImageParam> params = new LinkedList<ImageParam>();
    	
    	if (volumeMetadata != null) {
	    	params.addAll(getCommonImageParams(volumeMetadata));
	    	
	    	//Set default zoom-factor to 100% for the snapshotted exposure
	    	double magnificationConstantForSnapshotImageZooming = 100.0;
	    	// Volumes always get 100 for param 106, while frames get 100 times their
	    	// magnification.
	    	addDoubleParam(params, 106, magnificationConstantForSnapshotImageZooming);
	    	
	    	// Coordinates of the capture
	    	addDoubleParam(params, 601, volumeMetadata.volumeCenterXMm);
	    	addDoubleParam(params, 602, volumeMetadata.volumeCenterYMm);
	    	addDoubleParam(params, 622, volumeMetadata.volumeZPositionMm);
	    	
	    	addStringParam(params, 605, volumeMetadata.datasetId);
	    	
	    	// Get the ARA threshold value if it was used on the reconstruction
	    	ReconstructionConfig recoConfig = volumeMetadata.reconstructionConfig;
	    	if (recoConfig != null && recoConfig.ara != null && recoConfig.ara.enabled) {
	    		addDoubleParam(params, 606, recoConfig.ara.threshold);
	    	}
	    	
	    	// Get the CALM reconstruction motion value if it was used on the reconstruction
	    	if (recoConfig != null && recoConfig.calm != null && recoConfig.calm.enabled) {
	    		addDoubleParam(params, 640, recoConfig.calm.motionValue);
	    	}
	    	
    	}
    	
    	return params;
    }
    
    /**
     * Returns metadata common to all Renew image types (volumes, frames).
     * <p>
     * Supports translating the following types of data:
     * <ul>
     * <li> kV, mA, exposure time, DAP
     * <li> X-ray device serial number
     * <li> The first X-ray device software version
     * <li> Patient name
     * <li> Child patient flag
     * </ul>
     */
    private static LinkedList<ImageParam> getCommonImageParams(PmiiMetadata imageMetadata) {
    	
    	LinkedList<ImageParam> params = new LinkedList<ImageParam>();
    	
    	if (imageMetadata != null) {
    		
    		// kV
			addDoubleParam(params, 100, imageMetadata.kv);
			
			// mA
			addDoubleParam(params, 101, imageMetadata.ma);
			
			// Exposure time in seconds
			double millisecondsInSecond = 1000.0;
			// For example, 12500 ms is stored as 12.5 s.
			addDoubleParam(params, 102, (double)imageMetadata.exposureTimeMs / millisecondsInSecond);
			
			// DAP (Dose Area Product)
			addDoubleParam(params, 107, imageMetadata.dap);
			
			// Renew device serial number
			addStringParam(params, 500, imageMetadata.xraySerialNo);
			
			// Use just the first X-ray software version
			int primaryVersionIndex = 0;
			if (imageMetadata.xraySwVersions != null && !imageMetadata.xraySwVersions.isEmpty()) {
				// Only index 0 is stored. Later versions in the list are ignored.
				addStringParam(params, 111, imageMetadata.xraySwVersions.get(primaryVersionIndex));
			}
			
			// Save the Patient name
			addStringParam(params, 600, imageMetadata.mainName);
			
			// Child patient size flag
			double childModeOn = 1.0;
			double childModeOff = 0.0;
			// The flag is 1.0 only for PatientSize.CHILD and 0.0 for every other size.
			double childMode = (imageMetadata.getPatientSize().equals(PatientSize.CHILD)) ? childModeOn : childModeOff;
			addDoubleParam(params, 1006, childMode);
    	}
    	
    	return params;
    }
    
    /**
     * Adds a param with <code>paramId</code> and <code>paramValue</code> to <code>params</code>.
     * <p>
     * If <code>paramValue</code> is null, no param is added.
     */
    private static void addStringParam(LinkedList<ImageParam> params, int paramId, String paramValue) {
    	// A null value adds nothing, which is how callers leave a param out.
    	if (paramValue != null) {
    		ImageParam param = new ImageParam();
            param.setParamNumber(paramId);
            param.setStringValue(paramValue);
            params.add(param);
    	}
    }
    
    /**
     * Adds a param with <code>paramId</code> and <code>paramValue</code> to <code>params</code>.
     */
    private static void addDoubleParam(LinkedList<ImageParam> params, int paramId, double paramValue) {
    	// Unlike string params, a double param is always added, even when its value is 0.
    	ImageParam param = new ImageParam();
        param.setParamNumber(paramId);
        param.setDoubleValue(paramValue);
        params.add(param);
    }
    
	/**
	 * Finds the frame at <code>frameIndex</code> from the metadata and
	 * builds a {@link CImage} object from the corresponding frame bytes.
	 * 
	 * @param pmiiImage
	 *            The Renew {@link PmiiImage} to get the frame and its metadata from.
	 *            
	 * @param frameIndex
	 *            The index of the frame to build a {@link CImage} from.
	 *            
	 * @return A {@link CImage} representing the frame at <code>frameIndex</code>.
	 * 
	 * @throws PmiiImageException If no valid metadata is found for the frame at <code>frameIndex</code>.
	 */
	private static CImage buildFrame(PmiiImage pmiiImage, int frameIndex) throws PmiiImageException {
		
		ArrayList<Frame> frames = pmiiImage.getDataset().frames;
		
		if (frames == null || frames.isEmpty() || frames.size() <= frameIndex
				|| frames.get(frameIndex) == null)
		{
			throw new PmiiImageException("No metadata for frame at index " + frameIndex);
		}
		
		try {
			
			ImageInfo imageInfo = getFrameImageInfo(pmiiImage, frameIndex);
			
			// Get image data
			Frame frame = pmiiImage.getDataset().frames.get(frameIndex);

			CImage cimage;
			
			// PNG frame bytes are passed to CImage unchanged. This path sets no width or height
			// attributes (600/601).
			if (frame.imageFormat.equals("png")) {
				cimage = new CImage(imageInfo, pmiiImage.getFrame(frameIndex));
			}
			else {

				byte[] data = null;
				
				if (frame.proscanner2FrameTraits != null && frame.proscanner2FrameTraits.imageId != null
						&& !frame.proscanner2FrameTraits.imageId.contains("/"))
				{
					// Frames whose imageId has no "/" carry no pixel data. The image size is 0,
					// and the ID is read from the form "imageId=N", so "imageId=42" gives 42. Any
					// other key, or a value that does not parse, leaves -1.
					imageInfo.setImageSize(0);
					int imageId = -1;
					String[] itemPair = frame.proscanner2FrameTraits.imageId.split("=");
					if (itemPair[0].equals("imageId")) {
						try {
							imageId = Integer.parseInt(itemPair[1]);
						} catch (NumberFormatException e) {
							// Only parse errors are caught here. Any other failure reaches the
							// outer catch and fails the whole frame.
							LOG.error("Failed to parse image ID from frame traits.", e);
						}
					}
					imageInfo.setImageID(imageId);
				}
				else {
					if (frame.proscanner2FrameTraits != null && imageInfo.getImageFormat() == "jpg") {
						// Setting 243 defaults to 95. getImageData replaces values outside 70..100
						// with 100.
						int jpegCompressionQuality = RxSettings.getGN(RxSettings.KEY_GN_PROSCAN_2_JPEG_QUALITY, 95);
						data = getImageData(pmiiImage, frameIndex, imageInfo.getImageFormat(), jpegCompressionQuality);
					}
					else {
						data = getImageData(pmiiImage, frameIndex, imageInfo.getImageFormat());
					}

					// Encoding yields null or an empty array on unknown formats, on writer errors,
					// or when ImageIO has no writer for the suffix.
					if (data == null || data.length == 0) {
						throw new PmiiImageException("Unable to write image data in " + imageInfo.getImageFormat() + " format.");
					}

					imageInfo.setImageSize(data.length);
				}
				
				cimage = new CImage(imageInfo, data);
				
				cimage.replaceAttribute(CImage.AT_WIDTH, frame.width);
				cimage.replaceAttribute(CImage.AT_HEIGHT, frame.height);
				
			} 
			
			// Set Image layer depth if SmartPan layer metadata exists
			setLayerInfoIfSmartPan(cimage, pmiiImage, frameIndex);
			
			// Get metadata
			FrameTraits frameTraits = pmiiImage.getDataset().frameTraits;
			LinkedList<ImageParam> imageParams = getFrameImageParams(pmiiImage.getDataset().metadata, frame, frameTraits);
			cimage.setImageParams(imageParams);
			
			// Proscanner images need special processing after storing to cimage class.
			if (cimage.getImageSubType() == 52) {
				
				if (frame.proscanner2FrameTraits != null) {
					// This runs after setImageParams, because it appends to the list that the
					// CImage already holds. Setting params afterwards would replace those
					// additions.
					addProscanner2FrameTraits(cimage, frame.proscanner2FrameTraits);
				}
				
				preprocessProscanner2Image(cimage);
				
			}
			
			return cimage;
		} catch (Exception e) {
			throw new PmiiImageException("Failed to create frame image", e);
		}
	}

	/**
	 * Returns the image file information of a frame from <code>pmiiImage</code> at index <code>frameIndex</code>.
	 */
	private static ImageInfo getFrameImageInfo(PmiiImage pmiiImage, int frameIndex) {

		ImageInfo imageInfo = new ImageInfo();
		
		if (pmiiImage != null && pmiiImage.getDataset() != null) {

			FrameTraits frameTraits = pmiiImage.getDataset().frameTraits;
			// Without categories the type stays at the ImageInfo defaults, so the Proscanner
			// branches below are not taken.
			if (frameTraits != null && frameTraits.categories != null && !frameTraits.categories.isEmpty()) {
				setFrameImageTypeToInfo(imageInfo, frameTraits.categories);
			}
			else {
				LOG.warn("Failed to set frame image type for index" + frameIndex);
			}
			
			if (pmiiImage.getDataset().frames != null && pmiiImage.getDataset().frames.size() > frameIndex
					&& pmiiImage.getDataset().frames.get(frameIndex) != null)
			{
				Frame frame = pmiiImage.getDataset().frames.get(frameIndex);
				imageInfo.setPixelSize(frame.pixelSizeUm);
			}
			
			// These three read the sub type set above, so they must run after
			// setFrameImageTypeToInfo.
			setImageFormat(imageInfo);
			setImageDepth(imageInfo);
			setImageSource(imageInfo);
			
		} else {
			LOG.warn("Image has no Dataset!");
		}
		
		return imageInfo;
	}
	
	/** 
	 * Sets the frame image type to <code>imageInfo</code> according to the <code>categories</code>.
	 */
	private static void setFrameImageTypeToInfo(ImageInfo imageInfo, ArrayList<String> categories) {
		
		// 2D slice - CBCT frame OR Scout image
		if (categories.contains("scout")
				|| categories.contains("cbct")) 
		{
			imageInfo.setImageType(CImage.TYPE_CBCT);
			imageInfo.setImageSubType(CImage.IST_2D_SNAPHSOT);
		}
		// Panoramic image
		else if (categories.contains("panoramic")) {
			imageInfo.setImageType(CImage.TYPE_PAN);
		}
		// Ceph image
		else if (categories.contains("ceph")
				|| categories.contains("2d_view")) 
		{
			imageInfo.setImageType(CImage.TYPE_CEPH);
		}
		// SmartPan (intraoral) image
		else if (categories.contains("intraoral")) {
			imageInfo.setImageType(CImage.TYPE_INTRA);
			imageInfo.setImageSubType(CImage.IST_PROSCANNER_2);
		}
	}
	
	/**
	 * Sets the file format of <code>imageInfo</code>.
	 */
	private static void setImageFormat(ImageInfo imageInfo) {
		
		int bmp = 0;
		int jpg = 1;
		int png = 3;
		int dcm = 4;
		
		// Non-Proscanner frames are always "png".
		int format = png;

		// Image is Proscanner image
		if (imageInfo.getImageSubType() == 52) {
			// Setting 242 maps 0 to "tif", 1 to "jpg", 3 to "png" and 4 to "dcm". Any other value,
			// such as 2, keeps "png". The default of 0 gives "tif".
			format = RxSettings.getGN(RxSettings.KEY_GN_PROSCAN_2_FORMAT, 0);
		}

		String suffix = "png";
		if (format == jpg) {
			suffix = "jpg";
		} 
		else if (format == dcm) {
			suffix = "dcm";
		}
		else if (format == bmp) {
			suffix = "tif";
		}
		else if (format == png) {
			suffix = "png";
		}
		
		imageInfo.setImageFormat(suffix);
		
	}
	
	/**
	 * Sets the pixel depth of <code>imageInfo</code> in bits.
	 */
	private static void setImageDepth(ImageInfo imageInfo) {
		
		int gradient = -1;

		// Image is Proscanner image
		if (imageInfo.getImageSubType() == 52) {
			gradient = 240;
		}
		
		// Proscanner frames read their depth from setting 240, and other frames use key -1. Both
		// default to 16, and the result is narrowed to short.
		short nativeBpp = (short) RxSettings.getGN(gradient,
				16);
		
		imageInfo.setBitDepth(nativeBpp);
	}
	
	/**
	 * Sets the image source of <code>imageInfo</code>.
	 */
	private static void setImageSource(ImageInfo imageInfo) {
		
		int imageSource = 1;

		// ProScanner image
		if (imageInfo.getImageSubType() == 52) {
			imageSource = 4;
		}
		
		imageInfo.setImageSource(imageSource);
		
	}
	
	/**
	 * Returns a byte array with the image data in <code>format</code>.
	 * 
	 * @param pmiiImage
	 *            The Renew {@link PmiiImage} to get the frame from.
	 *            
	 * @param frameIndex
	 *            The index of the frame to be converted into <code>format</code>.
	 *            
	 * @param format
	 *            The format of the image, either "png", "tif" or "dcm".
	 *            
	 * @return A byte array with the data in <code>format</code>.
	 */
	private static byte[] getImageData(PmiiImage pmiiImage, int frameIndex, String format) {
		// This check runs only when assertions are enabled. The delegate receives quality 0, which
		// is not used for non-JPEG formats.
		assert format != "jpg";
		return getImageData(pmiiImage, frameIndex, format, 0); 
	}
	
	/**
	 * Returns a byte array with the image data in <code>format</code>.
	 * 
	 * @param pmiiImage
	 *            The Renew {@link PmiiImage} to get the frame from.
	 *            
	 * @param frameIndex
	 *            The index of the frame to be converted into <code>format</code>.
	 *            
	 * @param format
	 *            The format of the image, either "png", "tif", "dcm" or "jpg".
	 *            
	 * @param jpegCompressionQuality
	 *            The integer quality of the JPEG (between 70 and 100), if jpeg is chosen as <code>format</code>.
	 *            
	 * @return A byte array with the data in <code>format</code>.
	 */
	private static byte[] getImageData(PmiiImage pmiiImage, int frameIndex, 
			String format, int jpegCompressionQuality)
	{
		Frame frame = pmiiImage.getDataset().frames.get(frameIndex);
		
		byte[] data = null;

		BufferedImage bufferedImage = getBufferedImage(frame.width, frame.height,
				pmiiImage.getFrame(frameIndex));

		// Depending on image format, set image data
		switch (format) {
		case "dcm":
			// "dcm" is encoded as TIFF bytes here.
			data = getImageData(bufferedImage, "tif");
			break;
		case "tif":
			data = getImageData(bufferedImage, format);
			break;
		case "png":
			data = getImageData(bufferedImage, format);
			break;
		case "jpg":
			try {
            	// Out-of-range values, including the 0 passed by the three-argument overload,
            	// become 100. So 95 gives 0.95F and 50 gives 1.0F.
            	if (jpegCompressionQuality < 70 
            			|| jpegCompressionQuality > 100) 
            	{
            		// Set jpeg quality to the maximum
            		jpegCompressionQuality = 100; 
            	}
            	
				data = IpFile.writeImageToArray(bufferedImage, format, jpegCompressionQuality / 100F, 0);
			} catch (Exception e) {
				// On failure data stays null, and buildFrame then throws.
				LOG.error("Unable to get JPEG image data", e);
			}
			break;
		default:
			LOG.error("Unknown image format: " + format);
			break;
		}
		
		return data;

	}

	/**
	 * Converts <code>bufferedImage</code> to a byte array and returns it.
	 * 
	 * @param bufferedImage The {@link BufferedImage} to be converted.
	 * @param suffix The format of the resulting byte array.
	 * 
	 * @return A byte array in the format defined by <code>suffix</code>.
	 */
	private static byte[] getImageData(BufferedImage bufferedImage, String suffix) {
		
		byte[] data = null;
		
		if (suffix == null) {
			LOG.error("Unable to get image data. No image suffix set.");
			return null;
		}

		try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
			// ImageIO.write returns false when no writer matches the suffix. The stream then stays
			// empty and an empty array is returned.
			ImageIO.write(bufferedImage, suffix, bos);
			data = bos.toByteArray();
		} catch (IOException e) {
			// Only the message is logged, and null is returned.
			LOG.error("Unable to get " + suffix.toUpperCase() + " image data: " + e.getMessage());
		}
		
		return data;
	}

	/** 
	 * Creates a new {@link BufferedImage} object of type TYPE_USHORT_GRAY.
	 * Only works if the source data is 16-bit!
	 * 
	 * @param width The width of the image in pixels.
	 * @param height The height of the image in pixels.
	 * @param imageData The bytes of the frame.
	 * 
	 * @return A new {@link BufferedImage} based on the arguments.
	 */
	private static BufferedImage getBufferedImage(int width, int height,
			byte[] imageData) {
		
		// imageData has 16-bit source data
		BufferedImage bufferedImage = 
				new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
		
		// getData returns the raster's backing array, so filling it fills the image directly.
		short[] bufferedImageShorts = 
				((DataBufferUShort) bufferedImage.getRaster().getDataBuffer()).getData();
		
		ByteBuffer byteBuffer = ByteBuffer.wrap(imageData);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		ShortBuffer shortBuffer = byteBuffer.asShortBuffer();
		
		int bytesPerShort = 2;
		// Copying the smaller count avoids buffer underflow or overflow. For 100 x 100 (10000
		// shorts), 19998 bytes fill 9999 pixels and the last one stays 0. Surplus bytes are
		// ignored.
		int lengthOfBuffer = Math.min(bufferedImageShorts.length,
				imageData.length / bytesPerShort);
		
		int offset = 0;
		shortBuffer.get(bufferedImageShorts, offset, lengthOfBuffer);

		return bufferedImage;
	}
	
	/**
	 * Checks whether the frame at <code>frameIndex</code> index contains SmartPan 
	 * layer info, and if does, adds this info to <code>cimage</code>.
	 */
	private static void setLayerInfoIfSmartPan(CImage cimage, PmiiImage pmiiImage, int frameIndex) {
		SmartPanLayerInfo layerInfo = pmiiImage.getDataset().frames.get(frameIndex).smartPanLayerInfo;
		if (layerInfo != null) {
			if (layerInfo.kind.equals("autolayer")) {

				// Autolayer frames get -9999 in place of a depth.
				int indexToPutAutolayerLastInStack = -9999;
				cimage.replaceAttribute(CImage.AT_SMARTPAN_LAYER, indexToPutAutolayerLastInStack);

			} 
			else {
				cimage.replaceAttribute(CImage.AT_SMARTPAN_LAYER, layerInfo.depth);
			}
		}
	}
	
	/**
	 * Gives transformations and metadata added to frames captured from the Renew device.
	 * <p>
	 * Supports translating following types of data:
	 * <ul>
	 * <li> Common parameters (kV, mA, exposure time, DAP, X-ray device sn, sw version, 
	 * patient name, child patient flag)
	 * <li> Magnification
	 * <li> Scanner name and serial number
	 * </ul>
	 */
	private static LinkedList<ImageParam> getFrameImageParams(
			PmiiMetadata frameMetadata,
			Frame frame, FrameTraits frameTraits) 
	{
		
		LinkedList<ImageParam> params = new LinkedList<ImageParam>();
		
		if (frameMetadata != null) {
			
			params.addAll(getCommonImageParams(frameMetadata));
			
			int magnificationCoefficient2d = 100;
			// For example, magnification 1.2 is stored as 120.0.
			addDoubleParam(params, 106, magnificationCoefficient2d * frameMetadata.magnification);
		}
			
    	// Get Frame sensor metadata
		if (frameTraits != null) {
			
			FrameTraitsMetadata frameTraitsMetadata = frameTraits.frameTraitsMetadata;
			
			if (frameTraitsMetadata != null) {
				
				String deviceName = "";
				
				// Scanner name
				if (frameTraitsMetadata.scannerName != null) 
					deviceName += frameTraitsMetadata.scannerName + " ";
				
				// Scanner serial number; the device name is only stored together with it
				if (frameTraitsMetadata.scannerSerialNo != null) {
					// With name "X" and serial "123" the stored value is "X S/N:123". A name
					// without a serial stores nothing.
					deviceName += "S/N:" + frameTraitsMetadata.scannerSerialNo;
					addStringParam(params, 110, deviceName);
				}
				
			}
			
		}
		
		return params;
	}
	
    /**
     * Adds the sensor image specific metadata from <code>proscanner2FrameTraits</code>
     * object as parameters to <code>cImage</code>'s parameter list and to cImage itself if suitable.
     *
     * @param cImage                    The CImage that will be updated with proscanner specific attributes.
     * @param proscanner2FrameTraits    Object containing the metadata received from the proscanner.
     */
    private static void addProscanner2FrameTraits(CImage cImage, Proscanner2FrameTraits proscanner2FrameTraits) {
    	
        // Set image date and time
    	ImageInfo imageInfo = cImage.getImageInfo();
    	
        String dateTime = proscanner2FrameTraits.dateTimeIso;
        if (dateTime != null) {
            // Time is set only when the date parses. A date-time with no date leaves both fields
            // unchanged.
            Integer date = PmiiDateTimeFormatter.getDateYyyyMmDdFromIso(dateTime);
            if (date != null) {
            	imageInfo.setImageDate(date);
            
                // The HHMMSS value is scaled by 1000, so 143005 becomes 143005000.
                int time = PmiiDateTimeFormatter.getTimeHhMmSsFromIso(dateTime) * 1000;
                imageInfo.setImageTime(time);
            }
        }

        imageInfo.setRotationAngle(proscanner2FrameTraits.rotationAngleDegree);
        imageInfo.setToothMask(getToothMask(proscanner2FrameTraits.teeth));
        // The mirror flag is stored as 1 or 0.
        imageInfo.setIsMirrored(proscanner2FrameTraits.mirrorYaxis ? 1 : 0);

        LinkedList<ImageParam> imageParams = cImage.getImageParams();
        
        double backsideExposed = proscanner2FrameTraits.backsideExposed ? 1.0 : 0.0;
        addDoubleParam(imageParams, 2024, backsideExposed);
        // This appends a second param 500 when the common params already hold the X-ray serial
        // number.
        addStringParam(imageParams, 500, proscanner2FrameTraits.plateSerialNo);
        
        // A slot number of 0 or below adds no param 2029, because null values are skipped.
        if (proscanner2FrameTraits.slotNumber > 0) {
        	addStringParam(imageParams, 2029, String.valueOf(proscanner2FrameTraits.slotNumber));
        } else {
        	addStringParam(imageParams, 2029, null);
        }
        if (proscanner2FrameTraits.imageId != null) {
            addStringParam(imageParams, 2030, proscanner2FrameTraits.imageId);
        }
        
        if (proscanner2FrameTraits != null) {
        	
        	// Each attribute is written only for positive values. Locale.US keeps a dot as the
        	// decimal separator, so 12500 ms gives "12.500".
        	if (proscanner2FrameTraits.dap > 0)
        		cImage.replaceAttribute(CImage.AT_DAP, String.format(Locale.US, "%.1f", proscanner2FrameTraits.dap));
        	
        	if (proscanner2FrameTraits.kv > 0)
        		cImage.replaceAttribute(CImage.AT_VOLTAGE, String.format(Locale.US, "%.0f", proscanner2FrameTraits.kv));
        	
        	if (proscanner2FrameTraits.ma > 0)
        		cImage.replaceAttribute(CImage.AT_CURRENT, String.format(Locale.US, "%.1f", proscanner2FrameTraits.ma));
        	
        	if (proscanner2FrameTraits.exposureTimeMs > 0)
           		cImage.replaceAttribute(CImage.AT_EXP_TIME, String.format(Locale.US, "%.3f", proscanner2FrameTraits.exposureTimeMs / 1000d));
        }

        cImage.setImageParams(imageParams);
        
        // An empty comment leaves attribute 2 unchanged.
        if (proscanner2FrameTraits.comment != null && !proscanner2FrameTraits.comment.isEmpty()) {
        	cImage.replaceAttribute(CImage.AT_IMAGE_COMMENTS, proscanner2FrameTraits.comment);
        }
        
    }

    /**
     * Calculates and returns a tooth mask from Renew's teeth table, where tooth 18 is on index 0 and tooth 48 is on index 31.
     * 
     * @param  teeth          A list of teeth that were visible on the exposure. Uses the Renew teeth table.
     * 
     * @return                 A tooth mask int value. Each bit from right the left corresponds to the tooth on the same index in Renew teeth table. 
     * Bit value 0 means that the corresponding tooth is not visible on the exposure, 1 means that it is visible.
     */
    private static int getToothMask(ArrayList<Integer> teeth) {
        boolean[] toothSelection = new boolean[32];
        Integer[] toothMap = { 18, 17, 16, 15, 14, 13, 12, 11, 21, 22, 23, 24, 25, 26, 27, 28, 38, 37, 36, 35, 34, 33, 32,
                31, 41, 42, 43, 44, 45, 46, 47, 48 };
        for (Integer tooth : teeth) {
            if (tooth == null) {
                continue;
            }
            // The index is the tooth's position in toothMap, so 18 maps to 0, 21 to 8 and 48 to
            // 31. Numbers not in the map, such as 55, are ignored, and duplicates set the same bit
            // again.
            int index = Arrays.asList(toothMap).indexOf(tooth);
            if (index >= 0 && index < toothSelection.length) {
                toothSelection[index] = true;
            }
        }
        return ToothMask.makeToothMask(toothSelection);
    }

	/**
	 * Builds a ProFace image from <code>pmiiImage</code> and stores it to the system.
	 * 
	 * @param pmiiImage The Renew {@link PmiiImage} to get the ProFace blob data from.
	 * @param xrayModule3d The 3D imaging module where the ProFace image will be stored.
	 * 
	 * @return The stored ProFace {@link CImage}.
	 * 
	 * @throws PmiiImageException If creating the ProFace image fails.
	 */
	private static CImage storeProface(PmiiImage pmiiImage, I3DImagingServices xrayModule3d) throws PmiiImageException {
		
		try {

			LOG.info("Storing Proface image");
			
			// SURFACE data is passed first and TEXTURE data second to storeProfaceImage.
			byte[] plyData = pmiiImage.getProfaceData(ProfaceDataKind.SURFACE);
			byte[] surfaceData = pmiiImage.getProfaceData(ProfaceDataKind.TEXTURE);
			
			// Store ProFace images
			CImage profaceImage = xrayModule3d.storeProfaceImage(plyData, surfaceData);
			
			// Metadata is applied to the CImage returned by the store call.
			setProfaceMetadata(profaceImage, pmiiImage);
			
			return profaceImage;
			
		} catch (Exception e) {
			throw new PmiiImageException("Failed to create ProFace image", e);
		}
		
	}
	
	/**
	 * Sets ProFace metadata from PmiiImage
	 */
	private static void setProfaceMetadata(CImage profaceImage, PmiiImage pmiiImage) {
		
		if (profaceImage != null && pmiiImage != null) {
			
			Dataset dataset = pmiiImage.getDataset();
			
			if (dataset.metadata != null) {
			
				LinkedList<ImageParam> params = new LinkedList<ImageParam>();
				
				// X-ray device serial number
				addStringParam(params, 500, dataset.metadata.xraySerialNo);

				// This replaces any params the image already had with a list holding at most the
				// serial number.
				profaceImage.setImageParams(params);
				
			}
			
			if (dataset != null && dataset.blobs != null) {
				
				// If several surface blobs exist, the last one's point count remains.
				for (Blob profaceMetadata : dataset.blobs) {
					
					ProfaceTraits profaceTraits = profaceMetadata.profaceTraits;
					
					if (profaceTraits != null 
							&& profaceTraits.getProfaceDataKind() == ProfaceDataKind.SURFACE)
					{
						SurfaceTraits surfaceTraits = profaceTraits.surfaceTraits;
						if (surfaceTraits != null) {
							
							// Point cloud number of points
							profaceImage.replaceAttribute(CImage.AT_HEIGHT, surfaceTraits.pointCount);
							
							// Dimension will always be 1 if the image is not an image but 3D
							profaceImage.replaceAttribute(CImage.AT_WIDTH, 1);
							
						}
					}

				}
				
			}
			
		} else {
			LOG.warn("Could not set ProFace metadata: image was null");
		}
				
	}
	
	private static void preprocessProscanner2Image(CImage image) {
    	// Check if custom image presets are enabled
    	int customSettingsEnabled = RxSettings.getGN(
    			1305, 
    			0);
    	
    	// Setting 1305 above 0 switches to custom preprocessing. Otherwise the fixed default
    	// operation set is added.
    	if (customSettingsEnabled > 0) {
    		ImageTools.applyCustomPreprocessOps(image);
    	} else {
			ImageTools.addPreprocessOp(image, 246,
					247,
					248,
					249,
					250);
    	}
	}
}
