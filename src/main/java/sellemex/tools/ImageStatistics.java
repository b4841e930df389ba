/*
 * Computes pixel-value statistics over raw image buffers: minimum/maximum pairs and means for
 * 8-bit (byte) and 16-bit (short) samples, either over whole arrays or over a rectangular region
 * of a row-major buffer. Each sample is masked to its unsigned value, so a short of -1 counts as
 * 65535. Min/max results are two-element arrays indexed by IDX_MIN and IDX_MAX. The ROI variants
 * fall back to the whole-array scans when no region is given, and getMinMax first pulls a flat
 * buffer out of a BufferedImage through ImageTools.
 */
package sellemex.tools;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public class ImageStatistics {

	/**
	 * Positions of the minimum and maximum in the arrays returned by the getMinMax methods.
	 */
	public static final int IDX_MIN = 0; 
	public static final int IDX_MAX = 1;
	
	private ImageStatistics() {
		
	}
	
	/**
	 * Scans every row of a possibly jagged 2-D array, so rows may differ in length. Because the
	 * start values are the opposite extremes, an empty image returns {65535, 0}.
	 */
	public static int[] getMinMax16A(short[][] image) {
		int nVal;
		final int length = image.length;
		int nMin = 65535;
		int nMax = 0;
		int m;
		for(int n = length; --n >= 0; ) {
			m = image[n].length;
			while(--m >= 0){
				// The mask reads the signed short as unsigned, e.g. (short)0x8000 gives 32768
				// instead of -32768.
				nVal = image[n][m] & 0x0000FFFF;
				if(nVal < nMin) {
					nMin = nVal;
				}
				if(nVal > nMax) {
					nMax = nVal;
				}
			}
		}
		
		final int[] minMax = {nMin, nMax};
		return minMax;
		
	}
	
	
	public static int[] getMinMax16(short[] image) {

		int nVal;
		final int length = image.length;
		int nMin = 65535;
		int nMax = 0;
		for(int n = length; --n >= 0; ) {
			nVal = image[n] & 0x0000FFFF;
			if(nVal < nMin) {
				nMin = nVal;
			}
			if(nVal > nMax) {
				nMax = nVal;
			}
		}
		
		final int[] minMax = {nMin, nMax};
		return minMax;
	}
	
	public static int[] getMinMax16(int[] image) {
		int nVal;
		final int length = image.length;
		int nMin = 65535;
		int nMax = 0;
		for(int n = length; --n >= 0; ) {
			// Only the low 16 bits of each int are used, so 70000 is read as 4464.
			nVal = image[n] & 0x0000FFFF;
			if(nVal < nMin) {
				nMin = nVal;
			}
			if(nVal > nMax) {
				nMax = nVal;
			}
		}
		
		final int[] minMax = {nMin, nMax};
		return minMax;
	}
	
	/**
	 * The region is in pixels of a row-major buffer of width sizeImage.width and is not clipped,
	 * so it must lie inside the image. An empty region yields {65535, 0}.
	 */
	public static int[] getMinMaxROI(short[] image, Dimension sizeImage, Rectangle roi) {
		int nMin = 65535;
		int nMax = 0;
		int nVal;
		int nStartRow, nEndRow;
		
		if(roi == null) {
			return getMinMax16(image);
		}else {
			// Index of the region's top-left pixel, e.g. x=3, y=2 in a 10-wide image starts at 23.
			// After each row the start moves on by one full image row.
			nStartRow = roi.y * sizeImage.width + roi.x;
			for(int n = 0; n < roi.height; n++) {
				nEndRow = nStartRow + roi.width;
				for(int i = nStartRow; i < nEndRow; i++){
					nVal = image[i] & 0x0000FFFF;
					if(nVal < nMin) {
						nMin = nVal;
					}
					if(nVal > nMax) {
						nMax = nVal;
					}
				}
				nStartRow += sizeImage.width;
			}
		}
		final int[] minMax = {nMin, nMax};
		return minMax; 
	}
	
	public static int[] getMinMaxROI(byte[] image, Dimension sizeImage, Rectangle roi) {
		int nMin = 255;
		int nMax = 0;
		int nVal;
		int nStartRow, nEndRow;
		if(roi == null) {
			return getMinMax8(image);
		}else {
			nStartRow = roi.y * sizeImage.width + roi.x;
			for(int n = 0; n < roi.height; n++) {
				nEndRow = nStartRow + roi.width;
				for(int i = nStartRow; i < nEndRow; i++){
					nVal = image[i] & 0x000000FF;
					if(nVal < nMin) {
						nMin = nVal;
					}
					if(nVal > nMax) {
						nMax = nVal;
					}
				}
				nStartRow += sizeImage.width;
			}
		}
		final int[] minMax = {nMin, nMax};
		return minMax;
	}

	public static int[] getMinMax8(byte[] image) {
		int nMin = 255;
		int nMax = 0;
		int nVal;
		for(int n = 0; n < image.length; n++) {
			nVal = image[n] & 0x000000FF;
			if(nVal < nMin) {
				nMin = nVal;
			}
			if(nVal > nMax) {
				nMax = nVal;
			}
		}
		final int[] minMax = {nMin, nMax};
		return minMax;
	}
	
	/**
	 * Only bit depths 8 and 16 are scanned; any other depth returns the fixed range {0, 255}
	 * without reading the image.
	 */
	public static int[] getMinMax(BufferedImage image, int bitDepth) {

		if(bitDepth == 8) {
			final byte[] arr = ImageTools.getArray8(image);
			return getMinMax8(arr);
		}
		if(bitDepth == 16) {
			final short[] arr = ImageTools.getArray16(image);
			return getMinMax16(arr);
		}
		final int[] minMax = {0, 255};
		return minMax;
		
	}
	
	/**
	 * Works on a copy of the region clipped to the image bounds and averages the unsigned samples
	 * inside it; a null region averages the whole image. The running sum is a long, so large
	 * regions do not overflow it.
	 */
	public static double getMeanROI8(byte[] image, Dimension sizeImage, Rectangle aRoi) {
		long nSum = 0;
		short nVal = 0;
		Rectangle roi = aRoi != null ? new Rectangle(aRoi) : null;
		
		if(roi == null) {
			roi = new Rectangle(sizeImage);
		}else {
			Rectangle rectImage = new Rectangle(0, 0, sizeImage.width, sizeImage.height);
			roi = rectImage.intersection(roi);
		}
		int nStartRow, nEndRow;
		nStartRow = roi.y * sizeImage.width + roi.x;
		for(int n = 0; n < roi.height; n++) {
			nEndRow = nStartRow + roi.width;
			for(int i = nStartRow; i < nEndRow; i++){
				nVal = (short)(image[i] & 0x000000FF); 
				nSum += nVal;
			}
			nStartRow += sizeImage.width;
		}
		// A region of zero area divides 0 by 0 and gives NaN.
		final double meanValue = (double)nSum / (double)(roi.height * roi.width);
		return meanValue; 
	}
	
	/**
	 * Same steps as getMeanROI8, but each sample is an unsigned 16-bit value from 0 to 65535.
	 */
	public static double getMeanROI16(short[] image, Dimension sizeImage, Rectangle aRoi) {
		long nSum = 0;
		int nVal = 0;
		Rectangle roi = aRoi != null ? new Rectangle(aRoi) : null;
		
		if(roi == null) {
			roi = new Rectangle(sizeImage);
		}else {
			Rectangle rectImage = new Rectangle(0, 0, sizeImage.width, sizeImage.height);
			roi = rectImage.intersection(roi);
		}
		int nStartRow, nEndRow;
		nStartRow = roi.y * sizeImage.width + roi.x;
		for(int n = 0; n < roi.height; n++) {
			nEndRow = nStartRow + roi.width;
			for(int i = nStartRow; i < nEndRow; i++){
				nVal = image[i] & 0x0000FFFF; 
				nSum += nVal;
			}
			nStartRow += sizeImage.width;
		}
		final double meanValue = (double)nSum / (double)(roi.height * roi.width);
		return meanValue; 
	}
}
