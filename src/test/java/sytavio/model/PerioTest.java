package sytavio.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import sytavio.enums.MeasurementType;
import sytavio.enums.PerioKindType;
import sytavio.enums.PerioLocType;

/**
 * Periodontal charting of a tooth: measurements per kind and point, as the perio note stores and
 * applies them.
 */
public class PerioTest {

	@Test
	public void measurementsAreKeptPerKindAndPoint() {
		Perio p = new Perio();
		assertFalse(p.hasPerioData());
		p.setMeasurement(PerioKindType.POCKET_DEPTH, PerioLocType.PERIO_MB, 5);
		p.setMeasurement(PerioKindType.BLEEDING, PerioLocType.PERIO_MB, 1);
		assertEquals(5, p.getMeasurement(PerioKindType.POCKET_DEPTH, PerioLocType.PERIO_MB));
		assertEquals(0, p.getMeasurement(PerioKindType.POCKET_DEPTH, PerioLocType.PERIO_DB));
		assertTrue(p.hasPerioData());
		assertEquals("MB", Perio.locToString(PerioLocType.PERIO_MB));

		Perio q = new Perio();
		q.setSupraGingeval(true);
		assertTrue(q.hasPerioData());
		q.MeasurementType(MeasurementType.TWO_POINT);
		assertSame(MeasurementType.TWO_POINT, q.getMeasurementType());
	}
}
