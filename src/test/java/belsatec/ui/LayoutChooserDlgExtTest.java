package belsatec.ui;

import static org.junit.Assert.assertSame;

import java.awt.GraphicsEnvironment;

import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

import sellemex.types.ImageLayout;

/**
 * The layout chooser returns the layout it was opened with until the user picks another one.
 */
public class LayoutChooserDlgExtTest {

	@Test
	public void presetLayoutIsReturnedUnchanged() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		final ImageLayout current = new ImageLayout(new int[] {2, 2}, 1);
		final ImageLayout[] selected = new ImageLayout[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				LayoutChooserDlgExt dlg = new LayoutChooserDlgExt(null, current);
				// The layout is read before any user pick, so the preset layout must come back.
				selected[0] = dlg.getSelectedLayout();
				dlg.dispose();
			}
		});
		// It must be the same instance, not an equal copy.
		assertSame(current, selected[0]);
	}
}
