package torrotor.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.util.Arrays;

import javax.vecmath.Vector3f;

import org.junit.Test;

/**
 * Tooth segmentation by level set: a run that ends by its iteration budget lets the next press
 * start a new run, and smoothing a flat phi leaves it flat.
 */
public class LevelSetSegmentationTest
{
	private static LevelSetSegmentation segmentation()
	{
		// A 16^3 volume indexed [z][y * s + x], all at 2000, with 0.5 mm voxels.
		int s = 16;
		short[][] image = new short[s][s * s];
		for (short[] slice : image)
			Arrays.fill(slice, (short) 2000);
		return new LevelSetSegmentation(image, s, s, s, 0.5, 0.5, 0.5);
	}

	@Test
	public void runEndedByIterationBudgetAllowsNewStart() throws Exception
	{
		LevelSetSegmentation lss = segmentation();
		LevelSetScreenRepaintCallback noRepaint = new LevelSetScreenRepaintCallback()
		{
			@Override
			public void repaintScreen()
			{
			}
		};
		lss.startSegmentation(new Vector3f(8, 8, 8), 1.0, noRepaint);
		Thread first = lss.m_backgroundSegmentationThread;
		// Waits up to 60 s for the first run to end by its iteration budget.
		first.join(60000);

		lss.startSegmentation(new Vector3f(8, 8, 8), 1.0, noRepaint);
		Thread second = lss.m_backgroundSegmentationThread;
		// The second run is stopped and joined so no thread outlives the test.
		lss.stopSegmentation();
		second.join(60000);
		// A new thread shows the second press started a new run.
		assertNotSame(first, second);
	}

	@Test
	public void smoothingFlatPhiKeepsItsValue()
	{
		LevelSetSegmentation lss = segmentation();
		for (float[] slice : lss.getPhi())
			Arrays.fill(slice, 0.25f);
		lss.smoothPhi(new int[] { 4, 4, 4, 12, 12, 12 });
		// Index [8][16 * 8 + 8] is voxel (8, 8, 8), inside the smoothed box.
		assertEquals(0.25f, lss.getPhi()[8][16 * 8 + 8], 1e-6f);
	}
}
