/*
 * Exercises a note's tooth selection: how areas merge per tooth and print as FDI-style text, how
 * area sets pack into ints, how the mucosal and extraoral sets share one colon-joined string, how
 * sets and entries compare, and how a full upper arch is recognised.
 */
package sytavio.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Point;

import org.junit.Test;

import sytavio.enums.AreaType;
import sytavio.enums.MucosalAreaType;
import sytavio.enums.ToothSiteType;

/**
 * A note's selection: teeth with their areas, stored as an int per site plus the
 * "mucosal:extraoral" string, and read back the same.
 */
public class PlainSelectionTest {

	@Test
	public void areasOfOneToothMergeIntoOneEntry() {
		PlainSelection s = new PlainSelection();
		s.add(false, ToothSiteType.TOOTH_16, AreaType.CROWN_MESIAL);
		s.add(false, ToothSiteType.TOOTH_16, AreaType.CROWN_OCCLUSAL);
		s.add(true, ToothSiteType.TOOTH_14, AreaType.PERIO);
		assertEquals(2, s.size());
		// The two areas of tooth 16 merge into one entry printed 16MO, while tooth 14, added with
		// true, prints as 54, its primary-tooth number.
		assertEquals("16MO, 54", s.asString());
		assertTrue(s.contains(ToothSiteType.TOOTH_14));
		assertFalse(s.contains(ToothSiteType.TOOTH_26));
	}

	@Test
	public void storedFormReadsBackTheSameAreas() {
		AreaSet a = new AreaSet().add(AreaType.ROOT_MESIAL).add(AreaType.CROWN_BUCCAL);
		// the note keeps the primary flag in the sign bit of the same int
		int stored = a.asInt() | Integer.MIN_VALUE;
		// Masking with 0x7FFFFFFF clears only the sign bit, so the area bits come back unchanged
		// as long as asInt never uses bit 31.
		AreaSet back = new AreaSet(stored & 0x7FFFFFFF);
		assertEquals(a, back);
		assertEquals(2, back.size());
		assertTrue(back.contains(AreaType.ROOT_MESIAL));

		MucosalAreaSet mu = new MucosalAreaSet(MucosalAreaType.TONGUE_DORSUM, new Point(5, 7));
		ExtraoralAreaSet eo = new ExtraoralAreaSet(3, new Point(10, 20));
		String s = mu.asByteString() + ":" + eo.asByteString();
		ExtraoralAreaSet eoBack = new ExtraoralAreaSet(s);
		assertTrue(eoBack.contains(3));
		assertEquals(new Point(10, 20), eoBack.getPoint(3));
		assertTrue(new MucosalAreaSet(s).contains(MucosalAreaType.TONGUE_DORSUM));
		// With null after the colon, the extraoral side yields an empty set.
		assertTrue(new ExtraoralAreaSet("2.5.7,:null").isEmpty());
	}

	@Test
	public void mucosalSetsWithTheSameAreasAreEqual() {
		MucosalAreaSet a = new MucosalAreaSet(MucosalAreaType.TONGUE_DORSUM, new Point(5, 7));
		MucosalAreaSet b = new MucosalAreaSet(MucosalAreaType.TONGUE_DORSUM, null);
		// The two mucosal sets differ only in their point, yet they still compare equal and hash
		// equal.
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
	}

	@Test
	public void entryWithoutExtraoralAreasComparesLikeAnyOther() {
		MucosalAreaSet mu = new MucosalAreaSet(MucosalAreaType.TONGUE_DORSUM, null);
		assertEquals(new SelectionEntry(false, ToothSiteType.TOOTH_16, new AreaSet(), mu),
				new SelectionEntry(false, ToothSiteType.TOOTH_16, new AreaSet(), mu));
	}

	@Test
	public void wholeArchesAreRecognisedForFees() {
		PlainSelection upper = new PlainSelection();
		// next() walks the sites from FIRST_Q1 up to, but not including, END_Q2, and each is added
		// with no area. That selection counts as the maxilla only, and adding one lower tooth
		// breaks the match.
		for (ToothSiteType t = ToothSiteType.FIRST_Q1; t != ToothSiteType.END_Q2; t = (ToothSiteType) t.next())
			upper.add(false, t, null);
		assertTrue(upper.equalsMax());
		assertFalse(upper.equalsMand());
		assertFalse(upper.equalsMaxMand(false));
		upper.add(false, ToothSiteType.TOOTH_31, null);
		assertFalse(upper.equalsMax());
	}
}
