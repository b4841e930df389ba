/*
 * Checks PerioOrders.next, which takes a measurement type with the current tooth and point and
 * returns a MeasurementLocator for the next one, or null. The six point walk shown runs along the
 * upper buccal side from 18 to 28, marks the turn with blip type 1, and returns along the palatal
 * side to 18. It then moves to the lower arch at 48. The two and four point orders step between
 * PERIO_M and PERIO_D points.
 */
package sytavio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import sytavio.enums.MeasurementType;
import sytavio.enums.PerioLocType;
import sytavio.enums.ToothSiteType;

public class PerioOrdersTest
{
	/**
	 * JUnit 4 makes a new test object for each test method, so each test gets its own PerioOrders.
	 */
	private final PerioOrders m_Orders = new PerioOrders();

	@Test
	public void sixPointWalksBuccalThenTurnsWithBlip()
	{
		MeasurementLocator n = m_Orders.next(MeasurementType.SIX_POINT, ToothSiteType.TOOTH_18, PerioLocType.PERIO_DB);
		assertEquals(ToothSiteType.TOOTH_18, n.m_Tooth);
		assertEquals(PerioLocType.PERIO_B, n.m_Location);
		// Within the upper buccal walk the step from 11 crosses the midline to 21 and keeps the
		// same point, PERIO_MB.
		n = m_Orders.next(MeasurementType.SIX_POINT, ToothSiteType.TOOTH_11, PerioLocType.PERIO_MB);
		assertEquals(ToothSiteType.TOOTH_21, n.m_Tooth);
		assertEquals(PerioLocType.PERIO_MB, n.m_Location);
		// the last buccal point of the upper arch carries the blip, then the palatal side starts at 28
		n = m_Orders.next(MeasurementType.SIX_POINT, ToothSiteType.TOOTH_28, PerioLocType.PERIO_B);
		assertEquals(PerioLocType.PERIO_DB, n.m_Location);
		assertEquals(1, n.m_BlipType);
		n = m_Orders.next(MeasurementType.SIX_POINT, ToothSiteType.TOOTH_28, PerioLocType.PERIO_DB);
		assertEquals(ToothSiteType.TOOTH_28, n.m_Tooth);
		assertEquals(PerioLocType.PERIO_DL, n.m_Location);
		assertEquals(0, n.m_BlipType);
		// upper palatal ends at 18, the lower arch starts buccally at 48
		n = m_Orders.next(MeasurementType.SIX_POINT, ToothSiteType.TOOTH_18, PerioLocType.PERIO_DL);
		assertEquals(ToothSiteType.TOOTH_48, n.m_Tooth);
		assertEquals(PerioLocType.PERIO_DB, n.m_Location);
	}

	@Test
	public void lastPointHasNoNext()
	{
		assertNull(m_Orders.next(MeasurementType.SIX_POINT, ToothSiteType.TOOTH_48, PerioLocType.PERIO_DL));
		// The end point differs per type: 48 at PERIO_DL for six point, and 38 at PERIO_D for two
		// point.
		assertNull(m_Orders.next(MeasurementType.TWO_POINT, ToothSiteType.TOOTH_38, PerioLocType.PERIO_D));
	}

	@Test
	public void twoAndFourPointUseInterproximalPoints()
	{
		MeasurementLocator n = m_Orders.next(MeasurementType.TWO_POINT, ToothSiteType.TOOTH_18, PerioLocType.PERIO_D);
		assertEquals(ToothSiteType.TOOTH_18, n.m_Tooth);
		assertEquals(PerioLocType.PERIO_M, n.m_Location);
		n = m_Orders.next(MeasurementType.TWO_POINT, ToothSiteType.TOOTH_28, PerioLocType.PERIO_D);
		assertEquals(ToothSiteType.TOOTH_48, n.m_Tooth);
		n = m_Orders.next(MeasurementType.FOUR_POINT, ToothSiteType.TOOTH_18, PerioLocType.PERIO_M);
		assertEquals(ToothSiteType.TOOTH_17, n.m_Tooth);
		assertEquals(PerioLocType.PERIO_D, n.m_Location);
		// a point the order does not hold
		assertNull(m_Orders.next(MeasurementType.FOUR_POINT, ToothSiteType.TOOTH_18, PerioLocType.PERIO_DB));
	}
}
