package sellemex.tools;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ComponentSampleModel;
import java.awt.image.ConvolveOp;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Kernel;
import java.awt.image.WritableRaster;

import ralradex.tools.RxLogWriter;

public class Filter {

	/**
	 * Static helpers only; no instances.
	 */
	private Filter() {
		// helper class
	}

	private static final Kernel LOWPASS_KERNEL;
	private static final ConvolveOp LOWPASS_OP;

	static {
		float val = 1 / 9f;
		final float[] k = { val, val, val, val, val, val, val, val, val };
		LOWPASS_KERNEL = new Kernel(3, 3, k);
		// 3x3 box blur averaging nine pixels. EDGE_NO_OP copies the one-pixel border unchanged.
		LOWPASS_OP = new ConvolveOp(LOWPASS_KERNEL, ConvolveOp.EDGE_NO_OP, null);
	}

	public static BufferedImage lowpassFilter(BufferedImage source, BufferedImage dest) {
		return LOWPASS_OP.filter(source, dest);
	}

	public static BufferedImageOp getLowpassOp() {
		return LOWPASS_OP;
	}
	
	public static Kernel getLowpassKernel(double radius) {
		// Radius is rounded half up to a whole number of cells. Radius 2.5 gives side 3 and a 7x7
		// kernel; radius 1 gives a 3x3 kernel.
		int side = (int) (radius + 0.5);
		int matrixSize = 0;
		int index = 0;
		float maxval = 0;
		float r2 = (float)(side * side);
		matrixSize = side+side+1;
		float[] matrix = new float[matrixSize*matrixSize];
		float x;
		float y;
		for (int i=-side; i<=side; i++) {
			for (int j=-side; j<=side; j++) {
				// Each offset is pulled half a cell toward the centre, so cells the circle only
				// partly covers still get a small weight.
				if(j>0)
					x = j - 0.5f;
				else if(j<0)
					x = j + 0.5f;
				else
					x = 0f;
				if(i>0)
					y = i - 0.5f;
				else if(i<0)
					y = i + 0.5f;
				else
					y = 0f;
				// Weight is the height of a hemisphere of radius side above the cell, and 0
				// outside the circle. For radius 1 the centre gets 1, the edge neighbours
				// sqrt(0.75) ≈ 0.866 and the corners sqrt(0.5) ≈ 0.707, about 7.29 in total.
				matrix[index] = r2 - x*x - y*y;
				if (matrix[index]<0f)
					matrix[index] = 0f;
				else {
					matrix[index] = (float)Math.sqrt(matrix[index]);
					maxval += matrix[index];
				}
				index++;
			}
		}
		float sum = 0f;
		// Dividing by the weight sum makes the kernel add up to 1, so the blur keeps overall
		// brightness; for radius 1 the centre ends up about 0.137. A radius below 0.5 gives a
		// single cell of weight 0, and this step is skipped.
		if (maxval>0f) {
			for (int i=0; i<matrix.length; i++) {
				matrix[i] /= maxval;
				sum += matrix[i];
			}
		}
		return new Kernel(matrixSize, matrixSize, matrix);
	}

	public static ConvolveOp getLowpassOp(double radius) {
		Kernel kernel = getLowpassKernel(radius);
		// With EDGE_NO_OP, a border as wide as the rounded radius is copied unblurred.
		return new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null);
	}

	public static BufferedImage applyLocalContrast(int maxGray, BufferedImage source, BufferedImage dest, int bitDepth,
			double radius, double amount) {
		RxLogWriter.LOG.debug("Filter:applyLocalContrast:radius:"+radius+":amount:"+amount);
		if (bitDepth==16) {
			ImagePlus si = new ImagePlus(ImagePlus.GRAY12);
			si.width = source.getWidth();
			si.height = source.getHeight();
			short[] org = ImageTools.getArray16(source);
			si.pixelss = new short[org.length];
			System.arraycopy(org, 0, si.pixelss, 0, si.pixelss.length);
			long t1 = System.nanoTime();
			// blockRadius is radius*10 truncated, so radius 2.0 gives a 41x41 neighbourhood;
			// amount is used as the slope.
			CLAHE(si, (int)(radius*10), 512, amount, null);
			RxLogWriter.LOG.debug("Filter:applyLocalContrast:time:"+((float)((System.nanoTime() - t1) / 1e6) +" ms"));
			
			short[] desta = ImageTools.getArray16(dest);
			if (desta.length == si.pixelss.length)
				System.arraycopy(si.pixelss, 0, desta, 0, desta.length);
			else {
				// temporarily put the result into the source pixels and draw the source into dest
				short[] bu = new short[si.pixelss.length];
				// Order matters: back up org before the result overwrites it, draw, then restore
				// it, so source holds its own pixels again afterwards. Drawing lets Java2D convert
				// the result into dest's layout.
				System.arraycopy(org, 0, bu, 0, bu.length);
				System.arraycopy(si.pixelss, 0, org, 0, org.length);
				Graphics2D g2 = dest.createGraphics();
				g2.drawImage(source, 0, 0, null);
				g2.dispose();
				System.arraycopy(bu, 0, org, 0, bu.length);
				RxLogWriter.LOG.debug("Filter:non compatible source and dest images!");
			}
			// Drops the working array once the result has been copied out.
			si.pixelss = null;
		} else if (bitDepth==8) {
			ImagePlus si = new ImagePlus(ImagePlus.GRAY8);
			si.width = source.getWidth();
			si.height = source.getHeight();
			byte[] org = ImageTools.getArray8(source);
			si.pixels = new byte[org.length];
			System.arraycopy(org, 0, si.pixels, 0, si.pixels.length);
			CLAHE(si, (int)(radius*10), 512, amount*2, null); // double contrast factor for 8bit
			byte[] desta = ImageTools.getArray8(dest);
			// There is no conversion fallback here: with a different array length, dest is left as
			// it was.
			if (desta.length == si.pixels.length)
				System.arraycopy(si.pixels, 0, desta, 0, desta.length);
			else
				RxLogWriter.LOG.debug("Filter:non compatible source and dest images!");
			si.pixels = null;
		} else {
			// For other bit depths dest is returned untouched.
			RxLogWriter.LOG.debug("Filter:non supported image bitDepth:"+bitDepth);
		}
		
		return dest;
	}

    /**
     * Performs Contrast Limited Adaptive Histogram Equalization (CLAHE) on the
     * supplied image. The result is written back into the source image.
     * @param src the input image
     * @param blockRadius radius of the (squared) blocks that define the local area
     * @param bins number of histogram bins
     * @param slope slope parameter that limits the contrast stretching
     * @param roiBox optional region to process, or null for the whole image
     */
    static final void CLAHE(ImagePlus src, int blockRadius, int bins, double slope, Rectangle roiBox)
    {
    	
    	RxLogWriter.LOG.debug("Filter:CLAHE:blockRadius:"+blockRadius+":slope:"+slope);
        // constants
        final int binsp1 = bins + 1;

        // Work inside the active ROI or the whole image if there is none.
        final Rectangle box;
        if(roiBox == null) {
            box = new Rectangle(0, 0, src.getWidth(), src.getHeight());
        }
        else {
            box = roiBox;
        }

        // copies of the source for reading and writing
        ImagePlus dst = new ImagePlus(src);
        ImagePlus imp = new ImagePlus(src);
        
        // calculate the maximum of the pixel value range
        double maxdiv = src.getMaxVal();

        // clamp the box to the image
        box.width = Math.min(imp.getWidth()-box.x, box.width); box.height = Math.min(imp.getHeight()-box.y, box.height);

        // determine the end points of the box
        final int boxXMax = box.x + box.width; final int boxYMax = box.y + box.height;
        
        // create lookup table for converting the pixel values
        // to the bin number of the histogram
        final int[] lookup = new int[(int) maxdiv + 1];

        // Maps a pixel value to a bin in 0..bins with rounding, which is why the histograms have
        // bins+1 slots. With maxdiv 4095 and 512 bins, value 4095 lands in bin 512 and value 4 in
        // bin 1.
        for(int i = 0; i < lookup.length; i++)
            lookup[i] = (int) ((float) i / maxdiv * (float) bins + 0.5);

        // number of threads for multithreaded processing
        final int CPUcount = Runtime.getRuntime().availableProcessors();
        Thread[] threads = new Thread[CPUcount];
        // One strip of rows per processor; the last strip also takes the remainder of the
        // division. 1000 rows on 8 processors gives 125 each; with fewer rows than processors
        // stepy is 0 and the last thread does every row.
        final int stepy = (boxYMax-box.y) / CPUcount;
        for(int i = 0; i < CPUcount; i++) {
        
            // create the threads for processing
            final int starty = box.y + i * stepy;
            final int stopy = (i == CPUcount - 1) ? boxYMax : box.y + (i + 1) * stepy;

            // Each thread builds its histograms from imp and writes only rows of its own strip
            // into dst and src.
            threads[i] = new Thread(new Runnable() {

                @Override
                public void run()
                {
                    // Per-thread scratch arrays, reused for every pixel. zeroes is never written
                    // and only serves to clear hist.
                    final int[] hist = new int[binsp1];
                    final int[] clippedHist = new int[binsp1];
                    final int[] zeroes = new int[binsp1];
                    final int[] limithits = new int[binsp1];

                    int x, y;
                    int xx, yy, xMax, yMax;
                    int xMin, xMin0, xMax0, yMin, xMin1, xMax1;
                    int i;
                    int w, h, n, t, d, m, s;
                    int copy_len;
                    int look;
                    int xi;
                    int yi;
                    int min;
                    int clippedEntries, limit;
                    int cdfMin, cdfMax, cdf;

                    // type of the source image
                    final int type = imp.type;
                    final ImagePlus plus = imp;
                    final boolean is8bit = type == ImagePlus.GRAY8;
        
                    final byte[] pixels = imp.pixels;
                    final short[] pixelss = imp.pixelss;

                    // extract some information about the source image
                    // for faster access
                    final int height = imp.height;
                    final int width = imp.width;

                    // calculate the histograms for all pixels of the supplied image
                    // => each pixel gets its own local histogram representing
                    // its relative regional contrast
                    for(y=starty;y<stopy;y++)
                    {
                        // a) calculate the relevant y-range of the local block
                        yy = y;
                        // Block rows are clamped to the image, so near the top and bottom edges h
                        // is smaller.
                        yMin = Math.max(0, yy - blockRadius);
                        yMax = Math.min(height, yy + blockRadius + 1);

                        // store the relevant height here to speed up later calculations
                        h = yMax-yMin;

                        // b) calculate the x-range:
                        // (1) init the histogram and
                        // (2) remove unwanted x-ranges
                        xx = box.x;
                        xMin0 = Math.max(0, xx - blockRadius);
                        xMax0 = Math.min(width - 1, xx + blockRadius);

                        // (1) init the histogram with start values
                        System.arraycopy(zeroes, 0, hist, 0, hist.length);

                        // create the initial histogram
                        if(is8bit)
                        {
                            for (yi=yMin; yi < yMax; yi++)
                            {
                            	int yiw = yi*width;
                                // The initial histogram stops one column short of
                                // box.x+blockRadius; the first pass of the x loop adds that column
                                // through xMax1.
                                for (xi=xMin0; xi < xMax0; xi++)
                                {
                                    hist[lookup[pixels[yiw + xi] & 0xFF]]++;
                                }
                            }
                        }
                        else
                        {
                            for (yi=yMin; yi < yMax; yi++)
                            {
                            	int yiw = yi*width;
                                for (xi=xMin0; xi < xMax0; xi++)
                                {
                                    hist[lookup[pixelss[yiw + xi] & 0xFFFF]]++;
                                }
                            }
                        }
                        
                        // (2)
                        for(x=box.x; x < boxXMax; x++)
                        {
                            // update the histogram:
                            // remove the unwanted x-coordinates
                            
                        	look = is8bit ? (pixels[y*width+x] & 0xFF) : (pixelss[y*width+x] & 0xFFFF);
                            
                        	final int v = lookup[look];
                        	// avoid unneeded rereading of pixel values

                            xMin = x - blockRadius; xMin = xMin > 0 ? xMin : 0;
                            xMax = x + blockRadius + 1;

                            // get the new number of relevant samples, i.e. real image pixels
                            w = (xMax < width ? xMax : width) - xMin; 
                            // n counts only pixels inside the image, so the clip limit shrinks
                            // near the edges. Slope 2 on a full 41x41 block (1681 pixels) with 512
                            // bins gives 2*1681/512+0.5, a limit of 7.
                            n = h * w;

                            // recalculate the histogram limit for the new local block
                            limit = (int) (slope * (double) n / (double) bins + 0.5);

                            // Sliding window: moving one column right drops the column at
                            // x-blockRadius-1 and adds the one entering at x+blockRadius, instead
                            // of rebuilding the block histogram.
                            if(xMin > 0)
                            {
                                // remove samples at xi-1
                                xMin1 = xMin-1;
                                if(is8bit)
                                {
                                    for (yi=yMin; yi < yMax; yi++)
                                        hist[lookup[pixels[yi*width + xMin1] & 0xFF]]--;
                                }
                                else
                                {
                                    for (yi=yMin; yi < yMax; yi++)
                                    	{
                                        hist[lookup[pixelss[yi*width + xMin1] & 0xFFFF]]--;
                                    	}
                                }
                            }
                            if(xMax <= width)
                            {
                                // add samples at xi+1
                                xMax1 = xMax - 1;
                                if(is8bit)
                                {
                                    for (yi=yMin; yi < yMax; yi++) 
                                    	{
                                        hist[lookup[pixels[yi*width + xMax1] & 0xFF]]++;
                                    	}
                                }
                                else
                                {
                                    for (yi=yMin; yi < yMax; yi++)
                                    	{
                                        hist[lookup[pixelss[yi*width + xMax1] & 0xFFFF]]++;
                                    	}
                                }
                            }

                            // 2. clip the histogram and redistribute the clipped samples

                            // (1) copy the histogram for further processing
                            System.arraycopy(hist, 0, clippedHist, 0, hist.length);

                            // (2) find all bins to clip
                            // and calculate the sum of clipped samples
                            clippedEntries = 0;
                            // Bins above the limit are cut to it and flagged, and the cut counts
                            // are pooled in clippedEntries.
                            for(i = 0; i < binsp1; i++)
                            {
                                // store the difference to the limit
                                // if the diff is positive, i.e. exceeds the limit
                                d = clippedHist[i] - limit;
                                if(d > 0)
                                {
                                    clippedEntries += d;

                                    // clip the histogram and store the clipped
                                    // position in separate array
                                    clippedHist[i] = limit;
                                    limithits[i] = 1;
                                }
                                else
                                    limithits[i] = 0;
                            }

                            // now redistribute the clipped samples over the bins
                            // 1. get the average increment per bin
                            d = clippedEntries / binsp1;

                            // 2. get the rest of not equally divisible samples
                            m = clippedEntries % binsp1;

                            // (3) redistribute the clipped samples over all histogram bins
                            for(i = 0; i < binsp1; i++)
                            {
                                // The even share d goes only to bins that were not clipped.
                                if(limithits[i] == 0)
                                    clippedHist[i] += d;
                            }

                            // m is at most bins, so s = bins/m is at least 1 and the loop always
                            // advances. The leftover counts go to every s'th bin from bin 0,
                            // whether clipped or not.
                            if(m != 0)
                            {
                                // distribute the rest one after the other
                                // and get the step size between two recipients
                                s = bins / m;

                                // add one count to every s'th position
                                for(i = 0; i < binsp1; i += s) 
                                	{

                                    clippedHist[i]++;
                                	}
                            }

                            // 3. calculate the cdf from the clipped histogram
                            min = bins;
                            // Finds the first non-empty bin; setting min to i ends the loop. If
                            // every bin below bins is empty, min stays bins.
                            for (i = 0; i < min; i++)
                                if (clippedHist[i] != 0)
                                    min = i;
                            cdf = 0;
                            // cdf sums from the first non-empty bin up to this pixel's bin v.
                            // cdfMax carries on to the last bin, so it is the total of the clipped
                            // histogram.
                            for (i = min; i <= v; i++)
                                cdf += clippedHist[i];
                            cdfMax = cdf;
                            for (i = v + 1; i <= bins; i++)
                                cdfMax += clippedHist[i];
                            cdfMin = clippedHist[min];

                            // 4. re-distribute the pixel values
                            //    with the transfer function: cdf -> pixelvalue
                            // => perform contrast limited adaptive histogram equalization
                            // T(v) = (cdf(v) - cdfmin) / (cdfmax - cdfmin) * range

                            // hand this value to the pixel
                            dst.set(x, y, (int) (((double) (cdf - cdfMin) / (double) (cdfMax - cdfMin)) * maxdiv + 0.5));
                            
                        } // for x/i - loop

                        // copy the calculates pixel values to the (cropped) destination image
                        t = y*width;
                        copy_len = boxXMax-box.x;
                        if(copy_len > 0) // precaution if boxXMax < box.x not handled by system.arraycopy
                        {
                            if(is8bit)
                                System.arraycopy(dst.pixels, t, src.pixels, t, copy_len);
                            else
                                System.arraycopy(dst.pixelss, t, src.pixelss, t, copy_len);
                        }

                    } // for y/j - loop
                }
            });
        
            threads[i].start();
        }

        // wait with main thread until all worker threads are finished
        for(int i = 0; i < CPUcount; i++)
        {
            try {
                // All strips must finish before returning, because the result is written into src.
                threads[i].join();
            } catch (InterruptedException e) {}
        }
    }
    
	public static BufferedImage applyUnsharpMask(int maxGray, BufferedImage source, BufferedImage dest, int bitDepth,
			double radius, double amount) {
		ConvolveOp lowpassOp = getLowpassOp(radius);
		return applyUnsharpMask(maxGray, source, dest, bitDepth, lowpassOp, amount);
	}

	public static BufferedImage applyUnsharpMask(int maxGray, BufferedImage source, BufferedImage dest, int bitDepth,
			ConvolveOp lowpassOp, double amount) {
		// dest first receives the blurred source. ConvolveOp creates a compatible image when dest
		// is null and rejects a dest identical to source.
		dest = lowpassOp.filter(source, dest);
		// The branches below turn each blurred value in dest into src + amount*(src - blur),
		// clamped to 0..maxGray. Source 100, blur 80 and amount 0.5 give 110.
		if (bitDepth == 16) {
			RxImage16 src16 = new RxImage16(source);
			RxImage16 dest16 = new RxImage16(dest);
			unsharpMask16(src16.arrImage, src16.width, src16.height, src16.scanlineStride, maxGray, dest16.arrImage,
					dest16.scanlineStride, amount);
		} else if (bitDepth == 8) {
			RxImage8 src8 = new RxImage8(source);
			RxImage8 dest8 = new RxImage8(dest);
			unsharpMask8(src8.arrImage, src8.width, src8.height, src8.scanlineStride, maxGray, dest8.arrImage,
					dest8.scanlineStride, amount);
		} else if (bitDepth == 24) {
			// Packed int pixels are sharpened per channel, with alpha taken from source. Other
			// layouts are handled as interleaved bytes, three per pixel.
			if (source.getColorModel() instanceof DirectColorModel) {
				WritableRaster srcRaster = source.getRaster();
				DataBuffer srcBuffer = srcRaster.getDataBuffer();

				WritableRaster dstRaster = dest.getRaster();
				DataBuffer dstBuffer = dstRaster.getDataBuffer();

				int srcScanlineStride = ImageTools.getScanlineStride(source);
				int dstScanlineStride = ImageTools.getScanlineStride(dest);

				unsharpMaskForDirectColorModel(((DataBufferInt) srcBuffer).getData(), source.getWidth(),
						source.getHeight(), srcScanlineStride, maxGray, ((DataBufferInt) dstBuffer).getData(),
						dstScanlineStride, amount);
			} else {
				RxImage8 src8 = new RxImage8(source);
				RxImage8 dest8 = new RxImage8(dest);
				unsharpMask24(src8.arrImage, src8.width, src8.height, src8.scanlineStride, maxGray, dest8.arrImage,
						dest8.scanlineStride, amount);
			}
		} else if (bitDepth == 32) {
			if (source.getColorModel() instanceof DirectColorModel) {
				WritableRaster srcRaster = source.getRaster();
				DataBuffer srcBuffer = srcRaster.getDataBuffer();

				WritableRaster dstRaster = dest.getRaster();
				DataBuffer dstBuffer = dstRaster.getDataBuffer();

				int srcScanlineStride = ImageTools.getScanlineStride(source);
				int dstScanlineStride = ImageTools.getScanlineStride(dest);

				unsharpMaskForDirectColorModel(((DataBufferInt) srcBuffer).getData(), source.getWidth(),
						source.getHeight(), srcScanlineStride, maxGray, ((DataBufferInt) dstBuffer).getData(),
						dstScanlineStride, amount);
			} else {
				RxImage8 src8 = new RxImage8(source);
				RxImage8 dest8 = new RxImage8(dest);
				int alphaOffset = -1;
				if (source.getColorModel().hasAlpha() && source.getSampleModel() instanceof ComponentSampleModel)
					alphaOffset = ((ComponentSampleModel) source.getSampleModel())
							.getBandOffsets()[source.getColorModel().getNumComponents() - 1];
				unsharpMask32(src8.arrImage, src8.width, src8.height, src8.scanlineStride, maxGray, dest8.arrImage,
						dest8.scanlineStride, amount, alphaOffset);
			}
		}

		// For a bitDepth other than 8, 16, 24 or 32, dest holds only the blurred image.
		return dest;
	}

	/**
	 * Blue, green and red are each handled like a gray pixel and clamped to 0..maxGray on their
	 * own.
	 */
	private static void unsharpMaskForDirectColorModel(int[] arrSrc, int width, int height, int scanlineStrideSrc,
			int maxGray, int[] arrDest, int scanlineStrideDest, double amount) {
		int alpha = 0xFF;
		int inAddr = 0;
		int outAddr = 0;
		for (int y = 0; y < height; y++) {
			int addr1 = inAddr;
			int addr2 = outAddr;
			for (int x = 0; x < width; x++) {
				alpha = (arrSrc[addr1] >> 24) & 0xff;

				int valBIn = arrSrc[addr1] & 0xff;
				int valBOut = arrDest[addr2] & 0xff;
				int diffB = valBIn - valBOut;
				int valB = valBIn + (int) (amount * diffB);

				if (valB < 0)
					valB = 0;
				else if (valB > maxGray)
					valB = maxGray;

				int valGIn = (arrSrc[addr1] >> 8) & 0xff;
				int valGOut = (arrDest[addr2] >> 8) & 0xff;
				int diffG = valGIn - valGOut;
				int valG = valGIn + (int) (amount * diffG);

				if (valG < 0)
					valG = 0;
				else if (valG > maxGray)
					valG = maxGray;

				int valRIn = (arrSrc[addr1] >> 16) & 0xff;
				int valROut = (arrDest[addr2] >> 16) & 0xff;
				int diffR = valRIn - valROut;
				int valR = valRIn + (int) (amount * diffR);

				if (valR < 0)
					valR = 0;
				else if (valR > maxGray)
					valR = maxGray;

				arrDest[addr2] = ((alpha << 24) & 0xFF000000) | ((valR << 16) & 0x00FF0000)
						| ((valG << 8) & 0x0000FF00) | (valB & 0x000000FF);

				addr1++;
				addr2++;
			}
			inAddr += scanlineStrideSrc;
			outAddr += scanlineStrideDest;
		}
	}

	/**
	 * Each output reads only the blurred value at its own index before overwriting it, so dest can
	 * be updated in place.
	 */
	private static void unsharpMask16(short[] arrSrc, int width, int height, int scanlineStrideSrc, int maxGray,
			short[] arrDest, int scanlineStrideDest, double amount) {
		int inAddr = 0;
		int outAddr = 0;
		for (int y = 0; y < height; y++) {
			int addr1 = inAddr;
			int addr2 = outAddr;
			for (int x = 0; x < width; x++) {
				int valIn = arrSrc[addr1] & 0xffff;
				int valOut = arrDest[addr2] & 0xffff;
				int diff = valIn - valOut;
				int val = valIn + (int) (amount * diff);

				if (val < 0)
					val = 0;
				else if (val > maxGray)
					val = maxGray;

				arrDest[addr2] = (short) val;

				addr1++;
				addr2++;
			}
			// Rows advance by the scanline stride rather than by width, so any padding at row ends
			// is skipped.
			inAddr += scanlineStrideSrc;
			outAddr += scanlineStrideDest;
		}
	}

	private static void unsharpMask8(byte[] arrSrc, int width, int height, int scanlineStrideSrc, int maxGray,
			byte[] arrDest, int scanlineStrideDest, double amount) {
		int inAddr = 0;
		int outAddr = 0;
		for (int y = 0; y < height; y++) {
			int addr1 = inAddr;
			int addr2 = outAddr;
			for (int x = 0; x < width; x++) {
				int valIn = arrSrc[addr1] & 0xff;
				int valOut = arrDest[addr2] & 0xff;
				int diff = valIn - valOut;
				int val = valIn + (int) (amount * diff);

				if (val < 0)
					val = 0;
				else if (val > maxGray)
					val = maxGray;

				arrDest[addr2] = (byte) val;

				addr1++;
				addr2++;
			}
			inAddr += scanlineStrideSrc;
			outAddr += scanlineStrideDest;
		}
	}

	/**
	 * Four bytes per pixel; the byte at alphaOffset within each pixel is copied from source,
	 * the others are sharpened independently. An alphaOffset of -1 sharpens all four.
	 */
	private static void unsharpMask32(byte[] arrSrc, int width, int height, int scanlineStrideSrc, int maxGray,
			byte[] arrDest, int scanlineStrideDest, double amount, int alphaOffset) {
		unsharpMask8(arrSrc, width * 4, height, scanlineStrideSrc, maxGray, arrDest, scanlineStrideDest, amount);
		if (alphaOffset < 0)
			return;
		for (int y = 0; y < height; y++)
			for (int x = alphaOffset; x < width * 4; x += 4)
				arrDest[y * scanlineStrideDest + x] = arrSrc[y * scanlineStrideSrc + x];
	}

	private static void unsharpMask24(byte[] arrSrc, int width, int height, int scanlineStrideSrc, int maxGray,
			byte[] arrDest, int scanlineStrideDest, double amount) {
		int inAddr = 0;
		int outAddr = 0;
		for (int y = 0; y < height; y++) {
			int addr1 = inAddr;
			int addr2 = outAddr;
			// Three bytes per pixel, each sharpened independently.
			for (int x = 0; x < width * 3; x++) {
				int valIn = arrSrc[addr1] & 0xff;
				int valOut = arrDest[addr2] & 0xff;
				int diff = valIn - valOut;
				int val = valIn + (int) (amount * diff);

				if (val < 0)
					val = 0;
				else if (val > maxGray)
					val = maxGray;

				arrDest[addr2] = (byte) val;

				addr1++;
				addr2++;
			}
			inAddr += scanlineStrideSrc;
			outAddr += scanlineStrideDest;
		}
	}

	
	/**
	 * Builds kernels for radii 1, 5 and 2.5 and discards them.
	 */
	public static void main(String[] args) {

		getLowpassKernel(1);
		getLowpassKernel(5);
		getLowpassKernel(2.5);
	
	}
}
