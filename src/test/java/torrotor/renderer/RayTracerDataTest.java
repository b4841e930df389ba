package torrotor.renderer;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class RayTracerDataTest
{
	/**
	 * A crop set before the first markThreshold (as the ceph and STL import dialogs do) must not
	 * stop markThreshold from building the skip grids; empty grids make the tracer skip the bone.
	 */
	@Test
	public void cropBeforeFirstMarkThresholdStillBuildsGrids()
	{
		short[][] data = new short[16][16 * 16];
		for (short[] slice : data)
			Arrays.fill(slice, (short) 2000);
		RayTracerData rtdata = new RayTracerData(true, 0, null, data, 16, 16, 16, 16.0, 16.0, 16.0);

		// The crop in z (2..14) is set before any markThreshold has run.
		rtdata.setCrop(0, 16, 0, 16, 2, 14);
		rtdata.markThreshold();

		// The first small-grid cell holds the data value 2000, so the grid was built.
		assertEquals(2000, rtdata.m_SSmallData[0]);
	}
}
