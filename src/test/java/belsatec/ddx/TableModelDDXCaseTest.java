/*
 * Sorts TableModelDDXCase on its cancelled-date column in the order that setSortOrder(true)
 * selects, with one case lacking a cancelled date. The case with no date, C2, must land first, so
 * the comparison has to cope with a missing date, and setData must apply the sort column and order
 * set before it.
 */
package belsatec.ddx;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;

import belsatec.res.img.ResImg;

/**
 * The DDX case table: sorting the cases it shows.
 */
public class TableModelDDXCaseTest {

	@Test
	public void sortsByCancelledDateWhenACaseHasNone() {
		String[][] headers = {
				{ ResImg.L_DDXCaseId, "1" },
				{ ResImg.L_DDXCaseCancelledDate, "1" } };
		// Data is null at construction; rows arrive through setData only after the sort settings
		// are in place.
		TableModelDDXCase model = new TableModelDDXCase(headers, null);
		model.setSortCol(1);
		model.setSortOrder(true);
		CCase cancelled = new CCase();
		cancelled.setCase_id("C1");
		cancelled.setCancelled_date("2024-05-01");
		CCase open = new CCase();
		open.setCase_id("C2");
		ArrayList<CCase> cases = new ArrayList<CCase>();
		cases.add(cancelled);
		cases.add(open);
		model.setData(cases);
		assertEquals("C2", model.getValueAt(0, 0));
		assertEquals("C1", model.getValueAt(1, 0));
	}
}
