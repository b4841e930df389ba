/*
 * Wraps a subimage in TransferImage and rebuilds it. The rebuilt image must hold the subimage's
 * pixels, not those at the parent's origin.
 */
package sellemex.types;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * An image kept as a TransferImage and rebuilt from it.
 */
public class TransferImageTest {

	@Test
	public void subImageKeepsItsOwnPixels() {
		BufferedImage parent = new BufferedImage(4, 4, BufferedImage.TYPE_BYTE_GRAY);
		parent.getRaster().setSample(2, 1, 0, 200);
		// getSubimage shares the parent's raster from offset (2,1), so the parent's marked pixel
		// at (2,1) must appear at (0,0) of the rebuilt image.
		BufferedImage rebuilt = new TransferImage(parent.getSubimage(2, 1, 2, 2)).getAsBufferedImage();
		assertEquals(200, rebuilt.getRaster().getSample(0, 0, 0));
	}
}
