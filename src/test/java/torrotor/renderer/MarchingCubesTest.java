package torrotor.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import javax.vecmath.Point3f;

import org.junit.Test;

/**
 * The iso-surface used for STL export: a solid ball gives a closed mesh of the right size.
 */
public class MarchingCubesTest
{
	@Test
	public void ballGivesClosedSurfaceOfItsRadius()
	{
		int n = 24;
		short[][] data = new short[n][n * n];
		for (int z = 0; z < n; z++)
			for (int y = 0; y < n; y++)
				for (int x = 0; x < n; x++)
				{
					// A ball with radius 8 voxels, centred between voxels at 11.5.
					double d = Math.sqrt((x - 11.5) * (x - 11.5) + (y - 11.5) * (y - 11.5) + (z - 11.5) * (z - 11.5));
					data[z][y * n + x] = (short) (d < 8 ? 2000 : 0);
				}
		MarchingCubes mc = new MarchingCubes(false, null);
		// Iso level 1000 lies between 0 and 2000. With 0.5 mm voxels the centre is at 5.75 mm and
		// the radius is 4 mm.
		mc.GenerateSurface(data, (short) 1000, n, n, n, 0, n, 0, n, 0, n, 0.5f, 0.5f, 0.5f);
		int[] idx = mc.getIndices();
		Point3f[] v = mc.getVertices();
		assertTrue(idx.length > 0);
		assertEquals(0, idx.length % 3);
		// every edge is shared by exactly two triangles: the mesh is closed
		HashMap<Long, Integer> edges = new HashMap<Long, Integer>();
		for (int t = 0; t < idx.length; t += 3)
			for (int k = 0; k < 3; k++)
			{
				int a = idx[t + k], b = idx[t + (k + 1) % 3];
				// The key holds the sorted pair; 10000000 is above any index here, so different
				// edges never share a key.
				long key = Math.min(a, b) * 10000000L + Math.max(a, b);
				edges.merge(key, 1, Integer::sum);
			}
		for (int c : edges.values())
			assertEquals(2, c);
		// vertices lie about 8 voxels (4 mm) from the centre
		for (Point3f p : v)
		{
			double r = Math.sqrt(Math.pow(p.x - 5.75, 2) + Math.pow(p.y - 5.75, 2) + Math.pow(p.z - 5.75, 2));
			// The band from 3.3 to 4.6 mm allows for voxel steps on the surface.
			assertTrue(r > 3.3 && r < 4.6);
		}
	}
}
