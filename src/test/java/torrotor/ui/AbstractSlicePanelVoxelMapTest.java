package torrotor.ui;

import static org.junit.Assert.assertEquals;

import java.awt.Point;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.Test;

/**
 * An explorer slice view (a cross orientation) maps a screen point to the voxel under
 * it along the vectors its slice is sampled with, for ROI statistics and the segmentation tools;
 * on the sagittal view the width runs along y, the height along z and the slice along x. A
 * landmark at that voxel is drawn at the screen point, as its painters scale the projected point.
 */
public class AbstractSlicePanelVoxelMapTest
{
	@Test
	public void sagittalPointMapsToItsVoxel()
	{
		AbstractSlicePanel panel = new AbstractSlicePanel(null, null, "X", null, 0, new CrossCubeOrientation(new VoxelCube(), 0), false)
		{
		};
		// Scale 2, offset (10,20), slice 5, sagittal direction.
		panel.m_Dir = CubeOrientation.DIR_X;
		panel.m_ScaleFactor = 2;
		panel.m_Xoffset = 10;
		panel.m_Yoffset = 20;
		panel.m_Slice = 5;
		// The screen point is 7 slice pixels right and 3 down of the view's origin. Subtracting
		// the origin's voxel removes the slice's fixed position, so the result (0,7,3) shows the
		// width running along y and the height along z.
		Vector3d d = new Vector3d(panel.mapPointFromScreenToVoxel(new Point(10 + 2 * 7, 20 + 2 * 3)));
		d.sub(panel.mapPointFromScreenToVoxel(new Point(10, 20)));
		assertEquals(new Vector3d(0, 7, 3), d);
		// The projected point times the scale gives back the screen point: here s = (12,13,0), and
		// 2 x (12,13) = (24,26).
		Point3d s = panel.projectVoxelPointToScreen(panel.mapPointFromScreenToVoxel(new Point(24, 26)));
		assertEquals(new Point3d(24, 26, 0), new Point3d(s.x * panel.m_ScaleFactor, s.y * panel.m_ScaleFactor, s.z));
	}
}
