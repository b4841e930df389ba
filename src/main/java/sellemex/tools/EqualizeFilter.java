/*
 * Applies histogram equalization to 8-bit and 12-bit grayscale images. A lookup table is built
 * from the cumulative histogram and applied by a LookupOp from biSrc into biDst, and the filtered
 * image is returned.
 */
package sellemex.tools;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ByteLookupTable;
import java.awt.image.LookupOp;
import java.awt.image.ShortLookupTable;

public class EqualizeFilter {
	// Histogram equalization through a cumulative-histogram lookup table
	public static BufferedImage equalize12(BufferedImage biSrc, BufferedImage biDst) {
		short [] srcArray = ImageTools.getContiguousArray16(biSrc);
		Dimension sizeImage = new Dimension(biSrc.getWidth(), biSrc.getHeight());
		Rectangle roi = new Rectangle(0,0,sizeImage.width-1,sizeImage.height-1);
		int[] minMax = ImageStatistics.getMinMaxROI(srcArray, sizeImage, roi);		
			// The computed maximum is replaced by 4095, so the table is filled over the whole
			// 12-bit range.
			minMax[1] = LOC_MAXCOLOR;
		int [] histogram = Histogram.getHistogram12( srcArray, null);
		short[] lut = new short[LOC_MAXCOLOR +1];
		double sum = 0;
		double dSize = sizeImage.width * sizeImage.height;
		for( int n=0; n <= minMax[1]; n++ ) {
			// Each entry is the share of pixels below n scaled to 4095: with four pixels, two at 0
			// and two at 1, lut[0]=0, lut[1]=2047 and every later entry is 4095.
			lut[n] = (short) (sum*LOC_MAXCOLOR);
			sum += histogram[n]/dSize;
		}
		ShortLookupTable slt = new ShortLookupTable(0,lut);
		BufferedImageOp equalizeOp = new LookupOp(slt, null);
		return equalizeOp.filter(biSrc, biDst);
	}

	private static final int LOC_MAXCOLOR = 4095;
	private static final int LOC_MAX8BITCOLOR = 255;

	public static BufferedImage equalize8(BufferedImage biSrc, BufferedImage biDst) {		
		double sum = 0;
		double dSize = biSrc.getWidth()*biSrc.getHeight();
		int [] histogram = new int[LOC_MAX8BITCOLOR+1];
		Histogram.getHistogram8( biSrc, histogram);
		byte[] lut = new byte[LOC_MAX8BITCOLOR+1];
		for( int n=0; n <= LOC_MAX8BITCOLOR; n++ ) {
			// The byte cast keeps the low 8 bits, so 255 is stored as the byte pattern 0xFF.
			lut[n] = (byte)(sum*LOC_MAX8BITCOLOR);
			sum += histogram[n]/dSize;
		}
		ByteLookupTable blt = new ByteLookupTable(0, lut);
		BufferedImageOp equalizeOp = new LookupOp(blt, null);
		return equalizeOp.filter(biSrc, biDst);
	}
}
