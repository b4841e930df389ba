package torrotor.panoramic;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A nerve line that runs off the left edge of the image is clipped there; it does not wrap into
 * the row above.
 */
public class Spline2DTest
{
	@Test
	public void lineLeavingTheImageIsClipped()
	{
		int w = 10, h = 3;
		int[] pixels = new int[w * h];
		// The line runs from x = -5 to x = 4 on row 1 with value 7. Negative x must not spill into
		// the end of row 0.
		Spline2D.drawLine(-5, 1, 4, 1, 7, pixels, w, h);
		for (int x = 0; x < w; x++)
		{
			assertEquals("row 0, x " + x, 0, pixels[x]);
			// x 0..3 are drawn; x = 4 stays 0.
			assertEquals("row 1, x " + x, x < 4 ? 7 : 0, pixels[w + x]);
		}
	}
}
