/*
 * Both spline kinds, given three 3D control points, must put output points exactly on the control
 * points.
 */
package sellemex.spline;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Splines pass through their control points.
 */
public class SplineFactoryTest {

	@Test
	public void catmullRomAndCubicPassThroughControlPoints() {
		double[] ctrl = { 0, 0, 0, 10, 5, 0, 20, 0, 0 };
		for (double[] s : new double[][] { SplineFactory.createCatmullRom(ctrl, 4), SplineFactory.createCubic(ctrl, 4) }) {
			// Two spans of 4 steps give 2*4+1 = 9 points of x, y, z, so 27 doubles. Point 4 must
			// be (10, 5) and point 8 must have x 20.
			assertEquals((2 * 4 + 1) * 3, s.length);
			assertEquals(10, s[4 * 3], 1e-9);
			assertEquals(5, s[4 * 3 + 1], 1e-9);
			assertEquals(20, s[8 * 3], 1e-9);
		}
	}
}
