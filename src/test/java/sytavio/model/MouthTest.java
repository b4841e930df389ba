/*
 * Unit checks of the static mouth helpers and of Mouth and Tooth state, with no UI involved. They
 * cover quadrant and FDI mapping, which sites carry primary teeth, how actions change a tooth's
 * surfaces, crown and pontic state, how perio entry and clearing depend on the measurement type,
 * and selection toggling. Each test builds its own model, so no state is shared between tests.
 */
package sytavio.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import sytavio.enums.ActionType;
import sytavio.enums.AreaType;
import sytavio.enums.MeasurementType;
import sytavio.enums.PerioKindType;
import sytavio.enums.PerioLocType;
import sytavio.enums.ToothSiteType;
import sytavio.notes.AreaSet;

/**
 * The mouth model: sites, primary teeth, oral status of a tooth, perio registration state.
 */
public class MouthTest
{
	@Test
	public void quadrantsAndFdiCodes()
	{
		// The quadrant is the first FDI digit, and a site with no tooth gives 0.
		assertEquals(1, Mouth.getQuadrant(ToothSiteType.TOOTH_11));
		assertEquals(2, Mouth.getQuadrant(ToothSiteType.TOOTH_28));
		assertEquals(3, Mouth.getQuadrant(ToothSiteType.TOOTH_31));
		assertEquals(4, Mouth.getQuadrant(ToothSiteType.TOOTH_48));
		assertEquals(0, Mouth.getQuadrant(ToothSiteType.NONE));
		assertSame(ToothSiteType.TOOTH_36, Mouth.fromFDICode(36));
		// Primary code 54 maps to the permanent site it occupies, 14, because in FDI numbering the
		// first digit 5 marks the upper right quadrant of the primary teeth.
		assertSame(ToothSiteType.TOOTH_14, Mouth.fromFDICode(54));
	}

	@Test
	public void twentyPrimaryTeethShownPerSite()
	{
		Mouth m = new Mouth();
		int primary = 0;
		// Walks every site from FIRST up to END and counts the sites that have a primary tooth.
		// FDI numbering gives five per quadrant, twenty in all.
		for (ToothSiteType t = ToothSiteType.FIRST; t != ToothSiteType.END; t = (ToothSiteType) t.next())
			if (m.getTooth(t, true) != null)
				primary++;
		assertEquals(20, primary);
		assertFalse(m.getTooth(ToothSiteType.TOOTH_15).isPrimary());
		// Site 15 takes a primary tooth on request, and that tooth is reported as FDI 55.
		m.setPrimary(ToothSiteType.TOOTH_15, true);
		assertTrue(m.getTooth(ToothSiteType.TOOTH_15).isPrimary());
		assertEquals(55, m.getTooth(ToothSiteType.TOOTH_15).getFDI());
		// no primary tooth precedes a molar
		m.setPrimary(ToothSiteType.TOOTH_16, true);
		assertFalse(m.getTooth(ToothSiteType.TOOTH_16).isPrimary());
		// NONE has no tooth at all.
		assertNull(m.getTooth(ToothSiteType.NONE));
	}

	@Test
	public void fillingReplacesCariesOnItsSurface()
	{
		Tooth t = new Tooth(ToothSiteType.TOOTH_36, false);
		// Caries on the mesial and occlusal surfaces. The filling on occlusal alone removes the
		// caries there and leaves the mesial caries in place.
		AreaSet mo = new AreaSet(AreaType.CROWN_MESIAL).add(AreaType.CROWN_OCCLUSAL);
		t.apply(null, ActionType.CARIES, mo);
		assertTrue(t.hasCaries(AreaType.CROWN_MESIAL));
		t.apply(null, ActionType.FILLING_COMPOSITE, new AreaSet(AreaType.CROWN_OCCLUSAL));
		assertSame(ActionType.FILLING_COMPOSITE, t.getFilling(AreaType.CROWN_OCCLUSAL));
		assertFalse(t.hasCaries(AreaType.CROWN_OCCLUSAL));
		assertTrue(t.hasCaries(AreaType.CROWN_MESIAL));
		// Excavating all caries takes a null area set and clears every remaining surface.
		t.apply(null, ActionType.ALL_CARIES_EXCAVATION, null);
		assertFalse(t.hasCaries(AreaType.CROWN_MESIAL));
	}

	@Test
	public void missingImplantAndBridge()
	{
		Tooth t = new Tooth(ToothSiteType.TOOTH_46, false);
		t.apply(null, ActionType.MISSING, null);
		assertTrue(t.isMissing());
		// A missing tooth has no perio data; an implant placed on the site brings it back.
		assertFalse(t.hasPerio());
		t.apply(null, ActionType.IMPLANT, null);
		assertTrue(t.hasPerio());
		Tooth p = new Tooth(ToothSiteType.TOOTH_45, false);
		// A pontic counts as missing, and removing the bridge clears both the pontic flag and the
		// crown.
		p.apply(null, ActionType.PONTIC_CERAMIC, null);
		assertTrue(p.isPontic() && p.isMissing());
		p.apply(null, ActionType.REMOVE_BRIDGE, null);
		assertFalse(p.isPontic());
		assertNull(p.getCrown());
	}

	@Test
	public void perioEntryAndClearingByType()
	{
		Mouth m = new Mouth();
		assertNull(m.getActivePerio());
		// Setting the active entry makes writes through getActivePerio land on tooth 17.
		m.setActivePerioEntry(ToothSiteType.TOOTH_17, PerioLocType.PERIO_DB);
		m.getActivePerio().setMeasurement(PerioKindType.POCKET_DEPTH, PerioLocType.PERIO_DB, 5);
		assertEquals(5, m.getTooth(ToothSiteType.TOOTH_17).getPerio().getMeasurement(PerioKindType.POCKET_DEPTH,
				PerioLocType.PERIO_DB));
		// Four-point clearing keeps the distobuccal value and six-point clearing removes it, so
		// which values are cleared depends on the measurement type.
		m.clearPerioMeasurements(MeasurementType.FOUR_POINT);
		assertEquals(5, m.getActivePerio().getMeasurement(PerioKindType.POCKET_DEPTH, PerioLocType.PERIO_DB));
		m.clearPerioMeasurements(MeasurementType.SIX_POINT);
		assertEquals(0, m.getActivePerio().getMeasurement(PerioKindType.POCKET_DEPTH, PerioLocType.PERIO_DB));
		// A NONE site leaves no active perio location.
		m.setActivePerioEntry(ToothSiteType.NONE, PerioLocType.PERIO_B);
		assertNull(m.getActivePerioLocation());
	}

	@Test
	public void selectionToggle()
	{
		Mouth m = new Mouth();
		m.toggleSelection(ToothSiteType.TOOTH_21);
		assertTrue(m.getSelection().contains(ToothSiteType.TOOTH_21));
		m.toggleSelection(ToothSiteType.TOOTH_21);
		assertFalse(m.getSelection().contains(ToothSiteType.TOOTH_21));
	}
}
