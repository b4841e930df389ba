package torrotor.renderer;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.geom.Point2D;

import org.junit.Test;

import sellemex.tools.PseudoColors;

public class RayTracingPanelTest
{
	/**
	 * Removing an added volume by its id removes it, even after other ray tracing data (such as
	 * the segmented view's) was made since it was added.
	 */
	@Test
	public void removeVolumeByIdRemovesThatVolume()
	{
		Point2D[] points = PseudoColors.getDefaultPseudoPointsFor3D();
		Color[] colors = PseudoColors.getDefaultPseudoColors(6);
		RayTracingPanel panel = new RayTracingPanel(null, null, false, null);
		panel.init(1, new short[8][8 * 8], 8, 8, 8, 8.0, 8.0, 8.0, points, colors, false, false);
		// The added volume gets id 5, which removeVolume uses below.
		panel.addVolume(new short[8][8 * 8], 8, 8, 8, 8.0, 8.0, 8.0, points, colors, null, 5);
		// More ray tracing data is made on the panel after the add, the case in which removal by
		// id must still find volume 5.
		new RayTracerData(false, -1, panel, new short[8][8 * 8], 8, 8, 8, 8.0, 8.0, 8.0);

		panel.removeVolume(5);

		// Only the volume from init remains.
		assertEquals(1, panel.m_VolumeCount);
	}
}
