package renvitec.ui;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The print editor's contents table.
 */
public class ContentTableModelTest {

	@Test
	public void lineBreakSetInTheTableReachesTheLayoutObject() {
		boolean[] breaks = new boolean[2];
		ContentTablePanel panel = new ContentTablePanel();
		panel.setModel(new ContentTableModel(new int[] { 0, 1 }, breaks, new String[2]));
		panel.getTable().setValueAt(Boolean.TRUE, 1, 2);
		assertTrue(breaks[1]);
	}
}
