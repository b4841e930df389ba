package sellemex.tools;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.image.ByteLookupTable;
import java.awt.image.LookupTable;
import java.awt.image.ShortLookupTable;

/**
 * Base of the 8 and 16 bit lookup tables (Lut8, Lut16), and static helpers that fill lookup
 * tables in place: window/gamma (levels), contrast/brightness, inversion, 16 to 12 bit scaling,
 * optimized contrast and pseudo colour tables.
 */
public abstract class Lut {

  /**
   * Returns a lookup table masked to nMinVal..nMaxVal with the gamma factor, stretched to
   * 0..nMaxGray when bStretch is true.
   */
  public abstract LookupTable getLut(int nMaxGray, boolean bStretch,
      int nMinVal, int nMaxVal, double dGammaFactor);

  /**
   * Returns a lookup table that inverts 0..nMaxGray.
   */
  public abstract LookupTable getInvertLut(int nMaxGray);

  protected abstract void calcLut(int nMaxGray, boolean bStretch,
      int nMinVal, int nMaxVal, double dGammaFactor);

  protected abstract void calcInvertLut(int nMaxGray);

  /**
   * Creates an identity lookup table for images of the given bit depth: a byte table of 256
   * entries up to 8 bits per band (colour images included), a short table of 65536 entries
   * otherwise.
   */
  public static LookupTable createLookupTable(int bitDepth) {
    // Packed colour depths of 24 and 32 bits still have 8 bits per band, so they get the 256 entry
    // byte table as well.
    if (bitDepth <= 8 || bitDepth == 24 || bitDepth == 32) {
      byte[] lut = new byte[256];
      for (int n = 0; n < lut.length; n++) {
        lut[n] = (byte) n;
      }
      return new ByteLookupTable(0, lut);
    }
    // 65536 entries cover every unsigned 16 bit value. The cast keeps the low 16 bits, so 40000 is
    // stored as a negative short with the same bits.
    short[] lut = new short[65536];
    for (int n = 0; n < lut.length; n++) {
      lut[n] = (short) n;
    }
    return new ShortLookupTable(0, lut);
  }

  /** Number of entries of the table (of its first band). */
  private static int size(LookupTable table) {
    if (table instanceof ByteLookupTable) {
      return ((ByteLookupTable) table).getTable()[0].length;
    }
    // Anything that is not a byte table is cast to ShortLookupTable, so the table must be one of
    // the two kinds.
    return ((ShortLookupTable) table).getTable()[0].length;
  }

  /** Writes the values into every band of the table, clamped to the table's element range. */
  private static void store(LookupTable table, int[] values) {
    if (table instanceof ByteLookupTable) {
      for (byte[] band : ((ByteLookupTable) table).getTable()) {
        // A values array shorter than the band leaves the rest of the band as it was.
        int len = Math.min(band.length, values.length);
        for (int n = 0; n < len; n++) {
          band[n] = (byte) Math.max(0, Math.min(255, values[n]));
        }
      }
    } else if (table instanceof ShortLookupTable) {
      for (short[] band : ((ShortLookupTable) table).getTable()) {
        int len = Math.min(band.length, values.length);
        for (int n = 0; n < len; n++) {
          band[n] = (short) Math.max(0, Math.min(65535, values[n]));
        }
      }
    }
  }

  /**
   * The window/gamma table of Lut8/Lut16 for 0..nMaxGray; inputs above nMaxGray (up to size - 1)
   * become nMaxGray.
   */
  private static int[] windowValues(int size, int nMaxGray, boolean bStretch, int nMinVal, int nMaxVal,
      double dGammaFactor) {
    int[] out = new int[size];
    // The window is clamped to the gray range. A min at or above max is pulled one below it, so
    // the width dTempMax is never zero.
    if (nMaxVal > nMaxGray) {
      nMaxVal = nMaxGray;
    }
    if (nMinVal >= nMaxVal) {
      nMinVal = nMaxVal - 1;
    }
    // A zero, negative or tiny gamma falls back to 1 (linear), since exp = 1 / gamma would blow
    // up.
    if (dGammaFactor < 0.0001) {
      dGammaFactor = 1.0;
    }
    double exp = 1.0 / dGammaFactor;
    double dTempMax = nMaxVal - nMinVal;
    double dMin = nMinVal;
    double dMax = dTempMax;
    if (bStretch) {
      dMin = 0.0;
      dMax = nMaxGray;
    }
    // dScale sends the window end (n = nMaxVal) to dMax. Example: window 100..200, gamma 1,
    // stretch, nMaxGray 255 gives dScale 2.55, so n = 150 yields 50 * 2.55 + 0.5 = 128. Without
    // stretch and with gamma 1 the window maps to itself.
    double dScale = dMax / Math.pow(dTempMax, exp);
    for (int n = 0; n < size; n++) {
      if (n < nMinVal) {
        out[n] = 0;
      } else if (n > nMaxVal) {
        out[n] = nMaxGray;
      } else {
        // The + 0.5 rounds before the cast truncates.
        double val = Math.pow(n - nMinVal, exp) * dScale + 0.5 + dMin;
        if (val < 0.0) {
          val = 0.0;
        } else if (val > nMaxGray) {
          val = nMaxGray;
        }
        out[n] = (int) val;
      }
    }
    return out;
  }

  /**
   * Fills an 8 bit table (0..255) with the window nMinVal..nMaxVal and the gamma factor.
   */
  public static void calcLut8(LookupTable table, boolean bStretch, int nMinVal, int nMaxVal, double dGammaFactor) {
    // Only the first 256 entries are filled; entries of a larger table above 255 keep their
    // values.
    store(table, windowValues(Math.min(256, size(table)), 255, bStretch, nMinVal, nMaxVal, dGammaFactor));
  }

  /**
   * Fills an 8 bit table (0..255) with the window nMinVal..nMaxVal and the gamma factor.
   */
  public static void calcLut8(byte[] lut, boolean bStretch, int nMinVal, int nMaxVal, double dGammaFactor) {
    int[] v = windowValues(Math.min(256, lut.length), 255, bStretch, nMinVal, nMaxVal, dGammaFactor);
    for (int n = 0; n < v.length; n++) {
      lut[n] = (byte) v[n];
    }
  }

  /**
   * Fills a 16 bit table for the gray range 0..nMaxGray with the window nMinVal..nMaxVal and the
   * gamma factor.
   */
  public static void calcLut16(LookupTable table, boolean bStretch, int nMinVal, int nMaxVal, double dGammaFactor,
      int nMaxGray) {
    store(table, windowValues(size(table), nMaxGray, bStretch, nMinVal, nMaxVal, dGammaFactor));
  }

  /**
   * Fills a 16 bit table for the gray range 0..nMaxGray with the window nMinVal..nMaxVal and the
   * gamma factor.
   */
  public static void calcLut16(short[] lut, int nMaxGray, boolean bStretch, int nMinVal, int nMaxVal,
      double dGammaFactor) {
    int[] v = windowValues(lut.length, nMaxGray, bStretch, nMinVal, nMaxVal, dGammaFactor);
    for (int n = 0; n < v.length; n++) {
      lut[n] = (short) v[n];
    }
  }

  /**
   * Fills a table of either size for the gray range 0..nMaxGray (see calcLut16).
   */
  public static void calcLut(LookupTable table, boolean bStretch, int nMinVal, int nMaxVal, double dGammaFactor,
      int nMaxGray) {
    // The top gray is capped at size - 1, so a byte table never gets values above 255.
    store(table, windowValues(size(table), Math.min(nMaxGray, size(table) - 1), bStretch, nMinVal, nMaxVal,
        dGammaFactor));
  }

  /**
   * Fills the table with the inversion n to nMaxGray - n.
   */
  public static void calcInvertLut(LookupTable table, int nMaxGray) {
    int[] v = new int[size(table)];
    for (int n = 0; n < v.length; n++) {
      // Inputs above nMaxGray map to 0.
      v[n] = n <= nMaxGray ? nMaxGray - n : 0;
    }
    store(table, v);
  }

  /**
   * Fills the table with a contrast and brightness change for 0..nMaxGray. Both values run from
   * -50 to 50 (the dialog's sliders): contrast scales around the middle gray (50 gives four
   * times the slope, -50 a quarter), brightness shifts by brightness percent of the range.
   */
  public static void calcContrastLut(LookupTable table, int contrast, int brightness, int nMaxGray) {
    int[] v = new int[size(table)];
    // factor = 2^(contrast / 25): 50 gives 4, 0 gives 1, -50 gives 0.25.
    double factor = Math.pow(2.0, contrast / 25.0);
    double mid = nMaxGray / 2.0;
    // Example: brightness 10 with nMaxGray 255 shifts by 25.6.
    double shift = brightness * (nMaxGray + 1) / 100.0;
    for (int n = 0; n < v.length; n++) {
      // Inputs above nMaxGray are treated as nMaxGray.
      int in = Math.min(n, nMaxGray);
      double val = (in - mid) * factor + mid + shift + 0.5;
      v[n] = (int) Math.max(0, Math.min(nMaxGray, val));
    }
    store(table, v);
  }

  /**
   * Fills the table so that nMin..nMax is spread linearly over 0..4095 (12 bits).
   */
  public static void calc16to12Lut(LookupTable table, int nMin, int nMax) {
    store(table, values16to12(size(table), nMin, nMax));
  }

  /**
   * Fills the table so that nMin..nMax is spread linearly over 0..4095 (12 bits).
   */
  public static void calc16to12Lut(short[] lut, int nMin, int nMax) {
    int[] v = values16to12(lut.length, nMin, nMax);
    for (int n = 0; n < v.length; n++) {
      lut[n] = (short) v[n];
    }
  }

  private static int[] values16to12(int size, int nMin, int nMax) {
    int[] v = new int[size];
    // The range is at least 1, so nMin == nMax does not divide by zero. Example: nMin 1000, nMax
    // 5095 maps 3047 to 2047.
    double range = Math.max(1, nMax - nMin);
    for (int n = 0; n < size; n++) {
      double val = (n - nMin) * 4095.0 / range + 0.5;
      v[n] = (int) Math.max(0, Math.min(4095, val));
    }
    return v;
  }

  /**
   * First step of the optimized contrast: gray values up to the reference gray are stretched to
   * the whole range 0..maxGray (when bStretch is true; otherwise they stay), values above it
   * become maxGray.
   */
  public static void calcOptimContrastLut(short maxGray, short[] lut, short refGray, boolean bStretch) {
    // A refGray below 1 is treated as 1, so the division below is defined.
    int ref = Math.max(1, (int) refGray);
    // Entries above maxGray are left as they were.
    for (int n = 0; n <= maxGray && n < lut.length; n++) {
      int val;
      if (n >= ref) {
        val = maxGray;
      } else if (bStretch) {
        val = (int) (n * (double) maxGray / ref + 0.5);
      } else {
        val = n;
      }
      lut[n] = (short) Math.min(maxGray, val);
    }
  }

  /**
   * Fills a pseudo colour table (ARGB values) by interpolating the colours between their
   * positions. The x of each point is the position in 0..1 of the table; the colours go with the
   * points in order. Entries before the first and after the last point take the end colours.
   */
  public static void calculatePseudoLUT(int[] lut, Point2D[] points, Color[] colors) {
    if (lut == null || lut.length == 0 || colors == null || colors.length == 0) {
      return;
    }
    // Points or colours beyond the shorter of the two arrays are ignored.
    int count = points == null ? 0 : Math.min(points.length, colors.length);
    if (count < 2) {
      // With fewer than two usable points the whole table takes the first colour.
      java.util.Arrays.fill(lut, colors[0].getRGB());
      return;
    }
    int last = lut.length - 1;
    for (int n = 0; n < lut.length; n++) {
      // A single-entry table uses position 0.
      double pos = last == 0 ? 0 : (double) n / last;
      int k = 0;
      // This search expects the points in ascending x.
      while (k < count - 1 && pos > points[k + 1].getX()) {
        k++;
      }
      Color c0 = colors[k];
      Color c1 = colors[Math.min(k + 1, count - 1)];
      double x0 = points[k].getX();
      double x1 = points[Math.min(k + 1, count - 1)].getX();
      double t;
      if (pos <= x0) {
        t = 0.0;
      } else if (pos >= x1 || x1 <= x0) {
        t = 1.0;
      } else {
        t = (pos - x0) / (x1 - x0);
      }
      int a = (int) (c0.getAlpha() + t * (c1.getAlpha() - c0.getAlpha()) + 0.5);
      int r = (int) (c0.getRed() + t * (c1.getRed() - c0.getRed()) + 0.5);
      int g = (int) (c0.getGreen() + t * (c1.getGreen() - c0.getGreen()) + 0.5);
      int b = (int) (c0.getBlue() + t * (c1.getBlue() - c0.getBlue()) + 0.5);
      // Packs A, R, G, B in the same layout as Color.getRGB.
      lut[n] = (a << 24) | (r << 16) | (g << 8) | b;
    }
  }
}
