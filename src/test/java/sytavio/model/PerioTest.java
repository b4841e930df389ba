package sytavio.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import sytavio.enums.PerioKindType;
import sytavio.enums.PerioLocType;

/**
 * Periodontal charting of a tooth: a tooth has perio data once a measurement or a gingival
 * finding is entered, as the perio note stores and applies them.
 */
public class PerioTest {

	@Test
	public void measurementOrFindingGivesPerioData() {
		Perio p = new Perio();
		// A fresh Perio has no data.
		assertFalse(p.hasPerioData());
		p.setMeasurement(PerioKindType.POCKET_DEPTH, PerioLocType.PERIO_MB, 5);
		assertTrue(p.hasPerioData());

		Perio q = new Perio();
		// A gingival finding alone, with no measurement, is enough.
		q.setSupraGingeval(true);
		assertTrue(q.hasPerioData());
	}
}
