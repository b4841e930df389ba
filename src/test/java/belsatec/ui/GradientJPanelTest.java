package belsatec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * A rounded gradient panel paints its gradient, not the plain background, and keeps the caller's
 * opaque setting.
 */
public class GradientJPanelTest {

	@Test
	public void roundedPanelPaintsItsGradient() {
		GradientJPanel panel = new GradientJPanel(Color.WHITE, false, false, 0, 0, 8, null);
		panel.setBackground(Color.BLACK);
		panel.setSize(40, 40);
		BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		panel.paint(g);
		g.dispose();
		// the gradient runs from black at the top to white at the bottom
		assertTrue((image.getRGB(20, 36) & 0xff) > 200);
		assertTrue(panel.isOpaque());
		panel.setOpaque(false);
		panel.paint(image.createGraphics());
		assertEquals(false, panel.isOpaque());
	}
}
