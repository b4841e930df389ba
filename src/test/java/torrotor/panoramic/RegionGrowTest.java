package torrotor.panoramic;

import static org.junit.Assert.assertTrue;

import java.awt.BasicStroke;
import java.awt.Color;

import javax.vecmath.Point3d;

import org.junit.Test;

import torrotor.module.ImageController;
import torrotor.ui.CubeOrientation;
import torrotor.ui.VoxelCube;

/**
 * A region grown with the include-higher option (the bone preset) keeps only voxels that are
 * brighter than the seed or close to it; darker voxels do not get the pass-through bonus.
 */
public class RegionGrowTest
{
	@Test
	public void includeHigherDoesNotKeepDarkerVoxels()
	{
		final int n = 20;
		// Grey value 1000 for x < 10, 750 (darker, within the threshold of 300) for x >= 10.
		final short[][] data = new short[n][n * n];
		for (int z = 0; z < n; z++)
			for (int i = 0; i < n * n; i++)
				data[z][i] = (short) (i % n < 10 ? 1000 : 750);
		// The overrides feed the grower the test volume; everything else stays null.
		ImageController images = new ImageController(null, null, null, null, false, null, null)
		{
			@Override
			public short[][] getData()
			{
				return data;
			}

			@Override
			public int getSizeX()
			{
				return n;
			}

			@Override
			public int getSizeY()
			{
				return n;
			}

			@Override
			public int getSizeZ()
			{
				return n;
			}
		};
		CubeOrientation orientation = new CubeOrientation(new VoxelCube(), 0);
		ROI3D roi = new ROI3D(new BasicStroke(1), Color.RED, true, 0.2, "EZ", 11, orientation);
		roi.setDataDimensions(n, n, n);
		// A 16 voxel box from (2, 2, 2); points 1, 3 and 5 give its x, y and z edges.
		roi.setCtrlPoints(new Point3d[] {new Point3d(2, 2, 2), new Point3d(18, 2, 2), new Point3d(18, 18, 2),
				new Point3d(2, 18, 2), new Point3d(2, 18, 18), new Point3d(2, 2, 18), new Point3d(18, 2, 18),
				new Point3d(18, 18, 18)});
		// The seed at x = 5 lies in the bright half.
		roi.setSeedPoint(new Point3d(5, 10, 10));
		roi.setGlobalThreshold(300);
		roi.setFilterOptions(4); // include higher values only

		new RegionGrow(images).growFromSeedPoint(new RegionModel(roi), roi, orientation);

		// The bright part of the box is 8 x 16 x 16 voxels.
		int volume = roi.getRegionVolume();
		assertTrue("volume " + volume, volume > 0 && volume <= 8 * 16 * 16);
	}
}
