/*
 * Adds a group more than 50 pixels high to a panel whose maximum height is 50, and checks that the
 * panel's preferred height is capped at exactly 50.
 */
package renvitec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;

import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/**
 * The object browser keeps its height within the maximum set by its owner.
 */
public class ObjectBrowserPanelTest {

	@Test
	public void heightStaysWithinTheMaximum() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		SwingUtilities.invokeAndWait(() -> {
			ObjectBrowserPanel panel = new ObjectBrowserPanel();
			panel.createUI();
			panel.setMaxHeight(50);
			TestDataObjectBrowserGroup group = new TestDataObjectBrowserGroup(null, 300);
			group.createObjectBrowserGroup();
			// Guards the test, since a group already within 50 pixels would pass without any
			// capping.
			assertTrue(group.getHeight() > 50);

			panel.addGroup(group);

			assertEquals(50, panel.getPreferredSize().height);
		});
	}
}
