package torrotor.ui;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageInfo;

/**
 * Loading a volume into the voxel cube.
 */
public class VoxelCubeTest
{
	/**
	 * A non-cubic 16-bit volume is stored as a cube scaled into the 0..4095 range of the lookup
	 * tables.
	 */
	@Test
	public void nonCubicVolumeIsScaledTo12Bits()
	{
		int w = 4, h = 3, f = 2;
		short[][] data = new short[f][w * h];
		for (int z = 0; z < f; z++)
			for (int i = 0; i < w * h; i++)
				data[z][i] = (short) (100 * i + z);
		// One voxel above 4095 forces scaling; without it the data would already fit the lookup
		// tables.
		data[1][5] = 8000;
		CImage cimage = new CImage(new ImageInfo(), null);
		RawImage raw = new RawImage(w, h, f, data, null);
		cimage.setRawImage(raw);
		// marked as 16-bit data, as the module does for non-12-bit volumes
		raw.setMaxValue(32767);

		VoxelCube cube = new VoxelCube();
		cube.setCImage(cimage);

		RawImage stored = cube.getCImage().getRawImage();
		// The 4 x 3 x 2 volume is not cubic, so a symmetric result shows the cube resampled it.
		assertTrue(stored.isSymmetric());
		int max = 0;
		for (short[] frame : stored.getData16())
			for (short v : frame)
				max = Math.max(max, v & 0xffff);
		assertTrue("max " + max, max <= 4095);
	}
}
