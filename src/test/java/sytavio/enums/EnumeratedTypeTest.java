/*
 * Checks the enumeration classes of sytavio.enums: walks with next() from a FIRST constant until
 * END, lookups by name and by int, FDI tooth numbers, and area bits. The loops fix exact counts:
 * CariesType steps size times, AttributeType 65 times, quadrant 2 eight sites, and the root areas
 * four.
 */
package sytavio.enums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * The loops of the clinical content editor and of the tooth arrays step through the enumerations
 * with next() from FIRST while != END; names round-trip through asString and fromString.
 */
public class EnumeratedTypeTest {

	@Test
	public void loopFromFirstToEndVisitsEveryConstantInDeclarationOrder() {
		int n = 0;
		for (CariesType c = CariesType.FIRST; c != CariesType.END; c = (CariesType) c.next())
			n++;
		// size is compared with the number of steps, so next() must visit each constant once and
		// reach END exactly.
		assertEquals(CariesType.size, n);
		// AttributeType starts at DUMMY (value 9999) and still walks all 64 entries after it
		n = 0;
		for (AttributeType a = AttributeType.FIRST; a != AttributeType.END; a = (AttributeType) a.next())
			n++;
		assertEquals(65, n);
	}

	@Test
	public void inputMethodLoopReachesNoChange() {
		AttributeInputMethod last = null;
		for (AttributeInputMethod m = AttributeInputMethod.FIRST; m != AttributeInputMethod.END; m = (AttributeInputMethod) m.next())
			last = m;
		// NO_CHANGE must be the last constant before END.
		assertSame(AttributeInputMethod.NO_CHANGE, last);
	}

	@Test
	public void namesRoundTripAndAliasesKeepTheRealName() {
		assertEquals("CARIES_DENTIN", CariesType.CARIES_DENTIN.asString());
		assertSame(CariesType.CARIES_DENTIN, EnumeratedType.fromString(CariesType.class, "CARIES_DENTIN"));
		assertEquals("CLEAR", AttributeInputMethod.FIRST.asString());
		// fromInt(1) yields SET, and fromString on an unknown name yields null rather than
		// throwing.
		assertSame(AttributeValueType.SET, AttributeValueType.fromInt(1));
		assertNull(NoteTypeType.fromString("NO_SUCH_TYPE"));
		assertSame(AcceptType.INHERITED, EnumeratedType.first(AcceptType.class));
	}

	@Test
	public void toothSitesFollowTheChartOrderAndFdiNumbers() {
		int n = 0;
		for (ToothSiteType t = ToothSiteType.FIRST_Q2; t != ToothSiteType.END_Q2; t = (ToothSiteType) t.next())
			n++;
		assertEquals(8, n);
		assertSame(ToothSiteType.TOOTH_36, ToothSiteType.fromFDIInt(36));
		// FDI 55, from quadrant 5, maps onto TOOTH_15 of quadrant 1, while 19, which is no FDI
		// tooth number, gives NONE.
		assertSame(ToothSiteType.TOOTH_15, ToothSiteType.fromFDIInt(55));
		assertEquals(47, ToothSiteType.TOOTH_47.toFDIInt());
		// nextSite crosses from the end of quadrant 1 at 11 to the start of quadrant 2 at 21, and
		// gives NONE after 48.
		assertSame(ToothSiteType.TOOTH_21, ToothSiteType.nextSite(ToothSiteType.TOOTH_11));
		assertSame(ToothSiteType.NONE, ToothSiteType.nextSite(ToothSiteType.TOOTH_48));
		assertSame(ToothSiteType.NONE, ToothSiteType.fromFDIInt(19));
	}

	@Test
	public void areasAreBitsInsideTheirMasks() {
		int n = 0;
		for (AreaType a = AreaType.ROOT_FIRST; a != AreaType.ROOT_END; a = (AreaType) a.next()) {
			// Each root area's bits must lie inside ROOT_MASK; below, the occlusal crown area must
			// share no bit with ROOT_SURFACE_MASK.
			assertEquals(a.intValue(), a.intValue() & MaskType.ROOT_MASK.intValue());
			n++;
		}
		assertEquals(4, n);
		assertEquals(0, AreaType.CROWN_OCCLUSAL.intValue() & MaskType.ROOT_SURFACE_MASK.intValue());
	}
}
