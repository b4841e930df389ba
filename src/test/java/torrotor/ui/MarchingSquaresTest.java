/*
 * Fills a byte mask, runs MarchingSquares on it with threshold 128 and walks the resulting path,
 * counting move-to and close segments and checking its bounds. The first test uses a 20x20 image
 * with a 10x10 square of value 255. The second uses an all-zero image and expects an empty path.
 */
package torrotor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;

import org.junit.Test;

/**
 * The silhouette contour of the guide creation: one closed outline around a bright square.
 */
public class MarchingSquaresTest
{
	@Test
	public void squareGivesOneClosedContourAroundIt()
	{
		int w = 20, h = 20;
		byte[] img = new byte[w * h];
		// Pixels are stored row by row at y * w + x, so the square covers columns and rows 5 to
		// 14.
		for (int y = 5; y < 15; y++)
			for (int x = 5; x < 15; x++)
				img[y * w + x] = (byte) 255;
		GeneralPath gp = new MarchingSquares(img, 128, w, h).generate();
		int moves = 0, closes = 0;
		for (PathIterator pi = gp.getPathIterator(null); !pi.isDone(); pi.next())
		{
			int t = pi.currentSegment(new double[6]);
			if (t == PathIterator.SEG_MOVETO)
				moves++;
			if (t == PathIterator.SEG_CLOSE)
				closes++;
		}
		assertEquals(1, moves);
		assertEquals(1, closes);
		Rectangle2D b = gp.getBounds2D();
		// The square spans pixels 5 to 14, so these bounds require the outline to lie strictly
		// between the last outside pixel and the first inside pixel on each side. That is between
		// 4 and 5 on the left and between 14 and 15 on the right.
		assertTrue(b.getMinX() > 4 && b.getMinX() < 5);
		assertTrue(b.getMaxX() > 14 && b.getMaxX() < 15);
	}

	@Test
	public void emptyImageGivesNoContour()
	{
		GeneralPath gp = new MarchingSquares(new byte[100], 128, 10, 10).generate();
		assertTrue(gp.getPathIterator(null).isDone());
	}
}
