package torrotor.ui;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

import torrotor.module.ImageController;

public class FilterVolumeTest
{
	/**
	 * Soft tissue at 1000 with a bone block at 2000 inside the one 40-voxel sub-cube, and bright
	 * 2500 planes at x = 1 and x = 42 outside it: the centres kept for the strength dialog are the
	 * whole volume's (bone 2389), not the sub-cube's (bone 2000).
	 */
	@Test
	public void strengthDialogGetsWholeVolumeCentres() throws Exception
	{
		final int n = 44;
		final short[][] data = new short[n][n * n];
		for (int z = 1; z < n - 1; z++)
			for (int y = 1; y < n - 1; y++)
				for (int x = 1; x < n - 1; x++)
					data[z][x + y * n] = (short) (x == 1 || x == n - 2 ? 2500
							: (x >= 10 && x < 20 && y >= 10 && y < 20 && z >= 10 && z < 20) ? 2000 : 1000);
		ImageController images = new ImageController(null, null, null, null, false, null, null)
		{
			public int getSizeX() { return n; }
			public int getSizeY() { return n; }
			public int getSizeZ() { return n; }
			public short[][] getData() { return data; }
		};
		FilterVolume filter = new FilterVolume(null, images, null);
		try {
			filter.segmentThread(0);
		} catch (NullPointerException e) {
			// no view here: the run ends at the view refresh after the segmentation
		}
		Field f = FilterVolume.class.getDeclaredField("classaves");
		f.setAccessible(true);
		assertEquals(2389, ((int[]) f.get(filter))[2]);
	}
}
