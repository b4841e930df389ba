package torrotor.tmj;

import static org.junit.Assert.assertTrue;

import java.awt.Point;

import org.junit.Test;

/**
 * The PA line's limits start at its middle point, so the box used for movement checks spans only
 * the points placed.
 */
public class PA2DTest
{
	@Test
	public void limitsStartAtTheMiddlePoint()
	{
		PA2D pa = new PA2D(1.0, PA2D.RIGHT, 0, 1000);
		pa.setDataDimensions(200, 200);
		pa.setMiddlePoint(new Point(100, 100));
		pa.replacePnt(new Point(150, 100));

		// The box spans x 100 to 150, so a move 125 to the left keeps part of it in the image.
		assertTrue(pa.movementInLimits(-125, 0, false));
	}
}
