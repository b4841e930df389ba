/*
 * Checks two export dialog behaviours, each on the Swing event thread and only when a display is
 * present. First, selecting the STL radio button and confirming must give the smile design STL
 * export type. Second, the dialog's info-file query must follow the check box in both directions.
 * The helpers box and radio search the dialog's component tree by exact button text, so the tests
 * reach controls without depending on the panel layout.
 */
package renvitec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

import belsatec.res.img.ResImg;

/**
 * The export dialog's "Create info file" box is what the exporter reads to write the info
 * file beside each exported image.
 */
public class ExportDlgInfoFileTest {

	/**
	 * Depth-first search through the children in order, descending into every child container;
	 * returns the first JCheckBox whose text equals text, or null when none does. text must not be
	 * null, since equals is called on it.
	 */
	private static JCheckBox box(Container c, String text) {
		for (Component k : c.getComponents()) {
			if (k instanceof JCheckBox && text.equals(((JCheckBox) k).getText()))
				return (JCheckBox) k;
			if (k instanceof Container) {
				JCheckBox b = box((Container) k, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	/**
	 * Same depth-first search as box, for a JRadioButton; a null result makes the caller's
	 * setSelected throw NullPointerException, which fails the test.
	 */
	private static JRadioButton radio(Container c, String text) {
		for (Component k : c.getComponents()) {
			if (k instanceof JRadioButton && text.equals(((JRadioButton) k).getText()))
				return (JRadioButton) k;
			if (k instanceof Container) {
				JRadioButton b = radio((Container) k, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	@Test
	public void smileDesignEmailExportOffersStl() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// invokeAndWait rethrows an assertion failure from the event thread wrapped in
		// InvocationTargetException, so a failed check still fails the test.
		SwingUtilities.invokeAndWait(() -> {
			ExportDlg dlg = new ExportDlg(new JFrame(), null, MainImageFrameGridTest.patient(), 1, false, true, true);
			radio(dlg.getContentPane(), ResImg.L_STL_EXPORT).setSelected(true);
			// onOK is called directly, so the chosen export type can be read without showing the
			// dialog and clicking its button.
			dlg.onOK();
			assertEquals(ExportDlg.TYPE_SMILEDESIGN_STL, dlg.getExportType());
			dlg.dispose();
		});
	}

	@Test
	public void infoFileFollowsTheBox() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		SwingUtilities.invokeAndWait(() -> {
			ExportDlg dlg = new ExportDlg(new JFrame(), null, MainImageFrameGridTest.patient(), 1);
			JCheckBox infoFile = box(dlg.getContentPane(), ResImg.L_CREATE_INFO_FILE);
			assertNotNull(infoFile);
			// Setting the box on and then off proves the query reads the box's current state, not
			// one value fixed when the dialog was built.
			infoFile.setSelected(true);
			assertTrue(dlg.isWriteInfoFileSelected());
			infoFile.setSelected(false);
			assertFalse(dlg.isWriteInfoFileSelected());
			dlg.dispose();
		});
	}
}
