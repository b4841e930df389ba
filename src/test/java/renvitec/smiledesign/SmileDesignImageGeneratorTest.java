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
		// With height 0 the image keeps its full size, above 60 pixels. Asking for height 50 must
		// give a lower image.
		BufferedImage icon = SmileDesignImageGenerator.getTeethImage(th, true, 0, 50, false);
		assertTrue(full.getHeight() > 60);
		assertTrue(icon.getHeight() < full.getHeight());
	}
}
