package torrotor.tools;

import static org.junit.Assert.assertEquals;

import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Point3d;

import org.junit.Test;

public class GridPlaneTest
{
	/**
	 * Three points picked in a plane of constant x (a sagittal slice) place the grid plane
	 * through them, centred on the three points.
	 */
	@Test
	public void planeThroughPointsOfConstantXIsCentredOnThem()
	{
		// GridPlane writes the plane's placement into this group and the test reads it back. The
		// capability bits allow both.
		TransformGroup shapeInWorld = new TransformGroup();
		shapeInWorld.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		shapeInWorld.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		GridPlane gridPlane = new GridPlane(shapeInWorld, new TransformGroup(), "Z", true, 100, 100, false);

		// The centre is the mean of the points: x = 5, y = (0 + 12 + 0) / 3 = 4, z = (0 + 0 + 9) /
		// 3 = 3.
		gridPlane.addPoint(new Point3d(5, 0, 0));
		gridPlane.addPoint(new Point3d(5, 12, 0));
		gridPlane.addPoint(new Point3d(5, 0, 9));

		Transform3D tfx = new Transform3D();
		shapeInWorld.getTransform(tfx);
		Point3d centre = new Point3d();
		// Transforming the origin gives the plane's centre in world coordinates.
		tfx.transform(centre);
		assertEquals(5.0, centre.x, 1e-9);
		assertEquals(4.0, centre.y, 1e-9);
		assertEquals(3.0, centre.z, 1e-9);
	}
}
