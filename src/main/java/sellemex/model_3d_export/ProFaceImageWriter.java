package sellemex.model_3d_export;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import ralradex.tools.RxLogWriter;

import sellemex.math.RxMatrixUtils;
import sellemex.types.ProFaceImageReader;
import sellemex.types.SurfaceModel;

/**
 * This class is a specific implementation of an image with multiple data inputs
 * It saves the mesh as doubles and the disabled triangle array as bytes
 */
public class ProFaceImageWriter {

	// delimiters for the tags
	private static final byte DELIMITER = '\n';
	private static final byte SPACE = ' ';

	// tags
	private static final String FACESCAN = "PROFACE";
	private static final String VERSION = "VERSION";
	private static final String VERSION_VALUE = "003";
	private static final String DATE = "DATE";
	private static final String TIME = "TIME";
	private static final String SERIAL_NUMBER = "SERIAL_NUMBER";
	private static final String GEO_GRID_WIDTH = "GEO_GRID_WIDTH";
	private static final String GEO_GRID_HEIGHT = "GEO_GRID_HEIGHT";
	private static final String GEO_POINT_SIZE = "GEO_POINT_SIZE";
	/**
	 * Byte size of one mesh record after GEO_START: one marker byte plus three 8-byte doubles, 1 +
	 * 3 * 8 = 25. Keep it in step with the loop in writeToStream.
	 */
	private static final String GEO_POINT_SIZE_VALUE = "25";
	private static final String OFFSET_X = "OFFSET_X";
	private static final String OFFSET_Y = "OFFSET_Y";
	private static final String OFFSET_Z = "OFFSET_Z";
	private static final String OFFSET_RX = "OFFSET_RX";
	private static final String OFFSET_RY = "OFFSET_RY";
	private static final String OFFSET_RZ = "OFFSET_RZ";
	
	private static final String TARGET_X = "TARGET_X";
	private static final String TARGET_Y = "TARGET_Y";
	private static final String TARGET_Z = "TARGET_Z";
	private static final String XRAY_TARGET_X = "XRAY_TARGET_X";
	private static final String XRAY_TARGET_Y = "XRAY_TARGET_Y";
	private static final String XRAY_TARGET_Z = "XRAY_TARGET_Z";
	private static final String DISABLED_TRIANGLE_ARRAY_SIZE = "DISABLED_TRIANGLE_ARRAY_SIZE";
	private static final String TEX_FORMAT = "TEX_FORMAT";
	private static final String TEX_FORMAT_VALUE = "PNG";
	private static final String TEX_SIZE = "TEX_SIZE";
	private static final String THUMB_FORMAT = "THUMB_FORMAT";
	private static final String THUMB_FORMAT_VALUE = "PNG";
	private static final String THUMB_SIZE = "THUMB_SIZE";

	private static final String GEO_START = "GEO_START";
	private static final String TEX_START = "TEX_START";
	private static final String THUMB_START = "THUMB_START";

	/**
	 * Write the face scan to a file
	 * 
	 * @param filename
	 *            The file name to write to
	 * @param sm
	 *            The SurfaceModel to write
	 * @return true unless the file could not be created or written
	 */
	public boolean writeFile(String filename, SurfaceModel sm) {
		// The rotation of the overlay offset is written as Euler angles (OFFSET_RX..RZ), and its
		// translation as the m03, m13 and m23 elements.
		Vector3d eulerAngles = new Vector3d();
		RxMatrixUtils.getEulerAngles(sm.getOverlayOffset(), eulerAngles);
		
		byte[] disabledArray = null;
		// Imported models build the bit array from their own disabled triangle array instead of
		// from the model.
		if(sm.getType().equals(SurfaceModel.SurfaceType.IMPORT_MODEL)) {
			//special case for imported model, use different disabled tri array
			disabledArray = ProFaceImageReader.getDisabledTriangleBitArray(sm.getDisabledTriangleArray());
		}else {
			disabledArray = ProFaceImageReader.getDisabledTriangleBitArray(sm);
		}
		
		// File export passes getVerticesForExport, so all-zero vertices become empty records. The
		// stream methods pass sm.getMesh() unchanged.
		return writeFile(filename, sm.getTexture(), sm.getThumbnail(), sm
				.getGridWidth(), sm.getGridHeight(), 
				getVerticesForExport(sm), disabledArray,
				sm.getOverlayOffset().m03, sm.getOverlayOffset().m13,
				sm.getOverlayOffset().m23, eulerAngles.x, eulerAngles.y,
				eulerAngles.z, sm.getDate(), sm.getTime(), sm
						.getSerialNumber(), sm.getTargetX(), sm.getTargetY(), sm
						.getTargetZ(), sm.getXRayTargetX(), sm.getXRayTargetY(), sm
								.getXRayTargetZ());
	}

	/**
	 * Write the face scan to a file, using the given offsets
	 * 
	 * @param filename
	 *            The file name to write to
	 * @param sm
	 *            The SurfaceModel to write
	 * @return true unless the file could not be created or written
	 */
	public boolean writeFile(String filename, SurfaceModel sm, 
			double offsetX, double offsetY, double offsetZ, double offsetRx, double offsetRy, double offsetRz) {
		Vector3d eulerAngles = new Vector3d();
		RxMatrixUtils.getEulerAngles(sm.getOverlayOffset(), eulerAngles);
		// Imported models build the bit array from their own disabled triangle array.
		byte[] disabledArray = null;
		if(sm.getType().equals(SurfaceModel.SurfaceType.IMPORT_MODEL)) {
			disabledArray = ProFaceImageReader.getDisabledTriangleBitArray(sm.getDisabledTriangleArray());
		}else {
			disabledArray = ProFaceImageReader.getDisabledTriangleBitArray(sm);
		}
		
		return writeFile(filename, sm.getTexture(), sm.getThumbnail(), sm
				.getGridWidth(), sm.getGridHeight(), 
				getVerticesForExport(sm), disabledArray,
				offsetX, offsetY,
				offsetZ, offsetRx, offsetRy,
				offsetRz, sm.getDate(), sm.getTime(), sm
						.getSerialNumber(), sm.getTargetX(), sm.getTargetY(), sm
						.getTargetZ(), sm.getXRayTargetX(), sm.getXRayTargetY(), sm
								.getXRayTargetZ());
	}

	/**
	 * Write the face scan to a file
	 * 
	 * @param filename
	 *            The file name to write to
	 * @param texImage
	 *            The texture data to write
	 * @param thumbImage
	 *            The thumbnail data to write
	 * @param gridWidth
	 *            The grid width of the mesh
	 * @param gridHeight
	 *            The grid height of the mesh
	 * @param mesh
	 *            The model mesh array in sequential array order
	 * @param disabledTriangles
	 *            The disabled triangles of the mesh in bit order
	 * @return true unless the file could not be created or written
	 */	
	public boolean writeFile(String filename, BufferedImage texImage,
			BufferedImage thumbImage, int gridWidth, int gridHeight,
			Point3f[] mesh, byte[] disabledTriangles, 
			double offsetX, double offsetY, double offsetZ, double offsetRx,
			double offsetRy, double offsetRz, int date, int time,
			String serialNumber, double targetX, double targetY,
			double targetZ, double xrayTargetX, double xrayTargetY,
			double xrayTargetZ ) {

		try {
			File f;
			f = new File(filename).getParentFile();
			// getParentFile is null for a bare file name. The mkdirs result is not checked; if the
			// folder is still missing, the FileOutputStream constructor throws and false is
			// returned.
			if (f != null) {
				f.mkdirs();
			}
			FileOutputStream fos = new FileOutputStream(filename);
			// writeToStream closes fos and rethrows its errors, so a failure partway through
			// also returns false.
			writeToStream(fos, texImage, thumbImage, gridWidth, gridHeight,
					mesh, disabledTriangles, offsetX, offsetY, offsetZ, offsetRx,
					offsetRy, offsetRz, date, time, serialNumber, targetX,
					targetY, targetZ, xrayTargetX, xrayTargetY, xrayTargetZ);
		} catch (Exception e) {
			RxLogWriter.LOG.info("ProFaceImageWriter:writeFile: Unable to save image to name "
					+ filename + ".", true);
			return false;
		}
		return true;
	}

	/**
	 * Replaces each vertex of the overlay that is 0 with a null point, so it is written as an empty point
	 * @param sm the SurfaceModel whose vertices are exported
	 * @return the vertex array
	 */
	private Point3f[] getVerticesForExport(SurfaceModel sm) {
		Point3f[] vertices = sm.getCSurfaceOverlay().getVerticesAsPoint3f();
		for(int i=0; i<vertices.length; i++) {
			// Only an exact 0,0,0 vertex matches. Such a point can never be stored as a valid
			// point by this method.
			if(vertices[i].x == 0F && vertices[i].y == 0F && vertices[i].z == 0F) {
				vertices[i] = null;
			}
		}
		return vertices;
	}
	
	/**
	 * Return current SurfaceModel as a byte array output stream
	 * 
	 * @param sm The SurfaceModel to write
	 * @return byte array
	 */
	public static byte[] getImageAsByteArray(SurfaceModel sm) {
		byte[] imgByteArray = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// writeToStream closes bus, and that flushes the 1 MB buffer into baos. toByteArray
			// must come after that call.
			BufferedOutputStream bus = new BufferedOutputStream(baos,
					1024 * 1024);
			writeToStream(bus, sm);
			imgByteArray = baos.toByteArray();
			RxLogWriter.LOG.debug("ProFaceImageWriter:byte array output stream count:"
					+ baos.size());
			baos.close();
		} catch (Exception e) {
			RxLogWriter.LOG.info("ProFaceImageWriter:getImageAsByteArray: Unable to save image to stream.",
					true);
		}
		// This is null when an exception occurs before, around or inside writeToStream.
		return imgByteArray;
	}

	/**
	 * Return current SurfaceModel as a byte array output stream
	 * 
	 * @param sm The SurfaceModel to write
	 * @param newThumb The new thumbnail to use
	 * @return byte array
	 */
	public static byte[] getImageAsByteArrayWithNewThumbImg(SurfaceModel sm,
			BufferedImage newThumb) {
		byte[] imgByteArray = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			BufferedOutputStream bus = new BufferedOutputStream(baos,
					1024 * 1024); 
			// This relies on writeToStream closing bus so the buffered bytes reach baos.
			writeToStreamWithUpdatedThumbImg(bus, sm, newThumb);
			imgByteArray = baos.toByteArray();
			baos.close();
		} catch (Exception e) {
			RxLogWriter.LOG.info("ProFaceImageWriter:getImageAsByteArray: Unable to save image to stream.",
					true);
		}
		return imgByteArray;
	}
	
	/**
	 * Write the face scan of the SurfaceModel sm to an OutputStream, using a new thumbnail
	 * image instead of the sm's thumbnail.
	 * 
	 * @param os The OutputStream to write to
	 * @param sm The SurfaceModel to write
	 * @param newThumb  image to write out as ProFace thumbnail image
	 */
	public static void writeToStreamWithUpdatedThumbImg(OutputStream os, 
			SurfaceModel sm, BufferedImage newThumb ) {
		
		Vector3d eulerAngles = new Vector3d();
		RxMatrixUtils.getEulerAngles(sm.getOverlayOffset(), eulerAngles);
		// The mesh is written unfiltered.
		byte[] disabledArray = null;
		if(sm.getType().equals(SurfaceModel.SurfaceType.IMPORT_MODEL)) {
			//special case for imported model, use different disabled tri array
			disabledArray = ProFaceImageReader.getDisabledTriangleBitArray(sm.getDisabledTriangleArray());
		}else {
			disabledArray = ProFaceImageReader.getDisabledTriangleBitArray(sm);
		}
		writeToStream(os, sm.getTexture(), newThumb, sm.getGridWidth(), 
					sm.getGridHeight(), sm.getMesh(), disabledArray, 
					sm.getOverlayOffset().m03, sm.getOverlayOffset().m13,
					sm.getOverlayOffset().m23, eulerAngles.x, 
					eulerAngles.y, eulerAngles.z, sm.getDate(), 
					sm.getTime(), sm.getSerialNumber(), sm.getTargetX(), 
					sm.getTargetY(), sm.getTargetZ(), sm.getXRayTargetX(),
					sm.getXRayTargetY(), sm.getXRayTargetZ());
	}
	
	/**
	 * Write the face scan from a SurfaceModel to an OutputStream
	 * 
	 * @param os
	 *            The OutputStream to write to
	 * @param sm
	 *            The SurfaceModel to write
	 */
	public static void writeToStream(OutputStream os, SurfaceModel sm) {
		Vector3d eulerAngles = new Vector3d();
		RxMatrixUtils.getEulerAngles(sm.getOverlayOffset(), eulerAngles);
		
		byte[] disabledArray = null;
		if(sm.getType().equals(SurfaceModel.SurfaceType.IMPORT_MODEL)) {
			
			//special case for imported model, use different disabled tri array
			disabledArray = ProFaceImageReader.getDisabledTriangleBitArray(sm.getDisabledTriangleArray());
		}else {
			disabledArray = ProFaceImageReader.getDisabledTriangleBitArray(sm);
		}
		
		writeToStream(os, sm.getTexture(), sm.getThumbnail(), sm.getGridWidth(), 
					sm.getGridHeight(), sm.getMesh(), disabledArray, 
					sm.getOverlayOffset().m03, sm.getOverlayOffset().m13,
					sm.getOverlayOffset().m23, eulerAngles.x, 
					eulerAngles.y, eulerAngles.z, sm.getDate(), 
					sm.getTime(), sm.getSerialNumber(), sm.getTargetX(), 
					sm.getTargetY(), sm.getTargetZ(), sm.getXRayTargetX(),
					sm.getXRayTargetY(), sm.getXRayTargetZ());
	}
	
	/**
	 * Write the face scan data to an OutputStream; the stream is closed afterwards
	 * 
	 * @param os
	 *            The OutputStream to write to
	 * @param texImage
	 *            The texture data to write
	 * @param thumbImage
	 *            The thumbnail data to write
	 * @param mesh
	 *            The model mesh array in sequential array order
	 * @param disabledTriangles
	 *            The disabled triangles of the mesh in bit order
	 */	
	public static void writeToStream(OutputStream os, BufferedImage texImage,
			BufferedImage thumbImage, int gridWidth, int gridHeight,
			Point3f[] mesh, byte[] disabledTriangles, 
			double offsetX, double offsetY, double offsetZ, double offsetRx,
			double offsetRy, double offsetRz, int date, int time,
			String serialNumber, double targetX, double targetY,
			double targetZ, double xrayTargetX, double xrayTargetY,
			double xrayTargetZ) {

		// Layout: ASCII lines of the form TAG SPACE value DELIMITER, then GEO_START and the binary
		// blocks. The order of lines and blocks is the format itself; reordering breaks parsing.
		DataOutputStream out = null;
		try {
			out = new DataOutputStream(os);

			// header
			out.write(FACESCAN.getBytes(), 0, FACESCAN.length());
			out.write(DELIMITER);

			// version
			out.write(VERSION.getBytes(), 0, VERSION.length());
			out.write(SPACE);
			out.write(VERSION_VALUE.getBytes(), 0, VERSION_VALUE.length());
			out.write(DELIMITER);

			// date
			String dateStr = String.valueOf(date);
			out.write(DATE.getBytes(), 0, DATE.length());
			out.write(SPACE);
			out.write(dateStr.getBytes(), 0, dateStr.length());
			out.write(DELIMITER);

			// time
			String timeStr = String.valueOf(time);
			out.write(TIME.getBytes(), 0, TIME.length());
			out.write(SPACE);
			out.write(timeStr.getBytes(), 0, timeStr.length());
			out.write(DELIMITER);

			// serial number
			out.write(SERIAL_NUMBER.getBytes(), 0, SERIAL_NUMBER.length());
			out.write(SPACE);
			out.write(serialNumber.getBytes(), 0, serialNumber.length());
			out.write(DELIMITER);

			// gridwidth
			out.write(GEO_GRID_WIDTH.getBytes(), 0, GEO_GRID_WIDTH.length());
			out.write(SPACE);
			out.write(String.valueOf(gridWidth).getBytes(), 0, String.valueOf(
					gridWidth).length());
			out.write(DELIMITER);

			// gridheight
			out.write(GEO_GRID_HEIGHT.getBytes(), 0, GEO_GRID_HEIGHT.length());
			out.write(SPACE);
			out.write(String.valueOf(gridHeight).getBytes(), 0, String.valueOf(
					gridHeight).length());
			out.write(DELIMITER);

			// point size
			out.write(GEO_POINT_SIZE.getBytes(), 0, GEO_POINT_SIZE.length());
			out.write(SPACE);
			out.write(GEO_POINT_SIZE_VALUE.getBytes(), 0,
					GEO_POINT_SIZE_VALUE.length());
			out.write(DELIMITER);

			// offset
			out.write(OFFSET_X.getBytes(), 0, OFFSET_X.length());
			out.write(SPACE);
			// String.valueOf(double) can give forms such as "1.0E-5", "NaN" or "Infinity".
			out.write(String.valueOf(offsetX).getBytes(), 0, String.valueOf(
					offsetX).length());
			out.write(DELIMITER);

			out.write(OFFSET_Y.getBytes(), 0, OFFSET_Y.length());
			out.write(SPACE);
			out.write(String.valueOf(offsetY).getBytes(), 0, String.valueOf(
					offsetY).length());
			out.write(DELIMITER);

			out.write(OFFSET_Z.getBytes(), 0, OFFSET_Z.length());
			out.write(SPACE);
			out.write(String.valueOf(offsetZ).getBytes(), 0, String.valueOf(
					offsetZ).length());
			out.write(DELIMITER);

			out.write(OFFSET_RX.getBytes(), 0, OFFSET_RX.length());
			out.write(SPACE);
			out.write(String.valueOf(offsetRx).getBytes(), 0, String.valueOf(
					offsetRx).length());
			out.write(DELIMITER);

			out.write(OFFSET_RY.getBytes(), 0, OFFSET_RY.length());
			out.write(SPACE);
			out.write(String.valueOf(offsetRy).getBytes(), 0, String.valueOf(
					offsetRy).length());
			out.write(DELIMITER);

			out.write(OFFSET_RZ.getBytes(), 0, OFFSET_RZ.length());
			out.write(SPACE);
			out.write(String.valueOf(offsetRz).getBytes(), 0, String.valueOf(
					offsetRz).length());
			out.write(DELIMITER);

			// target
			out.write(TARGET_X.getBytes(), 0, TARGET_X.length());
			out.write(SPACE);
			out.write(String.valueOf(targetX).getBytes(), 0, String.valueOf(
					targetX).length());
			out.write(DELIMITER);

			out.write(TARGET_Y.getBytes(), 0, TARGET_Y.length());
			out.write(SPACE);
			out.write(String.valueOf(targetY).getBytes(), 0, String.valueOf(
					targetY).length());
			out.write(DELIMITER);

			out.write(TARGET_Z.getBytes(), 0, TARGET_Z.length());
			out.write(SPACE);
			out.write(String.valueOf(targetZ).getBytes(), 0, String.valueOf(
					targetZ).length());
			out.write(DELIMITER);

			// xray target
			out.write(XRAY_TARGET_X.getBytes(), 0, XRAY_TARGET_X.length());
			out.write(SPACE);
			out.write(String.valueOf(xrayTargetX).getBytes(), 0, String.valueOf(
					xrayTargetX).length());
			out.write(DELIMITER);

			out.write(XRAY_TARGET_Y.getBytes(), 0, XRAY_TARGET_Y.length());
			out.write(SPACE);
			out.write(String.valueOf(xrayTargetY).getBytes(), 0, String.valueOf(
					xrayTargetY).length());
			out.write(DELIMITER);

			out.write(XRAY_TARGET_Z.getBytes(), 0, XRAY_TARGET_Z.length());
			out.write(SPACE);
			out.write(String.valueOf(xrayTargetZ).getBytes(), 0, String.valueOf(
					xrayTargetZ).length());
			out.write(DELIMITER);

			// disabled triangle array size
			out.write(DISABLED_TRIANGLE_ARRAY_SIZE.getBytes(), 0,
					DISABLED_TRIANGLE_ARRAY_SIZE.length());
			out.write(SPACE);
			// A null array is written as size 0 and no bytes follow later, so the size always
			// matches the block written after the mesh.
			if (disabledTriangles != null) {
				out.write(String.valueOf(disabledTriangles.length).getBytes(),
						0, String.valueOf(disabledTriangles.length).length());
			} else {
				out.write(String.valueOf(0).getBytes(), 0, String.valueOf(0)
						.length());
			}
			out.write(DELIMITER);

			// textype
			out.write(TEX_FORMAT.getBytes(), 0, TEX_FORMAT.length());
			out.write(SPACE);
			out.write(TEX_FORMAT_VALUE.getBytes(), 0,
					TEX_FORMAT_VALUE.length());
			out.write(DELIMITER);
			
			// texture data size
			out.write(TEX_SIZE.getBytes(), 0, TEX_SIZE.length());
			out.write(SPACE);
			// Both images are encoded before any binary data, because their byte counts must
			// appear in the header. A null result from getImageAsByteArr makes .length throw. The
			// catch block then closes the stream with only the header lines written so far.
			byte[] texBytes = getImageAsByteArr(texImage, TEX_FORMAT_VALUE.toLowerCase());
			String texFileSizeInBytes = String
					.valueOf(texBytes.length);
			out.write(texFileSizeInBytes.getBytes(), 0, texFileSizeInBytes
					.length());
			out.write(DELIMITER);

			byte[] thumbBytes = null;

			// thumbtype
			out.write(THUMB_FORMAT.getBytes(), 0, THUMB_FORMAT.length());
			out.write(SPACE);
			out.write(THUMB_FORMAT_VALUE.getBytes(), 0,
					THUMB_FORMAT_VALUE.length());
			out.write(DELIMITER);

			// thumbnail data size
			out.write(THUMB_SIZE.getBytes(), 0, THUMB_SIZE.length());
			out.write(SPACE);
			thumbBytes = getImageAsByteArr(thumbImage, THUMB_FORMAT_VALUE.toLowerCase());
			String thumbFileSizeInBytes = String
					.valueOf(thumbBytes.length);
			out.write(thumbFileSizeInBytes.getBytes(), 0, thumbFileSizeInBytes
					.length());
			out.write(DELIMITER);

			// GEO_START is followed by a SPACE, not a newline. The mesh records begin right after
			// that byte.
			out.write(GEO_START.getBytes(), 0, GEO_START.length());
			out.write(SPACE);
			// The header holds no point count. A null mesh writes no records, and the disabled
			// triangle bytes follow GEO_START directly.
			if (mesh != null) {
				RxLogWriter.LOG.debug("ProFaceImageWriter:writeToStream:writing float mesh array:"
						+ mesh.length);
				
				//write mesh
				for (int i = 0; i < mesh.length; i++) { 
					if (mesh[i] != null) {
						// -1 is written as the byte 0xFF.
						out.writeByte(-1); // valid point marker
						out.writeDouble(mesh[i].x);
						out.writeDouble(mesh[i].y);
						out.writeDouble(mesh[i].z);
					} else {
						// Empty points keep the full 25-byte size, so record i always starts i *
						// 25 bytes after GEO_START and its space (record 3 at byte 75).
						out.writeByte(0); // empty point marker
						out.writeDouble(0D);
						out.writeDouble(0D);
						out.writeDouble(0D);
					}
				}
			}
			//write disabledTriangles
			if(disabledTriangles != null) {
				// Raw bytes with no separator. Their count is the DISABLED_TRIANGLE_ARRAY_SIZE
				// value.
				out.write(disabledTriangles, 0, disabledTriangles.length);
			}

			// texture data
			out.write(TEX_START.getBytes(), 0, TEX_START.length());
			out.write(DELIMITER);
			out.write(texBytes, 0, texBytes.length);

			out.write(THUMB_START.getBytes(), 0, THUMB_START.length());
			out.write(DELIMITER);
			out.write(thumbBytes, 0, thumbBytes.length);
			// Closing out also closes os. Callers that wrap a ByteArrayOutputStream in a
			// BufferedOutputStream depend on this to flush it.
			out.close();
		} catch (Exception e) {
			// The exception is rethrown after closing, so callers can tell a failed write from a
			// complete one.
			RxLogWriter.LOG.catching(e);
			if (out != null) {
				try {
					out.close();
				} catch (IOException e1) {
				}
			}
			throw new RuntimeException(e);
		}
	}

	/**
	 * Get the Image as a byte array to write on the stream
	 * 
	 * @param image The image to convert
	 * @param format The image format to write to
	 * @return the image as a byte array, or null if no writer exists for the format
	 * @throws Exception
	 */
	public static byte[] getImageAsByteArr(BufferedImage image, String format)
			throws Exception {
		ImageWriter writer = null;
		ImageOutputStream ios = null;
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		// get all image writers for the given format
		Iterator iter = ImageIO.getImageWritersByFormatName(format);
		if (!iter.hasNext()) {
			RxLogWriter.LOG.info("ProFaceImageWriter:getImageAsByteArr:Unable to save image to "
					+ format + " file type.", true);
			// Inside writeToStream this null causes the write to abort through the catch block.
			return null;
		}
		writer = (ImageWriter) iter.next();

		// Only the jpg path converts the image. Callers in this class always pass "png".
		if (format.toLowerCase().equals("jpg")
				&& image.getType() == BufferedImage.TYPE_USHORT_GRAY) {
			// create a ColorModel that ImageWriter will accept
			ColorModel cm = new ComponentColorModel(ColorSpace
					.getInstance(ColorSpace.CS_GRAY), new int[] { 12 }, false,
					false, ColorModel.OPAQUE, DataBuffer.TYPE_USHORT);
			WritableRaster raster = cm.createCompatibleWritableRaster(image
					.getWidth(), image.getHeight());
			DataBufferUShort data = (DataBufferUShort) raster.getDataBuffer();
			short[] ds = data.getData();

			data = (DataBufferUShort) image.getRaster().getDataBuffer();
			short[] ss = data.getData();

			// Copies width * height shorts from the start of the source buffer without scaling.
			// The source must be a packed single-band ushort raster at least that long.
			System.arraycopy(ss, 0, ds, 0, ds.length);

			image = new BufferedImage(cm, raster, false, null);
		}
		ios = ImageIO.createImageOutputStream(os);
		writer.setOutput(ios);
		ImageWriteParam iwp = writer.getDefaultWriteParam();
		writer.write(null, new IIOImage(image, null, null), iwp);

		// ios must be flushed and closed before toByteArray so that all encoded bytes are in os.
		if (ios != null) {
			ios.flush();
			ios.close();
		}
		if (writer != null) {
			writer.dispose();
		}
		return os.toByteArray();
	}

	public static void main(String args[]) {
		new ProFaceImageWriter();
	}
}
