package sellemex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * Wedge search on ceph images.
 */
public class CephFilterTest
{
	/**
	 * An 8 bit image, gray 100 with a white band in columns 340..359 and a dark margin right of
	 * it: the right edge lies where the band ends.
	 */
	@Test
	public void rightEdgeOfWhiteBandIn8BitImage()
	{
		BufferedImage bi = new BufferedImage(400, 500, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < 500; y++)
			for (int x = 0; x < 400; x++)
				bi.getRaster().setSample(x, y, 0, x >= 360 ? 50 : (x >= 340 ? 200 : 100));

		int[] wedges = new int[2];
		assertTrue(CephFilter.findCephWedge8(bi, 3, wedges));
		assertEquals(360, wedges[1]);
	}
}
