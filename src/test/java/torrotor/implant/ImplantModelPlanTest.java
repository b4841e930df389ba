package torrotor.implant;

import static org.junit.Assert.assertEquals;

import java.awt.Color;

import javax.vecmath.Point3d;

import org.junit.Test;

/**
 * An implant planned on the volume keeps its size in voxels and hands it on in millimetres
 * (the plan's record, the report and the guide read millimetres).
 */
public class ImplantModelPlanTest
{
	@Test
	public void plannedImplantIsMeasuredInMillimetres()
	{
		// 50 x 20 voxels of 0.2 mm between two control points 50 voxels apart.
		ImplantModel implant = new ImplantModel(1, Color.GREEN, new Point3d(40, 40, 60), new Point3d(40, 40, 10), 50, 20, 0.2);
		// 50 voxels of 0.2 mm give 10 mm.
		assertEquals(10.0, implant.getlength_mm(), 1e-6);
		// 20 voxels of 0.2 mm give 4 mm.
		assertEquals(4.0, implant.getDisplayDiameter_mm(), 1e-6);
		// The control point distance stays in voxels: 60 - 10 = 50.
		assertEquals(50.0, implant.getControlPointDistance(), 1e-6);
	}
}
