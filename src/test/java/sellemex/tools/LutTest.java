/*
 * Checks lookup tables built by Lut and Lut8: an 8-bit levels window, a 12-bit short table that is
 * inverted and contrast-adjusted in place, and a pseudo-colour table interpolated between two
 * colour points.
 */
package sellemex.tools;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.image.ByteLookupTable;
import java.awt.image.LookupTable;
import java.awt.image.ShortLookupTable;

import org.junit.Test;

/**
 * Lookup tables of the image processing chain (levels, contrast, invert, pseudo colours).
 */
public class LutTest {

	@Test
	public void levelsWindowStretchesToFullRange() {
		byte[] lut = new byte[256];
		// With the window 50 to 150, values at or below 50 map to 0 and values at or above 150 map
		// to 255; 100 maps to (100-50)*255/100 = 127.5, truncated to 127.
		Lut.calcLut8(lut, true, 50, 150, 1.0);
		assertEquals(0, lut[40] & 0xff);
		assertEquals(0, lut[50] & 0xff);
		assertEquals(127, lut[100] & 0xff);
		assertEquals(255, lut[200] & 0xff);
		// the same as the Lut8 instance table
		byte[] viaLut8 = ((ByteLookupTable) new Lut8().getLut(255, true, 50, 150, 1.0)).getTable()[0];
		for (int i = 0; i < 256; i++) {
			assertEquals(viaLut8[i], lut[i]);
		}
	}

	@Test
	public void invertAndContrastOnSixteenBitTable() {
		LookupTable t = Lut.createLookupTable(12);
		// The array is taken once, before the calc calls, and read after them, so those calls must
		// write into this same array.
		short[] table = ((ShortLookupTable) t).getTable()[0];
		assertEquals(1000, table[1000]);
		Lut.calcInvertLut(t, 4095);
		// Inversion against 4095 turns 1000 into 4095 - 1000 = 3095.
		assertEquals(4095, table[0]);
		assertEquals(3095, table[1000]);
		// Contrast 0 gives back the identity even though the table was inverted before this call.
		Lut.calcContrastLut(t, 0, 0, 4095);
		assertEquals(1000, table[1000]);
		// Contrast 25 clips both ends: 4000 saturates to 4095 and 100 drops to 0.
		Lut.calcContrastLut(t, 25, 0, 4095);
		assertEquals(4095, table[4000]);
		assertEquals(0, table[100]);
	}

	@Test
	public void pseudoColoursInterpolateBetweenPoints() {
		int[] lut = new int[256];
		Lut.calculatePseudoLUT(lut, new Point2D[] { new Point2D.Double(0, 10), new Point2D.Double(1, 10) },
				new Color[] { Color.BLACK, Color.WHITE });
		assertEquals(0xff000000, lut[0]);
		assertEquals(0xffffffff, lut[255]);
		// The red component at index 128 is 128, halfway between black and white.
		assertEquals(128, (lut[128] >> 16) & 0xff);
	}
}
