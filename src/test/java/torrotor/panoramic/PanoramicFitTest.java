package torrotor.panoramic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.util.LinkedList;

import org.junit.Test;

/**
 * The panoramic auto-fit lays its arch curve through the teeth of the axial projection, the
 * voxels above the teeth threshold; with none above it there is no curve.
 */
public class PanoramicFitTest
{
	@Test
	public void curveFollowsTheArchAboveTheThreshold()
	{
		int xs = 100, ys = 100;
		short[] mip = new short[xs * ys];
		// A U-shaped arch, y = 20 + (x - 50)^2 / 40, two voxels thick, teeth value 3200.
		for (int x = 10; x < 90; x++)
		{
			// Integer division: x = 50 gives y = 20 and x = 30 gives y = 30.
			int y = 20 + (x - 50) * (x - 50) / 40;
			mip[y * xs + x] = 3200;
			mip[(y + 1) * xs + x] = 3200;
		}
		LinkedList<Point> curve = PanoramicFit.generateCurve(mip, xs, ys, 3000, 3);
		assertTrue(curve.size() > 50);
		for (Point p : curve)
			if (p.x == 50 || p.x == 30)
				assertEquals(20.5 + (p.x - 50) * (p.x - 50) / 40.0, p.y, 2.0);

		// 3500 is above the 3200 teeth value, so no voxel qualifies and the curve is empty.
		assertTrue(PanoramicFit.generateCurve(mip, xs, ys, 3500, 3).isEmpty());
	}

	@Test
	public void lowestPointIsFoundAtTheStartOfTheCurve()
	{
		LinkedList<Point> curve = new LinkedList<Point>();
		// A single point is its own lowest point, at index 0.
		curve.add(new Point(0, 10));
		assertEquals(0, PanoramicFit.getIndexMinY(curve));
		for (int x = 1; x < 8; x++)
			curve.add(new Point(x, 20 + x));
		// The added points have y from 21 to 27, all above 10, so index 0 stays lowest.
		assertEquals(0, PanoramicFit.getIndexMinY(curve));
		// Sparsing with 1 keeps every point.
		assertEquals(curve, PanoramicFit.sparseOut(curve, 1));
	}

	@Test
	public void repeatedSmoothingKeepsTheCurveInOrder()
	{
		LinkedList<Point> curve = new LinkedList<Point>();
		for (int x = 0; x < 9; x++)
			curve.add(new Point(10 * x, 50));
		// Nine points 10 apart along x; two smoothing passes must keep x strictly increasing.
		LinkedList<Point> smooth = PanoramicFit.triangleSmooth(curve, 2);
		for (int i = 1; i < smooth.size(); i++)
			assertTrue(smooth.get(i - 1).x < smooth.get(i).x);
	}
}
