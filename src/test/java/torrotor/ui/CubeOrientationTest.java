package torrotor.ui;

import static org.junit.Assert.assertEquals;

import javax.vecmath.Vector3d;

import org.junit.Test;

/**
 * A linked orientation that is attached again takes over the view of its partner; moving the
 * partner afterwards moves both views by the same step.
 */
public class CubeOrientationTest
{
	@Test
	public void reattachedLinkedOrientationIsMovedOnce()
	{
		VoxelCube cube = new VoxelCube();
		CubeOrientation orient = new CubeOrientation(cube, 0);
		CubeOrientation linked = new CubeOrientation(cube, 0);
		// Attaching after the link is set makes the linked orientation take over this view, so
		// both start from the same center.
		orient.setLinkedCubeOrientation(linked);
		orient.setLinkedCubeOrientationAttached(true);
		// One step along DIR_Z must move each center by exactly one unit to (-1, 0, 0); a second
		// step applied to the linked view would show as a larger shift.
		orient.translate(CubeOrientation.DIR_Z, 1, 0, true);
		assertEquals(new Vector3d(-1, 0, 0), orient.getCenter());
		assertEquals(new Vector3d(-1, 0, 0), linked.getCenter());
	}
}
