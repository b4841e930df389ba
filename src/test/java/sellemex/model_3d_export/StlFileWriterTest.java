package sellemex.model_3d_export;

import static org.junit.Assert.assertEquals;

import javax.vecmath.Point3f;

import org.junit.Test;

/**
 * Binary STL export: an 80-byte header, the triangle count and 50 bytes per whole triangle.
 */
public class StlFileWriterTest {

	@Test
	public void writesOnlyWholeTriangles() throws Exception {
		// With no triangles, the file is the 80-byte header plus the 4-byte count, 84 bytes.
		assertEquals(84, StlFileWriter.writeSTLtoBytes(new Point3f[0], null, null).length);
		Point3f[] vertices = { new Point3f(0, 0, 0), new Point3f(1, 0, 0), new Point3f(0, 1, 0), new Point3f(1, 1, 0) };
		// Four vertices hold one whole triangle plus one left over, which is not written.
		assertEquals(84 + 50, StlFileWriter.writeSTLtoBytes(vertices, null, null).length);
	}
}
