/*
 * Builds the default teeth set and renders it with the image generator. The first test checks that
 * a height limit of 50 gives a shorter image than the unlimited call with 0. The second test
 * checks that a 200 × 150 report image has nothing drawn in its left column or bottom row.
 */
package renvitec.smiledesign;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

import renvitec.smiledesign.controls.TeethHolder;

/**
 * Teeth images for icons and reports.
 */
public class SmileDesignImageGeneratorTest {

	@Test
	public void iconHeightShrinksTallerTeeth() {
		TeethHolder th = new TeethHolder(null);
		th.createDefaultList(0);
		BufferedImage full = SmileDesignImageGenerator.getTeethImage(th, true, 0, 0, false);
		BufferedImage icon = SmileDesignImageGenerator.getTeethImage(th, true, 0, 50, false);
		assertTrue(full.getHeight() > 60);
		assertTrue(icon.getHeight() < full.getHeight());
	}

	@Test
	public void shrunkReportTeethKeepTheirMargin() {
		TeethHolder th = new TeethHolder(null);
		th.createDefaultList(0);
		BufferedImage img = SmileDesignImageGenerator.getTeethImage2(th, true, 200, 150, false);
		for (int y = 0; y < img.getHeight(); y++)
			assertTrue("left edge drawn at " + y, img.getRGB(0, y) >>> 24 == 0);
		for (int x = 0; x < img.getWidth(); x++)
			assertTrue("bottom edge drawn at " + x, img.getRGB(x, img.getHeight() - 1) >>> 24 == 0);
	}
}
