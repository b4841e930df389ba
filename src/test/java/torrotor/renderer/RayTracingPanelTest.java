package torrotor.renderer;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;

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
		panel.addVolume(new short[8][8 * 8], 8, 8, 8, 8.0, 8.0, 8.0, points, colors, null, 5);
		new RayTracerData(false, -1, panel, new short[8][8 * 8], 8, 8, 8, 8.0, 8.0, 8.0);

		panel.removeVolume(5);

		assertEquals(1, panel.m_VolumeCount);
	}

	/**
	 * In the segmented jaw view, a redraw without a new trace colours each pixel by the jaw that
	 * the last trace hit there, as the trace itself did.
	 */
	@Test
	public void segmentationRedrawWithoutTraceKeepsJawColour()
	{
		Point2D[] points = PseudoColors.getDefaultPseudoPointsFor3D();
		Color[] colors = PseudoColors.getDefaultPseudoColors(6);
		RayTracingPanel panel = new RayTracingPanel(null, null, false, null);
		panel.init(1, new short[16][16 * 16], 16, 16, 16, 16.0, 16.0, 16.0, points, colors, false, false);
		short[][] upper = new short[16][16 * 16];
		for (short[] slice : upper)
			Arrays.fill(slice, (short) 2000);
		panel.addSegmentedVolume(upper, new short[16][16 * 16], Color.RED, Color.GREEN, 500);
		panel.m_ForcedWidth = 40;
		panel.m_ForcedHeight = 40;
		BufferedImage target = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
		panel.m_NeedToTrace = true;
		panel.paintRenderedImage(target.getGraphics());
		int centre = 20 * panel.m_BufImgWidth + 20;
		int traced = panel.image[centre];

		panel.m_NeedToDrawSurface = true;
		panel.paintRenderedImage(target.getGraphics());

		assertEquals(0xffff0000, traced);
		assertEquals(traced, panel.image[centre]);
	}
}
