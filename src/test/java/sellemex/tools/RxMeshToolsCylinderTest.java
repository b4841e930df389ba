package sellemex.tools;

import static org.junit.Assert.assertEquals;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.Shape3D;
import javax.vecmath.Point3f;

import org.junit.Test;

/**
 * An implant planned without its generic mesh is drawn in 3D as a cylinder along y
 * (OverlayShape3D); the cylinder is made of four triangles per segment: its two caps and two for
 * the side wall.
 */
public class RxMeshToolsCylinderTest
{
	@Test
	public void cylinderAlongYHasFourTrianglesPerSegment()
	{
		Shape3D shape = RxMeshTools.createCylinderShape(new Point3f(0, 10, 0), new Point3f(0, 0, 0), 2f, RxMeshTools.Y);
		GeometryArray geometry = (GeometryArray) shape.getGeometry();
		// Four triangles of three vertices make twelve vertices per segment, so the count must
		// divide by 12.
		assertEquals(0, geometry.getVertexCount() % 12);
		float[] xyz = new float[3];
		for (int i = 0; i < geometry.getVertexCount(); i++)
		{
			geometry.getCoordinate(i, xyz);
			// Every vertex lies on one of the two end planes, y = 0 or y = 10. No vertex may fall
			// between them.
			assertEquals(0, Math.min(Math.abs(xyz[1]), Math.abs(xyz[1] - 10)), 1e-4);
		}
	}
}
