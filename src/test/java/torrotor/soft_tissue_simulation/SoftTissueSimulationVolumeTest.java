package torrotor.soft_tissue_simulation;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Surgery soft tissue simulation: the volume handed to the simulation is resampled to the
 * simulation resolution, bright unlabelled voxels join label 1, and a moved segment is cut loose
 * from a fixed one by a one-voxel gap.
 */
public class SoftTissueSimulationVolumeTest {

	/**
	 * Voxels per side in each axis.
	 */
	private static final int N = 8;

	/** 8x8x8 voxels of 1 mm: soft tissue (300) everywhere, label 2 for x < 4, label 3 for x >= 4 in z 2..5. */
	private static SoftTissueSimulationVolume volume(float simulationRes) {
		// The image holds one array per z slice, indexed N * y + x. The labels are one flat array,
		// indexed N * N * z + N * y + x.
		short[][] image = new short[N][N * N];
		byte[] labels = new byte[N * N * N];
		for (int z = 0; z < N; z++)
			for (int y = 0; y < N; y++)
				for (int x = 0; x < N; x++) {
					image[z][N * y + x] = 300;
					if (z >= 2 && z <= 5)
						labels[N * N * z + N * y + x] = (byte) (x < 4 ? 2 : 3);
				}
		// a bright voxel outside the labelled slab
		image[0][N * 1 + 1] = 1500;
		// Voxels are 1 mm on each axis. A simulation resolution of 1 keeps the 8 voxel grid, and 2
		// halves it to 4.
		return new SoftTissueSimulationVolume(image, labels, N, N, N, 1f, 1f, 1f, simulationRes);
	}

	private static byte label(SoftTissueSimulationVolume v, int x, int y, int z) {
		// Same flat layout as the labels above, but with the volume's own sizes after resampling.
		return v.labels_[v.xs_ * v.ys_ * z + v.xs_ * y + x];
	}

	@Test
	public void movedSegmentIsSeparatedFromTheFixedOne() {
		SoftTissueSimulationVolume v = volume(1f);
		// (1,1,0) is the bright voxel at 1500, which must join label 1; (2,2,0) holds only 300 and
		// stays 0.
		assertEquals(1, label(v, 1, 1, 0));
		assertEquals(0, label(v, 2, 2, 0));

		// The border lies between x = 3 (label 2) and x = 4 (label 3). The gap is taken from label
		// 3's side.
		v.separateLabels((byte) 3, (byte) 2);

		// The first and last rows in y are left out of the check.
		for (int y = 1; y < N - 1; y++) {
			assertEquals(2, label(v, 3, y, 3));
			assertEquals(0, label(v, 4, y, 3));
			assertEquals(3, label(v, 5, y, 3));
		}
	}

	@Test
	public void volumeIsResampledToTheSimulationResolution() {
		SoftTissueSimulationVolume v = volume(2f);
		assertEquals(4, v.xs_);
		assertEquals(4, v.zs_);
		assertEquals(2f, v.xres_, 0f);
		// cell (1,1,1) is voxel (2,2,2): label 2; cell (2,1,1) is voxel (4,2,2): label 3
		assertEquals(2, label(v, 1, 1, 1));
		assertEquals(3, label(v, 2, 1, 1));
		// Index xs * ys + xs + 1 is cell (1,1,1), whose intensity stays at 300.
		assertEquals(300, v.volume_[v.xs_ * v.ys_ + v.xs_ + 1]);
	}
}
