/*
 * Checks that a header text set on the event dispatch thread right after the constructor ends up
 * in a JLabel somewhere in the dialog's component tree. The check runs only after a second, empty
 * task has passed through the event queue, and the dialog is disposed on that thread afterwards.
 */
package torrotor.ui;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * A new header set right after the dialog is made, before its labels exist, is the one shown.
 */
public class FadingInfoDialogTest {

	@Test
	public void headerSetRightAfterCreationIsShown() throws Exception {
		FadingInfoDialog[] dlg = new FadingInfoDialog[1];
		SwingUtilities.invokeAndWait(() -> {
			dlg[0] = new FadingInfoDialog(null, "Header", "Info");
			dlg[0].setHeaderText("Collision");
		});
		// This empty task runs after anything the construction posted to the event queue, so such
		// work is done before the labels are searched.
		SwingUtilities.invokeAndWait(() -> { });
		assertTrue(showsLabel(dlg[0], "Collision"));
		SwingUtilities.invokeAndWait(dlg[0]::dispose);
	}

	/**
	 * This is a depth-first search that returns true at the first JLabel whose text equals the
	 * given text exactly. A container without children gives false.
	 */
	private static boolean showsLabel(Container c, String text) {
		for (Component child : c.getComponents()) {
			if ((child instanceof JLabel && text.equals(((JLabel) child).getText()))
					|| (child instanceof Container && showsLabel((Container) child, text)))
				return true;
		}
		return false;
	}
}
