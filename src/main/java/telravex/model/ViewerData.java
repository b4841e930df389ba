/*
 * Keeps a viewer's patients, images, thumbnails, per-image binary files, implants, overlays,
 * surface overlays, library items and local settings in memory. Most kinds get IDs from a counter
 * that is incremented before use, so their first ID is 2, while the first patient ID is 1.
 * nextPatient advances the patient ID and arms a flag, and the next insertImage or insertCPatient
 * clears the patient and image tables through checkResetFlag before storing. insertImage decodes
 * incoming bytes into a TransferImage and files its ImageInfo under the patient. getCImage returns
 * thumbnails, copies or, for type 5 images, values re-imported from the file path plus one raw
 * frame.
 */
package telravex.model;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomInputStream;
import com.pixelmed.dicom.TagFromName;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Set;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.RxTools;
import ralradex.typesg.LocalSetting;

import valroro.pmdicom.DicomImportMediator;
import valroro.service.DcmImage;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.IDicomImportMediator;
import sellemex.tools.ImageTools;
import sellemex.tools.TransferTools;
import sellemex.types.CImage;
import sellemex.types.CImplantLib;
import sellemex.types.CSleeveLib;
import sellemex.types.CStudy;
import sellemex.types.RawImage;
import sellemex.types.TransferImage;
import sellemex.typesg.AbutmentLib;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Implant;
import sellemex.typesg.ImplantLib;
import sellemex.typesg.LibraryMap;
import sellemex.typesg.Overlay;
import sellemex.typesg.SurfaceOverlay;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Person;

/**
 * Viewer in memory: all data to view and update images locally.
 */

public class ViewerData {

	// User
	private CUser m_CUser;

	// Patient
	private CPatient m_CPatient;
	/**
	 * Used as-is by insertCPatient and moved only by nextPatient and rollBackNextPatient, so the
	 * first patient gets ID 1, unlike the pre-incremented counters below.
	 */
	private int m_cpatientID = 1;
	private LinkedList<CPatient> m_allInsertedPatients = new LinkedList<CPatient>();
	/**
	 * Set by nextPatient and consumed by checkResetFlag, so the tables are cleared lazily on the
	 * next insert rather than when the patient changes.
	 */
	private boolean m_resetAtNextInsert = false;
	private Hashtable<Integer, CPatient> m_patientTable = new Hashtable<Integer, CPatient>();

	// Image
	private int m_imageID = 1;
	/**
	 * Patient ID to that patient's ImageInfo list, in insertion order; insertImage and
	 * updateImageInfo write the list back after changing it.
	 */
	private Hashtable<Integer, LinkedList<ImageInfo>> m_patientImageInfoTable = new Hashtable<Integer, LinkedList<ImageInfo>>();
	private Hashtable<Integer, CImage> m_CImageTable = new Hashtable<Integer, CImage>();
	/**
	 * Encoded JPEG thumbnails keyed by image ID, filled only by replaceThumbnail and read by
	 * getCImage.
	 */
	private Hashtable<Integer, byte[]> m_ThumbnailTable = new Hashtable<Integer, byte[]>();
	/**
	 * Image ID to attribute type to file bytes, so each image holds at most one file per attribute
	 * type; reset does not clear it.
	 */
	private Hashtable<Integer, Hashtable<Integer, byte[]>> m_BinTable = new Hashtable<Integer, Hashtable<Integer, byte[]>>();

	// LibImplant
	private int m_implantID = 1;
	private int m_libImplantID = 1;
	private LinkedList<CImplantLib> m_libImplantList = new LinkedList<CImplantLib>();
	private LinkedList<Implant> m_implantList = new LinkedList<Implant>();
	private LinkedList<CSleeveLib> m_libSleeveList = new LinkedList<CSleeveLib>();
	private LinkedList<LibraryMap> m_libSleeveMap = new LinkedList<LibraryMap>();
	private LinkedList<AbutmentLib> m_libAbutmentList = new LinkedList<AbutmentLib>();

	// Overlay
	private int m_overlayID = 1;
	private LinkedList<Overlay> m_overlayList = new LinkedList<Overlay>();

	// STL Overlay
	private int m_stlOverlayID = 1;
	private LinkedList<SurfaceOverlay> m_stlOverlayList = new LinkedList<SurfaceOverlay>();
	
	//Local Settings
	private LinkedList<LocalSetting> m_localSettings = new LinkedList<LocalSetting>();
	private int m_localSettingID = 1;

	/**
	 * constructor
	 */
	public ViewerData() {
		// reset only swaps in empty maps and lists here; every ID counter keeps its starting
		// value.
		reset();
	}

	/**
	 * reset all references
	 */
	private void reset() {
		// Clears only the patient and image maps and the inserted-patient list; binary files,
		// implants, overlays, libraries, settings and all ID counters survive, so image IDs keep
		// growing across patients.
		try {
			m_patientImageInfoTable = new Hashtable<Integer, LinkedList<ImageInfo>>();
			m_CImageTable = new Hashtable<Integer, CImage>();
			m_patientTable = new Hashtable<Integer, CPatient>();
			m_ThumbnailTable = new Hashtable<Integer, byte[]>();
			m_allInsertedPatients = new LinkedList<CPatient>();
		} catch (Exception e) {
			RxLogWriter.LOG.error(
					"ViewerData: reset()", e);
			RxLogWriter.writeAllStackTraces();
		}
	}

	/**
	 * next patient
	 */
	public void nextPatient() {
		// Example: with ID 1 this moves to 2, and the next insertCPatient or insertImage first
		// clears the image and patient tables.
		m_cpatientID++;
		m_resetAtNextInsert = true;
	}

	/**
	 * Undoes nextPatient before any insert has used the flag; once an insert has consumed it, only
	 * the ID goes back and the cleared tables stay cleared.
	 */
	public void rollBackNextPatient() {
		m_cpatientID--;
		m_resetAtNextInsert = false;
	}

	/**
	 * Merges every patient's list into a new list; patients follow the Hashtable's iteration
	 * order, with each patient's own images in insertion order.
	 */
	public LinkedList<ImageInfo> getImageInfos() {
		LinkedList<ImageInfo> infos = new LinkedList<ImageInfo>();
		for (LinkedList<ImageInfo> info : m_patientImageInfoTable.values()) {
			infos.addAll(info);
		}
		return infos;
	}
	
	public void update3dFilePaths(Hashtable<Integer, String> filepaths) {
		if (filepaths == null) {
			RxLogWriter.LOG.debug(
					"Internal error in ViewerData: update3dFilePaths(): table is null!");
			return;
		}
		// Entries whose image ID is unknown or whose path is null are skipped silently.
		Set<Integer> idSet = filepaths.keySet();
		Iterator itr = idSet.iterator();
		while (itr.hasNext()) {
			int imageID = ((Integer) itr.next()).intValue();
			String fileName = filepaths.get(imageID);
			CImage cimage = m_CImageTable.get(imageID);
			if (cimage == null || fileName == null)
				continue;
			ImageInfo imageInfo = cimage.getImageInfo();
			// only images of type 5 keep their file path
			if (imageInfo.getImageType() == 5) {
				ImageAttrib pathAttrib = new ImageAttrib();
				// Attribute type 1 holds the path; replaceAttribute overwrites any earlier value
				// of that type.
				pathAttrib.setAttribType(1);
				pathAttrib.setStringValue(fileName);
				cimage.replaceAttribute(pathAttrib);
				// remove image binary data
				cimage.resetImageArr();
			}
		}
	}

	/**
	 * Called first by both insert methods so the table swap happens before the new patient or
	 * image is stored.
	 */
	private void checkResetFlag() {
		if (m_resetAtNextInsert) {
			reset();
			m_resetAtNextInsert = false;
		}
	}

	/**
	 * inserts one CImage into memory database
	 * 
	 * @param cpatient
	 *            Patient for which data is beeing sent and to insert
	 * @param cstudy
	 *            the Image belongs to
	 * @param cimage
	 *            the image to insert/update
	 * @param arrImage
	 *            the image as byte array or null if not available
	 * @param clientWsID
	 *            the client workstation ID
	 * @param returnData
	 *            not used
	 * @return the inserted image with its new image ID
	 */
	public synchronized CImage insertImage(CPatient cpatient, CStudy cstudy,
			CImage cimage, final byte[] arrImage, final int clientWsID, final boolean returnData) throws Exception {
		// Must run before the ID is taken so that a new patient's first image lands in freshly
		// cleared tables.
		checkResetFlag();
		// The ID is taken even when cpatient is null or decoding later throws, so that ID is then
		// never stored.
		m_imageID++;
		ImageInfo imageInfo = cimage.getImageInfo();
		imageInfo.setImageID(m_imageID);
		// A zero date or time is read as unset and replaced with the current one.
		if (imageInfo.getImageDate() == 0)
			imageInfo.setImageDate(RxTimeTools.getDateInt());
		if (imageInfo.getImageTime() == 0)
			imageInfo.setImageTime(RxTimeTools.getTimeInt());
		if (cpatient != null) {
			int patientID = cpatient.getPersonID();
			String strFormat = imageInfo.getImageFormat();
			// The type 5 and subtype 1 branch keeps the image's data only when attribute 500 is
			// present and decodes nothing; every other branch needs a non-null image format.
			if ((imageInfo.getImageType() == 5)
					&& (imageInfo.getImageSubType() == 1)) {
				if (cimage.getAttrib(500) == null) {
					cimage.resetImageData();
				}
			} else	if (cimage.isRawImage()) {
				// A raw image in "dcm" format is decoded from arrImage even if it already has a
				// transfer image, and its old data is dropped.
				if (strFormat.equals("dcm")) {
					BufferedImage bimage = readDicomImage(arrImage);
					TransferImage transferImage = new TransferImage(bimage);
					cimage.resetImageData();
					cimage.setTransferImage(transferImage);
				} else {
					RxLogWriter.LOG.info(
							"ViewerData: insertCImage: Internal Error: Unknown Raw Image Format!");
				}
			} else if (strFormat.equals("dcm")) {
				// A non-raw DICOM image that already carries a transfer image is kept as it is.
				if (cimage.getTransferImage() == null) {
					RxLogWriter.LOG.debug("ViewerData:insertImage:reading DICOM image");
					BufferedImage bimage = readDicomImage(arrImage);
					TransferImage transferImage = new TransferImage(bimage);
					cimage.resetImageArr();
					cimage.setTransferImage(transferImage);
				}
			} else {
				RxLogWriter.LOG.debug("ViewerData:insertImage: reading 2d image with suffix "+strFormat);
				// Without bytes nothing is decoded and the image is stored with whatever pixels it
				// arrived with.
				if (arrImage != null) {
					// on macOS, TIFF images are loaded without a given reader format
					String readerFormat = strFormat;
					if (RxTools.isMacOS() && (readerFormat.equals("tif"))) {
						readerFormat = null;
					}
					BufferedImage bimage = ImageTools.loadFromByteArr(arrImage, readerFormat);
					
					//try an alternative reader for JPG images if the first try failed:
					if (bimage == null && strFormat.equals("jpg")) {
						// The fallback reads the file named by the path attribute, not arrImage,
						// so it only helps when that attribute is set.
						String filename = cimage.getStringAttrib(CImage.AT_IMAGE_PATH);
						bimage = ImageTools.readJpegWithImageProJ(filename);	
					}	
						
					if (bimage == null) {							
						RxLogWriter.LOG.info(
								"ViewerData: insertImage: Failed to load image from byte array! array size = "+arrImage.length);
						throw new Exception("Failed to decode image type "+strFormat);
					}
					// Create a TransferImage from the bufferedImage. This makes
					// sure,
					// that the uncompressed image is available.
					TransferImage transferImage = new TransferImage(bimage);
					cimage.resetImageArr();
					cimage.setTransferImage(transferImage);
				}
			}
			// Appends to the patient's existing list or starts one; an image inserted twice
			// appears twice in the list but only once, under its newest ID, in the image table.
			LinkedList<ImageInfo> infoList = m_patientImageInfoTable
					.get(patientID);
			if (infoList == null)
				infoList = new LinkedList<ImageInfo>();
			infoList.add(imageInfo);
			m_patientImageInfoTable.put(patientID, infoList);
			m_CImageTable.put(m_imageID, cimage);
		}

		return cimage;
	}

	public synchronized ImageAttrib saveImageSpecificBinaryFile(
			int imageID, int attribType, byte[] fileBytes) throws Exception {
		// The returned attribute carries only image ID and type; the bytes stay in m_BinTable.
		ImageAttrib att = new ImageAttrib();
		att.setImageID(imageID);
		att.setAttribType(attribType);
		Hashtable<Integer, byte[]> old = m_BinTable
				.get(imageID);
		if (old == null)
			old = new Hashtable<Integer, byte[]>();
		// Overwrites any earlier file of the same attribute type for this image.
		old.put(attribType, fileBytes);
		m_BinTable.put(imageID,old);
		return  att;
	}

	public synchronized byte[] getImageSpecificBinaryFile(
			int imageID, int attribType) throws Exception {
		Hashtable<Integer, byte[]> old = m_BinTable
				.get(imageID);
		// Returns null when either the image or the attribute type has no stored file.
		if (old != null)
			return old.get(attribType);
		return null;
	}

	public synchronized void deleteImageSpecificBinaryFile(int imageID, int attribType) throws Exception {
		Hashtable<Integer, byte[]> old = m_BinTable
				.get(imageID);
		// Removing an absent type leaves the table unchanged; the image's inner table stays even
		// when it becomes empty.
		if (old != null)
			old.remove(attribType);
	}
	public synchronized CImage updateImage(CImage cimage) throws Exception {
		int imageID = cimage.getImageID();
		ImageInfo imageInfo = cimage.getImageInfo();
		ImageAttrib  pathAttrib;
		if (imageInfo.getImageType() == 5) {
			pathAttrib = cimage.getAttrib(CImage.AT_IMAGE_PATH);
			if (pathAttrib != null)
				pathAttrib.getStringValue();
		}
		
			// Replaces whatever is stored under the image's ID, or adds it if the ID is new; the
			// per-patient ImageInfo lists are left alone, so callers change those with
			// updateImageInfo.
			m_CImageTable.put(imageID, cimage);

		return cimage;
	}

	/**
	 * replaces the image info of an image with a new one, which keeps the image ID of the old one
	 * @param oldImageInfo
	 * @param newImageInfo
	 * @return the new image info
	 * @throws Exception
	 */
	public ImageInfo updateImageInfo(ImageInfo oldImageInfo, ImageInfo newImageInfo)
			throws Exception {
		int patientId = oldImageInfo.getPatientID();
		LinkedList<ImageInfo> infoList = m_patientImageInfoTable.get(patientId);
		// If the old info's patient has no list, nothing changes and newImageInfo comes back
		// without its image ID set.
		if (infoList != null) {
			// remove old image info
			Iterator iterator = infoList.iterator();
			int imageId = oldImageInfo.getImageID();
			while (iterator.hasNext()) {
				ImageInfo info = (ImageInfo) iterator.next();
				if (info.getImageID() == imageId) {
					iterator.remove();
					break;
				}
			}
			
			// Runs even when no entry matched, so the new info is then added alongside the others;
			// the new info always goes to the end of the list.
			newImageInfo.setImageID(imageId);
			infoList.add(newImageInfo);
			m_patientImageInfoTable.put(patientId, infoList);
		}
		return newImageInfo;
	}

	/**
	 * Get the image infos of the patient of the given image info, filtered by
	 * its image type and subtype (0 = any).
	 * 
	 * @param imageInfo
	 *            patient ID, image type and subtype to look for
	 * @return the matching image infos
	 * @throws Exception
	 */
	
	public synchronized LinkedList<ImageInfo> getImageInfos(
			ImageInfo imageInfo) throws Exception {
		int patientID = imageInfo.getPatientID();
		LinkedList<ImageInfo> list = m_patientImageInfoTable.get(patientID);
		// An unknown patient gives an empty result rather than null.
		if (list == null)
			list = new LinkedList<ImageInfo>();
		return keepOnlyThese(list, imageInfo.getImageType(),
				imageInfo.getImageSubType());
	}

	/**
	 * Builds a new list so the stored per-patient list is never changed. Example: type 3 with
	 * subtype 0 keeps all type 3 infos, type 3 with subtype 2 keeps only those with both values,
	 * and type 0 keeps everything whatever subtype is asked for.
	 */
	private LinkedList<ImageInfo> keepOnlyThese(LinkedList<ImageInfo> infos,
			int wantedType, int wantedSubType) {
		LinkedList<ImageInfo> keepers = new LinkedList<ImageInfo>();
		for (ImageInfo info : infos) {
			boolean add = false;
			if (wantedType == 0) {
				add = true;
			} else if (info.getImageType() == wantedType) {
				if (wantedSubType == 0) {
					add = true;
				} else if (info.getImageSubType() == wantedSubType) {
					add = true;
				}
			}
			if (add)
				keepers.add(info);

		}
		return keepers;
	}
	
	/**
	 * Get CImage from memory database.
	 * 
	 * @param imageInfo
	 *            the image(info) to get
	 * @param getThumbnail
	 *            true: return the stored thumbnail if there is one
	 * @return CImage Object the image
	 * @throws Exception
	 */
	public CImage getCImage(IImagingProxy imagingProxy, ImageInfo imageInfo, boolean getPixels,
			boolean getThumbnail) throws Exception {
		int imageID = imageInfo.getImageID();
		byte[] arrImage = null;
		CImage image = null;
		boolean thumbNailFound = false;
		// A thumbnail request falls through to the full image when no thumbnail is stored for the
		// ID.
		if (getThumbnail) {
			arrImage = m_ThumbnailTable.get(imageID);
			if (arrImage != null) {
				// The copy carries the stored image's data, its thumbnail bytes and its active
				// surface overlays, so the stored image is not changed.
				CImage origimage = m_CImageTable.get(imageID);
				if (origimage != null) {
					image = new CImage(origimage);
					image.setImageArr(arrImage);
					image.setCSurfaceOverlays(origimage.getActiveCSurfaceOverlays());
				} else
					image = new CImage(imageInfo,arrImage);
				thumbNailFound = true;
				image.setIsThumbnail(true);
			}
		}
		// Returns the stored instance (a copy for a 2D image held as a transfer image), or null
		// (after logging) when the ID is unknown.
		if (!thumbNailFound) {
			image = m_CImageTable.get(imageID);
			if (image == null){
				RxLogWriter.LOG.info(
						"ViewerData.getCImage: Internal Error: Image is null!!");			}
			else if(imageInfo.getImageType()==5){
				// The check uses the type of the passed imageInfo, and the stored instance itself
				// is changed here, so the imported values and reset attributes persist for later
				// callers.
				ImageAttrib pathAttrib = image.getAttrib(CImage.AT_IMAGE_PATH);
				if(pathAttrib!=null){
					String path = pathAttrib.getStringValue();
					if(path!=null){
						IDicomImportMediator dicomImporter = new DicomImportMediator();
						TransferTools.importCImageValues(dicomImporter, imagingProxy, image, path, true, m_CPatient, m_CUser, false);
						// getRawPreviewImage also appends its four size attributes to the image's
						// attribute list; a null result keeps any raw image the image already had.
						RawImage rawImage = getRawPreviewImage(path, image.getAttributes(),image.getImageID());
						if (rawImage != null)
						{
							image.setRawImage(rawImage);
						}
					}				
					// reset attribute pairs 1401..1484 to 0.0 / -1.0
					image.replaceAttribute(CImage.AT_STIF1_OFFSET_X, 0.0);
					image.replaceAttribute(CImage.AT_STIF1_OFFSET_ROT_M00, -1.0);
					image.replaceAttribute(CImage.AT_STIF2_OFFSET_X, 0.0);
					image.replaceAttribute(CImage.AT_STIF2_OFFSET_ROT_M00, -1.0);
					image.replaceAttribute(CImage.AT_STIF3_OFFSET_X, 0.0);
					image.replaceAttribute(CImage.AT_STIF3_OFFSET_ROT_M00, -1.0);
					image.replaceAttribute(CImage.AT_STIF4_OFFSET_X, 0.0);
					image.replaceAttribute(CImage.AT_STIF4_OFFSET_ROT_M00, -1.0);
					image.replaceAttribute(CImage.AT_STIF5_OFFSET_X, 0.0);
					image.replaceAttribute(CImage.AT_STIF5_OFFSET_ROT_M00, -1.0);
				}
			} else if (image.getTransferImage() != null) {
				// A 2D image keeps its pixels as a transfer image. Callers decode what they get
				// and drop its pixels, as they would a server's copy, so they get a copy here and
				// the stored pixels stay.
				CImage origimage = image;
				image = new CImage(origimage);
				image.setCSurfaceOverlays(origimage.getActiveCSurfaceOverlays());
			}
		}
		return image;
	}
	private static RawImage getRawPreviewImage(String path, LinkedList<ImageAttrib> attrs, int imageid) throws Exception {
        
        // The file is read directly; a missing or unreadable file raises an IOException from
        // FileInputStream.
        if (path == null) {
            throw new Exception("Can't load DICOM image. Path attribute is missing.");
        }
        File f = new File(path);
        FileInputStream fis = new FileInputStream(f);
        DicomInputStream dicomInput = new DicomInputStream(fis);
        
        RawImage rawImage = null;    
        AttributeList l = new AttributeList();
        // Reading stops at the pixel data tag, so the stream is left at the start of the pixel
        // bytes.
        l.read(dicomInput, TagFromName.PixelData);
        long readsofar = dicomInput.getByteOffsetOfStartOfData();
        // offset of the pixel data in the file
        int offset= (int) (f.length()-dicomInput.available()-readsofar);
        
        // Missing Columns or Rows give 0, and a missing NumberOfFrames gives 1.
        int width = (Attribute.getSingleIntegerValueOrDefault(l, TagFromName.Columns,0));
        int height = (Attribute.getSingleIntegerValueOrDefault(l, TagFromName.Rows,0));
        Attribute.getSingleIntegerValueOrDefault(l, TagFromName.BitsAllocated,0);
        int numFrames = (Attribute.getSingleIntegerValueOrDefault(l, TagFromName.NumberOfFrames,1));
        

        if (numFrames > 0){
            // framesize counts 16-bit samples, and buffer holds two bytes per sample.
            int framesize = width * height * 2;
            short[] frame = new short[framesize];
            byte[] buffer = new byte[2 * framesize];
      
            // read the middle frame
            dicomInput.skip((numFrames / 2) * framesize);
            // A single read call may return fewer bytes than requested; samples it leaves unfilled
            // stay zero.
            dicomInput.read(buffer, 0, 2 * framesize);
      
            for (int j = 0; j < framesize; j++) {
                int v1 = buffer[2 * j] & 0xFF;
                int v2 = buffer[2 * j + 1] & 0xFF;
                // Example: bytes 0x01 then 0x02 give 0x0102 = 258 when big-endian and 0x0201 = 513
                // otherwise.
                int v = dicomInput.isBigEndian() ? (v1 << 8 | v2) : (v2 << 8 | v1);
                frame[j] = (short) v;
            }
            rawImage = new RawImage(width, height, numFrames, frame, null);
            rawImage.setMinValue(0);
            // (2 << 11) - 1 evaluates to 4095.
            rawImage.setMaxValue((2 << 11) - 1);
        }
        dicomInput.close();
        
        // These four attributes are added even when no frame was read: 140 width, 141 height, 142
        // frame count, 143 pixel data offset.
        ImageAttrib imageAttrib = new ImageAttrib();
        imageAttrib.setImageID(imageid);
        imageAttrib.setAttribType(140);
        imageAttrib.setIntValue(width);
        attrs.add(imageAttrib);
        imageAttrib = new ImageAttrib();
        imageAttrib.setImageID(imageid);
        imageAttrib.setAttribType(141);
        imageAttrib.setIntValue(height);
        attrs.add(imageAttrib);
        imageAttrib = new ImageAttrib();
        imageAttrib.setImageID(imageid);
        imageAttrib.setAttribType(142);
        imageAttrib.setIntValue(numFrames);
        attrs.add(imageAttrib);
        imageAttrib = new ImageAttrib();
        imageAttrib.setImageID(imageid);
        imageAttrib.setAttribType(143);
        imageAttrib.setIntValue(offset);
        attrs.add(imageAttrib);
		
		return rawImage;
	}
	/**
	 * replaces the thumbnail with a new one.
	 * cImage must contain TransferImage
	 * @param cimage image with a TransferImage from which the thumbnail is made
	 */
	public void replaceThumbnail(CImage cimage) throws Exception {
		// A null image or one without a transfer image leaves any stored thumbnail in place.
		if(cimage == null){
			return;
		}
		TransferImage transferImage = cimage.getTransferImage();
		if(transferImage == null){
			RxLogWriter.LOG.info(
					"Failed to update thumbnail, Thumbnail image not available");
			return;
		}
		final BufferedImage image = transferImage.getAsBufferedImage();
        final byte[] arrImage;
        final String format = "jpg";
        final int type = 1; //JPEG
        // Encodes at quality 0.9 through the JPEG path, which first removes any alpha channel.
        arrImage = ViewerData.writeThumbnailToArray(image, format, type);
        // The thumbnail is stored under the image's ID whether or not that image is in the image
        // table; getCImage later builds a CImage from it either way.
        m_ThumbnailTable.put(cimage.getImageID(), arrImage);
        if(cimage.getAttrib(CImage.AT_THUMBNAIL_PATH) == null){
        	// set an empty value if attribute 101 is missing
        	cimage.replaceAttribute(CImage.AT_THUMBNAIL_PATH, "");
		}
	}

	/**
     * Generates binary data for the thumbnail.
     * @param image the image from which to generate the thumbnail
     * @param format the file suffix of the thumbnail format, e.g. "jpg"
     * @param type the type of compression, 1 = JPEG
     * @return the encoded thumbnail
     * @throws IOException
     * @throws Exception 
     */
    private static byte[] writeThumbnailToArray(final BufferedImage image, String format, int type)
            throws IOException, Exception {
        float ff_comppressQuality = 0.9f;
        ByteArrayOutputStream baos = writeImageToBAOS(image, format, type, ff_comppressQuality);
        byte[] arrImage = baos.toByteArray();
        return arrImage;
    }
        
      
	/**
	 * Generate the ByteArrayOutputStream with the given Parameters 
	 * @param image the image to write
	 * @param strFormat
	 * @param nFormat
	 * @param fCompressionQuality
	 * @return the ByteArrayOutputStream
	 * @throws IOException
	 */
    private static ByteArrayOutputStream writeImageToBAOS(BufferedImage image, String strFormat, int nFormat, float fCompressionQuality) throws IOException {
		// Only compression type 1 drops alpha, because JPEG writers cannot encode an alpha
		// channel.
		if (nFormat == 1)
			image = checkAlpha(image);

		Iterator<ImageWriter> it = ImageIO.getImageWritersBySuffix(strFormat);
		// Each writer registered for the suffix is tried in turn, and the first one that writes
		// the image wins.
		while (it.hasNext()) {
			ImageWriter writer = it.next();
			try {
				return writeImageToBAOS(nFormat, image, writer,	fCompressionQuality);
			} catch (IOException e) {
				// Only IOException moves on to the next writer; any other exception ends the loop
				// and reaches the caller.
				RxLogWriter.LOG.error("ImageWriter was not able to write the image. Trying next writer", e);
				RxLogWriter.LOG.catching(e);
			} finally {
				// Disposed in finally, so a writer is released after success as well as after
				// failure.
				writer.dispose();
			}
		}
		// Reached when no writer exists for the suffix or every writer failed.
		throw new IOException("writeImage() failed!");
	}

	private static BufferedImage checkAlpha(BufferedImage image) {
		if (image.getColorModel().hasAlpha()) {
			// JPEG does not support transperency. Can't compress ARGB
			// images.
			RxLogWriter.LOG.debug("JPEG with transparency!!");
			int w = image.getWidth();
			int h = image.getHeight();
			int destType = BufferedImage.TYPE_INT_RGB;
			// The new RGB image starts all zero, so pixels that were fully transparent come out
			// black after drawing.
			BufferedImage image2 = new BufferedImage(w, h, destType);
			image2.createGraphics().drawImage(image, null, 0, 0);
			image = image2;
		}
		return image;
	}

	private static ByteArrayOutputStream writeImageToBAOS(int nFormat, BufferedImage image, ImageWriter writer,
			float fCompressionQuality) throws IOException {
		int bufsize = 8224;
		// 8224 is only the initial capacity; the stream grows as needed.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(bufsize);
		// Closing the cache stream at the end of the try block flushes its cached bytes into baos,
		// which must happen before baos is returned.
		try (MemoryCacheImageOutputStream mcios = new MemoryCacheImageOutputStream(baos)) {
			writer.setOutput(mcios);
			ImageWriteParam iwp = null;
			if (nFormat == 1) {
				// Set JPEG-compression parameters.
				iwp = writer.getDefaultWriteParam();
				// A writer without default parameters falls back to a plain write with its own
				// default compression.
				if (iwp != null) {
					iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
					iwp.setCompressionQuality(fCompressionQuality);
				}
			}
			if (iwp != null) {
				IIOImage iioimage = new IIOImage(image, null, null);
				writer.write(null, iioimage, iwp);
			} else
				writer.write(image);
		}
		return baos;
	}

	/**
	 * Throws whatever DcmImage throws when the bytes cannot be decoded; insertImage does not catch
	 * it.
	 */
	private BufferedImage readDicomImage(final byte[] arrImage)
			throws Exception {
		DcmImage dcmImage = new DcmImage();
		dcmImage.loadImage(arrImage);
		return dcmImage.getImage();
	}

	/**
	 * 
	 * inserts one library implant into memory database
	 * 
	 * @param implant
	 *            libraryImplant to be inserted
	 * @return ImplantLib libraryImplant with new ImplantLibID
	 */
	public ImplantLib insertLibraryImplant(ImplantLib implant)
			throws Exception {
		m_libImplantID++;
		implant.setImplantLibID(m_libImplantID);
		// The list holds a CImplantLib wrapper, while the caller gets back the same ImplantLib it
		// passed in, now carrying the new ID.
		CImplantLib cimpLib = new CImplantLib(implant);
		m_libImplantList.add(cimpLib);
		return implant;
	}

	
	/**
	 * 
	 * update library implants in memory database
	 * 
	 * @param libraryImplants
	 *            list  of Library Implant to be updated
	 */
	public void updateLibraryImplants(LinkedList<CImplantLib> libraryImplants)
			throws Exception {
		// The caller's list becomes the stored list, so later changes made through either
		// reference are shared.
		m_libImplantList = libraryImplants;
	}

	/**
	 * 
	 * update library abutment in memory database
	 * 
	 * @param oldImplant
	 *            library abutment to be updated
	 * @param newImplant
	 *            library abutment to be updated
	 * @return ImplantLib updated library abutment
	 * @throws Exception
	 */
	public AbutmentLib updateLibraryAbutment(AbutmentLib oldImplant, AbutmentLib newImplant) throws Exception {
		// Any status other than 1 deletes entries matching either ID. With status 1 only the old
		// ID is deleted and the new abutment is added at the end of the list.
		if (newImplant.getStatus() != 1) {
			deleteLibraryAbutment(oldImplant, newImplant);
		} else {
			deleteLibraryAbutment(oldImplant, oldImplant);
			m_libAbutmentList.add(newImplant);
		}
		return newImplant;
	}

	/**
	 * Removes every entry whose ID equals either argument's ID; passing the same object twice
	 * removes one ID.
	 */
	public void deleteLibraryImplant(ImplantLib oldImplant, ImplantLib implant)
			throws Exception {
		int deleteIdOld = oldImplant.getImplantLibID();
		int deleteIdNew = implant.getImplantLibID();
		ListIterator itr = m_libImplantList.listIterator();
		while (itr.hasNext()) {
			ImplantLib listImplant = (ImplantLib) itr.next();
			int id = listImplant.getImplantLibID();
			if ((id == deleteIdOld) || (id == deleteIdNew))
				itr.remove();
		}
	}

	public void deleteLibraryAbutment(AbutmentLib oldImplant, AbutmentLib implant)
			throws Exception {
		int deleteIdOld = oldImplant.getAbutmentLibID();
		int deleteIdNew = implant.getAbutmentLibID();
		ListIterator itr = m_libAbutmentList.listIterator();
		while (itr.hasNext()) {
			AbutmentLib listImplant = (AbutmentLib) itr.next();
			int id = listImplant.getAbutmentLibID();
			if ((id == deleteIdOld) || (id == deleteIdNew))
				itr.remove();
		}
	}

	public LinkedList<CImplantLib> getLibraryImplants() throws Exception {
		// Returns the stored list itself, while sleeves and the sleeve map below are handed out as
		// copies.
		return m_libImplantList;
	}

	public LinkedList<CSleeveLib> getLibrarySleeves() throws Exception {
		return new LinkedList<CSleeveLib>(m_libSleeveList);
	}
	
	public LinkedList<LibraryMap> getSleeveLibraryMap() throws Exception {
		return new LinkedList<LibraryMap>(m_libSleeveMap);
	}

	public Implant insertImplant(Implant implant) throws Exception {
		m_implantID++;
		implant.setImplantID(m_implantID);
		m_implantList.add(implant);
		return implant;
	}

	public SurfaceOverlay insertStlOverlay(SurfaceOverlay overlay) throws Exception {
		m_stlOverlayID++;
		overlay.setSurfaceOverlayID(m_stlOverlayID);
		m_stlOverlayList.add(overlay);
		return overlay;
	}

	
	/**
	 * Same rule as updateLibraryAbutment. Example: old and new both with ID 4 and status 1 remove
	 * entry 4, then add the new implant at the end of the list.
	 */
	public Implant updateImplant(Implant oldImplant, Implant newImplant) throws Exception {
		if (newImplant.getStatus() != 1) {
			deleteImplant(oldImplant, newImplant);
		} else {
			deleteImplant(oldImplant, oldImplant);
			m_implantList.add(newImplant);
		}
		return newImplant;
	}

	public void deleteImplant(Implant oldImplant, Implant implant)
			throws Exception {
		int deleteIdOld = oldImplant.getImplantID();
		int deleteIdNew = implant.getImplantID();
		ListIterator itr = m_implantList.listIterator();
		while (itr.hasNext()) {
			Implant listImplant = (Implant) itr.next();
			int id = listImplant.getImplantID();
			if ((id == deleteIdOld) || (id == deleteIdNew))
				itr.remove();
		}
	}

	/**
	 * Builds a new list holding the implants of one image in insertion order; an unknown ID gives
	 * an empty list.
	 */
	public LinkedList<Implant> getImplants(int imageId) throws Exception {
		LinkedList<Implant> list = new LinkedList<Implant>();
		for (Implant implant : m_implantList) {
			if (implant.getImageID() == imageId) {
				list.add(implant);
			}
		}
		return list;
	}

	public LinkedList<AbutmentLib> getLibraryAbutments() throws Exception {
		LinkedList<AbutmentLib> list = new LinkedList<AbutmentLib>();
		return list;
	}

	public Overlay insertOverlay(Overlay overlay) throws Exception {
		m_overlayID++;
		overlay.setOverlayID(m_overlayID);
		m_overlayList.add(overlay);
		return overlay;
	}

	/**
	 * Status 1 replaces the overlay with the old ID by the new one at the end of the list; any
	 * other status deletes entries matching either ID.
	 */
	public Overlay updateOverlay(Overlay oldOverlay, Overlay newOverlay)
			throws Exception {
		if (newOverlay.getStatus() != 1) {
			deleteOverlay(oldOverlay, newOverlay);
		} else {
			deleteOverlay(oldOverlay, oldOverlay);
			m_overlayList.add(newOverlay);
		}
		return newOverlay;
	}

	public void deleteOverlay(Overlay oldOverlay, Overlay overlay)
			throws Exception {
		int deleteIdOld = oldOverlay.getOverlayID();
		int deleteIdNew = overlay.getOverlayID();
		ListIterator itr = m_overlayList.listIterator();
		while (itr.hasNext()) {
			Overlay listOverlay = (Overlay) itr.next();
			int id = listOverlay.getOverlayID();
			if ((id == deleteIdOld) || (id == deleteIdNew))
				itr.remove();
		}
	}

	/**
	 * Returns a new list filtered by image ID; removing from it does not affect the stored
	 * overlays.
	 */
	public LinkedList<Overlay> getOverlays(int imageId) {
		LinkedList<Overlay> list = new LinkedList<Overlay>();
		for (Overlay overlay : m_overlayList) {
			if (overlay.getImageID() == imageId) {
				list.add(overlay);
			}
		}
		return list;
	}

	public void setCurrentUser(CUser cuser) throws Exception {
		m_CUser = cuser;
	}

	public CUser getCurrentUser() throws Exception {
		return m_CUser;
	}

	public void setSelectedPatient(CPatient cpatient) throws Exception {
		m_CPatient = cpatient;
	}

	public CPatient getSelectedPatient() throws Exception {
		return m_CPatient;
	}

	public LinkedList<Person> selectPerson(Person qperson) throws Exception {
		LinkedList<Person> listPerson = new LinkedList<Person>();
		return listPerson;
	}

	/**
	 * inserts one CPatient into memory database
	 * 
	 * @param cpatient
	 *            CPatient to be inserted
	 * @return CPatient cpatient with new PersonID
	 */
	public CPatient insertCPatient(CPatient cpatient) throws Exception {
		// Must run before the ID is assigned so a patient following nextPatient starts with empty
		// tables.
		checkResetFlag();

		cpatient.setPersonID(m_cpatientID);
		// Inserting again without nextPatient gives the same ID, overwrites the table entry and
		// appends the patient to the list a second time.
		m_patientTable.put(m_cpatientID, cpatient);
		m_allInsertedPatients.addLast(cpatient);
		return cpatient;
	}
	
	public CPatient getLastImportedPatient() {
		// LinkedList.getLast throws NoSuchElementException when no patient has been inserted since
		// the last reset.
		return m_allInsertedPatients.getLast();
	}

	public LinkedList<CPatient> getLastInsertedPatients() {
		// Returns the live list; a reset replaces it with a new empty list instead of clearing
		// this one.
		return m_allInsertedPatients;
	}

	public LinkedList<LocalSetting> selectLocalSettings(LocalSetting setting) throws RemoteException, Exception {
		// The argument is ignored and every stored setting is returned through the live list.
		return m_localSettings;
	}

	public LocalSetting insertLocalSetting(LocalSetting setting) throws RemoteException, Exception {
		m_localSettingID++;
		setting.setSettingID(m_localSettingID);
		m_localSettings.add(setting);
		return setting;
	}

	public LocalSetting updateLocalSetting(LocalSetting old_setting,
			LocalSetting new_setting) throws RemoteException, Exception {
		// Removal uses LocalSetting.equals; the new setting takes the old ID and is appended, even
		// when the old one was not found.
		m_localSettings.remove(old_setting);
		new_setting.setSettingID(old_setting.getSettingID());
		m_localSettings.add(new_setting);
		return new_setting;
	}
}
