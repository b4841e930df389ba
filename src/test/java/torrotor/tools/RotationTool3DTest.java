/*
 * Checks that RotationTool3D.isBoxPicked measures the ray's distance to a box after the given
 * transform moves it.
 */
package torrotor.tools;

import static org.junit.Assert.assertEquals;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.Test;

import com.sun.j3d.utils.universe.SimpleUniverse;

public class RotationTool3DTest
{
	/**
	 * A ray straight at the x = max face of a moved box picks it at that face.
	 */
	@Test
	public void rayAtMovedBoxHitsItsFace()
	{
		Canvas3D canvas = new Canvas3D(SimpleUniverse.getPreferredConfiguration());
		RotationTool3D tool = new RotationTool3D(new TransformGroup(), null, canvas, new TransformGroup(), 50, 40, false, false, false);
		Transform3D tfx = new Transform3D();
		tfx.setTranslation(new Vector3d(10, 0, 0));

		// The unit box moved 10 along x spans x 9 to 11, so this ray from x = 20 heading along -x
		// first meets the x = 11 face, 9 units away.
		double dist = tool.isBoxPicked(new Point3d(20, 0.5, 0.5), new Vector3d(-1, 0, 0), new Point3d(-1, -1, -1), new Point3d(1, 1, 1), tfx);

		assertEquals(9.0, dist, 1e-9);
	}
}
