package sellemex.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import javax.vecmath.Point3f;

import org.junit.Test;

/**
 * Sorting of triangle meshes.
 */
public class STLObjectJ3DTest
{
	/**
	 * Two whole triangles, the higher one first: the sort puts the lower one first and remaps the
	 * indices to the new places of their vertices.
	 */
	@Test
	public void indexedSortOfTwoTriangles()
	{
		Point3f[] vertices = {
				new Point3f(0, 0, 5), new Point3f(1, 0, 5), new Point3f(0, 1, 5),
				new Point3f(0, 0, 1), new Point3f(1, 0, 1), new Point3f(0, 1, 1) };
		int[] indices = { 0, 1, 2, 3, 4, 5 };

		// Triangles stay whole. The z = 1 triangle moves ahead of the z = 5 one, and indices is
		// rewritten in place.
		Point3f[] sorted = STLObjectJ3D.sortVertices(vertices, indices);

		assertSame(vertices[3], sorted[0]);
		assertSame(vertices[0], sorted[3]);
		// The index array keeps its triangle order but points at the new places: the z = 5
		// triangle now uses 3, 4, 5.
		assertArrayEquals(new int[] { 3, 4, 5, 0, 1, 2 }, indices);
	}
}
