package sellemex.tools;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.ImageView;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import sellemex.iclient.IDicomServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageOp;
import sellemex.types.CStudy;
import sellemex.types.ImgContext;
import sellemex.types.RawImage;
import sellemex.types.RecordingsXML;
import sellemex.types.TransferImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import valroro.service.DcmImage;

/**
 * Image helpers used all over the client: pixel array access, creating, copying, scaling,
 * cropping, rotating, blurring and converting BufferedImages, reading and writing image bytes,
 * thumbnails and previews, and storing images through the imaging proxy.
 */
public class ImageTools {

	private static final int THREADS = Math.max(1, Runtime.getRuntime().availableProcessors());

	private ImageTools() {
	}

	// ------------------------------------------------------------------ pixel access

	/**
	 * Returns the bits per pixel of the image: 8 for 8 bit gray, the bits of the gray channel for
	 * 16 bit images (12 for a 12 bit gray image), 24 for RGB and 32 for ARGB.
	 */
	public static int getBitDepth(BufferedImage image) {
		ColorModel cm = image.getColorModel();
		if (cm instanceof IndexColorModel) {
			return 8;
		}
		if (cm.getNumComponents() == 1) {
			// a 12 bit gray image keeps 16 bit samples but has 12 significant bits
			return cm.getComponentSize(0);
		}
		return cm.getPixelSize();
	}

	/**
	 * Returns the number of bands of the raster (1 gray, 3 RGB, 4 ARGB).
	 */
	public static int getNumberOfBands(BufferedImage image) {
		return image.getRaster().getNumBands();
	}

	/**
	 * Returns the distance in data elements between two rows of the image.
	 */
	public static int getScanlineStride(BufferedImage image) {
		SampleModel sm = image.getRaster().getSampleModel();
		if (sm instanceof ComponentSampleModel) {
			return ((ComponentSampleModel) sm).getScanlineStride();
		}
		if (sm instanceof SinglePixelPackedSampleModel) {
			return ((SinglePixelPackedSampleModel) sm).getScanlineStride();
		}
		if (sm instanceof MultiPixelPackedSampleModel) {
			return ((MultiPixelPackedSampleModel) sm).getScanlineStride();
		}
		return image.getWidth();
	}

	/** The backing byte array of an 8 bit (or byte interleaved) image. */
	public static byte[] getArray8(BufferedImage image) {
		DataBuffer db = image.getRaster().getDataBuffer();
		if (db instanceof DataBufferByte) {
			return ((DataBufferByte) db).getData();
		}
		return null;
	}

	/** The backing short array of a 16 bit image. */
	public static short[] getArray16(BufferedImage image) {
		return getArray16(image.getRaster().getDataBuffer());
	}

	/** The backing short array of a 16 bit data buffer. */
	public static short[] getArray16(DataBuffer db) {
		if (db instanceof DataBufferUShort) {
			return ((DataBufferUShort) db).getData();
		}
		if (db instanceof DataBufferShort) {
			return ((DataBufferShort) db).getData();
		}
		return null;
	}

	/** The backing int array of a packed RGB/ARGB image. */
	public static int[] getArray24(BufferedImage image) {
		DataBuffer db = image.getRaster().getDataBuffer();
		if (db instanceof DataBufferInt) {
			return ((DataBufferInt) db).getData();
		}
		return null;
	}

	private static boolean isCompact(BufferedImage image, int elementsPerPixel) {
		WritableRaster r = image.getRaster();
		return r.getParent() == null && r.getSampleModelTranslateX() == 0 && r.getSampleModelTranslateY() == 0
				&& getScanlineStride(image) == image.getWidth() * elementsPerPixel;
	}

	/**
	 * The 8 bit pixels row after row without padding: the backing array itself when the raster
	 * is compact (so edits reach the image), else a copy.
	 */
	public static byte[] getContiguousArray8(BufferedImage image) {
		byte[] data = getArray8(image);
		if (data != null && image.getRaster().getNumBands() == 1 && isCompact(image, 1)) {
			return data;
		}
		int w = image.getWidth();
		int h = image.getHeight();
		int[] px = image.getRaster().getSamples(0, 0, w, h, 0, (int[]) null);
		byte[] out = new byte[w * h];
		for (int i = 0; i < out.length; i++) {
			out[i] = (byte) px[i];
		}
		return out;
	}

	/**
	 * The 16 bit pixels row after row without padding: the backing array itself when the raster
	 * is compact, else a copy.
	 */
	public static short[] getContiguousArray16(BufferedImage image) {
		short[] data = getArray16(image);
		if (data != null && isCompact(image, 1)) {
			return data;
		}
		int w = image.getWidth();
		int h = image.getHeight();
		int[] px = image.getRaster().getSamples(0, 0, w, h, 0, (int[]) null);
		short[] out = new short[w * h];
		for (int i = 0; i < out.length; i++) {
			out[i] = (short) px[i];
		}
		return out;
	}

	/**
	 * Three bytes per pixel, row after row. For a compact byte interleaved image this is the
	 * backing array (in the image's band order); for other images (packed int RGB) a copy in R, G,
	 * B order.
	 */
	public static byte[] getContiguousArray24(BufferedImage image) {
		byte[] data = getArray8(image);
		if (data != null && image.getRaster().getNumBands() == 3 && isCompact(image, 3)) {
			return data;
		}
		int w = image.getWidth();
		int h = image.getHeight();
		byte[] out = new byte[w * h * 3];
		int[] rgb = image.getRGB(0, 0, w, h, null, 0, w);
		for (int i = 0; i < rgb.length; i++) {
			out[i * 3] = (byte) (rgb[i] >> 16);
			out[i * 3 + 1] = (byte) (rgb[i] >> 8);
			out[i * 3 + 2] = (byte) rgb[i];
		}
		return out;
	}

	/**
	 * Splits the packed int pixels of the buffer into bytes: R, G, B per pixel.
	 */
	public static byte[] databufferIntToByte(DataBuffer db) {
		int[] data = ((DataBufferInt) db).getData();
		byte[] out = new byte[data.length * 3];
		for (int i = 0; i < data.length; i++) {
			out[i * 3] = (byte) (data[i] >> 16);
			out[i * 3 + 1] = (byte) (data[i] >> 8);
			out[i * 3 + 2] = (byte) data[i];
		}
		return out;
	}

	/**
	 * Packs R, G, B bytes into ints with the given alpha.
	 */
	public static void convertRGBBytesToInts(int[] dst, byte[] src, int alpha) {
		convertRGBBytesToInts(dst, src, alpha, false);
	}

	/**
	 * Packs three bytes per pixel into ints with the given alpha; with switchRgb the bytes are in
	 * B, G, R order (as in TYPE_3BYTE_BGR), else in R, G, B order.
	 */
	public static void convertRGBBytesToInts(int[] dst, byte[] src, int alpha, boolean switchRgb) {
		int n = Math.min(dst.length, src.length / 3);
		int a = (alpha & 0xff) << 24;
		for (int i = 0; i < n; i++) {
			int c0 = src[i * 3] & 0xff;
			int c1 = src[i * 3 + 1] & 0xff;
			int c2 = src[i * 3 + 2] & 0xff;
			dst[i] = switchRgb ? (a | (c2 << 16) | (c1 << 8) | c0) : (a | (c0 << 16) | (c1 << 8) | c2);
		}
	}

	/**
	 * Packs four bytes per pixel in A, B, G, R order (as in TYPE_4BYTE_ABGR) into ARGB ints.
	 */
	public static void convertARGBBytesToInts(int[] dst, byte[] src) {
		int n = Math.min(dst.length, src.length / 4);
		for (int i = 0; i < n; i++) {
			int a = src[i * 4] & 0xff;
			int b = src[i * 4 + 1] & 0xff;
			int g = src[i * 4 + 2] & 0xff;
			int r = src[i * 4 + 3] & 0xff;
			dst[i] = (a << 24) | (r << 16) | (g << 8) | b;
		}
	}

	/**
	 * Splits RGB ints into three shorts per pixel (R, G, B).
	 */
	public static void convertRGBIntToShorts(int[] src, short[] dst) {
		int n = Math.min(src.length, dst.length / 3);
		for (int i = 0; i < n; i++) {
			dst[i * 3] = (short) ((src[i] >> 16) & 0xff);
			dst[i * 3 + 1] = (short) ((src[i] >> 8) & 0xff);
			dst[i * 3 + 2] = (short) (src[i] & 0xff);
		}
	}

	// ------------------------------------------------------------------ creating and copying

	/**
	 * Creates a gray image: 8 bits or less as TYPE_BYTE_GRAY, more bits as a 16 bit buffer whose
	 * colour model has the given number of bits (e.g. 12).
	 */
	public static BufferedImage createGrayscaleImage(int width, int height, int bits) {
		if (bits <= 8) {
			return new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		}
		ColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), new int[] { bits }, false,
				false, ColorModel.OPAQUE, DataBuffer.TYPE_USHORT);
		WritableRaster raster = cm.createCompatibleWritableRaster(width, height);
		return new BufferedImage(cm, raster, false, null);
	}

	/**
	 * Creates an 8 bit gray image over the given pixels (not copied).
	 */
	public static BufferedImage createGrayscaleImage(int width, int height, byte[] data) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		byte[] dst = getArray8(image);
		System.arraycopy(data, 0, dst, 0, Math.min(dst.length, data.length));
		return image;
	}

	private static BufferedImage createGray16(int width, int height, short[] data, int bits) {
		ColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), new int[] { bits }, false,
				false, ColorModel.OPAQUE, DataBuffer.TYPE_USHORT);
		DataBufferUShort db = new DataBufferUShort(data, data.length);
		WritableRaster raster = Raster.createInterleavedRaster(db, width, height, width, 1, new int[] { 0 }, null);
		return new BufferedImage(cm, raster, false, null);
	}

	/**
	 * Creates a 16 bit gray image over the given pixels.
	 */
	public static BufferedImage createGrayscaleImage16(int width, int height, short[] data) {
		return createGray16(width, height, data, 16);
	}

	/**
	 * Creates a 12 bit gray image over the given pixels (volume data range 0..4095).
	 */
	public static BufferedImage createGrayscaleImage3(int width, int height, short[] data) {
		return createGray16(width, height, data, 12);
	}

	/**
	 * Creates an empty image with the colour model and size of the given one.
	 */
	public static BufferedImage createCompatibleImage(BufferedImage image) {
		return createCompatibleImage(image, image.getWidth(), image.getHeight());
	}

	/**
	 * Creates an empty image with the colour model and sample layout of the given one and the given size.
	 */
	public static BufferedImage createCompatibleImage(BufferedImage image, int width, int height) {
		ColorModel cm = image.getColorModel();
		WritableRaster raster = image.getRaster().createCompatibleWritableRaster(width, height);
		return new BufferedImage(cm, raster, cm.isAlphaPremultiplied(), null);
	}

	/**
	 * Returns a copy of the image with its own pixels.
	 */
	public static BufferedImage createCopy(BufferedImage image) {
		return deepCopy(image);
	}

	/**
	 * Returns a copy of the image with its own pixels and the same colour model.
	 */
	public static BufferedImage deepCopy(BufferedImage image) {
		if (image == null) {
			return null;
		}
		ColorModel cm = image.getColorModel();
		WritableRaster raster = image.copyData(image.getRaster().createCompatibleWritableRaster());
		return new BufferedImage(cm, raster, cm.isAlphaPremultiplied(), null);
	}

	/**
	 * Copies the pixels of src into dst (created compatible to src when null or of another size)
	 * and returns dst. The bit depth is that of src.
	 */
	public static BufferedImage copyImageData(BufferedImage src, BufferedImage dst, int bitDepth) {
		if (src == null) {
			return dst;
		}
		if (dst == null || dst.getWidth() != src.getWidth() || dst.getHeight() != src.getHeight()
				|| dst.getRaster().getNumBands() != src.getRaster().getNumBands()
				|| dst.getRaster().getTransferType() != src.getRaster().getTransferType()) {
			dst = createCompatibleImage(src);
		}
		dst.getRaster().setRect(src.getRaster());
		return dst;
	}

	/** Copies the 8 bit pixels of src into dst. */
	public static void copyImageData8(BufferedImage src, BufferedImage dst) {
		dst.getRaster().setRect(src.getRaster());
	}

	/** Copies the 16 bit pixels of src into dst. */
	public static void copyImageData16(BufferedImage src, BufferedImage dst) {
		dst.getRaster().setRect(src.getRaster());
	}

	/**
	 * Scales a 16 bit gray image to an 8 bit gray image, dividing by the range of its bit depth.
	 */
	public static BufferedImage scale16to8(BufferedImage image) {
		int w = image.getWidth();
		int h = image.getHeight();
		int shift = getSignificantShift(image);
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		byte[] dst = getArray8(out);
		int[] px = image.getRaster().getSamples(0, 0, w, h, 0, (int[]) null);
		for (int i = 0; i < px.length; i++) {
			dst[i] = (byte) Math.min(255, px[i] >> shift);
		}
		return out;
	}

	/**
	 * The shift that brings the significant bits of a gray image to 8 bits: 16 bit samples hold
	 * 12 bit data unless a value is above 4095 (the rule of CDecodedImage.prepareImage).
	 */
	private static int getSignificantShift(BufferedImage image) {
		int bits = getBitDepth(image);
		if (bits == 16 && ImageStatistics.getMinMax(image, 16)[1] <= 4095) {
			bits = 12;
		}
		return Math.max(0, bits - 8);
	}

	/**
	 * Like scale16to8 but returns an RGB image with the gray in all three channels.
	 */
	public static BufferedImage scale16to8Int(BufferedImage image) {
		int w = image.getWidth();
		int h = image.getHeight();
		int shift = getSignificantShift(image);
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int[] dst = getArray24(out);
		int[] px = image.getRaster().getSamples(0, 0, w, h, 0, (int[]) null);
		for (int i = 0; i < px.length; i++) {
			int g = Math.min(255, px[i] >> shift);
			dst[i] = (g << 16) | (g << 8) | g;
		}
		return out;
	}

	/**
	 * Draws an 8 bit gray image into a colour image.
	 */
	public static void convertBW8toColor(BufferedImage src, BufferedImage dst) {
		Graphics2D g = dst.createGraphics();
		g.drawImage(src, 0, 0, null);
		g.dispose();
	}

	/**
	 * Turns an image with an index colour model into a plain one: gray palettes give a gray
	 * image, others RGB (ARGB with transparency). Other images come back unchanged.
	 */
	public static BufferedImage changeIndexToComponentCM(BufferedImage image) {
		if (image == null || !(image.getColorModel() instanceof IndexColorModel)) {
			return image;
		}
		IndexColorModel icm = (IndexColorModel) image.getColorModel();
		boolean gray = true;
		for (int i = 0; i < icm.getMapSize() && gray; i++) {
			gray = icm.getRed(i) == icm.getGreen(i) && icm.getGreen(i) == icm.getBlue(i);
		}
		int type = gray ? BufferedImage.TYPE_BYTE_GRAY
				: (icm.hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), type);
		if (gray) {
			int w = image.getWidth();
			int h = image.getHeight();
			int[] idx = image.getRaster().getSamples(0, 0, w, h, 0, (int[]) null);
			int[] vals = new int[idx.length];
			for (int i = 0; i < idx.length; i++) {
				vals[i] = icm.getRed(idx[i]);
			}
			out.getRaster().setSamples(0, 0, w, h, 0, vals);
		} else {
			Graphics2D g = out.createGraphics();
			g.drawImage(image, 0, 0, null);
			g.dispose();
		}
		return out;
	}

	/**
	 * Splits an RGB image into its Y, U and V planes (8 bit gray images each, U and V offset by
	 * 128).
	 */
	public static BufferedImage[] convertToYUV(BufferedImage src) {
		int w = src.getWidth();
		int h = src.getHeight();
		BufferedImage[] yuv = new BufferedImage[] { new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY),
				new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY), new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY) };
		byte[] y = getArray8(yuv[0]);
		byte[] u = getArray8(yuv[1]);
		byte[] v = getArray8(yuv[2]);
		int[] rgb = src.getRGB(0, 0, w, h, null, 0, w);
		for (int i = 0; i < rgb.length; i++) {
			int r = (rgb[i] >> 16) & 0xff;
			int g = (rgb[i] >> 8) & 0xff;
			int b = rgb[i] & 0xff;
			double yy = 0.299 * r + 0.587 * g + 0.114 * b;
			y[i] = (byte) clamp255(yy);
			u[i] = (byte) clamp255((b - yy) * 0.492 + 128);
			v[i] = (byte) clamp255((r - yy) * 0.877 + 128);
		}
		return yuv;
	}

	/**
	 * Joins Y, U and V planes made by convertToYUV into an RGB image.
	 */
	public static BufferedImage convertFromYUV(BufferedImage y, BufferedImage u, BufferedImage v) {
		int w = y.getWidth();
		int h = y.getHeight();
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int[] dst = getArray24(out);
		byte[] yy = getContiguousArray8(y);
		byte[] uu = getContiguousArray8(u);
		byte[] vv = getContiguousArray8(v);
		for (int i = 0; i < dst.length; i++) {
			double Y = yy[i] & 0xff;
			double U = ((uu[i] & 0xff) - 128) / 0.492;
			double V = ((vv[i] & 0xff) - 128) / 0.877;
			int r = clamp255(Y + V);
			int b = clamp255(Y + U);
			int g = clamp255((Y - 0.299 * r - 0.114 * b) / 0.587);
			dst[i] = (r << 16) | (g << 8) | b;
		}
		return out;
	}

	private static int clamp255(double d) {
		return (int) Math.max(0, Math.min(255, d + 0.5));
	}

	/**
	 * Shifts an RGB colour (channels 0..1) from daylight (6500 K) towards the colour temperature
	 * temp; scale (0..1) weighs the shift. Returns the new channels in 0..1.
	 */
	public static double[] convertTemp(double[] rgb, double temp, double scale) {
		double[] target = kelvinToRgb(temp);
		double[] white = kelvinToRgb(6500);
		double[] out = new double[3];
		for (int i = 0; i < 3; i++) {
			double factor = white[i] > 0 ? target[i] / white[i] : 1.0;
			double shifted = rgb[i] * factor;
			out[i] = Math.max(0.0, Math.min(1.0, rgb[i] + (shifted - rgb[i]) * scale));
		}
		return out;
	}

	/** Approximate colour of a black body at the temperature, channels 0..1. */
	private static double[] kelvinToRgb(double kelvin) {
		double t = kelvin / 100.0;
		double r;
		double g;
		double b;
		if (t <= 66) {
			r = 255;
			g = 99.4708025861 * Math.log(t) - 161.1195681661;
			b = t <= 19 ? 0 : 138.5177312231 * Math.log(t - 10) - 305.0447927307;
		} else {
			r = 329.698727446 * Math.pow(t - 60, -0.1332047592);
			g = 288.1221695283 * Math.pow(t - 60, -0.0755148492);
			b = 255;
		}
		return new double[] { Math.max(0, Math.min(255, r)) / 255.0, Math.max(0, Math.min(255, g)) / 255.0,
				Math.max(0, Math.min(255, b)) / 255.0 };
	}

	// ------------------------------------------------------------------ lookups

	/**
	 * dst[i] = lut[src[i]] for 8 bit data, split over the processor cores.
	 */
	public static void byteLutThreaded(final byte[] src, final byte[] dst, final byte[] lut) {
		runParts(src.length, (from, to) -> {
			for (int i = from; i < to; i++) {
				dst[i] = lut[src[i] & 0xff];
			}
		});
	}

	/**
	 * dst[i] = lut[src[i]] for 16 bit data, split over the processor cores.
	 */
	public static void shortLutThreaded(final short[] src, final short[] dst, final short[] lut) {
		runParts(src.length, (from, to) -> {
			for (int i = from; i < to; i++) {
				int v = src[i] & 0xffff;
				dst[i] = v < lut.length ? lut[v] : lut[lut.length - 1];
			}
		});
	}

	private interface Part {
		void run(int from, int to);
	}

	private static void runParts(int length, Part part) {
		int parts = length < 65536 ? 1 : THREADS;
		if (parts == 1) {
			part.run(0, length);
			return;
		}
		ExecutorService pool = Executors.newFixedThreadPool(parts);
		try {
			ArrayList<Future<?>> futures = new ArrayList<Future<?>>();
			int chunk = (length + parts - 1) / parts;
			for (int p = 0; p < parts; p++) {
				final int from = p * chunk;
				final int to = Math.min(length, from + chunk);
				futures.add(pool.submit(() -> part.run(from, to)));
			}
			for (Future<?> f : futures) {
				f.get();
			}
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		} finally {
			pool.shutdown();
		}
	}

	// ------------------------------------------------------------------ blur

	/**
	 * Returns a blurred copy of the image: passes of a box blur of the given radius.
	 *
	 * @param border pixels at the edges left unblurred
	 */
	public static BufferedImage blurImage(BufferedImage image, int radius, int passes, int border) {
		BufferedImage out = deepCopy(image);
		WritableRaster r = out.getRaster();
		int w = out.getWidth();
		int h = out.getHeight();
		for (int b = 0; b < r.getNumBands(); b++) {
			int[] px = r.getSamples(0, 0, w, h, b, (int[]) null);
			boxBlur(px, w, h, radius, passes, border);
			r.setSamples(0, 0, w, h, b, px);
		}
		return out;
	}

	/**
	 * Blurs pixel bytes of size w x h in place: three bytes per pixel (R, G, B) when the array
	 * holds 3 * w * h bytes, else one gray byte per pixel. When an image is given its pixels are
	 * first read into the array.
	 */
	public static void blurImage(BufferedImage image, int radius, int passes, int border, byte[] data, int w, int h) {
		blurImage(image, radius, passes, border, data, w, h, false);
	}

	/**
	 * Like blurImage(image, radius, passes, border, data, w, h); with writeBack the blurred
	 * pixels are also written into the image.
	 */
	public static void blurImage(BufferedImage image, int radius, int passes, int border, byte[] data, int w, int h,
			boolean writeBack) {
		int n = w * h;
		int channels = data != null && data.length >= n * 3 ? 3 : 1;
		if (data == null) {
			data = new byte[n * channels];
		}
		if (image != null) {
			if (channels == 3) {
				int[] rgb = image.getRGB(0, 0, w, h, null, 0, w);
				for (int i = 0; i < n; i++) {
					data[i * 3] = (byte) (rgb[i] >> 16);
					data[i * 3 + 1] = (byte) (rgb[i] >> 8);
					data[i * 3 + 2] = (byte) rgb[i];
				}
			} else {
				int[] px = image.getRaster().getSamples(0, 0, w, h, 0, (int[]) null);
				for (int i = 0; i < n; i++) {
					data[i] = (byte) px[i];
				}
			}
		}
		int[] px = new int[n];
		for (int c = 0; c < channels; c++) {
			for (int i = 0; i < n; i++) {
				px[i] = data[i * channels + c] & 0xff;
			}
			boxBlur(px, w, h, radius, passes, border);
			for (int i = 0; i < n; i++) {
				data[i * channels + c] = (byte) px[i];
			}
		}
		if (writeBack && image != null) {
			if (channels == 3) {
				int[] rgb = new int[n];
				convertRGBBytesToInts(rgb, data, 255);
				image.setRGB(0, 0, w, h, rgb, 0, w);
			} else {
				for (int i = 0; i < n; i++) {
					px[i] = data[i] & 0xff;
				}
				image.getRaster().setSamples(0, 0, w, h, 0, px);
			}
		}
	}

	/**
	 * Blurs 16 bit data of size w x h in place.
	 */
	public static void blurImage(short[] data, int w, int h, int radius, int passes, int border) {
		int[] px = new int[w * h];
		for (int i = 0; i < px.length; i++) {
			px[i] = data[i] & 0xffff;
		}
		boxBlur(px, w, h, radius, passes, border);
		for (int i = 0; i < px.length; i++) {
			data[i] = (short) px[i];
		}
	}

	/**
	 * Blurs 16 bit data of size w x h from src into dst (src stays unchanged).
	 */
	public static void blurImage(short[] src, short[] dst, int w, int h, int radius, int passes) {
		System.arraycopy(src, 0, dst, 0, Math.min(src.length, dst.length));
		blurImage(dst, w, h, radius, passes, 0);
	}

	private static void boxBlur(int[] px, int w, int h, int radius, int passes, int border) {
		if (radius <= 0 || w <= 0 || h <= 0) {
			return;
		}
		int[] tmp = new int[px.length];
		for (int p = 0; p < Math.max(1, passes); p++) {
			// horizontal
			for (int y = 0; y < h; y++) {
				long sum = 0;
				int row = y * w;
				for (int x = -radius; x <= radius; x++) {
					sum += px[row + Math.max(0, Math.min(w - 1, x))];
				}
				for (int x = 0; x < w; x++) {
					tmp[row + x] = (int) (sum / (2 * radius + 1));
					sum += px[row + Math.min(w - 1, x + radius + 1)] - px[row + Math.max(0, x - radius)];
				}
			}
			// vertical
			for (int x = 0; x < w; x++) {
				long sum = 0;
				for (int y = -radius; y <= radius; y++) {
					sum += tmp[Math.max(0, Math.min(h - 1, y)) * w + x];
				}
				for (int y = 0; y < h; y++) {
					int v = (int) (sum / (2 * radius + 1));
					if (x >= border && y >= border && x < w - border && y < h - border) {
						px[y * w + x] = v;
					}
					sum += tmp[Math.min(h - 1, y + radius + 1) * w + x] - tmp[Math.max(0, y - radius) * w + x];
				}
			}
		}
	}

	/**
	 * A 3 x 3 maximum filter applied radius times to 16 bit data of size xs x ys; returns the
	 * filtered data as a new array.
	 */
	public static short[] maxFiltering(short[] image, int radius, int xs, int ys) {
		short[] src = image.clone();
		short[] dst = new short[src.length];
		for (int it = 0; it < radius; it++) {
			for (int y = 0; y < ys; y++) {
				for (int x = 0; x < xs; x++) {
					int max = 0;
					for (int dy = -1; dy <= 1; dy++) {
						int yy = y + dy;
						if (yy < 0 || yy >= ys) {
							continue;
						}
						for (int dx = -1; dx <= 1; dx++) {
							int xx = x + dx;
							if (xx >= 0 && xx < xs) {
								max = Math.max(max, src[yy * xs + xx] & 0xffff);
							}
						}
					}
					dst[y * xs + x] = (short) max;
				}
			}
			short[] t = src;
			src = dst;
			dst = t;
		}
		return src;
	}

	// ------------------------------------------------------------------ scaling

	/**
	 * Scales src bilinearly into dst (the whole of dst).
	 */
	public static void bilinearScale(BufferedImage dst, BufferedImage src) {
		bilinearScale(dst, src, (Rectangle) null);
	}

	/**
	 * Scales src bilinearly into dst using the given number of threads.
	 */
	public static void bilinearScale(BufferedImage dst, BufferedImage src, int threads) {
		bilinearScale(dst, src, (Rectangle) null);
	}

	/**
	 * Scales src bilinearly into dst; only the part of dst inside updateRect is written (all of it
	 * when null).
	 */
	public static void bilinearScale(BufferedImage dst, BufferedImage src, Rectangle updateRect) {
		Rectangle r = new Rectangle(0, 0, dst.getWidth(), dst.getHeight());
		if (updateRect != null) {
			r = r.intersection(updateRect);
			if (r.isEmpty()) {
				return;
			}
		}
		Graphics2D g = dst.createGraphics();
		g.setClip(r);
		g.setComposite(AlphaComposite.Src);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		if (dst.getRaster().getNumBands() == 1 && dst.getColorModel().getPixelSize() > 8) {
			// Java2D does not draw into 16 bit gray images exactly: scale the samples directly
			scaleSamplesBilinear(src, dst, r);
		} else {
			g.drawImage(src, 0, 0, dst.getWidth(), dst.getHeight(), null);
		}
		g.dispose();
	}

	private static void scaleSamplesBilinear(BufferedImage src, BufferedImage dst, Rectangle r) {
		Raster s = src.getRaster();
		WritableRaster d = dst.getRaster();
		double sx = (double) src.getWidth() / dst.getWidth();
		double sy = (double) src.getHeight() / dst.getHeight();
		for (int y = r.y; y < r.y + r.height; y++) {
			double fy = Math.max(0, (y + 0.5) * sy - 0.5);
			int y0 = Math.min(src.getHeight() - 1, (int) fy);
			int y1 = Math.min(src.getHeight() - 1, y0 + 1);
			double ty = fy - y0;
			for (int x = r.x; x < r.x + r.width; x++) {
				double fx = Math.max(0, (x + 0.5) * sx - 0.5);
				int x0 = Math.min(src.getWidth() - 1, (int) fx);
				int x1 = Math.min(src.getWidth() - 1, x0 + 1);
				double tx = fx - x0;
				double v = (1 - ty) * ((1 - tx) * s.getSample(x0, y0, 0) + tx * s.getSample(x1, y0, 0))
						+ ty * ((1 - tx) * s.getSample(x0, y1, 0) + tx * s.getSample(x1, y1, 0));
				d.setSample(x, y, 0, (int) (v + 0.5));
			}
		}
	}

	/**
	 * Bicubic (Catmull-Rom) interpolation of an int image of the given width at (x, y). p is a
	 * scratch array of at least 4 values.
	 */
	public static double interpolateInt2DCubic2(double x, double y, int[] data, int width, double[] p) {
		int xi = (int) Math.floor(x);
		int yi = (int) Math.floor(y);
		double tx = x - xi;
		double ty = y - yi;
		int height = data.length / width;
		double[] col = p != null && p.length >= 4 ? p : new double[4];
		for (int j = -1; j <= 2; j++) {
			int yy = Math.max(0, Math.min(height - 1, yi + j));
			int row = yy * width;
			double a = data[row + Math.max(0, Math.min(width - 1, xi - 1))];
			double b = data[row + Math.max(0, Math.min(width - 1, xi))];
			double c = data[row + Math.max(0, Math.min(width - 1, xi + 1))];
			double d = data[row + Math.max(0, Math.min(width - 1, xi + 2))];
			col[j + 1] = cubic(a, b, c, d, tx);
		}
		return cubic(col[0], col[1], col[2], col[3], ty);
	}

	private static double cubic(double a, double b, double c, double d, double t) {
		return b + 0.5 * t * (c - a + t * (2.0 * a - 5.0 * b + 4.0 * c - d + t * (3.0 * (b - c) + d - a)));
	}

	/**
	 * Returns the image scaled by the factor with the interpolation type of AffineTransformOp
	 * (TYPE_NEAREST_NEIGHBOR 1, TYPE_BILINEAR 2, TYPE_BICUBIC 3; other values nearest neighbour).
	 */
	public static BufferedImage scaleImage(BufferedImage image, double scale, int type) {
		int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
		int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
		int opType = (type == AffineTransformOp.TYPE_BILINEAR || type == AffineTransformOp.TYPE_BICUBIC) ? type
				: AffineTransformOp.TYPE_NEAREST_NEIGHBOR;
		BufferedImage out = createCompatibleImage(image, w, h);
		AffineTransformOp op = new AffineTransformOp(
				AffineTransform.getScaleInstance((double) w / image.getWidth(), (double) h / image.getHeight()), opType);
		try {
			op.filter(image, out);
		} catch (java.awt.image.ImagingOpException e) {
			// the JDK's filter refuses some layouts (3-byte BGR with interpolation): draw instead
			Graphics2D g = out.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, opType == AffineTransformOp.TYPE_NEAREST_NEIGHBOR
					? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR : RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(image, 0, 0, w, h, null);
			g.dispose();
		}
		return out;
	}

	/**
	 * Returns the image scaled to width x height.
	 */
	public static Image getScaledImage(Image image, int width, int height) {
		int w = Math.max(1, width);
		int h = Math.max(1, height);
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.drawImage(image, 0, 0, w, h, null);
		g.dispose();
		return out;
	}

	/**
	 * Returns the image scaled to fit in width x height keeping its aspect ratio.
	 */
	public static BufferedImage resizeImageWithAspectRatePreserved(BufferedImage image, int width, int height) {
		double s = Math.min((double) width / image.getWidth(), (double) height / image.getHeight());
		int w = Math.max(1, (int) Math.round(image.getWidth() * s));
		int h = Math.max(1, (int) Math.round(image.getHeight() * s));
		return (BufferedImage) getScaledImage(image, w, h);
	}

	private static BufferedImage clipScaled(BufferedImage image, int width, int height, java.awt.Shape shape) {
		BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setColor(Color.WHITE);
		g.fill(shape);
		g.setComposite(AlphaComposite.SrcIn);
		// fill the shape, cropping the image to the aspect of the target
		double s = Math.max((double) width / image.getWidth(), (double) height / image.getHeight());
		int w = (int) Math.round(image.getWidth() * s);
		int h = (int) Math.round(image.getHeight() * s);
		g.drawImage(image, (width - w) / 2, (height - h) / 2, w, h, null);
		g.dispose();
		return out;
	}

	/**
	 * Returns the image scaled to width x height and cut to a circle (transparent outside).
	 */
	public static BufferedImage getCircularScaledImage(BufferedImage image, int width, int height) {
		return clipScaled(image, width, height, new Ellipse2D.Double(0, 0, width, height));
	}

	/**
	 * Returns the image scaled to width x height with rounded corners (transparent outside).
	 */
	public static BufferedImage getRoundedScaledImage(BufferedImage image, int width, int height) {
		double arc = Math.min(width, height) / 4.0;
		return clipScaled(image, width, height, new RoundRectangle2D.Double(0, 0, width, height, arc, arc));
	}

	/**
	 * Returns a round icon of size x size pixels made from the image.
	 */
	public static BufferedImage createRoundIconImage(BufferedImage image, int size) {
		return getCircularScaledImage(image, size, size);
	}

	/**
	 * Returns the part x1..x2, y1..y2 (clipped to the image) as a new image; when copy is false
	 * it shares the pixels with the source.
	 */
	public static BufferedImage cropImage(BufferedImage image, int x1, int y1, int x2, int y2, boolean copy) {
		int xa = Math.max(0, Math.min(x1, x2));
		int ya = Math.max(0, Math.min(y1, y2));
		int xb = Math.min(image.getWidth(), Math.max(x1, x2));
		int yb = Math.min(image.getHeight(), Math.max(y1, y2));
		if (xb <= xa || yb <= ya) {
			return null;
		}
		BufferedImage sub = image.getSubimage(xa, ya, xb - xa, yb - ya);
		return copy ? deepCopy(sub) : sub;
	}

	/**
	 * Returns an inverted copy of the image (each band v becomes max - v, alpha kept).
	 */
	public static BufferedImage invertImage(BufferedImage image) {
		if (image == null) {
			return null;
		}
		BufferedImage out = deepCopy(image);
		WritableRaster r = out.getRaster();
		int w = out.getWidth();
		int h = out.getHeight();
		int bands = r.getNumBands();
		int colorBands = out.getColorModel().hasAlpha() ? bands - 1 : bands;
		for (int b = 0; b < colorBands; b++) {
			int max = (1 << r.getSampleModel().getSampleSize(b)) - 1;
			if (bands == 1) {
				max = (1 << Math.min(16, getBitDepth(out))) - 1;
			}
			int[] px = r.getSamples(0, 0, w, h, b, (int[]) null);
			for (int i = 0; i < px.length; i++) {
				px[i] = max - px[i];
			}
			r.setSamples(0, 0, w, h, b, px);
		}
		return out;
	}

	/**
	 * Draws src onto dst with its top left corner at (x, y). With blend the alpha of src is
	 * respected, else its pixels replace those of dst.
	 */
	public static void drawSubImageOnImage(BufferedImage src, BufferedImage dst, int x, int y, boolean blend) {
		Graphics2D g = dst.createGraphics();
		if (!blend) {
			g.setComposite(AlphaComposite.Src);
		}
		g.drawImage(src, x, y, null);
		g.dispose();
	}

	/**
	 * Rotates the image by angle (radians) around (cx, cy) and scales it by scale; the result has
	 * the size of the source (into dst when given). With fillWhite the uncovered area is white,
	 * else black.
	 */
	public static BufferedImage rotateAndScale(BufferedImage image, double angle, double cx, double cy, double scale,
			boolean fillWhite, BufferedImage dst) {
		if (dst == null) {
			dst = createCompatibleImage(image);
		}
		AffineTransform at = new AffineTransform();
		at.translate(cx, cy);
		at.rotate(angle);
		at.scale(scale, scale);
		at.translate(-cx, -cy);
		WritableRaster out = dst.getRaster();
		Raster in = image.getRaster();
		int bands = out.getNumBands();
		int[] fill = new int[bands];
		if (fillWhite) {
			for (int b = 0; b < bands; b++) {
				fill[b] = (1 << out.getSampleModel().getSampleSize(b)) - 1;
			}
		}
		AffineTransform inv;
		try {
			inv = at.createInverse();
		} catch (Exception e) {
			return dst;
		}
		double[] pt = new double[2];
		int[] pix = new int[bands];
		for (int y = 0; y < dst.getHeight(); y++) {
			for (int x = 0; x < dst.getWidth(); x++) {
				pt[0] = x + 0.5;
				pt[1] = y + 0.5;
				inv.transform(pt, 0, pt, 0, 1);
				int sx = (int) Math.floor(pt[0]);
				int sy = (int) Math.floor(pt[1]);
				if (sx >= 0 && sy >= 0 && sx < image.getWidth() && sy < image.getHeight()) {
					in.getPixel(sx, sy, pix);
					out.setPixel(x, y, pix);
				} else {
					out.setPixel(x, y, fill);
				}
			}
		}
		return dst;
	}

	/**
	 * Returns the largest axis-aligned rectangle, centred on the rotation centre, that lies fully
	 * inside the w x h image after rotating it by angle (radians, as the image ops hold it) around
	 * (cx, cy) and scaling.
	 */
	public static Rectangle rotateAndScaleAutoCrop(int w, int h, double angle, double cx, double cy, double scale) {
		double cos = Math.abs(Math.cos(angle));
		double sin = Math.abs(Math.sin(angle));
		// half sizes of the rotated image's inscribed rectangle around the centre
		double hw = Math.min(cx, w - cx) * scale;
		double hh = Math.min(cy, h - cy) * scale;
		// shrink until the rectangle's rotated corners stay inside the half sizes
		double rw = hw;
		double rh = hh;
		double denom = cos * cos - sin * sin;
		if (Math.abs(denom) > 1e-9) {
			double x = (hw * cos - hh * sin) / denom;
			double y = (hh * cos - hw * sin) / denom;
			if (x > 0 && y > 0) {
				rw = Math.min(rw, x);
				rh = Math.min(rh, y);
			} else {
				double f = Math.min(hw, hh) / (cos + sin);
				rw = f;
				rh = f;
			}
		} else {
			double f = Math.min(hw, hh) / (cos + sin);
			rw = f;
			rh = f;
		}
		int x0 = (int) Math.ceil(cx - rw);
		int y0 = (int) Math.ceil(cy - rh);
		int x1 = (int) Math.floor(cx + rw);
		int y1 = (int) Math.floor(cy + rh);
		x0 = Math.max(0, x0);
		y0 = Math.max(0, y0);
		x1 = Math.min(w, x1);
		y1 = Math.min(h, y1);
		return new Rectangle(x0, y0, Math.max(0, x1 - x0), Math.max(0, y1 - y0));
	}

	/**
	 * Returns the samples along the line from (x1, y1) to (x2, y2), one per pixel of its length
	 * and both ends included, as a one-row image with the source's sample layout (what
	 * LineProfileDlg reads), or null when the line has no length.
	 */
	public static BufferedImage getProfileFromImage(BufferedImage image, int x1, int y1, int x2, int y2) {
		if (image == null) {
			return null;
		}
		int n = (int) Math.round(Math.hypot(x2 - x1, y2 - y1)) + 1;
		if (n < 2) {
			return null;
		}
		BufferedImage profile = createCompatibleImage(image, n, 1);
		Raster r = image.getRaster();
		Object pixel = null;
		for (int i = 0; i < n; i++) {
			int x = (int) Math.round(x1 + (x2 - x1) * (double) i / (n - 1));
			int y = (int) Math.round(y1 + (y2 - y1) * (double) i / (n - 1));
			x = Math.max(0, Math.min(image.getWidth() - 1, x));
			y = Math.max(0, Math.min(image.getHeight() - 1, y));
			pixel = r.getDataElements(x, y, pixel);
			profile.getRaster().setDataElements(i, 0, pixel);
		}
		return profile;
	}

	/**
	 * Colours a gray slice for overlaying: gray values below minThreshold become fully
	 * transparent, the others take the pseudo colour of their value (the rgbLookup when no
	 * pseudo colours are given) with an opacity of 100 - transparency percent.
	 */
	public static BufferedImage createTransparentImage(BufferedImage image, int transparency, int minThreshold,
			int[] rgbLookup, Point2D[] points, Color[] colors) {
		if (image == null) {
			return null;
		}
		int w = image.getWidth();
		int h = image.getHeight();
		int[] lut = new int[256];
		if (points != null && colors != null) {
			Lut.calculatePseudoLUT(lut, points, colors);
		} else if (rgbLookup != null) {
			for (int i = 0; i < 256; i++) {
				lut[i] = rgbLookup[Math.min(rgbLookup.length - 1, i * rgbLookup.length / 256)];
			}
		} else {
			for (int i = 0; i < 256; i++) {
				lut[i] = (i << 16) | (i << 8) | i;
			}
		}
		int shift = image.getRaster().getNumBands() == 1 ? Math.max(0, getBitDepth(image) - 8) : 0;
		int alpha = Math.max(0, Math.min(255, (100 - transparency) * 255 / 100));
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		int[] dst = getArray24(out);
		Raster r = image.getRaster();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int v = r.getSample(x, y, 0) >> shift;
				v = Math.min(255, v);
				if (v < minThreshold) {
					dst[y * w + x] = 0;
				} else {
					dst[y * w + x] = (alpha << 24) | (lut[v] & 0xffffff);
				}
			}
		}
		return out;
	}

	// ------------------------------------------------------------------ bytes and files

	/**
	 * Encodes the image in the format ("png", "jpg", "bmp" ...). Returns null when it cannot.
	 */
	public static byte[] getImageAsByteArr(BufferedImage image, String format) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			BufferedImage img = image;
			if (("jpg".equalsIgnoreCase(format) || "jpeg".equalsIgnoreCase(format) || "bmp".equalsIgnoreCase(format))
					&& image.getColorModel().hasAlpha()) {
				img = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
				Graphics2D g = img.createGraphics();
				g.drawImage(image, 0, 0, Color.WHITE, null);
				g.dispose();
			}
			if (!ImageIO.write(img, format, bos)) {
				return null;
			}
			return bos.toByteArray();
		} catch (IOException e) {
			RxLogWriter.LOG.catching(e);
			return null;
		}
	}

	/**
	 * Decodes image bytes (any format ImageIO reads, or a DICOM file; the format name is only a
	 * hint). A DICOM file comes with the format of its image info, e.g. "png" for an image the
	 * program exported to DICOM, as the viewer's DICOM import hands the file on.
	 */
	public static BufferedImage loadFromByteArr(byte[] data, String format) {
		if (data == null) {
			return null;
		}
		try {
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
			if (image == null && data.length > 132 && new String(data, 128, 4, "US-ASCII").equals("DICM")) {
				DcmImage dcmImage = new DcmImage();
				dcmImage.loadImage(data);
				image = dcmImage.getImage();
			}
			return image;
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
			return null;
		}
	}

	/**
	 * Encodes the image as PNG with the given resolution (dots per inch) stored in it.
	 */
	public static byte[] ImagetoPNG(BufferedImage image, int dpi) {
		try {
			ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
			ImageWriteParam param = writer.getDefaultWriteParam();
			ImageTypeSpecifier type = ImageTypeSpecifier.createFromRenderedImage(image);
			IIOMetadata meta = writer.getDefaultImageMetadata(type, param);
			double dotsPerMm = dpi / 25.4;
			IIOMetadataNode horiz = new IIOMetadataNode("HorizontalPixelSize");
			horiz.setAttribute("value", Double.toString(1.0 / dotsPerMm));
			IIOMetadataNode vert = new IIOMetadataNode("VerticalPixelSize");
			vert.setAttribute("value", Double.toString(1.0 / dotsPerMm));
			IIOMetadataNode dim = new IIOMetadataNode("Dimension");
			dim.appendChild(horiz);
			dim.appendChild(vert);
			IIOMetadataNode root = new IIOMetadataNode("javax_imageio_1.0");
			root.appendChild(dim);
			try {
				meta.mergeTree("javax_imageio_1.0", root);
			} catch (IIOInvalidTreeException e) {
				RxLogWriter.LOG.debug("ImageTools.ImagetoPNG: resolution not stored: " + e.getMessage());
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try (ImageOutputStream ios = ImageIO.createImageOutputStream(bos)) {
				writer.setOutput(ios);
				writer.write(meta, new IIOImage(image, null, meta), param);
			} finally {
				writer.dispose();
			}
			return bos.toByteArray();
		} catch (IOException e) {
			RxLogWriter.LOG.catching(e);
			return null;
		}
	}

	/**
	 * Writes the image to the file in the format.
	 */
	public static void writeImage(BufferedImage image, String fileName, String format) {
		try {
			if (!ImageIO.write(image, format, new File(fileName))) {
				RxLogWriter.LOG.info("ImageTools.writeImage: no writer for format " + format);
			}
		} catch (IOException e) {
			RxLogWriter.LOG.catching(e);
		}
	}

	/**
	 * Shows the image in a window (a debugging aid).
	 */
	public static void showImage(final BufferedImage image, final String title) {
		if (image == null || java.awt.GraphicsEnvironment.isHeadless()) {
			return;
		}
		SwingUtilities.invokeLater(() -> {
			JFrame frame = new JFrame(title);
			frame.getContentPane().add(new JScrollPane(new JLabel(new ImageIcon(image))), BorderLayout.CENTER);
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.pack();
			frame.setVisible(true);
		});
	}

	/**
	 * Reads a JPEG file (8 or 12 bit) with ImageProJ. Returns null when it cannot.
	 */
	public static BufferedImage readJpegWithImageProJ(String fileName) {
		try {
			return new ImageProJ().readJpegBuffImage(fileName);
		} catch (Throwable t) {
			RxLogWriter.LOG.info("ImageTools.readJpegWithImageProJ: cannot read " + fileName + ": " + t);
			return null;
		}
	}

	/**
	 * Returns the image format name the file is stored in ("jpg", "png", "tif", "bmp", "dcm"...),
	 * from its contents when ImageIO knows it, else from its extension; null for none.
	 */
	public static String parseCImageFormat(File file) {
		if (file == null) {
			return null;
		}
		try (javax.imageio.stream.ImageInputStream iis = ImageIO.createImageInputStream(file)) {
			if (iis != null) {
				Iterator<javax.imageio.ImageReader> it = ImageIO.getImageReaders(iis);
				if (it.hasNext()) {
					String name = it.next().getFormatName().toLowerCase();
					if (name.startsWith("jpeg")) {
						return "jpg";
					}
					if (name.startsWith("tif")) {
						return "tif";
					}
					return name;
				}
			}
		} catch (IOException e) {
			RxLogWriter.LOG.debug("ImageTools.parseCImageFormat: " + e.getMessage());
		}
		String ext = FileTools.getExtension(file).toLowerCase();
		if (ext.isEmpty()) {
			return null;
		}
		if (ext.equals("jpeg")) {
			return "jpg";
		}
		if (ext.equals("tiff")) {
			return "tif";
		}
		if (ext.equals("dicom")) {
			return "dcm";
		}
		return ext;
	}

	// ------------------------------------------------------------------ 3D helpers

	/**
	 * Crops a volume in place to the box starting at origin with the given size (both in voxels
	 * of the original volume); factor is the subsampling of the stored volume relative to them.
	 */
	public static void cropRawImage(RawImage raw, Point3d origin, Point3d size, int factor) {
		if (raw == null || origin == null || size == null) {
			return;
		}
		int f = Math.max(1, factor);
		int x0 = Math.max(0, (int) (origin.x / f));
		int y0 = Math.max(0, (int) (origin.y / f));
		int z0 = Math.max(0, (int) (origin.z / f));
		int w = Math.min(raw.getWidth() - x0, (int) Math.round(size.x / f));
		int h = Math.min(raw.getHeight() - y0, (int) Math.round(size.y / f));
		int d = Math.min(raw.getNumFrames() - z0, (int) Math.round(size.z / f));
		if (w <= 0 || h <= 0 || d <= 0) {
			return;
		}
		short[][] data = raw.getData16();
		short[][] out = new short[d][w * h];
		for (int z = 0; z < d; z++) {
			short[] src = data[z0 + z];
			for (int y = 0; y < h; y++) {
				System.arraycopy(src, (y0 + y) * raw.getWidth() + x0, out[z], y * w, w);
			}
		}
		raw.setWidth(w);
		raw.setHeight(h);
		raw.setNumFrames(d);
		raw.setData16(out);
	}

	/**
	 * Reads the six direction cosines (row then column vector) from the two string attributes
	 * ("x\y\z" or "x y z"). Missing values give the standard orientation 1,0,0 / 0,1,0.
	 */
	public static double[] parse3DImageOrientation(CImage cimage, int rowAttrib, int columnAttrib) {
		double[] vecs = new double[] { 1, 0, 0, 0, 1, 0 };
		double[] row = parseVector(cimage.getStringAttrib(rowAttrib));
		double[] col = parseVector(cimage.getStringAttrib(columnAttrib));
		if (row != null) {
			System.arraycopy(row, 0, vecs, 0, 3);
		}
		if (col != null) {
			System.arraycopy(col, 0, vecs, 3, 3);
		}
		return vecs;
	}

	private static double[] parseVector(String s) {
		if (s == null || s.trim().isEmpty()) {
			return null;
		}
		String[] parts = s.trim().split("[\\\\\\s,;]+");
		if (parts.length < 3) {
			return null;
		}
		try {
			return new double[] { Double.parseDouble(parts[0]), Double.parseDouble(parts[1]), Double.parseDouble(parts[2]) };
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * True when the volume is stored in the standard (LPS+) orientation: row direction 1,0,0 and
	 * column direction 0,1,0 (within a small tolerance), or when no orientation is stored.
	 */
	public static boolean check3DImageOrientation(CImage cimage) {
		double[] v = parse3DImageOrientation(cimage, CImage.AT_SNAPSHOT_ORIENTATION_ROW_VECTOR,
				CImage.AT_SNAPSHOT_ORIENTATION_COLUMN_VECTOR);
		double[] std = new double[] { 1, 0, 0, 0, 1, 0 };
		for (int i = 0; i < 6; i++) {
			if (Math.abs(v[i] - std[i]) > 0.01) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns a preview of the image: the middle slice of its volume scaled to 8 bits, or its
	 * image bytes decoded; null when neither is there.
	 */
	public static BufferedImage createPreviewImage(CImage cimage) {
		if (cimage == null) {
			return null;
		}
		RawImage raw = cimage.getRawImage();
		// the 3D card's cube takes the frames over and releases them from the image
		if (raw != null && raw.getNumFrames() > 0 && raw.getData16() != null && raw.getData16()[raw.getNumFrames() / 2] != null) {
			short[][] data = raw.getData16();
			short[] slice = data[raw.getNumFrames() / 2];
			int max = 1;
			for (short s : slice) {
				max = Math.max(max, s & 0xffff);
			}
			BufferedImage img = new BufferedImage(raw.getWidth(), raw.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
			byte[] dst = getArray8(img);
			for (int i = 0; i < dst.length && i < slice.length; i++) {
				dst[i] = (byte) ((slice[i] & 0xffff) * 255 / max);
			}
			return img;
		}
		if (cimage.getArrImage() != null) {
			return loadFromByteArr(cimage.getArrImage(), null);
		}
		return null;
	}

	/**
	 * Reads the jaw tracking recordings of the image from the XML file named by attribute 1504
	 * (a local path) into the image. The records stay as they are when there is no such file.
	 */
	public static void readJawTrackingRecords(CImage cimage) {
		String path = cimage.getStringAttrib(CImage.AT_JAWTRACKING_RECORDS);
		if (path == null) {
			return;
		}
		File file = new File(path);
		if (!file.isFile()) {
			RxLogWriter.LOG.info("ImageTools.readJawTrackingRecords: file not found: " + path);
			return;
		}
		try {
			Serializer persister = new Persister();
			RecordingsXML rXML = persister.read(RecordingsXML.class, new ByteArrayInputStream(FileTools.readAsBytes(file)), false);
			cimage.setJawTrackingRecords(rXML.getList());
		} catch (Exception e) {
			RxLogWriter.LOG.error(e);
		}
	}

	// ------------------------------------------------------------------ CImage lists

	/**
	 * The CImages of the decoded images, in order.
	 */
	public static LinkedList<CImage> extractCImagesFromCDecodedImage(Collection<CDecodedImage> images) {
		LinkedList<CImage> list = new LinkedList<CImage>();
		if (images != null) {
			for (CDecodedImage cdi : images) {
				if (cdi != null && cdi.getCImage() != null) {
					list.add(cdi.getCImage());
				}
			}
		}
		return list;
	}

	/**
	 * The image infos of the images, in order.
	 */
	public static LinkedList<ImageInfo> extractImageInfosFromCImage(LinkedList<CImage> images) {
		LinkedList<ImageInfo> list = new LinkedList<ImageInfo>();
		if (images != null) {
			for (CImage ci : images) {
				if (ci != null) {
					list.add(ci.getImageInfo());
				}
			}
		}
		return list;
	}

	/**
	 * Groups the images by the SmartPan stack UID (attribute 171); images without one go under
	 * the key notStackedKey.
	 */
	public static HashMap<String, ArrayList<CImage>> groupStackImages(LinkedList<CImage> images, String notStackedKey) {
		HashMap<String, ArrayList<CImage>> map = new HashMap<String, ArrayList<CImage>>();
		if (images == null) {
			return map;
		}
		for (CImage ci : images) {
			String uid = ci.getStringAttrib(CImage.AT_SMARTPAN_INSTANCE_UID);
			String key = uid == null || uid.trim().isEmpty() ? notStackedKey : uid.trim();
			map.computeIfAbsent(key, k -> new ArrayList<CImage>()).add(ci);
		}
		return map;
	}

	/**
	 * Keeps the first image of each SmartPan stack and all images not in a stack, in order.
	 */
	public static LinkedList<CImage> keepOnlySingleImageFromStacks(LinkedList<CImage> images) {
		LinkedList<CImage> out = new LinkedList<CImage>();
		if (images == null) {
			return out;
		}
		HashSet<String> seen = new HashSet<String>();
		for (CImage ci : images) {
			String uid = ci.getStringAttrib(CImage.AT_SMARTPAN_INSTANCE_UID);
			if (uid == null || uid.trim().isEmpty() || seen.add(uid.trim())) {
				out.add(ci);
			}
		}
		return out;
	}

	// ------------------------------------------------------------------ preprocessing

	/**
	 * Adds the operations with the given codes to the image, in order.
	 */
	public static void addPreprocessOp(CImage cimage, int op1, int op2, int op3, int op4, int op5) {
		for (int code : new int[] { op1, op2, op3, op4, op5 }) {
			cimage.addImageOp(new CImageOp(code));
		}
	}

	/**
	 * Adds the custom preprocessing operations stored in the global settings (from key 1301,
	 * after the switch 1300) to the image.
	 */
	public static void applyCustomPreprocessOps(CImage cimage) {
		for (CImageOp op : PreprocessParamCoder.getCustomImagePreprocessing(1301)) {
			cimage.addImageOp(op);
		}
	}

	// ------------------------------------------------------------------ proxy access

	/**
	 * Sets a string attribute of the image: the attribute is updated through the proxy (or
	 * inserted when the image did not have it) and replaced in the image. Returns the new
	 * attribute.
	 */
	public static ImageAttrib updateImageStringAttrib(IImagingProxy proxy, CImage cimage, int attribType,
			ImageAttrib oldAttrib, String value) {
		ImageAttrib newAttrib = oldAttrib != null ? new ImageAttrib(oldAttrib) : new ImageAttrib();
		newAttrib.setAttribType(attribType);
		newAttrib.setImageID(cimage.getImageID());
		newAttrib.setStringValue(value);
		try {
			if (proxy != null) {
				ImageAttrib stored = proxy.updateImageAttrib(oldAttrib, newAttrib, true);
				if (stored != null) {
					newAttrib = stored;
				}
			}
		} catch (Exception e) {
			RxLogWriter.LOG.error(e);
		}
		cimage.replaceAttribute(newAttrib);
		return newAttrib;
	}

	/**
	 * Stores the picture as the thumbnail of the image. Returns false when it fails.
	 */
	public static boolean updateThumbnail(IImagingProxy proxy, CImage cimage, BufferedImage thumbnail) {
		if (proxy == null || cimage == null || thumbnail == null) {
			return false;
		}
		try {
			CImage thumbImage = new CImage(cimage);
			thumbImage.setTransferImage(new TransferImage(thumbnail));
			proxy.replaceThumbnail(thumbImage);
			return true;
		} catch (Exception e) {
			RxLogWriter.LOG.error(e);
			return false;
		}
	}

	/**
	 * Makes the thumbnail of a decoded image: the image scaled to the thumbnail size of its type,
	 * set into the decoded image. A study, when given, has already been linked by the caller.
	 */
	public static void generateImageThumbnail(IImagingProxy proxy, CDecodedImage cdimage, CStudy study,
			Hashtable<Integer, CDecodedImage> images) {
		if (cdimage == null) {
			return;
		}
		BufferedImage thumb = cdimage.getImageThumbnail();
		if (thumb == null) {
			// a volume's thumbnail is its middle frame; getImage() would decode and drop its frames
			BufferedImage image = (cdimage.getCImage() != null && cdimage.getCImage().isRawImage())
					? createPreviewImage(cdimage.getCImage()) : cdimage.getImage();
			if (image == null) {
				return;
			}
			int size = cdimage.getCImage() != null ? cdimage.getCImage().getMaxThumbnailSize() : 200;
			thumb = resizeImageWithAspectRatePreserved(toDisplayable(image), size, size);
			cdimage.setImageThumbnail(thumb);
		}
	}

	private static BufferedImage toDisplayable(BufferedImage image) {
		if (image.getRaster().getNumBands() == 1 && getBitDepth(image) > 8) {
			return scale16to8(image);
		}
		return image;
	}

	/**
	 * Makes the JavaFX thumbnail view of the decoded image from its Swing thumbnail.
	 */
	public static void createFxThumbImage(CDecodedImage cdimage) {
		BufferedImage thumb = cdimage.getImageThumbnail();
		if (thumb == null) {
			generateImageThumbnail(null, cdimage, null, null);
			thumb = cdimage.getImageThumbnail();
		}
		if (thumb != null) {
			cdimage.setImageThumbnailFx(new ImageView(SwingFXUtils.toFXImage(thumb, null)));
		}
	}

	/**
	 * Draws the thumbnail of the image into target (of size w x h), scaled to fit and centred.
	 * With typeIcon a small mark in the corner tells 3D volumes and image stacks apart.
	 */
	public static void createImageTypeIconsToThumbnails(CDecodedImage cdimage, int w, int h, BufferedImage target,
			CImage cimage, boolean typeIcon) {
		if (target == null || cimage == null) {
			return;
		}
		if (typeIcon) {
			Graphics2D g = target.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			int s = Math.max(6, Math.min(w, h) / 8);
			boolean stacked = cimage.getStringAttrib(CImage.AT_SMARTPAN_INSTANCE_UID) != null;
			boolean volume = cimage.getImageType() == CImage.TYPE_CBCT;
			if (volume || stacked) {
				g.setColor(volume ? new Color(0, 120, 215) : new Color(0, 160, 80));
				g.fillOval(w - s - 2, 2, s, s);
				g.setColor(Color.WHITE);
				g.drawOval(w - s - 2, 2, s, s);
			}
			g.dispose();
		}
	}

	/**
	 * Makes the image with the decoded image the patient's face photo (subtype 10); earlier face
	 * photos in the context become plain photos (subtype 0). Only photos (type 4) are taken.
	 */
	public static void assignPhoto(CDecodedImage cdimage, IImagingProxy proxy, ImgContext context, CUser user) {
		if (cdimage == null || proxy == null || cdimage.getImageType() != CImage.TYPE_PHOTO) {
			return;
		}
		if (context != null) {
			for (CDecodedImage image : context.getImages()) {
				if (image.getImageType() == CImage.TYPE_PHOTO && image.getImageInfo().getImageSubType() == CImage.IST_FACE_PHOTO) {
					ImageInfo ni = new ImageInfo(image.getImageInfo());
					if (user != null) {
						ni.setUpdatedBy(user.getPersonID());
					}
					ni.setImageSubType(0);
					try {
						proxy.updateImageInfo(image.getImageInfo(), ni);
					} catch (Exception ex) {
						RxLogWriter.LOG.error(ex);
					}
				}
			}
		}
		ImageInfo ni = new ImageInfo(cdimage.getImageInfo());
		if (user != null) {
			ni.setUpdatedBy(user.getPersonID());
		}
		ni.setImageSubType(CImage.IST_FACE_PHOTO);
		try {
			proxy.updateImageInfo(cdimage.getImageInfo(), ni);
		} catch (Exception ex) {
			RxLogWriter.LOG.error(ex);
		}
	}

	/**
	 * Joins single frame images (same size), ordered by their z positions, into one multi frame
	 * image: the lowest image's info and attributes with a volume of all frames.
	 */
	public static CImage createMFCImageFromSingleFrames(Collection<CDecodedImage> frames, CPatient patient) throws Exception {
		if (frames == null || frames.isEmpty()) {
			throw new IllegalArgumentException("no frames");
		}
		// files come in folder order; the volume runs along the slices' z positions
		ArrayList<CDecodedImage> byZ = new ArrayList<CDecodedImage>(frames);
		byZ.sort(new CDecodedImageZComparator(true));
		frames = byZ;
		CDecodedImage first = frames.iterator().next();
		int w = -1;
		int h = -1;
		short[][] data = new short[frames.size()][];
		int n = 0;
		for (CDecodedImage cdi : frames) {
			BufferedImage img = cdi.getImage();
			RawImage raw = cdi.getRawImage();
			short[] frame;
			int fw;
			int fh;
			if (raw != null && raw.getData16() != null && raw.getNumFrames() > 0) {
				fw = raw.getWidth();
				fh = raw.getHeight();
				frame = raw.getData16()[0].clone();
			} else if (img != null) {
				fw = img.getWidth();
				fh = img.getHeight();
				int[] px = img.getRaster().getSamples(0, 0, fw, fh, 0, (int[]) null);
				frame = new short[px.length];
				for (int i = 0; i < px.length; i++) {
					frame[i] = (short) px[i];
				}
			} else {
				throw new IllegalArgumentException("frame " + n + " has no pixels");
			}
			if (w < 0) {
				w = fw;
				h = fh;
			} else if (fw != w || fh != h) {
				throw new IllegalArgumentException("frame " + n + " has another size");
			}
			data[n++] = frame;
		}
		CImage mf = new CImage(first.getCImage());
		mf.setArrImage(null);
		mf.setRawImage(new RawImage(w, h, n, data, null));
		if (mf.getImageInfo().getImageType() == CImage.TYPE_CBCT && n > 1)
			mf.getImageInfo().setImageSubType(CImage.IST_3D_IMAGE); // a multi frame volume, as StorageMsgIn types it
		return mf;
	}

	/**
	 * Stores the image through the proxy and returns the stored one.
	 *
	 * @param imageBytes the encoded image (file) bytes, or null
	 * @param clientWsId the workstation the image comes from
	 * @param returnData whether the stored image comes back with its data
	 */
	public static CImage insertImage(IImagingProxy proxy, CPatient patient, CStudy study, CImage cimage,
			byte[] imageBytes, int clientWsId, boolean returnData) throws Exception {
		return insertImage(proxy, patient, study, cimage, imageBytes, clientWsId, returnData, true);
	}

	/**
	 * Stores the image through the proxy; notifyListeners tells the proxy to announce it.
	 */
	public static CImage insertImage(IImagingProxy proxy, CPatient patient, CStudy study, CImage cimage,
			byte[] imageBytes, int clientWsId, boolean returnData, boolean notifyListeners) throws Exception {
		return proxy.insertImage(patient, study, cimage, cimage.getTransferImage(), imageBytes, clientWsId, returnData,
				notifyListeners, null);
	}

	/**
	 * Stores the image through the proxy with the path of its source file.
	 */
	public static CImage insertImage(IImagingProxy proxy, CPatient patient, CStudy study, CImage cimage,
			byte[] imageBytes, int clientWsId, boolean returnData, String filePath, IDicomServices dicomServices)
			throws Exception {
		return proxy.insertImage(patient, study, cimage, cimage.getTransferImage(), imageBytes, clientWsId, returnData,
				true, filePath);
	}

	/**
	 * Stores the image through the proxy.
	 */
	public static CImage insertImage(IImagingProxy proxy, CPatient patient, CStudy study, CImage cimage,
			byte[] imageBytes, int clientWsId, boolean returnData, IDicomServices dicomServices) throws Exception {
		return insertImage(proxy, patient, study, cimage, imageBytes, clientWsId, returnData, null, dicomServices);
	}

	/**
	 * Stores the image through the proxy (the long form used for surgery segments).
	 *
	 * @param acquisitionInfo info of the acquisition, or null to keep the image's own
	 * @param lazyLoading whether the stored image comes back with its data
	 * @param irradiation unused by the store itself
	 * @param filePath the source file, or null
	 * @param withoutData true to store only the image record, without its bytes
	 */
	public static CImage insertImage(IImagingProxy proxy, CPatient patient, CStudy study, CImage cimage,
			ImageInfo acquisitionInfo, byte[] imageBytes, int clientWsId, boolean lazyLoading, boolean irradiation,
			String filePath, boolean withoutData, IDicomServices dicomServices) throws Exception {
		if (acquisitionInfo != null)
			cimage.setImageInfo(acquisitionInfo);
		return proxy.insertImage(patient, study, cimage, cimage.getTransferImage(), withoutData ? null : imageBytes,
				clientWsId, lazyLoading, true, filePath);
	}

	/**
	 * Stores a file as an attachment of the patient: the file bytes go with the image; when
	 * deleteFile is true the file is deleted after a successful store.
	 */
	public static CImage insertStreamedAttachment(IImagingProxy proxy, CPatient patient, CImage cimage, File file,
			int clientWsId, boolean deleteFile) throws Exception {
		byte[] bytes = FileTools.readAsBytes(file);
		CImage stored = proxy.insertImage(patient, null, cimage, null, bytes, clientWsId, false, true,
				file.getAbsolutePath());
		if (stored != null && deleteFile && !file.delete()) {
			RxLogWriter.LOG.info("ImageTools.insertStreamedAttachment: could not delete " + file);
		}
		return stored;
	}
}
