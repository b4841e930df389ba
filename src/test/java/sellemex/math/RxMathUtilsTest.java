package sellemex.math;

import static org.junit.Assert.assertFalse;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.junit.Test;

/**
 * Geometry helpers.
 */
public class RxMathUtilsTest
{
	/**
	 * The line meets the triangle's plane at (0.8, 0.8, 0), beyond the edge from (1,0,0) to
	 * (0,1,0), though each of u and v is within 0..1.
	 */
	@Test
	public void lineBesideTheHypotenuseMissesTheTriangle()
	{
		// q receives the intersection point; only the false result is checked.
		Point3f q = new Point3f();

		// The ray points straight down at (0.8, 0.8). There u + v = 1.6, which is over 1, so it
		// lies outside.
		assertFalse(RxMathUtils.lineTriangleIntersection(new Point3f(0.8f, 0.8f, 1), new Vector3f(0, 0, -1),
				new Point3f(0, 0, 0), new Point3f(1, 0, 0), new Point3f(0, 1, 0), q));
	}
}
