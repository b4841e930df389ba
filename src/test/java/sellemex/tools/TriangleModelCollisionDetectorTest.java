package sellemex.tools;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import javax.vecmath.Point3f;

import org.junit.Test;

/**
 * Collision of two triangle models.
 */
public class TriangleModelCollisionDetectorTest
{
	/**
	 * The side walls of a prism along z over a counter-clockwise outline in the xy plane, two
	 * triangles per edge with their faces outward.
	 */
	private static Point3f[] prism(float[][] outline, float z0, float z1)
	{
		ArrayList<Point3f> coords = new ArrayList<Point3f>();
		for (int i = 0; i < outline.length; i++)
		{
			float[] p = outline[i];
			float[] q = outline[(i + 1) % outline.length];
			coords.add(new Point3f(p[0], p[1], z0));
			coords.add(new Point3f(q[0], q[1], z0));
			coords.add(new Point3f(q[0], q[1], z1));
			coords.add(new Point3f(p[0], p[1], z0));
			coords.add(new Point3f(q[0], q[1], z1));
			coords.add(new Point3f(p[0], p[1], z1));
		}
		return coords.toArray(new Point3f[0]);
	}

	/**
	 * A small box in the upper corner of a diamond prism, where the diamond's sloped faces are
	 * crossed at points with y larger than x, lies inside the diamond.
	 */
	@Test
	public void boxInsideSlopedFacesCollides()
	{
		Point3f[] diamond = prism(new float[][] { { 10, 0 }, { 20, 10 }, { 10, 20 }, { 0, 10 } }, 0, 10);
		Point3f[] box = prism(new float[][] { { 9, 15.5f }, { 11, 15.5f }, { 11, 16.5f }, { 9, 16.5f } }, 4, 6);

		assertTrue(new TriangleModelCollisionDetector(diamond, box).isCollisionDetected());
	}
}
