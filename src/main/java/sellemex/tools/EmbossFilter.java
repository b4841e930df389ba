/*
 * Produces an emboss effect on 8-bit and 12-bit grayscale images. Each output pixel is its source
 * value minus a neighbouring source value plus a mid-gray offset, passed through Math.abs and
 * capped at the format's maximum. Both methods read and write through ImageTools' contiguous pixel
 * arrays, so the result is written into target's pixel data and target is returned.
 */
package sellemex.tools;

import java.awt.image.BufferedImage;

public class EmbossFilter {
	// Rows are processed bottom-up; each pixel is compared to the pixel
	// nEmbShift rows above and nEmbShift columns to the right (clamped at the edges)
	public static BufferedImage embossFilter8(BufferedImage source, BufferedImage target) {
			byte [] srcArray = ImageTools.getContiguousArray8(source);
			byte [] dstArray = ImageTools.getContiguousArray8(target);

			int nWidth = source.getWidth();
			int nHeight = source.getHeight();
			int nBI_HALFCOL = 127;
			int nBI_MAXCOLOR = 255;

			int nEmbShift = 1; // length of 'elevation'
			int nMaxX = nWidth - 1;
			int nStartRow = (nHeight - 1) * nWidth;
			int nyE = nHeight - 1 - nEmbShift;
			int nEmbAddr;
			int nValue = 0;
			int nEndRow;

			for (int y = 0; y < nHeight; y++) {
				nEndRow = nStartRow + nWidth;
				// The neighbour starts at column nEmbShift of the row above; for the top row nyE
				// is -1, so row 0 itself is used.
				nEmbAddr = (nyE < 0) ? nEmbShift : (nyE * nWidth) + nEmbShift;
				for (int i = nStartRow, nxE = nEmbShift; i < nEndRow; i++, nxE++) {
						// Example: source 200 and neighbour 100 give 200-100+127=227; source 0 and
						// neighbour 255 give |-128|=128.
						nValue = Math.abs(((srcArray[i] & 0xFF) - (srcArray[nEmbAddr] & 0xFF) + nBI_HALFCOL));

						if (nValue > nBI_MAXCOLOR) {
							nValue = nBI_MAXCOLOR;
						}

						dstArray[i] = (byte) nValue;
						// The neighbour stops moving at the last column, so the last two pixels of
						// a row both compare against column nMaxX.
						if (nxE < nMaxX)
							nEmbAddr++;
				}
				nStartRow -= nWidth;
				nyE--;
			}
			return target;
		}
	
	public static BufferedImage embossFilter12(BufferedImage source, BufferedImage target) {
		short [] srcArray = ImageTools.getContiguousArray16(source);
		short [] dstArray = ImageTools.getContiguousArray16(target);

		int nWidth = source.getWidth();
		int nHeight = source.getHeight();
		int nBI_HALFCOL = 2047;
		int nBI_MAXCOLOR = 4095;
		int nEmbShift = 1; // length of 'elevation'
		int nMaxX = nWidth - 1;
		int nStartRow = (nHeight - 1) * nWidth;
		int nyE = nHeight - 1 - nEmbShift;
		int nEmbAddr;
		int nValue = 0;
		int nEndRow;

		for (int y = 0; y < nHeight; y++) {
			nEndRow = nStartRow + nWidth;
			nEmbAddr = (nyE < 0) ? nEmbShift : (nyE * nWidth) + nEmbShift;
			for (int i = nStartRow, nxE = nEmbShift; i < nEndRow; i++, nxE++) {
				// Masking with 0xFFFF reads the shorts as unsigned, so values above 32767 do not
				// turn negative.
				nValue = Math.abs(((srcArray[i]&0x0000FFFF) - (srcArray[nEmbAddr]&0x0000FFFF) + nBI_HALFCOL));

				if (nValue > nBI_MAXCOLOR) {
					nValue = nBI_MAXCOLOR;
				}

				dstArray[i] = (short) nValue;
				if (nxE < nMaxX)
					nEmbAddr++;
			}
			nStartRow -= nWidth;
			nyE--;
		}
		return target;
	}
}
