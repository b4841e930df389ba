/*
 * Loads the fee guide from a classpath resource, then starts the rule editor for the rule "0::120"
 * on the event thread and finds its dialog by polling the open windows. On the event thread it
 * types sites without pressing Enter, picks code 2101 and presses OK. It expects the returned rule
 * to keep the type, take the typed sites and carry the new code. editRule is started with
 * invokeLater, and its return is captured in a one-element array that is read only after the
 * dialog has been closed.
 */
package sytavio.menueditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.InputStream;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

import belsatec.uikit.RxDialog;

import ralradex.res.RxText;

/**
 * The fee rule of a menu item is edited in the rule dialog: each row gives a type, the sites and
 * a fee guide code, and OK returns the rule as "type:sites:code".
 */
public class FeeGuideTest
{
	/**
	 * Collects the combo boxes, text fields and the OK button in depth-first order. In the rule
	 * row this puts the sites field at index 1, the code box at index 2 and OK last.
	 */
	private static void collect(Container c, LinkedList<Component> l)
	{
		for (Component k : c.getComponents())
		{
			if (k instanceof JComboBox || k instanceof JTextField || k instanceof JButton && RxText.L_OK.equals(((JButton) k).getText()))
				l.add(k);
			if (k instanceof Container)
				collect((Container) k, l);
		}
	}

	@Test
	public void typedSitesAndPickedCodeAreKeptOnOK() throws Exception
	{
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		try (InputStream in = FeeGuide.class.getResourceAsStream("/feeguide.txt"))
		{
			FeeGuide.readFeeGuide(in.readAllBytes());
		}
		final String[] rule = new String[1];
		SwingUtilities.invokeLater(() -> rule[0] = FeeGuide.editRule("0::120", null));
		RxDialog dialog = null;
		// Polls up to 50 times, 100 ms apart (about five seconds), for a showing RxDialog.
		for (int i = 0; i < 50 && dialog == null; i++, Thread.sleep(100))
			for (Window w : Window.getWindows())
				if (w instanceof RxDialog && w.isShowing())
					dialog = (RxDialog) w;
		assertNotNull(dialog);
		final RxDialog edit = dialog;
		SwingUtilities.invokeAndWait(() -> {
			LinkedList<Component> row = new LinkedList<Component>();
			collect(edit.getContentPane(), row);
			((JTextField) row.get(1)).setText("16"); // typed, no Enter
			JComboBox code = (JComboBox) row.get(2);
			// The code from the initial rule, 120, is preselected in the box.
			assertEquals(120, ((FeeGuide) code.getSelectedItem()).m_Code);
			code.setSelectedItem(FeeGuide.m_Guide.get(2101));
			((JButton) row.getLast()).doClick();
		});
		// Empty task queued after the OK click; once it has run, the events that the click
		// triggered have been processed and rule[0] is set.
		SwingUtilities.invokeAndWait(() -> { });
		// Type 0 is kept, the sites come from the field although Enter was never pressed, and the
		// code is the picked 2101.
		assertEquals("0:16:2101", rule[0]);
	}
}
