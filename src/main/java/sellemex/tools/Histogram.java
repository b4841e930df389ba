package sellemex.tools;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import ralradex.tools.RxLogWriter;

/**
 * @ingroup sellemex
 * @class Histogram
 * 
 * A collection of histogram processing functions
 */
//------------------------------------------------------------------------------
// ---------- Histogram ---------------------
 public class Histogram {
	 
	 /**
	  * Only static helpers live here, so instances are not allowed.
	  */
	 private Histogram() {
		 
	 }

	 
	 /**
	  * Fills histogram with the 8 bit histogram of image.
	  * Returns false if the image has no 8 bit data or histogram is shorter than 256.
	  */
 public static boolean getHistogram8 (BufferedImage image, int[] histogram) {
		byte[] arrImage = ImageTools.getArray8(image);			
		if (arrImage == null)
			return false;
		
		// One byte per pixel is assumed, so the array must hold at least width*height entries.
		int nWidth = image.getWidth();
		int nHeight = image.getHeight();
		int nPixels = nWidth * nHeight;
		
		// A histogram shorter than 256 would overflow on the brightest bins, so it is rejected
		// before any counting.
		if (histogram.length < 256)
			return false;

		// Clear histogram array
		for (int n=0; n < histogram.length; n++)
		    histogram[n] = 0;

		for (int n=0; n < nPixels; n++) {
			// Masking maps a signed byte to 0..255, e.g. -1 becomes 255, so the bin index always
			// lies within the 256 checked entries.
			int val = arrImage[n] & 0xFF;
			histogram[val] += 1; 
		}
		return true;
	}
 
 /**
  * Converts 16bit image to 8bit image by using linear Lut and returns histogram of converted image.
  * 		image - 16 bit BufferedImage
  * 		lut - int array of size nLutSize; a new one is used if null or too small
  */
 public static int[] getHistogram16_8 (BufferedImage image, int[] lut, int[] histogram) {
	 		
	 short[] arrImage16 = ImageTools.getArray16(image);
	 if (arrImage16 == null)
		 return null;
	 
	 return getHistogram16_8(arrImage16, lut, histogram);
 }

 
    // nLutSize  is either 12 bits (4096) or 16 bits (65536)
 
 public static int[] getHistogram16_8 (short[] arrImage16, int[] lut, int[] histogram) {

	 
	 // Default 12 bit scaling, e.g. 4095 maps to 255 and 2048 to 127 after truncation.
	 double scale = 255.0/4095.0;
		int nBins = 256;
	 
		// The caller's array is reused only if it has at least 256 entries; otherwise a new one is
		// returned, so callers must use the return value.
		if ((histogram == null) || (histogram.length < nBins))
			histogram = new int[nBins];
		// Clear Histogram
		for (int n=0; n < histogram.length; n++)
			histogram[n] = 0;

	 // Build Lut since it may be of different sizes
	 
		int[] MinMax = ImageStatistics.getMinMax16(arrImage16);
		int nLutSize = 4096;
		
		// A maximum above 4095 means the data spans the full 16 bit range, so 65535 maps to 255
		// and the lut needs 65536 entries.
		if (MinMax[1] > 4095) {		// its not really 12 bit image
			scale = 255.0/65535.0;
			nLutSize = 65536;
		}
		
		// A lut that is too short is replaced by a local array, and the caller's lut is then left
		// unfilled.
		if ((lut == null) || (lut.length < nLutSize))
			lut = new int[nLutSize];
		
		for (int n=0; n < nLutSize; n++)
			lut[n] = (int) (n * scale);
		
		for (int n=0; n < arrImage16.length; n++) {
			// Every unsigned sample must be below nLutSize; the maximum check above exists to keep
			// the lut index in range.
			int val = arrImage16[n] & 0xFFFF;
			histogram[lut[val]] += 1; 
		}
		return histogram;
 }
 
	/**
	 * 12 bit histogram 
	 */
	 public static int[] getHistogram12 (short[] arrImage16, int[] histogram) {

			// One bin per 12 bit value, so samples must not exceed 4095 unless the caller passes a
			// longer array.
			int nBins = 4096;
		 
			if ((histogram == null) || (histogram.length < nBins))
				histogram = new int[nBins];

			// Clear histogram array
			
			for (int n=0; n < histogram.length; n++)
			    histogram[n] = 0;

			for (int n=0; n < arrImage16.length; n++) {
				int val = arrImage16[n] & 0xFFFF;
				histogram[val]++; 
			}
			
		 return histogram;
		 
	 }
	 
	 /** 
	  * Returns histogram of data of size binCount
	  * 
	  * data - image data in short array format
	  * binCount - output histogram size
	  * cutOffMinValue - image intensities at or below this value are ignored during histogram calculation
	  * cutOffMaxValue - image intensities at or above this value are ignored during histogram calculation
	  * 
	  * @return histogram data
	  */
	 public static int[] getHistogram(short[][] data, int binCount, int cutOffMinValue, int cutOffMaxValue) {
		 if (data == null)
			 return null;
		 // Both bounds are exclusive, so with min 0 and max 4095 only values 1..4094 are counted;
		 // negative samples never pass the lower test.
		 int fcutOffMinValue = (cutOffMinValue < 0) ? 0 : cutOffMinValue;
		 int fcutOffMaxValue = (cutOffMaxValue > 4095) ? 4095 : cutOffMaxValue;
		 
		 int[] histData = new int[binCount];
		 for(int i=0; i<binCount; i++) {
			 histData[i] = 0;
		 }		 

		 // The raw value is the bin index, so binCount must exceed the largest value that can be
		 // counted.
		 for (int i=0; i<data.length; i++) {
			 int  datailen = data[i].length;
			 for (int j=0; j<datailen; j++) {
				 int d = data[i][j];
				 if ((d > fcutOffMinValue) && (d < fcutOffMaxValue))
					 histData[d] += 1;
			 }
		 }
			
		 return histData;
	 }
	 
	 	 
	 /** Returns Histogram mass center value in the range 0..histData.size
	  */
		public static int getHistogramMassPoint(int[] histData) {

			// The mass point is the bin where the weighted cumulative sum crosses half the total,
			// not the mean; weights are i+1 so bin 0 still contributes.
			long totalCount = 0;
			long totalMass = 0;

			// Negative counts are treated as positive. With no mass at all the search loop never
			// triggers and 0 is returned.
			for (int i=0; i < histData.length; i++) {
				totalCount += Math.abs(histData[i]);
				totalMass += Math.abs((long) histData[i]) * (i+1);
			}
			
			RxLogWriter.LOG.debug("\ngetHistogramMassPoint: totalMass=" + totalMass + "  totalCount= " + totalCount);
			
			int massPoint = 0;
			long curMass = 0;
			long curMassPrev = 0;
			for (int i=0; i < histData.length; i++) {
				curMassPrev = curMass;
				curMass += Math.abs(((long) histData[i] * (i+1)));
				long d = Math.abs(totalMass/2 - curMass);
				long dPrev = Math.abs(totalMass/2 - curMassPrev);
				// Picks whichever of i and i-1 lies closer to half the mass. Example {0,2,0,2}:
				// masses 0,4,0,8, half 6; at i=3 dPrev=2 < d=6, so 2 is returned.
				if (curMass > totalMass/2) {
					if (dPrev < d)
						massPoint = i-1;
					else
						massPoint = i;
					break;
				}
			}
		
			return massPoint;
		}
		public static int getHistogramMassPoint(short[] histVerticalSlice) {
			if (histVerticalSlice == null)
				return 0;
			int[] array = new int[histVerticalSlice.length];
			for (int i=0; i < histVerticalSlice.length; i++)
				array[i] = histVerticalSlice[i] & 0xFFFF;
			return getHistogramMassPoint(array);
		}
		
		/**
		 * 
		 * @param histVerticalSlice
		 * 			histogram data array
		 * @return histogram mass center, or 0 if histVerticalSlice is null
		 */
		public static int getHistogramMassPoint(double[] histVerticalSlice) {
			
			if (histVerticalSlice == null)
				return 0;
			
			int[] array = new int[histVerticalSlice.length];
			for (int i=0; i < histVerticalSlice.length; i++)
				array[i] = (int) histVerticalSlice[i];
			return getHistogramMassPoint(array);
		}
		
		public static int getHistogramMassPoint(LinkedList<Point> curve) {
			int[] array = new int[curve.size()];
			for (int i=0; i < curve.size(); i++) 
				array[i] = curve.get(i).y;
			return getHistogramMassPoint(array);
		}


	 /**
	 *	Calculates Min, Max grey scale values for given histogram and percentile values
	 *
	 * 	@param histogram - input histogram array
	 *	@param dPctMin - low percentile
	 *	@param dPctMax - high percentile  
	 *	@return  returns array[2] with min and max grey values 
	 */
	public static int[] getMinMaxValByPct (int[] histogram, double dPctMin, double dPctMax)  {

		int nMinIdx = 0, nMaxIdx = 0;
		 
		double dSum = 0;
		for (int n=0; n < histogram.length; n++)
			dSum += histogram[n];
		// Percentiles are fractions, e.g. 0.01 of a 1000 count total gives a target of 10 counts.
		double dSumMin = dPctMin * dSum; 
		double dSumMax = dPctMax * dSum;
		
		dSum = 0;						// new sum from left - for MinValue
		// The scan skips bin 0 and never reaches the last bin; nMinIdx is the first bin where the
		// running sum reaches the target, and stays 0 if dPctMin is 0.
		for (int n=1; (n < histogram.length -1) && (dSum < dSumMin); n++) {
			dSum += histogram[n];
			nMinIdx = n;		
		}
		dSum = 0;						// new sum from right - for MaxValue
		nMaxIdx = histogram.length -1;
		// The scan stops above nMinIdx, so the max index is always greater than the min index.
		for (int n= histogram.length -1; (n > nMinIdx) && (dSum < dSumMax); n--) {	// prevent cross-over
			dSum += histogram[n];
			nMaxIdx = n;
		}
	
		int[] minmax = new int[2];
		minmax[0] = nMinIdx; minmax[1] = nMaxIdx;
		return minmax;
	}
	
	/**
	 * A missing or negative point, a null image or an unlisted depth returns biSrc unchanged.
	 */
	public static BufferedImage getOptimizeContrastImage(BufferedImage biSrc, int bitsPerPixel, Point point) {
		 if ((point == null) || (point.x < 0) || (point.y < 0))
			 return biSrc;
		 
		 if (biSrc != null) {
			 switch (bitsPerPixel) {
				 case 8: return getOptimizeContrastImage8 (biSrc, point);
				 case 16:
				 // 12 and 16 bit share one path, which assumes a 0..4095 range.
				 case 12: return getOptimizeContrastImage16 (biSrc, point);
				 case 32:
				 // Colour images are processed on the Y channel only; the other two channels pass
				 // through unchanged.
				 case 24: 
					 BufferedImage[] YUV = new BufferedImage[] {null, null, null};
					 YUV = ImageTools.convertToYUV(biSrc);
					 
					 BufferedImage yuv0 = getOptimizeContrastImage8(YUV[0], point);
					 // If the Y step returns null the original Y plane is kept.
					 if (yuv0 != null) 
						 YUV[0] = yuv0;
					 
					 BufferedImage RGB = ImageTools.convertFromYUV (YUV[0], YUV[1], YUV[2]);
					 return RGB;
			 }
		 }
		 RxLogWriter.LOG.debug("getOptimizeContrastImage - failed, uncompatible image") ;
		 return biSrc;
	}
	
	/**
	 * Works on a copy, so biSrc is never modified; returns null rather than biSrc for an invalid
	 * point.
	 */
	public static BufferedImage getOptimizeContrastImage8(BufferedImage biSrc, Point refPoint) {
		if ((refPoint == null) || (refPoint.x < 0) || (refPoint.y < 0))
			return null;
			
		// Create new dst image and copy from src
		BufferedImage biDst = ImageTools.deepCopy(biSrc);
		
	    int nWidth = biDst.getWidth();
	    int nHeight = biDst.getHeight();
	     	    
	    short maxGrayValue = 255;		   				// 8 bit grayscale image
	    	      
	    // Edits to pixArray must reach biDst, because biDst is returned without any write-back.
	    byte[] pixArray = ImageTools.getContiguousArray8(biDst);		 
	    
	    // Average over 5x5 pixel reference area
	    Rectangle roi = new Rectangle(refPoint.x-2, refPoint.y-2, 5, 5);
	    
	    short nRefGray = (short) ImageStatistics.getMeanROI8(pixArray, new Dimension(nWidth, nHeight), roi);

	    // ALGORITHM
	    
	    /*
	     * Let's assume: Maximum grey value 
	     * 		- The range of grayscale values in a given bitmap is refered as (0..maxGrayValue)
	     * 		- In real world the grayscale value can be 12 or 16bit, but for simplicity we'll assume 255 (8bit grayscale)
	     * 
	     * User clicks at a point (reference point) which he deems should come out light 
	     * 
	     * Grey value at the reference point is D.
	     * 
	     * Since assumption is, that the user wants the value of D to come out white the ideal
	     * def of starting value for the algorithm is: 
	     * 		D = maxGrayValue / 2   	-- aim for having the new value to equal to D  
	     *		Why so ?: in most cases the image will be previously thresholded and there weill be no values 
	     *		above D so all of the bitmap will become white
	     * 
	     * Steps taken:
	     * 		1. Points below reference value are set to new values from the contrast LUT
	     * 		2. Look for the resulting average over the reference area and raise / lower it to the ideal D 
	     * 
	     */
	    
	    short[] lut;
	    lut = new short[maxGrayValue +1];
	    
	    Lut.calcOptimContrastLut(maxGrayValue, lut, nRefGray, true); 				// Step 1.

	    // Build LUT via 2 quick steps	
	    // 1. Modify color where original color is less than reference			// Step 1. replace colors
	   
		short val = 0;
	    for (int i=0; i < nHeight; i++)
			for (int j=0; j < nWidth; j++) {
				val = (short) (pixArray[i*nWidth+j] & 0xFF);
				// Only pixels darker than the reference are remapped here; brighter ones wait for
				// the shift below.
				if (val < nRefGray)
					pixArray[i*nWidth+j] = (byte) lut[val];
			}
	    
	   	    
	    // 2. Shift average of reference area to half of maxGrayValue
	    short nAvgVal = (short) ImageStatistics.getMeanROI8(pixArray, new Dimension(nWidth, nHeight), roi);
	    
	    // Get difference from ideal reference value and shift LUT values by the difference			// Step 2.
		short nVal = 0;
		// Example: a reference mean of 90 gives 127 - 90 = 37, so every value moves up by 37,
		// clamped to 0..255.
		short nDiff = (short) ((maxGrayValue /2) - nAvgVal);  

		for(short n=0; n <= maxGrayValue; n++ ) {

            nVal = (short) (n + nDiff);
			if (nVal < 0) 
				nVal = 0;
			else 
				if (nVal > maxGrayValue)
					nVal = maxGrayValue;
			lut[n] = nVal;
		}
		
		// Apply the LUT
	    for (int i=0; i < nHeight; i++)
			for (int j=0; j < nWidth; j++)  {	
				val = (short) (pixArray[i*nWidth+j] & 0xFF);
				// The shift lut is applied to every pixel, including those left untouched by step
				// 1.
				pixArray[i*nWidth+j] = (byte) lut[val];
			}
	    
		return biDst;
	}
	
	
	public static BufferedImage getOptimizeContrastImage16(BufferedImage biSrc, Point refPoint) {
		if ((refPoint == null) || (refPoint.x < 0) || (refPoint.y < 0))
			return null;
			
		// Create new dst image and copy from src
		BufferedImage biDst = ImageTools.deepCopy(biSrc);
		
	    int nWidth = biDst.getWidth();
	    int nHeight = biDst.getHeight();
	     	    
	    short maxGrayValue;
	
        // The same ceiling is used for 12 and 16 bit input.
        maxGrayValue = 4095;  				// 12/16 bit grayscale image
	    	      
	    short[] pixArray = ImageTools.getContiguousArray16(biDst);		 
	    // Samples above 12 bits are first brought to 0..4095, as CDecodedImage.scale16to12 does.
	    if (ImageStatistics.getMinMax16(pixArray)[1] > maxGrayValue)
			for (int n = 0; n < pixArray.length; n++)
				pixArray[n] = (short) ((pixArray[n] & 0xFFFF) >> 4);
	    
	    // Average over 5x5 pixel reference area
	    Rectangle roi = new Rectangle(refPoint.x-2, refPoint.y-2, 5, 5);
	    
	    short nRefGray = (short) ImageStatistics.getMeanROI16(pixArray, new Dimension(nWidth, nHeight), roi);

	    // ALGORITHM
	    
	    /*
	     * Let's assume: Maximum grey value 	
	     * 		- The range of grayscale values in a given bitmap is refered as (0..maxGrayValue)
	     * 		- In real world the grayscale value can be 12 or 16bit, but for simplicity we'll assume 255 (8bit grayscale)
	     * 
	     * User clicks at a point (reference point) which he deems should come out light 
	     * 
	     * Grey value at the reference point is D.
	     * 
	     * Since assumption is, that the user wants the value of D to come out white the ideal
	     * def of starting value for the algorithm is: 
	     * 		D = maxGrayValue / 2   	-- aim for having the new value to equal to D  
	     *		Why so ?: in most cases the image will be previously thresholded and there weill be no values 
	     *		above D so all of the bitmap will become white
	     * 
	     * Steps taken:
	     * 		1. Points below reference value are set to new values from the contrast LUT
	     * 		2. Look for the resulting average over the reference area and raise / lower it to the ideal D 
	     * 
	     */
	    
	    short[] lut;
	    lut = new short[maxGrayValue +1];
	    
	    Lut.calcOptimContrastLut(maxGrayValue, lut, nRefGray, true); 				// Step 1.

	    // Build LUT via 2 quick steps	
	    // 1. Modify color where original color is less than reference			// Step 1. replace colors
	   
		short val = 0;
	    for (int i=0; i < nHeight; i++)
			for (int j=0; j < nWidth; j++) {
				// Samples are used as lut indexes without masking, so they must lie within
				// 0..4095.
				val = pixArray[i*nWidth+j];
				if (val < nRefGray)
					pixArray[i*nWidth+j] = lut[val];
			}
	    
	   	    
	    // 2. Shift average of reference area to half of maxGrayValue
	    short nAvgVal = (short) ImageStatistics.getMeanROI16(pixArray, new Dimension(nWidth, nHeight), roi);
	    
	    // Get difference from ideal reference value and shift LUT values by the difference			// Step 2.
		short nVal = 0;
		// Half of 4095 is 2047; example: a mean of 1500 gives a shift of 547.
		short nDiff = (short) ((maxGrayValue /2) - nAvgVal);  

		for(short n=0; n <= maxGrayValue; n++ ) {

            nVal = (short) (n + nDiff);
			if (nVal < 0) 
				nVal = 0;
			else 
				if (nVal > maxGrayValue)
					nVal = maxGrayValue;
			lut[n] = nVal;
		}
		
		// Apply the LUT
	    for (int i=0; i < nHeight; i++) {
			for (int j=0; j < nWidth; j++)  {
				val = pixArray[i*nWidth+j];
				pixArray[i*nWidth+j] = lut[val];
			}
	    }
		return biDst;
	}
	
}
//------------ End of Histogram class ---------------
