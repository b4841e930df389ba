package sellemex.tools;

import java.awt.image.ByteLookupTable;
import java.awt.image.LookupTable;

/**
 * Erzeugt eine 8 Bit Lookup Table
 */
public class Lut8 extends Lut {

  private byte[] m_lut = new byte[256];

  /*
   * Erzeugt eine Lookup Table. Grenzen MinVal und MaxVal maskieren
   * 
   * @param bStretch TRUE wenn automatisch auf 0 bis nMaxGray gestreckt werden
   * soll
   */
  @Override
  public LookupTable getLut(int nMaxGray, boolean bStretch,
      int nMinVal, int nMaxVal, double dGammaFactor) {
    calcLut(nMaxGray, bStretch, nMinVal, nMaxVal, dGammaFactor);
    return new ByteLookupTable(0, m_lut);
  }

  @Override
  public LookupTable getInvertLut(int nMaxGray) {
    calcInvertLut(nMaxGray);
    return new ByteLookupTable(0, m_lut);
  }

  /*
   * Berechnet die Lookup-Tabelle und maskiert die Daten
   */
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

    // The nMaxGray argument is ignored; an 8-bit table always spans 0..255.
    nMaxGray = 255;

    // ungueltige Eingabedaten korrigieren
    if (nMaxVal > nMaxGray) {
      nMaxVal = nMaxGray;
    }
    if (nMinVal >= nMaxVal) {
      nMinVal = nMaxVal - 1;
    }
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

    // Example: gamma 2 becomes exponent 0.5. With window 0..255 and no stretch, dScale =
    // 255/sqrt(255) ≈ 15.97, so n=64 gives 8*15.97+0.5 ≈ 128.2, stored as 128.
    dScale = dMax / Math.pow(dTempMax, dGammaFactor);

    // Tabelle fuellen
    for (n = 0; n <= nMaxGray; n++) {
      // Inputs below the window become black and inputs above it become full white.
      if (n < nMinVal) {
        m_lut[n] = 0;
      } else if (n > nMaxVal) {
        m_lut[n] = (byte) nMaxGray;
      } else {
        d = n - nMinVal;
        val = Math.pow(d, dGammaFactor);
        val = val * dScale + 0.5;
        val += dMin;
        if (val < 0.0) {
          val = 0.0;
        } else if (val > nMaxGray) {
          val = nMaxGray;
        }
        // The cast keeps the low 8 bits, so 200 is stored as -56 and reads back as 200 when masked
        // with 0xff.
        m_lut[n] = (byte) val;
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
    // Inversion also ignores nMaxGray and always covers all 256 entries.
    for (n = 0; n <= 255; n++) {
      val = 255 - n;
      m_lut[n] = (byte) val;
    }
  }
}
