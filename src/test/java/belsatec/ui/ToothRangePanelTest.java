/*
 * Builds a single-select tooth range panel whose starting mask holds only tooth index 5. It ticks
 * the bitewings filter checkbox and checks that the mask the panel reports afterwards still equals
 * the starting mask.
 */
package belsatec.ui;

import static org.junit.Assert.assertEquals;

import java.awt.GraphicsEnvironment;

import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

import sellemex.types.ToothMask;

/**
 * Tooth selection of the single-select tooth panel with its filter checkboxes.
 */
public class ToothRangePanelTest {

	@Test
	public void tickingFilterKeepsSelectedTooth() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		boolean[] teeth = new boolean[32];
		teeth[5] = true;
		final int mask = ToothMask.makeToothMask(teeth);
		final int[] after = new int[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				ToothRangePanel panel = new ToothRangePanel(mask, 0, true, true, false, true);
				// doClick runs the checkbox's action listeners on this thread before it returns,
				// so the next line already sees the filter's effect.
				panel.bitewings.doClick();
				after[0] = panel.getToothMask();
			}
		});
		assertEquals(mask, after[0]);
	}
}
