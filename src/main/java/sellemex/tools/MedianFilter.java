/*
 * Applies a 3x3 median filter to a whole image, choosing the method from the caller-supplied bit
 * depth. For 24 and 32 bits the colours are copied into byte arrays of three bytes per pixel,
 * filterPixels picks for each pixel the neighbour colour with the smallest summed distance to the
 * others, and the results are written back as packed ints. For 8 and 16 bits each output sample is
 * the middle of nine samples sorted by shellSort9, with edge neighbours replaced by repeated
 * samples. Any other depth leaves dest untouched.
 */
package sellemex.tools;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * Filterprozeduren fuer 8, 16, 24 und 32 Bit Bilder auf der Basis der 3x3
 * Median-Maske.
 */
public final class MedianFilter {

  private MedianFilter() {
  }

  /**
   * Filtert <code>source</code> mit einer 3x3-Maske und schreibt das Ergebnis
   * in <code> dest. </code>
   *
   * @param source
   *            zu filterndes Bild
   * @param dest
   *            Zielbild
   * @param bitDepth
   *            Bit/Pixel von <code>source</code>
   * @return das Zielbild
   */
  public static BufferedImage filter(BufferedImage source,
      BufferedImage dest, int bitDepth) {

    // The region always covers the whole source, so dest must be at least as large as source or
    // the grey-value paths index past its array.
    Rectangle roi = new Rectangle(0, 0, source.getWidth(), source.getHeight());
    if (bitDepth == 24 || bitDepth == 32) {
      // RGB: Vektor-Median ueber alle drei Kanaele gemeinsam
      byte[] srcPixels = ImageTools.getContiguousArray24(source);
      byte[] dstPixels = ImageTools.getContiguousArray24(dest);
      filterPixels(source.getWidth(), source.getHeight(), srcPixels,
          dstPixels);
      // Packs each filtered triple as 0xff << 24 | r << 16 | g << 8 | b; bytes 0x10, 0x20, 0x30
      // give 0xff102030. dstPixels must hold three bytes for every entry of origPixels.
      int[] origPixels = ImageTools.getArray24(dest);
      int val;
      for (int i = 0; i < origPixels.length; i++) {
        val = 0xff000000;
        val |= (dstPixels[i * 3] & 255) << 16;
        val |= (dstPixels[i * 3 + 1] & 255) << 8;
        val |= (dstPixels[i * 3 + 2] & 255);
        origPixels[i] = val;
      }

    } else if (bitDepth == 16) {
      RxImage16 src16 = new RxImage16(source);
      RxImage16 dest16 = new RxImage16(dest);
      medianFilter16(src16.arrImage, src16.width, src16.height,
          src16.scanlineStride, roi, dest16.arrImage, dest16.scanlineStride);
    } else if (bitDepth == 8) {
      RxImage8 src8 = new RxImage8(source);
      RxImage8 dest8 = new RxImage8(dest);
      medianFilter8(src8.arrImage, src8.width, src8.height,
          src8.scanlineStride, roi, dest8.arrImage, dest8.scanlineStride);
    }
    return dest;
  }

  /**
   * Returns the index of the sample whose summed absolute r, g and b differences to the other
   * eight is smallest, 72 pair comparisons per pixel; the strict comparison keeps the first index
   * on ties.
   */
  private static int rgbMedian(int[] r, int[] g, int[] b) {
    int index = 0;
    int min = Integer.MAX_VALUE;
    int sum = 0;

    for (int i = 0; i < 9; i++) {
      sum = 0;
      for (int j = 0; j < 9; j++) {
        if (i == j) {
          continue;
        }

        int d1 = r[i] - r[j];
        if (d1 < 0) {
          sum -= d1;
        } else {
          sum += d1;
        }

        int d2 = g[i] - g[j];
        if (d2 < 0) {
          sum -= d2;
        } else {
          sum += d2;
        }

        int d3 = b[i] - b[j];
        if (d3 < 0) {
          sum -= d3;
        } else {
          sum += d3;
        }
      }

      if (sum < min) {
        min = sum;
        index = i;
      }
    }
    return index;
  }

  /**
   * Output is written row-major at three bytes per pixel with no row padding, the index growing by
   * 3 for each pixel.
   */
  protected static byte[] filterPixels(int width, int height, byte[] inPixels,
      byte[] outPixels) {

    int k, med;
    int iy, ioffset, ix;
    int index = 0;
    int pos;
    final int MASKSIZE = 9;

    int[] r = new int[MASKSIZE];
    int[] g = new int[MASKSIZE];
    int[] b = new int[MASKSIZE];

    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        k = 0;
        // Maske 3x3 in die Arrays uebernehmen
        for (int dy = -1; dy <= 1; dy++) {
          iy = y + dy;
          if (0 <= iy && iy < height) {
            ioffset = iy * width;
            for (int dx = -1; dx <= 1; dx++) {
              ix = x + dx;
              if (0 <= ix && ix < width) {
                pos = 3 * (ioffset + ix);
                r[k] = inPixels[pos] & 0xff;
                g[k] = inPixels[pos + 1] & 0xff;
                b[k] = inPixels[pos + 2] & 0xff;
                k++;
              }
            }
          }
        }
        // The free slots become black candidates that also enter the distance sums; at a corner of
        // a uniform image with every channel 200, a zero slot scores 4 x 600 = 2400 and a real one
        // 5 x 600 = 3000, so black is chosen.
        for (; k < MASKSIZE; k++) {
          b[k] = 0;
          g[k] = 0;
          r[k] = 0;
        }

        med = rgbMedian(r, g, b);
        outPixels[index] = (byte) r[med];
        outPixels[index + 1] = (byte) g[med];
        outPixels[index + 2] = (byte) b[med];
        index += 3;
      }
    }
    return outPixels;
  }

  /**
   * Schnelle Sortierprozedur fuer 9 Elemente.
   *
   * @param a
   *            Array[12], bei dem die Elemente 1 bis 9 (nicht das Element 0)
   *            sortiert werden sollen.
   */
  private static void shellSort9(int[] a) {
    int v;
    int N = 9;
    // Gaps run 4, then 1, then -2 ends the loop; slots a[1] to a[9] end ascending and a[0], a[10],
    // a[11] are untouched, so a[5] holds the median, e.g. 9,1,8,2,7,3,6,4,5 sorts to 1..9 with
    // a[5] = 5.
    for (int h = 4; h > 0; h = h - 3) {
      for (int i = h + 1; i <= N; i = i + 1) {
        v = a[i];
        int j = i;
        while (j > h && a[j - h] > v) {
          a[j] = a[j - h];
          j = j - h;
        }
        a[j] = v;
      }
    }

  }

  private static void medianFilter16(short[] inputImage, int width,
      int height, int scanlineStrideIn, Rectangle roi, short[] outputImage,
      int scanlineStrideOut) {
    int nMedian = 5; // 3x3-Maske
    int[] neighborhood = new int[12]; // Elemente 1 bis 9

    // Vorbereiten der ROI-Parameter
    int nStartRowIn = roi.y * scanlineStrideIn + roi.x;
    int nEndRowIn = nStartRowIn + roi.width;
    // Output rows use the destination stride, so source and destination strides may differ.
    int nStartRowOut = roi.y * scanlineStrideOut + roi.x;
    int nRowIn0 = 0; // oben
    int nRowIn1 = 0; // Mitte
    int nRowIn2 = 0; // unten

    int nOutAddr = 0;
    // Rows from height-2 on use their own row as the lower one, and columns from width-2 on repeat
    // the centre instead of the right neighbour; with width 5 that is columns 3 and 4.
    int nMaxX = width - 2;
    int nMaxY = height - 2;

    int nY = roi.y; // row index
    for (int i = 0; i < roi.height; i++, nY++, nStartRowIn += scanlineStrideIn,
        nStartRowOut += scanlineStrideOut) {
      nEndRowIn = nStartRowIn + roi.width;
      nOutAddr = nStartRowOut;
      // In row 0 the upper pointer equals the centre row, so the top row is repeated.
      if (nY > 0) {
        nRowIn0 = (nY - 1) * scanlineStrideIn + roi.x;
      } else {
        nRowIn0 = roi.x;
      }
      nRowIn1 = nY * scanlineStrideIn + roi.x;
      if (nY < nMaxY) {
        nRowIn2 = nRowIn1 + scanlineStrideIn;
      } else {
        nRowIn2 = nRowIn1;
      }

      // j only counts the row's samples; samples are read through the three row pointers, which
      // advance with the output address at the end of each pass.
      for (int j = nStartRowIn, nX = roi.x; j < nEndRowIn; j++, nX++) {
        // The left neighbour is used only from column 2 on; columns 0 and 1 repeat the centre.
        if (nX > 1) {
          // The 0xffff mask sorts shorts as unsigned 0..65535; casting back to short restores the
          // bit pattern.
          neighborhood[1] = inputImage[nRowIn0 - 1] & 0xffff;
          neighborhood[4] = inputImage[nRowIn1 - 1] & 0xffff;
          neighborhood[7] = inputImage[nRowIn2 - 1] & 0xffff;
        } else {
          neighborhood[1] = inputImage[nRowIn0] & 0xffff;
          neighborhood[4] = inputImage[nRowIn1] & 0xffff;
          neighborhood[7] = inputImage[nRowIn2] & 0xffff;
        }

        neighborhood[2] = inputImage[nRowIn0] & 0xffff;
        neighborhood[5] = inputImage[nRowIn1] & 0xffff;
        neighborhood[8] = inputImage[nRowIn2] & 0xffff;

        if (nX < nMaxX) {
          neighborhood[3] = inputImage[nRowIn0 + 1] & 0xffff;
          neighborhood[6] = inputImage[nRowIn1 + 1] & 0xffff;
          neighborhood[9] = inputImage[nRowIn2 + 1] & 0xffff;
        } else {
          neighborhood[3] = inputImage[nRowIn0] & 0xffff;
          neighborhood[6] = inputImage[nRowIn1] & 0xffff;
          neighborhood[9] = inputImage[nRowIn2] & 0xffff;
        }

        // Kerne 1 bis 9 sortieren
        shellSort9(neighborhood);

        // Median (Element 5) in die Ausgabedaten uebernehmen
        outputImage[nOutAddr] = (short) neighborhood[5];

        nRowIn0++;
        nRowIn1++;
        nRowIn2++;
        nOutAddr++;
      }
    }
  }

  /**
   * Same traversal and edge rules as medianFilter16, with samples masked to 0..255.
   */
  private static void medianFilter8(byte[] inputImage, int width,
      int height, int scanlineStrideIn, Rectangle roi, byte[] outputImage,
      int scanlineStrideOut) {
    int nMedian = 5; // 3x3-Maske
    int[] neighborhood = new int[12]; // Elemente 1 bis 9

    // Vorbereiten der ROI-Parameter
    int nStartRowIn = roi.y * scanlineStrideIn + roi.x;
    int nEndRowIn = nStartRowIn + roi.width;
    int nStartRowOut = roi.y * scanlineStrideOut + roi.x;
    int nRowIn0 = 0; // oben
    int nRowIn1 = 0; // Mitte
    int nRowIn2 = 0; // unten

    int nOutAddr = 0;
    int nMaxX = width - 2;
    int nMaxY = height - 2;

    int nY = roi.y; // row index
    for (int i = 0; i < roi.height; i++, nY++, nStartRowIn += scanlineStrideIn,
        nStartRowOut += scanlineStrideOut) {
      nEndRowIn = nStartRowIn + roi.width;
      nOutAddr = nStartRowOut;
      if (nY > 0) {
        nRowIn0 = (nY - 1) * scanlineStrideIn + roi.x;
      } else {
        nRowIn0 = roi.x;
      }
      nRowIn1 = nY * scanlineStrideIn + roi.x;
      if (nY < nMaxY) {
        nRowIn2 = nRowIn1 + scanlineStrideIn;
      } else {
        nRowIn2 = nRowIn1;
      }

      for (int j = nStartRowIn, nX = roi.x; j < nEndRowIn; j++, nX++) {
        if (nX > 1) {
          neighborhood[1] = inputImage[nRowIn0 - 1] & 0xff;
          neighborhood[4] = inputImage[nRowIn1 - 1] & 0xff;
          neighborhood[7] = inputImage[nRowIn2 - 1] & 0xff;
        } else {
          neighborhood[1] = inputImage[nRowIn0] & 0xff;
          neighborhood[4] = inputImage[nRowIn1] & 0xff;
          neighborhood[7] = inputImage[nRowIn2] & 0xff;
        }

        neighborhood[2] = inputImage[nRowIn0] & 0xff;
        neighborhood[5] = inputImage[nRowIn1] & 0xff;
        neighborhood[8] = inputImage[nRowIn2] & 0xff;

        if (nX < nMaxX) {
          neighborhood[3] = inputImage[nRowIn0 + 1] & 0xff;
          neighborhood[6] = inputImage[nRowIn1 + 1] & 0xff;
          neighborhood[9] = inputImage[nRowIn2 + 1] & 0xff;
        } else {
          neighborhood[3] = inputImage[nRowIn0] & 0xff;
          neighborhood[6] = inputImage[nRowIn1] & 0xff;
          neighborhood[9] = inputImage[nRowIn2] & 0xff;
        }

        // Kerne 1 bis 9 sortieren
        shellSort9(neighborhood);

        // Median (Element 5) in die Ausgabedaten uebernehmen
        outputImage[nOutAddr] = (byte) neighborhood[5];

        nRowIn0++;
        nRowIn1++;
        nRowIn2++;
        nOutAddr++;
      }
    }
  }
}
