/*
 * Loads a 2D image file into a CImage and, when a matching text info file sits beside it, also
 * creates a CPatient filled from that file. import2dImageAndPatient reads the image through
 * read2dImageFile, looks for the info file, and stores both results in fields that getCImage and
 * getCPatient return afterwards. EMF input is converted to PNG by EmfImgImporter and marked as a
 * ceph image; other formats keep their raw file bytes. read2dEMFImageAndThumbnail does the same
 * but also returns a thumbnail image.
 */
package renvitec.tools;

import java.io.File;
import java.util.LinkedList;

import belsatec.tools.ExportTools;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.typesg.Address;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;

public class ImgImporter {
	public static int RESULT_IMPORT_FAILED = -1;
	public static int RESULT_IMAGE_IMPORTED = 1;
	public static int RESULT_IMAGE_AND_PATIENT_IMPORTED = 2;
	IResourceProxy m_ResourceProxy;
	IImagingProxy m_imgProxy;
	CImage m_cimage = null;
	CPatient m_cpatient = null;
	
	public ImgImporter() {
	}
	
	/**
	 * Returns RESULT_IMPORT_FAILED when the file does not exist. It returns
	 * RESULT_IMAGE_AND_PATIENT_IMPORTED when an info file was found and applied, and
	 * RESULT_IMAGE_IMPORTED otherwise. Both fields are cleared first so the getters never report a
	 * previous import.
	 */
	public int import2dImageAndPatient(String filename) throws Exception {
		m_cimage = null;
		m_cpatient = null;
		int result = RESULT_IMPORT_FAILED;
		
		File imgFile = new File(filename);
		if (!imgFile.exists()) {
			return RESULT_IMPORT_FAILED;
		}
		m_cimage = read2dImageFile(imgFile);
		if (m_cimage == null) {
			return RESULT_IMPORT_FAILED;
		}
		
		File infoFile = null;
		String infoFilename = null;
		// Example: for scan.emf the info file tried first is scan.txt, then scan.emf.txt; a name
		// without a dot gets no info file and so no patient.
		int lastIndex = filename.lastIndexOf(".");
		if (lastIndex > -1) {
			infoFilename = filename.substring(0, lastIndex) + ".txt";
			infoFile = new File(infoFilename);
			if (!infoFile.exists()) {
				RxLogWriter.LOG.info("Info file " + infoFilename + " not found!");
				infoFilename = filename + ".txt";
				infoFile = new File(infoFilename);
				
				RxLogWriter.LOG.info("Trying infofile " + infoFilename);
			}
		}

		if (infoFile != null && infoFile.exists()) {
			CPatient cpatient = createPatient();
			// The blank patient and the image already read are passed together with the info file
			// name to ExportTools.updateInfoFromFile; m_cpatient is set only if that call returns
			// without throwing.
			ExportTools.updateInfoFromFile(infoFilename, m_cimage, cpatient);
			m_cpatient = cpatient;						
		}
		
		// m_cimage is non-null at this point, so the outcome depends only on whether a patient was
		// created.
		if (m_cimage != null && m_cpatient != null) {
			result = RESULT_IMAGE_AND_PATIENT_IMPORTED;
		}
		else if (m_cimage != null) {
			result = RESULT_IMAGE_IMPORTED;
		} else {
			result = RESULT_IMPORT_FAILED;
		}

		return result;
	}
        
        /**
         * Unlike import2dImageAndPatient, this tries only the base name with .txt and has no
         * fallback; it returns null when the name has no dot or that file does not exist.
         */
        public static File locateInfoFile (String imgFileName) {
           	File infoFile = null;
		String infoFilename = null;
		int lastIndex = imgFileName.lastIndexOf(".");
		if (lastIndex > -1) {
			infoFilename = imgFileName.substring(0, lastIndex) + ".txt";
			infoFile = new File(infoFilename);
		}	
                
                if (infoFile != null && !infoFile.exists()) {
                    infoFile = null;
                }                
                return infoFile;
        }
	
	public sellemex.types.CImage read2dImageFile(File file) throws Exception {
		CImage cimage = null;
		byte[] arrImage = null;
		ImageInfo imageInfo = new ImageInfo();
		String format = ImageTools.parseCImageFormat(file);
		if (format != null) {
			imageInfo.setImageFormat(format);		
		}		
		// EMF is rasterised to PNG bytes, so the stored format becomes png; if conversion fails
		// the CImage is still built, holding a null byte array.
		if (format != null && "emf".equals(format)) {
                        EmfImgImporter emfImgImporter = new EmfImgImporter ();
			arrImage = emfImgImporter.loadImageFile(file);
                        imageInfo.setImageType(CImage.TYPE_CEPH);
                        format = "png";
                        imageInfo.setImageFormat(format);
		}
		else {
			arrImage = FileTools.readAsBytes(file);
		}
		cimage = new CImage(imageInfo, arrImage);	
		return cimage;
	}
        
        public LinkedList<sellemex.types.CImage> read2dEMFImageAndThumbnail(File file, boolean getThumbnailImage) throws Exception {
		CImage cimage = null;
		CImage thumbnailCImage = null;
		byte[] arrImage = null;
                byte[] arrThumbnailImage = null;
		ImageInfo imageInfo = new ImageInfo();
		String format = ImageTools.parseCImageFormat(file);
		if (format != null) {
			imageInfo.setImageFormat(format);		
		}		
		if (format != null && "emf".equals(format)) {
                        EmfImgImporter emfImgImporter = new EmfImgImporter ();
			LinkedList <byte []> byteImages = emfImgImporter.loadImageFile(file, getThumbnailImage);
                        if (byteImages != null && !byteImages.isEmpty()) {
                            arrImage = byteImages.get(0);
                            // A one-entry list means no thumbnail was requested or its thread
                            // produced nothing, so the full image doubles as the thumbnail.
                            if (byteImages.size() > 1) {
                                 arrThumbnailImage = byteImages.get(1);
                            } else {
                                arrThumbnailImage = byteImages.get(0);
                            }
                        }
                        imageInfo.setImageType(CImage.TYPE_CEPH);
                        format = "png";
                        imageInfo.setImageFormat(format);
		}
		else {
			arrImage = FileTools.readAsBytes(file);
                        // For non-EMF files the thumbnail is a second full read of the same file,
                        // not a reduced image.
                        arrThumbnailImage = FileTools.readAsBytes(file);
		}
		cimage = new CImage(imageInfo, arrImage);
                // Both CImages share the same ImageInfo instance, so a change to one's info shows
                // in the other.
                thumbnailCImage = new CImage(imageInfo, arrThumbnailImage);
                LinkedList <CImage> cimages = new LinkedList<CImage> ();
                cimages.add(cimage);
                if (thumbnailCImage != null) {
                    cimages.add(thumbnailCImage);
                }
		return cimages;
	}
	
	public CImage getCImage() {
		return m_cimage;
	}
	
	public CPatient getCPatient() {
		return m_cpatient;
	}
	
	/**
	 * Creates a patient with blank first and last names and empty attribute and address lists, for
	 * updateInfoFromFile to work on.
	 */
	private CPatient createPatient() {
		CPatient cpatient = null;
		
		Person per = new Person();
		per.setFirstName("");
		per.setLastName("");

		CPerson cperson = new CPerson(per, 
				new LinkedList<PersonAttrib>(), new LinkedList<Address>());
		
		cpatient = new CPatient(cperson);
		return cpatient;
	}
	
	public static void main(String[] args)  {
	}
}
