/*
 * Blurs images held in int ARGB rasters, either with a bit-packed running-average filter or by
 * repeating a java.awt ConvolveOp, and main times one of each on a file. fastBlur works on a copy
 * of the pixels. It runs a left-to-right pass per row, then a right-to-left pass that also mixes
 * in the row below, then a top-to-bottom pass per column, and restores the source alpha at the
 * end. Each kernel variant feeds the new image from every pass into the next pass.
 */
package renvitec.smiledesign;

import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.DataBufferInt;
import java.awt.image.Kernel;
import java.io.File;

import javax.imageio.ImageIO;

import ralradex.tools.RxLogWriter;

import sellemex.tools.ImageTools;

/**
 * <code>FastBlur</code> class performs fast blur on int ARGB images
 */
public class FastBlur {

	/**
	 * A count of zero or less returns the input object itself. Later passes read TYPE_INT_ARGB
	 * results, so only the first input needs an int-backed raster.
	 */
	public static BufferedImage fastBlur(BufferedImage img,int smoothFactor)
	{
		for (int i = 0; i < smoothFactor; i++) {
			img = FastBlur.fastBlur(img);
		}
		return img;
	}
	public static BufferedImage fastBlur(BufferedImage cnv) {
		int x01 	= 0x010101;
		int x7f 	= 0x7F7F7F;
		int opaque 	= -1 << 24;
		int w 		= cnv.getWidth();
		int h 		= cnv.getHeight();

		// The cast throws ClassCastException unless the raster uses a DataBufferInt.
		int[] idat 	= ((DataBufferInt) cnv.getRaster().getDataBuffer()).getData();
		BufferedImage imgOut = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		int[] buf32 = ((DataBufferInt) imgOut.getRaster().getDataBuffer()).getData();
		System.arraycopy(idat, 0, buf32, 0, buf32.length);

		int t = 0;
		int idx = h * w;
		int i = 0;
		int n = 0;

		for (idx = h * w; idx > 0; idx -= w) {
			//horizontal blur beginning with first pixel and left border
			i 		= idx - w;
			n 		= w;
			t 		= 0;
			while (n-- > 0) {
				// Per channel this is half the running value, rounded up by the 0x010101 term,
				// plus half the pixel. The 0x7F7F7F mask stops shifted bits crossing into the next
				// channel and drops alpha. With t starting at 0, two pixels of 200 give 100 then
				// 150, so rows darken at the left edge.
				buf32[i]	= t = ((x01 + t) >> 1 & x7f) + ((buf32[i] >> 1) & x7f);
				i++;
			}
		}

		// horizontal blur from last pixel to the left and right border to the middle
		t = 0;
		i = h * w -1;
		n = w;
		idx = h * w;
		while (n-- > 0) {
			// The last row has no row below, so it keeps only half of the right-to-left average.
			buf32[i] = (t = ((x01 + t) >> 1 & x7f) + ((buf32[i] >> 1) & x7f)) >> 1 & x7f;
			--i;
		}
		for (idx -= w; idx > 0; idx -= w) {
			// horizontal blur beginning after right border then left border until middle
			i 			= idx - 1;
			n 			= w;
			t 			= 0;
			while (n-- > 0) {
				buf32[i] = (t = ((x01 + t) >> 1 & x7f)	+ ((buf32[i] >> 1) & x7f)) >> 1 & x7f;
				// The other half comes from the already finished pixel below, which spreads colour
				// upward. The two halves are at most 127 and 128, so each channel stays within 8
				// bits.
				buf32[i] += (x01 + buf32[i + w]) >> 1 & x7f;
				i--;
			}
		}
		for (idx = w; idx > 0; idx--) {
			// vertical blur from first row top to bottom
			i 		= idx - 1;
			n 		= h;
			t 		= 0;
			while (n-- > 0) {
				// t stays free of alpha for the recurrence, while the stored pixel takes back the
				// source alpha that the masks removed.
				buf32[i] = (t = ((x01 + t) >> 1 & x7f) + ((buf32[i] >> 1) & x7f)) | (idat[i] & opaque);
				i += w;
			}
		}
		// set the source alpha to the resultant image
		for (i = 0; i < (w * h); i++) {
			buf32[i] |= idat[i] & opaque;
		}

		return imgOut;
	}

	public static BufferedImage kernelBlur3(BufferedImage img,int smoothFactor)
	{
		// ConvolveOp built this way zero-fills the edge. Each pass blacks out a 1-pixel border (3
		// for the 7x7 kernel), and later passes spread it inward.
		Kernel kernel = new Kernel(3, 3, new float[]{1f/9f, 1f/9f, 1f/9f,1f/9f, 1f/9f, 1f/9f,1f/9f, 1f/9f, 1f/9f});
		// A uniform 3x3 average; filter with a null destination allocates a new image on every
		// pass.
		BufferedImageOp op = new ConvolveOp(kernel);
		for (int i = 0; i < smoothFactor; i++) {
			img = op.filter(img,null);
		}
		return img;
	}
	
	static public BufferedImage kernelBlur7(BufferedImage img, int smoothFactor) {
		float[] matrix = new float[] { 0.011362f, 0.014962f,0.017649f,0.018648f,0.017649f,0.014962f,0.011362f,0.014962f, 0.019703f, 0.023240f, 0.024556f, 0.023240f, 0.019703f, 0.014962f,
				0.017649f, 0.023240f, 0.027413f, 0.028964f, 0.027413f, 0.023240f, 0.017649f,
				0.018648f, 0.024556f, 0.028964f, 0.030603f, 0.028964f, 0.024556f, 0.018648f,
				0.017649f, 0.023240f, 0.027413f, 0.028964f, 0.027413f, 0.023240f, 0.017649f, 
				0.014962f, 0.019703f, 0.023240f, 0.024556f, 0.023240f, 0.019703f, 0.014962f, 
				0.011362f, 0.014962f,0.017649f,0.018648f, 0.017649f, 0.014962f,0.011362f };
		Kernel kernel = new Kernel(7, 7,matrix);
		BufferedImageOp op = new ConvolveOp(kernel);
		for (int i = 0; i < smoothFactor; i++) {
			img = op.filter(img,null);
		}
		return img;
	}
	static public BufferedImage kernelBlur5(BufferedImage img, int smoothFactor) {
		float[] matrix = new float[] { 0.023528f, 0.033969f, 0.038393f, 0.033969f, 0.023528f, 0.033969f, 0.049045f, 0.055432f, 0.049045f, 0.033969f,
				0.038393f, 0.055432f, 0.062651f, 0.055432f, 0.038393f, 0.033969f, 0.049045f, 0.055432f, 0.049045f,
				0.033969f, 0.023528f, 0.033969f, 0.038393f, 0.033969f, 0.023528f };
		Kernel kernel = new Kernel(5, 5,matrix);
		// EDGE_NO_OP copies the 2-pixel border from the source instead of zeroing it.
		BufferedImageOp op = new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null);
		for (int i = 0; i < smoothFactor; i++) {
			img = op.filter(img,null);
		}
		return img;
	}
	
	public static void main(String[] args)
	{
		String file = "/projects/temp/0_Vis1.jpeg";
		try {
			BufferedImage img1 = ImageIO.read(new File(file));
			// fastBlur needs an int-backed raster, so the decoded file is redrawn into
			// TYPE_INT_ARGB; kernelBlur5 gets the image as decoded.
			BufferedImage img2 = new BufferedImage(img1.getWidth(),img1.getHeight(),BufferedImage.TYPE_INT_ARGB);
			img2.createGraphics().drawImage(img1, 0, 0, img1.getWidth(), img1.getHeight(),null);
			double time1 = System.currentTimeMillis();
			BufferedImage imgBlur = FastBlur.fastBlur(img2);
			double time2 = System.currentTimeMillis();
			double elapsed = time2 - time1;
			RxLogWriter.LOG.debug("Fast Blur done in : " + elapsed / 1000 + " ms");
			
			time1 = System.currentTimeMillis();
			img1 = FastBlur.kernelBlur5(img1, 5);
			time2 = System.currentTimeMillis();
			elapsed = time2 - time1;
			RxLogWriter.LOG.debug("Kernel Blur done in : " + elapsed / 1000 + " ms");
			
			
			ImageTools.writeImage(imgBlur, "/projects/temp/sd/fastBlur.png", "png");
			ImageTools.writeImage(img1, "/projects/temp/sd/kernelBlur.png", "png");
			
			
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}
		
	}
}
