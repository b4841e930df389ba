package sellemex.tools;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * Vertex normals of triangle meshes.
 */
public class RxNormalGeneratorTest
{
	/**
	 * A flat triangle in the xy plane and a second one on a line through two of its vertices: the
	 * line adds nothing, so all three vertices keep the +z normal.
	 */
	@Test
	public void collinearTriangleLeavesNormalsAlone()
	{
		// Vertex 3 at (2, 0, 0) lies on the x axis with vertices 0 and 1, so the second triangle
		// has zero area.
		float[] vertices = { 0, 0, 0, 1, 0, 0, 0, 1, 0, 2, 0, 0 };
		int[] indices = { 0, 1, 2, 0, 1, 3 };

		float[] normals = RxNormalGenerator.createNormals(indices, vertices);

		// Only the first three normals are checked, since vertex 3 belongs to the zero-area
		// triangle alone.
		assertArrayEquals(new float[] { 0, 0, 1, 0, 0, 1, 0, 0, 1 }, Arrays.copyOf(normals, 9), 1e-6f);
	}
}
