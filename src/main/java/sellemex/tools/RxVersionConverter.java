package sellemex.tools;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4d;

import ralradex.tools.RxLogWriter;

import sellemex.math.RxMatrixUtils;
import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.types.CImageGroup;
import sellemex.types.CImplant;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.ProFaceImageReader;
import sellemex.types.SurfaceGeometryGenerator;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageGroupElem;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;
import sellemex.typesg.Implant;
import sellemex.typesg.ImplantAttrib;
import sellemex.typesg.SurfaceOverlay;

import solmetra.model_3d_loading.ObjectData;
import solmetra.model_3d_loading.ObjectLoader;
import solmetra.model_3d_loading.UnsupportedFileFormat;

public class RxVersionConverter {

	/**
	 * Builds a single transformation matrix from the rotation and translation info of the IO import,
	 * complemented with the y/z flip, followed by the auto translation and auto rotation around the
	 * given rotation center.
	 * 
	 * This method is used when converting a CImplant object into a CSurfaceOverlay.
	 */
	public static Matrix4d convertIOImportParametersToMatrix(Matrix3d rot, Vector3d transRtoL,double[] autoTrans,double[] autoRot, double[] autoRotCenter) {
		
		Matrix4d matrix = new Matrix4d();
		matrix.setIdentity();
		
		
		Matrix3d matR = rot;
		
		//this is the flip y z 
		Matrix4d matFlip = new Matrix4d();
		matFlip.setIdentity();
		matFlip.m00 = 1;
		matFlip.m01 = 0;
		matFlip.m02 = 0;
		matFlip.m10 = 0;
		matFlip.m11 = 0;
		matFlip.m12 = 1;
		matFlip.m20 = 0;
		matFlip.m21 = 1;
		matFlip.m22 = 0;
		
		// set(Matrix3d) fills the upper 3x3 and resets the rest to identity, so the translation
		// column must be written after this call, not before.
		matrix.set(matR);
		
		//set the transformation for R to L
		matrix.setColumn(3, new Vector4d(transRtoL.x,transRtoL.y,transRtoL.z,1));
		
		// Post-multiplying applies the flip to points before the rotation and translation. The
		// flip swaps y and z, so (1,2,3) becomes (1,3,2) and then goes through rot.
		matrix.mul(matFlip);
		
		
		
		// autoTrans, autoRot and autoRotCenter must each hold at least three values, or an
		// ArrayIndexOutOfBoundsException is thrown.
		double auto_trans_x = autoTrans[0];
		double auto_trans_y = autoTrans[1];
		double auto_trans_z = autoTrans[2];


		double auto_rot_x = autoRot[0];
		double auto_rot_y = autoRot[1];
		double auto_rot_z = autoRot[2];

		double auto_rot_center_x = autoRotCenter[0];
		double auto_rot_center_y = autoRotCenter[1];
		double auto_rot_center_z = autoRotCenter[2];


		Transform3D tempTransform = new Transform3D();
		//move to origin
		tempTransform.setTranslation(new Vector3d(auto_trans_x - auto_rot_center_x, auto_trans_y - auto_rot_center_y, auto_trans_z - auto_rot_center_z));
		Matrix4d toRotPos = new Matrix4d();
		tempTransform.get(toRotPos);
		// Every later step pre-multiplies, so it acts after everything already in the matrix. A
		// point p ends as center + Rz*Ry*Rx*(M*p + autoTrans - center), where M is rot,
		// translation and flip. With zero angles this reduces to M*p + autoTrans.
		matrix.mul(toRotPos,matrix);
		
		
		//use auto rotation angles
		Matrix4d rotX = new Matrix4d();
		// Angles are in radians. X is applied first, then Y, then Z; reordering these three calls
		// changes the result for non-zero angles.
		rotX.rotX(auto_rot_x);
		matrix.mul(rotX,matrix);
		Matrix4d rotY = new Matrix4d();
		rotY.rotY(auto_rot_y);
		matrix.mul(rotY,matrix);
		Matrix4d rotZ = new Matrix4d();
		rotZ.rotZ(auto_rot_z);
		matrix.mul(rotZ,matrix);
		
		//back to original position
		tempTransform = new Transform3D();
		tempTransform.setTranslation(new Vector3d( auto_rot_center_x, auto_rot_center_y, auto_rot_center_z));
		Matrix4d backToPos = new Matrix4d();
		tempTransform.get(backToPos);
		matrix.mul(backToPos,matrix);
		
		
		return matrix;
	}

	public static CImplant convertSurfaceOverlayToCImplantForExport(SurfaceOverlay overlay) {
		if (overlay == null) {
			return null;
		}
		
		double length = 0; //not needed here
		double diam = 0; //not needed here

		Implant imp = new Implant();

		// Only dental models (4) and segmented teeth (5) are exported; every other overlay type
		// yields null. The rotation is carried over for type 5 only.
		if (overlay.getOverlayType() == 4) {
			imp.setImplantText("Dental model");
			imp.setManufacturer("Surface scan");
			imp.setImplantType(4);
		} else if (overlay.getOverlayType() == 5) {
			imp.setImplantText("Segmented Tooth");
			imp.setManufacturer("Segmented Tooth");
			imp.setImplantType(5);
			imp.setRotation(overlay.getRotation());
		} else {
			return null;
		}

		imp.setModel(overlay.getModel());
		imp.setImageID(overlay.getImageID());
		int color = overlay.getColor();
		imp.setColor(color);
		imp.setApicalDiam(diam);
		imp.setOcclusalDiam(diam);
		imp.setDisplayDiam(diam);
		imp.setImplantLength(length);
		imp.setSourceFile(overlay.getOriginalFile());
		//if there is a comment, use it as name
		String comment = overlay.getCommentText();
		// An empty comment is still used as the name; only null falls back to the default.
		if (comment != null) {
			imp.setName(comment);
		} else {
			imp.setName("Imported Model");
		}

		CImplant cimp = new CImplant(imp);
		cimp.setVisible(true);

		return cimp;
	}


	public static CSurfaceOverlay convertCImplantToCSurfaceOverlay(CImplant cimplant) {
		if (cimplant == null) {
			return null;
		}

		int type = cimplant.getImplantType();
		if (type != 4 && type != 5) {
			return null;
		}

		Implant implant = cimplant.getImplant();

		
		SurfaceOverlay surf = new SurfaceOverlay();
		// type is already limited to 4 or 5 above, so the overlay type always equals the implant
		// type.
		surf.setOverlayType((type == 4) ? 4 : 5 );
		
		surf.setColor(implant.getColor());
		surf.setCommentText(implant.getName());
		surf.setModel(implant.getModel());
		surf.setOriginalFile(implant.getSourceFile());
		surf.setImageID(implant.getImageID());
		surf.setRotation(implant.getRotation());
		surf.setDataPosition(implant.getDataPosition());
		
		CSurfaceOverlay csurf = new CSurfaceOverlay(surf);
		csurf.setVisible(true);
		
		// No byte data is passed, so the model is read from the stored original file path. A
		// missing or unreadable file makes the conversion return null.
		boolean loadedSuccessfully = RxVersionConverter.loadCSurfaceOverlayFromOrigFile(csurf, csurf.getSurfaceOverlay().getOriginalFile(), null);
		
		if (!loadedSuccessfully) {
			return null;
		}

		if (type == 4) {
			/*
			 * The import transform of the model is stored in the implant's string attributes.
			 * Create the fitting matrix from these values and apply it to the overlay.
			 */

			

			//old transform data
			Vector3d transRtoL = new Vector3d();
			String transRtoLString = cimplant.getStringAttrib(2);
			if (transRtoLString!=null) {
				// Each vector attribute needs three semicolon separated numbers, e.g. "1.5;0;-2".
				// A missing attribute leaves the zero vector.
				String[] transRtoLParts = transRtoLString.split(";");
				transRtoL.x = Double.parseDouble(transRtoLParts[0]);
				transRtoL.y = Double.parseDouble(transRtoLParts[1]);
				transRtoL.z = Double.parseDouble(transRtoLParts[2]);
			}

			double[] autoTrans = new double[3];
			String autoTransString = cimplant.getStringAttrib(4);
			if (autoTransString!=null) {
				String[] autoTransParts = autoTransString.split(";");
				autoTrans[0] = Double.parseDouble(autoTransParts[0]);
				autoTrans[1] = Double.parseDouble(autoTransParts[1]);
				autoTrans[2] = Double.parseDouble(autoTransParts[2]);
			}

			double[] autoRot = new double[3];
			String autoRotString = cimplant.getStringAttrib(5);
			if (autoRotString!=null) {
				String[] autoRotParts = autoRotString.split(";");
				autoRot[0] = Double.parseDouble(autoRotParts[0]);
				autoRot[1] = Double.parseDouble(autoRotParts[1]);
				autoRot[2] = Double.parseDouble(autoRotParts[2]);
			}

			double[] autoRotCenter = new double[3];
			String autoRotCenterString = cimplant.getStringAttrib(6);
			if (autoRotCenterString!=null) {
				String[] autoRotCenterParts = autoRotCenterString.split(";");
				autoRotCenter[0] = Double.parseDouble(autoRotCenterParts[0]);
				autoRotCenter[1] = Double.parseDouble(autoRotCenterParts[1]);
				autoRotCenter[2] = Double.parseDouble(autoRotCenterParts[2]);
			}

			String rotString = cimplant.getStringAttrib(3);
			Matrix3d rot = new Matrix3d();
			// Without a rotation attribute, no fitting matrix is set at all, whatever the other
			// attributes hold.
			if (rotString != null) {
				rot.setIdentity();
				// Nine semicolon separated values in row order m00..m22 are required. Fewer values
				// or a non-number throw out of this method.
				String[] rotParts = rotString.split(";");
				rot.m00 = Double.parseDouble(rotParts[0]);
				rot.m01 = Double.parseDouble(rotParts[1]);
				rot.m02 = Double.parseDouble(rotParts[2]);
				rot.m10 = Double.parseDouble(rotParts[3]);
				rot.m11 = Double.parseDouble(rotParts[4]);
				rot.m12 = Double.parseDouble(rotParts[5]);
				rot.m20 = Double.parseDouble(rotParts[6]);
				rot.m21 = Double.parseDouble(rotParts[7]);
				rot.m22 = Double.parseDouble(rotParts[8]);
				
				Matrix3d identity = new Matrix3d();
				identity.setIdentity();
				// The fitting matrix is only built when rotation or translation differ from
				// identity. autoTrans and autoRot are then ignored, even if they are non-zero.
				if (!rot.equals(identity) || transRtoL.length() != 0) {

					Matrix4d fittingMatrix = RxVersionConverter.convertIOImportParametersToMatrix(rot, transRtoL, autoTrans, autoRot, autoRotCenter);
					RxLogWriter.LOG.error("RxConversion:convertCImplantToCSurfaceOverlay fittingMatrix:\n"+fittingMatrix);
					csurf.setMatrix(fittingMatrix, 1);
				}
			}
		}
		
		ImplantAttrib attrib = cimplant.getImplantAttrib(7);
		//conversion of a previously stored extra transform
		if (attrib != null) {

			Matrix4d matrix = new Matrix4d();
			matrix.setIdentity();

			String matrixString = attrib.getStringValue();
			// The stored matrix needs sixteen values in row order m00..m33, or parsing throws.
			String[] matrixParts = matrixString.split(";");


			matrix.m00 = Double.parseDouble(matrixParts[0]);
			matrix.m01 = Double.parseDouble(matrixParts[1]);
			matrix.m02 = Double.parseDouble(matrixParts[2]);
			matrix.m03 = Double.parseDouble(matrixParts[3]);
			matrix.m10 = Double.parseDouble(matrixParts[4]);
			matrix.m11 = Double.parseDouble(matrixParts[5]);
			matrix.m12 = Double.parseDouble(matrixParts[6]);
			matrix.m13 = Double.parseDouble(matrixParts[7]);
			matrix.m20 = Double.parseDouble(matrixParts[8]);
			matrix.m21 = Double.parseDouble(matrixParts[9]);
			matrix.m22 = Double.parseDouble(matrixParts[10]);
			matrix.m23 = Double.parseDouble(matrixParts[11]);
			matrix.m30 = Double.parseDouble(matrixParts[12]);
			matrix.m31 = Double.parseDouble(matrixParts[13]);
			matrix.m32 = Double.parseDouble(matrixParts[14]);
			matrix.m33 = Double.parseDouble(matrixParts[15]);

			// The extra transform goes into slot 2, separate from the fitting matrix in slot 1, so
			// both can coexist.
			csurf.setMatrix(matrix, 2);

		}

		return csurf;
	}

	public static boolean requiresConversion(CImplant implant, ImageInfo ownerImageInfo) {
		
		// Null input never needs conversion. Only type 4 or 5 implants on an owner image of type 5
		// do.
		if (implant == null || ownerImageInfo == null) {
			return false;
		}
		
		if (ownerImageInfo.getImageType() != 5) {
			return false;
		}
		
		if (implant.getImplantType() != 4 && implant.getImplantType() != 5) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Checks if a cimage has implants that require conversion.
	 * Only if implants exist and at least one of them is a dental model or segmented model
	 * (type 4 or 5) of an owner image of type 5, this method returns true.
	 */
	public static boolean requiresImplantConversion(CImage cimage) {
		
		// cimage must not be null.
		LinkedList<CImplant> implants = cimage.getImplants();
		if (implants != null && !implants.isEmpty()) {
			for (CImplant implant : implants) {
				if (requiresConversion(implant, cimage.getImageInfo())) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Checks if the given CImage needs to be converted.
	 */
	public static boolean requiresConversion(CImage cimage) {
		
		//first check if this is actually a surface scan
		if (cimage.getImageType() != 8) {
			return false;
		}
		
		int subType = cimage.getImageSubType();
		
		
		// Subtypes 100, 110 and 111 are converted once, marked by attribute 3000. Subtype 0 has no
		// such marker check and always reports true.
		if (subType == 100 ||
				subType == 111 ||
				subType == 110) {
			
			//the conversion attribute marks images that were already converted
			ImageAttrib conversionAttrib = cimage.getAttrib(CImage.AT_CONVERTED_AFTER_3D_MODEL_UNIFICATION);
			
			if (conversionAttrib != null) {
				//we already converted
				return false;
			}
			
			return true;
			
		} else if (subType == 0) {
			
			return true;
			
		}
		
		//nothing to convert for any other subtype
		return false;
		
	}
	
	/**
	 * 
	 * Creates and adds a CSurfaceOverlay object from the surface scan data of the given image.
	 * The data has to be stored as ProFace data, otherwise this conversion fails!
	 * 
	 * 
	 * @param proFaceImage
	 * @param triangleBitArray the stored triangle bits. can be null.
	 * @return false if something went wrong, true if successful.
	 */
	public static boolean convertProfaceImageToSurfaceModel(CImage proFaceImage, byte[] triangleBitArray) {

		if (proFaceImage == null) {
			return false;
		}

		// Images already carrying the conversion attribute, or of another type or subtype, are
		// rejected here before any data is read.
		if (!requiresConversion(proFaceImage)) {
			return false;
		}

		byte[] data = proFaceImage.getSurfaceScanImage();
		if (data == null) {
			return false;
		}

		ProFaceImageReader proFaceReader = new ProFaceImageReader(data);
		Point3f[] verticesAsPoint3f = proFaceReader.getMeshF();
		if (verticesAsPoint3f == null || verticesAsPoint3f.length < 3) {
			return false;
		}
		
		CSurfaceOverlay existingSurfaceOverlay = null;
		//reuse an existing surface overlay of this image, if there is one
		if (proFaceImage.getCSurfaceOverlays() != null) {
			// The first overlay whose image ID matches the image is reused and updated in place,
			// so its identity and other settings are kept.
			for (CSurfaceOverlay surf : proFaceImage.getCSurfaceOverlays())
			if (surf.getImageID() == proFaceImage.getImageID()) {
				existingSurfaceOverlay = surf;
				break;
			} 
		}
		
		CSurfaceOverlay surfaceOverlay = null;
		if (existingSurfaceOverlay == null) {
			surfaceOverlay = new CSurfaceOverlay(new SurfaceOverlay());
			// This new overlay is attached before the geometry is built, so it stays on the image
			// even if this method later returns false.
			proFaceImage.addSurfaceOverlay(surfaceOverlay);
		} else {
			surfaceOverlay = existingSurfaceOverlay;
		}

		//forward
		TexCoord2f[] textureCoordinates = null;
		float[] textureCoordinatesInFloatArray = surfaceOverlay.getTexCoordsF();
		if (textureCoordinatesInFloatArray!=null && textureCoordinatesInFloatArray!=null) {
			// in case we are dealing with texture coordinates; forward those
			int tcs = textureCoordinatesInFloatArray.length / 2;
			textureCoordinates = new TexCoord2f[tcs];
			for (int i = 0; i < tcs; i++) {
				textureCoordinates[i] = new TexCoord2f(textureCoordinatesInFloatArray[i * 2], textureCoordinatesInFloatArray[i * 2 + 1]);
			}
		}

		int surfaceOverlayType;
		
		int oldImageSubType = proFaceImage.getImageSubType();
		// The subtype to overlay type mapping yields only 4, 8 or 9, the values
		// createCSurfaceOverlayFrom accepts; any other value there throws
		// IllegalArgumentException. Subtype 110 falls into the default.
		if (oldImageSubType == 100) {
			
			surfaceOverlayType = 8;
		} else if (oldImageSubType == 111) {
			
			surfaceOverlayType = 4;
		} else if (oldImageSubType == 0) {
			
			surfaceOverlayType = 8;
		} else {
			
			//default
			surfaceOverlayType = 9;
		}
		
		CSurfaceOverlay tmpSurfaceOverlay = createCSurfaceOverlayFrom(proFaceReader, textureCoordinates, surfaceOverlayType);
		if (tmpSurfaceOverlay == null) {
			return false;
		}
		
		//update
		surfaceOverlay.setVerticesF(tmpSurfaceOverlay.getVerticesF());
		surfaceOverlay.setAllIndices(tmpSurfaceOverlay.getAllIndices());
		surfaceOverlay.setExcludedTriangles(tmpSurfaceOverlay.getExcludedTriangles());
		surfaceOverlay.setNormalsF(tmpSurfaceOverlay.getNormalsF());
		surfaceOverlay.setSurfaceColorsF(tmpSurfaceOverlay.getSurfaceColorsF());
		surfaceOverlay.setTexCoordsF(tmpSurfaceOverlay.getTexCoordsF());
		surfaceOverlay.setTextureImage(tmpSurfaceOverlay.getTextureImage());
		
		//forward the overlay type
		surfaceOverlay.getSurfaceOverlay().setOverlayType(tmpSurfaceOverlay.getSurfaceOverlay().getOverlayType());
		

		/* Processing of stored triangle bits. */
		if (triangleBitArray != null) {

			boolean[] disabledTriangles = null;
			// For subtype 111 the bit array covers all triangles, e.g. 300 indices give 100
			// triangles. Other subtypes store bits per grid cell, which are then mapped onto the
			// generated triangles.
			if (oldImageSubType == 111) {
				//in this case the total length of the triangle bit array is the number of all triangles
				int triangleCount = surfaceOverlay.getAllIndices().length / 3;
				disabledTriangles = ProFaceImageReader.getDisabledTriangleArray(triangleCount, triangleBitArray);
			} else {
				disabledTriangles = ProFaceImageReader.getDisabledTriangleArray(proFaceReader.getGridWidth(), proFaceReader.getGridHeight(), triangleBitArray);
				disabledTriangles = SurfaceGeometryGenerator.getDisabledTrianglesFromStoredTriangles(proFaceReader.getGridWidth(), proFaceReader.getGridHeight(), verticesAsPoint3f, disabledTriangles);
			}
		

			// This replaces the excluded triangles copied from the temporary overlay above.
			surfaceOverlay.setExcludedTriangles(disabledTriangles);
		}
		 
		// the surface scan image is no longer needed, the data now lives in the CSurfaceOverlay
		proFaceImage.setSurfaceScanImage(null);
		
		//remember where the file came from
		surfaceOverlay.getSurfaceOverlay().setOriginalFile(proFaceImage.getStringAttrib(CImage.AT_IMAGE_PATH));
		
		return true;
	}

	/**
	 * Creates a CImage from ProFace data.
	 * 
	 * @param proFaceData a byte array containing the pro face data
	 * @param surfaceOverlayType a surface overlay type according to the types defined in {@link SurfaceOverlay}
	 */
	public static CImage createCImageFrom(byte[] proFaceData, int surfaceOverlayType) {

		if (proFaceData == null) {
			// Null data is rejected at once rather than failing later inside the reader.
			throw new java.lang.NullPointerException();
		}

		ProFaceImageReader reader = new ProFaceImageReader(proFaceData);
		CSurfaceOverlay cSurfaceOverlay = createCSurfaceOverlayFrom(reader, null, surfaceOverlayType);
		if (cSurfaceOverlay == null) {
			return null;
		}

		// prepare columns
		ImageInfo imageInfo = new ImageInfo();
		imageInfo.setImageType(CImage.TYPE_SURFACE_SCAN);
		imageInfo.setImageSubType(CImage.IST_SURFACE_SCAN_GENERIC);
		imageInfo.setImageFormat("pro");
		imageInfo.setImageDate(reader.getDate());
		imageInfo.setImageTime(reader.getTime());
		
		// create CImage
		CImage cImage = new CImage(imageInfo, null);
		cImage.addSurfaceOverlay(cSurfaceOverlay);
		cImage.setArrImage(reader.getTumbnailData());
		Matrix4d offset = reader.getOffset();
		if (offset != null) {
			Vector3d eulerAngles = new Vector3d();
			RxMatrixUtils.getEulerAngles(offset, eulerAngles);
			// Translation goes to attributes 301 to 303 and Euler angles to 304 to 306.
			cImage.replaceAttribute(CImage.AT_PF_OFFSET_X, offset.m03);
			cImage.replaceAttribute(CImage.AT_PF_OFFSET_Y, offset.m13);
			cImage.replaceAttribute(CImage.AT_PF_OFFSET_Z, offset.m23);
			cImage.replaceAttribute(CImage.AT_PF_OFFSET_ROT_X, eulerAngles.x);
			cImage.replaceAttribute(CImage.AT_PF_OFFSET_ROT_Y, eulerAngles.y);
			cImage.replaceAttribute(CImage.AT_PF_OFFSET_ROT_Z, eulerAngles.z);
		}
		// store the mesh grid dimensions
		cImage.replaceAttribute(CImage.AT_WIDTH, reader.getGridWidth());
		cImage.replaceAttribute(CImage.AT_HEIGHT, reader.getGridHeight());
		// set the serial number as image parameter
		LinkedList<ImageParam> imageParams = new LinkedList<ImageParam>();
		// Tag 0x1F4 is 500 decimal.
		final int PTAG_SENSOR_SERIAL_NUMBER = 0x1F4;
		ImageParam sensorSerialNumber = new ImageParam();
		sensorSerialNumber.setParamNumber(PTAG_SENSOR_SERIAL_NUMBER);
		sensorSerialNumber.setStringValue(reader.getSerialNumber());
		imageParams.add(sensorSerialNumber);
		cImage.setImageParams(imageParams);

		return cImage;
	}

	/**
	 * Creates and returns a CImage object from the given surface model data. 
	 * 
	 * @param surfaceOverlayType a surface overlay type according to the types defined in {@link SurfaceOverlay}
	 */
	public static CImage createCImageFrom(float[] verts, int[] inds, float[] normals, float[] colors, float[] textureCoordinates, BufferedImage textureImage, BufferedImage thumbnail, int surfaceOverlayType) {
		byte[] thumbAsByteArray = readAsByteArray(thumbnail);
		byte[] textureAsByteArray = readAsByteArray(textureImage);
		return createCImageFrom(verts, inds, normals, colors, textureCoordinates, textureAsByteArray, thumbAsByteArray, surfaceOverlayType);
	}

	/**
	 * Creates and returns a CImage object from the given surface model data. 
	 * 
	 * @param surfaceOverlayType a surface overlay type according to the types defined in {@link SurfaceOverlay}
	 */
	public static CImage createCImageFrom(float[] verts, int[] inds, float[] normals, float[] colors, float[] textureCoordinates, byte[] textureAsByteArray, byte[] thumbAsByteArray, int surfaceOverlayType) {

		if (verts == null) {
			throw new java.lang.NullPointerException();
		}

		CSurfaceOverlay cSurfaceOverlay = createCSurfaceOverlayFrom(verts, inds, normals, colors, textureCoordinates, textureAsByteArray, surfaceOverlayType);
		if (cSurfaceOverlay == null) {
			return null;
		}

		// prepare columns
		ImageInfo imageInfo = new ImageInfo();
		imageInfo.setImageType(CImage.TYPE_SURFACE_SCAN);
		imageInfo.setImageSubType(CImage.IST_SURFACE_SCAN_GENERIC);

		// create CImage
		CImage cImage = new CImage(imageInfo, null);
		cImage.addSurfaceOverlay(cSurfaceOverlay);
		cImage.setArrImage(thumbAsByteArray);
		return cImage;
	}

	/**
	 * Creates a CImage with a gridded surface overlay from a rendering snapshot.
	 */
	public static CImage createCImageFromRenderingSnapshot(int snapshotWidth, int snapshotHeight, Point3f[] vertices, boolean[] disabledTriangles, BufferedImage textureImage, BufferedImage thumbnail) {
		ImageInfo imageInfo = new ImageInfo();
		imageInfo.setImageType(CImage.TYPE_SURFACE_SCAN);
		imageInfo.setImageSubType(CImage.IST_SURFACE_SCAN_GENERIC);

		CImage cImage = new CImage(imageInfo, null);
		CSurfaceOverlay surfaceOverlay = new CSurfaceOverlay(new SurfaceOverlay());
		surfaceOverlay.getSurfaceOverlay().setOverlayType(9);
		// Height comes before width here, the reverse of the call two lines below.
		SurfaceGeometryGenerator geometryCreator = new SurfaceGeometryGenerator(vertices, snapshotHeight, snapshotWidth);
		setModelDataFrom(geometryCreator, surfaceOverlay);
		boolean[] disabledTrianglesFinal = SurfaceGeometryGenerator.getDisabledTrianglesFromStoredTriangles(snapshotWidth, snapshotHeight, vertices, disabledTriangles);
		surfaceOverlay.setExcludedTriangles(disabledTrianglesFinal);
		surfaceOverlay.setTextureImage(readAsByteArray(textureImage));

		cImage.addSurfaceOverlay(surfaceOverlay);

		cImage.setArrImage(readAsByteArray(thumbnail));

		return cImage;
	}

	/**
	 * Loads the given file format and forwards all data to the given {@link CSurfaceOverlay} object.
	 * 
	 * @param csurf
	 * @return false if the given object is null, or something goes wrong during loading. true if everything
	 * finishes without problems.
	 */
	public static boolean loadCSurfaceOverlayFromOrigFile(CSurfaceOverlay csurf, String fileName, byte[] stlBytes) {

		if (fileName == null || csurf == null) {
			return false;
		}

		String file = fileName.trim().toLowerCase(Locale.ROOT);

		String[] fileParts = file.split("\\.");
		// The extension is the text after the last dot, e.g. " Model.STL" gives ".stl". A name
		// without a dot becomes its own extension, so "stl" still matches.
		String fileExtension = "." + ((fileParts.length > 0) ? fileParts[fileParts.length - 1] : "unknown");

		// endsWith is used, so any extension ending in one of these letters, like ".xstl", is
		// accepted too.
		if (fileExtension.endsWith("stl") || fileExtension.endsWith("stlo") || fileExtension.endsWith("obj") || fileExtension.endsWith("ply")) {

			ObjectData data = null;
			try {
				if (stlBytes != null && stlBytes.length > 0) {
					data = ObjectLoader.load(stlBytes, null, fileExtension, (fileName != null) ? new File(fileName) : null);
				} else {
					String filepath = csurf.getSurfaceOverlay().getOriginalFile();
					data = ObjectLoader.load(filepath);
				}

				float[] verts = data.getVertices();
				int[] inds = data.getIndices();
				float[] normals = data.getNormals();
				float[] colors = data.getColors();
				float[] texCoords = data.getTextureCoordinates();
				byte[] texImage = data.getTextureImage();

				createCSurfaceOverlayFrom(verts, inds, normals, colors, texCoords, texImage, csurf);

			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}

		} else {
			RxLogWriter.LOG.info("Exception trying to load unknown file format: " + fileName);
		}

		if (csurf.getVerticesF() == null || csurf.getVerticesF().length <= 0) {
			return false;
		} else {
			return true;
		}
	}



	/**
	 * Creates and returns a {@link CImage} object from the given file data.
	 * If the file format is unknown, or the loading fails for any other reason, this method returns null.
	 * 
	 * @param fileExtension the extension of the file format
	 * @param surfaceOverlayType a surface overlay type according to the types defined in {@link SurfaceOverlay}
	 */
	public static CImage loadCImageFromOrigFile(byte[] stlBytes, byte[] textureBytes, String fileExtension, int surfaceOverlayType, File origFile) {

		// fileExtension must not be null.
		if (fileExtension.endsWith("stl") || fileExtension.endsWith("stlo") || fileExtension.endsWith("obj") || fileExtension.endsWith("ply")) {


			ObjectData data = null;
			try {

				if (stlBytes != null && stlBytes.length > 0) {
					data = ObjectLoader.load(stlBytes, textureBytes, fileExtension, origFile);
					// No thumbnail is passed, so the created image has no thumbnail data.
					return createCImageFrom(data.getVertices(), data.getIndices(), data.getNormals(), data.getColors(), data.getTextureCoordinates(), data.getTextureImage(),
							null, surfaceOverlayType);

				} else {
					RxLogWriter.LOG.info("Could not load model data, bytes missing...");
					return null;
				}

			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
				return null;
			}

		} else {

			RxLogWriter.LOG.info("Exception trying to load unknown file format: " + fileExtension);
			return null;
		}
	}

	/**
	 * Tries all supported file formats in turn.
	 * 
	 * @return an object array, element 0 is the created {@link CImage}, element 1 the file extension.
	 * Returns null if none of the supported formats could be loaded.
	 */
	public static Object[] loadCImageFromOrigFile(byte[] fileBytes, byte[] textureBytes, int surfaceOverlayType, File origFile) {

		// The formats are tried in this order, and the first that yields an image wins; its
		// extension is returned as element 1.
		String[] supportedFileTypes = {"stl","ply","stlo","obj"};
		for (String ext : supportedFileTypes) {
			CImage cimage = loadCImageFromOrigFile(fileBytes, textureBytes, ext, surfaceOverlayType, origFile);
			if (cimage != null) {
				Object[] retval = new Object[2];
				retval[0] = cimage;
				retval[1] = ext;
				return retval;
			}
		}
		
		return null;
	}
	
	/**
	 * Creates and returns a {@link CImage} object from the given file.
	 * If the file format is unknown, or the loading fails for any other reason, this method returns null.
	 * 
	 * @param filePath the complete file path + file name
	 * @param surfaceOverlayType a surface overlay type according to the types defined in {@link SurfaceOverlay}
	 */
	public static CImage loadCImageFromOrigFile(String filePath, int surfaceOverlayType) {
	
		ObjectData data=null;
		try {
			data = ObjectLoader.load(filePath);
		} catch (UnsupportedFileFormat unsupportedException) {
			//format not supported.
			RxLogWriter.LOG.info("Exception trying to load unknown file format:");
			RxLogWriter.LOG.info(unsupportedException.toString());
		} catch (Exception loadException) {
			RxLogWriter.LOG.info("Could not load model data.");
		}
		// Every load failure ends here as null; the exception details are only logged.
		if (data == null) {
			return null;
		}

		CImage cimage = null;
		try {
			cimage = createCImageFrom(data.getVertices(), data.getIndices(), data.getNormals(), data.getColors(), data.getTextureCoordinates(), data.getTextureImage(),
					null, surfaceOverlayType);
		} catch (Exception e) {
			RxLogWriter.LOG.info("Could not create CImage from loaded file.");
		}
		
		return cimage;
	}


	/**
	 * Creates a CSurfaceOverlay from the given {@link ProFaceImageReader} object.
	 * If {@link ProFaceImageReader} does not contain at least three vertices, this method returns null.
	 * 
	 * @param reader
	 * @param textureCoordinates the texture coordinates to assign to the mesh, used for grids of height 1. Can be null.
	 * @param surfaceOverlayType a surface overlay type according to the types defined in {@link SurfaceOverlay}; only 4, 8 and 9 are accepted
	 */
	private static CSurfaceOverlay createCSurfaceOverlayFrom(final ProFaceImageReader reader, TexCoord2f[] textureCoordinates, int surfaceOverlayType) {

		//check if we are dealing with a valid surface overlay type
		if (surfaceOverlayType != 4 && 
				surfaceOverlayType != 8 &&
				surfaceOverlayType != 9) {
			throw new IllegalArgumentException();
		}
		
		final Point3f[] verticesAsPoint3f = reader.getMeshF();
		if (verticesAsPoint3f == null || verticesAsPoint3f.length < 3) {
			return null;
		}

		boolean[] disabledTriangles = reader.getDisabledTriangleArray();

		SurfaceGeometryGenerator geometryCreator = null;

		int gridHeight = reader.getGridHeight();
		/*
		 * If the height of the layout grid is 3, each three vertices become a triangle.
		 */
		if (gridHeight == 3) {
			geometryCreator = new SurfaceGeometryGenerator(verticesAsPoint3f);
		} else {
			/*
			 * Adjust the stored disabled triangles to the grid.
			 */

			if (disabledTriangles != null) {
				disabledTriangles = SurfaceGeometryGenerator.getDisabledTrianglesFromStoredTriangles(reader.getGridWidth(), reader.getGridHeight(), verticesAsPoint3f, disabledTriangles);
			}

			if(gridHeight == 1) {

				// a single layer: use the given texture coordinates, no colors
				float[] colorAsFloatArray =  null;
				geometryCreator = new SurfaceGeometryGenerator(verticesAsPoint3f, textureCoordinates, colorAsFloatArray);
			} else {

				/*
				 * Derive the triangles from the width and height of the grid.
				 */


				geometryCreator = new SurfaceGeometryGenerator(verticesAsPoint3f, reader.getGridHeight(), reader.getGridWidth());
			}
		}

		CSurfaceOverlay surfaceOverlay = new CSurfaceOverlay(new SurfaceOverlay());
		surfaceOverlay.getSurfaceOverlay().setOverlayType(surfaceOverlayType);

		setModelDataFrom(geometryCreator, surfaceOverlay);

		surfaceOverlay.setExcludedTriangles(disabledTriangles);

		surfaceOverlay.setTextureImage(reader.getTextureImageData());

		return surfaceOverlay;
	}

	/**
	 * Creates a new CSurfaceOverlay of the given type from the given model data.
	 * 
	 * @param surfaceOverlayType a surface overlay type according to the types defined in {@link SurfaceOverlay}
	 */
	private static CSurfaceOverlay createCSurfaceOverlayFrom(float[] verts, int[] inds, float[] normals, float[] colors, float[] textureCoordinates, byte[] textureImage, int surfaceOverlayType) {
		CSurfaceOverlay surfaceOverlay = new CSurfaceOverlay(new SurfaceOverlay());
		surfaceOverlay.getSurfaceOverlay().setOverlayType(surfaceOverlayType);
		return createCSurfaceOverlayFrom(verts, inds, normals, colors, textureCoordinates, textureImage, surfaceOverlay);
	}

	private static CSurfaceOverlay createCSurfaceOverlayFrom(float[] verts, int[] inds, float[] normals, float[] colors, float[] textureCoordinates, byte[] textureImage, CSurfaceOverlay surfaceOverlay) {

		// With indices, the arrays are stored as given and normals are generated only when
		// missing. Without indices, the vertices are handed to the generator as a plain list.
		if (inds != null && inds.length > 0) {

			if (normals == null || normals.length == 0) {
				//we have indices, but no normals...generate them
				normals = RxNormalGenerator.generateNormals(verts, inds, true);
			}

			surfaceOverlay.setVerticesF(verts);
			surfaceOverlay.setNormalsF(normals);
			surfaceOverlay.setAllIndices(inds);
			surfaceOverlay.setTexCoordsF(textureCoordinates);
			surfaceOverlay.setSurfaceColorsF(colors);
		} else {
			// verts is read as xyz triples; a trailing one or two floats are dropped, e.g. length
			// 10 gives 3 vertices.
			Point3f[] vertices = new Point3f[verts.length / 3];
			int n = 0;
			for (int i = 0; i < vertices.length; i++) {
				vertices[i] = new Point3f(verts[n++], verts[n++], verts[n++]);
			}


			TexCoord2f[] convertedTextureCoordinates = null;
			// forward
			if(textureCoordinates != null) {
				int tcs = textureCoordinates.length / 2;
				convertedTextureCoordinates = new TexCoord2f[tcs];
				for(int i = 0; i < tcs; i++) {
					convertedTextureCoordinates[i] = new TexCoord2f(textureCoordinates[i * 2], textureCoordinates[i * 2 + 1]);
				}
			}

			SurfaceGeometryGenerator geometryCreator = new SurfaceGeometryGenerator(vertices, convertedTextureCoordinates, colors);

			setModelDataFrom(geometryCreator, surfaceOverlay);
		}

		// The texture image is always overwritten, also with null.
		surfaceOverlay.setTextureImage(textureImage);

		return surfaceOverlay;
	}

	/**
	 * Setting vertices, normals, triangle indices, texture coordinates and colors
	 * to the given CSurfaceOverlay object.
	 * 
	 * @param geometryCreator 
	 * @param surfaceOverlay
	 */
	private static void setModelDataFrom(SurfaceGeometryGenerator geometryCreator, CSurfaceOverlay surfaceOverlay) {

		/* Set the surface overlay's vertices */
		Point3f[] verticesAsPoint3f = geometryCreator.getMesh();
		// Each point becomes three consecutive floats, e.g. vertex 2 fills entries 6, 7 and 8.
		float[] vertices = new float[3 * verticesAsPoint3f.length];
		Point3f vertex;
		for(int i = 0; i < verticesAsPoint3f.length; i++) {
			vertex = verticesAsPoint3f[i];
			vertices[3 * i] = vertex.x;
			vertices[3 * i + 1] = vertex.y;
			vertices[3 * i + 2] = vertex.z;
		}
		surfaceOverlay.setVerticesF(vertices);

		/* Set the surface overlay's normals. */
		Vector3f[] normalsAsVector3f = geometryCreator.getNormals();
		float[] normals = new float[3 * normalsAsVector3f.length];
		Vector3f normal;
		for(int i = 0; i < normalsAsVector3f.length; i++) {
			normal = normalsAsVector3f[i];
			normals[3 * i] = normal.x;
			normals[3 * i + 1] = normal.y;
			normals[3 * i + 2] = normal.z;
		}
		surfaceOverlay.setNormalsF(normals);

		/* Set all indices. */
		surfaceOverlay.setAllIndices(geometryCreator.getAllIndices());

		/* Set the texture coordinates of the loaded surface overlay. */
		TexCoord2f[] textureCoordinates = geometryCreator.getTextureCoordinates();
		// Existing texture coordinates on the overlay are kept when the generator has none, but
		// colors are always overwritten.
		if(textureCoordinates != null) {
			float[] textureCoordinatesF = new float[textureCoordinates.length * 2];
			int j = 0;
			for(int i = 0; i < textureCoordinates.length; i++) {
				textureCoordinatesF[j++] = textureCoordinates[i].x;
				textureCoordinatesF[j++] = textureCoordinates[i].y;
			}
			surfaceOverlay.setTexCoordsF(textureCoordinatesF);
		}

		surfaceOverlay.setSurfaceColorsF(geometryCreator.getColors());
	}

	/**
	 * Returns the given image as a PNG encoded byte array.
	 * 
	 * @param bufferedImage The image as BufferedImage 
	 * @return The image as PNG encoded byte array, or null if encoding fails
	 */
	private static byte[] readAsByteArray(BufferedImage bufferedImage) {
		byte[] imageAsByteArray = null;
		try {
			// Any encoding exception is logged and gives null, so callers must accept a null
			// image.
			imageAsByteArray = ImageTools.getImageAsByteArr(bufferedImage, "png");
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}
		return imageAsByteArray;
	}

	/**
	 * Creates a new ID using the system's nano time.
	 */
	public static int getNewId() {
		// The cast keeps only the low 32 bits of the nanosecond counter, and negative values are
		// negated. Two calls close together can still return the same ID.
		int id = (int) System.nanoTime();
		if (id < 0) {
			id *= -1;
		}
		return id;
	}


	/**
	 * Takes an ortho case CImage and converts its measurement groups (group type 6).
	 * For every point of a measurement found on one of the given surface scans, a new
	 * {@link AnnotationVertex} is added to the measurement's {@link CAnnotation} and the
	 * point annotation is marked as deleted.
	 * If all points of a measurement belong to the same surface scan, a copy of the
	 * measurement is added to that scan and the original is marked as deleted.
	 * 
	 * @param orthoCase
	 * @param surfaceScans
	 */
	public static void convertOrthoCaseMeasurements(CImage orthoCase, CImage... surfaceScans) {
		LinkedList<CAnnotation> annotations = orthoCase.getCAnnotations();
		if(annotations != null && orthoCase.getImageGroupsOwned() != null) {
			for(CImageGroup annotationGroup : orthoCase.getImageGroupsOwned()) {
				// Only measurement groups (type 6) with a master element are handled.
				if(annotationGroup.getGroupType() == 6 && annotationGroup.getMasterElement() != null) {	
					// find the CAnnotation describing this measurement
					CAnnotation orthoCaseMeasurement = null;
					for(CAnnotation tempAnnotation : annotations) {
						if(tempAnnotation.getAnnotationID() == annotationGroup.getMasterElement().getAnnotationID()) {
							orthoCaseMeasurement = tempAnnotation;
							break;
						}
					}
					if(orthoCaseMeasurement != null) {
						// this set contains every surface scan that 
						// owns one or more points related to this measurement
						HashSet<CImage> pointOwners = new HashSet<CImage>();
						for(ImageGroupElem elem : annotationGroup.getSubElements()) {
							for(CImage model : surfaceScans) {
								if(elem.getImageID() == model.getImageID()) { 
									for(CAnnotation poiAnnotation : model.getCAnnotations()) {
										if(poiAnnotation.getAnnotationID() == elem.getAnnotationID()) {
											// the actual conversion happens here:
											// we create a new vertex from the POI and add it to the annotation
											AnnotationVertex vertex = new AnnotationVertex();
											// Coordinates are scaled by 1000 and truncated toward
											// zero, e.g. 1.2345 becomes 1234.
											vertex.setX((int) (poiAnnotation.getAnnotation().getDx1()*1000));
											vertex.setY((int) (poiAnnotation.getAnnotation().getDy1()*1000));
											vertex.setZ((int) (poiAnnotation.getAnnotation().getDz1()*1000));
											// Each matching scan must own at least one surface
											// overlay; getFirst throws on an empty list.
											vertex.setSurfaceOverlayID(model.getCSurfaceOverlays().getFirst().getSurfaceOverlay().getSurfaceOverlayID());
											orthoCaseMeasurement.addVertex(vertex);
											poiAnnotation.setDeleted();
											pointOwners.add(model);
											// Only the first annotation with a matching ID in each
											// scan is converted.
											break;
										}
									}
								}
							}
						}
						// Measurements whose points lie on two or more scans stay on the ortho
						// case with their added vertices.
						if(pointOwners.size() == 1) {
							// this annotation has landmarks on only one surface scan --> move annotation to this scan
							CImage owner = (CImage) pointOwners.toArray()[0];
							CAnnotation newAnnotation = new CAnnotation(orthoCaseMeasurement);
							newAnnotation.getAnnotation().setImageID(owner.getImageID());
							owner.addAnnotation(newAnnotation);
							orthoCaseMeasurement.setDeleted(); // delete the original annotation of the ortho case
						}
						// The group is marked deleted whenever its measurement was found, even if
						// no point matched any scan.
						annotationGroup.setDeleted(); // mark the group as deleted
					}
				}
			}
		}
	}
}
