/*
 * Imports 3D surface models for a patient and stores them through the imaging proxy. The public
 * import3dModel overloads check their inputs and pass into one private overload, which loads a
 * CImage from raw bytes and detects the format when it is not given. A second private overload
 * then fills in the image info, inserts the image, refreshes it, builds a thumbnail, saves the
 * original bytes and upserts the surface overlay. That overlay upsert needs the image ID, so it
 * has to come after the insert. After a successful import, the new image is handed to the imaging
 * services when its patient is the one currently open.
 */
package belsatec.tools;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.LinkedList;
import java.util.Optional;
import java.util.UUID;

import belsatec.imodule.IRxApplication;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

import valroro.pmdicom.PMEncapsulatedSTLIOD;

import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.tools.RxVersionConverter;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.SurfaceModel;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageParam;
import sellemex.typesg.SurfaceOverlay;

import solmetra.types.CPatient;

public class ImportTools {

	public static CImage import3dModel(IRxApplication app, CPatient cPatient, File file, int surfaceOverlayType, LinkedList<ImageParam> imageParams, LinkedList<ImageAttrib> imageAttribs, Optional<Integer> source) {
		if (app == null) {
			RxLogWriter.LOG.info("ImportTools.import3dModel: app is null");
			return null;
		}

		if (file == null || !file.isFile()) {
			RxLogWriter.LOG.info("ImportTools.import3dModel: file is null or directory");
			return null;
		}
		
		if (cPatient == null) {
			RxLogWriter.LOG.info("ImportTools.import3dModel: patient is null");
			return null;
		}
		
		// Extract the file extension, which is used as the file format
		String filename = file.getAbsolutePath();
		// The format is the text after the last dot of the lowercased absolute path, so
		// "/data/Scan.STL" splits into ["/data/scan", "stl"] and gives "stl"; a path with no dot
		// gives the whole lowercased path as the format.
		String[] fileParts = filename.trim().toLowerCase().split("\\.");

		if (fileParts.length == 0) return null;

		byte[] fileBytes = null;
		try {
			// The whole file is read into memory, because the loader and the later binary save
			// both work on the byte array.
			fileBytes = FileTools.readAsBytes(file);
		} catch (IOException e) {
			RxLogWriter.LOG.error("import3dModel: Excpetion while reading the file:", e);
			RxLogWriter.LOG.catching(e);
			return null;
		}
		
		String fileFormat = fileParts[fileParts.length - 1];

		// No texture is passed for file imports; the File goes along as the origin so its name can
		// be recorded as an attribute.
		return import3dModel(app, cPatient, fileBytes, null, fileFormat, file, surfaceOverlayType, imageParams, imageAttribs, source);
	}
	
	public static CImage import3dModel(IRxApplication app, CPatient cPatient, byte[] fileBytes, byte[] textureBytes, int surfaceOverlayType, LinkedList<ImageParam> imageParams, LinkedList<ImageAttrib> imageAttribs, Optional<Integer> source) {
		if (app == null) {
			RxLogWriter.LOG.info("ImportTools.import3dModel: app is null");
			return null;
		}

		if (fileBytes == null ) {
			RxLogWriter.LOG.info("ImportTools.import3dModel: file is null or directory");
			return null;
		}
		
		if (cPatient == null) {
			RxLogWriter.LOG.info("ImportTools.import3dModel: patient is null");
			return null;
		}
		
		// Format and origin are both null here, so the loader has to detect the format from the
		// bytes.
		return import3dModel(app, cPatient, fileBytes, textureBytes, null, null, surfaceOverlayType, imageParams, imageAttribs, source);
	}
	
	public static CImage import3dModel(IRxApplication app, CPatient cPatient, byte[] fileBytes, int surfaceOverlayType, LinkedList<ImageParam> imageParams, LinkedList<ImageAttrib> imageAttribs, Optional<Integer> source) {
		return import3dModel(app, cPatient, fileBytes, null, surfaceOverlayType, imageParams, imageAttribs, source);
	}

	/**
	 * Takes an image that is already built, so loading and source mapping are skipped; it sends no
	 * file bytes and no format, which becomes "" further on.
	 */
	public static CImage import3dModel(IRxApplication app, CPatient cPatient, CImage image, int surfaceOverlayType, LinkedList<ImageParam> imageParams, LinkedList<ImageAttrib> imageAttribs) {
		if (app == null || image == null) {
			RxLogWriter.LOG.info("ImportTools.import3dModel: app is null or image is null or patient is n");
			return null;
		}
		
		if (cPatient == null) {
			RxLogWriter.LOG.info("ImportTools.import3dModel: patient is null");
			return null;
		}
		
		return import3dModel(app, cPatient, image, null, null, null, surfaceOverlayType, imageParams, imageAttribs);
	}

	private static CImage import3dModel(IRxApplication app, CPatient cPatient, byte[] fileBytes, byte[] textureBytes, String fileFormat, File fileBytesOrigin, int surfaceOverlayType, LinkedList<ImageParam> imageParams, LinkedList<ImageAttrib> imageAttribs, Optional<Integer> source) {
		CImage image = null;

		// File format already known
		if (fileFormat != null) {
			// The known-format loader returns the image directly.
			image = RxVersionConverter.loadCImageFromOrigFile(fileBytes, textureBytes, fileFormat, surfaceOverlayType, fileBytesOrigin);
		} else {
			// The detecting loader returns a pair: element 0 is the CImage and element 1 is the
			// detected format string.
			Object[] result = RxVersionConverter.loadCImageFromOrigFile(fileBytes, textureBytes, surfaceOverlayType, fileBytesOrigin);
			if (result != null) {
				image = (CImage) result[0];
				fileFormat = (String) result[1];
			}
		}
		
		if (image == null) return null;

		// Keeps the requested source only when it is one of the valid 3D model sources;
		// Optional.empty() or an unlisted value falls back to 3, the same value used below for
		// Import.
		Integer sourceValue = source.filter(type -> CImage.getValid3dModelSources().contains(type)).orElse(3);
		image.getImageInfo().setImageSource(sourceValue);

		return import3dModel(app, cPatient, image, fileBytes, fileFormat, fileBytesOrigin, surfaceOverlayType, imageParams, imageAttribs);
	}

	private static CImage import3dModel(IRxApplication app, CPatient cPatient, CImage image, byte[] fileBytes, String fileFormat, File fileBytesOrigin, int surfaceOverlayType, LinkedList<ImageParam> imageParams, LinkedList<ImageAttrib> imageAttribs) {

		// An unknown format is stored as an empty string rather than null.
		if (fileFormat == null) fileFormat = "";

		// Both lists are created when absent, so the add and replace calls below have something to
		// work on.
		if (image.getImageParams() == null) {
			image.setImageParams(new LinkedList<>());
		}
		
		if (image.getAttributes() == null) {
			image.setAttributes(new LinkedList<>());
		}
		
		if (imageParams != null) {
			for (ImageParam param : imageParams) {
				image.addImageParam(param);
			}
		}
		
		// Attributes go through replaceAttribute, while params are simply appended.
		if (imageAttribs != null) {
			for (ImageAttrib attrib : imageAttribs) {
				image.replaceAttribute(attrib);
			}
		}
		
		image.getImageInfo().setPatientID(cPatient.getPersonID());

		if (app.getCurrentUser() != null) {
			image.getImageInfo().setUpdatedBy(app.getCurrentUser().getPersonID());
			image.getImageInfo().setOperatorID(app.getCurrentUser().getPersonID());
		}
		
		image.getImageInfo().setImageFormat(fileFormat);

		// Only an unset source of 0 is overwritten, so an image passed in already built keeps any
		// source it carries.
		if (image.getImageInfo().getImageSource() == 0) {
			image.getImageInfo().setImageSource(3);  // Import
		}
		
		// Bit depth is always recorded as 8 for imported models.
		image.getImageInfo().setBitDepth(8);
		
		if (fileBytesOrigin != null) {
			image.replaceAttribute(CImage.AT_IMPORTED_FILE_ORIG_NAME, fileBytesOrigin.getName());
		}

		// Insert image to DB
		PMEncapsulatedSTLIOD.populateNecessaryUIDs(image);

		try {
			
			// The inserted image returned by the proxy replaces the local reference, so every
			// later step works on the stored copy. An insert failure ends the import with null;
			// the device ID is -1 when there is no client workstation.
			image = ImageTools.insertImage(app.getImagingProxy(), cPatient, null, image, null, getClientWorkstationDeviceId(app), false, false);            
			
		} catch (Exception e) {
			RxLogWriter.LOG.error("import3dModel: Excpetion while inserting image:", e);
			RxLogWriter.LOG.catching(e);
			return null;
		}

		try {
			// Update failures are only logged and the import goes on with the image as inserted.
			CImage updatedCImage = app.getImagingProxy().updateImage(image);
			image.updateContents(updatedCImage);
		} catch (RemoteException e2) {
			RxLogWriter.LOG.error(e2);
		} catch (Exception e2) {
			RxLogWriter.LOG.error(e2);
		}

		// Assumes the loaded image has at least one overlay, because LinkedList.getFirst throws
		// NoSuchElementException on an empty list. This reference is taken before the reload and
		// is the one saved later.
		CSurfaceOverlay cSurfaceOverlay = image.getCSurfaceOverlays().getFirst();
		
		generateAndUpdateThumbnailForSurfaceScan(image, app.getImagingProxy());
		
		// Reload the image so that the thumbnail is also in the updated CImage
		try {
			// Only the array image is copied from the reloaded copy, so the thumbnail arrives
			// without losing the other local state.
			CImage thumbCImage = app.getImagingProxy().getCImage(image.getImageInfo(), false, true);
			image.setArrImage(thumbCImage.getArrImage());
		} catch (RemoteException e1) {
			RxLogWriter.LOG.error(e1);
		} catch (Exception e1) {
			RxLogWriter.LOG.error(e1);
		}
		
		// Save the file
		try {
			// The temporary CImage carries only the image info, which is enough to place the
			// binary. The bytes are saved under a random UUID name, and the returned path is
			// stored on the overlay; if saving fails, the import continues without that path.
			CImage tempCImage = new CImage(image.getImageInfo(), null, null);
			String filePath = app.getImagingProxy().saveBinaryFile(tempCImage, UUID.randomUUID().toString(), fileBytes, fileFormat);
			cSurfaceOverlay.getSurfaceOverlay().setOriginalFile(filePath);
		} catch (Exception e) {
			RxLogWriter.LOG.error("import3dModel: Failed saving original file :", e);
			RxLogWriter.LOG.catching(e);
		}
		
		// Inserting overlay requires ImageID
		cSurfaceOverlay.setImageID(image.getImageID());

		try {
			// If the overlay upsert fails, null is returned even though the image row has already
			// been inserted.
			cSurfaceOverlay = app.getImagingProxy().upsertCSurfaceOverlay(cSurfaceOverlay, true);
		} catch (Exception e) {
			RxLogWriter.LOG.error("import3dModel: Failed saving model data:", e);
			RxLogWriter.LOG.catching(e);
			return null;
		}

		notifyImageImportListeners(app, cPatient, image);

		return image;
	}

	public static void notifyImageImportListeners(IRxApplication app, CPatient cPatient, CImage... images) {
		
		if (app == null || images == null) {
			return;
		}

		// Listeners are only told about the import when the open patient has the same person ID,
		// and each non-null image is wrapped in a new CDecodedImage.
		if (app.getCurrentPatient() != null && app.getCurrentPatient().getPersonID() == cPatient.getPersonID()) {

			try {
				IImagingServices imagingServices = app.getServiceProvider(IImagingServices.class);

				if (imagingServices == null) {
					return;
				}

				for (CImage image : images) {
					if (image != null) imagingServices.addImage(new CDecodedImage(image));
				}

			} catch (Exception e) {
				RxLogWriter.LOG.error("ImportTools.notifyImageImportListeners: error ocurred", e);
			}
		}
	}
	
	/**
	 * Generates a thumbnail for a surface scan using the SurfaceModelThumbnailCreator and saves it into the image.
	 * 
     * @param surfaceScan The surface scan for which the thumbnail should be created.
     * @param imagingProxy The imaging proxy used to save the thumbnail.
	 * @return True if the thumbnail was created and saved, false otherwise.
	 */
    public static boolean generateAndUpdateThumbnailForSurfaceScan(CImage surfaceScan, IImagingProxy imagingProxy) {
        
        try {
            
            // Only surface scans get a thumbnail here
            if (surfaceScan.getImageType() != 8) {
                // Images of any type other than 8 get no thumbnail from this method.
                return false;
            }
            
            SurfaceModelThumbnailCreator tc = new SurfaceModelThumbnailCreator();
            // The thumbnail is built from the first active overlay; an empty list throws, and that
            // exception is caught below so the method returns false.
            SurfaceModel surfaceModel = new SurfaceModel(surfaceScan.getActiveCSurfaceOverlays().get(0));
            BufferedImage thumbImage = tc.createThumbnail(null, surfaceModel.getShape3D(), null);
            
            // Save thumbnail into image
            ImageTools.updateThumbnail(imagingProxy, surfaceScan, thumbImage);
            return true;
            
        } catch (Exception e) {
        	RxLogWriter.LOG.error("import3dModel: Exception while generating thumbnail:", e);
        	RxLogWriter.LOG.catching(e);
            return false;
        }
        
    }
	
	private static int getClientWorkstationDeviceId(IRxApplication app) {
		// Returns -1 when the application has no client workstation.
		if (app.getClientWorkstation() == null) return -1;
		return app.getClientWorkstation().getDeviceID();
	}

	/**
	 * Sets the first overlay's type to 8 and writes attribute type 307 for the image, then keeps
	 * the returned attribute on the local image.
	 */
	public static void markProfaceModelMappedToCBCT(CImage profaceImage, IImagingProxy imagingProxy) {
	    
	    ImageAttrib attribIncludesTransform = new ImageAttrib();
        attribIncludesTransform.setAttribType(307);
        attribIncludesTransform.setImageID(profaceImage.getImageID());
        
        LinkedList<CSurfaceOverlay> csos = profaceImage.getCSurfaceOverlays();
        
        if (csos != null && !csos.isEmpty()){
            CSurfaceOverlay  cso = csos.get(0);
            SurfaceOverlay surfaceOverlay = cso.getSurfaceOverlay();
            surfaceOverlay.setOverlayType(8);
            
            // Binary data is detached so that only the overlay record is updated
            CSurfaceOverlay.SurfaceOverlayDataHolder sodh = cso.detachBinaryData(); 
            
            try {
                imagingProxy.upsertCSurfaceOverlay(cso, false);
            } catch (Exception e) {
            	RxLogWriter.LOG.catching(e);
            } finally {
                // The binary data is reattached even when the upsert fails, so the caller's
                // overlay always keeps its data.
                cso.attachBinaryData(sodh);
            }
            
        }
        
        try {
            // If the server update fails, the locally built attribute, which has no server result,
            // still replaces the one on the image.
            attribIncludesTransform = imagingProxy.updateImageAttrib(null, attribIncludesTransform);
        } catch (Exception e) {
        	RxLogWriter.LOG.catching(e);
        }
        
        profaceImage.replaceAttribute(attribIncludesTransform);
	    
	}
	
}
