package sellemex.tools;

import java.awt.image.LookupTable;
import java.awt.image.ShortLookupTable;

/**
 * Generates a 16 Bit lookup table.
 */
public class Lut16 extends Lut {

  /**
   * One entry for every possible 16-bit input value. A call writes only indices 0 to nMaxGray, so
   * entries above that keep what an earlier call left.
   */
  private short[] m_lut = new short[65536];

  @Override
  public LookupTable getLut(int nMaxGray, boolean bStretch,
      int nMinVal, int nMaxVal, double dGammaFactor) {
    calcLut(nMaxGray, bStretch, nMinVal, nMaxVal, dGammaFactor);
    return new ShortLookupTable(0, m_lut);
  }

  @Override
  public LookupTable getInvertLut(int nMaxGray) {
    calcInvertLut(nMaxGray);
    return new ShortLookupTable(0, m_lut);
  }

  @Override
  protected void calcLut(int nMaxGray, boolean bStretch,
      int nMinVal, int nMaxVal, double dGammaFactor) {
    int n = 0;
    double d = 0.0;
    double val = 0.0;
    double dMin = 0.0;
    double dMax = 0.0;
    double dTempMax = 0.0;
    double dScale = 0.0;

    // ungueltige Eingabedaten korrigieren
    if (nMaxVal > nMaxGray) {
      nMaxVal = nMaxGray;
    }
    // Forcing nMinVal below nMaxVal keeps the window width dTempMax at least 1, so the power in
    // dScale is never taken of zero.
    if (nMinVal >= nMaxVal) {
      nMinVal = nMaxVal - 1;
    }
    // Zero, negative or tiny gamma falls back to linear; the next step divides by it.
    if (dGammaFactor < 0.0001) {
      dGammaFactor = 1.0;
    }

    // MinVal und MaxVal sind die zu maskierenden Grenzen
    // Hier wird Minimum und Maximum bei bStrech = TRUE bestimmt.
    // Es wird eine Lookup Tabelle aufgestellt.

    // der zu ziehende Gamma-Faktor
    dGammaFactor = 1.0 / dGammaFactor;

    // Bereich der Maskierungsgrenzen
    dTempMax = nMaxVal - nMinVal;

    // Bei gewaehltem Stretching wird entsprechend skaliert
    dMin = nMinVal;
    dMax = dTempMax;
    if (bStretch) {
      dMin = 0.0;
      dMax = nMaxGray;
    }

    // Example: window 100..1100, gamma 1, stretch on, nMaxGray 4095 gives dScale 4.095, so n=600
    // maps to 500*4.095+0.5 = 2048. Without stretch dScale is 1 and dMin 100, so n=600 stays 600.
    dScale = dMax / Math.pow(dTempMax, dGammaFactor);

    // Tabelle fuellen
    for (n = 0; n <= nMaxGray; n++) {
      if (n < nMinVal) {
        m_lut[n] = 0;
      } else if (n > nMaxVal) {
        m_lut[n] = (short) nMaxGray;
      } else {
        d = n - nMinVal;
        val = Math.pow(d, dGammaFactor);
        // Adding 0.5 before the truncating cast rounds to nearest.
        val = val * dScale + 0.5;
        val += dMin;
        if (val < 0.0) {
          val = 0.0;
        } else if (val > nMaxGray) {
          val = nMaxGray;
        }
        // Values above 32767 wrap to negative shorts, but the 16 bits are kept.
        m_lut[n] = (short) val;
      }
    }
  }

  /*
   * Berechnet die Lookup-Tabelle zur Invertierung
   */
  @Override
  protected void calcInvertLut(int nMaxGray) {
    int n = 0;
    int val = 0;
    // Maps n to nMaxGray - n, so 0 and nMaxGray swap.
    for (n = 0; n <= nMaxGray; n++) {
      val = nMaxGray - n;
      m_lut[n] = (short) val;
    }
  }
}
