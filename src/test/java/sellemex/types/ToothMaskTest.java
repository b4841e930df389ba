/*
 * Checks ToothMask conversions between bit masks, 32-entry selections, FDI and Universal labels,
 * and checks the jaw test on labels.
 */
package sellemex.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Tooth mask bits, labels and numbering conversions.
 */
public class ToothMaskTest {

	@Test
	public void quadStringInFdiAndUniversal() {
		// bit 0 = upper right third molar, bit 7 = upper right central incisor, bit 24 = 41
		int mask = 1 | (1 << 7) | (1 << 24);
		ToothMask tm = new ToothMask(mask);
		// Format 0 gives FDI labels and format 1 gives Universal ones: bit 0 is 18 or 1, bit 7 is
		// 11 or 8, and bit 24 is 41 or 25. An empty mask gives an empty string.
		assertEquals("18, 11, 41", tm.makeQuadString(0));
		assertEquals("1, 8, 25", tm.makeQuadString(1));
		assertEquals("", new ToothMask(0).makeQuadString(0));
		assertEquals(11, Integer.parseInt(new ToothMask(1 << 7).makeQuadString(0)));
	}

	@Test
	public void maskAndSelectionRoundTrip() {
		boolean[] sel = new boolean[32];
		sel[8] = true;
		sel[31] = true;
		// Selection index i maps to bit i, while isBitSet counts teeth from 1, so index 8 is tooth
		// 9 and index 31 is tooth 32.
		int mask = ToothMask.makeToothMask(sel);
		assertTrue(ToothMask.isBitSet(mask, 9));
		assertTrue(ToothMask.isBitSet(mask, 32));
		assertFalse(ToothMask.isBitSet(mask, 1));
		assertEquals(true, ToothMask.selectionFromToothMask(mask)[31]);
	}

	@Test
	public void labelConversionAndJaw() {
		// FDI "11" converts to Universal "8", and Universal "32" converts to FDI "48". A label
		// that is not a tooth number passes through unchanged.
		assertEquals("8", ToothMask.convertPermanentToothLabel("11", 0));
		assertEquals("48", ToothMask.convertPermanentToothLabel("32", 1));
		assertEquals("UNITED UPPER TEETH", ToothMask.convertPermanentToothLabel("UNITED UPPER TEETH", 0));
		assertTrue(ToothMask.isUpperTeeth("26", 0));
		assertFalse(ToothMask.isUpperTeeth("36", 0));
		assertTrue(ToothMask.isUpperTeeth("16", 1));
		// With true as the second argument, index 4 gives "A" in format 1 and "55" in format 0,
		// which are primary-tooth labels.
		assertEquals("A", ToothMask.getToothLabel(4, true, 1));
		assertEquals("55", ToothMask.getToothLabel(4, true, 0));
	}
}
